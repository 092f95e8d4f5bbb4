/*
 * Shows an about screen whose two images start outside actions: tapping the address image opens a
 * map view, and tapping any other registered view, which here is the phone image, opens the dialer
 * with a preset number. Phones, flagged by a boolean resource, are locked to portrait before the
 * base class creates the activity; tablets are left unlocked.
 */
package gov.lordenor.android.hk;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.lordenor.starhoppers3.R;

public class AboutUsActivity extends BaseActivity implements
        View.OnClickListener {
    boolean isTablet;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        isTablet = getResources().getBoolean(R.bool.isTablet);

        if (!isTablet) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_aboutus);

        this.findViewById(R.id.imgAddress).setOnClickListener(this);
        this.findViewById(R.id.imgPhone).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        Intent i;
        switch (v.getId()) {
            case R.id.imgAddress:
                i = new Intent(
                        android.content.Intent.ACTION_VIEW,
                        Uri.parse("geo:0.0,0.0?z=18"));
                break;
            // Every view other than the address image lands here, so any new view registered with
            // this listener would also open the dialer.
            default:
                i = new Intent(Intent.ACTION_DIAL,
                        Uri.parse("tel:+85200000000"));
                break;
        }
        startActivity(i);
    }
}

/*
 * Shows the terms screen and locks phones to portrait before the layout is set. Its back button
 * calls onBackPressed, the same handling as the system back key.
 */
package gov.lordenor.android.hk;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.lordenor.starhoppers3.R;

public class TNCActivity extends BaseActivity {
	boolean isTablet;
	private Button btn_back;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// check isTablet
		isTablet = getResources().getBoolean(R.bool.isTablet);

		if (!isTablet) {
			setRequestedOrientation(
					ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
			setRequestedOrientation(
					ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tnc);

		btn_back = (Button) findViewById(R.id.btn_back);

		btn_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				TNCActivity.this.onBackPressed();
			}
		});
	}
}

/*
 * Shows the star tips layout. Phones are held in portrait, while tablets keep rotating; on tablets
 * picture_layout gets page-margin padding in landscape and none in portrait.
 */
package gov.lordenor.android.hk;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;

import com.lordenor.starhoppers3.R;

public class StarTipsActivity extends BaseActivity {
	boolean isTablet;

	@Override
	public void onConfigurationChanged(Configuration config) {
		super.onConfigurationChanged(config);

		// Repeats the padding choice from onCreate when the activity handles a rotation itself
		// instead of being recreated.
		if (isTablet) {
			if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
				findViewById(R.id.picture_layout).setPadding(0, 0, 0, 0);
			} else {
				int marginPage = getResources().getDimensionPixelSize(
						R.dimen.margin_page);
				findViewById(R.id.picture_layout).setPadding(marginPage, 0,
						marginPage, marginPage);
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		isTablet = getResources().getBoolean(R.bool.isTablet);

		if (!isTablet) {
			// Both orientation requests come before super.onCreate; the second replaces the first,
			// which leaves portrait.
			setRequestedOrientation(
					ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
			setRequestedOrientation(
					ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_startips);

		if (isTablet) {
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				findViewById(R.id.picture_layout).setPadding(0, 0, 0, 0);
			} else {
				int marginPage = getResources().getDimensionPixelSize(
						R.dimen.margin_page);
				findViewById(R.id.picture_layout).setPadding(marginPage, 0,
						marginPage, marginPage);
			}
		}
	}
}

/*
 * Starts the sky view with a rotation sensor, holds the phone up at the horizon, builds the
 * surface by hand and draws three frames. It then checks that the renderer has loaded nine planets
 * and the stars, the loading indicator is gone, more than two labels lie over the sky and the date
 * text is filled in.
 */
package gov.lordenor.android.hk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.lordenor.starhoppers3.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSensorManager;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void startsAndShowsTheSky() {
		ShadowSensorManager sensors = SkyTestSupport.addRotationSensor();
		MainActivity activity = SkyTestSupport.startMain();
		// The phone held up at the horizon.
		SkyTestSupport.rotate(sensors, 0.7f, 0f, 0f);
		SkyTestSupport.startSurface(activity);
		SkyTestSupport.drawFrames(activity, 3);

		assertEquals(2, activity.renderer.renderState);
		assertEquals(9, activity.renderer.planets.size());
		assertFalse(activity.renderer.stars.isEmpty());
		assertEquals(View.GONE, activity.findViewById(R.id.loading_indicator).getVisibility());
		List<String> labels = SkyTestSupport.labelTexts(activity);
		assertTrue(labels.toString(), labels.size() > 2);
		assertFalse(((TextView) activity.findViewById(R.id.textView_datetime)).getText().toString().isEmpty());
	}
}

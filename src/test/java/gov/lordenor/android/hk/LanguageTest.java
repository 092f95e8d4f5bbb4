/*
 * Runs the app under resource qualifiers for Taiwanese and mainland Chinese devices. The first
 * test checks the sky labels, the location button, the place name and the place search in
 * Traditional Chinese. The second test checks that the app name stays Traditional Chinese after a
 * configuration change.
 */
package gov.lordenor.android.hk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lordenor.starhoppers3.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSensorManager;

import java.util.Arrays;
import java.util.Date;

/** The app's language follows the device: Traditional Chinese on a Chinese one, else English. */
@RunWith(RobolectricTestRunner.class)
public class LanguageTest {

	@Test
	@Config(qualifiers = "zh-rTW")
	public void chineseDeviceShowsTraditionalChinese() {
		ShadowSensorManager sensors = SkyTestSupport.addRotationSensor();
		MainActivity main = SkyTestSupport.startMain();
		// 15 Nov 2023, 03:46 UTC, facing the northern horizon.
		main.skyCalculator.date = new Date(1700020000000L);
		// The calculator's time and sidereal time are recomputed from the fixed date before the
		// sensor event and the first frames.
		main.skyCalculator.updateTime();
		main.skyCalculator.updateLocalSiderealTime();
		SkyTestSupport.rotate(sensors, 0.7f, 0f, 0f);
		SkyTestSupport.startSurface(main);
		SkyTestSupport.drawFrames(main, 3);
		assertTrue(SkyTestSupport.labelTexts(main).containsAll(Arrays.asList("北", "天王星", "仙后座", "五車二")));
		assertEquals("地點", ((Button) main.findViewById(R.id.btn_location)).getText().toString());
		TextView place = (TextView) main.findViewById(R.id.textView_location);
		// Before any place is chosen, the label shows the default place's Chinese name.
		assertEquals("香港", place.getText().toString());

		LocationActivity places = LocationTest.openPlaces(main);
		ListView list = (ListView) places.findViewById(R.id.listView_location);
		assertEquals("香港", LocationTest.row(list, 0));
		EditText field = (EditText) places.findViewById(R.id.edittext_location);
		// Typing one character narrows the list to a single row, and clicking that row copies its
		// name into the field.
		field.setText("台");
		assertEquals(1, list.getCount());
		list.performItemClick(null, 0, 0);
		assertEquals("台北", field.getText().toString());
		places.findViewById(R.id.imageView_search).performClick();
		// The page's result goes back through onActivityResult, which takes the Chinese name under
		// a Chinese UI. updateCurrentTime then copies that name into the label, as a frame would.
		LocationTest.returnResult(main, places);
		main.updateCurrentTime();
		assertEquals("台北", place.getText().toString());
	}

	@Test
	@Config(qualifiers = "zh-rCN")
	public void otherChineseDevicesKeepTraditionalChineseAfterAConfigurationChange() {
		Application app = RuntimeEnvironment.getApplication();
		assertEquals("觀星", app.getString(R.string.app_name));
		// Turning the device puts the system's own language back on the resources.
		RuntimeEnvironment.setQualifiers("+land");
		// The application receives the landscape configuration as the system would send it, before
		// the name is read again.
		app.onConfigurationChanged(app.getResources().getConfiguration());
		assertEquals("觀星", app.getString(R.string.app_name));
	}
}

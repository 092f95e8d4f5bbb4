package gov.lordenor.android.hk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.lordenor.starhoppers3.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensorManager;

import java.time.Instant;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import app.minonor.StarLabel;
import calendarui.CalendarSettings;

/**
 * The sky view's jobs, each started as MainActivity joins it; the GL thread's part is done by
 * hand (SkyTestSupport). The place is the default one, Hong Kong.
 */
@RunWith(RobolectricTestRunner.class)
public class SkyViewTest {
	ShadowSensorManager sensors = SkyTestSupport.addRotationSensor();

	@After
	public void restore() {
		CalendarSettings.redMode = false;
		TimeZone.setDefault(null);
	}

	/** J2: 19:00 in Hong Kong on 3 Nov 2023, facing east, where Jupiter has risen. */
	@Test
	public void skyIsBuiltFromTheAssetsForTheDateAndPlace() {
		MainActivity activity = SkyTestSupport.startAt(sensors, "2023-11-03T11:00:00Z", SkyTestSupport.EAST);
		SkyRenderer renderer = activity.renderer;

		assertEquals(9, renderer.planets.size());
		HashMap<String, Object> jupiter = activity.skyCalculator.planets.get(5);
		assertEquals((Double) jupiter.get("ra"), renderer.planets.get(5).yaw, 1e-4);
		assertEquals((Double) jupiter.get("dec"), renderer.planets.get(5).pitch, 1e-4);
		assertEquals(activity.skyCalculator.stars.length(), renderer.stars.size());
		assertEquals(activity.skyCalculator.westernConlines.length(), renderer.westernConstellationLines.size());
		assertEquals(activity.skyCalculator.chineseConlines.length(), renderer.constellationLines.size());
		assertEquals(activity.skyCalculator.westernConstellationsInfo.length(), renderer.westernLabels.size());
		// Five parallels and six great circles each; 12 hour labels, 4 x 5 declination labels, 2 poles.
		assertEquals(11, renderer.azGridLines.size());
		assertEquals(11, renderer.eqGridLines.size());
		assertEquals(34, renderer.degreeLabels.size());
		List<String> labels = SkyTestSupport.labelTexts(activity);
		assertTrue(labels.toString(), labels.contains("Jupiter") && labels.contains("Aldebaran")
				&& labels.contains("Orion") && labels.contains("E") && !labels.contains("W"));
	}

	/** J2's sky colours follow the Sun: 33 degrees up in the morning, 8 degrees up in the evening (21 Dec 2021). */
	@Test
	public void skyColourFollowsTheSun() {
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Hong_Kong"));
		MainActivity activity = SkyTestSupport.startAt(sensors, "2021-12-21T02:00:00Z", SkyTestSupport.NORTH);
		assertArrayEquals(new float[] { 148 / 255f, 253 / 255f, 1f, 1f }, activity.renderer.lastColorB, 1e-6f);
		activity.skyCalculator.date = Date.from(Instant.parse("2021-12-21T09:00:00Z"));
		SkyTestSupport.drawFrames(activity, 1);
		assertArrayEquals(new float[] { 233 / 255f, 206 / 255f, 93 / 255f, 1f }, activity.renderer.lastColorB, 1e-6f);
	}

	/** J3: the rotation sensor turns the view from the north to the south. */
	@Test
	public void rotationSensorTurnsTheView() {
		MainActivity activity = SkyTestSupport.startAt(sensors, "2023-11-03T14:00:00Z", SkyTestSupport.NORTH);
		List<String> north = SkyTestSupport.labelTexts(activity);
		face(SkyTestSupport.SOUTH);
		SkyTestSupport.drawFrames(activity, 2);
		List<String> south = SkyTestSupport.labelTexts(activity);

		assertTrue(north.toString(), north.contains("N") && north.contains("Ursa Major") && !north.contains("S"));
		assertTrue(south.toString(), south.contains("S") && south.contains("Crux") && !south.contains("N"));
	}

	/** J4: manual mode pans by dragging and ignores the sensor; see-through and sensor modes follow it; pinch zooms. */
	@Test
	public void observerModesPanAndZoom() {
		MainActivity activity = SkyTestSupport.startAt(sensors, "2023-11-03T14:00:00Z", SkyTestSupport.NORTH);
		SkyRenderer renderer = activity.renderer;
		activity.findViewById(R.id.mode_manual).performClick();
		assertEquals(1, renderer.observerMode);
		float[] held = activity.skyCalculator.rotationMatrix.clone();
		face(SkyTestSupport.SOUTH);
		assertTrue(Arrays.equals(held, activity.skyCalculator.rotationMatrix));
		touch(activity, MotionEvent.ACTION_DOWN, 100, 500);
		touch(activity, MotionEvent.ACTION_MOVE, 300, 400);
		assertEquals(20f, renderer.yaw, 1e-3);
		assertEquals(-10f, renderer.pitch, 1e-3);

		activity.findViewById(R.id.mode_see_through).performClick();
		assertEquals(2, renderer.observerMode);
		face(SkyTestSupport.SOUTH);
		assertFalse(Arrays.equals(held, activity.skyCalculator.rotationMatrix));

		activity.findViewById(R.id.mode_sensor).performClick();
		assertEquals(0, renderer.observerMode);
		touch(activity, MotionEvent.ACTION_DOWN, 100, 500);
		touch(activity, MotionEvent.ACTION_MOVE, 150, 500);
		SkyTestSupport.drawFrames(activity, 1);
		assertEquals(5f, activity.skyCalculator.rollOffset, 1e-3);
		assertEquals(5f, renderer.yaw, 1e-3);

		// Fingers 200 px apart start the pinch at 300 and double the zoom at 600; the GL thread then
		// redoes the projection, which doubles the labels' distances on screen.
		float before = labelY(activity, "90°S") - labelY(activity, "S");
		touch(activity, MotionEvent.ACTION_DOWN, 300, 500);
		touch(activity, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 300, 500, 500, 500);
		touch(activity, MotionEvent.ACTION_MOVE, 250, 500, 550, 500);
		touch(activity, MotionEvent.ACTION_MOVE, 100, 500, 700, 500);
		assertEquals(2f, renderer.zoom, 1e-3);
		renderer.onSurfaceChanged(null, 0, 0);
		SkyTestSupport.drawFrames(activity, 2);
		assertEquals(2 * before, labelY(activity, "90°S") - labelY(activity, "S"), 1);
	}

	/** J5: night mode turns the labels, lines and the detail dialog red. */
	@Test
	public void nightModeRestylesTheSkyAndTheDialog() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
		MainActivity activity = SkyTestSupport.startAt(sensors, "2023-11-03T14:00:00Z", SkyTestSupport.NORTH);
		SkyRenderer renderer = activity.renderer;
		activity.findViewById(R.id.cb_night_mode).performClick();
		assertTrue(CalendarSettings.redMode);
		// What the queued event does on the GL thread.
		renderer.setNightMode(true);
		SkyTestSupport.drawFrames(activity, 2);

		assertEquals(Color.parseColor("#FF3030"), label(activity, "N").getCurrentTextColor());
		assertEquals(Color.parseColor("#A03030"), label(activity, "90°N").getCurrentTextColor());
		assertEquals(Color.parseColor("#C04040"), label(activity, "Ursa Major").getCurrentTextColor());
		assertEquals(0f, renderer.westernConstellationLines.get(0).colors[1], 0);
		assertTrue(renderer.planets.get(5).nightMode && renderer.stars.get(0).nightMode);
		StarLabel ursaMajor = renderer.westernLabels.get(1);
		assertTrue(ursaMajor.nightMode);

		ursaMajor.buttonView.performClick();
		StarDetailsDialog dialog = activity.starDialog;
		assertEquals(R.drawable.dialog_bg_r_nine, shadowOf(dialog.findViewById(R.id.stardetails_bg).getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.dialog_sound_r, shadowOf(dialog.playButton.getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.dialog_pause_r, shadowOf(dialog.pauseButton.getDrawable()).getCreatedFromResId());
	}

	/** J6: the Chinese constellations, chosen once, are saved and shown again after a restart. */
	@Test
	public void displaySettingIsSavedAndAppliedAfterRestart() {
		MainActivity activity = SkyTestSupport.startAt(sensors, "2023-11-03T14:00:00Z", SkyTestSupport.NORTH);
		activity.findViewById(R.id.cb_chinese_star_info).performClick();
		assertTrue(activity.getSharedPreferences("user_setting", 0).getBoolean("showChineseStarInfo", false));
		SkyTestSupport.drawFrames(activity, 2);
		List<String> labels = SkyTestSupport.labelTexts(activity);
		assertTrue(labels.toString(), labels.contains("Northern Dipper") && !labels.contains("Ursa Major"));
		activity.finish();

		MainActivity restarted = SkyTestSupport.startAt(sensors, "2023-11-03T14:00:00Z", SkyTestSupport.NORTH);
		assertTrue(restarted.renderer.showChineseStarInfo);
		assertTrue(((CheckBox) restarted.findViewById(R.id.cb_chinese_star_info)).isChecked());
		labels = SkyTestSupport.labelTexts(restarted);
		assertTrue(labels.toString(), labels.contains("Northern Dipper") && !labels.contains("Ursa Major"));
	}

	private void face(float[] rotation) {
		SkyTestSupport.rotate(sensors, rotation[0], rotation[1], rotation[2]);
	}

	private static TextView label(MainActivity activity, String text) {
		for (int i = 0; i < activity.mainLayout.getChildCount(); i++) {
			View child = activity.mainLayout.getChildAt(i);
			if (child instanceof OutlineTextView && ((TextView) child).getText().toString().equals(text)) {
				return (TextView) child;
			}
		}
		throw new AssertionError("no label " + text + " in " + SkyTestSupport.labelTexts(activity));
	}

	private static float labelY(MainActivity activity, String text) {
		TextView label = label(activity, text);
		return label.getY() + label.getLayoutParams().height / 2f;
	}

	/** Sends a touch with one pointer per (x, y) pair to the sky view. */
	private static void touch(MainActivity activity, int action, float... xy) {
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		long now = SystemClock.uptimeMillis();
		activity.surfaceView.dispatchTouchEvent(MotionEvent.obtain(now, now, action, n, properties, coords, 0, 0, 1, 1, 0, 0,
				InputDevice.SOURCE_TOUCHSCREEN, 0));
	}
}

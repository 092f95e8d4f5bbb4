package gov.lordenor.android.hk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Looper;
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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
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
	/**
	 * A field initializer, so the sensor is added before any test starts the activity. JUnit makes
	 * a new instance for each test.
	 */
	ShadowSensorManager sensors = SkyTestSupport.addRotationSensor();

	@After
	public void restore() {
		// redMode is static, so night mode would otherwise carry into later tests.
		CalendarSettings.redMode = false;
		TimeZone.setDefault(null);
	}

	/** 19:00 in Hong Kong on 3 Nov 2023, facing east, where Jupiter has risen. */
	@Test
	public void skyIsBuiltFromTheAssetsForTheDateAndPlace() {
		// 11:00 UTC is 19:00 in Hong Kong (UTC+8).
		MainActivity activity = SkyTestSupport.startAt(sensors, "2023-11-03T11:00:00Z", SkyTestSupport.EAST);
		SkyRenderer renderer = activity.renderer;

		assertEquals(9, renderer.planets.size());
		HashMap<String, Object> jupiter = activity.skyCalculator.planets.get(5);
		// The renderer's yaw and pitch are the planet's ra and dec as the calculator gives them.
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
		// Each name is drawn at its object: Jupiter's 2 degrees off the planet, inside its tap
		// button; Orion's at its label point, 15 degrees from the art's centre. A name is placed by
		// the size it was laid out with, so once it is on screen.
		SkyTestSupport.drawFrames(activity, 1);
		// Jupiter's name lies within 75 px of its button's centre, Orion's within 100 px of its
		// label point.
		assertDrawnNear(label(activity, "Jupiter"), renderer.planets.get(5).button, 75);
		assertDrawnNear(label(activity, "Orion"), renderer.westernLabels.get(0).buttonView, 100);
		// A label marked big is drawn at 18sp, not the 14sp of the others.
		renderer.westernLabels.get(0).enlarged = true;
		SkyTestSupport.drawFrames(activity, 1);
		// sp to px: 18 × scaledDensity.
		assertEquals(18 * activity.getResources().getDisplayMetrics().scaledDensity, label(activity, "Orion").getTextSize(), 0.5);
	}

	/** The sky colours follow the Sun: 33 degrees up in the morning, 8 degrees up in the evening (21 Dec 2021). */
	@Test
	public void skyColourFollowsTheSun() {
		// Pins the zone as in SkyCalculatorTest; restore() clears it.
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Hong_Kong"));
		MainActivity activity = SkyTestSupport.startAt(sensors, "2021-12-21T02:00:00Z", SkyTestSupport.NORTH);
		// RGBA from 0 to 1: the morning colour, with the Sun 33 degrees up.
		assertArrayEquals(new float[] { 148 / 255f, 253 / 255f, 1f, 1f }, activity.renderer.lastColorB, 1e-6f);
		activity.skyCalculator.date = Date.from(Instant.parse("2021-12-21T09:00:00Z"));
		// Only the date is changed; the next frame picks it up without updateTime.
		SkyTestSupport.drawFrames(activity, 1);
		assertArrayEquals(new float[] { 233 / 255f, 206 / 255f, 93 / 255f, 1f }, activity.renderer.lastColorB, 1e-6f);
	}

	/** The rotation sensor turns the view from the north to the south. */
	@Test
	public void rotationSensorTurnsTheView() {
		MainActivity activity = SkyTestSupport.startAt(sensors, "2023-11-03T14:00:00Z", SkyTestSupport.NORTH);
		List<String> north = SkyTestSupport.labelTexts(activity);
		face(SkyTestSupport.SOUTH);
		SkyTestSupport.drawFrames(activity, 2);
		List<String> south = SkyTestSupport.labelTexts(activity);

		assertTrue(north.toString(), north.contains("N") && north.contains("Ursa Major") && !north.contains("S"));
		assertTrue(south.toString(), south.contains("S") && south.contains("Crux") && !south.contains("N"));

		// Leaving the screen stops the sensor.
		ActivityController<MainActivity> left = Robolectric.buildActivity(MainActivity.class).setup();
		assertTrue(sensors.hasListener(left.get().skyCalculator.sensorListener));
		left.pause().stop().destroy();
		assertFalse(sensors.hasListener(left.get().skyCalculator.sensorListener));
	}

	/**
	 * With a finger on the window: the sky follows the drag in manual mode (the sensor ignored)
	 * and in sensor mode, a tap on empty sky opens nothing and one on a name opens it; see-through
	 * mode follows the sensor; pinch zooms.
	 */
	@Test
	public void observerModesPanAndZoom() {
		// Gives every media source a 5000 ms length and no prepare delay, for the detail dialog's
		// player.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
		MainActivity activity = SkyTestSupport.startAt(sensors, "2023-11-03T14:00:00Z", SkyTestSupport.NORTH);
		SkyRenderer renderer = activity.renderer;
		activity.findViewById(R.id.mode_manual).performClick();
		// Observer modes: 0 sensor, 1 manual, 2 see-through.
		assertEquals(1, renderer.observerMode);
		// Cloned because the sensor could write into the same array, which would make the check
		// below pass whatever happened.
		float[] held = activity.skyCalculator.rotationMatrix.clone();
		face(SkyTestSupport.SOUTH);
		assertTrue(Arrays.equals(held, activity.skyCalculator.rotationMatrix));

		// Empty sky left of Ursa Major's name: 60 px right, then 60 px up.
		TextView name = label(activity, "Ursa Major");
		float x = name.getX();
		touch(activity, MotionEvent.ACTION_DOWN, 40, 200);
		touch(activity, MotionEvent.ACTION_MOVE, 100, 200);
		SkyTestSupport.drawFrames(activity, 2);
		// 60 px to the right turns the yaw by -6 degrees: -0.1 degree per pixel.
		assertEquals(-6f, renderer.yaw, 1e-3);
		assertTrue(name.getX() + " from " + x, name.getX() > x + 10);
		float y = name.getY();
		touch(activity, MotionEvent.ACTION_MOVE, 100, 140);
		touch(activity, MotionEvent.ACTION_UP, 100, 140);
		SkyTestSupport.drawFrames(activity, 2);
		assertTrue(name.getY() + " from " + y, name.getY() < y - 10);
		// The drag's starting point, empty sky, so no dialog opens.
		tap(activity, 40, 200);
		assertNull(activity.starDialog);
		// The centre of the name.
		tap(activity, name.getX() + name.getWidth() / 2f, name.getY() + name.getHeight() / 2f);
		assertEquals("Ursa Major", activity.starDialog.titleText.getText().toString());
		activity.starDialog.dismiss();

		activity.findViewById(R.id.mode_see_through).performClick();
		assertEquals(2, renderer.observerMode);
		face(SkyTestSupport.SOUTH);
		assertFalse(Arrays.equals(held, activity.skyCalculator.rotationMatrix));

		activity.findViewById(R.id.mode_sensor).performClick();
		assertEquals(0, renderer.observerMode);
		SkyTestSupport.drawFrames(activity, 2);
		x = labelX(activity, "S");
		touch(activity, MotionEvent.ACTION_DOWN, 100, 250);
		touch(activity, MotionEvent.ACTION_MOVE, 150, 250);
		touch(activity, MotionEvent.ACTION_UP, 150, 250);
		SkyTestSupport.drawFrames(activity, 2);
		// In sensor mode the 50 px drag moves rollOffset as well as yaw: 50 × -0.1 = -5.
		assertEquals(-5f, activity.skyCalculator.rollOffset, 1e-3);
		assertEquals(-5f, renderer.yaw, 1e-3);
		assertTrue(labelX(activity, "S") + " from " + x, labelX(activity, "S") > x + 20);

		// Fingers 200 px apart start the pinch at 250 and zoom by 1.2 at 300; the GL thread then
		// redoes the projection, which stretches the labels' distances on screen as much.
		float before = labelY(activity, "90°S") - labelY(activity, "S");
		touch(activity, MotionEvent.ACTION_DOWN, 60, 200);
		// The second finger goes down as pointer index 1, held in the action's index bits.
		touch(activity, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 60, 200, 260, 200);
		// Fingers 250 px apart: the pinch starts here.
		touch(activity, MotionEvent.ACTION_MOVE, 35, 200, 285, 200);
		// 300 px apart: 300 / 250 = 1.2.
		touch(activity, MotionEvent.ACTION_MOVE, 10, 200, 310, 200);
		assertEquals(1.2f, renderer.zoom, 1e-3);
		// Does by hand what the GL thread does after a zoom.
		renderer.onSurfaceChanged(null, 0, 0);
		SkyTestSupport.drawFrames(activity, 2);
		assertEquals(1.2f * before, labelY(activity, "90°S") - labelY(activity, "S"), 1);
	}

	/** Night mode turns the labels, lines and the detail dialog red. */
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

		// Three reds: directions, grid degrees and constellation names.
		assertEquals(Color.parseColor("#FF3030"), label(activity, "N").getCurrentTextColor());
		assertEquals(Color.parseColor("#A03030"), label(activity, "90°N").getCurrentTextColor());
		assertEquals(Color.parseColor("#C04040"), label(activity, "Ursa Major").getCurrentTextColor());
		assertEquals(0f, renderer.westernConstellationLines.get(0).colors[1], 0);
		assertTrue(renderer.planets.get(5).nightMode && renderer.stars.get(0).nightMode);
		// Index 1 holds Ursa Major, as index 0 held Orion in the first test.
		StarLabel ursaMajor = renderer.westernLabels.get(1);
		assertTrue(ursaMajor.nightMode);

		ursaMajor.buttonView.performClick();
		StarDetailsDialog dialog = activity.starDialog;
		assertEquals(R.drawable.dialog_bg_r_nine, shadowOf(dialog.findViewById(R.id.stardetails_bg).getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.dialog_sound_r, shadowOf(dialog.playButton.getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.dialog_pause_r, shadowOf(dialog.pauseButton.getDrawable()).getCreatedFromResId());
	}

	/** The Chinese constellations, chosen once, are saved and shown again after a restart. */
	@Test
	public void displaySettingIsSavedAndAppliedAfterRestart() {
		MainActivity activity = SkyTestSupport.startAt(sensors, "2023-11-03T14:00:00Z", SkyTestSupport.NORTH);
		activity.findViewById(R.id.cb_chinese_star_info).performClick();
		assertTrue(activity.getSharedPreferences("user_setting", 0).getBoolean("showChineseStarInfo", false));
		SkyTestSupport.drawFrames(activity, 2);
		List<String> labels = SkyTestSupport.labelTexts(activity);
		assertTrue(labels.toString(), labels.contains("Northern Dipper") && !labels.contains("Ursa Major"));
		// Once the first activity is gone, only the saved preference carries the choice.
		activity.finish();

		// Preferences last for the whole test, so the new activity reads the saved choice.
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
		// The message lists the labels that were found.
		throw new AssertionError("no label " + text + " in " + SkyTestSupport.labelTexts(activity));
	}

	private static float labelX(MainActivity activity, String text) {
		TextView label = label(activity, text);
		// Centre taken from the width set in the layout params.
		return label.getX() + label.getLayoutParams().width / 2f;
	}

	private static float labelY(MainActivity activity, String text) {
		TextView label = label(activity, text);
		return label.getY() + label.getLayoutParams().height / 2f;
	}

	/** Asserts that the name's text is drawn within the distance of the object's view centre. */
	private static void assertDrawnNear(TextView name, View object, float distance) {
		// Centre of the first line's text, not of the view, which may be padded or wider than the
		// text.
		float x = name.getX() + name.getTotalPaddingLeft() + name.getLayout().getLineLeft(0)
				+ name.getLayout().getLineWidth(0) / 2;
		float y = name.getY() + name.getTotalPaddingTop() + name.getLayout().getHeight() / 2f;
		// Distance from the text's centre to the centre of the object's view.
		double off = Math.hypot(x - object.getX() - object.getWidth() / 2f, y - object.getY() - object.getHeight() / 2f);
		assertTrue(name.getText() + " drawn at " + x + "," + y + ", " + off + " px off", off < distance);
	}

	private static void tap(MainActivity activity, float x, float y) {
		touch(activity, MotionEvent.ACTION_DOWN, x, y);
		touch(activity, MotionEvent.ACTION_UP, x, y);
		// Runs what the tap posted, such as opening a dialog.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Sends a touch with one pointer per (x, y) pair to the activity's window, as a finger does. */
	private static void touch(MainActivity activity, int action, float... xy) {
		// One pointer for each pair of numbers; an odd last number is ignored.
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			// Pointer ids match their index: 0, 1, and so on.
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		long now = SystemClock.uptimeMillis();
		// Each touch has the same down time and event time. It goes through the decor view so the
		// window's own dispatch picks the target.
		activity.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now, action, n, properties, coords, 0, 0, 1, 1, 0, 0,
				InputDevice.SOURCE_TOUCHSCREEN, 0));
	}
}

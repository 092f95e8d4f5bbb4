package gov.lordenor.android.hk;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Starts the sky view as Android does, and does by hand what Android's GL thread would: create
 * and size the surface, then draw frames, letting the label moves they post reach the screen.
 */
public class SkyTestSupport {
	/** Rotation-vector readings of the phone held up at the horizon, facing north, south or east. */
	public static final float[] NORTH = { 0.7f, 0f, 0f }, SOUTH = { 0f, 0.7f, 0.7f }, EAST = { 0.5f, -0.5f, -0.5f };

	public static MainActivity startMain() {
		// setup takes the activity through create, start and resume.
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/**
	 * Starts the sky view at the default place with the sky of a fixed moment (UTC, e.g.
	 * "2023-11-03T11:00:00Z"), the phone facing as given; call addRotationSensor first.
	 */
	public static MainActivity startAt(ShadowSensorManager sensors, String utc, float[] facing) {
		MainActivity activity = startMain();
		// Time is updated before sidereal time. The rotation is sent before the surface exists, so
		// the first frames already face that way.
		activity.skyCalculator.date = Date.from(Instant.parse(utc));
		activity.skyCalculator.updateTime();
		activity.skyCalculator.updateLocalSiderealTime();
		rotate(sensors, facing[0], facing[1], facing[2]);
		startSurface(activity);
		drawFrames(activity, 2);
		return activity;
	}

	public static void startSurface(MainActivity activity) {
		// Null GL objects and a 0 × 0 size: these tests have no GL context.
		activity.renderer.onSurfaceCreated(null, null);
		activity.renderer.onSurfaceChanged(null, 0, 0);
	}

	/**
	 * Draws the frames, then waits for the label updates they post from a thread of their own (for
	 * half a second at most, as a busy machine may start that thread late) and runs them.
	 */
	public static void drawFrames(MainActivity activity, int frames) {
		for (int i = 0; i < frames; i++) {
			activity.renderer.onDrawFrame(null);
			long end = System.currentTimeMillis() + 500;
			try {
				// 30 ms lets the label thread start. The loop then waits while nothing is queued.
				Thread.sleep(30);
				// Stops as soon as a message is queued, or after 500 ms; a frame that posts
				// nothing costs the full 500 ms.
				while (shadowOf(Looper.getMainLooper()).isIdle() && System.currentTimeMillis() < end) {
					Thread.sleep(5);
				}
			} catch (InterruptedException e) {
				// Rethrown unchecked so callers needn't declare it.
				throw new RuntimeException(e);
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Adds a rotation-vector sensor to the device; call before the activity starts. */
	public static ShadowSensorManager addRotationSensor() {
		SensorManager manager = (SensorManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.SENSOR_SERVICE);
		ShadowSensorManager shadow = shadowOf(manager);
		// Call before startMain, so the activity finds this sensor when it starts.
		shadow.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR));
		return shadow;
	}

	/** Sends a rotation-vector reading (the quaternion's x, y, z) to the registered listeners. */
	public static void rotate(ShadowSensorManager sensors, float x, float y, float z) {
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR))
				.setValues(new float[] { x, y, z }).build());
	}

	/** The texts of the labels laid over the sky. */
	public static List<String> labelTexts(MainActivity activity) {
		List<String> texts = new ArrayList<>();
		ViewGroup layout = activity.mainLayout;
		for (int i = 0; i < layout.getChildCount(); i++) {
			View child = layout.getChildAt(i);
			// Only OutlineTextView children count as labels; other views in the layout are
			// skipped.
			if (child instanceof OutlineTextView) {
				texts.add(((TextView) child).getText().toString());
			}
		}
		return texts;
	}
}

package gov.lordenor.android.hk;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSensorManager;

import java.io.FileOutputStream;

import app.astronomy.SkyCalculator;
import stubserver.StubServer;

/**
 * The README's start command (not part of the test run): starts the app's launcher activity as
 * Android does, with the servers' stand-in on this machine, draws a few frames and saves a
 * screenshot of the screen to target/screenshot-main.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		StubServer server = StubServer.start();
		FileDownloadTask.eventLogUrl = server.url("/calendar/appevent.csv");
		SkyCalculator.ipLookupUrl = server.url("/?token=");
		ShadowSensorManager sensors = SkyTestSupport.addRotationSensor();
		MainActivity activity = SkyTestSupport.startMain();
		// The device is turned before the surface starts, so the first drawn frames already face
		// that way.
		SkyTestSupport.rotate(sensors, 0.7f, 0f, 0f);
		SkyTestSupport.startSurface(activity);
		SkyTestSupport.drawFrames(activity, 5);

		View screen = activity.getWindow().getDecorView();
		// The bitmap takes the window's laid-out size, so the screenshot matches the screen pixel
		// for pixel.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/screenshot-main.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Saved target/screenshot-main.png; shown: " + SkyTestSupport.labelTexts(activity));
		server.stop();
	}
}

/*
 * Opens the star details dialog by tapping objects in a sky started at a fixed moment and facing,
 * and checks its title, text and narration source against the calculator's data. The media player
 * is Robolectric's shadow: every source reports 75 s and looper time drives playback, so idling
 * the main looper plays, seeks and ends the narration. One test runs under Traditional Chinese
 * resources to check the localised title, text and audio asset.
 */
package gov.lordenor.android.hk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

import app.minonor.StarLabel;

/**
 * A tap on a planet or a constellation in the sky opens its details with the narration in the
 * app's language, and the dialog's controls play, pause, seek and close.
 */
@RunWith(RobolectricTestRunner.class)
public class StarDetailsDialogTest {
	/**
	 * Built with each test instance, so the sensor exists before the test starts MainActivity.
	 */
	ShadowSensorManager sensors = SkyTestSupport.addRotationSensor();

	@Before
	public void narrations() {
		// An asset is known by where it starts in the package, so each narration is its own source.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
		// Every source claims 75 000 ms, which sets the seek bar's maximum and when playback ends.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(75000, 0));
	}

	@Test
	public void tappingAPlanetOpensItsDetailsAndTheNarrationPlays() throws Exception {
		MainActivity activity = SkyTestSupport.startAt(sensors, "2023-11-03T11:00:00Z", SkyTestSupport.EAST);
		activity.renderer.planets.get(5).button.performClick();
		StarDetailsDialog dialog = activity.starDialog;
		assertTrue(dialog.isShowing());
		assertEquals("Jupiter", dialog.titleText.getText().toString());
		assertEquals(activity.skyCalculator.planets.get(5).get("description_en"), dialog.detailsText.getText().toString());
		// The narration files are numbered one above the list index here: planet 5 plays
		// planet_en_6, and western label 1 plays western_zh_TW_2.
		assertNarration(activity, dialog, "audio/planet_en_6.wav");

		dialog.playAudioTrackText.performClick();
		assertTrue(dialog.mediaPlayer.isPlaying());
		assertVisible(dialog, false, true, true);
		// 1.5 s of looper time advances playback; the time text shows whole elapsed seconds, so
		// 1500 ms reads 00:01.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		assertTrue(dialog.seekBar.getProgress() > 1000);
		assertEquals("00:01", dialog.timeRemainingText.getText().toString());

		dialog.pauseButton.performClick();
		assertFalse(dialog.mediaPlayer.isPlaying());
		assertEquals(View.VISIBLE, dialog.playButton.getVisibility());
		assertEquals(View.GONE, dialog.pauseButton.getVisibility());
		// A step along the seek bar (a twentieth of 75 s) moves the narration with it.
		int before = dialog.seekBar.getProgress();
		// A seek bar's key step is a twentieth of its maximum, 75000 / 20 = 3750 ms, and the
		// change is passed on to the player.
		dialog.seekBar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(before + 3750, dialog.seekBar.getProgress());
		assertEquals(before + 3750, dialog.mediaPlayer.getCurrentPosition());
		// The time text truncates: (before + 3750) ms divided by 1000 gives the seconds shown.
		assertEquals(String.format("00:%02d", (before + 3750) / 1000), dialog.timeRemainingText.getText().toString());

		// Played to the end, the dialog shows the play controls again.
		dialog.playButton.performClick();
		// 75 s covers whatever is left of the narration, so playback completes.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(75));
		assertFalse(dialog.mediaPlayer.isPlaying());
		assertVisible(dialog, true, false, false);

		dialog.closeButton.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		// Closing releases the player, which leaves it in the END state.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(dialog.mediaPlayer).getState());
	}

	@Test
	@Config(qualifiers = "zh-rTW")
	public void tappingAConstellationNameOpensItsDetailsInChinese() throws Exception {
		MainActivity activity = SkyTestSupport.startAt(sensors, "2023-11-03T14:00:00Z", SkyTestSupport.NORTH);
		StarLabel ursaMajor = activity.renderer.westernLabels.get(1);
		// The name view is a child of the main layout, and clicking it opens the dialog just as
		// the button does.
		assertEquals(activity.mainLayout, ursaMajor.nameView.getParent());
		ursaMajor.nameView.performClick();
		StarDetailsDialog dialog = activity.starDialog;
		assertTrue(dialog.isShowing());
		assertEquals("大熊座", dialog.titleText.getText().toString());
		assertEquals(activity.skyCalculator.westernConstellationsInfo.getJSONObject(1).getString("description_zh_TW"),
				dialog.detailsText.getText().toString());
		assertNarration(activity, dialog, "audio/western_zh_TW_2.wav");
	}

	private static void assertNarration(MainActivity activity, StarDetailsDialog dialog, String asset) throws Exception {
		AssetFileDescriptor fd = activity.getAssets().openFd(asset);
		// The expected source is built from the asset's descriptor and offset, so it equals the
		// player's only if that asset was loaded.
		assertEquals(DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength()),
				shadowOf(dialog.mediaPlayer).getDataSource());
		// The seek bar spans the whole 75 000 ms narration.
		assertEquals(75000, dialog.seekBar.getMax());
	}

	/** Checks the play controls (play button, "play audio track") against the playing ones (pause, seek bar, time). */
	private static void assertVisible(StarDetailsDialog dialog, boolean play, boolean pause, boolean progress) {
		// The play button and play-audio text show together, the pause button when playing, and
		// the seek bar and time while a narration is under way.
		assertEquals(play, dialog.playButton.getVisibility() == View.VISIBLE);
		assertEquals(play, dialog.playAudioTrackText.getVisibility() == View.VISIBLE);
		assertEquals(pause, dialog.pauseButton.getVisibility() == View.VISIBLE);
		assertEquals(progress, dialog.seekBar.getVisibility() == View.VISIBLE);
		assertEquals(progress, dialog.timeRemainingText.getVisibility() == View.VISIBLE);
	}
}

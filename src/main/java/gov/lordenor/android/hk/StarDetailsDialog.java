/*
 * Dialog that shows a title, a text body and an audio clip from the app's assets, with play, pause
 * and seek controls. The constructor runs initViews, which sizes the window, binds the views and
 * creates the MediaPlayer. setDetails must then be called to load and prepare the clip before play
 * works. While the clip plays, progressUpdater moves the seek bar every 500 ms, and each progress
 * change rewrites the time text through the seek bar listener. Playback completion calls
 * resetPlayback, and dismissing the dialog stops the updates and releases the player.
 */
package gov.lordenor.android.hk;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.lordenor.starhoppers3.R;

import calendarui.CalendarSettings;

import java.io.IOException;

public class StarDetailsDialog extends Dialog implements android.view.View.OnClickListener, DialogInterface.OnDismissListener {
	Context context;
	Handler handler;
	Window window;
	ImageView closeButton;
	ImageView playButton;
	ImageView pauseButton;
	SeekBar seekBar;
	TextView titleText;
	TextView detailsText;
	TextView timeRemainingText;
	TextView playAudioTrackText;
	MediaPlayer mediaPlayer;
	Thread playbackThread;
	/**
	 * Reschedules itself every 500 ms only while the duration is positive; setProgress here fires
	 * onProgressChanged with fromUser false, so the time label updates without seeking.
	 */
	Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			int totalDuration = mediaPlayer.getDuration();
			int currentPosition = 0;

			if (mediaPlayer != null && totalDuration > 0) {
				currentPosition = mediaPlayer.getCurrentPosition();
				seekBar.setProgress(currentPosition);
				handler.postDelayed(this, 500);
			}
		}
	};

	protected StarDetailsDialog(Context context) {
		super(context);
		this.context = context;
		this.handler = new Handler();
		initViews();
	}

	private void resetPlayback() {
		// resets audio playback when playback has finished
		mediaPlayer.seekTo(1);
		// seekTo(1) moves the clip back to 1 ms, so the next play starts from the beginning.
		mediaPlayer.pause();
		// remove progressUpdater when we reset the screen.
		handler.removeCallbacks(progressUpdater);
		// reset playButton and hide seekbar and timeRemainingText
		playButton.setVisibility(View.VISIBLE);
		pauseButton.setVisibility(View.GONE);
		seekBar.setVisibility(View.GONE);
		timeRemainingText.setVisibility(View.GONE);
		playAudioTrackText.setVisibility(View.VISIBLE);
	}

	private void initViews() {
		// disable title
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.window = this.getWindow();
		this.window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

		// content
		this.setContentView(R.layout.dialog_stardetails);

		// size
		WindowManager windowManager = (WindowManager) context.getSystemService(Activity.WINDOW_SERVICE);
		DisplayMetrics metrics = new DisplayMetrics();
		windowManager.getDefaultDisplay().getMetrics(metrics);

		// Tablets get two thirds by one half of the screen in portrait and half by half in
		// landscape, phones nine tenths by four fifths; e.g. a 1080 by 1920 phone gives a 972 by
		// 1536 window.
		if (context.getResources().getBoolean(R.bool.isTablet)) {
			if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				window.setLayout(metrics.widthPixels * 2/3, metrics.heightPixels/2);
			} else {
				window.setLayout(metrics.widthPixels/2, metrics.heightPixels/2);
			}
		}
		else {
			window.setLayout(metrics.widthPixels * 9/10, metrics.heightPixels * 4/5);
		}

		LinearLayout backGround = (LinearLayout)this.findViewById(R.id.stardetails_bg);
		// redMode picks the red-tinted background here, and below it picks the red play and pause
		// icons.
		backGround.setBackgroundResource(CalendarSettings.redMode? R.drawable.dialog_bg_r_nine : R.drawable.dialog_bg_nine);

		// init views & handlers
		this.titleText = (TextView)this.findViewById(R.id.stardetails_title);
		this.detailsText = (TextView)this.findViewById(R.id.stardetails_details);
		this.playButton = (ImageView)this.findViewById(R.id.stardetails_play_button);
		this.pauseButton = (ImageView)this.findViewById(R.id.stardetails_pause_button);
		this.closeButton = (ImageView)this.findViewById(R.id.stardetails_close_button);
		if(!CalendarSettings.redMode){
			this.playButton.setImageResource(R.drawable.dialog_sound);
			this.pauseButton.setImageResource(R.drawable.dialog_pause);
		}else{
			this.playButton.setImageResource(R.drawable.dialog_sound_r);
			this.pauseButton.setImageResource(R.drawable.dialog_pause_r);
		}
		this.seekBar = (SeekBar)this.findViewById(R.id.stardetails_seekbar);
		this.timeRemainingText = (TextView)this.findViewById(R.id.stardetails_timeremaining);
		this.playAudioTrackText = (TextView)this.findViewById(R.id.stardetails_playaudiotrack);

		// event handlers
		this.playButton.setOnClickListener(this);
		this.pauseButton.setOnClickListener(this);
		this.closeButton.setOnClickListener(this);
		this.playAudioTrackText.setOnClickListener(this);
		this.setOnDismissListener(this);

		mediaPlayer = new MediaPlayer();
	}

	public void setDetails(String title, String details, String audioFile) {
		this.titleText.setText(title);
		this.detailsText.setText(details);

		try {
			// The asset is opened as a file descriptor, so its start offset and length are passed
			// to pick out the clip's bytes inside the package; the descriptor is closed once the
			// data source is set.
			AssetFileDescriptor fileDescriptor = context.getAssets().openFd(audioFile);
			if (fileDescriptor != null) {
				long startOffset = fileDescriptor.getStartOffset();
				long length = fileDescriptor.getLength();
				mediaPlayer.setDataSource(fileDescriptor.getFileDescriptor(), startOffset, length);
				fileDescriptor.close();
				mediaPlayer.setVolume(1, 1);
				// prepare is synchronous, so getDuration below can size the seek bar, whose
				// progress is in milliseconds.
				mediaPlayer.prepare();
				mediaPlayer.setOnCompletionListener(new OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer player) {
						resetPlayback();
					}
				});
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		this.timeRemainingText.setText("00:00");
		this.seekBar.setProgress(0);
		this.seekBar.setMax(mediaPlayer.getDuration());
		this.seekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// skip to new position if user swiped the seekBar
				if (fromUser) {
					mediaPlayer.seekTo(progress);
				}

				// display current time value
				String m;
				String s;
				// Progress is in milliseconds; e.g. 75300 gives 75 seconds, then 1 minute and 15
				// seconds, shown as "01:15". Each part is zero-padded only when below 10.
				int seconds = progress / 1000;
				int minutes = seconds / 60;
				seconds %= 60;
				if (minutes < 10) {
					m = "0" + Integer.toString(minutes);
				} else {
					m = Integer.toString(minutes);
				}
				if (seconds < 10) {
					s = "0" + Integer.toString(seconds);
				} else {
					s = Integer.toString(seconds);
				}
				timeRemainingText.setText(m + ":" + s);

			}
		});
	}

	public void adjustLayoutSize() {
		// Recomputes the window size from the current metrics and orientation, using the same
		// ratios as initViews.
		WindowManager windowManager = (WindowManager) context.getSystemService(Activity.WINDOW_SERVICE);
		DisplayMetrics metrics = new DisplayMetrics();
		windowManager.getDefaultDisplay().getMetrics(metrics);

		if (context.getResources().getBoolean(R.bool.isTablet)) {
			if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				window.setLayout(metrics.widthPixels * 2/3, metrics.heightPixels/2);
			} else {
				window.setLayout(metrics.widthPixels/2, metrics.heightPixels/2);
			}
		}
		else {
			window.setLayout(metrics.widthPixels * 9/10, metrics.heightPixels * 4/5);
		}

	}

	@Override
	public void onClick(View v) {
		if (v.equals(playButton) || v.equals(playAudioTrackText)) {
			// Play and playAudioTrackText share this branch, which does nothing while the clip is
			// already playing.
			if (mediaPlayer == null || !mediaPlayer.isPlaying()) {
				if (playbackThread == null || !playbackThread.isAlive()) {
					handler.post(progressUpdater);
				}

				// show seekbar and timeRemainingText, hide playButton and playAudioTrackText
				playButton.setVisibility(View.GONE);
				pauseButton.setVisibility(View.VISIBLE);
				seekBar.setVisibility(View.VISIBLE);
				timeRemainingText.setVisibility(View.VISIBLE);
				playAudioTrackText.setVisibility(View.GONE);

				mediaPlayer.start();
			}
		}

		if (v.equals(pauseButton)) {
			// Pausing leaves the seek bar and time label visible, so the paused position stays
			// shown.
			mediaPlayer.pause();
			playButton.setVisibility(View.VISIBLE);
			pauseButton.setVisibility(View.GONE);
		}

		if (v.equals(closeButton)) {
			this.dismiss();
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		if (mediaPlayer != null) {
			handler.removeCallbacks(progressUpdater);
			// release frees the player's resources, and a released player cannot be started again,
			// so this dialog cannot replay audio after it is dismissed.
			mediaPlayer.release();
		}
	}
}

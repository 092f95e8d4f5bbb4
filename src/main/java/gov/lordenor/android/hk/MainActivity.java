/*
 * Hosts the sky view. onCreate wires a SkyCalculator and a SkyRenderer to each other and to this
 * activity, sets up a translucent GLES 2 surface, binds the controls, then asks for location and
 * calendar permissions before starting location updates. Drags and pinches change the renderer's
 * or calculator's angles and zoom from the UI thread. Display toggles update renderer fields,
 * persist them to "user_setting" and rebuild the scene. Calculator callbacks post scene resets to
 * the main thread, and the renderer calls back to hide the loading indicator and refresh the time
 * and place labels.
 */
package gov.lordenor.android.hk;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.hardware.SensorManager;
import android.location.Location;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.PermissionChecker;

import com.lordenor.starhoppers3.R;

import app.astronomy.DataUpdateListener;
import app.astronomy.SkyCalculator;
import calendarui.CalendarSettings;
import gov.lordenor.android.hk.calendar.CalendarActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * The sky view: a GL surface drawn by SkyRenderer from SkyCalculator's positions, with the labels
 * laid over it, and the controls that lead to the app's other screens.
 */
public class MainActivity extends BaseActivity implements DataUpdateListener, SkyCalculator.LocationCallback,
		View.OnClickListener, CompoundButton.OnCheckedChangeListener {
	/**
	 * Request code for LocationActivity, matched in onActivityResult.
	 */
	static final int REQUEST_LOCATION = 1;
	/**
	 * Request code for the permission dialog, matched in onRequestPermissionsResult.
	 */
	static final int REQUEST_PERMISSIONS = 2;
	/** The display settings SkyRenderer reads from "user_setting", in the order of SETTING_IDS. */
	static final String[] SETTING_KEYS = { "showAzGrids", "showEqGrids", "showConlines", "showConstellation",
			"showConstellationName", "showChineseStarInfo" };
	/**
	 * These ids are index-aligned with SETTING_KEYS and with the settings array in bindControls.
	 * Reordering one list without the others stores or shows the wrong flag.
	 */
	static final int[] SETTING_IDS = { R.id.cb_az_grids, R.id.cb_eq_grids, R.id.cb_conlines, R.id.cb_constellation,
			R.id.cb_constellation_name, R.id.cb_chinese_star_info };

	public ViewGroup mainLayout;
	/**
	 * A main-thread handler that moves work from the GL thread or a background thread onto the UI
	 * thread.
	 */
	public Handler viewHandler = new Handler(Looper.getMainLooper());
	GLSurfaceView surfaceView;
	SkyRenderer renderer;
	SkyCalculator skyCalculator;
	StarDetailsDialog starDialog;
	View loadingIndicator;
	/**
	 * Stays true until the first frame hides the loading indicator.
	 */
	boolean loading = true;
	/**
	 * The device's natural orientation, recomputed on each configuration change.
	 */
	int defaultOrientation;
	TextView dateTimeView;
	TextView locationView;
	SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH);
	ScaleGestureDetector scaleDetector;
	/**
	 * The last touch point of the finger the drag follows, in view pixels.
	 */
	float lastX, lastY;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		mainLayout = (ViewGroup) findViewById(R.id.main_layout);
		loadingIndicator = findViewById(R.id.loading_indicator);
		dateTimeView = (TextView) findViewById(R.id.textView_datetime);
		locationView = (TextView) findViewById(R.id.textView_location);
		defaultOrientation = findDeviceDefaultOrientation();

		skyCalculator = new SkyCalculator();
		skyCalculator.activity = this;
		skyCalculator.setDataListener(this);
		skyCalculator.setLocationCallback(this);
		renderer = new SkyRenderer(this, this);
		renderer.skyCalculator = skyCalculator;
		skyCalculator.init(getApplicationContext());
		renderer.renderState = 1;

		surfaceView = (GLSurfaceView) findViewById(R.id.sky_view);
		// The client version must be set before setRenderer, which GLSurfaceView requires.
		surfaceView.setEGLContextClientVersion(2);
		// An alpha channel lets the see-through mode clear the sky to transparent.
		surfaceView.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
		// The translucent holder format lets the layout behind show through transparent pixels.
		surfaceView.getHolder().setFormat(PixelFormat.TRANSLUCENT);
		surfaceView.setRenderer(renderer);
		bindControls();
		requestPermissions();
	}

	private void bindControls() {
		int[] buttons = { R.id.btn_calendar, R.id.btn_location, R.id.btn_star_tips, R.id.btn_about, R.id.btn_terms };
		for (int id : buttons) {
			findViewById(id).setOnClickListener(this);
		}
		// Initial check states come from the renderer's fields in SETTING_IDS order. setChecked
		// runs before the listener is attached, so setting these states writes no preferences and
		// triggers no scene reset.
		boolean[] settings = { renderer.showAzGrids, renderer.showEqGrids, renderer.showConlines,
				renderer.showConstellation, renderer.showConstellationName, renderer.showChineseStarInfo };
		for (int i = 0; i < SETTING_IDS.length; i++) {
			CheckBox box = (CheckBox) findViewById(SETTING_IDS[i]);
			box.setChecked(settings[i]);
			box.setOnCheckedChangeListener(this);
		}
		((CheckBox) findViewById(R.id.cb_night_mode)).setOnCheckedChangeListener(this);
		((RadioGroup) findViewById(R.id.observer_mode)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Maps radio ids to mode numbers: manual is 1, see-through is 2, and anything else
				// is 0. drag reads 1 as manual mode.
				renderer.setObserverMode(checkedId == R.id.mode_manual ? 1 : checkedId == R.id.mode_see_through ? 2 : 0);
			}
		});

		scaleDetector = new ScaleGestureDetector(this, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// Zoom is multiplied by the pinch factor and clamped to 1..4. For example, zoom 3
				// with a factor of 1.5 gives 4.5, which is stored as 4.
				renderer.zoom = Math.max(1f, Math.min(renderer.zoom * detector.getScaleFactor(), 4f));
				// The projection is rebuilt by running onSurfaceChanged with the current size on
				// the GL thread, where GL calls must be made.
				surfaceView.queueEvent(new Runnable() {
					@Override
					public void run() {
						renderer.onSurfaceChanged(null, surfaceView.getWidth(), surfaceView.getHeight());
					}
				});
				return true;
			}
		});
		surfaceView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Every event goes to the pinch detector first; the switch below only tracks
				// one-finger drags.
				scaleDetector.onTouchEvent(event);
				switch (event.getActionMasked()) {
					case MotionEvent.ACTION_DOWN:
						lastX = event.getX();
						lastY = event.getY();
						break;
					case MotionEvent.ACTION_POINTER_UP:
						// When a finger lifts, the drag continues from the other finger. If
						// pointer 0 lifts, pointer 1 becomes the reference; otherwise pointer 0
						// does. This keeps the view from jumping.
						int kept = event.getActionIndex() == 0 ? 1 : 0;
						lastX = event.getX(kept);
						lastY = event.getY(kept);
						break;
					case MotionEvent.ACTION_MOVE:
						// Moves made with two or more fingers are left to the pinch detector and
						// do not turn the view.
						if (event.getPointerCount() == 1) {
							drag(event.getX() - lastX, event.getY() - lastY);
							lastX = event.getX();
							lastY = event.getY();
						}
						break;
				}
				// Consuming every event keeps the following moves coming to this listener.
				return true;
			}
		});
	}

	/**
	 * Turns the view by the dragged distance: the renderer's own angles in manual mode, the
	 * calculator's offsets (which the renderer follows) in the sensor modes.
	 */
	void drag(float dx, float dy) {
		// Drag speed falls as zoom rises: 100 pixels turn 10 degrees at zoom 1 and 2.5 degrees at
		// zoom 4.
		float degreesPerPixel = 0.1f / renderer.zoom;
		if (renderer.observerMode == 1) {
			renderer.yaw -= dx * degreesPerPixel;
			renderer.pitch += dy * degreesPerPixel;
		} else {
			skyCalculator.rollOffset -= dx * degreesPerPixel;
			skyCalculator.pitchOffset += dy * degreesPerPixel;
		}
	}

	private void requestPermissions() {
		// Location and calendar permissions are asked for together, and only those not yet granted
		// are requested.
		String[] wanted = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
				Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR };
		ArrayList<String> missing = new ArrayList<>();
		for (String permission : wanted) {
			if (PermissionChecker.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
				missing.add(permission);
			}
		}
		if (missing.isEmpty()) {
			// If nothing is missing, updates start at once; otherwise they start from the
			// permission result callback.
			skyCalculator.startLocationUpdates(this);
		} else {
			ActivityCompat.requestPermissions(this, missing.toArray(new String[0]), REQUEST_PERMISSIONS);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == REQUEST_PERMISSIONS) {
			// Without a fix (or the permission to get one) the calculator turns to the IP lookup.
			skyCalculator.startLocationUpdates(this);
		}
	}

	@Override
	public void onClick(View v) {
		// Only the location page is started for a result; none of the other pages returns anything
		// this activity reads.
		switch (v.getId()) {
			case R.id.btn_calendar:
				startActivity(new Intent(this, CalendarActivity.class));
				break;
			case R.id.btn_location:
				startActivityForResult(new Intent(this, LocationActivity.class), REQUEST_LOCATION);
				break;
			case R.id.btn_star_tips:
				startActivity(new Intent(this, StarTipsActivity.class));
				break;
			case R.id.btn_about:
				startActivity(new Intent(this, AboutUsActivity.class));
				break;
			case R.id.btn_terms:
				startActivity(new Intent(this, TNCActivity.class));
				break;
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
		int id = buttonView.getId();
		// Night mode sets the shared red mode used by the calendar's dialog and switches the
		// renderer on the GL thread. Unlike the other toggles, it is not written to preferences.
		if (id == R.id.cb_night_mode) {
			CalendarSettings.redMode = isChecked;
			surfaceView.queueEvent(new Runnable() {
				@Override
				public void run() {
					renderer.setNightMode(isChecked);
				}
			});
		} else {
			// Finds the key at the same index as the box id and writes it asynchronously with
			// apply().
			for (int i = 0; i < SETTING_IDS.length; i++) {
				if (SETTING_IDS[i] == id) {
					getSharedPreferences("user_setting", MODE_PRIVATE).edit().putBoolean(SETTING_KEYS[i], isChecked).apply();
				}
			}
			switch (id) {
				case R.id.cb_az_grids:
					renderer.showAzGrids = isChecked;
					break;
				case R.id.cb_eq_grids:
					renderer.showEqGrids = isChecked;
					break;
				case R.id.cb_conlines:
					renderer.showConlines = isChecked;
					break;
				case R.id.cb_constellation:
					renderer.showConstellation = isChecked;
					break;
				case R.id.cb_constellation_name:
					renderer.showConstellationName = isChecked;
					break;
				case R.id.cb_chinese_star_info:
					// The other culture's labels leave the screen before the switch.
					renderer.clearLabelViews();
					renderer.showChineseStarInfo = isChecked;
					break;
			}
		}
		// Every toggle, night mode included, ends in a scene rebuild.
		renderer.resetScene();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results from other requests, cancellations and empty intents leave the location
		// unchanged.
		if (requestCode != REQUEST_LOCATION || resultCode != RESULT_OK || data == null) {
			return;
		}
		// Choosing GPS returns to live updates. Otherwise the coordinates arrive as strings, and a
		// missing or non-numeric "lat" or "lon" makes parseDouble throw.
		if (data.getBooleanExtra("isUseGPS", false)) {
			skyCalculator.startLocationUpdates(this);
		} else {
			Location location = new Location("");
			location.setLatitude(Double.parseDouble(data.getStringExtra("lat")));
			location.setLongitude(Double.parseDouble(data.getStringExtra("lon")));
			skyCalculator.location = location;
			// A place chosen by hand is a location received: the pending IP lookup leaves it.
			skyCalculator.locationReceived = true;
			// Sidereal time depends on longitude, so it is recomputed for the new place before the
			// scene is rebuilt.
			skyCalculator.updateLocalSiderealTime();
			// The place name is read from the English or the Chinese extra, to match the UI
			// language.
			skyCalculator.locationDescription = data.getStringExtra(isEnglish() ? "locationEnglish" : "locationChinese");
			renderer.resetScene();
		}
	}

	/**
	 * The sky or the place changed: the scene is built again on the next frame. May be called
	 * from the calculator's background lookup.
	 */
	@Override
	public void onDataUpdated() {
		// Posting to the main looper runs the reset on the UI thread, whichever thread called this
		// method.
		viewHandler.post(new Runnable() {
			@Override
			public void run() {
				renderer.resetScene();
			}
		});
	}

	@Override
	public void onLocationFound(double lat, double lon) {
		// Shows the coordinates to four decimal places with a dot separator, so 22.315 becomes
		// "22.3150".
		skyCalculator.locationDescription = String.format(Locale.ENGLISH, "%.4f, %.4f", lat, lon);
	}

	@Override
	public void onLocationFailed() {
	}

	public void showStarDialog(String title, String details, String detailKey) {
		starDialog = new StarDetailsDialog(this);
		// The audio path is built from detailKey: a key "x" gives "audio/x.wav".
		starDialog.setDetails(title, details, "audio/" + detailKey + ".wav");
		starDialog.show();
	}

	/**
	 * Called by the renderer on every frame, on the GL thread.
	 */
	public void closeLoadingDialog() {
		// The flag is cleared here, on the GL thread, so only the first frame posts the hide;
		// later frames do nothing.
		if (loading) {
			loading = false;
			viewHandler.post(new Runnable() {
				@Override
				public void run() {
					loadingIndicator.setVisibility(View.GONE);
				}
			});
		}
	}

	/**
	 * Called by the renderer on every frame, on the UI thread.
	 */
	public void updateCurrentTime() {
		// Shows the device's current clock time, not the calculator's date.
		dateTimeView.setText(dateTimeFormat.format(new Date()));
		locationView.setText(skyCalculator.locationDescription);
	}

	/**
	 * Configuration.ORIENTATION_LANDSCAPE or _PORTRAIT: the device's natural orientation.
	 */
	public int getDeviceDefaultOrientation() {
		return defaultOrientation;
	}

	private int findDeviceDefaultOrientation() {
		int rotation = getWindowManager().getDefaultDisplay().getRotation();
		boolean turned = rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270;
		boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		// A landscape configuration while the display is turned 90 or 270 degrees means the device
		// is portrait by nature, and the reverse also holds. Landscape at rotation 0 gives
		// landscape; landscape at rotation 90 gives portrait.
		return landscape != turned ? Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		defaultOrientation = findDeviceDefaultOrientation();
		// An open star dialog is resized to fit the new screen shape.
		if (starDialog != null && starDialog.isShowing()) {
			starDialog.adjustLayoutSize();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The GL surface follows the activity's lifecycle, so its render thread resumes and pauses
		// with the activity.
		surfaceView.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		surfaceView.onPause();
	}

	@Override
	protected void onDestroy() {
		// The calculator's sensor listener is unregistered here, so sensor events stop reaching it
		// once the activity is gone.
		super.onDestroy();
		((SensorManager) getSystemService(SENSOR_SERVICE)).unregisterListener(skyCalculator.sensorListener);
	}
}

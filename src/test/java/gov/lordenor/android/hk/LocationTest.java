/*
 * Drives the place screen from the sky view and checks where the sky is then seen from. Each test
 * starts MainActivity, opens LocationActivity with its button, acts on the place screen, hands its
 * result back by hand and asserts the calculator's latitude, longitude, local sidereal time and
 * the place text. GPS fixes come from the shadow location manager. The IP lookup's address is
 * pointed at a stub server, and waitFiveSeconds moves the main looper past the five seconds after
 * which a lookup may start. The static lookup address is shared between tests, so it is saved and
 * restored.
 */
package gov.lordenor.android.hk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lordenor.starhoppers3.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.astronomy.SkyCalculator;
import stubserver.StubServer;

/** Where the sky is seen from: the place screen's choices and the calculator's own search. */
@RunWith(RobolectricTestRunner.class)
public class LocationTest {
	/**
	 * Read when the test instance is built, before any test replaces the static address, so
	 * tearDown can put it back for the next test.
	 */
	final String ipLookupUrl = SkyCalculator.ipLookupUrl;
	MainActivity main;
	StubServer server;

	@After
	public void tearDown() {
		SkyCalculator.ipLookupUrl = ipLookupUrl;
		// Only the lookup tests start a server; the others leave this null.
		if (server != null) {
			server.stop();
		}
	}

	/** Opens the place screen with the sky view's button. */
	static LocationActivity openPlaces(MainActivity main) {
		main.findViewById(R.id.btn_location).performClick();
		// The sky view started the place screen for a result; its intent is reused so the built
		// activity sees the same request.
		Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(LocationActivity.class, request).setup().get();
	}

	/** The place screen has finished: its result goes back to the sky view. */
	static void returnResult(MainActivity main, LocationActivity places) {
		// The result exists only once the place screen has set it and finished; receiveResult
		// matches it to the request by the request intent.
		assertTrue(places.isFinishing());
		shadowOf(main).receiveResult(places.getIntent(), shadowOf(places).getResultCode(), shadowOf(places).getResultIntent());
	}

	void assertPlace(double lat, double lon, String text) {
		SkyCalculator sky = main.skyCalculator;
		assertEquals(lat, sky.location.getLatitude(), 1e-4);
		assertEquals(lon, sky.location.getLongitude(), 1e-4);
		// Local sidereal time is Greenwich sidereal time plus the longitude, brought into 0 to
		// 360; Java's % keeps the sign, hence the +360. E.g. 10 + (-74.006) = -64.006, -64.006 %
		// 360 = -64.006, +360 = 295.994, % 360 = 295.994.
		assertEquals(((sky.greenwichSiderealTime + lon) % 360 + 360) % 360, sky.localSiderealTime, 1e-6);
		// The place text is refreshed by the time update, so it is read only after it.
		main.updateCurrentTime();
		assertEquals(text, ((TextView) main.findViewById(R.id.textView_location)).getText().toString());
	}

	static String row(ListView list, int position) {
		// A null convertView makes the adapter build a fresh row, so rows off the screen can be
		// read too.
		View view = list.getAdapter().getView(position, null, list);
		return ((TextView) view.findViewById(R.id.txt_city)).getText().toString();
	}

	static int searchIcon(LocationActivity places) {
		// The resource the search icon's drawable was loaded from tells the tick from the
		// magnifying glass.
		return shadowOf(((ImageView) places.findViewById(R.id.imageView_search)).getDrawable()).getCreatedFromResId();
	}

	static ShadowLocationManager locationWithPermission() {
		// Granted before the activity starts; with the GPS provider enabled, simulated fixes reach
		// the listeners registered on it.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
		ShadowLocationManager manager = shadowOf((LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE));
		manager.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		return manager;
	}

	static Location fix(double lat, double lon) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lon);
		return location;
	}

	/** Lets 5 s pass, waits for the IP lookup that may start then and runs what it posts. */
	static void waitFiveSeconds() throws InterruptedException {
		// Moves the main looper's clock 5 s on, running the delayed work due by then.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		CountDownLatch lookupDone = new CountDownLatch(1);
		// The serial executor runs tasks one at a time in order, so this countdown runs only after
		// every task queued before it has finished.
		AsyncTask.SERIAL_EXECUTOR.execute(lookupDone::countDown);
		assertTrue(lookupDone.await(10, TimeUnit.SECONDS));
		// Runs what those tasks posted back to the main thread.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void cityTappedAndConfirmedMovesTheSky() {
		main = SkyTestSupport.startMain();
		SkyTestSupport.startSurface(main);
		SkyTestSupport.drawFrames(main, 1);
		LocationActivity places = openPlaces(main);
		ListView list = (ListView) places.findViewById(R.id.listView_location);
		// All 20 cities are listed before any filter; Taipei is the third row.
		assertEquals(20, list.getCount());
		assertEquals("Taipei", row(list, 2));

		// Tapping the row only fills the field; the search icon then confirms it.
		list.performItemClick(null, 2, 2);
		assertEquals("Taipei", ((EditText) places.findViewById(R.id.edittext_location)).getText().toString());
		places.findViewById(R.id.imageView_search).performClick();
		returnResult(main, places);

		assertPlace(25.033, 121.5654, "Taipei");
		assertEquals(1, main.renderer.renderState);
	}

	@Test
	public void filterKeepsTheCitiesContainingTheText() {
		main = SkyTestSupport.startMain();
		LocationActivity places = openPlaces(main);
		ListView list = (ListView) places.findViewById(R.id.listView_location);
		EditText field = (EditText) places.findViewById(R.id.edittext_location);

		field.setText("ON");
		assertEquals(3, list.getCount());
		assertEquals("Hong Kong London Toronto", row(list, 0) + " " + row(list, 1) + " " + row(list, 2));
		// The filter ignores case ("on" is in Hong, London and Toronto) and keeps the list's
		// order; a partial match already shows the tick.
		assertEquals(R.drawable.search_bar_icon_tick, searchIcon(places));
		// Only a whole name confirms a place.
		places.findViewById(R.id.imageView_search).performClick();
		assertFalse(places.isFinishing());

		// An empty field brings back the full list and the magnifying glass.
		field.setText("");
		assertEquals(20, list.getCount());
		assertEquals(R.drawable.search_bar_icon_magnifying, searchIcon(places));
	}

	@Test
	public void gpsChoiceTakesTheNextFix() {
		main = SkyTestSupport.startMain();
		ShadowLocationManager manager = locationWithPermission();
		LocationActivity places = openPlaces(main);
		// Choosing GPS finishes the place screen at once; the place moves only when a fix arrives.
		places.findViewById(R.id.imageView_gps).performClick();
		returnResult(main, places);

		manager.simulateLocation(fix(40.7128, -74.006));
		// Delivers the fix to the listener. The place text shows coordinates to four decimals, so
		// -74.006 reads -74.0060.
		shadowOf(Looper.getMainLooper()).idle();
		assertPlace(40.7128, -74.006, "40.7128, -74.0060");
	}

	/** Opens the degrees dialog and fills it: longitude then latitude, each degrees, minutes, seconds. */
	static Dialog typeDegrees(LocationActivity places, String... values) {
		places.findViewById(R.id.imageView_edit).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		int[] ids = { R.id.degree1, R.id.minutes1, R.id.seconds1, R.id.degree2, R.id.minutes2, R.id.seconds2 };
		for (int i = 0; i < ids.length; i++) {
			((EditText) dialog.findViewById(ids[i])).setText(values[i]);
		}
		return dialog;
	}

	@Test
	public void typedDegreesMoveTheSky() {
		main = SkyTestSupport.startMain();
		LocationActivity places = openPlaces(main);
		// Longitude 114°10′ with the seconds left empty, latitude 22°18′36″.
		Dialog dialog = typeDegrees(places, "114", "10", "", "22", "18", "36");
		// W and S: the second button of each pair.
		((ViewGroup) dialog.findViewById(R.id.easttbtn).getParent()).getChildAt(1).performClick();
		((ViewGroup) dialog.findViewById(R.id.northbtn).getParent()).getChildAt(1).performClick();
		dialog.findViewById(R.id.confirm_button).performClick();
		returnResult(main, places);

		// Latitude 22 + 18/60 + 36/3600 = 22.31, negative for S; a west longitude is kept as 360
		// minus its degrees, 360 - 114.1667 = 245.8333. The empty seconds read as 0.
		assertPlace(-22.31, 360 - (114 + 10 / 60.0), "22°18′36″S, 114°10′0″W");
	}

	@Test
	public void typedDegreesNeedBothDegreesWithinRange() {
		main = SkyTestSupport.startMain();
		LocationActivity places = openPlaces(main);
		// An empty longitude degrees field is refused with the empty-field toast.
		typeDegrees(places, "", "10", "0", "22", "18", "36").findViewById(R.id.confirm_button).performClick();
		assertEquals(places.getString(R.string.location_popup_error_empty_lat_long), ShadowToast.getTextOfLatestToast());

		// 181 degrees of longitude is refused as out of range.
		typeDegrees(places, "181", "0", "0", "22", "18", "36").findViewById(R.id.confirm_button).performClick();
		assertEquals(places.getString(R.string.location_popup_error_long), ShadowToast.getTextOfLatestToast());
		// A lone "." (an accessibility service can set it, though the keys can't) is no degrees either.
		typeDegrees(places, ".", "0", "0", "22", "18", "36").findViewById(R.id.confirm_button).performClick();
		assertEquals(places.getString(R.string.location_popup_error_empty_lat_long), ShadowToast.getTextOfLatestToast());
		// None of the three refusals closes the place screen.
		assertFalse(places.isFinishing());
	}

	@Test
	public void gpsFixMovesThePlaceAndNoLookupFollows() throws Exception {
		server = StubServer.start();
		// The lookup address is pointed at the stub server for this test only; tearDown restores
		// it.
		SkyCalculator.ipLookupUrl = server.url("/?token=");
		ShadowLocationManager manager = locationWithPermission();
		main = SkyTestSupport.startMain();
		// The fix arrives before the five seconds are up.
		manager.simulateLocation(fix(51.5074, -0.1278));
		shadowOf(Looper.getMainLooper()).idle();
		assertPlace(51.5074, -0.1278, "51.5074, -0.1278");

		// Five seconds later the place is still the fix.
		waitFiveSeconds();
		assertPlace(51.5074, -0.1278, "51.5074, -0.1278");
	}

	@Test
	public void noFixIn5sTakesTheIpLookupsPlace() throws Exception {
		server = StubServer.start();
		SkyCalculator.ipLookupUrl = server.url("/?token=");
		locationWithPermission();
		main = SkyTestSupport.startMain();
		// With no fix in five seconds the lookup's place is taken, shown as coordinates rather
		// than a city name.
		waitFiveSeconds();
		assertPlace(25.033, 121.5654, "25.0330, 121.5654");
	}

	/** A city chosen before the lookup starts is kept; "use GPS" with no fix and a failing lookup goes back to the default. */
	@Test
	public void chosenPlaceIsKeptAndAFailingLookupGoesBackToTheDefault() throws Exception {
		server = StubServer.start();
		// The lookup is sent to /unknown on the stub server, which makes it fail.
		SkyCalculator.ipLookupUrl = server.url("/unknown?token=");
		locationWithPermission();
		main = SkyTestSupport.startMain();
		LocationActivity places = openPlaces(main);
		((EditText) places.findViewById(R.id.edittext_location)).setText("Paris");
		places.findViewById(R.id.imageView_search).performClick();
		returnResult(main, places);
		assertPlace(48.8566, 2.3522, "Paris");
		// The chosen city stays once the five seconds pass.
		waitFiveSeconds();
		assertPlace(48.8566, 2.3522, "Paris");

		places = openPlaces(main);
		// GPS is chosen again but no fix is simulated, so after the failing lookup the place falls
		// back to the default, Hong Kong.
		places.findViewById(R.id.imageView_gps).performClick();
		returnResult(main, places);
		waitFiveSeconds();
		assertPlace(22.315014, 114.219618, "Hong Kong");
	}
}

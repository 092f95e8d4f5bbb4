package app.astronomy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.time.Instant;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import gov.lordenor.android.hk.MainActivity;
import gov.lordenor.android.hk.SkyTestSupport;

/**
 * The rules the sky view rests on, checked against ephemeris values (equator of date) at the
 * default place, Hong Kong (22.315 N, 114.220 E).
 */
@RunWith(RobolectricTestRunner.class)
public class SkyCalculatorTest {
	/**
	 * JUnit makes a new instance for each test, so every test gets a fresh calculator.
	 */
	SkyCalculator calculator = new SkyCalculator();

	@Before
	public void startAtTheDefaultPlace() {
		// Pins the zone so results don't depend on the machine's zone; restoreTimeZone undoes it.
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Hong_Kong"));
		// Does nothing; these tests read the calculator's fields instead.
		calculator.setDataListener(() -> { });
		calculator.init(RuntimeEnvironment.getApplication());
	}

	@After
	public void restoreTimeZone() {
		// null makes the default zone come from the system again.
		TimeZone.setDefault(null);
	}

	/**
	 * Time is updated before local sidereal time, as startAt and LanguageTest also do.
	 */
	private void at(String utc) {
		calculator.date = Date.from(Instant.parse(utc));
		calculator.updateTime();
		calculator.updateLocalSiderealTime();
	}

	@Test
	public void sunAltitudeAndHourAngle() {
		// 12:20 in Hong Kong on the June solstice, with the Sun nearly overhead at 22.3 N.
		at("2021-06-21T04:20:00Z");
		assertEquals(88.41, calculator.sunAltitude(), 0.5);
		at("2021-06-21T16:00:00Z");
		assertEquals(-43.85, calculator.sunAltitude(), 0.5);
		at("2021-12-21T02:00:00Z");
		assertEquals(32.82, calculator.sunAltitude(), 0.5);
		// 10:00 local is before the Sun's transit, so the hour angle is negative; 17:00 is after
		// it, so it is positive.
		assertTrue(calculator.localHourAngle < 0);
		at("2021-12-21T09:00:00Z");
		assertEquals(8.25, calculator.sunAltitude(), 0.5);
		assertTrue(calculator.localHourAngle > 0);
	}

	@Test
	public void localSiderealTimeWrapsIntoOneTurn() {
		// Greenwich sidereal time plus 114.2 degrees east passes 360 here.
		at("2021-06-21T04:20:00Z");
		// Greenwich about 334.6 + 114.2 = 448.8, less 360 gives 88.8.
		assertEquals(88.81, calculator.localSiderealTime, 0.2);
		// 118.2 degrees west (Los Angeles) takes it below 0.
		Location west = new Location("");
		west.setLongitude(-118.2437);
		// Only the longitude is set. The latitude stays 0, which sidereal time doesn't use.
		calculator.location = west;
		at("2021-12-21T00:30:00Z");
		// Greenwich about 97.3 - 118.2 = -20.9, plus 360 gives 339.1.
		assertEquals(339.06, calculator.localSiderealTime, 0.2);
	}

	/** The Sun at the June solstice, the Moon a few hours after a full moon, Mars and Jupiter at opposition. */
	@Test
	public void positionsOfTheSunMoonAndPlanets() {
		assertPosition("2021-06-21T03:32:00Z", 0, 6.000, 23.44);
		assertPosition("2010-01-01T00:00:00Z", 1, 6.964, 23.50);
		// moonAge is read after the Moon's check, so it is for that moment: about 15 days at full
		// moon.
		assertEquals(14.97, calculator.moonAge, 0.5);
		assertPosition("2020-10-13T00:00:00Z", 4, 1.395, 5.50);
		assertPosition("2023-11-03T00:00:00Z", 5, 2.571, 13.64);
	}

	/** Within 2 degrees: this simple model's error, from planet.json's order (index) on. */
	private void assertPosition(String utc, int index, double raHours, double decDegrees) {
		at(utc);
		List<HashMap<String, Object>> planets = calculator.planets;
		// Nine bodies; indexes 0, 1, 4 and 5 are the Sun, Moon, Mars and Jupiter.
		assertEquals(9, planets.size());
		// Right ascension is compared in degrees (hours × 15), so the 2-degree tolerance means the
		// same on both axes.
		assertEquals(raHours * 15, (Double) planets.get(index).get("ra") * 15, 2);
		assertEquals(decDegrees, (Double) planets.get(index).get("dec"), 2);
	}

	/** Without a rotation-vector sensor an accelerometer event holds the view at the northern horizon. */
	@Test
	public void accelerometerStandsInForTheRotationSensor() {
		SensorManager manager = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		ShadowSensorManager sensors = shadowOf(manager);
		// This class's own calculator has no activity to ask for the display's rotation.
		manager.unregisterListener(calculator.sensorListener);
		// Added before the activity starts; no rotation-vector sensor exists in this test.
		sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		MainActivity activity = SkyTestSupport.startMain();
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)).setValues(new float[] { 0f, 9.8f, 0f }).build());
		SkyTestSupport.startSurface(activity);
		SkyTestSupport.drawFrames(activity, 2);
		List<String> labels = SkyTestSupport.labelTexts(activity);
		assertTrue(labels.toString(), labels.contains("N") && !labels.contains("S"));
	}
}

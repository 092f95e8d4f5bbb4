/*
 * Tracks the observer's time, location and device orientation, and derives the sky positions a
 * star map needs. updateTime turns date into a Julian date, Julian centuries and Greenwich
 * sidereal time, then rebuilds the Sun, Moon and planet right ascensions and declinations in
 * planets, and the moon age. updateLocalSiderealTime adds the observer's longitude to that
 * sidereal time, so it only gives current values after updateTime has run. init stores the context
 * and system services, sets a default location, registers one orientation sensor that writes
 * rotationMatrix, notifies dataListener and loads the star and constellation JSON assets.
 * startLocationUpdates asks the GPS and network providers for a fix and, after five seconds
 * without one, falls back to an IP lookup; each path that gets or gives up on a location refreshes
 * sidereal time and notifies dataListener.
 */
package app.astronomy;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Surface;

import com.lordenor.starhoppers3.R;

import gov.lordenor.android.hk.MainActivity;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

import androidx.core.content.PermissionChecker;

public class SkyCalculator {
    /**
     * julianDate, julianCenturies and both sidereal times are written by updateTime and
     * updateLocalSiderealTime; sidereal times are in degrees, wrapped to 0..360. localHourAngle is
     * only set as a side effect of sunAltitude, in degrees. moonAge is in days, from 0 up to one
     * synodic month.
     */
    public double julianDate,julianCenturies,greenwichSiderealTime,localSiderealTime,localHourAngle,moonAge;
    /**
     * The instant every calculation uses; the derived fields above are only recomputed when
     * updateTime is called after changing it, although sunAltitude reads date directly.
     */
    public Date date = new Date();
    /**
     * Replaced by the default coordinates, a provider fix or the IP lookup; sunAltitude and
     * updateLocalSiderealTime read it.
     */
    public Location location;
    /**
     * Assigned from outside; the accelerometer/gravity branch of sensorListener and the permission
     * check in startLocationUpdates dereference it.
     */
    public MainActivity activity;
    private SensorManager sensorManager;
    private Sensor rotationVectorSensor, accelerometer, gravitySensor;
    /**
     * A 4x4 matrix, which getRotationMatrixFromVector fills when given 16 elements; sensorListener
     * rewrites it on every handled event.
     */
    public float[] rotationMatrix = new float[16];
    public float azimuthOffset = 0f, tiltOffset = 0f, rollOffset = 0f, pitchOffset = 0f;
    private float[] accelerometerReadings = new float[3];
    private float[] gravityReadings = new float[3];

    public double magnitudeLimit = 4.2d;
    /**
     * Each array is parsed from an asset in init and stays null if its file is missing or
     * unparsable, because those exceptions are swallowed.
     */
    public JSONArray stars, chineseConlines, westernConlines, chineseConstellationsInfo, westernConstellationsInfo;
    private LocationManager locationManager;
    private Context context;

    /**
     * Parallel orbital-element tables: entry k of every array describes the same body, and
     * loadCatalogs treats entry 2 as Earth. Angles are in degrees, orbitalPeriods in years (scaled
     * by 365.2422 days), and semiMajorAxes in units where Earth's is about 1.
     */
    private double[] eccentricities = { 0.205629, 0.006777, 0.016705, 0.093400, 0.048988, 0.056550, 0.050037, 0.008173, 0.251514};
    private double[] meanLongitudes = { 350.8136, 18.3905, 331.5662, 163.9450, 175.2197, 106.9319, 333.0810, 314.8998, 245.4198};
    private double[] orbitalPeriods = { 0.2409, 0.6152, 1.0001, 1.8810, 11.8585, 29.6147, 83.6973, 164.1466, 249.0398};
    /**
     * Rebuilt by loadCatalogs in a fixed order: the Sun, the Moon, then seven bodies from the
     * element tables. Each map holds ra in hours, dec in degrees, and the names and descriptions
     * copied from the matching planet.json entry.
     */
    public ArrayList<HashMap<String,Object>> planets = new ArrayList<>();
    public ArrayList<HashMap<String,Object>> bodies = new ArrayList<>();
    private double[] semiMajorAxes = {0.387098, 0.723328, 1.000016, 1.523756, 5.201707, 9.572694, 19.133860, 29.979000, 39.582290};
    private double[] inclinations = {7.0047, 3.3947, 0.0006, 1.8494, 1.3038, 2.486, 0.7718, 1.7717, 17.1561};
    private double[] perihelionLongitudes = {77.4608, 131.7130, 102.7909, 336.0821, 14.7603, 94.2547, 170.4720, 66.0740, 223.7720};
    private double[] ascendingNodes = {48.3247, 76.6664, 176.1000, 49.5390, 100.5105, 113.6244, 73.8714, 131.7862, 110.2639};

    /**
     * Returns the Sun's elevation in degrees for date and location, using fractional-year series
     * for the equation of time and the solar declination. As side effects it stores the solar hour
     * angle in localHourAngle and fills in the default location when none is set.
     */
    public double sunAltitude(){
        double day,d,HA,eqt,zenith,azimuth,elevation,time_corr;
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // Lets this method work even if init has not supplied a location yet.
        if(location == null){
            location = new Location("");
            location.setLatitude(22.315014d);
            location.setLongitude(114.219618d);
        }
        TimeZone tz = TimeZone.getDefault();
        Calendar now = Calendar.getInstance(tz);
        // Milliseconds from UTC for the default time zone at the present instant; time_corr turns
        // this into minutes.
        int z_offset = tz.getOffset(now.getTimeInMillis());
        // dayOfYear returns 0 on January 1, so this makes day 1-based.
        day = dayOfYear(date) + 1;
        // Fractional year in radians; for example, January 1 at 12:00 gives day 1, a zero hour
        // term and 2π/365.25 ≈ 0.0172.
        double fractional_year = (2 * Math.PI) / 365.25d * (day + ((cal.get(Calendar.HOUR_OF_DAY) + cal.get(Calendar.MINUTE) / 60.0d - 12)/24));
        // The 229.18 factor puts the equation of time in minutes.
        eqt = 229.18
                *(0.000075+0.001868*Math.cos(fractional_year)-0.032077*Math.sin(fractional_year)
                -0.014615*Math.cos(2*fractional_year)-0.040849*Math.sin(2*fractional_year));
        // Solar declination in radians, used directly in the trigonometry below without
        // conversion.
        d = 0.006918-0.399912*Math.cos(fractional_year)+0.070257*Math.sin(fractional_year)
                -0.006758*Math.cos(2*fractional_year)+0.000907*Math.sin(2*fractional_year)
                -0.002697*Math.cos(3*fractional_year)+0.00148*Math.sin(3*fractional_year);
        // Correction in minutes: equation of time, plus 4 minutes per degree of longitude, minus
        // the zone offset. Longitudes above 180 are shifted into the negative range first. For
        // example, longitude 114.22 at UTC+8 gives 456.9 − 480 = −23.1, plus eqt.
        time_corr =(eqt+4.0*(location.getLongitude()<=180?location.getLongitude():location.getLongitude()-360)-z_offset/3600000.0*60);
        // True solar time in minutes, divided by 4 to get degrees and shifted by 180, so solar
        // noon (720 minutes) gives an hour angle of 0.
        HA = ((cal.get(Calendar.HOUR_OF_DAY)*60+cal.get(Calendar.MINUTE)+cal.get(Calendar.SECOND)/60.0+time_corr)/4) - 180;

        // Spherical law of cosines between the pole, the zenith and the Sun.
        zenith = Math.acos((Math.sin(Math.toRadians(location.getLatitude())) * Math.sin(d))
                + ( Math.cos(Math.toRadians(location.getLatitude())) * Math.cos(d) * Math.cos(Math.toRadians(HA)) ));

        elevation = 90 - Math.toDegrees(zenith);
        localHourAngle = HA;
        azimuth = Math.toDegrees(Math.acos(((Math.sin(Math.toRadians(location.getLatitude())) * Math.cos(zenith)) - Math.sin(d)) * -1 / (Math.cos(Math.toRadians(location.getLatitude())) * Math.sin(zenith))));
        return elevation;
    }

    /**
     * Maps any angle into 0..360. For example, −30 becomes −30 + ceil(0.083)·360 = 330, −360
     * becomes 0, and 725 keeps the fraction 0.0139 of a turn, which is 5.
     */
    public double normalizeDegrees(double value)
    {
        if (value <= 0.0)
            return value + Math.ceil(Math.abs(value / 360.0)) * 360.0;
        else{
            double temp = value / 360;
            return (temp - Math.floor(temp)) * 360;
        }
    }

    /**
     * The radian counterpart of normalizeDegrees, mapping into 0..2π by the same two branches.
     */
    public double normalizeRadians(double value)
    {
        if (value <= 0.0)
            return value + Math.ceil(Math.abs(value / 2.0 / Math.PI)) * 2 * Math.PI;
        else{
            double temp = value / 2.0 / Math.PI;
            return (temp - Math.floor(temp)) * 2 * Math.PI;
        }
    }
    /**
     * Solves Kepler's equation E − e·sin E = M by Newton iteration from E = M, with at most 50
     * steps and a 5e-8 rad tolerance. It then converts to the true anomaly through tan(v/2) =
     * sqrt((1+e)/(1−e))·tan(E/2). M is in radians. Because atan lies in (−π/2, π/2), the result
     * lies in (−π, π) and is only equal modulo 2π, which callers normalize. With e = 0, E stays at
     * M.
     */
    public double solveKepler(double eccentricity, double meanAnomaly){
        double eccentricAnomaly = meanAnomaly;
        for(int i=0;i<50;i++){
            double error = eccentricAnomaly - eccentricity*Math.sin(eccentricAnomaly) - meanAnomaly;
            if(Math.abs(error) > 0.00000005) eccentricAnomaly -= ( error/(1 - eccentricity*Math.cos(eccentricAnomaly))); else break;
        }
        double trueAnomaly = Math.atan(Math.sqrt((1+eccentricity)/(1-eccentricity))*Math.tan(eccentricAnomaly/2));
        return 2* trueAnomaly;
    }

    /**
     * Whole days elapsed since local midnight on January 1 of date's year, truncated toward zero,
     * so January 1 itself gives 0.
     */
    public long dayOfYear(Date date) {
        Calendar cal = Calendar.getInstance();
        Calendar cal2 = Calendar.getInstance();
        cal.setTime(date);
        cal2.set(cal.get(Calendar.YEAR),0,1,0,0,0);
        Date dateSet = cal2.getTime();

        long diff = date.getTime() - dateSet.getTime();
        return TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);
    }

    /**
     * Rebuilds planets for the current julianDate, labelling the entries with planet.json entries
     * 0 to 8 in order. Any exception ends the method silently; if it happens after the clear
     * below, planets keeps only the entries added so far.
     */
    public void loadCatalogs(){
        try{
            InputStream is = context.getAssets().open("planet.json");
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            JSONArray planetInfo = new JSONArray(new String(buffer));
            planets.clear();
            // Obliquity of the ecliptic and inclination of the lunar orbit, in radians
            double obl = 0.40908248738719494;
            double moonInclination = 0.08980410151894615;
            double d;
            double geocentricRightAscension;
            double a,g,M,trueAnomaly,L,r,b,l,rs,w,N,Xh,Yh;
            double geocentricDeclination;
            // Position opposite the Earth's heliocentric longitude
            d = ( julianDate + 0.0007638888888888889) - 2453240.5;
            // Mean longitude is the table value plus the degrees travelled,
            // d·360/(period·365.2422); only the increment is normalized, so the sum can exceed 360
            // until M is normalized below.
            a = meanLongitudes[2] + normalizeDegrees(d*360 /(orbitalPeriods[2]*365.2422));
            // Subtracting the perihelion longitude gives the mean anomaly in degrees.
            M = a - perihelionLongitudes[2];
            M = normalizeDegrees(M);
            trueAnomaly = solveKepler(eccentricities[2], M / 57.29577951308232);
            double earthLongitude = normalizeRadians(perihelionLongitudes[2] / 57.29577951308232 + trueAnomaly);
            // Earth–Sun distance from the conic equation r = a(1−e²)/(1+e·cos v).
            double earthRadius = semiMajorAxes[2]*(1-Math.pow(eccentricities[2],2))/(eccentricities[2]*Math.cos(trueAnomaly)+1);

            l = normalizeRadians(earthLongitude) + Math.PI;
            // The Sun's ecliptic latitude is taken as zero, so the equatorial conversion reduces
            // to these two formulas. For example, λ = π/2 gives a declination equal to the
            // obliquity (about 23.44°) and a right ascension of π/2.
            geocentricDeclination = Math.asin(Math.sin(obl)*Math.sin(l));
            geocentricRightAscension = Math.atan2(Math.sin(l)*Math.cos(obl),Math.cos(l));
            geocentricRightAscension = normalizeRadians(geocentricRightAscension);
            HashMap<String,Object> hash = new HashMap<>();
            // Radians to degrees, then divided by 15 to get hours; π/2 becomes 90° and then 6 h.
            hash.put("ra", geocentricRightAscension * 57.29577951308232 / 15);
            hash.put("dec", geocentricDeclination * 57.29577951308232);
            hash.put("name_en", planetInfo.getJSONObject(0).getString("name_en"));
            hash.put("name_zh_TW", planetInfo.getJSONObject(0).getString("name_zh_TW"));
            hash.put("description_en", planetInfo.getJSONObject(0).getString("description_en"));
            hash.put("description_zh_TW", planetInfo.getJSONObject(0).getString("description_zh_TW"));

            planets.add(hash);

            // Moon
            double moonDays = (julianDate + 0.0007638888888888889) - 2444238.5;
            double daysPerDegree = 1.01456167;
            // L advances one degree every daysPerDegree days, so 365.2422 / 1.01456167 ≈ 360
            // degrees a year.
            L = moonDays / daysPerDegree;
            L = normalizeDegrees(L);
            g = normalizeDegrees(L - 3.762863) / 57.29577951308232;
            // Solar longitude: the mean longitude plus a 1.9157·sin(g) equation-of-centre term and
            // a constant, in degrees.
            l = L + Math.sin(g)*1.91574168 + 278.83354;
            l = normalizeDegrees(l);
            // F is the Moon's mean longitude, advancing about 13.176 degrees a day.
            double F = 13.1763966*moonDays + 64.975464;
            F = normalizeDegrees(F);
            // a is the Moon's mean anomaly; Xh and Yh below are the 1.2739° and 0.1858° periodic
            // corrections that adjust it into M.
            a = F - 0.111404*moonDays - 349.383063;
            a = normalizeDegrees(a);
            Xh = Math.sin(((F - l)*2 - a) / 57.29577951308232) * 1.2739;
            Yh = Math.sin(g) * 0.1858;
            M = a + (Xh - Yh - Math.sin(g)*0.37);
            // Adds the 6.2886° and 0.214° equation-of-centre terms to the corrected anomaly.
            double moonLongitude = F + (Xh + Math.sin(M / 57.29577951308232)*6.2886 - Yh
                    + Math.sin(M*2 / 57.29577951308232)*0.214);
            // Final periodic term of 0.6583°, depending on twice the Moon–Sun elongation.
            moonLongitude = moonLongitude + Math.sin((moonLongitude - l)*2 / 57.29577951308232)*0.6583;
            // Ascending node longitude, regressing 0.0529539 degrees a day, with a small sin(g)
            // correction.
            N = normalizeDegrees(151.950429-0.0529539*moonDays) - Math.sin(g)*0.16;
            // Argument of latitude measured from the node; the next steps tilt it by
            // moonInclination to get ecliptic longitude and latitude b.
            double argument = (moonLongitude - N) / 57.29577951308232;
            double eclipticLongitude = normalizeRadians(Math.atan2(Math.sin(argument)*Math.cos(moonInclination), Math.cos(argument))
                    + N / 57.29577951308232);
            b = Math.asin(Math.sin(argument)*Math.sin(moonInclination));
            // General ecliptic-to-equatorial conversion, which this time keeps the latitude b.
            geocentricDeclination = Math.asin(Math.sin(b)*Math.cos(obl) + Math.cos(b)*Math.sin(obl)*Math.sin(eclipticLongitude));
            geocentricRightAscension = Math.atan2(Math.sin(eclipticLongitude)*Math.cos(obl) - Math.tan(b)*Math.sin(obl),Math.cos(eclipticLongitude));
            geocentricRightAscension = normalizeRadians(geocentricRightAscension);
            hash = new HashMap<>();
            hash.put("ra", geocentricRightAscension * 57.29577951308232 / 15);
            hash.put("dec", geocentricDeclination * 57.29577951308232);
            hash.put("name_en", planetInfo.getJSONObject(1).getString("name_en"));
            hash.put("name_zh_TW", planetInfo.getJSONObject(1).getString("name_zh_TW"));
            hash.put("description_en", planetInfo.getJSONObject(1).getString("description_en"));
            hash.put("description_zh_TW", planetInfo.getJSONObject(1).getString("description_zh_TW"));


            planets.add(hash);

            // i runs from 0 to 6 and skips table entry 2 (Earth): i = 0 and 1 use entries 0 and 1,
            // and i = 2 uses entry 3 and planet.json entry 4.
            for(int i=0;i<7;i++){
                int index = i;
                if(i>1) index++;
                M = meanLongitudes[index] + normalizeDegrees(d*360 /(orbitalPeriods[index]*365.2422));
                M = M - perihelionLongitudes[index];
                M = normalizeDegrees(M);
                trueAnomaly = solveKepler(eccentricities[index], M / 57.29577951308232);
                // Heliocentric longitude in the orbital plane, in radians; r is the heliocentric
                // distance.
                a = normalizeRadians(perihelionLongitudes[index] / 57.29577951308232 + trueAnomaly);
                r = semiMajorAxes[index]*(1 - Math.pow(eccentricities[index],2))/(eccentricities[index]*Math.cos(trueAnomaly)+1);
                // Angle from the ascending node, used to project the position onto the ecliptic.
                double sinLatitudeArgument = Math.sin(a - ascendingNodes[index]/57.29577951308232);
                double cosLatitudeArgument = Math.cos(a - ascendingNodes[index]/57.29577951308232);
                // Heliocentric ecliptic latitude b and longitude l, then the distance projected
                // onto the ecliptic plane.
                b = Math.asin(Math.sin(inclinations[index]/57.29577951308232)*sinLatitudeArgument);
                l = Math.atan2(sinLatitudeArgument*Math.cos(inclinations[index]/57.29577951308232),cosLatitudeArgument);
                l = l + ascendingNodes[index]/57.29577951308232;
                l = normalizeRadians(l);
                r = r*Math.cos(b);
                // Entries 0 and 1 have semi-major axes below Earth's, so they use the inner-body
                // formula, measured from the opposite of Earth's longitude; the others use the
                // outer-body form. Both give the geocentric ecliptic longitude rs.
                if(i<2) {
                    w = earthLongitude - l;
                    rs = earthLongitude + Math.PI + Math.atan2(r*Math.sin(w),earthRadius - Math.cos(w)*r);
                    rs = normalizeRadians(rs);
                } else {
                    w = l - earthLongitude;
                    rs = Math.atan2(Math.sin(w)*earthRadius,r - Math.cos(w)*earthRadius);
                    rs = rs + l;
                    rs = normalizeRadians(rs);
                }
                // Geocentric ecliptic latitude from tan β = r·tan b·sin(rs − l) / (R·sin(l − L)),
                // where R and L are Earth's radius and longitude.
                a = Math.atan(Math.tan(b)*r*Math.sin(rs-l)/(Math.sin(l - earthLongitude)*earthRadius));
                // With β in a and λ = rs, gives sin δ = sin β·cos ε + cos β·sin ε·sin λ.
                a = (Math.sin(a)*Math.cos(obl) + Math.cos(a)*Math.sin(obl)*Math.sin(rs));
                geocentricDeclination = Math.asin(a);
                // Restores a to the geocentric ecliptic latitude, which the declination step
                // overwrote, for the right-ascension formula.
                a = Math.asin(Math.sin(b)) == b ? Math.atan(Math.tan(b)*r*Math.sin(rs-l)/(Math.sin(l - earthLongitude)*earthRadius)) : Math.atan(Math.tan(b)*r*Math.sin(rs-l)/(Math.sin(l - earthLongitude)*earthRadius));
                l = Math.atan2(Math.cos(obl)*Math.sin(rs) - Math.tan(a)*Math.sin(obl),Math.cos(rs));
                geocentricRightAscension = normalizeRadians(l);

                hash = new HashMap<>();
                hash.put("ra", geocentricRightAscension * 57.29577951308232 / 15);
                hash.put("dec", geocentricDeclination * 57.29577951308232);
                hash.put("name_en", planetInfo.getJSONObject(i+2).getString("name_en"));
                hash.put("name_zh_TW", planetInfo.getJSONObject(i+2).getString("name_zh_TW"));
                hash.put("description_en", planetInfo.getJSONObject(i+2).getString("description_en"));
                hash.put("description_zh_TW", planetInfo.getJSONObject(i+2).getString("description_zh_TW"));
                planets.add(hash);
            }
        } catch (Exception ignored) { }
    }
    /**
     * Turns each event from the sensor that init registered into rotationMatrix.
     */
    public final SensorEventListener sensorListener = new SensorEventListener() {
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {}
        @Override
        public void onSensorChanged(SensorEvent event) {
            // For devices without a rotation vector sensor
            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER || event.sensor.getType() == Sensor.TYPE_GRAVITY) {
                // This branch ignores the event's readings and picks a fixed rotation vector for
                // the current display rotation, so the orientation only follows screen rotation.
                // For any other rotation value, sensorValues keeps its previous contents.
                int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
                switch(rotation){
                    case Surface.ROTATION_0:
                        sensorValues[0] = 0.7f;
                        sensorValues[1] = 0.0f;
                        sensorValues[2] = 0.0f;
                        break;
                    case Surface.ROTATION_90:
                        sensorValues[0] = 0.5f;
                        sensorValues[1] = 0.5f;
                        sensorValues[2] = -0.5f;
                        break;
                    case Surface.ROTATION_180:
                        sensorValues[0] = 0.0f;
                        sensorValues[1] = 0.74f;
                        sensorValues[2] = -0.71f;
                        break;
                    case Surface.ROTATION_270:
                        sensorValues[0] = 0.47f;
                        sensorValues[1] = -0.5f;
                        sensorValues[2] = 0.5f;
                        break;
                }
                SensorManager.getRotationMatrixFromVector( rotationMatrix , sensorValues );
            }

            // For devices with a rotation vector sensor
            else if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR && useRotationSensor) {
                // The clone keeps sensorValues independent of the event's array; its length
                // follows the event, which getRotationMatrixFromVector accepts.
                sensorValues = event.values.clone();
                SensorManager.getRotationMatrixFromVector( rotationMatrix , sensorValues );
            }
        }
    };
    /**
     * When useRotationSensor is false, rotation-vector events are ignored and rotationMatrix keeps
     * its last value.
     */
    public boolean ready = false, useRotationSensor = true;
    /**
     * Set to the default-location string by init and by the IP fallback.
     */
    public String locationDescription;
    private ArrayList<Float> sensorHistoryA = new ArrayList<>(), sensorHistoryB = new ArrayList<>();
    private float[] sensorValues = new float[3];
    /**
     * The first non-null fix is applied through updateLocation, which unregisters this listener.
     */
    private final LocationListener locationListener = new LocationListener() {
        @Override public void onLocationChanged(Location location) {
            // A new location update has been received
            locationReceived = true;
            if (location != null) {
                // Unregister the listener and apply the new location
                updateLocation(location);
            }
        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onProviderDisabled(String provider) {

        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }
    };
    float unusedLevel = 0f;
    public boolean locationReceived = false;
    float unusedOffset = 0f;
    /**
     * Posted by startLocationUpdates to run five seconds later.
     */
    Runnable locationTimeoutHandler = new Runnable() {
        @Override
        public void run() {
            // If location remains undetected, fetch location from IP
            if(!locationReceived) {
                fetchLocationFromIp();
            }
        }
    };

    /**
     * Must run before startLocationUpdates, because it sets locationManager and sensorManager;
     * dataListener must already be set, or its onDataUpdated call below throws.
     */
    public void init(Context applicationContext) {
        context = applicationContext;
        // Must precede updateLocalSiderealTime below, which adds longitude to the Greenwich
        // sidereal time computed here. It also fills planets through loadCatalogs, which needs the
        // context set on the line above.
        updateTime();
        locationManager = (LocationManager) applicationContext.getSystemService(Context.LOCATION_SERVICE);
        sensorManager = (SensorManager) applicationContext.getSystemService(Context.SENSOR_SERVICE);
        // Default location
        location = new Location("");
        location.setLatitude(22.315014d);
        location.setLongitude(114.219618d);
        locationDescription = applicationContext.getString(R.string.location_default);
        // Drops any listener registration left from an earlier startLocationUpdates, but only for
        // providers that are enabled.
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            locationManager.removeUpdates(locationListener);
        }

        if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            locationManager.removeUpdates(locationListener);
        }
        updateLocalSiderealTime();

        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        gravitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);
        rotationVectorSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        // registerListener returns false when the sensor is absent, so the chain falls back from
        // rotation vector to gravity to accelerometer and registers at most one.
        if (!sensorManager.registerListener(sensorListener, rotationVectorSensor, SensorManager.SENSOR_DELAY_GAME))
            if (!sensorManager.registerListener(sensorListener, gravitySensor, SensorManager.SENSOR_DELAY_GAME))
                sensorManager.registerListener(sensorListener, accelerometer, SensorManager.SENSOR_DELAY_GAME);

        // This runs before the assets below are loaded, so the listener still sees stars and the
        // constellation arrays as null at this point.
        dataListener.onDataUpdated();

        // Load star map data from assets
        try {
            // Each asset is read in its own try block, so one missing file leaves only its own
            // field null.
            InputStream is = applicationContext.getAssets().open("stars.json");
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            stars = new JSONArray(new String(buffer));
        } catch (Exception ignored) { }

        // Load Chinese constellation lines data
        try {
            InputStream is = applicationContext.getAssets().open("chinese_conlines.json");
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            chineseConlines = new JSONArray(new String(buffer));
        } catch (Exception ignored) { }

        // Load Western constellation lines data
        try {
            InputStream is = applicationContext.getAssets().open("western_conlines.json");
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            westernConlines = new JSONArray(new String(buffer));
        } catch (Exception ignored) { }

        // Load western constellation information
        try {
            InputStream is = applicationContext.getAssets().open("western_constellations_info.json");
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            westernConstellationsInfo = new JSONArray(new String(buffer));
        } catch (Exception ignored) { }

        // Load Chinese constellation information
        try {
            InputStream is = applicationContext.getAssets().open("chinese_constellations_info.json");
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            chineseConstellationsInfo = new JSONArray(new String(buffer));
        } catch (Exception ignored) { }
    }

    /**
     * Counts the synodic months (29.530588853 days) since a reference Julian date, keeps the
     * fraction and scales it back to days. For example, 44.29 days after the reference gives
     * 1.4998 months, so 0.4998 of a month, about 14.76 days. A negative fraction such as −0.25
     * becomes 0.75.
     */
    public void updateMoonAge(){
        moonAge = ((julianDate - 2451550.1)/29.530588853);
        moonAge = moonAge - (int)moonAge;
        if (moonAge<0) moonAge = moonAge + 1;
        moonAge = moonAge * 29.530588853;
    }

    // Request updating the current location
    public void startLocationUpdates(Context context) {
        // The timeout is posted before the early returns, so the IP fallback still runs five
        // seconds later when no provider or permission is available. new Handler() needs a thread
        // with a Looper.
        locationReceived = false;
        new Handler().postDelayed(locationTimeoutHandler, 5000);
        Criteria criteria = new Criteria();
        // Only enabled providers are considered; null means none is enabled.
        String bestProvider = locationManager.getBestProvider(criteria, true);
        if (bestProvider == null) {
            return;
        }
        // Either fine or coarse permission is enough to continue.
        if (PermissionChecker.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && PermissionChecker.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            // Updates come at most every 1000 ms and only after 10 m of movement.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 10, locationListener);
        }

        if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 10, locationListener);
        }
    }
    /**
     * Applies a location and unregisters the provider listener, so later fixes are ignored until
     * startLocationUpdates runs again. It then refreshes local sidereal time, re-registers the
     * rotation-vector sensor and notifies both listeners. When called from fetchLocationFromIp,
     * all of this runs on the AsyncTask worker thread.
     */
    private void updateLocation(Location location) {
        this.location = location;
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            locationManager.removeUpdates(locationListener);
        }

        if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            locationManager.removeUpdates(locationListener);
        }
        updateLocalSiderealTime();

        rotationVectorSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        sensorManager.registerListener(sensorListener, rotationVectorSensor, SensorManager.SENSOR_DELAY_GAME);
        // Notify the data operator about the update
        dataListener.onDataUpdated();
        // Notify the callback about the location update
        if (locationCallback != null) {
            locationCallback.onLocationFound(this.location.getLatitude(), this.location.getLongitude());
        }
    }

    /**
     * The token is appended directly to this URL.
     */
    public static String ipLookupUrl = "https://ipinfo.io?token=";

    // Fetch location from IP using the ipinfo.io API
    public void fetchLocationFromIp() {
        String IPINFO_TOKEN = "YOUR_IPINFO_TOKEN";
        // doInBackground runs on a worker thread, keeping the network read off the calling thread.
        @SuppressLint("StaticFieldLeak") AsyncTask<Void, Void, Void> locationFetcher = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    URL url = new URL(ipLookupUrl + IPINFO_TOKEN);
                    InputStream inputStream = url.openStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                    String line;
                    String response = "";
                    // Lines are joined without separators before JSON parsing.
                    while ((line = reader.readLine()) != null) {
                        response += line;
                    }
                    reader.close();
                    inputStream.close();
                    // Parse the coordinates from the response
                    JSONObject jsonObject = new JSONObject(response);
                    // loc holds "latitude,longitude"; for example, "10.5,20.25" yields 10.5 and
                    // 20.25.
                    String loc = jsonObject.getString("loc");
                    String[] locArray = loc.split(",");
                    Double lat = Double.parseDouble(locArray[0]);
                    Double lon = Double.parseDouble(locArray[1]);
                    Location location = new Location("location");
                    location.setLatitude(lat);
                    location.setLongitude(lon);
                    updateLocation(location);

                    return null;
                } catch (Exception e) {
                    e.printStackTrace();
                    // In case of error, fall back to the default location
                    if (locationCallback != null) {
                        locationCallback.onLocationFailed();
                    }
                    Location location = new Location("");
                    location.setLatitude(22.315014d);
                    location.setLongitude(114.219618d);
                    SkyCalculator.this.location = location;
                    // Uses the context stored by init.
                    locationDescription = context.getString(R.string.location_default);
                    if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                        locationManager.removeUpdates(locationListener);
                    }

                    if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                        locationManager.removeUpdates(locationListener);
                    }
                    updateLocalSiderealTime();

                    // Register sensor listener
                    rotationVectorSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
                    sensorManager.registerListener(sensorListener, rotationVectorSensor, SensorManager.SENSOR_DELAY_GAME);
                    dataListener.onDataUpdated();
                }
                return null;
            }
        };
        locationFetcher.execute();
    }

    // Interface for location callback
    public interface LocationCallback {
        void onLocationFound(double lat, double lon);
        void onLocationFailed();
    }

    /**
     * Optional; every use checks it for null.
     */
    LocationCallback locationCallback;

    // Set the location callback
    public void setLocationCallback(LocationCallback callback) {
        locationCallback = callback;
    }
    /**
     * Local sidereal time in degrees is the Greenwich value plus the east longitude, wrapped into
     * 0..360. For example, 350 + 114.2 = 464.2 becomes 104.2, and 10 − 120 = −110 becomes 250.
     */
    public void updateLocalSiderealTime() {
        // Calculate local sidereal time based on longitude
        this.localSiderealTime = greenwichSiderealTime + location.getLongitude();
        if (this.localSiderealTime < 0) {
            while (this.localSiderealTime < 0) {
                this.localSiderealTime += 360;
            }
        } else {
            while (this.localSiderealTime > 360) {
                this.localSiderealTime -= 360;
            }
        }
    }
    /**
     * Must be set before init, updateLocation or the IP fallback runs, since each calls it without
     * a null check.
     */
    public DataUpdateListener dataListener;
    public void setDataListener(DataUpdateListener listener) {
        this.dataListener = listener;
    }
    public void updateTime(){
        // Calculate Julian Date, centuries since J2000, and Greenwich Sidereal Time
        julianDate = date.getTime() / 1000d / 86400d + 2440587.49973d;
        double gstD;
        // jd_d is the modified Julian date; its floor marks 0h UT, and tu counts Julian centuries
        // from MJD 51544.5.
        double jd_d = julianDate-2400000.5d;
        double jd_dDown = Math.floor(jd_d);
        double tu = (jd_dDown-51544.5d) / 36525d;
        julianCenturies = tu;
        // GMST in hours: the UT fraction of the day times 24 times the sidereal rate, plus the
        // polynomial in tu. At 0h UT with tu = 0 it gives 6.6974 h, which is 100.46° after the
        // next line.
        gstD = (jd_d - jd_dDown) * 24d * 1.0027379093 + 6.697374558 + ((0.093104d-0.0000062d*tu)*tu + 8640184.812866d)*tu/3600d;
        greenwichSiderealTime = gstD * 15d;
        // Wraps into 0..360; unlike the local sidereal time, exactly 360 becomes 0.
        if (greenwichSiderealTime < 0) {
            while (greenwichSiderealTime < 0) {
                greenwichSiderealTime += 360;
            }
        } else {
            while (greenwichSiderealTime >= 360) {
                greenwichSiderealTime -= 360;
            }
        }
        loadCatalogs(); // Reload celestial objects positions
        // Relies on the julianDate just computed above.
        updateMoonAge();
    }
}

/*
 * Renders a sky view with OpenGL ES 2.0 and keeps Android text views placed over it.
 * onSurfaceCreated builds two programs: a colour-only one for meshes and lines, and a textured one
 * for labels, planets and stars. onSurfaceChanged sets the projection. onDrawFrame follows
 * renderState: at 1 it calls buildScene, which turns SkyCalculator data into meshes and views on a
 * sphere of radius 10, then moves to 2. At 2, each frame draws with a horizon matrix from device
 * rotation and an equatorial matrix that adds latitude and sidereal time. resetScene drops some
 * meshes and sets renderState back to 1 to force a rebuild.
 */
package gov.lordenor.android.hk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Surface;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lordenor.starhoppers3.R;

import app.astronomy.SkyCalculator;
import app.minonor.LineSegmentBuffer;
import app.minonor.MinoNor;
import app.minonor.StarLabel;
import app.minonor.StarPoint;
import app.minonor.VertexArrayMesh;
import glutil.RawResourceReader;
import glutil.ShaderProgramUtil;
import glutil.TextureLoader;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.json.JSONException;
import org.json.JSONObject;

public class SkyRenderer implements GLSurfaceView.Renderer {
    private Context context;
    private MainActivity activity;

    /**
     * Source of the date, location, sun altitude, sensor rotation and the JSON star, planet and
     * constellation data that buildScene, onDrawFrame and setObserverMode read. The constructor
     * does not set it, so it has to be assigned before any of those run.
     */
    public SkyCalculator skyCalculator;

    /**
     * Radius of the sphere that every mesh, grid and constellation line is built on. It lies
     * between the frustum's near plane of 1 and far plane of 15 from onSurfaceChanged, so nothing
     * on it is clipped by depth.
     */
    final float radius = 10f;
    /**
     * Distance of the label anchor points from the origin. It equals radius, so labels sit on the
     * same sphere as the grids they mark.
     */
    final float viewDistance = 10f;

    ArrayList<LineSegmentBuffer> constellationLines;
    ArrayList<StarLabel> chineseLabels;

    /**
     * Full real display size in pixels, written by onSurfaceChanged.
     */
    public float screenWidth, screenHeight;

    /**
     * Camera tilt and turn in degrees, applied to the sky matrix each frame. In observer modes 0
     * and 2, onDrawFrame overwrites them with the calculator's sensor offsets; in other modes they
     * keep whatever other code sets.
     */
    public float pitch = 0f;
    public float yaw = 0f;
    /**
     * Faintest magnitude that is drawn. A star is drawn only when its magnitude is at most this
     * value, so with 4 a magnitude 3.9 star shows and a 4.1 star does not.
     */
    public float magLimit = 4f;
    public float siderealAngle = 0f;
    public float spareValue = 0f;
    /**
     * Each entry maps "x", "y" and "z" to a Float anchor on the sphere and "label" to the view
     * placed over it. degreeLabels holds the hour, declination and pole labels, projected with the
     * equatorial matrix; compassLabels holds the four horizon directions, projected with the
     * horizon matrix.
     */
    ArrayList<HashMap<String, Object>> degreeLabels;
    ArrayList<HashMap<String, Object>> compassLabels;
    /**
     * sunRing, upperSky and ground each hold one triangle fan and twilightRing one triangle strip.
     * Each grid list holds 11 line loops: five circles around the vertical axis and six through
     * the poles.
     */
    ArrayList<VertexArrayMesh> eqGridLines;
    ArrayList<VertexArrayMesh> ground;
    ArrayList<VertexArrayMesh> sunRing;
    ArrayList<VertexArrayMesh> upperSky;
    ArrayList<VertexArrayMesh> twilightRing;

    /**
     * Magnification divisor. onSurfaceChanged shrinks the frustum by it and star quads are scaled
     * by 1/zoom, so zoom 2 shows half the angle while stars keep their on-screen size.
     */
    public float zoom = 1.0f;
    /**
     * Build state read by onDrawFrame. At 0 a frame only clears; at 1 the next frame runs
     * buildScene and moves to 2; at 2 every frame draws.
     */
    public int renderState = 0;
    /**
     * Projection times the equatorial view, set on each frame in state 2. It is used for the
     * equatorial grid, the constellation lines and every label except the compass ones.
     */
    private float[] viewProjMatrix = new float[16];

    /**
     * Projection times the horizon-fixed view, used for the sky gradient, the ground, the azimuth
     * grid and the compass labels.
     */
    private float[] mvpMatrix = new float[16];
    private float[] viewMatrix = new float[16];
    private float[] projectionMatrix = new float[16];
    /**
     * Look-at matrix set once in onSurfaceCreated. It is cloned as the start of each frame's sky
     * matrix and multiplied into each star's final matrix.
     */
    private float[] baseViewMatrix = new float[16];

    /**
     * Texture ids loaded lazily on the GL thread during the first draw that needs them; -1 means
     * not loaded yet.
     */
    private int moonTexture = -1;
    private int globalTexture = -1;
    private int starTexture = -1;

    ArrayList<LineSegmentBuffer> westernConstellationLines;
    ArrayList<StarLabel> westernLabels;

    /**
     * Display toggles read from preferences in the constructor. showChineseStarInfo chooses
     * between the Chinese and the western constellation sets wherever both exist.
     */
    public boolean showChineseStarInfo;
    public boolean showConlines;
    public boolean showConstellation;
    public boolean showConstellationName;
    public boolean showAzGrids;
    public boolean showEqGrids;

    public boolean nightMode = false;
    /**
     * Set by setObserverMode. Modes 0 and 2 follow the rotation sensor, and mode 2 also clears to
     * transparent and skips the sky gradient.
     */
    public int observerMode;
    SharedPreferences prefs;

    /**
     * Only creates empty containers, finds the date view and reads preferences. It makes no GL
     * calls; GL objects are made in onSurfaceCreated and buildScene, which run from the renderer
     * callbacks.
     */
    public SkyRenderer(Context context, MainActivity activity) {
        degreeLabels = new ArrayList<>();
        compassLabels = new ArrayList<>();
        azGridLines = new ArrayList<>();
        eqGridLines = new ArrayList<>();
        ground = new ArrayList<>();
        sunRing = new ArrayList<>();
        upperSky = new ArrayList<>();
        twilightRing = new ArrayList<>();
        constellationLines = new ArrayList<>();
        westernConstellationLines = new ArrayList<>();
        chineseLabels = new ArrayList<>();
        westernLabels = new ArrayList<>();

        this.context = context;
        this.activity = activity;

        // Looked up in the activity's current view hierarchy, so it is null unless a view with
        // that id is already in place.
        this.datetimeView = (TextView) this.activity.findViewById(R.id.textView_datetime);

        // Defaults apply when a key is absent: every toggle is on except showChineseStarInfo, so
        // western names and lines are the first ones shown.
        prefs = activity.getSharedPreferences("user_setting", Context.MODE_PRIVATE);
        this.showAzGrids = prefs.getBoolean("showAzGrids", true);
        this.showChineseStarInfo = prefs.getBoolean("showChineseStarInfo", false);
        this.showConlines = prefs.getBoolean("showConlines", true);
        this.showConstellation = prefs.getBoolean("showConstellation", true);
        this.showConstellationName = prefs.getBoolean("showConstellationName", true);
        this.showEqGrids = prefs.getBoolean("showEqGrids", true);
    }

    /**
     * Has an initializer, but the constructor body replaces it with another empty list, and
     * resetScene swaps in a new one to force a rebuild.
     */
    public ArrayList<VertexArrayMesh> azGridLines = new ArrayList<>();

    TextView datetimeView;

    /**
     * Builds each scene object that is missing; most blocks are guarded by their list being empty,
     * so a call after resetScene rebuilds only what was cleared. Positions come from rotating a
     * point on the z axis with Matrix.rotateM and multiplyMV. The later rotateM call acts on the
     * vector first, so rotateM about y and then about x tilts in altitude first and then turns in
     * azimuth. Meshes are uploaded with the line program's handles, so this runs from onDrawFrame,
     * after onSurfaceCreated has set them.
     */
    @SuppressLint("DefaultLocale")
    private void buildScene() {
        // compass labels
        if (compassLabels.size() == 0) {
            // Rotating (0,0,-10) about y by a = 180 - 90i gives (-10 sin a, 0, -10 cos a). So i=0
            // lands at (0,0,10) for N, i=1 at (-10,0,0) for E, i=2 at (0,0,-10) for S and i=3 at
            // (10,0,0) for W, matching the switch below.
            for (int i = 0; i < 4; i++) {
                float[] basePosition = new float[4];
                basePosition[2] = -viewDistance;
                basePosition[3] = 1.0f;

                float[] modelMatrix = new float[16];
                Matrix.setIdentityM(modelMatrix, 0);
                Matrix.rotateM(modelMatrix, 0, (180 - i * 90), 0f, 1f, 0f);
                float[] result = new float[4];
                Matrix.multiplyMV(result, 0, modelMatrix, 0, basePosition, 0);
                float[] labelPosition = new float[3];
                labelPosition[0] = result[0];
                labelPosition[1] = result[1];
                labelPosition[2] = result[2];

                // The view is created here but only added to the layout when the positioning code
                // finds it on screen. The style chosen now is reapplied on every frame during
                // positioning, so it follows later night mode changes.
                OutlineTextView label = new OutlineTextView(context);
                label.setLayoutParams(new ViewGroup.LayoutParams(100, 100));
                label.setGravity(Gravity.CENTER);
                if (nightMode) {
                    label.setTextAppearance(R.style.ui_planet_direction_style_nightmode);
                } else {
                    label.setTextAppearance(R.style.ui_planet_direction_style);
                }

                switch (i) {
                    case 0:
                        label.setText(R.string.N);
                        label.setContentDescription(context.getString(R.string.north));
                        break;
                    case 1:
                        label.setText(R.string.E);
                        label.setContentDescription(context.getString(R.string.east));
                        break;
                    case 2:
                        label.setText(R.string.S);
                        label.setContentDescription(context.getString(R.string.south));
                        break;
                    case 3:
                        label.setText(R.string.W);
                        label.setContentDescription(context.getString(R.string.west));
                        break;
                }

                // Coordinates are stored boxed as Float, and the positioning code unboxes them
                // with (float) casts, so any other number type stored here would fail that cast.
                HashMap<String, Object> data = new HashMap<>();
                data.put("x", labelPosition[0]);
                data.put("y", labelPosition[1]);
                data.put("z", labelPosition[2]);
                data.put("label", label);
                compassLabels.add(data);
            }
        }

        // hour labels
        if (degreeLabels.size() == 0) {
            // Twelve labels, one every 30 degrees. Label i sits at angle 30i and reads 2i hours,
            // because one hour of right ascension is 15 degrees; for example, i=3 is at 90 degrees
            // and reads 6h.
            for (int i = 0; i < 12; i++) {
                // The w component is 1 here but left at 0 for the declination and pole labels
                // below. The positioning code rebuilds each point with w 0 either way.
                float[] basePosition = new float[4];
                basePosition[2] = -viewDistance;
                basePosition[3] = 1.0f;

                float[] modelMatrix = new float[16];
                Matrix.setIdentityM(modelMatrix, 0);
                Matrix.rotateM(modelMatrix, 0, (i * 2) * 15, 0f, 1f, 0f);
                float[] result = new float[4];
                Matrix.multiplyMV(result, 0, modelMatrix, 0, basePosition, 0);
                float[] labelPosition = new float[3];
                labelPosition[0] = result[0];
                labelPosition[1] = result[1];
                labelPosition[2] = result[2];

                OutlineTextView label = new OutlineTextView(context);
                label.setLayoutParams(new ViewGroup.LayoutParams(150, 100));
                label.setGravity(Gravity.CENTER);
                label.setText((i * 2) + "h");
                if (nightMode) {
                    label.setTextAppearance(R.style.ui_gl_marker_nightmode);
                } else {
                    label.setTextAppearance(R.style.ui_gl_marker);
                }

                HashMap<String, Object> data = new HashMap<>();
                data.put("x", labelPosition[0]);
                data.put("y", labelPosition[1]);
                data.put("z", labelPosition[2]);
                data.put("label", label);
                degreeLabels.add(data);
            }
        }

        // EQ labels
        for (int i = -2; i <= 2; i++) {
            for (int j = 0; j < 4; j++) {
                float[] basePosition = new float[4];
                basePosition[2] = -viewDistance;
                float[] modelMatrix = new float[16];
                Matrix.setIdentityM(modelMatrix, 0);
                Matrix.rotateM(modelMatrix, 0, j * 90, 0f, 1f, 0f);
                // The equator label is placed at -3 degrees, just south of the equator circle,
                // instead of on it.
                if (i != 0) {
                    Matrix.rotateM(modelMatrix, 0, i * 30, 1f, 0f, 0f);
                } else {
                    Matrix.rotateM(modelMatrix, 0, (i * 30) - 3, 1f, 0f, 0f);
                }
                float[] result = new float[4];
                Matrix.multiplyMV(result, 0, modelMatrix, 0, basePosition, 0);
                float[] labelPosition = new float[3];
                labelPosition[0] = result[0];
                labelPosition[1] = result[1];
                labelPosition[2] = result[2];

                OutlineTextView label = new OutlineTextView(context);
                label.setLayoutParams(new ViewGroup.LayoutParams(150, 100));
                label.setGravity(Gravity.CENTER);
                // The text is 30|i| followed by the degree string, then N for positive i or S for
                // negative i. For example, i=-2 gives 60 with S, and i=0 gives 0 with no
                // hemisphere letter.
                label.setText(i > 0 ? String.valueOf(i * 30) + context.getResources().getString(R.string.degree_label) + "N" : (i == 0 ? "0" + context.getResources().getString(R.string.degree_label) : String.valueOf(-i * 30) + context.getResources().getString(R.string.degree_label) + "S"));
                if (nightMode) {
                    label.setTextAppearance(R.style.ui_gl_marker_nightmode);
                } else {
                    label.setTextAppearance(R.style.ui_gl_marker);
                }

                HashMap<String, Object> data = new HashMap<>();
                data.put("x", labelPosition[0]);
                data.put("y", labelPosition[1]);
                data.put("z", labelPosition[2]);
                data.put("label", label);
                degreeLabels.add(data);
            }
        }

        // the poles, once each
        {
            // top pole
            float[] basePosition = new float[4];
            // Rotating (0,0,-10) by +90 about x gives (0,10,0), the north pole of the equatorial
            // frame; the bottom label uses -90 and lands at (0,-10,0). Like the declination
            // labels, these two are appended on every call.
            basePosition[2] = -viewDistance;
            float[] modelMatrix = new float[16];
            Matrix.setIdentityM(modelMatrix, 0);
            Matrix.rotateM(modelMatrix, 0, 90, 1f, 0f, 0f);
            float[] result = new float[4];
            Matrix.multiplyMV(result, 0, modelMatrix, 0, basePosition, 0);
            float[] labelPosition = new float[3];
            labelPosition[0] = result[0];
            labelPosition[1] = result[1];
            labelPosition[2] = result[2];

            OutlineTextView label = new OutlineTextView(context);
            label.setLayoutParams(new ViewGroup.LayoutParams(150, 100));
            label.setGravity(Gravity.CENTER);
            label.setText("90" + context.getResources().getString(R.string.degree_label) + "N");
            if (nightMode) {
                label.setTextAppearance(R.style.ui_gl_marker_nightmode);
            } else {
                label.setTextAppearance(R.style.ui_gl_marker);
            }

            HashMap<String, Object> data = new HashMap<>();
            data.put("x", labelPosition[0]);
            data.put("y", labelPosition[1]);
            data.put("z", labelPosition[2]);
            data.put("label", label);
            degreeLabels.add(data);

            // bottom pole
            basePosition = new float[4];
            basePosition[2] = -viewDistance;
            modelMatrix = new float[16];
            Matrix.setIdentityM(modelMatrix, 0);
            Matrix.rotateM(modelMatrix, 0, -90, 1f, 0f, 0f);
            result = new float[4];
            Matrix.multiplyMV(result, 0, modelMatrix, 0, basePosition, 0);
            labelPosition = new float[3];
            labelPosition[0] = result[0];
            labelPosition[1] = result[1];
            labelPosition[2] = result[2];

            label = new OutlineTextView(context);
            label.setLayoutParams(new ViewGroup.LayoutParams(150, 100));
            label.setGravity(Gravity.CENTER);
            label.setText("90" + context.getResources().getString(R.string.degree_label) + "S");
            if (nightMode) {
                label.setTextAppearance(R.style.ui_gl_marker_nightmode);
            } else {
                label.setTextAppearance(R.style.ui_gl_marker);
            }

            data = new HashMap<>();
            data.put("x", labelPosition[0]);
            data.put("y", labelPosition[1]);
            data.put("z", labelPosition[2]);
            data.put("label", label);
            degreeLabels.add(data);
        }

        // sun ring
        if (sunRing.size() == 0) {
            // The sun ring's colours come from the skyColors row for the current hour of
            // skyCalculator.date in the default time zone. HOUR_OF_DAY runs from 0 to 23, matching
            // the table's 24 rows.
            Calendar cal = Calendar.getInstance();
            cal.setTime(skyCalculator.date);
            int hourIndex = cal.get(Calendar.HOUR_OF_DAY);

            VertexArrayMesh sunRingLayer = new VertexArrayMesh();

            // add first vertex
            float[] basePosition = new float[4];
            // Centre vertex: (0,0,10) turned -90 degrees about x becomes (0,10,0), the zenith.
            basePosition = new float[]{0f, 0f, radius, 1.0f};
            float[] modelMatrix = new float[16];
            Matrix.setIdentityM(modelMatrix, 0);
            basePosition[2] = radius;
            Matrix.rotateM(modelMatrix, 0, -90, 1f, 0f, 0f);
            float[] result = new float[4];
            Matrix.multiplyMV(result, 0, modelMatrix, 0, basePosition, 0);
            float[] vertexPosition = new float[3];
            vertexPosition[0] = result[0];
            vertexPosition[1] = result[1];
            vertexPosition[2] = result[2];
            sunRingLayer.positions.add(vertexPosition);

            // add first color
            float[] vertexColor = new float[]{skyColors[hourIndex][0] / 255, skyColors[hourIndex][1] / 255, skyColors[hourIndex][2] / 255, skyColors[hourIndex][3]};
            sunRingLayer.colors.add(vertexColor);

            // create sun ring
            for (int i = 0; i <= 360 / 10; i++) {
                basePosition = new float[4];
                basePosition = new float[]{0f, 0f, 0f, 1.0f};
                basePosition[2] = radius;
                modelMatrix = new float[16];
                Matrix.setIdentityM(modelMatrix, 0);
                Matrix.rotateM(modelMatrix, 0, (i - 18) * 10, 0f, 1f, 0f);
                // A zero-degree x rotation keeps the rim on the horizon, at y = 0.
                Matrix.rotateM(modelMatrix, 0, 0, 1f, 0f, 0f);
                result = new float[4];
                Matrix.multiplyMV(result, 0, modelMatrix, 0, basePosition, 0);

                vertexPosition = new float[3];
                vertexPosition[0] = result[0];
                vertexPosition[1] = result[1];
                vertexPosition[2] = result[2];
                sunRingLayer.positions.add(vertexPosition);

                vertexColor = new float[]{skyColors[hourIndex][4] / 255, skyColors[hourIndex][5] / 255, skyColors[hourIndex][6] / 255, skyColors[hourIndex][7]};
                sunRingLayer.colors.add(vertexColor);
            }

            // Passes the line program's attribute handles, which onSurfaceCreated sets before any
            // frame is drawn.
            sunRingLayer.upload(positionHandle, colorHandle);

            sunRing.add(sunRingLayer);
        }

        // upper sky: a fan from the zenith down to 35 degrees
        if (upperSky.size() == 0) {
            // Same fan layout as the sun ring, but the rim is tilted 35 degrees up. The colours
            // set here are replaced in onDrawFrame, with colorA at the centre and colorB on the
            // rim.
            VertexArrayMesh upperSkyLayer = new VertexArrayMesh();

            // add first vertex
            float[] basePosition = new float[4];
            basePosition = new float[]{0f, 0f, radius, 1.0f};
            float[] modelMatrix = new float[16];
            Matrix.setIdentityM(modelMatrix, 0);
            basePosition[2] = radius;
            Matrix.rotateM(modelMatrix, 0, -90, 1f, 0f, 0f);
            float[] result = new float[4];
            Matrix.multiplyMV(result, 0, modelMatrix, 0, basePosition, 0);
            float[] vertexPosition = new float[3];
            vertexPosition[0] = result[0];
            vertexPosition[1] = result[1];
            vertexPosition[2] = result[2];
            upperSkyLayer.positions.add(vertexPosition);

            // add first color
            float[] vertexColor = new float[]{0f, 1f, 0f, skyColors[0][3]};
            upperSkyLayer.colors.add(vertexColor);

            // create its ring at 35 degrees
            for (int i = 0; i <= 360 / 10; i++) {
                basePosition = new float[4];
                basePosition = new float[]{0f, 0f, 0f, 1.0f};
                basePosition[2] = radius;
                modelMatrix = new float[16];
                Matrix.setIdentityM(modelMatrix, 0);
                Matrix.rotateM(modelMatrix, 0, (i - 18) * 10, 0f, 1f, 0f);
                // The tilt acts before the azimuth turn. (0,0,10) rotated -35 about x is about (0,
                // 5.74, 8.19), altitude 35 degrees, which the y rotation then swings around the
                // vertical axis.
                Matrix.rotateM(modelMatrix, 0, -35, 1f, 0f, 0f);
                result = new float[4];
                Matrix.multiplyMV(result, 0, modelMatrix, 0, basePosition, 0);

                vertexPosition = new float[3];
                vertexPosition[0] = result[0];
                vertexPosition[1] = result[1];
                vertexPosition[2] = result[2];
                upperSkyLayer.positions.add(vertexPosition);

                vertexColor = new float[]{skyColors[5][4] / 255, skyColors[5][5] / 255, skyColors[5][6] / 255, skyColors[5][7]};
                upperSkyLayer.colors.add(vertexColor);
            }

            upperSkyLayer.upload(positionHandle, colorHandle);

            upperSky.add(upperSkyLayer);
        }

        // twilight ring
        if (twilightRing.size() == 0) {
            // Triangle strip between the 35 degree circle and the horizon. Each azimuth adds an
            // upper vertex and then a lower one, giving 37 pairs and 74 vertices. Colours are
            // added in the same upper, lower order so they stay aligned with the strip.
            VertexArrayMesh twilightRingLayer = new VertexArrayMesh();

            for (int i = 0; i <= 360 / 10; i++) {
                float degree = (i - 18) * 10;

                float[] basePosition = new float[4];
                basePosition = new float[]{0f, 0f, 0f, 1.0f};
                basePosition[2] = radius;
                float[] modelMatrix = new float[16];
                Matrix.setIdentityM(modelMatrix, 0);
                Matrix.rotateM(modelMatrix, 0, degree, 0f, 1f, 0f);
                Matrix.rotateM(modelMatrix, 0, -35, 1f, 0f, 0f);
                float[] result = new float[4];
                Matrix.multiplyMV(result, 0, modelMatrix, 0, basePosition, 0);
                float[] vertexPosition = new float[3];
                vertexPosition[0] = result[0];
                vertexPosition[1] = result[1];
                vertexPosition[2] = result[2];
                twilightRingLayer.positions.add(vertexPosition);

                basePosition = new float[]{0f, 0f, 0f, 1.0f};
                basePosition[2] = radius;
                modelMatrix = new float[16];
                Matrix.setIdentityM(modelMatrix, 0);
                Matrix.rotateM(modelMatrix, 0, degree, 0f, 1f, 0f);
                Matrix.rotateM(modelMatrix, 0, 0, 1f, 0f, 0f);
                result = new float[4];
                Matrix.multiplyMV(result, 0, modelMatrix, 0, basePosition, 0);
                vertexPosition = new float[3];
                vertexPosition[0] = result[0];
                vertexPosition[1] = result[1];
                vertexPosition[2] = result[2];
                twilightRingLayer.positions.add(vertexPosition);

                // Upper vertices take the second colour of row 5 and lower vertices the second
                // colour of row 17, until onDrawFrame swaps in colorB and colorC.
                float[] vertexColor = new float[]{skyColors[5][4] / 255, skyColors[5][5] / 255, skyColors[5][6] / 255, skyColors[5][7]};
                twilightRingLayer.colors.add(vertexColor);

                vertexColor = new float[]{skyColors[17][4] / 255, skyColors[17][5] / 255, skyColors[17][6] / 255, skyColors[17][7]};
                twilightRingLayer.colors.add(vertexColor);
            }

            twilightRingLayer.upload(positionHandle, colorHandle);

            twilightRing.add(twilightRingLayer);
        }

        // ground: a fan from the nadir up to the horizon
        if (ground.size() == 0) {
            // Fan from the nadir up to the horizon, using one translucent green with alpha 0.2 for
            // every vertex. It is drawn after the stars and planets in onDrawFrame, so it blends
            // over anything below the horizon.
            VertexArrayMesh groundLayer = new VertexArrayMesh();

            // add the nadir vertex
            float[] basePosition = new float[4];
            basePosition = new float[]{0f, 0f, radius, 1.0f};
            float[] modelMatrix = new float[16];
            Matrix.setIdentityM(modelMatrix, 0);
            basePosition[2] = radius;
            // Rotating +90 about x maps (0,0,10) to (0,-10,0), the nadir.
            Matrix.rotateM(modelMatrix, 0, 90, 1f, 0f, 0f);
            float[] result = new float[4];
            Matrix.multiplyMV(result, 0, modelMatrix, 0, basePosition, 0);
            float[] vertexPosition = new float[3];
            vertexPosition[0] = result[0];
            vertexPosition[1] = result[1];
            vertexPosition[2] = result[2];
            groundLayer.positions.add(vertexPosition);

            // add first color
            float[] vertexColor = new float[]{0f, 1f, 0f, 0.2f};
            groundLayer.colors.add(vertexColor);

            // create its horizon edge
            for (int i = 0; i <= 360 / 10; i++) {
                basePosition = new float[4];
                basePosition = new float[]{0f, 0f, 0f, 1.0f};
                basePosition[2] = radius;
                modelMatrix = new float[16];
                Matrix.setIdentityM(modelMatrix, 0);
                Matrix.rotateM(modelMatrix, 0, (i - 18) * 10, 0f, 1f, 0f);
                Matrix.rotateM(modelMatrix, 0, 0, 1f, 0f, 0f);
                result = new float[4];
                Matrix.multiplyMV(result, 0, modelMatrix, 0, basePosition, 0);

                vertexPosition = new float[3];
                vertexPosition[0] = result[0];
                vertexPosition[1] = result[1];
                vertexPosition[2] = result[2];
                groundLayer.positions.add(vertexPosition);

                vertexColor = new float[]{0f, 1f, 0f, 0.2f};
                groundLayer.colors.add(vertexColor);
            }

            groundLayer.upload(positionHandle, colorHandle);

            ground.add(groundLayer);
        }

        // az grid lines
        if (azGridLines.size() == 0) {
            // Five altitude circles at (i-2)*30 degrees, that is -60, -30, 0, 30 and 60. The
            // horizon circle (i=2) gets alpha 0.7 and the others 0.3. Each has 36 points, one
            // fewer than the fans, because the start point is not repeated; they are drawn with
            // drawLineLoop.
            for (int i = 0; i < 5; i++) {
                VertexArrayMesh horizontalLayer = new VertexArrayMesh();

                for (int j = 0; j < 360 / 10; j++) {
                    float[] basePosition = new float[4];
                    basePosition = new float[]{0f, 0f, 0f, 1.0f};
                    basePosition[2] = radius;
                    float[] modelMatrix = new float[16];
                    Matrix.setIdentityM(modelMatrix, 0);
                    Matrix.rotateM(modelMatrix, 0, (j - 18) * 10, 0f, 1f, 0f);
                    Matrix.rotateM(modelMatrix, 0, (i - 2) * 30, 1f, 0f, 0f);
                    float[] result = new float[4];
                    Matrix.multiplyMV(result, 0, modelMatrix, 0, basePosition, 0);
                    float[] vertexPosition = new float[3];
                    vertexPosition[0] = result[0];
                    vertexPosition[1] = result[1];
                    vertexPosition[2] = result[2];
                    horizontalLayer.positions.add(vertexPosition);

                    float[] vertexColor = new float[4];
                    if (i != 2) {
                        vertexColor[0] = 1f;
                        vertexColor[1] = 0f;
                        vertexColor[2] = 0f;
                        vertexColor[3] = 0.3f;
                        horizontalLayer.colors.add(vertexColor);
                    } else {
                        vertexColor[0] = 1f;
                        vertexColor[1] = 0f;
                        vertexColor[2] = 0f;
                        vertexColor[3] = 0.7f;
                        horizontalLayer.colors.add(vertexColor);
                    }
                }

                horizontalLayer.upload(positionHandle, colorHandle);
                azGridLines.add(horizontalLayer);
            }

            // Six great circles through the zenith and the nadir, turned (i-3)*30 degrees in
            // azimuth, from -90 to 60. Each covers both sides of the sky, so together they mark
            // azimuth every 30 degrees.
            for (int i = 0; i < 6; i++) {
                VertexArrayMesh verticalLayer = new VertexArrayMesh();

                for (int j = 0; j < 360 / 10; j++) {
                    float[] basePosition = new float[4];
                    basePosition = new float[]{0f, 0f, 0f, 1.0f};
                    basePosition[2] = radius;
                    float[] modelMatrix = new float[16];
                    Matrix.setIdentityM(modelMatrix, 0);
                    Matrix.rotateM(modelMatrix, 0, (i - 3) * 30, 0f, 1f, 0f);
                    Matrix.rotateM(modelMatrix, 0, (j - 18) * 10, 1f, 0f, 0f);
                    float[] result = new float[4];
                    Matrix.multiplyMV(result, 0, modelMatrix, 0, basePosition, 0);
                    float[] vertexPosition = new float[3];
                    vertexPosition[0] = result[0];
                    vertexPosition[1] = result[1];
                    vertexPosition[2] = result[2];
                    verticalLayer.positions.add(vertexPosition);

                    float[] vertexColor = new float[]{1f, 0f, 0f, 0.3f};
                    verticalLayer.colors.add(vertexColor);
                }

                verticalLayer.upload(positionHandle, colorHandle);
                azGridLines.add(verticalLayer);
            }
        }

        // eq grid lines
        if (eqGridLines.size() == 0) {
            // Same geometry as the azimuth grid, but white. It is drawn with viewProjMatrix, so
            // the same circles become declination circles at 0, ±30 and ±60 and hour circles every
            // 2 hours of right ascension.
            for (int i = 0; i < 5; i++) {
                VertexArrayMesh horizontalLayer = new VertexArrayMesh();

                for (int j = 0; j < 360 / 10; j++) {
                    float[] basePosition = new float[4];
                    basePosition = new float[]{0f, 0f, 0f, 1.0f};
                    basePosition[2] = radius;
                    float[] modelMatrix = new float[16];
                    Matrix.setIdentityM(modelMatrix, 0);
                    Matrix.rotateM(modelMatrix, 0, (j - 18) * 10, 0f, 1f, 0f);
                    Matrix.rotateM(modelMatrix, 0, (i - 2) * 30, 1f, 0f, 0f);
                    float[] result = new float[4];
                    Matrix.multiplyMV(result, 0, modelMatrix, 0, basePosition, 0);
                    float[] vertexPosition = new float[3];
                    vertexPosition[0] = result[0];
                    vertexPosition[1] = result[1];
                    vertexPosition[2] = result[2];
                    horizontalLayer.positions.add(vertexPosition);

                    float[] vertexColor = new float[]{1f, 1f, 1f, 0.3f};
                    horizontalLayer.colors.add(vertexColor);
                }

                horizontalLayer.upload(positionHandle, colorHandle);
                eqGridLines.add(horizontalLayer);
            }

            for (int i = 0; i < 6; i++) {
                VertexArrayMesh verticalLayer = new VertexArrayMesh();

                for (int j = 0; j < 360 / 10; j++) {
                    float[] basePosition = new float[4];
                    basePosition = new float[]{0f, 0f, 0f, 1.0f};
                    basePosition[2] = radius;
                    float[] modelMatrix = new float[16];
                    Matrix.setIdentityM(modelMatrix, 0);
                    Matrix.rotateM(modelMatrix, 0, (i - 3) * 30, 0f, 1f, 0f);
                    Matrix.rotateM(modelMatrix, 0, (j - 18) * 10, 1f, 0f, 0f);
                    float[] result = new float[4];
                    Matrix.multiplyMV(result, 0, modelMatrix, 0, basePosition, 0);
                    float[] vertexPosition = new float[3];
                    vertexPosition[0] = result[0];
                    vertexPosition[1] = result[1];
                    vertexPosition[2] = result[2];
                    verticalLayer.positions.add(vertexPosition);

                    float[] vertexColor = new float[]{1f, 1f, 1f, 0.3f};
                    verticalLayer.colors.add(vertexColor);
                }

                verticalLayer.upload(positionHandle, colorHandle);
                eqGridLines.add(verticalLayer);
            }
        }

        // planets
        if (planets.size() != 0) {
            for (MinoNor planet : planets) {
                planet.removeViews();
            }
        }
        planets = new ArrayList<>();
        int planetIndex = 0;
        // Each map must hold the two name keys, the two description keys, dec and ra. A missing
        // key makes toString throw, and the ra and dec strings are parsed as floats.
        for (HashMap<String, Object> planet : skyCalculator.planets) {
            MinoNor p = new MinoNor(activity);
            p.nameZh = planet.get("name_zh_TW").toString();
            p.nameEn = planet.get("name_en").toString();
            p.detailEn = planet.get("description_en").toString();
            p.detailZh = planet.get("description_zh_TW").toString();
            p.pitch = Float.parseFloat(planet.get("dec").toString());
            p.yaw = Float.parseFloat(planet.get("ra").toString());
            // The index is the list position. onDrawFrame gives position 1 the moon_phases texture
            // and every other position the shared global texture.
            p.planetIndex = planetIndex;
            p.updateMesh(skyCalculator);
            p.bindClickListener();
            p.nightMode = nightMode;
            planets.add(p);
            planetIndex++;
        }

        // stars
        if (stars.size() == 0) {
            for (int i = 0; i < skyCalculator.stars.length(); i++) {
                JSONObject star = null;
                try {
                    star = skyCalculator.stars.getJSONObject(i);
                    StarPoint s = new StarPoint(activity);
                    s.nameZh = star.getString("starname_zh_TW");
                    s.nameEn = star.getString("starname_en");
                    s.colorIndex = (float) star.getDouble("color_index");
                    s.magnitude = (float) star.getDouble("mag");
                    s.pitch = (float) star.getDouble("dec");
                    s.yaw = (float) star.getDouble("ra");
                    s.updateMesh();
                    s.nightMode = nightMode;
                    stars.add(s);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {
            for (StarPoint s : stars) {
                s.nightMode = nightMode;
            }
        }

        // Each entry gives two endpoints, with ra in hours and dec in degrees; ra is multiplied by
        // 15 to get degrees, so 6h becomes 90. Colours are fixed at build time: yellow by day, red
        // in night mode, both with alpha 0.8. A night mode change therefore reaches the lines only
        // when they are rebuilt.
        if (constellationLines.size() == 0) {
            for (int i = 0; i < skyCalculator.chineseConlines.length(); i++) {
                JSONObject conline = null;
                try {
                    conline = skyCalculator.chineseConlines.getJSONObject(i);

                    LineSegmentBuffer line = new LineSegmentBuffer();

                    float ra1 = Float.parseFloat(conline.getString("ra1")); // 赤經
                    float ra2 = Float.parseFloat(conline.getString("ra2")); // 赤經
                    float dec1 = Float.parseFloat(conline.getString("dec1")); // 赤緯
                    float dec2 = Float.parseFloat(conline.getString("dec2")); // 赤緯
                    ra1 *= 15f;
                    ra2 *= 15f;

                    float[] basePosition = new float[4];
                    // The base point here is (0,0,-10). The x rotation by dec gives y = 10
                    // sin(dec), so positive dec points north, and the y rotation by ra then turns
                    // the point about the pole.
                    basePosition[2] = -radius;
                    basePosition[3] = 1.0f;
                    float[] lineSegmentPosition = new float[4];

                    // positions holds three floats per endpoint and colors four, so endpoint j
                    // fills indices 3j to 3j+2 and 4j to 4j+3.
                    for (int j = 0; j < 2; j++) {
                        float[] modelMatrix = new float[16];
                        Matrix.setIdentityM(modelMatrix, 0);
                        switch (j) {
                            case 0:
                                Matrix.rotateM(modelMatrix, 0, ra1, 0f, 1f, 0f);
                                Matrix.rotateM(modelMatrix, 0, dec1, 1f, 0f, 0f);
                                break;
                            case 1:
                                Matrix.rotateM(modelMatrix, 0, ra2, 0f, 1f, 0f);
                                Matrix.rotateM(modelMatrix, 0, dec2, 1f, 0f, 0f);
                                break;
                        }

                        Matrix.multiplyMV(lineSegmentPosition, 0, modelMatrix, 0, basePosition, 0);

                        line.positions[(j * 3) + 0] = lineSegmentPosition[0];
                        line.positions[(j * 3) + 1] = lineSegmentPosition[1];
                        line.positions[(j * 3) + 2] = lineSegmentPosition[2];

                        if (!nightMode) {
                            line.colors[(j * 4) + 0] = 1f;
                            line.colors[(j * 4) + 1] = 1f;
                            line.colors[(j * 4) + 2] = 0f;
                            line.colors[(j * 4) + 3] = 0.8f;
                        } else {
                            line.colors[(j * 4) + 0] = 1f;
                            line.colors[(j * 4) + 1] = 0f;
                            line.colors[(j * 4) + 2] = 0f;
                            line.colors[(j * 4) + 3] = 0.8f;
                        }
                    }

                    line.upload(positionHandle, colorHandle);

                    constellationLines.add(line);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        // Built the same way as the Chinese lines, from the western line list.
        if (westernConstellationLines.size() == 0) {
            for (int i = 0; i < skyCalculator.westernConlines.length(); i++) {
                JSONObject conline = null;
                try {
                    conline = skyCalculator.westernConlines.getJSONObject(i);

                    LineSegmentBuffer line = new LineSegmentBuffer();

                    float ra1 = Float.parseFloat(conline.getString("ra1")); // 赤經
                    float ra2 = Float.parseFloat(conline.getString("ra2")); // 赤經
                    float dec1 = Float.parseFloat(conline.getString("dec1")); // 赤緯
                    float dec2 = Float.parseFloat(conline.getString("dec2")); // 赤緯
                    ra1 *= 15f;
                    ra2 *= 15f;

                    float[] basePosition = new float[4];
                    basePosition[0] = 0.0f;
                    basePosition[1] = 0.0f;
                    basePosition[2] = -radius;
                    basePosition[3] = 1.0f;
                    float[] lineSegmentPosition = new float[4];

                    for (int j = 0; j < 2; j++) {
                        float[] modelMatrix = new float[16];
                        Matrix.setIdentityM(modelMatrix, 0);
                        switch (j) {
                            case 0:
                                Matrix.rotateM(modelMatrix, 0, ra1, 0f, 1f, 0f);
                                Matrix.rotateM(modelMatrix, 0, dec1, 1f, 0f, 0f);
                                break;
                            case 1:
                                Matrix.rotateM(modelMatrix, 0, ra2, 0f, 1f, 0f);
                                Matrix.rotateM(modelMatrix, 0, dec2, 1f, 0f, 0f);
                                break;
                        }

                        Matrix.multiplyMV(lineSegmentPosition, 0, modelMatrix, 0, basePosition, 0);

                        line.positions[(j * 3) + 0] = lineSegmentPosition[0];
                        line.positions[(j * 3) + 1] = lineSegmentPosition[1];
                        line.positions[(j * 3) + 2] = lineSegmentPosition[2];

                        if (!nightMode) {
                            line.colors[(j * 4) + 0] = 1f;
                            line.colors[(j * 4) + 1] = 1f;
                            line.colors[(j * 4) + 2] = 0f;
                            line.colors[(j * 4) + 3] = 0.8f;
                        } else {
                            line.colors[(j * 4) + 0] = 1f;
                            line.colors[(j * 4) + 1] = 0f;
                            line.colors[(j * 4) + 2] = 0f;
                            line.colors[(j * 4) + 3] = 0.8f;
                        }
                    }

                    line.upload(positionHandle, colorHandle);

                    westernConstellationLines.add(line);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        // Built once from the calculator's Chinese constellation list. tilt and yaw come from the
        // constellation's dec and ra, and labelPitch and labelYaw from where its name goes. The
        // optional keys change StarLabel fields only when present, and for the flag keys only "1"
        // means true.
        if (chineseLabels.size() == 0) {
            for (int i = 0; i < skyCalculator.chineseConstellationsInfo.length(); i++) {
                JSONObject label = null;
                try {
                    label = skyCalculator.chineseConstellationsInfo.getJSONObject(i);

                    StarLabel l = new StarLabel(activity);
                    l.primaryName = label.getString("name_en");
                    l.secondaryName = label.getString("name_zh_TW");
                    l.primaryInfo = label.getString("description_en");
                    l.secondaryInfo = label.getString("description_zh_TW");

                    l.tilt = Float.parseFloat(label.getString("dec"));
                    l.labelPitch = Float.parseFloat(label.getString("name_dec"));
                    l.yaw = Float.parseFloat(label.getString("ra"));
                    l.labelYaw = Float.parseFloat(label.getString("name_ra"));
                    if (label.has("rotate")) {
                        l.roll = Float.parseFloat(label.getString("rotate"));
                    }
                    if (label.has("width")) {
                        l.horizontalSpan = Float.parseFloat(label.getString("width"));
                    }
                    if (label.has("height")) {
                        l.verticalSpan = Float.parseFloat(label.getString("height"));
                    }
                    if (label.has("bold")) {
                        l.bold = "1".equalsIgnoreCase(label.getString("bold"));
                    }
                    if (label.has("must_show")) {
                        l.forceDraw = "1".equalsIgnoreCase(label.getString("must_show"));
                    }
                    if (label.has("big")) {
                        l.enlarged = "1".equalsIgnoreCase(label.getString("big"));
                    }

                    // detail
                    if (i < 3) {
                        l.primaryDetail = "chinese_en_1";
                        l.secondaryDetail = "chinese_zh_TW_1";
                    } else if (i < 6) {
                        l.primaryDetail = "chinese_en_2";
                        l.secondaryDetail = "chinese_zh_TW_2";
                    } else if (i < 9) {
                        l.primaryDetail = "chinese_en_3";
                        l.secondaryDetail = "chinese_zh_TW_3";
                    } else if (i < 37) {
                        l.primaryDetail = "chinese_en_" + (i - 5);
                        l.secondaryDetail = "chinese_zh_TW_" + (i - 5);
                    }

                    // icon filename
                    if (label.has("filename")) {
                        l.iconName = label.getString("name_en").toLowerCase();
                        l.iconName = l.iconName.replace(" ", "_");
                        l.iconName = l.iconName.replace("-", "_");
                        l.iconName = l.iconName.replace("'", "");
                        l.iconName = l.iconName.replace("(", "");
                        l.iconName = l.iconName.replace(")", "");
                    } else {
                        l.iconName = l.primaryName.replace(" ", "_").toLowerCase();
                    }

                    l.bindClickListeners();
                    l.buildGridMesh();
                    l.nightMode = nightMode;

                    chineseLabels.add(l);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        // Western labels follow the Chinese pattern. Each line break in the Chinese name is
        // replaced by 座, and the detail keys simply count from 1 in list order.
        if (westernLabels.size() == 0) {
            for (int i = 0; i < skyCalculator.westernConstellationsInfo.length(); i++) {
                JSONObject label = null;
                try {
                    label = skyCalculator.westernConstellationsInfo.getJSONObject(i);

                    StarLabel l = new StarLabel(activity);
                    l.primaryName = label.getString("name_en");
                    l.secondaryName = label.getString("name_zh_TW");
                    l.secondaryName = l.secondaryName.replace("\n", "座");
                    l.primaryInfo = label.getString("description_en");
                    l.secondaryInfo = label.getString("description_zh_TW");

                    l.tilt = Float.parseFloat(label.getString("dec"));
                    l.labelPitch = Float.parseFloat(label.getString("name_dec"));
                    l.yaw = Float.parseFloat(label.getString("ra"));
                    l.labelYaw = Float.parseFloat(label.getString("name_ra"));

                    if (label.has("rotate")) {
                        l.roll = Float.parseFloat(label.getString("rotate"));
                    }
                    if (label.has("width")) {
                        l.horizontalSpan = Float.parseFloat(label.getString("width"));
                    }
                    if (label.has("height")) {
                        l.verticalSpan = Float.parseFloat(label.getString("height"));
                    }
                    if (label.has("bold")) {
                        l.bold = "1".equalsIgnoreCase(label.getString("bold"));
                    }
                    if (label.has("must_show")) {
                        l.forceDraw = "1".equalsIgnoreCase(label.getString("must_show"));
                    }
                    if (label.has("big")) {
                        l.enlarged = "1".equalsIgnoreCase(label.getString("big"));
                    }

                    // detail
                    l.primaryDetail = "western_en_" + (i + 1);
                    l.secondaryDetail = "western_zh_TW_" + (i + 1);

                    // icon filename
                    if (label.has("filename")) {
                        l.iconName = label.getString("filename").toLowerCase();
                        l.iconName = l.iconName.replace(" ", "");
                        l.iconName = l.iconName.replace("-", "_");
                        l.iconName = l.iconName.replace("'", "");
                    } else {
                        l.iconName = l.primaryName.replace(" ", "_").toLowerCase();
                    }

                    l.bindClickListeners();
                    l.buildGridMesh();
                    l.nightMode = nightMode;

                    westernLabels.add(l);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Detaches the name and button views of every constellation label in both sets from the main
     * layout. The label lists are left as they are.
     */
    public void clearLabelViews() {
        for (int i = 0; i < westernLabels.size(); i++) {
            activity.mainLayout.removeView(westernLabels.get(i).nameView);
            activity.mainLayout.removeView(westernLabels.get(i).buttonView);
        }
        for (int i = 0; i < chineseLabels.size(); i++) {
            activity.mainLayout.removeView(chineseLabels.get(i).nameView);
            activity.mainLayout.removeView(chineseLabels.get(i).buttonView);
        }
    }

    /**
     * Returns fragment shader in raw resource file as string
     */
    protected String loadFragmentShader() {
        // Read in onSurfaceCreated as the fragment stage of the textured program.
        return RawResourceReader.readText(context, R.raw.per_pixel_fragment_shader);
    }

    /**
     * Returns vertex shader in raw resource file as string
     */
    protected String loadVertexShader() {
        return RawResourceReader.readText(context, R.raw.per_pixel_vertex_shader);
    }

    /**
     * Forces a partial rebuild. The line and grid lists are replaced with empty ones so buildScene
     * recreates them, and degree label views are removed from the layout before their list is
     * dropped, since nothing would reach them afterwards. Sky fans, compass labels, stars and
     * constellation labels keep their emptiness guard and are reused; planets are always rebuilt.
     */
    public void resetScene() {
        constellationLines = new ArrayList<>();
        westernConstellationLines = new ArrayList<>();
        azGridLines = new ArrayList<>();
        eqGridLines = new ArrayList<>();
        for (HashMap<String, Object> degreeLabel : degreeLabels) {
            TextView label = (TextView) degreeLabel.get("label");
            activity.mainLayout.removeView(label);
        }
        degreeLabels = new ArrayList<>();
        // The next onDrawFrame sees 1, runs buildScene and switches to 2.
        renderState = 1;
    }

    /**
     * Does nothing when the mode is unchanged; otherwise it flags every constellation label in
     * both sets and calls releaseTexture on each. Stars and planets get the night mode only in
     * buildScene, and compass labels restyle themselves on each frame.
     */
    public void setNightMode(boolean isNightMode) {
        if (isNightMode != nightMode) {
            nightMode = isNightMode;
            for (int i = 0; i < westernLabels.size(); i++) {
                westernLabels.get(i).nightMode = nightMode;
                westernLabels.get(i).releaseTexture();
            }
            for (int i = 0; i < chineseLabels.size(); i++) {
                chineseLabels.get(i).nightMode = nightMode;
                chineseLabels.get(i).releaseTexture();
            }
        }
    }

    /**
     * Modes 0 and 2 reset the calculator's pitch and roll offsets to 0 and turn on its rotation
     * sensor. Any other mode turns the sensor off, and onDrawFrame then leaves pitch and yaw as
     * callers set them.
     */
    public void setObserverMode(int mode) {
        observerMode = mode;
        if (observerMode == 0 || observerMode == 2) {
            skyCalculator.pitchOffset = 0;
            skyCalculator.rollOffset = 0;
            skyCalculator.useRotationSensor = true;
        } else {
            skyCalculator.useRotationSensor = false;
        }
    }

    /**
     * Reapplies the direction letters and their accessibility descriptions from resources to the
     * four compass labels. It relies on them being in the same N, E, S, W order buildScene
     * created.
     */
    public void updateCompassLabels() {
        for (int i = 0; i < compassLabels.size(); i++) {
            TextView label = (TextView) compassLabels.get(i).get("label");
            switch (i) {
                case 0:
                    label.setText(R.string.N);
                    label.setContentDescription(context.getString(R.string.north));
                    break;
                case 1:
                    label.setText(R.string.E);
                    label.setContentDescription(context.getString(R.string.east));
                    break;
                case 2:
                    label.setText(R.string.S);
                    label.setContentDescription(context.getString(R.string.south));
                    break;
                case 3:
                    label.setText(R.string.W);
                    label.setContentDescription(context.getString(R.string.west));
                    break;
            }

        }
    }

    ArrayList<StarPoint> stars = new ArrayList<>();

    ArrayList<MinoNor> planets = new ArrayList<>();

    /**
     * Runs on the GL thread once per frame. State 1 only builds. State 2 draws the sky gradient,
     * constellation labels, planets and stars, then the ground, grids and lines, and separately
     * schedules the positioning of Android views. Every state ends by asking the activity to close
     * its loading dialog.
     */
    @Override
    public void onDrawFrame(GL10 gl) {
        // Mode 2 clears to fully transparent black and later skips the sky gradient, so what lies
        // behind the GL surface shows through. Other modes clear to an opaque dark blue.
        if (observerMode == 2) {
            GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
        } else {
            GLES20.glClearColor(0.1f, 0.1f, 0.2f, 1.0f);
        }
        // clear color and depth buffers
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

        // gyroscope
        if (observerMode == 0 || observerMode == 2) {
            // In the sensor modes the calculator's offsets are copied on each frame, overriding
            // any manual pitch or yaw.
            yaw = skyCalculator.rollOffset;
            pitch = skyCalculator.pitchOffset;
        }

        // build scene
        if (renderState == 1) {
            buildScene();
            renderState = 2;
        } else if (renderState == 2) {
            // Maps the display rotation to a roll around the view axis: 90 for ROTATION_90, -180
            // for ROTATION_180 and -90 for ROTATION_270.
            int rot = this.activity.getWindowManager().getDefaultDisplay().getRotation();
            float angle = 0;
            switch (rot) {
                case Surface.ROTATION_0:
                    angle = 0;
                    break;
                case Surface.ROTATION_90:
                    angle = 90;
                    break;
                case Surface.ROTATION_180:
                    angle = -180;
                    break;
                case Surface.ROTATION_270:
                    angle = -90;
                    break;
            }

            // The sky matrix is the base view followed by -pitch about x, yaw about y and the
            // screen roll about z. Cloning keeps baseViewMatrix itself unchanged.
            float [] skyMvMatrix = baseViewMatrix.clone();
            Matrix.rotateM(skyMvMatrix, 0, -pitch, 1.0f, 0.0f, 0.0f);
            Matrix.rotateM(skyMvMatrix, 0, yaw, 0.0f, 1.0f, 0.0f);
            Matrix.rotateM(skyMvMatrix, 0, angle, 0.0f, 0.0f, 1.0f);

            // Device frame: a fixed z turn that depends on the device's natural orientation (-90
            // when that is landscape, 180 otherwise). The sensor rotation is put in front of it
            // when available, then a 90 degree turn about x follows. Without a rotation matrix
            // only the fixed turns apply.
            Matrix.setIdentityM(viewMatrix, 0);
            if (activity.getDeviceDefaultOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
                Matrix.rotateM(viewMatrix, 0, -90, 0, 0, 1);
            } else {
                Matrix.rotateM(viewMatrix, 0, 180, 0, 0, 1);
            }

            if (skyCalculator.rotationMatrix != null) {
                Matrix.multiplyMM(viewMatrix, 0, skyCalculator.rotationMatrix, 0, viewMatrix, 0);
            }
            Matrix.rotateM(viewMatrix, 0, 90, 1, 0, 0);
            float[] skyViewMatrix = new float[16];
            // skyViewMatrix and mvpMatrix capture the horizon frame now, before viewMatrix
            // receives the latitude and sidereal turns further down. Moving those turns above this
            // line would make the ground and the azimuth grid turn with the stars.
            Matrix.multiplyMM(skyViewMatrix, 0, skyMvMatrix, 0, viewMatrix, 0);

            Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, skyViewMatrix, 0);

            // The colour-only program draws the sky gradient with the horizon matrix, so the
            // gradient stays fixed to the ground.
            GLES20.glUseProgram(program);
            {
                // Pass in the position information
                GLES20.glUniformMatrix4fv(mvpHandle, 1, false, mvpMatrix, 0);

                // The sign of the local hour angle picks the branch and the sun's altitude picks
                // the band. colorA is the row's first colour, colorB its second and colorC the
                // next row's second. For example, a negative hour angle with altitude -8 falls in
                // (-12, -6], giving row 4 for A and B and row 5 for C.
                if (observerMode != 2) {
                    // sky colors chosen by the sun's altitude
                    double altitude = skyCalculator.sunAltitude();
                    float[] colorA = null;
                    float[] colorB = null;
                    float[] colorC = null;
                    if (skyCalculator.localHourAngle < 0) {
                        if (altitude < -18) {
                            colorA = new float[]{skyColors[0][0] / 255, skyColors[0][1] / 255, skyColors[0][2] / 255, skyColors[0][3]};
                            colorB = new float[]{skyColors[0][4] / 255, skyColors[0][5] / 255, skyColors[0][6] / 255, skyColors[0][7]};
                            colorC = new float[]{skyColors[1][4] / 255, skyColors[1][5] / 255, skyColors[1][6] / 255, skyColors[1][7]};
                        } else if (altitude <= -12) {
                            colorA = new float[]{skyColors[3][0] / 255, skyColors[3][1] / 255, skyColors[3][2] / 255, skyColors[3][3]};
                            colorB = new float[]{skyColors[3][4] / 255, skyColors[3][5] / 255, skyColors[3][6] / 255, skyColors[3][7]};
                            colorC = new float[]{skyColors[4][4] / 255, skyColors[4][5] / 255, skyColors[4][6] / 255, skyColors[4][7]};
                        } else if (altitude <= -6) {
                            colorA = new float[]{skyColors[4][0] / 255, skyColors[4][1] / 255, skyColors[4][2] / 255, skyColors[4][3]};
                            colorB = new float[]{skyColors[4][4] / 255, skyColors[4][5] / 255, skyColors[4][6] / 255, skyColors[4][7]};
                            colorC = new float[]{skyColors[5][4] / 255, skyColors[5][5] / 255, skyColors[5][6] / 255, skyColors[5][7]};
                        } else if (altitude <= 0) {
                            colorA = new float[]{skyColors[7][0] / 255, skyColors[7][1] / 255, skyColors[7][2] / 255, skyColors[7][3]};
                            colorB = new float[]{skyColors[7][4] / 255, skyColors[7][5] / 255, skyColors[7][6] / 255, skyColors[7][7]};
                            colorC = new float[]{skyColors[8][4] / 255, skyColors[8][5] / 255, skyColors[8][6] / 255, skyColors[8][7]};
                        } else if (altitude <= 9) {
                            colorA = new float[]{skyColors[8][0] / 255, skyColors[8][1] / 255, skyColors[8][2] / 255, skyColors[8][3]};
                            colorB = new float[]{skyColors[8][4] / 255, skyColors[8][5] / 255, skyColors[8][6] / 255, skyColors[8][7]};
                            colorC = new float[]{skyColors[9][4] / 255, skyColors[9][5] / 255, skyColors[9][6] / 255, skyColors[9][7]};
                        } else if (altitude <= 10) {
                            colorA = new float[]{skyColors[9][0] / 255, skyColors[9][1] / 255, skyColors[9][2] / 255, skyColors[9][3]};
                            colorB = new float[]{skyColors[9][4] / 255, skyColors[9][5] / 255, skyColors[9][6] / 255, skyColors[9][7]};
                            colorC = new float[]{skyColors[10][4] / 255, skyColors[10][5] / 255, skyColors[10][6] / 255, skyColors[10][7]};
                        } else if (altitude <= 40) {
                            colorA = new float[]{skyColors[10][0] / 255, skyColors[10][1] / 255, skyColors[10][2] / 255, skyColors[10][3]};
                            colorB = new float[]{skyColors[10][4] / 255, skyColors[10][5] / 255, skyColors[10][6] / 255, skyColors[10][7]};
                            colorC = new float[]{skyColors[11][4] / 255, skyColors[11][5] / 255, skyColors[11][6] / 255, skyColors[11][7]};
                        } else {
                            colorA = new float[]{skyColors[11][0] / 255, skyColors[11][1] / 255, skyColors[11][2] / 255, skyColors[11][3]};
                            colorB = new float[]{skyColors[11][4] / 255, skyColors[11][5] / 255, skyColors[11][6] / 255, skyColors[11][7]};
                            colorC = new float[]{skyColors[12][4] / 255, skyColors[12][5] / 255, skyColors[12][6] / 255, skyColors[12][7]};
                        }
                    } else {
                        // With a positive hour angle, bands are checked from high to low. Exactly
                        // 45 falls into the (10, 45] band, using row 13. Anything at or below -18
                        // falls back to rows 0 and 1, as in the other branch.
                        if (altitude > 45) {
                            colorA = new float[]{skyColors[12][0] / 255, skyColors[12][1] / 255, skyColors[12][2] / 255, skyColors[12][3]};
                            colorB = new float[]{skyColors[12][4] / 255, skyColors[12][5] / 255, skyColors[12][6] / 255, skyColors[12][7]};
                            colorC = new float[]{skyColors[13][4] / 255, skyColors[13][5] / 255, skyColors[13][6] / 255, skyColors[13][7]};
                        } else if (altitude > 10) {
                            colorA = new float[]{skyColors[13][0] / 255, skyColors[13][1] / 255, skyColors[13][2] / 255, skyColors[13][3]};
                            colorB = new float[]{skyColors[13][4] / 255, skyColors[13][5] / 255, skyColors[13][6] / 255, skyColors[13][7]};
                            colorC = new float[]{skyColors[14][4] / 255, skyColors[14][5] / 255, skyColors[14][6] / 255, skyColors[14][7]};
                        } else if (altitude > 9) {
                            colorA = new float[]{skyColors[14][0] / 255, skyColors[14][1] / 255, skyColors[14][2] / 255, skyColors[14][3]};
                            colorB = new float[]{skyColors[14][4] / 255, skyColors[14][5] / 255, skyColors[14][6] / 255, skyColors[14][7]};
                            colorC = new float[]{skyColors[15][4] / 255, skyColors[15][5] / 255, skyColors[15][6] / 255, skyColors[15][7]};
                        } else if (altitude > 0) {
                            colorA = new float[]{skyColors[17][0] / 255, skyColors[17][1] / 255, skyColors[17][2] / 255, skyColors[17][3]};
                            colorB = new float[]{skyColors[17][4] / 255, skyColors[17][5] / 255, skyColors[17][6] / 255, skyColors[17][7]};
                            colorC = new float[]{skyColors[18][4] / 255, skyColors[18][5] / 255, skyColors[18][6] / 255, skyColors[18][7]};
                        } else if (altitude > -6) {
                            colorA = new float[]{skyColors[18][0] / 255, skyColors[18][1] / 255, skyColors[18][2] / 255, skyColors[18][3]};
                            colorB = new float[]{skyColors[18][4] / 255, skyColors[18][5] / 255, skyColors[18][6] / 255, skyColors[18][7]};
                            colorC = new float[]{skyColors[19][4] / 255, skyColors[19][5] / 255, skyColors[19][6] / 255, skyColors[19][7]};
                        } else if (altitude > -12) {
                            colorA = new float[]{skyColors[19][0] / 255, skyColors[19][1] / 255, skyColors[19][2] / 255, skyColors[19][3]};
                            colorB = new float[]{skyColors[19][4] / 255, skyColors[19][5] / 255, skyColors[19][6] / 255, skyColors[19][7]};
                            colorC = new float[]{skyColors[20][4] / 255, skyColors[20][5] / 255, skyColors[20][6] / 255, skyColors[20][7]};
                        } else if (altitude > -18) {
                            colorA = new float[]{skyColors[22][0] / 255, skyColors[22][1] / 255, skyColors[22][2] / 255, skyColors[22][3]};
                            colorB = new float[]{skyColors[22][4] / 255, skyColors[22][5] / 255, skyColors[22][6] / 255, skyColors[22][7]};
                            colorC = new float[]{skyColors[23][4] / 255, skyColors[23][5] / 255, skyColors[23][6] / 255, skyColors[23][7]};
                        } else {
                            colorA = new float[]{skyColors[0][0] / 255, skyColors[0][1] / 255, skyColors[0][2] / 255, skyColors[0][3]};
                            colorB = new float[]{skyColors[0][4] / 255, skyColors[0][5] / 255, skyColors[0][6] / 255, skyColors[0][7]};
                            colorC = new float[]{skyColors[1][4] / 255, skyColors[1][5] / 255, skyColors[1][6] / 255, skyColors[1][7]};
                        }
                    }
                    for (int i = 0; i < sunRing.size(); i++) {
                    }

                    for (int i = 0; i < upperSky.size(); i++) {
                        // Compares array references, not contents, with the arrays last uploaded.
                        // When they differ, a new colour list is built and uploaded before
                        // drawing.
                        if (lastColorA != colorA || lastColorB != colorB) {
                            lastColorA = colorA;
                            lastColorB = colorB;
                            // The upper sky gets one colorA vertex followed by 37 colorB vertices,
                            // matching its 38 positions.
                            upperSky.get(i).colors = new ArrayList<>();
                            upperSky.get(i).colors.add(colorA);
                            for (int j = 0; j <= 360 / 10; j++) {
                                upperSky.get(i).colors.add(colorB);
                            }

                            upperSky.get(i).upload(positionHandle, colorHandle);
                        }

                        upperSky.get(i).drawTriangles(gl, positionHandle, colorHandle);
                    }

                    for (int i = 0; i < twilightRing.size(); i++) {
                        if (lastColorB != colorB || lastColorC != colorC) {
                            lastColorB = colorB;
                            lastColorC = colorC;
                            // Colours go in as colorB, colorC pairs to match the strip's upper,
                            // lower vertex order: 37 pairs for 74 vertices.
                            twilightRing.get(i).colors = new ArrayList<>();
                            for (int j = 0; j <= 360 / 10; j++) {
                                twilightRing.get(i).colors.add(colorB);
                                twilightRing.get(i).colors.add(colorC);
                            }

                            twilightRing.get(i).upload(positionHandle, colorHandle);
                        }

                        twilightRing.get(i).drawTriangleStrip(gl, positionHandle, colorHandle);
                    }
                }
            }

            // Switches to the textured program. Its uniforms have to be set after glUseProgram,
            // because glUniform calls apply to the program currently in use.
            GLES20.glUseProgram(programT);

            // earth rotate around its axis
            Matrix.rotateM(viewMatrix, 0, -(float) skyCalculator.location.getLatitude() + 90f, 1.0f, 0.0f, 0.0f);
            Matrix.rotateM(viewMatrix, 0, -(float) skyCalculator.localSiderealTime, 0.0f, 1.0f, 0.0f);

            float[] combinedmvMatrix = new float[16];
            android.opengl.Matrix.multiplyMM(combinedmvMatrix, 0, skyMvMatrix, 0, viewMatrix, 0);

            // The textured program gets the model-view matrix (u_MVMatrix) and the full matrix.
            // Constellation labels and planets draw with these values, while each star sets its
            // own below.
            GLES20.glUniformMatrix4fv(mvMatrixHandleT, 1, false, combinedmvMatrix, 0);
            android.opengl.Matrix.multiplyMM(viewProjMatrix, 0, projectionMatrix, 0, combinedmvMatrix, 0);

            GLES20.glUniformMatrix4fv(mvpHandleT, 1, false, viewProjMatrix, 0);

            // Label placement changes Android views, so it is posted through the activity's
            // viewHandler instead of running on the GL thread. The posted code reads mvpMatrix and
            // viewProjMatrix at the moment it runs.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    activity.viewHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // displayMetrics describes the usable area and realDisplayMetrics the
                            // full screen. Their heights differ when a navigation bar takes up
                            // space.
                            final DisplayMetrics displayMetrics = new DisplayMetrics();
                            activity.getWindowManager().getDefaultDisplay()
                                    .getMetrics(displayMetrics);
                            final DisplayMetrics realDisplayMetrics = new DisplayMetrics();
                            ViewConfiguration.get(activity).hasPermanentMenuKey();
                            activity.getWindowManager().getDefaultDisplay().getRealMetrics(realDisplayMetrics);

                            // extra vertical offset used when the usable and real heights are equal
                            float labelOffset = 0;
                            boolean showingNavigationBar = realDisplayMetrics.heightPixels != displayMetrics.heightPixels;
                            if (!showingNavigationBar) {
                                labelOffset = 46;
                            }

                            activity.updateCurrentTime();

                            // Compass anchors are projected with the horizon matrix mvpMatrix, so
                            // N, E, S and W stay fixed to the ground rather than turning with the
                            // stars.
                            for (int i = 0; i < compassLabels.size(); i++) {
                                TextView label = (TextView) compassLabels.get(i).get("label");
                                // Because w is 0, any translation in the matrix is ignored. The
                                // frustum puts -z into result[3] and about -(16/14)z into
                                // result[2], so result[2] > 0 exactly when the point is in front
                                // of the camera.
                                float[] point = new float[]{0f, 0f, 0f, 0f};
                                point[0] = (float) compassLabels.get(i).get("x");
                                point[1] = (float) compassLabels.get(i).get("y");
                                point[2] = (float) compassLabels.get(i).get("z");

                                float[] result = new float[4];
                                Matrix.multiplyMV(result, 0, mvpMatrix, 0, point, 0);

                                // A label is shown only when its grid toggle is on, both
                                // normalized coordinates lie within 1.2 (a little past the screen
                                // edges at ±1) and the point is in front of the camera.
                                if (showAzGrids && Math.abs(result[0] / result[3]) < 1.2 &&
                                        Math.abs(result[1] / result[3]) < 1.2 && result[2] > 0) {
                                    // Converts normalized coordinates to pixels. x runs from -1..1
                                    // to 0..width; y is flipped and scaled by the real height,
                                    // then shifted up by the height the usable area lacks and by
                                    // labelOffset. Half the label size is subtracted to centre it,
                                    // so with width 1080 and x = 0 a 100-pixel label gets 540 - 50
                                    // = 490.
                                    label.setX(((result[0] / result[3] + 1) * displayMetrics.widthPixels / 2) - (label.getLayoutParams().width / 2f));
                                    label.setY(((1 - (result[1] / result[3])) * realDisplayMetrics.heightPixels / 2) - (label.getLayoutParams().height / 2f) - realDisplayMetrics.heightPixels + displayMetrics.heightPixels - labelOffset);
                                    // Built once, so they follow a night mode change here.
                                    label.setTextAppearance(nightMode ? R.style.ui_planet_direction_style_nightmode : R.style.ui_planet_direction_style);

                                    // The view is added at child index 2 only when it is detached
                                    // and removed when off screen, so it is never in the layout
                                    // twice.
                                    if (label.getParent() == null) {
                                        activity.mainLayout.addView(label, 2);
                                    }
                                } else {
                                    if (label.getParent() != null) {
                                        activity.mainLayout.removeView(label);
                                    }
                                }
                            }

                            // Hour, declination and pole labels are projected with viewProjMatrix,
                            // so they turn with the sky.
                            for (int i = 0; i < degreeLabels.size(); i++) {
                                TextView label = (TextView) degreeLabels.get(i).get("label");
                                float[] point = new float[]{0f, 0f, 0f, 0f};
                                point[0] = (float) degreeLabels.get(i).get("x");
                                point[1] = (float) degreeLabels.get(i).get("y");
                                point[2] = (float) degreeLabels.get(i).get("z");

                                float[] result = new float[4];
                                Matrix.multiplyMV(result, 0, viewProjMatrix, 0, point, 0);

                                if (showEqGrids && Math.abs(result[0] / result[3]) < 1.2 &&
                                        Math.abs(result[1] / result[3]) < 1.2 && result[2] > 0) {
                                    label.setX(((result[0] / result[3] + 1) * displayMetrics.widthPixels / 2) - (label.getLayoutParams().width / 2f));
                                    label.setY(((1 - (result[1] / result[3])) * realDisplayMetrics.heightPixels / 2) - (label.getLayoutParams().height / 2f) - realDisplayMetrics.heightPixels + displayMetrics.heightPixels - labelOffset);

                                    if (label.getParent() == null) {
                                        activity.mainLayout.addView(label, 2);
                                    }
                                } else {
                                    if (label.getParent() != null) {
                                        activity.mainLayout.removeView(label);
                                    }
                                }
                            }

                            // With names hidden, positions are still updated, and then each name
                            // view is removed from the layout again.
                            if (showConstellationName) {
                                if (showChineseStarInfo) {
                                    for (int i = 0; i < chineseLabels.size(); i++) {
                                        chineseLabels.get(i).updateScreenPosition(viewProjMatrix, displayMetrics, realDisplayMetrics, labelOffset);
                                    }
                                } else {
                                    for (int i = 0; i < westernLabels.size(); i++) {
                                        westernLabels.get(i).updateScreenPosition(viewProjMatrix, displayMetrics, realDisplayMetrics, labelOffset);
                                    }
                                }
                            } else {
                                if (showChineseStarInfo) {
                                    for (int i = 0; i < chineseLabels.size(); i++) {
                                        chineseLabels.get(i).updateScreenPosition(viewProjMatrix, displayMetrics, realDisplayMetrics, labelOffset);
                                        activity.mainLayout.removeView(chineseLabels.get(i).nameView);
                                    }
                                } else {
                                    for (int i = 0; i < westernLabels.size(); i++) {
                                        westernLabels.get(i).updateScreenPosition(viewProjMatrix, displayMetrics, realDisplayMetrics, labelOffset);
                                        activity.mainLayout.removeView(westernLabels.get(i).nameView);
                                    }
                                }
                            }

                            // Stars and planets place their own views using the equatorial matrix
                            // and the same pixel metrics and offset.
                            for (int i = 0; i < stars.size(); i++) {
                                stars.get(i).updatePosition(viewProjMatrix, displayMetrics, realDisplayMetrics, labelOffset);
                            }

                            for (int i = 0; i < planets.size(); i++) {
                                planets.get(i).updatePosition(viewProjMatrix, displayMetrics, realDisplayMetrics, labelOffset);
                            }
                        }
                    });
                }
            }).start();



            // Constellation labels draw with the textured program and the equatorial matrices set
            // above. Only one set draws, chosen by showChineseStarInfo.
            if (showConstellation) {
                if (showChineseStarInfo) {
                    for (int i = 0; i < chineseLabels.size(); i++) {
                        chineseLabels.get(i).draw(gl, context, positionHandleT, colorHandleT, normalHandle, textureUniformHandleT, texCoordHandleT);
                    }
                } else {
                    for (int i = 0; i < westernLabels.size(); i++) {
                        westernLabels.get(i).draw(gl, context, positionHandleT, colorHandleT, normalHandle, textureUniformHandleT, texCoordHandleT);
                    }
                }
            }

            // draw planets
            for (int i = 0; i < planets.size(); i++) {
                MinoNor planet = planets.get(i);

                // Textures are loaded once on first use and then shared: position 1 gets
                // moon_phases and every other planet gets global_texture. A planet that already
                // has a texture keeps it.
                if (planet.texture == -1) {
                    if (i == 1) {
                        if (moonTexture == -1) {
                            moonTexture = TextureLoader.loadTexture(context, R.drawable.moon_phases);
                        }
                        planet.texture = moonTexture;
                    } else {
                        if (globalTexture == -1) {
                            globalTexture = TextureLoader.loadTexture(context, R.drawable.global_texture);
                        }
                        planet.texture = globalTexture;
                    }
                }

                planet.draw(gl, context, positionHandleT, colorHandleT, normalHandle, textureUniformHandleT, texCoordHandleT);
            }

            // draw stars
            for (int i = 0; i < stars.size(); i++) {
                StarPoint star = stars.get(i);

                if (starTexture == -1) {
                    starTexture = TextureLoader.loadTexture(context, R.drawable.star_texture);
                }

                // Each visible star gets its own matrix built from the same chain as the
                // equatorial frame: orientation turn, sensor rotation, 90 degrees about x, sky
                // matrix, latitude and sidereal time. Then ra*15 about y and dec about x reach the
                // star, and an x,y scale finishes it.
                if (star.magnitude <= magLimit) {
                    float[] modelMatrix = new float[16];
                    float[] finalMvpMatrix = new float[16];
                    Matrix.setIdentityM(modelMatrix, 0);
                    if (activity.getDeviceDefaultOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
                        Matrix.rotateM(modelMatrix, 0, -90, 0, 0, 1);
                    } else {
                        Matrix.rotateM(modelMatrix, 0, 180, 0, 0, 1);
                    }

                    if (skyCalculator.rotationMatrix != null) {
                        Matrix.multiplyMM(modelMatrix, 0, skyCalculator.rotationMatrix, 0, modelMatrix, 0);
                    }
                    Matrix.rotateM(modelMatrix, 0, 90, 1, 0, 0);
                    Matrix.multiplyMM(modelMatrix, 0, skyMvMatrix, 0, modelMatrix, 0);

                    Matrix.rotateM(modelMatrix, 0, -(float) skyCalculator.location.getLatitude() + 90f, 1.0f, 0.0f, 0.0f);
                    Matrix.rotateM(modelMatrix, 0, -(float) skyCalculator.localSiderealTime, 0.0f, 1.0f, 0.0f);

                    Matrix.rotateM(modelMatrix, 0, star.yaw * 15, 0.0f, 1.0f, 0.0f);
                    Matrix.rotateM(modelMatrix, 0, star.pitch, 1.0f, 0.0f, 0.0f);

                    // Because the scale acts on the star's geometry first, the 1/zoom factor
                    // cancels the projection's zoom for the star's own size, so its footprint
                    // stays the same as zoom changes.
                    Matrix.scaleM(modelMatrix, 0, 1 / zoom, 1 / zoom, 1f);

                    // baseViewMatrix is multiplied in again here; it is the identity set in
                    // onSurfaceCreated, so the product is unchanged.
                    android.opengl.Matrix.multiplyMM(finalMvpMatrix, 0, baseViewMatrix, 0, modelMatrix, 0);

                    GLES20.glUniformMatrix4fv(mvMatrixHandleT, 1, false, finalMvpMatrix, 0);
                    android.opengl.Matrix.multiplyMM(finalMvpMatrix, 0, projectionMatrix, 0, finalMvpMatrix, 0);

                    GLES20.glUniformMatrix4fv(mvpHandleT, 1, false, finalMvpMatrix, 0);

                    // Every star shares the single star texture id.
                    star.texture = starTexture;

                    star.draw(gl, context, positionHandleT, colorHandleT, normalHandle, textureUniformHandleT, texCoordHandleT);
                }
            }

            // Back to the line program. The ground and the azimuth grid draw in the horizon frame,
            // then the uniform is switched to viewProjMatrix for the equatorial grid and the
            // constellation lines. Drawn last, these blend over the stars and labels.
            GLES20.glUseProgram(program);
            {
                // Pass in the position information
                GLES20.glUniformMatrix4fv(mvpHandle, 1, false, mvpMatrix, 0);
                for (int i = 0; i < ground.size(); i++) {
                    ground.get(i).drawTriangles(gl, positionHandle, colorHandle);
                }

                if (showAzGrids) {
                    // Pass in the position information
                    GLES20.glUniformMatrix4fv(mvpHandle, 1, false, mvpMatrix, 0);
                    for (int i = 0; i < azGridLines.size(); i++) {
                        azGridLines.get(i).drawLineLoop(gl, positionHandle, colorHandle);
                    }
                }

                // Pass in the position information
                GLES20.glUniformMatrix4fv(mvpHandle, 1, false, viewProjMatrix, 0);

                if (showEqGrids) {
                    for (int i = 0; i < eqGridLines.size(); i++) {
                        eqGridLines.get(i).drawLineLoop(gl, positionHandle, colorHandle);
                    }
                }

                // Lines follow the same Chinese or western choice as the labels.
                if (showConlines) {
                    if (showChineseStarInfo) {
                        for (int i = 0; i < constellationLines.size(); i++) {
                            constellationLines.get(i).draw(gl, positionHandle, colorHandle);
                        }
                    } else {
                        for (int i = 0; i < westernConstellationLines.size(); i++) {
                            westernConstellationLines.get(i).draw(gl, positionHandle, colorHandle);
                        }
                    }
                }
            }
        }

        // Called on every frame, in states 0 and 1 as well as 2.
        activity.closeLoadingDialog();
    }

    /**
     * Ignores the width and height passed in and uses the full real display size for the viewport
     * and the aspect ratio.
     */
    @Override
    public void onSurfaceChanged(GL10 unused, int width, int height) {
        final DisplayMetrics realDisplayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(realDisplayMetrics);
        final int realwidth = realDisplayMetrics.widthPixels;
        final int realheight = realDisplayMetrics.heightPixels;
        GLES20.glViewport(0, 0, realwidth, realheight);

        final float ratio = (float) realwidth / realheight;
        screenWidth = realwidth;
        screenHeight = realheight;
        // Frustum with near 1 and far 15 around the radius-10 sphere. A half-height of 1/zoom at
        // distance 1 gives a 90 degree vertical view at zoom 1, narrowed by larger zoom. For
        // example, 1080x2400 gives ratio 0.45, so at zoom 2 the x range at the near plane is
        // ±0.225. The projection reads zoom only here.
        Matrix.frustumM(projectionMatrix, 0, -ratio/zoom, ratio/zoom, -1f/zoom, 1f/zoom, 1, 15);

        // atan(1) is 45 degrees, so this stores 90, the frustum's vertical field of view at zoom
        // 1.
        fovDegrees = (float) Math.toDegrees((float) Math.atan(1)) * 2f;
    }

    private int mvMatrixHandleT;

    private int normalHandle;
    private int textureUniformHandleT;
    private int positionHandleT;
    private int colorHandleT;
    private int texCoordHandleT;

    // For storing lastly used colors
    float[] lastColorA;
    float[] lastColorB;
    float[] lastColorC;

    // One row per hour: two colors, each as r, g, b (0-255) and alpha
    float[][] skyColors = new float[][]{
            {0f, 0f, 12f, 1f, 0f, 0f, 12f, 1f},
            {2f, 1f, 17f, 1f, 25f, 25f, 33f, 1f},
            {2f, 1f, 17f, 1f, 32f, 32f, 44f, 1f},
            {2f, 1f, 17f, 1f, 58f, 58f, 82f, 1f},
            {32f, 32f, 44f, 1f, 81f, 81f, 117f, 1f},
            {64f, 64f, 92f, 1f, 138f, 118f, 171f, 1f},
            {74f, 73f, 105f, 1f, 205f, 130f, 160f, 1f},
            {117f, 122f, 191f, 1f, 234f, 176f, 209f, 1f},
            {130f, 173f, 219f, 1f, 235f, 178f, 177f, 1f},
            {148f, 197f, 248f, 1f, 177f, 181f, 234f, 1f},
            {183f, 234f, 255f, 1f, 148f, 253f, 255f, 1f},
            {155f, 226f, 254f, 1f, 103f, 209f, 251f, 1f},
            {144f, 223f, 254f, 1f, 56f, 163f, 209f, 1f},
            {155f, 226f, 254f, 1f, 36f, 111f, 168f, 1f},
            {183f, 234f, 255f, 1f, 30f, 82f, 142f, 1f},
            {148f, 197f, 248f, 1f, 91f, 121f, 131f, 1f},
            {30f, 82f, 142f, 1f, 157f, 166f, 113f, 1f},
            {130f, 173f, 219f, 1f, 233f, 206f, 93f, 1f},
            {117f, 122f, 191f, 1f, 178f, 99f, 57f, 1f},
            {22f, 60f, 82f, 1f, 47f, 17f, 7f, 1f},
            {64f, 64f, 92f, 1f, 36f, 14f, 3f, 1f},
            {1f, 10f, 16f, 1f, 47f, 17f, 7f, 1f},
            {0f, 0f, 0f, 1f, 75f, 29f, 6f, 1f},
            {0f, 0f, 0f, 1f, 21f, 8f, 0f, 1f}
    };

    private int program; //Program to draw line segment meshes
    private int programT; //Program to draw textured objects
    /**
     * Uniform and attribute locations looked up in onSurfaceCreated. Handles without the T suffix
     * belong to program and those with it to programT, except normalHandle, which also belongs to
     * programT.
     */
    private int mvpHandle;
    private int mvpHandleT;
    private int positionHandle;
    private int colorHandle;

    private float fovDegrees;

    /**
     * Runs on the GL thread when the surface is created. It builds both programs, looks up their
     * handles and enables alpha blending, all before the first onDrawFrame uses them.
     */
    @Override
    public void onSurfaceCreated(GL10 unused, EGLConfig config) {
        // Set the background clear color.
        GLES20.glClearColor(0.1f, 0.1f, 0.2f, 1.0f);

        // With the eye at the origin looking down -z and +y up, this is the identity matrix, so
        // the sky sphere surrounds the camera.
        Matrix.setLookAtM(baseViewMatrix, 0, 0.0f, 0.0f, 0.0f, 0.0f, 0f, -5.0f, 0.0f, 1.0f, 0.0f);

        // Shader sources from raw resources
        final String vertexShaderSourceT = loadVertexShader();
        final String fragmentShaderSourceT = loadFragmentShader();

        int vertexShader = GLES20.glCreateShader(GLES20.GL_VERTEX_SHADER);

        if (vertexShader != 0) {
            // Pass in the shader source.
            GLES20.glShaderSource(vertexShader, "uniform mat4 u_MVPMatrix;      \n"
                    + "attribute vec4 a_Position;     \n"
                    + "attribute vec4 a_Color;        \n"
                    + "attribute vec2 a_TexCoordinate;\n"
                    + "varying vec4 v_Color;          \n"
                    + "varying vec2 v_TexCoordinate;  \n"
                    + "void main()                    \n"
                    + "{                              \n"
                    + "   v_Color = a_Color;          \n"
                    + "   v_TexCoordinate = a_TexCoordinate;\n"
                    + "   gl_Position = u_MVPMatrix   \n"     // gl_Position is a special variable used to store the final position. Multiply vertex by matrix to get
                    + "               * a_Position;   \n"     // the normalized screen coordinates
                    + "}                              \n");

            // Compile the shader.
            GLES20.glCompileShader(vertexShader);

            // Get the compilation status.
            final int[] compileStatus = new int[1];
            GLES20.glGetShaderiv(vertexShader, GLES20.GL_COMPILE_STATUS, compileStatus, 0);

            // If the compilation failed, delete the shader.
            if (compileStatus[0] == GLES20.GL_FALSE) {
                GLES20.glDeleteShader(vertexShader);
                vertexShader = 0;
            }
        }

        if (vertexShader == 0){
            throw new RuntimeException("Error creating vertex shader.");
        }

        int vertexShaderT = GLES20.glCreateShader(GLES20.GL_VERTEX_SHADER);

        // A failed compile deletes the shader and zeroes its handle, so the check after the block
        // throws and stops setup. glCreateShader returning 0 leads to the same throw.
        if (vertexShaderT != 0) {
            // Pass in the shader source.
            GLES20.glShaderSource(vertexShaderT, vertexShaderSourceT);

            // Compile the shader.
            GLES20.glCompileShader(vertexShaderT);

            // Get the compilation status.
            final int[] compileStatus = new int[1];
            GLES20.glGetShaderiv(vertexShaderT, GLES20.GL_COMPILE_STATUS, compileStatus, 0);

            // If the compilation failed, delete the shader.
            if (compileStatus[0] == GLES20.GL_FALSE) {
                GLES20.glDeleteShader(vertexShaderT);
                vertexShaderT = 0;
            }
        }

        if (vertexShaderT == 0){
            throw new RuntimeException("Error creating vertex T shader.");
        }

        int fragmentShader = GLES20.glCreateShader(GLES20.GL_FRAGMENT_SHADER);

        if (fragmentShader != 0) {
            // Pass in the shader source.
            GLES20.glShaderSource(fragmentShader, "precision mediump float;       \n"
                    + "uniform sampler2D u_Texture;   \n"
                    + "varying vec4 v_Color;          \n"
                    + "varying vec2 v_TexCoordinate;  \n"
                    + "void main()                    \n"
                    + "{                              \n"
                    + "   gl_FragColor = v_Color;     \n"
                    + "}                              \n");

            // Compile the shader.
            GLES20.glCompileShader(fragmentShader);

            // Get the compilation status.
            final int[] compileStatus = new int[1];
            GLES20.glGetShaderiv(fragmentShader, GLES20.GL_COMPILE_STATUS, compileStatus, 0);

            // If the compilation failed, delete the shader.
            if (compileStatus[0] == GLES20.GL_FALSE) {
                GLES20.glDeleteShader(fragmentShader);
                fragmentShader = 0;
            }
        }

        if (fragmentShader == 0) {
            throw new RuntimeException("Error creating fragment shader.");
        }


        int fragmentShaderT = GLES20.glCreateShader(GLES20.GL_FRAGMENT_SHADER);

        if (fragmentShaderT != 0) {
            // Pass in the shader source.
            GLES20.glShaderSource(fragmentShaderT, fragmentShaderSourceT);

            // Compile the shader.
            GLES20.glCompileShader(fragmentShaderT);

            // Get the compilation status.
            final int[] compileStatus = new int[1];
            GLES20.glGetShaderiv(fragmentShaderT, GLES20.GL_COMPILE_STATUS, compileStatus, 0);

            // If the compilation failed, delete the shader.
            if (compileStatus[0] == GLES20.GL_FALSE) {
                GLES20.glDeleteShader(fragmentShaderT);
                fragmentShaderT = 0;
            }
        }

        if (fragmentShaderT == 0) {
            throw new RuntimeException("Error creating fragment shader T.");
        }

        // point shaders for the line program
        final String pointVertexShaderSource = RawResourceReader.readText(context, R.raw.point_vertex_shader);
        final String pointFragmentShaderSource = RawResourceReader.readText(context, R.raw.point_fragment_shader);

        final int pointVertexShader = ShaderProgramUtil.compileShader(GLES20.GL_VERTEX_SHADER, pointVertexShaderSource);
        final int pointFragmentShader = ShaderProgramUtil.compileShader(GLES20.GL_FRAGMENT_SHADER, pointFragmentShaderSource);

        // program that draws line segments
        int programHandle = ShaderProgramUtil.linkProgram(pointVertexShader, pointFragmentShader,
                new String[]{"a_Position", "a_Color"});

        // A link result of 0 is treated as failure and stops setup with an exception.
        if (programHandle != 0) {
            program = programHandle;
        } else {
            throw new RuntimeException("Error creating program.");
        }
        mvpHandle = GLES20.glGetUniformLocation(program, "u_MVPMatrix");
        positionHandle = GLES20.glGetAttribLocation(program, "a_Position");
        colorHandle = GLES20.glGetAttribLocation(program, "a_Color");

        // program that draws textured objects
        int programHandleT = ShaderProgramUtil.linkProgram(vertexShaderT, fragmentShaderT,
                new String[]{"a_Position", "a_Color", "a_Normal", "a_TexCoordinate"});

        if (programHandleT != 0) {
            programT = programHandleT;
        } else {
            throw new RuntimeException("Error creating program T.");
        }

        // A name not present in the linked shaders yields -1 from these lookups.
        mvpHandleT = GLES20.glGetUniformLocation(programT, "u_MVPMatrix");
        mvMatrixHandleT = GLES20.glGetUniformLocation(programT, "u_MVMatrix");
        positionHandleT = GLES20.glGetAttribLocation(programT, "a_Position");
        colorHandleT = GLES20.glGetAttribLocation(programT, "a_Color");
        normalHandle = GLES20.glGetAttribLocation(programT, "a_Normal");
        textureUniformHandleT = GLES20.glGetUniformLocation(programT, "u_Texture");
        texCoordHandleT = GLES20.glGetAttribLocation(programT, "a_TexCoordinate");

        // Use blending to support transparency
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
    }
}

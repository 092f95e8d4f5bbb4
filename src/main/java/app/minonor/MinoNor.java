/*
 * Places one solar-system body on the sky view in two ways: as a textured quad drawn with OpenGL
 * ES 2.0, and as a transparent button and outlined name label that float over the GL view. The
 * body's direction comes from yaw, scaled to degrees by PLANET_ROT_SCALE, and pitch, on a sphere
 * of radius 10 around the viewer; updateMesh and updatePosition both build the same rotation from
 * them. updateMesh must run on the GL thread and upload the vertex buffer before draw can use
 * bufferId, and texture must be set from outside, or draw does nothing. updatePosition projects
 * the direction each frame, then attaches or detaches the button and label on activity.mainLayout.
 * bindClickListener must be called once for taps to open the info dialog.
 */
package app.minonor;

import android.content.Context;
import android.graphics.Color;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.lordenor.starhoppers3.R;

import app.astronomy.SkyCalculator;
import gov.lordenor.android.hk.MainActivity;
import gov.lordenor.android.hk.OutlineTextView;
import locale.LocaleHelper;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

import static android.opengl.GLES20.*;

public class MinoNor {

    /**
     * Clip-space result of projecting the body's centre, reused on every updatePosition call.
     */
    private float[] screenPos = new float[4];

    /**
     * Clip-space result for the label anchor, which is turned 2 degrees further in yaw and in
     * pitch than the body.
     */
    private float[] targetScreenPos = new float[4];
    // label, for planet
    public MainActivity activity;
    public OutlineTextView label;
    public Button button;
    public float yaw;
    public float pitch;
    private String text;
    public String nameEn;
    public String nameZh;
    public String detailEn;
    public String detailZh;
    public boolean nightMode = false;

    public int planetIndex;


    // planet texture quad
    public int texture = -1;
    private FloatBuffer vertexBuffer;
    private int bufferId;
    /**
     * Scratch output for each rotated corner in updateMesh, overwritten on each of the four loop
     * passes.
     */
    private float[] anchorPos = { 0, 0, 0, 0 };

    // vertex layout: position, normal, texture coordinate
    private static final int mPosDataSize = 3;
    private static final int mNorDataSize = 3;
    private static final int mTexDataSize = 2;

    // four texture coordinates per planet index, in triangle strip order
    private static final float[][] texCoords = {
            // sun
            { 0.0f, 0.0f }, { 0.390625f, 0.0f }, { 0.0f, 0.390625f }, { 0.390625f, 0.390625f },
            // moon, replaced by the moon age cell in updateMesh
            { 0.0f, 0.0f }, { 0.0f, 0.0f }, { 0.0f, 0.0f }, { 0.0f, 0.0f },
            { 0.0f, 0.390625f }, { 0.1953125f, 0.390625f }, { 0.0f, 0.78125f }, { 0.1953125f, 0.78125f },
            { 0.1953125f, 0.390625f }, { 0.390625f, 0.390625f }, { 0.1953125f, 0.78125f }, { 0.390625f, 0.78125f },
            { 0.390625f, 0.0f }, { 0.5859375f, 0.0f }, { 0.390625f, 0.390625f }, { 0.5859375f, 0.390625f },
            { 0.390625f, 0.390625f }, { 0.5859375f, 0.390625f }, { 0.390625f, 0.78125f }, { 0.5859375f, 0.78125f },
            { 0.5859375f, 0.0f }, { 1.0f, 0.0f }, { 0.5859375f, 0.390625f }, { 1.0f, 0.390625f },
            { 0.5859375f, 0.390625f }, { 0.78125f, 0.390625f }, { 0.5859375f, 0.78125f }, { 0.78125f, 0.78125f },
            { 0.78125f, 0.390625f }, { 1.0f, 0.390625f }, { 0.78125f, 0.78125f }, { 1.0f, 0.78125f },
            { 0.0f, 0.0f }, { 0.0f, 0.0f }, { 0.0f, 0.0f }, { 0.0f, 0.0f } };

    /**
     * Only builds the views; nothing is attached to mainLayout until updatePosition finds the body
     * on screen. The default planetIndex of 1 takes the moon-age branch in updateMesh, so a
     * non-null SkyCalculator is needed there unless the index is changed first.
     */
    public MinoNor(MainActivity act) {

        activity = act;
        label = new OutlineTextView(activity);
        label.setTextAppearance(R.style.ui_font_style);

        button = new Button(activity);
        // The button is a fixed 150 x 150 touch area, and updatePosition centres it by subtracting
        // half of each side.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(150, 150);
        button.setBackgroundColor(Color.TRANSPARENT);
        button.setLayoutParams(params);
        text = "";
        yaw = 0.f;
        pitch = 0.f;
        planetIndex = 1;
    }

    /**
     * The dialog key adds 1 to the index, so planetIndex 0 gives "planet_en_1" or
     * "planet_zh_TW_1". Any language other than the English constant falls to the Chinese name and
     * detail.
     */
    public void bindClickListener() {
        button.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (activity.localeHelper.getLanguage().equals(LocaleHelper.ENGLISH)) {
                    activity.showStarDialog(nameEn, detailEn, "planet_en_" + (planetIndex+1));
                } else {
                    activity.showStarDialog(nameZh, detailZh, "planet_zh_TW_" + (planetIndex+1));
                }

            }
        });
    }

    /**
     * Writes four interleaved vertices of 8 floats each (XYZ, normal, UV) in triangle-strip order:
     * bottom-left, bottom-right, top-left, top-right. Each corner is rotated like the body's
     * centre, so the quad faces the viewer at distance 10. planetIndex selects a row of four
     * entries in texCoords; only indices 0 to 9 have rows.
     */
    public void updateMesh(SkyCalculator skyCalc) {

        // ---------------------------planet texture
        float[] verts = new float[8 * 4];
        // w = 1 marks each corner as a point, as multiplyMV expects.
        float ax = 0, ay = 0, az = 0, aw = 1.0f;
        // Matches the z of -10 used for every corner, so dividing a corner by -r gives a normal
        // pointing back at the viewer, close to unit length.
        float r = 10.0f;

        int iv = 0;

        for (int i = 0; i < 4; i++) {

            // Set initial XYZ coords of the vertexes in "anchor" space
            if (planetIndex == 0) {
                // sun, 4 x 2 quad
                switch (i) {
                case 0:
                    ax = -0.5f * 4.f;
                    ay = -0.5f * 2.f;
                    az = -10.0f;
                    break;
                case 1: // right
                    ax = 0.5f * 4.f;
                    ay = -0.5f * 2.f;
                    az = -10.0f;
                    break;
                case 2: // left
                    ax = -0.5f * 4.f;
                    ay = 0.5f * 2.f;
                    az = -10.0f;// z>near plane
                    break;
                case 3:
                    ax = 0.5f * 4.f;
                    ay = 0.5f * 2.f;
                    az = -10.0f;
                    break;
                }
            } else if (planetIndex == 6) {
                // 2 x 1 quad
                switch (i) {
                case 0:
                    ax = -0.5f * 2.f;
                    ay = -0.5f * 1.f;
                    az = -10.0f;
                    break;
                case 1: // right
                    ax = 0.5f * 2.f;
                    ay = -0.5f * 1.f;
                    az = -10.0f;
                    break;
                case 2: // left
                    ax = -0.5f * 2.f;
                    ay = 0.5f * 1.f;
                    az = -10.0f;// z>near plane
                    break;
                case 3:
                    ax = 0.5f * 2.f;
                    ay = 0.5f * 1.f;
                    az = -10.0f;
                    break;
                }

            } else {
                // others
                switch (i) {
                case 0:
                    ax = -0.5f * 1.f;
                    ay = -0.5f * 1.f;
                    az = -10.0f;
                    break;
                case 1: // right
                    ax = 0.5f * 1.f;
                    ay = -0.5f * 1.f;
                    az = -10.0f;
                    break;
                case 2: // left
                    ax = -0.5f * 1.f;
                    ay = 0.5f * 1.f;
                    az = -10.0f;// z>near plane
                    break;
                case 3:
                    ax = 0.5f * 1.f;
                    ay = 0.5f * 1.f;
                    az = -10.0f;
                    break;
                }
            }
            float[] modelPos = { ax, ay, az, aw };
            float[] anchorMat = new float[16];
            Matrix.setIdentityM(anchorMat, 0);
            // rotateM post-multiplies, so the corner is tilted by pitch about X first and then
            // turned about Y. For example, yaw 2 turns it 30 degrees.
            Matrix.rotateM(anchorMat, 0, yaw * PLANET_ROT_SCALE, 0, 1, 0);
            Matrix.rotateM(anchorMat, 0, pitch, 1, 0, 0);
            Matrix.multiplyMV(anchorPos, 0, anchorMat, 0, modelPos, 0);
            // 360 planet
            verts[iv++] = anchorPos[0]; // X
            verts[iv++] = anchorPos[1]; // Y
            verts[iv++] = anchorPos[2]; // Z
            verts[iv++] = anchorPos[0] / -r; // norX
            verts[iv++] = anchorPos[1] / -r; // norY;
            verts[iv++] = anchorPos[2] / -r; // norZ;
            verts[iv++] = texCoords[planetIndex * 4 + i][0]; // U
            verts[iv++] = texCoords[planetIndex * 4 + i][1]; // V

            // The moon's texCoords row is all zeros, so this overwrites the U and V just written
            // with one column of a strip 2048 texels wide, where each cell is 50 texels.
            if (planetIndex == 1) {
                // moon: pick the cell for the current moon age
                float age = Math.round(skyCalc.moonAge);
                float[][] moonTexCoords = {
                        { age * 50f / 2048f, 0 }, { (age + 1.0f) * 50f / 2048f, 0 },
                        { age * 50f / 2048f, 0.78125f }, { (age + 1.0f) * 50f / 2048f, 0.78125f } };
                float[] current = moonTexCoords[i];
                verts[iv - 2] = current[0];
                verts[iv - 1] = current[1];
            }
        }

        // Get the float byte count, then get a native buffer of that
        // size, in case it's different from the JVM size
        ByteBuffer triangleBuffer = ByteBuffer.allocateDirect(verts.length * 4);

        // Receives the new buffer name from glGenBuffers.
        int[] buffers = new int[1];

        // OpenGL reads the bytes in the device's own order, so the direct buffer must match it
        // before floats are written.
        triangleBuffer.order(ByteOrder.nativeOrder()); // BE, LE
        // Copy our floats into it
        vertexBuffer = triangleBuffer.asFloatBuffer();
        vertexBuffer.put(verts);
        // glBufferData reads from the buffer's current position, and put has left it at the end,
        // so it is rewound first.
        vertexBuffer.position(0);
        // ah, now how about hooking up our OpenGL ES array buffers;
        // first ask OpenGL to generate one for use
        glGenBuffers(1, buffers, 0);
        glBindBuffer(GL_ARRAY_BUFFER, buffers[0]);
        // 32 floats times 4 bytes gives 128 bytes, uploaded once as static data.
        glBufferData(GL_ARRAY_BUFFER, vertexBuffer.capacity() * 4, vertexBuffer, GL_STATIC_DRAW);
        // Always a good idea to break a binding
        glBindBuffer(GL_ARRAY_BUFFER, 0);
        // Replaces the stored name on every call; draw binds whichever buffer was made last.
        bufferId = buffers[0];
    }

    /**
     * Turns one unit of yaw into 15 degrees about the vertical axis.
     */
    private static final float PLANET_ROT_SCALE = 15.f;

    /**
     * Projects the body's centre and the label anchor separately, so either view can show while
     * the other is hidden. The 1.2 limit in normalised device coordinates keeps a view placed
     * until its point is 20 percent past an edge.
     */
    public void updatePosition(float[] viewProjMatrix, DisplayMetrics displayMetrics, DisplayMetrics realDisplayMetrics,
            float bannerOffset_y) {
        // Solar system 360 planet overlays
        float[] modelPos = { 0.0f, 0.0f, 0.0f, 1.0f };
        float[] modelMat = new float[16];
        modelPos[2] = -10.0f;
        Matrix.setIdentityM(modelMat, 0);
        Matrix.rotateM(modelMat, 0, yaw * PLANET_ROT_SCALE, 0, 1, 0);
        Matrix.rotateM(modelMat, 0, pitch, 1, 0, 0);
        Matrix.multiplyMV(modelPos, 0, modelMat, 0, modelPos, 0);
        // viewProjMatrix must map the rotated direction straight to clip space; screenPos[2] > 0 below keeps
        // only points in front of the viewer.
        Matrix.multiplyMV(screenPos, 0, viewProjMatrix, 0, modelPos, 0);
        // Project using the projection matrix
        if (Math.abs(screenPos[0] / screenPos[3]) < 1.2 && Math.abs(screenPos[1] / screenPos[3]) < 1.2
                && screenPos[2] > 0) {
            // Get the coordinates on the screen
            button.setX(
                    (screenPos[0] / screenPos[3] + 1) * displayMetrics.widthPixels / 2 - button.getLayoutParams().width / 2);
            // The Y offset takes realDisplayMetrics's height away from displayMetrics's height less the
            // banner, then maps NDC y, which points up, onto realDisplayMetrics's height.
            button.setY(-realDisplayMetrics.heightPixels + (displayMetrics.heightPixels - bannerOffset_y)
                    + (1 - screenPos[1] / screenPos[3]) * realDisplayMetrics.heightPixels / 2 - button.getLayoutParams().height / 2);

            // Adding a view that already has a parent throws, so the view is added only when
            // detached. Index 2 puts it at child position 2, which needs at least two children
            // already in mainLayout.
            if (button.getParent() == null) {
                activity.mainLayout.addView(button, 2);
            }
        } else {
            if (button.getParent() != null) {
                activity.mainLayout.removeView(button);
            }
        }


        // the label sits slightly offset from the planet
        float[] target = { 0.f, 0.f, 0.f, 1.f };
        float[] targetMat = new float[16];
        target[2] = -10.0f;
        Matrix.setIdentityM(targetMat, 0);
        Matrix.rotateM(targetMat, 0, yaw * PLANET_ROT_SCALE + 2f, 0, 1, 0);
        Matrix.rotateM(targetMat, 0, pitch + 2f, 1, 0, 0);
        Matrix.multiplyMV(target, 0, targetMat, 0, target, 0);
        Matrix.multiplyMV(targetScreenPos, 0, viewProjMatrix, 0, target, 0);
        if (Math.abs(targetScreenPos[0] / targetScreenPos[3]) < 1.2
                && Math.abs(targetScreenPos[1] / targetScreenPos[3]) < 1.2 && targetScreenPos[2] > 0) {
            // Uses planetIndex as the view id, so each body's label has a distinct id.
            label.setId(planetIndex);
            // Get the coordinates on the screen
            if( nightMode){
                label.setTextAppearance(R.style.ui_font_style_nightmode);
            } else {
                label.setTextAppearance(R.style.ui_font_style);
            }
            // getWidth and getHeight are 0 until the label has been laid out once, so its first
            // placement is not centred.
            label.setX(
                    (targetScreenPos[0] / targetScreenPos[3] + 1) * displayMetrics.widthPixels / 2 - label.getWidth() / 2);
            label.setY(-realDisplayMetrics.heightPixels + (displayMetrics.heightPixels - bannerOffset_y)
                    + (1 - targetScreenPos[1] / targetScreenPos[3]) * realDisplayMetrics.heightPixels / 2
                    - label.getHeight() / 2);

            // Refreshes the text on each visible frame, so a language switch shows without
            // rebuilding the object.
            updateText();

            if (label.getParent() == null) {
                activity.mainLayout.addView(label, 2);
            }
        } else {
            if (label.getParent() != null) {
                activity.mainLayout.removeView(label);
            }
        }
    }

    /**
     * Removal is posted through viewHandler rather than done in place, so it happens on that
     * handler's thread, after the current call returns.
     */
    public void removeViews() {
        activity.viewHandler.post(new Runnable() {
            public void run() {
                activity.mainLayout.removeView(label);
                activity.mainLayout.removeView(button);
            }
        });
    }

    /**
     * texture -1 means no texture has been assigned yet, and then nothing is drawn. The three
     * attributes share one 32-byte stride and start at byte offsets 0, 12 and 24, matching the
     * layout from updateMesh.
     */
    public void draw(GL10 gl, Context context, int mPositionHandle, int mTextureUniformHandle, int mNormalHandle,
            int mTextureDataHandle, int mTextureCoordinateHandle) {
        if (this.texture != -1) {
            // Set the active texture unit to texture unit 0.
            glActiveTexture(GL_TEXTURE0);
            // Bind the texture to this unit.
            glBindTexture(GL_TEXTURE_2D, this.texture);
            // Tell the texture uniform sampler to use this texture in the shader by binding to texture unit 0.
            glUniform1i(mTextureUniformHandle, 0);

            glBindBuffer(GL_ARRAY_BUFFER, bufferId);

            // vertex coordinate to the shader program.
            glEnableVertexAttribArray(mPositionHandle);
            int stride = mPosDataSize + mNorDataSize + mTexDataSize;
            glVertexAttribPointer(mPositionHandle, mPosDataSize, GLES20.GL_FLOAT, false, stride * 4, 0 * 4);

            // normal
            glEnableVertexAttribArray(mNormalHandle);
            glVertexAttribPointer(mNormalHandle, mNorDataSize, GLES20.GL_FLOAT, false, stride * 4, 3 * 4);

            // texture
            glEnableVertexAttribArray(mTextureCoordinateHandle);
            glVertexAttribPointer(mTextureCoordinateHandle, mTexDataSize, GLES20.GL_FLOAT, false, stride * 4, 6 * 4);

            // Draw the triangle facets
            glDrawArrays(GL_TRIANGLE_STRIP, 0, 4);
            // Unbinds the array buffer so later draws that pass client-side arrays do not read
            // from this buffer.
            glBindBuffer(GL_ARRAY_BUFFER, 0);
        }

    }

    /**
     * The button's content description follows the same language choice as the label, so
     * accessibility tools read the name shown on screen.
     */
    public void updateText() {

        if (activity.localeHelper.getLanguage().equals(LocaleHelper.ENGLISH)) {
            label.setText(nameEn);
            button.setContentDescription(nameEn);
        } else {
            label.setText(nameZh);
            button.setContentDescription(nameZh);
        }
    }


}

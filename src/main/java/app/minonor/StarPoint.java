package app.minonor;

import android.content.Context;
import android.graphics.Color;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.DisplayMetrics;
import android.widget.TextView;

import android.widget.ImageView;
import com.lordenor.starhoppers3.R;

import gov.lordenor.android.hk.MainActivity;
import gov.lordenor.android.hk.OutlineTextView;
import locale.LocaleHelper;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

import static android.opengl.GLES20.*;

/**
 * A star marker quad with a name label that is created only for a bright star (magnitude under
 * 1.5).
 */
public class StarPoint {

    /**
     * Magnitude sets the size, the atlas row and whether a label exists, with 1.5 as the
     * threshold; colorIndex picks the atlas column.
     */
    public float magnitude, colorIndex;
    public float yaw, pitch;
    private MainActivity activity;
    private float[] modelPos = { 0, 0, 0, 0 };
    private float[] screenPos = { 0, 0, 0, 0 };
    public boolean enabled = true;
    private ImageView icon = null;
    public TextView label = null;
    public String nameEn = "";
    public String nameZh = "";
    public boolean nightMode = false;

    private FloatBuffer vertexBuffer;
    private int bufferId;
    /**
     * -1 means no texture yet, and draw does nothing until it is set.
     */
    public int texture = -1;

    // vertex layout: position, normal, texture coordinate
    private static final int mPosDataSize = 3;
    private static final int mNorDataSize = 3;
    private static final int mTexDataSize = 2;

    public StarPoint(MainActivity act) {
        activity = act;
    }

    /**
     * Builds the quad for the current magnitude and colorIndex and uploads it, replacing the
     * previous GL buffer. It calls GL, so it must run on the thread that owns the GL context.
     */
    public void updateMesh() {

        // Each vertex holds 8 floats: 3 position, 3 normal and 2 texture, in the order draw reads
        // them.
        float[] verts = new float[8 * 4]; // 4 points
        float ax, ay, az;
        // Normals are the position divided by -r. For example, the quad's z of -10 gives norZ 1,
        // facing back toward the origin.
        float r = 10.0f;
        float scale;
        // Size shrinks as magnitude grows, e.g. magnitude 3 gives (6-3)/12 = 0.25 half-width; at 6
        // and above the quad has no size or is flipped.
        if (this.magnitude >= 1.5f) {
            scale = (6.f - this.magnitude) / 12.0f;
        } else {
            scale = 0.25f;
        }
        // Picks the atlas column from colorIndex in 0.05 steps starting at -0.4, e.g. colorIndex 0.1
        // gives column 10.
        float column = Math.round((colorIndex + 0.4f) / 0.05);

        // texture atlas of 20 x 20 cells in a 1024 x 64 texture
        float texSizeXY = 1024;
        float texUnitX = 20 / texSizeXY;
        // Cells are 20 pixels square; the second row (V from 20/64) is used for near stars.
        float texUnitY = 20 / 64.f;
        // Column 10 starts at U = 10 * 20 / 1024, about 0.195.
        float texSX = column * texUnitX;
        float texSY = 0;
        // The same 1.5 threshold that fixes the size at 0.25 also picks the second atlas row.
        if (this.magnitude < 1.5f) {
            texSY += texUnitY;
        } else {
            texSY = 0;
        }

        int iv = 0;
        // The order (-,-), (+,-), (-,+), (+,+) suits GL_TRIANGLE_STRIP in draw: triangles 0-1-2
        // and 1-2-3 cover the quad.
        for (int i = 0; i < 4; i++) {
            // Set initial XYZ coords of the vertexes in "anchor" space
            switch (i) {
            case 0:
                ax = ay = -scale;
                az = -10.0f;
                verts[i * 8 + 6] = texSX;
                verts[i * 8 + 7] = texSY;
                break;
            case 1: // right
                ax = scale;
                ay = -scale;
                az = -10.0f;
                verts[i * 8 + 6] = texSX + texUnitX;
                verts[i * 8 + 7] = texSY;
                break;
            case 2: // left
                ax = -scale;
                ay = scale;
                az = -10.0f; // z>near plane
                verts[i * 8 + 6] = texSX;
                verts[i * 8 + 7] = texSY + texUnitY;
                break;
            case 3:
                ax = scale;
                ay = scale;
                az = -10.0f;
                verts[i * 8 + 6] = texSX + texUnitX;
                verts[i * 8 + 7] = texSY + texUnitY;
                break;
            default:
                ax = ay = az = 0.0f;
            }
            // update modelPos
            this.modelPos[0] = ax;
            this.modelPos[1] = ay;

            verts[iv++] = this.modelPos[0]; // X
            verts[iv++] = this.modelPos[1]; // Y
            verts[iv++] = az; // Z
            verts[iv++] = this.modelPos[0] / -r; // norX
            verts[iv++] = this.modelPos[1] / -r; // norY;
            verts[iv++] = az / -r; // norZ;
            // Skips the UVs set in the switch above, so each vertex stays at 8 floats.
            iv += 2; // texture coordinates already written
        }

        // Get the float byte count, then get a native buffer of that
        // size, in case it's different from the JVM size
        ByteBuffer triangleBuffer = ByteBuffer.allocateDirect(verts.length * 4);

        int[] buffers = new int[] { bufferId };

        triangleBuffer.order(ByteOrder.nativeOrder()); // BE, LE
        // Copy our floats into it
        vertexBuffer = triangleBuffer.asFloatBuffer();
        vertexBuffer.put(verts);
        vertexBuffer.position(0);

        // ah, now how about hooking up our OpenGL ES array buffers;
        // first free the previous one (id 0 on the first call is ignored), then ask OpenGL to
        // generate one for use
        glDeleteBuffers(1, buffers, 0);
        glGenBuffers(1, buffers, 0);
        glBindBuffer(GL_ARRAY_BUFFER, buffers[0]);
        glBufferData(GL_ARRAY_BUFFER, vertexBuffer.capacity() * 4, vertexBuffer, GL_STATIC_DRAW);
        // Always a good idea to break a binding
        glBindBuffer(GL_ARRAY_BUFFER, 0);
        // draw binds this id, so it must name the buffer just filled.
        this.bufferId = buffers[0];
    }

    /**
     * Puts the star at distance 10 on -Z, then turns it. rotateM multiplies on the right, so pitch
     * (degrees about X) acts on the point before yaw about Y. For example, yaw 6 turns 90 degrees.
     */
    public void updateModelPos() {
        float[] modelMat = new float[16];
        modelPos[0] = 0;
        modelPos[1] = 0;
        modelPos[2] = -10.0f;
        modelPos[3] = 1.0f;
        Matrix.setIdentityM(modelMat, 0);
        // Uses the same 15-degree yaw unit as MinoNor.
        Matrix.rotateM(modelMat, 0, this.yaw * 15.f, 0, 1, 0);
        Matrix.rotateM(modelMat, 0, this.pitch, 1, 0, 0);
        Matrix.multiplyMV(modelPos, 0, modelMat, 0, modelPos, 0);
    }

    /**
     * Leaves clip coordinates; callers divide x and y by screenPos[3] to get -1..1 across the
     * screen.
     */
    public void updateScreenPos(float[] viewProjMatrix) {
        // Project using the projection matrix
        Matrix.multiplyMV(screenPos, 0, viewProjMatrix, 0, modelPos, 0);

    }

    public void draw(GL10 gl, Context context, int mPositionHandle, int mTextureUniformHandle, int mNormalHandle,
            int mTextureDataHandle, int mTextureCoordinateHandle) {
        if (this.texture != -1) {
            // Set the active texture unit to texture unit 0.
            glActiveTexture(GL_TEXTURE0);
            // Bind the texture to this unit.
            glBindTexture(GL_TEXTURE_2D, this.texture);
            glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR);
            // Tell the texture uniform sampler to use this texture in the
            // shader by binding to texture unit 0.
            glUniform1i(mTextureUniformHandle, 0);
            glBindBuffer(GL_ARRAY_BUFFER, bufferId);
            // vertex coordinate to the shader program.
            glEnableVertexAttribArray(mPositionHandle);
            // 8 floats give a 32-byte stride. Normals start at byte 12 and texture coordinates at
            // byte 24, matching updateMesh.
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
            glBindBuffer(GL_ARRAY_BUFFER, 0);
        }
    }

    /**
     * Does nothing for magnitude 1.5 or more, so a label already attached stays where it last was.
     */
    public void updatePosition(float[] viewProjMatrix, DisplayMetrics displayMetrics, DisplayMetrics realDisplayMetrics,
            float bannerOffset_y) {

        if (magnitude < 1.5f) {
            if (this.label == null) {
                // Created once and kept, so later calls reuse the same view.
                label = new OutlineTextView(activity);
                label.setBackgroundColor(Color.TRANSPARENT); // disable border
            }
            // Text and model position are refreshed only when there is a name; otherwise modelPos
            // keeps its last value.
            if (magnitude < 1.5f && this.label != null && (nameEn.length() > 0 || nameZh.length() > 0)) {
                if (this.label == null) {
                    label = new TextView(activity);
                }
                if( nightMode ){
                    label.setTextAppearance(R.style.ui_font_style_nightmode);
                } else {
                    label.setTextAppearance(R.style.ui_font_style);
                }
                updateText();
                updateModelPos();
            }
            if (this.label != null) {
                updateScreenPos(viewProjMatrix);
                // Unlike MinoNor the bound here is 1, so a label is dropped as soon as its
                // point leaves the screen.
                if (Math.abs(screenPos[0] / screenPos[3]) < 1 && Math.abs(screenPos[1] / screenPos[3]) < 1
                        && screenPos[2] > 0) {
                    // Get the coordinates on the screen
                    label.setX((screenPos[0] / screenPos[3] + 1) * displayMetrics.widthPixels / 2 + 1);
                    if (nameEn.equals("alpha2 Cen")) {
                        // This one star is placed on displayMetrics alone, without the banner term,
                        // and offset by the label's width instead of its height.
                        label.setY((1 - screenPos[1] / screenPos[3]) * displayMetrics.heightPixels / 2 - label.getWidth() / 2);
                    } else {
                        // Screen Y grows downward, hence 1 - y. For example, real height 2400,
                        // display height 2280, no banner and y 0 give -2400 + 2280 + 1200 = 1080,
                        // less half the label height.
                        label.setY(-realDisplayMetrics.heightPixels + (displayMetrics.heightPixels - bannerOffset_y)
                                + (1 - screenPos[1] / screenPos[3]) * realDisplayMetrics.heightPixels / 2 - label.getHeight() / 2);
                    }
                    // Update the parent view if needed
                    if (label.getParent() == null) {
                        activity.mainLayout.addView(label);
                    }
                } else {
                    if (label.getParent() != null) {
                        activity.mainLayout.removeView(label);
                    }
                }
            }
        }
    }

    /**
     * The language is checked on every call, so calling this again after a language change
     * relabels the star.
     */
    public void updateText() {
        if (this.label != null) {
            if (activity.localeHelper.getLanguage().equals(LocaleHelper.ENGLISH)) {
                // Only the text before the first ';' is shown; a name with no ';' is shown whole.
                label.setText(nameEn.split(";")[0]);
            } else {
                label.setText(nameZh.split(";")[0]);
            }
        }
    }
}

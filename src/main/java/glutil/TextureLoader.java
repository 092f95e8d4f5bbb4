/*
 * Creates one GL texture name, decodes a drawable at its stored pixel size and uploads it with
 * linear filtering. It must run on a thread that has a current GL context.
 */
package glutil;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;

public class TextureLoader {

	/**
	 * Uploads the drawable as a GL texture and returns its name; -1 if none could be made.
	 */
	public static int loadTexture(Context context, int drawableId) {
		int[] texture = new int[1];
		GLES20.glGenTextures(1, texture, 0);
		if (texture[0] == 0) {
			return -1;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Turning inScaled off keeps the bitmap's pixel size unscaled by screen density.
		options.inScaled = false;
		Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), drawableId, options);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture[0]);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		// If decoding fails, the texture name is still returned, but no image is uploaded to it.
		if (bitmap != null) {
			GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
			bitmap.recycle();
		}
		return texture[0];
	}
}

package app.minonor;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * Holds one two-point line as a GL buffer, with each vertex stored as 3 position floats followed
 * by 4 color floats (7 floats, 28 bytes).
 */
public class LineSegmentBuffer
{
	private int bufferId;
	private FloatBuffer vertexBuffer;
	public float[] colors;
	public float[] positions;

	
	/**
	 * Both ends start at the origin in opaque white. Callers overwrite positions and colors before
	 * upload.
	 */
	public LineSegmentBuffer()
	{
		float[] temp_colors = {1.0f, 1.0f, 1.0f, 1.0f,  1.0f, 1.0f, 1.0f, 1.0f};
		float[] temp_positions = {0.0f, 0.0f, 0.0f,  0.0f, 0.0f, 0.0f};
		colors = temp_colors;
		positions = temp_positions;
	}
	
	/**
	 * Interleaves positions and colors and copies them into a new GL buffer. The vertex count
	 * comes from positions.length / 3, so colors must hold 4 floats for each of those vertices.
	 * Each call frees the previous buffer before generating a new one.
	 */
	public void upload(int mPositionHandle, int mColorHandle)
	{
		float[] VertexArray = new float[positions.length + colors.length];
		for(int i = 0; i < positions.length / 3; i++)
		{
			for(int x = 0; x < 3; x++)
			{
				VertexArray[i * 7 + x] = positions[i * 3 + x];
			}
			for(int x = 0; x < 4; x++)
			{
				VertexArray[i * 7 + 3 + x] = colors[i * 4 + x];
			}
		}
		
		ByteBuffer bb = ByteBuffer.allocateDirect(VertexArray.length * 4);
        bb.order(ByteOrder.nativeOrder());
		vertexBuffer = bb.asFloatBuffer();
        vertexBuffer.put(VertexArray);
        vertexBuffer.position(0);
        
        int[] temp_bufferId = new int[] { bufferId };
        // On the first call the id is still 0, which glDeleteBuffers ignores.
        GLES20.glDeleteBuffers(1, temp_bufferId, 0);
        GLES20.glGenBuffers(1, temp_bufferId, 0);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, temp_bufferId[0]);
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, vertexBuffer.capacity() * 4,
                            vertexBuffer, GLES20.GL_STATIC_DRAW);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        bufferId = temp_bufferId[0];
	}
	
	public void draw(GL10 gl, int mPositionHandle, int mColorHandle)
	{
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, bufferId);
		  
        GLES20.glEnableVertexAttribArray(mPositionHandle);
        GLES20.glVertexAttribPointer(mPositionHandle, 3, GLES20.GL_FLOAT, false,
        		7 * 4, 0);		
        GLES20.glEnableVertexAttribArray(mColorHandle);
	    // The color offset of 12 bytes skips the 3 position floats.
	    GLES20.glVertexAttribPointer(mColorHandle, 4, GLES20.GL_FLOAT, false,
	    		7 * 4, 3 * 4);	
        // This draws a fixed 2 vertices, matching the default arrays.
        GLES20.glDrawArrays(GLES20.GL_LINES, 0, 2);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);

	}
}

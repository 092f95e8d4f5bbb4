/*
 * Collects vertices as separate position (3 floats) and color (4 floats) arrays, interleaves them
 * into one static GL array buffer in upload, and draws that buffer as a line loop, a triangle fan
 * or a triangle strip. Every draw uses positions.size() as its vertex count. Upload must therefore
 * follow any change to the lists, or the count will not match the buffer.
 */
package app.minonor;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

public class VertexArrayMesh
{
	private FloatBuffer vertexBuffer;
	public ArrayList<float[]> colors = new ArrayList<float[]>();
	public ArrayList<float[]> positions = new ArrayList<float[]>();
	/**
	 * -1 until the first upload; bufferIdHolder keeps the current GL name so the next upload can
	 * delete it.
	 */
	private int bufferId = -1;
	private int[] bufferIdHolder = new int[1];	
	
	public VertexArrayMesh()
	{

	}
	
	/**
	 * Each position needs a color at the same index; extra colors only add trailing zeros to the
	 * array. The two handles are not read here.
	 */
	public void upload(int mPositionHandle, int mColorHandle)
	{
		float[] VertexArray = new float[colors.size() * 4 + positions.size() * 3];
		for(int i = 0; i < positions.size(); i++)
		{
			for(int x = 0; x < 3; x++)
			{
				VertexArray[i * 7 + x] = positions.get(i)[x];
			}
			for(int x = 0; x < 4; x++)
			{
				VertexArray[i * 7 + 3 + x] = colors.get(i)[x];
			}
		}
        
        // On the first call the holder still holds 0, which glDeleteBuffers ignores.
        GLES20.glDeleteBuffers(1, bufferIdHolder, 0);
		
		ByteBuffer bb = ByteBuffer.allocateDirect(VertexArray.length * 4);
        bb.order(ByteOrder.nativeOrder());
		vertexBuffer = bb.asFloatBuffer();
        vertexBuffer.put(VertexArray);
        vertexBuffer.position(0);
        
        GLES20.glGenBuffers(1, bufferIdHolder, 0);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, bufferIdHolder[0]);
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, vertexBuffer.capacity() * 4,
                            vertexBuffer, GLES20.GL_STATIC_DRAW);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        bufferId = bufferIdHolder[0];
	}
	
	public void drawLineLoop(GL10 gl, int mPositionHandle, int mColorHandle)
	{
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, bufferId);
		  
        GLES20.glEnableVertexAttribArray(mPositionHandle);
        // Stride is 28 bytes (7 floats); the color starts 12 bytes in, right after the position.
        GLES20.glVertexAttribPointer(mPositionHandle, 3, GLES20.GL_FLOAT, false,
        		7 * 4, 0);		
        GLES20.glEnableVertexAttribArray(mColorHandle);
	    GLES20.glVertexAttribPointer(mColorHandle, 4, GLES20.GL_FLOAT, false,
	    		7 * 4, 3 * 4);	
        GLES20.glDrawArrays(GLES20.GL_LINE_LOOP, 0, positions.size());
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);

	}
	
	public void drawTriangles(GL10 gl, int mPositionHandle, int mColorHandle)
	{
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, bufferId);
		  
        GLES20.glEnableVertexAttribArray(mPositionHandle);
        GLES20.glVertexAttribPointer(mPositionHandle, 3, GLES20.GL_FLOAT, false,
        		7 * 4, 0);		
        GLES20.glEnableVertexAttribArray(mColorHandle);
	    GLES20.glVertexAttribPointer(mColorHandle, 4, GLES20.GL_FLOAT, false,
	    		7 * 4, 3 * 4);	
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, positions.size());
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
	}
	
	public void drawTriangleStrip(GL10 gl, int mPositionHandle, int mColorHandle)
	{
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, bufferId);
		  
        GLES20.glEnableVertexAttribArray(mPositionHandle);
        GLES20.glVertexAttribPointer(mPositionHandle, 3, GLES20.GL_FLOAT, false,
        		7 * 4, 0);		
        GLES20.glEnableVertexAttribArray(mColorHandle);
	    GLES20.glVertexAttribPointer(mColorHandle, 4, GLES20.GL_FLOAT, false,
	    		7 * 4, 3 * 4);	
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, positions.size());
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
	}
}

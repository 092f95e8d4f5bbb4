/*
 * Positions a label and an icon for one point on a sphere of radius 10 around the origin. A text
 * view and a transparent 100x100 button view are placed over that point's screen position. A
 * textured grid curved around the point's direction is drawn with GLES20. Callers fill the public
 * strings, angles, spans and flags, then call buildGridMesh once to upload the grid. After that
 * they call updateScreenPosition each frame, which fills starClip and labelClip and moves,
 * attaches or detaches the views, and then draw, which reuses starClip. The icon texture is loaded
 * on the first visible draw and kept until releaseTexture.
 */
package app.minonor;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.LinearLayout;

import com.lordenor.starhoppers3.R;

import gov.lordenor.android.hk.MainActivity;
import gov.lordenor.android.hk.OutlineTextView;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

import glutil.TextureLoader;
import locale.LocaleHelper;

public class StarLabel
{
	public OutlineTextView nameView;
	public OutlineTextView buttonView;
	public MainActivity activity;
	public String primaryName;
	public String secondaryName;
	public String primaryDetail = "";
	public String secondaryDetail = "";
	public String iconName;
	public int labelId;
	public boolean enlarged = false;
	public boolean bold = false;
	/**
	 * Clip-space position of the label anchor, written by updateScreenPosition and divided by its
	 * w component for the on-screen test and the placement of nameView.
	 */
	private float[] labelClip = new float[4];
	/**
	 * GL texture name of the icon; -1 means none is loaded, which lets draw try loading again.
	 */
	private int textureId = -1;
	public boolean forceDraw = false;
	/**
	 * Label anchor angles, used like yaw and tilt: the yaw value is multiplied by 15 before being
	 * used as degrees about the y axis.
	 */
	public float labelPitch = -1.0f;
	public float labelYaw = -1.0f;
	public float roll = 0.0f;
	public float yaw;
	public float tilt;
	private int gridBufferId;
	private FloatBuffer gridFloats;
	/**
	 * Clip-space position of the point at yaw and tilt. Until updateScreenPosition runs it is all
	 * zeros, so the x/w tests in draw compare NaN, fail, and nothing is drawn unless forceDraw is
	 * set.
	 */
	private float[] starClip = new float[4];
	/**
	 * Total grid width; buildGridMesh multiplies it by 15 to get degrees, while verticalSpan is
	 * used as degrees directly.
	 */
	public float horizontalSpan;
	public float verticalSpan;
	public String primaryInfo;
	public String secondaryInfo;
	public boolean nightMode;

	
	/**
	 * Creates both views without attaching them; updateScreenPosition adds them to
	 * activity.mainLayout when on screen, and clicks work only after bindClickListeners.
	 */
	public StarLabel(MainActivity mainActivity)
	{
		activity = mainActivity;
		
        nameView = new OutlineTextView(activity);
        nameView.setTextAppearance(activity, R.style.ui_constellation_nameLabel);
        
        buttonView = new OutlineTextView(activity);
        LinearLayout.LayoutParams buttonparams = new LinearLayout.LayoutParams(100, 100);
        buttonView.setBackgroundColor(Color.TRANSPARENT);
        buttonView.setLayoutParams(buttonparams);
        
	}
	
	public void bindClickListeners()
	{
		buttonView.setOnClickListener(new View.OnClickListener(){
			@Override public void onClick(View v)
			{
				// English needs primary name and info both non-empty; otherwise the secondary pair
				// is tried, so an English user gets the secondary dialog when primaryInfo is
				// empty. All four strings must be non-null at click time because length() is
				// called on them.
				boolean english = activity.localeHelper.getLanguage().equals(LocaleHelper.ENGLISH) &&
	                	primaryName.length() > 0 && primaryInfo.length() > 0;

	            boolean chinese = !english && secondaryName.length() > 0 &&
	                	secondaryInfo.length() > 0;
	            
	            if(english)
	            {
	                activity.showStarDialog(
                		primaryName, primaryInfo, primaryDetail);                
	            }
	            else if(chinese)
	            {
	                activity.showStarDialog(
	                		secondaryName, secondaryInfo, secondaryDetail);  
	            }
			}
        });
		
		// Same selection as the button listener, so tapping the text or the button opens the same
		// dialog.
		nameView.setOnClickListener(new View.OnClickListener(){
			@Override public void onClick(View v)
			{
				boolean english = activity.localeHelper.getLanguage().equals(LocaleHelper.ENGLISH) &&
	                	primaryName.length() > 0 && primaryInfo.length() > 0;

	            boolean chinese = !english && secondaryName.length() > 0 &&
	                	secondaryInfo.length() > 0;
	            
	            if(english)
	            {
	                activity.showStarDialog(
                		primaryName, primaryInfo, primaryDetail);                
	            }
	            else if(chinese)
	            {
	                activity.showStarDialog(
	                		secondaryName, secondaryInfo, secondaryDetail);  
	            }
			}
        });
	}
	
	/**
	 * Builds 4 rows of 5 columns centred on the yaw/tilt direction and turned by roll, and uploads
	 * them as one GL buffer of 40 vertices. Each row is a triangle strip of 10 vertices that
	 * alternates the top edge (row y) and the bottom edge (row y + 1) of each column.
	 */
	public void buildGridMesh()
	{
		// Angle step between grid lines; four steps cover the grid. Example: horizontalSpan 2 and
		// verticalSpan 8 give steps of 7.5 and 2 degrees, so columns reach ±15 and rows ±4 degrees
		// from the centre.
		float starYaw = this.horizontalSpan * 15 / 4.0f;
		float starTilt = this.verticalSpan / 4.0f;
		// Sized for 40 vertices: 3 floats each for positions and normals, 4 for colors, 2 for UVs.
		float[] TempVertices = new float[120];
		float[] TempNormals = new float[120];
		float[] TempColors = new float[160];
		float[] TempUV = new float[80];
		
		for(int y=0; y<4;y++)
		{
			for(int x=0; x<=4; x++)
			{
				float[] temp_position1 = new float[] { 0.0f, 0.0f, 0.0f, 1.0f};
				temp_position1[2] = -10.0f;	
				float[] temp_rotated = new float[4];
				float[] temp_matrix = new float[16];
				Matrix.setIdentityM(temp_matrix, 0);
				// rotateM post-multiplies, so the point turns first about x by the row offset,
				// then about y by the column offset, then about z by -roll. Offsets (2 - x) run
				// from 2 to -2, which centres the grid.
				Matrix.rotateM(temp_matrix, 0, -this.roll, 0.0f, 0.0f, 1.0f);
				Matrix.rotateM(temp_matrix, 0, (2 - x) * starYaw, 0.0f, 1.0f, 0.0f);
				Matrix.rotateM(temp_matrix, 0, (2 - y) * starTilt, 1.0f, 0.0f, 0.0f);
				Matrix.multiplyMV(temp_rotated, 0, temp_matrix, 0, temp_position1, 0);
				// Second matrix moves the local grid to the point's direction: tilt about x first,
				// then yaw times 15 degrees about y.
				Matrix.setIdentityM(temp_matrix, 0);
				Matrix.rotateM(temp_matrix, 0, yaw * 15, 0.0f, 1.0f, 0.0f);
				Matrix.rotateM(temp_matrix, 0, tilt , 1.0f, 0.0f, 0.0f);
				Matrix.multiplyMV(temp_position1, 0, temp_matrix, 0, temp_rotated, 0);
				
				// Vertex index is (x + y * 5) * 2; the even slot holds row y and the odd slot
				// holds row y + 1.
				TempVertices[(x + y * 5) * 2 * 3 + 0] = temp_position1[0];
				TempVertices[(x + y * 5) * 2 * 3 + 1] = temp_position1[1];
				TempVertices[(x + y * 5) * 2 * 3 + 2] = temp_position1[2];
				
				// Normals point toward the origin. Rotations keep the length of (0, 0, -10), so
				// dist is 10 for both vertices and is reused for the second one.
				float dist = (float)Math.sqrt(temp_position1[0] * temp_position1[0] + temp_position1[1] * temp_position1[1] + temp_position1[2] * temp_position1[2]);
		        TempNormals[(x + y * 5) * 2 * 3 + 0] = -temp_position1[0] / dist;
		        TempNormals[(x + y * 5) * 2 * 3 + 1] = -temp_position1[1] / dist;
		        TempNormals[(x + y * 5) * 2 * 3 + 2] = -temp_position1[2] / dist;
				
		        TempColors[(x + y * 5) * 2 * 4 + 0] = 1.0f;
		        TempColors[(x + y * 5) * 2 * 4 + 1] = 1.0f;
		        TempColors[(x + y * 5) * 2 * 4 + 2] = 1.0f;
		        TempColors[(x + y * 5) * 2 * 4 + 3] = 1.0f;
		        
		        TempUV[(x + y * 5) * 2 * 2 + 0] = x * 0.25f;
		        TempUV[(x + y * 5) * 2 * 2 + 1] = y * 0.25f;
				
		        // Bottom-edge vertex takes the same path with row offset 2 - (y + 1).
		        temp_position1[0] = 0.0f;
				temp_position1[1] = 0.0f;
				temp_position1[2] = -10.0f;	
				temp_position1[3] = 1.0f;
				float[] temp_position3 = new float[4];
				Matrix.setIdentityM(temp_matrix, 0);
				Matrix.rotateM(temp_matrix, 0, -this.roll, 0.0f, 0.0f, 1.0f);
				Matrix.rotateM(temp_matrix, 0, (2 - x) * starYaw, 0.0f, 1.0f, 0.0f);
				Matrix.rotateM(temp_matrix, 0, (2 - (y + 1)) * starTilt, 1.0f, 0.0f, 0.0f);
				Matrix.multiplyMV(temp_position3, 0, temp_matrix, 0, temp_position1, 0);
				Matrix.setIdentityM(temp_matrix, 0);
				Matrix.rotateM(temp_matrix, 0, yaw * 15, 0.0f, 1.0f, 0.0f);
				Matrix.rotateM(temp_matrix, 0, tilt , 1.0f, 0.0f, 0.0f);
				Matrix.multiplyMV(temp_position1, 0, temp_matrix, 0, temp_position3, 0);
				
				TempVertices[(x + y * 5) * 2 * 3 + 3] = temp_position1[0];
				TempVertices[(x + y * 5) * 2 * 3 + 4] = temp_position1[1];
				TempVertices[(x + y * 5) * 2 * 3 + 5] = temp_position1[2];
						
		        TempNormals[(x + y * 5) * 2 * 3 + 3] = -temp_position1[0] / dist;
		        TempNormals[(x + y * 5) * 2 * 3 + 4] = -temp_position1[1] / dist;
		        TempNormals[(x + y * 5) * 2 * 3 + 5] = -temp_position1[2] / dist;
		        
		        TempColors[(x + y * 5) * 2 * 4 + 4] = 1.0f;
		        TempColors[(x + y * 5) * 2 * 4 + 5] = 1.0f;
		        TempColors[(x + y * 5) * 2 * 4 + 6] = 1.0f;
		        TempColors[(x + y * 5) * 2 * 4 + 7] = 1.0f;
		        
		        TempUV[(x + y * 5) * 2 * 2 + 2] = x * 0.25f;
		        TempUV[(x + y * 5) * 2 * 2 + 3] = (y + 1) * 0.25f;
			}
		}
		
		float[] VertexArray = new float[TempVertices.length + TempColors.length + TempNormals.length + TempUV.length];
		
		// Interleaves 12 floats per vertex in the order position, color, normal, UV; the byte
		// offsets 0, 12, 28 and 40 in draw depend on this order.
		for(int i = 0; i < TempVertices.length / 3; i++)
		{
			for(int x = 0; x < 3; x++)
			{
				VertexArray[i * 12 + x] = TempVertices[i * 3 + x];
			}
			for(int x = 0; x < 4; x++)
			{
				VertexArray[i * 12 + 3 + x] = TempColors[i * 4 + x];
			}
			for(int x = 0; x < 3; x++)
			{
				VertexArray[i * 12 + 3 + 4 + x] = TempNormals[i * 3 + x];
			}
			for(int x = 0; x < 2; x++)
			{
				VertexArray[i * 12 + 3 + 4 + 3 + x] = TempUV[i * 2 + x];
			}
		}
		
		// glBufferData needs a direct, native-order buffer; 480 floats make 1920 bytes.
		ByteBuffer bb = ByteBuffer.allocateDirect(VertexArray.length * 4);
        bb.order(ByteOrder.nativeOrder());
		gridFloats = bb.asFloatBuffer();
        gridFloats.put(VertexArray);
        gridFloats.position(0);
        
        int[] temp_bufferId = new int[1];
        GLES20.glGenBuffers(1, temp_bufferId, 0);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, temp_bufferId[0]);
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, gridFloats.capacity() * 4,
        		gridFloats, GLES20.GL_STATIC_DRAW);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        gridBufferId = temp_bufferId[0];
	}
	
	/**
	 * Projects the point and the label anchor with mViewProjectionMatrix, then places buttonView
	 * over the point and nameView over the anchor. Each view is attached or detached by its own
	 * visibility test.
	 */
	public void updateScreenPosition(float[] mViewProjectionMatrix,
										DisplayMetrics displayMetrics,
										DisplayMetrics realDisplayMetrics,
										float labelOffset)
	{
		float[] temp_matrix = new float[16];
		float[] temp_position = new float[] { 0.0f, 0.0f, 0.0f, 1.0f};
		temp_position[2] = -10.0f;
		
		Matrix.setIdentityM(temp_matrix, 0);
		Matrix.rotateM(temp_matrix, 0, yaw * 15, 0.0f, 1.0f, 0.0f);
		Matrix.rotateM(temp_matrix, 0, tilt , 1.0f, 0.0f, 0.0f);
		// The clone gives multiplyMV an input that does not overlap its output, which Android's
		// Matrix requires.
		Matrix.multiplyMV(temp_position, 0, temp_matrix, 0, temp_position.clone(), 0);
		
        Matrix.multiplyMV(starClip, 0, mViewProjectionMatrix, 0, temp_position, 0);
		
		temp_position[0] = 0.0f;
		temp_position[1] = 0.0f;
		temp_position[2] = -10.0f;	
		
		Matrix.setIdentityM(temp_matrix, 0);
		Matrix.rotateM(temp_matrix, 0, labelYaw * 15, 0.0f, 1.0f, 0.0f);
		Matrix.rotateM(temp_matrix, 0, labelPitch, 1.0f, 0.0f, 0.0f);
		Matrix.multiplyMV(temp_position, 0, temp_matrix, 0, temp_position.clone(), 0);
		
        Matrix.multiplyMV(labelClip, 0, mViewProjectionMatrix, 0, temp_position, 0);
        
		// Visible when normalized x and y lie within ±1.4, a margin past the screen edge at ±1,
		// and clip z is positive. Example: x/w of 0 on a 1080-pixel wide screen puts the button's
		// left edge at 540 - 50 = 490.
		if (Math.abs(starClip[0] / starClip[3]) < 1.4 &&
			Math.abs(starClip[1] / starClip[3]) < 1.4 &&
			starClip[2] > 0)
		{       
			buttonView.setX(
				((starClip[0] / starClip[3]) + 1.0f) * displayMetrics.widthPixels / 2.0f
				- buttonView.getLayoutParams().width / 2);

			// NDC y is flipped because screen y grows downward. The result is then shifted by the
			// height difference between the two display metrics and by labelOffset.
			buttonView.setY(
					(1.0f - (starClip[1] / starClip[3]))
					* realDisplayMetrics.heightPixels / 2.0f
					- buttonView.getLayoutParams().height / 2
					- realDisplayMetrics.heightPixels
					+ displayMetrics.heightPixels - labelOffset
				);	
				
	        if(buttonView.getParent() == null)
	        {
	        	// The parent check keeps the view from being added twice; index 2 sets its place
	        	// among mainLayout's children.
	        	activity.mainLayout.addView(buttonView, 2);
	        }
		}
		else
		{
			if(buttonView.getParent() != null)
			{
				activity.mainLayout.removeView(buttonView);
			}
		}
              
        // The style is reapplied on every call, which also resets the text size, so a nightMode
        // change shows on the next update.
        if(this.nightMode)
        {
        	nameView.setTextAppearance(activity, R.style.ui_constellation_nameLabel_nightmode);
        }
        else
        {
	        nameView.setTextAppearance(activity, R.style.ui_constellation_nameLabel);
        }
        // show the label only while it is on screen
		if (Math.abs(labelClip[0] / labelClip[3]) < 1.4  &&
			Math.abs(labelClip[1] / labelClip[3]) < 1.4  &&
			labelClip[2] > 0)
		{
			nameView.setId(labelId);
	              
	        // Reset font style to default, and set it to bold, if flagged.
			nameView.setTypeface(null, Typeface.NORMAL);
	        if(bold) {
	        	nameView.setTypeface(null, Typeface.BOLD);
	        }
	        
			// Because the style above resets the size on each call, 18 applies only while enlarged
			// is set.
			if(enlarged)
			{
				nameView.setTextSize(18);
			}			
		                
	        updateDescriptions();
	        
			// Centres using the view's width from its last layout pass.
			nameView.setX(
				((labelClip[0] / labelClip[3]) + 1.0f) * displayMetrics.widthPixels / 2.0f
				- nameView.getWidth() / 2);

			nameView.setY(
					(1.0f - (labelClip[1] / labelClip[3]))
					* realDisplayMetrics.heightPixels / 2.0f
					- nameView.getHeight() / 2
					- realDisplayMetrics.heightPixels
					+ displayMetrics.heightPixels - labelOffset
				);	
				
	        if(nameView.getParent() == null)
	        {
	        	activity.mainLayout.addView(nameView, 2);
	        }
		}
		else
		{
			if(nameView.getParent() != null)
			{
				activity.mainLayout.removeView(nameView);
			}
		}
	}
	
	/**
	 * Resetting to -1 makes the next visible draw load the icon again, so a nightMode change picks
	 * the other drawable only after this call.
	 */
	public void releaseTexture()
	{
    	if(textureId != -1)
    	{
    		int[] textures = new int[1];
    		textures[0] = textureId;
    		GLES20.glDeleteTextures(1, textures, 0);
    		textureId = -1;
    	}
	}
	
	public void draw(GL10 gl, Context mContext,
						int mPositionHandle, int mColorHandle,
						int mNormalHandle, int mTextureUniformHandle,
						int mTextureCoordinateHandle)
	{
		// The ±1.6 margin is wider than the ±1.4 view test, so the grid keeps drawing a little
		// further past the edge; forceDraw skips the test.
		if (forceDraw || 
		((Math.abs(starClip[0] / starClip[3]) < 1.6) &&
		(Math.abs(starClip[1] / starClip[3]) < 1.6) &&
		(starClip[2] > 0)))
		{
	    	int resourceID = 0;
	    	
	    	// Looks up the icon only while none is loaded; night mode uses iconName plus "_r".
	    	// getIdentifier returns 0 when no such drawable exists, which leaves textureId at -1
	    	// so nothing is drawn.
	    	if(textureId == -1 && iconName.length() > 0)
	    	{
		        if(nightMode)
		        {
		        	resourceID = mContext.getResources().getIdentifier(mContext.getPackageName() + ":drawable/" + iconName + "_r", null, null);
		        }
		        else
		        {
		        	resourceID = mContext.getResources().getIdentifier(mContext.getPackageName() + ":drawable/" + iconName, null, null);
		        }
	    	}
	    	
			if (resourceID != 0) {
	            textureId = TextureLoader.loadTexture(mContext, resourceID);
	        }
			
	    	if(textureId != -1)
	    	{
				// Activate texture unit 0.
           	 	GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		        // Bind the texture.
		        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
		        // Set filtering
		        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		        // Tell the texture uniform sampler to use this texture in the shader by binding to texture unit 0.
		        GLES20.glUniform1i(mTextureUniformHandle, 0);
		        
				GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, gridBufferId);
				  
		        GLES20.glEnableVertexAttribArray(mPositionHandle);
		        GLES20.glVertexAttribPointer(mPositionHandle, 3, GLES20.GL_FLOAT, false,
		        								(3 + 4 + 3 + 2) * 4, 0 * 4);
		        GLES20.glEnableVertexAttribArray(mColorHandle);
			    GLES20.glVertexAttribPointer(mColorHandle, 4, GLES20.GL_FLOAT, false,
			    								(3 + 4 + 3 + 2) * 4, 3 * 4);
			    GLES20.glEnableVertexAttribArray(mNormalHandle);
			    GLES20.glVertexAttribPointer(mNormalHandle, 3, GLES20.GL_FLOAT, false, 
								(3 + 4 + 3 + 2) * 4, (3 + 4) * 4);
	              
			    GLES20.glEnableVertexAttribArray(mTextureCoordinateHandle);
			    GLES20.glVertexAttribPointer(mTextureCoordinateHandle, 2, GLES20.GL_FLOAT, false, 
								(3 + 4 + 3 + 2) * 4, (3 + 4 + 3) * 4);
		        // One strip per row: row q starts at vertex q * 10 and uses 10 vertices, giving 8
		        // triangles.
		        for(int quad = 0; quad < 4; quad++)
		        	GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, quad * (4 + 4 + 2), (4 + 4 + 2));
				GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
	    	}

		}
	}
	
	/**
	 * Uses the primary strings in English and the secondary ones otherwise. The button suffix is
	 * added to the description only when the matching info is non-empty, the same case in which a
	 * click opens a dialog.
	 */
	public void updateDescriptions()
	{
        boolean english = activity.localeHelper.getLanguage().equals(LocaleHelper.ENGLISH);
        
        // names containing the digits 2 or 3 get no visible text
        if(english)
        {
            if(primaryName.indexOf("2") >= 0 || primaryName.indexOf("3") >= 0)
            {
            	nameView.setText("");
            }
            else
            {
            	nameView.setText(primaryName);
            }
            if(primaryName.length() > 0 && primaryInfo.length() > 0)
            {
            	buttonView.setContentDescription(primaryName + activity.getString(R.string.content_description_button));
            	nameView.setContentDescription(primaryName + activity.getString(R.string.content_description_button));
            }
            else
            {
            	buttonView.setContentDescription(primaryName);
            	nameView.setContentDescription(primaryName);
            }
        }
        else
        {
            if(secondaryName.indexOf("2") >= 0 || secondaryName.indexOf("3") >= 0)
            {
            	nameView.setText("");
            }
            else
            {
            	nameView.setText(secondaryName);
            }
            if(secondaryName.length() > 0 && secondaryInfo.length() > 0)
            {
            	buttonView.setContentDescription(secondaryName + activity.getString(R.string.content_description_button));
            	nameView.setContentDescription(secondaryName + activity.getString(R.string.content_description_button));
            }
            else
            {
            	buttonView.setContentDescription(secondaryName);
            	nameView.setContentDescription(secondaryName);
            }
        }
	}
}

package glutil;

import android.opengl.GLES20;

public class ShaderProgramUtil {

	/**
	 * A compiled shader of the given type, or 0 if it fails to compile.
	 */
	public static int compileShader(int type, String source) {
		int shader = GLES20.glCreateShader(type);
		if (shader != 0) {
			GLES20.glShaderSource(shader, source);
			GLES20.glCompileShader(shader);
			int[] status = new int[1];
			GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
			if (status[0] == 0) {
				// The shader is deleted on failure, so its info log is gone by the time 0 is
				// returned.
				GLES20.glDeleteShader(shader);
				shader = 0;
			}
		}
		return shader;
	}

	/**
	 * Links the two shaders with attribute i bound to attributes[i]; 0 if it fails to link.
	 */
	public static int linkProgram(int vertexShader, int fragmentShader, String[] attributes) {
		int program = GLES20.glCreateProgram();
		if (program != 0) {
			GLES20.glAttachShader(program, vertexShader);
			GLES20.glAttachShader(program, fragmentShader);
			for (int i = 0; i < attributes.length; i++) {
				// Bound locations take effect only at link time, so this must come before
				// glLinkProgram.
				GLES20.glBindAttribLocation(program, i, attributes[i]);
			}
			GLES20.glLinkProgram(program);
			int[] status = new int[1];
			GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
			if (status[0] == 0) {
				GLES20.glDeleteProgram(program);
				program = 0;
			}
		}
		return program;
	}
}

package com.gmail.debock.steven.gl;

import android.opengl.GLES20;
import android.util.Log;

public final class ShaderLoader {
    private static final String TAG = "ShaderLoader";

    private ShaderLoader() {
    }

    /** Compiles a shader of the given type; a failure is logged with the shader's info log. */
    public static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);

        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        if (status[0] == 0)
            Log.e(TAG, "Shader compile failed: " + GLES20.glGetShaderInfoLog(shader));
        return shader;
    }
}

package com.gmail.debock.steven.engine.utils;

import android.opengl.GLES20;
import android.util.Log;

/**
 * Brackets a GL pass: begin() drops the errors still pending, end() logs each error raised since.
 */
public class GlHelper {
    private static final String TAG = "GlHelper";

    public void begin() {
        while (GLES20.glGetError() != GLES20.GL_NO_ERROR) {
        }
    }

    public void end() {
        for (int error; (error = GLES20.glGetError()) != GLES20.GL_NO_ERROR; )
            Log.e(TAG, "GL error 0x" + Integer.toHexString(error));
    }
}

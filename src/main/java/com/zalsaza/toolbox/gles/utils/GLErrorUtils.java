/*
 * Drains every pending OpenGL ES error after an operation, since glGetError returns one error per
 * call, and logs each as a hex code with the operation's name.
 */
package com.zalsaza.toolbox.gles.utils;

import android.opengl.GLES20;

import com.zalsaza.toolbox.log.YYLog;

public class GLErrorUtils {
    private static final String TAG = "GLErrorUtils";

    public static void checkGlError(String op) {
        int error;
        while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
            YYLog.e(TAG, op + ": glError 0x" + Integer.toHexString(error));
        }
    }
}

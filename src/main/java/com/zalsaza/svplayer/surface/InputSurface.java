package com.zalsaza.svplayer.surface;

import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.view.Surface;

/** A GL texture, a SurfaceTexture on it and a Surface on that, for a decoder to draw into. */
public class InputSurface {
    private SurfaceTexture mSurfaceTexture = null;
    private Surface mSurface = null;
    private InputSurface mStandsFor = null;

    public void setup() {
        int[] textures = new int[1];
        // Needs a current GL context on this thread.
        GLES20.glGenTextures(1, textures, 0);
        mSurfaceTexture = new SurfaceTexture(textures[0]);
        mSurface = new Surface(mSurfaceTexture);
    }

    /** This object now stands for other's texture and surface, so its holders follow other from here on. */
    public void reset(InputSurface other) {
        mStandsFor = other;
    }

    /** Releases the surface and texture that setup made. */
    public void release() {
        // setup must have run first. This releases only this object's own surface, even after
        // reset.
        mSurface.release();
        mSurfaceTexture.release();
    }

    public SurfaceTexture getSurfaceTexture() {
        return mStandsFor != null ? mStandsFor.getSurfaceTexture() : mSurfaceTexture;
    }

    public Surface getSurface() {
        return mStandsFor != null ? mStandsFor.getSurface() : mSurface;
    }
}

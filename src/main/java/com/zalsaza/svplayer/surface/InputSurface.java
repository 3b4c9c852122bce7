package com.zalsaza.svplayer.surface;

import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.view.Surface;

/** A GL texture, a SurfaceTexture on it and a Surface on that, for a decoder to draw into. */
public class InputSurface {
    private int mTextureId = 0;
    private SurfaceTexture mSurfaceTexture = null;
    private Surface mSurface = null;

    public void setup() {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        mTextureId = textures[0];
        mSurfaceTexture = new SurfaceTexture(mTextureId);
        mSurface = new Surface(mSurfaceTexture);
    }

    /** This object now stands for other's texture and surface, so its holders follow. */
    public void reset(InputSurface other) {
        mTextureId = other.mTextureId;
        mSurfaceTexture = other.mSurfaceTexture;
        mSurface = other.mSurface;
    }

    public SurfaceTexture getSurfaceTexture() {
        return mSurfaceTexture;
    }

    public Surface getSurface() {
        return mSurface;
    }
}

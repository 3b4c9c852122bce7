package com.zalsaza.toolbox.camera.core;

/** The preview size and frame rate that the camera took. */
public class CameraInfoX {
    /**
     * Values are stored as given; nothing checks them, so zero or negative sizes pass through
     * unchanged.
     */
    public final int mPreviewWidth;
    public final int mPreviewHeight;
    public final int mFrameRate;

    public CameraInfoX(int previewWidth, int previewHeight, int frameRate) {
        mPreviewWidth = previewWidth;
        mPreviewHeight = previewHeight;
        mFrameRate = frameRate;
    }
}

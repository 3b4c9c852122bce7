package com.zalsaza.api.videorecord;

/** Hears the first camera frame after each (re)start of the preview. */
public interface IVideoPreviewListener {
    /**
     * width and height are the capture size set on the recorder.
     */
    void onPreviewFirstFrame(int width, int height);
}

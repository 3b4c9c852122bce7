package com.zalsaza.api.videorecord;

/** Takes each camera frame, NV21 at the capture size. */
public interface IVideoFrameConsumer {
    /**
     * timestampNs is System.nanoTime() taken when the frame arrived.
     */
    void onVideoFrame(byte[] nv21, int width, int height, long timestampNs);
}

/*
 * Adapts the recorder's frame consumer to the host's. Each NV21 frame is rescaled from the capture
 * size to a target size that setters can change between frames, then passed on with a rotation
 * fixed at construction.
 */
package com.zalsaza.adapteriath;

import android.graphics.Rect;

import com.zalsaza.api.videorecord.IVideoFrameConsumer;
import com.zalsaza.api.videorecord.NewVideoRecord;

import tv.athena.live.vsprotocol.IATHCustomVideoFrameConsumer;

/** Hands each recorder frame, scaled to the consumer size, to the host's frame consumer. */
public class ATHVideoFrameConsumerWrapper implements IVideoFrameConsumer {
    private final IATHCustomVideoFrameConsumer mConsumer;
    private int mWidth;
    private int mHeight;
    private final int mRotation;

    public ATHVideoFrameConsumerWrapper(IATHCustomVideoFrameConsumer consumer, int width, int height, int rotation) {
        mConsumer = consumer;
        mWidth = width;
        mHeight = height;
        mRotation = rotation;
    }

    public void setWidth(int width) {
        mWidth = width;
    }

    public void setHeight(int height) {
        mHeight = height;
    }

    @Override
    public void onVideoFrame(byte[] nv21, int width, int height, long timestampNs) {
        // Copied to locals so the scale and the size reported to onFrame agree for this frame.
        int dstWidth = mWidth;
        int dstHeight = mHeight;
        // The crop is the whole frame and there is no mirroring, so 720x1280 to 360x640 takes
        // every second sample in both directions.
        byte[] scaled = NewVideoRecord.scaleNV21(nv21, width, height, new Rect(0, 0, width, height), dstWidth, dstHeight, false);
        mConsumer.onFrame(scaled, dstWidth, dstHeight, mRotation, timestampNs);
    }
}

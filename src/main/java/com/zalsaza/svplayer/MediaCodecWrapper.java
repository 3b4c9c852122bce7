/*
 * Each method forwards one-to-one to the wrapped MediaCodec and keeps no state of its own. The
 * codec's state machine and exceptions therefore pass through unchanged: configure, then start,
 * then the dequeue/queue loop, and finally stop and release.
 */
package com.zalsaza.svplayer;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;

import java.nio.ByteBuffer;

/** An ICodec over one android.media.MediaCodec. */
public class MediaCodecWrapper implements ICodec {
    /**
     * The wrapped codec; release frees it for good.
     */
    private final MediaCodec mCodec;

    public MediaCodecWrapper(MediaCodec codec) {
        mCodec = codec;
    }

    @Override
    public void configure(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
        // With a non-null surface the decoder renders into it, and output buffers are handed back
        // through releaseOutputBuffer rather than read.
        mCodec.configure(format, surface, crypto, flags);
    }

    @Override
    public void start() {
        mCodec.start();
    }

    @Override
    public void stop() {
        mCodec.stop();
    }

    @Override
    public void release() {
        mCodec.release();
    }

    @Override
    public void reset() {
        // Puts the codec back to the uninitialized state; configure must be called again before
        // start.
        mCodec.reset();
    }

    @Override
    public void flush() {
        // Drops every queued input and pending output, so indices held from before are no longer
        // valid.
        mCodec.flush();
    }

    @Override
    public ByteBuffer[] getInputBuffers() {
        // The buffer-array form of MediaCodec, deprecated since API 21 in favour of the per-index
        // getters below.
        return mCodec.getInputBuffers();
    }

    @Override
    public ByteBuffer[] getOutputBuffers() {
        return mCodec.getOutputBuffers();
    }

    @Override
    public ByteBuffer getInputBuffer(int index) {
        return mCodec.getInputBuffer(index);
    }

    @Override
    public ByteBuffer getOutputBuffer(int index) {
        return mCodec.getOutputBuffer(index);
    }

    @Override
    public int dequeueInputBuffer(long timeoutUs) {
        // Returns -1 (INFO_TRY_AGAIN_LATER) when no input buffer frees up in time.
        return mCodec.dequeueInputBuffer(timeoutUs);
    }

    @Override
    public void queueInputBuffer(int index, int offset, int size, long presentationTimeUs, int flags) {
        mCodec.queueInputBuffer(index, offset, size, presentationTimeUs, flags);
    }

    @Override
    public int dequeueOutputBuffer(MediaCodec.BufferInfo info, long timeoutUs) {
        // Negative returns include INFO_TRY_AGAIN_LATER and INFO_OUTPUT_FORMAT_CHANGED; after the
        // latter, getOutputFormat gives the new format.
        return mCodec.dequeueOutputBuffer(info, timeoutUs);
    }

    @Override
    public void releaseOutputBuffer(int index, boolean render) {
        // render true sends the frame to the configured surface; false just discards it.
        mCodec.releaseOutputBuffer(index, render);
    }

    @Override
    public MediaFormat getOutputFormat() {
        return mCodec.getOutputFormat();
    }

    @Override
    public MediaCodecInfo getCodecInfo() {
        return mCodec.getCodecInfo();
    }

    @Override
    public String getName() {
        return mCodec.getName();
    }
}

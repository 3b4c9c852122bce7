/*
 * Has the same method set as android.media.MediaCodec, so a player drives the decoder through this
 * type. MediaCodecWrapper is the implementation DecoderFactory returns.
 */
package com.zalsaza.svplayer;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;

import java.nio.ByteBuffer;

/** The MediaCodec-shaped decoder that the player drives. */
public interface ICodec {
    void configure(MediaFormat format, Surface surface, MediaCrypto crypto, int flags);

    void start();

    void stop();

    void release();

    void reset();

    void flush();

    ByteBuffer[] getInputBuffers();

    ByteBuffer[] getOutputBuffers();

    ByteBuffer getInputBuffer(int index);

    ByteBuffer getOutputBuffer(int index);

    /**
     * Index of a free input buffer, or negative when none frees up within timeoutUs.
     */
    int dequeueInputBuffer(long timeoutUs);

    void queueInputBuffer(int index, int offset, int size, long presentationTimeUs, int flags);

    /**
     * Fills info for the returned output index; negative returns are status codes rather than
     * indices.
     */
    int dequeueOutputBuffer(MediaCodec.BufferInfo info, long timeoutUs);

    void releaseOutputBuffer(int index, boolean render);

    MediaFormat getOutputFormat();

    MediaCodecInfo getCodecInfo();

    String getName();
}

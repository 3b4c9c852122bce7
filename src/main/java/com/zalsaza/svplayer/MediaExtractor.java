/*
 * Forwards to one platform extractor made with this object. setDataSource must come before any
 * track query, and selectTrack before reading samples.
 */
package com.zalsaza.svplayer;

import android.media.MediaFormat;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Wraps android.media.MediaExtractor, which is final. Each track format carries "mpx-dar", the
 * display aspect ratio (width / height), which the decoder's input surface is sized by.
 */
public class MediaExtractor {
    private final android.media.MediaExtractor mExtractor = new android.media.MediaExtractor();

    public void setDataSource(String path) throws IOException {
        mExtractor.setDataSource(path);
    }

    public int getTrackCount() {
        return mExtractor.getTrackCount();
    }

    public MediaFormat getTrackFormat(int index) {
        MediaFormat format = mExtractor.getTrackFormat(index);
        // Filled only when the key is absent and a width exists. For 1280x720 the float division
        // gives 1.7777778.
        if (!format.containsKey("mpx-dar") && format.containsKey(MediaFormat.KEY_WIDTH)) {
            format.setFloat("mpx-dar", (float) format.getInteger(MediaFormat.KEY_WIDTH) / format.getInteger(MediaFormat.KEY_HEIGHT));
        }
        return format;
    }

    public void selectTrack(int index) {
        mExtractor.selectTrack(index);
    }

    public int readSampleData(ByteBuffer buffer, int offset) {
        // Returns the sample's byte count, or -1 once the selected track has no more samples.
        return mExtractor.readSampleData(buffer, offset);
    }

    public boolean advance() {
        // false when there is no next sample.
        return mExtractor.advance();
    }

    public long getSampleTime() {
        // -1 when no sample is available.
        return mExtractor.getSampleTime();
    }

    public void seekTo(long timeUs, int mode) {
        // mode is one of the platform's SEEK_TO_* constants, which choose the sync sample nearest
        // timeUs.
        mExtractor.seekTo(timeUs, mode);
    }
}

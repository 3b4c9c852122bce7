package com.zalsaza.svplayer;

import android.media.MediaFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * An ordered sequence of clips, keyed by url, read as one timeline: each clip's samples are timed
 * from the clip's start, which is where the clip before it ends. At the end of a clip it moves on
 * to the next and tells the listener; where the next clip is of another MIME type, a read returns
 * -1 once, so that the old decoder gets end-of-stream.
 * It is also the source that a SourceCompositorFilter links to through {@link #getHandler()}.
 */
public class MediaExtractorCompositor {
    public static final int ADD_RANGES = 0;
    public static final int ADD_VIDEO_INFOS = 1;
    public static final int CONNECT_FILTER = 2;
    public static final int CONNECTED_FILTER = 3;

    private final LinkedHashMap<String, MediaExtractor> mExtractors = new LinkedHashMap<>();
    private final LinkedHashMap<String, MediaFormat> mFormats = new LinkedHashMap<>();
    private final ArrayList<String> mKeys = new ArrayList<>();
    /**
     * Index into mKeys. At least one clip must be added before any read, since getCurrentKey
     * throws with none.
     */
    private int mCurrentIndex = 0;
    private final MediaExtractorCompositorListener mListener;

    private Handler mFilterHandler = null;
    /**
     * Runs on the main looper, so the fields below change on the main thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == CONNECT_FILTER) {
                // CONNECT_FILTER must arrive before ADD_VIDEO_INFOS, which replies through this
                // handler.
                mFilterHandler = (Handler) msg.obj;
                mFilterHandler.sendEmptyMessage(CONNECTED_FILTER);
            } else if (msg.what == ADD_VIDEO_INFOS) {
                LinkedHashMap<String, TimeRange> ranges = new LinkedHashMap<>();
                // Paths never added are skipped. Each range runs from 0 to the clip's duration, in
                // the bundle's order.
                for (String path : ((Bundle) msg.obj).getStringArrayList("VIDEO_PATHS")) {
                    if (mFormats.containsKey(path)) {
                        ranges.put(path, new TimeRange(0, getDuration(path)));
                    }
                }
                mFilterHandler.sendMessage(mFilterHandler.obtainMessage(ADD_RANGES, ranges));
            }
            return true;
        }
    });

    public MediaExtractorCompositor(MediaExtractorCompositorListener listener) {
        mListener = listener;
    }

    /** Adds a clip at the end of the sequence, read from its first video track. */
    public void addVideo(String url) throws IOException {
        MediaExtractor extractor = new MediaExtractor();
        extractor.setDataSource(url);
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            MediaFormat format = extractor.getTrackFormat(i);
            // The first track with a video/ MIME wins. Without one the clip is not added.
            if (format.getString(MediaFormat.KEY_MIME).startsWith("video/")) {
                extractor.selectTrack(i);
                mExtractors.put(url, extractor);
                mFormats.put(url, format);
                mKeys.add(url);
                // The listener hears of the clip before addVideo returns.
                mListener.onExtractorAdd(url, extractor, format);
                return;
            }
        }
        throw new IOException("no video track in " + url);
    }

    public Handler getHandler() {
        return mHandler;
    }

    public ArrayList<MediaFormat> getFormats() {
        return new ArrayList<>(mFormats.values());
    }

    public MediaFormat getFormat(String key) {
        return mFormats.get(key);
    }

    public String getCurrentKey() {
        return mKeys.get(mCurrentIndex);
    }

    public String getNextKey() {
        // Null when the current clip is the last.
        return mCurrentIndex + 1 < mKeys.size() ? mKeys.get(mCurrentIndex + 1) : null;
    }

    public int readSampleData(ByteBuffer buffer, int offset) {
        int size = mExtractors.get(getCurrentKey()).readSampleData(buffer, offset);
        // A negative size on the last clip is passed on as the end of the whole sequence.
        if (size >= 0 || getNextKey() == null) {
            return size;
        }
        // The MIME type is read before moveTo changes the current clip.
        String oldMime = mFormats.get(getCurrentKey()).getString(MediaFormat.KEY_MIME);
        // The next clip is read from its start and reported as not a seek.
        moveTo(mCurrentIndex + 1, 0, android.media.MediaExtractor.SEEK_TO_PREVIOUS_SYNC, false);
        if (!oldMime.equals(mFormats.get(getCurrentKey()).getString(MediaFormat.KEY_MIME))) {
            // The next call reads from the new clip.
            return -1;
        }
        // If the new clip has no sample either, this moves on again.
        return readSampleData(buffer, offset);
    }

    public boolean advance() {
        return mExtractors.get(getCurrentKey()).advance();
    }

    /** The current sample's time on the whole sequence's timeline. */
    public long getSampleTime() {
        long time = mExtractors.get(getCurrentKey()).getSampleTime();
        // A negative time (no sample) is passed on as is. With clips of 10 s and 5 s, 2 s into the
        // second clip gives 12 s.
        return time < 0 ? time : getStartTime(mCurrentIndex) + time;
    }

    /** Makes the clip that holds timeUs current and seeks in it; the listener hears isSeek. */
    public void seekTo(long timeUs, int mode) {
        int index = 0;
        // A time on a clip boundary goes to the later clip. A time past the end stays in the last
        // clip. With 10 s and 5 s clips, 12 s seeks 2 s into the second.
        while (index + 1 < mKeys.size() && getStartTime(index + 1) <= timeUs) {
            index++;
        }
        moveTo(index, timeUs - getStartTime(index), mode, true);
    }

    private void moveTo(int index, long timeInClipUs, int mode, boolean isSeek) {
        // Read before the index changes, so the listener gets the clip being left.
        MediaFormat formatOld = mFormats.get(getCurrentKey());
        mCurrentIndex = index;
        mExtractors.get(getCurrentKey()).seekTo(timeInClipUs, mode);
        String nextKey = getNextKey();
        // At the last clip, nextKey is null and LinkedHashMap.get(null) gives null, so both next
        // arguments are null.
        mListener.onExtractorChanged(formatOld, mFormats.get(getCurrentKey()), getFormat(nextKey),
                nextKey == null ? null : mExtractors.get(nextKey), isSeek);
    }

    /**
     * The sum of the durations of all clips before index. Index 0 starts at 0.
     */
    private long getStartTime(int index) {
        long start = 0;
        for (int i = 0; i < index; i++) {
            start += getDuration(mKeys.get(i));
        }
        return start;
    }

    private long getDuration(String key) {
        // The track duration, in microseconds.
        return mFormats.get(key).getLong(MediaFormat.KEY_DURATION);
    }
}

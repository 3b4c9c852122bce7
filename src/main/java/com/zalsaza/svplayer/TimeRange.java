/*
 * Immutable pair of times; toString gives "start-end", for example "0-5000000".
 */
package com.zalsaza.svplayer;

/** A span of time in microseconds. */
public class TimeRange {
    public final long mStartUs;
    public final long mEndUs;

    public TimeRange(long startUs, long endUs) {
        mStartUs = startUs;
        mEndUs = endUs;
    }

    @Override
    public String toString() {
        return mStartUs + "-" + mEndUs;
    }
}

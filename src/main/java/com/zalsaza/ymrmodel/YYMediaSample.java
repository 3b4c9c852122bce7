package com.zalsaza.ymrmodel;

/** A media sample handed from filter to filter. */
public class YYMediaSample {
    /**
     * Stays 0 until whoever produces the sample sets it.
     */
    public long mTimestampUs = 0;
}

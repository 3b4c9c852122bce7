package com.zalsaza.gpuimagefilter.utils;

import com.zalsaza.svplayer.TimeRange;

import java.util.LinkedHashMap;
import java.util.Map;

public class CommonUtil {
    /**
     * Lays the ranges end to end in their order, keeping each length: the first starts at 0 and
     * each next one starts where the one before ends.
     */
    public static LinkedHashMap<String, TimeRange> toContinuousRanges(LinkedHashMap<String, TimeRange> ranges) {
        LinkedHashMap<String, TimeRange> continuous = new LinkedHashMap<>();
        long start = 0;
        for (Map.Entry<String, TimeRange> entry : ranges.entrySet()) {
            // For example, {a: 1000-3000, b: 0-500} gives a: 0-2000 and b: 2000-2500. An empty map
            // gives an empty map.
            long end = start + entry.getValue().mEndUs - entry.getValue().mStartUs;
            continuous.put(entry.getKey(), new TimeRange(start, end));
            start = end;
        }
        return continuous;
    }
}

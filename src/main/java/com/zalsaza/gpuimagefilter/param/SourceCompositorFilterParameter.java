/*
 * Parameters for a source compositor filter: the clip paths and their time ranges as public
 * fields, plus a Handler and a current path set through accessors.
 */
package com.zalsaza.gpuimagefilter.param;

import android.os.Handler;

import com.zalsaza.svplayer.TimeRange;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class SourceCompositorFilterParameter extends BaseFilterParameter {
    public ArrayList<String> mVideoPaths = null;
    /**
     * Keyed by path and kept in insertion order, so iteration follows the order the clips were
     * added.
     */
    public LinkedHashMap<String, TimeRange> mTimeRanges = null;

    private Handler mHandler = null;
    private String mCurVideoPath = null;

    public Handler getHandler() {
        return mHandler;
    }

    public void setHandler(Handler handler) {
        mHandler = handler;
    }

    public String getCurVideoPath() {
        return mCurVideoPath;
    }

    public void setCurVideoPath(String curVideoPath) {
        mCurVideoPath = curVideoPath;
    }
}

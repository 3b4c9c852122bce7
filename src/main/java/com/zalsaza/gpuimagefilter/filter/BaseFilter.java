/*
 * Base of a filter chain. Each filter links to at most one downstream filter, and
 * processMediaSample here passes the sample on unchanged, with this filter as the key. init gives
 * subclasses the context, output size, preview flag and FBO context; setFilterInfo gives them a
 * parameter map.
 */
package com.zalsaza.gpuimagefilter.filter;

import android.content.Context;

import com.zalsaza.gpuimagefilter.param.BaseFilterParameter;
import com.zalsaza.ymrmodel.YYMediaSample;

import java.util.LinkedHashMap;
import java.util.Map;

public class BaseFilter {
    public static class FilterInfo {
        /**
         * Parameters keyed by integer, iterated in the order they were put.
         */
        public Map<Integer, BaseFilterParameter> mFilterConfigs = new LinkedHashMap<>();
    }

    protected FilterInfo mFilterInfo = null;
    protected int mOPType = 0;

    protected Context mContext = null;
    protected int mOutputWidth = 0;
    protected int mOutputHeight = 0;
    protected boolean mIsPreview = false;
    protected int mFBOContext = 0;

    private BaseFilter mDownStream = null;

    public void init(Context context, int inputWidth, int inputHeight, boolean isPreview, int fboContext) {
        mContext = context;
        // The output size starts equal to the input size.
        mOutputWidth = inputWidth;
        mOutputHeight = inputHeight;
        mIsPreview = isPreview;
        mFBOContext = fboContext;
    }

    public void setFilterInfo(FilterInfo filterInfo) {
        mFilterInfo = filterInfo;
    }

    public void setDownStream(BaseFilter downStream) {
        mDownStream = downStream;
    }

    /**
     * Returns true in every case here, after the downstream filter has run.
     */
    public boolean processMediaSample(YYMediaSample mediaSample, Object key) {
        deliverToDownStream(mediaSample);
        return true;
    }

    protected void deliverToDownStream(YYMediaSample mediaSample) {
        // With no downstream filter the sample goes no further.
        if (mDownStream != null) {
            mDownStream.processMediaSample(mediaSample, this);
        }
    }

    /**
     * Does nothing here; subclasses override it.
     */
    protected void updateParams() {
    }

    public void destroy() {
    }
}

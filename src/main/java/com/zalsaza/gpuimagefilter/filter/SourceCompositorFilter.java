/*
 * Passes each media sample downstream unchanged while, on every sample, trying to link with a
 * source through Android Handlers. Parameters supply the source handler, the current video path
 * and the path list, and the current index is found by matching the file name. The filter sends
 * its own receive handler with CONNECT_FILTER. When CONNECTED_FILTER comes back, it marks itself
 * connected and sends the path list with ADD_VIDEO_INFOS. ADD_RANGES replaces the stored time
 * ranges, and ranges already present in a parameter mark the filter connected without that
 * exchange.
 */
package com.zalsaza.gpuimagefilter.filter;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.zalsaza.gpuimagefilter.param.BaseFilterParameter;
import com.zalsaza.gpuimagefilter.param.SourceCompositorFilterParameter;
import com.zalsaza.gpuimagefilter.utils.CommonUtil;
import com.zalsaza.svplayer.TimeRange;
import com.zalsaza.toolbox.gles.utils.GLErrorUtils;
import com.zalsaza.toolbox.log.YYLog;
import com.zalsaza.ymrmodel.YYMediaSample;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class SourceCompositorFilter extends  BaseFilter{
    protected static final String TAG = "GLTransitionsFilter";
    private static final boolean ENABLE_LOG = false;

    /**
     * Message codes for the source link: ADD_RANGES and CONNECTED_FILTER are received here, while
     * CONNECT_FILTER and ADD_VIDEO_INFOS are sent to the source handler.
     */
    static final int ADD_RANGES = 0;
    static final int ADD_VIDEO_INFOS = 1;
    static final int CONNECT_FILTER = 2;
    static final int CONNECTED_FILTER = 3;

    public ArrayList<String> mVideoPaths = null;//视频路径
    protected String mCurVideoPath = null;//当前视频路径
    protected int mCurVideoIndex = -1;

    private Handler mSourceHandler = null;
    protected LinkedHashMap<String,TimeRange> mTimeRanges = null;

    protected Handler mReceiveHandler = null;

    @Override
    public void init(Context context, int inputWidth, int inputHeight, boolean isPreview, int fboContext) {
        super.init(context, inputWidth, inputHeight, isPreview, fboContext);
    }


    @Override
    public boolean processMediaSample(YYMediaSample mediaSample, Object key) {

        // Runs before delivery on every sample, so the link is retried until it succeeds; both
        // branches below forward the sample unchanged and return true.
        createConnectionWithSource();

        if (mVideoPaths != null && getSourceHandler() != null) {
            deliverToDownStream(mediaSample);
            return true;
        }

        deliverToDownStream(mediaSample);
        return true;
    }

    @Override
    protected void updateParams() {
        // Every config entry is cast to SourceCompositorFilterParameter, so any other parameter
        // type in the map throws ClassCastException.
        Iterator<Map.Entry<Integer, BaseFilterParameter>> iterator = mFilterInfo.mFilterConfigs.entrySet().iterator();
        while(iterator.hasNext()) {
            Map.Entry entry = iterator.next();
            SourceCompositorFilterParameter sourceCompositorFilterParameter = (SourceCompositorFilterParameter)entry.getValue();
            parseParam(sourceCompositorFilterParameter);
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void destroy() {
        GLErrorUtils.checkGlError("destroy start");
        super.destroy();
        GLErrorUtils.checkGlError("destroy end");
        // Pending messages are removed before the fields are cleared, so queued ranges or connect
        // replies no longer reach handleMessage afterwards.
        if (mReceiveHandler != null) {
            mReceiveHandler.removeCallbacksAndMessages(null);
            mReceiveHandler = null;
        }
        if (mSourceHandler != null) {
            mSourceHandler.removeCallbacksAndMessages(null);
            mSourceHandler = null;
        }
        mCurVideoIndex = -1;
        if (mVideoPaths != null) {
            mVideoPaths.clear();
            mVideoPaths = null;
        }
        if (mTimeRanges != null) {
            mTimeRanges.clear();
            mTimeRanges = null;
        }
    }

    protected void parseParam(SourceCompositorFilterParameter sourceCompositorFilterParameter) {
        if (sourceCompositorFilterParameter == null) return;

        mOPType = sourceCompositorFilterParameter.mOPType;

        if (sourceCompositorFilterParameter.getHandler() != null) {
            mSourceHandler = sourceCompositorFilterParameter.getHandler();

            // Clearing it in the parameter means the handler is taken only once, and later passes
            // over the same parameter keep the stored one.
            sourceCompositorFilterParameter.setHandler(null);
        }

        if (sourceCompositorFilterParameter.getCurVideoPath() != null) {
            mCurVideoPath = sourceCompositorFilterParameter.getCurVideoPath();

        }

        if (sourceCompositorFilterParameter.mVideoPaths != null) {
            mVideoPaths = sourceCompositorFilterParameter.mVideoPaths;
        }

        if (mVideoPaths != null && mCurVideoPath != null) {
            // The name keeps its leading slash, e.g. "/sdcard/a/clip.mp4" gives "/clip.mp4", so
            // only entries ending in that whole segment match; the current path needs a '/'.
            String filename = mCurVideoPath.substring(mCurVideoPath.lastIndexOf("/"));
            int index = 0;
            // There is no break, so with duplicates the last matching index wins; if nothing
            // matches, mCurVideoIndex keeps its previous value.
            for(String videoPath : mVideoPaths) {
                if (videoPath.endsWith(filename)) {
                    mCurVideoIndex = index;
                }
                index++;
            }
        }
    }

    private void sendFilterData() {
        // Reached only after CONNECTED_FILTER; with no list of paths, or an empty one, nothing is
        // sent.
        if (getSourceHandler() != null && mVideoPaths != null && !mVideoPaths.isEmpty() && mConnected) {
            Bundle bundle = new Bundle();

            fillDataBundle(bundle);

            getSourceHandler().sendMessage(getSourceHandler().obtainMessage(ADD_VIDEO_INFOS, bundle));
        }
    }

    /**
     * Overridable hook; the base puts only the path list, under the key "VIDEO_PATHS".
     */
    protected void fillDataBundle(Bundle bundle) {
        bundle.putStringArrayList("VIDEO_PATHS",mVideoPaths);
    }

    protected boolean mConnected = false;

    protected void createConnectionWithSource() {
        // Parameters are re-read while unlinked. The first parameter carrying ranges, while none
        // are stored, is treated as a finished link, and the early return skips creating the
        // receive handler on this call.
        if (getSourceHandler() == null || !mConnected) {
            YYLog.info("SwitchSource", "SourceCompositorFilter processMediaSample mSourceHandler " + getSourceHandler() + " mCurVideoIndex " + mCurVideoIndex + " mCurVideoPath " + mCurVideoPath);
            updateParams();
            Iterator<Map.Entry<Integer, BaseFilterParameter>> iterator = mFilterInfo.mFilterConfigs.entrySet().iterator();
            while(iterator.hasNext()) {
                Map.Entry entry = iterator.next();
                SourceCompositorFilterParameter sourceCompositorFilterParameter = (SourceCompositorFilterParameter)entry.getValue();
                if ((!mConnected) && (sourceCompositorFilterParameter.mTimeRanges != null) && (mTimeRanges == null)) {
                    //readRanges if ranges not created
                    onRangesReceived(sourceCompositorFilterParameter.mTimeRanges);
                    mConnected = true;
                    return;
                }
            }
        }

        // Created only once. The Handler(Callback) constructor binds to the calling thread's
        // Looper, so replies arrive on the thread that processes samples.
        if((mReceiveHandler == null) && (getSourceHandler() != null)) {
            mReceiveHandler = new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    return SourceCompositorFilter.this.handleMessage(msg);
                }
            });
           getSourceHandler().sendMessage(getSourceHandler().obtainMessage(CONNECT_FILTER, mReceiveHandler));
        }
    }

    protected boolean handleMessage(Message msg) {
        if (msg.what == ADD_RANGES) {
            LinkedHashMap<String,TimeRange> tempRanges = (LinkedHashMap<String,TimeRange>)(msg.obj);
            onRangesReceived(tempRanges);
            // The received map is emptied after onRangesReceived, so the sender's map is left
            // empty.
            tempRanges.clear();
        } else if (msg.what == CONNECTED_FILTER) {
            mConnected = true;
            sendFilterData();
        }
        // Returns false for every code, so the Handler's own handleMessage still runs after this
        // callback.
        return false;
    }

    protected void onRangesReceived(LinkedHashMap<String,TimeRange> tempRanges) {
        // Stored ranges are the continuous form of the received ones; updateParams then re-reads
        // parameters with the new ranges in place.
        mTimeRanges = CommonUtil.toContinuousRanges(tempRanges);
        updateParams();
    }


    /**
     * Null until a parameter supplies a handler through parseParam.
     */
    public Handler getSourceHandler() {
        return mSourceHandler;
    }
}

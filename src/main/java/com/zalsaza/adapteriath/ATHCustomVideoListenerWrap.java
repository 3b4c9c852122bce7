/*
 * Adapts the recorder's preview listener to the host's custom video listener. The first-frame size
 * is kept in final parameters and handed on from the handler's thread rather than from the thread
 * that reported it.
 */
package com.zalsaza.adapteriath;

import android.os.Handler;

import com.zalsaza.api.videorecord.IVideoPreviewListener;

import tv.athena.live.vsprotocol.IATHCustomVideoListener;

/** Posts each recorder callback to the handler, where the host's listener gets it. */
public class ATHCustomVideoListenerWrap implements IVideoPreviewListener {
    private final Handler mHandler;
    private final IATHCustomVideoListener mListener;

    public ATHCustomVideoListenerWrap(Handler handler, IATHCustomVideoListener listener) {
        mHandler = handler;
        mListener = listener;
    }

    @Override
    public void onPreviewFirstFrame(final int width, final int height) {
        // post returns at once and the listener runs later on the handler's looper.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mListener.onPreviewFirstFrame(width, height);
            }
        });
    }
}

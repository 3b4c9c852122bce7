/*
 * Holds the NewVideoRecord given at construction as the host's custom video effect handler, and
 * destructor drops that reference.
 */
package com.zalsaza.adapteriath;

import com.zalsaza.api.videorecord.NewVideoRecord;

import tv.athena.live.vsprotocol.IATHCustomVideoEffectHandler;

public class ATHCustomVideoEffectHandlerImp implements IATHCustomVideoEffectHandler {
    private NewVideoRecord mVideoRecord;

    public ATHCustomVideoEffectHandlerImp(NewVideoRecord videoRecord) {
        mVideoRecord = videoRecord;
    }

    public void destructor() {
        mVideoRecord = null;
    }
}

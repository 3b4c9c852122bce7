/*
 * setPreview records the video size and mode, mirrors through a negative horizontal scale and asks
 * for a new layout. layout then shrinks and shifts the box its parent gives, using
 * VideoModeUtils.calcVideoSize. Until a positive size is set, the parent's box is used as it is.
 */
package com.zalsaza.api.videorecord;

import android.content.Context;
import android.view.SurfaceView;

import com.zalsaza.toolbox.video.VideoModeUtils;

/** The camera preview: sized and centred in its container for the picture and mode, and mirrored on request. */
public class VideoSurfaceView extends SurfaceView {
    private int mVideoWidth = 0;
    private int mVideoHeight = 0;
    private VideoModeUtils.VideoMode mVideoMode = VideoModeUtils.VideoMode.ScacleToFill;

    public VideoSurfaceView(Context context) {
        super(context);
    }

    public void setPreview(int videoWidth, int videoHeight, VideoModeUtils.VideoMode mode, boolean mirrored) {
        mVideoWidth = videoWidth;
        mVideoHeight = videoHeight;
        mVideoMode = mode;
        // A scale of -1 flips the drawn image about the view's pivot without touching any frame
        // data.
        setScaleX(mirrored ? -1 : 1);
        // The view has to be laid out again for the new size or mode to reach layout.
        requestLayout();
    }

    @Override
    public void layout(int left, int top, int right, int bottom) {
        if (mVideoWidth > 0 && mVideoHeight > 0) {
            VideoModeUtils.RenderRect rect = VideoModeUtils.calcVideoSize(right - left, bottom - top, mVideoWidth, mVideoHeight, mVideoMode);
            // The rect's x and y are offsets inside the parent's box, so they are added to its
            // left and top edges.
            left += rect.x;
            top += rect.y;
            right = left + rect.width;
            bottom = top + rect.height;
        }
        super.layout(left, top, right, bottom);
    }
}

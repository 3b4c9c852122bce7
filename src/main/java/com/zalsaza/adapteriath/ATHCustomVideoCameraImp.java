/*
 * Connects a protocol-level custom video camera to a NewVideoRecord recorder. startPreview builds
 * the recorder, attaches a full-size VideoSurfaceView to the caller's container on the main
 * thread, starts preview and returns an effect handler; stopPreview tears all of that down in
 * reverse. Frames reach the protocol's consumer only after onInitialize has stored it and
 * onVideoFrameStart finds both it and a recorder, so the usual order is onInitialize,
 * startPreview, onVideoFrameStart. onVideoEncodeSizeChange picks a capture size tier and
 * recomputes the consumer size, which it pushes into the live frame wrapper. Mirror, scale, switch
 * and snapshot calls act on the recorder made by startPreview.
 */
package com.zalsaza.adapteriath;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Toast;

import com.zalsaza.api.config.AspectRatioType;
import com.zalsaza.api.config.ResolutionType;
import com.zalsaza.api.videorecord.CameraDataUtils;
import com.zalsaza.api.videorecord.IPreviewSnapshotListener;
import com.zalsaza.api.videorecord.MediaRecordErrorListener;
import com.zalsaza.api.videorecord.NewVideoRecord;
import com.zalsaza.api.videorecord.VideoSurfaceView;
import com.zalsaza.mediarecord.VideoRecordException;
import com.zalsaza.toolbox.camera.CameraManagerX;
import com.zalsaza.toolbox.camera.core.CameraInfoX;
import com.zalsaza.toolbox.camera.core.ICameraEventCallback;
import com.zalsaza.toolbox.log.YYLog;
import com.zalsaza.toolbox.video.VideoModeUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import tv.athena.live.vsprotocol.IATHCustomVideoCamera;
import tv.athena.live.vsprotocol.IATHCustomVideoEffectHandler;
import tv.athena.live.vsprotocol.IATHCustomVideoFrameConsumer;
import tv.athena.live.vsprotocol.IATHCustomVideoListener;

public class ATHCustomVideoCameraImp implements IATHCustomVideoCamera {
    private final static String TAG = "MFCustomVideoCamera";

    private Activity mHostActivity = null;
    private NewVideoRecord mVideoRecord = null;
    private ViewGroup mContainer = null;
    private VideoSurfaceView mVideoSurfaceView = null;
    private MediaRecordErrorListener mMediaRecordErrorListener;
    private IATHCustomVideoFrameConsumer mIATHCustomVideoFrameConsumer = null;
    private ATHVideoFrameConsumerWrapper mATHVideoFrameConsumerWrapper = null;
    private ATHCustomVideoEffectHandlerImp mATHCustomVideoEffectHandlerImp = null;

    /**
     * Consumer and capture sizes start at 720x1280 and change only in onVideoEncodeSizeChange;
     * startPreview and onVideoFrameStart read whatever values are current.
     */
    private int mConsumerWidth = 720;
    private int mConsumerHeight = 1280;
    private int mCaptureWidth = 720;
    private int mCaptureHeight = 1280;

    /**
     * Filled once in the constructor and only read afterwards, so lookups need no locking.
     */
    private Map<Integer, Integer> mMirrorModeMap;
    private Map<Integer, VideoModeUtils.VideoMode> mPreviewModeMap;

    private Handler mObserversHandler = null;
    private IATHCustomVideoListener mIATHCustomVideoListener = null;
    /**
     * Kept in a field so the snapshot callback forwards to whichever listener the latest
     * takePreviewSnapshot call registered.
     */
    private PreviewSnapshotListener mPreviewSnapshotListener = null;

    public ATHCustomVideoCameraImp(Activity activity) {
        this.mHostActivity = activity;

        // Runs before this instance builds any recorder, so the static camera manager is cleared
        // first.
        CameraManagerX.release();

        // protocol mirror mode -> recorder mirror mode
        mMirrorModeMap = new HashMap<>();
        // Protocol values 1, 2 and 3 rotate to 2, 3 and 1, and 0 passes through unchanged; any
        // other key takes the fallback in setLocalVideoMirrorMode.
        mMirrorModeMap.put(0, 0);
        mMirrorModeMap.put(3, 1);
        mMirrorModeMap.put(1, 2);
        mMirrorModeMap.put(2, 3);

        // protocol scale mode -> preview aspect mode
        mPreviewModeMap = new HashMap<>();
        // Keys are the protocol scale values 0 to 2; any other value takes the fallback in
        // setLocalVideoScaleMode.
        mPreviewModeMap.put(0, VideoModeUtils.VideoMode.ScacleToFill);
        mPreviewModeMap.put(1, VideoModeUtils.VideoMode.AspectFit);
        mPreviewModeMap.put(2, VideoModeUtils.VideoMode.AspectFill);

        // Bound to the main looper and handed to the listener wrapper that startPreview passes to
        // the recorder.
        mObserversHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void onInitialize(@Nullable IATHCustomVideoFrameConsumer iathCustomVideoFrameConsumer) {
        // Only stored here; the consumer is not connected to anything until onVideoFrameStart runs
        // while a recorder exists.
        this.mIATHCustomVideoFrameConsumer = iathCustomVideoFrameConsumer;
        YYLog.d(TAG, "onInitialize IATHCustomVideoFrameConsumer:" + iathCustomVideoFrameConsumer);
    }

    @Override
    public void onVideoFrameStart() {
        YYLog.d(TAG, "onVideoFrameStart Consumer:" + this.mIATHCustomVideoFrameConsumer + ", Record:" + this.mVideoRecord);
        // If startPreview has not yet made a recorder, nothing is connected and this call has no
        // effect. The wrapper takes the consumer size current at this moment, and later size
        // changes reach it through onVideoEncodeSizeChange.
        if (this.mIATHCustomVideoFrameConsumer != null && this.mVideoRecord != null) {
            this.mATHVideoFrameConsumerWrapper = new ATHVideoFrameConsumerWrapper(mIATHCustomVideoFrameConsumer, mConsumerWidth, mConsumerHeight, 0);
            this.mVideoRecord.setFrameConsumer(this.mATHVideoFrameConsumerWrapper);
        }
    }

    @Override
    public void onVideoFrameStop() {
        YYLog.d(TAG, "onVideoFrameStop.");
        // The recorder is detached from the wrapper before the references are dropped, and
        // onInitialize must run again before a later start can reconnect frames.
        if (this.mVideoRecord != null) {
            this.mVideoRecord.setFrameConsumer(null);
        }
        this.mIATHCustomVideoFrameConsumer = null;
        this.mATHVideoFrameConsumerWrapper = null;
    }

    @Override
    public void onDispose() {
    }

    @Override
    public IATHCustomVideoEffectHandler startPreview(@Nullable ViewGroup viewGroup, int cameraFacing, IATHCustomVideoListener listener) {
        // A repeated call while a handler exists returns it unchanged and ignores the new
        // container, facing and listener.
        if (mATHCustomVideoEffectHandlerImp != null) {
            return mATHCustomVideoEffectHandlerImp;
        }

        YYLog.info(TAG, "startPreview.");
        this.mMediaRecordErrorListener = new MediaRecordErrorListener() {

            @Override
            public void onVideoRecordError(int what, String message) {
                // Only the camera-open error is shown to the user as a long toast. Other codes are
                // ignored.
                switch (what) {
                    case NewVideoRecord.ERROR_CAMERA_OPEN:
                        Toast.makeText(mHostActivity, message, Toast.LENGTH_LONG).show();
                        break;
                    default:
                        break;
                }
            }
        };

        // The recorder is reused until stopPreview nulls it. The view passed here is the field's
        // current value; the view created below is attached with setVideoSurfaceView before
        // preview starts.
        if (this.mVideoRecord == null) {
            this.mVideoRecord = new NewVideoRecord(mHostActivity, mVideoSurfaceView, ResolutionType.R720P, true);
        }

        // Values other than the front and back facing values become FacingUnknown and are still
        // passed to the recorder.
        CameraDataUtils.CameraFacing dstFacing = cameraFacingFromValue(cameraFacing);
        mVideoRecord.setCaptureSize(mCaptureWidth, mCaptureHeight);
        mVideoRecord.setOnInfoErrorListener(this.mMediaRecordErrorListener);
        mVideoRecord.setCameraFacing(dstFacing);
        // The preview frame rate is fixed at 24 and the capture size comes from the fields.
        mVideoRecord.setPreviewFramerate(24);
        // Each of these callbacks only logs.
        mVideoRecord.setCameraEventCallback(new ICameraEventCallback() {
            @Override
            public void onCameraOpenSuccess(CameraDataUtils.CameraFacing cameraFacing) {
                YYLog.info(TAG, " onCameraOpenSuccess cameraFacing " + cameraFacing);
            }

            @Override
            public void onCameraOpenFail(CameraDataUtils.CameraFacing cameraFacing, String reason) {
                YYLog.info(TAG, " onCameraOpenFail cameraFacing " + cameraFacing + " reason " + reason);
            }

            @Override
            public void onCameraPreviewParameter(CameraDataUtils.CameraFacing cameraFacing, CameraInfoX cameraParameter) {
                YYLog.info(TAG, " onCameraPreviewParameter cameraFacing " + cameraFacing);
            }

            @Override
            public void onCameraRelease(CameraDataUtils.CameraFacing cameraFacing) {
                YYLog.info(TAG, " onCameraRelease cameraFacing " + cameraFacing);
            }
        });

        // Kept so stopPreview can remove the surface view from the same container.
        this.mContainer = viewGroup;

        // View creation and addView must happen on the main thread. Off it, the work is sent there
        // and this call blocks until the surface view is attached, so startPreview below sees it
        // set. With no container, the view is made on the host activity and is not added.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            // The view's context is the container's context when there is one, otherwise the host
            // activity, and the layout params make it fill the container.
            this.mVideoSurfaceView = new VideoSurfaceView(this.mContainer != null ? this.mContainer.getContext() : mHostActivity);
            ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            if (this.mContainer != null) {
                this.mContainer.addView(this.mVideoSurfaceView, lp);
            }
            this.mVideoRecord.setVideoSurfaceView(this.mVideoSurfaceView);
        } else {
            syncSendToMainThread(new Runnable() {
                @Override
                public void run() {
                    mVideoSurfaceView = new VideoSurfaceView(mContainer != null ? mContainer.getContext() : mHostActivity);
                    ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT);
                    if (mContainer != null) {
                        mContainer.addView(mVideoSurfaceView, lp);
                    }
                    mVideoRecord.setVideoSurfaceView(mVideoSurfaceView);
                }
            });
        }

        // A VideoRecordException is printed and swallowed, so an effect handler is still created
        // and cached, and later startPreview calls return early with it.
        try {
            // Stored before startPreview so the field is set before any callback can arrive
            // through the wrapper.
            mIATHCustomVideoListener = listener;
            this.mVideoRecord.startPreview(new ATHCustomVideoListenerWrap(this.mObserversHandler, listener));
        } catch (VideoRecordException e) {
            e.printStackTrace();
        }

        // The handler wraps this recorder; stopPreview destroys it before releasing the recorder.
        mATHCustomVideoEffectHandlerImp = new ATHCustomVideoEffectHandlerImp(this.mVideoRecord);
        return mATHCustomVideoEffectHandlerImp;
    }

    @Override
    public void stopPreview() {
        YYLog.info(TAG, "stopPreview.");
        // With no recorder there is nothing to stop, so a second stopPreview does nothing.
        if (this.mVideoRecord == null) {
            return;
        }

        if (mATHCustomVideoEffectHandlerImp != null) {
            mATHCustomVideoEffectHandlerImp.destructor();
            mATHCustomVideoEffectHandlerImp = null;
        }

        // View removal must happen on the main thread. Off it, syncSendToMainThread blocks, so the
        // surface field is nulled only after the view has left the container.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            if (mContainer != null) {
                mContainer.removeView(mVideoSurfaceView);
            }
            this.mContainer = null;
        } else {
            syncSendToMainThread(new Runnable() {
                @Override
                public void run() {
                    if (mContainer != null) {
                        mContainer.removeView(mVideoSurfaceView);
                    }
                    mContainer = null;
                }
            });
        }
        this.mVideoSurfaceView = null;

        // Callbacks are detached, then the recorder is paused and released. Nulling the recorder
        // and listener lets the next startPreview rebuild everything from scratch.
        this.mVideoRecord.setOnInfoErrorListener(null);
        this.mVideoRecord.setCameraEventCallback(null);
        this.mVideoRecord.onPause();
        this.mVideoRecord.release();
        this.mVideoRecord = null;
        this.mIATHCustomVideoListener = null;
    }

    /**
     * Maps the protocol mirror mode to the recorder's mirror mode.
     */
    @Override
    public int setLocalVideoMirrorMode(int mode) {
        // Returns -1 only when there is no recorder and 0 otherwise, unmapped modes included. For
        // example, mode 7 is logged and replaced by recorder mode 3.
        if (this.mVideoRecord == null) {
            YYLog.e(TAG, "setLocalVideoMirrorMode mVideoRecord is null.");
            return -1;
        }

        Integer toMode = mMirrorModeMap.get(mode);
        if (toMode == null) {
            YYLog.e(TAG, "setLocalVideoMirrorMode no map mode:" + mode + "use default no mirror.");
            toMode = 3;
        }

        this.mVideoRecord.setLocalVideoMirrorMode(toMode);
        return 0;
    }

    /**
     * @param cameraFacing {@link CameraDataUtils.CameraFacing#getValue}
     */
    @Override
    public void switchCamera(int cameraFacing) {
        // Ignored with a log until startPreview has made a recorder; the value goes through the
        // same conversion as in startPreview.
        if (this.mVideoRecord == null) {
            YYLog.e(TAG, "switchCamera mVideoRecord is null.");
            return;
        }

        YYLog.d(TAG, "switchCamera to cameraFacing:" + cameraFacing);
        CameraDataUtils.CameraFacing dstFacing = cameraFacingFromValue(cameraFacing);
        this.mVideoRecord.switchCamera(dstFacing);
    }

    /**
     * Null before startPreview and after stopPreview.
     */
    public NewVideoRecord getNewVideoRecord() {
        return this.mVideoRecord;
    }

    @Override
    public void onVideoEncodeSizeChange(int width, int height) {
        YYLog.i(TAG, "onVideoEncodeSizeChange width:" + width + ", height:" + height);

        // Encode widths above 480 select the 720x1280 tier, and all others select 480x640.
        // Example: with a recorder capturing 480 wide, width 720 switches to 720x1280, but a later
        // width of 960 keeps the same tier and avoids another pause and resume. Without a recorder
        // the sizes are only stored for the next startPreview.
        if (width > 480) {
            if (this.mVideoRecord != null) {
                if (this.mCaptureWidth <= 480) {
                    switchCaptureSize(720, 1280);
                }
            } else {
                this.mCaptureWidth = 720;
                this.mCaptureHeight = 1280;
            }
        } else {
            if (this.mVideoRecord != null) {
                if (this.mCaptureWidth > 480) {
                    switchCaptureSize(480, 640);
                }
            } else {
                this.mCaptureWidth = 480;
                this.mCaptureHeight = 640;
            }
        }

        // The encode size is fitted into the capture size with AspectFit. The result is stored for
        // the next wrapper and pushed into the current one, if any.
        VideoModeUtils.RenderRect rr = VideoModeUtils.calcVideoSize(width, height, this.mCaptureWidth, this.mCaptureHeight, VideoModeUtils.VideoMode.AspectFit);
        this.mConsumerWidth = rr.width;
        this.mConsumerHeight = rr.height;
        YYLog.i(TAG, "consumerWidth:" + rr.width + "," + rr.height);

        if (this.mATHVideoFrameConsumerWrapper != null) {
            this.mATHVideoFrameConsumerWrapper.setWidth(this.mConsumerWidth);
            this.mATHVideoFrameConsumerWrapper.setHeight(this.mConsumerHeight);
        }
    }

    /**
     * Compares against each enum's numeric value, so only the front and back values map to a real
     * facing.
     */
    private CameraDataUtils.CameraFacing cameraFacingFromValue(int value) {
        CameraDataUtils.CameraFacing dstFacing = CameraDataUtils.CameraFacing.FacingUnknown;

        if (value == CameraDataUtils.CameraFacing.FacingFront.getValue()) {
            dstFacing = CameraDataUtils.CameraFacing.FacingFront;
        } else if (value == CameraDataUtils.CameraFacing.FacingBack.getValue()) {
            dstFacing = CameraDataUtils.CameraFacing.FacingBack;
        } else {
            dstFacing = CameraDataUtils.CameraFacing.FacingUnknown;
        }

        return dstFacing;
    }

    /**
     * The fields are updated even without a recorder. With one, capture is paused, resized and
     * resumed so the new size takes effect.
     */
    private void switchCaptureSize(int width, int height) {
        this.mCaptureWidth = width;
        this.mCaptureHeight = height;

        if (this.mVideoRecord != null) {
            this.mVideoRecord.onPause();
            this.mVideoRecord.setCaptureSize(width, height);
            this.mVideoRecord.onResume();
        }
    }

    /**
     * Maps the protocol scale mode to the preview aspect mode.
     */
    @Override
    public void setLocalVideoScaleMode(int mode) {
        if (this.mVideoRecord == null) {
            YYLog.e(TAG, "setLocalVideoScaleMode mVideoRecord is null.");
            return;
        }

        // Unmapped modes fall back to ScacleToFill; unlike the mirror setter, nothing is returned
        // to report the outcome.
        VideoModeUtils.VideoMode toMode = mPreviewModeMap.get(mode);
        if (toMode == null) {
            YYLog.e(TAG, "setLocalVideoScaleMode no map mode:" + mode + "use default ScacleToFill.");
            toMode = VideoModeUtils.VideoMode.ScacleToFill;
        }

        this.mVideoRecord.setPreviewAspectMode(toMode);
    }

    /**
     * Blocks the calling thread until the runnable has finished on the main thread. It must not be
     * called from the main thread, because the posted task could not run while that thread waits;
     * both callers check the thread first.
     */
    private void syncSendToMainThread(Runnable runnable) {
        final AtomicBoolean syncObj = new AtomicBoolean(false);
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Running the task, notifying and setting the flag all happen under the same lock
                // the waiter holds while checking, so the completion cannot fall between its check
                // and its wait.
                synchronized (syncObj) {
                    runnable.run();
                    syncObj.notifyAll();
                    syncObj.set(true);
                }
            }
        });

        synchronized (syncObj) {
            // If the posted task finished before this thread took the lock, the flag is already
            // set and no wait happens. An interrupt ends the wait early, and the method returns.
            if (!syncObj.get()) {
                try {
                    syncObj.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void takePreviewSnapshot(String path, int width, int height, int quality, @NotNull PreviewSnapshotListener previewSnapshotListener) {
        this.mPreviewSnapshotListener = previewSnapshotListener;
        // Requires the recorder made by startPreview. Before each snapshot the aspect ratio is set
        // to 16:9 with both extra arguments 0.
        this.mVideoRecord.setAspectRatio(AspectRatioType.ASPECT_RATIO_16_9, 0, 0);
        this.mVideoRecord.setPreviewSnapshotListener(new IPreviewSnapshotListener() {
            @Override
            public void onScreenSnapshot(int result, String savedPath) {
                if (ATHCustomVideoCameraImp.this.mPreviewSnapshotListener != null) {
                    ATHCustomVideoCameraImp.this.mPreviewSnapshotListener.onScreenSnapshot(result, savedPath);
                }
            }
        });

        // The snapshot's width, height and quality come from the caller, while the 0 and false
        // arguments are always passed as is.
        this.mVideoRecord.takePreviewSnapshot(path, width, height, 0, quality, false);
    }
}

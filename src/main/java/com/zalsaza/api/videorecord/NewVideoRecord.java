/*
 * The setters store the facing, capture size, frame rate, view and listeners. openCamera reads the
 * camera settings when it runs. startPreview, onResume and switchCamera all reopen through
 * openCamera; onPause and release close the one camera held statically by CameraManagerX. Frames
 * reach onPreviewFrame, which mirrors them if asked, keeps the latest and reports the first one
 * once per open. Mirror mode and preview aspect mode go to the surface view at once through
 * updateView.
 */
package com.zalsaza.api.videorecord;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.hardware.Camera;

import com.zalsaza.api.config.AspectRatioType;
import com.zalsaza.api.config.ResolutionType;
import com.zalsaza.mediarecord.VideoRecordException;
import com.zalsaza.toolbox.camera.CameraManagerX;
import com.zalsaza.toolbox.camera.core.ICameraEventCallback;
import com.zalsaza.toolbox.log.YYLog;
import com.zalsaza.toolbox.video.VideoModeUtils;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Runs the camera preview into a VideoSurfaceView and takes each camera frame (NV21 at the capture
 * size): mirrored as asked, kept for snapshots and handed to the frame consumer.
 */
public class NewVideoRecord implements Camera.PreviewCallback {
    private static final String TAG = "NewVideoRecord";
    /**
     * Code given to the error listener when CameraManagerX.open fails.
     */
    public static final int ERROR_CAMERA_OPEN = 3;

    private VideoSurfaceView mVideoSurfaceView;
    /**
     * The capture size is both the preview size asked of the camera and the size every incoming
     * frame is read at. The camera must deliver exactly this size, or the NV21 indexing in
     * scaleNV21 runs off the data.
     */
    private int mCaptureWidth = 720;
    private int mCaptureHeight = 1280;
    private CameraDataUtils.CameraFacing mCameraFacing = CameraDataUtils.CameraFacing.FacingFront;
    private int mFrameRate = 24;
    // 0: preview mirrored, 1: sent frames mirrored, 2: both, 3: neither
    private int mMirrorMode = 0;
    private VideoModeUtils.VideoMode mPreviewAspectMode = VideoModeUtils.VideoMode.ScacleToFill;
    /**
     * Null means snapshots keep the whole frame.
     */
    private AspectRatioType mAspectRatio = null;

    private MediaRecordErrorListener mErrorListener;
    private IVideoFrameConsumer mFrameConsumer;
    private IVideoPreviewListener mPreviewListener;
    private IPreviewSnapshotListener mSnapshotListener;
    /**
     * Reset by every openCamera, so the preview listener hears the first frame after each
     * (re)open.
     */
    private boolean mFirstFrame = true;
    /**
     * Cleared on each open, so a snapshot taken before the new camera's first frame reports -1.
     */
    private byte[] mLastFrame = null;

    public NewVideoRecord(Context context, VideoSurfaceView videoSurfaceView, ResolutionType resolutionType, boolean enable) {
        mVideoSurfaceView = videoSurfaceView;
    }

    public void setCaptureSize(int width, int height) {
        mCaptureWidth = width;
        mCaptureHeight = height;
    }

    public void setCameraFacing(CameraDataUtils.CameraFacing cameraFacing) {
        mCameraFacing = cameraFacing;
    }

    public void setPreviewFramerate(int frameRate) {
        mFrameRate = frameRate;
    }

    public void setOnInfoErrorListener(MediaRecordErrorListener errorListener) {
        mErrorListener = errorListener;
    }

    /**
     * The callback lives in static CameraManagerX state, so every recorder shares it.
     */
    public void setCameraEventCallback(ICameraEventCallback callback) {
        CameraManagerX.setCameraEventCallback(callback);
    }

    public void setVideoSurfaceView(VideoSurfaceView videoSurfaceView) {
        mVideoSurfaceView = videoSurfaceView;
    }

    public void setFrameConsumer(IVideoFrameConsumer frameConsumer) {
        mFrameConsumer = frameConsumer;
    }

    public void setPreviewSnapshotListener(IPreviewSnapshotListener snapshotListener) {
        mSnapshotListener = snapshotListener;
    }

    /**
     * Stored before opening, because frames can arrive as soon as CameraManagerX starts the
     * preview.
     */
    public void startPreview(IVideoPreviewListener previewListener) throws VideoRecordException {
        mPreviewListener = previewListener;
        openCamera();
    }

    private void openCamera() throws VideoRecordException {
        mFirstFrame = true;
        mLastFrame = null;
        // CameraManagerX.open first releases any open camera, so reopening with new settings needs
        // no separate release.
        if (!CameraManagerX.open(mCameraFacing, mCaptureWidth, mCaptureHeight, mFrameRate, mVideoSurfaceView.getHolder(), this)) {
            String message = "Camera " + mCameraFacing + " could not be opened.";
            if (mErrorListener != null) {
                mErrorListener.onVideoRecordError(ERROR_CAMERA_OPEN, message);
            }
            // Thrown after the error listener has been told, so callers get both.
            throw new VideoRecordException(message);
        }
        // Runs only after a successful open, sizing and mirroring the view for the capture size.
        updateView();
    }

    private void updateView() {
        // Modes 0 and 2 mirror the on-screen preview through the view's horizontal scale.
        mVideoSurfaceView.setPreview(mCaptureWidth, mCaptureHeight, mPreviewAspectMode, mMirrorMode == 0 || mMirrorMode == 2);
    }

    /**
     * Only the camera is released; settings and listeners stay for onResume.
     */
    public void onPause() {
        CameraManagerX.release();
    }

    public void onResume() {
        try {
            openCamera();
        } catch (VideoRecordException e) {
            // A failure here is only logged, though the error listener has already heard of it.
            YYLog.e(TAG, "onResume: " + e.getMessage());
        }
    }

    public void switchCamera(CameraDataUtils.CameraFacing cameraFacing) {
        mCameraFacing = cameraFacing;
        // The new facing is kept even when opening fails, so the next onResume tries it again.
        onResume();
    }

    public void release() {
        CameraManagerX.release();
        CameraManagerX.setCameraEventCallback(null);
        mErrorListener = null;
        mFrameConsumer = null;
        mPreviewListener = null;
        mSnapshotListener = null;
    }

    /**
     * The preview changes at once; sent frames change from the next onPreviewFrame.
     */
    public void setLocalVideoMirrorMode(int mirrorMode) {
        mMirrorMode = mirrorMode;
        updateView();
    }

    public void setPreviewAspectMode(VideoModeUtils.VideoMode mode) {
        mPreviewAspectMode = mode;
        updateView();
    }

    public void setAspectRatio(AspectRatioType aspectRatio, int x, int y) {
        mAspectRatio = aspectRatio;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Modes 1 and 2 mirror the sent frames. A full-frame crop at the same size makes scaleNV21
        // a pure left-right flip into a new array.
        if (mMirrorMode == 1 || mMirrorMode == 2) {
            data = scaleNV21(data, mCaptureWidth, mCaptureHeight, new Rect(0, 0, mCaptureWidth, mCaptureHeight), mCaptureWidth, mCaptureHeight, true);
        }
        // Kept after mirroring, so snapshots match what the consumer gets.
        mLastFrame = data;
        if (mFirstFrame) {
            mFirstFrame = false;
            if (mPreviewListener != null) {
                mPreviewListener.onPreviewFirstFrame(mCaptureWidth, mCaptureHeight);
            }
        }
        if (mFrameConsumer != null) {
            // The timestamp is the monotonic clock at delivery, in nanoseconds.
            mFrameConsumer.onVideoFrame(data, mCaptureWidth, mCaptureHeight, System.nanoTime());
        }
    }

    /**
     * Writes the last frame to path as a width x height JPEG: its centred part at the aspect
     * ratio, when one is set, scaled to that size. The listener gets 0 and the path, or -1 when
     * there is no frame yet or the file can't be written.
     */
    public void takePreviewSnapshot(String path, int width, int height, int rotation, int quality, boolean async) {
        // Read once so the whole snapshot works on one frame even if a new one arrives.
        byte[] frame = mLastFrame;
        int result = -1;
        if (frame != null) {
            Rect crop = new Rect(0, 0, mCaptureWidth, mCaptureHeight);
            if (mAspectRatio == AspectRatioType.ASPECT_RATIO_16_9) {
                // Largest 16:9 box that fits the frame. For 1080x1440: max 1440, 1080*16/9 = 1920,
                // so longSide 1440, shortSide 810, giving a 810x1440 crop. For 720x1280 the crop
                // is the full frame.
                int longSide = Math.min(Math.max(mCaptureWidth, mCaptureHeight), Math.min(mCaptureWidth, mCaptureHeight) * 16 / 9);
                int shortSide = longSide * 9 / 16;
                int cropWidth = mCaptureWidth >= mCaptureHeight ? longSide : shortSide;
                int cropHeight = mCaptureWidth >= mCaptureHeight ? shortSide : longSide;
                // Offsets are rounded down to even so the crop starts on an NV21 2x2 chroma block.
                // For 1080x1440: left (1080-810)/2 = 135 becomes 134, top 0.
                crop.offsetTo(((mCaptureWidth - cropWidth) / 2) & ~1, ((mCaptureHeight - cropHeight) / 2) & ~1);
                crop.right = crop.left + cropWidth;
                crop.bottom = crop.top + cropHeight;
            }
            byte[] scaled = scaleNV21(frame, mCaptureWidth, mCaptureHeight, crop, width, height, false);
            // An unopenable path throws FileNotFoundException, an IOException, so result stays -1.
            // try-with-resources closes the stream either way.
            try (FileOutputStream out = new FileOutputStream(path)) {
                Bitmap.createBitmap(toArgb(scaled, width, height), width, height, Bitmap.Config.ARGB_8888)
                        .compress(Bitmap.CompressFormat.JPEG, quality, out);
                result = 0;
            } catch (IOException e) {
                YYLog.e(TAG, "takePreviewSnapshot " + path + ": " + e.getMessage());
            }
        }
        // Called on the caller's thread, after the write, whether it succeeded or not.
        if (mSnapshotListener != null) {
            mSnapshotListener.onScreenSnapshot(result, path);
        }
    }

    /** The crop part of an NV21 frame, scaled (nearest sample) to dstWidth x dstHeight and mirrored left-right on request. */
    public static byte[] scaleNV21(byte[] src, int srcWidth, int srcHeight, Rect crop, int dstWidth, int dstHeight, boolean mirror) {
        // NV21 holds width*height luma bytes followed by width*height/2 interleaved V,U bytes. For
        // 720x1280 that is 921600 + 460800 = 1382400.
        byte[] dst = new byte[dstWidth * dstHeight * 3 / 2];
        for (int y = 0; y < dstHeight; y++) {
            // Nearest sample by integer scaling. With a crop 1280 high and dstHeight 640, y = 5
            // reads row 10.
            int sy = crop.top + y * crop.height() / dstHeight;
            for (int x = 0; x < dstWidth; x++) {
                // Mirroring reverses the destination column before mapping. With dstWidth 720 and
                // a same-width crop, x = 0 reads column 719.
                int sx = crop.left + (mirror ? dstWidth - 1 - x : x) * crop.width() / dstWidth;
                dst[y * dstWidth + x] = src[sy * srcWidth + sx];
                // One V,U pair per 2x2 block, written once at its even x and y.
                if ((x & 1) == 0 && (y & 1) == 0) {
                    // sx & ~1 lands on the V of the source pair even when mirroring makes sx odd,
                    // so V and U keep their order and colours are unchanged.
                    int s = srcWidth * srcHeight + (sy / 2) * srcWidth + (sx & ~1);
                    int d = dstWidth * dstHeight + (y / 2) * dstWidth + x;
                    // V comes first in NV21, then U.
                    dst[d] = src[s];
                    dst[d + 1] = src[s + 1];
                }
            }
        }
        return dst;
    }

    /**
     * Full-range YUV to RGB in fixed point. 1436, 352, 731 and 1815 are 1.402, 0.344, 0.714 and
     * 1.772 times 1024, and the >>10 divides by 1024 again.
     */
    private static int[] toArgb(byte[] nv21, int width, int height) {
        int[] argb = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Each pixel reads its 2x2 block's pair, at chroma row y/2 and even column x & ~1.
                int uv = width * height + (y / 2) * width + (x & ~1);
                int luma = nv21[y * width + x] & 0xff;
                // V comes first in the pair, U second; both are centred on 128.
                int v = (nv21[uv] & 0xff) - 128;
                int u = (nv21[uv + 1] & 0xff) - 128;
                // Clamped to 0..255. For example, luma 100 with v = 40 gives 100 + (57440 >> 10) =
                // 156.
                int r = Math.max(0, Math.min(255, luma + (1436 * v >> 10)));
                int g = Math.max(0, Math.min(255, luma - ((352 * u + 731 * v) >> 10)));
                int b = Math.max(0, Math.min(255, luma + (1815 * u >> 10)));
                // Fully opaque alpha in ARGB_8888 order.
                argb[y * width + x] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
        return argb;
    }
}

package com.zalsaza.toolbox.camera;

import android.hardware.Camera;
import android.view.SurfaceHolder;

import com.zalsaza.api.videorecord.CameraDataUtils;
import com.zalsaza.toolbox.camera.core.CameraInfoX;
import com.zalsaza.toolbox.camera.core.ICameraEventCallback;

import java.io.IOException;

/** Holds the one open camera and tells the event callback what becomes of it. */
public class CameraManagerX {
    /**
     * Static, so one camera is held for the whole process, behind the class lock.
     */
    private static Camera sCamera = null;
    private static CameraDataUtils.CameraFacing sCameraFacing = CameraDataUtils.CameraFacing.FacingUnknown;
    private static ICameraEventCallback sCameraEventCallback = null;

    public static synchronized void setCameraEventCallback(ICameraEventCallback callback) {
        sCameraEventCallback = callback;
    }

    /**
     * Releases any open camera, then opens the one of this facing and previews into holder at
     * width x height and frameRate, each frame going to previewCallback. Returns false, after
     * telling the callback why, where no camera of the facing opens.
     */
    public static synchronized boolean open(CameraDataUtils.CameraFacing facing, int width, int height, int frameRate,
                                            SurfaceHolder holder, Camera.PreviewCallback previewCallback) {
        // Any earlier camera is freed, and its release reported, before the new one opens.
        release();
        Camera.CameraInfo info = new Camera.CameraInfo();
        // Searched from the highest id down, so the highest-numbered camera of the facing is used.
        int id = Camera.getNumberOfCameras() - 1;
        while (id >= 0) {
            Camera.getCameraInfo(id, info);
            if (info.facing == facing.getValue()) {
                break;
            }
            id--;
        }

        // Kept unless an open attempt fails with its own reason.
        String reason = "no camera facing " + facing;
        if (id >= 0) {
            try {
                sCamera = Camera.open(id);
                // Set before any call that can throw, so release in the catch reports this facing.
                sCameraFacing = facing;
                Camera.Parameters parameters = sCamera.getParameters();
                parameters.setPreviewSize(width, height);
                parameters.setPreviewFrameRate(frameRate);
                sCamera.setParameters(parameters);
                sCamera.setPreviewDisplay(holder);
                // The frame callback is set before startPreview, so the first frame is not missed.
                sCamera.setPreviewCallback(previewCallback);
                sCamera.startPreview();
                if (sCameraEventCallback != null) {
                    // Re-read so the event callback gets the size and rate the camera actually
                    // accepted.
                    parameters = sCamera.getParameters();
                    Camera.Size size = parameters.getPreviewSize();
                    sCameraEventCallback.onCameraOpenSuccess(facing);
                    sCameraEventCallback.onCameraPreviewParameter(facing, new CameraInfoX(size.width, size.height, parameters.getPreviewFrameRate()));
                }
                return true;
            } catch (IOException | RuntimeException e) {
                reason = "camera " + id + " failed to open: " + e.getMessage();
                // Frees a camera left half set up, for example after setParameters rejects the
                // size.
                release();
            }
        }
        if (sCameraEventCallback != null) {
            sCameraEventCallback.onCameraOpenFail(facing, reason);
        }
        return false;
    }

    /** Stops and releases the open camera, if any. */
    public static synchronized void release() {
        if (sCamera == null) {
            return;
        }
        // The callback is removed first, so no frame arrives while the camera stops.
        sCamera.setPreviewCallback(null);
        sCamera.stopPreview();
        sCamera.release();
        sCamera = null;
        if (sCameraEventCallback != null) {
            // Reports the facing of the camera just released.
            sCameraEventCallback.onCameraRelease(sCameraFacing);
        }
    }
}

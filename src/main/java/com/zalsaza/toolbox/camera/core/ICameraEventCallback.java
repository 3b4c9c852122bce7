/*
 * Reports a camera's life to a listener: open success, open failure with a reason, the preview
 * parameters taken, and release, each with its facing.
 */
package com.zalsaza.toolbox.camera.core;

import com.zalsaza.api.videorecord.CameraDataUtils;

public interface ICameraEventCallback {
    void onCameraOpenSuccess(CameraDataUtils.CameraFacing cameraFacing);

    void onCameraOpenFail(CameraDataUtils.CameraFacing cameraFacing, String reason);

    void onCameraPreviewParameter(CameraDataUtils.CameraFacing cameraFacing, CameraInfoX cameraParameter);

    void onCameraRelease(CameraDataUtils.CameraFacing cameraFacing);
}

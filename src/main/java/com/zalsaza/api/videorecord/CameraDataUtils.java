/*
 * Maps camera facings to the android.hardware.Camera facing constants, with -1 for unknown.
 * CameraManagerX compares each camera's CameraInfo.facing against these values.
 */
package com.zalsaza.api.videorecord;

import android.hardware.Camera;

public class CameraDataUtils {
    public enum CameraFacing {
        FacingBack(Camera.CameraInfo.CAMERA_FACING_BACK),
        FacingFront(Camera.CameraInfo.CAMERA_FACING_FRONT),
        FacingUnknown(-1);

        private final int mValue;

        CameraFacing(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }
}

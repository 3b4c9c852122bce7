/*
 * Hears recorder errors; a failed camera open arrives as ERROR_CAMERA_OPEN with a message.
 */
package com.zalsaza.api.videorecord;

public interface MediaRecordErrorListener {
    void onVideoRecordError(int what, String message);
}

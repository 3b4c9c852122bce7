/*
 * Checked exception that NewVideoRecord throws when the camera fails to open.
 */
package com.zalsaza.mediarecord;

public class VideoRecordException extends Exception {
    public VideoRecordException(String message) {
        super(message);
    }
}

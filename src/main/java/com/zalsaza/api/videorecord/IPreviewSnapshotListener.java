/*
 * Gets takePreviewSnapshot's outcome: 0 with the written path, or -1.
 */
package com.zalsaza.api.videorecord;

public interface IPreviewSnapshotListener {
    void onScreenSnapshot(int result, String path);
}

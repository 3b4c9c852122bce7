/*
 * Callbacks from MediaExtractorCompositor. The next clip's format and extractor are null at the
 * last clip.
 */
package com.zalsaza.svplayer;

import android.media.MediaFormat;

public interface MediaExtractorCompositorListener {
    void onExtractorChanged(MediaFormat formatOld, MediaFormat formatCur, MediaFormat formatNext, MediaExtractor extractorNext, boolean isSeek);

    void onExtractorAdd(String url, MediaExtractor extractor, MediaFormat format);
}

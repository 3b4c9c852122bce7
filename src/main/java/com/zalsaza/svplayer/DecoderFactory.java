/*
 * Builds decoders by MIME type. Only MEDIACODEC is served, as a MediaCodecWrapper; any other type
 * fails with IOException, as can MediaCodec's own creation.
 */
package com.zalsaza.svplayer;

import android.media.MediaCodec;

import java.io.IOException;

public class DecoderFactory {
    public static ICodec createDecoderByType(String mime, MediaDecoder.CodecType codecType) throws IOException {
        if (codecType != MediaDecoder.CodecType.MEDIACODEC) {
            throw new IOException("no decoder of type " + codecType);
        }
        return new MediaCodecWrapper(MediaCodec.createDecoderByType(mime));
    }
}

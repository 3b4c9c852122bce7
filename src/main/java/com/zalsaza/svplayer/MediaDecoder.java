/*
 * Decoder kinds; MEDIACODEC is the only one DecoderFactory builds.
 */
package com.zalsaza.svplayer;

public class MediaDecoder {
    public enum CodecType {
        MEDIACODEC
    }
}

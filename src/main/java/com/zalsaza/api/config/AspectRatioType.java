/*
 * The aspect ratios a snapshot can be cropped to; 16:9 only.
 */
package com.zalsaza.api.config;

public enum AspectRatioType {
    ASPECT_RATIO_16_9
}

/*
 * Resolution choices the NewVideoRecord constructor takes; 720p is the only one.
 */
package com.zalsaza.api.config;

public enum ResolutionType {
    R720P
}

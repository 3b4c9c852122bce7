/*
 * Base of every filter's parameters; the op type starts at 0.
 */
package com.zalsaza.gpuimagefilter.param;

public class BaseFilterParameter {
    public int mOPType = 0;
}

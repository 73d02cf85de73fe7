package com.zalvilor.android.airshare.bean;

/**
 * A plain holder of a file category's count and total size.
 */
public class TimeRange {
    public long count;
    public long size;
}

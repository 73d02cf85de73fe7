package com.zalvilor.android.airshare.bean;

/**
 * A plain holder. Nothing checks that start is not after end.
 */
public class TimeRange {
    public long start;
    public long end;
}

package com.zalvilor.android.airshare.bean;

/**
 * A mutable progress holder. Setters do no checks, so bytesDone may exceed totalBytes and
 * totalBytes may be zero. Guard against that before dividing.
 */
public class TransferProgress {

    private long startTime;
    private long bytesDone;
    private long totalBytes;
    private long elapsed;
    private String label;

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }



    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getBytesDone() {
        return bytesDone;
    }

    public void setBytesDone(long bytesDone) {
        this.bytesDone = bytesDone;
    }

    public long getTotalBytes() {
        return totalBytes;
    }

    public void setTotalBytes(long totalBytes) {
        this.totalBytes = totalBytes;
    }

    public long getElapsed() {
        return elapsed;
    }

    public void setElapsed(long elapsed) {
        this.elapsed = elapsed;
    }

}

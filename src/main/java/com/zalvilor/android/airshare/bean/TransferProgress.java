package com.zalvilor.android.airshare.bean;

/**
 * Storage figures in bytes: the phone's total and used space, and a memory card's path, used and
 * total space. Setters do no checks, so a total may be zero. Guard against that before dividing.
 */
public class TransferProgress {

    private long usedBytes;
    private long totalBytes;
    private long cardUsedBytes;
    private long cardTotalBytes;
    private String cardPath;

    public String getCardPath() {
        return cardPath;
    }

    public void setCardPath(String cardPath) {
        this.cardPath = cardPath;
    }



    public long getUsedBytes() {
        return usedBytes;
    }

    public void setUsedBytes(long usedBytes) {
        this.usedBytes = usedBytes;
    }

    public long getTotalBytes() {
        return totalBytes;
    }

    public void setTotalBytes(long totalBytes) {
        this.totalBytes = totalBytes;
    }

    public long getCardUsedBytes() {
        return cardUsedBytes;
    }

    public void setCardUsedBytes(long cardUsedBytes) {
        this.cardUsedBytes = cardUsedBytes;
    }

    public long getCardTotalBytes() {
        return cardTotalBytes;
    }

    public void setCardTotalBytes(long cardTotalBytes) {
        this.cardTotalBytes = cardTotalBytes;
    }

}

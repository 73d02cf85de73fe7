/*
 * Tracks one file moving in one direction (send or receive), along with its progress, pause flag,
 * retry count and lifecycle status. updateProgress records the byte count, derives an integer
 * percent and forces the status to TRANSPORTING. setStatus, synchronized on the instance, keeps
 * the time bookkeeping: startTime holds a start timestamp while the file is moving and turns into
 * a duration once a terminal status is set. Equality and hashing depend on fileInfo alone.
 */
package com.zalvilor.android.airshare.service;

import com.zalvilor.android.airshare.bean.FileInfo;

import java.io.File;
import java.util.Date;

/**
 * 针对具体某一个正在传输的文件信息的业务对象。 例如：百分比的进度。
 */
public class FileTransportInfo {

    public final FileInfo fileInfo;
    // 数据时间
    public final Date createdDate;
    // 数据类型：发送或者接收
    public final Type type;
    // 发送是的进度（百分比）
    private int percent = 0;
    // 是否暂停
    public boolean paused;
    // 已传输的字节数
    private long transportedBytes = 0;
    // 保存路径
    protected String savePath = null;
    // 任务状态
    private volatile Status status;
    private int retryCount;
    // 开始时间，传输结束后为总共传输时间
    private long startTime;
    // 发送方
    public final String senderName;
    public final int avatarIdx;
    
    private long createdTime;
    
    public FileTransportInfo(FileInfo fileInfo, Type type, String name , int avatarIdx) {
        this.fileInfo = fileInfo;
        this.createdDate = new Date();
        this.type = type;
        this.status = Status.WAITING;
        // Until the first switch to TRANSPORTING, startTime holds the creation time.
        this.startTime = this.createdDate.getTime();
        
        this.senderName = name;
        this.avatarIdx = avatarIdx;
        this.createdTime = System.currentTimeMillis();
    }

    public enum Type {
        SEND, RECEIVE
    }

    public enum Status {
        TRANSPORTING, WAITING, FINISHED, CANCELED, FAILED
    }

    /**
     * Example: a transfer started at 10000 and finished at 15000 has startTime 5000, so that value
     * is returned as is. While transporting, the time since the start is returned, and while
     * waiting the result is 0.
     */
    public long getElapsedMillis() {

        if (Status.FINISHED == status || Status.CANCELED == status
                || Status.FAILED == status) {
            return startTime;
        } else if (Status.TRANSPORTING == status) {
            return System.currentTimeMillis() - startTime;
        } else {
            return 0;
        }

    }

    public void updateProgress(long trans) {
        this.transportedBytes = trans;
        
        if (fileInfo.fileSize > 0) {
            // The multiply comes before the divide so integer division does not round to 0 early:
            // 500 of 2000 bytes gives 100*500/2000 = 25. The math is done in long before the cast.
            this.percent = (int) (100 * trans / fileInfo.fileSize);
        } else {
            // A file size of zero or less is shown as fully done.
            this.percent = 100;
        }
        
        // Every progress report marks the transfer as moving, and the first one resets startTime
        // through setStatus.
        setStatus(Status.TRANSPORTING);
    }

    public String getSavePath() {
        return savePath;
    }

    public long getTransportedBytes() {
        return transportedBytes;
    }

    public int getPercent() {
        return percent;
    }

    public Status getStatus() {
        return status;
    }

    public void setPaused(boolean f) {
        this.paused = f;
    }

    public boolean isPaused() {
        return this.paused;
    }

    public void setRetryCount(int count) {
        this.retryCount = count;
    }

    public int getRetryCount() {
        return this.retryCount;
    }

    /**
     * Once CANCELED, no later status is accepted. Entering TRANSPORTING from any other status
     * stores the current time in startTime. Setting FINISHED, CANCELED or FAILED replaces
     * startTime with now minus startTime, which is the duration getElapsedMillis reports.
     */
    public void setStatus(Status status) {
        synchronized (this) {
            if (!this.status.equals(Status.CANCELED)) {
                if (this.status != Status.TRANSPORTING
                        && status == Status.TRANSPORTING) {
                    startTime = System.currentTimeMillis();
                } else if (Status.FINISHED == status
                        || Status.CANCELED == status
                        || Status.FAILED == status) {
                    startTime = System.currentTimeMillis() - startTime;
                }
                this.status = status;
            }
        }
    }

    public Type getType() {
        return type;
    }

    /**
     * Status, type and progress are ignored, so two records for equal FileInfo objects match, in
     * step with hashCode.
     */
    public boolean equals(Object o) {
        if (o instanceof FileTransportInfo) {
            FileTransportInfo fti = (FileTransportInfo) o;
            return this.fileInfo.equals(fti.fileInfo);
        }
        return false;
    }
    
    /**
     * A fileSize of 0 counts as known and is returned. After that the fallbacks run in order:
     * bytes transported so far, then the length of the file on disk, and finally 1 when none of
     * these is available.
     */
    public long getTotalSize() {
        if (fileInfo.fileSize > -1) {
            return fileInfo.fileSize;
        } else if (transportedBytes > 0) {
            return transportedBytes;
        } else if (new File(fileInfo.fullFileName).exists()) {
            return new File(fileInfo.fullFileName).length();
        } else {
            return 1;
        }
           
    }

    public int hashCode() {
        return fileInfo.hashCode();
    }

    @Override
    public String toString() {
        return "FileTransportInfo{" +
                "date=" + createdDate +
                ", mFileInfo=" + fileInfo +
                ", mType=" + type +
                ", mPercent=" + percent +
                ", mStatus=" + status +
                ", mTransportTime=" + startTime +
                ", senderName='" + senderName + '\'' +
                ", avataIdx=" + avatarIdx +
                '}';
    }
}

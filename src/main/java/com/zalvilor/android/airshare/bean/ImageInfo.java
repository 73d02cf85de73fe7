/*
 * Holds one picture as a sendable file, with its path, creation time, size, group id and check
 * state kept as plain fields set after construction.
 */
package com.zalvilor.android.airshare.bean;

import java.io.Serializable;

public class ImageInfo extends FileInfo implements Serializable {

    private static final long serialVersionUID = 1L;
    private String filePath;
    private long createTime;
    /**
     * Hides FileInfo's fileSize field: code holding a FileInfo reference, such as
     * SmartShareMainActivity's size sum, reads that field, while getFileSize and setFileSize use
     * only this one, which the constructor does not set.
     */
    private long fileSize;
    private long groupId;
    private boolean isCheck;

    public ImageInfo(String fullPath, long fileSize) {
        super(fullPath, fileSize);
    }

    public String getFilePath() {
        return filePath;
    }
    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }
    public long getCreateTime() {
        return createTime;
    }
    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }
    public long getFileSize() {
        return fileSize;
    }
    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }
    public long getGroupId() {
        return groupId;
    }
    public void setGroupId(long groupId) {
        this.groupId = groupId;
    }
    public boolean isCheck() {
        return isCheck;
    }
    public void setIsCheck(boolean isCheck) {
        this.isCheck = isCheck;
    }
}

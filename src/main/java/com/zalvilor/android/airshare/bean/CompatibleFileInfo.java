/*
 * Abstract FileInfo base; getFileInfo copies name, size field and send time into a plain FileInfo.
 */
package com.zalvilor.android.airshare.bean;

public abstract class CompatibleFileInfo extends FileInfo {
    public CompatibleFileInfo(String fullFileName, long fileSize) {
        super(fullFileName, fileSize);
    }

    public FileInfo getFileInfo() {
        FileInfo info = new FileInfo(fullFileName, fileSize);
        info.setSendTime(getSendTime());
        return info;
    }
}

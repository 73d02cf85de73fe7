/*
 * Holds an installed app as a sendable file. The APK path and size go to FileInfo, and the name,
 * the cached icon path and a formatted size string are set afterwards, as
 * ApkIconUtils.loadAppInfos does.
 */
package com.zalvilor.android.airshare.bean;

import java.io.Serializable;

/**
 * An installed app; the file sent is its APK.
 */
public class AppInfo extends FileInfo implements Serializable {

    private static final long serialVersionUID = 1L;
    private String appName;
    private String appIconPath;
    /**
     * Display text such as "1.2 MB", not a byte count; the size in bytes is the one passed to
     * FileInfo.
     */
    private String appSize;
    private boolean isChecked;
    /** 0 for an app the user installed, 1 for a system app: the index of its section title. */
    private int isSystemApp;

    public AppInfo(String apkPath, long fileSize) {
        super(apkPath, fileSize);
    }

    /**
     * Reads FileInfo's fullFileName; this class keeps no path of its own.
     */
    public String getFilePath() {
        return fullFileName;
    }
    public String getAppName() {
        return appName;
    }
    public void setAppName(String appName) {
        this.appName = appName;
    }
    public String getAppIconPath() {
        return appIconPath;
    }
    public void setAppIconPath(String appIconPath) {
        this.appIconPath = appIconPath;
    }
    public String getAppSize() {
        return appSize;
    }
    public void setAppSize(String appSize) {
        this.appSize = appSize;
    }
    public int getIsSystemApp() {
        return isSystemApp;
    }
    public boolean isChecked() {
        return isChecked;
    }
    public void setIsChecked(boolean isChecked) {
        this.isChecked = isChecked;
    }
}

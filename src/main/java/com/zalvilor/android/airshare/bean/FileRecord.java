/*
 * A public-field record of one listed file or folder: path, title, extension, type, size, child
 * count, a sort key and state flags. Every flag starts false, and sortKey and lastModified start
 * at 0 until a caller fills them in.
 */
package com.zalvilor.android.airshare.bean;

public class FileRecord {
    public String path;
    public String title;
    public String extension;
    public FileType type;

    public long sortKey = 0;

    public long size;

    public int childCount;

    public long lastModified = 0;
    public boolean canRead = false;
    public boolean isReadOnly = false;


    public boolean isLocked = false;

    public boolean isFolder = false;
    public boolean isStarred = false;
    public boolean isShared = false;
    public boolean isHidden = false;
    public String summary;
}

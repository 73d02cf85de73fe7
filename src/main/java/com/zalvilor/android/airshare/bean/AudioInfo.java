/*
 * Holds one music track as a sendable file, with tag fields (title, singer, album, duration,
 * modification time, MIME type) and a pinyin key for grouping. The path and byte size go to
 * FileInfo; every other field starts empty or zero and is set one by one through the setters.
 * PinyinComparator sorts a list of these so that tracks with the same pinyin key sit together in
 * name order.
 */
package com.zalvilor.android.airshare.bean;

import java.io.Serializable;
import java.util.Comparator;

public class AudioInfo extends FileInfo implements Serializable {

    private static final long serialVersionUID = 1L;
    private String title;
    private String singer;
    private long album;
    private long albumId;
    private long id;
    private long duration;
    private long dateModified;
    /**
     * Separate from the size handed to FileInfo: setSize and getSize touch only this field.
     */
    private long size;
    private String mimeType;
    private String fileUrl;
    /**
     * The grouping key PinyinComparator compares first; it must be set on every entry before
     * sorting, since a null here makes compareTo throw NullPointerException.
     */
    private String pinyin;
    private String data;
    private boolean isChecked;

    public AudioInfo(String fullPath, long fileSize) {
        super(fullPath, fileSize);
    }

    public String getTitle() {
        return title;
    }
    public void setTitle(String title) {
        this.title = title;
    }
    public String getSinger() {
        return singer;
    }
    public void setSinger(String singer) {
        this.singer = singer;
    }
    public long getAlbum() {
        return album;
    }
    public void setAlbum(long album) {
        this.album = album;
    }
    public long getAlbumId() {
        return albumId;
    }
    public void setAlbumId(long albumId) {
        this.albumId = albumId;
    }
    public long getId() {
        return id;
    }
    public void setId(long id) {
        this.id = id;
    }
    public long getDuration() {
        return duration;
    }
    public void setDuration(long duration) {
        this.duration = duration;
    }
    public long getDateModified() {
        return dateModified;
    }
    public void setDateModified(long dateModified) {
        this.dateModified = dateModified;
    }
    public long getSize() {
        return size;
    }
    public void setSize(long size) {
        this.size = size;
    }
    public String getMimeType() {
        return mimeType;
    }
    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }
    public String getFileUrl() {
        return fileUrl;
    }
    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }
    public String getPinyin() {
        return pinyin;
    }
    public void setPinyin(String pinyin) {
        this.pinyin = pinyin;
    }
    public String getData() {
        return data;
    }
    public void setData(String data) {
        this.data = data;
    }
    public boolean isChecked() {
        return isChecked;
    }
    public void setChecked(boolean isChecked) {
        this.isChecked = isChecked;
    }

    /**
     * Orders by the pinyin initial, then by display name, so each header's rows are sorted by name.
     */
    public static class PinyinComparator implements Comparator<AudioInfo> {
        @Override
        public int compare(AudioInfo lhs, AudioInfo rhs) {
            // compareTo orders by UTF-16 code units and is case-sensitive, so keys "A" and "a"
            // form different groups; the name tie-break ignores case, e.g. "beta" and "Alpha"
            // under key "B" come out Alpha, beta.
            int byInitial = lhs.getPinyin().compareTo(rhs.getPinyin());
            return byInitial != 0 ? byInitial : lhs.getDisplayName().compareToIgnoreCase(rhs.getDisplayName());
        }
    }
}

/*
 * Extends FileInfo with video metadata (name, media id, duration, MIME type, URL, pinyin, data,
 * album, modification date, size, author) and a selection flag, and converts it to and from JSON.
 * toString parses the superclass's toString as a JSON object and adds this class's keys to it.
 * createFromJson reads the same keys back, plus the base path and size. The checked flag is
 * neither written nor read, so a parsed object always starts unchecked.
 */
package com.zalvilor.android.airshare.bean;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoInfo extends FileInfo implements Serializable {
    private static final String KEY_VIDEO_NAME = "VIDEO_NAME";
    private static final String KEY_ID = "ID";
    private static final String KEY_DURATION = "DURATION";
    private static final String KEY_MIME = "MIME";
    private static final String KEY_FILE_URL = "FILE_URL";
    private static final String KEY_DISPLAY_NAME = "DISPLAY_NAME";
    private static final String KEY_PINYIN = "PINYIN";
    private static final String KEY_DATA = "DATA";
    private static final String KEY_ALBUM = "ALBUM";
    private static final String KEY_DATE_MODIFIED = "DATE_MODIFIED";
    private static final String KEY_SIZE = "SIZE";
    private static final String KEY_AUTHOR = "AUTHOR";

    private static final long serialVersionUID = 1L;
    private String videoName;
    private long id;
    private long duration;
    private String mimeType;
    private String fileUrl;
    private String pinyin;
    private String data;
    private boolean isChecked;
    private long album;
    private long dateModified;
    /**
     * Kept in this class, apart from the size passed to the FileInfo constructor. createFromJson
     * fills the constructor's size from FILE_SIZE and this field from SIZE.
     */
    private long size;
    private String author;
    public long getAlbum() {
        return album;
    }
    public void setAlbum(long album) {
        this.album = album;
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
    public String getAuthor() {
        return author;
    }
    public void setAuthor(String author) {
        this.author = author;
    }
    public String getVideoName() {
        return videoName;
    }
    public void setVideoName(String videoName) {
        this.videoName = videoName;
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

    public VideoInfo(String fullPath, long fileSize) {
        super(fullPath, fileSize);
    }

    /**
     * If the base text does not parse as JSON or a put fails, the exception is swallowed and the
     * base text is returned unchanged.
     */
    @Override
    public String toString() {
        String base = super.toString();
        try {
            JSONObject jsobObj = new JSONObject(base);
            // In org.json a null value removes its key instead of storing it, so any null string
            // field is left out of the output.
            jsobObj.put(KEY_VIDEO_NAME, videoName);
            jsobObj.put(KEY_ID, id);
            jsobObj.put(KEY_DURATION, duration);
            jsobObj.put(KEY_MIME, mimeType);
            jsobObj.put(KEY_FILE_URL, fileUrl);
            // Taken from the superclass getter; createFromJson restores it with setDisplayName.
            jsobObj.put(KEY_DISPLAY_NAME, getDisplayName());
            jsobObj.put(KEY_PINYIN, pinyin);
            jsobObj.put(KEY_DATA, data);
            jsobObj.put(KEY_ALBUM, album);
            jsobObj.put(KEY_DATE_MODIFIED, dateModified);
            jsobObj.put(KEY_SIZE, size);
            jsobObj.put(KEY_AUTHOR, author);
            base = jsobObj.toString();
        } catch (Exception e) {
            //ignore
        }
        return base;
    }

    /**
     * Every key is required: a missing key, a wrong type or malformed text throws JSONException,
     * and the method returns null. Because toString leaves out null fields, text written from a
     * VideoInfo with any null string field does not read back.
     */
    public static VideoInfo createFromJson(String jsonstr) {
        VideoInfo info = null;
        try {
            JSONObject jsonObj = new JSONObject(jsonstr);
            // The path and size for the FileInfo constructor are read from the keys
            // "FULL_FILE_NAME " and "FILE_SIZE".
            info = new VideoInfo(jsonObj.getString("FULL_FILE_NAME "), jsonObj.getLong("FILE_SIZE"));
            info.setAlbum(jsonObj.getLong(KEY_ALBUM));
            info.setVideoName(jsonObj.getString(KEY_VIDEO_NAME));
            info.setId(jsonObj.getLong(KEY_ID));
            info.setDuration(jsonObj.getLong(KEY_DURATION));
            info.setMimeType(jsonObj.getString(KEY_MIME));
            info.setFileUrl(jsonObj.getString(KEY_FILE_URL));
            info.setDisplayName(jsonObj.getString(KEY_DISPLAY_NAME));
            info.setPinyin(jsonObj.getString(KEY_PINYIN));
            info.setData(jsonObj.getString(KEY_DATA));
            info.setDateModified(jsonObj.getLong(KEY_DATE_MODIFIED));
            info.setSize(jsonObj.getLong(KEY_SIZE));
            info.setAuthor(jsonObj.getString(KEY_AUTHOR));
            info.isChecked = false;
        } catch (JSONException e) {
            info = null;
        }
        return info;
    }
}

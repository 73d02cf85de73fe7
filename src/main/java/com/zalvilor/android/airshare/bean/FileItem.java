/*
 * A mutable record of one file: id, name, path, description, type, size, modified time, MIME type
 * and extension. Equality and hashing rest on the id alone. Two items with the same id are equal,
 * and fall in the same hash bucket, even when every other field differs. The id therefore has to
 * be set before an item is compared or used as a key in a HashSet or HashMap.
 */
package com.zalvilor.android.airshare.bean;

public class FileItem {

    private String id;
    private String name; //名称
    private String path;
    private String description = ""; //描述
    private FileType type;
    private long size;
    private long modified;
    private String mimeType; //文件类型
    private String extension; //文件扩展名

    /**
     * Only the ids are compared. Any argument that is not a FileItem, including null, yields
     * false.
     */
    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        if (obj != null && obj instanceof FileItem) {
            FileItem another = (FileItem)obj;
            result = this.id.equals(another.id);
        }

        return result;

    }

    /**
     * Derived from the id, so it agrees with equals. Changing the id of an item already held in a
     * hashed collection leaves it filed under its old hash.
     */
    @Override
    public int hashCode() {
        return id.hashCode();
    }


    public String getExtension() {
        return extension;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }


    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }


    public long getModified() {
        return modified;
    }

    public void setModified(long modified) {
        this.modified = modified;
    }

    public FileType getType() {
        return type;
    }

    public void setType(FileType type) {
        this.type = type;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getDescription() {
        return description;
    }

    /**
     * A null description is stored as an empty string, matching the field's initial value, so
     * getDescription never returns null.
     */
    public void setDescription(String description) {
        this.description = description == null ? "" : description;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }


}

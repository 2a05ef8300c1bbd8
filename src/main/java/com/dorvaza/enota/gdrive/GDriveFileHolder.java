package com.dorvaza.enota.gdrive;

import com.google.api.client.util.DateTime;

/** One Drive file or folder as found by GDriveHelper. */
public class GDriveFileHolder {
    private String id;
    private String name;
    private DateTime modifiedTime;
    private DateTime createdTime;
    private Long size;
    private Boolean starred;
    private Boolean trashed;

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

    public void setModifiedTime(DateTime modifiedTime) {
        this.modifiedTime = modifiedTime;
    }

    public void setCreatedTime(DateTime createdTime) {
        this.createdTime = createdTime;
    }

    public void setSize(Long size) {
        this.size = size;
    }

    public void setStarred(Boolean starred) {
        this.starred = starred;
    }

    public void setTrashed(Boolean trashed) {
        this.trashed = trashed;
    }
}

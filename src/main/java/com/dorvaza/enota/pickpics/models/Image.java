/*
 * Value for one file in the grid, keyed by folder path plus file name. equals and hashCode use
 * only those two, so two instances that differ only in tag or pos are equal in sets and maps. pos
 * stays a plain field that callers may change freely.
 */
package com.dorvaza.enota.pickpics.models;

import java.util.Objects;

/** One file in the grid: folder path, file name, tag (video duration text) and grid position. */
public class Image {
    public String path;
    public String name;
    public String tag;
    public int pos;

    public Image(String path, String name, String tag, int pos) {
        this.path = path;
        this.name = name;
        this.tag = tag;
        this.pos = pos;
    }

    /** Same file: path and name, whatever the tag. */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Image)) return false;
        Image lain = (Image) o;
        return Objects.equals(path, lain.path) && Objects.equals(name, lain.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(path, name);
    }
}

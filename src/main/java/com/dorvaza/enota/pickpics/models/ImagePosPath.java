/*
 * Pairs a grid position with a path. Equality and hash use both, so the same path at two positions
 * counts as two different entries.
 */
package com.dorvaza.enota.pickpics.models;

import java.util.Objects;

public class ImagePosPath {
    public int pos;
    public String path;

    public ImagePosPath(int pos, String path) {
        this.pos = pos;
        this.path = path;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ImagePosPath)) return false;
        ImagePosPath lain = (ImagePosPath) o;
        return pos == lain.pos && Objects.equals(path, lain.path);
    }

    @Override
    public int hashCode() {
        return Objects.hash(pos, path);
    }
}

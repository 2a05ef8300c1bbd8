/*
 * Holds one pager page. The bitmap, data path and position are fixed at construction, and only the
 * selected flag can change later.
 */
package com.dorvaza.enota.pickpics.models;

import android.graphics.Bitmap;

public class ImagePager {
    private Bitmap bitmap;
    private boolean selected;
    private String dataPath;
    private int curPos;

    public ImagePager(Bitmap bitmap, boolean selected, String dataPath, int curPos) {
        this.bitmap = bitmap;
        this.selected = selected;
        this.dataPath = dataPath;
        this.curPos = curPos;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public boolean getSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public String getDataPath() {
        return dataPath;
    }

    public int getCurPos() {
        return curPos;
    }
}

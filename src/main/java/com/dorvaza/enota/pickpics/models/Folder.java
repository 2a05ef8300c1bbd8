/*
 * Plain data for one folder: name, path, cover image and file count.
 */
package com.dorvaza.enota.pickpics.models;

public class Folder {
    public String name;
    public String path;
    public Image cover;
    public long totFiles;
}

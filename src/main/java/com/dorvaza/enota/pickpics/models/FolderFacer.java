/*
 * Mutable bean for a folder: its path, display name, first file and file count. Fields are read
 * and written only through getters and setters with no checks, so each stays null or zero until
 * set.
 */
package com.dorvaza.enota.pickpics.models;

public class FolderFacer {
    private String path;
    private String folderName;
    private String firstFile;
    private long totalFiles;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getFolderName() {
        return folderName;
    }

    public void setFolderName(String folderName) {
        this.folderName = folderName;
    }

    public String getFirstFile() {
        return firstFile;
    }

    public void setFirstFile(String firstFile) {
        this.firstFile = firstFile;
    }

    public long getTotalFiles() {
        return totalFiles;
    }

    public void setTotalFiles(long totalFiles) {
        this.totalFiles = totalFiles;
    }
}

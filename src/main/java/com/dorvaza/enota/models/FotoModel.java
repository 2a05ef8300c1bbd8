/*
 * Plain mutable holder for one photo: its source URL, a local absolute path, a flag saying whether
 * the file is local, and a variant name. There is no logic, so callers must keep the flag
 * consistent with the path.
 */
package com.dorvaza.enota.models;

public class FotoModel {
	private String originalURL;
	private String localAbsolutePath;

	private boolean bFileLocal;

    private String namaVarian;

    public String getNamaVarian() {
        return namaVarian;
    }
    public void setNamaVarian(String namaVarian) {
        this.namaVarian = namaVarian;
    }

	public boolean isFileLocal() {
		return bFileLocal;
	}
	public void setFileLocal(boolean bFileLocal) {
		this.bFileLocal = bFileLocal;
	}

	public String getOriginalURL() {
		return originalURL;
	}
	public void setOriginalURL(String originalURL) {
		this.originalURL = originalURL;
	}

	public String getLocalAbsolutePath() {
		return localAbsolutePath;
	}
	public void setLocalAbsolutePath(String localAbsolutePath) {
		this.localAbsolutePath = localAbsolutePath;
	}

}

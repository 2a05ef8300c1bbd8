/*
 * Plain mutable pair of a variant name and a URL string. It has only getters and setters, and no
 * checks.
 */
package com.dorvaza.enota.models;

public class VarianModel {
    private String namaVarian;
    private String originalURL;

    public String getNamaVarian() {
        return namaVarian;
    }
    public void setNamaVarian(String namaVarian) {
        this.namaVarian = namaVarian;
    }

    public String getOriginalURL() {
        return originalURL;
    }
    public void setOriginalURL(String originalURL) {
        this.originalURL = originalURL;
    }
}

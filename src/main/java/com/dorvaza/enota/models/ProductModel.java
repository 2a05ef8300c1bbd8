/*
 * Plain mutable holder for one product: text fields for id, name, description, URLs and a JSON
 * string, an in-memory Bitmap thumbnail, and a boolean flag. Nothing here loads, parses or caches
 * anything. All behaviour lives in callers, which read and write the fields through the accessors.
 */
package com.dorvaza.enota.models;

import android.graphics.Bitmap;

public class ProductModel {
    private String idproduk;
    private String namaproduk;
    private String deskripsiproduk;
    private String urlproduk;
    private String urlnama;
    private String urlthumbnail;
    /**
     * This is kept only as plain text. Nothing in this class parses it or keeps it in step with
     * the other fields.
     */
    private String stringjson;

    /**
     * This is separate from urlthumbnail. It stays null until a caller sets it, so readers must
     * handle a missing image.
     */
    private Bitmap thumbnail;

    /**
     * This defaults to false. Only the setter changes it, and nothing in this class reacts to its
     * value.
     */
    private boolean bReloadingThumbnail;

    public String getIDProduk() {
        return idproduk;
    }

    public void setIDProduk(String idproduk) {
        this.idproduk = idproduk;
    }

    public String getNamaProduk() {
        return namaproduk;
    }

    public void setNamaProduk(String namaproduk) {
        this.namaproduk = namaproduk;
    }

    public String getDeskripsiProduk() {
        return deskripsiproduk;
    }

    public void setDeskripsiProduk(String deskripsiproduk) {
        this.deskripsiproduk = deskripsiproduk;
    }

    public String getURLProduk() {
        return urlproduk;
    }

    public void setURLProduk(String urlproduk) {
        this.urlproduk = urlproduk;
    }

    public String getURLNama() {
        return urlnama;
    }

    public void setURLNama(String urlnama) {
        this.urlnama = urlnama;
    }

    public String getURLThumbnail() {
        return urlthumbnail;
    }

    public void setURLThumbnail(String urlthumbnail) {
        this.urlthumbnail = urlthumbnail;
    }

    public String getStringJSON() {
        return stringjson;
    }

    public void setStringJSON(String stringjson) {
        this.stringjson = stringjson;
    }

    public Bitmap getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(Bitmap thumbnail) {
        this.thumbnail = thumbnail;
    }

    public boolean isReloadingThumbnail() {
        return bReloadingThumbnail;
    }
    public void setReloadingThumbnail(boolean bReloadingThumbnail) {
        this.bReloadingThumbnail = bReloadingThumbnail;
    }

}

/*
 * One row of the variant list, either a section header that shows only the first name or an item
 * with two names, a unit price and a stock quantity. The adapter edits these objects in place.
 */
package com.dorvaza.enota.recyclerview;

public class VarianDetailStruktur {
    /**
     * When true, the adapter uses the section layout for this row and the copy action skips it.
     */
    private boolean isSection;
    private String namaVarian1;
    private String namaVarian2;
    private double hargaSatuan;
    private double stok;

    public boolean getIsSection() {
        return isSection;
    }

    public void setIsSection(boolean isSection) {
        this.isSection = isSection;
    }

    public String getNamaVarian1() {
        return namaVarian1;
    }

    public void setNamaVarian1(String namaVarian1) {
        this.namaVarian1 = namaVarian1;
    }

    public String getNamaVarian2() {
        return namaVarian2;
    }

    public void setNamaVarian2(String namaVarian2) {
        this.namaVarian2 = namaVarian2;
    }

    public double getHargaSatuan() {
        return hargaSatuan;
    }

    public void setHargaSatuan(double hargaSatuan) {
        this.hargaSatuan = hargaSatuan;
    }

    public double getStok() {
        return stok;
    }

    public void setStok(double stok) {
        this.stok = stok;
    }
}

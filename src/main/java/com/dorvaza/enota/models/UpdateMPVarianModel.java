/*
 * Plain mutable holder for one product variant row: item name, unit, two variant names, stock and
 * unit price. It has getters and setters only, with no validation.
 */
package com.dorvaza.enota.models;

public class UpdateMPVarianModel {
    private String namabarang;
    private String satuan;

    private String varian1;
    private String varian2;

    /**
     * Stock is a double, unlike the int qty in ItemModel, so fractional amounts can be stored.
     */
    private double stok;
    private double hargasatuan;

    public String getNamaBarang() {
        return namabarang;
    }

    public void setNamaBarang(String namabarang) {
        this.namabarang = namabarang;
    }

    public String getSatuan() {
        return satuan;
    }

    public void setSatuan(String satuan) {
        this.satuan = satuan;
    }

    public String getVarian1() {
        return varian1;
    }
    public void setVarian1(String varian1) {
        this.varian1 = varian1;
    }

    public String getVarian2() {
        return varian2;
    }
    public void setVarian2(String varian2) {
        this.varian2 = varian2;
    }

    public double getStok() {
        return stok;
    }
    public void setStok(double stok) {
        this.stok = stok;
    }

    public double getHargaSatuan() {
        return hargasatuan;
    }
    public void setHargaSatuan(double hargasatuan) {
        this.hargasatuan = hargasatuan;
    }
}

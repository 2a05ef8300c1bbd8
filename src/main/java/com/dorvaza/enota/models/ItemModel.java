/*
 * Plain mutable holder for one sale line: item name, unit, quantity, unit price, line total, two
 * variant names and a product id. Every setter stores its value as given, with no checks or
 * derived values.
 */
package com.dorvaza.enota.models;

public class ItemModel {
    private String namabarang;
    private String satuan;
    private int qty;
    private double hargasatuan;
    /**
     * This is set on its own. No setter derives it from qty and hargasatuan, so changing either of
     * those leaves this total unchanged.
     */
    private double jumlahharga;

    private String namavarian1;
    private String namavarian2;

    /**
     * This is held as a long here, while ProductModel keeps its product id as a String.
     */
    private long idproduk;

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

    public int getQty() {
        return qty;
    }

    public void setQty(int qty) {
        this.qty = qty;
    }

    public double getHargaSatuan() {
        return hargasatuan;
    }

    public void setHargaSatuan(double hargasatuan) {
        this.hargasatuan = hargasatuan;
    }

    public double getJumlahHarga() {
        return jumlahharga;
    }

    public void setJumlahHarga(double jumlahharga) {
        this.jumlahharga = jumlahharga;
    }

    public String getNamaVarian1() {
        return namavarian1;
    }
    public void setNamaVarian1(String namavarian1) {
        this.namavarian1 = namavarian1;
    }

    public String getNamaVarian2() {
        return namavarian2;
    }
    public void setNamaVarian2(String namavarian2) {
        this.namavarian2 = namavarian2;
    }

    public long getIDProduk() {
        return idproduk;
    }
    public void setIDProduk(long idproduk) {
        this.idproduk = idproduk;
    }
}

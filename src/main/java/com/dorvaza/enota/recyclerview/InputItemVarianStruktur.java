/*
 * Holds one variant row's first and second variant names, quantity and unit price; it is
 * Serializable with only plain getters and setters, so names start null and both numbers start at
 * 0.0 until set.
 */
package com.dorvaza.enota.recyclerview;

import java.io.Serializable;

public class InputItemVarianStruktur implements Serializable {
    private String namaVarian1;
    private String namaVarian2;
    private double qty;
    private double hargasatuan;

    public String getNamaVarian1() {
        return namaVarian1;
    }

    public void setNamaVarian1(String nama) {
        namaVarian1 = nama;
    }

    public String getNamaVarian2() {
        return namaVarian2;
    }

    public void setNamaVarian2(String nama) {
        namaVarian2 = nama;
    }

    public double getQty() {
        return qty;
    }

    public void setQty(double qty) {
        this.qty = qty;
    }

    public double getHargaSatuan() {
        return hargasatuan;
    }

    public void setHargaSatuan(double harga) {
        this.hargasatuan = harga;
    }
}

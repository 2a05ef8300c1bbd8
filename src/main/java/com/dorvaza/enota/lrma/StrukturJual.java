package com.dorvaza.enota.lrma;

/** One sold item line as read by LRMA for the profit reports. */
public class StrukturJual {
    private int urutanItem;
    private String tipe, namaBarang, satuan, namaPelangganAlamat, kodeCabang, username, no, noNota, tanggal;
    private double qtyK, jumlahHargaNET, hppK;

    public void setUrutanItem(int urutanItem) {
        this.urutanItem = urutanItem;
    }

    public String getTipe() {
        return tipe;
    }

    public void setTipe(String tipe) {
        this.tipe = tipe;
    }

    public String getNamaBarang() {
        return namaBarang;
    }

    public void setNamaBarang(String namaBarang) {
        this.namaBarang = namaBarang;
    }

    public String getSatuan() {
        return satuan;
    }

    public void setSatuan(String satuan) {
        this.satuan = satuan;
    }

    public String getNamaPelangganAlamat() {
        return namaPelangganAlamat;
    }

    public void setNamaPelangganAlamat(String namaPelangganAlamat) {
        this.namaPelangganAlamat = namaPelangganAlamat;
    }

    public String getKodeCabang() {
        return kodeCabang;
    }

    public void setKodeCabang(String kodeCabang) {
        this.kodeCabang = kodeCabang;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getNo() {
        return no;
    }

    public void setNo(String no) {
        this.no = no;
    }

    public String getNoNota() {
        return noNota;
    }

    public void setNoNota(String noNota) {
        this.noNota = noNota;
    }

    public String getTanggal() {
        return tanggal;
    }

    public void setTanggal(String tanggal) {
        this.tanggal = tanggal;
    }

    public double getQtyK() {
        return qtyK;
    }

    public void setQtyK(double qtyK) {
        this.qtyK = qtyK;
    }

    public double getJumlahHargaNET() {
        return jumlahHargaNET;
    }

    public void setJumlahHargaNET(double jumlahHargaNET) {
        this.jumlahHargaNET = jumlahHargaNET;
    }

    public double getHPPK() {
        return hppK;
    }

    public void setHPPK(double hppK) {
        this.hppK = hppK;
    }
}

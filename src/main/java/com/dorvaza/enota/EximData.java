package com.dorvaza.enota;

import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;

public class EximData extends AppCompatActivity {
    TextView txtDari, txtSampai, txtPengeluaranDari, txtPengeluaranSampai, txtBeliDari, txtBeliSampai;
    /**
     * Codes 1 to 5 are all distinct, so each import can be told apart.
     */
    int REQIMPORTDAFTARNOTA=1, REQIMPORTDAFTARBARANG=2, REQIMPORTDAFTARBELI=3,REQIMPORTDAFTARPELANGGAN=4,REQIMPORTDAFTARPENGELUARAN = 5;
    TextView btnExportDaftarNota, lblProgressExportDaftarNota, btnImportDaftarNota, lblProgressImportDaftarNota;
    TextView btnExportExcelDaftarNota;
    TextView btnExportDaftarBarang, lblProgressExportDaftarBarang, btnImportDaftarBarang, lblProgressImportDaftarBarang;
    TextView btnExportExcelDaftarBarang;
    TextView btnExportDaftarBeli, lblProgressExportDaftarBeli, btnImportDaftarBeli, lblProgressImportDaftarBeli;
    TextView btnExportExcelDaftarBeli;
    TextView btnExportDaftarPelanggan, lblProgressExportDaftarPelanggan, btnImportDaftarPelanggan, lblProgressImportDaftarPelanggan;
    TextView btnExportExcelDaftarPelanggan;
    TextView btnExportDaftarPengeluaran, lblProgressExportDaftarPengeluaran, btnImportDaftarPengeluaran, lblProgressImportDaftarPengeluaran;
    TextView btnExportExcelDaftarPengeluaran;
    /**
     * Joins an HTML line break with a newline, so output breaks lines both when read as HTML and
     * as plain text.
     */
    String pemisahBaris = "<br/>\n";
    
    /**
     * These labels start as empty strings rather than null, so joining one into text before it is
     * set adds nothing instead of the word "null".
     */
    String labelNoNota = "";
    String labelTanggal = "";
    String labelQty = "";
    String labelNamaBarang = "";
    String labelHargaSatuan = "";
    String labeldisc = "";
    String labelJumlahHarga = "";
    String labelCatatan = "";
    String labelDetailBayar = "";
    String labelSubTotal = "";
    String labelDiskon = "";
    String labelPajak = "";
    String labelPajak2 = "";
    String labelOngkir = "";
    String labelTotal = "";
    String labelBayar = "";
    String labelSisa = "";

}

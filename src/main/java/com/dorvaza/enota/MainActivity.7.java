package com.dorvaza.enota;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import com.dorvaza.enota.inapp.BillingInterface;
import com.dorvaza.enota.mod.DBHelper;
import com.dorvaza.enota.mod.GlobalVars;
import com.dorvaza.enota.mod.Utils;

public class MainActivity extends AppCompatActivity
        implements BillingInterface {

    String sepCol="<~@col@~>";
    String sepRow="<~@row@~>";

    /**
     * Parses a sync message into sales notes and returns false on the first exception; rows
     * already written by then stay written. Rows are split by sepRow and columns by sepCol, and
     * the first column says the row type: NOTA, BAYAR, ITEM or VARIAN.
     */
    private boolean ParsingInsertJual(Activity act, String pesan){
        try {
            String[] arr1 = pesan.split(sepRow);
            DBHelper dbh = new DBHelper(act, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
            SQLiteDatabase db = dbh.getWritableDatabase();
            String no = "";
            String namaCabangNota = "";
            String[] arr2;
            // Each BAYAR, ITEM and VARIAN row attaches to the `no` of the latest NOTA row before
            // it. Any such row before the first NOTA gets an empty `_no`.
            for (String s : arr1) {
                arr2 = s.trim().split(sepCol);
                for(int i=0; i<arr2.length; i++){
                    arr2[i]=arr2[i].trim();
                }
                // A NOTA row needs at least 31 columns. Column 31 (bPesanan) and column 32 (_mp_)
                // are optional and default to "0" and "".
                if(arr2[0].equals("NOTA")) {
                    ContentValues dt = new ContentValues();

                    dt.put("IDExim", arr2[1]);
                    Log.e("ParsingInsertJual",arr2[1]);
                    dt.put("NoCetak", arr2[2]);
                    dt.put("Tanggal", arr2[3]);
                    dt.put("Waktu", arr2[4]);
                    String nama = arr2[5];
                    String alamat = arr2[6];
                    String telepon = arr2[7];
                    dt.put("Nama", nama);
                    dt.put("Alamat", alamat);
                    dt.put("Telepon", telepon);
                    dt.put("bDiskon", arr2[8]);
                    dt.put("bPajak", arr2[9]);
                    dt.put("bInclusive", arr2[10]);
                    dt.put("bPajak2", arr2[11]);
                    dt.put("bOngkir", arr2[12]);
                    dt.put("bLainLain", arr2[13]);
                    dt.put("LabelLainLain", arr2[14]);
                    dt.put("Diskon", arr2[15]);
                    dt.put("PajakPersen", arr2[16]);
                    dt.put("Pajak2Persen", arr2[17]);
                    dt.put("SubTotal", arr2[18]);
                    dt.put("DiskonRp", arr2[19]);
                    dt.put("PajakRp", arr2[20]);
                    dt.put("Pajak2Rp", arr2[21]);
                    dt.put("Ongkir", arr2[22]);
                    dt.put("LainLain", arr2[23]);
                    dt.put("Total", arr2[24]);
                    dt.put("Bayar", arr2[25]);
                    dt.put("Catatan", arr2[26]);
                    dt.put("Cetak", arr2[27]);
                    dt.put("NoNota", arr2[28]);
                    dt.put("KodeCabang", arr2[29]);
                    namaCabangNota=arr2[29];
                    dt.put("Username", arr2[30]);
                    dt.put("bUpload", "1");
                    if(arr2.length<32)
                        dt.put("bPesanan", "0");
                    else
                        dt.put("bPesanan", arr2[31]);
                    try {
                        if (arr2.length < 33)
                            dt.put("_mp_", "");
                        else
                            dt.put("_mp_", arr2[32]);
                    }catch(Exception ignore){

                    }

                    // An existing note is matched by IDExim. A note whose _mp_ holds "IDOrder" is
                    // also matched by NoNota, so the same order arriving under a new IDExim
                    // updates the note instead of duplicating it.
                    String idOrderExistDiSystem=arr2[28];
                    Cursor curC=db.rawQuery("SELECT * FROM tbjual WHERE IDExim='"+ Utils.valid(arr2[1])+"' " +
                            "   OR (_mp_ LIKE '%\"IDOrder\":%' AND NoNota='"+Utils.valid(idOrderExistDiSystem)+"')",null);
                    if(curC!=null && curC.moveToFirst()){
                        //nota sudah ada -> update
                        no = curC.getString(curC.getColumnIndexOrThrow("_no"));
                        String cabangNotaAsal=curC.getString(curC.getColumnIndexOrThrow("KodeCabang"));
                        String tanggalLama=curC.getString(curC.getColumnIndexOrThrow("Tanggal"));
                        //AMANKAN PCS LAMA
                        if(GlobalVars.SETTING_KODECABANG.equals(cabangNotaAsal)) {
                            db.execSQL("UPDATE tbbarang SET Stok=Stok+" +
                                    "(SELECT IFNULL(SUM(QtyK),0) " +
                                    "               FROM tbjualitem " +
                                    "               WHERE _no='" + no + "' " +
                                    "                 AND NamaBarang=tbbarang.NamaBarang " +
                                    "                 AND SatuanK=tbbarang.Satuan " +
                                    "               GROUP BY NamaBarang, SatuanK) " +
                                    "WHERE EXISTS (SELECT tbjual.IDExim " +
                                    "              FROM tbjual, tbjualitem " +
                                    "              WHERE tbjualitem._no='" + no + "' " +
                                    "                AND tbjualitem.NamaBarang=tbbarang.NamaBarang " +
                                    "                AND tbjualitem.SatuanK=tbbarang.Satuan " +
                                    "                AND tbjualitem._no=tbjual._no " +
                                    "                AND NOT EXISTS (SELECT tbK.IDExim FROM tbkoreksistok tbK WHERE tbK.NamaBarang=tbjualitem.NamaBarang AND tbK.Satuan=tbjualitem.SatuanK AND tbK.KodeCabang=tbjual.KodeCabang AND tbK.Koreksi<>0 AND (tbK.Tanggal||tbK.Waktu)>=(tbjual.Tanggal||tbjual.Waktu)) " +
                                    "              GROUP BY NamaBarang, SatuanK) ;");
                        }
                        // Variant stock from the old note is returned the same way.
                        Utils.updateStokVarianPerNota(this, "tbjual", no, "+");

                        String _mp=curC.getString(curC.getColumnIndexOrThrow("_mp_"));
                        // For notes that came from an order, the stored Username is kept.
                        if(_mp.contains("IDOrder")){
                            dt.remove("Username");
                        }

                        db.update("tbjual", dt, "_no=?", new String[] { no });

                        // Recalculation is flagged for both the note and its old date, so moving a
                        // note to another date recalculates from both days.
                        Utils.catatTanggalRecalcByNoTransaksi(this, Utils.MATransaksi.Jual,no);
                        Utils.catatTanggalRecalc(this, Utils.MATransaksi.Jual,tanggalLama);

                        //bersihkan
                        db.delete("tbjualbayar", "_no=?", new String[] { no });
                        db.delete("tbjualitem", "_no=?", new String[]{no});
                        db.delete("tbjualitemvarian", "_no=?", new String[]{no});
                    }else{
                        //baru -> insert
                        db.insert("tbjual", null, dt);
                        // The new row's _no is read back for the following rows. Every returned
                        // row holds the same value, so only the first is read.
                        Cursor curLI=db.rawQuery("SELECT last_insert_rowid() _last FROM tbjual",null);
                        if(curLI!=null && curLI.moveToFirst()){
                            no = curLI.getString(curLI.getColumnIndexOrThrow("_last"));
                            Utils.catatTanggalRecalc(this, Utils.MATransaksi.Jual,arr2[3]);
                        }
                        if(curLI!=null) curLI.close();
                    }
                    if(curC!=null) curC.close();

                    // A customer is added only when no row has the same Nama and Alamat; Telepon
                    // is not part of the match.
                    Cursor curP=db.rawQuery("SELECT * FROM tbpelanggan WHERE Nama='"+Utils.valid(nama)+"' AND Alamat='"+Utils.valid(alamat)+"'",null);
                    if(curP==null || !curP.moveToFirst()){
                        ContentValues dtP = new ContentValues();
                        dtP.put("Nama", nama);
                        dtP.put("Alamat", alamat);
                        dtP.put("Telepon", telepon);
                        dtP.put("_extra_", "");
                        db.insert("tbpelanggan", null, dtP);
                    }
                    if(curP!=null) curP.close();

                } else if(arr2[0].equals("BAYAR")) {
                    //HAPUS DULU
                    db.delete("tbjualbayar", "_no=? AND id_ol=?", new String[] { no,arr2[2] });

                    //insert tabel bayar
                    ContentValues dt = new ContentValues();
                    dt.put("_no", no);
                    dt.put("Bayar", arr2[3]);
                    dt.put("Tanggal", arr2[4]);
                    dt.put("Catatan", arr2[5]);
                    dt.put("Kembali", arr2[6]);
                    dt.put("id_ol", arr2[2]);
                    db.insert("tbjualbayar", null, dt);
                } else if(arr2[0].equals("ITEM")) {
                    //insert tabel item
                    String namaBarang=arr2[3];
                    // QtyK must parse as a number, or the whole message fails. The stock unit in
                    // column 12 is optional and defaults to "".
                    Double qty=Double.valueOf(arr2[11]);
                    String satuanStok=arr2.length<13?"":arr2[12];
                    ContentValues dt = new ContentValues();
                    dt.put("_no", no);
                    dt.put("UrutanItem", arr2[2]);
                    dt.put("NamaBarang", namaBarang);
                    dt.put("Qty", arr2[4]);
                    dt.put("Satuan", arr2[5]);
                    dt.put("HargaSatuan", arr2[6]);
                    dt.put("Diskon", arr2[7]);
                    dt.put("JumlahHarga", arr2[8]);
                    dt.put("JumlahHargaNET", arr2[9]);
                    dt.put("CatatanItem", arr2[10]);
                    dt.put("QtyK", qty);
                    dt.put("SatuanK", satuanStok);
                    Integer hppk=0;
                    dt.put("HPPK", hppk);
                    dt.put("bHPPKModalAwal", hppk);

                    db.insert("tbjualitem", null, dt);

                    //b.cek ke tbbarang apakah ada
                    Cursor cur=db.rawQuery("SELECT * FROM tbbarang WHERE NamaBarang='"+ Utils.valid(namaBarang)+"' AND Satuan='"+ Utils.valid(satuanStok)+"'",null);
                    // An unknown product is created with zero stock so the deduction below has a
                    // row to update. No product is created for an empty name.
                    if(cur==null || !cur.moveToFirst()) {
                        if (!namaBarang.isEmpty()) {
                            ContentValues dtB = new ContentValues();
                            dtB.put("NamaBarang", namaBarang);
                            dtB.put("Barcode", "");
                            dtB.put("Satuan", satuanStok);
                            Double hs = Double.valueOf(arr2[6]);
                            dtB.put("HargaSatuan", hs);
                            dtB.put("Diskon", arr2[7]);
                            dtB.put("Stok", 0);
                            dtB.put("Pemasok", "");
                            dtB.put("TanggalStok", GlobalVars.TGLBAHEULA);
                            dtB.put("WaktuStok", "00:00:00");
                            dtB.put("WaktuStok", "00:00:00");
                            dtB.put("Modal", 0);
                            dtB.put("Tipe", "");
                            dtB.put("_mp_", "");
                            db.insert("tbbarang", null, dtB);
                        }
                    }
                    if(cur!=null) cur.close();
                    // Stock is deducted only for notes of this device's branch, and only when no
                    // later stock correction already covers this item. For example, a qty of 2.0
                    // produces "Stok=Stok-'2.0'", which SQLite evaluates as a number.
                    if(GlobalVars.SETTING_KODECABANG.equals(namaCabangNota)
                            && !Utils.cekAdaKoreksiStokSetelahNotaIni(this, "tbjual", no, namaBarang, satuanStok)) {
                        db.execSQL("UPDATE tbbarang SET Stok=Stok-'" + qty + "' " +
                                "WHERE NamaBarang='" + Utils.valid(namaBarang) + "' " +
                                "  AND Satuan='" + Utils.valid(satuanStok) + "'");
                    }
                } else if(arr2[0].equals("VARIAN")){
                    //cari apakah sudah ada item itemvarian
                    String urut=arr2[2];
                    String _urutvar=arr2[3];
                    String varian1=arr2[4];
                    String varian2=arr2[5];
                    Cursor cur=db.rawQuery("SELECT * FROM tbjualitemvarian WHERE _no=? " +
                            "  AND UrutanItem=? " +
                            "  AND _urutvar=? " +
                            "  AND Varian1=? " +
                            "  AND Varian2=?", new String[]{no, urut, _urutvar, varian1, varian2});
                    // A variant row already present under the same five keys is neither inserted
                    // again nor deducted from stock a second time.
                    if(cur==null || !cur.moveToFirst()) {
                        ContentValues dt = new ContentValues();
                        dt.put("_no", no);
                        dt.put("UrutanItem", urut);
                        dt.put("_urutvar", _urutvar);
                        dt.put("Varian1", varian1);
                        dt.put("Varian2", varian2);
                        dt.put("Qty", arr2[6]);
                        db.insert("tbjualitemvarian", null, dt);

                        Utils.updateStokVarianPerItemPerVarian(this, "tbjual", no, urut, _urutvar, "-");
                    }
                    if(cur!=null) cur.close();
                }
            }
            dbh.close();
        }catch(Exception e){
            return false;
        }
        return true;
    }

}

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

public class MainActivity extends AppCompatActivity implements BillingInterface{
    /**
     * split takes a regex, but these separators contain no regex metacharacters, so they match
     * literally.
     */
    String sepCol = "<~@col@~>";
    String sepRow = "<~@row@~>";
    /**
     * Imports one or more purchase notas from text: rows are separated by sepRow and columns by
     * sepCol, and column 0 names the row type. Returns true only when every row was processed
     * without an exception.
     */
    private boolean ParsingInsertBeli(Activity act, String txtTransaction) {
        boolean bOK = false;
        try {
            String[] tabRows = txtTransaction.split(sepRow);
            DBHelper dbHelper = new DBHelper(act, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            String TambahStokKodeCabang = "";
            String _notaInserted = "";
            // Rows are handled in order and share _notaInserted. A PEMBELIAN row must come before
            // its BAYAR, ITEM and VARIAN rows; before one is seen, those rows are written with _no
            // "". There is no transaction, so if a row throws, everything written before it stays
            // and the method returns false.
            for (int i=0; i<tabRows.length; i++) {
                // An empty row splits to [""], matches no type and is skipped.
                String[] tabColumn = tabRows[i].trim().split(sepCol);
                for(int j=0; j<tabColumn.length; j++){ tabColumn[j]=tabColumn[j].trim(); }
                if(tabColumn[0].equals("PEMBELIAN")) {
                    ContentValues values = new ContentValues();
                    values.put("IDExim",tabColumn[1]);
                    Log.e("ParsingInsertBeli", tabColumn[1]);
                    values.put("NotaPemasok",tabColumn[2]);
                    values.put("Tanggal",tabColumn[3]);
                    values.put("Waktu",tabColumn[4]);
                    values.put("Nama",tabColumn[5]);
                    values.put("bDiskon",tabColumn[6]);
                    values.put("bPajak",tabColumn[7]);
                    values.put("bInclusive",tabColumn[8]);
                    values.put("bPajak2",tabColumn[9]);
                    values.put("bOngkir",tabColumn[10]);
                    values.put("bLainLain",tabColumn[11]);
                    values.put("LabelLainLain",tabColumn[12]);
                    values.put("Diskon",tabColumn[13]);
                    values.put("PajakPersen",tabColumn[14]);
                    values.put("Pajak2Persen",tabColumn[15]);
                    values.put("SubTotal",tabColumn[16]);
                    values.put("DiskonRp",tabColumn[17]);
                    values.put("PajakRp",tabColumn[18]);
                    values.put("Pajak2Rp",tabColumn[19]);
                    values.put("Ongkir",tabColumn[20]);
                    values.put("LainLain",tabColumn[21]);
                    values.put("Total",tabColumn[22]);
                    values.put("Bayar",tabColumn[23]);
                    values.put("Catatan",tabColumn[24]);
                    values.put("KodeCabang",tabColumn[25]);
                    values.put("Username",tabColumn[26]);
                    // Imported rows are stored already marked as uploaded.
                    values.put("bUpload","1");

                    // Java's split drops trailing empty strings, so a row ending in empty columns
                    // arrives shorter. A missing column 27 throws, and the catch stores ""
                    // instead. The value is also kept in TambahStokKodeCabang because the ITEM
                    // rows that follow use it to decide whether to add stock.
                    try { values.put("TambahStokKodeCabang",tabColumn[27]); TambahStokKodeCabang=tabColumn[27]; } catch (Exception ex) { values.put("TambahStokKodeCabang",""); TambahStokKodeCabang=""; }
                    // Cetak is optional. When it is absent, no value is put for it.
                    try { values.put("Cetak",tabColumn[28]); } catch (Exception ex) {  }
                    // IDExim identifies the same transaction across devices. An existing match is
                    // updated, otherwise a new row is inserted.
                    Cursor cursor = db.rawQuery("SELECT * FROM tbbeli WHERE IDExim='"+Utils.valid(tabColumn[1])+"'", null);
                    if (cursor != null && cursor.moveToFirst()) {
                        String updateNo = cursor.getString(cursor.getColumnIndexOrThrow("_no"));
                        String nota_kodecabang_pembelian = cursor.getString(cursor.getColumnIndexOrThrow("TambahStokKodeCabang"));
                        String oldbeli_tgl=cursor.getString(cursor.getColumnIndexOrThrow("Tanggal"));
                        //UPDATE EXECUTE PCS SATUAN
                        if(GlobalVars.SETTING_KODECABANG.equals(nota_kodecabang_pembelian)) {
                            // Reverse the old purchase's stock before its items are deleted,
                            // because the subtracted amount is summed from the tbbeliitem rows
                            // still stored under updateNo. This runs only when the stored nota's
                            // receiving branch, not the incoming one, is this device's branch.
                            // Items with a nonzero stock correction at or after the nota's date
                            // plus time are skipped, because that correction already fixed the
                            // stock. The check compares Tanggal||Waktu as text, so both must use
                            // the same sortable format.
                            db.execSQL("UPDATE tbbarang " +
                                    "SET Stok=Stok-(SELECT IFNULL(SUM(QtyK),0) " +
                                    "               FROM tbbeliitem " +
                                    "               WHERE _no='" + updateNo + "' " +
                                    "                 AND NamaBarang=tbbarang.NamaBarang " +
                                    "                 AND SatuanK=tbbarang.Satuan " +
                                    "               GROUP BY NamaBarang, SatuanK) " +
                                    "WHERE EXISTS (SELECT tbbeli.IDExim" +
                                    "               FROM tbbeli, tbbeliitem" +
                                    "               WHERE tbbeliitem._no='" + updateNo + "' " +
                                    "                 AND tbbeliitem.NamaBarang=tbbarang.NamaBarang" +
                                    "                 AND tbbeliitem.SatuanK=tbbarang.Satuan" +
                                    "                 AND tbbeliitem._no=tbbeli._no" +
                                    "                 AND NOT EXISTS (SELECT tbK.IDExim FROM tbkoreksistok tbK WHERE tbK.NamaBarang=tbbeliitem.NamaBarang AND tbK.Satuan=tbbeliitem.SatuanK AND tbK.KodeCabang=tbbeli.TambahStokKodeCabang AND tbK.Koreksi<>0 AND (tbK.Tanggal||tbK.Waktu)>=(tbbeli.Tanggal||tbbeli.Waktu))" +
                                    "               GROUP BY NamaBarang, SatuanK) ;");
                        }
                        // Variant stock is reversed with "-" while tbbeliitemvarian still holds
                        // the old rows, which the delete below removes.
                        Utils.updateStokVarianPerNota(this, "tbbeli",updateNo,"-");
                        db.update("tbbeli", values, "_no=?", new String[]{updateNo});
                        Utils.catatTanggalRecalcByNoTransaksi(this, Utils.MATransaksi.Beli, updateNo);
                        // The old date is marked as well as the nota, since the incoming row may
                        // move the purchase to another date.
                        Utils.catatTanggalRecalc(this, Utils.MATransaksi.Beli, oldbeli_tgl);
                        //RESET ITEM BELIITEM, BELIBAYAR KARENA AKAN DI INSERT DI BAWAH LAGI
                        db.delete("tbbelibayar", "_no=?", new String[]{updateNo});
                        db.delete("tbbeliitem", "_no=?", new String[]{updateNo});
                        db.delete("tbbeliitemvarian", "_no=?", new String[]{updateNo});
                        // The child tables were just emptied. The BAYAR, ITEM and VARIAN rows that
                        // follow re-insert them under this same number.
                        _notaInserted=updateNo;
                    } else {
                        db.insert("tbbeli", null, values);
                        // The id of the row just inserted becomes the nota number for the child
                        // rows that follow.
                        Cursor cursor1 = db.rawQuery("SELECT last_insert_rowid() _last FROM tbbeli", null);
                        if (cursor1 != null && cursor1.moveToFirst()) {
                            _notaInserted = cursor1.getString(cursor1.getColumnIndexOrThrow("_last"));
                            Utils.catatTanggalRecalc(this, Utils.MATransaksi.Beli, tabColumn[3]);
                        }
                        if (cursor1 != null) cursor1.close();
                    }
                    if (cursor != null) cursor.close();
                } else if(tabColumn[0].equals("BAYAR")) {
                    // A payment with the same id_ol under this nota is removed first, so a re-sent
                    // payment replaces the old one instead of being added twice.
                    db.delete("tbbelibayar", "_no=? AND id_ol=?", new String[]{_notaInserted, tabColumn[2]});
                    ContentValues valuesItem = new ContentValues();
                    valuesItem.put("_no", _notaInserted);
                    valuesItem.put("Bayar", tabColumn[3]);
                    valuesItem.put("Tanggal", tabColumn[4]);
                    valuesItem.put("Catatan", tabColumn[5]);
                    valuesItem.put("Kembali", tabColumn[6]);
                    valuesItem.put("id_ol", tabColumn[2]);
                    db.insert("tbbelibayar", null, valuesItem);
                } else if(tabColumn[0].equals("ITEM")) {
                    String namabarang_a = tabColumn[3];
                    // A non-numeric quantity throws here and ends the whole parse with false.
                    double qtypcs = Double.valueOf(tabColumn[11]);
                    String satuan_a = "";
                    // Same trailing-empty rule as above: a row whose unit is empty has only 12
                    // columns, so an empty unit is used rather than reading past the end.
                    if (tabColumn.length<13) { satuan_a = ""; } else { satuan_a = tabColumn[12]; }
                    ContentValues valuesItem = new ContentValues();
                    valuesItem.put("_no",_notaInserted);
                    valuesItem.put("UrutanItem",tabColumn[2]);
                    valuesItem.put("NamaBarang",namabarang_a);
                    valuesItem.put("Qty",tabColumn[4]);
                    valuesItem.put("Satuan",tabColumn[5]);
                    valuesItem.put("HargaSatuan",tabColumn[6]);
                    valuesItem.put("Diskon",tabColumn[7]);
                    valuesItem.put("JumlahHarga",tabColumn[8]);
                    valuesItem.put("JumlahHargaNET",tabColumn[9]);
                    valuesItem.put("CatatanItem", tabColumn[10]);
                    valuesItem.put("QtyK", qtypcs);
                    valuesItem.put("SatuanK", satuan_a);
                    valuesItem.put("HPPK", 0);
                    db.insert("tbbeliitem", null, valuesItem);

                    //AMBIL ITEMDETAIL
                    Cursor cursor2 = db.rawQuery("SELECT * FROM tbbarang WHERE NamaBarang='" + Utils.valid(namabarang_a) + "' AND Satuan='" + Utils.valid(satuan_a) + "'", null);

                    // A missing product is created with zero stock, so the stock update and cost
                    // calculation below find a row. A row with an empty name never creates one.
                    if ((cursor2 != null && cursor2.moveToFirst())==false && namabarang_a.isEmpty()==false) {
                        //ADD BARU
                        ContentValues values3 = new ContentValues();
                        values3.put("NamaBarang", namabarang_a);
                        values3.put("Barcode", "");
                        values3.put("Satuan", satuan_a);
                        values3.put("HargaSatuan", 0);
                        values3.put("Diskon", "");
                        values3.put("Stok", 0);
                        values3.put("Pemasok", "");
                        values3.put("TanggalStok", GlobalVars.TGLBAHEULA);
                        values3.put("WaktuStok", "00:00:00");
                        values3.put("Modal", 0);

                        values3.put("Tipe", "");
                        values3.put("_mp_", "");

                        db.insert("tbbarang", null, values3);
                    }
                    if (cursor2!=null) cursor2.close();

                    //JIKA KASIR MEMILIKI FLAGHITUNGSTOK TAPI STOK TERSEBUT BUKAN BERDASARKAN KODECABANG BELI
                    //MAKA TIDAK LANJUT KE EKSEKUSI EXECUTE TBBARANG STOK
                    if (GlobalVars.SETTING_KODECABANG.equals(TambahStokKodeCabang) && !Utils.cekAdaKoreksiStokSetelahNotaIni(this, "tbbeli", _notaInserted, namabarang_a, satuan_a)) {
                        // The quantity is spliced in as quoted text. SQLite converts it to a
                        // number in the addition, so for example '2.5' raises Stok 10 to 12.5.
                        // Stock is added only when this device is the receiving branch and no
                        // later stock correction exists for the item.
                        db.execSQL("UPDATE tbbarang SET Stok=Stok+'" + qtypcs + "' WHERE NamaBarang='" + Utils.valid(namabarang_a) + "'   AND Satuan='" + Utils.valid(satuan_a) + "'");
                    }

                    Utils.HitungModalSimpleAverage(db, _notaInserted, namabarang_a, satuan_a, false);

                    Utils.PembelianUpdatePemasok(db, namabarang_a, satuan_a);
                } else if(tabColumn[0].equals("VARIAN")) {
                    String ID_TRANS = _notaInserted;
                    String UrutanItem = tabColumn[2];
                    String _urutvar = tabColumn[3];
                    String Varian1 = tabColumn[4];
                    String Varian2 = tabColumn[5];

                    //AMBIL ITEMDETAIL
                    Cursor cursor3 = db.rawQuery("SELECT * FROM tbbeliitemvarian WHERE _no=?   AND UrutanItem=?   AND _urutvar=?   AND Varian1=?   AND Varian2=?", new String[]{ID_TRANS, UrutanItem, _urutvar, Varian1, Varian2});
                    // The variant row and its stock change are applied only when the exact same
                    // key is not already stored, so a repeated VARIAN row does not count stock
                    // twice.
                    if ((cursor3 != null && cursor3.moveToFirst())==false) {
                        ContentValues values4 = new ContentValues();
                        values4.put("_no",ID_TRANS);
                        values4.put("UrutanItem",UrutanItem); //urutan item, bukan _no varian
                        values4.put("_urutvar",_urutvar);
                        values4.put("Varian1",Varian1);
                        values4.put("Varian2",Varian2);
                        values4.put("Qty",tabColumn[6]);
                        db.insert("tbbeliitemvarian", null, values4);

                        Log.e("ParsingInsertBeli","tbbeliitemvarian: " + tabColumn[4] + " " + tabColumn[5] + " " + tabColumn[6]);
                        //HABIS INSERT VARIANDETAIL, UPDATE STOK VARIAN
                        Utils.updateStokVarianPerItemPerVarian(this, "tbbeli", ID_TRANS, UrutanItem, _urutvar, "+");
                    }
                    if (cursor3!=null) cursor3.close();
                }
            }
            dbHelper.close();
            bOK=true;
        } catch (Exception ex) {
            return bOK;
        }
        return bOK;
    }

    private boolean ParsingInsertBiaya(Activity act, String txtTransaction) {
        boolean bOK = false;
        try {
            String[] tabRows = txtTransaction.split(sepRow);
            DBHelper dbHelper = new DBHelper(act, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            for (int i=0; i<tabRows.length; i++) {
                String[] tabColumn = tabRows[i].trim().split(sepCol);
                for(int j=0; j<tabColumn.length; j++){ tabColumn[j]=tabColumn[j].trim(); }
                if(tabColumn[0].equals("BIAYA")) {
                    ContentValues values = new ContentValues();
                    values.put("IDExim",tabColumn[1]);
                    values.put("Tanggal",tabColumn[2]);
                    values.put("Waktu",tabColumn[3]);
                    values.put("NamaBiaya",tabColumn[4]);
                    values.put("Uraian",tabColumn[5]);
                    values.put("Total",tabColumn[6]);
                    values.put("Catatan",tabColumn[7]);
                    values.put("KodeCabang",tabColumn[8]);
                    values.put("Username",tabColumn[9]);
                    values.put("bUpload","1");

                    // Column 10 is optional. When the row ends early, the catch stores "".
                    try { values.put("TambahBiayaKodeCabang",tabColumn[10]); } catch (Exception ex) { values.put("TambahBiayaKodeCabang",""); }
                    // Upsert keyed by IDExim, as for purchases.
                    Cursor cursor = db.rawQuery("SELECT * FROM tbbiaya WHERE IDExim='"+Utils.valid(tabColumn[1])+"'", null);
                    if (cursor != null && cursor.moveToFirst()) {
                        String updateNo = cursor.getString(cursor.getColumnIndexOrThrow("_no"));
                        db.update("tbbiaya", values, "_no=?", new String[]{updateNo});
                    } else {
                        db.insert("tbbiaya", null, values);
                        cursor = db.rawQuery("SELECT last_insert_rowid() _last FROM tbbiaya", null);
                        if (cursor != null && cursor.moveToFirst()) {
                            cursor.getString(cursor.getColumnIndexOrThrow("_last"));
                        }
                    }
                    if (cursor != null) cursor.close();
                }
            }
            dbHelper.close();
            bOK=true;
        } catch (Exception ex) { }
        return bOK;
    }

    private boolean ParsingInsertTransfer(Activity act, String txtTransaction) {
        boolean bOK = false;
        try {
            String[] tabRows = txtTransaction.split(sepRow);
            DBHelper dbHelper = new DBHelper(act, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            for (int i=0; i<tabRows.length; i++) {
                String[] tabColumn = tabRows[i].trim().split(sepCol);
                for(int j=0; j<tabColumn.length; j++){ tabColumn[j]=tabColumn[j].trim(); }

                if(tabColumn[0].equals("TRANSFER")) {
                    ContentValues values = new ContentValues();
                    values.put("IDExim",tabColumn[1]);
                    values.put("Tanggal",tabColumn[2]);
                    values.put("Waktu",tabColumn[3]);
                    values.put("RekeningAsal",tabColumn[4]);
                    values.put("RekeningTuju",tabColumn[5]);
                    values.put("JumlahTransfer",tabColumn[6]);
                    values.put("BiayaTransfer",tabColumn[7]);
                    values.put("Catatan",tabColumn[8]);
                    values.put("KodeCabang",tabColumn[9]);
                    values.put("Username",tabColumn[10]);
                    values.put("bUpload","1");
                    // Upsert keyed by IDExim. Transfers have no child rows.
                    Cursor cursor = db.rawQuery("SELECT * FROM tbtransfer WHERE IDExim='"+Utils.valid(tabColumn[1])+"'", null);
                    if (cursor != null && cursor.moveToFirst()) {
                        String updateNo = cursor.getString(cursor.getColumnIndexOrThrow("_no"));
                        db.update("tbtransfer", values, "_no=?", new String[]{updateNo});
                    } else {
                        db.insert("tbtransfer", null, values);
                        Cursor cursor1 = db.rawQuery("SELECT last_insert_rowid() _last FROM tbtransfer", null);
                        if (cursor1 != null && cursor1.moveToFirst()) {
                            cursor1.getString(cursor1.getColumnIndexOrThrow("_last"));
                        }
                        if (cursor1 != null) cursor1.close();
                    }
                    if (cursor != null) cursor.close();
                }
            }
            dbHelper.close();
            bOK=true;
        } catch (Exception ex) { }
        return bOK;
    }
    /**
     * Deletes sales notas named by HAPUSNOTA rows, putting their stock back first. An IDExim with
     * no match is ignored.
     */
    private boolean ParsingDeleteJual(Activity act, String txtTransaction) {
        boolean bOK = false;
        try {
            String[] tabRows = txtTransaction.split(sepRow);
            DBHelper dbHelper = new DBHelper(act, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            for (int i=0; i<tabRows.length; i++) {
                String[] tabColumn = tabRows[i].trim().split(sepCol);
                for(int j=0; j<tabColumn.length; j++){ tabColumn[j]=tabColumn[j].trim(); }
                if(tabColumn[0].equals("HAPUSNOTA")) {
                    Cursor cursor = db.rawQuery("SELECT * FROM tbjual WHERE IDExim='"+Utils.valid(tabColumn[1])+"'", null);
                    if (cursor != null && cursor.moveToFirst()) {
                        String updateNo = cursor.getString(cursor.getColumnIndexOrThrow("_no"));
                        String nota_kodecabang = cursor.getString(cursor.getColumnIndexOrThrow("KodeCabang"));
                        //UPDATE EXECUTE PCS SATUAN
                        if(GlobalVars.SETTING_KODECABANG.equals(nota_kodecabang)) {
                            // Sold stock is added back before the nota is deleted, because the
                            // amount is summed from its tbjualitem rows. It runs only when the
                            // nota's own branch is this device's branch. Items with a later
                            // nonzero correction are skipped, as when a purchase is reversed.
                            db.execSQL("UPDATE tbbarang " +
                                    "SET Stok=Stok+(SELECT IFNULL(SUM(QtyK),0) " +
                                    "               FROM tbjualitem " +
                                    "               WHERE _no='" + updateNo + "' " +
                                    "                 AND NamaBarang=tbbarang.NamaBarang " +
                                    "                 AND SatuanK=tbbarang.Satuan " +
                                    "               GROUP BY NamaBarang, SatuanK) " +
                                    "WHERE EXISTS (SELECT tbjual.IDExim" +
                                    "               FROM tbjual, tbjualitem" +
                                    "               WHERE tbjualitem._no='" + updateNo + "' " +
                                    "                 AND tbjualitem.NamaBarang=tbbarang.NamaBarang" +
                                    "                 AND tbjualitem.SatuanK=tbbarang.Satuan" +
                                    "                 AND tbjualitem._no=tbjual._no" +
                                    "                 AND NOT EXISTS (SELECT tbK.IDExim FROM tbkoreksistok tbK WHERE tbK.NamaBarang=tbjualitem.NamaBarang AND tbK.Satuan=tbjualitem.SatuanK AND tbK.KodeCabang=tbjual.KodeCabang AND tbK.Koreksi<>0 AND (tbK.Tanggal||tbK.Waktu)>=(tbjual.Tanggal||tbjual.Waktu))" +
                                    "               GROUP BY NamaBarang, SatuanK) ;");
                        }
                        // This is called while the tbjual row still exists, before the deletes
                        // below.
                        Utils.catatTanggalRecalcByNoTransaksi(this, Utils.MATransaksi.Jual, updateNo);
                        // Variant stock is restored with "+" before tbjualitemvarian is cleared.
                        Utils.updateStokVarianPerNota(this, "tbjual",updateNo,"+");
                        db.execSQL("DELETE FROM tbjual WHERE _no='" + updateNo + "';");
                        db.execSQL("DELETE FROM tbjualitemvarian WHERE _no='" + updateNo + "';");
                    }
                    if (cursor != null) cursor.close();
                }
            }
            dbHelper.close();
            bOK=true;
        } catch (Exception ex) { }
        return bOK;
    }


}

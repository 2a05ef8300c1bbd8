package com.dorvaza.enota;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import com.dorvaza.enota.inapp.BillingInterface;
import com.dorvaza.enota.mod.DBHelper;
import com.dorvaza.enota.mod.GlobalVars;
import com.dorvaza.enota.mod.HTTPConn;
import com.dorvaza.enota.mod.Utils;
import java.util.HashMap;

public class MainActivity extends AppCompatActivity implements BillingInterface {

    /**
     * Progress codes passed to letPublishProgress: 0 start, -1 failure, 1 success.
     */
    int PROGRESS_START = 0;
    int PROGRESS_ERROR = -1;
    int PROGRESS_DONE = 1;
    String savedEmail = "";
    /**
     * Neither separator contains regex metacharacters, so split() treats them literally.
     */
    String sepCol = "<~@col@~>";
    String sepRow = "<~@row@~>";

    private boolean ParsingDeleteBeli(Activity activity, String value){
        boolean result = false;
        try{
            String [] rows = value.split(sepRow);
            DBHelper dbHelper = new DBHelper(activity, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
            SQLiteDatabase db = dbHelper.getWritableDatabase();

            for (String row : rows) {
                // Each row is trimmed before splitting, and each column after, so whitespace
                // around separators is ignored.
                String [] cols = row.trim().split(sepCol);
                for(int i=0;i<cols.length;i++){
                    cols[i] = cols[i].trim();
                }

                if (cols[0].equals("HAPUSBELI")) {
                    //HAPUSBELI<~@col@~>IDExim
                    Cursor cursorx = db.rawQuery("SELECT * FROM tbbeli WHERE IDExim='"+ Utils.valid(cols[1])+"'", null);
                    if (cursorx != null && cursorx.moveToFirst()) {
                        final String noBeli = cursorx.getString(cursorx.getColumnIndexOrThrow("_no"));
                        final String TambahStokKodeCabang = cursorx.getString(cursorx.getColumnIndexOrThrow("TambahStokKodeCabang"));

                        // Called while the purchase row still exists, before any DELETE below.
                        Utils.HitungModalSimpleAverage(db, noBeli, "", "", true);

                        // Stock is taken back only when this purchase added stock to this device's
                        // branch.
                        if (GlobalVars.SETTING_KODECABANG.equals(TambahStokKodeCabang)){
                            //dikurangi
                            String xStr = "";
                            // Subtracts from each product's Stok the summed QtyK of this
                            // purchase's items with the same NamaBarang and unit. For example, two
                            // item rows of 3 and 4 for one product and unit lower its Stok by 7. A
                            // product is skipped when a stock correction with nonzero Koreksi for
                            // the same product, unit and branch is dated at or after the purchase.
                            // That date check compares Tanggal||Waktu as text, so it holds only
                            // while both are stored in a fixed-width, sortable format.
                            xStr = "UPDATE tbbarang SET Stok=Stok-(SELECT IFNULL(SUM(QtyK),0) "
                                    + "               FROM tbbeliitem "
                                    + "               WHERE _no=? "
                                    + "                 AND NamaBarang=tbbarang.NamaBarang "
                                    + "                 AND SatuanK=tbbarang.Satuan "
                                    + "               GROUP BY NamaBarang, SatuanK) "
                                    + "WHERE EXISTS (SELECT tbbeli.IDExim "
                                    + "                FROM tbbeli, tbbeliitem "
                                    + "               WHERE tbbeliitem._no=? "
                                    + "                 AND tbbeliitem.NamaBarang=tbbarang.NamaBarang "
                                    + "                 AND tbbeliitem.SatuanK=tbbarang.Satuan "
                                    + "                 AND tbbeliitem._no=tbbeli._no "
                                    + "                 AND NOT EXISTS (SELECT tbK.IDExim FROM tbkoreksistok tbK WHERE tbK.NamaBarang=tbbeliitem.NamaBarang AND tbK.Satuan=tbbeliitem.SatuanK AND tbK.KodeCabang=tbbeli.TambahStokKodeCabang AND tbK.Koreksi<>0 AND (tbK.Tanggal||tbK.Waktu)>=(tbbeli.Tanggal||tbbeli.Waktu)) "
                                    + "               GROUP BY NamaBarang, SatuanK) ;";
                            // noBeli is bound twice, once for each placeholder.
                            db.execSQL(xStr, new Object[]{noBeli, noBeli});
                        }
                        // Both calls look the purchase up by noBeli, so they must stay before the
                        // DELETE statements.
                        Utils.catatTanggalRecalcByNoTransaksi(this, Utils.MATransaksi.Beli, noBeli);
                        Utils.updateStokVarianPerNota(this, "tbbeli", noBeli, "-");

                        db.execSQL("DELETE FROM tbbeli WHERE _no=?;", new Object[]{noBeli});
                        db.execSQL("DELETE FROM tbbeliitemvarian WHERE _no=?;", new Object[]{noBeli});
                    }
                    if (cursorx != null) {
                        cursorx.close();
                    }
                }
            }
            dbHelper.close();
            result = true;
        }catch (Exception ex){

        }
        return result;
    }
    /**
     * Same row format as ParsingDeleteBeli, with first column "HAPUSBIAYA". Only the tbbiaya row
     * is removed, with no stock change.
     */
    private boolean ParsingDeleteBiaya(Activity activity, String value){
        boolean result = false;
        try{
            String [] rows = value.split(sepRow);
            DBHelper dbHelper = new DBHelper(activity, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
            SQLiteDatabase db = dbHelper.getWritableDatabase();

            for (String row : rows) {
                String [] cols = row.trim().split(sepCol);
                for(int i=0;i<cols.length;i++){
                    cols[i] = cols[i].trim();
                }

                if (cols[0].equals("HAPUSBIAYA")) {
                    //HAPUSBIAYA<~@col@~>IDExim
                    Cursor cursorx = db.rawQuery("SELECT * FROM tbbiaya WHERE IDExim='"+ Utils.valid(cols[1])+"'", null);
                    if (cursorx != null && cursorx.moveToFirst()) {
                        final String noBiaya = cursorx.getString(cursorx.getColumnIndexOrThrow("_no"));
                        final String TambahKodeCabang = cursorx.getString(cursorx.getColumnIndexOrThrow("TambahBiayaKodeCabang"));

                        //tiada TambahStok

                        db.execSQL("DELETE FROM tbbiaya WHERE _no=?;", new Object[]{noBiaya});
                    }
                    if (cursorx != null) {
                        cursorx.close();
                    }
                }
            }
            dbHelper.close();
            result = true;
        }catch (Exception ex){

        }
        return result;
    }
    /**
     * Same row format as ParsingDeleteBeli, with first column "HAPUSTRANSFER". Only the tbtransfer
     * row is removed, with no stock change.
     */
    private boolean ParsingDeleteTransfer(Activity activity, String value){
        boolean result = false;
        try{
            String [] rows = value.split(sepRow);
            DBHelper dbHelper = new DBHelper(activity, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
            SQLiteDatabase db = dbHelper.getWritableDatabase();

            for (String row : rows) {
                String [] cols = row.trim().split(sepCol);
                for(int i=0;i<cols.length;i++){
                    cols[i] = cols[i].trim();
                }

                if (cols[0].equals("HAPUSTRANSFER")) {
                    //HAPUSTRANSFER<~@col@~>IDExim
                    Cursor cursorx = db.rawQuery("SELECT * FROM tbtransfer WHERE IDExim='"+ Utils.valid(cols[1])+"'", null);
                    if (cursorx != null && cursorx.moveToFirst()) {
                        final String noTransfer = cursorx.getString(cursorx.getColumnIndexOrThrow("_no"));

                        //tiada TambahStok

                        db.execSQL("DELETE FROM tbtransfer WHERE _no=?;", new Object[]{noTransfer});
                    }
                    if (cursorx != null) {
                        cursorx.close();
                    }
                }
            }
            dbHelper.close();
            result = true;
        }catch (Exception ex){

        }
        return result;
    }
    /**
     * Returns false if any statement throws. Updates that already ran are not rolled back.
     */
    private boolean UbahUsername(Activity activity, String KodeCabangLama, String UsernameLama, String KodeCabangBaru, String UsernameBaru){
        boolean result = false;
        try {
            DBHelper dbHelper = new DBHelper(activity, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
            SQLiteDatabase db = dbHelper.getWritableDatabase();

            // Tables are rewritten only when the username actually changes, because equal names
            // would make every UPDATE a no-op.
            if (!UsernameBaru.equals(UsernameLama)) {
                db.execSQL("UPDATE tbjual SET Username='" + Utils.valid(UsernameBaru) + "' WHERE Username='" + Utils.valid(UsernameLama) + "'");
                db.execSQL("UPDATE tbbeli SET Username='" + Utils.valid(UsernameBaru) + "' WHERE Username='" + Utils.valid(UsernameLama) + "'");
                db.execSQL("UPDATE tbkoreksistok SET Username='" + Utils.valid(UsernameBaru) + "' WHERE Username='" + Utils.valid(UsernameLama) + "'");
                db.execSQL("UPDATE tbbiaya SET Username='" + Utils.valid(UsernameBaru) + "' WHERE Username='" + Utils.valid(UsernameLama) + "'");
                db.execSQL("UPDATE tbtransfer SET Username='" + Utils.valid(UsernameBaru) + "' WHERE Username='" + Utils.valid(UsernameLama) + "'");
                db.execSQL("UPDATE tbsetting SET Username='" + Utils.valid(UsernameBaru) + "' WHERE Username='" + Utils.valid(UsernameLama) + "'");
                db.execSQL("UPDATE tbubahrekeningtoko SET Username='" + Utils.valid(UsernameBaru) + "' WHERE Username='" + Utils.valid(UsernameLama) + "'");
            }

            // The stored settings change only when both the current username and branch equal the
            // old pair. KodeCabangBaru is used only here, not in the table updates.
            if (GlobalVars.SETTING_USERNAME.equals(UsernameLama) && GlobalVars.SETTING_KODECABANG.equals(KodeCabangLama)) {
                GlobalVars.SETTING_USERNAME = UsernameBaru;
                GlobalVars.SETTING_KODECABANG = KodeCabangBaru;

                Utils.SimpanSetting(this, "Username", GlobalVars.SETTING_USERNAME);
                Utils.SimpanSetting(this, "KodeCabang", GlobalVars.SETTING_KODECABANG);
            }

            dbHelper.close();
            result = true;
        }catch (Exception ex){

        }
        return result;
    }
    /**
     * Renames a branch code in every table holding one. The same result rules apply as in
     * UbahUsername.
     */
    private boolean UbahCabang(Activity activity, String KodeCabangLama, String KodeCabangBaru){
        boolean result = false;
        try {
            DBHelper dbHelper = new DBHelper(activity, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
            SQLiteDatabase db = dbHelper.getWritableDatabase();

            if (!KodeCabangBaru.equals(KodeCabangLama)) {
                db.execSQL("UPDATE tbjual SET KodeCabang='" + Utils.valid(KodeCabangBaru) + "' WHERE KodeCabang='" + Utils.valid(KodeCabangLama) + "'");
                db.execSQL("UPDATE tbbeli SET KodeCabang='" + Utils.valid(KodeCabangBaru) + "' WHERE KodeCabang='" + Utils.valid(KodeCabangLama) + "'");
                // TambahStokKodeCabang is renamed too, so that deleting a purchase later still
                // matches it against SETTING_KODECABANG.
                db.execSQL("UPDATE tbbeli SET TambahStokKodeCabang='" + Utils.valid(KodeCabangBaru) + "' WHERE TambahStokKodeCabang='" + Utils.valid(KodeCabangLama) + "'");
                db.execSQL("UPDATE tbbiaya SET KodeCabang='" + Utils.valid(KodeCabangBaru) + "' WHERE KodeCabang='" + Utils.valid(KodeCabangLama) + "'");
                db.execSQL("UPDATE tbbiaya SET TambahBiayaKodeCabang='" + Utils.valid(KodeCabangBaru) + "' WHERE TambahBiayaKodeCabang='" + Utils.valid(KodeCabangLama) + "'");
                db.execSQL("UPDATE tbtransfer SET KodeCabang='" + Utils.valid(KodeCabangBaru) + "' WHERE KodeCabang='" + Utils.valid(KodeCabangLama) + "'");
                db.execSQL("UPDATE tbbarangvarian SET KodeCabang='" + Utils.valid(KodeCabangBaru) + "' WHERE KodeCabang='" + Utils.valid(KodeCabangLama) + "'");
                db.execSQL("UPDATE tbsetting SET KodeCabang='" + Utils.valid(KodeCabangBaru) + "' WHERE KodeCabang='" + Utils.valid(KodeCabangLama) + "'");
                db.execSQL("UPDATE tbubahrekeningtoko SET KodeCabang='" + Utils.valid(KodeCabangBaru) + "' WHERE KodeCabang='" + Utils.valid(KodeCabangLama) + "'");
            }

            // The current branch setting follows the rename even when the old and new codes are
            // equal.
            if (GlobalVars.SETTING_KODECABANG.equals(KodeCabangLama)) {
                GlobalVars.SETTING_KODECABANG = KodeCabangBaru;

                Utils.SimpanSetting(this, "KodeCabang", GlobalVars.SETTING_KODECABANG);
            }

            dbHelper.close();
            result = true;
        }catch (Exception ex){

        }
        return result;
    }
    /**
     * Uploads every tbkoreksistok row with bUpload=0, oldest Tanggal/Waktu first, one request per
     * row. Returns 1 if at least one row was accepted, otherwise 0.
     */
    private int UploadTabelKoreksiStok(Activity activity, BACKGROUNDCLOUD_Upload upload) {
        int result = 0;
        upload.letPublishProgress(PROGRESS_START);

        //http post - start
        HTTPConn http = new HTTPConn();
        HashMap<String, String> mAPIKeyPost = null;
        //http post - end

        DBHelper dbHelper = new DBHelper(activity, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        Cursor cursor = null;

        String upUsername = "";

        String xStr = "";
        int progress = 0;
        String response = "";

        //urus tbkoreksistok
        xStr = "SELECT * FROM tbkoreksistok WHERE bUpload=0 ORDER BY Tanggal ASC, Waktu ASC";
        cursor = db.rawQuery(xStr, null);
        if (cursor != null && cursor.moveToFirst()) {
            do{
                String kv_Keterangan = cursor.getString(cursor.getColumnIndexOrThrow("Keterangan"));
                String kv_NamaBarang = cursor.getString(cursor.getColumnIndexOrThrow("NamaBarang"));
                String kv_Satuan = cursor.getString(cursor.getColumnIndexOrThrow("Satuan"));
                // A "~grosir" row with empty name and unit stops the whole upload and resets
                // result to 0, even if earlier rows were uploaded. Rows after it wait for a later
                // run.
                if ((kv_Keterangan.equals("~grosir")) && (kv_NamaBarang.isEmpty() && kv_Satuan.isEmpty())){
                    result = 0;
                    break;
                }
                //begin var
                mAPIKeyPost = new HashMap<String, String>();
                //-- isi parameter post
                mAPIKeyPost.put("Page", "UPLOADKOREKSISTOK_MP");
                mAPIKeyPost.put("Email", savedEmail);
                mAPIKeyPost.put("KodeCabang", GlobalVars.SETTING_KODECABANG);
                mAPIKeyPost.put("Username", GlobalVars.SETTING_USERNAME);
                mAPIKeyPost.put("IDExim", cursor.getString(cursor.getColumnIndexOrThrow("IDExim"))); //id bawaan kita dari hp
                final String noKoreksi = cursor.getString(cursor.getColumnIndexOrThrow("_no"));

                //-- isi automatic
                xStr = "UPDATE tbkoreksistok SET Username='"+ Utils.valid(GlobalVars.SETTING_USERNAME) +"', KodeCabang='"+ Utils.valid(GlobalVars.SETTING_KODECABANG) +"' WHERE _no=? AND Username=''";
                // The cursor row was read before this UPDATE, so the empty-value fallbacks below
                // send the same branch and username that were just written.
                db.execSQL(xStr, new Object[]{noKoreksi});

                String upKodeCabang = cursor.getString(cursor.getColumnIndexOrThrow("KodeCabang"));
                upUsername = cursor.getString(cursor.getColumnIndexOrThrow("Username"));
                //jika server masih kosong, isi dg nama kita
                if (upKodeCabang.isEmpty()){
                    upKodeCabang = GlobalVars.SETTING_KODECABANG;
                }
                //jika server masih kosong dan upUsernamemu bukan punya kita,
                //maka beritahukan server dengan username-mu (hp mu) dengan awalan format khusus ?
                //ini untuk nota pertama yg dimiliki
                if (upUsername.isEmpty()){
                    upUsername= GlobalVars.SETTING_USERNAME;
                }else{
                    // A username belonging to another user is sent wrapped, for example "kasir2"
                    // becomes "~~~@@@[kasir2]@@@~~~". The contains check keeps an already wrapped
                    // name from being wrapped twice.
                    if ((!upUsername.equals(GlobalVars.SETTING_USERNAME)) && (!upUsername.contains("]@@@~~~")))
                        upUsername= "~~~@@@["+ upUsername+"]@@@~~~";
                }

                // The 18 fields are joined with sepCol in a fixed order. Changing the order
                // changes the meaning of each position in the request.
                String strData = cursor.getString(cursor.getColumnIndexOrThrow("Tanggal")) + sepCol
                        + cursor.getString(cursor.getColumnIndexOrThrow("Waktu")) + sepCol
                        + cursor.getString(cursor.getColumnIndexOrThrow("Keterangan")) + sepCol
                        + cursor.getString(cursor.getColumnIndexOrThrow("PrevNamaBarang")) + sepCol
                        + cursor.getString(cursor.getColumnIndexOrThrow("PrevSatuan")) + sepCol
                        + cursor.getString(cursor.getColumnIndexOrThrow("NamaBarang")) + sepCol
                        + cursor.getString(cursor.getColumnIndexOrThrow("Barcode")) + sepCol
                        + cursor.getString(cursor.getColumnIndexOrThrow("Satuan")) + sepCol
                        + cursor.getString(cursor.getColumnIndexOrThrow("HargaSatuan")) + sepCol
                        + cursor.getString(cursor.getColumnIndexOrThrow("Diskon")) + sepCol
                        + cursor.getString(cursor.getColumnIndexOrThrow("Stok")) + sepCol
                        + cursor.getString(cursor.getColumnIndexOrThrow("Koreksi")) + sepCol
                        + cursor.getString(cursor.getColumnIndexOrThrow("Pemasok")) + sepCol
                        + cursor.getString(cursor.getColumnIndexOrThrow("Modal")) + sepCol
                        + cursor.getString(cursor.getColumnIndexOrThrow("Tipe")) + sepCol
                        + upKodeCabang + sepCol
                        + upUsername + sepCol
                        + cursor.getString(cursor.getColumnIndexOrThrow("_mp_"));
                mAPIKeyPost.put("_no", noKoreksi);
                mAPIKeyPost.put("_koreksi", strData);
                //tambah grosir pakai delimiter sepRow==========
                if (kv_Keterangan.equals("~grosir")) {
                    StringBuilder urusGrosir = new StringBuilder();
                    String strData2 = "";
                    // All wholesale price rows for the product and unit are sent, joined by
                    // sepRow. If there are none, an empty string is sent.
                    Cursor cursor2 = db.rawQuery("SELECT * FROM tbhargagrosir WHERE NamaBarang='" + Utils.valid(kv_NamaBarang) + "' AND Satuan='" + Utils.valid(kv_Satuan) + "'", null);
                    if (cursor2 != null && cursor2.moveToFirst()) {
                        do {
                            // sepRow goes only between rows, never before the first or after the
                            // last.
                            if (urusGrosir.length() > 0) urusGrosir.append(sepRow);
                            strData2 = cursor2.getString(cursor2.getColumnIndexOrThrow("NamaBarang")) + sepCol
                                    + cursor2.getString(cursor2.getColumnIndexOrThrow("Satuan")) + sepCol
                                    + cursor2.getString(cursor2.getColumnIndexOrThrow("KonversiSatuan")) + sepCol
                                    + cursor2.getString(cursor2.getColumnIndexOrThrow("QtyMin")) + sepCol
                                    + cursor2.getString(cursor2.getColumnIndexOrThrow("QtyMax")) + sepCol
                                    + cursor2.getString(cursor2.getColumnIndexOrThrow("HargaSatuan")) + sepCol
                                    + cursor2.getString(cursor2.getColumnIndexOrThrow("Diskon"));
                            urusGrosir.append(strData2);
                        } while (cursor2.moveToNext());
                    }
                    if (cursor2 != null) {
                        cursor2.close();
                    }
                    mAPIKeyPost.put("_hargagrosir", urusGrosir.toString());
                    Log.e("_hargagrosir", urusGrosir.toString()+"---");
                }else if (kv_Keterangan.equals("~grosirhapus")){
                    // tidak ada data tambahan
                }else if (kv_Keterangan.equals("~judulvarian")){
                    // tidak ada data tambahan
                }else if (kv_Keterangan.equals("~varian")){
                    StringBuilder urusVarian = new StringBuilder();
                    String strData2 = "";
                    //upload varian stok per cabang
                    Cursor cursor2 = db.rawQuery("SELECT * FROM tbbarangvarian WHERE NamaBarang='" + Utils.valid(kv_NamaBarang) + "' AND Satuan='" + Utils.valid(kv_Satuan) + "' AND KodeCabang='"+ Utils.valid(GlobalVars.SETTING_KODECABANG) +"'", null);
                    if (cursor2 != null && cursor2.moveToFirst()) {
                        do {
                            if (urusVarian.length() > 0) urusVarian.append(sepRow);
                            strData2 = cursor2.getString(cursor2.getColumnIndexOrThrow("NamaBarang")) + sepCol
                                    + cursor2.getString(cursor2.getColumnIndexOrThrow("Satuan")) + sepCol
                                    + cursor2.getString(cursor2.getColumnIndexOrThrow("_urutvar")) + sepCol
                                    + cursor2.getString(cursor2.getColumnIndexOrThrow("Varian1")) + sepCol
                                    + cursor2.getString(cursor2.getColumnIndexOrThrow("Varian2")) + sepCol
                                    + cursor2.getString(cursor2.getColumnIndexOrThrow("HargaSatuan")) + sepCol
                                    + cursor2.getString(cursor2.getColumnIndexOrThrow("Diskon")) + sepCol
                                    + cursor2.getString(cursor2.getColumnIndexOrThrow("KodeCabang")) + sepCol
                                    + cursor2.getString(cursor2.getColumnIndexOrThrow("Stok")) + sepCol
                                    + cursor2.getString(cursor2.getColumnIndexOrThrow("Koreksi"));
                            urusVarian.append(strData2);
                        } while (cursor2.moveToNext());
                    }
                    if (cursor2 != null) {
                        cursor2.close();
                    }
                    mAPIKeyPost.put("_varian", urusVarian.toString());
                    Log.e("UploadKS", "Varian: "+urusVarian.toString());
                }

                // Each row reports a start before its request and then its own outcome.
                progress = PROGRESS_START;
                upload.letPublishProgress(progress);

                response = http.hitURL(GlobalVars.urlCloud, mAPIKeyPost);

                // Only the exact reply "OK" marks the row as uploaded. An empty or other reply
                // leaves bUpload=0 for a retry, and the loop goes on to the next row.
                if (response.isEmpty()) {
                    progress = PROGRESS_ERROR;
                }else {
                    if (response.equals("OK")) {
                        progress = PROGRESS_DONE;
                        //update
                        xStr = "UPDATE tbkoreksistok SET bUpload=1 WHERE _no=?";
                        db.execSQL(xStr, new Object[]{noKoreksi});
                        result = 1; //ada data yang berhasil diupload
                    }else{
                        progress = PROGRESS_ERROR;
                    }
                }
                upload.letPublishProgress(progress);
            }while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }

        return result;
    }

}

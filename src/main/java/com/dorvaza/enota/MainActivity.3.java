package com.dorvaza.enota;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.appcompat.app.AppCompatActivity;
import com.dorvaza.enota.inapp.BillingInterface;
import com.dorvaza.enota.mod.DBHelper;
import com.dorvaza.enota.mod.GlobalVars;
import com.dorvaza.enota.mod.HTTPConn;
import com.dorvaza.enota.mod.Utils;
import java.util.HashMap;

/**
 * Sends locally pending sales, purchases and deletions to the cloud endpoint, one HTTP request per
 * pending row.
 */
public class MainActivity extends AppCompatActivity implements BillingInterface {

    /**
     * Progress codes passed to letPublishProgress: START before work and before each request, then
     * DONE or ERROR once per row.
     */
    int PROGRESS_START = 0;
    int PROGRESS_DONE = 1;
    int PROGRESS_ERROR = -1;

    /**
     * Sent as the Email field of every upload request, both for records and for deletions.
     */
    String savedEmail = "";

    /**
     * Column and row separators for the flattened tables. The receiver splits on them by position,
     * so every value list below is order-sensitive.
     */
    String sepCol = "<~@col@~>";
    String sepRow = "<~@row@~>";


    /**
     * Uploads every tbjual row with bUpload=0, along with its items, payments and variants.
     * Returns 1 if at least one row was accepted and 0 if none were, including when nothing was
     * pending. A row is marked uploaded only after the reply is exactly "OK", so failed rows are
     * retried on the next run.
     */
    private int UploadTabelJual(Activity _this, BACKGROUNDCLOUD_Upload sendercaller){
        boolean bUpdate = false;

        // Signals the start even when no rows are pending.
        sendercaller.letPublishProgress(PROGRESS_START);

        HTTPConn httpConn = new HTTPConn();
        DBHelper dbnota_db = new DBHelper(_this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
        SQLiteDatabase db = dbnota_db.getWritableDatabase();

        //*****************JUAL UPLOAD DATA*******************/
        Cursor query = db.rawQuery("SELECT * FROM tbjual WHERE bUpload=0", null);
        Cursor z;
        // An empty result skips the loop, so the method returns 0 without any request.
        if (query != null) {
            if (query.moveToFirst()) {
                do {

                    //*****************JUAL -> FILE-1 : HEADER, CUSTOMER*******************/
                    HashMap<String, String> hasuploadjual_001 = new HashMap<String, String>();
                    hasuploadjual_001.put("Page", "UPLOADNOTA_V39");
                    hasuploadjual_001.put("Email", savedEmail);
                    hasuploadjual_001.put("KodeCabang", GlobalVars.SETTING_KODECABANG);
                    hasuploadjual_001.put("Username", GlobalVars.SETTING_USERNAME);
                    hasuploadjual_001.put("IDExim", query.getString(query.getColumnIndexOrThrow("IDExim")));

                    // _no keys the child tables and the bUpload update below. IDExim is the
                    // identifier sent to the server.
                    String _no = query.getString(query.getColumnIndexOrThrow("_no"));


                    //PENGECEKAN UPDATE USERNAME DAN KODECABANG
                    db.execSQL("UPDATE tbjual SET Username='" + Utils.valid(GlobalVars.SETTING_USERNAME) + "', KodeCabang='" + Utils.valid(GlobalVars.SETTING_KODECABANG) + "' WHERE _no="+ _no + " AND Username=''");
                    //-------------------


                    String bPesanan = query.getString(query.getColumnIndexOrThrow("bPesanan"));
                    // An empty flag is sent as "0" so the field is never blank.
                    if (bPesanan.isEmpty()) {
                        bPesanan = "0";
                    }

                    String KodeCabang = query.getString(query.getColumnIndexOrThrow("KodeCabang"));
                    String Username = query.getString(query.getColumnIndexOrThrow("Username"));

                    // An empty branch falls back to the current setting, the same value the UPDATE
                    // above just wrote.
                    KodeCabang = KodeCabang.isEmpty()? GlobalVars.SETTING_KODECABANG:KodeCabang;

                    //username handle: a foreign username is wrapped in markers
                    if (Username.isEmpty()) {
                        Username = GlobalVars.SETTING_USERNAME;
                    } else if (!Username.equals(GlobalVars.SETTING_USERNAME)) {
                        if (!Username.contains("]@@@~~~")) {
                            Username = "~~~@@@[" + Username + "]@@@~~~";
                        }
                    }
                    //----------------------


                    String data = query.getString(query.getColumnIndexOrThrow("NoCetak")) + sepCol +
                            query.getString(query.getColumnIndexOrThrow("Tanggal")) + sepCol +
                            query.getString(query.getColumnIndexOrThrow("Waktu")) + sepCol +
                            query.getString(query.getColumnIndexOrThrow("Nama")) + sepCol +
                            query.getString(query.getColumnIndexOrThrow("Alamat")) + sepCol +
                            query.getString(query.getColumnIndexOrThrow("Telepon")) + sepCol +
                            query.getString(query.getColumnIndexOrThrow("bDiskon")) + sepCol +
                            query.getString(query.getColumnIndexOrThrow("bPajak")) + sepCol +
                            query.getString(query.getColumnIndexOrThrow("bInclusive")) + sepCol +
                            query.getString(query.getColumnIndexOrThrow("bPajak2")) + sepCol +
                            query.getString(query.getColumnIndexOrThrow("bOngkir")) + sepCol +
                            query.getString(query.getColumnIndexOrThrow("bLainLain")) + sepCol +
                            query.getString(query.getColumnIndexOrThrow("LabelLainLain")) + sepCol +
                            query.getString(query.getColumnIndexOrThrow("Diskon")) + sepCol +
                            query.getString(query.getColumnIndexOrThrow("PajakPersen")) + sepCol +
                            query.getString(query.getColumnIndexOrThrow("Pajak2Persen")) + sepCol +
                            query.getString(query.getColumnIndexOrThrow("SubTotal")) + sepCol +
                            query.getString(query.getColumnIndexOrThrow("DiskonRp")) + sepCol +
                            query.getString(query.getColumnIndexOrThrow("PajakRp")) + sepCol +
                            query.getString(query.getColumnIndexOrThrow("Pajak2Rp")) + sepCol +
                            query.getString(query.getColumnIndexOrThrow("Ongkir")) + sepCol +
                            query.getString(query.getColumnIndexOrThrow("LainLain")) + sepCol +
                            query.getString(query.getColumnIndexOrThrow("Total")) + sepCol +
                            query.getString(query.getColumnIndexOrThrow("Bayar")) + sepCol +
                            query.getString(query.getColumnIndexOrThrow("Catatan")) + sepCol +
                            query.getString(query.getColumnIndexOrThrow("Cetak")) + sepCol +
                            query.getString(query.getColumnIndexOrThrow("NoNota")) + sepCol +
                            KodeCabang + sepCol +
                            Username + sepCol +
                            bPesanan + sepCol +
                            query.getString(query.getColumnIndexOrThrow("_mp_"));

                    // _no is sent apart from the header, which does not contain it.
                    hasuploadjual_001.put("_no", _no);
                    hasuploadjual_001.put("_header", data);
                    //-----------------------JUAL -> FILE-1-------------------------------/



                    //*****************JUAL -> FILE-2 : DETAIL*******************/
                    data = "";

                    z = db.rawQuery("SELECT * FROM tbjualitem WHERE _no=" + _no, null);
                    if (z!=null)
                    if (z.moveToFirst()){
                        do{
                            // Adds the row separator only before the second and later rows.
                            if (data.length()!=0){
                                data += sepRow;
                            }

                            // 11 fields per item. QtyK and SatuanK come last, after CatatanItem.
                            data +=
                                    //*PENJUALAN TABEL ITEM*
                                    z.getString(z.getColumnIndexOrThrow("UrutanItem")) + sepCol +
                                    z.getString(z.getColumnIndexOrThrow("NamaBarang")) + sepCol +
                                    z.getString(z.getColumnIndexOrThrow("Qty")) + sepCol +
                                    z.getString(z.getColumnIndexOrThrow("Satuan")) + sepCol +
                                    z.getString(z.getColumnIndexOrThrow("HargaSatuan")) + sepCol +
                                    z.getString(z.getColumnIndexOrThrow("Diskon"))+ sepCol +
                                    z.getString(z.getColumnIndexOrThrow("JumlahHarga"))+ sepCol +
                                    z.getString(z.getColumnIndexOrThrow("JumlahHargaNET"))+ sepCol +
                                    z.getString(z.getColumnIndexOrThrow("CatatanItem")) + sepCol +
                                    //*TAMBAHAN K*
                                    z.getString(z.getColumnIndexOrThrow("QtyK"))+ sepCol +
                                    z.getString(z.getColumnIndexOrThrow("SatuanK"));
                        }while(z.moveToNext());
                    }
                    // Each child cursor is closed before z is reused for the next table.
                    if (z!=null)
                        z.close();

                    hasuploadjual_001.put("_detail", data);
                    //-----------------------JUAL -> FILE-2-------------------------------/



                    //*****************JUAL -> FILE-3 : BAYAR*******************/
                    data = "";

                    z = db.rawQuery("SELECT * FROM tbjualbayar WHERE _no=" + _no, null);
                    if (z!=null)
                        if (z.moveToFirst()){
                            do{
                                if (data.length()!=0){
                                    data += sepRow;
                                }

                                // 5 fields per payment, starting with the local _id.
                                data +=
                                        z.getString(z.getColumnIndexOrThrow("_id")) + sepCol +
                                        z.getString(z.getColumnIndexOrThrow("Bayar")) + sepCol +
                                        z.getString(z.getColumnIndexOrThrow("Tanggal")) + sepCol +
                                        z.getString(z.getColumnIndexOrThrow("Catatan")) + sepCol +
                                        z.getString(z.getColumnIndexOrThrow("Kembali"));
                            }while(z.moveToNext());
                        }
                    if (z!=null)
                        z.close();

                    hasuploadjual_001.put("_bayar", data);
                    //-----------------------JUAL -> FILE-3-------------------------------/





                    //*****************JUAL -> FILE-4 : VARIAN*******************/
                    data = "";

                    // Variants are sent ordered by UrutanItem, so all variants of one item arrive
                    // together. Each row has 5 fields.
                    z = db.rawQuery("SELECT * FROM tbjualitemvarian WHERE _no=" + _no + " ORDER BY UrutanItem ASC", null);
                    if (z != null)
                        if (z.moveToFirst()){
                            do{
                                if (data.length()!=0){
                                    data += sepRow;
                                }

                                data +=
                                        z.getString(z.getColumnIndexOrThrow("UrutanItem")) + sepCol +
                                        z.getString(z.getColumnIndexOrThrow("_urutvar")) + sepCol +
                                        z.getString(z.getColumnIndexOrThrow("Varian1")) + sepCol +
                                        z.getString(z.getColumnIndexOrThrow("Varian2")) + sepCol +
                                        z.getString(z.getColumnIndexOrThrow("Qty"));
                            }while(z.moveToNext());
                        }
                    if (z!=null)
                        z.close();


                    hasuploadjual_001.put("_varian", data);
                    //-----------------------JUAL -> FILE-4-------------------------------/




                    sendercaller.letPublishProgress(PROGRESS_START);
                    String response = httpConn.hitURL(GlobalVars.urlCloud, hasuploadjual_001);

                    int IDProgressTampung;
                    // An empty reply and any reply other than "OK" both count as failure. The row
                    // keeps bUpload=0 and the loop moves on to the next row.
                    if (!response.isEmpty())
                    {
                        if (response.equals("OK"))
                        {
                            IDProgressTampung = PROGRESS_DONE;
                            bUpdate = true;
                            // Runs only after the server has accepted the row. A failure here
                            // leaves the row pending, so it is sent again next time.
                            db.execSQL("UPDATE tbjual SET bUpload=1 WHERE _no=" + _no);
                        }
                        else
                        {
                            IDProgressTampung = PROGRESS_ERROR;
                        }
                    }else{
                        IDProgressTampung = PROGRESS_ERROR;
                    }

                    // Reports this row's outcome before moving to the next one.
                    sendercaller.letPublishProgress(IDProgressTampung);

                }while(query.moveToNext());
            }
        }
        if (query != null)
            query.close();
        //-----------------------JUAL UPLOAD DATA-------------------------------/

        return bUpdate? 1 : 0;
    }

    /**
     * Uploads every pending tbjualhapus entry as a deletion by IDExim. Same return rule and
     * retry-on-failure behaviour as UploadTabelJual.
     */
    private int UploadTabelJualHapus(Activity _this, BACKGROUNDCLOUD_Upload sendercaller){
        boolean bUpdate = false;

        sendercaller.letPublishProgress(PROGRESS_START);

        HTTPConn httpConn = new HTTPConn();
        DBHelper dbnota_db = new DBHelper(_this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
        SQLiteDatabase db = dbnota_db.getWritableDatabase();

        //*****************JUAL HAPUS UPLOAD DATA*******************/
        Cursor query = db.rawQuery("SELECT * FROM tbjualhapus WHERE bUpload=0", null);

        if (query != null) {
            if (query.moveToFirst()) {
                do {

                    HashMap<String, String> hasuploadjualhapus_001 = new HashMap<String, String>();

                    // Only the Page, Email and IDExim values carry data here. KodeCabang and
                    // Username are sent empty.
                    hasuploadjualhapus_001.put("Page", "UPLOADHAPUSNOTA");
                    hasuploadjualhapus_001.put("Email", savedEmail);
                    String IDExim = query.getString(query.getColumnIndexOrThrow("IDExim"));
                    hasuploadjualhapus_001.put("IDExim", IDExim);
                    hasuploadjualhapus_001.put("KodeCabang", "");
                    hasuploadjualhapus_001.put("Username", "");

                    sendercaller.letPublishProgress(PROGRESS_START);
                    String response = httpConn.hitURL(GlobalVars.urlCloud, hasuploadjualhapus_001);

                    int IDProgressTampung;
                    if (!response.isEmpty())
                    {
                        if (response.equals("OK"))
                        {
                            IDProgressTampung = PROGRESS_DONE;

                            bUpdate = true;
                            // Bound by IDExim, so every pending entry that shares this IDExim is
                            // marked at once.
                            db.execSQL("UPDATE tbjualhapus SET bUpload=1 WHERE IDExim=?", new Object[]{IDExim});
                        }
                        else
                        {
                            IDProgressTampung = PROGRESS_ERROR;
                        }
                    }else{
                        IDProgressTampung = PROGRESS_ERROR;
                    }

                    sendercaller.letPublishProgress(IDProgressTampung);

                }while(query.moveToNext());
            }
        }
        if (query != null)
            query.close();
        //-----------------------JUAL HAPUS UPLOAD DATA-------------------------------/

        return bUpdate? 1 : 0;
    }

    /**
     * Uploads every tbbeli row with bUpload=0, along with its items, payments and variants.
     * Returns 1 if at least one row was accepted and 0 otherwise. Rows not answered with "OK" stay
     * pending.
     */
    private int UploadTabelBeli(Activity _this, BACKGROUNDCLOUD_Upload sendercaller){
        boolean bUpdate = false;

        sendercaller.letPublishProgress(PROGRESS_START);

        HTTPConn httpConn = new HTTPConn();
        DBHelper dbnota_db = new DBHelper(_this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
        SQLiteDatabase db = dbnota_db.getWritableDatabase();

        //*****************BELI UPLOAD DATA*******************/
        Cursor query = db.rawQuery("SELECT * FROM tbbeli WHERE bUpload=0", null);
        Cursor z;

        if (query != null) {
            if (query.moveToFirst()) {
                do {

                    //*****************BELI -> FILE-1 : HEADER, CUSTOMER*******************/
                    HashMap<String, String> hasuploadbeli_001 = new HashMap<String, String>();
                    hasuploadbeli_001.put("Page", "UPLOADBELI_V39");
                    hasuploadbeli_001.put("Email", savedEmail);
                    hasuploadbeli_001.put("KodeCabang", GlobalVars.SETTING_KODECABANG);
                    hasuploadbeli_001.put("Username", GlobalVars.SETTING_USERNAME);
                    hasuploadbeli_001.put("IDExim", query.getString(query.getColumnIndexOrThrow("IDExim")));

                    String _no = query.getString(query.getColumnIndexOrThrow("_no"));


                    //PENGECEKAN UPDATE USERNAME DAN KODECABANG
                    db.execSQL("UPDATE tbbeli SET Username='" + Utils.valid(GlobalVars.SETTING_USERNAME) + "', KodeCabang='" + Utils.valid(GlobalVars.SETTING_KODECABANG) + "' WHERE _no="+ _no + " AND Username=''");
                    //-------------------



                    String KodeCabang = query.getString(query.getColumnIndexOrThrow("KodeCabang"));
                    String Username = query.getString(query.getColumnIndexOrThrow("Username"));

                    // An empty branch falls back to the current setting.
                    KodeCabang = KodeCabang.isEmpty()? GlobalVars.SETTING_KODECABANG:KodeCabang;

                    //username handle: a foreign username is wrapped in markers
                    if (Username.isEmpty()) {
                        Username = GlobalVars.SETTING_USERNAME;
                    } else if (!Username.equals(GlobalVars.SETTING_USERNAME)) {
                        if (!Username.contains("]@@@~~~")) {
                            Username = "~~~@@@[" + Username + "]@@@~~~";
                        }
                    }
                    //----------------------

                    String bTambahStok_KodeCabang;

                    // Sent as read, with no empty-value fallback, unlike KodeCabang.
                    bTambahStok_KodeCabang = query.getString(query.getColumnIndexOrThrow("TambahStokKodeCabang"));


                    // Purchase header layout is 27 fields: the 23 stored columns from NotaPemasok
                    // to Catatan, then KodeCabang, Username, TambahStokKodeCabang and Cetak.
                    // Unlike sales there is no Alamat, Telepon, NoNota, bPesanan or _mp_, and
                    // Cetak is last.
                    String data = query.getString(query.getColumnIndexOrThrow("NotaPemasok")) + sepCol +
                            query.getString(query.getColumnIndexOrThrow("Tanggal")) + sepCol +
                            query.getString(query.getColumnIndexOrThrow("Waktu")) + sepCol +
                            query.getString(query.getColumnIndexOrThrow("Nama")) + sepCol +
                            query.getString(query.getColumnIndexOrThrow("bDiskon")) + sepCol +
                            query.getString(query.getColumnIndexOrThrow("bPajak")) + sepCol +
                            query.getString(query.getColumnIndexOrThrow("bInclusive")) + sepCol +
                            query.getString(query.getColumnIndexOrThrow("bPajak2")) + sepCol +
                            query.getString(query.getColumnIndexOrThrow("bOngkir")) + sepCol +
                            query.getString(query.getColumnIndexOrThrow("bLainLain")) + sepCol +
                            query.getString(query.getColumnIndexOrThrow("LabelLainLain")) + sepCol +
                            query.getString(query.getColumnIndexOrThrow("Diskon")) + sepCol +
                            query.getString(query.getColumnIndexOrThrow("PajakPersen")) + sepCol +
                            query.getString(query.getColumnIndexOrThrow("Pajak2Persen")) + sepCol +
                            query.getString(query.getColumnIndexOrThrow("SubTotal")) + sepCol +
                            query.getString(query.getColumnIndexOrThrow("DiskonRp")) + sepCol +
                            query.getString(query.getColumnIndexOrThrow("PajakRp")) + sepCol +
                            query.getString(query.getColumnIndexOrThrow("Pajak2Rp")) + sepCol +
                            query.getString(query.getColumnIndexOrThrow("Ongkir")) + sepCol +
                            query.getString(query.getColumnIndexOrThrow("LainLain")) + sepCol +
                            query.getString(query.getColumnIndexOrThrow("Total")) + sepCol +
                            query.getString(query.getColumnIndexOrThrow("Bayar")) + sepCol +
                            query.getString(query.getColumnIndexOrThrow("Catatan")) + sepCol +
                            KodeCabang + sepCol +
                            Username + sepCol +
                            bTambahStok_KodeCabang + sepCol +
                            query.getString(query.getColumnIndexOrThrow("Cetak"));

                    hasuploadbeli_001.put("_no", _no);
                    hasuploadbeli_001.put("_header", data);
                    //-----------------------BELI -> FILE-1-------------------------------/



                    //*****************BELI -> FILE-2 : DETAIL*******************/
                    data = "";

                    z = db.rawQuery("SELECT * FROM tbbeliitem WHERE _no=" + _no, null);
                    if (z!=null)
                        if (z.moveToFirst()){
                            do{
                                if (data.length()!=0){
                                    data += sepRow;
                                }

                                // 11 fields per item, in the same order as sales items.
                                data +=
                                        //***TABEL ITEM
                                        z.getString(z.getColumnIndexOrThrow("UrutanItem")) + sepCol +
                                        z.getString(z.getColumnIndexOrThrow("NamaBarang")) + sepCol +
                                        z.getString(z.getColumnIndexOrThrow("Qty")) + sepCol +
                                        z.getString(z.getColumnIndexOrThrow("Satuan")) + sepCol +
                                        z.getString(z.getColumnIndexOrThrow("HargaSatuan")) + sepCol +
                                        z.getString(z.getColumnIndexOrThrow("Diskon")) + sepCol +
                                        z.getString(z.getColumnIndexOrThrow("JumlahHarga"))+ sepCol +
                                        z.getString(z.getColumnIndexOrThrow("JumlahHargaNET"))+ sepCol +
                                        z.getString(z.getColumnIndexOrThrow("CatatanItem")) + sepCol +
                                        //*TAMBAHAN K*
                                        z.getString(z.getColumnIndexOrThrow("QtyK"))+ sepCol +
                                        z.getString(z.getColumnIndexOrThrow("SatuanK"));
                            }while(z.moveToNext());
                        }
                    if (z!=null)
                        z.close();

                    hasuploadbeli_001.put("_detail", data);
                    //-----------------------BELI -> FILE-2-------------------------------/


                    //*****************BELI -> FILE-3 : BAYAR******************/
                    data = "";

                    z = db.rawQuery("SELECT * FROM tbbelibayar WHERE _no=" + _no, null);
                    if (z!=null)
                        if (z.moveToFirst()){
                            do{
                                if (data.length()!=0){
                                    data += sepRow;
                                }

                                // 5 fields per payment, starting with the local _id.
                                data +=
                                        z.getString(z.getColumnIndexOrThrow("_id")) + sepCol +
                                                z.getString(z.getColumnIndexOrThrow("Bayar")) + sepCol +
                                                z.getString(z.getColumnIndexOrThrow("Tanggal")) + sepCol +
                                                z.getString(z.getColumnIndexOrThrow("Catatan")) + sepCol +
                                                z.getString(z.getColumnIndexOrThrow("Kembali"));
                            }while(z.moveToNext());
                        }
                    if (z!=null)
                        z.close();

                    hasuploadbeli_001.put("_bayar", data);
                    //-----------------------BELI -> FILE-3-------------------------------/


                    //*****************BELI -> FILE-4 : VARIAN*******************/
                    data = "";

                    // Unlike sales variants, no ORDER BY is given here, so rows come in whatever
                    // order SQLite returns. Each row has 5 fields.
                    z = db.rawQuery("SELECT * FROM tbbeliitemvarian WHERE _no=" + _no, null);
                    if (z != null)
                        if (z.moveToFirst()){
                            do{
                                if (data.length()!=0){
                                    data += sepRow;
                                }

                                data +=
                                        z.getString(z.getColumnIndexOrThrow("UrutanItem")) + sepCol +
                                        z.getString(z.getColumnIndexOrThrow("_urutvar")) + sepCol +
                                        z.getString(z.getColumnIndexOrThrow("Varian1")) + sepCol +
                                        z.getString(z.getColumnIndexOrThrow("Varian2")) + sepCol +
                                        z.getString(z.getColumnIndexOrThrow("Qty"));
                            }while(z.moveToNext());
                        }
                    if (z!=null)
                        z.close();


                    hasuploadbeli_001.put("_varian", data);
                    //-----------------------BELI -> FILE-4-------------------------------/




                    sendercaller.letPublishProgress(PROGRESS_START);
                    String response = httpConn.hitURL(GlobalVars.urlCloud, hasuploadbeli_001);

                    int IDProgressTampung;
                    // An empty reply and any reply other than "OK" both leave the row pending. The
                    // loop continues with the next row.
                    if (!response.isEmpty())
                    {
                        if (response.equals("OK"))
                        {
                            IDProgressTampung = PROGRESS_DONE;

                            bUpdate = true;
                            // Runs only after the server accepts the row.
                            db.execSQL("UPDATE tbbeli SET bUpload=1 WHERE _no=" + _no);
                        }
                        else
                        {
                            IDProgressTampung = PROGRESS_ERROR;
                        }
                    }else{
                        IDProgressTampung = PROGRESS_ERROR;
                    }

                    sendercaller.letPublishProgress(IDProgressTampung);

                }while(query.moveToNext());
            }
        }
        if (query != null)
            query.close();
        //-----------------------BELI UPLOAD DATA-------------------------------/

        return bUpdate? 1 : 0;
    }

    /**
     * Uploads every pending tbbelihapus entry as a purchase deletion by IDExim. Same return and
     * retry rules as the other uploads.
     */
    private int UploadTabelBeliHapus(Activity _this, BACKGROUNDCLOUD_Upload sendercaller){
        boolean bUpdate = false;

        sendercaller.letPublishProgress(PROGRESS_START);

        HTTPConn httpConn = new HTTPConn();
        DBHelper dbnota_db = new DBHelper(_this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
        SQLiteDatabase db = dbnota_db.getWritableDatabase();

        //*****************BELI HAPUS UPLOAD DATA*******************/
        Cursor query = db.rawQuery("SELECT * FROM tbbelihapus WHERE bUpload=0", null);

        if (query != null) {
            if (query.moveToFirst()) {
                do {

                    HashMap<String, String> hasuploadbelihapus_001 = new HashMap<String, String>();

                    hasuploadbelihapus_001.put("Page", "UPLOADHAPUSBELI");
                    hasuploadbelihapus_001.put("Email", savedEmail);

                    String IDExim = query.getString(query.getColumnIndexOrThrow("IDExim"));
                    hasuploadbelihapus_001.put("IDExim", IDExim);
                    // KodeCabang and Username are sent empty for deletions.
                    hasuploadbelihapus_001.put("KodeCabang", "");
                    hasuploadbelihapus_001.put("Username", "");

                    sendercaller.letPublishProgress(PROGRESS_START);
                    String response = httpConn.hitURL(GlobalVars.urlCloud, hasuploadbelihapus_001);

                    int IDProgressTampung;
                    if (!response.isEmpty())
                    {
                        if (response.equals("OK"))
                        {
                            IDProgressTampung = PROGRESS_DONE;

                            bUpdate = true;
                            // Marks every pending entry with this IDExim as uploaded.
                            db.execSQL("UPDATE tbbelihapus SET bUpload=1 WHERE IDExim=?", new Object[]{IDExim});
                        }
                        else
                        {
                            IDProgressTampung = PROGRESS_ERROR;
                        }
                    }else{
                        IDProgressTampung = PROGRESS_ERROR;
                    }

                    sendercaller.letPublishProgress(IDProgressTampung);

                }while(query.moveToNext());
            }
        }
        if (query != null)
            query.close();
        //-----------------------BELI HAPUS UPLOAD DATA-------------------------------/


        return bUpdate? 1 : 0;
    }

}

package com.dorvaza.enota;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;

import androidx.appcompat.app.AppCompatActivity;
import com.dorvaza.enota.inapp.BillingInterface;
import com.dorvaza.enota.mod.DBHelper;
import com.dorvaza.enota.mod.GlobalVars;
import com.dorvaza.enota.mod.HTTPConn;
import com.dorvaza.enota.mod.Utils;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity
        implements
        BillingInterface
{
    boolean bBannerLoaded = false;
    AdView mAdView;

    /**
     * Static, so it is shared across instances; RequestResync sends it.
     */
    public static int idxResync = 0;

    /**
     * Values passed to letPublishProgress: start of an item, failure, success.
     */
    int PROGRESS_START = 0;
    int PROGRESS_ERROR = -1;
    int PROGRESS_DONE = 1;

    String savedEmail = "";

    /**
     * Fields are joined with these markers without escaping, so a value that contains either
     * marker shifts every later column on the receiving side. String.split reads them as regular
     * expressions; they hold no regex metacharacters, so today they match literally.
     */
    String sepCol = "<~@col@~>";
    String sepRow = "<~@row@~>";

    public static boolean bAdaDownloadBeli = false;

    /**
     * Pulls the stock transactions the server lists, in pages of up to 100, and applies each one
     * by type B, J or K. Each applied item is then confirmed to the server. Returns 1 if at least
     * one item was applied and confirmed, else 0. A null list response or any exception ends the
     * run with the result so far.
     */
    private int DownloadTabelTransaksiStok(final Activity activity, BACKGROUNDCLOUD_Download btDownloadTabelTransaksiStok)
    {
        int iRet = 0;
        btDownloadTabelTransaksiStok.letPublishProgress(PROGRESS_START);

        // The list request carries no offset and is the same every round. Paging ends only when a
        // round returns fewer than 100 entries, or when parsing throws.
        while (true)
        {
            HTTPConn httpDATA = new HTTPConn();
            HashMap<String, String> data = new HashMap<>();
            data.put("Page", "DOWNLOADDAFTARTRANSAKSISTOK");
            data.put("Email", savedEmail);
            data.put("KodeCabang", GlobalVars.SETTING_KODECABANG);
            data.put("Username", GlobalVars.SETTING_USERNAME);
            JSONObject json = httpDATA.getJSON(GlobalVars.urlCloud, data);
            // A null response ends paging as if nothing were left, keeping iRet from earlier
            // pages.
            if (json == null)
            {
                return iRet; // jika null, anggap selesai saja
            }

            try
            {
                JSONArray transaksiJSONArray = json.getJSONArray("DaftarTransaksiStok");
                for (int i = 0; i < transaksiJSONArray.length(); i++)
                {
                    JSONObject transaksiJSONObject = transaksiJSONArray.getJSONObject(i);
                    String TipeTransaksi = transaksiJSONObject.getString("TipeTransaksi");
                    String IDExim = transaksiJSONObject.getString("IDExim");
                    String TglWktUpload = transaksiJSONObject.getString("TglWktUpload");
                    String ByKodeCabang = transaksiJSONObject.getString("ByKodeCabang");
                    String ByUsername = transaksiJSONObject.getString("ByUsername");
                    String Tanggal = transaksiJSONObject.getString("Tanggal");

                    // Page and name stay empty for any type other than B, J or K.
                    String sPage = "", sTipeNama = "";
                    if (TipeTransaksi.equals("B"))
                    {
                        sPage = "DOWNLOADBELI";
                        sTipeNama = "DownloadBeli";
                    }
                    else if (TipeTransaksi.equals("J"))
                    {
                        sPage = "DOWNLOADNOTA";
                        sTipeNama = "DownloadNota";
                    }
                    else if (TipeTransaksi.equals("K"))
                    {
                        sPage = "DOWNLOADKOREKSISTOK";
                        sTipeNama = "DownloadKoreksiStok";
                    }

                    HashMap<String, String> dataDetail = new HashMap<>();
                    dataDetail.put("Page", sPage);
                    dataDetail.put("Email", savedEmail);
                    dataDetail.put("Username", GlobalVars.SETTING_USERNAME);
                    dataDetail.put("IDExim", IDExim);
                    dataDetail.put("TglWktUpload", TglWktUpload);
                    dataDetail.put("ByKodeCabang", ByKodeCabang);
                    dataDetail.put("ByUsername", ByUsername);
                    btDownloadTabelTransaksiStok.letPublishProgress(PROGRESS_START);
                    String sDetail = httpDATA.hitURL(GlobalVars.urlCloud, dataDetail);
                    Log.e("res download_transtok", sDetail);
                    int iDownloadStatus = PROGRESS_START;
                    if (!sDetail.isEmpty())
                    {
                        // ------------------------------------------------------------------------------
                        // transactions dated before TGLHAPUSDATA are skipped but still marked as downloaded
                        boolean brtn = true;
                        // Dates are compared as strings. This follows calendar order only when
                        // both sides use the same zero-padded year-month-day layout; a day-first
                        // layout would sort wrongly.
                        if (Tanggal.compareTo(GlobalVars.TGLHAPUSDATA) >= 0)
                        {
                            if (TipeTransaksi.equals("B"))
                            {
                                brtn = ParsingInsertBeli(activity, sDetail);
                            }
                            else if (TipeTransaksi.equals("J"))
                            {
                                brtn = ParsingInsertJual(activity, sDetail);
                            }
                            else if (TipeTransaksi.equals("K"))
                            {
                                brtn = ParsingInsertKoreksiStok(activity, sDetail);
                            }
                            else
                            {
                                brtn = false;
                            }
                        }
                        // The server's last-downloaded marker for this type moves only after the
                        // local insert succeeded, or after the row was skipped as older than
                        // TGLHAPUSDATA. A failed insert leaves the marker where it was.
                        if (brtn)
                        {
                            // ------------------------------------------------------------------------------
                            HashMap<String, String> dataLast = new HashMap<>();
                            dataLast.put("Page", "UPDATETGLWKTLAST"+sPage);
                            dataLast.put("Email", savedEmail);
                            dataLast.put("Username", GlobalVars.SETTING_USERNAME);
                            dataLast.put("TglWktLast"+sTipeNama, TglWktUpload);
                            dataLast.put("IDEximLast"+sTipeNama, IDExim);
                            String sUpdateLast = httpDATA.hitURL(GlobalVars.urlCloud, dataLast);
                            if (!sUpdateLast.isEmpty())
                            {
                                if (sUpdateLast.equals("OK"))
                                {
                                    if (TipeTransaksi.equals("B"))
                                    {
                                        // Static flag, set only for purchases the server
                                        // acknowledged. Nothing in this method resets it.
                                        bAdaDownloadBeli = true;
                                    }
                                    // iRet becomes 1 once any single item completes; failures of
                                    // other items do not reset it.
                                    iRet = 1;
                                    iDownloadStatus = PROGRESS_DONE;
                                }
                                else
                                {
                                    iDownloadStatus = PROGRESS_ERROR;
                                }
                                // ------------------------------------------------------------------------------
                            }
                            else
                            {
                                iDownloadStatus = PROGRESS_ERROR;
                            }
                        }
                        else
                        {
                            iDownloadStatus = PROGRESS_ERROR;
                        }
                        // ------------------------------------------------------------------------------
                    }
                    else
                    {
                        iDownloadStatus = PROGRESS_ERROR;
                    }
                    // Each item publishes PROGRESS_START before its request and exactly one final
                    // status after it.
                    btDownloadTabelTransaksiStok.letPublishProgress(iDownloadStatus);
                }
                // a full page of 100 means more may be waiting on the server
                if (transaksiJSONArray.length() < 100) break;
            }
            catch (JSONException e)
            {
                e.printStackTrace();
                break;
            }
            catch (Exception e)
            {
                e.printStackTrace();
                break;
            }
        }
        return iRet;
    }

    private PopupWindow showPopupDropDown(Activity activity, View buttonDROPDOWN, final int resPopupDropDown, final interfacePopupDropDownListNotaListener listener)
    {
        LayoutInflater layoutInflater = (LayoutInflater)activity.getSystemService(activity.LAYOUT_INFLATER_SERVICE);
        View popupView = layoutInflater.inflate(resPopupDropDown, null);
        final PopupWindow popupWindow = new PopupWindow(popupView, ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT);
        // Focusable together with outside-touchable lets a tap outside the popup, or the back key,
        // dismiss it.
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        // setElevation exists only from API 21.
        if (Build.VERSION.SDK_INT >= 21)
        {
            popupWindow.setElevation(100f);
        }

        // Anchored under the button with no offset, and returned so the caller can dismiss it.
        popupWindow.showAsDropDown(buttonDROPDOWN, 0, 0);

        return popupWindow;
    }

    /**
     * Uploads each pending (bUpload=0) customer change in date and time order. Returns 1 if at
     * least one row was accepted. A failing row stays pending for the next run and does not stop
     * later rows.
     */
    private int UploadTabelUbahPelanggan(final Activity activity, BACKGROUNDCLOUD_Upload btUploadTabelUbahPelanggan)
    {
        int iRet = 0;
        btUploadTabelUbahPelanggan.letPublishProgress(PROGRESS_START);

        HTTPConn httpDATA = new HTTPConn();
        DBHelper myhelper = new DBHelper(activity, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
        SQLiteDatabase db = myhelper.getWritableDatabase();

        Cursor cursor = db.rawQuery("SELECT * FROM tbubahpelanggan WHERE bUpload=0 ORDER BY Tanggal ASC, Waktu ASC", null);
        if (cursor != null  && cursor.moveToFirst())
        {
            do
            {
                HashMap<String, String> data = new HashMap<>();
                data.put("Page", "UPLOADUBAHPELANGGAN");
                data.put("Email", savedEmail);
                data.put("KodeCabang", GlobalVars.SETTING_KODECABANG);
                data.put("Username", GlobalVars.SETTING_USERNAME);

                String IDExim = cursor.getString(cursor.getColumnIndexOrThrow("IDExim"));
                data.put("IDExim", IDExim);

                String _no = cursor.getString(cursor.getColumnIndexOrThrow("_no"));
                // Rows recorded before a user was set get the current username and branch written
                // into the table. The empty checks below apply the same defaults, so the upload
                // matches the table whichever value the cursor returns.
                db.execSQL("UPDATE tbubahpelanggan SET Username='"+Utils.valid(GlobalVars.SETTING_USERNAME)+"', KodeCabang='"+Utils.valid(GlobalVars.SETTING_KODECABANG)+"' WHERE _no="+_no+" AND Username=''");
                String KodeCabang = cursor.getString(cursor.getColumnIndexOrThrow("KodeCabang"));
                String Username = cursor.getString(cursor.getColumnIndexOrThrow("Username"));
                if (KodeCabang.isEmpty()) KodeCabang = GlobalVars.SETTING_KODECABANG;
                if (Username.isEmpty())
                    Username = GlobalVars.SETTING_USERNAME;
                else
                {
                    // A row made by another user is sent with its name wrapped, e.g. "abc" becomes
                    // "~~~@@@[abc]@@@~~~". The check on the closing marker keeps an already
                    // wrapped name from being wrapped twice.
                    if (!Username.equals(GlobalVars.SETTING_USERNAME))
                    {
                        if (!Username.contains("]@@@~~~")) // tambahkan usename terpisah dengan bracket
                        {
                            Username = "~~~@@@["+Username+"]@@@~~~";
                        }
                    }
                }

                // Twelve fields in this fixed order. ParsingInsertUbahPelanggan reads the same
                // fields at c[2]..c[13], after a leading tag and IDExim.
                String _ubah = cursor.getString(cursor.getColumnIndexOrThrow("Tanggal"))
                        + sepCol
                        + cursor.getString(cursor.getColumnIndexOrThrow("Waktu"))
                        + sepCol
                        + cursor.getString(cursor.getColumnIndexOrThrow("Keterangan"))
                        + sepCol
                        + cursor.getString(cursor.getColumnIndexOrThrow("PrevNama"))
                        + sepCol
                        + cursor.getString(cursor.getColumnIndexOrThrow("PrevAlamat"))
                        + sepCol
                        + cursor.getString(cursor.getColumnIndexOrThrow("PrevTelepon"))
                        + sepCol
                        + cursor.getString(cursor.getColumnIndexOrThrow("Nama"))
                        + sepCol
                        + cursor.getString(cursor.getColumnIndexOrThrow("Alamat"))
                        + sepCol
                        + cursor.getString(cursor.getColumnIndexOrThrow("Telepon"))
                        + sepCol
                        + cursor.getString(cursor.getColumnIndexOrThrow("_extra_"))
                        + sepCol
                        + KodeCabang
                        + sepCol
                        + Username;
                data.put("_no", _no);
                data.put("_ubah", _ubah);
                // --------------------------------------------------------------------------
                btUploadTabelUbahPelanggan.letPublishProgress(PROGRESS_START);
                String sUpload = httpDATA.hitURL(GlobalVars.urlCloud, data);
                int iUploadStatus = PROGRESS_START;
                if (!sUpload.isEmpty())
                {
                    if (sUpload.equals("OK"))
                    {
                        iRet = 1;
                        iUploadStatus = PROGRESS_DONE;

                        // Only an exact "OK" marks the row uploaded; any other reply, or an empty
                        // one, leaves it for a retry.
                        db.execSQL("UPDATE tbubahpelanggan SET bUpload=1 WHERE _no="+_no);
                    }
                    else
                    {
                        iUploadStatus = PROGRESS_ERROR;
                    }
                }
                else
                {
                    iUploadStatus = PROGRESS_ERROR;
                }
                btUploadTabelUbahPelanggan.letPublishProgress(iUploadStatus);

            } while (cursor.moveToNext());
        }
        if (cursor != null) cursor.close();

        return iRet;
    }

    /**
     * Unlike the transaction download, this makes a single list request with no paging. Returns 1
     * if at least one change was applied and confirmed.
     */
    private int DownloadTabelUbahPelanggan(final Activity activity, BACKGROUNDCLOUD_Download btDownloadTabelUbahPelanggan)
    {
        int iRet = 0;
        btDownloadTabelUbahPelanggan.letPublishProgress(PROGRESS_START);

        HTTPConn httpDATA = new HTTPConn();
        HashMap<String, String> data = new HashMap<>();
        data.put("Page", "DOWNLOADDAFTARUBAHPELANGGAN");
        data.put("Email", savedEmail);
        data.put("KodeCabang", GlobalVars.SETTING_KODECABANG);
        data.put("Username", GlobalVars.SETTING_USERNAME);
        JSONObject json = httpDATA.getJSON(GlobalVars.urlCloud, data);
        if (json == null)
        {
            return iRet; // jika null, anggap selesai saja
        }

        try
        {
            JSONArray ubahJSONArray = json.getJSONArray("DaftarUbahPelanggan");
            for (int i = 0; i < ubahJSONArray.length(); i++)
            {
                JSONObject ubahJSONObject = ubahJSONArray.getJSONObject(i);
                String IDExim = ubahJSONObject.getString("IDExim");
                String TglWktUpload = ubahJSONObject.getString("TglWktUpload");
                String ByKodeCabang = ubahJSONObject.getString("ByKodeCabang");
                String ByUsername = ubahJSONObject.getString("ByUsername");

                String sPage = "", sTipeNama = "";
                sPage = "DOWNLOADUBAHPELANGGAN";
                sTipeNama = "DownloadUbahPelanggan";

                HashMap<String, String> dataDetail = new HashMap<>();
                dataDetail.put("Page", sPage);
                dataDetail.put("Email", savedEmail);
                dataDetail.put("Username", GlobalVars.SETTING_USERNAME);
                dataDetail.put("IDExim", IDExim);
                dataDetail.put("TglWktUpload", TglWktUpload);
                dataDetail.put("ByKodeCabang", ByKodeCabang);
                dataDetail.put("ByUsername", ByUsername);
                btDownloadTabelUbahPelanggan.letPublishProgress(PROGRESS_START);
                String sDetail = httpDATA.hitURL(GlobalVars.urlCloud, dataDetail);
                int iDownloadStatus = PROGRESS_START;
                if (!sDetail.isEmpty())
                {
                    // ------------------------------------------------------------------------------
                    if (ParsingInsertUbahPelanggan(activity, sDetail))
                    {
                        // ------------------------------------------------------------------------------
                        HashMap<String, String> dataLast = new HashMap<>();
                        dataLast.put("Page", "UPDATETGLWKTLAST"+sPage);
                        dataLast.put("Email", savedEmail);
                        dataLast.put("Username", GlobalVars.SETTING_USERNAME);
                        dataLast.put("TglWktLast"+sTipeNama, TglWktUpload);
                        dataLast.put("IDEximLast"+sTipeNama, IDExim);
                        String sUpdateLast = httpDATA.hitURL(GlobalVars.urlCloud, dataLast);
                        if (!sUpdateLast.isEmpty())
                        {
                            if (sUpdateLast.equals("OK"))
                            {
                                iRet = 1;
                                iDownloadStatus = PROGRESS_DONE;
                            }
                            else
                            {
                                iDownloadStatus = PROGRESS_ERROR;
                            }
                            // ------------------------------------------------------------------------------
                        }
                        else
                        {
                            iDownloadStatus = PROGRESS_ERROR;
                        }
                    }
                    else
                    {
                        iDownloadStatus = PROGRESS_ERROR;
                    }
                    // ------------------------------------------------------------------------------
                }
                else
                {
                    iDownloadStatus = PROGRESS_ERROR;
                }
                btDownloadTabelUbahPelanggan.letPublishProgress(iDownloadStatus);
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return iRet;
    }

    /**
     * Applies rows made of a tag, IDExim, then the twelve upload fields. Rows whose first column
     * is not "UBAHPELANGGAN", including an empty trailing piece, are ignored. A row with fewer
     * than 14 columns throws and the method returns false, but rows already written stay written,
     * since no transaction wraps them.
     */
    private boolean ParsingInsertUbahPelanggan(Activity activity, String sRows)
    {
        try
        {
            String[] sr = sRows.split(sepRow);
            DBHelper myhelper = new DBHelper(activity, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
            SQLiteDatabase db = myhelper.getWritableDatabase();
            for (String r : sr)
            {
                String row = r.trim();
                String[] c = row.split(sepCol);
                for (int i = 0; i < c.length; i++)
                    c[i] = c[i].trim();
                if (c[0].equals("UBAHPELANGGAN"))
                {
                    // DO INSERT UBAHPELANGGAN
                    ContentValues val = new ContentValues();
                    val.put("IDExim", c[1]);
                    val.put("Tanggal", c[2]);
                    val.put("Waktu", c[3]);
                    val.put("Keterangan", c[4]);
                    // ------------------------------------------------------------------
                    String PrevNama = c[5];
                    String PrevAlamat = c[6];
                    String PrevTelepon = c[7];
                    val.put("PrevNama", PrevNama);
                    val.put("PrevAlamat", PrevAlamat);
                    val.put("PrevTelepon", PrevTelepon);
                    String Nama = c[8];
                    String Alamat = c[9];
                    String Telepon = c[10];
                    val.put("Nama", Nama);
                    val.put("Alamat", Alamat);
                    val.put("Telepon", Telepon);
                    // ------------------------------------------------------------------
                    val.put("_extra_", c[11]);
                    // ------------------------------------------------------------------
                    val.put("KodeCabang", c[12]);
                    val.put("Username", c[13]);
                    // Stored as already uploaded, so the upload pass does not send it back.
                    val.put("bUpload", "1");

                    // Upsert keyed on IDExim, so downloading the same change twice updates one row
                    // instead of adding another.
                    Cursor cursor = db.rawQuery("SELECT * FROM tbubahpelanggan WHERE IDExim='" + Utils.valid(c[1])+"'", null);
                    if (cursor != null && cursor.moveToFirst())
                    {
                        String _no = cursor.getString(cursor.getColumnIndexOrThrow("_no"));
                        db.update("tbubahpelanggan", val, "_no=?", new String[]{_no});
                    }
                    else
                    {
                        db.insert("tbubahpelanggan", null, val);
                        Cursor cursorLast = db.rawQuery("SELECT last_insert_rowid() _last FROM tbubahpelanggan", null);
                        if (cursorLast != null && cursorLast.moveToFirst())
                        {
                            cursorLast.getString(cursorLast.getColumnIndexOrThrow("_last"));
                        }
                        if (cursorLast != null) cursorLast.close();
                    }
                    if (cursor != null) cursor.close();

                    // Keterangan carries the action code. "~d" deletes the customer that matches
                    // both name and address. The other known codes are replayed through
                    // Utils.SimpanPelanggan, and an unknown code only records the change row.
                    if (c[4].equals("~d"))
                    {// delete
                        db.delete("tbpelanggan", "Nama=? AND Alamat=?", new String[]{Nama, Alamat});
                    }
                    else
                    {
                        Intent intent = new Intent();
                        intent.putExtra("input_nama", Nama);
                        intent.putExtra("input_alamat", Alamat);
                        intent.putExtra("input_telepon", Telepon);
                        intent.putExtra("prev_nama", PrevNama);
                        intent.putExtra("prev_alamat", PrevAlamat);
                        intent.putExtra("prev_telepon", PrevTelepon);

                        // "~n" and "~a" use the customer-list save type, while "~u1" and "~u2" use
                        // the nota-input type. For every code the previous values travel in the
                        // intent.
                        if (c[4].equals("~n"))
                        {// create baru
                            Utils.SimpanPelanggan(intent, this, Utils.SIMPANPELANGGAN_TIPE_DAFTARPELANGGAN, false);
                        }
                        else if (c[4].equals("~u1") || c[4].equals("~u2"))
                        {// edit nama alamat
                            Utils.SimpanPelanggan(intent, this, Utils.SIMPANPELANGGAN_TIPE_INPUTNOTA, false);
                        }
                        else if (c[4].equals("~a"))
                        {// tambah data alamat
                            Utils.SimpanPelanggan(intent, this, Utils.SIMPANPELANGGAN_TIPE_DAFTARPELANGGAN, false);
                        }
                    }
                }
            }

            myhelper.close();
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    /**
     * The reply is ignored, and the static idxResync is sent as it stands.
     */
    public static void RequestResync(Activity activity, String email)
    {
        HTTPConn httpDATA = new HTTPConn();
        HashMap<String, String> data = new HashMap<>();
        data.put("Page", "REQUESTRESYNC");
        data.put("Email", email);
        data.put("Username", GlobalVars.SETTING_USERNAME);
        data.put("idxResync", ""+MainActivity.idxResync);
        httpDATA.hitURL(GlobalVars.urlCloud, data);
    }

    /**
     * In demo mode the ad loads once per activity instance; bBannerLoaded blocks reloads on later
     * calls. Outside demo the view is only hidden. mAdView must be set before this is called.
     */
    private void tampilBanner()
    {
        if (Utils.SedangDemo())
        {
            if (!bBannerLoaded)
            {
                AdRequest adRequest = new AdRequest.Builder().build();
                mAdView.loadAd(adRequest);
                mAdView.setVisibility(View.VISIBLE);
                bBannerLoaded = true;
            }
        }
        else
        {
            mAdView.setVisibility(View.GONE);
        }
    }

    /**
     * Same flow as the customer upload, for pending bank account changes, with ten fields in the
     * fixed order below.
     */
    private int UploadTabelUbahRekeningToko(final Activity activity, BACKGROUNDCLOUD_Upload btUploadTabelUbahRekeningToko)
    {
        int iRet = 0;
        btUploadTabelUbahRekeningToko.letPublishProgress(PROGRESS_START);

        HTTPConn httpDATA = new HTTPConn();
        DBHelper myhelper = new DBHelper(activity, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
        SQLiteDatabase db = myhelper.getWritableDatabase();

        Cursor cursor = db.rawQuery("SELECT * FROM tbubahrekeningtoko WHERE bUpload=0 ORDER BY Tanggal ASC, Waktu ASC", null);
        if (cursor != null  && cursor.moveToFirst())
        {
            do
            {
                HashMap<String, String> data = new HashMap<>();
                data.put("Page", "UPLOADUBAHREKENINGTOKO");
                data.put("Email", savedEmail);
                data.put("KodeCabang", GlobalVars.SETTING_KODECABANG);
                data.put("Username", GlobalVars.SETTING_USERNAME);

                String IDExim = cursor.getString(cursor.getColumnIndexOrThrow("IDExim"));
                data.put("IDExim", IDExim);

                String _no = cursor.getString(cursor.getColumnIndexOrThrow("_no"));
                // Same stamping as the customer upload: rows without a user get the current
                // username and branch, and the empty checks below mirror it.
                db.execSQL("UPDATE tbubahrekeningtoko SET Username='"+Utils.valid(GlobalVars.SETTING_USERNAME)+"', KodeCabang='"+Utils.valid(GlobalVars.SETTING_KODECABANG)+"' WHERE _no="+_no+" AND Username=''");
                String KodeCabang = cursor.getString(cursor.getColumnIndexOrThrow("KodeCabang"));
                String Username = cursor.getString(cursor.getColumnIndexOrThrow("Username"));
                if (KodeCabang.isEmpty()) KodeCabang = GlobalVars.SETTING_KODECABANG;
                if (Username.isEmpty())
                    Username = GlobalVars.SETTING_USERNAME;
                else
                {
                    if (!Username.equals(GlobalVars.SETTING_USERNAME))
                    {
                        // Names from other users are wrapped once, as in the customer upload.
                        if (!Username.contains("]@@@~~~")) // tambahkan usename terpisah dengan bracket
                        {
                            Username = "~~~@@@["+Username+"]@@@~~~";
                        }
                    }
                }

                String _ubah = cursor.getString(cursor.getColumnIndexOrThrow("Tanggal"))
                        + sepCol
                        + cursor.getString(cursor.getColumnIndexOrThrow("Waktu"))
                        + sepCol
                        + cursor.getString(cursor.getColumnIndexOrThrow("Keterangan"))
                        + sepCol
                        + cursor.getString(cursor.getColumnIndexOrThrow("PrevNamaRek"))
                        + sepCol
                        + cursor.getString(cursor.getColumnIndexOrThrow("NamaRek"))
                        + sepCol
                        + cursor.getString(cursor.getColumnIndexOrThrow("DetailRek"))
                        + sepCol
                        + cursor.getString(cursor.getColumnIndexOrThrow("SaldoAwal"))
                        + sepCol
                        + cursor.getString(cursor.getColumnIndexOrThrow("_extra_"))
                        + sepCol
                        + KodeCabang
                        + sepCol
                        + Username;
                data.put("_no", _no);
                data.put("_ubah", _ubah);
                // --------------------------------------------------------------------------
                btUploadTabelUbahRekeningToko.letPublishProgress(PROGRESS_START);
                String sUpload = httpDATA.hitURL(GlobalVars.urlCloud, data);
                int iUploadStatus = PROGRESS_START;
                if (!sUpload.isEmpty())
                {
                    if (sUpload.equals("OK"))
                    {
                        iRet = 1;
                        iUploadStatus = PROGRESS_DONE;

                        // Only an exact "OK" marks the row uploaded; anything else leaves it
                        // pending.
                        db.execSQL("UPDATE tbubahrekeningtoko SET bUpload=1 WHERE _no="+_no);
                    }
                    else
                    {
                        iUploadStatus = PROGRESS_ERROR;
                    }
                }
                else
                {
                    iUploadStatus = PROGRESS_ERROR;
                }
                btUploadTabelUbahRekeningToko.letPublishProgress(iUploadStatus);

            } while (cursor.moveToNext());
        }
        if (cursor != null) cursor.close();

        return iRet;
    }


    /**
     * Callbacks for the two entries of the drop-down menu.
     */
    private interface interfacePopupDropDownListNotaListener
    {
        void mnuPembelian();
        void mnuBiaya();
    }
}

package com.dorvaza.enota;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import com.dorvaza.enota.inapp.BillingHelper;
import com.dorvaza.enota.inapp.BillingInterface;
import com.dorvaza.enota.mod.CoroutinesAsyncTask;
import com.dorvaza.enota.mod.DBHelper;
import com.dorvaza.enota.mod.GlobalVars;
import com.dorvaza.enota.mod.HTTPConn;
import com.dorvaza.enota.mod.Utils;
import com.dorvaza.enota.notification.NotificationConfig;
import java.util.HashMap;

public class MainActivity extends AppCompatActivity implements BillingInterface {

    Utils.InterfaceFragmentMainActivity interfaceFragmentMainActivity;

    /**
     * These are static, so they are shared by every instance and outlive the activity.
     */
    public static boolean bUploadLokalisasi = false;
    public static boolean bUploadKonversiSatuan = false;
    public static boolean bUploadTokoSaya = false;
    public static boolean bWorkingUpload = false;
    public static boolean bWorkingDownload = false;
    public static boolean bAdaDownloadBeli = false;
    public static boolean bAdaDownloadBiaya = false;
    public static boolean bAdaDownloadTransfer = false;
    public static boolean bAdaDownloadPelanggan = false;
    public static boolean bAdaDownloadRekeningToko = false;
    public static boolean bWarningOverlimitUser = false;

    public static String getPemilikUsaha = "";
    public static String strKodeCabang = "";
    public static String sAdaKonekCloud_TipeLangganan = "";
    public static String getHakAkses = "";
    public static String getRekeningKasir = "";

    boolean bSudahCekKonek = false;

    public int CLOUD_STATUS_OFF = -1;
    public int CLOUD_STATUS_ON = 1;
    public int CLOUD_STATUS_WORKING = 2;
    public int CLOUD_STATUS_ERROR = -2;

    int TO_UPLOAD = 1;
    int TO_DOWNLOAD = 2;

    /**
     * These match the codes noted on iProgress: 0 start, -1 error, 1 done.
     */
    int PROGRESS_START = 0;
    int PROGRESS_ERROR = -1;
    int PROGRESS_DONE = 1;

    String savedEmail = "";
    boolean bMariUploadNilaiStok = false;
    boolean bResync = false;
    boolean sudahCekMarketplaceKodeGudang = false;


    /**
     * The steps run in a fixed order and a failing step does not stop later ones. iOK is
     * overwritten each time, so only the last step's result is kept.
     */
    class BACKGROUNDCLOUD_Download extends CoroutinesAsyncTask<String, String, String> {

        BACKGROUNDCLOUD_Download bg;
        int iOK = 0;
        int iProgress = 0;    // 0=mulai, -1=error, 1=selesai

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            bg = this;
            // Flags are cleared before the run so they report only this run's downloads.
            bWorkingDownload = true;
            bAdaDownloadBeli = false;
            bAdaDownloadBiaya = false;
            bAdaDownloadTransfer = false;
            bAdaDownloadPelanggan = false;
            bAdaDownloadRekeningToko = false;
            setCloudStatus(CLOUD_STATUS_WORKING);
        }

        @Override
        public String doInBackground(String... params) {
            iOK = 1;

            //////////////////////////////////////////////////////
            //// DOWNLOAD TABEL BELI
            //////////////////////////////////////////////////////
            iOK = DownloadTabelBeliUbahKodeCabang(MainActivity.this, bg);
            // A flag is only ever set to true here. Beli is set by two steps and Biaya by three,
            // so one success among them is enough, and a later failure does not clear it.
            if (iOK==1) bAdaDownloadBeli = true;

            //////////////////////////////////////////////////////
            //// DOWNLOAD TABEL BIAYA
            //////////////////////////////////////////////////////
            iOK = DownloadTabelBiayaUbahKodeCabang(MainActivity.this, bg);
            if (iOK==1) bAdaDownloadBiaya = true;

            //////////////////////////////////////////////////////
            //// DOWNLOAD TABEL TRANSAKSISTOK
            //////////////////////////////////////////////////////
            iOK = DownloadTabelTransaksiStok(MainActivity.this, bg);

            //////////////////////////////////////////////////////
            //// DOWNLOAD TABEL JUAL HAPUS
            //////////////////////////////////////////////////////
            iOK = DownloadTabelJualHapus(MainActivity.this, bg);

            //////////////////////////////////////////////////////
            //// DOWNLOAD TABEL BELI HAPUS
            //////////////////////////////////////////////////////
            iOK = DownloadTabelBeliHapus(MainActivity.this, bg);
            if (iOK==1) bAdaDownloadBeli = true;

            //////////////////////////////////////////////////////
            //// DOWNLOAD TABEL BIAYA
            //////////////////////////////////////////////////////
            iOK = DownloadTabelBiaya(MainActivity.this, bg);
            if (iOK==1) bAdaDownloadBiaya = true;

            //////////////////////////////////////////////////////
            //// DOWNLOAD TABEL BIAYA-HAPUS
            //////////////////////////////////////////////////////
            iOK = DownloadTabelBiayaHapus(MainActivity.this, bg);
            if (iOK==1) bAdaDownloadBiaya = true;

            //////////////////////////////////////////////////////
            //// DOWNLOAD TABEL TRANSFER
            //////////////////////////////////////////////////////
            iOK = DownloadTabelTransfer(MainActivity.this, bg);
            if (iOK==1) bAdaDownloadTransfer = true;

            //////////////////////////////////////////////////////
            //// DOWNLOAD TABEL TRANSFER-HAPUS
            //////////////////////////////////////////////////////
            iOK = DownloadTabelTransferHapus(MainActivity.this, bg);
            if (iOK==1) bAdaDownloadTransfer = true;

            //////////////////////////////////////////////////////
            //// DOWNLOAD TABEL PELANGGAN
            //////////////////////////////////////////////////////
            iOK = DownloadTabelUbahPelanggan(MainActivity.this, bg);
            if (iOK==1) bAdaDownloadPelanggan = true;

            //////////////////////////////////////////////////////
            //// DOWNLOAD TABEL REKENING TOKO
            //////////////////////////////////////////////////////
            iOK = DownloadTabelUbahRekeningToko(MainActivity.this, bg);
            if (iOK==1) bAdaDownloadRekeningToko = true;

            //////////////////////////////////////////////////////
            //// DOWNLOAD TABEL USERNAME
            //////////////////////////////////////////////////////
            iOK = DownloadUbahUsername(MainActivity.this, bg);

            //////////////////////////////////////////////////////
            //// DOWNLOAD TABEL CABANG
            //////////////////////////////////////////////////////
            iOK = DownloadUbahCabang(MainActivity.this, bg);

            // The trigger is cleared before the download runs, so a download that fails is not
            // repeated on the next run.
            if (Utils.BacaSetting(MainActivity.this, "bDownloadLokalisasi").equals("1")){
                letPublishProgress(PROGRESS_START);
                Utils.SimpanSetting(MainActivity.this, "bDownloadLokalisasi", "0");
                DownloadLokalisasi(MainActivity.this, savedEmail);
                iOK = 1;
                letPublishProgress(PROGRESS_DONE);
            }

            if (Utils.bacaPreferences(MainActivity.this, "bDownloadKonversiSatuan")){
                letPublishProgress(PROGRESS_START);
                Utils.simpanPreferences(MainActivity.this, "bDownloadKonversiSatuan",false);
                DownloadKonversiSatuan(MainActivity.this, savedEmail);
                iOK = 1;
                letPublishProgress(PROGRESS_DONE);
            }

            //////////////////////////////////////////////////////////////////////
            //// UPDATE TERMASUK USERNAME SENDIRI
            //////////////////////////////////////////////////////////////////////
            Update_TermasukUsernameSendiri(MainActivity.this);

            return null;
        }
        /**
         * The progress state travels in the iProgress field, not in the publishProgress arguments,
         * and onProgressUpdate reads whatever the field holds when it runs.
         */
        public void letPublishProgress(int Progress) {
            iProgress = Progress;
            publishProgress();
        }
        @Override
        public void onProgressUpdate(String... Angka) {
            Log.e("BG_DOWNLOAD", iOK+ "---" + iProgress);
            // 0 shows WORKING, -1 shows ERROR, and any other value shows ON.
            if (iProgress==PROGRESS_START){
                setCloudStatus(CLOUD_STATUS_WORKING);
            }else if (iProgress==PROGRESS_ERROR){
                setCloudStatus(CLOUD_STATUS_ERROR);
            }else{
                setCloudStatus(CLOUD_STATUS_ON);
            }
        }
        @Override
        public void onPostExecute(String args) {
            Log.e("BG_DOWNLOAD", "POST_EXECUTE");
            bWorkingDownload = false;
            // Both working flags are static, so whichever task finishes last clears
            // TAG_PREF_PERTAMAKONEK.
            if (!bWorkingDownload && !bWorkingUpload) Utils.simpanPreferences(MainActivity.this, GlobalVars.TAG_PREF_PERTAMAKONEK, false);
            // The final status is always ON, replacing any ERROR published during the run.
            setCloudStatus(CLOUD_STATUS_ON);
            // interfaceFragmentMainActivity must be set before a download finishes.
            interfaceFragmentMainActivity.BacaData();
        }
    }


    /**
     * Steps run in order whatever their result. bAdaUpload records whether any of them returned 1.
     */
    class BACKGROUNDCLOUD_Upload extends CoroutinesAsyncTask<String, String, String> {

        BACKGROUNDCLOUD_Upload bg;
        int iOK = 0;
        int iProgress = 0;    // 0=mulai, -1=error, 1=selesai
        boolean bAdaUpload = false;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            bg = this;
            bWorkingUpload = true;
            setCloudStatus(CLOUD_STATUS_WORKING);
        }
        @Override
        public String doInBackground(String... params) {
            iOK = 1;

            //////////////////////////////////////////////////////
            //// UPLOAD JUAL
            //////////////////////////////////////////////////////
            iOK = UploadTabelJual(MainActivity.this, bg);
            if (iOK==1) bAdaUpload=true;

            //////////////////////////////////////////////////////
            //// UPLOAD JUAL HAPUS
            //////////////////////////////////////////////////////
            iOK = UploadTabelJualHapus(MainActivity.this, bg);
            if (iOK==1) bAdaUpload=true;

            //////////////////////////////////////////////////////
            //// UPLOAD BELI
            //////////////////////////////////////////////////////
            iOK = UploadTabelBeli(MainActivity.this, bg);
            if (iOK==1) bAdaUpload=true;

            //////////////////////////////////////////////////////
            //// UPLOAD BELI HAPUS
            //////////////////////////////////////////////////////
            iOK = UploadTabelBeliHapus(MainActivity.this, bg);
            if (iOK==1) bAdaUpload=true;

            //////////////////////////////////////////////////////
            //// UPLOAD BIAYA
            //////////////////////////////////////////////////////
            iOK = UploadTabelBiaya(MainActivity.this, bg);
            if (iOK==1) bAdaUpload=true;

            //////////////////////////////////////////////////////
            //// UPLOAD BIAYA HAPUS
            //////////////////////////////////////////////////////
            iOK = UploadTabelBiayaHapus(MainActivity.this, bg);
            if (iOK==1) bAdaUpload=true;

            //////////////////////////////////////////////////////
            //// UPLOAD TRANSFER
            //////////////////////////////////////////////////////
            iOK = UploadTabelTransfer(MainActivity.this, bg);
            if (iOK==1) bAdaUpload=true;

            //////////////////////////////////////////////////////
            //// UPLOAD TRANSFER HAPUS
            //////////////////////////////////////////////////////
            iOK = UploadTabelTransferHapus(MainActivity.this, bg);
            if (iOK==1) bAdaUpload=true;

            //////////////////////////////////////////////////////
            //// UPLOAD KOREKSI STOK
            //////////////////////////////////////////////////////
            iOK = UploadTabelKoreksiStok(MainActivity.this, bg);
            if (iOK==1) bAdaUpload=true;

            //////////////////////////////////////////////////////
            //// UPLOAD PELANGGAN
            //////////////////////////////////////////////////////
            iOK = UploadTabelUbahPelanggan(MainActivity.this, bg);
            if (iOK==1) bAdaUpload=true;

            //////////////////////////////////////////////////////
            //// UPLOAD REKENING TOKO
            //////////////////////////////////////////////////////
            iOK = UploadTabelUbahRekeningToko(MainActivity.this, bg);
            if (iOK==1) bAdaUpload=true;

            // Static request flags are cleared before their upload runs. A request made during the
            // upload stays set for the next run.
            if (bUploadLokalisasi){
                letPublishProgress(PROGRESS_START);
                bUploadLokalisasi = false;
                UploadLokalisasi(MainActivity.this, savedEmail);
                iOK = 1;
                bAdaUpload = true;
                letPublishProgress(PROGRESS_DONE);
            }

            if (bUploadKonversiSatuan){
                letPublishProgress(PROGRESS_START);
                bUploadKonversiSatuan = false;
                UploadKonversiSatuan(MainActivity.this, savedEmail);
                iOK = 1;
                bAdaUpload = true;
                letPublishProgress(PROGRESS_DONE);
            }

            if (bUploadTokoSaya){
                letPublishProgress(PROGRESS_START);
                bUploadTokoSaya = false;
                UploadTokoSaya(MainActivity.this, savedEmail);
                iOK = 1;
                bAdaUpload = true;
                letPublishProgress(PROGRESS_DONE);
            }

            // Stock value is sent and the notification fired when any step returned 1 or when
            // bMariUploadNilaiStok asks for it.
            if (bAdaUpload || bMariUploadNilaiStok){
                letPublishProgress(PROGRESS_START);
                UploadNilaiStok(MainActivity.this);
                KirimNotifAdaUpload();
                letPublishProgress(PROGRESS_DONE);
            }

            if (bResync){
                letPublishProgress(PROGRESS_START);
                RequestResync(MainActivity.this, savedEmail);
                letPublishProgress(PROGRESS_DONE);
            }

            return null;
        }
        public void letPublishProgress(int Progress) {
            iProgress = Progress;
            publishProgress();
        }
        @Override
        public void onProgressUpdate(String... Angka) {
            Log.e("BG_UPLOAD", iOK + "---" + iProgress);
            if (iProgress==PROGRESS_START){
                setCloudStatus(CLOUD_STATUS_WORKING);
            }else if (iProgress==PROGRESS_ERROR){
                setCloudStatus(CLOUD_STATUS_ERROR);
            }else{
                setCloudStatus(CLOUD_STATUS_ON);
            }
        }
        @Override
        public void onPostExecute(String args) {
            Log.e("BG_UPLOAD", "POST_EXECUTE");
            bWorkingUpload = false;
            if (!bWorkingDownload && !bWorkingUpload) Utils.simpanPreferences(MainActivity.this, GlobalVars.TAG_PREF_PERTAMAKONEK, false);
            setCloudStatus(CLOUD_STATUS_ON);
            // bResync lasts until the whole upload has finished and is only then turned into the
            // "bDownload" setting.
            if (bResync){
                bResync = false;
                Utils.SimpanSetting(MainActivity.this, "bDownload", "1");
            }
        }
    }


    class BACKGROUNDCLOUD_CekKonek extends CoroutinesAsyncTask<String, String, String> {

        int todo = TO_UPLOAD;
        String res, passwd;
        boolean bOK = false;
        String sTipeLangganan = "";

        BACKGROUNDCLOUD_CekKonek(int todo) {
            this.todo = todo;
        }
        @Override
        public void onPreExecute() {
            super.onPreExecute();

            // sTipeLangganan stays "" when the SKU matches neither plan.
            if (BillingHelper.SUBSCRIBE_SKU.equals(BillingHelper.SKU_PREMIUM)){
                sTipeLangganan = "PREMIUM";
            }else if (BillingHelper.SUBSCRIBE_SKU.equals(BillingHelper.SKU_STANDARD)){
                sTipeLangganan = "STANDARD";
            }
        }
        @Override
        public String doInBackground(String... params) {
            //Make a connection to the server. Result is stored in the res variable.
            HashMap<String, String> hmParameter = new HashMap<>();
            hmParameter.put("Page", "CEKKONEK_MP_EC_HA");
            hmParameter.put("Email", savedEmail);
            hmParameter.put("Username", GlobalVars.SETTING_USERNAME);
            hmParameter.put("FirebaseId", NotificationConfig.FirebaseId);
            hmParameter.put("TipeLangganan", sTipeLangganan);
            res = "";
            HTTPConn aa = new HTTPConn();
            // A successful reply is "OK:" followed by fields joined with "~~~@@@~~~": branch code,
            // cloud email, password, branch-feature code, subscription type, access rights,
            // cashier account. For example, "OK:C1~~~@@@~~~a@b~~~@@@~~~pw" gives three fields, and
            // fields 3 to 6 fall back to "". String.split drops trailing empty fields, so an empty
            // last field also lands in a catch and becomes "".
            res = aa.hitURL(GlobalVars.urlCloud, hmParameter);

            if (! res.isEmpty()){
                if (res.startsWith("OK:")){
                    bOK = true;
                    String [] resx = res.substring(3).split("~~~@@@~~~");

                    // Fields 0 and 1 are read without a fallback, so a success reply must carry at
                    // least these two.
                    GlobalVars.SETTING_KODECABANG = resx[0];
                    Utils.SimpanSetting(MainActivity.this, "KodeCabang", GlobalVars.SETTING_KODECABANG);

                    getPemilikUsaha = resx[1];
                    Utils.SimpanSetting(MainActivity.this, "EmailCloud", getPemilikUsaha);

                    try{passwd = resx[2];}catch(Exception e){passwd = "";}

                    try{
                        strKodeCabang = resx[3];
                        if (!strKodeCabang.isEmpty()) {
                            GlobalVars.SETTINGLAIN_FITURBRANCH = true;
                            //cek apakah tag ini ada di settinglain? kalau tidak, tambahkan
                            String strSettingLain = Utils.BacaSetting(MainActivity.this, "SettingLain");
                            // The tag is wrapped in pipes so contains() matches the whole tag and
                            // not part of a longer one. It is appended only when absent, so
                            // repeated checks never duplicate it. For example, "|A|" becomes
                            // "|A||X|".
                            if (!strSettingLain.contains("|" + GlobalVars.TAG_SETTINGLAIN_FITURBRANCH + "|")) {
                                strSettingLain += "|" + GlobalVars.TAG_SETTINGLAIN_FITURBRANCH + "|";
                                Utils.SimpanSetting(MainActivity.this, "SettingLain", strSettingLain);
                            }
                        }
                    }catch(Exception e){strKodeCabang = "";}

                    try{
                        sAdaKonekCloud_TipeLangganan = resx[4];
                    }catch(Exception e){sAdaKonekCloud_TipeLangganan = "";}

                    try{getHakAkses = resx[5];}catch(Exception e){getHakAkses = "";}
                    try{getRekeningKasir = resx[6];}catch(Exception e){getRekeningKasir = "";}

                }else if (res.startsWith("ERR_OVERLIMITUSER:") || res.startsWith("ERR_UNSUBSCRIBED:")){  //Overlimit user atau unsubscribed

                    String strErrCode = "";
                    if (res.startsWith("ERR_OVERLIMITUSER:")) strErrCode = "ERR_OVERLIMITUSER:";
                    else if (res.startsWith("ERR_UNSUBSCRIBED:")) strErrCode = "ERR_UNSUBSCRIBED:";

                    // Error replies use a shorter layout: [0] branch-feature code, [1] access
                    // rights, [2] cashier account. bOK stays false, so no upload or download is
                    // started.
                    String [] resx = res.substring(strErrCode.length()).split("~~~@@@~~~");
                    try{
                        strKodeCabang = resx[0];
                    }catch(Exception e){strKodeCabang = "";}
                    if (!strKodeCabang.isEmpty()) {
                        GlobalVars.SETTINGLAIN_FITURBRANCH = true;
                        //cek apakah tag ini ada di settinglain? kalau tidak, tambahkan
                        String strSettingLain = Utils.BacaSetting(MainActivity.this, "SettingLain");
                        if (!strSettingLain.contains("|" + GlobalVars.TAG_SETTINGLAIN_FITURBRANCH + "|")) {
                            strSettingLain += "|" + GlobalVars.TAG_SETTINGLAIN_FITURBRANCH + "|";
                            Utils.SimpanSetting(MainActivity.this, "SettingLain", strSettingLain);
                        }
                    }

                    try{getHakAkses = resx[1];}catch(Exception e){getHakAkses = "";}
                    try{getRekeningKasir = resx[2];}catch(Exception e){getRekeningKasir = "";}
                }
            }
            return null;
        }
        @Override
        public void onPostExecute(String args) {
            Log.e("BG_CEKKONEK", bOK + "");

            // The marketplace branch code is fetched only when a branch code came back and none is
            // cached yet.
            if (!strKodeCabang.isEmpty() && GlobalVars.MP_StokDariKodeCabang.isEmpty()){
                Utils.InterfaceDone doneMP = new Utils.InterfaceDone() {
                    @Override
                    public void onDone(String output1, String errOVERLIMITUSER, String namaMarketplace) {
                        Log.e("MainActivity", "CekKonek ---> Baca MP KodeCabang: " + output1 + " --- " + errOVERLIMITUSER);
                        if (errOVERLIMITUSER.isEmpty()) {
                            GlobalVars.MP_StokDariKodeCabang = output1;
                            //Kirim ke SQLite
                            String DBNAME = GlobalVars.DBNAME;
                            int DBVERSION = GlobalVars.DBVERSION;
                            SQLiteDatabase dbku = new DBHelper(MainActivity.this, DBNAME, null, DBVERSION)
                                    .getWritableDatabase();
                            // Delete then insert keeps at most one row for this Platform and mKey.
                            dbku.execSQL("DELETE FROM tbmarketplace WHERE Platform='e-Nota' AND mKey='KodeCabang'");
                            // The VALUES list is positional, so it relies on the column order of
                            // tbmarketplace.
                            dbku.execSQL("INSERT INTO tbmarketplace VALUES('e-Nota','KodeCabang','" + Utils.valid(output1) + "')");
                        }
                    }
                };
                Utils.BACKGROUNDCLOUD_BacaMarketplaceKodeCabang bagacabang = new Utils.BACKGROUNDCLOUD_BacaMarketplaceKodeCabang(MainActivity.this, doneMP);
                bagacabang.execute();
            }

            // Any reply other than "OK:", including an empty one, lands here. The overlimit
            // warning is raised only for ERR_OVERLIMITUSER.
            if (!bOK){
                setCloudStatus(CLOUD_STATUS_OFF);
                if (res.startsWith("ERR_OVERLIMITUSER:")) bWarningOverlimitUser = true;

                // The cached branch code is loaded from SQLite at most once per activity instance,
                // however many checks fail.
                if (! sudahCekMarketplaceKodeGudang) {
                    String DBNAME = GlobalVars.DBNAME;
                    int DBVERSION = GlobalVars.DBVERSION;
                    SQLiteDatabase dbku = new DBHelper(MainActivity.this, DBNAME, null, DBVERSION)
                            .getWritableDatabase();
                    String sQuery = "SELECT * FROM tbmarketplace WHERE Platform='e-Nota' AND mKey='KodeCabang'";
                    Cursor c = dbku.rawQuery(sQuery, null);
                    if (c != null && c.moveToFirst()) {
                        GlobalVars.MP_StokDariKodeCabang = c.getString(c.getColumnIndexOrThrow("mValue"));
                        Log.e("MainActivity", "CekKonek OFF ---> tbmarketplace: " + sudahCekMarketplaceKodeGudang + " --- " + GlobalVars.MP_StokDariKodeCabang);
                    }
                    if (c!=null) c.close();
                    sudahCekMarketplaceKodeGudang = true;
                }
            }
            else{
                Log.e("MainActivity", "CekKonek ---> Baca MP KodeCabang OK");
                setCloudStatus(CLOUD_STATUS_ON);
                bWarningOverlimitUser = false;

                //Save changes to passwd
                String localPasswd = Utils.BacaSetting(MainActivity.this, "Passwd");
                // passwd is never null here, because the success branch always assigns it, falling
                // back to "".
                if (!passwd.equals(localPasswd)){
                    Utils.SimpanSetting(MainActivity.this, "Passwd", passwd);
                }

                //Save changes to hakakses
                String localHakAkses = Utils.BacaSetting(MainActivity.this, "HakAkses");
                if (!getHakAkses.equals(localHakAkses)){
                    Utils.SimpanSetting(MainActivity.this, "HakAkses", getHakAkses);
                }

                //Save changes to rekeningkasir
                String localRekeningKasir = Utils.bacaStringPreferences(MainActivity.this, "RekeningKasir");
                if (!getRekeningKasir.equals(localRekeningKasir)){
                    Utils.simpanStringPreferences(MainActivity.this, "RekeningKasir", getRekeningKasir);
                }

                if (todo == TO_UPLOAD) {
                    new BACKGROUNDCLOUD_Upload().execute();
                }else if (todo==TO_DOWNLOAD){
                    new BACKGROUNDCLOUD_Download().execute();
                }
            }
            // This is set whether or not the check succeeded.
            bSudahCekKonek = true;
            tampilBanner();
        }
    }


}

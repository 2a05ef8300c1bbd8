package com.dorvaza.enota;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.dorvaza.enota.gdrive.GDriveExec;
import com.dorvaza.enota.inapp.BillingInterface;
import com.dorvaza.enota.mod.DBHelper;
import com.dorvaza.enota.mod.GlobalVars;
import com.dorvaza.enota.mod.Utils;
import com.dorvaza.enota.notification.NotificationConfig;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Main screen. It hosts the bottom-navigation fragments, drives the once-a-second polling task and
 * shows the cloud status icons. Its public static fields are read and set across the app.
 */
public class MainActivity extends AppCompatActivity implements BillingInterface{
    BottomNavigationView navigation;

    GDriveExec gDriveExec;

    /**
     * Static fields outlive this activity and keep their values when it is recreated in the same
     * process.
     */
    public static String strKodeCabang = "";

    boolean bBannerLoaded = false;
    boolean bSudahCekKonek = false;
    public static boolean bPernahKonekCLOUD;
    public static String getPemilikUsaha = "", getHakAkses = "";
    public static String getRekeningKasir = ""; //Rekening yang dipilih sebagai kas-bank default proses penjualan, pembelian, bayar biaya, dsbnya.
    public static String sAdaKonekCloud_TipeLangganan = "";
    public static boolean bFirstConnect, bWarningOverlimitUser, bWorkingUpload, bWorkingDownload, bPauseCloud, bSedangTampilPanelHapus;
    public static boolean bAdaDownloadBeli, bAdaDownloadBiaya, bAdaDownloadTransfer, bAdaDownloadPelanggan, bAdaDownloadRekeningToko, bUploadKonversiSatuan;
    boolean bBelumLoadFragment = true;

    public static boolean AutoBackup_bEnable, AutoBackup_bKonfirmasi, AutoBackup_bJam1, AutoBackup_bJam2, AutoBackup_bJam3;
    public static int AutoBackup_SimpanHari = 0;
    public static String AutoBackup_Jam1 = "", AutoBackup_Jam2 = "", AutoBackup_Jam3 = "";
    boolean bLangsungBackupOtomatis = true;

    public static boolean bPerluUploadKoreksiHapus, bPerluUploadBeli, bPerluUploadBiaya, bPerluUploadTransfer, bPerluUploadPelanggan, bPerluUploadRekeningToko;
    public static boolean bIngatPasswd, bIngatPasswd_UbahJumlahHarga_Tetap;
    public static boolean bUploadTokoSaya, bUploadLokalisasi=false;
    public static boolean bTampilHintBackupDatabase = true, bTampilHintSyncItem = true;
    boolean sudahCekMarketplaceKodeGudang = false;

    TextView lblBackup;
    AdView mAdView;
    ProgressBar progressBarBackup;

    Utils.InterfaceFragmentMainActivity interfaceFragmentMainActivity;

    ImageView imgCloudOn, imgCloudOff, imgCloudWorking, imgCloudError;

    /**
     * Holds one of the CLOUD_STATUS_ values below: 0 none, -1 off, 1 on, 2 working, -2 error.
     */
    public int cloudStatus = 0, prevCloudStatus = 0;

    public int CLOUD_STATUS_NONE = 0;
    public int CLOUD_STATUS_OFF = -1;
    public int CLOUD_STATUS_ON = 1;
    public int CLOUD_STATUS_WORKING = 2;
    public int CLOUD_STATUS_ERROR = -2;

    int TO_UPLOAD = 1;
    int TO_DOWNLOAD = 2;

    int PROGRESS_START = 0;
    int PROGRESS_ERROR = -1;
    int PROGRESS_DONE = 1;

    String savedEmail = "";

    int bDownload = 0;
    int detik = 0;
    String sepCol = "<~@col@~>";
    String sepRow = "<~@row@~>";

    Handler handler;

    boolean bMariUploadNilaiStok = false;

    public static int idxResync = 0;
    boolean bResync = false;

    private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener = new BottomNavigationView.OnNavigationItemSelectedListener() {
        @Override
        public boolean onNavigationItemSelected(MenuItem item) {
            Fragment fragment;
            switch (item.getItemId()) {
                case R.id.mnuItem:
                    fragment = new DaftarBarang();
                    break;
                case R.id.mnuLaporan:
                    fragment = new Laporan();
                    break;
                case R.id.mnuMarketplace:
                    fragment = new Marketplace();
                    break;
                case R.id.mnuNota:
                    fragment = new DaftarNota();
                    break;
                case R.id.mnuSetting:
                    fragment = new Setting();
                    break;
                default:
                    fragment = null;
                    break;
            }
            return loadFragment(fragment);
        }
    };

    //Dijalankan tiap detik: cek download, upload yang tertunda, dan jadwal backup otomatis
    Runnable loopingTask = new Runnable() {
        @Override
        public void run() {
            try {
                detik++;
                if (detik % 60 == 0) {
                    cekPerluDownload();
                }
                // This check runs every 15 ticks. Each flag is cleared as it is read, and any set
                // flag leads to one upload attempt. A flag raised after this pass waits for the
                // next one.
                if (detik % 15 == 0) {
                    boolean bPerluUpload = false;
                    if (bPerluUploadKoreksiHapus) {
                        bPerluUploadKoreksiHapus = false;
                        bPerluUpload = true;
                    }
                    if (bPerluUploadBeli) {
                        bPerluUploadBeli = false;
                        bPerluUpload = true;
                    }
                    if (bPerluUploadBiaya) {
                        bPerluUploadBiaya = false;
                        bPerluUpload = true;
                    }
                    if (bPerluUploadTransfer) {
                        bPerluUploadTransfer = false;
                        bPerluUpload = true;
                    }
                    if (bPerluUploadPelanggan) {
                        bPerluUploadPelanggan = false;
                        bPerluUpload = true;
                    }
                    if (bPerluUploadRekeningToko) {
                        bPerluUploadRekeningToko = false;
                        bPerluUpload = true;
                    }
                    if (bPerluUpload) {
                        CLOUDCekKonek(TO_UPLOAD);
                    }
                }
                // This reset runs before the finally block, so at second 60 the backup check sees
                // detik as 0 and still runs.
                if (detik >= 60) {
                    detik = 0;
                }
            } finally {
                // The next tick is queued before the backup check, so an exception in that check
                // does not stop the loop.
                handler.postDelayed(loopingTask, 1000L);
                // The backup check runs on the first tick after start, then only on ticks where
                // detik is 0 or 30.
                if (bLangsungBackupOtomatis || detik % 30 == 0) {
                    if (AutoBackup_bEnable && !bWorkingDownload && !bWorkingUpload) {
                        Calendar cal = Calendar.getInstance();
                        SimpleDateFormat fmtTanggal = new SimpleDateFormat("yyyy-MM-dd");
                        SimpleDateFormat fmtWaktu = new SimpleDateFormat("HH:mm:ss");
                        // Times are compared as "yyyy-MM-dd HH:mm:ss" strings, whose text order
                        // matches time order, so compareTo is enough.
                        String sekarang = fmtTanggal.format(cal.getTime()) + " " + fmtWaktu.format(cal.getTime());
                        String jadwal1 = fmtTanggal.format(cal.getTime()) + " " + AutoBackup_Jam1;
                        String jadwal2 = fmtTanggal.format(cal.getTime()) + " " + AutoBackup_Jam2;
                        String jadwal3 = fmtTanggal.format(cal.getTime()) + " " + AutoBackup_Jam3;
                        String terakhirBackup = Utils.bacaStringPreferences(MainActivity.this, "TglWktTerakhirBackup");

                        //Backup jika sudah lewat jadwal yang aktif dan backup terakhir sebelum jadwal tersebut
                        boolean bPerluBackup = sekarang.compareTo(jadwal3) >= 0 && AutoBackup_bJam3 && terakhirBackup.compareTo(jadwal3) < 0;
                        if (!bPerluBackup && sekarang.compareTo(jadwal2) >= 0 && AutoBackup_bJam2 && terakhirBackup.compareTo(jadwal2) < 0) {
                            bPerluBackup = true;
                        }
                        if (!bPerluBackup && sekarang.compareTo(jadwal1) >= 0 && AutoBackup_bJam1 && terakhirBackup.compareTo(jadwal1) < 0) {
                            bPerluBackup = true;
                        }
                        if (bPerluBackup) {
                            // Polling stays halted while the backup is pending. The cancel branch
                            // restarts it with startRepeatingTask.
                            stopRepeatingTask();
                            if (AutoBackup_bKonfirmasi) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                                builder.setTitle(getResources().getString(R.string.database_autobackup_konfirmasi_dialog));
                                builder.setItems(new String[]{getResources().getString(R.string.dialog_ok),
                                                getResources().getString(R.string.dialog_batal)},
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                if (which == 0) {
                                                    gDriveExec.requestSignIn(false);
                                                } else if (which == 1) {
                                                    //Batal: anggap sudah backup pada waktu ini
                                                    Calendar calBatal = Calendar.getInstance();
                                                    String tglWkt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(calBatal.getTime());
                                                    Utils.simpanStringPreferences(MainActivity.this, "TglWktTerakhirBackup", tglWkt);
                                                    startRepeatingTask();
                                                }
                                            }
                                        });
                                builder.show();
                            } else {
                                gDriveExec.requestSignIn(false);
                            }
                        }
                    }
                    bLangsungBackupOtomatis = false;
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Utils.pemisahCurrency();
        Utils.BacaSettingUmum(this);

        // Any exception while reading the PIN is ignored, and the main screen then opens without
        // the PIN check.
        try {
            String spin = Utils.getPIN(MainActivity.this);
            // A stored PIN with no PIN login yet this session sends the user to PINLogin and
            // closes this screen.
            if (!spin.isEmpty() && !GlobalVars.LOGIN_PIN) {
                //Sudah diisi PIN-nya, dan butuh login PIN
                GlobalVars.SETTINGLAIN_PAKAIPIN = true;
                GlobalVars.SETTINGLAIN_PIN = spin;
                Intent login = new Intent(MainActivity.this, PINLogin.class);
                startActivity(login);
                finish();
            }
        } catch (Exception e) { }

        setContentView(R.layout.activity_main);

        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });

        mAdView = findViewById(R.id.adView);

        imgCloudOff = (ImageView)findViewById(R.id.imgCloudOff);
        imgCloudOn = (ImageView)findViewById(R.id.imgCloudOn);
        imgCloudWorking = (ImageView)findViewById(R.id.imgCloudWorking);
        imgCloudError = (ImageView)findViewById(R.id.imgCloudError);
        setCloudStatus(CLOUD_STATUS_NONE);
        progressBarBackup = (ProgressBar)findViewById(R.id.progressBarBackup);
        lblBackup = (TextView)findViewById(R.id.lblBackup);

        navigation = (BottomNavigationView) findViewById(R.id.navigation);
        navigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);

        getPemilikUsaha = Utils.BacaSetting(MainActivity.this, "EmailCloud");
        getHakAkses = Utils.BacaSetting(MainActivity.this, "HakAkses");
        getRekeningKasir = Utils.bacaStringPreferences(MainActivity.this, "RekeningKasir");
        //Jika hak akses belum lengkap, isi dengan hak akses default
        if (!getHakAkses.contains("|1|")) {
            String def = "|1||" + GlobalVars.HAKAKSES_PENJUALAN+  "||" + GlobalVars.HAKAKSES_PILIHHARGAJUAL+"|";
            getHakAkses = def;
            Utils.SimpanSetting(MainActivity.this, "HakAkses", def);
        }

        Fragment fragment;
        fragment = new DaftarNota();
        loadFragment(fragment);

        gDriveExec = new GDriveExec(MainActivity.this);

        SQLiteDatabase db = new DBHelper(MainActivity.this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION).getWritableDatabase(); // Buka database untuk pembacaan dan penulisan

        // Perbaiki SubTotal 0 pada nota yang punya item, dihitung ulang dari jumlah harga item
        String[] tabelTrans = {"tbjual", "tbbeli"};
        for (int t=0;t<2;t++) {
            String tabelInduk = tabelTrans[t];
            String querySQL = "SELECT * FROM " + tabelInduk + " tbt " +
                    "WHERE SubTotal=0 " +
                    "  AND Tanggal>'" + GlobalVars.TGLBAHEULA + "' " +
                    "  AND EXISTS (SELECT _no FROM "+tabelInduk+"item tbitem WHERE tbitem._no=tbt._no)";
            Cursor cursor = db.rawQuery(querySQL, null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    String noNota = cursor.getString(cursor.getColumnIndexOrThrow("_no"));
                    db.execSQL("UPDATE "+tabelInduk+" SET SubTotal=(SELECT IFNULL(SUM(JumlahHarga),0) " +
                            "              FROM "+tabelInduk+"item " +
                            "              WHERE _no="+tabelInduk+"._no " +
                            "                AND _no='"+noNota+"')" +
                            " WHERE EXISTS (SELECT IFNULL(SUM(JumlahHarga),0) " +
                            "              FROM "+tabelInduk+"item " +
                            "              WHERE _no="+tabelInduk+"._no " +
                            "                AND _no='"+noNota+"')" +
                            "   AND _no='"+noNota+"'");
                    Utils.updateTotalNota(MainActivity.this, tabelInduk, noNota, false);
                } while (cursor.moveToNext());
            }
            if (cursor != null) {
                cursor.close();
            }
        }

        //Ada yang IDExim kosong, isi ulang
        for (int t=0;t<2;t++) {
            String tabelInduk = tabelTrans[t];
            Cursor cursor = db.rawQuery("SELECT * FROM "+tabelInduk+" WHERE IDExim='' AND Tanggal>'"+GlobalVars.TGLBAHEULA+"'", null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    String noNota = cursor.getString(cursor.getColumnIndexOrThrow("_no"));
                    String tanggal = cursor.getString(cursor.getColumnIndexOrThrow("Tanggal"));
                    String waktu = cursor.getString(cursor.getColumnIndexOrThrow("Waktu"));
                    String nama = cursor.getString(cursor.getColumnIndexOrThrow("Nama"));
                    String strNamaDatabase = Utils.getTglWktEXIM() + Utils.md5(tanggal + waktu + nama);

                    db.execSQL("UPDATE "+tabelInduk+" SET IDExim='"+strNamaDatabase+"' WHERE _no='"+noNota+"'");
                    Utils.updateTotalNota(MainActivity.this, tabelInduk, noNota, false);
                } while (cursor.moveToNext());
            }
            if (cursor != null) {
                cursor.close();
            }
        }

        //Hapus satu nota dari tiap IDExim yang duplikat
        try {
            Cursor ccc = db.rawQuery("SELECT * FROM (SELECT COUNT(_no) jum, IDExim FROM tbjual GROUP BY IDExim ORDER BY Tanggal DESC) ttt WHERE jum>1", null);
            if (ccc != null && ccc.moveToFirst()) {
                do {
                    String idExim = ccc.getString(ccc.getColumnIndexOrThrow("IDExim"));
                    Cursor xcc = db.rawQuery("SELECT _no FROM tbjual WHERE IDExim='"+idExim+"'", null);
                    if (xcc != null && xcc.moveToFirst()) {
                        String _no = xcc.getString(xcc.getColumnIndexOrThrow("_no"));
                        // The matching payment rows in tbjualbayar are removed together with the
                        // note.
                        db.execSQL("DELETE FROM tbjual WHERE _no='" + _no + "'");
                        db.execSQL("DELETE FROM tbjualbayar WHERE _no='" + _no + "'");
                    }
                    if (xcc != null) { xcc.close(); }
                } while (ccc.moveToNext());
            }
            if (ccc != null) { ccc.close(); }
        } catch (Exception e) { }
        try {
            Cursor ccc = db.rawQuery("SELECT * FROM (SELECT COUNT(_no) jum, IDExim FROM tbbeli GROUP BY IDExim ORDER BY Tanggal DESC) ttt WHERE jum>1", null);
            if (ccc != null && ccc.moveToFirst()) {
                do {
                    String idExim = ccc.getString(ccc.getColumnIndexOrThrow("IDExim"));
                    Cursor xcc = db.rawQuery("SELECT _no FROM tbbeli WHERE IDExim='"+idExim+"'", null);
                    if (xcc != null && xcc.moveToFirst()) {
                        String _no = xcc.getString(xcc.getColumnIndexOrThrow("_no"));
                        db.execSQL("DELETE FROM tbbeli WHERE _no='" + _no + "'");
                        db.execSQL("DELETE FROM tbbelibayar WHERE _no='" + _no + "'");
                    }
                    if (xcc != null) { xcc.close(); }
                } while (ccc.moveToNext());
            }
            if (ccc != null) { ccc.close(); }
        } catch (Exception e) { }
        try {
            Cursor ccc = db.rawQuery("SELECT * FROM (SELECT COUNT(_no) jum, IDExim FROM tbbiaya GROUP BY IDExim ORDER BY Tanggal DESC) ttt WHERE jum>1", null);
            if (ccc != null && ccc.moveToFirst()) {
                do {
                    String idExim = ccc.getString(ccc.getColumnIndexOrThrow("IDExim"));
                    Cursor xcc = db.rawQuery("SELECT _no FROM tbbiaya WHERE IDExim='"+idExim+"'", null);
                    if (xcc != null && xcc.moveToFirst()) {
                        String _no = xcc.getString(xcc.getColumnIndexOrThrow("_no"));
                        // Only the tbbiaya row is removed here. No payment table is touched for
                        // costs.
                        db.execSQL("DELETE FROM tbbiaya WHERE _no='" + _no + "'");
                    }
                    if (xcc != null) { xcc.close(); }
                } while (ccc.moveToNext());
            }
            if (ccc != null) { ccc.close(); }
        } catch (Exception e) { }


        // Only the first settings row is read. With no row, the AutoBackup_ statics keep their
        // previous values.
        Cursor c = db.rawQuery("SELECT * FROM tbbackupsetting", null);
        if (c != null && c.moveToFirst()) {
            AutoBackup_bEnable = c.getInt(c.getColumnIndexOrThrow("bEnable")) == 1;
            AutoBackup_bJam1 = c.getInt(c.getColumnIndexOrThrow("bJam1")) == 1;
            AutoBackup_bJam2 = c.getInt(c.getColumnIndexOrThrow("bJam2")) == 1;
            AutoBackup_bJam3 = c.getInt(c.getColumnIndexOrThrow("bJam3")) == 1;
            // Stored times get ":00" appended so they match the HH:mm:ss part of the schedule
            // strings. For example, 08:30 becomes 08:30:00.
            AutoBackup_Jam1 = c.getString(c.getColumnIndexOrThrow("Jam1"))+":00";
            AutoBackup_Jam2 = c.getString(c.getColumnIndexOrThrow("Jam2"))+":00";
            AutoBackup_Jam3 = c.getString(c.getColumnIndexOrThrow("Jam3"))+":00";
            AutoBackup_SimpanHari = c.getInt(c.getColumnIndexOrThrow("SimpanHari"));
            AutoBackup_bKonfirmasi = c.getInt(c.getColumnIndexOrThrow("bKonfirmasi")) == 1;
        }
        if (c!=null) { c.close(); }

        // Cloud work flags are statics. They are reset here so that a recreated activity does not
        // start out marked as busy or paused.
        bWorkingUpload = false;
        bWorkingDownload = false;
        bPauseCloud = false;

        imgCloudOn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A manual sync needs a non-empty FirebaseId. Without one the tap does nothing.
                if ((!NotificationConfig.FirebaseId.isEmpty())) {
                    Utils.SimpanSetting(MainActivity.this, "bDownload", "1");
                    goUploadDownload();

                    // hitungLRMAUntukNilaiStok is only called while bMariUploadNilaiStok is false.
                    if (!bMariUploadNilaiStok) {
                        hitungLRMAUntukNilaiStok();
                    }
                }
            }
        });
        imgCloudOff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ((!NotificationConfig.FirebaseId.isEmpty())) {
                    Utils.SimpanSetting(MainActivity.this, "bDownload", "1");
                    goUploadDownload();

                    if (!bMariUploadNilaiStok) {
                        hitungLRMAUntukNilaiStok();
                    }
                }
            }
        });
        // A long press opens the resync dialog. Confirming it stores the chosen index in idxResync
        // and starts a sync with bResync set.
        imgCloudOn.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                Utils.CloudResync(MainActivity.this, new Utils.InterfaceCloudResync() {
                    @Override
                    public void onclickOK(int _idxResync) {
                        bResync = true;
                        idxResync = _idxResync;
                        goUploadDownload();
                    }
                });
                // Returning false leaves the long press unconsumed, so releasing it can also fire
                // the click listener above.
                return false;
            }
        });

        // Only the stored value "1" counts as an earlier cloud sync.
        bPernahKonekCLOUD = Utils.BacaSetting(MainActivity.this, "LastSinkronOnline").equals("1");

        //Hapus dulu
        try {
            db.execSQL("DELETE FROM tbupdatestokmp");
            db.execSQL("DELETE FROM tbupdatehargajualmp");
        } catch (Exception e) { }

        if (GlobalVars.SETTINGLAIN_FITURMARKETPLACE) {
            //Untuk membaca setting Marketplace yang aktif
            try {
                Cursor cursor = db.rawQuery("SELECT * FROM tbmarketplace", null);
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        String platform = cursor.getString(cursor.getColumnIndexOrThrow("Platform"));
                        String mKey = cursor.getString(cursor.getColumnIndexOrThrow("mKey"));
                        String mValue = cursor.getString(cursor.getColumnIndexOrThrow("mValue"));

                        // Status "P" marks a platform active. Shopee also counts as active when a
                        // non-empty ShopID is stored.
                        if (mKey.equals("Status") && mValue.equals("P")) {
                            //P: Aktif
                            if (!GlobalVars.MP_Aktif.contains("|" + platform + "|")) {
                                GlobalVars.MP_Aktif.add("|" + platform + "|");
                            }
                        } else {
                            if (platform.equals(GlobalVars.MP_Shopee)) {
                                if (mKey.equals("ShopID") && !mValue.isEmpty()) {
                                    if (!GlobalVars.MP_Aktif.contains("|" + platform + "|")) {
                                        GlobalVars.MP_Aktif.add("|"+platform + "|");
                                    }
                                }
                            }
                        }
                    } while (cursor.moveToNext());
                }

                if (cursor != null) {
                    cursor.close();
                }
            } catch (Exception e) {
                Log.e("MainActivity", "_mp_ ERR: "+e.getMessage());
            }
        }

    }

}

/*
 * Hosts the bottom-navigation fragments and keeps the local SQLite records (sales, purchases,
 * expenses, transfers, stock corrections, customer and store-account changes) in sync with one
 * cloud endpoint, and runs scheduled Google Drive backups. A one-second Handler loop (loopingTask)
 * polls for queued downloads and uploads and for backup times. The loop, goUploadDownload and the
 * cloud icons all go through CLOUDCekKonek, whose BACKGROUNDCLOUD_CekKonek task verifies the
 * account and then starts BACKGROUNDCLOUD_Upload or BACKGROUNDCLOUD_Download. Uploads send rows
 * with bUpload=0 and mark them 1 on an "OK" reply. Downloads fetch a list, fetch each entry, apply
 * it through a Parsing* method and confirm it back to the server. Static flags shared with other
 * screens decide when runs start and keep two uploads or two downloads from overlapping.
 */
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
import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import androidx.annotation.NonNull;
import com.dorvaza.enota.gdrive.GDriveFileHolder;
import com.dorvaza.enota.gdrive.GDriveHelper;
import com.dorvaza.enota.inapp.BillingHelper;
import com.dorvaza.enota.lrma.LRMA;
import com.dorvaza.enota.lrma.StrukturJual;
import com.dorvaza.enota.mod.CoroutinesAsyncTask;
import com.dorvaza.enota.notification.NotificationUtils;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import android.app.Activity;
import com.dorvaza.enota.mod.HTTPConn;
import java.util.HashMap;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import android.content.ContentValues;
import android.app.ActionBar;
import android.os.Build;
import android.view.LayoutInflater;
import android.widget.PopupWindow;
import com.google.android.gms.ads.AdRequest;

public class MainActivity extends AppCompatActivity implements BillingInterface{
    BottomNavigationView navigation;

    GDriveExec gDriveExec;

    /**
     * Branch code taken from the fourth field of a successful connection reply, or the first field
     * of an error reply. When it is non-empty, the branch feature is switched on and onPostExecute
     * of BACKGROUNDCLOUD_CekKonek looks up the marketplace stock branch.
     */
    public static String strKodeCabang = "";

    /**
     * Set once the demo-mode banner has been requested, so tampilBanner loads the ad at most once
     * for this activity instance.
     */
    boolean bBannerLoaded = false;
    /**
     * Becomes true after the first connection check finishes, or when no account is configured.
     * onResume shows the banner only after that point, so the first banner decision waits for the
     * check.
     */
    boolean bSudahCekKonek = false;
    /**
     * True when the stored setting LastSinkronOnline is "1"; read once in onCreate.
     */
    public static boolean bPernahKonekCLOUD;
    /**
     * Owner email and access-rights string. Both start from stored settings and are overwritten by
     * the fields of every connection reply. Access rights are a list of codes each wrapped in
     * bars, e.g. "|1||x|", and are tested with contains("|code|").
     */
    public static String getPemilikUsaha = "", getHakAkses = "";
    public static String getRekeningKasir = ""; //Rekening yang dipilih sebagai kas-bank default proses penjualan, pembelian, bayar biaya, dsbnya.
    /**
     * Subscription type from the fifth field of a successful connection reply. While non-empty,
     * onResume shows the cloud icon as on without starting a new check.
     */
    public static String sAdaKonekCloud_TipeLangganan = "";
    /**
     * bWorkingUpload and bWorkingDownload are true while the matching task runs, and CLOUDCekKonek
     * refuses a second run of the same kind. bPauseCloud hides every cloud icon and blocks all
     * checks. bSedangTampilPanelHapus holds back queued downloads. bWarningOverlimitUser records
     * an over-limit reply.
     */
    public static boolean bFirstConnect, bWarningOverlimitUser, bWorkingUpload, bWorkingDownload, bPauseCloud, bSedangTampilPanelHapus;
    public static boolean bRefreshKarenaUbahUsername;
    /**
     * The download flags are reset at the start of each download run and set when the matching
     * step confirmed at least one entry. bUploadKonversiSatuan is a one-shot request that the next
     * upload run consumes.
     */
    public static boolean bAdaDownloadBeli, bAdaDownloadBiaya, bAdaDownloadTransfer, bAdaDownloadPelanggan, bAdaDownloadRekeningToko, bUploadKonversiSatuan;
    boolean bBelumLoadFragment = true;

    /**
     * Auto-backup settings, loaded from the first row of tbbackupsetting in onCreate. The Jam
     * strings hold "HH:mm" plus an appended ":00", and the bJam flags switch each of the three
     * daily slots on or off.
     */
    public static boolean AutoBackup_bEnable, AutoBackup_bKonfirmasi, AutoBackup_bJam1, AutoBackup_bJam2, AutoBackup_bJam3;
    /**
     * Number of days of Drive backups to keep. After a backup, files whose name date is on or
     * before today minus this many days are deleted.
     */
    public static int AutoBackup_SimpanHari = 0;
    public static String AutoBackup_Jam1 = "", AutoBackup_Jam2 = "", AutoBackup_Jam3 = "";
    /**
     * Makes the very first loop tick check the backup schedule, instead of waiting for a tick that
     * is a multiple of 30. It is cleared after that first check.
     */
    boolean bLangsungBackupOtomatis = true;

    /**
     * Raised by other screens when local changes wait to be sent. The loop's 15-tick check clears
     * all of them and starts a single upload run, which sends every pending table.
     */
    public static boolean bPerluUploadKoreksiHapus, bPerluUploadBeli, bPerluUploadBiaya, bPerluUploadTransfer, bPerluUploadPelanggan, bPerluUploadRekeningToko;
    public static boolean bIngatPasswd, bIngatPasswd_UbahJumlahHarga_Tetap;
    /**
     * One-shot upload requests. goUploadDownload starts an upload when either is set, and the
     * upload run sends the data and clears the flag.
     */
    public static boolean bUploadTokoSaya, bUploadLokalisasi=false;
    public static boolean bTampilHintBackupDatabase = true, bTampilHintSyncItem = true;
    /**
     * Limits the fallback read of the stored marketplace branch to once per activity after a
     * failed connection check.
     */
    boolean sudahCekMarketplaceKodeGudang = false;

    TextView lblBackup;
    AdView mAdView;
    ProgressBar progressBarBackup;

    /**
     * The fragment currently shown, cast in loadFragment. The download task calls BacaData on it
     * when it finishes, so the visible list reloads.
     */
    Utils.InterfaceFragmentMainActivity interfaceFragmentMainActivity;

    /**
     * setCloudStatus shows exactly one of these for each known status, or none.
     */
    ImageView imgCloudOn, imgCloudOff, imgCloudWorking, imgCloudError;

    /**
     * The last value passed to setCloudStatus. It is stored even while bPauseCloud hides the
     * icons.
     */
    public int cloudStatus = 0, prevCloudStatus = 0;

    /**
     * NONE means no account is configured. OFF means the connection check failed. WORKING means a
     * request is in progress. ERROR means the last entry failed. ON covers a successful check and
     * finished runs.
     */
    public int CLOUD_STATUS_NONE = 0;
    public int CLOUD_STATUS_OFF = -1;
    public int CLOUD_STATUS_ON = 1;
    public int CLOUD_STATUS_WORKING = 2;
    public int CLOUD_STATUS_ERROR = -2;

    int TO_UPLOAD = 1;
    int TO_DOWNLOAD = 2;

    /**
     * Codes given to letPublishProgress. START shows the working icon, ERROR shows the error icon,
     * and DONE (or any other value) shows the on icon.
     */
    int PROGRESS_START = 0;
    int PROGRESS_ERROR = -1;
    int PROGRESS_DONE = 1;

    /**
     * Read from the "Email" setting in CLOUDCekKonek just before each check, and sent with every
     * cloud request of the run that follows.
     */
    String savedEmail = "";

    int bDownload = 0;
    /**
     * Tick counter for loopingTask. It runs 1 to 60 and is reset to 0 on tick 60.
     */
    int detik = 0;
    /**
     * Column and row separators of the sync text format. The static upload methods write the same
     * literal strings, because they cannot reach these instance fields.
     */
    String sepCol = "<~@col@~>";
    String sepRow = "<~@row@~>";

    /**
     * Created in the Firebase token callback. It must exist before startRepeatingTask or
     * stopRepeatingTask is called.
     */
    Handler handler;

    /**
     * True from the end of an LRMA run until UploadNilaiStok sends the stock value. While it is
     * true, cloud-icon taps do not start another LRMA, and goUploadDownload requests an upload.
     */
    boolean bMariUploadNilaiStok = false;

    /**
     * Resync choice from the dialog opened by a long press on the cloud icon. It is static so the
     * static RequestResync can send it.
     */
    public static int idxResync = 0;
    /**
     * A resync waits to be sent. The upload run sends it, and the upload task's onPostExecute
     * clears the flag and queues a download.
     */
    boolean bResync = false;

    /**
     * Each tap builds a new fragment for the chosen item and passes it to loadFragment, which also
     * runs goUploadDownload. An unknown id gives null, and returning false leaves the tapped item
     * unselected.
     */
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
        // Every pass re-posts itself one second later from the finally block, so the chain
        // continues until stopRepeatingTask removes the pending post.
        @Override
        public void run() {
            try {
                // With detik running 1..60, the download check fires on tick 60 (60 % 60 == 0),
                // and the counter is reset to 0 further down, so the next pass is tick 1 again.
                detik++;
                if (detik % 60 == 0) {
                    cekPerluDownload();
                }
                // Runs on ticks 15, 30, 45 and 60. All raised flags are cleared together and a
                // single CLOUDCekKonek(TO_UPLOAD) call follows, because one upload run sends every
                // pending table.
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
                if (detik >= 60) {
                    detik = 0;
                }
            } finally {
                // The next tick is posted before the backup check. A throw in the try body
                // therefore does not stop the loop, and stopRepeatingTask below can still remove
                // this post when a backup starts.
                handler.postDelayed(loopingTask, 1000L);
                // Checked on the first tick of this activity and then when detik is a multiple of
                // 30. Because detik was reset to 0 on tick 60, that means ticks 30 and 60.
                if (bLangsungBackupOtomatis || detik % 30 == 0) {
                    // No backup is started while a cloud upload or download is running; the check
                    // simply repeats 30 ticks later.
                    if (AutoBackup_bEnable && !bWorkingDownload && !bWorkingUpload) {
                        Calendar cal = Calendar.getInstance();
                        SimpleDateFormat fmtTanggal = new SimpleDateFormat("yyyy-MM-dd");
                        SimpleDateFormat fmtWaktu = new SimpleDateFormat("HH:mm:ss");
                        // Times are compared as "yyyy-MM-dd HH:mm:ss" strings, whose text order
                        // equals time order. With today D and Jam1 "08:00:00", at 08:00:05
                        // sekarang is "D 08:00:05" ≥ jadwal1. A last backup at "D 07:30:00", or on
                        // any earlier day, is below jadwal1, so a backup is due.
                        String sekarang = fmtTanggal.format(cal.getTime()) + " " + fmtWaktu.format(cal.getTime());
                        String jadwal1 = fmtTanggal.format(cal.getTime()) + " " + AutoBackup_Jam1;
                        String jadwal2 = fmtTanggal.format(cal.getTime()) + " " + AutoBackup_Jam2;
                        String jadwal3 = fmtTanggal.format(cal.getTime()) + " " + AutoBackup_Jam3;
                        String terakhirBackup = Utils.bacaStringPreferences(MainActivity.this, "TglWktTerakhirBackup");

                        //Backup jika sudah lewat jadwal yang aktif dan backup terakhir sebelum jadwal tersebut
                        boolean bPerluBackup = sekarang.compareTo(jadwal3) >= 0 && AutoBackup_bJam3 && terakhirBackup.compareTo(jadwal3) < 0;
                        // Slots are tried from the latest. One passed slot without a later backup
                        // is enough, and the single backup then covers earlier slots too, because
                        // its stored time is later than all of them.
                        if (!bPerluBackup && sekarang.compareTo(jadwal2) >= 0 && AutoBackup_bJam2 && terakhirBackup.compareTo(jadwal2) < 0) {
                            bPerluBackup = true;
                        }
                        if (!bPerluBackup && sekarang.compareTo(jadwal1) >= 0 && AutoBackup_bJam1 && terakhirBackup.compareTo(jadwal1) < 0) {
                            bPerluBackup = true;
                        }
                        if (bPerluBackup) {
                            // The loop stays stopped while the dialog or the sign-in is open, so
                            // the schedule is not checked again until the backup ends or the user
                            // declines.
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
                                                    // The backup itself runs from onActivityResult once
                                                    // the sign-in result arrives, and that path restarts
                                                    // the loop.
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
                                // Dismissing the dialog without choosing restarts the loop but
                                // stores no time, so the same slot asks again at the next check.
                                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        startRepeatingTask();
                                    }
                                });
                                builder.show();
                            } else {
                                gDriveExec.requestSignIn(false);
                            }
                        }
                    }
                    // From here on the schedule is checked only on ticks that are multiples of 30.
                    bLangsungBackupOtomatis = false;
                }
            }
        }
    };

    /**
     * Sets up the screen in this order: settings and the PIN gate, layout and ads, the cloud icons
     * and navigation, access rights and the first fragment, one-time database repairs, backup
     * settings, icon listeners and marketplace flags. The repairs run on every creation, so they
     * must stay idempotent.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Utils.pemisahCurrency();
        Utils.BacaSettingUmum(this);

        try {
            // A stored PIN while GlobalVars.LOGIN_PIN is still false opens PINLogin and finishes
            // this activity. Any exception while reading the PIN skips the gate entirely.
            String spin = Utils.getPIN(MainActivity.this);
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

        // Initialises the Google Mobile Ads SDK with an empty completion listener. The banner is
        // requested later, and only in demo mode, by tampilBanner.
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
        // Every cloud icon stays hidden until a connection check reports a status.
        setCloudStatus(CLOUD_STATUS_NONE);
        progressBarBackup = (ProgressBar)findViewById(R.id.progressBarBackup);
        lblBackup = (TextView)findViewById(R.id.lblBackup);

        navigation = (BottomNavigationView) findViewById(R.id.navigation);
        navigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);

        getPemilikUsaha = Utils.BacaSetting(MainActivity.this, "EmailCloud");
        getHakAkses = Utils.BacaSetting(MainActivity.this, "HakAkses");
        // The cashier account comes from preferences, while owner and access rights come from
        // settings. BACKGROUNDCLOUD_CekKonek later overwrites all three from the server reply.
        getRekeningKasir = Utils.bacaStringPreferences(MainActivity.this, "RekeningKasir");
        //Jika hak akses belum lengkap, isi dengan hak akses default
        if (!getHakAkses.contains("|1|")) {
            // The default access string always contains "|1|", so once it is saved this branch is
            // skipped on later launches.
            String def = "|1||" + GlobalVars.HAKAKSES_PENJUALAN+  "||" + GlobalVars.HAKAKSES_PILIHHARGAJUAL+"|";
            getHakAkses = def;
            Utils.SimpanSetting(MainActivity.this, "HakAkses", def);
        }

        Fragment fragment;
        fragment = new DaftarNota();
        // DaftarNota is the opening fragment. loadFragment also calls goUploadDownload at this
        // point.
        loadFragment(fragment);

        // Needed by the loop's backup branch and by onActivityResult.
        gDriveExec = new GDriveExec(MainActivity.this);

        SQLiteDatabase db = new DBHelper(MainActivity.this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION).getWritableDatabase(); // Buka database untuk pembacaan dan penulisan

        // Perbaiki SubTotal 0 pada nota yang punya item, dihitung ulang dari jumlah harga item
        String[] tabelTrans = {"tbjual", "tbbeli"};
        // Example: a note with items whose JumlahHarga is 10000 and 5000 but whose SubTotal is 0
        // gets SubTotal 15000, and then Utils.updateTotalNota runs for that note. Notes dated on
        // or before GlobalVars.TGLBAHEULA, and notes with no items, are left alone.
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
                    // A SUM without GROUP BY always returns one row, so the EXISTS test always
                    // holds and only the _no condition limits the update. IFNULL turns a sum over
                    // no rows into 0.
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
                    // The new IDExim is Utils.getTglWktEXIM() followed by the Utils.md5 value of
                    // date, time and customer name, joined with no separator.
                    // Utils.updateTotalNota is then called for the note.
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
            // For each IDExim that appears on more than one row, the first row returned by the
            // second query is deleted together with its payment rows. Three rows sharing an IDExim
            // therefore drop to two on this launch and to one on the next.
            Cursor ccc = db.rawQuery("SELECT * FROM (SELECT COUNT(_no) jum, IDExim FROM tbjual GROUP BY IDExim ORDER BY Tanggal DESC) ttt WHERE jum>1", null);
            if (ccc != null && ccc.moveToFirst()) {
                do {
                    String idExim = ccc.getString(ccc.getColumnIndexOrThrow("IDExim"));
                    Cursor xcc = db.rawQuery("SELECT _no FROM tbjual WHERE IDExim='"+idExim+"'", null);
                    if (xcc != null && xcc.moveToFirst()) {
                        String _no = xcc.getString(xcc.getColumnIndexOrThrow("_no"));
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
            // Expenses have no payment table, so only the expense row is deleted.
            Cursor ccc = db.rawQuery("SELECT * FROM (SELECT COUNT(_no) jum, IDExim FROM tbbiaya GROUP BY IDExim ORDER BY Tanggal DESC) ttt WHERE jum>1", null);
            if (ccc != null && ccc.moveToFirst()) {
                do {
                    String idExim = ccc.getString(ccc.getColumnIndexOrThrow("IDExim"));
                    Cursor xcc = db.rawQuery("SELECT _no FROM tbbiaya WHERE IDExim='"+idExim+"'", null);
                    if (xcc != null && xcc.moveToFirst()) {
                        String _no = xcc.getString(xcc.getColumnIndexOrThrow("_no"));
                        db.execSQL("DELETE FROM tbbiaya WHERE _no='" + _no + "'");
                    }
                    if (xcc != null) { xcc.close(); }
                } while (ccc.moveToNext());
            }
            if (ccc != null) { ccc.close(); }
        } catch (Exception e) { }


        // Only the first row of tbbackupsetting is read. Without a row, the AutoBackup fields keep
        // their current static values.
        Cursor c = db.rawQuery("SELECT * FROM tbbackupsetting", null);
        if (c != null && c.moveToFirst()) {
            AutoBackup_bEnable = c.getInt(c.getColumnIndexOrThrow("bEnable")) == 1;
            AutoBackup_bJam1 = c.getInt(c.getColumnIndexOrThrow("bJam1")) == 1;
            AutoBackup_bJam2 = c.getInt(c.getColumnIndexOrThrow("bJam2")) == 1;
            AutoBackup_bJam3 = c.getInt(c.getColumnIndexOrThrow("bJam3")) == 1;
            // The appended ":00" turns a stored "08:00" into "08:00:00", the form loopingTask
            // compares against "yyyy-MM-dd HH:mm:ss" strings.
            AutoBackup_Jam1 = c.getString(c.getColumnIndexOrThrow("Jam1"))+":00";
            AutoBackup_Jam2 = c.getString(c.getColumnIndexOrThrow("Jam2"))+":00";
            AutoBackup_Jam3 = c.getString(c.getColumnIndexOrThrow("Jam3"))+":00";
            AutoBackup_SimpanHari = c.getInt(c.getColumnIndexOrThrow("SimpanHari"));
            AutoBackup_bKonfirmasi = c.getInt(c.getColumnIndexOrThrow("bKonfirmasi")) == 1;
        }
        if (c!=null) { c.close(); }

        // Static fields live as long as the process, so a run cut off under an earlier instance
        // would otherwise leave these flags set and block later runs.
        bWorkingUpload = false;
        bWorkingDownload = false;
        bPauseCloud = false;

        imgCloudOn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a Firebase id no cloud action starts. The id is fetched in
                // getFirebaseIDAndShowNotifLangganan.
                if ((!NotificationConfig.FirebaseId.isEmpty())) {
                    // Setting "bDownload" to "1" makes the cekPerluDownload call at the end of
                    // goUploadDownload start a download on this tap.
                    Utils.SimpanSetting(MainActivity.this, "bDownload", "1");
                    goUploadDownload();

                    // Starts a stock-value computation only when none is already waiting to be
                    // uploaded. Its completion sets bMariUploadNilaiStok and starts the upload.
                    if (!bMariUploadNilaiStok) {
                        hitungLRMAUntukNilaiStok();
                    }
                }
            }
        });
        // The off icon runs the same manual sync, so tapping it also retries a failed connection.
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
        imgCloudOn.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // The resync dialog returns the chosen index. goUploadDownload then sees bResync
                // and starts an upload, which sends RequestResync; after that run a download is
                // queued.
                Utils.CloudResync(MainActivity.this, new Utils.InterfaceCloudResync() {
                    @Override
                    public void onclickOK(int _idxResync) {
                        bResync = true;
                        idxResync = _idxResync;
                        goUploadDownload();
                    }
                });
                // Returning false leaves the long press unconsumed, so Android may also deliver
                // the normal click when the finger lifts.
                return false;
            }
        });

        bPernahKonekCLOUD = Utils.BacaSetting(MainActivity.this, "LastSinkronOnline").equals("1");

        //Hapus dulu
        try {
            // The marketplace stock and price update queues are emptied on every creation.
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

                        // A platform counts as active when its Status value is "P", or, for one
                        // platform constant from GlobalVars, when it has a non-empty ShopID.
                        // Entries are stored as "|platform|", and the contains check keeps each
                        // one at most once.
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

    /**
     * Runs UploadNilaiStok as a background task. Every other callback is empty, so this task
     * changes no icon and reports nothing.
     */
    class BACKGROUNDCLOUD_UploadNilaiStok extends CoroutinesAsyncTask<String, String, String> {

        int iOK = 0;
        int iProgress = 0;
        BACKGROUNDCLOUD_Download bg;

        @Override
        public void onPreExecute() {
        }

        @Override
        public String doInBackground(String... strings) {
            // UploadNilaiStok returns at once unless bMariUploadNilaiStok is still true. If an
            // upload run has already sent the value, this sends nothing.
            UploadNilaiStok(MainActivity.this);
            return null;
        }

        @Override
        public void onProgressUpdate(String... values) {
        }

        @Override
        public void onPostExecute(String result) {
        }

        public void letPublishProgress(int iProgress) {
        }
    }

    /**
     * Runs LRMA over the whole date range from GlobalVars.TGLBAHEULA to "9999-12-31"; the result
     * list is not read here. Completion marks the stock value as ready and starts the task that
     * uploads it.
     */
    private void hitungLRMAUntukNilaiStok() {
        LRMA lrma = new LRMA(this, GlobalVars.TGLBAHEULA, "9999-12-31", false, new LRMA.InterfaceLRMA() {
            @Override
            public void OnCompleted(ArrayList<StrukturJual> arrayListLaba) {
                bMariUploadNilaiStok = true;
                BACKGROUNDCLOUD_UploadNilaiStok bg = new BACKGROUNDCLOUD_UploadNilaiStok();
                bg.execute();
            }
        });
        lrma.execute();
    }

    /**
     * On each return to the screen: runs the marketplace task chain or hides its menu item, checks
     * billing, refreshes the cloud status, starts a sync when the Firebase id is known, and shows
     * the banner if a connection check has already run.
     */
    @Override
    public void onResume() {
        super.onResume();

        if(GlobalVars.SETTINGLAIN_FITURMARKETPLACE) {
            // Menu item index 2 is shown or hidden with the marketplace feature.
            navigation.getMenu().getItem(2).setVisible(true);

            // The marketplace tasks run as a chain. The price update starts in the stock update's
            // onDone, and the settlement check in the price update's onDone, whatever status the
            // earlier task reports.
            Utils.BACKGROUNDCLOUD_UpdateStok backgroundCloud_updateStok = new Utils.BACKGROUNDCLOUD_UpdateStok(this, new Utils.InterfaceDone() {
                @Override
                public void onDone(String status, String msg, String fdata) {

                    Utils.BACKGROUNDCLOUD_UpdateHargaJual backgroundCloud_updateHargaJual = new Utils.BACKGROUNDCLOUD_UpdateHargaJual(MainActivity.this, new Utils.InterfaceDone() {
                        @Override
                        public void onDone(String status, String msg, String fdata) {
                            try {

                                DBHelper dbHelper = new DBHelper(getApplicationContext(), GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
                                SQLiteDatabase db = dbHelper.getWritableDatabase();

                                String _platform = GlobalVars.MP_Toped;
                                // CekLunas holds a yyyy-MM-dd start date for the settlement
                                // history, and "9999-12-31" means nothing is pending. A value that
                                // does not parse throws ParseException, and the empty catch skips
                                // the check.
                                String sql = "SELECT mValue FROM tbmarketplace WHERE Platform='" + _platform + "' AND mKey='CekLunas'";
                                Cursor c = db.rawQuery(sql, null);
                                if(c != null && c.moveToFirst()) {

                                    String LUNASDATE = c.getString(c.getColumnIndexOrThrow("mValue"));

                                    SimpleDateFormat dtSimpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                                    Date actualDate = dtSimpleDateFormat.parse(LUNASDATE);
                                    Calendar calendar = Calendar.getInstance();
                                    calendar.setTime(actualDate);

                                    if(!LUNASDATE.equals("9999-12-31")) {

                                        // Only an "OK" status resets CekLunas to "9999-12-31". A
                                        // failed fetch keeps the date, so the next resume tries
                                        // again.
                                        Utils.BACKGROUNDCLOUD_GetSaldoHistory backgroundCloudGetSaldoHistory = new Utils.BACKGROUNDCLOUD_GetSaldoHistory(MainActivity.this, _platform, calendar, 1, new Utils.InterfaceDone() {
                                            @Override
                                            public void onDone(String status, String msg, String fdata) {
                                                if(status.equals("OK")) {
                                                    db.execSQL("UPDATE tbmarketplace SET mValue='9999-12-31' WHERE Platform='" + _platform + "' AND mKey='CekLunas'");
                                                }
                                            }
                                        });
                                        backgroundCloudGetSaldoHistory.execute();
                                    }
                                }

                                if(c != null)
                                    c.close();
                            } catch(Exception ex) {
                            }
                        }
                    });
                    backgroundCloud_updateHargaJual.execute();
                }
            });
            backgroundCloud_updateStok.execute();
        } else {
            // Without the marketplace feature, the menu item at index 2 is hidden.
            navigation.getMenu().getItem(2).setVisible(false);
        }

        // Refreshes the subscription state first; this can also start the Firebase token fetch
        // that the sync calls below depend on.
        cekBilling();

        // A subscription type from an earlier successful check shows the icon as on without a new
        // request. Otherwise CLOUDCekKonek(0) verifies the account without transferring anything.
        if(!sAdaKonekCloud_TipeLangganan.isEmpty()) {
            setCloudStatus(CLOUD_STATUS_ON);
        } else {
            CLOUDCekKonek(0);
        }

        // Without a Firebase id no sync starts here; the token callback starts the first upload
        // check later.
        if(!NotificationConfig.FirebaseId.isEmpty())
            goUploadDownload();

        if(bSudahCekKonek)
            tampilBanner();
    }

    /**
     * Starts an upload when the first of the eleven tables below with a bUpload=0 row is found, or
     * when a one-shot upload flag is set. Otherwise a pending first connect runs a plain check. It
     * always ends with cekPerluDownload, so a queued download can start alongside the upload.
     */
    public void goUploadDownload() {

        boolean bPerluUploadDownload = false;

        DBHelper dbHelper = new DBHelper(this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        String sql = "SELECT * FROM tbjual WHERE bUpload=0";
        Cursor c = db.rawQuery(sql, null);
        if (c != null && c.moveToFirst()) {
            bPerluUploadDownload = true;
        }
        if(c != null) {
            c.close();
        }

        // Each later table is queried only while nothing has been found, so the search stops at
        // the first table with unsent rows.
        if(!bPerluUploadDownload) {
            sql = "SELECT * FROM tbbeli WHERE bUpload=0";
            c = db.rawQuery(sql, null);
            if (c != null && c.moveToFirst()) {
                bPerluUploadDownload = true;
            }
            if(c != null) {
                c.close();
            }
        }

        if(!bPerluUploadDownload) {
            sql = "SELECT * FROM tbbiaya WHERE bUpload=0";
            c = db.rawQuery(sql, null);
            if (c != null && c.moveToFirst()) {
                bPerluUploadDownload = true;
            }
            if(c != null) {
                c.close();
            }
        }

        if(!bPerluUploadDownload) {
            sql = "SELECT * FROM tbtransfer WHERE bUpload=0";
            c = db.rawQuery(sql, null);
            if (c != null && c.moveToFirst()) {
                bPerluUploadDownload = true;
            }
            if(c != null) {
                c.close();
            }
        }

        if(!bPerluUploadDownload) {
            sql = "SELECT * FROM tbjualhapus WHERE bUpload=0";
            c = db.rawQuery(sql, null);
            if (c != null && c.moveToFirst()) {
                bPerluUploadDownload = true;
            }
            if(c != null) {
                c.close();
            }
        }

        if(!bPerluUploadDownload) {
            sql = "SELECT * FROM tbbelihapus WHERE bUpload=0";
            c = db.rawQuery(sql, null);
            if (c != null && c.moveToFirst()) {
                bPerluUploadDownload = true;
            }
            if(c != null) {
                c.close();
            }
        }

        if(!bPerluUploadDownload) {
            sql = "SELECT * FROM tbbiayahapus WHERE bUpload=0";
            c = db.rawQuery(sql, null);
            if (c != null && c.moveToFirst()) {
                bPerluUploadDownload = true;
            }
            if(c != null) {
                c.close();
            }
        }

        if(!bPerluUploadDownload) {
            sql = "SELECT * FROM tbtransferhapus WHERE bUpload=0";
            c = db.rawQuery(sql, null);
            if (c != null && c.moveToFirst()) {
                bPerluUploadDownload = true;
            }
            if(c != null) {
                c.close();
            }
        }

        if(!bPerluUploadDownload) {
            sql = "SELECT * FROM tbkoreksistok WHERE bUpload=0";
            c = db.rawQuery(sql, null);
            if (c != null && c.moveToFirst()) {
                bPerluUploadDownload = true;
            }
            if(c != null) {
                c.close();
            }
        }

        if(!bPerluUploadDownload) {
            sql = "SELECT * FROM tbubahpelanggan WHERE bUpload=0";
            c = db.rawQuery(sql, null);
            if (c != null && c.moveToFirst()) {
                bPerluUploadDownload = true;
            }
            if(c != null) {
                c.close();
            }
        }

        if(!bPerluUploadDownload) {
            sql = "SELECT * FROM tbubahrekeningtoko WHERE bUpload=0";
            c = db.rawQuery(sql, null);
            if (c != null && c.moveToFirst()) {
                bPerluUploadDownload = true;
            }
            if(c != null) {
                c.close();
            }
        }

        // Unsent rows take priority over bFirstConnect. A first connect that finds pending rows
        // uploads and leaves bFirstConnect set, so a later call still runs its check.
        if(bPerluUploadDownload) {
            Log.e("RESUME", "1) UPLOAD");
            CLOUDCekKonek(TO_UPLOAD);
        } else if(bFirstConnect) {
            bFirstConnect = false;
            CLOUDCekKonek(0);
        } else if(bUploadLokalisasi) {
            CLOUDCekKonek(TO_UPLOAD);
        } else if(bUploadKonversiSatuan) {
            CLOUDCekKonek(TO_UPLOAD);
        } else if(bUploadTokoSaya) {
            CLOUDCekKonek(TO_UPLOAD);
        } else if(bMariUploadNilaiStok) {
            CLOUDCekKonek(TO_UPLOAD);
        } else if(bResync) {
            CLOUDCekKonek(TO_UPLOAD);
        }

        // Runs on every call, whichever upload branch was taken above.
        cekPerluDownload();
    }

    /**
     * Starts a download when the stored "bDownload" setting is above 0, resetting it to "0" first
     * so one request starts one download. While the delete panel is open, the setting is left
     * untouched and a later call, such as the loop's 60-tick check, picks it up.
     */
    private void cekPerluDownload() {
        if(!bSedangTampilPanelHapus) {
            bDownload = Integer.valueOf(Utils.BacaSetting(this, "bDownload"));
            if (bDownload > 0) {
                Utils.SimpanSetting(this, "bDownload", "0");
                CLOUDCekKonek(TO_DOWNLOAD);
            }
        }
    }

    /**
     * Every fragment passed in must implement Utils.InterfaceFragmentMainActivity, because it is
     * cast before the transaction and the download task later calls BacaData on it. A null
     * fragment changes nothing and returns false, which leaves the navigation selection as it was.
     */
    private boolean loadFragment(Fragment fragment) {
        //switching fragment
        if (fragment != null) {

            interfaceFragmentMainActivity = (Utils.InterfaceFragmentMainActivity)fragment;

            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.frame, fragment)
                    .commit();

            // Each screen switch also checks for unsent data and queued downloads.
            goUploadDownload();

            return true;
        }
        return false;
    }

    /**
     * Loads the stored subscription (expiry, SKU, token) into BillingHelper. An expired or
     * not-yet-checked-today subscription is verified with the billing service, and every other
     * path sets SUBSCRIBE_STATUS and goes straight to the Firebase and expiry-notice step.
     */
    public void cekBilling() {
        BillingHelper.SUBSCRIBE_EXPIRED = Utils.BacaSetting(this, "Alt_Expired");

        BillingHelper.SUBSCRIBE_SKU = Utils.BacaSetting(this, "Alt_SKU");

        BillingHelper.SUBSCRIBE_TOKEN = Utils.BacaSetting(this, "Alt_Token");

        if(!BillingHelper.SUBSCRIBE_SKU.isEmpty()) {
            //sudah langganan
            // cek tanggal expired
            Calendar c = Calendar.getInstance();
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            // The expiry is stored in the same "yyyy-MM-dd HH:mm:ss" format as the formatted
            // current time, so a result above 0 means the expiry has passed and the subscription
            // is rechecked.
            if(dateFormat.format(c.getTime()).compareTo(BillingHelper.SUBSCRIBE_EXPIRED) > 0) {
                //CHECK
                BillingHelper.checkSubscription(this, this);
            } else {

                try {
                    BillingHelper.SUBSCRIBE_ED = dateFormat.parse(BillingHelper.SUBSCRIBE_EXPIRED);
                } catch (ParseException e) {
                }

                // While the subscription is still valid, the billing check runs at most once per
                // calendar day, tracked by SUBS_TODAY. SUBS_TODAY is saved even when the check
                // throws.
                dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                String TODAY = dateFormat.format(new Date());
                String LASTCHECK = Utils.bacaStringPreferences(getApplicationContext(), "SUBS_TODAY");
                if(!LASTCHECK.equals(TODAY)) {
                    try {
                        BillingHelper.checkSubscription(this, this);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    Utils.simpanStringPreferences(getApplicationContext(), "SUBS_TODAY", TODAY);
                } else {
                    // Status 1 lets getFirebaseIDAndShowNotifLangganan count the days left until
                    // SUBSCRIBE_ED.
                    BillingHelper.SUBSCRIBE_STATUS = 1;
                    getFirebaseIDAndShowNotifLangganan();
                }
            }
        } else {
            // Without a stored SKU the status is 0, and no expiry notice can appear.
            BillingHelper.SUBSCRIBE_STATUS = 0;
            getFirebaseIDAndShowNotifLangganan();
        }
    }

    /**
     * BillingInterface callback. It leads to the same Firebase and expiry-notice step as the paths
     * in cekBilling that skip the billing check.
     */
    @Override
    public void onBillingConnected() {
        getFirebaseIDAndShowNotifLangganan();
    }

    /**
     * Fetches the Firebase token when none is known yet, then shows a once-a-day notice when an
     * active subscription ends within five days.
     */
    private void getFirebaseIDAndShowNotifLangganan() {
        if(NotificationConfig.FirebaseId.isEmpty()) {
            // The polling loop and its Handler are created only in this token callback, so they
            // start only when FirebaseId was empty as this method ran.
            FirebaseInstanceId.getInstance().getInstanceId()
                    .addOnSuccessListener(this, new OnSuccessListener<InstanceIdResult>() {
                        @Override
                        public void onSuccess(InstanceIdResult instanceIdResult) {
                            NotificationConfig.FirebaseId = instanceIdResult.getToken();
                            Log.e("CEKFIREBASE_BILLING", instanceIdResult.getToken());

                            // The first upload check runs as soon as the token is known, before
                            // the loop's own 15-tick checks.
                            CLOUDCekKonek(TO_UPLOAD);

                            //---------------------------------------
                            //mulai looping check
                            //---------------------------------------
                            handler = new Handler();
                            startRepeatingTask();
                            //---------------------------------------
                        }
                    });
        }

        if(BillingHelper.SUBSCRIBE_STATUS == 1) {

            Date TODAY = new Date();
            long diff = BillingHelper.SUBSCRIBE_ED.getTime() - TODAY.getTime();
            // Milliseconds are divided by 86,400,000 and the result is truncated toward zero. An
            // expiry 5 days 23 hours away gives 5, 6 days 1 hour gives 6, and 12 hours past expiry
            // gives 0.
            int sisahari = (int) (diff / (1000 * 60 * 60 * 24));

            SimpleDateFormat f1 = new SimpleDateFormat("yyyy-MM-dd");
            SimpleDateFormat f2 = new SimpleDateFormat("HH:mm:ss");
            String WAKTU = f1.format(TODAY) + " " + f2.format(TODAY);

            SimpleDateFormat todayFormat = new SimpleDateFormat("yyyy-MM-dd");
            String TODAYFORMAT = todayFormat.format(TODAY);

            // Covers results 0 to 5. SUBS_ED stores the day the notice was last shown, so it
            // appears at most once per calendar day.
            if(sisahari >= 0 && sisahari <= 5) {
                String LASTTIME = Utils.bacaStringPreferences(getApplicationContext(), "SUBS_ED");
                if(!LASTTIME.equals(TODAYFORMAT)) {
                    try {
                        // Plays the default notification sound; a failure only prints the stack
                        // trace, and the notice is still shown.
                        Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                        Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
                        r.play();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Opens the Google Play subscription page for the stored SKU when the
                    // notification is tapped.
                    Intent intent = new Intent( Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/account/subscriptions?sku=" + BillingHelper.SUBSCRIBE_SKU + "&package=com.dorvaza.enota"));
                    showNotificationMessage(getApplicationContext(), "e-Nota", getResources().getString(R.string.subscribe_jatuhtempo) + " " + Utils.DBDateToIndoBulanShortDate(this, BillingHelper.SUBSCRIBE_EXPIRED), WAKTU, intent);
                    Utils.simpanStringPreferences(getApplicationContext(), "SUBS_ED", TODAYFORMAT);
                }
            }
        }
    }

    /**
     * The new-task and clear-task flags go on the intent before NotificationUtils receives it, so
     * opening the notification starts a fresh task rather than stacking on the current one.
     */
    private void showNotificationMessage(Context context, String title, String message, String timeStamp, Intent intent) {
        NotificationUtils notificationUtils = new NotificationUtils(context);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        notificationUtils.showNotificationMessage(title, message, timeStamp, intent);
    }

    /**
     * Runs one tick right away, and that tick posts the next one. The handler must already exist.
     */
    public void startRepeatingTask()
    {
        loopingTask.run();
    }

    /**
     * Removes the pending tick. A tick that is already running still finishes, and its finally
     * block posts again before any backup check calls this.
     */
    void stopRepeatingTask()
    {
        handler.removeCallbacks(loopingTask);
    }

    /**
     * Only the Drive sign-in result is handled. A successful sign-in uploads the backup, records
     * its time, restarts the loop, and deletes Drive backups older than AutoBackup_SimpanHari
     * days.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {

        super.onActivityResult(requestCode, resultCode, resultData);

        switch (requestCode) {
            // Google sign-in result for the Drive backup
            case GDriveHelper.REQUEST_CODE_SIGN_IN:
                // A cancelled or failed sign-in only restarts polling.
                if (resultCode == RESULT_OK) {
                    gDriveExec.handleSignInIntent(resultData, new GDriveExec.InterfaceGDrive() {
                        @Override
                        public void onConnect(GoogleSignInAccount googleSignInAccount, GDriveHelper gDriveHelper) {
                            // The progress bar and label stay visible until the backup's onDone,
                            // or until a listing step fails.
                            progressBarBackup.setVisibility(View.VISIBLE);
                            lblBackup.setVisibility(View.VISIBLE);
                            gDriveExec.backupToGDrive(gDriveHelper, new GDriveExec.InterfaceBackup() {
                                @Override
                                public void onDone() {

                                    progressBarBackup.setVisibility(View.GONE);
                                    lblBackup.setVisibility(View.GONE);

                                    Calendar c = Calendar.getInstance();
                                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                    String TGLWKTNOW = sdf.format(c.getTime());

                                    // The time is stored before the cleanup, so the next schedule
                                    // check sees this backup even if listing or deleting the old
                                    // files fails.
                                    Utils.simpanStringPreferences(MainActivity.this, "TglWktTerakhirBackup", TGLWKTNOW);

                                    startRepeatingTask();

                                    // Cleanup looks up the "Backup" folder and lists its files. A
                                    // failure at either step only hides the progress views.
                                    gDriveHelper.searchFolder("Backup")
                                    .addOnSuccessListener(new OnSuccessListener<GDriveFileHolder>() {
                                                @Override
                                                public void onSuccess(GDriveFileHolder gDriveFileHolder) {

                                                    gDriveHelper.queryFiles(gDriveFileHolder.getId())
                                                        .addOnSuccessListener(new OnSuccessListener<List<GDriveFileHolder>>() {
                                                                    @Override
                                                                    public void onSuccess(List<GDriveFileHolder> t) {

                                                                        Calendar cal = Calendar.getInstance();
                                                                        // Hour arithmetic on the calendar: SimpanHari 7
                                                                        // subtracts 168 hours, so with today D the cutoff
                                                                        // TGLBatas is the date seven days before D.
                                                                        cal.add(Calendar.HOUR, -(AutoBackup_SimpanHari * 24));

                                                                        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
                                                                        String TGLBatas = sdf.format(cal.getTime());

                                                                        for(GDriveFileHolder file : t) {
                                                                            String FILENAME = file.getName();
                                                                            // The backup date is the next-to-last "_"-separated
                                                                            // token of the name GDriveHelper.uploadFile gives
                                                                            // (<name>_yyyyMMdd_HHmmss.db). A name without one
                                                                            // throws on the index, the catch swallows it, and
                                                                            // that file is kept.
                                                                            String[] FILENAME_SPLIT = FILENAME.split("_");
                                                                            try {
                                                                                String TGLFILE = FILENAME_SPLIT[FILENAME_SPLIT.length - 2];
                                                                                // Both strings are yyyyMMdd, so this deletes every
                                                                                // file dated on or before the cutoff.
                                                                                if(TGLBatas.compareTo(TGLFILE) >= 0)
                                                                                    gDriveHelper.deleteFolderFile(file.getId());
                                                                            } catch (Exception e) {}
                                                                        }
                                                                    }
                                                        })
                                                            .addOnFailureListener(new OnFailureListener() {
                                                                @Override
                                                                public void onFailure(@NonNull Exception e) {
                                                                    progressBarBackup.setVisibility(View.GONE);
                                                                    lblBackup.setVisibility(View.GONE);
                                                                }
                                                            });
                                                }
                                    })
                                        .addOnFailureListener(new OnFailureListener() {
                                            @Override
                                            public void onFailure(@NonNull Exception e) {
                                                progressBarBackup.setVisibility(View.GONE);
                                                lblBackup.setVisibility(View.GONE);
                                            }
                                    });
                                }
                            });
                        }
                    });
                } else {
                    startRepeatingTask();
                }
                break;
        }
    }

    /**
     * Shows the icon for the given status and hides the other three; while bPauseCloud is set, all
     * four are hidden. Unknown codes leave the icons as they are, but every value is stored in
     * cloudStatus.
     */
    public void setCloudStatus(int cloudStatus) {
        if(!bPauseCloud) {
            if (cloudStatus == CLOUD_STATUS_NONE) {
                imgCloudOff.setVisibility(View.GONE);
                imgCloudOn.setVisibility(View.GONE);
                imgCloudWorking.setVisibility(View.GONE);
                imgCloudError.setVisibility(View.GONE);
            } else if (cloudStatus == CLOUD_STATUS_OFF) {
                imgCloudOff.setVisibility(View.VISIBLE);
                imgCloudOn.setVisibility(View.GONE);
                imgCloudWorking.setVisibility(View.GONE);
                imgCloudError.setVisibility(View.GONE);
            } else if (cloudStatus == CLOUD_STATUS_ON) {
                imgCloudOff.setVisibility(View.GONE);
                imgCloudOn.setVisibility(View.VISIBLE);
                imgCloudWorking.setVisibility(View.GONE);
                imgCloudError.setVisibility(View.GONE);
            } else if (cloudStatus == CLOUD_STATUS_WORKING) {
                imgCloudOff.setVisibility(View.GONE);
                imgCloudOn.setVisibility(View.GONE);
                imgCloudWorking.setVisibility(View.VISIBLE);
                imgCloudError.setVisibility(View.GONE);
            } else if (cloudStatus == CLOUD_STATUS_ERROR) {
                imgCloudOff.setVisibility(View.GONE);
                imgCloudOn.setVisibility(View.GONE);
                imgCloudWorking.setVisibility(View.GONE);
                imgCloudError.setVisibility(View.VISIBLE);
            }
        } else {
            imgCloudOff.setVisibility(View.GONE);
            imgCloudOn.setVisibility(View.GONE);
            imgCloudWorking.setVisibility(View.GONE);
            imgCloudError.setVisibility(View.GONE);
        }
        this.cloudStatus = cloudStatus;
    }

    /**
     * Starts a BACKGROUNDCLOUD_CekKonek check unless cloud work is paused, or a run of the same
     * kind (upload or download) is already active. Task 0 is never blocked by the running flags.
     */
    private void CLOUDCekKonek(int taskto) {

        if(!bPauseCloud) {

            boolean bCanTask = true;
            if (taskto == TO_UPLOAD)
                bCanTask = !bWorkingUpload;
            else if (taskto == TO_DOWNLOAD)
                bCanTask = !bWorkingDownload;

            if (bCanTask) {
                // Both settings are read again on every call, so account changes made in Settings
                // apply to the next check.
                savedEmail = Utils.BacaSetting(this, "Email");
                GlobalVars.SETTING_USERNAME = Utils.BacaSetting(this, "Username");
                // Without an email and a username the icons are hidden and the banner decision is
                // made here, since no connection task will run to make it.
                if (!savedEmail.isEmpty() && !GlobalVars.SETTING_USERNAME.isEmpty()) {
                    setCloudStatus(CLOUD_STATUS_ON);

                    BACKGROUNDCLOUD_CekKonek bg = new BACKGROUNDCLOUD_CekKonek(taskto);
                    bg.execute();
                } else {
                    setCloudStatus(CLOUD_STATUS_NONE);
                    bSudahCekKonek = true;

                    tampilBanner();
                }
            }
        }
    }

    /**
     * Sends each sales note with bUpload=0 as four parts: header, items, payments and variants. A
     * note is marked uploaded only on an exact "OK" reply, and any other reply leaves it for the
     * next run. Returns 1 when at least one note was accepted, otherwise 0.
     */
    private int UploadTabelJual(Activity _this, BACKGROUNDCLOUD_Upload sendercaller){
        boolean bUpdate = false;

        sendercaller.letPublishProgress(PROGRESS_START);

        HTTPConn httpConn = new HTTPConn();
        DBHelper dbnota_db = new DBHelper(_this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
        SQLiteDatabase db = dbnota_db.getWritableDatabase();

        //*****************JUAL UPLOAD DATA*******************/
        Cursor query = db.rawQuery("SELECT * FROM tbjual WHERE bUpload=0", null);
        Cursor z;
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

                    String _no = query.getString(query.getColumnIndexOrThrow("_no"));


                    //PENGECEKAN UPDATE USERNAME DAN KODECABANG
                    db.execSQL("UPDATE tbjual SET Username='" + Utils.valid(GlobalVars.SETTING_USERNAME) + "', KodeCabang='" + Utils.valid(GlobalVars.SETTING_KODECABANG) + "' WHERE _no="+ _no + " AND Username=''");
                    //-------------------


                    String bPesanan = query.getString(query.getColumnIndexOrThrow("bPesanan"));
                    // An empty order flag is sent as "0".
                    if (bPesanan.isEmpty()) {
                        bPesanan = "0";
                    }

                    // The cursor's values may predate the UPDATE above, so empty branch and
                    // username are defaulted again here before sending.
                    String KodeCabang = query.getString(query.getColumnIndexOrThrow("KodeCabang"));
                    String Username = query.getString(query.getColumnIndexOrThrow("Username"));

                    KodeCabang = KodeCabang.isEmpty()? GlobalVars.SETTING_KODECABANG:KodeCabang;

                    //username handle: a foreign username is wrapped in markers
                    if (Username.isEmpty()) {
                        Username = GlobalVars.SETTING_USERNAME;
                    } else if (!Username.equals(GlobalVars.SETTING_USERNAME)) {
                        // A foreign username is sent wrapped, e.g. "B" becomes "~~~@@@[B]@@@~~~".
                        // The test for "]@@@~~~" keeps a name that is already wrapped from being
                        // wrapped twice.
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

                    // The header columns go out in a fixed order. ParsingInsertJual reads the same
                    // order from index 2 of a NOTA row, after the tag and the IDExim, so the two
                    // must change together.
                    hasuploadjual_001.put("_no", _no);
                    hasuploadjual_001.put("_header", data);
                    //-----------------------JUAL -> FILE-1-------------------------------/



                    //*****************JUAL -> FILE-2 : DETAIL*******************/
                    data = "";

                    // Items are joined with sepRow between rows and sepCol between columns. A note
                    // without items sends an empty string.
                    z = db.rawQuery("SELECT * FROM tbjualitem WHERE _no=" + _no, null);
                    if (z!=null)
                    if (z.moveToFirst()){
                        do{
                            if (data.length()!=0){
                                data += sepRow;
                            }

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
                    if (z!=null)
                        z.close();

                    hasuploadjual_001.put("_detail", data);
                    //-----------------------JUAL -> FILE-2-------------------------------/



                    //*****************JUAL -> FILE-3 : BAYAR*******************/
                    data = "";

                    // Each payment row starts with its local _id.
                    z = db.rawQuery("SELECT * FROM tbjualbayar WHERE _no=" + _no, null);
                    if (z!=null)
                        if (z.moveToFirst()){
                            do{
                                if (data.length()!=0){
                                    data += sepRow;
                                }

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

                    // Variant rows are sent ordered by item position.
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
                    if (!response.isEmpty())
                    {
                        if (response.equals("OK"))
                        {
                            IDProgressTampung = PROGRESS_DONE;
                            bUpdate = true;
                            // Only this exact reply marks the note as sent. An empty or other
                            // reply keeps bUpload=0, so the note is sent again on the next upload
                            // run.
                            db.execSQL("UPDATE tbjual SET bUpload=1 WHERE _no=" + _no);
                        }
                        else
                        {
                            IDProgressTampung = PROGRESS_ERROR;
                        }
                    }else{
                        IDProgressTampung = PROGRESS_ERROR;
                    }

                    // One progress report per note: the error icon after a failure, the on icon
                    // after success.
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
     * Sends each deletion record with bUpload=0 by its IDExim alone. A record is marked sent only
     * on an "OK" reply. Returns 1 when at least one was accepted.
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

                    hasuploadjualhapus_001.put("Page", "UPLOADHAPUSNOTA");
                    hasuploadjualhapus_001.put("Email", savedEmail);
                    String IDExim = query.getString(query.getColumnIndexOrThrow("IDExim"));
                    hasuploadjualhapus_001.put("IDExim", IDExim);
                    // Deletions carry no branch or username; both are sent empty.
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
                            // Marked by IDExim, so every deletion row sharing that IDExim is
                            // marked together.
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
     * Sends each purchase with bUpload=0 as header, items, payments and variants, in the same way
     * as UploadTabelJual. Returns 1 when at least one purchase was accepted.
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

                    // The branch whose stock this purchase adds to. ParsingInsertBeli reads it
                    // back from column 27 as the stock branch.
                    bTambahStok_KodeCabang = query.getString(query.getColumnIndexOrThrow("TambahStokKodeCabang"));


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

                    // ParsingInsertBeli reads this order from index 2 of a PEMBELIAN row, so the
                    // two must change together.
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
                    if (!response.isEmpty())
                    {
                        if (response.equals("OK"))
                        {
                            IDProgressTampung = PROGRESS_DONE;

                            bUpdate = true;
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
     * Sends purchase deletion records by IDExim, as UploadTabelJualHapus does for sales.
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

    /**
     * Sends each expense with bUpload=0 as a single header, with no item or payment parts. Marks
     * it sent on an "OK" reply and returns 1 when any expense was accepted.
     */
    private int UploadTabelBiaya(Activity activity, BACKGROUNDCLOUD_Upload bcu) {
        int result = 0;
        String resultHit, _no, _header;
        bcu.letPublishProgress(PROGRESS_START);

        HTTPConn HttpConn = new HTTPConn();
        DBHelper dbHelper = new DBHelper(activity, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
        SQLiteDatabase DB = dbHelper.getWritableDatabase();
        //ambil data per baris
        Cursor cursor = DB.rawQuery("SELECT * FROM tbbiaya WHERE bUpload=0",null);
        // The do-while is the body of the if, so it runs only when the cursor has a first row.
        if (cursor!=null &&  cursor.moveToFirst()) do { //hanya skip kalau bUpload=1
            //Susun _header dan _no
            HashMap<String, String> hashMap = new HashMap<>();
            hashMap.put("Page", "UPLOADBIAYA");
            hashMap.put("Email", savedEmail);
            hashMap.put("KodeCabang", GlobalVars.SETTING_KODECABANG);
            hashMap.put("Username", GlobalVars.SETTING_USERNAME);
            hashMap.put("IDExim", cursor.getString(cursor.getColumnIndexOrThrow("IDExim")));
            _no = cursor.getString(cursor.getColumnIndexOrThrow("_no"));
            //isi Username dan KodeCabang yang masih kosong
            DB.execSQL("UPDATE tbbiaya SET Username='"+Utils.valid(GlobalVars.SETTING_USERNAME)+"', KodeCabang='"+Utils.valid(GlobalVars.SETTING_KODECABANG)+"' WHERE _no="+_no+" AND Username=''");
            //sambung lagi
            String KodeCabang = cursor.getString(cursor.getColumnIndexOrThrow("KodeCabang"));
            String Username = cursor.getString(cursor.getColumnIndexOrThrow("Username"));
            //nilai kosong diganti setting saat ini
            if (KodeCabang.isEmpty()) KodeCabang = GlobalVars.SETTING_KODECABANG;
            if (Username.isEmpty()) Username = GlobalVars.SETTING_USERNAME; else {
                if (!Username.equals(GlobalVars.SETTING_USERNAME)) {
                    //Pastikan belum dienquote
                    if (!Username.contains("]@@@~~~")) {
                        Username = "~~~@@@[" + Username + "]@@@~~~";
                    }
                }
            }
            // Sent last, because ParsingInsertBiaya treats column 10 as optional and defaults it
            // to empty when it is missing.
            String TambahBiayaKodeCabang = cursor.getString(cursor.getColumnIndexOrThrow("TambahBiayaKodeCabang"));
            //sambung lagi
            _header = cursor.getString(cursor.getColumnIndexOrThrow("Tanggal")) +
                    sepCol + cursor.getString(cursor.getColumnIndexOrThrow("Waktu")) +
                    sepCol + cursor.getString(cursor.getColumnIndexOrThrow("NamaBiaya")) +
                    sepCol + cursor.getString(cursor.getColumnIndexOrThrow("Uraian")) +
                    sepCol + cursor.getString(cursor.getColumnIndexOrThrow("Total")) +
                    sepCol + cursor.getString(cursor.getColumnIndexOrThrow("Catatan")) +
                    sepCol + KodeCabang +
                    sepCol + Username +
                    sepCol + TambahBiayaKodeCabang; // TambahBiayaKodeCabang di akhirkan
            hashMap.put("_no", _no);
            hashMap.put("_header", _header);

            bcu.letPublishProgress(PROGRESS_START);
            resultHit = HttpConn.hitURL(GlobalVars.urlCloud, hashMap);
            if (!resultHit.isEmpty()) {
                if (resultHit.equals("OK")) {
                    bcu.letPublishProgress(PROGRESS_DONE);
                    result = 1;
                    //update bUpload=1
                    DB.execSQL("UPDATE tbbiaya SET bUpload=1 WHERE _no=" + _no);
                } else {
                    bcu.letPublishProgress(PROGRESS_ERROR);
                }
            } else {
                bcu.letPublishProgress(PROGRESS_ERROR);
            }
        } while (cursor.moveToNext());
        if (cursor!=null) cursor.close();
        return result;
    }

    /**
     * Sends expense deletion records by IDExim; the same pattern as the other deletion uploads.
     */
    private int UploadTabelBiayaHapus(Activity activity, BACKGROUNDCLOUD_Upload bcu) {
        int result = 0;
        String resultHit, IDExim;
        bcu.letPublishProgress(PROGRESS_START);

        HTTPConn HttpConn = new HTTPConn();
        DBHelper dbHelper = new DBHelper(activity, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
        SQLiteDatabase DB = dbHelper.getWritableDatabase();
        //ambil data per baris
        Cursor cursor = DB.rawQuery("SELECT * FROM tbbiayahapus WHERE bUpload=0",null);
        if (cursor!=null &&  cursor.moveToFirst()) do { //hanya skip kalau bUpload=1
            //Susun IDExim
            HashMap<String, String> hashMap = new HashMap<>();
            hashMap.put("Page", "UPLOADHAPUSBIAYA");
            hashMap.put("Email", savedEmail);
            IDExim = cursor.getString(cursor.getColumnIndexOrThrow("IDExim"));
            hashMap.put("IDExim", IDExim);
            hashMap.put("KodeCabang", "");
            hashMap.put("Username", "");

            bcu.letPublishProgress(PROGRESS_START);
            resultHit = HttpConn.hitURL(GlobalVars.urlCloud, hashMap);
            if (!resultHit.isEmpty()) {
                if (resultHit.equals("OK")) {
                    bcu.letPublishProgress(PROGRESS_DONE);
                    result = 1;
                    //update bUpload=1
                    DB.execSQL("UPDATE tbbiayahapus SET bUpload=1 WHERE IDExim=?", new Object[]{IDExim});
                } else {
                    bcu.letPublishProgress(PROGRESS_ERROR);
                }
            } else {
                bcu.letPublishProgress(PROGRESS_ERROR);
            }
        } while (cursor.moveToNext());
        if (cursor!=null) cursor.close();
        return result;
    }

    /**
     * Sends each transfer with bUpload=0 as a header of accounts, amounts, branch and username.
     * Marks it sent on "OK" and returns 1 when any transfer was accepted.
     */
    private int UploadTabelTransfer(Activity activity, BACKGROUNDCLOUD_Upload bcu) {
        int result = 0;
        String resultHit, _no, _header;
        bcu.letPublishProgress(PROGRESS_START);

        HTTPConn HttpConn = new HTTPConn();
        DBHelper dbHelper = new DBHelper(activity, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
        SQLiteDatabase DB = dbHelper.getWritableDatabase();
        //ambil data per baris
        Cursor cursor = DB.rawQuery("SELECT * FROM tbtransfer WHERE bUpload=0",null);
        if (cursor!=null &&  cursor.moveToFirst()) do { //hanya skip kalau bUpload=1
            //Susun _header dan _no
            HashMap<String, String> hashMap = new HashMap<>();
            hashMap.put("Page", "UPLOADTRANSFER");
            hashMap.put("Email", savedEmail);
            hashMap.put("KodeCabang", GlobalVars.SETTING_KODECABANG);
            hashMap.put("Username", GlobalVars.SETTING_USERNAME);
            hashMap.put("IDExim", cursor.getString(cursor.getColumnIndexOrThrow("IDExim")));
            _no = cursor.getString(cursor.getColumnIndexOrThrow("_no"));
            //isi Username dan KodeCabang yang masih kosong
            DB.execSQL("UPDATE tbtransfer SET Username='"+Utils.valid(GlobalVars.SETTING_USERNAME)+"', KodeCabang='"+Utils.valid(GlobalVars.SETTING_KODECABANG)+"' WHERE _no="+_no+" AND Username=''");
            //sambung lagi
            String KodeCabang = cursor.getString(cursor.getColumnIndexOrThrow("KodeCabang"));
            String Username = cursor.getString(cursor.getColumnIndexOrThrow("Username"));
            //nilai kosong diganti setting saat ini
            if (KodeCabang.isEmpty()) KodeCabang = GlobalVars.SETTING_KODECABANG;
            if (Username.isEmpty()) Username = GlobalVars.SETTING_USERNAME; else {
                if (!Username.equals(GlobalVars.SETTING_USERNAME)) {
                    //Pastikan belum dienquote
                    if (!Username.contains("]@@@~~~")) {
                        Username = "~~~@@@[" + Username + "]@@@~~~";
                    }
                }
            }
            //sambung lagi
            _header = cursor.getString(cursor.getColumnIndexOrThrow("Tanggal")) +
                    sepCol + cursor.getString(cursor.getColumnIndexOrThrow("Waktu")) +
                    sepCol + cursor.getString(cursor.getColumnIndexOrThrow("RekeningAsal")) +
                    sepCol + cursor.getString(cursor.getColumnIndexOrThrow("RekeningTuju")) +
                    sepCol + cursor.getString(cursor.getColumnIndexOrThrow("JumlahTransfer")) +
                    sepCol + cursor.getString(cursor.getColumnIndexOrThrow("BiayaTransfer")) +
                    sepCol + cursor.getString(cursor.getColumnIndexOrThrow("Catatan")) +
                    sepCol + KodeCabang +
                    sepCol + Username;
            hashMap.put("_no", _no);
            hashMap.put("_header", _header);

            bcu.letPublishProgress(PROGRESS_START);
            resultHit = HttpConn.hitURL(GlobalVars.urlCloud, hashMap);
            if (!resultHit.isEmpty()) {
                if (resultHit.equals("OK")) {
                    bcu.letPublishProgress(PROGRESS_DONE);
                    result = 1;
                    //update bUpload=1
                    DB.execSQL("UPDATE tbtransfer SET bUpload=1 WHERE _no=" + _no);
                } else {
                    bcu.letPublishProgress(PROGRESS_ERROR);
                }
            } else {
                bcu.letPublishProgress(PROGRESS_ERROR);
            }
        } while (cursor.moveToNext());
        if (cursor!=null) cursor.close();
        return result;
    }

    /**
     * Sends transfer deletion records by IDExim; the same pattern as the other deletion uploads.
     */
    private int UploadTabelTransferHapus(Activity activity, BACKGROUNDCLOUD_Upload bcu) {
        int result = 0;
        String resultHit, IDExim;
        bcu.letPublishProgress(PROGRESS_START);

        HTTPConn HttpConn = new HTTPConn();
        DBHelper dbHelper = new DBHelper(activity, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
        SQLiteDatabase DB = dbHelper.getWritableDatabase();
        //ambil data per baris
        Cursor cursor = DB.rawQuery("SELECT * FROM tbtransferhapus WHERE bUpload=0",null);
        if (cursor!=null &&  cursor.moveToFirst()) do { //hanya skip kalau bUpload=1
            //Susun IDExim
            HashMap<String, String> hashMap = new HashMap<>();
            hashMap.put("Page", "UPLOADHAPUSTRANSFER");
            hashMap.put("Email", savedEmail);
            IDExim = cursor.getString(cursor.getColumnIndexOrThrow("IDExim"));
            hashMap.put("IDExim", IDExim);
            hashMap.put("KodeCabang", "");
            hashMap.put("Username", "");

            bcu.letPublishProgress(PROGRESS_START);
            resultHit = HttpConn.hitURL(GlobalVars.urlCloud, hashMap);
            if (!resultHit.isEmpty()) {
                if (resultHit.equals("OK")) {
                    bcu.letPublishProgress(PROGRESS_DONE);
                    result = 1;
                    //update bUpload=1
                    DB.execSQL("UPDATE tbtransferhapus SET bUpload=1 WHERE IDExim=?", new Object[]{IDExim});
                } else {
                    bcu.letPublishProgress(PROGRESS_ERROR);
                }
            } else {
                bcu.letPublishProgress(PROGRESS_ERROR);
            }
        } while (cursor.moveToNext());
        if (cursor!=null) cursor.close();
        return result;
    }

    /**
     * Sends the branch's total stock value, but only while bMariUploadNilaiStok is set.
     */
    private void UploadNilaiStok(Activity activity) {
        if (!bMariUploadNilaiStok) return;
        double NilaiStokSemua = Utils.getNilaiStok(this, GlobalVars.SETTING_KODECABANG);
        HTTPConn HttpConn = new HTTPConn();
        HashMap hashMap = new HashMap();
        hashMap.put("Page", "UPLOADNILAISTOK");
        hashMap.put("Email", savedEmail);
        hashMap.put("KodeCabang", GlobalVars.SETTING_KODECABANG);
        hashMap.put("Username", GlobalVars.SETTING_USERNAME);
        // The value is sent as Java's double text, e.g. 1500000.0 becomes "1500000.0" and
        // 12500000.0 becomes "1.25E7".
        hashMap.put("NilaiStok", ""+NilaiStokSemua);
        // The reply is not checked and the flag is cleared either way, so a failed send waits for
        // the next LRMA run to set the flag again.
        HttpConn.hitURL(GlobalVars.urlCloud, hashMap);
        //reset var
        bMariUploadNilaiStok = false;
    }

    /**
     * Sent after every upload run that changed something, with the account, branch and username.
     */
    private void KirimNotifAdaUpload() {
        HTTPConn HttpConn = new HTTPConn();
        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("Page", "KIRIMNOTIF");
        hashMap.put("Email", savedEmail);
        hashMap.put("KodeCabang", GlobalVars.SETTING_KODECABANG);
        hashMap.put("Username", GlobalVars.SETTING_USERNAME);
        HttpConn.hitURL(GlobalVars.urlCloud, hashMap);
    }

    /**
     * Uploads the formatting and label settings from the first row of tbsetting. Nothing is sent
     * when the table is empty. It is static so the background task classes can call it.
     */
    public static void UploadLokalisasi(Activity activity, String savedEmail) {
        DBHelper dbHelper = new DBHelper(activity, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
        SQLiteDatabase DB = dbHelper.getWritableDatabase();
        Cursor cursor = DB.rawQuery("SELECT * FROM tbsetting",null);
        if (cursor!=null &&  cursor.moveToFirst()) {
            HashMap hashMap = new HashMap();
            hashMap.put("Page", "UPLOADLOKALISASI");
            hashMap.put("Email", savedEmail);
            hashMap.put("Username", GlobalVars.SETTING_USERNAME);
            // Bahasa is the first three letters of R.string.bahasa in upper case, so that string
            // must have at least three characters.
            hashMap.put("Bahasa", activity.getResources().getString(R.string.bahasa).toUpperCase().substring(0,3));
            hashMap.put("FormatTanggal", cursor.getString(cursor.getColumnIndexOrThrow("FormatTanggal")));
            hashMap.put("MataUang", cursor.getString(cursor.getColumnIndexOrThrow("MataUang")));
            hashMap.put("PemisahRibuan", Utils.pemisahribuan);
            hashMap.put("DigitDesimal", cursor.getString(cursor.getColumnIndexOrThrow("DigitDesimal")));
            hashMap.put("LabelTanggal", cursor.getString(cursor.getColumnIndexOrThrow("LabelTanggal")));
            hashMap.put("LabelKepadaYth", cursor.getString(cursor.getColumnIndexOrThrow("LabelKepadaYth")));
            hashMap.put("LabelNO", cursor.getString(cursor.getColumnIndexOrThrow("LabelNO")));
            hashMap.put("LabelBANYAKNYA", cursor.getString(cursor.getColumnIndexOrThrow("LabelBANYAKNYA")));
            hashMap.put("LabelNAMABARANG", cursor.getString(cursor.getColumnIndexOrThrow("LabelNAMABARANG")));
            hashMap.put("LabelHARGA", cursor.getString(cursor.getColumnIndexOrThrow("LabelHARGA")));
            hashMap.put("Labeldisc", cursor.getString(cursor.getColumnIndexOrThrow("Labeldisc")));
            hashMap.put("LabelJUMLAH", cursor.getString(cursor.getColumnIndexOrThrow("LabelJUMLAH")));
            hashMap.put("LabelTotalQty", cursor.getString(cursor.getColumnIndexOrThrow("LabelTotalQty")));
            hashMap.put("LabelSUBTOTAL", cursor.getString(cursor.getColumnIndexOrThrow("LabelSUBTOTAL")));
            hashMap.put("LabelDISKON", cursor.getString(cursor.getColumnIndexOrThrow("LabelDISKON")));
            hashMap.put("LabelPAJAK", cursor.getString(cursor.getColumnIndexOrThrow("LabelPAJAK")));
            hashMap.put("LabelINCLUSIVE", cursor.getString(cursor.getColumnIndexOrThrow("LabelINCLUSIVE")));
            hashMap.put("LabelPAJAK2", cursor.getString(cursor.getColumnIndexOrThrow("LabelPAJAK2")));
            hashMap.put("LabelONGKIR", cursor.getString(cursor.getColumnIndexOrThrow("LabelONGKIR")));
            hashMap.put("LabelTOTAL", cursor.getString(cursor.getColumnIndexOrThrow("LabelTOTAL")));
            hashMap.put("LabelBAYAR", cursor.getString(cursor.getColumnIndexOrThrow("LabelBAYAR")));
            hashMap.put("LabelSISA", cursor.getString(cursor.getColumnIndexOrThrow("LabelSISA")));
            hashMap.put("LabelKEMBALI", cursor.getString(cursor.getColumnIndexOrThrow("LabelKEMBALI")));
            hashMap.put("LabelHormatKami", cursor.getString(cursor.getColumnIndexOrThrow("LabelHormatKami")));
            hashMap.put("LabelTandaTerima", cursor.getString(cursor.getColumnIndexOrThrow("LabelTandaTerima")));
            hashMap.put("LabelCatatan", cursor.getString(cursor.getColumnIndexOrThrow("LabelCatatan")));
            hashMap.put("LabelNoNota", cursor.getString(cursor.getColumnIndexOrThrow("LabelNoNota")));
            hashMap.put("LabelWaktu", cursor.getString(cursor.getColumnIndexOrThrow("LabelWaktu")));
            hashMap.put("SettingLain", cursor.getString(cursor.getColumnIndexOrThrow("SettingLain")));
            HTTPConn HttpConn = new HTTPConn();
            HttpConn.hitURL(GlobalVars.urlCloud, hashMap);
        }
        if (cursor!=null) cursor.close();
    }

    /**
     * Sends all unit conversions as one text. Every row, including the last, ends with the row
     * separator. An empty table sends nothing.
     */
    public static void UploadKonversiSatuan(Activity activity, String savedEmail) {
        DBHelper dbHelper = new DBHelper(activity, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
        SQLiteDatabase DB = dbHelper.getWritableDatabase();
        Cursor cursor = DB.rawQuery("SELECT * FROM tbkonversisatuan",null);
        if (cursor!=null &&  cursor.moveToFirst()) {
            StringBuilder DataGabungan = new StringBuilder();
            do {
                DataGabungan.append(cursor.getString(cursor.getColumnIndexOrThrow("SatuanB")))
                        .append("<~@col@~>").append(cursor.getString(cursor.getColumnIndexOrThrow("QtyK")))
                        .append("<~@col@~>").append(cursor.getString(cursor.getColumnIndexOrThrow("SatuanK")))
                        .append("<~@row@~>");
            } while (cursor.moveToNext());
            HashMap hashMap = new HashMap();
            hashMap.put("Page", "UPLOADKONVERSISATUAN");
            hashMap.put("Email", savedEmail);
            hashMap.put("Username", GlobalVars.SETTING_USERNAME);
            hashMap.put("_data", DataGabungan.toString());
            HTTPConn HttpConn = new HTTPConn();
            HttpConn.hitURL(GlobalVars.urlCloud, hashMap);
        }
        if (cursor!=null) cursor.close();
    }

    /**
     * Sends the store name, address, phone and footer note from the first row of tbsetting.
     */
    public static void UploadTokoSaya(Activity activity, String savedEmail) {
        DBHelper dbHelper = new DBHelper(activity, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
        SQLiteDatabase DB = dbHelper.getWritableDatabase();
        Cursor cursor = DB.rawQuery("SELECT * FROM tbsetting",null);
        if (cursor!=null &&  cursor.moveToFirst()) {
            HashMap hashMap = new HashMap();
            hashMap.put("Page", "UPLOADTOKOSAYA");
            hashMap.put("Email", savedEmail);
            hashMap.put("NamaToko", cursor.getString(cursor.getColumnIndexOrThrow("NamaToko")));
            hashMap.put("Alamat", cursor.getString(cursor.getColumnIndexOrThrow("Alamat")));
            hashMap.put("Telepon", cursor.getString(cursor.getColumnIndexOrThrow("Telepon")));
            hashMap.put("CatatanKaki", cursor.getString(cursor.getColumnIndexOrThrow("CatatanKaki")));
            HTTPConn HttpConn = new HTTPConn();
            HttpConn.hitURL(GlobalVars.urlCloud, hashMap);
        }
        if (cursor!=null) cursor.close();
    }

    /**
     * Gets the list of sales deletions for this account, fetches each one, applies it with
     * ParsingDeleteJual, and only then reports it back as the last processed deletion. Returns 1
     * when any entry was confirmed. An exception stops the remaining entries.
     */
    private int DownloadTabelJualHapus(Activity activity, BACKGROUNDCLOUD_Download bcd) {
        int result = 0;
        String resultHit, IDExim, TglWktHapus, ByKodeCabang, ByUsername;
        bcd.letPublishProgress(PROGRESS_START);

        HTTPConn HttpConn = new HTTPConn();
        HashMap hashMap = new HashMap();
        hashMap.put("Page", "DOWNLOADDAFTARHAPUSNOTA");
        hashMap.put("Email", savedEmail);
        hashMap.put("KodeCabang", GlobalVars.SETTING_KODECABANG);
        hashMap.put("Username", GlobalVars.SETTING_USERNAME);
        JSONObject jsonRoot = HttpConn.getJSON(GlobalVars.urlCloud, hashMap);
        if (jsonRoot!=null) {
            try {
                JSONArray jsonArray = jsonRoot.getJSONArray("DaftarHapusNota"); //ambil tag array
                JSONObject jsonObject;
                for(int i=0; i<jsonArray.length(); i++) {
                    jsonObject = jsonArray.getJSONObject(i);
                    IDExim = jsonObject.getString("IDExim");
                    TglWktHapus = jsonObject.getString("TglWktHapus");
                    ByKodeCabang = jsonObject.getString("ByKodeCabang");
                    ByUsername = jsonObject.getString("ByUsername");
                    //nota ditentukan berdasarkan ID-nya tersebut
                    hashMap = new HashMap();
                    hashMap.put("Page", "DOWNLOADHAPUSNOTA");
                    hashMap.put("Email", savedEmail);
                    hashMap.put("Username", GlobalVars.SETTING_USERNAME);
                    hashMap.put("IDExim", IDExim);
                    hashMap.put("TglWktHapus", TglWktHapus);
                    hashMap.put("ByKodeCabang", ByKodeCabang);
                    hashMap.put("ByUsername", ByUsername);
                    //mulai_hapus_nota_dari_server
                    bcd.letPublishProgress(PROGRESS_START);
                    resultHit = HttpConn.hitURL(GlobalVars.urlCloud, hashMap);
                    if (!resultHit.isEmpty()) {
                        // The marker update is sent only after the local delete succeeded. A
                        // failure here leaves that entry unconfirmed.
                        if (ParsingDeleteJual(activity, resultHit)) {
                            //catat hapus nota terakhir di server
                            hashMap = new HashMap();
                            hashMap.put("Page", "UPDATETGLWKTLASTHAPUSNOTA");
                            hashMap.put("Email", savedEmail);
                            hashMap.put("Username", GlobalVars.SETTING_USERNAME);
                            hashMap.put("TglWktLastHapusNota", TglWktHapus);
                            hashMap.put("IDEximLastHapusNota", IDExim);
                            resultHit = HttpConn.hitURL(GlobalVars.urlCloud, hashMap);
                            if (!resultHit.isEmpty()) {
                                if (resultHit.equals("OK")) {
                                    bcd.letPublishProgress(PROGRESS_DONE);
                                    if (jsonArray.length()>0) result = 1;
                                } else {
                                    bcd.letPublishProgress(PROGRESS_ERROR);
                                }
                            } else {
                                bcd.letPublishProgress(PROGRESS_ERROR);
                            }
                        } else {
                            bcd.letPublishProgress(PROGRESS_ERROR);
                        }
                    } else {
                        bcd.letPublishProgress(PROGRESS_ERROR);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return result;
    }

    // Returns 1 when at least one entry was processed and confirmed by the server, otherwise 0.
    private int DownloadTabelBeliHapus(Activity activity, BACKGROUNDCLOUD_Download bg)
    {
        // Same list, fetch, apply and confirm sequence as DownloadTabelJualHapus, applied through
        // ParsingDeleteBeli.
        bg.letPublishProgress(PROGRESS_START);

        int done = 0;
        HTTPConn conn = new HTTPConn();
        HashMap<String, String> data = new HashMap<>();
        data.put("Page", "DOWNLOADDAFTARHAPUSBELI");
        data.put("Email", this.savedEmail);
        data.put("KodeCabang", GlobalVars.SETTING_KODECABANG);
        data.put("Username", GlobalVars.SETTING_USERNAME);
        JSONObject json = conn.getJSON(GlobalVars.urlCloud, data);

        if (json != null)
        {
            try {

                String result = "";
                JSONArray jsonArray = json.getJSONArray("DaftarHapusBeli");
                for (int i = 0; i < jsonArray.length(); i++) {
                    int HASIL_PARSING;
                    JSONObject c = jsonArray.getJSONObject(i);

                    String IDExim = c.getString("IDExim");
                    String TglWktHapus = c.getString("TglWktHapus");
                    String ByKodeCabang = c.getString("ByKodeCabang");
                    String ByUsername = c.getString("ByUsername");

                    HashMap<String, String> data1 = new HashMap<>();
                    data1.put("Page", "DOWNLOADHAPUSBELI");
                    data1.put("Email", this.savedEmail);
                    data1.put("Username", GlobalVars.SETTING_USERNAME);
                    data1.put("IDExim", IDExim);
                    data1.put("TglWktHapus", TglWktHapus);
                    data1.put("ByKodeCabang", ByKodeCabang);
                    data1.put("ByUsername", ByUsername);

                    bg.letPublishProgress(PROGRESS_START);
                    result = conn.hitURL(GlobalVars.urlCloud, data1);

                    if (result.isEmpty()) {
                        HASIL_PARSING = PROGRESS_ERROR;
                    } else {

                        if (this.ParsingDeleteBeli(activity, result)) {
                            HashMap<String, String> data2 = new HashMap<>();
                            data2.put("Page", "UPDATETGLWKTLASTHAPUSBELI");
                            data2.put("Email", this.savedEmail);
                            data2.put("Username", GlobalVars.SETTING_USERNAME);
                            data2.put("TglWktLastHapusBeli", TglWktHapus);
                            data2.put("IDEximLastHapusBeli", IDExim);

                            result = conn.hitURL(GlobalVars.urlCloud, data2);
                            if (result.isEmpty()) {
                                HASIL_PARSING = PROGRESS_ERROR;
                            } else if (result.equals("OK")) {
                                HASIL_PARSING = PROGRESS_DONE;
                                done = 1;
                            } else {
                                HASIL_PARSING = PROGRESS_ERROR;
                            }

                        } else {
                            HASIL_PARSING = PROGRESS_ERROR;
                        }
                    }
                    bg.letPublishProgress(HASIL_PARSING);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception ex)
            {
                ex.printStackTrace();
            }

        }
        return done;
    }

    /**
     * Fetches new or changed expenses, upserts each one with ParsingInsertBiaya, and confirms it
     * with its upload time and IDExim. Returns 1 when any entry was confirmed.
     */
    private int DownloadTabelBiaya(Activity activity, BACKGROUNDCLOUD_Download bg)
    {
        bg.letPublishProgress(PROGRESS_START);

        int done = 0;
        HTTPConn conn = new HTTPConn();
        HashMap<String, String> data = new HashMap<>();
        data.put("Page", "DOWNLOADDAFTARBIAYA");
        data.put("Email", this.savedEmail);
        data.put("KodeCabang", GlobalVars.SETTING_KODECABANG);
        data.put("Username", GlobalVars.SETTING_USERNAME);
        JSONObject json = conn.getJSON(GlobalVars.urlCloud, data);

        if (json != null)
        {
            try {

                String result = "";
                JSONArray jsonArray = json.getJSONArray("DaftarBiaya");
                for (int i = 0; i < jsonArray.length(); i++) {
                    int HASIL_PARSING;
                    JSONObject c = jsonArray.getJSONObject(i);

                    String IDExim = c.getString("IDExim");
                    String TglWktUpload = c.getString("TglWktUpload");
                    String ByKodeCabang = c.getString("ByKodeCabang");
                    String ByUsername = c.getString("ByUsername");

                    HashMap<String, String> data1 = new HashMap<>();
                    data1.put("Page", "DOWNLOADBIAYA");
                    data1.put("Email", this.savedEmail);
                    data1.put("Username", GlobalVars.SETTING_USERNAME);
                    data1.put("IDExim", IDExim);
                    data1.put("TglWktUpload", TglWktUpload);
                    data1.put("ByKodeCabang", ByKodeCabang);
                    data1.put("ByUsername", ByUsername);

                    bg.letPublishProgress(PROGRESS_START);
                    result = conn.hitURL(GlobalVars.urlCloud, data1);

                    if (result.isEmpty()) {
                        HASIL_PARSING = PROGRESS_ERROR;
                    } else {

                        if (this.ParsingInsertBiaya(activity, result)) {
                            HashMap<String, String> data2 = new HashMap<>();
                            data2.put("Page", "UPDATETGLWKTLASTDOWNLOADBIAYA");
                            data2.put("Email", this.savedEmail);
                            data2.put("Username", GlobalVars.SETTING_USERNAME);
                            // The marker carries the entry's server upload time and IDExim, not
                            // the local time.
                            data2.put("TglWktLastDownloadBiaya", TglWktUpload);
                            data2.put("IDEximLastDownloadBiaya", IDExim);

                            result = conn.hitURL(GlobalVars.urlCloud, data2);
                            if (result.isEmpty()) {
                                HASIL_PARSING = PROGRESS_ERROR;
                            } else if (result.equals("OK")) {
                                HASIL_PARSING = PROGRESS_DONE;
                                done = 1;
                            } else {
                                HASIL_PARSING = PROGRESS_ERROR;
                            }

                        } else {
                            HASIL_PARSING = PROGRESS_ERROR;
                        }
                    }
                    bg.letPublishProgress(HASIL_PARSING);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception ex)
            {
                ex.printStackTrace();
            }

        }
        return done;
    }

    /**
     * Applies expense deletions through ParsingDeleteBiaya, with the same confirm step as the
     * other downloads.
     */
    private int DownloadTabelBiayaHapus(Activity activity, BACKGROUNDCLOUD_Download bg)
    {
        bg.letPublishProgress(PROGRESS_START);

        int done = 0;
        HTTPConn conn = new HTTPConn();
        HashMap<String, String> data = new HashMap<>();
        data.put("Page", "DOWNLOADDAFTARHAPUSBIAYA");
        data.put("Email", this.savedEmail);
        data.put("KodeCabang", GlobalVars.SETTING_KODECABANG);
        data.put("Username", GlobalVars.SETTING_USERNAME);
        JSONObject json = conn.getJSON(GlobalVars.urlCloud, data);

        if (json != null)
        {
            try {

                String result = "";
                JSONArray jsonArray = json.getJSONArray("DaftarHapusBiaya");
                for (int i = 0; i < jsonArray.length(); i++) {
                    int HASIL_PARSING;
                    JSONObject c = jsonArray.getJSONObject(i);

                    String IDExim = c.getString("IDExim");
                    String TglWktHapus = c.getString("TglWktHapus");
                    String ByKodeCabang = c.getString("ByKodeCabang");
                    String ByUsername = c.getString("ByUsername");

                    HashMap<String, String> data1 = new HashMap<>();
                    data1.put("Page", "DOWNLOADHAPUSBIAYA");
                    data1.put("Email", this.savedEmail);
                    data1.put("Username", GlobalVars.SETTING_USERNAME);
                    data1.put("IDExim", IDExim);
                    data1.put("TglWktHapus", TglWktHapus);
                    data1.put("ByKodeCabang", ByKodeCabang);
                    data1.put("ByUsername", ByUsername);

                    bg.letPublishProgress(PROGRESS_START);
                    result = conn.hitURL(GlobalVars.urlCloud, data1);

                    if (result.isEmpty()) {
                        HASIL_PARSING = PROGRESS_ERROR;
                    } else {

                        if (this.ParsingDeleteBiaya(activity, result)) {
                            HashMap<String, String> data2 = new HashMap<>();
                            data2.put("Page", "UPDATETGLWKTLASTHAPUSBIAYA");
                            data2.put("Email", this.savedEmail);
                            data2.put("Username", GlobalVars.SETTING_USERNAME);
                            data2.put("TglWktLastHapusBiaya", TglWktHapus);
                            data2.put("IDEximLastHapusBiaya", IDExim);

                            result = conn.hitURL(GlobalVars.urlCloud, data2);
                            if (result.isEmpty()) {
                                HASIL_PARSING = PROGRESS_ERROR;
                            } else if (result.equals("OK")) {
                                HASIL_PARSING = PROGRESS_DONE;
                                done = 1;
                            } else {
                                HASIL_PARSING = PROGRESS_ERROR;
                            }

                        } else {
                            HASIL_PARSING = PROGRESS_ERROR;
                        }
                    }
                    bg.letPublishProgress(HASIL_PARSING);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception ex)
            {
                ex.printStackTrace();
            }

        }
        return done;
    }

    /**
     * Fetches new or changed transfers and upserts them through ParsingInsertTransfer before
     * confirming each one.
     */
    private int DownloadTabelTransfer(Activity activity, BACKGROUNDCLOUD_Download bg)
    {
        bg.letPublishProgress(PROGRESS_START);

        int done = 0;
        HTTPConn conn = new HTTPConn();
        HashMap<String, String> data = new HashMap<>();
        data.put("Page", "DOWNLOADDAFTARTRANSFER");
        data.put("Email", this.savedEmail);
        data.put("KodeCabang", GlobalVars.SETTING_KODECABANG);
        data.put("Username", GlobalVars.SETTING_USERNAME);
        JSONObject json = conn.getJSON(GlobalVars.urlCloud, data);

        if (json != null)
        {
            try {

                String result = "";
                JSONArray jsonArray = json.getJSONArray("DaftarTransfer");
                for (int i = 0; i < jsonArray.length(); i++) {
                    int HASIL_PARSING;
                    JSONObject c = jsonArray.getJSONObject(i);

                    String IDExim = c.getString("IDExim");
                    String TglWktUpload = c.getString("TglWktUpload");
                    String ByKodeCabang = c.getString("ByKodeCabang");
                    String ByUsername = c.getString("ByUsername");

                    HashMap<String, String> data1 = new HashMap<>();
                    data1.put("Page", "DOWNLOADTRANSFER");
                    data1.put("Email", this.savedEmail);
                    data1.put("Username", GlobalVars.SETTING_USERNAME);
                    data1.put("IDExim", IDExim);
                    data1.put("TglWktUpload", TglWktUpload);
                    data1.put("ByKodeCabang", ByKodeCabang);
                    data1.put("ByUsername", ByUsername);

                    bg.letPublishProgress(PROGRESS_START);
                    result = conn.hitURL(GlobalVars.urlCloud, data1);

                    if (result.isEmpty()) {
                        HASIL_PARSING = PROGRESS_ERROR;
                    } else {

                        if (this.ParsingInsertTransfer(activity, result)) {
                            HashMap<String, String> data2 = new HashMap<>();
                            data2.put("Page", "UPDATETGLWKTLASTDOWNLOADTRANSFER");
                            data2.put("Email", this.savedEmail);
                            data2.put("Username", GlobalVars.SETTING_USERNAME);
                            data2.put("TglWktLastDownloadTransfer", TglWktUpload);
                            data2.put("IDEximLastDownloadTransfer", IDExim);

                            result = conn.hitURL(GlobalVars.urlCloud, data2);
                            if (result.isEmpty()) {
                                HASIL_PARSING = PROGRESS_ERROR;
                            } else if (result.equals("OK")) {
                                HASIL_PARSING = PROGRESS_DONE;
                                done = 1;
                            } else {
                                HASIL_PARSING = PROGRESS_ERROR;
                            }

                        } else {
                            HASIL_PARSING = PROGRESS_ERROR;
                        }
                    }
                    bg.letPublishProgress(HASIL_PARSING);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception ex)
            {
                ex.printStackTrace();
            }

        }
        return done;
    }

    /**
     * Applies transfer deletions through ParsingDeleteTransfer, then confirms each one.
     */
    private int DownloadTabelTransferHapus(Activity activity, BACKGROUNDCLOUD_Download bg)
    {
        bg.letPublishProgress(PROGRESS_START);

        int done = 0;
        HTTPConn conn = new HTTPConn();
        HashMap<String, String> data = new HashMap<>();
        data.put("Page", "DOWNLOADDAFTARHAPUSTRANSFER");
        data.put("Email", this.savedEmail);
        data.put("KodeCabang", GlobalVars.SETTING_KODECABANG);
        data.put("Username", GlobalVars.SETTING_USERNAME);
        JSONObject json = conn.getJSON(GlobalVars.urlCloud, data);

        if (json != null)
        {
            try {

                String result = "";
                JSONArray jsonArray = json.getJSONArray("DaftarHapusTransfer");
                for (int i = 0; i < jsonArray.length(); i++) {
                    int HASIL_PARSING;
                    JSONObject c = jsonArray.getJSONObject(i);

                    String IDExim = c.getString("IDExim");
                    String TglWktHapus = c.getString("TglWktHapus");
                    String ByKodeCabang = c.getString("ByKodeCabang");
                    String ByUsername = c.getString("ByUsername");

                    HashMap<String, String> data1 = new HashMap<>();
                    data1.put("Page", "DOWNLOADHAPUSTRANSFER");
                    data1.put("Email", this.savedEmail);
                    data1.put("Username", GlobalVars.SETTING_USERNAME);
                    data1.put("IDExim", IDExim);
                    data1.put("TglWktHapus", TglWktHapus);
                    data1.put("ByKodeCabang", ByKodeCabang);
                    data1.put("ByUsername", ByUsername);

                    bg.letPublishProgress(PROGRESS_START);
                    result = conn.hitURL(GlobalVars.urlCloud, data1);

                    if (result.isEmpty()) {
                        HASIL_PARSING = PROGRESS_ERROR;
                    } else {

                        if (this.ParsingDeleteTransfer(activity, result)) {
                            HashMap<String, String> data2 = new HashMap<>();
                            data2.put("Page", "UPDATETGLWKTLASTHAPUSTRANSFER");
                            data2.put("Email", this.savedEmail);
                            data2.put("Username", GlobalVars.SETTING_USERNAME);
                            data2.put("TglWktLastHapusTransfer", TglWktHapus);
                            data2.put("IDEximLastHapusTransfer", IDExim);

                            result = conn.hitURL(GlobalVars.urlCloud, data2);
                            if (result.isEmpty()) {
                                HASIL_PARSING = PROGRESS_ERROR;
                            } else if (result.equals("OK")) {
                                HASIL_PARSING = PROGRESS_DONE;
                                done = 1;
                            } else {
                                HASIL_PARSING = PROGRESS_ERROR;
                            }

                        } else {
                            HASIL_PARSING = PROGRESS_ERROR;
                        }
                    }
                    bg.letPublishProgress(HASIL_PARSING);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception ex)
            {
                ex.printStackTrace();
            }

        }
        return done;
    }

    /**
     * Counts the sales, purchase and expense notes stored under the current username and reports
     * the three counts, with the account and branch, to the server. The reply is not checked.
     */
    private void Update_TermasukUsernameSendiri(Activity activity)
    {
        HTTPConn conn = new HTTPConn();
        DBHelper helper = new DBHelper(activity, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
        SQLiteDatabase db = helper.getWritableDatabase();
        int JumlahNotaJual = 0;
        int JumlahNotaBeli = 0;
        int JumlahNotaBiaya = 0;

        Cursor cur = db.rawQuery("SELECT COUNT(_no) jum FROM tbjual WHERE Username='"+ Utils.valid(GlobalVars.SETTING_USERNAME)+"'", null);
        if (cur != null && cur.moveToFirst()){
            JumlahNotaJual = cur.getInt(cur.getColumnIndexOrThrow("jum"));
        }
        if (cur != null) {
            cur.close();
        }

        cur = db.rawQuery("SELECT COUNT(_no) jum FROM tbbeli WHERE Username='"+ Utils.valid(GlobalVars.SETTING_USERNAME)+"'", null);
        if (cur != null && cur.moveToFirst()){
            JumlahNotaBeli = cur.getInt(cur.getColumnIndexOrThrow("jum"));
        }
        if (cur != null) {
            cur.close();
        }

        cur = db.rawQuery("SELECT COUNT(_no) jum FROM tbbiaya WHERE Username='"+ Utils.valid(GlobalVars.SETTING_USERNAME)+"'", null);
        if (cur != null && cur.moveToFirst()){
            JumlahNotaBiaya = cur.getInt(cur.getColumnIndexOrThrow("jum"));
        }
        if (cur != null) {
            cur.close();
        }


        // The database helper is closed before the network call; the counts are already held in
        // local variables.
        helper.close();

        HashMap<String, String> data = new HashMap<>();
        data.put("Page", "UPDATETERMASUKUSERNAMESENDIRI");
        data.put("Email", this.savedEmail);
        data.put("KodeCabang", GlobalVars.SETTING_KODECABANG);
        data.put("Username", GlobalVars.SETTING_USERNAME);
        data.put("JumlahNotaJual", String.valueOf(JumlahNotaJual));
        data.put("JumlahNotaBeli", String.valueOf(JumlahNotaBeli));
        data.put("JumlahNotaBiaya", String.valueOf(JumlahNotaBiaya));
        conn.hitURL(GlobalVars.urlCloud, data);
    }

    /**
     * Handles purchases whose branch changed. Only entries whose previous branch is this device's
     * are processed and confirmed. HapusBeliKarenaUbahKodeCabang always returns true, so every
     * such entry goes straight to the confirm step, and entries of other branches stay
     * unconfirmed.
     */
    private int DownloadTabelBeliUbahKodeCabang(Activity activity, BACKGROUNDCLOUD_Download thread)
    {
        int done=0;
        thread.letPublishProgress(PROGRESS_START);

        JSONObject j;
        HTTPConn conn=new HTTPConn();
        HashMap<String, String> data = new HashMap<>();

        data.clear();
        data.put("Page","DOWNLOADDAFTARBELIUBAHKODECABANG");
        data.put("Email",savedEmail);
        data.put("KodeCabang", GlobalVars.SETTING_KODECABANG);
        data.put("Username", GlobalVars.SETTING_USERNAME);

        j = conn.getJSON(GlobalVars.urlCloud,data);

        if(j!=null) {
            try {
                int r;
                JSONArray jsonArray = j.getJSONArray("DaftarBeliUbahKodeCabang");
                JSONObject obj;

                String IDExim;
                String TglWkt;
                String PrevKodeCabang;
                String NewKodeCabang;
                int progress=PROGRESS_START;
                for (r = 0; r < jsonArray.length(); r++) {
                    obj = jsonArray.getJSONObject(r);
                    IDExim = obj.getString("IDExim");
                    TglWkt = obj.getString("TglWkt");
                    PrevKodeCabang=obj.getString("PrevKodeCabang");
                    NewKodeCabang=obj.getString("NewKodeCabang");
                    thread.letPublishProgress(PROGRESS_START);
                    Log.e("DOWNLOAUBAHKODECAB",IDExim+" "+TglWkt+" "+PrevKodeCabang+" "+NewKodeCabang);

                    if(PrevKodeCabang.equals(GlobalVars.SETTING_KODECABANG))
                    {
                        if(HapusBeliKarenaUbahKodeCabang(activity,IDExim))
                        {
                            {//update LastBeli
                                data.clear();
                                data.put("Page", "UPDATETGLWKTLASTBELIUBAHKODECABANG");
                                data.put("Email", savedEmail);
                                data.put("Username", GlobalVars.SETTING_USERNAME);
                                data.put("TglWktLastBeliUbahKodeCabang", TglWkt);
                                data.put("IDEximLastBeliUbahKodeCabang", IDExim);

                                String result=conn.hitURL(GlobalVars.urlCloud, data);
                                if (!result.isEmpty()) {
                                    if (result.equals("OK")) {
                                        progress=PROGRESS_DONE;
                                        done = 1;
                                    } else {
                                        progress=PROGRESS_ERROR;
                                    }
                                } else {
                                    progress=PROGRESS_ERROR;
                                }
                            }
                        }
                        else
                        {
                            progress=PROGRESS_ERROR;
                        }
                    }
                    thread.letPublishProgress(progress);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return done;
    }

    /**
     * Same handling as DownloadTabelBeliUbahKodeCabang, for expenses.
     */
    private int DownloadTabelBiayaUbahKodeCabang(Activity activity, BACKGROUNDCLOUD_Download thread)
    {
        int done=0;
        thread.letPublishProgress(PROGRESS_START);

        JSONObject j;
        HTTPConn conn=new HTTPConn();
        HashMap<String, String> data = new HashMap<>();

        data.clear();
        data.put("Page","DOWNLOADDAFTARBIAYAUBAHKODECABANG");
        data.put("Email",savedEmail);
        data.put("KodeCabang", GlobalVars.SETTING_KODECABANG);
        data.put("Username", GlobalVars.SETTING_USERNAME);

        j = conn.getJSON(GlobalVars.urlCloud,data);

        if(j!=null) {
            try {
                int r;
                JSONArray jsonArray = j.getJSONArray("DaftarBiayaUbahKodeCabang");
                JSONObject obj;

                String IDExim;
                String TglWkt;
                String PrevKodeCabang;
                int progress=PROGRESS_START;
                for (r = 0; r < jsonArray.length(); r++) {
                    obj = jsonArray.getJSONObject(r);
                    IDExim = obj.getString("IDExim");
                    TglWkt = obj.getString("TglWkt");
                    PrevKodeCabang=obj.getString("PrevKodeCabang");
                    // The value is not stored, but reading it means an entry without NewKodeCabang
                    // throws and ends the loop.
                    obj.getString("NewKodeCabang");
                    thread.letPublishProgress(PROGRESS_START);

                    if(PrevKodeCabang.equals(GlobalVars.SETTING_KODECABANG))
                    {
                        if(HapusBiayaKarenaUbahKodeCabang(activity,IDExim))
                        {
                            {//update LastBiaya
                                data.clear();
                                data.put("Page", "UPDATETGLWKTLASTBIAYAUBAHKODECABANG");
                                data.put("Email", savedEmail);
                                data.put("Username", GlobalVars.SETTING_USERNAME);
                                data.put("TglWktLastBiayaUbahKodeCabang", TglWkt);
                                data.put("IDEximLastBiayaUbahKodeCabang", IDExim);

                                String result=conn.hitURL(GlobalVars.urlCloud, data);
                                if (!result.isEmpty()) {
                                    if (result.equals("OK")) {
                                        progress=PROGRESS_DONE;
                                        done = 1;
                                    } else {
                                        progress=PROGRESS_ERROR;
                                    }
                                } else {
                                    progress=PROGRESS_ERROR;
                                }
                            }
                        }
                        else
                        {
                            progress=PROGRESS_ERROR;
                        }
                    }
                    thread.letPublishProgress(progress);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return done;
    }

    /**
     * Applies username changes from the server through UbahUsername, then confirms each one by its
     * time. Returns 1 when any change was confirmed.
     */
    private int DownloadUbahUsername(Activity activity,BACKGROUNDCLOUD_Download thread)
    {
        int done=0;
        thread.letPublishProgress(PROGRESS_START);
        JSONObject j;
        HTTPConn conn=new HTTPConn();
        HashMap<String, String> data = new HashMap<>();

        data.clear();
        data.put("Page","DOWNLOADUBAHUSER");
        data.put("Email",savedEmail);
        data.put("Username", GlobalVars.SETTING_USERNAME);

        j = conn.getJSON(GlobalVars.urlCloud,data);

        if(j!=null) {
            try {
                int r;
                JSONArray jsonArray = j.getJSONArray("UbahUser");
                JSONObject obj;

                String TglWkt;
                String PrevKodeCabang;
                String PrevUsername;
                String NewKodeCabang;
                String NewUsername;
                int progress=PROGRESS_START;
                for (r = 0; r < jsonArray.length(); r++) {
                    obj = jsonArray.getJSONObject(r);
                    TglWkt = obj.getString("TglWkt");
                    PrevKodeCabang = obj.getString("PrevKodeCabang");
                    PrevUsername = obj.getString("PrevUsername");
                    NewKodeCabang = obj.getString("NewKodeCabang");
                    NewUsername = obj.getString("NewUsername");
                    thread.letPublishProgress(PROGRESS_START);
                    if (UbahUsername(activity, PrevKodeCabang, PrevUsername, NewKodeCabang, NewUsername)) {
                        {//update Statatus
                            data.clear();
                            data.put("Page", "UPDATETGLWKTLASTUBAHUSER");
                            data.put("Email", savedEmail);
                            data.put("Username", GlobalVars.SETTING_USERNAME);
                            data.put("TglWktLastUbahUser", TglWkt);

                            String result = conn.hitURL(GlobalVars.urlCloud, data);
                            if (!result.isEmpty()) {
                                if (result.equals("OK")) {
                                    progress=PROGRESS_DONE;
                                    done = 1;
                                } else {
                                    progress=PROGRESS_ERROR;
                                }
                            } else {
                                progress=PROGRESS_ERROR;
                            }
                        }
                    }
                    else
                    {
                        progress=PROGRESS_ERROR;
                    }
                    thread.letPublishProgress(progress);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return done;
    }

    /**
     * Applies branch-code changes through UbahCabang, then confirms each one by its time.
     */
    private int DownloadUbahCabang(Activity activity,BACKGROUNDCLOUD_Download thread)
    {
        int done=0;

        thread.letPublishProgress(PROGRESS_START);
        JSONObject j;
        HTTPConn conn=new HTTPConn();
        HashMap<String, String> data = new HashMap<>();

        data.clear();
        data.put("Page","DOWNLOADUBAHCABANG");
        data.put("Email",savedEmail);
        data.put("Username", GlobalVars.SETTING_USERNAME);

        j = conn.getJSON(GlobalVars.urlCloud,data);

        if(j!=null) {
            try {
                int r;
                JSONArray jsonArray = j.getJSONArray("UbahCabang");
                JSONObject obj;

                String TglWkt ;
                String PrevKodeCabang;
                String NewKodeCabang;
                int progress;
                for (r = 0; r < jsonArray.length(); r++) {
                    obj = jsonArray.getJSONObject(r);
                    TglWkt = obj.getString("TglWkt");
                    PrevKodeCabang = obj.getString("PrevKodeCabang");
                    NewKodeCabang = obj.getString("NewKodeCabang");
                    thread.letPublishProgress(PROGRESS_START);
                    if (UbahCabang(activity, PrevKodeCabang, NewKodeCabang)) {
                        {//update Statatus
                            data.clear();
                            data.put("Page", "UPDATETGLWKTLASTUBAHCABANG");
                            data.put("Email", savedEmail);
                            data.put("Username", GlobalVars.SETTING_USERNAME);
                            data.put("TglWktLastUbahCabang", TglWkt);

                            String result = conn.hitURL(GlobalVars.urlCloud, data);
                            if (!result.isEmpty()) {
                                if (result.equals("OK")) {
                                    progress=PROGRESS_DONE;
                                    done = 1;
                                } else {
                                    progress=PROGRESS_ERROR;
                                }
                            } else {
                                progress=PROGRESS_ERROR;
                            }
                        }
                    }
                    else
                    {
                        progress=PROGRESS_ERROR;
                    }
                    thread.letPublishProgress(progress);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return done;
    }

    /**
     * Downloads the formatting and label settings and writes every non-empty value into tbsetting,
     * then reloads the general settings. It is static so the background task classes can call it.
     */
    private static void DownloadLokalisasi(Activity activity,String emailCewe)
    {
        JSONObject j;
        HTTPConn conn = new HTTPConn();
        int q=0;
        int r=0;

        String[] arraykolomLokalisasi = new String[] {"FormatTanggal","MataUang","DigitDesimal",
                "LabelTanggal","LabelKepadaYth", "LabelNO" ,
                "LabelBANYAKNYA", "LabelNAMABARANG", "LabelHARGA" , "Labeldisc",
                "LabelJUMLAH", "LabelTotalQty",
                "LabelTOTAL", "LabelBAYAR", "LabelSISA", "LabelKEMBALI", "LabelSUBTOTAL",
                "LabelDISKON", "LabelPAJAK",
                "LabelINCLUSIVE", "LabelPAJAK2", "LabelONGKIR", "LabelHormatKami",
                "LabelTandaTerima", "LabelCatatan", "LabelNoNota", "LabelWaktu", "SettingLain"};
        String kolomLokalisasi;
        String nilaiKolom;

        HashMap<String, String> data = new HashMap<>();

        data.clear();
        data.put("Page","DOWNLOADLOKALISASI");
        data.put("Email",emailCewe);

        j = conn.getJSON(GlobalVars.urlCloud,data);

        if(j!=null) {
            try {
                JSONArray jsonArray = j.getJSONArray("Lokalisasi");
                JSONObject obj;

                for (r = 0; r < jsonArray.length(); r++) {
                    obj=jsonArray.getJSONObject(r);
                    DBHelper d = new DBHelper(activity, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
                    SQLiteDatabase sq = d.getWritableDatabase();
                    // The loop bound 28 equals the length of arraykolomLokalisasi, so adding a
                    // column means changing both. A key missing from the JSON makes getString
                    // throw and ends the download.
                    ContentValues nilai = new ContentValues();

                    // only non-empty values overwrite the stored setting
                    for (q = 0; q < 28; q++) {
                        kolomLokalisasi = arraykolomLokalisasi[q];
                        if (!obj.getString(kolomLokalisasi).isEmpty()) {
                            nilaiKolom = obj.getString(kolomLokalisasi);
                            nilai.put(kolomLokalisasi, nilaiKolom);
                        }
                    }
                    // The where clause is empty, so every tbsetting row receives the values.
                    sq.update("tbsetting", nilai, "", null);
                    d.close();

                    // Reloads the settings into memory so the new formats apply without a restart.
                    Utils.BacaSettingUmum(activity);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Replaces the local unit-conversion table with the server's list. The helper is closed on
     * every path.
     */
    private static void DownloadKonversiSatuan(Activity activity,String emailCewe)
    {
        JSONObject j;
        HTTPConn conn = new HTTPConn();
        String namadb= GlobalVars.DBNAME;
        int dbVersion=GlobalVars.DBVERSION;
        DBHelper d = new DBHelper(activity,namadb,null,dbVersion);
        SQLiteDatabase sq = d.getWritableDatabase();

        HashMap<String, String> data = new HashMap<>();

        data.clear();
        data.put("Page","DOWNLOADKONVERSISATUAN");
        data.put("Email",emailCewe);

        j = conn.getJSON(GlobalVars.urlCloud,data);

        if(j!=null) {
            try {
                String isidb;
                JSONArray jsonArray = j.getJSONArray("KonversiSatuan");
                // The table is emptied only once the list has come back. If parsing fails partway,
                // it keeps only the rows inserted before the failure.
                sq.execSQL("DELETE FROM tbkonversisatuan");
                JSONObject obj;
                String SatuanB;
                String QtyK;
                String SatuanK;

                for (int r = 0; r < jsonArray.length(); r++) {
                    obj=jsonArray.getJSONObject(r);
                    SatuanB = obj.getString("SatuanB");
                    QtyK = obj.getString("QtyK");
                    SatuanK = obj.getString("SatuanK");
                    // VALUES is positional, so the order SatuanB, QtyK, SatuanK must match the
                    // column order of tbkonversisatuan.
                    isidb="INSERT INTO tbkonversisatuan VALUES('"+ Utils.valid(SatuanB)+"','"+
                            Utils.valid(QtyK)+"','"+Utils.valid(SatuanK)+"')";
                    sq.execSQL(isidb);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        d.close();
    }

    /**
     * Applies one downloaded sales note. A NOTA row inserts or replaces the header, and the BAYAR,
     * ITEM and VARIAN rows that follow attach to that note through the variable no. Stock changes
     * apply only when the note belongs to this device's branch. Returns false on any exception.
     */
    private boolean ParsingInsertJual(Activity act, String pesan){
        try {
            // The NOTA row must come before its BAYAR, ITEM and VARIAN rows, because those use the
            // _no that the NOTA row sets.
            String[] arr1 = pesan.split(sepRow);
            DBHelper dbh = new DBHelper(act, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
            SQLiteDatabase db = dbh.getWritableDatabase();
            String no = "";
            String namaCabangNota = "";
            String[] arr2;
            for (String s : arr1) {
                arr2 = s.trim().split(sepCol);
                for(int i=0; i<arr2.length; i++){
                    arr2[i]=arr2[i].trim();
                }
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
                    // Older senders end before these fields. A row of length 31 (indices 0 to 30)
                    // stores bPesanan "0" and an empty _mp_.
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

                    // An existing note matches by IDExim, or as a marketplace order whose _mp_
                    // contains "IDOrder" and whose NoNota equals the downloaded one.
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
                            // Gives back the old note's quantities before it is replaced. Example:
                            // an old note that sold 3 pcs of an item adds 3 back, unless a nonzero
                            // stock correction for that item and branch is dated at or after the
                            // note, in which case that item is left as it is.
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
                        // Variant stock is given back the same way, with "+".
                        Utils.updateStokVarianPerNota(this, "tbjual", no, "+");

                        String _mp=curC.getString(curC.getColumnIndexOrThrow("_mp_"));
                        // For a marketplace note the local username is kept, so the update leaves
                        // that column unchanged.
                        if(_mp.contains("IDOrder")){
                            dt.remove("Username");
                        }

                        db.update("tbjual", dt, "_no=?", new String[] { no });

                        // Both the note's current date and its old date are marked for
                        // recalculation, since the update may have moved the note to another day.
                        Utils.catatTanggalRecalcByNoTransaksi(this, Utils.MATransaksi.Jual,no);
                        Utils.catatTanggalRecalc(this, Utils.MATransaksi.Jual,tanggalLama);

                        //bersihkan
                        db.delete("tbjualbayar", "_no=?", new String[] { no });
                        db.delete("tbjualitem", "_no=?", new String[]{no});
                        db.delete("tbjualitemvarian", "_no=?", new String[]{no});
                    }else{
                        //baru -> insert
                        db.insert("tbjual", null, dt);
                        // The new row's rowid becomes no, which the following rows of this note
                        // use.
                        Cursor curLI=db.rawQuery("SELECT last_insert_rowid() _last FROM tbjual",null);
                        if(curLI!=null && curLI.moveToFirst()){
                            no = curLI.getString(curLI.getColumnIndexOrThrow("_last"));
                            Utils.catatTanggalRecalc(this, Utils.MATransaksi.Jual,arr2[3]);
                        }
                        if(curLI!=null) curLI.close();
                    }
                    if(curC!=null) curC.close();

                    // A customer with this exact name and address is added when none exists.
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
                    // Any earlier copy of this payment (same note and id_ol) was deleted just
                    // above, so applying the same download again replaces it instead of adding a
                    // second row.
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
                    // A quantity that is not a number throws here, and the whole parse returns
                    // false, keeping the rows written so far.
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
                    // An unknown item is created with stock 0 and the note's unit price, provided
                    // it has a name.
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
                    // For this branch, and when no later stock correction exists, the stock is
                    // reduced. Example: QtyK 2.0 gives Stok=Stok-'2.0', and SQLite treats the
                    // quoted number as numeric in the subtraction.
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
                    // A variant row already present is skipped, so the stock deduction that
                    // follows runs once per variant row.
                    Cursor cur=db.rawQuery("SELECT * FROM tbjualitemvarian WHERE _no=? " +
                            "  AND UrutanItem=? " +
                            "  AND _urutvar=? " +
                            "  AND Varian1=? " +
                            "  AND Varian2=?", new String[]{no, urut, _urutvar, varian1, varian2});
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
            // Reached only when every row parsed without an exception.
            dbh.close();
        }catch(Exception e){
            return false;
        }
        return true;
    }

    /**
     * Applies one downloaded purchase. A PEMBELIAN row inserts or replaces the header, and the
     * BAYAR, ITEM and VARIAN rows that follow attach to _notaInserted. Stock is added only when
     * TambahStokKodeCabang is this device's branch. Returns false on any exception.
     */
    private boolean ParsingInsertBeli(Activity act, String txtTransaction) {
        boolean bOK = false;
        try {
            String[] tabRows = txtTransaction.split(sepRow);
            DBHelper dbHelper = new DBHelper(act, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            String TambahStokKodeCabang = "";
            String _notaInserted = "";
            for (int i=0; i<tabRows.length; i++) {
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
                    values.put("bUpload","1");

                    // Columns 27 and 28 are optional. A shorter row stores an empty stock branch
                    // and no Cetak.
                    try { values.put("TambahStokKodeCabang",tabColumn[27]); TambahStokKodeCabang=tabColumn[27]; } catch (Exception ex) { values.put("TambahStokKodeCabang",""); TambahStokKodeCabang=""; }
                    try { values.put("Cetak",tabColumn[28]); } catch (Exception ex) {  }
                    Cursor cursor = db.rawQuery("SELECT * FROM tbbeli WHERE IDExim='"+Utils.valid(tabColumn[1])+"'", null);
                    if (cursor != null && cursor.moveToFirst()) {
                        String updateNo = cursor.getString(cursor.getColumnIndexOrThrow("_no"));
                        String nota_kodecabang_pembelian = cursor.getString(cursor.getColumnIndexOrThrow("TambahStokKodeCabang"));
                        String oldbeli_tgl=cursor.getString(cursor.getColumnIndexOrThrow("Tanggal"));
                        //UPDATE EXECUTE PCS SATUAN
                        if(GlobalVars.SETTING_KODECABANG.equals(nota_kodecabang_pembelian)) {
                            // Takes back the old purchase's quantities before it is replaced,
                            // skipping items with a nonzero stock correction dated at or after the
                            // purchase. This is the mirror of the sales case.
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
                        // Variant stock is taken back with "-".
                        Utils.updateStokVarianPerNota(this, "tbbeli",updateNo,"-");
                        db.update("tbbeli", values, "_no=?", new String[]{updateNo});
                        Utils.catatTanggalRecalcByNoTransaksi(this, Utils.MATransaksi.Beli, updateNo);
                        Utils.catatTanggalRecalc(this, Utils.MATransaksi.Beli, oldbeli_tgl);
                        //RESET ITEM BELIITEM, BELIBAYAR KARENA AKAN DI INSERT DI BAWAH LAGI
                        db.delete("tbbelibayar", "_no=?", new String[]{updateNo});
                        db.delete("tbbeliitem", "_no=?", new String[]{updateNo});
                        db.delete("tbbeliitemvarian", "_no=?", new String[]{updateNo});
                        // The following BAYAR, ITEM and VARIAN rows attach to this existing
                        // purchase.
                        _notaInserted=updateNo;
                    } else {
                        db.insert("tbbeli", null, values);
                        Cursor cursor1 = db.rawQuery("SELECT last_insert_rowid() _last FROM tbbeli", null);
                        if (cursor1 != null && cursor1.moveToFirst()) {
                            _notaInserted = cursor1.getString(cursor1.getColumnIndexOrThrow("_last"));
                            Utils.catatTanggalRecalc(this, Utils.MATransaksi.Beli, tabColumn[3]);
                        }
                        if (cursor1 != null) cursor1.close();
                    }
                    if (cursor != null) cursor.close();
                } else if(tabColumn[0].equals("BAYAR")) {
                    // Removes any earlier copy of this payment first, so a repeated download does
                    // not duplicate it.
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
                    double qtypcs = Double.valueOf(tabColumn[11]);
                    String satuan_a = "";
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

                    // An unknown item is created with price, stock and cost all 0, provided it has
                    // a name.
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
                        // Adds the bought quantity, e.g. Stok=Stok+'5.0' for QtyK 5. This runs
                        // only for the purchase's stock branch, and only when no later stock
                        // correction exists.
                        db.execSQL("UPDATE tbbarang SET Stok=Stok+'" + qtypcs + "' WHERE NamaBarang='" + Utils.valid(namabarang_a) + "'   AND Satuan='" + Utils.valid(satuan_a) + "'");
                    }

                    // Recomputes the item's average cost from this purchase, with its last
                    // argument false, where the delete path passes true.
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
                    // A variant row already present is skipped, so the variant stock is raised
                    // once per row.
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
            // An exception returns false, but the rows written before it stay in the database.
            return bOK;
        }
        return bOK;
    }

    /**
     * Upserts downloaded expenses by IDExim. Every parsed row is marked bUpload=1, so it is never
     * uploaded back.
     */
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

                    // Column 10 is optional; a shorter row stores an empty branch.
                    try { values.put("TambahBiayaKodeCabang",tabColumn[10]); } catch (Exception ex) { values.put("TambahBiayaKodeCabang",""); }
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

    /**
     * Upserts downloaded transfers by IDExim and marks them as already uploaded.
     */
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
     * Applies HAPUSNOTA rows. A local note with the given IDExim gets its stock and variant stock
     * restored (stock only when it belongs to this branch), is marked for recalculation, and is
     * deleted with its variant rows. An unknown IDExim is skipped and still counts as success.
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
                            // Adds the deleted note's quantities back, per item and unit, except
                            // for items with a nonzero stock correction dated at or after the
                            // note.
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
                        // The recalculation mark is recorded while the note still exists, because
                        // it is looked up by note number.
                        Utils.catatTanggalRecalcByNoTransaksi(this, Utils.MATransaksi.Jual, updateNo);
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

    /**
     * Applies HAPUSBELI rows. A local purchase has its cost average reversed, its stock taken back
     * for its stock branch, its variant stock reduced, and is then deleted with its variant rows.
     */
    private boolean ParsingDeleteBeli(Activity activity, String value){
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

                if (cols[0].equals("HAPUSBELI")) {
                    //HAPUSBELI<~@col@~>IDExim
                    Cursor cursorx = db.rawQuery("SELECT * FROM tbbeli WHERE IDExim='"+ Utils.valid(cols[1])+"'", null);
                    if (cursorx != null && cursorx.moveToFirst()) {
                        final String noBeli = cursorx.getString(cursorx.getColumnIndexOrThrow("_no"));
                        final String TambahStokKodeCabang = cursorx.getString(cursorx.getColumnIndexOrThrow("TambahStokKodeCabang"));

                        // Runs before the stock and rows change, while the purchase is still in
                        // place.
                        Utils.HitungModalSimpleAverage(db, noBeli, "", "", true);

                        if (GlobalVars.SETTING_KODECABANG.equals(TambahStokKodeCabang)){
                            //dikurangi
                            String xStr = "";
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
                            // The purchase number is bound twice, once for the SUM subquery and
                            // once for the EXISTS subquery.
                            db.execSQL(xStr, new Object[]{noBeli, noBeli});
                        }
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
     * Applies HAPUSBIAYA rows by deleting the local expense with that IDExim. An unknown IDExim is
     * skipped.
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
     * Applies HAPUSTRANSFER rows by deleting the local transfer with that IDExim.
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
     * Renames a username in the transaction, correction, setting and account-change tables. When
     * this device was that user in that branch, it also adopts the new username and branch and
     * saves them. Returns false only on an exception.
     */
    private boolean UbahUsername(Activity activity, String KodeCabangLama, String UsernameLama, String KodeCabangBaru, String UsernameBaru){
        boolean result = false;
        try {
            DBHelper dbHelper = new DBHelper(activity, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
            SQLiteDatabase db = dbHelper.getWritableDatabase();

            if (!UsernameBaru.equals(UsernameLama)) {
                db.execSQL("UPDATE tbjual SET Username='" + Utils.valid(UsernameBaru) + "' WHERE Username='" + Utils.valid(UsernameLama) + "'");
                db.execSQL("UPDATE tbbeli SET Username='" + Utils.valid(UsernameBaru) + "' WHERE Username='" + Utils.valid(UsernameLama) + "'");
                db.execSQL("UPDATE tbkoreksistok SET Username='" + Utils.valid(UsernameBaru) + "' WHERE Username='" + Utils.valid(UsernameLama) + "'");
                db.execSQL("UPDATE tbbiaya SET Username='" + Utils.valid(UsernameBaru) + "' WHERE Username='" + Utils.valid(UsernameLama) + "'");
                db.execSQL("UPDATE tbtransfer SET Username='" + Utils.valid(UsernameBaru) + "' WHERE Username='" + Utils.valid(UsernameLama) + "'");
                db.execSQL("UPDATE tbsetting SET Username='" + Utils.valid(UsernameBaru) + "' WHERE Username='" + Utils.valid(UsernameLama) + "'");
                db.execSQL("UPDATE tbubahrekeningtoko SET Username='" + Utils.valid(UsernameBaru) + "' WHERE Username='" + Utils.valid(UsernameLama) + "'");
            }

            // The device switches only when both its username and its branch match the old pair.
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
     * Renames a branch code wherever it is stored, including the purchase stock branch and the
     * expense branch columns. When this device was on the old branch, it adopts the new one.
     */
    private boolean UbahCabang(Activity activity, String KodeCabangLama, String KodeCabangBaru){
        boolean result = false;
        try {
            DBHelper dbHelper = new DBHelper(activity, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
            SQLiteDatabase db = dbHelper.getWritableDatabase();

            if (!KodeCabangBaru.equals(KodeCabangLama)) {
                db.execSQL("UPDATE tbjual SET KodeCabang='" + Utils.valid(KodeCabangBaru) + "' WHERE KodeCabang='" + Utils.valid(KodeCabangLama) + "'");
                db.execSQL("UPDATE tbbeli SET KodeCabang='" + Utils.valid(KodeCabangBaru) + "' WHERE KodeCabang='" + Utils.valid(KodeCabangLama) + "'");
                db.execSQL("UPDATE tbbeli SET TambahStokKodeCabang='" + Utils.valid(KodeCabangBaru) + "' WHERE TambahStokKodeCabang='" + Utils.valid(KodeCabangLama) + "'");
                db.execSQL("UPDATE tbbiaya SET KodeCabang='" + Utils.valid(KodeCabangBaru) + "' WHERE KodeCabang='" + Utils.valid(KodeCabangLama) + "'");
                db.execSQL("UPDATE tbbiaya SET TambahBiayaKodeCabang='" + Utils.valid(KodeCabangBaru) + "' WHERE TambahBiayaKodeCabang='" + Utils.valid(KodeCabangLama) + "'");
                db.execSQL("UPDATE tbtransfer SET KodeCabang='" + Utils.valid(KodeCabangBaru) + "' WHERE KodeCabang='" + Utils.valid(KodeCabangLama) + "'");
                db.execSQL("UPDATE tbbarangvarian SET KodeCabang='" + Utils.valid(KodeCabangBaru) + "' WHERE KodeCabang='" + Utils.valid(KodeCabangLama) + "'");
                db.execSQL("UPDATE tbsetting SET KodeCabang='" + Utils.valid(KodeCabangBaru) + "' WHERE KodeCabang='" + Utils.valid(KodeCabangLama) + "'");
                db.execSQL("UPDATE tbubahrekeningtoko SET KodeCabang='" + Utils.valid(KodeCabangBaru) + "' WHERE KodeCabang='" + Utils.valid(KodeCabangLama) + "'");
            }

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
     * Sends stock-correction rows with bUpload=0, oldest first. Wholesale-price rows ("~grosir")
     * carry the item's price tiers, and variant rows ("~varian") carry this branch's variant
     * stock. Each row is marked sent on "OK". Returns 1 when any row was accepted.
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
                // A "~grosir" row without item name and unit stops the whole upload at that row,
                // and the method then reports 0. Rows after it wait for a later run.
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
                // The IDExim sent here is the device's own id for the row.
                mAPIKeyPost.put("IDExim", cursor.getString(cursor.getColumnIndexOrThrow("IDExim"))); //id bawaan kita dari hp
                final String noKoreksi = cursor.getString(cursor.getColumnIndexOrThrow("_no"));

                //-- isi automatic
                xStr = "UPDATE tbkoreksistok SET Username='"+ Utils.valid(GlobalVars.SETTING_USERNAME) +"', KodeCabang='"+ Utils.valid(GlobalVars.SETTING_KODECABANG) +"' WHERE _no=? AND Username=''";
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
                    if ((!upUsername.equals(GlobalVars.SETTING_USERNAME)) && (!upUsername.contains("]@@@~~~")))
                        upUsername= "~~~@@@["+ upUsername+"]@@@~~~";
                }

                // ParsingInsertKoreksiStok reads this order from index 2 of a KOREKSISTOK row,
                // after the tag and the IDExim.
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
                    // All wholesale tiers of the item are sent with the row, so the receiver can
                    // rebuild the whole price table.
                    StringBuilder urusGrosir = new StringBuilder();
                    String strData2 = "";
                    Cursor cursor2 = db.rawQuery("SELECT * FROM tbhargagrosir WHERE NamaBarang='" + Utils.valid(kv_NamaBarang) + "' AND Satuan='" + Utils.valid(kv_Satuan) + "'", null);
                    if (cursor2 != null && cursor2.moveToFirst()) {
                        do {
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
                    // Only this branch's variant rows are sent.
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

                progress = PROGRESS_START;
                upload.letPublishProgress(progress);

                // An empty or non-"OK" reply leaves the row unsent for the next run.
                response = http.hitURL(GlobalVars.urlCloud, mAPIKeyPost);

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

    // Reads stock correction, wholesale price and variant rows from the sync text
    // and applies them to the local database.
    private boolean ParsingInsertKoreksiStok(Activity act, String str) {
        // Rows are handled in order. The KOREKSISTOK row records the correction and acts on its
        // Keterangan code, and the HARGAGROSIR and VARIAN rows after it rebuild the tables that
        // the code cleared. Stock is set only when the correction belongs to this branch, is
        // nonzero, and is new to this device. Returns false on any exception.
        try {

            String[] rows = str.split(sepRow);
            String RubahNamaBarang  = "";
            String RubahNamaSatuan  = "";

            DBHelper helper = new DBHelper(act, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
            SQLiteDatabase db = helper.getWritableDatabase();

            for (String row : rows) {

                String[] cols = row.trim().split(sepCol);

                for (int i=0; i<cols.length; i++) {
                    cols[i] = cols[i].trim();
                }

                if (cols[0].equals("KOREKSISTOK")) {

                    ContentValues v3 = new ContentValues();

                    // previous name and unit of the item; also used by the rows that follow
                    RubahNamaBarang = cols[5];
                    RubahNamaSatuan = cols[6];

                    String namabarang = cols[7];
                    String namasatuan = cols[9];

                    boolean boolUbahStok = false;
                    boolean ada = false;

                    // Columns 12 and 13 hold the new stock and the correction amount. A
                    // non-numeric value throws and fails the whole parse.
                    double stok_baru  = Double.valueOf(cols[12]);
                    double koreksi_baru = Double.valueOf(cols[13]);
                    String kodecabang =cols[17];
                    // Stock may change only for this device's branch, and only with a nonzero
                    // correction.
                    if (GlobalVars.SETTING_KODECABANG.equals(kodecabang)) {
                        if (Double.valueOf(cols[13]) != 0) {
                            boolUbahStok = true;
                        }
                    }

                    v3.put("IDExim",        cols[1]);
                    Log.e("ParsingKS", cols[1] + " " + Double.valueOf(cols[10]) );
                    v3.put("Tanggal",       cols[2]);
                    v3.put("Waktu",         cols[3]);
                    v3.put("Keterangan",    cols[4]);
                    v3.put("PrevNamaBarang",cols[5]);
                    v3.put("PrevSatuan",    cols[6]);
                    v3.put("NamaBarang",    cols[7]);
                    v3.put("Barcode",       cols[8]);
                    v3.put("Satuan",        cols[9]);
                    v3.put("HargaSatuan",   Double.valueOf(cols[10]));
                    v3.put("Diskon",        cols[11]);
                    v3.put("Pemasok",       cols[14]);
                    v3.put("Modal",         Double.valueOf(cols[15]));
                    v3.put("Tipe",          cols[16]);
                    v3.put("KodeCabang",    cols[17]);
                    v3.put("Username",      cols[18]);
                    v3.put("bUpload",       "1");
                    String mp = "";
                    try {
                        mp = cols[19];
                    } catch (Exception e) {}

                    v3.put("_mp_",         mp);

                    // A correction already stored locally is never applied to stock a second time.
                    Cursor c = db.rawQuery("SELECT * FROM tbkoreksistok WHERE IDExim='" + Utils.valid(cols[1]) + "'",null);
                    if (c!=null) {
                        if (c.moveToFirst()) {
                            ada = true;
                            boolUbahStok = false;
                        }
                    }

                    if (!ada) {
                        v3.put("Stok",          stok_baru);
                        v3.put("Koreksi",       koreksi_baru);
                        db.insert("tbkoreksistok", null, v3);
                    }

                    if (c!=null) {
                        c.close();
                    }

                    // "~d" removes the item, its variants, corrections and wholesale prices, by
                    // its new name and unit.
                    if (cols[4].equals("~d")) {

                        db.delete("tbbarang", "NamaBarang=? AND Satuan=?", new String[]{namabarang, namasatuan});
                        db.delete("tbbarangvarian", "NamaBarang=? AND Satuan=?", new String[]{namabarang, namasatuan});
                        db.delete("tbkoreksistok", "NamaBarang=? AND Satuan=?", new String[]{namabarang, namasatuan});
                        db.delete("tbhargagrosir", "NamaBarang=? AND Satuan=?", new String[]{namabarang, namasatuan});

                        continue;

                    } else if (cols[4].equals("~hapuskoreksi")) {

                        // "~hapuskoreksi" voids a known correction by zeroing its amount. For an
                        // unknown one, the branch's variants are dropped, or, when a previous name
                        // is given, the item is renamed everywhere. Both paths then return variant
                        // stock and recompute the corrected stock.
                        if (ada) {
                            db.execSQL("UPDATE tbkoreksistok SET Keterangan='~hapuskoreksi', Koreksi=0 WHERE IDExim='" + Utils.valid(cols[1]) + "'");

                        } else if (RubahNamaBarang.isEmpty()) {
                            String namabarangvarian = namabarang;
                            String namasatuanvarian = namasatuan;
                            if (!RubahNamaBarang.isEmpty()) {
                                namabarangvarian = RubahNamaBarang;
                                namasatuanvarian = RubahNamaSatuan;
                            }

                            db.delete("tbbarangvarian", "NamaBarang=? AND Satuan=? AND KodeCabang=?", new String[]{namabarangvarian, namasatuanvarian, kodecabang});

                        } else {

                            Cursor cprev = db.rawQuery("SELECT * FROM tbbarang WHERE NamaBarang='" + Utils.valid(cols[5]) + "' AND Satuan='" + Utils.valid(cols[6]) + "'", null);
                            if ((cprev != null) && cprev.moveToFirst()) {
                                ContentValues v4 = new ContentValues();

                                v4.put("NamaBarang",    namabarang);
                                v4.put("Barcode",       cols[8]);
                                v4.put("Satuan",        namasatuan);
                                v4.put("HargaSatuan",   Double.valueOf(cols[10]));
                                v4.put("Diskon",        cols[11]);
                                v4.put("Pemasok",       cols[14]);
                                v4.put("TanggalStok",   cols[2]);
                                v4.put("WaktuStok",     cols[3]);
                                v4.put("Modal",         Double.valueOf(cols[15]));
                                v4.put("Tipe",          cols[16]);

                                if (!mp.isEmpty()) {
                                    v4.put("_mp_",         mp);
                                }

                                db.update("tbbarang", v4, "NamaBarang=? AND Satuan=?", new String[]{cols[5], cols[6]});

                                ContentValues v5 = new ContentValues();
                                v5.put("NamaBarang", namabarang);
                                v5.put("Satuan", namasatuan);
                                db.update("tbjualitem", v5, "NamaBarang=? AND Satuan=?", new String[]{cols[5], cols[6]});

                                ContentValues v6 = new ContentValues();
                                v6.put("NamaBarang", namabarang);
                                v6.put("Satuan", namasatuan);
                                db.update("tbbeliitem", v6, "NamaBarang=? AND Satuan=?", new String[]{cols[5], cols[6]});

                                ContentValues v7 = new ContentValues();
                                v7.put("NamaBarang", namabarang);
                                v7.put("Satuan", namasatuan);
                                db.update("tbkoreksistok", v7, "NamaBarang=? AND Satuan=?", new String[]{cols[5], cols[6]});

                                ContentValues v8 = new ContentValues();
                                v8.put("NamaBarang", namabarang);
                                v8.put("Satuan", namasatuan);
                                db.update("tbhargagrosir", v8, "NamaBarang=? AND Satuan=?", new String[]{cols[5], cols[6]});

                                ContentValues v9 = new ContentValues();
                                v9.put("NamaBarang", namabarang);
                                v9.put("Satuan", namasatuan);
                                db.update("tbbarangvarian", v9, "NamaBarang=? AND Satuan=?", new String[]{cols[5], cols[6]});

                                Log.e("ParsingKS", "4) Rename: " + cols[5] + " " + cols[6] + " --- " + namabarang + " " + namasatuan);
                            }
                            if (cprev != null) cprev.close();
                        }
                        Utils.returKoreksiStokBarangVarian(this, namabarang, namasatuan, cols[1]);
                        Utils.hitungulangStokDikoreksi(this, namabarang, namasatuan, kodecabang, stok_baru);

                        continue;

                    } else if (cols[4].equals("~grosir") || cols[4].equals("~grosirhapus")) {

                        // Wholesale prices are cleared for the item (under the previous name when
                        // one is given), so the HARGAGROSIR rows that follow can reinsert them.
                        if (!RubahNamaBarang.isEmpty()) {
                            namabarang = RubahNamaBarang;
                            namasatuan = RubahNamaSatuan;
                        }

                        db.delete("tbhargagrosir", "NamaBarang=? AND Satuan=?", new String[]{namabarang, namasatuan});

                        continue;

                    } else if (cols[4].equals("~varianstok")) {

                        // Only the correction record itself is stored for "~varianstok".
                        continue;

                    } else if (cols[4].equals("~varian")) {

                        // A known variant correction gets its date, time and stock refreshed and
                        // the stock recomputed. An unknown one clears the branch's variants so the
                        // following VARIAN rows reinsert them.
                        if (ada) {

                            String tanggal = cols[2];
                            String waktu = cols[3];

                            ContentValues v4 = new ContentValues();

                            v4.put("Tanggal",   tanggal);
                            v4.put("Waktu",     waktu);

                            v4.put("Stok",      stok_baru);
                            db.update("tbkoreksistok", v4, "IDExim=?", new String[]{cols[1]});

                            Utils.hitungulangStokDikoreksi(this, namabarang, namasatuan, kodecabang, stok_baru);

                        } else {

                            if (!RubahNamaBarang.isEmpty()) {
                                namabarang = RubahNamaBarang;
                                namasatuan = RubahNamaSatuan;
                            }

                            db.delete("tbbarangvarian", "NamaBarang=? AND Satuan=? AND KodeCabang=?", new String[]{namabarang, namasatuan, kodecabang});

                            if (GlobalVars.SETTING_KODECABANG.equals(kodecabang) && boolUbahStok) {
                                db.execSQL("UPDATE tbbarang SET Stok='" + stok_baru + "' WHERE NamaBarang='" + Utils.valid(namabarang) + "' AND Satuan='" + Utils.valid(namasatuan) + "'");
                            }
                        }

                        continue;

                    } else if (cols[4].equals("~judulvarian")) {

                        // replaces the variant titles stored in the item's _mp_ JSON

                        if (!RubahNamaBarang.isEmpty()) {
                            namabarang = RubahNamaBarang;
                            namasatuan = RubahNamaSatuan;
                        }

                        // Example: _mp_ holding "JudulVarian1":"Warna" with prev "Warna" and now
                        // "Ukuran" becomes "JudulVarian1":"Ukuran". Only exact text matches
                        // change, and a JSON error skips the rename.
                        if (!mp.isEmpty()) {

                            try {
                                JSONObject jsonObject = new JSONObject(mp);

                                String prevJudulVarian1 = jsonObject.getString("prevJudulVarian1");
                                String prevJudulVarian2 = jsonObject.getString("prevJudulVarian2");
                                String nowJudulVarian1 = jsonObject.getString("nowJudulVarian1");
                                String nowJudulVarian2 = jsonObject.getString("nowJudulVarian2");

                                Cursor c2 = db.rawQuery("SELECT _mp_ FROM tbbarang WHERE NamaBarang='" + Utils.valid(namabarang) + "' AND Satuan='" + Utils.valid(namasatuan) + "'", null);
                                if (c2 != null) {
                                    if (c2.moveToFirst()) {

                                        String _mp_old = c2.getString(c2.getColumnIndexOrThrow("_mp_"));
                                        String _mp_new = _mp_old
                                                .replace("\"JudulVarian1\":\"" + prevJudulVarian1 + "\"", "\"JudulVarian1\":\"" + nowJudulVarian1 + "\"")
                                                .replace("\"JudulVarian2\":\"" + prevJudulVarian2 + "\"", "\"JudulVarian2\":\"" + nowJudulVarian2 + "\"")
                                        ;

                                        db.execSQL("UPDATE tbbarang SET _mp_='" + Utils.validMP(_mp_new) + "' WHERE NamaBarang='" + Utils.valid(namabarang) + "' AND Satuan='" + Utils.valid(namasatuan) + "'");
                                    }
                                }
                                if (c2 != null) c2.close();

                            } catch (Exception e) {}

                        }

                        continue;

                    } else {

                        // For any other code, a known correction only refreshes its record and
                        // recomputes the stock.
                        if (ada) {

                            String tanggal = cols[2];
                            String waktu = cols[3];

                            ContentValues v4 = new ContentValues();

                            v4.put("Tanggal",   tanggal);
                            v4.put("Waktu",     waktu);

                            v4.put("Stok",      stok_baru);
                            db.update("tbkoreksistok", v4, "IDExim=?", new String[]{cols[1]});

                            Utils.hitungulangStokDikoreksi(this, namabarang, namasatuan, kodecabang, stok_baru);
                            continue;
                        }

                        // A new correction first renames the item from its previous name and unit,
                        // when that item exists, across the item, sale, purchase, correction,
                        // wholesale and variant tables.
                        Cursor cprev = db.rawQuery("SELECT * FROM tbbarang WHERE NamaBarang='" + Utils.valid(cols[5]) + "' AND Satuan='" + Utils.valid(cols[6]) + "'", null);
                        if ((cprev != null) && cprev.moveToFirst()) {
                            ContentValues v4 = new ContentValues();

                            v4.put("NamaBarang",    namabarang);
                            v4.put("Barcode",       cols[8]);
                            v4.put("Satuan",        cols[9]);
                            v4.put("HargaSatuan",   Double.valueOf(cols[10]));
                            v4.put("Diskon",        cols[11]);
                            if (boolUbahStok) {
                                v4.put("Stok", stok_baru);
                            }
                            v4.put("Pemasok",       cols[14]);
                            v4.put("TanggalStok",   cols[2]);
                            v4.put("WaktuStok",     cols[3]);
                            v4.put("Modal",         Double.valueOf(cols[15]));
                            v4.put("Tipe",          cols[16]);

                            if (!mp.isEmpty()) {
                                v4.put("_mp_",         mp);
                            }

                            db.update("tbbarang", v4, "NamaBarang=? AND Satuan=?", new String[]{cols[5], cols[6]});

                            ContentValues v5 = new ContentValues();
                            v5.put("NamaBarang", namabarang);
                            v5.put("Satuan", namasatuan);
                            db.update("tbjualitem", v5, "NamaBarang=? AND Satuan=?", new String[]{cols[5], cols[6]});

                            ContentValues v6 = new ContentValues();
                            v6.put("NamaBarang", namabarang);
                            v6.put("Satuan", namasatuan);
                            db.update("tbbeliitem", v6, "NamaBarang=? AND Satuan=?", new String[]{cols[5], cols[6]});

                            ContentValues v7 = new ContentValues();
                            v7.put("NamaBarang", namabarang);
                            v7.put("Satuan", namasatuan);
                            db.update("tbkoreksistok", v7, "NamaBarang=? AND Satuan=?", new String[]{cols[5], cols[6]});

                            ContentValues v8 = new ContentValues();
                            v8.put("NamaBarang", namabarang);
                            v8.put("Satuan", namasatuan);
                            db.update("tbhargagrosir", v8, "NamaBarang=? AND Satuan=?", new String[]{cols[5], cols[6]});

                            ContentValues v9 = new ContentValues();
                            v9.put("NamaBarang", namabarang);
                            v9.put("Satuan", namasatuan);
                            db.update("tbbarangvarian", v9, "NamaBarang=? AND Satuan=?", new String[]{cols[5], cols[6]});
                        }
                        if (cprev != null) cprev.close();

                        // Then the item itself is refreshed ("~n" or "~nx") or created. A created
                        // item starts at the new stock when boolUbahStok holds, otherwise at 0.
                        Cursor c2 = db.rawQuery("SELECT * FROM tbbarang WHERE NamaBarang='"+Utils.valid(namabarang)+"' AND Satuan='"+Utils.valid(namasatuan)+"'",null);
                        if ((c2!=null) && c2.moveToFirst()) {
                            if ( (cols[4].equals("~n")) || (cols[4].equals("~nx")) ) {

                                ContentValues v4 = new ContentValues();

                                v4.put("NamaBarang",    namabarang);
                                v4.put("Barcode",       cols[8]);
                                v4.put("Satuan",        namasatuan);
                                Log.e("UPDATE_BARANG", namabarang+" "+Double.valueOf(cols[10]));
                                v4.put("HargaSatuan",   Double.valueOf(cols[10]));
                                v4.put("Diskon",        cols[11]);
                                if (boolUbahStok) {
                                    v4.put("Stok", stok_baru);
                                }
                                v4.put("Pemasok",       cols[14]);
                                v4.put("TanggalStok",   cols[2]);
                                v4.put("WaktuStok",     cols[3]);
                                v4.put("Modal",         Double.valueOf(cols[15]));
                                v4.put("Tipe",          cols[16]);
                                if (!mp.isEmpty()) {
                                    v4.put("_mp_",         mp);
                                }

                                db.update("tbbarang", v4, "NamaBarang=? AND Satuan=?", new String[]{namabarang, namasatuan});
                            }

                        } else {

                            if (!namabarang.isEmpty()) {
                                ContentValues v4 = new ContentValues();
                                v4.put("NamaBarang", namabarang);
                                v4.put("Barcode", cols[8]);
                                v4.put("Satuan", namasatuan);
                                v4.put("HargaSatuan", Double.valueOf(cols[10]));
                                v4.put("Diskon", cols[11]);
                                if (boolUbahStok) {
                                    v4.put("Stok", stok_baru);
                                } else {
                                    v4.put("Stok", 0);
                                }
                                v4.put("Pemasok", cols[14]);
                                v4.put("TanggalStok", cols[2]);
                                v4.put("WaktuStok", cols[3]);
                                v4.put("Modal", Double.valueOf(cols[15]));
                                v4.put("Tipe", cols[16]);
                                v4.put("_mp_", mp);

                                db.insert("tbbarang", null, v4);
                            }
                        }
                        if (c2!=null) c2.close();

                        // Finally the stock is set to the downloaded value for this branch.
                        if (GlobalVars.SETTING_KODECABANG.equals(kodecabang) && boolUbahStok) {
                            db.execSQL("UPDATE tbbarang SET Stok='"+stok_baru+"' WHERE NamaBarang='"+Utils.valid(namabarang)+"' AND Satuan='"+Utils.valid(namasatuan)+"'");
                        }

                    }

                } else if (cols[0].equals("HARGAGROSIR")) {

                    // Wholesale tiers go under the previous item name when the preceding
                    // KOREKSISTOK row gave one, and Diskon is stored empty.
                    String namabarang = cols[1];
                    String namasatuan = cols[2];

                    if (!RubahNamaBarang.isEmpty()) {
                        namabarang = RubahNamaBarang;
                        namasatuan = RubahNamaSatuan;
                    }

                    ContentValues v3 = new ContentValues();
                    v3.put("NamaBarang",    namabarang);
                    v3.put("Satuan",        namasatuan);
                    v3.put("KonversiSatuan",cols[3]);
                    v3.put("QtyMin",        cols[4]);
                    v3.put("QtyMax",        cols[5]);
                    v3.put("HargaSatuan",   cols[6]);
                    v3.put("Diskon",        "");

                    db.insert("tbhargagrosir", null, v3);

                // varian
                } else if (cols[0].equals("VARIAN")) {

                    // Variant rows also go under the previous item name when one was given, with
                    // their branch, stock and correction amount.
                    String namabarang = cols[1];
                    String namasatuan = cols[2];

                    if (!RubahNamaBarang.isEmpty()) {
                        namabarang = RubahNamaBarang;
                        namasatuan = RubahNamaSatuan;
                    }

                    ContentValues v3 = new ContentValues();
                    v3.put("NamaBarang",    namabarang);
                    v3.put("Satuan",        namasatuan);
                    v3.put("_urutvar",      cols[3]);
                    v3.put("Varian1",       cols[4]);
                    v3.put("Varian2",       cols[5]);
                    v3.put("HargaSatuan",   cols[6]);
                    v3.put("Diskon",        cols[7]);
                    v3.put("KodeCabang",    cols[8]);
                    v3.put("Stok",          cols[9]);
                    v3.put("Koreksi",       cols[10]);

                    db.insert("tbbarangvarian", null, v3);
                    Log.e("ParsingKS", "INSERT tbbarangvarian: " + namabarang + " " + namasatuan + " " + cols[4] + " " + cols[5] + " " + cols[8] + " " + cols[9]);

                }

            }

            helper.close();

            return true;

        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Downloads sales, purchases and stock corrections as one stream ordered by the server. Each
     * entry is fetched, parsed by its type (J, B or K) and confirmed with a per-type marker, and
     * paging continues as described below. Returns 1 when any entry was confirmed.
     */
    private int DownloadTabelTransaksiStok(final Activity activity, BACKGROUNDCLOUD_Download btDownloadTabelTransaksiStok)
    {
        int iRet = 0;
        btDownloadTabelTransaksiStok.letPublishProgress(PROGRESS_START);

        // The list request carries no offset and is the same every round. Paging ends when a
        // round returns fewer than 100 entries, when no entry of a round is confirmed, or when
        // parsing throws.
        while (true)
        {
            HTTPConn httpDATA = new HTTPConn();
            HashMap<String, String> data = new HashMap<>();
            data.put("Page", "DOWNLOADDAFTARTRANSAKSISTOK");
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
                JSONArray transaksiJSONArray = json.getJSONArray("DaftarTransaksiStok");
                boolean bAdaMaju = false;
                for (int i = 0; i < transaksiJSONArray.length(); i++)
                {
                    JSONObject transaksiJSONObject = transaksiJSONArray.getJSONObject(i);
                    String TipeTransaksi = transaksiJSONObject.getString("TipeTransaksi");
                    String IDExim = transaksiJSONObject.getString("IDExim");
                    String TglWktUpload = transaksiJSONObject.getString("TglWktUpload");
                    String ByKodeCabang = transaksiJSONObject.getString("ByKodeCabang");
                    String ByUsername = transaksiJSONObject.getString("ByUsername");
                    String Tanggal = transaksiJSONObject.getString("Tanggal");

                    String sPage = "", sTipeNama = "";
                    // The type selects both the detail page and the marker names. An unknown type
                    // leaves sPage empty and, for a date on or after the cutoff, fails to parse.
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
                        if (brtn)
                        {
                            // ------------------------------------------------------------------------------
                            HashMap<String, String> dataLast = new HashMap<>();
                            // Example for type B: page "UPDATETGLWKTLASTDOWNLOADBELI" with the
                            // keys "TglWktLastDownloadBeli" and "IDEximLastDownloadBeli".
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
                                        // Only purchases raise bAdaDownloadBeli here.
                                        bAdaDownloadBeli = true;
                                    }
                                    iRet = 1;
                                    bAdaMaju = true;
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
                    btDownloadTabelTransaksiStok.letPublishProgress(iDownloadStatus);
                }
                // a full page of 100 means more may be waiting on the server; a round that moved
                // no marker would only return the same page again
                if (transaksiJSONArray.length() < 100 || !bAdaMaju) break;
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

    /**
     * Inflates the given layout into a focusable popup that closes on outside touch and opens
     * below the anchor view. Elevation is set only from API 21, where PopupWindow.setElevation
     * exists.
     */
    private PopupWindow showPopupDropDown(Activity activity, View buttonDROPDOWN, final int resPopupDropDown, final interfacePopupDropDownListNotaListener listener)
    {
        LayoutInflater layoutInflater = (LayoutInflater)activity.getSystemService(activity.LAYOUT_INFLATER_SERVICE);
        View popupView = layoutInflater.inflate(resPopupDropDown, null);
        final PopupWindow popupWindow = new PopupWindow(popupView, ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        if (Build.VERSION.SDK_INT >= 21)
        {
            popupWindow.setElevation(100f);
        }

        popupWindow.showAsDropDown(buttonDROPDOWN, 0, 0);

        return popupWindow;
    }

    /**
     * Sends customer changes with bUpload=0, oldest first, each as Tanggal, Waktu, Keterangan,
     * previous and new name, address and phone, _extra_, branch and username. Each is marked sent
     * on "OK".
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
                db.execSQL("UPDATE tbubahpelanggan SET Username='"+Utils.valid(GlobalVars.SETTING_USERNAME)+"', KodeCabang='"+Utils.valid(GlobalVars.SETTING_KODECABANG)+"' WHERE _no="+_no+" AND Username=''");
                String KodeCabang = cursor.getString(cursor.getColumnIndexOrThrow("KodeCabang"));
                String Username = cursor.getString(cursor.getColumnIndexOrThrow("Username"));
                if (KodeCabang.isEmpty()) KodeCabang = GlobalVars.SETTING_KODECABANG;
                if (Username.isEmpty())
                    Username = GlobalVars.SETTING_USERNAME;
                else
                {
                    if (!Username.equals(GlobalVars.SETTING_USERNAME))
                    {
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
     * Fetches customer changes, applies each with ParsingInsertUbahPelanggan, and confirms it with
     * the marker pair "TglWktLastDownloadUbahPelanggan" / "IDEximLastDownloadUbahPelanggan".
     * Returns 1 when any was confirmed.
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
     * Stores each UBAHPELANGGAN row as an already-uploaded change, then applies it to tbpelanggan.
     * "~d" deletes by new name and address. "~n" and "~a" save through the customer-list path, and
     * "~u1" and "~u2" through the note-input path, with the previous values passed as prev_*.
     * Other codes are only recorded.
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
                    val.put("bUpload", "1");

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
     * Asks the server for a resync of the type in idxResync; the reply is not checked.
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
     * Only demo mode shows an ad, requested once per activity. Otherwise the banner is hidden
     * every time.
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
     * Sends store-account changes with bUpload=0, oldest first, each as Tanggal, Waktu,
     * Keterangan, previous and new account name, detail, opening balance, _extra_, branch and
     * username. Each is marked sent on "OK".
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
     * Menu callbacks for the purchase and expense entries of the dropdown popup.
     */
    private interface interfacePopupDropDownListNotaListener
    {
        void mnuPembelian();
        void mnuBiaya();
    }

	// \cloud

	private int DownloadTabelUbahRekeningToko(Activity activity, BACKGROUNDCLOUD_Download bg)
	{
		// Fetches store-account changes, applies each with ParsingInsertUbahRekeningToko and
		// confirms it. Unlike the sibling downloads, each entry starts as PROGRESS_ERROR and
		// becomes DONE only after an "OK" confirmation.
		int iOK = 0;

		bg.letPublishProgress(PROGRESS_START);

		HTTPConn conn = new HTTPConn();

		// 1. dapatkan daftar nama toko dan lastupdate-nya
		HashMap<String, String> nv = new HashMap<String, String>();
		nv.put("Page", "DOWNLOADDAFTARUBAHREKENINGTOKO");
		nv.put("Email", savedEmail);
		nv.put("KodeCabang", GlobalVars.SETTING_KODECABANG);
		nv.put("Username", GlobalVars.SETTING_USERNAME);

		int progress = PROGRESS_START;

		JSONObject json = conn.getJSON(GlobalVars.urlCloud, nv);
		if(json!=null)
		{
			try
			{
				JSONArray jsonArray = json.getJSONArray("DaftarUbahRekeningToko");
				for(int i=0;i < jsonArray.length(); i++)
				{
					progress = PROGRESS_ERROR;

					JSONObject jso = jsonArray.getJSONObject(i);
					String IDExim = jso.getString("IDExim");
					String TglWktUpload = jso.getString("TglWktUpload");
					String ByKodeCabang = jso.getString("ByKodeCabang");
					String ByUsername = jso.getString("ByUsername");

					// execute per tabel
					HashMap<String, String> snv = new HashMap<String, String>();
					snv.put("Page", "DOWNLOADUBAHREKENINGTOKO");
					snv.put("Email", savedEmail);
					snv.put("Username", GlobalVars.SETTING_USERNAME);
					snv.put("IDExim", IDExim);
					snv.put("TglWktUpload", TglWktUpload);
					snv.put("ByKodeCabang", ByKodeCabang);
					snv.put("ByUsername", ByUsername);

					bg.letPublishProgress(PROGRESS_START);
					String ret = conn.hitURL(GlobalVars.urlCloud, snv);
					if(!ret.isEmpty())
					{
						if(ParsingInsertUbahRekeningToko(activity, ret))
						{
							// parsing sukses, update TglWktLastDownload
							HashMap<String, String> nv1 = new HashMap<String, String>();
							nv1.put("Page", "UPDATETGLWKTLASTDOWNLOADUBAHREKENINGTOKO");
							nv1.put("Email", savedEmail);
							nv1.put("Username", GlobalVars.SETTING_USERNAME);
							nv1.put("TglWktLastDownloadUbahRekeningToko", TglWktUpload);
							nv1.put("IDEximLastDownloadUbahRekeningToko", IDExim);
							String _ret = conn.hitURL(GlobalVars.urlCloud, nv1);
							if(!_ret.isEmpty())
							{
								if(_ret.equals("OK"))
								{
									progress = PROGRESS_DONE;
									iOK = 1;
								}
							}
						}
					}

					bg.letPublishProgress(progress);
				}
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}

		return iOK;
	}

	/**
	 * Stores each UBAHREKENINGTOKO row as an already-uploaded change, then applies it. "~d"
	 * deletes the account by its new name, "~n" inserts and "~a" updates through
	 * Utils.SimpanRekeningToko. Other codes are only recorded.
	 */
	private boolean ParsingInsertUbahRekeningToko(Activity activity, String ret)
	{
		try
		{
			String[] rows = ret.split(sepRow);
			DBHelper dbHelper = new DBHelper(activity, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			for(String row : rows)
			{
				String cols[] = row.trim().split(sepCol);
				for(int i=0; i < cols.length; i++) { cols[i] = cols[i].trim(); }

				if(cols[0].equals("UBAHREKENINGTOKO"))
				{
					ContentValues cv = new ContentValues();
					cv.put("IDExim", cols[1]);														// 1
					cv.put("Tanggal", cols[2]);														// 2
					cv.put("Waktu", cols[3]);														// 3
					cv.put("Keterangan", cols[4]);													// 4

					String prev_namarek = cols[5];
					String input_namarek = cols[6];
					String input_detailrek = cols[7];
					String input_saldoawal = cols[8];
					String input_extra = cols[9];

					cv.put("PrevNamaRek", prev_namarek);											// 5
					cv.put("NamaRek", input_namarek);												// 6
					cv.put("DetailRek", input_detailrek);											// 7
					cv.put("SaldoAwal", input_saldoawal);											// 8
					cv.put("_extra_", input_extra);													// 9
					cv.put("KodeCabang", cols[10]);													// 10
					cv.put("Username", cols[11]);													// 11
					cv.put("bUpload", "1"); 														// mark

					String xIDExim = Utils.valid(cols[1]);
					String qTbUbahRekeningToko = "SELECT * FROM tbubahrekeningtoko WHERE IDExim='" + xIDExim + "'";
					Cursor c = db.rawQuery(qTbUbahRekeningToko, null);
					if(c!=null && c.moveToFirst())
					{
						String _no = c.getString(c.getColumnIndexOrThrow("_no"));
						db.update("tbubahrekeningtoko", cv, "_no=?", new String[]{_no});
					}
					else
					{
						db.insert("tbubahrekeningtoko", null, cv);

						c = db.rawQuery("SELECT last_insert_rowid() _last FROM tbubahrekeningtoko", null);
						if(c!=null && c.moveToFirst())
						{
							c.getString(c.getColumnIndexOrThrow("_last"));
						}
					}
					if(c!=null) c.close();

					// execute :
					if(cols[4].equals("~d"))			// DELETE dari Cloud
					{
						db.delete("tbrekeningtoko", "NamaRek=?",new String[]{input_namarek});
					}
					else								// INSERT, UPDATE ke Cloud
					{
						Intent data = new Intent();
						data.putExtra("prev_namarek", prev_namarek);
						data.putExtra("input_namarek", input_namarek);
						data.putExtra("input_detailrek", input_detailrek);
						data.putExtra("input_saldoawal", input_saldoawal);
						data.putExtra("_extra_", input_extra);

						if(cols[4].equals("~n"))
						{
							int status = Utils.SIMPANREKENINGTOKO_INSERT;
							Utils.SimpanRekeningToko(data, this, status);
						}
						else if(cols[4].equals("~a"))
						{
							int status = Utils.SIMPANREKENINGTOKO_UPDATE;
							Utils.SimpanRekeningToko(data, this, status);
						}
					}
				}
			}
			dbHelper.close();
			return true;
		}
		catch(Exception e) { }
		return false;
	}

	/**
	 * Sends every store account as name, detail, opening balance and _extra_, using the literal
	 * separators. An empty table sends nothing.
	 */
	public static void UploadRekeningToko(Activity activity, String email)
	{
		String _data = "";

		DBHelper dbHelper = new DBHelper(activity, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		String query = "SELECT * FROM tbrekeningtoko";
		Cursor c = db.rawQuery(query, null);
		if(c!=null && c.moveToFirst())
		{
			StringBuilder buffer = new StringBuilder();
			do
			{
				String nama_rek = c.getString(c.getColumnIndexOrThrow("NamaRek"));
				String detail = c.getString(c.getColumnIndexOrThrow("DetailRek"));
				String saldo = c.getString(c.getColumnIndexOrThrow("SaldoAwal"));
				String _extra = c.getString(c.getColumnIndexOrThrow("_extra_"));

				buffer.append(nama_rek).append("<~@col@~>")
						.append(detail).append("<~@col@~>")
						.append(saldo).append("<~@col@~>")
						.append(_extra).append("<~@row@~>");
			} while(c.moveToNext());
			_data = buffer.toString();

			HashMap<String, String> nv = new HashMap<String, String>();
			nv.put("Page", "UPLOADREKENINGTOKO");
			nv.put("Email", email);
			nv.put("Username", GlobalVars.SETTING_USERNAME);
			nv.put("_data", _data);

			HTTPConn conn = new HTTPConn();
			conn.hitURL(GlobalVars.urlCloud, nv);
		}
		if(c!=null) c.close();
	}

	/**
	 * Replaces the local store accounts with the server's list. The table is emptied once the list
	 * has arrived, so the name check inside the loop only finds a name repeated earlier in the
	 * same list, and the later entry then updates it.
	 */
	private static void DownloadRekeningToko(Activity activity, String email)
	{
		HTTPConn conn = new HTTPConn();
		DBHelper dbHelper = new DBHelper(activity, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		HashMap<String, String> nv = new HashMap<String, String>();
		nv.put("Page", "DOWNLOADREKENINGTOKO");
		nv.put("Email", email);

		JSONObject json = conn.getJSON(GlobalVars.urlCloud, nv);
		if(json!=null)
		{
			try
			{
				JSONArray jsonArray = json.getJSONArray("RekeningToko");
				// kosongkan dulu
				db.execSQL("DELETE FROM tbrekeningtoko");
				// A JSON error stops the loop and keeps only the accounts inserted before it.
				for(int i=0;i < jsonArray.length(); i++)
				{
					JSONObject jso = jsonArray.getJSONObject(i);
					String NamaRek = jso.getString("NamaRek");
					String DetailRek = jso.getString("DetailRek");
					String SaldoAwal = jso.getString("SaldoAwal");
					String _extra_ = jso.getString("_extra_");

					String query = "SELECT * FROM tbrekeningtoko WHERE NamaRek='" + Utils.valid(NamaRek) + "'";
					Cursor c = db.rawQuery(query, null);
					if(c!=null && c.moveToFirst())
					{
						ContentValues cv = new ContentValues();
						cv.put("DetailRek", DetailRek);
						cv.put("SaldoAwal", SaldoAwal);
						cv.put("_extra_", _extra_);

						db.update("tbrekeningtoko", cv, "NamaRek=?", new String[]{NamaRek});
					}
					else
					{
						// VALUES is positional, so the column order of tbrekeningtoko must be
						// NamaRek, DetailRek, SaldoAwal, _extra_.
						db.execSQL(
								"INSERT INTO tbrekeningtoko VALUES('" +
										Utils.valid(NamaRek) +
										"','" + Utils.valid(DetailRek) +
										"','" + Utils.valid(SaldoAwal) +
										"','" + Utils.valid(_extra_) +
										"')"
						);
					}
					if(c!=null) c.close();
				}
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		dbHelper.close();
	}

	/**
	 * Makes no local change and always reports success.
	 */
	private boolean HapusBeliKarenaUbahKodeCabang(Activity activity, String IDExim)
	{
		return true;
	}

	/**
	 * Makes no local change and always reports success.
	 */
	private boolean HapusBiayaKarenaUbahKodeCabang(Activity activity, String IDExim)
	{
		return true;
	}

	/**
	 * Downloads the store accounts in the background. When asked to at construction, it then
	 * uploads the local accounts, so the upload always follows the completed download.
	 */
	public static class BACKGROUNDCLOUD_DownloadRekeningToko extends CoroutinesAsyncTask<String, String, String>
	{
		Activity activity;
		String email;
		boolean bJikaPemilikUsahaPertamaKonekMakaUpload = false;

		BACKGROUNDCLOUD_DownloadRekeningToko(Activity _activity, String _email, boolean _bJikaPemilikUsahaPertamaKonekMakaUpload)
		{
			activity = _activity;
			email = _email;
			bJikaPemilikUsahaPertamaKonekMakaUpload = _bJikaPemilikUsahaPertamaKonekMakaUpload;
		}

		@Override
		public void onPreExecute()
		{
			super.onPreExecute();
		}

		@Override
		public String doInBackground(String... strings)
		{
			DownloadRekeningToko(activity, email);
			return null;
		}

		@Override
		public void onProgressUpdate(String... strings)
		{

		}

		@Override
		public void onPostExecute(String hasil)
		{
			if(bJikaPemilikUsahaPertamaKonekMakaUpload)
			{
				new BACKGROUNDCLOUD_UploadRekeningToko(activity, email).execute();
			}
		}
	}

	/**
	 * Uploads the local store accounts in the background; every other callback is empty.
	 */
	public static class BACKGROUNDCLOUD_UploadRekeningToko extends CoroutinesAsyncTask<String, String, String>
	{
		Activity activity;
		String email;

		BACKGROUNDCLOUD_UploadRekeningToko(Activity _activity, String _email)
		{
			activity = _activity;
			email = _email;
		}

		@Override
		public void onPreExecute()
		{
			super.onPreExecute();
		}

		@Override
		public String doInBackground(String... strings)
		{
			UploadRekeningToko(activity, email);
			return null;
		}

		@Override
		public void onProgressUpdate(String... strings)
		{

		}

		@Override
		public void onPostExecute(String s)
		{

		}
	}

	/**
	 * Downloads the unit conversions, then optionally uploads the local ones once the download has
	 * finished.
	 */
	public static class BACKGROUNDCLOUD_DownloadKonversiSatuan extends CoroutinesAsyncTask<String, String, String>
	{
		Activity activity;
		String email;
		boolean bJikaPemilikUsahaPertamaKonekMakaUpload = false;

		BACKGROUNDCLOUD_DownloadKonversiSatuan(Activity _activity, String _email, boolean _bJikaPemilikUsahaPertamaKonekMakaUpload)
		{
			activity = _activity;
			email = _email;
			bJikaPemilikUsahaPertamaKonekMakaUpload = _bJikaPemilikUsahaPertamaKonekMakaUpload;
		}

		@Override
		public void onPreExecute()
		{
			super.onPreExecute();
		}

		@Override
		public String doInBackground(String... strings)
		{
			DownloadKonversiSatuan(activity, email);
			return null;
		}

		@Override
		public void onProgressUpdate(String... strings)
		{

		}

		@Override
		public void onPostExecute(String hasil)
		{
			if(bJikaPemilikUsahaPertamaKonekMakaUpload)
			{
				new BACKGROUNDCLOUD_UploadKonversiSatuan(activity, email).execute();
			}
		}
	}

	/**
	 * Downloads the formatting and label settings, then optionally uploads the local ones once the
	 * download has finished.
	 */
	public static class BACKGROUNDCLOUD_DownloadLokalisasi extends CoroutinesAsyncTask<String, String, String>
	{
		Activity activity;
		String email;
		boolean bJikaPemilikUsahaPertamaKonekMakaUpload = false;

		BACKGROUNDCLOUD_DownloadLokalisasi(Activity _activity, String _email, boolean _bJikaPemilikUsahaPertamaKonekMakaUpload)
		{
			activity = _activity;
			email = _email;
			bJikaPemilikUsahaPertamaKonekMakaUpload = _bJikaPemilikUsahaPertamaKonekMakaUpload;
		}

		@Override
		public void onPreExecute()
		{
			super.onPreExecute();
		}

		@Override
		public String doInBackground(String... strings)
		{
			DownloadLokalisasi(activity, email);
			return null;
		}

		@Override
		public void onProgressUpdate(String... strings)
		{

		}

		@Override
		public void onPostExecute(String hasil)
		{
			if(bJikaPemilikUsahaPertamaKonekMakaUpload)
			{
				new BACKGROUNDCLOUD_UploadLokalisasi(activity, email).execute();
			}
		}
	}

	/**
	 * Uploads the unit conversions in the background.
	 */
	public static class BACKGROUNDCLOUD_UploadKonversiSatuan extends CoroutinesAsyncTask<String, String, String>
	{
		Activity activity;
		String email;

		BACKGROUNDCLOUD_UploadKonversiSatuan(Activity _activity, String _email)
		{
			activity = _activity;
			email = _email;
		}

		@Override
		public void onPreExecute()
		{
			super.onPreExecute();
		}

		@Override
		public String doInBackground(String... strings)
		{
			UploadKonversiSatuan(activity, email);
			return null;
		}

		@Override
		public void onProgressUpdate(String... strings)
		{

		}

		@Override
		public void onPostExecute(String s)
		{

		}
	}

	/**
	 * Uploads the formatting and label settings in the background.
	 */
	public static class BACKGROUNDCLOUD_UploadLokalisasi extends CoroutinesAsyncTask<String, String, String>
	{
		Activity activity;
		String email;

		BACKGROUNDCLOUD_UploadLokalisasi(Activity _activity, String _email)
		{
			activity = _activity;
			email = _email;
		}

		@Override
		public void onPreExecute()
		{
			super.onPreExecute();
		}

		@Override
		public String doInBackground(String... strings)
		{
			UploadLokalisasi(activity, email);
			return null;
		}

		@Override
		public void onProgressUpdate(String... strings)
		{

		}

		@Override
		public void onPostExecute(String s)
		{

		}
	}

    /**
     * One full download pass. It runs the branch-change, transaction, deletion, expense, transfer,
     * customer, account, username and branch steps in that order, then any requested settings or
     * conversions, then the own-username counts. While it runs, bWorkingDownload blocks a second
     * download.
     */
    class BACKGROUNDCLOUD_Download extends CoroutinesAsyncTask<String, String, String> {

        BACKGROUNDCLOUD_Download bg;
        int iOK = 0;
        int iProgress = 0;    // 0=mulai, -1=error, 1=selesai

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            bg = this;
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
            // iOK is overwritten by each step and is only logged; the bAdaDownload flags keep the
            // per-area results.
            iOK = 1;

            //////////////////////////////////////////////////////
            //// DOWNLOAD TABEL BELI
            //////////////////////////////////////////////////////
            iOK = DownloadTabelBeliUbahKodeCabang(MainActivity.this, bg);
            // Purchase results come from the branch-change step and from the deletion step; the
            // transaction stream sets bAdaDownloadBeli itself.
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

            // A stored "1" requests the settings download once, and it is reset before
            // downloading, so a failure is not retried.
            if (Utils.BacaSetting(MainActivity.this, "bDownloadLokalisasi").equals("1")){
                letPublishProgress(PROGRESS_START);
                Utils.SimpanSetting(MainActivity.this, "bDownloadLokalisasi", "0");
                DownloadLokalisasi(MainActivity.this, savedEmail);
                iOK = 1;
                letPublishProgress(PROGRESS_DONE);
            }

            // Same one-shot request, kept as a boolean preference.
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
         * Stores the code in iProgress and publishes; onProgressUpdate reads it back to choose the
         * icon.
         */
        public void letPublishProgress(int Progress) {
            iProgress = Progress;
            publishProgress();
        }
        @Override
        public void onProgressUpdate(String... Angka) {
            Log.e("BG_DOWNLOAD", iOK+ "---" + iProgress);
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
            // The first-connect preference is cleared only when neither an upload nor a download
            // is still running.
            bWorkingDownload = false;
            if (!bWorkingDownload && !bWorkingUpload) Utils.simpanPreferences(MainActivity.this, GlobalVars.TAG_PREF_PERTAMAKONEK, false);
            setCloudStatus(CLOUD_STATUS_ON);
            // Reloads the visible fragment so downloaded changes appear.
            interfaceFragmentMainActivity.BacaData();
        }
    }

    /**
     * One full upload pass over every table with unsent rows, then the one-shot settings uploads,
     * the stock value and notification when anything was sent, and a requested resync. While it
     * runs, bWorkingUpload blocks a second upload.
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

            // Each one-shot flag is cleared before its data is sent, and the reply is not checked.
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

            // Anything sent, or a waiting stock value, triggers the stock-value upload and the
            // notification request.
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
            // After a resync request, a download is queued through the "bDownload" setting, which
            // cekPerluDownload picks up on its next call.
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

            // The subscription tier is sent as "PREMIUM", "STANDARD" or empty, depending on the
            // stored SKU.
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
            res = aa.hitURL(GlobalVars.urlCloud, hmParameter);

            if (! res.isEmpty()){
                if (res.startsWith("OK:")){
                    bOK = true;
                    // Fields are split on "~~~@@@~~~" after "OK:". Example:
                    // "OK:C1~~~@@@~~~O~~~@@@~~~P" sets branch C1, owner O and password P, and the
                    // missing later fields fall back to empty through the catches. Trailing empty
                    // fields are dropped by split, so they also take those defaults.
                    String [] resx = res.substring(3).split("~~~@@@~~~");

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

                    // Error replies carry only the branch code, access rights and cashier account.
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

            // The marketplace stock branch is fetched once per process, while it is still empty,
            // and saved to tbmarketplace so a later offline start can read it back.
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
                            dbku.execSQL("DELETE FROM tbmarketplace WHERE Platform='e-Nota' AND mKey='KodeCabang'");
                            dbku.execSQL("INSERT INTO tbmarketplace VALUES('e-Nota','KodeCabang','" + Utils.valid(output1) + "')");
                        }
                    }
                };
                Utils.BACKGROUNDCLOUD_BacaMarketplaceKodeCabang bagacabang = new Utils.BACKGROUNDCLOUD_BacaMarketplaceKodeCabang(MainActivity.this, doneMP);
                bagacabang.execute();
            }

            // On failure the icon shows off, and the stored marketplace branch is read once as a
            // fallback.
            if (!bOK){
                setCloudStatus(CLOUD_STATUS_OFF);
                if (res.startsWith("ERR_OVERLIMITUSER:")) bWarningOverlimitUser = true;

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
                // Password, access rights and cashier account are saved only when they differ from
                // the stored values.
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
            // The banner decision runs after every check, successful or not.
            bSudahCekKonek = true;
            tampilBanner();
        }
    }
}

package com.dorvaza.enota;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.dorvaza.enota.gdrive.GDriveExec;
import com.dorvaza.enota.gdrive.GDriveFileHolder;
import com.dorvaza.enota.gdrive.GDriveHelper;
import com.dorvaza.enota.inapp.BillingHelper;
import com.dorvaza.enota.inapp.BillingInterface;
import com.dorvaza.enota.lrma.LRMA;
import com.dorvaza.enota.lrma.StrukturJual;
import com.dorvaza.enota.mod.CoroutinesAsyncTask;
import com.dorvaza.enota.mod.DBHelper;
import com.dorvaza.enota.mod.GlobalVars;
import com.dorvaza.enota.mod.Utils;
import com.dorvaza.enota.notification.NotificationConfig;
import com.dorvaza.enota.notification.NotificationUtils;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class MainActivity extends AppCompatActivity implements BillingInterface {

    BottomNavigationView navigation;

    Utils.InterfaceFragmentMainActivity interfaceFragmentMainActivity;

    boolean bSudahCekKonek = false;

    public static boolean bFirstConnect = false;

    /**
     * CLOUDCekKonek checks these busy flags to refuse a second task of the same kind.
     */
    public static boolean bWorkingUpload = false;
    public static boolean bWorkingDownload = false;

    public static String sAdaKonekCloud_TipeLangganan = "";

    public static boolean bPauseCloud = false;

    public static boolean bSedangTampilPanelHapus = false;

    public static boolean bUploadLokalisasi = false;
    public static boolean bUploadKonversiSatuan = false;
    boolean bMariUploadNilaiStok = false;
    public static boolean bUploadTokoSaya = false;

    /**
     * The number of days of Drive backups to keep. The cutoff below is computed from it.
     */
    public static int AutoBackup_SimpanHari = 0;

    GDriveExec gDriveExec;

    ImageView imgCloudOff;
    ImageView imgCloudOn;
    ImageView imgCloudWorking;
    ImageView imgCloudError;
    TextView lblBackup;
    ProgressBar progressBarBackup;

    /**
     * These codes are compared by value with == in setCloudStatus, so the numbers must stay
     * distinct.
     */
    public int cloudStatus = 0;
    public int CLOUD_STATUS_NONE = 0;
    public int CLOUD_STATUS_OFF = -1;
    public int CLOUD_STATUS_ON = 1;
    public int CLOUD_STATUS_WORKING = 2;
    public int CLOUD_STATUS_ERROR = -2;

    /**
     * UploadNilaiStok runs off the UI thread, and the other hooks do nothing.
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
     * LRMA runs from GlobalVars.TGLBAHEULA to "9999-12-31", covering all dates. Setting the flag
     * makes goUploadDownload request an upload as well as starting the stock-value task.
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

    @Override
    public void onResume() {
        super.onResume();

        if(GlobalVars.SETTINGLAIN_FITURMARKETPLACE) {
            navigation.getMenu().getItem(2).setVisible(true);

            // The stock update, the sell-price update and the CekLunas check run one after
            // another, each started from the previous onDone. Later steps run whatever status the
            // earlier step reported.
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
                                // CekLunas stores a yyyy-MM-dd date. "9999-12-31" marks that no
                                // saldo history check is pending.
                                String sql = "SELECT mValue FROM tbmarketplace WHERE Platform='" + _platform + "' AND mKey='CekLunas'";
                                Cursor c = db.rawQuery(sql, null);
                                if(c != null && c.moveToFirst()) {

                                    String LUNASDATE = c.getString(c.getColumnIndexOrThrow("mValue"));

                                    SimpleDateFormat dtSimpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                                    // The value is parsed before the sentinel test. An unparseable
                                    // value throws, the catch below swallows it, and the check is
                                    // skipped.
                                    Date actualDate = dtSimpleDateFormat.parse(LUNASDATE);
                                    Calendar calendar = Calendar.getInstance();
                                    calendar.setTime(actualDate);

                                    if(!LUNASDATE.equals("9999-12-31")) {

                                        Utils.BACKGROUNDCLOUD_GetSaldoHistory backgroundCloudGetSaldoHistory = new Utils.BACKGROUNDCLOUD_GetSaldoHistory(MainActivity.this, _platform, calendar, 1, new Utils.InterfaceDone() {
                                            @Override
                                            public void onDone(String status, String msg, String fdata) {
                                                if(status.equals("OK")) {
                                                    // The pending date is replaced by the sentinel only
                                                    // after an "OK" status. Any other result leaves it,
                                                    // so the check repeats on the next resume.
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
            navigation.getMenu().getItem(2).setVisible(false);
        }

        cekBilling();

        // A subscription type already set in this process means the connection was confirmed, so
        // only the icon is updated and no new check runs.
        if(!sAdaKonekCloud_TipeLangganan.isEmpty()) {
            setCloudStatus(CLOUD_STATUS_ON);
        } else {
            CLOUDCekKonek(0);
        }

        // Uploads and downloads wait until the Firebase ID is known. Until then the success
        // callback in getFirebaseIDAndShowNotifLangganan starts the first upload.
        if(!NotificationConfig.FirebaseId.isEmpty())
            goUploadDownload();

        // The banner is shown on resume only after a connection check has finished once.
        if(bSudahCekKonek)
            tampilBanner();
    }

    /**
     * Any row with bUpload=0 in the listed tables means local changes still need uploading. The
     * scan stops at the first table that has one.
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

        // Only one branch runs, in this priority order. Pending rows win over the first-connect
        // check and the flag-driven uploads.
        if(bPerluUploadDownload) {
            Log.e("RESUME", "1) UPLOAD");
            CLOUDCekKonek(TO_UPLOAD);
        } else if(bFirstConnect) {
            // The flag is cleared before the check, so it yields a single plain connect check.
            // When rows are pending it stays set for a later call.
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

        // The download check runs after the upload decision on every call, whichever branch was
        // taken.
        cekPerluDownload();
    }

    private void cekPerluDownload() {
        // While the delete panel is shown, a pending download request stays stored and is picked
        // up on a later call.
        if(!bSedangTampilPanelHapus) {
            // The stored value must parse as an integer, because Integer.valueOf throws otherwise.
            // The setting is reset before the download starts, so a later call does not start it
            // again.
            bDownload = Integer.valueOf(Utils.BacaSetting(this, "bDownload"));
            if (bDownload > 0) {
                Utils.SimpanSetting(this, "bDownload", "0");
                CLOUDCekKonek(TO_DOWNLOAD);
            }
        }
    }

    /**
     * The fragment must implement InterfaceFragmentMainActivity, or the cast throws
     * ClassCastException. A null fragment changes nothing and returns false.
     */
    private boolean loadFragment(Fragment fragment) {
        //switching fragment
        if (fragment != null) {

            interfaceFragmentMainActivity = (Utils.InterfaceFragmentMainActivity)fragment;

            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.frame, fragment)
                    .commit();

            // Every fragment switch also re-checks for pending sync work.
            goUploadDownload();

            return true;
        }
        return false;
    }

    /**
     * The cached subscription fields are reloaded from settings on each call before deciding
     * whether to ask the store.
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

            // Both sides use the zero-padded, fixed-width "yyyy-MM-dd HH:mm:ss" form, so comparing
            // the strings orders them by time (month "09" sorts before "10"). An empty Alt_Expired
            // sorts below any formatted time, so it always leads to checkSubscription.
            if(dateFormat.format(c.getTime()).compareTo(BillingHelper.SUBSCRIBE_EXPIRED) > 0) {
                //CHECK
                BillingHelper.checkSubscription(this, this);
            } else {

                try {
                    BillingHelper.SUBSCRIBE_ED = dateFormat.parse(BillingHelper.SUBSCRIBE_EXPIRED);
                } catch (ParseException e) {
                }

                dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                String TODAY = dateFormat.format(new Date());
                String LASTCHECK = Utils.bacaStringPreferences(getApplicationContext(), "SUBS_TODAY");
                // The store is asked at most once per day. SUBS_TODAY is written even when
                // checkSubscription throws, so a failed check is not retried until the next day.
                if(!LASTCHECK.equals(TODAY)) {
                    try {
                        BillingHelper.checkSubscription(this, this);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    Utils.simpanStringPreferences(getApplicationContext(), "SUBS_TODAY", TODAY);
                } else {
                    // The expiry has not passed and today was already checked, so the subscription
                    // is treated as active without asking the store.
                    BillingHelper.SUBSCRIBE_STATUS = 1;
                    getFirebaseIDAndShowNotifLangganan();
                }
            }
        } else {
            // With no SKU the user counts as unsubscribed, but the Firebase ID is still fetched.
            BillingHelper.SUBSCRIBE_STATUS = 0;
            getFirebaseIDAndShowNotifLangganan();
        }
    }

    @Override
    public void onBillingConnected() {
        getFirebaseIDAndShowNotifLangganan();
    }

    /**
     * 0 is used for a plain connection check and matches neither of these.
     */
    int TO_UPLOAD = 1;
    int TO_DOWNLOAD = 2;

    private void getFirebaseIDAndShowNotifLangganan() {
        // The ID is kept in a static field, so it is requested only while that field is still
        // empty.
        if(NotificationConfig.FirebaseId.isEmpty()) {
            FirebaseInstanceId.getInstance().getInstanceId()
                    .addOnSuccessListener(this, new OnSuccessListener<InstanceIdResult>() {
                        @Override
                        public void onSuccess(InstanceIdResult instanceIdResult) {
                            NotificationConfig.FirebaseId = instanceIdResult.getToken();
                            Log.e("CEKFIREBASE_BILLING", instanceIdResult.getToken());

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
            // Integer division truncates toward zero. 36 hours left gives 1 day, and an expiry 12
            // hours in the past gives 0, so it still passes the >= 0 test below.
            int sisahari = (int) (diff / (1000 * 60 * 60 * 24));

            SimpleDateFormat f1 = new SimpleDateFormat("yyyy-MM-dd");
            SimpleDateFormat f2 = new SimpleDateFormat("HH:mm:ss");
            String WAKTU = f1.format(TODAY) + " " + f2.format(TODAY);

            SimpleDateFormat todayFormat = new SimpleDateFormat("yyyy-MM-dd");
            String TODAYFORMAT = todayFormat.format(TODAY);

            // The reminder covers 0 to 5 whole days left. SUBS_ED holds the day it was last shown,
            // so it fires at most once per calendar day.
            if(sisahari >= 0 && sisahari <= 5) {
                String LASTTIME = Utils.bacaStringPreferences(getApplicationContext(), "SUBS_ED");
                if(!LASTTIME.equals(TODAYFORMAT)) {
                    try {
                        Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                        Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
                        r.play();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    Intent intent = new Intent( Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/account/subscriptions?sku=" + BillingHelper.SUBSCRIBE_SKU + "&package=com.dorvaza.enota"));
                    showNotificationMessage(getApplicationContext(), "e-Nota", getResources().getString(R.string.subscribe_jatuhtempo) + " " + Utils.DBDateToIndoBulanShortDate(this, BillingHelper.SUBSCRIBE_EXPIRED), WAKTU, intent);
                    Utils.simpanStringPreferences(getApplicationContext(), "SUBS_ED", TODAYFORMAT);
                }
            }
        }
    }

    Handler handler;

    private void showNotificationMessage(Context context, String title, String message, String timeStamp, Intent intent) {
        NotificationUtils notificationUtils = new NotificationUtils(context);
        // NEW_TASK is required to start an activity from a non-activity context. CLEAR_TASK
        // replaces the existing task. The caller's intent is modified in place.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        notificationUtils.showNotificationMessage(title, message, timeStamp, intent);
    }

    public void startRepeatingTask()
    {
        loopingTask.run();
    }

    void stopRepeatingTask()
    {
        handler.removeCallbacks(loopingTask);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {

        super.onActivityResult(requestCode, resultCode, resultData);

        switch (requestCode) {
            // Google sign-in result for the Drive backup
            case 400:
                // A cancelled or failed sign-in does nothing further.
                if (resultCode == RESULT_OK) {
                    gDriveExec.handleSignInIntent(resultData, new GDriveExec.InterfaceGDrive() {
                        @Override
                        public void onConnect(GoogleSignInAccount googleSignInAccount, GDriveHelper gDriveHelper) {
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

                                    // This uses the same "yyyy-MM-dd HH:mm:ss" form as the other
                                    // stored timestamps.
                                    Utils.simpanStringPreferences(MainActivity.this, "TglWktTerakhirBackup", TGLWKTNOW);

                                    startRepeatingTask();

                                    gDriveHelper.searchFolder("Backup")
                                    .addOnSuccessListener(new OnSuccessListener<GDriveFileHolder>() {
                                                @Override
                                                public void onSuccess(GDriveFileHolder gDriveFileHolder) {

                                                    gDriveHelper.queryFiles(gDriveFileHolder.getId())
                                                        .addOnSuccessListener(new OnSuccessListener<List<GDriveFileHolder>>() {
                                                                    @Override
                                                                    public void onSuccess(List<GDriveFileHolder> t) {

                                                                        Calendar cal = Calendar.getInstance();
                                                                        // This steps back AutoBackup_SimpanHari whole days.
                                                                        // For example, 7 gives a cutoff seven days before
                                                                        // today. With 0 the cutoff is today itself.
                                                                        cal.add(Calendar.HOUR, -(AutoBackup_SimpanHari * 24));

                                                                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                                                                        String TGLBatas = sdf.format(cal.getTime());

                                                                        for(GDriveFileHolder file : t) {
                                                                            String FILENAME = file.getName();
                                                                            // The backup date is expected as the second
                                                                            // space-separated token of the file name. A name
                                                                            // without a space throws on the index, the catch
                                                                            // swallows it, and that file is kept.
                                                                            String[] FILENAME_SPLIT = FILENAME.split(" ");
                                                                            try {
                                                                                String TGLFILE = FILENAME_SPLIT[1];
                                                                                // Both strings are yyyy-MM-dd, so this deletes every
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
                }
                break;
        }
    }

    /**
     * Each known status shows exactly one icon, or none for NONE. An unknown value leaves the
     * icons as they were. While paused, all icons are hidden but the requested status is still
     * stored.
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

    String savedEmail = "";
    int bDownload = 0;

    /**
     * taskto 0 is a plain check that no busy flag blocks. Upload and download are each refused
     * while a task of the same kind is running, and nothing at all runs while the cloud is paused.
     */
    private void CLOUDCekKonek(int taskto) {

        if(!bPauseCloud) {

            boolean bCanTask = true;
            if (taskto == TO_UPLOAD)
                bCanTask = !bWorkingUpload;
            else if (taskto == TO_DOWNLOAD)
                bCanTask = !bWorkingDownload;

            if (bCanTask) {
                savedEmail = Utils.BacaSetting(this, "Email");
                GlobalVars.SETTING_USERNAME = Utils.BacaSetting(this, "Username");
                // A check starts only when both Email and Username are stored. Without them the
                // cloud icons are hidden and the banner is shown at once.
                if (!savedEmail.isEmpty() && !GlobalVars.SETTING_USERNAME.isEmpty()) {
                    setCloudStatus(CLOUD_STATUS_ON);

                    BACKGROUNDCLOUD_CekKonek bg = new BACKGROUNDCLOUD_CekKonek(taskto);
                    bg.execute();
                } else {
                    setCloudStatus(CLOUD_STATUS_NONE);
                    // This marks the check as done so that onResume shows the banner from now on.
                    bSudahCekKonek = true;

                    tampilBanner();
                }
            }
        }
    }

    boolean bResync = false;
}

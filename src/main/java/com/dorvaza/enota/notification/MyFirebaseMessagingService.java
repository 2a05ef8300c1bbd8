/*
 * Receives Firebase Cloud Messaging messages and turns them into local actions. A notification
 * body is rebroadcast inside the app only while the app is in the foreground. A data message is
 * read as JSON and shown as a system notification only while the app is in the background. Its
 * payload flags are then applied to the local SQLite database and preferences: download flags,
 * email and password, print counts, and marketplace order changes. Each step runs in its own try
 * block, so a missing key skips just that step. A nested task can send a stock-info request to the
 * cloud server.
 */
package com.dorvaza.enota.notification;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dorvaza.enota.MainActivity;
import com.dorvaza.enota.mod.CoroutinesAsyncTask;
import com.dorvaza.enota.mod.DBHelper;
import com.dorvaza.enota.mod.GlobalVars;
import com.dorvaza.enota.mod.HTTPConn;
import com.dorvaza.enota.mod.Utils;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "_NOTIFICATION";

    /**
     * A new NotificationUtils is assigned on every shown notification, so no state carries over
     * between messages.
     */
    private NotificationUtils notificationUtils;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        // Returns early on a null message; the super call above has already run.
        if (remoteMessage == null)
            return;

        // The notification part and the data part are handled independently, so a message carrying
        // both runs both paths.
        if (remoteMessage.getNotification() != null) {
            handleNotification(remoteMessage.getNotification().getBody());
        }

        // Any failure here lands in the empty catch, so a data map that cannot be read is dropped
        // silently.
        if (remoteMessage.getData().size() > 0) {
            try {
                JSONObject json = new JSONObject(remoteMessage.getData().toString());
                handleDataMessage(json);
            } catch (Exception e) {
            }
        }
    }

    /**
     * This only delegates to the superclass; the new token is not stored or sent anywhere here.
     */
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
    }

    /**
     * Acts only in the foreground: the body goes out as a local broadcast on PUSH_NOTIFICATION
     * under the extra "message". In the background this method does nothing.
     */
    private void handleNotification(String message) {
        if (!NotificationUtils.isAppIsInBackground(getApplicationContext())) {
            Intent pushNotification = new Intent(NotificationConfig.PUSH_NOTIFICATION);
            pushNotification.putExtra("message",message);
            LocalBroadcastManager.getInstance(this).sendBroadcast(pushNotification);
        }
    }

    /**
     * Expects a "data" object holding title, message, is_background, image, timestamp and payload.
     * If any of these is missing, a JSONException is thrown before the database is opened, and no
     * payload flag is applied.
     */
    private void handleDataMessage(JSONObject json) {
        Log.e(TAG, "Retrieve");
        try {
            JSONObject data = json.getJSONObject("data");

            String title = data.getString("title");
            String message = data.getString("message");
            boolean isBackground = data.getBoolean("is_background");
            String imageUrl = data.getString("image");
            String timestamp = data.getString("timestamp");
            JSONObject payload = data.getJSONObject("payload");

            Log.e(TAG, "payload: " + payload.toString());

            // Data messages are displayed only in the background. In the foreground nothing is
            // shown, but the payload below is still applied.
            if (NotificationUtils.isAppIsInBackground(getApplicationContext())) {
                Intent resultIntent = new Intent(getApplicationContext(), MainActivity.class);
                // An empty image string selects the text-only notification; any other value is
                // passed on as the image URL.
                if (imageUrl.isEmpty()) {
                    showNotificationMessage(getApplicationContext(), title, message, timestamp, resultIntent);
                } else {
                    showNotificationMessageWithBigImage(getApplicationContext(), title, message, timestamp, resultIntent, imageUrl);
                }
            }

            //*****************************
            //Update Konfigurasi Replikasi, Lokalisasi, Konversi Satuan, Ubah Email Passwd
            //*****************************
            DBHelper myDB = new DBHelper(getApplicationContext(), GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
            SQLiteDatabase db = myDB.getWritableDatabase();

            // Each flag has its own try block, so a missing key (getString throws) skips only that
            // step. Only the exact string "1" triggers an action.
            try {
                if (payload.getString("bDownload").equals("1")) {
                    Log.e(TAG, "bDownload");
                    // This sets the flag on every tbsetting row, since the UPDATE has no WHERE
                    // clause.
                    db.execSQL("UPDATE tbsetting SET bDownload=1");
                }
            } catch (Exception e) {
            }
            try {
                if (payload.getString("bDownloadLokalisasi").equals("1")) {
                    Log.e(TAG, "bDownloadLokalisasi");
                    db.execSQL("UPDATE tbsetting SET bDownloadLokalisasi=1");
                }
            } catch (Exception e) {
            }
            try {
                if (payload.getString("bDownloadKonversiSatuan").equals("1")) {
                    Log.e(TAG, "bDownloadKonversiSatuan");
                    // Unlike the two flags above, this one is saved through
                    // Utils.simpanPreferences instead of tbsetting.
                    Utils.simpanPreferences(getApplicationContext(),"bDownloadKonversiSatuan",true);
                }
            } catch (Exception e) {
            }
            try {
                if (payload.getString("bUbahEmailPasswd").equals("1")) {
                    Log.e(TAG, "bUbahEmailPasswd");
                    // Email and Passwd are written in two separate statements with bound
                    // parameters. If Passwd is missing, Email has already been changed when the
                    // exception reaches the catch.
                    db.execSQL("UPDATE tbsetting SET Email=?", new Object[]{payload.getString("Email")});
                    db.execSQL("UPDATE tbsetting SET Passwd=?", new Object[]{payload.getString("Passwd")});
                }
            } catch (Exception e) {
            }
            try {
                if (payload.getString("UpdateCetak").equals("1")) {
                    Log.e(TAG, "UpdateCetak");
                    // Adds one to Cetak on rows whose IDExim matches; if no row matches, nothing
                    // changes.
                    db.execSQL("UPDATE tbjual SET Cetak=Cetak+1 WHERE IDExim=?", new Object[]{payload.getString("IDExim")});
                }
            } catch (Exception e) {
            }

            //Fitur Market Place
            try {
                // Skipped entirely unless the marketplace feature setting is on. All five keys
                // must be present, or the getInt/getString call throws and the whole block is
                // logged and abandoned.
                if (GlobalVars.SETTINGLAIN_FITURMARKETPLACE) {
                    String sPlatform = payload.getString("Platform");
                    int iShopID = payload.getInt("ShopID");
                    String sShopName = payload.getString("ShopName");
                    int iOrderID = payload.getInt("OrderID");
                    int iOrderStatus = payload.getInt("OrderStatus");
                    Log.e(TAG, "mp_1: "+iOrderID+" --- "+iOrderStatus+" --- "+sShopName);
                    // Only the GlobalVars.MP_Toped platform is handled; payloads for any other
                    // platform do nothing here.
                    if (sPlatform.equals(GlobalVars.MP_Toped)) {
                        // Statuses in the closed range from toped_orderstatus_sellercancelorder to
                        // toped_orderstatus_instantcancelbybuyer count as cancellations, and the
                        // matching nota is removed. The callback ignores the result.
                        if (iOrderStatus >= GlobalVars.toped_orderstatus_sellercancelorder && iOrderStatus <= GlobalVars.toped_orderstatus_instantcancelbybuyer) {    //Cancel Order
                            Log.e(TAG, "mp_4: "+iOrderID+" --- "+iOrderStatus+" --- "+sShopName);
                            Utils.HapusNota(getApplicationContext(),GlobalVars.MP_Tokopedia,""+iOrderID,new Utils.InterfaceDone() {
                                @Override
                                public void onDone(String s, String s1, String s2) {

                                }
                            });
                        } else if (iOrderStatus==GlobalVars.toped_orderstatus_orderfinished) {  //Order Lunas
                            // Finds the sale by its customer name and by the text "IDOrder":<id>
                            // anywhere in _mp_. For example, order 12 matches a row whose _mp_
                            // contains "IDOrder":12.
                            Cursor crsr = db.rawQuery("SELECT Tanggal FROM tbjual WHERE Nama='"+GlobalVars.MP_Tokopedia+"'   AND _mp_ LIKE '%\"IDOrder\":"+iOrderID+"%'",null);
                            if (crsr != null && crsr.moveToFirst()) {
                                String Tgl = crsr.getString(crsr.getColumnIndexOrThrow("Tanggal"));

                                String TglCekOrderTerakhir = "";
                                Cursor crsr2 = db.rawQuery("SELECT mValue FROM tbmarketplace WHERE Platform='"+GlobalVars.MP_Toped+"' AND mKey='CekLunas'",null);
                                if (crsr2 != null && crsr2.moveToFirst()) {
                                    TglCekOrderTerakhir = crsr2.getString(crsr2.getColumnIndexOrThrow("mValue"));
                                    // This keeps the earliest Tanggal: the stored CekLunas value
                                    // is replaced only when this sale's date sorts before it. The
                                    // comparison is lexical, so it follows date order only for
                                    // fixed-width, zero-padded formats.
                                    if (Tgl.compareTo(TglCekOrderTerakhir)<0) {
                                        db.execSQL("UPDATE tbmarketplace SET mValue='"+Tgl+"' WHERE Platform='"+GlobalVars.MP_Toped+"' AND mKey='CekLunas'");
                                    }
                                } else {
                                    // With no CekLunas row yet, this sale's date becomes the first
                                    // stored value.
                                    db.execSQL("INSERT INTO tbmarketplace VALUES('"+GlobalVars.MP_Toped+"','CekLunas','"+Tgl+"')");
                                }
                            }
                            crsr.close();
                        } else if (iOrderStatus==GlobalVars.toped_orderstatus_orderreadytoprocess) {  //Order Siap di Proses
                            // Counts one more ready-to-process order for this platform. If there
                            // is no tbadaorderanmp row for it, nothing changes.
                            db.execSQL("UPDATE tbadaorderanmp SET JumlahOrderan=JumlahOrderan+1 WHERE Platform='"+ Utils.valid(sPlatform)+"'");
                        }
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Error: " + e.getMessage());
            }

            //Tutup Koneksi DB
            myDB.close();
        } catch (JSONException e) {
            Log.e("##?", "Json Exception: " + e.getMessage());
        } catch (Exception e) {
            Log.e("##?", "Exception: " + e.getMessage());
        }
    }

    /**
     * Showing notification with text only
     */
    private void showNotificationMessage(Context context, String title, String message, String timeStamp, Intent intent) {
        // Uses NEW_TASK together with CLEAR_TASK, so tapping the notification starts MainActivity
        // in a new task and clears any existing task.
        notificationUtils = new NotificationUtils(context);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        notificationUtils.showNotificationMessage(title, message, timeStamp, intent);
    }

    /**
     * Showing notification with text and image
     */
    private void showNotificationMessageWithBigImage(Context context, String title, String message, String timeStamp, Intent intent, String imageUrl) {
        notificationUtils = new NotificationUtils(context);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Same as the text-only path, except that imageUrl is passed to the overload that takes an
        // image.
        notificationUtils.showNotificationMessage(title, message, timeStamp, intent, imageUrl);
    }

    /**
     * Task that posts a KIRIMINFOSTOKCABANG request to GlobalVars.urlCloud with the six values
     * given to its constructor. It logs the reply and returns null, so onPostExecute gets nothing
     * to act on.
     */
    class BACKGROUNDCLOUD_KirimInfoStokCabang extends CoroutinesAsyncTask<String, String, String> {
        /**
         * All six default to empty strings, and the constructor overwrites every one of them.
         */
        String sEmail ="", sPeminta = "", sPemberi = "", sNamaBarang="", sSatuan="", sStok="";

        BACKGROUNDCLOUD_KirimInfoStokCabang(String _sEmail, String _sPeminta, String _sPemberi, String _sNamaBarang, String _sSatuan, String _sStok) {
            sEmail = _sEmail;
            sPeminta = _sPeminta;
            sPemberi = _sPemberi;
            sNamaBarang = _sNamaBarang;
            sSatuan = _sSatuan;
            sStok = _sStok;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public String doInBackground(String... args)  {
            // Each field is sent under a fixed key alongside Page=KIRIMINFOSTOKCABANG. Any args
            // passed to doInBackground are ignored.
            HashMap<String, String> par = new HashMap<String, String>();
            par.put("Page", "KIRIMINFOSTOKCABANG");
            par.put("Email", sEmail);
            par.put("Peminta", sPeminta);
            par.put("Pemberi", sPemberi);
            par.put("NamaBarang", sNamaBarang);
            par.put("Satuan", sSatuan);
            par.put("Stok", sStok);

            HTTPConn conn = new HTTPConn();
            final String response = conn.hitURL(GlobalVars.urlCloud,par);

            Log.e("res kiriminfostok",response);

            return null;
        }
        @Override
        public void onPostExecute(final String result) {

        }
    }
}

package com.dorvaza.enota.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dorvaza.enota.MainActivity;
import com.dorvaza.enota.R;
import com.dorvaza.enota.inapp.BillingHelper;
import com.dorvaza.enota.mod.DBHelper;
import com.dorvaza.enota.mod.GlobalVars;
import com.dorvaza.enota.mod.Utils;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.text.SimpleDateFormat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class NotifTest {
    private Context ctx;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
    }

    private static RemoteMessage dataMessage(String payload, String image) {
        Bundle b = new Bundle();
        b.putString("data", "{\"title\":\"e-Nota\",\"message\":\"Ada data baru\",\"is_background\":false,\"image\":\"" + image
                + "\",\"timestamp\":\"2026-12-14 10:00:00\",\"payload\":" + payload + "}");
        return new RemoteMessage(b);
    }

    private void setForeground(boolean foreground) {
        ActivityManager.RunningAppProcessInfo p = new ActivityManager.RunningAppProcessInfo(ctx.getPackageName(), 1, new String[]{ctx.getPackageName()});
        p.importance = foreground ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND : ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(p));
    }

    private static String scalar(SQLiteDatabase db, String sql) {
        try (Cursor c = db.rawQuery(sql, null)) {
            c.moveToFirst();
            return c.getString(0);
        }
    }

    /** A sales note row with every required column empty. */
    private static void nota(SQLiteDatabase db, String idExim, String nama, String mp) {
        ContentValues cv = new ContentValues();
        try (Cursor c = db.rawQuery("PRAGMA table_info(tbjual)", null)) {
            while (c.moveToNext()) if (c.getInt(3) == 1) cv.put(c.getString(1), c.getString(2).equals("TEXT") ? "" : "0");
        }
        cv.put("IDExim", idExim);
        cv.put("Nama", nama);
        cv.put("_mp_", mp);
        db.insert("tbjual", null, cv);
    }

    @Test
    public void topedCancelStatusRemovesTheMarketplaceNote() {
        SQLiteDatabase db = new DBHelper(ctx, GlobalVars.DBNAME, null, GlobalVars.DBVERSION).getWritableDatabase();
        nota(db, "EX2", GlobalVars.MP_Tokopedia, "{\"IDOrder\":77,\"Platform\":\"Toped\",\"CetakLabel\":0}");
        GlobalVars.SETTINGLAIN_FITURMARKETPLACE = true;
        try {
            Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(dataMessage("{\"Platform\":\"" + GlobalVars.MP_Toped
                    + "\",\"ShopID\":1,\"ShopName\":\"Toko\",\"OrderID\":77,\"OrderStatus\":" + GlobalVars.toped_orderstatus_sellercancelorder + "}", ""));
        } finally {
            GlobalVars.SETTINGLAIN_FITURMARKETPLACE = false;
        }
        db = new DBHelper(ctx, GlobalVars.DBNAME, null, GlobalVars.DBVERSION).getWritableDatabase();
        assertEquals("0", scalar(db, "SELECT COUNT(*) FROM tbjual"));
        assertEquals("EX2", scalar(db, "SELECT IDExim FROM tbjualhapus"));
    }

    @Test
    public void dataMessageSetsFlagsCredentialsAndPrintCountAndNotifiesInBackground() {
        DBHelper h = new DBHelper(ctx, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
        SQLiteDatabase db = h.getWritableDatabase();
        nota(db, "EX1", "Umum", "");

        setForeground(false);
        MyFirebaseMessagingService s = Robolectric.setupService(MyFirebaseMessagingService.class);
        s.onMessageReceived(dataMessage("{\"bDownload\":\"1\",\"bDownloadLokalisasi\":\"1\",\"bDownloadKonversiSatuan\":\"1\","
                + "\"bUbahEmailPasswd\":\"1\",\"Email\":\"toko@contoh.id\",\"Passwd\":\"rahasia\",\"UpdateCetak\":\"1\",\"IDExim\":\"EX1\"}", ""));

        db = h.getWritableDatabase();
        assertEquals("1", scalar(db, "SELECT bDownload FROM tbsetting"));
        assertEquals("1", scalar(db, "SELECT bDownloadLokalisasi FROM tbsetting"));
        assertEquals("toko@contoh.id", scalar(db, "SELECT Email FROM tbsetting"));
        assertEquals("rahasia", scalar(db, "SELECT Passwd FROM tbsetting"));
        assertEquals("1", scalar(db, "SELECT Cetak FROM tbjual WHERE IDExim='EX1'"));
        assertTrue(Utils.bacaPreferences(ctx, "bDownloadKonversiSatuan"));
        Notification n = shadowOf((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        assertEquals("Ada data baru", shadowOf(n).getContentText().toString());
    }

    @Test
    public void notificationBodyIsBroadcastInForeground() {
        setForeground(true);
        ArrayList<String> got = new ArrayList<>();
        LocalBroadcastManager.getInstance(ctx).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent.getStringExtra("message"));
            }
        }, new IntentFilter(NotificationConfig.PUSH_NOTIFICATION));
        Bundle b = new Bundle();
        b.putString("gcm.n.body", "Stok habis");
        MyFirebaseMessagingService s = Robolectric.setupService(MyFirebaseMessagingService.class);
        s.onMessageReceived(new RemoteMessage(b));
        ShadowLooper.idleMainLooper();
        assertEquals("[Stok habis]", got.toString());
    }

    @Test
    public void subscriptionReminderShowsWithinFiveDaysOfExpiry() {
        // the state a purchase leaves behind (BillingHelper.setSubcriptionInfo), checked with the store today
        String expired = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() + 3L * 24 * 3600 * 1000 + 3600 * 1000));
        Utils.SimpanSetting(ctx, "Alt_SKU", BillingHelper.SKU_STANDARD);
        Utils.SimpanSetting(ctx, "Alt_Expired", expired);
        Utils.simpanStringPreferences(ctx, "SUBS_TODAY", new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
        try {
            Robolectric.buildActivity(MainActivity.class).setup();
            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            assertEquals(1, shadowOf(nm).getAllNotifications().size());
            assertTrue(shadowOf(shadowOf(nm).getAllNotifications().get(0)).getContentText().toString()
                    .startsWith(ctx.getString(R.string.subscribe_jatuhtempo)));
        } finally {
            BillingHelper.SUBSCRIBE_STATUS = 0;
        }
    }
}

/*
 * Starts MainActivity under Robolectric and follows it into the screens it opens, checking both
 * the database and the static globals the app keeps. Before each test, reset puts the static flags
 * back and opens the app's own database through DBHelper. Tests seed rows with SQL before start(),
 * then drive the app with clicks and by idling the main looper. Started intents are taken from the
 * shadow activity, built into the target activity by buka or directly, and the outcome is handed
 * back with receiveResult. Timed behaviour is exercised by stepping the paused main looper's
 * clock.
 */
package com.dorvaza.enota;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvaza.enota.bluetooth.DeviceActivity;
import com.dorvaza.enota.inapp.BillingHelper;
import com.dorvaza.enota.mod.DBHelper;
import com.dorvaza.enota.mod.GlobalVars;
import com.dorvaza.enota.mod.Utils;
import com.dorvaza.enota.notification.NotificationConfig;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The start (MainActivity, PIN gate, database, polling) and the five screens opened from their callers. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * Opens the same database name and version the app uses, so rows inserted here before start()
     * are exactly what MainActivity reads, and tests read the app's writes back through it.
     */
    SQLiteDatabase db;

    /**
     * Static fields keep their values from one test to the next, so PIN login, the marketplace
     * feature, subscription state, the upload flags and the DaftarBarang filter are reset before
     * every test.
     */
    @Before
    public void reset() {
        NotificationConfig.FirebaseId = "";
        GlobalVars.LOGIN_PIN = false;
        GlobalVars.SETTINGLAIN_FITURMARKETPLACE = false;
        BillingHelper.SUBSCRIBE_STATUS = 0;
        MainActivity.sAdaKonekCloud_TipeLangganan = "";
        MainActivity.bPerluUploadBeli = false;
        MainActivity.AutoBackup_bEnable = false;
        DaftarBarang.where_berdasarkannama = false;
        DaftarBarang.where_nama = null;
        DaftarBarang.sortdesc_nama = false;
        // no run calls the address the code names: the cloud check goes to a closed local port
        GlobalVars.urlCloud = "http://127.0.0.1:9/exec2.php";
        // Opening the database for writing runs DBHelper's create and upgrade code, so the tables
        // exist before a test inserts its seed rows.
        db = new DBHelper(RuntimeEnvironment.getApplication(), GlobalVars.DBNAME, null, GlobalVars.DBVERSION).getWritableDatabase();
    }

    /**
     * setup() takes the activity through create, start and resume; idling afterwards runs the work
     * it posted during start-up before any assertion.
     */
    private MainActivity start() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return a;
    }

    /**
     * Returns the fragment currently in R.id.frame; tests check its type to tell which
     * bottom-navigation screen is shown.
     */
    private static Object layar(MainActivity a) {
        return a.getSupportFragmentManager().findFragmentById(R.id.frame);
    }

    /**
     * Idles after the click so that fragment transactions and posted work have finished when the
     * caller asserts.
     */
    private static void klik(Activity a, int id) {
        a.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Advances the main looper's clock n seconds in one-second steps, running whatever becomes due
     * at each step.
     */
    private static void detik(int n) {
        for (int i = 0; i < n; i++) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        }
    }

    /**
     * Builds each row view through the adapter rather than reading laid-out children, and skips
     * rows with no name label or an empty one, so the list holds only item names in adapter order.
     */
    private static List<String> daftarBarang(MainActivity a) {
        ListView lst = a.findViewById(R.id.lstDaftar);
        List<String> nama = new ArrayList<>();
        for (int i = 0; i < lst.getAdapter().getCount(); i++) {
            TextView t = lst.getAdapter().getView(i, null, lst).findViewById(R.id.lblNamaBarang);
            if (t != null && !t.getText().toString().isEmpty()) nama.add(t.getText().toString());
        }
        return nama;
    }

    /**
     * Checks that the captured intent targets cls, then builds that activity from the same intent
     * so it receives the caller's extras unchanged.
     */
    private static <T extends Activity> T buka(Class<T> cls, ShadowActivity.IntentForResult dari) {
        assertEquals(cls.getName(), dari.intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, dari.intent).setup().get();
    }

    @Test
    public void startShowsDaftarNotaAndSwitchesScreens() {
        MainActivity a = start();
        assertTrue(layar(a) instanceof DaftarNota);
        assertEquals(View.VISIBLE, a.findViewById(R.id.lstDaftar).getVisibility());
        BottomNavigationView nav = a.findViewById(R.id.navigation);
        assertFalse(nav.getMenu().findItem(R.id.mnuMarketplace).isVisible());
        // no cloud account: the cloud icons stay hidden; unpaid: the banner shows
        assertEquals(View.GONE, a.findViewById(R.id.imgCloudOff).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.adView).getVisibility());
        // SUBSCRIBE_STATUS is 0 after reset, so the app counts as a demo, which matches the
        // visible ad banner.
        assertTrue(Utils.SedangDemo());

        klik(a, R.id.mnuItem);
        assertTrue(layar(a) instanceof DaftarBarang);
        klik(a, R.id.mnuLaporan);
        assertTrue(layar(a) instanceof Laporan);
        klik(a, R.id.mnuSetting);
        assertTrue(layar(a) instanceof Setting);
        klik(a, R.id.mnuNota);
        assertTrue(layar(a) instanceof DaftarNota);
    }

    @Test
    public void databaseCreatedAndDefaultsReadAtStart() {
        // These values are cleared first so the assertions show that start() wrote them, not an
        // earlier test.
        GlobalVars.NONOTA_PREFIX = "";
        GlobalVars.SETTINGLAIN_FITURREKENINGTOKO = false;
        GlobalVars.SETTING_JUMLAHKARAKTER_PERBARIS = 0;
        start();
        assertEquals(GlobalVars.DBVERSION, db.getVersion());
        Cursor c = db.rawQuery("SELECT NamaRek FROM tbrekeningtoko", null);
        assertTrue(c.moveToFirst());
        assertEquals("Cashier", c.getString(0));
        c.close();
        assertEquals("INV-", GlobalVars.NONOTA_PREFIX);
        assertEquals(5, GlobalVars.NONOTA_DIGIT);
        assertEquals(32, GlobalVars.SETTING_JUMLAHKARAKTER_PERBARIS);
        assertEquals("dd/mm/yyyy", GlobalVars.SETTING_FORMATTANGGAL);
        assertTrue(GlobalVars.SETTINGLAIN_FITURREKENINGTOKO);
        assertTrue(GlobalVars.SETTINGLAIN_AUTOCREATENEWITEM);
        assertFalse(GlobalVars.SETTINGLAIN_PAKAIPIN);
        // start-up default written when the access rights are incomplete
        assertTrue(Utils.BacaSetting(RuntimeEnvironment.getApplication(), "HakAkses").contains("|1|"));
    }

    /**
     * Inserts a tbjual row numbered no, with SubTotal and Total both set to subTotal and bUpload
     * set to 1. The date is built by appending no to a fixed prefix, so only single-digit numbers
     * give a well-formed date.
     */
    private void nota(int no, String idExim, double subTotal) {
        db.execSQL("INSERT INTO tbjual (_no, NoCetak, Tanggal, Waktu, Nama, Alamat, Telepon, bDiskon, bPajak, bInclusive, bPajak2, bOngkir, bLainLain, " +
                "LabelLainLain, Diskon, PajakPersen, Pajak2Persen, SubTotal, DiskonRp, PajakRp, Pajak2Rp, Ongkir, LainLain, Total, Bayar, Catatan, Cetak, " +
                "IDExim, NoNota, KodeCabang, Username, bUpload, bPesanan, _mp_) VALUES (?, 0, '2024-05-0' || ?, '10:00:00', 'CASH', '', '', 0, 0, 0, 0, 0, 0, " +
                "'', '', 0, 0, ?, 0, 0, 0, 0, 0, ?, 0, '', 0, ?, '', '', '', 1, 0, '')", new Object[]{no, no, subTotal, subTotal, idExim});
    }

    /**
     * Binds every argument as a string and returns the first column of the first row as a double,
     * or -1 when there is no row; for example, COUNT(*) over rows 1, 2 and 4 gives 3.
     */
    private double kolom(String sql, Object... arg) {
        Cursor c = db.rawQuery(sql, java.util.Arrays.stream(arg).map(String::valueOf).toArray(String[]::new));
        double v = c.moveToFirst() ? c.getDouble(0) : -1;
        c.close();
        return v;
    }

    /**
     * Row 1 has SubTotal 0 but one item whose JumlahHargaNET is 5000, so start() recomputes
     * SubTotal and Total as 5000. Row 2's empty IDExim is replaced by a 46-character id. Rows 3
     * and 4 share D1, and one of them is removed, which leaves 3 rows.
     */
    @Test
    public void startRepairsZeroSubTotalEmptyIdEximAndDuplicateNotes() {
        nota(1, "A1", 0);
        db.execSQL("INSERT INTO tbjualitem (_no, UrutanItem, NamaBarang, Qty, Satuan, HargaSatuan, Diskon, JumlahHarga, JumlahHargaNET, CatatanItem, " +
                "QtyK, SatuanK, HPPK, bHPPKModalAwal) VALUES (1, 1, 'Kopi', 2, 'pcs', 2500, '', 5000, 5000, '', 2, 'pcs', 0, 0)");
        nota(2, "", 3000);
        nota(3, "D1", 1000);
        nota(4, "D1", 1000);
        start();
        assertEquals(5000, kolom("SELECT SubTotal FROM tbjual WHERE _no=?", 1), 0);
        assertEquals(5000, kolom("SELECT Total FROM tbjual WHERE _no=?", 1), 0);
        assertEquals(14 + 32, kolom("SELECT LENGTH(IDExim) FROM tbjual WHERE _no=?", 2), 0);
        assertEquals(1, kolom("SELECT COUNT(*) FROM tbjual WHERE IDExim=?", "D1"), 0);
        assertEquals(3, kolom("SELECT COUNT(*) FROM tbjual"), 0);
    }

    @Test
    public void marketplaceTabOnlyWithTheFeature() {
        // Appends the marketplace tag, wrapped in pipes, to SettingLain in every tbsetting row,
        // the form that start-up reads the feature flag from.
        db.execSQL("UPDATE tbsetting SET SettingLain=SettingLain || ?", new Object[]{"|" + GlobalVars.TAG_SETTINGLAIN_FITURMARKETPLACE + "|"});
        MainActivity a = start();
        BottomNavigationView nav = a.findViewById(R.id.navigation);
        assertTrue(nav.getMenu().findItem(R.id.mnuMarketplace).isVisible());
        klik(a, R.id.mnuMarketplace);
        assertTrue(layar(a) instanceof Marketplace);
    }

    @Test
    public void expiredSubscriptionAsksTheStoreAndStaysUnpaid() {
        // Stores the premium SKU with an expiry in the past. After two seconds of looper time the
        // app is still a demo, and the SKU setting is left as it was.
        db.execSQL("UPDATE tbsetting SET Alt_SKU=?, Alt_Expired=?", new Object[]{BillingHelper.SKU_PREMIUM, "2020-01-01 00:00:00"});
        MainActivity a = start();
        detik(2);
        assertTrue(Utils.SedangDemo());
        assertEquals(View.VISIBLE, a.findViewById(R.id.adView).getVisibility());
        assertEquals(BillingHelper.SKU_PREMIUM, Utils.BacaSetting(a, "Alt_SKU"));
    }

    @Test
    public void pinGateOpensPinLoginThatRefusesWrongAndAcceptsRightPin() {
        // Puts the PIN 123456 in SettingLain. LOGIN_PIN is false after reset, so MainActivity
        // finishes at once and starts PINLogin instead.
        db.execSQL("UPDATE tbsetting SET SettingLain=SettingLain || ?", new Object[]{"|PAKAIPIN=123456|"});
        MainActivity a = start();
        assertTrue(a.isFinishing());
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(PINLogin.class.getName(), i.getComponent().getClassName());
        PINLogin p = Robolectric.buildActivity(PINLogin.class, i).setup().get();

        // Enters 123459, one wrong last digit. The extra second of looper time lets the rejection
        // finish before the toast is checked.
        for (int id : new int[]{R.id.lbl1, R.id.lbl2, R.id.lbl3, R.id.lbl4, R.id.lbl5, R.id.lbl9}) klik(p, id);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertFalse(GlobalVars.LOGIN_PIN);
        assertEquals(p.getString(R.string.pin_pesan_salah), ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(p).getNextStartedActivity());

        // With the correct six digits LOGIN_PIN becomes true, so the MainActivity started next
        // passes the gate and shows DaftarNota.
        for (int id : new int[]{R.id.lbl1, R.id.lbl2, R.id.lbl3, R.id.lbl4, R.id.lbl5, R.id.lbl6}) klik(p, id);
        assertTrue(GlobalVars.LOGIN_PIN);
        Intent m = shadowOf(p).getNextStartedActivity();
        MainActivity b = Robolectric.buildActivity(MainActivity.class, m).setup().get();
        assertFalse(b.isFinishing());
        assertTrue(layar(b) instanceof DaftarNota);
    }

    @Test
    public void pollingRunsUploadAndDownloadChecksOnTheirTicks() {
        // a cloud account with no server behind it: every check takes the error path
        db.execSQL("UPDATE tbsetting SET Email=?, Username=?", new Object[]{"toko@mail.test", "kasir"});
        MainActivity a = start();
        Tunggu.sampai(() -> a.findViewById(R.id.imgCloudOff).getVisibility() == View.VISIBLE);
        assertFalse(NotificationConfig.FirebaseId.isEmpty());

        // The upload flag must be cleared within 16 seconds while bDownload is still 1. Only after
        // a further 45 seconds (61 in all) is bDownload reset to 0, so the two checks run on
        // different ticks.
        MainActivity.bPerluUploadBeli = true;
        Utils.SimpanSetting(a, "bDownload", "1");
        detik(16);
        assertFalse(MainActivity.bPerluUploadBeli);
        assertEquals("1", Utils.BacaSetting(a, "bDownload"));
        detik(45);
        assertEquals("0", Utils.BacaSetting(a, "bDownload"));
        Tunggu.sampai(() -> a.findViewById(R.id.imgCloudOff).getVisibility() == View.VISIBLE);
    }

    @Test
    public void autoBackupDueOnFirstTickAsksAndOpensGoogleSignIn() {
        // Backup is enabled with Jam1 at 00:00 and confirmation on, so the first tick finds it due
        // and shows a dialog; choosing item 0 starts an activity for result with request code 400.
        db.execSQL("UPDATE tbbackupsetting SET bEnable=1, bJam1=1, Jam1=?, bKonfirmasi=1", new Object[]{"00:00"});
        MainActivity a = start();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(d);
        shadowOf(d).clickOnItem(0);
        ShadowLooper.idleMainLooper();
        ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(400, r.requestCode);
    }

    @Test
    public void filterBarangReturnsChangedFilterThatDaftarBarangApplies() {
        // Three items are seeded; the filter "gula" must match "Gula" regardless of case, drop
        // Kopi, and sort by name descending, which puts Gula Pasir before Gula Merah.
        for (String nama : new String[]{"Gula Pasir", "Kopi", "Gula Merah"}) {
            db.execSQL("INSERT INTO tbbarang (NamaBarang, Barcode, Satuan, HargaSatuan, Diskon, Stok, Pemasok, TanggalStok, WaktuStok, Modal, Tipe, _mp_) " +
                    "VALUES (?, '', 'pcs', 1000, '', 5, '', '2024-01-01', '08:00:00', 800, '', '')", new Object[]{nama});
        }
        MainActivity a = start();
        klik(a, R.id.mnuItem);
        assertEquals(3, daftarBarang(a).size());

        klik(a, R.id.imgFilter);
        ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        FilterBarang f = buka(FilterBarang.class, r);
        ((EditText) f.findViewById(R.id.txtNama)).setText("gula");
        klik(f, R.id.chkSORTDESCNama);
        shadowOf(f).clickMenuItem(R.id.mnuOK);
        assertEquals(Activity.RESULT_OK, shadowOf(f).getResultCode());
        Intent hasil = shadowOf(f).getResultIntent();
        assertTrue(hasil.getBooleanExtra("where_berdasarkannama", false));

        // The result is delivered with the original request intent so that MainActivity can route
        // it to the DaftarBarang screen, which then reloads with the static filter values.
        shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK, hasil);
        ShadowLooper.idleMainLooper();
        assertEquals(java.util.Arrays.asList("Gula Pasir", "Gula Merah"), daftarBarang(a));
    }

    @Test
    public void tandaTanganFromInfoTokoSavesShopSignature() {
        MainActivity a = start();
        klik(a, R.id.mnuSetting);
        ListView menu = a.findViewById(R.id.lstMenuSetting);
        // Item 0 of the setting menu opens InfoToko.
        menu.performItemClick(null, 0, 0);
        InfoToko info = Robolectric.buildActivity(InfoToko.class, shadowOf(a).getNextStartedActivity()).setup().get();

        klik(info, R.id.lblTandaTangan);
        ShadowActivity.IntentForResult r = shadowOf(info).getNextStartedActivityForResult();
        TandaTangan t = buka(TandaTangan.class, r);
        View kanvas = t.findViewById(R.id.kanvas);
        long now = SystemClock.uptimeMillis();
        // A single down-move-up stroke leaves something on the canvas, so saving writes
        // Signature/ttd.png under the external files directory.
        kanvas.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        kanvas.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 80, 40, 0));
        kanvas.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 80, 40, 0));
        klik(t, R.id.btnSimpan);
        assertEquals(Activity.RESULT_OK, shadowOf(t).getResultCode());
        assertTrue(new File(t.getExternalFilesDir(null), "Signature/ttd.png").isFile());

        shadowOf(info).receiveResult(r.intent, Activity.RESULT_OK, shadowOf(t).getResultIntent());
        // Once the result is back, InfoToko shows the saved signature as a bitmap.
        assertTrue(((ImageView) info.findViewById(R.id.imgTandaTangan)).getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void subscribeFromSettingEndsUnpaid() {
        // The controller is kept so that MainActivity can be paused and stopped while Subscribe
        // runs, then restarted as on return.
        ActivityController<MainActivity> mc = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = mc.get();
        klik(a, R.id.mnuSetting);
        ListView menu = a.findViewById(R.id.lstMenuSetting);
        String judul = a.getString(R.string.setting_submenu_hapusdemo);
        int pos = -1;
        // Finds the entry by its title text rather than a fixed position; pos stays -1 if no entry
        // matches.
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            TextView t = menu.getAdapter().getView(i, null, menu).findViewById(R.id.lblSubMenu);
            if (t.getText().toString().equals(judul)) pos = i;
        }
        menu.performItemClick(null, pos, pos);
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Subscribe.class.getName(), i.getComponent().getClassName());
        mc.pause().stop();
        ActivityController<Subscribe> s = Robolectric.buildActivity(Subscribe.class, i).setup();
        // no store here: the screen says so and offers nothing to buy
        Tunggu.sampai(() -> ((TextView) s.get().findViewById(R.id.lblInfo)).getText().length() > 0);
        // With no store connection the product panel stays empty.
        assertEquals(0, ((ViewGroup) s.get().findViewById(R.id.panelProduk)).getChildCount());
        s.pause().stop().destroy();

        // After coming back, the app must still be a demo with an empty Alt_SKU and a visible ad.
        mc.restart().resume();
        ShadowLooper.idleMainLooper();
        assertTrue(Utils.SedangDemo());
        assertEquals("", Utils.BacaSetting(a, "Alt_SKU"));
        assertEquals(View.VISIBLE, a.findViewById(R.id.adView).getVisibility());
    }

    @Test
    public void barcodeCaptureResultFillsInputBarangBarcode() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // Camera permission is granted in advance so the imgCamera click can go straight to the
        // capture screen.
        app.grantPermissions(Manifest.permission.CAMERA);
        MainActivity a = start();
        klik(a, R.id.mnuItem);
        klik(a, R.id.fabTambah);
        InputBarang ib = buka(InputBarang.class, shadowOf(a).getNextStartedActivityForResult());

        klik(ib, R.id.imgCamera);
        ShadowActivity.IntentForResult r = shadowOf(ib).getNextStartedActivityForResult();
        buka(BarcodeCaptureActivity.class, r);
        Barcode b = new Barcode();
        b.rawValue = "8991234567890";
        // The result is passed back with CommonStatusCodes.SUCCESS and a Barcode under the
        // "Barcode" extra; InputBarang copies its rawValue into txtBarcode.
        shadowOf(ib).receiveResult(r.intent, CommonStatusCodes.SUCCESS, new Intent().putExtra("Barcode", b));
        assertEquals("8991234567890", ((TextView) ib.findViewById(R.id.txtBarcode)).getText().toString());
    }

    @Test
    public void deviceActivityFromInputBeliPrintReturnsPrinterAddress() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // Grants the Bluetooth and location permissions, enables the adapter and registers one
        // bonded device, so DeviceActivity lists that printer.
        app.grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
        shadowOf(bt).setEnabled(true);
        BluetoothDevice printer = bt.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(bt).setBondedDevices(Collections.singleton(printer));

        MainActivity a = start();
        klik(a, R.id.imgMoreVert);
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        popup.findViewById(R.id.lblSubMenuPembelian).performClick();
        DaftarBeli daftar = Robolectric.buildActivity(DaftarBeli.class, shadowOf(a).getNextStartedActivity()).setup().get();
        klik(daftar, R.id.fabTambah);
        InputBeli beli = Robolectric.buildActivity(InputBeli.class, shadowOf(daftar).getNextStartedActivity()).setup().get();

        shadowOf(beli).clickMenuItem(R.id.mnuPrintStruk);
        ShadowActivity.IntentForResult r = shadowOf(beli).getNextStartedActivityForResult();
        DeviceActivity dev = buka(DeviceActivity.class, r);
        // DeviceActivity's list is the first child of its content view; item 0 is the bonded
        // printer.
        ListView lst = (ListView) ((ViewGroup) dev.findViewById(android.R.id.content)).getChildAt(0);
        lst.performItemClick(null, 0, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(dev).getResultCode());
        assertEquals("00:11:22:33:44:55", shadowOf(dev).getResultIntent().getStringExtra("device_address"));

        shadowOf(beli).receiveResult(r.intent, Activity.RESULT_OK, shadowOf(dev).getResultIntent());
        // InputBeli stores the returned address as the PrinterBluetooth setting.
        Tunggu.sampai(() -> Utils.BacaSetting(beli, "PrinterBluetooth").equals("00:11:22:33:44:55"));
    }
}

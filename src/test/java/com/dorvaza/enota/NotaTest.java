/*
 * Drives the sales-note screens end to end under Robolectric, with the app's SQLite database
 * behind them, and checks totals, stock and payments both in the tables and on screen. Each test
 * builds activities with Robolectric and hands each started intent to the next screen through
 * next, bukaInputItem or tambahan. Results are fed back with receiveResult, much as Android would
 * deliver them. The static maps CTL and DIBUKA remember each activity's controller and the intent
 * that opened it, so later steps can pause and resume a screen or answer its request. Database
 * reads go through angka and teks, each of which opens and closes its own connection.
 */
package com.dorvaza.enota;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.dorvaza.enota.mod.DBHelper;
import com.dorvaza.enota.mod.GlobalVars;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** Sales notes: from DaftarNota through InputPelanggan, InputNota, InputItem, PreviewNota and back. */
@RunWith(RobolectricTestRunner.class)
public class NotaTest {

    /**
     * Runs before every test. Static fields outlive a single test in the same JVM, so filters,
     * settings and flags left by one test would otherwise change what the next one sees. For
     * example, the note list starts in the last-1000 view with both the paid and unpaid filters
     * off.
     */
    @Before
    public void reset() {
        DaftarNota.posInputNota = -99;
        FileProviderCache.clear();
        DaftarNota.isDirty = false;
        MainActivity.bPernahKonekCLOUD = false;
        GlobalVars.SETTINGLAIN_TAMBAHITEMKEMBALIKENOTA = false;
        DaftarNota.where_belumlunas = false;
        DaftarNota.where_sudahlunas = false;
        DaftarNota.where_last1000 = true;
        GlobalVars.SETTINGLAIN_INPUTBAYAR_PREFERENSI = 0;
        // FileProvider keeps its roots in a static cache; each test has a new files dir
        try {
            // Clears FileProvider's private sCache map by reflection. A cached root would still
            // point at the previous test's files directory, so shared URIs for nota.png or
            // nota.pdf would resolve to the wrong place. A missing field fails the test at once.
            java.lang.reflect.Field f = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
            f.setAccessible(true);
            ((java.util.Map<?, ?>) f.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    // ---- helpers

    static SQLiteDatabase db() {
        // Opens a new writable connection on each call; callers close it themselves, as barang,
        // angka and teks do.
        return new DBHelper(RuntimeEnvironment.getApplication(), GlobalVars.DBNAME, null, GlobalVars.DBVERSION).getWritableDatabase();
    }

    /**
     * Inserts one item straight into tbbarang, with Modal at half the price (15000 gives 7500) and
     * empty strings in the unused text columns. The item must exist before a screen searches for
     * it by name or barcode.
     */
    static void barang(String nama, String satuan, double harga, double stok, String barcode) {
        ContentValues v = new ContentValues();
        v.put("NamaBarang", nama);
        v.put("Barcode", barcode);
        v.put("Satuan", satuan);
        v.put("HargaSatuan", harga);
        v.put("Diskon", "");
        v.put("Stok", stok);
        v.put("Pemasok", "");
        v.put("TanggalStok", GlobalVars.TGLBAHEULA);
        v.put("WaktuStok", "00:00:00");
        v.put("Modal", harga / 2);
        v.put("Tipe", "");
        v.put("_mp_", "");
        SQLiteDatabase d = db();
        d.insert("tbbarang", null, v);
        d.close();
    }

    /**
     * Runs the query and returns column 0 of the first row as a number. moveToFirst's result is
     * not checked, so the query must return a row; COUNT queries always return one.
     */
    static double angka(String sql, String... args) {
        SQLiteDatabase db = db();
        Cursor c = db.rawQuery(sql, args);
        c.moveToFirst();
        double d = c.getDouble(0);
        c.close();
        db.close();
        return d;
    }

    /**
     * Same as angka but returns column 0 as text; used for a note's _no and for names, units and
     * dates.
     */
    static String teks(String sql, String... args) {
        SQLiteDatabase db = db();
        Cursor c = db.rawQuery(sql, args);
        c.moveToFirst();
        String s = c.getString(0);
        c.close();
        db.close();
        return s;
    }

    /**
     * Idles the main looper first so pending fragment transactions have committed, then finds
     * DaftarNota among MainActivity's fragments. If none is attached, the test fails with an
     * AssertionError.
     */
    static DaftarNota daftarNota(MainActivity ma) {
        ShadowLooper.idleMainLooper();
        for (Fragment f : ma.getSupportFragmentManager().getFragments()) if (f instanceof DaftarNota) return (DaftarNota) f;
        throw new AssertionError("no DaftarNota");
    }

    /**
     * Takes the next intent the activity started and checks that it targets cls. It then builds,
     * sets up and remembers the target with that same intent, so the new screen sees the extras
     * the source put in. The queue is consumed, so a second call sees the following start.
     */
    static <T extends Activity> T next(Activity from, Class<T> cls) {
        Intent in = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started from " + from.getClass().getSimpleName(), in);
        assertEquals(cls.getName(), in.getComponent().getClassName());
        return keep(Robolectric.buildActivity(cls, in).setup());
    }

    /**
     * Keyed by activity, so that ctl can later drive the lifecycle of a screen built by any
     * helper. keep adds entries and nothing here removes them.
     */
    static final java.util.Map<Activity, ActivityController<?>> CTL = new java.util.HashMap<>();

    /**
     * Registers the controller under its activity and returns the activity, so a helper can wrap
     * buildActivity(...).setup() in one expression.
     */
    static <T extends Activity> T keep(ActivityController<T> c) {
        CTL.put(c.get(), c);
        return c.get();
    }

    static ActivityController<?> ctl(Activity a) {
        return CTL.get(a);
    }

    /**
     * The start is looked up on the fragment's host activity.
     */
    static <T extends Activity> T next(Fragment from, Class<T> cls) {
        return next(from.requireActivity(), cls);
    }

    /** MainActivity → FAB → InputPelanggan (name) → OK → InputNota. */
    static InputNota notaBaru(String pelanggan) {
        return notaBaru(pelanggan, "");
    }

    static MainActivity utama;

    /**
     * Builds MainActivity and also stores it in utama, which later steps use to return to the
     * list. The FAB on DaftarNota opens InputPelanggan. Typing the name and phone and pressing OK
     * creates the customer and the tbjual row before InputNota opens, as
     * notaBaruDenganItemDariNama checks.
     */
    static InputNota notaBaru(String pelanggan, String telepon) {
        MainActivity ma = utama = keep(Robolectric.buildActivity(MainActivity.class).setup());
        DaftarNota dn = daftarNota(ma);
        dn.getView().findViewById(R.id.fabTambah).performClick();
        InputPelanggan ip = next(ma, InputPelanggan.class);
        ((AutoCompleteTextView) ip.findViewById(R.id.txtNama)).setText(pelanggan);
        ((android.widget.TextView) ip.findViewById(R.id.txtTelepon)).setText(telepon);
        shadowOf(ip).clickMenuItem(R.id.mnuOK);
        return next(ip, InputNota.class);
    }

    /** InputNota FAB → InputItem. */
    static InputItem bukaInputItem(InputNota nota) {
        // InputNota starts InputItem for a result, so the intent is taken from the for-result
        // queue. DIBUKA keeps it because receiveResult must be given that same request intent to
        // match its request code.
        nota.findViewById(R.id.fabTambah).performClick();
        Intent in = shadowOf(nota).getNextStartedActivityForResult().intent;
        InputItem ii = keep(Robolectric.buildActivity(InputItem.class, in).setup());
        DIBUKA.put(ii, in);
        return ii;
    }

    static final java.util.Map<Activity, Intent> DIBUKA = new java.util.HashMap<>();

    /** InputItem's Up arrow: back to InputNota with the result, as the user leaves it. */
    static void kembali(InputItem ii, InputNota nota) {
        // Pressing Up sets InputItem's result. The result intent passes through parcel, so
        // InputNota receives copies as it would on a device; a null result stays null. Pausing and
        // resuming InputNota then runs its resume path, so its list reloads.
        shadowOf(ii).clickMenuItem(android.R.id.home);
        Intent hasil = shadowOf(ii).getResultIntent();
        shadowOf(nota).receiveResult(DIBUKA.get(ii), shadowOf(ii).getResultCode(), hasil == null ? null : parcel(hasil));
        ctl(nota).pause().resume();
    }

    /** Types the name and picks it from the drop-down. */
    static void pilihBarang(InputItem ii, String nama) {
        // The first idle lets the adapter's filtering finish after typing, and the second lets the
        // drop-down show its rows. setListSelection(0) picks the first match, and
        // performCompletion fires the same item handler a tap would, which fills in the item's
        // details.
        AutoCompleteTextView t = ii.findViewById(R.id.txtNamaBarang);
        ketik(t, nama);
        ShadowLooper.idleMainLooper();
        t.showDropDown();
        ShadowLooper.idleMainLooper();
        t.setListSelection(0);
        t.performCompletion();
    }

    /** Types the name, picks it from the drop-down, types qty, OK. */
    static void tambahItem(InputItem ii, String nama, String qty) {
        pilihBarang(ii, nama);
        ketik(ii.findViewById(R.id.txtQty), qty);
        // OK saves the line while InputItem stays open, so tambahItem can be called again on the
        // same screen for the next line, as several tests do.
        shadowOf(ii).clickMenuItem(R.id.mnuOK);
    }

    /** Typing: focus, then text (the watchers act only on the focused field). */
    static void ketik(EditText e, String s) {
        // The order matters: setText on an unfocused field would not trigger the field's watchers.
        e.requestFocus();
        e.setText(s);
    }

    /** Extras cross between activities as parcels on a device (copies, not the same objects). */
    static Intent parcel(Intent in) {
        // Writes the whole intent, rewinds to position 0 before reading and then recycles the
        // parcel. Without the rewind, the read would start at the end of the data.
        android.os.Parcel p = android.os.Parcel.obtain();
        in.writeToParcel(p, 0);
        p.setDataPosition(0);
        Intent out = Intent.CREATOR.createFromParcel(p);
        p.recycle();
        return out;
    }

    // ---- jobs

    @Test
    public void notaBaruDenganItemDariNama() {
        // Gula costs 15000 with stock 10 and no barcode. Three units give 3 x 15000 = 45000 on the
        // line and on the note, and stock drops from 10 to 7.
        barang("Gula", "kg", 15000, 10, "");
        InputNota nota = notaBaru("Budi");
        // The note row already exists right after InputPelanggan's OK, before any item is added.
        String no = teks("SELECT _no FROM tbjual WHERE Nama='Budi'");
        assertEquals(1, angka("SELECT COUNT(*) FROM tbpelanggan WHERE Nama='Budi'"), 0);

        InputItem ii = bukaInputItem(nota);
        tambahItem(ii, "Gula", "3");
        assertEquals(45000, angka("SELECT JumlahHarga FROM tbjualitem WHERE _no=?", no), 0.001);
        assertEquals(7, angka("SELECT Stok FROM tbbarang WHERE NamaBarang='Gula'"), 0.001);
        assertEquals(45000, angka("SELECT Total FROM tbjual WHERE _no=?", no), 0.001);

        // Back from InputItem: InputNota lists the line
        kembali(ii, nota);
        ListView lst = nota.findViewById(R.id.lstItem);
        assertEquals(1, lst.getAdapter().getCount());

        // Back to DaftarNota: the new note is listed with its total
        ctl(utama).pause().resume();
        ListView daftar = daftar(utama);
        assertEquals(1, daftar.getAdapter().getCount());
        // The row text is matched against the app's own currency format, so the check does not
        // depend on separators or symbols.
        assertTrue(baris(daftar, 0).contains(com.dorvaza.enota.mod.Utils.formatCur(45000)));
    }

    /** A CASH note with Gula x3 (45000), opened in PreviewNota from InputNota's OK. */
    static PreviewNota preview(String pelanggan) {
        // Adds the item, leaves InputItem by Up so InputNota refreshes, then presses InputNota's
        // OK to start PreviewNota. The final idle lets PreviewNota's posted work finish before
        // callers read its labels.
        barang("Gula", "kg", 15000, 10, "");
        InputNota nota = notaBaru(pelanggan);
        InputItem ii = bukaInputItem(nota);
        tambahItem(ii, "Gula", "3");
        kembali(ii, nota);
        shadowOf(nota).clickMenuItem(R.id.mnuOK);
        PreviewNota pn = next(nota, PreviewNota.class);
        ShadowLooper.idleMainLooper();
        return pn;
    }

    static String teksDi(Activity a, int id) {
        return ((android.widget.TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void previewA4TambahanDanBayar() {
        // After switching to the A4 layout, the labels show the customer name and the 45000 total.
        PreviewNota pn = preview("Budi");
        String no = teks("SELECT _no FROM tbjual");
        shadowOf(pn).clickMenuItem(R.id.mnuPreviewA4);
        ShadowLooper.idleMainLooper();
        assertTrue(teksDi(pn, R.id.lblNamaPelanggan).contains("Budi"));
        assertEquals(com.dorvaza.enota.mod.Utils.formatCur(45000), teksDi(pn, R.id.lblTotal));

        // Tambahan: 10% discount and 5000 shipping
        tambahan(pn, R.id.switchDiskon, R.id.txtDiskon, "10", R.id.switchOngkir, R.id.txtOngkir, "5000");
        // 45000 less 10% is 40500, and adding 5000 shipping gives 45500; the value is both stored
        // in tbjual and shown.
        assertEquals(45500, angka("SELECT Total FROM tbjual WHERE _no=?", no), 0.001);
        assertEquals(com.dorvaza.enota.mod.Utils.formatCur(45500), teksDi(pn, R.id.lblTotal));

        // part payment 20000 leaves 25500 owing
        bayar(pn, "20000");
        // The payment is stored on the note and as exactly one row in tbjualbayar; the remainder
        // label is computed as 45500 - 20000.
        assertEquals(20000, angka("SELECT Bayar FROM tbjual WHERE _no=?", no), 0.001);
        assertEquals(1, angka("SELECT COUNT(*) FROM tbjualbayar WHERE _no=?", no), 0);
        assertEquals(com.dorvaza.enota.mod.Utils.formatCur(25500), teksDi(pn, R.id.lblSisa));
    }

    /** PreviewNota → Tambahan: each switch on and its field typed (switch, field, text), OK, the result back. */
    static void tambahan(PreviewNota pn, Object... isian) {
        // Arguments come in threes: the switch id to click, the field id to type into and the
        // text. The start intent is parcelled before Tambahan is built, but the original intent is
        // given to receiveResult so PreviewNota can match its request.
        pn.findViewById(R.id.btnTambahTotal).performClick();
        Intent in = shadowOf(pn).getNextStartedActivityForResult().intent;
        Tambahan t = keep(Robolectric.buildActivity(Tambahan.class, parcel(in)).setup());
        for (int i = 0; i < isian.length; i += 3) {
            t.findViewById((Integer) isian[i]).performClick();
            ketik(t.findViewById((Integer) isian[i + 1]), (String) isian[i + 2]);
        }
        shadowOf(t).clickMenuItem(R.id.mnuOK);
        shadowOf(pn).receiveResult(in, shadowOf(t).getResultCode(), shadowOf(t).getResultIntent());
    }

    static void bayar(PreviewNota pn, String jumlah) {
        // The payment menu opens a dialog rather than an activity. The amount is typed into its
        // field and OK is pressed, and the idle lets PreviewNota redraw its totals before the
        // caller checks them.
        shadowOf(pn).clickMenuItem(R.id.mnuBayar);
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ketik(d.findViewById(R.id.txtBayar), jumlah);
        d.findViewById(R.id.btnOK).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** A note for the customer with Gula x qty, made through the screens; returns its _no. */
    static String nota(String pelanggan, String qty) {
        // InputItem is left open without going back. The new note is found as MAX(_no), so it must
        // sort last among the existing notes.
        InputNota nota = notaBaru(pelanggan);
        tambahItem(bukaInputItem(nota), "Gula", qty);
        return teks("SELECT MAX(_no) FROM tbjual");
    }

    static ListView daftar(MainActivity ma) {
        // A ListView creates its child rows only when it is laid out. The list is therefore
        // measured and laid out at 480 by 4000 pixels, tall enough for the rows in these tests.
        // getChildAt and performItemClick rely on this layout.
        ListView lst = daftarNota(ma).getView().findViewById(R.id.lstDaftar);
        lst.measure(0, 0);
        lst.layout(0, 0, 480, 4000);
        return lst;
    }

    /**
     * getView with a null convertView builds a fresh row. Its texts are collected in view order,
     * each followed by '|', so contains checks see the whole row.
     */
    static String baris(ListView lst, int i) {
        StringBuilder sb = new StringBuilder();
        teksSemua(lst.getAdapter().getView(i, null, lst), sb);
        return sb.toString();
    }

    /**
     * Walks the view tree depth-first and appends the text of every TextView, which includes
     * EditText and Button because they extend TextView.
     */
    static void teksSemua(android.view.View v, StringBuilder sb) {
        if (v instanceof android.widget.TextView) sb.append(((android.widget.TextView) v).getText()).append('|');
        if (v instanceof android.view.ViewGroup)
            for (int k = 0; k < ((android.view.ViewGroup) v).getChildCount(); k++) teksSemua(((android.view.ViewGroup) v).getChildAt(k), sb);
    }

    @Test
    public void daftarDanFilterNota() {
        // Two notes are made: one of 1 unit (15000) left unpaid, and one of 3 units (45000) paid
        // in full.
        barang("Gula", "kg", 15000, 10, "");
        nota("Ani", "1");
        PreviewNota pn = preview("Budi");
        bayar(pn, "45000");

        // A fresh MainActivity reads the list with both notes.
        MainActivity ma = keep(Robolectric.buildActivity(MainActivity.class).setup());
        ListView lst = daftar(ma);
        assertEquals(2, lst.getAdapter().getCount());
        String budi = baris(lst, 0).contains("Budi") ? baris(lst, 0) : baris(lst, 1);   // same second: either order
        assertTrue(budi, budi.contains("Budi") && budi.contains(com.dorvaza.enota.mod.Utils.formatCur(45000)));

        // FilterNota: unpaid only
        DaftarNota dn = daftarNota(ma);
        dn.getView().findViewById(R.id.imgFilter).performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult f = shadowOf(ma).getNextStartedActivityForResult();
        FilterNota fn = keep(Robolectric.buildActivity(FilterNota.class, f.intent).setup());
        // Ticking unpaid-only and pressing OK returns the filter to MainActivity; after the list
        // is reread, only the 15000 note remains.
        fn.findViewById(R.id.chkWHEREBelumLunas).performClick();
        shadowOf(fn).clickMenuItem(R.id.mnuOK);
        shadowOf(ma).receiveResult(f.intent, shadowOf(fn).getResultCode(), shadowOf(fn).getResultIntent());
        lst = daftar(ma);
        assertEquals(1, lst.getAdapter().getCount());
        assertTrue(baris(lst, 0).contains("Ani"));

        // open Ani's note from the list, add a line, come back: the row shows the new total
        lst.performItemClick(lst.getChildAt(0), 0, 0);
        InputNota nota = next(ma, InputNota.class);
        InputItem ii = bukaInputItem(nota);
        tambahItem(ii, "Gula", "1");
        kembali(ii, nota);
        shadowOf(nota).clickMenuItem(android.R.id.home);
        ctl(ma).pause().resume();
        assertTrue(baris(daftar(ma), 0).contains(com.dorvaza.enota.mod.Utils.formatCur(30000)));
    }

    /** Long-press the row to select it, then click the panel's action and confirm. */
    static void aksiMassal(MainActivity ma, int pos, int tombol) {
        // Long-pressing a row enters selection mode, which shows the panel holding imgLunas,
        // imgCopy and imgHapus. clickOnItem(0) picks the first choice of the confirmation dialog.
        // bModeHapus turning false marks the end of the mass action.
        ListView lst = daftar(ma);
        android.view.View row = lst.getChildAt(pos);
        lst.getOnItemLongClickListener().onItemLongClick(lst, row, pos, pos);
        daftarNota(ma).getView().findViewById(tombol).performClick();
        shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Tunggu.sampai(() -> !daftarNota(ma).bModeHapus);   // the task has finished and the list is reread
    }

    @Test
    public void lunasCopyHapusMassal() {
        // A single note of 2 units gives a total of 30000 and leaves stock at 10 - 2 = 8.
        barang("Gula", "kg", 15000, 10, "");
        String ani = nota("Ani", "2");
        assertEquals(8, angka("SELECT Stok FROM tbbarang"), 0.001);
        MainActivity ma = keep(Robolectric.buildActivity(MainActivity.class).setup());

        aksiMassal(ma, 0, R.id.imgLunas);
        // Marking the note paid writes a payment equal to its 30000 total, with one row in
        // tbjualbayar.
        Tunggu.sampai(() -> angka("SELECT Bayar FROM tbjual WHERE _no=?", ani) == 30000);
        assertEquals(1, angka("SELECT COUNT(*) FROM tbjualbayar WHERE _no=?", ani), 0);

        aksiMassal(ma, 0, R.id.imgCopy);
        // Copying makes a second note with the same 30000 total and takes 2 more units, leaving 6.
        Tunggu.sampai(() -> angka("SELECT COUNT(*) FROM tbjual") == 2);
        String salinan = teks("SELECT MAX(_no) FROM tbjual");
        assertEquals(30000, angka("SELECT Total FROM tbjual WHERE _no=?", salinan), 0.001);
        assertEquals(6, angka("SELECT Stok FROM tbbarang"), 0.001);
        assertEquals(1, angka("SELECT COUNT(*) FROM tbupdatestokmp"), 0);   // only the copy's line is queued

        aksiMassal(ma, 0, R.id.imgHapus);
        // Deleting a note of 2 units puts them back (6 + 2 = 8) and records the deletion in
        // tbjualhapus. The test waits on both the table and the list because rereading the list
        // can lag behind the delete.
        Tunggu.sampai(() -> angka("SELECT COUNT(*) FROM tbjual") == 1);
        Tunggu.sampai(() -> daftar(ma).getAdapter().getCount() == 1);
        assertEquals(8, angka("SELECT Stok FROM tbbarang"), 0.001);
        assertEquals(1, angka("SELECT COUNT(*) FROM tbjualhapus"), 0);
        assertEquals(2, angka("SELECT COUNT(*) FROM tbupdatestokmp"), 0);   // and the deleted note's line
    }

    @Test
    public void cetakStrukKePrinterBluetooth() throws Exception {
        PreviewNota pn = preview("Budi");
        // the user grants what the app asks for; Android grants only what the manifest declares
        android.app.Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
                android.content.pm.PackageManager.GET_PERMISSIONS).requestedPermissions);
        // Bluetooth is enabled and a single bonded device is set up, so the device list offers
        // exactly one entry, at position 0.
        android.bluetooth.BluetoothAdapter bt = android.bluetooth.BluetoothAdapter.getDefaultAdapter();
        shadowOf(bt).setEnabled(true);
        android.bluetooth.BluetoothDevice printer = bt.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(bt).setBondedDevices(java.util.Collections.singleton(printer));

        // The receipt layout is chosen before printing. mnuPrint then asks for a device through
        // DeviceActivity, which it starts for a result.
        shadowOf(pn).clickMenuItem(R.id.mnuPreviewStruk);
        ShadowLooper.idleMainLooper();
        assertEquals(com.dorvaza.enota.mod.Utils.formatCur(45000), teksDi(pn, R.id.lblTotal));
        shadowOf(pn).clickMenuItem(R.id.mnuPrint);
        org.robolectric.shadows.ShadowActivity.IntentForResult pilih = shadowOf(pn).getNextStartedActivityForResult();
        assertEquals(com.dorvaza.enota.bluetooth.DeviceActivity.class.getName(), pilih.intent.getComponent().getClassName());
        Activity da = keep(Robolectric.buildActivity(com.dorvaza.enota.bluetooth.DeviceActivity.class, pilih.intent).setup());
        // DeviceActivity's content view is read as a ListView in its first child, and clicking
        // position 0 sets its result to the bonded device.
        ListView lv = (ListView) ((android.view.ViewGroup) da.findViewById(android.R.id.content)).getChildAt(0);
        lv.performItemClick(null, 0, 0);

        // drain the socket's 1 KB pipe on another thread, or the print blocks
        java.io.ByteArrayOutputStream cetak = new java.io.ByteArrayOutputStream();
        // Polls every 10 ms until PreviewNota's mService and that service's socket field are both
        // set, then copies everything written to the socket into cetak. Writes and reads of cetak
        // are synchronized because the test thread checks it while this thread fills it. Any
        // exception ends the thread quietly, and as a daemon it does not keep the JVM alive.
        Thread tiris = new Thread(() -> {
            try {
                java.lang.reflect.Field fs = PreviewNota.class.getDeclaredField("mService");
                fs.setAccessible(true);
                java.lang.reflect.Field fk = com.zj.btsdk.BluetoothService.class.getDeclaredField("socket");
                fk.setAccessible(true);
                android.bluetooth.BluetoothSocket sock = null;
                while (sock == null) {
                    Object svc = fs.get(pn);
                    if (svc != null) sock = (android.bluetooth.BluetoothSocket) fk.get(svc);
                    Thread.sleep(10);
                }
                java.io.InputStream in = shadowOf(sock).getOutputStreamSink();
                byte[] b = new byte[256];
                for (int n; (n = in.read(b)) > 0; ) synchronized (cetak) { cetak.write(b, 0, n); }
            } catch (Exception ignored) {
            }
        });
        tiris.setDaemon(true);
        tiris.start();
        // Handing the chosen device back to PreviewNota starts the connection and the print, whose
        // bytes the drain thread collects.
        shadowOf(pn).receiveResult(pilih.intent, shadowOf(da).getResultCode(), shadowOf(da).getResultIntent());
        // The printed bytes must contain the item name and the 45000 total. The chosen address is
        // saved in the PrinterBluetooth setting, and the demo message appears in the output as
        // well.
        Tunggu.sampai(() -> { synchronized (cetak) { return cetak.toString().contains("Gula") && cetak.toString().contains(com.dorvaza.enota.mod.Utils.formatCur(45000)); } });
        assertEquals("00:11:22:33:44:55", com.dorvaza.enota.mod.Utils.BacaSetting(pn, "PrinterBluetooth"));
        Tunggu.sampai(() -> { synchronized (cetak) { return cetak.toString().contains(pn.getString(R.string.pesan_demo)); } });
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void shareGambarDanCetakA4() {
        // Native graphics mode makes bitmap drawing produce real pixels, so the PNG written for
        // sharing has content.
        PreviewNota pn = preview("Budi");
        String no = teks("SELECT _no FROM tbjual");
        shadowOf(pn).clickMenuItem(R.id.mnuPreviewA4);
        ShadowLooper.idleMainLooper();

        shadowOf(pn).clickMenuItem(R.id.mnuSharePic);
        // Confirming the dialog writes Documents/nota.png under the app's external files directory
        // and starts a chooser. The chooser wraps a share intent whose stream URI ends in
        // nota.png.
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent chooser = shadowOf(pn).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith("nota.png"));
        java.io.File png = new java.io.File(pn.getExternalFilesDir(null), "Documents/nota.png");
        assertTrue(png.length() > 0);
        // Cetak counts outputs: sharing the picture sets it to 1, and printing raises it to 2.
        assertEquals(1, angka("SELECT Cetak FROM tbjual WHERE _no=?", no), 0);

        shadowOf(pn).clickMenuItem(R.id.mnuPrint);
        ShadowLooper.idleMainLooper();
        assertEquals(2, angka("SELECT Cetak FROM tbjual WHERE _no=?", no), 0);
    }

    @Test
    public void itemDariBarcodeDenganVarian() {
        // Kaos has barcode 899123 and stock 10, and each of its two variants starts with stock 5.
        barang("Kaos", "pcs", 50000, 10, "899123");
        SQLiteDatabase d = db();
        // The VARIAN flag is appended to SettingLain before any screen opens, so every screen
        // reads it.
        d.execSQL("UPDATE tbsetting SET SettingLain=SettingLain||'|VARIAN|'");
        for (String[] v : new String[][]{{"1", "Merah"}, {"2", "Biru"}})
            d.execSQL("INSERT INTO tbbarangvarian (NamaBarang,Satuan,_urutvar,Varian1,Varian2,HargaSatuan,Diskon,KodeCabang,Stok,Koreksi) VALUES ('Kaos','pcs',?,?,'',50000,'','',5,0)", v);
        InputNota nota = notaBaru("Budi");
        InputItem ii = bukaInputItem(nota);

        // camera → BarcodeCaptureActivity, whose result carries the Barcode
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        ii.findViewById(R.id.imgCamera).performClick();
        Intent scan = shadowOf(ii).getNextStartedActivityForResult().intent;
        assertEquals(BarcodeCaptureActivity.class.getName(), scan.getComponent().getClassName());
        com.google.android.gms.vision.barcode.Barcode bc = new com.google.android.gms.vision.barcode.Barcode();
        bc.rawValue = "899123";
        // The scanner's result arrives as a Barcode extra with rawValue 899123; InputItem finds
        // the item by that barcode and fills in its name.
        shadowOf(ii).receiveResult(scan, com.google.android.gms.common.api.CommonStatusCodes.SUCCESS, new Intent().putExtra("Barcode", bc));
        assertEquals("Kaos", ((EditText) ii.findViewById(R.id.txtNamaBarang)).getText().toString());

        // variants: Biru x 2
        ii.findViewById(R.id.txtVarian).performClick();
        Intent iv = shadowOf(ii).getNextStartedActivityForResult().intent;
        // visible() attaches the window, so the RecyclerView lays out and the view holder for row
        // 0 exists.
        InputItemVarian var = keep(Robolectric.buildActivity(InputItemVarian.class, parcel(iv)).setup().visible());
        ShadowLooper.idleMainLooper();
        androidx.recyclerview.widget.RecyclerView rv = var.findViewById(R.id.rv);
        android.view.View row = rv.findViewHolderForAdapterPosition(0).itemView;
        ((android.widget.Spinner) row.findViewById(R.id.cmbNamaVarian1)).setSelection(2);
        ShadowLooper.idleMainLooper();
        EditText q = row.findViewById(R.id.txtQty);
        ketik(q, "2");
        shadowOf(var).clickMenuItem(R.id.mnuOK);
        shadowOf(ii).receiveResult(iv, shadowOf(var).getResultCode(), parcel(shadowOf(var).getResultIntent()));
        // Quantity 2 at 50000 gives 100000. The item's stock falls from 10 to 8, and only Biru's
        // variant stock falls, from 5 to 3.
        shadowOf(ii).clickMenuItem(R.id.mnuOK);

        String no = teks("SELECT _no FROM tbjual");
        assertEquals(2, angka("SELECT Qty FROM tbjualitem WHERE _no=?", no), 0);
        assertEquals(100000, angka("SELECT Total FROM tbjual WHERE _no=?", no), 0.001);
        assertEquals(8, angka("SELECT Stok FROM tbbarang"), 0);
        assertEquals(3, angka("SELECT Stok FROM tbbarangvarian WHERE Varian1='Biru'"), 0);
        assertEquals(5, angka("SELECT Stok FROM tbbarangvarian WHERE Varian1='Merah'"), 0);
        assertEquals("Biru", teks("SELECT Varian1 FROM tbjualitemvarian WHERE _no=?", no));
    }

    /** Discount and unit conversion give each line's total; stock follows in the base unit. */
    @Test
    public void hargaBarisDiskonKonversi() {
        // Teh costs 5000 with stock 100.
        barang("Teh", "pcs", 5000, 100, "");
        InputNota nota = notaBaru("Budi");
        InputItem ii = bukaInputItem(nota);

        pilihBarang(ii, "Teh");
        ketik(ii.findViewById(R.id.txtQty), "2");
        ketik(ii.findViewById(R.id.txtDiskon), "10");     // up to 100 without "%": a percent, as the field shows it on leaving
        // Moving focus back to the quantity field makes the discount field react to losing focus
        // before OK.
        ii.findViewById(R.id.txtQty).requestFocus();
        shadowOf(ii).clickMenuItem(R.id.mnuOK);
        String no = teks("SELECT _no FROM tbjual");
        // 2 x 5000 = 10000, less 10%, gives 9000.
        assertEquals(9000, angka("SELECT JumlahHarga FROM tbjualitem WHERE _no=? AND UrutanItem=1", no), 0.001);

        pilihBarang(ii, "Teh");
        // The unit button opens a dialog listing conversions. The row whose text contains lsn is
        // found by its text rather than by position, then clicked.
        ii.findViewById(R.id.btnSatuan).performClick();
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ListView lv = d.findViewById(R.id.lvKonversiSatuan);
        int lsn = -1;
        for (int k = 0; k < lv.getAdapter().getCount(); k++)
            if (lv.getAdapter().getItem(k).toString().contains("lsn")) lsn = k;
        lv.performItemClick(null, lsn, lsn);
        ketik(ii.findViewById(R.id.txtQty), "1");
        shadowOf(ii).clickMenuItem(R.id.mnuOK);
        // One lsn converts to a QtyK of 12 base units, so the line is 12 x 5000 = 60000. The note
        // totals 9000 + 60000 = 69000, and stock falls to 100 - 2 - 12 = 86.
        assertEquals("lsn", teks("SELECT Satuan FROM tbjualitem WHERE _no=? AND UrutanItem=2", no));
        assertEquals(12, angka("SELECT QtyK FROM tbjualitem WHERE _no=? AND UrutanItem=2", no), 0.001);
        assertEquals(60000, angka("SELECT JumlahHarga FROM tbjualitem WHERE _no=? AND UrutanItem=2", no), 0.001);

        assertEquals(69000, angka("SELECT Total FROM tbjual WHERE _no=?", no), 0.001);
        assertEquals(86, angka("SELECT Stok FROM tbbarang WHERE NamaBarang='Teh'"), 0.001);
    }

    /** Editing and deleting lines moves stock back; tax and charges give the total; overpayment leaves change. */
    @Test
    public void ubahHapusBarisPajakDanKembalian() {
        // Two lines of 3 and 1 units take stock from 10 to 6.
        barang("Gula", "kg", 15000, 10, "");
        InputNota nota = notaBaru("Budi");
        InputItem ii = bukaInputItem(nota);
        tambahItem(ii, "Gula", "3");
        tambahItem(ii, "Gula", "1");
        kembali(ii, nota);
        String no = teks("SELECT _no FROM tbjual");
        assertEquals(6, angka("SELECT Stok FROM tbbarang"), 0.001);

        // edit line 1: 3 → 5
        ListView lst = nota.findViewById(R.id.lstItem);
        // Clicking row 0 opens InputItem for editing with a parcelled copy of the intent. Raising
        // 3 units to 5 takes 2 more, leaving 4.
        lst.performItemClick(lst.getAdapter().getView(0, null, lst), 0, 0);
        Intent ubah = shadowOf(nota).getNextStartedActivityForResult().intent;
        InputItem ui = keep(Robolectric.buildActivity(InputItem.class, parcel(ubah)).setup());
        ketik(ui.findViewById(R.id.txtQty), "5");
        shadowOf(ui).clickMenuItem(R.id.mnuOK);
        shadowOf(nota).receiveResult(ubah, shadowOf(ui).getResultCode(), parcel(shadowOf(ui).getResultIntent()));
        ctl(nota).pause().resume();
        assertEquals(4, angka("SELECT Stok FROM tbbarang"), 0.001);

        // delete line 2
        double antre = angka("SELECT COUNT(*) FROM tbupdatestokmp");
        lst.getOnItemLongClickListener().onItemLongClick(lst, lst.getAdapter().getView(1, null, lst), 1, 1);
        shadowOf(nota).clickMenuItem(R.id.mnuHapus);
        shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Tunggu.sampai(() -> angka("SELECT COUNT(*) FROM tbjualitem") == 1);
        Tunggu.sampai(() -> lst.getAdapter().getCount() == 1);
        assertEquals(5, angka("SELECT Stok FROM tbbarang"), 0.001);
        assertEquals(75000, angka("SELECT Total FROM tbjual WHERE _no=?", no), 0.001);
        assertEquals(antre + 1, angka("SELECT COUNT(*) FROM tbupdatestokmp"), 0);   // only the deleted line is queued

        // tax 10% and other charges 2000
        shadowOf(nota).clickMenuItem(R.id.mnuOK);
        PreviewNota pn = next(nota, PreviewNota.class);
        shadowOf(pn).clickMenuItem(R.id.mnuPreviewA4);
        ShadowLooper.idleMainLooper();
        tambahan(pn, R.id.switchPajak, R.id.txtPajak, "10", R.id.switchLainLain, R.id.txtLainLain, "2000");
        // 75000 plus 10% tax (7500) plus 2000 other charges gives 84500.
        assertEquals(84500, angka("SELECT Total FROM tbjual WHERE _no=?", no), 0.001);
        assertEquals(com.dorvaza.enota.mod.Utils.formatCur(84500), teksDi(pn, R.id.lblTotal));

        // 50000 then 40000: 5500 change
        bayar(pn, "50000");
        assertEquals(com.dorvaza.enota.mod.Utils.formatCur(34500), teksDi(pn, R.id.lblSisa));
        String labelSisa = teksDi(pn, R.id.lblLabelSisa);
        bayar(pn, "40000");
        assertEquals(90000, angka("SELECT Bayar FROM tbjual WHERE _no=?", no), 0.001);
        assertEquals(5500, angka("SELECT Kembali FROM tbjualbayar WHERE _no=? ORDER BY rowid DESC", no), 0.001);
        assertEquals(com.dorvaza.enota.mod.Utils.formatCur(5500), teksDi(pn, R.id.lblSisa));
        assertTrue(!teksDi(pn, R.id.lblLabelSisa).equals(labelSisa));   // "change", not "owing"
    }

    /** A4 preview: shop logo, demo notice (unpaid), note text, date and the receipt signature. */
    @Test
    public void a4LogoCatatanTanggalTandaTangan() {
        // A 40 by 20 logo is saved under Pictures before the preview opens, so the A4 layout shows
        // imgLogo. The demo notice shows because the note is unpaid.
        android.graphics.Bitmap logo = android.graphics.Bitmap.createBitmap(40, 20, android.graphics.Bitmap.Config.ARGB_8888);
        com.dorvaza.enota.mod.Utils.saveBitmap(RuntimeEnvironment.getApplication(), logo, "Pictures", "logo.png");
        PreviewNota pn = preview("Budi");
        String no = teks("SELECT _no FROM tbjual");
        shadowOf(pn).clickMenuItem(R.id.mnuPreviewA4);
        ShadowLooper.idleMainLooper();
        assertEquals(android.view.View.VISIBLE, pn.findViewById(R.id.imgLogo).getVisibility());
        assertEquals(android.view.View.VISIBLE, pn.findViewById(R.id.lblPesanDemo).getVisibility());

        pn.findViewById(R.id.btnCatatan).performClick();
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // The note text is saved to tbjual's Catatan column and shown on the preview.
        ketik(d.findViewById(R.id.txtCatatan), "antar sore");
        d.findViewById(R.id.btnOK).performClick();
        assertEquals("antar sore", teks("SELECT Catatan FROM tbjual WHERE _no=?", no));
        assertEquals("antar sore", teksDi(pn, R.id.lblCatatan));

        pn.findViewById(R.id.btnTanggal).performClick();
        android.app.DatePickerDialog dp = (android.app.DatePickerDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // Picking a new date updates the note's Tanggal in yyyy-MM-dd form. Stock stays at 7 (10
        // less 3), so the date change does not move stock again.
        dp.updateDate(2026, 0, 5);
        dp.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("2026-01-05", teks("SELECT Tanggal FROM tbjual WHERE _no=?", no));
        assertEquals(7, angka("SELECT Stok FROM tbbarang"), 0.001);

        // TandaTangan is made visible so its canvas can receive touches; a down event followed by
        // a move draws a stroke. Simpan saves Signature/<_no>.png. After the result is delivered
        // and PreviewNota resumes, imgTandaTerima holds a bitmap.
        pn.findViewById(R.id.btnTandaTerima).performClick();
        Intent tt = shadowOf(pn).getNextStartedActivityForResult().intent;
        TandaTangan ttd = keep(Robolectric.buildActivity(TandaTangan.class, tt).setup().visible());
        android.view.View k = ttd.findViewById(R.id.kanvas);
        k.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 5, 5, 0));
        k.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_MOVE, 30, 20, 0));
        ttd.findViewById(R.id.btnSimpan).performClick();
        assertTrue(new java.io.File(pn.getExternalFilesDir(null), "Signature/" + no + ".png").length() > 0);
        shadowOf(pn).receiveResult(tt, shadowOf(ttd).getResultCode(), null);
        ctl(pn).pause().resume();
        android.widget.ImageView img = pn.findViewById(R.id.imgTandaTerima);
        assertNotNull(((android.graphics.drawable.BitmapDrawable) img.getDrawable()).getBitmap());
    }

    @Test
    public void chatWhatsAppKePelanggan() {
        // The phone number typed in InputPelanggan is saved with the customer. The WhatsApp menu
        // starts ACTION_VIEW, and its data carries the number with the leading 0 replaced by 62,
        // as the assertion requires.
        InputNota nota = notaBaru("Budi", "0812345");
        assertEquals("0812345", teks("SELECT Telepon FROM tbpelanggan WHERE Nama='Budi'"));
        shadowOf(nota).clickMenuItem(R.id.mnuOK);
        PreviewNota pn = next(nota, PreviewNota.class);
        shadowOf(pn).clickMenuItem(R.id.mnuChatWA);
        Intent wa = shadowOf(pn).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, wa.getAction());
        assertTrue(wa.getDataString(), wa.getDataString().contains("phone=62812345"));
    }

    @Test
    @org.robolectric.annotation.Config(shadows = ShadowPdfDocument.class)
    public void sharePdfA4DanStruk() throws Exception {
        PreviewNota pn = preview("Budi");
        shadowOf(pn).clickMenuItem(R.id.mnuPreviewA4);
        ShadowLooper.idleMainLooper();
        shadowOf(pn).clickMenuItem(R.id.mnuSharePDF);
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent share = shadowOf(pn).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/pdf", share.getType());
        android.net.Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        String isi = new String(java.nio.file.Files.readAllBytes(new java.io.File(pn.getExternalFilesDir(null), "Documents/nota.pdf").toPath()), "UTF-8");
        assertTrue(uri.toString().endsWith("nota.pdf"));
        assertTrue(isi, isi.contains("Gula") && isi.contains("Budi") && isi.contains(com.dorvaza.enota.mod.Utils.formatCur(45000)));

        bayar(pn, "45000");   // drawn owing above, now paid exactly
        // Sharing the receipt as PDF needs no confirmation here. After exact payment, the receipt
        // carries the preview_kembali label and not preview_sisa.
        shadowOf(pn).clickMenuItem(R.id.mnuPreviewStruk);
        ShadowLooper.idleMainLooper();
        shadowOf(pn).clickMenuItem(R.id.mnuSharePDF);
        ShadowLooper.idleMainLooper();
        isi = new String(java.nio.file.Files.readAllBytes(new java.io.File(pn.getExternalFilesDir(null), "Documents/nota.pdf").toPath()), "UTF-8");
        assertTrue(isi, isi.contains("Gula") && isi.contains(com.dorvaza.enota.mod.Utils.formatCur(45000)));
        assertTrue(isi, isi.contains(pn.getString(R.string.preview_kembali)) && !isi.contains(pn.getString(R.string.preview_sisa)));
    }

    /** InputNota's sort button renumbers the note's lines by name, ascending then descending. */
    @Test
    public void urutBarisNota() {
        barang("Teh", "pcs", 5000, 10, "");
        barang("Gula", "kg", 15000, 10, "");
        InputNota nota = notaBaru("Budi");
        InputItem ii = bukaInputItem(nota);
        tambahItem(ii, "Teh", "1");
        tambahItem(ii, "Gula", "1");
        kembali(ii, nota);
        ListView lst = nota.findViewById(R.id.lstItem);
        assertTrue(baris(lst, 0).contains("Teh"));

        nota.findViewById(R.id.fabSort).performClick();
        assertTrue(baris(lst, 0).contains("Gula") && baris(lst, 1).contains("Teh"));
        assertEquals("Gula", teks("SELECT NamaBarang FROM tbjualitem WHERE UrutanItem=1"));
        nota.findViewById(R.id.fabSort).performClick();
        assertTrue(baris(lst, 0).contains("Teh") && baris(lst, 1).contains("Gula"));
        assertEquals("Teh", teks("SELECT NamaBarang FROM tbjualitem WHERE UrutanItem=1"));
    }

    /** InputItem shows the last purchase's cost; the profit report's recalculation writes it on the sold line. */
    @Test
    public void hppBarisDariPembelianTerakhir() {
        // getHakAkses is set to empty before any report is opened. The item's Modal is 7500, while
        // the purchase dated yesterday is at 9000.
        MainActivity.getHakAkses = "";
        barang("Gula", "pcs", 15000, 10, "");                   // Modal 7500
        String kemarin = new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date(System.currentTimeMillis() - 86400000L));
        LaporanTest.beli(1, kemarin, "Gula", 10, 9000, 0);      // bought at 9000
        // A profit report opened before the sale runs a recalculation, and waiting for its adapter
        // ensures that run has finished before the note is made.
        LapLabaPenjualan awal = LaporanTest.buka(LaporanTest.laporan(), 3, LapLabaPenjualan.class);   // a recalculation before the sale
        Tunggu.sampai(() -> awal.lstLaba.getAdapter() != null);
        InputNota nota = notaBaru("Budi");
        InputItem ii = bukaInputItem(nota);
        pilihBarang(ii, "Gula");
        // The cost label shows the last purchase price, 9000, not the 7500 Modal.
        assertEquals(com.dorvaza.enota.mod.Utils.formatCurHargaSatuan(9000), teksDi(ii, R.id.lblHargaModal));
        ketik(ii.findViewById(R.id.txtQty), "2");
        shadowOf(ii).clickMenuItem(R.id.mnuOK);

        LapLabaPenjualan lap = LaporanTest.buka(LaporanTest.laporan(), 3, LapLabaPenjualan.class);
        Tunggu.sampai(() -> lap.lstLaba.getAdapter() != null && !lap.lblTotalLaba.getText().toString().isEmpty());
        // A second report recalculates and writes HPPK 9000 on the sold line. With 2 units, the
        // total cost shown is 18000.
        assertEquals(9000, angka("SELECT HPPK FROM tbjualitem"), 0.001);
        assertEquals(0, angka("SELECT bHPPKModalAwal FROM tbjualitem"), 0);
        assertEquals(com.dorvaza.enota.mod.Utils.formatCur(18000), lap.lblTotalModal.getText().toString());
    }
}

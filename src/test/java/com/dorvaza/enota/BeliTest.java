/*
 * Robolectric tests that drive the purchase screens the way a user would, starting from
 * MainActivity's menu, and then check the results in the app's SQLite tables. The helpers open
 * each screen from the intent the previous screen recorded, type into its fields and click its
 * menu items. Each child screen's result is handed back with receiveResult, because Robolectric
 * does not deliver activity results by itself. Assertions read single values through satu and
 * angka on a new DBHelper connection, so they see what the screens have saved. Static filter and
 * state fields on DaftarBeli and MainActivity are reset before each test because they outlive any
 * one activity.
 */
package com.dorvaza.enota;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dorvaza.enota.bluetooth.DeviceActivity;
import com.dorvaza.enota.mod.DBHelper;
import com.dorvaza.enota.mod.GlobalVars;
import com.dorvaza.enota.mod.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.UUID;

/** Purchases: list, enter/edit, stock and cost, delete, pay, print, share; from MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class BeliTest {

    @Before
    public void reset() {
        // Static fields keep their values between tests, so each one is set back here to give
        // every test the same starting state: a clean list, no selected row, the last-1000 filter
        // on and no name filter.
        DaftarBeli.isDirty = false;
        FileProviderCache.clear();
        DaftarBeli.posInputBeli = -99;
        DaftarBeli.where_last1000 = true;
        DaftarBeli.where_namaalamat = false;
        DaftarBeli.where_nama = "";
        // Without this reset, a cloud-connection flag left set by an earlier test could change
        // what MainActivity does on startup.
        MainActivity.bPernahKonekCLOUD = false;
    }

    static SQLiteDatabase db() {
        // Each call builds a new helper on the app's database name and version, so the schema is
        // created or upgraded as DBHelper defines before any query runs.
        return new DBHelper(RuntimeEnvironment.getApplication(), GlobalVars.DBNAME, null, GlobalVars.DBVERSION).getWritableDatabase();
    }

    /**
     * Returns the first column of the first row as a string, or null when the query has no rows;
     * the cursor is closed before returning.
     */
    static String satu(String sql, String... args) {
        Cursor c = db().rawQuery(sql, args);
        String s = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        return s;
    }

    /** MainActivity → DaftarNota's ⋮ menu → the entry with the given text id → the screen it starts. */
    static <T extends Activity> ActivityController<T> dariMenuNota(int idMenu, Class<T> cls) {
        // setup() runs create, start and resume, so the DaftarNota menu button already exists when
        // it is clicked.
        MainActivity ma = Robolectric.buildActivity(MainActivity.class).setup().get();
        ma.findViewById(R.id.imgMoreVert).performClick();
        PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull(p);
        p.getContentView().findViewById(idMenu).performClick();
        // getNextStartedActivity removes the recorded intent from the queue, so a second call
        // would not see this same start again.
        Intent i = shadowOf(ma).getNextStartedActivity();
        assertEquals(cls.getName(), i.getComponent().getClassName());
        // The target screen is built from the exact intent the menu sent, so it receives whatever
        // extras the menu added.
        return Robolectric.buildActivity(cls, i).setup();
    }

    /** All texts under a view, joined. */
    static String teks(View v) {
        // TextView subclasses such as EditText and Button count as leaves; each text ends with a
        // bar, so a row with name Gula and amount 10 yields "Gula|10|".
        if (v instanceof TextView) return ((TextView) v).getText() + "|";
        StringBuilder sb = new StringBuilder();
        // Walks child views depth first; views that are neither text nor groups add nothing.
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(teks(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }

    static void ketik(Activity a, int id, String s) {
        TextView t = a.findViewById(id);
        // Focus comes first, as when a user types, so any code that reacts only to the focused
        // field behaves as it would in real use.
        t.requestFocus();
        t.setText(s);
    }

    /** In InputBeli: + → InputItem (INPUTITEMBELI) → type a line (and its discount, if given) → OK → back with the result. */
    static void tambahItem(InputBeli ib, String nama, String satuan, String qty, String harga, String... diskon) {
        ib.findViewById(R.id.fabTambah).performClick();
        // The intent is taken from the for-result queue, and the same intent is reused below, so
        // receiveResult matches the request InputBeli made.
        Intent i = shadowOf(ib).getNextStartedActivityForResult().intent;
        assertEquals("INPUTITEMBELI", i.getStringExtra("tipetransaksi"));
        InputItem ii = Robolectric.buildActivity(InputItem.class, i).setup().get();
        ketik(ii, R.id.txtNamaBarang, nama);
        ketik(ii, R.id.txtSatuan, satuan);
        ketik(ii, R.id.txtQty, qty);
        ketik(ii, R.id.txtHargaSatuan, harga);
        // The discount varargs is usually empty or holds one value; if it held more, each would
        // overwrite the field and the last one would win.
        for (String d : diskon) ketik(ii, R.id.txtDiskon, d);
        shadowOf(ii).clickMenuItem(R.id.mnuOK);
        // Home is clicked after OK to leave the item screen; its result code and intent are then
        // read from the shadow and passed to InputBeli.
        shadowOf(ii).clickMenuItem(android.R.id.home);
        shadowOf(ib).receiveResult(i, shadowOf(ii).getResultCode(), shadowOf(ii).getResultIntent());
    }

    /** Enter a purchase from the start: supplier, one line; saving raises stock and sets the line's cost. */
    @Test
    public void masukkanPembelian() {
        ActivityController<DaftarBeli> dc = dariMenuNota(R.id.lblSubMenuPembelian, DaftarBeli.class);
        DaftarBeli daftar = dc.get();
        daftar.findViewById(R.id.fabTambah).performClick();
        InputBeli ib = Robolectric.buildActivity(InputBeli.class, shadowOf(daftar).getNextStartedActivity()).setup().get();
        // The line item is added only after Tambahan has been checked, so the tax setting is read
        // on a purchase that has no lines yet.
        ketik(ib, R.id.txtPemasok, "PT Sumber");
        // Tambahan on the new purchase shows the default 10% tax switched off, as set
        db().execSQL("UPDATE tbsetting SET Beli_PajakPersen=10, Beli_bPajak=0");
        // The settings row is updated before this click, so Tambahan reads 10 percent with the tax
        // switch off when it is created.
        ib.findViewById(R.id.btnTambahTotal).performClick();
        Tambahan t = Robolectric.buildActivity(Tambahan.class, shadowOf(ib).getNextStartedActivityForResult().intent).setup().get();
        assertFalse(((android.widget.CompoundButton) t.findViewById(R.id.switchPajak)).isChecked());
        tambahItem(ib, "Gula", "kg", "10", "12000");
        shadowOf(ib).clickMenuItem(R.id.mnuOK);
        assertTrue(ib.isFinishing());

        assertEquals("PT Sumber", satu("SELECT Nama FROM tbbeli"));
        // The total is 10 kg at 12000, which is 120000; with no discount or tax the line's net
        // amount is the same 120000.
        assertEquals(120000.0, Double.parseDouble(satu("SELECT Total FROM tbbeli")), 0.001);
        assertEquals(10.0, Double.parseDouble(satu("SELECT Stok FROM tbbarang WHERE NamaBarang='Gula' AND Satuan='kg'")), 0.001);
        assertEquals(120000.0, Double.parseDouble(satu("SELECT JumlahHargaNET FROM tbbeliitem")), 0.001);

        // Pausing and resuming makes the list screen act as if the user had come back to it, so
        // the list reloads from the table.
        dc.pause().resume();
        ListView lst = daftar.findViewById(R.id.lstDaftar);
        assertEquals(1, lst.getAdapter().getCount());
        assertTrue(teks(lst.getAdapter().getView(0, null, lst)).contains("PT Sumber"));
    }

    /** New purchase through DaftarBeli's + and InputBeli; the list screen reloads after. */
    static void buatPembelian(ActivityController<DaftarBeli> dc, String pemasok, String nama, String qty, String harga, String... diskon) {
        dc.get().findViewById(R.id.fabTambah).performClick();
        InputBeli ib = Robolectric.buildActivity(InputBeli.class, shadowOf(dc.get()).getNextStartedActivity()).setup().get();
        ketik(ib, R.id.txtPemasok, pemasok);
        tambahItem(ib, nama, "kg", qty, harga, diskon);
        shadowOf(ib).clickMenuItem(R.id.mnuOK);
        dc.pause().resume();
    }

    static ListView daftar(Activity a) {
        ListView lst = a.findViewById(R.id.lstDaftar);
        // The list must be measured and laid out before getChildAt returns row views; the 4000
        // pixel height leaves room for every row in these tests.
        lst.measure(0, 0);
        lst.layout(0, 0, 1000, 4000);
        return lst;
    }

    static double angka(String sql, String... args) {
        // Double.parseDouble throws a NullPointerException when satu finds no row, so a missing
        // row fails the test instead of reading as zero.
        return Double.parseDouble(satu(sql, args));
    }

    /** DaftarBeli: filter by supplier (FilterBeli), edit a purchase from its row, delete one (stock back, tbbelihapus). */
    @Test
    public void saringUbahHapusPembelian() {
        ActivityController<DaftarBeli> dc = dariMenuNota(R.id.lblSubMenuPembelian, DaftarBeli.class);
        DaftarBeli d = dc.get();
        buatPembelian(dc, "PT Satu", "Gula", "10", "12000");
        buatPembelian(dc, "PT Dua", "Gula", "5", "13000");
        // 2 rows, one for each purchase made through DaftarBeli above.
        assertEquals(2, daftar(d).getAdapter().getCount());

        // filter: supplier PT Dua
        shadowOf(d).clickMenuItem(R.id.mnuFilter);
        Intent fi = shadowOf(d).getNextStartedActivityForResult().intent;
        FilterBeli f = Robolectric.buildActivity(FilterBeli.class, fi).setup().get();
        ketik(f, R.id.txtNamaPemasok, "PT Dua");
        shadowOf(f).clickMenuItem(R.id.mnuOK);
        // FilterBeli's result goes back to the same DaftarBeli, which then lists only the rows
        // that match the supplier name.
        shadowOf(d).receiveResult(fi, shadowOf(f).getResultCode(), shadowOf(f).getResultIntent());
        ListView lst = daftar(d);
        assertEquals(1, lst.getAdapter().getCount());
        assertTrue(teks(lst.getChildAt(0)).contains("PT Dua"));

        // edit: open the row, rename the supplier, save
        shadowOf(lst).performItemClick(0);
        // Clicking the filtered row opens InputBeli on that purchase, and the field is checked to
        // show the stored supplier before it is renamed.
        InputBeli ib = Robolectric.buildActivity(InputBeli.class, shadowOf(d).getNextStartedActivity()).setup().get();
        assertEquals("PT Dua", ((TextView) ib.findViewById(R.id.txtPemasok)).getText().toString());
        ketik(ib, R.id.txtPemasok, "PT Tiga");
        shadowOf(ib).clickMenuItem(R.id.mnuOK);
        dc.pause().resume();
        assertTrue(teks(daftar(d).getChildAt(0)).contains("PT Tiga"));
        assertEquals("1", satu("SELECT COUNT(*) FROM tbbeli WHERE Nama='PT Tiga'"));

        // delete: long press, ⋮ delete, OK
        double antre = angka("SELECT COUNT(*) FROM tbupdatestokmp");
        lst = daftar(d);
        // A long press selects the row that the menu's delete action will act on; item 0 of the
        // alert is the confirming choice.
        lst.getOnItemLongClickListener().onItemLongClick(lst, lst.getChildAt(0), 0, 0);
        shadowOf(d).clickMenuItem(R.id.mnuHapus);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // The assertions that follow wait until only one purchase remains, instead of checking
        // straight after the click.
        Tunggu.sampai(() -> "1".equals(satu("SELECT COUNT(*) FROM tbbeli")));
        assertEquals(antre + 1, angka("SELECT COUNT(*) FROM tbupdatestokmp"), 0);   // only its one line is queued for the marketplace stock, not PT Satu's too
        assertEquals("PT Satu", satu("SELECT Nama FROM tbbeli"));
        assertEquals("1", satu("SELECT COUNT(*) FROM tbbelihapus"));
        // Stock goes from 15 to 10 once PT Dua's 5 kg are taken back, and PT Dua's line is removed
        // from tbbeliitem.
        assertEquals(10.0, angka("SELECT Stok FROM tbbarang WHERE NamaBarang='Gula'"), 0.001);
        assertEquals("1", satu("SELECT COUNT(*) FROM tbbeliitem"));
    }

    /** InputBeli ☰: pay (PopupBayar into tbbelibayar), print A4, share the PDF, print on the Bluetooth printer. */
    @Test
    @Config(shadows = ShadowPdfDocument.class)
    public void bayarCetakBagikanPembelian() throws Exception {
        ActivityController<DaftarBeli> dc = dariMenuNota(R.id.lblSubMenuPembelian, DaftarBeli.class);
        // The trailing 10 is the line discount: 10 kg at 12000 gives 120000 gross, minus 12000
        // discount, leaving 108000 net.
        buatPembelian(dc, "PT Satu", "Gula", "10", "12000", "10");
        ListView lst = daftar(dc.get());
        shadowOf(lst).performItemClick(0);
        InputBeli ib = Robolectric.buildActivity(InputBeli.class, shadowOf(dc.get()).getNextStartedActivity()).setup().get();

        // pay 50.000 from the default account
        shadowOf(ib).clickMenuItem(R.id.mnuBayar);
        Dialog bayar = ShadowDialog.getLatestDialog();
        ((TextView) bayar.findViewById(R.id.txtBayar)).setText("50000");
        bayar.findViewById(R.id.btnOK).performClick();
        // A payment saved from the popup creates a row in tbbelibayar and also updates the
        // purchase's Bayar total in tbbeli.
        assertEquals(50000.0, angka("SELECT Bayar FROM tbbelibayar"), 0.001);
        assertEquals("Cashier", satu("SELECT Catatan FROM tbbelibayar"));
        assertEquals(50000.0, angka("SELECT Bayar FROM tbbeli"), 0.001);
        // a wrong payment is taken back from the popup's list
        shadowOf(ib).clickMenuItem(R.id.mnuBayar);
        ListView lb = ShadowDialog.getLatestDialog().findViewById(R.id.lstBayar);
        // The long press turns on the row's delete icon; the row view is built with getView so its
        // delete icon can be clicked.
        lb.getOnItemLongClickListener().onItemLongClick(lb, null, 0, 0);
        lb.getAdapter().getView(0, null, lb).findViewById(R.id.imgHapus).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("0", satu("SELECT COUNT(*) FROM tbbelibayar"));
        assertEquals(0.0, angka("SELECT Bayar FROM tbbeli"), 0.001);
        // The popup that was left open is closed before a new one is opened, so getLatestDialog
        // returns the new dialog.
        ShadowDialog.getLatestDialog().dismiss();
        shadowOf(ib).clickMenuItem(R.id.mnuBayar);
        bayar = ShadowDialog.getLatestDialog();
        ((TextView) bayar.findViewById(R.id.txtBayar)).setText("50000");
        bayar.findViewById(R.id.btnOK).performClick();
        assertEquals(50000.0, angka("SELECT Bayar FROM tbbeli"), 0.001);

        // print A4: confirm, the purchase is marked printed
        shadowOf(ib).clickMenuItem(R.id.mnuPrintA4);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Running the main looper lets any work posted after the confirm finish before the print
        // mark is read.
        ShadowLooper.idleMainLooper();
        assertEquals("1", satu("SELECT Cetak FROM tbbeli"));

        // share: the PDF is written and handed to the chooser
        shadowOf(ib).clickMenuItem(R.id.mnuShareA4);
        // The started activity is the chooser; the actual send intent is inside its EXTRA_INTENT.
        Intent kirim = shadowOf(ib).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/pdf", kirim.getType());
        // The file name is the purchase label in lower case with a .pdf extension, under Documents
        // in the app's external files folder; ShadowPdfDocument lets the file be searched as text.
        File pdf = new File(ib.getExternalFilesDir(null), "Documents/" + ib.getString(R.string.title_labelbeli).toLowerCase() + ".pdf");
        assertTrue(new String(Files.readAllBytes(pdf.toPath()), "UTF-8").contains("Gula"));
        assertEquals(pdf.getName(), ((android.net.Uri) kirim.getParcelableExtra(Intent.EXTRA_STREAM)).getLastPathSegment());
        // Cetak was 1 after the A4 print and is 2 after this share.
        assertEquals("2", satu("SELECT Cetak FROM tbbeli"));
        // share again: the second PDF's gross and discount totals are its own line's, not added to the first PDF's
        shadowOf(ib).clickMenuItem(R.id.mnuShareA4);
        String lagi = new String(Files.readAllBytes(pdf.toPath()), "UTF-8");
        // The second file overwrites the first, so it is read again; its gross line shows 120000
        // and its discount shows 12000 in brackets, which is the one line's values once, not
        // twice.
        assertTrue(lagi, lagi.contains(ib.getString(R.string.preview_totaljumlahharga) + "\n" + Utils.formatCur(120000)));
        assertTrue(lagi, lagi.contains(ib.getString(R.string.preview_totaljumlahdisc) + "\n(" + Utils.formatCur(12000) + ")"));

        // Bluetooth: no printer stored → the device list opens; its answer connects and prints
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH_CONNECT);
        // The permissions and the enabled adapter are needed before the print action; the app's
        // checks for them are not shown here.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        String mac = "00:11:22:33:44:55";
        // The socket for this fixed address and service is made before printing so that its output
        // sink can be drained; the printed bytes are read from that sink.
        BluetoothSocket sock = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac)
                .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        ByteArrayOutputStream dicetak = kuras(shadowOf(sock).getOutputStreamSink());
        shadowOf(ib).clickMenuItem(R.id.mnuPrintStruk);
        // With no printer saved in settings, the print action first opens DeviceActivity to pick a
        // device.
        Intent pilih = shadowOf(ib).getNextStartedActivityForResult().intent;
        assertEquals(DeviceActivity.class.getName(), pilih.getComponent().getClassName());
        // The device address is returned as DeviceActivity would return it; the app then connects,
        // prints and saves the address in tbsetting.
        shadowOf(ib).receiveResult(pilih, Activity.RESULT_OK, new Intent().putExtra("device_address", mac));
        Tunggu.sampai(() -> dicetak.toString().contains("PT Satu"));
        assertTrue(dicetak.toString().contains("Gula"));
        assertEquals(mac, satu("SELECT PrinterBluetooth FROM tbsetting"));
    }

    /** Reads everything written to the fake printer socket on its own thread (the pipe holds 1 KB). */
    static ByteArrayOutputStream kuras(InputStream in) {
        // write and toByteArray are synchronized on this stream, so the test thread can read the
        // text while the reader thread is still writing; bytes are decoded with the platform
        // charset.
        ByteArrayOutputStream out = new ByteArrayOutputStream() {
            @Override
            public synchronized String toString() {
                return new String(toByteArray());
            }
        };
        Thread t = new Thread(() -> {
            byte[] b = new byte[512];
            try {
                // Reading stops when read returns -1 at end of stream or 0; any exception, such as
                // a closed pipe, just ends the thread.
                for (int n; (n = in.read(b)) > 0; ) out.write(b, 0, n);
            } catch (Exception ignored) {
            }
        });
        // As a daemon thread, it does not keep the JVM running once the tests are finished.
        t.setDaemon(true);
        t.start();
        return out;
    }

    /** Rules: stock and cost after a save, a line edit, a charge (Tambahan) and a deletion. */
    @Test
    public void stokDanHargaModal() {
        ActivityController<DaftarBeli> dc = dariMenuNota(R.id.lblSubMenuPembelian, DaftarBeli.class);
        DaftarBeli d = dc.get();
        buatPembelian(dc, "PT Satu", "Gula", "10", "12000");
        buatPembelian(dc, "PT Dua", "Gula", "5", "13000");
        // Stock is the sum of both purchases: 10 + 5 = 15.
        assertEquals(15.0, angka("SELECT Stok FROM tbbarang WHERE NamaBarang='Gula'"), 0.001);

        // open PT Dua (both purchases may share a second, so find its row), its line 5 → 8, then a 10% discount through Tambahan
        ListView rows = daftar(d);
        shadowOf(rows).performItemClick(teks(rows.getChildAt(0)).contains("PT Dua") ? 0 : 1);
        InputBeli ib = Robolectric.buildActivity(InputBeli.class, shadowOf(d).getNextStartedActivity()).setup().get();
        ListView item = ib.findViewById(R.id.lstItem);
        item.measure(0, 0);
        item.layout(0, 0, 1000, 2000);
        // The item list is laid out so that row 0, PT Dua's only line, can be clicked to open
        // InputItem for editing.
        shadowOf(item).performItemClick(0);
        Intent ui = shadowOf(ib).getNextStartedActivityForResult().intent;
        InputItem ii = Robolectric.buildActivity(InputItem.class, ui).setup().get();
        ketik(ii, R.id.txtQty, "8");
        shadowOf(ii).clickMenuItem(R.id.mnuOK);
        shadowOf(ib).receiveResult(ui, shadowOf(ii).getResultCode(), shadowOf(ii).getResultIntent());
        // Saving the edited line changes stock right away by the difference: 15 - 5 + 8 = 18.
        assertEquals(18.0, angka("SELECT Stok FROM tbbarang WHERE NamaBarang='Gula'"), 0.001);

        ib.findViewById(R.id.btnTambahTotal).performClick();
        Intent ti = shadowOf(ib).getNextStartedActivityForResult().intent;
        Tambahan t = Robolectric.buildActivity(Tambahan.class, ti).setup().get();
        ((android.widget.CompoundButton) t.findViewById(R.id.switchDiskon)).setChecked(true);
        ketik(t, R.id.txtDiskon, "10");
        shadowOf(t).clickMenuItem(R.id.mnuOK);
        shadowOf(ib).receiveResult(ti, shadowOf(t).getResultCode(), shadowOf(t).getResultIntent());
        shadowOf(ib).clickMenuItem(R.id.mnuOK);
        // Total is 8 kg at 13000, which is 104000, less 10 percent, which gives 93600; the line's
        // net cost per kg is 93600 / 8 = 11700.
        assertEquals(93600.0, angka("SELECT Total FROM tbbeli WHERE Nama='PT Dua'"), 0.001);
        assertEquals(11700.0, angka("SELECT i.JumlahHargaNET/i.QtyK FROM tbbeliitem i, tbbeli b WHERE i._no=b._no AND b.Nama='PT Dua'"), 0.001);
        // The discount changes only money values, so the stock stays at 18.
        assertEquals(18.0, angka("SELECT Stok FROM tbbarang WHERE NamaBarang='Gula'"), 0.001);
        assertEquals("PT Dua", satu("SELECT Pemasok FROM tbbarang WHERE NamaBarang='Gula'"));   // the last purchase's supplier

        // delete PT Dua: its 8 kg leave the stock, the cost falls back to PT Satu's price
        dc.pause().resume();
        ListView lst = daftar(d);
        // Both rows may show the same time, so the row order is not fixed and the PT Dua row is
        // found by its text.
        int dua = teks(lst.getChildAt(0)).contains("PT Dua") ? 0 : 1;
        lst.getOnItemLongClickListener().onItemLongClick(lst, lst.getChildAt(dua), dua, dua);
        shadowOf(d).clickMenuItem(R.id.mnuHapus);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Tunggu.sampai(() -> "1".equals(satu("SELECT COUNT(*) FROM tbbeli")));
        assertEquals(10.0, angka("SELECT Stok FROM tbbarang WHERE NamaBarang='Gula'"), 0.001);
        // Stock goes back from 18 to 10, and the cost falls back to PT Satu's 12000 once PT Dua's
        // line is gone.
        assertEquals(12000.0, angka("SELECT Modal FROM tbbarang WHERE NamaBarang='Gula'"), 0.001);

        // a return (-2) whose line holds the variant Putih -2 (its stock 3 after the return): saving the line again keeps 3
        buatPembelian(dc, "PT Retur", "Gula", "-2", "12000");
        // The variant row is tied to the return's purchase number and its first line, with a
        // quantity of -2.
        db().execSQL("INSERT INTO tbbeliitemvarian (_no,UrutanItem,_urutvar,Varian1,Varian2,Qty) SELECT _no,1,1,?,'',-2 FROM tbbeli WHERE Nama=?", new Object[]{"Putih", "PT Retur"});
        // The variant's stock is set to 3, as it would be after the return; the test checks that
        // this value is still 3 after the line is saved again.
        db().execSQL("INSERT INTO tbbarangvarian (NamaBarang,Satuan,_urutvar,Varian1,Varian2,HargaSatuan,Diskon,KodeCabang,Stok,Koreksi) VALUES (?,?,1,?,'',12000,'','',3,0)", new Object[]{"Gula", "kg", "Putih"});
        lst = daftar(d);
        shadowOf(lst).performItemClick(teks(lst.getChildAt(0)).contains("PT Retur") ? 0 : 1);
        ib = Robolectric.buildActivity(InputBeli.class, shadowOf(d).getNextStartedActivity()).setup().get();
        item = ib.findViewById(R.id.lstItem);
        item.measure(0, 0);
        item.layout(0, 0, 1000, 2000);
        shadowOf(item).performItemClick(0);
        // The line is saved again with no changes; a second stock adjustment would move the
        // variant's stock away from 3.
        shadowOf(Robolectric.buildActivity(InputItem.class, shadowOf(ib).getNextStartedActivityForResult().intent).setup().get()).clickMenuItem(R.id.mnuOK);
        assertEquals(3.0, angka("SELECT Stok FROM tbbarangvarian WHERE NamaBarang=? AND Varian1=?", "Gula", "Putih"), 0.001);
    }

    /** Rule: a line deleted inside InputBeli takes its stock back and leaves the total to the other lines. */
    @Test
    public void hapusBarisPembelian() {
        ActivityController<DaftarBeli> dc = dariMenuNota(R.id.lblSubMenuPembelian, DaftarBeli.class);
        dc.get().findViewById(R.id.fabTambah).performClick();
        InputBeli ib = Robolectric.buildActivity(InputBeli.class, shadowOf(dc.get()).getNextStartedActivity()).setup().get();
        ketik(ib, R.id.txtPemasok, "PT Satu");
        tambahItem(ib, "Gula", "kg", "10", "12000");
        tambahItem(ib, "Kopi", "kg", "2", "50000");
        // Each added line changes stock as soon as it is added, before the purchase itself is
        // saved with OK.
        assertEquals(2.0, angka("SELECT Stok FROM tbbarang WHERE NamaBarang='Kopi'"), 0.001);

        ListView item = ib.findViewById(R.id.lstItem);
        item.measure(0, 0);
        item.layout(0, 0, 1000, 2000);
        assertTrue(teks(item.getChildAt(1)).contains("Kopi"));
        // Row 1 is Kopi, as the check above shows, and the long press selects it for the delete
        // action in the menu.
        item.getOnItemLongClickListener().onItemLongClick(item, item.getChildAt(1), 1, 1);
        shadowOf(ib).clickMenuItem(R.id.mnuHapus);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Tunggu.sampai(() -> "1".equals(satu("SELECT COUNT(*) FROM tbbeliitem")));
        // Gula has exactly one queued stock update, from when its line was added.
        assertEquals("1", satu("SELECT COUNT(*) FROM tbupdatestokmp WHERE NamaBarang=?", "Gula"));   // deleting the Kopi line does not queue the kept Gula line again
        shadowOf(ib).clickMenuItem(R.id.mnuOK);
        assertEquals(0.0, angka("SELECT Stok FROM tbbarang WHERE NamaBarang='Kopi'"), 0.001);
        assertEquals(10.0, angka("SELECT Stok FROM tbbarang WHERE NamaBarang='Gula'"), 0.001);
        // After the delete only the Gula line remains, so the total is 10 × 12000 = 120000; Kopi's
        // stock goes from 2 back to 0.
        assertEquals(120000.0, angka("SELECT Total FROM tbbeli"), 0.001);
    }
}

/*
 * Robolectric tests for the report screens reached from MainActivity's Laporan tab. Static helpers
 * insert items, sales notes, purchases, payments and expenses straight into the app database,
 * filling every column the screens read. isiData builds one shared scenario, laporan opens the
 * tab, and buka clicks a menu row and takes the activity it starts. Each test waits with
 * Tunggu.sampai where a report loads in the background, then compares the shown totals with values
 * derived from the scenario. Static filter and access fields are reset before each test because
 * they persist between tests in one JVM.
 */
package com.dorvaza.enota;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothSocket;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvaza.enota.bluetooth.DeviceActivity;
import com.dorvaza.enota.mod.DBHelper;
import com.dorvaza.enota.mod.GlobalVars;
import com.dorvaza.enota.mod.Utils;
import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.data.CombinedData;
import com.github.mikephil.charting.data.DataSet;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Reports, opened from MainActivity's bottom navigation (Laporan) over sales, purchases and expenses
 * entered as the screens write them. Coffee: bought 10 at 2000 (day -2), 3 sold (day -1), bought 10 at
 * 3000 (today), 4 sold (today). Moving average after the second purchase: (30000 + 7 x 2000) / 17.
 */
@RunWith(RobolectricTestRunner.class)
public class LaporanTest {
    /**
     * This is about 2588.24 per unit. The four units sold today therefore cost about 10352.94, and
     * the thirteen units left are worth about 33647.06.
     */
    static final double HPP2 = 44000.0 / 17;
    /**
     * Today, yesterday and two days ago in yyyy-MM-dd form, set in reset.
     */
    String hari0, hari1, hari2;

    @Before
    public void reset() {
        MainActivity.bPernahKonekCLOUD = false;
        MainActivity.getHakAkses = "";
        // These filter fields are static on LapRekapanItemTerjual, so a filter chosen in one test
        // would narrow the list in the next.
        LapRekapanItemTerjual.where_filterpelanggan = false;
        LapRekapanItemTerjual.where_namapelanggan = "";
        LapRekapanItemTerjual.where_alamat = "";
        LapRekapanItemTerjual.where_telepon = "";
        LapRekapanItemTerjual.where_filterpemasok = false;
        LapRekapanItemTerjual.where_namapemasok = "";
        LapRekapanItemTerjual.where_filterusername = false;
        LapRekapanItemTerjual.where_username = "";
        LapRekapanItemTerjual.where_tipeitem = 0;
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
        Calendar c = Calendar.getInstance();
        hari0 = f.format(c.getTime());
        // The same Calendar steps back one day at a time, so hari2 is two days before hari0.
        c.add(Calendar.DATE, -1);
        hari1 = f.format(c.getTime());
        c.add(Calendar.DATE, -1);
        hari2 = f.format(c.getTime());
    }

    static SQLiteDatabase db() {
        // Builds a new helper on every call; each insert below opens its database this way instead
        // of holding one handle.
        return new DBHelper(RuntimeEnvironment.getApplication(), GlobalVars.DBNAME, null, GlobalVars.DBVERSION).getWritableDatabase();
    }

    /**
     * Inserts an item with stock 0 and price 5000. modal is the item's own cost, which the reports
     * fall back to when no purchase gives one, and tipe is stored as given.
     */
    static void barang(String nama, String satuan, double modal, String tipe) {
        ContentValues v = new ContentValues();
        v.put("NamaBarang", nama); v.put("Barcode", ""); v.put("Satuan", satuan); v.put("HargaSatuan", 5000);
        v.put("Diskon", ""); v.put("Stok", 0); v.put("Pemasok", ""); v.put("TanggalStok", ""); v.put("WaktuStok", "");
        v.put("Modal", modal); v.put("Tipe", tipe); v.put("_mp_", "");
        db().insert("tbbarang", null, v);
    }

    /**
     * Builds the header fields shared by tbjual and tbbeli. All discount, tax and extra flags are
     * zero, SubTotal and Total both equal total, and IDExim joins number and date so each header
     * is distinct.
     */
    static ContentValues kepala(int no, String tgl, double total, double bayar) {
        ContentValues v = new ContentValues();
        v.put("_no", no); v.put("Tanggal", tgl); v.put("Waktu", "10:00:00");
        for (String k : new String[]{"bDiskon", "bPajak", "bInclusive", "bPajak2", "bOngkir", "bLainLain", "bUpload", "Cetak"}) v.put(k, 0);
        for (String k : new String[]{"PajakPersen", "Pajak2Persen", "DiskonRp", "PajakRp", "Pajak2Rp", "Ongkir", "LainLain"}) v.put(k, 0);
        v.put("LabelLainLain", ""); v.put("Diskon", ""); v.put("SubTotal", total); v.put("Total", total); v.put("Bayar", bayar);
        v.put("Catatan", ""); v.put("IDExim", "X" + no + tgl); v.put("KodeCabang", ""); v.put("Username", "");
        return v;
    }

    /**
     * Builds the single item row of note no. The line total is qty x harga, the K columns copy the
     * quantity and unit, and HPPK starts at 0.
     */
    static ContentValues baris(int no, String nama, double qty, double harga) {
        ContentValues v = new ContentValues();
        v.put("_no", no); v.put("UrutanItem", 1); v.put("NamaBarang", nama); v.put("Qty", qty); v.put("Satuan", "pcs");
        v.put("HargaSatuan", harga); v.put("Diskon", ""); v.put("JumlahHarga", qty * harga); v.put("JumlahHargaNET", qty * harga);
        v.put("CatatanItem", ""); v.put("QtyK", qty); v.put("SatuanK", "pcs"); v.put("HPPK", 0);
        return v;
    }

    /**
     * Every payment is booked to the account named Cashier, which LapCash selects by default.
     */
    static void bayar(String tabel, int no, String tgl, double jumlah) {
        ContentValues v = new ContentValues();
        v.put("_no", no); v.put("Bayar", jumlah); v.put("Tanggal", tgl); v.put("Catatan", "Cashier"); v.put("Kembali", 0); v.put("id_ol", 0);
        db().insert(tabel, null, v);
    }

    /**
     * Writes a sale of one item. A payment row is written only when bayar is above zero, so
     * whatever is unpaid stays as a receivable.
     */
    static void nota(int no, String tgl, String pelanggan, String item, double qty, double harga, double bayar) {
        ContentValues v = kepala(no, tgl, qty * harga, bayar);
        v.put("NoCetak", no); v.put("Nama", pelanggan); v.put("Alamat", ""); v.put("Telepon", "");
        v.put("NoNota", "N-" + no); v.put("bPesanan", 0); v.put("_mp_", "");
        db().insert("tbjual", null, v);
        ContentValues b = baris(no, item, qty, harga);
        b.put("bHPPKModalAwal", 0);
        db().insert("tbjualitem", null, b);
        if (bayar > 0) bayar("tbjualbayar", no, tgl, bayar);
    }

    static void beli(int no, String tgl, String item, double qty, double harga, double bayar) {
        beli(no, tgl, item, qty, harga, bayar, "");
    }

    /**
     * cabang goes into TambahStokKodeCabang; a non-empty code books the purchase to another
     * branch.
     */
    static void beli(int no, String tgl, String item, double qty, double harga, double bayar, String cabang) {
        ContentValues v = kepala(no, tgl, qty * harga, bayar);
        v.put("NotaPemasok", ""); v.put("Nama", "Pemasok A"); v.put("TambahStokKodeCabang", cabang);
        db().insert("tbbeli", null, v);
        db().insert("tbbeliitem", null, baris(no, item, qty, harga));
        if (bayar > 0) bayar("tbbelibayar", no, tgl, bayar);
    }

    /**
     * Writes an expense paid from Cashier. A negative total is used later as a refund that comes
     * in.
     */
    static void biaya(int no, String tgl, String nama, double total) {
        ContentValues v = new ContentValues();
        v.put("_no", no); v.put("Tanggal", tgl); v.put("Waktu", "11:00:00"); v.put("NamaBiaya", nama); v.put("Uraian", "");
        v.put("Total", total); v.put("Catatan", "Cashier"); v.put("IDExim", "B" + no); v.put("KodeCabang", ""); v.put("Username", "");
        v.put("bUpload", 0); v.put("TambahBiayaKodeCabang", "");
        db().insert("tbbiaya", null, v);
    }

    /**
     * The scenario: 20000 spent on 10 units two days ago; 15000 sold yesterday with 10000 paid;
     * 30000 bought today with 25000 paid; 20000 sold today and fully paid; and a 2500 expense
     * today.
     */
    void isiData() {
        barang("Kopi", "pcs", 1000, "");
        beli(1, hari2, "Kopi", 10, 2000, 20000);
        nota(1, hari1, "Budi", "Kopi", 3, 5000, 10000);
        beli(2, hari0, "Kopi", 10, 3000, 25000);
        nota(2, hari0, "Ani", "Kopi", 4, 5000, 20000);
        biaya(1, hari0, "Listrik", 2500);
    }

    static MainActivity laporan() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idling after setup and again after the tab switch lets posted work build the report menu
        // before it is clicked.
        ShadowLooper.idleMainLooper();
        ((BottomNavigationView) main.findViewById(R.id.navigation)).setSelectedItemId(R.id.mnuLaporan);
        ShadowLooper.idleMainLooper();
        return main;
    }

    static void klikMenu(MainActivity main, int pos) {
        ListView lst = main.findViewById(R.id.lstMenuLaporan);
        // A real row view is passed, so the click listener receives what a user tap would give it.
        lst.performItemClick(lst.getAdapter().getView(pos, null, lst), pos, pos);
    }

    static <T extends Activity> T buka(MainActivity main, int pos, Class<T> cls) {
        klikMenu(main, pos);
        return PelangganTest.buka(main, cls);
    }

    static View baris(ListView lst, int pos) {
        return lst.getAdapter().getView(pos, null, lst);
    }

    static String teks(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /**
     * Sums every entry's Y value, which gives the series total across all bars or points of the
     * chart.
     */
    static float jumlah(DataSet<?> s) {
        float t = 0;
        for (int i = 0; i < s.getEntryCount(); i++) t += s.getEntryForIndex(i).getY();
        return t;
    }

    @Test
    public void summarySeluruhEnamBulan() {
        isiData();
        LapSummary a = buka(laporan(), 0, LapSummary.class);
        CombinedChart lr = a.findViewById(R.id.chartLR), net = a.findViewById(R.id.chartLRNet), beli = a.findViewById(R.id.chartPembelian);
        Tunggu.sampai(() -> a.bREADY && lr.getData() != null);
        // Sales are 15000 + 20000 = 35000, and the only receivable is yesterday's unpaid 5000.
        CombinedData d = lr.getData();
        assertEquals(35000, jumlah(d.getBarData().getDataSets().get(0)), 0.01);   // sales
        assertEquals(5000, jumlah(d.getBarData().getDataSets().get(1)), 0.01);    // receivables
        // Profit is 15000 - 3 x 2000 = 9000 for yesterday plus 20000 - 4 x HPP2 for today, about
        // 18647 in all. Net profit then subtracts the 2500 expense.
        assertEquals(9000 + 20000 - 4 * HPP2, jumlah(d.getLineData().getDataSets().get(0)), 0.05);  // profit
        d = net.getData();
        assertEquals(2500, jumlah(d.getBarData().getDataSets().get(1)), 0.01);    // expenses
        assertEquals(9000 + 20000 - 4 * HPP2 - 2500, jumlah(d.getLineData().getDataSets().get(0)), 0.05);
        // Purchases are 20000 + 30000 = 50000; 45000 of that was paid, leaving 5000 payable.
        d = beli.getData();
        assertEquals(50000, jumlah(d.getBarData().getDataSets().get(0)), 0.01);   // purchases
        assertEquals(5000, jumlah(d.getBarData().getDataSets().get(1)), 0.01);    // payables
    }

    @Test
    public void labaPerNotaDanBukaNota() {
        isiData();
        MainActivity main = laporan();
        LapLabaPenjualan a = buka(main, 3, LapLabaPenjualan.class);
        // Waits for both the totals and the list, since both are filled in the background.
        Tunggu.sampai(() -> !a.lblTotalLaba.getText().toString().isEmpty() && a.lstLaba.getAdapter() != null);
        // Only today's note is counted here: turnover 20000 and cost 4 x HPP2.
        assertEquals(Utils.formatCur(20000), a.lblTotalOmzet.getText().toString());
        assertEquals(Utils.formatCur(4 * HPP2), a.lblTotalModal.getText().toString());
        // The profit label is formatted from a float, so the expected value is cast the same way
        // to match its rounding.
        assertEquals(Utils.formatCur((float) (20000 - 4 * HPP2)), a.lblTotalLaba.getText().toString());
        ListView lst = a.lstLaba;
        int pos = -1;
        // Rows without lblNo are skipped, so the search can only stop on the row of note 2.
        for (int i = 0; i < lst.getAdapter().getCount() && pos < 0; i++)
            if (baris(lst, i).findViewById(R.id.lblNo) != null && teks(baris(lst, i), R.id.lblNo).equals("2")) pos = i;
        assertTrue(pos >= 0);
        // Tapping that row must open InputNota, with the note number passed as a String extra.
        lst.performItemClick(baris(lst, pos), pos, pos);
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(InputNota.class.getName(), i.getComponent().getClassName());
        assertEquals("2", i.getStringExtra("_no"));
    }

    @Test
    public void cashMasukKeluarDanBukaTransaksi() {
        isiData();
        LapCash a = buka(laporan(), 2, LapCash.class);
        // opening balance: 10000 received yesterday, 20000 paid two days ago
        assertEquals(Utils.formatCur(20000), a.lblCashIn.getText().toString());
        // Cash out today is the 25000 purchase payment plus the 2500 expense. Net is the opening
        // -10000, plus 20000 in, minus 27500 out, which gives -17500.
        assertEquals(Utils.formatCur(27500), a.lblCashOut.getText().toString());
        assertEquals(Utils.formatCur(-10000 + 20000 - 27500), a.lblNet.getText().toString());
        ListView lst = a.lvLaporan;
        // Each entry holds the type label to look for, the activity its row opens and the _no that
        // row passes.
        String[][] buka = {{"Jual", InputNota.class.getName(), "2"}, {"Beli", InputBeli.class.getName(), "2"}, {"Biaya", InputBiaya.class.getName(), "1"}};
        for (String[] b : buka) {
            int pos = -1;
            for (int i = 0; i < lst.getAdapter().getCount() && pos < 0; i++)
                if (teks(baris(lst, i), R.id.lblTipeTransaksi).equals(b[0])) pos = i;
            // The label is used as the failure message, so a missing row reports its type.
            assertTrue(b[0], pos >= 0);
            lst.performItemClick(baris(lst, pos), pos, pos);
            Intent i = shadowOf(a).getNextStartedActivity();
            assertEquals(b[1], i.getComponent().getClassName());
            assertEquals(b[2], i.getStringExtra("_no"));
        }
    }

    @Test
    public void nilaiStokDuaMetode() {
        isiData();
        LapNilaiStok a = buka(laporan(), 5, LapNilaiStok.class);
        Tunggu.sampai(() -> a.lvLaporan.getAdapter() != null && a.lvLaporan.getAdapter().getCount() > 0);
        View v = baris(a.lvLaporan, 0);
        assertEquals("Kopi", teks(v, R.id.lblNamaBarang));
        // By default the 13 units left (20 bought, 7 sold) are valued at the average cost HPP2.
        assertEquals(Utils.formatCur(13 * HPP2), teks(v, R.id.lblNilai));
        // After mnuSP the same 13 units are valued at the latest purchase price, 13 x 3000 =
        // 39000. The wait ends only once the list has reloaded with that value.
        shadowOf(a).clickMenuItem(R.id.mnuSP);
        Tunggu.sampai(() -> a.lvLaporan.getAdapter().getCount() > 0
                && teks(baris(a.lvLaporan, 0), R.id.lblNilai).equals(Utils.formatCur(13 * 3000)));
    }

    @Test
    public void koreksiStok() {
        // Inserted directly as a correction row that sets the stock to 12.
        ContentValues v = new ContentValues();
        v.put("Tanggal", hari0); v.put("Waktu", "09:00:00"); v.put("Keterangan", "~a"); v.put("PrevNamaBarang", "Kopi");
        v.put("PrevSatuan", "pcs"); v.put("NamaBarang", "Kopi"); v.put("Barcode", ""); v.put("Satuan", "pcs"); v.put("HargaSatuan", 5000);
        v.put("Diskon", ""); v.put("Stok", 12); v.put("Koreksi", 1); v.put("Pemasok", ""); v.put("Modal", 1000); v.put("Tipe", "");
        v.put("IDExim", "K1"); v.put("KodeCabang", ""); v.put("Username", ""); v.put("bUpload", 0); v.put("_mp_", "");
        db().insert("tbkoreksistok", null, v);
        v.put("Keterangan", "~grosir"); v.put("IDExim", "K2");   // a wholesale-price row is no correction
        db().insert("tbkoreksistok", null, v);
        LapKoreksiStok a = buka(laporan(), 4, LapKoreksiStok.class);
        // A single entry shows the filter on Keterangan; its label joins the name and the unit in
        // parentheses.
        assertEquals(1, a.lvLaporan.getAdapter().getCount());
        View r = baris(a.lvLaporan, 0);
        assertEquals("Kopi (pcs)", teks(r, R.id.lblNamaBarang));
        assertEquals(Utils.formatQty(12), teks(r, R.id.lblStok));
        assertTrue(teks(r, R.id.lblKeterangan).startsWith(a.getString(R.string.laporan_kartustok_koreksi)));
    }

    @Test
    public void rekapanItemTerjualFilterDanCetak() throws Exception {
        isiData();
        barang("Teh", "pcs", 500, "");
        // A third note for another item today, so the recap lists two items before any filter is
        // set.
        nota(3, hari0, "Citra", "Teh", 2, 3000, 6000);
        LapRekapanItemTerjual a = buka(laporan(), 1, LapRekapanItemTerjual.class);
        Tunggu.sampai(() -> a.lstItem.getAdapter() != null && a.lstItem.getAdapter().getCount() == 2);

        shadowOf(a).clickMenuItem(R.id.mnuFilter);
        // The filter screen opens for a result. Ticking the customer filter and typing a name
        // narrows the recap to that customer's one item.
        FilterRekapanItemTerjual f = PelangganTest.bukaUntukHasil(a, FilterRekapanItemTerjual.class);
        ((android.widget.CheckBox) f.findViewById(R.id.chkWHEREFilterPelanggan)).setChecked(true);
        ((TextView) f.findViewById(R.id.txtNamaPelanggan)).setText("Citra");
        shadowOf(f).clickMenuItem(R.id.mnuOK);
        PelangganTest.kembali(a, f);
        Tunggu.sampai(() -> a.lstItem.getAdapter().getCount() == 1 && teks(baris(a.lstItem, 0), R.id.lblNamaBarang).equals("Teh"));

        // print: no printer saved yet, so the device list opens; the chosen printer receives the report
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN);
        // With the permissions granted and the adapter switched on, printing goes ahead to
        // choosing a printer.
        shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(a).clickMenuItem(R.id.mnuPrint);
        // No printer is saved yet, so printing asks DeviceActivity for one, and the reply carries
        // the device address.
        Intent dev = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(DeviceActivity.class.getName(), dev.getComponent().getClassName());
        shadowOf(a).receiveResult(dev, Activity.RESULT_OK, new Intent().putExtra("device_address", "00:11:22:33:44:55"));
        // The service's private socket field is polled by reflection for up to 30 seconds, because
        // the connection is made on another thread.
        Field fs = a.mService.getClass().getDeclaredField("socket");
        fs.setAccessible(true);
        long end = System.currentTimeMillis() + 30000;
        while (fs.get(a.mService) == null && System.currentTimeMillis() < end) Thread.sleep(20);
        // Robolectric's shadow socket exposes everything written to its output as an input stream.
        InputStream sink = shadowOf((BluetoothSocket) fs.get(a.mService)).getOutputStreamSink();
        ByteArrayOutputStream cetak = new ByteArrayOutputStream();
        // A daemon thread drains that stream into cetak under its lock. The test thread therefore
        // never sees a half-finished write, and the reader cannot keep the JVM alive.
        Thread t = new Thread(() -> {
            byte[] buf = new byte[256];
            try {
                for (int n; (n = sink.read(buf)) > 0; ) synchronized (cetak) { cetak.write(buf, 0, n); }
            } catch (Exception ignored) {
            }
        });
        t.setDaemon(true);
        t.start();
        // The printout must contain the filtered item and not the other one, which shows the
        // filter also applies to printing.
        Tunggu.sampai(() -> { synchronized (cetak) { return cetak.toString().contains("Teh"); } });
        synchronized (cetak) { assertTrue(!cetak.toString().contains("Kopi")); }
        // The chosen printer is saved under the PrinterBluetooth setting.
        assertEquals("00:11:22:33:44:55", Utils.BacaSetting(a, "PrinterBluetooth"));
    }

    @Test
    public void passwordMenjagaSummaryLabaNilaiStok() {
        isiData();
        // With a password stored, the summary, profit and stock-value entries ask for it before
        // opening.
        Utils.SimpanSetting(RuntimeEnvironment.getApplication(), "Passwd", "rahasia");
        MainActivity main = laporan();
        for (int pos : new int[]{0, 3, 5}) {
            klikMenu(main, pos);
            AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
            // The dialog's EditText is found by walking its view tree.
            EditText et = cariEditText(d.getWindow().getDecorView());
            et.setText("salah");
            d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
            // A wrong password keeps the dialog open and starts nothing.
            assertTrue(d.isShowing());
            assertNull(shadowOf(main).getNextStartedActivity());
            et.setText("rahasia");
            d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
            Intent i = shadowOf(main).getNextStartedActivity();
            assertNotNull(i);
            // Expected classes are indexed by menu position; null marks positions this loop never
            // visits.
            assertEquals(new Class<?>[]{LapSummary.class, null, null, LapLabaPenjualan.class, null, LapNilaiStok.class}[pos].getName(),
                    i.getComponent().getClassName());
        }
    }

    /**
     * A depth-first search that returns the first EditText under v, or null when there is none.
     */
    static EditText cariEditText(View v) {
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                EditText e = cariEditText(((android.view.ViewGroup) v).getChildAt(i));
                if (e != null) return e;
            }
        return null;
    }

    @Test
    public void hppTanpaPembelianMemakaiModalBarangDanCabangLainTidakDihitung() {
        barang("Gula", "pcs", 1500, "");
        barang("Ongkos", "pcs", 0, "NON");
        // The purchase is booked to branch C2, so it does not give this item its cost here.
        beli(1, hari1, "Gula", 5, 1000, 5000, "C2");   // another branch's purchase
        nota(1, hari0, "Budi", "Gula", 2, 4000, 8000);
        // This item is typed NON; turnover of 8000 shows that its 1000 note is not counted.
        nota(2, hari0, "Budi", "Ongkos", 1, 1000, 1000);
        LapLabaPenjualan a = buka(laporan(), 3, LapLabaPenjualan.class);
        Tunggu.sampai(() -> a.lstLaba.getAdapter() != null && !a.lblTotalLaba.getText().toString().isEmpty());
        assertEquals(Utils.formatCur(8000), a.lblTotalOmzet.getText().toString());
        // The cost falls back to the item's own Modal: 2 x 1500 = 3000.
        assertEquals(Utils.formatCur(3000), a.lblTotalModal.getText().toString());
        android.database.Cursor c = db().rawQuery("SELECT HPPK, bHPPKModalAwal FROM tbjualitem WHERE _no=1", null);
        assertTrue(c.moveToFirst());
        assertEquals(1500, c.getDouble(0), 0.001);
        // The item row records the cost it used, 1500, together with a flag saying it came from
        // the item's Modal.
        assertEquals(1, c.getInt(1));
        c.close();
    }

    @Test
    public void cashPerRekeningRefundDanTransfer() {
        isiData();
        ContentValues r = new ContentValues();
        // A second account named Bank, with no opening balance.
        r.put("NamaRek", "Bank"); r.put("DetailRek", ""); r.put("SaldoAwal", 0); r.put("_extra_", "");
        db().insert("tbrekeningtoko", null, r);
        biaya(2, hari0, "Retur sewa", -500);   // a refund comes in
        ContentValues t = new ContentValues();
        t.put("_no", 1); t.put("Tanggal", hari0); t.put("Waktu", "12:00:00"); t.put("RekeningAsal", "Cashier"); t.put("RekeningTuju", "Bank");
        t.put("JumlahTransfer", 1000); t.put("BiayaTransfer", 100); t.put("Catatan", ""); t.put("IDExim", "T1"); t.put("KodeCabang", "");
        t.put("Username", ""); t.put("bUpload", 0);
        // A transfer of 1000 from Cashier to Bank with a fee of 100.
        db().insert("tbtransfer", null, t);
        LapCash a = buka(laporan(), 2, LapCash.class);
        assertEquals("Cashier", a.cmbVia.getSelectedItem().toString());
        // Cashier in is 20000 plus the 500 refund, 20500. Cashier out is 25000 + 2500 + the 1000
        // transfer + the 100 fee, 28600.
        assertEquals(Utils.formatCur(20500), a.lblCashIn.getText().toString());
        assertEquals(Utils.formatCur(28600), a.lblCashOut.getText().toString());
        assertEquals(Utils.formatCur(-10000 + 20500 - 28600), a.lblNet.getText().toString());
        a.cmbVia.setSelection(java.util.Arrays.asList(a.arrNamaRek).indexOf("Bank"));
        ShadowLooper.idleMainLooper();
        // For Bank alone, only the 1000 transfer comes in and nothing goes out.
        assertEquals(Utils.formatCur(1000), a.lblCashIn.getText().toString());
        assertEquals(Utils.formatCur(0), a.lblCashOut.getText().toString());
        int pos = -1;
        for (int i = 0; i < a.lvLaporan.getAdapter().getCount() && pos < 0; i++)
            if (teks(baris(a.lvLaporan, i), R.id.lblTipeTransaksi).equals("Transfer")) pos = i;
        a.lvLaporan.performItemClick(baris(a.lvLaporan, pos), pos, pos);
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(InputTransfer.class.getName(), i.getComponent().getClassName());
        assertEquals("1", i.getStringExtra("_no"));
        a.cmbVia.setSelection(0);   // all accounts: a transfer only moves money, its fee leaves
        ShadowLooper.idleMainLooper();
        // Across all accounts the 1000 transfer counts on both sides, so only the 100 fee lowers
        // the net: -10000 + 20500 + 1000 - 28600 = -17100.
        assertEquals(Utils.formatCur(-10000 + 20500 + 1000 - 28600), a.lblNet.getText().toString());
        // a payment into "Bank BCA" is not Bank's
        ContentValues p = new ContentValues();
        p.put("_no", 2); p.put("Bayar", 700); p.put("Tanggal", hari0); p.put("Catatan", "Bank BCA"); p.put("Kembali", 0); p.put("id_ol", 0);
        db().insert("tbjualbayar", null, p);
        // Selecting Bank again reloads the figures, now with the new 700 payment row in the table.
        a.cmbVia.setSelection(java.util.Arrays.asList(a.arrNamaRek).indexOf("Bank"));
        ShadowLooper.idleMainLooper();
        assertEquals(Utils.formatCur(1000), a.lblCashIn.getText().toString());

        // no account flagged default, a password set: cancelling the prompt for Bank goes back to all accounts
        db().execSQL("UPDATE tbrekeningtoko SET _extra_=?", new Object[]{""});
        Utils.SimpanSetting(RuntimeEnvironment.getApplication(), "Passwd", "rahasia");
        // A fresh LapCash reads the account flags and the password setting anew.
        LapCash b = buka(laporan(), 2, LapCash.class);
        b.cmbVia.setSelection(java.util.Arrays.asList(b.arrNamaRek).indexOf("Bank"));
        ShadowLooper.idleMainLooper();
        // Cancelling the password prompt for Bank returns to all accounts, which now include the
        // 700 payment: -17100 + 700 = -16400.
        ShadowDialog.getLatestDialog().cancel();
        ShadowLooper.idleMainLooper();
        assertEquals(Utils.formatCur(-10000 + 20500 + 1000 - 28600 + 700), b.lblNet.getText().toString());
    }
}

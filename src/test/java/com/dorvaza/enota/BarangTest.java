/*
 * Drives the product screens end to end under Robolectric. Each test writes rows straight into the
 * app's SQLite database, opens MainActivity, and walks through its fragments and the activities
 * they start. It then checks both the text the lists render and the stored rows. Helpers read
 * started intents from the activity shadows, copy them through a Parcel, and feed results back
 * with receiveResult, so screens are chained by hand in the order a device would run them. The
 * field terakhir carries the request from bukaUntukHasil to hasilKe, so each hasilKe must follow
 * the bukaUntukHasil of the same screen.
 */
package com.dorvaza.enota;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.dorvaza.enota.mod.DBHelper;
import com.dorvaza.enota.mod.GlobalVars;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Products and stock, from MainActivity's "Item" tab. */
@RunWith(RobolectricTestRunner.class)
public class BarangTest {
    /**
     * Set by bukaDaftar and bukaInputItem; helpers that read intents started from it need one of
     * those to have run first in the test.
     */
    MainActivity main;

    /**
     * Static fields outlive activities and survive between tests in one JVM. Without this reset, a
     * filter left on by one test (for example where_modal or a name filter) would change the list
     * the next test reads.
     */
    @Before
    public void awal() {
        MainActivity.bPernahKonekCLOUD = false;
        // An empty branch code; stokPerCabang expects the rows stored without a branch to appear
        // under an empty label for this device.
        GlobalVars.SETTING_KODECABANG = "";
        DaftarBarang.where_berdasarkannama = false;
        DaftarBarang.where_nama = "";
        DaftarBarang.where_stokready = false;
        DaftarBarang.where_stokhabis = false;
        DaftarBarang.sortdesc_stok = false;
        DaftarBarang.where_modal = false;
    }

    /**
     * Opens the database with the app's own name and version on every call, so rows written here
     * are the ones the activities read, and screens built afterwards see them.
     */
    SQLiteDatabase db() {
        return new DBHelper(RuntimeEnvironment.getApplication(), GlobalVars.DBNAME, null, GlobalVars.DBVERSION).getWritableDatabase();
    }

    /**
     * Returns the first column of the first row as text, or null when the query finds nothing.
     * Tests concatenate several columns with || so one assertEquals checks them all.
     */
    String satu(String sql, String... args) {
        Cursor c = db().rawQuery(sql, args);
        String s = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        return s;
    }

    /**
     * Only name, unit, price, stock and cost vary; barcode, discount, supplier and _mp_ stay
     * empty, the type is 'BRG' and the stock timestamp is fixed. The bound values fill the five ?
     * marks in order.
     */
    void barang(String nama, String satuan, double harga, double stok, double modal) {
        db().execSQL("INSERT INTO tbbarang (NamaBarang,Barcode,Satuan,HargaSatuan,Diskon,Stok,Pemasok,TanggalStok,WaktuStok,Modal,Tipe,_mp_) " +
                "VALUES (?,'',?,?,'',?,'','2026-12-01','08:00:00',?,'BRG','')", new Object[]{nama, satuan, harga, stok, modal});
    }

    /** MainActivity → bottom nav "Item" → the product list fragment. */
    DaftarBarang bukaDaftar() {
        // setup() drives the activity through create, start and resume, so the bottom navigation
        // exists before it is used.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        BottomNavigationView nav = main.findViewById(R.id.navigation);
        nav.setSelectedItemId(R.id.mnuItem);
        // Runs the fragment transaction posted by the navigation change, so the loop below can
        // find the list fragment among the attached ones.
        ShadowLooper.idleMainLooper();
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof DaftarBarang) return (DaftarBarang) f;
        throw new AssertionError("DaftarBarang not shown");
    }

    /** The list's first row → its InputBarang. */
    InputBarang bukaBarisPertama(DaftarBarang f) {
        // The row view comes from the adapter rather than the laid-out list, so the click works
        // even though nothing is drawn.
        ListView lv = f.getView().findViewById(R.id.lstDaftar);
        lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
        // The row click is expected to start InputBarang for a result from main, not from the
        // fragment's own context.
        return bukaUntukHasil(main, InputBarang.class);
    }

    /**
     * Builds each row fresh through getView and joins name, stock and price label as
     * "name|stock|price;". For example, one item Kopi with stock 20 and price 2500 gives
     * "Kopi|20|2,500;". Because it calls getView, rows outside the visible area are included too.
     */
    String daftarTeks(DaftarBarang f) {
        ListView lv = f.getView().findViewById(R.id.lstDaftar);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            View v = lv.getAdapter().getView(i, null, lv);
            sb.append(((TextView) v.findViewById(R.id.lblNamaBarang)).getText()).append('|')
                    .append(((TextView) v.findViewById(R.id.lblStok)).getText()).append('|')
                    .append(((TextView) v.findViewById(R.id.lblLabelHargaSatuanDiskon)).getText()).append(';');
        }
        return sb.toString();
    }

    /**
     * For screens opened with plain startActivity. It takes the next recorded start, checks its
     * target class, and builds that class with the same intent object.
     */
    @SuppressWarnings("unchecked")
    <T extends Activity> T buka(Activity dari, Class<T> cls) {
        Intent i = shadowOf(dari).getNextStartedActivity();
        assertNotNull("no activity started", i);
        assertEquals(cls.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(cls, i).setup().get();
    }

    /**
     * setText runs any TextWatchers on the field, as typing would.
     */
    void ketik(Activity a, int id, String s) {
        ((EditText) a.findViewById(id)).setText(s);
    }

    /**
     * When no row matches it returns -999, so a missing row fails every equality check instead of
     * passing as 0.
     */
    double angka(String sql, String... args) {
        Cursor c = db().rawQuery(sql, args);
        double d = c.moveToFirst() ? c.getDouble(0) : -999;
        c.close();
        return d;
    }

    /** Opens the screen the last click started for a result, runs it through ok, hands its result back. */
    <T extends Activity> T bukaUntukHasil(Activity dari, Class<T> cls) {
        // Each call consumes one recorded start, so a second call for the same click finds nothing
        // and fails the not-null check.
        ShadowActivity.IntentForResult ir = shadowOf(dari).getNextStartedActivityForResult();
        assertNotNull("no activity started", ir);
        assertEquals(cls.getName(), ir.intent.getComponent().getClassName());
        // Kept so hasilKe can answer with the same request intent, which carries the request the
        // caller is waiting on.
        terakhir = ir;
        // The screen gets a parcelled copy, so it cannot change extras the caller still holds.
        return Robolectric.buildActivity(cls, salin(ir.intent)).setup().get();
    }

    /** Intents cross activities as parcels on a device; Robolectric hands over the same objects. */
    static Intent salin(Intent i) {
        // A null passes through; hasilKe copies result data that a screen may leave unset.
        if (i == null) return null;
        android.os.Parcel p = android.os.Parcel.obtain();
        i.writeToParcel(p, 0);
        // Rewinds to the start of what was written; without it createFromParcel would begin
        // reading after the data.
        p.setDataPosition(0);
        Intent r = Intent.CREATOR.createFromParcel(p);
        p.recycle();
        return r;
    }

    /**
     * The request of the most recent bukaUntukHasil; hasilKe uses it as the request to answer.
     */
    ShadowActivity.IntentForResult terakhir;

    /**
     * Requires the screen to have called finish. It hands the screen's result code and a parcelled
     * copy of its data to the caller under the stored request, then idles the main looper. The
     * idle lets work the caller posts while handling the result, such as a list reload, finish
     * before assertions run.
     */
    void hasilKe(Activity dari, Activity layar) {
        assertTrue("screen did not finish", layar.isFinishing());
        shadowOf(dari).receiveResult(terakhir.intent, shadowOf(layar).getResultCode(), salin(shadowOf(layar).getResultIntent()));
        ShadowLooper.idleMainLooper();
    }

    /**
     * Covers the list with one seeded item, adding a second item, and then three passes through
     * the filter screen, each reusing the same fragment f.
     */
    @Test
    public void daftarDanTambahBarang() {
        barang("Sabun", "pcs", 5000, 10, 3000);
        DaftarBarang f = bukaDaftar();
        assertTrue(daftarTeks(f), daftarTeks(f).contains("Sabun|10|"));
        // With no extra settings the purchase button on the list stays hidden.
        assertEquals(View.GONE, f.getView().findViewById(R.id.fabPembelian).getVisibility());

        f.getView().findViewById(R.id.fabTambah).performClick();
        InputBarang in = bukaUntukHasil(main, InputBarang.class);
        ketik(in, R.id.txtNamaBarang, "Kopi");
        ketik(in, R.id.txtSatuan, "bks");
        ketik(in, R.id.txtHargaSatuan, "2500");
        ketik(in, R.id.txtStok, "20");
        ketik(in, R.id.txtModal, "2000");
        ketik(in, R.id.txtBarcode, "899123");
        ketik(in, R.id.txtPemasok, "Toko A");
        ketik(in, R.id.txtCatatan, "sachet");
        // OK is clicked through the shadow's menu, so the screen's options-item handler runs
        // exactly as from the toolbar.
        shadowOf(in).clickMenuItem(R.id.mnuOK);
        hasilKe(main, in);
        assertEquals(20, angka("SELECT Stok FROM tbbarang WHERE NamaBarang='Kopi' AND Satuan='bks'"), 0);
        // Casting to INT turns the stored 2000.0 and 2500.0 into "2000" and "2500", so the
        // expected string does not depend on how REAL values print.
        assertEquals("899123|Toko A|2000|2500", satu("SELECT Barcode||'|'||Pemasok||'|'||CAST(Modal AS INT)||'|'||CAST(HargaSatuan AS INT) FROM tbbarang WHERE NamaBarang='Kopi'"));
        assertTrue(daftarTeks(f), daftarTeks(f).contains("Kopi|20|"));

        // filter by name: only Kopi stays
        f.getView().findViewById(R.id.imgFilter).performClick();
        FilterBarang fb = bukaUntukHasil(main, FilterBarang.class);
        ketik(fb, R.id.txtNama, "kop");
        shadowOf(fb).clickMenuItem(R.id.mnuOK);
        hasilKe(main, fb);
        // The lower-case "kop" still keeps "Kopi", and Sabun drops out, leaving exactly one row
        // with its price grouped as "2,500".
        assertEquals("Kopi|20|2,500;", daftarTeks(f));
        // sort by stock, highest first, no name filter
        f.getView().findViewById(R.id.imgFilter).performClick();
        fb = bukaUntukHasil(main, FilterBarang.class);
        // The name field is emptied so only the descending-stock sort applies on this pass.
        ketik(fb, R.id.txtNama, "");
        ((android.widget.CheckBox) fb.findViewById(R.id.chkSORTDESCStok)).performClick();
        shadowOf(fb).clickMenuItem(R.id.mnuOK);
        hasilKe(main, fb);
        // Stock 20 sorts before stock 10, so Kopi opens the list and Sabun follows it.
        assertTrue(daftarTeks(f), daftarTeks(f).startsWith("Kopi|20|") && daftarTeks(f).contains(";Sabun|10|"));
        // the modal option sums the list: nothing sold yet, over both items
        f.getView().findViewById(R.id.imgFilter).performClick();
        fb = bukaUntukHasil(main, FilterBarang.class);
        fb.findViewById(R.id.chkWHEREModal).performClick();
        shadowOf(fb).clickMenuItem(R.id.mnuOK);
        hasilKe(main, fb);
        TextView ringkas = f.getView().findViewById(R.id.lblSummary);
        assertEquals(View.VISIBLE, ringkas.getVisibility());
        // The summary is expected to count the two listed items (" 2 ") and to show the profit
        // label.
        assertTrue(ringkas.getText().toString(), ringkas.getText().toString().contains(" 2 ") && ringkas.getText().toString().contains(main.getString(R.string.label_laba)));
    }

    /**
     * Seeds 25 items. sisa collects the names expected after Barang 01 and 02 are deleted, as
     * "Barang 03|;" through "Barang 25|;".
     */
    @Test
    public void hapusBarangLaluHalamanBerikut() {
        StringBuilder sisa = new StringBuilder();
        for (int i = 1; i <= 25; i++) {
            barang(String.format("Barang %02d", i), "pcs", 1000, 1, 500);
            if (i > 2) sisa.append(String.format("Barang %02d|;", i));
        }
        DaftarBarang f = bukaDaftar();
        ListView lv = f.getView().findViewById(R.id.lstDaftar);
        // The first page shows JumlahItemPerLoading items plus one more row; the final check
        // expects that extra row to be gone once every item is loaded.
        assertEquals(GlobalVars.JumlahItemPerLoading + 1, lv.getAdapter().getCount());
        // delete the first two rows, then scroll to the end of the first page
        lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getAdapter().getView(0, null, lv), 0, 0);
        lv.performItemClick(lv.getAdapter().getView(1, null, lv), 1, 1);
        f.getView().findViewById(R.id.imgHapus).performClick();
        ListView pilihan = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getListView();
        // The first entry of the confirmation list carries out the delete.
        pilihan.performItemClick(pilihan.getChildAt(0), 0, 0);
        // The count goes from JumlahItemPerLoading + 1 to JumlahItemPerLoading - 1, since two
        // items leave the first page and the extra row stays. With a page of 20, for example, that
        // is 21 to 19.
        Tunggu.sampai(() -> lv.getAdapter().getCount() == GlobalVars.JumlahItemPerLoading - 1);
        android.widget.AbsListView.OnScrollListener gulir = shadowOf(lv).getOnScrollListener();
        // Reports the whole adapter as visible from row 0, so the last row counts as on screen;
        // the idle state that follows lets the list react as at the end of a scroll.
        gulir.onScroll(lv, 0, lv.getAdapter().getCount(), lv.getAdapter().getCount());
        gulir.onScrollStateChanged(lv, android.widget.AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        // every remaining item once, in order, with no loading row between them
        assertEquals(sisa.toString(), daftar(lv, R.id.lblNamaBarang));
    }

    /**
     * Edits the seeded Sabun: a blank name is rejected, then a rename, a new stock and a scanned
     * barcode are saved together.
     */
    @Test
    public void ubahBarangKoreksiStokDanBarcode() {
        barang("Sabun", "pcs", 5000, 10, 3000);
        DaftarBarang f = bukaDaftar();
        InputBarang in = bukaBarisPertama(f);
        // The form opens with the stored stock, 10.0, shown as "10".
        assertEquals("10", ((EditText) in.findViewById(R.id.txtStok)).getText().toString());
        // empty name is refused
        ketik(in, R.id.txtNamaBarang, " ");
        shadowOf(in).clickMenuItem(R.id.mnuOK);
        assertFalse(in.isFinishing());
        assertEquals(in.getString(R.string.belumdiisi_namabarang), ShadowToast.getTextOfLatestToast());
        ketik(in, R.id.txtNamaBarang, "Sabun Mandi");
        ketik(in, R.id.txtStok, "7");
        // barcode from the scanner
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        in.findViewById(R.id.imgCamera).performClick();
        ShadowActivity.IntentForResult scan = shadowOf(in).getNextStartedActivityForResult();
        assertEquals(BarcodeCaptureActivity.class.getName(), scan.intent.getComponent().getClassName());
        com.google.android.gms.vision.barcode.Barcode bc = new com.google.android.gms.vision.barcode.Barcode();
        bc.rawValue = "4711";
        // Answers the scan with a Barcode under the extra "Barcode" and the SUCCESS code; the
        // screen copies its rawValue into the barcode field.
        shadowOf(in).receiveResult(scan.intent, com.google.android.gms.common.api.CommonStatusCodes.SUCCESS, new Intent().putExtra("Barcode", bc));
        assertEquals("4711", ((EditText) in.findViewById(R.id.txtBarcode)).getText().toString());
        shadowOf(in).clickMenuItem(R.id.mnuOK);
        hasilKe(main, in);
        assertEquals(7, angka("SELECT Stok FROM tbbarang WHERE NamaBarang='Sabun Mandi' AND Satuan='pcs' AND Barcode='4711'"), 0);
        // The rename replaces the row, so no row with the old name is left.
        assertEquals(0, angka("SELECT COUNT(*) FROM tbbarang WHERE NamaBarang='Sabun'"), 0);
        // The correction log keeps the previous name and the new stock; Stok is REAL, so it
        // concatenates as "7.0".
        assertEquals("~a|Sabun|7.0", satu("SELECT Keterangan||'|'||PrevNamaBarang||'|'||Stok FROM tbkoreksistok WHERE NamaBarang='Sabun Mandi'"));
        assertTrue(daftarTeks(f), daftarTeks(f).startsWith("Sabun Mandi|7|"));
    }

    /** The nota tab (the start screen) → new note → customer OK → InputNota → add item → InputItem. */
    InputItem bukaInputItem() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Lets the start fragment attach before the loop looks for it.
        ShadowLooper.idleMainLooper();
        DaftarNota dn = null;
        // Keeps the last DaftarNota found; if none is attached, dn stays null and the next line
        // throws NullPointerException.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) if (f instanceof DaftarNota) dn = (DaftarNota) f;
        dn.getView().findViewById(R.id.fabTambah).performClick();
        InputPelanggan ip = buka(main, InputPelanggan.class);
        // Accepts the customer screen as it opens; the test expects it to start InputNota with
        // plain startActivity.
        shadowOf(ip).clickMenuItem(R.id.mnuOK);
        InputNota nota = buka(ip, InputNota.class);
        nota.findViewById(R.id.fabTambah).performClick();
        return bukaUntukHasil(nota, InputItem.class);
    }

    /** Picks the first item the screen's name field offers for the text. */
    void pilihBarang(Activity a, String nama) {
        android.widget.AutoCompleteTextView t = a.findViewById(R.id.txtNamaBarang);
        android.widget.ListAdapter ad = t.getAdapter();
        ((android.widget.Filterable) ad).getFilter().filter(nama);
        Tunggu.sampai(() -> ad.getCount() > 0);
        // AutoCompleteTextView's item listener receives an AdapterView; a throwaway ListView over
        // the same adapter lets it read position 0, the first suggestion.
        ListView lv = new ListView(a);
        lv.setAdapter(ad);
        t.getOnItemClickListener().onItemClick(lv, null, 0, 0);
        ShadowLooper.idleMainLooper();
    }

    String teks(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    void isiBarisGrosir(HargaGrosir hg, int baris, String min, String max, String harga) {
        ListView lv = hg.findViewById(R.id.lstView);
        // getChildAt only returns rows once the list has been laid out, which is why the test
        // builds HargaGrosir with visible().
        View row = lv.getChildAt(baris);
        for (Object[] f : new Object[][]{{R.id.txtQtyMin, min}, {R.id.txtQtyMax, max}, {R.id.txtHargaSatuan, harga}}) {
            EditText e = row.findViewById((Integer) f[0]);
            // Each field is focused before its text changes, and focus moves back to the list
            // after the last one, following a user's order of focus, type, then leave the row.
            e.requestFocus();
            e.setText((String) f[1]);
        }
        lv.requestFocus();
    }

    @Test
    public void hargaGrosirDariInputBarang() {
        DaftarBarang f = bukaDaftar();
        f.getView().findViewById(R.id.fabTambah).performClick();
        InputBarang in = bukaUntukHasil(main, InputBarang.class);
        ketik(in, R.id.txtNamaBarang, "Kopi");
        ketik(in, R.id.txtSatuan, "bks");
        ketik(in, R.id.txtHargaSatuan, "2500");
        in.findViewById(R.id.imgHargaGrosir).performClick();
        ShadowActivity.IntentForResult ir = shadowOf(in).getNextStartedActivityForResult();
        // visible() attaches and lays out the window, so the first tier row exists as a child of
        // the list.
        HargaGrosir hg = Robolectric.buildActivity(HargaGrosir.class, ir.intent).setup().visible().get();
        // an empty first row is offered
        isiBarisGrosir(hg, 0, "10", "99", "2000");
        shadowOf(hg).clickMenuItem(R.id.mnuOK);
        assertTrue(hg.isFinishing());
        shadowOf(in).receiveResult(ir.intent, shadowOf(hg).getResultCode(), shadowOf(hg).getResultIntent());
        // After the single tier is accepted, the item form shows that tier's price, 2000, as
        // "2,000".
        assertEquals("2,000", teks(in, R.id.txtHargaGrosir));
        shadowOf(in).clickMenuItem(R.id.mnuOK);
        hasilKe(main, in);
        // The tier is written only when InputBarang itself is saved; the casts print it as
        // "10-99-2000".
        assertEquals("10-99-2000", satu("SELECT CAST(QtyMin AS INT)||'-'||CAST(QtyMax AS INT)||'-'||CAST(HargaSatuan AS INT) FROM tbhargagrosir WHERE NamaBarang='Kopi' AND Satuan='bks'"));
        // No stock was typed, so the list shows 0, with a price range from the tier price up to
        // the item's own price.
        assertTrue(daftarTeks(f), daftarTeks(f).contains("Kopi|0|2,000 - 2,500"));
    }

    @Test
    public void konversiSatuanDariDaftarBarang() {
        DaftarBarang f = bukaDaftar();
        // The more button opens a popup window, which the shadow application exposes as its latest
        // popup.
        f.getView().findViewById(R.id.imgMoreVert).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.lblSubMenuKonversiSatuan).performClick();
        KonversiSatuan ks = buka(main, KonversiSatuan.class);
        ks.findViewById(R.id.fabTambah).performClick();
        InputKonversiSatuan iks = bukaUntukHasil(ks, InputKonversiSatuan.class);
        ketik(iks, R.id.txtSatuanB, "box");
        ketik(iks, R.id.txtQtyK, "12");
        ketik(iks, R.id.txtSatuanK, "pcs");
        shadowOf(iks).clickMenuItem(R.id.mnuOK);
        hasilKe(ks, iks);
        // QtyK is REAL, so 12 is compared as a double with zero tolerance.
        assertEquals(12, angka("SELECT QtyK FROM tbkonversisatuan WHERE SatuanB='box' AND SatuanK='pcs'"), 0);
        ListView lv = ks.findViewById(R.id.lstDaftar);
        assertTrue(lv.getAdapter().getCount() >= 1);
        // delete "kg = 1,000 gram" (rows: box, kg, lsn): it leaves the table, not just the list
        lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getAdapter().getView(1, null, lv), 1, 1);
        shadowOf(ks).clickMenuItem(R.id.mnuHapus);
        ListView pilihan = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getListView();
        pilihan.performItemClick(pilihan.getChildAt(0), 0, 0);
        // Three rows (box, kg, lsn) drop to two once kg is deleted.
        Tunggu.sampai(() -> lv.getAdapter().getCount() == 2);
        assertEquals(0, angka("SELECT COUNT(*) FROM tbkonversisatuan WHERE SatuanB='kg'"), 0);
    }

    /**
     * Appends "|tag|" to SettingLain in every tbsetting row (the UPDATE has no WHERE); "VARIAN",
     * for example, appends "|VARIAN|". Tests call it before opening any screen, so the screens
     * read the feature from settings.
     */
    void fitur(String tag) {
        db().execSQL("UPDATE tbsetting SET SettingLain=SettingLain||?", new Object[]{"|" + tag + "|"});
    }

    void tambahVarian(Varian v, int tombol, String nama) {
        v.findViewById(tombol).performClick();
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        EditText t = d.findViewById(R.id.txtNama);
        t.setText(nama);
        // onEditorAction with IME_ACTION_DONE calls the field's editor-action listener, as
        // pressing Done on the keyboard would; the looper idle then runs anything it posts.
        t.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
        ShadowLooper.idleMainLooper();
    }

    void isiVarianDetail(VarianDetail vd, int baris, String harga, String stok) {
        androidx.recyclerview.widget.RecyclerView rv = vd.findViewById(R.id.rv);
        // A RecyclerView binds rows only during layout. A 1000 by 5000 box lays out enough rows
        // for findViewByPosition to return the row asked for; an unbound position would give null.
        rv.measure(0, 0);
        rv.layout(0, 0, 1000, 5000);
        View row = rv.getLayoutManager().findViewByPosition(baris);
        EditText h = row.findViewById(R.id.txtHargaSatuan), st = row.findViewById(R.id.txtStok);
        h.requestFocus();
        h.setText(harga);
        st.requestFocus();
        st.setText(stok);
        // Moving focus to the main layout takes it off the stock field, so the last edit is left
        // the way a user leaves it.
        vd.findViewById(R.id.mainLayout).requestFocus();
    }

    @Test
    public void varianDuaTingkatStokDanHarga() {
        // Turns the variant feature on before any screen reads settings.
        fitur("VARIAN");
        barang("Kaos", "pcs", 50000, 0, 30000);
        DaftarBarang f = bukaDaftar();
        InputBarang in = bukaBarisPertama(f);
        in.findViewById(R.id.imgVarian).performClick();
        ShadowActivity.IntentForResult irV = shadowOf(in).getNextStartedActivityForResult();
        Varian v = Robolectric.buildActivity(Varian.class, irV.intent).setup().get();
        // a first variant set starts with example chips (Hitam, Putih / S, M, L); add one more colour
        tambahVarian(v, R.id.btnTambahVarian1, "Merah");
        v.findViewById(R.id.btnLanjut).performClick();
        ShadowActivity.IntentForResult irD = shadowOf(v).getNextStartedActivityForResult();
        assertEquals(VarianDetail.class.getName(), irD.intent.getComponent().getClassName());
        VarianDetail vd = Robolectric.buildActivity(VarianDetail.class, irD.intent).setup().get();
        // rows: Hitam (section), Hitam/S, Hitam/M, Hitam/L, Putih (section), ..., Merah (section), Merah/S
        isiVarianDetail(vd, 1, "55000", "3");
        isiVarianDetail(vd, 9, "52000", "4");
        shadowOf(vd).clickMenuItem(R.id.mnuOK);
        ((android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(vd.isFinishing());
        // Results go back up the chain by hand, from VarianDetail to Varian and then from Varian
        // to InputBarang.
        shadowOf(v).receiveResult(irD.intent, shadowOf(vd).getResultCode(), shadowOf(vd).getResultIntent());
        assertTrue(v.isFinishing());
        shadowOf(in).receiveResult(irV.intent, shadowOf(v).getResultCode(), shadowOf(v).getResultIntent());
        // The item's stock becomes the sum of the variant stocks, 3 + 4 = 7.
        assertEquals("7", teks(in, R.id.txtStok));
        shadowOf(in).clickMenuItem(R.id.mnuOK);
        hasilKe(main, in);
        assertEquals("Hitam/S/55000/3;Merah/S/52000/4;", semua("SELECT Varian1||'/'||Varian2||'/'||CAST(HargaSatuan AS INT)||'/'||CAST(Stok AS INT) FROM tbbarangvarian WHERE NamaBarang='Kaos' AND Stok>0 ORDER BY Varian1"));
        // Every colour and size pair is stored, including those with zero stock: 3 colours times 3
        // sizes gives 9 rows.
        assertEquals(9, angka("SELECT COUNT(*) FROM tbbarangvarian WHERE NamaBarang='Kaos'"), 0);
        assertEquals(7, angka("SELECT Stok FROM tbbarang WHERE NamaBarang='Kaos'"), 0);
        // The list shows a range from the item price, 50,000, to the highest variant price,
        // 55,000.
        assertTrue(daftarTeks(f), daftarTeks(f).contains("Kaos|7|50,000 - 55,000"));
    }

    /**
     * Joins the first column of every row, each followed by ';'; a query with no rows gives an
     * empty string.
     */
    String semua(String sql) {
        Cursor c = db().rawQuery(sql, null);
        StringBuilder sb = new StringBuilder();
        while (c.moveToNext()) sb.append(c.getString(0)).append(';');
        c.close();
        return sb.toString();
    }

    /**
     * Every row is stored with _urutvar 1, an empty branch code and Koreksi 0.
     */
    void varianBarang(String nama, String satuan, String v1, String v2, double harga, double stok) {
        db().execSQL("INSERT INTO tbbarangvarian (NamaBarang,Satuan,_urutvar,Varian1,Varian2,HargaSatuan,Diskon,KodeCabang,Stok,Koreksi) VALUES (?,?,1,?,?,?,'','',?,0)",
                new Object[]{nama, satuan, v1, v2, harga, stok});
    }

    @Test
    public void inputItemVarianPadaNota() {
        fitur("VARIAN");
        // The item has price 0 and stock 7; both variants carry their own price of 55000.
        barang("Kaos", "pcs", 0, 7, 30000);
        varianBarang("Kaos", "pcs", "Hitam", "S", 55000, 3);
        varianBarang("Kaos", "pcs", "Merah", "S", 55000, 4);
        InputItem it = bukaInputItem();
        pilihBarang(it, "Kaos");
        it.findViewById(R.id.txtVarian).performClick();
        // A click on the variant field is expected to open InputItemVarian for a result from the
        // item screen.
        InputItemVarian iv = bukaUntukHasil(it, InputItemVarian.class);
        androidx.recyclerview.widget.RecyclerView rv = iv.findViewById(R.id.rv);
        rv.measure(0, 0);
        // Lays out the list so row 0 is bound and its spinners and quantity field can be reached.
        rv.layout(0, 0, 1000, 3000);
        View row = rv.getLayoutManager().findViewByPosition(0);
        ((android.widget.Spinner) row.findViewById(R.id.cmbNamaVarian1)).setSelection(2);
        ((android.widget.Spinner) row.findViewById(R.id.cmbNamaVarian2)).setSelection(1);
        // Spinner selection changes reach their listeners through posted messages, so the looper
        // runs them before the quantity is typed.
        ShadowLooper.idleMainLooper();
        EditText q = row.findViewById(R.id.txtQty);
        q.requestFocus();
        q.setText("2");
        shadowOf(iv).clickMenuItem(R.id.mnuOK);
        hasilKe(it, iv);
        assertEquals("2", teks(it, R.id.txtQty));
        assertEquals("55,000", teks(it, R.id.txtHargaSatuan));
        // The chosen pair and its quantity come back as the label "Merah S = 2", and the item
        // takes the variant's price.
        assertEquals("Merah S = 2", teks(it, R.id.txtVarian));
    }

    /** Inserts a row, filling the NOT NULL columns not given with 0 or ''. */
    void isi(String tabel, Object... kv) {
        android.content.ContentValues v = new android.content.ContentValues();
        Cursor c = db().rawQuery("PRAGMA table_info(" + tabel + ")", null);
        while (c.moveToNext()) {
            String t = c.getString(2).toUpperCase();
            if (t.contains("INT") || t.contains("REAL")) v.put(c.getString(1), 0); else v.put(c.getString(1), "");
        }
        c.close();
        // _no is dropped from the defaults, so it is stored only when the caller passes it.
        v.remove("_no");
        // kv alternates column name and value; an odd count throws ArrayIndexOutOfBoundsException
        // at kv[i + 1].
        for (int i = 0; i < kv.length; i += 2) {
            Object o = kv[i + 1];
            // Numbers are stored as doubles, so passing 1 writes 1.0; anything else goes in as its
            // String.valueOf text.
            if (o instanceof Number) v.put((String) kv[i], ((Number) o).doubleValue()); else v.put((String) kv[i], String.valueOf(o));
        }
        // insertOrThrow raises an SQLException on any constraint failure, which fails the test at
        // the seeding step.
        db().insertOrThrow(tabel, null, v);
    }

    void koreksi(String nama, String satuan, String tgl, String wkt, String ket, double stok, String id) {
        // Writes one stock-correction row with Koreksi 1 and type 'BRG'.
        isi("tbkoreksistok", "Tanggal", tgl, "Waktu", wkt, "Keterangan", ket, "NamaBarang", nama, "Satuan", satuan, "Stok", stok, "Koreksi", 1, "IDExim", id, "Tipe", "BRG");
    }

    void jual(int no, String tgl, String wkt, String nama, String satuan, double qty) {
        // The header and its single line share _no, which links them. The note number and IDExim
        // come from no, so no 1 gives "N1" and "J1".
        isi("tbjual", "_no", no, "Tanggal", tgl, "Waktu", wkt, "Nama", "Budi", "NoNota", "N" + no, "IDExim", "J" + no);
        // QtyK equals Qty and SatuanK equals Satuan because the line is sold in the item's base
        // unit.
        isi("tbjualitem", "_no", no, "UrutanItem", 1, "NamaBarang", nama, "Qty", qty, "Satuan", satuan, "QtyK", qty, "SatuanK", satuan);
    }

    void beli(int no, String tgl, String wkt, String nama, String satuan, double qty) {
        // Same shape as jual, with "B" + no as IDExim and the supplier as the name.
        isi("tbbeli", "_no", no, "Tanggal", tgl, "Waktu", wkt, "Nama", "Toko A", "IDExim", "B" + no);
        isi("tbbeliitem", "_no", no, "UrutanItem", 1, "NamaBarang", nama, "Qty", qty, "Satuan", satuan, "QtyK", qty, "SatuanK", satuan);
    }

    /** Stock history of Sabun: new with 10, sale 3, purchase 5, correction to 11, sale 2 → card says 9. */
    void riwayatSabun(double stokTersimpan) {
        // The stored stock is set apart from the history, so a test can make it differ from the
        // card (15 against 9) or match it (9).
        barang("Sabun", "pcs", 5000, stokTersimpan, 3000);
        koreksi("Sabun", "pcs", "2026-12-01", "08:00:00", "~n", 10, "K1");
        jual(1, "2026-12-02", "09:00:00", "Sabun", "pcs", 3);
        beli(1, "2026-12-03", "09:00:00", "Sabun", "pcs", 5);
        koreksi("Sabun", "pcs", "2026-12-04", "09:00:00", "~a", 11, "K2");
        jual(2, "2026-12-05", "09:00:00", "Sabun", "pcs", 2);
    }

    /**
     * Joins the remaining-stock label of each row with spaces, for example "0 10 7 12 11 9".
     */
    String kartu(LapKartuStok k) {
        ListView lv = k.findViewById(R.id.lvLaporan);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            View v = lv.getAdapter().getView(i, null, lv);
            sb.append(((TextView) v.findViewById(R.id.lblSisa)).getText()).append(' ');
        }
        return sb.toString().trim();
    }

    void pilihTanggal(Activity a, int id, int y, int m, int d) {
        a.findViewById(id).performClick();
        android.app.DatePickerDialog dp = (android.app.DatePickerDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // DatePickerDialog months start at 0, so the 1-based month m is passed as m - 1; month 12
        // becomes 11.
        dp.updateDate(y, m - 1, d);
        dp.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void kartuStokDariInputBarangDanRepair() {
        // A stored stock of 15 against the card's 9 is what makes repair appear in the menu.
        riwayatSabun(15);
        InputBarang in = bukaBarisPertama(bukaDaftar());
        in.findViewById(R.id.imgKartuStok).performClick();
        ShadowActivity.IntentForResult ir = shadowOf(in).getNextStartedActivityForResult();
        LapKartuStok k = Robolectric.buildActivity(LapKartuStok.class, salin(ir.intent)).setup().get();
        // The start date falls before the first movement, so the opening balance is 0.
        pilihTanggal(k, R.id.txtDari, 2026, 11, 30);
        // opening 0, new item 10, sale -3 → 7, purchase +5 → 12, correction 11, sale -2 → 9
        assertEquals("0 10 7 12 11 9", kartu(k));
        assertEquals("9", teks(k, R.id.lblAkhir));
        // (the rows carry the same ids, so the totals are read through the screen's own fields)
        assertEquals("+5", k.lblMasuk.getText().toString());
        // Outgoing sums both sales, 3 + 2 = 5.
        assertEquals("-5", k.lblKeluar.getText().toString());
        // the stored stock (15) differs from the card (9): repair is offered and hands 9 back
        assertTrue(shadowOf(k).getOptionsMenu().findItem(R.id.mnuRepairStok).isVisible());
        shadowOf(k).clickMenuItem(R.id.mnuRepairStok);
        ListView pilihan = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getListView();
        // The first entry of the confirmation list runs the repair.
        pilihan.performItemClick(pilihan.getChildAt(0), 0, 0);
        ShadowLooper.idleMainLooper();
        assertEquals(9, angka("SELECT Stok FROM tbbarang WHERE NamaBarang='Sabun'"), 0);
        assertTrue(k.isFinishing());
        shadowOf(in).receiveResult(ir.intent, shadowOf(k).getResultCode(), salin(shadowOf(k).getResultIntent()));
        // The repaired stock of 9 comes back through the result into the form's stock field.
        assertEquals("9", teks(in, R.id.txtStok));
        // a device grouping with ".": a repaired 1500 comes back as "1.500" and OK keeps 1500
        koreksi("Sabun", "pcs", "2026-12-06", "09:00:00", "~a", 1500, "K3");
        java.util.Locale asal = java.util.Locale.getDefault();
        // Locale.GERMANY groups thousands with '.', so the returned figure shows as "1.500".
        java.util.Locale.setDefault(java.util.Locale.GERMANY);
        try {
            in.findViewById(R.id.imgKartuStok).performClick();
            ShadowActivity.IntentForResult ir2 = shadowOf(in).getNextStartedActivityForResult();
            LapKartuStok k2 = Robolectric.buildActivity(LapKartuStok.class, salin(ir2.intent)).setup().get();
            shadowOf(k2).clickMenuItem(R.id.mnuRepairStok);
            ListView pilihan2 = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getListView();
            pilihan2.performItemClick(pilihan2.getChildAt(0), 0, 0);
            ShadowLooper.idleMainLooper();
            shadowOf(in).receiveResult(ir2.intent, shadowOf(k2).getResultCode(), salin(shadowOf(k2).getResultIntent()));
            assertEquals("1.500", teks(in, R.id.txtStok));
            shadowOf(in).clickMenuItem(R.id.mnuOK);
            // OK is expected to read "1.500" as fifteen hundred, not 1.5, when it stores the
            // stock.
            assertEquals(1500, angka("SELECT Stok FROM tbbarang WHERE NamaBarang='Sabun'"), 0);
        } finally {
            // Restored in finally, so a failed assertion cannot leave the German locale in place
            // for later tests in the same JVM.
            java.util.Locale.setDefault(asal);
            com.dorvaza.enota.mod.Utils.pemisahCurrency();
        }
    }

    @Test
    public void kartuStokHapusKoreksiDanRepairStok() {
        riwayatSabun(9);
        DaftarBarang f = bukaDaftar();
        f.getView().findViewById(R.id.imgMoreVert).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.lblSubMenuLapKartuStok).performClick();
        // The report is opened from the more menu with plain startActivity, so no item is set yet
        // and pilihBarang picks Sabun.
        LapKartuStok k = buka(main, LapKartuStok.class);
        pilihBarang(k, "Sabun");
        pilihTanggal(k, R.id.txtDari, 2026, 11, 30);
        assertEquals("0 10 7 12 11 9", kartu(k));
        // void the correction to 11 (row 4): the card runs on from 12 → 10
        ListView lv = k.findViewById(R.id.lvLaporan);
        // Row 4 is the correction to 11: row 0 is the opening, 1 the new 10, 2 the sale to 7, 3
        // the purchase to 12, 4 the correction, 5 the sale to 9.
        lv.performItemClick(lv.getAdapter().getView(4, null, lv), 4, 4);
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        d.findViewById(R.id.btnHapus).performClick();
        ShadowLooper.idleMainLooper();
        // Without the correction, the last sale runs from 12, giving 12 - 2 = 10.
        assertEquals("0 10 7 12 10", kartu(k));
        // The correction row is kept; its Keterangan changes and Koreksi becomes 0.
        assertEquals("~hapuskoreksi|0", satu("SELECT Keterangan||'|'||CAST(Koreksi AS INT) FROM tbkoreksistok WHERE IDExim='K2'"));

        // the card's figure becomes the item's stock
        assertEquals(10, angka("SELECT Stok FROM tbbarang WHERE NamaBarang='Sabun'"), 0);

        // RepairStok (item menu): Beras is stored as 1000 but its history gives 1500 - 250 = 1250
        barang("Beras", "kg", 12000, 1000, 10000);
        // Beras's history is a new entry of 1500 and one sale of 250, so the card gives 1250
        // against the stored 1000.
        koreksi("Beras", "kg", "2026-12-01", "08:00:00", "~n", 1500, "K3");
        jual(3, "2026-12-02", "10:00:00", "Beras", "kg", 250);
        f.getView().findViewById(R.id.imgMoreVert).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.lblSubMenuRepairStok).performClick();
        RepairStok r = buka(main, RepairStok.class);
        ListView rl = r.findViewById(R.id.lstView);
        // Only Beras is listed, because Sabun's stored stock already equals its card after the
        // delete above.
        Tunggu.sampai(() -> rl.getAdapter() != null && rl.getAdapter().getCount() == 1);
        View row = rl.getAdapter().getView(0, null, rl);
        assertEquals("Beras", ((TextView) row.findViewById(R.id.lblNamaBarang)).getText().toString());
        assertEquals("1,000", ((TextView) row.findViewById(R.id.lblStokDari)).getText().toString());
        assertEquals("1,250", ((TextView) row.findViewById(R.id.lblStokTuju)).getText().toString());
        shadowOf(r).clickMenuItem(R.id.mnuRepairStok);
        ListView pilihan = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getListView();
        pilihan.performItemClick(pilihan.getChildAt(0), 0, 0);
        Tunggu.sampai(() -> r.getString(R.string.dialog_repairstok_selesai).equals(ShadowToast.getTextOfLatestToast()));
        // typeof confirms the repair writes Stok as REAL, and the cast shows 1250.
        assertEquals("real 1250", satu("SELECT typeof(Stok)||' '||CAST(Stok AS INT) FROM tbbarang WHERE NamaBarang='Beras'"));
        // the reload after the repair finds nothing left to repair
        Tunggu.sampai(() -> rl.getAdapter().getCount() == 0);
    }

    /**
     * For each row, writes the text of every given id followed by '|', then ends the row with ';'.
     * With only the name id, a row reads "Barang 03|;".
     */
    String daftar(ListView lv, int... ids) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            View v = lv.getAdapter().getView(i, null, lv);
            for (int id : ids) sb.append(((TextView) v.findViewById(id)).getText()).append('|');
            sb.append(';');
        }
        return sb.toString();
    }

    @Test
    public void stokPerCabang() {
        fitur("BRANCH");
        // Rows with no branch give Sabun a card of 9.
        riwayatSabun(9);
        // branch CB1: new there with 4, one sale of 1
        isi("tbkoreksistok", "Tanggal", "2026-12-01", "Waktu", "08:00:00", "Keterangan", "~n", "NamaBarang", "Sabun", "Satuan", "pcs",
                "Stok", 4, "Koreksi", 1, "IDExim", "C1", "KodeCabang", "CB1");
        isi("tbjual", "_no", 9, "Tanggal", "2026-12-06", "Waktu", "09:00:00", "Nama", "Ani", "KodeCabang", "CB1", "IDExim", "J9");
        // Branch CB1's history is a new entry of 4 and a sale of 1, so its stock is 4 - 1 = 3.
        isi("tbjualitem", "_no", 9, "UrutanItem", 1, "NamaBarang", "Sabun", "Qty", 1, "Satuan", "pcs", "QtyK", 1, "SatuanK", "pcs");
        DaftarBarang f = bukaDaftar();
        f.getView().findViewById(R.id.imgMoreVert).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.lblSubMenuLapStokCabang).performClick();
        LapStokCabang sc = buka(main, LapStokCabang.class);
        pilihBarang(sc, "Sabun");
        // The row stored without a branch has an empty user label and 9; CB1 follows with 3.
        assertEquals("|9|;CB1|3|;", daftar(sc.findViewById(R.id.lvLaporan), R.id.lblUsername, R.id.lblQty));
    }

    @Test
    public void laporanKoreksiStok() {
        barang("Sabun", "pcs", 5000, 10, 3000);
        InputBarang in = bukaBarisPertama(bukaDaftar());
        // Changing the stock from 10 to 7 on an existing item is what writes the correction the
        // report lists.
        ketik(in, R.id.txtStok, "7");
        shadowOf(in).clickMenuItem(R.id.mnuOK);
        hasilKe(main, in);
        BottomNavigationView nav = main.findViewById(R.id.navigation);
        nav.setSelectedItemId(R.id.mnuLaporan);
        ShadowLooper.idleMainLooper();
        Laporan lap = null;
        for (Fragment fr : main.getSupportFragmentManager().getFragments()) if (fr instanceof Laporan) lap = (Laporan) fr;
        ListView menu = lap.getView().findViewById(R.id.lstMenuLaporan);
        // Position 4 of the report menu is expected to open LapKoreksiStok.
        menu.performItemClick(menu.getAdapter().getView(4, null, menu), 4, 4);
        LapKoreksiStok lk = buka(main, LapKoreksiStok.class);
        String isi = daftar(lk.findViewById(R.id.lvLaporan), R.id.lblNamaBarang, R.id.lblStok, R.id.lblKeterangan);
        // The first report row reads "name (unit)|stock|" followed by the correction label.
        assertTrue(isi, isi.startsWith("Sabun (pcs)|7|" + lk.getString(R.string.laporan_kartustok_koreksi)));
    }

    @Test
    public void fotoVarianDariPickPics() throws Exception {
        fitur("VARIAN");
        barang("Kaos", "pcs", 50000, 0, 30000);
        // Gives the item an IDFileLokal of "A1"; the saved photo's file name below includes it.
        db().execSQL("UPDATE tbbarang SET _mp_=? WHERE NamaBarang='Kaos'", new Object[]{"{\"IDFileLokal\":\"A1\"}"});
        InputBarang in = bukaBarisPertama(bukaDaftar());
        in.findViewById(R.id.imgVarian).performClick();
        Varian v = bukaUntukHasil(in, Varian.class);
        // the photo tile of the first example colour
        android.view.ViewGroup tile = (android.view.ViewGroup) ((android.view.ViewGroup) v.findViewById(R.id.flowFoto)).getChildAt(0);
        // Granted in advance, so the tile's button goes on to start the picker.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_MEDIA_IMAGES);
        tile.findViewWithTag("fotoVar_btn").performClick();
        // the gallery holds one picture
        java.io.File dir = new java.io.File(RuntimeEnvironment.getApplication().getCacheDir(), "DCIM");
        dir.mkdirs();
        java.io.File foto = new java.io.File(dir, "foto.png");
        try (java.io.FileOutputStream os = new java.io.FileOutputStream(foto)) {
            // Writes a real 80 by 60 PNG, so the picker and the screen have an image file they can
            // decode.
            android.graphics.Bitmap.createBitmap(80, 60, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, os);
        }
        Galeri.berkas = foto;
        // Registers Galeri under MediaStore.AUTHORITY, so media queries made in this process reach
        // it and get the one file written above.
        Robolectric.buildContentProvider(Galeri.class).create(android.provider.MediaStore.AUTHORITY);
        ShadowActivity.IntentForResult ir = shadowOf(v).getNextStartedActivityForResult();
        com.dorvaza.enota.pickpics.PickPics pp = Robolectric.buildActivity(com.dorvaza.enota.pickpics.PickPics.class, salin(ir.intent)).setup().get();
        androidx.recyclerview.widget.RecyclerView grid = pp.findViewById(R.id.rvImage);
        Tunggu.sampai(() -> grid.getAdapter().getItemCount() > 0);
        grid.measure(0, 0);
        grid.layout(0, 0, 1000, 1000);
        // Cleared so the hasilKe below can only answer the request that bukaUntukHasil records for
        // the preview.
        terakhir = null;
        // The last cell of the grid is taken as the picture's cell.
        View sel = grid.getLayoutManager().findViewByPosition(grid.getAdapter().getItemCount() - 1);
        ((com.dorvaza.enota.pickpics.adapters.ImageGridAdapter.ViewHolder2) grid.getChildViewHolder(sel)).getImage().performClick();
        com.dorvaza.enota.pickpics.PreviewImage pv = bukaUntukHasil(pp, com.dorvaza.enota.pickpics.PreviewImage.class);
        shadowOf(pv).clickMenuItem(R.id.mnuOK);
        hasilKe(pp, pv);
        assertTrue(pp.isFinishing());
        // The picker returns the chosen file's path under "datapath".
        assertEquals(foto.getPath(), shadowOf(pp).getResultIntent().getStringExtra("datapath"));
        shadowOf(v).receiveResult(ir.intent, shadowOf(pp).getResultCode(), salin(shadowOf(pp).getResultIntent()));
        ShadowLooper.idleMainLooper();
        // The returned picture is copied under Marketplace with the item's id and the lower-cased
        // colour in its name.
        assertTrue(new java.io.File(v.getExternalFilesDir(null), "Marketplace/temp-A1-hitam.png").exists());
        assertNotNull(((android.widget.ImageView) tile.findViewWithTag("fotoVar_img")).getDrawable());
        // marketplace off: OK on the details saves and closes although the item has a photo id
        v.findViewById(R.id.btnLanjut).performClick();
        VarianDetail vd = Robolectric.buildActivity(VarianDetail.class, salin(shadowOf(v).getNextStartedActivityForResult().intent)).setup().get();
        shadowOf(vd).clickMenuItem(R.id.mnuOK);
        ((android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(vd.isFinishing());
    }

    /** Test stand-in for the device's media store: one picture, whatever is asked. */
    public static class Galeri extends android.content.ContentProvider {
        /**
         * Must be set before any query runs; a null file throws at getPath.
         */
        static java.io.File berkas;

        @Override public boolean onCreate() { return true; }

        @Override
        public Cursor query(android.net.Uri uri, String[] kolom, String sel, String[] args, String urut) {
            // A null projection gets a default set of columns, so callers that ask for no columns
            // still see a path, name, folder and mime type.
            if (kolom == null) kolom = new String[]{"_id", "_data", "_display_name", "bucket_display_name", "bucket_id", "mime_type"};
            android.database.MatrixCursor c = new android.database.MatrixCursor(kolom);
            Object[] baris = new Object[kolom.length];
            for (int i = 0; i < kolom.length; i++) {
                switch (kolom[i]) {
                    case "_data": baris[i] = berkas.getPath(); break;
                    case "_display_name": baris[i] = berkas.getName(); break;
                    case "bucket_display_name": baris[i] = berkas.getParentFile().getName(); break;
                    case "mime_type": baris[i] = "image/png"; break;
                    // Every other column, such as _id or bucket_id, gets 1.
                    default: baris[i] = 1;
                }
            }
            // Each query returns this single row, whatever uri, selection or order it asks for.
            c.addRow(baris);
            return c;
        }

        /**
         * Writes change nothing: insert gives null, and delete and update report 0 rows.
         */
        @Override public String getType(android.net.Uri uri) { return null; }
        @Override public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues v) { return null; }
        @Override public int delete(android.net.Uri uri, String s, String[] a) { return 0; }
        @Override public int update(android.net.Uri uri, android.content.ContentValues v, String s, String[] a) { return 0; }
    }

    // ---- rules ----

    void pilihSatuan(InputItem it, String satuan) {
        it.findViewById(R.id.btnSatuan).performClick();
        ListView kv = org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.lvKonversiSatuan);
        for (int i = 0; i < kv.getAdapter().getCount(); i++) {
            View v = kv.getAdapter().getView(i, null, kv);
            // Matches the key followed by ',' or '}', as the key ends or does not end the entry
            // text; this keeps "box" from also matching a longer name that starts with it.
            if (String.valueOf(kv.getAdapter().getItem(i)).contains("SatuanPilih=" + satuan + ",")
                    || String.valueOf(kv.getAdapter().getItem(i)).contains("SatuanPilih=" + satuan + "}")) {
                kv.performItemClick(v, i, i);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        // Reports the first offered entry, so a failure shows which keys the dialog holds.
        fail("unit " + satuan + " not offered: " + kv.getAdapter().getItem(0));
    }

    String hargaUntuk(InputItem it, String qty) {
        // The quantity field is focused first so the price follows the typed amount; the price
        // text is read after that.
        it.findViewById(R.id.txtQty).requestFocus();
        ketik(it, R.id.txtQty, qty);
        return teks(it, R.id.txtHargaSatuan);
    }

    @Test
    public void aturanHargaGrosirMenurutJumlah() {
        barang("Kopi", "bks", 2500, 100, 2000);
        isi("tbkonversisatuan", "SatuanB", "dus", "QtyK", 20, "SatuanK", "bks");
        isi("tbhargagrosir", "NamaBarang", "Kopi", "Satuan", "bks", "KonversiSatuan", "", "QtyMin", 10, "QtyMax", 49, "HargaSatuan", 2000);
        // The tiers are 10 to 49 at 2000 and 50 to 99 at 1800; 9 and 100 fall outside both and get
        // the item's 2500.
        isi("tbhargagrosir", "NamaBarang", "Kopi", "Satuan", "bks", "KonversiSatuan", "", "QtyMin", 50, "QtyMax", 99, "HargaSatuan", 1800);
        // This tier belongs to the "dus = 20 bks" conversion, so it applies only when the unit is
        // dus.
        isi("tbhargagrosir", "NamaBarang", "Kopi", "Satuan", "bks", "KonversiSatuan", "dus = 20 bks", "QtyMin", 2, "QtyMax", 5, "HargaSatuan", 45000);
        InputItem it = bukaInputItem();
        pilihBarang(it, "Kopi");
        // both ends of a tier count; outside every tier the item's own price comes back
        assertEquals("2,500", hargaUntuk(it, "9"));
        assertEquals("2,000", hargaUntuk(it, "10"));
        assertEquals("2,000", hargaUntuk(it, "49"));
        assertEquals("1,800", hargaUntuk(it, "50"));
        assertEquals("2,500", hargaUntuk(it, "100"));
        // tiers of the other unit apply only to that unit
        hargaUntuk(it, "1");
        pilihSatuan(it, "dus");
        assertEquals("50,000", teks(it, R.id.txtHargaSatuan));
        assertEquals("45,000", hargaUntuk(it, "2"));
        // Six dus lies outside the 2 to 5 tier, so the price returns to 50,000.
        assertEquals("50,000", hargaUntuk(it, "6"));
    }

    @Test
    public void aturanKonversiJumlahDanHarga() {
        barang("Pensil", "pcs", 1000, 50, 700);
        isi("tbkonversisatuan", "SatuanB", "box", "QtyK", 12, "SatuanK", "pcs");
        InputItem it = bukaInputItem();
        pilihBarang(it, "Pensil");
        pilihSatuan(it, "box");
        // A box holds 12 pcs, so its price is 12 × 1000 = 12,000.
        assertEquals("12,000", teks(it, R.id.txtHargaSatuan));
        pilihSatuan(it, "pcs");
        assertEquals("1,000", teks(it, R.id.txtHargaSatuan));
        pilihSatuan(it, "box");
        hargaUntuk(it, "3");
        // OK on the item screen is expected to store the note line right away.
        shadowOf(it).clickMenuItem(R.id.mnuOK);
        // the line keeps the unit taken and its base quantity; stock goes down by the base quantity
        assertEquals("3|box|12000|36|pcs", satu("SELECT CAST(Qty AS INT)||'|'||Satuan||'|'||CAST(HargaSatuan AS INT)||'|'||CAST(QtyK AS INT)||'|'||SatuanK FROM tbjualitem WHERE NamaBarang='Pensil'"));
        // Stock falls by the base quantity: 50 - 36 = 14.
        assertEquals(14, angka("SELECT Stok FROM tbbarang WHERE NamaBarang='Pensil'"), 0);
    }

    @Test
    public void aturanJumlahKartuStok() {
        riwayatSabun(9);
        InputBarang in = bukaBarisPertama(bukaDaftar());
        in.findViewById(R.id.imgKartuStok).performClick();
        LapKartuStok k = bukaUntukHasil(in, LapKartuStok.class);
        // from 3 Dec: opening = 10 - 3 = 7; +5 → 12; corrected to 11; -2 → 9
        pilihTanggal(k, R.id.txtDari, 2026, 12, 3);
        assertEquals("7 12 11 9", kartu(k));
        // The correction shows as -1 because it takes 12 down to 11.
        assertEquals("7|+5|-2|-1|9", k.lblAwal.getText() + "|" + k.lblMasuk.getText() + "|" + k.lblKeluar.getText() + "|"
                + k.lblKoreksi.getText() + "|" + k.lblAkhir.getText());
        // up to 4 Dec only: the later sale drops out of the rows (the stock itself stays as stored)
        pilihTanggal(k, R.id.txtSampai, 2026, 12, 4);
        assertEquals("7 12 11", kartu(k));
        // stored stock equals the card: no repair offered
        assertFalse(shadowOf(k).getOptionsMenu().findItem(R.id.mnuRepairStok).isVisible());
    }

    @Test
    public void aturanRepairStokVarian() {
        fitur("VARIAN");
        // The stored stock of 13 is the sum of this branch's variants, 9 + 4; CB1's Biru is left
        // out.
        barang("Kaos", "pcs", 0, 13, 30000);
        isi("tbbarangvarian", "NamaBarang", "Kaos", "Satuan", "pcs", "_urutvar", 1, "Varian1", "Hitam", "Varian2", "S", "HargaSatuan", 55000, "Stok", 9, "Koreksi", 5);
        isi("tbbarangvarian", "NamaBarang", "Kaos", "Satuan", "pcs", "_urutvar", 2, "Varian1", "Merah", "Varian2", "S", "HargaSatuan", 55000, "Stok", 4, "Koreksi", 4);
        isi("tbbarangvarian", "NamaBarang", "Kaos", "Satuan", "pcs", "_urutvar", 3, "Varian1", "Biru", "Varian2", "S", "Stok", 6, "Koreksi", 6, "KodeCabang", "CB1");
        // A correction of 9 for the item is followed below by a sale of 2 tied to variant 1
        // (Hitam/S).
        koreksi("Kaos", "pcs", "2026-12-01", "08:00:00", "~varian", 9, "V1");
        jual(5, "2026-12-02", "09:00:00", "Kaos", "pcs", 2);
        isi("tbjualitemvarian", "_no", 5, "UrutanItem", 1, "_urutvar", 1, "Varian1", "Hitam", "Varian2", "S", "Qty", 2);
        DaftarBarang f = bukaDaftar();
        f.getView().findViewById(R.id.imgMoreVert).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.lblSubMenuRepairStok).performClick();
        RepairStok r = buka(main, RepairStok.class);
        ListView rl = r.findViewById(R.id.lstView);
        Tunggu.sampai(() -> rl.getAdapter() != null && rl.getAdapter().getCount() == 1);
        // variant total 13 against the history 9 - 2 = 7
        assertEquals("Kaos|13|7|", daftar(rl, R.id.lblNamaBarang, R.id.lblStokDari, R.id.lblStokTuju).replace(";", ""));
        shadowOf(r).clickMenuItem(R.id.mnuRepairStok);
        ListView pilihan = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getListView();
        pilihan.performItemClick(pilihan.getChildAt(0), 0, 0);
        Tunggu.sampai(() -> r.getString(R.string.dialog_repairstok_selesai).equals(ShadowToast.getTextOfLatestToast()));
        // each variant = its correction + movements since: Hitam/S 5 - 2, Merah/S 4, CB1's Biru/S 6;
        // the item is the sum over this device's branch
        assertEquals("Biru/6;Hitam/3;Merah/4;", semua("SELECT Varian1||'/'||CAST(Stok AS INT) FROM tbbarangvarian WHERE NamaBarang='Kaos' ORDER BY Varian1"));
        // After the repair the item holds the sum for its own branch, 3 + 4 = 7.
        assertEquals(7, angka("SELECT Stok FROM tbbarang WHERE NamaBarang='Kaos'"), 0);
        Tunggu.sampai(() -> rl.getAdapter().getCount() == 0);
    }
}

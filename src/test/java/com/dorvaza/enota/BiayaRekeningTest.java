/*
 * Drives the expense list, the transfer list and the shop-accounts screens through Robolectric,
 * and reads the results straight from SQLite through BeliTest's helpers. Each step builds a list
 * activity, clicks its add button or a row, builds the input activity from the intent the list
 * started, types values and presses OK. It then pauses and resumes the list so the list reloads.
 * Filter screens go the other way: their result code and intent are handed back to the list with
 * receiveResult. The list classes keep filters and dirty flags in static fields that outlive a
 * test, so reset() clears them first.
 */
package com.dorvaza.enota;

import static com.dorvaza.enota.BeliTest.angka;
import static com.dorvaza.enota.BeliTest.daftar;
import static com.dorvaza.enota.BeliTest.dariMenuNota;
import static com.dorvaza.enota.BeliTest.db;
import static com.dorvaza.enota.BeliTest.ketik;
import static com.dorvaza.enota.BeliTest.satu;
import static com.dorvaza.enota.BeliTest.teks;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dorvaza.enota.mod.GlobalVars;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Expenses, transfers between accounts and the shop's accounts, from MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class BiayaRekeningTest {

    /**
     * Runs before every test. A filter left in DaftarBiaya's or DaftarTransfer's static fields
     * would otherwise still narrow the list in the next test and break its row counts.
     */
    @Before
    public void reset() {
        DaftarBiaya.isDirty = false;
        DaftarTransfer.isDirty = false;
        RekeningToko.isDirty = false;
        // Also clears MainActivity's static cloud flag and getRekeningKasir, so no test starts
        // with values another test or activity left behind.
        MainActivity.bPernahKonekCLOUD = false;
        MainActivity.getRekeningKasir = "";
        DaftarBiaya.where_namacentang = false;
        DaftarBiaya.where_namabiaya = "";
        DaftarTransfer.where_rekeningasalcentang = false;
        DaftarTransfer.where_rekeningasal = "";
    }

    /**
     * Inserts an account row directly into tbrekeningtoko, bypassing the input screen. SaldoAwal
     * is the opening balance that saldoRekening adds up, and the name is what the spinners and the
     * Catatan column later show.
     */
    static void rekening(String nama, double saldoAwal) {
        ContentValues v = new ContentValues();
        v.put("NamaRek", nama);
        v.put("DetailRek", "");
        v.put("SaldoAwal", saldoAwal);
        v.put("_extra_", "");
        db().insert("tbrekeningtoko", null, v);
    }

    /**
     * Selects the spinner item whose toString equals nilai. If nothing matches, the selection
     * stays as it was. With duplicate items the last match wins, because the loop never stops
     * early.
     */
    static void pilih(Activity a, int id, String nilai) {
        Spinner sp = a.findViewById(id);
        for (int i = 0; i < sp.getCount(); i++)
            if (nilai.equals(sp.getItemAtPosition(i).toString())) sp.setSelection(i);
    }

    /** DaftarBiaya: enter an expense paid from an account, filter, edit it, delete it. */
    @Test
    public void biaya() {
        // The account exists before InputBiaya is built, so pilih can find Bank among cmbVia's
        // items.
        rekening("Bank", 0);
        ActivityController<DaftarBiaya> dc = dariMenuNota(R.id.lblSubMenuBiaya, DaftarBiaya.class);
        DaftarBiaya d = dc.get();
        for (String[] b : new String[][]{{"Listrik", "300000"}, {"Sewa", "1000000"}}) {
            d.findViewById(R.id.fabTambah).performClick();
            // The add button starts InputBiaya. Building the activity from getNextStartedActivity
            // gives it exactly the intent and extras the list sent.
            InputBiaya ib = Robolectric.buildActivity(InputBiaya.class, shadowOf(d).getNextStartedActivity()).setup().get();
            ketik(ib, R.id.txtNamaBiaya, b[0]);
            ketik(ib, R.id.txtTotal, b[1]);
            pilih(ib, R.id.cmbVia, "Bank");
            shadowOf(ib).clickMenuItem(R.id.mnuOK);
            // Pausing and resuming DaftarBiaya makes it show the newly saved row; the count of two
            // checked below depends on this reload.
            dc.pause().resume();
        }
        // The account picked in cmbVia is stored in the expense's Catatan column.
        assertEquals("Bank", satu("SELECT Catatan FROM tbbiaya WHERE NamaBiaya='Listrik'"));
        assertEquals(2, daftar(d).getAdapter().getCount());

        shadowOf(d).clickMenuItem(R.id.mnuFilter);
        Intent fi = shadowOf(d).getNextStartedActivityForResult().intent;
        FilterBiaya f = Robolectric.buildActivity(FilterBiaya.class, fi).setup().get();
        ketik(f, R.id.txtNamaBiaya, "Listrik");
        shadowOf(f).clickMenuItem(R.id.mnuOK);
        // The filter was started for result, so its result is delivered back by hand; after that
        // the list holds only the Listrik row.
        shadowOf(d).receiveResult(fi, shadowOf(f).getResultCode(), shadowOf(f).getResultIntent());
        ListView lst = daftar(d);
        assertEquals(1, lst.getAdapter().getCount());
        assertTrue(teks(lst.getChildAt(0)).contains("Listrik"));

        // Clicking row 0 opens InputBiaya on the existing expense. Only the total changes, and the
        // check below shows the account in Catatan survives the edit.
        shadowOf(lst).performItemClick(0);
        InputBiaya ib = Robolectric.buildActivity(InputBiaya.class, shadowOf(d).getNextStartedActivity()).setup().get();
        ketik(ib, R.id.txtTotal, "350000");
        shadowOf(ib).clickMenuItem(R.id.mnuOK);
        dc.pause().resume();
        assertEquals(350000.0, angka("SELECT Total FROM tbbiaya WHERE NamaBiaya='Listrik'"), 0.001);
        assertEquals("Bank", satu("SELECT Catatan FROM tbbiaya WHERE NamaBiaya='Listrik'"));
        // The edited total of 350000 appears in the row text with its leading digits 350.
        assertTrue(teks(daftar(d).getChildAt(0)).contains("350"));

        lst = daftar(d);
        // The listener is called directly to select row 0; the Delete menu item then acts on it,
        // and the dialog's first item confirms.
        lst.getOnItemLongClickListener().onItemLongClick(lst, lst.getChildAt(0), 0, 0);
        shadowOf(d).clickMenuItem(R.id.mnuHapus);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // The delete completes asynchronously, so the test polls until one row is left. The
        // removed expense is also logged in tbbiayahapus.
        Tunggu.sampai(() -> "1".equals(satu("SELECT COUNT(*) FROM tbbiaya")));
        assertEquals("Sewa", satu("SELECT NamaBiaya FROM tbbiaya"));
        assertEquals("1", satu("SELECT COUNT(*) FROM tbbiayahapus"));
    }

    /** DaftarTransfer (menu entry shown with the shop-accounts feature): transfers between accounts, filtered (FilterTransfer), edited, deleted. */
    @Test
    public void transfer() {
        // Only Bank is inserted; Cashier is still offered by the account spinners below without a
        // tbrekeningtoko row.
        rekening("Bank", 0);
        ActivityController<DaftarTransfer> dc = dariMenuNota(R.id.lblSubMenuTransfer, DaftarTransfer.class);
        DaftarTransfer d = dc.get();
        d.findViewById(R.id.fabTambah).performClick();
        InputTransfer it = Robolectric.buildActivity(InputTransfer.class, shadowOf(d).getNextStartedActivity()).setup().get();
        pilih(it, R.id.cmbRekeningAsal, "Cashier");
        pilih(it, R.id.cmbRekeningTuju, "Bank");
        ketik(it, R.id.txtJumlahTransfer, "200000");
        ketik(it, R.id.txtBiayaTransfer, "6500");
        shadowOf(it).clickMenuItem(R.id.mnuOK);
        // OK must save the transfer and finish InputTransfer.
        assertTrue(it.isFinishing());
        dc.pause().resume();
        assertEquals("Bank", satu("SELECT RekeningTuju FROM tbtransfer WHERE RekeningAsal='Cashier'"));
        // The fee is stored apart from the amount: 6500 in BiayaTransfer, 200000 in
        // JumlahTransfer.
        assertEquals(6500.0, angka("SELECT BiayaTransfer FROM tbtransfer"), 0.001);
        // A second transfer, in the other direction and with no fee, so that filtering on the
        // source account leaves exactly one row.
        d.findViewById(R.id.fabTambah).performClick();
        it = Robolectric.buildActivity(InputTransfer.class, shadowOf(d).getNextStartedActivity()).setup().get();
        pilih(it, R.id.cmbRekeningAsal, "Bank");
        pilih(it, R.id.cmbRekeningTuju, "Cashier");
        ketik(it, R.id.txtJumlahTransfer, "10000");
        shadowOf(it).clickMenuItem(R.id.mnuOK);
        dc.pause().resume();
        assertEquals(2, daftar(d).getAdapter().getCount());

        shadowOf(d).clickMenuItem(R.id.mnuFilter);
        Intent fi = shadowOf(d).getNextStartedActivityForResult().intent;
        FilterTransfer f = Robolectric.buildActivity(FilterTransfer.class, fi).setup().get();
        // FilterTransfer takes the source account as typed text; Cashier matches only the first
        // transfer.
        ketik(f, R.id.txtRekeningAsal, "Cashier");
        shadowOf(f).clickMenuItem(R.id.mnuOK);
        shadowOf(d).receiveResult(fi, shadowOf(f).getResultCode(), shadowOf(f).getResultIntent());
        ListView lst = daftar(d);
        assertEquals(1, lst.getAdapter().getCount());

        shadowOf(lst).performItemClick(0);
        it = Robolectric.buildActivity(InputTransfer.class, shadowOf(d).getNextStartedActivity()).setup().get();
        // The edit screen reopens with the stored destination account already selected in its
        // spinner.
        assertEquals("Bank", ((Spinner) it.findViewById(R.id.cmbRekeningTuju)).getSelectedItem().toString());
        ketik(it, R.id.txtJumlahTransfer, "250000");
        shadowOf(it).clickMenuItem(R.id.mnuOK);
        dc.pause().resume();
        assertEquals(250000.0, angka("SELECT JumlahTransfer FROM tbtransfer WHERE RekeningAsal='Cashier'"), 0.001);
        // The list shows the amount with comma grouping: 250000 appears as 250,000.
        assertTrue(teks(daftar(d).getChildAt(0)).contains("250,000"));

        lst = daftar(d);
        lst.getOnItemLongClickListener().onItemLongClick(lst, lst.getChildAt(0), 0, 0);
        shadowOf(d).clickMenuItem(R.id.mnuHapus);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // Deletion completes asynchronously; the remaining transfer is the one from Bank, and the
        // removed one is logged in tbtransferhapus.
        Tunggu.sampai(() -> "1".equals(satu("SELECT COUNT(*) FROM tbtransfer")));
        assertEquals("Bank", satu("SELECT RekeningAsal FROM tbtransfer"));
        assertEquals("1", satu("SELECT COUNT(*) FROM tbtransferhapus"));
    }

    /** Setting → RekeningToko: add an account, rename it (the name travels), delete it; its transfers and cash report open. */
    @Test
    public void rekeningToko() {
        // Opens MainActivity's setting tab. Idling the looper applies the tab switch before the
        // menu list is read.
        MainActivity ma = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationView) ma.findViewById(R.id.navigation)).setSelectedItemId(R.id.mnuSetting);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ListView menu = ma.findViewById(R.id.lstMenuSetting);
        // A ListView has no child views until it is measured and laid out; performItemClick and
        // getChildAt below need them.
        menu.measure(0, 0);
        menu.layout(0, 0, 1000, 4000);
        // Row 1 of the setting menu opens RekeningToko.
        shadowOf(menu).performItemClick(1);
        ActivityController<RekeningToko> rc = Robolectric.buildActivity(RekeningToko.class, shadowOf(ma).getNextStartedActivity()).setup();
        RekeningToko r = rc.get();

        r.findViewById(R.id.fabTambah).performClick();
        Intent i = shadowOf(r).getNextStartedActivityForResult().intent;
        InputRekeningToko in = Robolectric.buildActivity(InputRekeningToko.class, i).setup().get();
        ketik(in, R.id.txtNamaRek, "Bank");
        ketik(in, R.id.txtSaldoAwal, "1000000");
        shadowOf(in).clickMenuItem(R.id.mnuOK);
        // InputRekeningToko was started for result; its result is handed back so RekeningToko
        // reloads its list.
        shadowOf(r).receiveResult(i, shadowOf(in).getResultCode(), shadowOf(in).getResultIntent());
        assertEquals(1000000.0, angka("SELECT SaldoAwal FROM tbrekeningtoko WHERE NamaRek='Bank'"), 0.001);
        ListView lst = r.findViewById(R.id.lvRek);
        lst.measure(0, 0);
        lst.layout(0, 0, 1000, 4000);
        // Two rows: the Bank account just saved, plus a Cashier row that was never inserted into
        // tbrekeningtoko.
        assertEquals(2, lst.getAdapter().getCount());
        assertTrue(teks(lst.getChildAt(0)).contains("Bank"));

        // an expense and a transfer name the account; the rename reaches them
        db().execSQL("INSERT INTO tbbiaya (Tanggal, Waktu, NamaBiaya, Uraian, Total, Catatan, bUpload, IDExim, KodeCabang, Username, TambahBiayaKodeCabang) "
                + "VALUES ('2026-12-01','10:00:00','Listrik','',300000,'Bank',0,'x1','','','')");
        db().execSQL("INSERT INTO tbtransfer (Tanggal, Waktu, RekeningAsal, RekeningTuju, JumlahTransfer, BiayaTransfer, Catatan, bUpload, IDExim, KodeCabang, Username) "
                + "VALUES ('2026-12-01','10:00:00','Cashier','Bank',50000,0,'',0,'x2','','')");
        // Row 0 is Bank, as asserted above; clicking it opens InputRekeningToko for editing.
        shadowOf(lst).performItemClick(0);
        i = shadowOf(r).getNextStartedActivityForResult().intent;
        in = Robolectric.buildActivity(InputRekeningToko.class, i).setup().get();
        ketik(in, R.id.txtNamaRek, "Bank BCA");
        shadowOf(in).clickMenuItem(R.id.mnuOK);
        shadowOf(r).receiveResult(i, shadowOf(in).getResultCode(), shadowOf(in).getResultIntent());
        // The rename reaches the other tables: tbbiaya.Catatan and tbtransfer.RekeningTuju now
        // hold the new name, and tbubahrekeningtoko logs the old and new names.
        assertEquals("Bank BCA", satu("SELECT Catatan FROM tbbiaya"));
        assertEquals("Bank BCA", satu("SELECT RekeningTuju FROM tbtransfer"));
        assertEquals("1", satu("SELECT COUNT(*) FROM tbubahrekeningtoko WHERE PrevNamaRek='Bank' AND NamaRek='Bank BCA'"));
        // Laying out again with a changed height forces a new layout pass, so row 0 is rebound and
        // shows the new name.
        lst.layout(0, 0, 1000, 4001);
        assertTrue(teks(lst.getChildAt(0)).contains("Bank BCA"));

        // The account screen's Transfer menu opens DaftarTransfer, whose first row already uses
        // the renamed account.
        shadowOf(r).clickMenuItem(R.id.mnuTransfer);
        DaftarTransfer dt = Robolectric.buildActivity(DaftarTransfer.class, shadowOf(r).getNextStartedActivity()).setup().get();
        assertTrue(teks(daftar(dt).getChildAt(0)).contains("Bank BCA"));
        // Cash flow must start LapCash; the test only checks that LapCash can be set up without an
        // error.
        shadowOf(r).clickMenuItem(R.id.mnuArusKas);
        Intent kas = shadowOf(r).getNextStartedActivity();
        assertEquals(LapCash.class.getName(), kas.getComponent().getClassName());
        Robolectric.buildActivity(LapCash.class, kas).setup();

        lst.getOnItemLongClickListener().onItemLongClick(lst, lst.getChildAt(0), 0, 0);
        shadowOf(r).clickMenuItem(R.id.mnuHapus);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // Deleting completes asynchronously. The wait ends when tbubahrekeningtoko has a row with
        // Keterangan '~d' for the name, after which the account row is gone.
        Tunggu.sampai(() -> "1".equals(satu("SELECT COUNT(*) FROM tbubahrekeningtoko WHERE Keterangan='~d' AND NamaRek='Bank BCA'")));
        assertEquals("0", satu("SELECT COUNT(*) FROM tbrekeningtoko WHERE NamaRek='Bank BCA'"));
    }

    /** Rules: an account's balance = opening + sales payments (less change) − purchase payments − expenses ± transfers (fee on the sender). */
    @Test
    public void saldoRekening() {
        // Bank opens at 1000000; Cashier has no row and starts from nothing.
        rekening("Bank", 1000000);
        android.database.sqlite.SQLiteDatabase db = db();
        // Foreign keys are switched off so the payment rows can use _no 1 without any matching
        // sale or purchase.
        db.execSQL("PRAGMA foreign_keys=OFF");
        // A sale payment to Cashier: 100000 paid less 20000 change adds 80000.
        db.execSQL("INSERT INTO tbjualbayar (_no, Bayar, Tanggal, Catatan, Kembali, id_ol) VALUES (1, 100000, '2026-12-01', 'Cashier', 20000, -1)");
        db.execSQL("INSERT INTO tbbelibayar (_no, Bayar, Tanggal, Catatan, Kembali, id_ol) VALUES (1, 30000, '2026-12-01', 'Cashier', 0, -1)");
        db.execSQL("INSERT INTO tbbiaya (Tanggal, Waktu, NamaBiaya, Uraian, Total, Catatan, bUpload, IDExim, KodeCabang, Username, TambahBiayaKodeCabang) "
                + "VALUES ('2026-12-01','10:00:00','Listrik','',300000,'Bank',0,'x1','','','')");
        // A transfer from Bank to Cashier: Bank loses 50000 plus the 5000 fee, while Cashier gains
        // only the 50000.
        db.execSQL("INSERT INTO tbtransfer (Tanggal, Waktu, RekeningAsal, RekeningTuju, JumlahTransfer, BiayaTransfer, Catatan, bUpload, IDExim, KodeCabang, Username) "
                + "VALUES ('2026-12-01','10:00:00','Bank','Cashier',50000,5000,'',0,'x2','','')");
        RekeningToko r = Robolectric.buildActivity(RekeningToko.class).setup().get();
        ListView lst = r.findViewById(R.id.lvRek);
        lst.measure(0, 0);
        lst.layout(0, 0, 1000, 4000);
        // Bank: 1.000.000 − 300.000 − 55.000; Cashier: 80.000 − 30.000 + 50.000
        assertTrue(teks(lst.getChildAt(0)).startsWith("Bank|"));
        assertEquals("645,000", ((TextView) lst.getChildAt(0).findViewById(R.id.curSaldoAkhir)).getText().toString());
        assertTrue(teks(lst.getChildAt(1)).startsWith("Cashier|"));
        assertEquals("100,000", ((TextView) lst.getChildAt(1).findViewById(R.id.curSaldoAkhir)).getText().toString());
        // The total line ends with the sum of both balances: 645000 + 100000 = 745000.
        assertTrue(((TextView) r.findViewById(R.id.lblTotal)).getText().toString().endsWith("745,000"));
    }
}

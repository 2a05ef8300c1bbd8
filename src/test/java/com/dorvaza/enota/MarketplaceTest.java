/*
 * Drives the app's marketplace features end to end under Robolectric, against the in-process
 * CloudServer and MarketplaceServer, which the tests seed and then inspect. Each test seeds
 * orders, products or categories into MarketplaceServer and starts MainActivity through
 * mulaiDenganMarketplace with the feature on. It then walks the screens by clicks, building each
 * started intent by hand from the shadow and passing results back with receiveResult. Finally it
 * checks both the local SQLite tables and the state MarketplaceServer recorded. The item helpers
 * share the fields ib, keBarang and keMP, so bukaBarang must run before keMarketplace, and both
 * before simpanBarang.
 */
package com.dorvaza.enota;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.dorvaza.enota.mod.DBHelper;
import com.dorvaza.enota.mod.GlobalVars;
import com.dorvaza.enota.mod.Utils;
import com.dorvaza.enota.stubs.CloudServer;
import com.dorvaza.enota.stubs.MarketplaceServer;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Marketplace (Tokopedia) orders, notes, airway bills, labels and stock through the cloud replacement. */
@RunWith(RobolectricTestRunner.class)
public class MarketplaceTest {
    /**
     * Account e-mail saved into the app's settings and used as the key under which
     * MarketplaceServer keeps this shop's orders, stock and products.
     */
    static final String EMAIL = "toko@mail.example";
    /**
     * Today's date as yyyy-MM-dd, with Locale.US keeping the digits ASCII; the orders below append
     * a time such as T10:00:00Z, so their timestamps fall on the day the test runs.
     */
    static final String HARI_INI = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());

    /**
     * Static fields outlive a single test, so every global the flows change is set back here
     * before the next test runs.
     */
    @Before
    public void setUp() {
        // start returns the cloud server's base URL, which the app is pointed at before any
        // activity is built.
        GlobalVars.urlCloud = CloudServer.start();
        // Both servers keep shops, orders and products from earlier tests unless they are cleared
        // here.
        CloudServer.reset();
        MarketplaceServer.reset();
        // The database name that DBHelper opens in every helper below, the same one the activities
        // use.
        GlobalVars.DBNAME = "dbenota";
        GlobalVars.LOGIN_PIN = false;
        // Empty username and branch code; the stock test later sets a username to reach the branch
        // choice.
        GlobalVars.SETTING_USERNAME = "";
        GlobalVars.SETTING_KODECABANG = "";
        // MP_Aktif is a '|'-delimited list of active platforms, checked with contains("|Toped|");
        // clearing it means no platform starts out connected.
        GlobalVars.MP_Aktif.clear();
        GlobalVars.MP_StokDariKodeCabang = "";
        GlobalVars.SETTINGLAIN_FITURMARKETPLACE = false;
        // The stock test waits for strKodeCabang to become PUSAT, so a branch code left over from
        // another test would let that wait pass early.
        MainActivity.strKodeCabang = "";
        MainActivity.sAdaKonekCloud_TipeLangganan = "";
        Marketplace_CetakLabel.bTEKANCETAK = false;
        // Row positions and the label list held statically by the order list fragment are reset so
        // that no selection carries over between tests.
        Marketplace_ListPesanan_Fragment.positionBikinNota = -1;
        Marketplace_ListPesanan_Fragment.positionHapusNota = -1;
        Marketplace_ListPesanan_Fragment.arrInvCetakLabelSekaligus.clear();
        Marketplace_Kategori.sJSONInduk_Toped = ""; // the category tree is cached per shop's platform
        InputBarang.foto_mp = ""; // a photo list reloaded in the listing form waits there for the item's next save
    }

    // ---------------------------------------------------------------- helpers

    private SQLiteDatabase db(Activity a) {
        // A new DBHelper on the app's own database name and version for each query, so the test
        // reads the same file the activities write.
        return new DBHelper(a, GlobalVars.DBNAME, null, GlobalVars.DBVERSION).getWritableDatabase();
    }

    private long angka(Activity a, String sql, String... args) {
        // Returns the first column of the first row as a long. It serves both counts and single
        // values such as Stok or Qty. A COUNT always yields a row, but a value query matching no
        // row makes longForQuery throw instead of returning 0.
        return DatabaseUtils.longForQuery(db(a), sql, args);
    }

    /**
     * Controller of the second, restarted MainActivity built by mulaiDenganMarketplace.
     */
    private ActivityController<MainActivity> cma;

    /** First start, then the feature switched on as Lokalisasi saves it, e-mail and password set, and a restart. */
    private MainActivity mulaiDenganMarketplace() {
        // The first start creates the database and the stored settings that the lines below read
        // and extend.
        MainActivity ma = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Appends the feature tag wrapped in '|' to the existing SettingLain string, so that the
        // restart below shows the Marketplace tab.
        Utils.SimpanSetting(ma, "SettingLain", Utils.BacaSetting(ma, "SettingLain") + "|" + GlobalVars.TAG_SETTINGLAIN_FITURMARKETPLACE + "|");
        Utils.SimpanSetting(ma, "Email", EMAIL);
        // EMAIL matches the key of the shop each test seeds in MarketplaceServer before calling
        // this.
        Utils.SimpanSetting(ma, "Passwd", "rahasia");
        // a product listed on Tokopedia as product 5001, 10 in stock
        db(ma).execSQL("INSERT INTO tbbarang VALUES('Kaos','', 'pcs', 50000, '', 10, '', '', '', 30000, '', ?)",
                new Object[]{"{\"IDFileLokal\":\"f1\",\"Toped\":{\"IDProduk\":5001,\"Varian\":[]}}"});
        // The restart reads the settings just saved, which the first instance loaded before they
        // were written.
        cma = Robolectric.buildActivity(MainActivity.class).setup();
        // Runs the work the new activity posted on startup before the activity is handed back.
        ShadowLooper.idleMainLooper();
        return cma.get();
    }

    /** MainActivity → Marketplace tab → Tokopedia row; returns the order list it opens. */
    private ActivityController<Marketplace_ListPesanan> bukaPesanan(MainActivity ma) {
        // The Marketplace item is visible only with the feature tag that mulaiDenganMarketplace
        // added.
        BottomNavigationView nav = ma.findViewById(R.id.navigation);
        assertTrue(nav.getMenu().findItem(R.id.mnuMarketplace).isVisible());
        // Opening the tab starts the platform status check whose outcome the wait below watches
        // for: the platform in MP_Aktif and a Status row with value P.
        ma.findViewById(R.id.mnuMarketplace).performClick();
        ShadowLooper.idleMainLooper();
        // the status check marks the shop as active
        Tunggu.sampai(() -> GlobalVars.MP_Aktif.contains("|" + GlobalVars.MP_Toped + "|")
                && angka(ma, "SELECT COUNT(*) FROM tbmarketplace WHERE Platform='Toped' AND mKey='Status' AND mValue='P'") == 1);
        // Row 0 of the marketplace menu is the Tokopedia entry; row 1 is Shopee, as the
        // registration test uses it.
        ListView lst = ma.findViewById(R.id.lstMenuMarketplace);
        lst.performItemClick(lst.getAdapter().getView(0, null, lst), 0, 0);
        // With the shop active, the row starts the order list directly, as a plain start rather
        // than the registration form.
        Intent i = shadowOf(ma).getNextStartedActivity();
        assertEquals(Marketplace_ListPesanan.class.getName(), i.getComponent().getClassName());
        // The list is built from the captured intent, so it gets whatever extras the menu row put
        // on it.
        return Robolectric.buildActivity(Marketplace_ListPesanan.class, i).setup();
    }

    /** Selects a stage tab and waits for its fragment's rows. */
    private ListView tab(Marketplace_ListPesanan lp, int pos, int rows) {
        // Tabs by position as the tests read them: 0 new, 1 ready to ship, 2 being shipped, 4
        // finished, 5 cancelled.
        TabLayout tabs = lp.findViewById(R.id.tabOrderan);
        // TabLayout treats select() on the tab already shown as a reselection only, so in that
        // case the current fragment is kept and simply waited on.
        if (tabs.getSelectedTabPosition() != pos) tabs.getTabAt(pos).select();
        // The fragment is swapped in and fills its list later, so the wait needs the fragment's
        // view and an adapter holding exactly the expected number of rows; rows 0 confirms that a
        // stage is empty.
        Tunggu.sampai(() -> {
            Fragment f = lp.getSupportFragmentManager().findFragmentById(R.id.frameOrderan);
            if (f == null || f.getView() == null) return false;
            ListView lv = f.getView().findViewById(R.id.lvOrderan);
            return lv.getAdapter() != null && lv.getAdapter().getCount() == rows;
        });
        // Looked up again after the wait because the lambda cannot hand the list back.
        return lp.getSupportFragmentManager().findFragmentById(R.id.frameOrderan).getView().findViewById(R.id.lvOrderan);
    }

    // ---------------------------------------------------------------- jobs

    @Test
    public void marketplaceTersembunyiTanpaFitur() {
        // With no feature tag saved, a plain first start must hide the Marketplace item.
        MainActivity ma = Robolectric.buildActivity(MainActivity.class).setup().get();
        BottomNavigationView nav = ma.findViewById(R.id.navigation);
        assertFalse(nav.getMenu().findItem(R.id.mnuMarketplace).isVisible());
    }

    /**
     * A new order is accepted into a note, shipped with a scanned airway bill, and ends in the
     * being-shipped tab.
     */
    @Test
    public void pesananDiterimaJadiNotaLaluDikirimDenganResi() {
        // Approved before the app starts, so the first status check already finds the shop active.
        MarketplaceServer.approveToped(EMAIL, "tokoku");
        // Order 77 for 2 of product 5001 at 50000 each; 5001 is the IDProduk in the Kaos row's
        // _mp_ JSON.
        MarketplaceServer.addOrder(EMAIL, 77, "INV/1", HARI_INI + "T10:00:00Z", "Budi", "0811-1001", "Jl. Mawar 1", 4, new Object[]{5001L, "Kaos Tokopedia", 2, 50000});
        MainActivity ma = mulaiDenganMarketplace();
        Marketplace_ListPesanan lp = bukaPesanan(ma).get();

        // new orders: accept
        ListView lv = tab(lp, 0, 1);
        // Row 0 is built through the adapter to reach its accept button.
        View row = lv.getAdapter().getView(0, null, lv);
        row.findViewById(R.id.btnTerimaPesanan).performClick();
        // MarketplaceServer moves order 77 to 400 on acceptance; the note is expected to exist by
        // the time it has.
        Tunggu.sampai(() -> MarketplaceServer.shops.get(EMAIL).orders.get(77L).status == 400);
        // the note: invoice number, 2 × 50000, stock 10 → 8
        assertEquals(1, angka(lp, "SELECT COUNT(*) FROM tbjual WHERE NoNota='INV/1' AND Total=100000 AND Nama='Tokopedia'"));
        // The order names the product "Kaos Tokopedia", yet the line is stored under the local
        // name Kaos, found through product id 5001.
        assertEquals(2, angka(lp, "SELECT Qty FROM tbjualitem WHERE NamaBarang='Kaos'"));
        assertEquals(8, angka(lp, "SELECT Stok FROM tbbarang WHERE NamaBarang='Kaos'"));

        // ready to ship: the row opens its note, and the airway bill is entered
        ListView kirim = tab(lp, 1, 1);
        View r2 = kirim.getAdapter().getView(0, null, kirim);
        // The note icon starts InputNota as a plain start, and that start is taken off the queue
        // before the ship button starts its own.
        r2.findViewById(R.id.imgENota).performClick();
        Intent keNota = shadowOf(lp).getNextStartedActivity();
        assertEquals(InputNota.class.getName(), keNota.getComponent().getClassName());
        // Shipping is started for result. Robolectric records such a start in both queues, so the
        // extra getNextStartedActivity removes the duplicate from the plain queue.
        r2.findViewById(R.id.btnKirimPesanan).performClick();
        Intent keResi = shadowOf(lp).getNextStartedActivityForResult().intent;
        shadowOf(lp).getNextStartedActivity();
        assertEquals(Marketplace_InputResi.class.getName(), keResi.getComponent().getClassName());
        Marketplace_InputResi ir = Robolectric.buildActivity(Marketplace_InputResi.class, keResi).setup().get();
        // the airway bill is scanned
        shadowOf(ir.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        ir.findViewById(R.id.imgBarcode).performClick();
        Intent keScan = shadowOf(ir).getNextStartedActivityForResult().intent;
        assertEquals(BarcodeCaptureActivity.class.getName(), keScan.getComponent().getClassName());
        // A hand-built Barcode whose rawValue is returned under the "Barcode" extra; the screen
        // copies it into the airway bill field.
        com.google.android.gms.vision.barcode.Barcode bc = new com.google.android.gms.vision.barcode.Barcode();
        bc.rawValue = "JP1234567890";
        shadowOf(ir).receiveResult(keScan, com.google.android.gms.common.api.CommonStatusCodes.SUCCESS, new Intent().putExtra("Barcode", bc));
        assertEquals("JP1234567890", ((EditText) ir.findViewById(R.id.txtNoResi)).getText().toString());
        // Confirming sends the bill to MarketplaceServer and finishes the screen; order 77 then
        // holds status 500 and that bill.
        ir.findViewById(R.id.btnKonfirmasi).performClick();
        Tunggu.sampai(ir::isFinishing);
        assertEquals(500, MarketplaceServer.shops.get(EMAIL).orders.get(77L).status);
        assertEquals("JP1234567890", MarketplaceServer.shops.get(EMAIL).orders.get(77L).awb);
        // The list learns of the shipment only through this result, after which the order shows in
        // tab 2.
        shadowOf(lp).receiveResult(keResi, Activity.RESULT_OK, shadowOf(ir).getResultIntent());
        ShadowLooper.idleMainLooper();
        // now in the "being shipped" tab, not cancelled
        tab(lp, 2, 1);
        // Tab 5 must hold no rows.
        tab(lp, 5, 0);
    }

    /**
     * Dialogs are shown from posted work, so the looper is idled before the latest dialog is read.
     */
    private Dialog dialogBaru() {
        ShadowLooper.idleMainLooper();
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Clicks row pos of the lvLainnya choice list in dialog d, passing pos as both position and
     * id, then idles so that a following dialog appears.
     */
    private void pilih(Dialog d, int pos) {
        ListView lv = d.findViewById(R.id.lvLainnya);
        lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, pos);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Printing a label makes the note. A cancellation that the platform refuses keeps the note,
     * while one it accepts removes the note and restores the stock.
     */
    @Test
    public void labelDicetakLaluPesananDibatalkanMenghapusNota() {
        MarketplaceServer.approveToped(EMAIL, "tokoku");
        // an order listed first without products cannot be read; it is left out of the rows
        MarketplaceServer.addOrder(EMAIL, 76, "INV/0", HARI_INI + "T08:00:00Z", "Rina", "0811-1000", "Jl. Kenanga 3", 4);
        // Given the same status as order 78, so a ready tab with a single row shows that order 76
        // was dropped rather than placed elsewhere.
        MarketplaceServer.setStatus(EMAIL, 76, 400, false);
        MarketplaceServer.addOrder(EMAIL, 78, "INV/2", HARI_INI + "T09:00:00Z", "Sari", "0811-1002", "Jl. Melati 2", 4, new Object[]{5001L, "Kaos", 3, 50000});
        MarketplaceServer.setStatus(EMAIL, 78, 400, false); // accepted earlier on the platform
        MainActivity ma = mulaiDenganMarketplace();
        ActivityController<Marketplace_ListPesanan> clp = bukaPesanan(ma);
        Marketplace_ListPesanan lp = clp.get();

        // ready to ship → the order's detail
        ListView lv = tab(lp, 1, 1);
        // Tapping the row itself, not one of its buttons, starts the order's detail for result.
        lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
        Intent keDetail = shadowOf(lp).getNextStartedActivityForResult().intent;
        shadowOf(lp).getNextStartedActivity();
        // Paused while the detail is in front and resumed once the detail's result has been
        // delivered below.
        clp.pause();
        Marketplace_DetailPesanan dp = Robolectric.buildActivity(Marketplace_DetailPesanan.class, keDetail).setup().get();
        // The detail fetches the order from MarketplaceServer, so its invoice field stays empty
        // until the fetch ends.
        Tunggu.sampai(() -> ((TextView) dp.findViewById(R.id.txtNoInvoice)).getText().toString().equals("INV/2"));
        assertEquals("0811-1002", ((TextView) dp.findViewById(R.id.txtTeleponPenerima)).getText().toString());

        // ⋯ → print label: the note is made, the label comes from the platform and is printed
        dp.findViewById(R.id.btnExtra).performClick();
        // Choice 0 of the ⋯ dialog prints the label.
        pilih(dialogBaru(), 0);
        // The label screen starts only after the note is made and the label fetched, so the wait
        // peeks without removing the start from the queue.
        Tunggu.sampai(() -> shadowOf(dp).peekNextStartedActivity() != null);
        Intent keLabel = shadowOf(dp).getNextStartedActivity();
        assertEquals(Marketplace_CetakLabel.class.getName(), keLabel.getComponent().getClassName());
        // The label arrives as HTML in the _html extra and includes the invoice number.
        assertTrue(keLabel.getStringExtra("_html").contains("INV/2"));
        Marketplace_CetakLabel cl = Robolectric.buildActivity(Marketplace_CetakLabel.class, keLabel).setup().get();
        // Printing adds "CetakLabel":1 to the note's _mp_ JSON; the note made before it already
        // took 3 from stock: 10 − 3 = 7.
        cl.findViewById(R.id.btnCetak).performClick();
        assertTrue(DatabaseUtils.stringForQuery(db(cl), "SELECT _mp_ FROM tbjual WHERE NoNota='INV/2'", null).contains("\"CetakLabel\":1"));
        assertEquals(7, angka(cl, "SELECT Stok FROM tbbarang WHERE NamaBarang='Kaos'"));

        // ⋯ → cancel the order, reason typed: while the order was picked up meanwhile, the platform refuses and the note stays
        MarketplaceServer.setStatus(EMAIL, 78, 450, false);
        tolak(dp);
        // The refusal is read from the latest toast; ShadowToast gives null when no toast was
        // shown, hence String.valueOf.
        Tunggu.sampai(() -> String.valueOf(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()).startsWith("Error"));
        assertFalse(dp.isFinishing());
        assertEquals(1, angka(dp, "SELECT COUNT(*) FROM tbjual WHERE NoNota='INV/2'"));
        // once more on a ready order: the platform rejects it and the note goes, stock back
        MarketplaceServer.setStatus(EMAIL, 78, 400, false);
        tolak(dp);
        Tunggu.sampai(dp::isFinishing);
        // MarketplaceServer records 10 for the order it rejected.
        assertEquals(10, MarketplaceServer.shops.get(EMAIL).orders.get(78L).status);
        assertEquals(0, angka(dp, "SELECT COUNT(*) FROM tbjual WHERE NoNota='INV/2'"));
        // Removing the note gives back the 3 it had taken: 7 + 3 = 10.
        assertEquals(10, angka(dp, "SELECT Stok FROM tbbarang WHERE NamaBarang='Kaos'"));
        // The detail's result reaches the list before it resumes, so the refresh moves the order
        // into tab 5.
        shadowOf(lp).receiveResult(keDetail, Activity.RESULT_OK, shadowOf(dp).getResultIntent());
        clp.resume();
        ShadowLooper.idleMainLooper();
        tab(lp, 5, 1);
    }

    /** The order's ⋯ → cancel → other reason, typed, sent. */
    private void tolak(Marketplace_DetailPesanan dp) {
        dp.findViewById(R.id.btnExtra).performClick();
        pilih(dialogBaru(), 1);
        pilih(dialogBaru(), 4);
        Dialog alasan = dialogBaru();
        ((EditText) alasan.findViewById(R.id.txtIsiAlasan)).setText("Barang rusak");
        // Sends the typed reason with the cancellation; the caller sets the order's status on
        // MarketplaceServer beforehand, and that status decides whether the cancellation is
        // refused.
        alasan.findViewById(R.id.btnTolakPesanan).performClick();
    }

    /**
     * A stock edit is queued, sent once on the next resume and not again, and a branch is then
     * chosen for sending stock.
     */
    @Test
    public void stokDiubahDikirimSekaliSaatKembaliKeAwal() {
        MarketplaceServer.approveToped(EMAIL, "tokoku");
        MainActivity first = mulaiDenganMarketplace();
        // A further MainActivity is built on the same stored settings and data; its controller
        // drives the pause and resume cycles below.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity ma = c.get();
        ShadowLooper.idleMainLooper();

        // Items → Kaos → stock 15 → OK
        ma.findViewById(R.id.mnuItem).performClick();
        ShadowLooper.idleMainLooper();
        // Only Kaos exists in this test, hence one row.
        ListView lst = ma.findViewById(R.id.lstDaftar);
        Tunggu.sampai(() -> lst.getAdapter() != null && lst.getAdapter().getCount() == 1);
        lst.performItemClick(lst.getAdapter().getView(0, null, lst), 0, 0);
        Intent keBarang = shadowOf(ma).getNextStartedActivityForResult().intent;
        InputBarang ib = Robolectric.buildActivity(InputBarang.class, keBarang).setup().get();
        ((EditText) ib.findViewById(R.id.txtStok)).setText("15");
        shadowOf(ib).clickMenuItem(R.id.mnuOK);
        ShadowLooper.idleMainLooper();
        shadowOf(ma).receiveResult(keBarang, Activity.RESULT_OK, shadowOf(ib).getResultIntent());
        ShadowLooper.idleMainLooper();
        assertEquals(15, angka(ma, "SELECT Stok FROM tbbarang WHERE NamaBarang='Kaos'"));
        // Saving the item queued exactly one marketplace stock update alongside the new Stok of
        // 15.
        assertEquals(1, angka(ma, "SELECT COUNT(*) FROM tbupdatestokmp"));

        // back in front: the queue is sent and emptied
        c.pause().resume();
        Tunggu.sampai(() -> Double.valueOf(15).equals(MarketplaceServer.shops.get(EMAIL).stok.get("5001"))
                && angka(ma, "SELECT COUNT(*) FROM tbupdatestokmp") == 0);
        // sent once: a later resume sends nothing again
        MarketplaceServer.shops.get(EMAIL).stok.put("5001", 14.0);
        c.pause().resume();
        ShadowLooper.idleMainLooper();
        // A fixed pause between two idles gives any background send time to finish; no condition
        // can be waited on when nothing is expected to change.
        try { Thread.sleep(500); } catch (InterruptedException e) { }
        ShadowLooper.idleMainLooper();
        assertEquals(14.0, MarketplaceServer.shops.get(EMAIL).stok.get("5001"), 0);

        // a user of a shop with one branch: the Marketplace tab asks which branch's stock to send; that branch is chosen
        CloudServer.shop(EMAIL, true).branches.put("PUSAT", new String[]{"PUSAT", "Toko Pusat", "", "", ""});
        Utils.SimpanSetting(ma, "Username", "kasir1");
        c.pause().resume();
        Tunggu.sampai(() -> MainActivity.strKodeCabang.equals("PUSAT"));
        ma.findViewById(R.id.mnuMarketplace).performClick();
        ShadowLooper.idleMainLooper();
        Dialog d = ShadowDialog.getLatestDialog();
        android.widget.Spinner cmb = d.findViewById(R.id.cmbKodeCabang);
        // Position 1 is asserted to be PUSAT, so the spinner holds one entry ahead of the branch.
        cmb.setSelection(1);
        assertEquals("PUSAT", cmb.getSelectedItem());
        // Saving sends the chosen branch to MarketplaceServer, whose kodeCabang field is waited
        // on.
        d.findViewById(R.id.btnSimpan).performClick();
        Tunggu.sampai(() -> MarketplaceServer.shops.get(EMAIL).kodeCabang.equals("PUSAT"));
    }

    /**
     * A new Tokopedia shop is registered, its approval is seen on the next visit, and Shopee is
     * authorised through its link back.
     */
    @Test
    public void tokoTokopediaDidaftarkanDanShopeeDiotorisasi() {
        // No shop was approved beforehand, yet the status check still writes a Status row for
        // Toped, and that row is what the wait watches for.
        MainActivity ma = mulaiDenganMarketplace();
        ma.findViewById(R.id.mnuMarketplace).performClick();
        ShadowLooper.idleMainLooper();
        Tunggu.sampai(() -> angka(ma, "SELECT COUNT(*) FROM tbmarketplace WHERE Platform='Toped' AND mKey='Status'") == 1);
        ListView lst = ma.findViewById(R.id.lstMenuMarketplace);

        // Tokopedia: not yet registered → the registration form sends the shop's domain
        lst.performItemClick(lst.getAdapter().getView(0, null, lst), 0, 0);
        // Unregistered, the row starts the registration form for result instead of the order list.
        Intent keRegis = shadowOf(ma).getNextStartedActivityForResult().intent;
        shadowOf(ma).getNextStartedActivity();
        assertEquals(Marketplace_Regis_Toped.class.getName(), keRegis.getComponent().getClassName());
        Marketplace_Regis_Toped rt = Robolectric.buildActivity(Marketplace_Regis_Toped.class, keRegis).setup().get();
        ((EditText) rt.findViewById(R.id.txtDomainToko)).setText("tokoku");
        // The domain goes to MarketplaceServer, which sets topedStatus to U; the form returns U in
        // _status and saves the domain as ShopName.
        rt.findViewById(R.id.btnKirim).performClick();
        Tunggu.sampai(rt::isFinishing);
        assertEquals("U", MarketplaceServer.shops.get(EMAIL).topedStatus);
        assertEquals("U", shadowOf(rt).getResultIntent().getStringExtra("_status"));
        assertEquals(1, angka(ma, "SELECT COUNT(*) FROM tbmarketplace WHERE Platform='Toped' AND mKey='ShopName' AND mValue='tokoku'"));
        shadowOf(ma).receiveResult(keRegis, Activity.RESULT_OK, shadowOf(rt).getResultIntent());
        // A status of U does not make the platform active.
        assertFalse(GlobalVars.MP_Aktif.contains("|Toped|"));

        // once Tokopedia approves it, the next visit shows it connected and opens its orders
        MarketplaceServer.approveToped(EMAIL, "tokoku");
        // Leaving the tab and coming back repeats the status check, which now sees the approval
        // and stores Status P.
        ma.findViewById(R.id.mnuNota).performClick();
        ma.findViewById(R.id.mnuMarketplace).performClick();
        ShadowLooper.idleMainLooper();
        Tunggu.sampai(() -> GlobalVars.MP_Aktif.contains("|Toped|"));
        assertEquals(1, angka(ma, "SELECT COUNT(*) FROM tbmarketplace WHERE Platform='Toped' AND mKey='Status' AND mValue='P'"));

        // Shopee: the authorisation page opens in the browser; its link back makes Shopee active
        ListView lst2 = ma.findViewById(R.id.lstMenuMarketplace);
        // Row 1 of the marketplace menu is Shopee.
        lst2.performItemClick(lst2.getAdapter().getView(1, null, lst2), 1, 1);
        Intent keShopee = shadowOf(ma).getNextStartedActivity();
        assertEquals(Marketplace_Regis_Shopee.class.getName(), keShopee.getComponent().getClassName());
        ActivityController<Marketplace_Regis_Shopee> crs = Robolectric.buildActivity(Marketplace_Regis_Shopee.class, keShopee).setup();
        // Starting opens the authorisation page as an ACTION_VIEW intent whose URL carries the
        // account e-mail as its Email query parameter.
        crs.get().findViewById(R.id.btnMulai).performClick();
        Intent browser = shadowOf(crs.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(EMAIL, browser.getData().getQueryParameter("Email"));
        // MarketplaceServer authorises shop 9001 and returns the link that would bring the browser
        // back to the app.
        String balik = MarketplaceServer.authorizeShopee(EMAIL, "9001");
        Intent link = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(balik));
        // the link reaches this screen through the manifest's filter
        assertEquals(Marketplace_Regis_Shopee.class.getName(), ma.getPackageManager()
                .resolveActivity(link.setPackage(ma.getPackageName()), 0).activityInfo.name);
        // newIntent delivers the link to the running screen. It stores ShopID 9001, adds Shopee to
        // MP_Aktif and starts the order list with _platform set.
        crs.newIntent(link);
        assertEquals(1, angka(ma, "SELECT COUNT(*) FROM tbmarketplace WHERE Platform='Shopee' AND mKey='ShopID' AND mValue='9001'"));
        assertTrue(GlobalVars.MP_Aktif.contains("|Shopee|"));
        Intent keList = shadowOf(crs.get()).getNextStartedActivity();
        assertEquals(Marketplace_ListPesanan.class.getName(), keList.getComponent().getClassName());
        assertEquals(GlobalVars.MP_Shopee, keList.getStringExtra("_platform"));
    }

    /**
     * A buyer's cancellation removes a note on the next sync, and a finished order gets a note
     * paid in full.
     */
    @Test
    public void pesananBatalDariPembeliMenghapusNotaDanPesananSelesaiDilunasi() {
        MarketplaceServer.approveToped(EMAIL, "tokoku");
        MarketplaceServer.addOrder(EMAIL, 80, "INV/4", HARI_INI + "T08:00:00Z", "Ani", "0811-1004", "Jl. Kenanga 4", 4, new Object[]{5001L, "Kaos", 1, 50000});
        // INV/4 is one Kaos at 50000; INV/5 is four at 45000, so its note is expected to total 4 ×
        // 45000 = 180000.
        MarketplaceServer.addOrder(EMAIL, 81, "INV/5", HARI_INI + "T08:30:00Z", "Dedi", "0811-1005", "Jl. Dahlia 5", 4, new Object[]{5001L, "Kaos", 4, 45000});
        MainActivity ma = mulaiDenganMarketplace();
        ActivityController<Marketplace_ListPesanan> clp = bukaPesanan(ma);
        // Both orders are new, so tab 0 shows two rows; row 0 is INV/4, the order that accepting
        // moves to 400.
        ListView lv = tab(clp.get(), 0, 2);
        lv.getAdapter().getView(0, null, lv).findViewById(R.id.btnTerimaPesanan).performClick();
        Tunggu.sampai(() -> MarketplaceServer.shops.get(EMAIL).orders.get(80L).status == 400);
        // Accepting INV/4 wrote its note and took one from stock: 10 − 1 = 9.
        assertEquals(9, angka(ma, "SELECT Stok FROM tbbarang WHERE NamaBarang='Kaos'"));
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS); // the accepted row slides out
        // The list is closed completely, so the next visit builds a new one that fetches the
        // changed orders.
        clp.pause().stop().destroy();

        // the buyer cancels INV/4; INV/5 is delivered, finished and its funds released
        MarketplaceServer.setStatus(EMAIL, 80, 15, false);
        MarketplaceServer.setStatus(EMAIL, 81, 700, true);
        Marketplace_ListPesanan lp = bukaPesanan(ma).get();
        // Reopening the list removes the cancelled order's note and gives back its unit: 9 + 1 =
        // 10.
        Tunggu.sampai(() -> angka(ma, "SELECT COUNT(*) FROM tbjual WHERE NoNota='INV/4'") == 0);
        assertEquals(10, angka(ma, "SELECT Stok FROM tbbarang WHERE NamaBarang='Kaos'"));
        tab(lp, 5, 1);

        // finished: the note is made and paid in full from the released funds
        tab(lp, 4, 1);
        // Waited for after the finished tab shows the order. Bayar equals Total at 180000, and the
        // four units leave stock: 10 − 4 = 6.
        Tunggu.sampai(() -> angka(ma, "SELECT COUNT(*) FROM tbjual WHERE NoNota='INV/5' AND Bayar=Total AND Total=180000") == 1);
        assertEquals(6, angka(ma, "SELECT Stok FROM tbbarang WHERE NamaBarang='Kaos'"));
        // The payment rows joined to the note through _no sum to the full 180000.
        assertEquals(180000, angka(ma, "SELECT SUM(b.Bayar) FROM tbjualbayar b, tbjual j WHERE b._no=j._no AND j.NoNota='INV/5'"));
    }

    /**
     * A new item is listed with weight, category and photo, and a later price edit is sent to the
     * listing.
     */
    @Test
    public void barangDidaftarkanKeTokopediaDariInputBarang() throws Exception {
        MarketplaceServer.approveToped(EMAIL, "tokoku");
        MarketplaceServer.addKategori(EMAIL, "1", "Fashion", "");
        // Two levels: Topi (11) under Fashion (1), where Fashion's empty parent makes it a root.
        MarketplaceServer.addKategori(EMAIL, "11", "Topi", "1");
        MainActivity ma = mulaiDenganMarketplace();

        // Items → Topi → ☰ Marketplace
        Marketplace_InputBarang mib = bukaInputBarangMP(ma);
        ((EditText) mib.findViewById(R.id.txtNamaProduk)).setText("Topi Keren");
        ((EditText) mib.findViewById(R.id.txtDeskripsiProduk)).setText("Topi katun");

        // shipping details: weight
        mib.findViewById(R.id.txtDetailKirim).performClick();
        // The weight form is started for result, and its OK result carries the weight back into
        // the listing form.
        Intent keKirim = shadowOf(mib).getNextStartedActivityForResult().intent;
        shadowOf(mib).getNextStartedActivity();
        Marketplace_InputBarang_DetailKirim dk = Robolectric.buildActivity(Marketplace_InputBarang_DetailKirim.class, keKirim).setup().get();
        ((EditText) dk.findViewById(R.id.txtBerat)).setText("200");
        shadowOf(dk).clickMenuItem(R.id.mnuOK);
        shadowOf(mib).receiveResult(keKirim, Activity.RESULT_OK, shadowOf(dk).getResultIntent());

        // category: Fashion › Topi, from the platform's tree
        mib.findViewById(R.id.txtNamaKategori_Toped).performClick();
        Intent keKat = shadowOf(mib).getNextStartedActivityForResult().intent;
        shadowOf(mib).getNextStartedActivity();
        Marketplace_Kategori kt = Robolectric.buildActivity(Marketplace_Kategori.class, keKat).setup().get();
        // Each level is shown in a fragment that is replaced after a click. The loop therefore
        // waits for a one-row list with the expected name, clicks it, then advances the looper 200
        // ms for the next level.
        for (String nama : new String[]{"Fashion", "Topi"}) {
            Tunggu.sampai(() -> {
                Fragment f = kt.getSupportFragmentManager().findFragmentById(R.id.frameKategori);
                if (f == null || f.getView() == null) return false;
                ListView lk = f.getView().findViewById(R.id.lvKategori);
                return lk.getAdapter() != null && lk.getAdapter().getCount() == 1
                        && ((TextView) lk.getAdapter().getView(0, null, lk).findViewById(R.id.lblNamaKategori)).getText().toString().equals(nama);
            });
            ListView lk = kt.getSupportFragmentManager().findFragmentById(R.id.frameKategori).getView().findViewById(R.id.lvKategori);
            lk.performItemClick(lk.getAdapter().getView(0, null, lk), 0, 0);
            ShadowLooper.idleMainLooper(200, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
        // Picking the leaf finishes the category screen with its id in _idkategori.
        assertTrue(kt.isFinishing());
        assertEquals("11", shadowOf(kt).getResultIntent().getStringExtra("_idkategori"));
        shadowOf(mib).receiveResult(keKat, Activity.RESULT_OK, shadowOf(kt).getResultIntent());

        // a photo from the picker
        java.io.File foto = fotoPng(mib);
        mib.findViewById(R.id.frameTambahFoto).performClick();
        Intent kePick = shadowOf(mib).getNextStartedActivityForResult().intent;
        assertEquals(com.dorvaza.enota.pickpics.PickPics.class.getName(), kePick.getComponent().getClassName());
        java.util.ArrayList<String> dipilih = new java.util.ArrayList<>();
        dipilih.add(foto.getPath());
        shadowOf(mib).receiveResult(kePick, Activity.RESULT_OK, new Intent().putStringArrayListExtra("selectedImages", dipilih));

        // OK: the photo is uploaded and the product created on the platform; the item keeps its id
        shadowOf(mib).clickMenuItem(R.id.mnuOK);
        Tunggu.sampai(mib::isFinishing);
        MarketplaceServer.MpShop toko = MarketplaceServer.shops.get(EMAIL);
        // MarketplaceServer created exactly one product, and its stored record holds the name and
        // the uploaded file named 0.png.
        assertEquals(1, toko.products.size());
        long id = toko.products.keySet().iterator().next();
        assertTrue(toko.products.get(id).contains("Topi Keren"));
        assertEquals(1, toko.fotoUpload.size());
        assertTrue(toko.products.get(id).contains("0.png"));
        // Stock 6 and price 25000 come from the Topi row that bukaInputBarangMP inserted.
        assertEquals(6.0, toko.stok.get("" + id), 0);
        assertEquals(25000.0, toko.harga.get("" + id), 0);
        // The listing form's result reaches the item form before that form's OK, so the saved _mp_
        // JSON carries the new product id.
        simpanBarang(ma, mib);
        assertTrue(DatabaseUtils.stringForQuery(db(ma), "SELECT _mp_ FROM tbbarang WHERE NamaBarang='Topi'", null)
                .contains("\"IDProduk\":" + id));

        // the item's price changed to 30000, then its listing form opened again: the photo loads back from the platform
        ((EditText) bukaBarang(ma, "Topi").findViewById(R.id.txtHargaSatuan)).setText("30000");
        // null skips the listing-form result, so only the item form's own save runs.
        simpanBarang(ma, null);
        Marketplace_InputBarang ubah = keMarketplace(bukaBarang(ma, "Topi"));
        View flow = ubah.findViewById(R.id.flowFoto);
        // The photo comes back from the platform later; the view tagged img appears once it has.
        Tunggu.sampai(() -> flow.findViewWithTag("img") != null);
        assertEquals(android.graphics.Color.RED, warnaGambar(flow.findViewWithTag("img")));
        // The product-link click only captures the intent for the shop's product list, which is
        // opened after the form has closed.
        ubah.findViewById(R.id.txtLinkProduk_Toped).performClick();
        Intent keList = shadowOf(ubah).getNextStartedActivityForResult().intent;
        shadowOf(ubah).getNextStartedActivity();
        // OK sends the edited listing, now priced at 30000, to MarketplaceServer.
        shadowOf(ubah).clickMenuItem(R.id.mnuOK);
        Tunggu.sampai(ubah::isFinishing);

        // the shop's products on Tokopedia: this one as it was sent, with its photo and the new price
        Marketplace_ListProduct lp = Robolectric.buildActivity(Marketplace_ListProduct.class, keList).setup().get();
        ListView lv = lp.findViewById(R.id.lvProduk);
        Tunggu.sampai(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == 1);
        View r = lv.getAdapter().getView(0, null, lv);
        assertEquals("Topi katun", ((TextView) r.findViewById(R.id.lblDeskripsiProduk)).getText().toString());
        assertEquals(android.graphics.Color.RED, warnaGambar(r.findViewById(R.id.imgThumbnail)));
        // lblStringJSON holds the product as the platform returned it, and the weight, category
        // path and price are read from it.
        org.json.JSONObject p = new org.json.JSONObject(((TextView) r.findViewById(R.id.lblStringJSON)).getText().toString());
        assertEquals(200, p.getJSONObject("weight").getInt("value"));
        assertEquals("[{\"id\":1,\"name\":\"Fashion\"},{\"id\":11,\"name\":\"Topi\"}]", p.getJSONArray("categoryTree").toString());
        assertEquals(30000, p.getJSONObject("price").getDouble("value"), 0);
    }

    /**
     * The pickup request path: the button on a ready row, its confirmation, and the resulting
     * note.
     */
    @Test
    public void kurirDimintaMenjemputPesanan() {
        MarketplaceServer.approveToped(EMAIL, "tokoku");
        // The last number before the products is 10 here, against 4 in the other orders; with it
        // the ready row shows the pickup button.
        MarketplaceServer.addOrder(EMAIL, 90, "INV/9", HARI_INI + "T07:00:00Z", "Eko", "0811-1009", "Jl. Anggrek 9", 10, new Object[]{5001L, "Kaos", 1, 50000});
        MarketplaceServer.setStatus(EMAIL, 90, 400, false);
        MainActivity ma = mulaiDenganMarketplace();
        Marketplace_ListPesanan lp = bukaPesanan(ma).get();

        // a courier that picks up: the row offers pickup; asking for it makes the note and moves the order on
        ListView lv = tab(lp, 1, 1);
        View row = lv.getAdapter().getView(0, null, lv);
        assertEquals(View.VISIBLE, row.findViewById(R.id.btnRequestPickup).getVisibility());
        row.findViewById(R.id.btnRequestPickup).performClick();
        // The confirm dialog's button sends the request; MarketplaceServer then holds status 450,
        // and a note for INV/9 exists.
        dialogBaru().findViewById(R.id.btnRequestPickUp).performClick();
        Tunggu.sampai(() -> MarketplaceServer.shops.get(EMAIL).orders.get(90L).status == 450);
        assertEquals(1, angka(lp, "SELECT COUNT(*) FROM tbjual WHERE NoNota='INV/9'"));
        // Advancing a second lets the row leaving the ready tab finish before tab 2 is read.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        tab(lp, 2, 1);
    }

    /**
     * Linking an item to an existing listing copies its stock, price, wholesale tiers and photo.
     */
    @Test
    public void barangDitautkanKeProdukTokopediaYangSudahAda() throws Exception {
        MarketplaceServer.approveToped(EMAIL, "tokoku");
        // Product 3001 at 27000 with 9 in stock, category 11, a red photo and two wholesale tiers
        // whose first value is the minimum quantity, as QtyMin 10 at 25000 shows below.
        MarketplaceServer.addProduct(EMAIL, 3001, "Topi Pantai", "Topi lebar", 27000, 9, "11", "Topi",
                png(android.graphics.Color.RED),
                new double[]{5, 9, 26000}, new double[]{10, 100, 25000});
        MainActivity ma = mulaiDenganMarketplace();
        Marketplace_InputBarang mib = bukaInputBarangMP(ma);

        // link: the shop's products on Tokopedia, one picked fills the form; OK pressed before its photo has loaded
        tautkan(mib);
        assertEquals("Topi Pantai", ((EditText) mib.findViewById(R.id.txtNamaProduk)).getText().toString());
        // OK is pressed before the photo has loaded, so the saved _mp_ ends up with an empty Foto
        // array.
        shadowOf(mib).clickMenuItem(R.id.mnuOK);
        Tunggu.sampai(mib::isFinishing);
        simpanBarang(ma, mib);
        SQLiteDatabase d = db(ma);
        String sql = "SELECT _mp_ FROM tbbarang WHERE NamaBarang='Topi'";
        assertTrue(DatabaseUtils.stringForQuery(d, sql, null).contains("\"IDProduk\":3001"));
        assertEquals(0, new org.json.JSONObject(DatabaseUtils.stringForQuery(d, sql, null)).getJSONArray("Foto").length());
        // Linking records a single listing on MarketplaceServer.
        assertEquals(1, MarketplaceServer.shops.get(EMAIL).listing.size());
        // the item takes the listing's stock and price
        assertEquals(9, angka(ma, "SELECT Stok FROM tbbarang WHERE NamaBarang='Topi'"));
        assertEquals(27000, angka(ma, "SELECT HargaSatuan FROM tbbarang WHERE NamaBarang='Topi'"));
        assertEquals(9.0, MarketplaceServer.shops.get(EMAIL).stok.get("3001"), 0);
        // and its wholesale tiers, which the platform keeps as sent back
        assertEquals(2, angka(ma, "SELECT COUNT(*) FROM tbhargagrosir WHERE NamaBarang='Topi'"));
        assertEquals(25000, angka(ma, "SELECT HargaSatuan FROM tbhargagrosir WHERE NamaBarang='Topi' AND QtyMin=10"));
        // MarketplaceServer still holds both tiers after the item is saved.
        assertEquals(2, MarketplaceServer.shops.get(EMAIL).listing.get(3001L).grosir.size());

        // the item saved with no photos: the listing form loads them again from the platform, which kept its photo
        Marketplace_InputBarang ubah = keMarketplace(bukaBarang(ma, "Topi"));
        View flow = ubah.findViewById(R.id.flowFoto);
        Tunggu.sampai(() -> flow.findViewWithTag("img") != null);
        assertEquals(android.graphics.Color.RED, warnaGambar(flow.findViewWithTag("img")));
        // The URL stored for the item's first photo equals listing 3001's first photo.
        assertEquals(MarketplaceServer.shops.get(EMAIL).listing.get(3001L).foto.get(0), new org.json.JSONObject(DatabaseUtils.stringForQuery(d,
                sql, null)).getJSONArray("Foto").getJSONObject(0).getString("OriginalURL"));

        // a buyer orders it: the order's detail shows the product's photo
        MarketplaceServer.addOrder(EMAIL, 92, "INV/11", HARI_INI + "T12:00:00Z", "Sari", "0811-1011", "Jl. Melati 11", 4,
                new Object[]{3001L, "Topi Pantai", 1, 27000});
        // warnaFotoPesanan reads tab 0 with one row, so order 92 must be the only new order.
        assertEquals(android.graphics.Color.RED, warnaFotoPesanan(ma, "INV/11"));
        // and the shop's product list still offers it
        tautkan(ubah);
    }

    /**
     * An item is linked to a product with variants; a variant photo whose URL and file are gone is
     * fetched again.
     */
    @Test
    public void barangDitautkanKeProdukTokopediaBervarian() throws Exception {
        MarketplaceServer.approveToped(EMAIL, "tokoku");
        MarketplaceServer.addProduct(EMAIL, 3002, "Topi Warna", "Topi katun", 30000, 9, "11", "Topi",
                png(android.graphics.Color.RED));
        byte[] biru = png(android.graphics.Color.BLUE);
        // Two children on the levels Warna and Ukuran: 4001 Biru/S at 30000 with 4 in stock, and
        // 4002 Biru/M at 31000 with 5.
        MarketplaceServer.addVarian(EMAIL, 3002, new String[]{"Warna", "Ukuran"}, 4001, new String[]{"Biru", "S"}, 30000, 4, biru);
        MarketplaceServer.addVarian(EMAIL, 3002, new String[]{"Warna", "Ukuran"}, 4002, new String[]{"Biru", "M"}, 31000, 5, biru);
        // a child whose options match none of the levels: skipped, the others still saved
        MarketplaceServer.addVarian(EMAIL, 3002, new String[]{}, 4003, new String[]{}, 32000, 6, biru);
        MainActivity ma = mulaiDenganMarketplace();
        Marketplace_InputBarang mib = bukaInputBarangMP(ma);

        // linked: the product's variants and their photo come from the platform
        tautkan(mib);
        // Waits for the background work that linking started, such as fetching the variant photo.
        Tunggu.tugasSelesai();

        // saved: the item's variant rows carry the platform's stock and prices, Toped.Varian the children's ids,
        // Varian.Foto the variant photo's URL
        shadowOf(mib).clickMenuItem(R.id.mnuOK);
        Tunggu.sampai(mib::isFinishing);
        simpanBarang(ma, mib);
        SQLiteDatabase d = db(ma);
        // Ordered by Varian2, so M sorts before S. Each value joins Varian1, Varian2, price and
        // stock with commas, and 4003 must not appear.
        assertEquals("Biru,M,31000,5;Biru,S,30000,4", DatabaseUtils.stringForQuery(d, "SELECT GROUP_CONCAT(v, ';') FROM (SELECT Varian1||','||Varian2"
                + "||','||CAST(HargaSatuan AS INT)||','||CAST(Stok AS INT) v FROM tbbarangvarian WHERE NamaBarang='Topi' ORDER BY Varian2)", null));
        org.json.JSONObject mp = new org.json.JSONObject(DatabaseUtils.stringForQuery(d, "SELECT _mp_ FROM tbbarang WHERE NamaBarang='Topi'", null));
        org.json.JSONArray anak = mp.getJSONObject("Toped").getJSONArray("Varian");
        // Toped.Varian keeps the children in the order 4001, then 4002.
        assertEquals(4001, anak.getJSONObject(0).getLong("IDChildren"));
        assertEquals(4002, anak.getJSONObject(1).getLong("IDChildren"));
        org.json.JSONObject fotoVarian = mp.getJSONObject("Varian").getJSONArray("Foto").getJSONObject(0);
        assertEquals(MarketplaceServer.shops.get(EMAIL).listing.get(3002L).anak.get(0).foto, fotoVarian.getString("OriginalURL"));

        // its variant photo's URL lost and no file kept: Varian asks the platform and shows the photo
        fotoVarian.put("OriginalURL", "");
        d.execSQL("UPDATE tbbarang SET _mp_=? WHERE NamaBarang='Topi'", new Object[]{mp.toString()});
        // Empties the app's marketplace folder under its external files dir, so the photo can only
        // come from the platform.
        for (java.io.File f : new java.io.File(ma.getExternalFilesDir(null), GlobalVars.strMarketplace).listFiles()) f.delete();
        Marketplace_InputBarang ubah = keMarketplace(bukaBarang(ma, "Topi"));
        ubah.findViewById(R.id.txtVarian).performClick();
        Varian v = Robolectric.buildActivity(Varian.class, shadowOf(ubah).getNextStartedActivityForResult().intent).setup().get();
        // The variant photo view is tagged fotoVar_img, and its drawable becomes a BitmapDrawable
        // once loaded.
        View img = v.findViewById(R.id.flowFoto).findViewWithTag("fotoVar_img");
        Tunggu.sampai(() -> ((android.widget.ImageView) img).getDrawable() instanceof android.graphics.drawable.BitmapDrawable);
        assertEquals(android.graphics.Color.BLUE, warnaGambar(img));

        // the photo re-downloaded (long press): the variant lists keep "+ Tambah" and their values, so Lanjut goes on
        img.performLongClick();
        shadowOf((android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        v.findViewById(R.id.btnLanjut).performClick();
        // Lanjut must still start the variant detail after the photo is fetched again; a null
        // start fails with the message given.
        assertNotNull("no variant detail opened", shadowOf(v).getNextStartedActivityForResult());
    }

    /** The listing form's product link → the shop's products on Tokopedia (one): it is picked and handed back to the form. */
    private void tautkan(Marketplace_InputBarang mib) {
        mib.findViewById(R.id.txtLinkProduk_Toped).performClick();
        Intent keList = shadowOf(mib).getNextStartedActivityForResult().intent;
        shadowOf(mib).getNextStartedActivity();
        Marketplace_ListProduct lp = Robolectric.buildActivity(Marketplace_ListProduct.class, keList).setup().get();
        ListView lv = lp.findViewById(R.id.lvProduk);
        // The product list is filled from MarketplaceServer later, and each caller has exactly one
        // product listed.
        Tunggu.sampai(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == 1);
        // Picking the product finishes the list with the product in its result, which is then
        // passed to the form.
        lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
        assertTrue(lp.isFinishing());
        shadowOf(mib).receiveResult(keList, Activity.RESULT_OK, shadowOf(lp).getResultIntent());
    }

    /** Items → Topi (6 in stock, 25000) → ☰ Marketplace: the listing form. */
    private Marketplace_InputBarang bukaInputBarangMP(MainActivity ma) {
        // The last value, which holds _mp_ in the Kaos row, is empty here, so Topi starts out
        // unlinked.
        db(ma).execSQL("INSERT INTO tbbarang VALUES('Topi','', 'pcs', 25000, '', 6, '', '', '', 15000, '', '')");
        // Granted up front for the listing form's photo and video picking.
        shadowOf(ma.getApplication()).grantPermissions(android.Manifest.permission.READ_MEDIA_IMAGES);
        return keMarketplace(bukaBarang(ma, "Topi"));
    }

    /**
     * State shared by the item helpers: bukaBarang sets ib and keBarang, keMarketplace sets keMP,
     * and simpanBarang reads all three.
     */
    private InputBarang ib;
    private Intent keBarang, keMP;

    /** Items → the named item (of two): its form (ib, opened by keBarang). */
    private InputBarang bukaBarang(MainActivity ma, String nama) {
        ma.findViewById(R.id.mnuItem).performClick();
        ShadowLooper.idleMainLooper();
        ListView lst = ma.findViewById(R.id.lstDaftar);
        // Kaos and Topi are the only items, so the list must hold two rows before it is searched.
        Tunggu.sampai(() -> lst.getAdapter() != null && lst.getAdapter().getCount() == 2);
        int pos = 0;
        while (!((TextView) lst.getAdapter().getView(pos, null, lst).findViewById(R.id.lblNamaBarang)).getText().toString().equals(nama)) pos++;
        lst.performItemClick(lst.getAdapter().getView(pos, null, lst), pos, pos);
        keBarang = shadowOf(ma).getNextStartedActivityForResult().intent;
        shadowOf(ma).getNextStartedActivity();
        // Assigns ib as well as returning it, for simpanBarang.
        return ib = Robolectric.buildActivity(InputBarang.class, keBarang).setup().get();
    }

    /** The item's form → ☰ Marketplace: the listing form (opened by keMP). */
    private Marketplace_InputBarang keMarketplace(InputBarang barang) {
        // The item form's Marketplace menu starts the listing form for result, and keMP keeps that
        // intent.
        shadowOf(barang).clickMenuItem(R.id.mnuMarketplace);
        keMP = shadowOf(barang).getNextStartedActivityForResult().intent;
        shadowOf(barang).getNextStartedActivity();
        return Robolectric.buildActivity(Marketplace_InputBarang.class, keMP).setup().get();
    }

    /** The listing form's result into the item's form (if given), then OK there and its result into the list. */
    private void simpanBarang(MainActivity ma, Marketplace_InputBarang mib) {
        // The listing result goes into the item form first, so the item's own OK saves it along
        // with the item.
        if (mib != null) shadowOf(ib).receiveResult(keMP, Activity.RESULT_OK, shadowOf(mib).getResultIntent());
        shadowOf(ib).clickMenuItem(R.id.mnuOK);
        ShadowLooper.idleMainLooper();
        // The item form's result goes back to MainActivity, which refreshes its list.
        shadowOf(ma).receiveResult(keBarang, Activity.RESULT_OK, shadowOf(ib).getResultIntent());
        ShadowLooper.idleMainLooper();
    }

    /** The colour at the middle of the picture an ImageView shows (0: none). */
    private static int warnaGambar(View v) {
        // Reads the middle pixel, which is (40, 30) for the 80×60 pictures from png. Any drawable
        // other than a BitmapDrawable fails the cast.
        android.graphics.Bitmap b = ((android.graphics.drawable.BitmapDrawable) ((android.widget.ImageView) v).getDrawable()).getBitmap();
        return b == null ? 0 : b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
    }

    /** A photo of one colour as PNG bytes. */
    private static byte[] png(int warna) {
        // eraseColor gives every pixel the same colour, so warnaGambar reads it back unchanged
        // after PNG encoding; PNG is lossless and ignores the quality value.
        android.graphics.Bitmap b = android.graphics.Bitmap.createBitmap(80, 60, android.graphics.Bitmap.Config.ARGB_8888);
        b.eraseColor(warna);
        java.io.ByteArrayOutputStream os = new java.io.ByteArrayOutputStream();
        b.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, os);
        return os.toByteArray();
    }

    /** A red photo as a PNG file in the given context's cache, as the picker hands it over. */
    private static java.io.File fotoPng(android.content.Context a) {
        // The fixed name topi.png means a second call overwrites the first file.
        java.io.File foto = new java.io.File(a.getCacheDir(), "topi.png");
        try {
            java.nio.file.Files.write(foto.toPath(), png(android.graphics.Color.RED));
        } catch (java.io.IOException e) {
            // Wrapped unchecked, so callers need not declare IOException.
            throw new RuntimeException(e);
        }
        return foto;
    }

    /**
     * A category is picked through the search screen, and the choice passes back through the
     * category screen into the form.
     */
    @Test
    public void kategoriDicariLewatMenuCari() {
        MarketplaceServer.approveToped(EMAIL, "tokoku");
        MarketplaceServer.addKategori(EMAIL, "1", "Fashion", "");
        MarketplaceServer.addKategori(EMAIL, "11", "Topi", "1");
        MarketplaceServer.addKategori(EMAIL, "12", "Kaos", "1");
        MarketplaceServer.addKategori(EMAIL, "2", "Olahraga", "");
        // Two roots with children; "topi" matches Topi under Fashion and Topi Renang under
        // Olahraga, but not Kaos.
        MarketplaceServer.addKategori(EMAIL, "21", "Topi Renang", "2");
        Marketplace_InputBarang mib = bukaInputBarangMP(mulaiDenganMarketplace());

        // category → the tree loads, then its search menu
        mib.findViewById(R.id.txtNamaKategori_Toped).performClick();
        Intent keKat = shadowOf(mib).getNextStartedActivityForResult().intent;
        shadowOf(mib).getNextStartedActivity();
        Marketplace_Kategori kt = Robolectric.buildActivity(Marketplace_Kategori.class, keKat).setup().get();
        // sJSONInduk_Toped fills once the tree is fetched; setUp empties it, so an earlier test's
        // tree cannot satisfy this wait.
        Tunggu.sampai(() -> !Marketplace_Kategori.sJSONInduk_Toped.isEmpty());
        ShadowLooper.idleMainLooper();
        // The search menu starts the search screen for result.
        shadowOf(kt).clickMenuItem(R.id.mnuCari);
        Intent keCari = shadowOf(kt).getNextStartedActivityForResult().intent;
        assertEquals(Marketplace_Kategori_Cari.class.getName(), keCari.getComponent().getClassName());
        Marketplace_Kategori_Cari kc = Robolectric.buildActivity(Marketplace_Kategori_Cari.class, keCari).setup().get();

        // "topi" typed and searched: the two leaves that match, with their paths
        EditText q = kc.getSupportActionBar().getCustomView().findViewById(R.id.search_query);
        q.setText("topi");
        // The search runs on the IME search action.
        q.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
        ListView lv = kc.findViewById(R.id.lvKategori);
        Tunggu.sampai(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == 2);
        View r = lv.getAdapter().getView(1, null, lv);
        assertEquals("Olahraga > Topi Renang", ((TextView) r.findViewById(R.id.lblTreeString)).getText().toString());
        // Row 1 is Topi Renang, shown with its path Olahraga > Topi Renang; picking it finishes
        // the search screen.
        lv.performItemClick(r, 1, 1);
        assertTrue(kc.isFinishing());

        // the pick goes back through the category screen into the form
        shadowOf(kt).receiveResult(keCari, Activity.RESULT_OK, shadowOf(kc).getResultIntent());
        assertTrue(kt.isFinishing());
        shadowOf(mib).receiveResult(keKat, Activity.RESULT_OK, shadowOf(kt).getResultIntent());
        assertEquals("Topi Renang", ((TextView) mib.findViewById(R.id.txtNamaKategori_Toped)).getText().toString());
        assertEquals("21", ((TextView) mib.findViewById(R.id.txtIDKategori_Toped)).getText().toString());
        // The parent field holds JSON containing the chosen leaf's parent name.
        assertTrue(((TextView) mib.findViewById(R.id.txtIndukKategori_Toped)).getText().toString().contains("\"Nama\":\"Olahraga\""));
    }

    /**
     * An item with variants, a video and a photo is listed, each child with its own stock and
     * price; an order for one child then shows the product photo.
     */
    @Test
    public void barangBervarianDenganVideoDidaftarkan() throws Exception {
        MarketplaceServer.approveToped(EMAIL, "tokoku");
        MarketplaceServer.addKategori(EMAIL, "11", "Topi", "");
        MainActivity ma = mulaiDenganMarketplace();
        // Switches the variant feature on in the same way as the marketplace feature, before the
        // forms that use it are opened.
        Utils.SimpanSetting(ma, "SettingLain", Utils.BacaSetting(ma, "SettingLain") + "|" + GlobalVars.TAG_SETTINGLAIN_FITURVARIAN + "|");
        Marketplace_InputBarang mib = bukaInputBarangMP(ma);
        ((EditText) mib.findViewById(R.id.txtNamaProduk)).setText("Topi Warna");
        ((EditText) mib.findViewById(R.id.txtDeskripsiProduk)).setText("Topi katun");
        mib.findViewById(R.id.txtDetailKirim).performClick();
        Intent keKirim = shadowOf(mib).getNextStartedActivityForResult().intent;
        Marketplace_InputBarang_DetailKirim dk = Robolectric.buildActivity(Marketplace_InputBarang_DetailKirim.class, keKirim).setup().get();
        ((EditText) dk.findViewById(R.id.txtBerat)).setText("200");
        shadowOf(dk).clickMenuItem(R.id.mnuOK);
        shadowOf(mib).receiveResult(keKirim, Activity.RESULT_OK, shadowOf(dk).getResultIntent());
        mib.findViewById(R.id.txtNamaKategori_Toped).performClick();
        Intent keKat = shadowOf(mib).getNextStartedActivityForResult().intent;
        Marketplace_Kategori kt = Robolectric.buildActivity(Marketplace_Kategori.class, keKat).setup().get();
        Tunggu.sampai(() -> {
            Fragment f = kt.getSupportFragmentManager().findFragmentById(R.id.frameKategori);
            // A single root, Topi, with no parent, so the list has one row and that row is already
            // a leaf.
            return f != null && f.getView() != null && ((ListView) f.getView().findViewById(R.id.lvKategori)).getCount() == 1;
        });
        ListView lk = kt.getSupportFragmentManager().findFragmentById(R.id.frameKategori).getView().findViewById(R.id.lvKategori);
        lk.performItemClick(lk.getAdapter().getView(0, null, lk), 0, 0);
        shadowOf(mib).receiveResult(keKat, Activity.RESULT_OK, shadowOf(kt).getResultIntent());

        // variants: the example colours and sizes; Hitam/S 3 at 26000, Putih/M 2 at 27000
        mib.findViewById(R.id.txtVarian).performClick();
        Intent keVarian = shadowOf(mib).getNextStartedActivityForResult().intent;
        assertEquals(Varian.class.getName(), keVarian.getComponent().getClassName());
        Varian v = Robolectric.buildActivity(Varian.class, keVarian).setup().get();
        // Lanjut with the example values untouched goes on to a detail row for every combination.
        v.findViewById(R.id.btnLanjut).performClick();
        Intent keDetail = shadowOf(v).getNextStartedActivityForResult().intent;
        VarianDetail vd = Robolectric.buildActivity(VarianDetail.class, keDetail).setup().get();
        androidx.recyclerview.widget.RecyclerView rv = vd.findViewById(R.id.rv);
        // Measured and laid out by hand to 1000×5000, so findViewByPosition returns rows for
        // positions 1 and 6.
        rv.measure(0, 0);
        rv.layout(0, 0, 1000, 5000);
        // Each entry is {row position, price, stock}: row 1 gets 26000 and 3, row 6 gets 27000 and
        // 2, the rows the comment above names Hitam/S and Putih/M.
        for (int[] b : new int[][]{{1, 26000, 3}, {6, 27000, 2}}) {
            View row = rv.getLayoutManager().findViewByPosition(b[0]);
            EditText h = row.findViewById(R.id.txtHargaSatuan), st = row.findViewById(R.id.txtStok);
            // Focus moves into each field before typing, and away to mainLayout at the end, as a
            // user's taps would before OK.
            h.requestFocus();
            h.setText("" + b[1]);
            st.requestFocus();
            st.setText("" + b[2]);
        }
        vd.findViewById(R.id.mainLayout).requestFocus();
        shadowOf(vd).clickMenuItem(R.id.mnuOK);
        ((android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The detail's result goes to Varian, and Varian's to the listing form, each with the
        // result code its screen set.
        shadowOf(v).receiveResult(keDetail, shadowOf(vd).getResultCode(), shadowOf(vd).getResultIntent());
        shadowOf(mib).receiveResult(keVarian, shadowOf(v).getResultCode(), shadowOf(v).getResultIntent());
        assertTrue(((TextView) mib.findViewById(R.id.txtVarian)).getText().toString().startsWith("Hitam, Putih"));

        // a video from the gallery, seen in its preview and taken
        java.io.File video = new java.io.File(new java.io.File(mib.getCacheDir(), "Movies"), "topi.mp4");
        video.getParentFile().mkdirs();
        java.nio.file.Files.write(video.toPath(), new byte[]{0, 0, 0, 24});
        // BarangTest.Galeri serves this file and is registered under MediaStore's authority, so
        // the picker's media query reaches it.
        BarangTest.Galeri.berkas = video;
        Robolectric.buildContentProvider(BarangTest.Galeri.class).create(android.provider.MediaStore.AUTHORITY);
        mib.findViewById(R.id.frameTambahVideo).performClick();
        Intent kePick = shadowOf(mib).getNextStartedActivityForResult().intent;
        com.dorvaza.enota.pickpics.PickPics pp = Robolectric.buildActivity(com.dorvaza.enota.pickpics.PickPics.class, kePick).setup().get();
        androidx.recyclerview.widget.RecyclerView grid = pp.findViewById(R.id.rvImage);
        Tunggu.sampai(() -> grid.getAdapter().getItemCount() > 0);
        grid.measure(0, 0);
        grid.layout(0, 0, 1000, 1000);
        // The last grid cell is taken as the video.
        View sel = grid.getLayoutManager().findViewByPosition(grid.getAdapter().getItemCount() - 1);
        ((com.dorvaza.enota.pickpics.adapters.ImageGridAdapter.ViewHolder2) grid.getChildViewHolder(sel)).getImage().performClick();
        Intent kePreview = shadowOf(pp).getNextStartedActivityForResult().intent;
        assertEquals(com.dorvaza.enota.pickpics.PreviewVideo.class.getName(), kePreview.getComponent().getClassName());
        com.dorvaza.enota.pickpics.PreviewVideo pv = Robolectric.buildActivity(com.dorvaza.enota.pickpics.PreviewVideo.class, kePreview).setup().get();
        // Play is pressed in the preview before OK takes the video.
        pv.findViewById(R.id.btnPlay).performClick();
        shadowOf(pv).clickMenuItem(R.id.mnuOK);
        shadowOf(pp).receiveResult(kePreview, Activity.RESULT_OK, shadowOf(pv).getResultIntent());
        assertTrue(pp.isFinishing());
        shadowOf(mib).receiveResult(kePick, Activity.RESULT_OK, shadowOf(pp).getResultIntent());
        // Once a video is taken, the add-video tile is hidden.
        assertEquals(View.GONE, mib.findViewById(R.id.frameTambahVideo).getVisibility());
        // and a photo
        mib.findViewById(R.id.frameTambahFoto).performClick();
        Intent keFoto = shadowOf(mib).getNextStartedActivityForResult().intent;
        java.util.ArrayList<String> dipilih = new java.util.ArrayList<>();
        dipilih.add(fotoPng(mib).getPath());
        shadowOf(mib).receiveResult(keFoto, Activity.RESULT_OK, new Intent().putStringArrayListExtra("selectedImages", dipilih));

        // OK: the product is made, then each variant as a child with its stock and price
        shadowOf(mib).clickMenuItem(R.id.mnuOK);
        Tunggu.sampai(mib::isFinishing);
        MarketplaceServer.MpShop toko = MarketplaceServer.shops.get(EMAIL);
        long id = toko.products.keySet().iterator().next();
        assertEquals(1, toko.fotoUpload.size()); // the photo; the video is not sent as a photo
        String mp = shadowOf(mib).getResultIntent().getStringExtra("_mp_");
        org.json.JSONArray anak = new org.json.JSONObject(mp).getJSONObject("Toped").getJSONArray("Varian");
        // One child per combination, six in all, each with its own IDChildren and a NamaVarian
        // such as Hitam,S.
        assertEquals(6, anak.length());
        // MarketplaceServer's stored product record equals the _mp_ JSON the listing form returns.
        assertEquals(toko.products.get(id), mp);
        long putihM = 0;
        for (int i = 0; i < anak.length(); i++) {
            String nama = anak.getJSONObject(i).getString("NamaVarian"), idAnak = "" + anak.getJSONObject(i).getLong("IDChildren");
            // Only Hitam,S and Putih,M were given stock, 3 and 2; every other child must be at 0,
            // and the name serves as the failure message.
            assertEquals(nama, nama.equals("Hitam,S") ? 3 : nama.equals("Putih,M") ? 2 : 0, toko.stok.get(idAnak), 0);
            // Putih,M's child id is kept for the order below, and its price must be 27000.
            if (nama.equals("Putih,M")) assertEquals(27000, toko.harga.get("" + (putihM = Long.parseLong(idAnak))), 0);
        }

        // the item saved; a buyer orders Putih/M: the order's detail shows the product's photo
        simpanBarang(ma, mib);
        // The order names the child id, yet the detail is expected to show the product's red
        // photo, since no variant photo was added.
        MarketplaceServer.addOrder(EMAIL, 91, "INV/10", HARI_INI + "T11:00:00Z", "Rina", "0811-1010", "Jl. Cempaka 10", 4,
                new Object[]{putihM, "Topi Warna - Putih,M", 1, 27000});
        assertEquals(android.graphics.Color.RED, warnaFotoPesanan(ma, "INV/10"));
    }

    /** Marketplace → Tokopedia → the (only) new order's detail: the colour of its first product's photo. */
    private int warnaFotoPesanan(MainActivity ma, String invoice) {
        // bukaPesanan checks the tab and opens the list; tab 0 must then hold exactly one row.
        Marketplace_ListPesanan lp = bukaPesanan(ma).get();
        ListView lv = tab(lp, 0, 1);
        lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
        Intent kePesanan = shadowOf(lp).getNextStartedActivityForResult().intent;
        Marketplace_DetailPesanan dp = Robolectric.buildActivity(Marketplace_DetailPesanan.class, kePesanan).setup().get();
        // The detail fills from MarketplaceServer later, and the invoice number shows that it has.
        Tunggu.sampai(() -> ((TextView) dp.findViewById(R.id.txtNoInvoice)).getText().toString().equals(invoice));
        ListView produk = dp.findViewById(R.id.lvProduk);
        // The colour of row 0's product image, read with warnaGambar; the result is 0 when the
        // image has no bitmap.
        return warnaGambar(produk.getAdapter().getView(0, null, produk).findViewById(R.id.imgProduk));
    }
}

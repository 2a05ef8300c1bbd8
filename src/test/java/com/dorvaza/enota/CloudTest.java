/*
 * Runs the app's cloud features against CloudServer, started by the test and reached at the URL it
 * returns, and checks both sides: the shop state the server keeps, and the rows in the app's
 * SQLite files. Two devices of one shop are played by switching GlobalVars.DBNAME between dbenota
 * and dbenotaB and starting MainActivity again, because each start launches the background upload
 * and download tasks. Tunggu waits for those tasks to end or polls until a condition holds. setUp
 * resets every static flag the tasks and screens read, since those outlive activities and tests.
 * The helpers open the Cloud screen, connect, seed the server's shop and insert sales directly.
 */
package com.dorvaza.enota;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.dorvaza.enota.inapp.BillingHelper;
import com.dorvaza.enota.mod.DBHelper;
import com.dorvaza.enota.mod.GlobalVars;
import com.dorvaza.enota.mod.Utils;
import com.dorvaza.enota.stubs.CloudServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Cloud: connect, sync between two app databases of one shop, users and branches, on the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class CloudTest {
    /**
     * The one shop e-mail, used both for the server's shop and for the owner device's stored
     * settings.
     */
    static final String EMAIL = "toko@mail.example";

    @Before
    public void setUp() {
        // Points the app's cloud URL and its verification link at CloudServer, then resets the
        // server's state.
        GlobalVars.urlCloud = CloudServer.start();
        GlobalVars.link_kirimverifikasi = GlobalVars.urlCloud;
        CloudServer.reset();
        GlobalVars.DBNAME = "dbenota";
        GlobalVars.LOGIN_PIN = false;
        GlobalVars.SETTING_USERNAME = "";
        GlobalVars.SETTING_KODECABANG = "";
        MainActivity.sAdaKonekCloud_TipeLangganan = "";
        MainActivity.bPernahKonekCLOUD = false;
        MainActivity.bWarningOverlimitUser = false;
        MainActivity.strKodeCabang = "";
        GlobalVars.SETTINGLAIN_FITURBRANCH = false;
        com.dorvaza.enota.notification.NotificationConfig.FirebaseId = ""; // so the first start begins the polling
        MainActivity.bWorkingUpload = false;
        MainActivity.bWorkingDownload = false;
        MainActivity.bUploadLokalisasi = false;
        // No subscription by default; only userDanCabangDikelolaDariLayarDenganBatasUser sets a
        // standard purchase.
        BillingHelper.SUBSCRIBE_STATUS = 0;
        BillingHelper.SUBSCRIBE_SKU = "";
    }

    // ---------------------------------------------------------------- helpers

    private MainActivity mulai() {
        // setup runs the activity through create, start and resume. Idling the main looper
        // afterwards runs the work that start-up posted.
        MainActivity ma = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return ma;
    }

    /** MainActivity → Setting → Cloud. */
    private Cloud bukaCloud(MainActivity ma) {
        ma.findViewById(R.id.mnuSetting).performClick();
        ShadowLooper.idleMainLooper();
        ListView lst = ma.findViewById(R.id.lstMenuSetting);
        // The Cloud entry sits one row lower when the shop-accounts feature adds its own row to
        // the setting menu.
        int pos = GlobalVars.SETTINGLAIN_FITURREKENINGTOKO ? 5 : 4;
        // The row view comes from the adapter, so the click works without the list being laid out.
        lst.performItemClick(lst.getAdapter().getView(pos, null, lst), pos, pos);
        Intent i = shadowOf(ma).getNextStartedActivity();
        assertEquals(Cloud.class.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(Cloud.class, i).setup().get();
    }

    /**
     * Types the e-mail and username, presses connect, then waits until the button is visible again
     * and either the connected or the disconnected label shows. Which of the two appeared is left
     * for the caller to assert.
     */
    private void konek(Cloud c, String email, String username) {
        ((EditText) c.findViewById(R.id.txtEmail)).setText(email);
        ((EditText) c.findViewById(R.id.txtUsername)).setText(username);
        c.findViewById(R.id.btnKonek).performClick();
        Tunggu.sampai(() -> c.findViewById(R.id.btnKonek).getVisibility() == View.VISIBLE
                && (c.findViewById(R.id.lblTerhubung).getVisibility() == View.VISIBLE
                || c.findViewById(R.id.lblTerputus).getVisibility() == View.VISIBLE));
    }

    /** The owner's device: e-mail and password as the Password screen stores them. */
    private void pemilik(Activity a, String passwd) {
        // Settings written here are what the Cloud screen sends as the owner's credentials.
        Utils.SimpanSetting(a, "Email", EMAIL);
        Utils.SimpanSetting(a, "Passwd", passwd);
    }

    /** The shop on the replacement server, password "rahasia", on the given tier (null: unpaid), with these users. */
    private static CloudServer.Shop toko(String tier, String... users) {
        CloudServer.Shop toko = CloudServer.shop(EMAIL, true);
        toko.passwd = "rahasia";
        // A null tier leaves the shop with no plan, which is the unsubscribed case in
        // tanpaLanggananAtauLewatBatasUserCloudTetapMati.
        if (tier != null) CloudServer.setTier(EMAIL, tier);
        for (String u : users) {
            CloudServer.User user = new CloudServer.User();
            user.username = u;
            toko.users.put(u, user);
        }
        return toko;
    }

    /**
     * Opens whichever file GlobalVars.DBNAME names at the moment, so the count comes from the
     * active device's database, not from one tied to activity a. It returns the first column of
     * the first row.
     */
    private static int hitung(Activity a, String sql) {
        SQLiteDatabase db = new DBHelper(a, GlobalVars.DBNAME, null, GlobalVars.DBVERSION).getWritableDatabase();
        try (Cursor c = db.rawQuery(sql, null)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    // ---------------------------------------------------------------- jobs

    @Test
    public void konekPemilikLaluPasswordSalahDitolak() {
        MainActivity ma = mulai();
        pemilik(ma, "rahasia");
        Cloud c = bukaCloud(ma);
        konek(c, EMAIL, "");
        assertEquals(View.VISIBLE, c.findViewById(R.id.lblTerhubung).getVisibility());
        // Connecting from the owner's device leaves the device's password on the server's shop.
        assertEquals("rahasia", CloudServer.shop(EMAIL, false).passwd);
        assertEquals("1", Utils.BacaSetting(c, "LastSinkronOnline"));
        // the marketplace status read after connecting: Tokopedia not registered, so not active
        Tunggu.sampai(() -> hitung(c, "SELECT COUNT(*) FROM tbmarketplace WHERE Platform='Toped' AND mKey='Status'") == 1);
        // MP_Aktif is a list delimited by bars. The tag is searched together with its bars, so a
        // longer tag that contains it cannot match.
        assertFalse(GlobalVars.MP_Aktif.contains("|" + GlobalVars.MP_Toped + "|"));

        // With a wrong stored password the connect is refused: the disconnected label shows and
        // the toast carries web_emailsalah.
        Utils.SimpanSetting(ma, "Passwd", "salah");
        Cloud c2 = bukaCloud(ma);
        konek(c2, EMAIL, "");
        assertEquals(View.VISIBLE, c2.findViewById(R.id.lblTerputus).getVisibility());
        assertEquals(c2.getString(R.string.web_emailsalah), ShadowToast.getTextOfLatestToast());

        // an e-mail that no device registered is refused
        Cloud c3 = bukaCloud(ma);
        konek(c3, "lain@mail.example", "");
        assertEquals(c3.getString(R.string.web_emailtakada), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Inserts a sale and one item line into the active database with bUpload=0, so the next start
     * uploads it. The item row finds its _no through IDExim, so idExim must be unique in tbjual.
     * The unit price is total/2 for a quantity of 2, e.g. 5000 gives 2500 each.
     */
    private void jual(Activity a, String idExim, String nama, double total) {
        SQLiteDatabase db = new DBHelper(a, GlobalVars.DBNAME, null, GlobalVars.DBVERSION).getWritableDatabase();
        db.execSQL("INSERT INTO tbjual (NoCetak,Tanggal,Waktu,Nama,Alamat,Telepon,bDiskon,bPajak,bInclusive,bPajak2,bOngkir,bLainLain,"
                + "LabelLainLain,Diskon,PajakPersen,Pajak2Persen,SubTotal,DiskonRp,PajakRp,Pajak2Rp,Ongkir,LainLain,Total,Bayar,Catatan,"
                + "Cetak,IDExim,NoNota,KodeCabang,Username,bUpload,bPesanan,_mp_) VALUES (1,'2026-12-14','10:00:00',?,'Jl. A','0812',"
                + "0,0,0,0,0,0,'','0',0,0,?,0,0,0,0,0,?,?,'',0,?,'N-1','','',0,0,'')", new Object[]{nama, total, total, total, idExim});
        db.execSQL("INSERT INTO tbjualitem (_no,UrutanItem,NamaBarang,Qty,Satuan,HargaSatuan,Diskon,JumlahHarga,JumlahHargaNET,CatatanItem,"
                + "QtyK,SatuanK,HPPK,bHPPKModalAwal) SELECT _no,1,'Sabun',2,'pcs',?,'0',?,?,'',2,'pcs',0,0 FROM tbjual WHERE IDExim=?",
                new Object[]{total / 2, total, total, idExim});
    }

    /** Starts the app on the given database (one device) and waits until its upload/download settled. */
    private MainActivity perangkat(String dbname) {
        Tunggu.tugasSelesai(); // the tasks open GlobalVars.DBNAME: the other device's must end first
        // MainActivity and the tasks its start launches then all work on this file; this is how
        // one process plays two devices.
        GlobalVars.DBNAME = dbname;
        return mulai();
    }

    @Test
    public void duaPerangkatBertukarNotaBeliBiayaDanHapus() {
        // Two users on STANDARD stay within that plan's user limit, so uploads are allowed.
        toko("STANDARD", "kasir1", "kasir2");

        // device A connects as kasir1 and makes a sale and an expense
        MainActivity a = perangkat("dbenota");
        konek(bukaCloud(a), EMAIL, "kasir1");
        jual(a, "A-1", "Budi", 5000);
        SQLiteDatabase dbA = new DBHelper(a, GlobalVars.DBNAME, null, GlobalVars.DBVERSION).getWritableDatabase();
        dbA.execSQL("INSERT INTO tbbiaya (Tanggal,Waktu,NamaBiaya,Uraian,Total,Catatan,IDExim,KodeCabang,Username,bUpload,TambahBiayaKodeCabang)"
                + " VALUES ('2026-12-14','11:00:00','Listrik','PLN',750,'',?,'','',0,'')", new Object[]{"B-1"});
        // A second start of device A runs the upload of the unsent sale and expense; the wait ends
        // once no row has bUpload=0.
        MainActivity a2 = perangkat("dbenota");
        Tunggu.sampai(() -> hitung(a2, "SELECT COUNT(*) FROM tbjual WHERE bUpload=0") == 0
                && hitung(a2, "SELECT COUNT(*) FROM tbbiaya WHERE bUpload=0") == 0);

        // device B (a second app database of the shop) connects as kasir2 and gets them
        MainActivity b = perangkat("dbenotaB");
        assertEquals(0, hitung(b, "SELECT COUNT(*) FROM tbjual"));
        konek(bukaCloud(b), EMAIL, "kasir2");
        // Restarting B after the connect runs its download. The received sale must arrive with
        // bUpload=1 and the item line attached, and the wait also requires the download flag to be
        // cleared.
        MainActivity b2 = perangkat("dbenotaB");
        Tunggu.sampai(() -> hitung(b2, "SELECT COUNT(*) FROM tbjual WHERE IDExim='A-1' AND Nama='Budi' AND Total=5000 AND bUpload=1") == 1
                && hitung(b2, "SELECT COUNT(*) FROM tbbiaya WHERE IDExim='B-1' AND Total=750") == 1 && !MainActivity.bWorkingDownload);
        assertEquals(1, hitung(b2, "SELECT COUNT(*) FROM tbjualitem i JOIN tbjual j ON i._no=j._no WHERE j.IDExim='A-1' AND i.NamaBarang='Sabun' AND i.Qty=2"));

        // B deletes the sale; the deletion travels back to A
        SQLiteDatabase dbB = new DBHelper(b2, GlobalVars.DBNAME, null, GlobalVars.DBVERSION).getWritableDatabase();
        dbB.execSQL("DELETE FROM tbjual WHERE IDExim=?", new Object[]{"A-1"});
        // The deletion is queued as a tbjualhapus row with bUpload=0; the next start on B has to
        // upload it.
        dbB.execSQL("INSERT INTO tbjualhapus (IDExim,bUpload) VALUES (?,0)", new Object[]{"A-1"});
        // and makes a purchase
        dbB.execSQL("INSERT INTO tbbeli (NotaPemasok,Tanggal,Waktu,Nama,bDiskon,bPajak,bInclusive,bPajak2,bOngkir,bLainLain,LabelLainLain,Diskon,"
                + "PajakPersen,Pajak2Persen,SubTotal,DiskonRp,PajakRp,Pajak2Rp,Ongkir,LainLain,Total,Bayar,Catatan,IDExim,KodeCabang,Username,bUpload,"
                + "TambahStokKodeCabang,Cetak) VALUES ('P-9','2026-12-14','12:00:00','CV Grosir',0,0,0,0,0,0,'','0',0,0,9000,0,0,0,0,0,9000,9000,'',"
                + "?,'','',0,'',0)", new Object[]{"P-1"});
        // The item line finds its purchase through IDExim P-1, the same way jual links sale items.
        dbB.execSQL("INSERT INTO tbbeliitem (_no,UrutanItem,NamaBarang,Qty,Satuan,HargaSatuan,Diskon,JumlahHarga,JumlahHargaNET,CatatanItem,"
                + "QtyK,SatuanK,HPPK) SELECT _no,1,'Sabun',3,'pcs',3000,'0',9000,9000,'',3,'pcs',0 FROM tbbeli WHERE IDExim=?", new Object[]{"P-1"});
        MainActivity b3 = perangkat("dbenotaB");
        Tunggu.sampai(() -> hitung(b3, "SELECT COUNT(*) FROM tbjualhapus WHERE bUpload=0") == 0
                && hitung(b3, "SELECT COUNT(*) FROM tbbeli WHERE bUpload=0") == 0);

        // Settings live in the active database; MataUang, for example, is both a tbsetting column
        // and a setting. So DBNAME is switched to A's file first, and bDownload lands in A even
        // though b3 is passed.
        Tunggu.tugasSelesai();
        GlobalVars.DBNAME = "dbenota";
        Utils.SimpanSetting(b3, "bDownload", "1"); // as the push message after an upload sets it
        MainActivity a3 = perangkat("dbenota");
        // A's download must both remove the sale deleted on B and add B's purchase with its item
        // line, while keeping A's own expense.
        Tunggu.sampai(() -> hitung(a3, "SELECT COUNT(*) FROM tbjual WHERE IDExim='A-1'") == 0
                && hitung(a3, "SELECT COUNT(*) FROM tbbeli WHERE IDExim='P-1' AND Nama='CV Grosir' AND Total=9000") == 1);
        assertEquals(1, hitung(a3, "SELECT COUNT(*) FROM tbbeliitem i JOIN tbbeli b ON i._no=b._no WHERE b.IDExim='P-1' AND i.Qty=3"));
        assertEquals(1, hitung(a3, "SELECT COUNT(*) FROM tbbiaya WHERE IDExim='B-1'"));
    }

    /** Clicks OK on an input screen opened for result, hands its result back to the list and waits for the list. */
    private void simpan(Activity input, Activity daftar, Intent dipanggil, ListView lst, int baris) {
        // After OK, the input screen is awaited until it finishes, so its result is set before it
        // is delivered. The list is then awaited at the expected row count with its progress bar
        // hidden, which means callers pass the count after the change.
        shadowOf(input).clickMenuItem(R.id.mnuOK);
        Tunggu.sampai(input::isFinishing);
        shadowOf(daftar).receiveResult(dipanggil, shadowOf(input).getResultCode(), shadowOf(input).getResultIntent());
        Tunggu.sampai(() -> lst.getAdapter() != null && lst.getAdapter().getCount() == baris
                && daftar.findViewById(R.id.progressBar).getVisibility() != View.VISIBLE);
    }

    /**
     * Builds the row's view through the adapter, so the list needs no layout first.
     */
    private void klikBaris(ListView lst, int pos) {
        lst.performItemClick(lst.getAdapter().getView(pos, null, lst), pos, pos);
    }

    /** Cloud ☰ User asks the password, then lists the shop's users. */
    private Cloud_DaftarUser daftarUser(Cloud c) {
        // The User menu first asks for the shop password in a dialog whose view is the EditText.
        // The value typed must equal the password toko() and pemilik() set, or no user list opens.
        shadowOf(c).clickMenuItem(R.id.mnuUser);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(d).getView()).setText("rahasia");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Cloud_DaftarUser du = Robolectric.buildActivity(Cloud_DaftarUser.class, shadowOf(c).getNextStartedActivity()).setup().get();
        ListView lst = du.findViewById(R.id.lstUser);
        Tunggu.sampai(() -> lst.getAdapter() != null && du.findViewById(R.id.progressBar).getVisibility() != View.VISIBLE);
        return du;
    }

    /** A user's row → Cloud_InputUser: the name changed, OK. */
    private void gantiNamaUser(Cloud_DaftarUser du, int baris, String lama, String baru) {
        // The row's current name is checked before editing. A rename leaves the number of rows
        // unchanged, so simpan waits for the present count.
        ListView lst = du.findViewById(R.id.lstUser);
        klikBaris(lst, baris);
        Intent keUbah = shadowOf(du).getNextStartedActivityForResult().intent;
        Cloud_InputUser iu = Robolectric.buildActivity(Cloud_InputUser.class, keUbah).setup().get();
        EditText nama = iu.findViewById(R.id.txtUsername);
        assertEquals(lama, nama.getText().toString());
        nama.setText(baru);
        simpan(iu, du, keUbah, lst, lst.getAdapter().getCount());
    }

    @Test
    public void userDanCabangDikelolaDariLayarDenganBatasUser() {
        MainActivity ma = mulai();
        BillingHelper.SUBSCRIBE_STATUS = 1; // the test's own purchase of the standard plan
        BillingHelper.SUBSCRIBE_SKU = BillingHelper.SKU_STANDARD;
        // the branch feature switched on, as the settings store it
        Utils.SimpanSetting(ma, "SettingLain", Utils.BacaSetting(ma, "SettingLain") + "|" + GlobalVars.TAG_SETTINGLAIN_FITURBRANCH + "|");
        GlobalVars.SETTINGLAIN_FITURBRANCH = true;
        pemilik(ma, "rahasia");
        Cloud c = bukaCloud(ma);
        konek(c, EMAIL, "");

        Cloud_DaftarUser du = daftarUser(c);
        ListView lstUser = du.findViewById(R.id.lstUser);

        // add a user; its branch is made on the way from the user form
        du.findViewById(R.id.fabTambah).performClick();
        Intent keInput = shadowOf(du).getNextStartedActivityForResult().intent;
        ActivityController<Cloud_InputUser> ciu = Robolectric.buildActivity(Cloud_InputUser.class, keInput).setup();
        Cloud_InputUser iu = ciu.get();
        iu.findViewById(R.id.btnKodeCabang).performClick();
        Cloud_DaftarCabang dc = Robolectric.buildActivity(Cloud_DaftarCabang.class, shadowOf(iu).getNextStartedActivity()).setup().get();
        ListView lstCabang = dc.findViewById(R.id.lstCabang);
        Tunggu.sampai(() -> lstCabang.getAdapter() != null && dc.findViewById(R.id.progressBar).getVisibility() != View.VISIBLE);
        dc.findViewById(R.id.fabTambah).performClick();
        Intent keCabang = shadowOf(dc).getNextStartedActivityForResult().intent;
        Cloud_InputCabang ic = Robolectric.buildActivity(Cloud_InputCabang.class, keCabang).setup().get();
        ((EditText) ic.findViewById(R.id.txtKodeCabang)).setText("PUSAT");
        ((EditText) ic.findViewById(R.id.txtNamaToko)).setText("Toko Pusat");
        simpan(ic, dc, keCabang, lstCabang, 1);
        // The server keeps a branch as an array with the shop name at index 1.
        assertEquals("Toko Pusat", CloudServer.shop(EMAIL, false).branches.get("PUSAT")[1]);

        ciu.pause().resume(); // back from the branch list: the branch is offered
        android.widget.Spinner cmb = iu.findViewById(R.id.cmbKodeCabang);
        // Position 0 of the branch spinner is not a branch; the new branch PUSAT follows it at
        // position 1.
        assertEquals("PUSAT", cmb.getItemAtPosition(1));
        cmb.setSelection(1);
        ((EditText) iu.findViewById(R.id.txtUsername)).setText("kasir1");
        ((android.widget.CheckBox) iu.findViewById(R.id.chkHakAkses_Pembelian)).setChecked(false);
        simpan(iu, du, keInput, lstUser, 1);
        CloudServer.User k1 = CloudServer.shop(EMAIL, false).users.get("kasir1");
        assertEquals("PUSAT", k1.kodeCabang);
        // Unchecking purchases must drop HAKAKSES_PEMBELIAN from the user's access string while
        // keeping other rights in it.
        assertTrue(!k1.hakAkses.contains(GlobalVars.HAKAKSES_PEMBELIAN) && !k1.hakAkses.isEmpty());

        du.findViewById(R.id.fabTambah).performClick();
        keInput = shadowOf(du).getNextStartedActivityForResult().intent;
        Cloud_InputUser iu2 = Robolectric.buildActivity(Cloud_InputUser.class, keInput).setup().get();
        ((EditText) iu2.findViewById(R.id.txtUsername)).setText("kasir2");
        simpan(iu2, du, keInput, lstUser, 2);

        // a third user is refused without PREMIUM
        while (shadowOf(du).getNextStartedActivityForResult() != null) ;
        du.findViewById(R.id.fabTambah).performClick();
        // With two users on the standard plan, the add press starts nothing and shows the standard
        // limit toast instead.
        assertEquals(null, shadowOf(du).getNextStartedActivityForResult());
        assertEquals(du.getString(R.string.cloud_batasanuser_standard), ShadowToast.getTextOfLatestToast());

        gantiNamaUser(du, 1, "kasir2", "kasir3");
        assertTrue(CloudServer.shop(EMAIL, false).users.containsKey("kasir3"));

        // delete kasir3: long press, ☰ delete, confirm
        lstUser.getOnItemLongClickListener().onItemLongClick(lstUser, null, 1, 1);
        shadowOf(du).clickMenuItem(R.id.mnuHapus);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Tunggu.sampai(() -> lstUser.getAdapter().getCount() == 1 && du.findViewById(R.id.progressBar).getVisibility() != View.VISIBLE);
        assertEquals("[kasir1]", CloudServer.shop(EMAIL, false).users.keySet().toString());

        // rename the branch: its user moves with it
        klikBaris(lstCabang, 0);
        Intent keUbahCabang = shadowOf(dc).getNextStartedActivityForResult().intent;
        Cloud_InputCabang ic2 = Robolectric.buildActivity(Cloud_InputCabang.class, keUbahCabang).setup().get();
        ((EditText) ic2.findViewById(R.id.txtKodeCabang)).setText("UTAMA");
        simpan(ic2, dc, keUbahCabang, lstCabang, 1);
        assertEquals("UTAMA", CloudServer.shop(EMAIL, false).users.get("kasir1").kodeCabang);
    }

    @Test
    public void tanpaLanggananAtauLewatBatasUserCloudTetapMati() {
        // Three users and no plan at all: the first check gives the cloud-off icon, and the sale
        // stays unsent.
        toko(null, "kasir1", "kasir2", "kasir3");
        MainActivity ma = mulai();
        konek(bukaCloud(ma), EMAIL, "kasir1");
        jual(ma, "A-7", "Ani", 1000);

        // the shop never subscribed: ERR_UNSUBSCRIBED, nothing leaves the device
        MainActivity m1 = mulai();
        Tunggu.sampai(() -> m1.findViewById(R.id.imgCloudOff).getVisibility() == View.VISIBLE);
        assertEquals(1, hitung(m1, "SELECT COUNT(*) FROM tbjual WHERE bUpload=0"));

        // standard plan with three users: over the limit of two
        CloudServer.setTier(EMAIL, "STANDARD");
        MainActivity m2 = mulai();
        // On STANDARD, three users exceed the limit of two: the over-limit warning flag is set,
        // and the sale is still not uploaded.
        Tunggu.sampai(() -> MainActivity.bWarningOverlimitUser && m2.findViewById(R.id.imgCloudOff).getVisibility() == View.VISIBLE);
        assertEquals(1, hitung(m2, "SELECT COUNT(*) FROM tbjual WHERE bUpload=0"));

        // premium lifts the limit: the sale goes up
        CloudServer.setTier(EMAIL, "PREMIUM");
        // After the tier changes to PREMIUM, a new start uploads the sale and records the plan
        // type in MainActivity.
        MainActivity m3 = mulai();
        Tunggu.sampai(() -> hitung(m3, "SELECT COUNT(*) FROM tbjual WHERE bUpload=0") == 0);
        assertEquals("PREMIUM", MainActivity.sAdaKonekCloud_TipeLangganan);
    }

    @Test
    public void transferKoreksiStokUbahPelangganRekeningDanLokalisasiSampaiKePerangkatLain() {
        toko("STANDARD", "kasir1", "kasir2");
        MainActivity a = perangkat("dbenota");
        konek(bukaCloud(a), EMAIL, "kasir1");
        SQLiteDatabase dbA = new DBHelper(a, GlobalVars.DBNAME, null, GlobalVars.DBVERSION).getWritableDatabase();
        // Each insert queues one kind of change with bUpload=0; the wait below ends only when
        // every kind has gone up.
        dbA.execSQL("INSERT INTO tbtransfer (Tanggal,Waktu,RekeningAsal,RekeningTuju,JumlahTransfer,BiayaTransfer,Catatan,IDExim,KodeCabang,"
                + "Username,bUpload) VALUES ('2026-12-14','13:00:00','Kas','Bank',2500,0,'setor',?,'','',0)", new Object[]{"T-1"});
        dbA.execSQL("INSERT INTO tbubahpelanggan (Tanggal,Waktu,Keterangan,PrevNama,PrevAlamat,PrevTelepon,Nama,Alamat,Telepon,_extra_,"
                + "IDExim,KodeCabang,Username,bUpload) VALUES ('2026-12-14','13:05:00','~u','Budi','Jl. A','0812','Budi S','Jl. B','0813','',?,'','',0)",
                new Object[]{"U-1"});
        dbA.execSQL("INSERT INTO tbkoreksistok (Tanggal,Waktu,Keterangan,PrevNamaBarang,PrevSatuan,NamaBarang,Barcode,Satuan,HargaSatuan,"
                + "Diskon,Stok,Koreksi,Pemasok,Modal,Tipe,IDExim,KodeCabang,Username,bUpload,_mp_) VALUES ('2026-12-14','12:30:00','~n','','',"
                + "'Sikat','899','pcs',2500,'0',7,7,'CV Grosir',1800,'',?,'','',0,'')", new Object[]{"K-1"});
        dbA.execSQL("INSERT INTO tbubahrekeningtoko (Tanggal,Waktu,Keterangan,PrevNamaRek,NamaRek,DetailRek,SaldoAwal,_extra_,IDExim,KodeCabang,"
                + "Username,bUpload) VALUES ('2026-12-14','12:40:00','~n','','Bank','BRI 123',100000,'',?,'','',0)", new Object[]{"R-1"});
        // The currency change travels only because bUploadLokalisasi is set; the wait also
        // requires the flag to be cleared after the upload.
        dbA.execSQL("UPDATE tbsetting SET MataUang=?", new Object[]{"Rp."});
        MainActivity.bUploadLokalisasi = true; // as the Localization screen sets it on save
        // Varian: the titles Warna/Ukuran of an item with variants renamed Corak/Size
        kaosBervarian(dbA);
        // A variant row for Kaos, so Varian opens with an existing variant and its titles.
        dbA.execSQL("INSERT INTO tbbarangvarian VALUES('Kaos','pcs',1,'Hitam','S',50000,'','',3,3)");
        Varian v = Robolectric.buildActivity(Varian.class, new Intent(a, Varian.class).putExtra("_namabarang", "Kaos").putExtra("_satuan", "pcs")).setup().get();
        ((android.widget.TextView) v.findViewById(R.id.txtJudulVarian1)).setText("Corak");
        android.widget.TextView judul2 = v.findViewById(R.id.txtJudulVarian2);
        judul2.setText("Size");
        // The DONE action on the second title triggers the save. The _mp_ check on device B
        // depends on this save.
        judul2.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
        MainActivity a2 = perangkat("dbenota");
        Tunggu.sampai(() -> hitung(a2, "SELECT COUNT(*) FROM tbtransfer WHERE bUpload=0") == 0
                && hitung(a2, "SELECT COUNT(*) FROM tbubahpelanggan WHERE bUpload=0") == 0
                && hitung(a2, "SELECT COUNT(*) FROM tbkoreksistok WHERE bUpload=0") == 0
                && hitung(a2, "SELECT COUNT(*) FROM tbubahrekeningtoko WHERE bUpload=0") == 0 && !MainActivity.bUploadLokalisasi);

        MainActivity b = perangkat("dbenotaB");
        // B gets the same Kaos item before it connects, so the downloaded titles have a row to
        // update; the check on B expects exactly one Kaos row.
        kaosBervarian(new DBHelper(b, GlobalVars.DBNAME, null, GlobalVars.DBVERSION).getWritableDatabase());
        konek(bukaCloud(b), EMAIL, "kasir2");
        // The localization download sets MataUang on B to the currency A sent.
        Tunggu.sampai(() -> Utils.BacaSetting(b, "MataUang").equals("Rp."));
        MainActivity b2 = perangkat("dbenotaB");
        Tunggu.sampai(() -> hitung(b2, "SELECT COUNT(*) FROM tbtransfer WHERE IDExim='T-1' AND JumlahTransfer=2500 AND RekeningTuju='Bank'") == 1
                && hitung(b2, "SELECT COUNT(*) FROM tbubahpelanggan WHERE IDExim='U-1' AND Nama='Budi S'") == 1
                && hitung(b2, "SELECT COUNT(*) FROM tbkoreksistok WHERE IDExim='K-1'") == 1
                && hitung(b2, "SELECT COUNT(*) FROM tbubahrekeningtoko WHERE IDExim='R-1' AND DetailRek='BRI 123'") == 1
                && hitung(b2, "SELECT COUNT(*) FROM tbbarang WHERE NamaBarang='Kaos' AND _mp_ LIKE '%\"JudulVarian1\":\"Corak\",\"JudulVarian2\":\"Size\"%'") == 1);
        // Sikat was never inserted on B. The stock correction with Keterangan '~n' creates it
        // there with its unit, price and cost.
        assertEquals(1, hitung(b2, "SELECT COUNT(*) FROM tbbarang WHERE NamaBarang='Sikat' AND Satuan='pcs' AND HargaSatuan=2500 AND Modal=1800"));
    }

    /** The item Kaos on a device, its variant titles Warna and Ukuran. */
    private static void kaosBervarian(SQLiteDatabase db) {
        // A positional insert: the values follow tbbarang's column order, and the last one is the
        // JSON holding the titles Warna and Ukuran.
        db.execSQL("INSERT INTO tbbarang VALUES('Kaos','','pcs',50000,'',3,'','','',30000,'',?)",
                new Object[]{"{\"Varian\":{\"JudulVarian1\":\"Warna\",\"JudulVarian2\":\"Ukuran\"}}"});
    }

    @Test
    public void konversiInfoTokoNilaiStokNaikDanGantiNamaUserSampaiKePerangkatKasir() {
        CloudServer.Shop toko = toko("STANDARD", "bos", "kasir2");
        // bos is marked as business owner on the server's user record; device A later connects as
        // bos.
        toko.users.get("bos").pemilikUsaha = "1";

        // the cashier's device B connects; its sale goes up under its name
        MainActivity b = perangkat("dbenotaB");
        konek(bukaCloud(b), EMAIL, "kasir2");
        jual(b, "B-1", "Ani", 1000);
        MainActivity b2 = perangkat("dbenotaB");
        // The sale goes up from B under B's username, which the rename below changes.
        Tunggu.sampai(() -> hitung(b2, "SELECT COUNT(*) FROM tbjual WHERE bUpload=0") == 0);

        // the owner's device A: a unit conversion and the shop's name go up, a tap on the cloud icon sends the stock value
        MainActivity a = perangkat("dbenota");
        pemilik(a, "rahasia");
        konek(bukaCloud(a), EMAIL, "bos");
        perangkat("dbenota"); // the first start after connecting makes the plain connect check
        SQLiteDatabase dbA = new DBHelper(a, GlobalVars.DBNAME, null, GlobalVars.DBVERSION).getWritableDatabase();
        dbA.execSQL("INSERT INTO tbkonversisatuan VALUES (?,?,?)", new Object[]{"box", "12", "pcs"});
        dbA.execSQL("UPDATE tbsetting SET NamaToko=?", new Object[]{"Toko Maju"});
        // Kaos has stock 10 and cost 30000, which gives the stock value 10 × 30000 = 300000
        // asserted below.
        dbA.execSQL("INSERT INTO tbbarang VALUES('Kaos','', 'pcs', 50000, '', 10, '', '', '', 30000, '', '')");
        MainActivity.bUploadKonversiSatuan = true; // as InputKonversiSatuan sets it on save
        MainActivity.bUploadTokoSaya = true; // as InfoToko sets it on the owner's save
        MainActivity a2 = perangkat("dbenota");
        // Both flags are cleared only by the uploads, so the wait ends when the shop name has
        // reached the server and the conversion upload has run.
        Tunggu.sampai(() -> "Toko Maju".equals(toko.tokoSaya.get("NamaToko")) && !MainActivity.bUploadKonversiSatuan);
        // A tap on the cloud icon sends the stock value; the server keeps it as a string, which is
        // parsed below.
        a2.findViewById(R.id.imgCloudOn).performClick();
        Tunggu.sampai(() -> !toko.nilaiStok.isEmpty());
        assertEquals(300000, Double.parseDouble(toko.nilaiStok), 0.001);
        // Conversions travel as rows ending in <~@row@~>, with columns split by <~@col@~>; here
        // there is one row, box, 12, pcs.
        assertEquals("box<~@col@~>12<~@col@~>pcs<~@row@~>", toko.konversiSatuan);

        // the owner renames kasir2 on the user form; B's next download applies the new name and the conversion
        gantiNamaUser(daftarUser(bukaCloud(a2)), 1, "kasir2", "kasir9");
        Tunggu.tugasSelesai();
        GlobalVars.DBNAME = "dbenotaB";
        // DBNAME now names B's file, so both flags are written where B's next start reads them,
        // even though a2 is passed.
        Utils.SimpanSetting(a2, "bDownload", "1"); // as the push message after an upload sets them
        Utils.simpanPreferences(a2, "bDownloadKonversiSatuan", true);
        MainActivity b3 = perangkat("dbenotaB");
        Tunggu.sampai(() -> Utils.BacaSetting(b3, "Username").equals("kasir9")
                && hitung(b3, "SELECT COUNT(*) FROM tbkonversisatuan WHERE SatuanB='box' AND QtyK=12 AND SatuanK='pcs'") == 1);
        // The rename also reaches B's earlier sale, whose Username changes to kasir9.
        assertEquals(1, hitung(b3, "SELECT COUNT(*) FROM tbjual WHERE IDExim='B-1' AND Username='kasir9'"));

        // with the server out of reach, B's accounts and conversions stay as they are
        new DBHelper(b3, GlobalVars.DBNAME, null, GlobalVars.DBVERSION).getWritableDatabase().execSQL(
                "INSERT INTO tbrekeningtoko (NamaRek,DetailRek,SaldoAwal,_extra_) VALUES (?,?,?,?)", new Object[]{"Bank", "BRI 123", 0, ""});
        int rekening = hitung(b3, "SELECT COUNT(*) FROM tbrekeningtoko");
        String url = GlobalVars.urlCloud;
        // Both downloads below fail to reach the server at this address.
        GlobalVars.urlCloud = "http://127.0.0.1:1/";
        try {
            new MainActivity.BACKGROUNDCLOUD_DownloadRekeningToko(b3, EMAIL, false).execute();
            new MainActivity.BACKGROUNDCLOUD_DownloadKonversiSatuan(b3, EMAIL, false).execute();
            // The finally block restores the URL, so the rest of the run reaches CloudServer again
            // even if a task throws.
            Tunggu.tugasSelesai();
        } finally {
            GlobalVars.urlCloud = url;
        }
        // A failed download must not empty the table: the account count and the single conversion
        // are unchanged.
        assertEquals(rekening, hitung(b3, "SELECT COUNT(*) FROM tbrekeningtoko"));
        assertEquals(1, hitung(b3, "SELECT COUNT(*) FROM tbkonversisatuan"));
    }

    @Test
    public void hakAksesUserMembatasiLayar() {
        CloudServer.User user = toko("STANDARD", "gudang").users.get("gudang");
        // HakAkses is a string of rights separated by bars; it holds right 1 and purchases, but no
        // sales right.
        user.hakAkses = "|1|" + GlobalVars.HAKAKSES_PEMBELIAN; // purchases only, no sales

        MainActivity ma = mulai();
        // Before connecting, with no access rights set, the add button shows.
        assertEquals(View.VISIBLE, ma.findViewById(R.id.fabTambah).getVisibility());
        konek(bukaCloud(ma), EMAIL, "gudang");
        // The first start after connecting downloads HakAkses into the settings; only the start
        // after that builds the screen with it and hides the add button.
        MainActivity m1 = mulai();
        Tunggu.sampai(() -> Utils.BacaSetting(m1, "HakAkses").equals(user.hakAkses));
        MainActivity m2 = mulai();
        assertTrue(m2.findViewById(R.id.fabTambah).getVisibility() != View.VISIBLE);
    }

    @Test
    public void resyncMengunduhUlangSemua() {
        toko("STANDARD", "kasir1", "kasir2");
        MainActivity a = perangkat("dbenota");
        konek(bukaCloud(a), EMAIL, "kasir1");
        jual(a, "A-5", "Citra", 3000);
        MainActivity a2 = perangkat("dbenota");
        Tunggu.sampai(() -> hitung(a2, "SELECT COUNT(*) FROM tbjual WHERE bUpload=0") == 0);

        MainActivity b = perangkat("dbenotaB");
        konek(bukaCloud(b), EMAIL, "kasir2");
        MainActivity b2 = perangkat("dbenotaB");
        Tunggu.sampai(() -> hitung(b2, "SELECT COUNT(*) FROM tbjual WHERE IDExim='A-5'") == 1 && !MainActivity.bWorkingDownload);
        // Clearing B's sales leaves nothing to find unless the resync downloads everything again.
        new DBHelper(b2, GlobalVars.DBNAME, null, GlobalVars.DBVERSION).getWritableDatabase().execSQL("DELETE FROM tbjual");

        // long press on the cloud icon → resync all; the polling then downloads everything again
        b2.findViewById(R.id.imgCloudOn).performLongClick();
        // Confirming the resync sets bDownload to 1. Moving the main looper 60 seconds ahead lets
        // the polling run and fetch the sale again.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Tunggu.sampai(() -> Utils.BacaSetting(b2, "bDownload").equals("1"));
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(60));
        Tunggu.sampai(() -> hitung(b2, "SELECT COUNT(*) FROM tbjual WHERE IDExim='A-5' AND Nama='Citra'") == 1);
    }
}

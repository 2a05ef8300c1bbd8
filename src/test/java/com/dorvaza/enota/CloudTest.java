package com.dorvaza.enota;

import static org.junit.Assert.assertEquals;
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
    static final String EMAIL = "toko@mail.example";

    @Before
    public void setUp() {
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
        BillingHelper.SUBSCRIBE_STATUS = 0;
        BillingHelper.SUBSCRIBE_SKU = "";
    }

    // ---------------------------------------------------------------- helpers

    private MainActivity mulai() {
        MainActivity ma = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return ma;
    }

    /** MainActivity → Setting → Cloud. */
    private Cloud bukaCloud(MainActivity ma) {
        ma.findViewById(R.id.mnuSetting).performClick();
        ShadowLooper.idleMainLooper();
        ListView lst = ma.findViewById(R.id.lstMenuSetting);
        int pos = GlobalVars.SETTINGLAIN_FITURREKENINGTOKO ? 5 : 4;
        lst.performItemClick(lst.getAdapter().getView(pos, null, lst), pos, pos);
        Intent i = shadowOf(ma).getNextStartedActivity();
        assertEquals(Cloud.class.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(Cloud.class, i).setup().get();
    }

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
        Utils.SimpanSetting(a, "Email", EMAIL);
        Utils.SimpanSetting(a, "Passwd", passwd);
    }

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
        assertEquals("rahasia", CloudServer.shop(EMAIL, false).passwd);
        assertEquals("1", Utils.BacaSetting(c, "LastSinkronOnline"));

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
        GlobalVars.DBNAME = dbname;
        return mulai();
    }

    @Test
    public void duaPerangkatBertukarNotaBiayaDanHapus() {
        CloudServer.Shop toko = CloudServer.shop(EMAIL, true);
        toko.passwd = "rahasia";
        CloudServer.setTier(EMAIL, "STANDARD");
        for (String u : new String[]{"kasir1", "kasir2"}) {
            CloudServer.User user = new CloudServer.User();
            user.username = u;
            toko.users.put(u, user);
        }

        // device A connects as kasir1 and makes a sale and an expense
        MainActivity a = perangkat("dbenota");
        konek(bukaCloud(a), EMAIL, "kasir1");
        jual(a, "A-1", "Budi", 5000);
        SQLiteDatabase dbA = new DBHelper(a, GlobalVars.DBNAME, null, GlobalVars.DBVERSION).getWritableDatabase();
        dbA.execSQL("INSERT INTO tbbiaya (Tanggal,Waktu,NamaBiaya,Uraian,Total,Catatan,IDExim,KodeCabang,Username,bUpload,TambahBiayaKodeCabang)"
                + " VALUES ('2026-12-14','11:00:00','Listrik','PLN',750,'',?,'','',0,'')", new Object[]{"B-1"});
        MainActivity a2 = perangkat("dbenota");
        Tunggu.sampai(() -> hitung(a2, "SELECT COUNT(*) FROM tbjual WHERE bUpload=0") == 0
                && hitung(a2, "SELECT COUNT(*) FROM tbbiaya WHERE bUpload=0") == 0);

        // device B (a second app database of the shop) connects as kasir2 and gets them
        MainActivity b = perangkat("dbenotaB");
        assertEquals(0, hitung(b, "SELECT COUNT(*) FROM tbjual"));
        konek(bukaCloud(b), EMAIL, "kasir2");
        MainActivity b2 = perangkat("dbenotaB");
        Tunggu.sampai(() -> hitung(b2, "SELECT COUNT(*) FROM tbjual WHERE IDExim='A-1' AND Nama='Budi' AND Total=5000 AND bUpload=1") == 1
                && hitung(b2, "SELECT COUNT(*) FROM tbbiaya WHERE IDExim='B-1' AND Total=750") == 1);
        assertEquals(1, hitung(b2, "SELECT COUNT(*) FROM tbjualitem i JOIN tbjual j ON i._no=j._no WHERE j.IDExim='A-1' AND i.NamaBarang='Sabun' AND i.Qty=2"));

        // B deletes the sale; the deletion travels back to A
        SQLiteDatabase dbB = new DBHelper(b2, GlobalVars.DBNAME, null, GlobalVars.DBVERSION).getWritableDatabase();
        dbB.execSQL("DELETE FROM tbjual WHERE IDExim=?", new Object[]{"A-1"});
        dbB.execSQL("INSERT INTO tbjualhapus (IDExim,bUpload) VALUES (?,0)", new Object[]{"A-1"});
        MainActivity b3 = perangkat("dbenotaB");
        Tunggu.sampai(() -> hitung(b3, "SELECT COUNT(*) FROM tbjualhapus WHERE bUpload=0") == 0);

        GlobalVars.DBNAME = "dbenota";
        Utils.SimpanSetting(b3, "bDownload", "1"); // as the push message after an upload sets it
        MainActivity a3 = perangkat("dbenota");
        Tunggu.sampai(() -> hitung(a3, "SELECT COUNT(*) FROM tbjual WHERE IDExim='A-1'") == 0);
        assertEquals(1, hitung(a3, "SELECT COUNT(*) FROM tbbiaya WHERE IDExim='B-1'"));
    }
}

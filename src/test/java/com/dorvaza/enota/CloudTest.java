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
}

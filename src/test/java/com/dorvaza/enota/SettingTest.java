package com.dorvaza.enota;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.dorvaza.enota.mod.DBHelper;
import com.dorvaza.enota.mod.GlobalVars;
import com.dorvaza.enota.mod.Utils;
import com.dorvaza.enota.pickpics.PickPics;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormatSymbols;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** Settings: shop info, password, preferences, note numbers, PIN, subscription and help rows. */
@RunWith(RobolectricTestRunner.class)
public class SettingTest {
    private HttpServer server;
    /** Last form posted to the verification page (the code that would be mailed). */
    private final Map<String, String> kodeTerkirim = new HashMap<>();
    private Locale localeAwal;

    @Before
    public void setUp() throws Exception {
        localeAwal = Locale.getDefault();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, String> form = new HashMap<>();
            for (String kv : body.split("&")) {
                String[] p = kv.split("=", 2);
                if (p.length == 2) form.put(URLDecoder.decode(p[0], "UTF-8"), URLDecoder.decode(p[1], "UTF-8"));
            }
            if (ex.getRequestURI().getPath().startsWith("/verifikasi")) {
                synchronized (kodeTerkirim) {
                    kodeTerkirim.putAll(form);
                }
            }
            byte[] out = "OK:".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, out.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out);
            }
        });
        server.start();
        String host = "http://127.0.0.1:" + server.getAddress().getPort();
        GlobalVars.link_kirimverifikasi = host + "/verifikasi.php";
        GlobalVars.urlCloud = host + "/exec2.php";
        GlobalVars.LOGIN_PIN = false;
        Setting.bRefreshMenu = false;
    }

    @After
    public void tearDown() {
        server.stop(0);
        Locale.setDefault(localeAwal);
    }

    // ---------------------------------------------------------------- helpers

    private MainActivity mulai() {
        MainActivity ma = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return ma;
    }

    /** MainActivity → bottom nav Setting; returns the settings list. */
    private ListView bukaSetting(MainActivity ma) {
        ma.findViewById(R.id.mnuSetting).performClick();
        ShadowLooper.idleMainLooper();
        ListView lst = ma.findViewById(R.id.lstMenuSetting);
        assertNotNull(lst);
        return lst;
    }

    private Intent klikBaris(MainActivity ma, ListView lst, int pos) {
        lst.performItemClick(lst.getAdapter().getView(pos, null, lst), pos, pos);
        ShadowLooper.idleMainLooper();
        return shadowOf(ma).getNextStartedActivity();
    }

    private static void klikOK(Activity a) {
        shadowOf(a).clickMenuItem(R.id.mnuOK);
        ShadowLooper.idleMainLooper();
    }

    /** Picks item i of the latest list dialog (setItems). */
    private static void pilihItem(int i) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(d).clickOnItem(i);
        ShadowLooper.idleMainLooper();
    }

    private static String setting(String kolom) {
        return Utils.BacaSetting(RuntimeEnvironment.getApplication(), kolom);
    }

    private static <T extends Activity> T buka(Class<T> cls, Intent in) {
        return Robolectric.buildActivity(cls, in).setup().get();
    }

    // ---------------------------------------------------------------- jobs

    @Test
    public void infoToko_simpanNamaLogoTandaTangan() throws Exception {
        MainActivity ma = mulai();
        Intent in = klikBaris(ma, bukaSetting(ma), 0);
        assertEquals(InfoToko.class.getName(), in.getComponent().getClassName());
        InfoToko it = buka(InfoToko.class, in);
        ((EditText) it.findViewById(R.id.txtNama)).setText("Toko Maju");
        ((EditText) it.findViewById(R.id.txtAlamat)).setText("Jl. Mawar 1");
        ((EditText) it.findViewById(R.id.txtTelepon)).setText("0812");
        ((EditText) it.findViewById(R.id.txtCatatanKaki)).setText("Terima kasih");

        // logo: storage permission granted, PickPics hands back the chosen file's path
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        it.findViewById(R.id.lblLogo).performClick();
        Intent pick = shadowOf(it).getNextStartedActivityForResult().intent;
        assertEquals(PickPics.class.getName(), pick.getComponent().getClassName());
        File foto = new File(it.getCacheDir(), "foto.png");
        Bitmap bm = Bitmap.createBitmap(600, 200, Bitmap.Config.ARGB_8888);
        bm.eraseColor(Color.RED);
        try (FileOutputStream os = new FileOutputStream(foto)) {
            bm.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        shadowOf(it).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("datapath", foto.getPath()));
        File logo = new File(it.getExternalFilesDir(null), "Pictures/logo.png");
        assertTrue(logo.exists());

        // signature: drawn on TandaTangan, saved as Signature/ttd.png
        it.findViewById(R.id.lblTandaTangan).performClick();
        Intent ttdIn = shadowOf(it).getNextStartedActivityForResult().intent;
        TandaTangan tt = Robolectric.buildActivity(TandaTangan.class, ttdIn).setup().visible().get();
        View kanvas = tt.findViewById(R.id.kanvas);
        long t = SystemClock.uptimeMillis();
        kanvas.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        kanvas.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 60, 40, 0));
        tt.findViewById(R.id.btnSimpan).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(tt).getResultCode());
        assertTrue(new File(tt.getExternalFilesDir(null), "Signature/ttd.png").exists());
        shadowOf(it).receiveResult(ttdIn, Activity.RESULT_OK, null);

        klikOK(it);
        assertTrue(it.isFinishing());
        assertEquals("Toko Maju", setting("NamaToko"));
        assertEquals("Jl. Mawar 1", setting("Alamat"));
        assertEquals("0812", setting("Telepon"));
        assertEquals("Terima kasih", setting("CatatanKaki"));

        // the note's preview shows them
        InputNota nota = notaBaru(ma);
        klikOK(nota);
        PreviewNota pn = Robolectric.buildActivity(PreviewNota.class, shadowOf(nota).getNextStartedActivity()).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals("Toko Maju", ((TextView) pn.findViewById(R.id.lblNamaToko)).getText().toString());
        assertTrue(((TextView) pn.findViewById(R.id.lblCatatanKaki)).getText().toString().contains("Terima kasih"));
        android.graphics.drawable.Drawable dl = ((android.widget.ImageView) pn.findViewById(R.id.imgLogo)).getDrawable();
        assertNotNull(((android.graphics.drawable.BitmapDrawable) dl).getBitmap());
    }

    @Test
    public void password_setDenganKodeVerifikasi_laluUbah() {
        MainActivity ma = mulai();
        ListView lst = bukaSetting(ma);
        Intent in = klikBaris(ma, lst, 2);
        assertEquals(Password.class.getName(), in.getComponent().getClassName());
        Password pw = buka(Password.class, in);
        ((EditText) pw.findViewById(R.id.txtEmail)).setText("pemilik@mail.example");
        ((EditText) pw.findViewById(R.id.txtPasswd)).setText("rahasia");
        ((EditText) pw.findViewById(R.id.txtKonfirmasi)).setText("rahasia");
        klikOK(pw);
        Tunggu.sampai(() -> {
            synchronized (kodeTerkirim) {
                return kodeTerkirim.containsKey("Kode");
            }
        });
        assertEquals("pemilik@mail.example", kodeTerkirim.get("Email"));
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        EditText isian = (EditText) shadowOf(d).getView();
        // a wrong code is refused: the dialog stays, nothing saved
        String kode = kodeTerkirim.get("Kode");
        isian.setText(kode.equals("000000") ? "111111" : "000000");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(d.isShowing());
        assertEquals("", setting("Passwd"));
        isian.setText(kode);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("rahasia", setting("Passwd"));
        assertEquals("pemilik@mail.example", setting("Email"));
        assertTrue(pw.isFinishing());

        // change: the row now asks for the current password first
        lst.performItemClick(lst.getAdapter().getView(2, null, lst), 2, 2);
        ShadowLooper.idleMainLooper();
        AlertDialog tanya = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(tanya).getView()).setText("rahasia");
        tanya.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Password pw2 = buka(Password.class, shadowOf(ma).getNextStartedActivity());
        ((EditText) pw2.findViewById(R.id.txtPasswd)).setText("baru123");
        ((EditText) pw2.findViewById(R.id.txtKonfirmasi)).setText("baru123");
        klikOK(pw2);
        assertEquals("baru123", setting("Passwd"));
    }

    @Test
    public void lokalisasi_simpanMataUangDesimalTanggalPIN() {
        MainActivity ma = mulai();
        Intent in = klikBaris(ma, bukaSetting(ma), 3);
        assertEquals(Lokalisasi.class.getName(), in.getComponent().getClassName());
        Lokalisasi lk = buka(Lokalisasi.class, in);
        ((EditText) lk.findViewById(R.id.txtMataUang)).setText("Rp");
        lk.findViewById(R.id.txtDigitDesimal).performClick();
        pilihItem(2); // 0.00
        lk.findViewById(R.id.txtFormatTanggal).performClick();
        pilihItem(2); // yyyy/mm/dd
        ((TextView) lk.findViewById(R.id.txtLabelAt)).setText("x");
        ((Spinner) lk.findViewById(R.id.cmbPakaiPIN)).setSelection(0);
        ShadowLooper.idleMainLooper();
        ((EditText) lk.findViewById(R.id.txtPIN)).setText("1234567"); // the PIN pad takes six digits
        klikOK(lk);
        assertTrue(lk.isFinishing());

        assertEquals("Rp", setting("MataUang"));
        assertEquals("yyyy/mm/dd", setting("FormatTanggal"));
        assertEquals("123456", Utils.getPIN(lk));
        assertTrue(setting("SettingLain").contains("|" + GlobalVars.TAG_SETTINGLAIN_LABELAT + "=x|"));
        // the app follows: amounts with two decimals, dates in the new order
        Utils.pemisahCurrency();
        assertEquals("1" + Utils.pemisahribuan + "234" + Utils.pemisahpecahan + "50", Utils.formatCur(1234.5));
        assertEquals("2026/12/14", Utils.DBDateToIndoDate("2026-12-14"));

        // PIN set: the next start opens PINLogin
        Robolectric.buildActivity(MainActivity.class).setup();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        while (next != null && !PINLogin.class.getName().equals(next.getComponent().getClassName()))
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(next);
    }

    @Test
    public void formatNoNota_notaBaruMemakaiFormat() {
        MainActivity ma = mulai();
        Lokalisasi lk = buka(Lokalisasi.class, klikBaris(ma, bukaSetting(ma), 3));
        lk.findViewById(R.id.txtFormatNoNota).performClick();
        Intent fIn = shadowOf(lk).getNextStartedActivityForResult().intent;
        FormatNoNota f = buka(FormatNoNota.class, fIn);
        ((android.widget.Switch) f.findViewById(R.id.switchPakaiNoNota)).setChecked(true);
        ((EditText) f.findViewById(R.id.txtPrefixNoNota)).setText("NT-");
        f.findViewById(R.id.txtDigitNoNota).performClick();
        pilihItem(1); // 3
        ((EditText) f.findViewById(R.id.txtNextNoNota)).setText("7");
        klikOK(f);
        assertEquals(Activity.RESULT_OK, shadowOf(f).getResultCode());
        shadowOf(lk).receiveResult(fIn, Activity.RESULT_OK, shadowOf(f).getResultIntent());
        assertEquals("NT-000", ((TextView) lk.findViewById(R.id.txtFormatNoNota)).getText().toString());

        // a new note from the list: FAB → customer → note
        notaBaru(ma);
        assertEquals("NT-007", notaTerakhir());
        assertEquals(8, Integer.parseInt(setting("NextNoNota")));
    }

    /** Note list FAB → InputPelanggan (cash) → OK → InputNota, as the user starts a new note. */
    private InputNota notaBaru(MainActivity ma) {
        ma.findViewById(R.id.mnuNota).performClick();
        ShadowLooper.idleMainLooper();
        ma.findViewById(R.id.fabTambah).performClick();
        InputPelanggan ip = buka(InputPelanggan.class, shadowOf(ma).getNextStartedActivity());
        klikOK(ip);
        return buka(InputNota.class, shadowOf(ip).getNextStartedActivity());
    }

    private static String notaTerakhir() {
        DBHelper h = new DBHelper(RuntimeEnvironment.getApplication(), GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
        Cursor c = h.getWritableDatabase().rawQuery("SELECT NoNota FROM tbjual ORDER BY _no DESC LIMIT 1", null);
        String s = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        h.close();
        return s;
    }

    @Test
    public void pin_ikonLogoutKembaliKePINLogin() {
        Utils.SimpanSetting(RuntimeEnvironment.getApplication(), "SettingLain", "|" + GlobalVars.TAG_SETTINGLAIN_PAKAIPIN + "=654321|");
        int[] nav = {R.id.mnuNota, R.id.mnuItem, R.id.mnuLaporan, R.id.mnuSetting};
        for (int menu : nav) {
            GlobalVars.LOGIN_PIN = true;
            MainActivity ma = mulai();
            ma.findViewById(menu).performClick();
            ShadowLooper.idleMainLooper();
            View logout = null;
            for (androidx.fragment.app.Fragment fr : ((FragmentActivity) ma).getSupportFragmentManager().getFragments())
                if (fr.isVisible() && fr.getView() != null) logout = fr.getView().findViewById(R.id.imgLogout);
            assertNotNull(logout);
            logout.performClick();
            assertFalse(GlobalVars.LOGIN_PIN);
            assertTrue(ma.isFinishing());
            Intent pin = shadowOf(ma).getNextStartedActivity();
            assertEquals(PINLogin.class.getName(), pin.getComponent().getClassName());

            PINLogin pl = buka(PINLogin.class, pin);
            for (int i = 0; i < 6; i++) pl.findViewById(R.id.lbl1).performClick();
            ShadowLooper.idleMainLooper(200, java.util.concurrent.TimeUnit.MILLISECONDS);
            assertFalse(GlobalVars.LOGIN_PIN);
            assertNotNull(ShadowToast.getTextOfLatestToast());
            int[] benar = {R.id.lbl6, R.id.lbl5, R.id.lbl4, R.id.lbl3, R.id.lbl2, R.id.lbl1};
            for (int id : benar) pl.findViewById(id).performClick();
            assertTrue(GlobalVars.LOGIN_PIN);
            assertEquals(MainActivity.class.getName(), shadowOf(pl).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void barisSubscribeDanBantuan() {
        MainActivity ma = mulai();
        ListView lst = bukaSetting(ma);
        Intent sub = klikBaris(ma, lst, 7);
        assertEquals(Subscribe.class.getName(), sub.getComponent().getClassName());
        Intent help = klikBaris(ma, lst, 8);
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        assertEquals(Uri.parse(GlobalVars.link_bantuan), help.getData());
        assertTrue(Utils.SedangDemo());
    }

    @Test
    public void fiturRekeningTokoMati_barisSettingBergeser() {
        org.robolectric.android.controller.ActivityController<MainActivity> ctl = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity ma = ctl.get();
        ListView lst = bukaSetting(ma);
        assertEquals(10, lst.getAdapter().getCount());
        Lokalisasi lk = buka(Lokalisasi.class, klikBaris(ma, lst, 3));
        ((android.widget.Switch) lk.findViewById(R.id.switchRekeningToko)).setChecked(false);
        klikOK(lk);
        assertFalse(setting("SettingLain").contains("|" + GlobalVars.TAG_SETTINGLAIN_FITURREKENINGTOKO + "|"));
        // back on Setting the account row is gone and the rows below it move up
        ctl.pause().resume();
        ShadowLooper.idleMainLooper();
        assertEquals(9, lst.getAdapter().getCount());
        String[] tujuan = {InfoToko.class.getName(), Password.class.getName(), Lokalisasi.class.getName(),
                BackupRestore.class.getName(), Cloud.class.getName(), EximData.class.getName(), Subscribe.class.getName()};
        for (int i = 0; i < tujuan.length; i++)
            assertEquals(tujuan[i], klikBaris(ma, lst, i).getComponent().getClassName());
        assertEquals(Intent.ACTION_VIEW, klikBaris(ma, lst, 7).getAction());
    }
}

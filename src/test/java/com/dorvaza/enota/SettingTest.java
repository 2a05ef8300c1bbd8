/*
 * Exercises the settings screens through the app's own navigation under Robolectric. Rows of the
 * settings list are clicked, each started intent is built into its activity, and results are
 * returned with receiveResult. A local HTTP server stands in for the verification and cloud
 * endpoints: GlobalVars URLs point at it, and its handler records each posted form so tests can
 * read the generated code or check cloud fields. The server answers ERR: only when NewPasswd is
 * tolak, which lets a test force a refused change. Saved values are checked through
 * Utils.BacaSetting and through the GlobalVars filled from them, and the default locale is
 * restored after each test because number formatting follows it.
 */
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
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** Settings: shop info, password, preferences, note numbers, PIN, subscription and help rows. */
@RunWith(RobolectricTestRunner.class)
public class SettingTest {
    /**
     * Bound to port 0 in setUp, so the system picks a free port for each test.
     */
    private HttpServer server;
    /** Last form posted to the verification page (the code that would be mailed). */
    private final Map<String, String> kodeTerkirim = new HashMap<>();
    /**
     * Saved before any test calls Locale.setDefault and restored in tearDown, so later tests keep
     * the original separators.
     */
    private Locale localeAwal;
    /** Last form the cloud server got. */
    private final Map<String, String> formCloud = new HashMap<>();

    @Before
    public void setUp() throws Exception {
        localeAwal = Locale.getDefault();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The handler runs on the server's own threads, not the test thread, so both maps are
        // written under their own lock and must be read the same way.
        server.createContext("/", ex -> {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, String> form = new HashMap<>();
            // Parses a url-encoded form body. Pairs without an equals sign are dropped, and each
            // pair is split at its first equals sign only, so an equals sign inside a value
            // survives.
            for (String kv : body.split("&")) {
                String[] p = kv.split("=", 2);
                if (p.length == 2) form.put(URLDecoder.decode(p[0], "UTF-8"), URLDecoder.decode(p[1], "UTF-8"));
            }
            // Verification posts are merged into kodeTerkirim and never cleared, so the code stays
            // readable after later requests.
            if (ex.getRequestURI().getPath().startsWith("/verifikasi")) {
                synchronized (kodeTerkirim) {
                    kodeTerkirim.putAll(form);
                }
            }
            // formCloud holds only the latest form; it is cleared first so keys from an earlier
            // request cannot linger.
            synchronized (formCloud) {
                formCloud.clear();
                formCloud.putAll(form);
            }
            // A fixed-length body is sent: ERR: for the one refused password and OK: for
            // everything else.
            byte[] out = ("tolak".equals(form.get("NewPasswd")) ? "ERR:" : "OK:").getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, out.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out);
            }
        });
        server.start();
        String host = "http://127.0.0.1:" + server.getAddress().getPort();
        // The app's endpoints must point here before any screen that posts is built.
        GlobalVars.link_kirimverifikasi = host + "/verifikasi.php";
        GlobalVars.urlCloud = host + "/exec2.php";
        // These statics outlive a test, so each test starts logged out of the PIN and with no
        // pending menu refresh.
        GlobalVars.LOGIN_PIN = false;
        Setting.bRefreshMenu = false;
    }

    @After
    public void tearDown() {
        // Stops at once, without waiting for exchanges still in progress.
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
        // The bottom navigation switches fragments by posted work, hence the idle before the list
        // is looked up.
        ma.findViewById(R.id.mnuSetting).performClick();
        ShadowLooper.idleMainLooper();
        ListView lst = ma.findViewById(R.id.lstMenuSetting);
        assertNotNull(lst);
        return lst;
    }

    /**
     * Renders row pos through the adapter, clicks it, runs posted work, then pops the started
     * intent. The result is null when the row started nothing, for example when it only opened a
     * dialog.
     */
    private Intent klikBaris(MainActivity ma, ListView lst, int pos) {
        lst.performItemClick(lst.getAdapter().getView(pos, null, lst), pos, pos);
        ShadowLooper.idleMainLooper();
        return shadowOf(ma).getNextStartedActivity();
    }

    /**
     * Idles after OK so handlers posted by the save run before assertions.
     */
    private static void klikOK(Activity a) {
        shadowOf(a).clickMenuItem(R.id.mnuOK);
        ShadowLooper.idleMainLooper();
    }

    /** Picks item i of the latest list dialog (setItems). */
    private static void pilihItem(int i) {
        // clickOnItem acts on dialogs built with setItems, so the latest alert dialog must be such
        // a list.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(d).clickOnItem(i);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Reads one column of the settings table through the app's own reader.
     */
    private static String setting(String kolom) {
        return Utils.BacaSetting(RuntimeEnvironment.getApplication(), kolom);
    }

    /**
     * Drives the activity through create, start and resume; the intent's extras are all the screen
     * receives.
     */
    private static <T extends Activity> T buka(Class<T> cls, Intent in) {
        return Robolectric.buildActivity(cls, in).setup().get();
    }

    /**
     * Flattens the tree depth-first, parent before children, v itself included.
     */
    private static java.util.List<View> cariSemua(View v) {
        java.util.List<View> l = new java.util.ArrayList<>();
        l.add(v);
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) l.addAll(cariSemua(((android.view.ViewGroup) v).getChildAt(i)));
        return l;
    }

    /** The device's media store holding one photo (Robolectric has none). */
    public static class Galeri extends android.content.ContentProvider {
        /**
         * Must be set before the provider is queried; query reads it for every image row.
         */
        static File foto;

        @Override public boolean onCreate() { return true; }

        /**
         * Echoes whatever projection is asked for. Non-image URIs get an empty cursor; image URIs
         * get one row whose _data and display name come from foto, with bucket Kamera, a PNG mime
         * type and 1 in every other column.
         */
        @Override
        public Cursor query(Uri uri, String[] proj, String sel, String[] args, String order) {
            android.database.MatrixCursor c = new android.database.MatrixCursor(proj);
            if (!uri.toString().contains("images")) return c;
            Object[] row = new Object[proj.length];
            for (int i = 0; i < proj.length; i++)
                row[i] = proj[i].equals("_data") ? foto.getPath() : proj[i].equals("_display_name") ? foto.getName()
                        : proj[i].equals("bucket_display_name") ? "Kamera" : proj[i].equals("mime_type") ? "image/png" : "1";
            c.addRow(row);
            return c;
        }

        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, android.content.ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, android.content.ContentValues v, String s, String[] a) { return 0; }
    }

    // ---------------------------------------------------------------- jobs

    @Test
    public void infoToko_simpanNamaLogoTandaTangan() throws Exception {
        MainActivity ma = mulai();
        // Row 0 of the settings list opens InfoToko.
        Intent in = klikBaris(ma, bukaSetting(ma), 0);
        assertEquals(InfoToko.class.getName(), in.getComponent().getClassName());
        InfoToko it = buka(InfoToko.class, in);
        ((EditText) it.findViewById(R.id.txtNama)).setText("Toko Maju");
        ((EditText) it.findViewById(R.id.txtAlamat)).setText("Jl. Mawar 1");
        ((EditText) it.findViewById(R.id.txtTelepon)).setText("0812");
        ((EditText) it.findViewById(R.id.txtCatatanKaki)).setText("Terima kasih");

        // logo: storage permission granted, PickPics hands back the chosen file's path
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        // With the image permission granted, tapping the logo starts PickPics for result.
        it.findViewById(R.id.lblLogo).performClick();
        Intent pick = shadowOf(it).getNextStartedActivityForResult().intent;
        assertEquals(PickPics.class.getName(), pick.getComponent().getClassName());
        // A real 600x200 PNG is written so the picker and preview have a decodable file to load.
        File foto = new File(it.getCacheDir(), "Kamera/foto.png");
        foto.getParentFile().mkdirs();
        Bitmap bm = Bitmap.createBitmap(600, 200, Bitmap.Config.ARGB_8888);
        bm.eraseColor(Color.RED);
        try (FileOutputStream os = new FileOutputStream(foto)) {
            bm.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        Galeri.foto = foto;
        // The media authority routes MediaStore queries to Galeri.
        Robolectric.setupContentProvider(Galeri.class, "media");
        PickPics pp = buka(PickPics.class, pick);
        androidx.recyclerview.widget.RecyclerView rv = pp.findViewById(R.id.rvImage);
        // The image list fills asynchronously, so the test waits for at least one item.
        Tunggu.sampai(() -> rv.getAdapter().getItemCount() > 0);
        // The RecyclerView creates no child views until it is measured and laid out.
        rv.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 600, 800);
        Intent prevIn = null;
        // Every clickable view in the first cell is tried until one starts an activity for result,
        // which is the preview screen; the loop stops clicking once that intent is found.
        for (View v : cariSemua(rv.getChildAt(0)))
            if (v.hasOnClickListeners() && prevIn == null) {
                v.performClick();
                org.robolectric.shadows.ShadowActivity.IntentForResult r = shadowOf(pp).getNextStartedActivityForResult();
                if (r != null) prevIn = r.intent;
            }
        assertNotNull(prevIn);
        com.dorvaza.enota.pickpics.PreviewImage pv = buka(com.dorvaza.enota.pickpics.PreviewImage.class, prevIn);
        klikOK(pv);
        // Results are passed down the chain: preview to PickPics, then PickPics to InfoToko, which
        // must then write the logo file.
        shadowOf(pp).receiveResult(prevIn, Activity.RESULT_OK, shadowOf(pv).getResultIntent());
        assertEquals(Activity.RESULT_OK, shadowOf(pp).getResultCode());
        shadowOf(it).receiveResult(pick, Activity.RESULT_OK, shadowOf(pp).getResultIntent());
        File logo = new File(it.getExternalFilesDir(null), "Pictures/logo.png");
        assertTrue(logo.exists());

        // signature: drawn on TandaTangan, saved as Signature/ttd.png
        it.findViewById(R.id.lblTandaTangan).performClick();
        Intent ttdIn = shadowOf(it).getNextStartedActivityForResult().intent;
        // visible() attaches the window so the canvas has a size and receives touches.
        TandaTangan tt = Robolectric.buildActivity(TandaTangan.class, ttdIn).setup().visible().get();
        View kanvas = tt.findViewById(R.id.kanvas);
        long t = SystemClock.uptimeMillis();
        // A down followed by a move draws a stroke, so there is something to save.
        kanvas.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        kanvas.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 60, 40, 0));
        tt.findViewById(R.id.btnSimpan).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(tt).getResultCode());
        assertTrue(new File(tt.getExternalFilesDir(null), "Signature/ttd.png").exists());
        // The result intent is null; the saved file on disk is what InfoToko uses.
        shadowOf(it).receiveResult(ttdIn, Activity.RESULT_OK, null);

        // OK saves the four text fields and finishes InfoToko.
        klikOK(it);
        assertTrue(it.isFinishing());
        assertEquals("Toko Maju", setting("NamaToko"));
        assertEquals("Jl. Mawar 1", setting("Alamat"));
        assertEquals("0812", setting("Telepon"));
        assertEquals("Terima kasih", setting("CatatanKaki"));

        // the note's preview shows them
        InputNota nota = notaBaru(ma);
        klikOK(nota);
        // The preview is built from the intent the note's OK started.
        PreviewNota pn = Robolectric.buildActivity(PreviewNota.class, shadowOf(nota).getNextStartedActivity()).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals("Toko Maju", ((TextView) pn.findViewById(R.id.lblNamaToko)).getText().toString());
        assertTrue(((TextView) pn.findViewById(R.id.lblCatatanKaki)).getText().toString().contains("Terima kasih"));
        android.graphics.drawable.Drawable dl = ((android.widget.ImageView) pn.findViewById(R.id.imgLogo)).getDrawable();
        // The logo file saved earlier is loaded into the preview as a bitmap.
        assertNotNull(((android.graphics.drawable.BitmapDrawable) dl).getBitmap());
    }

    @Test
    public void password_setDenganKodeVerifikasi_laluUbah() {
        MainActivity ma = mulai();
        ListView lst = bukaSetting(ma);
        // Row 2 opens Password directly while no password is set.
        Intent in = klikBaris(ma, lst, 2);
        assertEquals(Password.class.getName(), in.getComponent().getClassName());
        Password pw = buka(Password.class, in);
        ((EditText) pw.findViewById(R.id.txtEmail)).setText("pemilik@mail.example");
        ((EditText) pw.findViewById(R.id.txtPasswd)).setText("rahasia");
        ((EditText) pw.findViewById(R.id.txtKonfirmasi)).setText("rahasia");
        // OK posts the email and a code to the verification endpoint on a background thread; the
        // test waits until the server has recorded the code.
        klikOK(pw);
        Tunggu.sampai(() -> {
            synchronized (kodeTerkirim) {
                return kodeTerkirim.containsKey("Kode");
            }
        });
        assertEquals("pemilik@mail.example", kodeTerkirim.get("Email"));
        // The code prompt is an alert dialog whose custom view is the EditText.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        EditText isian = (EditText) shadowOf(d).getView();
        // a wrong code is refused: the dialog stays, nothing saved
        String kode = kodeTerkirim.get("Kode");
        // Picks a code that surely differs from the one sent.
        isian.setText(kode.equals("000000") ? "111111" : "000000");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // A wrong code keeps the dialog open and stores nothing.
        assertTrue(d.isShowing());
        assertEquals("", setting("Passwd"));
        isian.setText(kode);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The right code saves both the password and the email and finishes the screen.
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
        // The change is saved at once, with no second verification round.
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
        // Each list-style field opens a setItems dialog; the index selects the format.
        pilihItem(2); // 0.00
        lk.findViewById(R.id.txtFormatTanggal).performClick();
        pilihItem(2); // yyyy/mm/dd
        ((TextView) lk.findViewById(R.id.txtLabelAt)).setText("x");
        ((TextView) lk.findViewById(R.id.txtLabelTotalJumlahHarga)).setText("Jml");
        ((TextView) lk.findViewById(R.id.txtLogoStruk_W)).setText("");
        ((Spinner) lk.findViewById(R.id.cmbAutoCreateNewItem)).setSelection(1);
        ((Spinner) lk.findViewById(R.id.cmbInputBayar)).setSelection(2);
        ((Spinner) lk.findViewById(R.id.cmbTampilStok)).setSelection(0);
        ((Spinner) lk.findViewById(R.id.cmbFilterItemMaxRows)).setSelection(3);
        ((android.widget.Switch) lk.findViewById(R.id.switchBranch)).setChecked(true);
        ((Spinner) lk.findViewById(R.id.cmbPakaiPIN)).setSelection(0);
        // Lets spinner selection callbacks run before the PIN field is filled.
        ShadowLooper.idleMainLooper();
        ((EditText) lk.findViewById(R.id.txtPIN)).setText("1234567"); // the PIN pad takes six digits
        klikOK(lk);
        assertTrue(lk.isFinishing());
        // the app reads back what the screen stored
        assertFalse(GlobalVars.SETTINGLAIN_AUTOCREATENEWITEM);
        assertEquals(2, GlobalVars.SETTINGLAIN_INPUTBAYAR_PREFERENSI);
        assertTrue(GlobalVars.SETTINGLAIN_TAMPILSTOK);
        // An emptied logo width is stored as 310.
        assertEquals(310, GlobalVars.SETTINGLAIN_PANJANGLOGOSTRUK);
        assertEquals("Jml", GlobalVars.SETTINGLAIN_LABELTOTALJUMLAHHARGA);
        assertEquals("x", GlobalVars.SETTINGLAIN_LABELAT);
        assertEquals(75, GlobalVars.autocompletemaxfilter);
        assertTrue(GlobalVars.SETTINGLAIN_FITURBRANCH);

        assertEquals("Rp", setting("MataUang"));
        assertEquals("yyyy/mm/dd", setting("FormatTanggal"));
        // Of the seven digits typed, only the first six, 123456, are stored.
        assertEquals("123456", Utils.getPIN(lk));
        // SettingLain keeps tagged fields as pipe-separated TAG=value segments, so a value is
        // found by its surrounding pipes.
        assertTrue(setting("SettingLain").contains("|" + GlobalVars.TAG_SETTINGLAIN_LABELAT + "=x|"));
        // the app follows: amounts with two decimals, dates in the new order
        Utils.pemisahCurrency();
        // With two decimals, 1234.5 becomes 1, thousands separator, 234, decimal separator, 50,
        // whatever separators the device uses.
        assertEquals("1" + Utils.pemisahribuan + "234" + Utils.pemisahpecahan + "50", Utils.formatCur(1234.5));
        assertEquals("2026/12/14", Utils.DBDateToIndoDate("2026-12-14"));

        // PIN set: the next start opens PINLogin
        Robolectric.buildActivity(MainActivity.class).setup();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Earlier screens may have queued other intents on the application, so they are skipped
        // until PINLogin turns up; the assertion fails if it never does.
        while (next != null && !PINLogin.class.getName().equals(next.getComponent().getClassName()))
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(next);
    }

    @Test
    public void formatNoNota_notaBaruMemakaiFormat() {
        MainActivity ma = mulai();
        Lokalisasi lk = buka(Lokalisasi.class, klikBaris(ma, bukaSetting(ma), 3));
        // The note number format opens from Lokalisasi for result.
        lk.findViewById(R.id.txtFormatNoNota).performClick();
        Intent fIn = shadowOf(lk).getNextStartedActivityForResult().intent;
        FormatNoNota f = buka(FormatNoNota.class, fIn);
        ((android.widget.Switch) f.findViewById(R.id.switchPakaiNoNota)).setChecked(true);
        ((EditText) f.findViewById(R.id.txtPrefixNoNota)).setText("NT-");
        f.findViewById(R.id.txtDigitNoNota).performClick();
        pilihItem(1); // 3
        // Kept so the test can show that a refused save leaves the counter unchanged.
        String nextAwal = setting("NextNoNota");
        ((EditText) f.findViewById(R.id.txtNextNoNota)).setText("");   // cleared: OK saves nothing, the screen stays
        klikOK(f);
        assertFalse(f.isFinishing());
        assertEquals(nextAwal, setting("NextNoNota"));
        ((EditText) f.findViewById(R.id.txtNextNoNota)).setText("7");
        klikOK(f);
        assertEquals(Activity.RESULT_OK, shadowOf(f).getResultCode());
        shadowOf(lk).receiveResult(fIn, Activity.RESULT_OK, shadowOf(f).getResultIntent());
        // Lokalisasi shows the format as prefix plus one zero per digit: NT- with 3 digits gives
        // NT-000.
        assertEquals("NT-000", ((TextView) lk.findViewById(R.id.txtFormatNoNota)).getText().toString());

        // a new note from the list: FAB → customer → note
        notaBaru(ma);
        // The stored next number 7 is padded to three digits, and the counter then moves to 8.
        assertEquals("NT-007", notaTerakhir());
        assertEquals(8, Integer.parseInt(setting("NextNoNota")));
    }

    /** Note list FAB → InputPelanggan (cash) → OK → InputNota, as the user starts a new note. */
    private InputNota notaBaru(MainActivity ma) {
        // Selects the note tab first so fabTambah is the note list's add button.
        ma.findViewById(R.id.mnuNota).performClick();
        ShadowLooper.idleMainLooper();
        ma.findViewById(R.id.fabTambah).performClick();
        InputPelanggan ip = buka(InputPelanggan.class, shadowOf(ma).getNextStartedActivity());
        // OK on an untouched InputPelanggan goes straight on to InputNota.
        klikOK(ip);
        return buka(InputNota.class, shadowOf(ip).getNextStartedActivity());
    }

    private static String notaTerakhir() {
        // The highest _no is the newest note; the result is null when tbjual is empty.
        DBHelper h = new DBHelper(RuntimeEnvironment.getApplication(), GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
        Cursor c = h.getWritableDatabase().rawQuery("SELECT NoNota FROM tbjual ORDER BY _no DESC LIMIT 1", null);
        String s = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        h.close();
        return s;
    }

    @Test
    public void pin_ikonLogoutKembaliKePINLogin() {
        // Storing a PIN under the PIN tag turns PIN login on.
        Utils.SimpanSetting(RuntimeEnvironment.getApplication(), "SettingLain", "|" + GlobalVars.TAG_SETTINGLAIN_PAKAIPIN + "=654321|");
        int[] nav = {R.id.mnuNota, R.id.mnuItem, R.id.mnuLaporan, R.id.mnuSetting};
        for (int menu : nav) {
            // Each round starts logged in, so the logout icon shows on every tab.
            GlobalVars.LOGIN_PIN = true;
            MainActivity ma = mulai();
            ma.findViewById(menu).performClick();
            ShadowLooper.idleMainLooper();
            View logout = null;
            // The icon is looked up in whichever fragment is visible; the last visible fragment
            // with a view wins.
            for (androidx.fragment.app.Fragment fr : ((FragmentActivity) ma).getSupportFragmentManager().getFragments())
                if (fr.isVisible() && fr.getView() != null) logout = fr.getView().findViewById(R.id.imgLogout);
            assertEquals(View.VISIBLE, logout.getVisibility());
            logout.performClick();
            // Logging out clears the flag, finishes MainActivity and starts PINLogin.
            assertFalse(GlobalVars.LOGIN_PIN);
            assertTrue(ma.isFinishing());
            Intent pin = shadowOf(ma).getNextStartedActivity();
            assertEquals(PINLogin.class.getName(), pin.getComponent().getClassName());

            PINLogin pl = buka(PINLogin.class, pin);
            // Six presses of one key make a wrong PIN; the 200 ms idle lets the delayed refusal
            // run.
            for (int i = 0; i < 6; i++) pl.findViewById(R.id.lbl1).performClick();
            ShadowLooper.idleMainLooper(200, java.util.concurrent.TimeUnit.MILLISECONDS);
            assertFalse(GlobalVars.LOGIN_PIN);
            assertNotNull(ShadowToast.getTextOfLatestToast());
            // The stored PIN, entered as keys 6 down to 1, is accepted on the sixth key without
            // any idle.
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
        // Row 7 opens Subscribe.
        Intent sub = klikBaris(ma, lst, 7);
        assertEquals(Subscribe.class.getName(), sub.getComponent().getClassName());
        // Row 8 opens the help link as a view intent.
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
        // Ten rows are shown while the shop account feature is on.
        assertEquals(10, lst.getAdapter().getCount());
        Lokalisasi lk = buka(Lokalisasi.class, klikBaris(ma, lst, 3));
        ((android.widget.Switch) lk.findViewById(R.id.switchRekeningToko)).setChecked(false);
        klikOK(lk);
        // The feature's tag is dropped from SettingLain when the switch is off.
        assertFalse(setting("SettingLain").contains("|" + GlobalVars.TAG_SETTINGLAIN_FITURREKENINGTOKO + "|"));
        // back on Setting the account row is gone and the rows below it move up
        ctl.pause().resume();
        ShadowLooper.idleMainLooper();
        assertEquals(9, lst.getAdapter().getCount());
        String[] tujuan = {InfoToko.class.getName(), Password.class.getName(), Lokalisasi.class.getName(),
                BackupRestore.class.getName(), Cloud.class.getName(), EximData.class.getName(), Subscribe.class.getName()};
        // With the account row gone, rows 0 to 6 open these screens in order and row 7 is now
        // help.
        for (int i = 0; i < tujuan.length; i++)
            assertEquals(tujuan[i], klikBaris(ma, lst, i).getComponent().getClassName());
        assertEquals(Intent.ACTION_VIEW, klikBaris(ma, lst, 7).getAction());
    }

    // ---------------------------------------------------------------- rules

    private static void sql(String q, Object... arg) {
        // Each statement opens and closes its own helper, so nothing is held between calls.
        DBHelper h = new DBHelper(RuntimeEnvironment.getApplication(), GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
        h.getWritableDatabase().execSQL(q, arg);
        h.close();
    }

    /**
     * Collects the text of every TextView in depth-first order, each followed by a space; other
     * leaf views add nothing.
     */
    private static String teks(View v) {
        if (v instanceof TextView) return ((TextView) v).getText() + " ";
        StringBuilder sb = new StringBuilder();
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) sb.append(teks(((android.view.ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }

    /** Decimal digits and date format saved in Lokalisasi change the note list; separators follow the device. */
    @Test
    public void aturan_formatAngkaDanTanggal() {
        // The US locale gives a comma for thousands and a dot for decimals.
        Locale.setDefault(Locale.US);
        MainActivity ma = mulai();
        InputNota nota = notaBaru(ma);
        // Total and date are written straight onto the newest note, so the list has known values
        // to format.
        sql("UPDATE tbjual SET Total=?, Tanggal=? WHERE _no=?", 1234.5, "2026-03-09", notaTerakhirNo());
        nota.finish();
        Lokalisasi lk = buka(Lokalisasi.class, klikBaris(ma, bukaSetting(ma), 3));
        lk.findViewById(R.id.txtDigitDesimal).performClick();
        pilihItem(2); // 0.00
        // The sample updates as soon as the choice is made: 1234.5 with two decimals shows as
        // 1,234.50 followed by a space.
        assertEquals("1,234.50 ", ((TextView) lk.findViewById(R.id.lblSampelNominal)).getText().toString());
        lk.findViewById(R.id.txtFormatTanggal).performClick();
        pilihItem(1); // mm/dd/yyyy
        klikOK(lk);
        // A new MainActivity reloads the settings before the note list is read.
        MainActivity ma2 = mulai();
        ma2.findViewById(R.id.mnuNota).performClick();
        ShadowLooper.idleMainLooper();
        ListView daftar = ma2.findViewById(R.id.lstDaftar);
        // The note list fills asynchronously.
        Tunggu.sampai(() -> daftar.getAdapter() != null && daftar.getAdapter().getCount() > 0);
        String baris = "";
        for (int i = 0; i < daftar.getAdapter().getCount(); i++) baris += teks(daftar.getAdapter().getView(i, null, daftar));
        assertTrue(baris, baris.contains("03/09/2026"));
        assertTrue(baris, baris.contains("1,234.50"));

        // a device with comma decimals: separators swap, the stored digit pattern is shown with them
        Locale.setDefault(Locale.GERMANY);
        // Separators must be reread after the locale changes; under German rules, dot and comma
        // swap.
        Utils.pemisahCurrency();
        assertEquals("1.234,50", Utils.formatCur(1234.5));
        assertEquals(1234.5, Utils.stringCurToDouble("1.234,50"), 0);
        Lokalisasi lk2 = buka(Lokalisasi.class, new Intent());
        // The stored two-decimal pattern is shown with the device's decimal separator.
        assertEquals("0,00", ((TextView) lk2.findViewById(R.id.txtDigitDesimal)).getText().toString());
        lk2.findViewById(R.id.txtDigitDesimal).performClick();
        pilihItem(6); // 0.## : trailing zeros trimmed
        klikOK(lk2);
        // Trimming drops trailing zeros: 1234.5 keeps one decimal, and 1234 shows no decimal
        // separator at all.
        assertEquals("1.234,5", Utils.formatCur(1234.5));
        assertEquals("1.234", Utils.formatCur(1234));

        // each date format shows and reads back the same day
        String[] pola = {"dd/mm/yyyy", "mm/dd/yyyy", "yyyy/mm/dd"};
        String[] tampil = {"09/03/2026", "03/09/2026", "2026/03/09"};
        for (int i = 0; i < pola.length; i++) {
            // The format is set directly, without the screen; each pattern must turn the database
            // date into its display form and back again unchanged.
            GlobalVars.SETTING_FORMATTANGGAL = pola[i];
            assertEquals(tampil[i], Utils.DBDateToIndoDate("2026-03-09"));
            assertEquals("2026-03-09", Utils.indoDateToDBDate(tampil[i]));
        }
    }

    private static String notaTerakhirNo() {
        DBHelper h = new DBHelper(RuntimeEnvironment.getApplication(), GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
        Cursor c = h.getWritableDatabase().rawQuery("SELECT MAX(_no) FROM tbjual", null);
        String s = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        h.close();
        return s;
    }

    /** Next note number for each reset choice against the date of the last reset. */
    @Test
    public void aturan_nomorNotaTiapPilihanReset() {
        android.content.Context ctx = RuntimeEnvironment.getApplication();
        String hariIni = new java.text.SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new java.util.Date());
        // Same year, day 15, in month 01 or 02, whichever is not the current month; in January
        // this lands in February, which is still a different month.
        String bulanLalu = hariIni.substring(0, 5) + (hariIni.substring(5, 7).equals("01") ? "02" : "01") + "-15";
        // Same month, on day 01 or 02, whichever is not today.
        String hariLain = hariIni.substring(0, 8) + (hariIni.endsWith("01") ? "02" : "01");
        // Columns test a last reset today, on another day this month, in another month this year,
        // and in a much earlier year; the table then shows daily resets restarting at 1 on any
        // other day, monthly on another month, yearly on another year, and never keeping 7.
        String[] terakhir = {hariIni, hariLain, bulanLalu, "2000-01-01"};
        // rows: reset item Tiap hari, Tiap bulan, Tiap tahun, Tidak pernah; columns: terakhir[]
        String[][] harap = {
                {"A-07", "A-01", "A-01", "A-01"},
                {"A-07", "A-07", "A-01", "A-01"},
                {"A-07", "A-07", "A-07", "A-01"},
                {"A-07", "A-07", "A-07", "A-07"}};
        String[] kode = {"H", "B", "T", "C"};
        for (int r = 0; r < 4; r++) {
            FormatNoNota f = buka(FormatNoNota.class, new Intent());
            ((android.widget.Switch) f.findViewById(R.id.switchPakaiNoNota)).setChecked(true);
            ((EditText) f.findViewById(R.id.txtPrefixNoNota)).setText("A-");
            f.findViewById(R.id.txtResetNoNota).performClick();
            pilihItem(r);
            f.findViewById(R.id.txtDigitNoNota).performClick();
            // Two digits turn 7 into A-07 and a restart into A-01.
            pilihItem(0); // 2
            ((EditText) f.findViewById(R.id.txtNextNoNota)).setText("7");
            klikOK(f);
            assertEquals(kode[r], setting("ResetNoNota"));
            for (int k = 0; k < terakhir.length; k++) {
                // The last reset date is rewritten before each call; createNoNota itself leaves
                // the counter at 7, so every column starts from the same state.
                sql("UPDATE tbsetting SET LastTanggalReset=?", terakhir[k]);
                assertEquals(r + "/" + k, harap[r][k], Utils.createNoNota(ctx));
            }
            // The daily round ends with the earliest date, so increaseNoNota restarts the count: 1
            // is used, 2 is stored next, and today becomes the last reset.
            if (r == 0) { // after a daily reset the counter goes on from 1
                Utils.increaseNoNota(ctx);
                assertEquals("2", setting("NextNoNota"));
                assertEquals(hariIni, setting("LastTanggalReset"));
            }
        }
        // numbering off: no number
        FormatNoNota f = buka(FormatNoNota.class, new Intent());
        ((android.widget.Switch) f.findViewById(R.id.switchPakaiNoNota)).setChecked(false);
        klikOK(f);
        // With numbering off, no number is produced.
        assertEquals("", Utils.createNoNota(ctx));
    }

    /** PINLogin: delete key, wrong PIN refused and cleared, the password way in. */
    @Test
    public void aturan_pinLogin() {
        Utils.SimpanSetting(RuntimeEnvironment.getApplication(), "SettingLain", "|" + GlobalVars.TAG_SETTINGLAIN_PAKAIPIN + "=111222|");
        Utils.SimpanSetting(RuntimeEnvironment.getApplication(), "Passwd", "kunci");
        MainActivity ma = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With a PIN set, MainActivity finishes itself at once and starts PINLogin.
        assertTrue(ma.isFinishing());
        PINLogin pl = buka(PINLogin.class, shadowOf(ma).getNextStartedActivity());
        // 111223 is refused; then 11122, 3, delete, 2 → 111222 enters
        int[] tekan = {R.id.lbl1, R.id.lbl1, R.id.lbl1, R.id.lbl2, R.id.lbl2, R.id.lbl3};
        for (int i = 0; i < 5; i++) pl.findViewById(tekan[i]).performClick();
        pl.findViewById(R.id.lbl3).performClick();
        // The sixth digit completes the wrong PIN; idling lets the refusal clear the entry.
        ShadowLooper.idleMainLooper(200, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertFalse(GlobalVars.LOGIN_PIN);
        for (int i = 0; i < 5; i++) pl.findViewById(tekan[i]).performClick();
        pl.findViewById(R.id.lbl3).performClick();
        pl.findViewById(R.id.imgHapus).performClick();
        pl.findViewById(R.id.lbl2).performClick();
        // After the delete key removes the 3, the sixth digit completes the right PIN and login
        // succeeds at once.
        assertTrue(GlobalVars.LOGIN_PIN);

        GlobalVars.LOGIN_PIN = false;
        PINLogin pl2 = buka(PINLogin.class, new Intent());
        // The password route opens an alert dialog whose view is the entry field.
        pl2.findViewById(R.id.lblPakaiPasswd).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(d).getView()).setText("salah");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A wrong password keeps the dialog open and leaves the flag off.
        assertTrue(d.isShowing());
        assertFalse(GlobalVars.LOGIN_PIN);
        ((EditText) shadowOf(d).getView()).setText("kunci");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(GlobalVars.LOGIN_PIN);
        assertEquals(MainActivity.class.getName(), shadowOf(pl2).getNextStartedActivity().getComponent().getClassName());
    }

    /** Password form: refusals, and a cloud user's change going through the cloud first. */
    @Test
    public void aturan_password() {
        Password pw = buka(Password.class, new Intent());
        ((EditText) pw.findViewById(R.id.txtPasswd)).setText("abc");
        ((EditText) pw.findViewById(R.id.txtKonfirmasi)).setText("abd");
        // A mismatched confirmation is refused first, with its own toast.
        klikOK(pw);
        assertEquals(pw.getString(R.string.password_konfirmasi_harussama), ShadowToast.getTextOfLatestToast());
        ((EditText) pw.findViewById(R.id.txtKonfirmasi)).setText("abc");
        klikOK(pw);
        // Matching passwords are still refused while no recovery email is stored.
        assertEquals(pw.getString(R.string.password_emailrecovery_belumisi), ShadowToast.getTextOfLatestToast());
        assertEquals("", setting("Passwd"));
        assertFalse(pw.isFinishing());

        // a cloud user: the server must accept the change before it is saved
        android.content.Context ctx = RuntimeEnvironment.getApplication();
        // A stored username and branch code mark a cloud user, whose change must first pass the
        // server.
        Utils.SimpanSetting(ctx, "Username", "kasir1");
        Utils.SimpanSetting(ctx, "KodeCabang", "PST");
        Utils.SimpanSetting(ctx, "Email", "pemilik@mail.example");
        Password pw2 = buka(Password.class, new Intent());
        ((EditText) pw2.findViewById(R.id.txtPasswd)).setText("tolak");
        ((EditText) pw2.findViewById(R.id.txtKonfirmasi)).setText("tolak");
        klikOK(pw2);
        // The fake server answers ERR: for this password; the test expects the cannot-connect
        // toast and nothing saved.
        Tunggu.sampai(() -> pw2.getString(R.string.password_popup_takbisakonek).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", setting("Passwd"));
        ((EditText) pw2.findViewById(R.id.txtPasswd)).setText("baru");
        ((EditText) pw2.findViewById(R.id.txtKonfirmasi)).setText("baru");
        klikOK(pw2);
        Tunggu.sampai(pw2::isFinishing);
        assertEquals("baru", setting("Passwd"));
        // The accepted change is posted as page UBAHEMAILPASSWD, carrying the username and branch
        // code.
        assertEquals("UBAHEMAILPASSWD", formCloud.get("Page"));
        assertEquals("kasir1", formCloud.get("Username"));
        assertEquals("PST", formCloud.get("KodeCabang"));
    }

    /** The item description template: a barcoded item keeps its name until another template is chosen. */
    @Test
    public void aturan_deskripsiItemBerbarcode() {
        MainActivity ma = mulai();
        InputNota nota = notaBaru(ma);
        // A master item with a barcode is inserted directly so the note's line can be matched to
        // it.
        sql("INSERT INTO tbbarang (NamaBarang,Barcode,Satuan,HargaSatuan,Diskon,Stok,Pemasok,TanggalStok,WaktuStok,Modal,Tipe,_mp_) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)",
                "Sabun", "899", "pcs", 5000, "", 0, "", "", "", 0, "", "");
        // A line for that item is attached to the newest note.
        sql("INSERT INTO tbjualitem (_no,UrutanItem,NamaBarang,Qty,Satuan,HargaSatuan,Diskon,JumlahHarga,JumlahHargaNET,CatatanItem,QtyK,SatuanK,HPPK,bHPPKModalAwal) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
                notaTerakhirNo(), 1, "Sabun", 1, "pcs", 5000, "", 5000, 5000, "", 1, "pcs", 0, 0);
        klikOK(nota);
        Intent prev = shadowOf(nota).getNextStartedActivity();
        String layar = teks(Robolectric.buildActivity(PreviewNota.class, prev).setup().get().getWindow().getDecorView());
        // Under the default template, the preview shows the item's name.
        assertTrue(layar, layar.contains("Sabun"));

        Lokalisasi lk = buka(Lokalisasi.class, klikBaris(ma, bukaSetting(ma), 3));
        lk.findViewById(R.id.txtDeskripsiItem).performClick();
        pilihItem(3); // Barcode - Nama Item
        klikOK(lk);
        // The preview is rebuilt from the same intent after the template changes, so only the
        // setting differs.
        layar = teks(Robolectric.buildActivity(PreviewNota.class, prev).setup().get().getWindow().getDecorView());
        assertTrue(layar, layar.contains("899 - Sabun"));
    }
}

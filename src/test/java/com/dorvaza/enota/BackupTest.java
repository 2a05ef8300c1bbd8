/*
 * Drives the backup, restore and delete-old-data screens end to end under Robolectric, with Google
 * Drive replaced by a DriveServer stub. The stub keeps each file as a metadata JSON named id.json,
 * plus an optional content file named just id, in a temporary folder. Tests seed the database with
 * baris and mutasi, open screens the way a user would from MainActivity, and answer Google sign-in
 * with a fixed account through jawabMasuk. They then check the stub's folder and the database.
 * setUp gives each test a fresh stub and blanks the username and Firebase id, so earlier tests
 * leave no state behind.
 */
package com.dorvaza.enota;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.dorvaza.enota.mod.DBHelper;
import com.dorvaza.enota.mod.GlobalVars;
import com.dorvaza.enota.mod.Utils;
import com.dorvaza.enota.notification.NotificationConfig;
import com.dorvaza.enota.stubs.DriveServer;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.time.Duration;
import java.util.Calendar;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.text.SimpleDateFormat;

@RunWith(RobolectricTestRunner.class)
public class BackupTest {
    /**
     * Account handed back by every simulated sign-in, and expected as the stored account in
     * tbbackupsetting.
     */
    static final String AKUN = "toko@example.com";
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private File drive;
    private Context ctx;

    @Before
    public void setUp() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        // A fresh folder per test, so every Drive listing starts empty.
        drive = tmp.newFolder("drive");
        GlobalVars.urlGDrive = DriveServer.start(drive);
        GlobalVars.SETTING_USERNAME = "";
        NotificationConfig.FirebaseId = "";
    }

    /** The result the Google sign-in screen hands back for the account picked. */
    private static Intent masuk() {
        return new Intent().putExtra("googleSignInAccount", GoogleSignInAccount.fromAccount(new Account(AKUN, "com.google")));
    }

    /** Answers the sign-in screen that activity a started (request 400) as the user picking AKUN. */
    private static void jawabMasuk(Activity a) {
        ShadowActivity.IntentForResult signIn;
        // Plain startActivity calls are also recorded, with requestCode -1, so the loop skips them
        // to reach the first for-result start. A null return throws, so the sign-in must already
        // have been started.
        do signIn = shadowOf(a).getNextStartedActivityForResult(); while (signIn.requestCode == -1); // skip plain starts
        // 400 is the request code the screens use for sign-in; any other code fails the test
        // before a result is delivered.
        assertEquals(400, signIn.requestCode);
        shadowOf(a).receiveResult(signIn.intent, Activity.RESULT_OK, masuk());
    }

    private static SQLiteDatabase db(Context c) {
        // Opens through the same helper, name and version the app uses, so seeding and checks see
        // the app's schema.
        return new DBHelper(c, GlobalVars.DBNAME, null, GlobalVars.DBVERSION).getWritableDatabase();
    }

    /** Inserts a row, giving every NOT NULL column left out an empty value. */
    private static void baris(SQLiteDatabase db, String tabel, Object... kv) {
        ContentValues cv = new ContentValues();
        try (Cursor c = db.rawQuery("PRAGMA table_info(" + tabel + ")", null)) {
            while (c.moveToNext()) if (c.getInt(3) == 1 && c.getInt(5) == 0) cv.put(c.getString(1), c.getString(2).equals("TEXT") ? "" : "0");
        }
        // The key/value pairs then override those defaults. Values go in as strings and SQLite's
        // column affinity converts them, so Stok 5 lands as a number. An odd count of arguments
        // throws ArrayIndexOutOfBounds.
        for (int i = 0; i < kv.length; i += 2) cv.put((String) kv[i], String.valueOf(kv[i + 1]));
        // insertOrThrow ends the test on a constraint failure instead of returning -1.
        db.insertOrThrow(tabel, null, cv);
    }

    private static String satu(SQLiteDatabase db, String sql, String... args) {
        try (Cursor c = db.rawQuery(sql, args)) {
            // First column of the first row as text, or null when the query returns no row.
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /** Metadata of the files kept on the Drive replacement. */
    private List<JsonObject> driveFiles() {
        List<JsonObject> l = new ArrayList<>();
        try {
            // Only the .json metadata files are read; the content files, named by bare id, are
            // skipped.
            for (File f : drive.listFiles((d, n) -> n.endsWith(".json")))
                try {
                    l.add(JsonParser.parseString(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)).getAsJsonObject());
                } catch (java.nio.file.NoSuchFileException dihapus) {
                    // the app deleted it on the Drive replacement between the listing and the read
                }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return l;
    }

    /** Puts a file on the Drive replacement as a client would have made it; returns its id. */
    private String taruh(String nama, String mime, String parent, File isi) throws Exception {
        // The UUID without dashes, 32 hex digits, names both the metadata file and the content
        // file.
        String id = UUID.randomUUID().toString().replace("-", "");
        JsonObject m = new JsonObject();
        m.addProperty("id", id);
        m.addProperty("name", nama);
        m.addProperty("mimeType", mime);
        m.add("parents", new JsonArray());
        m.getAsJsonArray("parents").add(parent);
        m.addProperty("trashed", false);
        Files.write(new File(drive, id + ".json").toPath(), m.toString().getBytes(StandardCharsets.UTF_8));
        // With isi null, only the metadata file is written and no content file exists.
        if (isi != null) Files.copy(isi.toPath(), new File(drive, id).toPath());
        return id;
    }

    /** The e-Nota/Backup folders on Drive; returns the Backup folder's id. */
    private String folderBackup() throws Exception {
        // Builds root → e-Nota → Backup by nesting: the inner call creates e-Nota under root
        // first, and its id becomes Backup's parent.
        return taruh("Backup", "application/vnd.google-apps.folder", taruh("e-Nota", "application/vnd.google-apps.folder", "root", null), null);
    }

    private Set<String> namaBackup() {
        Set<String> n = new TreeSet<>();
        // TreeSet sorts the names and drops duplicates; only .db files count, via backups().
        for (JsonObject f : backups()) n.add(f.get("name").getAsString());
        return n;
    }

    private static String tgl(int hariLalu) {
        Calendar c = Calendar.getInstance();
        // Counts back whole days from today, so tgl(0) is today and tgl(10) is ten days ago,
        // formatted as yyyyMMdd.
        c.add(Calendar.DAY_OF_MONTH, -hariLalu);
        return new SimpleDateFormat("yyyyMMdd").format(c.getTime());
    }

    private List<JsonObject> backups() {
        List<JsonObject> l = new ArrayList<>();
        // A file counts as a backup only by its .db suffix, whatever its parent folder.
        for (JsonObject f : driveFiles()) if (f.get("name").getAsString().endsWith(".db")) l.add(f);
        return l;
    }

    private JsonObject byId(String id) {
        // Returns null when no metadata file carries the id.
        for (JsonObject f : driveFiles()) if (f.get("id").getAsString().equals(id)) return f;
        return null;
    }

    /** MainActivity → Setting → Backup & restore. */
    private BackupRestore bukaBackupRestore(MainActivity ma) {
        ma.findViewById(R.id.mnuSetting).performClick();
        // Lets the click's posted work run, so the settings list exists in MainActivity before it
        // is looked up.
        ShadowLooper.idleMainLooper();
        ListView menu = ma.findViewById(R.id.lstMenuSetting);
        shadowOf(menu).performItemClick(3);
        // Index 3 of the settings list must start BackupRestore. Robolectric only records the
        // started intent, so the activity is built by hand from it.
        return Robolectric.buildActivity(BackupRestore.class, shadowOf(ma).getNextStartedActivity()).setup().get();
    }

    @Test
    public void backupSekarangKeGoogleDrive() throws Exception {
        SQLiteDatabase db = db(ctx);
        // One item with stock 5 is written before MainActivity opens, so the uploaded copy can be
        // checked for it.
        baris(db, "tbbarang", "NamaBarang", "Kopi", "Satuan", "pcs", "Stok", 5);
        MainActivity ma = Robolectric.buildActivity(MainActivity.class).setup().get();
        BackupRestore br = bukaBackupRestore(ma);

        br.findViewById(R.id.btnBackup).performClick();
        jawabMasuk(br);
        // The condition needs both the upload on the stub and the hidden progress bar, so the
        // assertions run only after the backup flow has finished.
        Tunggu.sampai(() -> backups().size() == 1 && br.findViewById(R.id.progressBarBackup).getVisibility() == View.GONE);

        List<JsonObject> b = backups();
        assertEquals(1, b.size());
        // The expected name is e-Nota_, eight date digits, an underscore, six time digits and .db;
        // the actual name doubles as the failure message.
        assertTrue(b.get(0).get("name").getAsString(), b.get(0).get("name").getAsString().matches("e-Nota_\\d{8}_\\d{6}\\.db"));
        // Follows parent ids upward: the file's parent must be Backup, and Backup's parent must be
        // e-Nota.
        JsonObject backup = byId(b.get(0).getAsJsonArray("parents").get(0).getAsString());
        assertEquals("Backup", backup.get("name").getAsString());
        assertEquals("e-Nota", byId(backup.getAsJsonArray("parents").get(0).getAsString()).get("name").getAsString());
        File isi = new File(drive, b.get(0).get("id").getAsString());
        // The content file is itself an SQLite database, opened read-only to confirm the seeded
        // stock of 5 was uploaded.
        try (SQLiteDatabase up = SQLiteDatabase.openDatabase(isi.getPath(), null, SQLiteDatabase.OPEN_READONLY)) {
            assertEquals("5", satu(up, "SELECT Stok FROM tbbarang WHERE NamaBarang='Kopi'"));
        }
        // A manual backup's sign-in also stores the account in tbbackupsetting.
        assertEquals(AKUN, satu(db(ctx), "SELECT AkunGoogleDrive FROM tbbackupsetting"));
    }

    @Test
    public void aturBackupOtomatisLaluJadwalMembackupDanMenghapusYangLama() throws Exception {
        // With username kasir_1, the new backup is expected to be named kasir_1_, today's date,
        // the time and .db.
        Utils.SimpanSetting(ctx, "Username", "kasir_1");
        String backup = folderBackup();
        // Seeds backups 10, 3 and 2 days old plus catatan.db. With 3 days kept, the 10- and 3-day
        // ones must go, while the 2-day one and the non-matching name must stay.
        for (String n : new String[]{"kasir_1_" + tgl(10) + "_080000.db", "kasir_1_" + tgl(3) + "_235959.db", "kasir_1_" + tgl(2) + "_000000.db", "catatan.db"})
            taruh(n, "application/db", backup, null);
        MainActivity ma = Robolectric.buildActivity(MainActivity.class).setup().get();
        BackupRestore br = bukaBackupRestore(ma);
        br.findViewById(R.id.btnAutoBackupSettings).performClick();
        BackupRestore_Atur atur = Robolectric.buildActivity(BackupRestore_Atur.class, shadowOf(br).getNextStartedActivity()).setup().get();

        EditText akun = atur.findViewById(R.id.txtAkunGoogleDrive);
        akun.performClick();
        jawabMasuk(atur);
        // The account field fills only after the sign-in result has been handled.
        Tunggu.sampai(() -> AKUN.equals(akun.getText().toString()));
        atur.findViewById(R.id.switchEnableAutoBackup).performClick();
        atur.findViewById(R.id.chkJam1).performClick();
        atur.findViewById(R.id.txtJam1).performClick();
        TimePickerDialog jam = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // 00:00 has always passed by the time the test runs, so the slot is already due at the
        // next check.
        jam.updateTime(0, 0);
        jam.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ((EditText) atur.findViewById(R.id.txtHari)).setText("3");
        shadowOf(atur).clickMenuItem(R.id.mnuOK);
        assertTrue(atur.isFinishing());
        try (Cursor c = db(ctx).rawQuery("SELECT bEnable, AkunGoogleDrive, bJam1, Jam1, bJam2, SimpanHari, bKonfirmasi FROM tbbackupsetting", null)) {
            assertTrue(c.moveToFirst());
            // Columns joined with |: enabled, account, slot 1 on at 00:00, slot 2 off, 3 days
            // kept, no confirmation.
            assertEquals("1|" + AKUN + "|1|00:00|0|3|0", c.getString(0) + "|" + c.getString(1) + "|" + c.getString(2) + "|" + c.getString(3)
                    + "|" + c.getString(4) + "|" + c.getString(5) + "|" + c.getString(6));
        }
        // the day count cleared: OK keeps 3
        br.findViewById(R.id.btnAutoBackupSettings).performClick();
        BackupRestore_Atur lagi = Robolectric.buildActivity(BackupRestore_Atur.class, shadowOf(br).getNextStartedActivity()).setup().get();
        ((EditText) lagi.findViewById(R.id.txtHari)).setText("");
        shadowOf(lagi).clickMenuItem(R.id.mnuOK);
        assertEquals("3", satu(db(ctx), "SELECT SimpanHari FROM tbbackupsetting"));

        // The polling MainActivity started checks the schedule every 30 s: the 00:00 backup is due.
        while (shadowOf(ma).getNextStartedActivityForResult() != null) ;
        // Advancing the main looper's clock by 30 s lets the periodic check run once.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        jawabMasuk(ma);
        // Three names must remain: the new backup, the 2-day one and catatan.db.
        Tunggu.sampai(() -> namaBackup().size() == 3);
        Set<String> n = namaBackup();
        assertTrue(n.toString(), n.remove("kasir_1_" + tgl(2) + "_000000.db"));
        assertTrue(n.toString(), n.remove("catatan.db"));
        // With the two kept names removed, only the new backup, dated today, is left.
        assertTrue(n.toString(), n.iterator().next().matches("kasir_1_" + tgl(0) + "_\\d{6}\\.db"));
        // The last-backup preference must begin with today's date as yyyy-MM-dd.
        assertTrue(Utils.bacaStringPreferences(ctx, "TglWktTerakhirBackup").startsWith(new SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date())));
    }

    @Test
    public void jadwalDenganKonfirmasiBatalMenundaSampaiJadwalBerikutnya() throws Exception {
        // Enables slot 1 at 00:00 with confirmation on before MainActivity starts, so the first
        // check shows a dialog.
        db(ctx).execSQL("UPDATE tbbackupsetting SET bEnable=1, bJam1=1, Jam1='00:00', bKonfirmasi=1");
        MainActivity ma = Robolectric.buildActivity(MainActivity.class).setup().get();
        Tunggu.sampai(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        while (shadowOf(ma).getNextStartedActivityForResult() != null) ;
        // Item 1 of the dialog declines; per the assertion, today is still stored as the last
        // backup time.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertTrue(Utils.bacaStringPreferences(ctx, "TglWktTerakhirBackup").startsWith(new SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date())));
        // reset drops the dialog just answered, so a null later means no new dialog appeared.
        ShadowAlertDialog.reset();
        // 60 s covers two 30 s checks, and neither may ask again or start a sign-in.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(null, shadowOf(ma).getNextStartedActivityForResult());
    }

    @Test
    public void restoreDariGoogleDrive() throws Exception {
        SQLiteDatabase db = db(ctx);
        baris(db, "tbbarang", "NamaBarang", "Kopi", "Satuan", "pcs", "Stok", 5);
        // Closed so the file on disk holds the seeded row before it is copied as the backup's
        // content.
        db.close();
        taruh("e-Nota_20261201_080000.db", "application/db", folderBackup(), ctx.getDatabasePath(GlobalVars.DBNAME));
        db = db(ctx);
        // Changes after the copy, Kopi to 9 and a new Teh row; a full restore must undo both.
        db.execSQL("UPDATE tbbarang SET Stok=9");
        baris(db, "tbbarang", "NamaBarang", "Teh", "Satuan", "pcs", "Stok", 1);
        db.close();

        MainActivity ma = Robolectric.buildActivity(MainActivity.class).setup().get();
        BackupRestore br = bukaBackupRestore(ma);
        br.findViewById(R.id.btnRestore).performClick();
        RestoreDB rd = Robolectric.buildActivity(RestoreDB.class, shadowOf(br).getNextStartedActivity()).setup().get();
        jawabMasuk(rd);
        ListView daftar = rd.findViewById(R.id.lstView);
        // The list fills once sign-in is answered and the Drive listing returns its one backup.
        Tunggu.sampai(() -> daftar.getAdapter() != null && daftar.getAdapter().getCount() == 1);
        shadowOf(daftar).performItemClick(0);
        // Item 0 of the confirmation dialog accepts the restore.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // Done when the progress bar is hidden and the latest toast shows the success text from
        // the app's strings.
        Tunggu.sampai(() -> rd.findViewById(R.id.progressBarRestore).getVisibility() == View.GONE
                && ctx.getString(R.string.database_autobackup_pesan_restoreberhasil).equals(ShadowToast.getTextOfLatestToast()));

        db = db(ctx);
        assertEquals("5", satu(db, "SELECT Stok FROM tbbarang WHERE NamaBarang='Kopi'"));
        // Teh was not in the backup, so after the restore no row matches and satu returns null.
        assertEquals(null, satu(db, "SELECT Stok FROM tbbarang WHERE NamaBarang='Teh'"));
    }

    @Test
    public void restoreDariFileDipilihAtauDibukaDariLuar() throws Exception {
        SQLiteDatabase db = db(ctx);
        baris(db, "tbbarang", "NamaBarang", "Kopi", "Satuan", "pcs", "Stok", 5);
        db.close();
        File salinan = new File(ctx.getCacheDir(), "salinan.db");
        // Snapshot of the database with Kopi at 5, used as the picked file and as the file opened
        // from outside.
        Files.copy(ctx.getDatabasePath(GlobalVars.DBNAME).toPath(), salinan.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        db = db(ctx);
        db.execSQL("UPDATE tbbarang SET Stok=9");
        db.close();

        // picked in RestoreDB's menu (ACTION_GET_CONTENT)
        MainActivity ma = Robolectric.buildActivity(MainActivity.class).setup().get();
        BackupRestore br = bukaBackupRestore(ma);
        br.findViewById(R.id.btnRestore).performClick();
        RestoreDB rd = Robolectric.buildActivity(RestoreDB.class, shadowOf(br).getNextStartedActivity()).setup().get();
        // Pops the sign-in request RestoreDB makes on start, so the next pop is the file chooser.
        shadowOf(rd).getNextStartedActivityForResult(); // the sign-in screen, left unanswered
        shadowOf(rd).clickMenuItem(R.id.mnuLocalStorage);
        ShadowActivity.IntentForResult pilih = shadowOf(rd).getNextStartedActivityForResult();
        // The chooser wraps the real request, and its EXTRA_INTENT must be ACTION_GET_CONTENT.
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) pilih.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        FileProviderCache.clear();
        // A content URI for the snapshot, handed back as though the user had picked it.
        Uri isi = androidx.core.content.FileProvider.getUriForFile(ctx, "com.dorvaza.enota.fileprovider", salinan);
        shadowOf(rd).receiveResult(pilih.intent, Activity.RESULT_OK, new Intent().setData(isi));
        // Item 0 accepts; the toast and data are checked right after, with no wait.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals(ctx.getString(R.string.database_autobackup_pesan_restoreberhasil), ShadowToast.getTextOfLatestToast());
        assertEquals("5", satu(db(ctx), "SELECT Stok FROM tbbarang WHERE NamaBarang='Kopi'"));

        // opened from outside: VIEW application/octet-stream
        db = db(ctx);
        db.execSQL("UPDATE tbbarang SET Stok=7");
        db.close();
        // A file URI with a generic binary type, as another app might send it.
        Intent buka = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(salinan), "application/octet-stream");
        // The manifest must route such a VIEW intent to RestoreDB.
        assertEquals(RestoreDB.class.getName(), ctx.getPackageManager().resolveActivity(buka, 0).activityInfo.name);
        // setup() starts RestoreDB with that intent, which must raise the confirmation dialog
        // answered next.
        Robolectric.buildActivity(RestoreDB.class, buka).setup();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("5", satu(db(ctx), "SELECT Stok FROM tbbarang WHERE NamaBarang='Kopi'"));
    }

    /** A sale or purchase of qty of Kopi on tanggal, through its header and item rows. */
    private static void mutasi(SQLiteDatabase db, String tabel, String tanggal, int qty) {
        // Header and item share a _no taken from the clock; IDExim is the table name plus that
        // number, such as tbjual123456.
        long no = System.nanoTime() % 1000000;
        baris(db, tabel, "_no", no, "Tanggal", tanggal, "Waktu", "08:00:00", "IDExim", tabel + no);
        // The item table is the header's name with item appended, such as tbjual → tbjualitem; Qty
        // and QtyK both take qty.
        baris(db, tabel + "item", "_no", no, "NamaBarang", "Kopi", "Satuan", "pcs", "SatuanK", "pcs", "Qty", qty, "QtyK", qty);
    }

    private HapusData hapusSebelum(MainActivity ma, int y, int m, int d) {
        BackupRestore br = bukaBackupRestore(ma);
        br.findViewById(R.id.btnHapusData).performClick();
        HapusData hd = Robolectric.buildActivity(HapusData.class, shadowOf(br).getNextStartedActivity()).setup().get();
        hd.findViewById(R.id.txtTanggal).performClick();
        DatePickerDialog tanggal = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months are 0-based, so June is passed as 5.
        tanggal.updateDate(y, m - 1, d);
        tanggal.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        hd.findViewById(R.id.btnHapus).performClick();
        String s = String.format("%04d-%02d-%02d", y, m, d);
        // The delete counts as finished once tbtanggalhapusdata holds the chosen date as
        // yyyy-MM-dd.
        Tunggu.sampai(() -> s.equals(satu(db(ctx), "SELECT Tanggal FROM tbtanggalhapusdata")));
        return hd;
    }

    @Test
    public void hapusDataSebelumTanggalStokTetap() throws Exception {
        SQLiteDatabase db = db(ctx);
        baris(db, "tbbarang", "NamaBarang", "Kopi", "Satuan", "pcs", "Stok", 9);
        // An opening correction on 2025-01-01 sets Kopi to 10.
        baris(db, "tbkoreksistok", "Tanggal", "2025-01-01", "Waktu", "07:00:00", "NamaBarang", "Kopi", "Satuan", "pcs", "Stok", 10, "Koreksi", 10, "IDExim", "k1");
        mutasi(db, "tbbeli", "2025-02-01", 5);
        mutasi(db, "tbjual", "2025-03-01", 4);
        mutasi(db, "tbjual", "2025-08-01", 2);
        db.close();

        MainActivity ma = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Cut-off 2025-06-01: the correction, the purchase of 5 and the sale of 4 fall before it;
        // the sale of 2 falls after.
        hapusSebelum(ma, 2025, 6, 1);

        db = db(ctx);
        assertEquals("0", satu(db, "SELECT COUNT(*) FROM tbjual WHERE Tanggal<'2025-06-01'"));
        // The only purchase was before the cut-off.
        assertEquals("0", satu(db, "SELECT COUNT(*) FROM tbbeli"));
        assertEquals("1", satu(db, "SELECT COUNT(*) FROM tbjual"));
        // closing correction: 10 + 5 - 4, and with the later sale of 2 it meets the stock of 9
        assertEquals("2025-06-01|11.0", satu(db, "SELECT Tanggal||'|'||Stok FROM tbkoreksistok WHERE Keterangan='~hapusdata'"));
        // The opening correction is gone, and only the closing one remains.
        assertEquals("1", satu(db, "SELECT COUNT(*) FROM tbkoreksistok"));
        // The item's stock in tbbarang is untouched by the delete.
        assertEquals("9", satu(db, "SELECT Stok FROM tbbarang"));
    }

    @Test
    public void hapusDataKeduaBertumpuPadaKoreksiPenutup() throws Exception {
        SQLiteDatabase db = db(ctx);
        baris(db, "tbbarang", "NamaBarang", "Kopi", "Satuan", "pcs", "Stok", 9);
        baris(db, "tbkoreksistok", "Tanggal", "2025-01-01", "Waktu", "07:00:00", "NamaBarang", "Kopi", "Satuan", "pcs", "Stok", 10, "Koreksi", 10, "IDExim", "k1");
        // A second correction inside the first period, marked ~grosir; its Stok 99 does not reach
        // the result, which follows from 10 + 5 − 4.
        baris(db, "tbkoreksistok", "Tanggal", "2025-02-15", "Waktu", "07:00:00", "NamaBarang", "Kopi", "Satuan", "pcs", "Stok", 99, "Koreksi", 1, "Keterangan", "~grosir", "IDExim", "k2");
        mutasi(db, "tbbeli", "2025-02-01", 5);
        mutasi(db, "tbjual", "2025-03-01", 4);
        mutasi(db, "tbjual", "2025-08-01", 2);
        // The sale of 20 on 2025-10-01 comes after both cut-offs.
        mutasi(db, "tbjual", "2025-10-01", 20);
        db.close();

        MainActivity ma = Robolectric.buildActivity(MainActivity.class).setup().get();
        hapusSebelum(ma, 2025, 6, 1);
        // The second run builds on the first closing correction, dated 2025-06-01, which now lies
        // before the new cut-off.
        hapusSebelum(ma, 2025, 9, 1);

        db = db(ctx);
        // second closing: the first one (11) less the sale of 2; the sale of 20 after it is kept
        assertEquals("2025-09-01|9.0", satu(db, "SELECT Tanggal||'|'||Stok FROM tbkoreksistok"));
        // Only the 2025-10-01 sale remains.
        assertEquals("1", satu(db, "SELECT COUNT(*) FROM tbjual"));
    }
}

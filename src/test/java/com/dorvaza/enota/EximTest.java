/*
 * Robolectric tests that drive the EximData screen end to end. They seed tables through the app's
 * own database helper, press an export button and wait for the share chooser that follows a
 * finished file. They then empty the tables and feed the written file back, either through the
 * import picker or through a VIEW intent. Helpers baris and kolom write and read rows directly,
 * pilihFile and tungguShare stand in for the system file picker and share sheet, and Tunggu.sampai
 * polls until background work has finished. Static MainActivity flags are reset around every test
 * because they outlive a single activity.
 */
package com.dorvaza.enota;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;

import com.dorvaza.enota.mod.DBHelper;
import com.dorvaza.enota.mod.GlobalVars;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import jxl.Workbook;
import jxl.Sheet;

@RunWith(RobolectricTestRunner.class)
public class EximTest {
    private SQLiteDatabase db;

    @Before
    public void setUp() {
        // The cloud flag is static, so a value left by an earlier test would hide buttons in the
        // next one.
        MainActivity.bPernahKonekCLOUD = false;
        // Each test gets a fresh files folder, so FileProvider roots cached by an earlier test
        // must be dropped before an export builds its share Uri.
        FileProviderCache.clear();
        // The database is opened through DBHelper so the schema is the one EximData reads and
        // writes.
        db = new DBHelper(RuntimeEnvironment.getApplication(), GlobalVars.DBNAME, null, GlobalVars.DBVERSION).getWritableDatabase();
    }

    @After
    public void tearDown() {
        MainActivity.bPernahKonekCLOUD = false;
        // The access rights are static as well, and only the cloud test sets them.
        MainActivity.getHakAkses = "";
    }

    /** Inserts a row with every NOT NULL column empty, then the given column/value pairs. */
    private void baris(String table, Object... kv) {
        ContentValues cv = new ContentValues();
        try (Cursor c = db.rawQuery("PRAGMA table_info(" + table + ")", null)) {
            while (c.moveToNext()) if (c.getInt(3) == 1 && c.getInt(5) == 0) cv.put(c.getString(1), c.getString(2).equalsIgnoreCase("TEXT") ? "" : "0");
        }
        // The pairs are name then value, and every value is stored as its String form, so 15000
        // goes in as "15000" and the column affinity converts it. A list of odd length throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < kv.length; i += 2) cv.put((String) kv[i], String.valueOf(kv[i + 1]));
        // insertOrThrow makes a schema mismatch fail the test at once instead of returning -1.
        db.insertOrThrow(table, null, cv);
    }

    /**
     * Joins column 0 of every result row with '|', so two rows give "a|b" and no rows give an
     * empty string. Queries build one text column with || so that a whole table compares as one
     * string.
     */
    private String kolom(String sql) {
        StringBuilder sb = new StringBuilder();
        try (Cursor c = db.rawQuery(sql, null)) {
            while (c.moveToNext()) sb.append(sb.length() > 0 ? "|" : "").append(c.getString(0));
        }
        return sb.toString();
    }

    private EximData bukaEximData() {
        // setup() runs create, start and resume, so the buttons exist before a test clicks them.
        return Robolectric.buildActivity(EximData.class, new Intent(RuntimeEnvironment.getApplication(), EximData.class)).setup().get();
    }

    /** Answers the file picker the import button opened with the given file. */
    private void pilihFile(EximData a, int tombol, File f) {
        a.findViewById(tombol).performClick();
        // The import button must have started a picker for a result, wrapped in a chooser. The
        // file Uri is then returned as if the user had picked it.
        Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, picker.getAction());
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
    }

    /** Waits for the share chooser an export opens once its file is written. */
    private static void tungguShare(EximData a) {
        // getNextStartedActivity removes each intent it returns, so intents started before the
        // share are thrown away while polling. The wait ends only on a chooser whose EXTRA_INTENT
        // is a SEND.
        Tunggu.sampai(() -> {
            Intent i = shadowOf(a).getNextStartedActivity();
            return i != null && ((Intent) i.getParcelableExtra(Intent.EXTRA_INTENT)).getAction().equals(Intent.ACTION_SEND);
        });
    }

    @Test
    public void customersExportFromSettingAndImportBack() throws Exception {
        baris("tbpelanggan", "Nama", "Budi", "Alamat", "Jl. Mawar 1", "Telepon", "0811");
        baris("tbpelanggan", "Nama", "Sari", "Alamat", "Jl. Melati 2", "Telepon", "0822");

        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationView) m.findViewById(R.id.navigation)).setSelectedItemId(R.id.mnuSetting);
        Tunggu.sampai(() -> m.findViewById(R.id.lstMenuSetting) != null);
        ListView menu = m.findViewById(R.id.lstMenuSetting);
        // When GlobalVars.SETTINGLAIN_FITURREKENINGTOKO is true, the settings list has one more
        // row, which moves the entry that opens EximData from position 5 to 6.
        int baris = GlobalVars.SETTINGLAIN_FITURREKENINGTOKO ? 6 : 5;
        menu.performItemClick(null, baris, baris);
        Intent buka = shadowOf(m).getNextStartedActivity();
        assertEquals(EximData.class.getName(), buka.getComponent().getClassName());
        // The activity is rebuilt from the captured intent, so it runs with exactly what the
        // settings screen sent.
        EximData a = Robolectric.buildActivity(EximData.class, buka).setup().get();

        a.findViewById(R.id.btnExportDaftarPelanggan).performClick();
        // The export is named after the customer-list title string and is written under Export
        // Data in the app's external files folder.
        File f = new File(a.getExternalFilesDir(null), "Export Data/" + a.getString(R.string.title_daftarpelanggan) + ".txt");
        // The file is read only after the share appears, because the chooser is started once
        // writing is done.
        tungguShare(a);
        String teks = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
        // Each customer line is tab-separated, carries a CUSTOMER tag first and ends in a newline.
        assertTrue(teks.contains("CUSTOMER\tBudi\tJl. Mawar 1\t0811\n"));
        assertTrue(teks.contains("CUSTOMER\tSari\tJl. Melati 2\t0822\n"));

        // Emptying the table first shows that the two rows after import come from the file and not
        // from the seed.
        db.delete("tbpelanggan", null, null);
        pilihFile(a, R.id.btnImportDaftarPelanggan, f);
        Tunggu.sampai(() -> kolom("SELECT COUNT(*) FROM tbpelanggan").equals("2"));
        assertEquals("Budi,Jl. Mawar 1,0811|Sari,Jl. Melati 2,0822", kolom("SELECT Nama||','||Alamat||','||Telepon FROM tbpelanggan ORDER BY Nama"));
    }

    @Test
    public void productsWithStockAndWholesalePricesRoundTripAndExcelHoldsThem() throws Exception {
        // The first item gets no Tipe, so baris fills it with the empty filler; the second is
        // typed JAS. The wholesale row belongs to the first item, starting at quantity 10.
        baris("tbbarang", "NamaBarang", "Gula", "Satuan", "kg", "HargaSatuan", 15000, "Stok", 7, "Modal", 12000);
        baris("tbbarang", "NamaBarang", "Kopi", "Satuan", "bks", "HargaSatuan", 2500, "Stok", 40, "Modal", 2000, "Tipe", "JAS");
        baris("tbhargagrosir", "NamaBarang", "Gula", "Satuan", "kg", "QtyMin", 10, "QtyMax", 0, "HargaSatuan", 14000);
        EximData a = bukaEximData();

        a.findViewById(R.id.btnExportDaftarBarang).performClick();
        // Item export first asks a question in a list dialog. Choosing row 0 picks the first
        // option, whose output is Item.txt.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
        File f = new File(a.getExternalFilesDir(null), "Export Data/Item.txt");
        tungguShare(a);

        // Stock corrections are cleared too, so nothing about the items survives except what the
        // file brings back.
        for (String t : new String[]{"tbbarang", "tbhargagrosir", "tbkoreksistok"}) db.delete(t, null, null);
        pilihFile(a, R.id.btnImportDaftarBarang, f);
        // Both counts must reach their targets in the same poll, because items and wholesale
        // prices come from one file.
        Tunggu.sampai(() -> kolom("SELECT COUNT(*) FROM tbhargagrosir").equals("1") && kolom("SELECT COUNT(*) FROM tbbarang").equals("2"));
        // The progress label gaining text is taken as the sign that the import has reported back.
        Tunggu.sampai(() -> ((android.widget.TextView) a.findViewById(R.id.lblProgressImportDaftarBarang)).length() > 0);
        // Numbers come back as REAL text such as 15000.0, and the item stored without a type comes
        // back as BRG.
        assertEquals("Gula,15000.0,7.0,BRG|Kopi,2500.0,40.0,JAS", kolom("SELECT NamaBarang||','||HargaSatuan||','||Stok||','||Tipe FROM tbbarang ORDER BY NamaBarang"));
        assertEquals("Gula,10.0,14000.0", kolom("SELECT NamaBarang||','||QtyMin||','||HargaSatuan FROM tbhargagrosir"));

        a.findViewById(R.id.btnExportExcelDaftarBarang).performClick();
        File dir = new File(a.getExternalFilesDir(null), "Export Data/Excel");
        tungguShare(a);
        // jxl opens the first workbook in the Excel folder; this test makes only one Excel export.
        Sheet s = Workbook.getWorkbook(dir.listFiles()[0]).getSheet(0);
        StringBuilder isi = new StringBuilder();
        // All cells are flattened row by row into one tab-joined string, so the names can be found
        // whatever column they sit in.
        for (int r = 0; r < s.getRows(); r++) for (int c = 0; c < s.getColumns(); c++) isi.append(s.getCell(c, r).getContents()).append('\t');
        assertTrue(isi.toString().contains("Gula\t") && isi.toString().contains("Kopi\t"));
    }

    @Test
    public void fileWithAnotherHeaderIsRefusedAndViewIntentImportsOneCustomer() throws Exception {
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "x.txt");
        // The first line is an item header, so the whole file is refused even though its later
        // lines are valid customer rows.
        Files.write(f.toPath(), "ITEM\tNamaBarang\nCUSTOMER\tAni\tJl. A\t01\nCUSTOMER\tEdi\tJl. B\t02\n".getBytes(StandardCharsets.UTF_8));
        EximData a = bukaEximData();
        pilihFile(a, R.id.btnImportDaftarPelanggan, f);
        Tunggu.sampai(() -> ShadowToast.getLatestToast() != null);
        assertEquals(a.getString(R.string.exim_formattekstidaksesuai), ShadowToast.getTextOfLatestToast());
        assertEquals("0", kolom("SELECT COUNT(*) FROM tbpelanggan"));

        // The file now starts with the customer header, and only the single data line below it
        // should become a row.
        Files.write(f.toPath(), "CUSTOMER\tNama\tAlamat\tTelepon\nCUSTOMER\tAni\tJl. A\t01\n".getBytes(StandardCharsets.UTF_8));
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(f), "text/plain")
                .setClassName(RuntimeEnvironment.getApplication(), EximData.class.getName());
        // Opening EximData with ACTION_VIEW and a text/plain Uri starts the import without any
        // button being pressed.
        Robolectric.buildActivity(EximData.class, view).setup();
        Tunggu.sampai(() -> kolom("SELECT COUNT(*) FROM tbpelanggan").equals("1"));
    }

    @Test
    public void cloudUserWithoutSalesRightDoesNotSeeNoteAndItemChoices() {
        MainActivity.bPernahKonekCLOUD = true;
        MainActivity.getHakAkses = GlobalVars.HAKAKSES_PEMBELIAN;
        EximData a = bukaEximData();
        // A cloud session with purchase-only rights hides note export and item import, while
        // customer export stays visible.
        assertEquals(View.GONE, a.findViewById(R.id.btnExportDaftarNota).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.btnImportDaftarBarang).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.btnExportDaftarPelanggan).getVisibility());
    }

    /** Exports with the given button, then empties the tables and imports the written file back. */
    private void eksporLaluImpor(int ekspor, int impor, int progres, String... tabel) {
        EximData a = bukaEximData();
        a.findViewById(ekspor).performClick();
        tungguShare(a);
        // Only plain files are listed, so the Excel subfolder is skipped; a count of exactly one
        // shows the export wrote a single output.
        File[] files = new File(a.getExternalFilesDir(null), "Export Data").listFiles(File::isFile);
        assertEquals(1, files.length);
        // Callers list the child tables before their header table: payments first, then items,
        // then notes or purchases.
        for (String t : tabel) db.delete(t, null, null);
        pilihFile(a, impor, files[0]);
        Tunggu.sampai(() -> ((android.widget.TextView) a.findViewById(progres)).length() > 0);
    }

    private static String hariIni() {
        // Uses the same yyyy-MM-dd form as the Tanggal columns, so seeded rows are dated today.
        return new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date());
    }

    @Test
    public void notesRoundTripWithItemsAndPayments() {
        // _no 1 ties the header to its item and payment rows, and IDExim N1 is used to find the
        // header again after import.
        baris("tbjual", "_no", 1, "Tanggal", hariIni(), "Waktu", "09:00:00", "Nama", "Budi", "SubTotal", 30000, "Total", 30000, "Bayar", 20000, "IDExim", "N1", "NoNota", "INV-1");
        baris("tbjualitem", "_no", 1, "NamaBarang", "Gula", "SatuanK", "kg", "QtyK", 2, "HargaSatuan", 15000, "JumlahHarga", 30000, "UrutanItem", 1);
        baris("tbjualbayar", "_no", 1, "Tanggal", hariIni(), "Bayar", 20000);
        eksporLaluImpor(R.id.btnExportDaftarNota, R.id.btnImportDaftarNota, R.id.lblProgressImportDaftarNota, "tbjualbayar", "tbjualitem", "tbjual");
        assertEquals("Budi,30000.0,20000.0,INV-1", kolom("SELECT Nama||','||Total||','||Bayar||','||NoNota FROM tbjual WHERE IDExim='N1'"));
        assertEquals("Gula,2.0,30000.0", kolom("SELECT NamaBarang||','||QtyK||','||JumlahHarga FROM tbjualitem"));
        // The payment must come back too; it is matched by its amount.
        assertEquals("1", kolom("SELECT COUNT(*) FROM tbjualbayar WHERE Bayar=20000"));
    }

    @Test
    public void purchasesRoundTripWithItems() {
        baris("tbbeli", "_no", 1, "Tanggal", hariIni(), "Waktu", "09:00:00", "Nama", "CV Maju", "SubTotal", 24000, "Total", 24000, "IDExim", "B1");
        baris("tbbeliitem", "_no", 1, "NamaBarang", "Gula", "SatuanK", "kg", "QtyK", 2, "HargaSatuan", 12000, "JumlahHarga", 24000, "UrutanItem", 1);
        // The purchase payment carries a Catatan, which must survive the round trip unchanged.
        baris("tbbelibayar", "_no", 1, "Tanggal", hariIni(), "Bayar", 24000, "Catatan", "Kas");
        eksporLaluImpor(R.id.btnExportDaftarBeli, R.id.btnImportDaftarBeli, R.id.lblProgressImportDaftarBeli, "tbbelibayar", "tbbeliitem", "tbbeli");
        assertEquals("CV Maju,24000.0", kolom("SELECT Nama||','||Total FROM tbbeli WHERE IDExim='B1'"));
        assertEquals("Gula,2.0,24000.0", kolom("SELECT NamaBarang||','||QtyK||','||JumlahHarga FROM tbbeliitem"));
        assertEquals("Kas", kolom("SELECT Catatan FROM tbbelibayar"));
    }

    @Test
    public void expensesRoundTrip() {
        // Expenses live in a single table, so only tbbiaya is emptied and reloaded.
        baris("tbbiaya", "Tanggal", hariIni(), "Waktu", "09:00:00", "NamaBiaya", "Listrik", "Uraian", "Desember", "Total", 250000, "IDExim", "X1");
        eksporLaluImpor(R.id.btnExportDaftarPengeluaran, R.id.btnImportDaftarPengeluaran, R.id.lblProgressImportDaftarPengeluaran, "tbbiaya");
        assertEquals("Listrik,Desember,250000.0", kolom("SELECT NamaBiaya||','||Uraian||','||Total FROM tbbiaya WHERE IDExim='X1'"));
    }
}

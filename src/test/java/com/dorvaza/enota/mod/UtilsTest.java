package com.dorvaza.enota.mod;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import org.robolectric.RuntimeEnvironment;

import com.dorvaza.enota.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/** The rules the screens rest on, with settings stored the way Lokalisasi and FormatNoNota store them. */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    private Context ctx;
    private Locale semula;

    @Before
    public void siapkan() {
        ctx = RuntimeEnvironment.getApplication();
        semula = Locale.getDefault();
        GlobalVars.SETTING_KODECABANG = "";
        GlobalVars.SETTING_USERNAME = "";
    }

    @After
    public void pulihkan() {
        Locale.setDefault(semula);
        Utils.pemisahCurrency();
    }

    private SQLiteDatabase db() {
        return new DBHelper(ctx, GlobalVars.DBNAME, null, GlobalVars.DBVERSION).getWritableDatabase();
    }

    /** As Lokalisasi.SimpanData writes them, then what each screen's onCreate runs. */
    private void simpanLokalisasi(int formatTanggal, int digitDesimal) {
        Utils.pemisahCurrency();
        ContentValues cv = new ContentValues();
        cv.put("FormatTanggal", ctx.getString(formatTanggal));
        cv.put("MataUang", "Rp");
        // Lokalisasi.BacaData shows the digit pattern with the user's decimal separator, and saves it so.
        cv.put("DigitDesimal", ctx.getString(digitDesimal).replace(".", Utils.pemisahpecahan));
        db().update("tbsetting", cv, "", null);
        Utils.pemisahCurrency();
        Utils.BacaSettingUmum(ctx);
    }

    /** As FormatNoNota.SimpanData writes them. */
    private void simpanFormatNoNota(boolean pakai, String prefix, String reset, int digitLabel, int next) {
        ContentValues cv = new ContentValues();
        cv.put("bPakaiNoNota", pakai ? 1 : 0);
        cv.put("PrefixNoNota", prefix);
        cv.put("ResetNoNota", reset);
        cv.put("DigitNoNota", Integer.valueOf(ctx.getString(digitLabel)));
        cv.put("NextNoNota", next);
        db().update("tbsetting", cv, "", null);
    }

    /** Inserts a row, giving every NOT NULL column not named a blank or zero. */
    private static void isi(SQLiteDatabase db, String tabel, Object... kv) {
        ContentValues v = new ContentValues();
        Cursor c = db.rawQuery("PRAGMA table_info(" + tabel + ")", null);
        while (c.moveToNext())
            if (c.getInt(5) == 0) v.put(c.getString(1), c.getString(2).equalsIgnoreCase("TEXT") ? "" : "0");
        c.close();
        for (int i = 0; i < kv.length; i += 2) v.put((String) kv[i], String.valueOf(kv[i + 1]));
        db.insertOrThrow(tabel, null, v);
    }

    private static double angka(SQLiteDatabase db, String sql, String... arg) {
        return Double.parseDouble(DatabaseUtils.stringForQuery(db, sql, arg));
    }

    @Test
    public void angkaBolakBalikDenganPemisahPengguna() {
        Locale.setDefault(Locale.forLanguageTag("id-ID"));
        simpanLokalisasi(R.string.dialog_formattanggal_ddmmyyyy, R.string.dialog_digitdesimal_2b);
        assertEquals(".", Utils.pemisahribuan);
        assertEquals("1.234.567,5", Utils.formatCur(1234567.5));
        assertEquals(1234567.5, Utils.stringCurToDouble(Utils.formatCur(1234567.5)), 0);
        assertEquals("1234567,5", Utils.stringCurToStringNumber("1.234.567,5"));
        assertEquals("-2.000", Utils.formatCur(-2000));
        assertEquals("1.500,25", Utils.formatQty(1500.25));
        assertEquals(1500.25, Utils.stringCurToDouble(Utils.formatQty(1500.25)), 0);
        assertEquals("12,5", Utils.formatPersen(12.5));
        assertEquals(12.5, Utils.stringCurToDouble(Utils.formatPersen(12.5) + "%"), 0);
        assertEquals("Rp 1.234,50", Utils.formatCurParams(1234.5, "Rp", "0,00"));

        Locale.setDefault(Locale.US);
        simpanLokalisasi(R.string.dialog_formattanggal_ddmmyyyy, R.string.dialog_digitdesimal_2);
        assertEquals("1,234.50", Utils.formatCur(1234.5));
        assertEquals(1234.5, Utils.stringCurToDouble("1,234.50"), 0);
        assertEquals("1234.50", Utils.stringCurToStringNumber("1,234.50"));
        simpanLokalisasi(R.string.dialog_formattanggal_ddmmyyyy, R.string.dialog_digitdesimal_0);
        assertEquals("1,235", Utils.formatCur(1234.5));
    }

    @Test
    public void settingLainSepertiLokalisasiMenyimpan() {
        // The row DBHelper makes on install.
        Utils.BacaSettingUmum(ctx);
        assertEquals("dd/mm/yyyy", GlobalVars.SETTING_FORMATTANGGAL);
        assertEquals(0, GlobalVars.SETTING_DIGITDESIMAL_JUMLAHDIGIT);
        assertEquals(true, GlobalVars.SETTINGLAIN_AUTOCREATENEWITEM);
        assertEquals(true, GlobalVars.SETTINGLAIN_FITURREKENINGTOKO);
        assertEquals("", Utils.getPIN(ctx));

        // Entries in the order and form Lokalisasi.SimpanData writes them (an empty logo width field included).
        String sl = "|DESKRIPSIITEM=Nama Item|" + "|DONTCREATENEWITEM|" + "|" + GlobalVars.TAG_SETTINGLAIN_INPUTBAYAR_HANYACASHSEBELUMCETAK + "|"
                + "|TAMPILSTOK|" + "|PANJANGLOGOSTRUK=|" + "|PAKAIPIN=123456|" + "|LABELTOTALJUMLAHHARGA=Jml|" + "|LABELTOTALJUMLAHDISC=|"
                + "|LABELAT=x|" + "|FILTERITEMMAXROWS=3|" + "|BRANCH|";
        Utils.SimpanSetting(ctx, "SettingLain", sl);
        Utils.BacaSettingUmum(ctx);
        assertEquals("Nama Item", GlobalVars.SETTINGLAIN_DESKRIPSIITEM);
        assertEquals(false, GlobalVars.SETTINGLAIN_AUTOCREATENEWITEM);
        assertEquals(2, GlobalVars.SETTINGLAIN_INPUTBAYAR_PREFERENSI);
        assertEquals(true, GlobalVars.SETTINGLAIN_TAMPILSTOK);
        assertEquals(false, GlobalVars.SETTINGLAIN_TAMPILURUT);
        assertEquals(310, GlobalVars.SETTINGLAIN_PANJANGLOGOSTRUK);
        assertEquals("123456", GlobalVars.SETTINGLAIN_PIN);
        assertEquals("123456", Utils.getPIN(ctx));
        assertEquals("Jml", GlobalVars.SETTINGLAIN_LABELTOTALJUMLAHHARGA);
        assertEquals("x", GlobalVars.SETTINGLAIN_LABELAT);
        assertEquals(75, GlobalVars.autocompletemaxfilter);
        assertEquals(true, GlobalVars.SETTINGLAIN_FITURBRANCH);
        assertEquals(false, GlobalVars.SETTINGLAIN_FITURREKENINGTOKO);
    }

    @Test
    public void tanggalDalamFormatPengguna() {
        int[] format = {R.string.dialog_formattanggal_ddmmyyyy, R.string.dialog_formattanggal_mmddyyyy,
                R.string.dialog_formattanggal_yyyymmdd};
        String[] tampil = {"07/03/2024", "03/07/2024", "2024/03/07"};
        for (int i = 0; i < format.length; i++) {
            simpanLokalisasi(format[i], R.string.dialog_digitdesimal_0);
            assertEquals(tampil[i], Utils.DBDateToIndoDate("2024-03-07"));
            assertEquals("2024-03-07", Utils.indoDateToDBDate(tampil[i]));
            assertEquals(7, Utils.indoDD(tampil[i]));
            assertEquals(3, Utils.indoMM(tampil[i]));
            assertEquals(2024, Utils.indoYY(tampil[i]));
        }
    }

    @Test
    public void hitunganDiskon() {
        Locale.setDefault(Locale.forLanguageTag("id-ID"));
        simpanLokalisasi(R.string.dialog_formattanggal_ddmmyyyy, R.string.dialog_digitdesimal_0);
        assertEquals(1450, Utils.hitungDiskon(10000, "10%+5%"), 1e-9);
        assertEquals(500, Utils.hitungDiskon(10000, "500"), 0);
        assertEquals(25500, Utils.hitungJumlahHarga(3, 10000, "10%+500"), 1e-9);
        assertEquals(3, Utils.hitungQtyDariJumlahHarga(25500, 10000, "10%+500"), 1e-9);
        assertEquals("10%+5%", Utils.rapikanDiskon("10+5"));
        assertEquals("12,5%+5.000", Utils.rapikanDiskon("12,5+5000"));
        assertEquals("10%+6.000", Utils.konversiDiskon("10%+500", 12));

        // InputItem: the total is computed from the text as typed; on leaving the field the "%" is
        // stripped and the rest tidied, and that text is what the note keeps.
        String diketik = "10";
        String disimpan = Utils.rapikanDiskon(diketik.replace("%", "").trim());
        assertEquals("10%", disimpan);
        assertEquals(Utils.hitungJumlahHarga(2, 10000, diketik), Utils.hitungJumlahHarga(2, 10000, disimpan), 0);
        assertEquals(disimpan, Utils.rapikanDiskon(Utils.konversiDiskon(diketik, 12).replace("%", "").trim()));
    }

    @Test
    public void penomoranNota() {
        simpanFormatNoNota(true, "INV-", "C", R.string.dialog_digit_4, 7);
        assertEquals("INV-0007", Utils.createNoNota(ctx));
        Utils.increaseNoNota(ctx);
        assertEquals("INV-0008", Utils.createNoNota(ctx));
        Utils.BacaSettingUmum(ctx);
        assertEquals(8, GlobalVars.NONOTA_NEXT);

        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        Calendar kemarin = Calendar.getInstance();
        kemarin.add(Calendar.DAY_OF_MONTH, -1);
        // Daily reset: the counter carries on the same day, restarts the day after.
        simpanFormatNoNota(true, "A", "H", R.string.dialog_digit_2, 8);
        assertEquals("A08", Utils.createNoNota(ctx));
        db().execSQL("UPDATE tbsetting SET LastTanggalReset=?", new Object[]{f.format(kemarin.getTime())});
        assertEquals("A01", Utils.createNoNota(ctx));
        Utils.increaseNoNota(ctx);
        assertEquals("A02", Utils.createNoNota(ctx));
        // Monthly reset keeps counting within the month.
        simpanFormatNoNota(true, "B", "B", R.string.dialog_digit_2, 5);
        db().execSQL("UPDATE tbsetting SET LastTanggalReset=?", new Object[]{f.format(new java.util.Date()).substring(0, 8) + "01"});
        assertEquals("B05", Utils.createNoNota(ctx));

        simpanFormatNoNota(false, "INV-", "C", R.string.dialog_digit_4, 9);
        assertEquals("", Utils.createNoNota(ctx));
    }

    @Test
    public void stokVarianDanModal() {
        Intent barang = new Intent();
        barang.putExtra("input_namabarang", "Kaos");
        barang.putExtra("input_satuan", "Pcs");
        barang.putExtra("input_hargasatuan", 50000.0);
        barang.putExtra("input_stok", 15.0);
        barang.putExtra("prev_namabarang", "");
        barang.putExtra("prev_satuan", "");
        Utils.SimpanBarang(barang, ctx);

        SQLiteDatabase db = db();
        assertEquals(15, angka(db, "SELECT Stok FROM tbbarang WHERE NamaBarang='Kaos' AND Satuan='Pcs'"), 0);
        isi(db, "tbbarangvarian", "NamaBarang", "Kaos", "Satuan", "Pcs", "_urutvar", 1, "Varian1", "Merah", "Varian2", "L", "Stok", 10);
        isi(db, "tbbarangvarian", "NamaBarang", "Kaos", "Satuan", "Pcs", "_urutvar", 2, "Varian1", "Biru", "Varian2", "L", "Stok", 5);
        isi(db, "tbbarangvarian", "NamaBarang", "Kaos", "Satuan", "Pcs", "_urutvar", 1, "Varian1", "Merah", "Varian2", "L",
                "KodeCabang", "B2", "Stok", 10);
        isi(db, "tbjual", "_no", 1, "Tanggal", "2030-01-01", "Waktu", "10:00:00");
        isi(db, "tbjualitem", "_no", 1, "UrutanItem", 1, "NamaBarang", "Kaos", "Qty", 3, "Satuan", "Pcs", "QtyK", 3, "SatuanK", "Pcs");
        isi(db, "tbjualitemvarian", "_no", 1, "UrutanItem", 1, "_urutvar", 1, "Varian1", "Merah", "Varian2", "L", "Qty", 2);
        isi(db, "tbjualitemvarian", "_no", 1, "UrutanItem", 1, "_urutvar", 2, "Varian1", "Biru", "Varian2", "L", "Qty", 1);
        String stok = "SELECT group_concat(Stok, ' ') FROM (SELECT Stok FROM tbbarangvarian ORDER BY KodeCabang, _urutvar)";

        Utils.updateStokVarianPerNota(ctx, "tbjual", "1", "-");
        assertEquals("8.0 4.0 10.0", DatabaseUtils.stringForQuery(db, stok, null));
        Utils.updateStokVarianPerItem(ctx, "tbjual", "1", "1", "+");
        assertEquals("10.0 5.0 10.0", DatabaseUtils.stringForQuery(db, stok, null));
        // A stock correction after the note: the note no longer moves the stock.
        isi(db, "tbkoreksistok", "Tanggal", "2030-01-02", "Waktu", "08:00:00", "NamaBarang", "Kaos", "Satuan", "Pcs", "Koreksi", 1,
                "IDExim", "k1");
        Utils.updateStokVarianPerNota(ctx, "tbjual", "1", "-");
        assertEquals("10.0 5.0 10.0", DatabaseUtils.stringForQuery(db, stok, null));

        // Cost price: simple average of the unit prices bought; a deleted purchase no longer counts.
        isi(db, "tbbeli", "_no", 1, "Tanggal", "2030-01-03", "Nama", "Toko A");
        isi(db, "tbbeliitem", "_no", 1, "UrutanItem", 1, "NamaBarang", "Kaos", "Qty", 10, "Satuan", "Pcs", "JumlahHarga", 10000,
                "JumlahHargaNET", 10000, "QtyK", 10, "SatuanK", "Pcs");
        isi(db, "tbbeli", "_no", 2, "Tanggal", "2030-01-04", "Nama", "Toko B");
        isi(db, "tbbeliitem", "_no", 2, "UrutanItem", 1, "NamaBarang", "Kaos", "Qty", 5, "Satuan", "Pcs", "JumlahHarga", 15000,
                "JumlahHargaNET", 15000, "QtyK", 5, "SatuanK", "Pcs");
        Utils.HitungModalSimpleAverage(db, "2", "Kaos", "Pcs", false);
        Utils.PembelianUpdatePemasok(db, "Kaos", "Pcs");
        assertEquals(2000, angka(db, "SELECT Modal FROM tbbarang WHERE NamaBarang='Kaos'"), 1e-9);
        assertEquals("Toko B", DatabaseUtils.stringForQuery(db, "SELECT Pemasok FROM tbbarang WHERE NamaBarang='Kaos'", null));
        Utils.HitungModalSimpleAverage(db, "2", "", "", true);
        assertEquals(1000, angka(db, "SELECT Modal FROM tbbarang WHERE NamaBarang='Kaos'"), 1e-9);
    }

    private static Intent pelanggan(String nama, String alamat, String telepon, String prevNama, String prevAlamat) {
        Intent i = new Intent();
        i.putExtra("input_nama", nama);
        i.putExtra("input_alamat", alamat);
        i.putExtra("input_telepon", telepon);
        i.putExtra("prev_nama", prevNama);
        i.putExtra("prev_alamat", prevAlamat);
        i.putExtra("prev_telepon", "");
        return i;
    }

    @Test
    public void simpanPelangganSepertiDaftarPelanggan() {
        int tipe = Utils.SIMPANPELANGGAN_TIPE_DAFTARPELANGGAN;
        Utils.SimpanPelanggan(pelanggan("Budi", "Jl A", "0811", "", ""), ctx, tipe, true);
        Utils.SimpanPelanggan(pelanggan("Ani", "Jl B", "0812", "", ""), ctx, tipe, true);
        SQLiteDatabase db = db();
        String semua = "SELECT group_concat(Nama || '/' || Alamat || '/' || Telepon, ' ') FROM (SELECT * FROM tbpelanggan ORDER BY Nama)";
        assertEquals("Ani/Jl B/0812 Budi/Jl A/0811", DatabaseUtils.stringForQuery(db, semua, null));
        // Edit: the old row becomes the new one.
        assertEquals(0, Utils.SimpanPelanggan(pelanggan("Budi", "Jl C", "0813", "Budi", "Jl A"), ctx, tipe, true));
        assertEquals("Ani/Jl B/0812 Budi/Jl C/0813", DatabaseUtils.stringForQuery(db, semua, null));
        // Edit onto another customer: the two become one.
        assertEquals(Utils.SIMPANPELANGGAN_DELETE, Utils.SimpanPelanggan(pelanggan("Ani", "Jl B", "0899", "Budi", "Jl C"), ctx, tipe, true));
        assertEquals("Ani/Jl B/0899", DatabaseUtils.stringForQuery(db, semua, null));
        assertEquals(4, DatabaseUtils.longForQuery(db, "SELECT COUNT(*) FROM tbubahpelanggan WHERE bUpload=0", null));
    }
}

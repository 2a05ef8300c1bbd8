/*
 * Defines the SQLite schema of the app's local store as DDL strings, creates and seeds it for a
 * new file, migrates older schema versions one step at a time, and copies the database file to or
 * from a backup location. The constructor fills every DDL field through stringquerycreate, so
 * onCreate and onUpgrade, which SQLiteOpenHelper calls on the first open, read finished strings.
 * onUpgrade rebuilds several tables from those same current-version strings, so a column change in
 * stringquerycreate also changes what the migrations produce. onOpen turns on foreign keys after
 * any create or upgrade, so item, variant and payment rows cascade with their parent sale or
 * purchase. backup and the two importDB methods work on the file under the database path, outside
 * SQLite.
 */
package com.dorvaza.enota.mod;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.dorvaza.enota.R;
import com.dorvaza.enota.inapp.BillingHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Extends SQLiteOpenHelper, which compares the version stored in the file with the one passed to
 * the constructor and then calls onCreate or onUpgrade inside a transaction. An uncaught exception
 * in either call therefore rolls the whole step back and leaves the stored version as it was. That
 * is why many single statements in onUpgrade sit in their own try blocks.
 */
public class DBHelper extends SQLiteOpenHelper {
    /**
     * Each DDL string starts empty and gets its text only in stringquerycreate. Table strings use
     * CREATE TABLE IF NOT EXISTS, so running one twice does nothing. The index strings further
     * down have no IF NOT EXISTS, so onUpgrade drops an index before it builds it again.
     */
    String createTableJual = "";
    String createTableJualItem = "";
    String createTableJualBayar = "";
    String createTableBeli = "";
    String createTableBeliItem = "";
    String createTableBeliBayar = "";
    String createTableBarang = "";
    String createTableKonversiSatuan = "";
    String createTableSetting = "";
    String createTableJualHapus = "";
    String createTableBeliHapus = "";
    String createTableKoreksiStok = "";
    String createTableStokCabang = "";
    String createTableBackupSetting = "";
    String createTableTanggalRekalkulasiHPP = "";
    String createTableBiaya = "";
    String createTableBiayaHapus = "";
    String createTablePenerimaan = "";
    String createTablePenerimaanHapus = "";
    String createTableTransfer = "";
    String createTableTransferHapus = "";
    String createTableHargaGrosir = "";
    String createTableTanggalHapusData = "";
    String createIndexBarang = "";
    String createIndexJualItem = "";
    String createIndexBeliItem = "";
    String createTableBarangVarian = "";
    String createTableJualItemVarian = "";
    String createTableBeliItemVarian = "";
    String createIndexBarangVarian = "";
    String createIndexJualItemVarian = "";
    String createIndexBeliItemVarian = "";
    String createTablePelanggan = "";
    String createTablePemasok = "";
    String createTableUbahPelanggan = "";
    String createTableUbahPemasok = "";
    String createIndexPelanggan = "";
    String createIndexPemasok = "";
    String createIndexJualPelanggan = "";
    String createTableMarketplace = "";
    String createTableUpdateStok = "";
    String createTableUpdateStokMP = "";
    String createTableUpdateHargaJual = "";
    String createTableUpdateHargaJualMP = "";
    String createTableAdaOrderanMP = "";
    String createTableRekeningToko = "";
    String createTableUbahRekeningToko = "";
    String createIndexRekeningToko = "";

    /**
     * version is the schema number compared with the one stored in the file. A higher number makes
     * the helper call onUpgrade with the stored number as oldVersion. A file that does not exist
     * yet makes it call onCreate instead.
     */
    public DBHelper(Context context, String name,
                    SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
        // Must run here, before any getWritableDatabase or getReadableDatabase call reaches
        // onCreate or onUpgrade, because both methods execute these fields and would otherwise
        // find the empty strings they start with.
        stringquerycreate();
    }

    /**
     * Copies the database file byte for byte to outFileName, replacing any file already there. It
     * reads the file straight from disk, so it captures whatever SQLite has written at that
     * moment. Nothing is returned, so the caller cannot tell success from failure; a failure shows
     * only a short toast and a stack trace.
     */
    public void backup(Context context, String outFileName) {
        //database path
        String inFileName = context.getDatabasePath(GlobalVars.DBNAME).toString();

        try {
            File dbFile = new File(inFileName);
            FileInputStream fis = new FileInputStream(dbFile);
            // Open the backup file as the output stream.
            OutputStream output = new FileOutputStream(outFileName);

            // Transfer bytes from the database file to the
            // backup file
            byte[] buffer = new byte[1024];
            int length;

            // read returns -1 at end of file, which ends the loop. With the 1024-byte buffer, a
            // 10,000-byte file takes ten reads that carry data, the last one writing 784 bytes,
            // and then one more read that returns -1.
            while ((length = fis.read(buffer)) > 0) {
                output.write(buffer, 0, length);
            }

            // Close the streams
            output.flush();
            output.close();
            fis.close();
        } catch (Exception e) {
            // If the copy fails partway, outFileName can be left holding only part of the
            // database. The toast text comes from the database_backup_gagal string resource.
            Toast.makeText(context,context.getResources().getString(R.string.database_backup_gagal),Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    /**
     * Replaces the database file with the contents of inFileName and does not check what the
     * source holds. The schema version stored inside the copied file decides, on the next open,
     * whether onUpgrade runs and from which oldVersion.
     */
    public void importDB(Context context, String inFileName) {
        //database path
        String outFileName = context.getDatabasePath(GlobalVars.DBNAME).toString();

        try {
            File dbFile = new File(inFileName);
            FileInputStream fis = new FileInputStream(dbFile);
            // Open the database file as the output stream.
            OutputStream output = new FileOutputStream(outFileName);

            // Transfer bytes from the backup file to the
            // database file
            byte[] buffer = new byte[1024];
            // The output stream truncated the database file when it was opened. If a read or write
            // fails in this loop, the database file keeps only the bytes copied so far.
            int length;

            while ((length = fis.read(buffer)) > 0) {
                output.write(buffer, 0, length);
            }

            // Close the streams
            output.flush();
            output.close();
            fis.close();
        } catch (Exception e) {
            // The failure toast uses database_restore_gagal, the same resource as the Uri variant.
            // Only the exception message goes to the log, under the ImportDB tag.
            Toast.makeText(context,context.getResources().getString(R.string.database_restore_gagal),Toast.LENGTH_SHORT).show();
            Log.e("ImportDB",e.getMessage());
        }
    }

    /**
     * Does the same copy as the path variant, but opens the source through the ContentResolver, so
     * it also accepts content URIs handed over by the system. Unlike the path variant, it confirms
     * success with a toast.
     */
    public void importDB(Context context, Uri inFileName) {
        //database path
        try {
            // The input is opened before the output. An unreadable Uri therefore throws here and
            // reaches the catch before the database file is truncated.
            InputStream iStream   =   context.getContentResolver().openInputStream(inFileName);
            String outFileName = context.getDatabasePath(GlobalVars.DBNAME).toString();

            // Open the database file as the output stream.
            OutputStream output = new FileOutputStream(outFileName);

            // Transfer bytes from the backup file to the
            // database file
            byte[] buffer = new byte[1024];
            int length;

            while ((length = iStream.read(buffer)) > 0) {
                output.write(buffer, 0, length);
            }

            // Close the streams
            output.flush();
            output.close();
            iStream.close();
            // Shown only after flush and both close calls have succeeded, so it appears only when
            // the whole copy went through.
            Toast.makeText(context,
                    context.getResources().getString(R.string.database_autobackup_pesan_restoreberhasil),
                    Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            // The same toast covers a failure to open the Uri, to read it, or to write the file.
            // Unlike the other two methods, this catch writes nothing to the log.
            Toast.makeText(context,context.getResources().getString(R.string.database_restore_gagal),Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Fills the DDL fields. The column order in each string is load-bearing: onUpgrade copies rows
     * with INSERT ... SELECT * and with positional value lists, and both match values to columns
     * by place, not by name. Adding, removing or moving a column here changes what every later
     * migration writes.
     */
    private void stringquerycreate() {
        // _no is INTEGER PRIMARY KEY, so it aliases the rowid and SQLite picks the next free
        // number when an insert leaves it out. The item, payment and variant tables all point at
        // it. No column has a default, so every insert must give a value for each one.
        createTableJual = "CREATE TABLE IF NOT EXISTS tbjual ("
                + "_no           INTEGER PRIMARY KEY,"
                + "NoCetak        INTEGER NOT NULL,"
                + "Tanggal        TEXT NOT NULL,"
                + "Waktu          TEXT NOT NULL,"
                + "Nama           TEXT NOT NULL,"
                + "Alamat         TEXT NOT NULL,"
                + "Telepon        TEXT NOT NULL,"

                + "bDiskon        INTEGER NOT NULL,"
                + "bPajak         INTEGER NOT NULL,"
                + "bInclusive     INTEGER NOT NULL,"
                + "bPajak2        INTEGER NOT NULL,"
                + "bOngkir        INTEGER NOT NULL,"
                + "bLainLain      INTEGER NOT NULL,"
                + "LabelLainLain  TEXT NOT NULL,"

                + "Diskon         TEXT NOT NULL,"
                + "PajakPersen    REAL NOT NULL,"
                + "Pajak2Persen   REAL NOT NULL,"
                + "SubTotal       REAL NOT NULL,"
                + "DiskonRp       REAL NOT NULL,"
                + "PajakRp        REAL NOT NULL,"
                + "Pajak2Rp       REAL NOT NULL,"
                + "Ongkir         REAL NOT NULL,"
                + "LainLain       REAL NOT NULL,"
                + "Total          REAL NOT NULL,"
                + "Bayar          REAL NOT NULL,"
                + "Catatan        TEXT NOT NULL,"
                + "Cetak          INTEGER NOT NULL,"
                + "IDExim         TEXT NOT NULL,"
                + "NoNota         TEXT NOT NULL,"
                + "KodeCabang     TEXT NOT NULL,"
                + "Username       TEXT NOT NULL,"
                + "bUpload        INTEGER NOT NULL,"
                + "bPesanan       INTEGER NOT NULL,"
                + "_mp_       TEXT NOT NULL"

                + ");";

        // Has no primary key. The rows of one sale share _no and differ by UrutanItem, and
        // idx_jualitem later makes (_no, NamaBarang, SatuanK, UrutanItem) unique. ON DELETE
        // CASCADE removes the items when their tbjual row goes, but only on a connection where
        // onOpen has turned foreign keys on.
        createTableJualItem = "CREATE TABLE IF NOT EXISTS tbjualitem ("
                + "_no           INTEGER NOT NULL,"
                + "UrutanItem     INTEGER NOT NULL,"
                + "NamaBarang     TEXT NOT NULL,"
                + "Qty            REAL NOT NULL,"
                + "Satuan         TEXT NOT NULL,"
                + "HargaSatuan    REAL NOT NULL,"
                + "Diskon         TEXT NOT NULL,"
                + "JumlahHarga    REAL NOT NULL,"
                + "JumlahHargaNET REAL NOT NULL,"
                + "CatatanItem    TEXT NOT NULL,"
                + "QtyK           REAL NOT NULL,"
                + "SatuanK        TEXT NOT NULL,"
                + "HPPK           REAL NOT NULL,"
                + "bHPPKModalAwal INTEGER NOT NULL,"
                + "FOREIGN KEY (_no) REFERENCES tbjual(_no) ON UPDATE CASCADE ON DELETE CASCADE"
                + ");";

        // Holds one row per payment against a sale. _id is the rowid alias, and the version-40
        // step uses it to order payments that share a Tanggal. Kembali and id_ol are appended by
        // later upgrade steps when the file is older.
        createTableJualBayar = "CREATE TABLE IF NOT EXISTS tbjualbayar ("
                + "_id           INTEGER PRIMARY KEY,"
                + "_no            INTEGER NOT NULL,"
                + "Bayar          REAL NOT NULL,"
                + "Tanggal        TEXT NOT NULL,"
                + "Catatan        TEXT NOT NULL,"
                + "Kembali        REAL NOT NULL,"
                + "id_ol          INTEGER NOT NULL,"
                + "FOREIGN KEY (_no) REFERENCES tbjual(_no) ON UPDATE CASCADE ON DELETE CASCADE"
                + ");";

        // Mirrors tbjual for purchases, but with its own column order: TambahStokKodeCabang and
        // Cetak come last. The positional copies into this table in onUpgrade follow that order.
        createTableBeli = "CREATE TABLE IF NOT EXISTS tbbeli ("
                + "_no           INTEGER PRIMARY KEY,"
                + "NotaPemasok    TEXT NOT NULL,"
                + "Tanggal        TEXT NOT NULL,"
                + "Waktu          TEXT NOT NULL,"
                + "Nama           TEXT NOT NULL,"

                + "bDiskon        INTEGER NOT NULL,"
                + "bPajak         INTEGER NOT NULL,"
                + "bInclusive     INTEGER NOT NULL,"
                + "bPajak2        INTEGER NOT NULL,"
                + "bOngkir        INTEGER NOT NULL,"
                + "bLainLain      INTEGER NOT NULL,"
                + "LabelLainLain  TEXT NOT NULL,"

                + "Diskon         TEXT NOT NULL,"
                + "PajakPersen    REAL NOT NULL,"
                + "Pajak2Persen   REAL NOT NULL,"
                + "SubTotal       REAL NOT NULL,"
                + "DiskonRp       REAL NOT NULL,"
                + "PajakRp        REAL NOT NULL,"
                + "Pajak2Rp       REAL NOT NULL,"
                + "Ongkir         REAL NOT NULL,"
                + "LainLain       REAL NOT NULL,"
                + "Total          REAL NOT NULL,"
                + "Bayar          REAL NOT NULL,"

                + "Catatan        TEXT NOT NULL,"
                + "IDExim         TEXT NOT NULL,"
                + "KodeCabang     TEXT NOT NULL,"
                + "Username       TEXT NOT NULL,"
                + "bUpload        INTEGER NOT NULL,"
                + "TambahStokKodeCabang TEXT NOT NULL,"
                + "Cetak          INTEGER NOT NULL"
                + ");";

        // Same as tbjualitem but without bHPPKModalAwal, so each migration that fills it appends
        // one fewer trailing 0 than the matching tbjualitem copy.
        createTableBeliItem = "CREATE TABLE IF NOT EXISTS tbbeliitem ("
                + "_no           INTEGER NOT NULL,"
                + "UrutanItem     INTEGER NOT NULL,"
                + "NamaBarang     TEXT NOT NULL,"
                + "Qty            REAL NOT NULL,"
                + "Satuan         TEXT NOT NULL,"
                + "HargaSatuan    REAL NOT NULL,"
                + "Diskon         TEXT NOT NULL,"
                + "JumlahHarga    REAL NOT NULL,"
                + "JumlahHargaNET REAL NOT NULL,"
                + "CatatanItem    TEXT NOT NULL,"
                + "QtyK           REAL NOT NULL,"
                + "SatuanK        TEXT NOT NULL,"
                + "HPPK           REAL NOT NULL,"
                + "FOREIGN KEY (_no) REFERENCES tbbeli(_no) ON UPDATE CASCADE ON DELETE CASCADE"
                + ");";

        createTableBeliBayar = "CREATE TABLE IF NOT EXISTS tbbelibayar ("
                + "_id           INTEGER PRIMARY KEY,"
                + "_no            INTEGER NOT NULL,"
                + "Bayar          REAL NOT NULL,"
                + "Tanggal        TEXT NOT NULL,"
                + "Catatan        TEXT NOT NULL,"
                + "Kembali        REAL NOT NULL,"
                + "id_ol          INTEGER NOT NULL,"
                + "FOREIGN KEY (_no) REFERENCES tbbeli(_no) ON UPDATE CASCADE ON DELETE CASCADE"
                + ");";

        // Has no key constraint. Products are identified by the pair NamaBarang and Satuan, which
        // idx_namabarang_satuan indexes without enforcing uniqueness. The same name can therefore
        // appear once per unit, for example one row in pcs and another in lsn.
        createTableBarang =   "CREATE TABLE IF NOT EXISTS tbbarang ("
                + "NamaBarang    TEXT NOT NULL,"
                + "Barcode        TEXT NOT NULL,"
                + "Satuan         TEXT NOT NULL,"
                + "HargaSatuan    REAL NOT NULL,"
                + "Diskon         TEXT NOT NULL,"
                + "Stok           REAL NOT NULL,"
                + "Pemasok        TEXT NOT NULL,"
                + "TanggalStok    TEXT NOT NULL,"
                + "WaktuStok      TEXT NOT NULL,"
                + "Modal          REAL NOT NULL,"
                + "Tipe           TEXT NOT NULL,"
                + "_mp_           TEXT NOT NULL"
                + ");";

        // Each row says that one SatuanB equals QtyK of SatuanK. onCreate seeds 1 kg = 1000 gram
        // and 1 lsn = 12 pcs.
        createTableKonversiSatuan = "CREATE TABLE IF NOT EXISTS tbkonversisatuan ("
                + "SatuanB       TEXT NOT NULL,"
                + "QtyK           REAL NOT NULL,"
                + "SatuanK        TEXT NOT NULL"
                + ");";

        // Holds the single settings row that onCreate writes. No column has a default, so every
        // insert into this table, including the positional copies in onUpgrade, must supply a
        // value for each column in exactly this order.
        createTableSetting =  "CREATE TABLE IF NOT EXISTS tbsetting ("
                + "NamaToko               TEXT NOT NULL,"
                + "Alamat                  TEXT NOT NULL,"
                + "Telepon                 TEXT NOT NULL,"
                + "CatatanKaki             TEXT NOT NULL,"
                + "PilihKertas             TEXT NOT NULL,"
                + "PrinterBluetooth        TEXT NOT NULL,"
                + "Alt_Expired             TEXT NOT NULL,"
                + "Alt_SKU                 TEXT NOT NULL,"
                + "Alt_Token               TEXT NOT NULL,"
                + "Email                   TEXT NOT NULL,"
                + "Passwd                  TEXT NOT NULL,"

                + "Jual_bPajak                 INTEGER NOT NULL,"
                + "Jual_bInclusive             INTEGER NOT NULL,"
                + "Jual_PajakPersen            REAL NOT NULL,"
                + "Jual_bPajak2                INTEGER NOT NULL,"
                + "Jual_Pajak2Persen           REAL NOT NULL,"
                + "Jual_LabelLainLain          TEXT NOT NULL,"

                + "Beli_bPajak                 INTEGER NOT NULL,"
                + "Beli_bInclusive             INTEGER NOT NULL,"
                + "Beli_PajakPersen            REAL NOT NULL,"
                + "Beli_bPajak2                INTEGER NOT NULL,"
                + "Beli_Pajak2Persen           REAL NOT NULL,"
                + "Beli_LabelLainLain          TEXT NOT NULL,"

                + "Bahasa                 TEXT NOT NULL,"
                + "FormatTanggal          TEXT NOT NULL,"
                + "MataUang               TEXT NOT NULL,"
                + "DigitDesimal           TEXT NOT NULL,"

                + "LabelTanggal           TEXT NOT NULL,"
                + "LabelKepadaYth         TEXT NOT NULL,"
                + "LabelNO                TEXT NOT NULL,"
                + "LabelBANYAKNYA         TEXT NOT NULL,"
                + "LabelNAMABARANG        TEXT NOT NULL,"
                + "LabelHARGA             TEXT NOT NULL,"
                + "Labeldisc              TEXT NOT NULL,"
                + "LabelJUMLAH            TEXT NOT NULL,"
                + "LabelTotalQty          TEXT NOT NULL,"
                + "LabelSUBTOTAL          TEXT NOT NULL,"
                + "LabelDISKON            TEXT NOT NULL,"
                + "LabelPAJAK             TEXT NOT NULL,"
                + "LabelINCLUSIVE         TEXT NOT NULL,"
                + "LabelPAJAK2            TEXT NOT NULL,"
                + "LabelONGKIR            TEXT NOT NULL,"
                + "LabelTOTAL             TEXT NOT NULL,"
                + "LabelBAYAR             TEXT NOT NULL,"
                + "LabelSISA              TEXT NOT NULL,"
                + "LabelKEMBALI           TEXT NOT NULL,"
                + "LabelHormatKami        TEXT NOT NULL,"
                + "LabelTandaTerima       TEXT NOT NULL,"
                + "LabelCatatan           TEXT NOT NULL,"
                + "LabelNoNota            TEXT NOT NULL,"
                + "LabelWaktu             TEXT NOT NULL,"
                + "bStrukCetakWaktu       INTEGER NOT NULL,"

                + "bPakaiNoNota           INTEGER NOT NULL,"
                + "PrefixNoNota           TEXT NOT NULL,"
                + "ResetNoNota            TEXT NOT NULL,"
                + "DigitNoNota            INTEGER NOT NULL,"
                + "NextNoNota             INTEGER NOT NULL,"
                + "LastTanggalReset       TEXT NOT NULL,"

                + "EmailCloud             TEXT NOT NULL,"
                + "KodeCabang             TEXT NOT NULL,"
                + "Username               TEXT NOT NULL,"
                + "Kota                   TEXT NOT NULL,"
                + "LastSinkronOnline      TEXT NOT NULL,"

                + "JumlahKarakterPerBaris INTEGER NOT NULL,"

                + "bDownload              INTEGER NOT NULL,"
                + "bIngatPasswd           INTEGER NOT NULL,"
                + "bDownloadLokalisasi    INTEGER NOT NULL,"

                + "SettingLain            TEXT NOT NULL,"
                + "HakAkses               TEXT NOT NULL"
                + ");";

        // Each of the *hapus tables keeps only the IDExim of a removed record and a bUpload flag,
        // with no foreign key to the row that was removed.
        createTableJualHapus = "CREATE TABLE IF NOT EXISTS tbjualhapus ("
                + "IDExim         TEXT NOT NULL,"
                + "bUpload         INTEGER NOT NULL"
                + ");";

        createTableBeliHapus = "CREATE TABLE IF NOT EXISTS tbbelihapus ("
                + "IDExim         TEXT NOT NULL,"
                + "bUpload         INTEGER NOT NULL"
                + ");";

        // Keeps a copy of the product fields next to each stock change. Rows that onUpgrade writes
        // carry Keterangan '~p' and the GlobalVars.TGLBAHEULA date. Their Koreksi is the amount
        // that makes purchases minus sales plus Koreksi equal the stored Stok.
        createTableKoreksiStok = "CREATE TABLE IF NOT EXISTS tbkoreksistok ("
                + "_no           INTEGER PRIMARY KEY,"
                + "Tanggal        TEXT NOT NULL,"
                + "Waktu          TEXT NOT NULL,"
                + "Keterangan     TEXT NOT NULL,"
                + "PrevNamaBarang TEXT NOT NULL,"
                + "PrevSatuan     TEXT NOT NULL,"
                + "NamaBarang     TEXT NOT NULL,"
                + "Barcode        TEXT NOT NULL,"
                + "Satuan         TEXT NOT NULL,"
                + "HargaSatuan    REAL NOT NULL,"
                + "Diskon         TEXT NOT NULL,"
                + "Stok           REAL NOT NULL,"
                + "Koreksi        REAL NOT NULL,"
                + "Pemasok        TEXT NOT NULL,"
                + "Modal          REAL NOT NULL,"
                + "Tipe           TEXT NOT NULL,"
                + "IDExim         TEXT NOT NULL,"
                + "KodeCabang     TEXT NOT NULL,"
                + "Username       TEXT NOT NULL,"
                + "bUpload        INTEGER NOT NULL,"
                + "_mp_           TEXT NOT NULL"
                + ");";


        // Holds item name, unit, price, discount and stock per Username. This helper only creates
        // the table and never writes to it.
        createTableStokCabang  = "CREATE TABLE IF NOT EXISTS tbstokcabang ("
                + "Username      TEXT NOT NULL,"
                + "NamaBarang     TEXT NOT NULL,"
                + "Satuan         TEXT NOT NULL,"
                + "HargaSatuan    REAL NOT NULL,"
                + "Diskon         TEXT NOT NULL,"
                + "Stok           REAL NOT NULL"
                + ");";


        // Holds one row of schedule settings: up to three times of day, each with its own on/off
        // flag, plus SimpanHari and bKonfirmasi. onCreate and the version-20 step seed identical
        // defaults.
        createTableBackupSetting = "CREATE TABLE IF NOT EXISTS tbbackupsetting ("
                + "bEnable        INTEGER NOT NULL,"
                + "AkunGoogleDrive TEXT NOT NULL,"
                + "bJam1           INTEGER NOT NULL,"
                + "Jam1            TEXT NOT NULL,"
                + "bJam2           INTEGER NOT NULL,"
                + "Jam2            TEXT NOT NULL,"
                + "bJam3           INTEGER NOT NULL,"
                + "Jam3            TEXT NOT NULL,"
                + "SimpanHari      INTEGER NOT NULL,"
                + "bKonfirmasi     INTEGER NOT NULL,"
                + "SettingLain     TEXT NOT NULL"
                + ");";

        // Holds one row of three dates, all seeded with GlobalVars.TGLBAHEULA. The version-24 step
        // rebuilds this table to add the third column to older files.
        createTableTanggalRekalkulasiHPP = "CREATE TABLE IF NOT EXISTS tbtanggalrekalkulasihpp ("
                + "TanggalBeli TEXT NOT NULL,"
                + "TanggalJual  TEXT NOT NULL,"
                + "TanggalJualUpdateHPPKItem  TEXT NOT NULL"
                + ");";

        createTableBiaya = "CREATE TABLE IF NOT EXISTS tbbiaya ("
                + "_no           INTEGER PRIMARY KEY,"
                + "Tanggal        TEXT NOT NULL,"
                + "Waktu          TEXT NOT NULL,"
                + "NamaBiaya      TEXT NOT NULL,"
                + "Uraian         TEXT NOT NULL,"
                + "Total          REAL NOT NULL,"
                + "Catatan        TEXT NOT NULL,"
                + "IDExim         TEXT NOT NULL,"
                + "KodeCabang     TEXT NOT NULL,"
                + "Username       TEXT NOT NULL,"
                + "bUpload        INTEGER NOT NULL,"
                + "TambahBiayaKodeCabang TEXT NOT NULL"
                + ");";

        createTableBiayaHapus = "CREATE TABLE IF NOT EXISTS tbbiayahapus ("
                + "IDExim         TEXT NOT NULL,"
                + "bUpload         INTEGER NOT NULL"
                + ");";

        // Each row prices an item-unit pair for quantities from QtyMin to QtyMax. KonversiSatuan
        // is stored as text, and the schema does not stop ranges of the same pair from
        // overlapping.
        createTableHargaGrosir = "CREATE TABLE IF NOT EXISTS tbhargagrosir ("
                + "NamaBarang    TEXT NOT NULL,"
                + "Satuan         TEXT NOT NULL,"
                + "KonversiSatuan TEXT NOT NULL,"
                + "QtyMin         REAL NOT NULL,"
                + "QtyMax         REAL NOT NULL,"
                + "HargaSatuan    REAL NOT NULL,"
                + "Diskon         TEXT NOT NULL"
                + ");";

        // Holds a single date row, seeded with GlobalVars.TGLBAHEULA by onCreate and by the
        // version-28 step.
        createTableTanggalHapusData = "CREATE TABLE IF NOT EXISTS tbtanggalhapusdata ("
                + "Tanggal       TEXT NOT NULL"
                + ");";

        // idx_namabarang_satuan is a plain index, but idx_jualitem and idx_beliitem are UNIQUE and
        // include UrutanItem. The same product and unit can therefore appear twice on one bill
        // only under different UrutanItem values. CREATE UNIQUE INDEX fails on a table that
        // already holds two rows with the same key, so the version-31 step removes duplicates
        // before building these.
        createIndexBarang = "CREATE INDEX idx_namabarang_satuan ON tbbarang (NamaBarang, Satuan);";
        createIndexJualItem = "CREATE UNIQUE INDEX idx_jualitem ON tbjualitem (_no, NamaBarang, SatuanK, UrutanItem);";
        createIndexBeliItem = "CREATE UNIQUE INDEX idx_beliitem ON tbbeliitem (_no, NamaBarang, SatuanK, UrutanItem);";


        // Holds per-branch stock for each variant: one row per NamaBarang, Satuan, _urutvar,
        // Varian1, Varian2 and KodeCabang, as idx_namabarang_satuan_varian enforces. Koreksi is
        // added by the version-34 step to files that predate it.
        createTableBarangVarian =   "CREATE TABLE IF NOT EXISTS tbbarangvarian ("
                + "NamaBarang    TEXT NOT NULL,"
                + "Satuan         TEXT NOT NULL,"
                + "_urutvar       INTEGER NOT NULL,"
                + "Varian1        TEXT NOT NULL,"
                + "Varian2        TEXT NOT NULL,"
                + "HargaSatuan    REAL NOT NULL,"
                + "Diskon         TEXT NOT NULL,"
                + "KodeCabang     TEXT NOT NULL,"
                + "Stok           REAL NOT NULL,"
                + "Koreksi        REAL NOT NULL"
                + ");";

        // Splits the Qty of one sale item across variants and links to that item through _no and
        // UrutanItem. The row cascades with its tbjual row the same way tbjualitem does.
        createTableJualItemVarian =   "CREATE TABLE IF NOT EXISTS tbjualitemvarian ("
                + "_no           INTEGER NOT NULL,"
                + "UrutanItem     INTEGER NOT NULL,"
                + "_urutvar       INTEGER NOT NULL,"
                + "Varian1        TEXT NOT NULL,"
                + "Varian2        TEXT NOT NULL,"
                + "Qty            REAL NOT NULL,"
                + "FOREIGN KEY (_no) REFERENCES tbjual(_no) ON UPDATE CASCADE ON DELETE CASCADE"
                + ");";

        createTableBeliItemVarian =   "CREATE TABLE IF NOT EXISTS tbbeliitemvarian ("
                + "_no           INTEGER NOT NULL,"
                + "UrutanItem     INTEGER NOT NULL,"
                + "_urutvar       INTEGER NOT NULL,"
                + "Varian1        TEXT NOT NULL,"
                + "Varian2        TEXT NOT NULL,"
                + "Qty            REAL NOT NULL,"
                + "FOREIGN KEY (_no) REFERENCES tbbeli(_no) ON UPDATE CASCADE ON DELETE CASCADE"
                + ");";

        // The variant item indexes make (_no, UrutanItem, _urutvar, Varian1, Varian2) unique, so
        // each item line can hold one row per variant combination.
        createIndexBarangVarian = "CREATE UNIQUE INDEX idx_namabarang_satuan_varian ON tbbarangvarian (NamaBarang, Satuan, _urutvar, Varian1, Varian2, KodeCabang);";
        createIndexJualItemVarian = "CREATE UNIQUE INDEX idx_jualitem_varian ON tbjualitemvarian (_no, UrutanItem, _urutvar, Varian1, Varian2);";
        createIndexBeliItemVarian = "CREATE UNIQUE INDEX idx_beliitem_varian ON tbbeliitemvarian (_no, UrutanItem, _urutvar, Varian1, Varian2);";

        // Customer list. idx_pelanggan makes (Nama, Alamat) unique, so one name can appear once
        // per address. The column type TExT is accepted because SQLite reads type names without
        // regard to case.
        createTablePelanggan =   "CREATE TABLE IF NOT EXISTS tbpelanggan ("
                + "Nama          TEXT NOT NULL,"
                + "Alamat         TExT NOT NULL,"
                + "Telepon        TEXT NOT NULL,"
                + "_extra_        TEXT NOT NULL"
                + ");";

        createTablePemasok =   "CREATE TABLE IF NOT EXISTS tbpemasok ("
                + "Nama          TEXT NOT NULL,"
                + "Alamat         TExT NOT NULL,"
                + "Telepon        TEXT NOT NULL,"
                + "_extra_        TEXT NOT NULL"
                + ");";

        // Logs customer edits with both the previous and the new name, address and phone, plus the
        // IDExim, KodeCabang, Username and bUpload columns that the transaction tables also carry.
        createTableUbahPelanggan = "CREATE TABLE IF NOT EXISTS tbubahpelanggan ("
                + "_no           INTEGER PRIMARY KEY,"
                + "Tanggal        TEXT NOT NULL,"
                + "Waktu          TEXT NOT NULL,"
                + "Keterangan     TEXT NOT NULL,"
                + "PrevNama       TEXT NOT NULL,"
                + "PrevAlamat     TEXT NOT NULL,"
                + "PrevTelepon    TEXT NOT NULL,"
                + "Nama           TEXT NOT NULL,"
                + "Alamat         TEXT NOT NULL,"
                + "Telepon        TEXT NOT NULL,"
                + "_extra_        TEXT NOT NULL,"
                + "IDExim         TEXT NOT NULL,"
                + "KodeCabang     TEXT NOT NULL,"
                + "Username       TEXT NOT NULL,"
                + "bUpload        INTEGER NOT NULL"
                + ");";

        createTableUbahPemasok = "CREATE TABLE IF NOT EXISTS tbubahpemasok ("
                + "_no           INTEGER PRIMARY KEY,"
                + "Tanggal        TEXT NOT NULL,"
                + "Waktu          TEXT NOT NULL,"
                + "Keterangan     TEXT NOT NULL,"
                + "PrevNama       TEXT NOT NULL,"
                + "PrevAlamat     TEXT NOT NULL,"
                + "PrevTelepon    TEXT NOT NULL,"
                + "Nama           TEXT NOT NULL,"
                + "Alamat         TEXT NOT NULL,"
                + "Telepon        TEXT NOT NULL,"
                + "_extra_        TEXT NOT NULL,"
                + "IDExim         TEXT NOT NULL,"
                + "KodeCabang     TEXT NOT NULL,"
                + "Username       TEXT NOT NULL,"
                + "bUpload        INTEGER NOT NULL"
                + ");";

        createIndexPelanggan = "CREATE UNIQUE INDEX idx_pelanggan ON tbpelanggan (Nama, Alamat);";
        createIndexPemasok = "CREATE UNIQUE INDEX idx_pemasok ON tbpemasok (Nama, Alamat);";
        // idx_jualpelanggan is not unique. It indexes sales by the same (Nama, Alamat) pair that
        // keys tbpelanggan, and one customer can have many sales.
        createIndexJualPelanggan = "CREATE INDEX idx_jualpelanggan ON tbjual (Nama, Alamat);";

        // A key/value store per Platform. Neither column is declared unique, so the schema allows
        // the same key to appear more than once.
        createTableMarketplace = "CREATE TABLE IF NOT EXISTS tbmarketplace ("
                + "Platform      TEXT NOT NULL,"
                + "mKey           TEXT NOT NULL,"
                + "mValue         TEXT NOT NULL"
                + ");";

        createTableUpdateStok = "CREATE TABLE IF NOT EXISTS tbupdatestok ("
                + "NamaBarang    TEXT NOT NULL,"
                + "Satuan         TEXT NOT NULL"
                + ");";

        createTableUpdateHargaJual = "CREATE TABLE IF NOT EXISTS tbupdatehargajual ("
                + "NamaBarang    TEXT NOT NULL,"
                + "Satuan         TEXT NOT NULL"
                + ");";

        // The MP variants add Varian1 and Varian2, so each row names one variant of an item-unit
        // pair rather than the pair as a whole.
        createTableUpdateStokMP = "CREATE TABLE IF NOT EXISTS tbupdatestokmp ("
                + "NamaBarang    TEXT NOT NULL,"
                + "Satuan         TEXT NOT NULL,"
                + "Varian1        TEXT NOT NULL,"
                + "Varian2        TEXT NOT NULL"
                + ");";

        createTableUpdateHargaJualMP = "CREATE TABLE IF NOT EXISTS tbupdatehargajualmp ("
                + "NamaBarang    TEXT NOT NULL,"
                + "Satuan         TEXT NOT NULL,"
                + "Varian1        TEXT NOT NULL,"
                + "Varian2        TEXT NOT NULL"
                + ");";

        // The version-38 step seeds one row per platform constant with JumlahOrderan set to 0.
        createTableAdaOrderanMP = "CREATE TABLE IF NOT EXISTS tbadaorderanmp ("
                + "Platform      TEXT NOT NULL,"
                + "JumlahOrderan  INTEGER NOT NULL"
                + ");";

        // Store accounts, keyed by NamaRek through idx_rekeningtoko. The row whose _extra_ holds
        // |DEFAULT| is the default account; both onCreate and the version-40 step give that role
        // to 'Cashier'.
        createTableRekeningToko = "CREATE TABLE IF NOT EXISTS tbrekeningtoko ("
                + "NamaRek       TEXT NOT NULL,"
                + "DetailRek      TExT NOT NULL,"
                + "SaldoAwal      REAL NOT NULL,"
                + "_extra_        TEXT NOT NULL"
                + ");";

        createTableUbahRekeningToko= "CREATE TABLE IF NOT EXISTS tbubahrekeningtoko ("
                + "_no           INTEGER PRIMARY KEY,"
                + "Tanggal        TEXT NOT NULL,"
                + "Waktu          TEXT NOT NULL,"
                + "Keterangan     TEXT NOT NULL,"
                + "PrevNamaRek    TEXT NOT NULL,"
                + "NamaRek        TEXT NOT NULL,"
                + "DetailRek      TEXT NOT NULL,"
                + "SaldoAwal      REAL NOT NULL,"
                + "_extra_        TEXT NOT NULL,"
                + "IDExim         TEXT NOT NULL,"
                + "KodeCabang     TEXT NOT NULL,"
                + "Username       TEXT NOT NULL,"
                + "bUpload        INTEGER NOT NULL"
                + ");";

        createIndexRekeningToko = "CREATE UNIQUE INDEX idx_rekeningtoko ON tbrekeningtoko (NamaRek);";

        // Refers to its account by NamaRek as plain text, with no foreign key, so renaming an
        // account does not update these rows.
        createTablePenerimaan = "CREATE TABLE IF NOT EXISTS tbpenerimaan ("
                + "_no           INTEGER PRIMARY KEY,"
                + "Tanggal        TEXT NOT NULL,"
                + "Waktu          TEXT NOT NULL,"
                + "NamaRek        TEXT NOT NULL,"
                + "Uraian         TEXT NOT NULL,"
                + "Total          REAL NOT NULL,"
                + "Catatan        TEXT NOT NULL,"
                + "IDExim         TEXT NOT NULL,"
                + "KodeCabang     TEXT NOT NULL,"
                + "Username       TEXT NOT NULL,"
                + "bUpload        INTEGER NOT NULL"
                + ");";

        createTablePenerimaanHapus = "CREATE TABLE IF NOT EXISTS tbpenerimaanhapus ("
                + "IDExim         TEXT NOT NULL,"
                + "bUpload         INTEGER NOT NULL"
                + ");";

        // Names both accounts by text in RekeningAsal and RekeningTuju, and stores BiayaTransfer
        // separately from JumlahTransfer.
        createTableTransfer = "CREATE TABLE IF NOT EXISTS tbtransfer ("
                + "_no           INTEGER PRIMARY KEY,"
                + "Tanggal        TEXT NOT NULL,"
                + "Waktu          TEXT NOT NULL,"
                + "RekeningAsal   TEXT NOT NULL,"
                + "RekeningTuju   TEXT NOT NULL,"
                + "JumlahTransfer REAL NOT NULL,"
                + "BiayaTransfer  REAL NOT NULL,"
                + "Catatan        TEXT NOT NULL,"
                + "IDExim         TEXT NOT NULL,"
                + "KodeCabang     TEXT NOT NULL,"
                + "Username       TEXT NOT NULL,"
                + "bUpload        INTEGER NOT NULL"
                + ");";

        createTableTransferHapus = "CREATE TABLE IF NOT EXISTS tbtransferhapus ("
                + "IDExim         TEXT NOT NULL,"
                + "bUpload         INTEGER NOT NULL"
                + ");";

    }

    /**
     * Runs once for a new file. It creates every table before any index that uses it, then seeds
     * the rows other code reads: one row each in tbsetting, tbbackupsetting,
     * tbtanggalrekalkulasihpp and tbtanggalhapusdata, two unit conversions, and the default
     * account.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.e("VERSION","LETS CREATE A DATABASE");
        db.execSQL(createTableJual);
        db.execSQL(createTableJualItem);
        db.execSQL(createTableJualBayar);
        db.execSQL(createTableJualHapus);
        db.execSQL(createTableBeli);
        db.execSQL(createTableBeliItem);
        db.execSQL(createTableBeliBayar);
        db.execSQL(createTableBeliHapus);
        db.execSQL(createTableBarang);
        db.execSQL(createTableKonversiSatuan);
        db.execSQL(createTableSetting);
        db.execSQL(createTableKoreksiStok);
        db.execSQL(createTableStokCabang);
        db.execSQL(createTableBackupSetting);
        db.execSQL(createTableTanggalRekalkulasiHPP);
        db.execSQL(createTableBiaya);
        db.execSQL(createTableBiayaHapus);
        db.execSQL(createTableHargaGrosir);
        db.execSQL(createTableTanggalHapusData);
        db.execSQL(createIndexBarang);
        db.execSQL(createIndexJualItem);
        db.execSQL(createIndexBeliItem);
        db.execSQL(createTableBarangVarian);
        db.execSQL(createTableJualItemVarian);
        db.execSQL(createTableBeliItemVarian);
        db.execSQL(createIndexBarangVarian);
        db.execSQL(createIndexJualItemVarian);
        db.execSQL(createIndexBeliItemVarian);
        db.execSQL(createTablePelanggan);
        db.execSQL(createTablePemasok);
        db.execSQL(createTableUbahPelanggan);
        db.execSQL(createTableUbahPemasok);
        db.execSQL(createIndexPelanggan);
        db.execSQL(createIndexPemasok);
        db.execSQL(createIndexJualPelanggan);
        db.execSQL(createTableMarketplace);
        db.execSQL(createTableUpdateStok);
        db.execSQL(createTableUpdateHargaJual);
        db.execSQL(createTableUpdateStokMP);
        db.execSQL(createTableUpdateHargaJualMP);
        db.execSQL(createTableAdaOrderanMP);
        db.execSQL(createTableRekeningToko);
        db.execSQL(createTableUbahRekeningToko);
        db.execSQL(createIndexRekeningToko);
        db.execSQL(createTablePenerimaan);
        db.execSQL(createTablePenerimaanHapus);
        db.execSQL(createTableTransfer);
        db.execSQL(createTableTransferHapus);

        // db.insert returns -1 instead of throwing when a row breaks a constraint. A seed missing
        // a NOT NULL value would therefore be left out silently rather than abort onCreate.
        ContentValues cv = new ContentValues();
        cv.put("SatuanB", "kg");
        cv.put("QtyK", 1000);
        cv.put("SatuanK", "gram");
        db.insert("tbkonversisatuan", null, cv);

        cv = new ContentValues();
        cv.put("SatuanB", "lsn");
        cv.put("QtyK", 12);
        cv.put("SatuanK", "pcs");
        db.insert("tbkonversisatuan", null, cv);

        // Every tbsetting column is set here because none has a default. Leaving one out would
        // make this insert fail and leave the settings table empty.
        cv = new ContentValues();
        cv.put("NamaToko", "");
        cv.put("Alamat", "");
        cv.put("Telepon", "");
        cv.put("CatatanKaki", "*** Thank You ***\n[printed_datetime]");
        cv.put("PilihKertas", "A4");
        cv.put("PrinterBluetooth", "");
        cv.put("Alt_Expired",GlobalVars.TGLBAHEULA+" 00:00:00"); // defaultnya tanggal lampau (biar otomatis "expired")
        cv.put("Alt_SKU","");
        cv.put("Alt_Token","");
        cv.put("Email", "");
        cv.put("Passwd", "");

        // Flags are given as the strings "0" and "1" or as plain integers. In INTEGER columns,
        // SQLite's type affinity stores the string "0" as the number 0.
        cv.put("Jual_bPajak","0");
        cv.put("Jual_bInclusive","0");
        cv.put("Jual_PajakPersen", "");
        cv.put("Jual_bPajak2","0");
        cv.put("Jual_Pajak2Persen", "");
        cv.put("Jual_LabelLainLain", "");

        cv.put("Beli_bPajak","0");
        cv.put("Beli_bInclusive","0");
        cv.put("Beli_PajakPersen", "");
        cv.put("Beli_bPajak2","0");
        cv.put("Beli_Pajak2Persen", "");
        cv.put("Beli_LabelLainLain", "");

        cv.put("Bahasa", "");
        cv.put("FormatTanggal", "dd/mm/yyyy");
        cv.put("MataUang", "");
        cv.put("DigitDesimal", "0");

        cv.put("LabelTanggal", "");
        cv.put("LabelKepadaYth", "");
        cv.put("LabelNO", "");
        cv.put("LabelBANYAKNYA", "");
        cv.put("LabelNAMABARANG", "");
        cv.put("LabelHARGA", "");
        cv.put("Labeldisc", "");
        cv.put("LabelJUMLAH", "");
        cv.put("LabelTotalQty", "");
        cv.put("LabelSUBTOTAL", "");
        cv.put("LabelDISKON", "");
        cv.put("LabelPAJAK", "");
        cv.put("LabelINCLUSIVE", "");
        cv.put("LabelPAJAK2", "");
        cv.put("LabelONGKIR", "");
        cv.put("LabelTOTAL", "");
        cv.put("LabelBAYAR", "");
        cv.put("LabelSISA", "");
        cv.put("LabelKEMBALI", "");
        cv.put("LabelHormatKami", "");
        cv.put("LabelTandaTerima", "");
        cv.put("LabelCatatan", "");

        cv.put("LabelNoNota", "");
        cv.put("LabelWaktu", "");
        cv.put("bStrukCetakWaktu", 1);
        cv.put("bPakaiNoNota", 0);
        cv.put("PrefixNoNota", "INV-");
        cv.put("ResetNoNota", "C");
        cv.put("DigitNoNota", 5);
        cv.put("NextNoNota", 1);
        cv.put("LastTanggalReset", GlobalVars.TGLBAHEULA);

        cv.put("EmailCloud","");
        cv.put("KodeCabang","");
        cv.put("Username","");
        cv.put("Kota","");
        cv.put("LastSinkronOnline","");

        // 32 characters per line matches the width the version-16 step gives to any paper setting
        // other than Struk80, which gets 48.
        cv.put("JumlahKarakterPerBaris",32);

        cv.put("bDownload",0);
        cv.put("bIngatPasswd",0);
        cv.put("bDownloadLokalisasi",0);

        // SettingLain is a list of tags, each wrapped in its own pair of pipes. With tags A and B
        // the value reads |A||B|. The version-42 step appends a tag in the same form.
        cv.put("SettingLain", "|"+GlobalVars.TAG_SETTINGLAIN_AUTOCREATENEWITEM+"||"+GlobalVars.TAG_SETTINGLAIN_FITURREKENINGTOKO+"|");

        cv.put("HakAkses","");

        db.insert("tbsetting", null, cv);

        cv = new ContentValues();
        cv.put("bEnable","0");
        cv.put("AkunGoogleDrive","");
        cv.put("bJam1","0");
        cv.put("Jam1","07:00");
        cv.put("bJam2","0");
        cv.put("Jam2","12:00");
        cv.put("bJam3","0");
        cv.put("Jam3","17:00");
        cv.put("SimpanHari","7");
        cv.put("bKonfirmasi","0");
        cv.put("SettingLain","");
        db.insert("tbbackupsetting", null, cv);

        cv = new ContentValues();
        cv.put("TanggalBeli", GlobalVars.TGLBAHEULA);
        cv.put("TanggalJual", GlobalVars.TGLBAHEULA);
        cv.put("TanggalJualUpdateHPPKItem", GlobalVars.TGLBAHEULA);
        db.insert("tbtanggalrekalkulasihpp", null, cv);

        cv = new ContentValues();
        cv.put("Tanggal", GlobalVars.TGLBAHEULA);
        db.insert("tbtanggalhapusdata", null, cv);

        // The default account is named Cashier and marked |DEFAULT| in _extra_. The unique index
        // on NamaRek allows only one account with that name.
        cv = new ContentValues();
        cv.put("NamaRek", "Cashier");
        cv.put("DetailRek", "");
        cv.put("SaldoAwal", 0);
        cv.put("_extra_", "|DEFAULT|");
        db.insert("tbrekeningtoko", null, cv);
    }

    /**
     * SQLite leaves foreign keys off unless each connection turns them on, so this statement is
     * what makes the CASCADE clauses act. SQLiteOpenHelper calls onOpen after onCreate or
     * onUpgrade, so migrations run with foreign keys off. Dropping tbjual during a rebuild
     * therefore does not delete its item rows first. Read-only connections skip the statement.
     */
    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        if (!db.isReadOnly()) {
            // Enable foreign key constraints
            db.execSQL("PRAGMA foreign_keys=ON;");
        }
    }

    /**
     * Runs, in file order and in one call, every step whose condition matches oldVersion. Steps
     * written as oldVersion<N are cumulative: starting from 20, every block from <21 onward runs.
     * Steps written as oldVersion==N run only for that exact starting version. newVersion is only
     * logged, so each step must leave the schema in the shape that later steps expect.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.e("VERSION","UPDATE: "+oldVersion+" "+newVersion);
        // Shared by the reading steps from version 31 on; each step reassigns it before use.
        Cursor cursor;

        // Files at version 8, 9 or 10 lack fewer tbbarang columns the newer they are. Version 8
        // gets every ALTER here, 9 only Modal and Tipe, and 10 only Tipe. Each also gets tbbeli
        // and tbbeliitem, which the next step rebuilds again.
        if(oldVersion==8){
            db.execSQL("ALTER TABLE tbjual ADD Cetak INTEGER NOT NULL DEFAULT '0'");

            db.execSQL("ALTER TABLE tbbarang ADD Pemasok TEXT NOT NULL DEFAULT ''");
            db.execSQL("ALTER TABLE tbbarang ADD TanggalStok TEXT NOT NULL DEFAULT '" +
                    GlobalVars.TGLBAHEULA + "'");
            db.execSQL("ALTER TABLE tbbarang ADD WaktuStok TEXT NOT NULL DEFAULT '00:00:00'");
            db.execSQL("ALTER TABLE tbbarang ADD Modal INTEGER NOT NULL DEFAULT '0'");
            db.execSQL("ALTER TABLE tbbarang ADD Tipe TEXT NOT NULL DEFAULT ''");

            db.execSQL("ALTER TABLE tbsetting ADD Email TEXT NOT NULL DEFAULT ''");
            db.execSQL("ALTER TABLE tbsetting ADD Passwd TEXT NOT NULL DEFAULT ''");

            db.execSQL(createTableBeli);
            db.execSQL(createTableBeliItem);
        }else if(oldVersion==9){
            db.execSQL("ALTER TABLE tbbarang ADD Modal INTEGER NOT NULL DEFAULT '0'");
            db.execSQL("ALTER TABLE tbbarang ADD Tipe TEXT NOT NULL DEFAULT ''");

            db.execSQL(createTableBeli);
            db.execSQL(createTableBeliItem);
        }else if(oldVersion==10){
            db.execSQL("ALTER TABLE tbbarang ADD Tipe TEXT NOT NULL DEFAULT ''");

            db.execSQL(createTableBeli);
            db.execSQL(createTableBeliItem);
        }
        // Rebuilds six core tables. Each is copied into a temporary table of its old shape,
        // dropped, created again from the current DDL, and filled back with constants standing in
        // for columns it never had. The old-shape DDL is written out here rather than taken from
        // the fields, because it has to describe what the file held before the upgrade.
        if(oldVersion<=11){
            db.execSQL("CREATE TEMPORARY TABLE backupjual (_no           INTEGER PRIMARY KEY,NoCetak        INTEGER NOT NULL,Tanggal        TEXT NOT NULL,Waktu          TEXT NOT NULL,Nama           TEXT NOT NULL,Alamat         TEXT NOT NULL,Telepon        TEXT NOT NULL,Total          INTEGER NOT NULL,Bayar          INTEGER NOT NULL,Catatan        TEXT NOT NULL,Cetak          INTEGER NOT NULL);");
            // IFNULL turns a NULL Cetak into 0, so the NOT NULL column of backupjual accepts the
            // row.
            db.execSQL("INSERT INTO backupjual SELECT _no, NoCetak, Tanggal, Waktu, Nama, Alamat, Telepon, Total, Bayar, Catatan, IFNULL(Cetak,'0') Cetak FROM tbjual");
            db.execSQL("CREATE TEMPORARY TABLE backupjualitem (_no           INTEGER NOT NULL,UrutanItem     INTEGER NOT NULL,NamaBarang     TEXT NOT NULL,Qty            REAL NOT NULL,Satuan         TEXT NOT NULL,HargaSatuan    INTEGER NOT NULL,Diskon         TEXT NOT NULL,JumlahHarga    INTEGER NOT NULL,CatatanItem    TEXT NOT NULL);");
            db.execSQL("INSERT INTO backupjualitem SELECT * FROM tbjualitem");
            db.execSQL("CREATE TEMPORARY TABLE backupbeli (_no           INTEGER PRIMARY KEY,NotaPemasok    TEXT NOT NULL,Tanggal        TEXT NOT NULL,Waktu          TEXT NOT NULL,Nama           TEXT NOT NULL,Total          INTEGER NOT NULL,Bayar          INTEGER NOT NULL,Catatan        TEXT NOT NULL);");
            db.execSQL("INSERT INTO backupbeli SELECT _no, NotaPemasok, Tanggal, Waktu, Nama, Total, Bayar, Catatan FROM tbbeli");
            db.execSQL("CREATE TEMPORARY TABLE backupbeliitem (_no           INTEGER NOT NULL,UrutanItem     INTEGER NOT NULL,NamaBarang     TEXT NOT NULL,Qty            REAL NOT NULL,Satuan         TEXT NOT NULL,HargaSatuan    INTEGER NOT NULL,Diskon         TEXT NOT NULL,JumlahHarga    INTEGER NOT NULL,CatatanItem    TEXT NOT NULL);");
            db.execSQL("INSERT INTO backupbeliitem SELECT _no, UrutanItem, NamaBarang, Qty, Satuan, HargaSatuan, Diskon, JumlahHarga, CatatanItem FROM tbbeliitem");
            db.execSQL("CREATE TEMPORARY TABLE backupbarang (NamaBarang    TEXT NOT NULL,Barcode        TEXT NOT NULL,Satuan         TEXT NOT NULL,HargaSatuan    INTEGER NOT NULL,Diskon         TEXT NOT NULL,Stok           REAL NOT NULL,Pemasok        TEXT NOT NULL,TanggalStok    TEXT NOT NULL,WaktuStok      TEXT NOT NULL,Modal          INTEGER NOT NULL,Tipe           TEXT NOT NULL);");
            // Same NULL handling for the tbbarang columns that the version 8 to 10 steps added: an
            // empty Pemasok and Tipe, the GlobalVars.TGLBAHEULA date, midnight, and a Modal of 0.
            db.execSQL("INSERT INTO backupbarang SELECT NamaBarang, Barcode, Satuan, HargaSatuan, Diskon, Stok, IFNULL(Pemasok,'') Pemasok, IFNULL(TanggalStok,'"+
                    GlobalVars.TGLBAHEULA +"') TanggalStok, IFNULL(WaktuStok,'00:00:00') WaktuStok, IFNULL(Modal,0) Modal, IFNULL(Tipe,'') Tipe FROM tbbarang");
            db.execSQL("CREATE TEMPORARY TABLE backupsetting (NamaToko               TEXT NOT NULL,Alamat                  TEXT NOT NULL,Telepon                 TEXT NOT NULL,CatatanKaki             TEXT NOT NULL,PilihKertas             TEXT NOT NULL,PrinterBluetooth        TEXT NOT NULL,Alt_Expired             TEXT NOT NULL,Alt_SKU                 TEXT NOT NULL,Alt_Token               TEXT NOT NULL,Email                   TEXT NOT NULL,Passwd                  TEXT NOT NULL);");
            db.execSQL("INSERT INTO backupsetting SELECT NamaToko, Alamat, Telepon, CatatanKaki, PilihKertas, PrinterBluetooth, Alt_Expired, Alt_SKU, Alt_Token, IFNULL(Email,'') Email, IFNULL(Passwd,'') Passwd FROM tbsetting");

            db.execSQL("DROP TABLE tbjual");
            db.execSQL("DROP TABLE tbjualitem");
            db.execSQL("DROP TABLE tbbeli");
            db.execSQL("DROP TABLE tbbeliitem");
            db.execSQL("DROP TABLE tbbarang");
            db.execSQL("DROP TABLE tbsetting");

            db.execSQL(createTableJual);
            db.execSQL(createTableJualItem);
            db.execSQL(createTableBeli);
            db.execSQL(createTableBeliItem);
            db.execSQL(createTableBarang);
            db.execSQL(createTableSetting);

            // Values land in tbjual's columns by position. Aliases such as PajakRp2 are ignored,
            // so only the order of this list decides where each value goes. Total is copied into
            // both SubTotal and Total: a migrated sale of 50,000 gets SubTotal 50,000 with zero
            // discount, tax and extra charges.
            db.execSQL("INSERT INTO tbjual SELECT _no, NoCetak, Tanggal, Waktu, Nama, Alamat, Telepon, 0 bDiskon, 0 bPajak, 0 bInclusive, 0 bPajak2, 0 bOngkir, 0 bLainLain, '' LabelLainLain, '' Diskon, 0 PajakPersen, 0 Pajak2Persen, Total SubTotal, 0 DiskonRp, 0 PajakRp, 0 PajakRp2, 0 Ongkir, 0 LainLain, Total, Bayar, Catatan, Cetak, '' IDExim, '' NoNota, '' KodeCabang, '' Username, 0 bUpload, 0 bPesanan FROM backupjual");
            // QtyK and SatuanK start as copies of Qty and Satuan, JumlahHargaNET as a copy of
            // JumlahHarga, and both HPP columns start at 0.
            db.execSQL("INSERT INTO tbjualitem SELECT _no, UrutanItem, NamaBarang, Qty, Satuan, HargaSatuan, Diskon, JumlahHarga, JumlahHarga JumlahHargaNET, CatatanItem, Qty, Satuan, 0 HPPK, 0 bHPPKModalAwal FROM backupjualitem");
            db.execSQL("INSERT INTO tbbeli SELECT _no, NotaPemasok, Tanggal, Waktu, Nama, 0 bDiskon, 0 bPajak, 0 bInclusive, 0 bPajak2, 0 bOngkir, 0 bLainLain, '' LabelLainLain, '' Diskon, 0 PajakPersen, 0 Pajak2Persen, Total SubTotal, 0 DiskonRp, 0 PajakRp, 0 PajakRp2, 0 Ongkir, 0 LainLain, Total, Bayar, Catatan, '' IDExim, '' KodeCabang, '' Username, 0 bUpload, '' TambahStokKodeCabang, 0 Cetak FROM backupbeli");
            db.execSQL("INSERT INTO tbbeliitem SELECT _no, UrutanItem, NamaBarang, Qty, Satuan, HargaSatuan, Diskon, JumlahHarga, JumlahHarga JumlahHargaNET, CatatanItem, Qty, Satuan, 0 HPPK FROM backupbeliitem");
            db.execSQL("INSERT INTO tbbarang SELECT NamaBarang, Barcode, Satuan, HargaSatuan, Diskon, Stok, Pemasok, TanggalStok, WaktuStok, Modal, Tipe FROM backupbarang");
            // The long run of empty strings fills the Label columns in order. It is followed by
            // the same receipt and numbering defaults that onCreate writes: 1, 0, 'INV-', 'C', 5,
            // 1.
            db.execSQL("INSERT INTO tbsetting SELECT NamaToko, Alamat, Telepon, CatatanKaki, PilihKertas, PrinterBluetooth, Alt_Expired, Alt_SKU, Alt_Token, Email, Passwd, 0 Jual_bPajak, 0 Jual_bInclusive, 0 Jual_PajakPersen, 0 Jual_bPajak2, 0 Jual_Pajak2Persen, '' Jual_LabelLainLain, 0 Beli_bPajak, 0 Beli_bInclusive, 0 Beli_PajakPersen, 0 Beli_bPajak2, 0 Beli_Pajak2Persen, '' Beli_LabelLainLain, '' Bahasa, 'dd/mm/yyyy' FormatTanggal, '' MataUang, '0' DigitDesimal, '', '', '', '', '', '', '', '', '', '', '', '', '', '', '', '', '', '', '', '', '', '', '', '', 1, 0, 'INV-', 'C', 5, 1, '" +
                    GlobalVars.TGLBAHEULA + "', '', '', '', '', '', 32, 0, 0, 0, '', '' FROM backupsetting");

            db.execSQL("DROP TABLE backupjual");
            db.execSQL("DROP TABLE backupjualitem");
            db.execSQL("DROP TABLE backupbeli");
            db.execSQL("DROP TABLE backupbeliitem");
            db.execSQL("DROP TABLE backupbarang");
            db.execSQL("DROP TABLE backupsetting");

            // The payment tables are created only after the rebuilt tbjual and tbbeli exist.
            db.execSQL(createTableJualBayar);
            db.execSQL(createTableBeliBayar);
        }
        // Only files at exactly version 12 need IDExim here. Files at 11 or older received it
        // through the rebuild above.
        if(oldVersion==12){
            db.execSQL("ALTER TABLE tbjual ADD IDExim TEXT NOT NULL DEFAULT ''");

            db.execSQL("ALTER TABLE tbbeli ADD IDExim TEXT NOT NULL DEFAULT ''");
        }
        // Seeds the same two conversion pairs that onCreate writes.
        if(oldVersion<=14){

            db.execSQL(createTableKonversiSatuan);
            db.execSQL("INSERT INTO tbkonversisatuan VALUES('kg',1000,'gram')");
            db.execSQL("INSERT INTO tbkonversisatuan VALUES('lsn',12,'pcs')");

            // Versions 12 to 14 still have older shapes of the sale, purchase, item and settings
            // tables, so their new columns are added one at a time. Files at 11 or older already
            // received them in the rebuild.
            if(oldVersion>=12 && oldVersion<=14){
                db.execSQL("ALTER TABLE tbjual ADD NoNota TEXT NOT NULL DEFAULT ''");
                db.execSQL("ALTER TABLE tbjual ADD KodeCabang TEXT NOT NULL DEFAULT ''");
                db.execSQL("ALTER TABLE tbjual ADD Username TEXT NOT NULL DEFAULT ''");
                db.execSQL("ALTER TABLE tbjual ADD bUpload INTEGER NOT NULL DEFAULT '0'");
                db.execSQL("ALTER TABLE tbjual ADD bPesanan INTEGER NOT NULL DEFAULT '0'");

                db.execSQL("ALTER TABLE tbbeli ADD KodeCabang TEXT NOT NULL DEFAULT ''");
                db.execSQL("ALTER TABLE tbbeli ADD Username TEXT NOT NULL DEFAULT ''");
                db.execSQL("ALTER TABLE tbbeli ADD bUpload INTEGER NOT NULL DEFAULT '0'");

                db.execSQL("ALTER TABLE tbjualitem ADD QtyK REAL NOT NULL DEFAULT '0'");
                db.execSQL("ALTER TABLE tbjualitem ADD SatuanK TEXT NOT NULL DEFAULT ''");
                db.execSQL("ALTER TABLE tbbeliitem ADD QtyK REAL NOT NULL DEFAULT '0'");
                db.execSQL("ALTER TABLE tbbeliitem ADD SatuanK TEXT NOT NULL DEFAULT ''");

                // Existing items keep their own unit as the converted unit: a line of 3 lsn gets
                // QtyK 3 and SatuanK lsn, not 36 pcs.
                db.execSQL("UPDATE tbjualitem SET QtyK=Qty, SatuanK=Satuan");
                db.execSQL("UPDATE tbbeliitem SET QtyK=Qty, SatuanK=Satuan");

                db.execSQL("ALTER TABLE tbsetting ADD LabelNoNota TEXT NOT NULL DEFAULT ''");
                db.execSQL("ALTER TABLE tbsetting ADD LabelWaktu TEXT NOT NULL DEFAULT ''");
                db.execSQL("ALTER TABLE tbsetting ADD bStrukCetakWaktu INTEGER NOT NULL DEFAULT '1'");
                db.execSQL("ALTER TABLE tbsetting ADD bPakaiNoNota INTEGER NOT NULL DEFAULT '0'");
                db.execSQL("ALTER TABLE tbsetting ADD PrefixNoNota TEXT NOT NULL DEFAULT 'INV-'");
                db.execSQL("ALTER TABLE tbsetting ADD ResetNoNota TEXT NOT NULL DEFAULT 'C'");
                db.execSQL("ALTER TABLE tbsetting ADD DigitNoNota INTEGER NOT NULL DEFAULT '5'");
                db.execSQL("ALTER TABLE tbsetting ADD NextNoNota INTEGER NOT NULL DEFAULT '1'");
                db.execSQL("ALTER TABLE tbsetting ADD LastTanggalReset TEXT NOT NULL DEFAULT '" +
                        GlobalVars.TGLBAHEULA + "'");

                db.execSQL("ALTER TABLE tbsetting ADD EmailCloud TEXT NOT NULL DEFAULT ''");
                db.execSQL("ALTER TABLE tbsetting ADD KodeCabang TEXT NOT NULL DEFAULT ''");
                db.execSQL("ALTER TABLE tbsetting ADD Username TEXT NOT NULL DEFAULT ''");
                db.execSQL("ALTER TABLE tbsetting ADD Kota TEXT NOT NULL DEFAULT ''");
                db.execSQL("ALTER TABLE tbsetting ADD LastSinkronOnline TEXT NOT NULL DEFAULT ''");
            }

            // ubah DigitDesimal dari jumlah digit menjadi pola format
            db.execSQL("UPDATE tbsetting SET DigitDesimal='0.0' WHERE DigitDesimal='1'");
            db.execSQL("UPDATE tbsetting SET DigitDesimal='0.00' WHERE DigitDesimal='2'");
            db.execSQL("UPDATE tbsetting SET DigitDesimal='0.000' WHERE DigitDesimal='3'");
            // The comparison is on text. The patterns written by the updates above all start with
            // '0', which sorts below '4', so they are not caught again. A stored '5' becomes
            // '0.0000'.
            db.execSQL("UPDATE tbsetting SET DigitDesimal='0.0000' WHERE DigitDesimal>='4'");
        }
        // PilihKertas is read before it is overwritten. Struk80 selects 48 characters per line and
        // anything else 32, and that number becomes the column default so the existing row
        // receives it. An empty settings table leaves the width at 32.
        if(oldVersion>=12 && oldVersion<16) {
            int jmlkarakter = 32;
            Cursor cursor2 = db.rawQuery("SELECT PilihKertas FROM tbsetting",null);
            if (cursor2 != null && cursor2.moveToFirst()) {
                String pilihkertas = cursor2.getString(cursor2.getColumnIndexOrThrow("PilihKertas"));
                if(pilihkertas.equals("Struk80")) jmlkarakter = 48;
            }
            if(cursor2!=null) cursor2.close();

            db.execSQL("ALTER TABLE tbsetting ADD JumlahKarakterPerBaris INTEGER NOT NULL DEFAULT '" +
                    jmlkarakter + "'");

            // Every paper setting then becomes Struk, so the earlier Struk80 choice survives only
            // as the 48-character width.
            db.execSQL("UPDATE tbsetting SET PilihKertas='Struk'");
        }
        // Rebuilds the sale, purchase, payment and settings tables from the current DDL. ALTER
        // TABLE ADD only appends columns and cannot add constraints such as the foreign keys. The
        // temporary copies are made by swapping the CREATE prefix of the current DDL, so they
        // already have the target shape.
        if(oldVersion>=12 && oldVersion<17) {
            db.execSQL("ALTER TABLE tbbeli ADD TambahStokKodeCabang TEXT NOT NULL DEFAULT ''");
            db.execSQL("ALTER TABLE tbbeli ADD Cetak INTEGER NOT NULL DEFAULT '0'");

            db.execSQL("ALTER TABLE tbsetting ADD bDownload INTEGER NOT NULL DEFAULT '0'");
            db.execSQL("ALTER TABLE tbsetting ADD bIngatPasswd INTEGER NOT NULL DEFAULT '0'");
            db.execSQL("ALTER TABLE tbsetting ADD bDownloadLokalisasi INTEGER NOT NULL DEFAULT '0'");

            db.execSQL(createTableJualHapus);
            db.execSQL(createTableBeliHapus);

            // String.replace swaps only the literal prefix: 'CREATE TABLE IF NOT EXISTS tbjual('
            // becomes 'CREATE TEMPORARY TABLE backupjual(' and the column list stays as it is.
            String ttt = createTableJual.replace("CREATE TABLE IF NOT EXISTS tbjual",
                    "CREATE TEMPORARY TABLE backupjual");
            db.execSQL(ttt);
            ttt = createTableJualItem.replace("CREATE TABLE IF NOT EXISTS tbjualitem",
                    "CREATE TEMPORARY TABLE backupjualitem");
            db.execSQL(ttt);
            ttt = createTableJualBayar.replace("CREATE TABLE IF NOT EXISTS tbjualbayar",
                    "CREATE TEMPORARY TABLE backupjualbayar");
            db.execSQL(ttt);
            // SELECT * copies by position, so this needs tbjual to hold the same columns, in the
            // same order, as the current DDL.
            db.execSQL("INSERT INTO backupjual SELECT * FROM tbjual");
            // The last two values fill HPPK and bHPPKModalAwal with 0. The tbbeliitem copy below
            // ends with a single 0 because that table has no bHPPKModalAwal.
            db.execSQL("INSERT INTO backupjualitem SELECT _no, UrutanItem, NamaBarang, Qty, " +
                    "Satuan, HargaSatuan, Diskon, JumlahHarga, JumlahHargaNET, CatatanItem, " +
                    "QtyK, SatuanK, 0, 0 FROM tbjualitem");
            db.execSQL("INSERT INTO backupjualbayar SELECT * FROM tbjualbayar");

            // KodeCabang and Username are cleared on every copied sale; the purchases below get
            // the same treatment.
            db.execSQL("UPDATE backupjual SET KodeCabang='', Username=''");

            ttt = createTableBeli.replace("CREATE TABLE IF NOT EXISTS tbbeli",
                    "CREATE TEMPORARY TABLE backupbeli");
            db.execSQL(ttt);
            ttt = createTableBeliItem.replace("CREATE TABLE IF NOT EXISTS tbbeliitem",
                    "CREATE TEMPORARY TABLE backupbeliitem");
            db.execSQL(ttt);
            ttt = createTableBeliBayar.replace("CREATE TABLE IF NOT EXISTS tbbelibayar",
                    "CREATE TEMPORARY TABLE backupbelibayar");
            db.execSQL(ttt);
            db.execSQL("INSERT INTO backupbeli SELECT * FROM tbbeli");
            db.execSQL("INSERT INTO backupbeliitem SELECT _no, UrutanItem, NamaBarang, Qty, " +
                    "Satuan, HargaSatuan, Diskon, JumlahHarga, JumlahHargaNET, CatatanItem, " +
                    "QtyK, SatuanK, 0 FROM tbbeliitem");
            db.execSQL("INSERT INTO backupbelibayar SELECT * FROM tbbelibayar");

            db.execSQL("UPDATE backupbeli SET KodeCabang='', Username=''");

            ttt = createTableSetting.replace("CREATE TABLE IF NOT EXISTS tbsetting",
                    "CREATE TEMPORARY TABLE backupsetting");
            db.execSQL(ttt);
            // Settings are copied by name up to JumlahKarakterPerBaris. The three flags just added
            // are reset to '0', and SettingLain and HakAkses start empty.
            db.execSQL("INSERT INTO backupsetting SELECT NamaToko, Alamat, Telepon, CatatanKaki, " +
                    "PilihKertas, PrinterBluetooth, Alt_Expired, Alt_SKU, Alt_Token, Email, " +
                    "Passwd, Jual_bPajak, Jual_bInclusive, Jual_PajakPersen, Jual_bPajak2, " +
                    "Jual_Pajak2Persen, Jual_LabelLainLain, Beli_bPajak, Beli_bInclusive, " +
                    "Beli_PajakPersen, Beli_bPajak2, Beli_Pajak2Persen, Beli_LabelLainLain, " +
                    "Bahasa, FormatTanggal, MataUang, DigitDesimal, LabelTanggal, " +
                    "LabelKepadaYth, LabelNO, LabelBANYAKNYA, LabelNAMABARANG, LabelHARGA, " +
                    "Labeldisc, LabelJUMLAH, LabelTotalQty, LabelSUBTOTAL, LabelDISKON, " +
                    "LabelPAJAK, LabelINCLUSIVE, LabelPAJAK2, LabelONGKIR, LabelTOTAL, " +
                    "LabelBAYAR, LabelSISA, LabelKEMBALI, LabelHormatKami, LabelTandaTerima, " +
                    "LabelCatatan, LabelNoNota, LabelWaktu, bStrukCetakWaktu, bPakaiNoNota, " +
                    "PrefixNoNota, ResetNoNota, DigitNoNota, NextNoNota, LastTanggalReset, " +
                    "EmailCloud, KodeCabang, Username, Kota, LastSinkronOnline, " +
                    "JumlahKarakterPerBaris, '0' bDownload, '0' bIngatPasswd, " +
                    "'0' bDownloadLokalisasi, '' SettingLain, '' HakAkses FROM tbsetting");

            // Foreign keys are still off during onUpgrade, so dropping tbjual does not cascade
            // into tbjualitem or tbjualbayar, whose rows are already copied in any case.
            db.execSQL("DROP TABLE tbjual");
            db.execSQL("DROP TABLE tbjualitem");
            db.execSQL("DROP TABLE tbjualbayar");
            db.execSQL("DROP TABLE tbbeli");
            db.execSQL("DROP TABLE tbbeliitem");
            db.execSQL("DROP TABLE tbbelibayar");
            db.execSQL("DROP TABLE tbsetting");

            db.execSQL(createTableJual);
            db.execSQL(createTableJualItem);
            db.execSQL(createTableJualBayar);
            db.execSQL(createTableBeli);
            db.execSQL(createTableBeliItem);
            db.execSQL(createTableBeliBayar);
            db.execSQL(createTableSetting);

            // Copies back by position into tables built from the same DDL as the temporary ones,
            // so the columns line up one for one.
            db.execSQL("INSERT INTO tbjual SELECT * FROM backupjual");
            db.execSQL("INSERT INTO tbjualitem SELECT * FROM backupjualitem");
            db.execSQL("INSERT INTO tbjualbayar SELECT * FROM backupjualbayar");
            db.execSQL("INSERT INTO tbbeli SELECT * FROM backupbeli");
            db.execSQL("INSERT INTO tbbeliitem SELECT * FROM backupbeliitem");
            db.execSQL("INSERT INTO tbbelibayar SELECT * FROM backupbelibayar");
            db.execSQL("INSERT INTO tbsetting SELECT * FROM backupsetting");

            db.execSQL("DROP TABLE backupjual");
            db.execSQL("DROP TABLE backupjualitem");
            db.execSQL("DROP TABLE backupjualbayar");
            db.execSQL("DROP TABLE backupbeli");
            db.execSQL("DROP TABLE backupbeliitem");
            db.execSQL("DROP TABLE backupbelibayar");
            db.execSQL("DROP TABLE backupsetting");
        }
        // Builds opening stock corrections so that purchases minus sales plus the correction
        // equals the stored Stok. Example: Stok 10, purchased QtyK totalling 15 and sold QtyK
        // totalling 8 give 10-(15-8) = 3, so a row with Koreksi 3 is written. A product whose
        // figures already agree gives 0 and gets no row.
        if(oldVersion<18){
            db.execSQL(createTableKoreksiStok);
            db.execSQL(createTableStokCabang);

            // The LEFT JOINs keep products with no purchases or no sales. For such a product,
            // TotBeli or TotJual is NULL, which makes the whole Koreksi expression NULL in SQL.
            // The IFNULL inside each subquery applies only to groups that exist.
            String q = "SELECT tbbarang.*, tbeli.TotBeli, tjual.TotJual, " +
                    "tbbarang.Stok-(tbeli.TotBeli-tjual.TotJual) Koreksi FROM tbbarang " +
                    "LEFT JOIN (SELECT NamaBarang, Satuan, IFNULL(SUM(QtyK),0) TotJual FROM " +
                    "tbjualitem GROUP BY NamaBarang, Satuan) tjual ON " +
                    "tbbarang.NamaBarang=tjual.NamaBarang AND " +
                    "tbbarang.Satuan=tjual.Satuan LEFT JOIN (SELECT NamaBarang, Satuan, " +
                    "IFNULL(SUM(QtyK),0) TotBeli FROM tbbeliitem GROUP BY NamaBarang, Satuan) tbeli ON " +
                    "tbbarang.NamaBarang=tbeli.NamaBarang AND tbbarang.Satuan=tbeli.Satuan GROUP BY " +
                    "tbbarang.NamaBarang, tbbarang.Satuan ";
            Cursor cursor2 = db.rawQuery(q, null);
            if (cursor2 != null && cursor2.moveToFirst()) {
                do {
                    String NamaBarang = cursor2.getString(cursor2.getColumnIndexOrThrow("NamaBarang"));
                    String Barcode = cursor2.getString(cursor2.getColumnIndexOrThrow("Barcode"));
                    String Satuan = cursor2.getString(cursor2.getColumnIndexOrThrow("Satuan"));
                    double HargaSatuan = cursor2.getDouble(cursor2.getColumnIndexOrThrow("HargaSatuan"));
                    String Diskon = cursor2.getString(cursor2.getColumnIndexOrThrow("Diskon"));
                    double Stok = cursor2.getDouble(cursor2.getColumnIndexOrThrow("Stok"));
                    double Koreksi = cursor2.getDouble(cursor2.getColumnIndexOrThrow("Koreksi"));

                    String Pemasok = cursor2.getString(cursor2.getColumnIndexOrThrow("Pemasok"));
                    double Modal = cursor2.getDouble(cursor2.getColumnIndexOrThrow("Modal"));
                    String Tipe = cursor2.getString(cursor2.getColumnIndexOrThrow("Tipe"));

                    Log.e("KOREKSI_18", NamaBarang + " " + Satuan + " = " + Koreksi);

                    // tambah stok awal
                    if (Koreksi != 0) {
                        // Each row is dated GlobalVars.TGLBAHEULA at 00:00:00 with Keterangan '~p'
                        // and bUpload 1. The version-18 step below finds and deletes rows by
                        // exactly these four values.
                        ContentValues cv = new ContentValues();
                        cv.put("Tanggal", GlobalVars.TGLBAHEULA);
                        cv.put("Waktu", "00:00:00");
                        cv.put("Keterangan", "~p");
                        cv.put("PrevNamaBarang", "");
                        cv.put("PrevSatuan", "");
                        cv.put("NamaBarang", NamaBarang);
                        cv.put("Barcode", Barcode);
                        cv.put("Satuan", Satuan);
                        cv.put("HargaSatuan", HargaSatuan);
                        cv.put("Diskon", Diskon);
                        cv.put("Stok", Stok);
                        cv.put("Koreksi", Koreksi);

                        cv.put("Pemasok", Pemasok);
                        cv.put("Modal", Modal);
                        cv.put("Tipe", Tipe);
                        cv.put("IDExim", "");
                        cv.put("KodeCabang", "");
                        cv.put("Username", "");
                        cv.put("bUpload", "1");
                        cv.put("_mp_", "");
                        db.insert("tbkoreksistok", null, cv);
                    }
                } while (cursor2.moveToNext());
            }
            if (cursor2 != null) cursor2.close();
        }
        // Only files at version 18 already hold the generated rows. They are deleted by their
        // marker values and computed again with the same query. The <18 step did not run for these
        // files, so starting from 18 ends with one fresh set of rows rather than two.
        if(oldVersion==18){
            // --------------------------- cuma versi 18 yg ini
            db.execSQL("DELETE FROM tbkoreksistok WHERE Tanggal='"+GlobalVars.TGLBAHEULA+"' AND " +
                    "Waktu='00:00:00' AND Keterangan='~p' AND bUpload='1'");

            String q = "SELECT tbbarang.*, tbeli.TotBeli, tjual.TotJual, " +
                    "tbbarang.Stok-(tbeli.TotBeli-tjual.TotJual) Koreksi FROM tbbarang " +
                    "LEFT JOIN (SELECT NamaBarang, Satuan, IFNULL(SUM(QtyK),0) TotJual FROM " +
                    "tbjualitem GROUP BY NamaBarang, Satuan) tjual ON " +
                    "tbbarang.NamaBarang=tjual.NamaBarang AND " +
                    "tbbarang.Satuan=tjual.Satuan LEFT JOIN (SELECT NamaBarang, Satuan, " +
                    "IFNULL(SUM(QtyK),0) TotBeli FROM tbbeliitem GROUP BY NamaBarang, Satuan) tbeli ON " +
                    "tbbarang.NamaBarang=tbeli.NamaBarang AND tbbarang.Satuan=tbeli.Satuan GROUP BY " +
                    "tbbarang.NamaBarang, tbbarang.Satuan ";
            Cursor cursor2 = db.rawQuery(q, null);
            if (cursor2 != null && cursor2.moveToFirst()) {
                do {
                    String NamaBarang = cursor2.getString(cursor2.getColumnIndexOrThrow("NamaBarang"));
                    String Barcode = cursor2.getString(cursor2.getColumnIndexOrThrow("Barcode"));
                    String Satuan = cursor2.getString(cursor2.getColumnIndexOrThrow("Satuan"));
                    double HargaSatuan = cursor2.getDouble(cursor2.getColumnIndexOrThrow("HargaSatuan"));
                    String Diskon = cursor2.getString(cursor2.getColumnIndexOrThrow("Diskon"));
                    double Stok = cursor2.getDouble(cursor2.getColumnIndexOrThrow("Stok"));
                    double Koreksi = cursor2.getDouble(cursor2.getColumnIndexOrThrow("Koreksi"));

                    String Pemasok = cursor2.getString(cursor2.getColumnIndexOrThrow("Pemasok"));
                    double Modal = cursor2.getDouble(cursor2.getColumnIndexOrThrow("Modal"));
                    String Tipe = cursor2.getString(cursor2.getColumnIndexOrThrow("Tipe"));

                    Log.e("KOREKSI_19",NamaBarang+" "+Satuan+" = "+Koreksi);

                    // tambah stok awal
                    if (Koreksi != 0) {
                        ContentValues cv = new ContentValues();
                        cv.put("Tanggal", GlobalVars.TGLBAHEULA);
                        cv.put("Waktu", "00:00:00");
                        cv.put("Keterangan", "~p");
                        cv.put("PrevNamaBarang", "");
                        cv.put("PrevSatuan", "");
                        cv.put("NamaBarang", NamaBarang);
                        cv.put("Barcode", Barcode);
                        cv.put("Satuan", Satuan);
                        cv.put("HargaSatuan", HargaSatuan);
                        cv.put("Diskon", Diskon);
                        cv.put("Stok", Stok);
                        cv.put("Koreksi", Koreksi);

                        cv.put("Pemasok", Pemasok);
                        cv.put("Modal", Modal);
                        cv.put("Tipe", Tipe);
                        cv.put("IDExim", "");
                        cv.put("KodeCabang", "");
                        cv.put("Username", "");
                        cv.put("bUpload","1");
                        cv.put("_mp_","");
                        db.insert("tbkoreksistok", null, cv);
                    }
                }while (cursor2.moveToNext());
            }
            if (cursor2 != null) cursor2.close();
        }
        // Adds the schedule-settings table with the same single row of defaults that onCreate
        // writes.
        if(oldVersion<20) {
            db.execSQL(createTableBackupSetting);

            ContentValues cv = new ContentValues();
            cv.put("bEnable","0");
            cv.put("AkunGoogleDrive","");
            cv.put("bJam1","0");
            cv.put("Jam1","07:00");
            cv.put("bJam2","0");
            cv.put("Jam2","12:00");
            cv.put("bJam3","0");
            cv.put("Jam3","17:00");
            cv.put("SimpanHari","7");
            cv.put("bKonfirmasi","0");
            cv.put("SettingLain","");
            db.insert("tbbackupsetting", null, cv);
        }
        if(oldVersion<21){
            // Applies to every tbsetting row. Alt_Expired gets the same date-plus-00:00:00 form
            // that onCreate writes, and Alt_SKU takes BillingHelper.SKU_PREMIUM.
            db.execSQL("UPDATE tbsetting SET Alt_Expired='"+GlobalVars.TGLBAHEULA+" 00:00:00', " +
                    "Alt_SKU='"+BillingHelper.SKU_PREMIUM+"'");
        }
        if(oldVersion<22){
            // Files from versions 12 to 16 were rebuilt above with the current tbsetting DDL,
            // which already has SettingLain, and adding a column a second time throws. The try
            // keeps that exception from rolling back the whole upgrade.
            try {
                db.execSQL("ALTER TABLE tbsetting ADD SettingLain TEXT NOT NULL DEFAULT ''");
            }catch(Exception e){

            }
        }
        if(oldVersion<23) {
            // Created from the current DDL, which already has all three date columns, so the row
            // inserted at the end of this step fills all three.
            db.execSQL(createTableTanggalRekalkulasiHPP);

            // tambah kolom HPPK ke tbbeliitem
            db.execSQL("CREATE TABLE IF NOT EXISTS backupbeliitem (_no           INTEGER NOT NULL,UrutanItem     INTEGER NOT NULL,NamaBarang     TEXT NOT NULL,Qty            REAL NOT NULL,Satuan         TEXT NOT NULL,HargaSatuan    REAL NOT NULL,Diskon         TEXT NOT NULL,JumlahHarga    REAL NOT NULL,JumlahHargaNET REAL NOT NULL,CatatanItem    TEXT NOT NULL,QtyK           REAL NOT NULL,SatuanK        TEXT NOT NULL);");
            db.execSQL("INSERT INTO backupbeliitem SELECT _no, UrutanItem, NamaBarang, Qty, " +
                    "Satuan, HargaSatuan, Diskon, JumlahHarga, JumlahHargaNET, CatatanItem, " +
                    "QtyK, SatuanK FROM tbbeliitem");

            db.execSQL("DROP TABLE tbbeliitem");
            db.execSQL(createTableBeliItem);

            db.execSQL("INSERT INTO tbbeliitem SELECT _no, UrutanItem, NamaBarang, Qty, Satuan, " +
                    "HargaSatuan, Diskon, JumlahHarga, JumlahHargaNET, CatatanItem, QtyK, " +
                    "SatuanK, 0 FROM backupbeliitem");
            db.execSQL("DROP TABLE backupbeliitem");

            ContentValues cv = new ContentValues();
            cv.put("TanggalBeli", GlobalVars.TGLBAHEULA);
            cv.put("TanggalJual", GlobalVars.TGLBAHEULA);
            cv.put("TanggalJualUpdateHPPKItem", GlobalVars.TGLBAHEULA);
            db.insert("tbtanggalrekalkulasihpp", null, cv);
        }
        if(oldVersion<24) {
            // Same rebuild for tbjualitem, which gains HPPK and bHPPKModalAwal, both set to 0.
            db.execSQL("CREATE TABLE IF NOT EXISTS backupjualitem (_no           INTEGER NOT NULL,UrutanItem     INTEGER NOT NULL,NamaBarang     TEXT NOT NULL,Qty            REAL NOT NULL,Satuan         TEXT NOT NULL,HargaSatuan    REAL NOT NULL,Diskon         TEXT NOT NULL,JumlahHarga    REAL NOT NULL,JumlahHargaNET REAL NOT NULL,CatatanItem    TEXT NOT NULL,QtyK           REAL NOT NULL,SatuanK        TEXT NOT NULL);");
            db.execSQL("INSERT INTO backupjualitem SELECT _no, UrutanItem, NamaBarang, Qty, Satuan, " +
                    "HargaSatuan, Diskon, JumlahHarga, JumlahHargaNET, CatatanItem, " +
                    "QtyK, SatuanK FROM tbjualitem");

            db.execSQL("DROP TABLE tbjualitem");
            db.execSQL(createTableJualItem);

            db.execSQL("INSERT INTO tbjualitem SELECT _no, UrutanItem, NamaBarang, Qty, Satuan, " +
                    "HargaSatuan, Diskon, JumlahHarga, JumlahHargaNET, CatatanItem, " +
                    "QtyK, SatuanK, 0, 0 FROM backupjualitem");
            db.execSQL("DROP TABLE backupjualitem");

            // tbtanggalrekalkulasihpp is rebuilt keeping its first two dates, with the third set
            // to GlobalVars.TGLBAHEULA. For a file that just passed the version-23 step, this
            // writes the same date again.
            db.execSQL("CREATE TABLE IF NOT EXISTS backuptanggalrekalkulasihpp (TanggalBeli   TEXT NOT NULL,TanggalJual    TEXT NOT NULL);");
            db.execSQL("INSERT INTO backuptanggalrekalkulasihpp SELECT TanggalBeli, TanggalJual FROM tbtanggalrekalkulasihpp");

            db.execSQL("DROP TABLE tbtanggalrekalkulasihpp");
            db.execSQL(createTableTanggalRekalkulasiHPP);

            db.execSQL("INSERT INTO tbtanggalrekalkulasihpp SELECT TanggalBeli, TanggalJual, '" +
                    GlobalVars.TGLBAHEULA + "' FROM backuptanggalrekalkulasihpp");
            db.execSQL("DROP TABLE backuptanggalrekalkulasihpp");

        }
        if(oldVersion<25){
            try {
                // Same reason as SettingLain: the 12 to 16 rebuild already gave tbsetting a
                // HakAkses column, so a second ADD would throw.
                db.execSQL("ALTER TABLE tbsetting ADD HakAkses TEXT NOT NULL DEFAULT ''");
            }catch(Exception e){

            }
        }
        if(oldVersion<26) {
            db.execSQL(createTableBiaya);
            db.execSQL(createTableBiayaHapus);

            // Sets LastSinkronOnline to '1' only on rows with a non-empty Username; the other rows
            // keep their value.
            db.execSQL("UPDATE tbsetting SET LastSinkronOnline='1' WHERE Username<>''");

            try {
                // The try covers files that already gained Cetak on tbbeli in the 12 to 16 step.
                db.execSQL("ALTER TABLE tbbeli ADD Cetak INTEGER NOT NULL DEFAULT '0'");
            }catch(Exception e){

            }

            try{
                // Gives every settings row the same four pipe-wrapped access tags, replacing
                // whatever HakAkses held before.
                db.execSQL("UPDATE tbsetting SET HakAkses='|EDITITEM||UBAHHARGAJUAL||PEMBELIAN||BIAYA|'");
            }catch(Exception e){

            }
        }
        if(oldVersion<27){
            db.execSQL(createTableHargaGrosir);
        }
        if(oldVersion<28){
            db.execSQL(createTableTanggalHapusData);
            ContentValues cv = new ContentValues();
            cv.put("Tanggal", GlobalVars.TGLBAHEULA);
            db.insert("tbtanggalhapusdata", null, cv);
        }
        // Removes duplicate item rows before the unique indexes are built. For each key (_no,
        // UrutanItem, NamaBarang, SatuanK) that appears more than once, one row's values are read,
        // every row with that key is deleted, and the row that was read is inserted back. Example:
        // three identical lines on sale 7 become one.
        if(oldVersion<31){
            // deleting duplicate tbjualitems
            try {
                // In an aggregate query, SQLite takes the other selected columns from one row of
                // each group. The row kept is therefore one of the duplicates, not a merge of
                // them.
                cursor = db.rawQuery("SELECT COUNT(*) jum, * FROM tbjualitem GROUP BY _no, UrutanItem, NamaBarang, SatuanK HAVING jum>1", null);
                if(cursor!=null && cursor.moveToFirst()){
                    do{
                        int no = cursor.getInt(cursor.getColumnIndexOrThrow("_no"));
                        int uritem = cursor.getInt(cursor.getColumnIndexOrThrow("UrutanItem"));
                        String namabarang = cursor.getString(cursor.getColumnIndexOrThrow("NamaBarang"));
                        double qty = cursor.getDouble(cursor.getColumnIndexOrThrow("Qty"));
                        String satuan = cursor.getString(cursor.getColumnIndexOrThrow("Satuan"));
                        double hargasatuan = cursor.getDouble(cursor.getColumnIndexOrThrow("HargaSatuan"));
                        String diskon = cursor.getString(cursor.getColumnIndexOrThrow("Diskon"));
                        double jumharga = cursor.getDouble(cursor.getColumnIndexOrThrow("JumlahHarga"));
                        double jumhargaNET = cursor.getDouble(cursor.getColumnIndexOrThrow("JumlahHargaNET"));
                        String catItem = cursor.getString(cursor.getColumnIndexOrThrow("CatatanItem"));
                        double qtyk = cursor.getDouble(cursor.getColumnIndexOrThrow("QtyK"));
                        String satuank = cursor.getString(cursor.getColumnIndexOrThrow("SatuanK"));
                        double hppk = cursor.getDouble(cursor.getColumnIndexOrThrow("HPPK"));
                        double bModalAwal=cursor.getDouble(cursor.getColumnIndexOrThrow("bHPPKModalAwal"));

                        // Deletes every copy, including the one just read, so the insert that
                        // follows leaves exactly one row for the key.
                        db.execSQL("DELETE FROM tbjualitem WHERE " +
                                "_no='"+no+"' " +
                                "  AND UrutanItem='"+uritem+"' " +
                                "  AND NamaBarang='"+Utils.valid(namabarang)+"' " +
                                "  AND SatuanK='"+Utils.valid(satuank)+"'");

                        ContentValues cv = new ContentValues();
                        cv.put("_no", no);
                        cv.put("UrutanItem", uritem);
                        cv.put("NamaBarang", namabarang);
                        cv.put("Qty", qty);
                        cv.put("Satuan", satuan);
                        cv.put("HargaSatuan", hargasatuan);
                        cv.put("Diskon", diskon);
                        cv.put("JumlahHarga", jumharga);
                        cv.put("JumlahHargaNET", jumhargaNET);
                        cv.put("CatatanItem", catItem);
                        cv.put("QtyK", qtyk);
                        cv.put("SatuanK", satuank);
                        cv.put("HPPK", hppk);
                        cv.put("bHPPKModalAwal", bModalAwal);

                        db.insert("tbjualitem", null, cv);
                    }while(cursor.moveToNext());
                }
                if(cursor!=null) cursor.close();
            }catch(Exception e){}

            // Same cleanup for purchase items, without bHPPKModalAwal. Each cleanup has its own
            // catch, so a failure in one still lets the others and the index rebuild run.
            try {
                cursor = db.rawQuery("SELECT COUNT(*) jum, * FROM tbbeliitem GROUP BY _no, UrutanItem, NamaBarang, SatuanK HAVING jum>1", null);
                if(cursor!=null && cursor.moveToFirst()){
                    do{
                        int no = cursor.getInt(cursor.getColumnIndexOrThrow("_no"));
                        int uritem = cursor.getInt(cursor.getColumnIndexOrThrow("UrutanItem"));
                        String namabarang = cursor.getString(cursor.getColumnIndexOrThrow("NamaBarang"));
                        double qty = cursor.getDouble(cursor.getColumnIndexOrThrow("Qty"));
                        String satuan = cursor.getString(cursor.getColumnIndexOrThrow("Satuan"));
                        double hargasatuan = cursor.getDouble(cursor.getColumnIndexOrThrow("HargaSatuan"));
                        String diskon = cursor.getString(cursor.getColumnIndexOrThrow("Diskon"));
                        double jumharga = cursor.getDouble(cursor.getColumnIndexOrThrow("JumlahHarga"));
                        double jumhargaNET = cursor.getDouble(cursor.getColumnIndexOrThrow("JumlahHargaNET"));
                        String catItem = cursor.getString(cursor.getColumnIndexOrThrow("CatatanItem"));
                        double qtyk = cursor.getDouble(cursor.getColumnIndexOrThrow("QtyK"));
                        String satuank = cursor.getString(cursor.getColumnIndexOrThrow("SatuanK"));
                        double hppk = cursor.getDouble(cursor.getColumnIndexOrThrow("HPPK"));

                        db.execSQL("DELETE FROM tbbeliitem WHERE " +
                                "_no='"+no+"' " +
                                "  AND UrutanItem='"+uritem+"' " +
                                "  AND NamaBarang='"+Utils.valid(namabarang)+"' " +
                                "  AND SatuanK='"+Utils.valid(satuank)+"'");

                        ContentValues cv = new ContentValues();
                        cv.put("_no", no);
                        cv.put("UrutanItem", uritem);
                        cv.put("NamaBarang", namabarang);
                        cv.put("Qty", qty);
                        cv.put("Satuan", satuan);
                        cv.put("HargaSatuan", hargasatuan);
                        cv.put("Diskon", diskon);
                        cv.put("JumlahHarga", jumharga);
                        cv.put("JumlahHargaNET", jumhargaNET);
                        cv.put("CatatanItem", catItem);
                        cv.put("QtyK", qtyk);
                        cv.put("SatuanK", satuank);
                        cv.put("HPPK", hppk);

                        db.insert("tbbeliitem", null, cv);
                    }while(cursor.moveToNext());
                }
                if(cursor!=null) cursor.close();
            }catch(Exception e){}

            try {
                // Products are deduplicated on NamaBarang and Satuan, the columns of
                // idx_namabarang_satuan, keeping the values of one row from each group.
                cursor = db.rawQuery("SELECT COUNT(*) jum, * FROM tbbarang GROUP BY NamaBarang, Satuan HAVING jum>1", null);
                if(cursor!=null && cursor.moveToFirst()){
                    do{
                        // Appending "" always yields a non-null String: a NULL from the cursor
                        // becomes the text "null".
                        String namabarang = cursor.getString(cursor.getColumnIndexOrThrow("NamaBarang"))+"";
                        String barcode = cursor.getString(cursor.getColumnIndexOrThrow("Barcode"))+"";
                        String satuan = cursor.getString(cursor.getColumnIndexOrThrow("Satuan"))+"";
                        double hargasatuan = cursor.getDouble(cursor.getColumnIndexOrThrow("HargaSatuan"));
                        String diskon = cursor.getString(cursor.getColumnIndexOrThrow("Diskon"))+"";
                        double stok = cursor.getDouble(cursor.getColumnIndexOrThrow("Stok"));
                        String pemasok = cursor.getString(cursor.getColumnIndexOrThrow("Pemasok"))+"";
                        double modal = cursor.getDouble(cursor.getColumnIndexOrThrow("Modal"));
                        String tipe = cursor.getString(cursor.getColumnIndexOrThrow("Tipe"))+"";
                        String tglstok = cursor.getString(cursor.getColumnIndexOrThrow("TanggalStok"))+"";
                        String wktstok = cursor.getString(cursor.getColumnIndexOrThrow("WaktuStok"))+"";

                        db.execSQL("DELETE FROM tbbarang WHERE " +
                                "NamaBarang='"+Utils.valid(namabarang)+"' AND Satuan='"+Utils.valid(satuan)+"'");
                        ContentValues cv = new ContentValues();
                        cv.put("NamaBarang", namabarang);
                        cv.put("Barcode", barcode);
                        cv.put("Satuan", satuan);
                        cv.put("HargaSatuan", hargasatuan);
                        cv.put("Diskon", diskon);
                        cv.put("Stok", stok);
                        cv.put("Pemasok", pemasok);
                        cv.put("Modal", modal);
                        cv.put("Tipe", tipe);

                        cv.put("TanggalStok", tglstok);
                        cv.put("WaktuStok", wktstok);
                        db.insert("tbbarang", null, cv);
                    }while(cursor.moveToNext());
                }
                if(cursor!=null) cursor.close();
            }catch(Exception e){}

            // DROP INDEX has no IF EXISTS here, so a missing index throws. The try lets the step
            // go on and build all three again.
            try {
                db.execSQL("DROP INDEX idx_namabarang_satuan");
            }catch(Exception e){}
            try {
                db.execSQL("DROP INDEX idx_jualitem");
            }catch(Exception e){}
            try {
                db.execSQL("DROP INDEX idx_beliitem");
            }catch(Exception e){}

            // Must follow the cleanup above, because CREATE UNIQUE INDEX fails while any key still
            // has two rows.
            db.execSQL(createIndexBarang);
            db.execSQL(createIndexJualItem);
            db.execSQL(createIndexBeliItem);

        }
        // Rebuilds the item indexes from the current strings, then adds the variant tables. For a
        // file that just ran the version-31 step, this drops and builds the same two indexes a
        // second time.
        if(oldVersion<32){
            try {db.execSQL("DROP INDEX idx_jualitem");}catch(Exception e){}
            try {db.execSQL("DROP INDEX idx_beliitem");}catch(Exception e){}

            db.execSQL(createIndexJualItem);
            db.execSQL(createIndexBeliItem);

            db.execSQL(createTableBarangVarian);
            db.execSQL(createTableJualItemVarian);
            db.execSQL(createTableBeliItemVarian);
            db.execSQL(createIndexBarangVarian);
            db.execSQL(createIndexJualItemVarian);
            db.execSQL(createIndexBeliItemVarian);

            // The new _mp_ columns default to '', so existing rows satisfy NOT NULL.
            db.execSQL("ALTER TABLE tbbarang ADD _mp_ TEXT NOT NULL DEFAULT ''");
            db.execSQL("ALTER TABLE tbjual ADD _mp_ TEXT NOT NULL DEFAULT ''");
            db.execSQL("ALTER TABLE tbkoreksistok ADD _mp_ TEXT NOT NULL DEFAULT ''");
        }
        if(oldVersion<33){

            // The customer and supplier tables get their unique indexes before the import below
            // runs.
            db.execSQL(createTablePelanggan);
            db.execSQL(createTablePemasok);
            db.execSQL(createTableUbahPelanggan);
            db.execSQL(createTableUbahPemasok);
            db.execSQL(createIndexPelanggan);
            db.execSQL(createIndexPemasok);
            db.execSQL(createIndexJualPelanggan);

            try {
                // Seeds tbpelanggan from past sales, one row per distinct Nama, Alamat and
                // Telepon. idx_pelanggan is unique on Nama and Alamat only, so db.insert returns
                // -1 for a second phone number at the same name and address. Sales to one name and
                // address with phones 111 and 222 give a single customer, whichever row came
                // first.
                cursor = db.rawQuery("SELECT * FROM tbjual GROUP BY Nama, Alamat, Telepon ", null);
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        String Nama = cursor.getString(cursor.getColumnIndexOrThrow("Nama"));
                        String Alamat = cursor.getString(cursor.getColumnIndexOrThrow("Alamat"));
                        String Telepon = cursor.getString(cursor.getColumnIndexOrThrow("Telepon"));

                        ContentValues cv = new ContentValues();
                        cv.put("Nama", Nama);
                        cv.put("Alamat", Alamat);
                        cv.put("Telepon", Telepon);
                        cv.put("_extra_", "");
                        db.insert("tbpelanggan", null, cv);
                    } while (cursor.moveToNext());
                }
                if (cursor != null) cursor.close();
            }catch (Exception e){}

        }
        if(oldVersion<34){

            // The try covers files whose tbbarangvarian came from the version-32 step with the
            // current DDL, which already includes Koreksi.
            try {db.execSQL("ALTER TABLE tbbarangvarian ADD Koreksi REAL NOT NULL DEFAULT '0'");}catch(Exception e){}

        }
        if(oldVersion<35){

            db.execSQL(createTableMarketplace);

        }
        if(oldVersion<36){

            db.execSQL(createTableUpdateStok);
            db.execSQL(createTableUpdateHargaJual);

            // _mp_ diubah dari array JSON menjadi objek JSON
            db.execSQL("UPDATE tbbarang SET _mp_=SUBSTR(_mp_, 1, LENGTH(_mp_)-1) WHERE _mp_ LIKE '[{\"JudulVarian1\":%'");
            // Turns _mp_ from a JSON array into a single object. Example: [{"JudulVarian1":"a"}]
            // first loses its last character and becomes [{"JudulVarian1":"a"}, then this REPLACE
            // gives {"JudulVarian1":"a"}. The next line rewrites the same opening for values that
            // start with JudulVarian2.
            db.execSQL("UPDATE tbbarang SET _mp_=REPLACE(_mp_, '[{\"JudulVarian1\":', '{\"JudulVarian1\":')");
            db.execSQL("UPDATE tbbarang SET _mp_=REPLACE(_mp_, '[{\"JudulVarian2\":', '{\"JudulVarian2\":')");

        }
        if(oldVersion<37){

            // Drops the two tables created by the version-36 step or by onCreate; the exception
            // from a missing table is swallowed. Their replacements below carry the variant
            // columns.
            try {db.execSQL("DELETE FROM tbupdatestok");db.execSQL("DROP TABLE tbupdatestok");}catch(Exception e){}
            try {db.execSQL("DELETE FROM tbupdatehargajual");db.execSQL("DROP TABLE tbupdatehargajual");}catch(Exception e){}

            db.execSQL(createTableUpdateStokMP);
            db.execSQL(createTableUpdateHargaJualMP);

        }
        if(oldVersion<38){

            db.execSQL(createTableAdaOrderanMP);
            // Adds one counter per platform constant, each starting at 0. The constants are placed
            // straight into the SQL as string literals.
            db.execSQL("INSERT INTO tbadaorderanmp VALUES('"+GlobalVars.MP_Toped+"',0)");
            db.execSQL("INSERT INTO tbadaorderanmp VALUES('"+GlobalVars.MP_Shopee+"',0)");
            db.execSQL("INSERT INTO tbadaorderanmp VALUES('"+GlobalVars.MP_Blibli+"',0)");
            db.execSQL("INSERT INTO tbadaorderanmp VALUES('"+GlobalVars.MP_Lazada+"',0)");
            db.execSQL("INSERT INTO tbadaorderanmp VALUES('"+GlobalVars.MP_BL+"',0)");

        }
        // Introduces store accounts. Each creation runs in a try so a file that already has the
        // table or index does not abort the upgrade. The table DDL is IF NOT EXISTS, but the index
        // DDL is not.
        if(oldVersion<40){
            // rekening toko
            try {db.execSQL(createTableRekeningToko);}catch(Exception e){}
            try {db.execSQL(createTableUbahRekeningToko);}catch(Exception e){}
            try {db.execSQL(createIndexRekeningToko);}catch(Exception e){}

            try {
                db.execSQL(createTablePenerimaan);
                db.execSQL(createTablePenerimaanHapus);
            }catch(Exception e){}

            try {
                db.execSQL(createTableTransfer);
                db.execSQL(createTableTransferHapus);
            }catch(Exception e){}

            // Payments and costs with an empty Catatan are moved to 'Cashier' first, so the
            // account list built below includes Cashier whenever such rows existed.
            db.execSQL("UPDATE tbjualbayar SET Catatan='Cashier' WHERE Catatan=''");
            db.execSQL("UPDATE tbbelibayar SET Catatan='Cashier' WHERE Catatan=''");
            db.execSQL("UPDATE tbbiaya SET Catatan='Cashier' WHERE Catatan=''");
            try {
                // Each distinct Catatan across sale payments, purchase payments and costs becomes
                // an account with an opening balance of 0, and only Cashier gets the |DEFAULT|
                // marker. Example: Catatan values '', 'Cashier' and 'Transfer' give two accounts,
                // Cashier and Transfer. A name already in tbrekeningtoko makes db.insert return -1
                // through the unique index instead of throwing.
                cursor = db.rawQuery("SELECT Catatan FROM (SELECT Catatan FROM tbjualbayar " +
                        "UNION SELECT Catatan FROM tbbelibayar UNION SELECT Catatan FROM tbbiaya " +
                        ") ttt GROUP BY Catatan ", null);
                if(cursor!=null && cursor.moveToFirst()){
                    do{
                        String Catatan = cursor.getString(cursor.getColumnIndexOrThrow("Catatan"));

                        ContentValues cv = new ContentValues();
                        cv.put("NamaRek",Catatan);
                        cv.put("DetailRek","");
                        cv.put("SaldoAwal",0);
                        if(Catatan.equals("Cashier")) {
                            cv.put("_extra_","|DEFAULT|");
                        }else{
                            cv.put("_extra_","");
                        }
                        db.insert("tbrekeningtoko", null, cv);
                    }while(cursor.moveToNext());
                }
                if(cursor!=null) cursor.close();
            }catch(Exception e){}

            // Runs after the import, so Cashier is added here only when no payment or cost
            // produced any account at all.
            try {
                cursor = db.rawQuery("SELECT * FROM tbrekeningtoko", null);
                if(cursor==null || !cursor.moveToFirst()){ // kalau tbrekeningtoko masih kosong, tambahkan 'Cashier'
                    ContentValues cv = new ContentValues();
                    cv.put("NamaRek","Cashier");
                    cv.put("DetailRek","");
                    cv.put("SaldoAwal",0);
                    cv.put("_extra_","|DEFAULT|");
                    db.insert("tbrekeningtoko", null, cv);
                }
                if(cursor!=null) cursor.close();
            }catch(Exception e){}


            // fitur 'kembalian', 'Kembali' di-update juga
            try {db.execSQL("ALTER TABLE tbjualbayar ADD Kembali REAL NOT NULL DEFAULT '0'");}catch(Exception e){}
            // The try covers payment tables created earlier in this same upgrade from the current
            // DDL, which already have Kembali.
            try {db.execSQL("ALTER TABLE tbbelibayar ADD Kembali REAL NOT NULL DEFAULT '0'");}catch(Exception e){}

            String ttt;
            try {
                // For each sale paid above its total, the surplus Bayar-Total is written as
                // Kembali on one payment row: the one with the latest Tanggal by text order, then
                // the highest _id. Example: Total 90,000 and Bayar 100,000 put Kembali 10000.0 on
                // that payment. A sale with no payment rows is skipped.
                cursor = db.rawQuery("SELECT _no, Bayar-Total Kembali FROM tbjual WHERE Bayar>Total", null);
                if(cursor!=null && cursor.moveToFirst()){
                    do{
                        String no = cursor.getString(cursor.getColumnIndexOrThrow("_no"));
                        double kembali = cursor.getDouble(cursor.getColumnIndexOrThrow("Kembali"));

                        ttt = "SELECT _id FROM tbjualbayar WHERE _no='"+no+"' ORDER BY Tanggal DESC, _id DESC";
                        Cursor cursor2 = db.rawQuery(ttt, null);
                        if(cursor2!=null && cursor2.moveToFirst()){
                            // kembalian dicatat di pembayaran terakhir
                            ttt = "UPDATE tbjualbayar SET Kembali='"+kembali+"' WHERE _id='"
                                    + cursor2.getString(cursor2.getColumnIndexOrThrow("_id")) + "'";
                            db.execSQL(ttt);
                        }
                        if(cursor2!=null) cursor2.close();
                    } while(cursor.moveToNext());
                }
                if(cursor!=null) cursor.close();
            }catch(Exception e){}

            try {
                // Same treatment for purchases, using tbbeli totals and tbbelibayar rows.
                cursor = db.rawQuery("SELECT _no, Bayar-Total Kembali FROM tbbeli WHERE Bayar>Total", null);
                if(cursor!=null && cursor.moveToFirst()){
                    do{
                        String no = cursor.getString(cursor.getColumnIndexOrThrow("_no"));
                        double kembali = cursor.getDouble(cursor.getColumnIndexOrThrow("Kembali"));

                        ttt = "SELECT _id FROM tbbelibayar WHERE _no='"+no+"' ORDER BY Tanggal DESC, _id DESC";
                        Cursor cursor2 = db.rawQuery(ttt, null);
                        if(cursor2!=null && cursor2.moveToFirst()){
                            // kembalian dicatat di pembayaran terakhir
                            ttt = "UPDATE tbbelibayar SET Kembali='"+kembali+"' WHERE _id='"
                                    + cursor2.getString(cursor2.getColumnIndexOrThrow("_id")) + "'";
                            db.execSQL(ttt);
                        }
                        if(cursor2!=null) cursor2.close();
                    } while(cursor.moveToNext());
                }
                if(cursor!=null) cursor.close();
            }catch(Exception e){}

        }
        if(oldVersion<41){
            // Existing payments get id_ol -1 as the column default. The try covers tables created
            // earlier in this upgrade, which already have the column.
            try {db.execSQL("ALTER TABLE tbjualbayar ADD id_ol INTEGER NOT NULL DEFAULT '-1'");}catch(Exception e){}
            try {db.execSQL("ALTER TABLE tbbelibayar ADD id_ol INTEGER NOT NULL DEFAULT '-1'");}catch(Exception e){}
        }
        if(oldVersion<42){
            // || is SQL string concatenation: a value of |A| becomes |A||X|, where X is the tag.
            // Existing tags are kept, and every settings row is updated.
            try {db.execSQL("UPDATE tbsetting SET SettingLain=SettingLain || '|"+GlobalVars.TAG_SETTINGLAIN_FITURREKENINGTOKO+"|'");}catch(Exception e){}
        }

    }



}

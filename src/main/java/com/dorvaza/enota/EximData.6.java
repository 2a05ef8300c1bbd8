package com.dorvaza.enota;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.dorvaza.enota.mod.CoroutinesAsyncTask;
import com.dorvaza.enota.mod.DBHelper;
import com.dorvaza.enota.mod.GlobalVars;
import com.dorvaza.enota.mod.Utils;
import java.io.File;
import java.util.Locale;

import jxl.Workbook;
import jxl.WorkbookSettings;
import jxl.format.Alignment;
import jxl.write.Label;
import jxl.write.WritableCellFormat;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

public class EximData extends AppCompatActivity {

    /**
     * These header labels start empty, and header cells built from them stay blank until they are
     * assigned.
     */
    String labelTanggal = "";
    String labelQty = "";
    String labelNamaBarang = "";
    String labelHargaSatuan = "";
    String labeldisc = "";
    String labelJumlahHarga = "";

    String labelCatatan = "";
    String labelDetailBayar = "";

    String labelSubTotal = "";
    String labelDiskon = "";
    String labelPajak = "";
    String labelPajak2 = "";
    String labelOngkir = "";
    String labelTotal = "";
    String labelBayar = "";

    TextView txtBeliDari;
    TextView txtBeliSampai;


    /**
     * Exports purchases dated between the two text-view dates to an .xls file under "Export
     * Data/Excel", with one block of rows per purchase, then offers it through the share chooser.
     */
    class BackgroundExportExcelDaftarBeli extends CoroutinesAsyncTask<Integer, Integer, Integer> {

        private ProgressDialog pDialog;

        int jumrec = 0;
        int idx = 0;
        int row = 0;
        /**
         * Both dates are read from the text views when the task object is created, not when it
         * runs, so edits made after the task starts do not change this export.
         */
        String beliDari = txtBeliDari.getText().toString();
        String beliSampai = txtBeliSampai.getText().toString();

        DBHelper dbhelper = null;
        SQLiteDatabase db = null;
        Cursor cursor = null;
        Cursor cursoritem = null;
        Cursor cursorbayar = null;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            setEnable(false);

            pDialog = new ProgressDialog(EximData.this);
            pDialog.setMessage(getResources().getString(R.string.exim_exportexceldaftarbeli) + "...");
            pDialog.setIndeterminate(false);
            // The dialog cannot be dismissed by the user. It closes only in onPostExecute, which
            // keeps the screen blocked while the export runs.
            pDialog.setCancelable(false);
            pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            pDialog.show();
        }

        @Override
        public Integer doInBackground(Integer... params) {

            String fileName = getResources().getString(R.string.title_daftarbeli) + "_" + Utils.indoDateToDBDate(beliDari).replace("/", "") + "_" + getResources().getString(R.string.label_sd) + "_" + Utils.indoDateToDBDate(beliSampai).replace("/", "");

            dbhelper = new DBHelper(EximData.this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
            db = dbhelper.getWritableDatabase();

            // The counters are reset here because onProgressUpdate and onPostExecute read these
            // fields rather than the task's arguments and result.
            idx = 0;
            row = 0;
            jumrec = 0;

            cursor = db.rawQuery("SELECT COUNT(*) jumrec FROM tbbeli WHERE Tanggal>=?" + "   AND Tanggal<=?",
                    new String[]{Utils.indoDateToDBDate(beliDari).replace("/", "-"), Utils.indoDateToDBDate(beliSampai).replace("/", "-")});
            if (cursor != null && cursor.moveToFirst()) {
                jumrec = cursor.getInt(cursor.getColumnIndexOrThrow("jumrec"));
            }
            cursor.close();

            pDialog.setMax(jumrec);

            // With zero matching purchases, no file is written and nothing is shared.
            // onPostExecute then shows the "no data" toast instead.
            if (jumrec > 0) {

                try {
                    File dir = new File(getExternalFilesDir(null), File.separator + "Export Data");
                    if (!dir.exists()) {
                        dir.mkdir();
                    }
                    File dir2 = new File(getExternalFilesDir(null), File.separator + "Export Data/Excel");
                    if (!dir2.exists()) {
                        dir2.mkdir();
                    }
                    File file = new File(dir2, fileName + ".xls");

                    WorkbookSettings ws = new WorkbookSettings();
                    ws.setLocale(new Locale(Locale.ENGLISH.getLanguage(), Locale.ENGLISH.getCountry()));

                    WritableWorkbook workbook;
                    workbook = Workbook.createWorkbook(file, ws);
                    WritableSheet sheet = null;
                    WritableCellFormat cellFormat = null;

                    // Create Data
                    cellFormat = new WritableCellFormat();
                    cellFormat.setAlignment(Alignment.RIGHT);

                    sheet = workbook.createSheet(getResources().getString(R.string.title_daftarbeli), 0);
                    sheet.addCell(new Label(0, row, getResources().getString(R.string.title_daftarbeli).toUpperCase()));
                    // The subtitle is the file name with the title prefix cut off and the
                    // remaining underscores turned into spaces, giving "<from> <label_sd> <to>".
                    sheet.addCell(new Label(0, 1, fileName.replace(getResources().getString(R.string.title_daftarbeli) + "_", "").replace("_", " ")));

                    // Row 2 stays blank and the header goes on row 3. The first purchase lands on
                    // row 4 because row is incremented before each purchase is written.
                    row =3;
                    sheet.addCell(new Label(0, row, labelTanggal.toUpperCase()));
                    sheet.addCell(new Label(1, row, getResources().getString(R.string.label_waktu).toUpperCase()));
                    sheet.addCell(new Label(2, row, getResources().getString(R.string.hint_namapemasok).toUpperCase()));
                    sheet.addCell(new Label(3, row, labelSubTotal.toUpperCase()));
                    sheet.addCell(new Label(4, row, "%" + labelDiskon.toUpperCase()));
                    sheet.addCell(new Label(5, row, labelDiskon.toUpperCase()));
                    sheet.addCell(new Label(6, row, "%" + labelPajak.toUpperCase()));
                    sheet.addCell(new Label(7, row, labelPajak.toUpperCase()));
                    sheet.addCell(new Label(8, row, "%" + labelPajak2.toUpperCase()));
                    sheet.addCell(new Label(9, row, labelPajak2.toUpperCase()));
                    sheet.addCell(new Label(10, row, labelOngkir.toUpperCase()));
                    sheet.addCell(new Label(11, row, getResources().getString(R.string.label_lainlain).toUpperCase()));
                    sheet.addCell(new Label(12, row, labelTotal.toUpperCase()));
                    sheet.addCell(new Label(13, row, labelBayar.toUpperCase()));
                    sheet.addCell(new Label(14, row, labelCatatan.toUpperCase()));
                    sheet.addCell(new Label(15, row, labelDetailBayar.toUpperCase()));
                    sheet.addCell(new Label(16, row, labelNamaBarang.toUpperCase()));
                    sheet.addCell(new Label(17, row, labelQty.toUpperCase()));
                    sheet.addCell(new Label(18, row, getResources().getString(R.string.hint_satuan).toUpperCase()));
                    sheet.addCell(new Label(19, row, labelHargaSatuan.toUpperCase()));
                    sheet.addCell(new Label(20, row, labeldisc.toUpperCase()));
                    sheet.addCell(new Label(21, row, labelJumlahHarga.toUpperCase()));
                    sheet.addCell(new Label(22, row, (getResources().getString(R.string.hint_catatan) + " Item").toUpperCase()));

                    // NETBayar caps the paid amount at Total, so an overpayment (change given)
                    // never shows more than the purchase total. Rows come out in date and time
                    // order.
                    cursor = db.rawQuery("SELECT " +
                            "CASE WHEN Bayar > Total THEN Total ELSE Bayar END NETBayar, " +
                            "tbbeli.* " +
                            "FROM tbbeli WHERE Tanggal>=?" + "   AND Tanggal<=? " +
                            "ORDER BY Tanggal, Waktu",
                            new String[]{Utils.indoDateToDBDate(beliDari).replace("/", "-"), Utils.indoDateToDBDate(beliSampai).replace("/", "-")});

                    if (cursor != null && cursor.moveToFirst()) {
                        do {
                            idx++;

                            row++;
                            sheet.addCell(new Label(0, row, cursor.getString(cursor.getColumnIndexOrThrow("Tanggal"))));
                            sheet.addCell(new Label(1, row, cursor.getString(cursor.getColumnIndexOrThrow("Waktu"))));
                            sheet.addCell(new Label(2, row, cursor.getString(cursor.getColumnIndexOrThrow("Nama"))));
                            sheet.addCell(new Label(3, row, Utils.formatQty(cursor.getDouble(cursor.getColumnIndexOrThrow("SubTotal"))), cellFormat));
                            sheet.addCell(new Label(4, row, cursor.getString(cursor.getColumnIndexOrThrow("Diskon"))));
                            sheet.addCell(new Label(5, row, Utils.formatQty(cursor.getDouble(cursor.getColumnIndexOrThrow("DiskonRp"))), cellFormat));
                            sheet.addCell(new Label(6, row, cursor.getString(cursor.getColumnIndexOrThrow("PajakPersen"))));
                            sheet.addCell(new Label(7, row, Utils.formatQty(cursor.getDouble(cursor.getColumnIndexOrThrow("PajakRp"))), cellFormat));
                            sheet.addCell(new Label(8, row, cursor.getString(cursor.getColumnIndexOrThrow("Pajak2Persen"))));
                            sheet.addCell(new Label(9, row, Utils.formatQty(cursor.getDouble(cursor.getColumnIndexOrThrow("Pajak2Rp"))), cellFormat));
                            sheet.addCell(new Label(10, row, Utils.formatQty(cursor.getDouble(cursor.getColumnIndexOrThrow("Ongkir"))), cellFormat));
                            sheet.addCell(new Label(11, row, Utils.formatQty(cursor.getDouble(cursor.getColumnIndexOrThrow("LainLain"))), cellFormat));
                            sheet.addCell(new Label(12, row, Utils.formatQty(cursor.getDouble(cursor.getColumnIndexOrThrow("Total"))), cellFormat));
                            sheet.addCell(new Label(13, row, Utils.formatQty(cursor.getDouble(cursor.getColumnIndexOrThrow("NETBayar"))), cellFormat));
                            sheet.addCell(new Label(14, row, cursor.getString(cursor.getColumnIndexOrThrow("Catatan"))));

                            // Each payment is shown net of its change (Bayar-Kembali). Payments
                            // are linked to the purchase by _no and listed oldest first.
                            cursorbayar = db.rawQuery("SELECT Bayar-Kembali Bayar, Tanggal, Catatan FROM tbbelibayar WHERE _no=? ORDER BY Tanggal",
                                    new String[]{cursor.getString(cursor.getColumnIndexOrThrow("_no"))});
                            String detailbayar = "";
                            if (cursorbayar != null && cursorbayar.moveToFirst()) {
                                do {
                                    // Payments are joined with "; " into one cell as "amount
                                    // [date]", with "[note]" added only when the note is not
                                    // empty. Two payments give "A [d1]; B [d2][note]".
                                    if (!detailbayar.isEmpty()) {
                                        detailbayar += "; ";
                                    }
                                    String catatanBayar = cursorbayar.getString(cursorbayar.getColumnIndexOrThrow("Catatan"));
                                    detailbayar += Utils.formatQty(cursorbayar.getDouble(cursorbayar.getColumnIndexOrThrow("Bayar"))) + " [" + cursorbayar.getString(cursorbayar.getColumnIndexOrThrow("Tanggal")) + "]" + (!catatanBayar.isEmpty() ? "[" + catatanBayar + "]" : "");
                                } while (cursorbayar.moveToNext());
                            }
                            cursorbayar.close();
                            sheet.addCell(new Label(15, row, detailbayar));

                            // Item columns 16–22 start on the purchase's own row. Each further
                            // item goes on the next row, with columns 0–15 left blank.
                            cursoritem = db.rawQuery("SELECT * FROM tbbeliitem WHERE _no=? ORDER BY UrutanItem",
                                    new String[]{cursor.getString(cursor.getColumnIndexOrThrow("_no"))});
                            if (cursoritem != null && cursoritem.moveToFirst()) {
                                do {
                                    sheet.addCell(new Label(16, row, cursoritem.getString(cursoritem.getColumnIndexOrThrow("NamaBarang"))));
                                    sheet.addCell(new Label(17, row, Utils.formatQty(cursoritem.getDouble(cursoritem.getColumnIndexOrThrow("Qty"))), cellFormat));
                                    sheet.addCell(new Label(18, row, cursoritem.getString(cursoritem.getColumnIndexOrThrow("Satuan"))));
                                    sheet.addCell(new Label(19, row, Utils.formatQty(cursoritem.getDouble(cursoritem.getColumnIndexOrThrow("HargaSatuan"))), cellFormat));
                                    sheet.addCell(new Label(20, row, cursoritem.getString(cursoritem.getColumnIndexOrThrow("Diskon"))));
                                    sheet.addCell(new Label(21, row, Utils.formatQty(cursoritem.getDouble(cursoritem.getColumnIndexOrThrow("JumlahHarga"))), cellFormat));
                                    sheet.addCell(new Label(22, row, cursoritem.getString(cursoritem.getColumnIndexOrThrow("CatatanItem"))));

                                    // row moves past every item, so after n ≥ 1 items it points
                                    // one past the last item. The next purchase's row++ therefore
                                    // leaves one blank row. Example: a purchase on row 4 with two
                                    // items uses rows 4–5, row 6 stays empty, and the next
                                    // purchase goes on row 7. A purchase with no items leaves no
                                    // gap.
                                    row++;
                                } while (cursoritem.moveToNext());
                            }
                            cursoritem.close();

                            // Progress advances once per purchase, not per item, so it ends
                            // exactly at jumrec.
                            publishProgress(idx);

                        } while (cursor.moveToNext());
                    }
                    cursor.close();
                    dbhelper.close();

                    // Nothing reaches the file until write() runs. close() must come after it.
                    workbook.write();
                    workbook.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                File file = new File(getExternalFilesDir(null), File.separator + "Export Data/Excel/" + fileName + ".xls");
                Intent sharingIntent = new Intent();
                sharingIntent.setAction(android.content.Intent.ACTION_SEND);
                sharingIntent.setType("xls/*");
                Uri uri = FileProvider.getUriForFile(getApplicationContext(), getPackageName() + ".fileprovider", file);
                sharingIntent.putExtra(Intent.EXTRA_STREAM, uri);
                startActivity(Intent.createChooser(sharingIntent, getResources().getString(R.string.share_using)));
            }
            return null;
        }

        @Override
        public void onProgressUpdate(Integer... progress) {
            // The field idx is used rather than the published value, so the bar shows the latest
            // count when the update runs.
            pDialog.setProgress(idx);
        }

        @Override
        public void onPostExecute(Integer integer) {
            pDialog.dismiss();
            runOnUiThread(new Runnable() {
                public void run() {
                    // The toast appears only when the count found no records. Controls are
                    // re-enabled in every case, pairing with setEnable(false) in onPreExecute.
                    if (jumrec <= 0) {
                        Toast.makeText(EximData.this, getResources().getString(R.string.exim_tidakadadata), Toast.LENGTH_LONG).show();
                    }
                    setEnable(true);
                }
            });
        }
    }


    /**
     * Exports every row of tbbarang to a single .xls sheet ordered by item name and unit, then
     * offers it through the share chooser.
     */
    class BackgroundExportExcelDaftarBarang extends CoroutinesAsyncTask<Integer, Integer, Integer> {

        private ProgressDialog pDialog;

        int jumrec = 0;
        int idx = 0;
        int row = 0;

        DBHelper dbhelper = null;
        SQLiteDatabase db = null;
        Cursor cursor = null;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            setEnable(false);

            pDialog = new ProgressDialog(EximData.this);
            pDialog.setMessage(getResources().getString(R.string.exim_exportexceldaftarbarang) + "...");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            pDialog.show();
        }

        @Override
        public Integer doInBackground(Integer... params) {

            // The name has no date part, so every item export overwrites the previous file.
            String fileName = getResources().getString(R.string.title_daftarbarang);

            dbhelper = new DBHelper(EximData.this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
            db = dbhelper.getWritableDatabase();

            idx = 0;
            row = 0;
            jumrec = 0;

            cursor = db.rawQuery("SELECT COUNT(*) jumrec FROM tbbarang", null);
            if (cursor != null && cursor.moveToFirst()) {
                jumrec = cursor.getInt(cursor.getColumnIndexOrThrow("jumrec"));
            }
            cursor.close();

            pDialog.setMax(jumrec);

            if (jumrec > 0) {

                try {
                    File dir = new File(getExternalFilesDir(null), File.separator + "Export Data");
                    if (!dir.exists()) {
                        dir.mkdir();
                    }
                    File dir2 = new File(getExternalFilesDir(null), File.separator + "Export Data/Excel");
                    if (!dir2.exists()) {
                        dir2.mkdir();
                    }
                    File file = new File(dir2, fileName + ".xls");

                    WorkbookSettings ws = new WorkbookSettings();
                    ws.setLocale(new Locale(Locale.ENGLISH.getLanguage(), Locale.ENGLISH.getCountry()));

                    WritableWorkbook workbook;
                    workbook = Workbook.createWorkbook(file, ws);
                    WritableSheet sheet = null;
                    WritableCellFormat cellFormat = null;

                    // Create Data

                    sheet = workbook.createSheet(getResources().getString(R.string.title_daftarbarang), 0);
                    sheet.addCell(new Label(0, row, getResources().getString(R.string.title_daftarbarang).toUpperCase()));

                    // Row 1 is left blank and the header goes on row 2. Items start on row 3
                    // because row is incremented before each one is written.
                    row = 2;
                    sheet.addCell(new Label(0, row, labelNamaBarang.toUpperCase()));
                    sheet.addCell(new Label(1, row, getResources().getString(R.string.hint_barcode).toUpperCase()));
                    sheet.addCell(new Label(2, row, getResources().getString(R.string.hint_satuan).toUpperCase()));
                    sheet.addCell(new Label(3, row, labelHargaSatuan.toUpperCase()));
                    sheet.addCell(new Label(4, row, labeldisc.toUpperCase()));
                    sheet.addCell(new Label(5, row, getResources().getString(R.string.hint_stok).toUpperCase()));
                    sheet.addCell(new Label(6, row, getResources().getString(R.string.hint_pemasok).toUpperCase()));
                    sheet.addCell(new Label(7, row, getResources().getString(R.string.hint_modal).toUpperCase()));
                    sheet.addCell(new Label(8, row, getResources().getString(R.string.hint_tipe).toUpperCase()));

                    cursor = db.rawQuery("SELECT * FROM tbbarang ORDER BY NamaBarang, Satuan", null);

                    if (cursor != null && cursor.moveToFirst()) {
                        do {
                            idx++;

                            row++;

                            cellFormat = new WritableCellFormat();
                            cellFormat.setAlignment(Alignment.RIGHT);

                            sheet.addCell(new Label(0, row, cursor.getString(cursor.getColumnIndexOrThrow("NamaBarang"))));
                            sheet.addCell(new Label(1, row, cursor.getString(cursor.getColumnIndexOrThrow("Barcode"))));
                            sheet.addCell(new Label(2, row, cursor.getString(cursor.getColumnIndexOrThrow("Satuan"))));
                            sheet.addCell(new Label(3, row, Utils.formatQty(cursor.getDouble(cursor.getColumnIndexOrThrow("HargaSatuan"))), cellFormat));
                            sheet.addCell(new Label(4, row, cursor.getString(cursor.getColumnIndexOrThrow("Diskon"))));
                            sheet.addCell(new Label(5, row, Utils.formatQty(cursor.getDouble(cursor.getColumnIndexOrThrow("Stok"))), cellFormat));
                            sheet.addCell(new Label(6, row, cursor.getString(cursor.getColumnIndexOrThrow("Pemasok"))));
                            sheet.addCell(new Label(7, row, Utils.formatQty(cursor.getDouble(cursor.getColumnIndexOrThrow("Modal"))), cellFormat));
                            sheet.addCell(new Label(8, row, cursor.getString(cursor.getColumnIndexOrThrow("Tipe"))));

                            // Each item row publishes once, so progress ends at jumrec.
                            publishProgress(idx);

                        } while (cursor.moveToNext());
                    }
                    cursor.close();
                    dbhelper.close();

                    workbook.write();
                    workbook.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                File file = new File(getExternalFilesDir(null), File.separator + "Export Data/Excel/" + fileName + ".xls");
                Intent sharingIntent = new Intent();
                sharingIntent.setAction(android.content.Intent.ACTION_SEND);
                sharingIntent.setType("xls/*");
                Uri uri = FileProvider.getUriForFile(getApplicationContext(), getPackageName() + ".fileprovider", file);
                sharingIntent.putExtra(Intent.EXTRA_STREAM, uri);
                startActivity(Intent.createChooser(sharingIntent, getResources().getString(R.string.share_using)));
            }
            return null;
        }

        @Override
        public void onProgressUpdate(Integer... progress) {
            pDialog.setProgress(idx);
        }

        @Override
        public void onPostExecute(Integer integer) {
            pDialog.dismiss();
            runOnUiThread(new Runnable() {
                public void run() {
                    if (jumrec <= 0) {
                        Toast.makeText(EximData.this, getResources().getString(R.string.exim_tidakadadata), Toast.LENGTH_LONG).show();
                    }
                    setEnable(true);
                }
            });
        }
    }
}

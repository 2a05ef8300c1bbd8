package com.dorvaza.enota;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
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
    TextView txtDari, txtSampai;

    String labelNoNota = "", labelTanggal = "", labelQty = "", labelNamaBarang = "", labelHargaSatuan = "", labeldisc = "", labelJumlahHarga = "", labelCatatan = "",
            labelDetailBayar = "", labelSubTotal = "", labelDiskon = "", labelPajak = "", labelPajak2 = "", labelOngkir = "", labelTotal = "", labelBayar = "", labelSisa = "";

    /**
     * Exports the sales invoices in the chosen date range to an .xls workbook with two sheets, one
     * row block per invoice and one row per customer, then offers the file through a share
     * chooser. The buttons stay disabled and the dialog cannot be cancelled from onPreExecute
     * until onPostExecute.
     */
    class BackgroundExportExcelDaftarNota extends CoroutinesAsyncTask<Integer, Integer, Integer> {

        private ProgressDialog pDialog;
        int jumrec = 0, idx = 0, row = 0, colDet = 0;
        /**
         * Both dates are read once, on the thread that builds the task, so edits made while the
         * export runs do not change the range.
         */
        String jualDari = txtDari.getText().toString();
        String jualSampai = txtSampai.getText().toString();
        DBHelper dbhelper = null;
        SQLiteDatabase db = null;
        Cursor cursor = null, cursoritem = null, cursorbayar = null;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            setEnable(false);
            pDialog = new ProgressDialog(EximData.this);
            pDialog.setMessage(getResources().getString(R.string.exim_exportexceldaftarnota) + "...");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            pDialog.show();
        }

        @Override
        public Integer doInBackground(Integer... integers) {
            // Slashes are removed because the range becomes part of a file name, where "/" would
            // be read as a directory separator.
            String exportnamafile = getResources().getString(R.string.title_daftarnota) + "_" + Utils.indoDateToDBDate(jualDari).replace("/", "") + "_"
                    + getResources().getString(R.string.label_sd) + "_" + Utils.indoDateToDBDate(jualSampai).replace("/", "");

            dbhelper = new DBHelper(EximData.this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
            db = dbhelper.getWritableDatabase();

            // Getting Number of Records
            idx = 0;
            row = 0;
            jumrec = 0;
            // Both date bounds are inclusive and are compared against Tanggal as text in the
            // converted form.
            cursor = db.rawQuery("SELECT COUNT(*) jumrec FROM tbjual WHERE Tanggal>='" + Utils.indoDateToDBDate(jualDari).replace("/", "-") + "'   AND Tanggal<='" + Utils.indoDateToDBDate(jualSampai).replace("/", "-") + "'", null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    jumrec = cursor.getInt(cursor.getColumnIndexOrThrow("jumrec"));
                }
            }
            cursor.close();

            cursor = db.rawQuery("SELECT COUNT(*) jumrec FROM tbjual WHERE Tanggal>='" + Utils.indoDateToDBDate(jualDari).replace("/", "-") + "'   AND Tanggal<='" + Utils.indoDateToDBDate(jualSampai).replace("/", "-") + "' GROUP BY Nama", null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    jumrec = jumrec + cursor.getInt(cursor.getColumnIndexOrThrow("jumrec"));
                }
            }
            cursor.close();

            // The maximum stands for the rows of both sheets, because idx keeps counting through
            // the per-customer loop without being reset.
            pDialog.setMax(jumrec);

            // With no records nothing is written or shared, and onPostExecute shows the no-data
            // message instead.
            if (jumrec > 0) {
                try {
                    File exdatadir = new File(EximData.this.getExternalFilesDir(null), File.separator + "Export Data");
                    // The parent folder is created first because mkdir makes only one level, so
                    // "Export Data/Excel" would fail if "Export Data" were missing.
                    if (!exdatadir.exists()) {
                        exdatadir.mkdir();
                    }

                    File excelfile = new File(EximData.this.getExternalFilesDir(null), File.separator + "Export Data/Excel");
                    if (!excelfile.exists()) {
                        excelfile.mkdir();
                    }

                    String sFileName;
                    sFileName = exportnamafile + ".xls";
                    File file = new File(excelfile, sFileName);

                    WorkbookSettings wbSettings = new WorkbookSettings();
                    wbSettings.setLocale(new Locale(Locale.ENGLISH.getLanguage(), Locale.ENGLISH.getCountry()));
                    // create a new WorkBook and add a Sheet
                    WritableWorkbook workbook = Workbook.createWorkbook(file, wbSettings);
                    // Amounts are written as right-aligned text labels formatted by
                    // Utils.formatQty, not as numeric cells, so the spreadsheet does not treat
                    // them as numbers.
                    WritableCellFormat numberCellFormat = new WritableCellFormat();
                    numberCellFormat.setAlignment(Alignment.RIGHT);
                    WritableSheet singleSheet;

                    singleSheet = workbook.createSheet(getResources().getString(R.string.title_daftarnota), 0);
                    singleSheet.addCell(new Label(0, 0, getResources().getString(R.string.title_daftarnota).toUpperCase()));
                    singleSheet.addCell(new Label(0, 1, exportnamafile.replace("Nota_", "").replace("_", " ")));
                    // Row 3 is the header row; data starts at row 4 because row is incremented
                    // before each record is written.
                    row = 3;
                    singleSheet.addCell(new Label(0, row, labelNoNota.toUpperCase()));
                    singleSheet.addCell(new Label(1, row, labelTanggal.toUpperCase()));
                    singleSheet.addCell(new Label(2, row, getResources().getString(R.string.label_waktu).toUpperCase()));
                    singleSheet.addCell(new Label(3, row, getResources().getString(R.string.hint_namapelanggan).toUpperCase()));
                    singleSheet.addCell(new Label(4, row, getResources().getString(R.string.hint_alamat).toUpperCase()));
                    singleSheet.addCell(new Label(5, row, getResources().getString(R.string.hint_telepon).toUpperCase()));
                    singleSheet.addCell(new Label(6, row, labelSubTotal.toUpperCase()));
                    singleSheet.addCell(new Label(7, row, "%" + labelDiskon.toUpperCase()));
                    singleSheet.addCell(new Label(8, row, labelDiskon.toUpperCase()));
                    singleSheet.addCell(new Label(9, row, "%" + labelPajak.toUpperCase()));
                    singleSheet.addCell(new Label(10, row, labelPajak.toUpperCase()));
                    singleSheet.addCell(new Label(11, row, "%" + labelPajak2.toUpperCase()));
                    singleSheet.addCell(new Label(12, row, labelPajak2.toUpperCase()));
                    singleSheet.addCell(new Label(13, row, labelOngkir.toUpperCase()));
                    singleSheet.addCell(new Label(14, row, getResources().getString(R.string.label_lainlain).toUpperCase()));
                    singleSheet.addCell(new Label(15, row, labelTotal.toUpperCase()));
                    singleSheet.addCell(new Label(16, row, labelBayar.toUpperCase()));
                    singleSheet.addCell(new Label(17, row, labelCatatan.toUpperCase()));
                    singleSheet.addCell(new Label(18, row, labelDetailBayar.toUpperCase()));
                    // The item columns start at 19, or at 21 when a username is set and the
                    // username and branch columns are added. The data loop must apply the same
                    // rule so items stay under these headers.
                    colDet = 19;
                    if (!GlobalVars.SETTING_USERNAME.isEmpty()) {
                        singleSheet.addCell(new Label(19, row, getResources().getString(R.string.hint_username).toUpperCase()));
                        singleSheet.addCell(new Label(20, row, getResources().getString(R.string.hint_cabang).toUpperCase()));
                        colDet = 21;
                    }
                    singleSheet.addCell(new Label(colDet, row, labelNamaBarang.toUpperCase()));
                    singleSheet.addCell(new Label(colDet + 1, row, labelQty.toUpperCase()));
                    singleSheet.addCell(new Label(colDet + 2, row, getResources().getString(R.string.hint_satuan).toUpperCase()));
                    singleSheet.addCell(new Label(colDet + 3, row, labelHargaSatuan.toUpperCase()));
                    singleSheet.addCell(new Label(colDet + 4, row, labeldisc.toUpperCase()));
                    singleSheet.addCell(new Label(colDet + 5, row, labelJumlahHarga.toUpperCase()));
                    singleSheet.addCell(new Label(colDet + 6, row, (getResources().getString(R.string.hint_catatan) + " Item").toUpperCase()));

                    // NETBayar caps the paid amount at the invoice total, so the paid column never
                    // shows more than the total.
                    cursor = db.rawQuery("SELECT CASE WHEN Bayar > Total THEN Total ELSE Bayar END NETBayar, tbjual.* FROM tbjual WHERE Tanggal>='" + Utils.indoDateToDBDate(jualDari).replace("/", "-") + "'   AND Tanggal<='" + Utils.indoDateToDBDate(jualSampai).replace("/", "-") + "' ORDER BY Tanggal, Waktu", null);
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            do {
                                idx += 1;
                                // An invoice's first item shares its row. After each item the row
                                // advances, so an invoice with 3 items at row r fills rows r to
                                // r+2, leaves r+3 blank, and the next invoice starts at r+4. An
                                // invoice with no items takes one row and leaves no gap.
                                row += 1;
                                singleSheet.addCell(new Label(0, row, cursor.getString(cursor.getColumnIndexOrThrow("NoNota"))));
                                singleSheet.addCell(new Label(1, row, cursor.getString(cursor.getColumnIndexOrThrow("Tanggal"))));
                                singleSheet.addCell(new Label(2, row, cursor.getString(cursor.getColumnIndexOrThrow("Waktu"))));
                                singleSheet.addCell(new Label(3, row, cursor.getString(cursor.getColumnIndexOrThrow("Nama"))));
                                singleSheet.addCell(new Label(4, row, cursor.getString(cursor.getColumnIndexOrThrow("Alamat"))));
                                singleSheet.addCell(new Label(5, row, cursor.getString(cursor.getColumnIndexOrThrow("Telepon"))));
                                singleSheet.addCell(new Label(6, row, Utils.formatQty(cursor.getDouble(cursor.getColumnIndexOrThrow("SubTotal"))), numberCellFormat));
                                singleSheet.addCell(new Label(7, row, cursor.getString(cursor.getColumnIndexOrThrow("Diskon"))));
                                singleSheet.addCell(new Label(8, row, Utils.formatQty(cursor.getDouble(cursor.getColumnIndexOrThrow("DiskonRp"))), numberCellFormat));
                                singleSheet.addCell(new Label(9, row, cursor.getString(cursor.getColumnIndexOrThrow("PajakPersen"))));
                                singleSheet.addCell(new Label(10, row, Utils.formatQty(cursor.getDouble(cursor.getColumnIndexOrThrow("PajakRp"))), numberCellFormat));
                                singleSheet.addCell(new Label(11, row, cursor.getString(cursor.getColumnIndexOrThrow("Pajak2Persen"))));
                                singleSheet.addCell(new Label(12, row, Utils.formatQty(cursor.getDouble(cursor.getColumnIndexOrThrow("Pajak2Rp"))), numberCellFormat));
                                singleSheet.addCell(new Label(13, row, Utils.formatQty(cursor.getDouble(cursor.getColumnIndexOrThrow("Ongkir"))), numberCellFormat));
                                singleSheet.addCell(new Label(14, row, Utils.formatQty(cursor.getDouble(cursor.getColumnIndexOrThrow("LainLain"))), numberCellFormat));
                                singleSheet.addCell(new Label(15, row, Utils.formatQty(cursor.getDouble(cursor.getColumnIndexOrThrow("Total"))), numberCellFormat));
                                singleSheet.addCell(new Label(16, row, Utils.formatQty(cursor.getDouble(cursor.getColumnIndexOrThrow("NETBayar"))), numberCellFormat));
                                singleSheet.addCell(new Label(17, row, cursor.getString(cursor.getColumnIndexOrThrow("Catatan"))));
                                // Each payment counts as Bayar minus Kembali, listed in date
                                // order.
                                cursorbayar = db.rawQuery("SELECT Bayar-Kembali Bayar, Tanggal, Catatan FROM tbjualbayar WHERE _no='" + cursor.getString(cursor.getColumnIndexOrThrow("_no")) + "' ORDER BY Tanggal", null);
                                String namabayar = "";
                                if (cursorbayar != null) {
                                    if (cursorbayar.moveToFirst()) {
                                        do {
                                            if (!namabayar.isEmpty())
                                                namabayar += "; ";
                                            String catnamabayar = cursorbayar.getString(cursorbayar.getColumnIndexOrThrow("Catatan"));
                                            // Payments are joined with "; " as "amount [date]",
                                            // followed by "[note]" only when the note is not
                                            // empty.
                                            namabayar += Utils.formatQty(cursorbayar.getDouble(cursorbayar.getColumnIndexOrThrow("Bayar"))) + " [" + cursorbayar.getString(cursorbayar.getColumnIndexOrThrow("Tanggal")) + "]" + (!catnamabayar.isEmpty() ? "[" + catnamabayar + "]" : "");
                                        } while (cursorbayar.moveToNext());
                                    }
                                }
                                cursorbayar.close();
                                singleSheet.addCell(new Label(18, row, namabayar));
                                // Reset for every invoice, using the same username rule as the
                                // header row.
                                colDet = 19;
                                if (!GlobalVars.SETTING_USERNAME.isEmpty()) {
                                    singleSheet.addCell(new Label(19, row, cursor.getString(cursor.getColumnIndexOrThrow("Username"))));
                                    singleSheet.addCell(new Label(20, row, cursor.getString(cursor.getColumnIndexOrThrow("KodeCabang"))));
                                    colDet = 21;
                                }
                                cursoritem = db.rawQuery("SELECT * FROM tbjualitem WHERE _no='" + cursor.getString(cursor.getColumnIndexOrThrow("_no")) + "' ORDER BY UrutanItem", null);
                                if (cursoritem != null) {
                                    if (cursoritem.moveToFirst()) {
                                        do {
                                            singleSheet.addCell(new Label(colDet, row, cursoritem.getString(cursoritem.getColumnIndexOrThrow("NamaBarang"))));
                                            singleSheet.addCell(new Label(colDet + 1, row, Utils.formatQty(cursoritem.getDouble(cursoritem.getColumnIndexOrThrow("Qty"))), numberCellFormat));
                                            singleSheet.addCell(new Label(colDet + 2, row, cursoritem.getString(cursoritem.getColumnIndexOrThrow("Satuan"))));
                                            singleSheet.addCell(new Label(colDet + 3, row, Utils.formatQty(cursoritem.getDouble(cursoritem.getColumnIndexOrThrow("HargaSatuan"))), numberCellFormat));
                                            singleSheet.addCell(new Label(colDet + 4, row, cursoritem.getString(cursoritem.getColumnIndexOrThrow("Diskon"))));
                                            singleSheet.addCell(new Label(colDet + 5, row, Utils.formatQty(cursoritem.getDouble(cursoritem.getColumnIndexOrThrow("JumlahHarga"))), numberCellFormat));
                                            singleSheet.addCell(new Label(colDet + 6, row, cursoritem.getString(cursoritem.getColumnIndexOrThrow("CatatanItem"))));
                                            row += 1;
                                        } while (cursoritem.moveToNext());
                                    }
                                }
                                cursoritem.close();
                                // The value passed here is not used; onProgressUpdate reads the
                                // idx field.
                                publishProgress(idx);

                            } while (cursor.moveToNext());
                        }
                    }
                    cursor.close();

                    // The second sheet restarts its own layout at row 3, with the same title and
                    // subtitle rows as the first.
                    singleSheet = workbook.createSheet("Per Customer", 1);
                    singleSheet.addCell(new Label(0, 0, "PER CUSTOMER"));
                    singleSheet.addCell(new Label(0, 1, exportnamafile.replace("Nota_", "").replace("_", " ")));
                    row = 3;
                    singleSheet.addCell(new Label(0, row, getResources().getString(R.string.hint_namapelanggan).toUpperCase()));
                    singleSheet.addCell(new Label(1, row, getResources().getString(R.string.hint_alamat).toUpperCase()));
                    singleSheet.addCell(new Label(2, row, getResources().getString(R.string.hint_telepon).toUpperCase()));
                    singleSheet.addCell(new Label(3, row, labelSubTotal.toUpperCase()));
                    singleSheet.addCell(new Label(4, row, labelDiskon.toUpperCase()));
                    singleSheet.addCell(new Label(5, row, labelPajak.toUpperCase()));
                    singleSheet.addCell(new Label(6, row, labelPajak2.toUpperCase()));
                    singleSheet.addCell(new Label(7, row, labelOngkir.toUpperCase()));
                    singleSheet.addCell(new Label(8, row, getResources().getString(R.string.label_lainlain).toUpperCase()));
                    singleSheet.addCell(new Label(9, row, labelTotal.toUpperCase()));
                    singleSheet.addCell(new Label(10, row, labelBayar.toUpperCase()));
                    singleSheet.addCell(new Label(11, row, labelSisa.toUpperCase()));

                    // Groups by name and address together, so the same name at two addresses gives
                    // two rows. Telepon is not grouped, so SQLite takes it from one of the group's
                    // rows.
                    cursor = db.rawQuery("SELECT SUM(SubTotal) sumSubTotal, SUM(DiskonRp) sumDiskonRp, SUM(PajakRp) sumPajakRp, SUM(Pajak2Rp) sumPajak2Rp, SUM(Ongkir) sumOngkir, SUM(LainLain) sumLainLain, SUM(Total) sumTotal, SUM(Bayar) sumBayar, SUM(Bayar-Total) sumSisa, Nama, Alamat, Telepon FROM tbjual WHERE Tanggal>='" + Utils.indoDateToDBDate(jualDari).replace("/", "-") + "'   AND Tanggal<='" + Utils.indoDateToDBDate(jualSampai).replace("/", "-") + "' GROUP BY Nama, Alamat ORDER BY Nama, Alamat", null);
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            do {
                                idx += 1;
                                row += 1;
                                singleSheet.addCell(new Label(0, row, cursor.getString(cursor.getColumnIndexOrThrow("Nama"))));
                                singleSheet.addCell(new Label(1, row, cursor.getString(cursor.getColumnIndexOrThrow("Alamat"))));
                                singleSheet.addCell(new Label(2, row, cursor.getString(cursor.getColumnIndexOrThrow("Telepon"))));

                                singleSheet.addCell(new Label(3, row, Utils.formatQty(cursor.getDouble(cursor.getColumnIndexOrThrow("sumSubTotal"))), numberCellFormat));
                                singleSheet.addCell(new Label(4, row, Utils.formatQty(cursor.getDouble(cursor.getColumnIndexOrThrow("sumDiskonRp"))), numberCellFormat));
                                singleSheet.addCell(new Label(5, row, Utils.formatQty(cursor.getDouble(cursor.getColumnIndexOrThrow("sumPajakRp"))), numberCellFormat));
                                singleSheet.addCell(new Label(6, row, Utils.formatQty(cursor.getDouble(cursor.getColumnIndexOrThrow("sumPajak2Rp"))), numberCellFormat));
                                singleSheet.addCell(new Label(7, row, Utils.formatQty(cursor.getDouble(cursor.getColumnIndexOrThrow("sumOngkir"))), numberCellFormat));
                                singleSheet.addCell(new Label(8, row, Utils.formatQty(cursor.getDouble(cursor.getColumnIndexOrThrow("sumLainLain"))), numberCellFormat));
                                singleSheet.addCell(new Label(9, row, Utils.formatQty(cursor.getDouble(cursor.getColumnIndexOrThrow("sumTotal"))), numberCellFormat));
                                singleSheet.addCell(new Label(10, row, Utils.formatQty(cursor.getDouble(cursor.getColumnIndexOrThrow("sumBayar"))), numberCellFormat));
                                double sumSisa = cursor.getDouble(cursor.getColumnIndexOrThrow("sumSisa"));
                                // A negative balance is shown as 0. For example, paid 50 against a
                                // total of 80 gives -30, written as 0.
                                if (sumSisa < 0) sumSisa = 0;
                                singleSheet.addCell(new Label(11, row, Utils.formatQty(sumSisa), numberCellFormat));

                                publishProgress(idx);

                            } while (cursor.moveToNext());
                        }
                    }
                    cursor.close();

                    // The database is closed once both queries are done. The workbook still has to
                    // be written and closed for the file to hold any data.
                    dbhelper.close();
                    // All done writing!
                    workbook.write();
                    workbook.close();

                } catch (Exception e) {
                    e.printStackTrace();
                }

                // This path is built again here and must match the folder and file name used when
                // the workbook was created.
                File fileOutput = new File(EximData.this.getExternalFilesDir(null), File.separator + "Export Data/Excel/" + exportnamafile + ".xls");

                Intent share = new Intent();
                share.setAction(Intent.ACTION_SEND);
                share.setType("xls/*");
                share.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(EximData.this.getApplicationContext(),
                        getPackageName() + ".fileprovider", fileOutput));
                startActivity(Intent.createChooser(share, getResources()
                        .getString(R.string.share_using)));

            }

            return null;
        }

        @Override
        public void onProgressUpdate(Integer... integers) {
            // Uses the idx field rather than the published values, so the bar shows the latest
            // count at the moment the update runs.
            pDialog.setProgress(idx);
        }

        @Override
        public void onPostExecute(Integer integer) {
            pDialog.dismiss();
            runOnUiThread(new Runnable() {
                public void run() {

                    // The no-data message depends only on the count from the start of
                    // doInBackground, not on whether the file was written.
                    if (jumrec <= 0)
                        Toast.makeText(EximData.this, getResources().getString(R.string.exim_tidakadadata), Toast.LENGTH_LONG).show();

                    // Re-enables the controls that were disabled in onPreExecute. This runs
                    // whether or not any data was exported.
                    setEnable(true);
                }
            });
        }
    }


}

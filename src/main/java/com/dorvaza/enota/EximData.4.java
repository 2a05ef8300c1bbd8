package com.dorvaza.enota;
import android.app.ProgressDialog;
import android.content.ContentValues;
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
import com.google.android.material.snackbar.Snackbar;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Locale;

import jxl.Workbook;
import jxl.WorkbookSettings;
import jxl.write.Label;
import jxl.write.WritableCellFormat;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

public class EximData extends AppCompatActivity {
    /**
     * Record separator used during import. Any literal "<br/>" followed by a newline already
     * inside the file also splits a record there.
     */
    String pemisahBaris = "<br/>\n";
    TextView txtPengeluaranSampai, txtPengeluaranDari, lblProgressExportDaftarPengeluaran,
            lblProgressImportDaftarPengeluaran;
    /**
     * Imports a tab-separated expense file picked by the user into tbbiaya. The layout is the one
     * written by BackgroundExportDaftarPengeluaran. Each record starts with a PENGELUARAN field.
     */
    class BackgroundImportDaftarPengeluaran extends CoroutinesAsyncTask<Integer, Integer, Integer> {
        private ProgressDialog pDialog;
        Intent data;
        int jumrec = 0, idx = 0, err=0;
        boolean formatsalah = false,
                pesanUpgrade = false;
        DBHelper dbhelper = null;
        SQLiteDatabase db = null;
        Cursor cursor = null;
        ContentValues values = null;

        BackgroundImportDaftarPengeluaran(Intent iData) {
            data=iData;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // Paired with setEnable(true) in onPostExecute. The dialog is not cancelable, so
            // controls stay disabled until the task finishes.
            setEnable(false);
            lblProgressImportDaftarPengeluaran.setText("");
            pDialog = new ProgressDialog(EximData.this);
            pDialog.setMessage(getResources().getString(R.string.exim_importdaftarpengeluaran) + "...");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            pDialog.show();
        }

        @Override
        public Integer doInBackground(Integer... params) {
            Uri uri = data.getData();
            StringBuffer text = new StringBuffer();
            String replaceText;
            try {
                FileInputStream fis = new FileInputStream(getContentResolver().openFileDescriptor(uri, "r").getFileDescriptor());
                BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
                String aDataRow = "";
                // Each line is re-terminated with a newline, so a field spanning several lines
                // keeps its line breaks inside one record.
                while ((aDataRow = reader.readLine()) != null) {
                    text.append(aDataRow).append("\n");
                }
                fis.close();
            } catch (Exception e) {
            }
            // mark the start of each record so multi-line fields stay in one record
            replaceText=text.toString().replace("\nPENGELUARAN\t", pemisahBaris + "PENGELUARAN\t");
            String bar[] = replaceText.split(pemisahBaris);
            // This count is only a gate and is recomputed below. The split yields the header piece
            // plus one piece per record, so import goes ahead only when there are at least three
            // pieces. For example, a header and three records give 4 pieces, so the gate value is
            // 2.
            jumrec=bar.length - 2;
            idx = 0;
            if (jumrec>0) {
                int y = 0;
                jumrec=0;
                String header = "";
                try {
                    header = bar[0].split("\t")[0];
                } catch (Exception e) {
                }
                // The first tab field of the first line must be the literal PENGELUARAN. Otherwise
                // formatsalah is set and no row is touched.
                if (header.equals("PENGELUARAN")) {
                    int z=0;
                    // The first pass counts the records for the progress maximum and remembers in
                    // y the index of the first record piece. The second pass starts from there.
                    for (String colRow : bar) {
                        if (z>0) {
                            // trim() strips the newline that ends each record, so the last field
                            // carries no trailing line break.
                            String colData[] = colRow.trim().split("\t");
                            if (colData[0].equals("PENGELUARAN")) {
                                jumrec++;
                                if (y==0) {
                                    y=z;
                                }
                            }
                        }
                        z++;
                    }
                }
                pDialog.setMax(jumrec);
                if (header.equals("PENGELUARAN")) {
                    int z=0;
                    dbhelper = new DBHelper(EximData.this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
                    db = dbhelper.getWritableDatabase();
                    for (String colRow : bar) {
                        if (z>=y) {
                            String colData[] = colRow.trim().split("\t");
                            for (int g = 0; g < colData.length; g++) {
                                colData[g] = colData[g].trim();
                            }
                            if (colData[0].equals("PENGELUARAN")) {
                                idx++;
                                // Fields are read by position, so their order must match the
                                // export row written in BackgroundExportDaftarPengeluaran. A
                                // record with fewer than 12 tab-separated fields throws here, and
                                // nothing in this method catches it. A tab inside a field shifts
                                // every later column.
                                String Tanggal = colData[1], Waktu = colData[2],
                                       NamaBiaya = colData[3], Uraian = colData[4],
                                       Total = colData[5], Catatan = colData[6],
                                       IDExim = colData[7], KodeCabang = colData[8],
                                       Username = colData[9], bUpload = colData[10],
                                       TambahBiayaKodeCabang = colData[11];

                                values = new ContentValues();
                                values.put("NotaPemasok", "");
                                values.put("Tanggal", Tanggal);
                                values.put("Waktu", Waktu);
                                values.put("NamaBiaya", NamaBiaya);
                                values.put("Uraian", Uraian);
                                values.put("Total", Total);
                                values.put("Catatan", Catatan);
                                values.put("IDExim", IDExim);
                                values.put("KodeCabang", KodeCabang);
                                values.put("Username", Username);
                                values.put("bUpload", bUpload);
                                values.put("TambahBiayaKodeCabang", TambahBiayaKodeCabang);

                                // Upsert keyed on IDExim: a row with the same IDExim is
                                // overwritten, otherwise a new row is inserted. Importing the same
                                // file twice therefore updates rows instead of duplicating them.
                                cursor = db.rawQuery("SELECT * FROM tbbiaya WHERE IDExim='" + Utils.valid(IDExim) + "'", null);
                                String lastID = "";
                                if (cursor != null && cursor.moveToFirst()) {
                                    lastID = cursor.getString(cursor.getColumnIndexOrThrow("_no"));
                                    db.update("tbbiaya", values, "_no=?", new String[]{lastID});
                                } else {
                                    db.insert("tbbiaya", null, values);
                                    cursor = db.rawQuery("SELECT last_insert_rowid() _last FROM tbbiaya", null);
                                    if (cursor != null && cursor.moveToFirst()) {
                                        lastID = cursor.getString(cursor.getColumnIndexOrThrow("_last"));
                                    }
                                }
                                cursor.close();
                                // An empty lastID means no row id came back. The record is counted
                                // as failed, and the summary shows idx - err as the success count.
                                if (lastID.isEmpty()) {
                                    err++;
                                }
                            }
                            // This is called for every piece from y on, not only for records. The
                            // dialog reads idx, so the bar only advances on records.
                            publishProgress(idx);
                        }
                        z++;
                    }
                    dbhelper.close();
                } else {
                    formatsalah=true;
                }
            }
            return jumrec;
        }

        @Override
        public void onProgressUpdate(Integer... progress){
            // The argument is ignored. The bar shows the task's own idx counter, which is the same
            // value passed to publishProgress.
            pDialog.setProgress(idx);
        }


        @Override
        public void onPostExecute(Integer integer) {
            pDialog.dismiss();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (formatsalah) {
                        Toast.makeText(EximData.this,
                                getResources().getString(R.string.exim_formattekstidaksesuai), Toast.LENGTH_LONG).show();
                    } else if (pesanUpgrade){
                        Toast.makeText(EximData.this,
                                getResources().getString(R.string.exim_itemcolcount), Toast.LENGTH_LONG).show();
                    } else {
                        String pesanErr="";
                        if (err>0) {
                            // Only the failed count is appended. Records that never reached the
                            // upsert are not reported.
                            pesanErr=" "+getResources().getString(R.string.exim_gagal)+" "+err;
                        }
                        Snackbar.make(findViewById(android.R.id.content),
                                getResources().getString(R.string.exim_importdaftarpengeluaranselesai) + " (" + (idx - err) + "/" + jumrec + pesanErr + ")", Snackbar.LENGTH_LONG).show();
                        lblProgressImportDaftarPengeluaran.setText((idx - err) + "/" + jumrec + pesanErr);
                    }
                    setEnable(true);
                }
            });
        }
    }

    /**
     * Exports tbbiaya rows within the date range entered on screen as tab-separated text, then
     * offers the file through a share chooser.
     */
    class BackgroundExportDaftarPengeluaran extends CoroutinesAsyncTask<Integer, Integer, Integer> {
        private ProgressDialog pDialog;
        int jumrec = 0, idx = 0;
        /**
         * Field initializers run when the task object is constructed. The range is captured then,
         * and both TextViews must already be bound.
         */
        String pengeluaranDari=txtPengeluaranDari.getText().toString(),
                pengeluaranSampai=txtPengeluaranSampai.getText().toString();
        DBHelper dbhelper = null;
        SQLiteDatabase db = null;
        Cursor cursor = null;
        ContentValues values = null;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            setEnable(false);
            lblProgressExportDaftarPengeluaran.setText("");
            pDialog = new ProgressDialog(EximData.this);
            pDialog.setMessage(getResources().getString(R.string.exim_exportdaftarpengeluaran)+ "...");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            pDialog.show();
        }

        @Override
        public Integer doInBackground(Integer... params) {
            String data = "PENGELUARAN"
                    + "\t" + "Tanggal"
                    + "\t" + "Waktu"
                    + "\t" + "NamaBiaya"
                    + "\t" + "Uraian"
                    + "\t" + "Total"
                    + "\t" + "Catatan"

                    + "\t" + "ID"
                    + "\t" + "KodeCabang"
                    + "\t" + "Username"
                    + "\t" + "bUpload"
                    + "\t" + "ToCabang"
                    + "\n";
            dbhelper = new DBHelper(EximData.this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
            db = dbhelper.getWritableDatabase();

            jumrec = 0;
            idx = 0;
            // Both ends of the range are inclusive and compared as text. Tanggal must be stored in
            // the same format that indoDateToDBDate produces after "/" is replaced by "-".
            cursor = db.rawQuery("SELECT COUNT(*) jumrec FROM tbbiaya" +
                    " WHERE Tanggal>='" + Utils.indoDateToDBDate(pengeluaranDari).replace("/","-") + "' " +
                    "  AND Tanggal<='" + Utils.indoDateToDBDate(pengeluaranSampai).replace("/","-") + "'", null);
            if (cursor != null){
                if (cursor.moveToFirst()) {
                    jumrec = cursor.getInt(cursor.getColumnIndexOrThrow("jumrec"));
                }
            }
            cursor.close();

            // The progress maximum comes from a separate COUNT query with the same WHERE clause as
            // the row query below.
            pDialog.setMax(jumrec);
            if (jumrec > 0) {
                cursor = db.rawQuery("SELECT * FROM tbbiaya" +
                        " WHERE Tanggal>='" + Utils.indoDateToDBDate(pengeluaranDari).replace("/","-") + "' " +
                        "  AND Tanggal<='" + Utils.indoDateToDBDate(pengeluaranSampai).replace("/","-") + "' ORDER BY Tanggal, Waktu", null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        do {
                            idx++;
                            String Tanggal = cursor.getString(cursor.getColumnIndexOrThrow("Tanggal")),
                                    Waktu = cursor.getString(cursor.getColumnIndexOrThrow("Waktu")),
                                    NamaBiaya = cursor.getString(cursor.getColumnIndexOrThrow("NamaBiaya")),
                                    Uraian = cursor.getString(cursor.getColumnIndexOrThrow("Uraian"));
                            double Total = cursor.getDouble(cursor.getColumnIndexOrThrow("Total"));
                            String Catatan = cursor.getString(cursor.getColumnIndexOrThrow("Catatan")),
                                    IDExim = cursor.getString(cursor.getColumnIndexOrThrow("IDExim")),
                                    KodeCabang = cursor.getString(cursor.getColumnIndexOrThrow("KodeCabang")),
                                    Username = cursor.getString(cursor.getColumnIndexOrThrow("Username")),
                                    bUpload = cursor.getString(cursor.getColumnIndexOrThrow("bUpload")),
                                    TambahBiayaKodeCabang = cursor.getString(cursor.getColumnIndexOrThrow("TambahBiayaKodeCabang"));

                            // Column order here is the contract the import relies on. The header
                            // names are never checked beyond the first field. Total is written as
                            // a double, so 15000 becomes "15000.0", and import stores that text
                            // back. A NULL column is written as the text "null".
                            data += "PENGELUARAN"
                                    + "\t" + Tanggal
                                    + "\t" + Waktu
                                    + "\t" + NamaBiaya
                                    + "\t" + Uraian
                                    + "\t" + Total
                                    + "\t" + Catatan
                                    + "\t" + IDExim
                                    + "\t" + KodeCabang
                                    + "\t" + Username
                                    + "\t" + bUpload
                                    + "\t" + TambahBiayaKodeCabang
                                    + "\n";
                            publishProgress(idx);
                        } while (cursor.moveToNext());
                    }
                }
                cursor.close();
                dbhelper.close();

                // Slashes are removed from the dates so the file name contains no path separators.
                String fileData = getResources().getString(R.string.title_daftarbiaya)
                        + "_"+ Utils.indoDateToDBDate(pengeluaranDari).replace("/","")
                        + "_"+ getResources().getString(R.string.label_sd)
                        + "_"+ Utils.indoDateToDBDate(pengeluaranSampai).replace("/","")
                        + ".txt";
                Utils.saveTeks(EximData.this, "Export Data",
                        fileData,
                        data);

                // This must name the same folder and file name passed to saveTeks above, or the
                // share points at the wrong file.
                File file = new File(getExternalFilesDir(null), File.separator + "Export Data/"
                        + fileData);

                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);
                intent.setType("text/*");
                // The authority must match a FileProvider declared for package name +
                // ".fileprovider", otherwise getUriForFile throws.
                intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(
                        getApplicationContext(), getPackageName() + ".fileprovider", file
                ));
                startActivity(Intent.createChooser(intent, getResources().getString(R.string.share_using)));
            }
            return null;
        }

        @Override
        public void onProgressUpdate(Integer... progress){
            pDialog.setProgress(idx);
        }

        @Override
        public void onPostExecute(Integer integer) {
            pDialog.dismiss();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // With no matching rows the task returns without writing or sharing anything,
                    // and only the toast is shown.
                    if (jumrec > 0) {
                        lblProgressExportDaftarPengeluaran.setText(idx + "/" + jumrec);
                    } else {
                        Toast.makeText(EximData.this,
                                getResources().getString(R.string.exim_tidakadadata), Toast.LENGTH_LONG).show();
                    }
                    setEnable(true);
                }
            });
        }
    }

    /**
     * Writes every tbpelanggan row to an .xls sheet with columns for name, address and phone, then
     * shares the file.
     */
    class BackgroundExportExcelDaftarPelanggan extends CoroutinesAsyncTask<Integer, Integer, Integer> {
        private ProgressDialog pDialog;
        int jumrec = 0, idx = 0, row = 0;
        DBHelper dbhelper = null;
        SQLiteDatabase db = null;
        Cursor cursor = null;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            setEnable(false);
            pDialog = new ProgressDialog(EximData.this);
            pDialog.setMessage(getResources().getString(R.string.exim_exportexceldaftarpelanggan)+ "...");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            pDialog.show();
        }

        @Override
        public Integer doInBackground(Integer... params) {
            String daftarpelanggan=getResources().getString(R.string.title_daftarpelanggan);
            dbhelper = new DBHelper(EximData.this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
            db = dbhelper.getWritableDatabase();

            idx = 0;
            row = 0;
            jumrec = 0;
            cursor = db.rawQuery("SELECT COUNT(*) jumrec FROM tbpelanggan", null);
            if (cursor != null){
                if (cursor.moveToFirst()) {
                    jumrec = cursor.getInt(cursor.getColumnIndexOrThrow("jumrec"));
                }
            }
            cursor.close();
            pDialog.setMax(jumrec);
            if (jumrec > 0) {
                try {
                    // mkdir creates one level only, so the parent "Export Data" folder is created
                    // before "Excel".
                    File folder = new File(getExternalFilesDir(null), File.separator + "Export Data");
                    if (!folder.exists()) {
                        folder.mkdir();
                    }
                    folder = new File(getExternalFilesDir(null), File.separator + "Export Data/Excel");
                    if (!folder.exists()) {
                        folder.mkdir();
                    }
                    String outFileName=daftarpelanggan+ ".xls";
                    File file = new File(folder, outFileName);

                    WorkbookSettings ws = new WorkbookSettings();
                    // Workbook settings use an English locale regardless of the device locale.
                    ws.setLocale(new Locale(Locale.ENGLISH.getLanguage(), Locale.ENGLISH.getCountry()));
                    WritableWorkbook workbook = Workbook.createWorkbook(file, ws);

                    WritableSheet sheet = workbook.createSheet(getResources().getString(R.string.title_daftarpelanggan), 0);
                    String judul=getResources().getString(R.string.title_daftarpelanggan).toUpperCase();
                    sheet.addCell(new Label(0, 0, judul));
                    // Row 0 holds the title, row 1 stays blank and row 2 holds the headers. row is
                    // incremented before each write, so two customers land on rows 3 and 4.
                    row=2;

                    sheet.addCell(new Label(0, row, getResources().getString(R.string.hint_namapelanggan).toUpperCase()));
                    sheet.addCell(new Label(1, row, getResources().getString(R.string.hint_alamat).toUpperCase()));
                    sheet.addCell(new Label(2, row, getResources().getString(R.string.hint_telepon).toUpperCase()));

                    cursor = db.rawQuery("SELECT * FROM tbpelanggan ORDER BY Nama, Alamat", null);
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            do{
                                idx++;
                                row++;

                                new WritableCellFormat();
                                sheet.addCell(new Label(0, row,
                                        cursor.getString(cursor.getColumnIndexOrThrow("Nama"))));

                                sheet.addCell(new Label(1, row,
                                        cursor.getString(cursor.getColumnIndexOrThrow("Alamat"))));

                                sheet.addCell(new Label(2, row,
                                        cursor.getString(cursor.getColumnIndexOrThrow("Telepon"))));

                                publishProgress(idx);
                            } while (cursor.moveToNext());
                        }
                    }
                    cursor.close();

                    dbhelper.close();

                    // Cells reach the file only on write(), and close() must follow to finish it.
                    workbook.write();
                    workbook.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // This path must equal the file built from folder and outFileName above.
                File targetFile = new File(getExternalFilesDir(null), File.separator + "Export Data/Excel/"+daftarpelanggan+ ".xls");
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);
                intent.setType("xls/*");
                intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(
                        getApplicationContext(), getPackageName() + ".fileprovider", targetFile
                ));
                startActivity(Intent.createChooser(intent, getResources().getString(R.string.share_using)));
            }
            return null;
        }

        @Override
        public void onProgressUpdate(Integer... progress){
            pDialog.setProgress(idx);
        }

        @Override
        public void onPostExecute(Integer integer) {
            pDialog.dismiss();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (jumrec <= 0) {
                        Toast.makeText(EximData.this,
                                getResources().getString(R.string.exim_tidakadadata), Toast.LENGTH_LONG).show();
                    }
                    setEnable(true);
                }
            });
        }
    }

}

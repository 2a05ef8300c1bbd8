package com.dorvaza.enota;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;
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
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class EximData extends AppCompatActivity {
    TextView lblProgressExportDaftarPelanggan;
    TextView lblProgressImportDaftarPelanggan;

    String pemisahBaris = "<br/>\n";

    class BackgroundImportDaftarPelanggan extends CoroutinesAsyncTask<Integer, Integer, Integer> {
        private ProgressDialog pDialog;
        int jumrec = 0, idx = 0;
        boolean formatsalah = false;

        String tgl = "", wkt = "";
        String sTipe = "";
        DBHelper dbhelper = null;
        SQLiteDatabase db = null;
        Cursor cursor = null;
        ContentValues values = null;
        Intent data;

        BackgroundImportDaftarPelanggan(Intent idata) {
            this.data = idata;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            // Controls stay disabled until onPostExecute turns them back on.
            setEnable(false);
            lblProgressImportDaftarPelanggan.setText("");

            final Calendar cal = Calendar.getInstance();
            SimpleDateFormat simpletglformat = new SimpleDateFormat("yyyy-MM-dd");
            SimpleDateFormat simplewktformat = new SimpleDateFormat("HH:mm:ss");
            tgl = simpletglformat.format(cal.getTime());
            wkt = simplewktformat.format(cal.getTime());

            //TAMPILKAN PROGRESS DIALOG SEBELUM IMPORT
            pDialog = new ProgressDialog(EximData.this);
            pDialog.setMessage(getResources().getString(R.string.exim_importdaftarpelanggan)+"...");
            pDialog.setIndeterminate(false);
            // The dialog cannot be dismissed while the task runs.
            pDialog.setCancelable(false);
            pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            pDialog.show();
        }

        @Override
        public Integer doInBackground(Integer... params) {
            Uri uri = data.getData();

            StringBuffer sb = new StringBuffer();
            try {
                // A read error is swallowed, and sb keeps whatever was read so far. An empty file
                // gives too few pieces, so nothing is imported and no format message is shown.
                ParcelFileDescriptor parcelFileDescriptor = getContentResolver().openFileDescriptor(uri, "r");
                FileInputStream fis = new FileInputStream(parcelFileDescriptor.getFileDescriptor());

                BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
                String line = null;
                while ((line = reader.readLine()) != null) {
                    sb.append(line).append("\n");
                }
                fis.close();
            } catch (Exception e) {
            }
            // Each line starting with CUSTOMER and a tab begins a new piece, so a value holding a
            // line break stays inside its record. The header line has no line break before it and
            // stays as piece 0. For example, a header and two customer lines give three pieces.
            // Text that already holds the separator also splits there.
            String[] barisarray = sb.toString().replace("\nCUSTOMER\t", pemisahBaris+"CUSTOMER\t").split(pemisahBaris);
            // This value is only a gate: the header and two customers give 3 - 2 = 1. The real
            // count is taken below.
            jumrec = barisarray.length - 2; idx = 0;
            if (jumrec > 0) {

                //cek apakah benar file customer
                jumrec = 0;
                String identbaris = "";
                try {
                    identbaris = barisarray[0].split("\t")[0];
                } catch (Exception e) {
                }
                int mulaibacadidxke = 0;
                // The first tab field of piece 0 must be CUSTOMER, as in the header the export
                // writes. Any other file sets formatsalah and the database is not opened.
                if (identbaris.equals("CUSTOMER")) {
                    //cek terdapat berapa CUSTOMER
                    int idxce = 0;
                    for (String baris : barisarray) {
                        // Piece 0 is the header, so it is neither counted nor used as a start
                        // index. mulaibacadidxke becomes the index of the first record after it.
                        if (idxce > 0) {
                            String[] d = baris.trim().split("\t");
                            if (d[0].equals("CUSTOMER")) {
                                jumrec++;
                                if (mulaibacadidxke==0) mulaibacadidxke = idxce;
                            }
                        }
                        idxce++;
                    }
                }

                pDialog.setMax(jumrec);

                if (identbaris.equals("CUSTOMER")) {
                    //buka database
                    dbhelper = new DBHelper(EximData.this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
                    db = dbhelper.getWritableDatabase();

                    int curbrs = 0;
                    for (String baris : barisarray) {
                        if (curbrs >= mulaibacadidxke) {
                            sTipe = "";
                            // Trimming the whole piece first drops the trailing line break, so the
                            // last field has no newline.
                            String[] d = baris.trim().split("\t");
                            for (int i = 0; i < d.length; i++) {
                                d[i] = d[i].trim();
                            }
                            if (d[0].equals("CUSTOMER")) {
                                idx++;
                                // A missing address or phone becomes an empty string.
                                String cust_nama = d[1]; String cust_alamat="", cust_telepon="";
                                try {
                                    cust_alamat = d[2];
                                } catch (Exception e) { }
                                try {
                                    cust_telepon = d[3];
                                } catch (Exception e) { }

                                //cek dulu apakah sudah ada di db
                                values = new ContentValues();
                                values.put("Nama",cust_nama);
                                values.put("Alamat",cust_alamat);
                                values.put("Telepon",cust_telepon);
                                values.put("_extra_","");

                                // Nama plus Alamat is the match key. A matching row has its phone
                                // replaced and _extra_ cleared. If the file repeats a key, the
                                // last line wins.
                                cursor = db.rawQuery("SELECT * FROM tbpelanggan WHERE Nama=?" +
                                        "   AND Alamat=?", new String[]{cust_nama, cust_alamat});
                                if (cursor != null && cursor.moveToFirst()) {
                                    db.update("tbpelanggan", values, "Nama=? AND Alamat=?", new String[]{cust_nama, cust_alamat});
                                } else {
                                    // A row with an empty name is never inserted, but it still
                                    // counts in idx.
                                    if (!cust_nama.isEmpty()) {
                                        Log.e("Import_Pelanggan", cust_nama + " " + cust_alamat);
                                        db.insert("tbpelanggan", null, values);
                                    }
                                }
                                cursor.close();

                            }
                            // This runs for every piece from the start index, including pieces
                            // that are not records. In that case idx is unchanged.
                            publishProgress(idx);
                        }
                        curbrs++;
                    }
                    dbhelper.close();
                } else {
                    formatsalah = true;
                }
            }
            return jumrec;
        }

        @Override
        public void onProgressUpdate(Integer... progress) {
            // This reads the idx field rather than the published value, so it shows the latest
            // count.
            pDialog.setProgress(idx);
        }

        @Override
        public void onPostExecute(Integer value) {
            pDialog.dismiss();

            EximData.this.runOnUiThread(new Runnable() {
                public void run() {

                    if (formatsalah) {
                        Toast.makeText(EximData.this, getResources().getString(R.string.exim_formattekstidaksesuai), Toast.LENGTH_LONG).show();
                    } else {
                        // idx is the number of records handled, including skipped empty names.
                        // jumrec is the number of CUSTOMER pieces counted.
                        Snackbar.make(findViewById(android.R.id.content), getResources().getString(R.string.exim_importdaftarpelangganselesai) + " (" + idx + "/" + jumrec + ")", Snackbar.LENGTH_LONG).show();
                        lblProgressImportDaftarPelanggan.setText(idx + "/" + jumrec);
                    }
                    setEnable(true);
                }
            });
        }
    }// background import daftar pelanggan

    class BackgroundExportDaftarPelanggan extends CoroutinesAsyncTask<Integer, Integer, Integer> {
        private ProgressDialog pDialog;
        int jumrec = 0, idx = 0;

        DBHelper dbhelper = null;
        SQLiteDatabase db = null;
        Cursor cursor = null;

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            setEnable(false);
            lblProgressExportDaftarPelanggan.setText("");

            //TAMPILKAN PROGRESS DIALOG SEBELUM EXPORT
            pDialog = new ProgressDialog(EximData.this);
            pDialog.setMessage(getResources().getString(R.string.exim_exportdaftarpelanggan) + "...");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            pDialog.show();
        }

        @Override
        public Integer doInBackground(Integer... params) {

            String logcsv = "";
            // The import checks for this header row before it reads any data.
            logcsv += "CUSTOMER" + "\t" +
                    "Nama" + "\t" +
                    "Alamat" + "\t" +
                    "Telepon" + "\n";

            dbhelper = new DBHelper(EximData.this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
            db = dbhelper.getWritableDatabase();

            idx = 0;jumrec = 0;
            // The count sets the dialog maximum and skips the file and the share when there are no
            // rows.
            cursor = db.rawQuery("SELECT COUNT(*) jumrec FROM tbpelanggan", null);
            if (cursor != null && cursor.moveToFirst()) {
                jumrec = cursor.getInt(cursor.getColumnIndexOrThrow("jumrec"));
            }
            cursor.close();

            pDialog.setMax(jumrec);
            if (jumrec > 0) { //ADA PELANGGAN
                // Rows are sorted by the same two columns that the import uses as its key.
                cursor = db.rawQuery("SELECT * FROM tbpelanggan ORDER BY Nama, Alamat", null);
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        idx++;
                        String Nama = cursor.getString(cursor.getColumnIndexOrThrow("Nama"));
                        String Alamat = cursor.getString(cursor.getColumnIndexOrThrow("Alamat"));
                        String Telepon = cursor.getString(cursor.getColumnIndexOrThrow("Telepon"));
                        logcsv += "CUSTOMER" + "\t" +
                                Nama + "\t" +
                                Alamat + "\t" +
                                Telepon + "\n";

                        publishProgress(idx);
                    } while (cursor.moveToNext());
                }
                cursor.close();

                dbhelper.close();

                //SIMPAN TEKS FILE
                String fname = getResources().getString(R.string.title_daftarpelanggan) + ".txt";
                Utils.saveTeks(EximData.this, "Export Data", fname, logcsv);

                //SHARE
                File path = getExternalFilesDir(null);
                // The path is built from the same folder and file name passed to saveTeks above.
                File txtfile = new File(path, File.separator + "Export Data/" + fname);

                Intent share = new Intent();
                share.setAction(Intent.ACTION_SEND);
                share.setType("text/*");
                // getUriForFile throws if no FileProvider with this authority covers the file.
                share.putExtra(Intent.EXTRA_STREAM, FileProvider.
                        getUriForFile(getApplicationContext(),
                                getPackageName() + ".fileprovider", txtfile));
                startActivity(Intent.createChooser(share, getResources().getString(R.string.share_using)));

            } //ADA PELANGGAN

            // The result is not used, because onPostExecute reads jumrec and idx directly.
            return null;
        }

        @Override
        public void onProgressUpdate(Integer... progress) {
            pDialog.setProgress(idx);
        }

        @Override
        public void onPostExecute(Integer value) {
            pDialog.dismiss();

            EximData.this.runOnUiThread(new Runnable() {
                public void run() {
                    // jumrec is zero both for an empty table and when the count query returns no
                    // row.
                    if (jumrec > 0) {
                        lblProgressExportDaftarPelanggan.setText(idx + "/" + jumrec);
                    } else {
                        Toast.makeText(EximData.this, getResources().getString(R.string.exim_tidakadadata), Toast.LENGTH_LONG).show();
                    }

                    setEnable(true);
                }
            });
        }
    }// background export pelanggan

}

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

import com.dorvaza.enota.mod.CoroutinesAsyncTask;
import com.dorvaza.enota.mod.DBHelper;
import com.dorvaza.enota.mod.GlobalVars;
import com.dorvaza.enota.mod.Utils;
import com.dorvaza.enota.notification.NotificationConfig;
import com.google.android.material.snackbar.Snackbar;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Activity that hosts the background import of the item list (daftar barang) from a tab-separated
 * text file.
 */
public class EximData extends AppCompatActivity {

    TextView lblProgressImportDaftarBarang;

    /**
     * Record separator. It is inserted in front of every line that starts with ITEM, GROSIR,
     * VARIAN or KOREKSI, so each record is one chunk after the split. A literal "<br/>" followed
     * by a line break inside the file also splits there.
     */
    String pemisahBaris = "<br/>\n";

    /**
     * Reads the file at the Uri carried by the Intent and writes ITEM, GROSIR, VARIAN and KOREKSI
     * rows into the database. It returns the number of ITEM rows counted after the header.
     */
    class BackgroundImportDaftarBarang extends CoroutinesAsyncTask<Integer, Integer, Integer> {
        int jumrec = 0, idx = 0;
        boolean formatsalah = false;
        String tgl = "", wkt = "";
        String sTipe = "";

        private ProgressDialog pDialog;
        Intent data;
        DBHelper dbhelper = null;
        SQLiteDatabase db = null;
        Cursor cursor = null;
        ContentValues values = null;

        BackgroundImportDaftarBarang(Intent data) {
            this.data = data;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // The controls stay disabled until onPostExecute turns them back on.
            setEnable(false);
            lblProgressImportDaftarBarang.setText("");
            // The date and time are taken once here, so every "~ax" correction from one import
            // gets the same timestamp.
            final Calendar c = Calendar.getInstance();
            SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd");
            SimpleDateFormat timeformat = new SimpleDateFormat("HH:mm:ss");
            tgl = dateformat.format(c.getTime());
            wkt = timeformat.format(c.getTime());

            pDialog = new ProgressDialog(EximData.this);
            pDialog.setMessage(getResources().getString(R.string.exim_importdaftarbarang) + "...");
            pDialog.setIndeterminate(false);
            // The dialog cannot be dismissed, so the user waits until the import finishes.
            pDialog.setCancelable(false);
            pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            pDialog.show();
        }

        @Override
        public Integer doInBackground(Integer... params) {
            FileInputStream instream;
            Uri uri = data.getData();
            String terbagi[] = null;
            StringBuffer buffer = new StringBuffer();
            try {
                instream = new FileInputStream(
                        getContentResolver().openFileDescriptor(uri, "r").getFileDescriptor()
                );
                BufferedReader reader = new BufferedReader(new InputStreamReader(instream));
                String line;
                while ((line = reader.readLine()) != null) {
                    // Each line keeps its trailing newline. The keyword replacement below only
                    // matches a keyword that comes right after a newline, meaning at the start of
                    // a line.
                    buffer.append(line);
                    buffer.append("\n");
                }
                // A read or open error is ignored, and whatever was read so far is parsed. An
                // empty buffer splits into one empty chunk, so jumrec ends at -1 and nothing is
                // imported.
                instream.close();
            } catch (Exception e) {
            }

            // The first line has no newline before it, so it stays in terbagi[0] and acts as the
            // header.
            String dataImport = buffer.toString().replace("\nITEM\t","" + pemisahBaris + "ITEM\t").replace("\nGROSIR\t","" + pemisahBaris + "GROSIR\t").replace("\nVARIAN\t","" + pemisahBaris + "VARIAN\t").replace("\nKOREKSI\t","" + pemisahBaris + "KOREKSI\t");
            terbagi = dataImport.split(pemisahBaris);
            // This is only a gate. Fewer than three chunks (the header plus at least two records)
            // means nothing is imported and formatsalah stays false. When the gate passes, jumrec
            // is reset and recounted below.
            jumrec = terbagi.length - 2;
            idx = 0;
            String judul = "";
            if (jumrec > 0) {
                jumrec = 0;
                int awalItem = 0;
                int loop = 0;

                try {
                    // The header's first tab field decides the format. Only "ITEM" is accepted.
                    judul = terbagi[0].split("\t")[0];
                } catch (Exception e) {
                }

                // Count the ITEM rows and remember where the first one after the header starts
                if (judul.equals("ITEM")) {
                    for (String baris : terbagi) {
                        if (loop > 0) {
                            // trim() removes the newline kept at the end of each chunk.
                            if (baris.trim().split("\t")[0].equals("ITEM")) {
                                jumrec = jumrec + 1;
                                if (awalItem == 0) {
                                    // If no ITEM row follows the header, awalItem stays 0 and the
                                    // import loop below starts at the header row itself.
                                    awalItem = loop;
                                }
                            }
                        }

                        loop++;
                    }
                }

                // The progress maximum counts only ITEM rows, because idx only advances on ITEM
                // rows.
                pDialog.setMax(jumrec);

                if (judul.equals("ITEM")) {
                    loop = 0;
                    dbhelper = new DBHelper(EximData.this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
                    db = dbhelper.getWritableDatabase();
                    // These hold the name and unit of the most recent ITEM row. Every GROSIR,
                    // VARIAN and KOREKSI row is attached to them, so child rows must come after
                    // their ITEM row.
                    String namaBarang = "", satuan = "";
                    for (String baris : terbagi) {
                        if (loop >= awalItem) {
                            sTipe = "";
                            String kolom[] = baris.trim().split("\t");
                            for (int i= 0; i < kolom.length; i++) {
                                kolom[i] = kolom[i].trim();
                            }

                            if (kolom[0].equals("ITEM")) {
                                idx = idx + 1;
                                // Columns 1 to 10 are read without a bounds check, so an ITEM row
                                // needs at least 11 tab fields.
                                namaBarang = kolom[1];
                                String barcode = kolom[2];
                                satuan = kolom[3];
                                String hargaSatuan = kolom[4];
                                String diskon = kolom[5];
                                String stok = kolom[6];
                                String pemasok = kolom[7];
                                String tanggalStok = kolom[8];
                                String waktuStok = kolom[9];
                                String modal = kolom[10];
                                String tipe = "";
                                try {
                                    // Column 11 is optional. If it is missing, or holds anything
                                    // other than "JAS" or "NON", it becomes "BRG". sTipe is set to
                                    // "BRG" only in that case and stays empty for JAS and NON.
                                    tipe = kolom[11];
                                    if (! ((tipe.equals("JAS")) || (tipe.equals("NON")))) {
                                        sTipe = "BRG";
                                        tipe = "BRG";
                                    }
                                } catch(Exception e) {
                                    sTipe = "BRG";
                                    tipe = "BRG";
                                }
                                String _mp_ = "";
                                try {
                                    // Column 12 is optional and defaults to an empty string.
                                    _mp_ = kolom[12];
                                } catch(Exception e) {
                                    _mp_ = "";
                                }

                                values = new ContentValues();
                                values.put("NamaBarang", namaBarang);
                                values.put("Barcode", barcode);
                                values.put("Satuan", satuan);
                                values.put("HargaSatuan", hargaSatuan);
                                values.put("Diskon", diskon);
                                values.put("Stok", stok);
                                values.put("Pemasok", pemasok);
                                values.put("TanggalStok", tanggalStok);
                                values.put("WaktuStok", waktuStok);
                                values.put("Modal", modal);
                                values.put("Tipe", tipe);
                                values.put("_mp_", _mp_);

                                // This lookup decides between updating an existing item and
                                // inserting a new one. The key is the pair NamaBarang plus Satuan.
                                cursor = db.rawQuery("SELECT * FROM tbbarang WHERE NamaBarang='" + Utils.valid(namaBarang) + "'" + "   AND Satuan='" + Utils.valid(satuan) + "'",null);
                                if((cursor!=null) && (cursor.moveToFirst())){
                                    db.update("tbbarang", values, "NamaBarang=? AND Satuan=?", new String[] {namaBarang, satuan});
                                    // The existing variants, wholesale prices and stock
                                    // corrections are deleted before the child rows that follow
                                    // are inserted. Without this, re-importing the same item would
                                    // add duplicates instead of replacing them.
                                    db.delete("tbbarangvarian", "NamaBarang=? AND Satuan=?", new String[] {namaBarang, satuan});
                                    db.delete("tbhargagrosir", "NamaBarang=? AND Satuan=?", new String[] {namaBarang, satuan});
                                    db.delete("tbkoreksistok", "NamaBarang=? AND Satuan=?", new String[] {namaBarang, satuan});
                                    if (sTipe.isEmpty() || sTipe.equals("BRG")) {
                                        ContentValues values = new ContentValues();
                                        values.put("Tanggal", tgl);
                                        values.put("Waktu", wkt);
                                        // "~ax" marks a correction for an item that already
                                        // existed. It is stamped with the import time, unlike
                                        // "~nx" below, which takes the row's own stock date and
                                        // time.
                                        values.put("Keterangan", "~ax");
                                        values.put("PrevNamaBarang", "");
                                        values.put("PrevSatuan", "");
                                        values.put("NamaBarang", namaBarang);
                                        values.put("Barcode", barcode);
                                        values.put("Satuan", satuan);
                                        values.put("HargaSatuan", hargaSatuan);
                                        values.put("Diskon", diskon);
                                        values.put("Stok", stok);
                                        values.put("Koreksi", 1);
                                        values.put("Pemasok", pemasok);
                                        values.put("Modal", modal);
                                        // This stores sTipe rather than tipe: "BRG" when column 11
                                        // was defaulted, otherwise empty.
                                        values.put("Tipe", sTipe);
                                        // The ID is built from Utils.getTglWktEXIM(), then idx
                                        // padded to four digits, then the md5 of a random number
                                        // plus the Firebase id with its first four characters
                                        // dropped. For example, idx 7 gives "0007". Values above
                                        // 9999 give more digits.
                                        values.put("IDExim", Utils.getTglWktEXIM() + String.format("%04d", idx) + Utils.md5(Utils.AngkaAcak(999999) + NotificationConfig.FirebaseId).substring(4));
                                        values.put("KodeCabang", GlobalVars.SETTING_KODECABANG);
                                        values.put("Username", GlobalVars.SETTING_USERNAME);
                                        values.put("bUpload", 2);
                                        values.put("_mp_", _mp_);

                                        db.insert("tbkoreksistok", null, values);
                                    }
                                } else {
                                    // A row with an empty item name is skipped when inserting, but
                                    // it still counts toward idx and the progress.
                                    if (! namaBarang.isEmpty()) {
                                        db.insert("tbbarang", null, values);
                                        if (sTipe.isEmpty() || sTipe.equals("BRG")) {
                                            ContentValues values = new ContentValues();
                                            values.put("Tanggal", tanggalStok);
                                            values.put("Waktu", waktuStok);
                                            values.put("Keterangan", "~nx");
                                            values.put("PrevNamaBarang", "");
                                            values.put("PrevSatuan", "");
                                            values.put("NamaBarang", namaBarang);
                                            values.put("Barcode", barcode);
                                            values.put("Satuan", satuan);
                                            values.put("HargaSatuan", hargaSatuan);
                                            values.put("Diskon", diskon);
                                            values.put("Stok", stok);
                                            values.put("Koreksi", 1);
                                            values.put("Pemasok", pemasok);
                                            values.put("Modal", modal);
                                            values.put("Tipe", sTipe);
                                            values.put("IDExim", Utils.getTglWktEXIM() + String.format("%04d", idx) + Utils.md5(Utils.AngkaAcak(999999) + NotificationConfig.FirebaseId).substring(4));
                                            values.put("KodeCabang", GlobalVars.SETTING_KODECABANG);
                                            values.put("Username", GlobalVars.SETTING_USERNAME);
                                            values.put("bUpload", 2);
                                            values.put("_mp_", _mp_);

                                            db.insert("tbkoreksistok", null, values);
                                        }
                                    }
                                }

                                // The lookup cursor is closed once per ITEM row, after both
                                // branches.
                                cursor.close();
                            }  else if (kolom[0].equals("GROSIR")) {
                                // A GROSIR row needs at least five fields. It is stored under the
                                // current item's name and unit, with an empty discount.
                                String konversiSatuan = kolom[1];
                                String qtyMin = kolom[2];
                                String qtyMax = kolom[3];
                                String hargaSatuan = kolom[4];

                                values = new ContentValues();
                                values.put("NamaBarang", namaBarang);
                                values.put("Satuan", satuan);
                                values.put("KonversiSatuan", konversiSatuan);
                                values.put("QtyMin", qtyMin);
                                values.put("QtyMax", qtyMax);
                                values.put("HargaSatuan", hargaSatuan);
                                values.put("Diskon", "");

                                db.insert("tbhargagrosir", null, values);
                            } else if (kolom[0].equals("VARIAN")) {
                                // A VARIAN row needs at least eight fields. It is also stored
                                // under the current item's name and unit.
                                String urutVar = kolom[1];
                                String varian1 = kolom[2];
                                String varian2 = kolom[3];
                                String hargaSatuan = kolom[4];
                                String kodeCabang = kolom[5];
                                String stok = kolom[6];
                                String koreksi = kolom[7];

                                values = new ContentValues();
                                values.put("NamaBarang", namaBarang);
                                values.put("Satuan", satuan);
                                values.put("_urutvar", urutVar);
                                values.put("Varian1", varian1);
                                values.put("Varian2", varian2);
                                values.put("HargaSatuan", hargaSatuan);
                                values.put("Diskon", "");
                                values.put("KodeCabang", kodeCabang);
                                values.put("Stok", stok);
                                values.put("Koreksi", koreksi);

                                db.insert("tbbarangvarian", null, values);
                            } else if (kolom[0].equals("KOREKSI")) {
                                // A KOREKSI row needs at least 20 fields. Field 20 is optional.
                                String tanggal = kolom[1];
                                String waktu = kolom[2];
                                String keterangan = kolom[3];
                                String prevNamaBarang = kolom[4];
                                String prevSatuan = kolom[5];
                                String namaBarangKoreksi = kolom[6];
                                String barcode = kolom[7];
                                String satuanKoreksi = kolom[8];
                                String hargaSatuan = kolom[9];
                                String diskon = kolom[10];
                                String stok = kolom[11];
                                String koreksi = kolom[12];
                                String pemasok = kolom[13];
                                String modal = kolom[14];
                                String tipe = kolom[15];
                                String idExim = kolom[16];
                                String kodeCabang = kolom[17];
                                String username = kolom[18];
                                String bUpload = kolom[19];
                                String _mp_ = "";
                                try {
                                    _mp_ = kolom[20];
                                } catch(Exception e) {
                                    _mp_ = "";
                                }

                                values = new ContentValues();
                                values.put("Tanggal", tanggal);
                                values.put("Waktu", waktu);
                                values.put("Keterangan", keterangan);
                                values.put("PrevNamaBarang", prevNamaBarang);
                                values.put("PrevSatuan", prevSatuan);
                                values.put("NamaBarang", namaBarangKoreksi);
                                values.put("Barcode", barcode);
                                values.put("Satuan", satuanKoreksi);
                                values.put("HargaSatuan", hargaSatuan);
                                values.put("Diskon", diskon);
                                values.put("Stok", stok);
                                values.put("Koreksi", koreksi);
                                values.put("Pemasok", pemasok);
                                values.put("Modal", modal);
                                values.put("Tipe", tipe);
                                // The correction keeps its IDExim, branch, user and upload flag
                                // from the file as they are, unlike the generated "~ax" and "~nx"
                                // rows.
                                values.put("IDExim", idExim);
                                values.put("KodeCabang", kodeCabang);
                                values.put("Username", username);
                                values.put("bUpload", bUpload);
                                values.put("_mp_", _mp_);

                                db.insert("tbkoreksistok", null, values);

                                // The Tipe update goes to the current ITEM row's name and unit,
                                // not to the name and unit given in the correction row.
                                values = new ContentValues();
                                values.put("Tipe", tipe);
                                db.update("tbbarang", values, "NamaBarang=? AND Satuan=?", new String[] {namaBarang, satuan});
                            }

                            // Non-ITEM rows publish the same idx, so the bar only moves on ITEM
                            // rows. A row with an unknown first field is skipped, but it still
                            // publishes progress.
                            publishProgress(idx);
                        }
                        loop++;
                    }

                    dbhelper.close();
                } else {
                    formatsalah = true;
                }
            }

            return jumrec;
        }

        @Override
        public void onProgressUpdate(Integer... progress) { pDialog.setProgress(idx); }

        @Override
        public void onPostExecute(Integer result) {
            pDialog.dismiss();

            EximData.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // formatsalah is set only when the header's first field is not "ITEM".
                    if (formatsalah) {
                        Toast.makeText(EximData.this, getResources().getString(R.string.exim_formattekstidaksesuai), Toast.LENGTH_LONG).show();
                    } else {
                        // This shows the number of ITEM rows processed out of the number counted.
                        // Both can be zero or negative when the gate above was not passed.
                        Snackbar.make(findViewById(android.R.id.content), getResources().getString(R.string.exim_importdaftarbarangselesai) + " (" + idx + "/" + jumrec + ")",
                                Snackbar.LENGTH_LONG).show();

                        lblProgressImportDaftarBarang.setText(idx + "/" + jumrec);
                    }

                    setEnable(true);
                }
            });
        }
    }

}

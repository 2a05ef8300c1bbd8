package com.dorvaza.enota;
import android.app.ProgressDialog;
import android.content.ContentValues;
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

public class EximData extends AppCompatActivity {

    TextView txtBeliDari, txtBeliSampai;

    TextView lblProgressExportDaftarBeli;

    /**
     * Exports the purchase list, with its payments, items and variants, to a text file
     * and then offers the file for sharing.
     */
    class BackgroundExportDaftarBeli extends CoroutinesAsyncTask<Integer, Integer, Integer> {
        private ProgressDialog pDialog;
        /**
         * Number of purchases in range, taken from the count query. It also decides between the
         * result label and the no-data toast.
         */
        int jumrec = 0;
        /**
         * Purchases written so far. This drives the progress bar and the final label.
         */
        int idx = 0;
        /**
         * Both dates are read once, when the task is constructed, so later edits to the fields do
         * not affect an export already started.
         */
        String beliDari = txtBeliDari.getText().toString();
        String beliSampai = txtBeliSampai.getText().toString();
        DBHelper dbhelper = null;
        SQLiteDatabase db = null;
        Cursor cursor = null;
        Cursor cursorbayar = null;
        Cursor cursoritem = null;
        Cursor cursorvarian = null;
        ContentValues values = null;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // Controls stay disabled until onPostExecute calls setEnable(true), so a second export
            // cannot start while this one runs.
            setEnable(false);
            lblProgressExportDaftarBeli.setText("");
            pDialog = new ProgressDialog(EximData.this);
            pDialog.setMessage(getResources().getString(R.string.exim_exportdaftarbeli) + "...");
            pDialog.setIndeterminate(false);
            // The dialog cannot be dismissed, so it stays up until onPostExecute closes it.
            pDialog.setCancelable(false);
            pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            pDialog.show();
        }

        @Override
        public Integer doInBackground(Integer... args) {
            String text = "";

            // Header block with one line per record type, naming its columns. The data rows below
            // must keep exactly this column order, even where a label differs from the database
            // column it holds.
            text += "PEMBELIAN\tTanggal\tWaktu\tNama\tbDiskon\tbPajak\tbInclusive\tbPajak2\tbOngkir\tbLainLain\tLabelLainLain\tDiskon\tPajakPersen\tPajak2Persen\tSubTotal\t" +
                    "DiskonRp\tPajakRp\tPajak2Rp\tOngkir\tLainLain\tTotal\tBayar\tCatatan\t" +
                    "ID\tKodeCabang\tUsername\tbUpload\tToCabang\tCetak\n";
            text += "BAYAR\tBayar\tTanggal\tCatatan\tKembali\tid_ol\n";
            text += "ITEM\tUrutan Item\tNama Barang\tQty\tSatuan\tHarga Satuan\tDiskon\tJumlah Harga\tJumlah NET\tCatatan Item\t" +
                    "QtyK\tSatuanK\n";
            text += "VARIAN\tUrutan Item\t_urutvar\tVarian1\tVarian2\tQty\n";

            dbhelper = new DBHelper(EximData.this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
            db = dbhelper.getWritableDatabase();
            // Both counters are reset here, before counting, so the label and progress start from
            // zero.
            idx = 0;
            jumrec = 0;
            // Counts the purchases in the inclusive date range to size the progress bar. The range
            // is compared as text, so the converted date must have the same form as the stored
            // Tanggal.
            cursor = db.rawQuery("SELECT COUNT(*) jumrec FROM tbbeli WHERE Tanggal>=?   AND Tanggal<=?",
                    new String[]{Utils.indoDateToDBDate(beliDari).replace("/", "-"), Utils.indoDateToDBDate(beliSampai).replace("/", "-")});
            if (cursor != null)   {
                if (cursor.moveToFirst()) {
                    jumrec = cursor.getInt(cursor.getColumnIndexOrThrow("jumrec"));
                }
            }
            cursor.close();

            // The maximum is set before any progress is published, so each step is measured
            // against the full count.
            pDialog.setMax(jumrec);

            // With no rows in range, no file is written and nothing is shared. onPostExecute shows
            // the no-data toast instead.
            if (jumrec > 0) {
                cursor = db.rawQuery("SELECT * FROM tbbeli WHERE Tanggal>=?   AND Tanggal<=? ORDER BY Tanggal, Waktu",
                        new String[]{Utils.indoDateToDBDate(beliDari).replace("/", "-"), Utils.indoDateToDBDate(beliSampai).replace("/", "-")});
                if (cursor != null)   {
                    if (cursor.moveToFirst()) {
                        do {
                            idx++;
                            String Tanggal = cursor.getString(cursor.getColumnIndexOrThrow("Tanggal"));
                            String Waktu = cursor.getString(cursor.getColumnIndexOrThrow("Waktu"));
                            String Nama = cursor.getString(cursor.getColumnIndexOrThrow("Nama"));
                            int bDiskon = cursor.getInt(cursor.getColumnIndexOrThrow("bDiskon"));
                            int bPajak = cursor.getInt(cursor.getColumnIndexOrThrow("bPajak"));
                            int bInclusive = cursor.getInt(cursor.getColumnIndexOrThrow("bInclusive"));

                            int bPajak2 = cursor.getInt(cursor.getColumnIndexOrThrow("bPajak2"));
                            int bOngkir = cursor.getInt(cursor.getColumnIndexOrThrow("bOngkir"));
                            int bLainLain = cursor.getInt(cursor.getColumnIndexOrThrow("bLainLain"));
                            String LabelLainLain = cursor.getString(cursor.getColumnIndexOrThrow("LabelLainLain"));

                            String Diskon = cursor.getString(cursor.getColumnIndexOrThrow("Diskon"));
                            String PajakPersen = cursor.getString(cursor.getColumnIndexOrThrow("PajakPersen"));
                            String Pajak2Persen = cursor.getString(cursor.getColumnIndexOrThrow("Pajak2Persen"));

                            double SubTotal = cursor.getDouble(cursor.getColumnIndexOrThrow("SubTotal"));
                            double DiskonRp = cursor.getDouble(cursor.getColumnIndexOrThrow("DiskonRp"));

                            double PajakRp = cursor.getDouble(cursor.getColumnIndexOrThrow("PajakRp"));
                            double Pajak2Rp = cursor.getDouble(cursor.getColumnIndexOrThrow("Pajak2Rp"));

                            double Ongkir = cursor.getDouble(cursor.getColumnIndexOrThrow("Ongkir"));
                            double LainLain = cursor.getDouble(cursor.getColumnIndexOrThrow("LainLain"));
                            double Total = cursor.getDouble(cursor.getColumnIndexOrThrow("Total"));
                            double Bayar = cursor.getDouble(cursor.getColumnIndexOrThrow("Bayar"));
                            String Catatan = cursor.getString(cursor.getColumnIndexOrThrow("Catatan"));

                            String IDExim = cursor.getString(cursor.getColumnIndexOrThrow("IDExim"));
                            String KodeCabang = cursor.getString(cursor.getColumnIndexOrThrow("KodeCabang"));
                            String Username = cursor.getString(cursor.getColumnIndexOrThrow("Username"));
                            String bUpload = cursor.getString(cursor.getColumnIndexOrThrow("bUpload"));
                            String TambahStokKodeCabang = cursor.getString(cursor.getColumnIndexOrThrow("TambahStokKodeCabang"));
                            int Cetak = cursor.getInt(cursor.getColumnIndexOrThrow("Cetak"));

                            // Child rows carry no purchase key. Each BAYAR and ITEM row belongs to
                            // the nearest PEMBELIAN row above it, and each VARIAN row to the
                            // nearest ITEM row above it, so this write order is part of the
                            // format. A null text column is written as the word null.
                            text += "PEMBELIAN\t" + Tanggal + "\t" + Waktu + "\t" + Nama + "\t" + bDiskon + "\t" + bPajak + "\t" + bInclusive + "\t" + bPajak2 + "\t" + bOngkir + "\t" + bLainLain + "\t" +
                                    LabelLainLain + "\t" + Diskon + "\t" + PajakPersen + "\t" + Pajak2Persen + "\t" + SubTotal + "\t" + DiskonRp + "\t" + PajakRp + "\t" + Pajak2Rp + "\t" + Ongkir + "\t" +
                                    LainLain + "\t" + Total + "\t" + Bayar + "\t" + Catatan + "\t" + IDExim + "\t" + KodeCabang + "\t" + Username + "\t" + bUpload + "\t" + TambahStokKodeCabang + "\t" + Cetak + "\n";

                            //bayar
                            cursorbayar = db.rawQuery("SELECT * FROM tbbelibayar WHERE _no='" + cursor.getString(cursor.getColumnIndexOrThrow("_no")) + "'", null);
                            if (cursorbayar != null)   {
                                if (cursorbayar.moveToFirst()) {
                                    do {
                                        double Bayarbayar = cursorbayar.getDouble(cursorbayar.getColumnIndexOrThrow("Bayar"));
                                        String Tanggalbayar = cursorbayar.getString(cursorbayar.getColumnIndexOrThrow("Tanggal"));
                                        double Catatanbayar = cursorbayar.getDouble(cursorbayar.getColumnIndexOrThrow("Catatan"));
                                        double Kembalibayar = cursorbayar.getDouble(cursorbayar.getColumnIndexOrThrow("Kembali"));
                                        String id_olbayar = cursorbayar.getString(cursorbayar.getColumnIndexOrThrow("_id"));

                                        text += "BAYAR\t" + Bayarbayar + "\t" + Tanggalbayar + "\t" + Catatanbayar + "\t" + Kembalibayar + "\t" + id_olbayar + "\n";
                                    } while (cursorbayar.moveToNext());
                                }
                            }
                            cursorbayar.close();
                            //item
                            cursoritem = db.rawQuery("SELECT * FROM tbbeliitem WHERE _no='" + cursor.getString(cursor.getColumnIndexOrThrow("_no")) + "' ORDER BY UrutanItem", null);
                            if (cursoritem != null)   {
                                if (cursoritem.moveToFirst()) {
                                    do {
                                        int UrutanItem = cursoritem.getInt(cursoritem.getColumnIndexOrThrow("UrutanItem"));
                                        String NamaBarang = cursoritem.getString(cursoritem.getColumnIndexOrThrow("NamaBarang"));
                                        double Qty = cursoritem.getDouble(cursoritem.getColumnIndexOrThrow("Qty"));
                                        String Satuan = cursoritem.getString(cursoritem.getColumnIndexOrThrow("Satuan"));
                                        double HargaSatuan = cursoritem.getDouble(cursoritem.getColumnIndexOrThrow("HargaSatuan"));
                                        String DiskonItem = cursoritem.getString(cursoritem.getColumnIndexOrThrow("Diskon"));
                                        double JumlahHarga = cursoritem.getDouble(cursoritem.getColumnIndexOrThrow("JumlahHarga"));
                                        double JumlahHargaNET = cursoritem.getDouble(cursoritem.getColumnIndexOrThrow("JumlahHargaNET"));
                                        String CatatanItem = cursoritem.getString(cursoritem.getColumnIndexOrThrow("CatatanItem"));
                                        String QtyK = cursoritem.getString(cursoritem.getColumnIndexOrThrow("QtyK"));
                                        String SatuanK = cursoritem.getString(cursoritem.getColumnIndexOrThrow("SatuanK"));

                                        text += "ITEM\t" + UrutanItem + "\t" + NamaBarang + "\t" + Qty + "\t" + Satuan + "\t" + HargaSatuan + "\t" + DiskonItem + "\t" + JumlahHarga + "\t" + JumlahHargaNET + "\t" +
                                                CatatanItem + "\t" + QtyK + "\t" + SatuanK + "\n";

                                        //varian
                                        cursorvarian = db.rawQuery("SELECT * FROM tbbeliitemvarian WHERE _no='" + cursoritem.getString(cursoritem.getColumnIndexOrThrow("_no")) + "'   AND UrutanItem='" + cursoritem.getString(cursoritem.getColumnIndexOrThrow("UrutanItem")) + "' ", null);
                                        if (cursorvarian != null)   {
                                            if (cursorvarian.moveToFirst()) {
                                                do {
                                                    int UrutanIteme = cursorvarian.getInt(cursorvarian.getColumnIndexOrThrow("UrutanItem"));
                                                    String _urutvare = cursorvarian.getString(cursorvarian.getColumnIndexOrThrow("_urutvar"));
                                                    String Varian1e = cursorvarian.getString(cursorvarian.getColumnIndexOrThrow("Varian1"));
                                                    String Varian2e = cursorvarian.getString(cursorvarian.getColumnIndexOrThrow("Varian2"));
                                                    double Qtye = cursorvarian.getDouble(cursorvarian.getColumnIndexOrThrow("Qty"));

                                                    text += "VARIAN\t" + UrutanIteme + "\t" + _urutvare + "\t" + Varian1e + "\t" + Varian2e + "\t" + Qtye + "\n";
                                                } while (cursorvarian.moveToNext());
                                            }
                                        }
                                        cursorvarian.close();
                                    } while (cursoritem.moveToNext());
                                }
                            }
                            cursoritem.close();

                            // Progress is reported once per purchase, after all of its payments,
                            // items and variants have been written.
                            publishProgress(idx);
                        } while (cursor.moveToNext());
                    }
                }
                cursor.close();
                dbhelper.close();

                // Slashes are stripped from the dates because a "/" inside the name would be
                // treated as a folder separator.
                String namafile = getResources().getString(R.string.title_daftarbeli) + "_" + Utils.indoDateToDBDate(beliDari).replace("/", "") + "_" +
                        getResources().getString(R.string.label_sd) + "_" + Utils.indoDateToDBDate(beliSampai).replace("/", "");
                //simpan file
                Utils.saveTeks(EximData.this, "Export Data", namafile + ".txt", text);

                //share
                File temp = new File(getExternalFilesDir(null), File.separator + "Export Data/" + namafile + ".txt");

                Intent share = new Intent();
                share.setAction(Intent.ACTION_SEND);
                share.setType("text/*");
                // The authority must match a FileProvider declared in the manifest, and that
                // provider's paths must cover this folder, or getUriForFile throws.
                share.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getApplicationContext(), getPackageName() + ".fileprovider", temp));
                startActivity(Intent.createChooser(share, getResources().getString(R.string.share_using)));
            }

            // The result is not used. onPostExecute relies on the jumrec and idx fields instead.
            return null;
        }

        @Override
        public void onProgressUpdate(Integer... args) {
            // Reads the shared counter rather than the published value. The bar shows the latest
            // count even if updates arrive late.
            pDialog.setProgress(idx);
        }

        @Override
        public void onPostExecute(Integer integer) {
            pDialog.dismiss();

            // The label update and the re-enabling of controls are posted to the UI thread.
            runOnUiThread(new Runnable() {
                public void run() {
                    // The label shows processed over counted. These can differ if rows change
                    // between the count query and the select.
                    if (jumrec > 0) {
                        lblProgressExportDaftarBeli.setText(idx + "/" + jumrec);
                    } else {
                        Toast.makeText(EximData.this, getResources().getString(R.string.exim_tidakadadata), Toast.LENGTH_LONG).show();
                    }
                    setEnable(true);
                }
            });
        }

    }
}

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

public class EximData extends AppCompatActivity {

    //widget
    TextView txtDari, txtSampai;
    TextView lblProgressExportDaftarNota;

    /**
     * Exports the notes dated between the two text fields to a tab-separated text file, then
     * offers it for sharing. The file has four line types: NOTA, BAYAR, ITEM and VARIAN.
     */
    class BackgroundExportDaftarNota extends CoroutinesAsyncTask<Integer, Integer, Integer> {

        int jumrec=0;
        int idx=0;
        /**
         * These initializers run when the task object is created, so the date range is fixed at
         * that point and later edits to the fields do not affect a running export.
         */
        String jualDari=txtDari.getText().toString();
        String jualSampai=txtSampai.getText().toString();
        DBHelper dbhelper = null;
        SQLiteDatabase db = null;
        Cursor cursor = null;
        Cursor cursorbayar = null;
        Cursor cursoritem = null;
        Cursor cursorvarian = null;
        private ProgressDialog pDialog;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // Controls stay disabled until onPostExecute calls setEnable(true), so a second export
            // cannot start while this one runs.
            setEnable(false);
            lblProgressExportDaftarNota.setText("");
            pDialog = new ProgressDialog(EximData.this);
            pDialog.setMessage(getResources().getString(
                    R.string.exim_exportdaftarnota) + "...");
            pDialog.setIndeterminate(false);
            // The dialog cannot be dismissed, so it stays up until onPostExecute closes it.
            pDialog.setCancelable(false);
            // The horizontal style is needed for setMax and setProgress to show a count of notes.
            pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            pDialog.show();
        }

        @Override
        public Integer doInBackground(Integer... params) {

            // These four header lines give the column order of each line type. The data lines
            // built below must keep the same order.
            String teks = "";
            teks = teks + "NOTA\tTanggal\tWaktu\tNama\tAlamat\tTelepon\t" +
                    "bDiskon\tbPajak\tbInclusive\tbPajak2\tbOngkir\tbLainLain\tLabelLainLain\t" +
                    "Diskon\tPajakPersen\tPajak2Persen\tSubTotal\tDiskonRp\tPajakRp\tPajak2Rp\t" +
                    "Ongkir\tLainLain\tTotal\tBayar\tCatatan\tCetak\tID\t" +
                    "NoNota\tKodeCabang\tUsername\tbUpload\tbPesanan\t_mp_\n";
            teks = teks + "BAYAR\tBayar\tTanggal\tCatatan\tKembali\tid_ol\n";
            teks = teks + "ITEM\tUrutan Item\tNama Barang\tQty\tSatuan\tHarga Satuan\t" +
                    "Diskon\tJumlah Harga\tJumlah NET\tCatatan Item\tQtyK\tSatuanK\n";
            teks = teks + "VARIAN\tUrutan Item\t_urutvar\tVarian1\tVarian2\tQty\n";


            dbhelper = new DBHelper(EximData.this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
            db = dbhelper.getWritableDatabase();
            idx=0;
            jumrec = 0;
            // This uses the same inclusive bounds as the main query below, so the count matches
            // the number of notes exported. Slashes in the converted dates become dashes before
            // the comparison.
            cursor = db.rawQuery("SELECT COUNT(*) jumrec FROM tbjual " +
                    "WHERE Tanggal>=?   AND Tanggal<=?",
                    new String[]{Utils.indoDateToDBDate(jualDari).replace("/", "-"),
                            Utils.indoDateToDBDate(jualSampai).replace("/", "-")});
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    jumrec = cursor.getInt(cursor.getColumnIndexOrThrow("jumrec"));
                }
            }
            cursor.close();
            // The maximum is the note count, so the bar is full after the last note.
            pDialog.setMax(jumrec);
            // With no matching notes, nothing is written or shared, and onPostExecute shows a
            // toast instead.
            if (jumrec>0) {

                // Notes come out in date and time order. Each NOTA line is followed by its own
                // BAYAR, ITEM and VARIAN lines, so child lines belong to the NOTA line above them.
                cursor = db.rawQuery("SELECT * FROM tbjual " +
                        "WHERE Tanggal>=?   AND Tanggal<=? ORDER BY Tanggal, Waktu",
                        new String[]{Utils.indoDateToDBDate(jualDari).replace("/", "-"),
                                Utils.indoDateToDBDate(jualSampai).replace("/", "-")});
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        do {
                            // idx counts the notes written so far and is the value shown as
                            // progress.
                            idx++;
                            String Tanggal = cursor.getString(cursor.getColumnIndexOrThrow("Tanggal"));
                            String Waktu = cursor.getString(cursor.getColumnIndexOrThrow("Waktu"));
                            String Nama = cursor.getString(cursor.getColumnIndexOrThrow("Nama"));
                            String Alamat = cursor.getString(cursor.getColumnIndexOrThrow("Alamat"));
                            String Telepon = cursor.getString(cursor.getColumnIndexOrThrow("Telepon"));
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
                            int Cetak = cursor.getInt(cursor.getColumnIndexOrThrow("Cetak"));
                            String IDExim = cursor.getString(cursor.getColumnIndexOrThrow("IDExim"));
                            String NoNota = cursor.getString(cursor.getColumnIndexOrThrow("NoNota"));
                            String KodeCabang = cursor.getString(cursor.getColumnIndexOrThrow("KodeCabang"));
                            String Username = cursor.getString(cursor.getColumnIndexOrThrow("Username"));
                            String bUpload = cursor.getString(cursor.getColumnIndexOrThrow("bUpload"));
                            String bPesanan = cursor.getString(cursor.getColumnIndexOrThrow("bPesanan"));
                            String _mp_ = cursor.getString(cursor.getColumnIndexOrThrow("_mp_"));
                            // Null strings are written as the text "null". Doubles use Java's
                            // default formatting: 15000 becomes "15000.0" and 15000000 becomes
                            // "1.5E7".
                            teks = teks + "NOTA\t" + Tanggal + "\t" + Waktu+ "\t" + Nama+ "\t" +
                                    Alamat+ "\t" + Telepon+ "\t" + bDiskon+ "\t" + bPajak+ "\t" +
                                    bInclusive+ "\t" + bPajak2+ "\t" + bOngkir+ "\t" + bLainLain+ "\t" +
                                    LabelLainLain+ "\t" + Diskon+ "\t" + PajakPersen+ "\t" +
                                    Pajak2Persen+ "\t" + SubTotal+ "\t" + DiskonRp+ "\t" + PajakRp+ "\t" +
                                    Pajak2Rp+ "\t" + Ongkir+ "\t" + LainLain+ "\t" + Total+ "\t" +
                                    Bayar+ "\t" + Catatan+ "\t" + Cetak+ "\t" + IDExim+ "\t" + NoNota+ "\t" +
                                    KodeCabang+ "\t" + Username+ "\t" + bUpload+ "\t" + bPesanan+ "\t" +
                                    _mp_+ "\n";


                            // Payments are matched to the current note by its _no.
                            cursorbayar = db.rawQuery(
                                    "SELECT * FROM tbjualbayar " +
                                            "WHERE _no='" + cursor.getString(cursor
                                            .getColumnIndexOrThrow("_no")) +
                                            "'", null);
                            if (cursorbayar != null) {
                                if (cursorbayar.moveToFirst()) {
                                    do {
                                        double Bayarx = cursorbayar.getDouble(cursorbayar
                                                .getColumnIndexOrThrow("Bayar"));
                                        String Tanggalx = cursorbayar.getString(cursorbayar
                                                .getColumnIndexOrThrow("Tanggal"));
                                        String Catatanx = cursorbayar.getString(cursorbayar
                                                .getColumnIndexOrThrow("Catatan"));
                                        String Kembalix = cursorbayar.getString(cursorbayar
                                                .getColumnIndexOrThrow("Kembali"));
                                        String _idx = cursorbayar.getString(cursorbayar
                                                .getColumnIndexOrThrow("_id"));
                                        // The last column here holds the payment row's _id.
                                        teks = teks + "BAYAR\t" + Bayarx+ "\t" + Tanggalx+ "\t" +
                                                Catatanx+ "\t" + Kembalix+ "\t" + _idx + "\n";
                                    } while (cursorbayar.moveToNext());
                                }
                            }
                            cursorbayar.close();

                            // Items are ordered by UrutanItem. Their variants are fetched inside
                            // this loop, so each item's VARIAN lines come right after its ITEM
                            // line.
                            cursoritem = db.rawQuery(
                                    "SELECT * FROM tbjualitem " +
                                            "WHERE _no='" + cursor.getString(cursor
                                            .getColumnIndexOrThrow("_no")) +
                                            "' ORDER BY UrutanItem", null);
                            if (cursoritem != null) {
                                if (cursoritem.moveToFirst()) {
                                    do {
                                        int UrutanItemi = cursoritem.getInt(cursoritem
                                                .getColumnIndexOrThrow("UrutanItem"));
                                        String NamaBarangi = cursoritem.getString(cursoritem
                                                .getColumnIndexOrThrow("NamaBarang"));
                                        double Qtyi = cursoritem.getDouble(cursoritem
                                                .getColumnIndexOrThrow("Qty"));
                                        String Satuani = cursoritem.getString(cursoritem
                                                .getColumnIndexOrThrow("Satuan"));
                                        double HargaSatuani = cursoritem.getDouble(cursoritem
                                                .getColumnIndexOrThrow("HargaSatuan"));
                                        String Diskoni = cursoritem.getString(cursoritem
                                                .getColumnIndexOrThrow("Diskon"));
                                        double JumlahHargai = cursoritem.getDouble(cursoritem
                                                .getColumnIndexOrThrow("JumlahHarga"));
                                        double JumlahHargaNETi = cursoritem.getDouble(cursoritem
                                                .getColumnIndexOrThrow("JumlahHargaNET"));
                                        String CatatanItemi = cursoritem.getString(cursoritem
                                                .getColumnIndexOrThrow("CatatanItem"));
                                        double QtyKi = cursoritem.getDouble(cursoritem
                                                .getColumnIndexOrThrow("QtyK"));
                                        String SatuanKi = cursoritem.getString(cursoritem
                                                .getColumnIndexOrThrow("SatuanK"));
                                        teks = teks + "ITEM\t" + UrutanItemi + "\t" + NamaBarangi +
                                                "\t" + Qtyi + "\t" + Satuani + "\t" + HargaSatuani +
                                                "\t" + Diskoni + "\t" + JumlahHargai + "\t" +
                                                JumlahHargaNETi + "\t" + CatatanItemi + "\t" + QtyKi +
                                                "\t" + SatuanKi + "\n";

                                        // Variants are matched on both _no and UrutanItem, so only
                                        // this item's variants are written.
                                        cursorvarian = db.rawQuery(
                                                "SELECT * FROM tbjualitemvarian " +
                                                        "WHERE _no='" + cursoritem.getString(cursoritem
                                                        .getColumnIndexOrThrow("_no")) +
                                                        "'   AND UrutanItem='" + cursoritem.getString(cursoritem
                                                        .getColumnIndexOrThrow("UrutanItem")) +
                                                        "' ", null);
                                        if (cursorvarian != null) {
                                            if (cursorvarian.moveToFirst()) {
                                                do {
                                                    int UrutanItemv = cursorvarian.getInt(cursorvarian
                                                            .getColumnIndexOrThrow("UrutanItem"));
                                                    String _urutvarv = cursorvarian.getString(cursorvarian
                                                            .getColumnIndexOrThrow("_urutvar"));
                                                    String Varian1v = cursorvarian.getString(cursorvarian
                                                            .getColumnIndexOrThrow("Varian1"));
                                                    String Varian2v = cursorvarian.getString(cursorvarian
                                                            .getColumnIndexOrThrow("Varian2"));
                                                    double Qtyv = cursorvarian.getDouble(cursorvarian
                                                            .getColumnIndexOrThrow("Qty"));
                                                    teks = teks + "VARIAN\t" + UrutanItemv + "\t" +
                                                            _urutvarv + "\t" + Varian1v + "\t" +
                                                            Varian2v + "\t" + Qtyv + "\n";
                                                } while (cursorvarian.moveToNext());
                                            }
                                        }
                                        cursorvarian.close();
                                    }
                                    while (cursoritem.moveToNext());
                                }
                            }
                            cursoritem.close();

                            // Progress advances once per note, after all of that note's child
                            // lines are written.
                            publishProgress(idx);
                        } while (cursor.moveToNext());
                    }
                }
                cursor.close();
                // The database is closed before the file is written. The text is fully built in
                // memory by this point.
                dbhelper.close();

                // The file name is made of the title, the start date without slashes, the label
                // and the end date without slashes.
                String namafile = getResources().getString(R.string.title_daftarnota) +
                        "_" + Utils.indoDateToDBDate(jualDari).replace("/", "") +
                        "_" + getResources().getString(R.string.label_sd) +
                        "_" + Utils.indoDateToDBDate(jualSampai).replace("/", "");
                Utils.saveTeks(EximData.this, "Export Data", namafile + ".txt", teks);
                // This must point to the same file saveTeks just wrote: the "Export Data" folder
                // and namafile plus ".txt".
                File filex = new File(getExternalFilesDir(null), File.separator + "Export Data/" + namafile + ".txt");
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);
                intent.setType("text/*");
                intent.putExtra(Intent.EXTRA_STREAM,
                        FileProvider.getUriForFile(getApplicationContext(), getPackageName() + ".fileprovider", filex));
                startActivity(Intent.createChooser(intent, getResources().getString(R.string.share_using)));
            }
            // The result is not used. onPostExecute works from the jumrec and idx fields instead.
            return null;
        }

        @Override
        public void onProgressUpdate(Integer... progress) {
            // This reads the idx field rather than the published value, so it always shows the
            // latest count.
            pDialog.setProgress(idx);
        }

        @Override
        public void onPostExecute(Integer result) {
            pDialog.dismiss();
            runOnUiThread(new Runnable() {
                public void run() {
                    //tampilkan informasi
                    if (jumrec>0) {
                        // This shows the notes written out of the total counted, for example
                        // "12/12".
                        lblProgressExportDaftarNota.setText(idx+"/"+jumrec);
                    }
                    else{
                        Toast.makeText(EximData.this,
                                getResources().getString(R.string.exim_tidakadadata),Toast.LENGTH_LONG).show();
                    }
                    setEnable(true);
                }
            });
        }
    }
}

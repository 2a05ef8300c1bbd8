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
    TextView lblProgressExportDaftarBarang;

    /**
     * Builds a tab-separated text export of tbbarang with its grosir, varian and koreksi rows,
     * saves it as Item.txt and offers it to other apps. The export runs off the UI thread behind a
     * progress dialog.
     */
    class BackgroundExportDaftarBarang extends CoroutinesAsyncTask<Integer, Integer, Integer> {
        private ProgressDialog pDialog;
        int jumrec=0,idx=0;
        boolean bExportGrosir = true;

        DBHelper dbhelper=null;
        SQLiteDatabase db=null;
        Cursor cursor=null,cursorgrosir=null,cursorvarian=null,cursorkoreksi=null;

        /**
         * ExportGrosir decides both whether the GROSIR header is written and whether grosir rows
         * are queried.
         */
        BackgroundExportDaftarBarang(boolean ExportGrosir) {
            super();
            this.bExportGrosir = ExportGrosir;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // Controls are disabled here so the export cannot be started again while it runs.
            // onPostExecute enables them again.
            setEnable(false);
            lblProgressExportDaftarBarang.setText("");
            pDialog = new ProgressDialog(EximData.this);
            pDialog.setMessage(getResources().getString(R.string.exim_exportdaftarbarang)+"...");
            pDialog.setIndeterminate(false);
            // The dialog cannot be dismissed by the user. It closes only in onPostExecute.
            pDialog.setCancelable(false);
            pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            pDialog.show();
        }

        @Override
        public Integer doInBackground(Integer... args) {
            String xname,xbarcode,xsatuan,xstokterakhir,xpemasok,xidexim,xbupload,xharga;
            double xhargasatuan=0d,xjumlah=0d,xlimitterendah=0d,xmodal=0d,xukurantipe=0d,xkoreksi=0d;

            // The whole export is held in memory as one String until it is saved.
            String tagihan="";
            // Header lines come first, one per record type. The GROSIR and VARIAN headers appear
            // only under the same conditions that write their rows. The KOREKSI header is always
            // written.
            tagihan += "ITEM\tNama Barang\tBarcode\tSatuan\tHarga Satuan\tDiskon\tStok\tPemasok\tTanggal\tWaktu\tModal\tTipe\t_mp_\n";
            if (bExportGrosir)
                tagihan += "GROSIR\tKonversi\tMin\tMax\tHarga\tDiskon\n";
            if (GlobalVars.SETTINGLAIN_FITURVARIAN) {
                tagihan += "VARIAN\t_urutvar\tVarian1\tVarian2\tHarga\tKodeCabang\tStok\n";
            }
            tagihan += "KOREKSI\tTanggal\tWaktu\tKeterangan\tPrevNamaBarang\tPrevSatuan\tNamaBarang\tBarcode\tSatuan\tHargaSatuan\tDiskon\tStok\tKoreksi\tPemasok\tModal\tTipe\tIDExim\tKodeCabang\tUsername\tbUpload\t_mp_\n";

            dbhelper = new DBHelper(EximData.this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
            db = dbhelper.getWritableDatabase();

            idx=0;
            jumrec=0;
            cursor = db.rawQuery("SELECT COUNT(*) jumrec FROM tbbarang", null);
            if (cursor != null && cursor.moveToFirst())
                jumrec = cursor.getInt(cursor.getColumnIndexOrThrow("jumrec"));
            cursor.close();

            // With zero rows the whole export block is skipped. No file is saved, nothing is
            // shared, and onPostExecute shows the no-data toast.
            pDialog.setMax(jumrec);
            if (jumrec > 0) {
                // Sorting by NamaBarang then Satuan fixes the order of ITEM blocks in the file.
                // Each child query matches on the same two columns.
                cursor = db.rawQuery("SELECT * FROM tbbarang ORDER BY NamaBarang, Satuan", null);
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        idx++;
                        xname=cursor.getString(cursor.getColumnIndexOrThrow("NamaBarang"));
                        xbarcode=cursor.getString(cursor.getColumnIndexOrThrow("Barcode"));
                        xsatuan=cursor.getString(cursor.getColumnIndexOrThrow("Satuan"));
                        xhargasatuan = cursor.getDouble(cursor.getColumnIndexOrThrow("HargaSatuan"));
                        // Diskon is read as a string and written exactly as stored, unlike the
                        // numeric columns.
                        xharga=cursor.getString(cursor.getColumnIndexOrThrow("Diskon"));
                        xjumlah = cursor.getDouble(cursor.getColumnIndexOrThrow("Stok"));
                        xpemasok=cursor.getString(cursor.getColumnIndexOrThrow("Pemasok"));
                        xstokterakhir=cursor.getString(cursor.getColumnIndexOrThrow("TanggalStok"));
                        xidexim=cursor.getString(cursor.getColumnIndexOrThrow("WaktuStok"));
                        xmodal = cursor.getDouble(cursor.getColumnIndexOrThrow("Modal"));
                        // Tipe is read as a double here, giving text such as "1.0". The KOREKSI
                        // line reads Tipe as a string and writes the stored text as is.
                        xukurantipe = cursor.getDouble(cursor.getColumnIndexOrThrow("Tipe"));
                        xbupload=cursor.getString(cursor.getColumnIndexOrThrow("_mp_"));

                        // Doubles are joined with Double.toString, so a price of 15000 is written
                        // as "15000.0". A null string column is written as the text "null".
                        tagihan += "ITEM"
                                +"\t"+xname
                                +"\t"+xbarcode
                                +"\t"+xsatuan
                                +"\t"+xhargasatuan
                                +"\t"+xharga
                                +"\t"+xjumlah
                                +"\t"+xpemasok
                                +"\t"+xstokterakhir
                                +"\t"+xidexim
                                +"\t"+xmodal
                                +"\t"+xukurantipe
                                +"\t"+xbupload+"\n";

                        // Harga grosir
                        if (bExportGrosir) {
                            // Rows of this table carry no item key in the export. Each GROSIR,
                            // VARIAN and KOREKSI line belongs to the ITEM line written just before
                            // it, so they must stay inside this loop, after that ITEM line.
                            cursorgrosir = db.rawQuery("SELECT * FROM tbhargagrosir WHERE NamaBarang='" + Utils.valid(cursor.getString(cursor.getColumnIndexOrThrow("NamaBarang"))) + "'   AND Satuan='" + Utils.valid(cursor.getString(cursor.getColumnIndexOrThrow("Satuan"))) + "'", null);
                            if (cursorgrosir != null && cursorgrosir.moveToFirst()) {
                                do {
                                    // The x-variables are reused for grosir fields. This is
                                    // harmless because the ITEM line using their earlier values
                                    // has already been appended.
                                    xname=cursorgrosir.getString(cursorgrosir.getColumnIndexOrThrow("KonversiSatuan"));
                                    xjumlah=cursorgrosir.getDouble(cursorgrosir.getColumnIndexOrThrow("QtyMin"));
                                    xlimitterendah=cursorgrosir.getDouble(cursorgrosir.getColumnIndexOrThrow("QtyMax"));
                                    xhargasatuan=cursorgrosir.getDouble(cursorgrosir.getColumnIndexOrThrow("HargaSatuan"));
                                    xharga=cursorgrosir.getString(cursorgrosir.getColumnIndexOrThrow("Diskon"));
                                    tagihan += "GROSIR"
                                            +"\t"+xname
                                            +"\t"+xjumlah
                                            +"\t"+xlimitterendah
                                            +"\t"+xhargasatuan
                                            +"\t"+xharga+"\n";
                                } while (cursorgrosir.moveToNext());
                            }
                            cursorgrosir.close();
                        }

                        // Harga Varian
                        if (GlobalVars.SETTINGLAIN_FITURVARIAN) {
                            String o="",v1="",k="",_uv="";
                            double jml=0;
                            cursorvarian = db.rawQuery("SELECT * FROM tbbarangvarian WHERE NamaBarang='" + Utils.valid(cursor.getString(cursor.getColumnIndexOrThrow("NamaBarang"))) + "'   AND Satuan='" + Utils.valid(cursor.getString(cursor.getColumnIndexOrThrow("Satuan"))) + "'", null);
                            if (cursorvarian != null && cursorvarian.moveToFirst()) {
                                do {
                                    _uv=cursorvarian.getString(cursorvarian.getColumnIndexOrThrow("_urutvar"));
                                    o=cursorvarian.getString(cursorvarian.getColumnIndexOrThrow("Varian1"));
                                    v1=cursorvarian.getString(cursorvarian.getColumnIndexOrThrow("Varian2"));
                                    xhargasatuan=cursorvarian.getDouble(cursorvarian.getColumnIndexOrThrow("HargaSatuan"));
                                    k=cursorvarian.getString(cursorvarian.getColumnIndexOrThrow("KodeCabang"));
                                    jml=cursorvarian.getDouble(cursorvarian.getColumnIndexOrThrow("Stok"));
                                    xkoreksi=cursorvarian.getDouble(cursorvarian.getColumnIndexOrThrow("Koreksi"));
                                    tagihan += "VARIAN"
                                            +"\t"+_uv
                                            +"\t"+o
                                            +"\t"+v1
                                            +"\t"+xhargasatuan
                                            +"\t"+k
                                            +"\t"+jml
                                            +"\t"+xkoreksi
                                            +"\n";
                                } while (cursorvarian.moveToNext());
                            }
                            cursorvarian.close();
                        }

                        // Koreksi stok
                        cursorkoreksi = db.rawQuery("SELECT * FROM tbkoreksistok WHERE NamaBarang='" + Utils.valid(cursor.getString(cursor.getColumnIndexOrThrow("NamaBarang"))) + "'   AND Satuan='" + Utils.valid(cursor.getString(cursor.getColumnIndexOrThrow("Satuan"))) + "'", null);
                        if (cursorkoreksi != null && cursorkoreksi.moveToFirst()) {
                            do {
                                xname=cursorkoreksi.getString(cursorkoreksi.getColumnIndexOrThrow("Tanggal"));
                                xbarcode=cursorkoreksi.getString(cursorkoreksi.getColumnIndexOrThrow("Waktu"));
                                xsatuan=cursorkoreksi.getString(cursorkoreksi.getColumnIndexOrThrow("Keterangan"));
                                String pname = cursorkoreksi.getString(cursorkoreksi.getColumnIndexOrThrow("PrevNamaBarang"));
                                String psatuan = cursorkoreksi.getString(cursorkoreksi.getColumnIndexOrThrow("PrevSatuan"));
                                String kname = cursorkoreksi.getString(cursorkoreksi.getColumnIndexOrThrow("NamaBarang"));
                                String kbarcode = cursorkoreksi.getString(cursorkoreksi.getColumnIndexOrThrow("Barcode"));
                                String ksatuan = cursorkoreksi.getString(cursorkoreksi.getColumnIndexOrThrow("Satuan"));
                                xhargasatuan = cursorkoreksi.getDouble(cursorkoreksi.getColumnIndexOrThrow("HargaSatuan"));
                                xharga=cursorkoreksi.getString(cursorkoreksi.getColumnIndexOrThrow("Diskon"));
                                xjumlah = cursorkoreksi.getDouble(cursorkoreksi.getColumnIndexOrThrow("Stok"));
                                xlimitterendah = cursorkoreksi.getDouble(cursorkoreksi.getColumnIndexOrThrow("Koreksi"));
                                xpemasok=cursorkoreksi.getString(cursorkoreksi.getColumnIndexOrThrow("Pemasok"));
                                xmodal = cursorkoreksi.getDouble(cursorkoreksi.getColumnIndexOrThrow("Modal"));
                                String ktipe = cursorkoreksi.getString(cursorkoreksi.getColumnIndexOrThrow("Tipe"));
                                xidexim=cursorkoreksi.getString(cursorkoreksi.getColumnIndexOrThrow("IDExim"));
                                String kcabang = cursorkoreksi.getString(cursorkoreksi.getColumnIndexOrThrow("KodeCabang"));
                                String kusername = cursorkoreksi.getString(cursorkoreksi.getColumnIndexOrThrow("Username"));
                                // bUpload is read as an int, so it is written without a decimal
                                // part, e.g. "1".
                                int bupload=cursorkoreksi.getInt(cursorkoreksi.getColumnIndexOrThrow("bUpload"));
                                String kind=cursorkoreksi.getString(cursorkoreksi.getColumnIndexOrThrow("_mp_"));
                                tagihan += "KOREKSI"
                                        +"\t"+xname
                                        +"\t"+xbarcode
                                        +"\t"+xsatuan
                                        +"\t"+pname
                                        +"\t"+psatuan
                                        +"\t"+kname
                                        +"\t"+kbarcode
                                        +"\t"+ksatuan
                                        +"\t"+xhargasatuan
                                        +"\t"+xharga
                                        +"\t"+xjumlah
                                        +"\t"+xlimitterendah
                                        +"\t"+xpemasok
                                        +"\t"+xmodal
                                        +"\t"+ktipe
                                        +"\t"+xidexim
                                        +"\t"+kcabang
                                        +"\t"+kusername
                                        +"\t"+bupload
                                        +"\t"+kind
                                        +"\n";
                            } while (cursorkoreksi.moveToNext());
                        }
                        cursorkoreksi.close();

                        // This is called once per ITEM, after all its child rows, so progress
                        // counts items, not lines.
                        publishProgress(idx);
                    } while (cursor.moveToNext());
                }
                cursor.close();
                dbhelper.close();

                // save teks
                Utils.saveTeks(EximData.this, "Export Data", "Item.txt", tagihan);

                // export to other Apps...
                File newFile = new File(getExternalFilesDir(null), File.separator +
                        "Export Data" + "/Item.txt" );
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.setType("text/*");
                // The authority must match a FileProvider declared for this package. getUriForFile
                // throws IllegalArgumentException if the authority is unknown or the file lies
                // outside the provider's configured paths.
                shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(
                        getApplicationContext(), getPackageName() + ".fileprovider", newFile));
                startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.share_using)));
            } // if jumrec
            return null;
        }

        @Override
        public void onProgressUpdate(Integer... progress) {
            // This reads the field idx instead of the published value. Both hold the count of
            // items processed so far.
            pDialog.setProgress(idx);
        }

        @Override
        public void onPostExecute(Integer results) {
            pDialog.dismiss();
            runOnUiThread(new Runnable() {
                public void run() {
                    if (jumrec > 0) {
                        // This shows items processed over items counted, e.g. "120/120" when the
                        // loop ran through all rows.
                        lblProgressExportDaftarBarang.setText(idx+"/"+jumrec);
                    } else {
                        Toast.makeText(EximData.this, getResources().getString(R.string.exim_tidakadadata), Toast.LENGTH_LONG).show();
                    }
                    setEnable(true);
                } //public void run()
            }); //runOnUiThread
        } //public void onPostExecute
    }
}

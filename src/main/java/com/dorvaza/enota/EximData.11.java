package com.dorvaza.enota;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;

import com.dorvaza.enota.mod.CoroutinesAsyncTask;
import com.dorvaza.enota.mod.DBHelper;
import com.dorvaza.enota.mod.GlobalVars;
import com.dorvaza.enota.mod.Utils;
import com.google.android.material.snackbar.Snackbar;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;

public class EximData extends AppCompatActivity {
    TextView lblProgressImportDaftarNota;
    String pemisahBaris = "<br/>\n";

    class BackgroundImportDaftarNota extends CoroutinesAsyncTask<Integer, Integer, Integer> {
        private ProgressDialog pDialog;
        Intent data;

        int jumrec = 0, idx = 0, err=0;
        boolean formatsalah=false, pesanUpgrade=false;
        DBHelper dbhelper=null;
        SQLiteDatabase db=null;
        Cursor cursor=null;
        ContentValues values=null;

        /**
         * datax must carry the chosen file's Uri in getData().
         */
        BackgroundImportDaftarNota(Intent datax){
            super();
            data=datax;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // Controls stay disabled and the dialog cannot be cancelled until onPostExecute
            // re-enables them.
            setEnable(false);
            lblProgressImportDaftarNota.setText("");
            pDialog = new ProgressDialog(EximData.this);
            pDialog.setMessage(getResources().getString(R.string.exim_importdaftarnota) + "...");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            pDialog.show();
        }

        @Override
        public Integer doInBackground(Integer... params) {

            Uri uri = data.getData();
            StringBuffer sb = new StringBuffer();

            String tanggal="",waktu="",nama="",alamat="",telepon="";
            String bDiskon="",bPajak="",bInclusive="",bPajak2="",bOngkir="",bLainLain="",labelLainLain="";
            String diskon="",pajak="",pajak2="";
            String subtotal="",diskonrp="",pajakrp="",pajak2rp="",ongkir="",lainlain="",total="";
            String bayar="",catatan="",cetakstr="",idExim="",noNotaImport="",kodeCabang="",username="",bUpload="",bPesanan="";
            String _mp_="";

            String cek="";

            try {
                // Read errors are swallowed; an unreadable file leaves sb empty and imports
                // nothing.
                FileInputStream is = new FileInputStream(getContentResolver().openFileDescriptor(uri, "r").getFileDescriptor());
                BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                String line = "";
                // readLine strips both LF and CRLF endings. Re-appending "\n" lets the tag
                // replacements below match files from either platform.
                while ((line = reader.readLine()) != null) {
                    sb.append(line).append("\n");
                }
                is.close();
            }catch(Exception e){}

            cek = sb.toString();

            // Only a line that starts with one of the four record tags opens a new record. A field
            // with embedded newlines, such as a note, stays inside its record.
            cek = cek.replace("\nNOTA\t", pemisahBaris+"NOTA\t");
            cek = cek.replace("\nBAYAR\t", pemisahBaris+"BAYAR\t");
            cek = cek.replace("\nITEM\t", pemisahBaris+"ITEM\t");
            cek = cek.replace("\nVARIAN\t", pemisahBaris+"VARIAN\t");

            // split takes pemisahBaris as a regex. It has no metacharacters, so it matches
            // literally. Record text must not itself contain this sequence.
            String recarr[] = cek.split(pemisahBaris);
            // This count is only a size check; it is reset and recounted as NOTA records below.
            jumrec = recarr.length - 2; //tidak menghitung baris 1 dan baris paling akhir
            idx = 0;

            // Fewer than three pieces (the header row plus two records) imports nothing. No flag
            // is set, so the result shows 0/0.
            if (jumrec > 0) {

                //cek apakah import berasal dari file export pos yg benar
                jumrec = 0;

                String splrecarr[];
                String splvwarr[];
                String firstchar="";
                try {
                    firstchar = recarr[0].split("\t")[0];
                }catch(Exception e){}
                // Stays 0 if no NOTA follows the header.
                int awal=0; //indeks NOTA pertama setelah baris judul
                // The header row must start with NOTA. Otherwise nothing is written and
                // formatsalah is set.
                if(firstchar.equals("NOTA"))
                    for(int i=0; i<recarr.length; i++)
                        if (i > 0){
                            splvwarr = recarr[i].trim().split("\t");
                            if(splvwarr[0].equals("NOTA")) {
                                jumrec++;
                                if(awal==0)
                                    awal=i;
                            }
                        }
                pDialog.setMax(jumrec);

                if(firstchar.equals("NOTA")){

                    //proses import
                    dbhelper = new DBHelper(EximData.this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
                    db = dbhelper.getWritableDatabase();

                    String __no="",namabarang="",satuank="",Barcode="";

                    // __no, namabarang, satuank and this flag carry over between records. BAYAR
                    // and ITEM attach to the latest NOTA, and VARIAN to the latest ITEM. A VARIAN
                    // lowers variant stock only if its ITEM lowered product stock.
                    Boolean sdhupdatestokproduk=true;

                    for(int i=0; i<recarr.length; i++){
                        // Skips the header row and anything before the first NOTA record.
                        if (i >= awal){

                            splrecarr = recarr[i].trim().split("\t");

                            for(int j=0; j<splrecarr.length; j++)
                                splrecarr[j]=splrecarr[j].trim();

                            if(splrecarr[0].equals("NOTA")){

                                // idx counts processed notas. Progress is published for every
                                // record but only advances on NOTA.
                                idx++;

                                //import teks
                                tanggal = splrecarr[1];
                                // A NOTA record needs at least 32 tab-separated fields (tag plus
                                // 31). Column 32, _mp_, is optional and defaults to empty.
                                waktu = splrecarr[2];
                                nama = splrecarr[3];
                                alamat = splrecarr[4];
                                telepon = splrecarr[5];
                                bDiskon = splrecarr[6];
                                bPajak = splrecarr[7];
                                bInclusive = splrecarr[8];
                                bPajak2 = splrecarr[9];
                                bOngkir = splrecarr[10];
                                bLainLain = splrecarr[11];
                                labelLainLain = splrecarr[12];
                                diskon = splrecarr[13];
                                pajak = splrecarr[14];
                                pajak2 = splrecarr[15];
                                subtotal = splrecarr[16];
                                diskonrp = splrecarr[17];
                                pajakrp = splrecarr[18];
                                pajak2rp = splrecarr[19];
                                ongkir = splrecarr[20];
                                lainlain = splrecarr[21];
                                total =  splrecarr[22];
                                bayar = splrecarr[23];
                                catatan = splrecarr[24];
                                cetakstr = splrecarr[25];
                                idExim = splrecarr[26];
                                noNotaImport = splrecarr[27];
                                kodeCabang = splrecarr[28];
                                username = splrecarr[29];
                                bUpload = splrecarr[30];
                                bPesanan = splrecarr[31];
                                _mp_ = "";
                                try {
                                    _mp_ = splrecarr[32];
                                }catch(Exception e){
                                }

                                values = new ContentValues();
                                values.put("NoCetak", 0); //cetak dimulai dari 0 lg
                                values.put("Tanggal", tanggal);
                                values.put("Waktu", waktu);
                                values.put("Nama", nama);
                                values.put("Alamat", alamat);
                                values.put("Telepon", telepon);
                                values.put("bDiskon", bDiskon);
                                values.put("bPajak", bPajak);
                                values.put("bInclusive", bInclusive);
                                values.put("bPajak2", bPajak2);
                                values.put("bOngkir", bOngkir);
                                values.put("bLainLain", bLainLain);
                                values.put("LabelLainLain", labelLainLain);
                                values.put("Diskon", diskon);
                                values.put("PajakPersen", pajak);
                                values.put("Pajak2Persen", pajak2);
                                values.put("SubTotal", subtotal);
                                values.put("DiskonRp", diskonrp);
                                values.put("PajakRp", pajakrp);
                                values.put("Pajak2Rp", pajak2rp);
                                values.put("Ongkir", ongkir);
                                values.put("LainLain", lainlain);
                                values.put("Total", total);
                                values.put("Bayar", bayar);
                                values.put("Catatan", catatan);
                                values.put("Cetak", cetakstr);
                                values.put("IDExim", idExim);
                                values.put("NoNota", noNotaImport);
                                values.put("KodeCabang", kodeCabang);
                                values.put("Username", username);
                                values.put("bUpload", bUpload);
                                values.put("bPesanan", bPesanan);
                                values.put("_mp_", _mp_);

                                // IDExim is the match key. Importing the same file again updates
                                // the existing notas instead of adding duplicates.
                                cursor=db.rawQuery("SELECT * FROM tbjual WHERE IDExim='"+Utils.valid(idExim)+"'",null);

                                if (cursor != null && cursor.moveToFirst()) {

                                    //update
                                    __no = cursor.getString(cursor.getColumnIndexOrThrow("_no"));

                                    // The nota keeps its local _no. Only its columns are replaced,
                                    // and its payments, items and variants are removed below so
                                    // the following records rebuild them.
                                    db.update("tbjual", values, "_no=?", new String[]{__no});

                                    //simpan nama/alamat/telepon sebelumnya
                                    String prevnama = cursor.getString(cursor.getColumnIndexOrThrow("Nama"));
                                    String prevalamat = cursor.getString(cursor.getColumnIndexOrThrow("Alamat"));
                                    String prevtelepon = cursor.getString(cursor.getColumnIndexOrThrow("Telepon"));

                                    //update/insert pelanggan
                                    Intent intent = new Intent(EximData.this, InputNota.class);
                                    intent.putExtra("input_nama",nama);
                                    intent.putExtra("input_alamat",alamat);
                                    intent.putExtra("input_telepon",telepon);
                                    intent.putExtra("prev_nama",prevnama);
                                    intent.putExtra("prev_alamat",prevalamat);
                                    intent.putExtra("prev_telepon",prevtelepon);
                                    Utils.SimpanPelanggan(intent,EximData.this, Utils.SIMPANPELANGGAN_TIPE_INPUTNOTA,true);

                                    //kembalikan stok produk dari item lama nota ini
                                    if(GlobalVars.SETTING_KODECABANG.equals(kodeCabang) || kodeCabang.isEmpty()) {
                                        // Adds back the QtyK of this nota's old items to each
                                        // matching product. It skips a product when a nonzero
                                        // stock correction in the same branch is dated at or after
                                        // the nota. Date and time are compared as concatenated
                                        // strings. tbjual was already updated above, so this check
                                        // uses the imported date, time and branch. The subquery
                                        // reads the old tbjualitem rows, so this must run before
                                        // they are deleted below.
                                        db.execSQL("UPDATE tbbarang SET Stok=Stok+(SELECT IFNULL(SUM(QtyK),0) " +
                                                "               FROM tbjualitem " +
                                                "               WHERE _no='" + __no + "' " +
                                                "                 AND NamaBarang=tbbarang.NamaBarang " +
                                                "                 AND SatuanK=tbbarang.Satuan " +
                                                "               GROUP BY NamaBarang, SatuanK) " +
                                                "WHERE EXISTS (SELECT tbjual.IDExim " +
                                                "              FROM tbjual, tbjualitem " +
                                                "              WHERE tbjualitem._no='" + __no + "' " +
                                                "                AND tbjualitem.NamaBarang=tbbarang.NamaBarang " +
                                                "                AND tbjualitem.SatuanK=tbbarang.Satuan " +
                                                "                AND tbjualitem._no=tbjual._no " +
                                                "                AND NOT EXISTS (SELECT tbK.IDExim FROM tbkoreksistok tbK WHERE tbK.NamaBarang=tbjualitem.NamaBarang AND tbK.Satuan=tbjualitem.SatuanK AND tbK.KodeCabang=tbjual.KodeCabang AND tbK.Koreksi<>0 AND (tbK.Tanggal||tbK.Waktu)>=(tbjual.Tanggal||tbjual.Waktu)) " +
                                                "              GROUP BY NamaBarang, SatuanK) ;"
                                        );

                                        Utils.updateStokVarianPerNota(EximData.this, "tbjual", __no, "+");
                                    }

                                    //delete bayar
                                    db.delete("tbjualbayar", "_no=?", new String[]{__no});

                                    //delete item
                                    db.delete("tbjualitem", "_no=?", new String[]{__no});

                                    //delete varian
                                    db.delete("tbjualitemvarian", "_no=?", new String[]{__no});
                                }else{

                                    //insert
                                    db.insert("tbjual",null,values);

                                    //update/insert pelanggan
                                    Intent intent = new Intent(EximData.this, InputNota.class);
                                    intent.putExtra("input_nama",nama);
                                    intent.putExtra("input_alamat",alamat);
                                    intent.putExtra("input_telepon",telepon);
                                    intent.putExtra("prev_nama","");
                                    intent.putExtra("prev_alamat","");
                                    intent.putExtra("prev_telepon","");
                                    Utils.SimpanPelanggan(intent,EximData.this, Utils.SIMPANPELANGGAN_TIPE_INPUTNOTA,true);

                                    // This gives the rowid of the insert just made, repeated once
                                    // per tbjual row; only the first row is read. If the query
                                    // returns no row, __no stays empty and the nota counts as
                                    // failed.
                                    cursor = db.rawQuery("SELECT last_insert_rowid() _last FROM tbjual", null);
                                    if (cursor != null && cursor.moveToFirst())
                                        __no = cursor.getString(cursor.getColumnIndexOrThrow("_last"));
                                    else
                                        __no = "";
                                }
                                cursor.close();

                                // err counts notas left without a key. The result shows idx minus
                                // err as imported.
                                if(__no.isEmpty())
                                    err++;

                                Utils.catatTanggalRecalcByNoTransaksi(EximData.this, Utils.MATransaksi.Jual, __no);
                            }else if(splrecarr[0].equals("BAYAR")){

                                // A BAYAR record needs at least 6 fields.
                                bayar = splrecarr[1];
                                tanggal = splrecarr[2];
                                catatan = splrecarr[3];
                                String kembali = splrecarr[4];
                                String id_ol = splrecarr[5];

                                values = new ContentValues();
                                values.put("_no", __no);
                                values.put("Bayar", bayar);
                                values.put("Tanggal", tanggal);
                                values.put("Catatan", catatan);
                                values.put("Kembali", kembali);
                                values.put("id_ol", id_ol);
                                db.insert("tbjualbayar",null,values);
                            }else if(splrecarr[0].equals("ITEM")){

                                //update stok produk
                                if(splrecarr.length>=11){

                                    String urutanItem = splrecarr[1];
                                    namabarang = splrecarr[2];
                                    String qty = splrecarr[3];
                                    String sat = splrecarr[4];
                                    String hargasatuan = splrecarr[5];
                                    String diskonitem = splrecarr[6];
                                    String totalharga = splrecarr[7];
                                    String totalhargaNet = splrecarr[8];
                                    String catatanitem =splrecarr[9];
                                    String qtyk = splrecarr[10];

                                    satuank="";
                                    try {
                                        satuank = splrecarr[11];
                                    }catch(Exception e){}

                                    //simpan item
                                    values = new ContentValues();
                                    values.put("_no", __no);
                                    values.put("UrutanItem", urutanItem);
                                    values.put("NamaBarang", namabarang);
                                    values.put("Qty", qty);
                                    values.put("Satuan", sat);
                                    values.put("HargaSatuan", hargasatuan);
                                    values.put("Diskon", diskonitem);
                                    values.put("JumlahHarga", totalharga);
                                    values.put("JumlahHargaNET", totalhargaNet);
                                    values.put("CatatanItem", catatanitem);
                                    values.put("QtyK", qtyk);
                                    values.put("SatuanK", satuank);
                                    values.put("HPPK", 0);
                                    values.put("bHPPKModalAwal", 0);
                                    db.insert("tbjualitem",null,values);

                                    //produk
                                    cursor=db.rawQuery("SELECT * FROM tbbarang WHERE NamaBarang='"+Utils.valid(namabarang)+"' AND Satuan='"+Utils.valid(satuank)+"'",null);
                                    // An unknown product/unit pair is added with stock 0, so the
                                    // deduction below takes it negative.
                                    if (!(cursor != null && cursor.moveToFirst()) && !namabarang.isEmpty()) {
                                        values = new ContentValues();
                                        values.put("NamaBarang", namabarang);
                                        values.put("Barcode", Barcode);
                                        values.put("Satuan", satuank);
                                        // Price per smallest unit, e.g. 2 boxes at 12000 with QtyK
                                        // 24 gives 12000 * 2 / 24 = 1000.
                                        values.put("HargaSatuan", Double.valueOf(hargasatuan) * Double.valueOf(qty) / Double.valueOf(qtyk));
                                        values.put("Diskon", diskonitem);
                                        values.put("Stok", 0);
                                        values.put("Pemasok", "");
                                        values.put("TanggalStok", GlobalVars.TGLBAHEULA);
                                        values.put("WaktuStok", "00:00:00");
                                        values.put("Modal", 0);
                                        values.put("Tipe", "");
                                        values.put("_mp_", "");
                                        db.insert("tbbarang", null, values);
                                    }
                                    cursor.close();

                                    // Stock is changed only for notas of this device's branch or
                                    // with no branch. Other branches' notas are stored without
                                    // touching local stock.
                                    if(GlobalVars.SETTING_KODECABANG.equals(kodeCabang) || kodeCabang.isEmpty()) {

                                        // Deduct only when the check finds no stock correction
                                        // after this nota, since such a correction already holds
                                        // the counted stock.
                                        sdhupdatestokproduk = !Utils.cekAdaKoreksiStokSetelahNotaIni(EximData.this, "tbjual", __no, namabarang, satuank);
                                        Log.e("EximData", "Import Nota: " + sdhupdatestokproduk);

                                        if (sdhupdatestokproduk) {
                                            // qtyk is passed as a quoted text literal; SQLite
                                            // converts it to a number in the subtraction.
                                            db.execSQL("UPDATE tbbarang SET Stok=Stok-'" + Utils.valid(qtyk) + "' " +
                                                    "WHERE NamaBarang='" + Utils.valid(namabarang) + "' " +
                                                    "  AND Satuan='" + Utils.valid(satuank) + "'");
                                        }
                                    }else{
                                        sdhupdatestokproduk=true;
                                    }

                                }else{
                                    if(!pesanUpgrade)
                                        pesanUpgrade=true;
                                    // Set to true so the VARIAN records after a skipped item still
                                    // lower variant stock.
                                    sdhupdatestokproduk=true;
                                }
                            }else if(splrecarr[0].equals("VARIAN")){

                                //update stok varian
                                String urutanItem = splrecarr[1];
                                // A VARIAN record needs at least 6 fields.
                                String _urutvar = splrecarr[2];
                                String Varian1 = splrecarr[3];
                                String Varian2 = splrecarr[4];
                                String Qty = splrecarr[5];

                                //simpan varian
                                values = new ContentValues();
                                values.put("_no", __no);
                                values.put("UrutanItem", urutanItem);
                                values.put("_urutvar", _urutvar);
                                values.put("Varian1", Varian1);
                                values.put("Varian2", Varian2);
                                values.put("Qty", Qty);
                                db.insert("tbjualitemvarian",null,values);

                                if(GlobalVars.SETTING_KODECABANG.equals(kodeCabang) || kodeCabang.isEmpty()) {

                                    if (sdhupdatestokproduk) {
                                        // Also filtered by KodeCabang. For a nota with an empty
                                        // branch, only variant rows with an empty KodeCabang are
                                        // lowered.
                                        db.execSQL("UPDATE tbbarangvarian SET Stok=Stok-'" + Utils.valid(Qty) + "' " +
                                                "WHERE NamaBarang='" + Utils.valid(namabarang) + "' " +
                                                "  AND Satuan='" + Utils.valid(satuank) + "' " +
                                                "  AND Varian1='" + Utils.valid(Varian1) + "' " +
                                                "  AND Varian2='" + Utils.valid(Varian2) + "' " +
                                                "  AND KodeCabang='" + Utils.valid(kodeCabang) + "'");
                                    }
                                }
                            }

                            // update progress bar
                            publishProgress(idx);
                        }
                    }

                    dbhelper.close();

                }else{
                    //jika file tidak sesuai
                    formatsalah=true;
                }
            }

            // onPostExecute reads the fields, not this return value.
            return jumrec;
        }

        @Override
        public void onProgressUpdate(Integer... progress) {
            // Reads the idx field directly instead of the published value.
            pDialog.setProgress(idx);
        }

        @Override
        public void onPostExecute(Integer result) {
            this.pDialog.dismiss();
            runOnUiThread(new Runnable() {public void run() {

                // Message precedence is wrong format, then old item layout, then the summary.
                if(formatsalah) {
                    Toast.makeText(EximData.this, getResources().getString(R.string.exim_formattekstidaksesuai), Toast.LENGTH_LONG).show();
                }else if(pesanUpgrade){
                    Toast.makeText(EximData.this, getResources().getString(R.string.exim_itemcolcount), Toast.LENGTH_LONG).show();
                }else{
                    String tipe = "";
                    if (err > 0) {
                        tipe = " "+getResources().getString(R.string.exim_gagal)+" "+err;
                    }


                    // E.g. idx 5, err 1 and jumrec 5 show 4/5 followed by the failure label and 1.
                    Snackbar.make(findViewById(android.R.id.content), getResources().getString(R.string.exim_importdaftarnotaselesai) + " ("+(idx-err)+"/"+jumrec+tipe+")", Snackbar.LENGTH_LONG).show();
                    lblProgressImportDaftarNota.setText((idx-err)+"/"+jumrec+tipe);
                }

                setEnable(true);

            }});
        }
    }

}

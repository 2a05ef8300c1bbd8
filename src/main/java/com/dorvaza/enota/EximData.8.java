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
import com.google.android.material.snackbar.Snackbar;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;

public class EximData extends AppCompatActivity {
    TextView lblProgressImportDaftarBeli;
    /**
     * Marker inserted before each record keyword and then split on. String.split treats it as a
     * regex, but it has no special characters.
     */
    String pemisahBaris  = "<br/>\n";

    /**
     * Imports purchases from a tab-separated text file chosen by the user. Existing purchases,
     * matched by IDExim, are overwritten together with their payments, items and variants, and
     * stock is adjusted to match.
     */
    class BackgroundImportDaftarBeli extends CoroutinesAsyncTask<Integer, Integer, Integer> {
        private ProgressDialog pDialog;
        /**
         * Written on the background thread and read in onProgressUpdate and onPostExecute.
         */
        int jumrec=0, idx=0, err=0;
        boolean formatsalah=false, pesanUpgrade=false;
        DBHelper dbhelper= null;
        SQLiteDatabase db=null;
        Cursor cursor=null;
        ContentValues values=null;
        Intent data;

        BackgroundImportDaftarBeli(Intent idata){ data=idata; }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // Controls stay disabled until onPostExecute re-enables them.
            setEnable(false);
            lblProgressImportDaftarBeli.setText("");
            pDialog = new ProgressDialog(EximData.this);
            pDialog.setMessage(getResources().getString(R.string.exim_importdaftarbeli) + "...");
            pDialog.setIndeterminate(false);
            // The import cannot be cancelled from the dialog.
            pDialog.setCancelable(false);
            pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            pDialog.show();
        }

        public Integer doInBackground(Integer... aurl) {
            String urutanItem, namaBarang = "", qty, satuan, hargaSatuan, diskon, jumlahHarga, jumlahHargaNet, qtyK, satuanK = "", catatanItem, varian1, varian2, urutvar;
            String tanggal, waktu, nama, bDiskon, bPajak, bInclusive, bPajak2, bOngkir, bLainLain, labelLainLain,
                    diskonPersen, pajakPersen, pajak2Persen, subTotal, diskonRp, pajakRp, pajak2Rp, ongkir, lainLain, total, bayar, kembali, catatan,
                    idExim, bUpload, idol, username, kodeCabang, tambahStokKodeCabang = "", cetak;

            Uri contentUri = data.getData();
            StringBuffer contents = new StringBuffer();
            try{
                // Any read error is swallowed. The content then stays empty or partial and no
                // purchase is imported.
                FileInputStream inputStream = new FileInputStream(getContentResolver().openFileDescriptor(contentUri, "r").getFileDescriptor());
                BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
                String line;
                while ((line = br.readLine()) != null) {
                    contents.append(line);
                    contents.append("\n");
                }
                inputStream.close();
            } catch (Exception e) { }

            // Each record keyword at the start of a line gets the separator in front, so the split
            // yields one chunk per record. A line that starts with anything else stays joined to
            // the record above it. The first line has no preceding newline, so chunk 0 is the
            // header and is never marked.
            String txtDaftarBeli = contents.toString().replace("\nPEMBELIAN\t", pemisahBaris + "PEMBELIAN\t");
            txtDaftarBeli = txtDaftarBeli.replace("\nBAYAR\t", pemisahBaris + "BAYAR\t");
            txtDaftarBeli = txtDaftarBeli.replace("\nITEM\t", pemisahBaris + "ITEM\t");
            txtDaftarBeli = txtDaftarBeli.replace("\nVARIAN\t", pemisahBaris + "VARIAN\t");
            String arraytxtDaftarBeli[] = txtDaftarBeli.split(pemisahBaris);
            // This is only a threshold: at least three chunks are needed before any purchase is
            // counted. jumrec is then recounted as the number of purchase records.
            jumrec = arraytxtDaftarBeli.length-2;
            idx = 0;
            if(jumrec>0) {
                jumrec = 0;
                int startfrom = 0;
                String cmd = "";
                // Guards against an empty first chunk. cmd then stays blank and the file counts as
                // the wrong format.
                try{  cmd = arraytxtDaftarBeli[0].split("\t")[0]; } catch (Exception e){}
                if(cmd.equals("PEMBELIAN")) {
                    int urutline=0;
                    for(String txtLine : arraytxtDaftarBeli) {
                        // Chunk 0 is skipped because it is the header row. startfrom becomes the
                        // index of the first real purchase record.
                        if(urutline>0 && txtLine.trim().split("\t")[0].equals("PEMBELIAN")) {
                            jumrec++;
                            if(startfrom == 0) { startfrom = urutline; }
                        }
                        urutline++;
                    }
                }
                // The bar runs over purchase records only, not every line.
                pDialog.setMax(jumrec);
                if(!cmd.equals("PEMBELIAN")){
                    formatsalah = true;
                } else {
                    String _no="";
                    dbhelper = new DBHelper(EximData.this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
                    db = dbhelper.getWritableDatabase();
                    boolean flagStok = true;
                    int urutline=0;
                    for(String txtLine : arraytxtDaftarBeli) {
                        // Chunks before the first real purchase record are not imported.
                        if(urutline>=startfrom) {
                            String[] arrLine = txtLine.trim().split("\t");
                            for(int x = 0; x<arrLine.length;x++)  arrLine[x] = arrLine[x].trim();
                            // Record order matters. BAYAR, ITEM and VARIAN attach to the _no of
                            // the latest PEMBELIAN. VARIAN also uses namaBarang, satuanK and
                            // flagStok from the latest ITEM.
                            if (arrLine[0].equals("PEMBELIAN")) {
                                idx++;
                                // A purchase line needs at least 29 fields (0 to 28). A shorter
                                // line throws here, and nothing catches it.
                                tanggal = arrLine[1];
                                waktu = arrLine[2];
                                nama = arrLine[3];
                                bDiskon = arrLine[4];
                                bPajak = arrLine[5];
                                bInclusive = arrLine[6];
                                bPajak2 = arrLine[7];
                                bOngkir = arrLine[8];
                                bLainLain = arrLine[9];
                                labelLainLain = arrLine[10];
                                diskonPersen = arrLine[11];
                                pajakPersen = arrLine[12];
                                pajak2Persen = arrLine[13];
                                subTotal = arrLine[14];
                                diskonRp = arrLine[15];
                                pajakRp = arrLine[16];
                                pajak2Rp = arrLine[17];
                                ongkir = arrLine[18];
                                lainLain = arrLine[19];
                                total = arrLine[20];
                                bayar = arrLine[21];
                                catatan = arrLine[22];
                                idExim = arrLine[23];
                                kodeCabang = arrLine[24];
                                username = arrLine[25];
                                bUpload = arrLine[26];
                                tambahStokKodeCabang = arrLine[27];
                                cetak = arrLine[28];
                                values = new ContentValues();
                                // NotaPemasok is always blank for imported purchases.
                                values.put("NotaPemasok", "");
                                values.put("Tanggal", tanggal);
                                values.put("Waktu", waktu);
                                values.put("Nama", nama);
                                values.put("bDiskon", bDiskon);
                                values.put("bPajak", bPajak);
                                values.put("bInclusive", bInclusive);
                                values.put("bPajak2", bPajak2);
                                values.put("bOngkir", bOngkir);
                                values.put("bLainLain", bLainLain);
                                values.put("LabelLainLain", labelLainLain);
                                values.put("Diskon", diskonPersen);
                                values.put("PajakPersen", pajakPersen);
                                values.put("Pajak2Persen", pajak2Persen);
                                values.put("SubTotal", subTotal);
                                values.put("DiskonRp", diskonRp);
                                values.put("PajakRp", pajakRp);
                                values.put("Pajak2Rp", pajak2Rp);
                                values.put("Ongkir", ongkir);
                                values.put("LainLain", lainLain);
                                values.put("Total", total);
                                values.put("Bayar", bayar);
                                values.put("Catatan", catatan);
                                values.put("IDExim", idExim);
                                values.put("KodeCabang", kodeCabang);
                                values.put("Username", username);
                                values.put("bUpload", bUpload);
                                values.put("TambahStokKodeCabang", tambahStokKodeCabang);
                                values.put("Cetak", cetak);

                                // IDExim is the match key. Re-importing the same purchase updates
                                // its row instead of adding a duplicate.
                                cursor = db.rawQuery("SELECT * FROM tbbeli WHERE IDExim='"+Utils.valid(idExim)+"'", null);
                                if (cursor != null && cursor.moveToFirst()){
                                    _no = cursor.getString(cursor.getColumnIndexOrThrow("_no"));
                                    db.update("tbbeli", values,"_no=?", new String[]{_no});
                                    // The header row was already updated above. The reversal below
                                    // therefore uses the imported date, time and stock branch.
                                    if(GlobalVars.SETTING_KODECABANG.equals(tambahStokKodeCabang) || tambahStokKodeCabang.isEmpty()) {
                                        // This takes back the stock that this purchase's old items
                                        // added. An item is skipped if a nonzero stock correction
                                        // for its branch is dated at or after the purchase. Dates
                                        // are compared as Tanggal||Waktu strings.
                                        db.execSQL("UPDATE tbbarang SET Stok=Stok-(SELECT IFNULL(SUM(QtyK),0) " +
                                                "               FROM tbbeliitem " +
                                                "               WHERE _no='" +_no + "' " +
                                                "                 AND NamaBarang=tbbarang.NamaBarang " +
                                                "                 AND SatuanK=tbbarang.Satuan " +
                                                "               GROUP BY NamaBarang, SatuanK) " +
                                                "WHERE EXISTS (SELECT tbbeli.IDExim " +
                                                "              FROM tbbeli, tbbeliitem " +
                                                "              WHERE tbbeliitem._no='" +_no + "' " +
                                                "                AND tbbeliitem.NamaBarang=tbbarang.NamaBarang " +
                                                "                AND tbbeliitem.SatuanK=tbbarang.Satuan " +
                                                "                AND tbbeliitem._no=tbbeli._no " +
                                                "                AND NOT EXISTS (SELECT tbK.IDExim FROM tbkoreksistok tbK WHERE tbK.NamaBarang=tbbeliitem.NamaBarang AND tbK.Satuan=tbbeliitem.SatuanK AND tbK.KodeCabang=tbbeli.TambahStokKodeCabang AND tbK.Koreksi<>0 AND (tbK.Tanggal||tbK.Waktu)>=(tbbeli.Tanggal||tbbeli.Waktu))" +
                                                "              GROUP BY NamaBarang, SatuanK) ;");
                                        Utils.updateStokVarianPerNota(EximData.this, "tbbeli", _no, "-");
                                    }
                                    // Old child rows are removed only after the reversal, which
                                    // reads tbbeliitem. The BAYAR, ITEM and VARIAN records that
                                    // follow re-insert them.
                                    db.delete("tbbelibayar", "_no=?", new String[]{_no});
                                    db.delete("tbbeliitem", "_no=?", new String[]{_no});
                                    db.delete("tbbeliitemvarian", "_no=?", new String[]{_no});
                                }
                                else{
                                    db.insert("tbbeli", null, values);
                                    // The new row id becomes the _no that the following child
                                    // records attach to.
                                    cursor = db.rawQuery("SELECT last_insert_rowid() _last FROM tbbeli", null);
                                    if (cursor != null && cursor.moveToFirst()) {
                                        _no = cursor.getString(cursor.getColumnIndexOrThrow("_last"));
                                    }
                                    else{ _no=""; }
                                }
                                // Both branches above assign cursor, so it is the latest query
                                // here.
                                cursor.close();
                                // An empty _no counts as a failed purchase. The summary reports
                                // idx-err as imported.
                                if(_no.isEmpty()) { err++; }
                                Utils.catatTanggalRecalcByNoTransaksi(EximData.this, Utils.MATransaksi.Beli, _no);
                            } else if (arrLine[0].equals("BAYAR")) {
                                // A payment line needs at least 6 fields.
                                bayar = arrLine[1];
                                tanggal = arrLine[2];
                                catatan = arrLine[3];
                                kembali = arrLine[4];
                                idol = arrLine[5];
                                values = new ContentValues();
                                values.put("_no", _no);
                                values.put("Bayar", bayar);
                                values.put("Tanggal", tanggal);
                                values.put("Catatan", catatan);
                                values.put("Kembali", kembali);
                                values.put("id_ol", idol);
                                db.insert("tbbelibayar", null, values);
                            } else if (arrLine[0].equals("ITEM")) {
                                // Item lines with fewer than 11 fields are skipped and trigger the
                                // upgrade message. Field 11 (SatuanK) is optional and stays empty
                                // when absent.
                                if(arrLine.length>=11) {
                                    urutanItem = arrLine[1];
                                    namaBarang = arrLine[2];
                                    qty = arrLine[3];
                                    satuan = arrLine[4];
                                    hargaSatuan = arrLine[5];
                                    diskon = arrLine[6];
                                    jumlahHarga = arrLine[7];
                                    jumlahHargaNet = arrLine[8];
                                    catatanItem = arrLine[9];
                                    qtyK = arrLine[10];
                                    // Reset so that an older, shorter line does not keep the unit
                                    // from the previous item.
                                    satuanK = "";
                                    try {
                                        satuanK = arrLine[11]; //nkolom makin banyak
                                    } catch (Exception e){}
                                    values = new ContentValues();
                                    values.put("_no", _no);
                                    values.put("UrutanItem", urutanItem);
                                    values.put("NamaBarang", namaBarang);
                                    values.put("Qty", qty);
                                    values.put("Satuan", satuan);
                                    values.put("HargaSatuan", hargaSatuan);
                                    values.put("Diskon", diskon);
                                    values.put("JumlahHarga", jumlahHarga);
                                    values.put("JumlahHargaNET", jumlahHargaNet);
                                    values.put("CatatanItem", catatanItem);
                                    values.put("QtyK", qtyK);
                                    values.put("SatuanK", satuanK);
                                    values.put("HPPK", 0);
                                    db.insert("tbbeliitem", null, values);
                                    // The product is created with zero stock if it does not exist,
                                    // so the stock update below has a row to change. An empty
                                    // product name never creates one.
                                    cursor = db.rawQuery("SELECT * FROM tbbarang WHERE NamaBarang='" + Utils.valid(namaBarang) + "' AND Satuan='" + Utils.valid(satuanK) + "'", null);
                                    if ((cursor == null || !cursor.moveToFirst()) && !namaBarang.isEmpty()) {
                                        values = new ContentValues();
                                        values.put("NamaBarang", namaBarang);
                                        values.put("Barcode", "");
                                        values.put("Satuan", satuanK);
                                        values.put("HargaSatuan", 0);
                                        values.put("Diskon", "");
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

                                    if(GlobalVars.SETTING_KODECABANG.equals(tambahStokKodeCabang)
                                            || tambahStokKodeCabang.isEmpty()) {
                                        // Stock is added only when no stock correction exists
                                        // after this purchase for the item. flagStok carries this
                                        // result to the VARIAN lines that follow.
                                        flagStok = !Utils.cekAdaKoreksiStokSetelahNotaIni(EximData.this, "tbbeli", _no, namaBarang, satuanK);
                                        if(flagStok) {
                                            db.execSQL("UPDATE tbbarang SET Stok=Stok+? " +
                                                    "WHERE NamaBarang='" + Utils.valid(namaBarang) + "' " +
                                                    "  AND Satuan='" + Utils.valid(satuanK) + "'", new Object[]{qtyK});
                                        }
                                        // Runs even when the stock add was skipped, but only for
                                        // this device's branch or a blank branch.
                                        Utils.HitungModalSimpleAverage(db, _no, namaBarang, satuanK, false);
                                        Utils.PembelianUpdatePemasok(db, namaBarang, satuanK);
                                    } else {
                                        // For another branch the value does not matter. The VARIAN
                                        // branch check below blocks the update anyway.
                                        flagStok = true;
                                    }
                                }else {
                                    // Later items are still imported. Only the final message
                                    // changes.
                                    if(!pesanUpgrade) pesanUpgrade=true;
                                    flagStok = true;
                                }
                            } else if (arrLine[0].equals("VARIAN")) {
                                urutanItem = arrLine[1];
                                urutvar = arrLine[2];
                                varian1 = arrLine[3];
                                varian2 = arrLine[4];
                                qty = arrLine[5];
                                values = new ContentValues();
                                values.put("_no", _no);
                                values.put("UrutanItem", urutanItem);
                                values.put("_urutvar", urutvar);
                                values.put("Varian1", varian1);
                                values.put("Varian2", varian2);
                                values.put("Qty", qty);
                                db.insert("tbbeliitemvarian", null, values);
                                // The variant stock is matched on KodeCabang =
                                // tambahStokKodeCabang. When that is empty, only variant rows with
                                // an empty KodeCabang change.
                                if(GlobalVars.SETTING_KODECABANG.equals(tambahStokKodeCabang)
                                        || tambahStokKodeCabang.isEmpty()) {
                                    if (flagStok) {
                                        db.execSQL("UPDATE tbbarangvarian SET Stok=Stok+? " +
                                                "WHERE NamaBarang='" + Utils.valid(namaBarang) + "' " +
                                                "  AND Satuan='" + Utils.valid(satuanK) + "' " +
                                                "  AND Varian1='" + Utils.valid(varian1) + "' " +
                                                "  AND Varian2='" + Utils.valid(varian2) + "' " +
                                                "  AND KodeCabang='" + Utils.valid(tambahStokKodeCabang) + "'", new Object[]{qty});
                                    }
                                }
                            }
                            // This is published once per processed chunk, but the value is the
                            // count of purchases seen so far.
                            publishProgress(idx);
                        }
                        urutline++;
                    }
                    dbhelper.close();
                }
            }
            // onPostExecute ignores this return value and reads the fields directly.
            return jumrec;
        }

        public void onProgressUpdate(Integer... progress) {
            // Reads the idx field, not the published argument.
            pDialog.setProgress(idx);
        }

        @Override
        public void onPostExecute(Integer unused){
            pDialog.dismiss();
            runOnUiThread(new Runnable() {
                public void run() { //UI thread
                    String pesanerr="";
                    // Message priority: a format error first, then the upgrade notice. The upgrade
                    // notice replaces the success summary even though data was imported.
                    if(formatsalah) {
                        Toast.makeText(EximData.this, getResources().getString(R.string.exim_formattekstidaksesuai), Toast.LENGTH_LONG).show();
                    }else if(pesanUpgrade) {
                        Toast.makeText(EximData.this, getResources().getString(R.string.exim_itemcolcount), Toast.LENGTH_LONG).show();
                    }else {
                        if(err>0) pesanerr = " "+getResources().getString(R.string.exim_gagal)+" "+err;
                        // Example: 10 purchases with 2 missing _no show "(8/10 <failed label> 2)".
                        Snackbar.make(findViewById(android.R.id.content), getResources().getString(R.string.exim_importdaftarbeliselesai) + " ("+(idx-err)+"/"+jumrec+pesanerr+")", Snackbar.LENGTH_LONG).show();
                        lblProgressImportDaftarBeli.setText((idx-err) + "/"+jumrec+pesanerr);
                    }
                    setEnable(true);
                }
            });
        }
    }
}

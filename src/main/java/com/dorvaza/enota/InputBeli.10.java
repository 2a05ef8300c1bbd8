package com.dorvaza.enota;
import android.app.ProgressDialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.ListView;
import android.widget.Spinner;
import androidx.appcompat.app.AppCompatActivity;

import com.dorvaza.enota.bluetooth.BluetoothHandler;
import com.dorvaza.enota.mod.CoroutinesAsyncTask;
import com.dorvaza.enota.mod.DBHelper;
import com.dorvaza.enota.mod.GlobalVars;
import com.dorvaza.enota.mod.Utils;
import java.util.ArrayList;
import java.util.HashMap;
import pub.devrel.easypermissions.EasyPermissions;

public class InputBeli extends AppCompatActivity implements EasyPermissions.PermissionCallbacks,
        BluetoothHandler.HandlerInterface {
    ListView lstItem;
    InputBeliAdapter adapter;
    String FIELD_URUTANITEM = "UrutanItem";
    String FIELD_FLAGHAPUS = "FlagHapus";

    String _KODECABANG_ = "";
    String _no = "";
    String input_tambahstokkodecabang = "";

    ArrayList<HashMap<String, String>> arrList = new ArrayList<HashMap<String, String>>();
    Spinner cmbTambahStokKodeCabang;
    String[] arrKodeCabang;
    boolean bModeHapus = false;
    int jumPilih = 0;
    boolean bAdaUbahBeli = false;
    /**
     * Deletes every arrList row whose FlagHapus is 1 from tbbeliitem and tbbeliitemvarian, then
     * from the list, with progress shown against jumPilih.
     */
    class BackgroundHapusProgress extends CoroutinesAsyncTask<Integer, Integer, Integer> {
        //region VARIABEL
        private ProgressDialog pDialog;
        int idx = 0;
        ArrayList<Integer> baris = new ArrayList<Integer>();
        DBHelper dbhelper = null;
        SQLiteDatabase db = null;
        Cursor cursor = null;
        String tempKodeCabang = "";
        //endregion VARIABEL

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            //region simpan dulu kodecabang ke variable sementara
            try {
                // If nothing is selected or the spinner fails, the exception is ignored and
                // tempKodeCabang keeps its initial value.
                tempKodeCabang = cmbTambahStokKodeCabang.getSelectedItem().toString();
            } catch (Exception e) {
            }
            //endregion simpan dulu kodecabang ke variable sementara

            //region ganti ke kodecabang input
            for (int i = 0; i < arrKodeCabang.length; i++) {
                // The spinner is switched to _KODECABANG_ for the delete, and onPostExecute
                // switches it back to tempKodeCabang.
                if (arrKodeCabang[i].equals(_KODECABANG_)) {
                    cmbTambahStokKodeCabang.setSelection(i);
                    break;
                }
            }
            //endregion ganti ke kodecabang input

            //show progress bar
            pDialog = new ProgressDialog(InputBeli.this);
            pDialog.setMessage(getResources().getString(R.string.dialog_hapus_progress) + "...");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            // jumPilih should equal the number of rows flagged 1, because the bar advances one
            // step per deleted row.
            pDialog.setMax(jumPilih);
            pDialog.show();
        }

        @Override
        public Integer doInBackground(Integer... args) {
            // The size is read once, which is safe because rows are only removed later in
            // onPostExecute.
            double jo = arrList.size();
            for (int i = 0; i < jo; i++) {
                // FlagHapus must hold an integer string, otherwise Integer.valueOf throws and the
                // loop stops.
                int flaghapus = Integer.valueOf(arrList.get(i).get(FIELD_FLAGHAPUS));
                String urutanitem = arrList.get(i).get(FIELD_URUTANITEM);
                if (flaghapus == 1) {
                    baris.add(i);

                    // A helper is opened for each flagged row and closed at the end of that row.
                    dbhelper = new DBHelper(InputBeli.this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
                    db = dbhelper.getWritableDatabase();

                    //region kurangi stok
                    if (GlobalVars.SETTING_KODECABANG.equals(input_tambahstokkodecabang)) {
                        //region RECALC COGS
                        Utils.HitungModalSimpleAverage(db, _no, "", "", true);
                        //endregion RECALC COGS

                        db.execSQL("UPDATE tbbarang SET Stok=Stok-(SELECT QtyK" +
                                "                FROM tbbeliitem" +
                                "                WHERE _no='"+_no+"' " +
                                "                 AND NamaBarang=tbbarang.NamaBarang " +
                                "                 AND SatuanK=tbbarang.Satuan " +
                                "                 AND UrutanItem='"+urutanitem+"') " +
                                "WHERE EXISTS (SELECT tbbeli.IDExim" +
                                "              FROM tbbeli, tbbeliitem" +
                                "              WHERE tbbeliitem._no='"+_no+"' " +
                                "                AND tbbeliitem.NamaBarang=tbbarang.NamaBarang " +
                                "                AND tbbeliitem.SatuanK=tbbarang.Satuan " +
                                "                AND tbbeliitem._no=tbbeli._no " +
                                "                AND tbbeliitem.UrutanItem='"+urutanitem+"' " +
                                "                AND NOT EXISTS (SELECT tbK.IDExim FROM tbkoreksistok tbK WHERE tbK.NamaBarang=tbbeliitem.NamaBarang AND tbK.Satuan=tbbeliitem.SatuanK AND tbK.KodeCabang=tbbeli.TambahStokKodeCabang AND tbK.Koreksi<>0 AND (tbK.Tanggal||tbK.Waktu)>=(tbbeli.Tanggal||tbbeli.Waktu)) " +
                                ");");

                        // This queues name, unit and variants for the marketplace stock update
                        // under the same correction-date condition as the stock update. Missing
                        // variants are stored as ''.
                        db.execSQL("INSERT INTO tbupdatestokmp SELECT tbbeliitem.NamaBarang, tbbeliitem.SatuanK, IFNULL(tbbeliitemvarian.Varian1,'') Varian1, IFNULL(tbbeliitemvarian.Varian2,'') Varian2 FROM tbbeliitem LEFT JOIN tbbeliitemvarian ON tbbeliitem._no=tbbeliitemvarian._no AND tbbeliitem.UrutanItem=tbbeliitemvarian.UrutanItem WHERE EXISTS (SELECT tbbeli.IDExim" +
                                "              FROM tbbeli, tbbeliitem" +
                                "              WHERE tbbeliitem._no='"+_no+"' " +
                                "                AND tbbeliitem._no=tbbeli._no " +
                                "                AND tbbeliitem.UrutanItem='"+urutanitem+"' " +
                                "                AND NOT EXISTS (SELECT tbK.IDExim FROM tbkoreksistok tbK WHERE tbK.NamaBarang=tbbeliitem.NamaBarang AND tbK.Satuan=tbbeliitem.SatuanK AND tbK.KodeCabang=tbbeli.TambahStokKodeCabang AND tbK.Koreksi<>0 AND (tbK.Tanggal||tbK.Waktu)>=(tbbeli.Tanggal||tbbeli.Waktu)) " +
                                ");");

                        //Updatestok per varian
                        Utils.updateStokVarianPerItem(InputBeli.this, "tbbeli", _no, urutanitem, "-");
                    }
                    //endregion kurangi stok

                    //tandai tanggal dan waktu beli (untuk recalc HPP cabang)
                    Utils.catatTanggalRecalcByNoTransaksi(InputBeli.this, Utils.MATransaksi.Beli, _no);

                    //jalankan hapus
                    String query = "DELETE FROM tbbeliitem WHERE _no="+ _no +" AND UrutanItem='"+urutanitem+"';";
                    // The item rows are deleted only after the stock update and the tbupdatestokmp
                    // insert, because both read QtyK, units and variants from these rows.
                    db.execSQL(query);
                    query = "DELETE FROM tbbeliitemvarian WHERE _no="+ _no +" AND UrutanItem='"+urutanitem+"';";
                    db.execSQL(query);

                    dbhelper.close();

                    //set maju progressnya satu
                    pDialog.setProgress(++idx);
                }
            }

            // The result is not used; onPostExecute reads baris instead.
            return null;
        }

        @Override
        public void onProgressUpdate(Integer... values) {
            // This always shows idx, which is already advanced directly inside doInBackground.
            pDialog.setProgress(idx);
        }

        @Override
        public void onPostExecute(Integer countss) {
            //hapus barisnya di listitem juga
            for (int i = baris.size() - 1; i >= 0; i--) {
                int tempBaris = baris.get(i);
                // tempBaris is an int, so this calls remove(int index) rather than remove(Object);
                // boxing it would remove nothing.
                arrList.remove(tempBaris);
            }
            setMinimalHeightListView();
            adapter.notifyDataSetChanged();
            Utils.setListViewHeightBasedOnChildren(lstItem);

            //Update header
            UpdateHeader();

            // Marks the purchase as changed after rows are removed.
            bAdaUbahBeli = true;

            //recalc total berdasarkan barang yang dipilih
            BacaTotal();

            //region Kembalikan ke Ganti Kode Cabang yang sebelum-nya
            for (int i = 0; i < arrKodeCabang.length; i++) {
                if (arrKodeCabang[i].equals(tempKodeCabang)) {
                    cmbTambahStokKodeCabang.setSelection(i);
                    break;
                }
            }
            //endregion Kembalikan ke Ganti Kode Cabang yang sebelum-nya

            bModeHapus = false;
            tampilModeHapus(bModeHapus);

            //remove pDialog
            pDialog.dismiss();
        }
    }

}

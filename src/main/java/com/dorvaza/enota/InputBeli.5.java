package com.dorvaza.enota;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatAutoCompleteTextView;
import androidx.core.content.FileProvider;

import com.dorvaza.enota.bluetooth.BluetoothHandler;
import com.dorvaza.enota.mod.DBHelper;
import com.dorvaza.enota.mod.FilterAdapter;
import com.dorvaza.enota.mod.GlobalVars;
import com.dorvaza.enota.mod.PopupBayar;
import com.dorvaza.enota.mod.Utils;
import com.dorvaza.enota.notification.NotificationConfig;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import pub.devrel.easypermissions.EasyPermissions;

public class InputBeli extends AppCompatActivity implements EasyPermissions.PermissionCallbacks, BluetoothHandler.HandlerInterface {

    TextView lblLabelEmpty,txtTanggal,lblLabelSubTotal,lblSubTotal,lblLabelDiskon,
        lblLabelPajak,lblPajakRp,lblLabelPajak2,lblPajak2Rp,
        lblLabelOngkir,lblLabelSisa,lblLabelTotal,lblLabelBayar,txtCatatan;
    ListView lstItem;
    AppCompatAutoCompleteTextView txtPemasok;
    Spinner cmbTambahStokKodeCabang;

    /**
     * Number of prints made from this screen instance; it starts at 0 each time the activity is
     * created.
     */
    int jumlah_cetak = 0;

    String FIELD_URUTANITEM = "UrutanItem";
    String FIELD_NAMABARANG = "NamaBarang";
    String FIELD_QTY = "Qty";
    String FIELD_SATUAN = "Satuan";
    String FIELD_LABELHARGASATUANDISKON = "LabelHargaSatuanDiskon";
    String FIELD_LABELAT = "LabelAt";
    String FIELD_HARGASATUAN = "HargaSatuan";
    String FIELD_DISKON = "Diskon";
    String FIELD_JUMLAHHARGA = "JumlahHarga";
    String FIELD_CATATANITEM = "CatatanItem";
    String FIELD_VARIAN = "Varian";
    String FIELD_FLAGHAPUS = "FlagHapus";
    String FIELD_QTYK = "QtyK";
    String FIELD_SATUANK = "SatuanK";
    String _KODECABANG_ = "";
    /**
     * "-1" means no tbbeli row exists yet. BuatHeader replaces it with the new row id, and both
     * BuatHeader and UpdateHeader branch on this value.
     */
    String _no = "";
    String input_tanggal = "";
    String input_pemasok = "";
    String input_catatan = "";
    String input_tambahstokkodecabang = "";
    String prev_tanggalYmd = "";

    ArrayList<HashMap<String, String>> arrList = new ArrayList<>();
    InputBeliAdapter adapter;
    int jumPilih = 0;
    MenuItem mnuOK, mnuBayar, mnuHapus, mnuCheckAll;
    ActionBar actionBar;
    boolean bPilihSemua = false;

    String labelDISKON = "";
    String labelPAJAK = "";
    String labelINCLUSIVE = "";
    String labelPAJAK2 = "";
    String labelSISA = "";
    String labelKEMBALI = "";

    PopupBayar popupBayar;

    /**
     * Set when the payment popup changed the note.
     */
    boolean bAdaUbahBeli = false;

    /**
     * Creates the tbbeli header only while _no is "-1", with zero totals and the current purchase
     * tax settings copied from tbsetting. The note then keeps those tax values even if tbsetting
     * changes later.
     */
    private void BuatHeader() {
        //CEK APAKAH HEADER BELI SUDAH DIBUAT? JIKA BELUM, BUAT HEADER BELI DENGAN field-field yang masih KOSONG
        input_tanggal = txtTanggal.getText().toString();
        input_pemasok = txtPemasok.getText().toString();
        input_catatan = txtCatatan.getText().toString();
        // With no spinner selection, getSelectedItem() gives null and toString() throws. The catch
        // keeps the previous input_tambahstokkodecabang.
        try {
            input_tambahstokkodecabang = cmbTambahStokKodeCabang.getSelectedItem().toString();
        } catch (Exception e) {}

        if (_no.equals("-1")) {

            int bPajak = 0;
            int bInclusive = 0;
            double pajakPersen = 0;
            int bPajak2 = 0;
            double pajak2Persen = 0;
            String labelLainLain = "";
            DBHelper c0h = new DBHelper(this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
            SQLiteDatabase cs = c0h.getWritableDatabase();
            Cursor cut = cs.rawQuery("SELECT * FROM tbsetting", null);
            if ((cut != null) && (cut.moveToFirst())) {
                bPajak = cut.getInt(cut.getColumnIndexOrThrow("Beli_"+"bPajak"));
                bInclusive = cut.getInt(cut.getColumnIndexOrThrow("Beli_"+"bInclusive"));
                pajakPersen = cut.getDouble(cut.getColumnIndexOrThrow("Beli_"+"PajakPersen"));
                bPajak2 = cut.getInt(cut.getColumnIndexOrThrow("Beli_"+"bPajak2"));
                pajak2Persen = cut.getDouble(cut.getColumnIndexOrThrow("Beli_"+"Pajak2Persen"));
                labelLainLain = cut.getString(cut.getColumnIndexOrThrow("Beli_"+"LabelLainLain"));
            }
            cut.close();
            c0h.close();

            //BUAT HEADER BARU
            DBHelper ch = new DBHelper(this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
            SQLiteDatabase cdb = ch.getWritableDatabase();
            Calendar c = Calendar.getInstance();
            // Time of day only, for example 14:05:09; the date comes from txtTanggal.
            String timeNow = new SimpleDateFormat("HH:mm:ss").format(c.getTime());
            ContentValues values = new ContentValues();
            values.put("NotaPemasok", "");
            values.put("Tanggal", Utils.indoDateToDBDate(input_tanggal));
            values.put("Waktu", timeNow);
            values.put("Nama", input_pemasok);
            values.put("bDiskon", 0);
            values.put("Diskon", "");
            values.put("bPajak", bPajak);
            values.put("bInclusive", bInclusive);
            values.put("PajakPersen", pajakPersen);
            values.put("bPajak2", bPajak2);
            values.put("Pajak2Persen", pajak2Persen);
            values.put("bOngkir", 0);
            values.put("bLainLain", 0);
            values.put("LabelLainLain", labelLainLain);
            values.put("SubTotal", 0);
            values.put("DiskonRp", 0);
            values.put("PajakRp", 0);
            values.put("Pajak2Rp", 0);
            values.put("Ongkir", 0);
            values.put("LainLain", 0);
            values.put("Total", 0);
            values.put("Bayar", 0);
            values.put("Catatan", input_catatan);
            // Joins the EXIM time stamp with an MD5 of a random number plus the Firebase id, so
            // rows made on different devices at the same time still get different IDExim values.
            values.put("IDExim", Utils.getTglWktEXIM() + Utils.md5(Utils.AngkaAcak(999999) + NotificationConfig.FirebaseId));
            values.put("KodeCabang", GlobalVars.SETTING_KODECABANG);
            values.put("Username", GlobalVars.SETTING_USERNAME);
            values.put("bUpload", 0);
            values.put("Cetak", 0);

            //Tambah Stok utk Kode Cabang
            if (input_tambahstokkodecabang.isEmpty()) {input_tambahstokkodecabang= GlobalVars.SETTING_KODECABANG;}
            // Never stored empty: an empty selection falls back to the device's own
            // SETTING_KODECABANG just above.
            values.put("TambahStokKodeCabang", input_tambahstokkodecabang);

            cdb.insert("tbbeli", null, values);
            // last_insert_rowid() is per connection, so this must run on cdb right after the
            // insert and before ch.close(). FROM tbbeli yields one identical row per table row,
            // and only the first is read.
            cut = cdb.rawQuery("SELECT last_insert_rowid() _last FROM tbbeli", null);
            if ((cut != null) && (cut.moveToFirst())) {
                this._no = cut.getString(cut.getColumnIndexOrThrow("_last"));
            }
            cut.close();
            ch.close();

            // Raised after a header is created so DaftarBeli knows its list has changed.
            DaftarBeli.isDirty=true;
        }
    }
    /**
     * Does nothing while the header does not exist yet. The header row is written first so the
     * date recalculation and updateTotalNota read the new values.
     */
    private void UpdateHeader() {
        //QUERY UPDATE_HEADER_BELI SESUAI PARAMETER NO
        input_tanggal = txtTanggal.getText().toString();
        input_pemasok = txtPemasok.getText().toString();
        input_catatan = txtCatatan.getText().toString();
        try {
            input_tambahstokkodecabang = cmbTambahStokKodeCabang.getSelectedItem().toString();
        } catch (Exception e) {}

        if (!_no.equals("-1")) {
            DBHelper ch = new DBHelper(this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
            SQLiteDatabase cdb = ch.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("Tanggal", Utils.indoDateToDBDate(input_tanggal));
            values.put("Nama", input_pemasok);
            values.put("Catatan", input_catatan);

            //Tambah Stok utk Kode Cabang
            if (input_tambahstokkodecabang.isEmpty()) {input_tambahstokkodecabang= GlobalVars.SETTING_KODECABANG;}
            values.put("TambahStokKodeCabang", input_tambahstokkodecabang);

            cdb.update("tbbeli", values, "_no=?", new String[]{_no});
            // Tracks the branch code last written to this note.
            this._KODECABANG_ = input_tambahstokkodecabang;

            ch.close();

            // Passes the date the note had before editing, so the recalculation also covers that
            // earlier date.
            Utils.catatTanggalRecalc(this, Utils.MATransaksi.Beli, prev_tanggalYmd);
            Utils.updateTotalNota(this, "tbbeli", _no, true);
            DaftarBeli.isDirty=true;
        }
    }

    /**
     * Both directions reset jumPilih to 0. Leaving the mode also clears every delete flag and
     * restores the title and menus. On entry, the title is set later by the toggles.
     */
    private void tampilModeHapus(boolean tampil) {
        if (!tampil) {
            double size = arrList.size();
            for (int i = 0; i < size; i++) {
                arrList.get(i).put(FIELD_FLAGHAPUS, "0");
            }
            actionBar.setTitle(getResources().getString(R.string.title_daftarbeli));
            actionBar.setHomeAsUpIndicator(null);
            mnuHapus.setVisible(false);
            mnuCheckAll.setVisible(false);
            mnuBayar.setVisible(true);
            mnuOK.setVisible(true);
        }
        else {
            actionBar.setHomeAsUpIndicator(R.drawable.ic_clear_white_24dp);
            mnuHapus.setVisible(true);
            mnuCheckAll.setVisible(true);
            mnuBayar.setVisible(false);
            mnuOK.setVisible(false);
        }
        jumPilih = 0;
        adapter.notifyDataSetChanged();
    }
    /**
     * FIELD_FLAGHAPUS must hold "0" or "1". The placeholder row from setMinimalHeightListView
     * holds "", which Integer.valueOf rejects.
     */
    private void togglePilihHapus(int pos) {
        if (Integer.valueOf(arrList.get(pos).get(FIELD_FLAGHAPUS))==0) {
            arrList.get(pos).put(FIELD_FLAGHAPUS, "1");
            jumPilih++;
        }
        else {
            arrList.get(pos).put(FIELD_FLAGHAPUS, "0");
            jumPilih--;
            // Keeps the count from going below zero if flags and jumPilih ever disagree.
            if (jumPilih<=0) {jumPilih=0;}
        }

        // bPilihSemua tells togglePilihHapusSemua which way to flip. For example, 3 rows with 3
        // flagged gives true, and the next check-all clears all of them.
        if (jumPilih==arrList.size()) {bPilihSemua=true;}
        else {bPilihSemua=false;}

        actionBar.setTitle(""+jumPilih);
        adapter.notifyDataSetChanged();
    }
    private void togglePilihHapusSemua() {
        if (bPilihSemua) {
            jumPilih=0;
            double size = arrList.size();
            for (int i = 0; i < size; i++) {
                arrList.get(i).put(FIELD_FLAGHAPUS, "0");
            }
            bPilihSemua=false;
        }
        else {
            double size = arrList.size();
            jumPilih=(int)size;
            for (int i = 0; i < size; i++) {
                arrList.get(i).put(FIELD_FLAGHAPUS, "1");
            }
            bPilihSemua=true;
        }
        actionBar.setTitle(""+jumPilih);
        adapter.notifyDataSetChanged();
    }
    private void konfirmasiHapus() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.dialog_hapus));
        // Item 0 is OK and starts the background delete. Choosing Batal or dismissing the dialog
        // deletes nothing.
        builder.setItems(new String[]{getResources().getString(R.string.dialog_ok), getResources().getString(R.string.dialog_batal)},
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            new BackgroundHapusProgress().execute();
                        }
                    }
                });
        builder.show();
    }

    /**
     * An empty list gets one all-blank row so the ListView keeps one row of height under the empty
     * label. Afterwards arrList is no longer empty, so a second call adds nothing, and size() is
     * not the item count.
     */
    private void setMinimalHeightListView() {
        if (arrList.isEmpty()) {
            lblLabelEmpty.setVisibility(View.VISIBLE);
            HashMap<String, String> map = new HashMap<>();
            map.put(FIELD_URUTANITEM, "");
            map.put(FIELD_NAMABARANG, "");
            map.put(FIELD_QTY, "");
            map.put(FIELD_SATUAN, "");
            map.put(FIELD_LABELHARGASATUANDISKON, "");
            map.put(FIELD_HARGASATUAN, "");
            map.put(FIELD_DISKON, "");
            map.put(FIELD_JUMLAHHARGA, "");
            map.put(FIELD_CATATANITEM, "");
            map.put(FIELD_FLAGHAPUS, "");
            map.put(FIELD_QTYK, "");
            map.put(FIELD_SATUANK, "");
            map.put(FIELD_VARIAN, "");
            arrList.add(map);
        }
        else {
            lblLabelEmpty.setVisibility(View.GONE);
        }
    }
    private void setListView() {
        // The key array and the view id array pair up by position, so an entry added to one must
        // go in the same place in the other.
        adapter = new InputBeliAdapter(InputBeli.this, arrList, R.layout.listview_item,
                new String[] {FIELD_URUTANITEM, FIELD_NAMABARANG, FIELD_QTY, FIELD_SATUAN, FIELD_LABELHARGASATUANDISKON, FIELD_LABELAT,
                        FIELD_HARGASATUAN, FIELD_DISKON, FIELD_JUMLAHHARGA, FIELD_CATATANITEM, FIELD_VARIAN, FIELD_FLAGHAPUS, FIELD_QTYK, FIELD_SATUANK
                },
                new int[] {R.id.lblUrutanItem, R.id.lblNamaBarang, R.id.lblQty, R.id.lblSatuan, R.id.lblLabelHargaSatuanDiskon, R.id.lblAt,
                        R.id.lblHargaSatuan, R.id.lblDiskon, R.id.lblJumlahHarga, R.id.lblCatatanItem, R.id.lblVarian, R.id.lblHapus, R.id.lblQtyK, R.id.lblSatuanK
                });
        lstItem.setAdapter(adapter);
        // Must follow setAdapter because the height is worked out from the adapter's rows.
        Utils.setListViewHeightBasedOnChildren(lstItem);
    }
    private void PopulateAutoCompletePemasok() {
        ArrayList<HashMap<String, String>> list = new ArrayList<>();

        DBHelper ch = new DBHelper(this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
        SQLiteDatabase cdb = ch.getWritableDatabase();
        // UNION drops duplicate names across past purchases and tbbarang, so each supplier is
        // listed once, sorted A to Z.
        Cursor cut = cdb.rawQuery("SELECT Pemasok FROM (SELECT Nama Pemasok FROM tbbeli UNION SELECT Pemasok FROM tbbarang GROUP BY Pemasok) t0 ORDER BY Pemasok ASC", null);
        if ((cut != null) && (cut.moveToFirst())) {
            do {
                //ISI
                String pemasok = cut.getString(cut.getColumnIndexOrThrow("Pemasok"));

                HashMap<String, String> map = new HashMap<>();
                map.put("Pemasok", pemasok);
                list.add(map);
            } while(cut.moveToNext());
        }
        cut.close();
        ch.close();

        FilterAdapter adapter = new FilterAdapter(this, list, R.layout.dropdown_simple,
                new String[] {"Pemasok"}, new int[] {R.id.lblItem});
        // Suggestions appear after one typed character.
        txtPemasok.setThreshold(1);
        txtPemasok.setAdapter(adapter);
    }
    private void tampilPopupBayar() {
        popupBayar = new PopupBayar();
        // A change to the payment reloads all data, while deleting a payment item only reloads the
        // totals. Both mark the note and DaftarBeli as changed.
        popupBayar.TampilPopupBayar(this, "tbbeli", _no, new PopupBayar.ListenerPopupBayar() {
            @Override
            public void onReturnValue(boolean before) {
                BacaData();
                bAdaUbahBeli = true;
                DaftarBeli.isDirty=true;
            }

            @Override
            public void onDeleteItem() {
                BacaTotal();
                bAdaUbahBeli = true;
                DaftarBeli.isDirty=true;
            }
        });
    }

    /**
     * Loads the custom labels from tbsetting. An empty custom label keeps the resource default.
     * Tax flags count as on only when they are exactly 1.
     */
    private void SetLabel() {
        int bPajak = 0;
        int bInclusive = 0;
        double pajakPersen = 0;
        int bPajak2 = 0;
        double pajak2Persen = 0;

        DBHelper ch = new DBHelper(this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
        SQLiteDatabase cs = ch.getWritableDatabase();
        Cursor cut = cs.rawQuery("SELECT * FROM tbsetting", null);
        if ((cut != null) && (cut.moveToFirst())) {
            bPajak = cut.getInt(cut.getColumnIndexOrThrow("Beli_"+"bPajak"))==1 ? 1 : 0;
            bInclusive = cut.getInt(cut.getColumnIndexOrThrow("Beli_"+"bInclusive"))==1 ? 1 : 0;
            bPajak2 = cut.getInt(cut.getColumnIndexOrThrow("Beli_"+"bPajak2"))==1 ? 1 : 0;
            pajakPersen = cut.getDouble(cut.getColumnIndexOrThrow("Beli_"+"PajakPersen"));
            pajak2Persen = cut.getDouble(cut.getColumnIndexOrThrow("Beli_"+"Pajak2Persen"));

            String xlabelSUBTOTAL = cut.getString(cut.getColumnIndexOrThrow("LabelSUBTOTAL"));
            if (!xlabelSUBTOTAL.isEmpty()) {lblLabelSubTotal.setText(xlabelSUBTOTAL);}

            String xlabelDISKON = cut.getString(cut.getColumnIndexOrThrow("LabelDISKON"));
            labelDISKON = getResources().getString(R.string.preview_diskon);
            if (!xlabelDISKON.isEmpty()) {labelDISKON = xlabelDISKON; lblLabelDiskon.setText(xlabelDISKON);}

            String xlabelPAJAK = cut.getString(cut.getColumnIndexOrThrow("LabelPAJAK"));
            labelPAJAK = getResources().getString(R.string.preview_pajak);
            if (!xlabelPAJAK.isEmpty()) {labelPAJAK = xlabelPAJAK; lblLabelPajak.setText(xlabelPAJAK);}

            String xlabelINCLUSIVE = cut.getString(cut.getColumnIndexOrThrow("LabelINCLUSIVE"));
            labelINCLUSIVE = getResources().getString(R.string.preview_inclusive);
            if (!xlabelINCLUSIVE.isEmpty()) {labelINCLUSIVE = xlabelINCLUSIVE;}

            String xlabelPAJAK2 = cut.getString(cut.getColumnIndexOrThrow("LabelPAJAK2"));
            labelPAJAK2 = getResources().getString(R.string.preview_pajak2);
            if (!xlabelPAJAK2.isEmpty()) {labelPAJAK2 = xlabelPAJAK2; lblLabelPajak2.setText(xlabelPAJAK2);}

            String xlabelONGKIR = cut.getString(cut.getColumnIndexOrThrow("LabelONGKIR"));
            if (!xlabelONGKIR.isEmpty()) {lblLabelOngkir.setText(xlabelONGKIR);}

            String xlabelTOTAL = cut.getString(cut.getColumnIndexOrThrow("LabelTOTAL"));
            if (!xlabelTOTAL.isEmpty()) {lblLabelTotal.setText(xlabelTOTAL);}

            String xlabelBAYAR = cut.getString(cut.getColumnIndexOrThrow("LabelBAYAR"));
            if (!xlabelBAYAR.isEmpty()) {lblLabelBayar.setText(xlabelBAYAR);}

            String xlabelSISA = cut.getString(cut.getColumnIndexOrThrow("LabelSISA"));
            labelSISA = getResources().getString(R.string.preview_sisa);
            if (!xlabelSISA.isEmpty()) {labelSISA = xlabelSISA; lblLabelSisa.setText(xlabelSISA);}

            String xlabelKEMBALI = cut.getString(cut.getColumnIndexOrThrow("LabelKEMBALI"));
            labelKEMBALI = getResources().getString(R.string.preview_kembali);
            if (!xlabelKEMBALI.isEmpty()) {labelKEMBALI = xlabelKEMBALI;}
        }

        // Only a new note shows tax rows here, built from the current settings with amounts of
        // "0".
        if (_no.equals("-1")) {
            //SETTING PAJAK
            if (bPajak!=0) {

                lblPajakRp.setText("0");
                String aw1 = (bInclusive!=0) ? " "+labelINCLUSIVE : "";
                // The text is the tax label, then the inclusive label if inclusive is on, then the
                // formatted percent and "%".
                lblLabelPajak.setText(labelPAJAK+aw1+" "+Utils.formatPersen(pajakPersen)+"%");
                //Tampilkan
                lblPajakRp.setVisibility(View.VISIBLE);
                lblLabelPajak.setVisibility(View.VISIBLE);
                lblLabelSubTotal.setVisibility(View.VISIBLE);
                lblSubTotal.setVisibility(View.VISIBLE);
            }
            if (bPajak2!=0) {
                lblPajak2Rp.setText("0");
                lblLabelPajak2.setText(labelPAJAK2+" "+Utils.formatPersen(pajak2Persen)+"%");
                //Tampilkan
                lblPajak2Rp.setVisibility(View.VISIBLE);
                lblLabelPajak2.setVisibility(View.VISIBLE);
                lblLabelSubTotal.setVisibility(View.VISIBLE);
                lblSubTotal.setVisibility(View.VISIBLE);
            }
        }

    }

    /**
     * Each print adds 1 to Cetak and resets bUpload to 0, so the row is marked for upload again.
     */
    private void updateCetak(){
        //Update cetak di tbbeli
        DBHelper ch = new DBHelper(this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
        SQLiteDatabase cds = ch.getWritableDatabase();
        cds.execSQL("UPDATE tbbeli SET Cetak=Cetak+1, bUpload=0 WHERE _no=?", new Object[]{_no});
        cds.close();

        //kirim EVENT UPDATE DAFTAR BELI, KALAU INI CETAK PERTAMA
        if (jumlah_cetak==0){
            DaftarBeli.isDirty=true;
            MainActivity.bPerluUploadBeli=true;
        }
        jumlah_cetak++;
    }
    private void sharePDF(){
        // createPdfA4 must finish writing the file at the same path that is built below before it
        // is shared.
        createPdfA4();
        File file = new File(getExternalFilesDir(null), File.separator + "Documents/" + getResources().getString(R.string.title_labelbeli).toLowerCase() + ".pdf");
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.setType("application/pdf");
        // The authority packageName + ".fileprovider" must match the provider declared for the
        // app, otherwise getUriForFile throws.
        Uri apkURI = FileProvider.getUriForFile(getApplicationContext(), getPackageName() + ".fileprovider", file);
        intent.putExtra(Intent.EXTRA_STREAM, apkURI);
        startActivity(Intent.createChooser(intent,getResources().getString(R.string.share_using)));
    }
    public void printDocument() {
        PrintManager printManager=(PrintManager) getSystemService(PRINT_SERVICE);
        PrintAttributes.Builder builder = new PrintAttributes.Builder();
        builder.setMediaSize(PrintAttributes.MediaSize.NA_LETTER);
        printManager.print(getString(R.string.app_name) + " A4 PDF", new MyPrintPDFAdapter(this), builder.build());
    }
}

package com.dorvaza.enota;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

import com.dorvaza.enota.bluetooth.BluetoothHandler;
import com.dorvaza.enota.mod.DBHelper;
import com.dorvaza.enota.mod.GlobalVars;
import com.dorvaza.enota.mod.Utils;
import com.zj.btsdk.BluetoothService;
import java.util.ArrayList;
import java.util.HashMap;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * Screen for creating or editing one row of tbbeli and its tbbeliitem rows. Saving it also adjusts
 * the tbbarang stock, and it can print or share the note.
 */
public class InputBeli extends AppCompatActivity implements EasyPermissions.PermissionCallbacks, BluetoothHandler.HandlerInterface {
    /**
     * Static, so every instance shares it. It is rebuilt from the characters-per-line setting
     * whenever the printer settings are confirmed.
     */
    static String sep = "";

    TextView txtTanggal;

    AppCompatAutoCompleteTextView txtPemasok;

    Spinner cmbTambahStokKodeCabang;
    String[] arrKodeCabang;

    ScrollView scrollView;
    ListView lstItem;
    TextView txtCatatan;
    boolean bInputItem=false;
    boolean bModeHapus=false;
    boolean bKonfirmasiSudahCetak=false;
    boolean bAdaUbahBeli=false;
    int jumlah_cetak=0;

    String _KODECABANG_="", _no="", _username="", _kodecabang="";

    MenuItem mnuAturPrinter, mnuPrintA4, mnuShareA4, mnuPrintStruk;

    /**
     * Request codes for startActivityForResult. They must stay distinct from the codes 1 and 2
     * that onActivityResult treats as Bluetooth results.
     */
    int TAMBAHITEM=1001, UBAHITEM=1002;
    int TAMBAHTOTAL=999;

    ArrayList<HashMap<String, String>> arrList = new ArrayList<>();

    private BluetoothService mService = null;
    private String macAddressPrinterDipilih="";
    private void goTambahItem()
    {
        bInputItem=true;
        Intent intent = new Intent(this, InputItem.class);
        intent.setAction("Tambah Item");
        intent.putExtra("tipetransaksi","INPUTITEMBELI");
        intent.putExtra("_no", _no);
        intent.putExtra("urutanitem", urutanitem);

        // A list holding a single row with an empty name and empty unit is a placeholder, so the
        // item screen is told there are no items yet.
        if(arrList.size()==1 && arrList.get(0).get(FIELD_NAMABARANG).isEmpty() && arrList.get(0).get(FIELD_SATUAN).isEmpty()) {
            intent.putExtra("jumlahitem",0);
        } else {
            intent.putExtra("jumlahitem",arrList.size());
        }
        intent.putExtra("prev_namabarang", "");
        intent.putExtra("input_namapelanggan","");

        // Keeps the spinner in step with _KODECABANG_. If no code matches, the current selection
        // stays as it is.
        for(int i = 0; i< arrKodeCabang.length; i++)
            if(arrKodeCabang[i].equals(_KODECABANG_)) {
                cmbTambahStokKodeCabang.setSelection(i);
                break;
            }
        intent.putExtra("prev_tambahstokkodecabang", _KODECABANG_);
        intent.putExtra("_KODECABANG_", _KODECABANG_);

        this.startActivityForResult(intent, TAMBAHITEM);
    }

    private void goUbahItem(View v, int position)
    {
        bInputItem=true;
        ubah_idxlstitem=position;
        // The row's sequence label must hold a plain integer, or Integer.valueOf throws
        // NumberFormatException.
        ubah_urutanitem=Integer.valueOf(((TextView) v.findViewById(R.id.lblUrutanItem)).getText().toString());

        input_namabarang=((TextView) v.findViewById(R.id.lblNamaBarang)).getText().toString();
        input_satuan=((TextView) v.findViewById(R.id.lblSatuan)).getText().toString();

        input_qty=Utils.stringCurToDouble(((TextView) v.findViewById(R.id.lblQty)).getText().toString());
        input_hargasatuan=Utils.stringCurToDouble(((TextView) v.findViewById(R.id.lblHargaSatuan)).getText().toString());
        input_diskon=((TextView) v.findViewById(R.id.lblDiskon)).getText().toString();
        input_jumlahharga=Utils.stringCurToDouble(((TextView) v.findViewById(R.id.lblJumlahHarga)).getText().toString());
        input_catatanitem=((TextView) v.findViewById(R.id.lblCatatanItem)).getText().toString();

        //BELI
        input_qtyk=Utils.stringCurToDouble(((TextView) v.findViewById(R.id.lblQtyK)).getText().toString());
        input_satuank=((TextView) v.findViewById(R.id.lblSatuanK)).getText().toString();

        Intent intent = new Intent(this, InputItem.class);
        intent.setAction("Ubah Item");
        intent.putExtra("tipetransaksi","INPUTITEMBELI");
        intent.putExtra("_no", _no);
        intent.putExtra("ubah_urutanitem", ubah_urutanitem);

        intent.putExtra("input_namapelanggan","");

        intent.putExtra("prev_namabarang", input_namabarang);
        intent.putExtra("prev_satuan", input_satuan);
        intent.putExtra("prev_qty", input_qty);

        intent.putExtra("input_namabarang", input_namabarang);
        intent.putExtra("input_satuan", input_satuan);
        intent.putExtra("input_qty", input_qty);
        intent.putExtra("input_hargasatuan", input_hargasatuan);
        intent.putExtra("input_diskon",input_diskon);
        intent.putExtra("input_jumlahharga", input_jumlahharga);
        intent.putExtra("input_catatanitem", input_catatanitem);

        //BELI
        intent.putExtra("prev_satuanb", input_satuan);
        intent.putExtra("prev_satuank", input_satuank);
        intent.putExtra("prev_qtyk", input_qtyk);

        for(int i = 0; i< arrKodeCabang.length; i++)
            if(arrKodeCabang[i].equals(_KODECABANG_)) {
                cmbTambahStokKodeCabang.setSelection(i);
                break;
            }
        intent.putExtra("prev_tambahstokkodecabang", _KODECABANG_);
        intent.putExtra("_KODECABANG_", _KODECABANG_);

        this.startActivityForResult(intent, UBAHITEM);
    }

    @Override
    public void onResume(){
        super.onResume();
        // Reloads only when returning from the item screen, not on every resume.
        if (bInputItem) {
            txtTanggal.requestFocus();
            bInputItem = false; // membuat agar listener EditText bekerja dengan benar

            BacaData();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Stops the printer connection so it does not outlive the screen.
        if(mService!=null)
            mService.stop();
        mService=null;
    }
    MenuItem mnuCheckAll, mnuHapus, mnuOK, mnuBayar;
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        this.getMenuInflater().inflate(R.menu.inputbeli, menu);

        mnuCheckAll=menu.findItem(R.id.mnuCheckAll);
        mnuHapus=menu.findItem(R.id.mnuHapus);
        mnuOK=menu.findItem(R.id.mnuOK);
        mnuBayar=menu.findItem(R.id.mnuBayar);
        mnuPrintStruk=menu.findItem(R.id.mnuPrintStruk);
        mnuAturPrinter=menu.findItem(R.id.mnuAturPrinter);
        mnuPrintA4=menu.findItem(R.id.mnuPrintA4);
        mnuShareA4=menu.findItem(R.id.mnuShareA4);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) { //28 //9
            menu.setGroupDividerEnabled(true);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // While delete mode is on, Home only leaves delete mode and does not close the
                // screen.
                if(bModeHapus) {
                    bModeHapus = false;
                    tampilModeHapus(bModeHapus);
                } else {
                    onBackPressed();
                    finish();
                }

                return true;
            case R.id.mnuAturPrinter:
                Utils.dialogAturPrinter(this, 2, new Utils.InterfaceAturPrinter() {
                    @Override
                    public void onclickOK() {
                        // new char[n] is filled with '\0', and each one becomes '-'. For example,
                        // a setting of 32 gives a line of 32 dashes.
                        sep =  new String(new char[GlobalVars.SETTING_JUMLAHKARAKTER_PERBARIS]).replace("\0", "-");
                    }
                });
                return true;
            case R.id.mnuCheckAll:
                togglePilihHapusSemua();
                return true;
            case R.id.mnuBayar:
                // A note tied to another branch cannot go to payment, unless
                // MainActivity.getPemilikUsaha is "1".
                if(!_kodecabang.isEmpty()
                        && !GlobalVars.SETTING_KODECABANG.equals(_kodecabang) &&!MainActivity.getPemilikUsaha.equals("1") ){ //CABANG AGEN
                    Toast.makeText(this,
                            getResources()
                                    .getString(R.string.cabang_tidakbisahapus_cabanglain),
                            Toast.LENGTH_LONG)
                            .show();

                    return false;
                }
                tampilPopupBayar();
                return true;
            case R.id.mnuPrintStruk:
                if(setupBluetooth()) {
                    printText();
                }
                return true;
            case R.id.mnuPrintA4:
                // The confirmation appears only on the first print (jumlah_cetak 0) and only when
                // the "don't show" preference is off. Every path calls updateCetak before
                // printing.
                if(!Utils.bacaPreferences(this, GlobalVars.PREF_JANGANTAMPILPESANPRINTA4)){
                    if(jumlah_cetak == 0) {
                        Utils.KonfirmCetak(this, 3, new Utils.Listener() {
                            @Override
                            public void onReturnValue(boolean tampilkan) {
                                if(tampilkan) {
                                    updateCetak();
                                    printDocument();
                                }
                            }
                        });
                    } else {
                        updateCetak();
                        printDocument();
                    }
                } else {
                    updateCetak();
                    printDocument();
                }
                return true;
            case R.id.mnuShareA4:
                // Same rule as A4 printing, using the share-PDF preference.
                if(!Utils.bacaPreferences(this, GlobalVars.PREF_JANGANTAMPILPESANSHAREPDF)){
                    if(jumlah_cetak == 0) {
                        Utils.KonfirmCetak(this, 4, new Utils.Listener() {
                            @Override
                            public void onReturnValue(boolean tampilkan) {
                                if(tampilkan) {
                                    updateCetak();
                                    sharePDF();
                                }
                            }
                        });
                    } else {
                        updateCetak();
                        sharePDF();
                    }
                } else {
                    updateCetak();
                    sharePDF();
                }

                return true;
            case R.id.mnuHapus:
                // With no password configured, deletion goes straight to the confirmation.
                if(Utils.BacaSetting(this,"Passwd").isEmpty()) {
                    konfirmasiHapus();
                } else {
                    if(jumlah_cetak == 0) {
                        Utils.TanyaPasswd(this, getResources().getString(R.string.password_popup_hapusbeli),
                                new Utils.ListenerPasswd() {
                                    @Override
                                    public void onReturnValue(int hasil) {
                                        // Any non-zero answer from the password prompt is accepted
                                        // for an unprinted note.
                                        if (hasil != 0) {
                                            konfirmasiHapus();
                                        }
                                    }
                                });
                    } else {
                        Utils.TanyaPasswd(this, getResources().getString(R.string.password_popup_hapusbelisudahcetak),
                                new Utils.ListenerPasswd() {
                                    @Override
                                    public void onReturnValue(int hasil) {
                                        // For a printed note, result 1 deletes directly. Result 2
                                        // needs one extra confirmation, which
                                        // bKonfirmasiSudahCetak remembers for the rest of this
                                        // screen's life.
                                        if (hasil == 1) {
                                            konfirmasiHapus();
                                        } else if (hasil == 2) {
                                            if(bKonfirmasiSudahCetak) {
                                                konfirmasiHapus();
                                            } else {
                                                Utils.Konfirmasi(InputBeli.this, getResources().getString(R.string.konfirmasi_popup_sudahcetak_hapus),
                                                        new Utils.InterfaceKonfirmasi() {
                                                            @Override
                                                            public void onclickOK() {
                                                                bKonfirmasiSudahCetak = true;
                                                                konfirmasiHapus();
                                                            }
                                                        });
                                            }
                                        }
                                    }
                                });
                    }
                }
                return true;
            case R.id.mnuOK:
                // Saving is refused when _username is set, unless MainActivity.getPemilikUsaha is
                // "1".
                if(!_username.isEmpty() && !MainActivity.getPemilikUsaha.equals("1")){ //CABANG AGEN
                    Toast.makeText(this,
                            getResources()
                                    .getString(R.string.cabang_tidakbisahapus),
                            Toast.LENGTH_LONG)
                            .show();

                    return false;
                } else {
                    // Writes happen only if items changed or the date, supplier, note text or
                    // stock branch differ from the loaded values. Otherwise the screen just
                    // closes.
                    if(bAdaUbahBeli
                            || !prev_tanggal.equals(txtTanggal.getText().toString())
                            || !prev_pemasok.equals(txtPemasok.getText().toString())
                            || !prev_catatan.equals(txtCatatan.getText().toString())
                            || !new_tambahstokkodecabang.equals(prev_tambahstokkodecabang)) {

                        // "-1" marks a note that has no stored number yet, so there is no earlier
                        // stock effect to reverse.
                        boolean bNotaBaru = _no.equals("-1");

                        BuatHeader();

                        //JIKA ADA PERUBAHAN TANGGAL
                        if (!bNotaBaru && !prev_tanggal.equals(txtTanggal.getText().toString())) {
                            DaftarBeli.posInputBeli = -1;
                            DBHelper cdb = new DBHelper(this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
                            SQLiteDatabase db = cdb.getWritableDatabase();
                            db.execSQL("UPDATE tbbarang SET Stok=Stok-(SELECT IFNULL(SUM(QtyK),0) " +
                                    "               FROM tbbeliitem " +
                                    "               WHERE _no=? " +
                                    "                 AND NamaBarang=tbbarang.NamaBarang " +
                                    "                 AND SatuanK=tbbarang.Satuan " +
                                    "               GROUP BY NamaBarang, SatuanK) " +
                                    "WHERE EXISTS (SELECT tbbeli.IDExim " +
                                    "              FROM tbbeli, tbbeliitem " +
                                    "              WHERE tbbeliitem._no=? " +
                                    "                AND tbbeliitem.NamaBarang=tbbarang.NamaBarang " +
                                    "                AND tbbeliitem.SatuanK=tbbarang.Satuan " +
                                    "                AND tbbeliitem._no=tbbeli._no " +
                                    "                AND NOT EXISTS (SELECT tbK.IDExim FROM tbkoreksistok tbK WHERE tbK.NamaBarang=tbbeliitem.NamaBarang AND tbK.Satuan=tbbeliitem.SatuanK AND tbK.KodeCabang=tbbeli.TambahStokKodeCabang AND tbK.Koreksi<>0 AND (tbK.Tanggal||tbK.Waktu)>=(tbbeli.Tanggal||tbbeli.Waktu)) " +
                                    "              GROUP BY NamaBarang, SatuanK) ;", new Object[]{_no, _no});
                        }

                        // Variant stock is taken off before UpdateHeader and put back after it.
                        // This pair must keep surrounding UpdateHeader.
                        Utils.updateStokVarianPerNota(this, "tbbeli", _no, "-");

                        UpdateHeader();

                        Utils.updateStokVarianPerNota(this, "tbbeli", _no, "+");

                        //JIKA ADA PERUBAHAN TANGGAL
                        if (!bNotaBaru && !prev_tanggal.equals(txtTanggal.getText().toString())) {
                            DaftarBeli.posInputBeli = -1;
                            DBHelper cdb = new DBHelper(this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
                            SQLiteDatabase db = cdb.getWritableDatabase();
                            db.execSQL("UPDATE tbbarang SET Stok=Stok+(SELECT IFNULL(SUM(QtyK),0) " +
                                    "               FROM tbbeliitem " +
                                    "               WHERE _no=? " +
                                    "                 AND NamaBarang=tbbarang.NamaBarang " +
                                    "                 AND SatuanK=tbbarang.Satuan " +
                                    "               GROUP BY NamaBarang, SatuanK) " +
                                    "WHERE EXISTS (SELECT tbbeli.IDExim " +
                                    "              FROM tbbeli, tbbeliitem " +
                                    "              WHERE tbbeliitem._no=? " +
                                    "                AND tbbeliitem.NamaBarang=tbbarang.NamaBarang " +
                                    "                AND tbbeliitem.SatuanK=tbbarang.Satuan " +
                                    "                AND tbbeliitem._no=tbbeli._no " +
                                    "                AND NOT EXISTS (SELECT tbK.IDExim FROM tbkoreksistok tbK WHERE tbK.NamaBarang=tbbeliitem.NamaBarang AND tbK.Satuan=tbbeliitem.SatuanK AND tbK.KodeCabang=tbbeli.TambahStokKodeCabang AND tbK.Koreksi<>0 AND (tbK.Tanggal||tbK.Waktu)>=(tbbeli.Tanggal||tbbeli.Waktu)) " +
                                    "              GROUP BY NamaBarang, SatuanK) ;", new Object[]{_no, _no});
                        }

                        // Flags that purchase data has changed for upload.
                        MainActivity.bPerluUploadBeli = true;

                        // A change of stock branch only touches stock when the old or new branch
                        // is this device's SETTING_KODECABANG. If the old branch matches, stock is
                        // subtracted. The correction check is then bound to the old branch through
                        // "?", since the header row is compared against the new one otherwise. If
                        // the new branch matches, stock is added, checked against
                        // tbbeli.TambahStokKodeCabang. If neither matches, stock stays untouched.
                        if(!new_tambahstokkodecabang.equals(prev_tambahstokkodecabang)) {
                            String tambahkurangstok = "";
                            String satu_kodecabang = "tbbeli.TambahStokKodeCabang";
                            Object[] bindArgs = new Object[]{_no, _no};
                            if(GlobalVars.SETTING_KODECABANG.equals(prev_tambahstokkodecabang)) {
                                tambahkurangstok = "-";
                                satu_kodecabang = "?";
                                bindArgs = new Object[]{_no, _no, prev_tambahstokkodecabang};
                            } else if(GlobalVars.SETTING_KODECABANG.equals(new_tambahstokkodecabang)) {
                                tambahkurangstok = "+";
                            }
                            if(!tambahkurangstok.isEmpty()) {
                                DBHelper cdb = new DBHelper(this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
                                SQLiteDatabase db = cdb.getWritableDatabase();
                                // Only the fixed sign and the fixed column or "?" text are
                                // concatenated into the SQL. All values go in through bindArgs,
                                // whose count must match the placeholders: two, or three when
                                // satu_kodecabang is "?".
                                db.execSQL("UPDATE tbbarang SET Stok=Stok" + tambahkurangstok + "(SELECT IFNULL(SUM(QtyK),0) " +
                                        "               FROM tbbeliitem " +
                                        "               WHERE _no=? " +
                                        "                 AND NamaBarang=tbbarang.NamaBarang " +
                                        "                 AND SatuanK=tbbarang.Satuan " +
                                        "               GROUP BY NamaBarang, SatuanK) " +
                                        "WHERE EXISTS (SELECT tbbeli.IDExim " +
                                        "              FROM tbbeli, tbbeliitem " +
                                        "              WHERE tbbeliitem._no=? " +
                                        "                AND tbbeliitem.NamaBarang=tbbarang.NamaBarang " +
                                        "                AND tbbeliitem.SatuanK=tbbarang.Satuan " +
                                        "                AND tbbeliitem._no=tbbeli._no " +
                                        "                AND NOT EXISTS (SELECT tbK.IDExim FROM tbkoreksistok tbK WHERE tbK.NamaBarang=tbbeliitem.NamaBarang AND tbK.Satuan=tbbeliitem.SatuanK AND tbK.KodeCabang=" +satu_kodecabang + " AND tbK.Koreksi<>0 AND (tbK.Tanggal||tbK.Waktu)>=(tbbeli.Tanggal||tbbeli.Waktu)) " +
                                        "              GROUP BY NamaBarang, SatuanK) ;", bindArgs);

                                // Recomputes the average cost after the branch stock change,
                                // before the database is closed.
                                Utils.HitungModalSimpleAverage(db, _no, "", "", false);

                                db.close();
                            }
                        }
                    }
                    onBackPressed();
                    finish();
                }

                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    String input_namabarang="", input_satuan="";
    String prev_tanggal="", prev_pemasok="", prev_catatan="", prev_tambahstokkodecabang = "", new_tambahstokkodecabang = "";
    String FIELD_NAMABARANG="NamaBarang", FIELD_SATUAN="Satuan";
    double input_qty=0, input_hargasatuan=0;

    String input_diskon="";
    double input_jumlahharga=0;
    String input_catatanitem="";

    double input_qtyk=0; String input_satuank="";

    int ubah_idxlstitem = -1;

    int urutanitem=0, ubah_urutanitem=-1;
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);

        // A cancelled child screen leaves the note and its change flag as they were.
        if (resultCode == RESULT_CANCELED)
            return;

        if (requestCode == TAMBAHITEM && resultCode==RESULT_OK) {
            Log.e("BELI", "TAMBAH ITEM");
            // The number is read back because a new note gets its number from the item screen.
            _no=intent.getStringExtra("_no");

            BacaData();

            UpdateHeader();

            // Jumps to the end of the list, where the added item sits. The ScrollView is scrolled
            // in a post so it happens after the layout has updated.
            lstItem.setSelection(arrList.size());

            scrollView.post(new Runnable() {
                public void run() {
                    scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                }
            });

            bAdaUbahBeli=true;
            Log.e("BELI", "TAMBAH ITEM "+bAdaUbahBeli);
        } else if (requestCode == UBAHITEM && resultCode==RESULT_OK) {
            Log.e("BELI", "UBAH ITEM");
            // The edited values replace the input_ fields before the list and header are refreshed
            // from them. Missing doubles fall back to 0.
            input_namabarang=intent.getStringExtra("input_namabarang");
            input_qty=intent.getDoubleExtra("input_qty", 0);
            input_satuan=intent.getStringExtra("input_satuan");

            input_hargasatuan=intent.getDoubleExtra("input_hargasatuan", 0);
            input_diskon=intent.getStringExtra("input_diskon");
            input_jumlahharga=intent.getDoubleExtra("input_jumlahharga", 0);
            input_catatanitem=intent.getStringExtra("input_catatanitem");

            //BELI
            input_qtyk=intent.getDoubleExtra("input_qtyk", 0);
            input_satuank=intent.getStringExtra("input_satuank");

            updateTampilanList();

            UpdateHeader();

            lstItem.setSelection(ubah_idxlstitem);

            bAdaUbahBeli=true;
            Log.e("BELI", "UBAH ITEM "+bAdaUbahBeli);
        } else if (requestCode == TAMBAHTOTAL && resultCode==RESULT_OK) {
            BacaTotal();

            bAdaUbahBeli=true;
            DaftarBeli.isDirty=true; //untuk refresh uang keluar
        } else if(requestCode == 2) {
            if(resultCode == RESULT_OK){
                Log.e("e-Nota", "onActivityResult: bluetooth aktif");
            }else{
                Log.e("e-Nota", "onActivityResult: bluetooth harus aktif untuk menggunakan fitur ini");
            }
        } else if(requestCode == 1 && resultCode == RESULT_OK){
            // Result of choosing a printer. mService must already exist at this point, or the
            // lookup throws NullPointerException.
            macAddressPrinterDipilih = intent.getExtras().getString("device_address");
            BluetoothDevice bluetoothDevice = mService.getDevByMac(macAddressPrinterDipilih);
            mService.connect(bluetoothDevice);
        }
    }
}

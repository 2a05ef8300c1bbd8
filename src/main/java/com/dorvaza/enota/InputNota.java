/*
 * Lets the user view and edit the line items of one sales note, stored as a tbjual header row plus
 * tbjualitem rows in the app's SQLite database. The screen opens in one of two ways: from customer
 * input, where BuatHeader inserts a fresh header and UpdateHeader writes the customer, or from the
 * note list, where it is given an existing _no. BacaData re-reads the header fields and the items
 * into arrList as string maps, which InputNotaAdapter binds to the ListView. Adding and editing
 * items happen in InputItem through startActivityForResult, and the results flow back through
 * onActivityResult, where UpdateHeader recomputes the totals. Delete mode flags rows in arrList,
 * and BackgroundHapusProgress returns their stock and then removes them. Every change first passes
 * a branch-access check and, when a password is set, a password prompt.
 */
package com.dorvaza.enota;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.dorvaza.enota.mod.CoroutinesAsyncTask;
import com.dorvaza.enota.mod.DBHelper;
import com.dorvaza.enota.mod.GlobalVars;
import com.dorvaza.enota.mod.Utils;
import com.dorvaza.enota.notification.NotificationConfig;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class InputNota extends AppCompatActivity {

    /**
     * Replaced by a new instance on every setListView call; it reads arrList directly, so changes
     * to the maps appear after notifyDataSetChanged.
     */
    InputNotaAdapter adapter;

    /**
     * Column names of tbjual and tbjualitem, reused as the keys of the arrList maps and of the
     * adapter's field-to-view binding.
     */
    String FIELD_NO = "_no";
    String FIELD_TANGGAL = "Tanggal";
    String FIELD_WAKTU = "Waktu";
    String FIELD_NAMA = "Nama";
    String FIELD_ALAMAT = "Alamat";
    String FIELD_TELEPON  = "Telepon";
    String FIELD_TOTAL = "Total";
    String FIELD_BAYAR = "Bayar";
    String FIELD_SISA = "Sisa";
    String FIELD_CATATAN = "Catatan";
    String FIELD_CETAK = "Cetak";
    String FIELD_KODECABANG = "KodeCabang";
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
    String FIELD_MP ="_mp_";

    /**
     * Filled from the header's KodeCabang column in BacaData and passed to InputItem on add and
     * edit.
     */
    String _KODECABANG_ = "";

    String _no = ""; //-1 dari Input Pelanggan jika Nota Baru, selain itu _no Nota
    String _username = ""; //jika ada berarti sedang akses ke data cabang
    String _kodecabang = ""; //jika ada berarti sedang akses ke data cabang
    String _mp_ = ""; //menunjukkan Nota Marketplace
    /**
     * Set when the intent extra or the stored header carries a marketplace value; the shown code
     * only ever sets it to true. While true, edits use the marketplace password prompt, and the
     * printed-note check is not reached.
     */
    boolean bNotaMarketplace = false;

    /**
     * Header values loaded by BacaData; input_sisa is derived as total minus bayar rather than
     * read from a column.
     */
    String input_tanggal = "";
    String input_waktu = "";
    String input_nama = GlobalVars.CASH;
    String input_alamat = "";
    String input_telepon = "";
    String action = "";

    double input_total = 0;
    double input_bayar = 0;
    double input_sisa = 0;
    String input_catatan = "";
    int jumlah_cetak = 0;

    /**
     * After BacaData this holds the UrutanItem of the last row read, which is the largest because
     * the query sorts ascending; goTambahItem sends it to InputItem.
     */
    int urutanitem = 0; //mulai dari 0

    /**
     * Scratch fields for one item: overwritten for each row in BacaData, filled from the tapped
     * row in goUbahItem, and replaced by the InputItem result before updateTampilanList.
     */
    String input_namabarang = "";//Nama Barang
    double input_qty = 0;//Nominal
    String input_satuan = "";//Satuan
    double input_hargasatuan = 0;//Harga Satuan
    String input_diskon = "";//Diskon Rp/%
    double input_jumlahharga = 0;//Nominal

    String input_catatanitem = "";//catatan barang
    double input_qtyk = 0;//nominal dalam Kecil
    String input_satuank = ""; //satuan dalam Kecil

    /**
     * Position in arrList and UrutanItem of the row being edited; updateTampilanList writes back
     * into arrList at ubah_idxlstitem.
     */
    int ubah_idxlstitem = -1;
    int ubah_urutanitem = -1;

    FloatingActionButton fabTambah;
    FloatingActionButton fabSort;

    ListView lstItem;

    /**
     * Request codes that onActivityResult uses to tell which child screen returned.
     */
    int INPUTPELANGGAN = 1000;
    int TAMBAHITEM = 1001;
    int UBAHITEM = 1002;


    /**
     * One map per item row with display-formatted strings; the FlagHapus entry is "1" for a row
     * selected in delete mode and "0" otherwise.
     */
    ArrayList<HashMap<String,String>> arrList = new ArrayList<HashMap<String,String>>();

    /**
     * bInputItem and bPreview are set just before launching InputItem or PreviewNota, so onResume
     * reloads the data once when the user comes back.
     */
    boolean bInputItem = false;
    boolean bModeHapus = false;
    boolean bPreview = false;
    /**
     * jumPilih counts the selected rows; bPilihSemua records whether all rows are selected, and
     * togglePilihHapusSemua uses it to choose between select-all and clear-all.
     */
    int jumPilih = 0;
    boolean bPilihSemua = false;
    /**
     * Once the user accepts the printed-note or marketplace warning, the matching flag skips that
     * confirmation for the rest of this activity instance.
     */
    boolean bKonfirmasiSudahCetak = false;
    boolean bKonfirmasiSudahTanyaMarketplace = false;

    ActionBar actionBar;
    MenuItem mnuPelanggan;
    MenuItem mnuCheckAll;
    MenuItem mnuHapus;
    MenuItem mnuOK;
    MenuItem mnuSortAsc;
    MenuItem mnuSortDesc;
    boolean isLoading = false;
    int halaman = 0;
    /**
     * Scroll position that BacaData restores through setSelectionFromTop after rebuilding the
     * list.
     */
    int firstVisiblePosition = 0;
    int topEdge = 0;
    /**
     * Starts at -1, and each tap on the sort button flips its sign: the first tap gives 1 and
     * sorts ascending, the next gives -1 and sorts descending.
     */
    int iSort = -1;
    int idxTanyaPasswd = 0;

    /**
     * Intent actions that tell InputItem whether it is adding a new item or editing an existing
     * one.
     */
    protected static final String ACTION_TAMBAHITEM = "Tambah Item";
    protected static final String ACTION_UBAHITEM = "Ubah Item";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Utils.pemisahCurrency();
        Utils.BacaSettingUmum(this);

        // The up arrow is shown; a null indicator keeps the default icon, which tampilModeHapus
        // later swaps for a clear icon in delete mode.
        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setHomeAsUpIndicator(null);

        setContentView(R.layout.activity_inputnota);

        lstItem = (ListView) findViewById(R.id.lstItem);
        fabTambah = (FloatingActionButton) findViewById(R.id.fabTambah);
        fabSort = (FloatingActionButton) findViewById(R.id.fabSort);

        Intent intent = getIntent();
        // Appending "" turns a null action into the text "null", so the equals check below never
        // runs on null.
        action = intent.getAction()+"";

        //Dari Input Pelanggan
        if (action.equals(GlobalVars.ACTION_PELANGGANBARU_KE_NOTABARU)){

            // "-1" makes BuatHeader insert a new header row and replace _no with its row id;
            // UpdateHeader then runs on that id, writes the customer fields and recomputes the
            // totals.
            _no = "-1";

            input_nama = intent.getStringExtra("input_nama");
            input_alamat = intent.getStringExtra("input_alamat");
            input_telepon = intent.getStringExtra("input_telepon");

            actionBar.setTitle(input_nama);

            BuatHeader();
            UpdateHeader();
        }
        else {
            //Dari Daftar Nota
            _no = intent.getStringExtra(FIELD_NO);

            // Non-empty _username or _kodecabang means another branch's data is being viewed; both
            // are forwarded to PreviewNota.
            _username = intent.getStringExtra("_username");
            _kodecabang = intent.getStringExtra("_kodecabang");

            // A non-empty marketplace value marks the note; BacaData can also set the flag from
            // the stored header.
            _mp_ = intent.getStringExtra(FIELD_MP).trim();
            try {
                if (!_mp_.isEmpty()) { bNotaMarketplace = true; }
            }
            catch (Exception ignored) {}

        }

        // Runs on both paths; for a new note it loads the header just inserted and an empty item
        // list.
        BacaData();

        fabTambah.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                //Cabang Akses
                if (!_username.isEmpty() && !MainActivity.getPemilikUsaha.equals("1")) {
                    // Branch viewers who are not the business owner (getPemilikUsaha other than
                    // "1") get a toast and cannot add items.
                    Toast.makeText(InputNota.this, InputNota.this.getResources().getString(R.string.cabang_tidakbisahapus), Toast.LENGTH_LONG).show();
                    return;
                }

                //cek password
                String passwd = Utils.BacaSetting(InputNota.this, "Passwd");

                // With no password setting, the item opens at once. Otherwise marketplace notes
                // always prompt, and other notes prompt only once they have been printed.
                if (passwd.isEmpty()) {
                    goTambahItem();
                }
                else{
                    if(bNotaMarketplace){
                        Utils.TanyaPasswd(InputNota.this, InputNota.this.getResources().getString(R.string.password_popup_hapusnotamarketplace), new Utils.ListenerPasswd() {
                            @Override
                            public void onReturnValue(int password) {
                                // A result of 1 proceeds directly, 2 proceeds only after the
                                // one-time confirmation, and any other value does nothing.
                                if(password==1){
                                    goTambahItem();
                                }
                                else if (password==2){
                                    if(bKonfirmasiSudahTanyaMarketplace){
                                        goTambahItem();
                                    }
                                    else{
                                        Utils.Konfirmasi(InputNota.this, InputNota.this.getResources().getString(R.string.konfirmasi_popup_marketplace_ubah), new Utils.InterfaceKonfirmasi() {
                                            @Override
                                            public void onclickOK() {
                                                bKonfirmasiSudahTanyaMarketplace=true;
                                                goTambahItem();
                                            }
                                        });
                                    }
                                }
                            }
                        });
                    }
                    else {
                        // A non-zero print count is what triggers the prompt for ordinary notes;
                        // notes that were never printed open without one.
                        if (jumlah_cetak != 0) {
                            Utils.TanyaPasswd(InputNota.this, getResources().getString(R.string.password_popup_hapusnota), new Utils.ListenerPasswd() {
                                @Override
                                public void onReturnValue(int password) {
                                    if (password == 1) {
                                        goTambahItem();
                                    } else if (password == 2) {
                                        if (bKonfirmasiSudahCetak) {
                                            goTambahItem();
                                        } else {
                                            Utils.Konfirmasi(InputNota.this, getResources().getString(R.string.konfirmasi_popup_sudahcetak_ubah), new Utils.InterfaceKonfirmasi() {
                                                @Override
                                                public void onclickOK() {
                                                    bKonfirmasiSudahCetak = true;
                                                    goTambahItem();
                                                }
                                            });
                                        }
                                    }
                                }
                            });
                        } else {
                            goTambahItem();
                        }
                    }
                }
            }

            // Sets bInputItem so onResume reloads after the child screen closes. It sends the
            // current _no, which may be a freshly inserted id, the last UrutanItem, the row count
            // and the customer name.
            private void goTambahItem() {
                bInputItem = true;
                Intent i = new Intent(InputNota.this, InputItem.class);
                i.setAction(ACTION_TAMBAHITEM);

                i.putExtra("tipetransaksi", "INPUTITEMJUAL");
                i.putExtra(FIELD_NO, _no);
                i.putExtra("urutanitem", urutanitem);
                i.putExtra("jumlahitem", arrList.size());
                i.putExtra("prev_namabarang","");
                i.putExtra("input_namapelanggan",input_nama);
                i.putExtra("_KODECABANG_",_KODECABANG_);

                startActivityForResult(i, TAMBAHITEM);
            }
        });

        fabSort.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sign flip: -1 becomes 1, giving ASC, and 1 becomes -1, giving DESC.
                iSort = iSort*-1;
                if(iSort==1)
                    urutItem("ASC");
                else
                    urutItem("DESC");
                // Rebuilds arrList from the renumbered rows so the list shows the new order.
                BacaData();
            }
        });

        //Click pada Item Barang
        lstItem.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, final View view, final int idxlstitem, long l) {

                //Cabang Akses
                if(!_username.isEmpty() && !MainActivity.getPemilikUsaha.equals("1")) {
                    Toast.makeText(InputNota.this,InputNota.this.getResources().getString(R.string.cabang_tidakbisahapus),Toast.LENGTH_LONG).show();
                    return;
                }

                // In delete mode a tap only toggles the row's selection and never opens the
                // editor.
                if(bModeHapus){
                    togglePilihHapus(idxlstitem);
                }
                else {

                    //cek password
                    String passwd = Utils.BacaSetting(InputNota.this, "Passwd");

                    if (passwd.isEmpty()) {
                        goUbahItem(view, idxlstitem);
                    }
                    else{
                        if(bNotaMarketplace){
                            Utils.TanyaPasswd(InputNota.this, InputNota.this.getResources().getString(R.string.password_popup_hapusnotamarketplace), new Utils.ListenerPasswd() {
                                @Override
                                public void onReturnValue(int password) {
                                    if(password==1){
                                        goUbahItem(view, idxlstitem);
                                    }
                                    else if (password==2){
                                        if(bKonfirmasiSudahTanyaMarketplace){
                                            goUbahItem(view, idxlstitem);
                                        }
                                        else{
                                            Utils.Konfirmasi(InputNota.this, InputNota.this.getResources().getString(R.string.konfirmasi_popup_marketplace_ubah), new Utils.InterfaceKonfirmasi() {
                                                @Override
                                                public void onclickOK() {
                                                    bKonfirmasiSudahTanyaMarketplace=true;
                                                    goUbahItem(view, idxlstitem);
                                                }
                                            });
                                        }
                                    }
                                }
                            });
                        }
                        else {
                            if (jumlah_cetak != 0) {
                                Utils.TanyaPasswd(InputNota.this, getResources().getString(R.string.password_popup_hapusnota), new Utils.ListenerPasswd() {
                                    @Override
                                    public void onReturnValue(int password) {
                                        if (password == 1) {
                                            goUbahItem(view, idxlstitem);
                                        } else if (password == 2) {
                                            if (bKonfirmasiSudahCetak) {
                                                goUbahItem(view, idxlstitem);
                                            } else {
                                                Utils.Konfirmasi(InputNota.this, getResources().getString(R.string.konfirmasi_popup_sudahcetak_ubah), new Utils.InterfaceKonfirmasi() {
                                                    @Override
                                                    public void onclickOK() {
                                                        bKonfirmasiSudahCetak = true;
                                                        goUbahItem(view, idxlstitem);
                                                    }
                                                });
                                            }
                                        }
                                    }
                                });
                            } else {
                                goUbahItem(view, idxlstitem);
                            }
                        }
                    }
                }
            }

            private void goUbahItem(View view, final int idxlstitem) {

                try {
                    // Saves the scroll position for BacaData to restore on return; with no visible
                    // child, getChildAt(0) is null and the exception is swallowed.
                    firstVisiblePosition = lstItem.getFirstVisiblePosition();
                    topEdge = lstItem.getChildAt(0).getTop();
                } catch(Exception ignored){}

                bInputItem = true;

                ubah_idxlstitem = idxlstitem;

                // The item values are read back from the row's TextViews, not from arrList. The
                // amounts are parsed from the formatted labels with stringCurToDouble, so they
                // depend on the formatting BacaData applied.
                ubah_urutanitem = Integer.valueOf( ((TextView)view.findViewById(R.id.lblUrutanItem)).getText().toString() );
                input_namabarang = ((TextView)view.findViewById(R.id.lblNamaBarang)).getText().toString();
                input_satuan = ((TextView)view.findViewById(R.id.lblSatuan)).getText().toString();
                input_qty = Utils.stringCurToDouble(((TextView)view.findViewById(R.id.lblQty)).getText().toString());
                input_hargasatuan = Utils.stringCurToDouble(((TextView)view.findViewById(R.id.lblHargaSatuan)).getText().toString());
                input_diskon = ((TextView)view.findViewById(R.id.lblDiskon)).getText().toString();
                input_jumlahharga = Utils.stringCurToDouble(((TextView)view.findViewById(R.id.lblJumlahHarga)).getText().toString());
                input_catatanitem = ((TextView)view.findViewById(R.id.lblCatatanItem)).getText().toString();
                input_qtyk = Utils.stringCurToDouble(((TextView)view.findViewById(R.id.lblQtyK)).getText().toString());
                input_satuank = ((TextView)view.findViewById(R.id.lblSatuanK)).getText().toString();

                Intent i = new Intent(InputNota.this, InputItem.class);
                i.setAction(ACTION_UBAHITEM);

                i.putExtra("tipetransaksi", "INPUTITEMJUAL");
                i.putExtra(FIELD_NO, _no);
                i.putExtra("ubah_urutanitem", ubah_urutanitem);
                i.putExtra("input_namapelanggan",input_nama);

                // The prev_* extras carry the item as it was before editing, alongside the same
                // values as editable input_* extras; prev_satuanb gets the regular unit and
                // prev_satuank and prev_qtyk the small-unit pair.
                i.putExtra("prev_namabarang",input_namabarang);
                i.putExtra("prev_satuan",input_satuan);
                i.putExtra("prev_qty",input_qty);
                i.putExtra("input_namabarang",input_namabarang);
                i.putExtra("input_satuan",input_satuan);
                i.putExtra("input_qty",input_qty);
                i.putExtra("input_hargasatuan",input_hargasatuan);
                i.putExtra("input_diskon",input_diskon);
                i.putExtra("input_jumlahharga",input_jumlahharga);
                i.putExtra("input_catatanitem",input_catatanitem);
                i.putExtra("prev_satuanb",input_satuan);
                i.putExtra("prev_satuank",input_satuank);
                i.putExtra("prev_qtyk",input_qtyk);
                i.putExtra("_KODECABANG_",_KODECABANG_);

                // The result comes back under UBAHITEM and is applied to the row at
                // ubah_idxlstitem.
                startActivityForResult(i, UBAHITEM);
            }
        });

        //Long Click pada Item
        lstItem.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

                //Cabang Akses
                if(!_username.isEmpty() && !MainActivity.getPemilikUsaha.equals("1")) {
                    Toast.makeText(InputNota.this,InputNota.this.getResources().getString(R.string.cabang_tidakbisahapus),Toast.LENGTH_LONG).show();
                    // Returning false leaves the long press unconsumed for blocked branch viewers.
                    return false;
                }

                // The first long press enters delete mode and selects the pressed row; later long
                // presses in delete mode change nothing but are still consumed.
                if (!bModeHapus) {
                    bModeHapus = true;
                    tampilModeHapus(true);
                    togglePilihHapus(position);
                }
                return true;
            }
        });

    }//onCreate


    @Override
    public void onResume(){
        super.onResume();
        // Reloads only after returning from InputItem or PreviewNota, and clears the flag so other
        // resumes do not query the database again.
        if (bInputItem){
            bInputItem = false;
            BacaData();
        }
        else if (bPreview){
            bPreview = false;
            BacaData();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.inputnota, menu);
        // The menu items are kept in fields because tampilModeHapus switches their visibility;
        // sort entries are shown only when the SETTINGLAIN_TAMPILURUT setting is on, and any
        // exception while setting visibility is swallowed.
        mnuPelanggan = menu.findItem(R.id.mnuPelanggan);
        mnuCheckAll = menu.findItem(R.id.mnuCheckAll);
        mnuHapus = menu.findItem(R.id.mnuHapus);
        mnuOK = menu.findItem(R.id.mnuOK);
        mnuSortAsc = menu.findItem(R.id.mnuSortAsc);
        mnuSortDesc = menu.findItem(R.id.mnuSortDesc);
        try {
            if(GlobalVars.SETTINGLAIN_TAMPILURUT){
                mnuSortAsc.setVisible(true);
                mnuSortDesc.setVisible(true);
            }
            else{
                mnuSortAsc.setVisible(false);
                mnuSortDesc.setVisible(false);

            }
        }
        catch (Exception e) {}

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // In delete mode the up button only leaves delete mode and clears all selections;
                // otherwise it closes the screen.
                if (bModeHapus) {
                    bModeHapus = false;
                    tampilModeHapus(false);
                }
                else{
                    onBackPressed();
                    finish();
                }
                return true;
            case R.id.mnuCheckAll:
                togglePilihHapusSemua();
                return true;
            case R.id.mnuHapus:
                //cek password
                String passwd = Utils.BacaSetting(InputNota.this, "Passwd");

                if (passwd.isEmpty()) {
                    konfirmasiHapus();
                }
                else{
                    if(bNotaMarketplace){
                        Utils.TanyaPasswd(InputNota.this, InputNota.this.getResources().getString(R.string.password_popup_hapusnotamarketplace), new Utils.ListenerPasswd() {
                            @Override
                            public void onReturnValue(int password) {
                                if(password==1){
                                    konfirmasiHapus();
                                }
                                else if (password==2){
                                    if(bKonfirmasiSudahTanyaMarketplace){
                                        konfirmasiHapus();
                                    }
                                    else{
                                        Utils.Konfirmasi(InputNota.this, InputNota.this.getResources().getString(R.string.konfirmasi_popup_marketplace_hapus), new Utils.InterfaceKonfirmasi() {
                                            @Override
                                            public void onclickOK() {
                                                bKonfirmasiSudahTanyaMarketplace=true;
                                                konfirmasiHapus();
                                            }
                                        });
                                    }
                                }
                            }
                        });
                    }
                    else {
                        if (jumlah_cetak != 0) {
                            Utils.TanyaPasswd(InputNota.this, getResources().getString(R.string.password_popup_hapusnota), new Utils.ListenerPasswd() {
                                @Override
                                public void onReturnValue(int password) {
                                    if (password == 1) {
                                        konfirmasiHapus();
                                    } else if (password == 2) {
                                        if (bKonfirmasiSudahCetak) {
                                            konfirmasiHapus();
                                        } else {
                                            Utils.Konfirmasi(InputNota.this, getResources().getString(R.string.konfirmasi_popup_sudahcetak_hapus), new Utils.InterfaceKonfirmasi() {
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
                        } else {
                            konfirmasiHapus();
                        }
                    }
                }
                return true;
            case R.id.mnuOK:
                // Utils.PerbaikiItemDobel runs on the database before PreviewNota opens for this
                // note.
                Utils.PerbaikiItemDobel(this);
                goPreview();
                return true;

            case R.id.mnuPelanggan:
                //Cabang Akses
                if(!_username.isEmpty() && !MainActivity.getPemilikUsaha.equals("1")) {
                    // Branch viewers who are not the owner cannot change the customer; false
                    // leaves the menu event unhandled.
                    Toast.makeText(InputNota.this,InputNota.this.getResources().getString(R.string.cabang_tidakbisahapus),Toast.LENGTH_LONG).show();
                    return false;
                }

                //Ubah data pelanggan
                {
                    // Opens InputPelanggan with the current customer; the edited values return
                    // under INPUTPELANGGAN.
                    Intent i = new Intent(InputNota.this, InputPelanggan.class);
                    i.setAction(GlobalVars.ACTION_UBAHPELANGGAN);

                    if(input_nama.equals(GlobalVars.CASH)){
                        i.putExtra("input_nama", GlobalVars.CASH);
                        i.putExtra("input_alamat", input_alamat);
                        i.putExtra("input_telepon", input_telepon);
                    }
                    else{
                        i.putExtra("input_nama", input_nama);
                        i.putExtra("input_alamat", input_alamat);
                        i.putExtra("input_telepon", input_telepon);
                    }
                    startActivityForResult(i, INPUTPELANGGAN);
                }
                return true;
            case R.id.mnuSortAsc:
                // The sort menu entries apply a fixed direction and reload, independent of the
                // iSort toggle used by the button.
                urutItem("ASC");
                BacaData();
                return true;
            case R.id.mnuSortDesc:
                urutItem("DESC");
                BacaData();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled child leaves all fields untouched; bInputItem stays set, so onResume still
        // reloads.
        if (resultCode==RESULT_CANCELED){
            return;
        }

        if (requestCode == INPUTPELANGGAN && resultCode == RESULT_OK){

            input_nama = data.getStringExtra("input_nama");
            input_alamat = data.getStringExtra("input_alamat");
            input_telepon = data.getStringExtra("input_telepon");

            // An empty returned name falls back to the CASH customer.
            if(input_nama.equals("")) { input_nama = GlobalVars.CASH; }

            //side efek ganti pelanggan
            actionBar.setTitle(input_nama);


            // BuatHeader inserts only while _no is "-1"; for an existing note only UpdateHeader
            // writes the new customer and recomputes the totals.
            BuatHeader();
            UpdateHeader();

        }

        else if (requestCode == TAMBAHITEM && resultCode == RESULT_OK){
            try {
                // Measures row 0 at up to 300dp width, doubles its height and multiplies that by
                // the row count. For example, 4 rows measured at 50px give nilai 100 and
                // firstVisiblePosition 400, with topEdge 0, and BacaData passes these to
                // setSelectionFromTop.
                View bar = adapter.getView(0, null, lstItem);
                bar.measure(View.MeasureSpec.makeMeasureSpec((int) (300 * lstItem.getResources().getDisplayMetrics().density), View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

                int nilai = bar.getMeasuredHeight() + bar.getMeasuredHeight();

                firstVisiblePosition = arrList.size()*nilai;
                topEdge = 0;

                Log.e("SCROLLING_DOWN", (arrList.size()-1)+" --- "+firstVisiblePosition+" --- "+topEdge+" --- "+nilai);
            } catch(Exception e){
                // With no adapter or no rows, getView or measure throws and the exception is only
                // logged.
                Log.e("InputNota", e.getMessage());
            }


            // InputItem returns the note number under FIELD_NO, and the reload and header update
            // below use it.
            _no = data.getStringExtra(FIELD_NO);

            //side efek ganti nilai _no
            BacaData();
            UpdateHeader();

        }

        else if (requestCode == UBAHITEM && resultCode == RESULT_OK){

            // Applies the edited values to the displayed row in place, then UpdateHeader
            // recomputes the note totals in the database.
            input_namabarang = data.getStringExtra("input_namabarang");
            input_qty = data.getDoubleExtra("input_qty",0);
            input_satuan = data.getStringExtra("input_satuan");
            input_hargasatuan = data.getDoubleExtra("input_hargasatuan",0);
            input_diskon = data.getStringExtra("input_diskon");
            input_jumlahharga = data.getDoubleExtra("input_jumlahharga",0);
            input_catatanitem = data.getStringExtra("input_catatanitem");
            input_qtyk = data.getDoubleExtra("input_qtyk",0);
            input_satuank = data.getStringExtra("input_satuank");

            updateTampilanList();
            UpdateHeader();
        }
    }

    private void BacaData() {
        // Runs first so that any rows sharing an UrutanItem are renumbered before they are read.
        urutItem("");
        arrList.clear();

        // Each call opens its own helper and database and closes the helper once both cursors are
        // done.
        DBHelper dbhelper = new DBHelper(this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
        SQLiteDatabase db = dbhelper.getWritableDatabase();
        Cursor cursor;

        //Header
        cursor = db.rawQuery("SELECT * FROM tbjual WHERE _no=?", new String[]{_no});
        if(cursor!=null) {
            if (cursor.moveToFirst()) {

                input_tanggal = cursor.getString(cursor.getColumnIndexOrThrow(FIELD_TANGGAL));
                input_waktu = cursor.getString(cursor.getColumnIndexOrThrow(FIELD_WAKTU));
                input_nama = cursor.getString(cursor.getColumnIndexOrThrow(FIELD_NAMA));
                input_alamat = cursor.getString(cursor.getColumnIndexOrThrow(FIELD_ALAMAT));
                input_telepon = cursor.getString(cursor.getColumnIndexOrThrow(FIELD_TELEPON));

                input_total = cursor.getDouble(cursor.getColumnIndexOrThrow(FIELD_TOTAL));
                input_bayar = cursor.getDouble(cursor.getColumnIndexOrThrow(FIELD_BAYAR));
                // For example, Total 150000 and Bayar 100000 give sisa 50000.
                input_sisa = input_total - input_bayar;

                input_catatan = cursor.getString(cursor.getColumnIndexOrThrow(FIELD_CATATAN));
                jumlah_cetak = cursor.getInt(cursor.getColumnIndexOrThrow(FIELD_CETAK));

                _KODECABANG_ = cursor.getString(cursor.getColumnIndexOrThrow(FIELD_KODECABANG));

                // The stored marketplace value sets the flag when it is non-empty and differs from
                // one specific code value.
                _mp_ = cursor.getString(cursor.getColumnIndexOrThrow(FIELD_MP)).trim();
                try {
                    if (!_mp_.isEmpty() && !_mp_.equals("023456")) { bNotaMarketplace = true; }
                }
                catch (Exception ignored) {}

                //side efek ganti nilai _no
                actionBar.setTitle(input_nama);
            }
        }
        cursor.close();

        //Detil Item
        cursor = db.rawQuery("SELECT * FROM tbjualitem WHERE _no=? ORDER BY UrutanItem ASC", new String[]{_no});
        // Items arrive in ascending UrutanItem order, and each row becomes one string map for the
        // adapter.
        if(cursor!=null) {
            if (cursor.moveToFirst()) {
                do {

                    urutanitem = cursor.getInt(cursor.getColumnIndexOrThrow(FIELD_URUTANITEM));
                    input_namabarang = cursor.getString(cursor.getColumnIndexOrThrow(FIELD_NAMABARANG));
                    input_qty = cursor.getDouble(cursor.getColumnIndexOrThrow(FIELD_QTY));
                    input_satuan = cursor.getString(cursor.getColumnIndexOrThrow(FIELD_SATUAN));
                    input_hargasatuan = cursor.getDouble(cursor.getColumnIndexOrThrow(FIELD_HARGASATUAN));
                    input_diskon = cursor.getString(cursor.getColumnIndexOrThrow(FIELD_DISKON));
                    input_jumlahharga = cursor.getDouble(cursor.getColumnIndexOrThrow(FIELD_JUMLAHHARGA));
                    input_catatanitem = cursor.getString(cursor.getColumnIndexOrThrow(FIELD_CATATANITEM));
                    input_qtyk = cursor.getDouble(cursor.getColumnIndexOrThrow(FIELD_QTYK));
                    input_satuank = cursor.getString(cursor.getColumnIndexOrThrow(FIELD_SATUANK));

                    HashMap<String,String> map = new HashMap<String,String>();
                    map.put(FIELD_URUTANITEM,""+urutanitem);
                    map.put(FIELD_NAMABARANG, input_namabarang);
                    map.put(FIELD_QTY, Utils.formatQty(input_qty));
                    map.put(FIELD_SATUAN, input_satuan);
                    // With a non-blank discount, the price label is the unit price followed by the
                    // disc label and the discount text; otherwise it is the price alone.
                    if(!input_diskon.trim().isEmpty())
                        map.put(FIELD_LABELHARGASATUANDISKON,Utils.formatCurHargaSatuan(input_hargasatuan)+" "+getResources().getString(R.string.label_disc)+" "+input_diskon);
                    else
                        map.put(FIELD_LABELHARGASATUANDISKON,Utils.formatCurHargaSatuan(input_hargasatuan));
                    // LabelAt comes from a global setting, so every row shows the same text.
                    map.put(FIELD_LABELAT, GlobalVars.SETTINGLAIN_LABELAT);
                    map.put(FIELD_HARGASATUAN, Utils.formatCurHargaSatuan(input_hargasatuan));
                    map.put(FIELD_DISKON, input_diskon);
                    map.put(FIELD_JUMLAHHARGA, Utils.formatCur(input_jumlahharga));
                    map.put(FIELD_CATATANITEM, input_catatanitem);
                    // Every reload starts all rows unselected, which discards any delete-mode
                    // selection.
                    map.put(FIELD_FLAGHAPUS, "0");
                    map.put(FIELD_QTYK, Utils.formatQty(input_qtyk));
                    map.put(FIELD_SATUANK, input_satuank);
                    // The variant text needs a separate Utils lookup by sale table, note number
                    // and UrutanItem for each row.
                    map.put(FIELD_VARIAN, Utils.stringVarian(this, "tbjual", _no, urutanitem));

                    arrList.add(map);

                } while (cursor.moveToNext());
            }
        }
        cursor.close();

        dbhelper.close();

        // setListView binds a new adapter, so the list scrolls back to the top until
        // setSelectionFromTop below restores the saved position.
        setListView();

        try {

            lstItem.setSelectionFromTop(firstVisiblePosition, topEdge);

        }
        catch(Exception e){
            Log.e("SCROLLING_DOWN2", e.getMessage());

        }
    }

    private void updateTampilanList(){
        // putAll replaces only the keys set here and keeps UrutanItem, LabelAt, Varian and
        // FlagHapus from the existing map. Because bInputItem is still set, onResume then reloads
        // everything anyway.
        HashMap<String,String> map = new HashMap<String,String>();
        map.put(FIELD_NAMABARANG, input_namabarang);
        map.put(FIELD_QTY, Utils.formatQty(input_qty));
        map.put(FIELD_SATUAN, input_satuan);
        if(!input_diskon.trim().isEmpty())
            map.put(FIELD_LABELHARGASATUANDISKON,Utils.formatCurHargaSatuan(input_hargasatuan)+" "+getResources().getString(R.string.label_disc)+" "+input_diskon);
        else
            map.put(FIELD_LABELHARGASATUANDISKON,Utils.formatCurHargaSatuan(input_hargasatuan));
        map.put(FIELD_HARGASATUAN, Utils.formatCurHargaSatuan(input_hargasatuan));
        map.put(FIELD_DISKON, input_diskon);
        map.put(FIELD_JUMLAHHARGA, Utils.formatCur(input_jumlahharga));
        map.put(FIELD_CATATANITEM, input_catatanitem);
        map.put(FIELD_QTYK, Utils.formatQty(input_qtyk));
        map.put(FIELD_SATUANK, input_satuank);
        //posisi "At" tidak pernah berubah

        arrList.get(ubah_idxlstitem).putAll(map);

        setListView();
    }

    private void BuatHeader(){
        // Only a new note ("-1") gets a header. Tax defaults come from the first tbsetting row and
        // stay zero or empty when that table has no rows.
        if (_no.equals("-1")){
            //bila _no = "-1", maka buat record baru
            int bPajak = 0;
            int bInclusive = 0;
            double PajakPersen = 0;
            int bPajak2 = 0;
            double Pajak2Persen = 0;
            String LabelLainLain = "";

            //header awal diambil dari setting
            DBHelper dbhelper = new DBHelper(this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
            SQLiteDatabase db = dbhelper.getWritableDatabase();
            Cursor cursor = db.rawQuery("SELECT * FROM tbsetting", null);
            if(cursor!=null) {
                if (cursor.moveToFirst()) {
                    bPajak = cursor.getInt(cursor.getColumnIndexOrThrow("Jual_bPajak"));
                    bInclusive = cursor.getInt(cursor.getColumnIndexOrThrow("Jual_bInclusive"));
                    PajakPersen = cursor.getDouble(cursor.getColumnIndexOrThrow("Jual_PajakPersen"));
                    bPajak2 = cursor.getInt(cursor.getColumnIndexOrThrow("Jual_bPajak2"));
                    Pajak2Persen = cursor.getDouble(cursor.getColumnIndexOrThrow("Jual_Pajak2Persen"));
                    LabelLainLain = cursor.getString(cursor.getColumnIndexOrThrow("Jual_LabelLainLain"));
                }
            }
            cursor.close();
            dbhelper.close();

            //simpan
            dbhelper = new DBHelper(this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
            db = dbhelper.getWritableDatabase();

            final Calendar c = Calendar.getInstance();
            // Date and time are stored as separate text fields in yyyy-MM-dd and HH:mm:ss form;
            // the stock queries later compare their concatenation as text.
            SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd");
            SimpleDateFormat sdfTime = new SimpleDateFormat("HH:mm:ss");
            String date = sdfDate.format(c.getTime());
            String time = sdfTime.format(c.getTime());

            ContentValues contentValues = new ContentValues();
            // Utils.createNoNota supplies the note number, and Utils.increaseNoNota advances the
            // counter only after the new row id has been read back.
            contentValues.put("NoNota", Utils.createNoNota(this));
            contentValues.put("NoCetak", 0);
            contentValues.put("Tanggal", date);
            contentValues.put("Waktu", time);
            contentValues.put("Nama", input_nama);
            contentValues.put("Alamat", input_alamat);
            contentValues.put("Telepon", input_telepon);
            contentValues.put("bDiskon", 0);
            contentValues.put("Diskon", "");
            contentValues.put("bPajak", bPajak);
            contentValues.put("bInclusive", bInclusive);
            contentValues.put("PajakPersen", PajakPersen);
            contentValues.put("bPajak2", bPajak2);
            contentValues.put("Pajak2Persen", Pajak2Persen);
            contentValues.put("bOngkir", 0);
            contentValues.put("bLainLain", 0);
            contentValues.put("LabelLainLain", LabelLainLain);
            contentValues.put("SubTotal", 0);
            contentValues.put("DiskonRp", 0);
            contentValues.put("PajakRp", 0);
            contentValues.put("Pajak2Rp", 0);
            contentValues.put("Ongkir", 0);
            contentValues.put("LainLain", 0);
            // A new header starts with all amounts at zero; UpdateHeader's call to
            // Utils.updateTotalNota fills them in from the items.
            contentValues.put("Total", 0);
            contentValues.put("Bayar", 0);
            contentValues.put("Catatan", input_catatan);
            contentValues.put("Cetak", 0);
            // IDExim joins Utils.getTglWktEXIM's text with an md5 of a random number combined with
            // the Firebase id.
            contentValues.put("IDExim", Utils.getTglWktEXIM()+Utils.md5(Utils.AngkaAcak(999999)+ NotificationConfig.FirebaseId));
            contentValues.put("KodeCabang", GlobalVars.SETTING_KODECABANG);
            contentValues.put("Username", GlobalVars.SETTING_USERNAME);
            contentValues.put("bUpload", 0);
            contentValues.put("bPesanan", 0);
            //marketplace
            contentValues.put(FIELD_MP, "");
            db.insert("tbjual", null, contentValues);

            // last_insert_rowid is read on the same connection right after the insert, so it
            // yields the new header's _no as text.
            cursor = db.rawQuery("SELECT last_insert_rowid() _last FROM tbjual", null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    _no = cursor.getString(cursor.getColumnIndexOrThrow("_last"));

                    Utils.increaseNoNota(this);
                }
            }
            cursor.close();
            dbhelper.close();

            // Header writes set DaftarNota.isDirty; this and UpdateHeader are the only references
            // to DaftarNota in this class.
            DaftarNota.isDirty = true;
        }
    }

    private void UpdateHeader() {
        // Skipped while _no is still "-1", because there is no row to update yet.
        if(!_no.equals("-1")) {

            //update data pelanggan dan catatan

            DBHelper dbhelper = new DBHelper(this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
            SQLiteDatabase db = dbhelper.getWritableDatabase();
            ContentValues contentValues = new ContentValues();
            // Writes the customer fields and the note text back and resets bUpload to 0, which
            // marks the header changed since its last upload.
            contentValues.put("Nama", input_nama);
            contentValues.put("Alamat", input_alamat);
            contentValues.put("Telepon", input_telepon);
            contentValues.put("Catatan", input_catatan);
            contentValues.put("bUpload", 0);
            db.update("tbjual", contentValues, FIELD_NO + "=?", new String[]{_no});

            dbhelper.close();

            // Utils.updateTotalNota recomputes the header totals from the current item rows of
            // this note.
            Utils.updateTotalNota(this, "tbjual", _no, true);

            DaftarNota.isDirty = true;
        }
    }


    /**
     * Mode Hapus
     */

    private void tampilModeHapus(boolean bMode) {
        // Leaving delete mode clears every row's flag and restores the title, icon and normal
        // menu. Entering it swaps the menu for delete and check-all. Both paths reset jumPilih to
        // 0 and need the menu fields set by onCreateOptionsMenu.
        if (!bMode) {
            int n = arrList.size();
            for (int i = 0; i < n; i++) {
                arrList.get(i).put(FIELD_FLAGHAPUS, "0");
            }

            //side efek mode hapus
            actionBar.setTitle(input_nama);
            actionBar.setHomeAsUpIndicator(null);

            mnuPelanggan.setVisible(true);
            mnuOK.setVisible(true);
            mnuHapus.setVisible(false);
            mnuCheckAll.setVisible(false);
        }
        else{
            //side efek mode hapus
            actionBar.setHomeAsUpIndicator(R.drawable.ic_clear_white_24dp);

            mnuPelanggan.setVisible(false);
            mnuOK.setVisible(false);
            mnuHapus.setVisible(true);
            mnuCheckAll.setVisible(true);
        }
        jumPilih = 0;
        adapter.notifyDataSetChanged();
    }

    private void togglePilihHapus(int idxPilih) {
        // Flips the row flag between "0" and "1" and adjusts the count, never letting it go below
        // 0. For example, with 3 rows, selecting the third makes jumPilih 3, which equals the size
        // and sets bPilihSemua.
        int flag = Integer.valueOf(arrList.get(idxPilih).get(FIELD_FLAGHAPUS));
        if (flag == 0) {
            arrList.get(idxPilih).put(FIELD_FLAGHAPUS, "1");
            jumPilih = jumPilih + 1;
        } else {
            arrList.get(idxPilih).put(FIELD_FLAGHAPUS, "0");
            jumPilih = jumPilih - 1;
            if (jumPilih <= 0){ jumPilih = 0; }
        }

        if(jumPilih == arrList.size())
            bPilihSemua = true;
        else
            bPilihSemua = false;

        //side efek mode hapus
        actionBar.setTitle(""+jumPilih);

        adapter.notifyDataSetChanged();
    }

    private void togglePilihHapusSemua() {
        // When everything is selected, this clears all flags; otherwise it selects every row,
        // including ones already selected, and sets the count to the list size.
        if(bPilihSemua){
            jumPilih = 0;
            for (int i = 0; i < arrList.size(); i++)
                arrList.get(i).put(FIELD_FLAGHAPUS, "0");
            bPilihSemua = false;
        }else{
            jumPilih = arrList.size();
            for (int i = 0; i < arrList.size(); i++)
                arrList.get(i).put(FIELD_FLAGHAPUS, "1");
            bPilihSemua = true;
        }

        //side efek mode hapus
        actionBar.setTitle(""+jumPilih);

        adapter.notifyDataSetChanged();
    }

    private void konfirmasiHapus() {
        // Shows a two-entry list: index 0 (OK) starts the background deletion and index 1 (Cancel)
        // does nothing.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.dialog_hapus));
        builder.setItems(new CharSequence[]
                        {getResources().getString(R.string.dialog_ok),
                                getResources().getString(R.string.dialog_batal)},
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0: //OK
                                new BackgroundHapusProgress().execute();
                                break;
                            case 1: //Batal
                                break;
                        }
                    }
                });
        builder.show();
    }

    /**
     * Runs the deletion with a progress dialog. It reads the FlagHapus selections from arrList in
     * doInBackground and removes the same rows from arrList in onPostExecute.
     */
    class BackgroundHapusProgress extends CoroutinesAsyncTask<Integer, Integer, Integer> {

        private ProgressDialog pDialog;
        /**
         * idx counts the rows processed and drives the progress bar; baris records their arrList
         * indexes so onPostExecute removes exactly those rows.
         */
        int idx = 0;
        ArrayList<Integer> baris = new ArrayList<Integer>();
        String urutan;
        DBHelper dbhelper = null;
        SQLiteDatabase db = null;
        Cursor cursor = null;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(InputNota.this);
            pDialog.setMessage(getResources().getString(R.string.dialog_hapus_progress)+"...");
            pDialog.setIndeterminate(false);
            // The dialog cannot be cancelled, and its maximum is jumPilih, so the bar fills once
            // every selected row has been processed.
            pDialog.setCancelable(false);
            pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            pDialog.setMax(jumPilih);
            pDialog.show();
        }

        @Override
        public Integer doInBackground(Integer... args) {
            // Hapus item terpilih
            int n = arrList.size();
            // Walks arrList by index; UrutanItem identifies the database row of each selected
            // entry.
            for(int i=0;i<n;i++) {
                int pilih = Integer.valueOf(arrList.get(i).get(FIELD_FLAGHAPUS));
                urutan = arrList.get(i).get(FIELD_URUTANITEM);
                if(pilih==1){
                    baris.add(i);

                    //Update stok
                    dbhelper = new DBHelper(InputNota.this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
                    db = dbhelper.getWritableDatabase();
                    // Adds the row's QtyK back to the tbbarang stock with the same name and small
                    // unit. It does this only when no non-zero stock correction for that product,
                    // unit and branch is dated at or after the note, comparing Tanggal||Waktu as
                    // text.
                    db.execSQL("UPDATE tbbarang " +
                            "SET Stok=Stok+(SELECT QtyK " +
                            "               FROM tbjualitem " +
                            "               WHERE _no=? " +
                            "                 AND NamaBarang=tbbarang.NamaBarang " +
                            "                 AND SatuanK=tbbarang.Satuan " +
                            "                 AND UrutanItem=?) " +
                            "WHERE EXISTS (SELECT tbjual.IDExim " +
                            "               FROM tbjual, tbjualitem " +
                            "               WHERE tbjualitem._no=? " +
                            "                 AND tbjualitem.NamaBarang=tbbarang.NamaBarang " +
                            "                 AND tbjualitem.SatuanK=tbbarang.Satuan " +
                            "                 AND tbjualitem._no=tbjual._no " +
                            "                 AND tbjualitem.UrutanItem=? " +
                            "                 AND NOT EXISTS (SELECT tbK.IDExim FROM tbkoreksistok tbK WHERE tbK.NamaBarang=tbjualitem.NamaBarang AND tbK.Satuan=tbjualitem.SatuanK AND tbK.KodeCabang=tbjual.KodeCabang AND tbK.Koreksi<>0 AND (tbK.Tanggal||tbK.Waktu)>=(tbjual.Tanggal||tbjual.Waktu)) " +
                            ");", new Object[]{_no, urutan, _no, urutan});

                    //update stok marketplace
                    db.execSQL("INSERT INTO tbupdatestokmp " +
                            "SELECT tbjualitem.NamaBarang, tbjualitem.SatuanK, IFNULL(tbjualitemvarian.Varian1,'') Varian1, IFNULL(tbjualitemvarian.Varian2,'') Varian2 FROM tbjualitem " +
                            "LEFT JOIN tbjualitemvarian ON tbjualitem._no=tbjualitemvarian._no AND tbjualitem.UrutanItem=tbjualitemvarian.UrutanItem " +
                            "WHERE tbjualitem._no=? " +
                            "  AND tbjualitem.UrutanItem=? " +
                            "  AND EXISTS (SELECT tbjual.IDExim " +
                            "               FROM tbjual " +
                            "               WHERE tbjualitem._no=tbjual._no " +
                            "                 AND NOT EXISTS (SELECT tbK.IDExim FROM tbkoreksistok tbK WHERE tbK.NamaBarang=tbjualitem.NamaBarang AND tbK.Satuan=tbjualitem.SatuanK AND tbK.KodeCabang=tbjual.KodeCabang AND tbK.Koreksi<>0 AND (tbK.Tanggal||tbK.Waktu)>=(tbjual.Tanggal||tbjual.Waktu)) " +
                            ");", new Object[]{_no, urutan});

                    // The insert just before queues the item's name, small unit and variants
                    // (blank when there are none) in tbupdatestokmp under the same correction
                    // rule; this call then adjusts variant stock with "+".
                    Utils.updateStokVarianPerItem(InputNota.this, "tbjual", _no, urutan, "+");

                    // Called with the sale type and note number while the item rows still exist.
                    Utils.catatTanggalRecalcByNoTransaksi(InputNota.this, Utils.MATransaksi.Jual, _no);

                    // The deletes come last because every statement above reads these item and
                    // variant rows.
                    db.execSQL("DELETE FROM tbjualitem WHERE _no=? AND UrutanItem=?;", new Object[]{_no, urutan});
                    db.execSQL("DELETE FROM tbjualitemvarian WHERE _no=? AND UrutanItem=?;", new Object[]{_no, urutan});

                    // Each selected row opens and closes its own helper and database.
                    dbhelper.close();

                    // The progress is set directly, one step for each deleted row.
                    pDialog.setProgress(++idx);

                }
            }

            return null;
        }

        @Override
        public void onProgressUpdate(Integer... progress) {
            pDialog.setProgress(idx);
        }

        @Override
        public void onPostExecute(Integer result) {
            // Hapus dari list
            int n = baris.size();
            // Removes from the highest index down so earlier removals do not shift positions still
            // pending. With baris [1, 3], removing 3 and then 1 is correct, while removing 1 first
            // would move the old row 3 to index 2.
            for(int i=n-1;i>=0;i--) {
                int idxBaris = baris.get(i);

                arrList.remove(idxBaris);
            }
            adapter.notifyDataSetChanged();

            // Recomputes the header totals now that the items are gone, then leaves delete mode,
            // which clears the remaining flags.
            UpdateHeader();

            //side efek mode hapus
            bModeHapus = false;
            tampilModeHapus(false);

            pDialog.dismiss();

        }
    }



    private void setListView() {
        // The field keys and view ids are parallel arrays matched by index, so an entry added to
        // one must be added at the same position in the other.
        adapter = new InputNotaAdapter(
                this,
                arrList,
                R.layout.listview_item,
                new String[] {
                        FIELD_URUTANITEM,
                        FIELD_NAMABARANG,
                        FIELD_QTY,
                        FIELD_SATUAN,
                        FIELD_LABELHARGASATUANDISKON,
                        FIELD_LABELAT,
                        FIELD_HARGASATUAN,
                        FIELD_DISKON,
                        FIELD_JUMLAHHARGA,
                        FIELD_VARIAN,
                        FIELD_CATATANITEM,
                        FIELD_FLAGHAPUS,
                        FIELD_QTYK,
                        FIELD_SATUANK
                },
                new int[] {
                        R.id.lblUrutanItem,
                        R.id.lblNamaBarang,
                        R.id.lblQty,
                        R.id.lblSatuan,
                        R.id.lblLabelHargaSatuanDiskon,
                        R.id.lblAt,
                        R.id.lblHargaSatuan,
                        R.id.lblDiskon,
                        R.id.lblJumlahHarga,
                        R.id.lblVarian,
                        R.id.lblCatatanItem,
                        R.id.lblHapus,
                        R.id.lblQtyK,
                        R.id.lblSatuanK
                }
        );
        lstItem.setAdapter(adapter);
    }


    /**
     * Binds each arrList map to a row layout by walking the parallel fields and views arrays, then
     * toggles the visibility of optional views and the selection images.
     */
    private class InputNotaAdapter extends BaseAdapter {

        private Activity activity;
        private String[] fields;
        private int[] views;
        private ArrayList<HashMap<String, String>> lists;
        int layout;

        public InputNotaAdapter(Activity activity, ArrayList<HashMap<String, String>> list,
                                int _iLayout, String[] _iFields, int[] views) {
            super();
            this.activity = activity;
            layout = _iLayout;
            this.lists = list;
            this.fields = _iFields;
            this.views = views;
        }

        public int getCount() {
            return lists.size();
        }

        /**
         * Returns the position rather than the map; the click handlers read the row views and
         * arrList instead.
         */
        public Object getItem(int i) {
            return i;
        }

        public long getItemId(int i) {
            return i;
        }

        public View getView(final int ii, View view, ViewGroup viewgroup) {
            final int i = ii;

            LayoutInflater inflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            // Reuses a recycled row view when the ListView supplies one and inflates the layout
            // only when none is given.
            if (view == null) {
                view = inflater.inflate(layout, null);
            }

            HashMap<String, String> item = new HashMap<String, String>();
            item = lists.get(i);

            // Every mapped view is cast to TextView, including lblHapus, which therefore shows the
            // raw "0" or "1" flag text.
            for (int j = 0; j < views.length; j++) {
                TextView tv = (TextView) view.findViewById(views[j]);
                tv.setText(item.get(fields[j]));

                if (fields[j].equals(FIELD_CATATANITEM)) {
                    // Blank item notes are hidden entirely so they take no space.
                    if (item.get(fields[j]).trim().equals("")) {
                        tv.setVisibility(View.GONE);
                    } else {
                        tv.setVisibility(View.VISIBLE);
                    }
                }

                if (fields[j].equals(FIELD_VARIAN)) {
                    // A blank variant hides both the variant text and its bottom padding view.
                    if (item.get(fields[j]).trim().equals("")) {
                        tv.setVisibility(View.GONE);
                        ((TextView) view.findViewById(R.id.lblVarianPaddingBottom)).setVisibility(View.GONE);
                    } else {
                        tv.setVisibility(View.VISIBLE);
                        ((TextView) view.findViewById(R.id.lblVarianPaddingBottom)).setVisibility(View.VISIBLE);
                    }
                }

                if (fields[j].equals(FIELD_NAMABARANG)) {
                    // Outside delete mode both selection images are GONE; in delete mode both are
                    // first made visible here.
                    if (bModeHapus) {
                        ((ImageView) view.findViewById(R.id.imgUnselect)).setVisibility(View.VISIBLE);
                        ((ImageView) view.findViewById(R.id.imgSelect)).setVisibility(View.VISIBLE);
                    } else {
                        ((ImageView) view.findViewById(R.id.imgUnselect)).setVisibility(View.GONE);
                        ((ImageView) view.findViewById(R.id.imgSelect)).setVisibility(View.GONE);
                    }
                }
                // FlagHapus comes after NamaBarang in the fields array, so this check runs later
                // and sets imgSelect INVISIBLE for an unselected row, leaving only imgUnselect
                // showing.
                if (fields[j].equals(FIELD_FLAGHAPUS)) {
                    if (bModeHapus) {
                        if (item.get(fields[j]).trim().equals("0")) {
                            ((ImageView) view.findViewById(R.id.imgSelect)).setVisibility(View.INVISIBLE);
                        } else {
                            ((ImageView) view.findViewById(R.id.imgSelect)).setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
            return view;
        }
    }




    /**
     * Tampilkan Preview
     */

    private void goPreview() {

        // Set so the header, including the print count, is re-read when the preview closes.
        bPreview = true;

        Intent intent = new Intent(InputNota.this, PreviewNota.class);
        intent.putExtra(FIELD_NO,_no);

        intent.putExtra("_username",_username);
        intent.putExtra("_kodecabang",_kodecabang);

        // Passes the print count along with the note and branch identifiers so the preview
        // receives them.
        intent.putExtra("jumlah_cetak",jumlah_cetak);

        startActivity(intent);
    }


    /**
     * Urut Ulang Barang Berdasar Nama Barang
     */

    private void urutItem(String sAsc){
        DBHelper dbhelper = new DBHelper(this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
        SQLiteDatabase db = dbhelper.getWritableDatabase();
        Cursor cursor;
        boolean bAdaDobel = false;
        boolean bSort = false;
        int urut = 0;

        // An empty argument means "renumber only if needed": if no UrutanItem group has more than
        // one row, the method closes and returns without writing anything.
        if(sAsc.isEmpty()){
            //Cek Dobel Item?
            cursor = db.rawQuery("SELECT COUNT(*) n " +
                    "FROM tbjualitem " +
                    "LEFT JOIN tbbarang ON tbjualitem.NamaBarang=tbbarang.NamaBarang AND tbjualitem.SatuanK=tbbarang.Satuan "+
                    "WHERE tbjualitem._no=? " +
                    "GROUP BY UrutanItem", new String[]{_no});
            if(cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        // A group counts more than 1 when two items share an UrutanItem, or when
                        // the LEFT JOIN matches an item to more than one tbbarang row.
                        if (cursor.getInt(cursor.getColumnIndexOrThrow("n")) > 1) {
                            bAdaDobel = true;
                            break;
                        }
                    } while (cursor.moveToNext());
                }
            }
            cursor.close();
            if(!bAdaDobel){
                dbhelper.close();
                return;
            }

            // Shifts every number up by 10000 so the new numbers 1..n written below cannot collide
            // with rows not yet renumbered. For example, rows 1, 1, 2 become 10001, 10001, 10002
            // and then 1, 2, 3.
            db.execSQL("UPDATE tbjualitem SET UrutanItem=UrutanItem+10000 WHERE _no=?", new Object[]{_no});
            db.execSQL("UPDATE tbjualitemvarian SET UrutanItem=UrutanItem+10000 WHERE _no=?", new Object[]{_no});

            // Without ORDER BY, the renumbering follows the order in which SQLite returns the
            // rows.
            cursor = db.rawQuery("SELECT tbjualitem.* " +
                    "FROM tbjualitem " +
                    "LEFT JOIN tbbarang ON tbjualitem.NamaBarang=tbbarang.NamaBarang AND tbjualitem.SatuanK=tbbarang.Satuan "+
                    "WHERE tbjualitem._no=? " , new String[]{_no});
        }
        else{
            db.execSQL("UPDATE tbjualitem SET UrutanItem=UrutanItem+10000 WHERE _no=?", new Object[]{_no});
            db.execSQL("UPDATE tbjualitemvarian SET UrutanItem=UrutanItem+10000 WHERE _no=?", new Object[]{_no});

            bSort = true;
            // Sorts by product type ascending, then by name and unit in the requested direction;
            // sAsc is placed straight into the SQL, and the callers in this class pass only "ASC"
            // or "DESC".
            cursor = db.rawQuery("SELECT tbjualitem.* " +
                    "FROM tbjualitem " +
                    "LEFT JOIN tbbarang ON tbjualitem.NamaBarang=tbbarang.NamaBarang AND tbjualitem.SatuanK=tbbarang.Satuan "+
                    "WHERE tbjualitem._no=? " +
                    "ORDER BY tbbarang.Tipe ASC, tbjualitem.NamaBarang "+sAsc+", tbjualitem.Satuan "+sAsc, new String[]{_no});
        }

        if(bAdaDobel || bSort) {
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        // Each row read gets the next number in urut, starting at 1.
                        int UrutanItem = cursor.getInt(cursor.getColumnIndexOrThrow(FIELD_URUTANITEM));
                        String NamaBarang = cursor.getString(cursor.getColumnIndexOrThrow(FIELD_NAMABARANG));
                        String Satuan = cursor.getString(cursor.getColumnIndexOrThrow(FIELD_SATUAN));
                        urut = urut + 1;

                        // The match includes name and unit as well as the shifted number, so items
                        // that shared an UrutanItem still get separate numbers; the text values go
                        // through Utils.valid before being placed in the SQL.
                        db.execSQL("UPDATE tbjualitem SET UrutanItem=" + urut +
                                " WHERE _no=? " +
                                "  AND UrutanItem=" + UrutanItem + " " +
                                "  AND NamaBarang='" + Utils.valid(NamaBarang) + "' " +
                                "  AND Satuan='" + Utils.valid(Satuan) + "'", new Object[]{_no});

                        // Variant rows are matched by the shifted number alone, so they follow
                        // their item to its new number.
                        db.execSQL("UPDATE tbjualitemvarian SET UrutanItem=" + urut +
                                " WHERE _no=? " +
                                "  AND UrutanItem=" + UrutanItem, new Object[]{_no});

                    } while (cursor.moveToNext());
                }
            }
        }

        cursor.close();

        dbhelper.close();
    }
}

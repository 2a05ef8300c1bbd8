/*
 * Builds a stock ledger for one item and unit over a chosen date range by merging sales
 * (tbjual/tbjualitem), purchases (tbbeli/tbbeliitem) and stock corrections (tbkoreksistok),
 * optionally filtered by the branch spinner. BacaData is the central routine: every change of
 * dates, item or branch, and several return paths, call it to rebuild arrList, the list and the
 * summary labels. It also computes qtyKartuStok, the stock implied by the latest correction plus
 * all later movements, and compares it with _qtyK read from tbbarang.Stok. On a mismatch the
 * mnuRepairStok item appears; choosing it either writes qtyKartuStok into tbbarang or opens
 * VarianDetail for items that have variants. Tapping a row opens the purchase form, the sales
 * form, or a popup that edits or voids a correction. bREADY is held false around the first load so
 * that onCreateOptionsMenu does not set the repair item's visibility before that load.
 */
package com.dorvaza.enota;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatAutoCompleteTextView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.dorvaza.enota.mod.DBHelper;
import com.dorvaza.enota.mod.FilterAdapter;
import com.dorvaza.enota.mod.GlobalVars;
import com.dorvaza.enota.mod.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class LapKartuStok extends AppCompatActivity {
    /**
     * Each name serves both as a SQL column alias in BacaData's queries and as a HashMap key for
     * arrList rows, so renaming one side means changing the queries, the row maps and setListView
     * together.
     */
    private String FIELD_IDEXIM = "IDExim";
    private String FIELD_no = "_no";
    private String FIELD_TIPE = "Tipe";
    private String FIELD_TANGGAL = "Tanggal";
    private String FIELD_WAKTU = "Waktu";
    private String FIELD_NAMA = "Nama";
    private String FIELD_NONOTA = "NoNota";
    private String FIELD_TRANSAKSI = "Transaksi";
    private String FIELD_PREVNAMABARANG = "PrevNamaBarang";
    private String FIELD_PREVSATUAN = "PrevSatuan";
    private String FIELD_NAMABARANG = "NamaBarang";
    private String FIELD_SATUAN = "Satuan";
    private String FIELD_QTY = "Qty";
    private String FIELD_QTYT = "QtyT";
    private String FIELD_SATUANT = "SatuanT";
    private String FIELD_QTYK = "QtyK";
    private String FIELD_SATUANK = "SatuanK";
    private String FIELD_AWAL = "Awal";
    private String FIELD_MASUK = "Masuk";
    private String FIELD_SATUANMASUK = "SatuanMasuk";
    private String FIELD_KELUAR = "Keluar";
    private String FIELD_SATUANKELUAR = "SatuanKeluar";
    private String FIELD_AKHIR = "Akhir";
    private String FIELD_SISA = "Sisa";
    private String FIELD_STOK = "Stok";
    private String FIELD_USERNAME = "Username";
    private String FIELD_KODECABANG = "KodeCabang";
    private String FIELD_HARGASATUAN = "HargaSatuan";
    private String FIELD_DISKON = "Diskon";
    private String FIELD_LABELHARGASATUANDISKON = "LabelHargaSatuanDiskon";

    TextView txtDari, txtSampai;
    private AppCompatAutoCompleteTextView txtNamaBarang;
    TextView txtSatuan;
    Spinner cmbKodeCabang;
    ListView lvLaporan;
    TextView lblAwal, lblMasuk, lblKeluar, lblKoreksi, lblAkhir;
    SimpleAdapter adapter;
    /**
     * Rows behind lvLaporan, rebuilt by every BacaData call. When an item name is typed, index 0
     * is the opening-balance row. ubahhapusKoreksiStok reads entries by the tapped list position,
     * so this list and the adapter must always describe the same rows in the same order.
     */
    ArrayList<HashMap<String, String>> arrList = new ArrayList<>();

    ConstraintLayout mainLayout;
    LinearLayout linearLayout;
    /**
     * Item key used by every query. It is set from the intent or from an autocomplete pick; typing
     * in txtNamaBarang without picking a suggestion does not change it.
     */
    String _namabarang = "", _satuan = "";
    /**
     * Stock stored in tbbarang.Stok for the current item. It is re-read on resume and on each
     * autocomplete pick, and compared against qtyKartuStok to decide whether the repair item is
     * shown.
     */
    double _qtyK = 0;
    boolean _dariDetailItem = false;
    /**
     * Ledger-derived stock: the Stok of the newest counted correction plus every later purchase,
     * minus every later sale. It is recomputed by BacaData and can be overwritten after a
     * correction is edited.
     */
    double qtyKartuStok = 0;

    /**
     * Summary totals for the current range. Only stokKoreksi is a residual; the others are
     * accumulated row by row in BacaData.
     */
    double stokAwal = 0D, stokMasuk = 0D, stokKeluar = 0D, stokKoreksi = 0D, stokAkhir = 0D;
    /**
     * While this stays -1, PopulateKodeCabang preselects GlobalVars.SETTING_KODECABANG; otherwise
     * it keeps whatever the spinner currently shows.
     */
    int prevSelectedKodeCabang = -1;
    /**
     * Stays null until onCreateOptionsMenu runs, which is why BacaData wraps its visibility
     * changes in a try block.
     */
    MenuItem mnuRepairStok;

    String sTglDari = "", sTglSampai = "";
    boolean bREADY = false;
    /**
     * True when tbbarangvarian has any row for this item and unit in any branch. The correction
     * popup then locks the stock field, and a delete also calls the variant return routine.
     */
    boolean bBarangBervarian = false;
    ActivityResultLauncher<Intent> resultLauncherVarianDetail;

    /**
     * Wires up the views, reads the item passed in the intent, defaults both date bounds to today,
     * and installs the listeners that all end in BacaData. It then fills the branch spinner and
     * runs the first load. Listeners are attached before PopulateKodeCabang, so the spinner's own
     * selection callback may trigger another load.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.pemisahCurrency();
        Utils.BacaSettingUmum(this);

        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowCustomEnabled(true);

        setContentView(R.layout.activity_laporan_kartustok);

        mainLayout = findViewById(R.id.mainLayout);
        linearLayout = (LinearLayout) findViewById(R.id.linearLayout);
        txtDari = (TextView) findViewById(R.id.txtDari);
        txtSampai= (TextView) findViewById(R.id.txtSampai);
        txtNamaBarang = (AppCompatAutoCompleteTextView) findViewById(R.id.txtNamaBarang);
        txtSatuan = (TextView) findViewById(R.id.txtSatuan);
        cmbKodeCabang = (Spinner) findViewById(R.id.cmbKodeCabang);

        lvLaporan = findViewById(R.id.lvLaporan);

        lblAwal = (TextView) findViewById(R.id.lblAwal);
        lblMasuk = (TextView) findViewById(R.id.lblMasuk);
        lblKeluar = (TextView) findViewById(R.id.lblKeluar);
        lblKoreksi = (TextView) findViewById(R.id.lblKoreksi);
        lblAkhir = (TextView) findViewById(R.id.lblAkhir);

        PopulateAutoCompleteNamaBarang();

        // Extras are all optional. Without them the item key is whatever getStringExtra returns,
        // _qtyK is 0, and the screen is not treated as opened from item detail.
        Intent intent = getIntent();
        _namabarang = intent.getStringExtra("_namabarang");
        _satuan = intent.getStringExtra("_satuan");
        _qtyK = intent.getDoubleExtra("_qtyK", 0);
        _dariDetailItem = intent.getBooleanExtra("_dariDetailItem", false);

        Calendar cal = Calendar.getInstance();
        // SimpleDateFormat reads lowercase m as minutes and uppercase M as months, so every m in
        // the stored pattern is upper-cased. For example, dd/mm/yyyy becomes dd/MM/yyyy. Any
        // minute field in the setting would be turned into a month as well.
        SimpleDateFormat df = new SimpleDateFormat(GlobalVars.SETTING_FORMATTANGGAL.replace("m", "M"));
        // Both bounds start at today, so the first load lists only today's movements, on top of an
        // opening balance computed from everything earlier.
        txtDari.setText(df.format(cal.getTime()));
        txtSampai.setText(df.format(cal.getTime()));
        txtNamaBarang.setText(_namabarang);
        txtSatuan.setText(_satuan);

        // Seeds the picker from the field's current text. Months are shifted by one because
        // DatePicker counts them from 0. The chosen date is rebuilt as zero-padded year-month-day
        // and converted back to display form; for example, monthOfYear 2 and dayOfMonth 5 give
        // "-03-05". Picking a date reloads the report straight away.
        txtDari.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String tgl = txtDari.getText().toString();
                DatePickerDialog d = new DatePickerDialog(LapKartuStok.this,
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                                txtDari.setText(Utils.DBDateToIndoDate(String.valueOf(year) + "-" + String.format("%02d", monthOfYear + 1) + "-" + String.format("%02d", dayOfMonth)));
                                BacaData();
                            }
                        }, Utils.indoYY(tgl), Utils.indoMM(tgl)-1, Utils.indoDD(tgl));

                d.show();
            }
        });
        // Upper bound, handled like the lower one. The range query uses both bounds inclusively;
        // if this bound falls before the lower one, the range part of the report has no movement
        // rows.
        txtSampai.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String tgl = txtSampai.getText().toString();
                DatePickerDialog d = new DatePickerDialog(LapKartuStok.this,
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                                txtSampai.setText(Utils.DBDateToIndoDate(String.valueOf(year) + "-" + String.format("%02d", monthOfYear + 1) + "-" + String.format("%02d", dayOfMonth)));
                                BacaData();
                            }
                        }, Utils.indoYY(tgl), Utils.indoMM(tgl)-1, Utils.indoDD(tgl));

                d.show();
            }
        });

        // Both date fields are filled only through the picker dialog, so the soft keyboard is
        // hidden as soon as either field gains focus.
        txtDari.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus) {
                    Utils.hideSoftKeyboard(LapKartuStok.this);
                }
            }
        });
        txtSampai.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus) {
                    Utils.hideSoftKeyboard(LapKartuStok.this);
                }
            }
        });
        txtNamaBarang.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                txtNamaBarang.getText().toString().isEmpty();
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        // Each suggestion is one of the HashMaps built in PopulateAutoCompleteNamaBarang, so
        // NamaBarang and Satuan are read from it by key. The stored tbbarang stock is re-read
        // before BacaData so the repair comparison uses the newly picked item. If tbbarang has no
        // matching row, _qtyK keeps its previous value.
        txtNamaBarang.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                HashMap<String, String> map = (HashMap<String, String>) parent.getItemAtPosition(position);
                _namabarang = map.get("NamaBarang");
                _satuan = map.get("Satuan");

                txtNamaBarang.setText(_namabarang);
                txtSatuan.setText(_satuan);
                // Moves the caret to the end of the text that was just set.
                txtNamaBarang.setSelection(txtNamaBarang.getText().length());

                View v = getCurrentFocus();
                if (v != null)
                    ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getWindowToken(), 0);

                //sync qtyK dari tbbarang
                DBHelper dbHelper = new DBHelper(LapKartuStok.this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                Cursor cur = db.rawQuery("SELECT Stok FROM tbbarang WHERE NamaBarang='"+ Utils.valid(_namabarang)+"' AND Satuan='"+Utils.valid(_satuan)+"'", null);
                if (cur != null)
                {
                    if (cur.moveToFirst()) {
                        _qtyK = cur.getDouble(cur.getColumnIndexOrThrow("Stok"));
                    }
                }
                cur.close();

                BacaData();
            }
        });

        // Any branch selection reloads the report. This includes the selection the spinner reports
        // after PopulateKodeCabang sets its adapter.
        cmbKodeCabang.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    BacaData();
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {}
            });

        // Row details come from the row's label views, including ones filled from the _no, Tipe,
        // Username and KodeCabang keys through setListView. The opening-balance row carries no
        // Tipe, so its label is empty and a tap on that row matches none of the three branches.
        lvLaporan.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
                TextView lblNo = v.findViewById(R.id.lblNo);
                TextView lblTipe = v.findViewById(R.id.lblTipe);
                TextView lblUsername = v.findViewById(R.id.lblUsername);
                TextView lblKodeCabang = v.findViewById(R.id.lblKodeCabang);
                final String _no = lblNo.getText().toString();
                final String sTipe = lblTipe.getText().toString();
                final String sUsername = lblUsername.getText().toString();
                final String sKodeCabang = lblKodeCabang.getText().toString();

                if (sTipe.equals("Masuk"))
                {
                    // The access list is consulted only once a cloud connection has been made;
                    // before that every user may open the purchase form.
                    if (!MainActivity.bPernahKonekCLOUD || MainActivity.getHakAkses.contains(GlobalVars.HAKAKSES_PEMBELIAN)) {
                        Intent intent = new Intent(LapKartuStok.this, InputBeli.class);
                        intent.putExtra("_no", _no);
                        intent.putExtra("_username", sUsername);
                        intent.putExtra("_kodecabang", sKodeCabang);
                        startActivity(intent);
                    } else {
                        Toast.makeText(LapKartuStok.this, getResources().getString(R.string.hakakses_gagal_pembelian), Toast.LENGTH_LONG).show();
                    }
                }
                else if (sTipe.equals("Keluar"))
                {
                    // Before opening the sales form, looks up the sale's _mp_ value in tbjual. If
                    // no row is found, an empty string is passed.
                    if (!MainActivity.bPernahKonekCLOUD || MainActivity.getHakAkses.contains(GlobalVars.HAKAKSES_PENJUALAN)) {
                        String sMP = "";
                        DBHelper dbHelper = new DBHelper(LapKartuStok.this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
                        SQLiteDatabase db = dbHelper.getWritableDatabase();
                        Cursor cur = db.rawQuery("SELECT _mp_ FROM tbjual WHERE _no='"+_no+"'", null);
                        if (cur != null) {
                            if (cur.moveToFirst()) {
                                sMP = cur.getString(cur.getColumnIndexOrThrow("_mp_"));
                            }
                        }

                        Intent intent = new Intent(LapKartuStok.this, InputNota.class);
                        intent.putExtra("_no", _no);
                        intent.putExtra("_username", sUsername);
                        intent.putExtra("_kodecabang", sKodeCabang);
                        intent.putExtra("_mp_", sMP);
                        startActivity(intent);
                    } else {
                        Toast.makeText(LapKartuStok.this, getResources().getString(R.string.hakakses_gagal_penjualan), Toast.LENGTH_LONG).show();
                    }
                }
                else if (sTipe.equals("Koreksi"))
                {
                    // An empty Passwd setting skips the password prompt. Otherwise the edit
                    // proceeds only when the prompt reports a non-zero result.
                    if (Utils.BacaSetting(LapKartuStok.this, "Passwd").isEmpty()) {
                        ubahhapusKoreksiStok(v, pos, _no);
                    } else {
                        Utils.TanyaPasswd(LapKartuStok.this, getResources().getString(R.string.password_popup_ubahkoreksi), new Utils.ListenerPasswd() {
                            @Override
                            public void onReturnValue(int hasil) {
                                if (hasil != 0) {
                                    ubahhapusKoreksiStok(v, pos, _no);
                                }
                            }
                        });
                    }
                }
            }
        });

        // Receives the result from VarianDetail after a variant repair. The report is reloaded
        // first, so when the screen was opened from item detail it returns the freshly computed
        // qtyKartuStok. That value is sent as both prev_stok and input_stok before the screen
        // finishes. Otherwise DaftarBarang.isDirty is set so that list refreshes.
        resultLauncherVarianDetail = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        if (result.getResultCode() == Activity.RESULT_OK) {
                            Intent data = result.getData();
                            if (data != null) {
                                BacaData();
                                mnuRepairStok.setVisible(false); //repair stok sudah

                                if (_dariDetailItem)
                                {
                                    Intent intent0 = new Intent();
                                    intent0.putExtra("prev_stok", qtyKartuStok);
                                    intent0.putExtra("input_stok", qtyKartuStok);
                                    setResult(RESULT_OK, intent0);
                                    finish();
                                } else {
                                    DaftarBarang.isDirty = true; //biar refresh waktu selesai repair
                                }
                            }
                        }
                    }
                });

        bREADY = false; //cegah onCreateOptionsMenu mengatur menu repair sebelum data termuat
        // The spinner must be filled before the first BacaData, because BacaData reads its
        // selection as the branch filter. During this first load mnuRepairStok is still null, so
        // BacaData's visibility code is skipped by its catch, and onCreateOptionsMenu later uses
        // the values this load computed.
        PopulateKodeCabang();
        BacaData();
        lvLaporan.requestFocus();
        bREADY = true;
    }
    /**
     * Opens the correction popup for the tapped row. The date, the shown running stock and the
     * branch are taken from arrList at the same position, so the date is in display form and the
     * stock is parsed back from its formatted text. After a change, the report is reloaded and
     * qtyKartuStok is then recomputed by Utils.hitungulangStokDikoreksi, overwriting BacaData's
     * value. _qtyK is set to the same value so no mismatch remains and the repair item stays
     * hidden.
     */
    private void ubahhapusKoreksiStok(View v, int pos, String _no) {
        String idexim = ((TextView) v.findViewById(R.id.lblIDExim)).getText().toString();
        final String prevTanggal = arrList.get(pos).get(FIELD_TANGGAL);
        double prevStok = Utils.stringCurToDouble(arrList.get(pos).get(FIELD_SISA));
        final String kodecabang = arrList.get(pos).get(FIELD_KODECABANG);

        tampilPopupEditKoreksi(LapKartuStok.this, idexim, _no, prevTanggal, prevStok, pos, new Utils.InterfaceEditKoreksi() {
            @Override
            public void onDone(String sAction, String newTanggal, double fStok) {
                // Runs 200 ms after the popup closes, so the relayout and keyboard hiding happen
                // once the dialog has gone.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        mainLayout.requestLayout();
                        Utils.hideSoftKeyboard(LapKartuStok.this);
                    }
                }, 200);

                BacaData();

                //baca ulang qtyKartuStok
                String namabarang = txtNamaBarang.getText().toString();
                String satuan = txtSatuan.getText().toString();
                qtyKartuStok = Utils.hitungulangStokDikoreksi(LapKartuStok.this, namabarang, satuan, kodecabang, _qtyK);

                _qtyK = qtyKartuStok;

                mnuRepairStok.setVisible(false); //repair stok sudah
            }
        });
    }
    /**
     * Runs after onCreate and each time the user returns from a form opened here, so the stored
     * stock is re-read because that form may have changed it. A reload happens only on a mismatch.
     * With a default branch set, it happens only while that branch is selected. With no default
     * and a visible spinner, it happens only when the selection equals the empty default. With the
     * spinner hidden, it always happens. Each reload also sets DaftarBarang.isDirty.
     */
    @Override
    protected void onResume() {
        super.onResume();

        //ambil _qtyK yang baru di tbbarang
        String kodecabang = "";
        // A spinner with no selection makes toString throw; the catch leaves the branch empty.
        try { kodecabang = cmbKodeCabang.getSelectedItem().toString(); } catch (Exception ex) { }
        DBHelper dbHelper = new DBHelper(this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String sql = "SELECT Stok FROM tbbarang WHERE NamaBarang='"+ Utils.valid(_namabarang)+"' AND Satuan='"+Utils.valid(_satuan)+"'";
        Cursor cur = db.rawQuery(sql, null);
        if (cur != null)
        {
            if (cur.moveToFirst()) {
                _qtyK = cur.getDouble(cur.getColumnIndexOrThrow("Stok"));
            }
        }
        cur.close();

        if (_qtyK != qtyKartuStok)
        {
            if (!GlobalVars.SETTING_KODECABANG.isEmpty()) { //default cabang di SETTING
                if (kodecabang.equals(GlobalVars.SETTING_KODECABANG)) {
                    DaftarBarang.isDirty = true;
                    BacaData();
                }
            } else if (cmbKodeCabang.getVisibility() == View.VISIBLE) {
                if (kodecabang.equals(GlobalVars.SETTING_KODECABANG)) {
                    DaftarBarang.isDirty = true;
                    BacaData();
                }
            } else {
                DaftarBarang.isDirty = true;
                BacaData();
            }
        }
    }
    /**
     * Before bREADY is set, the repair item keeps the visibility declared in the menu resource.
     * Afterwards it is shown on a mismatch with a non-empty item name, and hidden when both values
     * agree. Unlike BacaData, this check ignores the selected branch.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.lapkartustok, menu);

        mnuRepairStok = menu.findItem(R.id.mnuRepairStok);
        Log.e("REPAIR MENU", _qtyK+" vs "+qtyKartuStok);
        if (bREADY)
        {
            if (_qtyK != qtyKartuStok)
            {
                if (!_namabarang.isEmpty()) {
                    mnuRepairStok.setVisible(true);
                    Log.e("REPAIR MENU", "ONCREATEOPTIONMENU_VISIBLE");
                }
            }
            else
                mnuRepairStok.setVisible(false);
        }
        return super.onCreateOptionsMenu(menu);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch(item.getItemId()) {
            case android.R.id.home:
                // finish is also called after onBackPressed, so the screen closes even if back
                // handling is intercepted elsewhere.
                onBackPressed();
                finish();
                return true;
            // Looks for variant rows of this item and unit in the default branch only. If any
            // exist, the distinct Varian1 values and distinct non-empty Varian2 values are
            // collected in query order and passed to VarianDetail, whose result arrives in
            // resultLauncherVarianDetail. Otherwise a two-item confirmation dialog is shown.
            case R.id.mnuRepairStok:
                //ambil daftar varian. jika ga ada varian langsung tanya user diganti ga stok nya?
                DBHelper dbHelper = new DBHelper(this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                String sql = "SELECT * FROM tbbarangvarian WHERE NamaBarang='"+Utils.valid(_namabarang)+"' " +
                             "  AND Satuan='"+Utils.valid(_satuan)+"' " +
                             "  AND KodeCabang='"+ Utils.valid(GlobalVars.SETTING_KODECABANG)+"' " +
                             "ORDER BY NamaBarang, Satuan";
                Cursor c = db.rawQuery(sql, null);
                if (c != null && c.moveToFirst()) //ada varian
                {
                    //ambil data arrVar1, arrVar2
                    ArrayList<String> arrVar1 = new ArrayList<>();
                    ArrayList<String> arrVar2 = new ArrayList<>();
                    do {
                        //ambil terpisah field Varian1 dan Varian2
                        String v1 = c.getString(c.getColumnIndexOrThrow("Varian1"));
                        String v2 = c.getString(c.getColumnIndexOrThrow("Varian2"));
                        if (!arrVar1.contains(v1))
                            arrVar1.add(v1);
                        if (!v2.isEmpty()) {//karena bisa jadi blank
                            if (!arrVar2.contains(v2))
                                arrVar2.add(v2);
                        }
                    } while (c.moveToNext());

                    //tampilkan form VarianDetail, hasilnya diterima di resultLauncherVarianDetail
                    Intent intent1 = new Intent(this, VarianDetail.class);
                    intent1.putExtra("_namabarang", _namabarang);
                    intent1.putExtra("_satuan", _satuan);
                    intent1.putExtra("_arrVar1", arrVar1);
                    intent1.putExtra("_arrVar2", arrVar2);
                    resultLauncherVarianDetail.launch(intent1);
                }
                else
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(getResources().getString(R.string.laporan_kartustok_dialog_repair));
                    CharSequence[] items = new CharSequence[]{
                            getResources().getString(R.string.dialog_ok),
                            getResources().getString(R.string.dialog_batal)};
                    builder.setItems(items, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int pos) {
                            // Item 0 is the OK entry; the cancel entry simply closes the dialog.
                            if (pos == 0)
                            {
                                // Hidden before the write, so the item is not offered again for
                                // the same mismatch.
                                mnuRepairStok.setVisible(false); //repair stok sudah

                                DBHelper dbHelper = new DBHelper(LapKartuStok.this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
                                SQLiteDatabase db = dbHelper.getWritableDatabase();

                                //tetapkan tbbarang.stok ke yang sesuai qtyKartuStok
                                Calendar cal = Calendar.getInstance();
                                SimpleDateFormat dfTanggal = new SimpleDateFormat("yyyy-MM-dd");
                                SimpleDateFormat dfWaktu = new SimpleDateFormat("HH:mm:ss");
                                String tanggalbaru = dfTanggal.format(cal.getTime());
                                dfWaktu.format(cal.getTime());
                                // The update matches only item and unit, so it sets Stok on every
                                // tbbarang row for that pair regardless of branch. qtyKartuStok is
                                // concatenated through Java's double formatting, so 12 is written
                                // as '12.0'. The stock date becomes today in yyyy-MM-dd form, and
                                // the time is fixed at 00:00:00.
                                String sql = "UPDATE tbbarang " +
                                             "SET Stok='"+qtyKartuStok+"', " +
                                             "    TanggalStok='"+tanggalbaru+"', " +
                                             "    WaktuStok='00:00:00' " +
                                             "WHERE NamaBarang='"+Utils.valid(_namabarang)+"' " +
                                             "  AND Satuan='"+Utils.valid(_satuan)+"'";
                                db.execSQL(sql);

                                // Opened from item detail, the screen hands the repaired value
                                // back under both keys and closes. Otherwise the item list is
                                // marked for refresh.
                                if (_dariDetailItem)
                                {
                                    Intent intent0 = new Intent();
                                    intent0.putExtra("prev_stok", qtyKartuStok);
                                    intent0.putExtra("input_stok", qtyKartuStok);
                                    setResult(RESULT_OK, intent0);
                                    finish();
                                } else {
                                    DaftarBarang.isDirty = true; //biar refresh waktu selesai repair
                                }
                            }
                        }
                    });
                    builder.show();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
    /**
     * Rebuilds the whole report in four query stages. First, the newest counted correction plus
     * all later movements gives qtyKartuStok. Second, the same sum taken before the start date
     * gives stokAwal. Third, the movements inside the range are listed with a running balance.
     * Finally, the summary labels and the repair item's visibility are set. All queries share the
     * same item key and branch filter.
     */
    private void BacaData()
    {
        String kodecabang = "";
        // With no spinner selection, toString throws and the catch leaves the branch empty, which
        // removes every branch condition from the queries below.
        try { kodecabang = cmbKodeCabang.getSelectedItem().toString(); } catch (Exception ex) { }

        arrList.clear();

        String kondisiKodeCabang = "";
        String kondisiKodeCabang_KoreksiStok = "";
        String kondisiKodeCabang_ItemVarian = "";
        // Each source stores the branch in its own way: sales in KodeCabang and purchases in
        // TambahStokKodeCabang. Corrections also keep rows with an empty branch marked
        // '~hapusdata', so those count under every branch.
        if (!kodecabang.isEmpty()) {
            kondisiKodeCabang = " AND KodeCabang='" + Utils.valid(kodecabang) + "' ";

            kondisiKodeCabang_KoreksiStok = " AND (KodeCabang='"+Utils.valid(kodecabang)+"' OR (KodeCabang='' AND Keterangan='~hapusdata')) ";

            kondisiKodeCabang_ItemVarian = " AND TambahStokKodeCabang='"+ Utils.valid(kodecabang)+"' ";
        }

        DBHelper dbHelper = new DBHelper(LapKartuStok.this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        bBarangBervarian = false;
        // Checks for variants without any branch condition, so an item with variants in any branch
        // counts as varianted here.
        Cursor cur = db.rawQuery("SELECT * FROM tbbarangvarian WHERE NamaBarang='"+ Utils.valid(_namabarang)+"'   AND Satuan='"+Utils.valid(_satuan)+"'", null);
        if (cur != null)
            if (cur.moveToFirst()) {
            bBarangBervarian = true;
        }

        //baca qtyKartuStok
        qtyKartuStok = 0D;
        String tgl = "", wkt = "";
        String sql = "SELECT tbt.IDExim, tbt.Keterangan, tbt.Tanggal, tbt.Waktu, tbt.Stok FROM tbkoreksistok tbt " +
                "WHERE tbt._no<>'' " +
                "  AND NamaBarang='" + Utils.valid(_namabarang) + "' " +
                "  AND Satuan='" + Utils.valid(_satuan) + "' " +
                " AND Koreksi<>0 " +
                kondisiKodeCabang_KoreksiStok + " " +
                "  AND (tbt.Keterangan<>'~ddd' AND tbt.Keterangan<>'~grosir' AND tbt.Keterangan<>'~grosirhapus') " +
                "ORDER BY Tanggal DESC, Waktu DESC, IDExim DESC ";
        Cursor cur1 = db.rawQuery(sql, null);

        if (cur1 != null)
        {
            if (cur1.moveToFirst()) {
                tgl = cur1.getString(cur1.getColumnIndexOrThrow(FIELD_TANGGAL));
                wkt = cur1.getString(cur1.getColumnIndexOrThrow(FIELD_WAKTU));
                qtyKartuStok = cur1.getDouble(cur1.getColumnIndexOrThrow(FIELD_STOK));
                String idexim = cur1.getString(cur1.getColumnIndexOrThrow("IDExim"));
                String keterangan = cur1.getString(cur1.getColumnIndexOrThrow("Keterangan"));

                Log.e("Repair_TglWkt", ""+tgl+" "+wkt+" "+qtyKartuStok+" "+idexim+" "+keterangan);
            }
            else {
                tgl = GlobalVars.TGLBAHEULA;
                wkt = "00:00:00";
            }
        }
        cur1.close();

        //hitung mutasi + dan - penjualan pembelian pada tgl tersebut dan sesudahnya. sehingga mendapatkan qty di kartu stok
        sql = "SELECT SUM(QtyK) QtyKartuStok FROM (" +
                "SELECT -(tbitem.QtyK) QtyK " +
                "FROM tbjual tbt, tbjualitem tbitem " +
                "WHERE tbt._no=tbitem._no " +
                "  AND NamaBarang='" + Utils.valid(_namabarang) + "' " +
                "  AND SatuanK='" + Utils.valid(_satuan) + "' " +
                "  AND (tbt.Tanggal||tbt.Waktu)>='" + tgl + wkt + "' " +
                kondisiKodeCabang + " " +
                "UNION ALL " +
                "SELECT tbitem.QtyK " +
                "FROM tbbeli tbt, tbbeliitem tbitem " +
                "WHERE tbt._no=tbitem._no " +
                "  AND NamaBarang='" + Utils.valid(_namabarang) + "' " +
                "  AND SatuanK='" + Utils.valid(_satuan) + "' " +
                "  AND (tbt.Tanggal||tbt.Waktu)>='" + tgl + wkt + "' " +
                kondisiKodeCabang_ItemVarian +
                ") t0 ";
        cur1 = db.rawQuery(sql, null);
        if (cur1 != null)
        {
            if (cur1.moveToFirst()) {
                Log.e("Repair_Stok", "1: "+qtyKartuStok);
                qtyKartuStok += cur1.getDouble(cur1.getColumnIndexOrThrow("QtyKartuStok"));
                Log.e("Repair_Stok", "2: "+qtyKartuStok);
            }
        }
        cur1.close();

        //baca stok awal
        stokAwal = 0D;
        stokMasuk = 0D;
        stokKeluar = 0D;
        stokKoreksi = 0D;
        stokAkhir= 0D;
        //saldo berjalan per baris laporan
        double stokSisa = 0D;
        // The opening balance is computed only when the text field is non-empty, although the
        // queries themselves filter on _namabarang.
        if (!txtNamaBarang.getText().toString().isEmpty())
        {
            // Matches only rows dated strictly before the start date. Slashes are turned into
            // dashes so the bound compares with the dashed dates in the tables.
            String noSatuan = " AND tbt.Tanggal<'"+ Utils.indoDateToDBDate(txtDari.getText().toString()).replace("/", "-")+"' " +
                    "  AND NamaBarang='"+Utils.valid(_namabarang)+"' " +
                    "  AND SatuanK='"+Utils.valid(_satuan)+"' ";
            // Same baseline rule as for qtyKartuStok, but limited to corrections before the start
            // date.
            sql = "SELECT tbt.Tanggal, tbt.Waktu, tbt.Stok, tbt.Keterangan FROM tbkoreksistok tbt " +
                    "WHERE tbt._no<>'' " +
                    noSatuan.replace("SatuanK", "Satuan") + " " + //karena tbkoreksistok ga ada SatuanK
                    " AND tbt.Koreksi<>0 " +
                    kondisiKodeCabang_KoreksiStok + " " +
                    "  AND (tbt.Keterangan<>'~ddd' AND tbt.Keterangan<>'~grosir' AND tbt.Keterangan<>'~grosirhapus') " +
                    "ORDER BY Tanggal DESC, Waktu DESC, IDExim DESC ";
            cur1 = db.rawQuery(sql, null);
            if (cur1 != null)
            {
                if (cur1.moveToFirst()) {
                    tgl = cur1.getString(cur1.getColumnIndexOrThrow(FIELD_TANGGAL));
                    wkt = cur1.getString(cur1.getColumnIndexOrThrow(FIELD_WAKTU));
                    stokAwal = cur1.getDouble(cur1.getColumnIndexOrThrow(FIELD_STOK));

                    String keterangan = cur1.getString(cur1.getColumnIndexOrThrow("Keterangan"));
                    Log.e("LapKartuStok_TglWkt", ""+tgl+" "+wkt+" "+stokAwal+" "+keterangan);
                }
                else {
                    tgl = GlobalVars.TGLBAHEULA;
                    wkt = "00:00:00";
                }
            }
            cur1.close();

            //hitung mutasi + dan - penjualan pembelian sejak koreksi terakhir sampai sebelum tgl dibuka
            sql = "SELECT SUM(QtyK) Awal FROM (" +
                    "SELECT -(tbitem.QtyK) QtyK " +
                    "FROM tbjual tbt, tbjualitem tbitem " +
                    "WHERE tbt._no=tbitem._no " +
                    noSatuan +
                    "  AND (tbt.Tanggal||tbt.Waktu)>='" + tgl + wkt + "' " +
                    kondisiKodeCabang + " " +
                    "UNION ALL " +
                    "SELECT tbitem.QtyK " +
                    "FROM tbbeli tbt, tbbeliitem tbitem " +
                    "WHERE tbt._no=tbitem._no " +
                    noSatuan +
                    "  AND (tbt.Tanggal||tbt.Waktu)>='" + tgl + wkt + "' " +
                    kondisiKodeCabang_ItemVarian +
                    ") t0 ";
            cur1 = db.rawQuery(sql, null);
            if (cur1 != null)
            {
                if (cur1.moveToFirst()) {
                    stokAwal = stokAwal + cur1.getDouble(cur1.getColumnIndexOrThrow(FIELD_AWAL));
                    // The running balance begins from the opening stock; with no item name it
                    // stays at zero.
                    stokSisa = stokAwal;
                    Log.e("LapKartuStok_Awal", ""+stokAwal);
                }
            }
            cur1.close();

            //baris stok awal
            HashMap<String, String> map = new HashMap<String, String>();
            map.put(FIELD_TANGGAL, txtDari.getText().toString());
            map.put(FIELD_NAMA, getResources().getString(R.string.laporan_kartustok_stokawal));
            map.put(FIELD_TRANSAKSI, "");
            map.put(FIELD_MASUK, "");
            map.put(FIELD_KELUAR, "");
            map.put(FIELD_SISA, Utils.formatQty(stokAwal));
            arrList.add(map);
        }

        //baca TANGGAL DARI SAMPAI STOK MASUK KELUAR KOREKSI
        String gabungkan = " AND tbt.Tanggal>='"+ Utils.indoDateToDBDate(txtDari.getText().toString()).replace("/", "-")+"' " +
                "              AND tbt.Tanggal<='"+ Utils.indoDateToDBDate(txtSampai.getText().toString()).replace("/", "-")+"' " +
                "              AND NamaBarang='" + Utils.valid(_namabarang) + "'" +
                "              AND SatuanK='" + Utils.valid(_satuan) + "' ";

        // Three row shapes share one column list so a single cursor can carry all of them. A
        // correction row puts its absolute Stok into both QtyT and QtyK and its Keterangan into
        // Nama. A purchase row has an empty NoNota. The combined rows are sorted by date and time
        // only.
        sql = "SELECT * FROM (" +
                "SELECT 'Keluar' Tipe, 1 urut, IDExim, Username, KodeCabang, '' PrevNamaBarang, '' PrevSatuan, '' NamaBarang, '' Satuan, tbt.Tanggal, tbt.Waktu, tbt.Nama, tbt.NoNota, tbt._no, tbitem.Qty QtyT, tbitem.Satuan SatuanT, tbitem.QtyK, tbitem.SatuanK, tbitem.HargaSatuan, tbitem.Diskon " +
                "FROM tbjual tbt, tbjualitem tbitem " +
                "WHERE tbt._no=tbitem._no " +
                gabungkan +
                kondisiKodeCabang +
                " UNION ALL " +
                "SELECT 'Masuk' Tipe, 1 urut, IDExim, Username, KodeCabang, '' PrevNamaBarang, '' PrevSatuan, '' NamaBarang, '' Satuan, tbt.Tanggal, tbt.Waktu, tbt.Nama, '' NoNota, tbt._no, tbitem.Qty QtyT, tbitem.Satuan SatuanT, tbitem.QtyK, tbitem.SatuanK, tbitem.HargaSatuan, tbitem.Diskon " +
                "FROM tbbeli tbt, tbbeliitem tbitem " +
                "WHERE tbt._no=tbitem._no " +
                gabungkan +
                kondisiKodeCabang_ItemVarian +
                " UNION ALL " +
                "SELECT 'Koreksi' Tipe, CASE Keterangan WHEN '~n' THEN 0 ELSE 1 END urut, IDExim, Username, KodeCabang, PrevNamaBarang, PrevSatuan, NamaBarang, Satuan, Tanggal, Waktu, Keterangan Nama, '' NoNota, tbt._no, Stok QtyT, '' SatuanT, Stok QtyK, '' SatuanK, 0 HargaSatuan, '' Diskon " +
                "FROM tbkoreksistok tbt " +
                "WHERE _no<>'' " +
                gabungkan.replace("SatuanK", "Satuan") + " " + //karena tbkoreksistok ga ada SatuanK
                kondisiKodeCabang_KoreksiStok + " " +
                "  AND (tbt.Keterangan<>'~ddd' AND tbt.Keterangan<>'~grosir' AND tbt.Keterangan<>'~grosirhapus') " +
                " AND Koreksi<>0 " +
                ") t0 " +
                "ORDER BY Tanggal ASC, Waktu ASC";
        cur1 = db.rawQuery(sql, null);
        if (cur1 != null)
        {
            if (cur1.moveToFirst()) {
                do {
                    String idexim = cur1.getString(cur1.getColumnIndexOrThrow(FIELD_IDEXIM));
                    String _no = cur1.getString(cur1.getColumnIndexOrThrow(FIELD_no));
                    String tipe = cur1.getString(cur1.getColumnIndexOrThrow(FIELD_TIPE));
                    String tanggal = cur1.getString(cur1.getColumnIndexOrThrow(FIELD_TANGGAL));
                    String waktu = cur1.getString(cur1.getColumnIndexOrThrow(FIELD_WAKTU));
                    String nama = cur1.getString(cur1.getColumnIndexOrThrow(FIELD_NAMA));
                    final String sNoNota = cur1.getString(cur1.getColumnIndexOrThrow(FIELD_NONOTA));

                    String satuan = cur1.getString(cur1.getColumnIndexOrThrow(FIELD_SATUAN));
                    double qtyT = cur1.getDouble(cur1.getColumnIndexOrThrow(FIELD_QTYT));
                    String satuanT = cur1.getString(cur1.getColumnIndexOrThrow(FIELD_SATUANT));
                    double qtyK = cur1.getDouble(cur1.getColumnIndexOrThrow(FIELD_QTYK));
                    String satuanK = cur1.getString(cur1.getColumnIndexOrThrow(FIELD_SATUANK));

                    String username = cur1.getString(cur1.getColumnIndexOrThrow(FIELD_USERNAME));
                    String sKodeCabang = cur1.getString(cur1.getColumnIndexOrThrow(FIELD_KODECABANG));
                    String prevnamabarang = cur1.getString(cur1.getColumnIndexOrThrow(FIELD_PREVNAMABARANG));
                    String prevsatuan = cur1.getString(cur1.getColumnIndexOrThrow(FIELD_PREVSATUAN));
                    String namabarang = cur1.getString(cur1.getColumnIndexOrThrow(FIELD_NAMABARANG));
                    double HargaSatuan = cur1.getDouble(cur1.getColumnIndexOrThrow(FIELD_HARGASATUAN));
                    String Diskon = cur1.getString(cur1.getColumnIndexOrThrow(FIELD_DISKON));

                    // Builds the price label. A leading space is added only when there is a note
                    // number, the GlobalVars label is followed by a space only when it is
                    // non-empty, and the discount is appended only when Diskon is not blank. For
                    // example, with note number A1, a label X, unit price P and Diskon 10%, the
                    // result is " X P", then the disc label, then 10%.
                    String diskon = "";
                    if (!Diskon.trim().isEmpty())
                    {
                        diskon = (sNoNota.isEmpty() ? "" : " ")+ GlobalVars.SETTINGLAIN_LABELAT.trim()+(GlobalVars.SETTINGLAIN_LABELAT.trim().isEmpty() ? "" : " ")+Utils.formatCurHargaSatuan(HargaSatuan)+" "+getResources().getString(R.string.label_disc)+" "+Diskon;
                    }
                    else
                    {
                        diskon = (sNoNota.isEmpty() ? "" : " ")+GlobalVars.SETTINGLAIN_LABELAT.trim()+(GlobalVars.SETTINGLAIN_LABELAT.trim().isEmpty() ? "" : " ")+Utils.formatCurHargaSatuan(HargaSatuan);
                    }

                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put(FIELD_IDEXIM, idexim);
                    map.put(FIELD_no, _no);
                    map.put(FIELD_TIPE, tipe);
                    map.put(FIELD_USERNAME, username);
                    map.put(FIELD_KODECABANG, sKodeCabang);

                    map.put(FIELD_TANGGAL, Utils.DBDateToIndoDate(tanggal));
                    // The In and Out columns show QtyT in the transaction unit, with a unit label
                    // only when it differs from SatuanK. The totals and running balance always use
                    // qtyK in SatuanK. A negative purchase quantity is shown in the Out column and
                    // already carries its minus sign. The price label is blanked for users without
                    // purchase access once a cloud connection has been made.
                    if (tipe.equals("Masuk"))
                    {
                        map.put(FIELD_NAMA, nama);
                        map.put(FIELD_TRANSAKSI, "");
                        if (!MainActivity.bPernahKonekCLOUD || MainActivity.getHakAkses.contains(GlobalVars.HAKAKSES_PEMBELIAN)) {
                        map.put(FIELD_LABELHARGASATUANDISKON, diskon);
                        } else {
                        map.put(FIELD_LABELHARGASATUANDISKON, "");
                        }
                        if (qtyT >= 0)
                        {
                            if (satuanK.equals(satuanT)) {
                                map.put(FIELD_MASUK, "+" + Utils.formatQty(qtyT));
                                map.put(FIELD_KELUAR, "");
                            } else {
                                map.put(FIELD_MASUK, "+" + Utils.formatQty(qtyT));
                                map.put(FIELD_SATUANMASUK, satuanT);
                                map.put(FIELD_KELUAR, "");
                            }
                        }
                        else
                        {
                            if (satuanK.equals(satuanT)) {
                                map.put(FIELD_MASUK, "");
                                map.put(FIELD_KELUAR, Utils.formatQty(qtyT)); //nilai sudah ada tanda MINUS
                            } else {
                                map.put(FIELD_MASUK, "");
                                map.put(FIELD_KELUAR, Utils.formatQty(qtyT)); //nilai sudah ada tanda MINUS
                                map.put(FIELD_SATUANKELUAR, satuanT);
                            }
                        }
                        // For example, a balance of 11 followed by a purchase with qtyK 6 becomes
                        // 17.
                        stokMasuk += qtyK;
                        stokSisa += qtyK;
                    }
                    else if (tipe.equals("Keluar"))
                    {
                        map.put(FIELD_NAMA, nama);
                        map.put(FIELD_TRANSAKSI, sNoNota);
                        map.put(FIELD_LABELHARGASATUANDISKON, diskon+" ");
                        if (qtyT >= 0)
                        {
                            if (satuanK.equals(satuanT)) {
                                map.put(FIELD_MASUK, "");
                                map.put(FIELD_KELUAR, "-" + Utils.formatQty(qtyT));
                            } else {
                                map.put(FIELD_MASUK, "");
                                map.put(FIELD_KELUAR, "-" + Utils.formatQty(qtyT));
                                map.put(FIELD_SATUANKELUAR, satuanT);
                            }
                        }
                        else
                        {
                            if (satuanK.equals(satuanT)) {
                                map.put(FIELD_MASUK, "+" + Utils.formatQty(-qtyT)); //buat tampilin plus (maksudnya nambah)
                                map.put(FIELD_KELUAR, "");
                            } else {
                                map.put(FIELD_MASUK, "+" + Utils.formatQty(-qtyT));
                                map.put(FIELD_SATUANMASUK, satuanT);
                                map.put(FIELD_KELUAR, "");
                            }
                        }
                        stokKeluar += qtyK;
                        stokSisa -= qtyK;
                    }
                    else if (tipe.equals("Koreksi"))
                    {
                        if (nama.equals("~p")) {
                            nama = getResources().getString(R.string.laporan_kartustok_prev);
                        }
                        else if (nama.equals("~varian")) {
                            nama = getResources().getString(R.string.laporan_kartustok_koreksi);
                        }
                        else if (nama.equals("~a")) {
                            nama = getResources().getString(R.string.laporan_kartustok_koreksi);
                        }
                        else if (nama.equals("~ax")) {
                            nama = getResources().getString(R.string.laporan_kartustok_import_update);
                        }
                        else if (nama.equals("~n") || nama.equals("~hapusdata")) {
                            if (nama.equals("~hapusdata")){
                                nama = getResources().getString(R.string.laporan_kartustok_stokawal);
                            }
                            else {
                                nama = getResources().getString(R.string.laporan_kartustok_itembaru);
                            }

                            if (arrList.isEmpty() || arrList.get(0).get(FIELD_SISA).equals("0")) {
                                stokAwal += qtyK;
                            } else {
                                stokMasuk += qtyK;
                            }
                        }
                        else if (nama.equals("~nx")) {
                            nama = getResources().getString(R.string.laporan_kartustok_import_new);

                            if (arrList.isEmpty() || arrList.get(0).get(FIELD_SISA).equals("0")) {
                                stokAwal += qtyK;
                            } else {
                                stokMasuk += qtyK;
                            }
                        }
                        else if (nama.equals("~d")) {
                            nama = getResources().getString(R.string.laporan_kartustok_hapusitem);
                        }

                        //koreksi menetapkan stok langsung
                        stokSisa = qtyK;

                        map.put(FIELD_MASUK, "");
                        map.put(FIELD_KELUAR, "");
                        map.put(FIELD_NAMA, nama);
                        map.put(FIELD_TRANSAKSI, "");
                    }

                    // Every row, including correction rows, shows the balance after that row.
                    map.put(FIELD_SISA, Utils.formatQty(stokSisa));
                    arrList.add(map);
                }
                while (cur1.moveToNext());
            }
        }
        cur1.close();

        dbHelper.close();

        setListView();
        // stokKoreksi is the part of the end stock that the opening, In and Out totals do not
        // explain. For example, awal 11, masuk 6, keluar 2 and akhir 12 give 12 - (11 + 6 - 2) =
        // -3.
        stokAkhir = stokSisa;
        stokKoreksi = stokAkhir -(stokAwal+stokMasuk-stokKeluar);

        lblAwal.setText(Utils.formatQty(stokAwal));
        String lblMasukText = "";
        // The In total is shown with a plus when positive and a minus when negative. The Out total
        // below uses the opposite signs, so a positive Out total reads with a minus.
        if (stokMasuk == 0) lblMasukText = "0";
        else if (stokMasuk > 0) lblMasukText = "+"+Utils.formatQty(stokMasuk);
        else if (stokMasuk < 0) lblMasukText = "-"+Utils.formatQty(Math.abs(stokMasuk));
        lblMasuk.setText(lblMasukText);
        String lblKeluarText = "";
        if (stokKeluar == 0) lblKeluarText = "0";
        else if (stokKeluar > 0) lblKeluarText = "-"+Utils.formatQty(stokKeluar);
        else if (stokKeluar < 0) lblKeluarText = "+"+Utils.formatQty(Math.abs(stokKeluar));
        lblKeluar.setText(lblKeluarText);
        lblKoreksi.setText(Utils.formatQty(stokKoreksi));
        lblAkhir.setText(Utils.formatQty(stokAkhir));

        // The item is hidden first, so any path that does not set it visible leaves it hidden. On
        // a mismatch with a default branch configured, it is shown only while that branch is
        // selected. With no default, a visible spinner shows it only when the selection equals the
        // empty default. A hidden spinner shows it whenever an item name is set. The catch covers
        // the null menu item during the first load in onCreate.
        try
        {
            mnuRepairStok.setVisible(false); //null kalau menu belum dibuat
            if (_qtyK != qtyKartuStok) {
                if (!GlobalVars.SETTING_KODECABANG.isEmpty()) { //default cabang di SETTING
                    if (kodecabang.equals(GlobalVars.SETTING_KODECABANG)) {
                        if (!_namabarang.isEmpty()) {
                            mnuRepairStok.setVisible(true);
                            Log.e("REPAIR MENU", "BACADATA_VISIBLE 1 --- "+_qtyK+" vs "+qtyKartuStok);
                        }
                    }
                } else {
                    if (cmbKodeCabang.getVisibility() == View.VISIBLE) {
                        if (kodecabang.equals(GlobalVars.SETTING_KODECABANG)) {
                            if (!_namabarang.isEmpty()) {
                                mnuRepairStok.setVisible(true);
                            }
                        } else {
                            mnuRepairStok.setVisible(false);
                        }
                    } else {
                        if (!_namabarang.isEmpty()) {
                            mnuRepairStok.setVisible(true);
                        }
                    }
                    Log.e("REPAIR MENU", "BACADATA_VISIBLE 2");
                }
            }
        } catch (Exception ex) { }
    }

    /**
     * A new adapter is built on each reload. The hidden lblIDExim, lblNo, lblTipe, lblUsername and
     * lblKodeCabang labels are filled here so that the row click handlers can read them back. Keys
     * missing from a row, such as SatuanMasuk when the units match, show as empty text.
     */
    private void setListView() {
        adapter = new SimpleAdapter(LapKartuStok.this, arrList, R.layout.listview_laporan_kartustok,
                new String[] { FIELD_IDEXIM, FIELD_TANGGAL, FIELD_NAMA, FIELD_TRANSAKSI, FIELD_LABELHARGASATUANDISKON, FIELD_MASUK, FIELD_SATUANMASUK, FIELD_KELUAR, FIELD_SATUANKELUAR, FIELD_SISA, FIELD_no, FIELD_TIPE, FIELD_USERNAME, FIELD_KODECABANG },
                new int[] { R.id.lblIDExim, R.id.lblTanggal, R.id.lblNama, R.id.lblTransaksi, R.id.lblLabelHargaSatuanDiskon, R.id.lblMasuk, R.id.lblSatuanMasuk, R.id.lblKeluar, R.id.lblSatuanKeluar, R.id.lblSisa, R.id.lblNo, R.id.lblTipe, R.id.lblUsername, R.id.lblKodeCabang });

        lvLaporan.setAdapter(adapter);
    }
    /**
     * Offers each distinct name and unit pair from tbbarang, sorted, as a HashMap whose keys are
     * the same ones the item-click listener reads. Suggestions appear once the typed text reaches
     * GlobalVars.autocompletethreshold characters.
     */
    private void PopulateAutoCompleteNamaBarang()
    {
        ArrayList<HashMap<String, String>> Listbarang = new ArrayList<>();

        DBHelper dbHelper = new DBHelper(this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String sql = "SELECT NamaBarang, Satuan FROM tbbarang GROUP BY NamaBarang, Satuan ORDER BY NamaBarang ASC, Satuan ASC";
        Cursor cur = db.rawQuery(sql, null);
        if (cur != null)
        {
            if (cur.moveToFirst()) {
                do{
                    String namabarang = cur.getString(cur.getColumnIndexOrThrow("NamaBarang"));
                    String satuan = cur.getString(cur.getColumnIndexOrThrow("Satuan"));

                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put("NamaBarang", namabarang);
                    map.put("Satuan", satuan);
                    Listbarang.add(map);
                } while (cur.moveToNext());
            }
        }
        cur.close();
        dbHelper.close();

        FilterAdapter autoadapter = new FilterAdapter(LapKartuStok.this, Listbarang, R.layout.dropdown_barang_2, new String[] {"NamaBarang", "Satuan"}, new int[] {R.id.lblNamaBarang, R.id.lblSatuan});
        txtNamaBarang.setThreshold(GlobalVars.autocompletethreshold);
        txtNamaBarang.setAdapter(autoadapter);
    }
    /**
     * Lists the distinct branches found in sales, purchases (stored as TambahStokKodeCabang) and
     * corrections, sorted; an empty branch value becomes an entry of its own. The default branch
     * is appended at the end if it is not already present. The previous branch is reselected by
     * exact text; without a match, the spinner falls back to its first entry. Even when the
     * spinner is hidden, its selection still filters BacaData's queries.
     */
    private void PopulateKodeCabang()
    {
        String prevKodeCabang = "";
        if (prevSelectedKodeCabang == -1)
        {
            prevKodeCabang = GlobalVars.SETTING_KODECABANG; //perkiraan dari SETTING
        } else
            try { prevKodeCabang = cmbKodeCabang.getSelectedItem().toString(); } catch (Exception ex) { }
        Log.e("KARTU STOK", "POPULATE prevKodeCabang: " +prevKodeCabang);

        ArrayList<String> spinnerArray = new ArrayList<String>();
        DBHelper dbHelper = new DBHelper(this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String sql = "SELECT DISTINCT KodeCabang FROM " +
                     "(" +
                     "SELECT DISTINCT KodeCabang FROM tbjual " +
                     "UNION ALL " +
                     "SELECT DISTINCT TambahStokKodeCabang KodeCabang FROM tbbeli " +
                     "UNION ALL " +
                     "SELECT DISTINCT KodeCabang FROM tbkoreksistok " +
                     ") tbt " +
                     "ORDER BY KodeCabang";
        Cursor cur = db.rawQuery(sql, null);
        if (cur != null) {
            if (cur.moveToFirst()) {
                do {
                    spinnerArray.add(cur.getString(cur.getColumnIndexOrThrow("KodeCabang")));
                } while (cur.moveToNext());
            }
        }

        //tambah kodecabang di SETTING_CABANG
        if (!spinnerArray.contains(GlobalVars.SETTING_KODECABANG))
        {
            if (!GlobalVars.SETTING_KODECABANG.isEmpty())
                spinnerArray.add(GlobalVars.SETTING_KODECABANG);
        }
        cur.close();

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(LapKartuStok.this, android.R.layout.simple_spinner_dropdown_item, spinnerArray);
        cmbKodeCabang.setAdapter(adapter);
        for (int cc = 0; cc < spinnerArray.size(); cc++)
        {
            if (prevKodeCabang.equals(spinnerArray.get(cc))) {
                cmbKodeCabang.setSelection(cc);
                break;
            }
        }
        // The spinner is hidden when Utils.cekAdaDataKodeCabang reports no branch data, and also
        // for any user whose getPemilikUsaha value is not "1".
        if (!Utils.cekAdaDataKodeCabang(this)) //belum ada data kode cabang, sembunyikan ComboKodeCabang
            cmbKodeCabang.setVisibility(View.GONE);
        if (!MainActivity.getPemilikUsaha.equals("1"))
            cmbKodeCabang.setVisibility(View.GONE);
    }
    /**
     * Shows a dialog to change a correction's date and stock, or to void it. Both buttons write
     * straight to tbkoreksistok by IDExim, reset bUpload to '0', close the dialog and then report
     * to the listener. The listener's reload is what makes the change visible in the report.
     */
    private void tampilPopupEditKoreksi(Activity activity, String idexim, String _no_tabel, String prevTanggal, double prevStok, int _pos, Utils.InterfaceEditKoreksi listener) {
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.popup_editkoreksi);

        // The dialog takes 90% of the screen width; for example, 1080 px gives 972 px.
        int lebar = (int) (getResources().getDisplayMetrics().widthPixels * 0.90);
        dialog.getWindow().setLayout(lebar, WindowManager.LayoutParams.WRAP_CONTENT);

        final EditText txtTanggal = (EditText) dialog.findViewById(R.id.txtTanggal);
        final EditText txtStok = (EditText) dialog.findViewById(R.id.txtStok);

        final TextView btnUbah = (TextView) dialog.findViewById(R.id.btnUbah);
        final TextView btnHapus = (TextView) dialog.findViewById(R.id.btnHapus);

        txtTanggal.setText(prevTanggal);
        txtStok.setText(Utils.formatQty(prevStok));

        // For an item with variants, the stock field is read-only and the Ubah button writes only
        // the date.
        if (bBarangBervarian) //stok diwakili varian yg ada
            txtStok.setEnabled(false);
        else
            txtStok.setEnabled(true);

        txtTanggal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String tgl = txtTanggal.getText().toString();
                DatePickerDialog d = new DatePickerDialog(activity,
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                                txtTanggal.setText(Utils.DBDateToIndoDate(String.valueOf(year) + "-" + String.format("%02d", monthOfYear + 1) + "-" + String.format("%02d", dayOfMonth)));
                            }
                        }, Utils.indoYY(tgl), Utils.indoMM(tgl)-1, Utils.indoDD(tgl));
                d.show();
            }
        });
        txtTanggal.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus) {
                    Utils.hideSoftKeyboard(activity);
                }
            }
        });
        // When the thousands separator is ".", a typed dot becomes the decimal separator if none
        // is present yet; otherwise all dots are removed. For example, with "," as the decimal
        // separator, "12." becomes "12,". The setText call fires this method again, but by then no
        // dot is left, so it stops.
        txtStok.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                EditText w = txtStok;
                if (Utils.pemisahribuan.equals("."))
                    if (charSequence.toString().contains("."))
                    {
                        String strAsal = w.getText().toString();
                        if (!strAsal.contains(Utils.pemisahpecahan)) //belum ada koma decimal
                        {
                            String strBaru = strAsal.replace(".", Utils.pemisahpecahan);
                            w.setText(strBaru);
                            if (i + 1 <= strAsal.length()) {
                                w.setSelection(i + 1);
                            }
                        } else //sudah ada koma decimal
                        {
                            String strBaru = strAsal.replace(".", "");
                            w.setText(strBaru);
                            w.setSelection(i);//biarkan tetap
                        }
                    }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        // A zero value is cleared on focus so typing replaces it, and an empty field goes back to
        // "0" when focus leaves, so stringCurToDouble always gets text to parse.
        txtStok.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                EditText w = (EditText) v;
                if(hasFocus) {
                    double dValue = Utils.stringCurToDouble(w.getText().toString());
                    if (dValue == 0)
                        w.setText("");
                    else
                        w.setSelection(w.getText().length()); //TIDAK PERLU -1 KARENA SUDAH JADI INDEX
                }
                else {
                    if(w.getText().toString().isEmpty())
                        w.setText("0");
                }
            }
        });

        btnUbah.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DBHelper dbHelper = new DBHelper(activity, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
                SQLiteDatabase db = dbHelper.getWritableDatabase();

                // The date is stored in database form, while the stock value is written through
                // Java's double formatting, for example '7.0'.
                String tgl = Utils.indoDateToDBDate(txtTanggal.getText().toString());
                double stok = Utils.stringCurToDouble(txtStok.getText().toString());
                if (bBarangBervarian) //barang bervarian: hanya tanggal yang diubah
                    db.execSQL("UPDATE tbkoreksistok SET Tanggal='" + tgl + "', bUpload='0' WHERE IDExim='" + idexim + "'");
                else
                    db.execSQL("UPDATE tbkoreksistok SET Tanggal='" + tgl + "', Stok='" + stok + "', bUpload='0' WHERE IDExim='" + idexim + "'");

                dialog.dismiss();
                listener.onDone("ubah", tgl, stok);
            }
        });

        btnHapus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.e("LapKS", "HAPUS HAPUS HAPUS HAPUS HAPUS HAPUS HAPUS HAPUS HAPUS");
                Log.e("LapKS", "HAPUS HAPUS HAPUS HAPUS HAPUS HAPUS HAPUS HAPUS HAPUS");
                Log.e("LapKS", "HAPUS HAPUS HAPUS HAPUS HAPUS HAPUS HAPUS HAPUS HAPUS");
                DBHelper dbHelper = new DBHelper(activity, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
                SQLiteDatabase db = dbHelper.getWritableDatabase();

                // The row is kept but marked with Koreksi=0, and every query in BacaData requires
                // Koreksi<>0, so the voided correction drops out of the baseline, the opening
                // balance and the listed rows.
                db.execSQL("UPDATE tbkoreksistok SET Keterangan='~hapuskoreksi', Koreksi=0, bUpload='0' WHERE IDExim='" + idexim + "'");

                // For an item with variants, the variant stocks are adjusted through
                // Utils.returKoreksiStokBarangVarian, then each variant row's stock and correction
                // values are written to the log.
                if (bBarangBervarian) {
                    Utils.returKoreksiStokBarangVarian(LapKartuStok.this, _namabarang, _satuan, idexim);

                    String sql = "SELECT * FROM tbbarangvarian WHERE NamaBarang='"+ Utils.valid(_namabarang)+"' AND Satuan='"+ Utils.valid(_satuan)+"'";
                    Cursor cur = db.rawQuery(sql, null);

                    if (cur != null) {
                        if (cur.moveToFirst())
                        {
                            //log isi item varian sesudah retur koreksi
                            sql = "SELECT * FROM tbbarangvarian WHERE NamaBarang='"+ Utils.valid(_namabarang)+"'" +
                                    "   AND Satuan='"+ Utils.valid(_satuan)+"' ORDER BY NamaBarang, Satuan";
                            Cursor cur1 = db.rawQuery(sql, null);
                            if (cur1 != null) {
                                if (cur1.moveToFirst()) {
                                    do {
                                        String Varian1 = cur1.getString(cur1.getColumnIndexOrThrow("Varian1"));
                                        String Varian2 = cur1.getString(cur1.getColumnIndexOrThrow("Varian2"));
                                        String kodecabang = cur1.getString(cur1.getColumnIndexOrThrow("KodeCabang"));
                                        double StokItemV =  cur1.getDouble(cur1.getColumnIndexOrThrow("Stok"));
                                        double KoreksiItemV =  cur1.getDouble(cur1.getColumnIndexOrThrow("Koreksi"));

                                        Log.e("LapKartuStok", "textMP item Varian CEKCEKCEK: "+Varian1+" --- "+ Varian2 +" --- "+StokItemV+" --- "+ KoreksiItemV +" --- ["+kodecabang+"]");
                                    } while (cur1.moveToNext());
                                }
                            }
                        }
                    }
                }

                dialog.dismiss();
                // The listener gets the row's earlier date and stock, since the row itself no
                // longer has a value to apply.
                listener.onDone("hapus", prevTanggal, prevStok);
            }
        });

        dialog.show();
    }
}

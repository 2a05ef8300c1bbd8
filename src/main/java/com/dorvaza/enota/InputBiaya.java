/*
 * Lets the user add or edit one expense row in the local SQLite table tbbiaya. onCreate fills the
 * name and note suggestions and the payment-account spinner, builds the branch-code spinner, then
 * calls BacaData, which loads the row named by the _no extra and copies its values into the prev_
 * fields. Tapping OK compares the current inputs with those prev_ values and calls SimpanData only
 * when something differs. SimpanData inserts when _no is "-1" and updates otherwise, and sets
 * MainActivity.bPerluUploadBiaya and DaftarBiaya.isDirty. The note field and the account spinner
 * are alternatives chosen by GlobalVars.SETTINGLAIN_FITURREKENINGTOKO, and both are stored in the
 * Catatan column.
 */
package com.dorvaza.enota;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

import com.dorvaza.enota.mod.DBHelper;
import com.dorvaza.enota.mod.FilterAdapter;
import com.dorvaza.enota.mod.GlobalVars;
import com.dorvaza.enota.mod.Utils;
import com.dorvaza.enota.notification.NotificationConfig;
import com.google.android.material.textfield.TextInputLayout;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class InputBiaya extends AppCompatActivity {
    ActionBar actionBar;
    MenuItem mnuOK;

    TextInputLayout lblCatatan;
    TextView lblVia, lblTambahBiayaKodeCabang;
    Spinner cmbVia, cmbTambahBiayaKodeCabang;

    String FIELD_TANGGAL = "Tanggal";
    String FIELD_NAMABIAYA = "NamaBiaya";
    String FIELD_URAIAN = "Uraian";
    String FIELD_TOTAL = "Total";
    String FIELD_CATATAN = "Catatan";
    /**
     * Holds the same column name as FIELD_CATATAN, so BacaData reads the account name from the
     * Catatan column. This matches SimpanData, which writes the account there instead of the note
     * when the account feature is on.
     */
    String FIELD_VIA = "Catatan";
    String FIELD_TAMBAHBIAYAKODECABANG = "TambahBiayaKodeCabang";

    /**
     * Values loaded by BacaData for an existing row. onOptionsItemSelected compares them with the
     * widgets to decide whether to save. For a new record they stay empty or zero, so the
     * pre-filled date already counts as a change.
     */
    String prev_tanggal = "", prev_tanggalYmd = "", prev_namabiaya = "", prev_uraian = "";
    double prev_total = 0;
    String prev_catatan = "", prev_via = "", prev_tambahbiayakodecabang = "";
    /**
     * Branch code as loaded from the row. The OK handler compares it with the current spinner
     * choice.
     */
    String saved_tambahbiayakodecabang = "";
    /**
     * Working copies filled from the database in BacaData or from the widgets in SimpanData just
     * before writing.
     */
    String input_tanggal = "", input_namabiaya = "", input_uraian = "";
    double input_total = 0;
    String input_catatan = "", input_via = "", input_tambahbiayakodecabang = "";

    /**
     * _no is the row key as a string, "-1" meaning a new record. After an insert, SimpanData
     * replaces it with the new rowid.
     */
    String _no = "", _username = "", _kodecabang = "";
    String action = "";

    boolean bAdaUbahBiaya=false;

    /**
     * Branch codes shown in cmbTambahBiayaKodeCabang. BacaData may rebuild this array when the
     * stored code is not in it.
     */
    String[] arrKodeCabang;
    /**
     * Account names shown in cmbVia, in the same order as the spinner. BacaData uses it to find
     * the stored account's position.
     */
    String[] arrNamaRek;


    //deklarasi view
    EditText txtUraian, txtTotal;
    AppCompatAutoCompleteTextView txtCatatan;
    TextView txtTanggal;
    AutoCompleteTextView txtNamaBiaya;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Loads the separator and general settings first, because the Total field's listeners and
        // the formatting calls below depend on Utils.pemisahribuan and Utils.pemisahpecahan.
        Utils.pemisahCurrency();
        Utils.BacaSettingUmum(this);

        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setHomeAsUpIndicator(R.drawable.ic_clear_white_24dp);
        actionBar.setHomeAsUpIndicator(null);

        setContentView(R.layout.activity_inputbiaya);
        txtTanggal = (TextView) findViewById(R.id.txtTanggal);
        txtNamaBiaya = (AutoCompleteTextView) findViewById(R.id.txtNamaBiaya);
        txtUraian = (EditText) findViewById(R.id.txtUraian);
        txtTotal = (EditText) findViewById(R.id.txtTotal);
        txtCatatan = (AppCompatAutoCompleteTextView) findViewById(R.id.txtCatatan);
        cmbVia = (Spinner) findViewById(R.id.cmbVia);
        lblTambahBiayaKodeCabang = (TextView) findViewById(R.id.lblTambahBiayaKodeCabang);
        cmbTambahBiayaKodeCabang = (Spinner) findViewById(R.id.cmbTambahBiayaKodeCabang);

        lblVia = (TextView) findViewById(R.id.lblVia);

        lblCatatan = (TextInputLayout) findViewById(R.id.lblCatatan);

        // These must run before BacaData, because BacaData walks arrNamaRek, which
        // PopulateAutoCompleteVia fills. Without it, BacaData would fail on a null array.
        PopulateAutoCompleteNamaBiaya();
        PopulateAutoCompleteCatatan();
        PopulateAutoCompleteVia();

        Intent i = getIntent();
        _no = i.getStringExtra("_no");
        _username = i.getStringExtra("_username");
        _kodecabang = i.getStringExtra("_kodecabang");
        // The extras are read without a null check, so callers must always pass "_no", "_username"
        // and "_kodecabang".
        if (_no.equals("-1"))
            actionBar.setTitle(getResources().getString(R.string.title_inputbiaya));
        else
            actionBar.setTitle(getResources().getString(R.string.title_ubahbiaya));

        //masukkan default
        Calendar rightNow = Calendar.getInstance();
        // Defaults the date to today in database form (yyyy-MM-dd) and shows it in display form.
        // For an existing record, BacaData overwrites it.
        @SuppressLint("SimpleDateFormat") SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        input_tanggal = sdf.format(rightNow.getTime());
        txtTanggal.setText(Utils.DBDateToIndoDate(input_tanggal));

        // Clears the snapshot, so a new record whose row BacaData cannot find is compared against
        // empty values.
        bAdaUbahBiaya=false;
        prev_tanggal = "";
        prev_tanggalYmd = "";
        prev_namabiaya = "";
        prev_uraian = "";
        prev_total = 0;
        prev_catatan = "";
        prev_via = "";
        prev_tambahbiayakodecabang = "";
        saved_tambahbiayakodecabang = "";

        String kodecabang_string = MainActivity.strKodeCabang;
        // Splits the "<sep>"-joined branch list. When no branch is set in the settings, a leading
        // "<sep>" is prepended, so the split starts with an empty entry: "A<sep>B" becomes ["",
        // "A", "B"] instead of ["A", "B"], and the blank is selected by default.
        arrKodeCabang = kodecabang_string.split("<sep>");
        if (arrKodeCabang.length >= 1) {
            if (GlobalVars.SETTING_KODECABANG.isEmpty())
                arrKodeCabang = ("<sep>" + kodecabang_string).split("<sep>");
        }else{
            arrKodeCabang = new String[1];
            arrKodeCabang[0] = "";
        }

        //populate ke spinner
        ArrayAdapter<String> dataAdapterTC1 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, arrKodeCabang);
        // Selects item 0 first, then moves to the configured branch if it appears in the list.
        cmbTambahBiayaKodeCabang.setAdapter(dataAdapterTC1);
        cmbTambahBiayaKodeCabang.setSelection(0);
        for (int j=0; j<arrKodeCabang.length; j++){
            if (arrKodeCabang[j].equals(GlobalVars.SETTING_KODECABANG)) {
                cmbTambahBiayaKodeCabang.setSelection(j);
                break;
            }
        }

        // The branch picker only appears for the business owner (getPemilikUsaha "1") and only
        // when there is more than one entry to choose from. BacaData can show it again.
        if (arrKodeCabang.length <= 1 || !MainActivity.getPemilikUsaha.equals("1")) {
            lblTambahBiayaKodeCabang.setVisibility(View.GONE);
            cmbTambahBiayaKodeCabang.setVisibility(View.GONE);
        }

        // Runs after both spinners have adapters, so the stored account and branch can be
        // selected.
        BacaData();

        txtTanggal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts the picker on the currently shown date. The month is lowered by one
                // because DatePickerDialog counts months from zero.
                String curTgl = txtTanggal.getText().toString();
                DatePickerDialog dp = new DatePickerDialog(InputBiaya.this,
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                                // Turns the zero-based month back into a padded month. For
                                // example, monthOfYear 2 and dayOfMonth 5 become "03" and "05" in
                                // a yyyy-MM-dd string, which is then shown in display form.
                                String newTgl = year + "-" + String.format("%02d",(monthOfYear + 1)) + "-" + String.format("%02d",dayOfMonth);
                                txtTanggal.setText(Utils.DBDateToIndoDate(newTgl));
                            }
                        },
                        Utils.indoYY(curTgl),
                        Utils.indoMM(curTgl)-1,
                        Utils.indoDD(curTgl));

                dp.show();
            }
        });
        txtTanggal.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The date field opens a dialog rather than taking typed input, so the soft
                // keyboard is hidden as soon as it gains focus.
                if (hasFocus) {
                    Utils.hideSoftKeyboard(InputBiaya.this);
                }
            }
        });

        txtNamaBiaya.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        txtNamaBiaya.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // Items come from the FilterAdapter built in PopulateAutoCompleteNamaBiaya. Each
                // is a map keyed by FIELD_NAMABIAYA.
                HashMap<String, String> item = (HashMap<String, String>) parentView.getItemAtPosition(position);
                txtNamaBiaya.setText(item.get(FIELD_NAMABIAYA));
                txtNamaBiaya.setSelection(txtNamaBiaya.getText().length());
                View view2 = getCurrentFocus();
                if (view2 != null) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view2.getWindowToken(), 0);
                }
            }
        });

        txtTotal.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                EditText editText = txtTotal;
                // Runs only while the user is typing. When the focus listener or BacaData puts
                // formatted text with thousands dots into the field, the field does not have
                // focus, so that text is not rewritten.
                if (editText.hasFocus()) {
                    // When "." is the thousands separator, a typed "." is meant as a decimal
                    // point. It becomes pemisahpecahan if there is no decimal separator yet.
                    // Otherwise every "." is removed. Each setText fires this listener again,
                    // which stops once no "." remains.
                    if (Utils.pemisahribuan.equals(".")) {
                        //hanya jika pemisahribuan = .
                        if (s.toString().contains(".")) {
                            String str = editText.getText().toString();
                            if (!str.contains(Utils.pemisahpecahan)) {
                                str = str.replace(".", Utils.pemisahpecahan);
                                editText.setText(str);
                                // set cursor after the typed character
                                if ((start + 1) <= s.length())
                                    editText.setSelection(start + 1);
                            }else{
                                // Removes every dot in the field, not only the one just typed, and
                                // puts the cursor back where it was typed.
                                str = str.replace(".", "");
                                editText.setText(str);
                                // set cursor back where the removed character was typed
                                editText.setSelection(start);
                            }
                        }
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        txtTotal.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                EditText temp = (EditText) v;
                if (hasFocus) {
                    // jika gained focus
                    if (!temp.getText().toString().isEmpty()) {
                        String value = (Utils.stringCurToStringNumber(temp.getText().toString()));
                        if (Utils.stringCurToDouble(temp.getText().toString()) == 0)
                            temp.setText("");
                        else
                            temp.setText(value);
                        temp.setSelection(temp.getText().length());
                    }
                } else {
                    // jika lost focus
                    if (temp.getText().toString().isEmpty()) {
                        temp.setText("0");
                    }
                    temp.setText(Utils.formatCurHargaSatuan(Utils.stringCurToDouble(temp.getText().toString())));
                }
            }
        });

        txtCatatan.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // On Done, focus moves to the main layout, which also makes txtTotal drop focus
                // and format itself if it had it. Returning false keeps the default IME handling.
                if (actionId == EditorInfo.IME_ACTION_DONE)
                {
                    findViewById(R.id.mainLayout).requestFocus();
                    Utils.hideSoftKeyboard(InputBiaya.this);
                }
                return false;
            }
        });

        txtCatatan.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // Suggestion items are maps keyed by FIELD_CATATAN, built in
                // PopulateAutoCompleteCatatan.
                HashMap<String, String> item = (HashMap<String, String>) parentView.getItemAtPosition(position);
                txtCatatan.setText(item.get(FIELD_CATATAN));
                txtCatatan.setSelection(txtCatatan.getText().length());
                View view = getCurrentFocus();
                if (view != null) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
            }
        });

        // With the shop-account feature on, the account spinner replaces the note field. The
        // spinner is made INVISIBLE rather than GONE when off, so it still takes its space in the
        // layout.
        if (GlobalVars.SETTINGLAIN_FITURREKENINGTOKO) {
            lblVia.setVisibility(View.VISIBLE);
            cmbVia.setVisibility(View.VISIBLE);
            lblCatatan.setVisibility(View.GONE);
        }else{
            lblVia.setVisibility(View.INVISIBLE);
            cmbVia.setVisibility(View.INVISIBLE);
            lblCatatan.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.inputbiaya, menu);
        // Keeps a reference to the OK item. The menu comes from the inputbiaya resource.
        mnuOK = menu.findItem(R.id.mnuOK);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            onBackPressed();
            finish();
            return true;
        }else if (id == R.id.mnuOK) {
            // When a username was passed, only the business owner may save. Other users see a
            // message and nothing is written.
            if (!_username.isEmpty()) {
                if (! MainActivity.getPemilikUsaha.equals("1")) {
                    Toast.makeText(this, getResources().getString(R.string.cabang_tidakbisahapus), Toast.LENGTH_LONG).show();
                    return false;
                }
            }

            String tambahbiayakodecabang;
            // getSelectedItem returns null when the spinner is empty, and toString on it throws.
            // In that case the branch code is treated as empty.
            try {
                tambahbiayakodecabang = cmbTambahBiayaKodeCabang.getSelectedItem().toString();
            }catch (Exception e){
                tambahbiayakodecabang = "";
            }
            // A save happens only when a field differs from what BacaData loaded. The date is
            // compared in display form, the total as a parsed number, and either the account or
            // the note is compared depending on the account feature setting.
            if (!bAdaUbahBiaya &&
                prev_tanggal.equals(txtTanggal.getText().toString()) &&
                prev_namabiaya.equals(txtNamaBiaya.getText().toString()) &&
                prev_uraian.equals(txtUraian.getText().toString()) &&
                prev_total == Utils.stringCurToDouble(txtTotal.getText().toString()) &&
                (GlobalVars.SETTINGLAIN_FITURREKENINGTOKO ? prev_via.equals(cmbVia.getSelectedItem().toString()) : prev_catatan.equals(txtCatatan.getText().toString())) &&
                saved_tambahbiayakodecabang.equals(tambahbiayakodecabang)) {
                // tidak ada perubahan, keluar tanpa save
            } else {
                SimpanData();
                // Marks that expense data needs uploading. This happens only when SimpanData
                // actually wrote.
                MainActivity.bPerluUploadBiaya = true;
            }
            // The screen closes both after saving and when nothing changed.
            onBackPressed();
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void SimpanData() {
        // The date is read in display form and converted back to yyyy-MM-dd below with
        // indoDateToDBDate.
        input_tanggal = txtTanggal.getText().toString();
        input_namabiaya = txtNamaBiaya.getText().toString();
        input_uraian = txtUraian.getText().toString();
        input_total = Utils.stringCurToDouble(txtTotal.getText().toString());
        input_catatan = txtCatatan.getText().toString();

        // This is always read, even when the account feature is off. PopulateAutoCompleteVia
        // guarantees at least one item, because splitting an empty string yields one empty entry.
        input_via = cmbVia.getSelectedItem().toString();
        try {
            input_tambahbiayakodecabang = cmbTambahBiayaKodeCabang.getSelectedItem().toString();
        }catch (Exception e){
            input_tambahbiayakodecabang = "";
        }

        DBHelper dbHelper = new DBHelper(this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Calendar rightNow = Calendar.getInstance();
        @SuppressLint("SimpleDateFormat") SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
        String curtime = sdf.format(rightNow.getTime());

        ContentValues values = new ContentValues();
        values.put(FIELD_TANGGAL, Utils.indoDateToDBDate(input_tanggal));
        // Each save stamps the current clock time, so an edited row takes the time of its last
        // save, not its first.
        values.put("Waktu", curtime);
        values.put(FIELD_NAMABIAYA, input_namabiaya);
        values.put(FIELD_URAIAN, input_uraian);
        values.put(FIELD_TOTAL, input_total);
        if (GlobalVars.SETTINGLAIN_FITURREKENINGTOKO)
            values.put(FIELD_CATATAN, input_via);
        else
            values.put(FIELD_CATATAN, input_catatan);
        // Resets the upload flag on every insert or update, so the changed row is picked up again
        // for upload.
        values.put("bUpload", 0);
        // An empty branch choice, whether the blank first entry or a missing selection, falls back
        // to the configured branch code.
        if (input_tambahbiayakodecabang.isEmpty())
            input_tambahbiayakodecabang = GlobalVars.SETTING_KODECABANG;
        values.put(FIELD_TAMBAHBIAYAKODECABANG, input_tambahbiayakodecabang);

        // New records also get the owning branch, the username and an IDExim key. The key is a
        // timestamp string from getTglWktEXIM followed by an md5 of a random number joined with
        // the Firebase id.
        if (_no.equals("-1")) {
            values.put("KodeCabang", GlobalVars.SETTING_KODECABANG);
            values.put("Username", GlobalVars.SETTING_USERNAME);
            String curdate = Utils.getTglWktEXIM();
            String idexim = Utils.md5(Utils.AngkaAcak(999999) + NotificationConfig.FirebaseId);
            values.put("IDExim", curdate+idexim);
            db.insert("tbbiaya", null, values);

            // get last inserted record
            Cursor c = db.rawQuery("SELECT last_insert_rowid() _last FROM tbbiaya", null);
            if (c != null && c.moveToFirst()) {
                //simpan _no ke variabel
                _no = c.getString(c.getColumnIndexOrThrow("_last"));
            }
            c.close();
        }else {
            db.update("tbbiaya", values, "_no=?", new String[]{_no});
        }
        // The database is closed as soon as the write finishes. Each method here opens its own
        // DBHelper.
        dbHelper.close();

        // Set after every write, whether it was an insert or an update.
        DaftarBiaya.isDirty = true;
    }

    private void BacaData() {
        DBHelper dbHelper = new DBHelper(this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        // Looks the row up by _no. For a new record ("-1") no row is expected, and all fields keep
        // the defaults set in onCreate.
        Cursor c = db.rawQuery("SELECT * FROM tbbiaya WHERE _no=?", new String[]{_no});
        if (c != null && c.moveToFirst()) {
            // The date is kept in display form for the widget and the comparison, and also in raw
            // form in prev_tanggalYmd.
            input_tanggal = Utils.DBDateToIndoDate(c.getString(c.getColumnIndexOrThrow(FIELD_TANGGAL)));
            input_namabiaya = c.getString(c.getColumnIndexOrThrow(FIELD_NAMABIAYA));
            input_uraian = c.getString(c.getColumnIndexOrThrow(FIELD_URAIAN));
            input_total = c.getDouble(c.getColumnIndexOrThrow(FIELD_TOTAL));
            input_catatan = c.getString(c.getColumnIndexOrThrow(FIELD_CATATAN));
            input_via = c.getString(c.getColumnIndexOrThrow(FIELD_VIA));
            input_tambahbiayakodecabang = c.getString(c.getColumnIndexOrThrow(FIELD_TAMBAHBIAYAKODECABANG));

            prev_tanggal = input_tanggal;
            prev_tanggalYmd = c.getString(c.getColumnIndexOrThrow(FIELD_TANGGAL));
            prev_namabiaya = input_namabiaya;
            prev_uraian = input_uraian;
            prev_total = input_total;
            prev_catatan = input_catatan;
            prev_via = input_via;
            prev_tambahbiayakodecabang = input_tambahbiayakodecabang;
            saved_tambahbiayakodecabang = prev_tambahbiayakodecabang;

            txtTanggal.setText(input_tanggal);
            txtNamaBiaya.setText(input_namabiaya);
            txtUraian.setText(input_uraian);
            // Formats the amount with formatCur. The focus listener turns it back into a plain
            // number when the user starts editing.
            txtTotal.setText(Utils.formatCur(input_total));
            txtCatatan.setText(input_catatan);
            // Selects the stored account if it still appears in tbrekeningtoko. Otherwise the
            // spinner keeps the default chosen in PopulateAutoCompleteVia.
            for (int i=0; i<arrNamaRek.length; i++) {
                if (arrNamaRek[i].equals(input_via)) {
                    cmbVia.setSelection(i);
                    break;
                }
            }

            boolean adakode_didalam_list = false;
            for (int i=0; i<arrKodeCabang.length; i++){
                if (arrKodeCabang[i].equals(input_tambahbiayakodecabang)) {
                    adakode_didalam_list = true;
                    break;
                }
            }
            // If the row's branch code is not among the offered codes, the array is rebuilt from
            // MainActivity.strKodeCabang plus that code, and the picker is shown regardless of
            // owner status. This lets the row keep its code unchanged when saved. The rebuilt
            // array has no leading blank entry.
            if (!adakode_didalam_list) {
                String kodecabang_string = MainActivity.strKodeCabang + "<sep>" + input_tambahbiayakodecabang;
                arrKodeCabang = kodecabang_string.split("<sep>");
                //populate ke spinner
                ArrayAdapter<String> dataAdapterTC1 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, arrKodeCabang);
                cmbTambahBiayaKodeCabang.setAdapter(dataAdapterTC1);
                lblTambahBiayaKodeCabang.setVisibility(View.VISIBLE);
                cmbTambahBiayaKodeCabang.setVisibility(View.VISIBLE);
            }

            for (int i=0; i<arrKodeCabang.length; i++) {
                if (arrKodeCabang[i].equals(input_tambahbiayakodecabang)) {
                    cmbTambahBiayaKodeCabang.setSelection(i);
                    break;
                }
            }
        }
        c.close();
        dbHelper.close();
        // Puts the initial focus on the date field, whose focus listener hides the keyboard.
        txtTanggal.requestFocus();
    }

    @SuppressLint("LongLogTag")
    private void PopulateAutoCompleteNamaBiaya() {
        ArrayList<HashMap<String, String>> arraylist;
        HashMap<String, String> map;
        arraylist = new ArrayList<>();

        String QUERY;
        String namaBiaya = "";

        //buka tabel
        DBHelper dbHelper = new DBHelper(this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // GROUP BY gives each distinct expense name once, sorted ascending, as suggestions built
        // from past entries.
        QUERY = "SELECT " + FIELD_NAMABIAYA +
                " FROM tbbiaya" +
                " GROUP BY " + FIELD_NAMABIAYA +
                " ORDER BY " + FIELD_NAMABIAYA + " ASC";
        Cursor c = db.rawQuery(QUERY, null);
        if (c != null && c.moveToFirst()) {
            //looping
            do {
                namaBiaya = c.getString(c.getColumnIndexOrThrow(FIELD_NAMABIAYA));
                //masukkan hasil
                map = new HashMap<>();
                map.put(FIELD_NAMABIAYA, namaBiaya);
                arraylist.add(map);
            } while (c.moveToNext());
        }
        c.close();
        dbHelper.close();

        FilterAdapter adapter;
        adapter = new FilterAdapter(this, arraylist, R.layout.dropdown_simple,
                new String[]{FIELD_NAMABIAYA}, new int[]{R.id.lblItem});

        // Threshold 1 shows suggestions after the first typed character.
        txtNamaBiaya.setThreshold(1);
        txtNamaBiaya.setAdapter(adapter);
    }

    @SuppressLint("LongLogTag")
    private void PopulateAutoCompleteCatatan() {
        ArrayList<HashMap<String, String>> arraylist;
        HashMap<String, String> map;
        arraylist = new ArrayList<>();

        String QUERY;
        String catatan = "";
        //buka tabel
        DBHelper dbHelper = new DBHelper(this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // When the account feature is used, the Catatan column also holds account names written by
        // SimpanData, so those names can appear among the note suggestions.
        QUERY = "SELECT " + FIELD_CATATAN +
                " FROM tbbiaya" +
                " GROUP BY " + FIELD_CATATAN +
                " ORDER BY " + FIELD_CATATAN + " ASC";
        Cursor c = db.rawQuery(QUERY, null);
        if (c != null && c.moveToFirst()) {
            //looping
            do {
                catatan = c.getString(c.getColumnIndexOrThrow(FIELD_CATATAN));
                //masukkan hasil
                map = new HashMap<>();
                map.put(FIELD_CATATAN, catatan);
                arraylist.add(map);
            } while (c.moveToNext());
        }
        c.close();
        dbHelper.close();

        FilterAdapter adapter;
        adapter = new FilterAdapter(this, arraylist, R.layout.dropdown_simple,
                new String[]{FIELD_CATATAN}, new int[]{R.id.lblItem});

        txtCatatan.setThreshold(1);
        txtCatatan.setAdapter(adapter);
    }

    @SuppressLint("LongLogTag")
    private void PopulateAutoCompleteVia() {
        StringBuilder str = new StringBuilder();
        String QUERY;
        String di = "";
        String selected_rek = "";
        //buka tabel
        DBHelper dbHelper = new DBHelper(this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Builds a "<sep>"-joined list of account names in name order and remembers the account
        // whose _extra_ text contains "|DEFAULT|". If several match, the last one read wins.
        QUERY = "SELECT NamaRek, _extra_" +
                " FROM tbrekeningtoko" +
                " ORDER BY NamaRek ASC";
        Cursor c = db.rawQuery(QUERY, null);
        if (c != null && c.moveToFirst()) {
            String dataExtra = "";
            //looping
            do {
                di = c.getString(c.getColumnIndexOrThrow("NamaRek"));
                dataExtra = c.getString(c.getColumnIndexOrThrow("_extra_"));
                if (dataExtra.contains("|DEFAULT|"))
                    selected_rek = di;
                if (str.length() != 0)
                    str.append("<sep>");
                str.append(di);
            } while (c.moveToNext());
        }
        c.close();
        dbHelper.close();

        // Logs the joined account list between "~~~" markers.
        Log.e("InputBiaya", "~~~" + str.toString() + "~~~");
        arrNamaRek = str.toString().split("<sep>");
        //populate ke spinner
        ArrayAdapter<String> dataAdapterVia = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, arrNamaRek);
        cmbVia.setAdapter(dataAdapterVia);
        cmbVia.setSelection(0);
        // A non-empty cashier account from MainActivity takes priority over the "|DEFAULT|"
        // account. If neither name is found in the list, item 0 stays selected.
        if (!MainActivity.getRekeningKasir.isEmpty()) {
            selected_rek = MainActivity.getRekeningKasir;
        }
        for (int i = 0; i < arrNamaRek.length; i++) {
            if (arrNamaRek[i].equals(selected_rek)) {
                cmbVia.setSelection(i);
                break;
            }
        }
    }

}

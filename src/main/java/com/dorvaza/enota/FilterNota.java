/*
 * Shows a form of filter and sort options, pre-filled from the launching Intent's extras and
 * handed back as a RESULT_OK Intent that uses the same keys. onCreate binds the widgets and loads
 * autocomplete suggestions from distinct tbjual values through the PopulateAutoComplete methods.
 * It then restores each option and attaches listeners that keep the checkboxes in step with the
 * text fields and with each other. The OK menu item copies the widget state into the where_ and
 * sort fields, and goOK packs them into the result. When the modal option is on, that last step
 * can wait behind a password prompt.
 */
package com.dorvaza.enota;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatAutoCompleteTextView;
import androidx.core.content.res.ResourcesCompat;

import com.dorvaza.enota.mod.DBHelper;
import com.dorvaza.enota.mod.FilterAdapter;
import com.dorvaza.enota.mod.GlobalVars;
import com.dorvaza.enota.mod.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

/**
 * Keeps the filter state in plain fields between the OK press and goOK, because the password
 * callback can call goOK after onOptionsItemSelected has already returned.
 */
public class FilterNota extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both Utils setup calls run before any code below reads GlobalVars settings such as
        // SETTING_KODECABANG, SETTING_USERNAME or SETTING_FORMATTANGGAL.
        Utils.pemisahCurrency();
        Utils.BacaSettingUmum(FilterNota.this);

        // The Up arrow enabled here arrives in onOptionsItemSelected as android.R.id.home.
        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowCustomEnabled(true);

        // The layout must be set before the findViewById calls below, otherwise each lookup would
        // return null.
        setContentView(R.layout.activity_filternota);

        txtNama = (AppCompatAutoCompleteTextView) findViewById(R.id.txtNama);
        txtAlamat = (AppCompatAutoCompleteTextView) findViewById(R.id.txtAlamat);
        txtTelepon= (AppCompatAutoCompleteTextView) findViewById(R.id.txtTelepon);
        txtUsername = (AppCompatAutoCompleteTextView) findViewById(R.id.txtUsername);
        txtKodeCabang = (AppCompatAutoCompleteTextView) findViewById(R.id.txtKodeCabang);
        txtDari = (TextView) findViewById(R.id.txtDari);
        txtSampai = (TextView) findViewById(R.id.txtSampai);
        txtCatatan = (EditText) findViewById(R.id.txtCatatan);
        imgClearNama = (ImageView) findViewById(R.id.imgClearNama);

        // Suggestions are loaded before any listener is attached. Address, phone and branch start
        // unfiltered because an empty argument drops the name or username condition. They are
        // reloaded with a filter when those fields gain focus.
        PopulateAutoCompleteNama();
        PopulateAutoCompleteAlamat("");
        PopulateAutoCompleteTelepon("");
        PopulateAutoCompleteUsername();
        PopulateAutoCompleteKodeCabang("");

        chkWHERENamaAlamat = (CheckBox) findViewById(R.id.chkWHERENamaAlamat);
        chkWHERETanggal = (CheckBox) findViewById(R.id.chkWHERETanggal);
        chkWHERESudahLunas = (CheckBox) findViewById(R.id.chkWHERESudahLunas);
        chkWHEREBelumLunas = (CheckBox) findViewById(R.id.chkWHEREBelumLunas);
        chkWHEREBelumCetak = (CheckBox) findViewById(R.id.chkWHEREBelumCetak);
        chkWHERELast1000 = (CheckBox) findViewById(R.id.chkWHERELast1000);
        chkWHERESemua = (CheckBox) findViewById(R.id.chkWHERESemua);
        chkWHEREModal = (CheckBox) findViewById(R.id.chkWHEREModal);
        chkSORTASCNama = (CheckBox) findViewById(R.id.chkSORTASCNama);
        chkSORTDESCNama = (CheckBox) findViewById(R.id.chkSORTDESCNama);
        chkSORTASCTanggal = (CheckBox) findViewById(R.id.chkSORTASCTanggal);
        chkSORTASCSisa = (CheckBox) findViewById(R.id.chkSORTASCSisa);
        chkSORTDESCSisa = (CheckBox) findViewById(R.id.chkSORTDESCSisa);
        chkWHEREUsernameCabang = (CheckBox) findViewById(R.id.chkWHEREUsernameCabang);
        chkSORTASCUsername = (CheckBox) findViewById(R.id.chkSORTASCUsername);
        chkSORTDESCUsername = (CheckBox) findViewById(R.id.chkSORTDESCUsername);
        chkWHERECatatan = (CheckBox) findViewById(R.id.chkWHERECatatan);

        // A failure to load the font is swallowed so the screen still opens. The checkbox that
        // failed, and every checkbox after it, keeps the default typeface.
        try {
            chkWHERENamaAlamat.setTypeface(ResourcesCompat.getFont(this, R.font.varela_round));
            chkWHERETanggal.setTypeface(ResourcesCompat.getFont(this, R.font.varela_round));
            chkWHEREUsernameCabang.setTypeface(ResourcesCompat.getFont(this, R.font.varela_round));
            chkWHERECatatan.setTypeface(ResourcesCompat.getFont(this, R.font.varela_round));

            chkWHERESudahLunas.setTypeface(ResourcesCompat.getFont(this, R.font.varela_round));
            chkWHEREBelumLunas.setTypeface(ResourcesCompat.getFont(this, R.font.varela_round));
            chkWHEREBelumCetak.setTypeface(ResourcesCompat.getFont(this, R.font.varela_round));
            chkWHERELast1000.setTypeface(ResourcesCompat.getFont(this, R.font.varela_round));
            chkWHERESemua.setTypeface(ResourcesCompat.getFont(this, R.font.varela_round));
            chkWHEREModal.setTypeface(ResourcesCompat.getFont(this, R.font.varela_round));

            chkSORTASCNama.setTypeface(ResourcesCompat.getFont(this, R.font.varela_round));
            chkSORTDESCNama.setTypeface(ResourcesCompat.getFont(this, R.font.varela_round));
            chkSORTASCTanggal.setTypeface(ResourcesCompat.getFont(this, R.font.varela_round));
            chkSORTASCSisa.setTypeface(ResourcesCompat.getFont(this, R.font.varela_round));
            chkSORTDESCSisa.setTypeface(ResourcesCompat.getFont(this, R.font.varela_round));
        } catch (Exception ignored) { }

        // Focus goes to the first checkbox, so no text field starts focused.
        chkWHERENamaAlamat.requestFocus();

        Intent intent = getIntent();

        // Each key read here matches a key that goOK writes, so the caller can pass a previous
        // result straight back in and reopen the form with the same choices. A missing boolean
        // defaults to false.
        where_namaalamat = intent.getBooleanExtra("where_namaalamat", false);
        // getStringExtra returns null for a missing key, and null + "" yields the four-character
        // string "null". The checks below turn that back into an empty string.
        where_nama = intent.getStringExtra("where_nama") + "";
        where_alamat = intent.getStringExtra("where_alamat") + "";
        where_telepon = intent.getStringExtra("where_telepon") + "";
        where_tanggal = intent.getBooleanExtra("where_tanggal", false);
        where_tgldari = intent.getStringExtra("where_tgldari") + "";
        where_tglsampai = intent.getStringExtra("where_tglsampai") + "";
        where_sudahlunas = intent.getBooleanExtra("where_sudahlunas", false);
        where_belumlunas = intent.getBooleanExtra("where_belumlunas", false);
        where_belumcetak = intent.getBooleanExtra("where_belumcetak", false);
        where_last1000 = intent.getBooleanExtra("where_last1000", false);
        where_modal = intent.getBooleanExtra("where_modal", false);
        sortasc_nama = intent.getBooleanExtra("sortasc_nama", false);
        sortdesc_nama = intent.getBooleanExtra("sortdesc_nama", false);
        sortasc_tanggal = intent.getBooleanExtra("sortasc_tanggal", false);
        sortasc_sisa = intent.getBooleanExtra("sortasc_sisa", false);
        sortdesc_sisa = intent.getBooleanExtra("sortdesc_sisa", false);
        where_usernamecabang = intent.getBooleanExtra("where_usernamecabang", false);
        where_username = intent.getStringExtra("where_username") + "";
        where_kodecabang = intent.getStringExtra("where_kodecabang") + "";
        sortasc_username = intent.getBooleanExtra("sortasc_username", false);
        sortdesc_username = intent.getBooleanExtra("sortdesc_username", false);
        where_caricatatan = intent.getBooleanExtra("where_caricatatan", false);
        where_catatan = intent.getStringExtra("where_catatan") + "";

        // Example: with no where_nama extra the value is "null", trim().equals("null") matches,
        // and the field becomes "". The two date strings are not cleaned here; they are handled
        // further down, after the display format is built.
        if (where_nama.isEmpty() || where_nama.trim().equals("null")) where_nama = "";
        if (where_alamat.isEmpty() || where_alamat.trim().equals("null")) where_alamat = "";
        if (where_telepon.isEmpty() || where_telepon.trim().equals("null")) where_telepon = "";
        if (where_username.isEmpty() || where_username.trim().equals("null")) where_username = "";
        if (where_kodecabang.isEmpty() || where_kodecabang.trim().equals("null")) where_kodecabang = "";

        // These setText calls run before the TextWatchers are added further down, so restoring the
        // text cannot flip the checkboxes already restored from the extras.
        chkWHERENamaAlamat.setChecked(where_namaalamat);
        txtNama.setText(where_nama);
        txtAlamat.setText(where_alamat);
        txtTelepon.setText(where_telepon);
        chkWHERETanggal.setChecked(where_tanggal);
        txtDari.setText(where_tgldari);
        txtSampai.setText(where_tglsampai);
        chkWHERESudahLunas.setChecked(where_sudahlunas);
        chkWHEREBelumLunas.setChecked(where_belumlunas);
        chkWHEREBelumCetak.setChecked(where_belumcetak);
        chkWHERELast1000.setChecked(where_last1000);
        // Last1000 and Semua act as a pair with exactly one checked, so Semua is set to the
        // inverse of the restored flag.
        chkWHERESemua.setChecked(!where_last1000);
        chkWHEREModal.setChecked(where_modal);
        chkSORTASCNama.setChecked(sortasc_nama);
        chkSORTDESCNama.setChecked(sortdesc_nama);
        chkSORTASCTanggal.setChecked(sortasc_tanggal);
        chkSORTASCSisa.setChecked(sortasc_sisa);
        chkSORTDESCSisa.setChecked(sortdesc_sisa);

        // When getPemilikUsaha is not "1", an empty branch falls back to SETTING_KODECABANG, and
        // any non-empty username or branch turns the username/branch filter on even if the extra
        // said false. Example: both extras are missing and the setting is non-empty, so the
        // concatenation is non-empty and the flag becomes true.
        if (!MainActivity.getPemilikUsaha.equals("1")) { // Non pemilik
            if (where_kodecabang.isEmpty()) {
                where_kodecabang = GlobalVars.SETTING_KODECABANG;
            }
            if (!(where_username + where_kodecabang).isEmpty()) {
                where_usernamecabang = true;
            }
        }

        chkWHEREUsernameCabang.setChecked(where_usernamecabang);
        txtUsername.setText(where_username);
        txtKodeCabang.setText(where_kodecabang);
        chkSORTASCUsername.setChecked(sortasc_username);
        chkSORTDESCUsername.setChecked(sortdesc_username);
        // With an empty SETTING_USERNAME the username/branch controls are hidden, but their values
        // are still read and returned by the OK path.
        if (GlobalVars.SETTING_USERNAME.isEmpty()) {
            chkWHEREUsernameCabang.setVisibility(View.GONE);
            txtUsername.setVisibility(View.GONE);
            txtKodeCabang.setVisibility(View.GONE);
            chkSORTASCUsername.setVisibility(View.GONE);
            chkSORTDESCUsername.setVisibility(View.GONE);
        }

        chkWHERECatatan.setChecked(where_caricatatan);
        txtCatatan.setText(where_catatan);

        Calendar c = Calendar.getInstance();
        // SimpleDateFormat reads lowercase m as minutes and uppercase M as month, so a setting
        // such as dd-mm-yyyy becomes dd-MM-yyyy. Every lowercase m in the setting is replaced.
        SimpleDateFormat dateFormat = new SimpleDateFormat(GlobalVars.SETTING_FORMATTANGGAL.replace("m", "M"));


        // A missing date extra was already set into the field above as the text "null". This
        // overwrites it with the current date in the configured format, and the end date below
        // does the same.
        if (where_tgldari.isEmpty() || where_tgldari.trim().equals("null")) {
            txtDari.setText(dateFormat.format(c.getTime()));
        }

        if (where_tglsampai.isEmpty() || where_tglsampai.trim().equals("null")) {
            txtSampai.setText(dateFormat.format(c.getTime()));
        }

        // The picker opens on the date parsed from the field's current text. The minus 1 on the
        // month mirrors the plus 1 in onDateSet, since DatePickerDialog months run from 0 to 11.
        txtDari.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String tgl = txtDari.getText().toString();
                DatePickerDialog datePickerDialog = new DatePickerDialog(FilterNota.this,
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                                // Builds a year-month-day string with zero-padded parts and passes
                                // it to Utils.DBDateToIndoDate for display. For example, month
                                // index 0 and day 5 give -01-05. Choosing a date also turns the
                                // date filter on.
                                txtDari.setText(Utils.DBDateToIndoDate(year + "-" + String.format("%02d", (month + 1)) + "-" + String.format("%02d", dayOfMonth)));
                                chkWHERETanggal.setChecked(true);
                            }
                        }, Utils.indoYY(tgl), Utils.indoMM(tgl) - 1, Utils.indoDD(tgl));
                datePickerDialog.show();
            }
        });

        // Works like the start date: the field's current text seeds the picker, and a chosen date
        // is written back and turns the date filter on.
        txtSampai.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String tgl = txtSampai.getText().toString();
                DatePickerDialog datePickerDialog = new DatePickerDialog(FilterNota.this,
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                                txtSampai.setText(Utils.DBDateToIndoDate(year + "-" + String.format("%02d", (month + 1)) + "-" + String.format("%02d", dayOfMonth)));
                                chkWHERETanggal.setChecked(true);
                            }
                        }, Utils.indoYY(tgl), Utils.indoMM(tgl) - 1, Utils.indoDD(tgl));
                datePickerDialog.show();
            }
        });

        // The date fields are filled only through the picker, so gaining focus hides the soft
        // keyboard instead of leaving it open.
        txtDari.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) Utils.hideSoftKeyboard(FilterNota.this);
            }
        });
        txtSampai.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) Utils.hideSoftKeyboard(FilterNota.this);
            }
        });

        // onTextChanged turns the name/address filter on for any edit. afterTextChanged then turns
        // it off only when name, address and phone are all empty. After each edit the box is
        // therefore checked unless all three are empty. The address and phone watchers below
        // repeat this rule.
        txtNama.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                chkWHERENamaAlamat.setChecked(true);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (txtNama.getText().toString().isEmpty() && txtAlamat.getText().toString().isEmpty() && txtTelepon.getText().toString().isEmpty())
                    chkWHERENamaAlamat.setChecked(false);
            }
        });

        // Picking a name also fills address and phone from the same suggestion row. The cast
        // relies on the FilterAdapter items being the HashMaps built in PopulateAutoCompleteNama,
        // keyed Nama, Alamat and Telepon. Each setText fires the watchers, which leave the
        // name/address filter checked unless all three values are empty.
        txtNama.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @SuppressWarnings("unchecked")
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                HashMap<String, String> map = (HashMap<String, String>) parent.getItemAtPosition(position);
                txtNama.setText(map.get("Nama"));
                txtAlamat.setText(map.get("Alamat"));
                txtTelepon.setText(map.get("Telepon"));

                // Moves the caret to the end of the chosen name, so further typing appends to it.
                txtNama.setSelection(txtNama.getText().length());

                // Close Keyboard
                View view1 = FilterNota.this.getCurrentFocus();
                if (view1 != null) {
                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view1.getWindowToken(), 0);
                }
            }
        });

        txtAlamat.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                chkWHERENamaAlamat.setChecked(true);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (txtNama.getText().toString().isEmpty() && txtAlamat.getText().toString().isEmpty() && txtTelepon.getText().toString().isEmpty())
                    chkWHERENamaAlamat.setChecked(false);
            }
        });

        // Picking an address sets only the address; name and phone keep whatever text they had.
        txtAlamat.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @SuppressWarnings("unchecked")
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                HashMap<String, String> map = (HashMap<String, String>) parent.getItemAtPosition(position);
                txtAlamat.setText(map.get("Alamat"));


                txtAlamat.setSelection(txtAlamat.getText().length());

                // Close Keyboard
                View view1 = FilterNota.this.getCurrentFocus();
                if (view1 != null) {
                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view1.getWindowToken(), 0);
                }
            }
        });

        // On focus the address suggestions are rebuilt for the name currently typed, so only
        // addresses stored with that exact name are offered. An empty name brings back every
        // address.
        txtAlamat.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) PopulateAutoCompleteAlamat(txtNama.getText().toString());
            }
        });


        txtTelepon.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                chkWHERENamaAlamat.setChecked(true);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (txtNama.getText().toString().isEmpty() && txtAlamat.getText().toString().isEmpty() && txtTelepon.getText().toString().isEmpty())
                    chkWHERENamaAlamat.setChecked(false);
            }
        });

        // Picking a phone number sets only the phone field.
        txtTelepon.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @SuppressWarnings("unchecked")
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                HashMap<String, String> map = (HashMap<String, String>) parent.getItemAtPosition(position);
                txtTelepon.setText(map.get("Telepon"));

                txtTelepon.setSelection(txtTelepon.getText().length());

                // Close Keyboard
                View view1 = FilterNota.this.getCurrentFocus();
                if (view1 != null) {
                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view1.getWindowToken(), 0);
                }
            }
        });

        // Phone suggestions are rebuilt on focus with the same name condition used for addresses.
        txtTelepon.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) PopulateAutoCompleteTelepon(txtNama.getText().toString());
            }
        });

        // Applies the name watchers' check and uncheck rule to the username/branch filter, over
        // the username and branch fields. The branch watcher below does the same.
        txtUsername.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                chkWHEREUsernameCabang.setChecked(true);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (txtUsername.getText().toString().isEmpty() && txtKodeCabang.getText().toString().isEmpty()) chkWHEREUsernameCabang.setChecked(false);
            }
        });

        // Picking a username also fills the branch from the same row. PopulateAutoCompleteUsername
        // takes that branch value from a single row of the user's group.
        txtUsername.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @SuppressWarnings("unchecked")
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                HashMap<String, String> map = (HashMap<String, String>) parent.getItemAtPosition(position);
                txtUsername.setText(map.get("Username"));
                txtKodeCabang.setText(map.get("KodeCabang"));

                txtUsername.setSelection(txtUsername.getText().length());

                // Close Keyboard
                View view1 = FilterNota.this.getCurrentFocus();
                if (view1 != null) {
                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view1.getWindowToken(), 0);
                }
            }
        });

        txtKodeCabang.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                chkWHEREUsernameCabang.setChecked(true);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (txtUsername.getText().toString().isEmpty() && txtKodeCabang.getText().toString().isEmpty()) chkWHEREUsernameCabang.setChecked(false);
            }
        });

        txtKodeCabang.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @SuppressWarnings("unchecked")
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                HashMap<String, String> map = (HashMap<String, String>) parent.getItemAtPosition(position);
                txtKodeCabang.setText(map.get("KodeCabang"));

                txtKodeCabang.setSelection(txtKodeCabang.getText().length());

                // Close Keyboard
                View view1 = FilterNota.this.getCurrentFocus();
                if (view1 != null) {
                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view1.getWindowToken(), 0);
                }
            }
        });

        // Branch suggestions are rebuilt on focus for the username currently typed. For a user who
        // is not the owner they also stay limited to SETTING_KODECABANG.
        txtKodeCabang.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) PopulateAutoCompleteKodeCabang(txtUsername.getText().toString());
            }
        });

        // The note filter follows its single field: any edit checks it, and an empty field
        // unchecks it.
        txtCatatan.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                chkWHERECatatan.setChecked(true);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (txtCatatan.getText().toString().isEmpty()) chkWHERECatatan.setChecked(false);
            }
        });

        // Last1000 and Semua work like radio buttons. Checking one unchecks the other, and
        // clicking the one already checked sets it back on, so one of the two always stays on.
        // Example: with Semua on, a click on Last1000 checks it and clears Semua. A second click
        // flips Last1000 off, and this handler turns it back on.
        chkWHERELast1000.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (chkWHERELast1000.isChecked()) {
                    chkWHERESemua.setChecked(false);
                } else {
                    chkWHERELast1000.setChecked(true);
                }
            }
        });

        chkWHERESemua.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (chkWHERESemua.isChecked()) {
                    chkWHERELast1000.setChecked(false);
                } else {
                    chkWHERESemua.setChecked(true);
                }
            }
        });

        // Checking any of the seven sort boxes clears the other six, so a click that checks a box
        // leaves it as the only sort. Unchecking a box leaves the others as they are, so no sort
        // may be selected at all.
        chkSORTASCNama.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (chkSORTASCNama.isChecked()) {
                    chkSORTDESCNama.setChecked(false);
                    chkSORTASCTanggal.setChecked(false);
                    chkSORTASCSisa.setChecked(false);
                    chkSORTDESCSisa.setChecked(false);
                    chkSORTASCUsername.setChecked(false);
                    chkSORTDESCUsername.setChecked(false);
                }
            }
        });
        chkSORTDESCNama.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (chkSORTDESCNama.isChecked()) {
                    chkSORTASCNama.setChecked(false);
                    chkSORTASCTanggal.setChecked(false);
                    chkSORTASCSisa.setChecked(false);
                    chkSORTDESCSisa.setChecked(false);
                    chkSORTASCUsername.setChecked(false);
                    chkSORTDESCUsername.setChecked(false);
                }
            }
        });
        chkSORTASCTanggal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (chkSORTASCTanggal.isChecked()) {
                    chkSORTASCNama.setChecked(false);
                    chkSORTDESCNama.setChecked(false);
                    chkSORTASCSisa.setChecked(false);
                    chkSORTDESCSisa.setChecked(false);
                    chkSORTASCUsername.setChecked(false);
                    chkSORTDESCUsername.setChecked(false);
                }
            }
        });
        chkSORTASCSisa.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (chkSORTASCSisa.isChecked()) {
                    chkSORTASCNama.setChecked(false);
                    chkSORTDESCNama.setChecked(false);
                    chkSORTASCTanggal.setChecked(false);
                    chkSORTDESCSisa.setChecked(false);
                    chkSORTASCUsername.setChecked(false);
                    chkSORTDESCUsername.setChecked(false);
                }
            }
        });
        chkSORTDESCSisa.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (chkSORTDESCSisa.isChecked()) {
                    chkSORTASCNama.setChecked(false);
                    chkSORTDESCNama.setChecked(false);
                    chkSORTASCTanggal.setChecked(false);
                    chkSORTASCSisa.setChecked(false);
                    chkSORTASCUsername.setChecked(false);
                    chkSORTDESCUsername.setChecked(false);
                }
            }
        });
        chkSORTASCUsername.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (chkSORTASCUsername.isChecked()) {
                    chkSORTASCNama.setChecked(false);
                    chkSORTDESCNama.setChecked(false);
                    chkSORTASCTanggal.setChecked(false);
                    chkSORTASCSisa.setChecked(false);
                    chkSORTDESCSisa.setChecked(false);
                    chkSORTDESCUsername.setChecked(false);
                }
            }
        });
        chkSORTDESCUsername.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (chkSORTDESCUsername.isChecked()) {
                    chkSORTASCNama.setChecked(false);
                    chkSORTDESCNama.setChecked(false);
                    chkSORTASCTanggal.setChecked(false);
                    chkSORTASCSisa.setChecked(false);
                    chkSORTDESCSisa.setChecked(false);
                    chkSORTASCUsername.setChecked(false);
                }
            }
        });

        // Paid and unpaid exclude each other. Unlike Last1000 and Semua, both may be left off.
        chkWHEREBelumLunas.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (chkWHEREBelumLunas.isChecked()) {
                    chkWHERESudahLunas.setChecked(false);
                }
            }
        });

        chkWHERESudahLunas.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (chkWHERESudahLunas.isChecked()) {
                    chkWHEREBelumLunas.setChecked(false);
                }
            }
        });

        // Clearing the three fields fires each watcher. The name/address filter ends unchecked
        // once all three are empty, that is, after the phone field is cleared. Focus and the soft
        // keyboard then go to the name field.
        imgClearNama.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                txtNama.setText("");
                txtAlamat.setText("");
                txtTelepon.setText("");
                txtNama.requestFocus();

                Utils.showSoftKeyboard(FilterNota.this, txtNama);
            }
        });


    }

    /**
     * Inflates the okonly menu, whose mnuOK item is handled in onOptionsItemSelected.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.okonly, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Up leaves through onBackPressed and finish, and this path never calls setResult.
            case android.R.id.home:
                onBackPressed();
                finish();

                return true;

            case R.id.mnuOK:
                // For a user who is not the owner, the branch field is reset to SETTING_KODECABANG
                // before it is read, overriding any edit. This setText fires the branch watcher,
                // which checks the username/branch filter unless username and branch both end up
                // empty. The checkbox read below reflects that result.
                if (!MainActivity.getPemilikUsaha.equals("1")) { // Non pemilik
                    txtKodeCabang.setText(GlobalVars.SETTING_KODECABANG);
                }

                // The widget state is copied into the fields before any check, because goOK reads
                // only these fields, possibly later from the password callback.
                where_namaalamat = chkWHERENamaAlamat.isChecked();
                where_nama = txtNama.getText().toString();
                where_alamat = txtAlamat.getText().toString();
                where_telepon = txtTelepon.getText().toString();
                where_tanggal = chkWHERETanggal.isChecked();
                where_tgldari = txtDari.getText().toString();
                where_tglsampai = txtSampai.getText().toString();
                where_sudahlunas = chkWHERESudahLunas.isChecked();
                where_belumlunas = chkWHEREBelumLunas.isChecked();
                where_belumcetak = chkWHEREBelumCetak.isChecked();
                where_last1000 = chkWHERELast1000.isChecked();
                where_modal = chkWHEREModal.isChecked();
                sortasc_nama = chkSORTASCNama.isChecked();
                sortdesc_nama = chkSORTDESCNama.isChecked();
                sortasc_tanggal = chkSORTASCTanggal.isChecked();
                sortasc_sisa = chkSORTASCSisa.isChecked();
                sortdesc_sisa = chkSORTDESCSisa.isChecked();
                where_usernamecabang = chkWHEREUsernameCabang.isChecked();
                where_username = txtUsername.getText().toString();
                where_kodecabang = txtKodeCabang.getText().toString();
                sortasc_username = chkSORTASCUsername.isChecked();
                sortdesc_username = chkSORTDESCUsername.isChecked();
                where_caricatatan = chkWHERECatatan.isChecked();
                where_catatan = txtCatatan.getText().toString();

                // With the modal option on, goOK runs at once in two cases:
                // MainActivity.bPernahKonekCLOUD is set and getHakAkses contains
                // HAKAKSES_PEMBELIAN, or the stored Passwd setting is empty. Otherwise the
                // password prompt decides. Without the modal option, goOK runs directly.
                if (where_modal) {
                    if (MainActivity.bPernahKonekCLOUD && MainActivity.getHakAkses.contains(GlobalVars.HAKAKSES_PEMBELIAN)) {
                        goOK();
                    } else if (Utils.BacaSetting(FilterNota.this, "Passwd").isEmpty()) { // Password Aplikasi
                        goOK();
                    } else {
                        // The prompt answers through a callback, so goOK runs later. A kode of 0
                        // leaves the screen open with nothing returned.
                        Utils.TanyaPasswd(FilterNota.this, getResources().getString(R.string.password_popup_laba), new Utils.ListenerPasswd() {
                            @Override
                            public void onReturnValue(int kode) {
                                if (kode != 0) goOK();
                            }
                        });
                    }
                } else {
                    goOK();
                }

                break;
        }

        // mnuOK breaks out of the switch and reaches this superclass call, whose value is returned
        // even while goOK is still waiting on the prompt.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Writes every filter field under the same key onCreate reads, then sets RESULT_OK and closes.
     * Semua is not sent, because onCreate rebuilds it as the inverse of where_last1000.
     */
    private void goOK() {
        Intent iRet = new Intent();
        iRet.putExtra("where_namaalamat", where_namaalamat);
        iRet.putExtra("where_nama", where_nama);
        iRet.putExtra("where_alamat", where_alamat);
        iRet.putExtra("where_telepon", where_telepon);
        iRet.putExtra("where_tanggal", where_tanggal);
        iRet.putExtra("where_tgldari", where_tgldari);
        iRet.putExtra("where_tglsampai", where_tglsampai);
        iRet.putExtra("where_sudahlunas", where_sudahlunas);
        iRet.putExtra("where_belumlunas", where_belumlunas);
        iRet.putExtra("where_belumcetak", where_belumcetak);
        iRet.putExtra("where_last1000", where_last1000);
        iRet.putExtra("where_modal", where_modal);
        iRet.putExtra("sortasc_nama", sortasc_nama);
        iRet.putExtra("sortdesc_nama", sortdesc_nama);
        iRet.putExtra("sortasc_tanggal", sortasc_tanggal);
        iRet.putExtra("sortasc_sisa", sortasc_sisa);
        iRet.putExtra("sortdesc_sisa", sortdesc_sisa);
        iRet.putExtra("where_usernamecabang", where_usernamecabang);
        iRet.putExtra("where_username", where_username);
        iRet.putExtra("where_kodecabang", where_kodecabang);
        iRet.putExtra("sortasc_username", sortasc_username);
        iRet.putExtra("sortdesc_username", sortdesc_username);
        iRet.putExtra("where_caricatatan", where_caricatatan);
        iRet.putExtra("where_catatan", where_catatan);
        setResult(Activity.RESULT_OK, iRet);
        finish();
    }

    /**
     * Filter state shared by onCreate, the OK handler and goOK. Each field name also serves as its
     * Intent extra key.
     */
    boolean where_namaalamat;
    String where_nama;
    String where_alamat;
    String where_telepon;
    boolean where_tanggal;
    String where_tgldari;
    String where_tglsampai;
    boolean where_sudahlunas;
    boolean where_belumlunas;
    boolean where_belumcetak;
    boolean where_last1000;
    boolean where_modal;
    boolean sortasc_nama;
    boolean sortdesc_nama;
    boolean sortasc_tanggal;
    boolean sortasc_sisa;
    boolean sortdesc_sisa;
    boolean where_usernamecabang;
    String where_username;
    String where_kodecabang;
    boolean sortasc_username;
    boolean sortdesc_username;
    boolean where_caricatatan;
    String where_catatan;

    // Edit Text
    private AppCompatAutoCompleteTextView txtNama;
    private AppCompatAutoCompleteTextView txtAlamat;
    private AppCompatAutoCompleteTextView txtTelepon;
    private AppCompatAutoCompleteTextView txtUsername;
    private AppCompatAutoCompleteTextView txtKodeCabang;
    /**
     * The date fields are TextViews filled by the picker or, when no date came in, by the current
     * date in the SETTING_FORMATTANGGAL pattern.
     */
    TextView txtDari;
    TextView txtSampai;
    EditText txtCatatan;

    // Checkbox
    CheckBox chkWHERENamaAlamat;
    CheckBox chkWHERETanggal;
    CheckBox chkWHERESudahLunas;
    CheckBox chkWHEREBelumLunas;
    CheckBox chkWHEREBelumCetak;
    CheckBox chkWHERELast1000;
    /**
     * Semua is never read on OK; it only mirrors Last1000 on screen.
     */
    CheckBox chkWHERESemua;
    CheckBox chkWHEREModal;
    CheckBox chkSORTASCNama;
    CheckBox chkSORTDESCNama;
    CheckBox chkSORTASCTanggal;
    CheckBox chkSORTASCSisa;
    CheckBox chkSORTDESCSisa;
    CheckBox chkWHEREUsernameCabang;
    CheckBox chkSORTASCUsername;
    CheckBox chkSORTDESCUsername;
    CheckBox chkWHERECatatan;

    // ImageView
    ImageView imgClearNama;

    /**
     * Loads one suggestion for each distinct combination of name, address and phone in tbjual, so
     * a name used with two addresses appears twice. Each row also carries the Utils.getInisial
     * value for the dropdown_pelanggan layout.
     */
    private void PopulateAutoCompleteNama() {
        ArrayList<HashMap<String, String>> countryList = new ArrayList<>();

        // A new helper is opened on every call and closed before returning, after the cursor. The
        // adapter keeps only the copied HashMaps, not the cursor.
        DBHelper dbHelper = new DBHelper(FilterNota.this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        String SQL = "SELECT Nama, Alamat, Telepon FROM tbjual GROUP BY Nama, Alamat, Telepon ORDER BY Nama ASC";
        Cursor cursor = db.rawQuery(SQL, null);
        if (cursor != null && cursor.moveToFirst()) {
            do {
                String nama = cursor.getString(cursor.getColumnIndexOrThrow("Nama"));
                String inisial = Utils.getInisial(nama);
                String alamat = cursor.getString(cursor.getColumnIndexOrThrow("Alamat"));
                String telepon = cursor.getString(cursor.getColumnIndexOrThrow("Telepon"));

                HashMap<String, String> map = new HashMap<>();
                map.put("Nama", nama);
                map.put("Inisial", inisial);
                map.put("Alamat", alamat);
                map.put("Telepon", telepon);
                countryList.add(map);
            } while (cursor.moveToNext());
        }
        cursor.close();
        dbHelper.close();

        FilterAdapter adapter = new FilterAdapter(FilterNota.this, countryList, R.layout.dropdown_pelanggan,
                new String[]{"Nama", "Inisial", "Alamat", "Telepon"},
                new int[]{R.id.lblNama, R.id.lblInisial, R.id.lblAlamat, R.id.lblTelepon});

        // A threshold of 1 shows suggestions from the first character typed.
        txtNama.setThreshold(1);
        txtNama.setAdapter(adapter);
    }

    private void PopulateAutoCompleteAlamat(String nama) {
        ArrayList<HashMap<String, String>> countryList = new ArrayList<>();

        // An empty name leaves out the WHERE clause and lists every distinct address. Otherwise
        // only addresses stored with that exact name are listed, with the name passed through
        // Utils.valid first.
        String WHERE = "";
        if (!nama.isEmpty())
            WHERE = " WHERE Nama='" + Utils.valid(nama) + "' ";

        DBHelper dbHelper = new DBHelper(FilterNota.this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        String SQL = "SELECT Alamat FROM tbjual " + WHERE + " GROUP BY Alamat ORDER BY Alamat ASC";
        Cursor cursor = db.rawQuery(SQL, null);
        if (cursor != null && cursor.moveToFirst()) {
            do {
                String alamat = cursor.getString(cursor.getColumnIndexOrThrow("Alamat"));

                HashMap<String, String> map = new HashMap<>();
                map.put("Alamat", alamat);
                countryList.add(map);
            } while (cursor.moveToNext());
        }
        cursor.close();
        dbHelper.close();

        FilterAdapter adapter = new FilterAdapter(FilterNota.this, countryList, R.layout.dropdown_simple,
                new String[]{"Alamat"},
                new int[]{R.id.lblItem});

        txtAlamat.setThreshold(1);
        txtAlamat.setAdapter(adapter);
    }

    private void PopulateAutoCompleteTelepon(String nama) {
        ArrayList<HashMap<String, String>> countryList = new ArrayList<>();

        String WHERE = "";
        // Uses the same name condition as the address query: an empty name lists every distinct
        // phone, and any other name limits the list to phones stored with it.
        if (!nama.isEmpty())
            WHERE = " WHERE Nama='" + Utils.valid(nama) + "' ";

        DBHelper dbHelper = new DBHelper(FilterNota.this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        String SQL = "SELECT Telepon FROM tbjual " + WHERE + " GROUP BY Telepon ORDER BY Telepon ASC";
        Cursor cursor = db.rawQuery(SQL, null);
        if (cursor != null && cursor.moveToFirst()) {
            do {
                String telepon = cursor.getString(cursor.getColumnIndexOrThrow("Telepon"));

                HashMap<String, String> map = new HashMap<>();
                map.put("Telepon", telepon);
                countryList.add(map);
            } while (cursor.moveToNext());
        }
        cursor.close();
        dbHelper.close();

        FilterAdapter adapter = new FilterAdapter(FilterNota.this, countryList, R.layout.dropdown_simple,
                new String[]{"Telepon"},
                new int[]{R.id.lblItem});

        txtTelepon.setThreshold(1);
        txtTelepon.setAdapter(adapter);
    }

    private void PopulateAutoCompleteUsername() {
        ArrayList<HashMap<String, String>> countryList = new ArrayList<>();

        DBHelper dbHelper = new DBHelper(FilterNota.this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        String WHERE = "";
        // A user who is not the owner sees only usernames from rows in their own branch.
        if (!MainActivity.getPemilikUsaha.equals("1")) // Non pemilik
            WHERE = " WHERE KodeCabang='" + Utils.valid(GlobalVars.SETTING_KODECABANG) + "' ";

        // Rows are grouped by Username alone, so KodeCabang is a bare column and SQLite takes it
        // from one row of each group. A user with rows in several branches therefore still gets
        // one suggestion showing one branch.
        String SQL = "SELECT Username, KodeCabang FROM tbjual " + WHERE + " GROUP BY Username ORDER BY Username ASC";
        Log.e("FILTERNOTA", SQL);
        Cursor cursor = db.rawQuery(SQL, null);
        if (cursor != null && cursor.moveToFirst()) {
            do {
                String username = cursor.getString(cursor.getColumnIndexOrThrow("Username"));
                String kodecabang = cursor.getString(cursor.getColumnIndexOrThrow("KodeCabang"));

                HashMap<String, String> map = new HashMap<>();
                map.put("Username", username);
                map.put("KodeCabang", kodecabang);
                countryList.add(map);
            } while (cursor.moveToNext());
        }
        cursor.close();
        dbHelper.close();

        FilterAdapter adapter = new FilterAdapter(FilterNota.this, countryList, R.layout.dropdown_username,
                new String[]{"Username", "KodeCabang"},
                new int[]{R.id.lblUsername, R.id.lblKodeCabang});

        txtUsername.setThreshold(1);
        txtUsername.setAdapter(adapter);
    }

    private void PopulateAutoCompleteKodeCabang(String username) {
        ArrayList<HashMap<String, String>> countryList = new ArrayList<>();

        // The fixed _no<>-1 condition gives the clause a head, so each optional condition can be
        // appended with AND. Example: a typed username for a user who is not the owner gives WHERE
        // _no<>-1 AND Username='…' AND KodeCabang='…', with both values passed through
        // Utils.valid.
        String WHERE = " WHERE _no<>-1 ";
        if (!username.isEmpty()) WHERE += " AND Username='" + Utils.valid(username) + "' ";
        if (!MainActivity.getPemilikUsaha.equals("1")) // Non pemilik
            WHERE += " AND KodeCabang='" + Utils.valid(GlobalVars.SETTING_KODECABANG) + "' ";

        DBHelper dbHelper = new DBHelper(FilterNota.this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        String SQL = "SELECT KodeCabang FROM tbjual " + WHERE + " GROUP BY KodeCabang ORDER BY KodeCabang ASC";
        Cursor cursor = db.rawQuery(SQL, null);
        if (cursor != null && cursor.moveToFirst()) {
            do {
                String kodecabang = cursor.getString(cursor.getColumnIndexOrThrow("KodeCabang"));

                HashMap<String, String> map = new HashMap<>();
                map.put("KodeCabang", kodecabang);
                countryList.add(map);
            } while (cursor.moveToNext());
        }
        cursor.close();
        dbHelper.close();

        FilterAdapter adapter = new FilterAdapter(FilterNota.this, countryList, R.layout.dropdown_simple,
                new String[]{"KodeCabang"},
                new int[]{R.id.lblItem});

        // Like the other fields, branch suggestions appear from the first typed character. Each
        // refocus replaces the adapter with one built from the current username.
        txtKodeCabang.setThreshold(1);
        txtKodeCabang.setAdapter(adapter);
    }

}

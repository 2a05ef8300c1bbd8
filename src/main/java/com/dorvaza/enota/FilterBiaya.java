/*
 * Lets the user set filter and sort options for a list of cost records, then returns them to the
 * caller that started this screen for a result. onCreate restores each option from the incoming
 * intent extras into checkboxes and autocomplete boxes. It also fills the suggestion lists from
 * the tbbiaya table and attaches listeners that keep the checkboxes in step with what is typed or
 * picked. The same extra keys are read in onCreate and written in goOK, so a caller can pass the
 * returned extras straight back in next time. Tapping the OK menu item copies the widget state
 * into the fields and returns RESULT_OK, while the Up button closes the screen without setting a
 * result.
 */
package com.dorvaza.enota;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.ListAdapter;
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

public class FilterBiaya extends AppCompatActivity {
    TextView txtDari, txtSampai;
    private AppCompatAutoCompleteTextView txtNamaBiaya, txtUraian, txtVia, txtUsername, txtKodeCabang;
    /**
     * Working copies of the text filters: filled from the intent in onCreate, overwritten from the
     * widgets only when OK is pressed, then sent back by goOK.
     */
    String where_namabiaya, where_uraian, where_via, where_tgldari, where_tglsampai, where_username, where_kodecabang;
    /**
     * Flags for which filter groups are on and which sort order is chosen; they take the same
     * intent-to-widgets-to-result path as the strings above.
     */
    boolean where_namacentang, where_tanggal, where_last1000, sortasc_namabiaya, sortdesc_namabiaya, sortasc_tanggal, sortasc_total, sortdesc_total, where_usernamecabang, sortasc_username, sortdesc_username;
    CheckBox chkWHERENamaCentang, chkWHERETanggal, chkWHERELast1000, chkWHERESemua, chkSORTASCNama, chkSORTDESCNama, chkSORTASCTanggal, chkSORTASCTotal, chkSORTDESCTotal, chkWHEREUsernameCabang, chkSORTASCUsername, chkSORTDESCUsername;
    /**
     * Used both as the tbbiaya column name and as the map key that PopulateAutoCompleteVia stores
     * and the txtVia item click reads, so the Via box suggests and fills in values of that column;
     * both uses depend on this one value.
     */
    String FIELD_VIA = "Catatan";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.pemisahCurrency();
        Utils.BacaSettingUmum(FilterBiaya.this);
        ActionBar mnBar = getSupportActionBar();
        mnBar.setDisplayHomeAsUpEnabled(true);
        mnBar.setDisplayShowCustomEnabled(true);
        setContentView(R.layout.activity_filterbiaya);

        txtNamaBiaya = findViewById(R.id.txtNamaBiaya);
        txtUraian = findViewById(R.id.txtUraian);
        txtVia = findViewById(R.id.txtVia);
        txtUsername = findViewById(R.id.txtUsername);
        txtKodeCabang = findViewById(R.id.txtKodeCabang);
        txtDari = findViewById(R.id.txtDari);
        txtSampai = findViewById(R.id.txtSampai);
        // Each Populate method calls setAdapter on its box, so it must run after the boxes are
        // found; the branch list starts with an empty username (no user filter) and is rebuilt
        // later whenever the branch box gains focus.
        PopulateAutoCompleteNamaBiaya();
        PopulateAutoCompleteVia();
        PopulateAutoCompleteUsername();
        PopulateAutoCompleteKodeCabang("");
        chkWHERENamaCentang = findViewById(R.id.chkWHERENamaCentang);
        chkWHERETanggal = findViewById(R.id.chkWHERETanggal);
        chkWHERELast1000 = findViewById(R.id.chkWHERELast1000);
        chkWHERESemua = findViewById(R.id.chkWHERESemua);
        chkSORTASCNama = findViewById(R.id.chkSORTASCNama);
        chkSORTDESCNama = findViewById(R.id.chkSORTDESCNama);
        chkSORTASCTanggal = findViewById(R.id.chkSORTASCTanggal);
        chkSORTASCTotal = findViewById(R.id.chkSORTASCTotal);
        chkSORTDESCTotal = findViewById(R.id.chkSORTDESCTotal);
        try {
            // If the font cannot be loaded or applied, the exception is swallowed and the
            // checkboxes keep the default typeface; a failure part way through skips the remaining
            // setTypeface calls in this block.
            Typeface face = ResourcesCompat.getFont(FilterBiaya.this, R.font.varela_round);
            chkWHERENamaCentang.setTypeface(face);
            chkWHERETanggal.setTypeface(face);
            chkWHERELast1000.setTypeface(face);
            chkWHERESemua.setTypeface(face);
            chkSORTASCNama.setTypeface(face);
            chkSORTDESCNama.setTypeface(face);
            chkSORTASCTanggal.setTypeface(face);
            chkSORTASCTotal.setTypeface(face);
            chkSORTDESCTotal.setTypeface(face);
        } catch(Exception er) {
        }
        // This checkbox is found outside any try block and styled in its own, so a failure in the
        // block above does not stop it from being assigned.
        chkWHEREUsernameCabang = findViewById(R.id.chkWHEREUsernameCabang);
        try {
            Typeface face = ResourcesCompat.getFont(FilterBiaya.this, R.font.varela_round);
            chkWHEREUsernameCabang.setTypeface(face);
        } catch(Exception er) {
        }
        chkSORTASCUsername = findViewById(R.id.chkSORTASCUsername);
        chkSORTDESCUsername = findViewById(R.id.chkSORTDESCUsername);

        //Init Focus
        chkWHERENamaCentang.requestFocus();

        //Get Last Params
        Intent in = getIntent();
        // getBooleanExtra falls back to false, so a caller that passes no extras gets every option
        // off.
        where_namacentang = in.getBooleanExtra("where_namacentang", false);
        // getStringExtra returns null for a missing key, and ""+null yields the text "null", so
        // these fields are never null; the block below turns that text back into an empty string.
        where_namabiaya = ""+in.getStringExtra("where_namabiaya");
        where_uraian = ""+in.getStringExtra("where_uraian");
        where_via = ""+in.getStringExtra("where_via");
        where_tanggal = in.getBooleanExtra("where_tanggal", false);
        where_tgldari = ""+in.getStringExtra("where_tgldari");
        where_tglsampai = ""+in.getStringExtra("where_tglsampai");
        where_last1000 = in.getBooleanExtra("where_last1000", false);
        sortasc_namabiaya = in.getBooleanExtra("sortasc_namabiaya", false);
        sortdesc_namabiaya = in.getBooleanExtra("sortdesc_namabiaya", false);
        sortasc_tanggal = in.getBooleanExtra("sortasc_tanggal", false);
        sortasc_total = in.getBooleanExtra("sortasc_total", false);
        sortdesc_total = in.getBooleanExtra("sortdesc_total", false);
        where_usernamecabang = in.getBooleanExtra("where_usernamecabang", false);
        where_username = ""+in.getStringExtra("where_username");
        where_kodecabang = ""+in.getStringExtra("where_kodecabang");
        sortasc_username = in.getBooleanExtra("sortasc_username", false);
        sortdesc_username = in.getBooleanExtra("sortdesc_username", false);

        //Empty Safety
        if((where_namabiaya.isEmpty()) || where_namabiaya.trim().equals("null")) where_namabiaya="";
        if((where_uraian.isEmpty()) || where_uraian.trim().equals("null")) where_uraian="";
        if((where_via.isEmpty()) || where_via.trim().equals("null")) where_via="";
        if((where_username.isEmpty()) || where_username.trim().equals("null")) where_username="";
        if((where_kodecabang.isEmpty()) || where_kodecabang.trim().equals("null")) where_kodecabang="";

        //Checkbox Cond
        chkWHERENamaCentang.setChecked(where_namacentang);
        txtNamaBiaya.setText(where_namabiaya);
        txtUraian.setText(where_uraian);
        txtVia.setText(where_via);
        chkWHERETanggal.setChecked(where_tanggal);
        txtDari.setText(where_tgldari);
        txtSampai.setText(where_tglsampai);
        chkWHERELast1000.setChecked(where_last1000);
        // Last1000 and Semua always start opposite each other, so exactly one is checked; their
        // click listeners keep it that way.
        chkWHERESemua.setChecked(!where_last1000);
        chkSORTASCNama.setChecked(sortasc_namabiaya);
        chkSORTDESCNama.setChecked(sortdesc_namabiaya);
        chkSORTASCTanggal.setChecked(sortasc_tanggal);
        chkSORTASCTotal.setChecked(sortasc_total);
        chkSORTDESCTotal.setChecked(sortdesc_total);
        // For a non-owner (getPemilikUsaha not "1") the branch defaults to SETTING_KODECABANG when
        // none was passed in, and the user/branch filter is switched on whenever username plus
        // branch is non-empty. Example: no extras and a branch setting of "B1" give
        // where_kodecabang "B1" and where_usernamecabang true.
        if(!MainActivity.getPemilikUsaha.equals("1")){  //Bukan Pemilik Bisnis/Owner
            if(where_kodecabang.isEmpty()) where_kodecabang = GlobalVars.SETTING_KODECABANG;
            if(!(where_username + where_kodecabang).isEmpty()) where_usernamecabang = true;
        }
        chkWHEREUsernameCabang.setChecked(where_usernamecabang);
        txtUsername.setText(where_username);
        txtKodeCabang.setText(where_kodecabang);
        chkSORTASCUsername.setChecked(sortasc_username);
        chkSORTDESCUsername.setChecked(sortdesc_username);

        // With no SETTING_USERNAME the user and branch controls are hidden, but their checked
        // state and text are still read and returned when OK is pressed.
        if(GlobalVars.SETTING_USERNAME.isEmpty()){
            chkWHEREUsernameCabang.setVisibility(View.GONE);
            txtUsername.setVisibility(View.GONE);
            txtKodeCabang.setVisibility(View.GONE);
            chkSORTASCUsername.setVisibility(View.GONE);
            chkSORTDESCUsername.setVisibility(View.GONE);
        }

        //Awal
        Calendar cal = Calendar.getInstance();
        // SimpleDateFormat reads lowercase m as minutes and uppercase M as month, so every m in
        // the stored pattern becomes M; a setting of "dd-mm-yyyy" becomes "dd-MM-yyyy".
        SimpleDateFormat formatIndoDate = new SimpleDateFormat(GlobalVars.SETTING_FORMATTANGGAL.replace("m", "M"));
        // A missing date extra arrives as "null" and was already shown by setText above; here the
        // box shows today's date instead. The where_tgldari field keeps its value, but OK reads
        // the text box, so the date returned is the one shown.
        if((where_tgldari.isEmpty()) || where_tgldari.trim().equals("null")) txtDari.setText(formatIndoDate.format(cal.getTime()));
        if((where_tglsampai.isEmpty()) || where_tglsampai.trim().equals("null")) txtSampai.setText(formatIndoDate.format(cal.getTime()));

        //Calendar Dari
        txtDari.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                int mYear, mMonth, mDay;
                // The shown date is split by Utils helpers so the picker opens on it; the month is
                // passed as mMonth-1 because DatePickerDialog counts months from 0.
                String strsTgl = txtDari.getText().toString();
                mYear = Utils.indoYY(strsTgl); mMonth = Utils.indoMM(strsTgl); mDay = Utils.indoDD(strsTgl);
                DatePickerDialog datePickerDialog = new DatePickerDialog(FilterBiaya.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        // The picker reports a zero-based month, so 1 is added and month and day
                        // are padded to two digits to form a yyyy-MM-dd string for
                        // Utils.DBDateToIndoDate; for example, monthOfYear 2 and dayOfMonth 5 give
                        // "-03-05". Choosing a date also turns the date filter on.
                        txtDari.setText(Utils.DBDateToIndoDate(year + "-" + String.format("%02d", (monthOfYear+1)) + "-" + String.format("%02d", dayOfMonth)));
                        chkWHERETanggal.setChecked(true);
                    }
                }, mYear, mMonth-1, mDay);
                datePickerDialog.show();
            }
        });

        //Calendar Sampai
        txtSampai.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                int mYear, mMonth, mDay;
                // The end-date picker also opens on the date currently shown in its own box,
                // converted the same way.
                String strsTgl = txtSampai.getText().toString();
                mYear = Utils.indoYY(strsTgl); mMonth = Utils.indoMM(strsTgl); mDay = Utils.indoDD(strsTgl);
                DatePickerDialog datePickerDialog = new DatePickerDialog(FilterBiaya.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        // Shares the start date's conversion and also switches the date filter on,
                        // whichever end is changed.
                        txtSampai.setText(Utils.DBDateToIndoDate(year + "-" + String.format("%02d", (monthOfYear+1)) + "-" + String.format("%02d", dayOfMonth)));
                        chkWHERETanggal.setChecked(true);
                    }
                }, mYear, mMonth-1, mDay);
                datePickerDialog.show();
            }
        });

        // The date fields are edited only through the picker, so when one takes focus any open
        // soft keyboard is hidden.
        txtDari.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus){
                    Utils.hideSoftKeyboard(FilterBiaya.this);
                }
            }
        });

        txtSampai.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus){
                    Utils.hideSoftKeyboard(FilterBiaya.this);
                }
            }
        });

        // Any edit to the name, description or Via box ticks the name filter; afterTextChanged
        // unticks it only when all three boxes are empty, so clearing one box while another still
        // has text keeps the filter on. The three watchers repeat this logic, so a change to the
        // rule must be made in each of them.
        txtNamaBiaya.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                chkWHERENamaCentang.setChecked(true);
            }
            @Override
            public void afterTextChanged(Editable s) {
                if(txtNamaBiaya.getText().toString().isEmpty() && txtUraian.getText().toString().isEmpty() && txtVia.getText().toString().isEmpty()){
                    chkWHERENamaCentang.setChecked(false);
                }
            }
        });

        txtNamaBiaya.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Suggestion rows are the HashMaps built in PopulateAutoCompleteNamaBiaya, so the
                // key read here must match the one stored there; setText then fires the watcher
                // above, which ticks the name filter.
                HashMap<String, String> item = (HashMap<String, String>)adapterView.getItemAtPosition(i);
                // Set the text view
                txtNamaBiaya.setText(item.get("NamaBiaya"));
                // The cursor is moved to the end of the chosen text, and the keyboard is hidden
                // from whichever view has focus; if no view has focus, nothing is hidden.
                txtNamaBiaya.setSelection(txtNamaBiaya.getText().length());

                View vw = getCurrentFocus();
                if (vw != null) {
                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(vw.getWindowToken(), 0);
                }
            }
        });

        // The description box gets no adapter in this class; it only feeds the shared name-filter
        // checkbox through this watcher.
        txtUraian.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                chkWHERENamaCentang.setChecked(true);
            }
            @Override
            public void afterTextChanged(Editable s) {
                if(txtNamaBiaya.getText().toString().isEmpty() && txtUraian.getText().toString().isEmpty() && txtVia.getText().toString().isEmpty()){
                    chkWHERENamaCentang.setChecked(false);
                }
            }
        });

        txtVia.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                chkWHERENamaCentang.setChecked(true);
            }
            @Override
            public void afterTextChanged(Editable s) {
                if(txtNamaBiaya.getText().toString().isEmpty() && txtUraian.getText().toString().isEmpty() && txtVia.getText().toString().isEmpty()){
                    chkWHERENamaCentang.setChecked(false);
                }
            }
        });

        txtVia.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Reads the FIELD_VIA key, the same key under which PopulateAutoCompleteVia stores
                // each Catatan value.
                HashMap<String, String> item = (HashMap<String, String>)adapterView.getItemAtPosition(i);
                // Set the text view
                txtVia.setText(item.get(FIELD_VIA));
                txtVia.setSelection(txtVia.getText().length());

                View vw = getCurrentFocus();
                if (vw != null) {
                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(vw.getWindowToken(), 0);
                }
            }
        });

        // The user and branch watchers follow the name ones: typing in either box ticks
        // chkWHEREUsernameCabang, and it is unticked only when both boxes are empty.
        txtUsername.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                chkWHEREUsernameCabang.setChecked(true);
            }
            @Override
            public void afterTextChanged(Editable s) {
                if(txtUsername.getText().toString().isEmpty() && txtKodeCabang.getText().toString().isEmpty()){
                    chkWHEREUsernameCabang.setChecked(false);
                }
            }
        });

        txtUsername.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Each username row also carries a branch from PopulateAutoCompleteUsername, so
                // picking a user fills both boxes; each setText fires its own watcher and ticks
                // the user/branch filter.
                HashMap<String, String> item = (HashMap<String, String>)adapterView.getItemAtPosition(i);
                // Set the text view
                txtUsername.setText(item.get("Username"));
                txtKodeCabang.setText(item.get("KodeCabang"));
                txtUsername.setSelection(txtUsername.getText().length());

                View vw = getCurrentFocus();
                if (vw != null) {
                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(vw.getWindowToken(), 0);
                }
            }
        });

        txtKodeCabang.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                chkWHEREUsernameCabang.setChecked(true);
            }
            @Override
            public void afterTextChanged(Editable s) {
                if(txtUsername.getText().toString().isEmpty() && txtKodeCabang.getText().toString().isEmpty()){
                    chkWHEREUsernameCabang.setChecked(false);
                }
            }
        });

        txtKodeCabang.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                HashMap<String, String> item = (HashMap<String, String>)adapterView.getItemAtPosition(i);
                // Set the text view
                txtKodeCabang.setText(item.get("KodeCabang"));
                txtKodeCabang.setSelection(txtKodeCabang.getText().length());

                View vw = getCurrentFocus();
                if (vw != null) {
                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(vw.getWindowToken(), 0);
                }
            }
        });

        // Each time the branch box gains focus its suggestions are rebuilt from the database,
        // limited to the username currently typed; with an empty username it lists every branch
        // the query allows.
        txtKodeCabang.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus) {
                    PopulateAutoCompleteKodeCabang(txtUsername.getText().toString());
                }
            }
        });

        // Last1000 and Semua act as a radio pair: ticking one clears the other, and clicking the
        // ticked one ticks it again at once, so exactly one stays on.
        chkWHERELast1000.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(chkWHERELast1000.isChecked()){
                    chkWHERESemua.setChecked(false);
                }
                else{
                    chkWHERELast1000.setChecked(true);
                }
            }
        });

        chkWHERESemua.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(chkWHERESemua.isChecked()){
                    chkWHERELast1000.setChecked(false);
                }
                else{
                    chkWHERESemua.setChecked(true);
                }
            }
        });

        // The seven sort boxes exclude one another: ticking one clears the other six, while
        // unticking leaves all of them off, so zero or one sort flag is returned. Each handler
        // lists the other six by hand, so adding a sort option means editing every handler.
        chkSORTASCNama.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(chkSORTASCNama.isChecked()){
                    chkSORTDESCNama.setChecked(false);
                    chkSORTASCTanggal.setChecked(false);
                    chkSORTASCTotal.setChecked(false);
                    chkSORTDESCTotal.setChecked(false);
                    chkSORTASCUsername.setChecked(false);
                    chkSORTDESCUsername.setChecked(false);
                }
            }
        });

        chkSORTDESCNama.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(chkSORTDESCNama.isChecked()){
                    chkSORTASCNama.setChecked(false);
                    chkSORTASCTanggal.setChecked(false);
                    chkSORTASCTotal.setChecked(false);
                    chkSORTDESCTotal.setChecked(false);
                    chkSORTASCUsername.setChecked(false);
                    chkSORTDESCUsername.setChecked(false);
                }
            }
        });

        chkSORTASCTanggal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(chkSORTASCTanggal.isChecked()){
                    chkSORTASCNama.setChecked(false);
                    chkSORTDESCNama.setChecked(false);
                    chkSORTASCTotal.setChecked(false);
                    chkSORTDESCTotal.setChecked(false);
                    chkSORTASCUsername.setChecked(false);
                    chkSORTDESCUsername.setChecked(false);
                }
            }
        });

        chkSORTASCTotal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(chkSORTASCTotal.isChecked()){
                    chkSORTASCNama.setChecked(false);
                    chkSORTDESCNama.setChecked(false);
                    chkSORTASCTanggal.setChecked(false);
                    chkSORTDESCTotal.setChecked(false);
                    chkSORTASCUsername.setChecked(false);
                    chkSORTDESCUsername.setChecked(false);
                }
            }
        });

        chkSORTDESCTotal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(chkSORTDESCTotal.isChecked()){
                    chkSORTASCNama.setChecked(false);
                    chkSORTDESCNama.setChecked(false);
                    chkSORTASCTanggal.setChecked(false);
                    chkSORTASCTotal.setChecked(false);
                    chkSORTASCUsername.setChecked(false);
                    chkSORTDESCUsername.setChecked(false);
                }
            }
        });

        chkSORTASCUsername.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(chkSORTASCUsername.isChecked()){
                    chkSORTASCNama.setChecked(false);
                    chkSORTDESCNama.setChecked(false);
                    chkSORTASCTanggal.setChecked(false);
                    chkSORTASCTotal.setChecked(false);
                    chkSORTDESCTotal.setChecked(false);
                    chkSORTDESCUsername.setChecked(false);
                }
            }
        });

        chkSORTDESCUsername.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(chkSORTDESCUsername.isChecked()){
                    chkSORTASCNama.setChecked(false);
                    chkSORTDESCNama.setChecked(false);
                    chkSORTASCTanggal.setChecked(false);
                    chkSORTASCTotal.setChecked(false);
                    chkSORTDESCTotal.setChecked(false);
                    chkSORTASCUsername.setChecked(false);
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu( Menu menu ) {
        // Inflates the okonly menu, which supplies the mnuOK item handled below.
        getMenuInflater().inflate(R.menu.okonly, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Respond to the action bar's Up/Home button
                onBackPressed();
                finish();
                return true;

            case R.id.mnuOK:
                // Widget state is copied into the fields only here, so until OK is pressed the
                // fields still hold the incoming values; goOK sends the fields, not the widgets.
                where_namacentang = chkWHERENamaCentang.isChecked();
                where_namabiaya = txtNamaBiaya.getText().toString();
                where_uraian = txtUraian.getText().toString();
                where_via = txtVia.getText().toString();
                where_tanggal = chkWHERETanggal.isChecked();
                where_tgldari = txtDari.getText().toString();
                where_tglsampai = txtSampai.getText().toString();
                where_last1000 = chkWHERELast1000.isChecked();
                sortasc_namabiaya = chkSORTASCNama.isChecked();
                sortdesc_namabiaya = chkSORTDESCNama.isChecked();
                sortasc_tanggal = chkSORTASCTanggal.isChecked();
                sortasc_total = chkSORTASCTotal.isChecked();
                sortdesc_total = chkSORTDESCTotal.isChecked();
                where_usernamecabang = chkWHEREUsernameCabang.isChecked();
                where_username = txtUsername.getText().toString();
                where_kodecabang = txtKodeCabang.getText().toString();
                sortasc_username = chkSORTASCUsername.isChecked();
                sortdesc_username = chkSORTDESCUsername.isChecked();
                goOK();
                return true;

        }
        //Default
        return super.onOptionsItemSelected(item);
    }

    private void goOK(){
        //Return Value
        Intent returnIntent = new Intent();
        // Each key matches one read from the intent in onCreate; renaming a key on one side only
        // breaks the round trip for that option, which then arrives as false or as the "null" text
        // that onCreate clears.
        returnIntent.putExtra("where_namacentang", where_namacentang);
        returnIntent.putExtra("where_namabiaya", where_namabiaya);
        returnIntent.putExtra("where_uraian", where_uraian);
        returnIntent.putExtra("where_via", where_via);
        returnIntent.putExtra("where_tanggal", where_tanggal);
        returnIntent.putExtra("where_tgldari", where_tgldari);
        returnIntent.putExtra("where_tglsampai", where_tglsampai);
        returnIntent.putExtra("where_last1000", where_last1000);
        returnIntent.putExtra("sortasc_namabiaya", sortasc_namabiaya);
        returnIntent.putExtra("sortdesc_namabiaya", sortdesc_namabiaya);
        returnIntent.putExtra("sortasc_tanggal", sortasc_tanggal);
        returnIntent.putExtra("sortasc_total", sortasc_total);
        returnIntent.putExtra("sortdesc_total", sortdesc_total);
        returnIntent.putExtra("where_usernamecabang", where_usernamecabang);
        returnIntent.putExtra("where_username", where_username);
        returnIntent.putExtra("where_kodecabang", where_kodecabang);
        returnIntent.putExtra("sortasc_username", sortasc_username);
        returnIntent.putExtra("sortdesc_username", sortdesc_username);
        // The result is set before finish so that it is delivered with the activity's result when
        // it closes.
        setResult(Activity.RESULT_OK,returnIntent);
        finish();
    }

    private void PopulateAutoCompleteNamaBiaya(){
        ArrayList<HashMap<String, String>> countries = new ArrayList<>();
        // A new DBHelper is opened and closed on each call, and the query runs on the calling
        // thread, here the main thread during onCreate.
        DBHelper dbHelper = new DBHelper(FilterBiaya.this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // GROUP BY yields each cost name once, sorted ascending.
        String sql = "SELECT NamaBiaya FROM tbbiaya GROUP BY NamaBiaya ORDER BY NamaBiaya ASC";
        Cursor cursor = db.rawQuery(sql, null);
        if (cursor != null)
        {
            if  (cursor.moveToFirst())
            {
                do {
                    String NamaBiaya = cursor.getString(cursor.getColumnIndexOrThrow("NamaBiaya"));

                    // Add name to List
                    HashMap<String, String> listrow = new HashMap<String, String>();
                    // Each row is stored under the "NamaBiaya" key, which both the adapter's
                    // from-array and the item click listener read.
                    listrow.put("NamaBiaya", NamaBiaya);
                    countries.add(listrow);

                } while(cursor.moveToNext());
            }
        }
        cursor.close();
        dbHelper.close();

        // FilterAdapter binds each row's "NamaBiaya" value to lblItem in dropdown_simple;
        // setThreshold(1) shows suggestions from the first typed character.
        ListAdapter adapter = new FilterAdapter(
                FilterBiaya.this, countries,
                R.layout.dropdown_simple, new String[] { "NamaBiaya" },
                new int[] { R.id.lblItem });

        txtNamaBiaya.setThreshold(1);
        txtNamaBiaya.setAdapter((FilterAdapter) adapter);
    }

    private void PopulateAutoCompleteVia(){
        ArrayList<HashMap<String, String>> countries = new ArrayList<>();
        DBHelper dbHelper = new DBHelper(FilterBiaya.this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Same pattern as the name list, over the Catatan column; FIELD_VIA must name this column,
        // or getColumnIndexOrThrow throws.
        String sql = "SELECT Catatan FROM tbbiaya GROUP BY Catatan ORDER BY Catatan ASC";
        Cursor cursor = db.rawQuery(sql, null);
        if (cursor != null)
        {
            if  (cursor.moveToFirst())
            {
                do {
                    String Uraian = cursor.getString(cursor.getColumnIndexOrThrow(FIELD_VIA));

                    // Add name to List
                    HashMap<String, String> listrow = new HashMap<String, String>();
                    listrow.put(FIELD_VIA, Uraian);
                    countries.add(listrow);

                } while(cursor.moveToNext());
            }
        }
        cursor.close();
        dbHelper.close();

        ListAdapter adapter = new FilterAdapter(
                FilterBiaya.this, countries,
                R.layout.dropdown_simple, new String[] { FIELD_VIA },
                new int[] { R.id.lblItem });

        txtVia.setThreshold(1);
        txtVia.setAdapter((FilterAdapter) adapter);
    }

    private void PopulateAutoCompleteUsername(){
        ArrayList<HashMap<String, String>> countries = new ArrayList<>();
        DBHelper dbHelper = new DBHelper(FilterBiaya.this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Non-owners see only users from their own branch, with the branch setting passed through
        // Utils.valid before it goes inside the quoted literal. GROUP BY Username gives one row
        // per user, and SQLite fills the bare KodeCabang from one row of that group, so a user
        // recorded in several branches is listed with only one of them.
        String sql = "SELECT Username, KodeCabang FROM tbbiaya "
                +((!MainActivity.getPemilikUsaha.equals("1"))?" WHERE KodeCabang='"+Utils.valid(GlobalVars.SETTING_KODECABANG)+"' ":"")
                +" GROUP BY Username ORDER BY Username ASC";
        Cursor cursor = db.rawQuery(sql, null);
        if (cursor != null)
        {
            if  (cursor.moveToFirst())
            {
                do {
                    String Username = cursor.getString(cursor.getColumnIndexOrThrow("Username"));
                    String KodeCabang = cursor.getString(cursor.getColumnIndexOrThrow("KodeCabang"));

                    // Add name to List
                    HashMap<String, String> listrow = new HashMap<String, String>();
                    listrow.put("Username", Username);
                    listrow.put("KodeCabang", KodeCabang);
                    countries.add(listrow);

                } while(cursor.moveToNext());
            }
        }
        cursor.close();
        dbHelper.close();

        // Each dropdown row shows the username and its branch in dropdown_username; the branch is
        // the value the item click copies into txtKodeCabang.
        ListAdapter adapter = new FilterAdapter(
                FilterBiaya.this, countries,
                R.layout.dropdown_username, new String[] { "Username", "KodeCabang" },
                new int[] { R.id.lblUsername, R.id.lblKodeCabang });

        txtUsername.setThreshold(1);
        txtUsername.setAdapter((FilterAdapter) adapter);
    }

    private void PopulateAutoCompleteKodeCabang(String Username){
        ArrayList<HashMap<String, String>> countries = new ArrayList<>();
        // The base condition lets every later condition be appended with AND. Example: an owner
        // with an empty username gets only the base; a non-owner with username "u1" gets base AND
        // Username='u1' AND KodeCabang set to the configured branch.
        String searchUsername = " WHERE _no<>-1 ";
        if(!Username.isEmpty()){
            searchUsername = " WHERE _no<>-1  AND Username='"+Utils.valid(Username)+"' ";
        }
        if(!MainActivity.getPemilikUsaha.equals("1")){
            searchUsername = searchUsername + " AND KodeCabang='"+Utils.valid(GlobalVars.SETTING_KODECABANG)+"' ";
        }
        DBHelper dbHelper = new DBHelper(FilterBiaya.this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Distinct branch codes from the rows that pass the filter, sorted ascending.
        String sql = "SELECT KodeCabang FROM tbbiaya "+searchUsername+" GROUP BY KodeCabang ORDER BY KodeCabang ASC";
        Cursor cursor = db.rawQuery(sql, null);
        if (cursor != null)
        {
            if  (cursor.moveToFirst())
            {
                do {
                    String KodeCabang = cursor.getString(cursor.getColumnIndexOrThrow("KodeCabang"));

                    // Add name to List
                    HashMap<String, String> listrow = new HashMap<String, String>();
                    listrow.put("KodeCabang", KodeCabang);
                    countries.add(listrow);

                } while(cursor.moveToNext());
            }
        }
        cursor.close();
        dbHelper.close();

        ListAdapter adapter = new FilterAdapter(
                FilterBiaya.this, countries,
                R.layout.dropdown_simple, new String[] { "KodeCabang" },
                new int[] { R.id.lblItem });

        // Replacing the adapter on focus swaps in the new list, shown once at least one character
        // is typed.
        txtKodeCabang.setThreshold(1);
        txtKodeCabang.setAdapter((FilterAdapter) adapter);
    }
}

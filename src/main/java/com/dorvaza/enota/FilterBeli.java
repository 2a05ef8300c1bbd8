/*
 * Lets the user edit filter and sort options for records in tbbeli and hands them back to the
 * activity that started it. onCreate reads the current options from the launching Intent's extras,
 * turns missing strings into empty text and shows the values in checkboxes and fields. It then
 * attaches listeners that keep paired checkboxes consistent and tick a filter's checkbox when its
 * field is edited. Three query helpers fill the autocomplete lists for the name, username and
 * branch fields from tbbeli. Choosing OK copies the widget state into the where_ and sort fields,
 * and goOK returns them under the same extra keys with RESULT_OK, so the caller can pass them
 * straight back on the next launch.
 */
package com.dorvaza.enota;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuInflater;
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

public class FilterBeli extends AppCompatActivity
{
    ImageView imgClearNama;
    /**
     * Each WHERE checkbox decides whether its matching where_ flag is returned true; the text
     * watchers in onCreate tick it when its field changes and untick it when the field is left
     * empty.
     */
    CheckBox chkWHERENamaAlamat, chkWHERETanggal, chkWHEREUsernameCabang, chkWHERECatatan;
    CheckBox chkWHERESudahLunas, chkWHEREBelumLunas;

    /**
     * Last1000 and Semua behave as a radio pair: their click listeners keep exactly one of them
     * checked, and only Last1000's state is returned, as where_last1000.
     */
    CheckBox chkWHERELast1000, chkWHERESemua;
    /**
     * Seven SORT checkboxes in all; when any one is clicked to checked, its listener clears the
     * other six, so a click leaves at most one sort chosen.
     */
    CheckBox chkSORTASCNama, chkSORTDESCNama;
    CheckBox chkSORTASCTanggal;
    CheckBox chkSORTASCSisa, chkSORTDESCSisa;
    CheckBox chkSORTASCUsername, chkSORTDESCUsername;
    private AppCompatAutoCompleteTextView txtNama;
    private AppCompatAutoCompleteTextView txtUsername, txtKodeCabang;
    TextView txtDari, txtSampai;
    EditText txtCatatan;
    /**
     * These fields carry the options between the two hand-offs: onCreate fills them from the
     * Intent extras, the OK menu item refills them from the widgets, and goOK writes them back
     * out.
     */
    boolean where_namaalamat, where_tanggal, where_usernamecabang, where_caricatatan;
    String where_nama, where_tgldari, where_tglsampai, where_username, where_kodecabang, where_catatan;
    boolean where_sudahlunas, where_belumlunas;
    boolean where_last1000;

    boolean sortasc_nama, sortdesc_nama;
    boolean sortasc_tanggal;
    boolean sortasc_sisa, sortdesc_sisa;
    boolean sortasc_username, sortdesc_username;
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Utils.pemisahCurrency();
        Utils.BacaSettingUmum(this);

        ActionBar ab = getSupportActionBar();
        // The Up arrow arrives in onOptionsItemSelected as android.R.id.home.
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowCustomEnabled(true);

        setContentView(R.layout.activity_filterbeli);

        txtNama = (AppCompatAutoCompleteTextView) findViewById(R.id.txtNamaPemasok);
        txtUsername = (AppCompatAutoCompleteTextView) findViewById(R.id.txtUsername);
        txtKodeCabang = (AppCompatAutoCompleteTextView) findViewById(R.id.txtKodeCabang);
        txtDari = (TextView) findViewById(R.id.txtDari);
        txtSampai = (TextView) findViewById(R.id.txtSampai);
        txtCatatan = (EditText) findViewById(R.id.txtCatatan);
        imgClearNama = (ImageView) findViewById(R.id.imgClearNama);

        // Suggestion lists are loaded before the saved values are put into the fields; passing an
        // empty username leaves the branch list unfiltered by username.
        PopulateAutoCompleteNama();
        PopulateAutoCompleteUsername();
        PopulateAutoCompleteKodeCabang("");

        chkWHERENamaAlamat = (CheckBox) findViewById(R.id.chkWHERENamaAlamat);
        chkWHERETanggal = (CheckBox) findViewById(R.id.chkWHERETanggal);
        chkWHERESudahLunas = (CheckBox) findViewById(R.id.chkWHERESudahLunas);
        chkWHEREBelumLunas = (CheckBox) findViewById(R.id.chkWHEREBelumLunas);
        chkWHERELast1000 = (CheckBox) findViewById(R.id.chkWHERELast1000);
        chkWHERESemua = (CheckBox) findViewById(R.id.chkWHERESemua);
        chkSORTASCNama = (CheckBox) findViewById(R.id.chkSORTASCNama);
        chkSORTDESCNama = (CheckBox) findViewById(R.id.chkSORTDESCNama);
        chkSORTASCTanggal = (CheckBox) findViewById(R.id.chkSORTASCTanggal);
        chkSORTASCSisa = (CheckBox) findViewById(R.id.chkSORTASCSisa);
        chkSORTDESCSisa = (CheckBox) findViewById(R.id.chkSORTDESCSisa);
        chkWHEREUsernameCabang = (CheckBox) findViewById(R.id.chkWHEREUsernameCabang);
        chkSORTASCUsername = (CheckBox) findViewById(R.id.chkSORTASCUsername);
        chkSORTDESCUsername = (CheckBox) findViewById(R.id.chkSORTDESCUsername);
        chkWHERECatatan = (CheckBox) findViewById(R.id.chkWHERECatatan);

        // Any failure while loading the font is swallowed, leaving those checkboxes in their
        // default typeface; nothing after this depends on it.
        try
        {
            chkWHERENamaAlamat.setTypeface(ResourcesCompat.getFont(this, R.font.varela_round));
            chkWHERETanggal.setTypeface(ResourcesCompat.getFont(this, R.font.varela_round));
            chkWHEREUsernameCabang.setTypeface(ResourcesCompat.getFont(this, R.font.varela_round));
            chkWHERECatatan.setTypeface(ResourcesCompat.getFont(this, R.font.varela_round));

            chkWHERESudahLunas.setTypeface(ResourcesCompat.getFont(this, R.font.varela_round));
            chkWHEREBelumLunas.setTypeface(ResourcesCompat.getFont(this, R.font.varela_round));
            chkWHERELast1000.setTypeface(ResourcesCompat.getFont(this, R.font.varela_round));
            chkWHERESemua.setTypeface(ResourcesCompat.getFont(this, R.font.varela_round));

            chkSORTASCNama.setTypeface(ResourcesCompat.getFont(this, R.font.varela_round));
            chkSORTDESCNama.setTypeface(ResourcesCompat.getFont(this, R.font.varela_round));
            chkSORTASCTanggal.setTypeface(ResourcesCompat.getFont(this, R.font.varela_round));
            chkSORTASCSisa.setTypeface(ResourcesCompat.getFont(this, R.font.varela_round));
            chkSORTDESCSisa.setTypeface(ResourcesCompat.getFont(this, R.font.varela_round));

        }
        catch (Exception e)
        {

        }
        // Starting focus on a checkbox keeps it off the text fields when the screen opens.
        chkWHERENamaAlamat.requestFocus();

        Intent callingActivityIntent = getIntent();

        // Each boolean defaults to false when its extra is absent, so a launch with no extras
        // starts with every filter and sort off and, as set below, Semua checked.
        where_namaalamat = callingActivityIntent.getBooleanExtra("where_namaalamat",false);
        // Appending "" turns a missing extra into the literal text "null" rather than a null
        // reference, e.g. null + "" gives "null"; the checks below and the date checks further
        // down map that text back to empty.
        where_nama = callingActivityIntent.getStringExtra("where_nama") + "";
        where_tanggal = callingActivityIntent.getBooleanExtra("where_tanggal",false);
        where_tgldari = callingActivityIntent.getStringExtra("where_tgldari") + "";
        where_tglsampai = callingActivityIntent.getStringExtra("where_tglsampai") + "";
        where_sudahlunas = callingActivityIntent.getBooleanExtra("where_sudahlunas",false);
        where_belumlunas = callingActivityIntent.getBooleanExtra("where_belumlunas",false);
        where_last1000 = callingActivityIntent.getBooleanExtra("where_last1000",false);
        sortasc_nama = callingActivityIntent.getBooleanExtra("sortasc_nama",false);
        sortdesc_nama = callingActivityIntent.getBooleanExtra("sortdesc_nama",false);
        sortasc_tanggal = callingActivityIntent.getBooleanExtra("sortasc_tanggal",false);
        sortasc_sisa = callingActivityIntent.getBooleanExtra("sortasc_sisa",false);
        sortdesc_sisa = callingActivityIntent.getBooleanExtra("sortdesc_sisa",false);
        where_usernamecabang = callingActivityIntent.getBooleanExtra("where_usernamecabang",false);
        where_username = callingActivityIntent.getStringExtra("where_username") + "";
        where_kodecabang = callingActivityIntent.getStringExtra("where_kodecabang") + "";
        sortasc_username = callingActivityIntent.getBooleanExtra("sortasc_username",false);
        sortdesc_username = callingActivityIntent.getBooleanExtra("sortdesc_username",false);
        where_caricatatan = callingActivityIntent.getBooleanExtra("where_caricatatan",false);
        where_catatan = callingActivityIntent.getStringExtra("where_catatan") + "";


        // A value that is empty or reads "null" after trimming becomes empty, so the field shows
        // nothing instead of the word null.
        if (where_nama.isEmpty() || where_nama.trim().equals("null")) where_nama = "";
        if (where_username.isEmpty() || where_username.trim().equals("null")) where_username = "";
        if (where_kodecabang.isEmpty() || where_kodecabang.trim().equals("null")) where_kodecabang = "";

        // These setText calls run before any text watcher is attached, so restoring the saved text
        // does not tick or untick the WHERE checkboxes.
        chkWHERENamaAlamat.setChecked(where_namaalamat);
        txtNama.setText(where_nama);
        chkWHERETanggal.setChecked(where_tanggal);
        // If the dates were absent these first show "null"; the calendar step below replaces them
        // with today's date.
        txtDari.setText(where_tgldari);
        txtSampai.setText(where_tglsampai);
        chkWHERESudahLunas.setChecked(where_sudahlunas);
        chkWHEREBelumLunas.setChecked(where_belumlunas);

        chkWHERELast1000.setChecked(where_last1000);
        // Semua is set to the inverse of where_last1000, so exactly one of the pair starts
        // checked.
        chkWHERESemua.setChecked(!where_last1000);

        chkSORTASCNama.setChecked(sortasc_nama);
        chkSORTDESCNama.setChecked(sortdesc_nama);

        chkSORTASCTanggal.setChecked(sortasc_tanggal);
        chkSORTASCSisa.setChecked(sortasc_sisa);
        chkSORTDESCSisa.setChecked(sortdesc_sisa);

        // When MainActivity.getPemilikUsaha is not "1", an empty branch falls back to the
        // configured branch and the username/branch filter is switched on. Example: no saved
        // branch and SETTING_KODECABANG "X" give where_kodecabang "X", so the joined text is not
        // empty and where_usernamecabang becomes true even if it arrived false.
        if (!MainActivity.getPemilikUsaha.equals("1"))
        {
            if (where_kodecabang.isEmpty())
            {
                where_kodecabang = GlobalVars.SETTING_KODECABANG;
            }

            if (!(where_username+where_kodecabang).isEmpty())
            {
                where_usernamecabang = true;
            }
        }
        // Applied after the adjustment above so the checkbox shows a forced branch filter.
        chkWHEREUsernameCabang.setChecked(where_usernamecabang);
        txtUsername.setText(where_username);
        txtKodeCabang.setText(where_kodecabang);
        chkSORTASCUsername.setChecked(sortasc_username);
        chkSORTDESCUsername.setChecked(sortdesc_username);

        // With no username configured, the username and branch controls are hidden, but their text
        // and checkbox state are still read and returned on OK.
        if (GlobalVars.SETTING_USERNAME.isEmpty())
        {
            chkWHEREUsernameCabang.setVisibility(View.GONE);
            txtUsername.setVisibility(View.GONE);
            txtKodeCabang.setVisibility(View.GONE);
            chkSORTASCUsername.setVisibility(View.GONE);
            chkSORTDESCUsername.setVisibility(View.GONE);
        }

        chkWHERECatatan.setChecked(where_caricatatan);
        txtCatatan.setText(where_catatan);


        final Calendar calendar = Calendar.getInstance();
        // SimpleDateFormat reads lowercase m as minutes and uppercase M as month, so every m in
        // the setting is upper-cased; e.g. a setting of dd-mm-yyyy becomes dd-MM-yyyy. Any other
        // lowercase m in the pattern is changed too.
        SimpleDateFormat sdfIndo = new SimpleDateFormat(GlobalVars.SETTING_FORMATTANGGAL.replace("m", "M"));


        // A missing or "null" start date is replaced with today's date in that format; the end
        // date below gets the same treatment on its own.
        if (where_tgldari.isEmpty() || where_tgldari.trim().equals("null"))
        {
            txtDari.setText(sdfIndo.format(calendar.getTime()));
        }
        if (where_tglsampai.isEmpty() || where_tglsampai.trim().equals("null"))
        {
            txtSampai.setText(sdfIndo.format(calendar.getTime()));
        }



        txtDari.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The picker opens on the date read from the field's current text through
                // Utils.indoYY, indoMM and indoDD.
                String tanggal = txtDari.getText().toString();
                DatePickerDialog mDatePicker = new DatePickerDialog(FilterBeli.this, new DatePickerDialog.OnDateSetListener()
                {
                    public void onDateSet(DatePicker datepicker, int selectedyear, int selectedmonth, int selectedday)
                    {
                        // DatePicker months count from 0, so one is added, and month and day are
                        // zero-padded into a year-month-day string before Utils.DBDateToIndoDate
                        // converts it for display; e.g. selectedmonth 2 and selectedday 5 give
                        // "-03-05". Picking a date also switches the date filter on.
                        txtDari.setText(Utils.DBDateToIndoDate(selectedyear + "-" + String.format("%02d", (selectedmonth + 1)) + "-" + String.format("%02d", selectedday)));
                        chkWHERETanggal.setChecked(true);
                    }
                }, Utils.indoYY(tanggal), Utils.indoMM(tanggal)-1, Utils.indoDD(tanggal));

                mDatePicker.show();
            }
        });

        txtSampai.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Same flow as the start-date picker, writing to txtSampai and also ticking the
                // date filter.
                String tanggal = txtSampai.getText().toString();
                DatePickerDialog mDatePicker = new DatePickerDialog(FilterBeli.this, new DatePickerDialog.OnDateSetListener()
                {
                    public void onDateSet(DatePicker datepicker, int selectedyear, int selectedmonth, int selectedday)
                    {
                        txtSampai.setText(Utils.DBDateToIndoDate(selectedyear + "-" + String.format("%02d", (selectedmonth + 1)) + "-" + String.format("%02d", selectedday)));
                        chkWHERETanggal.setChecked(true);
                    }
                }, Utils.indoYY(tanggal), Utils.indoMM(tanggal)-1, Utils.indoDD(tanggal));

                mDatePicker.show();
            }
        });

        txtDari.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                // Gaining focus hides the soft keyboard; the date is chosen through the picker
                // opened on click.
                if (b)
                {
                    Utils.hideSoftKeyboard(FilterBeli.this);
                }
            }
        });

        txtSampai.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b)
                {
                    Utils.hideSoftKeyboard(FilterBeli.this);
                }
            }
        });

        txtNama.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2)
            {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2)
            {
                // Any change to the name text, including a setText from a suggestion or the clear
                // icon, ticks the name filter; afterTextChanged then unticks it if the field ended
                // up empty, so clearing the name turns the filter off.
                chkWHERENamaAlamat.setChecked(true);
            }

            @Override
            public void afterTextChanged(Editable editable)
            {
                if (txtNama.getText().toString().isEmpty())
                {
                    chkWHERENamaAlamat.setChecked(false);
                }
            }
        });

        txtNama.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
            {
                // The cast relies on the adapter's items being the HashMaps built in
                // PopulateAutoCompleteNama; their Pemasok key fills the field.
                HashMap<String, String> map = (HashMap<String, String>) adapterView.getItemAtPosition(i);
                txtNama.setText(map.get("Pemasok"));
                // Moves the cursor to the end of the inserted name.
                txtNama.setSelection(txtNama.getText().length());

                // The keyboard is hidden through whichever view holds focus; with none focused
                // this step is skipped.
                View myview = getCurrentFocus();
                if (myview != null)
                {
                    InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(myview.getWindowToken(), 0);

                }
            }
        });

        txtUsername.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2)
            {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2)
            {
                // Typing in either the username or the branch field ticks the shared checkbox; it
                // is unticked only when both fields are empty, which each field's afterTextChanged
                // checks.
                chkWHEREUsernameCabang.setChecked(true);
            }

            @Override
            public void afterTextChanged(Editable editable)
            {
                if (txtUsername.getText().toString().isEmpty() && txtKodeCabang.getText().toString().isEmpty())
                {
                    chkWHEREUsernameCabang.setChecked(false);
                }
            }
        });

        txtUsername.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
            {
                // A username suggestion carries its branch too, so both fields are filled; each
                // setText fires that field's watcher and ticks the shared checkbox.
                HashMap<String, String> map = (HashMap<String, String>) adapterView.getItemAtPosition(i);
                txtUsername.setText(map.get("Username"));
                txtKodeCabang.setText(map.get("KodeCabang"));
                txtUsername.setSelection(txtUsername.getText().length());

                View myview = getCurrentFocus();
                if (myview != null)
                {
                    InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(myview.getWindowToken(), 0);

                }
            }
        });

        txtKodeCabang.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2)
            {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2)
            {
                chkWHEREUsernameCabang.setChecked(true);
            }

            @Override
            public void afterTextChanged(Editable editable)
            {
                if (txtUsername.getText().toString().isEmpty() && txtKodeCabang.getText().toString().isEmpty())
                {
                    chkWHEREUsernameCabang.setChecked(false);
                }
            }
        });

        txtKodeCabang.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
            {
                // Only KodeCabang is read here, as the branch list maps hold no username.
                HashMap<String, String> map = (HashMap<String, String>) adapterView.getItemAtPosition(i);
                txtKodeCabang.setText(map.get("KodeCabang"));
                txtKodeCabang.setSelection(txtKodeCabang.getText().length());

                View myview = getCurrentFocus();
                if (myview != null)
                {
                    InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(myview.getWindowToken(), 0);

                }
            }
        });

        txtKodeCabang.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b)
            {
                // Branch suggestions are rebuilt each time the field gains focus, using the text
                // the username field holds at that moment.
                if (b) PopulateAutoCompleteKodeCabang(txtUsername.getText().toString());
            }
        });

        txtCatatan.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2)
            {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2)
            {
                chkWHERECatatan.setChecked(true);
            }

            @Override
            public void afterTextChanged(Editable editable)
            {
                if (txtCatatan.getText().toString().isEmpty())
                {
                    chkWHERECatatan.setChecked(false);
                }
            }
        });

        chkWHERELast1000.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                // Clicking a checked box in this pair unchecks it, so the else branch re-checks
                // it; the pair therefore behaves as two radio buttons with one always selected.
                if (chkWHERELast1000.isChecked()) {
                    chkWHERESemua.setChecked(false);
                } else {
                    chkWHERELast1000.setChecked(true);
                }
            }
        });

        chkWHERESemua.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                // Mirror of the Last1000 listener, with the roles swapped.
                if (chkWHERESemua.isChecked()) {
                    chkWHERELast1000.setChecked(false);
                } else {
                    chkWHERESemua.setChecked(true);
                }
            }
        });

        chkSORTASCNama.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                // Only the checked direction clears the others; unchecking this box leaves every
                // sort box unchecked and every sort flag false on OK.
                if(chkSORTASCNama.isChecked())
                {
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
            public void onClick(View view)
            {
                if (chkSORTDESCNama.isChecked())
                {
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
            public void onClick(View view)
            {
                if(chkSORTASCTanggal.isChecked())
                {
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
            public void onClick(View view)
            {
                if(chkSORTASCSisa.isChecked())
                {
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
            public void onClick(View view)
            {
                if (chkSORTDESCSisa.isChecked())
                {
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
            public void onClick(View view)
            {
                if(chkSORTASCUsername.isChecked())
                {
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
            public void onClick(View view)
            {
                if(chkSORTDESCUsername.isChecked())
                {
                    chkSORTASCNama.setChecked(false);
                    chkSORTDESCNama.setChecked(false);
                    chkSORTASCTanggal.setChecked(false);
                    chkSORTASCSisa.setChecked(false);
                    chkSORTDESCSisa.setChecked(false);
                    chkSORTASCUsername.setChecked(false);
                }
            }
        });

        chkWHEREBelumLunas.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // SudahLunas and BelumLunas exclude each other when one is checked; both may still
                // be left unchecked.
                if (chkWHEREBelumLunas.isChecked()) chkWHERESudahLunas.setChecked(false);
            }
        });

        chkWHERESudahLunas.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (chkWHERESudahLunas.isChecked()) chkWHEREBelumLunas.setChecked(false);
            }
        });

        imgClearNama.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {

                // Clearing the text fires the name watcher, which unticks the name filter since
                // the field is now empty.
                txtNama.setText("");
                txtNama.requestFocus();
                Utils.showSoftKeyboard(FilterBeli.this, txtNama);
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.okonly, menu);
        // The okonly menu supplies the mnuOK item handled below.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.mnuOK:

                // When MainActivity.getPemilikUsaha is not "1", the branch field is overwritten
                // with the configured branch, whatever was typed. That setText fires the branch
                // text watcher, which ticks chkWHEREUsernameCabang unless username and branch are
                // both empty, so the branch filter is read as on below.
                if (!MainActivity.getPemilikUsaha.equals("1"))
                {
                    txtKodeCabang.setText(GlobalVars.SETTING_KODECABANG);
                }

                // Widget state is copied into the fields only here, after the override above, so
                // goOK returns what is on screen; Semua has no field of its own and is implied by
                // where_last1000 being false.
                where_namaalamat = chkWHERENamaAlamat.isChecked();
                where_nama = txtNama.getText().toString();
                where_tanggal = chkWHERETanggal.isChecked();
                where_tgldari = txtDari.getText().toString();
                where_tglsampai = txtSampai.getText().toString();
                where_sudahlunas = chkWHERESudahLunas.isChecked();
                where_belumlunas = chkWHEREBelumLunas.isChecked();
                where_last1000 = chkWHERELast1000.isChecked();
                sortasc_nama = chkSORTASCNama.isChecked();
                sortdesc_nama =  chkSORTDESCNama.isChecked();
                sortasc_tanggal = chkSORTASCTanggal.isChecked();
                sortasc_sisa = chkSORTASCSisa.isChecked();
                sortdesc_sisa = chkSORTDESCSisa.isChecked();
                where_usernamecabang = chkWHEREUsernameCabang.isChecked();
                where_username = txtUsername.getText().toString();
                where_kodecabang = txtKodeCabang.getText().toString();
                sortasc_username = chkSORTASCUsername.isChecked();
                sortdesc_username =  chkSORTDESCUsername.isChecked();
                where_caricatatan = chkWHERECatatan.isChecked();
                where_catatan = txtCatatan.getText().toString();

                goOK();
                return true;

            case android.R.id.home:

                // Leaving by the Up arrow never calls setResult, so the caller gets
                // RESULT_CANCELED and no options; only OK returns data.
                onBackPressed();
                FilterBeli.this.finish();
                return true;
            default:

                return super.onOptionsItemSelected(item);
        }
    }

    private void goOK()
    {
        // Each extra uses the same key that onCreate reads, so the caller can pass the result
        // straight back as the next launch's extras to restore this screen.
        Intent returnIntent = new Intent();
        returnIntent.putExtra("where_namaalamat", where_namaalamat);
        returnIntent.putExtra("where_nama", where_nama);
        returnIntent.putExtra("where_tanggal", where_tanggal);
        returnIntent.putExtra("where_tgldari", where_tgldari);
        returnIntent.putExtra("where_tglsampai", where_tglsampai);
        returnIntent.putExtra("where_sudahlunas", where_sudahlunas);
        returnIntent.putExtra("where_belumlunas", where_belumlunas);
        returnIntent.putExtra("where_last1000", where_last1000);
        returnIntent.putExtra("sortasc_nama", sortasc_nama);
        returnIntent.putExtra("sortdesc_nama", sortdesc_nama);
        returnIntent.putExtra("sortasc_tanggal", sortasc_tanggal);
        returnIntent.putExtra("sortasc_sisa", sortasc_sisa);
        returnIntent.putExtra("sortdesc_sisa", sortdesc_sisa);
        returnIntent.putExtra("where_usernamecabang", where_usernamecabang);
        returnIntent.putExtra("where_username", where_username);
        returnIntent.putExtra("where_kodecabang", where_kodecabang);
        returnIntent.putExtra("sortasc_username", sortasc_username);
        returnIntent.putExtra("sortdesc_username", sortdesc_username);
        returnIntent.putExtra("where_caricatatan", where_caricatatan);
        returnIntent.putExtra("where_catatan", where_catatan);

        // RESULT_OK plus finish returns control and the options to the activity that started this
        // one for a result.
        setResult(Activity.RESULT_OK, returnIntent);
        finish();
    }

    private void PopulateAutoCompleteNama()
    {

        // Each suggestion is a one-entry map keyed Pemasok, the key FilterAdapter binds to lblItem
        // and that the item-click listener reads back.
        ArrayList<HashMap<String, String>> itemList = new ArrayList<>();

        DBHelper db = new DBHelper(this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
        SQLiteDatabase sqlDb = db.getWritableDatabase();

        // The Nama column is selected under the alias Pemasok; GROUP BY on that alias gives one
        // row per distinct name, sorted ascending.
        String SQL = "SELECT " +
                " Nama Pemasok FROM tbbeli GROUP BY Pemasok ORDER BY Pemasok ASC ";
        Cursor c = sqlDb.rawQuery(SQL , null);

        // An empty table leaves itemList empty, giving an adapter with no suggestions rather than
        // an error.
        if (c != null && c.moveToFirst())
        {
            do
            {
                @SuppressLint("Range")
                String namapemasok = c.getString(c.getColumnIndexOrThrow("Pemasok"));

                HashMap<String, String> map = new HashMap<String, String>();
                map.put("Pemasok", namapemasok);
                itemList.add(map);

            } while (c.moveToNext());
        }
        // Cursor and helper are closed before the adapter is built; the adapter holds only the
        // strings already copied into itemList.
        c.close();
        db.close();

        FilterAdapter adapter = new FilterAdapter(this, itemList, R.layout.dropdown_simple, new String[]{"Pemasok"}, new int[]{R.id.lblItem});

        // Suggestions appear after a single typed character.
        txtNama.setThreshold(1);
        txtNama.setAdapter(adapter);

    }

    private void PopulateAutoCompleteUsername()
    {

        ArrayList<HashMap<String, String>> itemList = new ArrayList<>();

        DBHelper db = new DBHelper(this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
        SQLiteDatabase sqlDb = db.getWritableDatabase();

        // Starts as a single space so the query text stays well formed with or without the branch
        // clause.
        String WHERECabang = " ";
        // When getPemilikUsaha is not "1", usernames are restricted to the configured branch,
        // passed through Utils.valid before being placed in the quoted literal.
        if (!MainActivity.getPemilikUsaha.equals("1")) WHERECabang = " WHERE KodeCabang='" + Utils.valid(GlobalVars.SETTING_KODECABANG) + "' ";

        String SQL = "SELECT " +
                " Username, KodeCabang FROM tbbeli " +
                WHERECabang +
                " GROUP BY Username ORDER BY Username ASC ";
        Cursor c = sqlDb.rawQuery(SQL , null);
        if (c != null && c.moveToFirst())
        {
            do
            {
                @SuppressLint("Range")
                String username = c.getString(c.getColumnIndexOrThrow("Username"));

                @SuppressLint("Range")
                String kodecabang = c.getString(c.getColumnIndexOrThrow("KodeCabang")) ;

                HashMap<String, String> map = new HashMap<String, String>();
                map.put("Username", username);
                map.put("KodeCabang", kodecabang);
                itemList.add(map);

            } while (c.moveToNext());
        }
        c.close();
        db.close();

        // The two-key maps are bound to the username and branch labels of the dropdown row; the
        // item listener reads the same two keys.
        FilterAdapter adapter = new FilterAdapter(this, itemList, R.layout.dropdown_username, new String[]{"Username", "KodeCabang"}, new int[]{R.id.lblUsername, R.id.lblKodeCabang});

        txtUsername.setThreshold(1);
        txtUsername.setAdapter(adapter);

    }

    /**
     * _username narrows branches to those recorded with that username, and an empty string lists
     * branches for every username. It is called with "" from onCreate and with the username
     * field's text whenever the branch field gains focus.
     */
    private void PopulateAutoCompleteKodeCabang(String _username)
    {

        ArrayList<HashMap<String, String>> itemList = new ArrayList<>();

        String SQL = "SELECT " +
                " KodeCabang FROM tbbeli WHERE ";

        if (_username.isEmpty())
        {
            // The base condition _no<>-1 lets every later filter be appended with a leading AND,
            // giving for example WHERE _no<>-1 AND Username='…' AND KodeCabang='…' when a username
            // is given and getPemilikUsaha is not "1".
            SQL = SQL + " _no<>-1 ";
        }
        else
        {
            SQL = SQL + " _no<>-1 " +
                    " AND Username='" + Utils.valid(_username) + "' ";
        }

        if (!MainActivity.getPemilikUsaha.equals("1")) SQL = SQL + " AND KodeCabang='" + Utils.valid(GlobalVars.SETTING_KODECABANG) + "' ";

        // Grouping removes duplicate branch codes so each appears once in the list.
        SQL = SQL + " GROUP BY KodeCabang ORDER BY KodeCabang ASC ";

        DBHelper db = new DBHelper(this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
        SQLiteDatabase sqlDb = db.getWritableDatabase();


        Cursor c = sqlDb.rawQuery(SQL , null);

        if (c != null && c.moveToFirst())
        {
            do
            {
                @SuppressLint("Range")
                String kodecabang = c.getString(c.getColumnIndexOrThrow("KodeCabang"));

                HashMap<String, String> map = new HashMap<String, String>();
                map.put("KodeCabang", kodecabang);
                itemList.add(map);

            } while (c.moveToNext());
        }
        c.close();
        db.close();

        // A new adapter replaces the previous list each time this runs, so the suggestions follow
        // the latest username; threshold 1 shows matches after one character.
        FilterAdapter adapter = new FilterAdapter(this, itemList, R.layout.dropdown_simple, new String[]{"KodeCabang"}, new int[]{R.id.lblItem});

        txtKodeCabang.setThreshold(1);
        txtKodeCabang.setAdapter(adapter);

    }


}

/*
 * Lets the user edit the filter and sort options for a transfer list and hands them back to the
 * screen that started it. onCreate reads the current options from the launching Intent's extras
 * and shows them in checkboxes and autocomplete fields. It then attaches listeners that keep each
 * filter checkbox in step with its field. Suggestions for the fields come from SQLite queries over
 * tbrekeningtoko and tbtransfer, each opened through a new DBHelper. Choosing the OK menu item
 * copies the widget state into the where_ and sort fields, and goOK returns them as RESULT_OK
 * extras under the same keys onCreate read.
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
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.CheckBox;
import android.widget.DatePicker;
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

public class FilterTransfer extends AppCompatActivity {
    
    /**
     * Autocomplete fields for the source account, destination account, username and branch code;
     * each one gets its suggestion adapter from one of the PopulateAutoComplete methods.
     */
    private AppCompatAutoCompleteTextView txtRekeningAsal;
    private AppCompatAutoCompleteTextView txtRekeningTuju;
    private AppCompatAutoCompleteTextView txtUsername;
    private AppCompatAutoCompleteTextView txtKodeCabang;
    /**
     * Start and end of the date range in display form; when a picker opens, the Utils.indo helpers
     * read the current text back into year, month and day.
     */
    TextView txtDari;
    TextView txtSampai;
    /**
     * Filter checkboxes; chkWHERELast1000 and chkWHERESemua work as a pair, and exactly one of the
     * two is checked from onCreate onward.
     */
    CheckBox chkWHERERekeningAsal;
    CheckBox chkWHERERekeningTuju;
    CheckBox chkWHERETanggal;
    CheckBox chkWHEREUsernameCabang;
    CheckBox chkWHERELast1000;
    CheckBox chkWHERESemua;
    /**
     * Sort checkboxes; clicking one into the checked state clears the other two, but all three may
     * be left unchecked.
     */
    CheckBox chkSORTASCTanggal;
    CheckBox chkSORTASCTotal;
    CheckBox chkSORTDESCTotal;

    /**
     * These fields are a staging copy of the options: onCreate fills them from the extras, the OK
     * item overwrites them from the widgets, and goOK writes them back out.
     */
    String where_rekeningasal;
    String where_rekeningtuju;
    String where_username;
    String where_kodecabang;
    String where_tgldari;
    String where_tglsampai;

    /**
     * Booleans that mirror checkbox states; where_last1000 alone decides which of the last-1000
     * and all-rows boxes starts checked.
     */
    boolean where_rekeningasalcentang;
    boolean where_rekeningtujucentang;
    boolean where_tanggal;
    boolean where_usernamecabang;
    boolean where_last1000;
    boolean sortasc_total;
    boolean sortdesc_total;
    boolean sortasc_tanggal;

    /**
     * Order matters here: views are found, suggestion adapters are built and widgets are set from
     * the extras before any TextWatcher is attached, so the setText calls below cannot flip the
     * filter checkboxes restored from the extras.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.pemisahCurrency();
        Utils.BacaSettingUmum(this);

        ActionBar actionbar = getSupportActionBar();
        actionbar.setDisplayHomeAsUpEnabled(true);
        actionbar.setDisplayShowCustomEnabled(true);

        setContentView(R.layout.activity_filtertransfer);

        txtRekeningAsal = this.findViewById(R.id.txtRekeningAsal);
        txtRekeningTuju = this.findViewById(R.id.txtRekeningTuju);
        txtUsername = this.findViewById(R.id.txtUsername);
        txtKodeCabang = this.findViewById(R.id.txtKodeCabang);
        txtDari = this.findViewById(R.id.txtDari);
        txtSampai = this.findViewById(R.id.txtSampai);
        chkWHERERekeningAsal = this.findViewById(R.id.chkWHERERekeningAsal);
        chkWHERERekeningTuju = this.findViewById(R.id.chkWHERERekeningTuju);
        chkWHERETanggal = this.findViewById(R.id.chkWHERETanggal);
        chkWHERELast1000 = this.findViewById(R.id.chkWHERELast1000);
        chkWHERESemua = this.findViewById(R.id.chkWHERESemua);
        chkSORTASCTanggal = this.findViewById(R.id.chkSORTASCTanggal);
        chkSORTASCTotal = this.findViewById(R.id.chkSORTASCTotal);
        chkSORTDESCTotal = this.findViewById(R.id.chkSORTDESCTotal);

        // ResourcesCompat.getFont can throw when the font cannot be loaded; any failure is
        // swallowed and the checkboxes keep their default typeface.
        try {
            chkWHERERekeningAsal.setTypeface(ResourcesCompat.getFont(this, R.font.varela_round));
            chkWHERERekeningTuju.setTypeface(ResourcesCompat.getFont(this, R.font.varela_round));
            chkWHERETanggal.setTypeface(ResourcesCompat.getFont(this, R.font.varela_round));
            chkWHERELast1000.setTypeface(ResourcesCompat.getFont(this, R.font.varela_round));
            chkWHERESemua.setTypeface(ResourcesCompat.getFont(this, R.font.varela_round));
            chkSORTASCTanggal.setTypeface(ResourcesCompat.getFont(this, R.font.varela_round));
            chkSORTASCTotal.setTypeface(ResourcesCompat.getFont(this, R.font.varela_round));
            chkSORTDESCTotal.setTypeface(ResourcesCompat.getFont(this, R.font.varela_round));
        } catch (Exception ignored) {
        }

        chkWHEREUsernameCabang = this.findViewById(R.id.chkWHEREUsernameCabang);

        try {
            chkWHEREUsernameCabang.setTypeface(ResourcesCompat.getFont(this, R.font.varela_round));
        } catch (Exception ignored) {
        }

        // Initial focus goes to a checkbox rather than to one of the autocomplete fields.
        chkWHERERekeningAsal.requestFocus();

        PopulateAutoCompleteRekeningAsal();
        PopulateAutoCompleteRekeningTuju();
        PopulateAutoCompleteUsername();
        // An empty username means the first branch suggestions are not narrowed by user; the list
        // is rebuilt with the username field's text whenever the branch field gains focus.
        PopulateAutoCompleteKodeCabang("");

        Intent myLocalIntent = this.getIntent();

        where_rekeningasalcentang = myLocalIntent.getBooleanExtra("where_rekeningasalcentang", false);
        where_rekeningtujucentang = myLocalIntent.getBooleanExtra("where_rekeningtujucentang", false);
        // Concatenating with "" turns a missing extra into the text "null" rather than a null
        // reference; the checks below turn that into an empty string, so no where_username extra
        // gives "null" and then "".
        where_rekeningasal = "" + myLocalIntent.getStringExtra("where_rekeningasal");
        where_rekeningtuju = "" + myLocalIntent.getStringExtra("where_rekeningtuju");
        where_tanggal = myLocalIntent.getBooleanExtra("where_tanggal", false);
        where_tgldari = "" + myLocalIntent.getStringExtra("where_tgldari");
        where_tglsampai = "" + myLocalIntent.getStringExtra("where_tglsampai");
        where_last1000 = myLocalIntent.getBooleanExtra("where_last1000", false);
        sortasc_tanggal = myLocalIntent.getBooleanExtra("sortasc_tanggal", false);
        sortasc_total = myLocalIntent.getBooleanExtra("sortasc_total", false);
        sortdesc_total = myLocalIntent.getBooleanExtra("sortdesc_total", false);
        where_usernamecabang = myLocalIntent.getBooleanExtra("where_usernamecabang", false);
        where_username = "" + myLocalIntent.getStringExtra("where_username");
        where_kodecabang = "" + myLocalIntent.getStringExtra("where_kodecabang");

        // The two date strings are left out of this cleanup; a missing date reaches its text view
        // as "null" and is replaced with today's date further down.
        if ((where_rekeningasal.isEmpty()) || (where_rekeningasal.trim().equals("null"))) {
            where_rekeningasal = "";
        }
        if ((where_rekeningtuju.isEmpty()) || (where_rekeningtuju.trim().equals("null"))) {
            where_rekeningtuju = "";
        }
        if ((where_username.isEmpty()) || (where_username.trim().equals("null"))) {
            where_username = "";
        }
        if ((where_kodecabang.isEmpty()) || (where_kodecabang.trim().equals("null"))) {
            where_kodecabang = "";
        }

        // No listeners are attached yet, so these calls only restore state and do not run any of
        // the checkbox logic registered later.
        chkWHERERekeningAsal.setChecked(where_rekeningasalcentang);
        chkWHERERekeningTuju.setChecked(where_rekeningtujucentang);
        txtRekeningAsal.setText(where_rekeningasal);
        txtRekeningTuju.setText(where_rekeningtuju);
        chkWHERETanggal.setChecked(where_tanggal);
        txtDari.setText(where_tgldari);
        txtSampai.setText(where_tglsampai);
        chkWHERELast1000.setChecked(where_last1000);
        // Last-1000 and all-rows are set as opposites, which gives the pair its starting rule of
        // exactly one checked box.
        chkWHERESemua.setChecked(!where_last1000);
        chkSORTASCTanggal.setChecked(sortasc_tanggal);
        chkSORTASCTotal.setChecked(sortasc_total);
        chkSORTDESCTotal.setChecked(sortdesc_total);

        // When MainActivity.getPemilikUsaha is not "1", the branch code falls back to
        // GlobalVars.SETTING_KODECABANG and the username/branch filter is forced on whenever
        // either value is non-empty; with no extras and a setting of "B1", the field shows "B1"
        // and the box is checked.
        if (!MainActivity.getPemilikUsaha.equals("1")) {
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

        // With an empty GlobalVars.SETTING_USERNAME the username/branch controls are hidden, but
        // their current values are still read and returned when OK is chosen.
        if (GlobalVars.SETTING_USERNAME.isEmpty()) {
            chkWHEREUsernameCabang.setVisibility(View.GONE);
            txtUsername.setVisibility(View.GONE);
            txtKodeCabang.setVisibility(View.GONE);
        }

        Calendar c = Calendar.getInstance();
        // SimpleDateFormat reads lowercase m as minutes and uppercase M as months, so each m in
        // the setting becomes M; a setting of "dd-mm-yyyy" turns into "dd-MM-yyyy".
        SimpleDateFormat dfDate = new SimpleDateFormat(GlobalVars.SETTING_FORMATTANGGAL.replace("m", "M"));
        // A missing date, which arrives here as "null", sets that end of the range to today in the
        // display format.
        if ((where_tgldari.isEmpty()) || (where_tgldari.trim().equals("null"))) {
            txtDari.setText(dfDate.format(c.getTime()));
        }
        if ((where_tglsampai.isEmpty()) || (where_tglsampai.trim().equals("null"))) {
            txtSampai.setText(dfDate.format(c.getTime()));
        }

        // Opens a date picker seeded from the field's current text; one is taken from Utils.indoMM
        // because DatePickerDialog counts months from zero.
        txtDari.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                String tgl = txtDari.getText().toString();
                DatePickerDialog mDatePicker = new DatePickerDialog(FilterTransfer.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datepicker, int selectedyear, int selectedmonth,
                                          int selectedday) {
                        // The picked date is rebuilt as a zero-padded year-month-day string,
                        // adding one back to the zero-based month, so month 2 and day 5 give
                        // "-03-05". Utils.DBDateToIndoDate converts it for display. Picking any
                        // date also switches the date filter on.
                        txtDari.setText(Utils.DBDateToIndoDate(selectedyear + "-" + (String.format("%02d", (selectedmonth + 1))) + "-" + (String.format("%02d", (selectedday)))));
                        chkWHERETanggal.setChecked(true);
                    }

                }, Utils.indoYY(tgl), Utils.indoMM(tgl) - 1, Utils.indoDD(tgl));
                mDatePicker.show();
            }
        });
        // Same handling as the start date, applied to the end of the range.
        txtSampai.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                String tgl = txtSampai.getText().toString();
                DatePickerDialog mDatePicker = new DatePickerDialog(FilterTransfer.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datepicker, int selectedyear, int selectedmonth,
                                          int selectedday) {
                        txtSampai.setText(Utils.DBDateToIndoDate(selectedyear + "-" + (String.format("%02d", (selectedmonth + 1))) + "-" + (String.format("%02d", selectedday))));
                        chkWHERETanggal.setChecked(true);
                    }

                }, Utils.indoYY(tgl), Utils.indoMM(tgl) - 1, Utils.indoDD(tgl));
                mDatePicker.show();
            }
        });
        // The date fields are filled only through the picker, so the soft keyboard is hidden
        // whenever one of them gains focus.
        txtDari.setOnFocusChangeListener(new OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    Utils.hideSoftKeyboard(FilterTransfer.this);
                }
            }
        });
        txtSampai.setOnFocusChangeListener(new OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    Utils.hideSoftKeyboard(FilterTransfer.this);
                }
            }
        });
        // Any edit checks the source account filter, and afterTextChanged then unchecks it if the
        // field is left empty. Because onTextChanged runs first, clearing the field ends with the
        // box unchecked and typing leaves it checked.
        txtRekeningAsal.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                chkWHERERekeningAsal.setChecked(true);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (txtRekeningAsal.getText().toString().isEmpty()) {
                    chkWHERERekeningAsal.setChecked(false);
                }
            }
        });
        // The cast relies on each adapter item being one of the HashMaps built in
        // PopulateAutoCompleteRekeningAsal. setText here also fires the watcher above. The cursor
        // moves to the end, and the keyboard is hidden only if some view holds focus.
        txtRekeningAsal.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                @SuppressWarnings("unchecked")
                HashMap<String, String> map = (HashMap<String, String>) parent.getItemAtPosition(position);
                txtRekeningAsal.setText(map.get("NamaRek"));
                txtRekeningAsal.setSelection(txtRekeningAsal.getText().length());
                View v = FilterTransfer.this.getCurrentFocus();
                if (v != null) {
                    InputMethodManager imm = (InputMethodManager) FilterTransfer.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        });
        // Same checkbox rule as the source account, for the destination account field and its own
        // box.
        txtRekeningTuju.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                chkWHERERekeningTuju.setChecked(true);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (txtRekeningTuju.getText().toString().isEmpty()) {
                    chkWHERERekeningTuju.setChecked(false);
                }
            }
        });
        txtRekeningTuju.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                @SuppressWarnings({"unchecked"})
                HashMap<String, String> map = (HashMap<String, String>) parent.getItemAtPosition(position);
                txtRekeningTuju.setText(map.get("NamaRek"));
                txtRekeningTuju.setSelection(txtRekeningTuju.getText().length());
                View v = FilterTransfer.this.getCurrentFocus();
                if (v != null) {
                    InputMethodManager imm = (InputMethodManager) FilterTransfer.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        });
        // Username and branch share one checkbox: a change in either field checks it, and it is
        // cleared only when both fields are empty after the edit.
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
                if ((txtUsername.getText().toString().isEmpty()) && (txtKodeCabang.getText().toString().isEmpty())) {
                    chkWHEREUsernameCabang.setChecked(false);
                }
            }
        });
        // A username suggestion also carries a branch code, so both fields are filled; each
        // setText fires that field's watcher, and both watchers check the shared box.
        txtUsername.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                @SuppressWarnings({"unchecked"})
                HashMap<String, String> map = (HashMap<String, String>) parent.getItemAtPosition(position);
                txtUsername.setText(map.get("Username"));
                txtKodeCabang.setText(map.get("KodeCabang"));

                txtUsername.setSelection(txtUsername.getText().length());
                View v = FilterTransfer.this.getCurrentFocus();
                if (v != null) {
                    InputMethodManager imm = (InputMethodManager) FilterTransfer.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        });
        // Same shared-box rule as the username watcher, seen from the branch field.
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
                if ((txtUsername.getText().toString().isEmpty()) && (txtKodeCabang.getText().toString().isEmpty())) {
                    chkWHEREUsernameCabang.setChecked(false);
                }
            }
        });
        // Only the branch field is filled here; the username field keeps whatever it held.
        txtKodeCabang.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                @SuppressWarnings({"unchecked"})
                HashMap<String, String> map = (HashMap<String, String>) parent.getItemAtPosition(position);
                txtKodeCabang.setText(map.get("KodeCabang"));
                txtKodeCabang.setSelection(txtKodeCabang.getText().length());

                View v = FilterTransfer.this.getCurrentFocus();
                if (v != null) {
                    InputMethodManager imm = (InputMethodManager) FilterTransfer.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        });
        // The branch suggestions are rebuilt from the database each time this field gains focus,
        // using the text the username field holds at that moment.
        txtKodeCabang.setOnFocusChangeListener(new OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    PopulateAutoCompleteKodeCabang(txtUsername.getText().toString());
                }
            }
        });
        // Clicking last-1000 into the checked state clears all-rows, and clicking it off re-checks
        // it at once. The box cannot be cleared directly, so the pair always keeps one checked
        // item.
        chkWHERELast1000.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                if (chkWHERELast1000.isChecked()) {
                    chkWHERESemua.setChecked(false);
                } else {
                    chkWHERELast1000.setChecked(true);
                }
            }
        });
        // Mirror of the last-1000 handler: all-rows clears last-1000 when checked and cannot be
        // unchecked by clicking it.
        chkWHERESemua.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                if (chkWHERESemua.isChecked()) {
                    chkWHERELast1000.setChecked(false);
                } else {
                    chkWHERESemua.setChecked(true);
                }
            }
        });
        // Checking date-ascending clears both total orders; unchecking it leaves no sort box
        // selected.
        chkSORTASCTanggal.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                if (chkSORTASCTanggal.isChecked()) {
                    chkSORTASCTotal.setChecked(false);
                    chkSORTDESCTotal.setChecked(false);
                }
            }
        });
        // Checking total-ascending clears the date and total-descending boxes.
        chkSORTASCTotal.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                if (chkSORTASCTotal.isChecked()) {
                    chkSORTASCTanggal.setChecked(false);
                    chkSORTDESCTotal.setChecked(false);
                }
            }
        });
        // Checking total-descending clears the date and total-ascending boxes.
        chkSORTDESCTotal.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                if (chkSORTDESCTotal.isChecked()) {
                    chkSORTASCTanggal.setChecked(false);
                    chkSORTASCTotal.setChecked(false);
                }
            }
        });
    }

    /**
     * Inflates the okonly menu, which supplies the mnuOK item handled below.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.okonly, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuitem) {
        switch (menuitem.getItemId()) {
            // The up/home path calls neither setResult nor goOK, so none of the edited options are
            // passed back.
            case android.R.id.home:
                this.onBackPressed();
                finish();
                return true;
            case R.id.mnuOK:
                // Every widget is copied into the staging fields, including the hidden
                // username/branch controls, before goOK packs them.
                where_rekeningasalcentang = chkWHERERekeningAsal.isChecked();
                where_rekeningtujucentang = chkWHERERekeningTuju.isChecked();
                where_rekeningasal = txtRekeningAsal.getText().toString();
                where_rekeningtuju = txtRekeningTuju.getText().toString();
                where_tanggal = chkWHERETanggal.isChecked();
                where_tgldari = txtDari.getText().toString();
                where_tglsampai = txtSampai.getText().toString();
                where_last1000 = chkWHERELast1000.isChecked();
                sortasc_tanggal = chkSORTASCTanggal.isChecked();
                sortasc_total = chkSORTASCTotal.isChecked();
                sortdesc_total = chkSORTDESCTotal.isChecked();
                where_usernamecabang = chkWHEREUsernameCabang.isChecked();
                where_username = txtUsername.getText().toString();
                where_kodecabang = txtKodeCabang.getText().toString();

                goOK();
                return true;
            default:
                return super.onOptionsItemSelected(menuitem);
        }
    }

    /**
     * Packs every staging field under the same extra keys onCreate reads, so options that come
     * back here are shown again the same way. It then marks the result RESULT_OK and closes the
     * screen.
     */
    private void goOK() {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("where_rekeningasalcentang", where_rekeningasalcentang);
        returnIntent.putExtra("where_rekeningtujucentang", where_rekeningtujucentang);
        returnIntent.putExtra("where_rekeningasal", where_rekeningasal);
        returnIntent.putExtra("where_rekeningtuju", where_rekeningtuju);
        returnIntent.putExtra("where_tanggal", where_tanggal);
        returnIntent.putExtra("where_tgldari", where_tgldari);
        returnIntent.putExtra("where_tglsampai", where_tglsampai);
        returnIntent.putExtra("where_last1000", where_last1000);
        returnIntent.putExtra("sortasc_tanggal", sortasc_tanggal);
        returnIntent.putExtra("sortasc_total", sortasc_total);
        returnIntent.putExtra("sortdesc_total", sortdesc_total);
        returnIntent.putExtra("where_usernamecabang", where_usernamecabang);
        returnIntent.putExtra("where_username", where_username);
        returnIntent.putExtra("where_kodecabang", where_kodecabang);
        setResult(Activity.RESULT_OK, returnIntent);
        finish();
    }

    /**
     * Builds suggestions from every NamaRek in tbrekeningtoko in ascending order. Each row becomes
     * a map keyed by the column name, which FilterAdapter binds to lblItem. The cursor and helper
     * are closed before the adapter is attached, because the values have already been copied into
     * the list.
     */
    private void PopulateAutoCompleteRekeningAsal() {
        ArrayList<HashMap<String, String>> data = new ArrayList<>();
        SQLiteDatabase db;
        DBHelper mh = new DBHelper(this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
        db = mh.getWritableDatabase();

        Cursor myCursor = db.rawQuery("SELECT NamaRek FROM tbrekeningtoko ORDER BY NamaRek ASC", null);
        // moveToFirst returns false on an empty result, leaving the list empty and the field
        // without suggestions.
        if ((myCursor != null) && (myCursor.moveToFirst())) {
            do {
                String NamaRek = myCursor.getString(myCursor.getColumnIndexOrThrow("NamaRek"));
                HashMap<String, String> map = new HashMap<>();
                map.put("NamaRek", NamaRek);
                data.add(map);
            } while (myCursor.moveToNext());
        }
        myCursor.close();
        mh.close();

        FilterAdapter myadapter;
        myadapter = new FilterAdapter(this, data, R.layout.dropdown_simple,
                new String[]{"NamaRek"}, new int[]{R.id.lblItem});

        // A threshold of 1 makes the dropdown open after the first typed character.
        txtRekeningAsal.setThreshold(1);
        txtRekeningAsal.setAdapter(myadapter);

    }

    /**
     * Runs the same query and builds the same map shape as the source account method, but attaches
     * the adapter to the destination field.
     */
    private void PopulateAutoCompleteRekeningTuju() {
        ArrayList<HashMap<String, String>> data = new ArrayList<>();
        SQLiteDatabase db;
        DBHelper mh = new DBHelper(this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
        db = mh.getWritableDatabase();

        Cursor myCursor = db.rawQuery("SELECT NamaRek FROM tbrekeningtoko ORDER BY NamaRek ASC", null);
        if ((myCursor != null) && (myCursor.moveToFirst())) {
            do {
                String NamaRek = myCursor.getString(myCursor.getColumnIndexOrThrow("NamaRek"));
                HashMap<String, String> map = new HashMap<>();
                map.put("NamaRek", NamaRek);
                data.add(map);
            } while (myCursor.moveToNext());
        }
        myCursor.close();
        mh.close();

        FilterAdapter myadapter;
        myadapter = new FilterAdapter(this, data, R.layout.dropdown_simple,
                new String[]{"NamaRek"}, new int[]{R.id.lblItem});

        txtRekeningTuju.setThreshold(1);
        txtRekeningTuju.setAdapter(myadapter);

    }

    /**
     * Lists each Username found in tbtransfer together with a KodeCabang. GROUP BY Username keeps
     * one row per user, and SQLite takes the KodeCabang from one of that user's rows, so a user
     * seen under several branches shows just one of them.
     */
    private void PopulateAutoCompleteUsername() {
        ArrayList<HashMap<String, String>> data = new ArrayList<>();
        SQLiteDatabase db;
        DBHelper mh = new DBHelper(this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
        db = mh.getWritableDatabase();

        String query = "SELECT Username, KodeCabang FROM tbtransfer ";
        // When MainActivity.getPemilikUsaha is not "1", only rows for
        // GlobalVars.SETTING_KODECABANG are listed; that value goes through Utils.valid before it
        // is placed between the quotes.
        if (!MainActivity.getPemilikUsaha.equals("1")) {
            query += " WHERE KodeCabang='" + Utils.valid(GlobalVars.SETTING_KODECABANG) + "' ";
        }
        query += " GROUP BY Username ORDER BY Username ASC";
        Cursor myCursor = db.rawQuery(query, null);
        if ((myCursor != null) && (myCursor.moveToFirst())) {
            do {
                String Username = myCursor.getString(myCursor.getColumnIndexOrThrow("Username"));
                String KodeCabang = myCursor.getString(myCursor.getColumnIndexOrThrow("KodeCabang"));
                HashMap<String, String> map = new HashMap<>();
                map.put("Username", Username);
                map.put("KodeCabang", KodeCabang);
                data.add(map);
            } while (myCursor.moveToNext());
        }
        myCursor.close();
        mh.close();

        FilterAdapter myadapter;
        // dropdown_username shows both values of each row, Username in lblUsername and KodeCabang
        // in lblKodeCabang.
        myadapter = new FilterAdapter(this, data, R.layout.dropdown_username,
                new String[]{"Username", "KodeCabang"}, new int[]{R.id.lblUsername, R.id.lblKodeCabang});

        txtUsername.setThreshold(1);
        txtUsername.setAdapter(myadapter);

    }

    /**
     * Lists the distinct branch codes in tbtransfer, optionally narrowed to one username and, for
     * a getPemilikUsaha other than "1", to the configured branch. onCreate calls it with "", and
     * the branch field's focus listener calls it with the username text.
     */
    private void PopulateAutoCompleteKodeCabang(String username) {
        ArrayList<HashMap<String, String>> data = new ArrayList<>();
        SQLiteDatabase db;
        DBHelper mh = new DBHelper(this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
        db = mh.getWritableDatabase();

        // The _no<>-1 condition gives the query a WHERE clause in every case, so the AND clauses
        // after it can always be appended. With a username x, the text becomes WHERE _no<>-1 AND
        // Username='…' holding Utils.valid(x).
        String aturusername = " WHERE _no<>-1 ";
        if (!username.isEmpty()) {
            aturusername = " WHERE _no<>-1 " + " AND Username='" + Utils.valid(username) + "' ";
        }

        String aturkodecabang = ""; //bukan pemilik usaha, maka hanya cariitem sesuai kodecabang dia saja
        if (!MainActivity.getPemilikUsaha.equals("1")) {
            aturkodecabang = " AND KodeCabang='" + Utils.valid(GlobalVars.SETTING_KODECABANG) + "' ";
        }

        // GROUP BY KodeCabang collapses repeats, so each branch code appears once, in ascending
        // order.
        Cursor myCursor = db.rawQuery("SELECT KodeCabang FROM tbtransfer " + aturusername + aturkodecabang + " GROUP BY KodeCabang ORDER BY KodeCabang ASC", null);
        if ((myCursor != null) && (myCursor.moveToFirst())) {
            do {
                String KodeCabang = myCursor.getString(myCursor.getColumnIndexOrThrow("KodeCabang"));
                HashMap<String, String> map = new HashMap<>();
                map.put("KodeCabang", KodeCabang);
                data.add(map);
            } while (myCursor.moveToNext());
        }
        myCursor.close();
        mh.close();

        FilterAdapter myadapter;
        myadapter = new FilterAdapter(this, data, R.layout.dropdown_simple,
                new String[]{"KodeCabang"}, new int[]{R.id.lblItem});

        // Each call replaces the field's previous adapter, so refreshed suggestions take effect
        // the next time the dropdown opens.
        txtKodeCabang.setThreshold(1);
        txtKodeCabang.setAdapter(myadapter);

    }

}

/*
 * Shows an Android screen where the user picks how a report of sold items should be filtered, then
 * hands those choices back to the activity that opened it. The filter can be on customer name,
 * address and phone, on supplier, or on username, plus an item type chosen by radio button.
 * onCreate reads the incoming `where_*` extras into fields and copies them onto the widgets. It
 * loads suggestion lists from the SQLite database and wires listeners that switch the three filter
 * checkboxes as the user types. The OK menu item copies the widget state back into the same
 * fields, and goOK returns them through setResult under the same extra keys.
 */
package com.dorvaza.enota;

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
import android.widget.RadioButton;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatAutoCompleteTextView;
import androidx.core.content.res.ResourcesCompat;

import com.dorvaza.enota.mod.DBHelper;
import com.dorvaza.enota.mod.FilterAdapter;
import com.dorvaza.enota.mod.GlobalVars;
import com.dorvaza.enota.mod.Utils;

import java.util.ArrayList;
import java.util.HashMap;

public class FilterRekapanItemTerjual extends AppCompatActivity {

    /**
     * Each checkbox turns one filter group on: customer, supplier or username. The listeners in
     * onCreate clear the other two whenever one of them is checked.
     */
    CheckBox chkWHEREFilterPelanggan, chkWHEREFilterPemasok, chkWHEREFilterUsername;
    /**
     * These fields hold the incoming extras after onCreate, then the widget values after OK is
     * pressed. goOK sends them back from here.
     */
    boolean where_filterpelanggan, where_filterpemasok, where_filterusername;
    String where_namapelanggan, where_alamat, where_telepon, where_namapemasok, where_username;
    /**
     * Item type code: 0 is optSemua, 1 optBarang, 2 optJasa, 3 optNon. Any other incoming value
     * leaves optSemua checked.
     */
    int where_tipeitem;
    CheckBox chkWHERENamaPelanggan, chkWHEREAlamat, chkWHERENamaPemasok;
    /**
     * Each field gets its dropdown from one Populate method. Every dropdown row is a HashMap, and
     * the item-click listeners read it back by the same keys the Populate method used.
     */
    private AppCompatAutoCompleteTextView txtNamaPelanggan, txtAlamat, txtTelepon, txtNamaPemasok, txtUsername;
    RadioButton optSemua, optBarang, optJasa, optNon;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Utils.pemisahCurrency();
        Utils.BacaSettingUmum(this);

        // Show the Up button in the action bar.
        ActionBar actBar = getSupportActionBar();
        actBar.setDisplayHomeAsUpEnabled(true);
        actBar.setDisplayShowCustomEnabled(true);

        setContentView(R.layout.activity_filterrekapanitemterjual);

        // These lookups only find the widgets because setContentView has already inflated the
        // layout.
        txtNamaPelanggan          = findViewById(R.id.txtNamaPelanggan);
        txtAlamat                 = findViewById(R.id.txtAlamat);
        txtTelepon                = findViewById(R.id.txtTelepon);
        txtNamaPemasok            = findViewById(R.id.txtNamaPemasok);
        txtUsername               = findViewById(R.id.txtUsername);
        optSemua                  = findViewById(R.id.optSemua);
        optBarang                 = findViewById(R.id.optBarang);
        optJasa                   = findViewById(R.id.optJasa);
        optNon                    = findViewById(R.id.optNon);

        // Suggestions load once at start-up. Address and phone start with an empty name, so they
        // list every value. They are rebuilt, narrowed to the typed name, each time their field
        // gains focus.
        PopulateAutoCompleteNamaPelanggan();
        PopulateAutoCompleteAlamat("");
        PopulateAutoCompleteTelepon("");
        PopulateAutoCompleteNamaPemasok();
        PopulateAutoCompleteUsername();

        chkWHEREFilterPelanggan   = (CheckBox) findViewById(R.id.chkWHEREFilterPelanggan);
        chkWHEREFilterPemasok     = (CheckBox) findViewById(R.id.chkWHEREFilterPemasok);
        chkWHEREFilterUsername    = (CheckBox) findViewById(R.id.chkWHEREFilterUsername);
        // If the font cannot be loaded, the exception is swallowed and the checkboxes keep their
        // default typeface.
        try {
            Typeface face = ResourcesCompat.getFont(this, R.font.varela_round);
            chkWHEREFilterPelanggan.setTypeface(face);
            chkWHEREFilterPemasok.setTypeface(face);
            chkWHEREFilterUsername.setTypeface(face);
        } catch(Exception e) {};

        // Get any extras
        final Intent intent = getIntent();
        // A missing boolean extra reads as false, and a missing where_tipeitem reads as 0.
        where_filterpelanggan   = intent.getBooleanExtra("where_filterpelanggan",false);
        // Concatenating "" with a missing string extra (null) gives the text "null", which the
        // checks below turn back into an empty string.
        where_namapelanggan     = "" + intent.getStringExtra("where_namapelanggan");
        where_alamat            = "" + intent.getStringExtra("where_alamat");
        where_telepon           = "" + intent.getStringExtra("where_telepon");
        where_filterpemasok     = intent.getBooleanExtra("where_filterpemasok",false);
        where_namapemasok       = "" + intent.getStringExtra("where_namapemasok");
        where_filterusername    = intent.getBooleanExtra("where_filterusername",false);
        where_username          = "" + intent.getStringExtra("where_username");
        where_tipeitem          = intent.getIntExtra("where_tipeitem", 0);

        // Example: with no where_alamat extra the value is "null", trim().equals("null") is true,
        // and it becomes "". Text that trims to "null", such as " null ", is cleared the same way.
        if(where_namapelanggan.isEmpty()  || where_namapelanggan.trim().equals("null")) { where_namapelanggan = ""; }
        if(where_alamat.isEmpty()         || where_alamat.trim().equals("null"))        { where_alamat = ""; }
        if(where_telepon.isEmpty()        || where_telepon.trim().equals("null"))       { where_telepon = ""; }
        if(where_namapemasok.isEmpty()    || where_namapemasok.trim().equals("null"))   { where_namapemasok = ""; }
        if(where_username.isEmpty()       || where_username.trim().equals("null"))      { where_username = ""; }

        // Restore
        chkWHEREFilterPelanggan.setChecked(where_filterpelanggan);
        // Widgets are restored before any text watcher is attached. These setText calls therefore
        // leave the checkbox states read from the extras untouched.
        txtNamaPelanggan.setText(where_namapelanggan);
        txtAlamat.setText(where_alamat);
        txtTelepon.setText(where_telepon);
        chkWHEREFilterPemasok.setChecked(where_filterpemasok);
        txtNamaPemasok.setText(where_namapemasok);
        chkWHEREFilterUsername.setChecked(where_filterusername);
        txtUsername.setText(where_username);

        // optSemua is checked first as the default, and the switch overrides it only for codes 1
        // to 3.
        optSemua.setChecked(true);
        switch(where_tipeitem) {
            case 1:
                optBarang.setChecked(true);
                break;
            case 2:
                optJasa.setChecked(true);
                break;
            case 3:
                optNon.setChecked(true);
                break;
        }

        // Typing in the name field turns the customer filter on and the supplier and username
        // filters off. When name, address and phone are all empty afterwards, the customer filter
        // goes off. Example: deleting the last character checks the box in onTextChanged, then
        // afterTextChanged unchecks it.
        txtNamaPelanggan.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                chkWHEREFilterPelanggan.setChecked(true);
                chkWHEREFilterPemasok.setChecked(false);
                chkWHEREFilterUsername.setChecked(false);
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if(txtNamaPelanggan.getText().toString().isEmpty()
                    && txtAlamat.getText().toString().isEmpty()
                    && txtTelepon.getText().toString().isEmpty()) {
                    chkWHEREFilterPelanggan.setChecked(false);
                }
            }
        });

        // A picked row fills name, address and phone together. Each setText fires that field's
        // watcher, so the customer filter ends up checked. The keys match those put by
        // PopulateAutoCompleteNamaPelanggan.
        txtNamaPelanggan.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View view, int itemIndex, long id) {

                HashMap<String, String> selectedItem = (HashMap<String, String>) arg0.getItemAtPosition(itemIndex);
                txtNamaPelanggan.setText(selectedItem.get("Nama"));
                txtAlamat.setText(selectedItem.get("Alamat"));
                txtTelepon.setText(selectedItem.get("Telepon"));

                // Moves the cursor to the end of the text just filled in.
                txtNamaPelanggan.setSelection(txtNamaPelanggan.getText().length());

                // Hides the soft keyboard using the window token of the focused view. This is
                // skipped when no view has focus.
                View v = getCurrentFocus();
                if (v != null) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }

            }
        });

        // Typing an address also turns on the customer filter and turns off the other two.
        txtAlamat.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                chkWHEREFilterPelanggan.setChecked(true);
                chkWHEREFilterPemasok.setChecked(false);
                chkWHEREFilterUsername.setChecked(false);
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // For the address field the customer filter is cleared only when name and address
                // are both empty, whatever the phone field holds.
                if(txtNamaPelanggan.getText().toString().isEmpty()
                        && txtAlamat.getText().toString().isEmpty()) {
                    chkWHEREFilterPelanggan.setChecked(false);
                }
            }
        });

        txtAlamat.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View view, int itemIndex, long id) {

                // Only the address is copied from an address row, because
                // PopulateAutoCompleteAlamat puts only that key in each map.
                HashMap<String, String> selectedItem = (HashMap<String, String>) arg0.getItemAtPosition(itemIndex);
                txtAlamat.setText(selectedItem.get("Alamat"));

                txtAlamat.setSelection(txtAlamat.getText().length());

                View v = getCurrentFocus();
                if (v != null) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }

            }
        });

        // Gaining focus rebuilds the address suggestions for the name currently typed. An empty
        // name lists all addresses.
        txtAlamat.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    PopulateAutoCompleteAlamat(txtNamaPelanggan.getText().toString());
                }
            }
        });

        // Phone edits switch the checkboxes the same way as name edits, with the same three-field
        // emptiness check.
        txtTelepon.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                chkWHEREFilterPelanggan.setChecked(true);
                chkWHEREFilterPemasok.setChecked(false);
                chkWHEREFilterUsername.setChecked(false);
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if(txtNamaPelanggan.getText().toString().isEmpty()
                        && txtAlamat.getText().toString().isEmpty()
                        && txtTelepon.getText().toString().isEmpty()) {
                    chkWHEREFilterPelanggan.setChecked(false);
                }
            }
        });

        txtTelepon.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View view, int itemIndex, long id) {

                HashMap<String, String> selectedItem = (HashMap<String, String>) arg0.getItemAtPosition(itemIndex);
                txtTelepon.setText(selectedItem.get("Telepon"));

                txtTelepon.setSelection(txtTelepon.getText().length());

                View v = getCurrentFocus();
                if (v != null) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }

            }
        });

        // Gaining focus rebuilds the phone suggestions for the name currently typed, so they only
        // show numbers used with that name.
        txtTelepon.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    PopulateAutoCompleteTelepon(txtNamaPelanggan.getText().toString());
                }
            }
        });

        // Typing a supplier turns the supplier filter on and the other two off. Emptying the field
        // clears both the supplier and username checkboxes.
        txtNamaPemasok.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                chkWHEREFilterPemasok.setChecked(true);
                chkWHEREFilterPelanggan.setChecked(false);
                chkWHEREFilterUsername.setChecked(false);
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if(txtNamaPemasok.getText().toString().isEmpty()) {
                    chkWHEREFilterPemasok.setChecked(false);
                    chkWHEREFilterUsername.setChecked(false);
                }
            }
        });

        txtNamaPemasok.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View view, int itemIndex, long id) {

                HashMap<String, String> selectedItem = (HashMap<String, String>) arg0.getItemAtPosition(itemIndex);
                // Reads the "Pemasok" key, the column alias that PopulateAutoCompleteNamaPemasok
                // stores.
                txtNamaPemasok.setText(selectedItem.get("Pemasok"));

                txtNamaPemasok.setSelection(txtNamaPemasok.getText().length());

                View v = getCurrentFocus();
                if (v != null) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }

            }
        });

        // Typing a username turns the username filter on and the other two off. Emptying the field
        // unchecks it again.
        txtUsername.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                chkWHEREFilterUsername.setChecked(true);
                chkWHEREFilterPemasok.setChecked(false);
                chkWHEREFilterPelanggan.setChecked(false);
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if(txtUsername.getText().toString().isEmpty()) {
                    chkWHEREFilterUsername.setChecked(false);
                }
            }
        });

        txtUsername.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View view, int itemIndex, long id) {

                HashMap<String, String> selectedItem = (HashMap<String, String>) arg0.getItemAtPosition(itemIndex);
                txtUsername.setText(selectedItem.get("Username"));

                txtUsername.setSelection(txtUsername.getText().length());

                View v = getCurrentFocus();
                if (v != null) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }

            }
        });

        // The click listener runs after the box has toggled, so isChecked() is the new state.
        // Unchecking a box leaves the other two as they are.
        chkWHEREFilterPelanggan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(chkWHEREFilterPelanggan.isChecked()) {
                    chkWHEREFilterPemasok.setChecked(false);
                    chkWHEREFilterUsername.setChecked(false);
                }
            }
        });

        chkWHEREFilterPemasok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(chkWHEREFilterPemasok.isChecked()) {
                    chkWHEREFilterPelanggan.setChecked(false);
                    chkWHEREFilterUsername.setChecked(false);
                }
            }
        });

        chkWHEREFilterUsername.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(chkWHEREFilterUsername.isChecked()) {
                    chkWHEREFilterPelanggan.setChecked(false);
                    chkWHEREFilterPemasok.setChecked(false);
                }
            }
        });

    }

    /**
     * Inflates the menu that holds the OK item handled below.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.okonly, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The Up button leaves without calling setResult, so the caller gets no result extras
            // from this path.
            case android.R.id.home:
                onBackPressed();

                finish();

                return true;

            // OK copies every widget value into the fields, then goOK returns them.
            case R.id.mnuOK:

                where_filterpelanggan   = chkWHEREFilterPelanggan.isChecked();
                where_namapelanggan     = txtNamaPelanggan.getText().toString();
                where_alamat            = txtAlamat.getText().toString();
                where_telepon           = txtTelepon.getText().toString();
                where_filterpemasok     = chkWHEREFilterPemasok.isChecked();
                where_namapemasok       = txtNamaPemasok.getText().toString();
                where_filterusername    = chkWHEREFilterUsername.isChecked();
                where_username          = txtUsername.getText().toString();
                // If no radio button reports checked, where_tipeitem keeps the value read in
                // onCreate.
                if(optSemua.isChecked()) {
                    where_tipeitem = 0;
                } else if(optBarang.isChecked()) {
                    where_tipeitem = 1;
                } else if(optJasa.isChecked()) {
                    where_tipeitem = 2;
                } else if(optNon.isChecked()) {
                    where_tipeitem = 3;
                }

                // goOK calls finish before this case breaks out to the superclass call.
                goOK();

                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void goOK() {
        // The result uses the same keys onCreate reads. An intent built from these extras would
        // restore the same screen state.
        Intent CallerIntent = new Intent();

        // Success!
        CallerIntent.putExtra("where_filterpelanggan", where_filterpelanggan);
        CallerIntent.putExtra("where_namapelanggan", where_namapelanggan);
        CallerIntent.putExtra("where_alamat", where_alamat);
        CallerIntent.putExtra("where_telepon", where_telepon);
        CallerIntent.putExtra("where_filterpemasok", where_filterpemasok);
        CallerIntent.putExtra("where_namapemasok", where_namapemasok);
        CallerIntent.putExtra("where_filterusername", where_filterusername);
        CallerIntent.putExtra("where_username", where_username);
        CallerIntent.putExtra("where_tipeitem", where_tipeitem);

        // Result OK
        setResult(RESULT_OK, CallerIntent);

        // Done
        finish();
    }

    /**
     * Builds one suggestion per distinct Nama in tbjual, sorted ascending. Alamat and Telepon are
     * not grouped, so SQLite takes them from one unspecified row of each group. Example: two sales
     * under one name with different addresses produce a single row showing one of those addresses.
     */
    private void PopulateAutoCompleteNamaPelanggan() {

        // Setup Array
        ArrayList<HashMap<String, String>> DataItem = new ArrayList<HashMap<String, String>>();
        HashMap<String, String> map;

        // Database
        DBHelper myH = new DBHelper(this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
        SQLiteDatabase db;
        // Each Populate method opens its own helper and closes it before building the adapter.
        db = myH.getWritableDatabase();

        String SQL = "SELECT Nama, Alamat, Telepon FROM tbjual GROUP BY Nama ORDER BY Nama ASC";

        Cursor cur = db.rawQuery(SQL, null);

        // An empty table makes moveToFirst false, so the list stays empty and the field shows no
        // suggestions.
        if ((cur != null) && (cur.moveToFirst())) {
            do {
                String nama = cur.getString(cur.getColumnIndexOrThrow("Nama"));
                String inisial = Utils.getInisial(nama);
                String alamat = cur.getString(cur.getColumnIndexOrThrow("Alamat"));
                String telepon = cur.getString(cur.getColumnIndexOrThrow("Telepon"));

                // A new map is made for every row. Its keys must match the from-array below and
                // the keys read in the item-click listener.
                map = new HashMap<>();
                map.put("Nama", nama);
                map.put("Inisial", inisial);
                map.put("Alamat", alamat);
                map.put("Telepon", telepon);
                DataItem.add(map);

            } while(cur.moveToNext());
        }

        // All values were copied into maps, so the cursor and helper can close before the adapter
        // uses the data.
        cur.close();
        myH.close();

        // The column keys bind in order to the view ids: Nama to lblNama, Inisial to lblInisial,
        // and so on.
        FilterAdapter adapter = new FilterAdapter(
                this,
                DataItem,
                R.layout.dropdown_pelanggan,
                new String[]{"Nama", "Inisial", "Alamat", "Telepon"},
                new int[]{R.id.lblNama, R.id.lblInisial, R.id.lblAlamat, R.id.lblTelepon}
            );

        // The dropdown starts showing after the first typed character.
        txtNamaPelanggan.setThreshold(1);
        txtNamaPelanggan.setAdapter(adapter);

    }

    /**
     * Lists the distinct addresses in tbjual, optionally only for one customer name.
     */
    private void PopulateAutoCompleteAlamat(String nama) {

        // Setup Array
        ArrayList<HashMap<String, String>> DataItem = new ArrayList<HashMap<String, String>>();
        HashMap<String, String> map;

        // QUERY

        String strSQL_WHERE = "";

        // An empty name leaves out the WHERE clause. Otherwise the query matches Nama exactly,
        // after passing the name through Utils.valid.
        if(!nama.isEmpty()) {
            strSQL_WHERE = " WHERE Nama='" + Utils.valid(nama) + "' ";
        }

        // Database
        DBHelper myH = new DBHelper(this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
        SQLiteDatabase db;
        db = myH.getWritableDatabase();

        // Example: with nama "" the query is SELECT Alamat FROM tbjual GROUP BY Alamat ORDER BY
        // Alamat ASC, one row per distinct address.
        String SQL = "SELECT Alamat FROM tbjual " + strSQL_WHERE + " GROUP BY Alamat ORDER BY Alamat ASC";

        Cursor cur = db.rawQuery(SQL, null);

        if ((cur != null) && (cur.moveToFirst())) {
            do {
                String alamat = cur.getString(cur.getColumnIndexOrThrow("Alamat"));

                map = new HashMap<>();
                map.put("Alamat", alamat);
                DataItem.add(map);

            } while(cur.moveToNext());
        }

        cur.close();
        myH.close();

        FilterAdapter adapter = new FilterAdapter(
                this,
                DataItem,
                R.layout.dropdown_simple,
                new String[]{"Alamat"},
                new int[]{R.id.lblItem}
            );

        txtAlamat.setThreshold(1);
        txtAlamat.setAdapter(adapter);

    }

    /**
     * Same as PopulateAutoCompleteAlamat, but for phone numbers: one row per distinct Telepon,
     * optionally only for one exact name.
     */
    private void PopulateAutoCompleteTelepon(String nama) {

        // Setup Array
        ArrayList<HashMap<String, String>> DataItem = new ArrayList<HashMap<String, String>>();
        HashMap<String, String> map;

        // QUERY

        String strSQL_WHERE = "";

        if(!nama.isEmpty()) {
            strSQL_WHERE = " WHERE Nama='" + Utils.valid(nama) + "' ";
        }

        // Database
        DBHelper myH = new DBHelper(this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
        SQLiteDatabase db;
        db = myH.getWritableDatabase();

        String SQL = "SELECT Telepon FROM tbjual " + strSQL_WHERE + " GROUP BY Telepon ORDER BY Telepon ASC";

        Cursor cur = db.rawQuery(SQL, null);

        if ((cur != null) && (cur.moveToFirst())) {
            do {
                String telepon = cur.getString(cur.getColumnIndexOrThrow("Telepon"));

                map = new HashMap<>();
                map.put("Telepon", telepon);
                DataItem.add(map);

            } while(cur.moveToNext());
        }

        cur.close();
        myH.close();

        FilterAdapter adapter = new FilterAdapter(
                this,
                DataItem,
                R.layout.dropdown_simple,
                new String[]{"Telepon"},
                new int[]{R.id.lblItem}
            );

        txtTelepon.setThreshold(1);
        txtTelepon.setAdapter(adapter);

    }

    /**
     * Supplier suggestions come from two tables: buyer names in tbbeli, aliased as Pemasok, and
     * the Pemasok column of tbbarang.
     */
    private void PopulateAutoCompleteNamaPemasok() {

        // Setup Array
        ArrayList<HashMap<String, String>> DataItem = new ArrayList<HashMap<String, String>>();
        HashMap<String, String> map;

        // QUERY
        // get pemasok from barang
        // get pemasok from beli

        // Database
        DBHelper myH = new DBHelper(this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
        SQLiteDatabase db;
        db = myH.getWritableDatabase();

        // UNION merges both sources and drops duplicates, so a name in both tables appears once.
        // The outer GROUP BY and ORDER BY then sort the merged list.
        String SQL = "SELECT * FROM (SELECT Nama Pemasok FROM tbbeli UNION " +
                                          "SELECT Pemasok FROM tbbarang) ttt " +
                    "GROUP BY Pemasok ORDER BY Pemasok ASC";

        Cursor cur = db.rawQuery(SQL, null);

        if ((cur != null) && (cur.moveToFirst())) {
            do {
                String pemasok = cur.getString(cur.getColumnIndexOrThrow("Pemasok"));

                map = new HashMap<>();
                map.put("Pemasok", pemasok);
                DataItem.add(map);

            } while(cur.moveToNext());
        }

        cur.close();
        myH.close();

        FilterAdapter adapter = new FilterAdapter(
                this,
                DataItem,
                R.layout.dropdown_simple,
                new String[]{"Pemasok"},
                new int[]{R.id.lblItem}
            );

        txtNamaPemasok.setThreshold(1);
        txtNamaPemasok.setAdapter(adapter);

    }

    /**
     * Lists each distinct Username in tbjual, sorted ascending, under the "Username" key read by
     * the item-click listener.
     */
    private void PopulateAutoCompleteUsername() {

        // Setup Array
        ArrayList<HashMap<String, String>> DataItem = new ArrayList<HashMap<String, String>>();
        HashMap<String, String> map;

        // Database
        DBHelper myH = new DBHelper(this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
        SQLiteDatabase db;
        db = myH.getWritableDatabase();

        String SQL = "SELECT Username FROM tbjual GROUP BY Username ORDER BY Username ASC";

        Cursor cur = db.rawQuery(SQL, null);

        if ((cur != null) && (cur.moveToFirst())) {
            do {
                String username = cur.getString(cur.getColumnIndexOrThrow("Username"));

                map = new HashMap<>();
                map.put("Username", username);
                DataItem.add(map);

            } while(cur.moveToNext());
        }

        cur.close();
        myH.close();

        FilterAdapter adapter = new FilterAdapter(
                this,
                DataItem,
                R.layout.dropdown_simple,
                new String[]{"Username"},
                new int[]{R.id.lblItem}
            );

        txtUsername.setThreshold(1);
        txtUsername.setAdapter(adapter);

    }

}

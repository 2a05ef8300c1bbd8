/*
 * Lets the user edit a customer filter: name, address and phone text plus two name-sort flags that
 * clicks keep from both being checked. Values arrive as intent extras and go back under the same
 * keys when the OK menu item is chosen. onCreate fills the name dropdown once from tbpelanggan,
 * loads the incoming extras into the views, then wires the listeners; the address and phone
 * dropdowns are rebuilt from the database each time their field gains focus. Picking a name row
 * also copies its address and phone into the other two fields.
 */
package com.dorvaza.enota;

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
import android.widget.AdapterView;
import android.widget.CheckBox;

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
import java.util.List;

public class FilterPelanggan extends AppCompatActivity{
    /**
     * Filter values shared between onCreate, which reads them from the incoming intent, and goOK,
     * which writes them to the result intent.
     */
    String where_nama, where_alamat, where_telepon;
    /**
     * If both extras arrive true, both boxes start checked, because setChecked does not fire the
     * click listeners that clear the other box.
     */
    boolean sortasc_nama, sortdesc_nama;

    private AppCompatAutoCompleteTextView txtNama, txtAlamat, txtTelepon;
    CheckBox chkSORTASCNama, chkSORTDESCNama;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.pemisahCurrency();
        Utils.BacaSettingUmum(this);
        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowCustomEnabled(true);

        setContentView(R.layout.activity_filterpelanggan);

        txtNama = findViewById(R.id.txtNama);
        txtAlamat = findViewById(R.id.txtAlamat);
        txtTelepon = findViewById(R.id.txtTelepon);
        // Runs once per activity creation, so customers added while this screen is open do not
        // appear in the name dropdown.
        PopulateAutoCompleteNama();

        chkSORTASCNama = findViewById(R.id.chkSORTASCNama);
        chkSORTDESCNama = findViewById(R.id.chkSORTDESCNama);
        // If the font cannot be loaded, the exception is swallowed, the boxes keep their default
        // typeface and onCreate goes on.
        try {
            chkSORTASCNama.setTypeface(ResourcesCompat.getFont(this, R.font.varela_round));
            chkSORTDESCNama.setTypeface(ResourcesCompat.getFont(this, R.font.varela_round));
        }catch (Exception ce){}

        Intent iin= getIntent();

        where_nama = ""+iin.getStringExtra("where_nama");
        where_alamat = ""+iin.getStringExtra("where_alamat");
        where_telepon = ""+iin.getStringExtra("where_telepon");
        sortasc_nama = iin.getBooleanExtra("sortasc_nama",false);
        sortdesc_nama = iin.getBooleanExtra("sortdesc_nama",false);
        // Any value that trims to "null" is cleared the same way as a missing one.
        if(where_nama.isEmpty() || where_nama.trim().equals("null")){where_nama="";}
        if(where_alamat.isEmpty() || where_alamat.trim().equals("null")){where_alamat="";}
        if(where_telepon.isEmpty() || where_telepon.trim().equals("null")){where_telepon="";}

        // These setText calls run before the watcher below is added, so filling in the incoming
        // values does not clear the address.
        txtNama.setText(where_nama);
        txtAlamat.setText(where_alamat);
        txtTelepon.setText(where_telepon);
        chkSORTASCNama.setChecked(sortasc_nama);
        chkSORTDESCNama.setChecked(sortdesc_nama);

        // Clears the address whenever the name becomes blank or whitespace only. A non-blank name
        // leaves the address as typed.
        txtNama.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                String snama = txtNama.getText().toString().trim();
                if(snama.isEmpty()){
                    txtAlamat.setText("");
                }
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });
        txtNama.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The cast assumes the adapter returns the HashMap rows built in
                // PopulateAutoCompleteNama, keyed "Nama", "Alamat" and "Telepon".
                HashMap<String, String> map=(HashMap<String, String>)parent.getItemAtPosition(position);
                txtNama.setText(map.get("Nama"));
                txtAlamat.setText(map.get("Alamat"));
                txtTelepon.setText(map.get("Telepon"));
                // setText leaves the cursor at the start, so it is moved to the end of the chosen
                // name.
                txtNama.setSelection(txtNama.getText().length());
            }
        });
        txtAlamat.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                HashMap<String, String> map=(HashMap<String, String>)parent.getItemAtPosition(position);
                txtAlamat.setText(map.get("Alamat"));
                txtAlamat.setSelection(txtAlamat.getText().length());
            }
        });
        // The list is rebuilt on every focus gain with an empty name, so it always holds every
        // distinct address, whatever name is typed.
        txtAlamat.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus) {
                    PopulateAutoCompleteAlamat("");
                }
            }
        });
        txtTelepon.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                HashMap<String, String> map=(HashMap<String, String>)parent.getItemAtPosition(position);
                txtTelepon.setText(map.get("Telepon"));
                txtTelepon.setSelection(txtTelepon.getText().length());
            }
        });
        // Same as the address field: every distinct phone number, reloaded on each focus gain.
        txtTelepon.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus) {
                    PopulateAutoCompleteTelepon("");
                }
            }
        });
        // Checking ascending unchecks descending, and the descending listener does the reverse.
        // Unchecking either leaves the other alone, so both may end unchecked.
        chkSORTASCNama.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(chkSORTASCNama.isChecked()){
                    chkSORTDESCNama.setChecked(false);
                }
            }
        });
        chkSORTDESCNama.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(chkSORTDESCNama.isChecked()){
                    chkSORTASCNama.setChecked(false);
                }
            }
        });
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater i = getMenuInflater();
        i.inflate(R.menu.okonly, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The home path never calls setResult, so the caller gets the default RESULT_CANCELED and
     * keeps its old filter.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                finish();
                return true;
            case R.id.mnuOK:
                // Texts are taken as typed, without trimming, and an empty field is passed on as
                // an empty string.
                where_nama = txtNama.getText().toString();
                where_alamat = txtAlamat.getText().toString();
                where_telepon = txtTelepon.getText().toString();
                sortasc_nama = chkSORTASCNama.isChecked();
                sortdesc_nama = chkSORTDESCNama.isChecked();
                goOK();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Uses the same extra keys that onCreate reads, so the caller can send these values back in
     * unchanged on the next open.
     */
    private void goOK(){
        Intent iout=new Intent();

        iout.putExtra("where_nama", where_nama);
        iout.putExtra("where_alamat", where_alamat);
        iout.putExtra("where_telepon", where_telepon);
        iout.putExtra("sortasc_nama", sortasc_nama);
        iout.putExtra("sortdesc_nama", sortdesc_nama);

        setResult(RESULT_OK,iout);
        finish();
    }

    @SuppressWarnings("deprecation")
    private void PopulateAutoCompleteNama() {
        ArrayList<HashMap<String, String>> aList = new ArrayList<>();

        // A helper is opened per call and closed after the rows are copied into aList, so the
        // adapter holds no database state.
        DBHelper dbHelper = new DBHelper(this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);

        SQLiteDatabase myDB = dbHelper.getWritableDatabase();
        // Grouping on all three columns yields one row per distinct combination; two customers
        // named "Ani" with different addresses give two dropdown rows.
        String sql = "SELECT Nama, Alamat, Telepon FROM tbpelanggan GROUP BY Nama, Alamat, Telepon ORDER BY Nama ASC, Alamat ASC, Telepon ASC";
        Cursor c2 = myDB.rawQuery(sql,null);
        if(c2!=null) {
            if (c2.moveToFirst()) {
                do {
                    String nama = c2.getString(c2.getColumnIndexOrThrow("Nama"));
                    // The initial is stored alongside the other columns so the dropdown layout can
                    // show it in lblInisial.
                    String inisial = Utils.getInisial(nama);
                    String alamat = c2.getString(c2.getColumnIndexOrThrow("Alamat"));
                    String telepon = c2.getString(c2.getColumnIndexOrThrow("Telepon"));
                    HashMap<String, String> hm = new HashMap<>();
                    hm.put("Nama", nama);
                    hm.put("Inisial", inisial);
                    hm.put("Alamat", alamat);
                    hm.put("Telepon", telepon);
                    aList.add(hm);
                } while (c2.moveToNext());
            }
        }
        c2.close();
        dbHelper.close();

        // from and to pair up by position: Nama goes to lblNama, Inisial to lblInisial, Alamat to
        // lblAlamat and Telepon to lblTelepon.
        String[] from = { "Nama", "Inisial", "Alamat", "Telepon" };
        int[] to = { R.id.lblNama, R.id.lblInisial, R.id.lblAlamat, R.id.lblTelepon };
        FilterAdapter adapter = new FilterAdapter(this, aList, R.layout.dropdown_pelanggan, from, to);
        txtNama.setThreshold(GlobalVars.autocompletethreshold);
        txtNama.setAdapter(adapter);
    }

    @SuppressWarnings("deprecation")
    private void PopulateAutoCompleteAlamat(String nama) {
        ArrayList<HashMap<String, String>> aList = new ArrayList<>();
        String addsql="";
        if(!nama.isEmpty()){addsql=" WHERE Nama='"+ Utils.valid(nama) +"' ";}
        DBHelper dbHelper = new DBHelper(this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);

        SQLiteDatabase myDB = dbHelper.getWritableDatabase();
        // GROUP BY Alamat removes duplicates, so each address appears once in alphabetical order.
        String sql = "SELECT Alamat FROM tbpelanggan "+addsql+" GROUP BY Alamat ORDER BY Alamat ASC";
        Cursor c2 = myDB.rawQuery(sql,null);
        if(c2!=null) {
            if (c2.moveToFirst()) {
                do {
                    String alamat = c2.getString(c2.getColumnIndexOrThrow("Alamat"));
                    HashMap<String, String> hm = new HashMap<>();
                    hm.put("Alamat", alamat);
                    aList.add(hm);
                } while (c2.moveToNext());
            }
        }
        c2.close();
        dbHelper.close();

        String[] from = { "Alamat" };
        int[] to = { R.id.lblItem };
        FilterAdapter adapter = new FilterAdapter(this, aList, R.layout.dropdown_simple, from, to);
        txtAlamat.setThreshold(GlobalVars.autocompletethreshold);
        txtAlamat.setAdapter(adapter);
    }

    @SuppressWarnings("deprecation")
    private void PopulateAutoCompleteTelepon(String nama) {
        ArrayList<HashMap<String, String>> aList = new ArrayList<>();
        String addsql="";
        if(!nama.isEmpty()){addsql=" WHERE Nama='"+ Utils.valid(nama) +"' ";}
        DBHelper dbHelper = new DBHelper(this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);

        SQLiteDatabase myDB = dbHelper.getWritableDatabase();
        String sql = "SELECT Telepon FROM tbpelanggan "+addsql+" GROUP BY Telepon ORDER BY Telepon ASC";
        Cursor c2 = myDB.rawQuery(sql,null);
        if(c2!=null) {
            if (c2.moveToFirst()) {
                do {
                    String telepon = c2.getString(c2.getColumnIndexOrThrow("Telepon"));
                    HashMap<String, String> hm = new HashMap<>();
                    hm.put("Telepon", telepon);
                    aList.add(hm);
                } while (c2.moveToNext());
            }
        }
        c2.close();
        dbHelper.close();

        String[] from = { "Telepon" };
        int[] to = { R.id.lblItem };
        FilterAdapter adapter = new FilterAdapter(this, aList, R.layout.dropdown_simple, from, to);
        txtTelepon.setThreshold(GlobalVars.autocompletethreshold);
        txtTelepon.setAdapter(adapter);
    }
}

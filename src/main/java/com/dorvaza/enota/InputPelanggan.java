/*
 * An activity edits one record made of three strings, Nama, Alamat and Telepon, and hands them on
 * according to the action of the intent that opened it. onCreate fills the views from the intent
 * extras and keeps copies as prev_* so the original values can be returned next to the edited
 * ones. It also loads suggestion lists from tbpelanggan for the name field and from tbjual for the
 * address field. The OK menu item requires a non-empty Nama, then branches on the action: it
 * starts InputNota, returns a result, or delegates to goDaftarPelangganOK. The contact menu item
 * first checks READ_CONTACTS, asking for it if needed, then opens PilihKontak, whose result
 * overwrites all three fields.
 */
package com.dorvaza.enota;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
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
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatAutoCompleteTextView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.dorvaza.enota.mod.DBHelper;
import com.dorvaza.enota.mod.FilterAdapter;
import com.dorvaza.enota.mod.GlobalVars;
import com.dorvaza.enota.mod.Utils;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.HashMap;

public class InputPelanggan extends AppCompatActivity {
    private AppCompatAutoCompleteTextView txtNama;
    private AppCompatAutoCompleteTextView txtAlamat;
    private TextView txtTelepon;
    private ImageView imgWA;
    private TextInputLayout lblNama;
    /**
     * Current values of the record. They are rewritten from the views when OK is pressed and from
     * the PilihKontak result.
     */
    String input_nama="";
    String input_alamat="";
    String input_telepon="";
    /**
     * Values as they arrived in the intent. They are not changed after onCreate and are sent back
     * beside the new values in the ubah and daftar branches.
     */
    String prev_nama="";
    String prev_alamat="";
    String prev_telepon="";
    /**
     * Action of the calling intent. It picks the title, whether the contact menu item shows, and
     * which branch OK takes.
     */
    String action="";
    /**
     * Makes the GlobalVars.CASH text clear only on the first click into the name field.
     */
    boolean firstfocus=true;
    /**
     * Request code for PilihKontak, checked again in onActivityResult.
     */
    int PILIHKONTAK=1;
    /**
     * Request code for the permission dialog, checked again in onRequestPermissionsResult.
     */
    public static final int REQUEST_READ_CONTACTS = 79;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Ambil separator
        Utils.pemisahCurrency();
        Utils.BacaSettingUmum(this);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowCustomEnabled(true);

        setContentView(R.layout.activity_inputpelanggan);

        // init
        lblNama = findViewById(R.id.lblNama);
        txtNama=(AppCompatAutoCompleteTextView)findViewById(R.id.txtNama);
        txtAlamat=(AppCompatAutoCompleteTextView)findViewById(R.id.txtAlamat);
        txtTelepon=(TextView)findViewById(R.id.txtTelepon);
        imgWA=(ImageView)findViewById(R.id.imgWA);

        Intent callerIntent =getIntent();
        action= callerIntent.getAction();
        // Absent extras fall back to "", so these fields are never null and the later equals() and
        // isEmpty() calls on them cannot throw even when an extra is absent.
        input_nama=callerIntent.getStringExtra("input_nama");
        if (input_nama==null) input_nama="";
        input_alamat=callerIntent.getStringExtra("input_alamat");
        if (input_alamat==null) input_alamat="";
        input_telepon=callerIntent.getStringExtra("input_telepon");
        if (input_telepon==null) input_telepon="";
        // Copies are taken after the null fallback, so each prev_* value is "" rather than null
        // when the extra was absent.
        prev_nama=input_nama;
        prev_alamat=input_alamat;
        prev_telepon=input_telepon;
        txtNama.setText(input_nama);
        txtAlamat.setText(input_alamat);
        txtTelepon.setText(input_telepon);

        // A title is set only for the two daftar actions; any other action keeps the default
        // title.
        if (action.equals(GlobalVars.ACTION_DAFTARPELANGGAN_BARU)) this.setTitle(getResources().getString(R.string.inputbarang_pelangganbaru));
        else if (action.equals(GlobalVars.ACTION_DAFTARPELANGGAN_UBAH)) this.setTitle(getResources().getString(R.string.inputbarang_ubahpelanggan));

        // Passing an empty filter lists every distinct Alamat in tbjual, not only those tied to
        // the current name.
        PopulateAutoCompleteNama();
        PopulateAutoCompleteAlamat("");

        // tambah lstener
        txtNama.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String nama=txtNama.getText().toString().trim();
                // Clears the field once if it holds exactly GlobalVars.CASH, for example after the
                // highlight step at the end of onCreate. Setting firstfocus to false keeps text
                // the user types later.
                if ((nama.equals(GlobalVars.CASH)) && (firstfocus)) {
                    txtNama.setText("");
                    firstfocus=false;
                }
            }
        });

        txtNama.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                // Empties the address only while input_nama is empty, that is, when no name came
                // in. Editing an existing record and clearing its name leaves the address as it
                // was.
                if ((input_nama.isEmpty()) && (txtNama.getText().toString().trim().isEmpty())) txtAlamat.setText("");
            }
        });
        txtNama.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View v, int position, long id) {
                // Get row data
                HashMap<String, String> colItem = (HashMap<String, String>) parent.getItemAtPosition(position);
                // The clicked item is a map built in PopulateAutoCompleteNama, so one pick fills
                // all three fields from the same tbpelanggan row. Because the name is then
                // non-empty, the watcher above leaves the address alone.
                txtNama.setText(colItem.get("Nama"));
                txtAlamat.setText(colItem.get("Alamat"));
                txtTelepon.setText(colItem.get("Telepon"));
                // Moves the cursor to the end of the chosen name.
                txtNama.setSelection(txtNama.getText().length());
            }
        });
        txtAlamat.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View v, int position, long id) {
                // Get row data
                HashMap<String, String> colItem = (HashMap<String, String>) parent.getItemAtPosition(position);
                // Address rows carry only the "Alamat" key, so only this field changes.
                txtAlamat.setText(colItem.get("Alamat"));
                txtAlamat.setSelection(txtAlamat.getText().length());
            }
        });
        txtAlamat.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // The adapter is rebuilt each time the field gains focus, so suggestions
                    // reflect tbjual at that moment.
                    PopulateAutoCompleteAlamat("");
                }
            }
        });
        txtTelepon.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String value = s.toString();
                // The WhatsApp icon shows only when the text has no comma: "0812" shows it, while
                // "0812,0813" hides it.
                if (value.contains(",")) imgWA.setVisibility(View.GONE);
                else imgWA.setVisibility(View.VISIBLE);
            }
            @Override
            public void afterTextChanged(Editable s) {}
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        });

        txtTelepon.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // Moving focus to mainLayout and hiding the keyboard ends editing. Returning
                    // false still lets the default Done handling run.
                    findViewById(R.id.mainLayout).requestFocus();
                    Utils.hideSoftKeyboard(InputPelanggan.this);
                }
                return false;
            }
        });

        imgWA.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String wanum=txtTelepon.getText().toString();
                // An empty number stops with a toast; otherwise the raw text, untrimmed, goes to
                // Utils.openWhatsApp.
                if (wanum.isEmpty()) {
                    Toast.makeText(InputPelanggan.this, getResources().getString(R.string.belumdiisi_telepon), Toast.LENGTH_LONG).show();
                    return;
                }
                String welcomemsg="Test";
                Utils.openWhatsApp(InputPelanggan.this, wanum, welcomemsg);
            }
        });

        // Jika nama diset CASH maka autoset nama langsung highlight;
        if (input_nama.equals(GlobalVars.CASH)) {
            // Focus plus a selection from 0 to the full length means the first keystroke replaces
            // the whole name.
            txtNama.requestFocus();
            txtNama.setSelection(0, txtNama.getText().length());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.inputpelanggan, menu);
        MenuItem mnuKontak=menu.findItem(R.id.mnuKontak);
        // The contact item is hidden for the two daftar actions and shown for every other action.
        if ((action.equals(GlobalVars.ACTION_DAFTARPELANGGAN_BARU)) || (action.equals(GlobalVars.ACTION_DAFTARPELANGGAN_UBAH))) {
            mnuKontak.setVisible(false);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                finish();
                return true;
            case R.id.mnuKontak:
                // If permission is already granted the picker opens at once. Otherwise the dialog
                // is shown, and onRequestPermissionsResult opens the picker after a grant.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) goPilihKontak();
                else requestPermission();
                return true;
            case R.id.mnuOK :
                // Values are trimmed before the check, so a name of only spaces, such as "   ",
                // becomes "" and fails it. The activity stays open and focus returns to the name
                // field.
                input_nama=txtNama.getText().toString().trim();
                input_alamat=txtAlamat.getText().toString().trim();
                input_telepon=txtTelepon.getText().toString().trim();
                if (input_nama.isEmpty()) {
                    Toast.makeText(this, getResources().getString(R.string.belumdiisi_namapelanggan), Toast.LENGTH_LONG).show();
                    txtNama.requestFocus();
                    return false;
                }
                // For a new entry the prev_* extras are sent empty. Utils.SimpanPelanggan receives
                // the same intent before InputNota is started with it.
                if (action.equals(GlobalVars.ACTION_PELANGGANBARU)) {
                    Intent returnIntent = new Intent(this, InputNota.class);
                    returnIntent.setAction(GlobalVars.ACTION_PELANGGANBARU_KE_NOTABARU);
                    returnIntent.putExtra("input_nama", input_nama);
                    returnIntent.putExtra("input_alamat", input_alamat);
                    returnIntent.putExtra("input_telepon", input_telepon);
                    returnIntent.putExtra("prev_nama", "");
                    returnIntent.putExtra("prev_alamat", "");
                    returnIntent.putExtra("prev_telepon", "");
                    Utils.SimpanPelanggan(returnIntent, this, Utils.SIMPANPELANGGAN_TIPE_INPUTNOTA, true);
                    startActivity(returnIntent);
                }
                else if (action.equals(GlobalVars.ACTION_UBAHPELANGGAN)) {
                    // For an edit, the caller gets both the old and the new values through
                    // setResult.
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("input_nama", input_nama);
                    returnIntent.putExtra("input_alamat", input_alamat);
                    returnIntent.putExtra("input_telepon", input_telepon);
                    returnIntent.putExtra("prev_nama", prev_nama);
                    returnIntent.putExtra("prev_alamat", prev_alamat);
                    returnIntent.putExtra("prev_telepon", prev_telepon);
                    Log.e("InputPelanggan", prev_nama + "---" + prev_alamat + " ---> " + input_nama + "---" + input_alamat);
                    Utils.SimpanPelanggan(returnIntent, this, Utils.SIMPANPELANGGAN_TIPE_INPUTNOTA, true);
                    setResult(RESULT_OK, returnIntent);
                }
                else if (action.equals(GlobalVars.ACTION_DAFTARPELANGGAN_BARU)) {
                    goDaftarPelangganOK();
                }
                else if (action.equals(GlobalVars.ACTION_DAFTARPELANGGAN_UBAH)) {
                    goDaftarPelangganOK();
                }
                // Every path that passes the Nama check closes here. An action outside the four
                // handled ones closes without setting a result or starting anything.
                finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick returns early and leaves whatever was typed untouched.
        if (resultCode == RESULT_CANCELED) {
            return;
        }
        if ((requestCode == PILIHKONTAK) && (resultCode == RESULT_OK )) {
            // A successful pick replaces all three values and their views with the contact's data.
            input_nama=data.getStringExtra("input_nama");
            input_alamat=data.getStringExtra("input_alamat");
            input_telepon=data.getStringExtra("input_telepon");
            txtNama.setText(input_nama);
            txtAlamat.setText(input_alamat);
            txtTelepon.setText(input_telepon);
        }
    }

    private void goDaftarPelangganOK() {
            // Reads input_*, so it must run after the mnuOK branch has copied the views into those
            // fields.
            Intent returnIntent = new Intent();
            returnIntent.putExtra("prev_nama", prev_nama);
            returnIntent.putExtra("prev_alamat", prev_alamat);
            returnIntent.putExtra("prev_telepon", prev_telepon);
            returnIntent.putExtra("input_nama", input_nama);
            returnIntent.putExtra("input_alamat", input_alamat);
            returnIntent.putExtra("input_telepon", input_telepon);
            // The original action is copied onto the result intent, so the caller gets it together
            // with the old and new values.
            returnIntent.setAction(action);

            setResult(RESULT_OK, returnIntent);
            finish();
    }

    /*=================================================
     * MEMBUAT AUTOCOMPLETE DROPDOWN NAMA SESUAI isi database
     *=================================================*/
    private void PopulateAutoCompleteNama() {
        // One map per tbpelanggan row. Its keys match the key array given to FilterAdapter, which
        // pairs them by position with views: Nama with lblNama, Inisial with lblInisial, and so
        // on.
        ArrayList<HashMap<String, String>> items = new ArrayList<HashMap<String, String>>();
        // Connect to existing DB
        DBHelper dbhelper = new DBHelper(this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
        SQLiteDatabase db = dbhelper.getWritableDatabase();
        // Sorting by Nama, then Alamat, then Telepon keeps rows with the same name next to each
        // other in the dropdown.
        String SQL = "SELECT * FROM tbpelanggan ORDER BY Nama ASC, Alamat ASC, Telepon ASC";
        Cursor cursor = db.rawQuery(SQL, null);
        // With an empty table the list stays empty and the field offers no suggestions.
        if (cursor != null && cursor.moveToFirst()) {
            do {
                String nama = cursor.getString(cursor.getColumnIndexOrThrow("Nama"));
                // Inisial comes from Utils.getInisial applied to the name and fills the lblInisial
                // view.
                String inisial = Utils.getInisial(nama);
                String alamat = cursor.getString(cursor.getColumnIndexOrThrow("Alamat"));
                String telepon = cursor.getString(cursor.getColumnIndexOrThrow("Telepon"));

                HashMap<String, String> item = new HashMap<String, String>();
                item.put("Nama", nama);
                item.put("Inisial",inisial);
                item.put("Alamat",alamat);
                item.put("Telepon",telepon);

                items.add(item);
            } while (cursor.moveToNext());
        }
        // All rows are copied into maps first, so the adapter does not depend on the cursor or the
        // database after they close.
        cursor.close();
        dbhelper.close();
        // Init Adapter: FilterAdapter(Context,arraylist<map>,layout id, string[] keys, int[] views);
        FilterAdapter adapter = new FilterAdapter(this, items, R.layout.dropdown_pelanggan, new String[]{"Nama","Inisial","Alamat","Telepon"}, new int[]{R.id.lblNama,R.id.lblInisial,R.id.lblAlamat,R.id.lblTelepon});
        // GlobalVars.autocompletethreshold sets how many characters must be typed before the
        // dropdown appears.
        txtNama.setThreshold(GlobalVars.autocompletethreshold);
        txtNama.setAdapter(adapter);
    }

    /*=================================================
     * MEMBUAT AUTOCOMPLETE DROPDOWN ALAMAT SESUAI isi database
     *=================================================*/
    private void PopulateAutoCompleteAlamat(String filter_nama) {
        ArrayList<HashMap<String, String>> items = new ArrayList<HashMap<String, String>>();
        // Connect to existing DB
        String filter="";
        // The WHERE clause is added only for a non-empty name, and that name goes through
        // Utils.valid before being joined in. Both calls in this activity pass "", so the whole of
        // tbjual is read.
        if (!filter_nama.isEmpty()) filter = " WHERE Nama='"+Utils.valid(filter_nama)+"' ";
        DBHelper dbhelper = new DBHelper(this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
        SQLiteDatabase db = dbhelper.getWritableDatabase();
        // GROUP BY Alamat gives one row per distinct address, sorted in ascending order.
        String SQL = "SELECT Alamat FROM tbjual "+filter+" GROUP BY Alamat ORDER BY Alamat ASC";
        Cursor cursor = db.rawQuery(SQL, null);
        if (cursor != null && cursor.moveToFirst()) {
            do {
                String alamat = cursor.getString(cursor.getColumnIndexOrThrow("Alamat"));
                HashMap<String, String> item = new HashMap<String, String>();
                item.put("Alamat",alamat);
                items.add(item);
            } while (cursor.moveToNext());
        }
        cursor.close();
        dbhelper.close();
        // Init Adapter: FilterAdapter(Context,arraylist<map>,layout id, string[] keys, int[] views);
        FilterAdapter adapter = new FilterAdapter(this, items, R.layout.dropdown_simple, new String[]{"Alamat"}, new int[]{R.id.lblItem});
        txtAlamat.setThreshold(GlobalVars.autocompletethreshold);
        txtAlamat.setAdapter(adapter);
    }

    private void goPilihKontak() {
            Intent i = new Intent(InputPelanggan.this, PilihKontak.class);
            // The picked contact comes back through onActivityResult under PILIHKONTAK.
            startActivityForResult(i, PILIHKONTAK);
    }

    private void requestPermission() {
        // The answer arrives in onRequestPermissionsResult under REQUEST_READ_CONTACTS.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS}, REQUEST_READ_CONTACTS);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_READ_CONTACTS:
                // Only one permission is requested, so only the first result is checked. A denial
                // does nothing, and the menu item can be used again to ask.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    goPilihKontak();
                }
                break;
        }
    }
}

/*
 * Lets the user add or edit a branch record (code, shop name, address, phone and footer note) and
 * saves it to a cloud server. onCreate copies the launching Intent's extras into both the prev*
 * and the input* fields, and for a "BARU" action it pre-fills defaults from the local tbsetting
 * table. Pressing OK compares the trimmed form values with the prev* values. If nothing changed
 * the screen just closes; otherwise a background task sends the values over HTTP and, on an "OK:"
 * reply, hands them back to the caller through setResult. Along the way it updates the shared
 * static fields MainActivity.strKodeCabang and Cloud_InputUser.prevKodeCabang.
 */
package com.dorvaza.enota;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.dorvaza.enota.mod.CoroutinesAsyncTask;
import com.dorvaza.enota.mod.DBHelper;
import com.dorvaza.enota.mod.GlobalVars;
import com.dorvaza.enota.mod.HTTPConn;
import com.dorvaza.enota.mod.Utils;

import java.util.HashMap;

public class Cloud_InputCabang extends AppCompatActivity {
    /**
     * Column names read from the first tbsetting row when a new branch is being created.
     */
    String FIELD_NAMATOKO = "NamaToko";
    String FIELD_ALAMAT = "Alamat";
    String FIELD_TELEPON = "Telepon";
    String FIELD_CATATANKAKI = "CatatanKaki";

    EditText txtKodeCabang;
    EditText txtNamaToko;
    EditText txtAlamat;
    EditText txtTelepon;
    EditText txtCatatanKaki;
    ProgressBar progressBar1;
    MenuItem mnuOK;

    /**
     * Intent action: "BARU" selects the add title and the tbsetting defaults, and any other value
     * is treated as an edit. It is also sent to the server as "Aksi".
     */
    String action;

    /**
     * Values received at launch, kept unchanged so OK can detect edits; prevKodeCabang is also
     * sent as PrevKodeCabang.
     */
    String prevKodeCabang = "";
    String prevNamaToko = "";
    String prevAlamat = "";
    String prevTelepon = "";
    String prevCatatanKaki = "";

    String inputKodeCabang = "";
    String inputNamaToko = "";
    String inputAlamat = "";
    String inputTelepon = "";
    String inputCatatanKaki = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowCustomEnabled(true);

        setContentView(R.layout.activity_cloud_inputcabang);
        txtKodeCabang = findViewById(R.id.txtKodeCabang);
        txtNamaToko = findViewById(R.id.txtNamaToko);
        txtAlamat = findViewById(R.id.txtAlamat);
        txtTelepon = findViewById(R.id.txtTelepon);
        txtCatatanKaki = findViewById(R.id.txtCatatanKaki);
        progressBar1 = findViewById(R.id.progressBar1);
        progressBar1.setVisibility(View.GONE);

        Intent intent = getIntent();
        action = intent.getAction();
        if ( action.equals("BARU")) {
            actionBar.setTitle(getResources().getString(R.string.title_tambahcabang));
        }else{
            actionBar.setTitle(getResources().getString(R.string.title_ubahcabang));
        }

        // A missing extra gives null here; the trimmed input* values read on OK are never null, so
        // such a field always compares as changed.
        prevKodeCabang = intent.getStringExtra("kodecabang");
        prevNamaToko = intent.getStringExtra("namatoko");
        prevAlamat = intent.getStringExtra("alamat");
        prevTelepon = intent.getStringExtra("telepon");
        prevCatatanKaki = intent.getStringExtra("catatankaki");

        inputKodeCabang = intent.getStringExtra("kodecabang");
        inputNamaToko = intent.getStringExtra("namatoko");
        inputAlamat = intent.getStringExtra("alamat");
        inputTelepon = intent.getStringExtra("telepon");
        inputCatatanKaki = intent.getStringExtra("catatankaki");

        // For a new branch only the first tbsetting row is used: name and footer are always
        // overwritten, while address and phone are taken only when MainActivity.strKodeCabang is
        // empty.
        if ( action.equals("BARU")) {
            final DBHelper dbHelper = new DBHelper(this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            Cursor c = db.rawQuery("SELECT * FROM tbsetting", null);
            if (c != null) {
                if (c.moveToFirst()) {
                    inputNamaToko = c.getString(c.getColumnIndexOrThrow(FIELD_NAMATOKO));
                    inputCatatanKaki = c.getString(c.getColumnIndexOrThrow(FIELD_CATATANKAKI));
                    if ( MainActivity.strKodeCabang.isEmpty() ) {
                        inputAlamat = c.getString(c.getColumnIndexOrThrow(FIELD_ALAMAT));
                        inputTelepon = c.getString(c.getColumnIndexOrThrow(FIELD_TELEPON));
                    }
                }
            }
        }
        // The fields show the Intent extras, replaced by any tbsetting defaults loaded above.
        txtKodeCabang.setText(inputKodeCabang);
        txtNamaToko.setText(inputNamaToko);
        txtAlamat.setText(inputAlamat);
        txtTelepon.setText(inputTelepon);
        txtCatatanKaki.setText(inputCatatanKaki);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.okonly, menu);
        // The OK item is kept so the save task can disable and re-enable it.
        mnuOK = menu.findItem(R.id.mnuOK);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                onBackPressed();
                finish();
                break;
            case R.id.mnuOK:
                // Because of trim, a code made only of spaces counts as blank; returning false
                // leaves the form open with focus on the code field.
                if (txtKodeCabang.getText().toString().trim().equals("")) {
                    Toast.makeText(Cloud_InputCabang.this, getResources().getString(R.string.belumdiisi_cabang), Toast.LENGTH_LONG).show();
                    txtKodeCabang.requestFocus();
                    return false;
                }

                inputKodeCabang = txtKodeCabang.getText().toString().trim();
                inputNamaToko = txtNamaToko.getText().toString().trim();
                inputAlamat = txtAlamat.getText().toString().trim();
                inputTelepon = txtTelepon.getText().toString().trim();
                inputCatatanKaki = txtCatatanKaki.getText().toString().trim();

                // All five values must match to skip saving. For example, changing only the phone
                // from "0812" to "0813" triggers a save. Prev values are not trimmed, so a prev
                // value with a trailing space also counts as changed.
                if ( inputKodeCabang.equals(prevKodeCabang) && inputNamaToko.equals(prevNamaToko) && inputAlamat.equals(prevAlamat)
                        && inputTelepon.equals(prevTelepon) && inputCatatanKaki.equals(prevCatatanKaki) ) {
                    finish();
                }else{
                    // if the branch code changes, keep the user form's branch code in sync
                    if ( !prevKodeCabang.isEmpty() ) {
                        // Only a user form holding the old code is updated, e.g. renaming "PST" to
                        // "UTM" moves it from "PST" to "UTM"; this happens before the server has
                        // confirmed the save.
                        if (Cloud_InputUser.prevKodeCabang.equals(prevKodeCabang)) {
                            Cloud_InputUser.prevKodeCabang = inputKodeCabang;
                        }
                    }

                    // The save runs asynchronously, and the screen stays open until the reply is
                    // handled.
                    new BACKGROUNDCLOUD_SimpanCabang().execute();
                }
                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    //////////////////////// SAVE TO CLOUD SERVER //////////////////////////////////////////////////
    class BACKGROUNDCLOUD_SimpanCabang extends CoroutinesAsyncTask<String,String,String> {
        /**
         * bOK and res are set in doInBackground and read in onPostExecute; the task passes its
         * outcome through these fields rather than its return value.
         */
        boolean bOK = false;
        String res;
        /**
         * Read once when the task is created, then sent as both Email and SavedEmail.
         */
        String savedEmail = Utils.BacaSetting(Cloud_InputCabang.this, "Email");

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // Disabling OK blocks a second submission while the request is running; onPostExecute
            // enables it again.
            mnuOK.setEnabled(false);
            progressBar1.setVisibility(View.VISIBLE);
        }

        @Override
        public String doInBackground(String... params) {
            HashMap<String, String> data = new HashMap<String, String>();
            // "Page" names the server operation, and the whole map is sent by HTTPConn.hitURL to
            // GlobalVars.urlCloud.
            data.put("Page", "SIMPANCABANG");
            data.put("Email", savedEmail);
            data.put("SavedEmail", savedEmail);
            data.put("NewKodeCabang", inputKodeCabang);
            data.put("PrevKodeCabang", prevKodeCabang);
            data.put("NamaToko", inputNamaToko);
            data.put("Alamat", inputAlamat);
            data.put("Telepon", inputTelepon);
            data.put("CatatanKaki", inputCatatanKaki);
            data.put("Aksi", action);
            HTTPConn httpPost_Json = new HTTPConn();
            res = httpPost_Json.hitURL(GlobalVars.urlCloud, data);

            Log.e("res",res);
            if ( !res.isEmpty() ) {
                if ( res.startsWith("OK:") ) {
                    bOK = true;
                    // The "OK:" prefix is dropped and the rest is split on "~~~@@@~~~". The sixth
                    // field (index 5) becomes the current branch code, e.g.
                    // "OK:a~~~@@@~~~b~~~@@@~~~c~~~@@@~~~d~~~@@@~~~e~~~@@@~~~X" gives "X".
                    String strData = res.substring(3);
                    String arr[] = strData.split("~~~@@@~~~");

                    MainActivity.strKodeCabang = arr[5];
                }
            }
            return null;
        }

        @Override
        public void onPostExecute(String strFromDoInBg) {
            // On success the trimmed values go back to the caller with RESULT_OK and the screen
            // closes.
            if  (bOK) {
                Intent intent = new Intent();
                intent.putExtra("kodecabang", inputKodeCabang);
                intent.putExtra("namatoko", inputNamaToko);
                intent.putExtra("alamat", inputAlamat);
                intent.putExtra("telepon", inputTelepon);
                intent.putExtra("catatankaki", inputCatatanKaki);
                setResult(RESULT_OK, intent);
                finish();
            }else{
                // Only these three error codes show a message. Any other reply, including an empty
                // one, shows nothing and leaves the form open for a retry.
                if ( res.equals("ERR_SAVE") ) {
                    Toast.makeText(Cloud_InputCabang.this, getResources().getString(R.string.web_simpangagal), Toast.LENGTH_LONG).show();
                }else if ( res.equals("ERR_DUPLICATE") ) {
                    Toast.makeText(Cloud_InputCabang.this, getResources().getString(R.string.web_cabangsudahada), Toast.LENGTH_LONG).show();
                }else if ( res.equals("ERR_EMAILNOTREGISTERED") ) {
                    Toast.makeText(Cloud_InputCabang.this, getResources().getString(R.string.web_emailtakada), Toast.LENGTH_LONG).show();
                }
            }
            // Restores the controls after a failure so the user can edit and press OK again.
            mnuOK.setEnabled(true);
            progressBar1.setVisibility(View.GONE);
        }
    }
}

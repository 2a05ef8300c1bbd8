/*
 * Provides a form for adding or editing a cloud user: the user's name, an optional branch code, a
 * cashier account, an owner flag and seven access-right checkboxes. onCreate fills the form from
 * the launching Intent's extras. onResume rebuilds both spinners: the branch list comes from a
 * "<sep>"-joined string, and the cashier accounts come from the local tbrekeningtoko table.
 * Pressing OK copies the form into the input fields and closes at once if nothing differs from the
 * prev fields. Otherwise it starts a background task that posts both sets of values to
 * GlobalVars.urlCloud and, on a reply starting with "OK:", returns the new values to the caller
 * through setResult.
 */
package com.dorvaza.enota;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.dorvaza.enota.mod.CoroutinesAsyncTask;
import com.dorvaza.enota.mod.DBHelper;
import com.dorvaza.enota.mod.GlobalVars;
import com.dorvaza.enota.mod.HTTPConn;
import com.dorvaza.enota.mod.Utils;

import java.util.HashMap;

public class Cloud_InputUser extends AppCompatActivity {

    EditText txtUsername;
    Spinner cmbKodeCabang, cmbRekeningKasir;
    Button btnKodeCabang;
    CheckBox chkPemilikUsaha,
            chkHakAkses_EditItem, chkHakAkses_Penjualan, chkHakAkses_UbahHargaJual, chkHakAkses_PilihHargaJual,
            chkHakAkses_Pembelian, chkHakAkses_Biaya, chkHakAkses_Transfer;
    TextView lblPesan;
    ProgressBar progressBar1;
    MenuItem mnuOK;

    /**
     * Holds the Intent action. "BARU" picks the add title and any other value picks the edit
     * title; the action is also sent unchanged to the server as "Aksi".
     */
    String action;
    /**
     * Set only when OK is pressed, on the UI thread, before the background task starts. They are
     * compared with the prev fields and then read by doInBackground and onPostExecute.
     */
    String inputUsername = "", inputKodeCabang = "", inputRekeningKasir = "",
            inputPemilikUsaha = "", inputHakAkses = "";
    /**
     * Being public static, this value belongs to the class rather than to one form instance; it is
     * reassigned from the "kodecabang" extra on every onCreate.
     */
    public static String prevKodeCabang;
    /**
     * strKodeCabang holds branch codes joined by "<sep>". It starts from the Intent extra and
     * onResume may replace it with MainActivity.strKodeCabang.
     */
    String prevUsername, prevRekeningKasir, prevPemilikUsaha, prevHakAkses, strKodeCabang = "";
    /**
     * Index 0 is always the prompt string, so a selected position of 0 means no branch was chosen.
     */
    String[] arrKodeCabang;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();
        // The up arrow arrives in onOptionsItemSelected as android.R.id.home.
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowCustomEnabled(true);

        setContentView(R.layout.activity_cloud_inputuser);

        txtUsername = findViewById(R.id.txtUsername);
        cmbKodeCabang = findViewById(R.id.cmbKodeCabang);
        cmbRekeningKasir = findViewById(R.id.cmbRekeningKasir);
        btnKodeCabang = findViewById(R.id.btnKodeCabang);
        chkPemilikUsaha = findViewById(R.id.chkPemilikUsaha);
        chkHakAkses_EditItem = findViewById(R.id.chkHakAkses_EditItem);
        chkHakAkses_Penjualan = findViewById(R.id.chkHakAkses_Penjualan);
        chkHakAkses_UbahHargaJual = findViewById(R.id.chkHakAkses_UbahHargaJual);
        chkHakAkses_PilihHargaJual = findViewById(R.id.chkHakAkses_PilihHargaJual);
        chkHakAkses_Pembelian = findViewById(R.id.chkHakAkses_Pembelian);
        chkHakAkses_Biaya = findViewById(R.id.chkHakAkses_Biaya);
        chkHakAkses_Transfer = findViewById(R.id.chkHakAkses_Transfer);
        lblPesan = findViewById(R.id.lblPesan);
        progressBar1 = findViewById(R.id.progressBar1);
        progressBar1.setVisibility(View.GONE);

        // With the branch feature off, the branch controls are hidden and a save always sends an
        // empty NewKodeCabang.
        if (GlobalVars.SETTINGLAIN_FITURBRANCH) {
            cmbKodeCabang.setVisibility(View.VISIBLE);
            btnKodeCabang.setVisibility(View.VISIBLE);
            lblPesan.setText(getResources().getString(R.string.cloud_username_pesan));
        }else {
            cmbKodeCabang.setVisibility(View.GONE);
            btnKodeCabang.setVisibility(View.GONE);
            lblPesan.setText(getResources().getString(R.string.cloud_username_pesan_tanpacabang));
        }

        Intent myIntent = getIntent();
        action = myIntent.getAction();
        // The launching Intent must carry an action, because it is dereferenced here.
        if (action.equals("BARU")) {
            actionBar.setTitle(getResources().getString(R.string.title_tambahuser));
        }else {
            actionBar.setTitle(getResources().getString(R.string.title_ubahuser));
        }

        // prevPemilikUsaha and prevHakAkses are dereferenced just below, and prevUsername later in
        // onPostExecute, so the caller must supply these extras.
        prevUsername = myIntent.getStringExtra("username");
        prevKodeCabang = myIntent.getStringExtra("kodecabang");
        prevRekeningKasir = myIntent.getStringExtra("rekeningkasir");
        prevPemilikUsaha = myIntent.getStringExtra("pemilikusaha");
        prevHakAkses = myIntent.getStringExtra("hakakses");
        strKodeCabang = myIntent.getStringExtra("strKodeCabang"); // mungkin null

        txtUsername.setText(prevUsername);
        // Only the exact string "1" marks the user as owner; any other value leaves the box
        // unchecked.
        if (prevPemilikUsaha.equals("1")) {
            chkPemilikUsaha.setChecked(true);
        }else {
            chkPemilikUsaha.setChecked(false);
        }
        // Each right is found by a substring test for its constant, which matches the way
        // onOptionsItemSelected builds the string by appending those constants.
        if (prevHakAkses.contains(GlobalVars.HAKAKSES_EDITITEM)) {
            chkHakAkses_EditItem.setChecked(true);
        }else {
            chkHakAkses_EditItem.setChecked(false);
        }
        if (prevHakAkses.contains(GlobalVars.HAKAKSES_PENJUALAN)) {
            chkHakAkses_Penjualan.setChecked(true);
        }else {
            chkHakAkses_Penjualan.setChecked(false);
        }
        if (prevHakAkses.contains(GlobalVars.HAKAKSES_UBAHHARGAJUAL)) {
            chkHakAkses_UbahHargaJual.setChecked(true);
        }else {
            chkHakAkses_UbahHargaJual.setChecked(false);
        }
        if (prevHakAkses.contains(GlobalVars.HAKAKSES_PILIHHARGAJUAL)) {
            chkHakAkses_PilihHargaJual.setChecked(true);
        }else {
            chkHakAkses_PilihHargaJual.setChecked(false);
        }
        if (prevHakAkses.contains(GlobalVars.HAKAKSES_PEMBELIAN)) {
            chkHakAkses_Pembelian.setChecked(true);
        }else {
            chkHakAkses_Pembelian.setChecked(false);
        }
        if (prevHakAkses.contains(GlobalVars.HAKAKSES_BIAYA)) {
            chkHakAkses_Biaya.setChecked(true);
        }else {
            chkHakAkses_Biaya.setChecked(false);
        }
        if (prevHakAkses.contains(GlobalVars.HAKAKSES_TRANSFER)) {
            chkHakAkses_Transfer.setChecked(true);
        }else {
            chkHakAkses_Transfer.setChecked(false);
        }

        // The listener is attached after the initial setChecked calls, so loading an owner does
        // not fire it. Checking the box ticks all seven rights, and unchecking leaves them as they
        // are.
        chkPemilikUsaha.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    chkHakAkses_EditItem.setChecked(true);
                    chkHakAkses_Penjualan.setChecked(true);
                    chkHakAkses_UbahHargaJual.setChecked(true);
                    chkHakAkses_PilihHargaJual.setChecked(true);
                    chkHakAkses_Pembelian.setChecked(true);
                    chkHakAkses_Biaya.setChecked(true);
                    chkHakAkses_Transfer.setChecked(true);
                }
            }
        });

        // Opens the branch list with startActivity, so no result comes back. On return, onResume
        // re-reads MainActivity.strKodeCabang.
        btnKodeCabang.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent myIntent = new Intent(Cloud_InputUser.this, Cloud_DaftarCabang.class);
                startActivity(myIntent);
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();

        // An empty MainActivity value keeps the list passed in the Intent; a non-empty, different
        // value replaces it.
        if (!MainActivity.strKodeCabang.isEmpty()) {
            if (!MainActivity.strKodeCabang.equals(strKodeCabang)) {
                strKodeCabang = MainActivity.strKodeCabang;
            }
        }

        // Example: prompt P with strKodeCabang "A<sep>B" gives ["P","A","B"], and a prevKodeCabang
        // of "B" selects index 2. With no match, the adapter's default selection of 0 stays.
        String strKodeCabangLg = getResources().getString(R.string.pilih_kodecabang) + "<sep>" + strKodeCabang;
        arrKodeCabang = strKodeCabangLg.split("<sep>");
        ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, arrKodeCabang);
        cmbKodeCabang.setAdapter(adapter1);
        for (int i=0; i<arrKodeCabang.length; i++) {
            if (arrKodeCabang[i].equals(prevKodeCabang)) {
                cmbKodeCabang.setSelection(i);
                break;
            }
        }

        // Runs on every resume, so the account list is queried again each time the form comes back
        // to the front.
        PopulateAutoCompleteRekeningKasir();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.okonly, menu);
        // Kept in a field so that the background task can disable OK while a save is running.
        mnuOK = menu.findItem(R.id.mnuOK);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Going up behaves like back, and the form is closed without saving.
                onBackPressed();
                finish(); // activity ini finish dan kembali ke activity sebelumnya
                return true;
            case R.id.mnuOK:
                // A blank or whitespace-only name shows a toast, focuses the field and stops;
                // nothing is saved.
                if (txtUsername.getText().toString().trim().equals("")) {
                    Toast.makeText(this, getResources().getString(R.string.belumdiisi_username), Toast.LENGTH_LONG).show();
                    txtUsername.requestFocus();
                    return false;
                }

                inputUsername = txtUsername.getText().toString().trim();
                inputPemilikUsaha = chkPemilikUsaha.isChecked() ? "1" : "0";
                inputKodeCabang = "";
                if (GlobalVars.SETTINGLAIN_FITURBRANCH) {
                    try {
                        // Position 0 is the prompt and maps to "". Any exception is swallowed and
                        // leaves the code as "".
                        if (cmbKodeCabang.getSelectedItemPosition() != 0) {
                            inputKodeCabang = cmbKodeCabang.getSelectedItem().toString();
                        }
                    }catch (Exception ex) {}
                }
                inputRekeningKasir = "";
                try {
                    // The same rule as for the branch: the prompt at position 0, or any failure,
                    // gives an empty cashier account.
                    if (cmbRekeningKasir.getSelectedItemPosition() != 0) {
                        inputRekeningKasir = cmbRekeningKasir.getSelectedItem().toString();
                    }
                }catch (Exception ex) {}

                // The string always starts with "|1|", followed by the constants of the checked
                // boxes in a fixed order; with none checked it is just "|1|". The fixed order
                // makes the same boxes always give the same string, which the unchanged check
                // below depends on.
                StringBuilder sbHakAkses = new StringBuilder();
                sbHakAkses.append("|1|");
                if (chkHakAkses_EditItem.isChecked()) sbHakAkses.append(GlobalVars.HAKAKSES_EDITITEM);
                if (chkHakAkses_Penjualan.isChecked()) sbHakAkses.append(GlobalVars.HAKAKSES_PENJUALAN);
                if (chkHakAkses_UbahHargaJual.isChecked()) sbHakAkses.append(GlobalVars.HAKAKSES_UBAHHARGAJUAL);
                if (chkHakAkses_PilihHargaJual.isChecked()) sbHakAkses.append(GlobalVars.HAKAKSES_PILIHHARGAJUAL);
                if (chkHakAkses_Pembelian.isChecked()) sbHakAkses.append(GlobalVars.HAKAKSES_PEMBELIAN);
                if (chkHakAkses_Biaya.isChecked()) sbHakAkses.append(GlobalVars.HAKAKSES_BIAYA);
                if (chkHakAkses_Transfer.isChecked()) sbHakAkses.append(GlobalVars.HAKAKSES_TRANSFER);
                inputHakAkses = sbHakAkses.toString();

                // Jangan ada input yang berubah, baru klik OK ---> langsung keluar form
                if (inputUsername.equals(prevUsername) &&
                        inputKodeCabang.equals(prevKodeCabang) &&
                        inputRekeningKasir.equals(prevRekeningKasir) &&
                        inputPemilikUsaha.equals(prevPemilikUsaha) &&
                        inputHakAkses.equals(prevHakAkses))
                {
                    finish();
                    return true;
                }

                // Each press creates a new task; onPreExecute disables OK until onPostExecute
                // enables it again.
                new BACKGROUNDCLOUD_SimpanUser().execute();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds the prompt followed by every NamaRek in ascending order, joined by "<sep>" and then
     * split back into spinner items. It then selects prevRekeningKasir, or the prompt when there
     * is no match.
     */
    private void PopulateAutoCompleteRekeningKasir() {
        StringBuilder sbCmbItem = new StringBuilder();
        sbCmbItem.append(getResources().getString(R.string.pilih_rekeningkasir));

        DBHelper dbHelper = new DBHelper(this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        String strSelect = "Select NamaRek from tbrekeningtoko order by NamaRek ASC ";
        Cursor cursor = db.rawQuery(strSelect, null);
        // An empty table leaves only the prompt, so the only possible choice is an empty account.
        if (cursor!=null && cursor.moveToFirst()) {
            do {
                String NamaRek = cursor.getString(cursor.getColumnIndexOrThrow("NamaRek"));
                sbCmbItem.append("<sep>").append(NamaRek);
            } while(cursor.moveToNext());
        }
        // The cursor and helper are closed before the adapter is built, since only the collected
        // strings are needed after this point.
        cursor.close();
        dbHelper.close();

        Log.e("Cloud_InputUser","~~~" +sbCmbItem.toString()+ "~~~");
        String[] strCmbItem = sbCmbItem.toString().split("<sep>");
        ArrayAdapter<String> adapter= new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, strCmbItem);

        this.cmbRekeningKasir.setAdapter(adapter);
        // Resets to the prompt first, so that a selection from an earlier resume does not remain
        // when prevRekeningKasir is not found.
        cmbRekeningKasir.setSelection(0);
        for (int i=0; i<strCmbItem.length; i++) {
            if (strCmbItem[i].equals(prevRekeningKasir)) {
                cmbRekeningKasir.setSelection(i);
                break;
            }
        }
    }

    /**
     * An inner class, so it reads and writes the activity's input and prev fields directly and
     * calls the activity's setResult and finish.
     */
    class BACKGROUNDCLOUD_SimpanUser extends CoroutinesAsyncTask<String, String, String> {
        String savedPasswd;
        String savedEmail;
        String res;
        boolean bOK = false;

        /**
         * The stored Email and Passwd are read once, on the thread that constructs the task,
         * before execute is called.
         */
        public BACKGROUNDCLOUD_SimpanUser() {
            savedPasswd = Utils.BacaSetting(Cloud_InputUser.this, "Passwd");
            savedEmail = Utils.BacaSetting(Cloud_InputUser.this, "Email");
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            mnuOK.setEnabled(false);
            progressBar1.setVisibility(View.VISIBLE);
        }

        @Override
        public String doInBackground(String... args) {
            HashMap<String, String> data = new HashMap<String, String>();
            // "Page" names the server operation. The Prev values let the server find the existing
            // record, and Email and SavedEmail carry the same value.
            data.put("Page", "SIMPANUSER");

            data.put("Email", savedEmail);
            data.put("SavedPasswd", savedPasswd);
            data.put("SavedEmail", savedEmail);
            data.put("NewUsername", inputUsername);
            data.put("NewKodeCabang", inputKodeCabang);
            data.put("PrevUsername", prevUsername);
            data.put("PrevKodeCabang", prevKodeCabang);
            data.put("RekeningKasir", inputRekeningKasir);
            data.put("PemilikUsaha", inputPemilikUsaha);
            data.put("HakAkses", inputHakAkses);
            data.put("Aksi", action);

            // The password is replaced by "***" in this line.
            Log.e("Cloud_InputUser","CCCCCCCCCC: " + savedEmail + "---" + "***" + "---" + inputUsername + "---" + inputKodeCabang + "---" + prevUsername + "---" + prevKodeCabang + "---" + inputPemilikUsaha + "---" + inputHakAkses + "---" + action + " ### " + inputRekeningKasir + " ^^^");
            HTTPConn httpConn = new HTTPConn();
            res = httpConn.hitURL(GlobalVars.urlCloud, data);
            // Respons OK bisa memuat kredensial, jadi tidak ditulis ke log
            Log.e("res", res.startsWith("OK:") ? "OK:" : res);

            // Success requires a reply that starts with "OK:". An empty or any other reply leaves
            // bOK false for onPostExecute to handle.
            if (!res.isEmpty()) {
                if (res.startsWith("OK:")) bOK = true;
            }

            return null;
        }

        @Override
        public void onPostExecute(String feedback) {
            if (bOK) {
                // Applies when an existing user was renamed (prevUsername is non-empty). If that
                // user is the one stored on this device, the stored Username follows the new name.
                if (!prevUsername.equals(inputUsername) && !prevUsername.isEmpty()) {
                    // Merupakan username "ini saya" saat ini
                    if (GlobalVars.SETTING_USERNAME.equals(prevUsername)) {
                        Utils.SimpanSetting(Cloud_InputUser.this, "Username", inputUsername);
                    }
                }

                // Example: "OK:a~~~@@@~~~b~~~@@@~~~c~~~@@@~~~d~~~@@@~~~e" stores d as Email and e
                // as Passwd. A reply with fewer than five parts throws, the exception is ignored,
                // and both settings stay as they were.
                if (savedEmail.isEmpty()) {
                    // Simpan Dulu...
                    String strResponse = res.substring(3);
                    String[] parResponse = strResponse.split("~~~@@@~~~");
                    try {
                        Utils.SimpanSetting(Cloud_InputUser.this, "Email", parResponse[3]);
                        Utils.SimpanSetting(Cloud_InputUser.this, "Passwd", parResponse[4]);
                    } catch (Exception ex) {
                    }
                }

                // Uses the same keys as the extras read in onCreate, so the caller can hand the
                // result straight back to this form.
                Intent data = new Intent();
                data.putExtra("username", inputUsername);
                data.putExtra("kodecabang", inputKodeCabang);
                data.putExtra("rekeningkasir", inputRekeningKasir);
                data.putExtra("pemilikusaha", inputPemilikUsaha);
                data.putExtra("hakakses", inputHakAkses);

                setResult(Activity.RESULT_OK, data);
                finish();
            }else {
                // Codes other than these three produce no message. The form stays open with its
                // inputs so the user can retry.
                if (res.equals("ERR_SAVE")) {
                    Toast.makeText(Cloud_InputUser.this, getResources().getString(R.string.web_simpangagal), Toast.LENGTH_LONG).show();
                }else if (res.equals("ERR_DUPLICATE")) {
                    Toast.makeText(Cloud_InputUser.this, getResources().getString(R.string.web_usernamesudahada), Toast.LENGTH_LONG).show();
                }else if (res.equals("ERR_EMAILNOTREGISTERED")) {
                    Toast.makeText(Cloud_InputUser.this, getResources().getString(R.string.web_emailtakada), Toast.LENGTH_LONG).show();
                }
            }

            // Runs after both success and failure; on failure it makes OK usable again for another
            // try.
            mnuOK.setEnabled(true);
            progressBar1.setVisibility(View.GONE);
        }
    }
}

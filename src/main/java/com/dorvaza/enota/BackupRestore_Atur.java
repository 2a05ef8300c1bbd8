/*
 * Edits the auto-backup settings kept in table tbbackupsetting: an on/off switch, the Google Drive
 * account, up to three daily times each with its own checkbox, a day count and a confirmation
 * flag. bacaData fills the form from the table's first row when the screen is created. Nothing is
 * written back until the OK menu item calls simpanData, which updates the table and then copies
 * the same values into the static AutoBackup fields of MainActivity. The account field is filled
 * by a Google sign-in handled in onActivityResult, and a failed or cancelled sign-in clears the
 * account in the database at once.
 */
package com.dorvaza.enota;

import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.dorvaza.enota.gdrive.GDriveExec;
import com.dorvaza.enota.gdrive.GDriveHelper;
import com.dorvaza.enota.mod.DBHelper;
import com.dorvaza.enota.mod.GlobalVars;
import com.dorvaza.enota.mod.Utils;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import java.util.Calendar;

public class BackupRestore_Atur extends AppCompatActivity {

    /**
     * Maps to column bEnable and to MainActivity.AutoBackup_bEnable.
     */
    Switch switchEnableAutoBackup;

    /**
     * Must be the same instance that started sign-in, since onActivityResult hands the result back
     * to it.
     */
    GDriveExec gDriveExec;

    EditText txtAkunGoogleDrive; ImageView imgGantiAkun;
    /**
     * Each chkJam/txtJam pair is one daily backup time: the checkbox enables it and the text holds
     * it as HH:mm.
     */
    CheckBox chkJam1;
    EditText txtJam1;
    CheckBox chkJam2;
    EditText txtJam2;
    CheckBox chkJam3;
    EditText txtJam3;

    /**
     * The day count is stored in column SimpanHari; simpanData falls back to the current value
     * when this field is not a number.
     */
    EditText txtHari;
    CheckBox chkKonfirmasi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Utils.pemisahCurrency();
        Utils.BacaSettingUmum(this);

        // Action bar dengan tombol Up/Home
        final ActionBar actionBar;
        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowCustomEnabled(true);

        // Tampilkan Layout
        setContentView(R.layout.activity_backuprestore_atur);

        // Hubungkan Komponen Form dengan Objek Cpmponen
        switchEnableAutoBackup = (Switch) findViewById(R.id.switchEnableAutoBackup);
        txtAkunGoogleDrive = (EditText) findViewById(R.id.txtAkunGoogleDrive);
        imgGantiAkun = (ImageView) findViewById(R.id.imgGantiAkun);
        chkJam1 = (CheckBox) findViewById(R.id.chkJam1);
        chkJam2 = (CheckBox) findViewById(R.id.chkJam2);
        chkJam3 = (CheckBox) findViewById(R.id.chkJam3);
        txtJam1 = (EditText) findViewById(R.id.txtJam1);
        txtJam2 = (EditText) findViewById(R.id.txtJam2);
        txtJam3 = (EditText) findViewById(R.id.txtJam3);
        txtHari = (EditText) findViewById(R.id.txtHari);
        chkKonfirmasi = (CheckBox) findViewById(R.id.chkKonfirmasi);

        gDriveExec = new GDriveExec(this);

        //  Sunting / Tambah Event Listener setiap komponen
        txtAkunGoogleDrive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the account field starts sign-in only while no account is set; changing
                // an existing account goes through imgGantiAkun instead.
                if (txtAkunGoogleDrive.getText().toString().isEmpty()) {
                    gDriveExec.requestSignIn(false);
                }
            }
        });

        //Kode untuk ganti akun
        imgGantiAkun.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gDriveExec.requestSignIn(true);
            }
        });

        //Jam untuk Auto-Backup
        txtJam1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // All three time fields share goGantiWaktu, which writes the chosen time back into
                // the field passed in.
                goGantiWaktu(txtJam1);
            }
       });

        txtJam2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goGantiWaktu(txtJam2);
            }
        });

        txtJam3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goGantiWaktu(txtJam3);
            }
        });

        txtHari.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the Done action clears focus and hides the keyboard; simpanData reads the
                // typed value later.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    findViewById(R.id.mainLayout).requestFocus(); //hilangkan fokus, biar enter tdk nangkring terus di field ini
                    Utils.hideSoftKeyboard(BackupRestore_Atur.this);
                }
                // Returning false lets the default editor handling still run.
                return false;
            }
        });

        //Ambil info dari database
        bacaData();

    } //end oncreate


    //-----
    //-----  ACTION BAR
    //-----
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // This menu supplies mnuOK, which saves in onOptionsItemSelected.
        getMenuInflater().inflate(R.menu.okonly, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Up leaves without calling simpanData, so unsaved edits on the form are dropped.
        if (itemId == android.R.id.home) {
            onBackPressed();
            finish();
            return true;
        } else if (itemId == R.id.mnuOK) {
            // Saved before finish, so the static settings of MainActivity are already updated when
            // this screen closes.
            simpanData();
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    //untuk activity results
    //untuk menerima hasil dari kembalian actyvity lain yang sebelumnya dipanggil pakai metode startActivityForResult()
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == GDriveHelper.REQUEST_CODE_SIGN_IN) { // kode request sign-in Google
            Log.e("BACKUPRESTORE_ATUR", requestCode + " --- " + resultCode + " --- " + RESULT_OK);
            // On success only the form field is set; the account reaches the database later, when
            // OK calls simpanData.
            if (resultCode == RESULT_OK){
                gDriveExec.handleSignInIntent(data, new GDriveExec.InterfaceGDrive() {
                    @Override
                    public void onConnect(GoogleSignInAccount googleAccount, GDriveHelper mDriveHelper) {

                        txtAkunGoogleDrive.setText(googleAccount.getEmail());
                    }
                });
            }
            else{   // sign-in gagal/batal, kosongkan akun
                // Unlike a successful sign-in, a failed or cancelled one is written to the
                // database at once, without waiting for OK.
                txtAkunGoogleDrive.setText("");
                Utils.SimpanField(this, "tbbackupsetting", "AkunGoogleDrive",  "");
            }
        }
    }

    /**
     * Opens a 24-hour time picker preset to the field's current time and writes the chosen time
     * back as HH:mm.
     */
    private void goGantiWaktu(final EditText edt){
        final Calendar mcurrentTime = Calendar.getInstance();
        // Expects HH:mm text with two-digit parts: for "07:30", characters 0-2 give hour 7 and
        // characters 3-5 give minute 30; text that is shorter or not numeric throws here.
        int hour = Integer.valueOf(edt.getText().toString().substring(0,2));
        int minute = Integer.valueOf(edt.getText().toString().substring(3,5));

        TimePickerDialog mTimePicker;
        mTimePicker = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
                // Zero-padding keeps the HH:mm shape that the substring parsing above needs next
                // time; hour 7 and minute 5 become "07:05".
                edt.setText(String.format("%02d", selectedHour) + ":" + String.format("%02d", selectedMinute)); //tampilkan dengan format HH:mm
            }
        }, hour, minute, true);//Yes 24 hour time
        mTimePicker.setTitle("Select Time");
        mTimePicker.show();
    }


    /**
     * Fills the form from the first row of tbbackupsetting; if the table has no rows, the form
     * keeps its layout defaults.
     */
    private void bacaData(){
        DBHelper db = new DBHelper(this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
        SQLiteDatabase database = db.getWritableDatabase();
        Cursor res = database.rawQuery("SELECT * FROM tbbackupsetting" , null);

        if (res != null && res.moveToFirst()) {
            // Flags are stored as integers, so only the value 1 counts as checked.
            switchEnableAutoBackup.setChecked(res.getInt(res.getColumnIndexOrThrow("bEnable"))==1);
            txtAkunGoogleDrive.setText(res.getString(res.getColumnIndexOrThrow("AkunGoogleDrive")));
            chkJam1.setChecked(res.getInt(res.getColumnIndexOrThrow("bJam1")) == 1);
            txtJam1.setText(res.getString(res.getColumnIndexOrThrow("Jam1")));
            chkJam2.setChecked(res.getInt(res.getColumnIndexOrThrow("bJam2")) == 1);
            txtJam2.setText(res.getString(res.getColumnIndexOrThrow("Jam2")));
            chkJam3.setChecked(res.getInt(res.getColumnIndexOrThrow("bJam3")) == 1);
            txtJam3.setText(res.getString(res.getColumnIndexOrThrow("Jam3")));
            txtHari.setText(res.getString(res.getColumnIndexOrThrow("SimpanHari")));
            chkKonfirmasi.setChecked(res.getInt(res.getColumnIndexOrThrow("bKonfirmasi")) == 1);
        }
        res.close();
        db.close();
    }

    /**
     * Writes the form to tbbackupsetting and mirrors it into the static AutoBackup fields of
     * MainActivity, which take effect without the table being read again.
     */
    private void simpanData(){
        DBHelper db = new DBHelper(this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
        SQLiteDatabase database = db.getWritableDatabase();
        ContentValues values = new ContentValues();

        // bEnable is put explicitly as 1 or 0, while the other flags are put as Boolean values.
        values.put("bEnable", switchEnableAutoBackup.isChecked() ? 1 : 0);
        values.put("AkunGoogleDrive", txtAkunGoogleDrive.getText().toString());
        values.put("bJam1", chkJam1.isChecked());
        values.put("Jam1", txtJam1.getText().toString());
        values.put("bJam2", chkJam2.isChecked());
        values.put("Jam2", txtJam2.getText().toString());
        values.put("bJam3", chkJam3.isChecked());
        values.put("Jam3", txtJam3.getText().toString());
        String hari = txtHari.getText().toString();
        try {
            // Parsed only as a check; the parsed number is discarded and the original string is
            // what gets stored.
            Integer.valueOf(hari);
        } catch (NumberFormatException e) {
            // Keep the current day count when the field is empty or not a number.
            hari = String.valueOf(MainActivity.AutoBackup_SimpanHari);
        }
        values.put("SimpanHari", hari);
        values.put("bKonfirmasi", chkKonfirmasi.isChecked());
        values.put("SettingLain", "");

        // An empty where clause makes the update apply to every row of the table; if the table has
        // no rows, nothing is written.
        database.update("tbbackupsetting", values, "", null);
        db.close();

        // Perbarui setting auto-backup yang dipakai MainActivity
        MainActivity.AutoBackup_bEnable = switchEnableAutoBackup.isChecked();
        MainActivity.AutoBackup_bJam1 = chkJam1.isChecked();
        MainActivity.AutoBackup_bJam2 = chkJam2.isChecked();
        MainActivity.AutoBackup_bJam3 = chkJam3.isChecked();
        // Seconds are appended for MainActivity, so "07:30" becomes "07:30:00"; the table keeps
        // the HH:mm form.
        MainActivity.AutoBackup_Jam1 = txtJam1.getText().toString() + ":00";
        MainActivity.AutoBackup_Jam2 = txtJam2.getText().toString() + ":00";
        MainActivity.AutoBackup_Jam3 = txtJam3.getText().toString() + ":00";
        // An empty or non-numeric day count was replaced above by the current value.
        MainActivity.AutoBackup_SimpanHari = Integer.valueOf(hari);
        MainActivity.AutoBackup_bKonfirmasi = chkKonfirmasi.isChecked();
    }

} //end class BackupRestore_Atur

/*
 * Android screen that records a transfer between two store accounts in table tbtransfer, either as
 * a new row when the "_no" intent extra is "-1" or as an edit of the row with that _no. onCreate
 * fills both account spinners from tbrekeningtoko, then BacaData loads the existing row into the
 * form and keeps a prev_* snapshot of it. That order is required because BacaData looks up account
 * names in the list the spinner setup builds. The OK menu item calls SimpanData only when
 * bAdaUbahTransfer is set or a field differs from the snapshot. SimpanData validates, inserts or
 * updates, and raises MainActivity.bPerluUploadTransfer and DaftarTransfer.isDirty. The two amount
 * fields show formatted currency when unfocused and a plain number while being edited.
 */
package com.dorvaza.enota;

import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.Intent;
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
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.dorvaza.enota.mod.DBHelper;
import com.dorvaza.enota.mod.GlobalVars;
import com.dorvaza.enota.mod.Utils;
import com.dorvaza.enota.notification.NotificationConfig;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Holds one transfer form, whose working values live in the input_* fields and whose loaded state
 * lives in the prev_* fields.
 */
public class InputTransfer extends AppCompatActivity {

    ActionBar actionBar;
    /**
     * Kept from onCreateOptionsMenu; onOptionsItemSelected works from item ids instead of this
     * reference.
     */
    MenuItem mnuOK;

    EditText txtTanggal;
    Spinner  cmbRekeningAsal;
    Spinner  cmbRekeningTuju;
    EditText txtJumlahTransfer;
    EditText txtBiayaTransfer;

    /**
     * Account names shared by both spinners, with a single-space placeholder at index 0; BacaData
     * searches it to restore selections.
     */
    String[] arrNamaRek;

    /**
     * Column names read by BacaData; SimpanData writes the same columns with literal names
     * instead.
     */
    String FIELD_TANGGAL       = "Tanggal";
    String FIELD_REKENINGASAL  = "RekeningAsal";
    String FIELD_REKENINGTUJU  = "RekeningTuju";
    String FIELD_JUMLAHTRANSFER= "JumlahTransfer";
    String FIELD_BIAYATRANSFER = "BiayaTransfer";

    /**
     * Snapshot of the loaded row, compared in the OK handler to decide whether anything needs
     * saving. prev_tanggal holds the display form of the date, and prev_tanggalYmd holds the
     * stored form.
     */
    String prev_tanggal  = "";
    String prev_tanggalYmd = "";
    String prev_rekeningasal  = "";
    String prev_rekeningtuju  = "";
    double prev_jumlahtransfer= 0;
    double prev_biayatransfer = 0;

    /**
     * Values read from the form by SimpanData, or loaded from the database by BacaData.
     */
    String input_tanggal  = "";
    String input_rekeningasal  = "";
    String input_rekeningtuju  = "";
    double input_jumlahtransfer = 0;
    double input_biayatransfer = 0;

    /**
     * Row key as a string; "-1" means a new transfer, and SimpanData replaces it with the new row
     * id after an insert.
     */
    String _no = "";

    /**
     * Forces a save in the OK handler even when every field matches the snapshot.
     */
    boolean bAdaUbahTransfer = false;

    /**
     * Callers must pass the "_no" extra, because its value chooses the title, the row BacaData
     * loads, and whether SimpanData inserts or updates.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // baca format currency dan format datetime
        Utils.pemisahCurrency();
        Utils.BacaSettingUmum(InputTransfer.this);

        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setHomeAsUpIndicator(R.drawable.ic_clear_white_24dp);
        actionBar.setHomeAsUpIndicator(null);

        setContentView(R.layout.activity_inputtransfer);
        txtTanggal       = (EditText) findViewById(R.id.txtTanggal);
        cmbRekeningAsal  = (Spinner)  findViewById(R.id.cmbRekeningAsal);
        cmbRekeningTuju  = (Spinner)  findViewById(R.id.cmbRekeningTuju);
        txtJumlahTransfer= (EditText) findViewById(R.id.txtJumlahTransfer);
        txtBiayaTransfer = (EditText) findViewById(R.id.txtBiayaTransfer);

        Intent this_intent = getIntent();
        _no = this_intent.getStringExtra("_no");

        // _no==-1 artinya user memilih tambah transfer (memilih Tambah Transfer)
        // _no!=-1 artinya user memilih salah satu transfer (memilih sebuah transfer dari fragment)
        if (_no.equals("-1")) {
            actionBar.setTitle(getResources().getString(R.string.title_inputtransfer));
        }
        else {
            actionBar.setTitle(getResources().getString(R.string.title_ubahtransfer));
        }

        // Defaults the date to today, formatted as yyyy-MM-dd and converted for display. BacaData
        // overwrites it when a row is found.
        Calendar c = Calendar.getInstance();
        input_tanggal = new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
        txtTanggal.setText(Utils.DBDateToIndoDate(input_tanggal));

        // Resets the snapshot to empty values so that, for a new entry with no matching row, any
        // non-empty date text counts as a change when OK is pressed.
        bAdaUbahTransfer = false;
        prev_tanggal  = "";
        prev_tanggalYmd = "";
        prev_rekeningasal  = "";
        prev_rekeningtuju  = "";
        prev_jumlahtransfer= 0;
        prev_biayatransfer = 0;

        // Must run before BacaData, which needs arrNamaRek and the spinner adapters to select the
        // stored accounts.
        PopulateAutoCompleteRekening();
        BacaData();

        txtTanggal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog opens on the date currently shown, parsed back from display text. The
                // month is reduced by 1 because DatePickerDialog counts months from 0.
                String str_indotgl = txtTanggal.getText().toString();

                DatePickerDialog DPD = new DatePickerDialog(InputTransfer.this,
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {
                                // Rebuilds a yyyy-MM-dd string by adding 1 to the 0-based month
                                // and zero-padding. For example, monthOfYear 2 and day 5 become
                                // "-03-05" before display conversion.
                                txtTanggal.setText(
                                        Utils.DBDateToIndoDate(
                                                year    +
                                                "-" +
                                                String.format("%02d",monthOfYear+1) +
                                                "-" +
                                                String.format("%02d",dayOfMonth)
                                        )
                                );
                            }
                        }, Utils.indoYY(str_indotgl), Utils.indoMM(str_indotgl)-1, Utils.indoDD(str_indotgl));
                DPD.show();
            }
        });

        // The date is picked only through the dialog, so the soft keyboard is hidden whenever the
        // field gains focus.
        txtTanggal.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    Utils.hideSoftKeyboard(InputTransfer.this);
                }
            }
        });

        // OnTextChangeListener: kalau ada perubahan teks.
        txtJumlahTransfer.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Handles only the dot-thousands layout. A typed dot is treated as the decimal
                // separator, which is why the dots are rewritten.
                EditText txt = txtJumlahTransfer;

                // perlu pengecekan:
                // 1. apabila pemisahribuan = titik, pemisahpecahan = koma, tampil di uang : Rp. ###.###,##
                // 2. apabila pemisahribuan = koma, pemisahpecahan = titik, tampil di uang : Rp. ###,###.##
                //
                // kalau tipe 1, titik yang diketik user diubah jadi pemisah pecahan,
                // kalau pemisah pecahan sudah ada, titik tersebut dihapus
                if (txt.hasFocus() && Utils.pemisahribuan.equals(".") == true) {
                    // The test looks for a dot anywhere in the text. Calling setText re-enters
                    // this watcher, but the rewritten text holds no dot, provided the decimal
                    // separator is not a dot, so the nested call falls through.
                    if (charSequence.toString().contains(".") == true) {
                        String sNew = txt.getText().toString();
                        if (sNew.contains(Utils.pemisahpecahan) == false) {
                            // First decimal point: "1500." becomes "1500," with the dot at start
                            // 4, so the cursor goes to 5, just after the separator.
                            sNew = sNew.replace(".", Utils.pemisahpecahan); // replace point to comma
                            txt.setText(sNew);
                            if (start + 1 <= sNew.length()) txt.setSelection(start + 1); // posisikan cursor di belakang
                        } else {
                            // A separator already exists, so the new dot is dropped. "1500,5."
                            // becomes "1500,5" and the cursor returns to start 6, the end.
                            sNew = sNew.replace(".", ""); // remove point
                            txt.setText(sNew);
                            txt.setSelection(start);
                        }
                    }
                }
            }
            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        // On focus the currency text is turned into a plain number for editing, and a zero value
        // is cleared so the user types fresh. On blur the value is formatted back to currency.
        txtJumlahTransfer.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                EditText txt = (EditText)v;
                if (hasFocus == true) {
                    if (txt.getText().toString().isEmpty() == false) {
                        String s = Utils.stringCurToStringNumber(txt.getText().toString());

                        double d = Utils.stringCurToDouble(txt.getText().toString());
                        if (d == 0) {
                            txt.setText("");
                        } else {
                            txt.setText(s);
                        }
                        txt.setSelection(txt.getText().length()); // posisikan cursor di belakang
                    }
                }
                else {
                    // An empty field on blur becomes "0" first, so the formatter always receives a
                    // number and the field never stays blank.
                    if (txt.getText().toString().isEmpty() == true) {
                        txt.setText("0");
                    }

                    txt.setText(Utils.formatCurHargaSatuan(Utils.stringCurToDouble(txt.getText().toString())));
                }
            }
        });

        // OnTextChangeListener: kalau ada perubahan teks.
        txtBiayaTransfer.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                EditText txt = txtBiayaTransfer;

                // perlu pengecekan:
                // 1. apabila pemisahribuan = titik, pemisahpecahan = koma, tampil di uang : Rp. ###.###,##
                // 2. apabila pemisahribuan = koma, pemisahpecahan = titik, tampil di uang : Rp. ###,###.##
                //
                // kalau tipe 1, titik yang diketik user diubah jadi pemisah pecahan,
                // kalau pemisah pecahan sudah ada, titik tersebut dihapus
                if (txt.hasFocus() && Utils.pemisahribuan.equals(".") == true) {
                    if (charSequence.toString().contains(".") == true) {
                        String sNew = txt.getText().toString();
                        if (sNew.contains(Utils.pemisahpecahan) == false) {
                            sNew = sNew.replace(".", Utils.pemisahpecahan); // replace point to comma
                            txt.setText(sNew);
                            if (start + 1 <= sNew.length()) txt.setSelection(start + 1); // posisikan cursor di belakang
                        } else {
                            sNew = sNew.replace(".", ""); // remove point
                            txt.setText(sNew);
                            txt.setSelection(start);
                        }
                    }
                }
            }
            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        // Same focus and blur formatting as the transfer amount field, applied to the fee.
        txtBiayaTransfer.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                EditText txt = (EditText)v;
                if (hasFocus == true) {
                    if (txt.getText().toString().isEmpty() == false) {
                        String s = Utils.stringCurToStringNumber(txt.getText().toString());

                        double d = Utils.stringCurToDouble(txt.getText().toString());
                        if (d == 0) {
                            txt.setText("");
                        } else {
                            txt.setText(s);
                        }
                        txt.setSelection(txt.getText().length()); // posisikan cursor di belakang
                    }
                }
                else {
                    if (txt.getText().toString().isEmpty() == true) {
                        txt.setText("0");
                    }

                    txt.setText(Utils.formatCurHargaSatuan(Utils.stringCurToDouble(txt.getText().toString())));
                }
            }
        });

        // On Done the focus moves to the main layout, which fires the blur formatting of the fee
        // field, and the keyboard is hidden. The listener returns false so default editor handling
        // still runs.
        txtBiayaTransfer.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                if (i == EditorInfo.IME_ACTION_DONE) {
                    findViewById(R.id.mainLayout).requestFocus();
                    Utils.hideSoftKeyboard(InputTransfer.this);
                }
                return false;
            }
        });
    }

    //membuat menu di action bar
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Reuses the inputbiaya menu, which provides the mnuOK item handled below.
        getMenuInflater().inflate(R.menu.inputbiaya, menu);
        mnuOK = menu.findItem(R.id.mnuOK);
        return super.onCreateOptionsMenu(menu);
    }

    //aksi untuk menu di action bar
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                this.onBackPressed();
                this.finish();
                return true;

            case R.id.mnuOK:
                // The date is compared as display text, and the amounts are compared as doubles
                // parsed from the formatted fields. Any difference, or bAdaUbahTransfer, leads to
                // a save; otherwise the screen just closes.
                if (bAdaUbahTransfer ||
                                (prev_tanggal.equals(txtTanggal.getText().toString()) == false ||
                                prev_rekeningasal.equals(cmbRekeningAsal.getSelectedItem().toString()) == false ||
                                prev_rekeningtuju.equals(cmbRekeningTuju.getSelectedItem().toString()) == false ||
                                prev_jumlahtransfer!= Utils.stringCurToDouble(txtJumlahTransfer.getText().toString()) ||
                                prev_biayatransfer != Utils.stringCurToDouble(txtBiayaTransfer.getText().toString()))
                        ) {
                    // If SimpanData rejects the input it has already shown a toast, and the screen
                    // stays open for correction.
                    if (SimpanData() == true) {
                        MainActivity.bPerluUploadTransfer = true;
                        this.onBackPressed();
                        this.finish();
                    }
                }
                else {
                    this.onBackPressed();
                    this.finish();
                }

                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Validates the form, then writes one tbtransfer row and returns true, or shows a toast and
     * returns false without touching the database.
     */
    private boolean SimpanData() {
        input_tanggal    = txtTanggal.getText().toString();
        input_rekeningasal    = cmbRekeningAsal.getSelectedItem().toString().trim().toString();
        input_rekeningtuju    = cmbRekeningTuju.getSelectedItem().toString().trim().toString();
        input_jumlahtransfer   = Utils.stringCurToDouble(txtJumlahTransfer.getText().toString().trim());
        input_biayatransfer    = Utils.stringCurToDouble(txtBiayaTransfer.getText().toString().trim());

        // cek apakah syarat menyimpan transfer terpenuhi
        if (input_rekeningasal.isEmpty()) {
            Toast.makeText(this, getResources().getString(R.string.belumdiisi_rekeningasal), Toast.LENGTH_SHORT).show();
            return false;
        }

        if (input_rekeningtuju.isEmpty()) {
            Toast.makeText(this, getResources().getString(R.string.belumdiisi_rekeningtuju), Toast.LENGTH_SHORT).show();
            return false;
        }

        // Source and destination must differ; after trimming, equal names are rejected.
        if (input_rekeningasal.equals(input_rekeningtuju)) {
            Toast.makeText(this, getResources().getString(R.string.jangansama_rekeningasal_rekeningtuju), Toast.LENGTH_SHORT).show();
            return false;
        }

        // eksekusi penyimpanan
        DBHelper dbHelper = new DBHelper(this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        // The current time of day is written on both insert and update, so editing a transfer
        // replaces its stored time.
        Calendar c = Calendar.getInstance();
        String strWaktu = new SimpleDateFormat("HH:mm:ss").format(c.getTime());

        ContentValues insertTransfer = new ContentValues();
        insertTransfer.put("Tanggal",        Utils.indoDateToDBDate(input_tanggal));
        insertTransfer.put("Waktu",          strWaktu);
        insertTransfer.put("RekeningAsal",   input_rekeningasal);
        insertTransfer.put("RekeningTuju",   input_rekeningtuju);
        insertTransfer.put("JumlahTransfer", input_jumlahtransfer);
        insertTransfer.put("BiayaTransfer",  input_biayatransfer);
        // bUpload is reset to 0 on both insert and update, and the upload flag in MainActivity is
        // raised after a successful save.
        insertTransfer.put("bUpload",        0);

        // Only new rows get empty Catatan, Username and KodeCabang plus an IDExim. On update these
        // columns are not in the values, so they keep what is stored.
        if (_no.equals("-1")) {
            insertTransfer.put("Catatan", "");
            insertTransfer.put("Username", "");
            insertTransfer.put("KodeCabang", "");
            // IDExim joins a timestamp from Utils with the md5 of a random number combined with
            // the Firebase id.
            insertTransfer.put("IDExim", Utils.getTglWktEXIM() + Utils.md5(Utils.AngkaAcak(999999) + NotificationConfig.FirebaseId));

            db.insert("tbtransfer", null, insertTransfer);

            // akhirnya perlu diketahui no terakhir dari record ini
            Cursor c3 = db.rawQuery("SELECT last_insert_rowid() _last FROM tbtransfer",null);
            if ((c3 != null) && (c3.moveToFirst())) {
                // masukkan ke variable _no
                _no = c3.getString(c3.getColumnIndexOrThrow("_last"));
            }
            c3.close();
        }
        else {
            db.update("tbtransfer",insertTransfer, "_no=?",new String[]{_no});
        }

        // tutup db !
        dbHelper.close();
        // Tells the transfer list to reload when it is shown again.
        DaftarTransfer.isDirty = true;

        return true;
    }

    /**
     * Loads the row whose _no matches into the form and the snapshot. For "-1" no row is expected,
     * so the defaults from onCreate stay.
     */
    private void BacaData() {
        DBHelper dbHelper = new DBHelper(this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        Cursor c = db.rawQuery("SELECT * FROM tbtransfer WHERE " +
                "_no=?", new String[]{_no});
        if ((c != null) && (c.moveToFirst())) {
            input_tanggal     = Utils.DBDateToIndoDate(c.getString(c.getColumnIndexOrThrow(FIELD_TANGGAL)));
            input_rekeningasal     = c.getString(c.getColumnIndexOrThrow(FIELD_REKENINGASAL));
            input_rekeningtuju     = c.getString(c.getColumnIndexOrThrow(FIELD_REKENINGTUJU));
            input_jumlahtransfer   = c.getDouble(c.getColumnIndexOrThrow(FIELD_JUMLAHTRANSFER));
            input_biayatransfer    = c.getDouble(c.getColumnIndexOrThrow(FIELD_BIAYATRANSFER));

            prev_tanggal	         = input_tanggal;
            // Keeps the date in its stored form, next to the display form kept in prev_tanggal.
            prev_tanggalYmd          = c.getString(c.getColumnIndexOrThrow(FIELD_TANGGAL));
            prev_rekeningasal         = input_rekeningasal;
            prev_rekeningtuju         = input_rekeningtuju;
            prev_jumlahtransfer       = input_jumlahtransfer;
            prev_biayatransfer        = input_biayatransfer;

            txtTanggal.setText(input_tanggal);
            txtJumlahTransfer.setText(Utils.formatCur(input_jumlahtransfer));
            txtBiayaTransfer.setText(Utils.formatCur(input_biayatransfer));

            // Linear search for the stored account name. If the name no longer exists in
            // tbrekeningtoko, the spinner stays at the blank index 0, and saving then fails
            // validation.
            for (int i = 0; i < arrNamaRek.length; i++) {
                if (arrNamaRek[i].equals(input_rekeningasal)) {
                    cmbRekeningAsal.setSelection(i);
                    break;
                }
            }

            for (int i = 0; i < arrNamaRek.length; i++) {
                if (arrNamaRek[i].equals(input_rekeningtuju)) {
                    cmbRekeningTuju.setSelection(i);
                    break;
                }
            }
        }
        c.close();

        dbHelper.close();

        // Focusing the date field also fires its focus listener, which hides the keyboard when the
        // screen opens.
        txtTanggal.requestFocus();
    }

    /**
     * Builds arrNamaRek from tbrekeningtoko, sorted by name, and gives one adapter to both
     * spinners, so both show the same list.
     */
    private void PopulateAutoCompleteRekening()  {
        StringBuilder arrRekening = new StringBuilder();
        // The leading " " becomes index 0 after the split, giving both spinners an unselected
        // choice that SimpanData rejects.
        String sNamaRek = " ";
        arrRekening.append(sNamaRek);

        DBHelper dbHelper = new DBHelper(this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        // baca data dari tbrekeningtoko
        Cursor c = db.rawQuery("SELECT NamaRek FROM tbrekeningtoko ORDER BY NamaRek ASC", null);
        if ((c != null) && (c.moveToFirst())) {
            do {
                sNamaRek = c.getString(c.getColumnIndexOrThrow("NamaRek"));
                arrRekening.append("<sep>");
                arrRekening.append(sNamaRek);
            } while (c.moveToNext());
        }
        c.close();

        dbHelper.close();

        Log.e("InputTransfer", "~~~" + arrRekening.toString() + "~~~");
        // Splitting on "<sep>" turns " <sep>A<sep>B" into [" ", "A", "B"]. With no accounts the
        // array holds only " ".
        arrNamaRek = arrRekening.toString().split("<sep>");

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, arrNamaRek);
        cmbRekeningAsal.setAdapter(adapter);
        cmbRekeningTuju.setAdapter(adapter);

        // Both spinners start on the placeholder; BacaData later moves them to the stored accounts
        // when editing.
        cmbRekeningAsal.setSelection(0);
        cmbRekeningTuju.setSelection(0);
    }

}

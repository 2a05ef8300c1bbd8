/*
 * Edits the invoice-number settings: an on/off switch, prefix, reset period, digit count and next
 * number. onCreate fills the views from GlobalVars; the reset and digit fields are set by picking
 * from list dialogs rather than by typing. On OK, a stored "Passwd" setting that is not empty
 * means the password must be confirmed first. SimpanData then writes the values to tbsetting and
 * copies them back into GlobalVars, and the activity returns RESULT_OK.
 */
package com.dorvaza.enota;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.dorvaza.enota.mod.DBHelper;
import com.dorvaza.enota.mod.GlobalVars;
import com.dorvaza.enota.mod.Utils;

public class FormatNoNota extends AppCompatActivity {
    EditText txtPrefixNoNota, txtResetNoNota, txtDigitNoNota, txtNextNoNota;
    Switch switchPakaiNoNota;

    /**
     * Column names in tbsetting used by SimpanData; the switch column "bPakaiNoNota" is written by
     * its literal name instead.
     */
    String FIELD_PREFIXNONOTA = "PrefixNoNota";
    String FIELD_RESETNONOTA = "ResetNoNota";
    String FIELD_DIGITNONOTA = "DigitNoNota";
    String FIELD_NEXTNONOTA = "NextNoNota";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.pemisahCurrency();
        Utils.BacaSettingUmum(this);
        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowCustomEnabled(true);

        setContentView(R.layout.activity_formatnonota);

        switchPakaiNoNota = findViewById(R.id.switchPakaiNoNota);
        txtPrefixNoNota = findViewById(R.id.txtPrefixNoNota);
        txtResetNoNota = findViewById(R.id.txtResetNoNota);
        txtDigitNoNota = findViewById(R.id.txtDigitNoNota);
        txtNextNoNota = findViewById(R.id.txtNextNoNota);


        switchPakaiNoNota.setChecked(GlobalVars.NONOTA_PAKAI);
        txtPrefixNoNota.setText(GlobalVars.NONOTA_PREFIX);
        // The stored reset code is a single letter; "H", "B" and "T" each show their own label,
        // and any other value shows the dialog_reset_c label.
        String resetNoNota = GlobalVars.NONOTA_RESET;
        String st_resetNoNota;
        if(resetNoNota.equals("H")) {st_resetNoNota=getResources().getString(R.string.dialog_reset_h);}
        else if(resetNoNota.equals("B")) {st_resetNoNota=getResources().getString(R.string.dialog_reset_b);}
        else if(resetNoNota.equals("T")) {st_resetNoNota=getResources().getString(R.string.dialog_reset_t);}
        else {st_resetNoNota=getResources().getString(R.string.dialog_reset_c);}
        txtResetNoNota.setText(st_resetNoNota);
        // Concatenating with "" turns the int settings into text for the EditTexts; SimpanData
        // parses them back.
        txtDigitNoNota.setText(""+GlobalVars.NONOTA_DIGIT);
        txtNextNoNota.setText(""+GlobalVars.NONOTA_NEXT);

        txtPrefixNoNota.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    txtPrefixNoNota.setSelection(txtPrefixNoNota.getText().length());
                }
            }
        });
        // The chosen label text itself is put in the field; SimpanData turns it back into a code
        // by comparing it with the same string resources.
        txtResetNoNota.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(FormatNoNota.this);
                builder.setTitle(getResources().getString(R.string.dialog_reset));
                final String[] items = {getResources().getString(R.string.dialog_reset_h),
                        getResources().getString(R.string.dialog_reset_b),
                        getResources().getString(R.string.dialog_reset_t),
                        getResources().getString(R.string.dialog_reset_c)
                };
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        txtResetNoNota.setText(items[which]);
                    }
                });
                builder.show();
            }
        });
        // The label of the chosen item is stored as-is and later parsed with Integer.valueOf, so
        // these dialog_digit labels must be plain numbers or the save returns false.
        txtDigitNoNota.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(FormatNoNota.this);
                builder.setTitle(getResources().getString(R.string.dialog_digit));
                final String[] items = {getResources().getString(R.string.dialog_digit_2),
                        getResources().getString(R.string.dialog_digit_3),
                        getResources().getString(R.string.dialog_digit_4),
                        getResources().getString(R.string.dialog_digit_5),
                        getResources().getString(R.string.dialog_digit_6),
                        getResources().getString(R.string.dialog_digit_7),
                        getResources().getString(R.string.dialog_digit_8),
                        getResources().getString(R.string.dialog_digit_9)
                };
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        txtDigitNoNota.setText(items[which]);
                    }
                });
                builder.show();
            }
        });
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater i = getMenuInflater();
        i.inflate(R.menu.okonly, menu);
        return super.onCreateOptionsMenu(menu);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            // Leaves without setResult, so the caller gets RESULT_CANCELED and nothing is saved.
            case android.R.id.home:
                onBackPressed();
                finish();
                return true;
            case R.id.mnuOK:
                // An empty password setting saves at once; otherwise the save runs only if the
                // password dialog calls back with a non-zero value.
                String password = Utils.BacaSetting(this,"Passwd");
                if(password.isEmpty()) {
                    goSimpanData();
                }else{
                    Utils.TanyaPasswd(this, getString(R.string.password_popup_formatnonota), new Utils.ListenerPasswd() {
                        public void onReturnValue(int val) {
                            if(val!=0) { goSimpanData(); }
                        }
                    });
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void goSimpanData(){
        // SimpanData returns false when a number field cannot be parsed, so the result is set
        // only after a completed save.
        if(SimpanData()) {
            Intent iout = new Intent();
            setResult(RESULT_OK, iout);
            finish();
        }
    }

    @SuppressWarnings("deprecation")
    private boolean SimpanData() {
        // The switch is stored as 1 or 0 in the integer column.
        int bpakainonota = (switchPakaiNoNota.isChecked()?1:0);
        String stprefixnonota = txtPrefixNoNota.getText().toString().trim();
        String st_resetNoNota = txtResetNoNota.getText().toString().trim();
        // Integer.valueOf throws NumberFormatException on empty or non-numeric text. It is caught
        // here and nothing is saved.
        int intdigitnonota, intnextnonota;
        try {
            intdigitnonota = Integer.valueOf(txtDigitNoNota.getText().toString().trim());
            intnextnonota = Integer.valueOf(txtNextNoNota.getText().toString().trim());
        } catch (NumberFormatException e) {
            return false;
        }

        // Reverses the mapping from onCreate by matching the field text against each label; any
        // text that matches none of them, including the dialog_reset_c label, becomes "C".
        String resetNoNota;
        if(st_resetNoNota.equals(getResources().getString(R.string.dialog_reset_h))) {resetNoNota="H";}
        else if(st_resetNoNota.equals(getResources().getString(R.string.dialog_reset_b))) {resetNoNota="B";}
        else if(st_resetNoNota.equals(getResources().getString(R.string.dialog_reset_t))) {resetNoNota="T";}
        else {resetNoNota="C";}

        DBHelper dbHelper = new DBHelper(this,GlobalVars.DBNAME,null,GlobalVars.DBVERSION);

        SQLiteDatabase myDB = dbHelper.getWritableDatabase();
        ContentValues args = new ContentValues();

        args.put("bPakaiNoNota", bpakainonota);
        args.put(FIELD_PREFIXNONOTA, stprefixnonota);
        args.put(FIELD_RESETNONOTA, resetNoNota);
        args.put(FIELD_DIGITNONOTA, intdigitnonota);
        args.put(FIELD_NEXTNONOTA, intnextnonota);

        // An empty where clause puts no WHERE on the UPDATE, so every row of tbsetting receives
        // these values.
        myDB.update("tbsetting",args,"",null);
        dbHelper.close();

        // GlobalVars is updated only after the database write, so code elsewhere in the app sees
        // the new numbering without reading tbsetting again.
        GlobalVars.NONOTA_PAKAI = (bpakainonota==1?true:false);
        GlobalVars.NONOTA_PREFIX = stprefixnonota;
        GlobalVars.NONOTA_RESET = resetNoNota;
        GlobalVars.NONOTA_DIGIT = intdigitnonota;
        GlobalVars.NONOTA_NEXT = intnextnonota;

        return true;
    }


}

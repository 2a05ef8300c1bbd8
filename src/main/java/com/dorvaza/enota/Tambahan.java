/*
 * Edits five per-note entries, Diskon, Pajak (with an inclusive flag), Pajak2, Ongkir and LainLain
 * (with its own label), each as a switch that says whether the entry applies and a field that
 * holds its value. onCreate fills the switches and fields from the intent extras and attaches
 * listeners that keep each switch in step with its field. BacaSetting then relabels the panels
 * from the tbsetting row and, when _no is "-1", loads default Pajak values. Choosing OK reads
 * everything back into the input_ fields, passes them to Utils.simpanTambahan and
 * Utils.updateTotalNota for the tabel and _no given in the intent, and finishes with RESULT_OK.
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
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.dorvaza.enota.mod.DBHelper;
import com.dorvaza.enota.mod.GlobalVars;
import com.dorvaza.enota.mod.Utils;

public class Tambahan extends AppCompatActivity {
    /**
     * Each switch marks whether its entry applies; the text watchers below turn it on when its
     * field is edited and off when the field ends up empty.
     */
    Switch switchDiskon;
    Switch switchPajak;
    Switch switchPajak2;
    Switch switchOngkir;
    Switch switchLainLain;
    TextView lblPanelDiskon;
    TextView lblPanelPajak;
    TextView lblPanelPajak2;
    TextView lblPanelOngkir;
    TextView lblPanelLainLain;
    /**
     * Diskon is kept as free text, while the Pajak fields hold percentages and the Ongkir and
     * LainLain fields hold currency amounts.
     */
    EditText txtDiskon;
    EditText txtPajak;
    EditText txtPajak2;
    EditText txtOngkir;
    EditText txtLainLain;
    EditText txtLabelLainLain;
    /**
     * Read and saved with the Pajak values, but no listener ties it to switchPajak, so it keeps
     * its state when that switch is turned off.
     */
    CheckBox chkInclusive;

    /**
     * Key of the note being edited, taken from the intent; BacaSetting treats "-1" as a new note.
     */
    String _no;
    /**
     * Table name from the intent; BacaSetting reads the Jual_ setting columns when it is exactly
     * "tbjual" and the Beli_ columns for any other value.
     */
    String tabel;
    /**
     * Working copies of the intent extras; OK overwrites them from the views and hands them to
     * Utils.simpanTambahan. When a switch is off its value is stored as "" or 0.
     */
    boolean input_bDiskon=false; String input_Diskon="";
    boolean input_bPajak=false;
    boolean input_bInclusive=false;
    double  input_PajakPersen=0;
    boolean input_bPajak2=false;
    double  input_Pajak2Persen=0;
    boolean input_bOngkir=false; double input_Ongkir=0;
    boolean input_bLainLain=false; String input_LabelLainLain=""; double input_LainLain=0;

    /**
     * Views are filled before any listener is attached, so the setText calls in this method fire
     * no text watcher and the switch states taken from the intent hold.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.pemisahCurrency();
        Utils.BacaSettingUmum(this);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowCustomEnabled(true);

        setContentView(R.layout.activity_tambahtotal);

        switchDiskon=(Switch)findViewById(R.id.switchDiskon);
        switchPajak=(Switch)findViewById(R.id.switchPajak);
        switchPajak2=(Switch)findViewById(R.id.switchPajak2);
        switchOngkir=(Switch)findViewById(R.id.switchOngkir);
        switchLainLain=(Switch)findViewById(R.id.switchLainLain);
        lblPanelDiskon=(TextView)findViewById(R.id.lblPanelDiskon);
        lblPanelPajak=(TextView)findViewById(R.id.lblPanelPajak);
        lblPanelPajak2=(TextView)findViewById(R.id.lblPanelPajak2);
        lblPanelOngkir=(TextView)findViewById(R.id.lblPanelOngkir);
        lblPanelLainLain=(TextView)findViewById(R.id.lblPanelLainLain);

        txtDiskon=(EditText)findViewById(R.id.txtDiskon);
        txtPajak=(EditText)findViewById(R.id.txtPajak);
        txtPajak2=(EditText)findViewById(R.id.txtPajak2);
        txtOngkir=(EditText)findViewById(R.id.txtOngkir);
        txtLainLain=(EditText)findViewById(R.id.txtLainLain);
        txtLabelLainLain=(EditText)findViewById(R.id.txtLabelLainLain);
        chkInclusive=(CheckBox)findViewById(R.id.chkInclusive);

        Intent intent=getIntent();

        _no=intent.getStringExtra("_no");
        tabel=intent.getStringExtra("tabel");
        // Missing boolean and double extras fall back to false and 0, which leaves the entry off
        // with an empty field.
        input_bDiskon=intent.getBooleanExtra("input_bDiskon", false);
        input_Diskon=intent.getStringExtra("input_Diskon");
        switchDiskon.setChecked(input_bDiskon);
        // The Diskon text is shown unchanged; on OK a "%" is stripped and the rest is passed
        // through Utils.rapikanDiskon before it is stored.
        if (input_bDiskon)
            txtDiskon.setText(input_Diskon);
        else
            txtDiskon.setText("");

        input_bPajak=intent.getBooleanExtra("input_bPajak", false);
        input_bInclusive=intent.getBooleanExtra("input_bInclusive", false);
        input_PajakPersen=intent.getDoubleExtra("input_PajakPersen", 0);
        switchPajak.setChecked(input_bPajak);
        chkInclusive.setChecked(input_bInclusive);
        // When the switch is off the field is left empty rather than showing 0, so the empty-field
        // rule in afterTextChanged agrees with the switch.
        if (input_bPajak)
            txtPajak.setText(Utils.formatPersen(input_PajakPersen));
        else
            txtPajak.setText("");

        input_bPajak2=intent.getBooleanExtra("input_bPajak2", false);
        input_Pajak2Persen=intent.getDoubleExtra("input_Pajak2Persen", 0);
        switchPajak2.setChecked(input_bPajak2);
        if (input_bPajak2)
            txtPajak2.setText(Utils.formatPersen(input_Pajak2Persen));
        else
            txtPajak2.setText("");

        input_bOngkir=intent.getBooleanExtra("input_bOngkir", false);
        input_Ongkir=intent.getDoubleExtra("input_Ongkir", 0);
        switchOngkir.setChecked(input_bOngkir);
        // Ongkir starts in currency format because the field has no focus yet; its focus listener
        // switches to a plain number once the user enters it.
        if (input_bOngkir)
            txtOngkir.setText(Utils.formatCur(input_Ongkir));
        else
            txtOngkir.setText("");

        input_bLainLain=intent.getBooleanExtra("input_bLainLain", false);
        input_LabelLainLain=intent.getStringExtra("input_LabelLainLain");
        input_LainLain=intent.getDoubleExtra("input_LainLain", 0);
        switchLainLain.setChecked(input_bLainLain);
        // The LainLain label is shown whether or not the switch is on, matching OK, which saves
        // the label in both cases.
        txtLabelLainLain.setText(input_LabelLainLain);
        if (input_bLainLain)
            txtLainLain.setText(Utils.formatCur(input_LainLain));
        else
            txtLainLain.setText("");

        // A click listener, not a checked-change listener, so only user taps clear the field; the
        // setChecked calls made by the watchers do not.
        switchDiskon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isChecked already holds the new state, so only turning the switch off clears the
                // field; turning it on leaves the field empty until the user types.
                if (!switchDiskon.isChecked())
                    txtDiskon.setText("");
            }
        });

        txtDiskon.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any edit, a deletion included, turns the switch on; afterTextChanged runs next
                // and turns it back off if the field ended up empty, e.g. deleting the last digit
                // of "5".
                switchDiskon.setChecked(true);
            }

            @Override
            public void afterTextChanged(Editable s) {
                if ( txtDiskon.getText().toString().isEmpty()) {
                    switchDiskon.setChecked(false);
                }
            }
        });

        switchPajak.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!switchPajak.isChecked())
                    txtPajak.setText("");
            }
        });

        txtPajak.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Unlike Ongkir and LainLain, Pajak turns its switch on for any edit, even a typed
                // "0".
                switchPajak.setChecked(true);

                // When "." is the thousands separator, a typed "." becomes the decimal separator (only once)
                if ( txtPajak.hasFocus()) {
                    if ( Utils.pemisahribuan.equals(".")) {
                        // setText below re-enters this watcher with the new text; both branches
                        // leave no "." in the field, so the nested call finds nothing to replace.
                        if ( s.toString().contains(".")) {
                            String Teks = txtPajak.getText().toString();
                            if (!Teks.contains(Utils.pemisahpecahan)) {
                                Teks = Teks.replace(".",Utils.pemisahpecahan);
                                txtPajak.setText(Teks);
                                // The typed dot sat at index start, so start + 1 puts the cursor
                                // just after its replacement; the length check keeps setSelection
                                // within the text.
                                int position = start + 1;
                                if (position <= Teks.length())
                                    txtPajak.setSelection(position);
                            } else {
                                // A decimal separator is already present, so the new dot is
                                // dropped and the cursor goes back to start, where it was typed;
                                // e.g. with "," as that separator, "12,5." becomes "12,5" with the
                                // cursor at 4.
                                Teks = Teks.replace(".","");
                                txtPajak.setText(Teks);
                                txtPajak.setSelection(start);
                            }
                        }
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                if ( txtPajak.getText().toString().isEmpty()) {
                    switchPajak.setChecked(false);
                }

            }
        });

        txtPajak.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // A lone "0" is cleared on entry so the user types over it; the clear fires
                    // the watcher, which turns switchPajak off until something is typed.
                    if (txtPajak.getText().toString().equals("0")) {
                        txtPajak.setText("");
                    } else {
                        // Otherwise the cursor goes to the end so typing appends to the shown
                        // value.
                        txtPajak.setSelection(txtPajak.getText().length());
                    }
                }
            }
        });

        switchPajak2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!switchPajak2.isChecked())
                    txtPajak2.setText("");
            }
        });

        txtPajak2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                switchPajak2.setChecked(true);
                // Same separator handling as txtPajak, applied to the Pajak2 field.
                if ( txtPajak2.hasFocus()) {
                    if ( Utils.pemisahribuan.equals(".")) {
                        if ( s.toString().contains(".")) {
                            String Teks = txtPajak2.getText().toString();
                            if (!Teks.contains(Utils.pemisahpecahan)) {
                                Teks = Teks.replace(".",Utils.pemisahpecahan);
                                txtPajak2.setText(Teks);
                                int position = start + 1;
                                if (position <= Teks.length())
                                    txtPajak2.setSelection(position);
                            } else {
                                Teks = Teks.replace(".","");
                                txtPajak2.setText(Teks);
                                txtPajak2.setSelection(start);
                            }
                        }
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (txtPajak2.getText().toString().isEmpty())
                    switchPajak2.setChecked(false);
            }
        });

        txtPajak2.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    if (txtPajak2.getText().toString().equals("0")) {
                        txtPajak2.setText("");
                    } else {
                        txtPajak2.setSelection(txtPajak2.getText().length());
                    }
                }
            }
        });

        switchOngkir.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!switchOngkir.isChecked())
                    txtOngkir.setText("");
            }
        });

        txtOngkir.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Runs only while the field has focus, so the reformatting done by the focus
                // listener when focus leaves cannot turn the switch on.
                if (txtOngkir.hasFocus()) {
                    if ( Utils.pemisahribuan.equals(".")) {
                        if ( s.toString().contains(".")) {
                            String Teks = txtOngkir.getText().toString();
                            if (!Teks.contains(Utils.pemisahpecahan)) {
                                Teks = Teks.replace(".",Utils.pemisahpecahan);
                                txtOngkir.setText(Teks);
                                int position = start + 1;
                                if (position <= Teks.length())
                                    txtOngkir.setSelection(position);
                            } else {
                                Teks = Teks.replace(".","");
                                txtOngkir.setText(Teks);
                                txtOngkir.setSelection(start);
                            }
                        }
                    }

                    // Unlike the Pajak fields, the switch turns on only for a nonzero value, so
                    // typing "0" leaves it as it was.
                    if (Utils.stringCurToDouble(txtOngkir.getText().toString()) != 0)
                        switchOngkir.setChecked(true);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs even without focus, so a zero cleared when focus leaves also turns the
                // switch off.
                if (txtOngkir.getText().toString().isEmpty())
                    switchOngkir.setChecked(false);
            }
        });

        // Plain number while editing, currency format once focus leaves
        txtOngkir.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The view is read from the argument, so the same body serves txtOngkir here and
                // txtLainLain below.
                EditText temp = (EditText) v;

                if (hasFocus) {
                    if (!temp.getText().toString().isEmpty()) {
                        String teksTemp=Utils.stringCurToStringNumber(temp.getText().toString());
                        // A value that parses to 0 is cleared instead of showing "0", e.g. a field
                        // holding a formatted zero is emptied on entry.
                        if (Utils.stringCurToDouble(temp.getText().toString())==0)
                            temp.setText("");
                        else
                            temp.setText(teksTemp);
                        temp.setSelection(temp.getText().length());
                    }
                } else {
                    // On leaving, a zero or unparseable-to-nonzero value empties the field, which
                    // turns switchOngkir off through afterTextChanged; a nonzero value is
                    // rewritten with Utils.formatCur.
                    if (Utils.stringCurToDouble(temp.getText().toString())==0)
                        temp.setText("");
                    else if (!temp.getText().toString().isEmpty())
                        temp.setText(Utils.formatCur(Utils.stringCurToDouble(temp.getText().toString())));
                }
            }
        });

        switchLainLain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!switchLainLain.isChecked())
                    txtLainLain.setText("");
            }
        });

        txtLainLain.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Same handling as txtOngkir: separator rewriting while focused, and the switch
                // turns on only for a nonzero value.
                if ( txtLainLain.hasFocus()) {
                    if ( Utils.pemisahribuan.equals(".")) {
                        if ( s.toString().contains(".")) {
                            String Teks = txtLainLain.getText().toString();
                            if (!Teks.contains(Utils.pemisahpecahan)) {
                                Teks = Teks.replace(".",Utils.pemisahpecahan);
                                txtLainLain.setText(Teks);
                                int position = start + 1;
                                if (position <= Teks.length())
                                    txtLainLain.setSelection(position);
                            } else {
                                Teks = Teks.replace(".","");
                                txtLainLain.setText(Teks);
                                txtLainLain.setSelection(start);
                            }
                        }
                    }

                    if (Utils.stringCurToDouble(txtLainLain.getText().toString()) != 0)
                        switchLainLain.setChecked(true);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (txtLainLain.getText().toString().isEmpty())
                    switchLainLain.setChecked(false);
            }
        });

        txtLainLain.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Same focus handling as txtOngkir, with zero cleared on entry and on leaving and
                // nonzero values formatted with Utils.formatCur when focus leaves.
                EditText temp = (EditText) v;

                if (hasFocus) {
                    if (!temp.getText().toString().isEmpty()) {
                        String teksTemp=Utils.stringCurToStringNumber(temp.getText().toString());
                        if (Utils.stringCurToDouble(temp.getText().toString())==0)
                            temp.setText("");
                        else
                            temp.setText(teksTemp);
                        temp.setSelection(temp.getText().length());
                    }
                } else {
                    if (Utils.stringCurToDouble(temp.getText().toString())==0)
                        temp.setText("");
                    else if (!temp.getText().toString().isEmpty())
                        temp.setText(Utils.formatCur(Utils.stringCurToDouble(temp.getText().toString())));
                }
            }
        });

        // Runs after the listeners exist, so its setText calls fire the text watchers.
        BacaSetting();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        // The okonly menu supplies the mnuOK item handled in onOptionsItemSelected.
        menuInflater.inflate(R.menu.okonly, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // The up arrow leaves without saving; none of the values edited here are stored.
            case android.R.id.home:
                onBackPressed();
                finish();
                return true;
            case R.id.mnuOK:
                // The tidied Diskon text is written back before the switch is read; that setText
                // fires the watcher, so switchDiskon ends up on exactly when the tidied text is
                // non-empty, whatever its state before.
                String teks=txtDiskon.getText().toString().replace("%","").trim();
                txtDiskon.setText(Utils.rapikanDiskon(teks));

                input_bDiskon=switchDiskon.isChecked();
                if (input_bDiskon)
                    input_Diskon=txtDiskon.getText().toString();
                else
                    input_Diskon="";

                // Each value is read only when its switch is on; an off switch stores 0, whatever
                // the field still shows.
                input_bPajak=switchPajak.isChecked();
                input_bInclusive=chkInclusive.isChecked();
                if (input_bPajak)
                    input_PajakPersen=Utils.stringCurToDouble(txtPajak.getText().toString());
                else
                    input_PajakPersen=0;

                input_bPajak2=switchPajak2.isChecked();
                if (input_bPajak2)
                    input_Pajak2Persen=Utils.stringCurToDouble(txtPajak2.getText().toString());
                else
                    input_Pajak2Persen=0;

                input_bOngkir=switchOngkir.isChecked();
                if (input_bOngkir)
                    input_Ongkir=Utils.stringCurToDouble(txtOngkir.getText().toString());
                else
                    input_Ongkir=0;

                input_bLainLain=switchLainLain.isChecked();
                // The label is taken whether or not switchLainLain is on.
                input_LabelLainLain=txtLabelLainLain.getText().toString();
                if (input_bLainLain)
                    input_LainLain=Utils.stringCurToDouble(txtLainLain.getText().toString());
                else
                    input_LainLain=0;

                // Saves all values for the note named by tabel and _no in one call, before the
                // note total is updated.
                Utils.simpanTambahan(this, tabel, _no,
                                     input_bDiskon, input_Diskon,
                                     input_bPajak, input_bInclusive, input_PajakPersen,
                        input_bPajak2, input_Pajak2Persen,
                        input_bOngkir, input_Ongkir,
                        input_bLainLain, input_LabelLainLain, input_LainLain);

                // Runs after the save, with tabel and _no identifying the same note.
                Utils.updateTotalNota(this, tabel, _no, true);

                // The result intent carries no extras; the caller receives only RESULT_OK.
                Intent intent=new Intent();
                setResult(RESULT_OK,intent);
                finish();

                return true;
            // Items not handled above go to the default handling.
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Reads the first tbsetting row: the Diskon, Pajak, Pajak2 and Ongkir labels come from
     * unprefixed columns, while the Pajak flags, percentages and LainLain label come from columns
     * starting with the Jual_ or Beli_ prefix, e.g. tabel "tbjual" reads "Jual_bPajak". Flags
     * count as set only when the stored integer is exactly 1. A non-empty label replaces the panel
     * text from the layout, and an empty one leaves it. When _no is "-1" the fields are loaded
     * with these defaults, and if tbsetting has no row those defaults are 0, false and "".
     */
    private void BacaSetting() {
        String prefixSetting = "";

        if (tabel.equals("tbjual"))
            prefixSetting = "Jual_";
        else
            prefixSetting = "Beli_";

        double  PajakPersen=0,Pajak2Persen=0;
        String LabelDiskon="",LabelPajak="",LabelPajak2="",LabelOngkir="",LabelLainLain="";
        boolean bPajak=false,bPajak2=false,bInclusive=false;

        DBHelper dbSetting=new DBHelper(Tambahan.this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
        SQLiteDatabase sqLiteDatabaseSetting=dbSetting.getWritableDatabase();

        Cursor cursorSetting=null;
        cursorSetting=sqLiteDatabaseSetting.rawQuery("SELECT * FROM tbsetting", null);

        if (cursorSetting != null && cursorSetting.moveToFirst()) {
            LabelDiskon   =cursorSetting.getString(cursorSetting.getColumnIndexOrThrow("LabelDISKON"));
            LabelPajak    =cursorSetting.getString(cursorSetting.getColumnIndexOrThrow("LabelPAJAK"));
            LabelPajak2   =cursorSetting.getString(cursorSetting.getColumnIndexOrThrow("LabelPAJAK2"));
            LabelOngkir   =cursorSetting.getString(cursorSetting.getColumnIndexOrThrow("LabelONGKIR"));

            bPajak        =cursorSetting.getInt(cursorSetting.getColumnIndexOrThrow(prefixSetting + "bPajak"))==1;
            bInclusive    =cursorSetting.getInt(cursorSetting.getColumnIndexOrThrow(prefixSetting + "bInclusive"))==1;
            bPajak2       =cursorSetting.getInt(cursorSetting.getColumnIndexOrThrow(prefixSetting + "bPajak2"))==1;

            PajakPersen   =cursorSetting.getDouble(cursorSetting.getColumnIndexOrThrow(prefixSetting + "PajakPersen"));
            Pajak2Persen  =cursorSetting.getDouble(cursorSetting.getColumnIndexOrThrow(prefixSetting + "Pajak2Persen"));

            LabelLainLain =cursorSetting.getString(cursorSetting.getColumnIndexOrThrow(prefixSetting + "LabelLainLain"));
        }
        cursorSetting.close();
        sqLiteDatabaseSetting.close();
        dbSetting.close();

        if (!LabelDiskon.isEmpty())
            lblPanelDiskon.setText(LabelDiskon);
        if (!LabelPajak.isEmpty())
            lblPanelPajak.setText(LabelPajak);
        if (!LabelPajak2.isEmpty())
            lblPanelPajak2.setText(LabelPajak2);
        if (!LabelOngkir.isEmpty())
            lblPanelOngkir.setText(LabelOngkir);

        // New note: start from the default tax settings
        if (_no.equals("-1")) {
            // These values override the tax settings and the LainLain label passed in the intent.
            // Each switch is set after its text, as the text watcher turns it on.
            txtPajak.setText(Utils.formatPersen(PajakPersen));
            switchPajak.setChecked(bPajak);
            chkInclusive.setChecked(bInclusive);

            txtPajak2.setText(Utils.formatPersen(Pajak2Persen));
            switchPajak2.setChecked(bPajak2);

            txtLabelLainLain.setText(LabelLainLain);
        }
    }
}

/*
 * Edits the app's localisation and receipt preferences, all kept in the tbsetting table. onCreate
 * wires the views, fills each spinner with fixed choices and defaults, and then calls BacaData.
 * BacaData loads the first tbsetting row into the widgets and decodes the pipe-delimited
 * SettingLain column into spinner positions, switches and texts. The toolbar OK item, behind an
 * optional password prompt, runs goSimpanData. goSimpanData calls SimpanData to rebuild
 * SettingLain from the widgets, write every column back and reload the global settings, then
 * raises refresh flags for other screens and closes. Receipt-number format is edited in the
 * FormatNoNota screen and shown again from GlobalVars in onActivityResult.
 */
package com.dorvaza.enota;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.dorvaza.enota.mod.DBHelper;
import com.dorvaza.enota.mod.GlobalVars;
import com.dorvaza.enota.mod.Utils;

/**
 * Every preference shown here is loaded by BacaData and written by SimpanData. A widget added to
 * the layout must therefore be handled in both methods, or its value will not survive a save.
 */
public class Lokalisasi extends AppCompatActivity {
    TextView txtBahasa, txtFormatNoNota, txtFormatTanggal, txtMataUang, txtDigitDesimal, lblSampelNominal, txtDeskripsiItem;
    TextView txtLabelNoNota, txtLabelTanggal, txtLabelKepadaYth, txtLabelNO, txtLabelBANYAKNYA, txtLabelNAMABARANG, txtLabelHARGA, txtLabeldisc, txtLabelJUMLAH, txtLabelTotalQty;
    TextView txtLabelTOTAL, txtLabelBAYAR, txtLabelSISA, txtLabelKEMBALI, txtLabelSUBTOTAL, txtLabelDISKON, txtLabelPAJAK, txtLabelINCLUSIVE, txtLabelPAJAK2, txtLabelONGKIR;
    TextView txtLabelHormatKami, txtLabelTandaTerima, txtLabelCatatan;
    TextView txtLogoStruk_W;
    EditText txtPIN;
    /**
     * Holds the PIN text from just before choosing "no PIN" emptied the field. BacaData also sets
     * it to the stored PIN, or to an empty string when there is none.
     */
    String prevPIN = "";
    Spinner cmbInputItemNota, cmbStrukTampilNoItem, cmbHargaNolTidakTampil, cmbPakaiPIN, cmbTampilStok, cmbTampilUrut, cmbFilterItemMaxRows, cmbAutoCreateNewItem, cmbInputBayar, cmbWatermarkLunas;
    Switch switchBranch, switchVarian, switchVarianDisable, switchRekeningToko, switchMarketplace;
    TextView lblBranch, lblVarian,lblVarianDisable, lblRekeningToko, lblMarketplace;
    ImageView imgHelpMarketplace;
    TextView txtLabelTotalJumlahHarga, txtLabelTotalJumlahDisc, txtLabelAt;
    /**
     * Fixed sample amount passed to Utils.formatCurParams with the current currency and decimal
     * texts, so lblSampelNominal previews how amounts will look.
     */
    double angkasampel = 1234.5;
    /**
     * Each array holds one spinner's labels. The chosen index, not the label text, is what
     * BacaData and SimpanData map to SettingLain tags, so reordering entries changes the meaning
     * of saved settings.
     */
    private String[] arrInputItemNota, arrStrukTampilNoItem, arrHargaNolTidakTampil, arrPakaiPIN, arrTampilStok, arrTampilUrut, arrFilterItemMaxRows, arrAutoCreateNewItem, arrInputBayar, arrWatermarkLunas;
    /**
     * Request code for the FormatNoNota screen. onActivityResult reacts to it only together with
     * RESULT_OK.
     */
    int UBAHFORMATNONOTA = 1;
    /**
     * Rekening toko feature flag as loaded on entry. goSimpanData compares it with the flag after
     * saving to decide whether Setting must rebuild its menu.
     */
    boolean prevPakaiRekeningToko = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Global settings are loaded before any view is built, so prevPakaiRekeningToko and the
        // NONOTA values that BacaData uses reflect the stored state.
        Utils.pemisahCurrency();
        Utils.BacaSettingUmum(this);
        prevPakaiRekeningToko = GlobalVars.SETTINGLAIN_FITURREKENINGTOKO;
        ActionBar actionBar = getSupportActionBar(); //get a reference to the action bar of the current activity
        actionBar.setDisplayHomeAsUpEnabled(true); //enable method for adding the back button
        actionBar.setDisplayShowCustomEnabled(true); //enable method for showing a custom layout in the action bar
        setContentView(R.layout.activity_lokalisasi);

        txtBahasa = findViewById(R.id.txtBahasa);
        txtFormatNoNota= findViewById(R.id.txtFormatNoNota);
        txtFormatTanggal = findViewById(R.id.txtFormatTanggal);
        txtMataUang = findViewById(R.id.txtMataUang);
        txtDigitDesimal = findViewById(R.id.txtDigitDesimal);
        lblSampelNominal = findViewById(R.id.lblSampelNominal);
        txtDeskripsiItem = findViewById(R.id.txtDeskripsiItem);
        txtLogoStruk_W = findViewById(R.id.txtLogoStruk_W);
        cmbInputItemNota = findViewById(R.id.cmbInputItemNota);
        cmbStrukTampilNoItem = findViewById(R.id.cmbStrukTampilNoItem);
        cmbHargaNolTidakTampil = findViewById(R.id.cmbHargaNolTidakTampil);
        cmbPakaiPIN = findViewById(R.id.cmbPakaiPIN);
        cmbTampilStok = findViewById(R.id.cmbTampilStok);
        cmbTampilUrut = findViewById(R.id.cmbTampilUrut);
        cmbFilterItemMaxRows = findViewById(R.id.cmbFilterItemMaxRows);
        cmbAutoCreateNewItem = findViewById(R.id.cmbAutoCreateNewItem);
        cmbInputBayar = findViewById(R.id.cmbInputBayar);
        cmbWatermarkLunas = findViewById(R.id.cmbWatermarkLunas);
        txtPIN = findViewById(R.id.txtPIN);
        txtLabelNoNota = findViewById(R.id.txtLabelNoNota);
        txtLabelTanggal = findViewById(R.id.txtLabelTanggal);
        txtLabelKepadaYth = findViewById(R.id.txtLabelKepadaYth);
        txtLabelNO = findViewById(R.id.txtLabelNO);
        txtLabelBANYAKNYA = findViewById(R.id.txtLabelBANYAKNYA);
        txtLabelNAMABARANG = findViewById(R.id.txtLabelNAMABARANG);
        txtLabelAt = findViewById(R.id.txtLabelAt);
        txtLabelHARGA = findViewById(R.id.txtLabelHARGA);
        txtLabeldisc = findViewById(R.id.txtLabeldisc);
        txtLabelJUMLAH = findViewById(R.id.txtLabelJUMLAH);
        txtLabelTotalJumlahHarga = findViewById(R.id.txtLabelTotalJumlahHarga);
        txtLabelTotalJumlahDisc = findViewById(R.id.txtLabelTotalJumlahDisc);
        txtLabelTotalQty = findViewById(R.id.txtLabelTotalQty);
        txtLabelTOTAL = findViewById(R.id.txtLabelTOTAL);
        txtLabelBAYAR = findViewById(R.id.txtLabelBAYAR);
        txtLabelSISA = findViewById(R.id.txtLabelSISA);
        txtLabelKEMBALI = findViewById(R.id.txtLabelKEMBALI);
        txtLabelSUBTOTAL = findViewById(R.id.txtLabelSUBTOTAL);
        txtLabelDISKON = findViewById(R.id.txtLabelDISKON);
        txtLabelPAJAK = findViewById(R.id.txtLabelPAJAK);
        txtLabelINCLUSIVE = findViewById(R.id.txtLabelINCLUSIVE);
        txtLabelPAJAK2 = findViewById(R.id.txtLabelPAJAK2);
        txtLabelONGKIR = findViewById(R.id.txtLabelONGKIR);
        txtLabelHormatKami = findViewById(R.id.txtLabelHormatKami);
        txtLabelTandaTerima = findViewById(R.id.txtLabelTandaTerima);
        txtLabelCatatan = findViewById(R.id.txtLabelCatatan);

        switchBranch = findViewById(R.id.switchBranch);
        switchVarian = findViewById(R.id.switchVarian);
        switchVarianDisable = findViewById(R.id.switchVarianDisable);
        switchRekeningToko = findViewById(R.id.switchRekeningToko);
        switchMarketplace = findViewById(R.id.switchMarketplace);
        lblBranch = findViewById(R.id.lblBranch);
        lblVarian = findViewById(R.id.lblVarian);
        lblVarianDisable = findViewById(R.id.lblVarianDisable);
        lblRekeningToko = findViewById(R.id.lblRekeningToko);
        lblMarketplace = findViewById(R.id.lblMarketplace);
        imgHelpMarketplace = findViewById(R.id.imgHelpMarketplace);

        // Position 1 means the TAMBAHITEMKEMBALIKENOTA tag is stored, and position 0 means it is
        // absent. These default selections only remain when tbsetting has no row, because BacaData
        // overwrites them otherwise.
        arrInputItemNota = new String[2];
        arrInputItemNota[0] = getResources().getString(R.string.select_inputitemnota_1);
        arrInputItemNota[1] = getResources().getString(R.string.select_inputitemnota_2);
        ArrayAdapter arrInputItemNotaAdapter = new ArrayAdapter(this,
                android.R.layout.simple_spinner_dropdown_item, arrInputItemNota);
        cmbInputItemNota.setAdapter(arrInputItemNotaAdapter);
        cmbInputItemNota.setSelection(0);//InputItemNota - default

        // For this spinner and for the zero-price, stock and order spinners, position 0 ("yes") is
        // saved as the presence of a tag. The default of 1 therefore matches a row without that
        // tag.
        arrStrukTampilNoItem = new String[2];
        arrStrukTampilNoItem[0] = getResources().getString(R.string.select_struktampilnoitem_ya);
        arrStrukTampilNoItem[1] = getResources().getString(R.string.select_struktampilnoitem_tidak);
        ArrayAdapter arrStrukTampilNoItemAdapter = new ArrayAdapter(this,
                android.R.layout.simple_spinner_dropdown_item, arrStrukTampilNoItem);
        cmbStrukTampilNoItem.setAdapter(arrStrukTampilNoItemAdapter);
        cmbStrukTampilNoItem.setSelection(1);

        arrHargaNolTidakTampil = new String[2];
        arrHargaNolTidakTampil[0] = getResources().getString(R.string.select_harganoltidaktampil_ya);
        arrHargaNolTidakTampil[1] = getResources().getString(R.string.select_harganoltidaktampil_tidak);
        ArrayAdapter arrHargaNolTidakTampilAdapter = new ArrayAdapter(this,
                android.R.layout.simple_spinner_dropdown_item, arrHargaNolTidakTampil);
        cmbHargaNolTidakTampil.setAdapter(arrHargaNolTidakTampilAdapter);
        cmbHargaNolTidakTampil.setSelection(1);

        // Choosing position 0 makes SimpanData require a PIN of at least six characters. BacaData
        // picks this position from whether Utils.getPIN returns text, not from a SettingLain flag
        // test.
        arrPakaiPIN = new String[2];
        arrPakaiPIN[0] = getResources().getString(R.string.select_ya);
        arrPakaiPIN[1] = getResources().getString(R.string.select_tidak);
        ArrayAdapter arrPakaiPINAdapter = new ArrayAdapter(this,
                android.R.layout.simple_spinner_dropdown_item, arrPakaiPIN);
        cmbPakaiPIN.setAdapter(arrPakaiPINAdapter);
        cmbPakaiPIN.setSelection(1);

        arrTampilStok = new String[2];
        arrTampilStok[0] = getResources().getString(R.string.select_ya);
        arrTampilStok[1] = getResources().getString(R.string.select_tidak);
        ArrayAdapter arrTampilStokAdapter = new ArrayAdapter(this,
                android.R.layout.simple_spinner_dropdown_item, arrTampilStok);
        cmbTampilStok.setAdapter(arrTampilStokAdapter);
        cmbTampilStok.setSelection(1);

        arrTampilUrut = new String[2];
        arrTampilUrut[0] = getResources().getString(R.string.select_ya);
        arrTampilUrut[1] = getResources().getString(R.string.select_tidak);
        ArrayAdapter arrTampilUrutAdapter = new ArrayAdapter(this,
                android.R.layout.simple_spinner_dropdown_item, arrTampilUrut);
        cmbTampilUrut.setAdapter(arrTampilUrutAdapter);
        cmbTampilUrut.setSelection(1);

        // The position itself, 0 to 4, is stored under FILTERITEMMAXROWS, not the row count shown
        // in the label. For example, picking the second entry saves "=1", and BacaData passes 1
        // straight back to setSelection.
        arrFilterItemMaxRows = new String[5];
        arrFilterItemMaxRows[0] = getResources().getString(R.string.select_15);
        arrFilterItemMaxRows[1] = getResources().getString(R.string.select_30);
        arrFilterItemMaxRows[2] = getResources().getString(R.string.select_50);
        arrFilterItemMaxRows[3] = getResources().getString(R.string.select_75);
        arrFilterItemMaxRows[4] = getResources().getString(R.string.select_100);
        ArrayAdapter arrFilterItemMaxRowsadapter = new ArrayAdapter(this,
                android.R.layout.simple_spinner_dropdown_item, arrFilterItemMaxRows);
        cmbFilterItemMaxRows.setAdapter(arrFilterItemMaxRowsadapter);
        cmbFilterItemMaxRows.setSelection(1);

        // Position 0 saves AUTOCREATENEWITEM and position 1 saves DONTCREATENEWITEM, so every save
        // writes exactly one of the two. A row with neither tag is read back as position 0.
        arrAutoCreateNewItem = new String[2];
        arrAutoCreateNewItem[0] = getResources().getString(R.string.select_ya);
        arrAutoCreateNewItem[1] = getResources().getString(R.string.select_tidak);
        ArrayAdapter arrAutoCreateNewItemAdapter = new ArrayAdapter(this,
                android.R.layout.simple_spinner_dropdown_item, arrAutoCreateNewItem);
        cmbAutoCreateNewItem.setAdapter(arrAutoCreateNewItemAdapter);
        cmbAutoCreateNewItem.setSelection(1);

        // Positions 1 to 4 each map to one INPUTBAYAR tag, and position 0 maps to none. The same
        // number is kept in GlobalVars.SETTINGLAIN_INPUTBAYAR_PREFERENSI, so the entry order here
        // must match those preference codes.
        arrInputBayar = new String[5];
        arrInputBayar[0] = getResources().getString(R.string.hint_inputbayar_tidakdiatur);
        arrInputBayar[1] = getResources().getString(R.string.hint_inputbayar_haruslunas);
        arrInputBayar[2] = getResources().getString(R.string.hint_inputbayar_cashharuslunas);
        arrInputBayar[3] = getResources().getString(R.string.hint_inputbayar_autoisi);
        arrInputBayar[4] = getResources().getString(R.string.hint_inputbayar_cashautoisi);
        ArrayAdapter arrInputBayarAdapter = new ArrayAdapter(this,
                android.R.layout.simple_spinner_dropdown_item, arrInputBayar);
        cmbInputBayar.setAdapter(arrInputBayarAdapter);
        cmbInputBayar.setSelection(0);

        // Position 1 saves the JANGANTAMPILWATERMARKLUNAS tag. The default of "yes" therefore
        // corresponds to the tag being absent.
        arrWatermarkLunas = new String[2];
        arrWatermarkLunas[0] = getResources().getString(R.string.select_ya);
        arrWatermarkLunas[1] = getResources().getString(R.string.select_tidak);
        ArrayAdapter arrWatermarkLunasAdapter = new ArrayAdapter(this,
                android.R.layout.simple_spinner_dropdown_item, arrWatermarkLunas);
        cmbWatermarkLunas.setAdapter(arrWatermarkLunasAdapter);
        cmbWatermarkLunas.setSelection(0);

        // Picking a language only changes the displayed text. The chosen name is written unchanged
        // to the Bahasa column on save.
        txtBahasa.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(Lokalisasi.this);
                String dialogTitle = getResources().getString(R.string.dialog_bahasa);
                builder.setTitle(dialogTitle);
                final String[] dialogItems = {
                        getResources().getString(R.string.dialog_bahasa_inggris) ,
                        getResources().getString(R.string.dialog_bahasa_indonesia),
                        getResources().getString(R.string.dialog_bahasa_spanyol) };

                builder.setItems(dialogItems, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        txtBahasa.setText(dialogItems[which]);
                    }
                });
                builder.show();

            }
        });

        // The number format is edited by FormatNoNota. This screen only refreshes its preview text
        // in onActivityResult.
        txtFormatNoNota.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Lokalisasi.this, FormatNoNota.class);
                startActivityForResult(intent, UBAHFORMATNONOTA);
            }
        });

        // The label picked here is saved unchanged to the FormatTanggal column, so the dialog text
        // is the stored value.
        txtFormatTanggal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(Lokalisasi.this);
                String dialogTitle = getResources().getString(R.string.dialog_formattanggal);
                builder.setTitle(dialogTitle);
                final String[] dialogItems = {
                        getResources().getString(R.string.dialog_formattanggal_ddmmyyyy),
                        getResources().getString(R.string.dialog_formattanggal_mmddyyyy),
                        getResources().getString(R.string.dialog_formattanggal_yyyymmdd) };

                builder.setItems(dialogItems, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        txtFormatTanggal.setText(dialogItems[which]);

                    }
                });
                builder.show();
            }
        });

        // The sample amount refreshes when the currency field loses focus, not on each keystroke.
        // It uses the currency text as typed and the current decimal text.
        txtMataUang.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (! hasFocus) {
                    lblSampelNominal.setText(Utils.formatCurParams(angkasampel,
                            txtMataUang.getText().toString(), txtDigitDesimal.getText().toString())
                            + " ");
                }
            }
        });

        // Picking an entry updates both the decimal text and the sample amount at once. The picked
        // label is later saved unchanged as DigitDesimal.
        txtDigitDesimal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(Lokalisasi.this);
                String dialogTitle = getResources().getString(R.string.dialog_digitdesimal);
                builder.setTitle(dialogTitle);
                final String[] dialogItems = {
                        getResources().getString(R.string.dialog_digitdesimal_0),
                        getResources().getString(R.string.dialog_digitdesimal_1),
                        getResources().getString(R.string.dialog_digitdesimal_2),
                        getResources().getString(R.string.dialog_digitdesimal_3),
                        getResources().getString(R.string.dialog_digitdesimal_4),
                        getResources().getString(R.string.dialog_digitdesimal_1b),
                        getResources().getString(R.string.dialog_digitdesimal_2b),
                        getResources().getString(R.string.dialog_digitdesimal_3b),
                        getResources().getString(R.string.dialog_digitdesimal_4b),
                };

                builder.setItems(dialogItems, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        txtDigitDesimal.setText(dialogItems[which]);
                        lblSampelNominal.setText(Utils.formatCurParams(angkasampel, 
                                txtMataUang.getText().toString(), 
                                txtDigitDesimal.getText().toString()) + " ");
                    }
                });
                builder.show();
            }
        });

        // The chosen text becomes the DESKRIPSIITEM value in SettingLain. On the next load,
        // BacaData replaces other languages' default item-name wording with the current language's
        // first choice.
        txtDeskripsiItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(Lokalisasi.this);
                String dialogTitle = getResources().getString(R.string.hint_deskripsiitem);
                builder.setTitle(dialogTitle);
                final String[] dialogItems = {
                        getResources().getString(R.string.select_deskripsiitem_1),
                        getResources().getString(R.string.select_deskripsiitem_2),
                        getResources().getString(R.string.select_deskripsiitem_3),
                        getResources().getString(R.string.select_deskripsiitem_4)
                };

                builder.setItems(dialogItems, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        txtDeskripsiItem.setText(dialogItems[which]);
                    }
                });
                builder.show();
            }
        });

        // Choosing position 1 ("no PIN") stores the typed PIN in prevPIN and empties the field.
        // Choosing "yes" again does not put it back, so the user must retype it.
        cmbPakaiPIN.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position == 1) {
                    prevPIN = txtPIN.getText().toString();
                    txtPIN.setText("");
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // The variant switch starts editable and visible. BacaData swaps in the disabled twin only
        // when variant rows exist.
        lblVarian.setVisibility(View.VISIBLE);
        switchVarian.setVisibility(View.VISIBLE);
        lblVarianDisable.setVisibility(View.INVISIBLE);
        switchVarianDisable.setVisibility(View.INVISIBLE); //Disable Switch Varian
        // The marketplace switch and its help icon appear only when GlobalVars.bMARKETPLACEREADY
        // is set or the stored Email setting equals one fixed value. Otherwise they are GONE and
        // take no layout space.
        String email = Utils.BacaSetting(this, "Email");
        if (! GlobalVars.bMARKETPLACEREADY && !email.equals("developer@mail.example")) {
            lblMarketplace.setVisibility(View.GONE);
            switchMarketplace.setVisibility(View.GONE);
            imgHelpMarketplace.setVisibility(View.GONE);
        }else {
            lblMarketplace.setVisibility(View.VISIBLE);
            switchMarketplace.setVisibility(View.VISIBLE);
            imgHelpMarketplace.setVisibility(View.VISIBLE);
        }
        // The help icon opens an information box whose OK callback does nothing beyond closing it.
        imgHelpMarketplace.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utils.KotakInfo(Lokalisasi.this,
                        getResources().getString(R.string.marketplace_help_judul),
                        getResources().getString(R.string.marketplace_help_keterangan),
                        new Utils.InterfaceKotakInfo() {
                            @Override
                            public void onclickOK() { }
                        });
            }
        });

        // Loading must come after the adapters and default selections are set, since BacaData
        // overwrites those positions with the stored values.
        BacaData();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates a menu whose OK item is handled in onOptionsItemSelected.
        getMenuInflater().inflate(R.menu.okonly, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.mnuOK:
                // A non-empty stored Passwd puts saving behind a password prompt. A zero result
                // from the prompt callback leaves the screen open and saves nothing.
                String Passwd = Utils.BacaSetting(this, "Passwd");
                if (Passwd.isEmpty()) {
                    goSimpanData();
                } else {
                    Utils.TanyaPasswd(this, getString(R.string.password_popup_preferensi), new Utils.ListenerPasswd() {
                                @Override
                                public void onReturnValue(int cek) {
                                    if (cek != 0) {
                                        goSimpanData();
                                    }
                                }
                            }
                    );
                }
                return true;
            // Up navigation leaves without saving any edits made on this screen.
            case android.R.id.home:
                onBackPressed();
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * A cancelled result returns at once. An OK result for the number-format request rebuilds the
     * preview from the NONOTA globals the same way BacaData does: the prefix followed by
     * Utils.leadZero("0", digit count), or "---" when numbering is off.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_CANCELED) {
            return;
        }
        if (requestCode == UBAHFORMATNONOTA && resultCode == RESULT_OK) {
            if (GlobalVars.NONOTA_PAKAI) {
                txtFormatNoNota.setText(GlobalVars.NONOTA_PREFIX + Utils.leadZero("0", GlobalVars.NONOTA_DIGIT));
            } else {
                txtFormatNoNota.setText("---");
            }
        }
    }

    /**
     * Nothing happens when SimpanData rejects the input, so the screen stays open for correction.
     * On success, an owner value of "1" sets MainActivity.bUploadLokalisasi. A change in the
     * rekening toko flag, between the value captured in onCreate and the global refreshed by
     * SimpanData's closing BacaSettingUmum call, sets Setting.bRefreshMenu before the screen
     * finishes.
     */
    private void goSimpanData() {
        if (SimpanData()) {
            if (MainActivity.getPemilikUsaha.equals("1")) {
                MainActivity.bUploadLokalisasi = true;
            }
            if (prevPakaiRekeningToko != GlobalVars.SETTINGLAIN_FITURREKENINGTOKO) {
                Setting.bRefreshMenu = true;
            }
            finish();
        }
    }

    /**
     * Reads the first tbsetting row into the widgets; if the table is empty, every widget keeps
     * its onCreate default. Plain columns go straight into text views. SettingLain is decoded with
     * two patterns: "|TAG|" flags tested with contains, and "|TAG=value|" pairs cut out up to the
     * next pipe. Finally it probes the three variant tables and closes the helper.
     */
    private void BacaData() {
        DBHelper dbHelper = new DBHelper(this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM tbsetting", null);
        if (cursor != null && cursor.moveToFirst()) {
            String namaField = "Bahasa";
            // An empty Bahasa column falls back to the language name from the current resources.
            String tmpText = cursor.getString(cursor.getColumnIndexOrThrow(namaField));
            if (tmpText.isEmpty()) {
                txtBahasa.setText(getResources().getString(R.string.bahasa));
            } else {
                txtBahasa.setText(tmpText);
            }
            if (GlobalVars.NONOTA_PAKAI) {
                txtFormatNoNota.setText(GlobalVars.NONOTA_PREFIX + Utils.leadZero("0", GlobalVars.NONOTA_DIGIT));
            } else {
                txtFormatNoNota.setText("---");
            }
            namaField = "FormatTanggal";
            txtFormatTanggal.setText(cursor.getString(cursor.getColumnIndexOrThrow(namaField)));
            namaField = "MataUang";
            txtMataUang.setText(cursor.getString(cursor.getColumnIndexOrThrow(namaField)));
            namaField = "DigitDesimal";
            tmpText = cursor.getString(cursor.getColumnIndexOrThrow(namaField));
            // Adapts the stored decimal text to the current separator. When Utils.pemisahpecahan
            // is ".", every comma becomes a dot, so "0,00" turns into "0.00". Otherwise every dot
            // is replaced by that separator.
            if (Utils.pemisahpecahan.equals(".")) {
                tmpText = tmpText.replace(",", Utils.pemisahpecahan);
            }else {
                tmpText = tmpText.replace(".", Utils.pemisahpecahan);
            }
            txtDigitDesimal.setText(tmpText);

            namaField = "LabelNoNota";
            txtLabelNoNota.setText(cursor.getString(cursor.getColumnIndexOrThrow(namaField)));
            namaField = "LabelTanggal";
            txtLabelTanggal.setText(cursor.getString(cursor.getColumnIndexOrThrow(namaField)));
            namaField = "LabelKepadaYth";
            txtLabelKepadaYth.setText(cursor.getString(cursor.getColumnIndexOrThrow(namaField)));
            namaField = "LabelNO";
            txtLabelNO.setText(cursor.getString(cursor.getColumnIndexOrThrow(namaField)));
            namaField = "LabelBANYAKNYA";
            txtLabelBANYAKNYA.setText(cursor.getString(cursor.getColumnIndexOrThrow(namaField)));
            namaField = "LabelNAMABARANG";
            txtLabelNAMABARANG.setText(cursor.getString(cursor.getColumnIndexOrThrow(namaField)));
            namaField = "LabelHARGA";
            txtLabelHARGA.setText(cursor.getString(cursor.getColumnIndexOrThrow(namaField)));
            namaField = "Labeldisc";
            txtLabeldisc.setText(cursor.getString(cursor.getColumnIndexOrThrow(namaField)));
            namaField = "LabelJUMLAH";
            txtLabelJUMLAH.setText(cursor.getString(cursor.getColumnIndexOrThrow(namaField)));
            namaField = "LabelTotalQty";
            txtLabelTotalQty.setText(cursor.getString(cursor.getColumnIndexOrThrow(namaField)));
            namaField = "LabelTOTAL";
            txtLabelTOTAL.setText(cursor.getString(cursor.getColumnIndexOrThrow(namaField)));
            namaField = "LabelBAYAR";
            txtLabelBAYAR.setText(cursor.getString(cursor.getColumnIndexOrThrow(namaField)));
            namaField = "LabelSISA";
            txtLabelSISA.setText(cursor.getString(cursor.getColumnIndexOrThrow(namaField)));
            namaField = "LabelKEMBALI";
            txtLabelKEMBALI.setText(cursor.getString(cursor.getColumnIndexOrThrow(namaField)));
            namaField = "LabelSUBTOTAL";
            txtLabelSUBTOTAL.setText(cursor.getString(cursor.getColumnIndexOrThrow(namaField)));
            namaField = "LabelDISKON";
            txtLabelDISKON.setText(cursor.getString(cursor.getColumnIndexOrThrow(namaField)));
            namaField = "LabelPAJAK";
            txtLabelPAJAK.setText(cursor.getString(cursor.getColumnIndexOrThrow(namaField)));
            namaField = "LabelINCLUSIVE";
            txtLabelINCLUSIVE.setText(cursor.getString(cursor.getColumnIndexOrThrow(namaField)));
            namaField = "LabelPAJAK2";
            txtLabelPAJAK2.setText(cursor.getString(cursor.getColumnIndexOrThrow(namaField)));
            namaField = "LabelONGKIR";
            txtLabelONGKIR.setText(cursor.getString(cursor.getColumnIndexOrThrow(namaField)));

            namaField = "LabelHormatKami";
            txtLabelHormatKami.setText(cursor.getString(cursor.getColumnIndexOrThrow(namaField)));
            namaField = "LabelTandaTerima";
            txtLabelTandaTerima.setText(cursor.getString(cursor.getColumnIndexOrThrow(namaField)));
            namaField = "LabelCatatan";
            txtLabelCatatan.setText(cursor.getString(cursor.getColumnIndexOrThrow(namaField)));

            String SettingLain, tmpStr, strCari;
            namaField = "SettingLain";
            SettingLain = cursor.getString(cursor.getColumnIndexOrThrow(namaField));
            // Extraction works the same way for every "|TAG=value|" entry. With SettingLain
            // "|A=x|B=y|" and strCari "|B=", substring gives "|B=y|", removing strCari leaves
            // "y|", and cutting before the first pipe yields "y". Note that replace removes every
            // occurrence of strCari, not just the first.
            strCari = "|"+GlobalVars.TAG_SETTINGLAIN_DESKRIPSIITEM+"=";
            if (SettingLain.contains(strCari)) {
                tmpStr = SettingLain.substring(SettingLain.indexOf(strCari));
                tmpStr = tmpStr.replace(strCari, "");
                int padmulai = 0;
                int padakhir = tmpStr.indexOf("|");
                tmpStr = tmpStr.substring(padmulai, padakhir);
                String nama_item = "";
                // The active language is found by comparing R.string.bahasa with the three
                // language names. The other two languages' default wordings ("Nama Item", "Item
                // Name", "Nombre del artículo") become this language's first description choice,
                // while custom text stays as saved.
                if (getResources().getString(R.string.bahasa).equals(getResources().getString(R.string.dialog_bahasa_inggris))) {
                    nama_item = getResources().getString(R.string.select_deskripsiitem_1);
                    tmpStr = tmpStr.replace("Nama Item", nama_item);
                    tmpStr = tmpStr.replace("Nombre del artículo", nama_item);
                } else if (getResources().getString(R.string.bahasa).equals(getResources().getString(R.string.dialog_bahasa_indonesia))) {
                    nama_item = getResources().getString(R.string.select_deskripsiitem_1);
                    tmpStr = tmpStr.replace("Item Name", nama_item);
                    tmpStr = tmpStr.replace("Nombre del artículo", nama_item);
                } else if (getResources().getString(R.string.bahasa).equals(getResources().getString(R.string.dialog_bahasa_spanyol))) {
                    nama_item = getResources().getString(R.string.select_deskripsiitem_1);
                    tmpStr = tmpStr.replace("Item Name", nama_item);
                    tmpStr = tmpStr.replace("Nama Item", nama_item);
                }
                txtDeskripsiItem.setText(tmpStr);
            }
            // Flags are matched with a pipe on both sides. SimpanData wraps every entry as its own
            // "|...|" block, so neighbours meet as "||" and each tag stays pipe-bounded.
            strCari = "|"+GlobalVars.TAG_SETTINGLAIN_TAMBAHITEMKEMBALIKENOTA+"|";
            if (SettingLain.contains(strCari)) {
                cmbInputItemNota.setSelection(1);
            } else {
                cmbInputItemNota.setSelection(0);
            }
            // Tag present means "yes", which is position 0; the same holds for the zero-price,
            // stock and order checks below.
            strCari = "|"+GlobalVars.TAG_SETTINGLAIN_STRUKTAMPILNOITEM+"|";
            if (SettingLain.contains(strCari)) {
                cmbStrukTampilNoItem.setSelection(0);
            } else {
                cmbStrukTampilNoItem.setSelection(1);
            }
            // AUTOCREATENEWITEM is checked first, and only an explicit DONTCREATENEWITEM selects
            // "no". A row with neither tag is read back as "yes".
            strCari = "|"+GlobalVars.TAG_SETTINGLAIN_AUTOCREATENEWITEM+"|";
            if (SettingLain.contains(strCari)) {
                cmbAutoCreateNewItem.setSelection(0);
            } else {
                strCari = "|"+GlobalVars.TAG_SETTINGLAIN_DONTCREATENEWITEM+"|";
                if (SettingLain.contains(strCari)) {
                    cmbAutoCreateNewItem.setSelection(1);
                } else {
                    cmbAutoCreateNewItem.setSelection(0);
                }
            }
            // The checks run in order and the first tag found decides, giving preferences 1 to 4.
            // With no tag the preference is 0, and the spinner is then set to the same number.
            strCari = "|"+GlobalVars.TAG_SETTINGLAIN_INPUTBAYAR_HARUSSEBELUMCETAK+"|";
            if (SettingLain.contains(strCari)) {
                GlobalVars.SETTINGLAIN_INPUTBAYAR_PREFERENSI = 1;
            } else {
                strCari = "|"+GlobalVars.TAG_SETTINGLAIN_INPUTBAYAR_HANYACASHSEBELUMCETAK+"|";
                if (SettingLain.contains(strCari)) {
                    GlobalVars.SETTINGLAIN_INPUTBAYAR_PREFERENSI = 2;
                } else {
                    strCari = "|"+GlobalVars.TAG_SETTINGLAIN_INPUTBAYAR_TERISIOTOMATIS+"|";
                    if (SettingLain.contains(strCari)) {
                        GlobalVars.SETTINGLAIN_INPUTBAYAR_PREFERENSI = 3;
                    } else {
                        strCari = "|"+GlobalVars.TAG_SETTINGLAIN_INPUTBAYAR_HANYACASHTERISIOTOMATIS+"|";
                        if (SettingLain.contains(strCari)) {
                            GlobalVars.SETTINGLAIN_INPUTBAYAR_PREFERENSI = 4;
                        } else {
                            GlobalVars.SETTINGLAIN_INPUTBAYAR_PREFERENSI = 0;
                        }
                    }
                }
            }
            cmbInputBayar.setSelection(GlobalVars.SETTINGLAIN_INPUTBAYAR_PREFERENSI);
            // The tag stores the negative choice, so its presence selects position 1 ("no
            // watermark").
            strCari = "|"+GlobalVars.TAG_SETTINGLAIN_JANGANTAMPILWATERMARKLUNAS+"|";
            if (SettingLain.contains(strCari)) {
                cmbWatermarkLunas.setSelection(1);
            } else {
                cmbWatermarkLunas.setSelection(0);
            }
            strCari = "|"+GlobalVars.TAG_SETTINGLAIN_HARGANOLTIDAKTAMPIL+"|";
            if (SettingLain.contains(strCari)) {
                cmbHargaNolTidakTampil.setSelection(0);
            } else {
                cmbHargaNolTidakTampil.setSelection(1);
            }
            strCari = "|"+GlobalVars.TAG_SETTINGLAIN_TAMPILSTOK+"|";
            if (SettingLain.contains(strCari)) {
                cmbTampilStok.setSelection(0);
            } else {
                cmbTampilStok.setSelection(1);
            }
            strCari = "|"+GlobalVars.TAG_SETTINGLAIN_TAMPILURUT+"|";
            if (SettingLain.contains(strCari)) {
                cmbTampilUrut.setSelection(0);
            } else {
                cmbTampilUrut.setSelection(1);
            }

            // Label overrides are applied only when their entry exists. Otherwise the text view
            // keeps whatever the layout gives it, and that text is saved back on OK.
            strCari = "|"+GlobalVars.TAG_SETTINGLAIN_LABELTOTALJUMLAHHARGA+"=";
            if (SettingLain.contains(strCari)) {
                tmpStr = SettingLain.substring(SettingLain.indexOf(strCari));
                tmpStr = tmpStr.replace(strCari, "");
                int padmulai = 0;
                int padakhir = tmpStr.indexOf("|");
                tmpStr = tmpStr.substring(padmulai, padakhir);
                txtLabelTotalJumlahHarga.setText(tmpStr);
            }
            strCari = "|"+GlobalVars.TAG_SETTINGLAIN_LABELTOTALJUMLAHDISC+"=";
            if (SettingLain.contains(strCari)) {
                tmpStr = SettingLain.substring(SettingLain.indexOf(strCari));
                tmpStr = tmpStr.replace(strCari, "");
                int padmulai = 0;
                int padakhir = tmpStr.indexOf("|");
                tmpStr = tmpStr.substring(padmulai, padakhir);
                txtLabelTotalJumlahDisc.setText(tmpStr);
            }
            strCari = "|"+GlobalVars.TAG_SETTINGLAIN_LABELAT+"=";
            if (SettingLain.contains(strCari)) {
                tmpStr = SettingLain.substring(SettingLain.indexOf(strCari));
                tmpStr = tmpStr.replace(strCari, "");
                int padmulai = 0;
                int padakhir = tmpStr.indexOf("|");
                tmpStr = tmpStr.substring(padmulai, padakhir);
                txtLabelAt.setText(tmpStr);
            }
            // PIN state comes from Utils.getPIN rather than from SettingLain. A non-empty result
            // selects "yes" and fills both the field and prevPIN; otherwise "no" is selected and
            // both are cleared.
            tmpStr = Utils.getPIN(this);
            if (! tmpStr.isEmpty()) {
                cmbPakaiPIN.setSelection(0);
                txtPIN.setText(tmpStr);
                prevPIN = tmpStr;
            } else {
                cmbPakaiPIN.setSelection(1);
                txtPIN.setText("");
                prevPIN = "";
            }

            // The logo width text is restored as stored; SimpanData writes it back unchanged.
            strCari = "|"+GlobalVars.TAG_SETTINGLAIN_PANJANGLOGOSTRUK+"=";
            if (SettingLain.contains(strCari)) {
                tmpStr = SettingLain.substring(SettingLain.indexOf(strCari));
                tmpStr = tmpStr.replace(strCari, "");
                int padmulai = 0;
                int padakhir = tmpStr.indexOf("|");
                tmpStr = tmpStr.substring(padmulai, padakhir);
                txtLogoStruk_W.setText(tmpStr);
            }

            // The stored value is a spinner position and goes straight to setSelection. Without
            // the tag, position 1, the second entry, is used.
            strCari = "|"+GlobalVars.TAG_SETTINGLAIN_FILTERITEMMAXROWS+"=";
            if (SettingLain.contains(strCari)) {
                tmpStr = SettingLain.substring(SettingLain.indexOf(strCari));
                tmpStr = tmpStr.replace(strCari, "");
                int padmulai = 0;
                int padakhir = tmpStr.indexOf("|");
                tmpStr = tmpStr.substring(padmulai, padakhir);
                cmbFilterItemMaxRows.setSelection(Integer.valueOf(tmpStr));
            } else {
                cmbFilterItemMaxRows.setSelection(1);
            }
            // The sample amount is formatted only after both the currency and decimal texts are
            // loaded.
            lblSampelNominal.setText(Utils.formatCurParams(angkasampel, txtMataUang.getText().toString(), txtDigitDesimal.getText().toString()) + " ");

            // Each feature switch is checked exactly when its pipe-bounded tag is present.
            strCari = "|"+GlobalVars.TAG_SETTINGLAIN_FITURBRANCH+"|";
            if (SettingLain.contains(strCari)) {
                switchBranch.setChecked(true);
            } else {
                switchBranch.setChecked(false);
            }
            strCari = "|"+GlobalVars.TAG_SETTINGLAIN_FITURVARIAN+"|";
            if (SettingLain.contains(strCari)) {
                switchVarian.setChecked(true);
            } else {
                switchVarian.setChecked(false);
            }
            strCari = "|"+GlobalVars.TAG_SETTINGLAIN_FITURREKENINGTOKO+"|";
            if (SettingLain.contains(strCari)) {
                switchRekeningToko.setChecked(true);
            } else {
                switchRekeningToko.setChecked(false);
            }
            strCari = "|"+GlobalVars.TAG_SETTINGLAIN_FITURMARKETPLACE+"|";
            if (SettingLain.contains(strCari)) {
                switchMarketplace.setChecked(true);
            } else {
                switchMarketplace.setChecked(false);
            }
            // Once variant data exists, the variant feature stays on and cannot be switched off
            boolean ADAVARIAN = false;
            // A row in any of tbbarangvarian, tbjualitemvarian or tbbeliitemvarian counts;
            // moveToFirst returning true is the only test. Each cursor is closed before the
            // variable is reused for the next query.
            cursor = db.rawQuery("SELECT * FROM tbbarangvarian", null);
            if (cursor != null && cursor.moveToFirst()) {
                ADAVARIAN = true;
            }
            cursor.close();
            cursor = db.rawQuery("SELECT * FROM tbjualitemvarian", null);
            if (cursor != null && cursor.moveToFirst()) {
                ADAVARIAN = true;
            }
            cursor.close();
            cursor = db.rawQuery("SELECT * FROM tbbeliitemvarian", null);
            if (cursor != null && cursor.moveToFirst()) {
                ADAVARIAN = true;
            }
            cursor.close();
            // The editable switch stays checked but is hidden, so SimpanData keeps writing the
            // FITURVARIAN tag. The disabled twin shown in its place only displays the locked
            // state.
            if (ADAVARIAN) {
                switchVarian.setChecked(true);
                switchVarian.setEnabled(false); //Disable Switch Varian ini
                switchVarianDisable.setChecked(true);
                switchVarianDisable.setEnabled(false); //Disable Switch Varian
                switchVarian.setVisibility(View.INVISIBLE);
                switchVarianDisable.setVisibility(View.VISIBLE); //Disable Switch Varian
            }
        }
        cursor.close();
        dbHelper.close();
    }

    /**
     * Returns false without touching the database when "yes PIN" is chosen and the field holds
     * fewer than six characters, moving focus to the field. Otherwise it writes every column plus
     * a freshly built SettingLain, reloads global settings through Utils.BacaSettingUmum and
     * returns true.
     */
    private boolean SimpanData() {
        if (cmbPakaiPIN.getSelectedItemPosition() == 0) { //ya
            // Only the length is checked: any text of six or more characters passes.
            if (txtPIN.getText().length() < 6){
                Toast.makeText(this, "PIN harus 6 digit", Toast.LENGTH_LONG).show();
                txtPIN.requestFocus();
                return false;
            }
        }
        DBHelper dbHelper = new DBHelper(this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        // Text columns are saved exactly as displayed, including the language name and the date
        // and decimal labels picked from dialogs.
        cv.put("Bahasa", txtBahasa.getText().toString());

        cv.put("FormatTanggal", txtFormatTanggal.getText().toString());
        cv.put("MataUang", txtMataUang.getText().toString());
        cv.put("DigitDesimal", txtDigitDesimal.getText().toString());

        cv.put("LabelNoNota", txtLabelNoNota.getText().toString());
        cv.put("LabelTanggal", txtLabelTanggal.getText().toString());
        cv.put("LabelKepadaYth", txtLabelKepadaYth.getText().toString());
        cv.put("LabelNO", txtLabelNO.getText().toString());
        cv.put("LabelBANYAKNYA", txtLabelBANYAKNYA.getText().toString());
        cv.put("LabelNAMABARANG", txtLabelNAMABARANG.getText().toString());
        cv.put("LabelHARGA", txtLabelHARGA.getText().toString());
        cv.put("Labeldisc", txtLabeldisc.getText().toString());
        cv.put("LabelJUMLAH", txtLabelJUMLAH.getText().toString());
        cv.put("LabelTotalQty", txtLabelTotalQty.getText().toString());
        cv.put("LabelTOTAL", txtLabelTOTAL.getText().toString());
        cv.put("LabelBAYAR", txtLabelBAYAR.getText().toString());
        cv.put("LabelSISA", txtLabelSISA.getText().toString());
        cv.put("LabelKEMBALI", txtLabelKEMBALI.getText().toString());
        cv.put("LabelSUBTOTAL", txtLabelSUBTOTAL.getText().toString());
        cv.put("LabelDISKON", txtLabelDISKON.getText().toString());
        cv.put("LabelPAJAK", txtLabelPAJAK.getText().toString());
        cv.put("LabelINCLUSIVE", txtLabelINCLUSIVE.getText().toString());
        cv.put("LabelPAJAK2", txtLabelPAJAK2.getText().toString());
        cv.put("LabelONGKIR", txtLabelONGKIR.getText().toString());

        cv.put("LabelHormatKami", txtLabelHormatKami.getText().toString());
        cv.put("LabelTandaTerima", txtLabelTandaTerima.getText().toString());
        cv.put("LabelCatatan", txtLabelCatatan.getText().toString());

        // SettingLain is rebuilt from scratch on each save, so any entry this method does not
        // write is dropped from the column. Each entry is appended as its own "|...|" block, the
        // layout that BacaData's contains and substring logic expects.
        StringBuilder SettingLain = new StringBuilder();
        String strSetting;
        // The description entry is always written, even when its text is empty, so BacaData finds
        // it on every later load.
        strSetting = "|"+GlobalVars.TAG_SETTINGLAIN_DESKRIPSIITEM+"="+ txtDeskripsiItem.getText().toString() +"|";
        SettingLain.append(strSetting);
        if (cmbInputItemNota.getSelectedItemPosition() == 1) {
            strSetting = "|"+GlobalVars.TAG_SETTINGLAIN_TAMBAHITEMKEMBALIKENOTA+"|";
            SettingLain.append(strSetting);
        }
        if (cmbStrukTampilNoItem.getSelectedItemPosition() == 0) {
            strSetting = "|"+GlobalVars.TAG_SETTINGLAIN_STRUKTAMPILNOITEM+"|";
            SettingLain.append(strSetting);
        }
        if (cmbAutoCreateNewItem.getSelectedItemPosition() == 0) {
            strSetting = "|"+GlobalVars.TAG_SETTINGLAIN_AUTOCREATENEWITEM+"|";
            SettingLain.append(strSetting);
        } else {
            strSetting = "|"+GlobalVars.TAG_SETTINGLAIN_DONTCREATENEWITEM+"|";
            SettingLain.append(strSetting);
        }
        // Position 0 writes no INPUTBAYAR tag, matching BacaData's fallback to preference 0.
        if (cmbInputBayar.getSelectedItemPosition() == 1) {
            strSetting = "|"+GlobalVars.TAG_SETTINGLAIN_INPUTBAYAR_HARUSSEBELUMCETAK+"|";
            SettingLain.append(strSetting);
        } else if (cmbInputBayar.getSelectedItemPosition() == 2) {
            strSetting = "|"+GlobalVars.TAG_SETTINGLAIN_INPUTBAYAR_HANYACASHSEBELUMCETAK+"|";
            SettingLain.append(strSetting);
        } else if (cmbInputBayar.getSelectedItemPosition() == 3) {
            strSetting = "|"+GlobalVars.TAG_SETTINGLAIN_INPUTBAYAR_TERISIOTOMATIS+"|";
            SettingLain.append(strSetting);
        } else if (cmbInputBayar.getSelectedItemPosition() == 4) {
            strSetting = "|"+GlobalVars.TAG_SETTINGLAIN_INPUTBAYAR_HANYACASHTERISIOTOMATIS+"|";
            SettingLain.append(strSetting);
        }
        // The global takes the raw position right away, the same value BacaData would decode from
        // the tags just written.
        GlobalVars.SETTINGLAIN_INPUTBAYAR_PREFERENSI = cmbInputBayar.getSelectedItemPosition();
        if (cmbWatermarkLunas.getSelectedItemPosition() == 1) {
            strSetting = "|"+GlobalVars.TAG_SETTINGLAIN_JANGANTAMPILWATERMARKLUNAS+"|";
            SettingLain.append(strSetting);
        }
        if (cmbHargaNolTidakTampil.getSelectedItemPosition() == 0) {
            strSetting = "|"+GlobalVars.TAG_SETTINGLAIN_HARGANOLTIDAKTAMPIL+"|";
            SettingLain.append(strSetting);
        }
        if (cmbTampilStok.getSelectedItemPosition() == 0) {
            strSetting = "|"+GlobalVars.TAG_SETTINGLAIN_TAMPILSTOK+"|";
            SettingLain.append(strSetting);
        }
        if (cmbTampilUrut.getSelectedItemPosition() == 0) {
            strSetting = "|"+GlobalVars.TAG_SETTINGLAIN_TAMPILURUT+"|";
            SettingLain.append(strSetting);
        }
        // The logo width is saved as typed; an empty field still writes an entry with an empty
        // value.
        strSetting ="|"+GlobalVars.TAG_SETTINGLAIN_PANJANGLOGOSTRUK+"="+ txtLogoStruk_W.getText().toString() +"|";
        SettingLain.append(strSetting);
        // With "yes PIN" chosen, the PIN goes both into GlobalVars and into a PAKAIPIN entry in
        // SettingLain.
        if (cmbPakaiPIN.getSelectedItemPosition() == 0) {
            GlobalVars.SETTINGLAIN_PAKAIPIN = true;
            GlobalVars.SETTINGLAIN_PIN = txtPIN.getText().toString();
            strSetting ="|"+GlobalVars.TAG_SETTINGLAIN_PAKAIPIN+"="+GlobalVars.SETTINGLAIN_PIN+"|";
            SettingLain.append(strSetting);
        }
        strSetting = "|"+GlobalVars.TAG_SETTINGLAIN_LABELTOTALJUMLAHHARGA+"="+ txtLabelTotalJumlahHarga.getText().toString() +"|";
        SettingLain.append(strSetting);
        strSetting = "|"+GlobalVars.TAG_SETTINGLAIN_LABELTOTALJUMLAHDISC+"="+ txtLabelTotalJumlahDisc.getText().toString() +"|";
        SettingLain.append(strSetting);
        strSetting = "|"+GlobalVars.TAG_SETTINGLAIN_LABELAT+"="+ txtLabelAt.getText().toString() +"|";
        SettingLain.append(strSetting);
        // Stores the position index, which BacaData passes back to setSelection.
        strSetting = "|"+GlobalVars.TAG_SETTINGLAIN_FILTERITEMMAXROWS+"="+ cmbFilterItemMaxRows.getSelectedItemPosition() +"|";
        SettingLain.append(strSetting);
        // Each checked switch adds its flag. An unchecked switch leaves its flag out, which
        // BacaData reads as off.
        if (switchBranch.isChecked()) {
            strSetting = "|"+GlobalVars.TAG_SETTINGLAIN_FITURBRANCH+"|";
            SettingLain.append(strSetting);
        }
        if (switchVarian.isChecked()) {
            strSetting = "|"+GlobalVars.TAG_SETTINGLAIN_FITURVARIAN+"|";
            SettingLain.append(strSetting);
        }
        if (switchRekeningToko.isChecked()) {
            strSetting = "|"+GlobalVars.TAG_SETTINGLAIN_FITURREKENINGTOKO+"|";
            SettingLain.append(strSetting);
        }
        if (switchMarketplace.isChecked()) {
            strSetting = "|"+GlobalVars.TAG_SETTINGLAIN_FITURMARKETPLACE+"|";
            SettingLain.append(strSetting);
        }

        cv.put("SettingLain", SettingLain.toString());

        // An empty where clause makes SQLiteDatabase.update apply to every row of tbsetting.
        db.update("tbsetting", cv, "", null);
        dbHelper.close();
        // Reloading the globals after the write lets goSimpanData compare the new rekening toko
        // flag with the one captured in onCreate.
        Utils.BacaSettingUmum(this);
        return true;
    }

}

/*
 * Lets the user create or update one row of tbbarang, keyed by item name and unit, in a form that
 * also shows variants, a wholesale price range and recent purchases. onCreate takes the name and
 * unit from the launching intent, and BacaData, BacaVarian and BacaHistoriHargaBeli load that row
 * into the paired prev_ and input_ fields and into the views; access checks then decide whether
 * the cost field and purchase history are visible. Child screens for wholesale prices, variants,
 * the stock card, barcode scanning and the marketplace return through launchers registered in
 * onCreate, and their callbacks patch the same fields. On confirm, validasiInput copies the form
 * into the input_ fields and checks rights, duplicates and stock changes; goOK then returns both
 * value sets in a result intent or saves them through Utils.SimpanBarang. The _mp_ JSON text and
 * the public static tmp_mp, foto_mp and tmp_IDFileFotoLokal carry marketplace data between these
 * steps.
 */
package com.dorvaza.enota;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.SimpleAdapter;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.dorvaza.enota.mod.DBHelper;
import com.dorvaza.enota.mod.GlobalVars;
import com.dorvaza.enota.mod.Utils;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.material.textfield.TextInputLayout;
import com.google.android.gms.common.api.CommonStatusCodes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps two copies of every editable value: the prev_ fields hold what was loaded from the
 * database, or last accepted, and the input_ fields hold what the form contained at validation.
 * goOK sends both sets, so the receiver can find the old row by prev_ name and unit and write the
 * new values.
 */
public class InputBarang extends AppCompatActivity {
    /**
     * Column names of tbbarang, also used as cursor keys and ContentValues keys.
     * FIELD_MINHARGAGROSIR and FIELD_MAXHARGAGROSIR are only aliases computed by the query in
     * BacaData, not stored columns.
     */
    String FIELD_BARCODE = "Barcode";
    String FIELD_NAMABARANG = "NamaBarang";
    String FIELD_SATUAN = "Satuan";
    String FIELD_HARGASATUAN = "HargaSatuan";
    String FIELD_HARGAGROSIR = "HargaGrosir";
    String FIELD_MINHARGAGROSIR = "MinHargaGrosir";
    String FIELD_MAXHARGAGROSIR = "MaxHargaGrosir";
    String FIELD_DISKON = "Diskon";
    String FIELD_STOK = "Stok";
    String FIELD_PEMASOK = "Pemasok";
    String FIELD_MODAL = "Modal";
    String FIELD_TIPE = "Tipe";
    /**
     * Column that holds the JSON text loaded into _mp_; BacaData reads the Catatan key from it,
     * and goOK writes Catatan and Foto back before returning it.
     */
    String FIELD_MP = "_mp_";
    String FIELD_NAMAVARIAN1 = "Varian1";
    String FIELD_NAMAVARIAN2 = "Varian2";

    //para relatif FIELD_BARANGBELI
    String FIELD_NO = "_no";
    String FIELD_USERNAME = "Username";
    String FIELD_KODECABANG = "KodeCabang";
    String FIELD_KETERANGANBELI = "KeteranganBeli";
    String FIELD_TANGGAL = "Tanggal";
    /**
     * Qty, Satuan, HargaSatuan and Diskon are read from tbbeliitem.* in BacaHistoriHargaBeli. The
     * last three have the same text as FIELD_SATUAN, FIELD_HARGASATUAN and FIELD_DISKON, so the
     * same key strings work for both tables.
     */
    String FIELD_QTYBELI = "Qty";
    String FIELD_SATUANBELI = "Satuan";
    /**
     * KeteranganBeli and LabelHargaSatuanDiskon are only HashMap keys for the history list
     * adapter. HargaSatuanNET is the alias of the net unit price computed in the history query.
     */
    String FIELD_LABELHARGASATUANDISKON = "LabelHargaSatuanDiskon";
    String FIELD_HARGASATUANBELI = "HargaSatuan";
    String FIELD_HARGASATUANNET = "HargaSatuanNET";
    String FIELD_DISKONBELI = "Diskon";

    /**
     * Heading and list of recent purchases; they are shown only when history exists and cost may
     * be shown, as goTampilModal and the type buttons decide.
     */
    TextView lblLabelBeli;
    ListView lstBeli;
    private ScrollView scrollView;
    private EditText txtBarcode, txtCatatan, txtNamaBarang, txtSatuan, txtHargaSatuan, txtDiskon, txtStok, txtPemasok,
            txtModal;
    /**
     * Tapped to reveal the cost field and purchase history, asking for the password first when one
     * is set.
     */
    private TextView btnTampilModal;
    private EditText txtHargaGrosir, txtVarian, txtHargaVarian;
    private ImageView imgCamera, imgHargaGrosir, imgVarian, imgKartuStok;
    private RadioButton optBarang;
    private RadioButton optJasa;
    private RadioButton optNon;
    private MenuItem mnuLapKartuStok;
    private TableRow hr1;
    private TextInputLayout lblStok, lblModal, lblHargaGrosir, lblVarian, lblHargaVarian;
    private LinearLayout linearLayoutHarga;
    /**
     * Values taken from the form by validasiInput, or seeded from the loaded row by BacaData, and
     * sent by goOK as the input_ extras.
     */
    String input_namabarang, input_satuan, input_barcode, input_catatan, input_hargagrosir, input_diskon,
            input_pemasok, input_varian;
    double input_hargasatuan, input_stok, input_modal;
    /**
     * Values as loaded by BacaData, used as the row key, as the baseline for change checks and as
     * the prev_ extras in goOK.
     */
    String prev_namabarang, prev_satuan, prev_barcode, prev_catatan, prev_hargagrosir, prev_diskon, prev_pemasok;
    double prev_hargasatuan, prev_stok, prev_modal;

    /**
     * Each launcher is registered in onCreate; its callback writes the child screen's result into
     * the form and, where stock or price change, into both prev_ and input_ fields.
     */
    ActivityResultLauncher<Intent> resultLauncherBarcodeCapture;
    ActivityResultLauncher<Intent> resultLauncherHargaGrosir;
    ActivityResultLauncher<Intent> resultLauncherVarian;
    ActivityResultLauncher<Intent> resultLauncherLapKartuStok;
    ActivityResultLauncher<Intent> resultLauncherMarketplaceInputBarang;
    /**
     * Being static, these strings outlive this activity instance. This class reads and clears
     * tmp_mp and foto_mp in goOK, sets tmp_IDFileFotoLokal from the marketplace result, and clears
     * all three on the home button.
     */
    public static String tmp_mp = "";
    public static String foto_mp = "";
    public static String tmp_IDFileFotoLokal = "";

    /**
     * One map per purchase row for lstBeli, rebuilt by BacaHistoriHargaBeli; its keys match the
     * from-array in setListView.
     */
    ArrayList<HashMap<String, String>> arrList = new ArrayList<HashMap<String, String>>();
    int LAPKARTUSTOK = 1;
    int LAPSTOKCABANG = 2;
    int HARGAGROSIR = 3;

    String prev_tipe = "";
    String input_tipe = "";
    /**
     * Marketplace JSON for the item as text: loaded from the _mp_ column, replaced by the
     * marketplace or variant result, and completed with Catatan and Foto in goOK.
     */
    String _mp_ = "";
    /**
     * Set when a new item is saved before opening the marketplace screen, and passed to the
     * receiver in goOK.
     */
    boolean bItemBaruDisimpanSebelumGoMarketplace = false;
    /**
     * True once the cloud purchase right or an accepted password has unlocked the cost field;
     * isPermitted reads it, and BacaData resets it.
     */
    boolean bSudahDipermit = false;
    /**
     * True when BacaHistoriHargaBeli found at least one purchase; it also decides whether the cost
     * field stays hidden behind btnTampilModal.
     */
    boolean bAdaHistoriBeli = false;
    /**
     * Set just before a purchase is opened, so onResume reloads the history instead of syncing
     * stock.
     */
    boolean bGoInputBeli = false;
    /**
     * Taken from the intent; when true, goOK also saves through Utils.SimpanBarang and the home
     * button only hides the keyboard.
     */
    boolean bUPDATE_IMMEDIATELY = false;
    /**
     * Set after a marketplace result, so the home button runs goOK and the result carries
     * update_mp.
     */
    boolean bUPDATE_MP = false;
    /**
     * True when tbbarangvarian has rows for this item; it blocks the service and non-item types
     * and can block wholesale editing.
     */
    boolean bAdaVarian = false;
    boolean MP_bPilihLinkProdukAdaVarian = false;
    /**
     * Set when the marketplace supplied the stock, which stops onResume from replacing it with the
     * stored value.
     */
    boolean MP_Stok = false;

    /**
     * Builds the form, loads the item, applies the access rules, wires the listeners and registers
     * the result launchers. BacaData runs before the launchers are registered and before the focus
     * and cloud-rights adjustments at the end.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Both helpers run before any view is filled, so whatever they load is in place for the
        // formatting done by BacaData and the listeners.
        super.onCreate(savedInstanceState);
        Utils.pemisahCurrency();
        Utils.BacaSettingUmum(this);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);//previous button action
        actionBar.setDisplayShowCustomEnabled(true);
        setContentView(R.layout.activity_inputbarang);

        scrollView = (ScrollView)findViewById(R.id.scrollView);
        lblLabelBeli = (TextView)findViewById(R.id.lblLabelBeli);
        lstBeli = (ListView)findViewById(R.id.lstBeli);
        txtBarcode = (EditText)findViewById(R.id.txtBarcode);
        txtCatatan = (EditText)findViewById(R.id.txtCatatan);
        txtNamaBarang = (EditText)findViewById(R.id.txtNamaBarang);
        txtSatuan = (EditText)findViewById(R.id.txtSatuan);

        linearLayoutHarga = (LinearLayout) findViewById(R.id.linearLayoutHarga);
        txtHargaSatuan = (EditText)findViewById(R.id.txtHargaSatuan);
        txtDiskon = (EditText)findViewById(R.id.txtDiskon);
        lblHargaGrosir = (TextInputLayout)findViewById(R.id.lblHargaGrosir);
        txtHargaGrosir = (EditText)findViewById(R.id.txtHargaGrosir);
        imgHargaGrosir = (ImageView)findViewById(R.id.imgHargaGrosir);
        lblVarian = (TextInputLayout)findViewById(R.id.lblVarian);
        txtVarian = (EditText)findViewById(R.id.txtVarian);
        imgVarian = (ImageView)findViewById(R.id.imgVarian);
        lblHargaVarian = (TextInputLayout)findViewById(R.id.lblHargaVarian);
        txtHargaVarian = (EditText)findViewById(R.id.txtHargaVarian);
        lblStok = (TextInputLayout)findViewById(R.id.lblStok);
        txtStok = (EditText)findViewById(R.id.txtStok);
        imgKartuStok = (ImageView)findViewById(R.id.imgKartuStok);
        txtPemasok = (EditText)findViewById(R.id.txtPemasok);
        lblModal = (TextInputLayout)findViewById(R.id.lblModal);
        txtModal = (EditText)findViewById(R.id.txtModal);
        btnTampilModal = (TextView)findViewById(R.id.btnTampilModal);

        optBarang = (RadioButton)findViewById(R.id.optBarang);
        optJasa = (RadioButton)findViewById(R.id.optJasa);
        optNon = (RadioButton)findViewById(R.id.optNon);
        imgCamera = (ImageView)findViewById(R.id.imgCamera);
        hr1 = (TableRow)findViewById(R.id.hr1);

        // The variant field and its icon show only when the variant feature setting is on; the
        // same check below also covers the labels and the variant price.
        if (GlobalVars.SETTINGLAIN_FITURVARIAN) {
            txtVarian.setVisibility(View.VISIBLE);
            imgVarian.setVisibility(View.VISIBLE);
        } else {
            txtVarian.setVisibility(View.GONE);
            imgVarian.setVisibility(View.GONE);
        }

        //tampilkan data yang akan diupdate
        Intent intent = getIntent();
        // An empty name means a new item. For an existing one, name and unit are the key that
        // BacaData uses to load the row.
        prev_namabarang = intent.getStringExtra("namabarang");
        prev_satuan = intent.getStringExtra("satuan");
        bUPDATE_IMMEDIATELY = intent.getBooleanExtra("UPDATE_IMMEDIATELY", false);

        // Seeding input_ with the same values lets the title and name field work before BacaData
        // runs; for an existing row BacaData overwrites both sets.
        input_namabarang = prev_namabarang;
        input_satuan = prev_satuan;
        if (input_namabarang.isEmpty()) {
            actionBar.setTitle(getResources().getString(R.string.inputbarang_barangbaru));
            imgKartuStok.setVisibility(View.GONE);
        } else {
            actionBar.setTitle(getResources().getString(R.string.inputbarang_updatebarang));
            imgKartuStok.setVisibility(View.VISIBLE);
        }
        txtNamaBarang.setText(input_namabarang);
        txtSatuan.setText(input_satuan);


        if (GlobalVars.SETTINGLAIN_FITURVARIAN) {
            lblVarian.setVisibility(View.VISIBLE);
            imgVarian.setVisibility(View.VISIBLE);
            lblHargaVarian.setVisibility(View.VISIBLE);
        } else {
            lblVarian.setVisibility(View.GONE);
            imgVarian.setVisibility(View.GONE);
            lblHargaVarian.setVisibility(View.GONE);
        }

        // Must run before the access check below, because it resets bSudahDipermit and sets
        // bAdaHistoriBeli, which isPermitted and goTampilModal read.
        BacaData();

        //TAMDAI OK untuk PASSWD Atau HAKAKSES Jual dari Cloud
        if (MainActivity.bPernahKonekCLOUD && MainActivity.getHakAkses.contains(GlobalVars.HAKAKSES_PEMBELIAN)) {
            // A cloud session with the purchase right counts as permission and is kept in
            // bSudahDipermit, so later type changes keep cost visible; otherwise isPermitted
            // decides, and goTampilModal(false) hides cost behind btnTampilModal when needed.
            bSudahDipermit = true;
            goTampilModal(true);
        } else if (isPermitted()) {
            goTampilModal(true);
        } else {
            goTampilModal(false);
        }

        txtSatuan.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // Moves the caret to the end when the unit field gains focus, so typing
                    // appends to the existing unit.
                    txtSatuan.setSelection(txtSatuan.getText().length());
                }
            }
        });

        // When the thousands separator is a dot, a typed dot is turned into the decimal separator.
        // With a comma as decimal separator, typing "12." gives "12," and the caret goes after the
        // comma; if a comma is already present, as in "12,5.", the dots are removed and the text
        // becomes "12,5". The setText call fires this watcher again, but the new text holds no
        // dot, so the branch is skipped.
        txtHargaSatuan.addTextChangedListener( new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                EditText txt_hargasatuan = txtHargaSatuan;
                if (txt_hargasatuan.hasFocus() && Utils.pemisahribuan.equals(".") && s.toString().contains(".")) {
                    String teks = txt_hargasatuan.getText().toString();
                    if (!teks.contains(Utils.pemisahpecahan)) {
                        txt_hargasatuan.setText(teks.replace(".", Utils.pemisahpecahan));//typing . (titik)
                        if ((start + 1) <= teks.length()) {
                            txt_hargasatuan.setSelection(start + 1);
                        }
                    } else {
                        txt_hargasatuan.setText(teks.replace(".", ""));//typing , (koma)
                        txt_hargasatuan.setSelection(start);
                    }
                }
            }
            @Override
            public void afterTextChanged(Editable s) { }
        });

        // On focus, the formatted price is turned into a plain number for editing, and a zero
        // value becomes empty. On blur, empty text becomes "0" and is formatted again, so "1500"
        // typed by the user is shown as Utils.formatCur(1500).
        txtHargaSatuan.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                EditText txt_hargasatuan = (EditText) v;
                if (hasFocus) {
                    // Editing is allowed without a cloud session, or when the cloud rights include
                    // changing the sell price; otherwise only the keyboard is hidden.
                    if (!MainActivity.bPernahKonekCLOUD || MainActivity.getHakAkses.contains(GlobalVars.HAKAKSES_UBAHHARGAJUAL)) {
                        if (!txt_hargasatuan.getText().toString().isEmpty()) {
                            String angka = Utils.stringCurToStringNumber(txt_hargasatuan.getText().toString());
                            if (Utils.stringCurToDouble(txt_hargasatuan.getText().toString()) == 0) {
                                txt_hargasatuan.setText("");
                            } else {
                                txt_hargasatuan.setText(angka);
                            }
                            txt_hargasatuan.setSelection(txt_hargasatuan.getText().length());
                        }
                    } else {
                        Utils.hideSoftKeyboard(InputBarang.this);
                    }
                } else {
                    if (txt_hargasatuan.getText().toString().isEmpty()) {
                        txt_hargasatuan.setText("0");
                    }
                    txt_hargasatuan.setText(Utils.formatCur(Utils.stringCurToDouble(txt_hargasatuan.getText().toString())));
                }
            }
        });
        txtHargaSatuan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without the cloud right to change the sell price, a tap only shows the refusal
                // message; the field itself is disabled later in onCreate.
                if (MainActivity.bPernahKonekCLOUD && !MainActivity.getHakAkses.contains(GlobalVars.HAKAKSES_UBAHHARGAJUAL)) {
                    Toast.makeText(InputBarang.this, getResources().getString(R.string.hakakses_gagal_ubahhargajual), Toast.LENGTH_LONG).show();
                }
            }
        });
        txtDiskon.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // With focus and no price right, only the keyboard is hidden. On blur, the text is
                // passed through Utils.rapikanDiskon so a normalised discount string is stored.
                if (hasFocus) {
                    if (MainActivity.bPernahKonekCLOUD && !MainActivity.getHakAkses.contains(GlobalVars.HAKAKSES_UBAHHARGAJUAL)) {
                        Utils.hideSoftKeyboard(InputBarang.this);
                    }
                } else {
                    String diskon = txtDiskon.getText().toString().trim();
                    txtDiskon.setText(Utils.rapikanDiskon(diskon));
                }
            }
        });
        txtDiskon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (MainActivity.bPernahKonekCLOUD && !MainActivity.getHakAkses.contains(GlobalVars.HAKAKSES_UBAHHARGAJUAL)) {
                    Toast.makeText(InputBarang.this, getResources().getString(R.string.hakakses_gagal_ubahhargajual), Toast.LENGTH_LONG).show();
                }
            }
        });
        txtHargaGrosir.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both the field and its icon open the same wholesale price screen, which may
                // refuse when variants have different prices.
                goInputHargaGrosir();
            }
        });
        imgHargaGrosir.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goInputHargaGrosir();
            }
        });
        txtVarian.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both the field and its icon open the variant screen.
                goInputVarian();
            }
        });
        imgVarian.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goInputVarian();
            }
        });
        txtStok.addTextChangedListener( new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                EditText txt_stok = txtStok;
                // Same dot rewrite as for the unit price, limited to when the stock field has
                // focus.
                if (txt_stok.hasFocus() && Utils.pemisahribuan.equals(".") && s.toString().contains(".")) {
                    String teks = txt_stok.getText().toString();
                    if (!teks.contains(Utils.pemisahpecahan)) {
                        txt_stok.setText(teks.replace(".", Utils.pemisahpecahan));//typing . (titik)
                        if ((start + 1) <= teks.length()) {
                            txt_stok.setSelection(start + 1);
                        }
                    } else {
                        txt_stok.setText(teks.replace(".", ""));//typing , (koma)
                        txt_stok.setSelection(start);
                    }
                }
            }
            @Override
            public void afterTextChanged(Editable s) { }
        });
        txtStok.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // On focus, zero stock becomes empty so typing replaces it; otherwise the caret
                // goes to the end. On blur, empty text becomes "0", but unlike price and cost the
                // stock is not reformatted here.
                EditText txt_stok = (EditText) v;
                if (hasFocus) {
                    if (Utils.stringCurToDouble(txt_stok.getText().toString()) == 0) {
                        txt_stok.setText("");
                    } else {
                        txt_stok.setSelection(txt_stok.getText().length());
                    }
                } else {
                    if (txt_stok.getText().toString().isEmpty()) {
                        txt_stok.setText("0");
                    }
                }
            }
        });
        txtModal.addTextChangedListener( new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Same dot rewrite as the unit price field, applied to the cost field.
                EditText txt_modal = txtModal;
                if (txt_modal.hasFocus() && Utils.pemisahribuan.equals(".") && s.toString().contains(".")) {
                    String teks = txt_modal.getText().toString();
                    if (!teks.contains(Utils.pemisahpecahan)) {
                        txt_modal.setText(teks.replace(".", Utils.pemisahpecahan));//typing . (titik)
                        if ((start + 1) <= teks.length()) {
                            txt_modal.setSelection(start + 1);
                        }
                    } else {
                        txt_modal.setText(teks.replace(".", ""));//typing , (koma)
                        txt_modal.setSelection(start);
                    }
                }
            }
            @Override
            public void afterTextChanged(Editable s) { }
        });
        txtModal.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Same focus handling as the unit price, without the price-right check: a plain
                // number while editing, formatted currency after blur, with empty text stored as
                // zero.
                EditText txt_modal = (EditText) v;
                if (hasFocus) {
                    if (!txt_modal.getText().toString().isEmpty()) {
                        String angka = Utils.stringCurToStringNumber(txt_modal.getText().toString());
                        if (Utils.stringCurToDouble(txt_modal.getText().toString()) == 0) {
                            txt_modal.setText("");
                        } else {
                            txt_modal.setText(angka);
                        }
                        txt_modal.setSelection(txt_modal.getText().length());
                    }
                } else {
                    if (txt_modal.getText().toString().isEmpty()) {
                        txt_modal.setText("0");
                    }
                    txt_modal.setText(Utils.formatCur(Utils.stringCurToDouble(txt_modal.getText().toString())));
                }
            }
        });
        txtModal.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Moving focus to the main layout triggers the blur formatting of the cost field
                // before the keyboard is hidden. Returning false leaves the default editor action
                // handling in place.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    findViewById(R.id.mainLayout).requestFocus();//agar keyboard hilang ketika ditekan enter
                    Utils.hideSoftKeyboard(InputBarang.this);
                }
                return false;
            }
        });

        optBarang.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The type buttons are unchecked by hand in each listener, so choosing goods
                // clears the other two. It then shows stock, the stock card and the divider, and
                // applies the same cost rules as goTampilModal: show cost and history when
                // permitted; otherwise, for an existing item with purchase history or a non-zero
                // cost, show the unlock button; else show cost directly.
                optJasa.setChecked(false);
                optNon.setChecked(false);
                lblStok.setVisibility(View.VISIBLE);
                imgKartuStok.setVisibility(View.VISIBLE);
                hr1.setVisibility(View.VISIBLE);

                //TAMDAI OK untuk PASSWD Atau HAKAKSES Jual dari Cloud
                if (isPermitted()) {
                    lblModal.setVisibility(View.VISIBLE);
                    if (bAdaHistoriBeli) {
                        lblLabelBeli.setVisibility(View.VISIBLE);
                        lstBeli.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (!prev_namabarang.isEmpty() && (bAdaHistoriBeli || prev_modal != 0)) {
                        btnTampilModal.setVisibility(View.VISIBLE);
                    } else {
                        lblModal.setVisibility(View.VISIBLE);
                        btnTampilModal.setVisibility(View.GONE);
                    }
                }
            }
        });
        optJasa.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Items with variants cannot become a service; the click is reverted and a message
                // is shown. Otherwise stock is hidden, and the divider follows the price section
                // so it disappears when prices are hidden.
                if (bAdaVarian) {
                    optJasa.setChecked(false);
                    Toast.makeText(InputBarang.this, getResources().getString(R.string.inputbarang_variantakbisajasa), Toast.LENGTH_LONG).show();
                } else {
                    optBarang.setChecked(false);
                    optNon.setChecked(false);
                    lblStok.setVisibility(View.GONE);
                    imgKartuStok.setVisibility(View.GONE);
                    if (linearLayoutHarga.getVisibility() == View.GONE) {
                        hr1.setVisibility(View.GONE);
                    } else {
                        hr1.setVisibility(View.VISIBLE);
                    }

                    //TAMDAI OK untuk PASSWD Atau HAKAKSES Jual dari Cloud
                    if (isPermitted()) {
                        lblModal.setVisibility(View.VISIBLE);
                        if (bAdaHistoriBeli) {
                            lblLabelBeli.setVisibility(View.VISIBLE);
                            lstBeli.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (!prev_namabarang.isEmpty() && (bAdaHistoriBeli || prev_modal != 0)) {
                            btnTampilModal.setVisibility(View.VISIBLE);
                        } else {
                            lblModal.setVisibility(View.VISIBLE);
                            btnTampilModal.setVisibility(View.GONE);
                        }
                    }
                }
            }
        });
        optNon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Items with variants cannot become a non-item either. A non-item hides stock,
                // cost, purchase history and the unlock button, then shows an information dialog
                // whose OK does nothing more.
                if (bAdaVarian) {
                    optNon.setChecked(false);
                    Toast.makeText(InputBarang.this, getResources().getString(R.string.inputbarang_variantakbisajasa), Toast.LENGTH_LONG).show();
                } else {
                    optBarang.setChecked(false);
                    optJasa.setChecked(false);
                    lblStok.setVisibility(View.GONE);
                    imgKartuStok.setVisibility(View.GONE);
                    lblModal.setVisibility(View.GONE);
                    lblLabelBeli.setVisibility(View.GONE);
                    lstBeli.setVisibility(View.GONE);
                    btnTampilModal.setVisibility(View.GONE);
                    if (linearLayoutHarga.getVisibility() == View.GONE) {
                        hr1.setVisibility(View.GONE);
                    } else {
                        hr1.setVisibility(View.VISIBLE);
                    }
                    Utils.KotakInfo(InputBarang.this, getResources().getString(R.string.itemnon_popup_judul), getResources().getString(R.string.itemnon_popup_keterangan),
                            new Utils.InterfaceKotakInfo() {
                                @Override
                                public void onclickOK() { }
                            });
                }
            }
        });

        imgCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The scanner opens at once when the camera helper returns true; otherwise
                // onRequestPermissionsResult opens it after the permission is granted.
                if (Utils.enableRuntimePermissionToAccessCamera(InputBarang.this)) {
                    TampilCameraScanBarcode();
                }
            }
        });
        btnTampilModal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no password set, cost is shown at once. Otherwise the password dialog
                // decides, and a non-zero return counts as accepted, which also sets
                // bSudahDipermit.
                if (Utils.BacaSetting(InputBarang.this, "Passwd").isEmpty()) {
                    goTampilModal(true);
                } else {
                    Utils.TanyaPasswd(InputBarang.this, getResources().getString(R.string.password_popup_laba), new Utils.ListenerPasswd() {
                        @Override
                        public void onReturnValue(int value) {
                            if (value != 0) {
                                bSudahDipermit = true;
                                goTampilModal(true);
                            }
                        }
                    });
                }
            }
        });
        imgKartuStok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The stock card receives the loaded key and prev_stok, not the values being
                // edited.
                Intent intent = new Intent(InputBarang.this, LapKartuStok.class);
                intent.putExtra("_namabarang", prev_namabarang);
                intent.putExtra("_satuan", prev_satuan);
                intent.putExtra("_qtyK", prev_stok);
                intent.putExtra("_dariDetailItem", true);
                resultLauncherLapKartuStok.launch(intent);
            }
        });
        lstBeli.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View itemClicked, int position, long id) {
                // The clicked row view carries the purchase identity in its list labels, which
                // goInputBeli reads back.
                goInputBeli(itemClicked, position);
            }
        });

        resultLauncherBarcodeCapture = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    //pemindai barcode mengembalikan kode status 0 bila berhasil
                    if (result.getResultCode() == CommonStatusCodes.SUCCESS) {
                        // The scanner result carries a Barcode parcel under "Barcode"; its
                        // rawValue fills the field with the caret at the end.
                        Intent data = result.getData();
                        if (data != null) {
                            Barcode barcode = data.getParcelableExtra("Barcode");
                            txtBarcode.setText(barcode.rawValue);
                            txtBarcode.setSelection(txtBarcode.getText().length());
                        }
                    }
                }
            });

        resultLauncherLapKartuStok = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    // The corrected stock is written to both prev_stok and input_stok, so
                    // validasiInput does not treat it as a user change and asks no password;
                    // DaftarBarang.isRepairStok is set as well.
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        Intent data = result.getData();
                        if (data != null) {
                            DaftarBarang.isRepairStok = true;
                            prev_stok = data.getDoubleExtra("prev_stok", 0);
                            input_stok = data.getDoubleExtra("prev_stok", 0);
                            txtStok.setText(Utils.formatQty(prev_stok));
                        }
                    }
                }
            });

        resultLauncherHargaGrosir = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    // The returned text is only the wholesale display string;
                    // DaftarBarang.isUbahHargaGrosir is set alongside it.
                    if (result.getResultCode()== Activity.RESULT_OK) {
                        Intent data = result.getData();
                        if (data != null) {
                            DaftarBarang.isUbahHargaGrosir = true;
                            input_hargagrosir = data.getStringExtra("_hargagrosir");
                            txtHargaGrosir.setText(input_hargagrosir);
                        }
                    }
                }
            });

        resultLauncherVarian = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if (result.getResultCode()== Activity.RESULT_OK) {
                        Intent data = result.getData();
                        // Variants are reloaded first, which can also replace the unit price when
                        // all variants share one price. The variant total stock then goes into
                        // both prev_ and input_, so validasiInput sees no stock change while the
                        // stock field is locked.
                        if (data != null) {
                            BacaVarian();

                            String resjsonMP = data.getStringExtra("resjsonMP");
                            if (!resjsonMP.isEmpty()) {
                                _mp_ = resjsonMP;
                            }

                            double totStok = data.getDoubleExtra("totStok", 0);
                            txtStok.setText(Utils.formatQty(totStok));
                            prev_stok = totStok;
                            input_stok = totStok;

                            Boolean bHapusHargaGrosir = data.getBooleanExtra("bHapusHargaGrosir", false);
                            // When the variant screen reports that wholesale prices were removed,
                            // the unit price, discount and wholesale text are cleared in both
                            // value sets.
                            if (bHapusHargaGrosir) {
                                prev_hargasatuan = 0;
                                input_hargasatuan = 0;
                                prev_diskon = "";
                                input_diskon = "";
                                DaftarBarang.isUbahHargaGrosir = true;
                                txtHargaGrosir.setText("");
                                prev_hargagrosir = "";
                                input_hargagrosir = "";
                            }
                        }
                    }
                }
            });

        resultLauncherMarketplaceInputBarang = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if (result.getResultCode()== Activity.RESULT_OK) {
                        Intent data = result.getData();
                        if (data != null) {
                            // The returned _mp_ replaces the stored JSON completely, and
                            // bUPDATE_MP makes the home button save through goOK.
                            Log.e("InputBarang", "resultLauncherMarketplaceInputBarang RESULT_OK");

                            _mp_ = data.getStringExtra("_mp_");
                            bUPDATE_MP = true;

                            try {
                                //harga grosir berubah
                                input_hargagrosir = data.getStringExtra("_hargagrosir");
                                // If the wholesale extra is missing, isEmpty throws, and the empty
                                // catch lets the remaining steps still run.
                                if (!input_hargagrosir.isEmpty()) {
                                    DaftarBarang.isUbahHargaGrosir = true;
                                    txtHargaGrosir.setText(input_hargagrosir);
                                }
                            } catch (Exception ignored) {
                            }

                            // The local photo file ID is kept in the static field until goOK or
                            // the home button clears it.
                            tmp_IDFileFotoLokal = data.getStringExtra("sIDFileFotoLokal");

                            //Jika memilih MP Link Produk Yang Sudah Ada Varian
                            if (data.getBooleanExtra("bPilihLinkProdukAdaVarian", false)) {
                                // Linking a marketplace product that has variants reloads the
                                // local variants, and the flag is passed on in goOK.
                                MP_bPilihLinkProdukAdaVarian = true;
                                Log.e("InputBarang", "MP_bPilihLinkProdukAdaVarian: " + MP_bPilihLinkProdukAdaVarian);

                                BacaVarian();
                            }

                            //stok MARKETPLACE
                            Log.e("InputBarang", "Toped bMPStok RES: " + data.getBooleanExtra("bMPStok", false) + " --- " + data.getDoubleExtra("totStok", 0));
                            // Stock from the marketplace, whether from a variant link or from
                            // bMPStok, is written to both value sets, and MP_Stok stops onResume
                            // from restoring the stored stock.
                            if (data.getBooleanExtra("bPilihLinkProdukAdaVarian", false) || data.getBooleanExtra("bMPStok", false)) {
                                MP_Stok = true;

                                double totStok = data.getDoubleExtra("totStok", 0);
                                txtStok.setText(Utils.formatQty(totStok));
                                prev_stok = totStok;
                                input_stok = totStok;

                            }

                            //harga MARKETPLACE
                            if (data.getBooleanExtra("bMPPrice", false)) {
                                // A marketplace price replaces the unit price in the field and in
                                // both value sets.
                                double mpPrice = data.getDoubleExtra("mpPrice", 0);
                                txtHargaSatuan.setText(Utils.formatCurHargaSatuan(mpPrice));
                                prev_hargasatuan = mpPrice;
                                input_hargasatuan = mpPrice;
                            }

                            //nama BARANG
                            String suggestNamaBarang = data.getStringExtra("suggestNamaBarang");
                            // The suggested name is used only when the name field is still empty,
                            // so a typed name is never replaced.
                            if (!suggestNamaBarang.isEmpty()) {
                                if (txtNamaBarang.getText().toString().isEmpty()) {
                                    txtNamaBarang.setText(suggestNamaBarang);
                                }
                            }

                            // Clears focus and the keyboard, and scrolls back to the top of the
                            // form after the marketplace result.
                            findViewById(R.id.mainLayout).requestFocus();//agar keyboard hilang ketika ditekan enter
                            Utils.hideSoftKeyboard(InputBarang.this);
                            scrollView.scrollTo(0, 0);
                        }
                    }
                }
            });

        //tanpa hak akses ubah harga jual dari Cloud
        if (MainActivity.bPernahKonekCLOUD && !MainActivity.getHakAkses.contains(GlobalVars.HAKAKSES_UBAHHARGAJUAL)) {
            // In a cloud session without the price right, price and discount cannot be edited; the
            // click listeners above only show the message.
            Utils.disableInput(txtHargaSatuan);
            Utils.disableInput(txtDiskon);
        }

        //bawa focus ketika baru pertama bikin barang
        if (prev_namabarang.isEmpty()) {
            // A new item starts with focus and keyboard on the name field.
            txtNamaBarang.requestFocus();
            txtNamaBarang.setSelection(0);
            this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            Utils.showSoftKeyboard(InputBarang.this, txtNamaBarang);
        }

        //bila berkunjung KEADAAN CLOUD
        if (MainActivity.bPernahKonekCLOUD && !MainActivity.getHakAkses.contains(GlobalVars.HAKAKSES_UBAHHARGAJUAL)) {

            // In a cloud session without the price right, the whole price section, variant price
            // and wholesale price are hidden. For a service or non-item the divider goes too,
            // because no visible section remains below it.
            linearLayoutHarga.setVisibility(View.GONE);

            lblHargaVarian.setVisibility(View.GONE);
            lblHargaGrosir.setVisibility(View.GONE);
            txtHargaGrosir.setVisibility(View.GONE);
            imgHargaGrosir.setVisibility(View.GONE);
            if (optJasa.isChecked() || optNon.isChecked()) {
                hr1.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returning from a purchase (bGoInputBeli) reloads the history. Otherwise, for an existing
     * item whose stock did not come from the marketplace, it re-reads the stored stock so that
     * changes made on other screens replace the values in the form.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Log.e("Input Barang", "onRESUME: " + bGoInputBeli);

        if (bGoInputBeli) {
            BacaHistoriHargaBeli();
            bGoInputBeli = false;
        } else {
            //samakan nilai stok dengan yang ada di database
            if (!MP_Stok && !prev_namabarang.isEmpty()) {
                // Reads the stock of the row keyed by prev_ name and unit; no row leaves the value
                // at 0.
                SQLiteDatabase db = new DBHelper(InputBarang.this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION).getWritableDatabase();
                Cursor c = db.rawQuery("SELECT " + FIELD_STOK + " FROM tbbarang WHERE " + FIELD_NAMABARANG + "='" + Utils.valid(prev_namabarang) + "' AND " + FIELD_SATUAN + "='" + Utils.valid(prev_satuan) + "'", null);
                double _stoknyaDB = 0;
                if (c != null && c.moveToFirst()) {
                    _stoknyaDB = c.getDouble(c.getColumnIndexOrThrow(FIELD_STOK));
                }
                c.close();
                // Only a different value is applied; it goes into both prev_stok and input_stok,
                // so it does not count as an edit, and DaftarBarang.isDirty is set.
                if (_stoknyaDB != prev_stok) {
                    DaftarBarang.isDirty = true;
                    prev_stok = _stoknyaDB;
                    input_stok = _stoknyaDB;
                    txtStok.setText(Utils.formatQty(_stoknyaDB));
                }
            }
        }
    }

    /**
     * The purchase number, username and branch code come from the labels of the clicked row, which
     * setListView fills from arrList. bGoInputBeli is set before starting, so onResume reloads the
     * history on return.
     */
    private void goInputBeli(View itemClicked, int position) {
        String no = ((TextView)itemClicked.findViewById(R.id.lblNo)).getText().toString();
        String username = ((TextView)itemClicked.findViewById(R.id.lblUsername)).getText().toString();
        String kodecabang = ((TextView)itemClicked.findViewById(R.id.lblKodeCabang)).getText().toString();

        bGoInputBeli = true;
        Intent intent = new Intent(InputBarang.this, InputBeli.class);
        intent.putExtra("_no", no);
        intent.putExtra("_username", username);
        intent.putExtra("_kodecabang", kodecabang);
        startActivity(intent);
    }

    /**
     * Opens the wholesale price screen, unless the item has variants with more than one distinct
     * unit price.
     */
    private void goInputHargaGrosir() {

        boolean bBolehInputVar = true;
        if (bAdaVarian) {

            SQLiteDatabase db = new DBHelper(InputBarang.this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION).getWritableDatabase();
            // Counts distinct variant prices for this item across all branches, for example two
            // variants at 10000 and one at 12000 give 2, which refuses wholesale input with a
            // hint; a count of 0 or 1 allows it.
            Cursor c = db.rawQuery("SELECT COUNT(DISTINCT " + FIELD_HARGASATUAN + ") ttt " +
                            " FROM tbbarangvarian" +
                            " WHERE " + FIELD_NAMABARANG + "='" + Utils.valid(prev_namabarang) + "' " +
                            " AND " + FIELD_SATUAN + "='" + Utils.valid(prev_satuan) + "'",
                    null
            );
            if (c != null && c.moveToFirst() && (c.getInt(c.getColumnIndexOrThrow("ttt")) > 1)) {
                bBolehInputVar = false;
                Toast.makeText(InputBarang.this, getResources().getString(R.string.dialog_varian_hargagrosir_hint), Toast.LENGTH_LONG).show();
            }

        }

        if (bBolehInputVar) {

            // The loaded key identifies the item, while the current unit text and the parsed
            // current price let the child work with unsaved edits.
            Intent intent = new Intent(InputBarang.this, HargaGrosir.class);
            intent.putExtra("_namabarang", prev_namabarang);
            intent.putExtra("_satuan", prev_satuan);
            intent.putExtra("_satuanedit", txtSatuan.getText().toString());
            intent.putExtra("_hargasatuan", Utils.stringCurToDouble(txtHargaSatuan.getText().toString()));
            resultLauncherHargaGrosir.launch(intent);

        }
    }

    private void goInputVarian() {
        // Passes the loaded key plus the current unit text and parsed price, so the variant screen
        // can see unsaved edits; its result is handled by resultLauncherVarian.
        Intent intent = new Intent(InputBarang.this, Varian.class);
        intent.putExtra("_namabarang", prev_namabarang);
        intent.putExtra("_satuan", prev_satuan);

        intent.putExtra("_hargasatuan", Utils.stringCurToDouble(txtHargaSatuan.getText().toString()));
        intent.putExtra("_satuanedit", txtSatuan.getText().toString());

        resultLauncherVarian.launch(intent);
    }

    /**
     * Shows the marketplace menu entry only when the marketplace feature setting is on.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.inputbarang, menu);

        MenuItem mnuMarketplace = menu.findItem(R.id.mnuMarketplace);
        if (GlobalVars.SETTINGLAIN_FITURMARKETPLACE) {
            mnuMarketplace.setVisible(true);
        } else {
            mnuMarketplace.setVisible(false);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // Returns what validasiInput returns, which is false when a check fails and the form
            // stays open.
            case R.id.mnuOK:
                return validasiInput(false);

            case R.id.mnuMarketplace:
                // A new item must be saved before the marketplace screen opens, so the user
                // confirms first.
                if (prev_namabarang.isEmpty()) {
                    Utils.Konfirmasi(InputBarang.this, getResources().getString(R.string.dialog_simpan_sebelum_marketplace),
                            new Utils.InterfaceKonfirmasi() {
                                @Override
                                public void onclickOK() {

                                    //harus pastikan input sudah valid
                                    if (validasiInput(true)) {
                                        // validasiInput(true) has already saved the item through
                                        // goOK(true) without finishing. Moving the input_ key into
                                        // prev_ makes the rest of the screen treat it as an
                                        // existing item.
                                        prev_namabarang = input_namabarang;
                                        prev_satuan = input_satuan;
                                        prev_stok = input_stok;
                                        bItemBaruDisimpanSebelumGoMarketplace = true;
                                        goMarketplace();
                                    }
                                }
                            });
                } else {
                    goMarketplace();
                }
                return true;

            case android.R.id.home://previous button action
                // With immediate updates only the keyboard is hidden. After a marketplace result,
                // goOK(false) sets the result and finishes, and the statics are cleared before the
                // activity closes.
                if (bUPDATE_IMMEDIATELY) {
                    Utils.hideSoftKeyboard(InputBarang.this);
                } else if (bUPDATE_MP) {
                    goOK(false);
                }

                tmp_mp = "";
                foto_mp = "";
                tmp_IDFileFotoLokal = "";
                onBackPressed();
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Sends the current name and unit and the parsed price. _mp_ is added only when
     * prev_namabarang is empty, so after the save-first path above it is not sent.
     */
    private void goMarketplace() {
        Intent intent = new Intent(InputBarang.this, Marketplace_InputBarang.class);
        intent.putExtra("_namabarang", input_namabarang);
        intent.putExtra("_satuan", input_satuan);
        intent.putExtra("_hargasatuan", Utils.stringCurToDouble(txtHargaSatuan.getText().toString()));
        if (prev_namabarang.isEmpty() ) {
            intent.putExtra("_mp_", _mp_);
        }
        resultLauncherMarketplaceInputBarang.launch(intent);
    }


    private void goTampilModal(boolean bTampilkan) {
        // True shows cost and, when purchases exist, the history. False shows the unlock button
        // unless the type is non-item; for an existing item with history or a non-zero cost the
        // cost field is hidden, otherwise cost stays visible and the button is hidden, since there
        // is nothing to protect.
        if (bTampilkan) {//tampilkan modalnya
            btnTampilModal.setVisibility(View.GONE);
            lblModal.setVisibility(View.VISIBLE);
            if (bAdaHistoriBeli) {
                lblLabelBeli.setVisibility(View.VISIBLE);
                lstBeli.setVisibility(View.VISIBLE);
            }
        } else {//pakai password untuk nampilkan labanya
            if (input_tipe.equals("NON")) {
                btnTampilModal.setVisibility(View.GONE);
            } else {
                btnTampilModal.setVisibility(View.VISIBLE);
            }
            if (!prev_namabarang.isEmpty() && (bAdaHistoriBeli || prev_modal != 0)) {//ada data beli atau modal dibikin bisa diedit cepat
                lblModal.setVisibility(View.GONE);
            } else {
                lblModal.setVisibility(View.VISIBLE);
                btnTampilModal.setVisibility(View.GONE);
            }

            lblLabelBeli.setVisibility(View.GONE);
            lstBeli.setVisibility(View.GONE);
        }
    }

    /**
     * Copies the form into the input_ fields and runs the checks in order: name, price,
     * marketplace stock, rights for name or unit changes, duplicate key, rights for other field
     * changes, then stock-change permission. Passing true means a save before the marketplace, so
     * goOK saves without finishing.
     */
    private boolean validasiInput(boolean bGotoMarketplaceMenu) {
        //cegah input kosong
        if (txtNamaBarang.getText().toString().trim().equals("")) {
            // A blank name stops saving and moves focus to the name field.
            Toast.makeText(InputBarang.this, getResources().getString(R.string.belumdiisi_namabarang), Toast.LENGTH_LONG).show();
            txtNamaBarang.requestFocus();
            return false;
        }

        // A price is required only while the price section is shown; with variants or without the
        // cloud price right it is hidden and not checked.
        if (linearLayoutHarga.getVisibility() == View.VISIBLE) {
            if (txtHargaSatuan.getText().toString().trim().equals("")) {
                Toast.makeText(InputBarang.this, getResources().getString(R.string.belumdiisi_hargasatuan), Toast.LENGTH_LONG).show();
                txtHargaSatuan.requestFocus();
                return false;
            }
        }

        // The blur listener has not run yet while the discount field has focus, so it is
        // normalised here before it is read.
        if (txtDiskon.hasFocus()) {
            String diskon = txtDiskon.getText().toString().trim();
            txtDiskon.setText(Utils.rapikanDiskon(diskon));
            txtDiskon.setSelection(txtDiskon.getText().length());
        }

        input_barcode = txtBarcode.getText().toString().trim();
        input_catatan = txtCatatan.getText().toString().trim();
        input_namabarang = txtNamaBarang.getText().toString().trim();
        input_satuan = txtSatuan.getText().toString().trim();
        input_hargasatuan = Utils.stringCurToDouble(txtHargaSatuan.getText().toString());
        input_diskon = txtDiskon.getText().toString().trim();
        // An empty stock field is read as 0.
        if (txtStok.getText().toString().trim().equals("")) {
            input_stok = 0;
        } else {
            input_stok = Utils.stringCurToDouble(txtStok.getText().toString());
        }

        //cegah stok negatif atau 0 sebelum ke marketplace
        if (bGotoMarketplaceMenu && (input_stok <= 0)) {
            // Going to the marketplace needs positive stock; 0 or a negative value refuses and
            // moves focus to stock.
            Toast.makeText(InputBarang.this, getResources().getString(R.string.belumdiisi_stok), Toast.LENGTH_LONG).show();
            txtStok.requestFocus();
            return false;
        }
        input_pemasok = txtPemasok.getText().toString().trim();
        input_modal = Utils.stringCurToDouble(txtModal.getText().toString());
        // If no type button is checked, input_tipe keeps the value loaded by BacaData.
        if (optBarang.isChecked()) {
            input_tipe = "BRG";//barang
        } else if (optJasa.isChecked()) {
            input_tipe = "JAS";//jasa
        } else if (optNon.isChecked()) {
            input_tipe = "NON";//non-item
        }
        //isi dengan BARANG bilang prev_tipe kosong
        if (prev_tipe.isEmpty()) {
            // A new item has no stored type, so goods is assumed; choosing goods then is not
            // counted as a type change in the edit-right check below.
            prev_tipe = "BRG";
        }


        //Cek bila barangnya sudah ada
        if (!input_namabarang.equals(prev_namabarang) || !input_satuan.equals(prev_satuan)) {

            //kemungkinan besar ubah nama barang
            if (MainActivity.bPernahKonekCLOUD && !MainActivity.getHakAkses.contains(GlobalVars.HAKAKSES_EDITITEM)) {
                // A changed name or unit means renaming or creating, which needs the cloud edit
                // right in a cloud session.
                Toast.makeText(InputBarang.this, getResources().getString(R.string.hakakses_gagal_edititem), Toast.LENGTH_LONG).show();
                return false;
            }

            //CEK barang yang diinput untuk update atau update sama dengan barang yang sudah ada
            //maka GAGAL update / input barang
            DBHelper dbHelper = new DBHelper(InputBarang.this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            // Refuses when a row with the new name and unit already exists. Only a changed key
            // reaches this query, so an unchanged item is never compared with itself.
            Cursor c = db.rawQuery("SELECT * FROM tbbarang WHERE " + FIELD_NAMABARANG + "='" + Utils.valid(input_namabarang) + "' AND " + FIELD_SATUAN + "='" + Utils.valid(input_satuan) + "'", null);
            if (c != null && c.moveToFirst()) {//sudah ada
                Toast.makeText(InputBarang.this, getResources().getString(R.string.inputbarang_barangsudahada), Toast.LENGTH_SHORT).show();
                //beri tahu user
                txtNamaBarang.requestFocus();
                c.close();
                dbHelper.close();
                return false;
            }

            c.close();
            dbHelper.close();
        }

        // Changing type, barcode, note or supplier also needs the cloud edit right in a cloud
        // session; price, discount, stock and cost are not part of this check.
        if ((!input_tipe.equals(prev_tipe) || !input_barcode.equals(prev_barcode) || !input_catatan.equals(prev_catatan) || !input_pemasok.equals(prev_pemasok))
                && MainActivity.bPernahKonekCLOUD
                && !MainActivity.getHakAkses.contains(GlobalVars.HAKAKSES_EDITITEM)
            ) {

                Toast.makeText(InputBarang.this, getResources().getString(R.string.hakakses_gagal_edititem), Toast.LENGTH_LONG).show();
                return false;
        } else {

            //ini baik tambah item baru dan update item lama
            if (prev_namabarang.isEmpty() && prev_satuan.isEmpty()) {
                // A new item is saved without any stock password.
                goOK(bGotoMarketplaceMenu);
            } else {
                //jika mengurangi stok
                if (input_stok < prev_stok) {
                    //PASSWORD BILA DISETTING
                    if (Utils.BacaSetting(InputBarang.this, "Passwd").isEmpty()) {
                        goOK(bGotoMarketplaceMenu);
                    } else {
                        // Stock went down, for example prev 10 and input 7, and a password is set;
                        // goOK runs only after an accepted password.
                        Utils.TanyaPasswd(InputBarang.this, getResources().getString(R.string.password_popup_ubahstok), new Utils.ListenerPasswd() {
                            @Override
                            public void onReturnValue(int value) {
                                if (value != 0) {
                                    goOK(bGotoMarketplaceMenu);
                                }
                            }
                        });
                    }
                } else if (input_stok > prev_stok) {//jika menambah stok
                    // Stock went up; a cloud session without the purchase right must confirm by
                    // password, and other sessions save directly.
                    if (MainActivity.bPernahKonekCLOUD && !MainActivity.getHakAkses.contains(GlobalVars.HAKAKSES_PEMBELIAN)) {
                        //JK TIDAK BOLEH UBAH STOK KASIH TAHU
                        Utils.TanyaPasswd(InputBarang.this, getResources().getString(R.string.password_popup_ubahstok), new Utils.ListenerPasswd() {
                            @Override
                            public void onReturnValue(int value) {
                                if (value != 0) {
                                    goOK(bGotoMarketplaceMenu);
                                }
                            }
                        });
                    } else {
                        goOK(bGotoMarketplaceMenu);
                    }
                } else {
                    goOK(bGotoMarketplaceMenu);
                }
            }

            // True is returned even while a password dialog is still open; in that case goOK runs
            // later, and only if the password is accepted.
            return true;
        }
    }

    /**
     * Packs the prev_ and input_ sets, marketplace flags and completed _mp_ JSON into an intent.
     * With bSimpanLangsung it saves through Utils.SimpanBarang and keeps the screen open;
     * otherwise it sets RESULT_OK and finishes, after an extra save when bUPDATE_IMMEDIATELY is
     * set.
     */
    private void goOK(boolean bSimpanLangsung) {

        Intent intent = new Intent();

        intent.putExtra("prev_namabarang", prev_namabarang);
        intent.putExtra("prev_satuan", prev_satuan);
        intent.putExtra("prev_barcode", prev_barcode);
        intent.putExtra("prev_catatan", prev_catatan);
        intent.putExtra("prev_hargasatuan", prev_hargasatuan);
        intent.putExtra("prev_diskon", prev_diskon);
        intent.putExtra("prev_stok", prev_stok);
        intent.putExtra("prev_pemasok", prev_pemasok);
        intent.putExtra("prev_modal", prev_modal);
        intent.putExtra("prev_tipe", prev_tipe);

        intent.putExtra("input_namabarang", input_namabarang);
        intent.putExtra("input_satuan", input_satuan);
        intent.putExtra("input_barcode", input_barcode);
        intent.putExtra("input_catatan", input_catatan);
        intent.putExtra("input_hargasatuan", input_hargasatuan);
        intent.putExtra("input_diskon", input_diskon);
        intent.putExtra("input_stok", input_stok);
        intent.putExtra("input_pemasok", input_pemasok);
        intent.putExtra("input_modal", input_modal);
        intent.putExtra("input_tipe", input_tipe);

        intent.putExtra("MP_bPilihLinkProdukAdaVarian", MP_bPilihLinkProdukAdaVarian);
        intent.putExtra("MP_Stok", MP_Stok);

        intent.putExtra("bItemBaruDisimpanSebelumGoMarketplace", bItemBaruDisimpanSebelumGoMarketplace);

        //_mp_
        if (!tmp_mp.isEmpty()) {//ada yang disimpan khusus judul varian

            // The contains test looks for the text IDProduk in _mp_. Without it, tmp_mp replaces
            // _mp_ entirely; with it, only JudulVarian1 and JudulVarian2 are copied from tmp_mp,
            // and a parse failure leaves _mp_ unchanged.
            if (!_mp_.contains("IDProduk")) {//belum ada data marketplacenya
                _mp_ = tmp_mp;
            } else {//sudah ada info marketplacenya, yang perlu diganti adalah judul varian

                //JudulVarian1, JudulVarian2
                try {
                    JSONObject oMP = new JSONObject(_mp_);
                    JSONObject oMP_Tmp = new JSONObject(tmp_mp);
                    oMP.put("JudulVarian1", oMP_Tmp.getString("JudulVarian1"));
                    oMP.put("JudulVarian2", oMP_Tmp.getString("JudulVarian2"));
                    _mp_ = oMP.toString();
                } catch (Exception ignored) {

                }
            }
        }
        // Catatan is written into the JSON every time, starting a new object when _mp_ is empty;
        // this is where BacaData later reads the note back.
        if (_mp_.isEmpty()) {
            //setidaknya berisi catatan keterangan
            try {
                JSONObject jResult = new JSONObject();
                jResult.put("Catatan", input_catatan);
                _mp_ = jResult.toString();
            } catch (Exception e) {
                Log.e("InputBarang", "goOK ERR_1: " + e.getMessage());
            }
        } else {
            try {
                JSONObject jResult = new JSONObject(_mp_);
                jResult.put("Catatan", input_catatan);
                _mp_ = jResult.toString();
            } catch (Exception e) {
                Log.e("InputBarang", "goOK ERR_2: " + e.getMessage());
            }
        }
        // foto_mp must parse as a JSON array to be stored as Foto; a parse error is only logged.
        if (!foto_mp.isEmpty()) {
            try {
                JSONObject jResult = new JSONObject(_mp_);
                jResult.put("Foto", new JSONArray(foto_mp));
                _mp_ = jResult.toString();
            } catch (Exception e) {
                Log.e("InputBarang", "goOK ERR_3: " + e.getMessage());
            }
        }
        Log.e("InputBarang", "goOK _mp_: " + _mp_);
        intent.putExtra("_mp_", _mp_);

        // The statics are cleared once merged, so a later save does not reuse them.
        tmp_mp = "";
        foto_mp = "";

        tmp_IDFileFotoLokal = "";
        // The flag is reset after use, so only the first goOK after a marketplace result adds
        // update_mp.
        if (bUPDATE_MP) intent.putExtra("update_mp", true);
        bUPDATE_MP = false;

        //antrekan update stok marketplace bila stok berubah
        if (!prev_namabarang.isEmpty()) {
            Log.e("InputBarang", "_mp_: " + _mp_);
            // For an existing item linked to a marketplace product, a stock change queues a
            // marketplace stock update keyed by the new name and unit.
            if (_mp_.contains("IDProduk")) {
                if (prev_stok != input_stok) {
                    Utils.masukAntreanMPUpdateStok(InputBarang.this, input_namabarang, input_satuan, "", "");
                }
            }
        }

        // Immediate mode saves here and still falls through to the else branch below, which sets
        // the result and finishes.
        if (bUPDATE_IMMEDIATELY && !bSimpanLangsung) {
            Utils.SimpanBarang(intent, InputBarang.this);
            Utils.hideSoftKeyboard(InputBarang.this);
        }

        // The marketplace path saves and stays open, so goMarketplace can follow.
        if (bSimpanLangsung) {
            Utils.SimpanBarang(intent, InputBarang.this);
            Utils.hideSoftKeyboard(InputBarang.this);
        } else {
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        //kode permintaan izin kamera
        if (requestCode != 1) {
            // Only request code 1 is handled here; any other code goes to the superclass.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        // The scanner opens only when a result exists and the first one is granted.
        if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            TampilCameraScanBarcode();
        }
    }

    private void TampilCameraScanBarcode() {
        Intent intent = new Intent(InputBarang.this, BarcodeCaptureActivity.class);
        resultLauncherBarcodeCapture.launch(intent);
    }

    /**
     * Loads the row keyed by prev_ name and unit into both value sets and the views, first
     * removing rows with an empty name and unit from the helper tables and collapsing duplicate
     * tbbarang rows into one. It then loads variants and, for an existing item, purchase history.
     * With no matching row, as for a new item, the fields keep their defaults.
     */
    private void BacaData() {
        bSudahDipermit = false;
        bAdaHistoriBeli = false;
        // Both flags are reset first, so their values always come from this load and from the
        // access checks that follow.
        SQLiteDatabase db = new DBHelper(InputBarang.this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION).getWritableDatabase();
        //membersihkan item kosongan di tbhargagrosir
        db.execSQL("DELETE FROM tbhargagrosir WHERE " + FIELD_NAMABARANG + "='' AND " + FIELD_SATUAN + "=''");

        //membersihkan item kosongan tbkoreksistok dari harga grosir
        db.execSQL("DELETE FROM tbkoreksistok WHERE " + FIELD_NAMABARANG + "='' AND " + FIELD_SATUAN + "='' AND Keterangan='~grosir'");

        //membersihkan item kosongan di tbbarangvarian
        db.execSQL("DELETE FROM tbbarangvarian WHERE " + FIELD_NAMABARANG + "='' AND " + FIELD_SATUAN + "=''");

        //hitung baris tbbarang yang dobel

        int jumID_INPUTBARANG_jumID = 0;
        // Counts rows sharing this name and unit; more than one triggers the rebuild below.
        Cursor cINPUTBARANG_jumID = db.rawQuery("SELECT COUNT(*) jumID" +
                        " FROM tbbarang" +
                        " WHERE " + FIELD_NAMABARANG + "='" + Utils.valid(prev_namabarang) + "' " +
                        "   AND " + FIELD_SATUAN + "='" + Utils.valid(prev_satuan) + "'" ,
            null
        );
        if (cINPUTBARANG_jumID != null && cINPUTBARANG_jumID.moveToFirst()) {
            jumID_INPUTBARANG_jumID = cINPUTBARANG_jumID.getInt(cINPUTBARANG_jumID.getColumnIndexOrThrow("jumID"));
            Log.e("INPUTBARANG_jumID", jumID_INPUTBARANG_jumID + "");
        }

        // The LEFT JOIN with GROUP BY yields one row even when duplicates exist, with the lowest
        // and highest wholesale price of the item.
        Cursor c = db.rawQuery("SELECT " +
                                        "tbbarang.*" +
                                        ", MIN(tbhargagrosir." + FIELD_HARGASATUAN + ") " + FIELD_MINHARGAGROSIR +
                                        ", MAX(tbhargagrosir." + FIELD_HARGASATUAN + ") " + FIELD_MAXHARGAGROSIR +
                                    " FROM tbbarang" +
                                        " LEFT JOIN tbhargagrosir" +
                                        " ON tbbarang." + FIELD_NAMABARANG + "=tbhargagrosir." + FIELD_NAMABARANG + "" +
                                        " AND tbbarang." + FIELD_SATUAN + "=tbhargagrosir." + FIELD_SATUAN + "" +
                                    " WHERE tbbarang." + FIELD_NAMABARANG + "='" + Utils.valid(prev_namabarang) + "' " +
                                        " AND tbbarang." + FIELD_SATUAN + "='" + Utils.valid(prev_satuan) + "'" +
                                    " GROUP BY tbbarang." + FIELD_NAMABARANG + ", tbbarang." + FIELD_SATUAN + "",
                                    null
        );
        if (c != null && c.moveToFirst()) {
            prev_namabarang = c.getString(c.getColumnIndexOrThrow(FIELD_NAMABARANG));
            prev_satuan = c.getString(c.getColumnIndexOrThrow(FIELD_SATUAN));
            prev_barcode = c.getString(c.getColumnIndexOrThrow(FIELD_BARCODE));
            prev_hargasatuan = c.getDouble(c.getColumnIndexOrThrow(FIELD_HARGASATUAN));
            prev_diskon = c.getString(c.getColumnIndexOrThrow(FIELD_DISKON));
            prev_stok = c.getDouble(c.getColumnIndexOrThrow(FIELD_STOK));
            prev_pemasok = c.getString(c.getColumnIndexOrThrow(FIELD_PEMASOK));
            prev_modal = c.getDouble(c.getColumnIndexOrThrow(FIELD_MODAL));
            prev_tipe = c.getString(c.getColumnIndexOrThrow(FIELD_TIPE));

            input_namabarang = c.getString(c.getColumnIndexOrThrow(FIELD_NAMABARANG));
            input_satuan = c.getString(c.getColumnIndexOrThrow(FIELD_SATUAN));
            input_barcode = c.getString(c.getColumnIndexOrThrow(FIELD_BARCODE));
            input_hargasatuan = c.getDouble(c.getColumnIndexOrThrow(FIELD_HARGASATUAN));
            input_diskon = c.getString(c.getColumnIndexOrThrow(FIELD_DISKON));
            input_stok = c.getDouble(c.getColumnIndexOrThrow(FIELD_STOK));
            input_pemasok = c.getString(c.getColumnIndexOrThrow(FIELD_PEMASOK));
            input_modal = c.getDouble(c.getColumnIndexOrThrow(FIELD_MODAL));
            input_tipe = c.getString(c.getColumnIndexOrThrow(FIELD_TIPE));
            _mp_ = c.getString(c.getColumnIndexOrThrow(FIELD_MP));

            // The note is kept inside the _mp_ JSON. Invalid JSON or a missing Catatan key is
            // logged, and the note stays empty.
            prev_catatan = "";
            input_catatan = "";
            try {
                JSONObject jResult = new JSONObject(_mp_);
                String tmpCatatan = jResult.getString("Catatan");

                if (!tmpCatatan.isEmpty()) {
                    prev_catatan = tmpCatatan;
                    input_catatan = tmpCatatan;
                }
            } catch (Exception e) {
                Log.e("InputBarang", "Catatan ERR: " + e.getMessage());
            }

            prev_hargagrosir = "";
            input_hargagrosir = "";
            // A sum of zero is treated as no wholesale price. Equal bounds show a single formatted
            // price; otherwise a range is shown, for example 9000 and 9500 give
            // formatCurHargaSatuan(9000) + " - " + formatCurHargaSatuan(9500).
            double minHargaGrosir = c.getDouble(c.getColumnIndexOrThrow(FIELD_MINHARGAGROSIR));
            double maxHargaGrosir = c.getDouble(c.getColumnIndexOrThrow(FIELD_MAXHARGAGROSIR));

            if ((minHargaGrosir + maxHargaGrosir) != 0) {
                if (minHargaGrosir == maxHargaGrosir) {
                    prev_hargagrosir = Utils.formatCurHargaSatuan(minHargaGrosir);
                } else {
                    prev_hargagrosir = Utils.formatCurHargaSatuan(minHargaGrosir) + " - " + Utils.formatCurHargaSatuan(maxHargaGrosir);
                }
                input_hargagrosir = prev_hargagrosir;
            } else {
                prev_hargagrosir = "";
                input_hargagrosir = "";
            }

            //normalisasi Data tbbarang
            if (jumID_INPUTBARANG_jumID > 1) {

                //hapus semua ITEM di tbbarang
                db.execSQL("DELETE FROM tbbarang" +
                        " WHERE " + FIELD_NAMABARANG + "='" + Utils.valid(input_namabarang) + "' AND " + FIELD_SATUAN + "='" + Utils.valid(input_satuan) + "'");

                //lalu buat item baru
                String TanggalStok = c.getString(c.getColumnIndexOrThrow("TanggalStok"));
                // With duplicates, every matching row has just been deleted; one row is inserted
                // again from the grouped values, keeping TanggalStok, WaktuStok and _mp_.
                String WaktuStok = c.getString(c.getColumnIndexOrThrow("WaktuStok"));

                ContentValues val = new ContentValues();
                val.put(FIELD_NAMABARANG, input_namabarang);
                val.put(FIELD_BARCODE, input_barcode);
                val.put(FIELD_SATUAN, input_satuan);
                val.put(FIELD_HARGASATUAN, input_hargasatuan);
                val.put(FIELD_DISKON, input_diskon);
                val.put(FIELD_STOK, input_stok);
                val.put(FIELD_PEMASOK, input_pemasok);
                val.put(FIELD_MODAL, input_modal);
                val.put(FIELD_TIPE, input_tipe);
                val.put("TanggalStok", TanggalStok);
                val.put("WaktuStok", WaktuStok);
                val.put("_mp_", _mp_);

                db.insert("tbbarang", null, val);
            }


            // The views are filled only after every field is read, so the text watchers see final
            // values.
            txtBarcode.setText(input_barcode);
            txtCatatan.setText(input_catatan);
            txtNamaBarang.setText(input_namabarang);
            txtSatuan.setText(input_satuan);

            txtHargaSatuan.setText(Utils.formatCur(input_hargasatuan));
            txtHargaGrosir.setText(input_hargagrosir);
            txtDiskon.setText(input_diskon);

            txtStok.setText(Utils.formatQty(input_stok));
            txtPemasok.setText(input_pemasok);
            txtModal.setText(Utils.formatCur(input_modal));
            // A non-item hides stock, cost and the unlock button.
            if (input_tipe.equals("NON")) {
                optBarang.setChecked(false);
                optJasa.setChecked(false);
                optNon.setChecked(true);

                lblStok.setVisibility(View.GONE);
                imgKartuStok.setVisibility(View.GONE);
                lblModal.setVisibility(View.GONE);
                btnTampilModal.setVisibility(View.GONE);
            } else if (input_tipe.equals("JAS")) {
                optBarang.setChecked(false);
                optJasa.setChecked(true);
                optNon.setChecked(false);

                lblStok.setVisibility(View.GONE);
                imgKartuStok.setVisibility(View.GONE);

                //TAMDAI OK untuk PASSWD Atau HAKAKSES Jual dari Cloud
                if (isPermitted()) {
                    // Cost visibility follows the same rules as the type buttons.
                    lblModal.setVisibility(View.VISIBLE);
                } else {
                    if (!prev_namabarang.isEmpty() && (bAdaHistoriBeli || prev_modal != 0)) {
                        btnTampilModal.setVisibility(View.VISIBLE);
                    } else {
                        lblModal.setVisibility(View.VISIBLE);
                        btnTampilModal.setVisibility(View.GONE);
                    }
                }

                // This line sets the button visible whatever the branch above chose;
                // goTampilModal, run afterwards in onCreate, decides its final state.
                btnTampilModal.setVisibility(View.VISIBLE);
            } else {
                optBarang.setChecked(true);
                optJasa.setChecked(false);
                optNon.setChecked(false);

                lblStok.setVisibility(View.VISIBLE);
                imgKartuStok.setVisibility(View.VISIBLE);

                //TAMDAI OK untuk PASSWD Atau HAKAKSES Jual dari Cloud
                if (isPermitted()) {
                    lblModal.setVisibility(View.VISIBLE);
                } else {
                    if (!prev_namabarang.isEmpty() && (bAdaHistoriBeli || prev_modal != 0)) {
                        btnTampilModal.setVisibility(View.VISIBLE);
                    } else {
                        lblModal.setVisibility(View.VISIBLE);
                        btnTampilModal.setVisibility(View.GONE);
                    }
                }

                btnTampilModal.setVisibility(View.VISIBLE);
            }
        }

        // Variants are loaded after the row, because BacaVarian may replace the unit price and
        // lock the stock just filled in.
        c.close();

        BacaVarian();

        //ambil_riwayat_beli
        arrList.clear();
        // No history is loaded for a new item, so arrList stays empty.
        if (!prev_namabarang.isEmpty()) {
            BacaHistoriHargaBeli();
        }
    }

    /**
     * Marks whether variants exist, shows their names and price range, and locks price and stock,
     * preferring this branch's rows and falling back to other branches. Nothing is read while the
     * variant feature setting is off, and bAdaVarian stays false.
     */
    private void BacaVarian() {
        bAdaVarian = false;
        if (!GlobalVars.SETTINGLAIN_FITURVARIAN) return;

        //lock harga varian dan stok
        SQLiteDatabase db = new DBHelper(InputBarang.this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION).getWritableDatabase();

        // Collect distinct first- and second-level variant names, preserving first-seen order.
        List<String> arrList_TMP_Nama1 = new ArrayList<>();
        List<String> arrList_TMP_Nama2 = new ArrayList<>();

        //ambil info harga varian milik cabang sekarang
        double hargaVar_TERENDAH = Double.MAX_VALUE;
        // The lowest price starts at Double.MAX_VALUE, so the first row always sets it.
        double hargaVar_TERMAHAL = 0;
        // Rows of the current branch, in _urutvar order.
        Cursor c = db.rawQuery("SELECT * " +
                        "FROM tbbarangvarian " +
                        "WHERE " + FIELD_NAMABARANG + "='" + Utils.valid(prev_namabarang) + "' " +
                        "  AND " + FIELD_SATUAN + "='" + Utils.valid(prev_satuan) + "' " +
                        "  AND " + FIELD_KODECABANG + "='" + Utils.valid(GlobalVars.SETTING_KODECABANG) + "' " +
                        "ORDER BY _urutvar",
                null
        );
        if (c != null && c.moveToFirst()) {
            bAdaVarian = true;
            do {

                String _varian1 = c.getString(c.getColumnIndexOrThrow(FIELD_NAMAVARIAN1));
                String _varian2 = c.getString(c.getColumnIndexOrThrow(FIELD_NAMAVARIAN2));
                if (!arrList_TMP_Nama1.contains(_varian1)) {
                    arrList_TMP_Nama1.add(_varian1);
                }
                // An empty second name means the row has only one level, so it is not collected.
                if (!_varian2.isEmpty()) {
                    if (!arrList_TMP_Nama2.contains(_varian2)) {
                        arrList_TMP_Nama2.add(_varian2);
                    }
                }

                double _hargasatuan = c.getDouble(c.getColumnIndexOrThrow(FIELD_HARGASATUAN));
                if (_hargasatuan < hargaVar_TERENDAH) {
                    hargaVar_TERENDAH = _hargasatuan;
                }
                if (_hargasatuan > hargaVar_TERMAHAL) {
                    hargaVar_TERMAHAL = _hargasatuan;
                }

            } while (c.moveToNext());
        }

        //bila cabang sekarang tidak punya varian, ambil varian dari cabang lain
        if (!bAdaVarian) {

            // Rows of the other branches are read only when the current branch has none, so the
            // names and prices come from one source or the other, never both.
            Cursor cVar = db.rawQuery("SELECT * " +
                            "FROM tbbarangvarian " +
                            "WHERE " + FIELD_NAMABARANG + "='" + Utils.valid(prev_namabarang) + "' " +
                            "  AND " + FIELD_SATUAN + "='" + Utils.valid(prev_satuan) + "' " +
                            "  AND " + FIELD_KODECABANG + "<>'" + Utils.valid(GlobalVars.SETTING_KODECABANG) + "' " +
                            "ORDER BY _urutvar",
                    null
            );
            if (cVar != null && cVar.moveToFirst()) {
                bAdaVarian = true;
                do {

                    String _varian1 = cVar.getString(cVar.getColumnIndexOrThrow(FIELD_NAMAVARIAN1));
                    String _varian2 = cVar.getString(cVar.getColumnIndexOrThrow(FIELD_NAMAVARIAN2));
                    if (!arrList_TMP_Nama1.contains(_varian1)) {
                        arrList_TMP_Nama1.add(_varian1);
                    }
                    if (!_varian2.isEmpty()) {
                        if (!arrList_TMP_Nama2.contains(_varian2)) {
                            arrList_TMP_Nama2.add(_varian2);
                        }
                    }

                    double _hargasatuan = cVar.getDouble(cVar.getColumnIndexOrThrow(FIELD_HARGASATUAN));
                    if (_hargasatuan < hargaVar_TERENDAH) {
                        hargaVar_TERENDAH = _hargasatuan;
                    }
                    if (_hargasatuan > hargaVar_TERMAHAL) {
                        hargaVar_TERMAHAL = _hargasatuan;
                    }

                } while (cVar.moveToNext());
            }

        }


        if (bAdaVarian) {

            // First-level names come before second-level ones, for example A, B plus S, M give "A,
            // B, S, M".
            String txtVar = TextUtils.join(", ", arrList_TMP_Nama1) + (arrList_TMP_Nama2.isEmpty() ? "" : ", " + TextUtils.join(", ", arrList_TMP_Nama2));
            txtVarian.setText(txtVar);

            String infoHarga = "";
            // When every variant has the same price it becomes the item's unit price in both value
            // sets and the discount is cleared; different prices only fill the range text.
            if (hargaVar_TERENDAH == hargaVar_TERMAHAL) {
                infoHarga = Utils.formatCurHargaSatuan(hargaVar_TERENDAH);

                //harga varian yang seragam dipakai sebagai harga induk
                prev_hargasatuan = hargaVar_TERENDAH;
                input_hargasatuan = hargaVar_TERENDAH;

                prev_diskon = "";
                input_diskon = "";

                txtHargaSatuan.setText(Utils.formatCur(hargaVar_TERENDAH));


            } else {
                infoHarga = Utils.formatCurHargaSatuan(hargaVar_TERENDAH) + " - " + Utils.formatCurHargaSatuan(hargaVar_TERMAHAL);
            }
            txtHargaVarian.setText(infoHarga);

            // Stock and variant price cannot be edited while variants exist; both are disabled.
            Utils.disableInput(txtHargaVarian);
            Utils.disableInput(txtStok);
            txtHargaVarian.setEnabled(false);
            txtStok.setEnabled(false);

            // The normal price section is replaced by the variant price range.
            linearLayoutHarga.setVisibility(View.GONE);
            lblHargaVarian.setVisibility(View.VISIBLE);
        } else {

            // Without variants, the variant texts are cleared and the normal price section
            // returns.
            txtVarian.setText("");
            txtHargaVarian.setText("");

            linearLayoutHarga.setVisibility(View.VISIBLE);
            lblHargaVarian.setVisibility(View.GONE);
        }

    }

    /**
     * Fills arrList with the latest 20 purchases of this item that added stock to the current
     * branch, then binds the list, or hides it when there are none. bAdaHistoriBeli is only set to
     * true here; BacaData resets it.
     */
    private void BacaHistoriHargaBeli() {
        arrList.clear();
        DBHelper dbHelper = new DBHelper(InputBarang.this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        //20 pembelian terakhir di cabang sekarang
        String sql = "";
        // Newest purchases come first by date, time and number. The net unit price is
        // JumlahHargaNET divided by QtyK, and the supplier name comes from tbbeli.
        sql = "SELECT " +
                    "tbbeliitem.*" +
                    ", tbbeliitem.JumlahHargaNET/tbbeliitem.QtyK " + FIELD_HARGASATUANNET +
                    ", tbbeli.Nama " + FIELD_PEMASOK +
                    ", tbbeli._no, tbbeli." + FIELD_TANGGAL + ", tbbeli." + FIELD_USERNAME + ", tbbeli." + FIELD_KODECABANG + " " +
                "FROM tbbeli, tbbeliitem " +
                "WHERE tbbeli._no=tbbeliitem._no " +
                "   AND tbbeliitem." + FIELD_NAMABARANG + "='" + Utils.valid(prev_namabarang) + "' " +
                "  AND tbbeliitem.SatuanK='" + Utils.valid(prev_satuan) + "' " +
                "   AND tbbeli.TambahStokKodeCabang='" + Utils.valid(GlobalVars.SETTING_KODECABANG) + "' " +
                "ORDER BY tbbeli." + FIELD_TANGGAL + " DESC, tbbeli.Waktu DESC, tbbeli." + FIELD_NO + " DESC " +
                "LIMIT 0, 20";
        Cursor c = db.rawQuery(sql, null);
        if (c != null && c.moveToFirst()) {
            do {

                String _no = c.getString(c.getColumnIndexOrThrow(FIELD_NO));
                String username = c.getString(c.getColumnIndexOrThrow(FIELD_USERNAME));
                String kodecabang = c.getString(c.getColumnIndexOrThrow(FIELD_KODECABANG));
                String pemasok = c.getString(c.getColumnIndexOrThrow(FIELD_PEMASOK));
                String tanggal = c.getString(c.getColumnIndexOrThrow(FIELD_TANGGAL));

                double qtyK = c.getDouble(c.getColumnIndexOrThrow(FIELD_QTYBELI));
                String satuanK = c.getString(c.getColumnIndexOrThrow(FIELD_SATUANBELI));
                double hargasatuan = c.getDouble(c.getColumnIndexOrThrow(FIELD_HARGASATUANBELI));
                double hargasatuanNET = c.getDouble(c.getColumnIndexOrThrow(FIELD_HARGASATUANNET));

                String diskon = c.getString(c.getColumnIndexOrThrow(FIELD_DISKONBELI));

                // The label starts with the formatted price, then adds the discount label and text
                // when a discount exists, and the net price in parentheses when it differs; a
                // price of 10000 with discount 5% and net 9500 shows all three parts.
                String labelHargaSatuanDiskon = Utils.formatCur(hargasatuan);
                if (!diskon.trim().isEmpty()) {
                    labelHargaSatuanDiskon += " " + getResources().getString(R.string.label_disc) + " " + diskon;
                }
                if (hargasatuan != hargasatuanNET) {
                    labelHargaSatuanDiskon += " (" + getResources().getString(R.string.label_net) + " " + Utils.formatCur(hargasatuanNET) + ")";
                }

                HashMap<String, String> map = new HashMap<String, String>();
                map.put(FIELD_NO, _no);
                map.put(FIELD_USERNAME, username);
                map.put(FIELD_KODECABANG, kodecabang);
                // Describes the row as supplier plus date, with the date converted by
                // Utils.DBDateToIndoDate.
                map.put(FIELD_KETERANGANBELI, getResources().getString(R.string.label_dari) + " " + pemasok + " " + getResources().getString(R.string.label_tanggal).toLowerCase() + " " + Utils.DBDateToIndoDate(tanggal));
                map.put(FIELD_QTYBELI, Utils.formatQty(qtyK));
                map.put(FIELD_SATUANBELI, satuanK);
                map.put(FIELD_LABELHARGASATUANDISKON, labelHargaSatuanDiskon);
                arrList.add(map);

            } while (c.moveToNext());
            // The flag is set only when at least one row was read.
            bAdaHistoriBeli = true;
            setListView();
        } else {
            // With no rows the heading and list are hidden; any earlier history flag is left as it
            // is.
            lblLabelBeli.setVisibility(View.GONE);
            lstBeli.setVisibility(View.GONE);
        }
        c.close();
        dbHelper.close();
    }

    /**
     * Binds each map in arrList to the history row layout; the number, username and branch code go
     * to labels that goInputBeli reads back when a row is tapped.
     */
    private void setListView() {
        SimpleAdapter sAdap;
        sAdap = new SimpleAdapter(InputBarang.this, arrList, R.layout.listview_historibeli, new String[] {FIELD_NO, FIELD_USERNAME, FIELD_KODECABANG, FIELD_KETERANGANBELI, FIELD_QTYBELI, FIELD_SATUANBELI, FIELD_LABELHARGASATUANDISKON},
                new int[]{R.id.lblNo, R.id.lblUsername, R.id.lblKodeCabang, R.id.lblKeteranganBeli, R.id.lblQty, R.id.lblSatuan, R.id.lblLabelHargaSatuanDiskon});
        lstBeli.setAdapter(sAdap);
        Utils.setListViewHeightBasedOnChildren(lstBeli);
        // Shows the list whenever history exists and the type is not non-item; in onCreate,
        // goTampilModal runs later and may hide it again.
        if (bAdaHistoriBeli && !input_tipe.equals("NON")) {
            lblLabelBeli.setVisibility(View.VISIBLE);
            lstBeli.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Cost may be shown when the password is remembered, it was already accepted or unlocked by
     * cloud rights on this screen, or no password is set.
     */
    private boolean isPermitted() {
        return (MainActivity.bIngatPasswd || bSudahDipermit || Utils.BacaSetting(InputBarang.this, "Passwd").isEmpty());
    }

}

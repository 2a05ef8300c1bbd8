/*
 * Adds one line item to a transaction stored in the local SQLite database, or edits an existing
 * one. In INPUTITEMJUAL mode it works on tbjual, tbjualitem and tbjualitemvarian and subtracts
 * stock; in every other mode it works on tbbeli and its item tables and adds stock. onCreate
 * copies the calling Intent into the prev_* and input_* fields and fills the widgets. Its
 * listeners send every change of price, quantity or discount through SetHargaGrosir and then
 * KalkulasiJumlahHarga, so the line total stays current. The konversi_* and databarang_* fields
 * carry the chosen unit conversion and the catalog unit, and the watchers, popups and save path
 * all read them. The OK menu validates the form, works out the quantity in the catalog unit and
 * calls RekamItemBaru, then TambahItem (which first creates the header through BuatHeader) or
 * UbahItem, which reverses the old stock and applies the new.
 */
package com.dorvaza.enota;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.dorvaza.enota.mod.DBHelper;
import com.dorvaza.enota.mod.FilterAdapter;
import com.dorvaza.enota.mod.GlobalVars;
import com.dorvaza.enota.mod.Utils;
import com.dorvaza.enota.notification.NotificationConfig;
import com.dorvaza.enota.recyclerview.InputItemVarianStruktur;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.material.snackbar.Snackbar;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * One activity instance holds all state in the fields below. Listeners, dialogs and the save
 * methods read and write these fields directly, so the order of assignments matters.
 */
public class InputItem extends AppCompatActivity {
    /**
     * Expected values of the "tipetransaksi" extra. onCreate treats anything other than
     * INPUTITEMJUAL as the INPUTITEMBELI path.
     */
    public static final String INPUTITEMJUAL = "INPUTITEMJUAL";
    public static final String INPUTITEMBELI = "INPUTITEMBELI";

    ConstraintLayout layout;
    AutoCompleteTextView txtNamaBarang;
    EditText txtSatuan;
    EditText txtHargaSatuan;
    EditText txtDiskon;
    EditText txtQty;
    EditText txtJumlahHarga;
    EditText txtCatatanItem;
    EditText txtVarian;
    ImageView imgVarian;
    ImageView imgCamera;

    /**
     * Set once in onCreate from tipetransaksi. namatabel is the header table, and the "item" and
     * "itemvarian" suffixes name its line tables. operator is the SQL sign applied to Stok for the
     * new quantity, and operatorprev is the opposite sign, used to undo the old quantity.
     */
    String tipetransaksi = "";
    String namatabel = "";
    String operator = "";
    String operatorprev = "";

    TextView lblStok;
    TextView lblRetur;
    TextView lblHargaModalAwal;
    TextView lblGrosirQty;
    TextView lblKurangQty;
    TextView lblTambahQty;
    TextView lblSALE;
    TextView lblMarginKananQty;
    TextView lblCatatanDataItem;
    HorizontalScrollView scrollHarga;
    TextView lblHargaSebelumnya;
    TextView lblHargaNotaTerakhir;
    TextView lblHargaDaftarBarang;
    TextView lblHargaTerendah;
    TextView lblHargaModal;
    Button btnSatuan;

    TextView lblLabelUpdateHargaJual;
    EditText txtUpdateHargaJual;
    ImageView imgGoUpdateHargaJual;

    /**
     * Unit price locked by the total-price popup, with 0 meaning no lock. While the price text
     * still equals this value, KalkulasiJumlahHarga(true) leaves a hand-entered total alone.
     */
    double tetap_hargasatuan;

    /**
     * Marker for "no price found" in the candidate-price fields. Every use compares against it
     * before showing a price as text or copying it into the price box, and _charstrip is shown in
     * its place.
     */
    double _angkastrip = -987654321;
    String _charstrip = "---";

    ImageView imgHargaSebelumnya;
    ImageView imgHargaNotaTerakhir;
    ImageView imgHargaDaftarBarang;
    ImageView imgHargaTerendah;
    ImageView imgHargaModal;

    /**
     * Column names of tbbarang and tbhargagrosir. They also serve as keys of the HashMap rows used
     * by the autocomplete and the popup lists.
     */
    String FIELD_NAMABARANG = "NamaBarang";
    String FIELD_SATUAN = "Satuan";
    String FIELD_HARGASATUAN = "HargaSatuan";
    String FIELD_DISKON = "Diskon";
    String FIELD_STOK = "Stok";
    String FIELD_QTYMIN = "QtyMin";
    String FIELD_QTYMAX = "QtyMax";

    /**
     * When true, the quantity is prefilled with 1 after an item is picked or the form is cleared.
     * Long-pressing the plus label turns it on, long-pressing the minus label turns it off, and
     * both save it under the "InputItemQtyDef1" preference.
     */
    boolean bInputItemQtyDef1 = false;

    String input_namapelanggan = "";

    /**
     * The line as it was before editing, as sent by the caller. UbahItem uses prev_namabarang,
     * prev_satuank and prev_qtyk to undo the old stock movement, and a non-empty prev_namabarang
     * marks edit mode throughout onCreate.
     */
    String prev_namabarang = "";
    String prev_satuan = "";
    double prev_qty = 0;
    /**
     * Values being entered. They are filled from the Intent first, overwritten from the widgets
     * when OK is pressed, and returned to the caller by goUbah.
     */
    String input_namabarang = "";
    String input_satuan = "";
    double input_hargasatuan = 0;
    String input_diskon = "";
    double input_qty = 0;
    double input_jumlahharga = 0;
    String input_catatanitem = "";
    /**
     * The Intent action. "Tambah Item" adds a new line and "Ubah Item" edits one; it picks the
     * title, the unit button visibility, the save method, and whether the saved price is restored.
     */
    String action = "";

    /**
     * The catalog row the current item came from. databarang_satuan is the base unit: conversions
     * scale prices and quantities to and from it, and tbhargagrosir lookups use it.
     */
    String databarang_namabarang = "";
    String databarang_satuan = "";
    double databarang_hargasatuan = 0;
    String databarang_diskon = "";
    /**
     * The quantity and unit expressed in the catalog unit. TambahItem and UbahItem write them to
     * QtyK and SatuanK and use them for every tbbarang stock change.
     */
    String input_satuank = "";
    double input_qtyk = 0;

    /**
     * Edit-mode copies of the line's stored units and catalog quantity from the Intent. Missing
     * unit extras become empty strings in onCreate.
     */
    String prev_satuanb = "";
    String prev_satuank = "";
    double prev_qtyk = 0;

    /**
     * The conversion in effect, read as "konversi_satuanb = konversi_qtyk konversi_satuank".
     * konversi_satuanpilih is the side the user chose, and empty strings with a ratio of 1 mean no
     * conversion.
     */
    String konversi_string = "";
    String konversi_satuanpilih = "";
    String konversi_satuanb = "";
    double konversi_qtyk = 1;
    String konversi_satuank = "";

    /**
     * bREADY lets SetHargaGrosir run, so it stays false during setup. The two bPassedEvent flags
     * stop the price and discount watchers from copying text written by the code into the
     * user-input fields.
     */
    boolean bREADY = false;
    boolean bPassedEventHarga = false;
    boolean bPassedEventDiskon = false;
    /**
     * The price and discount the user last typed or picked. The price is kept in catalog-unit
     * terms, and both are restored when a wholesale tier stops applying.
     */
    double hargaDiinputOlehUser = 0;
    String diskonDiinputOlehUser = "";

    /**
     * True while the price box holds a price from a tbhargagrosir tier. While it is true, the
     * price watcher does not overwrite hargaDiinputOlehUser.
     */
    boolean bKenaHargaGrosir = false;
    /**
     * Saved price and discount of the line being edited. tampilPilihanHarga copies them back into
     * the user-input fields in edit mode, so the catalog lookup does not replace them.
     */
    double hargaTersimpanJualItem = 0;
    String diskonTersimpanJualItem = "";

    /**
     * Candidate prices for the price strip, each with its discount. tampilPilihanHarga fills them,
     * each holds _angkastrip when its lookup found nothing, and the click handlers copy them into
     * the price and discount boxes.
     */
    double hargasebelumnya = _angkastrip;
    double harganotaterakhir = _angkastrip;
    double hargadaftarbarang = _angkastrip;
    double hargaterendah = _angkastrip;
    double hargamodal = _angkastrip;
    double hargamodalawal = _angkastrip;
    String diskon_hargasebelumnya = "";
    String diskon_harganotaterakhir = "";
    String diskon_hargadaftarbarang = "";
    String diskon_hargaterendah = "";
    String diskon_hargamodal = "";

    /**
     * Branch code of the transaction, taken from the Intent or from this device's setting. Stock
     * in tbbarang changes only when it equals GlobalVars.SETTING_KODECABANG, and variant stock
     * updates filter on it.
     */
    String _KODECABANG_ = "";
    /**
     * Header row id as text. The value "-1" means no header exists yet, so BuatHeader inserts one
     * and stores the new rowid here.
     */
    String _no = "";
    /**
     * Branch that added stock for a purchase being edited. UbahItem reverses the old purchase
     * quantity only when this matches the device branch.
     */
    String prev_tambahstokkodecabang = "";
    /**
     * urutanitem is the highest line sequence so far and is raised before each insert.
     * ubah_urutanitem is the sequence of the line being edited, or -1 when adding.
     */
    int urutanitem = 0;
    /**
     * Number of lines on the transaction. It grows by one per add and appears in the confirmation
     * snackbar.
     */
    int jumlahitem = 0;
    int ubah_urutanitem = 0;
    /**
     * Set once an item has been added while the screen stays open. Up navigation then returns
     * RESULT_OK with _no so the caller can reload the transaction.
     */
    boolean bSudahTambahItem = false;

    /**
     * Keys for the conversion and wholesale popup rows. Three of them (KonversiSatuan, SatuanB,
     * SatuanK) are also tbkonversisatuan or tbhargagrosir column names read through these
     * constants.
     */
    String FIELD_KONVERSISATUAN = "KonversiSatuan";
    String FIELD_SATUANB = "SatuanB";
    String FIELD_QTYK = "QtyK";
    String FIELD_SATUANK = "SatuanK";
    String FIELD_SATUANPILIH = "SatuanPilih";

    /**
     * Rows of the conversion popup, rebuilt each time it opens by dialogKonversiSatuanBacaData.
     * Item clicks read the row at the clicked position.
     */
    ListView lvKonversiSatuan;
    ArrayList<HashMap<String, String>> arrListKonversiSatuan = new ArrayList<HashMap<String, String>>();

    ListView lvHargaGrosir;
    ArrayList<HashMap<String, String>> arrListHargaGrosir = new ArrayList<HashMap<String, String>>();

    int UBAHBARANG = 1000;

    /**
     * Variant quantities of the current line. bacaVarian loads them in edit mode, the variant
     * screen replaces them, and TambahItem and UbahItem write them to the itemvarian table and to
     * tbbarangvarian stock.
     */
    ArrayList<InputItemVarianStruktur> arrListVarian = new ArrayList<>();
    /**
     * Registered in onCreate before the activity starts, as the Activity Result API requires;
     * goInputVarian launches it.
     */
    ActivityResultLauncher<Intent> resultLauncherVarian;

    /**
     * Both registered in onCreate. The barcode launcher feeds BacaBarangDariBarcode, and the
     * catalog-edit launcher refreshes the purchase-mode selling-price line.
     */
    ActivityResultLauncher<Intent> resultLauncherBarcodeCapture;
    ActivityResultLauncher<Intent> resultLauncherInputBarang;

    /**
     * Reads the Intent, fills the widgets, registers every listener and result launcher, then
     * applies the access checks. bREADY becomes true only on the last line, so wholesale lookups
     * are skipped while the initial text is being set.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Utils.pemisahCurrency();

        Utils.BacaSettingUmum(InputItem.this);

        //Flag untuk menandai apakah kotak input qty otomatis default diisi 1?
        bInputItemQtyDef1 = Utils.bacaPreferences(this, "InputItemQtyDef1");

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowCustomEnabled(true);

        setContentView(R.layout.activity_inputitem);

        txtNamaBarang = (AutoCompleteTextView) findViewById(R.id.txtNamaBarang);
        txtVarian = (EditText) findViewById(R.id.txtVarian);
        imgVarian = (ImageView) findViewById(R.id.imgVarian);
        txtSatuan = (EditText) findViewById(R.id.txtSatuan);
        btnSatuan = (Button) findViewById(R.id.btnSatuan);
        txtHargaSatuan = (EditText) findViewById(R.id.txtHargaSatuan);
        txtDiskon = (EditText) findViewById(R.id.txtDiskon);
        txtQty = (EditText) findViewById(R.id.txtQty);
        txtJumlahHarga = (EditText) findViewById(R.id.txtJumlahHarga);
        txtCatatanItem = (EditText) findViewById(R.id.txtCatatanItem);
        imgCamera = (ImageView) findViewById(R.id.imgCamera);
        scrollHarga = (HorizontalScrollView) findViewById(R.id.scrollHarga);
        lblHargaSebelumnya = (TextView) findViewById(R.id.lblHargaSebelumnya);
        lblHargaNotaTerakhir = (TextView) findViewById(R.id.lblHargaNotaTerakhir);
        lblHargaDaftarBarang = (TextView) findViewById(R.id.lblHargaDaftarBarang);
        lblHargaTerendah = (TextView) findViewById(R.id.lblHargaTerendah);
        lblHargaModal = (TextView) findViewById(R.id.lblHargaModal);
        lblHargaModalAwal = (TextView) findViewById(R.id.lblHargaModalAwal);

        imgHargaSebelumnya = (ImageView) findViewById(R.id.imgHargaSebelumnya);
        imgHargaNotaTerakhir = (ImageView) findViewById(R.id.imgHargaNotaTerakhir);
        imgHargaDaftarBarang = (ImageView) findViewById(R.id.imgHargaDaftarBarang);
        imgHargaTerendah = (ImageView) findViewById(R.id.imgHargaTerendah);
        imgHargaModal = (ImageView) findViewById(R.id.imgHargaModal);

        lblStok = (TextView) findViewById(R.id.lblStok);
        lblRetur = (TextView) findViewById(R.id.lblRetur);
        lblTambahQty = (TextView) findViewById(R.id.lblTambahQty);
        lblKurangQty = (TextView) findViewById(R.id.lblKurangQty);
        lblGrosirQty = (TextView) findViewById(R.id.lblGrosirQty);
        lblSALE = (TextView) findViewById(R.id.lblSALE);
        lblMarginKananQty = (TextView) findViewById(R.id.lblMarginKananQty);
        lblCatatanDataItem = (TextView) findViewById(R.id.lblCatatanDataItem);

        lblLabelUpdateHargaJual = (TextView) findViewById(R.id.lblLabelUpdateHargaJual);
        txtUpdateHargaJual = (EditText) findViewById(R.id.txtUpdateHargaJual);
        imgGoUpdateHargaJual = (ImageView) findViewById(R.id.imgGoUpdateHargaJual);

        // The price strip stays hidden until tampilPilihanHarga has filled it, which happens only
        // in INPUTITEMJUAL mode.
        scrollHarga.setVisibility(View.GONE);

        //Cukup tampilan saja, ini tidak nyangkut ke hasil perhitungan total
        if (Utils.bacaPreferences(this, "bInputItemTampilHargaModalAwal")) {
            // This preference, flipped by long-pressing the cost label, only controls whether the
            // opening cost label is shown.
            lblHargaModalAwal.setVisibility(View.VISIBLE);
        } else {
            lblHargaModalAwal.setVisibility(View.GONE);
        }

        Intent intent = getIntent();
        // Read before any widget is set up, because the title, the unit button and the save path
        // all branch on it.
        action = getIntent().getAction();

        tipetransaksi = intent.getStringExtra("tipetransaksi");
        // The caller must supply tipetransaksi. INPUTITEMJUAL selects tbjual with "-" for new
        // stock and "+" for reversal; any other value selects tbbeli with the signs swapped.
        if (tipetransaksi.equals(INPUTITEMJUAL)) {
            namatabel = "tbjual";
            operator = "-";
            operatorprev = "+";
        } else {
            namatabel = "tbbeli";
            operator = "+";
            operatorprev = "-";
        }

        _no = intent.getStringExtra("_no");

        _KODECABANG_ = intent.getStringExtra("_KODECABANG_");
        // An empty branch code falls back to this device's branch. In that case the stock checks
        // in TambahItem and UbahItem find the two equal.
        if (_KODECABANG_.isEmpty()) {
            _KODECABANG_ = GlobalVars.SETTING_KODECABANG;
        }

        prev_tambahstokkodecabang = intent.getStringExtra("prev_tambahstokkodecabang");
        // Counts sent by the caller. TambahItem raises urutanitem before its insert, so the first
        // line of a new transaction gets sequence 1 when the caller passes 0.
        urutanitem = intent.getIntExtra("urutanitem", 0);
        jumlahitem = intent.getIntExtra("jumlahitem", 0);

        input_namapelanggan = intent.getStringExtra("input_namapelanggan");

        // Sequence of the line being edited. The default -1 means a new line, for which bacaVarian
        // finds no stored variants.
        ubah_urutanitem = intent.getIntExtra("ubah_urutanitem", -1);
        prev_namabarang = intent.getStringExtra("prev_namabarang");
        prev_satuan = intent.getStringExtra("prev_satuan");
        prev_qty = intent.getDoubleExtra("prev_qty", 0);
        input_namabarang = intent.getStringExtra("input_namabarang");
        input_satuan = intent.getStringExtra("input_satuan");
        input_hargasatuan = intent.getDoubleExtra("input_hargasatuan", 0);
        input_diskon = intent.getStringExtra("input_diskon");
        input_qty = intent.getDoubleExtra("input_qty", 0);
        input_jumlahharga = intent.getDoubleExtra("input_jumlahharga", 0);
        input_catatanitem = intent.getStringExtra("input_catatanitem");

        // No lock from the total-price popup at start.
        tetap_hargasatuan = 0;

        // Any action other than "Tambah Item" gets the edit title, the same rule the unit button
        // uses below.
        if (action.equals("Tambah Item")) {
            actionBar.setTitle(getResources().getString(R.string.title_inputitem));
        } else {
            actionBar.setTitle(getResources().getString(R.string.title_ubahitem));
        }

        txtNamaBarang.setText(input_namabarang);
        txtSatuan.setText(input_satuan);

        // Errors from the stock lookup are swallowed, so a missing row or a null name does not
        // stop setup.
        try {
            if (GlobalVars.SETTINGLAIN_TAMPILSTOK) {
                tampilStok(input_namabarang, input_satuan);
            } else {
                lblStok.setText("");
            }
        } catch (Exception e) {
        }

        // When adding, the unit button appears only after an item is chosen, because the
        // conversion list needs databarang_satuan.
        if (action.equals("Tambah Item")) {
            btnSatuan.setVisibility(View.GONE);
        } else {
            btnSatuan.setVisibility(View.VISIBLE);
        }

        // prev_qtyk defaults to 1 when absent. Missing unit extras are turned into empty strings
        // so the equals calls below cannot meet null.
        prev_satuank = intent.getStringExtra("prev_satuank");
        prev_qtyk = intent.getDoubleExtra("prev_qtyk", 1);
        prev_satuanb = intent.getStringExtra("prev_satuanb");
        if (intent.getStringExtra("prev_satuank") == null) prev_satuank = "";
        if (intent.getStringExtra("prev_satuanb") == null) prev_satuanb = "";

        // In edit mode the catalog unit is the stored SatuanK, not the display unit the line was
        // entered in.
        databarang_namabarang = prev_namabarang;
        databarang_satuan = prev_satuank;
        databarang_hargasatuan = input_hargasatuan;
        databarang_diskon = input_diskon;

        txtVarian.setVisibility(View.GONE);
        imgVarian.setVisibility(View.GONE);

        // Only existing lines are prepared here. The variant and wholesale controls follow the
        // stored catalog unit, and the saved price is kept for tampilPilihanHarga to restore.
        if (!prev_namabarang.isEmpty()) {
            TampilInputVarian(prev_namabarang, prev_satuank);
            TampilTombolGrosir(prev_namabarang, prev_satuank);

            hargaTersimpanJualItem = input_hargasatuan;
            diskonTersimpanJualItem = input_diskon;
            Log.e("TESHRG_000", hargaTersimpanJualItem + " " + diskonTersimpanJualItem);
        }

        input_satuank = prev_satuank;

        // A separate larger unit is recorded only when the stored display unit differs from the
        // catalog unit.
        if (!prev_satuanb.equals(input_satuank)) {
            konversi_satuanb = prev_satuanb;
        }
        konversi_satuank = prev_satuank;

        // The ratio is catalog quantity over display quantity. For example, 2 box stored as QtyK
        // 24 pcs gives 24 / 2 = 12, read as "box = 12 pcs".
        if (prev_qtyk == 0) {
            konversi_qtyk = 1;
        } else {
            konversi_qtyk = prev_qtyk / input_qty;
        }
        Log.e("konversi_qtyk", "" + konversi_qtyk);
        input_qtyk = 0;

        konversi_satuanpilih = input_satuan;

        //kalau qty di item kecil, maka yg dipakai utama = satuank, dan satuanb konversi
        if (prev_qtyk < prev_qty) {
            // A catalog quantity smaller than the display quantity means the line uses the smaller
            // unit, so the units are swapped and the catalog unit becomes the larger side. For
            // example, 24 pcs stored as QtyK 2 box gives 24 / 2 = 12 with konversi_satuanb set to
            // box.
            String pnyaku = prev_satuanb;
            prev_satuanb = prev_satuank;
            konversi_qtyk = input_qty / prev_qtyk;
            konversi_satuanb = prev_satuanb;
            konversi_satuank = pnyaku;
        }

        // Equal quantities mean no conversion, so konversi_string stays empty. Otherwise it takes
        // the "A = n B" form that SetHargaGrosir and dialogHargaGrosirBacaData compare against
        // KonversiSatuan.
        if (prev_qtyk == prev_qty) {
            konversi_string = "";
        } else {
            konversi_string = prev_satuanb + " = " + Utils.formatQty(konversi_qtyk) + " " + konversi_satuank;
        }
        Log.e("konversi_string", konversi_string + " --- " + konversi_satuanpilih);

        // A zero price shows a formatted zero for an existing line but an empty box for a new one;
        // the total below follows the same rule.
        if (input_hargasatuan == 0) {
            if (!prev_namabarang.isEmpty()) {
                txtHargaSatuan.setText(Utils.formatCurHargaSatuan(0));
            } else {
                txtHargaSatuan.setText("");
            }
        } else {
            txtHargaSatuan.setText(Utils.formatCurHargaSatuan(input_hargasatuan));
        }

        if (input_jumlahharga == 0) {
            if (!prev_namabarang.isEmpty()) {
                txtJumlahHarga.setText(Utils.formatCurHargaSatuan(0));
            } else {
                txtJumlahHarga.setText("");
            }
        } else {
            txtJumlahHarga.setText(Utils.formatCur(input_jumlahharga));
        }

        txtDiskon.setText(input_diskon);

        // A zero quantity is shown as an empty box rather than "0".
        if (input_qty == 0) {
            txtQty.setText("");
        } else {
            txtQty.setText(Utils.formatQty(input_qty));
        }

        // A negative quantity marks a return, and the lblRetur badge shows it. The quantity
        // watcher keeps the badge in step as the user types.
        if (input_qty < 0) lblRetur.setVisibility(View.VISIBLE);
        else lblRetur.setVisibility(View.GONE);

        txtCatatanItem.setText(input_catatanitem);

        // Candidate prices are looked up only for an existing line in INPUTITEMJUAL mode.
        if (!prev_namabarang.isEmpty()) {
            if (tipetransaksi.equals(INPUTITEMJUAL)) {
                tampilPilihanHarga(input_namabarang, input_satuan);
            }
        }

        // While the name box has focus, the keyboard action becomes Search, so the editor-action
        // listener below can run a barcode lookup. restartInput makes the open keyboard pick up
        // the new action.
        txtNamaBarang.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b) {
                    txtNamaBarang.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.restartInput(txtNamaBarang);
                }
            }
        });
        // Picking an autocomplete row starts the item over. It clears the conversion, variants and
        // price lock, loads the catalog name, unit and (in INPUTITEMJUAL mode) price, then
        // recalculates the total. The watchers stay muted until the end of the handler.
        txtNamaBarang.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                bREADY = false;
                bPassedEventHarga = true;
                bPassedEventDiskon = true;
                konversi_string = "";
                konversi_satuanpilih = "";
                konversi_satuanb = "";
                konversi_qtyk = 1;
                konversi_satuank = "";
                tetap_hargasatuan = 0;

                arrListVarian.clear();
                txtVarian.setText("");

                // Each row is a map built by PopulateAutoCompleteNamaBarang, keyed by the FIELD_
                // constants.
                HashMap<String, String> selectedItem = (HashMap<String, String>) adapterView.getItemAtPosition(i);
                String namabarang = selectedItem.get(FIELD_NAMABARANG);
                String satuan = selectedItem.get(FIELD_SATUAN);

                txtNamaBarang.setText(namabarang);
                txtSatuan.setText(satuan);
                // The quantity is reset on every pick, to 1 or empty according to
                // bInputItemQtyDef1.
                if (bInputItemQtyDef1) {
                    txtQty.setText("1");
                } else {
                    txtQty.setText("");
                }

                // Cari ada varian gak barang itu?
                TampilInputVarian(namabarang, satuan);
                // Cari ada grosir gak barang itu?
                TampilTombolGrosir(namabarang, satuan);

                btnSatuan.setVisibility(View.VISIBLE);

                databarang_namabarang = selectedItem.get(FIELD_NAMABARANG);
                databarang_satuan = selectedItem.get(FIELD_SATUAN);

                // Both input_satuan and input_satuank become the catalog unit, and input_qtyk is
                // cleared until OK works it out again.
                input_namabarang = selectedItem.get(FIELD_NAMABARANG);
                input_satuan = selectedItem.get(FIELD_SATUAN);
                input_satuank = selectedItem.get(FIELD_SATUAN);
                input_qtyk = 0;

                if (tipetransaksi.equals(INPUTITEMJUAL)) {
                    String HargaSatuanString = selectedItem.get(FIELD_HARGASATUAN);
                    // The map's HargaSatuan is formatted text and may carry the label_at prefix.
                    // The prefix is removed before the text is shown and turned back into a
                    // number.
                    HargaSatuanString = HargaSatuanString.replace(getResources().getString(R.string.label_at), "").trim();
                    txtHargaSatuan.setText(HargaSatuanString);
                    txtDiskon.setText(selectedItem.get(FIELD_DISKON));

                    databarang_hargasatuan = Utils.stringCurToDouble(HargaSatuanString);
                    databarang_diskon = selectedItem.get(FIELD_DISKON);

                    // The catalog price and discount become the user's baseline, so SetHargaGrosir
                    // restores them when no tier applies.
                    hargaDiinputOlehUser = databarang_hargasatuan;
                    diskonDiinputOlehUser = databarang_diskon;
                    bKenaHargaGrosir = false;

                    // When editing, the newly picked item's catalog price replaces the saved line
                    // price, which tampilPilihanHarga would otherwise restore.
                    if (action.equals("Ubah Item")) {
                        hargaTersimpanJualItem = databarang_hargasatuan;
                        diskonTersimpanJualItem = databarang_diskon;
                        Log.e("TESHRG_222", hargaDiinputOlehUser + " " + diskonDiinputOlehUser);
                    }

                    tampilPilihanHarga(selectedItem.get(FIELD_NAMABARANG), selectedItem.get(FIELD_SATUAN));
                }

                //reset posisi text ketika auto-complete dipilih
                txtNamaBarang.setSelection(txtNamaBarang.getText().length());

                // The watchers are muted at this point, so the total has to be computed
                // explicitly.
                KalkulasiJumlahHarga(false);

                if (GlobalVars.SETTINGLAIN_TAMPILSTOK) {
                    tampilStok(namabarang, satuan);
                } else {
                    lblStok.setText("");
                }

                // Refreshes or hides the purchase-mode selling-price line for the newly picked
                // item.
                tampilUpdateHargaJual();

                // The watchers are unmuted only after every setText above has fired its callbacks.
                bPassedEventHarga = false;
                bPassedEventDiskon = false;
                bREADY = true;

                txtNamaBarang.dismissDropDown();

                // Switching back to Next makes the keyboard move to the next field instead of
                // searching again.
                txtNamaBarang.setImeOptions(EditorInfo.IME_ACTION_NEXT);
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.restartInput(txtNamaBarang);
            }
        });
        txtNamaBarang.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // Search, Done, or a plain Enter key-down looks the typed text up as a barcode.
                // The event can be null for IME actions, and the null check comes before the
                // key-code tests.
                if (actionId == EditorInfo.IME_ACTION_SEARCH ||
                        actionId == EditorInfo.IME_ACTION_DONE ||
                        event != null &&
                                event.getAction() == KeyEvent.ACTION_DOWN &&
                                event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    // Shift+Enter is not consumed and falls through to the default handling.
                    if (event == null || !event.isShiftPressed()) {

                        BacaBarangDariBarcode(txtNamaBarang.getText().toString());

                        return true;
                    }
                }
                return false;
            }
        });
        txtNamaBarang.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Clearing the name also hides the item note that TampilInputVarian shows.
                if (s.toString().isEmpty()) {
                    lblCatatanDataItem.setText("");
                    lblCatatanDataItem.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        txtSatuan.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // Putting the caret at the end lets the user append to the unit text straight
                    // away.
                    txtSatuan.setSelection(txtSatuan.getText().length());
                }
            }
        });
        btnSatuan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tampilPopupKonversiSatuan();
            }
        });
        lblGrosirQty.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tampilPopupHargaGrosir();
            }
        });
        lblSALE.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tampilPopupHargaGrosir();
            }
        });

        // In INPUTITEMJUAL mode, users in a cloud session (MainActivity.bPernahKonekCLOUD) who
        // lack HAKAKSES_UBAHHARGAJUAL only get a toast. Everyone else gets the total-price popup
        // with the current total.
        txtJumlahHarga.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (tipetransaksi.equals(INPUTITEMJUAL) && MainActivity.bPernahKonekCLOUD &&
                        !MainActivity.getHakAkses.contains(GlobalVars.HAKAKSES_UBAHHARGAJUAL)) {
                    Toast.makeText(InputItem.this, getResources().getString(R.string.hakakses_gagal_ubahhargajual), Toast.LENGTH_LONG).show();
                } else {
                    tampilPopupJumlahHarga(txtJumlahHarga.getText().toString());
                }
            }
        });
        txtHargaSatuan.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // When "." is the thousands separator, the first "." typed becomes the decimal
                // separator, and later ones are removed. The setText call runs this watcher again,
                // but by then the text has no ".", so nothing more happens. For example, with ","
                // as the decimal separator, typing "12.5" yields "12,5".
                EditText etd = txtHargaSatuan;
                if (etd.hasFocus()) {
                    if (Utils.pemisahribuan.equals(".") && s.toString().contains(".")) {
                        String nowKata = etd.getText().toString();
                        if (!nowKata.contains(Utils.pemisahpecahan)) {
                            String nextKata = nowKata.replace(".", Utils.pemisahpecahan);
                            etd.setText(nextKata);
                            int nextKursor = start + 1;
                            // The caret moves one past the edit only when that position still fits
                            // the text.
                            if (nextKursor <= nowKata.length())
                                etd.setSelection(nextKursor);
                        } else {
                            String nextKata = nowKata.replace(".", "");
                            etd.setText(nextKata);
                            etd.setSelection(start);
                        }
                    }

                    // Runs only while the field has focus, so text written by the code does not
                    // trigger a recalculation here. Passing true keeps a price lock set by the
                    // total-price popup.
                    KalkulasiJumlahHarga(true);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only in INPUTITEMJUAL mode, and only for text the user typed with no wholesale
                // tier applied, the price is saved as the user's own price in catalog-unit terms.
                if (tipetransaksi.equals(INPUTITEMJUAL)) {
                    Log.e("txtHargaSatuan_after1", "bPassedEventHarga=" + bPassedEventHarga + " bKenaHargaGrosir=" + bKenaHargaGrosir + " --- " + konversi_satuanpilih + " ---" + databarang_satuan);
                    if (!bPassedEventHarga && !bKenaHargaGrosir) {
                        hargaDiinputOlehUser = Utils.stringCurToDouble(s.toString());

                        boolean bAdaKonversiSatuan;
                        try {
                            if (!konversi_satuanpilih.isEmpty() &&
                                    TextUtils.isEmpty(konversi_satuanpilih))
                                bAdaKonversiSatuan = false;
                            else bAdaKonversiSatuan = true;
                        } catch (Exception e) {
                            bAdaKonversiSatuan = false;
                        }

                        //Simpan harga inputan user dalam satuan data barang
                        if (bAdaKonversiSatuan && !konversi_satuanpilih.equals(databarang_satuan)) {
                            // Case-insensitive checks decide the direction. For example, 120 typed
                            // per box with "box = 12 pcs" and a pcs catalog is stored as 120 / 12
                            // = 10, and choosing the pcs side of a box catalog multiplies instead.
                            if (konversi_satuanpilih.toLowerCase().equals(konversi_satuanb.toLowerCase())) {
                                hargaDiinputOlehUser = hargaDiinputOlehUser / konversi_qtyk;
                            } else if (konversi_satuanpilih.toLowerCase().equals(konversi_satuank.toLowerCase())) {
                                hargaDiinputOlehUser = hargaDiinputOlehUser * konversi_qtyk;
                            }
                        }
                    }
                    Log.e("txtHargaSatuan_after2", "bPassedEventHarga=" + bPassedEventHarga + " bKenaHargaGrosir=" + bKenaHargaGrosir);
                }
            }
        });
        // On focus, formatted text becomes a plain number for editing, and a zero becomes empty.
        // On blur, empty text becomes "0" and the total is recomputed, then the value is formatted
        // again.
        txtHargaSatuan.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                EditText etd = (EditText) view;
                if (b) {
                    // Without price rights the keyboard closes as soon as the field gets focus.
                    // The end of onCreate also disables the field for these users.
                    if (tipetransaksi.equals(INPUTITEMJUAL) && MainActivity.bPernahKonekCLOUD &&
                            !MainActivity.getHakAkses.contains(GlobalVars.HAKAKSES_UBAHHARGAJUAL)) {
                        Utils.hideSoftKeyboard(InputItem.this);
                    } else {
                        if (!etd.getText().toString().isEmpty()) {
                            String t = Utils.stringCurToStringNumber(etd.getText().toString());
                            if (Utils.stringCurToDouble(etd.getText().toString()) == 0) {
                                etd.setText("");
                            } else {
                                etd.setText(t);
                            }
                            etd.setSelection(etd.getText().length());
                        }
                    }
                } else {
                    if (etd.getText().toString().isEmpty()) {
                        etd.setText("0");
                        KalkulasiJumlahHarga(false);
                    }
                    // Reformatting on blur happens after the empty-to-zero step, so the box never
                    // ends up blank.
                    etd.setText(Utils.formatCur(Utils.stringCurToDouble(etd.getText().toString())));
                }
            }
        });
        txtHargaSatuan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (tipetransaksi.equals(INPUTITEMJUAL) && MainActivity.bPernahKonekCLOUD &&
                        !MainActivity.getHakAkses.contains(GlobalVars.HAKAKSES_UBAHHARGAJUAL)) {
                    Toast.makeText(InputItem.this, getResources().getString(R.string.hakakses_gagal_ubahhargajual), Toast.LENGTH_LONG).show();
                }
            }
        });
        // Runs on every change, focused or not.
        txtQty.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any "-" in the text shows the return badge.
                String sQty = txtQty.getText().toString();
                if (sQty.contains("-")) lblRetur.setVisibility(View.VISIBLE);
                else lblRetur.setVisibility(View.GONE);

                // Only typing by the user re-checks wholesale tiers and the total here. Code that
                // writes the quantity calls SetHargaGrosir and KalkulasiJumlahHarga itself.
                if (txtQty.hasFocus()) {
                    // The same separator rule as the price box: the first "." becomes the decimal
                    // separator and later ones are dropped.
                    if (Utils.pemisahribuan.equals(".") && s.toString().contains(".")) {
                        String nowKata = txtQty.getText().toString();
                        if (!nowKata.contains(Utils.pemisahpecahan)) {
                            String nextKata = nowKata.replace(".", Utils.pemisahpecahan);
                            txtQty.setText(nextKata);
                            int nextKursor = start + 1;
                            if (nextKursor <= nowKata.length())
                                txtQty.setSelection(nextKursor);
                        } else {
                            String nextKata = nowKata.replace(".", "");
                            txtQty.setText(nextKata);
                            txtQty.setSelection(start);
                        }
                    }

                    // The tier lookup runs before the total, so the total uses the tier price for
                    // the new quantity.
                    SetHargaGrosir();
                    KalkulasiJumlahHarga(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        txtQty.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                EditText etd = (EditText) view;
                if (b) {
                    // On focus a zero or unparsable quantity is cleared, so the user types over
                    // it.
                    if (Utils.stringCurToDouble(etd.getText().toString()) == 0) {
                        etd.setText("");
                    } else {
                        etd.setSelection(etd.getText().length());
                    }
                } else {
                    if (etd.getText().toString().isEmpty()) {
                        etd.setText("");
                    }
                }
            }
        });
        txtDiskon.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only typing by the user recomputes the total. Code that writes a discount
                // recomputes separately.
                if (txtDiskon.hasFocus()) {
                    KalkulasiJumlahHarga(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Discounts written while the flag is raised (tier reset, conversion, barcode
                // load, form reset) are not kept as the user's discount.
                if (!bPassedEventDiskon) {
                    diskonDiinputOlehUser = s.toString();
                }
            }
        });
        txtDiskon.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b) {
                    if (tipetransaksi.equals(INPUTITEMJUAL) && MainActivity.bPernahKonekCLOUD &&
                            !MainActivity.getHakAkses.contains(GlobalVars.HAKAKSES_UBAHHARGAJUAL)) {
                        Utils.hideSoftKeyboard(InputItem.this);
                    }
                } else {
                    // On blur the % sign is removed and the text is normalised with
                    // Utils.rapikanDiskon. The save path applies the same rule again.
                    String s = txtDiskon.getText().toString();
                    s = s.replace("%", "").trim();
                    txtDiskon.setText(Utils.rapikanDiskon(s));
                }
            }
        });
        // Clicks on the disabled discount box explain the missing right with a toast instead of
        // doing nothing.
        txtDiskon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (tipetransaksi.equals(INPUTITEMJUAL) && MainActivity.bPernahKonekCLOUD &&
                        !MainActivity.getHakAkses.contains(GlobalVars.HAKAKSES_UBAHHARGAJUAL)) {
                    Toast.makeText(InputItem.this, getResources().getString(R.string.hakakses_gagal_ubahhargajual), Toast.LENGTH_LONG).show();
                }
            }
        });

        imgCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The scanner opens only when the Utils permission helper returns true. A later
                // grant reaches onRequestPermissionsResult, which opens it for request code 1.
                if (Utils.enableRuntimePermissionToAccessCamera(InputItem.this))
                    TampilCameraScanBarcode();
            }
        });

        // Each price chip copies its candidate price and discount into the boxes. The price goes
        // in as a plain number while the price box has focus and formatted otherwise. A
        // _angkastrip value leaves the boxes unchanged, but the caret is still moved and the total
        // still recomputed. In a cloud session the chip needs HAKAKSES_PILIHHARGAJUAL.
        lblHargaSebelumnya.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (MainActivity.bPernahKonekCLOUD && !MainActivity.getHakAkses.contains(GlobalVars.HAKAKSES_PILIHHARGAJUAL)) {
                    Toast.makeText(InputItem.this, getResources().getString(R.string.hakakses_gagal_pilihhargajual), Toast.LENGTH_LONG).show();
                } else {
                    String hargafix = Utils.formatCurHargaSatuan(hargasebelumnya);
                    if (hargasebelumnya != _angkastrip) {
                        if (txtHargaSatuan.hasFocus()) {
                            String t = Utils.stringCurToStringNumber(hargafix);
                            txtHargaSatuan.setText(t);
                        } else {
                            txtHargaSatuan.setText(hargafix);
                        }
                        txtDiskon.setText(diskon_hargasebelumnya);
                    }

                    //reset posisi text ketika klik harga
                    txtHargaSatuan.setSelection(txtHargaSatuan.getText().length());


                    KalkulasiJumlahHarga(false);
                }
            }
        });
        // Same steps as the previous-price chip, using the last other invoice's price and
        // discount.
        lblHargaNotaTerakhir.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (MainActivity.bPernahKonekCLOUD && !MainActivity.getHakAkses.contains(GlobalVars.HAKAKSES_PILIHHARGAJUAL)) {
                    Toast.makeText(InputItem.this, getResources().getString(R.string.hakakses_gagal_pilihhargajual), Toast.LENGTH_LONG).show();
                } else {
                    String hargafix = Utils.formatCurHargaSatuan(harganotaterakhir);
                    if (harganotaterakhir != _angkastrip) {
                        if (txtHargaSatuan.hasFocus()) {
                            String t = Utils.stringCurToStringNumber(hargafix);
                            txtHargaSatuan.setText(t);
                        } else {
                            txtHargaSatuan.setText(hargafix);
                        }
                        txtDiskon.setText(diskon_harganotaterakhir);
                    }

                    //reset posisi text ketika klik harga
                    txtHargaSatuan.setSelection(txtHargaSatuan.getText().length());


                    KalkulasiJumlahHarga(false);
                }
            }
        });
        // Same steps, using the catalog price already scaled to the chosen unit by
        // tampilPilihanHarga.
        lblHargaDaftarBarang.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (MainActivity.bPernahKonekCLOUD && !MainActivity.getHakAkses.contains(GlobalVars.HAKAKSES_PILIHHARGAJUAL)) {
                    Toast.makeText(InputItem.this, getResources().getString(R.string.hakakses_gagal_pilihhargajual), Toast.LENGTH_LONG).show();
                } else {
                    String hargafix = Utils.formatCurHargaSatuan(hargadaftarbarang);
                    if (hargadaftarbarang != _angkastrip) {
                        if (txtHargaSatuan.hasFocus()) {
                            String t = Utils.stringCurToStringNumber(hargafix);
                            txtHargaSatuan.setText(t);
                        } else {
                            txtHargaSatuan.setText(hargafix);
                        }
                        txtDiskon.setText(diskon_hargadaftarbarang);
                    }

                    //reset posisi text ketika klik harga
                    txtHargaSatuan.setSelection(txtHargaSatuan.getText().length());


                    KalkulasiJumlahHarga(false);
                }
            }
        });
        // Same steps, using the lowest price found among all sold lines of this item and unit.
        lblHargaTerendah.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (MainActivity.bPernahKonekCLOUD && !MainActivity.getHakAkses.contains(GlobalVars.HAKAKSES_PILIHHARGAJUAL)) {
                    Toast.makeText(InputItem.this, getResources().getString(R.string.hakakses_gagal_pilihhargajual), Toast.LENGTH_LONG).show();
                } else {
                    String hargafix = Utils.formatCurHargaSatuan(hargaterendah);
                    if (hargaterendah != _angkastrip) {
                        if (txtHargaSatuan.hasFocus()) {
                            String t = Utils.stringCurToStringNumber(hargafix);
                            txtHargaSatuan.setText(t);
                        } else {
                            txtHargaSatuan.setText(hargafix);
                        }
                        txtDiskon.setText(diskon_hargaterendah);
                    }

                    //reset posisi text ketika klik harga
                    txtHargaSatuan.setSelection(txtHargaSatuan.getText().length());


                    KalkulasiJumlahHarga(false);
                }
            }
        });
        // Same steps, using the latest cost per unit from tampilPilihanHarga with an empty
        // discount, so the discount box is cleared.
        lblHargaModal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (MainActivity.bPernahKonekCLOUD && !MainActivity.getHakAkses.contains(GlobalVars.HAKAKSES_PILIHHARGAJUAL)) {
                    Toast.makeText(InputItem.this, getResources().getString(R.string.hakakses_gagal_pilihhargajual), Toast.LENGTH_LONG).show();
                } else {
                    String hargafix = Utils.formatCurHargaSatuan(hargamodal);
                    if (hargamodal != _angkastrip) {
                        if (txtHargaSatuan.hasFocus()) {
                            String t = Utils.stringCurToStringNumber(hargafix);
                            txtHargaSatuan.setText(t);
                        } else {
                            txtHargaSatuan.setText(hargafix);
                        }
                        txtDiskon.setText(diskon_hargamodal);
                    }

                    //reset posisi text ketika klik harga
                    txtHargaSatuan.setSelection(txtHargaSatuan.getText().length());

                    KalkulasiJumlahHarga(false);
                }
            }
        });
        // A long press flips the opening-cost label's visibility and stores the choice under the
        // preference read in onCreate.
        lblHargaModal.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Toggle visibility of lblHargaModalAwal

                boolean showModalAwal =
                        lblHargaModalAwal.getVisibility() == View.VISIBLE ? false : true;

                //simpan pilihan ini
                Utils.simpanPreferences(InputItem.this, "bInputItemTampilHargaModalAwal", showModalAwal);

                if (showModalAwal) {
                    lblHargaModalAwal.setVisibility(View.VISIBLE);
                } else {
                    lblHargaModalAwal.setVisibility(View.GONE);
                }
                // Returning false leaves the long press unconsumed, so the click handler also runs
                // when the finger lifts.
                return false;
            }
        });
        // Applies the catalog Modal value scaled to the chosen unit. Unlike the other chips it
        // leaves the discount box alone.
        lblHargaModalAwal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (MainActivity.bPernahKonekCLOUD && !MainActivity.getHakAkses.contains(GlobalVars.HAKAKSES_PILIHHARGAJUAL)) {
                    Toast.makeText(InputItem.this, getResources().getString(R.string.hakakses_gagal_pilihhargajual), Toast.LENGTH_LONG).show();
                } else {
                    String hargafix = Utils.formatCurHargaSatuan(hargamodalawal);
                    if (hargamodalawal != _angkastrip) {
                        if (txtHargaSatuan.hasFocus()) {
                            String t = Utils.stringCurToStringNumber(hargafix);
                            txtHargaSatuan.setText(t);
                        } else {
                            txtHargaSatuan.setText(hargafix);
                        }
                    }

                    //reset posisi text ketika klik harga
                    txtHargaSatuan.setSelection(txtHargaSatuan.getText().length());

                    KalkulasiJumlahHarga(false);
                }

            }
        });
        // The icon beside each chip repeats that chip's handler, including the access check.
        imgHargaSebelumnya.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (MainActivity.bPernahKonekCLOUD && !MainActivity.getHakAkses.contains(GlobalVars.HAKAKSES_PILIHHARGAJUAL)) {
                    Toast.makeText(InputItem.this, getResources().getString(R.string.hakakses_gagal_pilihhargajual), Toast.LENGTH_LONG).show();
                } else {
                    String hargafix = Utils.formatCurHargaSatuan(hargasebelumnya);
                    if (hargasebelumnya != _angkastrip) {
                        if (txtHargaSatuan.hasFocus()) {
                            String t = Utils.stringCurToStringNumber(hargafix);
                            txtHargaSatuan.setText(t);
                        } else {
                            txtHargaSatuan.setText(hargafix);
                        }
                        txtDiskon.setText(diskon_hargasebelumnya);
                    }

                    //reset posisi text ketika klik harga
                    txtHargaSatuan.setSelection(txtHargaSatuan.getText().length());

                    KalkulasiJumlahHarga(false);
                }
            }
        });
        // Icon twin of the last-invoice price chip.
        imgHargaNotaTerakhir.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (MainActivity.bPernahKonekCLOUD && !MainActivity.getHakAkses.contains(GlobalVars.HAKAKSES_PILIHHARGAJUAL)) {
                    Toast.makeText(InputItem.this, getResources().getString(R.string.hakakses_gagal_pilihhargajual), Toast.LENGTH_LONG).show();
                } else {
                    String hargafix = Utils.formatCurHargaSatuan(harganotaterakhir);
                    if (harganotaterakhir != _angkastrip) {
                        if (txtHargaSatuan.hasFocus()) {
                            String t = Utils.stringCurToStringNumber(hargafix);
                            txtHargaSatuan.setText(t);
                        } else {
                            txtHargaSatuan.setText(hargafix);
                        }
                        txtDiskon.setText(diskon_harganotaterakhir);
                    }

                    //reset posisi text ketika klik harga
                    txtHargaSatuan.setSelection(txtHargaSatuan.getText().length());

                    KalkulasiJumlahHarga(false);
                }
            }
        });
        // Icon twin of the catalog price chip.
        imgHargaDaftarBarang.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (MainActivity.bPernahKonekCLOUD && !MainActivity.getHakAkses.contains(GlobalVars.HAKAKSES_PILIHHARGAJUAL)) {
                    Toast.makeText(InputItem.this, getResources().getString(R.string.hakakses_gagal_pilihhargajual), Toast.LENGTH_LONG).show();
                } else {
                    String hargafix = Utils.formatCurHargaSatuan(hargadaftarbarang);
                    if (hargadaftarbarang != _angkastrip) {
                        if (txtHargaSatuan.hasFocus()) {
                            String t = Utils.stringCurToStringNumber(hargafix);
                            txtHargaSatuan.setText(t);
                        } else {
                            txtHargaSatuan.setText(hargafix);
                        }
                        txtDiskon.setText(diskon_hargadaftarbarang);
                    }

                    //reset posisi text ketika klik harga
                    txtHargaSatuan.setSelection(txtHargaSatuan.getText().length());

                    KalkulasiJumlahHarga(false);
                }
            }
        });
        // Icon twin of the lowest-price chip.
        imgHargaTerendah.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (MainActivity.bPernahKonekCLOUD && !MainActivity.getHakAkses.contains(GlobalVars.HAKAKSES_PILIHHARGAJUAL)) {
                    Toast.makeText(InputItem.this, getResources().getString(R.string.hakakses_gagal_pilihhargajual), Toast.LENGTH_LONG).show();
                } else {
                    String hargafix = Utils.formatCurHargaSatuan(hargaterendah);
                    if (hargaterendah != _angkastrip) {
                        if (txtHargaSatuan.hasFocus()) {
                            String t = Utils.stringCurToStringNumber(hargafix);
                            txtHargaSatuan.setText(t);
                        } else {
                            txtHargaSatuan.setText(hargafix);
                        }
                        txtDiskon.setText(diskon_hargaterendah);
                    }

                    //reset posisi text ketika klik harga
                    txtHargaSatuan.setSelection(txtHargaSatuan.getText().length());

                    KalkulasiJumlahHarga(false);
                }

            }
        });
        // Icon twin of the cost chip; it clears the discount as well.
        imgHargaModal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (MainActivity.bPernahKonekCLOUD && !MainActivity.getHakAkses.contains(GlobalVars.HAKAKSES_PILIHHARGAJUAL)) {
                    Toast.makeText(InputItem.this, getResources().getString(R.string.hakakses_gagal_pilihhargajual), Toast.LENGTH_LONG).show();
                } else {
                    String hargafix = Utils.formatCurHargaSatuan(hargamodal);
                    if (hargamodal != _angkastrip) {
                        if (txtHargaSatuan.hasFocus()) {
                            String t = Utils.stringCurToStringNumber(hargafix);
                            txtHargaSatuan.setText(t);
                        } else {
                            txtHargaSatuan.setText(hargafix);
                        }
                        txtDiskon.setText(diskon_hargamodal);
                    }
                    //reset posisi text ketika klik harga
                    txtHargaSatuan.setSelection(txtHargaSatuan.getText().length());

                    KalkulasiJumlahHarga(false);
                }
            }
        });
        // The text box and the arrow icon both lead to goUpdateHargaJual, which does nothing while
        // the text is empty.
        txtUpdateHargaJual.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goUpdateHargaJual();
            }
        });
        imgGoUpdateHargaJual.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goUpdateHargaJual();
            }
        });
        //Done hanya berlaku disini
        txtCatatanItem.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // Done in the note box moves focus to the main layout and hides the keyboard.
                // Returning false leaves the default IME handling in place.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    findViewById(R.id.mainLayout).requestFocus();
                    Utils.hideSoftKeyboard(InputItem.this);
                }
                return false;
            }
        });
        lblTambahQty.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The parsed quantity goes up by one. For example, "2" becomes 3 and is written
                // back through Utils.formatQty.
                double x = Utils.stringCurToDouble(txtQty.getText().toString());
                x++;
                txtQty.setText(Utils.formatQty(x));

                txtQty.setSelection(txtQty.getText().length());


                // Text set by code does not trigger the quantity watcher's recalculation unless
                // the box has focus, so the tier lookup and the total are run here.
                SetHargaGrosir();
                KalkulasiJumlahHarga(false);
            }
        });
        lblTambahQty.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Makes 1 the default quantity for later picks and resets, and shows "1" in a
                // toast.
                bInputItemQtyDef1 = true;
                Utils.simpanPreferences(InputItem.this, "InputItemQtyDef1", bInputItemQtyDef1);
                Toast.makeText(InputItem.this, "1", Toast.LENGTH_SHORT).show();
                return false;
            }
        });
        lblKurangQty.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                double x = Utils.stringCurToDouble(txtQty.getText().toString());
                // No lower bound is applied, so 0 goes on to -1, which the quantity watcher shows
                // as a return.
                x--;
                txtQty.setText(Utils.formatQty(x));

                txtQty.setSelection(txtQty.getText().length());

                SetHargaGrosir();
                KalkulasiJumlahHarga(false);
            }
        });
        lblKurangQty.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Makes an empty box the default quantity again, and shows "0" in a toast.
                bInputItemQtyDef1 = false;
                Utils.simpanPreferences(InputItem.this, "InputItemQtyDef1", bInputItemQtyDef1);
                Toast.makeText(InputItem.this, "0", Toast.LENGTH_SHORT).show();
                return false;
            }
        });
        resultLauncherBarcodeCapture = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {
                // Only a CommonStatusCodes.SUCCESS result with data is handled. Cancelling the
                // scan leaves the form unchanged.
                if (result.getResultCode() == CommonStatusCodes.SUCCESS) {
                    Intent data = result.getData();
                    if (data != null) {
                        // The raw text of the scanned code goes through the same lookup as text
                        // typed in the name box.
                        Barcode barcode = data.getParcelableExtra("Barcode");
                        String sBar = barcode.rawValue;

                        BacaBarangDariBarcode(sBar);

                        //Langsung pindah ke Qty
                        try {
                            // Focus moves to quantity after the scan. Exceptions here are ignored.
                            txtQty.requestFocus();
                            txtQty.setSelection(txtQty.getText().length());
                        } catch (Exception e) {

                        }
                    }
                }
            }
        });
        resultLauncherInputBarang = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {
                if (result.getResultCode() == RESULT_OK) {
                    Intent data = result.getData();
                    if (data != null) {
                        // Utils.SimpanBarang stores the edited catalog data. The selling-price
                        // line is then reloaded so it shows the new catalog price.
                        Utils.SimpanBarang(data, InputItem.this);
                        //update lagi data daftar barang diatas
                        tampilUpdateHargaJual();
                    }
                }
            }
        });

        txtVarian.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goInputVarian();
            }
        });
        imgVarian.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goInputVarian();
            }
        });
        resultLauncherVarian = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {
                if (result.getResultCode() == RESULT_OK) {
                    Intent data = result.getData();
                    if (data != null) {
                        // The variant screen returns the summed quantity and, in INPUTITEMJUAL
                        // mode, the unit price. The returned list replaces arrListVarian.
                        double totQty = data.getDoubleExtra("totQty", 0);

                        txtQty.setText(Utils.formatQty(totQty));

                        if (tipetransaksi.equals(INPUTITEMJUAL)) {
                            double hargaSatuan = data.getDoubleExtra("hargaSatuan", 0);

                            txtHargaSatuan.setText(Utils.formatCurHargaSatuan(hargaSatuan));
                        }

                        arrListVarian.clear();
                        arrListVarian =
                                (ArrayList<InputItemVarianStruktur>)
                                        data.getExtras().getSerializable("arrListVarian");

                        // The tier and total are recomputed after both values are in place, then
                        // the summary text is rebuilt from the new list.
                        SetHargaGrosir();
                        KalkulasiJumlahHarga(false);

                        refreshVarian();
                    }
                }
            }
        });

        //User tanpa hak akses ubah harga jual tidak bisa mengubah harga dan diskon
        if (tipetransaksi.equals(INPUTITEMJUAL)
                && MainActivity.bPernahKonekCLOUD
                && !MainActivity.getHakAkses.contains(GlobalVars.HAKAKSES_UBAHHARGAJUAL)) {
            // Users of a cloud session without HAKAKSES_UBAHHARGAJUAL cannot edit price or
            // discount in INPUTITEMJUAL mode. The focus and click handlers above back this up.
            Utils.disableInput(txtHargaSatuan);
            Utils.disableInput(txtDiskon);
        }

        //User tanpa hak akses pembelian tidak boleh melihat harga beli
        if (MainActivity.bPernahKonekCLOUD && !MainActivity.getHakAkses.contains(GlobalVars.HAKAKSES_PEMBELIAN)) {
            // Without HAKAKSES_PEMBELIAN the cost chips are removed. This overrides the
            // opening-cost preference applied earlier.
            lblHargaModal.setVisibility(View.GONE);
            lblHargaModalAwal.setVisibility(View.GONE);
            imgHargaModal.setVisibility(View.GONE);
        }

        // The selling-price line starts hidden and is shown only for an existing line, by
        // tampilUpdateHargaJual.
        lblLabelUpdateHargaJual.setVisibility(View.GONE);
        txtUpdateHargaJual.setVisibility(View.GONE);
        imgGoUpdateHargaJual.setVisibility(View.GONE);
        if (!prev_namabarang.isEmpty()) tampilUpdateHargaJual();

        // Loaded after the listeners are set, so the adapter is in place before the user types.
        PopulateAutoCompleteNamaBarang();

        // A new line opens with focus and the keyboard on the name box.
        if (prev_namabarang.isEmpty()) {
            txtNamaBarang.requestFocus();
            txtNamaBarang.setSelection(0);
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            Utils.showSoftKeyboard(InputItem.this, txtNamaBarang);
        }

        // Runs for both modes. With ubah_urutanitem at -1 it finds nothing and leaves the variant
        // summary empty.
        bacaVarian();

        // From here on, quantity changes may apply wholesale tiers.
        bREADY = true;
    }

    /**
     * Loads the stored variant rows of the line being edited into arrListVarian, ordered by
     * _urutvar, and shows them as a summary. Each entry takes the line's input_hargasatuan as its
     * price.
     */
    private void bacaVarian() {
        DBHelper dbHelper = new DBHelper(this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        // The list is cleared first, so calling this again does not duplicate entries.
        arrListVarian.clear();

        StringBuilder varianJoin = new StringBuilder();
        String sqlx = "SELECT * " +
                "FROM " + namatabel + "itemvarian " +
                "WHERE _no='" + _no + "' " +
                "  AND UrutanItem='" + ubah_urutanitem + "' " +
                "ORDER BY _urutvar ASC";

        Cursor cx = db.rawQuery(sqlx, null);
        if (cx != null && cx.moveToFirst()) {
            do {
                String namavarian1 = cx.getString(cx.getColumnIndexOrThrow("Varian1"));
                String namavarian2 = cx.getString(cx.getColumnIndexOrThrow("Varian2"));
                double qty = cx.getDouble(cx.getColumnIndexOrThrow("Qty"));
                double hargasatuan = input_hargasatuan;

                InputItemVarianStruktur varia = new InputItemVarianStruktur();
                varia.setNamaVarian1(namavarian1);
                varia.setNamaVarian2(namavarian2);
                varia.setQty(qty);
                varia.setHargaSatuan(hargasatuan);
                arrListVarian.add(varia);

                // " | " goes between entries but not before the first one.
                if (!cx.isFirst()) {
                    varianJoin.append(" | ");
                }
                varianJoin.append(namavarian1);
                // The second variant name is added only when non-empty. For example, rows (Red,
                // "", 2) and (Blue, L, 3) read "Red = 2 | Blue L = 3".
                if (!namavarian2.isEmpty()) {
                    varianJoin.append(" ").append(namavarian2);
                }
                varianJoin.append(" = ")
                        .append(Utils.formatQty(qty));
            } while (cx.moveToNext());
        }
        cx.close();

        txtVarian.setText(varianJoin.toString());
    }

    /**
     * Rebuilds the same "V1 V2 = qty" summary from arrListVarian after the variant screen returns,
     * without reading the database.
     */
    private void refreshVarian() {
        StringBuilder varianJoin = new StringBuilder();

        for (int i = 0; i < arrListVarian.size(); i++) {
            if (i > 0) {
                varianJoin.append(" | ");
            }
            varianJoin.append(arrListVarian.get(i).getNamaVarian1());
            if (!arrListVarian.get(i).getNamaVarian2().isEmpty()) {
                varianJoin.append(" ").append(arrListVarian.get(i).getNamaVarian2());
            }
            varianJoin.append(" = ")
                    .append(Utils.formatQty(arrListVarian.get(i).getQty()));
        }

        txtVarian.setText(varianJoin.toString());
    }

    /**
     * Opens the variant editor with the catalog name and unit, the mode and the current list. Its
     * result arrives in resultLauncherVarian's callback.
     */
    private void goInputVarian() {
        Intent intent = new Intent(InputItem.this, InputItemVarian.class);
        intent.putExtra("_namabarang", databarang_namabarang);
        intent.putExtra("_satuan", databarang_satuan);
        intent.putExtra("_tipetransaksi", tipetransaksi);
        // The list goes into the Intent as a Serializable extra. The callback reads it back under
        // the "arrListVarian" key.
        intent.putExtra("_arrListVarian", arrListVarian);
        resultLauncherVarian.launch(intent);
    }

    /**
     * In INPUTITEMBELI mode, shows the catalog selling price and discount for the typed name and
     * unit, with a way to edit the catalog. The line is hidden in INPUTITEMJUAL mode or when no
     * catalog row matches. Without HAKAKSES_UBAHHARGAJUAL in a cloud session nothing changes.
     */
    private void tampilUpdateHargaJual() {
        if (MainActivity.bPernahKonekCLOUD && !MainActivity.getHakAkses.contains(GlobalVars.HAKAKSES_UBAHHARGAJUAL)) {
            //Tanpa hak akses ubah harga jual, tidak ditampilkan apa-apa
        } else {

            // Cleared first so an earlier item's price does not remain when no row is found.
            txtUpdateHargaJual.setText("");

            if (tipetransaksi.equals(INPUTITEMBELI)) {
                String namabarang = txtNamaBarang.getText().toString();
                String satuan = txtSatuan.getText().toString();

                DBHelper dbHelper = new DBHelper(InputItem.this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                Cursor cursor = db.rawQuery("SELECT * FROM tbbarang" +
                        " WHERE " + FIELD_NAMABARANG + "='" + Utils.valid(namabarang) + "' AND " + FIELD_SATUAN + "='" + Utils.valid(satuan) + "'", null);

                boolean bAdaBarang = false;
                if (cursor != null && cursor.moveToFirst()) {
                    bAdaBarang = true;
                    double hargaSatuan = cursor.getDouble(cursor.getColumnIndexOrThrow(FIELD_HARGASATUAN));
                    String diskon = cursor.getString(cursor.getColumnIndexOrThrow(FIELD_DISKON));

                    String hargaSatuanString = Utils.formatCur(hargaSatuan);

                    // The discount is appended after label_disc only when it has content besides
                    // spaces.
                    if (!diskon.trim().isEmpty()) {
                        hargaSatuanString = hargaSatuanString + " " + getResources().getString(R.string.label_disc) + " " + diskon;
                    }

                    txtUpdateHargaJual.setText(hargaSatuanString);
                }
                cursor.close();

                // All three widgets are shown or hidden together, depending on whether the catalog
                // row exists.
                if (bAdaBarang) {
                    lblLabelUpdateHargaJual.setVisibility(View.VISIBLE);
                    txtUpdateHargaJual.setVisibility(View.VISIBLE);
                    imgGoUpdateHargaJual.setVisibility(View.VISIBLE);
                } else {
                    lblLabelUpdateHargaJual.setVisibility(View.GONE);
                    txtUpdateHargaJual.setVisibility(View.GONE);
                    imgGoUpdateHargaJual.setVisibility(View.GONE);
                }

            } else {
                lblLabelUpdateHargaJual.setVisibility(View.GONE);
                txtUpdateHargaJual.setVisibility(View.GONE);
                imgGoUpdateHargaJual.setVisibility(View.GONE);
            }
        }
    }

    private void goUpdateHargaJual() {
        String buttonHarga = txtUpdateHargaJual.getText().toString();

        // Empty text means tampilUpdateHargaJual found no catalog row, so there is nothing to
        // edit.
        if (!buttonHarga.isEmpty()) {
            String namabarang = txtNamaBarang.getText().toString();
            String satuan = txtSatuan.getText().toString();
            Intent intent = new Intent(this, InputBarang.class);
            intent.putExtra("namabarang", namabarang);
            intent.putExtra("satuan", satuan);
            resultLauncherInputBarang.launch(intent);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.okonly, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Up navigation and the OK menu. OK validates the form, works out input_qtyk and
     * input_satuank, refuses an item that is missing from the catalog and may not be created, then
     * adds or edits the line.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            // Once at least one item was added without leaving, the caller gets RESULT_OK and _no
            // so it can reload. Otherwise the screen simply closes.
            if (!bSudahTambahItem) {
                onBackPressed();
                finish();
            } else {
                Intent intent = new Intent();
                intent.putExtra("_no", _no);
                setResult(RESULT_OK, intent);
                finish();
            }
            return true;
        } else if (id == R.id.mnuOK) {

            // Price and total go through parse and format, so the stored values carry the same
            // rounding as the display.
            String hargaSatuan = Utils.formatCurHargaSatuan(Utils.stringCurToDouble(txtHargaSatuan.getText().toString()));
            String jumlahHarga = Utils.formatCur(Utils.stringCurToDouble(txtJumlahHarga.getText().toString()));

            // A visible but empty variant box means this item uses variants and none were entered.
            if (txtVarian.getVisibility() == View.VISIBLE &&
                    txtVarian.getText().toString().trim().equals("")) {
                Toast.makeText(InputItem.this, getResources().getString(R.string.varian_tidakadavarian1), Toast.LENGTH_LONG).show();
                txtVarian.requestFocus();
                return false;
            }

            if (txtNamaBarang.getText().toString().trim().equals("")) {
                Toast.makeText(InputItem.this, getResources().getString(R.string.belumdiisi_namabarang), Toast.LENGTH_LONG).show();
                txtNamaBarang.requestFocus();
                return false;
            }
            if (txtHargaSatuan.getText().toString().trim().equals("")) {
                Toast.makeText(InputItem.this, getResources().getString(R.string.belumdiisi_hargasatuan), Toast.LENGTH_LONG).show();
                txtHargaSatuan.requestFocus();
                return false;
            }
            if (txtQty.getText().toString().trim().equals("")) {
                Toast.makeText(InputItem.this, getResources().getString(R.string.belumdiisi_qty), Toast.LENGTH_LONG).show();
                txtQty.requestFocus();
                return false;
            }

            // The discount is normalised here too, in case OK is pressed while the discount box
            // still has focus.
            String s = txtDiskon.getText().toString();
            s = s.replace("%", "").trim();
            txtDiskon.setText(Utils.rapikanDiskon(s));

            input_namabarang = txtNamaBarang.getText().toString().trim();
            input_satuan = txtSatuan.getText().toString().trim();
            input_hargasatuan = Utils.stringCurToDouble(hargaSatuan);
            input_diskon = txtDiskon.getText().toString().trim();
            // The quantity is in the unit shown on screen. The block below turns it into the
            // catalog-unit quantity used for stock.
            input_qty = Utils.stringCurToDouble(txtQty.getText().toString());

            input_jumlahharga = Utils.stringCurToDouble(jumlahHarga);
            input_catatanitem = txtCatatanItem.getText().toString().trim();

            //input_satuank dan input_qtyk ini dipakai untuk update QTY di tbbarang
            boolean bAdaKonversiSatuan;
            try {
                if (konversi_satuanpilih.isEmpty() ||
                        !TextUtils.isEmpty(konversi_satuanpilih))
                    bAdaKonversiSatuan = true;
                else bAdaKonversiSatuan = false;
            } catch (Exception e) {
                bAdaKonversiSatuan = false;
            }

            if (bAdaKonversiSatuan) {
                // A zero ratio is treated as 1, so the multiply or divide below cannot give 0 or
                // divide by zero.
                if (konversi_qtyk == 0) {
                    konversi_qtyk = 1;
                }

                //Kalau konversi_satuanpilih kosong, berarti pakai default saja
                if (konversi_satuanpilih.isEmpty()) {
                    // With no unit chosen in this session, the ratio worked out in onCreate for an
                    // edited line still applies, as long as the catalog unit is known.
                    if (!databarang_satuan.isEmpty()) {
                        input_qtyk = input_qty * konversi_qtyk;
                        input_satuank = databarang_satuan;
                    } else {
                        input_qtyk = input_qty;
                        input_satuank = input_satuan;
                    }
                } else {
                    // For example, 2 box with "box = 12 pcs" in a pcs catalog gives 2 * 12 = 24
                    // pcs, and 24 pcs in a box catalog gives 24 / 12 = 2 box. When the chosen unit
                    // equals the catalog unit, the quantity is used as entered.
                    if (konversi_satuanpilih.equals(konversi_satuanb)) {
                        if (databarang_satuan.toLowerCase().equals(konversi_satuanb.toLowerCase())) {
                            input_qtyk = input_qty;
                        } else if (databarang_satuan.toLowerCase().equals(konversi_satuank.toLowerCase())) {
                            input_qtyk = input_qty * konversi_qtyk;
                        }
                    } else if (konversi_satuanpilih.equals(konversi_satuank)) {
                        if (databarang_satuan.toLowerCase().equals(konversi_satuanb.toLowerCase())) {
                            input_qtyk = input_qty / konversi_qtyk;
                        } else if (databarang_satuan.toLowerCase().equals(konversi_satuank.toLowerCase())) {
                            input_qtyk = input_qty;
                        }
                    }
                    // Whichever side was chosen, stock is counted in the catalog unit.
                    input_satuank = databarang_satuan;
                }
            } else {
                input_qtyk = input_qty;
                input_satuank = input_satuan;
            }

            DBHelper dbHelper = new DBHelper(this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
            SQLiteDatabase dbw = dbHelper.getWritableDatabase();
            // Checks that the catalog row exists for the name and catalog unit before anything is
            // written.
            String sql = "SELECT * FROM tbbarang WHERE " + FIELD_NAMABARANG + "='" + Utils.valid(input_namabarang) + "' AND " + FIELD_SATUAN + "='" + Utils.valid(input_satuank) + "'";
            Cursor c = dbw.rawQuery(sql, null);

            //Barang belum ada: tolak kalau tidak punya hak akses edit item atau tidak boleh buat item baru otomatis
            if ((c == null || !c.moveToFirst())
                    && (MainActivity.bPernahKonekCLOUD && !MainActivity.getHakAkses.contains(GlobalVars.HAKAKSES_EDITITEM)
                    || !GlobalVars.SETTINGLAIN_AUTOCREATENEWITEM)) {
                // A missing catalog row is refused when a cloud session lacks HAKAKSES_EDITITEM or
                // automatic item creation is switched off. Focus returns to the name box.
                Toast.makeText(InputItem.this, getResources().getString(R.string.hakakses_gagal_itemtakada), Toast.LENGTH_LONG).show();
                txtNamaBarang.requestFocus();
                return false;
            }
            c.close();
            dbHelper.close();

            // Creates the catalog row when it is missing, before the stock updates in TambahItem
            // and UbahItem need it.
            RekamItemBaru();

            if (action.equals("Tambah Item")) {
                TambahItem();
            } else if (action.equals("Ubah Item")) {
                // Lowering a purchase line's quantity asks for the stored password when one is
                // set. goUbah runs only when the password dialog returns nonzero.
                if (tipetransaksi.equals(INPUTITEMBELI) && input_qty < prev_qty) {
                    String passwd = Utils.BacaSetting(InputItem.this, "Passwd");
                    if (passwd.isEmpty()) {
                        goUbah();
                    } else {
                        Utils.TanyaPasswd(InputItem.this, getResources().getString(R.string.password_popup_kurangibeli),
                                new Utils.ListenerPasswd() {
                                    @Override
                                    public void onReturnValue(int retValue) {
                                        if (retValue != 0) {
                                            goUbah();
                                        }
                                    }
                                });
                    }
                } else {
                    goUbah();
                }
            }
        }

        // Also reached after a successful add that stays on screen.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Writes the edit through UbahItem, returns every input_ value to the caller (including the
     * catalog-unit quantity and unit), and closes the screen.
     */
    private void goUbah() {
        UbahItem();
        Intent intent = new Intent();
        intent.putExtra("input_namabarang", input_namabarang);
        intent.putExtra("input_satuan", input_satuan);
        intent.putExtra("input_hargasatuan", input_hargasatuan);
        intent.putExtra("input_diskon", input_diskon);
        intent.putExtra("input_qty", input_qty);
        intent.putExtra("input_jumlahharga", input_jumlahharga);
        intent.putExtra("input_catatanitem", input_catatanitem);
        intent.putExtra("input_qtyk", input_qtyk);
        intent.putExtra("input_satuank", input_satuank);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request code 1 is the camera request. Other codes go to the superclass.
        if (requestCode != 1) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        // An empty result array, as happens when the request is interrupted, is treated as not
        // granted.
        if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            TampilCameraScanBarcode();
        }
    }

    /**
     * The result arrives in resultLauncherBarcodeCapture's callback.
     */
    private void TampilCameraScanBarcode() {
        Intent intent = new Intent(InputItem.this, BarcodeCaptureActivity.class);
        resultLauncherBarcodeCapture.launch(intent);
    }

    /**
     * Finds the tbbarang row whose Barcode equals the given text and loads it like an autocomplete
     * pick, except that the quantity is set to 1 and focus moves to quantity. With no match the
     * form stays as it was.
     */
    private void BacaBarangDariBarcode(String barcode) {
        DBHelper dbHelper = new DBHelper(this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String sql = "SELECT * FROM tbbarang" +
                " WHERE Barcode='" + Utils.valid(barcode) + "'";

        Cursor cursor = db.rawQuery(sql, null);
        if (cursor != null && cursor.moveToFirst()) {
            // The watchers are muted and the conversion and lock are reset, as in the autocomplete
            // handler.
            bREADY = false;
            //Jangan promote event dulu
            bPassedEventHarga = true;
            bPassedEventDiskon = true;
            konversi_string = "";
            konversi_satuanpilih = "";
            konversi_satuanb = "";
            konversi_qtyk = 1;
            konversi_satuank = "";
            tetap_hargasatuan = 0;

            input_namabarang = cursor.getString(cursor.getColumnIndexOrThrow(FIELD_NAMABARANG));

            input_satuan = cursor.getString(cursor.getColumnIndexOrThrow(FIELD_SATUAN));
            input_hargasatuan = cursor.getDouble(cursor.getColumnIndexOrThrow(FIELD_HARGASATUAN));
            input_diskon = cursor.getString(cursor.getColumnIndexOrThrow(FIELD_DISKON));

            //Harga satuan dibulatkan sesuai format harga satuan untuk menghitung jumlah harga
            String _min = Utils.formatCurHargaSatuan(input_hargasatuan);
            // The total uses the price rounded the same way as the unit-price display, so the
            // total matches the price the user sees.
            double hargasatuanBulat = Utils.stringCurToDouble(_min);

            txtNamaBarang.setText(input_namabarang);
            txtSatuan.setText(input_satuan);
            txtHargaSatuan.setText(Utils.formatCur(input_hargasatuan));
            txtDiskon.setText(input_diskon);
            txtQty.setText("1");

            // The note, variant and wholesale controls are set for the scanned item before the
            // total is written.
            TampilInputVarian(input_namabarang, input_satuan);
            TampilTombolGrosir(input_namabarang, input_satuan);

            txtJumlahHarga.setText(Utils.formatCur(Utils.hitungJumlahHarga(1, hargasatuanBulat, input_diskon)));

            btnSatuan.setVisibility(View.VISIBLE);

            databarang_namabarang = input_namabarang;
            databarang_satuan = input_satuan;
            databarang_hargasatuan = input_hargasatuan;
            databarang_diskon = input_diskon;
            // The catalog-unit quantity is cleared until OK works it out again.
            input_satuank = input_satuan;
            input_qtyk = 0;

            if (tipetransaksi.equals(INPUTITEMJUAL)) {
                hargaDiinputOlehUser = input_hargasatuan;
                diskonDiinputOlehUser = input_diskon;
                bKenaHargaGrosir = false;

                // When editing, the scanned item's catalog price replaces the saved line price.
                if (action.equals("Ubah Item")) {
                    hargaTersimpanJualItem = databarang_hargasatuan;
                    diskonTersimpanJualItem = databarang_diskon;
                    Log.e("TESHRG_333", hargaDiinputOlehUser + " " + diskonDiinputOlehUser);
                }

                tampilPilihanHarga(input_namabarang, input_satuan);
            }

            // The stock is read from the row already open.
            if (GlobalVars.SETTINGLAIN_TAMPILSTOK) {
                double stok = cursor.getDouble(cursor.getColumnIndexOrThrow(FIELD_STOK));
                String st = getResources().getString(R.string.label_stok) + " " + stok + " " + input_satuan;
                lblStok.setText(st);
            } else {
                lblStok.setText("");
            }

            tampilUpdateHargaJual();

            //Promote event
            bPassedEventHarga = false;
            // Unmuted only after all fields have been set.
            bPassedEventDiskon = false;
            bREADY = true;

            txtQty.requestFocus();
        }
        cursor.close();
        dbHelper.close();
    }

    /**
     * Looks up the candidate prices shown in the price strip, writes the label texts, and shows
     * the strip. Nothing happens when a cloud session lacks HAKAKSES_PILIHHARGAJUAL.
     */
    private void tampilPilihanHarga(String namabarang, String satuanfix) {
        if (MainActivity.bPernahKonekCLOUD && !MainActivity.getHakAkses.contains(GlobalVars.HAKAKSES_PILIHHARGAJUAL)) {
            //Tanpa hak akses pilih harga jual, pilihan harga tidak ditampilkan
        } else {
            DBHelper dbHelper = new DBHelper(this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            Cursor cursor;
            String sql;


            //Lihat apakah pelanggan ini pernah beli barang
            sql = "SELECT tbjualitem.HargaSatuan, tbjualitem.Diskon FROM tbjual LEFT JOIN tbjualitem ON tbjual._no=tbjualitem._no " +
                    "AND tbjual.Nama='" + Utils.valid(input_namapelanggan) + "' WHERE tbjualitem." + FIELD_NAMABARANG + "='" + Utils.valid(namabarang) + "'" +
                    "   AND tbjualitem." + FIELD_SATUAN + "='" + Utils.valid(satuanfix) + "' ORDER BY tbjual.Tanggal DESC, tbjual.Waktu DESC, tbjualitem.UrutanItem DESC " + "LIMIT 0,1";
            // Most recent price this customer paid for the item and unit. The customer test sits
            // in the LEFT JOIN's ON clause and the WHERE tests tbjualitem columns, so rows of
            // other customers come back with NULL item columns and are dropped.
            cursor = db.rawQuery(sql, null);
            if (cursor != null && cursor.moveToFirst()) {
                hargasebelumnya = cursor.getDouble(cursor.getColumnIndexOrThrow(FIELD_HARGASATUAN));
                diskon_hargasebelumnya = cursor.getString(cursor.getColumnIndexOrThrow(FIELD_DISKON));
            } else {
                hargasebelumnya = _angkastrip;
                diskon_hargasebelumnya = "";
            }
            cursor.close();

            //Lihat harga barang dinota terakhir
            sql = "SELECT tbjualitem.HargaSatuan, tbjualitem.Diskon FROM tbjual LEFT JOIN tbjualitem ON tbjual._no=tbjualitem._no " +
                    "WHERE tbjualitem." + FIELD_NAMABARANG + "='" + Utils.valid(namabarang) + "' " +
                    "  AND tbjualitem." + FIELD_SATUAN + "='" + Utils.valid(satuanfix) + "' " +
                    "  AND tbjual._no<>'" + _no + "'" +
                    " ORDER BY tbjual.Tanggal DESC, tbjual.Waktu DESC, tbjualitem.UrutanItem DESC " + "LIMIT 0,1";
            // Most recent price of the item on another transaction. Excluding _no keeps the line
            // being edited from counting as the last invoice.
            cursor = db.rawQuery(sql, null);
            if (cursor != null && cursor.moveToFirst()) {
                harganotaterakhir = cursor.getDouble(cursor.getColumnIndexOrThrow(FIELD_HARGASATUAN));
                diskon_harganotaterakhir = cursor.getString(cursor.getColumnIndexOrThrow(FIELD_DISKON));
            } else {
                harganotaterakhir = _angkastrip;
                diskon_harganotaterakhir = "";
            }
            cursor.close();

            //Lihat harga di daftar barang
            sql = "SELECT HargaSatuan, Diskon, Modal FROM tbbarang"
                    + " WHERE " + FIELD_NAMABARANG + "='" + Utils.valid(namabarang) + "' "
                    + "  AND " + FIELD_SATUAN + "='" + Utils.valid(input_satuank) + "'";
            // The catalog lookup uses input_satuank, the catalog unit, while the history lookups
            // use satuanfix.
            cursor = db.rawQuery(sql, null);
            if (cursor != null && cursor.moveToFirst()) {
                hargadaftarbarang = cursor.getDouble(cursor.getColumnIndexOrThrow(FIELD_HARGASATUAN));
                diskon_hargadaftarbarang = cursor.getString(cursor.getColumnIndexOrThrow(FIELD_DISKON));

                hargamodalawal = cursor.getDouble(cursor.getColumnIndexOrThrow("Modal"));

                // In edit mode the saved line price and discount become the user's baseline, so
                // tier resets restore the saved values instead of catalog values.
                if (action.equals("Ubah Item")) {
                    hargaDiinputOlehUser = hargaTersimpanJualItem;
                    diskonDiinputOlehUser = diskonTersimpanJualItem;
                    Log.e("TESHRG_111", hargaDiinputOlehUser + " " + diskonDiinputOlehUser);
                }

                Log.e("TampilPilihHarga", "hargaDaftarBarang " + konversi_satuanpilih + " --- " + konversi_satuanb + " --- " + konversi_satuank + " --- " + konversi_qtyk);
                //Per konversi satuan, sesuaikan harga dan diskonnya
                if (!konversi_satuanpilih.isEmpty()) {
                    // Catalog values are per catalog unit. For example, 1,000 per pcs with "box =
                    // 12 pcs" shows 12,000 when box is chosen, and 12,000 per box shows 1,000 when
                    // pcs is chosen. The discount is rescaled with Utils.konversiDiskon by the
                    // same factor.
                    if (konversi_satuanpilih.equals(konversi_satuanb)) {
                        hargadaftarbarang = hargadaftarbarang * konversi_qtyk;
                        diskon_hargadaftarbarang = Utils.konversiDiskon(diskon_hargadaftarbarang, konversi_qtyk);
                        hargamodalawal = hargamodalawal * konversi_qtyk;
                    } else if (konversi_satuanpilih.equals(konversi_satuank)) {
                        hargadaftarbarang = hargadaftarbarang / konversi_qtyk;
                        diskon_hargadaftarbarang = Utils.konversiDiskon(diskon_hargadaftarbarang, 1 / konversi_qtyk);
                        hargamodalawal = hargamodalawal / konversi_qtyk;
                    }
                }

            } else {
                hargadaftarbarang = _angkastrip;
                diskon_hargadaftarbarang = "";

                hargamodalawal = _angkastrip;
            }
            cursor.close();

            //Lihat harga barang terendah dari history Jualan
            sql = "SELECT HargaSatuan, Diskon FROM tbjualitem "
                    + "WHERE " + FIELD_NAMABARANG + "='" + Utils.valid(namabarang) + "' "
                    + "  AND " + FIELD_SATUAN + "='" + Utils.valid(satuanfix) + "' "
                    + "ORDER BY HargaSatuan ASC " + "LIMIT 0,1";
            // Lowest price among all sold lines of this item and unit, across every customer and
            // transaction.
            cursor = db.rawQuery(sql, null);
            if (cursor != null && cursor.moveToFirst()) {
                hargaterendah = cursor.getDouble(cursor.getColumnIndexOrThrow(FIELD_HARGASATUAN));
                diskon_hargaterendah = cursor.getString(cursor.getColumnIndexOrThrow(FIELD_DISKON));
            } else {
                hargaterendah = _angkastrip;
                diskon_hargaterendah = "";
            }
            cursor.close();

            //Lihat harga modal yg terakhir: dari pembelian terakhir, atau Modal di daftar barang
            sql = "SELECT * FROM (" +
                    "SELECT tbbeli.Tanggal, tbbeli.Waktu, tbbeli._no, tbbeliitem.JumlahHargaNET, tbbeliitem.QtyK " +
                    "FROM tbbeli, tbbeliitem " +
                    "WHERE tbbeli._no=tbbeliitem._no " +
                    "  AND tbbeliitem.NamaBarang='" + Utils.valid(namabarang) + "' " +
                    "  AND tbbeliitem.SatuanK='" + Utils.valid(input_satuank) + "' " +
                    "UNION ALL " +
                    "SELECT '" + GlobalVars.TGLBAHEULA + "' Tanggal, '00:00:00' Waktu, -1 _no, Modal JumlahHargaNET, 1 QtyK " +
                    "FROM tbbarang " +
                    "WHERE NamaBarang='" + Utils.valid(namabarang) + "' " +
                    "  AND Satuan='" + Utils.valid(input_satuank) + "' " +
                    ") ttt " +
                    "ORDER BY Tanggal DESC, Waktu DESC, _no DESC LIMIT 0,1";
            // Latest cost, chosen from every purchase line of the item in the catalog unit plus
            // one catalog row carrying Modal, QtyK 1, _no -1 and the TGLBAHEULA date. The newest
            // row by date, time and _no wins.
            cursor = db.rawQuery(sql, null);
            if (cursor != null && cursor.moveToFirst()) {
                double modaljumlahhargaNET = cursor.getDouble(cursor.getColumnIndexOrThrow("JumlahHargaNET"));
                double modalqty = cursor.getDouble(cursor.getColumnIndexOrThrow(FIELD_QTYK));
                // A zero quantity gives a cost of 0 instead of dividing. Otherwise the cost is net
                // amount over quantity; for example, 60,000 for QtyK 24 gives 2,500.
                if (modalqty == 0) {
                    hargamodal = 0;
                } else {
                    hargamodal = modaljumlahhargaNET / modalqty;

                    //Per konversi satuan, sesuaikan harganya
                    if (!konversi_satuanpilih.isEmpty()) {
                        // The cost is scaled to the chosen unit like the catalog price: times the
                        // ratio for the larger side, divided for the smaller.
                        if (konversi_satuanpilih.equals(konversi_satuanb)) {
                            hargamodal = hargamodal * konversi_qtyk;
                        } else if (konversi_satuanpilih.equals(konversi_satuank)) {
                            hargamodal = hargamodal / konversi_qtyk;
                        }
                    }
                }

                diskon_hargamodal = "";
            } else {
                hargamodal = _angkastrip;
                diskon_hargamodal = "";
            }
            cursor.close();

            dbHelper.close();

            //--------------------------------------------

            if (hargasebelumnya != _angkastrip) {
                // Each label shows the formatted price plus the discount when there is one, or
                // _charstrip for the marker value.
                String a = Utils.formatCurHargaSatuan(hargasebelumnya);
                if (!diskon_hargasebelumnya.isEmpty()) a = a + " " + getResources().getString(R.string.label_disc) + " " + diskon_hargasebelumnya;
                lblHargaSebelumnya.setText(a);
            } else lblHargaSebelumnya.setText(_charstrip);

            if (harganotaterakhir != _angkastrip) {
                String a = Utils.formatCurHargaSatuan(harganotaterakhir);
                if (!diskon_harganotaterakhir.isEmpty()) a = a + " " + getResources().getString(R.string.label_disc) + " " + diskon_harganotaterakhir;
                lblHargaNotaTerakhir.setText(a);
            } else lblHargaNotaTerakhir.setText(_charstrip);

            if (hargadaftarbarang != _angkastrip) {
                String a = Utils.formatCurHargaSatuan(hargadaftarbarang);
                if (!diskon_hargadaftarbarang.isEmpty()) a = a + " " + getResources().getString(R.string.label_disc) + " " + diskon_hargadaftarbarang;
                lblHargaDaftarBarang.setText(a);
            } else lblHargaDaftarBarang.setText(_charstrip);

            if (hargaterendah != _angkastrip) {
                String a = Utils.formatCurHargaSatuan(hargaterendah);
                if (!diskon_hargaterendah.isEmpty()) a = a + " " + getResources().getString(R.string.label_disc) + " " + diskon_hargaterendah;
                lblHargaTerendah.setText(a);
            } else lblHargaTerendah.setText(_charstrip);

            if (hargamodal != _angkastrip) {
                String a = Utils.formatCurHargaSatuan(hargamodal);
                if (!diskon_hargamodal.isEmpty()) a = a + " " + getResources().getString(R.string.label_disc) + " " + diskon_hargamodal;
                lblHargaModal.setText(a);
            } else lblHargaModal.setText(_charstrip);


            // The opening cost label never shows a discount.
            if (hargamodalawal != _angkastrip) {
                String a = Utils.formatCurHargaSatuan(hargamodalawal);
                lblHargaModalAwal.setText(a);
            } else lblHargaModalAwal.setText(_charstrip);

            // Becomes visible only after every label has text.
            scrollHarga.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds one dropdown row per catalog (name, unit). Each row holds the price to apply and a
     * display text, which is a wholesale range, a variant range, or the price with a discount
     * flag. In INPUTITEMBELI mode every price field is empty.
     */
    private void PopulateAutoCompleteNamaBarang() {
        ArrayList<HashMap<String, String>> items = new ArrayList<HashMap<String, String>>();

        //Ambil data nama barang semua dan populate ke autocomplete
        DBHelper dbHelper = new DBHelper(this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
        SQLiteDatabase dbr = dbHelper.getWritableDatabase();

        // An empty device branch code leaves the variant join unfiltered, so variant prices of
        // every branch count.
        boolean bCabangPusat = GlobalVars.SETTING_KODECABANG.isEmpty();

        // The LEFT JOINs with GROUP BY give one row per item. IFNULL makes the min and max 0 when
        // an item has no tiers or variants.
        String sql = "SELECT tbbarang.NamaBarang, tbbarang.Satuan, tbbarang.HargaSatuan, tbbarang.Diskon, " +
                "IFNULL(MIN(tbhargagrosir.HargaSatuan),0) MinHargaGrosir, " +
                "IFNULL(MAX(tbhargagrosir.HargaSatuan),0) MaxHargaGrosir, " +
                "IFNULL(MIN(tbbarangvarian.HargaSatuan),0) MinHargaVarian, " +
                "IFNULL(MAX(tbbarangvarian.HargaSatuan),0) MaxHargaVarian " +
                "FROM tbbarang " +
                "LEFT JOIN tbhargagrosir " +
                "       ON tbbarang.NamaBarang=tbhargagrosir.NamaBarang " +
                "      AND tbbarang.Satuan=tbhargagrosir.Satuan " +
                "      LEFT JOIN tbbarangvarian " +
                "       ON tbbarang.NamaBarang=tbbarangvarian.NamaBarang " +
                "      AND tbbarang.Satuan=tbbarangvarian.Satuan " +
                (bCabangPusat ? "" : " AND tbbarangvarian.KodeCabang='" + Utils.valid(GlobalVars.SETTING_KODECABANG) + "' ") +
                " GROUP BY tbbarang.NamaBarang, tbbarang.Satuan " +
                "ORDER BY tbbarang.NamaBarang ASC, tbbarang.Satuan ASC";

        Cursor cp = dbr.rawQuery(sql, null);

        if (cp != null && cp.moveToFirst()) {
            do {
                String values1 = cp.getString(cp.getColumnIndexOrThrow(FIELD_NAMABARANG));
                String values2 = cp.getString(cp.getColumnIndexOrThrow(FIELD_SATUAN));
                double values3 = cp.getDouble(cp.getColumnIndexOrThrow(FIELD_HARGASATUAN));
                String values4 = cp.getString(cp.getColumnIndexOrThrow(FIELD_DISKON));

                // baca rentang harga grosir barang, satuan ini
                double minHarga = cp.getDouble(cp.getColumnIndexOrThrow("MinHargaGrosir"));
                double maxHarga = cp.getDouble(cp.getColumnIndexOrThrow("MaxHargaGrosir"));
                String rangeHargaGrosir = "";
                // A sum of zero means no tiers. A catalog price above the top tier widens the
                // range; for example, tiers 9,000 to 9,500 with a catalog price of 10,000 display
                // "9,000 - 10,000", and equal ends show a single price.
                if ((minHarga + maxHarga) != 0) {
                    if (values3 > maxHarga) {
                        maxHarga = values3;
                    }

                    //Kalau rentangnya cuma 1 angka, tampilkan 1 harga saja
                    rangeHargaGrosir = Utils.formatCurHargaSatuan(minHarga) + (maxHarga != minHarga ? " - " + Utils.formatCurHargaSatuan(maxHarga) : "");
                }

                // Variant ranges are built only when the variant feature is enabled, using the
                // same min/max rule as the tiers.
                String rangeHargaVarian = "";
                if (GlobalVars.SETTINGLAIN_FITURVARIAN) {
                    //Cek keberadaan varian di item ini
                    double minHargaVarian = cp.getDouble(cp.getColumnIndexOrThrow("MinHargaVarian"));
                    double maxHargaVarian = cp.getDouble(cp.getColumnIndexOrThrow("MaxHargaVarian"));
                    if ((minHargaVarian + maxHargaVarian) != 0) {
                        if (values3 > maxHargaVarian) {
                            maxHargaVarian = values3;
                        }

                        //Kalau rentangnya cuma 1 angka, tampilkan 1 harga saja
                        rangeHargaVarian = Utils.formatCurHargaSatuan(minHargaVarian) +
                                (maxHargaVarian != minHargaVarian ? " - " + Utils.formatCurHargaSatuan(maxHargaVarian) : "");
                    }
                }

                HashMap<String, String> map = new HashMap<>();
                map.put(FIELD_NAMABARANG, values1);
                map.put(FIELD_SATUAN, values2);

                // The real catalog price is stored under HargaSatuan even when HargaTampil shows a
                // range, because the selection handler reads HargaSatuan.
                if (tipetransaksi.equals(INPUTITEMJUAL)) {
                    //Apapun tampilannya, harga satuan sebenarnya tetap dibawa
                    map.put(FIELD_HARGASATUAN, Utils.formatCurHargaSatuan(values3));

                    //Cek keberadaan grosir di item ini
                    if (rangeHargaGrosir.isEmpty()) {
                        // Wholesale ranges come first, then variant ranges, then the single price.
                        // A discount is kept only for the single price.
                        if (rangeHargaVarian.isEmpty()) {
                            //Cek keberadaan diskon di item ini
                            map.put("HargaTampil", Utils.formatCurHargaSatuan(values3));
                            if (!values4.trim().isEmpty()) {
                                map.put("LabelDiskon", "disc");
                            } else {
                                map.put("LabelDiskon", "");
                            }
                            map.put(FIELD_DISKON, values4);
                        } else {
                            map.put("HargaTampil", rangeHargaVarian);
                            map.put("LabelDiskon", "");
                            map.put(FIELD_DISKON, "");
                        }
                    } else {
                        //Tampilkan rentang harga grosir, tanpa diskon
                        map.put("HargaTampil", rangeHargaGrosir);
                        map.put("LabelDiskon", "");
                        map.put(FIELD_DISKON, "");
                    }
                } else {
                    //Pembelian tidak menampilkan harga
                    map.put(FIELD_HARGASATUAN, "");
                    map.put("LabelDiskon", "");
                    map.put(FIELD_DISKON, "");
                    map.put("HargaTampil", "");
                }

                items.add(map);
            } while (cp.moveToNext());
        }
        cp.close();
        dbHelper.close();

        // FilterAdapter binds these keys to the dropdown_barang views.
        FilterAdapter adapter = new FilterAdapter(InputItem.this, items,
                R.layout.dropdown_barang,
                new String[]{FIELD_NAMABARANG, FIELD_SATUAN, FIELD_HARGASATUAN, "LabelDiskon", FIELD_DISKON, "HargaTampil"},
                new int[]{R.id.lblNamaBarang, R.id.lblSatuan, R.id.lblHargaSatuan, R.id.lblLabelDiskon, R.id.lblDiskon, R.id.lblHargaTampil}
        );

        // The dropdown opens once the typed text reaches GlobalVars.autocompletethreshold
        // characters.
        txtNamaBarang.setThreshold(GlobalVars.autocompletethreshold);
        txtNamaBarang.setAdapter(adapter);
    }

    /**
     * Creates the header only when _no is "-1". It copies the tax settings for this mode from
     * tbsetting, inserts a header with zero amounts and the current date and time, and stores the
     * new rowid in _no.
     */
    private void BuatHeader() {
        if (_no.equals("-1")) {
            String a;
            // tbsetting has one set of tax columns per mode, named with the "Jual_" or "Beli_"
            // prefix.
            if (tipetransaksi.equals(INPUTITEMJUAL)) a = "Jual_";
            else a = "Beli_";

            int bPajak = 0;
            int bInclusive = 0;
            double PajakPersen = 0;
            int bPajak2 = 0;
            double Pajak2Persen = 0;
            String LabelLainLain = "";

            DBHelper dbHelper = new DBHelper(this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
            SQLiteDatabase dbr = dbHelper.getWritableDatabase();
            String sql = "SELECT * FROM tbsetting";
            Cursor cs = dbr.rawQuery(sql, null);
            // If tbsetting has no row, the defaults above (no tax, empty label) are used.
            if (cs != null && cs.moveToFirst()) {
                bPajak = cs.getInt(cs.getColumnIndexOrThrow(a + "bPajak"));
                bInclusive = cs.getInt(cs.getColumnIndexOrThrow(a + "bInclusive"));
                PajakPersen = cs.getDouble(cs.getColumnIndexOrThrow(a + "PajakPersen"));
                bPajak2 = cs.getInt(cs.getColumnIndexOrThrow(a + "bPajak2"));
                Pajak2Persen = cs.getDouble(cs.getColumnIndexOrThrow(a + "Pajak2Persen"));
                LabelLainLain = cs.getString(cs.getColumnIndexOrThrow(a + "LabelLainLain"));
            }
            cs.close();
            dbHelper.close();

            DBHelper dbHelper2 = new DBHelper(this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
            SQLiteDatabase dbw = dbHelper2.getWritableDatabase();

            final Calendar c = Calendar.getInstance();
            // Date and time are stored as "yyyy-MM-dd" and "HH:mm:ss" text, which sorts correctly
            // in the ORDER BY Tanggal, Waktu queries.
            SimpleDateFormat tgl = new SimpleDateFormat("yyyy-MM-dd");
            SimpleDateFormat wkt = new SimpleDateFormat("HH:mm:ss");
            String sTanggal = tgl.format(c.getTime());
            String sWaktu = wkt.format(c.getTime());

            ContentValues values = new ContentValues();
            values.put("bDiskon", 0);
            values.put("Diskon", "");

            values.put("bPajak", bPajak);
            values.put("bInclusive", bInclusive);
            values.put("PajakPersen", PajakPersen);

            values.put("bPajak2", bPajak2);
            values.put("Pajak2Persen", Pajak2Persen);

            values.put("bOngkir", 0);

            values.put("bLainLain", 0);
            values.put("LabelLainLain", LabelLainLain);

            values.put("SubTotal", 0);

            values.put("DiskonRp", 0);
            values.put("PajakRp", 0);
            values.put("Pajak2Rp", 0);
            values.put("Ongkir", 0);
            values.put("LainLain", 0);

            // Only tbjual headers get an invoice number and print counter. Purchase headers get an
            // empty NotaPemasok instead.
            if (tipetransaksi.equals(INPUTITEMJUAL)) {
                values.put("NoNota", Utils.createNoNota(this));
                values.put("NoCetak", 0);
            }
            values.put("Tanggal", sTanggal);
            values.put("Waktu", sWaktu);

            if (tipetransaksi.equals(INPUTITEMJUAL)) {
                // A new sale header starts with GlobalVars.CASH as the customer name.
                values.put("Nama", GlobalVars.CASH);
                values.put("Alamat", "");
                values.put("Total", 0);
                values.put("Bayar", 0);
            } else {
                values.put("NotaPemasok", "");
                values.put("Nama", "");
                values.put("Total", 0);
                values.put("Bayar", 0);
            }
            values.put("Catatan", "");

            // Export id: timestamp text from Utils.getTglWktEXIM followed by an md5 of a random
            // number joined with NotificationConfig.FirebaseId.
            values.put("IDExim", Utils.getTglWktEXIM() + Utils.md5(Utils.AngkaAcak(999999) + NotificationConfig.FirebaseId));
            values.put("KodeCabang", GlobalVars.SETTING_KODECABANG);
            values.put("Username", GlobalVars.SETTING_USERNAME);
            values.put("bUpload", 0);

            if (tipetransaksi.equals(INPUTITEMJUAL)) {
                values.put("bPesanan", 0);
                values.put("_mp_", "");
            }

            if (tipetransaksi.equals(INPUTITEMJUAL)){
                dbw.insert("tbjual", null, values);
            } else{
                dbw.insert("tbbeli", null, values);
            }

            // last_insert_rowid() is read on the same connection as the insert. The FROM clause
            // only adds rows, all with the same value, and the first one is taken.
            sql = "SELECT last_insert_rowid() _last FROM " + namatabel;
            Cursor cl = dbw.rawQuery(sql, null);
            if (cl != null && cl.moveToFirst()) {
                _no = cl.getString(cl.getColumnIndexOrThrow("_last"));

                // The invoice counter is advanced only after the new tbjual header's id has been
                // read.
                if (namatabel.equals("tbjual")){
                    Utils.increaseNoNota(InputItem.this);
                }
            }
            cl.close();

            dbHelper2.close();
        }
    }

    /**
     * Inserts a catalog row for the entered name in the catalog unit when none exists, then
     * rebuilds the autocomplete so the item appears in it. An existing row is left untouched.
     */
    private void RekamItemBaru() {
        DBHelper dbHelper = new DBHelper(this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
        SQLiteDatabase dbw = dbHelper.getWritableDatabase();
        String rawSql = "SELECT * FROM tbbarang WHERE " + FIELD_NAMABARANG + "='" + Utils.valid(input_namabarang) + "' AND " + FIELD_SATUAN + "='" + Utils.valid(input_satuank) + "'";
        Cursor c = dbw.rawQuery(rawSql, null);
        boolean b = false;
        if (c != null && c.moveToFirst()) {
            b = true;
        }
        if (!b) {
            ContentValues values = new ContentValues();
            values.put(FIELD_NAMABARANG, input_namabarang);
            values.put("Barcode", "");
            values.put(FIELD_SATUAN, input_satuank);

            // In INPUTITEMJUAL mode the new row takes the line's price and discount. In
            // INPUTITEMBELI mode it starts with price 0 and no discount, and stock and Modal start
            // at 0 in both.
            if (tipetransaksi.equals(INPUTITEMJUAL)) {
                values.put(FIELD_HARGASATUAN, input_hargasatuan);
                values.put(FIELD_DISKON, input_diskon);
            } else {
                values.put(FIELD_HARGASATUAN, 0);
                values.put(FIELD_DISKON, "");
            }

            values.put(FIELD_STOK, 0);
            values.put("Pemasok", "");
            values.put("TanggalStok", GlobalVars.TGLBAHEULA);
            values.put("WaktuStok", "00:00:00");

            values.put("Modal", 0);

            values.put("Tipe", "");
            values.put("_mp_", "");
            dbw.insert("tbbarang", null, values);

            PopulateAutoCompleteNamaBarang();
        }
        c.close();
        dbHelper.close();
    }

    /**
     * Creates the header if needed, inserts the line and its variants, changes stock, and
     * recomputes the header totals. It then either returns to the caller or clears the form for
     * the next item, depending on SETTINGLAIN_TAMBAHITEMKEMBALIKENOTA.
     */
    private void TambahItem() {
        BuatHeader();

        //Tambah ke header dulu, baru tambah item
        if (!_no.equals("-1")) {
            // If BuatHeader could not read a new id, _no stays "-1" and nothing is inserted, but
            // the return-or-reset step below still runs.
            DBHelper dbHelper = new DBHelper(this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
            SQLiteDatabase dbw = dbHelper.getWritableDatabase();

            // Raised before the insert, so each added line gets the next sequence number.
            urutanitem++;

            ContentValues values = new ContentValues();
            values.put("_no", _no);
            values.put("UrutanItem", urutanitem);
            values.put(FIELD_NAMABARANG, input_namabarang);
            values.put("Qty", input_qty);
            values.put(FIELD_SATUAN, input_satuan);
            values.put(FIELD_HARGASATUAN, input_hargasatuan);
            values.put(FIELD_DISKON, input_diskon);
            values.put("JumlahHarga", input_jumlahharga);
            values.put("JumlahHargaNET", 0);
            values.put("CatatanItem", input_catatanitem);
            values.put(FIELD_QTYK, input_qtyk);
            values.put(FIELD_SATUANK, input_satuank);
            values.put("HPPK", 0);

            // Only tbjualitem has the bHPPKModalAwal column.
            if (namatabel.equals("tbjual")){
                values.put("bHPPKModalAwal", 0);
            }

            dbw.insert(namatabel + "item", null, values);

            // Variant rows share the line's _no and UrutanItem and are numbered 1, 2, 3 in list
            // order in _urutvar.
            if (arrListVarian.size() > 0){
                for (int ix = 0; ix < arrListVarian.size(); ix++) {
                    ContentValues cx = new ContentValues();
                    cx.put("_no", _no);
                    cx.put("UrutanItem", urutanitem);
                    cx.put("_urutvar", (ix + 1));
                    cx.put("Varian1", arrListVarian.get(ix).getNamaVarian1());
                    cx.put("Varian2", arrListVarian.get(ix).getNamaVarian2());
                    cx.put("Qty", arrListVarian.get(ix).getQty());

                    dbw.insert(namatabel + "itemvarian", null, cx);
                }
            }

            //Stok tidak diubah kalau sudah ada koreksi stok setelah nota ini
            boolean bUpdateStok = GlobalVars.SETTING_KODECABANG.equals(_KODECABANG_);
            // Catalog stock changes only in the device's own branch. Neither catalog nor variant
            // stock changes when Utils reports a stock correction after this transaction.
            boolean bUpdateStokVarian;
            if (Utils.cekAdaKoreksiStokSetelahNotaIni(InputItem.this, namatabel, _no, input_namabarang, input_satuank)) {
                bUpdateStokVarian = false;
                bUpdateStok = false;
            } else {
                bUpdateStokVarian = true;
            }

            String sqlk;
            if (bUpdateStok) {
                // operator is "-" for sales and "+" for purchases. For example, selling 24 pcs
                // runs Stok=Stok-'24.0' on the catalog row.
                sqlk = "UPDATE tbbarang SET " + FIELD_STOK + "=" + FIELD_STOK + "" + operator + "'" + input_qtyk + "' " +
                        "WHERE " + FIELD_NAMABARANG + "='" + Utils.valid(input_namabarang) + "'" +
                        "   AND " + FIELD_SATUAN + "='" + Utils.valid(input_satuank) + "'";

                dbw.execSQL(sqlk);

                // An item without variants is queued for a stock sync once here. Items with
                // variants are queued once per variant below.
                if (arrListVarian.size() == 0)
                    //jika tidak kepake varian, langsung update stok satuan ini
                    Utils.masukAntreanMPUpdateStok(InputItem.this, input_namabarang, input_satuank, "", "");
            }

            // Variant stock is filtered by the transaction's branch, _KODECABANG_, and is updated
            // even when the catalog stock was skipped because the branches differ.
            if (bUpdateStokVarian) {
                if (arrListVarian.size() > 0) {
                    for (int ix = 0; ix < arrListVarian.size(); ix++) {
                        String Varian1 = arrListVarian.get(ix).getNamaVarian1();
                        String Varian2 = arrListVarian.get(ix).getNamaVarian2();
                        double Qty = arrListVarian.get(ix).getQty();

                        //jika namabarang + satuan + varian ini belum ada di tbbarangvarian, maka tambahkan
                        Utils.insertBarangVarianJikaBelumAda(InputItem.this, input_namabarang, input_satuank, Varian1, Varian2, _KODECABANG_);

                        // The variant row was created just above if missing, so this update has a
                        // row to change.
                        sqlk = "UPDATE tbbarangvarian SET " + FIELD_STOK + "=" + FIELD_STOK + "" + operator + "'" + Qty + "' " +
                                "WHERE " + FIELD_NAMABARANG + "='" + Utils.valid(input_namabarang) + "'" +
                                "   AND " + FIELD_SATUAN + "='" + Utils.valid(input_satuank) + "'" +
                                "   AND Varian1='" + Utils.valid(Varian1) + "'" +
                                "   AND Varian2='" + Utils.valid(Varian2) + "'" +
                                "   AND KodeCabang='" + Utils.valid(_KODECABANG_) + "'" +
                                "";
                        dbw.execSQL(sqlk);

                        //kalau ada varian, antrean update stok per varian
                        if (bUpdateStok) {
                            // Per-variant sync entries are queued only when the catalog stock was
                            // also changed.
                            Utils.masukAntreanMPUpdateStok(InputItem.this, input_namabarang, input_satuank, Varian1, Varian2);
                        }
                    }
                }
            }

            // SubTotal becomes the sum of JumlahHarga over the header's lines, or 0 through IFNULL
            // when none are left.
            String sqlu = "UPDATE " + namatabel + " SET SubTotal=( " +
                "  SELECT IFNULL(SUM(JumlahHarga),0) " +
                "  FROM " + namatabel + "item " +
                "  WHERE _no=" + namatabel + "._no " +
                "    AND _no='" + _no + "'" +
                ") " +
                "WHERE EXISTS (     " +
                "  SELECT IFNULL(SUM(JumlahHarga),0) " +
                "  FROM " + namatabel + "item " +
                "  WHERE _no=" + namatabel + "._no " +
                "    AND _no='" + _no + "'" +
                ") " +
                "  AND _no='" + _no + "'";
            dbw.execSQL(sqlu);

            // Recomputes the header's remaining totals after SubTotal has changed.
            Utils.updateTotalNota(InputItem.this, namatabel, _no, true);

            // Only purchases update the supplier information, for the item in its catalog unit.
            if (namatabel.equals("tbbeli")){
                Utils.PembelianUpdatePemasok(dbw, input_namabarang, input_satuank);
            }

            dbHelper.close();
        }

        boolean bOtomatisBackMainActivity = GlobalVars.SETTINGLAIN_TAMBAHITEMKEMBALIKENOTA;

        // With the setting on, the screen closes and returns _no, which may be newly created, to
        // the caller.
        if (bOtomatisBackMainActivity) {
            Intent intent = new Intent();
            intent.putExtra("_no", _no);
            setResult(Activity.RESULT_OK, intent);
            finish();
        } else {
            // Staying on the screen: the watchers are muted while every field and all conversion
            // and price state are cleared, so the blanks are not kept as user input.
            bREADY = false;
            bPassedEventHarga = true;
            bPassedEventDiskon = true;
            bSudahTambahItem = true;

            btnSatuan.setVisibility(View.GONE);

            databarang_namabarang = "";
            databarang_satuan = "";
            databarang_hargasatuan = 0;
            databarang_diskon = "";
            input_satuank = "";
            input_qtyk = 0;

            // Empty name and unit match no rows, so the variant and wholesale controls return to
            // their plain state.
            TampilInputVarian("", "");
            TampilTombolGrosir("", "");

            hargaDiinputOlehUser = 0;
            diskonDiinputOlehUser = "";
            bKenaHargaGrosir = false;
            konversi_string = "";
            konversi_satuanpilih = "";
            konversi_satuanb = "";
            konversi_qtyk = 1;
            konversi_satuank = "";

            arrListVarian.clear();

            txtNamaBarang.setText("");

            //sembunyikan
            lblCatatanDataItem.setText("");
            lblCatatanDataItem.setVisibility(View.GONE);

            txtVarian.setText("");
            txtSatuan.setText("");
            txtHargaSatuan.setText("");
            txtDiskon.setText("");

            // The cleared form follows the same default-quantity preference as an autocomplete
            // pick.
            if (bInputItemQtyDef1) {
                txtQty.setText("1");
            } else {
                txtQty.setText("");
            }

            lblStok.setText("");
            txtJumlahHarga.setText("");
            txtCatatanItem.setText("");
            txtNamaBarang.requestFocus();
            tetap_hargasatuan = 0;

            // Every candidate price goes back to the marker and every label to _charstrip, and the
            // strip is hidden until the next item is picked.
            hargasebelumnya = _angkastrip;
            harganotaterakhir = _angkastrip;
            hargadaftarbarang = _angkastrip;
            hargaterendah = _angkastrip;
            hargamodal = _angkastrip;
            hargamodalawal = _angkastrip;
            diskon_hargasebelumnya = "";
            diskon_harganotaterakhir = "";
            diskon_hargadaftarbarang = "";
            diskon_hargaterendah = "";
            diskon_hargamodal = "";

            lblHargaSebelumnya.setText(_charstrip);
            lblHargaNotaTerakhir.setText(_charstrip);
            lblHargaDaftarBarang.setText(_charstrip);
            lblHargaTerendah.setText(_charstrip);
            lblHargaModal.setText(_charstrip);
            lblHargaModalAwal.setText(_charstrip);

            scrollHarga.setVisibility(View.GONE);

            jumlahitem = jumlahitem + 1;

            // With an empty name no catalog row matches, so the selling-price line is hidden in
            // INPUTITEMBELI mode.
            tampilUpdateHargaJual();

            bPassedEventHarga = false;
            bPassedEventDiskon = false;
            // bREADY stays false until the next autocomplete pick or barcode match sets it, so
            // quantity edits on the blank form skip the tier lookup.
            bREADY = false;

            // tampilkan pesan bahwa item sudah ditambahkan
            CharSequence pesan = "Item ke-" + jumlahitem + " ditambahkan";
            // Confirms the add with the running line count, for example "Item ke-3 ditambahkan"
            // after the third line.
            Snackbar.make(findViewById(android.R.id.content), pesan, Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * Edits the line in place. It gives back the old variant stock, rewrites the item row, applies
     * the new quantity and undoes the old one on catalog stock, replaces the variant rows, applies
     * the new variant stock, and recomputes SubTotal.
     */
    private void UbahItem() {
        DBHelper dbHelper = new DBHelper(this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
        SQLiteDatabase dbw = dbHelper.getWritableDatabase();

        String sqlk;

        String rowkey_kodecabang;
        // Purchase headers keep the stock branch in TambahStokKodeCabang and sale headers in
        // KodeCabang. The old variant stock goes back to the branch stored on the header.
        if (namatabel.equals("tbbeli")){
            rowkey_kodecabang = "TambahStokKodeCabang";
        } else {
            rowkey_kodecabang = "KodeCabang";
        }

        Log.e("InputItem", "Intip value SETTING_KODECABANG dan _KODECABANG_: " + GlobalVars.SETTING_KODECABANG + " " + _KODECABANG_);

        //Stok tidak diubah kalau sudah ada koreksi stok setelah nota ini
        boolean bUpdateStok = GlobalVars.SETTING_KODECABANG.equals(_KODECABANG_);
        boolean bUpdateStokVarian;
        // Like TambahItem, a later stock correction freezes both the catalog and the variant
        // stock.
        if (Utils.cekAdaKoreksiStokSetelahNotaIni(InputItem.this, namatabel, _no, input_namabarang, input_satuank)) {
            bUpdateStokVarian = false;
            bUpdateStok = false;
        } else {
            bUpdateStokVarian = true;
        }

        if (bUpdateStokVarian) {
            //Kembalikan stok varian lama

            sqlk = "SELECT t1." + rowkey_kodecabang + ", t2.* " +
                "FROM " + namatabel + " t1, " + namatabel + "itemvarian t2 " +
                "WHERE t2._no='" + _no + "'" +
                "   AND t1._no=t2._no " +
                "   AND t2.UrutanItem='" + ubah_urutanitem + "' ";

            // Reads the stored variant rows before they are deleted further down, together with
            // the header's branch column.
            Cursor cx = dbw.rawQuery(sqlk, null);
            if (cx != null && cx.moveToFirst()) {

                do {

                    String barang_varian1 = cx.getString(cx.getColumnIndexOrThrow("Varian1"));
                    String barang_varian2 = cx.getString(cx.getColumnIndexOrThrow("Varian2"));
                    double barang_qty = cx.getDouble(cx.getColumnIndexOrThrow("Qty"));
                    String barangvarian_kodecabang = cx.getString(cx.getColumnIndexOrThrow(rowkey_kodecabang));

                    // operatorprev undoes the old movement: a sale of 3 gives Stok+'3.0', and a
                    // purchase of 3 gives Stok-'3.0'. It uses the old name and unit, because the
                    // item may have changed.
                    sqlk = "UPDATE tbbarangvarian SET " + FIELD_STOK + "=" + FIELD_STOK + "" + operatorprev + "'" + barang_qty + "'" +
                        " WHERE Varian1='" + Utils.valid(barang_varian1) + "'" +
                        "   AND Varian2='" + Utils.valid(barang_varian2) + "'" +
                        "   AND " + FIELD_NAMABARANG + "='" + Utils.valid(prev_namabarang) + "'" +
                        "   AND " + FIELD_SATUAN + "='" + Utils.valid(prev_satuank) + "'" +
                        "   AND KodeCabang='" + Utils.valid(barangvarian_kodecabang) + "'" +
                        "";
                    dbw.execSQL(sqlk);

                } while (cx.moveToNext());
            }
        }

        ContentValues values = new ContentValues();
        values.put(FIELD_NAMABARANG, input_namabarang);
        values.put("Qty", input_qty);
        values.put(FIELD_SATUAN, input_satuan);
        values.put(FIELD_HARGASATUAN, input_hargasatuan);
        values.put(FIELD_DISKON, input_diskon);
        values.put("JumlahHarga", input_jumlahharga);
        values.put("JumlahHargaNET", 0);
        values.put("CatatanItem", input_catatanitem);
        values.put(FIELD_QTYK, input_qtyk);
        values.put(FIELD_SATUANK, input_satuank);

        // Only the one line matching both the sequence number and the header is rewritten.
        dbw.update(namatabel + "item", values, "UrutanItem=? AND _no=?", new String[]{"" + ubah_urutanitem, _no});

        if (bUpdateStok) {
            // The new quantity is applied first and the old one undone next, so the net change is
            // the difference. For example, a sale changed from 5 to 8 runs Stok-'8.0' then
            // Stok+'5.0', a net of -3.
            sqlk = "UPDATE tbbarang SET " + FIELD_STOK + "=" + FIELD_STOK + "" + operator + "'" + input_qtyk + "' " +
                "WHERE " + FIELD_NAMABARANG + "='" + Utils.valid(input_namabarang) + "'" +
                "   AND " + FIELD_SATUAN + "='" + Utils.valid(input_satuank) + "';";
            dbw.execSQL(sqlk);

            //Kembalikan stok lama
            if (namatabel.equals("tbbeli")) {
                //Pembelian: hanya kalau cabang penambah stoknya sama
                if (GlobalVars.SETTING_KODECABANG.equals(prev_tambahstokkodecabang)) {
                    // A purchase's old quantity is undone only when this device's branch is the
                    // one that added that stock.
                    sqlk = "UPDATE tbbarang SET " + FIELD_STOK + "=" + FIELD_STOK + "" + operatorprev + "'" + prev_qtyk + "' " +
                            "WHERE " + FIELD_NAMABARANG + "='" + Utils.valid(prev_namabarang) + "'" +
                            "   AND " + FIELD_SATUAN + "='" + Utils.valid(prev_satuank) + "'";
                    dbw.execSQL(sqlk);
                }
            } else {
                // Sales always undo the old quantity once bUpdateStok holds.
                sqlk = "UPDATE tbbarang SET " + FIELD_STOK + "=" + FIELD_STOK + "" + operatorprev + "'" + prev_qtyk + "' " +
                        "WHERE " + FIELD_NAMABARANG + "='" + Utils.valid(prev_namabarang) + "'" +
                        "   AND " + FIELD_SATUAN + "='" + Utils.valid(prev_satuank) + "'";
                dbw.execSQL(sqlk);
            }

            //jika tidak kepake varian, langsung update stok satuan ini
            if (arrListVarian.size() == 0) {
                Utils.masukAntreanMPUpdateStok(InputItem.this, input_namabarang, input_satuank, "", "");
                //barang lama juga ikut diantrekan kalau barangnya berganti
                if (!prev_namabarang.equals(input_namabarang)
                        || !prev_satuank.equals(input_satuank)) {
                    // When the item or catalog unit changed, the old item is queued for a sync
                    // too, since its stock also moved.
                    Utils.masukAntreanMPUpdateStok(InputItem.this, prev_namabarang, prev_satuank, "", "");
                }
            }
        }

        //Hapus dulu itemvarian-nya lalu insert ulang
        dbw.delete(namatabel + "itemvarian", "UrutanItem=? AND _no=?", new String[]{"" + ubah_urutanitem, _no});

        // The old variant rows have just been deleted whatever the list holds, so an empty
        // arrListVarian leaves the line with no variants.
        if (arrListVarian.size() > 0) {
            for (int ix = 0; ix < arrListVarian.size(); ix++) {
                ContentValues cx = new ContentValues();
                cx.put("_no", _no);
                cx.put("UrutanItem", ubah_urutanitem);
                cx.put("_urutvar", (ix + 1));
                cx.put("Varian1", arrListVarian.get(ix).getNamaVarian1());
                cx.put("Varian2", arrListVarian.get(ix).getNamaVarian2());
                cx.put("Qty", arrListVarian.get(ix).getQty());

                dbw.insert(namatabel + "itemvarian", null, cx);
            }

            // New variant stock is applied only when the old stock was given back above, since
            // both depend on the same flag.
            if (bUpdateStokVarian) {
                for (int ix = 0; ix < arrListVarian.size(); ix++) {
                    String Varian1 = arrListVarian.get(ix).getNamaVarian1();
                    String Varian2 = arrListVarian.get(ix).getNamaVarian2();
                    double Qty = arrListVarian.get(ix).getQty();

                    //jika namabarang + satuan + varian ini belum ada di tbbarangvarian, maka tambahkan
                    Utils.insertBarangVarianJikaBelumAda(InputItem.this, input_namabarang, input_satuank, Varian1, Varian2, _KODECABANG_);

                    sqlk = "UPDATE tbbarangvarian SET Stok=Stok" + operator + "'" + Qty + "' " +
                        "WHERE NamaBarang='" + Utils.valid(input_namabarang) + "'" +
                        "   AND Satuan='" + Utils.valid(input_satuank) + "'" +
                        "   AND Varian1='" + Utils.valid(Varian1) + "'" +
                        "   AND Varian2='" + Utils.valid(Varian2) + "'" +
                        "   AND KodeCabang='" + Utils.valid(_KODECABANG_) + "'" +
                        "";
                    dbw.execSQL(sqlk);

                    //kalau ada varian, antrean update stok per varian
                    if (bUpdateStok) {
                        Utils.masukAntreanMPUpdateStok(InputItem.this, input_namabarang, input_satuank, Varian1, Varian2);
                    }
                }
            }
        }

        // Same SubTotal recomputation as TambahItem. The caller receives the new values through
        // goUbah.
        String sqlu = "UPDATE " + namatabel + " SET SubTotal=( " +
            "  SELECT IFNULL(SUM(JumlahHarga),0) " +
            "  FROM " + namatabel + "item " +
            "  WHERE _no=" + namatabel + "._no " +
            "    AND _no='" + _no + "'" +
            ") " +
            "WHERE EXISTS (     " +
            "  SELECT IFNULL(SUM(JumlahHarga),0) " +
            "  FROM " + namatabel + "item " +
            "  WHERE _no=" + namatabel + "._no " +
            "    AND _no='" + _no + "'" +
            ") " +
            "  AND _no='" + _no + "'";
        dbw.execSQL(sqlu);

        // Purchases refresh the supplier information for the new item.
        if (namatabel.equals("tbbeli")) {
            Utils.PembelianUpdatePemasok(dbw, input_namabarang, input_satuank);
        }

        dbHelper.close();
    }

    /**
     * Recomputes the line total from price, quantity and discount through Utils.hitungJumlahHarga.
     * The parameter says whether the call comes from typing in the price box, which is the only
     * case where a lock from the total-price popup can survive.
     */
    private void KalkulasiJumlahHarga(boolean bSedangNgetikHargaSatuan) {
        // The price is parsed, formatted with the unit-price format and parsed again, so the total
        // uses the price as displayed.
        double hargasatuan = Utils.stringCurToDouble(Utils.formatCurHargaSatuan(Utils.stringCurToDouble(txtHargaSatuan.getText().toString())));
        double qty = Utils.stringCurToDouble(txtQty.getText().toString());
        String diskon = txtDiskon.getText().toString().trim();

        // Any other caller drops the lock first, so the total is recomputed.
        if (bSedangNgetikHargaSatuan == false) tetap_hargasatuan = 0;

        //Jumlah harga dihitung ulang kecuali harga satuan sedang dikunci dari popup jumlah harga
        if (tetap_hargasatuan != hargasatuan || tetap_hargasatuan == 0) {
            // For example, with a lock of 2,500, typing 2,500 keeps the hand-entered total, while
            // typing 2,600 recomputes and clears the lock.
            tetap_hargasatuan = 0;
            double jumlahharga = Utils.hitungJumlahHarga(qty, hargasatuan, diskon);
            txtJumlahHarga.setText(Utils.formatCur(jumlahharga));
        }
    }

    /**
     * Shows the unit conversions available for the current unit. Choosing a different one updates
     * the konversi_* state; then either a wholesale tier for the new unit sets the price, or the
     * current price and discount are rescaled by the ratio between old and new conversion.
     */
    private void tampilPopupKonversiSatuan() {
        final Dialog dialog;
        dialog = new Dialog(InputItem.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.popup_pilihkonversisatuan);
        int width = (int) (getResources().getDisplayMetrics().widthPixels * 0.9);
        dialog.getWindow().setLayout(width, ConstraintLayout.LayoutParams.WRAP_CONTENT);
        // Focus is moved off the text boxes so the price and quantity watchers treat the changes
        // below as written by code.
        btnSatuan.requestFocus();

        lvKonversiSatuan = (ListView) dialog.findViewById(R.id.lvKonversiSatuan);

        dialogKonversiSatuanBacaData(InputItem.this, dialog);

        lvKonversiSatuan.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                HashMap<String, String> h = arrListKonversiSatuan.get(i);
                // Choosing the conversion already in effect only closes the dialog.
                if (h.get(FIELD_KONVERSISATUAN).toLowerCase().equals(konversi_string.toLowerCase())) {
                    dialog.dismiss();
                } else {

                    bPassedEventHarga = true;
                    bPassedEventDiskon = true;

                    // The previous conversion is kept, because rescaling needs both the old and
                    // new ratios.
                    boolean bKenaGrosirSebelumTriger = bKenaHargaGrosir;
                    String prev_konversi_string = konversi_string;
                    String prev_konversi_satuanpilih = konversi_satuanpilih;
                    String prev_konversi_satuanb = konversi_satuanb;
                    double prev_konversi_qtyk = konversi_qtyk;
                    String prev_konversi_satuank = konversi_satuank;

                    konversi_string = h.get(FIELD_KONVERSISATUAN);
                    konversi_satuanpilih = h.get(FIELD_SATUANPILIH);
                    konversi_satuanb = h.get(FIELD_SATUANB);
                    // The ratio is stored in the row as formatted text and parsed back to a number
                    // here.
                    konversi_qtyk = Utils.stringCurToDouble(h.get(FIELD_QTYK));
                    konversi_satuank = h.get(FIELD_SATUANK);

                    String satleng_namasatuan = txtSatuan.getText().toString();
                    double satleng_nilaikonversi = Utils.stringCurToDouble(txtHargaSatuan.getText().toString());
                    String satleng_diskon = txtDiskon.getText().toString();

                    boolean IsSaatIniSatuanAwal =
                        satleng_namasatuan.equals(databarang_satuan);

                    Log.e("tampilPopupKonversiSat", satleng_nilaikonversi + " --- " + satleng_diskon + " --- " + hargaDiinputOlehUser + " --- " + diskonDiinputOlehUser);
                    // SetHargaGrosir unmutes the watchers when it finishes, so they are muted
                    // again right after.
                    boolean bBerlakuGrosir = SetHargaGrosir();

                    bPassedEventHarga = true;
                    bPassedEventDiskon = true;

                    if (bBerlakuGrosir) {
                        // A tier for the new unit already set the price and cleared the discount.
                        // Only the unit text, total and candidate prices remain to update.
                        txtSatuan.setText(konversi_satuanpilih);
                        KalkulasiJumlahHarga(false);
                        if (tipetransaksi.equals(INPUTITEMJUAL)) {
                            tampilPilihanHarga(txtNamaBarang.getText().toString(), konversi_satuanpilih);
                        }
                        dialog.dismiss();
                    } else {
                        // When the new ratio equals the old one, the dialog closes without
                        // changing the unit or the price.
                        if (konversi_qtyk != prev_konversi_qtyk) {
                            // Going back to the catalog unit.
                            if (konversi_satuanpilih.toLowerCase().equals(databarang_satuan.toLowerCase())) {
                                //Kembali ke satuan data barang
                                if (bKenaGrosirSebelumTriger) {
                                    Log.e("KONVERSI A", konversi_satuanpilih + " --- " + konversi_satuanb + " --- " + konversi_satuank);
                                    // If a tier was in effect, the user's own price and discount
                                    // are restored; they are already in catalog-unit terms.
                                    satleng_nilaikonversi = hargaDiinputOlehUser;
                                    satleng_diskon = diskonDiinputOlehUser;
                                } else {
                                    Log.e("KONVERSI B", satleng_namasatuan + " --- " + prev_konversi_satuanb + " --- " + prev_konversi_satuank + " --- " + satleng_nilaikonversi + " --- " + satleng_diskon);
                                    if (satleng_namasatuan.toLowerCase().equals(prev_konversi_satuanb.toLowerCase())) {
                                        // Otherwise the displayed price is rescaled from the side
                                        // it was shown in. For example, 12,000 shown per box with
                                        // an old ratio of 12 becomes 12,000 / 12 * 1 = 1,000 at
                                        // the catalog row's ratio of 1.
                                        satleng_nilaikonversi = (satleng_nilaikonversi / prev_konversi_qtyk) * konversi_qtyk;
                                        satleng_diskon = Utils.konversiDiskon(satleng_diskon, (1 / prev_konversi_qtyk) * konversi_qtyk);
                                    } else if (satleng_namasatuan.toLowerCase().equals(prev_konversi_satuank.toLowerCase())) {
                                        satleng_nilaikonversi = (satleng_nilaikonversi * prev_konversi_qtyk) / konversi_qtyk;
                                        satleng_diskon = Utils.konversiDiskon(satleng_diskon, (prev_konversi_qtyk * 1) / konversi_qtyk);
                                    }
                                }

                            } else {
                                //Harga dikali atau dibagi sesuai satuan yang dipilih
                                Log.e("KONVERSI C", konversi_satuanpilih + " --- " + konversi_satuanb + " --- " + konversi_satuank + " --- " + satleng_nilaikonversi + " --- " + satleng_diskon);
                                // Going to another unit. For example, 1,000 per pcs with an old
                                // ratio of 1, switched to box on "box = 12 pcs", becomes 1,000 / 1
                                // * 12 = 12,000; choosing the smaller side does the reverse.
                                if (konversi_satuanpilih.toLowerCase().equals(konversi_satuanb.toLowerCase())) {
                                    satleng_nilaikonversi = (satleng_nilaikonversi / prev_konversi_qtyk) * konversi_qtyk;
                                    satleng_diskon = Utils.konversiDiskon(satleng_diskon, (1 / prev_konversi_qtyk) * konversi_qtyk);
                                } else if (konversi_satuanpilih.toLowerCase().equals(konversi_satuank.toLowerCase())) {
                                    satleng_nilaikonversi = (satleng_nilaikonversi * prev_konversi_qtyk) / konversi_qtyk;
                                    satleng_diskon = Utils.konversiDiskon(satleng_diskon, (prev_konversi_qtyk * 1) / konversi_qtyk);
                                }

                            }

                            txtSatuan.setText(konversi_satuanpilih);

                            // A plain number goes in while the box has focus and formatted text
                            // otherwise, as in the price chips.
                            if (txtHargaSatuan.hasFocus()) {
                                String hasil = Utils.formatCurHargaSatuan(satleng_nilaikonversi);
                                txtHargaSatuan.setText(Utils.stringCurToStringNumber(hasil));
                                txtHargaSatuan.setSelection(txtHargaSatuan.getText().length());
                            } else {
                                txtHargaSatuan.setText(Utils.formatCurHargaSatuan(satleng_nilaikonversi));
                            }

                            //Rapikan diskonnya, ini setelah dihitung ulang diskon sesuai konversi satuan di atas
                            satleng_diskon = satleng_diskon.replace("%", "").trim();
                            txtDiskon.setText(Utils.rapikanDiskon(satleng_diskon));

                            // The watchers are muted here, so the total is computed explicitly.
                            KalkulasiJumlahHarga(false);

                            if (tipetransaksi.equals(INPUTITEMJUAL)) {
                                tampilPilihanHarga(txtNamaBarang.getText().toString(), konversi_satuanpilih);
                            }

                            dialog.dismiss();
                        } else {
                            dialog.dismiss();
                        }
                    }

                    // Unmuted on every path except the same-conversion close at the top, which
                    // never muted them.
                    bPassedEventHarga = false;
                    bPassedEventDiskon = false;
                }
            }
        });

        dialog.show();
    }

    /**
     * Fills arrListKonversiSatuan for the conversion popup. The first row is always the catalog
     * unit itself with ratio 1 and no conversion text. After it come conversions from
     * tbkonversisatuan that mention the current unit, one row per side that differs from the
     * catalog unit.
     */
    private void dialogKonversiSatuanBacaData(Activity a, Dialog d) {
        int width = (int) (a.getResources().getDisplayMetrics().widthPixels * 0.9);
        d.getWindow().setLayout(width, ConstraintLayout.LayoutParams.WRAP_CONTENT);

        arrListKonversiSatuan.clear();

        HashMap<String, String> h = new HashMap<>();
        h.put(FIELD_SATUANB, databarang_satuan);
        h.put(FIELD_QTYK, "1");
        h.put(FIELD_SATUANK, databarang_satuan);
        h.put(FIELD_KONVERSISATUAN, "");
        h.put(FIELD_SATUANPILIH, databarang_satuan);
        arrListKonversiSatuan.add(h);

        String btnsatuanbahan = txtSatuan.getText().toString();

        DBHelper dbHelper = new DBHelper(a, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
        SQLiteDatabase dbw = dbHelper.getWritableDatabase();
        // Units are matched case-insensitively on either side of the conversion.
        String sqli = "SELECT * FROM tbkonversisatuan" +
                " WHERE LOWER(" + FIELD_SATUANB + ")='" + Utils.valid(btnsatuanbahan).toLowerCase() + "'" +
                " OR LOWER(" + FIELD_SATUANK + ")='" + Utils.valid(btnsatuanbahan).toLowerCase() + "' " +
                " ORDER BY " + FIELD_SATUANB + " ASC, " + FIELD_QTYK + " ASC, " + FIELD_SATUANK + " ASC";
        Cursor cp = dbw.rawQuery(sqli, null);
        if (cp != null && cp.moveToFirst()) {
            do {
                String satuanb = cp.getString(cp.getColumnIndexOrThrow(FIELD_SATUANB));
                String qtyk = Utils.formatQty(cp.getDouble(cp.getColumnIndexOrThrow(FIELD_QTYK)));
                String satuank = cp.getString(cp.getColumnIndexOrThrow(FIELD_SATUANK));

                // For example, "box = 12 pcs" with a pcs catalog adds only a box row, and with a
                // catalog in some third unit adds both a box row and a pcs row.
                if (!databarang_satuan.toLowerCase().equals(satuanb.toLowerCase())) {
                    h = new HashMap<>();
                    h.put(FIELD_SATUANB, satuanb);
                    h.put(FIELD_QTYK, qtyk); //1 satuanb = brapa satuank
                    h.put(FIELD_SATUANK, satuank);
                    h.put(FIELD_KONVERSISATUAN, satuanb + " = " + qtyk + " " + satuank);
                    h.put(FIELD_SATUANPILIH, satuanb);
                    arrListKonversiSatuan.add(h);
                }
                if (!databarang_satuan.toLowerCase().equals(satuank.toLowerCase())) {
                    h = new HashMap<>();
                    h.put(FIELD_SATUANB, satuanb);
                    h.put(FIELD_QTYK, qtyk);
                    h.put(FIELD_SATUANK, satuank);
                    h.put(FIELD_KONVERSISATUAN, satuanb + " = " + qtyk + " " + satuank);
                    h.put(FIELD_SATUANPILIH, satuank);
                    arrListKonversiSatuan.add(h);
                }
            } while (cp.moveToNext());
        } else {
            //Satuan tidak ditemukan di konversi satuan, maka buatlah minimal 1 konversi
            h = new HashMap<>();
            // No conversion found: one more identity row for the unit now shown, so the list has a
            // choice besides the catalog unit.
            h.put(FIELD_SATUANB, btnsatuanbahan);
            h.put(FIELD_QTYK, "1");
            h.put(FIELD_SATUANK, btnsatuanbahan);
            h.put(FIELD_KONVERSISATUAN, "");
            h.put(FIELD_SATUANPILIH, btnsatuanbahan);
            arrListKonversiSatuan.add(h);
        }
        cp.close();
        dbw.close();

        SimpleAdapter adapter = new SimpleAdapter(a, arrListKonversiSatuan, R.layout.listview_pilihkonversisatuan,
                new String[]{FIELD_KONVERSISATUAN, FIELD_SATUANB, FIELD_QTYK, FIELD_SATUANK, FIELD_SATUANPILIH},
                new int[]{R.id.lblKonversiSatuan, R.id.lblSatuanB, R.id.lblQtyK, R.id.lblSatuanK, R.id.lblSatuanPilih});
        lvKonversiSatuan.setAdapter(adapter);
        // Sizes the ListView to its rows, which keeps the dialog from stretching past them.
        Utils.setListViewHeightBasedOnChildren(lvKonversiSatuan);
    }

    /**
     * Popup for typing a line total directly. The chosen mode decides which value gives way: the
     * quantity is derived, the unit price is derived (and the discount cleared), or the total
     * simply overrides the computed one. The last mode needs the stored password when one is set.
     * The chosen mode is saved across uses.
     */
    private void tampilPopupJumlahHarga(String jumlahharga) {
        final Dialog dialog;
        dialog = new Dialog(InputItem.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.popup_jumlahharga);
        int width = (int) (getResources().getDisplayMetrics().widthPixels * 0.9);
        dialog.getWindow().setLayout(width, ConstraintLayout.LayoutParams.WRAP_CONTENT);

        TextView btnBatal = (TextView) dialog.findViewById(R.id.btnBatal);
        TextView btnOK = (TextView) dialog.findViewById(R.id.btnOK);
        EditText inputJumlahHarga = (EditText) dialog.findViewById(R.id.txtJumlahHarga);
        TextView prevJumlahHarga = (TextView) dialog.findViewById(R.id.prevJumlahHarga);
        TextView nowJumlahHarga = (TextView) dialog.findViewById(R.id.nowJumlahHarga);
        RadioButton radioQty = (RadioButton) dialog.findViewById(R.id.radioQty);
        RadioButton radioHarga = (RadioButton) dialog.findViewById(R.id.radioHarga);
        RadioButton radioTetap = (RadioButton) dialog.findViewById(R.id.radioTetap);

        // Starts empty, with the current total shown for reference and a formatted zero as the
        // preview.
        inputJumlahHarga.setText("");
        prevJumlahHarga.setText(jumlahharga);
        nowJumlahHarga.setText(Utils.formatCur(0));

        //ingat state nya dan terapkan
        if (Utils.bacaPreferences(InputItem.this, "PopupJumlahHarga_SemuaTetap")) {
            // Preference order: SemuaTetap first, then QtyTetap, with the unit-price mode as the
            // default.
            radioQty.setChecked(false);
            radioHarga.setChecked(false);
            radioTetap.setChecked(true);
        } else if (Utils.bacaPreferences(InputItem.this, "PopupJumlahHarga_QtyTetap")) {
            radioQty.setChecked(true);
            radioHarga.setChecked(false);
            radioTetap.setChecked(false);
        } else {
            radioQty.setChecked(false);
            radioHarga.setChecked(true);
            radioTetap.setChecked(false);
        }
        //Simpan state di setiap perubahan optionbutton
        radioQty.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each radio click saves all three preferences at once, so exactly one of them is
                // true.
                Utils.simpanPreferences(InputItem.this, "PopupJumlahHarga_QtyTetap", true);
                Utils.simpanPreferences(InputItem.this, "PopupJumlahHarga_HargaSatuanTetap", false);
                Utils.simpanPreferences(InputItem.this, "PopupJumlahHarga_SemuaTetap", false);
                radioHarga.setChecked(false);
                radioTetap.setChecked(false);
            }
        });
        radioHarga.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utils.simpanPreferences(InputItem.this, "PopupJumlahHarga_QtyTetap", false);
                Utils.simpanPreferences(InputItem.this, "PopupJumlahHarga_HargaSatuanTetap", true);
                Utils.simpanPreferences(InputItem.this, "PopupJumlahHarga_SemuaTetap", false);
                radioQty.setChecked(false);
                radioTetap.setChecked(false);
            }
        });
        radioTetap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utils.simpanPreferences(InputItem.this, "PopupJumlahHarga_QtyTetap", false);
                Utils.simpanPreferences(InputItem.this, "PopupJumlahHarga_HargaSatuanTetap", false);
                Utils.simpanPreferences(InputItem.this, "PopupJumlahHarga_SemuaTetap", true);
                radioQty.setChecked(false);
                radioHarga.setChecked(false);
            }
        });

        inputJumlahHarga.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Same separator handling as the price box. The preview shows the typed number
                // formatted, or a lone "-" while a negative is being started.
                EditText etd = inputJumlahHarga;
                if (etd.hasFocus()) {
                    if (Utils.pemisahribuan.equals(".") && s.toString().contains(".")) {
                        String nowKata = etd.getText().toString();
                        if (!nowKata.contains(Utils.pemisahpecahan)) {
                            String nextKata = nowKata.replace(".", Utils.pemisahpecahan);
                            etd.setText(nextKata);
                            int nextKursor = start + 1;
                            if (nextKursor <= nowKata.length())
                                etd.setSelection(nextKursor);
                        } else {
                            String nextKata = nowKata.replace(".", "");
                            etd.setText(nextKata);
                            etd.setSelection(start);
                        }
                    }
                    String a = inputJumlahHarga.getText().toString();
                    if (a.equals("-"))
                        nowJumlahHarga.setText("-");
                    else
                        nowJumlahHarga.setText(Utils.formatCur(Utils.stringCurToDouble(inputJumlahHarga.getText().toString())));
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        inputJumlahHarga.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                EditText etd = (EditText) view;
                if (b) {
                    // Same focus rules as the price box: zero becomes empty on focus, empty
                    // becomes "0" on blur, and edits use a plain number.
                    if (Utils.stringCurToDouble(etd.getText().toString()) == 0) {
                        etd.setText("");
                    } else if (!etd.getText().toString().isEmpty()) {
                        etd.setText(Utils.stringCurToStringNumber(etd.getText().toString()));
                        etd.setSelection(etd.getText().length());
                    }
                } else {
                    if (etd.getText().toString().isEmpty()) {
                        etd.setText("0");
                    }
                    etd.setText(Utils.stringCurToStringNumber(etd.getText().toString()));
                }
            }
        });

        btnBatal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The typed value is formatted first, then parsed in each mode, so every mode uses
                // the rounded total.
                String jumlahhargaNow = Utils.formatCur(Utils.stringCurToDouble(inputJumlahHarga.getText().toString()));
                if (radioQty.isChecked()) {
                    double hargasatuan = Utils.stringCurToDouble(txtHargaSatuan.getText().toString());
                    String diskon = txtDiskon.getText().toString().trim();
                    double jumlahharga = Utils.stringCurToDouble(jumlahhargaNow);
                    // The quantity comes from Utils.hitungQtyDariJumlahHarga using the current
                    // price and discount. Locking that price keeps the typed total in place while
                    // the user edits the price box without changing the price.
                    double hasilqty = Utils.hitungQtyDariJumlahHarga(jumlahharga, hargasatuan, diskon);

                    txtQty.setText(Utils.formatQty(hasilqty));
                    tetap_hargasatuan = hargasatuan;
                    txtJumlahHarga.setText(nowJumlahHarga.getText().toString());
                } else if (radioHarga.isChecked()) {
                    double qty = Utils.stringCurToDouble(txtQty.getText().toString());
                    double jumlahharga = Utils.stringCurToDouble(jumlahhargaNow);
                    // The unit price comes from the total and the current quantity. The discount
                    // is cleared, since it is now built into the price.
                    double hasilhargasatuan = Utils.hitungHargaSatuanDariJumlahHarga(jumlahharga, qty);

                    txtHargaSatuan.setText(Utils.formatCur(hasilhargasatuan));
                    //Diskon dikosongkan karena harga satuan dihitung dari jumlah harga
                    txtDiskon.setText("");
                    // The lock is read back from the formatted price text, so it equals what
                    // KalkulasiJumlahHarga parses from the box.
                    tetap_hargasatuan = Utils.stringCurToDouble(txtHargaSatuan.getText().toString());
                    txtJumlahHarga.setText(nowJumlahHarga.getText().toString());
                } else if (radioTetap.isChecked()) {
                    // Fixed mode changes only the total box and leaves price and quantity as they
                    // are.
                    String passwd = Utils.BacaSetting(InputItem.this, "Passwd");
                    if (passwd.isEmpty()) {
                        txtJumlahHarga.setText(nowJumlahHarga.getText().toString());
                    } else {
                        Utils.TanyaPasswd_UbahJumlahHarga_Tetap(InputItem.this, getResources().getString(R.string.password_popup_jumlahharga), new Utils.ListenerPasswd() {
                            @Override
                            public void onReturnValue(int retValue) {
                                if (retValue != 0) {
                                    txtJumlahHarga.setText(nowJumlahHarga.getText().toString());
                                }
                            }
                        });
                    }
                }
                // The dialog closes right away; in fixed mode with a password, the total is
                // updated later by the password callback.
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Shows the catalog stock for a name and unit, formatted with the unit. The label is cleared
     * for a null or empty name and left as it was when no row matches.
     */
    private void tampilStok(String namabarang, String satuanfix) {
        // Concatenating a null name with "" gives the text "null", so one test covers both null
        // and empty.
        if (("" + namabarang).trim().equals("null") || ("" + namabarang).isEmpty()) {
            lblStok.setText("");
        } else {
            DBHelper dbHelper = new DBHelper(this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            String sql = "SELECT " + FIELD_STOK + " FROM tbbarang" +
                    " WHERE " + FIELD_NAMABARANG + "='" + Utils.valid(namabarang) + "' AND " + FIELD_SATUAN + "='" + Utils.valid(satuanfix) + "'";

            Cursor cursor = db.rawQuery(sql, null);
            if (cursor != null && cursor.moveToFirst()) {
                double stok = cursor.getDouble(cursor.getColumnIndexOrThrow(FIELD_STOK));

                String st = getResources().getString(R.string.label_stok) + " " + Utils.formatQty(stok) + " " + satuanfix;
                lblStok.setText(st);
            }
        }
    }

    /**
     * Applies a wholesale tier for the current quantity in INPUTITEMJUAL mode when bREADY is set.
     * A matching tier sets the price and clears the discount. With no match, the user's own price
     * and discount are restored, converted to the chosen unit. Returns true only when a tier was
     * applied.
     */
    private boolean SetHargaGrosir() {
        boolean retValue = false;

        if (bREADY) {
            //Grosir hanya berlaku di transaksi Jual
            if (!tipetransaksi.equals(INPUTITEMJUAL)) {
                return false;
            }

            //Non-aktifkan event harga-diskon selama harga diatur di sini
            bPassedEventHarga = true;
            // The watchers are muted so the prices written here are not kept as user input. They
            // are unmuted before returning once the lookup below has run.
            bPassedEventDiskon = true;

            boolean bAdaKonversiSatuan;
            try {
                if (konversi_satuanpilih.isEmpty() ||
                        !TextUtils.isEmpty(konversi_satuanpilih))
                    bAdaKonversiSatuan = true;
                else bAdaKonversiSatuan = false;
            } catch (Exception e) {
                bAdaKonversiSatuan = false;
            }

            if (bAdaKonversiSatuan) {
                DBHelper dbHelper = new DBHelper(this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
                SQLiteDatabase dbw = dbHelper.getWritableDatabase();
                Cursor cursor;
                String sql;

                String namabarang = txtNamaBarang.getText().toString();
                String satuan = konversi_satuanpilih.toLowerCase();
                String satuanb = konversi_satuanb.toLowerCase();
                String satuank = konversi_satuank.toLowerCase();
                String konversisatuan = konversi_string.toLowerCase();
                Log.e("SetHargaGrosir", satuan + " --- " + satuanb + " --- " + satuank + " --- " + konversi_string);

                double qty = Utils.stringCurToDouble(txtQty.getText().toString());
                // The conversion text splits on spaces: "box = 12 pcs" gives s[0] "box" and s[3]
                // "pcs". If the chosen unit does not match the side it should be on, the key
                // becomes "", which matches tiers defined without a conversion.
                if (konversisatuan.contains(" = ")) {
                    String[] s;
                    s = konversisatuan.split(" ");
                    if (satuan.equals(satuanb)) {
                        if (!satuan.equals(s[0]))
                            konversisatuan = "";
                    } else if (satuan.equals(satuank)) {
                        if (!satuan.equals(s[3]))
                            konversisatuan = "";
                    }
                }

                // Tiers are looked up only when the catalog row exists for the typed name in the
                // catalog unit.
                sql = "SELECT * FROM tbbarang" +
                        " WHERE " + FIELD_NAMABARANG + "='" + Utils.valid(namabarang) + "' " +
                        "   AND " + FIELD_SATUAN + "='" + Utils.valid(databarang_satuan) + "'";
                cursor = dbw.rawQuery(sql, null);
                if (cursor != null && cursor.moveToFirst()) {
                    // The tier must cover the quantity with QtyMin and QtyMax inclusive and carry
                    // the same conversion text, compared in lower case.
                    sql = "SELECT * FROM tbhargagrosir" +
                            " WHERE " + FIELD_NAMABARANG + "='" + Utils.valid(namabarang) + "' " +
                            "   AND " + FIELD_SATUAN + "='" + Utils.valid(databarang_satuan) + "' " +
                            "   AND " + FIELD_QTYMIN + "<='" + qty + "' " +
                            "   AND " + FIELD_QTYMAX + ">='" + qty + "' " +
                            "   AND LOWER(" + FIELD_KONVERSISATUAN + ")='" + Utils.valid(konversisatuan) + "'";

                    Cursor cursorGrosir = dbw.rawQuery(sql, null);
                    // When several tiers match, the first row returned is used.
                    if (cursorGrosir != null && cursorGrosir.moveToFirst()) {
                        bKenaHargaGrosir = true;

                        double QtyMin = cursorGrosir.getDouble(cursorGrosir.getColumnIndexOrThrow(FIELD_QTYMIN));
                        double QtyMax = cursorGrosir.getDouble(cursorGrosir.getColumnIndexOrThrow(FIELD_QTYMAX));
                        double hargaGrosirSatuan = cursorGrosir.getDouble(cursorGrosir.getColumnIndexOrThrow(FIELD_HARGASATUAN));

                        if (qty >= QtyMin && qty <= QtyMax) {
                            // A plain number goes in while the box has focus and formatted text
                            // otherwise. The tier price replaces the discount, which is cleared.
                            if (txtHargaSatuan.hasFocus()) {
                                String hasil = Utils.formatCurHargaSatuan(hargaGrosirSatuan);
                                txtHargaSatuan.setText(Utils.stringCurToStringNumber(hasil));
                                txtHargaSatuan.setSelection(txtHargaSatuan.getText().length());
                            } else {
                                txtHargaSatuan.setText(Utils.formatCurHargaSatuan(hargaGrosirSatuan));
                            }

                            //Diskon reset ke default kosong
                            txtDiskon.setText("");

                            retValue = true;
                        } else {
                            retValue = false;
                        }
                    } else {
                        // No tier matches, so the user's own price and discount come back.
                        bKenaHargaGrosir = false;

                        //Tidak kena grosir: kembali ke harga inputan user
                        double hargafixsatuan = hargaDiinputOlehUser;
                        String bdiskon = diskonDiinputOlehUser;

                        //Kalau pakai konversi satuan, dikonversikan lagi
                        if (!konversi_satuanpilih.toLowerCase().equals(databarang_satuan.toLowerCase())) {
                            // The stored price is in catalog units. For example, 1,000 per pcs
                            // with box chosen on "box = 12 pcs" becomes 12,000, and the discount
                            // is rescaled by Utils.konversiDiskon with a factor of 12.
                            if (konversi_satuanpilih.toLowerCase().equals(konversi_satuanb.toLowerCase())) {
                                hargafixsatuan = (hargafixsatuan * konversi_qtyk) / 1;
                                bdiskon = Utils.konversiDiskon(bdiskon, (1 * konversi_qtyk) / 1);
                            } else if (konversi_satuanpilih.toLowerCase().equals(konversi_satuank.toLowerCase())) {
                                hargafixsatuan = (hargafixsatuan * 1) / konversi_qtyk;
                                bdiskon = Utils.konversiDiskon(bdiskon, (1 * 1) / konversi_qtyk);
                            }
                        }

                        if (txtHargaSatuan.hasFocus()) {
                            String hasil = Utils.formatCurHargaSatuan(hargafixsatuan);
                            txtHargaSatuan.setText(Utils.stringCurToStringNumber(hasil));
                            txtHargaSatuan.setSelection(txtHargaSatuan.getText().length());
                        } else {
                            txtHargaSatuan.setText(Utils.formatCurHargaSatuan(hargafixsatuan));
                        }

                        //Rapikan diskonnya, ini setelah dihitung ulang diskon sesuai konversi satuan di atas
                        bdiskon = bdiskon.replace("%", "").trim();
                        // The % sign is removed before normalising, as in the discount box's blur
                        // handler.
                        txtDiskon.setText(Utils.rapikanDiskon(bdiskon));

                        retValue = false;
                    }
                    cursorGrosir.close();
                }
                cursor.close();
                dbHelper.close();

                bPassedEventHarga = false;
                bPassedEventDiskon = false;

                Log.e("SetHargaGrosir", "bKenaHargaGrosir=" + bKenaHargaGrosir);
            }
        }
        // Still false when bREADY is off, the catalog row is missing, or no tier matched.
        return retValue;
    }

    /**
     * Shows the catalog note stored in the _mp_ JSON. Then, when the variant feature is on and
     * tbbarangvarian has rows for the item and unit, it shows the variant field and locks manual
     * quantity entry, plus/minus, the wholesale label and the unit button, so quantity can only
     * come from the variant screen.
     */
    private void TampilInputVarian(String namabarang, String satuanfix) {
        DBHelper dbHelper = new DBHelper(this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        //cek catatan
        String sql = "SELECT _mp_ FROM tbbarang" +
            " WHERE " + FIELD_NAMABARANG + "='" + Utils.valid(namabarang) + "'" +
            "   AND " + FIELD_SATUAN + "='" + Utils.valid(satuanfix) + "'";
        Cursor c = db.rawQuery(sql, null);
        if(c != null && c.moveToFirst()) {
            String mp = c.getString(c.getColumnIndexOrThrow("_mp_"));
            String catatan = "";
            // Text in _mp_ that is not valid JSON, or has no "Catatan" key, is ignored and leaves
            // the note label as it was.
            try {
                JSONObject jo = new JSONObject(mp);
                catatan = jo.getString("Catatan");
                lblCatatanDataItem.setText(catatan);
                lblCatatanDataItem.setVisibility(View.VISIBLE);
            }catch (Exception e){}
        }
        c.close();

        // With the variant feature off, the variant controls keep whatever state they had.
        if (!GlobalVars.SETTINGLAIN_FITURVARIAN) return;

        //Tampilkan input varian kalau barang ini punya varian
        sql = "SELECT * FROM tbbarangvarian " +
                "WHERE " + FIELD_NAMABARANG + "='" + Utils.valid(namabarang) + "' " +
                "AND " + FIELD_SATUAN + "='" + Utils.valid(satuanfix) + "'";
        c = db.rawQuery(sql, null);
        if (c != null && c.moveToFirst()) {
            txtVarian.setVisibility(View.VISIBLE);
            imgVarian.setVisibility(View.VISIBLE);

            // Quantity comes only from the variant screen, so direct entry and the unit button are
            // switched off and greyed.
            txtQty.setEnabled(false);
            btnSatuan.setVisibility(View.GONE);

            lblTambahQty.setBackgroundColor(Color.LTGRAY);
            lblKurangQty.setBackgroundColor(Color.LTGRAY);
            lblGrosirQty.setBackgroundColor(Color.LTGRAY);

            lblTambahQty.setEnabled(false);
            lblKurangQty.setEnabled(false);
            lblGrosirQty.setEnabled(false);
        } else {
            txtVarian.setVisibility(View.GONE);
            imgVarian.setVisibility(View.GONE);

            // Items without variants get every quantity control back and the unit button shown.
            txtQty.setEnabled(true);
            btnSatuan.setVisibility(View.VISIBLE);

            lblTambahQty.setBackgroundColor(Color.BLACK);
            lblKurangQty.setBackgroundColor(Color.BLACK);
            lblGrosirQty.setBackgroundColor(Color.BLACK);

            lblTambahQty.setEnabled(true);
            lblKurangQty.setEnabled(true);
            lblGrosirQty.setEnabled(true);
        }
    }

    /**
     * Shows the wholesale and SALE labels only when tbhargagrosir has a row for this item and
     * unit. Both labels open the tier popup.
     */
    private void TampilTombolGrosir(String namabarang, String satuanfix) {
        DBHelper dbHelper = new DBHelper(this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        //Tampilkan tombol grosir kalau barang ini punya harga grosir
        String sql = "SELECT * FROM tbhargagrosir" +
            " WHERE " + FIELD_NAMABARANG + "='" + Utils.valid(namabarang) + "'" +
            "   AND " + FIELD_SATUAN + "='" + Utils.valid(satuanfix) + "'";

        Log.e("InputItem", sql);
        Cursor cursor = db.rawQuery(sql, null);
        if (cursor != null && cursor.moveToFirst()) {
            lblGrosirQty.setVisibility(View.VISIBLE);
            lblSALE.setVisibility(View.VISIBLE);
        } else {
            lblGrosirQty.setVisibility(View.GONE);
            lblSALE.setVisibility(View.GONE);
        }
        cursor.close();
    }

    /**
     * Lists the tiers that match the current conversion. Tapping one sets the quantity to that
     * tier's minimum and applies the tier. Taps are ignored while variants control the quantity,
     * and the greyed title shows that state.
     */
    private void tampilPopupHargaGrosir() {
        final Dialog dialog;

        dialog = new Dialog(InputItem.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.popup_pilihhargagrosir);
        int width = (int) (getResources().getDisplayMetrics().widthPixels * 0.9);
        dialog.getWindow().setLayout(width, ConstraintLayout.LayoutParams.WRAP_CONTENT);
        lblGrosirQty.requestFocus();

        TextView lblJudul = (TextView) dialog.findViewById(R.id.lblJudul);
        lvHargaGrosir = (ListView) dialog.findViewById(R.id.lvHargaGrosir);
        Log.e("InputItem", "tampilPopupHargaGrosir 1");
        // The rows are loaded before the list click handler is attached, and the handler reads
        // arrListHargaGrosir by position.
        dialogHargaGrosirBacaData(InputItem.this, dialog);
        Log.e("InputItem", "tampilPopupHargaGrosir 2");
        if (txtVarian.getVisibility() != View.VISIBLE) {
            lblJudul.setBackgroundColor(Color.BLACK);
        } else {
            lblJudul.setBackgroundColor(Color.LTGRAY);
        }

        lvHargaGrosir.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                if (txtVarian.getVisibility() != View.VISIBLE) {
                    HashMap<String, String> h = arrListHargaGrosir.get(i);
                    // Setting QtyMin puts the quantity inside that tier, so SetHargaGrosir should
                    // apply it, and the total follows.
                    txtQty.setText(h.get(FIELD_QTYMIN));
                    SetHargaGrosir();
                    KalkulasiJumlahHarga(false);
                    dialog.dismiss();
                }
            }
        });

        dialog.show();
    }

    /**
     * Reads the tiers for the catalog item and unit, ordered by KonversiSatuan then QtyMin. Only
     * tiers whose KonversiSatuan equals konversi_string are kept, each labelled with the unit it
     * applies to and its conversion in brackets.
     */
    private void dialogHargaGrosirBacaData(Activity a, Dialog d) {
        int width = (int) (a.getResources().getDisplayMetrics().widthPixels * 0.9);
        d.getWindow().setLayout(width, ConstraintLayout.LayoutParams.WRAP_CONTENT);

        arrListHargaGrosir.clear();

        // The unit label starts as the unit of the line. A tier with a conversion replaces it with
        // one side of that conversion.
        String bisanya_SatuanPilih = input_satuan;

        //cari di tbhargagrosir berdasar namabarang dan satuank
        DBHelper dbHelper = new DBHelper(a, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
        SQLiteDatabase dbw = dbHelper.getWritableDatabase();
        String sqlc = "SELECT * FROM tbhargagrosir" +
                " WHERE " + FIELD_NAMABARANG + "='" + Utils.valid(input_namabarang) + "'" +
                " AND " + FIELD_SATUAN + "='" + Utils.valid(input_satuank) + "'" +
                " ORDER BY " + FIELD_KONVERSISATUAN + ", " + FIELD_QTYMIN;
        Log.e("InputItem", sqlc + ": " + input_satuan);
        Cursor cp = dbw.rawQuery(sqlc, null);
        if (cp != null && cp.moveToFirst()) {
            do {
                String konversisatuan = cp.getString(cp.getColumnIndexOrThrow(FIELD_KONVERSISATUAN));
                String bisanya_SatuanPilih_UlangRebutDulu;
                if (konversisatuan.contains(" = ")) {
                    String[] s;
                    s = konversisatuan.split(" ");
                    // The label takes the first unit, or the second when the first equals
                    // input_satuan. For example, "box = 12 pcs" labels box when the line is in
                    // pcs, and pcs when the line is in box.
                    bisanya_SatuanPilih = s[0];
                    if (input_satuan.equals(bisanya_SatuanPilih))
                        bisanya_SatuanPilih = s[3];

                    bisanya_SatuanPilih_UlangRebutDulu = "(" + konversisatuan + ")";
                } else {
                    bisanya_SatuanPilih_UlangRebutDulu = "";
                }

                // Only tiers for the conversion in effect are listed; with no conversion, that
                // means tiers whose KonversiSatuan is empty.
                if (konversisatuan.equals(konversi_string)) {
                    double d1 = cp.getDouble(cp.getColumnIndexOrThrow(FIELD_QTYMIN));
                    double d2 = cp.getDouble(cp.getColumnIndexOrThrow(FIELD_QTYMAX));
                    double d3 = cp.getDouble(cp.getColumnIndexOrThrow(FIELD_HARGASATUAN));

                    HashMap<String, String> h = new HashMap<>();
                    h.put(FIELD_SATUANPILIH, bisanya_SatuanPilih);
                    h.put(FIELD_KONVERSISATUAN, bisanya_SatuanPilih_UlangRebutDulu);
                    h.put(FIELD_QTYMIN, Utils.formatQty(d1));
                    h.put(FIELD_QTYMAX, Utils.formatQty(d2));
                    h.put(FIELD_HARGASATUAN, Utils.formatCurHargaSatuan(d3));
                    arrListHargaGrosir.add(h);
                }
            } while (cp.moveToNext());

            Log.e("InputItem", "Pilih Grosir: END");
        }
        cp.close();
        dbw.close();

        SimpleAdapter adapter = new SimpleAdapter(a, arrListHargaGrosir, R.layout.listview_pilihhargagrosir,
                new String[]{FIELD_KONVERSISATUAN, FIELD_SATUANPILIH, FIELD_QTYMIN, FIELD_QTYMAX, FIELD_HARGASATUAN},
                new int[]{R.id.lblKonversiSatuan, R.id.lblSatuanPilih, R.id.lblQtyMin, R.id.lblQtyMax, R.id.lblHargaSatuan});
        lvHargaGrosir.setAdapter(adapter);
        // Sizes the list to its rows, as in the conversion popup.
        Utils.setListViewHeightBasedOnChildren(lvHargaGrosir);
    }
}

/*
 * Runs the screen that creates or edits one note stored as a tbbeli header row plus tbbeliitem
 * rows, keyed by _no, where "-1" means the header row has not been inserted yet. Item entry goes
 * to InputItem and extra charges go to Tambahan through startActivityForResult; their results
 * reload arrList from the database and refresh the totals panel through BacaData and BacaTotal.
 * The OK menu inserts or updates the header and moves tbbarang stock when the date or the stock
 * branch changed, and the delete mode removes selected items and their stock on a background task.
 * The same note is also rendered as a paginated PDF by drawPageA4, whose progress lives in shared
 * fields such as noBaris and tahapCetakFooter, and as plain text sent to a Bluetooth printer by
 * printText.
 */
package com.dorvaza.enota;

import android.view.MenuItem;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatAutoCompleteTextView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.dorvaza.enota.bluetooth.BluetoothHandler;
import com.dorvaza.enota.mod.Permission;
import com.dorvaza.enota.mod.PopupBayar;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputLayout;
import com.zj.btsdk.BluetoothService;
import java.util.ArrayList;
import java.util.HashMap;
import pub.devrel.easypermissions.EasyPermissions;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.Toast;
import butterknife.ButterKnife;
import com.dorvaza.enota.mod.GlobalVars;
import com.dorvaza.enota.mod.Utils;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import android.bluetooth.BluetoothDevice;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.util.Log;
import android.view.Menu;
import com.dorvaza.enota.mod.DBHelper;
import android.database.Cursor;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.net.Uri;
import android.print.PrintAttributes;
import android.print.PrintManager;
import androidx.core.content.FileProvider;
import com.dorvaza.enota.mod.FilterAdapter;
import com.dorvaza.enota.notification.NotificationConfig;
import java.io.File;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
import android.Manifest;
import com.dorvaza.enota.bluetooth.DeviceActivity;
import java.io.FileOutputStream;
import java.io.IOException;
import pub.devrel.easypermissions.AfterPermissionGranted;
import com.dorvaza.enota.bluetooth.PrinterCommands;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.pdf.PrintedPdfDocument;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import androidx.annotation.NonNull;
import com.zj.btsdk.PrintPic;
import java.util.List;
import java.util.ListIterator;
import android.app.ProgressDialog;
import com.dorvaza.enota.mod.CoroutinesAsyncTask;

/**
 * The activity registers itself as the EasyPermissions callback target and as the
 * BluetoothHandler.HandlerInterface, so the onDevice* methods below are invoked by the handler
 * that setupBluetooth passes to BluetoothService.
 */
public class InputBeli extends AppCompatActivity implements EasyPermissions.PermissionCallbacks, BluetoothHandler.HandlerInterface {

    public static final int RC_BLUETOOTH = 0;
    /**
     * Request code for DeviceActivity; onActivityResult reads "device_address" from its result and
     * connects to that printer.
     */
    public static final int RC_CONNECT_DEVICE = 1;
    /**
     * Request code for the system Bluetooth enable prompt started by requestBluetooth;
     * onActivityResult only logs the outcome.
     */
    public static final int RC_ENABLE_BLUETOOTH = 2;
    /**
     * Row of dashes whose length equals GlobalVars.SETTING_JUMLAHKARAKTER_PERBARIS; printText
     * rebuilds it on every print and its length drives every receipt column width, e.g. a setting
     * of 32 gives 32 dashes.
     */
    static String sep = "";

    // daftar permission yang dibutuhkan
    ArrayList<Permission> arrPermission = new ArrayList<Permission>();

    /**
     * Document name for the system print job, built in the MyPrintPDFAdapter constructor from the
     * title, supplier name, date and _no; it stays empty if the header row is not found.
     */
    String namafilePDF = "";

    // ukuran halaman pdf (point)
    int pageWidth = 576;
    /**
     * Page height in points; with marginTop and marginBottom of 26 each, the usable height used by
     * the page estimates is 792 - 52 = 740.
     */
    int pageHeight = 792;

    /**
     * Page count estimated before drawing, by createPdfA4 for the shared file and by onLayout for
     * the print job; drawPageA4 is called once per estimated page.
     */
    int totalPages = 0;
    int totalBaris = 0; // jumlah item
    /**
     * Running count of items already drawn on the PDF; drawPageA4 uses it both as the printed row
     * number and as the offset of the LIMIT clause, so each page continues where the previous one
     * stopped.
     */
    int noBaris = 0;
    int noItemStruk = 0;
    /**
     * Item offset at which each PDF page starts; index 0 holds 0 and drawPageA4 appends noBaris
     * whenever items overflow a page, which lets onWrite restore noBaris before drawing page i.
     */
    ArrayList<Integer> noItemBeginPage = new ArrayList<Integer>(); // no item yang menjadi awal setiap halaman
    /**
     * totqty, totjenis and totalHargaSatuan accumulate while items are drawn and must be reset
     * before a new render, as createPdfA4 and onWrite do.
     */
    double totqty = 0;
    int totjenis = 0;
    /**
     * Sum of the unit prices of the drawn items; it is only tested against zero, to decide whether
     * the single common unit is appended after the total quantity.
     */
    double totalHargaSatuan = 0;

    /**
     * Baseline of the first text line on every page; continuation of the footer on a new page also
     * restarts from this value.
     */
    int yStart = 38;
    int marginTop = 26;
    int marginBottom = 26;
    int marginLeft = 0;
    int marginRight = 0;
    /**
     * Vertical step between table rows; sub-lines for discount, variant and item note advance by
     * rowHeight - 10, i.e. 10 points.
     */
    int rowHeight = 20;
    int largeSize = 14; // font besar
    int mediumSize = 12; // font sedang
    int normalSize = 10; // font normal
    int smallSize = 9; // font kecil
    int tebalgaris = 1;

    /**
     * Fixed header and footer heights used only by the page-count estimates; pageFooterHeightA4 is
     * set to 165, or 205 in demo mode, in onCreate.
     */
    int pageHeaderHeightA4 = 120;
    int pageFooterHeightA4 = 0;
    /**
     * Kept for receipt width but not read by the methods in this class.
     */
    int maxWidthStruk = 400; // lebar kertas printer thermal

    /**
     * Gate for drawPageA4: it draws only while this is true; createPdfA4 and onLayout set it true,
     * and it turns false once the whole footer has been drawn, so any further estimated page is
     * produced empty.
     */
    boolean bMULAICETAK = false;
    /**
     * Set when an item row would cross the bottom margin; the page then stops drawing items and
     * records noBaris as the next page's start.
     */
    boolean bOverHeightItem = false;
    /**
     * Set when a footer step does not fit; drawPageA4 returns early, keeping tahapCetakFooter, and
     * the next page resumes that step at yStart.
     */
    boolean bOverHeightFooterOnly = false;
    /**
     * Once true the table header is no longer drawn, so pages that only carry the rest of the
     * footer start directly with footer rows.
     */
    boolean bMulaiCetakFooter = false; // penanda apakah sudah mulai cetak footer
    /**
     * Index of the next footer step (0 to 14) in drawPageA4; it persists across pages only through
     * the early returns, because the normal end of drawPageA4 resets it to 0.
     */
    int tahapCetakFooter = 0; // 0: belum mulai
    int tahapCetakItemStruk = 0; // 0: belum mulai
    boolean bCetakDemo = false; // untuk test print/cetak nota
    /**
     * Decided in both renderers: true only when both total-price and total-discount labels are
     * visible and the summed item discount is above zero.
     */
    boolean bCetakTotalJumlahDisc = false; // true bila diskon per item > 0
    /**
     * Footer text after Utils.formatCatatanKaki; drawPageA4 fills it with the note's date and
     * time, printText with empty strings.
     */
    String catatankaki = "";
    int pdfStrukTinggiAlamatToko = 0;
    int pdfStrukTinggiAlamatPelanggan = 0;
    int pdfStrukTinggiCatatan = 0; // catatan di nota
    int pdfStrukTinggiCatatanKaki = 0;
    double total = 0;
    double bayar = 0;
    double sisa = 0;
    double kembali = 0;
    String catatan = "";
    /**
     * Value of the Cetak column; any non-zero count makes adding, editing or deleting items ask
     * for a password first.
     */
    int jumlah_cetak = 0;
    double totaljumlahharga = 0;
    double totaljumlahdisc = 0; // total diskon per item
    /**
     * The tambah_ fields are loaded by BacaTambahan; drawPageA4 clears each boolean as its row is
     * drawn, so BacaTambahan must run before every render, as createPdfA4, onLayout and printText
     * do.
     */
    boolean tambah_bSubTotal = false;
    double tambah_SubTotal = 0;
    boolean tambah_bDiskon = false;
    String tambah_Diskon = "";
    double tambah_DiskonRp = 0;
    boolean tambah_bPajak = false;
    boolean tambah_bInclusive = false;
    double tambah_PajakPersen = 0;
    double tambah_PajakRp = 0;
    boolean tambah_bPajak2 = false;
    double tambah_Pajak2Persen = 0;
    double tambah_Pajak2Rp = 0;
    boolean tambah_bOngkir = false;
    double tambah_Ongkir = 0;
    boolean tambah_bLainLain = false;
    String tambah_LabelLainLain = "";
    double tambah_LainLain = 0;
    /**
     * Print labels loaded by BacaLabel; a value of "---" or a single space is treated by both
     * renderers as a hidden row.
     */
    String LabelNoNota = "";
    String LabelTanggal = "";
    String LabelKepadaYth = "";
    String LabelNO = "";
    String LabelBANYAKNYA = "";
    String LabelNAMABARANG = "";
    String LabelHARGA = "";
    String Labeldisc = "";
    String LabelJUMLAH = "";
    String LabelTotalJumlahHarga = "";
    String LabelTotalJumlahDisc = "";
    String LabelTotalQty = "";
    String LabelSUBTOTAL = "";
    String LabelDISKON = "";
    String LabelPAJAK = "";
    String LabelINCLUSIVE = "";
    String LabelPAJAK2 = "";
    String LabelONGKIR = "";
    String LabelTOTAL = "";
    String LabelBAYAR = "";
    String LabelSISA = "";
    String LabelKEMBALI = "";
    String LabelHormatKami = "";
    String LabelTandaTerima = "";
    String LabelCatatan = "";

    ConstraintLayout layoutBeli;
    ScrollView scrollView;

    /**
     * Extra row counts from BacaTambahan feeding the page estimate: htambahtotal counts enabled
     * extra charges plus one for the subtotal, htambahvarian counts items that have variants.
     */
    int htambahtotal = 0, htambahvarian = 0;

    // header list
    TextView lblLabelJudul, lblLabelEmpty;
    TextView lblLabelItem, lblLabelSubTotal, lblSubTotal;
    TextView lblLabelDiskon, lblDiskonRp;
    TextView lblLabelPajak, lblPajakRp, lblLabelPajak2, lblPajak2Rp;
    TextView lblLabelLainLain, lblLainLain;
    TextView lblLabelOngkir, lblOngkir, lblLabelTotal, lblTotal;
    TextView txtTanggal;
    AppCompatAutoCompleteTextView txtPemasok;
    ListView lstItem;

    // footer1
    TextView lblLabelBayar, lblBayar;
    TextView lblLabelSisa, lblSisa;
    TextView lblStatus;
    TextInputLayout lblCatatan;
    TextView txtCatatan;

    Spinner cmbTambahStokKodeCabang;
    TextView lblTambahStokKodeCabang;
    /**
     * Branch codes shown in the stock-branch spinner, split from MainActivity.strKodeCabang on
     * "<sep>".
     */
    String[] arrKodeCabang;

    // tombol
    TextView btnHargaSembunyi;
    TextView btnHargaTampil;
    ImageView imgHargaSembunyi;
    ImageView imgHargaTampil;
    FloatingActionButton fabTambah;

    // footer2 tambahkan total
    Button btnTambahTotal;

    /**
     * Request code for the Tambahan screen that edits discount, taxes, shipping and other charges.
     */
    int TAMBAHTOTAL = 999;
    String FIELD_NAMATOKO = "NamaToko";
    String FIELD_ALAMATTOKO = "Alamat";
    String FIELD_TELEPONTOKO = "Telepon";
    String FIELD_CATATANKAKI = "CatatanKaki";
    String FIELD_NAMA = "Nama";
    String FIELD_NO = "_no";
    String FIELD_TANGGAL = "Tanggal";
    String FIELD_WAKTU = "Waktu";
    /**
     * Same column name as FIELD_NAMA; both read the supplier name from tbbeli.Nama.
     */
    String FIELD_PEMASOK = "Nama";
    String FIELD_SUBTOTAL = "SubTotal";
    String FIELD_bDISKON = "bDiskon";
    String FIELD_DISKONRP = "DiskonRp";
    String FIELD_bPAJAK = "bPajak";
    String FIELD_bINCLUSIVE = "bInclusive";
    String FIELD_PAJAKPERSEN = "PajakPersen";
    String FIELD_PAJAKRP = "PajakRp";
    String FIELD_bPAJAK2 = "bPajak2";
    String FIELD_PAJAK2PERSEN = "Pajak2Persen";
    String FIELD_PAJAK2RP = "Pajak2Rp";
    String FIELD_bONGKIR = "bOngkir";
    String FIELD_ONGKIR = "Ongkir";
    String FIELD_bLAINLAIN = "bLainLain";
    String FIELD_LABELLAINLAIN = "LabelLainLain";
    String FIELD_LAINLAIN = "LainLain";
    String FIELD_TOTAL = "Total";
    String FIELD_BAYAR = "Bayar";
    String FIELD_SISA = "Sisa";
    String FIELD_CATATAN = "Catatan";
    String FIELD_CETAK = "Cetak";
    String FIELD_URUTANITEM = "UrutanItem";
    String FIELD_NAMABARANG = "NamaBarang";
    String FIELD_BARCODE = "Barcode";
    String FIELD_QTY = "Qty";
    String FIELD_SATUAN = "Satuan";
    String FIELD_LABELHARGASATUANDISKON = "LabelHargaSatuanDiskon";
    String FIELD_LABELAT = "LabelAt";
    String FIELD_HARGASATUAN = "HargaSatuan";
    String FIELD_DISKON = "Diskon";
    String FIELD_JUMLAHHARGA = "JumlahHarga";
    String FIELD_CATATANITEM = "CatatanItem";
    String FIELD_VARIAN = "Varian";
    String FIELD_FLAGHAPUS = "FlagHapus";
    String FIELD_QTYK = "QtyK";
    String FIELD_SATUANK = "SatuanK";
    String FIELD_TAMBAHSTOKKODECABANG = "TambahStokKodeCabang";

    /**
     * Branch stored in the note's TambahStokKodeCabang column; the item screens and the delete
     * task select it in the spinner before working, and UpdateHeader refreshes it after saving.
     */
    String _KODECABANG_ = "";
    /**
     * Key of the note; "-1" until BuatHeader inserts the header row and replaces it with the new
     * rowid as a string.
     */
    String _no = "";
    /**
     * When non-empty and MainActivity.getPemilikUsaha is not "1", edits on this screen are refused
     * with a toast.
     */
    String _username = "";
    String _kodecabang = "";
    String input_tanggal = "";
    String input_pemasok = "";
    /**
     * Built as "" + intent.getAction(), so a missing action becomes the text "null" instead of a
     * null reference.
     */
    String action = ""; // ACTION_TAMBAHITEM atau ACTION_UBAHITEM;
    double input_SubTotal = 0;
    boolean input_bDiskon = false;
    String input_Diskon = "";
    double input_DiskonRp = 0;
    boolean input_bPajak = false;
    boolean input_bInclusive = false;
    double input_PajakPersen = 0;
    double input_PajakRp = 0;
    boolean input_bPajak2 = false;
    double input_Pajak2Persen = 0;
    double input_Pajak2Rp = 0;
    boolean input_bOngkir = false;
    double input_Ongkir = 0;
    boolean input_bLainLain = false;
    String input_LabelLainLain = "";
    double input_LainLain = 0;
    double input_total = 0;
    double input_bayar = 0;
    double input_sisa = 0;
    double input_kembali = 0;
    double tambahbayar = 0;
    String input_catatan = "";
    String input_tambahstokkodecabang = "";
    /**
     * The prev_ fields snapshot the header as last read by BacaData; the OK menu compares them
     * with the form to decide whether anything must be written.
     */
    String prev_tanggal = "";
    String prev_tanggalYmd = "";
    String prev_pemasok = "";
    String prev_catatan = "";
    String prev_tambahstokkodecabang = "";
    /**
     * Spinner value chosen by the user; compared with prev_tambahstokkodecabang on OK to decide
     * whether stock moves between branches.
     */
    String new_tambahstokkodecabang = "";

    /**
     * After BacaData this holds the UrutanItem of the last row read, the highest one because rows
     * are ordered ascending; goTambahItem passes it to InputItem.
     */
    int urutanitem = 0;
    String input_namabarang = "";
    double input_qty = 0;
    String input_satuan = "";
    double input_hargasatuan = 0;
    String input_diskon = "";
    double input_jumlahharga = 0;
    String input_catatanitem = "";
    double input_qtyk = 0;
    String input_satuank = "";

    /**
     * Index in arrList and UrutanItem of the row being edited, set by goUbahItem and used when the
     * edit result comes back.
     */
    int ubah_idxlstitem = -1;
    int ubah_urutanitem = -1;

    protected static final String ACTION_TAMBAHITEM = "Tambah Item";
    protected static final String ACTION_UBAHITEM = "Ubah Item";
    int TAMBAHITEM = 1001;
    int UBAHITEM = 1002;

    // untuk tampilkan array ke bentuk list
    ArrayList<HashMap<String, String>> arrList = new ArrayList<HashMap<String, String>>();
    InputBeliAdapter adapter;
    /**
     * Set when an item screen is launched so onResume reloads the note once on return.
     */
    boolean bInputItem = false;
    ActionBar actionBar;
    /**
     * True while the list is in multi-select delete mode; the adapter shows the check icons only
     * in this mode.
     */
    boolean bModeHapus = false;

    /**
     * Number of rows flagged for deletion; it also sets the progress dialog maximum of the delete
     * task.
     */
    int jumPilih = 0;
    boolean bPilihSemua = false;

    /**
     * Once the user confirms editing a printed note, later edits in this session skip the
     * confirmation dialog.
     */
    boolean bKonfirmasiSudahCetak = false;

    /**
     * Screen labels read by SetLabel from tbsetting, with resource strings as fallback, and used
     * by BacaTotal to compose the totals panel.
     */
    String labelDISKON = "";
    String labelPAJAK = "";
    String labelINCLUSIVE = "";
    String labelPAJAK2 = "";
    String labelSISA = "";
    String labelKEMBALI = "";

    MenuItem mnuCheckAll;
    MenuItem mnuOK;
    MenuItem mnuHapus;
    MenuItem mnuPrintA4;
    MenuItem mnuShareA4;
    MenuItem mnuBayar;
    MenuItem mnuPrintStruk;
    MenuItem mnuAturPrinter;

    PopupBayar popupBayar;

    /**
     * Marks that items or totals changed in this session, so OK writes the header even if the form
     * fields still equal their snapshots.
     */
    boolean bAdaUbahBeli = false;

    boolean isLoading = false;
    int halaman = 0;

    // printer bluetooth
    private BluetoothService mService = null;
    /**
     * True between onDeviceConnected and a lost or failed connection; printText prints only when
     * it is set and otherwise starts connecting.
     */
    private boolean isPrinterReady = false;
    private String macAddressPrinterDipilih = "";
    /**
     * Saved printer address; empty means the next successful connection stores the chosen address
     * into the "PrinterBluetooth" setting.
     */
    private String macAddressPrinterTersimpan = "";
    /**
     * Reconnect attempts after a failure; reset on each successful connection.
     */
    int cobalagi = 0;

    /**
     * Arguments for setHargaTampilSembunyi: 1 shows prices, -1 hides them.
     */
    int HARGA_TAMPIL = 1;
    int HARGA_SEMBUNYI = -1;
    /**
     * When true, prices and totals are hidden on screen, in the PDF and on the receipt, and
     * BacaTotal returns at once.
     */
    boolean bSembunyiHargaBeli = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Loads separator and general settings into globals before any value is formatted by the
        // code below.
        Utils.pemisahCurrency();
        Utils.BacaSettingUmum(this);

        //Binding XML resource
        ButterKnife.bind(this);

        //----------------- Aktifkan BACK button -------------------------------------
        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowCustomEnabled(true);
        // The clear icon is replaced right away by null, which restores the default up indicator;
        // tampilModeHapus sets the clear icon only while delete mode is on.
        actionBar.setHomeAsUpIndicator(R.drawable.ic_clear_white_24dp);
        actionBar.setHomeAsUpIndicator(null);

        setContentView(R.layout.activity_inputbeli);

        scrollView = (ScrollView) findViewById(R.id.scrollView);
        lblStatus = (TextView) findViewById(R.id.lblStatus);
        layoutBeli = (ConstraintLayout) findViewById(R.id.layoutBeli);
        txtTanggal = (TextView) findViewById(R.id.txtTanggal);
        txtPemasok = (AppCompatAutoCompleteTextView) findViewById(R.id.txtPemasok);
        lblLabelJudul = (TextView) findViewById(R.id.lblLabelJudul);
        lblLabelItem = (TextView) findViewById(R.id.lblLabelItem);
        lstItem = (ListView) findViewById(R.id.lstItem);
        fabTambah = (FloatingActionButton) findViewById(R.id.fabTambah);
        lblLabelEmpty = (TextView) findViewById(R.id.lblLabelEmpty);
        lblCatatan = (TextInputLayout) findViewById(R.id.lblCatatan);
        txtCatatan = (TextView) findViewById(R.id.txtCatatan);
        lblLabelSubTotal = (TextView) findViewById(R.id.lblLabelSubTotal);
        lblSubTotal = (TextView) findViewById(R.id.lblSubTotal);
        lblLabelDiskon = (TextView) findViewById(R.id.lblLabelDiskon);
        lblDiskonRp = (TextView) findViewById(R.id.lblDiskonRp);
        lblLabelPajak = (TextView) findViewById(R.id.lblLabelPajak);
        lblPajakRp = (TextView) findViewById(R.id.lblPajakRp);
        lblLabelPajak2 = (TextView) findViewById(R.id.lblLabelPajak2);
        lblPajak2Rp = (TextView) findViewById(R.id.lblPajak2Rp);
        lblLabelOngkir = (TextView) findViewById(R.id.lblLabelOngkir);
        lblOngkir = (TextView) findViewById(R.id.lblOngkir);
        lblLabelLainLain = (TextView) findViewById(R.id.lblLabelLainLain);
        lblLainLain = (TextView) findViewById(R.id.lblLainLain);
        lblLabelTotal = (TextView) findViewById(R.id.lblLabelTotal);
        lblLabelBayar = (TextView) findViewById(R.id.lblLabelBayar);
        lblTotal = (TextView) findViewById(R.id.lblTotal);
        lblBayar = (TextView) findViewById(R.id.lblBayar);
        lblSisa = (TextView) findViewById(R.id.lblSisa);
        lblLabelSisa = (TextView) findViewById(R.id.lblLabelSisa);
        btnTambahTotal = (Button) findViewById(R.id.btnTambahTotal);
        lblTambahStokKodeCabang = (TextView) findViewById(R.id.lblTambahStokKodeCabang);
        cmbTambahStokKodeCabang = (Spinner) findViewById(R.id.cmbTambahStokKodeCabang);
        btnHargaSembunyi = (TextView) findViewById(R.id.btnHargaSembunyi);
        imgHargaSembunyi = (ImageView) findViewById(R.id.imgHargaSembunyi);
        btnHargaTampil = (TextView) findViewById(R.id.btnHargaTampil);
        imgHargaTampil = (ImageView) findViewById(R.id.imgHargaTampil);

        // The adapter is still null here, so the notifyDataSetChanged inside
        // setHargaTampilSembunyi throws and is swallowed by its try/catch; _no is still empty at
        // this point and the totals are refreshed again through BacaData below.
        bSembunyiHargaBeli = Utils.bacaPreferences(InputBeli.this, GlobalVars.PREF_SEMBUNYIHARGABELI);
        if (bSembunyiHargaBeli) {
            setHargaTampilSembunyi(HARGA_SEMBUNYI);
        } else {
            setHargaTampilSembunyi(HARGA_TAMPIL);
        }

        // Tapping the "hidden" indicator or its icon shows prices, tapping the "shown" indicator
        // or its icon hides them; each call also stores the choice in preferences.
        btnHargaSembunyi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setHargaTampilSembunyi(HARGA_TAMPIL);
            }
        });
        imgHargaSembunyi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setHargaTampilSembunyi(HARGA_TAMPIL);
            }
        });
        btnHargaTampil.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setHargaTampilSembunyi(HARGA_SEMBUNYI);
            }
        });
        imgHargaTampil.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setHargaTampilSembunyi(HARGA_SEMBUNYI);
            }
        });

        GlobalVars.PREF_MARGINCATATANITEM_SEJAJARNAMABARANG = Utils.bacaPreferences(this, GlobalVars.PREF_TAG_MARGINCATATANITEM_SEJAJARNAMABARANG);


        PopulateAutoCompletePemasok();

        //--------------- terima parameter
        Intent intent    = getIntent();
        action           = "" + intent.getAction();
        _no              = intent.getStringExtra("_no");
        _username        = intent.getStringExtra("_username");
        _kodecabang      = intent.getStringExtra("_kodecabang");

        // "-1" opens an empty new note; any other value is the key of an existing tbbeli row.
        if(_no.equals("-1")) {
            actionBar.setTitle(getResources().getString(R.string.title_inputbeli));
        } else {
            actionBar.setTitle(getResources().getString(R.string.title_ubahbeli));
        }

        Calendar c = Calendar.getInstance();
        SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd");
        // Defaults the date to today; BacaData later replaces it when the note already exists.
        input_tanggal = dateformat.format(c.getTime());

        txtTanggal.setText(Utils.DBDateToIndoDate(input_tanggal));

        bAdaUbahBeli = false;
        prev_tanggal = "";
        prev_tanggalYmd = "";
        prev_pemasok = "";
        prev_catatan = "";
        prev_tambahstokkodecabang = "";
        new_tambahstokkodecabang = "";

        String strKodeCabang = MainActivity.strKodeCabang;

        // Example: "A<sep>B" splits into ["A","B"]; when the device has no branch code the list is
        // rebuilt from "<sep>A<sep>B", giving ["","A","B"] so an empty choice comes first.
        arrKodeCabang = strKodeCabang.split("<sep>");
        if (arrKodeCabang.length >= 1) {
            // tanpa kode cabang di setting, sisipkan pilihan kosong di awal
            if(GlobalVars.SETTING_KODECABANG.isEmpty()) {
                String strKodeCabang2 = "<sep>" + strKodeCabang;
                arrKodeCabang = strKodeCabang2.split("<sep>");
            }
        }
        else {
            // Reached when split yields no element, for instance when the source holds only
            // separators; the spinner then offers a single empty choice.
            arrKodeCabang = new String[1];
            arrKodeCabang[0] = "";
        }

        ArrayAdapter adapter = new ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, arrKodeCabang);
        cmbTambahStokKodeCabang.setAdapter(adapter);
        cmbTambahStokKodeCabang.setSelection(0);
        // Preselects the device's own branch when it is in the list; otherwise the first entry
        // stays selected.
        for(int i=0; i<arrKodeCabang.length; i++) {
            if (arrKodeCabang[i].equals(GlobalVars.SETTING_KODECABANG)) {
                cmbTambahStokKodeCabang.setSelection(i);
                break;
            }
        }

        // The branch chooser is shown only to the owner and only when there is more than one
        // choice; BacaData may show it again for a note whose branch is not in the list.
        if (arrKodeCabang.length <= 1 || !MainActivity.getPemilikUsaha.equals("1")) {
            lblTambahStokKodeCabang.setVisibility(View.GONE);
            cmbTambahStokKodeCabang.setVisibility(View.GONE);
        }

        // SetLabel must run before BacaData, because BacaData calls BacaTotal, which composes its
        // rows from the labels SetLabel loads.
        SetLabel();
        BacaData();

        txtTanggal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The picker starts from the date currently shown, parsed with the Utils.indo
                // helpers; DatePicker months are zero-based, hence the - 1 here and the + 1 with
                // zero padding in onDateSet.
                final String strTanggal = txtTanggal.getText().toString();

                //DATEPICKER -------------------------------------------------------------------
                new DatePickerDialog(InputBeli.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        txtTanggal.setText(Utils.DBDateToIndoDate(year + "-" + String.format("%02d", (monthOfYear + 1)) + "-" + String.format("%02d", dayOfMonth)));
                    }
                },
                        Utils.indoYY(strTanggal),    // Initial year selection
                        Utils.indoMM(strTanggal)-1,    // Initial month selection
                        Utils.indoDD(strTanggal)       // Initial day selection
                ).show();
                //DATEPICKER -------------------------------------------------------------------
            }
        });
        // The date field opens a picker, so focusing it hides the soft keyboard instead of typing.
        txtTanggal.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b) {
                    Utils.hideSoftKeyboard(InputBeli.this);
                }
            }
        });

        //EditText pemasok dengan autocomplete dari list pemasok
        txtPemasok.addTextChangedListener(new TextWatcher() {
            @Override public void afterTextChanged(Editable s) {
            }
            @Override public void onTextChanged(CharSequence s, int start,int before, int count) {
            }
            @Override public void beforeTextChanged(CharSequence s, int start,int count, int after) {
            }
        });

        //EditText pemasok dengan autocomplete dari list pemasok
        txtPemasok.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Each suggestion is a map built by PopulateAutoCompletePemasok; its "Pemasok"
                // value replaces the text and the cursor moves to the end before the keyboard is
                // hidden.
                HashMap<String, String> hashmap =(HashMap<String, String>) parent.getItemAtPosition(position);
                txtPemasok.setText(hashmap.get("Pemasok"));
                txtPemasok.setSelection(txtPemasok.getText().length());

                View view1 = getCurrentFocus();
                if (view1 != null) {
                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view1.getWindowToken(), 0);
                }
            }
        });

        fabTambah.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                // Branch users who are not the owner cannot add items.
                if(!_username.isEmpty() && !MainActivity.getPemilikUsaha.equals("1")) {
                    Toast.makeText(InputBeli.this, getResources().getString(R.string.cabang_tidakbisahapus), Toast.LENGTH_LONG).show();
                } else {
                    // For a printed note the password dialog decides: result 1 proceeds at once,
                    // result 2 proceeds only after a one-time confirmation stored in
                    // bKonfirmasiSudahCetak.
                    if(jumlah_cetak != 0) {
                        //------------- cek password / passcode
                        Utils.TanyaPasswd(InputBeli.this, getResources().getString(R.string.password_popup_hapusbelisudahcetak), new Utils.ListenerPasswd() {
                            @Override
                            public void onReturnValue(int IdxButtonPressed) {
                                if (IdxButtonPressed == 1) {
                                    goTambahItem();

                                } else if (IdxButtonPressed == 2) {
                                    if (bKonfirmasiSudahCetak) {
                                        goTambahItem();
                                    } else {
                                        Utils.Konfirmasi(InputBeli.this, getResources().getString(R.string.konfirmasi_popup_sudahcetak_ubah), new Utils.InterfaceKonfirmasi() {
                                            @Override
                                            public void onclickOK() {
                                                bKonfirmasiSudahCetak = true;
                                                goTambahItem();
                                            }
                                        });
                                    }
                                }
                            }
                        });

                    } else {
                        // For an unprinted note the header is created first when _no is "-1" and
                        // then updated, so InputItem always receives the key of an existing row.
                        BuatHeader();

                        UpdateHeader();

                        goTambahItem();
                    }
                }
            }
        });

        lstItem.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long l) {
                if(!_username.isEmpty() && !MainActivity.getPemilikUsaha.equals("1")) {
                    Toast.makeText(InputBeli.this, getResources().getString(R.string.cabang_tidakbisahapus), Toast.LENGTH_LONG).show();
                } else {
                    // The placeholder row has an empty name, so taps on an empty list are ignored.
                    String nama_barang = ((TextView) view.findViewById(R.id.lblNamaBarang)).getText().toString();

                    if (!nama_barang.isEmpty()) {
                        // In delete mode a tap toggles the row's selection instead of opening it
                        // for editing.
                        if (bModeHapus) {
                            togglePilihHapus(pos);
                        } else {
                            if(jumlah_cetak != 0) {
                                //------------- cek password / passcode
                                Utils.TanyaPasswd(InputBeli.this, getResources().getString(R.string.password_popup_hapusbelisudahcetak), new Utils.ListenerPasswd() {
                                    @Override
                                    public void onReturnValue(int IdxButtonPressed) {
                                        if (IdxButtonPressed == 1) {
                                            goUbahItem(view, pos);

                                        } else if (IdxButtonPressed == 2) {
                                            if (bKonfirmasiSudahCetak) {
                                                goUbahItem(view, pos);
                                            } else {
                                                Utils.Konfirmasi(InputBeli.this, getResources().getString(R.string.konfirmasi_popup_sudahcetak_ubah), new Utils.InterfaceKonfirmasi() {
                                                    @Override
                                                    public void onclickOK() {
                                                        bKonfirmasiSudahCetak = true;
                                                        goUbahItem(view, pos);
                                                    }
                                                });
                                            }
                                        }
                                    }
                                });

                            } else {
                                goUbahItem(view, pos);
                            }
                        }
                    }
                }
            }
        });
        lstItem.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
            {
                if(!_username.isEmpty() && !MainActivity.getPemilikUsaha.equals("1")) {
                    Toast.makeText(InputBeli.this, getResources().getString(R.string.cabang_tidakbisahapus), Toast.LENGTH_LONG).show();
                    return false;
                } else {
                    // A long press on a real row enters delete mode and selects that row;
                    // returning true consumes the press.
                    String nama_barang = ((TextView) view.findViewById(R.id.lblNamaBarang)).getText().toString();
                    if (!nama_barang.isEmpty())
                    {
                        if (!bModeHapus) {
                            bModeHapus = true;
                            tampilModeHapus(true);
                            togglePilihHapus(position);
                        }
                    }
                }
                return true;
            }
        });

        txtCatatan.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
            }
        });

        btnTambahTotal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!_username.isEmpty() && !MainActivity.getPemilikUsaha.equals("1")) {
                    Toast.makeText(InputBeli.this, getResources().getString(R.string.cabang_tidakbisahapus), Toast.LENGTH_LONG).show();
                } else {
                    // Sends the current extra-charge settings to Tambahan; its RESULT_OK reloads
                    // the totals from the database via BacaTotal.
                    Intent intent = new Intent(InputBeli.this, Tambahan.class);
                    intent.putExtra("_no", _no);
                    intent.putExtra("tabel", "tbbeli");
                    intent.putExtra("input_bDiskon", input_bDiskon);
                    intent.putExtra("input_Diskon", input_Diskon);
                    intent.putExtra("input_bPajak", input_bPajak);
                    intent.putExtra("input_bInclusive", input_bInclusive);
                    intent.putExtra("input_PajakPersen", input_PajakPersen);
                    intent.putExtra("input_bPajak2", input_bPajak2);
                    intent.putExtra("input_Pajak2Persen", input_Pajak2Persen);
                    intent.putExtra("input_bOngkir", input_bOngkir);
                    intent.putExtra("input_Ongkir", input_Ongkir);
                    intent.putExtra("input_bLainLain", input_bLainLain);
                    intent.putExtra("input_LabelLainLain", input_LabelLainLain);
                    intent.putExtra("input_LainLain", input_LainLain);
                    startActivityForResult(intent, TAMBAHTOTAL);
                }
            }
        });

        cmbTambahStokKodeCabang.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView parent, View view, int position, long id) {
                try {
                    // Only records the choice; stock is moved for the new branch when OK is
                    // pressed.
                    new_tambahstokkodecabang = cmbTambahStokKodeCabang.getSelectedItem().toString();
                } catch (Exception e) {
                }
            }
            public void onNothingSelected(AdapterView<?> view) {
            }
        });

        // Footer height feeding the page estimate; demo mode adds 40 points for the demo message.
        pageFooterHeightA4 = 165;
        if (Utils.SedangDemo()) pageFooterHeightA4 = 205;


        // Loads the print labels used by drawPageA4, printText and onLayout.
        BacaLabel();

    }

    /**
     * Opens InputItem for a new item of this note, passing the branch the stock belongs to.
     */
    private void goTambahItem()
    {
        bInputItem=true;
        Intent intent = new Intent(this, InputItem.class);
        intent.setAction("Tambah Item");
        intent.putExtra("tipetransaksi","INPUTITEMBELI");
        intent.putExtra("_no", _no);
        intent.putExtra("urutanitem", urutanitem);

        // The placeholder row has empty name and unit, so jumlahitem is 0 for an empty list
        // instead of 1.
        if(arrList.size()==1 && arrList.get(0).get(FIELD_NAMABARANG).isEmpty() && arrList.get(0).get(FIELD_SATUAN).isEmpty()) {
            intent.putExtra("jumlahitem",0);
        } else {
            intent.putExtra("jumlahitem",arrList.size());
        }
        intent.putExtra("prev_namabarang", "");
        intent.putExtra("input_namapelanggan","");

        // Selects the note's stored branch in the spinner before the item screen opens, so the
        // spinner matches the branch the item is booked against.
        for(int i = 0; i< arrKodeCabang.length; i++)
            if(arrKodeCabang[i].equals(_KODECABANG_)) {
                cmbTambahStokKodeCabang.setSelection(i);
                break;
            }
        intent.putExtra("prev_tambahstokkodecabang", _KODECABANG_);
        intent.putExtra("_KODECABANG_", _KODECABANG_);

        this.startActivityForResult(intent, TAMBAHITEM);
    }

    /**
     * Opens InputItem for the tapped row, reading its current values back from the row's
     * TextViews.
     */
    private void goUbahItem(View v, int position)
    {
        bInputItem=true;
        ubah_idxlstitem=position;
        // The row's UrutanItem comes from its hidden label, since list positions do not equal
        // UrutanItem after deletions.
        ubah_urutanitem=Integer.valueOf(((TextView) v.findViewById(R.id.lblUrutanItem)).getText().toString());

        input_namabarang=((TextView) v.findViewById(R.id.lblNamaBarang)).getText().toString();
        input_satuan=((TextView) v.findViewById(R.id.lblSatuan)).getText().toString();

        // Quantities and prices are shown formatted, so they are parsed back with
        // Utils.stringCurToDouble before being sent.
        input_qty=Utils.stringCurToDouble(((TextView) v.findViewById(R.id.lblQty)).getText().toString());
        input_hargasatuan=Utils.stringCurToDouble(((TextView) v.findViewById(R.id.lblHargaSatuan)).getText().toString());
        input_diskon=((TextView) v.findViewById(R.id.lblDiskon)).getText().toString();
        input_jumlahharga=Utils.stringCurToDouble(((TextView) v.findViewById(R.id.lblJumlahHarga)).getText().toString());
        input_catatanitem=((TextView) v.findViewById(R.id.lblCatatanItem)).getText().toString();

        //BELI
        input_qtyk=Utils.stringCurToDouble(((TextView) v.findViewById(R.id.lblQtyK)).getText().toString());
        input_satuank=((TextView) v.findViewById(R.id.lblSatuanK)).getText().toString();

        Intent intent = new Intent(this, InputItem.class);
        intent.setAction("Ubah Item");
        intent.putExtra("tipetransaksi","INPUTITEMBELI");
        intent.putExtra("_no", _no);
        intent.putExtra("ubah_urutanitem", ubah_urutanitem);

        intent.putExtra("input_namapelanggan","");

        intent.putExtra("prev_namabarang", input_namabarang);
        intent.putExtra("prev_satuan", input_satuan);
        // The prev_ extras carry the values before editing so InputItem can compare old and new
        // unit and quantity.
        intent.putExtra("prev_qty", input_qty);

        intent.putExtra("input_namabarang", input_namabarang);
        intent.putExtra("input_satuan", input_satuan);
        intent.putExtra("input_qty", input_qty);
        intent.putExtra("input_hargasatuan", input_hargasatuan);
        intent.putExtra("input_diskon",input_diskon);
        intent.putExtra("input_jumlahharga", input_jumlahharga);
        intent.putExtra("input_catatanitem", input_catatanitem);

        //BELI
        intent.putExtra("prev_satuanb", input_satuan);
        intent.putExtra("prev_satuank", input_satuank);
        intent.putExtra("prev_qtyk", input_qtyk);

        for(int i = 0; i< arrKodeCabang.length; i++)
            if(arrKodeCabang[i].equals(_KODECABANG_)) {
                cmbTambahStokKodeCabang.setSelection(i);
                break;
            }
        intent.putExtra("prev_tambahstokkodecabang", _KODECABANG_);
        intent.putExtra("_KODECABANG_", _KODECABANG_);

        this.startActivityForResult(intent, UBAHITEM);
    }

    @Override
    public void onResume(){
        super.onResume();
        // onActivityResult runs before onResume, so a result from an item screen is handled first
        // and this reload then rebuilds arrList from the database.
        if (bInputItem) {
            txtTanggal.requestFocus();
            bInputItem = false; // membuat agar listener EditText bekerja dengan benar

            BacaData();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Stops the printer service so its connection does not outlive the screen.
        if(mService!=null)
            mService.stop();
        mService=null;
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        this.getMenuInflater().inflate(R.menu.inputbeli, menu);

        mnuCheckAll=menu.findItem(R.id.mnuCheckAll);
        mnuHapus=menu.findItem(R.id.mnuHapus);
        mnuOK=menu.findItem(R.id.mnuOK);
        mnuBayar=menu.findItem(R.id.mnuBayar);
        mnuPrintStruk=menu.findItem(R.id.mnuPrintStruk);
        mnuAturPrinter=menu.findItem(R.id.mnuAturPrinter);
        mnuPrintA4=menu.findItem(R.id.mnuPrintA4);
        mnuShareA4=menu.findItem(R.id.mnuShareA4);

        // Group dividers in menus exist only from API 28.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) { //28 //9
            menu.setGroupDividerEnabled(true);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The up button first leaves delete mode; only outside that mode does it close the
                // screen.
                if(bModeHapus) {
                    bModeHapus = false;
                    tampilModeHapus(bModeHapus);
                } else {
                    onBackPressed();
                    finish();
                }

                return true;
            case R.id.mnuAturPrinter:
                Utils.dialogAturPrinter(this, 2, new Utils.InterfaceAturPrinter() {
                    @Override
                    public void onclickOK() {
                        // Rebuilds the separator after the printer dialog, since the characters
                        // per line may have changed; new char[n] holds n zero chars, each replaced
                        // by a dash.
                        sep =  new String(new char[GlobalVars.SETTING_JUMLAHKARAKTER_PERBARIS]).replace("\0", "-");
                    }
                });
                return true;
            case R.id.mnuCheckAll:
                togglePilihHapusSemua();
                return true;
            case R.id.mnuBayar:
                // Blocks payment entry for a note of another branch unless the user is the owner.
                if(!_kodecabang.isEmpty()
                        && !GlobalVars.SETTING_KODECABANG.equals(_kodecabang) &&!MainActivity.getPemilikUsaha.equals("1") ){ //CABANG AGEN
                    Toast.makeText(this,
                            getResources()
                                    .getString(R.string.cabang_tidakbisahapus_cabanglain),
                            Toast.LENGTH_LONG)
                            .show();

                    return false;
                }
                tampilPopupBayar();
                return true;
            case R.id.mnuPrintStruk:
                // Printing starts only when the Bluetooth permissions are held and the service
                // exists.
                if(setupBluetooth()) {
                    printText();
                }
                return true;
            case R.id.mnuPrintA4:
                // The confirmation appears only for the first print of the note and only if the
                // user did not turn it off; updateCetak runs before printing, so the print count
                // always rises.
                if(!Utils.bacaPreferences(this, GlobalVars.PREF_JANGANTAMPILPESANPRINTA4)){
                    if(jumlah_cetak == 0) {
                        Utils.KonfirmCetak(this, 3, new Utils.Listener() {
                            @Override
                            public void onReturnValue(boolean tampilkan) {
                                if(tampilkan) {
                                    updateCetak();
                                    printDocument();
                                }
                            }
                        });
                    } else {
                        updateCetak();
                        printDocument();
                    }
                } else {
                    updateCetak();
                    printDocument();
                }
                return true;
            case R.id.mnuShareA4:
                // Same flow as printing, but the PDF is written to a file and offered to other
                // apps.
                if(!Utils.bacaPreferences(this, GlobalVars.PREF_JANGANTAMPILPESANSHAREPDF)){
                    if(jumlah_cetak == 0) {
                        Utils.KonfirmCetak(this, 4, new Utils.Listener() {
                            @Override
                            public void onReturnValue(boolean tampilkan) {
                                if(tampilkan) {
                                    updateCetak();
                                    sharePDF();
                                }
                            }
                        });
                    } else {
                        updateCetak();
                        sharePDF();
                    }
                } else {
                    updateCetak();
                    sharePDF();
                }

                return true;
            case R.id.mnuHapus:
                // With no password setting the delete confirmation appears directly; for an
                // unprinted note any non-zero password result proceeds.
                if(Utils.BacaSetting(this,"Passwd").isEmpty()) {
                    konfirmasiHapus();
                } else {
                    if(jumlah_cetak == 0) {
                        Utils.TanyaPasswd(this, getResources().getString(R.string.password_popup_hapusbeli),
                                new Utils.ListenerPasswd() {
                                    @Override
                                    public void onReturnValue(int hasil) {
                                        if (hasil != 0) {
                                            konfirmasiHapus();
                                        }
                                    }
                                });
                    } else {
                        // For a printed note, result 1 deletes directly and result 2 needs the
                        // one-time confirmation.
                        Utils.TanyaPasswd(this, getResources().getString(R.string.password_popup_hapusbelisudahcetak),
                                new Utils.ListenerPasswd() {
                                    @Override
                                    public void onReturnValue(int hasil) {
                                        if (hasil == 1) {
                                            konfirmasiHapus();
                                        } else if (hasil == 2) {
                                            if(bKonfirmasiSudahCetak) {
                                                konfirmasiHapus();
                                            } else {
                                                Utils.Konfirmasi(InputBeli.this, getResources().getString(R.string.konfirmasi_popup_sudahcetak_hapus),
                                                        new Utils.InterfaceKonfirmasi() {
                                                            @Override
                                                            public void onclickOK() {
                                                                bKonfirmasiSudahCetak = true;
                                                                konfirmasiHapus();
                                                            }
                                                        });
                                            }
                                        }
                                    }
                                });
                    }
                }
                return true;
            case R.id.mnuOK:
                if(!_username.isEmpty() && !MainActivity.getPemilikUsaha.equals("1")){ //CABANG AGEN
                    Toast.makeText(this,
                            getResources()
                                    .getString(R.string.cabang_tidakbisahapus),
                            Toast.LENGTH_LONG)
                            .show();

                    return false;
                } else {
                    // Nothing is written unless items or totals changed, or the date, supplier,
                    // note text or stock branch differs from the values BacaData loaded.
                    if(bAdaUbahBeli
                            || !prev_tanggal.equals(txtTanggal.getText().toString())
                            || !prev_pemasok.equals(txtPemasok.getText().toString())
                            || !prev_catatan.equals(txtCatatan.getText().toString())
                            || !new_tambahstokkodecabang.equals(prev_tambahstokkodecabang)) {

                        boolean bNotaBaru = _no.equals("-1");

                        // For a new note this inserts the header and sets _no; for an existing
                        // note it does nothing.
                        BuatHeader();

                        //JIKA ADA PERUBAHAN TANGGAL
                        if (!bNotaBaru && !prev_tanggal.equals(txtTanggal.getText().toString())) {
                            DaftarBeli.posInputBeli = -1;
                            DBHelper cdb = new DBHelper(this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
                            SQLiteDatabase db = cdb.getWritableDatabase();
                            db.execSQL("UPDATE tbbarang SET Stok=Stok-(SELECT IFNULL(SUM(QtyK),0) " +
                                    "               FROM tbbeliitem " +
                                    "               WHERE _no=? " +
                                    "                 AND NamaBarang=tbbarang.NamaBarang " +
                                    "                 AND SatuanK=tbbarang.Satuan " +
                                    "               GROUP BY NamaBarang, SatuanK) " +
                                    "WHERE EXISTS (SELECT tbbeli.IDExim " +
                                    "              FROM tbbeli, tbbeliitem " +
                                    "              WHERE tbbeliitem._no=? " +
                                    "                AND tbbeliitem.NamaBarang=tbbarang.NamaBarang " +
                                    "                AND tbbeliitem.SatuanK=tbbarang.Satuan " +
                                    "                AND tbbeliitem._no=tbbeli._no " +
                                    "                AND NOT EXISTS (SELECT tbK.IDExim FROM tbkoreksistok tbK WHERE tbK.NamaBarang=tbbeliitem.NamaBarang AND tbK.Satuan=tbbeliitem.SatuanK AND tbK.KodeCabang=tbbeli.TambahStokKodeCabang AND tbK.Koreksi<>0 AND (tbK.Tanggal||tbK.Waktu)>=(tbbeli.Tanggal||tbbeli.Waktu)) " +
                                    "              GROUP BY NamaBarang, SatuanK) ;", new Object[]{_no, _no});
                        }

                        // Variant stock is taken out, the header is rewritten with the new values,
                        // then variant stock is put back, so the second pass counts under the
                        // updated header.
                        Utils.updateStokVarianPerNota(this, "tbbeli", _no, "-");

                        UpdateHeader();

                        Utils.updateStokVarianPerNota(this, "tbbeli", _no, "+");

                        //JIKA ADA PERUBAHAN TANGGAL
                        if (!bNotaBaru && !prev_tanggal.equals(txtTanggal.getText().toString())) {
                            DaftarBeli.posInputBeli = -1;
                            DBHelper cdb = new DBHelper(this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
                            SQLiteDatabase db = cdb.getWritableDatabase();
                            db.execSQL("UPDATE tbbarang SET Stok=Stok+(SELECT IFNULL(SUM(QtyK),0) " +
                                    "               FROM tbbeliitem " +
                                    "               WHERE _no=? " +
                                    "                 AND NamaBarang=tbbarang.NamaBarang " +
                                    "                 AND SatuanK=tbbarang.Satuan " +
                                    "               GROUP BY NamaBarang, SatuanK) " +
                                    "WHERE EXISTS (SELECT tbbeli.IDExim " +
                                    "              FROM tbbeli, tbbeliitem " +
                                    "              WHERE tbbeliitem._no=? " +
                                    "                AND tbbeliitem.NamaBarang=tbbarang.NamaBarang " +
                                    "                AND tbbeliitem.SatuanK=tbbarang.Satuan " +
                                    "                AND tbbeliitem._no=tbbeli._no " +
                                    "                AND NOT EXISTS (SELECT tbK.IDExim FROM tbkoreksistok tbK WHERE tbK.NamaBarang=tbbeliitem.NamaBarang AND tbK.Satuan=tbbeliitem.SatuanK AND tbK.KodeCabang=tbbeli.TambahStokKodeCabang AND tbK.Koreksi<>0 AND (tbK.Tanggal||tbK.Waktu)>=(tbbeli.Tanggal||tbbeli.Waktu)) " +
                                    "              GROUP BY NamaBarang, SatuanK) ;", new Object[]{_no, _no});
                        }

                        MainActivity.bPerluUploadBeli = true;

                        // Stock moves only when the device's own branch is involved: if the old
                        // branch was the device's, stock is taken out, with the old branch bound
                        // for the correction check; if the new branch is the device's, stock is
                        // added.
                        if(!new_tambahstokkodecabang.equals(prev_tambahstokkodecabang)) {
                            String tambahkurangstok = "";
                            String satu_kodecabang = "tbbeli.TambahStokKodeCabang";
                            Object[] bindArgs = new Object[]{_no, _no};
                            if(GlobalVars.SETTING_KODECABANG.equals(prev_tambahstokkodecabang)) {
                                tambahkurangstok = "-";
                                satu_kodecabang = "?";
                                bindArgs = new Object[]{_no, _no, prev_tambahstokkodecabang};
                            } else if(GlobalVars.SETTING_KODECABANG.equals(new_tambahstokkodecabang)) {
                                tambahkurangstok = "+";
                            }
                            if(!tambahkurangstok.isEmpty()) {
                                DBHelper cdb = new DBHelper(this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
                                SQLiteDatabase db = cdb.getWritableDatabase();
                                // tambahkurangstok is spliced in as the operator, giving "Stok-("
                                // or "Stok+(" before the summed QtyK of this note's items per name
                                // and unit.
                                db.execSQL("UPDATE tbbarang SET Stok=Stok" + tambahkurangstok + "(SELECT IFNULL(SUM(QtyK),0) " +
                                        "               FROM tbbeliitem " +
                                        "               WHERE _no=? " +
                                        "                 AND NamaBarang=tbbarang.NamaBarang " +
                                        "                 AND SatuanK=tbbarang.Satuan " +
                                        "               GROUP BY NamaBarang, SatuanK) " +
                                        "WHERE EXISTS (SELECT tbbeli.IDExim " +
                                        "              FROM tbbeli, tbbeliitem " +
                                        "              WHERE tbbeliitem._no=? " +
                                        "                AND tbbeliitem.NamaBarang=tbbarang.NamaBarang " +
                                        "                AND tbbeliitem.SatuanK=tbbarang.Satuan " +
                                        "                AND tbbeliitem._no=tbbeli._no " +
                                        "                AND NOT EXISTS (SELECT tbK.IDExim FROM tbkoreksistok tbK WHERE tbK.NamaBarang=tbbeliitem.NamaBarang AND tbK.Satuan=tbbeliitem.SatuanK AND tbK.KodeCabang=" +satu_kodecabang + " AND tbK.Koreksi<>0 AND (tbK.Tanggal||tbK.Waktu)>=(tbbeli.Tanggal||tbbeli.Waktu)) " +
                                        "              GROUP BY NamaBarang, SatuanK) ;", bindArgs);

                                // Recomputes the average purchase cost after the stock change.
                                Utils.HitungModalSimpleAverage(db, _no, "", "", false);

                                db.close();
                            }
                        }
                    }
                    onBackPressed();
                    finish();
                }

                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);

        // A cancel from any started screen ends here, including the Bluetooth enable prompt.
        if (resultCode == RESULT_CANCELED)
            return;

        if (requestCode == TAMBAHITEM && resultCode==RESULT_OK) {
            Log.e("BELI", "TAMBAH ITEM");
            // InputItem returns the note key, which may be new if it inserted the header itself.
            _no=intent.getStringExtra("_no");

            BacaData();

            UpdateHeader();

            // The scroll runs in post so it happens after the list has been laid out with the new
            // row.
            lstItem.setSelection(arrList.size());

            scrollView.post(new Runnable() {
                public void run() {
                    scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                }
            });

            bAdaUbahBeli=true;
            Log.e("BELI", "TAMBAH ITEM "+bAdaUbahBeli);
        } else if (requestCode == UBAHITEM && resultCode==RESULT_OK) {
            Log.e("BELI", "UBAH ITEM");
            // An edit result updates the existing row in place through updateTampilanList instead
            // of rereading the list.
            input_namabarang=intent.getStringExtra("input_namabarang");
            input_qty=intent.getDoubleExtra("input_qty", 0);
            input_satuan=intent.getStringExtra("input_satuan");

            input_hargasatuan=intent.getDoubleExtra("input_hargasatuan", 0);
            input_diskon=intent.getStringExtra("input_diskon");
            input_jumlahharga=intent.getDoubleExtra("input_jumlahharga", 0);
            input_catatanitem=intent.getStringExtra("input_catatanitem");

            //BELI
            input_qtyk=intent.getDoubleExtra("input_qtyk", 0);
            input_satuank=intent.getStringExtra("input_satuank");

            updateTampilanList();

            UpdateHeader();

            lstItem.setSelection(ubah_idxlstitem);

            bAdaUbahBeli=true;
            Log.e("BELI", "UBAH ITEM "+bAdaUbahBeli);
        } else if (requestCode == TAMBAHTOTAL && resultCode==RESULT_OK) {
            // Tambahan changed extra charges, so only the totals panel is reread.
            BacaTotal();

            bAdaUbahBeli=true;
            DaftarBeli.isDirty=true; //untuk refresh uang keluar
        } else if(requestCode == RC_ENABLE_BLUETOOTH) {
            if(resultCode == RESULT_OK){
                Log.e("e-Nota", "onActivityResult: bluetooth aktif");
            }else{
                Log.e("e-Nota", "onActivityResult: bluetooth harus aktif untuk menggunakan fitur ini");
            }
        } else if(requestCode == RC_CONNECT_DEVICE && resultCode == RESULT_OK){
            // The selected address is connected; onDeviceConnected saves it and prints once the
            // connection is up.
            macAddressPrinterDipilih = intent.getExtras().getString("device_address");
            BluetoothDevice bluetoothDevice = mService.getDevByMac(macAddressPrinterDipilih);
            mService.connect(bluetoothDevice);
        }
    }

    /**
     * Reloads the header and items of _no into the form and arrList, then rebuilds the list and
     * totals; with _no "-1" both queries find nothing and only the placeholder row appears.
     */
    private void BacaData() {
        arrList.clear();
        String qry = "";
        DBHelper dbHelper = new DBHelper(this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        qry = "SELECT * FROM tbbeli WHERE _no=?";
        Cursor cursor = db.rawQuery(qry, new String[]{String.valueOf(_no)});
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                input_tanggal = Utils.DBDateToIndoDate(cursor.getString(cursor.getColumnIndexOrThrow(FIELD_TANGGAL)));
                input_pemasok = cursor.getString(cursor.getColumnIndexOrThrow(FIELD_PEMASOK));
                input_catatan = cursor.getString(cursor.getColumnIndexOrThrow(FIELD_CATATAN));
                input_tambahstokkodecabang = cursor.getString(cursor.getColumnIndexOrThrow(FIELD_TAMBAHSTOKKODECABANG)).trim();
                jumlah_cetak = cursor.getInt(cursor.getColumnIndexOrThrow(FIELD_CETAK));

                _KODECABANG_ = cursor.getString(cursor.getColumnIndexOrThrow(FIELD_TAMBAHSTOKKODECABANG));

                // Snapshots taken here are what the OK menu compares against to detect edits.
                prev_tanggal = input_tanggal;
                prev_tanggalYmd =  cursor.getString(cursor.getColumnIndexOrThrow(FIELD_TANGGAL));
                prev_pemasok = input_pemasok;
                prev_catatan = input_catatan;
                prev_tambahstokkodecabang = input_tambahstokkodecabang;
                new_tambahstokkodecabang = prev_tambahstokkodecabang;

                txtTanggal.setText(input_tanggal);
                txtPemasok.setText(input_pemasok);
                txtCatatan.setText(input_catatan);

                // A note may carry a branch no longer in the configured list; that branch is
                // appended and the chooser is shown, e.g. list "A<sep>B" with note branch "C"
                // becomes ["A","B","C"].
                boolean bTambahStokKodeCabangExists = false;
                for (int i = 0; i < arrKodeCabang.length; i++) {
                    if (arrKodeCabang[i].equals(input_tambahstokkodecabang)) {
                        bTambahStokKodeCabangExists = true;
                        break;
                    }
                }
                //kode cabang belum ada di daftar: tambahkan dan tampilkan pilihan cabang
                if(bTambahStokKodeCabangExists == false){
                    arrKodeCabang = (MainActivity.strKodeCabang +"<sep>"+input_tambahstokkodecabang).split("<sep>");
                    ArrayAdapter<CharSequence> adaptercmbCabang = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_dropdown_item, arrKodeCabang);
                    cmbTambahStokKodeCabang.setAdapter(adaptercmbCabang);
                    lblTambahStokKodeCabang.setVisibility(View.VISIBLE);
                    cmbTambahStokKodeCabang.setVisibility(View.VISIBLE);
                }
                for (int i = 0; i < arrKodeCabang.length; i++) {
                    if (arrKodeCabang[i].equals(input_tambahstokkodecabang)) {
                        cmbTambahStokKodeCabang.setSelection(i);
                        break;
                    }
                }

            }
        }
        cursor.close();

        String qryDetails = "SELECT * FROM tbbeliitem WHERE _no=? ORDER BY "+FIELD_URUTANITEM + " ASC";
        cursor = db.rawQuery(qryDetails, new String[]{String.valueOf(_no)});
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    urutanitem = cursor.getInt(cursor.getColumnIndexOrThrow(FIELD_URUTANITEM));
                    input_namabarang = cursor.getString(cursor.getColumnIndexOrThrow(FIELD_NAMABARANG));
                    input_qty = cursor.getDouble(cursor.getColumnIndexOrThrow(FIELD_QTY));
                    input_satuan = cursor.getString(cursor.getColumnIndexOrThrow(FIELD_SATUAN));
                    input_hargasatuan = cursor.getDouble(cursor.getColumnIndexOrThrow(FIELD_HARGASATUAN));
                    input_diskon = cursor.getString(cursor.getColumnIndexOrThrow(FIELD_DISKON));
                    input_jumlahharga = cursor.getDouble(cursor.getColumnIndexOrThrow(FIELD_JUMLAHHARGA));
                    input_catatanitem = cursor.getString(cursor.getColumnIndexOrThrow(FIELD_CATATANITEM));
                    input_qtyk = cursor.getDouble(cursor.getColumnIndexOrThrow(FIELD_QTYK));
                    input_satuank = cursor.getString(cursor.getColumnIndexOrThrow(FIELD_SATUANK));

                    HashMap<String, String> hm = new HashMap<String, String>();
                    hm.put(FIELD_URUTANITEM, "" + urutanitem);
                    hm.put(FIELD_NAMABARANG, input_namabarang);
                    hm.put(FIELD_QTY, Utils.formatQty(input_qty));
                    hm.put(FIELD_SATUAN, input_satuan);
                    // A non-empty discount is shown after the unit price with the disc label, for
                    // example the formatted price followed by the label and "10%".
                    if(!input_diskon.trim().isEmpty()){
                        hm.put(FIELD_LABELHARGASATUANDISKON, Utils.formatCurHargaSatuan(input_hargasatuan) + " "+ getResources().getString(R.string.label_disc)+" "+ input_diskon);
                    }else{
                        hm.put(FIELD_LABELHARGASATUANDISKON, Utils.formatCurHargaSatuan(input_hargasatuan));
                    }
                    hm.put(FIELD_LABELAT,GlobalVars.SETTINGLAIN_LABELAT);
                    hm.put(FIELD_HARGASATUAN, Utils.formatCurHargaSatuan(input_hargasatuan));
                    hm.put(FIELD_DISKON, input_diskon);
                    hm.put(FIELD_JUMLAHHARGA, Utils.formatCurHargaSatuan(input_jumlahharga));
                    hm.put(FIELD_CATATANITEM, input_catatanitem);
                    // "0" marks the row as not selected for deletion; togglePilihHapus flips it
                    // between "0" and "1".
                    hm.put(FIELD_FLAGHAPUS, "0");//non hapus

                    hm.put(FIELD_QTYK, Utils.formatQty(input_qtyk));
                    hm.put(FIELD_SATUANK, input_satuank);

                    // Variant text is looked up per item from the note key and the item's
                    // UrutanItem.
                    hm.put(FIELD_VARIAN, Utils.stringVarian(this, "tbbeli", _no, urutanitem));

                    arrList.add(hm);

                } while (cursor.moveToNext());
            }
        }
        cursor.close();

        dbHelper.close();

        // The placeholder must be added before the adapter is built so an empty note still shows
        // one blank row.
        setMinimalHeightListView();
        setListView();

        BacaTotal();
    }

    /**
     * Fills the totals panel from the stored header; nothing is read while prices are hidden,
     * leaving the panel as setHargaTampilSembunyi set it.
     */
    private void BacaTotal(){
        if(bSembunyiHargaBeli){
            return;
        }
        String qry = "";
        DBHelper dbHelper = new DBHelper(this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        qry = "SELECT * FROM tbbeli WHERE _no=?";
        Cursor cursor = db.rawQuery(qry, new String[]{String.valueOf(_no)});
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                input_SubTotal = cursor.getDouble(cursor.getColumnIndexOrThrow(FIELD_SUBTOTAL));

                // Flags are stored as integers and only the value 1 counts as enabled.
                input_bDiskon = (cursor.getInt(cursor.getColumnIndexOrThrow(FIELD_bDISKON)) == 1 ? true : false);
                input_Diskon = cursor.getString(cursor.getColumnIndexOrThrow(FIELD_DISKON));
                input_DiskonRp = cursor.getDouble(cursor.getColumnIndexOrThrow(FIELD_DISKONRP));

                input_bPajak = (cursor.getInt(cursor.getColumnIndexOrThrow(FIELD_bPAJAK)) == 1 ? true : false);
                input_bInclusive = (cursor.getInt(cursor.getColumnIndexOrThrow(FIELD_bINCLUSIVE)) == 1 ? true : false);
                input_PajakPersen = cursor.getDouble(cursor.getColumnIndexOrThrow(FIELD_PAJAKPERSEN));
                input_PajakRp = cursor.getDouble(cursor.getColumnIndexOrThrow(FIELD_PAJAKRP));

                input_bPajak2 = (cursor.getInt(cursor.getColumnIndexOrThrow(FIELD_bPAJAK2)) == 1 ? true : false);
                input_Pajak2Persen = cursor.getDouble(cursor.getColumnIndexOrThrow(FIELD_PAJAK2PERSEN));
                input_Pajak2Rp = cursor.getDouble(cursor.getColumnIndexOrThrow(FIELD_PAJAK2RP));

                input_bOngkir = (cursor.getInt(cursor.getColumnIndexOrThrow(FIELD_bONGKIR)) == 1 ? true : false);
                input_Ongkir = cursor.getDouble(cursor.getColumnIndexOrThrow(FIELD_ONGKIR));

                input_bLainLain = (cursor.getInt(cursor.getColumnIndexOrThrow(FIELD_bLAINLAIN)) == 1 ? true : false);
                input_LabelLainLain  = cursor.getString(cursor.getColumnIndexOrThrow(FIELD_LABELLAINLAIN));
                input_LainLain  = cursor.getDouble(cursor.getColumnIndexOrThrow(FIELD_LAINLAIN));

                input_total = cursor.getDouble(cursor.getColumnIndexOrThrow(FIELD_TOTAL));
                input_bayar = cursor.getDouble(cursor.getColumnIndexOrThrow(FIELD_BAYAR));
                // Starts sisa as total minus bayar, so an overpayment leaves sisa negative. For
                // example, total 100 and bayar 150 give sisa -50. The branches below only fill
                // kembali or restate sisa. input_kembali is reset to 0 here, so it stays 0
                // unless a branch sets it.
                input_sisa = input_total - input_bayar;
                input_kembali = 0;

                // For a negative total the roles flip: total -100 with bayar -150 gives kembali
                // -50, while bayar -40 keeps sisa at total minus bayar, -60.
                if (input_total >= 0) {
                    //kembalian
                    if (input_bayar > input_total) {
                        input_kembali = input_bayar - input_total;
                    }
                    //sisa/kurang
                    else if (input_bayar < input_total) {
                        input_sisa = input_total - input_bayar;
                    }
                } else {
                    //kembalian
                    if (input_bayar < input_total) {
                        input_kembali = input_bayar - input_total;
                    }
                    //sisa/kurang
                    else if (input_bayar > input_total) {
                        input_sisa = input_total - input_bayar;
                    }
                }

                // All optional rows are hidden first and only enabled ones are shown again, so
                // rows disabled in Tambahan disappear on reload.
                lblSubTotal.setVisibility(View.GONE);
                lblLabelSubTotal.setVisibility(View.GONE);

                lblDiskonRp.setVisibility(View.GONE);
                lblLabelDiskon.setVisibility(View.GONE);

                lblPajakRp.setVisibility(View.GONE);
                lblLabelPajak.setVisibility(View.GONE);

                lblPajak2Rp.setVisibility(View.GONE);
                lblLabelPajak2.setVisibility(View.GONE);

                lblOngkir.setVisibility(View.GONE);
                lblLabelOngkir.setVisibility(View.GONE);

                lblLainLain.setVisibility(View.GONE);
                lblLabelLainLain.setVisibility(View.GONE);

                // The subtotal row appears only when at least one extra charge is enabled.
                if (input_bDiskon || input_bPajak || input_bPajak2 || input_bOngkir || input_bLainLain) {

                    lblSubTotal.setText(Utils.formatCur(input_SubTotal));
                    lblSubTotal.setVisibility(View.VISIBLE);
                    lblLabelSubTotal.setVisibility(View.VISIBLE);

                    if (input_bDiskon) {
                        lblDiskonRp.setText("(" + Utils.formatCur(input_DiskonRp) + ")");
                        String strDiskon = labelDISKON;
                        // The discount text is appended to the label only when it contains "%",
                        // e.g. "10%" shows "label 10%", while a fixed amount shows the label
                        // alone.
                        strDiskon += (input_Diskon.indexOf("%") >= 0 ? " " + input_Diskon : "");
                        lblLabelDiskon.setText(strDiskon);
                        lblDiskonRp.setVisibility(View.VISIBLE);
                        lblLabelDiskon.setVisibility(View.VISIBLE);
                    }
                    if (input_bPajak) {
                        lblPajakRp.setText(Utils.formatCur(input_PajakRp));
                        String strInclusive = (input_bInclusive ? " " + labelINCLUSIVE : "");
                        String strPajak = labelPAJAK + strInclusive + " " + Utils.formatPersen(input_PajakPersen) + "%";
                        lblLabelPajak.setText(strPajak);
                        lblPajakRp.setVisibility(View.VISIBLE);
                        lblLabelPajak.setVisibility(View.VISIBLE);
                    }
                    if (input_bPajak2) {
                        lblPajak2Rp.setText(Utils.formatCur(input_Pajak2Rp));
                        lblLabelPajak2.setText(labelPAJAK2 + " " + Utils.formatPersen(input_Pajak2Persen) + "%");
                        lblPajak2Rp.setVisibility(View.VISIBLE);
                        lblLabelPajak2.setVisibility(View.VISIBLE);
                    }
                    if (input_bOngkir) {
                        lblOngkir.setText(Utils.formatCur(input_Ongkir));
                        lblOngkir.setVisibility(View.VISIBLE);
                        lblLabelOngkir.setVisibility(View.VISIBLE);
                    }

                    if (input_bLainLain) {
                        lblLainLain.setText(Utils.formatCur(input_LainLain));
                        // An empty stored label leaves the previous label text in place.
                        String strLabelLainLain = cursor.getString(cursor.getColumnIndexOrThrow(FIELD_LABELLAINLAIN));
                        if (!strLabelLainLain.isEmpty()) {
                            lblLabelLainLain.setText(strLabelLainLain);
                        }
                        lblLainLain.setVisibility(View.VISIBLE);
                        lblLabelLainLain.setVisibility(View.VISIBLE);
                    }
                }

                lblTotal.setText(Utils.formatCur(input_total));
                lblBayar.setText(Utils.formatCur(input_bayar));

                // Shows the kembali row when nothing is still owed in the total's direction. Total
                // 100 with bayar 150 shows kembali 50. An exact payment shows kembali 0.
                if (
                        (input_total >= 0 && input_kembali >= 0 && input_sisa <= 0)
                                ||
                                (input_total < 0 && input_kembali <= 0 && input_sisa >= 0)
                ) {
                    String strLabelKembali = labelKEMBALI;//KEMBALIAN
                    lblLabelSisa.setText(strLabelKembali);
                    lblSisa.setText(Utils.formatCur(input_kembali));
                }
                // One label pair serves both cases; when sisa is owed in the total's direction
                // this overrides the kembali row, e.g. total 100 with bayar 40 shows sisa 60.
                if (
                        (input_total >= 0 && input_sisa > 0)
                                ||
                                (input_total < 0 && input_sisa < 0)
                ) {
                    String strLabelSisa = labelSISA;//SISA
                    lblLabelSisa.setText(strLabelSisa);
                    lblSisa.setText(Utils.formatCur(input_sisa));
                }
                // A label configured as a single space or "---" hides its whole row.
                if (lblLabelBayar.getText().toString().equals(" ") || lblLabelBayar.getText().toString().equals("---")) {
                    lblLabelBayar.setVisibility(View.GONE);
                    lblBayar.setVisibility(View.GONE);
                }
                if (lblLabelSisa.getText().toString().equals(" ") || lblLabelSisa.getText().toString().equals("---")) {
                    lblLabelSisa.setVisibility(View.GONE);
                    lblSisa.setVisibility(View.GONE);
                }
            }
        }
        cursor.close();

        dbHelper.close();
    }

    /**
     * Writes the edit result into the map of the edited row; putAll keeps keys not set here, such
     * as UrutanItem, the delete flag and the variant text.
     */
    private void updateTampilanList() {
        HashMap<String, String> hm = new HashMap<String, String>();
        hm.put(FIELD_NAMABARANG, input_namabarang);
        hm.put(FIELD_QTY, Utils.formatQty(input_qty));
        hm.put(FIELD_SATUAN, input_satuan);
        if(!input_diskon.trim().isEmpty()){
            hm.put(FIELD_LABELHARGASATUANDISKON, Utils.formatCurHargaSatuan(input_hargasatuan) + " "+ getResources().getString(R.string.label_disc)+" "+ input_diskon);
        }else{
            hm.put(FIELD_LABELHARGASATUANDISKON, Utils.formatCurHargaSatuan(input_hargasatuan));
        }
        hm.put(FIELD_HARGASATUAN, Utils.formatCurHargaSatuan(input_hargasatuan));
        hm.put(FIELD_DISKON, input_diskon);
        hm.put(FIELD_JUMLAHHARGA, Utils.formatCur(input_jumlahharga));
        hm.put(FIELD_CATATANITEM, input_catatanitem);
        hm.put(FIELD_QTYK, Utils.formatQty(input_qtyk));
        hm.put(FIELD_SATUANK, input_satuank);

        arrList.get(ubah_idxlstitem).putAll(hm);

        setListView();
    }

    /**
     * Copies the form into the input_ fields and, only for a new note, inserts the header row with
     * zero amounts and the tax defaults from tbsetting, then takes the new rowid as _no.
     */
    private void BuatHeader() {
        //CEK APAKAH HEADER BELI SUDAH DIBUAT? JIKA BELUM, BUAT HEADER BELI DENGAN field-field yang masih KOSONG
        input_tanggal = txtTanggal.getText().toString();
        input_pemasok = txtPemasok.getText().toString();
        input_catatan = txtCatatan.getText().toString();
        try {
            input_tambahstokkodecabang = cmbTambahStokKodeCabang.getSelectedItem().toString();
        } catch (Exception e) {}

        if (_no.equals("-1")) {

            int bPajak = 0;
            int bInclusive = 0;
            double pajakPersen = 0;
            int bPajak2 = 0;
            double pajak2Persen = 0;
            String labelLainLain = "";
            DBHelper c0h = new DBHelper(this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
            SQLiteDatabase cs = c0h.getWritableDatabase();
            Cursor cut = cs.rawQuery("SELECT * FROM tbsetting", null);
            if ((cut != null) && (cut.moveToFirst())) {
                // Purchase defaults live in tbsetting columns prefixed "Beli_".
                bPajak = cut.getInt(cut.getColumnIndexOrThrow("Beli_"+"bPajak"));
                bInclusive = cut.getInt(cut.getColumnIndexOrThrow("Beli_"+"bInclusive"));
                pajakPersen = cut.getDouble(cut.getColumnIndexOrThrow("Beli_"+"PajakPersen"));
                bPajak2 = cut.getInt(cut.getColumnIndexOrThrow("Beli_"+"bPajak2"));
                pajak2Persen = cut.getDouble(cut.getColumnIndexOrThrow("Beli_"+"Pajak2Persen"));
                labelLainLain = cut.getString(cut.getColumnIndexOrThrow("Beli_"+"LabelLainLain"));
            }
            cut.close();
            c0h.close();

            //BUAT HEADER BARU
            DBHelper ch = new DBHelper(this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
            SQLiteDatabase cdb = ch.getWritableDatabase();
            Calendar c = Calendar.getInstance();
            String timeNow = new SimpleDateFormat("HH:mm:ss").format(c.getTime());
            ContentValues values = new ContentValues();
            values.put("NotaPemasok", "");
            values.put("Tanggal", Utils.indoDateToDBDate(input_tanggal));
            values.put("Waktu", timeNow);
            values.put("Nama", input_pemasok);
            values.put("bDiskon", 0);
            values.put("Diskon", "");
            values.put("bPajak", bPajak);
            values.put("bInclusive", bInclusive);
            values.put("PajakPersen", pajakPersen);
            values.put("bPajak2", bPajak2);
            values.put("Pajak2Persen", pajak2Persen);
            values.put("bOngkir", 0);
            values.put("bLainLain", 0);
            values.put("LabelLainLain", labelLainLain);
            values.put("SubTotal", 0);
            values.put("DiskonRp", 0);
            values.put("PajakRp", 0);
            values.put("Pajak2Rp", 0);
            values.put("Ongkir", 0);
            values.put("LainLain", 0);
            values.put("Total", 0);
            values.put("Bayar", 0);
            values.put("Catatan", input_catatan);
            // IDExim is the Utils export timestamp followed by an MD5 of a random number joined
            // with the Firebase id.
            values.put("IDExim", Utils.getTglWktEXIM() + Utils.md5(Utils.AngkaAcak(999999) + NotificationConfig.FirebaseId));
            values.put("KodeCabang", GlobalVars.SETTING_KODECABANG);
            values.put("Username", GlobalVars.SETTING_USERNAME);
            values.put("bUpload", 0);
            values.put("Cetak", 0);

            //Tambah Stok utk Kode Cabang
            if (input_tambahstokkodecabang.isEmpty()) {input_tambahstokkodecabang= GlobalVars.SETTING_KODECABANG;}
            values.put("TambahStokKodeCabang", input_tambahstokkodecabang);

            cdb.insert("tbbeli", null, values);
            // last_insert_rowid() gives the key of the row inserted just above on the same
            // connection.
            cut = cdb.rawQuery("SELECT last_insert_rowid() _last FROM tbbeli", null);
            if ((cut != null) && (cut.moveToFirst())) {
                this._no = cut.getString(cut.getColumnIndexOrThrow("_last"));
            }
            cut.close();
            ch.close();

            // Tells the note list to refresh when it is shown again.
            DaftarBeli.isDirty=true;
        }
    }

    /**
     * Writes the form's date, supplier, note text and branch to an existing header, then
     * recalculates the note totals; with _no "-1" it only copies the form into the fields.
     */
    private void UpdateHeader() {
        //QUERY UPDATE_HEADER_BELI SESUAI PARAMETER NO
        input_tanggal = txtTanggal.getText().toString();
        input_pemasok = txtPemasok.getText().toString();
        input_catatan = txtCatatan.getText().toString();
        try {
            input_tambahstokkodecabang = cmbTambahStokKodeCabang.getSelectedItem().toString();
        } catch (Exception e) {}

        if (!_no.equals("-1")) {
            DBHelper ch = new DBHelper(this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
            SQLiteDatabase cdb = ch.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("Tanggal", Utils.indoDateToDBDate(input_tanggal));
            values.put("Nama", input_pemasok);
            values.put("Catatan", input_catatan);

            //Tambah Stok utk Kode Cabang
            if (input_tambahstokkodecabang.isEmpty()) {input_tambahstokkodecabang= GlobalVars.SETTING_KODECABANG;}
            values.put("TambahStokKodeCabang", input_tambahstokkodecabang);

            cdb.update("tbbeli", values, "_no=?", new String[]{_no});
            this._KODECABANG_ = input_tambahstokkodecabang;

            ch.close();

            // Records the previous date so recalculation of the purchase transactions can start
            // from it.
            Utils.catatTanggalRecalc(this, Utils.MATransaksi.Beli, prev_tanggalYmd);
            Utils.updateTotalNota(this, "tbbeli", _no, true);
            DaftarBeli.isDirty=true;
        }
    }

    /**
     * Switches the toolbar between delete mode (clear icon, delete and select-all items) and
     * normal mode (pay and OK items); it needs the menu items from onCreateOptionsMenu.
     */
    private void tampilModeHapus(boolean tampil) {
        if (!tampil) {
            double size = arrList.size();
            for (int i = 0; i < size; i++) {
                arrList.get(i).put(FIELD_FLAGHAPUS, "0");
            }
            actionBar.setTitle(getResources().getString(R.string.title_daftarbeli));
            actionBar.setHomeAsUpIndicator(null);
            mnuHapus.setVisible(false);
            mnuCheckAll.setVisible(false);
            mnuBayar.setVisible(true);
            mnuOK.setVisible(true);
        }
        else {
            actionBar.setHomeAsUpIndicator(R.drawable.ic_clear_white_24dp);
            mnuHapus.setVisible(true);
            mnuCheckAll.setVisible(true);
            mnuBayar.setVisible(false);
            mnuOK.setVisible(false);
        }
        // Leaving or entering delete mode starts the selection count from zero.
        jumPilih = 0;
        adapter.notifyDataSetChanged();
    }

    /**
     * Flips the delete flag of one row and shows the number of selected rows as the title; the row
     * must be a real item, because the placeholder's empty flag cannot be parsed as an integer.
     */
    private void togglePilihHapus(int pos) {
        if (Integer.valueOf(arrList.get(pos).get(FIELD_FLAGHAPUS))==0) {
            arrList.get(pos).put(FIELD_FLAGHAPUS, "1");
            jumPilih++;
        }
        else {
            arrList.get(pos).put(FIELD_FLAGHAPUS, "0");
            jumPilih--;
            if (jumPilih<=0) {jumPilih=0;}
        }

        // Select-all is considered on when every row is flagged, so the next select-all tap clears
        // them.
        if (jumPilih==arrList.size()) {bPilihSemua=true;}
        else {bPilihSemua=false;}

        actionBar.setTitle(""+jumPilih);
        adapter.notifyDataSetChanged();
    }

    /**
     * Toggles every row at once; the count becomes the list size or zero.
     */
    private void togglePilihHapusSemua() {
        if (bPilihSemua) {
            jumPilih=0;
            double size = arrList.size();
            for (int i = 0; i < size; i++) {
                arrList.get(i).put(FIELD_FLAGHAPUS, "0");
            }
            bPilihSemua=false;
        }
        else {
            double size = arrList.size();
            jumPilih=(int)size;
            for (int i = 0; i < size; i++) {
                arrList.get(i).put(FIELD_FLAGHAPUS, "1");
            }
            bPilihSemua=true;
        }
        actionBar.setTitle(""+jumPilih);
        adapter.notifyDataSetChanged();
    }

    private void konfirmasiHapus() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.dialog_hapus));
        builder.setItems(new String[]{getResources().getString(R.string.dialog_ok), getResources().getString(R.string.dialog_batal)},
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Index 0 of the two-item list is the OK choice; deletion runs on a
                        // background task.
                        if (which == 0) {
                            new BackgroundHapusProgress().execute();
                        }
                    }
                });
        builder.show();
    }

    /**
     * Adds the placeholder row with every field empty when there are no items, and shows the
     * empty-list label; otherwise hides that label.
     */
    private void setMinimalHeightListView() {
        if (arrList.isEmpty()) {
            lblLabelEmpty.setVisibility(View.VISIBLE);
            HashMap<String, String> map = new HashMap<>();
            map.put(FIELD_URUTANITEM, "");
            map.put(FIELD_NAMABARANG, "");
            map.put(FIELD_QTY, "");
            map.put(FIELD_SATUAN, "");
            map.put(FIELD_LABELHARGASATUANDISKON, "");
            map.put(FIELD_HARGASATUAN, "");
            map.put(FIELD_DISKON, "");
            map.put(FIELD_JUMLAHHARGA, "");
            map.put(FIELD_CATATANITEM, "");
            map.put(FIELD_FLAGHAPUS, "");
            map.put(FIELD_QTYK, "");
            map.put(FIELD_SATUANK, "");
            map.put(FIELD_VARIAN, "");
            arrList.add(map);
        }
        else {
            lblLabelEmpty.setVisibility(View.GONE);
        }
    }

    /**
     * Builds a new adapter each time; the field and view arrays are matched by position, so an
     * entry added to one must be added to the other at the same index.
     */
    private void setListView() {
        adapter = new InputBeliAdapter(InputBeli.this, arrList, R.layout.listview_item,
                new String[] {FIELD_URUTANITEM, FIELD_NAMABARANG, FIELD_QTY, FIELD_SATUAN, FIELD_LABELHARGASATUANDISKON, FIELD_LABELAT,
                        FIELD_HARGASATUAN, FIELD_DISKON, FIELD_JUMLAHHARGA, FIELD_CATATANITEM, FIELD_VARIAN, FIELD_FLAGHAPUS, FIELD_QTYK, FIELD_SATUANK
                },
                new int[] {R.id.lblUrutanItem, R.id.lblNamaBarang, R.id.lblQty, R.id.lblSatuan, R.id.lblLabelHargaSatuanDiskon, R.id.lblAt,
                        R.id.lblHargaSatuan, R.id.lblDiskon, R.id.lblJumlahHarga, R.id.lblCatatanItem, R.id.lblVarian, R.id.lblHapus, R.id.lblQtyK, R.id.lblSatuanK
                });
        lstItem.setAdapter(adapter);
        // Sizes the list to all its rows, so it shows every item without its own scrolling.
        Utils.setListViewHeightBasedOnChildren(lstItem);
    }

    private void PopulateAutoCompletePemasok() {
        ArrayList<HashMap<String, String>> list = new ArrayList<>();

        DBHelper ch = new DBHelper(this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
        SQLiteDatabase cdb = ch.getWritableDatabase();
        // Suggestions combine names already used on notes with suppliers stored on items; UNION
        // removes duplicates and the result is sorted.
        Cursor cut = cdb.rawQuery("SELECT Pemasok FROM (SELECT Nama Pemasok FROM tbbeli UNION SELECT Pemasok FROM tbbarang GROUP BY Pemasok) t0 ORDER BY Pemasok ASC", null);
        if ((cut != null) && (cut.moveToFirst())) {
            do {
                //ISI
                String pemasok = cut.getString(cut.getColumnIndexOrThrow("Pemasok"));

                HashMap<String, String> map = new HashMap<>();
                map.put("Pemasok", pemasok);
                list.add(map);
            } while(cut.moveToNext());
        }
        cut.close();
        ch.close();

        FilterAdapter adapter = new FilterAdapter(this, list, R.layout.dropdown_simple,
                new String[] {"Pemasok"}, new int[] {R.id.lblItem});
        // Suggestions appear after the first typed character.
        txtPemasok.setThreshold(1);
        txtPemasok.setAdapter(adapter);
    }

    private void tampilPopupBayar() {
        popupBayar = new PopupBayar();
        // A payment change reloads the whole note, while onDeleteItem only rereads the totals.
        popupBayar.TampilPopupBayar(this, "tbbeli", _no, new PopupBayar.ListenerPopupBayar() {
            @Override
            public void onReturnValue(boolean before) {
                BacaData();
                bAdaUbahBeli = true;
                DaftarBeli.isDirty=true;
            }

            @Override
            public void onDeleteItem() {
                BacaTotal();
                bAdaUbahBeli = true;
                DaftarBeli.isDirty=true;
            }
        });
    }

    /**
     * Loads the on-screen labels from tbsetting and, for a new note, previews the tax rows with
     * amount 0 using the purchase tax defaults.
     */
    private void SetLabel() {
        int bPajak = 0;
        int bInclusive = 0;
        double pajakPersen = 0;
        int bPajak2 = 0;
        double pajak2Persen = 0;

        DBHelper ch = new DBHelper(this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
        SQLiteDatabase cs = ch.getWritableDatabase();
        Cursor cut = cs.rawQuery("SELECT * FROM tbsetting", null);
        if ((cut != null) && (cut.moveToFirst())) {
            bPajak = cut.getInt(cut.getColumnIndexOrThrow("Beli_"+"bPajak"))==1 ? 1 : 0;
            bInclusive = cut.getInt(cut.getColumnIndexOrThrow("Beli_"+"bInclusive"))==1 ? 1 : 0;
            bPajak2 = cut.getInt(cut.getColumnIndexOrThrow("Beli_"+"bPajak2"))==1 ? 1 : 0;
            pajakPersen = cut.getDouble(cut.getColumnIndexOrThrow("Beli_"+"PajakPersen"));
            pajak2Persen = cut.getDouble(cut.getColumnIndexOrThrow("Beli_"+"Pajak2Persen"));

            String xlabelSUBTOTAL = cut.getString(cut.getColumnIndexOrThrow("LabelSUBTOTAL"));
            // Custom labels override the layout's text only when not empty; labelDISKON and the
            // other stored labels fall back to resource strings.
            if (!xlabelSUBTOTAL.isEmpty()) {lblLabelSubTotal.setText(xlabelSUBTOTAL);}

            String xlabelDISKON = cut.getString(cut.getColumnIndexOrThrow("LabelDISKON"));
            labelDISKON = getResources().getString(R.string.preview_diskon);
            if (!xlabelDISKON.isEmpty()) {labelDISKON = xlabelDISKON; lblLabelDiskon.setText(xlabelDISKON);}

            String xlabelPAJAK = cut.getString(cut.getColumnIndexOrThrow("LabelPAJAK"));
            labelPAJAK = getResources().getString(R.string.preview_pajak);
            if (!xlabelPAJAK.isEmpty()) {labelPAJAK = xlabelPAJAK; lblLabelPajak.setText(xlabelPAJAK);}

            String xlabelINCLUSIVE = cut.getString(cut.getColumnIndexOrThrow("LabelINCLUSIVE"));
            labelINCLUSIVE = getResources().getString(R.string.preview_inclusive);
            if (!xlabelINCLUSIVE.isEmpty()) {labelINCLUSIVE = xlabelINCLUSIVE;}

            String xlabelPAJAK2 = cut.getString(cut.getColumnIndexOrThrow("LabelPAJAK2"));
            labelPAJAK2 = getResources().getString(R.string.preview_pajak2);
            if (!xlabelPAJAK2.isEmpty()) {labelPAJAK2 = xlabelPAJAK2; lblLabelPajak2.setText(xlabelPAJAK2);}

            String xlabelONGKIR = cut.getString(cut.getColumnIndexOrThrow("LabelONGKIR"));
            if (!xlabelONGKIR.isEmpty()) {lblLabelOngkir.setText(xlabelONGKIR);}

            String xlabelTOTAL = cut.getString(cut.getColumnIndexOrThrow("LabelTOTAL"));
            if (!xlabelTOTAL.isEmpty()) {lblLabelTotal.setText(xlabelTOTAL);}

            String xlabelBAYAR = cut.getString(cut.getColumnIndexOrThrow("LabelBAYAR"));
            if (!xlabelBAYAR.isEmpty()) {lblLabelBayar.setText(xlabelBAYAR);}

            String xlabelSISA = cut.getString(cut.getColumnIndexOrThrow("LabelSISA"));
            labelSISA = getResources().getString(R.string.preview_sisa);
            if (!xlabelSISA.isEmpty()) {labelSISA = xlabelSISA; lblLabelSisa.setText(xlabelSISA);}

            String xlabelKEMBALI = cut.getString(cut.getColumnIndexOrThrow("LabelKEMBALI"));
            labelKEMBALI = getResources().getString(R.string.preview_kembali);
            if (!xlabelKEMBALI.isEmpty()) {labelKEMBALI = xlabelKEMBALI;}
        }

        // Only a new note gets this preview; an existing note shows its stored rows through
        // BacaTotal.
        if (_no.equals("-1")) {
            //SETTING PAJAK
            if (bPajak!=0) {

                lblPajakRp.setText("0");
                String aw1 = (bInclusive!=0) ? " "+labelINCLUSIVE : "";
                // The tax label is built as label, optional inclusive word, the formatted
                // percentage and a percent sign.
                lblLabelPajak.setText(labelPAJAK+aw1+" "+Utils.formatPersen(pajakPersen)+"%");
                //Tampilkan
                lblPajakRp.setVisibility(View.VISIBLE);
                lblLabelPajak.setVisibility(View.VISIBLE);
                lblLabelSubTotal.setVisibility(View.VISIBLE);
                lblSubTotal.setVisibility(View.VISIBLE);
            }
            if (bPajak2!=0) {
                lblPajak2Rp.setText("0");
                lblLabelPajak2.setText(labelPAJAK2+" "+Utils.formatPersen(pajak2Persen)+"%");
                //Tampilkan
                lblPajak2Rp.setVisibility(View.VISIBLE);
                lblLabelPajak2.setVisibility(View.VISIBLE);
                lblLabelSubTotal.setVisibility(View.VISIBLE);
                lblSubTotal.setVisibility(View.VISIBLE);
            }
        }

    }

    /**
     * Raises the stored print count and clears bUpload so the changed note is uploaded again.
     */
    private void updateCetak(){
        //Update cetak di tbbeli
        DBHelper ch = new DBHelper(this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
        SQLiteDatabase cds = ch.getWritableDatabase();
        cds.execSQL("UPDATE tbbeli SET Cetak=Cetak+1, bUpload=0 WHERE _no=?", new Object[]{_no});
        cds.close();

        //kirim EVENT UPDATE DAFTAR BELI, KALAU INI CETAK PERTAMA
        if (jumlah_cetak==0){
            DaftarBeli.isDirty=true;
            MainActivity.bPerluUploadBeli=true;
        }
        jumlah_cetak++;
    }

    /**
     * Writes the PDF with createPdfA4 and shares it through the FileProvider authority named after
     * the package, using the same Documents path createPdfA4 writes.
     */
    private void sharePDF(){
        createPdfA4();
        File file = new File(getExternalFilesDir(null), File.separator + "Documents/" + getResources().getString(R.string.title_labelbeli).toLowerCase() + ".pdf");
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.setType("application/pdf");
        Uri apkURI = FileProvider.getUriForFile(getApplicationContext(), getPackageName() + ".fileprovider", file);
        intent.putExtra(Intent.EXTRA_STREAM, apkURI);
        startActivity(Intent.createChooser(intent,getResources().getString(R.string.share_using)));
    }

    /**
     * Starts a system print job on letter-sized media; MyPrintPDFAdapter lays out and draws the
     * pages.
     */
    public void printDocument() {
        PrintManager printManager=(PrintManager) getSystemService(PRINT_SERVICE);
        PrintAttributes.Builder builder = new PrintAttributes.Builder();
        builder.setMediaSize(PrintAttributes.MediaSize.NA_LETTER);
        printManager.print(getString(R.string.app_name) + " A4 PDF", new MyPrintPDFAdapter(this), builder.build());
    }

/**
 * Draws one PDF page: the store and note header on the first page, the table header while items
 * remain, up to 50 items from offset noBaris, and then as many footer steps as fit. Steps that do
 * not fit return early with tahapCetakFooter unchanged, so the call for the next page continues
 * the footer from that step. Calls must be made in page order with noBaris and the footer fields
 * reset before page 0.
 */
private void drawPageA4(final PdfDocument.Page page, int pageNum, boolean showMarginLine) {
    if (bMULAICETAK) {
        marginLeft=20;
        marginRight=20;
        bOverHeightItem=false;

        Canvas cv = page.getCanvas();

        //We are using 72 DPI
        int cv_DPI = cv.getDensity();
        // The canvas is switched to 72 dpi; cv_DPI keeps the previous density to scale image
        // widths, e.g. a previous density of 144 turns the 60-point logo into 60 * 144 / 72 = 120.
        cv.setDensity(72);

        int iPageNum = pageNum + 1,
            iCurrentY = yStart;

        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        DBHelper db = new DBHelper(this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
        SQLiteDatabase sqlitedb = db.getWritableDatabase();

        //jika halaman pertama
        if (iPageNum == 1) {
              //---setting---
              String sql = "SELECT * FROM tbsetting";
              Cursor c = sqlitedb.rawQuery(sql, null);
              String  catatankaki = "";
              if (c != null && c.moveToFirst()) {
                  String  namatoko = c.getString(c.getColumnIndexOrThrow(FIELD_NAMATOKO)),
                          alamattoko = c.getString(c.getColumnIndexOrThrow(FIELD_ALAMATTOKO)),
                          teleponotoko = c.getString(c.getColumnIndexOrThrow(FIELD_TELEPONTOKO));
                  catatankaki = c.getString(c.getColumnIndexOrThrow(FIELD_CATATANKAKI));

                  // Without a store name, address or phone the logo is drawn wider, 90 instead of
                  // 60.
                  int widthlogo = 60;
                  if (namatoko.isEmpty() && alamattoko.isEmpty() && teleponotoko.isEmpty()) {
                      widthlogo = 90;
                  }

                  //print logo
                  boolean ada = true;
                  int marginTopLogo = marginTop;
                  // Any exception while loading or drawing the logo marks it absent, and the store
                  // text then starts at the left margin.
                  try {
                      final Bitmap bmlg = BitmapFactory
                              .decodeFile(new File(this.getExternalFilesDir(null), File.separator + "Pictures/" + "logo.png").getAbsolutePath());
                      cv.drawBitmap(Utils.scaleBitmapToW(bmlg, widthlogo * cv_DPI / cv.getDensity()), marginLeft, marginTopLogo, paint);
                  } catch (Exception e) {
                      ada = false;
                  }

                  paint.setTextSize(largeSize);
                  iCurrentY = yStart;
                  cv.drawText(namatoko, marginLeft + (ada?widthlogo+8:0), iCurrentY, paint);

                  paint.setTextSize(normalSize);
                  // Wrap width for the address and phone: 240 with a logo, 240 + 68 = 308 without.
                  int maxwidth = (ada?0:widthlogo+8)+240;
                  int lineHeight2;
                  if (!alamattoko.isEmpty()) {
                      iCurrentY+=rowHeight;
                      lineHeight2 = Utils.drawWrappingText(cv, alamattoko, normalSize, marginLeft + (ada?widthlogo+8:0), iCurrentY, maxwidth, false);
                  } else {
                      lineHeight2 = 0;
                  }
                  // An empty address advances one row; otherwise by the height the wrapped address
                  // took.
                  iCurrentY+=(alamattoko.isEmpty()?rowHeight:lineHeight2);
                  Utils.drawWrappingText(cv, teleponotoko, normalSize, marginLeft + (ada?widthlogo+8:0), iCurrentY, maxwidth, false);
                  }
                  c.close();
              //---formnota---
              String sqlform = "SELECT * FROM tbbeli WHERE _no="+_no;
              Cursor cform = sqlitedb.rawQuery(sqlform, null);
              if (cform != null && cform.moveToFirst()) {
                  String  nama = cform.getString(cform.getColumnIndexOrThrow(FIELD_NAMA)),
                          tanggal = cform.getString(cform.getColumnIndexOrThrow(FIELD_TANGGAL)),
                          waktu = cform.getString(cform.getColumnIndexOrThrow(FIELD_WAKTU));
                  this.catatankaki=Utils.formatCatatanKaki(catatankaki,Utils.DBDateToIndoDate(tanggal),waktu);
                  total = cform.getDouble(cform.getColumnIndexOrThrow(FIELD_TOTAL));
                  bayar = cform.getDouble(cform.getColumnIndexOrThrow(FIELD_BAYAR));
                  kembali = 0;
                  sisa = 0;
                  // Same split as BacaTotal, but sisa starts at 0 and is set only when bayar falls
                  // short in the total's direction.
                  if (total>=0) {
                      if (bayar > total) {
                          kembali = bayar - total;
                      } else if (bayar < total){
                          sisa = total - bayar;
                      }
                  } else {
                      if (bayar < total) {
                          kembali = bayar - total;
                      } else if (bayar > total){
                          sisa = total - bayar;
                      }
                  }
                  catatan = cform.getString(cform.getColumnIndexOrThrow(FIELD_CATATAN));

                  paint.setTextSize(normalSize);

                  paint.setTextSize(largeSize);
                  iCurrentY = yStart;
                  // The note title, date and supplier are drawn in a right-hand block starting 340
                  // points from the left margin.
                  cv.drawText(getResources().getString(R.string.title_cetak_notapembelian), marginLeft + 340, iCurrentY, paint);

                  paint.setTextSize(normalSize);
                  iCurrentY+=rowHeight;
                  cv.drawText(LabelTanggal + ": " + Utils.DBDateToIndoBulanDate(this,tanggal), marginLeft + 340, iCurrentY, paint);
                  iCurrentY+=(rowHeight-2);
                  cv.drawText(LabelKepadaYth, marginLeft + 340, iCurrentY, paint);
                  cv.drawRect(marginLeft + 340, iCurrentY+8, pageWidth - marginRight, iCurrentY+8+tebalgaris, paint);
                  iCurrentY+=rowHeight;
                  paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
                  cv.drawText(nama, marginLeft + 340, iCurrentY, paint);
                  paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
                  cv.drawRect(marginLeft + 340, iCurrentY+8, pageWidth - marginRight, iCurrentY+8+tebalgaris, paint);

                  iCurrentY+=rowHeight+15;
              }
              cform.close();
        }

        //garis atas tabel pertama kali
        if (!bMulaiCetakFooter) {
            // Later pages shift the table header 3 points down to leave room for its top line.
            if (iPageNum!=1) iCurrentY+=3;
            cv.drawRect(marginLeft,iCurrentY-15, pageWidth - marginRight, iCurrentY-15+tebalgaris, paint);

            paint.setTextSize(normalSize);
            cv.drawText(LabelNO, marginLeft + 0, iCurrentY, paint);
            cv.drawText(LabelBANYAKNYA, marginLeft + 40, iCurrentY, paint);
            cv.drawText(LabelNAMABARANG, marginLeft + 125, iCurrentY, paint);
            // Price and amount headings are right-aligned, the amount at the right margin and the
            // price 90 points left of it.
            if(!bSembunyiHargaBeli) {
                cv.drawText(LabelHARGA, pageWidth - marginRight - 90 - Utils.getTextWidth(paint, LabelHARGA), iCurrentY, paint);
                cv.drawText(LabelJUMLAH, pageWidth - marginRight - Utils.getTextWidth(paint, LabelJUMLAH)-1, iCurrentY, paint);
            }
            iCurrentY++;
            cv.drawRect(marginLeft, iCurrentY+6, pageWidth - marginRight, iCurrentY+6+tebalgaris, paint);
            cv.drawLine(marginLeft, iCurrentY+6, pageWidth - marginRight, iCurrentY+6+tebalgaris, paint);
        }

        //---itemnota---
        ArrayList<String> arSatuan = new ArrayList<>();
        // Fetches at most 50 items from offset noBaris; with 20-point rows a 792-point page fits
        // fewer than 40, so the limit does not end a page early.
        String sqlItems = "SELECT tbbeliitem.*, IFNULL(tbbarang.Barcode,'') Barcode FROM tbbeliitem LEFT JOIN tbbarang ON tbbeliitem.NamaBarang=tbbarang.NamaBarang AND tbbeliitem.SatuanK=tbbarang.Satuan WHERE tbbeliitem._no="+_no+" ORDER BY tbbeliitem.UrutanItem ASC LIMIT "+noBaris+", 50";
        Cursor cItems = sqlitedb.rawQuery(sqlItems, null);
        if (cItems != null && cItems.moveToFirst()) {
              do {
                  String barcode = cItems.getString(cItems.getColumnIndexOrThrow(FIELD_BARCODE)),
                          namabarang = cItems.getString(cItems.getColumnIndexOrThrow(FIELD_NAMABARANG));
                  // When the item has a barcode, the name is built from the description template
                  // by replacing the barcode and item-name placeholders.
                  if (!barcode.isEmpty()) {
                      namabarang = GlobalVars.SETTINGLAIN_DESKRIPSIITEM.replace(this.getResources().getString(R.string.hint_barcode), barcode).replace(this.getResources().getString(R.string.select_deskripsiitem_1), namabarang);
                  }
                  int urutanitem = cItems.getInt(cItems.getColumnIndexOrThrow(FIELD_URUTANITEM));
                  String satuan = cItems.getString(cItems.getColumnIndexOrThrow(FIELD_SATUAN));
                  double qty = cItems.getDouble(cItems.getColumnIndexOrThrow(FIELD_QTY)),
                          hargasatuan = cItems.getDouble(cItems.getColumnIndexOrThrow(FIELD_HARGASATUAN));
                  String diskon = cItems.getString(cItems.getColumnIndexOrThrow(FIELD_DISKON));
                  // harga is the gross line amount, and the per-unit discount from
                  // Utils.hitungDiskon times the quantity gives the line discount.
                  double harga = qty * hargasatuan,
                          jumlahdisc = Utils.hitungDiskon(hargasatuan,diskon)*qty;
                  String itemCatatanItem = cItems.getString(cItems.getColumnIndexOrThrow(FIELD_CATATANITEM));
                  String stringVarian = Utils.stringVarian(this,"tbbeli",_no,urutanitem);
                  totalHargaSatuan+=hargasatuan;

                  iCurrentY += rowHeight;
                  int totaliCurrentY=iCurrentY;
                  // Projects the extra sub-lines before drawing: 20 points when both a variant and
                  // a note exist, 10 when a visible discount, a note or a variant exists.
                  if (!itemCatatanItem.isEmpty() && !stringVarian.isEmpty()) {
                      totaliCurrentY+=(20);//margin kecil karena jika ada varian dan catatanitem, maka urutan tinggi barisnya adalah normal, small, small
                  } else if (!bSembunyiHargaBeli && !diskon.isEmpty() || !itemCatatanItem.isEmpty() || !stringVarian.isEmpty()) {
                      totaliCurrentY+=(10);
                  }
                  // An item that would cross the bottom margin is left for the next page; it is
                  // not counted, so noBaris already points to it.
                  if (totaliCurrentY>pageHeight-marginBottom) {
                      bOverHeightItem=true;
                      break;
                  }

                  if (!arSatuan.contains(satuan)) {
                      arSatuan.add(satuan);
                  }
                  totqty+=qty;
                  totjenis++;
                  this.totaljumlahharga+=harga;
                  this.totaljumlahdisc+=jumlahdisc;
                  // Counted before drawing, so row numbers start at 1.
                  noBaris++;

                  paint.setTextSize(normalSize);
                  cv.drawText(noBaris+"", marginLeft + 0, iCurrentY, paint);

                  String strqty = Utils.formatQty(qty);
                  // The quantity ends 8 points before the unit column at 80, with its width
                  // measured in the current paint.
                  cv.drawText(strqty, marginLeft + 80 - Utils.getTextWidth(paint,strqty) - 8, iCurrentY, paint);
                  cv.drawText(satuan, marginLeft + 80, iCurrentY, paint);
                  cv.drawText(namabarang, marginLeft + 125, iCurrentY, paint);
                  if(!bSembunyiHargaBeli) {
                        String strhargasatuan = Utils.formatCurHargaSatuan(hargasatuan);
                        // With the setting on, a zero price or amount prints as a blank instead of
                        // a formatted zero.
                        if (hargasatuan == 0 && GlobalVars.SETTINGLAIN_HARGANOLTIDAKTAMPIL) {
                            strhargasatuan = " ";
                        }
                        cv.drawText(strhargasatuan, pageWidth - marginRight - 90 - Utils.getTextWidth(paint,strhargasatuan), iCurrentY, paint);

                        strhargasatuan = Utils.formatCur(harga);
                        if (harga == 0 && GlobalVars.SETTINGLAIN_HARGANOLTIDAKTAMPIL) {
                            strhargasatuan = " ";
                        }
                        cv.drawText(strhargasatuan, pageWidth - marginRight - Utils.getTextWidth(paint,strhargasatuan)-1, iCurrentY, paint);
                  }

                  // The discount sub-line is drawn 10 points lower in small grey italics, its text
                  // under the price column and its amount in parentheses under the amount column.
                  if (!bSembunyiHargaBeli && !diskon.isEmpty()){
                      iCurrentY+=(rowHeight-10);
                      paint.setTextSize(smallSize);
                      paint.setColor(Color.GRAY);
                      paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.ITALIC));
                      String strdiskon = Labeldisc+ " "+ diskon;
                      cv.drawText(strdiskon, pageWidth - marginRight - 90 - Utils.getTextWidth(paint,strdiskon), iCurrentY+2, paint);
                      strdiskon = "("+Utils.formatCur(jumlahdisc)+")";
                      cv.drawText(strdiskon, pageWidth - marginRight - Utils.getTextWidth(paint,strdiskon)-1, iCurrentY+2, paint);
                      paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
                      paint.setColor(Color.BLACK);
                      paint.setTextSize(normalSize);
                  }
                  if (!stringVarian.isEmpty()){
                      // A variant shares the discount's sub-line, since the discount text sits on
                      // the right and the variant on the left.
                      if (!bSembunyiHargaBeli && !diskon.isEmpty()) {
                      } else {
                          iCurrentY+=(rowHeight-10);
                      }
                      paint.setTextSize(smallSize);
                      paint.setColor(Color.GRAY);
                      paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.ITALIC));
                      if (GlobalVars.PREF_MARGINCATATANITEM_SEJAJARNAMABARANG) {
                        cv.drawText(stringVarian, marginLeft + 125, iCurrentY+2, paint);
                      } else {
                        cv.drawText(stringVarian, marginLeft, iCurrentY+2, paint);
                      }
                      paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
                      paint.setColor(Color.BLACK);
                      paint.setTextSize(normalSize);
                  }
                  if (!itemCatatanItem.isEmpty()){
                      // A note goes below the variant; without a variant it shares the discount's
                      // sub-line, and without either it takes a new sub-line.
                      if (!stringVarian.isEmpty()) {
                          iCurrentY+=(rowHeight-10);
                      } else if (!bSembunyiHargaBeli && !diskon.isEmpty()) {
                      } else {
                          iCurrentY+=(rowHeight-10);
                      }
                      paint.setTextSize(smallSize);
                      paint.setColor(Color.GRAY);
                      paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.ITALIC));
                      if (GlobalVars.PREF_MARGINCATATANITEM_SEJAJARNAMABARANG) {
                        cv.drawText(itemCatatanItem, marginLeft + 125, iCurrentY+2, paint);
                      } else {
                        cv.drawText(itemCatatanItem, marginLeft, iCurrentY+2, paint);
                      }
                      paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
                      paint.setColor(Color.BLACK);
                      paint.setTextSize(normalSize);
                  }

                  // A grey line closes each item row.
                  paint.setColor(Color.GRAY);
                  cv.drawRect(marginLeft, iCurrentY+6, pageWidth - marginRight, iCurrentY+6+tebalgaris, paint);
                  paint.setColor(Color.BLACK);
              } while (cItems.moveToNext());
        }
        cItems.close();

        if (bOverHeightItem) {
            Log.e("OVERHEIGHT___",String.valueOf(noBaris)+" "+String.valueOf(iPageNum));
            // This page ended inside the item list, so the next page starts at this item.
            this.noItemBeginPage.add(noBaris);
        } else {
            bMulaiCetakFooter = true;

            // Step 0 draws the line under the table and, in demo mode, the demo message; it needs
            // 20 more points when the message is shown.
            if (tahapCetakFooter==0) {
                //cek jika sedang mode demo
                if (Utils.SedangDemo()) {
                    bCetakDemo = true;
                }
                iCurrentY+=rowHeight;
                if (iCurrentY+(bCetakDemo?20:0)>pageHeight-marginBottom) {
                    bOverHeightFooterOnly = true;
                    return;
                } else {
                    if (bOverHeightFooterOnly) { //menggambar garis
                        // On a continuation page the line goes 12 points above yStart and the text
                        // starts 3 points below it.
                        int _iCurrentY = yStart;
                        bOverHeightFooterOnly = false;
                        cv.drawRect(marginLeft, _iCurrentY - 12, pageWidth - marginRight, _iCurrentY - 12 + tebalgaris, paint);
                        iCurrentY = _iCurrentY + 3;
                    } else {
                        cv.drawRect(marginLeft, iCurrentY - rowHeight+6, pageWidth - marginRight, iCurrentY - rowHeight+6 + tebalgaris, paint);
                    }

                    if (bCetakDemo) {
                        String pesandemo = getResources().getString(R.string.pesan_demo);
                        Utils.drawWrappingText(cv, pesandemo, mediumSize, marginLeft, iCurrentY, pageWidth - marginLeft - marginRight, true);
                    }
                }
                tahapCetakFooter++;
            }

            if (tahapCetakFooter==1) {
                // The gross total and total discount rows are printed only when both labels are
                // visible and the items carry some discount.
                if (LabelTotalJumlahDisc.equals("---") || LabelTotalJumlahDisc.equals(" ") ||
                        LabelTotalJumlahHarga.equals("---") || LabelTotalJumlahHarga.equals(" ")) {
                    bCetakTotalJumlahDisc=false;
                } else if (totaljumlahdisc>0){
                    bCetakTotalJumlahDisc=true;
                } else {
                    bCetakTotalJumlahDisc=false;
                }

                if (bCetakTotalJumlahDisc){
                    if (bCetakDemo) {
                        iCurrentY+=rowHeight;
                    }
                    if (iCurrentY>pageHeight-marginBottom) {
                        bOverHeightFooterOnly = true;
                        return;
                    } else {
                        if (bOverHeightFooterOnly) {
                            iCurrentY = yStart;
                            bOverHeightFooterOnly = false; //menggambar Total
                        }

                        if(!bSembunyiHargaBeli) {
                            String str = Utils.formatCur(this.totaljumlahharga);
                            cv.drawText(LabelTotalJumlahHarga, pageWidth - marginRight - 155, iCurrentY, paint);
                            cv.drawText(str, pageWidth - marginRight - Utils.getTextWidth(paint, str)-1, iCurrentY, paint);
                        }
                    }
                    // Cleared here so the demo spacing is applied only once.
                    bCetakDemo=false;
                }
                tahapCetakFooter++;
            }

            if (tahapCetakFooter==2) {
                if(!bSembunyiHargaBeli && bCetakTotalJumlahDisc) {
                    iCurrentY+=rowHeight;
                    if (iCurrentY>pageHeight-marginBottom) {
                        bOverHeightFooterOnly = true;
                        return;
                    } else {
                        if (bOverHeightFooterOnly) {
                            iCurrentY = yStart;
                            bOverHeightFooterOnly = false; //menggambar Total Jml. Disc.
                        }
                        String str = "("+Utils.formatCur(this.totaljumlahdisc)+")";
                        cv.drawText(LabelTotalJumlahDisc, pageWidth - marginRight - 155, iCurrentY, paint);
                        cv.drawText(str, pageWidth - marginRight - Utils.getTextWidth(paint, str)-1, iCurrentY, paint);
                    }
                }
                tahapCetakFooter++;
            }

            // holds the last amount drawn in the right column of the footer
            String str = "";

            // Step 3 draws the quantity total on the left and, on the right, the subtotal when
            // extra charges exist, or else the total.
            if (tahapCetakFooter==3){
                if(!bSembunyiHargaBeli && bCetakTotalJumlahDisc) {
                    iCurrentY+=rowHeight;
                    if (iCurrentY+(20)>pageHeight-marginBottom) {
                        bOverHeightFooterOnly = true;
                        return;
                    } else {
                        if (bOverHeightFooterOnly) {
                            int _iCurrentY = yStart;
                            bOverHeightFooterOnly = false; //menggambar garis hr disc
                            cv.drawRect(marginLeft, _iCurrentY - 12, pageWidth - marginRight, _iCurrentY - 12 + tebalgaris, paint);
                            iCurrentY = _iCurrentY + 3;
                        } else {
                            cv.drawRect(marginLeft, iCurrentY - rowHeight+6, pageWidth - marginRight, iCurrentY - rowHeight+6 + tebalgaris, paint);
                        }
                    }
                } else {
                    if (bCetakDemo) {
                        iCurrentY+=rowHeight;
                    } else {
                        iCurrentY+=6;
                    }
                    if (iCurrentY>pageHeight-marginBottom) {
                        bOverHeightFooterOnly = true;
                        return;
                    } else {
                        if (bOverHeightFooterOnly) {
                            iCurrentY = yStart;
                            bOverHeightFooterOnly = false;
                        }
                    }
                }

                //hr qty
                String keteranganTambahan = "";
                // The unit is appended only when every item uses one unit and all unit prices are
                // zero, e.g. "Total Qty: 5 pcs" for five zero-priced items in "pcs".
                if (arSatuan.size()==1) {
                    if (totalHargaSatuan==0) {
                        keteranganTambahan = " "+arSatuan.get(0);
                    }
                }
                str = LabelTotalQty +": " + Utils.formatQty(totqty) + keteranganTambahan;
                cv.drawText(str, marginLeft , iCurrentY, paint);

                if(!bSembunyiHargaBeli) {
                    if (tambah_bSubTotal) {
                        str = Utils.formatCur(this.tambah_SubTotal);
                        cv.drawText(LabelSUBTOTAL, pageWidth - marginRight - 155, iCurrentY, paint);
                        cv.drawText(str, pageWidth - marginRight - Utils.getTextWidth(paint, str)-1, iCurrentY, paint);
                    } else if (LabelTOTAL.equals("---") || LabelTOTAL.equals(" ")) {
                    } else {
                        str = Utils.formatCur(this.total);
                        cv.drawText(LabelTOTAL, pageWidth - marginRight - 155, iCurrentY, paint);
                        cv.drawText(str, pageWidth - marginRight - Utils.getTextWidth(paint, str)-1, iCurrentY, paint);
                    }
                }
                tahapCetakFooter++;
            }

            if (tahapCetakFooter==4) {
                // Step 4 shares one row between the note text and either the first extra charge
                // or, without extra charges, the paid amount.
                if (!catatan.isEmpty() || tambah_bSubTotal || (!LabelBAYAR.equals("---") && !LabelBAYAR.equals(" "))) {
                    iCurrentY+=rowHeight;
                    if (iCurrentY>pageHeight-marginBottom) {
                        bOverHeightFooterOnly = true;
                        return;
                    } else {
                        if (bOverHeightFooterOnly) {
                            iCurrentY = yStart;
                            bOverHeightFooterOnly = false;
                        }

                        if (!catatan.isEmpty()) {
                            paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.ITALIC));
                            cv.drawText(LabelCatatan + ": ", marginLeft, iCurrentY, paint);
                            Utils.drawWrappingText(cv, catatan, normalSize, marginLeft+46, iCurrentY, 310, false);
                            paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
                            // Cleared after drawing so a resumed footer does not repeat it.
                            catatan="";
                        }
                        if (!bSembunyiHargaBeli) {
                            if (tambah_bSubTotal) {
                                // Only the first enabled charge is drawn, and its flag is cleared
                                // so steps 5 to 8 draw the remaining ones in order, e.g. tax and
                                // shipping: step 4 tax, step 5 shipping, steps 6 to 8 nothing.
                                if (tambah_bDiskon) {
                                    tambah_bDiskon = false;
                                    str = "(" + Utils.formatCur(this.tambah_DiskonRp) + ")";
                                    cv.drawText(LabelDISKON + (tambah_Diskon.indexOf("%") >= 0 ? " "+tambah_Diskon : ""), pageWidth - marginRight - 155, iCurrentY, paint);
                                } else if (tambah_bPajak) { //cetak pajak baris 1
                                    tambah_bPajak = false;
                                    str = Utils.formatCur(tambah_PajakRp);
                                    cv.drawText(LabelPAJAK + (tambah_bInclusive ? " " + LabelINCLUSIVE : "") + " " + Utils.formatPersen(tambah_PajakPersen) + "%", pageWidth - marginRight - 155, iCurrentY, paint);
                                } else if (tambah_bPajak2) {
                                    tambah_bPajak2 = false;
                                    str = Utils.formatCur(tambah_Pajak2Rp);
                                    cv.drawText(LabelPAJAK2 + " " + Utils.formatPersen(tambah_Pajak2Persen) + "%", pageWidth - marginRight - 155, iCurrentY, paint);
                                } else if (tambah_bOngkir) {
                                    tambah_bOngkir = false;
                                    str = Utils.formatCur(tambah_Ongkir);
                                    cv.drawText(LabelONGKIR, pageWidth - marginRight - 155, iCurrentY, paint);
                                } else if (tambah_bLainLain) {
                                    tambah_bLainLain = false;
                                    str = Utils.formatCur(tambah_LainLain);
                                    cv.drawText(tambah_LabelLainLain, pageWidth - marginRight - 155, iCurrentY, paint);
                                }
                                cv.drawText(str, pageWidth - marginRight - Utils.getTextWidth(paint, str)-1, iCurrentY, paint);
                            } else if (!LabelBAYAR.equals("---") && !LabelBAYAR.equals(" ")) {
                                str = Utils.formatCur(this.bayar);
                                cv.drawText(LabelBAYAR, pageWidth - marginRight - 155, iCurrentY, paint);
                                cv.drawText(str, pageWidth - marginRight - Utils.getTextWidth(paint, str)-1, iCurrentY, paint);
                            }
                        }
                    }
                }
                tahapCetakFooter++;
            }

            if (tahapCetakFooter==5){
                // Steps 5 to 8 each draw the next enabled charge still flagged; each step's
                // condition lists only the charges that can still be left at that point.
                if(!bSembunyiHargaBeli && (tambah_bPajak || tambah_bPajak2 || tambah_bOngkir || tambah_bLainLain)) {
                    iCurrentY+=rowHeight;
                    if (iCurrentY>pageHeight-marginBottom) {
                        bOverHeightFooterOnly = true;
                        return;
                    } else {
                        if (bOverHeightFooterOnly) {
                            iCurrentY = yStart;
                            bOverHeightFooterOnly = false;
                        }
                        if (tambah_bPajak) {
                            tambah_bPajak=false;
                            str = Utils.formatCur(this.tambah_PajakRp);
                            cv.drawText(LabelPAJAK+(tambah_bInclusive?" "+LabelINCLUSIVE:"")+" "+ Utils.formatPersen(this.tambah_PajakPersen)+"%", pageWidth - marginRight - 155, iCurrentY, paint);
                        } else if (tambah_bPajak2) {
                            tambah_bPajak2 = false;
                            str = Utils.formatCur(tambah_Pajak2Rp);
                            cv.drawText(LabelPAJAK2 + " " + Utils.formatPersen(tambah_Pajak2Persen) + "%", pageWidth - marginRight - 155, iCurrentY, paint);
                        } else if (tambah_bOngkir) {
                            tambah_bOngkir = false;
                            str = Utils.formatCur(tambah_Ongkir);
                            cv.drawText(LabelONGKIR, pageWidth - marginRight - 155, iCurrentY, paint);
                        } else if (tambah_bLainLain) {
                            tambah_bLainLain = false;
                            str = Utils.formatCur(tambah_LainLain);
                            cv.drawText(tambah_LabelLainLain, pageWidth - marginRight - 155, iCurrentY, paint);
                        }
                        cv.drawText(str, pageWidth - marginRight - Utils.getTextWidth(paint, str)-1, iCurrentY, paint);
                    }
                }
                tahapCetakFooter++;
            }

            if (tahapCetakFooter==6){
                if(!bSembunyiHargaBeli && (tambah_bPajak2 || tambah_bOngkir || tambah_bLainLain)) {
                    iCurrentY+=rowHeight;
                    if (iCurrentY>pageHeight-marginBottom) {
                        bOverHeightFooterOnly = true;
                        return;
                    } else {
                        if (bOverHeightFooterOnly) {
                            iCurrentY = yStart;
                            bOverHeightFooterOnly = false;
                        }
                        if (tambah_bPajak2) {
                            tambah_bPajak2 = false;
                            str = Utils.formatCur(tambah_Pajak2Rp);
                            cv.drawText(LabelPAJAK2 + " " + Utils.formatPersen(tambah_Pajak2Persen) + "%", pageWidth - marginRight - 155, iCurrentY, paint);
                        } else if (tambah_bOngkir) {
                            tambah_bOngkir = false;
                            str = Utils.formatCur(tambah_Ongkir);
                            cv.drawText(LabelONGKIR, pageWidth - marginRight - 155, iCurrentY, paint);
                        } else if (tambah_bLainLain) {
                            tambah_bLainLain = false;
                            str = Utils.formatCur(tambah_LainLain);
                            cv.drawText(tambah_LabelLainLain, pageWidth - marginRight - 155, iCurrentY, paint);
                        }
                        cv.drawText(str, pageWidth - marginRight - Utils.getTextWidth(paint, str)-1, iCurrentY, paint);
                    }
                }
                tahapCetakFooter++;
            }

            if (tahapCetakFooter==7){
                if(!bSembunyiHargaBeli && (tambah_bOngkir || tambah_bLainLain)) {
                    iCurrentY+=rowHeight;
                    if (iCurrentY>pageHeight-marginBottom) {
                        bOverHeightFooterOnly = true;
                        return;
                    } else {
                        if (bOverHeightFooterOnly) {
                            iCurrentY = yStart;
                            bOverHeightFooterOnly = false;
                        }
                        if (tambah_bOngkir) {
                            tambah_bOngkir = false;
                            str = Utils.formatCur(tambah_Ongkir);
                            cv.drawText(LabelONGKIR, pageWidth - marginRight - 155, iCurrentY, paint);
                        } else if (tambah_bLainLain) {
                            tambah_bLainLain = false;
                            str = Utils.formatCur(tambah_LainLain);
                            cv.drawText(tambah_LabelLainLain, pageWidth - marginRight - 155, iCurrentY, paint);
                        }
                        cv.drawText(str, pageWidth - marginRight - Utils.getTextWidth(paint, str)-1, iCurrentY, paint);
                    }
                }
                tahapCetakFooter++;
            }

            if (tahapCetakFooter==8){
                if(!bSembunyiHargaBeli && tambah_bLainLain) {
                    iCurrentY+=rowHeight;
                    if (iCurrentY>pageHeight-marginBottom) {
                        bOverHeightFooterOnly = true;
                        return;
                    } else {
                        if (bOverHeightFooterOnly) {
                            iCurrentY = yStart;
                            bOverHeightFooterOnly = false;
                        }
                        if (tambah_bLainLain) {
                            tambah_bLainLain = false;
                            str = Utils.formatCur(tambah_LainLain);
                            cv.drawText(tambah_LabelLainLain, pageWidth - marginRight - 155, iCurrentY, paint);
                        }
                        cv.drawText(str, pageWidth - marginRight - Utils.getTextWidth(paint, str)-1, iCurrentY, paint);
                    }
                }
                tahapCetakFooter++;
            }

            // With extra charges the total comes after them here; without them it was drawn in
            // step 3.
            if (tahapCetakFooter==9){
                if(!bSembunyiHargaBeli && !LabelTOTAL.equals("---") && !LabelTOTAL.equals(" ")) {
                    if (tambah_bSubTotal) {
                        iCurrentY+=rowHeight;
                        if (iCurrentY>pageHeight-marginBottom) {
                            bOverHeightFooterOnly = true;
                            return;
                        } else {
                            if (bOverHeightFooterOnly) {
                                iCurrentY = yStart;
                                bOverHeightFooterOnly = false;
                            }
                            str = Utils.formatCur(this.total);
                            cv.drawText(LabelTOTAL, pageWidth - marginRight - 155, iCurrentY, paint);
                            cv.drawText(str, pageWidth - marginRight - Utils.getTextWidth(paint, str)-1, iCurrentY, paint);
                        }
                    }
                }
                tahapCetakFooter++;
            }

            if (tahapCetakFooter==10){
                // With extra charges the paid amount gets its own row here; without them step 4
                // drew it.
                if(!bSembunyiHargaBeli && !LabelBAYAR.equals("---") && !LabelBAYAR.equals(" ")) {
                    if (tambah_bSubTotal) {
                        iCurrentY+=rowHeight;
                        if (iCurrentY>pageHeight-marginBottom) {
                            bOverHeightFooterOnly = true;
                            return;
                        } else {
                            if (bOverHeightFooterOnly) {
                                iCurrentY = yStart;
                                bOverHeightFooterOnly = false;
                            }
                            str = Utils.formatCur(this.bayar);
                            cv.drawText(LabelBAYAR, pageWidth - marginRight - 155, iCurrentY, paint);
                            cv.drawText(str, pageWidth - marginRight - Utils.getTextWidth(paint, str)-1, iCurrentY, paint);
                        }
                    }
                }
                tahapCetakFooter++;
            }

            if (tahapCetakFooter==11){
                if(!bSembunyiHargaBeli) {
                    if (!LabelKEMBALI.equals("---") && !LabelKEMBALI.equals(" ")) {
                        // Same rule as the screen: kembali shows when nothing is owed in the
                        // total's direction, including an exact payment showing 0.
                        if ((total>=0 && kembali>=0 && sisa<=0) || (total<0 && kembali<=0 && sisa>=0)) {
                            iCurrentY+=rowHeight;
                            if (iCurrentY>pageHeight-marginBottom) {
                                bOverHeightFooterOnly = true;
                                return;
                            } else {
                                if (bOverHeightFooterOnly) {
                                    iCurrentY = yStart;
                                    bOverHeightFooterOnly = false;
                                }
                                str = Utils.formatCur(this.kembali);
                                cv.drawText(LabelKEMBALI, pageWidth - marginRight - 155, iCurrentY, paint);
                                cv.drawText(str, pageWidth - marginRight - Utils.getTextWidth(paint, str)-1, iCurrentY, paint);
                            }
                        }
                    }
                }
                tahapCetakFooter++;
            }

            if (tahapCetakFooter==12){
                if(!bSembunyiHargaBeli && !LabelSISA.equals("---") && !LabelSISA.equals(" ")) {
                    // Only a positive balance is printed in this step.
                    if (sisa > 0) {
                        iCurrentY+=rowHeight;
                        if (iCurrentY>pageHeight-marginBottom) {
                            bOverHeightFooterOnly = true;
                            return;
                        } else {
                            if (bOverHeightFooterOnly) {
                                iCurrentY = yStart;
                                bOverHeightFooterOnly = false;
                            }
                            str = Utils.formatCur(this.sisa);
                            cv.drawText(LabelSISA, pageWidth - marginRight - 155, iCurrentY, paint);
                            cv.drawText(str, pageWidth - marginRight - Utils.getTextWidth(paint, str)-1, iCurrentY, paint);
                        }
                    }
                }
                tahapCetakFooter++;
            }

            if (tahapCetakFooter==13){
                // Signature captions are drawn 30 points below, the receiving caption on the left
                // and the sender caption under the right column.
                if(((!LabelTandaTerima.equals("---") && !LabelTandaTerima.equals(" ")) ||
                    (!LabelHormatKami.equals("---") && !LabelHormatKami.equals(" ")))){
                    iCurrentY+=(rowHeight+10);
                    if (iCurrentY>pageHeight-marginBottom) {
                        bOverHeightFooterOnly = true;
                        return;
                    } else {
                        if (bOverHeightFooterOnly) {
                            iCurrentY = yStart;
                            bOverHeightFooterOnly = false;
                        }
                        if (!LabelTandaTerima.equals("---") && !LabelTandaTerima.equals(" ")) {
                            cv.drawText(LabelTandaTerima, marginLeft + 54, iCurrentY, paint);
                        }
                        if (!LabelHormatKami.equals("---") && !LabelHormatKami.equals(" ")) {
                            int leftHormatKami = pageWidth - marginRight - 155 + 24;
                            cv.drawText(LabelHormatKami, leftHormatKami, iCurrentY, paint);
                        }
                    }
                }
                tahapCetakFooter++;
            }

            if (tahapCetakFooter==14){
                iCurrentY+=5;

                //cetak ttd gambar_kanan
                try {
                    final Bitmap bmlg = BitmapFactory
                            .decodeFile(new File(this.getExternalFilesDir(null), File.separator + "Signature/ttd.png").getAbsolutePath());
                    int barisHeight = (int) ((double) 172 / bmlg.getWidth() * bmlg.getHeight());
                    if (iCurrentY+barisHeight>pageHeight-marginBottom) {
                        bOverHeightFooterOnly = true;
                        return;
                    } else {
                        if (bOverHeightFooterOnly) {
                            iCurrentY = yStart-12;
                            bOverHeightFooterOnly = false;
                        }
                        int widthttd = 172;
                        widthttd = widthttd * cv_DPI / cv.getDensity();
                        cv.drawBitmap(Utils.scaleBitmapToW(bmlg, widthttd), pageWidth - marginRight - 155 - 32, iCurrentY, paint);
                    }
                } catch (Exception e) {
                }

                //cetak ttd gambar_kiri
                try {
                    // A per-note signature image named after _no is drawn on the left when it
                    // loads.
                    final Bitmap bmlgsignature = BitmapFactory
                            .decodeFile(new File(this.getExternalFilesDir(null), File.separator + "Signature/" + _no + ".png").getAbsolutePath());
                    int widthsignature = 172;
                    widthsignature = widthsignature * cv_DPI / cv.getDensity();
                    cv.drawBitmap(Utils.scaleBitmapToW(bmlgsignature, widthsignature), marginLeft, iCurrentY, paint);
                } catch (Exception e) {
                }

                //catatanKaki
                iCurrentY+=(rowHeight-10);
                // The footer text is wrapped in a 200-point box centred on the page: (576 - 20 +
                // 20 - 200) / 2 = 188.
                Utils.drawWrappingText(cv, this.catatankaki, normalSize, (pageWidth-marginRight+marginLeft-200)/2, iCurrentY, 200, true);

                tahapCetakFooter++;
            }
        }

        // Reached only when the footer was not interrupted, so the next call starts from step 0.
        tahapCetakFooter = 0;
        // After a completed footer drawing stops; the remaining estimated pages stay empty.
        if (bMulaiCetakFooter) {
            bMULAICETAK=false;
        }

        db.close();
    }
}

    /**
     * Renders all estimated pages into a PdfDocument and saves it under Documents in the app's
     * external files folder; it resets the drawing state first, since drawPageA4 keeps its
     * progress in fields.
     */
    private void createPdfA4() {
        marginBottom = 26;
        bMULAICETAK = true;
        bOverHeightItem = false;
        bOverHeightFooterOnly = false;
        bMulaiCetakFooter = false;
        tahapCetakFooter = 0;
        tahapCetakItemStruk = 0;

        int i = 0;
        int j = 0;

        BacaTambahan();

        DBHelper mydbhelper = new DBHelper(InputBeli.this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
        SQLiteDatabase db = mydbhelper.getWritableDatabase();

        //hitung jumlah baris lines yg dicetak
        //ambil yg tanpa catatan
        Cursor c = db.rawQuery("SELECT COUNT(*) tot FROM tbbeliitem WHERE _no=" + _no + " AND TRIM(CatatanItem)='' AND TRIM(Diskon)=''", null);
        if (c != null && c.moveToFirst()) {
            i = c.getInt(c.getColumnIndexOrThrow("tot"));
        }
        c.close();
        //ambil yg punya catatan
        c = db.rawQuery("SELECT COUNT(*) tot FROM tbbeliitem WHERE _no=" + _no + " AND (TRIM(CatatanItem)<>'' OR TRIM(Diskon)<>'')", null);
        if (c != null && c.moveToFirst()) {
            j = c.getInt(c.getColumnIndexOrThrow("tot"));
        }
        c.close();

        mydbhelper.close();

        int htetap = pageHeaderHeightA4 + pageFooterHeightA4;
        if (GlobalVars.NONOTA_PAKAI) htetap += 10;
        int tinggimsk = pageHeight - marginTop - marginBottom;
        // Example: 10 plain items, 2 with notes, no extras and footer 165 give 120 + 165 + 200 +
        // 60 = 545 points against a usable 740.
        int tinggiall = htetap +
                i * 20 +
                j * 30 +
                (htambahtotal * 20) +
                (htambahvarian * 10);
        // tambahan 22 per halaman, dikurangi 3
        int kali22 = (tinggiall / tinggimsk + 1) * 22 - 3;
        tinggiall = (tinggiall + kali22);
        totalPages = tinggiall / tinggimsk + 1;

        // Counters and page starts are cleared so drawPageA4 begins with the first item and fresh
        // totals.
        noBaris = 0;
        noItemBeginPage.clear();
        noItemBeginPage.add(0);
        totqty = 0;
        totaljumlahharga = 0;
        totaljumlahdisc = 0;
        totjenis = 0;
        totalHargaSatuan = 0;

        // create a new document
        PdfDocument document = new PdfDocument();

        for (int j1 = 0; j1 < totalPages; j1++) {
            // create a page description
            int pageNumber = j1;
            PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(pageWidth, pageHeight, pageNumber).create();
            PdfDocument.Page page = document.startPage(pageInfo);

            drawPageA4(page, j1, true);

            // finish the page
            document.finishPage(page);
        }

        // saving Pdf
        File output = new File(this.getExternalFilesDir(null), File.separator + "Documents");
        // The Documents folder is created when missing; the file name comes from the lower-cased
        // title resource.
        if (!output.exists()) {
            output.mkdirs();
        }
        String filePath = output + "/" + getResources().getString(R.string.title_labelbeli).toLowerCase() + ".pdf";
        File file = new File(filePath);
        FileOutputStream fos;

        try {
            fos = new FileOutputStream(file);
            document.writeTo(fos);
        } catch (IOException e) {
            Toast.makeText(this, "Error: " + e.toString(), Toast.LENGTH_LONG).show();
        }

        // close the document
        document.close();

    }

    /**
     * Loads the extra charges of the note into the tambah_ fields and counts rows for the page
     * estimate; these flags are consumed by drawPageA4 as it draws each charge.
     */
    private void BacaTambahan() {
        DBHelper mydbhelper = new DBHelper(InputBeli.this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
        SQLiteDatabase db = mydbhelper.getWritableDatabase();

        htambahtotal = 0;
        tambah_bSubTotal = false;
        // Fallback label for the other-charges row when the note stores none.
        tambah_LabelLainLain = getResources().getString(R.string.preview_lainlain);
        Cursor c = db.rawQuery("SELECT * FROM tbbeli WHERE _no=" + _no, null);
        if (c != null && c.moveToFirst()) {
            tambah_SubTotal = c.getDouble(c.getColumnIndexOrThrow(FIELD_SUBTOTAL));
            tambah_bDiskon = (c.getInt(c.getColumnIndexOrThrow(FIELD_bDISKON)) == 1);
            tambah_Diskon = c.getString(c.getColumnIndexOrThrow(FIELD_DISKON));
            tambah_DiskonRp = c.getDouble(c.getColumnIndexOrThrow(FIELD_DISKONRP));
            if (tambah_bDiskon) htambahtotal++;
            tambah_bPajak = (c.getInt(c.getColumnIndexOrThrow(FIELD_bPAJAK)) == 1);
            tambah_bInclusive = (c.getInt(c.getColumnIndexOrThrow(FIELD_bINCLUSIVE)) == 1);
            tambah_PajakPersen = c.getDouble(c.getColumnIndexOrThrow(FIELD_PAJAKPERSEN));
            tambah_PajakRp = c.getDouble(c.getColumnIndexOrThrow(FIELD_PAJAKRP));
            if (tambah_bPajak) htambahtotal++;
            tambah_bPajak2 = (c.getInt(c.getColumnIndexOrThrow(FIELD_bPAJAK2)) == 1);
            tambah_Pajak2Persen = c.getDouble(c.getColumnIndexOrThrow(FIELD_PAJAK2PERSEN));
            tambah_Pajak2Rp = c.getDouble(c.getColumnIndexOrThrow(FIELD_PAJAK2RP));
            if (tambah_bPajak2) htambahtotal++;
            tambah_bOngkir = (c.getInt(c.getColumnIndexOrThrow(FIELD_bONGKIR)) == 1);
            tambah_Ongkir = c.getDouble(c.getColumnIndexOrThrow(FIELD_ONGKIR));
            if (tambah_bOngkir) htambahtotal++;
            tambah_bLainLain = (c.getInt(c.getColumnIndexOrThrow(FIELD_bLAINLAIN)) == 1);
            String LabelLainLainDB = c.getString(c.getColumnIndexOrThrow(FIELD_LABELLAINLAIN));
            if (!LabelLainLainDB.isEmpty()) tambah_LabelLainLain = LabelLainLainDB;
            tambah_LainLain = c.getDouble(c.getColumnIndexOrThrow(FIELD_LAINLAIN));
            if (tambah_bLainLain) htambahtotal++;
            // The subtotal row is counted on top of the charges, e.g. discount and tax give 2 + 1
            // = 3 extra rows.
            if (htambahtotal > 0) {
                htambahtotal++;
                tambah_bSubTotal = true;
            }
        }
        c.close();

        htambahvarian = 0;
        // Grouping by UrutanItem counts items with at least one variant, not variant rows.
        c = db.rawQuery("SELECT * FROM tbbeliitemvarian WHERE _no=" + _no + " GROUP BY UrutanItem", null);
        if (c != null && c.moveToFirst()) {
            do {
                htambahvarian++;
            } while (c.moveToNext());
        }
        c.close();
    }

    /**
     * Loads every print label from tbsetting, using resource strings when a stored label is empty.
     */
    private void BacaLabel() {
        DBHelper mydbhelper = new DBHelper(InputBeli.this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
        SQLiteDatabase db = mydbhelper.getWritableDatabase();

        Cursor c = db.rawQuery("SELECT * FROM tbsetting", null);
        if (c != null && c.moveToFirst()) {
            String LabelNoNotaDB = c.getString(c.getColumnIndexOrThrow("LabelNoNota"));
            LabelNoNota = getResources().getString(R.string.preview_nonota);
            if (!LabelNoNotaDB.isEmpty()) LabelNoNota = LabelNoNotaDB;
            String LabelTanggalDB = c.getString(c.getColumnIndexOrThrow("LabelTanggal"));
            LabelTanggal = getResources().getString(R.string.preview_tanggal);
            if (!LabelTanggalDB.isEmpty()) LabelTanggal = LabelTanggalDB;
            LabelKepadaYth = getResources().getString(R.string.preview_dariyth);
            String LabelNODB = c.getString(c.getColumnIndexOrThrow("LabelNO"));
            LabelNO = getResources().getString(R.string.preview_nobaris);
            if (!LabelNODB.isEmpty()) LabelNO = LabelNODB;
            String LabelBANYAKNYADB = c.getString(c.getColumnIndexOrThrow("LabelBANYAKNYA"));
            LabelBANYAKNYA = getResources().getString(R.string.preview_banyaknya);
            if (!LabelBANYAKNYADB.isEmpty()) LabelBANYAKNYA = LabelBANYAKNYADB;
            String LabelNAMABARANGDB = c.getString(c.getColumnIndexOrThrow("LabelNAMABARANG"));
            LabelNAMABARANG = getResources().getString(R.string.preview_namabarang);
            if (!LabelNAMABARANGDB.isEmpty()) LabelNAMABARANG = LabelNAMABARANGDB;
            String LabelHARGADB = c.getString(c.getColumnIndexOrThrow("LabelHARGA"));
            LabelHARGA = getResources().getString(R.string.preview_harga);
            if (!LabelHARGADB.isEmpty()) LabelHARGA = LabelHARGADB;
            String LabelDiscDB = c.getString(c.getColumnIndexOrThrow("Labeldisc"));
            Labeldisc = getResources().getString(R.string.label_disc);
            if (!LabelDiscDB.isEmpty()) Labeldisc = LabelDiscDB;
            String LabelJUMLAHDB = c.getString(c.getColumnIndexOrThrow("LabelJUMLAH"));
            LabelJUMLAH = getResources().getString(R.string.preview_jumlah);
            if (!LabelJUMLAHDB.isEmpty()) LabelJUMLAH = LabelJUMLAHDB;
            //label total jumlah bisa ditimpa oleh tag di kolom SettingLain
            LabelTotalJumlahHarga = getResources().getString(R.string.preview_totaljumlahharga);
            LabelTotalJumlahDisc = getResources().getString(R.string.preview_totaljumlahdisc);
            String SettingLainDB = c.getString(c.getColumnIndexOrThrow("SettingLain"));
            // The total labels can come from SettingLain in the form "|TAG=value|"; the text
            // between "=" and the next "|" is taken, so the value must be followed by a "|".
            String labeltag = "|" + GlobalVars.TAG_SETTINGLAIN_LABELTOTALJUMLAHHARGA + "=";
            if (SettingLainDB.contains(labeltag)) {
                int pos = SettingLainDB.indexOf(labeltag);
                String lblTemp = SettingLainDB.substring(pos);
                lblTemp = lblTemp.replace(labeltag, "");
                pos = lblTemp.indexOf("|");
                lblTemp = lblTemp.substring(0, pos);
                if (!lblTemp.isEmpty()) LabelTotalJumlahHarga = lblTemp;
            }
            labeltag = "|" + GlobalVars.TAG_SETTINGLAIN_LABELTOTALJUMLAHDISC + "=";
            if (SettingLainDB.contains(labeltag)) {
                int pos = SettingLainDB.indexOf(labeltag);
                String lblTemp = SettingLainDB.substring(pos);
                lblTemp = lblTemp.replace(labeltag, "");
                pos = lblTemp.indexOf("|");
                lblTemp = lblTemp.substring(0, pos);
                if (!lblTemp.isEmpty()) LabelTotalJumlahDisc = lblTemp;
            }

            String LabelSUBTOTALDB = c.getString(c.getColumnIndexOrThrow("LabelSUBTOTAL"));
            LabelSUBTOTAL = getResources().getString(R.string.preview_subtotal);
            if (!LabelSUBTOTALDB.isEmpty()) LabelSUBTOTAL = LabelSUBTOTALDB;
            String LabelDISKONDB = c.getString(c.getColumnIndexOrThrow("LabelDISKON"));
            LabelDISKON = getResources().getString(R.string.preview_diskon);
            if (!LabelDISKONDB.isEmpty()) LabelDISKON = LabelDISKONDB;
            String LabelPAJAKDB = c.getString(c.getColumnIndexOrThrow("LabelPAJAK"));
            LabelPAJAK = getResources().getString(R.string.preview_pajak);
            if (!LabelPAJAKDB.isEmpty()) LabelPAJAK = LabelPAJAKDB;
            String LabelINCLUSIVEDB = c.getString(c.getColumnIndexOrThrow("LabelINCLUSIVE"));
            LabelINCLUSIVE = getResources().getString(R.string.preview_inclusive);
            if (!LabelINCLUSIVEDB.isEmpty()) LabelINCLUSIVE = LabelINCLUSIVEDB;
            String LabelPAJAK2DB = c.getString(c.getColumnIndexOrThrow("LabelPAJAK2"));
            LabelPAJAK2 = getResources().getString(R.string.preview_pajak2);
            if (!LabelPAJAK2DB.isEmpty()) LabelPAJAK2 = LabelPAJAK2DB;
            String LabelONGKIRDB = c.getString(c.getColumnIndexOrThrow("LabelONGKIR"));
            LabelONGKIR = getResources().getString(R.string.preview_ongkir);
            if (!LabelONGKIRDB.isEmpty()) LabelONGKIR = LabelONGKIRDB;
            String LabelTOTALDB = c.getString(c.getColumnIndexOrThrow("LabelTOTAL"));
            LabelTOTAL = getResources().getString(R.string.preview_total);
            if (!LabelTOTALDB.isEmpty()) LabelTOTAL = LabelTOTALDB;
            String LabelBAYARDB = c.getString(c.getColumnIndexOrThrow("LabelBAYAR"));
            LabelBAYAR = getResources().getString(R.string.preview_bayar);
            if (!LabelBAYARDB.isEmpty()) LabelBAYAR = LabelBAYARDB;
            String LabelSISADB = c.getString(c.getColumnIndexOrThrow("LabelSISA"));
            LabelSISA = getResources().getString(R.string.preview_sisa);
            if (!LabelSISADB.isEmpty()) LabelSISA = LabelSISADB;
            String LabelKEMBALIDB = c.getString(c.getColumnIndexOrThrow("LabelKEMBALI"));
            LabelKEMBALI = getResources().getString(R.string.preview_kembali);
            if (!LabelKEMBALIDB.isEmpty()) LabelKEMBALI = LabelKEMBALIDB;
            String LabelTotalQtyDB = c.getString(c.getColumnIndexOrThrow("LabelTotalQty"));
            LabelTotalQty = getResources().getString(R.string.preview_totalqty);
            if (!LabelTotalQtyDB.isEmpty()) LabelTotalQty = LabelTotalQtyDB;
            String LabelHormatKamiDB = c.getString(c.getColumnIndexOrThrow("LabelHormatKami"));
            LabelHormatKami = getResources().getString(R.string.preview_hormatkami);
            if (!LabelHormatKamiDB.isEmpty()) LabelHormatKami = LabelHormatKamiDB;
            String LabelTandaTerimaDB = c.getString(c.getColumnIndexOrThrow("LabelTandaTerima"));
            LabelTandaTerima = getResources().getString(R.string.preview_tandaterima);
            if (!LabelTandaTerimaDB.isEmpty()) LabelTandaTerima = LabelTandaTerimaDB;
            // The receiving caption is set empty here regardless of the stored value.
            LabelTandaTerima = "";   //dimatikan
            String LabelCatatanDB = c.getString(c.getColumnIndexOrThrow("LabelCatatan"));
            LabelCatatan = getResources().getString(R.string.preview_catatan);
            if (!LabelCatatanDB.isEmpty()) LabelCatatan = LabelCatatanDB;
        }
    }

    /**
     * Returns true only when all four permissions are held; EasyPermissions re-runs this method
     * through the annotation after RC_BLUETOOTH is granted.
     */
    @AfterPermissionGranted(RC_BLUETOOTH)
    private boolean setupBluetooth() {
        boolean berhasil = false;
        String[] perms = {
                Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
        };
        if (!EasyPermissions.hasPermissions(this, perms)) {
            EasyPermissions.requestPermissions(this, "You need bluetooth permission", RC_BLUETOOTH, perms);
        } else {
            berhasil = true;
        }
        if (berhasil) {
            if (mService == null) {
                // The service is created once and reused, with a handler that reports connection
                // events back to this activity.
                mService = new BluetoothService(this, new BluetoothHandler(this));
            }
        } else {
            Utils.enableRuntimePermissionToBluetooth(this);
        }
        return berhasil;
    }

    @Override
    public void onDeviceConnected() {
        // On connection the status line is hidden, the first chosen address is stored as the
        // default printer, and the pending print is sent.
        lblStatus.setText("");
        lblStatus.setVisibility(View.GONE);

        if (macAddressPrinterTersimpan.isEmpty()) {
            macAddressPrinterTersimpan = macAddressPrinterDipilih;
            Utils.SimpanSetting(this, "PrinterBluetooth", macAddressPrinterTersimpan);
        }

        isPrinterReady = true;
        cobalagi = 0;
        printText();
    }

    @Override
    public void onDeviceConnecting() {
        lblStatus.setText("Sedang menghubungkan...");
        lblStatus.setVisibility(View.VISIBLE);
    }

    @Override
    public void onDeviceConnectionLost() {
        isPrinterReady = false;
        lblStatus.setText("Koneksi perangkat terputus");
        lblStatus.setVisibility(View.VISIBLE);
    }

    @Override
    public void onDeviceUnableToConnect() {
        isPrinterReady = false;

        // A known printer is retried; cobalagi goes 0, 1, 2 across three retries before the device
        // list opens and the stored address is forgotten.
        if (!macAddressPrinterTersimpan.isEmpty()) {
            // coba sambung ulang maksimal 3 kali, lalu minta pilih printer
            if (cobalagi < 3) {
                lblStatus.setText("Sedang menghubungkan...");
                lblStatus.setVisibility(View.VISIBLE);
                cobalagi++;
                if (setupBluetooth()) {
                    printText();
                }
            } else {
                lblStatus.setText("Tidak dapat terhubung ke perangkat");
                lblStatus.setVisibility(View.VISIBLE);
                macAddressPrinterTersimpan = "";

                Intent intent = new Intent(InputBeli.this, DeviceActivity.class);
                startActivityForResult(intent, RC_CONNECT_DEVICE);
            }
        } else {
            // Without a stored printer the failure is only reported; the user picks a printer on
            // the next print.
            lblStatus.setText("Tidak dapat terhubung ke perangkat");
            lblStatus.setVisibility(View.VISIBLE);
        }
    }

	/* PRINT text() */
	
	public void printText() {
		GlobalVars.TIPE_PRINTER= Utils.bacaIntPreferences(this,GlobalVars.PREF_TIPEPRINTER);
		String l = "\n";
		// Printers of the ZPL type get CRLF line ends, the others LF only.
		if (GlobalVars.TIPE_PRINTER==GlobalVars.PRINTER_ZPL) l = "\r\n";
		
		sep = (new String(new char[GlobalVars.SETTING_JUMLAHKARAKTER_PERBARIS])).replace("\0", "-");
		
		int lebar_qty=Utils.bacaIntPreferences(InputBeli.this, GlobalVars.PREF_TAG_CETAKBELI_LEBARQTY);
		int lebar_satuan=Utils.bacaIntPreferences(InputBeli.this,GlobalVars.PREF_TAG_CETAKBELI_LEBARSATUAN);
		int lebar_jumlahharga=Utils.bacaIntPreferences(InputBeli.this,GlobalVars.PREF_TAG_CETAKBELI_LEBARJUMLAHHARGA);
		// A stored width of 0 means unset, so the column falls back to the default width.
		if (lebar_qty==0) lebar_qty=GlobalVars.PREF_CETAKBELI_LEBARQTY;
		if (lebar_satuan==0) lebar_satuan=GlobalVars.PREF_CETAKBELI_LEBARSATUAN;
		if (lebar_jumlahharga==0) lebar_jumlahharga=GlobalVars.PREF_CETAKBELI_LEBARJUMLAHHARGA;
		
		int lebarJumlahHarga1 =lebar_jumlahharga-1;
		
		String lfPerRow = "";
		// With the setting on, an extra line break is appended after each formatted row.
		if (Utils.bacaPreferences(InputBeli.this, GlobalVars.PREF_SENDLFPERROW)) lfPerRow = l;
		
		boolean autoCutter = Utils.bacaPreferences(InputBeli.this, GlobalVars.PREF_AUTOCUTTER);

		// Nothing is printed when the service reports Bluetooth as unavailable.
		if(mService.isAvailable() == false) return ;
		
		if (isPrinterReady) {
			
			printImage();
			
			String no = _no;
			
			// Receipt totals are recomputed from the database, so the values left by a PDF render
			// are cleared first.
			totalHargaSatuan =0;
			totaljumlahharga=0; totaljumlahdisc=0; 
			totalHargaSatuan =0;
			
			mService.write(PrinterCommands.ESC_ALIGN_CENTER);

			byte[] normalsize = new byte[] { 0x1b, 0x21, 0x00 };
			byte[] doublewidth = new byte[] { 0x1b, 0x21, 0x10 };
			
			/* PRINT Header -- NamaToko, Alamat, Telepon, CatatanKaki */
			
			DBHelper dbHelper = new DBHelper(InputBeli.this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
			SQLiteDatabase myDB = dbHelper.getWritableDatabase();
			Cursor Cur = myDB.rawQuery("SELECT * FROM tbsetting", null);
			String str_NamaToko="", str_Alamat="", str_Telepon="", str_CatatanKaki="";
			if ((Cur != null) && Cur.moveToFirst()) {
				str_NamaToko = Cur.getString(Cur.getColumnIndexOrThrow("NamaToko")).replace("\n",l);
				str_Alamat = Cur.getString(Cur.getColumnIndexOrThrow("Alamat")).replace("\n",l);
				str_Telepon = Cur.getString(Cur.getColumnIndexOrThrow("Telepon"));
				str_CatatanKaki = Cur.getString(Cur.getColumnIndexOrThrow("CatatanKaki")).replace("\n",l);
			}
			Cur.close();
			
			// ZPL output gets the header texts centred to the separator width by Utils.rataTengah.
			if (GlobalVars.TIPE_PRINTER==GlobalVars.PRINTER_ZPL) {
				str_NamaToko = Utils.rataTengah(str_NamaToko, sep.length());
				str_Alamat = Utils.rataTengah(str_Alamat, sep.length());
				str_Telepon = Utils.rataTengah(str_Telepon, sep.length());
				str_CatatanKaki = Utils.rataTengah(str_CatatanKaki, sep.length());
			}
			
			/* Print Header */
			
			mService.write(doublewidth);
			// the trailing line break is sent as a separate feed after switching back to normal size
			String textNamaToko = str_NamaToko;
			// The name goes out between the doublewidth and normalsize byte sequences; a trailing
			// line break is removed here and sent as a FEED_LINE after switching back.
			if (!str_NamaToko.isEmpty()) {
				if(str_NamaToko.substring(str_NamaToko.length()-1).equals(l)) textNamaToko = str_NamaToko.substring(0,str_NamaToko.length()-1);
			}

			mService.sendMessage(Utils.encodeNonAscii(textNamaToko), "");
			mService.write(normalsize);
			
			if (!str_NamaToko.isEmpty()) {
				if(str_NamaToko.substring(str_NamaToko.length()-1).equals(l)) mService.write(PrinterCommands.FEED_LINE);
			}
			
			String textAlamatTelepon = "";
			// Address and phone are joined with one line break only when both exist.
			if (!str_Alamat.isEmpty()) textAlamatTelepon += str_Alamat;
			if (!str_Alamat.isEmpty() && !str_Telepon.isEmpty()) textAlamatTelepon += l;
			if (!str_Telepon.isEmpty()) textAlamatTelepon += str_Telepon;
			
			if (!textAlamatTelepon.isEmpty()) {
				mService.sendMessage(Utils.encodeNonAscii(textAlamatTelepon), "");
				mService.write(PrinterCommands.FEED_LINE);
			} else {
				mService.write(PrinterCommands.FEED_LINE);
			}
			
			// Extra charges must be loaded here because the totals block below reads the tambah_
			// fields.
			BacaTambahan();
			
			mService.write(PrinterCommands.ESC_ALIGN_LEFT);
			
			Cur = myDB.rawQuery("SELECT * FROM tbbeli WHERE _no=?", new String[]{String.valueOf(no)});
			
			String Tanggal="", Nama="", Catatan="";
			
			String JenisNota = "";
			if ((Cur != null) && Cur.moveToFirst()) {
				JenisNota = getResources().getString(R.string.title_daftarbeli);
				Tanggal = Cur.getString(Cur.getColumnIndexOrThrow("Tanggal"));
				Nama = Cur.getString(Cur.getColumnIndexOrThrow("Nama"));
				total = Cur.getDouble(Cur.getColumnIndexOrThrow("Total"));
				bayar = Cur.getDouble(Cur.getColumnIndexOrThrow("Bayar"));
				kembali = 0;
				sisa = 0;
				// Same kembali and sisa split as the PDF footer, including the reversed case for a
				// negative total.
				if (total>=0) {
					if (bayar>total) kembali = bayar-total;
					else if (bayar<total) sisa = total-bayar;
				} else { // minus
					if (bayar<total) kembali = bayar-total;
					else if (bayar>total) sisa = total-bayar;
				}
				Catatan = Cur.getString(Cur.getColumnIndexOrThrow("Catatan"));
			}
			Cur.close();
			
			String textTanggal = Utils.DBDateToIndoDate(Tanggal);
			// The setting only adds a space after the date here.
			if (Utils.BacaSetting(InputBeli.this,"bStrukCetakWaktu").equals("1")) {
				textTanggal += " ";
			}
			
			String textHeader1 = "";
			// When date and note type do not fit on one line with a space, each gets its own line;
			// otherwise the type is passed to Utils.rataKanan with the width left after the date.
			if ((textTanggal.length()+JenisNota.length()+1) > (sep.length())) {
				textHeader1 = textTanggal+l;
				if (!JenisNota.isEmpty()) {textHeader1 += JenisNota+l;}
			} else {
				String TeksKanan = Utils.rataKanan(JenisNota, sep.length()-textTanggal.length());
				textHeader1 = textTanggal+TeksKanan+lfPerRow;
			}
			
			textHeader1 += sep+lfPerRow;
			
			textHeader1 += Nama+l;
			
			String textHeader = "";
			textHeader += textHeader1;
			
			textHeader += sep+lfPerRow;
			
			String textItems = "";
			
			mService.write(PrinterCommands.ESC_ALIGN_LEFT);
			
			ArrayList<String> arrSatuan = new ArrayList<String>();
			
			// Gross sum of Qty * HargaSatuan minus the stored SubTotal gives the item discount
			// total, e.g. 100000 - 95000 = 5000.
			Cur = myDB.rawQuery("SELECT tbbeli.SubTotal, IFNULL(SUM(tbbeliitem.Qty*tbbeliitem.HargaSatuan),0) TotalJumlahHarga " +
					"FROM tbbeli, tbbeliitem WHERE tbbeli._no=tbbeliitem._no "+
					"  AND tbbeliitem._no="+no+" GROUP BY tbbeliitem._no", null);
			double SubTotal=0, TotalJumlahHarga=0;
			if ((Cur != null) && Cur.moveToFirst()) {SubTotal = Cur.getDouble(Cur.getColumnIndexOrThrow("SubTotal")); TotalJumlahHarga = Cur.getDouble(Cur.getColumnIndexOrThrow("TotalJumlahHarga"));
				totaljumlahharga=TotalJumlahHarga; totaljumlahdisc = TotalJumlahHarga - SubTotal;}
			

			double dDiskonTerpisah=0;
			
			double total_qty=0;
			
			String CatatanItem="";
			Cur = myDB.rawQuery("SELECT tbbeliitem.*, IFNULL(tbbarang.Barcode,'') Barcode "+
								"FROM tbbeliitem LEFT JOIN tbbarang ON tbbeliitem.NamaBarang=tbbarang.NamaBarang AND tbbeliitem.SatuanK=tbbarang.Satuan "+
								"WHERE tbbeliitem._no=? ORDER BY UrutanItem ASC", new String[]{String.valueOf(no)});
			
			int nomorbaris=0;
			if ((Cur != null) && Cur.moveToFirst()) {
				do {
					String Barcode = Cur.getString(Cur.getColumnIndexOrThrow(FIELD_BARCODE));
					String NamaBarang = Cur.getString(Cur.getColumnIndexOrThrow(FIELD_NAMABARANG));
					if (!Barcode.isEmpty()) {
						String h = getResources().getString(R.string.hint_barcode);
						NamaBarang = GlobalVars.SETTINGLAIN_DESKRIPSIITEM.replace(h, Barcode)
										.replace(getResources().getString(R.string.select_deskripsiitem_1), NamaBarang);
					}
					int UrutanItem = Cur.getInt(Cur.getColumnIndexOrThrow(FIELD_URUTANITEM));
					String Satuan = Cur.getString(Cur.getColumnIndexOrThrow("Satuan"));
					double Qty = Cur.getDouble(Cur.getColumnIndexOrThrow("Qty")); 
					double HargaSatuan = Cur.getDouble(Cur.getColumnIndexOrThrow("HargaSatuan")); 
					String Diskon = Cur.getString(Cur.getColumnIndexOrThrow("Diskon")); 
					double JumlahHarga = Cur.getDouble(Cur.getColumnIndexOrThrow("JumlahHarga")); 
					CatatanItem = Cur.getString(Cur.getColumnIndexOrThrow("CatatanItem"));
					
					String textTambahan = Utils.stringVarian(InputBeli.this, "tbbeli", no, UrutanItem);
					
					// With a discount the printed amount becomes the gross Qty * HargaSatuan, and
					// the discount follows on its own line.
					if (!Diskon.trim().isEmpty()) {
						JumlahHarga = Qty*HargaSatuan;
						Utils.hitungDiskon(HargaSatuan, Diskon);
					}
					dDiskonTerpisah = Utils.hitungDiskon(HargaSatuan, Diskon) * Qty;
					
					totalHargaSatuan +=HargaSatuan;
					if (!arrSatuan.contains(Satuan)) arrSatuan.add(Satuan);
					total_qty += Qty;
					
					nomorbaris++;
					
					String cNomor=""; String cStrip="";
					if ((sep.length()>=0)) {
						if (GlobalVars.SETTINGLAIN_STRUKTAMPILNOITEM) {
							textItems += nomorbaris+") "+NamaBarang+l;
						} else textItems += NamaBarang+l;
						// cNomor is spaces as wide as the "n)" prefix plus one, e.g. "12)" gives
						// four spaces, so variant and note lines line up under the item name.
						cNomor=nomorbaris+")"; cNomor=Utils.repeat(" ", cNomor.length())+" ";
					} else { textItems += NamaBarang+l; cStrip = " * "; cNomor=cStrip;}

					String SHargaSatuan=Utils.formatCurHargaSatuan(HargaSatuan);
					String SJumlahHarga=Utils.formatCur(JumlahHarga);
					String x = " "+GlobalVars.SETTINGLAIN_LABELAT+" ";
					// Hidden prices or, with the setting, a zero price blank the price, amount and
					// the at-label.
					if ((HargaSatuan==0 && GlobalVars.SETTINGLAIN_HARGANOLTIDAKTAMPIL) || (bSembunyiHargaBeli==true)) { x="   "; SJumlahHarga=" "; SHargaSatuan=" "; }
					
					// The unit price gets what is left of the line: with 32 characters, quantity
					// 4, unit 5 and amount 10, margin is 10 and the price width 32 - 10 - 3 - 10 =
					// 9.
					int margin = lebar_qty +1 +lebar_satuan; int lebar_hargasatuan = sep.length()-margin-3-lebar_jumlahharga;
					// If the line is too narrow for these columns the print stops with an error
					// toast.
					if (sep.length()<margin+3+lebar_jumlahharga) {
						Toast.makeText(InputBeli.this, getResources().getString(R.string.jumlahkarakter_error), Toast.LENGTH_LONG).show();
						return;
					}
						
					String textItems1 = Utils.rataKanan(Utils.formatQty(Qty),lebar_qty)+" "+Utils.rataKiri(Satuan,lebar_satuan)+x+
									    Utils.rataKiri(SHargaSatuan,lebar_hargasatuan)+Utils.rataKanan(SJumlahHarga,lebar_jumlahharga);	

					textItems += textItems1 + lfPerRow;

					if (!bSembunyiHargaBeli) if (! Diskon.isEmpty()) {
						// The discount text starts two characters after margin, shifted left by
						// the label length, and its amount fills one column less than the amount
						// width.
						int lebarLabelDiskon = margin+2;
						int spatas = lebarLabelDiskon - Labeldisc.length();
						String xxx = Utils.rataKiri(" ",spatas) + Utils.rataKiri(Labeldisc+" "+Diskon,sep.length()-(spatas+lebarJumlahHarga1))+
									 Utils.rataKanan("("+Utils.formatCur(dDiskonTerpisah)+")",lebarJumlahHarga1);
						textItems += xxx + lfPerRow;
					}
					
					if (!textTambahan.isEmpty()) textItems += cNomor + textTambahan+l;
					if (!CatatanItem.isEmpty()) textItems += cNomor + CatatanItem+l;
					
				} while (Cur.moveToNext());
			}
			Cur.close();
			
			textItems = textHeader + textItems;
			
			String textTotal = textItems;
			
			textTotal += sep+lfPerRow;
			
			if (Utils.SedangDemo()) { textTotal += Utils.rataTengah(getResources().getString(R.string.pesan_demo),sep.length())+l; }
			
			// Width of the quantity total: 5 for 32-character lines, otherwise 4 + (width - 32)
			// capped at 6, e.g. 30 gives 2 and 42 gives 6.
			int jumlahchar_total=6;
			if (sep.length()==32) jumlahchar_total=5;
			else {
				jumlahchar_total = 4+sep.length()-32;
				if (jumlahchar_total>6) jumlahchar_total=6;
			}
			
			// Indent and label widths for total rows; with a 12-character amount column and
			// 32-character lines they are 7 and 12, so 7 + 12 + ":" + 12 fills 32.
			int width_lebartotal=7-((lebarJumlahHarga1>12) ? 2 : ((lebarJumlahHarga1>11 ? 1 : 0)) )+(sep.length()-32);
			int lebar_label=12+((lebarJumlahHarga1>12) ? 2 : ((lebarJumlahHarga1>11 ? 1 : 0)) )-(lebar_jumlahharga-12);
			
			// With prices hidden only the total quantity is printed.
			if (bSembunyiHargaBeli) {
				textTotal += Utils.rataKanan(""+Utils.formatQty(total_qty),jumlahchar_total)+l;
			} else {

				if ((LabelTotalJumlahDisc.equals("---") || LabelTotalJumlahDisc.equals(" ")) ||
						(LabelTotalJumlahHarga.equals("---") || LabelTotalJumlahHarga.equals(" ")) ) {
					bCetakTotalJumlahDisc=false;
				} else bCetakTotalJumlahDisc = (totaljumlahdisc>0 ? true : false);
				Log.e("PRINT TEXT", ""+bCetakTotalJumlahDisc);
				if (bCetakTotalJumlahDisc==true) {
					String xxx = Utils.rataKiri(" ",width_lebartotal)+
								 Utils.rataKiri(LabelTotalJumlahHarga,lebar_label)+":"+Utils.rataKanan(Utils.formatCur(totaljumlahharga),lebar_jumlahharga);

					textTotal  += xxx + lfPerRow;

					xxx = Utils.rataKiri(" ",width_lebartotal)+
								 Utils.rataKiri(LabelTotalJumlahDisc,lebar_label)+":"+Utils.rataKanan("("+Utils.formatCur(totaljumlahdisc)+")",lebar_jumlahharga);

					textTotal  += xxx + lfPerRow;
					
					textTotal += sep + lfPerRow;
				}
				
				// TOTAL QTY
				String xTotalQty="";
				// As in the PDF, the unit is appended to the quantity only when one unit is used
				// and all unit prices are zero.
				if ((arrSatuan.size()==1) && totalHargaSatuan==0) xTotalQty = " "+arrSatuan.get(0);
				
				// CETAK SUBTOTAL
				if (tambah_bSubTotal==true) {
					// With extra charges the quantity shares the subtotal line, so the indent is
					// shortened by its width.
					String xxx = Utils.rataKanan(Utils.formatQty(total_qty)+xTotalQty,jumlahchar_total)+
								 Utils.rataKiri(" ",width_lebartotal-jumlahchar_total)+Utils.rataKiri(LabelSUBTOTAL,lebar_label)+":"+Utils.rataKanan(Utils.formatCur(tambah_SubTotal),lebar_jumlahharga);
					textTotal += xxx + lfPerRow;
				}
				
				// CETAK DISKON PERSEN
				if (tambah_bDiskon==true) {
					String xxx_l = LabelDISKON+(tambah_Diskon.indexOf("%")>=0 ? " "+tambah_Diskon : "");
					String xxx = Utils.rataKiri(" ",width_lebartotal)+
								 Utils.rataKiri(xxx_l,lebar_label)+":"+Utils.rataKanan("("+Utils.formatCur(tambah_DiskonRp)+")",lebar_jumlahharga);
					textTotal  += xxx + lfPerRow;
				}
				
				// CETAK PAJAK PERSEN
				if (tambah_bPajak==true) {
					String xxx_l = LabelPAJAK+(tambah_bInclusive ? " "+LabelINCLUSIVE : "")+" "+Utils.formatPersen(tambah_PajakPersen)+"%";
					String xxx = Utils.rataKiri(" ",width_lebartotal)+
								 Utils.rataKiri(xxx_l,lebar_label)+":"+Utils.rataKanan(Utils.formatCur(tambah_PajakRp),lebar_jumlahharga);
					
					textTotal += xxx + lfPerRow;
				}
				
				// CETAK PAJAK 2
				if (tambah_bPajak2==true) {
					String xxx = Utils.rataKiri(" ",width_lebartotal)+
								 Utils.rataKiri(LabelPAJAK2+" "+Utils.formatPersen(tambah_Pajak2Persen)+"%",lebar_label)+":"+Utils.rataKanan(Utils.formatCur(tambah_Pajak2Rp),lebar_jumlahharga);
					textTotal += xxx + lfPerRow;
				}
				
				// CETAK ONGKIR
				if (tambah_bOngkir==true) {
					String xxx = Utils.rataKiri(" ",width_lebartotal)+
								 Utils.rataKiri(LabelONGKIR,lebar_label)+":"+Utils.rataKanan(Utils.formatCur(tambah_Ongkir),lebar_jumlahharga);
					textTotal += xxx + lfPerRow;
				}
				
				// CETAK LAIN-LAIN
				if (tambah_bLainLain==true) {
					String xxx = Utils.rataKiri(" ",width_lebartotal)+
								 Utils.rataKiri(tambah_LabelLainLain,lebar_label)+":"+Utils.rataKanan(Utils.formatCur(tambah_LainLain),lebar_jumlahharga);
					textTotal += xxx + lfPerRow;
				}
				
				// Without a subtotal the quantity is printed at the start of the total line, which
				// is why the total's indent below subtracts jumlahchar_total.
				if (!tambah_bSubTotal) {
					textTotal += Utils.rataKanan(Utils.formatQty(total_qty)+xTotalQty,jumlahchar_total);
				}
				
				// CETAK TOTAL
				String strTOTAL = Utils.rataKiri(LabelTOTAL,lebar_label);
				// A hidden total label still leaves a blank line of the same width after the
				// quantity.
				if ((LabelTOTAL.equals("---") || LabelTOTAL.equals(" "))) {
					strTOTAL = Utils.rataKiri(" ",lebar_label)+" ";
					textTotal  += Utils.rataKiri(" ",width_lebartotal-( (tambah_bSubTotal==true) ? 0 : jumlahchar_total))+strTOTAL+Utils.rataKanan(" ",lebar_jumlahharga)+lfPerRow;
				} else {
					textTotal += 
							Utils.rataKiri(" ",width_lebartotal-( (tambah_bSubTotal==true) ? 0 : jumlahchar_total))+strTOTAL+":"+Utils.rataKanan(Utils.formatCur(total),lebar_jumlahharga)+lfPerRow;
				}
				
				// CETAK BAYAR
				if (!LabelBAYAR.equals("---") && !LabelBAYAR.equals(" ")) {
					String xxx = Utils.rataKiri(" ",width_lebartotal)+
								 Utils.rataKiri(LabelBAYAR,lebar_label)+":"+Utils.rataKanan(Utils.formatCur(bayar),lebar_jumlahharga);
					textTotal  += xxx + lfPerRow;
				}
				
				// CETAK KEMBALI
				if (!LabelKEMBALI.equals("---") && !LabelKEMBALI.equals(" ")) {
					if ( ((total>=0 && (kembali>=0 && sisa<=0)) || (total<0 && (kembali<=0 && sisa>=0)) ) ) {
						String xxx = Utils.rataKiri(" ",width_lebartotal)+
									 Utils.rataKiri(LabelKEMBALI,lebar_label)+":"+Utils.rataKanan(Utils.formatCur(kembali),lebar_jumlahharga);
						textTotal  += xxx + lfPerRow;
					}
				}
				
				// CETAK SISA
				if (!LabelSISA.equals("---") && !LabelSISA.equals(" ")) {
					if (sisa>0) {
						String xxx = Utils.rataKiri(" ",width_lebartotal)+
									 Utils.rataKiri(LabelSISA,lebar_label)+":"+Utils.rataKanan(Utils.formatCur(sisa),lebar_jumlahharga);
						textTotal  += xxx + lfPerRow;
					}
				}			
				
			}
			
			// CATATAN
			if (!Catatan.isEmpty()) textTotal += l+LabelCatatan+": "+Catatan;
			
			mService.sendMessage(Utils.encodeNonAscii(textTotal), "");
			
			mService.write(PrinterCommands.FEED_LINE);

            catatankaki=str_CatatanKaki;
			// The footer text is formatted without date and time for the receipt.
			catatankaki = Utils.formatCatatanKaki(catatankaki,"","");
			if (GlobalVars.TIPE_PRINTER==GlobalVars.PRINTER_ZPL) catatankaki = Utils.rataTengah(catatankaki, sep.length());
            if (!catatankaki.isEmpty()) {mService.write(PrinterCommands.ESC_ALIGN_CENTER);
                mService.sendMessage(Utils.encodeNonAscii(catatankaki + l), "");
            }
			
			mService.write(PrinterCommands.FEED_LINE);
			mService.write(PrinterCommands.FEED_LINE);
			// The cutter command is sent only when the setting is on, after the two feeds.
			if (autoCutter) mService.write(PrinterCommands.FEED_PAPER_AND_CUT);
			
			dbHelper.close();

			// A successful receipt counts as a print of the note.
			updateCetak();
			
		} else {
			// Not connected: a stored printer is connected directly, otherwise the device list
			// opens; with Bluetooth off the enable prompt is requested.
			if (mService.isBTopen())  {
				macAddressPrinterTersimpan = Utils.BacaSetting(InputBeli.this, "PrinterBluetooth");
				if (! macAddressPrinterTersimpan.isEmpty()) {
					BluetoothDevice Device = mService.getDevByMac(macAddressPrinterTersimpan);
                    mService.connect(Device);
                    
				} else {
					Intent serverIntent = new Intent(InputBeli.this, DeviceActivity.class);
					startActivityForResult(serverIntent, RC_CONNECT_DEVICE);
				}
			} else requestBluetooth();
		}
		
	}

    /**
     * List adapter over arrList that writes each field into its view and applies the visibility
     * rules for notes, variants, delete icons and hidden prices.
     */
    private class InputBeliAdapter extends BaseAdapter {
        private Activity activity;
        private ArrayList<HashMap<String,String>> lists;
        private String[] fields;
        private int[] views;
        int layout;
        public InputBeliAdapter(Activity activity,ArrayList<HashMap<String,String>> lists,int layout,String[] fields,int[] views) {
            this.activity = activity;
            this.layout = layout;
            this.lists = lists;
            this.fields = fields;
            this.views = views;
        }

        @Override
        public int getCount() {
            return lists.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position, not the row map.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView textView;
            final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Recycled rows keep earlier visibility, so every branch below sets visibility both
            // ways.
            if(convertView == null)
                convertView = inflater.inflate(layout, null);
            HashMap<String, String> map = new HashMap<String, String>();
            map = lists.get(position);
            for(int i=0;i<views.length;i++) {
                textView = (TextView)convertView.findViewById(views[i]);
                textView.setText(map.get(fields[i]));
                if(fields[i].equals(FIELD_CATATANITEM)) {
                    if (map.get(fields[i]).trim().equals(""))
                        textView.setVisibility(View.GONE);
                    else
                        textView.setVisibility(View.VISIBLE);
                } else if(fields[i].equals(FIELD_VARIAN)) {
                    if (map.get(fields[i]).trim().equals("")) {
                        textView.setVisibility(View.GONE);
                        ((TextView)convertView.findViewById(R.id.lblVarianPaddingBottom)).setVisibility(View.GONE);
                    } else {
                        textView.setVisibility(View.VISIBLE);
                        ((TextView)convertView.findViewById(R.id.lblVarianPaddingBottom)).setVisibility(View.VISIBLE);
                    }
                } else if(fields[i].equals(FIELD_NAMABARANG)) {
                    // The at-label is hidden on the placeholder row, whose name is empty.
                    if (map.get(fields[i]).trim().equals(""))
                        ((TextView)convertView.findViewById(R.id.lblAt)).setVisibility(View.GONE);
                    else
                        ((TextView)convertView.findViewById(R.id.lblAt)).setVisibility(View.VISIBLE);
                    if (bModeHapus) {
                        ((ImageView) convertView.findViewById(R.id.imgUnselect)).setVisibility(View.VISIBLE);
                        ((ImageView) convertView.findViewById(R.id.imgSelect)).setVisibility(View.VISIBLE);
                    } else {
                        ((ImageView) convertView.findViewById(R.id.imgUnselect)).setVisibility(View.GONE);
                        ((ImageView) convertView.findViewById(R.id.imgSelect)).setVisibility(View.GONE);
                    }
                } else if (fields[i].equals(FIELD_FLAGHAPUS)) {
                    // The select icon is only updated in delete mode: invisible for "0", visible
                    // otherwise.
                    if (bModeHapus) {
                        if (map.get(fields[i]).trim().equals("0"))
                            ((ImageView) convertView.findViewById(R.id.imgSelect)).setVisibility(View.INVISIBLE);
                        else
                            ((ImageView) convertView.findViewById(R.id.imgSelect)).setVisibility(View.VISIBLE);
                    }
                } else if (fields[i].equals(FIELD_LABELHARGASATUANDISKON)) {
                    // Price texts become invisible instead of gone, keeping the row layout stable
                    // when prices are hidden.
                    if (bSembunyiHargaBeli) {
                        textView.setVisibility(View.INVISIBLE);
                        ((TextView)convertView.findViewById(R.id.lblAt)).setVisibility(View.INVISIBLE);
                    } else {
                        textView.setVisibility(View.VISIBLE);
                        ((TextView)convertView.findViewById(R.id.lblAt)).setVisibility(View.VISIBLE);
                    }
                } else if (fields[i].equals(FIELD_JUMLAHHARGA)) {
                    if (bSembunyiHargaBeli) {
                        textView.setVisibility(View.INVISIBLE);
                    } else {
                        textView.setVisibility(View.VISIBLE);
                    }
                }
            }
            return convertView;
        }
    }

    /**
     * Sends the logo from Pictures/logo.png as a black-and-white image before the text, only for
     * ESC/P printers and only when the file exists.
     */
    public void printImage() {
        if (isPrinterReady) {
            if (GlobalVars.TIPE_PRINTER == GlobalVars.PRINTER_ESCP) {
                PrintPic pg = new PrintPic();

                // The canvas width comes from the receipt logo width setting.
                int nPaperWidth = GlobalVars.SETTINGLAIN_PANJANGLOGOSTRUK;
                Log.e("Cetak_Image", "" + nPaperWidth);
                pg.initCanvas(nPaperWidth);

                pg.initPaint();
                Log.e("WIDTH", "" + pg.width);
                if (new File(getExternalFilesDir(null).getPath() + "/Pictures/logo.png").exists()) {
                    pg.drawImage(0, 0, getExternalFilesDir(null).getPath() + "/Pictures/logo.png");
                    pg.bm = Utils.menjadiHitamPutih(pg.bm);

                    byte[] bTemp = pg.printDraw();
                    mService.write(PrinterCommands.ESC_ALIGN_CENTER);
                    mService.write(bTemp);
                }
            }
        }
    }

    /**
     * Asks the system to enable Bluetooth only when the service exists and reports Bluetooth as
     * not open.
     */
    private void requestBluetooth() {
        boolean bNyalakBT = true;
        if (mService == null) bNyalakBT = false;
        else {
            if (mService.isBTopen()) bNyalakBT = false;
        }

        if (bNyalakBT) {
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableIntent, RC_ENABLE_BLUETOOTH);
        }
    }

    private boolean openCashDrawer() {
        int [] nCommand = { 0x1b, 0x70, 0, 50, 250 };
        mService.write(intArrayToByteArray(nCommand));
        return true;
    }

    /**
     * Keeps the low 8 bits of each int, e.g. 250 becomes the byte value -6.
     */
    private byte[] intArrayToByteArray(int[] i) {
        byte[] o = new byte[i.length];
        for (int x=0; x<i.length; x++) o[x]=(byte)(i[x]&0xFF);
        return o;
    }

    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {

    }

    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Finds the entry with the matching request code; if another entry follows it is requested
        // next, and after the last one the service is created and printing starts.
        ListIterator<Permission> itr = arrPermission.listIterator();// putaran disesuaikan dengan array arrpermission nya
        while(itr.hasNext()) {
            if (requestCode == itr.next().requestCode) {
                if (itr.hasNext()) {
                    Utils.enableRuntimePermission(this, itr.next());
                } else {
                    if (mService == null) mService = new BluetoothService(this, new BluetoothHandler(this));
                    printText();
                }
                break;
            }
        }
    }

    /**
     * Print adapter for printDocument: the constructor names the document, onLayout estimates the
     * page count, and onWrite draws the requested pages with drawPageA4.
     */
    public class MyPrintPDFAdapter extends PrintDocumentAdapter {
        Context context;
        PdfDocument myPdfDocument;

        public MyPrintPDFAdapter(Context context) {
            this.context = context;
            DBHelper dbx = new DBHelper(InputBeli.this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
            SQLiteDatabase dx = dbx.getWritableDatabase();
            Cursor cx = dx.rawQuery("SELECT * FROM tbbeli WHERE _no=?", new String[]{String.valueOf(_no)});
            if ((cx != null) && (cx.moveToFirst())) {
                namafilePDF = getResources().getString(R.string.title_labelbeli) + "_" + cx.getString(cx.getColumnIndexOrThrow(FIELD_NAMA)) + "_" + cx.getString(cx.getColumnIndexOrThrow(FIELD_TANGGAL)) + "_" + _no;
            }
            cx.close();
            dbx.close();
            // Page starts restart at offset 0 for a new print job.
            noBaris = 0;
            noItemBeginPage.clear();
            noItemBeginPage.add(noBaris);
        }

        @Override
        public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle extras) {
            // The framework may call onLayout again when print settings change, so a new document
            // is created and the drawing state is reset each time.
            myPdfDocument = new PrintedPdfDocument(context, newAttributes);

            if (cancellationSignal.isCanceled()) {
                callback.onLayoutCancelled();
                return;
            }

            bMULAICETAK = true;
            bOverHeightItem = false;
            bOverHeightFooterOnly = false;
            bMulaiCetakFooter = false;
            tahapCetakFooter = 0;
            tahapCetakItemStruk = 0;
            BacaTambahan();

            // hitung total halamannya
            int nBaris20 = 0;
            int nBaris30 = 0;
            DBHelper dbx = new DBHelper(InputBeli.this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
            SQLiteDatabase dx = dbx.getWritableDatabase();
            Cursor cx = dx.rawQuery("SELECT COUNT(*) tot FROM tbbeliitem WHERE _no=? AND TRIM(CatatanItem)='' AND TRIM(Diskon)=''", new String[]{String.valueOf(_no)});
            if ((cx != null) && (cx.moveToFirst())) {
                nBaris20 = cx.getInt(cx.getColumnIndexOrThrow("tot"));
            }
            cx.close();
            cx = dx.rawQuery("SELECT COUNT(*) tot FROM tbbeliitem WHERE _no=? AND (TRIM(CatatanItem)<>'' OR TRIM(Diskon)<>'')", new String[]{String.valueOf(_no)});
            if ((cx != null) && (cx.moveToFirst())) {
                nBaris30 = cx.getInt(cx.getColumnIndexOrThrow("tot"));
            }
            cx.close();

            int footerSaja = pageFooterHeightA4;
            int headerSaja = pageHeaderHeightA4;

            // Footer rows that cannot be drawn are removed from the estimate: the paid row when it
            // is hidden and has no note text or extra charges to share it, or when it is hidden
            // with extra charges.
            if (!tambah_bSubTotal) {
                if (catatan.isEmpty()) {
                    if (LabelBAYAR.equals("---") || LabelBAYAR.equals(" ")) footerSaja -= rowHeight;
                }
            } else {
                if (LabelBAYAR.equals("---") || LabelBAYAR.equals(" ")) footerSaja -= rowHeight;
            }

            // The change row is dropped only when both change and balance labels are hidden; the
            // signature captions drop 30 points when both are hidden.
            if ((LabelKEMBALI.equals("---") || LabelKEMBALI.equals(" ")) && (LabelSISA.equals("---") || LabelSISA.equals(" "))) footerSaja -= rowHeight;
            if ((LabelTandaTerima.equals("---") || LabelTandaTerima.equals(" ")) && (LabelHormatKami.equals("---") || LabelHormatKami.equals(" "))) footerSaja -= (rowHeight+10);

            if (GlobalVars.NONOTA_PAKAI) headerSaja += 10;
            int heightSaja = pageHeight - (marginTop) - (marginBottom);
            int totalHeight = (headerSaja + footerSaja) + (nBaris20 * 20) + (nBaris30 * 30) + (htambahtotal * 20) + (htambahvarian * 10);
            // Same estimate as createPdfA4: 22 points per estimated page minus 3 are added before
            // dividing by the usable height.
            int totalSaja = (totalHeight + (((totalHeight / heightSaja) + 1) * 22) - 3);

            totalPages = ((totalSaja / heightSaja) + 1);

            Log.e("nBaris20", "" + nBaris20);
            Log.e("nBaris30", "" + nBaris30);

            Log.e("TOTAL", totalPages + " " + pageHeaderHeightA4 + " " + pageFooterHeightA4);
            Log.e("pageHeightMin", pageHeight + " " + marginTop + " " + marginBottom);
            Log.e("HHHHHHHHHHHH_00001", totalSaja + " / " + heightSaja);

            if (totalPages > 0) {
                String docName = namafilePDF + ".pdf";
                PrintDocumentInfo.Builder builder = new PrintDocumentInfo
                        .Builder(docName)
                        .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                        .setPageCount(totalPages);
                PrintDocumentInfo info = builder.build();
                callback.onLayoutFinished(info, true);
            } else {
                callback.onLayoutFailed("Page count is zero.");
            }
        }

        @Override
        public void onWrite(PageRange[] pageRanges, ParcelFileDescriptor destination, CancellationSignal cancellationSignal, WriteResultCallback callback) {

            // Totals and the bottom margin are reset so each write starts like a first render.
            totqty = 0; totaljumlahharga = 0; totaljumlahdisc = 0; totalHargaSatuan = 0; totjenis = 0; marginBottom = 26;


            for (int i = 0; i < totalPages; i++) {
                Log.e("MyPrintPDFAdapter", i + " " + noItemBeginPage.size());
                if (pageInRange(pageRanges, i)) {
                    PdfDocument.PageInfo newPage = new PdfDocument.PageInfo.Builder(pageWidth,
                            pageHeight, i).create();

                    PdfDocument.Page page =
                            myPdfDocument.startPage(newPage);

                    if (cancellationSignal.isCanceled()) {
                        callback.onWriteCancelled();
                        myPdfDocument.close();
                        myPdfDocument = null;
                        return;
                    }
                    // When a page start was recorded for page i, noBaris jumps there; otherwise
                    // drawing continues from the current count.
                    if (i <= (noItemBeginPage.size() - 1)) noBaris = noItemBeginPage.get(i);
                    drawPageA4(page, i, false);
                    myPdfDocument.finishPage(page);
                }
            }

            try {
                myPdfDocument.writeTo(new FileOutputStream(
                        destination.getFileDescriptor()));
            } catch (IOException e) {
                callback.onWriteFailed(e.toString());
                return;
            } finally {
                // The document is closed even when writing fails, and the next layout creates a
                // new one.
                myPdfDocument.close();
                myPdfDocument = null;
            }

            callback.onWriteFinished(pageRanges);
        }

        /**
         * Page ranges are inclusive at both ends.
         */
        private boolean pageInRange(PageRange[] pageRanges, int page) {
            for (int i = 0; i < pageRanges.length; i++) {
                if ((page >= pageRanges[i].getStart()) &&
                        (page <= pageRanges[i].getEnd()))
                    return true;
            }
            return false;
        }
    }

    /**
     * Stores the hide-prices choice, swaps the indicator pair and shows or hides the totals rows;
     * BacaTotal then refills the panel only when prices are shown.
     */
    void setHargaTampilSembunyi(int nSembunyi) {
        if (nSembunyi == HARGA_TAMPIL) {
            bSembunyiHargaBeli = false;
            Utils.simpanPreferences(InputBeli.this, GlobalVars.PREF_SEMBUNYIHARGABELI, bSembunyiHargaBeli);
            imgHargaSembunyi.setVisibility(View.INVISIBLE);
            btnHargaSembunyi.setVisibility(View.INVISIBLE);
            imgHargaTampil.setVisibility(View.VISIBLE);
            btnHargaTampil.setVisibility(View.VISIBLE);
            // The adapter can still be null when this runs during onCreate, hence the try/catch.
            try { adapter.notifyDataSetChanged(); } catch(Exception e) {}
            lblLabelTotal.setVisibility(View.VISIBLE);
            lblTotal.setVisibility(View.VISIBLE);
            lblLabelBayar.setVisibility(View.VISIBLE);
            lblBayar.setVisibility(View.VISIBLE);
            lblLabelSisa.setVisibility(View.VISIBLE);
            lblSisa.setVisibility(View.VISIBLE);
            btnTambahTotal.setVisibility(View.VISIBLE);
            BacaTotal();
        } else if (nSembunyi == HARGA_SEMBUNYI) {
            bSembunyiHargaBeli = true;
            Utils.simpanPreferences(InputBeli.this, GlobalVars.PREF_SEMBUNYIHARGABELI, bSembunyiHargaBeli);
            imgHargaSembunyi.setVisibility(View.VISIBLE);
            btnHargaSembunyi.setVisibility(View.VISIBLE);
            imgHargaTampil.setVisibility(View.INVISIBLE);
            btnHargaTampil.setVisibility(View.INVISIBLE);
            try { adapter.notifyDataSetChanged(); } catch(Exception e) {}
            lblLabelTotal.setVisibility(View.INVISIBLE);
            lblTotal.setVisibility(View.INVISIBLE);
            lblLabelBayar.setVisibility(View.INVISIBLE);
            lblBayar.setVisibility(View.INVISIBLE);
            lblLabelSisa.setVisibility(View.INVISIBLE);
            lblSisa.setVisibility(View.INVISIBLE);
            btnTambahTotal.setVisibility(View.GONE);
            lblSubTotal.setVisibility(View.GONE);
            lblLabelSubTotal.setVisibility(View.GONE);
            lblDiskonRp.setVisibility(View.GONE);
            lblLabelDiskon.setVisibility(View.GONE);
            lblPajakRp.setVisibility(View.GONE);
            lblLabelPajak.setVisibility(View.GONE);
            lblPajak2Rp.setVisibility(View.GONE);
            lblLabelPajak2.setVisibility(View.GONE);
            lblOngkir.setVisibility(View.GONE);
            lblLabelOngkir.setVisibility(View.GONE);
            lblLainLain.setVisibility(View.GONE);
            lblLabelLainLain.setVisibility(View.GONE);
            BacaTotal();
        }
    }

    /**
     * Deletes the rows flagged in delete mode: stock and database work run in doInBackground, list
     * and header updates run in onPostExecute.
     */
    class BackgroundHapusProgress extends CoroutinesAsyncTask<Integer, Integer, Integer> {
        //region VARIABEL
        private ProgressDialog pDialog;
        int idx = 0;
        ArrayList<Integer> baris = new ArrayList<Integer>();
        DBHelper dbhelper = null;
        SQLiteDatabase db = null;
        Cursor cursor = null;
        String tempKodeCabang = "";
        //endregion VARIABEL

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            //region simpan dulu kodecabang ke variable sementara
            try {
                // The spinner choice is saved and replaced by the note's branch while deleting,
                // and restored in onPostExecute.
                tempKodeCabang = cmbTambahStokKodeCabang.getSelectedItem().toString();
            } catch (Exception e) {
            }
            //endregion simpan dulu kodecabang ke variable sementara

            //region ganti ke kodecabang input
            for (int i = 0; i < arrKodeCabang.length; i++) {
                if (arrKodeCabang[i].equals(_KODECABANG_)) {
                    cmbTambahStokKodeCabang.setSelection(i);
                    break;
                }
            }
            //endregion ganti ke kodecabang input

            //show progress bar
            pDialog = new ProgressDialog(InputBeli.this);
            pDialog.setMessage(getResources().getString(R.string.dialog_hapus_progress) + "...");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            // Progress counts selected rows, the same number doInBackground deletes.
            pDialog.setMax(jumPilih);
            pDialog.show();
        }

        @Override
        public Integer doInBackground(Integer... args) {
            // Walks every row and handles only those whose flag is 1, remembering their indexes
            // for the list update.
            double jo = arrList.size();
            for (int i = 0; i < jo; i++) {
                int flaghapus = Integer.valueOf(arrList.get(i).get(FIELD_FLAGHAPUS));
                String urutanitem = arrList.get(i).get(FIELD_URUTANITEM);
                if (flaghapus == 1) {
                    baris.add(i);

                    dbhelper = new DBHelper(InputBeli.this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
                    db = dbhelper.getWritableDatabase();

                    //region kurangi stok
                    if (GlobalVars.SETTING_KODECABANG.equals(input_tambahstokkodecabang)) {
                        //region RECALC COGS
                        Utils.HitungModalSimpleAverage(db, _no, "", "", true);
                        //endregion RECALC COGS

                        db.execSQL("UPDATE tbbarang SET Stok=Stok-(SELECT QtyK" +
                                "                FROM tbbeliitem" +
                                "                WHERE _no='"+_no+"' " +
                                "                 AND NamaBarang=tbbarang.NamaBarang " +
                                "                 AND SatuanK=tbbarang.Satuan " +
                                "                 AND UrutanItem='"+urutanitem+"') " +
                                "WHERE EXISTS (SELECT tbbeli.IDExim" +
                                "              FROM tbbeli, tbbeliitem" +
                                "              WHERE tbbeliitem._no='"+_no+"' " +
                                "                AND tbbeliitem.NamaBarang=tbbarang.NamaBarang " +
                                "                AND tbbeliitem.SatuanK=tbbarang.Satuan " +
                                "                AND tbbeliitem._no=tbbeli._no " +
                                "                AND tbbeliitem.UrutanItem='"+urutanitem+"' " +
                                "                AND NOT EXISTS (SELECT tbK.IDExim FROM tbkoreksistok tbK WHERE tbK.NamaBarang=tbbeliitem.NamaBarang AND tbK.Satuan=tbbeliitem.SatuanK AND tbK.KodeCabang=tbbeli.TambahStokKodeCabang AND tbK.Koreksi<>0 AND (tbK.Tanggal||tbK.Waktu)>=(tbbeli.Tanggal||tbbeli.Waktu)) " +
                                ");");

                        // Records the item's name, unit and variants in tbupdatestokmp under the
                        // same correction check.
                        db.execSQL("INSERT INTO tbupdatestokmp SELECT tbbeliitem.NamaBarang, tbbeliitem.SatuanK, IFNULL(tbbeliitemvarian.Varian1,'') Varian1, IFNULL(tbbeliitemvarian.Varian2,'') Varian2 FROM tbbeliitem LEFT JOIN tbbeliitemvarian ON tbbeliitem._no=tbbeliitemvarian._no AND tbbeliitem.UrutanItem=tbbeliitemvarian.UrutanItem WHERE tbbeliitem._no=? AND tbbeliitem.UrutanItem=? AND EXISTS (SELECT tbbeli.IDExim" +
                                "              FROM tbbeli, tbbeliitem" +
                                "              WHERE tbbeliitem._no='"+_no+"' " +
                                "                AND tbbeliitem._no=tbbeli._no " +
                                "                AND tbbeliitem.UrutanItem='"+urutanitem+"' " +
                                "                AND NOT EXISTS (SELECT tbK.IDExim FROM tbkoreksistok tbK WHERE tbK.NamaBarang=tbbeliitem.NamaBarang AND tbK.Satuan=tbbeliitem.SatuanK AND tbK.KodeCabang=tbbeli.TambahStokKodeCabang AND tbK.Koreksi<>0 AND (tbK.Tanggal||tbK.Waktu)>=(tbbeli.Tanggal||tbbeli.Waktu)) " +
                                ");", new Object[]{_no, urutanitem});

                        //Updatestok per varian
                        Utils.updateStokVarianPerItem(InputBeli.this, "tbbeli", _no, urutanitem, "-");
                    }
                    //endregion kurangi stok

                    //tandai tanggal dan waktu beli (untuk recalc HPP cabang)
                    Utils.catatTanggalRecalcByNoTransaksi(InputBeli.this, Utils.MATransaksi.Beli, _no);

                    //jalankan hapus
                    String query = "DELETE FROM tbbeliitem WHERE _no="+ _no +" AND UrutanItem='"+urutanitem+"';";
                    db.execSQL(query);
                    query = "DELETE FROM tbbeliitemvarian WHERE _no="+ _no +" AND UrutanItem='"+urutanitem+"';";
                    db.execSQL(query);

                    dbhelper.close();

                    //set maju progressnya satu
                    pDialog.setProgress(++idx);
                }
            }

            return null;
        }

        @Override
        public void onProgressUpdate(Integer... values) {
            pDialog.setProgress(idx);
        }

        @Override
        public void onPostExecute(Integer countss) {
            //hapus barisnya di listitem juga
            for (int i = baris.size() - 1; i >= 0; i--) {
                int tempBaris = baris.get(i);
                arrList.remove(tempBaris);
            }
            // A placeholder is added back if every item was deleted.
            setMinimalHeightListView();
            adapter.notifyDataSetChanged();
            Utils.setListViewHeightBasedOnChildren(lstItem);

            //Update header
            UpdateHeader();

            bAdaUbahBeli = true;

            //recalc total berdasarkan barang yang dipilih
            BacaTotal();

            //region Kembalikan ke Ganti Kode Cabang yang sebelum-nya
            for (int i = 0; i < arrKodeCabang.length; i++) {
                if (arrKodeCabang[i].equals(tempKodeCabang)) {
                    cmbTambahStokKodeCabang.setSelection(i);
                    break;
                }
            }
            //endregion Kembalikan ke Ganti Kode Cabang yang sebelum-nya

            bModeHapus = false;
            tampilModeHapus(bModeHapus);

            //remove pDialog
            pDialog.dismiss();
        }
    }
}

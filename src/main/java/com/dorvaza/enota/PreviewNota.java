/*
 * Loads one sale, keyed by the _no extra, and lets the user preview it as A4 or receipt, record a
 * payment, print it, share it as a PDF or picture, or chat on WhatsApp. PDF output comes from
 * createPdfA4, createPdfStruk or MyPrintPDFAdapter. Each first estimates a page count, then calls
 * drawPageA4 or drawPageStruk once per page in order. Those drawing methods keep their progress in
 * shared fields (noBaris, tahapCetakFooter, tahapCetakItemStruk, the overflow flags and the
 * running totals), so each page resumes where the previous one stopped. Receipt printing builds
 * one text block and sends it over a BluetoothService once the printer reports it is connected.
 */
package com.dorvaza.enota;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import butterknife.ButterKnife;

import com.dorvaza.enota.bluetooth.BluetoothHandler;
import com.dorvaza.enota.mod.DBHelper;
import com.dorvaza.enota.mod.GlobalVars;
import com.dorvaza.enota.mod.Permission;
import com.dorvaza.enota.mod.PopupBayar;
import com.dorvaza.enota.mod.Utils;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.zj.btsdk.BluetoothService;
import java.util.ArrayList;
import pub.devrel.easypermissions.EasyPermissions;
import android.content.Context;
import android.os.Environment;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.widget.Toast;
import androidx.core.content.FileProvider;
import java.io.File;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
import android.util.Log;
import com.dorvaza.enota.inapp.BillingHelper;
import java.io.FileOutputStream;
import java.io.IOException;
import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import com.dorvaza.enota.bluetooth.DeviceActivity;
import pub.devrel.easypermissions.AfterPermissionGranted;
import com.dorvaza.enota.bluetooth.PrinterCommands;
import android.bluetooth.BluetoothAdapter;
import com.zj.btsdk.PrintPic;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.pdf.PrintedPdfDocument;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.ListIterator;

/**
 * Activity that previews a sales note on A4 or receipt paper.
 */
@SuppressLint("MissingPermission")
public class PreviewNota extends AppCompatActivity implements EasyPermissions.PermissionCallbacks, BluetoothHandler.HandlerInterface {

    /**
     * Request codes: RC_BLUETOOTH tags the runtime permission request, RC_CONNECT_DEVICE the
     * DeviceActivity picker result and RC_ENABLE_BLUETOOTH the system prompt to turn Bluetooth on.
     * onActivityResult matches the last two.
     */
    public static final int RC_BLUETOOTH = 0;
    public static final int RC_CONNECT_DEVICE = 1;
    public static final int RC_ENABLE_BLUETOOTH = 2;
    /**
     * Receipt divider: a run of dashes whose length is GlobalVars.SETTING_JUMLAHKARAKTER_PERBARIS,
     * rebuilt whenever the receipt preview is chosen. printText also uses its length as the
     * receipt line width in characters for every column calculation. Because it is static, it
     * keeps its last value across instances of this activity.
     */
    static String sep = "";
    /**
     * _no keys this sale in tbjual, tbjualitem, tbjualitemvarian and tbjualbayar. _kodecabang is
     * compared with the current branch before the payment popup may open.
     */
    public String _no;
    public String _username;
    public String _kodecabang;
    MenuItem mnuBayar;
    MenuItem mnuPrint;
    MenuItem mnuChatWA;
    MenuItem mnuSharePic;
    MenuItem mnuSharePDF;
    MenuItem mnuPreviewA4;
    MenuItem mnuPreviewStruk;
    PopupBayar popupBayar;
    TextView btnHargaTampil;
    TextView btnHargaSembunyi;
    ImageView imgHargaTampil;
    ImageView imgHargaSembunyi;
    ActionBar actionBar;
    TextView lblStatus;
    FrameLayout frame;
    /**
     * Set by loadFragment from the current preview fragment. Menu actions read the outstanding
     * balance, total and customer name through it and trigger the picture share, so a fragment
     * must have been loaded before any of them runs.
     */
    Utils.InterfaceFragmentPreviewNota interfaceFragmentPreviewNota;
    TextView lblKertas;
    /**
     * Ordered chain of permissions walked by onRequestPermissionsResult: each result requests the
     * next entry, and the result for the last entry leads to printing.
     */
    ArrayList<Permission> arrPermission = new ArrayList<>();
    /**
     * Set when an interstitial load starts for an A4 print or a share, so that onResume shows the
     * ad after the user comes back from the print dialog or the share chooser.
     */
    boolean bResumeTampilIklan = false;
    /**
     * Arguments for setHargaTampilSembunyi: HARGA_TAMPIL (1) shows prices and HARGA_SEMBUNYI (-1)
     * hides them.
     */
    int HARGA_TAMPIL = 1;
    int HARGA_SEMBUNYI = -1;
    InterstitialAd mInterstitialAd;
    /**
     * Column names read from tbsetting, tbjual and tbjualitem. FIELD_ALAMATTOKO and FIELD_ALAMAT
     * both name the Alamat column, and FIELD_TELEPONTOKO and FIELD_TELEPON both name Telepon. The
     * store values come from tbsetting and the customer values from tbjual, so one name serves
     * both.
     */
    String FIELD_NAMATOKO = "NamaToko";
    String FIELD_ALAMATTOKO = "Alamat";
    String FIELD_TELEPONTOKO = "Telepon";
    String FIELD_CATATANKAKI = "CatatanKaki";
    String FIELD_NONOTA = "NoNota";
    String FIELD_TANGGAL = "Tanggal";
    String FIELD_WAKTU = "Waktu";
    String FIELD_NAMA = "Nama";
    String FIELD_ALAMAT = "Alamat";
    String FIELD_TELEPON = "Telepon";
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
    String FIELD_CATATAN = "Catatan";
    String FIELD_URUTANITEM = "UrutanItem";
    String FIELD_NOITEM = "NoItem";
    String FIELD_NAMABARANG = "NamaBarang";
    String FIELD_BARCODE = "Barcode";
    String FIELD_QTY = "Qty";
    String FIELD_SATUAN = "Satuan";
    String FIELD_HARGASATUAN = "HargaSatuan";
    String FIELD_DISKON = "Diskon";
    String FIELD_JUMLAHHARGA = "JumlahHarga";
    String FIELD_JUMLAHDISKON = "JumlahDiskon";
    String FIELD_CATATANITEM = "CatatanItem";
    /**
     * Reassigned by most methods, which each open their own DBHelper and run their own queries. A
     * value left here by one method should not be relied on by another.
     */
    Cursor cursor = null;
    DBHelper dbhelper = null;
    SQLiteDatabase db = null;
    ContentValues values = null;
    /**
     * File name for the print job, built in MyPrintPDFAdapter's constructor from the customer
     * name, the sale date and _no.
     */
    String namafilePDF = "";
    /**
     * Page size in PDF points at 72 per inch, so 576 by 792 is 8 by 11 inches. Every page of both
     * PDF layouts uses it.
     */
    int pageWidth = 576;
    int pageHeight = 792;
    /**
     * totalPages is the page count estimated before drawing. totalBaris, counted in onCreate, is
     * the number of item rows of this sale. noBaris is the 0-based offset of the next item to draw
     * and is used directly in the LIMIT clause of the item query.
     */
    int totalPages = 0;
    int totalBaris = 0;
    int noBaris = 0;
    /**
     * Item number printed in front of receipt item names when SETTINGLAIN_STRUKTAMPILNOITEM is on.
     * createPdfStruk starts it at 1.
     */
    int noItemStruk = 0;
    /**
     * Value of noBaris at which each A4 page starts. Index 0 holds 0, and drawPageA4 appends the
     * current noBaris whenever items overflow a page. MyPrintPDFAdapter.onWrite reads entry i to
     * restart page i.
     */
    ArrayList<Integer> noItemBeginPage = new ArrayList<Integer>();
    /**
     * Running totals accumulated across pages while drawing. Page 1 of each layout resets them,
     * and the total-quantity line in the footer reads them.
     */
    double totqty = 0;
    int totjenis = 0;
    double totalHargaSatuan = 0;
    /**
     * Baseline of the first text line on every page. The drawing methods copy it into a local and
     * move that down, so the field stays 38 and is the reset point after an overflow.
     */
    int yStart = 38;
    int marginTop = 26;
    int marginBottom = 26;
    int marginLeft = 0;
    int marginRight = 0;
    /**
     * Vertical step used by every layout. Most rows add one rowHeight, while the discount, variant
     * and note sub-lines of an A4 item add rowHeight - 10, that is 10 points.
     */
    int rowHeight = 20;
    int largeSize = 14;
    int mediumSize = 12;
    int normalSize = 10;
    int smallSize = 9;
    /**
     * Thickness of ruled lines, which are drawn as rectangles this many points tall.
     */
    int tebalgaris = 1;
    /**
     * Estimated header and footer heights for the A4 page-count formula. pageFooterHeightA4Dasar
     * keeps the base value set in onCreate, so each estimate starts from it rather than from a
     * value an earlier estimate already reduced.
     */
    int pageHeaderHeightA4 = 120;
    int pageFooterHeightA4 = 0, pageFooterHeightA4Dasar = 0;
    /**
     * Right edge of receipt content. drawPageStruk sets it to pageWidth - marginRight, which is
     * 556 with the 20-point margin.
     */
    int maxWidthStruk = pageWidth;
    /**
     * Drawing state shared between pages. bMULAICETAK enables drawing and is cleared once the
     * footer completes, after which later drawPage calls draw nothing. bOverHeightItem and
     * bOverHeightFooterOnly record that the previous page stopped inside the items or inside the
     * footer. bMulaiCetakFooter marks that every item is placed, so later A4 pages skip the table
     * header.
     */
    boolean bMULAICETAK = false;
    boolean bOverHeightItem = false;
    boolean bOverHeightFooterOnly = false;
    boolean bMulaiCetakFooter = false;
    /**
     * Index of the next footer stage (0 to 14) and of the next part of the current receipt item (0
     * to 4). A stage that does not fit returns with the index unchanged, so the next page retries
     * that stage first.
     */
    int tahapCetakFooter = 0;
    int tahapCetakItemStruk = 0;
    /**
     * bCetakDemo is set in footer stage 0 when a demo message is drawn. It makes the next row
     * start one row lower and is cleared after the total-price row has made that room.
     */
    boolean bCetakDemo = false;
    boolean bCetakTotalJumlahDisc = false;
    String catatankaki = "";
    /**
     * Heights of wrapped text measured by createPdfStruk on a throwaway page. drawPageStruk adds
     * the part beyond one rowHeight to its y after drawing the same text, and uses the two note
     * heights to decide whether the notes fit on the page.
     */
    int pdfStrukTinggiAlamatToko = 0;
    int pdfStrukTinggiAlamatPelanggan = 0;
    int pdfStrukTinggiCatatan = 0;
    int pdfStrukTinggiCatatanKaki = 0;
    /**
     * Sale totals read on page 1 and reused by later pages for the watermark and the footer
     * stages. kembali and sisa are derived from total and bayar, and at most one of them is
     * nonzero.
     */
    double total = 0;
    double bayar = 0;
    double sisa = 0;
    double kembali = 0;
    String catatan = "";
    /**
     * Times this sale was printed or shared, taken from the intent extra. updateCetak raises it,
     * and a value of 0 makes print and share ask for confirmation before the first run.
     */
    int jumlah_cetak = 0;
    /**
     * Bluetooth link to the receipt printer, created by setupBluetooth or
     * onRequestPermissionsResult and stopped in onDestroy. isPrinterReady follows the connect and
     * disconnect callbacks.
     */
    private BluetoothService mService = null;
    private boolean isPrinterReady = false;
    /**
     * macAddressPrinterDipilih is the address picked in DeviceActivity. macAddressPrinterTersimpan
     * is the address saved under the PrinterBluetooth setting, and it is cleared after repeated
     * connection failures.
     */
    private String macAddressPrinterDipilih = "";
    private String macAddressPrinterTersimpan = "";
    /**
     * Connection retries with the saved printer. onDeviceUnableToConnect allows three retries
     * before falling back to the device picker.
     */
    int cobalagi = 0;
    /**
     * Sum of Qty * HargaSatuan over all items, and the gap between that sum and tbjual.SubTotal.
     * They are shown as total price and total item discount when the gap is positive.
     */
    double totaljumlahharga = 0;
    double totaljumlahdisc = 0;
    /**
     * Extra charges of the sale, read by BacaTambahan from tbjual. The footer clears the boolean
     * flags as it draws their rows, so BacaTambahan must run again before each render.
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
     * Printed labels loaded by BacaLabel. A label equal to "---" or to a single space hides its
     * row or column in every layout.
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
    /**
     * htambahtotal counts the footer rows for extra charges, plus one for the subtotal line.
     * htambahvarian counts the items that have variants. Both feed the page-count estimates.
     */
    int htambahtotal = 0;
    int htambahvarian = 0;
    /**
     * State of a pending menu action. IDLE means no action is running; 1, 2 and 3 stand for print,
     * share PDF and share picture; LANJUT marks that doPreferensiBayar has already recorded a
     * payment. tempLanjut remembers the action while the payment popup is open.
     */
    int IDLE = 0;
    int LANJUT = 1000;
    int iLanjutCetak = IDLE;
    int tempLanjut = 0;
    /**
     * Paper type saved under the PilihKertas setting, either "A4" or "Struk".
     */
    String tipeKertas = "";
    /**
     * Customer name and phone of this sale, read in onCreate for the WhatsApp menu entry.
     */
    String WA_Nama = "";
    String WA_Telepon = "";
    /**
     * bSembunyiHarga hides every price column and money row. bSembunyiJumlahDiskon hides the
     * per-item discount amounts and the total discount rows. Both are stored preferences.
     */
    boolean bSembunyiHarga = false;
    boolean bSembunyiJumlahDiskon = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.pemisahCurrency();
        Utils.BacaSettingUmum(this);
        ButterKnife.bind(this);
        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowCustomEnabled(true);

        // The sale key, user, branch code and print count come from the launching intent. A
        // missing jumlah_cetak is taken as 0, which means the sale has never been printed.
        Intent intent = getIntent();
        _no = intent.getStringExtra("_no");
        _username = intent.getStringExtra("_username");
        _kodecabang = intent.getStringExtra("_kodecabang");
        jumlah_cetak = intent.getIntExtra("jumlah_cetak", 0);
        setContentView(R.layout.activity_previewnota);
        tipeKertas = Utils.BacaSetting(this, "PilihKertas");
        lblKertas = findViewById(R.id.lblKertas);

        frame = findViewById(R.id.frame);
        lblStatus = findViewById(R.id.lblStatus);
        btnHargaSembunyi = (TextView) findViewById(R.id.btnHargaSembunyi);
        imgHargaSembunyi = (ImageView) findViewById(R.id.imgHargaSembunyi);
        btnHargaTampil = (TextView) findViewById(R.id.btnHargaTampil);
        imgHargaTampil = (ImageView) findViewById(R.id.imgHargaTampil);
        bSembunyiHarga = Utils.bacaPreferences(this, GlobalVars.PREF_SEMBUNYIHARGA);
        bSembunyiJumlahDiskon = Utils.bacaPreferences(this, GlobalVars.PREF_SEMBUNYIJUMLAHDISKON);
        // Restores the saved price visibility. The menu does not exist yet here, so the fragment
        // reload inside setHargaTampilSembunyi fails within its try block, and onCreateOptionsMenu
        // loads the first fragment later.
        if (bSembunyiHarga) {
            setHargaTampilSembunyi(HARGA_SEMBUNYI);
        } else {
            setHargaTampilSembunyi(HARGA_TAMPIL);
        }
        // The hide button and icon are visible while prices are hidden, so tapping them shows
        // prices again. The show pair below does the reverse.
        btnHargaSembunyi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setHargaTampilSembunyi(HARGA_TAMPIL);
            }
        });
        imgHargaSembunyi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setHargaTampilSembunyi(HARGA_TAMPIL);
            }
        });
        btnHargaTampil.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setHargaTampilSembunyi(HARGA_SEMBUNYI);
            }
        });
        imgHargaTampil.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setHargaTampilSembunyi(HARGA_SEMBUNYI);
            }
        });
        dbhelper = new DBHelper(this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
        db = dbhelper.getWritableDatabase();
        // Counts this sale's item rows into totalBaris. The sale row then supplies the customer
        // name and phone for the WhatsApp entry.
        cursor = db.rawQuery("SELECT COUNT(*) totBaris FROM tbjualitem WHERE _no=?", new String[]{String.valueOf(_no)});
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                totalBaris = cursor.getInt(cursor.getColumnIndexOrThrow("totBaris"));
            }
        }
        cursor.close();

        cursor = db.rawQuery("SELECT * FROM tbjual WHERE _no=?", new String[]{String.valueOf(_no)});
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                WA_Nama = cursor.getString(cursor.getColumnIndexOrThrow(FIELD_NAMA));
                WA_Telepon = cursor.getString(cursor.getColumnIndexOrThrow(FIELD_TELEPON));
            }
        }
        cursor.close();
        dbhelper.close();

        // Base A4 footer height for the page estimates. The demo build reserves 40 more points
        // (205 instead of 165) for the demo message.
        pageFooterHeightA4 = 165;
        if (Utils.SedangDemo()) {
            pageFooterHeightA4 = 205;
        }
        pageFooterHeightA4Dasar = pageFooterHeightA4;
        // Labels are read once here, and every layout and the receipt text use them from then on.
        BacaLabel();

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Shows the interstitial that was loaded before an A4 print or a share once the user
        // returns. The flag is cleared first, so the ad appears only once.
        if (bResumeTampilIklan) {
            bResumeTampilIklan = false;
            showAds_Interstitial();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the printer connection so that it does not outlive the activity.
        if (mService != null)
            mService.stop();
        mService = null;
    }

    /**
     * Replaces the preview in R.id.frame and keeps the fragment as interfaceFragmentPreviewNota.
     * The fragment must implement Utils.InterfaceFragmentPreviewNota, or the cast throws
     * ClassCastException. A null fragment leaves everything unchanged and returns false.
     */
    private boolean loadFragment(Fragment fragment) {
        if (fragment != null) {
            interfaceFragmentPreviewNota = (Utils.InterfaceFragmentPreviewNota) fragment;
            getSupportFragmentManager().beginTransaction().replace(R.id.frame, fragment).commit();
            return true;
        }
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Menu items are kept in fields because other handlers check which preview is checked and
        // re-enter onOptionsItemSelected with these items.
        getMenuInflater().inflate(R.menu.previewnota, menu);
        mnuBayar = menu.findItem(R.id.mnuBayar);
        mnuPrint = menu.findItem(R.id.mnuPrint);
        mnuChatWA = menu.findItem(R.id.mnuChatWA);
        mnuSharePic = menu.findItem(R.id.mnuSharePic);
        mnuSharePDF = menu.findItem(R.id.mnuSharePDF);
        mnuPreviewA4 = menu.findItem(R.id.mnuPreviewA4);
        mnuPreviewStruk = menu.findItem(R.id.mnuPreviewStruk);
        if (Build.VERSION.SDK_INT >= 28) {
            menu.setGroupDividerEnabled(true);
        }
        // WhatsApp chat is offered only for a single phone number. An empty phone, or one that
        // contains a comma, hides the entry.
        if (!WA_Telepon.isEmpty()) {
            if (!WA_Telepon.contains(",")) {
                mnuChatWA.setTitle("Chat WA " + WA_Telepon);
                mnuChatWA.setVisible(true);
            } else {
                mnuChatWA.setVisible(false);
            }
        } else {
            mnuChatWA.setVisible(false);
        }
        // The saved paper type decides which entry is checked. Choosing Struk also builds sep: a
        // zero-filled char array of the configured width has every '\0' replaced, so a width of 32
        // gives 32 dashes.
        if (tipeKertas.equals("A4")) {
            mnuPreviewA4.setChecked(true);
        } else if (tipeKertas.equals("Struk")) {
            mnuPreviewStruk.setChecked(true);
            sep = new String(new char[GlobalVars.SETTING_JUMLAHKARAKTER_PERBARIS]).replace("\0", "-");
        }
        // The first preview fragment is loaded here rather than in onCreate because it depends on
        // the checked menu entry. When A4 is not checked, including when no paper type was ever
        // saved, the receipt preview is used.
        if (mnuPreviewA4.isChecked()) {
            loadFragment(new PreviewA4());
            lblKertas.setText(getResources().getString(R.string.menu_previewa4));
        } else {
            loadFragment(new PreviewStruk());
            lblKertas.setText(getResources().getString(R.string.menu_previewstruk));
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Up navigation closes the activity.
            case android.R.id.home:
                onBackPressed();
                finish();

                return true;
            // menu preview
            case R.id.mnuPreviewA4:
                // Switching to A4 hides the status line, which reports the Bluetooth printer
                // state, then saves the choice and reloads the preview.
                tipeKertas = "A4";
                lblStatus.setVisibility(View.GONE);
                mnuPreviewA4.setChecked(true);
                Utils.SimpanSetting(this, "PilihKertas", tipeKertas);
                loadFragment(new PreviewA4());
                lblKertas.setText(getResources().getString(R.string.menu_previewa4));

                return true;
            case R.id.mnuPreviewStruk:
                // Switching to receipt shows the status line only if an earlier Bluetooth attempt
                // left text there, and rebuilds sep from the current characters-per-line setting.
                tipeKertas = "Struk";
                if (lblStatus.getText().toString().isEmpty())
                    lblStatus.setVisibility(View.GONE);
                else
                    lblStatus.setVisibility(View.VISIBLE);
                mnuPreviewStruk.setChecked(true);
                Utils.SimpanSetting(this, "PilihKertas", tipeKertas);
                loadFragment(new PreviewStruk());
                lblKertas.setText(getResources().getString(R.string.menu_previewstruk));
                sep = new String(new char[GlobalVars.SETTING_JUMLAHKARAKTER_PERBARIS]).replace("\0", "-");

                return true;
            // chat WA
            case R.id.mnuChatWA:
                if (!WA_Telepon.isEmpty())
                    Utils.openWhatsApp(this, WA_Telepon, "Hi, " + WA_Nama);

                return true;
            // proses print nota
            case R.id.mnuPrint:
                // Print, share PDF and share picture follow one pattern. From IDLE the action
                // records its number and lets doPreferensiBayar ask for or record a payment first;
                // a true result means the payment popup opened and the action waits. A non-IDLE
                // value on entry means tampilPopupBayar is replaying the action after a payment,
                // so the check is skipped and the state is reset.
                if (iLanjutCetak == IDLE) {
                    iLanjutCetak = 1;
                    if (doPreferensiBayar()) return true;
                } else
                    iLanjutCetak = IDLE;

                // A4 goes through the Android print framework, while the receipt goes straight to
                // the Bluetooth printer.
                if (mnuPreviewA4.isChecked()) {//A4
                    // When the user turned off the print notice, or this sale was printed before,
                    // printing starts at once. Only the first print with the notice on waits for
                    // Utils.KonfirmCetak to return true. Each branch runs updateCetak before
                    // printDocument.
                    if (Utils.bacaPreferences(this, GlobalVars.PREF_JANGANTAMPILPESANPRINTA4)) {
                        // Users without a paid plan get an interstitial loaded now, which onResume
                        // shows on return from the print dialog.
                        if (cekTampilIklan()) {
                            loadAds_Interstitial(false);
                            bResumeTampilIklan = true;
                        }
                        updateCetak();
                        printDocument();
                    } else {
                        if (jumlah_cetak == 0) {//print pertama kali
                            Utils.KonfirmCetak(this, 0, value -> {
                                if (value) {
                                    if (cekTampilIklan()) {
                                        loadAds_Interstitial(false);
                                        bResumeTampilIklan = true;
                                    }
                                    updateCetak();
                                    printDocument();
                                }
                            });
                        } else {
                            if (cekTampilIklan()) {
                                loadAds_Interstitial(false);
                                bResumeTampilIklan = true;
                            }
                            updateCetak();
                            printDocument();
                        }
                    }
                } else { // struk
                    // setupBluetooth returns false while permissions are missing. When the printer
                    // is not yet connected, printText only starts the connection, and the print
                    // finishes from onDeviceConnected.
                    if (setupBluetooth()) {//print Struk
                        printText();
                    }
                }

                return true;
            // proses share PDF
            case R.id.mnuSharePDF:
                if (iLanjutCetak == IDLE) {
                    iLanjutCetak = 2;
                    if (doPreferensiBayar()) return true;
                } else
                    iLanjutCetak = IDLE;

                // Same confirmation rule as printing, keyed by the share-PDF preference and prompt
                // type 1. sharePDF renders the PDF for the checked layout and opens the chooser.
                if (Utils.bacaPreferences(this, GlobalVars.PREF_JANGANTAMPILPESANSHAREPDF)) {
                    if (cekTampilIklan()) {
                        loadAds_Interstitial(false);
                        bResumeTampilIklan = true;
                    }
                    updateCetak();
                    sharePDF();
                } else {
                    if (jumlah_cetak == 0) {//print pertama kali
                        Utils.KonfirmCetak(this, 1, value -> {
                            if (value) {
                                if (cekTampilIklan()) {
                                    loadAds_Interstitial(false);
                                    bResumeTampilIklan = true;
                                }
                                updateCetak();
                                sharePDF();
                            }
                        });
                    } else {
                        if (cekTampilIklan()) {
                            loadAds_Interstitial(false);
                            bResumeTampilIklan = true;
                        }
                        updateCetak();
                        sharePDF();
                    }
                }

                return true;
            // proses share pic JPG
            case R.id.mnuSharePic:
                if (iLanjutCetak == IDLE) {
                    iLanjutCetak = 3;
                    if (doPreferensiBayar()) return true;
                } else
                    iLanjutCetak = IDLE;

                // The picture share reuses the share-PDF preference and uses prompt type 2. The
                // fragment produces and shares the picture.
                if (Utils.bacaPreferences(this, GlobalVars.PREF_JANGANTAMPILPESANSHAREPDF)) {
                    if (cekTampilIklan()) {
                        loadAds_Interstitial(false);
                        bResumeTampilIklan = true;
                    }
                    updateCetak();
                    interfaceFragmentPreviewNota.SharePic();
                } else {
                    if (jumlah_cetak == 0) {//print pertama kali
                        Utils.KonfirmCetak(this, 2, value -> {
                            if (value) {
                                if (cekTampilIklan()) {
                                    loadAds_Interstitial(false);
                                    bResumeTampilIklan = true;
                                }
                                updateCetak();
                                interfaceFragmentPreviewNota.SharePic();
                            }
                        });
                    } else {
                        if (cekTampilIklan()) {
                            loadAds_Interstitial(false);
                            bResumeTampilIklan = true;
                        }
                        updateCetak();
                        interfaceFragmentPreviewNota.SharePic();
                    }
                }

                return true;
            case R.id.mnuBayar:
                // The payment popup opens for sales without a branch code, for sales of the
                // current branch, or when MainActivity.getPemilikUsaha is "1". Sales of other
                // branches get a toast and a false result.
                if (_kodecabang.isEmpty() || GlobalVars.SETTING_KODECABANG.equals(_kodecabang) ||
                        MainActivity.getPemilikUsaha.equals("1"))
                    tampilPopupBayar();
                else {
                    Toast.makeText(this, getResources().getString(R.string
                            .cabang_tidakbisahapus_cabanglain), Toast.LENGTH_LONG).show();

                    return false;
                }

                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    // proses share pdf
    private void sharePDF() {
        // Writes nota.pdf through the checked layout and then shares it. The path built here, the
        // external files directory plus Documents/nota.pdf, must match the folder that createPdfA4
        // and createPdfStruk write to. FileProvider.getUriForFile throws IllegalArgumentException
        // unless the authority packageName + ".fileprovider" and that folder are configured as a
        // provider path.
        if (mnuPreviewA4.isChecked())
            createPdfA4();
        else
            createPdfStruk();
        File outputFile = new File(getExternalFilesDir(null), File.separator + Environment.DIRECTORY_DOCUMENTS + "/nota.pdf");
        Intent share = new Intent();
        share.setAction(Intent.ACTION_SEND);
        share.setType("application/pdf");
        share.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getApplicationContext(),
                getPackageName() + ".fileprovider", outputFile));
        startActivity(Intent.createChooser(share, getResources().getString(R.string.share_using)));
    }

    // update cetak
    private void updateCetak() {
        // tambah informasi cetak + set buploud ke 0
        dbhelper = new DBHelper(this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
        // Raises the stored print counter and clears bUpload, so the sale is sent again on the
        // next upload. Only the first print marks DaftarNota.isDirty. jumlah_cetak then counts up
        // here, so later actions skip the first-print prompt.
        db = dbhelper.getWritableDatabase();
        db.execSQL("UPDATE tbjual SET Cetak=Cetak+1, bUpload=0 WHERE _no=?", new Object[]{_no});
        db.close();

        if (jumlah_cetak == 0)
            DaftarNota.isDirty = true;

        jumlah_cetak++;
    }

    // popup bayar
    private void tampilPopupBayar() {
        // Opens the payment popup for this sale. After a saved payment the preview is rebuilt. If
        // the sale is now fully paid (sisa <= 0 for a positive total, sisa >= 0 for a negative
        // one), the action saved in tempLanjut is replayed through onOptionsItemSelected with
        // iLanjutCetak set to it, which makes the handler skip the payment check. Otherwise, or
        // when the popup is dismissed, the pending action is dropped by resetting to IDLE.
        popupBayar = new PopupBayar();
        popupBayar.TampilPopupBayar(this, "tbjual", _no, new PopupBayar.ListenerPopupBayar() {
            @Override
            public void onReturnValue(boolean value) {
                if (value) {
                    if (mnuPreviewA4.isChecked()) {//A4
                        loadFragment(new PreviewA4());
                        lblKertas.setText(getResources().getString(R.string.menu_previewa4));
                    } else {//struk
                        loadFragment(new PreviewStruk());
                        lblKertas.setText(getResources().getString(R.string.menu_previewstruk));
                    }

                    DaftarNota.isDirty = true;
                    double sisa = interfaceFragmentPreviewNota.getSisa();
                    double total = interfaceFragmentPreviewNota.getTotal();

                    if ((total >= 0 && sisa <= 0) || (total < 0 && sisa >= 0)) {
                        if (tempLanjut == 1) {//print
                            iLanjutCetak = tempLanjut;
                            onOptionsItemSelected(mnuPrint);
                        } else if (tempLanjut == 2) {//share PDF
                            iLanjutCetak = tempLanjut;
                            onOptionsItemSelected(mnuSharePDF);
                        } else if (tempLanjut == 3) {//share pic
                            iLanjutCetak = tempLanjut;
                            onOptionsItemSelected(mnuSharePic);
                        }
                    } else
                        iLanjutCetak = IDLE;
                } else
                    iLanjutCetak = IDLE;
            }

            @Override
            public void onDeleteItem() {
                // Deleting a payment in the popup makes the fragment reread its totals and marks
                // the note list for reload.
                interfaceFragmentPreviewNota.BacaTotal();
                DaftarNota.isDirty = true;
            }
        });
    }

    // print A4 PDF
    public void printDocument() {
        // Starts an Android print job on US Letter media. MyPrintPDFAdapter supplies the pages,
        // each drawn by drawPageA4 at 576 by 792 points.
        PrintManager printManager = (PrintManager) this.getSystemService(Context.PRINT_SERVICE);
        PrintAttributes.Builder builder = new PrintAttributes.Builder();
        builder.setMediaSize(PrintAttributes.MediaSize.NA_LETTER);
        printManager.print(getString(R.string.app_name) + " A4 PDF", new MyPrintPDFAdapter(this), builder.build());
    }

	/**
	 * Draws one A4 page and records how far it got. Page 1 draws the store and customer blocks and
	 * resets the totals. A page not yet in the footer draws the table header and then items from
	 * offset noBaris until one would pass pageHeight - marginBottom (766). When the items run out,
	 * footer stages run in order from tahapCetakFooter, and one that does not fit returns early
	 * with the stage and bOverHeightFooterOnly set. Callers must reset the shared state and call
	 * BacaTambahan before page 0.
	 */
	private void drawPageA4(PdfDocument.Page p, int pageNumber, boolean mulai) {
		// Once the footer has finished, bMULAICETAK is false, so any further pages from the page
		// estimate stay blank.
		if (bMULAICETAK) {

			// Read again for every page, so a preference change between renders takes effect.
			bSembunyiJumlahDiskon = Utils.bacaPreferences(PreviewNota.this, GlobalVars.PREF_SEMBUNYIJUMLAHDISKON);
			marginLeft = 20;
			marginRight = 20;
			bOverHeightItem = false;

			Canvas cnvs = p.getCanvas();

			int _screenDensity = cnvs.getDensity();
			// Coordinates below are in 72-per-inch units. _screenDensity keeps the canvas's
			// original density, and bitmap widths are scaled by _screenDensity / 72 so they come
			// out at the intended point width.
			cnvs.setDensity(72);

			int _pageNumber = pageNumber + 1;
			// Local copy of the start line. The field stays at 38 for the next page.
			int yStart = this.yStart;

			Paint paint = new Paint();
			paint.setColor(Color.BLACK);

			dbhelper = new DBHelper(this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
			db = dbhelper.getWritableDatabase();
			String NoNota = "";

			// Page 1 only: resets the running totals, then draws the store block from tbsetting on
			// the left and the customer block from tbjual on the right.
			if (_pageNumber == 1) {
				totqty = 0;
				totaljumlahharga = 0;
				totaljumlahdisc = 0;
				totalHargaSatuan = 0;
				totjenis = 0;

				//PENGATURAN
				String CatatanKaki = "";
				cursor = db.rawQuery("SELECT * FROM tbsetting", null);
				if (cursor != null && cursor.moveToFirst()) {
					String NamaToko = cursor.getString(cursor.getColumnIndexOrThrow(FIELD_NAMATOKO));
					String AlamatToko = cursor.getString(cursor.getColumnIndexOrThrow(FIELD_ALAMATTOKO));
					String TeleponToko = cursor.getString(cursor.getColumnIndexOrThrow(FIELD_TELEPONTOKO));
					CatatanKaki = cursor.getString(cursor.getColumnIndexOrThrow(FIELD_CATATANKAKI));

					boolean ptProfilToko = false;
					// With no store name, address or phone, the logo is allowed 90 points of width
					// instead of 60.
					if (NamaToko.isEmpty() && AlamatToko.isEmpty() && TeleponToko.isEmpty())
						ptProfilToko = false;
					else
						ptProfilToko = true;

					int _lebarProfilToko = 60;
					if (!ptProfilToko)
						_lebarProfilToko = 90;
					int _lebarTabelNota = 240;

					int gambarx = marginLeft;
					int gambary = marginTop;
					// The logo is read from Pictures/logo.png in the app's external files. If
					// loading or scaling throws, ptProfilToko becomes false and the store text
					// starts at the left margin instead of 68 points to the right of the logo (60
					// + 8).
					try {
						Bitmap bitmap = BitmapFactory.decodeFile(new File(getExternalFilesDir(null), File.separator + "Pictures" + "/" +"logo" + ".png").getAbsolutePath()),
								scaledbitmap = Utils.scaleBitmapToW(bitmap, _lebarProfilToko * _screenDensity / cnvs.getDensity());
						cnvs.drawBitmap(scaledbitmap, gambarx, gambary, paint);
						ptProfilToko = true;
					} catch (Exception e) {
						ptProfilToko = false;
					}
					paint.setTextSize(largeSize);
					cnvs.drawText(NamaToko, marginLeft + (ptProfilToko ? _lebarProfilToko + 8 : 0), yStart, paint);
					paint.setTextSize(normalSize);
					// Beside a logo the address wraps within 240 points; without one it wraps
					// within _lebarProfilToko + 8 + 240. The value drawWrappingText returns is
					// added to yStart in place of one row, so the phone line sits below a
					// multi-line address.
					int dy_alamat = 0;
					if (!AlamatToko.isEmpty()) {
						yStart += rowHeight;
						dy_alamat = Utils.drawWrappingText(cnvs, AlamatToko, normalSize, marginLeft + (ptProfilToko ? _lebarProfilToko + 8 : 0), yStart, (ptProfilToko ? 0 : _lebarProfilToko + 8) + _lebarTabelNota, false);
					}
					yStart += (AlamatToko.isEmpty() ? rowHeight : dy_alamat);
					Utils.drawWrappingText(cnvs, TeleponToko, normalSize, marginLeft + (ptProfilToko ? _lebarProfilToko + 8 : 0), yStart, (ptProfilToko ? 0 : _lebarProfilToko + 8) + _lebarTabelNota, false);
				}
				cursor.close();

				//NOTA
				cursor = db.rawQuery("SELECT * FROM tbjual WHERE _no=?", new String[]{String.valueOf(_no)});
				if (cursor != null && cursor.moveToFirst()) {
					String Nama = cursor.getString(cursor.getColumnIndexOrThrow(FIELD_NAMA));
					String Alamat = cursor.getString(cursor.getColumnIndexOrThrow(FIELD_ALAMAT));
					String Telepon = cursor.getString(cursor.getColumnIndexOrThrow(FIELD_TELEPON));

					NoNota = cursor.getString(cursor.getColumnIndexOrThrow(FIELD_NONOTA));
					String Tanggal = cursor.getString(cursor.getColumnIndexOrThrow(FIELD_TANGGAL));
					String Waktu = cursor.getString(cursor.getColumnIndexOrThrow(FIELD_WAKTU));
					// The footer note combines the CatatanKaki setting with the sale date and
					// time. It is drawn in footer stage 14.
					catatankaki = Utils.formatCatatanKaki(CatatanKaki, Utils.DBDateToIndoDate(Tanggal), Waktu);

					total = cursor.getDouble(cursor.getColumnIndexOrThrow(FIELD_TOTAL));
					bayar = cursor.getDouble(cursor.getColumnIndexOrThrow(FIELD_BAYAR));
					// Kept in fields so that later pages, which skip this block, still see them in
					// the watermark and in footer stages 11 and 12.
					kembali = 0;
					sisa = 0;
					if (total >= 0) {
						if (bayar > total) {
							kembali = bayar - total;
						} else if (bayar < total) {
							sisa = total - bayar;
						}
					} else {
						if (bayar < total) {
							kembali = bayar - total;
						} else if (bayar > total) {
							sisa = total - bayar;
						}
					}
					catatan = cursor.getString(cursor.getColumnIndexOrThrow(FIELD_CATATAN));

					// customer block on the right side starts from the top of the page
					yStart = this.yStart;
					paint.setTextSize(normalSize);
					cnvs.drawText(LabelTanggal + ": " + Utils.DBDateToIndoBulanDate(this, Tanggal),
							marginLeft + 340, yStart, paint);
					yStart += (rowHeight - 2);
					cnvs.drawText(LabelKepadaYth, marginLeft + 340, yStart, paint);
					cnvs.drawRect(marginLeft + 340, yStart + 8, pageWidth - marginRight, yStart + 8 + tebalgaris, paint);
					yStart += rowHeight;
					paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
					cnvs.drawText(Nama, marginLeft + 340, yStart, paint);
					paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
					yStart += rowHeight;
					Utils.drawWrappingText(cnvs, Alamat, normalSize, marginLeft + 340, yStart, pageWidth - marginRight - (marginLeft + 340), false);
					yStart += (rowHeight + 10);
					cnvs.drawText(Telepon, marginLeft + 340, yStart, paint);
					cnvs.drawRect(marginLeft + 340, yStart + 8, pageWidth - marginRight, yStart + 8 + tebalgaris, paint);
					yStart += (rowHeight + 15);
				}
				cursor.close();
			}

			String strcur = "";
			if (!bMulaiCetakFooter) {

				if (_pageNumber == 1) {
					// With a note number, yStart moves 20 points and the number is drawn 35 points
					// above it. The net move is 10 points (+20 - 10), so the table header sits 10
					// points lower than without a number.
					if (!NoNota.isEmpty()) {
						yStart += rowHeight;
						cnvs.drawText(LabelNoNota + "   " + NoNota, marginLeft, (yStart - 15) - 20, paint);
						yStart -= 10;
					}
				} else {
					yStart += 3;
				}

				//HEADER
				cnvs.drawRect(marginLeft, yStart - 15, pageWidth - marginRight, (yStart - 15) + tebalgaris, paint);
				// Header labels sit between a rule 15 points above the baseline and a rule 7
				// points below it. HARGA is right-aligned 90 points left of the right margin and
				// JUMLAH at the right margin, the same edges the item rows use.
				paint.setTextSize(normalSize);
				cnvs.drawText(LabelNO, marginLeft, yStart, paint);
				cnvs.drawText(LabelBANYAKNYA, marginLeft + GlobalVars.PREF_MARGINLABELQTYPDF, yStart, paint);
				cnvs.drawText(LabelNAMABARANG, marginLeft + GlobalVars.PREF_MARGINNAMABARANGPDF, yStart, paint);
				if (!bSembunyiHarga) {
					cnvs.drawText(LabelHARGA, pageWidth - marginRight - 90 - Utils.getTextWidth(paint, LabelHARGA), yStart, paint);
					strcur = LabelJUMLAH;
					cnvs.drawText(LabelJUMLAH, pageWidth - marginRight - Utils.getTextWidth(paint, LabelJUMLAH) - 1, yStart, paint);
				}
				yStart += 1;
				cnvs.drawRect(marginLeft, yStart + 6, pageWidth - marginRight, yStart + 6 + tebalgaris, paint);
				cnvs.drawLine(marginLeft, yStart + 6, pageWidth - marginRight, yStart + 6 + tebalgaris, paint);
			}

			// [+] Lunas Watermark
			if ((total >= 0 && bayar >= total) || (total < 0 && bayar <= total)) {
				// Watermark for a fully paid sale: bayar has reached total, with the comparison
				// flipped for a negative total. It is drawn on every page, rotated -45 degrees
				// around (-160, 504) for the 576 by 792 page, unless
				// SETTINGLAIN_JANGANTAMPILWATERMARKLUNAS is set.
				if (!GlobalVars.SETTINGLAIN_JANGANTAMPILWATERMARKLUNAS) {
					String txtPaid = getResources().getString(R.string.label_daftarnota_lunas).toUpperCase();
					Paint paintTxtWatermark = new Paint();
					int wmPaidFontSize = 128;
					Utils.getTextWidth(paintTxtWatermark, txtPaid);
					cnvs.save();
					cnvs.setDensity(72);
					// Pivot example: -(576 / 2) + 128 = -160 and 792 / 2 + 108 = 504. The text is
					// drawn at y = 766 before the rotation is undone.
					final float rotateAtX = -(pageWidth / 2) + 128; // negative value mean left, positive mean right
					final float rotateAtY = pageHeight / 2 + 108;
					final float nRotate = -45;
					cnvs.rotate(nRotate, rotateAtX, rotateAtY);
					paintTxtWatermark.setTextSize(wmPaidFontSize);
					paintTxtWatermark.setColor(0x50F44336);
					cnvs.drawText(txtPaid, (pageWidth - marginRight - Utils.getTextWidth(paintTxtWatermark, txtPaid)) / 2, pageHeight - 36, paintTxtWatermark);
					cnvs.restore();
				}
			}
			// [-] Lunas Watermark

			ArrayList<String> aSatu = new ArrayList<>();

			// Totals are queried again on every page. TotalJumlahHarga is the sum before
			// discounts, and its gap to SubTotal is the total item discount. Example: items 2 x
			// 50000 and 1 x 30000 give 130000; with SubTotal 120000 the discount row shows 10000.
			cursor = db.rawQuery("SELECT tbjual.SubTotal, IFNULL(SUM(tbjualitem.Qty*tbjualitem.HargaSatuan),0) TotalJumlahHarga FROM tbjual, tbjualitem WHERE tbjual._no=tbjualitem._no   AND tbjualitem._no=? GROUP BY tbjualitem._no", new String[]{String.valueOf(_no)});
			if (cursor != null && cursor.moveToFirst()) {
				double subtotal = cursor.getDouble(cursor.getColumnIndexOrThrow("SubTotal"));
				totaljumlahharga = cursor.getDouble(cursor.getColumnIndexOrThrow("TotalJumlahHarga"));
				totaljumlahdisc = totaljumlahharga - subtotal;
			}

			String Barcode, NamaBarang, sSatuan, sDiskon, CatatanItem;
			int iUrutanItem;
			double Qty, HargaSatuan, JumlahHarga, JumlahDiskon;
			// Items are read from offset noBaris in UrutanItem order, and the LIMIT caps a single
			// query at 50 rows. The LEFT JOIN brings in a barcode when tbbarang has an item of the
			// same name and unit, and an empty string otherwise.
			cursor = db.rawQuery("SELECT tbjualitem.*, IFNULL(tbbarang.Barcode,'') Barcode FROM tbjualitem LEFT JOIN tbbarang ON tbjualitem.NamaBarang=tbbarang.NamaBarang AND tbjualitem.SatuanK=tbbarang.Satuan WHERE tbjualitem._no=? ORDER BY UrutanItem ASC LIMIT " + noBaris + ", 50", new String[]{String.valueOf(_no)});
			if (cursor != null && cursor.moveToFirst()) {
				do {
					Barcode = cursor.getString(cursor.getColumnIndexOrThrow(FIELD_BARCODE));
					NamaBarang = cursor.getString(cursor.getColumnIndexOrThrow(FIELD_NAMABARANG));
					// With a barcode, the description template SETTINGLAIN_DESKRIPSIITEM has its
					// barcode and name placeholders replaced, and the result becomes the printed
					// name.
					if (!Barcode.isEmpty()) {
						String sBarcode = getResources().getString(R.string.hint_barcode);
						String sDeskripsiItem2 = GlobalVars.SETTINGLAIN_DESKRIPSIITEM.replace(sBarcode, Barcode);
						sDeskripsiItem2 = sDeskripsiItem2.replace(getResources().getString(R.string.select_deskripsiitem_1), NamaBarang);
						NamaBarang = sDeskripsiItem2;
					}
					iUrutanItem = cursor.getInt(cursor.getColumnIndexOrThrow(FIELD_URUTANITEM));
					sSatuan = cursor.getString(cursor.getColumnIndexOrThrow(FIELD_SATUAN));
					Qty = cursor.getDouble(cursor.getColumnIndexOrThrow(FIELD_QTY));
					HargaSatuan = cursor.getDouble(cursor.getColumnIndexOrThrow(FIELD_HARGASATUAN));
					sDiskon = cursor.getString(cursor.getColumnIndexOrThrow(FIELD_DISKON));
					JumlahHarga = cursor.getDouble(cursor.getColumnIndexOrThrow(FIELD_JUMLAHHARGA));
					CatatanItem = cursor.getString(cursor.getColumnIndexOrThrow(FIELD_CATATANITEM));

					String varian = Utils.stringVarian(this, "tbjual", _no, iUrutanItem);
					// With a discount, the row shows the amount before discount, Qty *
					// HargaSatuan, and the sub-line shows the per-unit discount times Qty. When
					// discount amounts are hidden or there is no discount, the stored JumlahHarga
					// is shown and no discount is computed.
					if (bSembunyiJumlahDiskon || sDiskon.trim().isEmpty()) {
						JumlahDiskon = 0;
					} else {
						JumlahHarga = Qty * HargaSatuan;
						JumlahDiskon = Utils.hitungDiskon(HargaSatuan, sDiskon) * Qty;
					}

					totalHargaSatuan += HargaSatuan;

					yStart += rowHeight;

					// Extra height the sub-lines need: 20 for a variant plus a note, 10 for a
					// single sub-line, counting the discount line only while prices are shown.
					// Example: at yStart 760, an item with a note needs 770, which passes 766, so
					// the item moves to the next page.
					int cetakminheight;
					if (!CatatanItem.isEmpty() && !varian.isEmpty())
						cetakminheight = 20;
					else if ((!bSembunyiHarga && !sDiskon.isEmpty()) || !CatatanItem.isEmpty() || !varian.isEmpty())
						cetakminheight = 10;
					else
						cetakminheight = 0;
					Log.e("PreviewNota", "drawPageA4: " + iUrutanItem  + "---" + cetakminheight);
					// An overflow leaves noBaris unchanged, so the same item starts the next page.
					// The break also skips that item's totals.
					if (yStart + cetakminheight > pageHeight - marginBottom) {
						bOverHeightItem = true;
						break;
					}

					if (!aSatu.contains(sSatuan))
						aSatu.add(sSatuan);
					// Totals and the printed row number advance only for items actually drawn.
					totqty += Qty;
					totjenis++;
					noBaris += 1;
					paint.setTextSize(normalSize);
					cnvs.drawText("" + noBaris, marginLeft, yStart, paint);
					strcur = Utils.formatQty(Qty);
					// The quantity is right-aligned to end 8 points before the unit column at
					// PREF_MARGINSATUANPDF.
					cnvs.drawText(strcur, marginLeft + GlobalVars.PREF_MARGINSATUANPDF - Utils.getTextWidth(paint, strcur) - 8, yStart, paint);
					cnvs.drawText(sSatuan, marginLeft + GlobalVars.PREF_MARGINSATUANPDF, yStart, paint);
					cnvs.drawText(NamaBarang, marginLeft + GlobalVars.PREF_MARGINNAMABARANGPDF, yStart, paint);
					if (!bSembunyiHarga) {
						strcur = Utils.formatCurHargaSatuan(HargaSatuan);
						// A zero price or amount prints as a blank when
						// SETTINGLAIN_HARGANOLTIDAKTAMPIL is on.
						if (HargaSatuan == 0 && GlobalVars.SETTINGLAIN_HARGANOLTIDAKTAMPIL)
							strcur = " ";
						cnvs.drawText(strcur, pageWidth - marginRight - 90 - Utils.getTextWidth(paint, strcur), yStart, paint);
						strcur = Utils.formatCur(JumlahHarga);
						if (JumlahHarga == 0 && GlobalVars.SETTINGLAIN_HARGANOLTIDAKTAMPIL)
							strcur = " ";
						cnvs.drawText(strcur, pageWidth - marginRight - Utils.getTextWidth(paint, strcur) - 1, yStart, paint);
					}

					//DISKON
					if (!bSembunyiHarga && !sDiskon.isEmpty()) {
						// The discount sub-line goes 10 points below the item. Its text is
						// right-aligned to the price column and the amount, in parentheses, to the
						// right edge.
						yStart += (rowHeight - 10);
						paint.setTextSize(smallSize);
						paint.setColor(Color.GRAY);
						paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.ITALIC));
						strcur = Labeldisc + " " + sDiskon;
						cnvs.drawText(strcur,
								pageWidth - marginRight - 90 - Utils.getTextWidth(paint, strcur),
								yStart + 2, paint);
						if (!bSembunyiJumlahDiskon) {
							String sJumlahDiskon = Utils.formatCur(JumlahDiskon);
							strcur = "(" + sJumlahDiskon + ")";
							cnvs.drawText(strcur,
									pageWidth - marginRight - Utils.getTextWidth(paint, strcur) - 1,
									yStart + 2, paint);
						}
						paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
						paint.setColor(Color.BLACK);
						paint.setTextSize(normalSize);
					}

					//VARIAN ITEM
					if (!varian.isEmpty()) {
						// A variant shares the discount sub-line, on the left side, when that line
						// was drawn; otherwise it opens its own sub-line. It starts under the item
						// name at x + 125, or at the left margin, depending on
						// PREF_MARGINCATATANITEM_SEJAJARNAMABARANG.
						if (bSembunyiHarga || sDiskon.isEmpty())
							yStart += (rowHeight - 10);
						paint.setTextSize(smallSize);
						paint.setColor(Color.GRAY);
						paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.ITALIC));
						if (GlobalVars.PREF_MARGINCATATANITEM_SEJAJARNAMABARANG)
							cnvs.drawText(varian, marginLeft + 125, yStart + 2, paint);
						else
							cnvs.drawText(varian, marginLeft, yStart + 2, paint);
						paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
						paint.setColor(Color.BLACK);
						paint.setTextSize(normalSize);
					}

					//CATATAN
					if (!CatatanItem.isEmpty()) {
						// A note takes the line below a variant, or opens a new sub-line when no
						// discount line exists. With a discount line and no variant, it shares
						// that line.
						if (!varian.isEmpty())
							yStart += (rowHeight - 10);
						else if (bSembunyiHarga || sDiskon.isEmpty()) {
							yStart += (rowHeight - 10);
						}
						paint.setTextSize(smallSize);
						paint.setColor(Color.GRAY);
						paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.ITALIC));
						if (GlobalVars.PREF_MARGINCATATANITEM_SEJAJARNAMABARANG)
							cnvs.drawText(CatatanItem, marginLeft + 125, yStart + 2, paint);
						else
							cnvs.drawText(CatatanItem, marginLeft, yStart + 2, paint);
						paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
						paint.setColor(Color.BLACK);
						paint.setTextSize(normalSize);
					}

					// A gray rule closes each item below its last sub-line.
					paint.setColor(Color.GRAY);
					cnvs.drawRect(marginLeft, yStart + 6, pageWidth - marginRight, yStart + 6 + tebalgaris, paint);
					paint.setColor(Color.BLACK);
				} while (cursor.moveToNext());
			}
			cursor.close();

			// Items overflowed: the next page's starting offset is recorded for the print adapter,
			// and no footer is drawn on this page.
			if (bOverHeightItem) {
				Log.e("OVERHEIGHT___", noBaris + " " + _pageNumber);
				noItemBeginPage.add(noBaris);
			} else {
				//Selesai cetak jika sudah tidak ada item barang lagi
				//TAHAPAN CETAK FOOTER

				bMulaiCetakFooter = true;

				// Stage 0 draws the demo message and the rule closing the item table. Besides the
				// demo build, a user without a premium SKU and without a PREMIUM cloud plan also
				// gets the demo message.
				if (tahapCetakFooter == 0) {
					if (Utils.SedangDemo())
						bCetakDemo = true;
					else if (!BillingHelper.SUBSCRIBE_SKU.equals(BillingHelper.SKU_PREMIUM) && !MainActivity.sAdaKonekCloud_TipeLangganan.equals("PREMIUM"))
						bCetakDemo = true; //DEMO

					yStart += rowHeight;
					// The demo message needs 20 more points. When the stage does not fit, the
					// return leaves tahapCetakFooter at 0 for the next page.
					if (yStart + (bCetakDemo ? 20 : 0) > pageHeight - marginBottom) {
						bOverHeightFooterOnly = true;
						return;
					}

					// On a page that holds only footer, drawing restarts at the top line with a
					// fresh rule 12 points above it.
					if (bOverHeightFooterOnly) {
						yStart = this.yStart;
						bOverHeightFooterOnly = false;
						cnvs.drawRect(marginLeft, yStart - 12, pageWidth - marginRight, yStart - 12 + tebalgaris, paint);
						yStart += 3;
					} else {
						cnvs.drawRect(marginLeft, yStart - rowHeight + 6, pageWidth - marginRight, yStart - rowHeight + 6 + tebalgaris, paint);
					}
					if (bCetakDemo) {
						String _NamaProgram = getResources().getString(R.string.pesan_demo);
						Utils.drawWrappingText(cnvs, _NamaProgram, mediumSize, marginLeft, yStart, pageWidth - marginLeft - marginRight, true);
					}
					tahapCetakFooter++;
				}
				if (tahapCetakFooter == 1) {
					// Stage 1 shows the total-price row only when both total labels are visible,
					// discount amounts are not hidden and the total discount is positive. After a
					// demo message, the row moves down one step first.
					if (!LabelTotalJumlahDisc.equals("---") && !LabelTotalJumlahDisc.equals(" ") &&
							!LabelTotalJumlahHarga.equals("---") && !LabelTotalJumlahHarga.equals(" ") &&
							!bSembunyiJumlahDiskon) {
						if (totaljumlahdisc > 0)
							bCetakTotalJumlahDisc = true;
						else
							bCetakTotalJumlahDisc = false;
					} else {
						bCetakTotalJumlahDisc = false;
					}
					if (bCetakTotalJumlahDisc) {
						if (bCetakDemo)
							yStart += (rowHeight);
						if (yStart > pageHeight - marginBottom) {
							bOverHeightFooterOnly = true;
							return;
						}
						if (bOverHeightFooterOnly) {
							yStart = this.yStart;
							bOverHeightFooterOnly = false;
						}
						if (!bSembunyiHarga) {
							strcur = Utils.formatCur(totaljumlahharga);
							cnvs.drawText(LabelTotalJumlahHarga, pageWidth - marginRight - 155, yStart, paint);
							cnvs.drawText(strcur, pageWidth - marginRight - Utils.getTextWidth(paint, strcur) - 1, yStart, paint);
						}
						bCetakDemo = false;
					}
					tahapCetakFooter++;
				}
				if (tahapCetakFooter == 2) {
					// Stage 2 draws the total discount in parentheses, one row under the total
					// price.
					if (!bSembunyiHarga && bCetakTotalJumlahDisc && !bSembunyiJumlahDiskon) {
						yStart += rowHeight;
						if (yStart > pageHeight - marginBottom) {
							bOverHeightFooterOnly = true;
							return;
						}
						if (bOverHeightFooterOnly) {
							yStart = this.yStart;
							bOverHeightFooterOnly = false;
						}
						strcur = Utils.formatCur(totaljumlahdisc);
						strcur = "(" + strcur + ")";
						cnvs.drawText(LabelTotalJumlahDisc, pageWidth - marginRight - 155, yStart, paint);
						cnvs.drawText(strcur, pageWidth - marginRight - Utils.getTextWidth(paint, strcur) - 1, yStart, paint);
					}
					tahapCetakFooter++;
				}
				if (tahapCetakFooter == 3) {
					// Stage 3 draws the quantity total on the left and, on the right, SUBTOTAL
					// when extra charges exist, otherwise TOTAL. After the total rows it draws a
					// separating rule and needs 20 more points. Otherwise it moves down 6 points,
					// or a full row after a demo message.
					if (!bSembunyiHarga && bCetakTotalJumlahDisc && !bSembunyiJumlahDiskon) {
						yStart += rowHeight;
						if (yStart + 20 > pageHeight - marginBottom) {
							bOverHeightFooterOnly = true;
							return;
						}
						if (bOverHeightFooterOnly) {
							yStart = this.yStart;
							bOverHeightFooterOnly = false;
							cnvs.drawRect(marginLeft, yStart - 12, pageWidth - marginRight, yStart - 12 + tebalgaris, paint);
							yStart += 3;
						} else {
							cnvs.drawRect(marginLeft, yStart - rowHeight + 6, pageWidth - marginRight, yStart - rowHeight + 6 + tebalgaris, paint);
						}
					} else {
						if (bCetakDemo)
							yStart += (rowHeight);
						else
							yStart += 6;
						if (yStart > pageHeight - marginBottom) {
							bOverHeightFooterOnly = true;
							return;
						}
						if (bOverHeightFooterOnly) {
							yStart = this.yStart;
							bOverHeightFooterOnly = false;
						}
					}
					String sSatuan_TRPQ = "";
					// The unit follows the quantity total only when every item uses one unit and
					// the unit prices sum to 0.
					if (aSatu.size() == 1 && totalHargaSatuan == 0)
						sSatuan_TRPQ = " " + aSatu.get(0);
					cnvs.drawText(LabelTotalQty + ": " + Utils.formatQty(totqty) + sSatuan_TRPQ, marginLeft, yStart, paint);
					if (!bSembunyiHarga) {
						if (tambah_bSubTotal) {
							strcur = Utils.formatCur(tambah_SubTotal);
							cnvs.drawText(LabelSUBTOTAL, pageWidth - marginRight - 155, yStart, paint);
							cnvs.drawText(strcur, pageWidth - marginRight - Utils.getTextWidth(paint, strcur) - 1, yStart, paint);
						} else {
							if (!LabelTOTAL.equals("---") && !LabelTOTAL.equals(" ")) {
								strcur = Utils.formatCur(total);
								cnvs.drawText(LabelTOTAL, pageWidth - marginRight - 155, yStart, paint);
								cnvs.drawText(strcur, pageWidth - marginRight - Utils.getTextWidth(paint, strcur) - 1, yStart, paint);
							}
						}
					}
					tahapCetakFooter++;
				}
				if (tahapCetakFooter == 4) {
					// Stage 4 draws the sale note on the left and, on the right, either the first
					// extra charge when a subtotal is shown, or the payment. The note is cleared
					// after drawing so that a repeated stage cannot draw it twice.
					if (!catatan.isEmpty() || tambah_bSubTotal ||
							(!LabelBAYAR.equals("---") && !LabelBAYAR.equals(" "))) {
						yStart += rowHeight;
						if (yStart > pageHeight - marginBottom) {
							bOverHeightFooterOnly = true;
							return;
						}
						if (bOverHeightFooterOnly) {
							yStart = this.yStart;
							bOverHeightFooterOnly = false;
						}
						if (!catatan.isEmpty()) {
							paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.ITALIC));
							cnvs.drawText(LabelCatatan + ": ", marginLeft, yStart, paint);
							Utils.drawWrappingText(cnvs, catatan, normalSize, marginLeft + 46, yStart, 310, false);
							paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
							catatan = "";
						}
						//SUBTOTAL
						if (!bSembunyiHarga) {
							if (tambah_bSubTotal) {
								// The else-if chain draws the first enabled flag in the order
								// tambah_bDiskon, tambah_bPajak, tambah_bPajak2, tambah_bOngkir,
								// tambah_bLainLain and clears it, and stages 5 to 8 pick up the
								// rest the same way. Example: with tambah_bPajak and
								// tambah_bOngkir set, stage 4 draws the first and stage 5 the
								// second. Stages 6 to 8 then find no flag and add no row.
								if (tambah_bDiskon) {
									tambah_bDiskon = false;
									strcur = Utils.formatCur(tambah_DiskonRp);
									strcur = "(" + strcur + ")";
									cnvs.drawText(LabelDISKON + (tambah_Diskon.indexOf("%") >= 0 ? " " + tambah_Diskon : ""), pageWidth - marginRight - 155, yStart, paint);
								} else if (tambah_bPajak) {
									tambah_bPajak = false;
									strcur = Utils.formatCur(tambah_PajakRp);
									cnvs.drawText(LabelPAJAK + (tambah_bInclusive ? " " + LabelINCLUSIVE : "") + " " + Utils.formatPersen(tambah_PajakPersen) + "%",
											pageWidth - marginRight - 155, yStart, paint);
								} else if (tambah_bPajak2) {
									tambah_bPajak2 = false;
									strcur = Utils.formatCur(tambah_Pajak2Rp);
									cnvs.drawText(LabelPAJAK2 + " " + Utils.formatPersen(tambah_Pajak2Persen) + "%", pageWidth - marginRight - 155, yStart, paint);
								} else if (tambah_bOngkir) {
									tambah_bOngkir = false;
									strcur = Utils.formatCur(tambah_Ongkir);
									cnvs.drawText(LabelONGKIR, pageWidth - marginRight - 155, yStart, paint);
								} else if (tambah_bLainLain) {
									tambah_bLainLain = false;
									strcur = Utils.formatCur(tambah_LainLain);
									cnvs.drawText(tambah_LabelLainLain, pageWidth - marginRight - 155, yStart, paint);
								}
								cnvs.drawText(strcur, pageWidth - marginRight - Utils.getTextWidth(paint, strcur) - 1, yStart, paint);
							} else {
								//BAYAR
								if (!LabelBAYAR.equals("---") && !LabelBAYAR.equals(" ")) {
									strcur = Utils.formatCur(bayar);
									cnvs.drawText(LabelBAYAR, pageWidth - marginRight - 155, yStart, paint);
									cnvs.drawText(strcur, pageWidth - marginRight - Utils.getTextWidth(paint, strcur) - 1, yStart, paint);
								}
							}
						}
					}
					tahapCetakFooter++;
				}
				if (tahapCetakFooter == 5) {
					//SUBTOTAL
					if (!bSembunyiHarga) {
						// Stage 5 draws the next remaining charge. tambah_bDiskon is not tested
						// because, coming first in the order, stage 4 always consumed it when set.
						if (tambah_bPajak || tambah_bPajak2 || tambah_bOngkir || tambah_bLainLain) {
							yStart += rowHeight;
							if (yStart > pageHeight - marginBottom) {
								bOverHeightFooterOnly = true;
								return;
							}
							if (bOverHeightFooterOnly) {
								yStart = this.yStart;
								bOverHeightFooterOnly = false;
							}
							if (tambah_bPajak) {
								tambah_bPajak = false;
								strcur = Utils.formatCur(tambah_PajakRp);
								cnvs.drawText(LabelPAJAK + (tambah_bInclusive ? " " + LabelINCLUSIVE : "") + " " + Utils.formatPersen(tambah_PajakPersen) + "%",
										pageWidth - marginRight - 155, yStart, paint);
							} else if (tambah_bPajak2) {
								tambah_bPajak2 = false;
								strcur = Utils.formatCur(tambah_Pajak2Rp);
								cnvs.drawText(LabelPAJAK2 + " " + Utils.formatPersen(tambah_Pajak2Persen) + "%", pageWidth - marginRight - 155, yStart, paint);
							} else if (tambah_bOngkir) {
								tambah_bOngkir = false;
								strcur = Utils.formatCur(tambah_Ongkir);
								cnvs.drawText(LabelONGKIR, pageWidth - marginRight - 155, yStart, paint);
							} else if (tambah_bLainLain) {
								tambah_bLainLain = false;
								strcur = Utils.formatCur(tambah_LainLain);
								cnvs.drawText(tambah_LabelLainLain, pageWidth - marginRight - 155, yStart, paint);
							}
							cnvs.drawText(strcur, pageWidth - marginRight - Utils.getTextWidth(paint, strcur) - 1, yStart, paint);
						}
					}
					tahapCetakFooter++;
				}
				if (tahapCetakFooter == 6) {
					//SUBTOTAL
					if (!bSembunyiHarga) {
						// Stage 6 draws the next remaining charge, from tambah_bPajak2 onward.
						if (tambah_bPajak2 || tambah_bOngkir || tambah_bLainLain) {
							yStart += rowHeight;
							if (yStart > pageHeight - marginBottom) {
								bOverHeightFooterOnly = true;
								return;
							}
							if (bOverHeightFooterOnly) {
								yStart = this.yStart;
								bOverHeightFooterOnly = false;
							}
							if (tambah_bPajak2) {
								tambah_bPajak2 = false;
								strcur = Utils.formatCur(tambah_Pajak2Rp);
								cnvs.drawText(LabelPAJAK2 + " " + Utils.formatPersen(tambah_Pajak2Persen) + "%", pageWidth - marginRight - 155, yStart, paint);
							} else if (tambah_bOngkir) {
								tambah_bOngkir = false;
								strcur = Utils.formatCur(tambah_Ongkir);
								cnvs.drawText(LabelONGKIR, pageWidth - marginRight - 155, yStart, paint);
							} else if (tambah_bLainLain) {
								tambah_bLainLain = false;
								strcur = Utils.formatCur(tambah_LainLain);
								cnvs.drawText(tambah_LabelLainLain, pageWidth - marginRight - 155, yStart, paint);
							}
							cnvs.drawText(strcur, pageWidth - marginRight - Utils.getTextWidth(paint, strcur) - 1, yStart, paint);
						}
					}
					tahapCetakFooter++;
				}
				if (tahapCetakFooter == 7) {
					//SUBTOTAL
					if (!bSembunyiHarga) {
						// Stage 7 draws the next remaining charge, from tambah_bOngkir onward.
						if (tambah_bOngkir || tambah_bLainLain) {
							yStart += rowHeight;
							if (yStart > pageHeight - marginBottom) {
								bOverHeightFooterOnly = true;
								return;
							}
							if (bOverHeightFooterOnly) {
								yStart = this.yStart;
								bOverHeightFooterOnly = false;
							}
							if (tambah_bOngkir) {
								tambah_bOngkir = false;
								strcur = Utils.formatCur(tambah_Ongkir);
								cnvs.drawText(LabelONGKIR, pageWidth - marginRight - 155, yStart, paint);
							} else if (tambah_bLainLain) {
								tambah_bLainLain = false;
								strcur = Utils.formatCur(tambah_LainLain);
								cnvs.drawText(tambah_LabelLainLain, pageWidth - marginRight - 155, yStart, paint);
							}
							cnvs.drawText(strcur, pageWidth - marginRight - Utils.getTextWidth(paint, strcur) - 1, yStart, paint);
						}
					}
					tahapCetakFooter++;
				}
				if (tahapCetakFooter == 8) {
					//SUBTOTAL
					if (!bSembunyiHarga) {
						// Stage 8 draws tambah_bLainLain if it is still pending, which happens
						// only when all five charges were enabled.
						if (tambah_bLainLain) {
							yStart += rowHeight;
							if (yStart > pageHeight - marginBottom) {
								bOverHeightFooterOnly = true;
								return;
							}
							if (bOverHeightFooterOnly) {
								yStart = this.yStart;
								bOverHeightFooterOnly = false;
							}
							if (tambah_bLainLain) {
								tambah_bLainLain = false;
								strcur = Utils.formatCur(tambah_LainLain);
								cnvs.drawText(tambah_LabelLainLain, pageWidth - marginRight - 155, yStart, paint);
							}
							cnvs.drawText(strcur, pageWidth - marginRight - Utils.getTextWidth(paint, strcur) - 1, yStart, paint);
						}
					}
					tahapCetakFooter++;
				}
				if (tahapCetakFooter == 9) {
					// Stage 9: with a subtotal, TOTAL comes below the charges, because stage 3
					// used its place for SUBTOTAL.
					if (!bSembunyiHarga && !LabelTOTAL.equals("---") && !LabelTOTAL.equals(" ") && tambah_bSubTotal) {
						yStart += rowHeight;
						if (yStart > pageHeight - marginBottom) {
							bOverHeightFooterOnly = true;
							return;
						}
						if (bOverHeightFooterOnly) {
							yStart = this.yStart;
							bOverHeightFooterOnly = false;
						}
						strcur = Utils.formatCur(total);
						cnvs.drawText(LabelTOTAL, pageWidth - marginRight - 155, yStart, paint);
						cnvs.drawText(strcur, pageWidth - marginRight - Utils.getTextWidth(paint, strcur) - 1, yStart, paint);
					}
					tahapCetakFooter++;
				}
				// Stage 10: likewise, with a subtotal the payment comes below TOTAL. Without one,
				// stage 4 already drew it.
				if (tahapCetakFooter == 10) {
					//BAYAR
					if (!bSembunyiHarga && !LabelBAYAR.equals("---") && !LabelBAYAR.equals(" ") && tambah_bSubTotal) {
						yStart += rowHeight;
						if (yStart > pageHeight - marginBottom) {
							bOverHeightFooterOnly = true;
							return;
						}
						if (bOverHeightFooterOnly) {
							yStart = this.yStart;
							bOverHeightFooterOnly = false;
						}
						strcur = Utils.formatCur(bayar);
						cnvs.drawText(LabelBAYAR, pageWidth - marginRight - 155, yStart, paint);
						cnvs.drawText(strcur, pageWidth - marginRight - Utils.getTextWidth(paint, strcur) - 1, yStart, paint);
					}
					tahapCetakFooter++;
				}
				if (tahapCetakFooter == 11) {
					// Stage 11 draws the change row when its label is visible and nothing is
					// outstanding. An exact payment shows 0.
					if (!bSembunyiHarga && !LabelKEMBALI.equals("---") && !LabelKEMBALI.equals(" ")
							&& (
							(total >= 0 && kembali >= 0 && sisa <= 0)
									|| (total < 0 && kembali <= 0 && sisa >= 0)
					)
					) {
						yStart += rowHeight;
						if (yStart > pageHeight - marginBottom) {
							bOverHeightFooterOnly = true;
							return;
						}
						if (bOverHeightFooterOnly) {
							yStart = this.yStart;
							bOverHeightFooterOnly = false;
						}
						strcur = Utils.formatCur(kembali);
						cnvs.drawText(LabelKEMBALI, pageWidth - marginRight - 155, yStart, paint);
						cnvs.drawText(strcur, pageWidth - marginRight - Utils.getTextWidth(paint, strcur) - 1, yStart, paint);
					}
					tahapCetakFooter++;
				}
				if (tahapCetakFooter == 12) {
					// Stage 12 draws the outstanding balance, only when it is positive.
					if (!bSembunyiHarga && !LabelSISA.equals("---") && !LabelSISA.equals(" ") && sisa > 0) {
						yStart += rowHeight;
						if (yStart > pageHeight - marginBottom) {
							bOverHeightFooterOnly = true;
							return;
						}
						if (bOverHeightFooterOnly) {
							yStart = this.yStart;
							bOverHeightFooterOnly = false;
						}
						strcur = Utils.formatCur(sisa);
						cnvs.drawText(LabelSISA, pageWidth - marginRight - 155, yStart, paint);
						cnvs.drawText(strcur, pageWidth - marginRight - Utils.getTextWidth(paint, strcur) - 1, yStart, paint);
					}
					tahapCetakFooter++;
				}
				if (tahapCetakFooter == 13) {
					// Stage 13 draws the two signature captions at x = 74 and x = 425, unless both
					// labels are hidden. Each caption is also skipped on its own when its label is
					// hidden.
					if (!((LabelTandaTerima.equals("---") || LabelTandaTerima.equals(" ")) && (LabelHormatKami.equals("---") || LabelHormatKami.equals(" ")))) {

						//Tambah Footer Tanda Terima Dan Hormat Kami Label
						yStart += (rowHeight + 10);
						if (yStart > pageHeight - marginBottom) {
							bOverHeightFooterOnly = true;
							return;
						}
						if (bOverHeightFooterOnly) {
							yStart = this.yStart;
							bOverHeightFooterOnly = false;
						}
						if (!(LabelTandaTerima.equals("---") || LabelTandaTerima.equals(" ")))
							cnvs.drawText(LabelTandaTerima, marginLeft + 54, yStart, paint);
						if (!(LabelHormatKami.equals("---") || LabelHormatKami.equals(" ")))
							cnvs.drawText(LabelHormatKami, pageWidth - marginRight - 155 + 24, yStart, paint);
					}
					tahapCetakFooter++;
				}
				if (tahapCetakFooter == 14) {
					//Paraf
					yStart += 5;
					// Stage 14 draws the store signature from Signature/ttd.png, scaled to 172
					// points wide on the right. Example: a 344 x 172 image gives a ratio of 0.5
					// and a height of 86, which is checked against the page bottom. A missing or
					// unreadable file throws inside the try and is skipped.
					int gambarx = 0, gambarwidth = 172, gambarheight = 0;
					try {
						Bitmap btmp = BitmapFactory.decodeFile(new File(getExternalFilesDir(null), File.separator + "Signature/ttd.png").getAbsolutePath());
						double dratio;
						dratio = (double)gambarwidth / btmp.getWidth();
						gambarheight = (int) ((double) btmp.getHeight() * dratio);
						if (yStart + gambarheight > pageHeight - marginBottom) {
							bOverHeightFooterOnly = true;
							return;
						}
						if (bOverHeightFooterOnly) {
							yStart = this.yStart - 12;
							bOverHeightFooterOnly = false;
						}
						gambarx = pageWidth - marginRight - 155 -32;
						cnvs.drawBitmap(Utils.scaleBitmapToW(btmp, gambarwidth * _screenDensity / cnvs.getDensity()), gambarx, yStart, paint);

					} catch (Exception e) {
					}
					// Then the sale's own signature, Signature/<_no>.png, is drawn on the left at
					// the same height without a fit test. A failure there is skipped as well.
					try {
						Bitmap btmp = BitmapFactory.decodeFile(new File(getExternalFilesDir(null), File.separator + "Signature/" + _no + ".png").getAbsolutePath());
						gambarx = marginLeft;
						cnvs.drawBitmap(Utils.scaleBitmapToW(btmp, gambarwidth * _screenDensity / cnvs.getDensity()), gambarx, yStart, paint);
					} catch (Exception e) {
					}

					yStart += (rowHeight - 10);

					// The footer note is drawn in a 200-point box at x = 188, that is (576 - 20 +
					// 20 - 200) / 2, so the box is centered on the page.
					Utils.drawWrappingText(cnvs, catatankaki, normalSize, (pageWidth - marginRight + marginLeft - 200) / 2, yStart, 200, true);

					tahapCetakFooter++;

				}
			}

			// Reached when the page ends without an early return, either because items overflowed
			// or because the footer is done. Once the footer has run, no later page draws
			// anything.
			tahapCetakFooter = 0;
			if (bMulaiCetakFooter) {
				bMULAICETAK = false;
			}

			dbhelper.close();
		}
	}

    /**
     * Renders the A4 layout into Documents/nota.pdf. It resets the shared drawing state, reloads
     * the extra charges, estimates the page count from item counts, and then draws pages 0 to
     * totalPages - 1 in order.
     */
    private void createPdfA4() {
        marginBottom = 26;

        bMULAICETAK = true;
        bOverHeightItem = false;
        bOverHeightFooterOnly = false;
        bMulaiCetakFooter = false;
        tahapCetakFooter = 0;
        tahapCetakItemStruk = 0;


        BacaTambahan();

        int itemCount = 0;
        dbhelper = new DBHelper(this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
        db = dbhelper.getWritableDatabase();
        // Items with neither note nor discount are estimated at 20 points each, and items with
        // either at 30.
        cursor = db.rawQuery("SELECT COUNT(*) tot FROM tbjualitem WHERE _no=? AND TRIM(CatatanItem)='' AND TRIM(Diskon)=''", new String[]{String.valueOf(_no)});
        if (cursor != null && cursor.moveToFirst())
            itemCount = cursor.getInt(cursor.getColumnIndexOrThrow("tot"));
        cursor.close();

        int itemForDiskonNull = 0;
        cursor = db.rawQuery("SELECT COUNT(*) tot FROM tbjualitem WHERE _no=? AND (TRIM(CatatanItem)<>'' OR TRIM(Diskon)<>'')", new String[]{String.valueOf(_no)});
        if (cursor != null && cursor.moveToFirst())
            itemForDiskonNull = cursor.getInt(cursor.getColumnIndexOrThrow("tot"));
        cursor.close();

        dbhelper.close();

        pageHeaderHeightA4 = 120;
        pageFooterHeightA4 = pageFooterHeightA4Dasar;
        if (GlobalVars.NONOTA_PAKAI) {
            pageHeaderHeightA4 += 10;
        }
        // Worked estimate: header 120 (130 with note numbers), footer 165, ten plain items 200,
        // two items with notes 60 and three charge rows 60 give 605. Against a body of 740 (792 -
        // 26 - 26), that is one page.
        int contentHeight = pageHeaderHeightA4 + pageFooterHeightA4 + itemCount * 20 + itemForDiskonNull * 30 + htambahtotal * 20 + htambahvarian * 10;
        int bodyHeight = pageHeight - marginTop - marginBottom;

        // Hitung jumlah halaman yang dibutuhkan
        totalPages = contentHeight / bodyHeight + 1;
        // ruang tambahan per halaman sebelum dihitung ulang
        int paddingBottom = totalPages * 22 - 3;
        // Adds 22 points per estimated page, minus 3, and counts again. For example, 605 + 19 =
        // 624 still fits one page, while 730 becomes 749 and two pages. The trailing + 1 also adds
        // a page whenever the height is an exact multiple of the body.
        totalPages = (contentHeight + paddingBottom) / bodyHeight + 1;

        // The first page starts at item offset 0, and the totals restart so that the
        // total-quantity line counts only this render.
        noItemBeginPage.clear();
        noBaris = 0;
        noItemBeginPage.add(noBaris);

        totqty = 0;
        totjenis = 0;
        totalHargaSatuan = 0;

        PdfDocument pdfDocument = new PdfDocument();    // Create a new PdfDocument.
        for (int i = 0; i < totalPages; i++) {
            PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(pageWidth, pageHeight, i).create();
            PdfDocument.Page page = pdfDocument.startPage(pageInfo);
            // Pages must be drawn strictly in order, because each call continues from the state
            // the previous one left.
            drawPageA4(page, i, true);   // Panggil fungsi untuk menggambar setiap halaman
            pdfDocument.finishPage(page);   // Close the current page.
        }

        // Simpan file PDF
        File docsFolder = new File(getExternalFilesDir(null), File.separator + "Documents");
        if (!docsFolder.exists()) {
            docsFolder.mkdirs();
        }
        String targetPdf = docsFolder + "/nota.pdf";
        File filePath = new File(targetPdf);
        try {
            pdfDocument.writeTo(new FileOutputStream(filePath));
        } catch (IOException e) {
            Toast.makeText(this, "Error: " + e.toString(), Toast.LENGTH_LONG).show();
        }

        // Close the document.
        pdfDocument.close();
    }

    /**
     * Draws one receipt-layout page. Unlike the A4 layout, it can split an item across pages.
     * tahapCetakItemStruk records which part comes next (name, quantity line, discount, variant,
     * note), and noBaris advances only after the last part, so the next page queries the same item
     * again and resumes at that part. The footer stages work as in drawPageA4, with the note and
     * the footer note sized from the heights createPdfStruk measured.
     */
    private void drawPageStruk(PdfDocument.Page page, int pageNumber, boolean isLastPageNow) {
        // Nothing is drawn once the footer has finished.
        if (!bMULAICETAK) return;

        marginLeft = 20;
        marginRight = 20;
        maxWidthStruk = pageWidth - marginRight;

        Canvas canvas = page.getCanvas();

        int iOldDensity = canvas.getDensity();
        canvas.setDensity(72);
        int y = yStart;

        Paint paint = new Paint();
        paint.setColor(Color.BLACK);

        dbhelper = new DBHelper(this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
        db = dbhelper.getWritableDatabase();
        String teks = "";
        if ((pageNumber + 1) == 1) {
            totqty = 0;
            totaljumlahharga = 0;
            totaljumlahdisc = 0;
            totalHargaSatuan = 0;
            totjenis = 0;

            String sCatatanKaki = "";
            String query = "SELECT * FROM tbsetting";
            cursor = db.rawQuery(query, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    String nama = cursor.getString(cursor.getColumnIndexOrThrow("NamaToko"));
                    String alamat = cursor.getString(cursor.getColumnIndexOrThrow("Alamat"));
                    String telepon = cursor.getString(cursor.getColumnIndexOrThrow("Telepon"));
                    sCatatanKaki = cursor.getString(cursor.getColumnIndexOrThrow("CatatanKaki"));
                    // The logo is 90 points wide and centered when the store has no name, address
                    // or phone. Otherwise it is 60 wide at the left margin, with the text beside
                    // it.
                    int xLogo = 0;
                    if (nama.isEmpty() && alamat.isEmpty() && telepon.isEmpty()) {
                        xLogo = 90;
                    } else {
                        xLogo = 60;
                    }
                    int yLogo = marginTop;
                    Bitmap bitLogo = null;
                    boolean bLogoExist = false;
                    int heightBitLogo = 0;
                    try {
                        File pathmakefile = new File(getExternalFilesDir(null), File.separator + "Pictures" + "/logo.png");
                        bitLogo = BitmapFactory.decodeFile(pathmakefile.getAbsolutePath());

                        bitLogo = Utils.scaleBitmapToW(bitLogo, (xLogo * iOldDensity) / canvas.getDensity());

                        // Converts the scaled bitmap's height back into page units for the
                        // logo-height test below.
                        heightBitLogo = bitLogo.getHeight() * canvas.getDensity() / iOldDensity;
                        if (nama.isEmpty() && alamat.isEmpty() && telepon.isEmpty()) {
                            canvas.drawBitmap(bitLogo, (maxWidthStruk - xLogo) / 2, yLogo, paint);
                        } else {
                            canvas.drawBitmap(bitLogo, marginLeft, yLogo, paint);
                        }
                        bLogoExist = true;
                    } catch (Exception ex) {
                        // tanpa logo
                    }

                    paint.setTextSize(largeSize);
                    int newY = yStart;
                    // When a logo was drawn, the store text starts 8 points right of it and wraps
                    // within the remaining width.
                    Utils.drawWrappingText(canvas, nama, largeSize, marginLeft + (bLogoExist ? (xLogo + 8) : 0), newY, maxWidthStruk - (bLogoExist ? (xLogo + 8) : 0), !bLogoExist);
                    paint.setTextSize(normalSize);
                    if (!alamat.isEmpty()) {
                        newY += rowHeight;
                        Utils.drawWrappingText(canvas, alamat, normalSize, marginLeft + (bLogoExist ? (xLogo + 8) : 0), newY, maxWidthStruk - (bLogoExist ? (xLogo + 8) : 0), !bLogoExist);
                        // A multi-line address pushes the next line down by its measured height
                        // beyond one row. For example, a 40-point address adds 20.
                        // pdfStrukTinggiAlamatToko stays 0 unless createPdfStruk measured it
                        // first.
                        if (pdfStrukTinggiAlamatToko > rowHeight) {
                            newY += (pdfStrukTinggiAlamatToko - rowHeight);
                        }
                    }

                    if (!telepon.isEmpty()) {
                        newY += rowHeight;
                        Utils.drawWrappingText(canvas, telepon, normalSize, marginLeft + (bLogoExist ? (xLogo + 8) : 0), newY, maxWidthStruk - (bLogoExist ? (xLogo + 8) : 0), !bLogoExist);
                    }
                    y = newY + rowHeight;

                    // When the logo is exactly 90 tall and the text ended above its bottom, y
                    // moves to one row below the logo. Example: y = 78 becomes 78 + 20 + (90 - 78)
                    // = 110.
                    if (bLogoExist && (heightBitLogo == 90)) {
                        Log.e("LOGO", heightBitLogo + " " + y + " " + (rowHeight + (heightBitLogo - y)));
                        if (y < heightBitLogo) {
                            y += (rowHeight + (heightBitLogo - y));
                        }
                    }
                }
            }
            cursor.close();

            query = "SELECT * FROM tbjual WHERE _no=?";
            cursor = db.rawQuery(query, new String[]{String.valueOf(_no)});
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    String Nama = cursor.getString(cursor.getColumnIndexOrThrow("Nama"));
                    String Alamat = cursor.getString(cursor.getColumnIndexOrThrow("Alamat"));
                    String Telepon = cursor.getString(cursor.getColumnIndexOrThrow("Telepon"));
                    String NoNota = cursor.getString(cursor.getColumnIndexOrThrow("NoNota"));
                    teks = NoNota;
                    String Tanggal = cursor.getString(cursor.getColumnIndexOrThrow("Tanggal"));
                    String Waktu = cursor.getString(cursor.getColumnIndexOrThrow("Waktu"));
                    // Keeps the first five characters of the time, the hours and minutes.
                    Waktu = Waktu.substring(0, 5);

                    catatankaki = Utils.formatCatatanKaki(sCatatanKaki, Utils.DBDateToIndoDate(Tanggal), Waktu);
                    total = cursor.getDouble(cursor.getColumnIndexOrThrow("Total"));
                    bayar = cursor.getDouble(cursor.getColumnIndexOrThrow("Bayar"));
                    kembali = 0;
                    sisa = 0;
                    // Change and balance mirror on the sign of total. Total 100000 paid 150000
                    // gives kembali 50000. Total -100000 paid -150000 gives kembali -50000. Total
                    // -100000 paid -40000 gives sisa -60000. An exact payment leaves both 0.
                    if (total >= 0) {
                        if (bayar > total) {
                            kembali = bayar - total;
                        } else if (bayar < total) {
                            sisa = total - bayar;
                        }
                    } else {
                        if (bayar < total) {
                            kembali = bayar - total;
                        } else if (bayar > total) {
                            sisa = total - bayar;
                        }
                    }
                    catatan = cursor.getString(cursor.getColumnIndexOrThrow("Catatan"));

                    paint.setTextSize(normalSize);

                    // The date, with the time when bStrukCetakWaktu is "1", goes on the left and
                    // the note number on the right of the same line. With the date hidden, the
                    // number gets a row of its own.
                    if (!Utils.bacaPreferences(this, "CetakStrukSembunyikanTanggal")) {
                        y += rowHeight;
                        canvas.drawText(Utils.DBDateToIndoDate(Tanggal) + (Utils.BacaSetting(this, "bStrukCetakWaktu").equals("1") ? (" " + Waktu) : ""), marginLeft, y, paint);
                    }
                    if (!teks.isEmpty()) {
                        if (Utils.bacaPreferences(this, "CetakStrukSembunyikanTanggal")) {
                            y += rowHeight;
                        }
                        canvas.drawText(teks, maxWidthStruk - Utils.getTextWidth(paint, teks) - 1, y, paint);
                    } else {
                        teks = "";
                    }

                    canvas.drawRect(marginLeft, y + 7, maxWidthStruk, (y + 7 + tebalgaris), paint);

                    y += rowHeight;
                    canvas.drawText(Nama, marginLeft, y, paint);

                    if (!Alamat.isEmpty()) {
                        y += rowHeight;
                        Utils.drawWrappingText(canvas, Alamat, normalSize, marginLeft, y, maxWidthStruk, false);
                        // The customer address uses its measured height the same way as the store
                        // address.
                        if (pdfStrukTinggiAlamatPelanggan > rowHeight) {
                            y += (pdfStrukTinggiAlamatPelanggan - rowHeight);
                        }
                    }

                    if (!Telepon.isEmpty()) {
                        y += rowHeight;
                        canvas.drawText(Telepon, marginLeft, y, paint);
                    }

                    canvas.drawRect(marginLeft, y + 7, maxWidthStruk, (y + 7 + tebalgaris), paint);
                }
            }
            cursor.close();
        }


        // Gambar watermark Lunas
        if (((total >= 0) && (bayar >= total)) || ((total < 0) && (bayar <= total))) {
            // Same paid watermark as on A4, at size 90 and pivoted at (-368, 396), that is -(556 /
            // 2) - 90 and 792 / 2 for the 556-point content width.
            if (!GlobalVars.SETTINGLAIN_JANGANTAMPILWATERMARKLUNAS) {
                String watermarkText = getResources().getString(R.string.label_daftarnota_lunas).toUpperCase();

                Paint paintLunas = new Paint();
                Utils.getTextWidth(paintLunas, watermarkText);
                canvas.save();
                canvas.setDensity(72);
                canvas.rotate(-45, -(maxWidthStruk / 2) - 90, (pageHeight / 2));
                paintLunas.setTextSize(90);
                paintLunas.setColor(0x50F44336);
                canvas.drawText(watermarkText, ((maxWidthStruk - Utils.getTextWidth(paintLunas, watermarkText)) / 2), (pageHeight - 128), paintLunas);
                canvas.restore();
            }
        }

        ArrayList<String> satuanArrayList = new ArrayList<>();

        // Query total
        String query = "SELECT tbjual.SubTotal, IFNULL(SUM(tbjualitem.Qty*tbjualitem.HargaSatuan),0) TotalJumlahHarga" +
                " FROM tbjual, tbjualitem" +
                " WHERE tbjual._no=tbjualitem._no" +
                "   AND tbjualitem._no=? GROUP BY tbjualitem._no";
        cursor = db.rawQuery(query, new String[]{String.valueOf(_no)});
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                double SubTotal = cursor.getDouble(cursor.getColumnIndexOrThrow("SubTotal"));
                totaljumlahharga = cursor.getDouble(cursor.getColumnIndexOrThrow("TotalJumlahHarga"));
                totaljumlahdisc = totaljumlahharga - SubTotal;
            }
        }

        // Query item, maksimal 50 baris mulai dari noBaris
        query = "SELECT tbjualitem.*, IFNULL(tbbarang.Barcode,'') Barcode FROM tbjualitem" +
                " LEFT JOIN tbbarang" +
                " ON tbjualitem.NamaBarang=tbbarang.NamaBarang AND tbjualitem.SatuanK=tbbarang.Satuan" +
                " WHERE tbjualitem._no=?" +
                " ORDER BY UrutanItem ASC" +
                " LIMIT " + noBaris + ", 50";
        cursor = db.rawQuery(query, new String[]{String.valueOf(_no)});

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    int UrutanItem = cursor.getInt(cursor.getColumnIndexOrThrow(FIELD_URUTANITEM));
                    String Barcode = cursor.getString(cursor.getColumnIndexOrThrow(FIELD_BARCODE));
                    String NamaBarang = cursor.getString(cursor.getColumnIndexOrThrow(FIELD_NAMABARANG));
                    if (!Barcode.isEmpty()) {
                        NamaBarang = GlobalVars.SETTINGLAIN_DESKRIPSIITEM.replace(getResources().getString(R.string.hint_barcode), Barcode)
                                .replace(getResources().getString(R.string.select_deskripsiitem_1), NamaBarang);
                    }
                    // noItemStruk numbers items from 1, as set by createPdfStruk. It advances only
                    // when an item is complete, so a split item keeps its number on the next page.
                    if (GlobalVars.SETTINGLAIN_STRUKTAMPILNOITEM) {
                        NamaBarang = (noItemStruk) + ") " + NamaBarang;
                    }
                    String Satuan = cursor.getString(cursor.getColumnIndexOrThrow("Satuan"));
                    double Qty = cursor.getDouble(cursor.getColumnIndexOrThrow("Qty"));
                    double HargaSatuan = cursor.getDouble(cursor.getColumnIndexOrThrow("HargaSatuan"));
                    String Diskon = cursor.getString(cursor.getColumnIndexOrThrow("Diskon"));
                    double JumlahHarga = cursor.getDouble(cursor.getColumnIndexOrThrow("JumlahHarga"));
                    String CatatanItem = cursor.getString(cursor.getColumnIndexOrThrow("CatatanItem"));
                    String sVarian = Utils.stringVarian(this, "tbjual", _no, UrutanItem);

                    // Jika ada diskon, baris item menampilkan harga sebelum diskon
                    if (!Diskon.trim().isEmpty()) {
                        JumlahHarga = Qty * HargaSatuan;
                        Utils.hitungDiskon(HargaSatuan, Diskon);
                    }
                    totalHargaSatuan = totalHargaSatuan + HargaSatuan;

                    // The line's discount amount is the per-unit discount from Utils.hitungDiskon
                    // times Qty. It is computed for every item but drawn only when Diskon is not
                    // empty.
                    double nilaiDiskon = Utils.hitungDiskon(HargaSatuan, Diskon);
                    nilaiDiskon *= Qty;

                    if (!satuanArrayList.contains(Satuan)) {
                        satuanArrayList.add(Satuan);
                    }

                    paint.setTextSize(normalSize);

                    // tahapCetakItemStruk menyimpan bagian item yang sudah tercetak, agar bisa dilanjutkan di halaman berikutnya
                    if (tahapCetakItemStruk == 0) {
                        // Part 0 draws the item name. On an overflow the part stays 0, and on the
                        // next page bOverHeightItem moves y back to the top line before drawing.
                        y += rowHeight;
                        if ((y + 0) > (pageHeight - marginBottom)) {
                            bOverHeightItem = true;
                            return;
                        }
                        if (bOverHeightItem) {
                            y = yStart;
                            bOverHeightItem = false;
                        }
                        canvas.drawText(NamaBarang, marginLeft, y, paint);

                        tahapCetakItemStruk++;
                    }

                    // Part 1 draws the quantity right-aligned to end 8 points before the unit at x
                    // + 50. The unit price follows the SETTINGLAIN_LABELAT label at x + 100, and
                    // the amount goes to the right edge.
                    if (tahapCetakItemStruk == 1) {
                        y += rowHeight;
                        if ((y + 0) > (pageHeight - marginBottom)) {
                            bOverHeightItem = true;
                            return;
                        }
                        if (bOverHeightItem) {
                            y = yStart;
                            bOverHeightItem = false;
                        }
                        teks = Utils.formatQty(Qty);
                        canvas.drawText(teks, marginLeft + 50 - Utils.getTextWidth(paint, teks) - 8, y, paint);
                        canvas.drawText(Satuan, marginLeft + 50, y, paint);
                        if (!bSembunyiHarga) {
                            teks = Utils.formatCurHargaSatuan(HargaSatuan);
                            String sLabelAt = GlobalVars.SETTINGLAIN_LABELAT + " ";
                            // A zero price with SETTINGLAIN_HARGANOLTIDAKTAMPIL blanks the label,
                            // the price and the amount.
                            if ((HargaSatuan == 0) && (GlobalVars.SETTINGLAIN_HARGANOLTIDAKTAMPIL)) {
                                sLabelAt = "  ";
                                teks = " ";
                            }
                            canvas.drawText(sLabelAt + teks, marginLeft + 100, y, paint);
                            teks = Utils.formatCur(JumlahHarga);
                            if ((HargaSatuan == 0) && (GlobalVars.SETTINGLAIN_HARGANOLTIDAKTAMPIL)) {
                                teks = " ";
                            }
                            canvas.drawText(teks, maxWidthStruk - Utils.getTextWidth(paint, teks) - 1, y, paint);
                        }

                        tahapCetakItemStruk++;
                    }

                    // Part 2 draws the discount text at x = 135 and the amount in parentheses at
                    // the right edge, only while prices are shown and a discount is present.
                    if (tahapCetakItemStruk == 2) {
                        if (!bSembunyiHarga && (!Diskon.isEmpty())) {
                            y += rowHeight;
                            if ((y + 0) > (pageHeight - marginBottom)) {
                                bOverHeightItem = true;
                                return;
                            }
                            if (bOverHeightItem) {
                                y = yStart;
                                bOverHeightItem = false;
                            }
                            teks = Labeldisc + " " + Diskon;
                            canvas.drawText(teks, marginLeft + 115, y, paint);
                            teks = "(" + Utils.formatCur(nilaiDiskon) + ")";
                            canvas.drawText(teks, maxWidthStruk - Utils.getTextWidth(paint, teks) - 1, y, paint);
                        }

                        tahapCetakItemStruk++;
                    }


                    // Parts 3 and 4 draw the variant and then the note, each in small gray italics
                    // on its own row and only when not empty.
                    if (tahapCetakItemStruk == 3) {
                        if (!sVarian.isEmpty()) {
                            y += rowHeight;
                            if ((y + 0) > (pageHeight - marginBottom)) {
                                bOverHeightItem = true;
                                return;
                            }
                            if (bOverHeightItem) {
                                y = yStart;
                                bOverHeightItem = false;
                            }
                            paint.setTextSize(smallSize);
                            paint.setColor(Color.GRAY);
                            paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.ITALIC));
                            canvas.drawText(sVarian, marginLeft, y, paint);
                            paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
                            paint.setColor(Color.BLACK);
                            paint.setTextSize(normalSize);
                        }

                        tahapCetakItemStruk++;
                    }

                    if (tahapCetakItemStruk == 4) {
                        if (!CatatanItem.isEmpty()) {
                            y += rowHeight;
                            if ((y + 0) > (pageHeight - marginBottom)) {
                                bOverHeightItem = true;
                                return;
                            }
                            if (bOverHeightItem) {
                                y = yStart;
                                bOverHeightItem = false;
                            }
                            paint.setTextSize(smallSize);
                            paint.setColor(Color.GRAY);
                            paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.ITALIC));
                            canvas.drawText(CatatanItem, marginLeft, y, paint);
                            paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
                            paint.setColor(Color.BLACK);
                            paint.setTextSize(normalSize);
                        }

                        tahapCetakItemStruk++;
                    }

                    // The item is complete: totals and counters advance, and the next item starts
                    // at part 0.
                    totqty += Qty;
                    totjenis++;
                    noBaris++;
                    noItemStruk++;
                    tahapCetakItemStruk = 0;
                }
                while (cursor.moveToNext());
            }
        }
        // close cursor
        cursor.close();

        // Every item fit, so the footer stages follow, resuming from tahapCetakFooter.
        if (!bOverHeightItem) {
            bMulaiCetakFooter = true;

            if (tahapCetakFooter == 0) {
                if (Utils.SedangDemo()) {
                    bCetakDemo = true;
                }
                y += rowHeight;
                Log.e("Y " + tahapCetakFooter,"" + y);
                // Stage 0 here reserves 40 points for the demo message. Unlike A4, only
                // Utils.SedangDemo turns the message on in this layout.
                if ((y + (bCetakDemo ? 40 : 0)) > (pageHeight - (marginBottom))) {
                    bOverHeightFooterOnly = true;
                    return;
                } else {
                    if (bOverHeightFooterOnly) {
                        y = yStart;
                        bOverHeightFooterOnly = false;
                        canvas.drawRect(marginLeft, y - 12, maxWidthStruk, (y - 12 + tebalgaris), paint);
                        y += 3;
                    } else {
                        canvas.drawRect(marginLeft, y - rowHeight + 6, maxWidthStruk, (y - rowHeight + 6 + tebalgaris), paint);
                    }
                    if (bCetakDemo) {
                        Utils.drawWrappingText(canvas, getResources().getString(R.string.pesan_demo), mediumSize, marginLeft, y, maxWidthStruk, true);
                    }
                }
                tahapCetakFooter++;
            }

            // Stage 1 uses the same visibility rule as A4 for the total price, without the
            // discount-amount preference. Labels here sit 140 points left of the right edge.
            if (tahapCetakFooter == 1) {
                if (!bSembunyiHarga) {
                    if (LabelTotalJumlahDisc.equals("---") || LabelTotalJumlahDisc.equals(" ") || LabelTotalJumlahHarga.equals("---") || LabelTotalJumlahHarga.equals(" ")) {
                        bCetakTotalJumlahDisc = false;
                    } else {
                        if (totaljumlahdisc>0) {
                            bCetakTotalJumlahDisc = true;
                        } else {
                            bCetakTotalJumlahDisc = false;
                        }
                    }
                    if (bCetakTotalJumlahDisc) {
                        if (bCetakDemo) {
                            y += rowHeight;
                        }
                        if (y > (pageHeight - marginBottom)) {
                            bOverHeightFooterOnly = true;
                            return;
                        } else {
                            if (bOverHeightFooterOnly) {
                                y = yStart;
                                bOverHeightFooterOnly = false;
                            }
                            teks = Utils.formatCur(totaljumlahharga);
                            canvas.drawText(LabelTotalJumlahHarga, maxWidthStruk - 140, y, paint);
                            canvas.drawText(teks, maxWidthStruk - Utils.getTextWidth(paint, teks) - 1, y, paint);
                            bCetakDemo = false;
                        }
                    }
                }
                tahapCetakFooter++;
            }

            if (tahapCetakFooter == 2) {
                if (!bSembunyiHarga) {
                    if (bCetakTotalJumlahDisc) {
                        y += rowHeight;
                        if (y > (pageHeight - marginBottom)) {
                            bOverHeightFooterOnly = true;
                            return;
                        } else {
                            if (bOverHeightFooterOnly) {
                                y = yStart;
                                bOverHeightFooterOnly = false;
                            }
                            teks = "(" + Utils.formatCur(totaljumlahdisc) + ")";
                            canvas.drawText(LabelTotalJumlahDisc, maxWidthStruk - 140, y, paint);
                            canvas.drawText(teks, maxWidthStruk - Utils.getTextWidth(paint, teks) - 1, y, paint);
                        }
                    }
                }
                tahapCetakFooter++;
            }

            // Stage 3 draws the quantity total and SUBTOTAL or TOTAL, with the same
            // rule-and-spacing choice as the A4 stage 3.
            if (tahapCetakFooter == 3) {
                if (!bSembunyiHarga && bCetakTotalJumlahDisc) {
                    y += rowHeight;
                    if ((y + 20) > (pageHeight - marginBottom)) {
                        bOverHeightFooterOnly = true;
                        return;
                    } else {
                        if (bOverHeightFooterOnly) {
                            y = yStart;
                            bOverHeightFooterOnly = false;
                            canvas.drawRect(marginLeft, y-12, maxWidthStruk, (y - 12 + tebalgaris), paint);
                            y += 3;
                        } else {
                            canvas.drawRect(marginLeft, y - rowHeight + 6, maxWidthStruk, (y - rowHeight + 6 + tebalgaris), paint);
                        }
                    }
                } else {
                    if (bCetakDemo) {
                        y += rowHeight;
                    } else {
                        y += 6;
                    }
                    Log.e("Y " + tahapCetakFooter,"" + y);
                    if (y > (pageHeight - marginBottom)) {
                        bOverHeightFooterOnly = true;
                        return;
                    } else {
                        if (bOverHeightFooterOnly) {
                            y = yStart;
                            bOverHeightFooterOnly = false;
                        }
                    }
                }

                String sSatuan = "";
                if (satuanArrayList.size()==1) {
                    if (totalHargaSatuan == 0) {
                        sSatuan = " "  + satuanArrayList.get(0);
                    }
                }
                teks = LabelTotalQty + ": " + Utils.formatQty(totqty) + sSatuan;
                canvas.drawText(teks, marginLeft, y, paint);
                if (!bSembunyiHarga) {
                    if (tambah_bSubTotal) {
                        teks = Utils.formatCur(tambah_SubTotal);
                        canvas.drawText(LabelSUBTOTAL, maxWidthStruk - 140, y, paint);
                        canvas.drawText(teks, maxWidthStruk - Utils.getTextWidth(paint, teks) - 1, y, paint);
                    } else {
                        if (LabelTOTAL.equals("---") || LabelTOTAL.equals(" ")) {
                        } else {
                            teks = Utils.formatCur(total);
                            canvas.drawText(LabelTOTAL, maxWidthStruk - 140, y, paint);
                            canvas.drawText(teks, maxWidthStruk - Utils.getTextWidth(paint, teks) - 1, y, paint);
                        }
                    }
                }
                tahapCetakFooter++;
            }


            // Stage 4 draws the first extra charge or the payment. The sale note waits until stage
            // 13, though a non-empty note still makes this stage move down a row.
            if (tahapCetakFooter == 4) {
                if (!bSembunyiHarga) {
                    if (!catatan.isEmpty() || tambah_bSubTotal || !LabelBAYAR.equals("---") && !LabelBAYAR.equals(" ")) {
                        y += rowHeight;
                        Log.e("Y " + tahapCetakFooter,"" + y);
                        if (y > (pageHeight - marginBottom)) {
                            bOverHeightFooterOnly = true;
                            return;
                        } else {
                            if (bOverHeightFooterOnly) {
                                y = yStart;
                                bOverHeightFooterOnly = false;
                            }
                            if (tambah_bSubTotal) {
                                if (tambah_bDiskon) {
                                    teks = "(" + Utils.formatCur(tambah_DiskonRp) + ")";
                                    canvas.drawText(LabelDISKON + ((tambah_Diskon.indexOf("%") >= 0) ? " " + tambah_Diskon : ""), maxWidthStruk - 140, y, paint);
                                    tambah_bDiskon = false;
                                } else if (tambah_bPajak) {
                                    teks = Utils.formatCur(tambah_PajakRp);
                                    canvas.drawText(LabelPAJAK + (tambah_bInclusive ? " " + LabelINCLUSIVE : "") + " " + Utils.formatPersen(tambah_PajakPersen) + "%", maxWidthStruk - 140, y, paint);
                                    tambah_bPajak = false;
                                } else if (tambah_bPajak2) {
                                    teks = Utils.formatCur(tambah_Pajak2Rp);
                                    canvas.drawText(LabelPAJAK2 + " " + Utils.formatPersen(tambah_Pajak2Persen) + "%", maxWidthStruk - 140, y, paint);
                                    tambah_bPajak2 = false;
                                } else if (tambah_bOngkir) {
                                    teks = Utils.formatCur(tambah_Ongkir);
                                    canvas.drawText(LabelONGKIR, maxWidthStruk - 140, y, paint);
                                    tambah_bOngkir = false;
                                } else if (tambah_bLainLain) {
                                    teks = Utils.formatCur(tambah_LainLain);
                                    canvas.drawText(tambah_LabelLainLain, maxWidthStruk - 140, y, paint);
                                    tambah_bLainLain = false;
                                }
                                canvas.drawText(teks, maxWidthStruk - Utils.getTextWidth(paint, teks) - 1, y, paint);
                            } else {
                                if (LabelBAYAR.equals("---") || LabelBAYAR.equals(" ")) {
                                } else {
                                    teks = Utils.formatCur(bayar);
                                    canvas.drawText(LabelBAYAR, maxWidthStruk - 140, y, paint);
                                    canvas.drawText(teks, maxWidthStruk - Utils.getTextWidth(paint, teks) - 1, y, paint);
                                }
                            }
                        }
                    }
                }
                tahapCetakFooter++;
            }

            // Stages 5 to 8 draw the remaining charges one per row, in the same flag order and
            // with the same flag clearing as A4.
            if (tahapCetakFooter == 5) {
                if (!bSembunyiHarga) {
                    if (tambah_bPajak || tambah_bPajak2 || tambah_bOngkir || tambah_bLainLain) {
                        y += rowHeight;
                        if (y > (pageHeight - marginBottom)) {
                            bOverHeightFooterOnly = true;
                            return;
                        } else {
                            if (bOverHeightFooterOnly) {
                                y = yStart;
                                bOverHeightFooterOnly = false;
                            }
                            if (tambah_bPajak) {
                                teks = Utils.formatCur(tambah_PajakRp);
                                canvas.drawText(LabelPAJAK + (tambah_bInclusive ? " " + LabelINCLUSIVE : "") + " " + Utils.formatPersen(tambah_PajakPersen) + "%", maxWidthStruk - 140, y, paint);
                                tambah_bPajak = false;
                            } else if (tambah_bPajak2) {
                                teks = Utils.formatCur(tambah_Pajak2Rp);
                                canvas.drawText(LabelPAJAK2 + " " + Utils.formatPersen(tambah_Pajak2Persen) + "%", maxWidthStruk - 140, y, paint);
                                tambah_bPajak2 = false;
                            } else if (tambah_bOngkir) {
                                teks = Utils.formatCur(tambah_Ongkir);
                                canvas.drawText(LabelONGKIR, maxWidthStruk - 140, y, paint);
                                tambah_bOngkir = false;
                            } else if (tambah_bLainLain) {
                                teks = Utils.formatCur(tambah_LainLain);
                                canvas.drawText(tambah_LabelLainLain, maxWidthStruk - 140, y, paint);
                                tambah_bLainLain = false;
                            }
                            canvas.drawText(teks, maxWidthStruk - Utils.getTextWidth(paint, teks) - 1, y, paint);
                        }
                    }
                }
                tahapCetakFooter++;
            }


            if (tahapCetakFooter == 6) {
                if (!bSembunyiHarga) {
                    if (tambah_bPajak2 || tambah_bOngkir || tambah_bLainLain) {
                        y += rowHeight;
                        if (y > (pageHeight - marginBottom)) {
                            bOverHeightFooterOnly = true;
                            return;
                        } else {
                            if (bOverHeightFooterOnly) {
                                y = yStart;
                                bOverHeightFooterOnly = false;
                            }
                            if (tambah_bPajak2) {
                                teks = Utils.formatCur(tambah_Pajak2Rp);
                                canvas.drawText(LabelPAJAK2 + " " + Utils.formatPersen(tambah_Pajak2Persen) + "%", maxWidthStruk - 140, y, paint);
                                tambah_bPajak2 = false;
                            } else if (tambah_bOngkir) {
                                teks = Utils.formatCur(tambah_Ongkir);
                                canvas.drawText(LabelONGKIR, maxWidthStruk - 140, y, paint);
                                tambah_bOngkir = false;
                            } else if (tambah_bLainLain) {
                                teks = Utils.formatCur(tambah_LainLain);
                                canvas.drawText(tambah_LabelLainLain, maxWidthStruk - 140, y, paint);
                                tambah_bLainLain = false;
                            }
                            canvas.drawText(teks, maxWidthStruk - Utils.getTextWidth(paint, teks) - 1, y, paint);
                        }
                    }
                }
                tahapCetakFooter++;
            }

            if (tahapCetakFooter == 7) {
                if (!bSembunyiHarga) {
                    if (tambah_bOngkir || tambah_bLainLain) {
                        y += rowHeight;
                        if (y > (pageHeight - marginBottom)) {
                            bOverHeightFooterOnly = true;
                            return;
                        } else {
                            if (bOverHeightFooterOnly) {
                                y = yStart;
                                bOverHeightFooterOnly = false;
                            }
                            if (tambah_bOngkir) {
                                teks = Utils.formatCur(tambah_Ongkir);
                                canvas.drawText(LabelONGKIR, maxWidthStruk - 140, y, paint);
                                tambah_bOngkir = false;
                            } else if (tambah_bLainLain) {
                                teks = Utils.formatCur(tambah_LainLain);
                                canvas.drawText(tambah_LabelLainLain, maxWidthStruk - 140, y, paint);
                                tambah_bLainLain = false;
                            }
                            canvas.drawText(teks, maxWidthStruk - Utils.getTextWidth(paint, teks) - 1, y, paint);
                        }
                    }
                }
                tahapCetakFooter++;
            }

            if (tahapCetakFooter == 8) {
                if (!bSembunyiHarga) {
                    if (tambah_bLainLain) {
                        y += rowHeight;
                        if (y > (pageHeight - marginBottom)) {
                            bOverHeightFooterOnly = true;
                            return;
                        } else {
                            if (bOverHeightFooterOnly) {
                                y = yStart;
                                bOverHeightFooterOnly = false;
                            }
                            teks = Utils.formatCur(tambah_LainLain);
                            canvas.drawText(tambah_LabelLainLain, maxWidthStruk - 140, y, paint);
                            tambah_bLainLain = false;
                            canvas.drawText(teks, maxWidthStruk - Utils.getTextWidth(paint, teks) - 1, y, paint);
                        }
                    }
                }
                tahapCetakFooter++;
            }

            if (tahapCetakFooter == 9) {
                if (!bSembunyiHarga) {
                    if (!LabelTOTAL.equals("---") && !LabelTOTAL.equals(" ")) {
                        if (tambah_bSubTotal) {
                            y += rowHeight;
                            if (y > (pageHeight - marginBottom)) {
                                bOverHeightFooterOnly = true;
                                return;
                            } else {
                                if (bOverHeightFooterOnly) {
                                    y = yStart;
                                    bOverHeightFooterOnly = false;
                                }
                                teks = Utils.formatCur(total);
                                canvas.drawText(LabelTOTAL, maxWidthStruk - 140, y, paint);
                                canvas.drawText(teks, maxWidthStruk - Utils.getTextWidth(paint, teks) - 1, y, paint);
                            }
                        }
                    }
                }
                tahapCetakFooter++;
            }

            if (tahapCetakFooter == 10) {
                if (!bSembunyiHarga) {
                    if (!LabelBAYAR.equals("---") && !LabelBAYAR.equals(" ")) {
                        if (tambah_bSubTotal) {
                            y += rowHeight;
                            if (y > (pageHeight - marginBottom)) {
                                bOverHeightFooterOnly = true;
                                return;
                            } else {
                                if (bOverHeightFooterOnly) {
                                    y = yStart;
                                    bOverHeightFooterOnly = false;
                                }
                                teks = Utils.formatCur(bayar);
                                canvas.drawText(LabelBAYAR, maxWidthStruk - 140, y, paint);
                                canvas.drawText(teks, maxWidthStruk - Utils.getTextWidth(paint, teks) - 1, y, paint);
                            }
                        }
                    }
                }
                tahapCetakFooter++;
            }

            // Stage 11 draws change when LabelBAYAR is visible and nothing is outstanding.
            if (tahapCetakFooter == 11) {
                if (!bSembunyiHarga) {
                    if (!LabelBAYAR.equals("---") && !LabelBAYAR.equals(" ")) {
                        if (((total >=0) && (kembali >= 0) && (sisa <= 0))
                                || ((total < 0) && (kembali <= 0) && (sisa >= 0))) {
                            y += rowHeight;
                            Log.e("Y " + tahapCetakFooter,"" + y);
                            if (y > (pageHeight - marginBottom)) {
                                bOverHeightFooterOnly = true;
                                return;
                            } else {
                                if (bOverHeightFooterOnly) {
                                    y = yStart;
                                    bOverHeightFooterOnly = false;
                                }
                                teks = Utils.formatCur(kembali);
                                canvas.drawText(LabelKEMBALI, maxWidthStruk - 140, y, paint);
                                canvas.drawText(teks, maxWidthStruk - Utils.getTextWidth(paint, teks) - 1, y, paint);
                            }
                        }
                    }
                }
                tahapCetakFooter++;
            }

            // Stage 12 draws a positive outstanding balance, also only when LabelBAYAR is visible.
            if (tahapCetakFooter == 12) {
                if (!bSembunyiHarga) {
                    if (!LabelBAYAR.equals("---") && !LabelBAYAR.equals(" ")) {
                        if (sisa > 0) {
                            y += rowHeight;
                            Log.e("Y " + tahapCetakFooter,"" + y);
                            if (y > (pageHeight - marginBottom)) {
                                bOverHeightFooterOnly = true;
                                return;
                            } else {
                                if (bOverHeightFooterOnly) {
                                    y = yStart;
                                    bOverHeightFooterOnly = false;
                                }
                                teks = Utils.formatCur(sisa);
                                canvas.drawText(LabelSISA, maxWidthStruk - 140, y, paint);
                                canvas.drawText(teks, maxWidthStruk - Utils.getTextWidth(paint, teks) - 1, y, paint);
                            }
                        }
                    }
                }
                tahapCetakFooter++;
            }

            // Stage 13 places the sale note two rows down and keeps it whole: the note's measured
            // height must fit before any of it is drawn.
            if (tahapCetakFooter == 13) {
                if (!catatan.isEmpty()) {
                    y += rowHeight;
                    y += rowHeight;
                    Log.e("Y " + tahapCetakFooter,"" + y);
                    if ((y + pdfStrukTinggiCatatan) > (pageHeight - marginBottom)) {
                        bOverHeightFooterOnly = true;
                        return;
                    } else {
                        if (bOverHeightFooterOnly) {
                            y = yStart;
                            bOverHeightFooterOnly = false;
                        }

                        Utils.drawWrappingText(canvas, catatan, normalSize, marginLeft, y, maxWidthStruk, false);
                        if (pdfStrukTinggiCatatan > rowHeight) {
                            y += (pdfStrukTinggiCatatan - rowHeight);
                        }
                    }
                }
                tahapCetakFooter++;
            }

            // Stage 14 places the footer note two rows down under the same whole-block fit test.
            if (tahapCetakFooter == 14) {
                if (!catatankaki.isEmpty()) {
                    y += rowHeight;
                    y += rowHeight;
                    if ((y + pdfStrukTinggiCatatanKaki) > (pageHeight - marginBottom)) {
                        bOverHeightFooterOnly = true;
                        return;
                    } else {
                        if (bOverHeightFooterOnly) {
                            y = yStart;
                            bOverHeightFooterOnly = false;
                        }
                        Utils.drawWrappingText(canvas, catatankaki, normalSize, marginLeft, y, maxWidthStruk, true);
                    }
                }
                tahapCetakFooter++;
            }


        }
        // Reached whenever the page ends without an early return. After the footer, later calls
        // draw nothing.
        tahapCetakFooter = 0;

        if (bMulaiCetakFooter) {
            bMULAICETAK = false;
        }

        dbhelper.close();
    }

    /**
     * Renders the receipt layout into Documents/nota.pdf. Wrapped texts are first drawn on a dummy
     * page of a separate document only to measure their heights. These heights feed the page
     * estimate and are kept for drawPageStruk. The estimate then decides how many pages are drawn,
     * in order.
     */
    private void createPdfStruk()
    {
        // Receipt pages keep 46 points free at the bottom, against 26 on A4.
        marginBottom=46;

        //RESET FLAG
        bMULAICETAK=true;
        bOverHeightItem = false;
        bOverHeightFooterOnly = false;
        bMulaiCetakFooter = false;
        tahapCetakFooter = 0;
        tahapCetakItemStruk = 0;
        pdfStrukTinggiAlamatToko = 0;
        pdfStrukTinggiAlamatPelanggan = 0;
        pdfStrukTinggiCatatan = 0;
        pdfStrukTinggiCatatanKaki = 0;


        //OBJEK KANVAS
        PdfDocument document = new PdfDocument();
        PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(pageWidth, pageHeight, 0).create();
        PdfDocument.Page pageDummy = document.startPage(pageInfo);
        Canvas canvas = pageDummy.getCanvas();



        BacaTambahan();
        dbhelper = new DBHelper(this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
        db = dbhelper.getWritableDatabase();


        int hTambahan = 0;
        int maxLines = 100;

        // Base height for the fixed rows: 7 rows of 20, that is 140 points.
        hTambahan = 7*rowHeight;

        //+Cetak Dulu TAMBAHAN, supaya bisa mendapatkan jumlah page


        //=================
        // TAMBAHAN BAWAH
        //=================
        String alamat = Utils.BacaSetting(this,"Alamat");
        if (!alamat.isEmpty()) {
            // drawWrappingText returns the height drawn, which is both added to the estimate and
            // saved for drawPageStruk. The value 100 in maxLines is passed where the y coordinate
            // goes, on the dummy page.
            hTambahan += pdfStrukTinggiAlamatToko = Utils.drawWrappingText(canvas, alamat, normalSize, marginLeft, maxLines, maxWidthStruk,true);
            Log.e("Tinggi Alamat Toko",""+pdfStrukTinggiAlamatToko);

        }

        if (!Utils.BacaSetting(this,"Telepon").isEmpty()) {
            hTambahan += rowHeight;
        }


        //Catatan KAKI
        String CatatanKaki=Utils.BacaSetting(this,"CatatanKaki");
        if (!CatatanKaki.isEmpty()) {
            hTambahan += rowHeight;
            hTambahan += pdfStrukTinggiCatatanKaki = Utils.drawWrappingText(canvas, CatatanKaki, normalSize, marginLeft, maxLines, maxWidthStruk,true);
            Log.e("Tinggi Catatan Kaki", "" + pdfStrukTinggiCatatanKaki);

        }


        //=======================
        //Alamat Pelanggan
        //Catatan Nota
        String tbTambahanAlamat = "";
        String tbTambahanCatatan = "";
        cursor = db.rawQuery("SELECT * FROM tbjual WHERE _no=?", new String[]{String.valueOf(_no)});
        if (cursor != null && cursor.moveToFirst()) {
            // The note number, the customer phone and the sale note each add a row, and the
            // address adds its measured height.
            if (!cursor.getString(cursor.getColumnIndexOrThrow("NoNota")).isEmpty()) {
                hTambahan += rowHeight;
            }

            //ALAMAT
            tbTambahanAlamat = cursor.getString(cursor.getColumnIndexOrThrow("Alamat"));
            if (!tbTambahanAlamat.isEmpty()) {
                hTambahan += pdfStrukTinggiAlamatPelanggan = Utils.drawWrappingText(canvas, tbTambahanAlamat, normalSize, marginLeft, maxLines, maxWidthStruk, false);
                Log.e("Tinggi Alamat Pelanggan",""+pdfStrukTinggiAlamatPelanggan);
            }
            if (!cursor.getString(cursor.getColumnIndexOrThrow("Telepon")).isEmpty()) {
                hTambahan += rowHeight;
            }


            //CATATAN
            tbTambahanCatatan = cursor.getString(cursor.getColumnIndexOrThrow("Catatan"));
            if (!tbTambahanCatatan.isEmpty()) {
                hTambahan += rowHeight;
                hTambahan += pdfStrukTinggiCatatan = Utils.drawWrappingText(canvas, tbTambahanCatatan, normalSize, marginLeft, maxLines, maxWidthStruk, false);
                Log.e("Tinggi Catatan",""+pdfStrukTinggiCatatan);
            }



        }
        cursor.close();




        //===========================================
        //HITUNG TOTAL JMLH BARIS PER ITEM PER BARANG
        //===========================================
        int nBaris20 = 0;
        // Items are estimated at 40, 60 or 80 points: 40 with neither note nor discount, 60 with
        // exactly one of them, 80 with both. Each variant item adds 10 more through htambahvarian.
        int nBaris30 = 0;
        int nBaris40 = 0;

        //ITEM TANPA CATATAN ATAU DISKON
        cursor = db.rawQuery("SELECT COUNT(*) tot FROM tbjualitem WHERE _no=?" + " AND TRIM(CatatanItem)=''" + " AND TRIM(Diskon)=''", new String[]{String.valueOf(_no)});
        if (cursor != null && cursor.moveToFirst()){
            nBaris20 = cursor.getInt(cursor.getColumnIndexOrThrow("tot"));
        }
        cursor.close();

        //ITEM YG CATATAN ATAU DISKON (SALAH SATU SAJA)
        cursor = db.rawQuery("SELECT COUNT(*) tot FROM tbjualitem WHERE _no=?" + " AND ((TRIM(CatatanItem)<>'' AND TRIM(Diskon)='') OR (TRIM(CatatanItem)='' AND TRIM(Diskon)<>''))", new String[]{String.valueOf(_no)});
        if (cursor != null && cursor.moveToFirst()){
            nBaris30 = cursor.getInt(cursor.getColumnIndexOrThrow("tot"));
        }
        cursor.close();

        //ITEM YG PUNYA CATATAN & DISKON
        cursor = db.rawQuery("SELECT COUNT(*) tot FROM tbjualitem WHERE _no=?" + " AND TRIM(CatatanItem)<>''"+ " AND TRIM(Diskon)<>''", new String[]{String.valueOf(_no)});
        if (cursor != null && cursor.moveToFirst()){
            nBaris40 = cursor.getInt(cursor.getColumnIndexOrThrow("tot"));
        }
        cursor.close();

        dbhelper.close();


        // Space for the demo message: 60 points, otherwise 6 for the gap added in footer stage 3.
        if (Utils.SedangDemo()){
            hTambahan += 60;
        } else {
            hTambahan += 6;
        }

        //UANGMASUK <-- hilangkan jika tdk ada uang (BAYAR)
        if (LabelBAYAR.equals("---") || LabelBAYAR.equals(" ")){
            // A hidden payment label removes that row from the estimate.
            hTambahan -= rowHeight;
        }

        //KEMBALI / SISA <-- hilangkan jika kembali=0 dan sisa=0
        if ((LabelKEMBALI.equals("---") || LabelKEMBALI.equals(" ")) && (LabelSISA.equals("---") || LabelSISA.equals(" "))){
            // When the change and balance labels are both hidden, neither row can appear, so
            // another row is removed.
            hTambahan -= rowHeight;
        }


        //KOSONG
        dbhelper = new DBHelper(this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
        db = dbhelper.getWritableDatabase();

        cursor = db.rawQuery("SELECT * FROM tbsetting", null);
        if (cursor != null && cursor.moveToFirst()) {
            String cNama = cursor.getString(cursor.getColumnIndexOrThrow("NamaToko"));
            String cAlamat = cursor.getString(cursor.getColumnIndexOrThrow("Alamat"));
            String cTelepon = cursor.getString(cursor.getColumnIndexOrThrow("Telepon"));
            // A store with no name, address or phone gets the centered logo block, budgeted at 52
            // extra points.
            if (cNama.isEmpty() && cAlamat.isEmpty() && cTelepon.isEmpty()){
                hTambahan += 52;
            }
        }
        cursor.close();

        //FINAL CEK TOTAL PAGE PER HALAMAN
        int pageHeightMin = pageHeight - marginTop - marginBottom;
        // Worked estimate: hTambahan 200, five plain items 200 and one item with a note 60 give
        // 460 against 720 (792 - 26 - 46), so one page. 800 would need two, since any remainder
        // rounds up.
        int pageHeightQ = hTambahan + (nBaris20*40) + (nBaris30*60) + (nBaris40*80) + (htambahtotal*20) + (htambahvarian*10);

        Log.e("hTambahan",""+hTambahan);
        Log.e("pageHeightMin", pageHeight+" "+marginTop+" "+marginBottom);
        Log.e("nBaris20",""+nBaris20);
        Log.e("nBaris30",""+nBaris30);
        Log.e("nBaris40",""+nBaris40);
        Log.e("HHHHHHHHHHHH_00001", pageHeightQ + " / " + pageHeightMin);


        //***********
        //CEK TOTAL
        //***********
        int totPage = (pageHeightQ / pageHeightMin);
        if (pageHeightQ % pageHeightMin > 0){ totPage++; }
        totalPages = totPage;
        // Resets item progress before drawing; noItemStruk starts at 1 for the printed numbering.
        noBaris = 0;
        totqty = 0;
        totjenis = 0;
        totalHargaSatuan = 0;
        noItemStruk = 1;

        //===================================================

        //****************
        //DRAW ISI KANVAS
        //****************
        PdfDocument document2 = new PdfDocument();
        // Each page continues from the state the previous drawPageStruk call left.
        for (int page = 0; page < totalPages; page++) {

            pageInfo = new PdfDocument.PageInfo.Builder(pageWidth, pageHeight, page).create();
            PdfDocument.Page pagez = document2.startPage(pageInfo);
            drawPageStruk(pagez, page, true);
            document2.finishPage(pagez);

        }



        //***************
        //SIMPAN FILE
        //***************
        File externalFilesDir = getExternalFilesDir(null);
        File folder = new File(externalFilesDir, File.separator + "Documents");
        if (!folder.exists()) {
            folder.mkdirs();
        }
        // Same file as the A4 layout, and the path sharePDF shares.
        String filePath = folder + "/nota" + ".pdf";
        File pdfFile = new File(filePath);

        try {
            document2.writeTo(new FileOutputStream(pdfFile));
        } catch (IOException ioException) {

            Toast.makeText(this, "Error: " + ioException.toString(), Toast.LENGTH_LONG).show();

        }
        document2.close();
        //SELESAI STRUK nota

    }

    /**
     * Checks the Bluetooth and location permissions, asks for them when any is missing, and
     * creates the BluetoothService once they are all held. Returns true only when the permissions
     * were already granted at the time of the call.
     */
    @AfterPermissionGranted(RC_BLUETOOTH)
    private boolean setupBluetooth() {
        boolean res = false;

        // On Android 12 (API 31) and above, with a target of 31 or higher, BLUETOOTH_CONNECT and
        // BLUETOOTH_SCAN are needed as well.
        int targetSdkVersion = getApplicationInfo().targetSdkVersion;
        String[] reqPermissions = null;
        if (Build.VERSION.SDK_INT >= 31
                && targetSdkVersion >= 31) {
            reqPermissions = new String[]{
                    Manifest.permission.BLUETOOTH,
                    Manifest.permission.BLUETOOTH_ADMIN,
                    Manifest.permission.BLUETOOTH_CONNECT,
                    Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
            };
        } else {
            reqPermissions = new String[]{
                    Manifest.permission.BLUETOOTH,
                    Manifest.permission.BLUETOOTH_ADMIN,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
            };
        }

        if (!EasyPermissions.hasPermissions(this, reqPermissions)) {
            EasyPermissions.requestPermissions(this,
                    "You need bluetooth permission",
                    RC_BLUETOOTH, reqPermissions);
        } else {
            res = true;
        }

        if (res) {
            if (mService == null) {
                // BluetoothHandler routes connection events back to the onDevice callbacks of this
                // activity.
                mService = new BluetoothService(this, new BluetoothHandler(this));
            }
        } else {
            // Without the permissions, Utils.enableRuntimePermissionToBluetooth runs and printing
            // waits.
            Utils.enableRuntimePermissionToBluetooth(this);
        }

        return res;
    }

    @Override
    public void onDeviceConnected() {
        // The printer is connected. When no address was saved yet, the chosen one is stored as the
        // PrinterBluetooth setting. The retry count resets, and printText now gets past its
        // readiness check and prints.
        lblStatus.setText("");
        lblStatus.setVisibility(View.GONE);
        if(macAddressPrinterTersimpan.isEmpty()) {
            Utils.SimpanSetting(this,"PrinterBluetooth", macAddressPrinterTersimpan = macAddressPrinterDipilih);
        }
        isPrinterReady = true;
        cobalagi=0;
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
        // Without a saved printer, the failure is only shown. With one, setupBluetooth and
        // printText retry while cobalagi is below 3. After that, the saved address is forgotten
        // and DeviceActivity opens so that another printer can be picked.
        isPrinterReady = false;
        if (macAddressPrinterTersimpan.isEmpty()) {
            lblStatus.setText("Tidak dapat terhubung ke perangkat");
            lblStatus.setVisibility(View.VISIBLE);
        } else {
            if(cobalagi<3) {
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
                Intent serverIntent = new Intent(this, DeviceActivity.class);
                startActivityForResult(serverIntent, RC_CONNECT_DEVICE);
            }

        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case RC_CONNECT_DEVICE:
                // The picker returns the chosen address in the device_address extra. The
                // connection result arrives later through onDeviceConnected or
                // onDeviceUnableToConnect.
                if (resultCode == Activity.RESULT_OK) {
                    Bundle extras = data.getExtras();
                    macAddressPrinterDipilih = extras.getString("device_address");
                    BluetoothDevice devByMac = mService.getDevByMac(macAddressPrinterDipilih);
                    mService.connect(devByMac);
                }
                break;
            case RC_ENABLE_BLUETOOTH:
                // The answer to the Bluetooth enable prompt is only logged. Printing does not
                // continue on its own, so the user taps print again.
                if (resultCode == Activity.RESULT_OK) {
                    Log.e("e-Nota", "onActivityResult: bluetooth aktif");
                } else {
                    Log.e("e-Nota", "onActivityResult: bluetooth harus aktif untuk menggunakan fitur ini");
                }
                break;
        }
    }

    /**
     * Sends the whole receipt to the Bluetooth printer as text. If the printer is not ready, it
     * only starts connecting: with Bluetooth on, it connects to the saved address or opens the
     * picker, otherwise it asks to turn Bluetooth on, and then returns. Once connected,
     * onDeviceConnected calls it again to print the logo, the store header and the body text. It
     * then feeds paper, cuts when enabled, and counts the print through updateCetak.
     */
    public void printText () {

        if (!mService.isAvailable())
            return;

        if (!isPrinterReady) {
            if (mService.isBTopen()) {
                macAddressPrinterTersimpan = Utils.BacaSetting(this, "PrinterBluetooth");
                if (!macAddressPrinterTersimpan.isEmpty()) {
                    BluetoothDevice mac = mService.getDevByMac(macAddressPrinterTersimpan);
                    mService.connect(mac);
                } else {
                    Intent serverIntent = new Intent(this, DeviceActivity.class);
                    startActivityForResult(serverIntent, RC_CONNECT_DEVICE);
                }
            } else {
                requestBluetooth();
            }
            return;
        }

        // For users who see ads, the receipt path shows the interstitial as soon as it loads,
        // since no other screen opens and returns.
        if (cekTampilIklan()) loadAds_Interstitial(true);

        GlobalVars.TIPE_PRINTER = Utils.bacaIntPreferences(this, GlobalVars.PREF_TIPEPRINTER);

        String CRLF = "\n";

        // ZPL printers get "\r\n" line ends and centered store text. sendLFPerRow adds one line
        // end after each row when PREF_SENDLFPERROW is on.
        if (GlobalVars.TIPE_PRINTER == GlobalVars.PRINTER_ZPL)
            CRLF = "\r\n";

        String sendLFPerRow = (Utils.bacaPreferences(this, GlobalVars.PREF_SENDLFPERROW)) ? CRLF : "";
        boolean autoCutter = Utils.bacaPreferences(this, GlobalVars.PREF_AUTOCUTTER);
        // Column widths come from preferences, where 0 means unset and the GlobalVars defaults
        // apply. iSelisihJumlahHarga, one less than the amount width, sizes the discount amount
        // column and the label layout below.
        int iQTY_WIDTH = Utils.bacaIntPreferences(this, GlobalVars.PREF_TAG_CETAKNOTA_LEBARQTY);
        int iSATUAN_WIDTH = Utils.bacaIntPreferences(this, GlobalVars.PREF_TAG_CETAKNOTA_LEBARSATUAN);
        int iJUMLAHHARGA_WIDTH = Utils.bacaIntPreferences(this, GlobalVars.PREF_TAG_CETAKNOTA_LEBARJUMLAHHARGA);
        if (iQTY_WIDTH==0) iQTY_WIDTH = GlobalVars.PREF_CETAKNOTA_LEBARQTY;
        if (iSATUAN_WIDTH==0) iSATUAN_WIDTH = GlobalVars.PREF_CETAKNOTA_LEBARSATUAN;
        if (iJUMLAHHARGA_WIDTH==0) iJUMLAHHARGA_WIDTH = GlobalVars.PREF_CETAKNOTA_LEBARJUMLAHHARGA;

        int iSelisihJumlahHarga = iJUMLAHHARGA_WIDTH-1;

        // The logo is sent first, so that it prints above the store header.
        printImage();

        String no = _no;
        totalHargaSatuan = 0;
        totaljumlahharga = 0;
        totaljumlahdisc = 0;
        totalHargaSatuan = 0;

        mService.write(PrinterCommands.ESC_ALIGN_CENTER);

        byte[] cc0 = new byte[]{0x1B, 0x21, 0x00}; // ukuran normal
        byte[] cc1 = new byte[]{0x1B, 0x21, 0x10}; // tinggi ganda

        dbhelper = new DBHelper(this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
        db = dbhelper.getWritableDatabase();

        String NamaToko = "", Alamat = "", Telepon = "", CatatanKaki = "";
        cursor = db.rawQuery("SELECT * FROM tbsetting", null);
        if (cursor != null && cursor.moveToFirst()) {
            NamaToko = cursor.getString(cursor.getColumnIndexOrThrow("NamaToko")).replace("\n", CRLF);
            Alamat = cursor.getString(cursor.getColumnIndexOrThrow("Alamat")).replace("\n", CRLF);
            Telepon = cursor.getString(cursor.getColumnIndexOrThrow("Telepon"));
            CatatanKaki = cursor.getString(cursor.getColumnIndexOrThrow("CatatanKaki")).replace("\n", CRLF);
        }
        cursor.close();

        if (GlobalVars.TIPE_PRINTER == GlobalVars.PRINTER_ZPL) {
            // rataTengah gets sep.length() as its width, so sep must already hold the receipt
            // width. It is built whenever the receipt preview is chosen.
            NamaToko = Utils.rataTengah(NamaToko, sep.length());
            Alamat = Utils.rataTengah(Alamat, sep.length());
            Telepon = Utils.rataTengah(Telepon, sep.length());
        }

        mService.write(cc1);

        // The store name is sent in double height without its trailing line end, and the feed
        // follows in normal size. The check compares only the last character, so it matches when
        // CRLF is "\n".
        String NamaTokoCetak = NamaToko;
        if (!NamaToko.isEmpty() && NamaToko.substring(NamaToko.length() - 1).equals(CRLF))
            NamaTokoCetak = NamaToko.substring(0, NamaToko.length() - 1);

        mService.sendMessage(Utils.encodeNonAscii(NamaTokoCetak), "");

        mService.write(cc0);

        if (!NamaToko.isEmpty() && NamaToko.substring(NamaToko.length() - 1).equals(CRLF))
            mService.write(PrinterCommands.FEED_LINE);

        // Address and phone form one block joined by a line end. A feed follows whether or not the
        // block is empty.
        String toko = "";
        if (!Alamat.isEmpty())
            toko += Alamat;

        if (!Alamat.isEmpty() && !Telepon.isEmpty())
            toko += CRLF;

        if (!Telepon.isEmpty())
            toko += Telepon;

        if (!toko.isEmpty()) {
            mService.sendMessage(Utils.encodeNonAscii( toko), "");

            mService.write(PrinterCommands.FEED_LINE);
        } else {
            mService.write(PrinterCommands.FEED_LINE);
        }

        // Refreshes the extra-charge flags, which an earlier PDF render may have cleared.
        BacaTambahan();

        mService.write(PrinterCommands.ESC_ALIGN_LEFT);

        cursor = db.rawQuery("SELECT * FROM tbjual WHERE _no=?", new String[]{String.valueOf(no)});
        String NoNota = "", Tanggal = "", Waktu = "", Nama = "", Alamat2 = "", Telepon2 = "", Catatan = "";
        if (cursor != null && cursor.moveToFirst()) {
            NoNota = cursor.getString(cursor.getColumnIndexOrThrow("NoNota"));
            Tanggal = cursor.getString(cursor.getColumnIndexOrThrow("Tanggal"));
            Waktu = cursor.getString(cursor.getColumnIndexOrThrow("Waktu"));

            Waktu = Waktu.substring(0, 5); // hilangkan detik
            Nama = cursor.getString(cursor.getColumnIndexOrThrow("Nama"));
            Alamat2 = cursor.getString(cursor.getColumnIndexOrThrow("Alamat")).replace("\n", CRLF);
            Telepon2 = cursor.getString(cursor.getColumnIndexOrThrow("Telepon"));

            catatankaki = Utils.formatCatatanKaki(CatatanKaki, Utils.DBDateToIndoDate(Tanggal), Waktu);

            if (GlobalVars.TIPE_PRINTER == GlobalVars.PRINTER_ZPL)
                catatankaki = Utils.rataTengah(catatankaki, sep.length());

            total = cursor.getDouble(cursor.getColumnIndexOrThrow("Total"));
            bayar = cursor.getDouble(cursor.getColumnIndexOrThrow("Bayar"));

            // For a positive total, kembali and sisa come out positive. For a negative total, the
            // comparisons flip so both come out negative. When bayar equals total, both stay 0.
            kembali = 0;
            sisa = 0;
            if ( total >=0 ) // positif
            {
                if ( bayar>total) kembali = bayar - total;
                else if ( bayar<total) sisa = total - bayar;
            }
            else // negatif
            {
                if ( bayar<total) kembali = bayar - total; // misalnya total = -100 dan bayar= -100.000 (kurang bayar), maka kembali = -100.000 - (-100) = (-99.900)
                else if ( bayar>total) sisa = total - bayar; // misalnya total=-100 dan bayar=0, maka sisa = -100 - 0 = (-100)
            }

            Catatan = cursor.getString(cursor.getColumnIndexOrThrow("Catatan"));
        }
        cursor.close();

        // DATA NOTA
        String tanggal = "";
        if (!Utils.bacaPreferences(this, "CetakStrukSembunyikanTanggal")) {
            tanggal += Utils.DBDateToIndoDate(Tanggal);
            if (Utils.BacaSetting(this, "bStrukCetakWaktu").equals("1"))
                tanggal += " " + Waktu;

            // When the date, a space and the note number exceed the line width, the number goes on
            // its own line. Otherwise it is padded into the remaining width. Example: at width 32,
            // a date text of 16 characters and a number of 10 need 27, which fits, so the number
            // gets 16 columns.
            if ((tanggal.length() + NoNota.length() + 1) > sep.length()) {
                tanggal += CRLF;

                if (!NoNota.isEmpty()) {
                    tanggal += NoNota + CRLF;
                }
            } else {
                tanggal += Utils.rataKanan(NoNota, sep.length() - tanggal.length()) + sendLFPerRow;
            }
        } else
            tanggal = "";

        tanggal += sep + sendLFPerRow;

        String deskripsi = tanggal;
        deskripsi += Nama + CRLF; // nama pelanggan
        if (!Alamat2.isEmpty()) deskripsi += Alamat2 + CRLF;
        if (!Telepon2.isEmpty()) deskripsi += Telepon2 + CRLF;
        deskripsi += sep;
        deskripsi += sendLFPerRow;

        // CETAK ITEM-ITEM
        mService.write(PrinterCommands.ESC_ALIGN_LEFT);

        // Collects the distinct units, used for the unit suffix on the quantity total.
        ArrayList alSatuanK = new ArrayList();
        cursor = db.rawQuery("SELECT tbjual.SubTotal, IFNULL(SUM(tbjualitem.Qty*tbjualitem.HargaSatuan),0) TotalJumlahHarga FROM tbjual, tbjualitem WHERE tbjual._no=tbjualitem._no " +
                "  AND tbjualitem._no=? GROUP BY tbjualitem._no", new String[]{String.valueOf(no)});
        if (cursor != null && cursor.moveToFirst()) {
            double SubTotal = cursor.getDouble(cursor.getColumnIndexOrThrow("SubTotal"));
            totaljumlahharga = cursor.getDouble(cursor.getColumnIndexOrThrow("TotalJumlahHarga"));
            totaljumlahdisc = totaljumlahharga - SubTotal;
        }
        cursor.close();

        cursor = db.rawQuery("SELECT tbjualitem.*, IFNULL(tbbarang.Barcode,'') Barcode FROM tbjualitem LEFT JOIN tbbarang ON tbjualitem.NamaBarang=tbbarang.NamaBarang AND tbjualitem.SatuanK=tbbarang.Satuan WHERE tbjualitem._no=? ORDER BY UrutanItem ASC", new String[]{String.valueOf(no)});
        int w = 0;
        double totalqty = 0;
        if (cursor != null && cursor.moveToFirst()) {
            do {

                String Barcode = cursor.getString(cursor.getColumnIndexOrThrow(FIELD_BARCODE));
                String NamaBarang = cursor.getString(cursor.getColumnIndexOrThrow(FIELD_NAMABARANG));

                if(!Barcode.isEmpty()) NamaBarang = GlobalVars.SETTINGLAIN_DESKRIPSIITEM.replace(getResources().getString(R.string.hint_barcode),Barcode).replace(getResources().getString(R.string.select_deskripsiitem_1),NamaBarang);

                int UrutanItem = cursor.getInt(cursor.getColumnIndexOrThrow(FIELD_URUTANITEM));
                String SatuanK = cursor.getString(cursor.getColumnIndexOrThrow("Satuan"));
                double Qty = cursor.getDouble(cursor.getColumnIndexOrThrow("Qty"));
                double HargaSatuan = cursor.getDouble(cursor.getColumnIndexOrThrow("HargaSatuan"));
                String Diskon = cursor.getString(cursor.getColumnIndexOrThrow("Diskon"));
                double jhg = cursor.getDouble(cursor.getColumnIndexOrThrow("JumlahHarga"));
                String CatatanItem = cursor.getString(cursor.getColumnIndexOrThrow("CatatanItem"));

                String itemVarian = Utils.stringVarian(this, "tbjual", no, UrutanItem);

                // As in the PDF layouts, a discounted item shows Qty * HargaSatuan as its amount,
                // and ddisc, the per-unit discount times Qty, goes on its own line.
                if (!Diskon.trim().isEmpty()) {
                    jhg = Qty * HargaSatuan;
                    Utils.hitungDiskon(HargaSatuan, Diskon);
                }

                // HITUNG TOTAL DISKON
                double ddisc = Utils.hitungDiskon(HargaSatuan, Diskon);
                ddisc = ddisc * Qty;

                totalHargaSatuan += HargaSatuan;

                if (!alSatuanK.contains(SatuanK)) alSatuanK.add(SatuanK);

                totalqty += Qty;
                w++;
                String sb = "";
                String tabDeskripsi="";

                // tabDeskripsi indents variant and note lines by the width of the item number plus
                // two. For example, item 12 gives 3 + 1 = 4 spaces.
                if ( sep.length() >=0 )
                {
                    if (GlobalVars.SETTINGLAIN_STRUKTAMPILNOITEM) sb += w + ") ";
                    sb += NamaBarang + CRLF;
                    tabDeskripsi = Utils.repeat(" ",String.valueOf(w).length()+1) + " ";
                }
                else
                {
                    sb += NamaBarang + CRLF;
                }

                String satuan = SatuanK;
                String QtyModal = Utils.formatQty(Qty);
                String HargaJualnya = Utils.formatCurHargaSatuan(HargaSatuan);
                String sJumlah = Utils.formatCur(jhg);
                String txtAt = " "+GlobalVars.SETTINGLAIN_LABELAT+" ";

                // Hidden prices, or a zero price with SETTINGLAIN_HARGANOLTIDAKTAMPIL, blank the
                // price and the amount, and the at-label becomes three spaces.
                if (HargaSatuan == 0 && GlobalVars.SETTINGLAIN_HARGANOLTIDAKTAMPIL || bSembunyiHarga) {
                    txtAt = "   ";
                    HargaJualnya = " ";
                    sJumlah = " ";
                }

                // The fixed columns plus 4 separator characters must fit in the line. Otherwise a
                // toast appears and printing stops before the item text is sent.
                if ( sep.length() < iJUMLAHHARGA_WIDTH+iQTY_WIDTH+1+iSATUAN_WIDTH+3)
                {
                    Toast.makeText(this,getResources().getString(R.string.jumlahkarakter_error), Toast.LENGTH_LONG).show();
                    return;
                }

                // The widths passed add up to the line width. Example: width 32 with quantity 4,
                // unit 5 and amount 10 gives 4 + 1 + 5 + 3 + 9 + 10 = 32, the price column getting
                // 32 - (4 + 1 + 5 + 3 + 10) = 9. The 3 counts txtAt, which is that long when
                // SETTINGLAIN_LABELAT is one character.
                sb += Utils.rataKanan(QtyModal, iQTY_WIDTH) + " " + Utils.rataKiri(satuan, iSATUAN_WIDTH)
                        + txtAt + Utils.rataKiri(HargaJualnya, sep.length() - (iQTY_WIDTH + 1 + iSATUAN_WIDTH + 3 + iJUMLAHHARGA_WIDTH))
                        + Utils.rataKanan(sJumlah, iJUMLAHHARGA_WIDTH) + sendLFPerRow;
                // Discount line: a blank lead of iQTY_WIDTH + 1 + iSATUAN_WIDTH + 2 -
                // Labeldisc.length(), then the discount text, then the amount in
                // iSelisihJumlahHarga columns. The three widths again sum to the line width.
                if (!bSembunyiHarga && ( !Diskon.isEmpty())) {
                    sb += Utils.rataKiri(" ", iQTY_WIDTH + 1 + iSATUAN_WIDTH + 2 - Labeldisc.length()) +
                            Utils.rataKiri(Labeldisc +" "+ Diskon, sep.length() - ((iQTY_WIDTH + 1 + iSATUAN_WIDTH + 2 - Labeldisc.length()) + iSelisihJumlahHarga)) +
                            Utils.rataKanan("("+Utils.formatCur(ddisc)+")", iSelisihJumlahHarga) +
                            sendLFPerRow;
                }

                if (!itemVarian.isEmpty()) sb += tabDeskripsi+itemVarian + CRLF;

                if (!CatatanItem.isEmpty()) sb += tabDeskripsi+CatatanItem + CRLF;

                deskripsi += sb;

            } while (cursor.moveToNext());
        }
        cursor.close();

        deskripsi += sep + sendLFPerRow;

        // total jumlah harga dan total jumlah diskon
        int xPerolehan = 0;
        int xSelisih = 0;

        if (Utils.SedangDemo()) {
            deskripsi += Utils.rataTengah(getResources().getString(R.string.pesan_demo), sep.length()) + CRLF;
        }

        // Layout of the total rows. xSelisih is the width given to the quantity total: 5 for 32
        // columns, otherwise width + 4 - 32 capped at 6. For example, 30 columns give 2 and 42
        // give 6.
        if ( sep.length() ==32)
        {
            xPerolehan = 5;
            xSelisih = xPerolehan;
        }
        else
        {
            xPerolehan = (sep.length() + 4) - 32;
            if ( xPerolehan>6) xPerolehan=6;
            xSelisih = xPerolehan; // lebar kolom QTY
        }

        // xLabel is the blank lead before each label and xSisaToko the label width. Example: width
        // 32 and amount width 10 give iSelisihJumlahHarga 9, so iW 0, xLabel 7 and xSisaToko 12 -
        // (10 - 12) = 14, and 7 + 14 + 1 for the colon + 10 = 32.
        int iW = 0;
        if ( iSelisihJumlahHarga>12) iW=2; else if ( iSelisihJumlahHarga>11) iW=1;
        int xLabel = 5 + 2 - iW + (sep.length()-32);
        int xSisaToko = (12+iW) - (iJUMLAHHARGA_WIDTH-12);

        // With prices hidden, only the quantity total is printed.
        if (bSembunyiHarga) {
            deskripsi += Utils.rataKanan("" + Utils.formatQty(totalqty), xSelisih) + CRLF;
        }
        else {

            // Total jumlah harga dan total Jumlah diskon tampil baris demi baris
            if (!LabelTotalJumlahDisc.equals("---") && !LabelTotalJumlahDisc.equals(" ")) {
                // The total price and total discount rows follow the same visibility rule as the
                // PDF layouts: both labels visible and a positive total discount.
                if (!LabelTotalJumlahHarga.equals("---") && !LabelTotalJumlahHarga.equals(" ")) {
                    if (totaljumlahdisc > 0) bCetakTotalJumlahDisc = true;
                    else bCetakTotalJumlahDisc = false;
                }
                else
                {
                    bCetakTotalJumlahDisc = false;
                }
            }
            else
            {
                bCetakTotalJumlahDisc = false;
            }

            Log.e("PRINT TEXT",""+bCetakTotalJumlahDisc);
            if (bCetakTotalJumlahDisc)
            {
                deskripsi += Utils.rataKiri(" ", xLabel) +
                        Utils.rataKiri(LabelTotalJumlahHarga, xSisaToko) + ":" +
                        Utils.rataKanan(Utils.formatCur(totaljumlahharga), iJUMLAHHARGA_WIDTH) + sendLFPerRow;

                deskripsi += Utils.rataKiri(" ", xLabel) +
                        Utils.rataKiri(LabelTotalJumlahDisc, xSisaToko) + ":" +
                        Utils.rataKanan("("+Utils.formatCur(totaljumlahdisc)+")", iJUMLAHHARGA_WIDTH) + sendLFPerRow;

                deskripsi += sep + sendLFPerRow;
            }

            // The unit suffix appears when there is one unit and the prices sum to 0. With a
            // subtotal, its line carries the quantity total and the TOTAL line does not; otherwise
            // TOTAL carries it. The label lead shrinks by xSelisih on the line with the quantity,
            // keeping the colons aligned, and a hidden TOTAL label still prints the quantity with
            // blank padding.
            String strSatuan = "";
            if (alSatuanK.size() == 1) {
                if (totalHargaSatuan ==0)
                    strSatuan = " " + (String) alSatuanK.get(0);
            }

            // subtotal
            if (tambah_bSubTotal)
                deskripsi += Utils.rataKanan( Utils.formatQty(totalqty) + strSatuan, xSelisih) +
                        Utils.rataKiri(" ", xLabel - xSelisih) +
                        Utils.rataKiri(LabelSUBTOTAL, xSisaToko) + ":" +
                        Utils.rataKanan(Utils.formatCur(tambah_SubTotal), iJUMLAHHARGA_WIDTH) + sendLFPerRow;

            // diskon
            if (tambah_bDiskon) {
                // The discount label shows the tambah_Diskon text only when that text contains
                // "%".
                String sTambahDiskon = LabelDISKON;
                sTambahDiskon += tambah_Diskon.indexOf("%")<0?"":" "+tambah_Diskon;
                deskripsi += Utils.rataKiri(" ", xLabel) +
                        Utils.rataKiri(sTambahDiskon, xSisaToko) + ":" +
                        Utils.rataKanan("("+Utils.formatCur(tambah_DiskonRp)+")", iJUMLAHHARGA_WIDTH) + sendLFPerRow;
            }

            // pajak
            if (tambah_bPajak)
                deskripsi += Utils.rataKiri(" ", xLabel) +
                        Utils.rataKiri(LabelPAJAK + (tambah_bInclusive ? " " + LabelINCLUSIVE : "") + " " + Utils.formatPersen(tambah_PajakPersen) + "%", xSisaToko) + ":" +
                        Utils.rataKanan(Utils.formatCur(tambah_PajakRp), iJUMLAHHARGA_WIDTH) + sendLFPerRow;

            // pajak 2
            if (tambah_bPajak2)
                deskripsi += Utils.rataKiri(" ", xLabel) +
                        Utils.rataKiri(LabelPAJAK2 + " " + Utils.formatPersen(tambah_Pajak2Persen) + "%", xSisaToko) + ":" +
                        Utils.rataKanan(Utils.formatCur(tambah_Pajak2Rp), iJUMLAHHARGA_WIDTH) + sendLFPerRow;

            if (tambah_bOngkir)
                deskripsi += Utils.rataKiri(" ", xLabel) +
                        Utils.rataKiri(LabelONGKIR, xSisaToko) + ":" +
                        Utils.rataKanan(Utils.formatCur(tambah_Ongkir), iJUMLAHHARGA_WIDTH) + sendLFPerRow;

            if (tambah_bLainLain)
                deskripsi += Utils.rataKiri(" ", xLabel) +
                        Utils.rataKiri(tambah_LabelLainLain, xSisaToko) + ":" +
                        Utils.rataKanan(Utils.formatCur(tambah_LainLain), iJUMLAHHARGA_WIDTH) + sendLFPerRow;

            // total
            deskripsi += (!tambah_bSubTotal ? Utils.rataKanan(Utils.formatQty(totalqty) + strSatuan, xSelisih) : "") +
                    ((!LabelTOTAL.equals("---") && !LabelTOTAL.equals(" ")) ?
                            (Utils.rataKiri(" ", xLabel - (tambah_bSubTotal ? 0 : xSelisih)) +
                                    Utils.rataKiri(LabelTOTAL, xSisaToko) + ":" +
                                    Utils.rataKanan(Utils.formatCur(total), iJUMLAHHARGA_WIDTH))
                            :
                            (Utils.rataKiri(" ", xLabel - (tambah_bSubTotal ? 0 : xSelisih)) +
                                    Utils.rataKiri(" ", xSisaToko) + " " +
                                    Utils.rataKanan( " ", iJUMLAHHARGA_WIDTH))

                    ) + sendLFPerRow;

            // The payment row prints whenever its label is visible, even when it is 0.
            if ((!LabelBAYAR.equals("---"))&& (!LabelBAYAR.equals(" "))) {
                deskripsi += Utils.rataKiri(" ", xLabel) +
                        Utils.rataKiri(LabelBAYAR, xSisaToko) + ":" +
                        Utils.rataKanan(Utils.formatCur(bayar), iJUMLAHHARGA_WIDTH) + sendLFPerRow;
            }


            // The change row needs nothing outstanding: kembali >= 0 and sisa <= 0 for a positive
            // total, or the mirrored signs for a negative one. An exact payment prints 0.
            String labelKembali = LabelKEMBALI;
            if ((!labelKembali.equals("---"))&& (!labelKembali.equals(" "))) {
                boolean bValid = false;
                if (total>=0)
                {
                    if (kembali>=0 && sisa<=0) bValid = true;
                }
                else
                {
                    if (kembali<=0 && sisa>=0) bValid = true;
                }

                if ( bValid) {
                    deskripsi += Utils.rataKiri(" ", xLabel) +
                            Utils.rataKiri(labelKembali, xSisaToko) + ":" +
                            Utils.rataKanan(Utils.formatCur(kembali), iJUMLAHHARGA_WIDTH) + sendLFPerRow;
                }
            }

            // The balance row needs sisa > 0 for a positive total, or sisa < 0 for a negative one.
            String labelSisa = LabelSISA;
            if ((!labelSisa.equals("---"))&& (!labelSisa.equals(" ")))
            {
                boolean bValid = false;
                if (total>=0)
                {
                    if (sisa>0) bValid = true;
                }
                else
                {
                    if (sisa<0) bValid = true;
                }
                if ( bValid)
                    deskripsi += Utils.rataKiri(" ", xLabel) +
                            Utils.rataKiri(labelSisa, xSisaToko) + ":" +
                            Utils.rataKanan(Utils.formatCur(sisa), iJUMLAHHARGA_WIDTH) + sendLFPerRow;
            }

            // A fully paid sale gets its paid text right-aligned on a line of its own, in place of
            // the PDF watermark.
            boolean bWatermarkLunas = false;

            if ( (total>=0 && bayar>=total)
                    || (total<0 && bayar<=total)
                    ) bWatermarkLunas = true;

            if ( bWatermarkLunas) {
                if ( GlobalVars.SETTINGLAIN_JANGANTAMPILWATERMARKLUNAS == false)
                {
                    String sLunas = getResources().getString(R.string.label_daftarnota_lunas).toUpperCase();
                    deskripsi += Utils.rataKanan(sLunas, sep.length()) + sendLFPerRow;
                }
            }
        }

        // CETAK: CATATAN
        if (!Catatan.isEmpty())
        {
            deskripsi += CRLF + LabelCatatan + ": " + Catatan;
        }

        mService.sendMessage(Utils.encodeNonAscii(deskripsi), "");

        mService.write(PrinterCommands.FEED_LINE);

        // The footer note is printed centered after a feed, outside the main text block.
        if (!catatankaki.isEmpty()) {
            mService.write (PrinterCommands.ESC_ALIGN_CENTER );
            mService.sendMessage(Utils.encodeNonAscii(catatankaki + CRLF), "");
        }

        mService.write(PrinterCommands.FEED_LINE);
        mService.write(PrinterCommands.FEED_LINE);

        // The cutter command is sent only when PREF_AUTOCUTTER is on.
        if (autoCutter)
            mService.write(PrinterCommands.FEED_PAPER_AND_CUT);

        dbhelper.close();

        // The print is counted only after the whole receipt has been sent.
        updateCetak();
    }

    public void printImage() {
        if (!isPrinterReady) {
            return;
        }
        // Only ESC/P printers get the logo, and only when Pictures/logo.png exists. It is drawn
        // into a PrintPic canvas of SETTINGLAIN_PANJANGLOGOSTRUK, converted by
        // Utils.menjadiHitamPutih, then written centered. Other printer types, and a printer that
        // is not ready, skip it.
        if (GlobalVars.TIPE_PRINTER == GlobalVars.PRINTER_ESCP) {
            PrintPic pg = new PrintPic();
            pg.initCanvas(GlobalVars.SETTINGLAIN_PANJANGLOGOSTRUK);
            pg.initPaint();
            File fileLogo = new File(this.getExternalFilesDir(null).getPath() + "/Pictures/logo.png");

            if (fileLogo.exists()) {
                pg.drawImage(0, 0, this.getExternalFilesDir(null).getPath() + "/Pictures/logo.png");

                Log.e("PrintImage", "W = " + pg.bm.getWidth() + " --- H = " + pg.bm.getHeight());

                pg.bm = Utils.menjadiHitamPutih(pg.bm);

                byte[] data = pg.printDraw();
                mService.write(PrinterCommands.ESC_ALIGN_CENTER);
                mService.write(data);
            }
        }
    }

    private void requestBluetooth() {
        // Asks the system to turn Bluetooth on. The answer comes back to onActivityResult as
        // RC_ENABLE_BLUETOOTH.
        if (mService != null) {
            if (!mService.isBTopen()) {
                Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableIntent, RC_ENABLE_BLUETOOTH);
            }
        }
    }

    private void BacaLabel() {
        // Each label starts from its string resource and is replaced by a non-empty value from the
        // matching tbsetting column. The two total labels have no column and are read from the
        // SettingLain text instead. Without a tbsetting row, every label stays empty.
        dbhelper = new DBHelper(this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
        db = dbhelper.getWritableDatabase();

        cursor = db.rawQuery("SELECT * FROM tbsetting", null);

        if(cursor != null && cursor.moveToFirst()) {
            String dbCat;
            dbCat = cursor.getString(cursor.getColumnIndexOrThrow("LabelNoNota"));
            LabelNoNota = getResources().getString(R.string.preview_nonota);
            if (!dbCat.isEmpty()) {
                LabelNoNota = dbCat;
            }

            dbCat = cursor.getString(cursor.getColumnIndexOrThrow("LabelTanggal"));
            LabelTanggal = getResources().getString(R.string.preview_tanggal);
            if (!dbCat.isEmpty()) {
                LabelTanggal = dbCat;
            }

            dbCat = cursor.getString(cursor.getColumnIndexOrThrow("LabelKepadaYth"));
            LabelKepadaYth = getResources().getString(R.string.preview_kepadayth);
            if (!dbCat.isEmpty()) {
                LabelKepadaYth = dbCat;
            }

            dbCat = cursor.getString(cursor.getColumnIndexOrThrow("LabelNO"));
            LabelNO = getResources().getString(R.string.preview_nobaris);
            if (!dbCat.isEmpty()) {
                LabelNO = dbCat;
            }

            dbCat = cursor.getString(cursor.getColumnIndexOrThrow("LabelBANYAKNYA"));
            LabelBANYAKNYA = getResources().getString(R.string.preview_banyaknya);
            if (!dbCat.isEmpty()) {
                LabelBANYAKNYA = dbCat;
            }

            dbCat = cursor.getString(cursor.getColumnIndexOrThrow("LabelNAMABARANG"));
            LabelNAMABARANG = getResources().getString(R.string.preview_namabarang);
            if (!dbCat.isEmpty()) {
                LabelNAMABARANG = dbCat;
            }

            dbCat = cursor.getString(cursor.getColumnIndexOrThrow("LabelHARGA"));
            LabelHARGA = getResources().getString(R.string.preview_harga);
            if (!dbCat.isEmpty()) {
                LabelHARGA = dbCat;
            }

            dbCat = cursor.getString(cursor.getColumnIndexOrThrow("Labeldisc"));
            Labeldisc = getResources().getString(R.string.label_disc);
            if (!dbCat.isEmpty()) {
                Labeldisc = dbCat;
            }

            dbCat = cursor.getString(cursor.getColumnIndexOrThrow("LabelJUMLAH"));
            LabelJUMLAH = getResources().getString(R.string.preview_jumlah);
            if (!dbCat.isEmpty()) {
                LabelJUMLAH = dbCat;
            }

            //Total Jumlah Harga & Jumlah Disc tdk ada di tbSetting
            LabelTotalJumlahHarga = getResources().getString(R.string.preview_totaljumlahharga);
            LabelTotalJumlahDisc = getResources().getString(R.string.preview_totaljumlahdisc);

            String mStrSettingLain = cursor.getString(cursor.getColumnIndexOrThrow("SettingLain"));

            String searchKey = "";
            String strLabel = "";
            String strValue = "";

            //Label Total Jumlah Harga
            searchKey = "|" + GlobalVars.TAG_SETTINGLAIN_LABELTOTALJUMLAHHARGA + "=";
            // SettingLain holds entries like |KEY=value|. The text from the key onward has the key
            // removed and is cut at the next '|', so "|K=Sum|X=1|" yields "Sum". The value must be
            // followed by a '|'; without one, indexOf returns -1 and substring throws.
            if (mStrSettingLain.contains(searchKey)) {
                strValue = mStrSettingLain.substring(mStrSettingLain.indexOf(searchKey));
                strLabel = strValue.replace(searchKey, "");
                strLabel = strLabel.substring(0, strLabel.indexOf("|"));
                if (!strLabel.isEmpty())
                    LabelTotalJumlahHarga = strLabel;
            }
            //Label Total Jumlah Disc
            searchKey = "|" + GlobalVars.TAG_SETTINGLAIN_LABELTOTALJUMLAHDISC + "=";
            if (mStrSettingLain.contains(searchKey)) {
                strValue = mStrSettingLain.substring(mStrSettingLain.indexOf(searchKey));
                strLabel = strValue.replace(searchKey, "");
                strLabel = strLabel.substring(0, strLabel.indexOf("|"));
                if (!strLabel.isEmpty())
                    LabelTotalJumlahDisc = strLabel;
            }

            dbCat = cursor.getString(cursor.getColumnIndexOrThrow("LabelSUBTOTAL"));
            LabelSUBTOTAL = getResources().getString(R.string.preview_subtotal);
            if (!dbCat.isEmpty()) {
                LabelSUBTOTAL = dbCat;
            }

            dbCat = cursor.getString(cursor.getColumnIndexOrThrow("LabelDISKON"));
            LabelDISKON = getResources().getString(R.string.preview_diskon);
            if (!dbCat.isEmpty()) {
                LabelDISKON = dbCat;
            }

            dbCat = cursor.getString(cursor.getColumnIndexOrThrow("LabelPAJAK"));
            LabelPAJAK = getResources().getString(R.string.preview_pajak);
            if (!dbCat.isEmpty()) {
                LabelPAJAK = dbCat;
            }

            dbCat = cursor.getString(cursor.getColumnIndexOrThrow("LabelINCLUSIVE"));
            LabelINCLUSIVE = getResources().getString(R.string.preview_inclusive);
            if (!dbCat.isEmpty()) {
                LabelINCLUSIVE = dbCat;
            }

            dbCat = cursor.getString(cursor.getColumnIndexOrThrow("LabelPAJAK2"));
            LabelPAJAK2 = getResources().getString(R.string.preview_pajak2);
            if (!dbCat.isEmpty()) {
                LabelPAJAK2 = dbCat;
            }

            dbCat = cursor.getString(cursor.getColumnIndexOrThrow("LabelONGKIR"));
            LabelONGKIR = getResources().getString(R.string.preview_ongkir);
            if (!dbCat.isEmpty()) {
                LabelONGKIR = dbCat;
            }

            dbCat = cursor.getString(cursor.getColumnIndexOrThrow("LabelTOTAL"));
            LabelTOTAL = getResources().getString(R.string.preview_total);
            if (!dbCat.isEmpty()) {
                LabelTOTAL = dbCat;
            }

            dbCat = cursor.getString(cursor.getColumnIndexOrThrow("LabelBAYAR"));
            LabelBAYAR = getResources().getString(R.string.preview_bayar);
            if (!dbCat.isEmpty()) {
                LabelBAYAR = dbCat;
            }

            dbCat = cursor.getString(cursor.getColumnIndexOrThrow("LabelSISA"));
            LabelSISA = getResources().getString(R.string.preview_sisa);
            if (!dbCat.isEmpty()) {
                LabelSISA = dbCat;
            }

            dbCat = cursor.getString(cursor.getColumnIndexOrThrow("LabelKEMBALI"));
            LabelKEMBALI = getResources().getString(R.string.preview_kembali);
            if (!dbCat.isEmpty()) {
                LabelKEMBALI = dbCat;
            }

            dbCat = cursor.getString(cursor.getColumnIndexOrThrow("LabelTotalQty"));
            LabelTotalQty = getResources().getString(R.string.preview_totalqty);
            if (!dbCat.isEmpty()) {
                LabelTotalQty = dbCat;
            }

            dbCat = cursor.getString(cursor.getColumnIndexOrThrow("LabelHormatKami"));
            LabelHormatKami = getResources().getString(R.string.preview_hormatkami);
            if (!dbCat.isEmpty()) {
                LabelHormatKami = dbCat;
            }

            dbCat = cursor.getString(cursor.getColumnIndexOrThrow("LabelTandaTerima"));
            LabelTandaTerima = getResources().getString(R.string.preview_tandaterima);
            if (!dbCat.isEmpty()) {
                LabelTandaTerima = dbCat;
            }
            dbCat = cursor.getString(cursor.getColumnIndexOrThrow("LabelCatatan"));
            LabelCatatan = getResources().getString(R.string.preview_catatan);
            if (!dbCat.isEmpty()) {
                LabelCatatan = dbCat;
            }
        }
    }

    private void BacaTambahan() {
        // Reloads the extra charges of this sale and the counts the page estimates use. Each
        // enabled charge adds one to htambahtotal, and any charge adds one more for the subtotal
        // row and sets tambah_bSubTotal. Example: tambah_bPajak and tambah_bOngkir set give 2 + 1
        // = 3. An empty LabelLainLain column leaves the label from the preview_lainlain string.
        SQLiteDatabase writableDatabase = new DBHelper(this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION).getWritableDatabase();

        htambahtotal = 0;

        tambah_bSubTotal = false;
        tambah_LabelLainLain = getResources().getString(R.string.preview_lainlain);

        Cursor cursor1 = writableDatabase.rawQuery("SELECT * FROM tbjual WHERE _no=?", new String[]{String.valueOf(_no)});
        if(cursor1 != null) {
            if (cursor1.moveToFirst()) {
                tambah_SubTotal = cursor1.getDouble(cursor1.getColumnIndexOrThrow(FIELD_SUBTOTAL));

                tambah_bDiskon = cursor1.getInt(cursor1.getColumnIndexOrThrow(FIELD_bDISKON)) == 1 ? true : false;
                tambah_Diskon = cursor1.getString(cursor1.getColumnIndexOrThrow(FIELD_DISKON));
                tambah_DiskonRp = cursor1.getDouble(cursor1.getColumnIndexOrThrow(FIELD_DISKONRP));
                if (tambah_bDiskon) htambahtotal++;

                tambah_bPajak = cursor1.getInt(cursor1.getColumnIndexOrThrow(FIELD_bPAJAK)) == 1 ? true : false;
                tambah_bInclusive = cursor1.getInt(cursor1.getColumnIndexOrThrow(FIELD_bINCLUSIVE)) == 1 ? true : false;
                tambah_PajakPersen = cursor1.getDouble(cursor1.getColumnIndexOrThrow(FIELD_PAJAKPERSEN));
                tambah_PajakRp = cursor1.getDouble(cursor1.getColumnIndexOrThrow(FIELD_PAJAKRP));
                if (tambah_bPajak) htambahtotal++;

                tambah_bPajak2 = cursor1.getInt(cursor1.getColumnIndexOrThrow(FIELD_bPAJAK2)) == 1 ? true : false;
                tambah_Pajak2Persen = cursor1.getDouble(cursor1.getColumnIndexOrThrow(FIELD_PAJAK2PERSEN));
                tambah_Pajak2Rp = cursor1.getDouble(cursor1.getColumnIndexOrThrow(FIELD_PAJAK2RP));
                if (tambah_bPajak2) htambahtotal++;

                tambah_bOngkir = cursor1.getInt(cursor1.getColumnIndexOrThrow(FIELD_bONGKIR)) == 1 ? true : false;
                tambah_Ongkir = cursor1.getDouble(cursor1.getColumnIndexOrThrow(FIELD_ONGKIR));
                if (tambah_bOngkir) htambahtotal++;

                tambah_bLainLain = cursor1.getInt(cursor1.getColumnIndexOrThrow(FIELD_bLAINLAIN)) == 1 ? true : false;
                String dbCat = cursor1.getString(cursor1.getColumnIndexOrThrow(FIELD_LABELLAINLAIN));
                if (!dbCat.isEmpty()) {
                    tambah_LabelLainLain = dbCat;
                }

                tambah_LainLain = cursor1.getDouble(cursor1.getColumnIndexOrThrow(FIELD_LAINLAIN));
                if (tambah_bLainLain) htambahtotal++;

                // one more row for the subtotal line when any extra charge is shown
                if (htambahtotal > 0) {
                    htambahtotal = htambahtotal + 1;
                    tambah_bSubTotal = true;
                }
            }
        }
        cursor1.close();

        htambahvarian = 0;
        // GROUP BY UrutanItem returns one row per item that has variants, so htambahvarian counts
        // items, not variant entries.
        cursor1 = writableDatabase.rawQuery("SELECT * FROM tbjualitemvarian WHERE _no=? GROUP BY UrutanItem", new String[]{String.valueOf(_no)});
        if(cursor1 != null) {
            if (cursor1.moveToFirst()) {
                do {
                    htambahvarian++;
                } while (cursor1.moveToNext());
            }
        }
        cursor1.close();
    }

    private boolean openCashDrawer() {
        // Buka Cash Drawer ESC/POS
        int[] buka = {27, 112, 0, 50, 250};
        // Sends the fixed five-value command in buka to the printer through mService and always
        // returns true.
        byte[] data = intArrayToByteArray(buka);
        mService.write(data);
        return true;
    }

    private byte[] intArrayToByteArray(int[] buka) {
        // Keeps the low 8 bits of each int, so values above 127 become negative bytes; for
        // example, 250 becomes -6.
        byte[] buka2 = new byte[buka.length];
        for (int i = 0; i < buka.length; i++) {
            buka2[i] = (byte) (buka[i] & 0xff);
        }
        return buka2;
    }

    void setHargaTampilSembunyi(int tipe) {
        // Stores the price visibility, swaps which button-and-icon pair is visible, and rebuilds
        // the preview. When called from onCreate, mnuPreviewA4 is still null because
        // onCreateOptionsMenu has not run; the exception is caught, and onCreateOptionsMenu loads
        // the fragment later. Any other tipe value only reloads the preview.
        if (tipe == HARGA_TAMPIL) { // Harga Tampil
            bSembunyiHarga = false;
            Utils.simpanPreferences(PreviewNota.this, GlobalVars.PREF_SEMBUNYIHARGA, bSembunyiHarga);
            imgHargaSembunyi.setVisibility(View.INVISIBLE);
            btnHargaSembunyi.setVisibility(View.INVISIBLE);
            imgHargaTampil.setVisibility(View.VISIBLE);
            btnHargaTampil.setVisibility(View.VISIBLE);
        } else if (tipe == HARGA_SEMBUNYI) {
            bSembunyiHarga = true;
            Utils.simpanPreferences(PreviewNota.this, GlobalVars.PREF_SEMBUNYIHARGA, bSembunyiHarga);
            imgHargaSembunyi.setVisibility(View.VISIBLE);
            btnHargaSembunyi.setVisibility(View.VISIBLE);
            imgHargaTampil.setVisibility(View.INVISIBLE);
            btnHargaTampil.setVisibility(View.INVISIBLE);
        }
        try {
            if (mnuPreviewA4.isChecked() == true) {
                loadFragment(new PreviewA4());
                lblKertas.setText(getResources().getString(R.string.menu_previewa4));
            } else {
                loadFragment(new PreviewStruk());
                lblKertas.setText(getResources().getString(R.string.menu_previewstruk));
            }
        } catch (Exception e) {

        }
    }

    public void reloadA4()
    {
	// Public hook that rebuilds the A4 preview and leaves the checked menu entry as it is.
	loadFragment(new PreviewA4());
	lblKertas.setText(getResources().getString(R.string.menu_previewa4));
    }

    private boolean cekTampilIklan()
    {
        // Ads are shown unless the billing SKU or the cloud plan is premium or standard.
        boolean bTampilkanIklan = true;
        if (BillingHelper.SUBSCRIBE_SKU.equals(BillingHelper.SKU_PREMIUM) || MainActivity.sAdaKonekCloud_TipeLangganan.equals("PREMIUM") ||
                BillingHelper.SUBSCRIBE_SKU.equals(BillingHelper.SKU_STANDARD) || MainActivity.sAdaKonekCloud_TipeLangganan.equals("STANDARD"))
        {
            bTampilkanIklan = false;
        }
        return bTampilkanIklan;
    }

    private void loadAds_Interstitial(final boolean bIsPrintText)
    {
        // Loads an interstitial into mInterstitialAd. For receipt printing (bIsPrintText) it is
        // shown as soon as it loads. For A4 printing and sharing, onResume shows it on return. A
        // failed load clears mInterstitialAd, so showAds_Interstitial then only logs.
        AdRequest adRequest = new AdRequest.Builder().build();

        InterstitialAd.load(this,GlobalVars.adUnitID_Interstitial, adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(InterstitialAd interstitialAd) {
                        // The mInterstitialAd reference will be null until
                        // an ad is loaded.
                        mInterstitialAd = interstitialAd;
                        Log.i("PreviewNota_AdMob", "onAdLoaded");
                        if (bIsPrintText) showAds_Interstitial();
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        Log.d("PreviewNota_AdMob", loadAdError.toString());
                        mInterstitialAd = null;
                    }
                });
    }

    private void showAds_Interstitial()
    {
        if (mInterstitialAd != null) {
            mInterstitialAd.show(this);
        } else {
            Log.d("TAG", "The interstitial ad wasn't ready yet.");
        }
    }

    /**
     * Left empty; permission results are handled in onRequestPermissionsResult.
     */
    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {

    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Finds the entry whose requestCode matches the result, then requests the next entry in
        // arrPermission. After the last one, it creates the printer service if needed and prints.
        // An unmatched code does nothing.
        ListIterator<Permission> itPermission = arrPermission.listIterator();
        while (itPermission.hasNext())
        {
            Permission pemNext = itPermission.next();
            if (requestCode == pemNext.requestCode)
            {
                if (itPermission.hasNext())
                {
                    pemNext = itPermission.next();
                    Utils.enableRuntimePermission(this, pemNext);
                }
                else
                {
                    if (mService == null)
                    {
                        mService = new BluetoothService(this, new BluetoothHandler(this));
                    }
                    printText();
                }

                break;
            }
        }
    }

    private boolean doPreferensiBayar()
    {
        // Applies SETTINGLAIN_INPUTBAYAR_PREFERENSI while the sale has a balance (sisa > 0, or
        // sisa < 0 for a negative total). Modes 1 and 2 save the action in tempLanjut, open the
        // payment popup and return true so the caller waits; mode 2 does this only for the
        // customer GlobalVars.CASH. Modes 3 and 4 record the balance as a payment and return false
        // so the action continues; mode 4 does this only for that customer. Any other case returns
        // false.
        if (GlobalVars.SETTINGLAIN_INPUTBAYAR_PREFERENSI == 1)
        {
            double sisa = interfaceFragmentPreviewNota.getSisa();
            double total = interfaceFragmentPreviewNota.getTotal();
            if ((total >= 0 && sisa > 0) || (total < 0 && sisa < 0))
            {
                tempLanjut = iLanjutCetak;
                iLanjutCetak = IDLE;
                onOptionsItemSelected(mnuBayar);
                return true;
            }
        }
        else if (interfaceFragmentPreviewNota.getNamaPelanggan().equals(GlobalVars.CASH) && GlobalVars.SETTINGLAIN_INPUTBAYAR_PREFERENSI == 2)
        {
            double sisa = interfaceFragmentPreviewNota.getSisa();
            double total = interfaceFragmentPreviewNota.getTotal();
            if ((total >= 0 && sisa > 0) || (total < 0 && sisa < 0))
            {
                tempLanjut = iLanjutCetak;
                iLanjutCetak = IDLE;
                onOptionsItemSelected(mnuBayar);
                return true;
            }
        }
        else if (GlobalVars.SETTINGLAIN_INPUTBAYAR_PREFERENSI == 3)
        {
            // Mode 3 inserts a tbjualbayar row dated today (yyyy-MM-dd) for the balance, sets
            // tbjual.Bayar to the sum of all payments and clears bUpload. Example: a total of
            // 100000 with 40000 paid inserts 60000, so Bayar becomes 100000.
            iLanjutCetak = LANJUT;
            double sisa = interfaceFragmentPreviewNota.getSisa();
            double total = interfaceFragmentPreviewNota.getTotal();
            if ((total >= 0 && sisa > 0) || (total < 0 && sisa < 0))
            {
                DBHelper dbhelper = new DBHelper(this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
                SQLiteDatabase db = dbhelper.getWritableDatabase();
                Cursor cursor;
                Calendar c = Calendar.getInstance();
                String formattedDate =  new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
                db.execSQL("INSERT INTO tbjualbayar (_no, Bayar, Tanggal, Catatan, Kembali, id_ol) VALUES " +
                        "('" + _no + "','" + sisa + "','" + formattedDate + "','', '0', '-1')");
                cursor = db.rawQuery("SELECT IFNULL(SUM(Bayar),0) TotalBayar" +
                        " FROM tbjualbayar" +
                        " WHERE _no="+ _no,null);

                if (cursor != null && cursor.moveToFirst())
                {
                    double TotalBayar = cursor.getDouble(cursor.getColumnIndexOrThrow("TotalBayar"));
                    db.execSQL("UPDATE tbjual" +
                            " SET Bayar='"+TotalBayar+"'"+
                            " WHERE _no="+_no);
                }
                cursor.close();

                db.execSQL("UPDATE tbjual SET bUpload=0 WHERE _no=" + _no);

                dbhelper.close();
                // The fragment rereads its totals, so the preview and the later paid test see the
                // new payment.
                interfaceFragmentPreviewNota.BacaTotal();
            }

            return false;
        }
        else if (interfaceFragmentPreviewNota.getNamaPelanggan().equals(GlobalVars.CASH) && GlobalVars.SETTINGLAIN_INPUTBAYAR_PREFERENSI == 4)
        {
            iLanjutCetak = LANJUT;
            double sisa = interfaceFragmentPreviewNota.getSisa();
            double total = interfaceFragmentPreviewNota.getTotal();
            if ((total >= 0 && sisa > 0) || (total < 0 && sisa < 0))
            {
                DBHelper dbhelper = new DBHelper(this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
                SQLiteDatabase db = dbhelper.getWritableDatabase();
                Cursor cursor;
                Calendar c = Calendar.getInstance();
                String formattedDate =  new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
                db.execSQL("INSERT INTO tbjualbayar (_no, Bayar, Tanggal, Catatan, Kembali, id_ol) VALUES " +
                        "('" + _no + "','" + sisa + "','" + formattedDate + "','', '0', '-1')");
                cursor = db.rawQuery("SELECT IFNULL(SUM(Bayar),0) TotalBayar" +
                        " FROM tbjualbayar" +
                        " WHERE _no="+ _no,null);

                if (cursor != null && cursor.moveToFirst())
                {
                    double TotalBayar = cursor.getDouble(cursor.getColumnIndexOrThrow("TotalBayar"));
                    db.execSQL("UPDATE tbjual" +
                            " SET Bayar='"+TotalBayar+"'"+
                            " WHERE _no="+_no);
                }
                cursor.close();

                db.execSQL("UPDATE tbjual SET bUpload=0 WHERE _no=" + _no);

                dbhelper.close();
                interfaceFragmentPreviewNota.BacaTotal();
            }

            return false;
        }

        return false;
    }

    /**
     * Adapter between the Android print framework and the A4 layout. onLayout resets the drawing
     * state and reports the estimated page count. onWrite draws pages into a PrintedPdfDocument
     * with drawPageA4 and writes them to the descriptor the framework supplies. It works on the
     * outer activity's fields, so it shares its drawing state with createPdfA4.
     */
    public class MyPrintPDFAdapter extends PrintDocumentAdapter
    {

        Context context;

        PdfDocument myPdfDocument;

        public MyPrintPDFAdapter(Context context)
        {
            // Builds namafilePDF as e-Nota_<name>_<date>_<_no> and resets item progress, so page 0
            // starts at offset 0.
            this.context = context;

            dbhelper = new DBHelper(PreviewNota.this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
            db = dbhelper.getWritableDatabase();
            cursor = db.rawQuery("SELECT * FROM tbjual WHERE _no=" + _no, null);
            if (cursor != null && cursor.moveToFirst())
            {
                namafilePDF = "e-Nota_"+cursor.getString(cursor.getColumnIndexOrThrow(FIELD_NAMA))+
                        "_"+ cursor.getString(cursor.getColumnIndexOrThrow(FIELD_TANGGAL))+"_"+
                            _no;
            }
            cursor.close();
            dbhelper.close();

            noBaris = 0;
            noItemBeginPage.clear();
            noItemBeginPage.add(noBaris);
        }

        @Override
        public void onLayout(PrintAttributes oldAttributes,
                             PrintAttributes newAttributes,
                             CancellationSignal cancellationSignal, LayoutResultCallback callback,
                             Bundle metadata)
        {
            // A new output document for every layout pass, sized by the chosen print attributes.
            // onWrite closes it.
            myPdfDocument = new PrintedPdfDocument(context, newAttributes);

            if (cancellationSignal.isCanceled())
            {
                callback.onLayoutCancelled();
                return;
            }

            // Resets the drawing state and reloads the extra-charge flags, as createPdfA4 does
            // before drawing.
            bMULAICETAK = true;
            bOverHeightItem = false;
            bOverHeightFooterOnly = false;
            bMulaiCetakFooter = false;
            tahapCetakFooter = 0;
            tahapCetakItemStruk = 0;

            BacaTambahan();

            dbhelper = new DBHelper(PreviewNota.this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
            db = dbhelper.getWritableDatabase();
            cursor = db.rawQuery("SELECT COUNT(*) tot FROM tbjualitem" +
                    " WHERE _no="+_no+
                    " AND TRIM(CatatanItem)='' AND TRIM(Diskon)=''", null);
            int nBaris20 = 0;
            if (cursor != null && cursor.moveToFirst())
            {
                nBaris20 = cursor.getInt(cursor.getColumnIndexOrThrow("tot"));
            }
            cursor.close();
            cursor = db.rawQuery("SELECT COUNT(*) tot FROM tbjualitem" +
                    " WHERE _no="+_no+
                    " AND (TRIM(CatatanItem)<>'' OR TRIM(Diskon)<>'')", null);
            int nBaris30 = 0;
            if (cursor != null && cursor.moveToFirst())
            {
                nBaris30 = cursor.getInt(cursor.getColumnIndexOrThrow("tot"));
            }
            cursor.close();

            pageHeaderHeightA4 = 120;
            pageFooterHeightA4 = pageFooterHeightA4Dasar;
            // The footer estimate drops a row when no payment line can appear. Without a subtotal,
            // that needs both an empty note and a hidden payment label. It drops another row when
            // the change and balance labels are both hidden, and rowHeight + 10 when both
            // signature captions are hidden.
            if (!tambah_bSubTotal)
            {
                if (catatan.isEmpty() && (LabelBAYAR.equals("---") || LabelBAYAR.equals(" ")))
                {
                    pageFooterHeightA4 -= rowHeight;
                }
            }
            else
            {
                if ((LabelBAYAR.equals("---") || LabelBAYAR.equals(" ")))
                {
                    pageFooterHeightA4 -= rowHeight;
                }
            }

            if ((LabelKEMBALI.equals("---") || LabelKEMBALI.equals(" ")) &&
                    (LabelSISA.equals("---") || LabelSISA.equals(" ")))
            {
                pageFooterHeightA4 -= rowHeight;
            }
            if ((LabelTandaTerima.equals("---") || LabelTandaTerima.equals(" ")) &&
                    (LabelHormatKami.equals("---") || LabelHormatKami.equals(" ")))
            {
                pageFooterHeightA4 -= (rowHeight+10);
            }

            if (GlobalVars.NONOTA_PAKAI)
            {
                pageHeaderHeightA4 += 10;
            }

            int pageHeaderFooterHeightA4 = pageHeaderHeightA4 + pageFooterHeightA4;
            int pageHeightMin = pageHeight - marginTop - marginBottom;

            // Estimated total content height: plain rows are 20 high, rows with a note or discount 30
            int HH = pageHeaderFooterHeightA4;
            HH += (nBaris20*20);
            HH += (nBaris30*30);
            HH += (htambahtotal * 20) + (htambahvarian*10);
            // Adds 22 points per estimated page, minus 3, as createPdfA4 does. For example, HH 605
            // becomes 624, which gives one page against 740.
            HH += ((int)((double)HH / (double)pageHeightMin)+1)*22 - 3;

            totalPages = ((int)((double)HH / (double)pageHeightMin))+1;


            Log.e("nBaris20", nBaris20+"");
            Log.e("nBaris30", nBaris30+"");
            Log.e("TOTAL", (totalPages)+" "+pageHeaderHeightA4+" "+pageFooterHeightA4);
            Log.e("pageHeightMin", pageHeight+" "+marginTop+" "+marginBottom);
            Log.e("HHHHHHHHHHHH_00001", HH+" / "+pageHeightMin);

            // The page count and the file name go to the framework, and the content is always
            // reported as changed.
            if (totalPages > 0)
            {
                String fileName = namafilePDF+".pdf";
                PrintDocumentInfo.Builder builder = new PrintDocumentInfo.
                        Builder(fileName).
                        setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).
                        setPageCount(totalPages);

                PrintDocumentInfo info = builder.build();
                callback.onLayoutFinished(info, true);
            }
            else
            {
                callback.onLayoutFailed("Page count is zero.");
            }
        }

        @Override
        public void onWrite(final PageRange[] pageRanges,
                            final ParcelFileDescriptor destination,
                            final CancellationSignal cancellationSignal,
                            final WriteResultCallback callback)
        {

            // The totals restart here; drawPageA4 also resets them on page 1.
            totqty = 0;
            totaljumlahharga = 0;
            totaljumlahdisc = 0;
            totalHargaSatuan = 0;

            totjenis = 0;

            marginBottom = 26;

            for (int i = 0; i < totalPages; i++)
            {
                Log.e("MyPrintPDFAdapter", i+" "+noItemBeginPage.size());
                if (pageInRange(pageRanges, i))
                {
                    PdfDocument.PageInfo newPage = new PdfDocument.PageInfo.Builder
                            (pageWidth, pageHeight, i).create();

                    PdfDocument.Page page = myPdfDocument.startPage(newPage);

                    if (cancellationSignal.isCanceled())
                    {
                        callback.onWriteCancelled();
                        myPdfDocument.close();
                        myPdfDocument = null;
                        return;
                    }


                    // noItemBeginPage gains an entry only when the previous page overflowed its
                    // items, so page i uses a recorded start only once page i - 1 has been drawn.
                    // Otherwise noBaris continues from the last draw.
                    if (i <= (noItemBeginPage.size()-1))
                    {
                        noBaris = noItemBeginPage.get(i);
                    }

                    drawPageA4(page, i, false);

                    myPdfDocument.finishPage(page);
                }
            }

            // A write failure is reported to the framework. The document is closed and released in
            // every case.
            try
            {
                myPdfDocument.writeTo(new FileOutputStream(
                        destination.getFileDescriptor()));
            }
            catch (IOException e)
            {
                callback.onWriteFailed(e.toString());
                return;
            }
            finally
            {
                myPdfDocument.close();
                myPdfDocument = null;
            }

            callback.onWriteFinished(pageRanges);
        }

        private boolean pageInRange(PageRange[] pageRanges, int page)
        {
            // Page ranges include both ends. PageRange.ALL_PAGES spans 0 to Integer.MAX_VALUE, so
            // it includes every page.
            for (int i = 0; i<pageRanges.length; i++)
            {
                if ((page >= pageRanges[i].getStart()) &&
                        (page <= pageRanges[i].getEnd()))
                    return true;
            }
            return false;
        }
    }
}

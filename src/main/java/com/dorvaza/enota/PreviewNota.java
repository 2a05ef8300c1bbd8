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

/**
 * Activity that previews a sales note on A4 or receipt paper.
 */
public class PreviewNota extends AppCompatActivity implements EasyPermissions.PermissionCallbacks, BluetoothHandler.HandlerInterface {

    /**
     * Request codes that tell apart permission, device-selection and Bluetooth-enable results.
     */
    public static final int RC_BLUETOOTH = 0;
    public static final int RC_CONNECT_DEVICE = 1;
    public static final int RC_ENABLE_BLUETOOTH = 2;
    static String sep = "";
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
    Utils.InterfaceFragmentPreviewNota interfaceFragmentPreviewNota;
    TextView lblKertas;
    ArrayList<Permission> arrPermission = new ArrayList<>();
    boolean bResumeTampilIklan = false;
    /**
     * These are passed to setHargaTampilSembunyi: 1 shows prices and -1 hides them.
     */
    int HARGA_TAMPIL = 1;
    int HARGA_SEMBUNYI = -1;
    InterstitialAd mInterstitialAd;
    String FIELD_NAMATOKO = "NamaToko";
    /**
     * The store and customer fields share column names ("Alamat", "Telepon"). Which one is read
     * depends on the table behind the cursor.
     */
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
    Cursor cursor = null;
    DBHelper dbhelper = null;
    SQLiteDatabase db = null;
    ContentValues values = null;
    String namafilePDF = "";
    int pageWidth = 576;
    int pageHeight = 792;
    int totalPages = 0;
    int totalBaris = 0;
    int noBaris = 0;
    int noItemStruk = 0;
    ArrayList<Integer> noItemBeginPage = new ArrayList<Integer>();
    double totqty = 0;
    int totjenis = 0;
    double cccHargaSatuan = 0;
    int yStart = 38;
    int marginTop = 26;
    int marginBottom = 26;
    int marginLeft = 0;
    int marginRight = 0;
    int rowHeight = 20;
    int largeSize = 14;
    int mediumSize = 12;
    int normalSize = 10;
    int smallSize = 9;
    int tebalgaris = 1;
    int pageHeaderHeightA4 = 120;
    int pageFooterHeightA4 = 0;
    /**
     * This is copied from pageWidth when the object is created, so later changes to pageWidth do
     * not affect it.
     */
    int maxWidthStruk = pageWidth;
    boolean bMULAICETAK = false;
    boolean bOverHeightItem = false;
    boolean bOverHeightFooterOnly = false;
    boolean bMulaiCetakFooter = false;
    int tahapCetakFooter = 0;
    int tahapCetakItemStruk = 0;
    boolean bCetakDemo = false;
    boolean bCetakTotalJumlahDisc = false;
    String catatankaki = "";
    int pdfStrukTinggiAlamatToko = 0;
    int pdfStrukTinggiAlamatPelanggan = 0;
    int pdfStrukTinggiCatatan = 0;
    int pdfStrukTinggiCatatanKaki = 0;
    double total = 0;
    double bayar = 0;
    double sisa = 0;
    double kembali = 0;
    String catatan = "";
    int jumlah_cetak = 0;
    private BluetoothService mService = null;
    private boolean isPrinterReady = false;
    private String macAddressPrinterDipilih = "";
    private String macAddressPrinterTersimpan = "";
    int cobalagi = 0;
    double totaljumlahharga = 0;
    double totaljumlahdisc = 0;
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
    int htambahtotal = 0;
    int htambahvarian = 0;
    int IDLE = 0;
    int LANJUT = 1000;
    /**
     * Printing continuation starts idle. LANJUT (1000) marks that printing should continue.
     */
    int iLanjutCetak = IDLE;
    int tempLanjut = 0;
    String tipeKertas = "";
    String WA_Nama = "";
    String WA_Telepon = "";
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

        Intent intent = getIntent();
        _no = intent.getStringExtra("_no");
        _username = intent.getStringExtra("_username");
        _kodecabang = intent.getStringExtra("_kodecabang");
        // Defaults to 0 when the caller passes no count.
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
        // The initial price visibility follows the saved preference.
        if (bSembunyiHarga) {
            setHargaTampilSembunyi(HARGA_SEMBUNYI);
        } else {
            setHargaTampilSembunyi(HARGA_TAMPIL);
        }
        // Tapping the "hidden" control shows prices again, and tapping the "shown" control hides
        // them. Both the text and the icon of each pair do the same thing.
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
        // Counts the item rows of this note into totalBaris. It stays 0 when the query returns no
        // row.
        cursor = db.rawQuery("SELECT COUNT(*) totBaris FROM tbjualitem WHERE _no=?", new String[]{String.valueOf(_no)});
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                totalBaris = cursor.getInt(cursor.getColumnIndexOrThrow("totBaris"));
            }
        }
        cursor.close();

        // The customer name and phone from the note header feed the WhatsApp menu item.
        cursor = db.rawQuery("SELECT * FROM tbjual WHERE _no=?", new String[]{String.valueOf(_no)});
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                WA_Nama = cursor.getString(cursor.getColumnIndexOrThrow(FIELD_NAMA));
                WA_Telepon = cursor.getString(cursor.getColumnIndexOrThrow(FIELD_TELEPON));
            }
        }
        cursor.close();
        dbhelper.close();

        // The A4 footer reserves 165 px. Demo mode adds 40 px, for 205 px in total.
        pageFooterHeightA4 = 165;
        if (Utils.SedangDemo()) {
            pageFooterHeightA4 = 205;
        }
        // Labels are read after the note data so they are ready before any fragment draws the
        // preview.
        BacaLabel();

    }

    @Override
    protected void onResume() {
        super.onResume();

        // The flag is cleared before showing the ad, so one request shows at most one
        // interstitial.
        if (bResumeTampilIklan) {
            bResumeTampilIklan = false;
            showAds_Interstitial();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the Bluetooth printer service with the activity. The field is then nulled so a
        // stopped service is never reused.
        if (mService != null)
            mService.stop();
        mService = null;
    }

    /**
     * Returns false and leaves the frame unchanged when given null.
     */
    private boolean loadFragment(Fragment fragment) {
        if (fragment != null) {
            // The fragment must implement Utils.InterfaceFragmentPreviewNota, or this cast throws
            // ClassCastException.
            interfaceFragmentPreviewNota = (Utils.InterfaceFragmentPreviewNota) fragment;
            getSupportFragmentManager().beginTransaction().replace(R.id.frame, fragment).commit();
            return true;
        }
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.previewnota, menu);
        mnuBayar = menu.findItem(R.id.mnuBayar);
        mnuPrint = menu.findItem(R.id.mnuPrint);
        mnuChatWA = menu.findItem(R.id.mnuChatWA);
        mnuSharePic = menu.findItem(R.id.mnuSharePic);
        mnuSharePDF = menu.findItem(R.id.mnuSharePDF);
        mnuPreviewA4 = menu.findItem(R.id.mnuPreviewA4);
        mnuPreviewStruk = menu.findItem(R.id.mnuPreviewStruk);
        // setGroupDividerEnabled exists only from API 28, so older devices show the menu without
        // group dividers.
        if (Build.VERSION.SDK_INT >= 28) {
            menu.setGroupDividerEnabled(true);
        }
        // WhatsApp chat is offered only for a single number. A value with a comma, or an empty
        // one, hides the item.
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
        if (tipeKertas.equals("A4")) {
            mnuPreviewA4.setChecked(true);
        } else if (tipeKertas.equals("Struk")) {
            mnuPreviewStruk.setChecked(true);
            // A new char array is filled with '\0', so replacing '\0' yields a line of dashes one
            // receipt row wide. For example, 32 characters per row gives 32 dashes. This static
            // field is set only for Struk paper and keeps its value across instances.
            sep = new String(new char[GlobalVars.SETTING_JUMLAHKARAKTER_PERBARIS]).replace("\0", "-");
        }
        // A paper setting other than "A4" or "Struk" leaves neither item checked, so the receipt
        // preview is used. The preview fragment is loaded only once the options menu is created.
        if (mnuPreviewA4.isChecked()) {
            loadFragment(new PreviewA4());
            lblKertas.setText(getResources().getString(R.string.menu_previewa4));
        } else {
            loadFragment(new PreviewStruk());
            lblKertas.setText(getResources().getString(R.string.menu_previewstruk));
        }
        return super.onCreateOptionsMenu(menu);
    }

}

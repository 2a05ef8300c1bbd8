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

/**
 * Purchase entry screen. Its fields hold the item rows, totals, print labels, PDF layout sizes and
 * Bluetooth printer state. It receives permission results and printer handler events through the
 * two interfaces it implements.
 */
public class InputBeli extends AppCompatActivity implements EasyPermissions.PermissionCallbacks, BluetoothHandler.HandlerInterface {

    /**
     * Keep these three codes distinct from each other and from TAMBAHTOTAL (999), TAMBAHITEM
     * (1001) and UBAHITEM (1002), so each returned code points to exactly one source.
     */
    public static final int RC_BLUETOOTH = 0;
    public static final int RC_CONNECT_DEVICE = 1;
    public static final int RC_ENABLE_BLUETOOTH = 2;
    /**
     * Static, so one value is shared by every instance of this activity.
     */
    static String sep = "";

    // daftar permission yang dibutuhkan
    ArrayList<Permission> arrPermission = new ArrayList<Permission>();

    String namafilePDF = "";

    // ukuran halaman pdf (point)
    int pageWidth = 576;
    /**
     * Sizes are PDF points, 72 per inch, so 576 × 792 is an 8 × 11 inch page.
     */
    int pageHeight = 792;

    int totalPages = 0;
    int totalBaris = 0; // jumlah item
    int noBaris = 0;
    int noItemStruk = 0;
    ArrayList<Integer> noItemBeginPage = new ArrayList<Integer>(); // no item yang menjadi awal setiap halaman
    double totqty = 0;
    int totjenis = 0;
    double cccHargaSatuan = 0;

    int yStart = 38;
    /**
     * With these defaults, 792 − 26 − 26 leaves 740 points between the top and bottom margins.
     * That fits 37 rows of rowHeight 20 before any header is taken out.
     */
    int marginTop = 26;
    int marginBottom = 26;
    int marginLeft = 0;
    int marginRight = 0;
    int rowHeight = 20;
    int largeSize = 14; // font besar
    int mediumSize = 12; // font sedang
    int normalSize = 10; // font normal
    int smallSize = 9; // font kecil
    int tebalgaris = 1;

    int pageHeaderHeightA4 = 120;
    int pageFooterHeightA4 = 0;
    /**
     * Receipt width is kept separate from pageWidth. At 400 it is narrower than the 576-point
     * page, so receipt layout cannot reuse the page width.
     */
    int maxWidthStruk = 400; // lebar kertas printer thermal

    boolean bMULAICETAK = false;
    boolean bOverHeightItem = false;
    boolean bOverHeightFooterOnly = false;
    boolean bMulaiCetakFooter = false; // penanda apakah sudah mulai cetak footer
    /**
     * 0 means printing of this part has not started yet.
     */
    int tahapCetakFooter = 0; // 0: belum mulai
    int tahapCetakItemStruk = 0; // 0: belum mulai
    boolean bCetakDemo = false; // untuk test print/cetak nota
    boolean bCetakTotalJumlahDisc = false; // true bila diskon per item > 0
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
    int jumlah_cetak = 0;
    double totaljumlahharga = 0;
    double totaljumlahdisc = 0; // total diskon per item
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

    ConstraintLayout layoutBeli;
    ScrollView scrollView;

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
    String[] arrKodeCabang;

    // tombol
    TextView btnHargaSembunyi;
    TextView btnHargaTampil;
    ImageView imgHargaSembunyi;
    ImageView imgHargaTampil;
    FloatingActionButton fabTambah;

    // footer2 tambahkan total
    Button btnTambahTotal;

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
     * FIELD_PEMASOK and FIELD_NAMA both hold "Nama", so in one map they read and write the same
     * entry. Changing only one of them makes the two keys refer to different entries.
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

    String _KODECABANG_ = "";
    String _no = "";
    String _username = "";
    String _kodecabang = "";
    String input_tanggal = "";
    String input_pemasok = "";
    /**
     * Holds ACTION_TAMBAHITEM or ACTION_UBAHITEM, and stays empty until one of them is set.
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
    String prev_tanggal = "";
    String prev_tanggalYmd = "";
    String prev_pemasok = "";
    String prev_catatan = "";
    String prev_tambahstokkodecabang = "";
    String new_tambahstokkodecabang = "";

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
     * -1 means no list item is selected for editing.
     */
    int ubah_idxlstitem = -1;
    int ubah_urutanitem = -1;

    /**
     * The text itself is the value, so compare action against these constants rather than a
     * retyped string.
     */
    protected static final String ACTION_TAMBAHITEM = "Tambah Item";
    protected static final String ACTION_UBAHITEM = "Ubah Item";
    int TAMBAHITEM = 1001;
    int UBAHITEM = 1002;

    // untuk tampilkan array ke bentuk list
    ArrayList<HashMap<String, String>> arrList = new ArrayList<HashMap<String, String>>();
    InputBeliAdapter adapter;
    boolean bInputItem = false;
    ActionBar actionBar;
    boolean bModeHapus = false;

    int jumPilih = 0;
    boolean bPilihSemua = false;

    boolean bKonfirmasiSudahCetak = false;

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

    boolean bAdaUbahBeli = false;

    boolean isLoading = false;
    int halaman = 0;

    // printer bluetooth
    private BluetoothService mService = null;
    private boolean isPrinterReady = false;
    private String macAddressPrinterDipilih = "";
    private String macAddressPrinterTersimpan = "";
    int cobalagi = 0;

    /**
     * The two price display states use opposite signs, so 0 matches neither.
     */
    int HARGA_TAMPIL = 1;
    int HARGA_SEMBUNYI = -1;
    boolean bSembunyiHargaBeli = false;
}

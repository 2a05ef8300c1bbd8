/*
 * Shows a recap of sold items for a chosen date range in a paged list, with summary totals below
 * it, and can print the same recap on a Bluetooth receipt printer. Rows come from tbjualitem
 * joined to tbjual and tbbarang. They are grouped by item name and unit, and also by unit price
 * and discount unless prices are hidden. The date range, the branch spinner and the static where_*
 * filter fields become SQL conditions that BacaData, BacaTotal and printText each add to their own
 * queries. BacaData fills arrList one page at a time and calls BacaTotal after the first page and
 * after the last page, while printText reads every row itself without paging. Printing is driven
 * by the BluetoothHandler callbacks: when the printer is not connected, printText starts a
 * connection, and onDeviceConnected calls printText again.
 */
package com.dorvaza.enota;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.ButterKnife;

import com.dorvaza.enota.bluetooth.BluetoothHandler;
import com.dorvaza.enota.bluetooth.DeviceActivity;
import com.dorvaza.enota.bluetooth.PrinterCommands;
import com.dorvaza.enota.mod.DBHelper;
import com.dorvaza.enota.mod.GlobalVars;
import com.dorvaza.enota.mod.Permission;
import com.dorvaza.enota.mod.Utils;
import com.zj.btsdk.BluetoothService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * Implements the EasyPermissions callbacks for the Bluetooth runtime permissions, and
 * BluetoothHandler.HandlerInterface so that the BluetoothService created in setupBluetooth can
 * report connection events back to this activity.
 */
public class LapRekapanItemTerjual extends AppCompatActivity implements EasyPermissions.PermissionCallbacks,BluetoothHandler.HandlerInterface {

    /*FILTER*/
    public static boolean where_filterpelanggan=false;
    /**
     * The where_* filter fields are static, so they outlive one instance of the activity and are
     * still in force the next time it opens. onCreate turns them into sWhereFilter through
     * susunWhere before the first load, and onActivityResult overwrites them from
     * FilterRekapanItemTerjual.
     */
    public static String where_namapelanggan="";
    public static String where_alamat="";
    public static String where_telepon="";
    public static boolean where_filterpemasok=false;
    public static String where_namapemasok="";
    public static boolean where_filterusername=false;
    public static String where_username="";
    public static int where_tipeitem=0; //0=Semua, 1=Barang, 2=Jasa, 3=Non

    /**
     * Walked in order by onRequestPermissionsResult, which requests the entry after the one whose
     * request code matched, and prints once the last entry is reached.
     */
    ArrayList<Permission> arrPermission = new ArrayList<>();
    /**
     * Request code for the filter screen. It differs from 1 (printer picked in DeviceActivity) and
     * 2 (Bluetooth enable request), and onActivityResult uses these codes to tell the three
     * results apart.
     */
    public static final int FILTERTAMBAHAN = 1000;

    /*HARGA TAMPIL*/
    int HARGA_TAMPIL = 1;
    /**
     * The two values accepted by setHargaTampilSembunyi. bSembunyiHarga holds the current mode, is
     * saved to preferences and decides the query grouping, the row layout, the printed columns and
     * which totals are shown.
     */
    int HARGA_SEMBUNYI = -1;
    boolean bSembunyiHarga = false;
    /*BLUETOOTH*/
    BluetoothService mService = null;
    /**
     * Set to true only in onDeviceConnected and set back to false on a lost or failed connection.
     * printText prints only while it is true, and otherwise starts a connection instead.
     */
    boolean isPrinterReady = false;
    /**
     * The device address returned by DeviceActivity under request code 1. onDeviceConnected copies
     * it into macAddressPrinterTersimpan when nothing is stored yet.
     */
    String macAddressPrinterDipilih="";
    /**
     * Loaded from the "PrinterBluetooth" setting in printText. It is saved on the first successful
     * connection, and onDeviceUnableToConnect clears it in memory after repeated failures.
     */
    String macAddressPrinterTersimpan="";
    /**
     * Counts reconnect attempts in onDeviceUnableToConnect. It is reset to 0 on a successful
     * connection, and after three failed attempts the device picker opens.
     */
    int cobalagi = 0;
    /**
     * A row of dashes as wide as one printed line. new char[n] holds n '\0' characters, and
     * replacing them gives n '-' characters, so a setting of 32 gives 32 dashes. Its length is the
     * line width that every column calculation in printText is measured against, and it is rebuilt
     * when the printer settings dialog is confirmed.
     */
    String sep = new String(new char[GlobalVars.SETTING_JUMLAHKARAKTER_PERBARIS]).replace("\0","-");

    ConstraintLayout layoutLap;
    ScrollView scrollView;
    TextView lblFilter;
    TextView txtDari;
    TextView txtSampai;
    Spinner cmbKodeCabang;
    ListView lstItem;
    TextView lblTotalItem;
    TextView lblTotalQty;
    TextView btnHargaSembunyi;
    ImageView imgHargaSembunyi;
    TextView btnHargaTampil;
    ImageView imgHargaTampil;
    TableRow hr4;
    TextView lblLabelTotalJumlahHarga;
    TextView lblLabelTotalJumlahDisc;
    TextView lblTotalJumlahHarga;
    TextView lblTotalJumlahDisc;
    TextView lblLabelSubTotal;
    TextView lblSubTotal;
    TextView lblLabelDiskon;
    TextView lblDiskonRp;
    TextView lblLabelPajak;
    TextView lblPajakRp;
    TextView lblLabelPajakIncl;
    TextView lblPajakRpIncl;
    TextView lblLabelPajak2;
    TextView lblPajak2Rp;
    TextView lblLabelOngkir;
    TextView lblOngkir;
    TextView lblLabelLainLain;
    TextView lblLainLain;
    TextView lblLabelTotal;
    TextView lblLabelBayar;
    TextView lblTotal;
    TextView lblBayar;
    TextView lblSisa;
    TextView lblLabelSisa;
    TextView lblStatus;

    /**
     * These names are both the column aliases read from the BacaTotal queries and, further down,
     * the HashMap keys that the adapter binds to row views. Changing a value changes the SQL
     * column it reads.
     */
    String FIELD_SUBTOTAL="SubTotal";
    String FIELD_bDISKON="bDiskon";
    String FIELD_DISKONRP="DiskonRp";
    String FIELD_bPAJAK="bPajak";
    String FIELD_bINCLUSIVE="bInclusive";
    String FIELD_PAJAKPERSEN="PajakPersen";
    String FIELD_PAJAKRPINCL="PajakRpIncl";
    String FIELD_PAJAKRP="PajakRp";
    String FIELD_bPAJAK2="bPajak2";
    String FIELD_PAJAK2PERSEN="Pajak2Persen";
    String FIELD_PAJAK2RP="Pajak2Rp";
    String FIELD_bONGKIR="bOngkir";
    String FIELD_ONGKIR="Ongkir";
    String FIELD_bLAINLAIN="bLainLain";
    String FIELD_LABELLAINLAIN="LabelLainLain";
    String FIELD_LAINLAIN="LainLain";
    String FIELD_TOTAL="Total";
    String FIELD_BAYAR="Bayar";
    String FIELD_TOTALQTY="TotalQty";
    String FIELD_TOTALJUMLAHHARGA="TotalJumlahHarga";
    String FIELD_TOTALJUMLAHDISKON="TotalJumlahDiskon";
    /**
     * These keys match columns or aliases of the grouped item query (sumQty and sumJumlahHargaNET
     * are aliases built in that query). The same keys are used in arrList maps and in the field
     * arrays given to the adapter in setListView.
     */
    private String FIELD_NAMABARANG = "NamaBarang";
    private String FIELD_SUMQTY = "sumQty";
    private String FIELD_SATUAN = "Satuan";
    private String FIELD_LABELAT = "LabelAt";
    private String FIELD_HARGASATUAN = "HargaSatuan";
    private String FIELD_DISKON = "Diskon";
    private String FIELD_HARGASATUANDISKON = "HargaSatuanDiskon";
    private String FIELD_SUMJUMLAHHARGANET = "sumJumlahHargaNET";
    private String FIELD_QTYK = "QtyK";
    private String FIELD_SATUANK = "SatuanK";

    /**
     * Holds one map per grouped row, plus a trailing map of empty strings whenever the last page
     * read was full. The adapter keeps this same list object, so BacaData only needs
     * notifyDataSetChanged after appending to it.
     */
    ArrayList<HashMap<String, String>> arrList = new ArrayList<>();
    LapRekapanItemTerjualAdapter adapter;

    /**
     * Stays at -1 until the first PopulateKodeCabang call, which then preselects the branch from
     * settings. Later calls keep whatever the spinner currently shows.
     */
    int prevSelectedKodeCabang = -1;

    /**
     * Kept in yyyy-MM-dd form and compared as text with tbt.Tanggal. For this zero-padded format,
     * text order matches date order, so the inclusive >= and <= bounds select the range.
     */
    String sTglDari = "";
    String sTglSampai = "";

    /**
     * Filled only by BacaTotal from whole-range queries, so they do not depend on how many pages
     * are loaded. printText prints whatever values the last BacaTotal run left here.
     */
    double totalqty = 0.0;
    int totalitem = 0;
    double totaljumlahharga = 0.0;
    double totaljumlahdisc = 0.0;
    /**
     * Number of nonzero extra charges found by BacaTotal, plus one for the subtotal line that any
     * such charge turns on.
     */
    int htambahtotal = 0;
    boolean tambah_bSubTotal=false;
    double tambah_SubTotal=0.0;
    boolean tambah_bDiskon=false;
    String tambah_Diskon="";
    double tambah_DiskonRp=0.0;
    boolean tambah_bPajak=false;
    boolean tambah_bPajakIncl=false;
    double tambah_PajakRp=0.0;
    double tambah_PajakRpIncl=0.0;
    boolean tambah_bPajak2=false;
    double tambah_Pajak2Rp=0.0;
    boolean tambah_bOngkir=false;
    double tambah_Ongkir=0.0;
    boolean tambah_bLainLain=false;
    String tambah_LabelLainLain="";
    double tambah_LainLain=0.0;
    /**
     * Money summary from BacaTotal. sisa and kembali are derived from total and bayar only when no
     * user, supplier or type filter is active.
     */
    double total = 0.0;
    double bayar = 0.0;
    double sisa = 0.0;
    double kembali = 0.0;
    /**
     * Adds up the unit price of every row printed by printText, and listSatuan in printText
     * collects the distinct units.
     */
    double totalHargaSatuan = 0.0;
    /**
     * Decided in printText: the gross and discount total lines are printed only when both labels
     * are enabled and the discount total is above zero.
     */
    boolean bCetakTotalJumlahDisc = false;

    /**
     * Filled by BacaLabel from the tbsetting row, each falling back to a string resource when the
     * stored label is empty. printText treats a label equal to "---" or a single space as switched
     * off.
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

    /**
     * Saved before each reload and restored after it, so that appending a page or reloading does
     * not jump the list back to the top.
     */
    int firstVisiblePosition = 0; int topEdge = 0;
    /**
     * isLoading blocks a second scroll-triggered load while one is running. halaman is the
     * zero-based page index used in LIMIT, and -1 means the last page has already been read. num
     * counts the rows read in the current page.
     */
    boolean isLoading = false; int halaman = 0; int brs = 0; int num = 0;
    /**
     * Starts as a single space and every clause added by susunWhere begins with AND, so it can be
     * appended directly after the other WHERE conditions of any query.
     */
    String sWhereFilter = " ";
    boolean bDoNotTriggerEventSelectCabang = false;


    /**
     * Sets up views, default dates and listeners first. It then reads labels, fills the branch
     * spinner and builds the filter before setHargaTampilSembunyi triggers the first BacaData,
     * because BacaData reads Labeldisc, the spinner selection and sWhereFilter.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Loads the currency separator and general settings into GlobalVars before the date format
        // and number formatting below use them.
        Utils.pemisahCurrency();
        Utils.BacaSettingUmum(this);
        ButterKnife.bind(this);

        final ActionBar abar = getSupportActionBar();
        abar.setDisplayHomeAsUpEnabled(true);
        abar.setDisplayShowCustomEnabled(true);
        setContentView(R.layout.activity_laporan_rekapanitemterjual);

        layoutLap = (ConstraintLayout) findViewById(R.id.layoutLap);
        scrollView = (ScrollView) findViewById(R.id.scrollView);
        lblFilter = (TextView) findViewById(R.id.lblFilter);
        txtDari = (TextView) findViewById(R.id.txtDari);
        txtSampai = (TextView) findViewById(R.id.txtSampai);
        cmbKodeCabang = (Spinner) findViewById(R.id.cmbKodeCabang);
        lstItem = (ListView) findViewById(R.id.lstItem);
        lblTotalItem = (TextView) findViewById(R.id.lblTotalItem);
        lblTotalQty = (TextView) findViewById(R.id.lblTotalQty);
        btnHargaSembunyi = (TextView) findViewById(R.id.btnHargaSembunyi);
        imgHargaSembunyi = (ImageView) findViewById(R.id.imgHargaSembunyi);
        btnHargaTampil = (TextView) findViewById(R.id.btnHargaTampil);
        imgHargaTampil = (ImageView) findViewById(R.id.imgHargaTampil);
        hr4 = (TableRow) findViewById(R.id.hr4);
        lblLabelTotalJumlahHarga = (TextView) findViewById(R.id.lblLabelTotalJumlahHarga);
        lblLabelTotalJumlahDisc = (TextView) findViewById(R.id.lblLabelTotalJumlahDisc);
        lblTotalJumlahHarga = (TextView) findViewById(R.id.lblTotalJumlahHarga);
        lblTotalJumlahDisc = (TextView) findViewById(R.id.lblTotalJumlahDisc);
        lblLabelSubTotal = (TextView) findViewById(R.id.lblLabelSubTotal);
        lblSubTotal = (TextView) findViewById(R.id.lblSubTotal);
        lblLabelDiskon = (TextView) findViewById(R.id.lblLabelDiskon);
        lblDiskonRp = (TextView) findViewById(R.id.lblDiskonRp);
        lblLabelPajak = (TextView) findViewById(R.id.lblLabelPajak);
        lblPajakRp = (TextView) findViewById(R.id.lblPajakRp);
        lblLabelPajakIncl = (TextView) findViewById(R.id.lblLabelPajakIncl);
        lblPajakRpIncl = (TextView) findViewById(R.id.lblPajakRpIncl);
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
        lblStatus = (TextView) findViewById(R.id.lblStatus);

        final Calendar now = Calendar.getInstance();
        // SimpleDateFormat reads lowercase m as minutes and uppercase M as month, so a stored
        // format such as dd-mm-yyyy is changed to dd-MM-yyyy before both date fields are set to
        // today.
        SimpleDateFormat sdf = new SimpleDateFormat(GlobalVars.SETTING_FORMATTANGGAL.replace("m","M"));
        txtDari.setText(sdf.format(now.getTime()));
        txtSampai.setText(sdf.format(now.getTime()));
        // The database form of the same dates, independent of the display format, used for the
        // Tanggal comparisons in every query.
        SimpleDateFormat sdfdb = new SimpleDateFormat("yyyy-MM-dd");
        sTglDari = sdfdb.format(now.getTime());
        sTglSampai = sdfdb.format(now.getTime());

        // Opens a date picker seeded from the date shown in the field. The month is lowered by one
        // because DatePicker months start at 0, and onDateSet adds it back and zero-pads, so month
        // index 2 and day 5 become "03" and "05".
        txtDari.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String date = txtDari.getText().toString();

                DatePickerDialog dp = new DatePickerDialog(LapRekapanItemTerjual.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int tahun, int bulan, int tanggal) {
                        // The displayed text and sTglDari are built from the same yyyy-MM-dd
                        // string, so the screen and the query stay in step.
                        txtDari.setText(Utils.DBDateToIndoDate(tahun+"-"+String.format("%02d",bulan+1)+"-"+String.format("%02d",tanggal)));
                        sTglDari =  tahun+"-"+String.format("%02d",bulan+1)+"-"+String.format("%02d",tanggal);
                        // Resetting halaman makes BacaData clear the list and start again. The
                        // branch spinner is refilled first because its list depends on the new
                        // date range.
                        halaman = 0;
                        PopulateKodeCabang();
                        BacaData();
                    }
                }, Utils.indoYY(date), Utils.indoMM(date) - 1, Utils.indoDD(date));
                dp.show();
            }
        });
        txtSampai.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String date = txtSampai.getText().toString();

                DatePickerDialog dp = new DatePickerDialog(LapRekapanItemTerjual.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int tahun, int bulan, int tanggal) {
                        txtSampai.setText(Utils.DBDateToIndoDate(tahun+"-"+String.format("%02d",bulan+1)+"-"+String.format("%02d",tanggal)));
                        sTglSampai = tahun+"-"+String.format("%02d",bulan+1)+"-"+String.format("%02d",tanggal);
                        halaman = 0;
                        PopulateKodeCabang();
                        BacaData();
                    }
                }, Utils.indoYY(date), Utils.indoMM(date) - 1, Utils.indoDD(date));
                dp.show();
            }
        });
        // The date fields open pickers instead of taking typed input, so the soft keyboard is
        // hidden whenever one of them gains focus.
        txtDari.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b) {
                    Utils.hideSoftKeyboard(LapRekapanItemTerjual.this);
                }
            }
        });
        txtSampai.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b) {
                    Utils.hideSoftKeyboard(LapRekapanItemTerjual.this);
                }
            }
        });
        // Any branch selection reloads from the first page, because the branch condition changes
        // both the rows and the totals.
        cmbKodeCabang.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView adapterView, View view, int i, long l) {
                halaman = 0;
                BacaData();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        // Opens InputBarang for the tapped row's item. The name and unit are read from the row's
        // own views, the unit from lblSatuanK, which is bound to SatuanK, so the placeholder row
        // at the end of a full page would pass empty strings.
        lstItem.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                String namabarang = ((TextView) arg1.findViewById(R.id.lblNamaBarang)).getText().toString();
                String satuan = ((TextView) arg1.findViewById(R.id.lblSatuanK)).getText().toString();

                Intent i = new Intent(LapRekapanItemTerjual.this, InputBarang.class);
                i.putExtra("namabarang",namabarang);
                i.putExtra("satuan",satuan);
                i.putExtra("UPDATE_IMMEDIATELY",true);
                LapRekapanItemTerjual.this.startActivity(i);
            }
        });
        // Remembers the latest onScroll values, then checks them when the scroll state changes. A
        // new page is requested only once scrolling has stopped with the last row in view.
        lstItem.setOnScrollListener(new AbsListView.OnScrollListener() {

            private int currentVisibleItemCount;
            private int currentScrollState;
            private int currentFirstVisibleItem;
            private int totalItem;
            private LinearLayout lBelow;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                this.currentScrollState = scrollState;
                this.isScrollCompleted();
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                this.currentFirstVisibleItem = firstVisibleItem;
                this.currentVisibleItemCount = visibleItemCount;

                this.totalItem = totalItemCount;
            }

            private void isScrollCompleted() {
                // Both position checks say the same thing: the visible window ends at the last
                // row. For example, 20 rows with the first visible at 12 and 8 visible gives 20 -
                // 12 = 8 and 12 + 8 = 20.
                if (totalItem - currentFirstVisibleItem == currentVisibleItemCount
                        && this.currentScrollState == SCROLL_STATE_IDLE
                        && currentFirstVisibleItem + currentVisibleItemCount == totalItem) {
                    // isLoading stops overlapping requests, and halaman -1 means BacaData already
                    // found a short or empty page, so nothing more is fetched. BacaData sets
                    // isLoading back to false after the load.
                    if (!isLoading) {
                        if (halaman!=-1) {
                            isLoading = true;
                            halaman++;
                            BacaData();
                        }
                    }
                }
            }
        });
        // Each button and its image do the same thing. The pair shown while prices are hidden
        // switches back to showing them, and the pair shown while prices are visible switches to
        // hiding them.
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

        // Order matters here: labels first, because BacaData uses Labeldisc; then the spinner,
        // because BacaData reads its selection; then the filter string. The first load comes from
        // setHargaTampilSembunyi below.
        BacaLabel();
        PopulateKodeCabang();
        susunWhere();

        // Restores the saved hide-prices choice. Both branches end in BacaData with halaman 0,
        // which is the initial load of the list and totals.
        bSembunyiHarga = Utils.bacaPreferences(this, GlobalVars.PREF_SEMBUNYIHARGA_LAPREKAP) ;
        if (bSembunyiHarga) {
            setHargaTampilSembunyi(HARGA_SEMBUNYI);
        }
        else {
            setHargaTampilSembunyi(HARGA_TAMPIL);
        }

        lstItem.requestFocus();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.laprekapanitemterjual, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Handles Home, printer setup, the filter screen and printing. The filter screen receives the
     * current static filter values as extras and returns new ones under request code
     * FILTERTAMBAHAN.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                finish();
                return true;
            case R.id.mnuAturPrinter:
                // The separator is rebuilt when the dialog is confirmed, because the
                // characters-per-line setting it is sized from may have changed there.
                Utils.dialogAturPrinter(this, 3, new Utils.InterfaceAturPrinter() {
                    @Override
                    public void onclickOK() {
                        sep = new String(new char[GlobalVars.SETTING_JUMLAHKARAKTER_PERBARIS]).replace("\0","-");
                    }
                });
                return true;
            case R.id.mnuFilter:
                Intent i = new Intent(LapRekapanItemTerjual.this, FilterRekapanItemTerjual.class);
                i.putExtra("where_filterpelanggan",where_filterpelanggan);
                i.putExtra("where_namapelanggan",where_namapelanggan);
                i.putExtra("where_alamat",where_alamat);
                i.putExtra("where_telepon",where_telepon);
                i.putExtra("where_filterpemasok",where_filterpemasok);
                i.putExtra("where_namapemasok",where_namapemasok);
                i.putExtra("where_filterusername",where_filterusername);
                i.putExtra("where_username",where_username);
                i.putExtra("where_tipeitem",where_tipeitem);
                startActivityForResult(i,FILTERTAMBAHAN);
                return true;
            case R.id.mnuPrint:
                // setupBluetooth returns false when a Bluetooth or location permission is missing.
                // In that case it starts the permission request instead, and nothing is printed
                // from here.
                if (setupBluetooth()) {
                    printText();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Rebuilds sWhereFilter and the filter caption from the static where_* fields. Text values
     * pass through Utils.valid before being quoted. Customer parts are joined with ", ", so a name
     * "A" with phone "B" and no address gives clauses on Nama and Telepon and the caption
     * "<customer label> A, B". A supplier or username filter replaces the caption rather than
     * adding to it, and the item type is appended at the end.
     */
    private void susunWhere() {
        sWhereFilter = " ";
        String label = "";
        if (where_filterpelanggan) {
            label = getResources().getString(R.string.label_pelanggan)+" ";
            if (!where_namapelanggan.isEmpty()) {
                sWhereFilter += " AND tbt.Nama='" + Utils.valid(where_namapelanggan) + "' ";
                label += where_namapelanggan;
            }
            if (!where_alamat.isEmpty()) {
                sWhereFilter += " AND tbt.Alamat='" + Utils.valid(where_alamat) + "' ";
                label += (where_namapelanggan.isEmpty()?"":", ") + where_alamat;
            }
            if (!where_telepon.isEmpty()) {
                sWhereFilter += " AND tbt.Telepon='" + Utils.valid(where_telepon) + "' ";
                label += (where_namapelanggan.isEmpty() && where_alamat.isEmpty()?"":", ") + where_telepon;
            }
        }
        else {
            label = "";
        }
        if (where_filterpemasok) {
            if (!where_namapemasok.isEmpty()) {
                sWhereFilter += " AND tbbarang.Pemasok='" + Utils.valid(where_namapemasok) + "' ";
                // A non-empty supplier name overwrites any customer caption, so when several
                // filters are active only the last one assigned is shown.
                label = getResources().getString(R.string.label_pemasok)+" "+where_namapemasok;
            }
        }
        if (where_filterusername) {
            if (!where_username.isEmpty()) {
                sWhereFilter += " AND tbt.Username='" + Utils.valid(where_username) + "' ";
                // The username caption likewise replaces what was there before, while its clause
                // is still added alongside the earlier ones.
                label = getResources().getString(R.string.hint_username)+" "+where_username;
            }
        }
        // Types 1, 2 and 3 become the codes BRG, JAS and NON on tbbarang.Tipe. The tbbarang alias
        // exists only in the queries that LEFT JOIN it, which is why BacaTotal routes type filters
        // to its joined query.
        if (where_tipeitem>0) {
            String tipe = "";
            String labelTipe = "";
            switch(where_tipeitem) {
                case 1:
                    labelTipe = getResources().getString(R.string.label_barang);
                    tipe = "BRG";
                    break;
                case 2:
                    labelTipe = getResources().getString(R.string.label_jasa);
                    tipe = "JAS";
                    break;
                case 3:
                    labelTipe = getResources().getString(R.string.label_non);
                    tipe = "NON";
                    break;
            }
            sWhereFilter += " AND tbbarang.Tipe='"+tipe+"' ";
            // trim drops the leading space when no earlier caption was set, so a type-only filter
            // starts directly with the list title.
            label = (label+" "+getResources().getString(R.string.title_daftarbarang) + " " + labelTipe).trim();
        }
        // With no active filter the caption row is removed from the layout. printText checks the
        // filter flags again before printing this caption.
        if (label.isEmpty()) {
            lblFilter.setVisibility(View.GONE);
        }
        else {
            lblFilter.setText(label);
            lblFilter.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Loads one page of grouped rows into arrList. halaman 0 (or less) starts fresh and clears
     * both the list and the running totals, while a positive halaman appends the next page. A full
     * page ends with a placeholder row so that scrolling onto it loads more. A short or empty page
     * sets halaman to -1. BacaTotal runs only when halaman ends at 0 or -1.
     */
    private void BacaData() {

        try {
            // Saves the scroll position. getChildAt(0) is null while the list is empty, and the
            // exception that follows is swallowed, so the previous values are kept.
            firstVisiblePosition = lstItem.getFirstVisiblePosition();
            topEdge = lstItem.getChildAt(0).getTop();
        }
        catch(Exception ignored) {}

        // These are zeroed on a fresh load and filled again only by BacaTotal.
        if (halaman<=0) {
            totalqty = 0;
            totalitem = 0;
            totaljumlahharga = 0;
            totaljumlahdisc = 0;
        }
        String db="";

        // Choosing the "all" entry means no branch condition. Otherwise the selected code is
        // quoted through Utils.valid below.
        String nmCabang = cmbKodeCabang.getSelectedItem().toString();
        if (nmCabang.equals(getResources().getString(R.string.semua))) {
            nmCabang = "";
        }

        // On later pages, the placeholder row added after the previous full page is removed before
        // the new rows are appended, so it never stays between real rows.
        if (halaman<=0) {
            arrList.clear();
        }
        else {
            if (arrList.size()>=GlobalVars.JumlahItemPerLoading) {
                arrList.remove(arrList.size() - 1);
            }
        }

        // The database is opened for this call and closed at its end, as in the other query
        // methods.
        DBHelper dbcreate = new DBHelper(this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
        SQLiteDatabase sqldb = dbcreate.getWritableDatabase();

        String sWhereTanggal= " AND tbt.Tanggal>='"+sTglDari+"' ";
        sWhereTanggal+= " AND tbt.Tanggal<='"+sTglSampai+"' ";
        String sWhereKodeCabang = "";
        if (!nmCabang.isEmpty()) {
            sWhereKodeCabang = " AND tbt.KodeCabang='"+Utils.valid(nmCabang)+"' ";
        }

        // With prices shown, groups are also split by HargaSatuan and Diskon, so one item sold at
        // two prices gives two rows. Hiding prices merges them into one row per item and unit.
        String groupbyhargadisc = ( bSembunyiHarga ? "" : ", tbitem.HargaSatuan, tbitem.Diskon" );

        // SQLite LIMIT offset,count. With 20 rows per load and halaman 2, this gives LIMIT 40,20,
        // meaning rows 41 to 60.
        String limit = " LIMIT "+(halaman*GlobalVars.JumlahItemPerLoading)+","+GlobalVars.JumlahItemPerLoading+" ";
        // urutSatuan is 0 when the sold unit equals SatuanK, so within each item those rows sort
        // first. Columns taken through tbitem.* are not aggregated, so in SQLite each takes its
        // value from one row of the group, which is where HargaSatuan, Diskon, QtyK and SatuanK
        // come from.
        db = "SELECT CASE WHEN tbitem.Satuan=tbitem.SatuanK THEN 0 ELSE 1 END urutSatuan, "
                +" IFNULL(SUM(tbitem.Qty),0) sumQty, IFNULL(SUM(tbitem.JumlahHarga),0) sumJumlahHargaNET, "
                +" tbitem.* "
                +" FROM tbjualitem tbitem "
                +" LEFT JOIN tbbarang ON tbitem.NamaBarang=tbbarang.NamaBarang AND tbitem.SatuanK=tbbarang.Satuan, "
                +" tbjual tbt "
                +" WHERE tbitem._no=tbt._no "
                +sWhereTanggal+" "
                +sWhereKodeCabang+" "
                +sWhereFilter+" "
                +" GROUP BY tbitem.NamaBarang, tbitem.Satuan "+groupbyhargadisc+" "
                +" ORDER BY tbitem.NamaBarang ASC, urutSatuan ASC "
                +limit;
        Cursor c = sqldb.rawQuery(db, null);
        // Rows counted for this page only
        num = 0;
        // Every map gets the same set of keys, FIELD_DISKON and FIELD_DISKONRP included, because
        // the adapter calls trim() on the values of those two keys.
        if (c != null && c.moveToFirst()) {
            do {
                String namabarang = c.getString(c.getColumnIndexOrThrow(FIELD_NAMABARANG));
                double qty = c.getDouble(c.getColumnIndexOrThrow(FIELD_SUMQTY));
                String satuan = c.getString(c.getColumnIndexOrThrow(FIELD_SATUAN));
                double hargasatuan = c.getDouble(c.getColumnIndexOrThrow(FIELD_HARGASATUAN));
                String diskon = c.getString(c.getColumnIndexOrThrow(FIELD_DISKON));
                String sJumlahQty = Utils.formatQty(qty);
                double jumlahharga = c.getDouble(c.getColumnIndexOrThrow(FIELD_SUMJUMLAHHARGANET));
                double qtyK = c.getDouble(c.getColumnIndexOrThrow(FIELD_QTYK));
                String satuanK = c.getString(c.getColumnIndexOrThrow(FIELD_SATUANK));

                HashMap<String, String> map = new HashMap<String, String>();
                map.put(FIELD_NAMABARANG, namabarang);
                map.put(FIELD_SUMQTY,  sJumlahQty);
                map.put(FIELD_SATUAN, satuan);
                map.put(FIELD_LABELAT, GlobalVars.SETTINGLAIN_LABELAT);
                map.put(FIELD_HARGASATUAN, Utils.formatCurHargaSatuan(hargasatuan));
                map.put(FIELD_DISKON, diskon);
                // This key gets the same formatted unit price as FIELD_HARGASATUAN and is shown in
                // the full layout under lblLabelHargaSatuanDiskon.
                map.put(FIELD_HARGASATUANDISKON, Utils.formatCurHargaSatuan(hargasatuan));
                double dRpDiskon = 0.0;
                // A non-empty Diskon string prefixes Labeldisc and works out a total discount of
                // qty times the per-unit amount from Utils.hitungDiskon. For qty 3 and a per-unit
                // discount of 500, dRpDiskon is 1500.
                if (!diskon.trim().isEmpty()) {
                    map.put(FIELD_DISKON, Labeldisc + " " + diskon);
                    dRpDiskon = qty * Utils.hitungDiskon(hargasatuan, diskon);
                    map.put(FIELD_DISKONRP, "(" + Utils.formatCur(dRpDiskon) + ")");
                }
                else {
                    map.put(FIELD_DISKON, "");
                    map.put(FIELD_DISKONRP, "");
                }
                // The discount is added back onto the summed JumlahHarga, so the row shows the
                // amount before discount. A net sum of 13500 with a discount of 1500 is displayed
                // as 15000.
                jumlahharga+=dRpDiskon;
                map.put(FIELD_SUMJUMLAHHARGANET,  Utils.formatCurHargaSatuan(jumlahharga));
                map.put(FIELD_QTYK,  Utils.formatQty(qtyK));
                map.put(FIELD_SATUANK, satuanK);
                arrList.add(map);
                num++;
            }
            while (c.moveToNext());

            // A full page means more rows may follow, so a blank row is appended as a scroll
            // target and num is reset. A short page after the first one marks the end by setting
            // halaman to -1.
            if (num >= GlobalVars.JumlahItemPerLoading) {
                HashMap<String, String> map = new HashMap<String, String>();
                map.put(FIELD_NAMABARANG, "");
                map.put(FIELD_SUMQTY,  "");
                map.put(FIELD_SATUAN, "");
                map.put(FIELD_LABELAT, "");
                map.put(FIELD_HARGASATUAN, "");
                map.put(FIELD_DISKON, "");
                map.put(FIELD_HARGASATUANDISKON, "");
                map.put(FIELD_DISKON, "");
                map.put(FIELD_DISKONRP, "");
                map.put(FIELD_SUMJUMLAHHARGANET,  "");
                map.put(FIELD_QTYK,  "");
                map.put(FIELD_SATUANK, "");
                arrList.add(map);
                num = 0;
            }
            else if (halaman>0){
                halaman = -1;
            }
        }
        else {
            // No rows at all, on any page, ends paging.
            halaman = -1;
        }
        c.close();
        dbcreate.close();

        // A fresh load builds a new adapter, because the row layout and bound fields depend on
        // bSembunyiHarga. Appended pages only notify the existing adapter, since it shares
        // arrList.
        if (halaman<=0) {
            setListView();
        }
        else {
            if (arrList.size()>0) {
                adapter.notifyDataSetChanged();
            }
        }
        isLoading = false;

        try {
            // Restores the position saved at the start, so the newly appended rows appear below
            // what the user was looking at.
            lstItem.setSelectionFromTop(firstVisiblePosition, topEdge);
        }
        catch(Exception ignored) {}

        Log.e("LapRekapanItemTerjual","halaman: "+halaman);
        // Totals are computed from whole-range queries, so they are refreshed on a fresh load (0)
        // and once the end is reached (-1), and skipped for the pages in between.
        if (halaman==-1 || halaman==0) {
            BacaTotal();
        }
    }

    /**
     * Chooses the row layout for the current price mode. The field array and the view-id array are
     * parallel, so entry i of one is bound to entry i of the other, and both must stay the same
     * length and order.
     */
    private void setListView() {
        if (bSembunyiHarga) {
            // The hidden-price layout binds only the name, quantity and unit columns, so discounts
            // and amounts are never placed in it.
            adapter = new LapRekapanItemTerjualAdapter(LapRekapanItemTerjual.this, arrList, R.layout.listview_laporan_rekapanitemterjual_sembunyiharga,
                    new String[]{FIELD_NAMABARANG, FIELD_SUMQTY, FIELD_SATUAN, FIELD_QTYK, FIELD_SATUANK},
                    new int[]{R.id.lblNamaBarang, R.id.lblQty, R.id.lblSatuan, R.id.lblQtyK, R.id.lblSatuanK});
        }
        else {
            adapter = new LapRekapanItemTerjualAdapter(LapRekapanItemTerjual.this, arrList, R.layout.listview_laporan_rekapanitemterjual,
                    new String[]{FIELD_NAMABARANG, FIELD_SUMQTY, FIELD_SATUAN, FIELD_LABELAT, FIELD_HARGASATUAN, FIELD_DISKON, FIELD_DISKONRP, FIELD_HARGASATUANDISKON, FIELD_SUMJUMLAHHARGANET, FIELD_QTYK, FIELD_SATUANK},
                    new int[]{R.id.lblNamaBarang, R.id.lblQty, R.id.lblSatuan, R.id.lblAt, R.id.lblHargaSatuan, R.id.lblDiskon, R.id.lblDiskonRp, R.id.lblLabelHargaSatuanDiskon, R.id.lblJumlahHargaNet, R.id.lblQtyK, R.id.lblSatuanK});
        }
        lstItem.setAdapter(adapter);

    }

    /**
     * Refills the branch spinner with an "all" entry followed by the distinct branch codes that
     * have sales in the date range. It then restores a selection: the settings branch on the first
     * call, the current selection afterwards. When no entry matches, setSelection is not called.
     */
    private void PopulateKodeCabang() {

        String prevKodeCabang = "";
        // prevSelectedKodeCabang is still -1 only before the first call finishes.
        if (prevSelectedKodeCabang == -1) {
            prevKodeCabang = GlobalVars.SETTING_KODECABANG;
        }
        else {
            try {
                prevKodeCabang = cmbKodeCabang.getSelectedItem().toString();
            } catch (Exception ignored) {
            }
        }
        Log.e("LABA_JUAL","POPULATE prevKodeCabang: "+prevKodeCabang);

        /*ISI CABANG*/
        List<String> listCabang = new ArrayList<String>();
        listCabang.add(getResources().getString(R.string.semua));

        String db="";
        DBHelper dbcreate = new DBHelper(this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
        SQLiteDatabase sqldb = dbcreate.getWritableDatabase();

        String sWhereTanggal= " AND Tanggal>='"+sTglDari+"' ";
        sWhereTanggal+= "  AND Tanggal<='"+sTglSampai+"' ";

        // WHERE 1=1 lets the date conditions, which each begin with AND, be appended without a
        // special case.
        db="SELECT DISTINCT KodeCabang FROM tbjual WHERE 1=1 "+sWhereTanggal+" ORDER BY KodeCabang";
        Cursor c = sqldb.rawQuery(db, null);
        if (c != null && c.moveToFirst()) {
            do {
                String isi = c.getString(c.getColumnIndexOrThrow("KodeCabang"));
                listCabang.add(isi);
            } while (c.moveToNext());
        }

        // The settings branch is added when the range holds no sales for it, so it can still be
        // preselected on the first call.
        if (!listCabang.contains(GlobalVars.SETTING_KODECABANG) && !GlobalVars.SETTING_KODECABANG.isEmpty()) {
            listCabang.add(GlobalVars.SETTING_KODECABANG); //Jaga-jaga saja jika ada kodecabang yang tak terduga
        }
        c.close();
        ArrayAdapter<String> dataAdapterCabang = new ArrayAdapter<String>(
                this, android.R.layout.simple_spinner_dropdown_item, listCabang);
        cmbKodeCabang.setAdapter(dataAdapterCabang);
        // Matches by text, and the first equal entry wins.
        for (int i=0; i<listCabang.size(); i++) {
            if (prevKodeCabang.equals(listCabang.get(i))) {
                cmbKodeCabang.setSelection(i);
                break;
            }
        }
        // Recording the position moves every later call onto the branch of keeping the current
        // selection.
        prevSelectedKodeCabang = cmbKodeCabang.getSelectedItemPosition();
        // The spinner is hidden when there is no branch data, or when MainActivity.getPemilikUsaha
        // is not "1". A hidden spinner still holds a selection, and BacaData, BacaTotal and
        // printText still filter on it.
        if (!Utils.cekAdaDataKodeCabang(this)) {
            cmbKodeCabang.setVisibility(View.GONE);
        }
        if (!MainActivity.getPemilikUsaha.equals("1")) {
            cmbKodeCabang.setVisibility(View.GONE);
        }
    }

    /**
     * Handles the results of the device picker (1), the Bluetooth enable request (2) and the
     * filter screen.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 1:
                if (resultCode == Activity.RESULT_OK) {
                    // Connecting leads to onDeviceConnected, which stores this address when none
                    // is saved and prints, so choosing a device carries on with the pending print.
                    macAddressPrinterDipilih = data.getExtras().getString("device_address");
                    BluetoothDevice device = mService.getDevByMac(macAddressPrinterDipilih);
                    mService.connect(device);
                }
                break;
            case 2:
                // This result is only logged. After Bluetooth has been switched on, nothing prints
                // until the user chooses print again.
                if (resultCode == Activity.RESULT_OK) {
                    // Bluetooth is now Enabled
                    Log.e("e-Nota","onActivityResult: bluetooth aktif");
                } else {
                    Log.e("e-Nota","onActivityResult: bluetooth harus aktif untuk menggunakan fitur ini");
                }
                break;
            case FILTERTAMBAHAN:
                // Copies the returned filter values back into the static fields, then rebuilds
                // sWhereFilter before reloading from the first page, because BacaData reads the
                // rebuilt string.
                if (resultCode==RESULT_OK) {
                    where_filterpelanggan = data.getBooleanExtra("where_filterpelanggan",false);
                    where_namapelanggan = data.getStringExtra("where_namapelanggan");
                    where_alamat = data.getStringExtra("where_alamat");
                    where_telepon = data.getStringExtra("where_telepon");
                    where_filterpemasok = data.getBooleanExtra("where_filterpemasok",false);
                    where_namapemasok = data.getStringExtra("where_namapemasok");
                    where_filterusername = data.getBooleanExtra("where_filterusername",false);
                    where_username = data.getStringExtra("where_username");
                    where_tipeitem = data.getIntExtra("where_tipeitem",0);
                    halaman = 0; susunWhere(); BacaData();
                }
                break;
        }
    }

    /**
     * Returns true only when all four Bluetooth and location permissions are held, and in that
     * case creates the BluetoothService once, on first use. When they are missing, it requests
     * them with request code 0 and calls Utils.enableRuntimePermissionToBluetooth.
     */
    @AfterPermissionGranted(0)
    private boolean setupBluetooth() {
        //Runtime permission bluetooth
        boolean hasPermission = false;
        String perm = Manifest.permission.BLUETOOTH;
        String perm3 = Manifest.permission.BLUETOOTH_ADMIN;
        String perm4 = Manifest.permission.ACCESS_FINE_LOCATION;
        String perm5 = Manifest.permission.ACCESS_COARSE_LOCATION;
        String[] permArray = new String[]{perm,perm3,perm4,perm5};
        if (EasyPermissions.hasPermissions(this, permArray)) {
            hasPermission = true;
        }
        else {
            EasyPermissions.requestPermissions(this, "You need bluetooth permission", 0, permArray);
        }

        if (hasPermission) {
            // Reusing one service keeps a single connection, whose callbacks arrive through
            // BluetoothHandler into this activity.
            if (mService == null) {
                mService = new BluetoothService(this, new BluetoothHandler(this));
            }
        }
        else {
            Utils.enableRuntimePermissionToBluetooth(this);
        }

        return hasPermission;
    }
    /**
     * Asks the system to switch Bluetooth on. The outcome returns to onActivityResult with code 2.
     * This runs only when a service already exists and reports Bluetooth as off.
     */
    private void requestBluetooth() {
        BluetoothService bts = mService;
        if (bts != null && !bts.isBTopen()) {
            // Bluetooth is not enable
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableIntent, 2);
        }
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {

    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {

    }

    /**
     * Finds the entry of arrPermission whose request code matches. If more entries follow, it asks
     * for the next one. If it was the last, it ensures a service exists and prints, so the
     * remaining permissions are asked one at a time.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        ListIterator itr = arrPermission.listIterator();
        for ( ; itr.hasNext() ; ) {
            Permission perm = (Permission)itr.next();
            if (requestCode==perm.requestCode) {
                //langsung dipanggil setelah ada suatu perm yang diterima
                if (itr.hasNext() ) {
                    perm = (Permission)itr.next();
                    Utils.enableRuntimePermission(this, perm);
                }
                else {
                    if (mService == null) {
                        mService = new BluetoothService(this, new BluetoothHandler(this));
                    }
                    printText();
                }
                break;
            }
        }

    }
    /**
     * Hides the status line and saves the address on the first successful connection, so later
     * prints reconnect without the picker. It marks the printer ready and clears the retry count
     * before printing.
     */
    @Override
    public void onDeviceConnected() {
        lblStatus.setText("");
        lblStatus.setVisibility(View.GONE);

        // Only an empty stored address is replaced, so a connection started from the saved setting
        // does not overwrite it.
        if (macAddressPrinterTersimpan.isEmpty()) {
            macAddressPrinterTersimpan = macAddressPrinterDipilih;
            Utils.SimpanSetting(this, "PrinterBluetooth", macAddressPrinterTersimpan);
        }

        isPrinterReady = true;
        cobalagi = 0;
        printText();
    }
    /**
     * Shows progress while the service is connecting.
     */
    @Override
    public void onDeviceConnecting() {
        lblStatus.setText("Sedang menghubungkan...");
        lblStatus.setVisibility(View.VISIBLE);
    }

    /**
     * Marking the printer not ready makes the next printText call reconnect instead of writing to
     * the lost link.
     */
    @Override
    public void onDeviceConnectionLost() {
        isPrinterReady = false;

        lblStatus.setText("Koneksi perangkat terputus");
        lblStatus.setVisibility(View.VISIBLE);
    }

    /**
     * With a saved address, the connection is retried by calling printText again, which sees
     * isPrinterReady false and connects. With cobalagi at 0, 1 and 2 it retries; at 3 it clears
     * the address in memory and opens the device picker. Without a saved address it only shows the
     * failure.
     */
    @Override
    public void onDeviceUnableToConnect() {
        isPrinterReady = false;

        if (!macAddressPrinterTersimpan.isEmpty()) {
            if (cobalagi<3) {
                lblStatus.setText("Sedang menghubungkan...");
                lblStatus.setVisibility(View.VISIBLE);
                cobalagi++;
                if (setupBluetooth()) {
                    printText();
                }
            }
            else {
                // After the third failure a new device can be chosen, and that choice reaches
                // onActivityResult under request code 1.
                lblStatus.setText("Tidak dapat terhubung ke perangkat");
                lblStatus.setVisibility(View.VISIBLE);

                macAddressPrinterTersimpan = "";
                Intent i = new Intent(this, DeviceActivity.class);
                startActivityForResult(i, 1);
            }
        }
        else {
            lblStatus.setText("Tidak dapat terhubung ke perangkat");
            lblStatus.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Stops the Bluetooth service, if one was created, when the activity is destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mService != null) {
            mService.stop();
        }
        mService = null;
    }
    /**
     * Prints the recap when the printer is ready. It prints a shop header, the title, dates,
     * branch and filter, one block per grouped row, the item and quantity summary, the money
     * totals and a footer. The body is collected into one string and sent in a single sendMessage
     * call. It needs mService to exist; callers obtain it from setupBluetooth or
     * onRequestPermissionsResult first.
     */
    public void printText() {
        GlobalVars.TIPE_PRINTER = Utils.bacaIntPreferences(this, GlobalVars.PREF_TIPEPRINTER);
        String newline = "\n";
        // ZPL printers get CRLF line endings, and every other printer type gets LF.
        if(GlobalVars.TIPE_PRINTER==GlobalVars.PRINTER_ZPL){
            newline = "\r\n";
        }

        String feed = "";
        // feed is a line ending only when the send-LF-per-row preference is on. Otherwise item and
        // total lines follow each other with no separator, and each is built to the width of sep.
        if (Utils.bacaPreferences(this, GlobalVars.PREF_SENDLFPERROW)) {
            feed = newline;
        }
        boolean bCutter = Utils.bacaPreferences(this, GlobalVars.PREF_AUTOCUTTER);
        // Column widths come from preferences, and a stored 0 means unset, so the GlobalVars
        // default is used instead.
        int bLebarQty = Utils.bacaIntPreferences(this,GlobalVars.PREF_TAG_CETAKREKAP_LEBARQTY);
        int bLebarSatuan = Utils.bacaIntPreferences(this,GlobalVars.PREF_TAG_CETAKREKAP_LEBARSATUAN);
        int bLebarJumlah = Utils.bacaIntPreferences(this,GlobalVars.PREF_TAG_CETAKREKAP_LEBARJUMLAHHARGA);
        if (bLebarQty==0) { bLebarQty = GlobalVars.PREF_CETAKREKAP_LEBARQTY; }
        if (bLebarSatuan==0) { bLebarSatuan = GlobalVars.PREF_CETAKREKAP_LEBARSATUAN; }
        if (bLebarJumlah==0) { bLebarJumlah = GlobalVars.PREF_CETAKREKAP_LEBARJUMLAHHARGA; }
        // Width of the right-hand amount on discount lines, one less than the total column.
        int posKoma = bLebarJumlah-1;
        if (mService.isAvailable()) {
            if (isPrinterReady) {
                // Builds the same branch condition as BacaData, so the printout covers the rows
                // shown on screen.
                String nmCabang = cmbKodeCabang.getSelectedItem().toString();
                if (nmCabang.equals(getResources().getString(R.string.semua))) {
                    nmCabang = "";
                }

                String sWhereKodeCabang = "";
                if (!nmCabang.isEmpty()) {
                    sWhereKodeCabang = " AND tbt.KodeCabang='"+Utils.valid(nmCabang)+"' ";
                }

                //Set the print format
                mService.write(PrinterCommands.ESC_ALIGN_CENTER);
                byte[] cc = new byte[]{0x1B, 0x21, 0x00};  // 0- normal size text
                byte[] bb = new byte[]{0x1B, 0x21, 0x10};

                DBHelper dbcreate = new DBHelper(this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
                SQLiteDatabase sqldb = dbcreate.getWritableDatabase();

                String getNamaToko = "", getAlamatToko = "", getTelpToko = "",getCatatanKaki = "";
                // The shop name, address and phone come from the first tbsetting row, with stored
                // newlines converted to the printer's line ending.
                String db = "SELECT * FROM tbsetting";
                Cursor c = sqldb.rawQuery(db, null);
                if (c != null && c.moveToFirst()) {
                    getNamaToko = c.getString(c.getColumnIndexOrThrow("NamaToko")).replace("\n", newline);
                    getAlamatToko = c.getString(c.getColumnIndexOrThrow("Alamat")).replace("\n", newline);
                    getTelpToko = c.getString(c.getColumnIndexOrThrow("Telepon"));
                    // The footer starts from this placeholder token, which Utils.formatCatatanKaki
                    // expands before newlines are converted.
                    String catatanKaki = "[printed_datetime]";
                    getCatatanKaki = Utils.formatCatatanKaki(catatanKaki,"","").replace("\n", newline);

                }
                c.close();
                // For ZPL printers the header and footer are centred by padding to the line width
                // with Utils.rataTengah.
                if(GlobalVars.TIPE_PRINTER==GlobalVars.PRINTER_ZPL){
                    getNamaToko = Utils.rataTengah(getNamaToko,sep.length());
                    getAlamatToko = Utils.rataTengah(getAlamatToko,sep.length());
                    getTelpToko = Utils.rataTengah(getTelpToko,sep.length());
                    getCatatanKaki = Utils.rataTengah(getCatatanKaki,sep.length());

                }

                // bb is written before the shop name and cc after it, so only the name is printed
                // with the bb setting.
                mService.write(bb);
                String pesan = getNamaToko;
                // A trailing line ending is taken off the name before sending, and replaced by a
                // FEED_LINE once normal text is restored.
                if (!getNamaToko.isEmpty() && getNamaToko.substring(getNamaToko.length() - 1).equals(newline)) {
                    pesan = getNamaToko.substring(0, getNamaToko.length() - 1);
                }
                mService.sendMessage(Utils.encodeNonAscii(pesan), "");
                mService.write(cc);
                if (!getNamaToko.isEmpty() && getNamaToko.substring(getNamaToko.length() - 1).equals(newline)) {
                    mService.write(PrinterCommands.FEED_LINE);
                }

                String p = "";
                // Address and phone are joined with a line ending only when both are present.
                // Either way a FEED_LINE follows this block.
                if (!getAlamatToko.isEmpty()) {
                    p = getAlamatToko;
                }
                if (!getAlamatToko.isEmpty() && !getTelpToko.isEmpty()) {
                    p+= newline;
                }
                if (!getTelpToko.isEmpty()) {
                    p += getTelpToko;
                }
                if (!p.isEmpty()) {
                    mService.sendMessage(Utils.encodeNonAscii(p), ""); //Print the text on the paper
                    mService.write(PrinterCommands.FEED_LINE);
                } else {
                    mService.write(PrinterCommands.FEED_LINE);
                }
                // The body starts here: separator, title, date range and, when set, the branch and
                // the filter caption, each on its own line.
                p = "";
                p += sep;
                p += getResources().getString(R.string.title_laprekapanitemterjual) + newline;
                p += txtDari.getText().toString() + " " + getResources().getString(R.string.label_sampai) + " " + txtSampai.getText().toString() + newline;
                if (!nmCabang.isEmpty()) {
                    p += "Cabang " + nmCabang + newline;
                }
                // lblFilter holds the caption built by susunWhere. It is printed only when a
                // filter flag is set, so a stale caption is not printed.
                if (where_filterusername || where_filterpemasok || where_filterpelanggan || where_tipeitem>0) {
                    p += lblFilter.getText().toString() + newline;
                }
                p += sep;
                mService.write(PrinterCommands.ESC_ALIGN_LEFT);

                String noitem = "";
                String namabarang = "";

                mService.write(PrinterCommands.ESC_ALIGN_LEFT);
                // A local counter for row numbering that starts at 1 and leaves the field of the
                // same name untouched.
                int brs = 0;
                List<String> listSatuan = new ArrayList<String>();

                // Uses the same grouping rule as BacaData, so printed rows match the rows on
                // screen.
                String groupbyhargadisc = ( bSembunyiHarga ? "" : ", tbitem.HargaSatuan, tbitem.Diskon " );

                // The same grouped query as BacaData but with no LIMIT, so every row in the range
                // is printed whatever the number of pages loaded on screen.
                String db2 = "SELECT CASE WHEN tbitem.Satuan=tbitem.SatuanK THEN 0 ELSE 1 END urutSatuan, "
                        +" IFNULL(SUM(tbitem.Qty),0) sumQty, IFNULL(SUM(tbitem.JumlahHarga),0) sumJumlahHargaNET, "
                        +" tbitem.* "
                        +" FROM tbjual tbt, tbjualitem tbitem "
                        +" LEFT JOIN tbbarang ON tbitem.NamaBarang=tbbarang.NamaBarang AND tbitem.SatuanK=tbbarang.Satuan "
                        +" WHERE tbt._no=tbitem._no "
                        +" AND tbt.Tanggal>='"+sTglDari+"' "
                        +" AND tbt.Tanggal<='"+sTglSampai+"' "
                        +sWhereKodeCabang+" "
                        +sWhereFilter+" "
                        +" GROUP BY tbitem.NamaBarang, tbitem.Satuan "+groupbyhargadisc+" "
                        +" ORDER BY tbitem.NamaBarang ASC, urutSatuan ASC";

                c = sqldb.rawQuery(db2, null);
                if (c != null && c.moveToFirst()) {
                    do {
                        namabarang = c.getString(c.getColumnIndexOrThrow(FIELD_NAMABARANG));
                        String satuan = c.getString(c.getColumnIndexOrThrow("Satuan"));
                        double qty = c.getDouble(c.getColumnIndexOrThrow("sumQty"));
                        double hargaSatuan = c.getDouble(c.getColumnIndexOrThrow("HargaSatuan"));
                        String diskon = c.getString(c.getColumnIndexOrThrow("Diskon"));
                        double jumlahNet = c.getDouble(c.getColumnIndexOrThrow("sumJumlahHargaNET"));
                        // The discount for the whole group: qty times the per-unit amount from
                        // Utils.hitungDiskon, as on screen.
                        double rpDiskon = qty * Utils.hitungDiskon(hargaSatuan, diskon);

                        // totalHargaSatuan keeps adding across calls, and listSatuan collects each
                        // distinct unit once.
                        totalHargaSatuan+=hargaSatuan;
                        if (!listSatuan.contains(satuan)) {
                            listSatuan.add(satuan);
                        }

                        brs++;

                        if (sep.length() >= 0) {
                            // The item name line is numbered as "1) name" when the receipt setting
                            // for item numbers is on.
                            if (GlobalVars.SETTINGLAIN_STRUKTAMPILNOITEM) {
                                p += brs + ") " + namabarang + newline;
                            }
                            else {
                                p += namabarang+newline;
                            }
                            noitem = Utils.repeat(" ", (brs+")").length()) + " * ";
                        } else {
                            p += namabarang+newline;
                        }

                        // With prices hidden, each row prints qty right-aligned in bLebarQty, a
                        // space, and the unit left-aligned in bLebarSatuan. If Utils.formatQty
                        // gives "12", widths 5 and 6 give "   12" followed by the unit padded to
                        // 6.
                        if (bSembunyiHarga) {
                            String sQJ = "";
                            sQJ += Utils.rataKanan(Utils.formatQty(qty), bLebarQty) +" "+ Utils.rataKiri(satuan, bLebarSatuan);
                            p += sQJ + newline;
                        }
                        else {
                            String sharga = Utils.formatCurHargaSatuan(hargaSatuan);
                            String stotalrp = Utils.formatCur(jumlahNet + rpDiskon);

                            String sAt = " "+GlobalVars.SETTINGLAIN_LABELAT+" ";
                            // A zero price with the hide-zero-price setting blanks the at-label,
                            // the price and the amount. sAt becomes three spaces so the columns
                            // after it keep their place.
                            if(hargaSatuan==0) { //Harga belum diisi
                                if (GlobalVars.SETTINGLAIN_HARGANOLTIDAKTAMPIL) {
                                    sAt = "   ";
                                    sharga = " ";
                                    stotalrp = " ";
                                }
                            }

                            /*Menampilkan baris yang memuat qty x satuan @ hargasatuan => jumlah nett*/
                            int posSetelahKolom = bLebarQty+1+bLebarSatuan;
                            // The price column takes whatever width is left. Qty, space, unit, a
                            // three-character sAt, the price column and the amount column add up
                            // to the width of sep. With sep 32, widths 5, 6 and 10 give
                            // posSetelahKolom 12, posTitikKoma 25, a price column of 7, and 5 + 1
                            // + 6 + 3 + 7 + 10 = 32.
                            int posTitikKoma = posSetelahKolom + 3 + bLebarJumlah;
                            String sQJ = "";
                            sQJ += Utils.rataKanan(Utils.formatQty(qty), bLebarQty) +" "+ Utils.rataKiri(satuan, bLebarSatuan);
                            // The price is padded to sep length minus posTitikKoma, which fills
                            // the line only when sAt is three characters, as with a one-character
                            // at-label.
                            sQJ += sAt + Utils.rataKiri(sharga, sep.length() - posTitikKoma);
                            sQJ += Utils.rataKanan(stotalrp, bLebarJumlah);
                            p += sQJ + feed;

                            /*Menampilkan baris yang memuat disc => (Disc rp)*/
                            if (!diskon.isEmpty()) {
                                // The discount line puts Labeldisc so that it ends two columns
                                // after the unit column. With posSetelahKolom 12 + 2 = 14 and a
                                // four-character label, posDisc is 10. The label and value then
                                // fill 32 - (10 + 9) = 13 columns, and the bracketed amount fills
                                // the last 9 for sep 32 and bLebarJumlah 10.
                                posSetelahKolom += 2;
                                int posDisc = posSetelahKolom - Labeldisc.length();
                                String sDis = "";
                                sDis += Utils.rataKiri(" ", posDisc);
                                sDis += Utils.rataKiri(Labeldisc + " " + diskon, sep.length() - (posDisc+posKoma));
                                sDis += Utils.rataKanan("(" + Utils.formatCur(rpDiskon) + ")", posKoma);
                                p += sDis + feed;
                            }
                        }
                    } while (c.moveToNext());
                }
                c.close();
                // The summary line uses totalitem and totalqty from the last BacaTotal run, not
                // the rows just printed.
                p += sep;
                //Total
                String summary = getResources().getString(R.string.laporan_rekapanitemterjual_totalitem)+" "+totalitem+" "+getResources().getString(R.string.laporan_rekapanitemterjual_totalqty)+" "+ Utils.formatQty(totalqty);
                p += summary+newline;
                p += sep;
                p += feed;

                // The money totals block is printed only in show-prices mode, matching the screen.
                if (!bSembunyiHarga) {
                    // Indent used before the subtotal and total lines: 5 on a 32-character line,
                    // otherwise 4 + (width - 32) when that is at most 6, else 6. A width of 34
                    // gives 6, 40 gives 6, and 30 gives 2.
                    int iPanjangBarisSubTotal=6;
                    if (sep.length()==32) { iPanjangBarisSubTotal=5; }
                    else {
                        int iSpasiSebelum=4+ (sep.length()) - 32;
                        if (iSpasiSebelum<=6) { iPanjangBarisSubTotal = iSpasiSebelum; }
                    }
                    // iTambahDigit is 2 when posKoma is 13 or more, 1 when it is exactly 12, and 0
                    // below that.
                    int iTambahDigit=0;
                    if (posKoma>12) { iTambahDigit=2; }
                    else if (posKoma>11) { iTambahDigit=1; }
                    // lebarkolom2 + ndigit + 1 + bLebarJumlah comes to the width of sep, because
                    // iTambahDigit and bLebarJumlah cancel out. With sep 32 and bLebarJumlah 13,
                    // posKoma is 12 and iTambahDigit 1, so lebarkolom2 is 6, ndigit 12, and 6 + 12
                    // + 1 + 13 = 32.
                    int lebarkolom2=7-iTambahDigit+((sep.length()) - 32);
                    int ndigit=iTambahDigit+12-(bLebarJumlah-12);

                    String sTandaPemisah=":";
                    // A label equal to "---" or a single space switches its line off, and the same
                    // test guards the total, pay, remainder and change lines below.
                    if (!LabelTotalJumlahDisc.equals("---") && !LabelTotalJumlahDisc.equals(" ")
                            && !LabelTotalJumlahHarga.equals("---") && !LabelTotalJumlahHarga.equals(" ")) {
                        // The gross and discount totals are printed only when there was some line
                        // discount, which matches when BacaTotal shows them on screen.
                        bCetakTotalJumlahDisc = totaljumlahdisc > 0;
                    }
                    else {
                        bCetakTotalJumlahDisc = false;
                    }
                    Log.e("PRINT TEXT",""+bCetakTotalJumlahDisc);
                    if (bCetakTotalJumlahDisc) {
                        String sTotal = "";
                        sTotal += Utils.rataKiri(" ", lebarkolom2);
                        sTotal += Utils.rataKiri(LabelTotalJumlahHarga, ndigit) + sTandaPemisah + Utils.rataKanan(Utils.formatCur(totaljumlahharga), bLebarJumlah);
                        p += sTotal + feed;

                        sTotal = "";
                        sTotal += Utils.rataKiri(" ", lebarkolom2);
                        sTotal += Utils.rataKiri(LabelTotalJumlahDisc, ndigit) + sTandaPemisah + Utils.rataKanan("(" + Utils.formatCur(totaljumlahdisc) + ")", bLebarJumlah);
                        p += sTotal + feed;

                        p += sep;
                        p += feed;
                    }

                    if (listSatuan.size() == 1) {
                        if (totalHargaSatuan == 0) {
                            summary = " " + listSatuan.get(0);
                        }
                    }
                    // The subtotal line starts with a space column of iPanjangBarisSubTotal and
                    // then the rest of lebarkolom2, so its label lines up with the lines that
                    // start with a plain lebarkolom2 gap.
                    if (tambah_bSubTotal) {
                        String sTotal = "";
                        sTotal += Utils.rataKanan(" ", iPanjangBarisSubTotal) + Utils.rataKiri(" ", lebarkolom2 - iPanjangBarisSubTotal) + Utils.rataKiri(LabelSUBTOTAL, ndigit) + sTandaPemisah + Utils.rataKanan(Utils.formatCur(tambah_SubTotal),bLebarJumlah);
                        p += sTotal + feed;
                    }
                    // The invoice discount line appends the tambah_Diskon text only when it
                    // contains a percent sign.
                    if (tambah_bDiskon) {
                        summary = "";
                        summary = LabelDISKON;
                        summary += (tambah_Diskon.indexOf("%")>=0? " "+tambah_Diskon : "");
                        String sTotal = "";
                        sTotal += Utils.rataKiri(" ", lebarkolom2) + Utils.rataKiri(summary, ndigit) + sTandaPemisah + Utils.rataKanan("(" + Utils.formatCur(tambah_DiskonRp) + ")",bLebarJumlah);
                        p += sTotal + feed;
                    }
                    if (tambah_bPajak) {
                        summary = "";
                        summary += LabelPAJAK;
                        String sTotal = "";
                        sTotal += Utils.rataKiri(" ", lebarkolom2) + Utils.rataKiri(summary, ndigit) + sTandaPemisah + Utils.rataKanan(Utils.formatCur(tambah_PajakRp),bLebarJumlah);
                        p += sTotal + feed;
                    }
                    // Tax that is inclusive in the price is printed on its own line, labelled with
                    // both the tax label and the inclusive label, matching the split of PajakRp by
                    // bInclusive in BacaTotal.
                    if (tambah_bPajakIncl) {
                        summary = "";
                        summary += LabelPAJAK+" "+LabelINCLUSIVE;
                        String sTotal = "";
                        sTotal += Utils.rataKiri(" ", lebarkolom2) + Utils.rataKiri(summary, ndigit) + sTandaPemisah + Utils.rataKanan(Utils.formatCur(tambah_PajakRpIncl),bLebarJumlah);
                        p += sTotal + feed;
                    }
                    if (tambah_bPajak2) {
                        summary = "";
                        summary += LabelPAJAK2;
                        String sTotal = "";
                        sTotal += Utils.rataKiri(" ", lebarkolom2) + Utils.rataKiri(summary, ndigit) + sTandaPemisah + Utils.rataKanan(Utils.formatCur(tambah_Pajak2Rp),bLebarJumlah);
                        p += sTotal + feed;
                    }
                    if (tambah_bOngkir) {
                        summary = "";
                        summary += LabelONGKIR;
                        String sTotal = "";
                        sTotal += Utils.rataKiri(" ", lebarkolom2) + Utils.rataKiri(summary, ndigit) + sTandaPemisah + Utils.rataKanan(Utils.formatCur(tambah_Ongkir),bLebarJumlah);
                        p += sTotal + feed;
                    }
                    if (tambah_bLainLain) {
                        summary = "";
                        summary += tambah_LabelLainLain;
                        String sTotal = "";
                        sTotal += Utils.rataKiri(" ", lebarkolom2) + Utils.rataKiri(summary, ndigit) + sTandaPemisah + Utils.rataKanan(Utils.formatCur(tambah_LainLain),bLebarJumlah);
                        p += sTotal + feed;
                    }
                    // Either way the total line starts with a lebarkolom2-wide gap. When the total
                    // label is switched off, a blank line of the same width is printed, with a
                    // space in place of the colon.
                    String sTotal = "";
                    sTotal += (tambah_bSubTotal?"":Utils.rataKanan(" ", iPanjangBarisSubTotal)) + Utils.rataKiri(" ", lebarkolom2 - (tambah_bSubTotal?0:iPanjangBarisSubTotal));
                    if (!LabelTOTAL.equals("---") && !LabelTOTAL.equals(" ")) {
                        sTotal += Utils.rataKiri(LabelTOTAL, ndigit) + sTandaPemisah + Utils.rataKanan(Utils.formatCur(total), bLebarJumlah);
                        p += sTotal + feed;
                    } else {
                        sTotal += Utils.rataKiri(" ", ndigit) + " " + Utils.rataKanan(" ", bLebarJumlah);
                        p += sTotal + feed;
                    }

                    // Pay, remainder and change are printed only without user, supplier or type
                    // filters. With those filters BacaTotal sums item amounts only and sets Bayar
                    // to 0.
                    if (!where_filterusername && !where_filterpemasok && where_tipeitem<=0) {
                        if (!LabelBAYAR.equals("---") && !LabelBAYAR.equals(" ")) {
                            sTotal = "";
                            sTotal += Utils.rataKiri(" ", lebarkolom2) + Utils.rataKiri(LabelBAYAR, ndigit) + sTandaPemisah + Utils.rataKanan(Utils.formatCur(bayar), bLebarJumlah);
                            p += sTotal + feed;
                        }
                        if (!LabelSISA.equals("---") && !LabelSISA.equals(" ")) {
                            // The remainder line appears when sisa is zero or more. The change
                            // line appears only when kembali is positive and sisa is negative, so
                            // at most one of the two applies.
                            if (sisa >= 0) {
                                sTotal = "";
                                sTotal += Utils.rataKiri(" ", lebarkolom2) + Utils.rataKiri(LabelSISA, ndigit) + sTandaPemisah + Utils.rataKanan(Utils.formatCur(sisa), bLebarJumlah);
                                p += sTotal + feed;
                            }
                        }
                        if (!LabelKEMBALI.equals("---") && !LabelKEMBALI.equals(" ")) {
                            if (kembali > 0 && sisa < 0) {
                                sTotal = "";
                                sTotal += Utils.rataKiri(" ", lebarkolom2) + Utils.rataKiri(LabelKEMBALI, ndigit) + sTandaPemisah + Utils.rataKanan(Utils.formatCur(kembali), bLebarJumlah);
                                p += sTotal + feed;
                            }
                        }
                    }
                }

                // The whole body goes to the printer in one sendMessage call after
                // Utils.encodeNonAscii.
                mService.sendMessage(Utils.encodeNonAscii(p), "");
                mService.write(PrinterCommands.FEED_LINE);

                // The footer is centred on its own, and the feeds that follow leave room before
                // the optional cut.
                if (!getCatatanKaki.isEmpty()) {
                    p="";
                    mService.write(PrinterCommands.ESC_ALIGN_CENTER);
                    p += getCatatanKaki+newline;
                    mService.sendMessage(Utils.encodeNonAscii(p), "");
                }
                mService.write(PrinterCommands.FEED_LINE);
                mService.write(PrinterCommands.FEED_LINE);
                // Sends the feed-and-cut command only when the auto-cutter preference is on.
                if (bCutter) {
                    mService.write(PrinterCommands.FEED_PAPER_AND_CUT);
                }
                dbcreate.close();
            }
            else {
                // Not connected yet: with Bluetooth on, it connects to the saved printer, or opens
                // DeviceActivity when none is saved, and onDeviceConnected calls printText again.
                // With Bluetooth off it only asks to enable it.
                if (mService.isBTopen()) {
                    macAddressPrinterTersimpan = Utils.BacaSetting(this, "PrinterBluetooth");
                    if (!macAddressPrinterTersimpan.isEmpty()) {
                        BluetoothDevice device = mService.getDevByMac(macAddressPrinterTersimpan);
                        mService.connect(device);
                    } else {
                        Intent i = new Intent(this, DeviceActivity.class);
                        startActivityForResult(i, 1);
                    }
                } else {
                    requestBluetooth();
                }
            }
        }
    }

    /**
     * Binds each map in the shared list to a row view. Entry i of fields is written into the
     * TextView with id views[i], and convert views are reused when given.
     */
    private class LapRekapanItemTerjualAdapter extends BaseAdapter {

        private ArrayList<HashMap<String, String>> lists;
        private int[] views;
        private Activity activity;
        private String[] fields;
        int layout;

        public LapRekapanItemTerjualAdapter(Activity a, ArrayList<HashMap<String, String>> list, int lay, String[] fieldMaps,
                                            int[] xmlViewIds) {
            activity = a;
            layout = lay;
            lists = list;
            fields = fieldMaps;
            views = xmlViewIds;
        }

        @Override
        public int getCount() {
            return lists.size();
        }

        /**
         * Returns the position itself, not the row map, so callers read row values from the views
         * instead.
         */
        @Override
        public Object getItem(int i) {
            return i;
        }

        @Override
        public long getItemId(int i) { return i; }

        /**
         * A recycled view may still carry GONE from an earlier row, so both discount columns get
         * their visibility set on every bind, not only their text.
         */
        @Override
        public View getView(int currentPos, View v, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) LapRekapanItemTerjual.this
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View vi = v;
            if (v == null)
                vi = inflater.inflate(layout, null);

            HashMap<String, String> map = new HashMap<String, String>();

            map = lists.get(currentPos);

            for (int i = 0; i < views.length; i++) {
                TextView tv = (TextView) vi.findViewById(views[i]);
                tv.setText(map.get(fields[i]));

                // Discount text and amount columns are hidden when their value is blank. Every row
                // map, placeholder included, carries these keys, so trim() has a value to work on.
                if (fields[i].equals(FIELD_DISKON)) {
                    if (map.get(fields[i]).trim().equals("")) {
                        tv.setVisibility(View.GONE);
                    }
                    else {
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                if (fields[i].equals(FIELD_DISKONRP)) {
                    if (map.get(fields[i]).trim().equals("")) {
                        tv.setVisibility(View.GONE);
                    }
                    else {
                        tv.setVisibility(View.VISIBLE);
                    }
                }
            }
            return vi;
        }
    }

    /**
     * Switches between showing and hiding prices, saves the choice, and shows the control pair
     * that switches back. Any other value leaves the mode unchanged.
     */
    void setHargaTampilSembunyi(int nilai) {
        if (nilai==HARGA_TAMPIL) {
            bSembunyiHarga = false;
            Utils.simpanPreferences(this, GlobalVars.PREF_SEMBUNYIHARGA_LAPREKAP, bSembunyiHarga);
            imgHargaSembunyi.setVisibility(View.INVISIBLE);
            btnHargaSembunyi.setVisibility(View.INVISIBLE);
            imgHargaTampil.setVisibility(View.VISIBLE);
            btnHargaTampil.setVisibility(View.VISIBLE);
        }
        else if (nilai==HARGA_SEMBUNYI) {
            bSembunyiHarga = true;
            Utils.simpanPreferences(this, GlobalVars.PREF_SEMBUNYIHARGA_LAPREKAP, bSembunyiHarga);
            imgHargaSembunyi.setVisibility(View.VISIBLE);
            btnHargaSembunyi.setVisibility(View.VISIBLE);
            imgHargaTampil.setVisibility(View.INVISIBLE);
            btnHargaTampil.setVisibility(View.INVISIBLE);
        }
        // Reloads from the first page whatever the value passed, because the grouping, the row
        // layout and the totals all depend on bSembunyiHarga.
        halaman = 0;
        BacaData();
    }

    /**
     * Reads every label from the first tbsetting row, keeping the string-resource default when the
     * stored text is empty. When tbsetting has no row, the labels keep their empty starting
     * values.
     */
    private void BacaLabel() {
        DBHelper dbcreate = new DBHelper(this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
        SQLiteDatabase sqldb = dbcreate.getWritableDatabase();

        String db = "SELECT * FROM tbsetting";
        Cursor c = sqldb.rawQuery(db, null);
        if (c != null && c.moveToFirst()) {
            String label_nonota = c.getString(c.getColumnIndexOrThrow("LabelNoNota"));
            LabelNoNota = getResources().getString(R.string.preview_nonota);
            if (!label_nonota.isEmpty()) {
                LabelNoNota = label_nonota;
            }
            String label_tanggal = c.getString(c.getColumnIndexOrThrow("LabelTanggal"));
            LabelTanggal = getResources().getString(R.string.preview_tanggal);
            if (!label_tanggal.isEmpty()) {
                LabelTanggal = label_tanggal;
            }
            String label_yth = c.getString(c.getColumnIndexOrThrow("LabelKepadaYth"));
            LabelKepadaYth = getResources().getString(R.string.preview_kepadayth);
            if (!label_yth.isEmpty()) {
                LabelKepadaYth = label_yth;
            }
            String label_no = c.getString(c.getColumnIndexOrThrow("LabelNO"));
            LabelNO = getResources().getString(R.string.preview_nobaris);
            if (!label_no.isEmpty()) {
                LabelNO = label_no;
            }
            String label_banyaknya = c.getString(c.getColumnIndexOrThrow("LabelBANYAKNYA"));
            LabelBANYAKNYA = getResources().getString(R.string.preview_banyaknya);
            if (!label_banyaknya.isEmpty()) {
                LabelBANYAKNYA = label_banyaknya;
            }
            String label_namabarang = c.getString(c.getColumnIndexOrThrow("LabelNAMABARANG"));
            LabelNAMABARANG = getResources().getString(R.string.preview_namabarang);
            if (!label_namabarang.isEmpty()) {
                LabelNAMABARANG = label_namabarang;
            }
            String label_harga = c.getString(c.getColumnIndexOrThrow("LabelHARGA"));
            LabelHARGA = getResources().getString(R.string.preview_harga);
            if (!label_harga.isEmpty()) {
                LabelHARGA = label_harga;
            }
            String label_disc = c.getString(c.getColumnIndexOrThrow("Labeldisc"));
            Labeldisc = getResources().getString(R.string.label_disc);
            if (!label_disc.isEmpty()) {
                Labeldisc = label_disc;
            }
            String label_jumlah = c.getString(c.getColumnIndexOrThrow("LabelJUMLAH"));
            LabelJUMLAH = getResources().getString(R.string.preview_jumlah);
            if (!label_jumlah.isEmpty()) {
                LabelJUMLAH = label_jumlah;
            }

            // The two total labels are not columns of their own but entries inside the SettingLain
            // text.
            LabelTotalJumlahHarga = getResources().getString(R.string.preview_totaljumlahharga);
            LabelTotalJumlahDisc = getResources().getString(R.string.preview_totaljumlahdisc);
            String settinglain = c.getString(c.getColumnIndexOrThrow("SettingLain"));
            // Entries have the form |TAG=value|. Everything from the tag onward is taken, the tag
            // text is removed, and the value ends at the next "|", so with a tag T, "…|T=Gross|…"
            // yields "Gross". The entry must be followed by a "|".
            String TAG = "|"+GlobalVars.TAG_SETTINGLAIN_LABELTOTALJUMLAHHARGA+"=";
            if (settinglain.contains(TAG)) {
                int idx = settinglain.indexOf(TAG);
                String settingtmp = settinglain.substring(idx);
                settingtmp = settingtmp.replace(TAG, "");
                idx = settingtmp.indexOf("|");
                settingtmp = settingtmp.substring(0, idx);
                String label_totaljumlahharga = settingtmp;
                if (!label_totaljumlahharga.isEmpty()) {
                    LabelTotalJumlahHarga = label_totaljumlahharga;
                }
            }
            TAG = "|"+GlobalVars.TAG_SETTINGLAIN_LABELTOTALJUMLAHDISC+"=";
            if (settinglain.contains(TAG)) {
                int idx = settinglain.indexOf(TAG);
                String settingtmp = settinglain.substring(idx);
                settingtmp = settingtmp.replace(TAG, "");
                idx = settingtmp.indexOf("|");
                settingtmp = settingtmp.substring(0, idx);
                String label_totaljumlahdisc = settingtmp;
                if (!label_totaljumlahdisc.isEmpty()) {
                    LabelTotalJumlahDisc = label_totaljumlahdisc;
                }
            }

            String label_subtotal = c.getString(c.getColumnIndexOrThrow("LabelSUBTOTAL"));
            LabelSUBTOTAL = getResources().getString(R.string.preview_subtotal);
            if (!label_subtotal.isEmpty()) {
                LabelSUBTOTAL = label_subtotal;
            }
            String label_diskon = c.getString(c.getColumnIndexOrThrow("LabelDISKON"));
            LabelDISKON = getResources().getString(R.string.preview_diskon);
            if (!label_diskon.isEmpty()) {
                LabelDISKON = label_diskon;
            }
            String label_pajak = c.getString(c.getColumnIndexOrThrow("LabelPAJAK"));
            LabelPAJAK = getResources().getString(R.string.preview_pajak);
            if (!label_pajak.isEmpty()) {
                LabelPAJAK = label_pajak;
            }
            String label_inclusive = c.getString(c.getColumnIndexOrThrow("LabelINCLUSIVE"));
            LabelINCLUSIVE = getResources().getString(R.string.preview_inclusive);
            if (!label_inclusive.isEmpty()) {
                LabelINCLUSIVE = label_inclusive;
            }
            String label_pajak2 = c.getString(c.getColumnIndexOrThrow("LabelPAJAK2"));
            LabelPAJAK2 = getResources().getString(R.string.preview_pajak2);
            if (!label_pajak2.isEmpty()) {
                LabelPAJAK2 = label_pajak2;
            }
            String label_ongkir = c.getString(c.getColumnIndexOrThrow("LabelONGKIR"));
            LabelONGKIR = getResources().getString(R.string.preview_ongkir);
            if (!label_ongkir.isEmpty()) {
                LabelONGKIR = label_ongkir;
            }
            String label_total = c.getString(c.getColumnIndexOrThrow("LabelTOTAL"));
            LabelTOTAL = getResources().getString(R.string.preview_total);
            if (!label_total.isEmpty()) {
                LabelTOTAL = label_total;
            }
            String label_bayar = c.getString(c.getColumnIndexOrThrow("LabelBAYAR"));
            LabelBAYAR = getResources().getString(R.string.preview_bayar);
            if (!label_bayar.isEmpty()) {
                LabelBAYAR = label_bayar;
            }
            String label_sisa = c.getString(c.getColumnIndexOrThrow("LabelSISA"));
            LabelSISA = getResources().getString(R.string.preview_sisa);
            if (!label_sisa.isEmpty()) {
                LabelSISA = label_sisa;
            }
            String label_kembali = c.getString(c.getColumnIndexOrThrow("LabelKEMBALI"));
            LabelKEMBALI = getResources().getString(R.string.preview_kembali);
            if (!label_kembali.isEmpty()) {
                LabelKEMBALI = label_kembali;
            }

            String label_totalqty= c.getString(c.getColumnIndexOrThrow("LabelTotalQty"));
            LabelTotalQty = getResources().getString(R.string.preview_totalqty);
            if (!label_totalqty.isEmpty()) {
                LabelTotalQty = label_totalqty;
            }
        }
    }
    /**
     * Resets every total and flag, then runs three whole-range queries with the same date, branch
     * and filter conditions. The first gives the money totals, the second the number of
     * item-and-unit groups, and the third the quantity, gross and discount sums. It then shows or
     * hides each summary row according to those values and the price mode.
     */
    private void BacaTotal() {

        totalitem = 0;
        tambah_SubTotal=0.0;
        tambah_DiskonRp=0.0;
        tambah_PajakRp=0.0;
        tambah_PajakRpIncl=0.0;
        tambah_Pajak2Rp=0.0;
        tambah_Ongkir=0.0;
        tambah_LainLain=0.0;
        total = 0.0;
        bayar = 0.0;
        sisa = 0.0;
        kembali = 0.0;
        tambah_bSubTotal=false;
        tambah_bDiskon=false;
        tambah_bPajak=false;
        tambah_bPajakIncl=false;
        tambah_bPajak2=false;
        tambah_bOngkir=false;
        tambah_bLainLain=false;

        // The branch condition has no table alias because it must fit both money queries below,
        // including the one that reads tbjual alone.
        String nmCabang = cmbKodeCabang.getSelectedItem().toString();
        if (nmCabang.equals(getResources().getString(R.string.semua))) {
            nmCabang = "";
        }
        String sWhereKodeCabang = "";
        if (!nmCabang.isEmpty()) {
            sWhereKodeCabang = " AND KodeCabang='"+Utils.valid(nmCabang)+"' ";
        }

        String db = "";
        DBHelper dbcreate = new DBHelper(this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
        SQLiteDatabase sqldb = dbcreate.getWritableDatabase();

        htambahtotal=0;
        tambah_bSubTotal=false;
        tambah_LabelLainLain=getResources().getString(R.string.preview_lainlain);

        Cursor c;
        // A user, supplier or type filter limits the item rows, so only the net item amounts are
        // summed and every invoice-level charge reads 0. The other branch reads tbjual alone,
        // which works because sWhereFilter then holds only tbt customer clauses.
        if (where_filterusername || where_filterpemasok || where_tipeitem>0) {

            db = "SELECT 0 SubTotal, 0 DiskonRp, 0 PajakRp, 0 PajakRpIncl, 0 Pajak2Rp, 0 Ongkir, 0 LainLain, IFNULL(SUM(JumlahHargaNET),0) Total, 0 Bayar "
                    +" FROM tbjualitem tbitem "
                    +" LEFT JOIN tbbarang ON tbitem.NamaBarang=tbbarang.NamaBarang AND tbitem.SatuanK=tbbarang.Satuan, "
                    +" tbjual tbt "
                    +" WHERE tbitem._no=tbt._no "
                    +" AND tbt.Tanggal>='"+sTglDari+"' "
                    +" AND tbt.Tanggal<='"+sTglSampai+"' "
                    +sWhereKodeCabang+" "
                    +sWhereFilter;
        }
        else {
            // Invoice-level totals. PajakRp is split into exclusive and inclusive tax by
            // bInclusive, and Bayar is capped at each invoice's Total, so an invoice of 100 paid
            // with 150 counts as 100 paid.
            db = "SELECT IFNULL(SUM(SubTotal),0) SubTotal, "
                    +" IFNULL(SUM(DiskonRp),0) DiskonRp, "
                    +" IFNULL(SUM(CASE WHEN bInclusive='0' THEN PajakRp ELSE 0 END),0) PajakRp, "
                    +" IFNULL(SUM(CASE WHEN bInclusive='1' THEN PajakRp ELSE 0 END),0) PajakRpIncl, "
                    +" IFNULL(SUM(Pajak2Rp),0) Pajak2Rp , "
                    +" IFNULL(SUM(Ongkir),0) Ongkir, "
                    +" IFNULL(SUM(LainLain),0) LainLain, "
                    +" IFNULL(SUM(Total),0) Total, "
                    +" IFNULL(SUM(CASE WHEN Bayar>Total THEN Total ELSE Bayar END),0) Bayar "
                    +" FROM tbjual tbt "
                    +" WHERE Tanggal>='"+sTglDari+"' "
                    +" AND Tanggal<='"+sTglSampai+"' "
                    +sWhereKodeCabang+" "
                    +sWhereFilter;
        }
        c = sqldb.rawQuery(db, null);
        if (c != null && c.moveToFirst()) {
            total = c.getDouble(c.getColumnIndexOrThrow(FIELD_TOTAL));
            bayar = c.getDouble(c.getColumnIndexOrThrow(FIELD_BAYAR));
            tambah_SubTotal = c.getDouble(c.getColumnIndexOrThrow(FIELD_SUBTOTAL));
            tambah_DiskonRp = c.getDouble(c.getColumnIndexOrThrow(FIELD_DISKONRP));
            // Each nonzero charge turns on its row and adds one to htambahtotal. With only a
            // discount and shipping, it reaches 2 here and becomes 3 below, and the subtotal row
            // is shown.
            if (tambah_DiskonRp!=0) { tambah_bDiskon=true; htambahtotal++; }
            tambah_PajakRp = c.getDouble(c.getColumnIndexOrThrow(FIELD_PAJAKRP));
            if (tambah_PajakRp!=0) { tambah_bPajak=true; htambahtotal++; }
            tambah_PajakRpIncl = c.getDouble(c.getColumnIndexOrThrow(FIELD_PAJAKRPINCL));
            if (tambah_PajakRpIncl!=0) { tambah_bPajakIncl=true; htambahtotal++; }
            tambah_Pajak2Rp = c.getDouble(c.getColumnIndexOrThrow(FIELD_PAJAK2RP));
            if (tambah_Pajak2Rp!=0) { tambah_bPajak2=true; htambahtotal++; }
            tambah_Ongkir = c.getDouble(c.getColumnIndexOrThrow(FIELD_ONGKIR));
            if (tambah_Ongkir!=0) { tambah_bOngkir=true; htambahtotal++; }
            tambah_LainLain = c.getDouble(c.getColumnIndexOrThrow(FIELD_LAINLAIN));
            if (tambah_LainLain!=0) { tambah_bLainLain=true; htambahtotal++; }

            // The subtotal row depends only on whether there is at least one extra charge, not on
            // the subtotal itself being nonzero.
            if (htambahtotal>0) { htambahtotal++; tambah_bSubTotal=true; } //Tampilkan sub-total saja apabila ada diskon dkk
        }
        c.close();

        // Counts the groups by name and unit, which stays the same whether prices are hidden or
        // shown, so the item count is not changed by the price split.
        db = "SELECT tbitem.NamaBarang FROM tbjual tbt, tbjualitem tbitem "
                +" LEFT JOIN tbbarang ON tbitem.NamaBarang=tbbarang.NamaBarang AND tbitem.SatuanK=tbbarang.Satuan "
                +" WHERE tbt._no=tbitem._no "
                +" AND tbt.Tanggal>='"+sTglDari+"' "
                +" AND tbt.Tanggal<='"+sTglSampai+"' "
                +sWhereKodeCabang+" "
                +sWhereFilter
                +" GROUP BY tbitem.NamaBarang, tbitem.Satuan";
        c = sqldb.rawQuery(db, null);
        if (c != null && c.moveToFirst()) {
            totalitem = c.getCount();
        }
        c.close();

        // Gross is qty times unit price, and the discount is gross minus the stored JumlahHarga.
        // An item of 3 at 5000 with JumlahHarga 13500 adds 15000 and 1500.
        db = "SELECT IFNULL(SUM(tbitem.Qty),0) TotalQty, "
                +" IFNULL(SUM(tbitem.Qty * tbitem.HargaSatuan),0) TotalJumlahHarga, "
                +" IFNULL(SUM((tbitem.Qty * tbitem.HargaSatuan) - tbitem.JumlahHarga),0) TotalJumlahDiskon "
                +" FROM tbjual tbt, tbjualitem tbitem "
                +" LEFT JOIN tbbarang ON tbitem.NamaBarang=tbbarang.NamaBarang AND tbitem.SatuanK=tbbarang.Satuan "
                +" WHERE tbt._no=tbitem._no "
                +" AND tbt.Tanggal>='"+sTglDari+"' "
                +" AND tbt.Tanggal<='"+sTglSampai+"' "
                +sWhereKodeCabang+" "
                +sWhereFilter;
        c = sqldb.rawQuery(db, null);
        if (c != null && c.moveToFirst()) {
            totalqty = c.getDouble(c.getColumnIndexOrThrow(FIELD_TOTALQTY));
            totaljumlahharga = c.getDouble(c.getColumnIndexOrThrow(FIELD_TOTALJUMLAHHARGA));
            totaljumlahdisc = c.getDouble(c.getColumnIndexOrThrow(FIELD_TOTALJUMLAHDISKON));
        }
        c.close();

        Log.e("LapRekapanItem", tambah_SubTotal +" = "+totaljumlahharga+" + "+totaljumlahdisc);

        // The gross and discount rows appear only with prices shown and a positive discount total.
        // printText applies the same discount test before printing them.
        if (!bSembunyiHarga && totaljumlahdisc>0) {
            lblTotalJumlahHarga.setText(Utils.formatCur(totaljumlahharga));
            lblTotalJumlahHarga.setVisibility(View.VISIBLE);
            lblTotalJumlahDisc.setText(Utils.formatCur(totaljumlahdisc));
            lblTotalJumlahDisc.setVisibility(View.VISIBLE);
            lblLabelTotalJumlahHarga.setText(LabelTotalJumlahHarga);
            lblLabelTotalJumlahHarga.setVisibility(View.VISIBLE);
            lblLabelTotalJumlahDisc.setText(LabelTotalJumlahDisc);
            lblLabelTotalJumlahDisc.setVisibility(View.VISIBLE);
            hr4.setVisibility(View.VISIBLE);
        }
        else {
            lblTotalJumlahHarga.setVisibility(View.GONE);
            lblTotalJumlahDisc.setVisibility(View.GONE);
            lblLabelTotalJumlahHarga.setVisibility(View.GONE);
            lblLabelTotalJumlahDisc.setVisibility(View.GONE);
            hr4.setVisibility(View.GONE);
        }

        if (!bSembunyiHarga && tambah_bSubTotal) {
            lblSubTotal.setText(Utils.formatCur(tambah_SubTotal));
            lblSubTotal.setVisibility(View.VISIBLE);
            lblLabelSubTotal.setText(LabelSUBTOTAL);
            lblLabelSubTotal.setVisibility(View.VISIBLE);
        }
        else {
            lblSubTotal.setVisibility(View.GONE);
            lblLabelSubTotal.setVisibility(View.GONE);
        }

        if (!bSembunyiHarga && tambah_bDiskon) {
            lblDiskonRp.setText("("+Utils.formatCur(tambah_DiskonRp)+")");
            lblDiskonRp.setVisibility(View.VISIBLE);
            lblLabelDiskon.setText(LabelDISKON);
            lblLabelDiskon.setVisibility(View.VISIBLE);
        }
        else {
            lblDiskonRp.setVisibility(View.GONE);
            lblLabelDiskon.setVisibility(View.GONE);
        }

        if (!bSembunyiHarga && tambah_bPajak) {
            lblPajakRp.setText(Utils.formatCur(tambah_PajakRp));
            lblPajakRp.setVisibility(View.VISIBLE);
            lblLabelPajak.setText(LabelPAJAK);
            lblLabelPajak.setVisibility(View.VISIBLE);
        }
        else {
            lblPajakRp.setVisibility(View.GONE);
            lblLabelPajak.setVisibility(View.GONE);
        }

        if (!bSembunyiHarga && tambah_bPajakIncl) {
            lblPajakRpIncl.setText(Utils.formatCur(tambah_PajakRpIncl));
            lblPajakRpIncl.setVisibility(View.VISIBLE);
            lblLabelPajakIncl.setText(LabelPAJAK+" "+LabelINCLUSIVE);
            lblLabelPajakIncl.setVisibility(View.VISIBLE);
        }
        else {
            lblPajakRpIncl.setVisibility(View.GONE);
            lblLabelPajakIncl.setVisibility(View.GONE);
        }

        if (!bSembunyiHarga && tambah_bPajak2) {
            lblPajak2Rp.setText(Utils.formatCur(tambah_Pajak2Rp));
            lblPajak2Rp.setVisibility(View.VISIBLE);
            lblLabelPajak2.setText(LabelPAJAK2);
            lblLabelPajak2.setVisibility(View.VISIBLE);
        }
        else {
            lblPajak2Rp.setVisibility(View.GONE);
            lblLabelPajak2.setVisibility(View.GONE);
        }

        if (!bSembunyiHarga && tambah_bOngkir) {
            lblOngkir.setText(Utils.formatCur(tambah_Ongkir));
            lblOngkir.setVisibility(View.VISIBLE);
            lblLabelOngkir.setText(LabelONGKIR);
            lblLabelOngkir.setVisibility(View.VISIBLE);
        }
        else {
            lblOngkir.setVisibility(View.GONE);
            lblLabelOngkir.setVisibility(View.GONE);
        }

        if (!bSembunyiHarga && tambah_bLainLain) {
            lblLainLain.setText(Utils.formatCur(tambah_LainLain));
            lblLainLain.setVisibility(View.VISIBLE);
            lblLabelLainLain.setVisibility(View.VISIBLE);
        }
        else {
            lblLainLain.setVisibility(View.GONE);
            lblLabelLainLain.setVisibility(View.GONE);
        }

        lblTotalItem.setText(Utils.formatQty(totalitem));
        lblTotalQty.setText(Utils.formatQty(totalqty));
        lblTotalJumlahHarga.setText(Utils.formatCur(totaljumlahharga));
        lblTotalJumlahDisc.setText(Utils.formatCur(totaljumlahdisc));

        lblLabelTotal.setText(LabelTOTAL);
        // Pay and remainder are worked out only without user, supplier or type filters. sisa is
        // total minus bayar, so a total of 1000 with 800 paid shows 200 under the remainder label,
        // and kembali is set only when bayar exceeds total.
        if (!where_filterusername && !where_filterpemasok && where_tipeitem<=0) {
            if (!bSembunyiHarga) {
                lblLabelBayar.setText(LabelBAYAR);
                sisa = total - bayar;
                if (bayar > total) {
                    kembali = bayar - total;
                } else if (bayar < total) {
                    sisa = total - bayar;
                }
                lblTotal.setText(Utils.formatCur(total));
                lblBayar.setText(Utils.formatCur(bayar));
                lblSisa.setText(Utils.formatCur(sisa));

                // The remainder label is used when sisa is zero or more. The change label and
                // amount replace it only when there is change and sisa is negative.
                if (sisa>=0) {
                    lblLabelSisa.setText(LabelSISA);
                    lblSisa.setText(Utils.formatCur(sisa));
                }
                if (kembali>0 && sisa<0) {
                    lblLabelSisa.setText(LabelKEMBALI);
                    lblSisa.setText(Utils.formatCur(kembali));
                }

                lblLabelBayar.setVisibility(View.VISIBLE);
                lblBayar.setVisibility(View.VISIBLE);
                lblLabelSisa.setVisibility(View.VISIBLE);
                lblSisa.setVisibility(View.VISIBLE);
            }
        }
        else {
            lblLabelBayar.setVisibility(View.GONE);
            lblBayar.setVisibility(View.GONE);
            lblLabelSisa.setVisibility(View.GONE);
            lblSisa.setVisibility(View.GONE);

            lblTotal.setText(Utils.formatCur(total));
        }

        // This last pass settles visibility. Hidden prices remove the total, pay and remainder
        // rows, while shown prices bring back the total, plus pay and remainder when no item-level
        // filter is active.
        if (bSembunyiHarga) {
            lblLabelTotal.setVisibility(View.GONE);
            lblTotal.setVisibility(View.GONE);
            lblLabelBayar.setVisibility(View.GONE);
            lblBayar.setVisibility(View.GONE);
            lblLabelSisa.setVisibility(View.GONE);
            lblSisa.setVisibility(View.GONE);
        }
        else {
            lblLabelTotal.setVisibility(View.VISIBLE);
            lblTotal.setVisibility(View.VISIBLE);
            if (!where_filterusername && !where_filterpemasok && where_tipeitem<=0) {
                lblLabelBayar.setVisibility(View.VISIBLE);
                lblBayar.setVisibility(View.VISIBLE);
                lblLabelSisa.setVisibility(View.VISIBLE);
                lblSisa.setVisibility(View.VISIBLE);
            }
        }
    }
}

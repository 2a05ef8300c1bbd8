/*
 * Shows one tbjual record as an A4-style page inside a fragment, with a header, the item table,
 * the totals block and signature images. onCreateView binds the views and applies column margins,
 * SetLabel sets the custom captions from tbsetting, and BacaData loads the shop header, the
 * record's header fields and its tbjualitem rows into arrList, then calls BacaTotal to fill the
 * totals block. The host reaches the fragment through Utils.InterfaceFragmentPreviewNota: it reads
 * the total, the remaining amount and the customer name, reloads the totals, or captures the page
 * as a PNG between HideButton and ShowButton. Changes to the date, the note text or the extra
 * amounts edited in Tambahan are written back to tbjual and set DaftarNota.isDirty. Column margins
 * are kept in static GlobalVars fields and in preferences, so the screen and the PDF margin
 * settings share them.
 */
package com.dorvaza.enota;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.dorvaza.enota.inapp.BillingHelper;
import com.dorvaza.enota.mod.DBHelper;
import com.dorvaza.enota.mod.GlobalVars;
import com.dorvaza.enota.mod.Utils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

/**
 * Most fields serve two roles: some hold view references and others hold the values last loaded
 * from the database. BacaData, BacaTotal, goTambahan and the click handlers all read and write the
 * same instance state, so the order of loading matters.
 */
public class PreviewA4 extends Fragment implements Utils.InterfaceFragmentPreviewNota{
    ViewGroup root;
    ScrollView scrollView;
    ConstraintLayout layoutA4;
    TextView lblNamaToko, lblAlamatToko, lblTeleponToko;
    TextView lblNamaPelanggan, lblAlamatPelanggan, lblTeleponPelanggan;
    TextView lblPesanDemo;
    TextView lblTotalQty, lblCatatan;
    TableRow hr3;
    TextView lblLabelTotalJumlahHarga, lblLabelTotalJumlahDisc, lblTotalJumlahHarga, lblTotalJumlahDisc;
    TextView lblLabelNoNota, lblNoNota;
    Button btnTanggal;
    TextView lblTanggal, lblLabelTanggal;
    TextView lblKepadaYth;
    TextView lblNo, lblQty, lblSatuanItem, lblNamaBarang, lblHargaSatuan, lblJumlahHarga, lblJumlahDiskon, lblLabelTotalQty;
    TextView lblHormatKami;
    TextView lblLabelSubTotal, lblSubTotal;
    TextView lblLabelDiskon, lblDiskonRp;
    TextView lblLabelPajak, lblPajakRp;
    TextView lblLabelPajak2, lblPajak2Rp;
    TextView lblLabelOngkir, lblOngkir;
    TextView lblLabelLainLain, lblLainLain;
    TextView lblLabelTotal, lblTotal;
    TextView lblLabelBayar, lblBayar;
    TextView lblSisa, lblLabelSisa;
    TextView lblCatatanKaki;
    ImageView imgLogo;
    ImageView imgHormatKami;
    ImageView imgTandaTerima;
    Button btnCatatan, btnTandaTerima, btnTambahTotal;
    TextView lblLabelCatatan, lblTandaTerima;
    ListView lstItem;
    TextView lblWatermarkLunas;
    /**
     * Request codes for startActivityForResult. onActivityResult acts on a TAMBAHTOTAL success.
     * Any cancelled result, whichever code it came with, reloads the whole page.
     */
    int TANDATANGAN = 1;
    int TAMBAHTOTAL = 999;

    //FIELD tbsetting
    String FIELD_NAMATOKO = "NamaToko";
    /**
     * Column names of tbsetting read through getColumnIndexOrThrow, so a name that does not match
     * the schema throws while loading instead of leaving a blank label.
     */
    String FIELD_ALAMATTOKO = "Alamat";
    String FIELD_TELEPONTOKO = "Telepon";
    String FIELD_CATATANKAKI = "CatatanKaki";

    //FIELD tbjual
    String FIELD_NONOTA = "NoNota";
    /**
     * tbjual column names. BacaData reads the header columns and BacaTotal reads the amount and
     * flag columns. FIELD_ALAMAT and FIELD_ALAMATTOKO hold the same text but are read from
     * different tables.
     */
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
    String FIELD_CETAK = "Cetak";
    String FIELD_USERNAME = "Username";

    //FIELD tbjualitem
    String FIELD_NOITEM = "NoItem";
    /**
     * tbjualitem column names. They also serve as the HashMap keys of arrList and as the fields
     * array in setListView, so renaming one changes both the cursor read and the list binding.
     */
    String FIELD_URUTANITEM = "UrutanItem";
    String FIELD_NAMABARANG = "NamaBarang";
    String FIELD_BARCODE = "Barcode";
    String FIELD_QTY = "Qty";
    String FIELD_SATUAN = "Satuan";
    String FIELD_HARGASATUAN = "HargaSatuan";
    String FIELD_DISKON = "Diskon";
    String FIELD_JUMLAHHARGA = "JumlahHarga";
    String FIELD_JUMLAHDISKON = "JumlahDiskon";
    String FIELD_CATATANITEM= "CatatanItem";
    String FIELD_VARIAN= "Varian";

    /**
     * Key of the displayed record, taken from the host activity's "_no" intent extra in
     * onCreateView. Every query and update in this class filters on it.
     */
    String _no = "";
    /**
     * Username column of the loaded record. The three edit buttons compare it with
     * GlobalVars.SETTING_USERNAME before they allow a change.
     */
    String username = "";
    /**
     * Value of the Cetak column. When it is nonzero and a Passwd setting exists, the totals button
     * asks for the password before it opens Tambahan.
     */
    int jumlah_cetak = 0;
    /**
     * Record number shown at the top. When it is empty, BacaData hides both the number and its
     * caption.
     */
    String input_nonota = "";
    /**
     * Date in the database format, used by goGantiTanggal to seed the picker and then replaced by
     * the picked date.
     */
    String input_tanggal = "";
    /**
     * Date the note had when it was last loaded or changed; goGantiTanggal compares it with the
     * new date to decide whether stock must be moved.
     */
    String prev_tanggal = "";
    /**
     * Time of the record. goGantiTanggal replaces it with the current clock time whenever a date
     * is picked.
     */
    String input_waktu = "";
    /**
     * Starts as GlobalVars.CASH and is overwritten once BacaData finds the tbjual row.
     */
    String input_nama = GlobalVars.CASH;
    String input_alamat = "";
    String input_telepon = "";
    /**
     * Running sums built in the BacaData item loop and reset at its start, so a repeated load
     * never adds onto the previous totals.
     */
    double totalqty = 0;
    /**
     * Amount and flag values filled by BacaTotal. goTambahan passes them to Tambahan as intent
     * extras, so they must be loaded before that button is used.
     */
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
    /**
     * Total minus paid, as set in BacaTotal. getSisa returns it, and its sign decides whether the
     * remaining-amount caption or the change caption is shown.
     */
    double input_sisa = 0;
    /**
     * Reset on each BacaTotal load, and set there only when the payment exceeds the total.
     */
    double input_kembali = 0;
    /**
     * Current text of the record's Catatan column. The popup starts from it and replaces it on OK.
     */
    String input_catatan = "";
    /**
     * Per-item scratch values that the BacaData loop overwrites on each row. After the loop they
     * keep the last item's values.
     */
    String input_namabarang = "";
    double input_qty = 0;
    String input_satuan = "";
    double input_hargasatuan = 0;
    String input_diskon = "";
    double input_jumlahharga = 0;
    double input_jumlahdiskon = 0;
    String input_catatanitem = "";
    /**
     * One map per tbjualitem row in UrutanItem order, keyed by the FIELD_ names. The adapter keeps
     * a reference to this same list.
     */
    ArrayList<HashMap<String, String>> arrList = new ArrayList<HashMap<String, String>>();
    /**
     * Sum of line amounts. A line with a discount uses qty times unit price here instead of the
     * stored JumlahHarga.
     */
    double totaljumlahharga = 0;
    /**
     * Sum of line discount amounts. BacaTotal shows the item-total row only when this is above
     * zero.
     */
    double totaljumlahdisc = 0;
    boolean bTandaTerima = false;

    /**
     * Captions resolved in SetLabel, with a string resource as fallback when the tbsetting column
     * is empty. BacaData and BacaTotal build text from them, so SetLabel must run before BacaData.
     */
    String labeldisc = "";
    String labelDISKON = "";
    String labelPAJAK = "";
    String labelINCLUSIVE = "";
    String labelPAJAK2 = "";
    String labelSISA = "";
    String labelKEMBALI = "";

    /**
     * bSembunyiHarga is read once in onCreateView and hides price columns and totals; BacaTotal
     * returns at once when it is set. bSembunyiJumlahDiskon can change from the margin dialog and
     * hides the per-line discount amounts and the item-total row.
     */
    boolean bSembunyiHarga = false;
    boolean bSembunyiJumlahDiskon = false;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState){
        // Inflated without a parent, so the root gets the layout's own parameters when the
        // fragment returns it.
        root = (ViewGroup)inflater.inflate(R.layout.fragment_previewa4, null);

        //Baca Pemisah currency
        Utils.pemisahCurrency();

        //Baca PREFERENCE
        Utils.BacaSettingUmum(getActivity());
        // Both preferences are read before any view is bound, because the visibility block below,
        // BacaData and the adapter all test them.
        bSembunyiHarga = Utils.bacaPreferences(getActivity(), GlobalVars.PREF_SEMBUNYIHARGA);
        bSembunyiJumlahDiskon = Utils.bacaPreferences(getActivity(), GlobalVars.PREF_SEMBUNYIJUMLAHDISKON);

        _no = getActivity().getIntent().getStringExtra("_no");
        scrollView = (ScrollView)root.findViewById(R.id.scrollView);
        layoutA4 = (ConstraintLayout)root.findViewById(R.id.layoutA4);
        lblNamaToko = (TextView)root.findViewById(R.id.lblNamaToko);
        lblAlamatToko = (TextView)root.findViewById(R.id.lblAlamatToko);
        lblTeleponToko = (TextView)root.findViewById(R.id.lblTeleponToko);
        lblNamaPelanggan = (TextView)root.findViewById(R.id.lblNamaPelanggan);
        lblAlamatPelanggan = (TextView)root.findViewById(R.id.lblAlamatPelanggan);
        lblTeleponPelanggan = (TextView)root.findViewById(R.id.lblTeleponPelanggan);
        lblPesanDemo = (TextView)root.findViewById(R.id.lblPesanDemo);
        lblTotalQty = (TextView)root.findViewById(R.id.lblTotalQty);
        lblCatatan = (TextView)root.findViewById(R.id.lblCatatan);
        hr3 = (TableRow)root.findViewById(R.id.hr3);
        lblLabelTotalJumlahHarga = (TextView)root.findViewById(R.id.lblLabelTotalJumlahHarga);
        lblLabelTotalJumlahDisc = (TextView)root.findViewById(R.id.lblLabelTotalJumlahDisc);
        lblTotalJumlahHarga = (TextView)root.findViewById(R.id.lblTotalJumlahHarga);
        lblTotalJumlahDisc = (TextView)root.findViewById(R.id.lblTotalJumlahDisc);
        lblLabelNoNota = (TextView)root.findViewById(R.id.lblLabelNoNota);
        lblNoNota = (TextView)root.findViewById(R.id.lblNoNota);
        btnTanggal = (Button)root.findViewById(R.id.btnTanggal);
        lblTanggal = (TextView)root.findViewById(R.id.lblTanggal);
        lblLabelTanggal = (TextView)root.findViewById(R.id.lblLabelTanggal);
        lblKepadaYth = (TextView)root.findViewById(R.id.lblKepadaYth);
        lblNo = (TextView)root.findViewById(R.id.lblNo);
        lblQty = (TextView)root.findViewById(R.id.lblQty);
        lblNamaBarang = (TextView)root.findViewById(R.id.lblNamaBarang);
        lblHargaSatuan = (TextView)root.findViewById(R.id.lblHargaSatuan);
        lblJumlahHarga = (TextView)root.findViewById(R.id.lblJumlahHarga);
        lblJumlahDiskon = (TextView)root.findViewById(R.id.lblJumlahDiskon);
        lblLabelTotalQty = (TextView)root.findViewById(R.id.lblLabelTotalQty);
        lblHormatKami = (TextView)root.findViewById(R.id.lblHormatKami);
        lblQtyItem = (TextView)root.findViewById(R.id.lblQtyItem);
        lblSatuanItem = (TextView)root.findViewById(R.id.lblSatuanItem);

        // The layout's own left margins are stored as the defaults before any saved margin is
        // applied. If these reads ran after setMargins, the defaults would hold the saved values
        // and the dialog's Default button could no longer bring back the layout margins. Each read
        // happens only when the view's params are MarginLayoutParams.
        if (lblQty.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) lblQty.getLayoutParams();
            GlobalVars.PREF_DEFAULT_MARGINLABELQTY = p.leftMargin;
        }
        if (lblQtyItem.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) lblQtyItem.getLayoutParams();
            GlobalVars.PREF_DEFAULT_MARGINQTY = p.leftMargin;
        }
        if (lblSatuanItem.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) lblSatuanItem.getLayoutParams();
            GlobalVars.PREF_DEFAULT_MARGINSATUAN = p.leftMargin;
        }
        if (lblNamaBarang.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) lblNamaBarang.getLayoutParams();
            GlobalVars.PREF_DEFAULT_MARGINNAMABARANG = p.leftMargin;
        }

        // Saved screen margins for the header and item columns. A value of 0 is taken as "none
        // saved", and the checks below then leave the layout margin alone.
        GlobalVars.PREF_MARGINLABELQTY =
                Utils.bacaIntPreferences(getActivity(), GlobalVars.PREF_TAG_MARGINLABELQTY);
        GlobalVars.PREF_MARGINQTY =
                Utils.bacaIntPreferences(getActivity(), GlobalVars.PREF_TAG_MARGINQTY);
        GlobalVars.PREF_MARGINSATUAN =
                Utils.bacaIntPreferences(getActivity(), GlobalVars.PREF_TAG_MARGINSATUAN);
        GlobalVars.PREF_MARGINNAMABARANG =
                Utils.bacaIntPreferences(getActivity(), GlobalVars.PREF_TAG_MARGINNAMABARANG);

        // PDF margins are only loaded into GlobalVars here and are not applied to any view in this
        // fragment. The flag on the last line controls whether the variant and item-note rows line
        // up with the name column in getView.
        GlobalVars.PREF_MARGINLABELQTYPDF =
                Utils.bacaIntPreferences(getActivity(), GlobalVars.PREF_TAG_MARGINLABELQTYPDF);
        GlobalVars.PREF_MARGINSATUANPDF =
                Utils.bacaIntPreferences(getActivity(), GlobalVars.PREF_TAG_MARGINSATUANPDF);
        GlobalVars.PREF_MARGINNAMABARANGPDF =
                Utils.bacaIntPreferences(getActivity(), GlobalVars.PREF_TAG_MARGINNAMABARANGPDF);
        GlobalVars.PREF_MARGINCATATANITEM_SEJAJARNAMABARANG =
                Utils.bacaPreferences(getActivity(), GlobalVars.PREF_TAG_MARGINCATATANITEM_SEJAJARNAMABARANG);

        // Only nonzero saved margins are applied, so 0 keeps the margin from the layout. The same
        // rule is used for the item rows in getView.
        if (GlobalVars.PREF_MARGINLABELQTY != 0) {
            Utils.setMargins(lblQty, GlobalVars.PREF_MARGINLABELQTY);
        }
        if (GlobalVars.PREF_MARGINQTY != 0) {
            Utils.setMargins(lblQtyItem, GlobalVars.PREF_MARGINQTY);
        }
        if (GlobalVars.PREF_MARGINSATUAN != 0) {
            Utils.setMargins(lblSatuanItem, GlobalVars.PREF_MARGINSATUAN);
        }
        if (GlobalVars.PREF_MARGINNAMABARANG != 0) {
            Utils.setMargins(lblNamaBarang, GlobalVars.PREF_MARGINNAMABARANG);
        }

        // Unlike the screen margins, a PDF margin of 0 is replaced with its GlobalVars default, so
        // anything reading these fields later gets a concrete value.
        if (GlobalVars.PREF_MARGINLABELQTYPDF == 0) {
            GlobalVars.PREF_MARGINLABELQTYPDF = GlobalVars.PREF_DEFAULT_MARGINLABELQTYPDF;
        }
        if (GlobalVars.PREF_MARGINSATUANPDF == 0) {
            GlobalVars.PREF_MARGINSATUANPDF = GlobalVars.PREF_DEFAULT_MARGINSATUANPDF;
        }
        if (GlobalVars.PREF_MARGINNAMABARANGPDF == 0) {
            GlobalVars.PREF_MARGINNAMABARANGPDF = GlobalVars.PREF_DEFAULT_MARGINNAMABARANGPDF;
        }

        lblLabelSubTotal = (TextView)root.findViewById(R.id.lblLabelSubTotal);
        lblSubTotal = (TextView)root.findViewById(R.id.lblSubTotal);
        lblLabelDiskon = (TextView)root.findViewById(R.id.lblLabelDiskon);
        lblDiskonRp = (TextView)root.findViewById(R.id.lblDiskonRp);
        lblLabelPajak = (TextView)root.findViewById(R.id.lblLabelPajak);
        lblPajakRp = (TextView)root.findViewById(R.id.lblPajakRp);
        lblLabelPajak2 = (TextView)root.findViewById(R.id.lblLabelPajak2);
        lblPajak2Rp = (TextView)root.findViewById(R.id.lblPajak2Rp);
        lblLabelOngkir = (TextView)root.findViewById(R.id.lblLabelOngkir);
        lblOngkir = (TextView)root.findViewById(R.id.lblOngkir);
        lblLabelLainLain = (TextView)root.findViewById(R.id.lblLabelLainLain);
        lblLainLain = (TextView)root.findViewById(R.id.lblLainLain);
        lblLabelTotal = (TextView)root.findViewById(R.id.lblLabelTotal);
        lblLabelBayar = (TextView)root.findViewById(R.id.lblLabelBayar);
        lblTotal = (TextView)root.findViewById(R.id.lblTotal);
        lblBayar = (TextView)root.findViewById(R.id.lblBayar);
        lblSisa = (TextView)root.findViewById(R.id.lblSisa);
        lblLabelSisa = (TextView)root.findViewById(R.id.lblLabelSisa);
        lblCatatanKaki = (TextView)root.findViewById(R.id.lblCatatanKaki);
        imgLogo = (ImageView)root.findViewById(R.id.imgLogo);
        imgHormatKami = (ImageView)root.findViewById(R.id.imgHormatKami);
        imgTandaTerima = (ImageView)root.findViewById(R.id.imgTandaTerima);

        btnCatatan= (Button)root.findViewById(R.id.btnCatatan);
        lblLabelCatatan = (TextView)root.findViewById(R.id.lblLabelCatatan);
        btnTandaTerima = (Button)root.findViewById(R.id.btnTandaTerima);
        lblTandaTerima = (TextView)root.findViewById(R.id.lblTandaTerima);
        btnTambahTotal = (Button)root.findViewById(R.id.btnTambahTotal);
        lstItem = (ListView)root.findViewById(R.id.lstItem);
        lblWatermarkLunas = (TextView)root.findViewById(R.id.lblWatermarkLunas);

        // Captions taken from string resources. SetLabel may replace them with tbsetting values,
        // and it runs later in this method.
        lblLabelTanggal.setText(getResources().getString(R.string.preview_tanggal) + ":");
        btnTanggal.setText(getResources().getString(R.string.preview_tanggal));
        lblLabelTotalQty.setText(getResources().getString(R.string.preview_totalqty) + ":");
        lblLabelCatatan.setText(getResources().getString(R.string.preview_catatan) + ":");
        // Starts hidden. BacaTotal makes it visible only when the payment covers the total and the
        // setting that suppresses it is off.
        lblWatermarkLunas.setVisibility(View.GONE);

        // When prices are hidden, the price columns are set GONE so the table closes up. The
        // totals are set INVISIBLE so they still take up space, and hr3 and the totals button are
        // removed.
        if(bSembunyiHarga){
            lblHargaSatuan.setVisibility(View.GONE);
            lblJumlahHarga.setVisibility(View.GONE);
            lblLabelTotalJumlahHarga.setVisibility(View.GONE);
            lblTotalJumlahHarga.setVisibility(View.GONE);
            lblLabelTotalJumlahDisc.setVisibility(View.GONE);
            lblTotalJumlahDisc.setVisibility(View.GONE);
            lblLabelTotal.setVisibility(View.INVISIBLE);
            lblTotal.setVisibility(View.INVISIBLE);
            lblLabelBayar.setVisibility(View.INVISIBLE);
            lblBayar.setVisibility(View.INVISIBLE);
            lblLabelSisa.setVisibility(View.INVISIBLE);
            lblSisa.setVisibility(View.INVISIBLE);
            btnTambahTotal.setVisibility(View.GONE);
            hr3.setVisibility(View.GONE);
        }

        // Tapping the record number copies its shown text to the clipboard as plain text.
        lblNoNota.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(getActivity().CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("text",lblNoNota.getText().toString());
                clipboard.setPrimaryClip(clip);

                //tampilkan pesan
                Toast.makeText(getActivity(), "Text Copied", Toast.LENGTH_SHORT).show();
            }
        });
        // Edit guard shared by the note, totals and date buttons. When the record's Username is
        // non-empty and differs from GlobalVars.SETTING_USERNAME, the action goes ahead only if
        // MainActivity.getPemilikUsaha equals "1"; otherwise a toast is shown and nothing is
        // changed. username is filled by BacaData at the end of this method, before any click can
        // arrive.
        btnCatatan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!username.isEmpty() && !username.equals(GlobalVars.SETTING_USERNAME)){
                    if(!MainActivity.getPemilikUsaha.equals("1")) {
                        Toast.makeText(getActivity(), getResources().getString(R.string.cabang_tidakbisahapus), Toast.LENGTH_LONG).show();
                        return;
                    }
                }

                tampilPopupCatatan();
            }
        });
        // The flag is set before TandaTangan starts, so onResume redraws the signature image when
        // the user comes back. The image is drawn again whatever the other activity's result was.
        btnTandaTerima.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //pindah utk membuat Tanda Terima
                bTandaTerima = true;
                Intent i = new Intent(getActivity(), TandaTangan.class);
                i.putExtra("_no", _no);
                startActivityForResult(i, TANDATANGAN);
            }
        });
        // Opens Tambahan to edit the discount, tax, shipping and other amounts. It uses the same
        // edit guard as the note button.
        btnTambahTotal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!username.isEmpty() && !username.equals(GlobalVars.SETTING_USERNAME)){
                    if(!MainActivity.getPemilikUsaha.equals("1")) {
                        Toast.makeText(getActivity(), getResources().getString(R.string.cabang_tidakbisahapus), Toast.LENGTH_LONG).show();
                        return;
                    }
                }

                //tanya password dulu
                if(jumlah_cetak != 0) {
                    // Reached only when Cetak is nonzero. If a Passwd setting exists, Tambahan
                    // opens after the listener returns a nonzero result; with no password set it
                    // opens directly. A record with Cetak 0 skips the password entirely.
                    if (!Utils.BacaSetting(getActivity(), "Passwd").isEmpty()) {
                        Utils.TanyaPasswd(getActivity(), getResources().getString(R.string.password_popup_hapusnota), new Utils.ListenerPasswd() {
                            @Override
                            public void onReturnValue(int result) {
                                if (result != 0) {
                                    goTambahan();
                                }
                            }
                        });
                    }else{
                        goTambahan();
                    }
                }else{
                    goTambahan();
                }
            }
        });

        // Changing the date asks for the password whenever one is set, whatever the Cetak value.
        // goGantiTanggal runs only after a nonzero listener result.
        btnTanggal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!username.isEmpty() && !username.equals(GlobalVars.SETTING_USERNAME)){
                    if(!MainActivity.getPemilikUsaha.equals("1")) {
                        Toast.makeText(getActivity(), getResources().getString(R.string.cabang_tidakbisahapus), Toast.LENGTH_LONG).show();
                        return;
                    }
                }

                //Tanya password
                if(!Utils.BacaSetting(getActivity(), "Passwd").isEmpty()){
                    Utils.TanyaPasswd(getActivity(), getResources().getString(R.string.password_popup_gantitanggal), new Utils.ListenerPasswd() {
                        @Override
                        public void onReturnValue(int result) {
                            if(result != 0){
                                goGantiTanggal();
                            }
                        }
                    });
                }else{
                    goGantiTanggal();
                }
            }
        });
        // All five column header captions open the same margin dialog, so the table's column
        // positions can be adjusted from the header.
        lblNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialogAturMarginKolom();
            }
        });
        lblQty.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialogAturMarginKolom();
            }
        });
        lblNamaBarang.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialogAturMarginKolom();
            }
        });
        lblHargaSatuan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialogAturMarginKolom();
            }
        });
        lblJumlahHarga.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialogAturMarginKolom();
            }
        });

        // The demo message shows in demo mode. Otherwise it is hidden when the subscribed SKU is
        // BillingHelper.SKU_PREMIUM or the cloud subscription type is "PREMIUM", and shown in all
        // other cases.
        if(Utils.SedangDemo()){
            lblPesanDemo.setVisibility(View.VISIBLE);
        }else {
            if (BillingHelper.SUBSCRIBE_SKU.equals(BillingHelper.SKU_PREMIUM)) {
                lblPesanDemo.setVisibility(View.GONE);
            } else if (MainActivity.sAdaKonekCloud_TipeLangganan.equals("PREMIUM")) {
                lblPesanDemo.setVisibility(View.GONE);
            } else {
                lblPesanDemo.setVisibility(View.VISIBLE);
            }
        }

        // SetLabel must come first, because BacaData formats discount text with labeldisc and
        // BacaTotal picks the remaining or change captions and hides rows whose caption is "---"
        // or a single space.
        SetLabel();
        BacaData();

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Consumes the flag set by the receipt button, so the signature image is reloaded only
        // after a return from TandaTangan and not on every resume.
        if(bTandaTerima){
            bTandaTerima = false;

            Utils.TampilTandaTerima(getActivity(), imgTandaTerima, _no);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled result from either request code reloads the full page with BacaData and
        // returns early, so the totals-only path below never sees it.
        if(resultCode == Activity.RESULT_CANCELED){
            BacaData();
            return;
        }

        // A successful return from Tambahan reloads only the totals block from tbjual and marks
        // the list screen dirty. The item rows are not read again.
        if(requestCode == TAMBAHTOTAL && resultCode == Activity.RESULT_OK){
            DaftarNota.isDirty=true;
            BacaTotal();
        }
    }

    /**
     * Passes the values BacaTotal last loaded, together with _no and the table name, so Tambahan
     * opens with the current settings. In hidden-price mode BacaTotal never fills them, but the
     * button that calls this is GONE in that mode.
     */
    private void goTambahan(){
        Intent i = new Intent(getActivity(), Tambahan.class);
        i.putExtra("_no", _no);
        i.putExtra("tabel", "tbjual");
        i.putExtra("input_bDiskon", input_bDiskon);
        i.putExtra("input_Diskon", input_Diskon);
        i.putExtra("input_bPajak", input_bPajak);
        i.putExtra("input_bInclusive", input_bInclusive);
        i.putExtra("input_PajakPersen", input_PajakPersen);
        i.putExtra("input_bPajak2", input_bPajak2);
        i.putExtra("input_Pajak2Persen", input_Pajak2Persen);
        i.putExtra("input_bOngkir", input_bOngkir);
        i.putExtra("input_Ongkir", input_Ongkir);
        i.putExtra("input_bLainLain", input_bLainLain);
        i.putExtra("input_LabelLainLain", input_LabelLainLain);
        i.putExtra("input_LainLain", input_LainLain);
        startActivityForResult(i, TAMBAHTOTAL);
    }

    /**
     * Opens a date picker seeded with the stored date. On a pick it writes the new Tanggal and the
     * current time to tbjual. When the date differs from prev_tanggal it also gives the record's
     * stock back before the write and takes it out again after, then records both dates for
     * recalculation.
     */
    private void goGantiTanggal(){
        // The database date is turned into a display date, which indoYY, indoMM and indoDD then
        // split up. The month is reduced by one because DatePickerDialog months start at zero.
        String indodate = Utils.DBDateToIndoDate(input_tanggal);

        DatePickerDialog dialog = new DatePickerDialog(getActivity(),
            new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker datePicker, int i, int i1, int i2) {
                    // Builds the date in the database format: the picker's zero-based month gets 1
                    // added and month and day are padded to two digits. For example, month index 0
                    // and day 7 give year-01-07.
                    input_tanggal = i + "-" +
                            String.format("%02d", i1+1)
                            + "-" + String.format("%02d",i2);

                    // The stock is moved only when the picked date differs from the stored one, so
                    // choosing the same date again just updates the time. posInputNota is reset to
                    // -1 on this path.
                    if(!prev_tanggal.equals(input_tanggal)){
                        //Saat ubah tanggal, kembalikan stok semula
                        DaftarNota.posInputNota = -1;
                        // Adds back to each tbbarang row the sum of QtyK for this record with the
                        // same NamaBarang and SatuanK. It skips any item that has a nonzero
                        // tbkoreksistok entry for the same item, unit and KodeCabang dated at or
                        // after the record's Tanggal||Waktu. It runs before tbjual is updated, so
                        // that check uses the old date and time.
                        String qt = "UPDATE tbbarang SET " +
                                "Stok=Stok+" +
                                "(SELECT IFNULL(SUM(QtyK),0) " +
                                "FROM tbjualitem " +
                                "WHERE _no='" + _no + "' " +
                                " AND NamaBarang=tbbarang.NamaBarang " +
                                " AND SatuanK=tbbarang.Satuan " +
                                "GROUP BY NamaBarang, SatuanK)" +
                                " WHERE EXISTS (" +
                                "SELECT tbjual.IDExim " +
                                "FROM tbjual, tbjualitem " +
                                "WHERE tbjualitem._no='" + _no + "' " +
                                " AND tbjualitem.NamaBarang=tbbarang.NamaBarang " +
                                " AND tbjualitem.SatuanK=tbbarang.Satuan " +
                                " AND tbjualitem._no=tbjual._no" +
                                " AND NOT EXISTS (SELECT tbK.IDExim FROM tbkoreksistok tbK WHERE tbK.NamaBarang=tbjualitem.NamaBarang AND tbK.Satuan=tbjualitem.SatuanK" +
                                " AND tbK.KodeCabang=tbjual.KodeCabang AND tbK.Koreksi<>0" +
                                " AND (tbK.Tanggal||tbK.Waktu)>=(tbjual.Tanggal||tbjual.Waktu))" +
                                " GROUP BY NamaBarang, SatuanK) ;";
                        DBHelper db = new DBHelper(getActivity(), GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
                        SQLiteDatabase dbs = db.getWritableDatabase();
                        dbs.execSQL(qt);

                        // Variant stock is given back through Utils with "+" after the tbbarang
                        // update, on its own database handle from Utils.
                        Utils.updateStokVarianPerNota(getActivity(), "tbjual", _no, "+");

                        dbs.close();
                        db.close();
                    }

                    // The time is reset to the current clock time, so the new Tanggal||Waktu used
                    // by the deduction below holds the picked date with the current time.
                    Calendar c = Calendar.getInstance();
                    SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
                    input_waktu = sdf.format(c.getTime());

                    // The label shows the new date at once, before the database write, using the
                    // same month-name format as BacaData.
                    String indodate = Utils.DBDateToIndoBulanDate(getActivity(), input_tanggal);
                    lblTanggal.setText(indodate);

                    DBHelper db = new DBHelper(getContext(), GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
                    SQLiteDatabase dbs = db.getWritableDatabase();

                    // bUpload is cleared together with the date and time change, as in the note
                    // update.
                    String q = "UPDATE tbjual SET " +
                            FIELD_TANGGAL + "='" + input_tanggal + "', " +
                            FIELD_WAKTU + "='" + input_waktu + "', " +
                            "bUpload=0 " +
                            "WHERE _no='" + _no + "';";
                    dbs.execSQL(q);

                    //update stok
                    if(!prev_tanggal.equals(input_tanggal)){
                        //update keluar Stok
                        //ada update tbbarang
                        DaftarNota.posInputNota = -1;
                        // The same query as the restore above with the sign reversed. It runs
                        // after tbjual holds the new date, so the correction-entry check now
                        // compares against the new Tanggal||Waktu. Moving this before the tbjual
                        // update would make both queries use the old date.
                        String qt = "UPDATE tbbarang SET " +
                                "Stok=Stok-" +
                                "(SELECT IFNULL(SUM(QtyK),0) " +
                                "FROM tbjualitem " +
                                "WHERE _no='" + _no + "' " +
                                " AND NamaBarang=tbbarang.NamaBarang " +
                                " AND SatuanK=tbbarang.Satuan " +
                                "GROUP BY NamaBarang, SatuanK)" +
                                " WHERE EXISTS (" +
                                "SELECT tbjual.IDExim " +
                                "FROM tbjual, tbjualitem " +
                                "WHERE tbjualitem._no='" + _no + "' " +
                                " AND tbjualitem.NamaBarang=tbbarang.NamaBarang " +
                                " AND tbjualitem.SatuanK=tbbarang.Satuan " +
                                " AND tbjualitem._no=tbjual._no" +
                                " AND NOT EXISTS (SELECT tbK.IDExim FROM tbkoreksistok tbK WHERE tbK.NamaBarang=tbjualitem.NamaBarang AND tbK.Satuan=tbjualitem.SatuanK" +
                                " AND tbK.KodeCabang=tbjual.KodeCabang AND tbK.Koreksi<>0" +
                                " AND (tbK.Tanggal||tbK.Waktu)>=(tbjual.Tanggal||tbjual.Waktu))" +
                                " GROUP BY NamaBarang, SatuanK) ;";
                        dbs.execSQL(qt);
                        // Variant stock is taken out with "-", matching the "+" call made before
                        // the date changed.
                        Utils.updateStokVarianPerNota(getActivity(), "tbjual", _no, "-");
                    }
                    // Logged at error level, so the old and new dates appear in logcat even when
                    // lower levels are filtered.
                    Log.e("PREVIEW_A4", "UBAH TANGGAL DARI " + prev_tanggal + " MENJADI " + input_tanggal);

                    // Both the old and the new date are passed for recalculation before
                    // prev_tanggal moves on. If this ran after the assignment below, the new date
                    // would be passed twice and the old date would be lost.
                    Utils.catatTanggalRecalc(getActivity(), Utils.MATransaksi.Jual, prev_tanggal);
                    Utils.catatTanggalRecalc(getActivity(), Utils.MATransaksi.Jual, input_tanggal);
                    // Keeps prev_tanggal in step with the stored date, so a second pick in the
                    // same session compares against the date just saved.
                    prev_tanggal = input_tanggal;

                    DaftarNota.isDirty=true;

                    dbs.close();
                    db.close();
                }
            },
            Utils.indoYY(indodate),
            Utils.indoMM(indodate)-1,
                Utils.indoDD(indodate));

        dialog.show();
    }

    /**
     * Bound in onCreateView together with the other views, although it is declared here. Its
     * layout margin becomes the default item quantity margin.
     */
    TextView lblQtyItem;
    /**
     * Reloads everything shown except the captions: shop data from tbsetting, header fields from
     * tbjual and item rows from tbjualitem. It then rebuilds the list, redraws the images, adjusts
     * the header for the logo and finally calls BacaTotal.
     */
    private void BacaData(){
        // The list and sums are cleared first, so reloading after a cancelled result or a margin
        // change does not add rows or totals twice.
        arrList.clear();
        totalqty = 0;
        totaljumlahharga = 0;
        totaljumlahdisc = 0;
        // One database handle is kept for the whole method and closed at the end. The BacaTotal
        // call near the end opens and closes its own handle while this one is still open.
        DBHelper db = new DBHelper(getContext(), GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
        SQLiteDatabase dbs = db.getWritableDatabase();
        String q = "SELECT * FROM tbsetting";

        String _namatoko = "";
        String _alamattoko = "";
        String _telepontoko = "";
        String _catatankaki = "";

        // Only the first tbsetting row is read. When the table is empty, the shop labels keep
        // their layout text and the local strings stay empty.
        Cursor c = dbs.rawQuery(q, null);
        if(c!=null && c.moveToFirst() ){
            _namatoko = c.getString(c.getColumnIndexOrThrow(FIELD_NAMATOKO));
            lblNamaToko.setText(_namatoko);

            _alamattoko = c.getString(c.getColumnIndexOrThrow(FIELD_ALAMATTOKO));
            // An empty shop address removes its line. Non-empty text sets it back to VISIBLE,
            // which matters when the method runs again.
            if(_alamattoko.isEmpty()){
                lblAlamatToko.setVisibility(View.GONE);
            }else {
                lblAlamatToko.setText(_alamattoko);
                lblAlamatToko.setVisibility(View.VISIBLE);
            }

            _telepontoko = c.getString(c.getColumnIndexOrThrow(FIELD_TELEPONTOKO));
            lblTeleponToko.setText(_telepontoko);

            _catatankaki = c.getString(c.getColumnIndexOrThrow(FIELD_CATATANKAKI));
        }
        c.close();

        // Loads the record's header. prev_tanggal is set from the same column, so goGantiTanggal
        // later compares against the date stored in the database.
        q = "SELECT * FROM tbjual WHERE _no='" + _no + "'";
        c = dbs.rawQuery(q, null);
        if(c!=null && c.moveToFirst() ){
            input_nonota = c.getString(c.getColumnIndexOrThrow(FIELD_NONOTA));
            input_tanggal = c.getString(c.getColumnIndexOrThrow(FIELD_TANGGAL));
            prev_tanggal = c.getString(c.getColumnIndexOrThrow(FIELD_TANGGAL));
            input_waktu = c.getString(c.getColumnIndexOrThrow(FIELD_WAKTU));
            input_nama = c.getString(c.getColumnIndexOrThrow(FIELD_NAMA));
            input_alamat = c.getString(c.getColumnIndexOrThrow(FIELD_ALAMAT));
            input_telepon = c.getString(c.getColumnIndexOrThrow(FIELD_TELEPON));
            input_catatan = c.getString(c.getColumnIndexOrThrow(FIELD_CATATAN));
            jumlah_cetak = c.getInt(c.getColumnIndexOrThrow(FIELD_CETAK));
            username = c.getString(c.getColumnIndexOrThrow(FIELD_USERNAME));

            // The footer text comes from the tbsetting template combined with this record's
            // display date and time.
            lblCatatanKaki.setText(Utils.formatCatatanKaki(_catatankaki, Utils.DBDateToIndoDate(input_tanggal), input_waktu));
            lblNoNota.setText(input_nonota);
            // An empty record number hides both the value and its caption. Nothing here makes them
            // visible again.
            if(input_nonota.isEmpty()){
                lblLabelNoNota.setVisibility(View.GONE);
                lblNoNota.setVisibility(View.GONE);
            }

            String indodate = Utils.DBDateToIndoBulanDate(getActivity(), input_tanggal);
            lblTanggal.setText(indodate);
            lblNamaPelanggan.setText(input_nama);
            lblAlamatPelanggan.setText(input_alamat);
            lblTeleponPelanggan.setText(input_telepon);
            lblCatatan.setText(input_catatan);
        }
        c.close();

        // Collects the distinct units of all item rows. The unit is added after the total quantity
        // only when there is exactly one.
        ArrayList<String> listsatuan = new ArrayList<String>();

        // A LEFT JOIN keeps item rows whose name and unit match no tbbarang row. IFNULL gives them
        // an empty Barcode, so the description format below is skipped and the plain name is
        // shown.
        q = "SELECT tbjualitem.*, " +
                "IFNULL(tbbarang.Barcode,'') Barcode " +
                "FROM tbjualitem " +
                "LEFT JOIN tbbarang ON " +
                "tbjualitem.NamaBarang=tbbarang.NamaBarang " +
                "AND tbjualitem.SatuanK=tbbarang.Satuan " +
                "WHERE tbjualitem._no='" + _no + "' ORDER BY tbjualitem.UrutanItem ASC";
        c = dbs.rawQuery(q, null);
        double totalharga = 0;
        if (c != null && c.moveToFirst()) {
            // The row number counts from 1 in display order, so gaps in UrutanItem do not show.
            int no = 0;
            do {
                //ditampilkan juga
                no++;
                input_namabarang = c.getString(c.getColumnIndexOrThrow(FIELD_NAMABARANG));

                int urutan = c.getInt(c.getColumnIndexOrThrow(FIELD_URUTANITEM));
                String barcode = c.getString(c.getColumnIndexOrThrow(FIELD_BARCODE));
                String namabarang = c.getString(c.getColumnIndexOrThrow(FIELD_NAMABARANG));
                // When a barcode exists, the name becomes the GlobalVars.SETTINGLAIN_DESKRIPSIITEM
                // template, with the barcode hint placeholder replaced by the barcode and the
                // description placeholder replaced by the name. Both placeholders are string
                // resources.
                if(!barcode.isEmpty()){
                    String format = GlobalVars.SETTINGLAIN_DESKRIPSIITEM;
                    format = format.replace(getResources().getString(R.string.hint_barcode), barcode);
                    format = format.replace(getResources().getString(R.string.select_deskripsiitem_1), namabarang);
                    input_namabarang = format;
                }

                input_qty = c.getDouble(c.getColumnIndexOrThrow(FIELD_QTY));
                input_satuan = c.getString(c.getColumnIndexOrThrow(FIELD_SATUAN));
                input_hargasatuan = c.getDouble(c.getColumnIndexOrThrow(FIELD_HARGASATUAN));
                // A space is added to the discount and note text, so the emptiness checks that
                // follow use trim.
                input_diskon = c.getString(c.getColumnIndexOrThrow(FIELD_DISKON)) + " ";
                input_jumlahharga = c.getDouble(c.getColumnIndexOrThrow(FIELD_JUMLAHHARGA));
                input_jumlahdiskon = 0;
                input_catatanitem = c.getString(c.getColumnIndexOrThrow(FIELD_CATATANITEM)) + " ";

                // When a discount is present and discount amounts are not hidden, the line amount
                // is recomputed as qty times unit price, and the discount becomes qty times the
                // value Utils.hitungDiskon gives for the unit price and discount text. For
                // example, qty 2 at price 50 gives a line amount of 100 and a discount of twice
                // the per-unit figure. Otherwise the stored JumlahHarga is used and the discount
                // stays 0.
                if(!bSembunyiJumlahDiskon){
                    if(!input_diskon.trim().isEmpty()){
                        input_jumlahharga = input_qty * input_hargasatuan;
                        input_jumlahdiskon = (input_qty * Utils.hitungDiskon(input_hargasatuan, input_diskon));
                    }
                }

                totaljumlahharga = totaljumlahharga + input_jumlahharga;
                totaljumlahdisc = totaljumlahdisc + input_jumlahdiskon;
                // Sums unit prices only to decide on the unit suffix below; it is never shown.
                totalharga = totalharga + input_hargasatuan;

                if(!listsatuan.contains(input_satuan)){
                    listsatuan.add(input_satuan);
                }

                totalqty = totalqty + input_qty;

                //set HashMap
                HashMap<String, String> map = new HashMap<String, String>();
                map.put(FIELD_NOITEM, no + "");
                map.put(FIELD_NAMABARANG, input_namabarang);
                map.put(FIELD_QTY, Utils.formatQty(input_qty));
                map.put(FIELD_SATUAN, input_satuan);
                // With the zero-price setting on, a unit price of 0 leaves both the price and the
                // line amount blank.
                map.put(FIELD_HARGASATUAN, (input_hargasatuan==0 && GlobalVars.SETTINGLAIN_HARGANOLTIDAKTAMPIL? "": Utils.formatCurHargaSatuan(input_hargasatuan)));
                // A line with a discount shows the caption plus the discount text, and its amount
                // in parentheses. A line without one gets empty strings, which the adapter uses to
                // hide both cells.
                if(!input_diskon.trim().isEmpty()) {
                    map.put(FIELD_DISKON, labeldisc + " " + input_diskon);
                    map.put(FIELD_JUMLAHDISKON, "(" + Utils.formatCur(input_jumlahdiskon) + ")");
                }else{
                    map.put(FIELD_DISKON, "");
                    map.put(FIELD_JUMLAHDISKON, "");
                }
                map.put(FIELD_JUMLAHHARGA, (input_hargasatuan==0 && GlobalVars.SETTINGLAIN_HARGANOLTIDAKTAMPIL? "": Utils.formatCur(input_jumlahharga)));
                map.put(FIELD_CATATANITEM, input_catatanitem);
                // Variant text is fetched per row by UrutanItem through Utils, in a separate
                // lookup on top of this cursor.
                map.put(FIELD_VARIAN, Utils.stringVarian(getActivity(), "tbjual", _no, urutan));

                arrList.add(map);

            } while (c.moveToNext());
        }

        String sSatuan = "";
        // The unit is added only when all items share one unit and all unit prices add up to 0.
        // Three rows in "box" at price 0 with qty 1, 1 and 1 show 3 followed by " box"; a second
        // unit or any nonzero price shows the bare number.
        if(listsatuan.size()==1 && totalharga==0){
            sSatuan = " " + listsatuan.get(0);
        }
        lblTotalQty.setText(Utils.formatQty(totalqty) + sSatuan);

        c.close();

        // The adapter is built after the loop, so it gets the complete arrList. setListView
        // creates a new adapter on each load.
        setListView();
        Utils.TampilLogo(getActivity(), imgLogo);
        Utils.TampilHormatKami(getActivity(), imgHormatKami);
        Utils.TampilTandaTerima(getActivity(), imgTandaTerima, _no);

        // The cast expects imgLogo to hold a BitmapDrawable after Utils.TampilLogo. A null bitmap
        // inside it hides the logo and gives the shop name a start margin of 4 in place of the
        // space next to the logo.
        BitmapDrawable draw = (BitmapDrawable) imgLogo.getDrawable();
        Bitmap bitmap = draw.getBitmap();
        if(bitmap==null){
            imgLogo.setVisibility(View.GONE);

            View v = lblNamaToko;
            if (v.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
                p.setMarginStart(4);
                v.requestLayout();
            }

        }else {

            // When a logo exists but the shop name, address and phone are all empty, the logo is
            // shown at its natural size, and its END and BOTTOM constraints in layoutKop are
            // cleared so it is no longer bound to the header's width and height.
            if (_namatoko.isEmpty() && _alamattoko.isEmpty() && _telepontoko.isEmpty()) {
                //ada logo, namatoko, alamat dan telepon kosong
                //logo dengan ukuran sebenarnya
                ViewGroup.LayoutParams layoutParams = imgLogo.getLayoutParams();
                layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                imgLogo.setLayoutParams(layoutParams);

                //Atur ulang constraint kop

                ConstraintLayout layout = (ConstraintLayout) root.findViewById(R.id.layoutKop);
                ConstraintSet set = new ConstraintSet();
                set.clone(layout);
                set.clear(R.id.imgLogo, ConstraintSet.END);
                set.clear(R.id.imgLogo, ConstraintSet.BOTTOM);
                set.applyTo(layout);
            }
        }

        // BacaTotal runs last because it uses totaljumlahdisc and totaljumlahharga from the item
        // loop and the captions that SetLabel set.
        BacaTotal();

        dbs.close();
        db.close();
    }

    @Override
    public void BacaTotal(){
        // In hidden-price mode nothing is loaded, so input_total and input_sisa keep their
        // previous values, which are 0 if nothing was ever loaded.
        if(bSembunyiHarga){
            return;
        }

        DBHelper db = new DBHelper(getContext(), GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
        SQLiteDatabase dbs = db.getWritableDatabase();
        String q = "SELECT * FROM tbjual WHERE _no='" + _no + "'";

        Cursor c = dbs.rawQuery(q, null);
        if(c!=null && c.moveToFirst() ){
            input_SubTotal = c.getDouble(c.getColumnIndexOrThrow(FIELD_SUBTOTAL));
            input_bDiskon = c.getInt(c.getColumnIndexOrThrow(FIELD_bDISKON))==1;
            input_Diskon = c.getString(c.getColumnIndexOrThrow(FIELD_DISKON));
            input_DiskonRp = c.getDouble(c.getColumnIndexOrThrow(FIELD_DISKONRP));
            input_bPajak = c.getInt(c.getColumnIndexOrThrow(FIELD_bPAJAK))==1;
            input_bInclusive = c.getInt(c.getColumnIndexOrThrow(FIELD_bINCLUSIVE))==1;
            input_PajakPersen = c.getDouble(c.getColumnIndexOrThrow(FIELD_PAJAKPERSEN));
            input_PajakRp = c.getDouble(c.getColumnIndexOrThrow(FIELD_PAJAKRP));
            input_bPajak2 = c.getInt(c.getColumnIndexOrThrow(FIELD_bPAJAK2))==1;
            input_Pajak2Persen = c.getDouble(c.getColumnIndexOrThrow(FIELD_PAJAK2PERSEN));
            input_Pajak2Rp = c.getDouble(c.getColumnIndexOrThrow(FIELD_PAJAK2RP));
            input_bOngkir = c.getInt(c.getColumnIndexOrThrow(FIELD_bONGKIR))==1;
            input_Ongkir = c.getDouble(c.getColumnIndexOrThrow(FIELD_ONGKIR));
            input_bLainLain = c.getInt(c.getColumnIndexOrThrow(FIELD_bLAINLAIN))==1;
            input_LabelLainLain = c.getString(c.getColumnIndexOrThrow(FIELD_LABELLAINLAIN));
            input_LainLain = c.getDouble(c.getColumnIndexOrThrow(FIELD_LAINLAIN));
            input_total = c.getDouble(c.getColumnIndexOrThrow(FIELD_TOTAL));
            input_bayar = c.getDouble(c.getColumnIndexOrThrow(FIELD_BAYAR));
            // Both values are reset on each load. sisa is set first and the branches below only
            // fill kembali. For a total of 100 and a payment of 150, sisa is -50 and kembali 50;
            // for a payment of 40, sisa is 60 and kembali 0.
            input_sisa = input_total - input_bayar;
            input_kembali = 0;

            // A negative total reverses the comparison. For a total of -100 and a payment of -150,
            // kembali is -50 and sisa is 50, so the same display rules apply with the signs
            // flipped.
            if(input_total>=0){
                if(input_bayar > input_total){
                    input_kembali = input_bayar - input_total;
                }else if(input_bayar < input_total){
                    input_sisa = input_total - input_bayar;
                }
            }else{
                if(input_bayar < input_total){
                    input_kembali = input_bayar - input_total;
                }else if(input_bayar > input_total){
                    input_sisa = input_total - input_bayar;
                }
            }

            // The item-total row is removed when either of its captions is "---" or a single
            // space, or when discount amounts are hidden.
            if(lblLabelTotalJumlahDisc.getText().toString().equals("---")||lblLabelTotalJumlahDisc.getText().toString().equals(" ")||
            lblLabelTotalJumlahHarga.getText().toString().equals("---")||lblLabelTotalJumlahHarga.getText().toString().equals(" ")||
                    bSembunyiJumlahDiskon){
                hr3.setVisibility(View.GONE);
                lblLabelTotalJumlahHarga.setVisibility(View.GONE);
                lblLabelTotalJumlahDisc.setVisibility(View.GONE);
                lblTotalJumlahHarga.setVisibility(View.GONE);
                lblTotalJumlahDisc.setVisibility(View.GONE);
            }else{
                // The row shows the gross line total and the total discount only when some line
                // has a discount. With none it is removed, since it would repeat the subtotal.
                if(totaljumlahdisc>0){
                    lblTotalJumlahHarga.setText(Utils.formatCur(totaljumlahharga));
                    lblTotalJumlahDisc.setText("(" + Utils.formatCur(totaljumlahdisc) + ")");
                }else{
                    hr3.setVisibility(View.GONE);
                    lblLabelTotalJumlahHarga.setVisibility(View.GONE);
                    lblLabelTotalJumlahDisc.setVisibility(View.GONE);
                    lblTotalJumlahHarga.setVisibility(View.GONE);
                    lblTotalJumlahDisc.setVisibility(View.GONE);
                }
            }

            //set visibility = GONE
            lblSubTotal.setVisibility(View.GONE);
            // All adjustment rows are first set GONE, so a reload after Tambahan turns off a flag
            // cleanly and does not leave the old row showing.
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

            // The subtotal row appears only when at least one of the five adjustments is on.
            // Without any, the total stands alone.
            if(input_bDiskon || input_bPajak || input_bPajak2 || input_bOngkir || input_bLainLain) {
                lblSubTotal.setText(Utils.formatCur(input_SubTotal));
                lblSubTotal.setVisibility(View.VISIBLE);
                lblLabelSubTotal.setVisibility(View.VISIBLE);

                if (input_bDiskon) {
                    lblDiskonRp.setText("(" + Utils.formatCur(input_DiskonRp) + ")");
                    // The discount text is added to the caption only when it contains "%". A fixed
                    // amount shows just the caption next to the amount.
                    String labeldiskon = labelDISKON + (input_Diskon.indexOf("%")>=0?" " + input_Diskon:"");
                    lblLabelDiskon.setText(labeldiskon);
                    lblDiskonRp.setVisibility(View.VISIBLE);
                    lblLabelDiskon.setVisibility(View.VISIBLE);
                }
                if (input_bPajak) {
                    lblPajakRp.setText(Utils.formatCur(input_PajakRp));
                    // The caption is built as the tax caption, then the inclusive caption when
                    // bInclusive is set, then the formatted percent followed by "%".
                    String labelpajak = labelPAJAK + (input_bInclusive?" " + labelINCLUSIVE:"") +
                            " " + Utils.formatPersen(input_PajakPersen) + "%";
                    lblLabelPajak.setText(labelpajak);
                    lblPajakRp.setVisibility(View.VISIBLE);
                    lblLabelPajak.setVisibility(View.VISIBLE);
                }
                if (input_bPajak2) {
                    lblPajak2Rp.setText(Utils.formatCur(input_Pajak2Rp));
                    String labelpajak2 = labelPAJAK2 + " " + Utils.formatPersen(input_Pajak2Persen) + "%";
                    lblLabelPajak2.setText(labelpajak2);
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
                    // The caption comes straight from the cursor's LabelLainLain column. When it
                    // is empty, the caption from SetLabel or the layout stays.
                    String labellainlain = c.getString(c.getColumnIndexOrThrow(FIELD_LABELLAINLAIN));
                    if(!labellainlain.isEmpty()){
                        lblLabelLainLain.setText(labellainlain);
                    }
                    lblLainLain.setVisibility(View.VISIBLE);
                    lblLabelLainLain.setVisibility(View.VISIBLE);
                }
            }
            lblTotal.setText(Utils.formatCur(input_total));
            lblBayar.setText(Utils.formatCur(input_bayar));

            // For a non-negative total, the change caption and the watermark are used when kembali
            // is at least 0 and sisa is at most 0, which includes an exact payment where both are
            // 0. A negative total uses the mirrored test.
            if(input_total>=0){
                if((input_kembali>=0&&input_sisa<=0)){
                    lblLabelSisa.setText(labelKEMBALI);
                    lblSisa.setText(Utils.formatCur(input_kembali));
                    if(!GlobalVars.SETTINGLAIN_JANGANTAMPILWATERMARKLUNAS) {
                        lblWatermarkLunas.setVisibility(View.VISIBLE);
                    }
                }
            }else{
                if((input_kembali<=0&&input_sisa>=0)){
                    lblLabelSisa.setText(labelKEMBALI);
                    lblSisa.setText(Utils.formatCur(input_kembali));
                    if(!GlobalVars.SETTINGLAIN_JANGANTAMPILWATERMARKLUNAS) {
                        lblWatermarkLunas.setVisibility(View.VISIBLE);
                    }
                }
            }
            // When there is something left to pay, the remaining caption and sisa replace whatever
            // the block above set, and the watermark is hidden. For a total of 100 and a payment
            // of 40 this shows 60.
            if((input_total>=0&&input_sisa>0) || (input_total<0&&input_sisa<0)){
                lblLabelSisa.setText(labelSISA);
                lblSisa.setText(Utils.formatCur(input_sisa));
                if(!GlobalVars.SETTINGLAIN_JANGANTAMPILWATERMARKLUNAS) {
                    lblWatermarkLunas.setVisibility(View.GONE);
                }
            }
            // A caption of "---" or a single space hides that caption and its value but keeps
            // their space. A hidden paid row also removes the watermark.
            if(lblLabelTotal.getText().toString().equals("---") || lblLabelTotal.getText().toString().equals(" ")){
                lblLabelTotal.setVisibility(View.INVISIBLE);
                lblTotal.setVisibility(View.INVISIBLE);
            }
            if(lblLabelBayar.getText().toString().equals("---") || lblLabelBayar.getText().toString().equals(" ")){
                lblLabelBayar.setVisibility(View.INVISIBLE);
                lblBayar.setVisibility(View.INVISIBLE);
                lblWatermarkLunas.setVisibility(View.GONE);
            }
            if(lblLabelSisa.getText().toString().equals("---") || lblLabelSisa.getText().toString().equals(" ")){
                lblLabelSisa.setVisibility(View.INVISIBLE);
                lblSisa.setVisibility(View.INVISIBLE);
            }

            // Hiding the signature caption also hides its image, and a hidden receipt button also
            // hides the receipt caption and image. These checks sit inside the cursor block, so
            // they run only when the record row was found.
            if(lblHormatKami.getText().toString().equals("---")||lblHormatKami.getText().toString().equals(" ")){
                lblHormatKami.setVisibility(View.INVISIBLE);
                imgHormatKami.setVisibility(View.INVISIBLE);
            }
            if(btnTandaTerima.getText().toString().equals("---")||btnTandaTerima.getText().toString().equals(" ")){
                btnTandaTerima.setVisibility(View.INVISIBLE);
                lblTandaTerima.setVisibility(View.INVISIBLE);
                imgTandaTerima.setVisibility(View.INVISIBLE);
            }
        }
        // The cursor is closed outside the found-row block, so a missing record still releases it.
        c.close();

        dbs.close();
        db.close();
    }

    /**
     * Returns the value from the last BacaTotal load. It is unchanged in hidden-price mode.
     */
    @Override
    public double getSisa(){
        return input_sisa;
    }
    @Override
    public double getTotal(){
        return input_total;
    }
    /**
     * Reads the label rather than input_nama, so it gives what is on screen.
     */
    @Override
    public String getNamaPelanggan(){
        return lblNamaPelanggan.getText().toString();
    }

    @Override
    public void HideButton() {
        btnTanggal.setVisibility(View.INVISIBLE);
        btnTambahTotal.setVisibility(View.INVISIBLE);
        btnCatatan.setVisibility(View.INVISIBLE);
        btnTandaTerima.setVisibility(View.INVISIBLE);

        lblLabelTanggal.setVisibility(View.VISIBLE);
        if(btnTandaTerima.getText().toString().equals("---")||btnTandaTerima.getText().toString().equals(" ")){
            lblTandaTerima.setVisibility(View.INVISIBLE);
        }else{
            lblTandaTerima.setVisibility(View.VISIBLE);
        }
        if(!lblCatatan.getText().toString().isEmpty()) {
            lblLabelCatatan.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void ShowButton() {
        // Reverses HideButton. The totals button comes back only when the hidden-price preference
        // is off, and that preference is read again here rather than from the field.
        btnTanggal.setVisibility(View.VISIBLE);
        if(!Utils.bacaPreferences(getActivity(), GlobalVars.PREF_SEMBUNYIHARGA)) {
            btnTambahTotal.setVisibility(View.VISIBLE);
        }
        btnCatatan.setVisibility(View.VISIBLE);
        if(btnTandaTerima.getText().toString().equals("---")||btnTandaTerima.getText().toString().equals(" ")){
            btnTandaTerima.setVisibility(View.INVISIBLE);
        }else{
            btnTandaTerima.setVisibility(View.VISIBLE);
        }

        lblLabelTanggal.setVisibility(View.INVISIBLE);
        lblLabelCatatan.setVisibility(View.INVISIBLE);
        lblTandaTerima.setVisibility(View.INVISIBLE);
    }

    /**
     * Edits the record's note in a title-less dialog 90% of the screen wide, saves it to tbjual
     * and updates the label on screen. Cancel only closes the dialog.
     */
    private void tampilPopupCatatan(){
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.popup_catatan);

        int width = (int)(getResources().getDisplayMetrics().widthPixels*0.90);
        int height = ViewGroup.LayoutParams.WRAP_CONTENT;
        dialog.getWindow().setLayout(width, height);

        TextView btnBatal = (TextView)dialog.findViewById(R.id.btnBatal);
        TextView btnOk = (TextView)dialog.findViewById(R.id.btnOK);
        final EditText txtCatatan = (EditText)dialog.findViewById(R.id.txtCatatan);
        txtCatatan.setText(input_catatan);

        btnBatal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The text is trimmed before saving, so spaces alone are saved as an empty note.
                input_catatan = txtCatatan.getText().toString().trim();

                //simpan ke tbjual
                DBHelper db = new DBHelper(getContext(), GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
                SQLiteDatabase dbs = db.getWritableDatabase();
                // The text goes through Utils.valid before it is put into the statement. bUpload
                // is cleared, as in the date update.
                String qt = "UPDATE tbjual SET " +
                        FIELD_CATATAN + "='" + Utils.valid(input_catatan) + "', " +
                        "bUpload=0 " +
                        "WHERE _no='" + _no + "';";
                dbs.execSQL(qt);

                dbs.close();
                db.close();

                lblCatatan.setText(input_catatan);

                // The list screen is marked dirty after the save, before the dialog closes.
                DaftarNota.isDirty=true;
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Binds arrList to the ListView with two parallel arrays: fields[i] is the map key shown in
     * the view with id views[i], so both arrays must keep the same length and order.
     */
    private void setListView(){
        //definisikan row list view untuk di tampilkan
        String[] fields =  new String[]{
                FIELD_NOITEM,
                FIELD_NAMABARANG,
                FIELD_QTY,
                FIELD_SATUAN,
                FIELD_HARGASATUAN,
                FIELD_DISKON,
                FIELD_JUMLAHHARGA,
                FIELD_JUMLAHDISKON,
                FIELD_VARIAN,
                FIELD_CATATANITEM
        };
        //tampilkan pada textView
        int[] views = new int[]{
                R.id.lblNo,
                R.id.lblNamaBarang,
                R.id.lblQty,
                R.id.lblSatuan,
                R.id.lblHargaSatuan,
                R.id.lblDiskon,
                R.id.lblJumlahHarga,
                R.id.lblJumlahDiskon,
                R.id.lblVarian,
                R.id.lblCatatanItem
        };
        //buat adapter masukan ke listView
        PreviewA4Adapter adapter = new PreviewA4Adapter(getActivity(),arrList, R.layout.listview_previewa4, fields, views);
        // The height is adjusted after the adapter is set, so the helper can measure the rows that
        // were just bound.
        lstItem.setAdapter(adapter);

        //set height listview
        Utils.setListViewHeightBasedOnChildren(lstItem);
    }

    /**
     * Adapter over arrList that copies map values into the row TextViews by the parallel arrays.
     * It also hides empty discount, variant and note cells and applies the price-hiding flags and
     * column margins to each row.
     */
    private class PreviewA4Adapter extends BaseAdapter{
        private Activity activity;
        private ArrayList<HashMap<String, String>> lists;
        int layout;
        private String[] fields;
        private int[] views;

        public PreviewA4Adapter(Activity activity, ArrayList<HashMap<String,String>> lists, int layout, String[] fields, int[] views){
            this.activity = activity;
            this.layout = layout;
            this.lists = lists;
            this.fields = fields;
            this.views = views;
        }
        @Override
        public int getCount(){
            return lists.size();
        }
        @Override
        public Object getItem(int position){
            // Returns the position itself, not the row map, so callers must index lists to get the
            // data.
            return position;
        }
        @Override
        public long getItemId(int position){
            return position;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent){
            HashMap<String, String> map = new HashMap<String, String>();

            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(getActivity().LAYOUT_INFLATER_SERVICE);
            // A recycled row is reused as it is, and only inflated when none is given.
            if(convertView == null){
                convertView = inflater.inflate(layout, null);
            }

            map = lists.get(position);

            for(int i=0; i<views.length; i++){
                TextView tx = (TextView) convertView.findViewById(views[i]);
                tx.setText(map.get(fields[i]));

                // An empty item note removes its view. Variant visibility is set in both
                // directions, so a recycled row shows it again when needed.
                if(fields[i].equals(FIELD_CATATANITEM) && map.get(fields[i]).trim().equals("")){
                    tx.setVisibility(View.GONE);
                }

                if(fields[i].equals(FIELD_VARIAN)){
                    if(map.get(fields[i]).trim().equals("")){
                        tx.setVisibility(View.GONE);
                    }else{
                        tx.setVisibility(View.VISIBLE);
                    }
                }

                // An empty discount removes both the discount text and the discount amount view of
                // that row.
                if(fields[i].equals(FIELD_DISKON)) {
                    if (map.get(fields[i]).trim().equals("")) {
                        tx.setVisibility(View.GONE);
                        TextView txJumlahDisk = (TextView) (convertView.findViewById(R.id.lblJumlahDiskon));
                        txJumlahDisk.setVisibility(View.GONE);
                    }
                }
            }

            // Hidden-price mode removes all four price and discount cells from each row, matching
            // the header columns hidden in onCreateView.
            if(bSembunyiHarga){
                TextView tx = null;
                tx = (TextView) (convertView.findViewById(R.id.lblHargaSatuan));
                tx.setVisibility(View.GONE);
                tx = (TextView) (convertView.findViewById(R.id.lblDiskon));
                tx.setVisibility(View.GONE);
                tx = (TextView) (convertView.findViewById(R.id.lblJumlahHarga));
                tx.setVisibility(View.GONE);
                tx = (TextView) (convertView.findViewById(R.id.lblJumlahDiskon));
                tx.setVisibility(View.GONE);
            }

            if(bSembunyiJumlahDiskon){
                TextView tx = (TextView) (convertView.findViewById(R.id.lblJumlahDiskon));
                tx.setVisibility(View.GONE);
            }

            // The row columns get the same saved margins as the header, using the same rule that
            // only nonzero values are applied. The variant and note rows use the name-column
            // margin when the alignment flag is set.
            View v = convertView.findViewById(R.id.lblQty);
            View vSatuan = convertView.findViewById(R.id.lblSatuan);
            View vNamaBarang = convertView.findViewById(R.id.lblNamaBarang);
            View vVarian = convertView.findViewById(R.id.lblVarian);
            View vCatatanItem = convertView.findViewById(R.id.lblCatatanItem);
            if(GlobalVars.PREF_MARGINQTY!=0){
                Utils.setMargins(v, GlobalVars.PREF_MARGINQTY);
            }
            if(GlobalVars.PREF_MARGINSATUAN!=0){
                Utils.setMargins(vSatuan, GlobalVars.PREF_MARGINSATUAN);
            }
            if(GlobalVars.PREF_MARGINNAMABARANG!=0){
                Utils.setMargins(vNamaBarang, GlobalVars.PREF_MARGINNAMABARANG);
            }
            if(GlobalVars.PREF_MARGINCATATANITEM_SEJAJARNAMABARANG){
                Utils.setMargins(vVarian, GlobalVars.PREF_MARGINNAMABARANG);
                Utils.setMargins(vCatatanItem, GlobalVars.PREF_MARGINNAMABARANG);
            }

            return convertView;
        }
    }

    /**
     * Reads the caption columns and the SettingLain string from the first tbsetting row. A
     * non-empty value replaces the text on the matching view; an empty value keeps the layout or
     * resource text. The string fields labeldisc, labelDISKON, labelPAJAK, labelINCLUSIVE,
     * labelPAJAK2, labelSISA and labelKEMBALI always get a value, with the resource as fallback.
     */
    private void SetLabel(){
        String q = "";
        DBHelper db = new DBHelper(getActivity(), GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
        SQLiteDatabase dbs = db.getWritableDatabase();

        q = "SELECT * FROM tbsetting";
        Cursor c = dbs.rawQuery(q, null);
        if(c!=null && c.moveToFirst()){
            String labelNoNota = c.getString(c.getColumnIndexOrThrow("LabelNoNota"));
            if(!labelNoNota.isEmpty())
                lblLabelNoNota.setText(labelNoNota);

            String labelTanggal = c.getString(c.getColumnIndexOrThrow("LabelTanggal"));
            if(!labelTanggal.isEmpty()) {
                // The date caption gets a colon added for its static label, while the button shows
                // the caption without one.
                lblLabelTanggal.setText(labelTanggal+":");
                btnTanggal.setText(labelTanggal);
            }

            String labelKepadaYth = c.getString(c.getColumnIndexOrThrow("LabelKepadaYth"));
            if(!labelKepadaYth.isEmpty())
                lblKepadaYth.setText(labelKepadaYth);

            String labelNo = c.getString(c.getColumnIndexOrThrow("LabelNO"));
            if(!labelNo.isEmpty())
                lblNo.setText(labelNo);

            String labelQty = c.getString(c.getColumnIndexOrThrow("LabelBANYAKNYA"));
            if(!labelQty.isEmpty())
                lblQty.setText(labelQty);

            String labelNamaBarang = c.getString(c.getColumnIndexOrThrow("LabelNAMABARANG"));
            if(!labelNamaBarang.isEmpty())
                lblNamaBarang.setText(labelNamaBarang);

            String labelHarga = c.getString(c.getColumnIndexOrThrow("LabelHARGA"));
            if(!labelHarga.isEmpty()) {
                lblHargaSatuan.setText(labelHarga);
            }

            String labeldiskon = c.getString(c.getColumnIndexOrThrow("Labeldisc"));
            // The resource text is set first and replaced only when the column has text, so
            // labeldisc is never left empty from this step.
            labeldisc = getResources().getString(R.string.label_disc);
            if(!labeldiskon.isEmpty()) {
                labeldisc = labeldiskon;
            }

            String labelJumlah = c.getString(c.getColumnIndexOrThrow("LabelJUMLAH"));
            if(!labelJumlah.isEmpty()) {
                lblJumlahHarga.setText(labelJumlah);
            }

            String labelTotalQty = c.getString(c.getColumnIndexOrThrow("LabelTotalQty"));
            if(!labelTotalQty.isEmpty()) {
                lblLabelTotalQty.setText(labelTotalQty + ":");
            }

            // SettingLain holds pipe-separated entries. The value is the text after "|" + tag +
            // "=" up to the next "|"; for "|T=Net|" with tag T it gives "Net". An empty value
            // leaves the caption unchanged.
            String settinglain = c.getString(c.getColumnIndexOrThrow("SettingLain"));
            String tag = "";
            tag = GlobalVars.TAG_SETTINGLAIN_LABELTOTALJUMLAHHARGA;
            tag = "|" + tag + "=";
            if(settinglain.contains(tag)){
                String s = settinglain.substring(settinglain.indexOf(tag)).replace(tag, "");
                s = s.substring(0, s.indexOf("|"));
                if(!s.isEmpty()){
                    lblLabelTotalJumlahHarga.setText(s);
                }
            }

            tag = GlobalVars.TAG_SETTINGLAIN_LABELTOTALJUMLAHDISC;
            tag = "|" + tag + "=";
            if(settinglain.contains(tag)){
                String s = settinglain.substring(settinglain.indexOf(tag)).replace(tag, "");
                s = s.substring(0, s.indexOf("|"));
                if(!s.isEmpty()){
                    lblLabelTotalJumlahDisc.setText(s);
                }
            }

            String labelHormatKami = c.getString(c.getColumnIndexOrThrow("LabelHormatKami"));
            if(!labelHormatKami.isEmpty()) {
                lblHormatKami.setText(labelHormatKami);
            }

            String labelTandaTerima = c.getString(c.getColumnIndexOrThrow("LabelTandaTerima"));
            if(!labelTandaTerima.isEmpty()) {
                btnTandaTerima.setText(labelTandaTerima);
            }

            String labelCatatan = c.getString(c.getColumnIndexOrThrow("LabelCatatan"));
            if(!labelCatatan.isEmpty()) {
                btnCatatan.setText(labelCatatan);
            }

            String labelSubTotal = c.getString(c.getColumnIndexOrThrow("LabelSUBTOTAL"));
            if(!labelSubTotal.isEmpty()) {
                lblLabelSubTotal.setText(labelSubTotal);
            }

            // Discount, tax and tax2 captions are stored in fields as well as set on their labels,
            // because BacaTotal rebuilds those labels with a percent or inclusive part added.
            String labelDiskon = c.getString(c.getColumnIndexOrThrow("LabelDISKON"));
            labelDISKON = getResources().getString(R.string.preview_diskon);
            if(!labelDiskon.isEmpty()) {
                labelDISKON = labelDiskon;
                lblLabelDiskon.setText(labelDiskon);
            }

            String labelPajak = c.getString(c.getColumnIndexOrThrow("LabelPAJAK"));
            labelPAJAK = getResources().getString(R.string.preview_pajak);
            if(!labelPajak.isEmpty()) {
                labelPAJAK = labelPajak;
                lblLabelPajak.setText(labelPajak);
            }

            String labelInclusive = c.getString(c.getColumnIndexOrThrow("LabelINCLUSIVE"));
            labelINCLUSIVE = getResources().getString(R.string.preview_inclusive);
            if(!labelInclusive.isEmpty()) {
                labelINCLUSIVE = labelInclusive;
            }

            String labelPajak2 = c.getString(c.getColumnIndexOrThrow("LabelPAJAK2"));
            labelPAJAK2 = getResources().getString(R.string.preview_pajak2);
            if(!labelPajak2.isEmpty()) {
                labelPAJAK2 = labelPajak2;
                lblLabelPajak2.setText(labelPajak2);
            }

            String labelOngkir = c.getString(c.getColumnIndexOrThrow("LabelONGKIR"));
            if(!labelOngkir.isEmpty()) {
                lblLabelOngkir.setText(labelOngkir);
            }

            String labelTotal = c.getString(c.getColumnIndexOrThrow("LabelTOTAL"));
            if(!labelTotal.isEmpty()) {
                lblLabelTotal.setText(labelTotal);
            }

            String labelBayar = c.getString(c.getColumnIndexOrThrow("LabelBAYAR"));
            if(!labelBayar.isEmpty()) {
                lblLabelBayar.setText(labelBayar);
            }

            // The remaining-amount and change captions are kept in fields, because BacaTotal
            // switches lblLabelSisa between them depending on the payment.
            String labelSisa = c.getString(c.getColumnIndexOrThrow("LabelSISA"));
            labelSISA = getResources().getString(R.string.preview_sisa);
            if(!labelSisa.isEmpty()) {
                labelSISA = labelSisa;
                lblLabelSisa.setText(labelSisa);
            }
            String labelKembali = c.getString(c.getColumnIndexOrThrow("LabelKEMBALI"));
            labelKEMBALI = getResources().getString(R.string.preview_kembali);
            if(!labelKembali.isEmpty()) {
                labelKEMBALI = labelKembali;
            }

            // LabelCatatan is read a second time and set on btnCatatan with the same non-empty
            // rule, which gives the same result as the earlier read.
            String labelCatatan2 = c.getString(c.getColumnIndexOrThrow("LabelCatatan"));
            if(!labelCatatan2.isEmpty()) {
                btnCatatan.setText(labelCatatan2);
            }

        }
        c.close();

        dbs.close();
        db.close();
    }

    @Override
    public void SharePic(){
        HideButton();
        layoutA4.setDrawingCacheEnabled(true);
        Bitmap b = Utils.viewToBitmap(layoutA4);
        Utils.saveBitmap(getActivity(), b, Environment.DIRECTORY_DOCUMENTS, "nota.png");
        ShowButton();

        //membuat gambar bisa di share, terlebih dahulu setting File Provider
        File f = new File(getActivity().getExternalFilesDir(null), File.separator + Environment.DIRECTORY_DOCUMENTS + "/" + "nota.png");
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.setType("image/png"); //menset mime type
        // The File built above must point to where Utils.saveBitmap wrote the image. The
        // authority, package name plus ".fileprovider", must match the FileProvider declared in
        // the app manifest, or getUriForFile throws.
        Uri fileurl = FileProvider.getUriForFile(getActivity().getApplicationContext(), getActivity().getPackageName() + ".fileprovider", f);
        intent.putExtra(Intent.EXTRA_STREAM, fileurl);
        //start activity chooser utk membuat pilihan activity yg akan digunakan
        startActivity(Intent.createChooser(intent, getResources().getString(R.string.share_using)));
    }

    /**
     * Dialog for the column margins and two display switches. It is filled from the current
     * GlobalVars values and falls back to the captured defaults when a value is 0. OK saves the
     * entries and Default brings back the defaults, then both reload the page.
     */
    private void dialogAturMarginKolom(){
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.popup_aturmarginkoloma4);

        int ewidth = getResources().getDisplayMetrics().widthPixels;
        int width = (int) (ewidth * 0.90);
        int height = ViewGroup.LayoutParams.WRAP_CONTENT;
        dialog.getWindow().setLayout(width, height);

        final TextView btnOk = (TextView) dialog.findViewById(R.id.btnOK);
        TextView btnDefault = (TextView) dialog.findViewById(R.id.btnDefault);
        final EditText txtMarginLabelQty = (EditText) dialog.findViewById(R.id.txtMarginLabelQty);
        final EditText txtMarginQty = (EditText) dialog.findViewById(R.id.txtMarginQty);
        final EditText txtMarginSatuan = (EditText) dialog.findViewById(R.id.txtMarginSatuan);
        final EditText txtMarginNamaBarang = (EditText) dialog.findViewById(R.id.txtMarginNamaBarang);
        final EditText txtMarginLabelQtyPDF = (EditText) dialog.findViewById(R.id.txtMarginLabelQtyPDF);
        final EditText txtMarginSatuanPDF = (EditText) dialog.findViewById(R.id.txtMarginSatuanPDF);
        final EditText txtMarginNamaBarangPDF = (EditText) dialog.findViewById(R.id.txtMarginNamaBarangPDF);
        final Switch switchCatatanItemSejajarNamaBarang = (Switch) dialog.findViewById(R.id.switchCatatanItemSejajarNamaBarang);
        final Switch switchSembunyiJumlahDiskon = (Switch) dialog.findViewById(R.id.switchSembunyikanJumlahDiskon);

        // A margin of 0 shows the default in its field, so saving without editing stores the
        // default value instead of 0.
        if(GlobalVars.PREF_MARGINLABELQTY!=0){
            txtMarginLabelQty.setText(GlobalVars.PREF_MARGINLABELQTY+"");
        }else{
            txtMarginLabelQty.setText(GlobalVars.PREF_DEFAULT_MARGINLABELQTY+"");
        }
        if(GlobalVars.PREF_MARGINQTY!=0){
            txtMarginQty.setText(GlobalVars.PREF_MARGINQTY+"");
        }else{
            txtMarginQty.setText(GlobalVars.PREF_DEFAULT_MARGINQTY+"");
        }
        if(GlobalVars.PREF_MARGINSATUAN!=0){
            txtMarginSatuan.setText(GlobalVars.PREF_MARGINSATUAN+"");
        }else{
            txtMarginSatuan.setText(GlobalVars.PREF_DEFAULT_MARGINSATUAN+"");
        }
        if(GlobalVars.PREF_MARGINNAMABARANG!=0){
            txtMarginNamaBarang.setText(GlobalVars.PREF_MARGINNAMABARANG+"");
        }else{
            txtMarginNamaBarang.setText(GlobalVars.PREF_DEFAULT_MARGINNAMABARANG+"");
        }
        if(GlobalVars.PREF_MARGINLABELQTYPDF!=0){
            txtMarginLabelQtyPDF.setText(GlobalVars.PREF_MARGINLABELQTYPDF+"");
        }else{
            txtMarginLabelQtyPDF.setText(GlobalVars.PREF_DEFAULT_MARGINLABELQTYPDF+"");
        }
        if(GlobalVars.PREF_MARGINSATUANPDF!=0){
            txtMarginSatuanPDF.setText(GlobalVars.PREF_MARGINSATUANPDF+"");
        }else{
            txtMarginSatuanPDF.setText(GlobalVars.PREF_DEFAULT_MARGINSATUANPDF+"");
        }
        if(GlobalVars.PREF_MARGINNAMABARANGPDF!=0){
            txtMarginNamaBarangPDF.setText(GlobalVars.PREF_MARGINNAMABARANGPDF+"");
        }else{
            txtMarginNamaBarangPDF.setText(GlobalVars.PREF_DEFAULT_MARGINNAMABARANGPDF+"");
        }
        switchCatatanItemSejajarNamaBarang.setChecked(GlobalVars.PREF_MARGINCATATANITEM_SEJAJARNAMABARANG);
        switchSembunyiJumlahDiskon.setChecked(bSembunyiJumlahDiskon);

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty or non-whole field counts as 0, and 0 makes the next load fall back to
                // the default margin.
                final int iMarginLabelQty = Utils.parseInt(txtMarginLabelQty.getText().toString());
                final int iMarginQty = Utils.parseInt(txtMarginQty.getText().toString());
                final int iMarginSatuan = Utils.parseInt(txtMarginSatuan.getText().toString());
                final int iMarginNamaBarang = Utils.parseInt(txtMarginNamaBarang.getText().toString());
                final int iMarginLabelQtyPDF = Utils.parseInt(txtMarginLabelQtyPDF.getText().toString());
                final int iMarginSatuanPDF = Utils.parseInt(txtMarginSatuanPDF.getText().toString());
                final int iMarginNamaBarangPDF = Utils.parseInt(txtMarginNamaBarangPDF.getText().toString());
                final boolean bCatatanItemSejajarNamaBarang = switchCatatanItemSejajarNamaBarang.isChecked();
                // The field changes at once, but it takes effect on the rows only when reloadA4
                // rebuilds the page.
                bSembunyiJumlahDiskon = switchSembunyiJumlahDiskon.isChecked();

                // GlobalVars are updated before preferences are saved, so the running app and the
                // next start see the same margins. reloadA4 is then called on the host, which must
                // be a PreviewNota for the cast to work.
                GlobalVars.PREF_MARGINLABELQTY = iMarginLabelQty;
                GlobalVars.PREF_MARGINQTY = iMarginQty;
                GlobalVars.PREF_MARGINSATUAN = iMarginSatuan;
                GlobalVars.PREF_MARGINNAMABARANG = iMarginNamaBarang;
                GlobalVars.PREF_MARGINLABELQTYPDF = iMarginLabelQtyPDF;
                GlobalVars.PREF_MARGINSATUANPDF = iMarginSatuanPDF;
                GlobalVars.PREF_MARGINNAMABARANGPDF = iMarginNamaBarangPDF;
                GlobalVars.PREF_MARGINCATATANITEM_SEJAJARNAMABARANG = bCatatanItemSejajarNamaBarang;
                Utils.simpanIntPreferences(getActivity(), GlobalVars.PREF_TAG_MARGINLABELQTY, iMarginLabelQty);
                Utils.simpanIntPreferences(getActivity(), GlobalVars.PREF_TAG_MARGINQTY, iMarginQty);
                Utils.simpanIntPreferences(getActivity(), GlobalVars.PREF_TAG_MARGINSATUAN, iMarginSatuan);
                Utils.simpanIntPreferences(getActivity(), GlobalVars.PREF_TAG_MARGINNAMABARANG, iMarginNamaBarang);
                Utils.simpanIntPreferences(getActivity(), GlobalVars.PREF_TAG_MARGINLABELQTYPDF, iMarginLabelQtyPDF);
                Utils.simpanIntPreferences(getActivity(), GlobalVars.PREF_TAG_MARGINSATUANPDF, iMarginSatuanPDF);
                Utils.simpanIntPreferences(getActivity(), GlobalVars.PREF_TAG_MARGINNAMABARANGPDF, iMarginNamaBarangPDF);
                Utils.simpanPreferences(getActivity(), GlobalVars.PREF_TAG_MARGINCATATANITEM_SEJAJARNAMABARANG, bCatatanItemSejajarNamaBarang);
                Utils.simpanPreferences(getActivity(), GlobalVars.PREF_SEMBUNYIJUMLAHDISKON, bSembunyiJumlahDiskon);

                ((PreviewNota)getActivity()).reloadA4();

                dialog.dismiss();
            }
        });

        btnDefault.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Every margin and the alignment flag go back to the GlobalVars defaults, and
                // those are saved to preferences. The screen defaults are the layout margins
                // captured in onCreateView.
                GlobalVars.PREF_MARGINLABELQTY = GlobalVars.PREF_DEFAULT_MARGINLABELQTY;
                GlobalVars.PREF_MARGINQTY = GlobalVars.PREF_DEFAULT_MARGINQTY;
                GlobalVars.PREF_MARGINSATUAN = GlobalVars.PREF_DEFAULT_MARGINSATUAN;
                GlobalVars.PREF_MARGINNAMABARANG = GlobalVars.PREF_DEFAULT_MARGINNAMABARANG;
                GlobalVars.PREF_MARGINLABELQTYPDF = GlobalVars.PREF_DEFAULT_MARGINLABELQTYPDF;
                GlobalVars.PREF_MARGINSATUANPDF = GlobalVars.PREF_DEFAULT_MARGINSATUANPDF;
                GlobalVars.PREF_MARGINNAMABARANGPDF = GlobalVars.PREF_DEFAULT_MARGINNAMABARANGPDF;
                GlobalVars.PREF_MARGINCATATANITEM_SEJAJARNAMABARANG = GlobalVars.PREF_DEFAULT_MARGINCATATANITEM_SEJAJARNAMABARANG;
                Utils.simpanIntPreferences(getActivity(), GlobalVars.PREF_TAG_MARGINLABELQTY, GlobalVars.PREF_MARGINLABELQTY);
                Utils.simpanIntPreferences(getActivity(), GlobalVars.PREF_TAG_MARGINQTY, GlobalVars.PREF_MARGINQTY);
                Utils.simpanIntPreferences(getActivity(), GlobalVars.PREF_TAG_MARGINSATUAN, GlobalVars.PREF_MARGINSATUAN);
                Utils.simpanIntPreferences(getActivity(), GlobalVars.PREF_TAG_MARGINNAMABARANG, GlobalVars.PREF_MARGINNAMABARANG);
                Utils.simpanIntPreferences(getActivity(), GlobalVars.PREF_TAG_MARGINLABELQTYPDF, GlobalVars.PREF_MARGINLABELQTYPDF);
                Utils.simpanIntPreferences(getActivity(), GlobalVars.PREF_TAG_MARGINSATUANPDF, GlobalVars.PREF_MARGINSATUANPDF);
                Utils.simpanIntPreferences(getActivity(), GlobalVars.PREF_TAG_MARGINNAMABARANGPDF, GlobalVars.PREF_MARGINNAMABARANGPDF);
                Utils.simpanPreferences(getActivity(), GlobalVars.PREF_TAG_MARGINCATATANITEM_SEJAJARNAMABARANG, GlobalVars.PREF_MARGINCATATANITEM_SEJAJARNAMABARANG);
                // The discount-amount switch goes back to false, which shows the line discount
                // amounts again after the reload.
                bSembunyiJumlahDiskon = false;
                Utils.simpanPreferences(getActivity(), GlobalVars.PREF_SEMBUNYIJUMLAHDISKON, bSembunyiJumlahDiskon);

                ((PreviewNota)getActivity()).reloadA4();

                dialog.dismiss();

            }
        });

        dialog.show();
    }
}

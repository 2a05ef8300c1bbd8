/*
 * Shows a printable preview of one sales receipt, chosen by the "_no" extra of the host activity's
 * intent, using data from tbsetting, tbjual and tbjualitem. onCreateView binds the views and wires
 * the buttons, then runs SetLabel to load the configurable labels before BacaData loads the header
 * and item rows; BacaData ends by calling BacaTotal, which fills the totals block. Edits to the
 * note, the date or the extra charges (done through the Tambahan activity) are written back to
 * tbjual and set DaftarNota.isDirty. A date change also reverses the sale's stock in tbbarang and
 * then applies it again. The host calls HideButton and ShowButton around capturing the receipt
 * layout as an image, which is also what SharePic does.
 */
package com.dorvaza.enota;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.dorvaza.enota.mod.DBHelper;
import com.dorvaza.enota.mod.GlobalVars;
import com.dorvaza.enota.mod.Utils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import static com.dorvaza.enota.mod.GlobalVars.CASH;
import static com.dorvaza.enota.mod.GlobalVars.DBNAME;
import static com.dorvaza.enota.mod.GlobalVars.DBVERSION;
import static com.dorvaza.enota.mod.GlobalVars.PREF_SEMBUNYIHARGA;
import static com.dorvaza.enota.mod.GlobalVars.SETTINGLAIN_HARGANOLTIDAKTAMPIL;
import static com.dorvaza.enota.mod.GlobalVars.SETTINGLAIN_JANGANTAMPILWATERMARKLUNAS;
import static com.dorvaza.enota.mod.GlobalVars.SETTINGLAIN_LABELAT;
import static com.dorvaza.enota.mod.GlobalVars.SETTING_JUMLAHKARAKTER_PERBARIS;
import static com.dorvaza.enota.mod.GlobalVars.SETTING_USERNAME;
import static com.dorvaza.enota.mod.Utils.SedangDemo;
import static com.dorvaza.enota.mod.Utils.bacaPreferences;
import static com.dorvaza.enota.mod.Utils.simpanPreferences;

/**
 * Implements the preview interface so the host activity can read totals and the customer name and
 * toggle the edit controls. All per-receipt state lives in the instance fields below and is shared
 * by BacaData, BacaTotal and the click handlers.
 */
public class PreviewStruk extends Fragment implements Utils.InterfaceFragmentPreviewNota {

    //region FIELDS
    ViewGroup root;
    /**
     * Request code passed to startActivityForResult in goTambahan and checked again in
     * onActivityResult; the two uses only have to agree.
     */
    int TAMBAHTOTAL = 999;

    ScrollView scrollView;
    ConstraintLayout layoutStruk;
    ImageView imgLogo, imgHormatKami, imgTandaTerima;

    TextView lblNamaToko, lblAlamatToko, lblTeleponToko;

    Button btnTanggal, btnWaktu, btnTambahTotal, btnCatatan, btnTandaTerima, btnAturPrinter;
    TextView lblLabelNoNota, lblNoNota, lblNoNotaForPIC, lblTanggal, lblLabelTanggalWaktu;
    CheckBox chkWaktu;

    TextView lblNamaPelanggan, lblAlamatPelanggan, lblTeleponPelanggan;

    TextView lblPesanDemo, lblTotalQty, lblCatatan, lblLabelCatatan;
    TextView lblLabelTotalJumlahHarga, lblLabelTotalJumlahDisc, lblLabelSubTotal, lblLabelDiskon, lblLabelPajak, lblLabelPajak2, lblLabelOngkir, lblLabelLainLain, lblLabelTotal, lblLabelBayar, lblLabelSisa;
    TextView lblTotalJumlahHarga, lblTotalJumlahDisc, lblSubTotal, lblDiskonRp, lblPajakRp, lblPajak2Rp, lblOngkir, lblLainLain, lblTotal, lblBayar, lblSisa;
    TextView lblCatatanKaki, lblWatermarkLunas;
    TableRow hr4;

    ListView lstItem;

    //region FIELD TABEL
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
    /**
     * NoItem and HargaAt are only map keys: no cursor column is read with them.
     */
    String FIELD_NOITEM = "NoItem";
    String FIELD_URUTANITEM = "UrutanItem";
    String FIELD_NAMABARANG = "NamaBarang";
    String FIELD_BARCODE = "Barcode";
    String FIELD_QTY = "Qty";
    String FIELD_SATUAN = "Satuan";
    String FIELD_AT = "HargaAt";
    String FIELD_HARGASATUAN = "HargaSatuan";
    String FIELD_DISKON = "Diskon";
    String FIELD_DISKONRP = "DiskonRp";
    String FIELD_JUMLAHHARGA = "JumlahHarga";
    String FIELD_CATATANITEM = "CatatanItem";
    String FIELD_VARIAN = "Varian";
    //endregion

    //region INTERFACE IMPLEMENTED METHODS
    @Override
    public double getSisa() {
        // Holds whatever BacaTotal last computed (total minus paid); it stays 0 when prices are
        // hidden, because BacaTotal then returns early.
        return input_sisa;
    }

    @Override
    public double getTotal() {
        // Total as last read by BacaTotal from tbjual; 0 until then, or while prices are hidden.
        return input_total;
    }

    @Override
    public String getNamaPelanggan() {
        // Reads the label rather than a field, so the result is the Nama value BacaData put there.
        return lblNamaPelanggan.getText().toString();
    }

    /**
     * Puts the view into capture mode before it is drawn to an image: the edit buttons become
     * INVISIBLE so the layout keeps its spacing, and the date views become GONE instead when the
     * user has chosen to hide the date. ShowButton reverses each step.
     */
    @Override
    public void HideButton() {
        btnTanggal.setVisibility(View.INVISIBLE);
        if (bCetakStrukSembunyikanTanggal) {
            lblTanggal.setVisibility(View.GONE);
            chkWaktu.setVisibility(View.GONE);
        } else {
            lblTanggal.setVisibility(View.INVISIBLE);
            chkWaktu.setVisibility(View.INVISIBLE);
        }
        btnTambahTotal.setVisibility(View.INVISIBLE);
        btnCatatan.setVisibility(View.INVISIBLE);
        // In capture mode the static date/time label replaces the date button row, unless the date
        // is hidden, in which case the row is removed entirely.
        if (bCetakStrukSembunyikanTanggal) {
            lblLabelTanggalWaktu.setVisibility(View.GONE);
        } else {
            lblLabelTanggalWaktu.setVisibility(View.VISIBLE);
        }
        // The note heading is shown only when a note exists, so a receipt without a note carries
        // no empty heading. ShowButton hides it again.
        if (!lblCatatan.getText().toString().isEmpty()) {
            lblLabelCatatan.setVisibility(View.VISIBLE);
        }
        btnAturPrinter.setVisibility(View.GONE);
        // Swaps the tappable receipt-number label for its static twin, so the image shows the
        // number without the interactive view.
        lblNoNota.setVisibility(View.INVISIBLE);
        lblNoNotaForPIC.setVisibility(View.VISIBLE);
    }

    /**
     * Restores the edit controls after a capture. The price-adjust button comes back only when the
     * hide-prices preference is off, matching onCreateView, which removes it in that mode; the
     * preference is read fresh here instead of using bSembunyiHarga.
     */
    @Override
    public void ShowButton() {
        btnTanggal.setVisibility(View.VISIBLE);
        if (bCetakStrukSembunyikanTanggal) {
            lblTanggal.setVisibility(View.GONE);
            chkWaktu.setVisibility(View.GONE);
        } else {
            lblTanggal.setVisibility(View.VISIBLE);
            chkWaktu.setVisibility(View.VISIBLE);
        }
        if (!Utils.bacaPreferences(getActivity(), PREF_SEMBUNYIHARGA)) {
            btnTambahTotal.setVisibility(View.VISIBLE);
        }
        btnCatatan.setVisibility(View.VISIBLE);
        btnAturPrinter.setVisibility(View.VISIBLE);
        if (bCetakStrukSembunyikanTanggal) {
            lblLabelTanggalWaktu.setVisibility(View.GONE);
        } else {
            lblLabelTanggalWaktu.setVisibility(View.INVISIBLE);
        }
        lblLabelCatatan.setVisibility(View.INVISIBLE);
        lblNoNota.setVisibility(View.VISIBLE);
        lblNoNotaForPIC.setVisibility(View.INVISIBLE);
    }

    /**
     * Re-reads the tbjual row by itself instead of reusing what BacaData loaded, so
     * onActivityResult can refresh only the totals after Tambahan saves. It depends on
     * totaljumlahharga and totaljumlahdisc, which BacaData left from its last run.
     */
    @Override
    public void BacaTotal() {
        if (bSembunyiHarga) {
            return;
        }
        // Opens its own helper and connection, and closes them at the end of the method.
        DBHelper dbHelper = new DBHelper(getContext(), DBNAME, null, DBVERSION);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        String sql_jual = "SELECT * FROM tbjual WHERE _no=?";
        Cursor c_jual = db.rawQuery(sql_jual, new String[]{_no});
        if (c_jual != null && c_jual.moveToFirst()) {
            input_SubTotal = c_jual.getDouble(c_jual.getColumnIndexOrThrow(FIELD_SUBTOTAL));
            input_bDiskon = c_jual.getInt(c_jual.getColumnIndexOrThrow(FIELD_bDISKON)) == 1;
            input_Diskon = c_jual.getString(c_jual.getColumnIndexOrThrow(FIELD_DISKON));
            input_DiskonRp = c_jual.getDouble(c_jual.getColumnIndexOrThrow(FIELD_DISKONRP));
            input_bPajak = c_jual.getInt(c_jual.getColumnIndexOrThrow(FIELD_bPAJAK)) == 1;
            input_bInclusive = c_jual.getInt(c_jual.getColumnIndexOrThrow(FIELD_bINCLUSIVE)) == 1;
            input_PajakPersen = c_jual.getDouble(c_jual.getColumnIndexOrThrow(FIELD_PAJAKPERSEN));
            input_PajakRp = c_jual.getDouble(c_jual.getColumnIndexOrThrow(FIELD_PAJAKRP));
            input_bPajak2 = c_jual.getInt(c_jual.getColumnIndexOrThrow(FIELD_bPAJAK2)) == 1;
            input_Pajak2Persen = c_jual.getDouble(c_jual.getColumnIndexOrThrow(FIELD_PAJAK2PERSEN));
            input_Pajak2Rp = c_jual.getDouble(c_jual.getColumnIndexOrThrow(FIELD_PAJAK2RP));
            input_bOngkir = c_jual.getInt(c_jual.getColumnIndexOrThrow(FIELD_bONGKIR)) == 1;
            input_Ongkir = c_jual.getDouble(c_jual.getColumnIndexOrThrow(FIELD_ONGKIR));
            input_bLainLain = c_jual.getInt(c_jual.getColumnIndexOrThrow(FIELD_bLAINLAIN)) == 1;
            input_LabelLainLain = c_jual.getString(c_jual.getColumnIndexOrThrow(FIELD_LABELLAINLAIN));
            input_LainLain = c_jual.getDouble(c_jual.getColumnIndexOrThrow(FIELD_LAINLAIN));
            input_total = c_jual.getDouble(c_jual.getColumnIndexOrThrow(FIELD_TOTAL));
            input_bayar = c_jual.getDouble(c_jual.getColumnIndexOrThrow(FIELD_BAYAR));
            // Remaining is always total minus paid; change is set only when payment passes the
            // total. For example, total 100 and paid 150 gives sisa -50 and kembali 50, while
            // total 100 and paid 60 gives sisa 40 and kembali 0.
            input_sisa = input_total - input_bayar;
            input_kembali = 0;
            if (input_total >= 0) {
                if (input_bayar > input_total) {
                    input_kembali = input_bayar - input_total;
                } else if (input_bayar < input_total) {
                    input_sisa = input_total - input_bayar;
                }
            } else {
                if (input_bayar < input_total) {
                    input_kembali = input_bayar - input_total;
                } else if (input_bayar > input_total) {
                    input_sisa = input_total - input_bayar;
                }
            }

            // A label of "---" or a single space, which can be set through SettingLain in
            // SetLabel, hides the whole gross/item-discount block together with its divider row.
            if (lblLabelTotalJumlahDisc.getText().toString().equals("---")
                    || lblLabelTotalJumlahDisc.getText().toString().equals(" ")
                    || lblLabelTotalJumlahHarga.getText().toString().equals("---")
                    || lblLabelTotalJumlahHarga.getText().toString().equals(" ")) {
                hr4.setVisibility(View.GONE);
                lblLabelTotalJumlahHarga.setVisibility(View.GONE);
                lblLabelTotalJumlahDisc.setVisibility(View.GONE);
                lblTotalJumlahHarga.setVisibility(View.GONE);
                lblTotalJumlahDisc.setVisibility(View.GONE);
            } else {
                // The gross and item-discount lines appear only when at least one item had a
                // discount. Otherwise gross equals subtotal and the block is hidden.
                if (totaljumlahdisc > 0) {
                    lblTotalJumlahHarga.setText(Utils.formatCur(totaljumlahharga));
                    lblTotalJumlahDisc.setText("(" + Utils.formatCur(totaljumlahdisc) + ")");
                } else {
                    hr4.setVisibility(View.GONE);
                    lblLabelTotalJumlahHarga.setVisibility(View.GONE);
                    lblLabelTotalJumlahDisc.setVisibility(View.GONE);
                    lblTotalJumlahHarga.setVisibility(View.GONE);
                    lblTotalJumlahDisc.setVisibility(View.GONE);
                }
            }

            // Every optional adjustment row is hidden first, so a charge that was turned off in
            // Tambahan disappears when this runs again.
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

            // The subtotal line appears only when at least one adjustment (discount, tax, second
            // tax, shipping, other) is active. Otherwise the total stands alone.
            if (input_bDiskon || input_bPajak || input_bPajak2 || input_bOngkir || input_bLainLain) {
                lblSubTotal.setText(Utils.formatCur(input_SubTotal));
                lblSubTotal.setVisibility(View.VISIBLE);
                lblLabelSubTotal.setVisibility(View.VISIBLE);

                if (input_bDiskon) {
                    lblDiskonRp.setText("(" + Utils.formatCur(input_DiskonRp) + ")");
                    // The discount text is appended only when it contains "%": a discount of "10%"
                    // shows the label followed by " 10%", while a fixed amount such as "5000"
                    // shows the label alone.
                    String labelDiskon = labelDISKON
                            + ((input_Diskon.indexOf("%") >= 0) ? (" " + input_Diskon) : "");
                    lblLabelDiskon.setText(labelDiskon);
                    lblDiskonRp.setVisibility(View.VISIBLE);
                    lblLabelDiskon.setVisibility(View.VISIBLE);
                }
                if (input_bPajak) {
                    lblPajakRp.setText(Utils.formatCur(input_PajakRp));
                    // Built from the tax label, the inclusive label when the tax is inclusive,
                    // then the formatted rate and a "%" sign.
                    String labelPajak = labelPAJAK
                            + (input_bInclusive ? (" " + labelINCLUSIVE) : "")
                            + " " + Utils.formatPersen(input_PajakPersen) + "%";
                    lblLabelPajak.setText(labelPajak);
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
                    // The custom label is read from the row; when it is empty the layout's default
                    // text stays.
                    String labelLainLain = c_jual.getString(c_jual.getColumnIndexOrThrow("LabelLainLain"));
                    if (!labelLainLain.isEmpty()) {
                        lblLabelLainLain.setText(labelLainLain);
                    }
                    lblLainLain.setVisibility(View.VISIBLE);
                    lblLabelLainLain.setVisibility(View.VISIBLE);
                }
            }
            lblTotal.setText(Utils.formatCur(input_total));
            lblBayar.setText(Utils.formatCur(input_bayar));
            // Paid-in-full case. For a positive total this means payment is at least the total,
            // e.g. total 100 and paid 100 gives sisa 0 and kembali 0, so the change label shows 0
            // and the paid watermark appears unless the setting suppresses it.
            if ((input_total >= 0 && input_kembali >= 0 && input_sisa <= 0) ||
                    (input_total < 0 && input_kembali <= 0 && input_sisa >= 0)) {
                lblLabelSisa.setText(labelKEMBALI);
                lblSisa.setText(Utils.formatCur(input_kembali));
                if (!SETTINGLAIN_JANGANTAMPILWATERMARKLUNAS) {
                    lblWatermarkLunas.setVisibility(View.VISIBLE);
                }
            }
            // Outstanding case, e.g. total 100 and paid 60 leaves sisa 40 under the remaining
            // label. The watermark is hidden explicitly because an earlier run may have shown it.
            // For a given total, this case and the one above exclude each other.
            if ((input_total >= 0 && input_sisa > 0) ||
                    (input_total < 0 && input_sisa < 0)) {
                lblLabelSisa.setText(labelSISA);
                lblSisa.setText(Utils.formatCur(input_sisa));
                if (!SETTINGLAIN_JANGANTAMPILWATERMARKLUNAS) {
                    lblWatermarkLunas.setVisibility(View.GONE);
                }
            }
            // The total row hidden by "---" or a space becomes INVISIBLE, so its space is kept.
            // The paid and remaining rows below are removed with GONE.
            if (lblLabelTotal.getText().toString().equals("---")
                    || lblLabelTotal.getText().toString().equals(" ")) {
                lblLabelTotal.setVisibility(View.INVISIBLE);
                lblTotal.setVisibility(View.INVISIBLE);
            }
            if (lblLabelBayar.getText().toString().equals("---")
                    || lblLabelBayar.getText().toString().equals(" ")) {
                lblLabelBayar.setVisibility(View.GONE);
                lblBayar.setVisibility(View.GONE);
                // Without a paid row the paid watermark would have nothing to refer to, so it is
                // hidden too.
                lblWatermarkLunas.setVisibility(View.GONE);
            }
            if (lblLabelSisa.getText().toString().equals("---")
                    || lblLabelSisa.getText().toString().equals(" ")) {
                lblLabelSisa.setVisibility(View.GONE);
                lblSisa.setVisibility(View.GONE);
            }
        }
        // Closes the cursor whether or not a row was found.
        c_jual.close();
        db.close();
        dbHelper.close();
    }

    /**
     * Shares the receipt as an image. The buttons are hidden so they are not drawn, the layout is
     * rendered and saved as Documents/nota.png, and the buttons are restored before the chooser
     * opens. Each share overwrites the same file.
     */
    @Override
    public void SharePic() {
        HideButton();
        layoutStruk.setDrawingCacheEnabled(true);
        Bitmap b = Utils.viewToBitmap(layoutStruk);
        Utils.saveBitmap(getActivity(), b, "Documents", "nota.png");
        ShowButton();
        // This path has to point at the file saveBitmap just wrote, under the app's external files
        // directory.
        File imagePath = new File(getActivity().getExternalFilesDir(null), File.separator + "Documents/nota.png");

        Intent share = new Intent();
        share.setAction(Intent.ACTION_SEND);
        share.setType("image/png");
        // The authority is the package name plus ".fileprovider", which has to match the
        // FileProvider declared in the manifest, or getUriForFile throws.
        share.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getActivity().getApplicationContext(), getActivity().getPackageName() + ".fileprovider", imagePath));
        startActivity(Intent.createChooser(share, getResources().getString(R.string.share_using)));
    }
    //endregion

    //region VARIABLES
    String _no = "";
    /**
     * Username stored on the receipt, compared with SETTING_USERNAME to block edits on another
     * branch's receipt.
     */
    String username = "";
    /**
     * Print count of the receipt; when it is nonzero, changing the extra charges asks for the
     * password.
     */
    int jumlah_cetak = 0;

    /**
     * prev_tanggal keeps the date as stored, so goGantiTanggal can tell a real day change from
     * re-picking the same day.
     */
    String input_nonota = "", input_tanggal = "", prev_tanggal = "", input_waktu = "";
    /**
     * Defaults to CASH until BacaData reads the stored name.
     */
    String input_nama = CASH, input_alamat = "", input_telepon = "";
    double totalqty = 0;
    double input_SubTotal = 0;
    boolean input_bDiskon = false;
    String input_Diskon = "";
    double input_DiskonRp = 0;
    boolean input_bPajak = false, input_bInclusive = false;
    double input_PajakPersen = 0, input_PajakRp = 0;
    boolean input_bPajak2 = false;
    double input_Pajak2Persen = 0, input_Pajak2Rp = 0;
    boolean input_bOngkir = false;
    double input_Ongkir = 0;
    boolean input_bLainLain = false;
    String input_LabelLainLain = "";
    double input_LainLain = 0;
    double input_total = 0;
    double input_bayar = 0;
    double input_sisa = 0;
    double input_kembali = 0;
    String input_catatan = "";
    /**
     * Per-item scratch values, overwritten for each row in BacaData's loop.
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
     * Row maps shown by the list adapter. BacaData clears the list and refills it on every run.
     */
    ArrayList<HashMap<String, String>> arrList = new ArrayList<>();
    /**
     * Sums of item gross amounts and item discounts from BacaData. BacaTotal uses them to decide
     * whether to show the gross/discount block.
     */
    double totaljumlahharga = 0;
    double totaljumlahdisc = 0;

    /**
     * Label texts resolved in SetLabel, from tbsetting or a string resource, and used later by
     * BacaData and BacaTotal; SetLabel therefore has to run first.
     */
    String labeldisc = "";
    String labelDISKON = "";
    String labelPAJAK = "";
    String labelINCLUSIVE = "";
    String labelPAJAK2 = "";
    String labelSISA = "";
    String labelKEMBALI = "";
    String tipeKertas = "";
    boolean bStrukCetakWaktu = false;

    /**
     * Read once in onCreateView. It decides the item layout and whether BacaTotal runs at all.
     */
    boolean bSembunyiHarga = false;
    /**
     * Mirrors the "CetakStrukSembunyikanTanggal" preference. The long-click on the date button
     * updates both together.
     */
    boolean bCetakStrukSembunyikanTanggal = false;
    //endregion

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = (ViewGroup) inflater.inflate(R.layout.fragment_previewstruk, null);

        // Called before anything is formatted, so the currency formatting and general settings are
        // in place for SetLabel, BacaData and BacaTotal.
        Utils.pemisahCurrency();
        Utils.BacaSettingUmum(getActivity());
        bSembunyiHarga = Utils.bacaPreferences(getActivity(), GlobalVars.PREF_SEMBUNYIHARGA);

        Intent i = getActivity().getIntent();
        _no = i.getStringExtra("_no");

        //region SETUP CONTROL
        scrollView = (ScrollView) root.findViewById(R.id.scrollView);
        layoutStruk = (ConstraintLayout) root.findViewById(R.id.layoutStruk);
        btnTanggal = (Button) root.findViewById(R.id.btnTanggal);
        btnWaktu = (Button) root.findViewById(R.id.btnWaktu);
        lblNamaToko = (TextView) root.findViewById(R.id.lblNamaToko);
        lblAlamatToko = (TextView) root.findViewById(R.id.lblAlamatToko);
        lblTeleponToko = (TextView) root.findViewById(R.id.lblTeleponToko);
        lblLabelNoNota = (TextView) root.findViewById(R.id.lblLabelNoNota);
        lblNoNota = (TextView) root.findViewById(R.id.lblNoNota);
        lblNoNotaForPIC = (TextView) root.findViewById(R.id.lblNoNotaForPIC);
        lblTanggal = (TextView) root.findViewById(R.id.lblTanggal);
        chkWaktu = (CheckBox) root.findViewById(R.id.chkWaktu);
        lblLabelTanggalWaktu = (TextView) root.findViewById(R.id.lblLabelTanggalWaktu);
        lblNamaPelanggan = (TextView) root.findViewById(R.id.lblNamaPelanggan);
        lblAlamatPelanggan = (TextView) root.findViewById(R.id.lblAlamatPelanggan);
        lblTeleponPelanggan = (TextView) root.findViewById(R.id.lblTeleponPelanggan);
        lblPesanDemo = (TextView) root.findViewById(R.id.lblPesanDemo);
        lblTotalQty = (TextView) root.findViewById(R.id.lblTotalQty);
        lblCatatan = (TextView) root.findViewById(R.id.lblCatatan);
        hr4 = (TableRow) root.findViewById(R.id.hr4);
        lblLabelTotalJumlahHarga = (TextView) root.findViewById(R.id.lblLabelTotalJumlahHarga);
        lblLabelTotalJumlahDisc = (TextView) root.findViewById(R.id.lblLabelTotalJumlahDisc);
        lblTotalJumlahHarga = (TextView) root.findViewById(R.id.lblTotalJumlahHarga);
        lblTotalJumlahDisc = (TextView) root.findViewById(R.id.lblTotalJumlahDisc);
        lblLabelSubTotal = (TextView) root.findViewById(R.id.lblLabelSubTotal);
        lblSubTotal = (TextView) root.findViewById(R.id.lblSubTotal);
        lblLabelDiskon = (TextView) root.findViewById(R.id.lblLabelDiskon);
        lblDiskonRp = (TextView) root.findViewById(R.id.lblDiskonRp);
        lblLabelPajak = (TextView) root.findViewById(R.id.lblLabelPajak);
        lblPajakRp = (TextView) root.findViewById(R.id.lblPajakRp);
        lblLabelPajak2 = (TextView) root.findViewById(R.id.lblLabelPajak2);
        lblPajak2Rp = (TextView) root.findViewById(R.id.lblPajak2Rp);
        lblLabelOngkir = (TextView) root.findViewById(R.id.lblLabelOngkir);
        lblOngkir = (TextView) root.findViewById(R.id.lblOngkir);
        lblLabelLainLain = (TextView) root.findViewById(R.id.lblLabelLainLain);
        lblLainLain = (TextView) root.findViewById(R.id.lblLainLain);
        lblLabelTotal = (TextView) root.findViewById(R.id.lblLabelTotal);
        lblLabelBayar = (TextView) root.findViewById(R.id.lblLabelBayar);
        lblTotal = (TextView) root.findViewById(R.id.lblTotal);
        lblBayar = (TextView) root.findViewById(R.id.lblBayar);
        lblSisa = (TextView) root.findViewById(R.id.lblSisa);
        lblLabelSisa = (TextView) root.findViewById(R.id.lblLabelSisa);
        lblCatatanKaki = (TextView) root.findViewById(R.id.lblCatatanKaki);
        imgLogo = (ImageView) root.findViewById(R.id.imgLogo);
        imgHormatKami = (ImageView) root.findViewById(R.id.imgHormatKami);
        imgTandaTerima = (ImageView) root.findViewById(R.id.imgTandaTerima);
        btnCatatan = (Button) root.findViewById(R.id.btnCatatan);
        lblLabelCatatan = (TextView) root.findViewById(R.id.lblLabelCatatan);
        btnTandaTerima = (Button) root.findViewById(R.id.btnTandaTerima);
        btnTambahTotal = (Button) root.findViewById(R.id.btnTambahTotal);
        btnAturPrinter = (Button) root.findViewById(R.id.btnAturPrinter);

        lblWatermarkLunas = (TextView) root.findViewById(R.id.lblWatermarkLunas);
        //endregion

        lblLabelCatatan.setText(getResources().getString(R.string.preview_catatan) + ":");
        lblWatermarkLunas.setVisibility(View.GONE);

        // In hide-prices mode every money view is removed, except the remaining row, which is made
        // INVISIBLE so its space is kept. BacaTotal returns early and never shows these again.
        if (bSembunyiHarga) {
            lblLabelTotalJumlahHarga.setVisibility(View.GONE);
            lblTotalJumlahHarga.setVisibility(View.GONE);
            lblLabelTotalJumlahDisc.setVisibility(View.GONE);
            lblTotalJumlahDisc.setVisibility(View.GONE);
            lblLabelTotal.setVisibility(View.GONE);
            lblTotal.setVisibility(View.GONE);
            lblLabelBayar.setVisibility(View.GONE);
            lblBayar.setVisibility(View.GONE);
            lblLabelSisa.setVisibility(View.INVISIBLE);
            lblSisa.setVisibility(View.INVISIBLE);
            btnTambahTotal.setVisibility(View.GONE);
            hr4.setVisibility(View.GONE);
        }

        // The same preference key is written by the long-click handler below, so the choice
        // persists between openings.
        bCetakStrukSembunyikanTanggal = bacaPreferences(getActivity(), "CetakStrukSembunyikanTanggal");
        if (bCetakStrukSembunyikanTanggal) {
            lblTanggal.setVisibility(View.GONE);
            chkWaktu.setVisibility(View.GONE);
        } else {
            lblTanggal.setVisibility(View.VISIBLE);
            chkWaktu.setVisibility(View.VISIBLE);
        }

        // Tapping the receipt number copies it to the clipboard as plain text.
        lblNoNota.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("text", lblNoNota.getText().toString());
                clipboard.setPrimaryClip(clip);
                Toast.makeText(getActivity(), "Text Copied", Toast.LENGTH_SHORT).show();
            }
        });

        //region btnAturPrinter_Click
        btnAturPrinter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // On OK the separator used by PreviewNota is rebuilt as a row of dashes as wide as
                // the configured characters per line: new char[n] holds n '\0' characters and each
                // becomes '-', so n = 32 gives 32 dashes.
                Utils.dialogAturPrinter(getActivity(), 1, new Utils.InterfaceAturPrinter() {
                    @Override
                    public void onclickOK() {
                        PreviewNota.sep = new String(new char[SETTING_JUMLAHKARAKTER_PERBARIS]).replace("\0", "-");
                    }
                });
            }
        });
        //endregion

        //region btnCatatan_Click
        btnCatatan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Edits are refused when the receipt carries a username other than the current
                // one, unless the user is the business owner ("1"). A receipt with an empty
                // username is always editable.
                if ((!username.isEmpty() && !username.equals(SETTING_USERNAME))
                        && !MainActivity.getPemilikUsaha.equals("1")) {
                    Toast.makeText(getActivity(), getResources().getString(R.string.cabang_tidakbisahapus), Toast.LENGTH_LONG).show();
                    return;
                }
                tampilPopupCatatan();
            }
        });
        //endregion

        //region btnTambahTotal_Click
        btnTambahTotal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if ((!username.isEmpty() && !username.equals(SETTING_USERNAME))
                        && !MainActivity.getPemilikUsaha.equals("1")) {
                    Toast.makeText(getActivity(), getResources().getString(R.string.cabang_tidakbisahapus), Toast.LENGTH_LONG).show();
                    return;
                }

                // The password is asked only when the receipt has already been printed and a
                // password is set. A nonzero result from TanyaPasswd means it was accepted.
                if (jumlah_cetak != 0 && !Utils.BacaSetting(getActivity(), "Passwd").isEmpty()) {
                    Utils.TanyaPasswd(getActivity(),
                            getResources().getString(R.string.password_popup_hapusnota),
                            new Utils.ListenerPasswd() {
                                @Override
                                public void onReturnValue(int result) {
                                    if (result != 0) {
                                        goTambahan();
                                    }
                                }
                            });
                } else {
                    goTambahan();
                }
            }
        });
        //endregion

        //region btnTanggal_LongClick
        btnTanggal.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Long-press toggles whether the date appears on the receipt, and saves the choice
                // to both the preference and the field.
                if (lblTanggal.getVisibility() == View.VISIBLE) {
                    lblTanggal.setVisibility(View.GONE);
                    chkWaktu.setVisibility(View.GONE);
                    simpanPreferences(getActivity(), "CetakStrukSembunyikanTanggal", true);
                    bCetakStrukSembunyikanTanggal = true;
                } else {
                    lblTanggal.setVisibility(View.VISIBLE);
                    chkWaktu.setVisibility(View.VISIBLE);
                    simpanPreferences(getActivity(), "CetakStrukSembunyikanTanggal", false);
                    bCetakStrukSembunyikanTanggal = false;
                }
                // Returning false leaves the long-press unconsumed, so the click handler may also
                // run on release. That handler acts only when the date has just been made visible.
                return false;
            }
        });
        //endregion

        //region btnTanggal_Click
        btnTanggal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The date can be changed only while it is shown. After that, the same branch and
                // password checks apply as for the other edit buttons.
                if (!bCetakStrukSembunyikanTanggal) {
                    if ((!username.isEmpty() && !username.equals(SETTING_USERNAME))
                            && !MainActivity.getPemilikUsaha.equals("1")) {
                        Toast.makeText(getActivity(), getResources().getString(R.string.cabang_tidakbisahapus), Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (Utils.BacaSetting(getActivity(), "Passwd").isEmpty()) {
                        goGantiTanggal();
                    } else {
                        Utils.TanyaPasswd(getActivity(),
                                getResources().getString(R.string.password_popup_gantitanggal),
                                new Utils.ListenerPasswd() {
                                    @Override
                                    public void onReturnValue(int result) {
                                        if (result != 0) {
                                            goGantiTanggal();
                                        }
                                    }
                                });
                    }
                }
            }
        });
        //endregion

        //region chkWaktu_Click
        chkWaktu.setChecked(Utils.BacaSetting(getActivity(), "bStrukCetakWaktu").equals("1"));
        setColorWaktu(chkWaktu.isChecked());
        chkWaktu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setColorWaktu(chkWaktu.isChecked());
                Utils.SimpanSetting(getActivity(), "bStrukCetakWaktu", (chkWaktu.isChecked() ? "1" : "0"));
                tampilLabelTanggalWaktu();
            }
        });
        //endregion

        lstItem = (ListView) root.findViewById(R.id.lstItem);
        // The demo banner is shown only while SedangDemo() reports demo mode.
        if (SedangDemo()) lblPesanDemo.setVisibility(View.VISIBLE);
        else lblPesanDemo.setVisibility(View.GONE);

        tipeKertas = Utils.BacaSetting(getActivity(), "PilihKertas");

        // SetLabel must come before BacaData: BacaData and BacaTotal read the label fields it sets
        // and test the label texts for "---".
        SetLabel();
        BacaData();

        return root;
    }

    /**
     * A cancelled result from any request reloads the whole receipt. An OK from Tambahan reloads
     * only the totals and flags the receipt list for refresh.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_CANCELED) {
            BacaData();
        } else if (requestCode == TAMBAHTOTAL && resultCode == Activity.RESULT_OK) {
            DaftarNota.isDirty = true;
            BacaTotal();
        }
    }

    //region METHODS
    private void goTambahan() {
        Intent iTambah = new Intent(getActivity(), Tambahan.class);
        iTambah.putExtra("_no", _no);
        iTambah.putExtra("tabel", "tbjual");
        iTambah.putExtra("input_bDiskon", input_bDiskon);
        iTambah.putExtra("input_Diskon", input_Diskon);
        iTambah.putExtra("input_bPajak", input_bPajak);
        iTambah.putExtra("input_bInclusive", input_bInclusive);
        iTambah.putExtra("input_PajakPersen", input_PajakPersen);
        iTambah.putExtra("input_bPajak2", input_bPajak2);
        iTambah.putExtra("input_Pajak2Persen", input_Pajak2Persen);
        iTambah.putExtra("input_bOngkir", input_bOngkir);
        iTambah.putExtra("input_Ongkir", input_Ongkir);
        iTambah.putExtra("input_bLainLain", input_bLainLain);
        iTambah.putExtra("input_LabelLainLain", input_LabelLainLain);
        iTambah.putExtra("input_LainLain", input_LainLain);
        startActivityForResult(iTambah, TAMBAHTOTAL);
    }

    /**
     * Opens a date picker on the stored date. Months are 0-based in DatePickerDialog, hence the
     * minus one here and the plus one when the result is formatted.
     */
    private void goGantiTanggal() {
        String strDate = Utils.DBDateToIndoDate(input_tanggal);
        final DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // Builds yyyy-MM-dd with zero-padded month and day, e.g. month index 2 and day 7
                // give "-03-07" after the year.
                input_tanggal = year + "-" + String.format("%02d", (monthOfYear + 1)) + "-" + String.format("%02d", dayOfMonth);

                // When the day really changes, this sale's stock is first added back to tbbarang
                // while tbjual still holds the old date, then the date is saved, then the stock is
                // deducted again. An item/unit is adjusted only if no nonzero stock correction for
                // the same branch is dated at or after the sale's Tanggal||Waktu, so the order
                // decides which date each check uses.
                if (!prev_tanggal.equals(input_tanggal)) {
                    DaftarNota.posInputNota = -1;
                    DBHelper db1_dbHelper = new DBHelper(getActivity(), DBNAME, null, DBVERSION);
                    SQLiteDatabase db1 = db1_dbHelper.getWritableDatabase();
                    db1.execSQL("UPDATE tbbarang SET Stok=Stok+" +
                            "(SELECT IFNULL(SUM(QtyK),0) " +
                            " FROM tbjualitem " +
                            " WHERE _no=? " +
                            " AND NamaBarang=tbbarang.NamaBarang " +
                            " AND SatuanK=tbbarang.Satuan " +
                            " GROUP BY NamaBarang, SatuanK) " +
                            "WHERE EXISTS (SELECT tbjual.IDExim " +
                            "              FROM tbjual, tbjualitem " +
                            "              WHERE tbjualitem._no=? " +
                            "             AND tbjualitem.NamaBarang=tbbarang.NamaBarang " +
                            "             AND tbjualitem.SatuanK=tbbarang.Satuan " +
                            "             AND tbjualitem._no=tbjual._no " +
                            "             AND NOT EXISTS (SELECT tbK.IDExim FROM tbkoreksistok tbK WHERE tbK.NamaBarang=tbjualitem.NamaBarang AND tbK.Satuan=tbjualitem.SatuanK AND tbK.KodeCabang=tbjual.KodeCabang AND tbK.Koreksi<>0 AND (tbK.Tanggal||tbK.Waktu)>=(tbjual.Tanggal||tbjual.Waktu)) " +
                            "              GROUP BY NamaBarang, SatuanK) ;", new Object[]{_no, _no});
                    // Applies the same add-back to variant stock, with "+" as the direction.
                    Utils.updateStokVarianPerNota(getActivity(), "tbjual", _no, "+");
                    db1.close();
                    db1_dbHelper.close();
                }

                // Any date pick also replaces the time with the current clock time, even when the
                // day is unchanged. It is stored with seconds, while BacaData shows only HH:mm.
                Calendar cal = Calendar.getInstance();
                SimpleDateFormat sdfWaktuSimpan = new SimpleDateFormat("HH:mm:ss");
                input_waktu = sdfWaktuSimpan.format(cal.getTime());
                lblTanggal.setText(Utils.DBDateToIndoDate(input_tanggal));
                chkWaktu.setText(input_waktu);
                tampilLabelTanggalWaktu();

                DBHelper db2_dbHelper = new DBHelper(getContext(), DBNAME, null, DBVERSION);
                SQLiteDatabase db2 = db2_dbHelper.getWritableDatabase();
                String sql = "UPDATE tbjual SET " +
                        "Tanggal=?, " +
                        "Waktu=?, " +
                        "bUpload=0" +
                        " WHERE _no=?;";
                // Also resets bUpload to 0, as the note editor does when it saves.
                db2.execSQL(sql, new Object[]{input_tanggal, input_waktu, _no});

                // Second half of the stock move: now that tbjual carries the new date, the sale's
                // quantities are deducted again, for variants too.
                if (!prev_tanggal.equals(input_tanggal)) {
                    DaftarNota.posInputNota = -1;
                    db2.execSQL("UPDATE tbbarang SET Stok=Stok-" +
                            "(SELECT IFNULL(SUM(QtyK),0) " +
                            " FROM tbjualitem " +
                            " WHERE _no=? " +
                            " AND NamaBarang=tbbarang.NamaBarang " +
                            " AND SatuanK=tbbarang.Satuan " +
                            " GROUP BY NamaBarang, SatuanK) " +
                            "WHERE EXISTS (SELECT tbjual.IDExim " +
                            "              FROM tbjual, tbjualitem " +
                            "              WHERE tbjualitem._no=? " +
                            "             AND tbjualitem.NamaBarang=tbbarang.NamaBarang " +
                            "             AND tbjualitem.SatuanK=tbbarang.Satuan " +
                            "             AND tbjualitem._no=tbjual._no " +
                            "             AND NOT EXISTS (SELECT tbK.IDExim FROM tbkoreksistok tbK WHERE tbK.NamaBarang=tbjualitem.NamaBarang AND tbK.Satuan=tbjualitem.SatuanK AND tbK.KodeCabang=tbjual.KodeCabang AND tbK.Koreksi<>0 AND (tbK.Tanggal||tbK.Waktu)>=(tbjual.Tanggal||tbjual.Waktu)) " +
                            "              GROUP BY NamaBarang, SatuanK) ;", new Object[]{_no, _no});
                    Utils.updateStokVarianPerNota(getActivity(), "tbjual", _no, "-");
                }

                Log.e("PREVIEW_STRUK", "UBAH TANGGAL DARI " + prev_tanggal + " MENJADI " + input_tanggal);
                // Both the old and the new date are recorded for recalculation. prev_tanggal is
                // then updated, so the next pick compares against the new date.
                Utils.catatTanggalRecalc(getActivity(), Utils.MATransaksi.Jual, prev_tanggal);
                Utils.catatTanggalRecalc(getActivity(), Utils.MATransaksi.Jual, input_tanggal);
                prev_tanggal = input_tanggal;

                DaftarNota.isDirty = true;
                db2.close();
                db2_dbHelper.close();
            }
        }, Utils.indoYY(strDate), Utils.indoMM(strDate) - 1, Utils.indoDD(strDate));
        datePickerDialog.show();
    }

    /**
     * Builds the static date line shown in capture mode: the display date, followed by the time
     * only when the time checkbox is ticked.
     */
    private void tampilLabelTanggalWaktu() {
        String labelTanggalWaktu = "";
        labelTanggalWaktu = Utils.DBDateToIndoDate(input_tanggal);
        if (chkWaktu.isChecked()) {
            labelTanggalWaktu = labelTanggalWaktu + " " + input_waktu;
        }
        lblLabelTanggalWaktu.setText(labelTanggalWaktu);
    }

    /**
     * Reloads everything for the receipt. The accumulators are reset first, so a reload from
     * onActivityResult does not add to the previous sums.
     */
    private void BacaData() {
        arrList.clear();
        totalqty = 0;
        totaljumlahharga = 0;
        totaljumlahdisc = 0;
        Utils.TampilLogo(getActivity(), imgLogo);
        // The logo drawable is expected to be a BitmapDrawable; a null bitmap is taken to mean
        // there is no logo, and that choice drives the header layout further down.
        Bitmap myLogo = ((BitmapDrawable) imgLogo.getDrawable()).getBitmap();

        String catatankaki = "";

        DBHelper dbHelper = new DBHelper(getContext(), DBNAME, null, DBVERSION);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        String sql_setting = "SELECT * FROM tbsetting";
        Cursor c_setting = db.rawQuery(sql_setting, null);
        if (c_setting != null && c_setting.moveToFirst()) {
            String tokoName = c_setting.getString(c_setting.getColumnIndexOrThrow(FIELD_NAMATOKO));
            String tokoAddr = c_setting.getString(c_setting.getColumnIndexOrThrow(FIELD_ALAMATTOKO));
            String tokoPhone = c_setting.getString(c_setting.getColumnIndexOrThrow(FIELD_TELEPONTOKO));
            lblNamaToko.setText(tokoName);
            lblAlamatToko.setText(c_setting.getString(c_setting.getColumnIndexOrThrow(FIELD_ALAMATTOKO)));
            lblTeleponToko.setText(c_setting.getString(c_setting.getColumnIndexOrThrow(FIELD_TELEPONTOKO)));
            // Without a logo, blank address and phone lines are removed. With a logo and no store
            // name, address or phone, the logo is constrained to both edges so it sits centred.
            if (myLogo == null) {
                if (tokoAddr.trim().isEmpty()) {
                    lblAlamatToko.setVisibility(View.GONE);
                }
                if (tokoPhone.trim().isEmpty()) {
                    lblTeleponToko.setVisibility(View.GONE);
                }
            } else {
                if (tokoName.isEmpty() && tokoAddr.isEmpty() && tokoPhone.isEmpty()) {
                    // Center the logo when there is no store info next to it
                    ConstraintLayout constraintLayout = root.findViewById(R.id.layoutStruk);
                    ConstraintSet constraintSet = new ConstraintSet();
                    constraintSet.clone(constraintLayout);
                    constraintSet.connect(R.id.imgLogo, ConstraintSet.START, R.id.layoutStruk, ConstraintSet.START, 0);
                    constraintSet.connect(R.id.imgLogo, ConstraintSet.END, R.id.layoutStruk, ConstraintSet.END, 0);
                    constraintSet.applyTo(constraintLayout);
                }
            }
            catatankaki = c_setting.getString(c_setting.getColumnIndexOrThrow(FIELD_CATATANKAKI));
        }
        c_setting.close();

        String sql_jual = "SELECT * FROM tbjual WHERE _no=?";
        Cursor c_jual = db.rawQuery(sql_jual, new String[]{_no});
        if (c_jual != null && c_jual.moveToFirst()) {
            input_nonota = c_jual.getString(c_jual.getColumnIndexOrThrow(FIELD_NONOTA));
            input_tanggal = c_jual.getString(c_jual.getColumnIndexOrThrow(FIELD_TANGGAL));
            prev_tanggal = c_jual.getString(c_jual.getColumnIndexOrThrow(FIELD_TANGGAL));
            // Only HH:mm is kept, e.g. "14:30:15" becomes "14:30".
            input_waktu = c_jual.getString(c_jual.getColumnIndexOrThrow(FIELD_WAKTU)).substring(0, 5);
            input_nama = c_jual.getString(c_jual.getColumnIndexOrThrow(FIELD_NAMA));
            input_alamat = c_jual.getString(c_jual.getColumnIndexOrThrow(FIELD_ALAMAT));
            input_telepon = c_jual.getString(c_jual.getColumnIndexOrThrow(FIELD_TELEPON));
            input_catatan = c_jual.getString(c_jual.getColumnIndexOrThrow(FIELD_CATATAN));
            jumlah_cetak = c_jual.getInt(c_jual.getColumnIndexOrThrow(FIELD_CETAK));
            username = c_jual.getString(c_jual.getColumnIndexOrThrow(FIELD_USERNAME));

            lblCatatanKaki.setText(Utils.formatCatatanKaki(catatankaki, Utils.DBDateToIndoDate(input_tanggal), input_waktu));
            lblNoNota.setText(input_nonota);
            lblNoNotaForPIC.setText(input_nonota);
            // An empty receipt number removes its label and both number views, so no orphan
            // heading remains.
            if (input_nonota.isEmpty()) {
                lblLabelNoNota.setVisibility(View.GONE);
                lblNoNota.setVisibility(View.GONE);
                lblNoNotaForPIC.setVisibility(View.GONE);
            }
            lblTanggal.setText(Utils.DBDateToIndoDate(input_tanggal));
            chkWaktu.setText(input_waktu);
            tampilLabelTanggalWaktu();
            lblNamaPelanggan.setText(input_nama);
            lblAlamatPelanggan.setText(input_alamat);
            lblTeleponPelanggan.setText(input_telepon);
            if (input_alamat.isEmpty()) lblAlamatPelanggan.setVisibility(View.GONE);
            if (input_telepon.isEmpty()) lblTeleponPelanggan.setVisibility(View.GONE);

            lblCatatan.setText(input_catatan);
        }
        c_jual.close();

        ArrayList<String> arSatuan = new ArrayList<>();
        // The LEFT JOIN fetches each item's barcode from tbbarang by name and unit. IFNULL turns a
        // missing product into '', so the isEmpty check below works.
        String sql_item = "SELECT tbjualitem.*, IFNULL(tbbarang.Barcode,'') Barcode FROM tbjualitem " +
                "LEFT JOIN tbbarang ON tbjualitem.NamaBarang=tbbarang.NamaBarang " +
                "AND tbjualitem.SatuanK=tbbarang.Satuan " +
                "WHERE tbjualitem._no=? ORDER BY tbjualitem.UrutanItem ASC";
        Cursor c_item = db.rawQuery(sql_item, new String[]{_no});
        double totalhargasatuan = 0;
        if (c_item != null && c_item.moveToFirst()) {
            int counter = 0;
            do {
                counter++;
                int urutanitem = c_item.getInt(c_item.getColumnIndexOrThrow(FIELD_URUTANITEM));
                String barcode = c_item.getString(c_item.getColumnIndexOrThrow(FIELD_BARCODE));
                String namabarang = c_item.getString(c_item.getColumnIndexOrThrow(FIELD_NAMABARANG));
                // When a barcode exists, the configured description template has its barcode
                // placeholder and name placeholder (both resource strings) replaced by the real
                // values.
                if (!barcode.isEmpty()) {
                    namabarang = GlobalVars.SETTINGLAIN_DESKRIPSIITEM
                            .replace(getResources().getString(R.string.hint_barcode), barcode)
                            .replace(getResources().getString(R.string.select_deskripsiitem_1), namabarang);
                }
                if (GlobalVars.SETTINGLAIN_STRUKTAMPILNOITEM) {
                    input_namabarang = counter + ") " + namabarang;
                } else {
                    input_namabarang = namabarang;
                }
                input_qty = c_item.getDouble(c_item.getColumnIndexOrThrow(FIELD_QTY));
                input_satuan = c_item.getString(c_item.getColumnIndexOrThrow(FIELD_SATUAN));
                input_hargasatuan = c_item.getDouble(c_item.getColumnIndexOrThrow(FIELD_HARGASATUAN));
                input_diskon = c_item.getString(c_item.getColumnIndexOrThrow(FIELD_DISKON));
                input_jumlahharga = c_item.getDouble(c_item.getColumnIndexOrThrow(FIELD_JUMLAHHARGA));
                input_jumlahdiskon = 0;
                input_catatanitem = c_item.getString(c_item.getColumnIndexOrThrow(FIELD_CATATANITEM));

                // With an item discount, gross is recomputed as qty times unit price and the
                // discount as qty times the per-unit discount from hitungDiskon. For example qty 2
                // at 10000 with a per-unit discount of 1000 gives gross 20000 and discount 2000.
                // Without one, the stored JumlahHarga is used and the discount is 0.
                if (!input_diskon.trim().isEmpty()) {
                    input_jumlahharga = input_qty * input_hargasatuan;
                    input_jumlahdiskon = input_qty * Utils.hitungDiskon(input_hargasatuan, input_diskon);
                }

                totaljumlahharga += input_jumlahharga;
                totaljumlahdisc += input_jumlahdiskon;

                // The summed unit price and the set of distinct units decide below whether the
                // total quantity can carry a unit.
                totalhargasatuan += input_hargasatuan;
                if (!arSatuan.contains(input_satuan)) {
                    arSatuan.add(input_satuan);
                }
                totalqty += input_qty;

                HashMap<String, String> map = new HashMap<>();
                map.put(FIELD_NOITEM, counter + ")");
                map.put(FIELD_NAMABARANG, input_namabarang);
                map.put(FIELD_QTY, Utils.formatQty(input_qty));
                map.put(FIELD_SATUAN, input_satuan);
                // In hide-prices mode the price keys get empty strings. The hide-prices layout
                // does not bind them anyway.
                if (bSembunyiHarga) {
                    map.put(FIELD_AT, "");
                    map.put(FIELD_HARGASATUAN, "");
                    map.put(FIELD_DISKON, "");
                    map.put(FIELD_DISKONRP, "");
                    map.put(FIELD_JUMLAHHARGA, "");
                } else {
                    // A zero price with the matching setting on blanks the price and amount and
                    // puts a space in the "at" column.
                    map.put(FIELD_AT, (input_hargasatuan == 0 && SETTINGLAIN_HARGANOLTIDAKTAMPIL
                            ) ? " " : SETTINGLAIN_LABELAT);
                    map.put(FIELD_HARGASATUAN, (input_hargasatuan == 0 && SETTINGLAIN_HARGANOLTIDAKTAMPIL
                            ) ? "" : Utils.formatCurHargaSatuan(input_hargasatuan));
                    if (!input_diskon.trim().isEmpty()) {
                        map.put(FIELD_DISKON, labeldisc + " " + input_diskon);
                        // The row shows the same discount amount that was added to totaljumlahdisc
                        // above.
                        double disc = input_qty * Utils.hitungDiskon(input_hargasatuan, input_diskon);
                        map.put(FIELD_DISKONRP, "(" + Utils.formatCur(disc) + ")");
                    } else {
                        map.put(FIELD_DISKON, "");
                        map.put(FIELD_DISKONRP, "");
                    }
                    map.put(FIELD_JUMLAHHARGA, (input_hargasatuan == 0 && SETTINGLAIN_HARGANOLTIDAKTAMPIL
                            ) ? "" : Utils.formatCur(input_jumlahharga));
                }
                map.put(FIELD_CATATANITEM, input_catatanitem);
                // The variant text is looked up per item by its UrutanItem. The adapter hides the
                // variant view when the text is blank.
                map.put(FIELD_VARIAN, Utils.stringVarian(getActivity(), "tbjual", _no, urutanitem));
                arrList.add(map);
            }
            while (c_item.moveToNext());
        }
        c_item.close();

        // The unit is appended only when every item uses one unit and the unit prices sum to zero.
        // For example, three items all in one unit with zero prices show the quantity followed by
        // that unit.
        if (arSatuan.size() == 1 && totalhargasatuan == 0) {
            lblTotalQty.setText(Utils.formatQty(totalqty) + " " + arSatuan.get(0));
        } else {
            lblTotalQty.setText(Utils.formatQty(totalqty));
        }

        setListView();

        if (myLogo == null) {
            imgLogo.setVisibility(View.GONE);

            // Without a logo the store name loses the logo's offset: its start margin drops to 4
            // px and the header lines are centred.
            if (lblNamaToko.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                ((ViewGroup.MarginLayoutParams) lblNamaToko.getLayoutParams()).setMarginStart(4);
                lblNamaToko.requestLayout();
            }

            lblNamaToko.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            lblAlamatToko.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            lblTeleponToko.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        } else {
            lblNamaToko.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
            lblAlamatToko.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
            lblTeleponToko.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        }

        // BacaTotal runs last because it reads the item sums computed above. It opens its own
        // connection while this one is still open.
        BacaTotal();
        db.close();
        dbHelper.close();
    }

    private void setColorWaktu(boolean enabled) {
        if (enabled) {
            chkWaktu.setTextColor(Color.BLACK);
        } else {
            chkWaktu.setTextColor(Color.LTGRAY);
        }
    }

    /**
     * Edits the receipt note in a dialog without a title, 90% of the screen width wide (1080 px
     * gives 972).
     */
    private void tampilPopupCatatan() {
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.popup_catatan);
        int dialogWidth = (int) (getResources().getDisplayMetrics().widthPixels * 0.90);
        dialog.getWindow().setLayout(dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT);

        TextView btnBatal = (TextView) dialog.findViewById(R.id.btnBatal);
        TextView btnOK = (TextView) dialog.findViewById(R.id.btnOK);
        final EditText txtCatatan = (EditText) dialog.findViewById(R.id.txtCatatan);
        txtCatatan.setText(input_catatan);

        btnBatal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is trimmed before saving, and an empty note is saved as empty. The
                // label is updated directly, without a reload.
                input_catatan = txtCatatan.getText().toString().trim();
                DBHelper dbHelper = new DBHelper(getContext(), DBNAME, null, DBVERSION);
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                String sql = "UPDATE tbjual SET " +
                        "Catatan=?, " +
                        "bUpload=0" +
                        " WHERE _no=?;";
                db.execSQL(sql, new Object[]{input_catatan, _no});
                db.close();
                dbHelper.close();

                lblCatatan.setText(input_catatan);
                DaftarNota.isDirty = true;

                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Chooses the row layout and the key-to-view mapping: fields[j] fills views[j], so both arrays
     * have to stay the same length and in the same order. The height is then fixed to fit all
     * rows, because the list sits inside the ScrollView.
     */
    private void setListView() {
        BaseAdapter adapter;

        if (bSembunyiHarga) {
            adapter = new PreviewStrukAdapter(getActivity(), arrList, R.layout.listview_previewstruk_sembunyiharga,
                    new String[]{
                            FIELD_NAMABARANG, FIELD_QTY, FIELD_SATUAN, FIELD_VARIAN, FIELD_CATATANITEM},
                    new int[]{R.id.lblNamaBarang, R.id.lblQty, R.id.lblSatuan, R.id.lblVarian, R.id.lblCatatanItem});
        } else {
            adapter = new PreviewStrukAdapter(getActivity(), arrList, R.layout.listview_previewstruk,
                    new String[]{
                            FIELD_NAMABARANG, FIELD_QTY, FIELD_SATUAN, FIELD_AT, FIELD_HARGASATUAN, FIELD_DISKON, FIELD_DISKONRP, FIELD_JUMLAHHARGA, FIELD_VARIAN, FIELD_CATATANITEM},
                    new int[]{R.id.lblNamaBarang, R.id.lblQty, R.id.lblSatuan, R.id.lblAt, R.id.lblHargaSatuan, R.id.lblDiskon, R.id.lblDiskonRp, R.id.lblJumlahHarga, R.id.lblVarian, R.id.lblCatatanItem});
        }
        lstItem.setAdapter(adapter);
        Utils.setListViewHeightBasedOnChildren(lstItem);
        Log.e("PreviewStruk", "setListView()");
    }

    /**
     * Loads the configurable labels from tbsetting. A non-empty column overrides the layout text,
     * and labelDISKON, labelPAJAK, labelINCLUSIVE, labelPAJAK2, labelSISA and labelKEMBALI fall
     * back to string resources when it is empty.
     */
    private void SetLabel() {
        DBHelper dbHelper = new DBHelper(getActivity(), DBNAME, null, DBVERSION);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        String sql_setting = "SELECT * FROM tbsetting";
        Cursor c_setting = db.rawQuery(sql_setting, null);
        if (c_setting != null && c_setting.moveToFirst()) {
            String labelNoNota = c_setting.getString(c_setting.getColumnIndexOrThrow("LabelNoNota"));
            if (!labelNoNota.isEmpty()) {
                lblLabelNoNota.setText(labelNoNota);
            }
            String labelTanggal = c_setting.getString(c_setting.getColumnIndexOrThrow("LabelTanggal"));
            if (!labelTanggal.isEmpty()) {
                btnTanggal.setText(labelTanggal);
            }
            String labelWaktu = c_setting.getString(c_setting.getColumnIndexOrThrow("LabelWaktu"));
            if (!labelWaktu.isEmpty()) {
                btnWaktu.setText(labelWaktu);
            }

            String strLabeldisc = c_setting.getString(c_setting.getColumnIndexOrThrow("Labeldisc"));
            labeldisc = getResources().getString(R.string.label_disc);
            if (!strLabeldisc.isEmpty()) {
                labeldisc = strLabeldisc;
            }

            // SettingLain holds pipe-separated "|TAG=value|" entries. For "|TAG=Gross|..." the key
            // "|TAG=" is removed and the value is cut at the next "|", giving "Gross", so each
            // entry is expected to be closed by a "|".
            String SettingLain = c_setting.getString(c_setting.getColumnIndexOrThrow("SettingLain"));
            String temp;

            String keylabeltotaljumlahharga = "|" + GlobalVars.TAG_SETTINGLAIN_LABELTOTALJUMLAHHARGA + "=";
            if (SettingLain.contains(keylabeltotaljumlahharga)) {
                temp = SettingLain.substring(SettingLain.indexOf(keylabeltotaljumlahharga)).replace(keylabeltotaljumlahharga, "");
                temp = temp.substring(0, temp.indexOf("|"));
                if (!temp.isEmpty()) {
                    lblLabelTotalJumlahHarga.setText(temp);
                }
            }
            String keylabeltotaljumlahdisc = "|" + GlobalVars.TAG_SETTINGLAIN_LABELTOTALJUMLAHDISC + "=";
            if (SettingLain.contains(keylabeltotaljumlahdisc)) {
                temp = SettingLain.substring(SettingLain.indexOf(keylabeltotaljumlahdisc)).replace(keylabeltotaljumlahdisc, "");
                temp = temp.substring(0, temp.indexOf("|"));
                if (!temp.isEmpty()) {
                    lblLabelTotalJumlahDisc.setText(temp);
                }
            }

            String labelSUBTOTAL = c_setting.getString(c_setting.getColumnIndexOrThrow("LabelSUBTOTAL"));
            if (!labelSUBTOTAL.isEmpty()) {
                lblLabelSubTotal.setText(labelSUBTOTAL);
            }
            String strLabelDISKON = c_setting.getString(c_setting.getColumnIndexOrThrow("LabelDISKON"));
            labelDISKON = getResources().getString(R.string.preview_diskon);
            if (!strLabelDISKON.isEmpty()) {
                labelDISKON = strLabelDISKON;
                lblLabelDiskon.setText(labelDISKON);
            }
            String strlabelPAJAK = c_setting.getString(c_setting.getColumnIndexOrThrow("LabelPAJAK"));
            labelPAJAK = getResources().getString(R.string.preview_pajak);
            if (!strlabelPAJAK.isEmpty()) {
                labelPAJAK = strlabelPAJAK;
                lblLabelPajak.setText(labelPAJAK);
            }
            String strlabelINCLUSIVE = c_setting.getString(c_setting.getColumnIndexOrThrow("LabelINCLUSIVE"));
            labelINCLUSIVE = getResources().getString(R.string.preview_inclusive);
            if (!strlabelINCLUSIVE.isEmpty()) {
                labelINCLUSIVE = strlabelINCLUSIVE;
            }
            String strLabelPAJAK2 = c_setting.getString(c_setting.getColumnIndexOrThrow("LabelPAJAK2"));
            labelPAJAK2 = getResources().getString(R.string.preview_pajak2);
            if (!strLabelPAJAK2.isEmpty()) {
                labelPAJAK2 = strLabelPAJAK2;
                lblLabelPajak2.setText(labelPAJAK2);
            }
            String labelONGKIR = c_setting.getString(c_setting.getColumnIndexOrThrow("LabelONGKIR"));
            if (!labelONGKIR.isEmpty()) {
                lblLabelOngkir.setText(labelONGKIR);
            }
            String labelTOTAL = c_setting.getString(c_setting.getColumnIndexOrThrow("LabelTOTAL"));
            if (!labelTOTAL.isEmpty()) {
                lblLabelTotal.setText(labelTOTAL);
            }
            String labelBAYAR = c_setting.getString(c_setting.getColumnIndexOrThrow("LabelBAYAR"));
            if (!labelBAYAR.isEmpty()) {
                lblLabelBayar.setText(labelBAYAR);
            }
            // The remaining and change labels are only stored here. BacaTotal writes one of them
            // into lblLabelSisa depending on the payment state.
            String strlabelSISA = c_setting.getString(c_setting.getColumnIndexOrThrow("LabelSISA"));
            labelSISA = getResources().getString(R.string.preview_sisa);
            if (!strlabelSISA.isEmpty()) {
                labelSISA = strlabelSISA;
                lblLabelSisa.setText(labelSISA);
            }
            String strlabelKEMBALI = c_setting.getString(c_setting.getColumnIndexOrThrow("LabelKEMBALI"));
            labelKEMBALI = getResources().getString(R.string.preview_kembali);
            if (!strlabelKEMBALI.isEmpty()) {
                labelKEMBALI = strlabelKEMBALI;
            }
            String labelCatatan = c_setting.getString(c_setting.getColumnIndexOrThrow("LabelCatatan"));
            if (!labelCatatan.isEmpty()) {
                btnCatatan.setText(labelCatatan);
            }
        }
        db.close();
        dbHelper.close();
    }

    /**
     * Binds each row map to an inflated row by copying fields[j] into the TextView with id
     * views[j]. getItem returns the position, not the map.
     */
    private class PreviewStrukAdapter extends BaseAdapter {
        int layout;
        private Activity activity;
        private String[] fields;
        private int[] views;
        private ArrayList<HashMap<String, String>> lists;

        public PreviewStrukAdapter(Activity activity, ArrayList<HashMap<String, String>> lists, int layout, String[] fields, int[] views) {
            super();
            this.activity = activity;
            this.layout = layout;
            this.lists = lists;
            this.fields = fields;
            this.views = views;
        }

        public int getCount() {
            return lists.size();
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View vi = convertView;
            // A recycled row is reused; only a new row is inflated.
            if (convertView == null) {
                vi = inflater.inflate(layout, null);
            }

            HashMap<String, String> map = new HashMap<>();
            map = lists.get(position);
            for (int j = 0; j < views.length; j++) {
                TextView txt = (TextView) vi.findViewById(views[j]);
                txt.setText(map.get(fields[j]));
                // The note, variant and discount views are made visible or hidden on every bind,
                // because a recycled row keeps the visibility from its previous item.
                if (fields[j].equals(FIELD_CATATANITEM)) {
                    if (map.get(fields[j]).trim().equals("")) {
                        txt.setVisibility(View.GONE);
                        Log.e("PreviewStruk", FIELD_CATATANITEM + ": Gone");
                    } else {
                        txt.setVisibility(View.VISIBLE);
                        Log.e("PreviewStruk", FIELD_CATATANITEM + ": Visible");
                    }
                }
                if (fields[j].equals(FIELD_VARIAN)) {
                    if (map.get(fields[j]).trim().equals("")) {
                        txt.setVisibility(View.GONE);
                        Log.e("PreviewStruk", FIELD_VARIAN + ": Gone");
                    } else {
                        txt.setVisibility(View.VISIBLE);
                        Log.e("PreviewStruk", FIELD_VARIAN + ": Visible");
                    }
                }
                if (fields[j].equals(FIELD_DISKON)) {
                    if (map.get(fields[j]).trim().equals("")) {
                        txt.setVisibility(View.GONE);
                        Log.e("PreviewStruk", FIELD_DISKON + ": Gone");
                    } else {
                        txt.setVisibility(View.VISIBLE);
                        Log.e("PreviewStruk", FIELD_DISKON + ": Visible");
                    }
                }
                if (fields[j].equals(FIELD_DISKONRP)) {
                    if (map.get(fields[j]).trim().equals("")) {
                        txt.setVisibility(View.GONE);
                        Log.e("PreviewStruk", FIELD_DISKONRP + ": Gone");
                    } else {
                        txt.setVisibility(View.VISIBLE);
                        Log.e("PreviewStruk", FIELD_DISKONRP + ": Visible");
                    }
                }
            }
            return vi;
        }
    }
    //endregion
}

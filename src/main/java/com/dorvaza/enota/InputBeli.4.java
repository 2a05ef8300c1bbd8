package com.dorvaza.enota;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

import com.dorvaza.enota.bluetooth.BluetoothHandler;
import com.dorvaza.enota.mod.DBHelper;
import com.dorvaza.enota.mod.GlobalVars;
import com.dorvaza.enota.mod.Utils;
import java.util.ArrayList;
import java.util.HashMap;
import pub.devrel.easypermissions.EasyPermissions;

public class InputBeli extends AppCompatActivity implements EasyPermissions.PermissionCallbacks, BluetoothHandler.HandlerInterface {

    TextView lblTambahStokKodeCabang;
    Spinner cmbTambahStokKodeCabang;
    String[] arrKodeCabang;
    TextView txtTanggal;
    AppCompatAutoCompleteTextView txtPemasok;
    TextView txtCatatan;
    TextView lblSubTotal, lblLabelSubTotal, lblDiskonRp, lblLabelDiskon, lblPajakRp, lblLabelPajak, lblPajak2Rp, lblLabelPajak2, lblOngkir, lblLabelOngkir, lblLainLain, lblLabelLainLain;
    TextView lblTotal, lblBayar, lblLabelBayar, lblSisa, lblLabelSisa;

    //props buat jumlah cetak
    int jumlah_cetak = 0;

    //nama kolom tbbeli dan tbbeliitem
    String FIELD_TANGGAL = "Tanggal";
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
    String FIELD_CATATAN = "Catatan";
    String FIELD_CETAK = "Cetak";
    String FIELD_URUTANITEM = "UrutanItem";
    String FIELD_NAMABARANG = "NamaBarang";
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

    //text Var
    String _KODECABANG_ = "", _no = "";
    String input_tanggal = "";
    String input_pemasok = "";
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
    String input_catatan = "";
    String input_tambahstokkodecabang="";

    //nilai sebelumnya
    String prev_tanggal = "";
    String prev_tanggalYmd = "";
    String prev_pemasok = "";
    String prev_catatan = "";
    String prev_tambahstokkodecabang="";
    String new_tambahstokkodecabang = "";

    //details item value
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
    int ubah_idxlstitem = -1;

    //listview
    InputBeliAdapter adapter;
    ArrayList<HashMap<String, String>> arrList = new ArrayList<HashMap<String, String>>();

    String labelDISKON = "", labelPAJAK = "", labelINCLUSIVE = "", labelPAJAK2 = "", labelSISA = "", labelKEMBALI = "";

    boolean bSembunyiHargaBeli = false;

    /**
     * Loads the tbbeli header and its tbbeliitem rows for _no into the form and arrList, then
     * refreshes the totals. The input_* item fields are reused per row, so afterwards they hold
     * the last item read.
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
                // Trimmed, because this value is compared against the spinner entries below.
                // _KODECABANG_ keeps the untrimmed column value.
                input_tambahstokkodecabang = cursor.getString(cursor.getColumnIndexOrThrow(FIELD_TAMBAHSTOKKODECABANG)).trim();
                jumlah_cetak = cursor.getInt(cursor.getColumnIndexOrThrow(FIELD_CETAK));

                _KODECABANG_ = cursor.getString(cursor.getColumnIndexOrThrow(FIELD_TAMBAHSTOKKODECABANG));

                prev_tanggal = input_tanggal;
                // Keeps the date in its stored database format alongside the display-format
                // prev_tanggal.
                prev_tanggalYmd =  cursor.getString(cursor.getColumnIndexOrThrow(FIELD_TANGGAL));
                prev_pemasok = input_pemasok;
                prev_catatan = input_catatan;
                prev_tambahstokkodecabang = input_tambahstokkodecabang;
                // Starts equal to the stored branch code, so the code stays unchanged when no
                // other spinner entry is chosen.
                new_tambahstokkodecabang = prev_tambahstokkodecabang;

                txtTanggal.setText(input_tanggal);
                txtPemasok.setText(input_pemasok);
                txtCatatan.setText(input_catatan);

                boolean bTambahStokKodeCabangExists = false;
                for (int i = 0; i < arrKodeCabang.length; i++) {
                    if (arrKodeCabang[i].equals(input_tambahstokkodecabang)) {
                        bTambahStokKodeCabangExists = true;
                        break;
                    }
                }
                //kode cabang belum ada di daftar: tambahkan dan tampilkan pilihan cabang
                if(bTambahStokKodeCabangExists == false){
                    // MainActivity.strKodeCabang is a "<sep>"-joined list. For example, "A<sep>B"
                    // plus stored "C" splits into {A, B, C}.
                    arrKodeCabang = (MainActivity.strKodeCabang +"<sep>"+input_tambahstokkodecabang).split("<sep>");
                    ArrayAdapter<CharSequence> adaptercmbCabang = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_dropdown_item, arrKodeCabang);
                    cmbTambahStokKodeCabang.setAdapter(adaptercmbCabang);
                    lblTambahStokKodeCabang.setVisibility(View.VISIBLE);
                    cmbTambahStokKodeCabang.setVisibility(View.VISIBLE);
                }
                // Runs after any rebuild above, so the stored code is always found and selected
                // when its row exists.
                for (int i = 0; i < arrKodeCabang.length; i++) {
                    if (arrKodeCabang[i].equals(input_tambahstokkodecabang)) {
                        cmbTambahStokKodeCabang.setSelection(i);
                        break;
                    }
                }

            }
        }
        cursor.close();

        // Ordered by UrutanItem so the positions in arrList follow the saved item order.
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
                    // A non-blank item discount is appended to the unit price label. A blank one
                    // shows the price alone.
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
                    // Every loaded row starts marked as not deleted.
                    hm.put(FIELD_FLAGHAPUS, "0");//non hapus

                    hm.put(FIELD_QTYK, Utils.formatQty(input_qtyk));
                    hm.put(FIELD_SATUANK, input_satuank);

                    // The variant text is looked up per item by transaction number and item order.
                    hm.put(FIELD_VARIAN, Utils.stringVarian(this, "tbbeli", _no, urutanitem));

                    arrList.add(hm);

                } while (cursor.moveToNext());
            }
        }
        cursor.close();

        dbHelper.close();

        // The list height is set before the adapter is refreshed. The totals are read last, after
        // the items.
        setMinimalHeightListView();
        setListView();

        BacaTotal();
    }

    /**
     * Recomputes the payment summary from the stored tbbeli row. When bSembunyiHargaBeli is set it
     * returns before touching any total label, so those views keep whatever they showed before.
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

                // A flag counts as true only when its stored integer is exactly 1.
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
                // kembali or restate sisa. input_kembali is not reset here, so it keeps its
                // previous value unless a branch sets it.
                input_sisa = input_total - input_bayar;

                // A negative total has the comparisons mirrored. For example, total -100 and bayar
                // -150 give kembali -50 and sisa 50. Total -100 and bayar -60 give sisa -40.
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

                // Hides every breakdown row first so rows from an earlier read do not stay
                // visible. The block below shows only the rows whose flag is on.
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

                // The subtotal row appears only when at least one adjustment is enabled. Otherwise
                // the total alone is shown.
                if (input_bDiskon || input_bPajak || input_bPajak2 || input_bOngkir || input_bLainLain) {

                    lblSubTotal.setText(Utils.formatCur(input_SubTotal));
                    lblSubTotal.setVisibility(View.VISIBLE);
                    lblLabelSubTotal.setVisibility(View.VISIBLE);

                    if (input_bDiskon) {
                        lblDiskonRp.setText("(" + Utils.formatCur(input_DiskonRp) + ")");
                        String strDiskon = labelDISKON;
                        // Appends the stored discount text only when it contains "%". A value such
                        // as "10%" appears next to the label, while a plain amount adds nothing to
                        // it.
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
                        String strLabelLainLain = cursor.getString(cursor.getColumnIndexOrThrow(FIELD_LABELLAINLAIN));
                        // An empty stored label leaves the label text that is already on the view.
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
                // 100 with bayar 150 shows kembali 50. An exact payment shows kembali with the
                // value input_kembali holds.
                if (
                        (input_total >= 0 && input_kembali >= 0 && input_sisa <= 0)
                                ||
                                (input_total < 0 && input_kembali <= 0 && input_sisa >= 0)
                ) {
                    String strLabelKembali = labelKEMBALI;//KEMBALIAN
                    lblLabelSisa.setText(strLabelKembali);
                    lblSisa.setText(Utils.formatCur(input_kembali));
                }
                // Runs after the kembali check and overwrites it when money is still owed. For
                // example, total 100 with bayar 60 shows sisa 40. Total -100 with bayar -60 shows
                // sisa -40.
                if (
                        (input_total >= 0 && input_sisa > 0)
                                ||
                                (input_total < 0 && input_sisa < 0)
                ) {
                    String strLabelSisa = labelSISA;//SISA
                    lblLabelSisa.setText(strLabelSisa);
                    lblSisa.setText(Utils.formatCur(input_sisa));
                }
                // A label text of a single space or "---" hides both the label and its amount.
                // This lets a row be switched off through its text alone.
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
     * Writes the edited item fields back into the row at ubah_idxlstitem. That index must point at
     * an existing row, because the -1 default makes get() throw.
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

        // Uses putAll so that keys not set here stay on the existing row, such as UrutanItem,
        // FlagHapus, LabelAt and Varian.
        arrList.get(ubah_idxlstitem).putAll(hm);

        setListView();
    }

}

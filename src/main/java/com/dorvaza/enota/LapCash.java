/*
 * Shows a cash report for a chosen date range, account and branch: an opening-balance row, then
 * the payments, expenses and transfers in the range, with cash-in, cash-out and net totals.
 * onCreate fills the account spinner, sets both dates to today, wires the date pickers and
 * spinners, then fills the branch spinner and calls BacaData. That order matters because BacaData
 * reads the selected item of both spinners. BacaData rebuilds the shared arrList from SQLite and
 * hands it to a new LapCashAdapter through setListView. Tapping a row copies hidden row labels
 * into the intent_ fields, and a go method opens the matching input screen, after access or
 * password checks for some types.
 */
package com.dorvaza.enota;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.dorvaza.enota.mod.DBHelper;
import com.dorvaza.enota.mod.GlobalVars;
import com.dorvaza.enota.mod.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class LapCash extends AppCompatActivity {

    /**
     * Several of these strings are column aliases in BacaData's SQL and are read back by name from
     * the cursor. The same strings are also the keys of each row map that setListView pairs with
     * row views. Renaming one means changing the matching SQL alias as well.
     */
    private String FIELD_TIPE = "Tipe";
    private String FIELD_IDBAYAR = "IDBayar";
    private String FIELD_TANGGALBAYAR = "TanggalBayar";
    private String FIELD_JUMLAHBAYAR = "JumlahBayar";
    /**
     * The key is "CatatanBayar" and not "Via". LapCashAdapter.getView compares field names against
     * literals such as "CatatanBayar", "TanggalBayar", "Nama", "TipeTransaksi" and
     * "LabelCashInOut", so these values must stay in step with those literals.
     */
    private String FIELD_VIA = "CatatanBayar";
    private String FIELD_NO = "_no";
    private String FIELD_NAMA = "Nama";
    private String FIELD_NONOTA = "NoNota";
    private String FIELD_TANGGALNOTA = "Tanggal";
    private String FIELD_TOTALNOTA = "Total";
    private String FIELD_BAYARNOTA = "Bayar";
    private String FIELD_TIPETRANSAKSI = "TipeTransaksi";
    private String FIELD_USERNAME = "Username";
    private String FIELD_KODECABANG = "KodeCabang";
    private String FIELD_TRANSAKSI = "Transaksi";
    private String FIELD_KETSISA = "KetSisa";
    private String FIELD_LABELCASHINOUT = "LabelCashInOut";
    private String FIELD_CASHIN = "CashIn";
    private String FIELD_CASHOUT = "CashOut";
    private String FIELD_TOTALSUDAHBAYAR = "TotalSudahBayar";

    /**
     * Rows of the report, rebuilt by BacaData. Index 0 is the opening-balance row. The list is
     * passed by reference to the adapter created in setListView.
     */
    ArrayList<HashMap<String, String>> arrList = new ArrayList<HashMap<String, String>>();
    TextView txtDari, txtSampai;
    ListView lvLaporan;
    LapCashAdapter adapter;
    Spinner cmbVia, cmbKodeCabang;
    TextView lblCashIn, lblCashOut, lblNet;
    /**
     * -1 means PopulateKodeCabang has not run yet. On that first run it preselects
     * GlobalVars.SETTING_KODECABANG, and on later runs it keeps the user's current choice.
     */
    int prevSelectedKodeCabang = -1 ;
    /**
     * Spinner position of the last account selection that was accepted. The account listener
     * restores it when the password prompt is cancelled, and it also stops a repeated prompt when
     * setSelection re-fires the listener.
     */
    int prevSelectedRekeningKasir = -1 ;  //tidak pernah
    int idxRekeningDefault = -1 ;     //tidak pernah
    /**
     * Stays false until cmbVia reports its first selection. That first callback only sets the flag
     * and does not reload, because onCreate already calls BacaData for the initial state.
     */
    boolean bFirst = false ;
    /**
     * Range ends in yyyy-MM-dd form, used only by the branch query in PopulateKodeCabang. BacaData
     * converts the text of txtDari and txtSampai itself instead.
     */
    String sTglDari = "", sTglSampai = "";
    String prevKodeCabang = "";
    String[] arrNamaRek;
    /**
     * Filled from the tapped row's hidden labels and read by goJual, goBeli, goBiaya and
     * goTransfer as intent extras.
     */
    String intent_tipetransaksi = "", intent_no = "", intent_username = "", intent_kodecabang = "";
    /**
     * Account name that a user who is not the "100" owner type may pick without a password. It
     * comes from MainActivity.getRekeningKasir, or from the account marked |DEFAULT| when that is
     * empty.
     */
    String sRekeningDefault = "";
    double cashin, cashout, net;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Utils.pemisahCurrency();
        Utils.BacaSettingUmum(this);

        ActionBar actionBar = getSupportActionBar();
        // The Up arrow's press arrives as android.R.id.home in onOptionsItemSelected.
        actionBar.setDisplayHomeAsUpEnabled(true);

        actionBar.setDisplayShowCustomEnabled(true);

        setContentView(R.layout.activity_laporan_cash);

        txtDari = (TextView) findViewById(R.id.txtDari);
        txtSampai = (TextView) findViewById(R.id.txtSampai);
        cmbVia = (Spinner) findViewById(R.id.cmbVia);
        cmbKodeCabang = (Spinner) findViewById(R.id.cmbKodeCabang);
        lvLaporan = (ListView) findViewById(R.id.lvLaporan);
        lblCashIn = (TextView) findViewById(R.id.lblCashIn);
        lblCashOut = (TextView) findViewById(R.id.lblCashOut);
        lblNet = (TextView) findViewById(R.id.lblNet);

        // Must run before the first BacaData, which calls cmbVia.getSelectedItem(). It also sets
        // arrNamaRek, sRekeningDefault and prevSelectedRekeningKasir, which the account listener
        // relies on.
        PopulateAutoCompleteVia();

        Calendar currentDate = Calendar.getInstance();
        // SimpleDateFormat uses M for month and m for minutes, so every lowercase m in the setting
        // becomes M. For example, a setting of dd/mm/yyyy becomes the pattern dd/MM/yyyy.
        SimpleDateFormat formatter= new SimpleDateFormat(GlobalVars.SETTING_FORMATTANGGAL.replace("m", "M"));
        txtDari.setText(formatter.format(currentDate.getTime()));
        txtSampai.setText(formatter.format(currentDate.getTime()));
        // Both range ends start at today. The labels use the display format, while sTglDari and
        // sTglSampai use yyyy-MM-dd so they compare as text against stored dates in the branch
        // query.
        SimpleDateFormat formatter2= new SimpleDateFormat("yyyy-MM-dd");
        sTglDari = formatter2.format(currentDate.getTime());
        sTglSampai = formatter2.format(currentDate.getTime());

        txtDari.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens on the date currently shown, parsed by Utils.indoYY, indoMM and
                // indoDD. The month is reduced by one because DatePickerDialog counts months from
                // 0.
                String sDt = txtDari.getText().toString();
                DatePickerDialog dpd = new DatePickerDialog(LapCash.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        // The picker's 0-based month is shifted up and zero-padded. For example,
                        // month 2 and day 5 give the suffix -03-05 in the yyyy-MM-dd string, which
                        // feeds both the label and sTglDari.
                        txtDari.setText(Utils.DBDateToIndoDate( year + "-" + String.format("%02d", (month + 1)) + "-" + String.format("%02d", dayOfMonth) ));
                        sTglDari = year + "-" + String.format("%02d", (month + 1)) + "-" + String.format("%02d", dayOfMonth);
                        // The branch list comes from the new date range, so it is rebuilt before
                        // BacaData reads its selection.
                        PopulateKodeCabang();
                        BacaData();
                    }
                }, Utils.indoYY(sDt), Utils.indoMM(sDt) - 1, Utils.indoDD(sDt));
                dpd.show();
            }
        });
        txtSampai.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String sDt = txtSampai.getText().toString();
                DatePickerDialog dpd = new DatePickerDialog(LapCash.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        txtSampai.setText(Utils.DBDateToIndoDate( year + "-" + String.format("%02d", (month + 1)) + "-" + String.format("%02d", dayOfMonth) ));
                        sTglSampai = year + "-" + String.format("%02d", (month + 1)) + "-" + String.format("%02d", dayOfMonth);
                        // Same sequence as the start date: store the end date, refresh the
                        // branches in range, then reload.
                        PopulateKodeCabang();
                        BacaData();
                    }
                }, Utils.indoYY(sDt), Utils.indoMM(sDt) - 1, Utils.indoDD(sDt));
                dpd.show();
            }
        });

        txtDari.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) { Utils.hideSoftKeyboard(LapCash.this); } //HIDE KEYPAD KALAU ADA
            }
        });
        txtSampai.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) { Utils.hideSoftKeyboard(LapCash.this); } //HIDE KEYPAD KALAU ADA
            }
        });

        cmbKodeCabang.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // A branch change reloads the report with the new branch filter.
                BacaData();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        cmbVia.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
                // Skips the first callback; see bFirst.
                if (bFirst) {
                    // Without a stored password, any account can be chosen and the report reloads
                    // at once.
                    if (Utils.BacaSetting(LapCash.this, "Passwd").isEmpty()) {
                        BacaData();  //Kalau GAK ADA PASSWORD di SETTING, tidak perlu TANYA PASSWORD
                    } else {
                        // A getPemilikUsaha value of "100" may switch accounts freely.
                        if (MainActivity.getPemilikUsaha.equals("100")) {  //KASIR Boleh Ganti Rekening OUTLET
                            BacaData();
                        } else { //KALAU BUKAN KASIR
                            final String sPilih = cmbVia.getSelectedItem().toString();
                            // A password is asked only when the new position differs from the last
                            // accepted one and the name is not sRekeningDefault. After a cancel,
                            // setSelection(prev) fires this listener again with position equal to
                            // prevSelectedRekeningKasir, so it takes the else branch and reloads
                            // with the previous account instead of prompting again.
                            if (cmbVia.getSelectedItemPosition() != prevSelectedRekeningKasir && !sPilih.equals(sRekeningDefault)) {
                                //TANYA PASSWORD KALAU PILH BUKAN REKENING KASIR
                                Utils.TanyaPasswd(LapCash.this, getResources().getString(R.string.password_popup_rekening), new Utils.ListenerPasswd() {
                                    @Override
                                    public void onReturnValue(int nilai) { //0 kalau cancel
                                        Utils.hideSoftKeyboard(LapCash.this);
                                        if (nilai != 0) {
                                            //PILIH REKENING YANG DIPILIH, lalu BACADATA
                                            for (int i = 0; i < arrNamaRek.length; i++) {
                                                if (arrNamaRek[i].equals(sPilih)) {
                                                    cmbVia.setSelection(i);
                                                    prevSelectedRekeningKasir = i ;
                                                    break;
                                                }
                                            }

                                            BacaData();
                                        } else {
                                            // If no account was ever accepted, fall back to
                                            // position 0, the blank " " entry, which BacaData
                                            // trims to empty and treats as no account filter.
                                            if (prevSelectedRekeningKasir < 0) prevSelectedRekeningKasir = 0 ;
                                            cmbVia.setSelection(prevSelectedRekeningKasir);
                                        }
                                    }
                                });
                                //:::::::::::::::
                            } else {
                                if (sPilih.equals(sRekeningDefault)) {
                                    prevSelectedRekeningKasir = position ; //KHUSUS UNTUK "DEFAULT REKENING" jalan backdoor, diaanggap sebagai pilih REKENING KASIR
                                }
                                BacaData();
                            }
                        }
                    }
                } else {
                    // First selection event after the adapter is set; onCreate's own BacaData has
                    // already loaded this state.
                    bFirst = true ;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        lvLaporan.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, final long id) {
                // The click reads values from the row's hidden labels rather than from arrList,
                // because the adapter's getItem returns only the position.
                intent_tipetransaksi = ((TextView)view.findViewById(R.id.lblTipeTransaksi)).getText().toString();
                intent_no = ((TextView)view.findViewById(R.id.lblNo)).getText().toString();
                intent_username = ((TextView)view.findViewById(R.id.lblUsername)).getText().toString();
                intent_kodecabang = ((TextView)view.findViewById(R.id.lblKodeCabang)).getText().toString();

                // Routing is by TipeTransaksi. The opening-balance row (empty type) and "Biaya
                // Transfer" rows match no branch, so tapping them does nothing.
                if (intent_tipetransaksi.equals("Jual")) {
                    goJual();
                } else if (intent_tipetransaksi.equals("Beli")) {
                    // With a username set, purchase rows require HAKAKSES_PEMBELIAN, but only
                    // after a cloud connection has happened. Without a username, the local
                    // password stands in for the access check when one is configured.
                    if (!GlobalVars.SETTING_USERNAME.isEmpty()) {
                        if (MainActivity.bPernahKonekCLOUD) { //KALAU PERNAH KONEK CLOUD, cek KALAU USER GAK PUNYA AKSES TIDAK BISA MASUK
                            if (MainActivity.getHakAkses.contains(GlobalVars.HAKAKSES_PEMBELIAN)) {
                                goBeli();
                            } else {
                                Toast.makeText(LapCash.this, getResources().getString(R.string.hakakses_gagal_pembelian), Toast.LENGTH_LONG).show();
                            }
                        } else {
                            goBeli();
                        }
                    } else if (Utils.BacaSetting(LapCash.this, "Passwd").isEmpty()) {
                        goBeli();  //Kalau GAK ADA PASSWORD di SETTING, tidak perlu TANYA PASSWORD
                    } else {
                        // The listener is called with nilai 0 on cancel; any other value opens the
                        // purchase screen.
                        Utils.TanyaPasswd(LapCash.this, getResources().getString(R.string.password_popup_laba), new Utils.ListenerPasswd() {
                            @Override
                            public void onReturnValue(int nilai) { //0 kalau cancel
                                if (nilai != 0) {
                                    goBeli();
                                }
                            }
                        });
                    }
                } else if (intent_tipetransaksi.equals("Biaya")) {
                    // Expense rows follow the same access rule as purchases when a username is
                    // set, but with no username they open directly without a password check.
                    if (!GlobalVars.SETTING_USERNAME.isEmpty()) {
                        if (MainActivity.bPernahKonekCLOUD) { //KALAU PERNAH KONEK CLOUD, cek KALAU USER GAK PUNYA AKSES TIDAK BISA MASUK
                            if (MainActivity.getHakAkses.contains(GlobalVars.HAKAKSES_BIAYA)) {
                                goBiaya();
                            } else {
                                Toast.makeText(LapCash.this, getResources().getString(R.string.hakakses_gagal_biaya), Toast.LENGTH_LONG).show();
                            }
                        } else {
                            goBiaya();
                        }
                    } else {
                        goBiaya();
                    }
                } else if (intent_tipetransaksi.equals("Transfer")) {
                    // Transfer rows use HAKAKSES_TRANSFER under the same rule as expenses.
                    if (!GlobalVars.SETTING_USERNAME.isEmpty()) {
                        if (MainActivity.bPernahKonekCLOUD) { //KALAU PERNAH KONEK CLOUD, cek KALAU USER GAK PUNYA AKSES TIDAK BISA MASUK
                            if (MainActivity.getHakAkses.contains(GlobalVars.HAKAKSES_TRANSFER)) {
                                goTransfer();
                            } else {
                                Toast.makeText(LapCash.this, getResources().getString(R.string.hakakses_gagal_transfer), Toast.LENGTH_LONG).show();
                            }
                        } else {
                            goTransfer();
                        }
                    } else {
                        goTransfer();
                    }
                }
            }
        });

        // Branches are filled before the first read because BacaData needs a selected branch item.
        PopulateKodeCabang();
        BacaData();

        lvLaporan.requestFocus(); //BIAR KALAU DIKLIK RUANG KOSONG GA BERUBAH !!!
    }

    /**
     * Opens InputNota for a sales row with the same _no, _username and _kodecabang extras as the
     * other go methods. It also adds _mp_, read from tbjual for that _no, which stays an empty
     * string when no row matches.
     */
    private void goJual() {
        Intent intent = new Intent(LapCash.this, InputNota.class);
        intent.putExtra("_no", intent_no);
        intent.putExtra("_username", intent_username);
        intent.putExtra("_kodecabang", intent_kodecabang);

        //CEK IS_MP DULU
        String _mp_ = "";
        DBHelper dbHlp = new DBHelper(LapCash.this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
        SQLiteDatabase db = dbHlp.getWritableDatabase();
        // The row number is bound as a query argument, not concatenated into the SQL.
        Cursor crs = db.rawQuery("SELECT _mp_ FROM tbjual WHERE _no=?", new String[] {intent_no});
        if (crs != null && crs.moveToFirst()) {
            _mp_ = crs.getString(crs.getColumnIndexOrThrow("_mp_"));
        }
        //:::::
        intent.putExtra("_mp_", _mp_);

        startActivity(intent);
    }

    /**
     * Opens InputBeli with the row's _no, _username and _kodecabang; no database lookup is needed
     * here.
     */
    private void goBeli() {
        Intent intent = new Intent(LapCash.this, InputBeli.class);
        intent.putExtra("_no", intent_no);
        intent.putExtra("_username", intent_username);
        intent.putExtra("_kodecabang", intent_kodecabang);
        startActivity(intent);
    }

    /**
     * Opens InputBiaya for an expense row with the same three extras.
     */
    private void goBiaya() {
        Intent intent = new Intent(LapCash.this, InputBiaya.class);
        intent.putExtra("_no", intent_no);
        intent.putExtra("_username", intent_username);
        intent.putExtra("_kodecabang", intent_kodecabang);
        startActivity(intent);
    }

    /**
     * Opens InputTransfer for a transfer row with the same three extras.
     */
    private void goTransfer() {
        Intent intent = new Intent(LapCash.this, InputTransfer.class);
        intent.putExtra("_no", intent_no);
        intent.putExtra("_username", intent_username);
        intent.putExtra("_kodecabang", intent_kodecabang);
        startActivity(intent);
    }

    /**
     * Only the Up/Home item is handled here; other items go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                onBackPressed();
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Rebuilds the whole report. It reads the branch and account filters, sums the opening balance
     * before the start date, adds that as the first row, then runs a six-part UNION ALL over sales
     * payments, purchase payments, expenses and transfers in the range. It classifies each row as
     * cash in or out, accumulates totals, builds a new adapter and writes the three total labels.
     * Both spinners must already be filled, because their selected items are read unguarded.
     */
    private void BacaData() {
        String sKodeCabang = cmbKodeCabang.getSelectedItem().toString() ;
        // The localized "semua" entry becomes an empty string, which means no branch filter below.
        if (sKodeCabang.equals(getResources().getString(R.string.semua))) {
            sKodeCabang = "" ;
        } else {
            sKodeCabang = cmbKodeCabang.getSelectedItem().toString() ;
        }

        arrList.clear();

        DBHelper dbHlp = new DBHelper(LapCash.this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
        SQLiteDatabase db = dbHlp.getWritableDatabase();

        double saldoawal = 0 ;
        // The first account entry is a single space, so trimming turns it into empty, meaning no
        // account filter.
        String sVia = cmbVia.getSelectedItem().toString().trim() ;
        Log.e("LapCash", "BacaData: - " + sVia + " - " );
        // Opening balance for one account: its SaldoAwal, plus sales payments (Bayar minus
        // Kembali), minus purchase payments, minus expense Total, minus outgoing transfers with
        // their fee, plus incoming transfers, all dated strictly before the start date. For
        // example, 1000 + 500 - 200 - 100 - (300 + 10) = 890. The start date is converted from
        // display text with slashes turned into dashes so it compares as text with Tanggal.
        if (!sVia.isEmpty()) {
            //ADA VIA , CARI DI SEMUA TABEL DENGAN CATATANBAYAR & TANGGAL < dari
            Cursor crs = db.rawQuery("SELECT SUM(Jumlah) SaldoAwal FROM (" +
                    "SELECT SaldoAwal Jumlah FROM tbrekeningtoko WHERE NamaRek='" + Utils.valid(sVia) + "' " +
                        "UNION ALL " +
                    "SELECT Bayar-Kembali Jumlah FROM tbjualbayar WHERE Catatan='" + Utils.valid(sVia) + "' AND Tanggal<'" + Utils.indoDateToDBDate(txtDari.getText().toString()).replace("/", "-") + "' " +
                        "UNION ALL " +
                    "SELECT -(Bayar-Kembali) Jumlah FROM tbbelibayar WHERE Catatan='" + Utils.valid(sVia) + "' AND Tanggal<'" + Utils.indoDateToDBDate(txtDari.getText().toString()).replace("/", "-") + "' " +
                        "UNION ALL " +
                    "SELECT -Total Jumlah FROM tbbiaya WHERE Catatan='" + Utils.valid(sVia) + "' AND Tanggal<'" + Utils.indoDateToDBDate(txtDari.getText().toString()).replace("/", "-") + "' " +
                        "UNION ALL " +
                    "SELECT -(JumlahTransfer+BiayaTransfer) Jumlah FROM tbtransfer WHERE RekeningAsal='" + Utils.valid(sVia) + "' AND Tanggal<'" + Utils.indoDateToDBDate(txtDari.getText().toString()).replace("/", "-") + "' " +
                        "UNION ALL " +
                    "SELECT JumlahTransfer Jumlah FROM tbtransfer WHERE RekeningTuju='" + Utils.valid(sVia) + "' AND Tanggal<'" + Utils.indoDateToDBDate(txtDari.getText().toString()).replace("/", "-") + "' " +
                    ") ttt", null);
            if (crs != null && crs.moveToFirst()) {
                saldoawal = crs.getDouble(crs.getColumnIndexOrThrow("SaldoAwal"));
            }
        } else {
            //SALDO BEGINNING (Untuk via KOSONG, tampilkan SEMUA PEMBAYARAN SEBELUM TANGGAL DARI)
            Cursor crs = db.rawQuery("SELECT SUM(Jumlah) SaldoAwal FROM (" +
                    "SELECT SaldoAwal Jumlah FROM tbrekeningtoko " +
                    "UNION ALL " +
                    "SELECT Bayar-Kembali Jumlah FROM tbjualbayar WHERE Tanggal<'" + Utils.indoDateToDBDate(txtDari.getText().toString()).replace("/", "-") + "' " +
                    "UNION ALL " +
                    "SELECT -(Bayar-Kembali) Jumlah FROM tbbelibayar WHERE Tanggal<'" + Utils.indoDateToDBDate(txtDari.getText().toString()).replace("/", "-") + "' " +
                    "UNION ALL " +
                    "SELECT -Total Jumlah FROM tbbiaya WHERE Tanggal<'" + Utils.indoDateToDBDate(txtDari.getText().toString()).replace("/", "-") + "' " +
                    "UNION ALL " +
                    "SELECT -(JumlahTransfer+BiayaTransfer) Jumlah FROM tbtransfer WHERE Tanggal<'" + Utils.indoDateToDBDate(txtDari.getText().toString()).replace("/", "-") + "' " +
                    "UNION ALL " +
                    "SELECT JumlahTransfer Jumlah FROM tbtransfer WHERE Tanggal<'" + Utils.indoDateToDBDate(txtDari.getText().toString()).replace("/", "-") + "' " +
                    ") ttt", null);
            // In the no-account sum above, SaldoAwal of every account row is added, and each
            // transfer appears both as -(JumlahTransfer+BiayaTransfer) and as +JumlahTransfer. A
            // transfer of 300 with a fee of 10 therefore nets to -10, only the fee.
            if (crs != null && crs.moveToFirst()) {
                saldoawal = crs.getDouble(crs.getColumnIndexOrThrow("SaldoAwal"));

                Log.e("LapCash", "saldoawal: " + saldoawal);
            }
        }

        // These locals hold the in-range totals only; the opening balance is added separately when
        // Net is computed.
        double cashin = 0, cashout = 0 ;
        //saldo awal di CASHIN, GAK ADA CASHOUTnya
        HashMap<String, String> map = new HashMap<String, String>();
        // An empty TanggalBayar tells the adapter this is the opening-balance row. The empty
        // TipeTransaksi hides the transaction labels and makes a tap do nothing, and "Saldo Awal"
        // matches neither Cash In nor Cash Out, so the from/to label is hidden.
        map.put(FIELD_TANGGALBAYAR, "");
        map.put(FIELD_VIA, "");
        map.put(FIELD_NAMA, "");
        map.put(FIELD_TRANSAKSI, "");
        map.put(FIELD_KETSISA, "");
        map.put(FIELD_LABELCASHINOUT, "Saldo Awal" );
        map.put(FIELD_CASHIN, Utils.formatCur(saldoawal) );
        map.put(FIELD_CASHOUT, "" );
        map.put(FIELD_TIPETRANSAKSI, "");
        map.put(FIELD_NO, "");
        map.put(FIELD_USERNAME, "");
        map.put(FIELD_KODECABANG, "");
        arrList.add(map);

        // Both ends are inclusive and apply to the payment's own date. The expense and transfer
        // parts replace the tbbayar alias with tbt.
        String sFilter = " AND tbbayar.Tanggal>='" + Utils.indoDateToDBDate(txtDari.getText().toString()).replace("/", "-") + "' " +
                         " AND tbbayar.Tanggal<='" + Utils.indoDateToDBDate(txtSampai.getText().toString()).replace("/", "-") + "' ";

        // Written against tbbayar.Catatan. The expense part rewrites it to tbt.Catatan, and the
        // transfer parts rewrite the column to RekeningAsal for outgoing rows or RekeningTuju for
        // incoming rows, so one account name selects the correct side of each transfer.
        String sFilterCatatan = "";
        sVia = cmbVia.getSelectedItem().toString().trim() ;
        if (!sVia.isEmpty()) {
            // The account filter is an exact match on the account name, as in the opening balance.
            sFilterCatatan = " AND tbbayar.Catatan='" + Utils.valid(sVia) + "' ";
        }

        String sFilterKodeCabang = "";
        String sFilterKodeCabangBeli = "";
        String sFilterKodeCabangBiaya = "";
        // The branch column differs per table: KodeCabang on tbjual, TambahStokKodeCabang on
        // tbbeli and TambahBiayaKodeCabang on tbbiaya. The transfer parts receive no branch
        // filter.
        if (!sKodeCabang.isEmpty()) {
            sFilterKodeCabang = " AND tbt.KodeCabang='" + Utils.valid(sKodeCabang) + "' ";
            sFilterKodeCabangBeli = " AND tbt.TambahStokKodeCabang='" + Utils.valid(sKodeCabang) + "' ";
            sFilterKodeCabangBiaya = " AND tbt.TambahBiayaKodeCabang='" + Utils.valid(sKodeCabang) + "' ";
        }

        // Parts and their urut values: 1 sales payments (Cash In), 2 purchase payments (Cash Out,
        // blank NoNota), 3 expenses (Expenses, sign decided later), 4 transfer amount leaving
        // RekeningAsal (Cash Out, Nama is RekeningTuju), 5 transfer fee when BiayaTransfer is
        // nonzero (Cash Out, blank Nama), 6 transfer amount arriving at RekeningTuju (Cash In,
        // Nama is RekeningAsal). Sorting by TanggalBayar, then urut, keeps same-day rows in that
        // part order.
        Cursor crs = db.rawQuery("SELECT * FROM ("+
                "SELECT 'Cash In' Tipe, tbbayar._id IDBayar, " +
                "tbbayar.Tanggal TanggalBayar, " +
                "tbbayar.Bayar-tbbayar.Kembali JumlahBayar, " +
                "tbbayar.Catatan CatatanBayar, 1 urut, " +
                "tbt._no, " +
                "tbt.Nama, " +
                "tbt.NoNota, " +
                "tbt.Tanggal, " +
                "tbt.Total, " +
                "tbt.Bayar, '" +
                "Jual" + "' TipeTransaksi, " +
                "tbt.Username, " +
                "tbt.KodeCabang " +
                "FROM tbjualbayar tbbayar, tbjual tbt " +
                "WHERE tbbayar._no=tbt._no " + sFilter + sFilterCatatan + sFilterKodeCabang +
                " UNION ALL " +
                "SELECT 'Cash Out' Tipe, tbbayar._id IDBayar, " +
                "tbbayar.Tanggal TanggalBayar, " +
                "tbbayar.Bayar-tbbayar.Kembali JumlahBayar, " +
                "tbbayar.Catatan CatatanBayar, 2 urut, " +
                "tbt._no, " +
                "tbt.Nama, " +
                "'' NoNota, " +
                "tbt.Tanggal, " +
                "tbt.Total, " +
                "tbt.Bayar, '" +
                "Beli" + "' TipeTransaksi, " +
                "tbt.Username, " +
                "tbt.KodeCabang " +
                "FROM tbbelibayar tbbayar, tbbeli tbt " +
                "WHERE tbbayar._no=tbt._no " + sFilter + sFilterCatatan + sFilterKodeCabangBeli +
                " UNION ALL " +
                "SELECT 'Expenses' Tipe, " +
                "_no IDBayar, "+
                "Tanggal TanggalBayar, " +
                "Total JumlahBayar, " +
                "Catatan CatatanBayar, 3 urut, " +
                "_no, " +
                "NamaBiaya Nama, " +
                "'' NoNota, " +
                "Tanggal, " +
                "Total, " +
                "Total Bayar, '" +
                "Biaya" + "' TipeTransaksi, " +
                "Username, " +
                "KodeCabang " +
                "FROM tbbiaya tbt " +
                "WHERE _no<>-999999 " + sFilter.replace("tbbayar", "tbt") + sFilterCatatan.replace("tbbayar", "tbt") + sFilterKodeCabangBiaya +
                " UNION ALL " +
                "SELECT 'Cash Out' Tipe, " +
                "_no IDBayar, "+
                "Tanggal TanggalBayar, " +
                "JumlahTransfer JumlahBayar, " +
                "Catatan CatatanBayar, 4 urut, " +
                "_no, " +
                "RekeningTuju Nama, " +
                "'' NoNota, " +
                "Tanggal, " +
                "JumlahTransfer Total, " +
                "JumlahTransfer Bayar, '" +
                "Transfer" + "' TipeTransaksi, " +
                "Username, " +
                "KodeCabang " +
                "FROM tbtransfer tbt " +
                "WHERE _no<>-999999 " + sFilter.replace("tbbayar", "tbt") + sFilterCatatan.replace("tbbayar.Catatan", "tbt.RekeningAsal") +
                " UNION ALL " +
                "SELECT 'Cash Out' Tipe, " +
                "_no IDBayar, "+
                "Tanggal TanggalBayar, " +
                "BiayaTransfer JumlahBayar, " +
                "Catatan CatatanBayar, 5 urut, " +
                "_no, " +
                "'' Nama, " +
                "'' NoNota, " +
                "Tanggal, " +
                "BiayaTransfer Total, " +
                "BiayaTransfer Bayar, '" +
                "Biaya Transfer" + "' TipeTransaksi, " +
                "Username, " +
                "KodeCabang " +
                "FROM tbtransfer tbt " +
                "WHERE _no<>-999999 " + sFilter.replace("tbbayar", "tbt") + sFilterCatatan.replace("tbbayar.Catatan", "tbt.RekeningAsal") + "  AND BiayaTransfer<>0 " +
                " UNION ALL " +
                "SELECT 'Cash In' Tipe, " +
                "_no IDBayar, "+
                "Tanggal TanggalBayar, " +
                "JumlahTransfer JumlahBayar, " +
                "Catatan CatatanBayar, 6 urut, " +
                "_no, " +
                "RekeningAsal Nama, " +
                "'' NoNota, " +
                "Tanggal, " +
                "JumlahTransfer Total, " +
                "JumlahTransfer Bayar, '" +
                "Transfer" + "' TipeTransaksi, " +
                "Username, " +
                "KodeCabang " +
                "FROM tbtransfer tbt " +
                "WHERE _no<>-999999 " + sFilter.replace("tbbayar", "tbt") + sFilterCatatan.replace("tbbayar.Catatan", "tbt.RekeningTuju") +
                ") t0 " +
                "ORDER BY TanggalBayar ASC, urut ASC", null);
        if (crs != null && crs.moveToFirst()) {
            do {
                String sTipe = crs.getString(crs.getColumnIndexOrThrow(FIELD_TIPE));
                String sIDBayar = crs.getString(crs.getColumnIndexOrThrow(FIELD_IDBAYAR));
                String sTanggalBayar = crs.getString(crs.getColumnIndexOrThrow(FIELD_TANGGALBAYAR));
                double dJumlahBayar = crs.getDouble(crs.getColumnIndexOrThrow(FIELD_JUMLAHBAYAR));
                String sCatatanBayar = crs.getString(crs.getColumnIndexOrThrow(FIELD_VIA));
                //BACA DARI tbjual
                String sNoNota = crs.getString(crs.getColumnIndexOrThrow(FIELD_NO));
                String sNama = crs.getString(crs.getColumnIndexOrThrow(FIELD_NAMA));
                String sNonota = crs.getString(crs.getColumnIndexOrThrow(FIELD_NONOTA));
                String sTanggalNota = crs.getString(crs.getColumnIndexOrThrow(FIELD_TANGGALNOTA));
                double dTotal = crs.getDouble(crs.getColumnIndexOrThrow(FIELD_TOTALNOTA));
                double dBayar = crs.getDouble(crs.getColumnIndexOrThrow(FIELD_BAYARNOTA));
                String sTipeTransaksi = crs.getString(crs.getColumnIndexOrThrow(FIELD_TIPETRANSAKSI));
                String sUsername = crs.getString(crs.getColumnIndexOrThrow(FIELD_USERNAME));
                String sKodeCabangTrx = crs.getString(crs.getColumnIndexOrThrow(FIELD_KODECABANG));

                // Totals are added before the display filter further down. Expenses with a
                // negative Total count as cash in by absolute value, so -50 adds 50 to cashin
                // while 80 adds 80 to cashout. With no account filter, a 300 transfer with a fee
                // of 10 adds 310 to cashout and 300 to cashin, a net of -10, matching the
                // opening-balance rule.
                if (sTipe.equals("Cash In")) {
                    cashin += dJumlahBayar ;
                } else if (sTipe.equals("Cash Out")) {
                    cashout += dJumlahBayar ;
                } else if (sTipe.equals("Expenses")) {
                    if (dJumlahBayar < 0) {
                        cashin += -dJumlahBayar ;
                    } else {
                        cashout += dJumlahBayar ;
                    }
                }

                StringBuilder xTransaksi = new StringBuilder();
                StringBuilder xKetSisa = new StringBuilder();
                // Expense rows are turned into plain Cash In or Cash Out rows with a positive
                // amount. The expense name moves into the Transaksi text, and sNama is cleared so
                // the adapter hides the name, and the empty KetSisa stays unused.
                if (sTipe.equals("Expenses")) {
                    if (dJumlahBayar < 0) {
                        xTransaksi.append("(" + getResources().getString(R.string.title_daftarbiaya) + ") " + sNama);
                        dJumlahBayar = -dJumlahBayar ;
                        sTipe = "Cash In" ;
                    } else {
                        xTransaksi.append(getResources().getString(R.string.title_daftarbiaya) + " " + sNama);
                        sTipe = "Cash Out" ;
                    }
                    xTransaksi.append(" ");
                    sNama = "" ;  //Karena namanya dimasukin ke KETERANGAN
                } else {
                    // Rows with a NoNota show "NoNota - date". Others show the sales or purchase
                    // list title chosen by direction. Transfer rows also get this text, but the
                    // adapter hides lblTransaksi for them.
                    if (!sNonota.isEmpty()) {
                        xTransaksi.append(sNonota);
                        xTransaksi.append(" - ");
                    } else {
                        xTransaksi.append(getResources().getString(sTipe.equals("Cash In") ? R.string.title_daftarnota : R.string.title_daftarbeli));
                        xTransaksi.append(" ");
                    }
                    xTransaksi.append(Utils.DBDateToIndoDate( sTanggalNota ));

                    // The KetSisa line reads as the total label followed by the formatted Total of
                    // the source record.
                    xKetSisa.append(getResources().getString(R.string.label_total)); xKetSisa.append(" "); xKetSisa.append(Utils.formatCur(dTotal));
                }

                // With no account filter, transfer and fee rows are left out of the list, though
                // their amounts are already in the totals above.
                if (sVia.isEmpty() && (sTipeTransaksi.equals("Transfer") || sTipeTransaksi.equals("Biaya Transfer"))) {
                    //JANGAN TAMpilkan di REKENING
                } else {
                    map = new HashMap<String, String>();
                    map.put(FIELD_TANGGALBAYAR, Utils.DBDateToIndoDate(sTanggalBayar));
                    map.put(FIELD_VIA, sCatatanBayar);
                    map.put(FIELD_NAMA, sNama);
                    map.put(FIELD_TRANSAKSI, xTransaksi.toString());
                    map.put(FIELD_KETSISA, xKetSisa.toString());
                    map.put(FIELD_LABELCASHINOUT, sTipe );
                    // After the expense rewrite sTipe is either Cash In or Cash Out, so exactly
                    // one of the two amount columns is filled.
                    map.put(FIELD_CASHIN, sTipe.equals("Cash In") ? Utils.formatCur(dJumlahBayar) : "" );
                    map.put(FIELD_CASHOUT, sTipe.equals("Cash Out") ? Utils.formatCur(dJumlahBayar) : "" );
                    map.put(FIELD_TIPETRANSAKSI, sTipeTransaksi);
                    map.put(FIELD_NO, sNoNota);
                    map.put(FIELD_USERNAME, sUsername);
                    map.put(FIELD_KODECABANG, sKodeCabangTrx);
                    arrList.add(map);
                }
            } while (crs.moveToNext());
        }

        crs.close();
        dbHlp.close();

        // A new adapter is created on every reload instead of notifying the old one.
        setListView();

        lblCashIn.setText(Utils.formatCur(cashin));
        lblCashOut.setText(Utils.formatCur(cashout));
        // Net adds the opening balance to the in-range flow; for example, 890 + 500 - 200 = 1190.
        lblNet.setText(Utils.formatCur(saldoawal + cashin - cashout));
    }

    /**
     * Binds each row map to the row layout by pairing fields[i] with views[i], then shows or hides
     * labels by row kind. Several labels are touched by more than one field check, and the later
     * field in the fields array wins: lblLabelUntuk by TanggalBayar then TipeTransaksi, lblKetSisa
     * by Nama then TipeTransaksi, and lblLabelDariKepada by Nama then LabelCashInOut.
     */
    private class LapCashAdapter extends BaseAdapter {
        private Activity activity;
        private ArrayList<HashMap<String, String>> lists;
        private String[] fields;
        private int[] views;
        int layout ;

        public LapCashAdapter(Activity a, ArrayList<HashMap<String, String>> lists, int layout, String[] fields, int[] views) {
            this.activity = a;
            this.layout = layout ;
            this.lists = lists;
            this.fields = fields ;
            this.views = views ;
        }

        public int getCount() {
            return lists.size();
        }

        /**
         * Returns the position, not the map, so callers cannot get the row data from the adapter.
         */
        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * A recycled convertView keeps the visibility left by its previous row, which is why the
         * checks below set both VISIBLE and GONE.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) LapCash.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if(convertView==null)
                convertView = inflater.inflate(layout, null);

            HashMap<String, String> map = new HashMap<String, String>();
            map = lists.get(position);
            for (int i=0; i<views.length; i++) {
                TextView lbl = (TextView) convertView.findViewById(views[i]);
                lbl.setText(map.get(fields[i]));
                // An empty TanggalBayar identifies the opening-balance row added first by
                // BacaData.
                if (fields[i].equals("TanggalBayar")) {
                    if (map.get(fields[i]).isEmpty()) { //DIA HEADERNYA. SALDO AWAL
                        ((TextView) convertView.findViewById(R.id.lblLabelTanggalBayar)).setVisibility(View.GONE);
                        ((TextView) convertView.findViewById(R.id.lblLabelUntuk)).setVisibility(View.GONE);
                    } else {
                        TextView lblLabelCashInOut = (TextView) convertView.findViewById(R.id.lblLabelTanggalBayar);
                        TextView lblLabelUntuk = (TextView) convertView.findViewById(R.id.lblLabelUntuk);
                        String TipeTransaksi = map.get(FIELD_TIPETRANSAKSI);
                        // For fee rows the date value is made INVISIBLE, so it keeps its space,
                        // and the label shows the transfer-fee hint instead.
                        if (TipeTransaksi.equals("Biaya Transfer")) {
                            lbl.setVisibility(View.INVISIBLE);
                            lblLabelCashInOut.setText(getResources().getString(R.string.hint_biayatransfer));
                            lblLabelCashInOut.setVisibility(View.VISIBLE);
                            lblLabelUntuk.setVisibility(View.GONE);
                        } else if (TipeTransaksi.equals("Transfer")) {
                            lblLabelCashInOut.setText(getResources().getString(R.string.label_transferdate));
                            lbl.setVisibility(View.VISIBLE);
                            lblLabelCashInOut.setVisibility(View.VISIBLE);
                            lblLabelUntuk.setVisibility(View.VISIBLE);
                        } else {    //BUKAN TRANSFER
                            lblLabelCashInOut.setText(getResources().getString(R.string.label_paymentdate));
                            lbl.setVisibility(View.VISIBLE);
                            lblLabelCashInOut.setVisibility(View.VISIBLE);
                            lblLabelUntuk.setVisibility(View.VISIBLE);
                        }
                    }
                }
                // The opening-balance, transfer and fee rows hide the transaction text, the total
                // line and the "untuk" label.
                if (fields[i].equals("TipeTransaksi")) {
                    if (map.get(fields[i]).isEmpty() || map.get(fields[i]).equals("Transfer") || map.get(fields[i]).equals("Biaya Transfer")) {
                        ((TextView) convertView.findViewById(R.id.lblTransaksi)).setVisibility(View.GONE);
                        ((TextView) convertView.findViewById(R.id.lblKetSisa)).setVisibility(View.GONE);
                        ((TextView) convertView.findViewById(R.id.lblLabelUntuk)).setVisibility(View.GONE);
                        map.get(fields[i]).equals("Biaya Transfer");
                    } else {
                        ((TextView) convertView.findViewById(R.id.lblTransaksi)).setVisibility(View.VISIBLE);
                        ((TextView) convertView.findViewById(R.id.lblKetSisa)).setVisibility(View.VISIBLE);
                        ((TextView) convertView.findViewById(R.id.lblLabelUntuk)).setVisibility(View.VISIBLE);
                    }
                }
                // An empty name, as on opening-balance, expense and fee rows, hides the name, its
                // from/to label and the total line.
                if (fields[i].equals("Nama")) {
                    if (map.get(fields[i]).isEmpty()) {
                        lbl.setVisibility(View.GONE);
                        ((TextView) convertView.findViewById(R.id.lblLabelDariKepada)).setVisibility(View.GONE);
                        ((TextView) convertView.findViewById(R.id.lblKetSisa)).setVisibility(View.GONE);
                    } else {
                        lbl.setVisibility(View.VISIBLE);
                        ((TextView) convertView.findViewById(R.id.lblLabelDariKepada)).setVisibility(View.VISIBLE);
                        ((TextView) convertView.findViewById(R.id.lblKetSisa)).setVisibility(View.VISIBLE);
                    }
                }
                // Hides the account value and its label when the row has no CatatanBayar.
                if (fields[i].equals("CatatanBayar")) { //Via
                    if (map.get(fields[i]).isEmpty()) {
                        lbl.setVisibility(View.GONE);
                        ((TextView) convertView.findViewById(R.id.lblLabelCatatanBayar)).setVisibility(View.GONE);
                    } else {
                        lbl.setVisibility(View.VISIBLE);
                        ((TextView) convertView.findViewById(R.id.lblLabelCatatanBayar)).setVisibility(View.VISIBLE);
                    }
                }

                // Cash In shows label_dari, and the opening-balance row hides the label. Cash Out
                // hides it for fees and shows label_kepada with "Kepada" replaced by "Ke" for
                // transfers. Other Cash Out rows keep the state set by the Nama check.
                if (fields[i].equals("LabelCashInOut")) {
                    TextView lblLabelKepada = (TextView) convertView.findViewById(R.id.lblLabelDariKepada);
                    if (map.get(fields[i]).equals("Cash Out")) {
                        String text = getResources().getString(R.string.label_kepada);
                        String sTipeTransaksi = map.get(FIELD_TIPETRANSAKSI);
                        if (sTipeTransaksi.equals("Biaya Transfer")) {
                            lblLabelKepada.setVisibility(View.GONE);
                        } else if (sTipeTransaksi.equals("Transfer")) {
                            // If the localized label_kepada has no "Kepada", the replace leaves
                            // the text unchanged.
                            lblLabelKepada.setText(text.replace("Kepada", "Ke") );
                            lblLabelKepada.setVisibility(View.VISIBLE);
                        }
                    } else if (map.get(fields[i]).equals("Cash In")) {
                        lblLabelKepada.setText(getResources().getString(R.string.label_dari) );
                        lblLabelKepada.setVisibility(View.VISIBLE);
                    } else {  //SALDO AWAL
                        lblLabelKepada.setVisibility(View.GONE);
                    }
                }
            }

            return convertView;
        }
    }

    /**
     * The fields and views arrays pair by index and must keep the same length and order. The
     * getView checks depend on these field strings.
     */
    private void setListView() {
        adapter = new LapCashAdapter(LapCash.this, arrList,  R.layout.listview_laporan_cash,
                                     new String[] {FIELD_TANGGALBAYAR, FIELD_VIA,
                                                   FIELD_NAMA,
                                                   FIELD_TRANSAKSI, FIELD_KETSISA, FIELD_LABELCASHINOUT,
                                                   FIELD_CASHIN, FIELD_CASHOUT,
                                                   FIELD_TIPETRANSAKSI, FIELD_NO, FIELD_USERNAME, FIELD_KODECABANG
                                                           },
                                     new int[] {R.id.lblTanggalBayar, R.id.lblCatatanBayar,
                                             R.id.lblNama,
                                             R.id.lblTransaksi, R.id.lblKetSisa, R.id.lblLabelCashInOut,
                                             R.id.lblCashIn, R.id.lblCashOut,
                                             R.id.lblTipeTransaksi, R.id.lblNo, R.id.lblUsername, R.id.lblKodeCabang
                                     });
        lvLaporan.setAdapter(adapter);
    }

    /**
     * Fills the branch spinner with the "semua" entry first, then distinct branch codes used by
     * sales, purchases and expenses between sTglDari and sTglSampai, plus the configured branch if
     * it is missing. It reselects the previous choice by text; if that code is no longer in range,
     * the loop finds no match and makes no setSelection call. Finally it may hide the spinner.
     */
    private void PopulateKodeCabang() {
        String prevKodeCabang = "";
        // First run: start from the configured branch instead of a spinner that has no adapter
        // yet.
        if (prevSelectedKodeCabang == -1) {
            prevKodeCabang = GlobalVars.SETTING_KODECABANG;
        } else {
            try {
                prevKodeCabang = cmbKodeCabang.getSelectedItem().toString();
            } catch (Exception e) {
                prevKodeCabang = "" ;
            }
        }
        Log.e("LABA_JUAL", "POPULATE prevKodeCabang: " + prevKodeCabang );

        ArrayList kodecabang = new ArrayList();
        kodecabang.add(getResources().getString(R.string.semua));
        //Ambil LIST
        DBHelper dbHlp = new DBHelper(LapCash.this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
        SQLiteDatabase db = dbHlp.getWritableDatabase();

        // Each source query uses its own branch column. The outer DISTINCT merges a code found in
        // several tables, and the result is sorted by code.
        Cursor crs = db.rawQuery("SELECT DISTINCT KodeCabang FROM ("+
                "SELECT DISTINCT KodeCabang FROM tbjual WHERE Tanggal>='" + sTglDari + "' AND Tanggal<='" + sTglSampai + "' " +
                "UNION ALL " +
                "SELECT DISTINCT TambahStokKodeCabang KodeCabang FROM tbbeli WHERE Tanggal>='" + sTglDari + "' AND Tanggal<='" + sTglSampai + "' " +
                "UNION ALL " +
                "SELECT DISTINCT TambahBiayaKodeCabang KodeCabang FROM tbbiaya WHERE Tanggal>='" + sTglDari + "' AND Tanggal<='" + sTglSampai + "' " +
                ") tbt ORDER BY KodeCabang", null);
        if (crs != null && crs.moveToFirst()) {
            do {
                kodecabang.add(crs.getString(crs.getColumnIndexOrThrow("KodeCabang")));
            } while (crs.moveToNext());
        }

        // The configured branch stays selectable even when it has no records in the range.
        if (!kodecabang.contains(GlobalVars.SETTING_KODECABANG) && !GlobalVars.SETTING_KODECABANG.isEmpty()) {
            kodecabang.add(GlobalVars.SETTING_KODECABANG);
        }
        //::::::

        crs.close();

        ArrayAdapter adaptCabang = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, kodecabang);
        cmbKodeCabang.setAdapter(adaptCabang);
        for (int i=0; i<kodecabang.size(); i++)  {
            if (prevKodeCabang.equals(kodecabang.get(i))) {
                cmbKodeCabang.setSelection(i);
                break;
            }
        }
        // After this the value is no longer -1, so later calls keep the user's choice.
        prevSelectedKodeCabang = cmbKodeCabang.getSelectedItemPosition();

        // The spinner is hidden when Utils.cekAdaDataKodeCabang reports false or getPemilikUsaha
        // is not "1". Nothing here makes it visible again, and BacaData still reads its selection
        // while it is hidden.
        if (!Utils.cekAdaDataKodeCabang(this)) {
            cmbKodeCabang.setVisibility(View.GONE);
        }
        if (!MainActivity.getPemilikUsaha.equals("1")) {  //Kalau cloud, hanya PEMILIK USAHA yg bisa liat
            cmbKodeCabang.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the account spinner from tbrekeningtoko in name order, with a leading " " entry for
     * no filter. Names are joined with "<sep>" and split back into an array, so accounts A and B
     * give " <sep>A<sep>B" and the entries " ", "A", "B". It then selects the account whose
     * _extra_ contains |DEFAULT|.
     */
    private void PopulateAutoCompleteVia() {
        StringBuilder temp = new StringBuilder();
        temp.append(" ");
        DBHelper dbHlp = new DBHelper(LapCash.this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
        SQLiteDatabase db = dbHlp.getWritableDatabase();
        Cursor crs = db.rawQuery("SELECT NamaRek, _extra_ FROM tbrekeningtoko ORDER BY NamaRek ASC", null);

        String sDefaultVia = "" ;
        if (crs != null && crs.moveToFirst()) {
            do {
                String sNamaRek = crs.getString(crs.getColumnIndexOrThrow("NamaRek"));
                String sExtra = crs.getString(crs.getColumnIndexOrThrow("_extra_"));
                // If several accounts carry |DEFAULT|, the last one in name order wins.
                if (sExtra.contains("|DEFAULT|")) {
                    sDefaultVia = sNamaRek;
                }

                // temp starts with a space, so the separator is added before every name, including
                // the first.
                if (temp.length() != 0) temp.append("<sep>");
                temp.append(sNamaRek);
            } while (crs.moveToNext());
        }
        crs.close();
        dbHlp.close();

        Log.e("InputBiaya", "~~~" + temp.toString() + "~~~");
        String[] data = temp.toString().split("<sep>");

        // Kept for the account listener, which maps a chosen name back to its spinner position
        // through this same array.
        arrNamaRek = data;

        ArrayAdapter adapter = new ArrayAdapter<String>
                (this,android.R.layout.simple_spinner_dropdown_item,data);
        cmbVia.setAdapter(adapter);
        cmbVia.setSelection(0);

        // sRekeningDefault prefers getRekeningKasir, while the preselection below uses
        // sDefaultVia. The two can differ.
        sRekeningDefault = MainActivity.getRekeningKasir ;
        if (MainActivity.getRekeningKasir.isEmpty()) {
            sRekeningDefault = sDefaultVia ;
        }

        //pilih yg default
        for (int i=0; i<arrNamaRek.length; i++) {
            // When no account is marked default, sDefaultVia is empty and matches no entry unless
            // an account name is empty. The spinner then stays on the blank entry and
            // prevSelectedRekeningKasir stays -1.
            if (arrNamaRek[i].equals(sDefaultVia)) {
                cmbVia.setSelection(i);
                prevSelectedRekeningKasir = i ;
                idxRekeningDefault = i ;
                break;
            }
        }
    }
}

package com.dorvaza.enota;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.dorvaza.enota.mod.GlobalVars;
import com.dorvaza.enota.mod.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Filter screen for the product list (DaftarBarang). The current filter arrives as Intent extras
 * and, on OK, goes back under the same keys with RESULT_OK. Leaving through the home button sets
 * no result, so the caller keeps its filter.
 */
public class FilterBarang extends AppCompatActivity {
    // Boolean extras and their checkboxes, paired by position.
    static final String[] KUNCI_CEK = {"where_berdasarkannama", "where_berdasarkansatuan", "where_berdasarkanbarcode",
            "where_berdasarkancatatan", "where_berdasarkanpemasok", "where_berdasarkantanggalterjual",
            "where_modal", "where_last1000", "where_stokready", "where_stokhabis",
            "sort_lastupdatestok", "sortasc_nama", "sortdesc_nama", "sortasc_terjual", "sortdesc_terjual",
            "sortasc_stok", "sortdesc_stok"};
    static final int[] ID_CEK = {R.id.chkWHERENama, R.id.chkWHERESatuan, R.id.chkWHEREBarcode,
            R.id.chkWHERECatatan, R.id.chkWHEREPemasok, R.id.chkWHERETanggalTerjual,
            R.id.chkWHEREModal, R.id.chkWHERELast1000, R.id.chkWHEREStokReady, R.id.chkWHEREStokHabis,
            R.id.chkSORTLastUpdateStok, R.id.chkSORTASCNama, R.id.chkSORTDESCNama, R.id.chkSORTASCTerjual, R.id.chkSORTDESCTerjual,
            R.id.chkSORTASCStok, R.id.chkSORTDESCStok};
    // String extras and their fields. The first five belong to the first five checkboxes; the last
    // two are the sold-date range, kept in display form.
    static final String[] KUNCI_TEKS = {"where_nama", "where_satuan", "where_barcode", "where_catatan", "where_pemasok",
            "where_tgldari", "where_tglsampai"};
    static final int[] ID_TEKS = {R.id.txtNama, R.id.txtSatuan, R.id.txtBarcode, R.id.txtCatatan, R.id.txtPemasok,
            R.id.txtDari, R.id.txtSampai};
    static final int TANGGAL = 5, MODAL = 6, STOKREADY = 8, STOKHABIS = 9, SORT = 10;

    CheckBox[] chk = new CheckBox[KUNCI_CEK.length];
    TextView[] txt = new TextView[KUNCI_TEKS.length];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.pemisahCurrency();
        Utils.BacaSettingUmum(FilterBarang.this);

        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowCustomEnabled(true);

        setContentView(R.layout.activity_filterbarang);

        Intent iin = getIntent();
        for (int i = 0; i < chk.length; i++) {
            chk[i] = findViewById(ID_CEK[i]);
            chk[i].setChecked(iin.getBooleanExtra(KUNCI_CEK[i], false));
        }
        for (int i = 0; i < txt.length; i++) {
            txt[i] = findViewById(ID_TEKS[i]);
            // A missing extra becomes "null" here and is mapped back to "".
            String s = "" + iin.getStringExtra(KUNCI_TEKS[i]);
            if (s.trim().equals("null")) s = "";
            // An empty date shows today.
            if (i >= TANGGAL && s.isEmpty()) {
                s = Utils.DBDateToIndoDate(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()));
            }
            txt[i].setText(s);
        }

        // Typing into a criterion's field turns that criterion on (off again when emptied).
        for (int i = 0; i < TANGGAL; i++) {
            final CheckBox c = chk[i];
            final TextView t = txt[i];
            t.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable s) {
                    c.setChecked(!t.getText().toString().trim().isEmpty());
                }
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                public void onTextChanged(CharSequence s, int start, int before, int count) {}
            });
        }

        pasangTanggal(txt[TANGGAL]);
        pasangTanggal(txt[TANGGAL + 1]);

        // Stock ready and stock empty exclude each other; the sort boxes act as one radio group
        // that may also be left empty.
        pasangEksklusif(STOKREADY, STOKHABIS + 1);
        pasangEksklusif(SORT, chk.length);
    }

    private void pasangTanggal(final TextView t) {
        t.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String tgl = t.getText().toString();
                new DatePickerDialog(FilterBarang.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        t.setText(Utils.DBDateToIndoDate(year + "-" + String.format("%02d", (month + 1)) + "-" + String.format("%02d", dayOfMonth)));
                        chk[TANGGAL].setChecked(true);
                    }
                }, Utils.indoYY(tgl), Utils.indoMM(tgl) - 1, Utils.indoDD(tgl)).show();
            }
        });
        t.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) Utils.hideSoftKeyboard(FilterBarang.this);
            }
        });
    }

    private void pasangEksklusif(final int dari, final int sampai) {
        for (int i = dari; i < sampai; i++) {
            final int n = i;
            chk[i].setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (!chk[n].isChecked()) return;
                    for (int j = dari; j < sampai; j++) {
                        if (j != n) chk[j].setChecked(false);
                    }
                }
            });
        }
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.okonly, menu);
        return super.onCreateOptionsMenu(menu);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                finish();
                return true;
            case R.id.mnuOK:
                // Showing cost and profit needs the same rights as in FilterNota: purchase access
                // in the cloud, or no app password, or the password entered now.
                if (chk[MODAL].isChecked()
                        && !(MainActivity.bPernahKonekCLOUD && MainActivity.getHakAkses.contains(GlobalVars.HAKAKSES_PEMBELIAN))
                        && !Utils.BacaSetting(FilterBarang.this, "Passwd").isEmpty()) {
                    Utils.TanyaPasswd(FilterBarang.this, getResources().getString(R.string.password_popup_laba), new Utils.ListenerPasswd() {
                        @Override
                        public void onReturnValue(int kode) {
                            if (kode != 0) goOK();
                        }
                    });
                } else {
                    goOK();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void goOK() {
        Intent iRet = new Intent();
        for (int i = 0; i < chk.length; i++) iRet.putExtra(KUNCI_CEK[i], chk[i].isChecked());
        for (int i = 0; i < txt.length; i++) iRet.putExtra(KUNCI_TEKS[i], txt[i].getText().toString());
        setResult(Activity.RESULT_OK, iRet);
        finish();
    }
}

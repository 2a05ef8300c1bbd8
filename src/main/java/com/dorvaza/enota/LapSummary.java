/*
 * Shows a six-month business summary ending at the chosen year and month: three combined charts
 * (net sales with receivables and gross profit; gross profit with expenses and net profit;
 * purchases with payables) plus the current total stock value. Changing year or month rebuilds the
 * branch list in PopulateKodeCabang and calls BacaDataLR, which runs LRMA over the window; LRMA's
 * completion hands its rows to BacaDataGRAFIK, which queries SQLite month by month, redraws the
 * charts and then calls BacaStok. Changing only the branch redraws from the cached LRMA rows
 * without running LRMA again. The prevSelected* positions act as change detection, bREADY blocks
 * spinner events until the first LRMA result, and bDoNotTriggerEventSelectCabang swallows the
 * branch event raised when the branch adapter is replaced.
 */
package com.dorvaza.enota;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.dorvaza.enota.lrma.LRMA;
import com.dorvaza.enota.lrma.StrukturJual;
import com.dorvaza.enota.mod.DBHelper;
import com.dorvaza.enota.mod.GlobalVars;
import com.dorvaza.enota.mod.Utils;
import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.CombinedData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter;
import com.github.mikephil.charting.utils.ColorTemplate;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class LapSummary extends AppCompatActivity {

    Spinner cmbTahun;
    Spinner cmbBulan;
    Spinner cmbKodeCabang;
    CombinedChart chartLR, chartLRNet, chartPembelian;
    TextView lblTotalStok;
    TextView lblLabelTotalStok;
    /**
     * Handle to the running stock-value task, kept so BacaStok can cancel it before starting a new
     * one; null until the first BacaStok.
     */
    Utils.BacaTotalNilaiStok bacaTotalNilaiStok;
    ImageView imgSync;
    ProgressBar progressBar;
    TextView lblPersen;

    /**
     * Upper-case short month names at indexes 0 to 11, used only for chart axis labels; arrBulan
     * holds the full names shown in the month spinner.
     */
    private String[] arrMM;
    private String[] arrTahun;
    private String[] arrBulan;
    /**
     * Spinner positions the last LRMA run or chart build was made for; -1 makes the next
     * comparison count as a change, which forces BacaDataLR or BacaDataGRAFIK to do its work.
     */
    int prevSelectedTahun = -1;
    int prevSelectedBulan = -1;
    int prevSelectedKodeCabang = -1;
    /**
     * Rows from the last LRMA completion, reused when only the branch spinner changes; null until
     * LRMA completes, but the branch listener cannot reach it before then because bREADY is still
     * false.
     */
    ArrayList<StrukturJual> prevArrJual;
    /**
     * True until the first LRMA completion; while it is true BacaDataGRAFIK does not start the
     * stock read, so that completion starts it once itself.
     */
    boolean bFirst = true;
    /**
     * Set only in LRMA's completion callback; until then every spinner listener returns at once.
     */
    boolean bREADY = false;

    /**
     * Overwritten by setStringTanggal with the first day of the current six-month window, and used
     * by the recalculation menu item as its start date.
     */
    String recalcTglDari = GlobalVars.TGLBAHEULA;
    /**
     * Window bounds as yyyy-MM-dd text, rewritten by setStringTanggal before every branch query
     * and LRMA run.
     */
    String sTglDari = GlobalVars.TGLBAHEULA;
    String sTglSampai = GlobalVars.TGLBAHEULA;

    /**
     * Set just before code that replaces the branch adapter, so the selection event that follows
     * is ignored once; cleared by the listener or at the end of BacaDataGRAFIK.
     */
    boolean bDoNotTriggerEventSelectCabang = false;

    /**
     * Backs the branch spinner: the "semua" entry is always first, then the codes found in the
     * window; the same list is also passed to the stock-value task.
     */
    ArrayList<String> arrKodeCabang = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps the spinner listeners inert while the spinners are filled and their initial
        // selections are set below.
        bREADY = false;

        Utils.pemisahCurrency();
        Utils.BacaSettingUmum(this);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowCustomEnabled(true);

        setContentView(R.layout.activity_laporan_summary);

        cmbTahun = (Spinner) findViewById(R.id.cmbTahun);
        cmbBulan = (Spinner) findViewById(R.id.cmbBulan);
        cmbKodeCabang = (Spinner) findViewById(R.id.cmbKodeCabang);

        chartLR = (CombinedChart)findViewById(R.id.chartLR);
        chartLRNet = (CombinedChart)findViewById(R.id.chartLRNet);
        chartPembelian = (CombinedChart)findViewById(R.id.chartPembelian);

        lblLabelTotalStok = (TextView)findViewById(R.id.lblLabelTotalStok);
        lblTotalStok = (TextView)findViewById(R.id.lblTotalStok);
        imgSync = (ImageView)findViewById(R.id.imgSync);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        lblPersen = (TextView) findViewById(R.id.lblPersen);

        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdfTahun = new SimpleDateFormat("yyyy");
        SimpleDateFormat sdfBulan = new SimpleDateFormat("MM");

        // Current year and month as numbers, taken by formatting today's date; they give the
        // newest year in the list and the initial month.
        int thnAkhir = Integer.valueOf(sdfTahun.format(cal.getTime()));
        int blnAkhir = Integer.valueOf(sdfBulan.format(cal.getTime()));
        int thnDari = 0;
        int thnSampai = thnAkhir;
        DBHelper dbHelper = new DBHelper(this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        // Finds the earliest sale dated after GlobalVars.TGLBAHEULA; its first four characters are
        // read as the oldest year the year spinner offers.
        String sQueryThnDari = "SELECT Tanggal FROM tbjual WHERE Tanggal>'" + GlobalVars.TGLBAHEULA + "' " +
                "ORDER BY Tanggal ASC LIMIT 0,1 ";
        Cursor sqlTahun = db.rawQuery(sQueryThnDari, null);
        if (sqlTahun!=null && sqlTahun.moveToFirst()) {
            thnDari = Integer.valueOf(sqlTahun.getString(sqlTahun.getColumnIndexOrThrow("Tanggal")).substring(0,4));
        }
        sqlTahun.close();
        // With no such sale the year list holds only the current year.
        if (thnDari==0)
            thnDari = thnAkhir;

        // One entry per year, oldest first, e.g. first sale in 2021 and today in 2024 give len 4,
        // items "2021" to "2024", and index 3 selected.
        int len = thnAkhir - thnDari + 1;
        arrTahun = new String[len];
        int idx = 0;
        for (int i=thnDari; i<=thnSampai; i++) {
            arrTahun[idx] = "" + i;
            idx ++;
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_dropdown_item, arrTahun);
        cmbTahun.setAdapter(adapter);
        cmbTahun.setSelection(len -1);

        idx = 0;
        arrBulan = new String[12];
        arrBulan[idx++] = getResources().getString(R.string.bulan_01);
        arrBulan[idx++] = getResources().getString(R.string.bulan_02);
        arrBulan[idx++] = getResources().getString(R.string.bulan_03);
        arrBulan[idx++] = getResources().getString(R.string.bulan_04);
        arrBulan[idx++] = getResources().getString(R.string.bulan_05);
        arrBulan[idx++] = getResources().getString(R.string.bulan_06);
        arrBulan[idx++] = getResources().getString(R.string.bulan_07);
        arrBulan[idx++] = getResources().getString(R.string.bulan_08);
        arrBulan[idx++] = getResources().getString(R.string.bulan_09);
        arrBulan[idx++] = getResources().getString(R.string.bulan_10);
        arrBulan[idx++] = getResources().getString(R.string.bulan_11);
        arrBulan[idx] = getResources().getString(R.string.bulan_12);

        ArrayAdapter<String> adapterbulan = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_dropdown_item, arrBulan);
        cmbBulan.setAdapter(adapterbulan);
        // Spinner positions are 0-based, so the current month 3 selects index 2.
        cmbBulan.setSelection(blnAkhir - 1);

        idx = 0;
        arrMM = new String[12];
        arrMM[idx++] = getResources().getString(R.string.bln_01).toUpperCase();
        arrMM[idx++] = getResources().getString(R.string.bln_02).toUpperCase();
        arrMM[idx++] = getResources().getString(R.string.bln_03).toUpperCase();
        arrMM[idx++] = getResources().getString(R.string.bln_04).toUpperCase();
        arrMM[idx++] = getResources().getString(R.string.bln_05).toUpperCase();
        arrMM[idx++] = getResources().getString(R.string.bln_06).toUpperCase();
        arrMM[idx++] = getResources().getString(R.string.bln_07).toUpperCase();
        arrMM[idx++] = getResources().getString(R.string.bln_08).toUpperCase();
        arrMM[idx++] = getResources().getString(R.string.bln_09).toUpperCase();
        arrMM[idx++] = getResources().getString(R.string.bln_10).toUpperCase();
        arrMM[idx++] = getResources().getString(R.string.bln_11).toUpperCase();
        arrMM[idx] = getResources().getString(R.string.bln_12).toUpperCase();

        cmbTahun.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                Log.e("EVENT_CRASH","[cmbTahun] bREADY = "+bREADY);
                if (!bREADY) return;
                Log.e("LAPORAN","[cmbTahun]");
                // PopulateKodeCabang replaces the branch adapter, which fires the branch listener;
                // the flag makes that listener skip it so the charts are not built before LRMA has
                // new data.
                bDoNotTriggerEventSelectCabang = true;
                PopulateKodeCabang();
                BacaDataLR();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        cmbBulan.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                Log.e("EVENT_CRASH","[cmbBulan] bREADY = "+bREADY);
                if (!bREADY) return;
                Log.e("LAPORAN","[cmbBulan]");
                bDoNotTriggerEventSelectCabang = true;
                PopulateKodeCabang();
                BacaDataLR();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        cmbKodeCabang.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Year and month changes already rebuild everything, so this path only handles a
                // user picking another branch.
                if (!bREADY) return;
                if (bDoNotTriggerEventSelectCabang) {
                    bDoNotTriggerEventSelectCabang = false;
                    return;
                }
                Log.e("LAPORAN","[cmbKodeCabang]");
                // Redraws from the cached LRMA rows; BacaDataGRAFIK itself notices that only the
                // branch position differs.
                BacaDataGRAFIK(prevArrJual);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        imgSync.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.e("LAP_SUMMARY","imgSync");
                // Lets the user restart the stock-value calculation without changing the period.
                BacaStok();
            }
        });

        // Same order as a year or month change: the branch list and window dates first, then LRMA,
        // whose completion draws the charts and sets bREADY.
        bDoNotTriggerEventSelectCabang = true;
        Log.e("LAP_SUMMARY","1111111111111111111111111111111111111111111111111111111");
        PopulateKodeCabang();
        Log.e("LAP_SUMMARY","2222222222222222222222222222222222222222222222222222222");
        BacaDataLR();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.laplabarecalchpp, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                // finish() follows onBackPressed so the activity is closed even when the back
                // handling does not do it.
                finish();
                return true;
            case R.id.mnuRecalcHPP:
                Log.e("mnuRecalcHPP",recalcTglDari);
                // Records the window start as the recalculation date for both purchases and sales
                // before LRMA runs again.
                Utils.catatTanggalRecalc(this, Utils.MATransaksi.Beli,recalcTglDari);
                Utils.catatTanggalRecalc(this, Utils.MATransaksi.Jual,recalcTglDari);
                // Spinners are unchanged, so without this reset BacaDataLR would see no change and
                // return without recalculating.
                prevSelectedTahun = -1;
                prevSelectedBulan = -1;
                BacaDataLR();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Rebuilds the branch spinner from every branch code that appears in sales, purchases,
     * expenses or stock corrections inside the six-month window, then restores a selection. Owners
     * keep their previous choice by name; other users are pinned to the configured branch and
     * never see the spinner. Callers set bDoNotTriggerEventSelectCabang first, because replacing
     * the adapter raises a selection event.
     */
    private void PopulateKodeCabang() {
        String prevKodeCabang;
        // -1 means the charts have not yet recorded a branch position, so "semua" is preferred;
        // otherwise the current item text is kept to find the same branch in the new list.
        if (prevSelectedKodeCabang==-1)
            prevKodeCabang = getResources().getString(R.string.semua);
        else {
            prevKodeCabang = "";
            // If nothing is selected the call fails and the empty string stays, which matches no
            // entry in the new list.
            try {
                prevKodeCabang = cmbKodeCabang.getSelectedItem().toString();
            }catch (Exception e) {
            }
        }

        Log.e("LAPORAN","POPULATE prevKodeCabang: "+prevKodeCabang);

        // These month values are computed only for the log line below; the window used for the
        // query comes from setStringTanggal.
        int iBln = cmbBulan.getSelectedItemPosition() - 6 + 1;
        int iiBln = iBln;
        if (iiBln<0)
            iiBln += 12 + 1;
        else
            iiBln ++;

        Log.e("LAPORAN","POPULATE YYmm01 = "+(Integer.valueOf(cmbTahun.getSelectedItem().toString()) - (iBln>=0?0:1)) + "-" + (iiBln<10?"0":"") + iiBln + "-01");

        arrKodeCabang.clear();
        arrKodeCabang.add( getResources().getString(R.string.semua) );

        DBHelper dbHelper = new DBHelper(this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
        SQLiteDatabase sqLite = dbHelper.getWritableDatabase();

        // Refreshes sTglDari and sTglSampai so the query covers the window of the current spinner
        // selections.
        setStringTanggal();

        // Each inner query lists the branch codes of one table within the window; UNION ALL keeps
        // duplicates across tables and the outer DISTINCT removes them, sorted by code.
        Cursor sql = sqLite.rawQuery(
                "SELECT DISTINCT KodeCabang FROM " +
                        "(SELECT DISTINCT KodeCabang FROM tbjual WHERE Tanggal>='" + sTglDari + "' AND Tanggal<='" + sTglSampai + "' " +
                        "UNION ALL " +
                        "SELECT DISTINCT TambahStokKodeCabang KodeCabang FROM tbbeli WHERE Tanggal>='" + sTglDari + "' AND Tanggal<='" + sTglSampai + "' " +
                        "UNION ALL " +
                        "SELECT DISTINCT TambahBiayaKodeCabang KodeCabang FROM tbbiaya WHERE Tanggal>='" + sTglDari + "' AND Tanggal<='" + sTglSampai + "' " +
                        "UNION ALL " +
                        "SELECT DISTINCT KodeCabang FROM tbkoreksistok WHERE Tanggal>='" + sTglDari + "' AND Tanggal<='" + sTglSampai + "' " +
                        ") tbt ORDER BY KodeCabang", null);
        if (sql!=null && sql.moveToFirst()) {
            do {
                arrKodeCabang.add( sql.getString(sql.getColumnIndexOrThrow("KodeCabang")) );
            } while (sql.moveToNext());
        }
        // Appended after the sorted codes, so the configured branch is selectable even with no
        // activity in the window; an empty setting is not added.
        if (!arrKodeCabang.contains(GlobalVars.SETTING_KODECABANG) && !GlobalVars.SETTING_KODECABANG.isEmpty())
            arrKodeCabang.add( GlobalVars.SETTING_KODECABANG );

        sql.close();

        ArrayAdapter<String> adapterbulan = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_dropdown_item, arrKodeCabang);
        Log.e("LAPORAN","POPULATE setAdapter 1");
        cmbKodeCabang.setAdapter(adapterbulan);
        Log.e("LAPORAN","POPULATE setAdapter 2");
        // The new adapter starts at its first item, "semua"; setSelection is called only when the
        // remembered name, or for non-owners the configured branch, is found in the list.
        if (MainActivity.getPemilikUsaha.equals("1")) {
            for (int i=0; i<arrKodeCabang.size(); i++)
                if (prevKodeCabang.equals(arrKodeCabang.get(i))) {
                    cmbKodeCabang.setSelection(i);
                    break;
                }
        }
        else {
            for (int i=0; i<arrKodeCabang.size(); i++){
                if (GlobalVars.SETTING_KODECABANG.equals(arrKodeCabang.get(i))) {
                    cmbKodeCabang.setSelection(i);
                    break;
                }
            }
        }

        // The spinner is hidden when Utils reports no branch data, and always for users who are
        // not owners.
        if (!Utils.cekAdaDataKodeCabang(this)) cmbKodeCabang.setVisibility(View.GONE);

        if (!MainActivity.getPemilikUsaha.equals("1")) {
            cmbKodeCabang.setVisibility(View.GONE);
        }

    }

    /**
     * Starts an LRMA run for the current window only when the year or month position differs from
     * the one recorded last, then records the new positions. The work finishes in the callback:
     * positions are reset to -1 so BacaDataGRAFIK must redraw, the rows are cached in prevArrJual
     * and bREADY opens the listeners.
     */
    private void BacaDataLR() {
        boolean bRefresh = false;
        if (prevSelectedTahun != cmbTahun.getSelectedItemPosition()) {
            prevSelectedTahun = cmbTahun.getSelectedItemPosition();
            bRefresh = true;
        }

        if (prevSelectedBulan != cmbBulan.getSelectedItemPosition()) {
            prevSelectedBulan = cmbBulan.getSelectedItemPosition();
            bRefresh = true;
        }

        // Repeated events for an unchanged period do nothing; the recalculation menu resets the
        // positions to get past this check.
        if (!bRefresh) return;

        Log.e("LAPORAN","******************************************* LR MA START *******************************************");
        setStringTanggal();

        boolean bAutoSyncStok = true;
        // LRMA gets the window bounds and the stock auto-sync flag and is started by execute();
        // results arrive only through OnCompleted.
        LRMA lrma = new LRMA(LapSummary.this, sTglDari, sTglSampai, bAutoSyncStok, new LRMA.InterfaceLRMA() {
            @Override
            public void OnCompleted(ArrayList<StrukturJual> arr) {
                // All three positions are cleared so the next BacaDataGRAFIK call cannot return
                // early, even when the spinners still match what was drawn before.
                prevSelectedTahun = -1;
                prevSelectedBulan = -1;
                prevSelectedKodeCabang = -1;
                BacaDataGRAFIK(arr);
                prevArrJual = arr;
                bREADY = true;
                // On the first completion the charts are drawn again from the cached rows and
                // BacaStok is then called directly, because while bFirst was true BacaDataGRAFIK
                // did not call it; from then on BacaDataGRAFIK starts the stock read.
                if (bFirst) {
                    prevSelectedTahun = -1;
                    prevSelectedBulan = -1;
                    BacaDataGRAFIK(prevArrJual);
                    bFirst = false;
                    BacaStok();
                }
            }
        });
        lrma.execute();

    }

    /**
     * Derives the window bounds from the spinners: six months ending at the selected month,
     * wrapping into the previous year. Example: year 2024 with March selected gives months 2023-10
     * to 2024-03, so sTglDari is "2023-10-01" and sTglSampai is "2024-03-31".
     */
    private void setStringTanggal() {
        String arrKondisi[] = new String[6];
        String arrLabel[] = new String[6];
        // 0-based index of the first month of the window: the selected position minus five,
        // negative when the window starts in the previous year (March gives -3).
        int iBln = cmbBulan.getSelectedItemPosition() - 6 + 1;
        for (int i = 0; i < 6; i++) {
            arrLabel[i] = arrMM[iBln < 0 ? iBln + 12 : iBln] + (
                    iBln < 0 ?
                            " " + (Integer.valueOf(cmbTahun.getSelectedItem().toString().substring(2, 4)) - 1)
                            : ""
            );
            int iiBln = iBln;
            // Converts the index to a 1-based calendar month of the right year: negative values
            // wrap by adding 13 (-3 becomes 10, October of the previous year), others just add 1
            // (0 becomes 1).
            if (iiBln < 0)
                iiBln += 12 + 1;
            else
                iiBln++;
            arrKondisi[i] = "" + (Integer.valueOf(cmbTahun.getSelectedItem().toString()) - (iBln < 0 ? 1 : 0)) + "-" + (iiBln < 10 ? "0" : "") + iiBln;
            iBln++;
        }

        String thnblnsemuadari = arrKondisi[0];
        String thnblnsemuasampai = arrKondisi[5];

        sTglDari = thnblnsemuadari+"-01";
        // Day 31 is used whatever the month length; as text in yyyy-MM-dd form it sorts at or
        // after every day of that month.
        sTglSampai = thnblnsemuasampai+"-31";
        // The assignment inside the log call also copies the window start into recalcTglDari for
        // the recalculation menu.
        Log.e("BacaDataLR_mnuRecalcHPP", recalcTglDari = sTglDari);
    }

    /**
     * Builds all three charts for the six-month window from SQLite plus the LRMA rows in
     * arrSubTotalHPPK, which supply cost of goods for profit. It returns without drawing when the
     * year, month and branch positions all equal the recorded ones, so callers that need a redraw
     * reset those positions first. Each month gets one value per series, zero when a query returns
     * no row.
     */
    private void BacaDataGRAFIK(ArrayList<StrukturJual> arrSubTotalHPPK) {
        Log.e("LAPORAN_TAHUN", prevSelectedTahun+ " vs " + cmbTahun.getSelectedItemPosition());
        Log.e("LAPORAN_BULAN", prevSelectedBulan+ " vs " + cmbBulan.getSelectedItemPosition());
        Log.e("LAPORAN_KODECABANG", prevSelectedKodeCabang+ " vs " + cmbKodeCabang.getSelectedItemPosition());
        // Each changed position is recorded before drawing, so a second call with the same
        // selections returns at once.
        boolean bRefresh = false;
        if (prevSelectedTahun != cmbTahun.getSelectedItemPosition()) {
            prevSelectedTahun = cmbTahun.getSelectedItemPosition();
            bRefresh = true;
        }
        if (prevSelectedBulan != cmbBulan.getSelectedItemPosition()) {
            prevSelectedBulan = cmbBulan.getSelectedItemPosition();
            bRefresh = true;
        }
        if (prevSelectedKodeCabang != cmbKodeCabang.getSelectedItemPosition()) {
            prevSelectedKodeCabang = cmbKodeCabang.getSelectedItemPosition();
            bRefresh = true;
        }

        if (!bRefresh) return;

        Log.e("LAPORAN","******************************************* SUMMARY BACADATA *******************************************");

        ArrayList<BarEntry> valsJual = new ArrayList<>();
        ArrayList<BarEntry> valsPiutang = new ArrayList<>();
        ArrayList<Entry> valsLaba = new ArrayList<>();
        ArrayList<BarEntry> valsBarLaba = new ArrayList<>();
        ArrayList<BarEntry> valsBarBiaya = new ArrayList<>();
        ArrayList<Entry> valsLabaNet = new ArrayList<>();
        ArrayList<BarEntry> valsBeli = new ArrayList<>();
        ArrayList<BarEntry> valsHutang = new ArrayList<>();

        // The whitespace keeps the query text valid when no filter is added; with a branch chosen
        // each string gains an AND clause on that table's branch column.
        String sFilterKodeCabangSQLJual = "   ";
        String sFilterKodeCabangSQLBeli = "         ";
        String sFilterKodeCabangSQLBiaya = "       ";
        String filterKodeCabang = cmbKodeCabang.getSelectedItem().toString();
        // For "semua" the filter text becomes empty and no branch clause is added, so every branch
        // is included.
        if (filterKodeCabang.equals( getResources().getString(R.string.semua) ))
            filterKodeCabang = "";
        else {
            sFilterKodeCabangSQLJual += "AND KodeCabang='" + Utils.valid(filterKodeCabang) + "' ";
            sFilterKodeCabangSQLBeli += " AND TambahStokKodeCabang='" + Utils.valid(filterKodeCabang) + "' ";
            sFilterKodeCabangSQLBiaya += " AND TambahBiayaKodeCabang='" + Utils.valid(filterKodeCabang) + "' ";
        }

        String arrKondisi[] = new String[6];
        String arrLabel[] = new String[6];
        // Same six-month walk as setStringTanggal, also building axis labels: months of the
        // previous year get a two-digit year suffix, e.g. for March 2024 the labels run "OKT 23",
        // "NOV 23", "DES 23", then the short month names of January to March with no suffix (arrMM
        // supplies the actual text).
        int iBln = cmbBulan.getSelectedItemPosition() - 6 + 1;
        for (int i=0; i<6; i++) {
            arrLabel[i] = arrMM[ iBln<0? iBln+12: iBln ] + (
                iBln<0? " "+(Integer.valueOf(cmbTahun.getSelectedItem().toString().substring(2,4)) - 1) : ""
                );
            int iiBln = iBln;
            if (iiBln<0)
                iiBln += 12 + 1;
            else
                iiBln ++;
            arrKondisi[i] = "" + (Integer.valueOf(cmbTahun.getSelectedItem().toString()) - (iBln<0? 1: 0)) + "-" + (iiBln<10? "0": "") + iiBln;
            iBln ++;
        }

        String thnblnsemuadari = arrKondisi[0];
        String thnblnsemuasampai = arrKondisi[5];

        DBHelper dbHelper = new DBHelper(this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
        SQLiteDatabase sqLite = dbHelper.getWritableDatabase();

        // One pass per month: arrKondisi[i] is its "yyyy-MM" prefix, matched with LIKE against the
        // Tanggal text.
        for (int i=0; i<6; i++) {
            double fLaba = 0;
            // Net sales of goods for the month; lines whose product type is 'NON' are excluded,
            // and since the comparison with NULL is not true, lines with no matching tbbarang row
            // drop out too.
            String sQuery = "SELECT SUBSTR(tbjual.Tanggal,1,7) ThnBln, IFNULL(SUM(tbjualitem.JumlahHargaNET),0)-IFNULL(SUM(tbjualitem.QtyK*IFNULL(tbbarang.Modal,0)),0) Laba, IFNULL(SUM(tbjualitem.JumlahHargaNET),0) Omzet " +
                    "FROM tbjual, tbjualitem " +
                    "LEFT JOIN tbbarang ON tbjualitem.NamaBarang=tbbarang.NamaBarang " +
                    "AND tbjualitem.SatuanK=tbbarang.Satuan " +
                    "WHERE tbjual._no=tbjualitem._no " +
                    "  AND tbjual.Tanggal LIKE '"+arrKondisi[i]+"%' " +
                    "  AND tbbarang.Tipe<>'NON' " +
                    sFilterKodeCabangSQLJual +
                    "GROUP BY SUBSTR(tbjual.Tanggal,1,7)";
            Cursor sql = sqLite.rawQuery(sQuery, null);
            float fOmzet = 0;
            // GROUP BY returns no row when the month has no matching sales, so the else branch
            // supplies zeros and profit stays 0 for that month.
            if (sql != null && sql.moveToFirst()) {
                fOmzet = sql.getFloat(sql.getColumnIndexOrThrow("Omzet"));
                valsJual.add(new BarEntry(i, fOmzet));

                // laba dihitung dari HPP hasil LRMA, bukan dari modal di tbbarang
                fLaba = 0;
                // After the position check above, prevSelectedKodeCabang holds the current branch
                // position, and 0 is the "semua" entry, so every LRMA row of the month counts;
                // otherwise only rows of the chosen branch do.
                for (int ii=0; ii<arrSubTotalHPPK.size(); ii++) {
                    if ((arrSubTotalHPPK.get(ii).getKodeCabang().equals(filterKodeCabang) || prevSelectedKodeCabang==0) &&
                            arrSubTotalHPPK.get(ii).getTanggal().contains(arrKondisi[i])) {
                        // Gross profit per row is net price minus quantity times unit cost, e.g.
                        // 100000 - 2 x 30000 = 40000.
                        fLaba += (arrSubTotalHPPK.get(ii).getJumlahHargaNET() - arrSubTotalHPPK.get(ii).getQtyK() * arrSubTotalHPPK.get(ii).getHPPK());
                    }
                }
                // Profit points sit at i + 0.5, the centre of month i's bar group after groupBars
                // below.
                valsLaba.add(new BarEntry(i + 0.5f, (float)fLaba));
                valsBarLaba.add(new BarEntry(i + 0.5f, (float)fLaba));
            } else {
                valsJual.add(new BarEntry(i, 0));
                valsLaba.add(new BarEntry(i + 0.5f, 0));
                valsBarLaba.add(new BarEntry(i + 0.5f, 0));
            }
            sql.close();

            // Unpaid remainder of each sale, counted as zero when overpaid: Total 500 with Bayar
            // 200 adds 300, with Bayar 600 adds 0.
            sql = sqLite.rawQuery(
                   "SELECT IFNULL(SUM(CASE Bayar>Total WHEN 1 THEN 0 ELSE Total-Bayar END),0) Piutang FROM tbjual WHERE Tanggal LIKE '" +
                           arrKondisi[i] + "%' " +
                           sFilterKodeCabangSQLJual +
                           "GROUP BY SUBSTR(Tanggal,1,7)", null
            );
            if (sql != null && sql.moveToFirst()) {
                valsPiutang.add(new BarEntry(i, sql.getFloat(sql.getColumnIndexOrThrow("Piutang"))));
            } else {
                valsPiutang.add(new BarEntry(i, 0.0f));
            }
            sql.close();

            double fBiaya = 0;
            // Only positive expense totals are summed, filtered by the expense table's own branch
            // column.
            sql = sqLite.rawQuery("SELECT IFNULL(SUM(Total),0) Biaya FROM tbbiaya " +
                    "WHERE Tanggal LIKE '"+arrKondisi[i]+"%' " +
                    "  AND Total>0 " +
                    sFilterKodeCabangSQLBiaya +
                    "GROUP BY SUBSTR(Tanggal,1,7)", null);
           if (sql != null && sql.moveToFirst()) {
                fBiaya = sql.getFloat(sql.getColumnIndexOrThrow("Biaya"));
                valsBarBiaya.add(new BarEntry(i, (float)fBiaya));
            } else {
                valsBarBiaya.add(new BarEntry(i, 0.0f));
            }
            // Net profit is the month's gross profit minus its expenses, and is added even when
            // either query found no row.
            valsLabaNet.add(new BarEntry(i + 0.5f, (float)(fLaba - fBiaya)));
            sql.close();

            // Purchases of goods for the month, using the same product-type filter as the sales
            // query.
            sQuery = "SELECT IFNULL(SUM(tbbeliitem.JumlahHargaNET),0) Pembelian " +
                    "FROM tbbeli, tbbeliitem " +
                    "LEFT JOIN tbbarang ON tbbeliitem.NamaBarang=tbbarang.NamaBarang " +
                    "AND tbbeliitem.SatuanK=tbbarang.Satuan " +
                    "WHERE tbbeli._no=tbbeliitem._no " +
                    "  AND tbbeli.Tanggal LIKE '"+arrKondisi[i]+"%' " +
                    "  AND tbbarang.Tipe<>'NON' " +
                    sFilterKodeCabangSQLBeli +
                    "GROUP BY SUBSTR(tbbeli.Tanggal,1,7)";
            sql = sqLite.rawQuery(sQuery, null);
            if (sql != null && sql.moveToFirst()) {
                valsBeli.add(new BarEntry(i, sql.getFloat(sql.getColumnIndexOrThrow("Pembelian"))));
            } else {
                valsBeli.add(new BarEntry(i, 0.0f));
            }
            sql.close();

            // Payables use the same unpaid-remainder rule as receivables, on purchases.
            sql = sqLite.rawQuery(
                    "SELECT IFNULL(SUM(CASE Bayar>Total WHEN 1 THEN 0 ELSE Total-Bayar END),0) Hutang FROM tbbeli WHERE Tanggal LIKE '" +
                            arrKondisi[i] + "%' " +
                            sFilterKodeCabangSQLBeli +
                            "GROUP BY SUBSTR(Tanggal,1,7)", null
            );
            if (sql != null && sql.moveToFirst()) {
                valsHutang.add(new BarEntry(i, sql.getFloat(sql.getColumnIndexOrThrow("Hutang"))));
            } else {
                valsHutang.add(new BarEntry(i, 0.0f));
            }
            sql.close();

        }
        // Closes the helper opened for this build, after all six months have been queried.
        dbHelper.close();

        BarDataSet set1, set2;

        // First chart: grouped bars of net sales and receivables with the gross-profit line drawn
        // over them.
        set1 = new BarDataSet(valsJual, getResources().getString(R.string.label_netjual));
        set1.setColor(ColorTemplate.MATERIAL_COLORS[3]);
        set1.setHighlightEnabled(true);
        set1.setHighLightColor(Color.RED);
        set2 = new BarDataSet(valsPiutang, getResources().getString(R.string.label_piutang));
        set2.setColor(ColorTemplate.MATERIAL_COLORS[2]);

        // sisa lebar grup setelah 2 batang (lebar 0.35 + jarak 0.025)
        float groupSpace = 1f - 0.375f*2;
        BarData barBarangData = new BarData(set1, set2);
        barBarangData.setBarWidth(0.35f);
        // Each group is two bars of 0.35 with 0.025 spacing each plus groupSpace 0.25, so exactly
        // 1.0 wide; group i spans i to i+1, which lines up with the centred labels and the line
        // points at i + 0.5.
        barBarangData.groupBars(0, groupSpace, 0.025f);

        LineDataSet setCombinedLR = new LineDataSet(valsLaba, getResources().getString(R.string.label_laba));
        setCombinedLR.setLineWidth(4f);
        setCombinedLR.setColor(ColorTemplate.MATERIAL_COLORS[1]);
        setCombinedLR.setCircleColor(ColorTemplate.MATERIAL_COLORS[1]);
        setCombinedLR.setCircleRadius(10f);
        setCombinedLR.setFillColor(ColorTemplate.MATERIAL_COLORS[1]);
        setCombinedLR.setMode(LineDataSet.Mode.LINEAR);
        setCombinedLR.setDrawValues(true);
        setCombinedLR.setValueTextSize(10f);
        setCombinedLR.setValueTextColor(ColorTemplate.MATERIAL_COLORS[1]);
        setCombinedLR.setHighlightEnabled(true);
        setCombinedLR.setHighLightColor(Color.RED);

        LineData lineDataBarang = new LineData(setCombinedLR);

        CombinedData dataBarangCombined = new CombinedData();
        dataBarangCombined.setData(barBarangData);
        dataBarangCombined.setData(lineDataBarang);

        Legend legendChartLR = chartLR.getLegend();
        legendChartLR.setWordWrapEnabled(true);
        legendChartLR.setVerticalAlignment(Legend.LegendVerticalAlignment.BOTTOM);
        legendChartLR.setHorizontalAlignment(Legend.LegendHorizontalAlignment.CENTER);
        legendChartLR.setOrientation(Legend.LegendOrientation.HORIZONTAL);

        XAxis xAxis = chartLR.getXAxis();
        // Labels are looked up by index in arrLabel, one per month, centred under each group.
        xAxis.setValueFormatter(new IndexAxisValueFormatter(arrLabel));
        xAxis.setCenterAxisLabels(true);
        xAxis.setPosition(XAxis.XAxisPosition.BOTH_SIDED);
        xAxis.setGranularity(1f);
        xAxis.setGranularityEnabled(true);
        xAxis.setAxisMinimum(0f);

        // The entry count is 6, one label per month.
        xAxis.setLabelCount(set1.getEntryCount());


        chartLR.setDrawMarkers(false);
        chartLR.getDescription().setEnabled(false);
        chartLR.getAxisRight().setEnabled(false);
        chartLR.animateY(1000);
        // Bars are drawn first so the profit line stays visible on top.
        chartLR.setDrawOrder(new CombinedChart.DrawOrder[]{
                CombinedChart.DrawOrder.BAR, CombinedChart.DrawOrder.LINE,
        });
        chartLR.setDragEnabled(true);
        // Keeps all six months in view at once.
        chartLR.setVisibleXRangeMinimum(6f);
        chartLR.setData(dataBarangCombined);
        chartLR.invalidate();

        // Second chart: grouped bars of gross profit and expenses with the net-profit line, using
        // the same group layout.
        set1 = new BarDataSet(valsBarLaba, getResources().getString(R.string.label_laba));
        set1.setColor(ColorTemplate.MATERIAL_COLORS[1]);
        set1.setHighlightEnabled(true);
        set1.setHighLightColor(Color.RED);
        set2 = new BarDataSet(valsBarBiaya, getResources().getString(R.string.title_daftarbiaya));
        set2.setColor(ColorTemplate.MATERIAL_COLORS[2]);

        barBarangData = new BarData(set1, set2);
        barBarangData.setBarWidth(0.35f);
        barBarangData.groupBars(0, groupSpace, 0.025f);

        LineDataSet setCombinedLRNet = new LineDataSet(valsLabaNet, getResources().getString(R.string.label_labanet));
        setCombinedLRNet.setLineWidth(4f);
        setCombinedLRNet.setColor(ColorTemplate.MATERIAL_COLORS[0]);
        setCombinedLRNet.setCircleColor(ColorTemplate.MATERIAL_COLORS[0]);
        setCombinedLRNet.setCircleRadius(10f);
        setCombinedLRNet.setFillColor(ColorTemplate.MATERIAL_COLORS[0]);
        setCombinedLRNet.setMode(LineDataSet.Mode.LINEAR);
        setCombinedLRNet.setDrawValues(true);
        setCombinedLRNet.setValueTextSize(10f);
        setCombinedLRNet.setValueTextColor(ColorTemplate.MATERIAL_COLORS[0]);
        setCombinedLRNet.setHighlightEnabled(true);
        setCombinedLRNet.setHighLightColor(Color.RED);

        lineDataBarang = new LineData(setCombinedLRNet);

        dataBarangCombined = new CombinedData();
        dataBarangCombined.setData(barBarangData);
        dataBarangCombined.setData(lineDataBarang);

        legendChartLR = chartLRNet.getLegend();
        legendChartLR.setWordWrapEnabled(true);
        legendChartLR.setVerticalAlignment(Legend.LegendVerticalAlignment.BOTTOM);
        legendChartLR.setHorizontalAlignment(Legend.LegendHorizontalAlignment.CENTER);
        legendChartLR.setOrientation(Legend.LegendOrientation.HORIZONTAL);

        xAxis = chartLRNet.getXAxis();
        xAxis.setValueFormatter(new IndexAxisValueFormatter(arrLabel));
        xAxis.setCenterAxisLabels(true);
        xAxis.setPosition(XAxis.XAxisPosition.BOTH_SIDED);
        xAxis.setGranularity(1f);
        xAxis.setGranularityEnabled(true);
        xAxis.setAxisMinimum(0f);

        xAxis.setLabelCount(set1.getEntryCount());


        chartLRNet.setDrawMarkers(false);
        chartLRNet.getDescription().setEnabled(false);
        chartLRNet.getAxisRight().setEnabled(false);
        chartLRNet.animateY(1000);
        chartLRNet.setDrawOrder(new CombinedChart.DrawOrder[]{
                CombinedChart.DrawOrder.BAR, CombinedChart.DrawOrder.LINE,
        });
        chartLRNet.setDragEnabled(true);
        chartLRNet.setVisibleXRangeMinimum(6f);
        chartLRNet.setData(dataBarangCombined);
        chartLRNet.invalidate();

        // Third chart: grouped bars of purchases and payables only, with no line data.
        set1 = new BarDataSet(valsBeli, getResources().getString(R.string.title_daftarbeli));
        set1.setColor(ColorTemplate.MATERIAL_COLORS[3]);
        set2 = new BarDataSet(valsHutang, getResources().getString(R.string.label_hutang));
        set2.setColor(ColorTemplate.MATERIAL_COLORS[2]);

        barBarangData = new BarData(set1, set2);
        barBarangData.setBarWidth(0.35f);
        barBarangData.groupBars(0, groupSpace, 0.025f);
        Log.e("LRMA_LapSummary", 0.025f + " " + 0.35f + " " + "2" + " " + groupSpace);

        dataBarangCombined = new CombinedData();
        dataBarangCombined.setData(barBarangData);

        legendChartLR = chartPembelian.getLegend();
        legendChartLR.setWordWrapEnabled(true);
        legendChartLR.setVerticalAlignment(Legend.LegendVerticalAlignment.BOTTOM);
        legendChartLR.setHorizontalAlignment(Legend.LegendHorizontalAlignment.CENTER);
        legendChartLR.setOrientation(Legend.LegendOrientation.HORIZONTAL);

        xAxis = chartPembelian.getXAxis();
        xAxis.setValueFormatter(new IndexAxisValueFormatter(arrLabel));
        xAxis.setCenterAxisLabels(true);
        xAxis.setPosition(XAxis.XAxisPosition.BOTH_SIDED);
        xAxis.setGranularity(1f);
        xAxis.setGranularityEnabled(true);
        xAxis.setAxisMinimum(0f);

        xAxis.setLabelCount(set1.getEntryCount());


        chartPembelian.setDrawMarkers(false);
        chartPembelian.getDescription().setEnabled(false);
        chartPembelian.getAxisRight().setEnabled(false);
        chartPembelian.animateY(1000);
        chartPembelian.setDragEnabled(true);
        chartPembelian.setVisibleXRangeMinimum(6f);
        chartPembelian.setData(dataBarangCombined);
        chartPembelian.invalidate();

        // During the first LRMA completion bFirst is still true, so the stock read is started
        // there instead.
        if (!bFirst) BacaStok();

        // Clears any leftover suppression so the next branch choice by the user is handled.
        bDoNotTriggerEventSelectCabang = false;
    }

    /**
     * Labels the stock total with today's date and restarts the background stock-value task,
     * replacing any one still running.
     */
    private void BacaStok() {
        Log.e("LAPORAN","BACASTOK");

        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdfTanggal = new SimpleDateFormat("yyyy-MM-dd");
        String TanggalBeli_yyymmdd = sdfTanggal.format(cal.getTime());

        lblLabelTotalStok.setText(
                getResources().getString(R.string.label_totalstok) +
                        " per " + Utils.DBDateToIndoDate(TanggalBeli_yyymmdd) + ":"
        );
        try {
            // On the first call the field is null, so cancel throws and the exception is
            // swallowed.
            bacaTotalNilaiStok.cancel(true);
            bacaTotalNilaiStok = null;
        } catch (Exception e) {
        }

        // Failures while starting the task are ignored, leaving the previous stock value on
        // screen.
        try {
            execNewBacaTotalNilaiStok();
        } catch (Exception e) {

        }
    }

    /**
     * Creates and starts a Utils.BacaTotalNilaiStok for today's date and the selected branch,
     * handing it the progress bar and labels it updates and the branch list.
     */
    private void execNewBacaTotalNilaiStok() {
        // The stock valuation method comes from preferences; only the stored value "SP" turns the
        // flag on.
        boolean bMetodeSP = Utils.bacaStringPreferences(this, GlobalVars.PREF_TAG_NILAISTOK_METODE).equals("SP");
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdfTanggal = new SimpleDateFormat("yyyy-MM-dd");
        String TanggalBeli_yyymmdd = sdfTanggal.format(cal.getTime());
        // The spinner text is passed as shown, so it can be the "semua" entry rather than a branch
        // code.
        String filterKodeCabang = cmbKodeCabang.getSelectedItem().toString();
        bacaTotalNilaiStok = new Utils.BacaTotalNilaiStok(
                LapSummary.this, progressBar, lblPersen, lblTotalStok, TanggalBeli_yyymmdd, filterKodeCabang, "",
                bMetodeSP, "", arrKodeCabang);
        bacaTotalNilaiStok.execute();

    }

}

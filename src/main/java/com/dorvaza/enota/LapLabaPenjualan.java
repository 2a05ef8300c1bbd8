/*
 * Builds a sales profit report for a chosen date range by loading sale rows through LRMA and
 * grouping them per note, item, customer or date into section and entry rows. Date changes and the
 * recalc menu first refill the branch spinner, then call BacaData, which resets the remembered
 * spinner positions and starts LRMA; its callback passes the rows to BacaList. BacaList regroups
 * only when the branch or report-type spinner position has changed since the last grouping. It
 * then clears the shared arrList and starts a BacaListBackground task, and only the most recently
 * started task may publish its rows, totals and adapter. The last grouped rows are kept in
 * prevArrJual, so spinner changes regroup them without reading again, and tapping an entry row
 * opens InputNota for that note.
 */
package com.dorvaza.enota;

import android.app.DatePickerDialog;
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.Filter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.dorvaza.enota.lrma.LRMA;
import com.dorvaza.enota.lrma.StrukturJual;
import com.dorvaza.enota.mod.CoroutinesAsyncTask;
import com.dorvaza.enota.mod.DBHelper;
import com.dorvaza.enota.mod.GlobalVars;
import com.dorvaza.enota.mod.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

/**
 * The activity owns all report state, and the nested task, adapter and row classes are inner
 * classes. They therefore read its spinners, arrLRPer and prevSelectedKodeCabang directly.
 */
public class LapLabaPenjualan extends AppCompatActivity {

    TextView txtDari, txtSampai;
    Spinner cmbLRPer, cmbKodeCabang;
    ListView lstLaba;
    TextView lblTotalOmzet, lblTotalModal, lblTotalLaba, lblLabelTotalLaba;
    /**
     * Current list adapter. It is null until the first grouping task publishes, which is why
     * BacaList checks it before notifying.
     */
    LapLabaPenjualanAdapter adapter;

    /**
     * Positions of the four report types in arrLRPer and in cmbLRPer, which is filled from
     * arrLRPer in this order. Modes are later told apart by comparing the selected text with
     * arrLRPer entries, so the first matching label wins if two labels are equal.
     */
    int PER_NOTA = 0;
    int PER_ITEM = 1;
    int PER_CUST = 2;
    int PER_TANGGAL = 3;
    private String[] arrLRPer = new String[4];

    /**
     * Sale rows from the last published grouping task, already sorted for the mode it used. The
     * field stays null until the first load is grouped, and BacaList returns at once on null.
     */
    ArrayList<StrukturJual> prevArrJual;

    /**
     * Spinner positions used by the last grouping. A value of -1 forces BacaList to regroup on its
     * next call. While prevSelectedKodeCabang is -1, PopulateKodeCabang also preselects
     * GlobalVars.SETTING_KODECABANG. The grouping task treats a value of 0 as the all-branches
     * entry.
     */
    int prevSelectedKodeCabang = -1;
    int prevSelectedLRPer = -1;
    /**
     * Range bounds in yyyy-MM-dd form, passed to LRMA and compared with tbjual.Tanggal. The text
     * fields show the same dates in the display format.
     */
    String sTglDari = "";
    String sTglSampai = "";
    String prevKodeCabang = "";

    /**
     * The shared row list. BacaList clears it, BacaListBackground builds its replacement, and
     * LapLabaPenjualanAdapter shows it.
     */
    ArrayList<Item> arrList = new ArrayList<>();

    /**
     * Task most recently started by BacaList. Each task compares itself with this field in
     * onPostExecute, so an earlier task that finishes late cannot overwrite a later choice.
     */
    BacaListBackground bacaListTerakhir;

    /**
     * Set by PopulateKodeCabang just before it reselects a branch, so that a true value makes the
     * branch listener skip one BacaList call. The listener clears it on every call.
     */
    boolean bPassedEvent = false;

    /**
     * Preference key under which the grouping task saves the chosen report type and from which
     * onCreate reads it back.
     */
    String tagPilihTipeLR = "LapLabaPenjualan_TipeLR";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Utils.pemisahCurrency();
        Utils.BacaSettingUmum(this);

        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowCustomEnabled(true);

        setContentView(R.layout.activity_laporan_labajual);

        txtDari = (TextView) findViewById(R.id.txtDari);
        txtSampai = (TextView) findViewById(R.id.txtSampai);
        cmbKodeCabang = (Spinner) findViewById(R.id.cmbKodeCabang);
        cmbLRPer = (Spinner) findViewById(R.id.cmbLRPer);
        lstLaba = (ListView) findViewById(R.id.lstLaba);
        lblTotalOmzet = (TextView) findViewById(R.id.lblTotalOmzet);
        lblTotalModal = (TextView) findViewById(R.id.lblTotalModal);
        lblTotalLaba = (TextView) findViewById(R.id.lblTotalLaba);
        lblLabelTotalLaba = (TextView) findViewById(R.id.lblLabelTotalLaba);

        // The labels must exist before the spinner adapter is built and before any mode
        // comparison, because every branch in the task and in the adapter matches the selected
        // text against these strings.
        arrLRPer[PER_NOTA] = getResources().getString(R.string.laporan_labajual_pernota);
        arrLRPer[PER_ITEM] = getResources().getString(R.string.laporan_labajual_peritem);
        arrLRPer[PER_CUST] = getResources().getString(R.string.laporan_labajual_percust);
        arrLRPer[PER_TANGGAL] = getResources().getString(R.string.laporan_labajual_pertanggal);

        ArrayAdapter<String> data_adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, arrLRPer);
        cmbLRPer.setAdapter(data_adapter);
        //Tampilkan pilihan terakhir
        int iTipeLastSelected;
        // A failed preference read falls back to position 0, the per-note report. Otherwise the
        // position is the one the grouping task saved last.
        try {
            iTipeLastSelected = Utils.bacaIntPreferences(this, tagPilihTipeLR);
        } catch (Exception e) {
            iTipeLastSelected = 0;
        }
        cmbLRPer.setSelection(iTipeLastSelected);


        //Populate
        Calendar c = Calendar.getInstance();
        // SimpleDateFormat reads lowercase m as minutes and uppercase M as month, so every m in
        // the stored pattern becomes M. For example, a pattern such as dd-mm-yyyy becomes
        // dd-MM-yyyy. Both fields start at today.
        SimpleDateFormat df = new SimpleDateFormat(GlobalVars.SETTING_FORMATTANGGAL.replace("m", "M"));
        txtDari.setText(df.format(c.getTime()));
        txtSampai.setText(df.format(c.getTime()));
        // The database form of today fills both bounds, so the first load covers a single day.
        SimpleDateFormat dfDB = new SimpleDateFormat("yyyy-MM-dd");
        sTglDari = dfDB.format(c.getTime());
        sTglSampai = dfDB.format(c.getTime());

        // Picking a start date rewrites both the display text and sTglDari, then refills the
        // branch list for the new range and reloads. The picker opens on the date parsed back from
        // the displayed text, with the month made zero-based by the -1.
        txtDari.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final DatePickerDialog dpd = new DatePickerDialog(LapLabaPenjualan.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int YY, int MM_, int dd) {
                        Log.e("LapLabaPenjualan", "txtDari_onClick");
                        // DatePicker months are zero-based, so MM_ + 1 is padded to two digits.
                        // Month index 0 gives 01 and day 5 gives 05, which matches the yyyy-MM-dd
                        // form used in queries.
                        txtDari.setText(Utils.DBDateToIndoDate(String.valueOf(YY) + "-" + String.format("%02d", MM_ + 1) + "-" + String.format("%02d", dd)));
                        sTglDari = String.valueOf(YY) + "-" + String.format("%02d", MM_ + 1) + "-" + String.format("%02d", dd);
                        Log.e("UBAH_TGL_DARI", sTglDari);
                        // PopulateKodeCabang(true) sets bPassedEvent so the branch listener skips
                        // its next call, leaving BacaData as the reload. BacaData resets the
                        // remembered positions, so the new rows are always grouped.
                        PopulateKodeCabang(true);
                        BacaData();
                    }
                }, Utils.indoYY(txtDari.getText().toString()), Utils.indoMM(txtDari.getText().toString())-1, Utils.indoDD(txtDari.getText().toString()));
                dpd.show();
            }
        });

        // Mirrors the start-date listener for the end date and sTglSampai, with the same
        // refill-then-reload order.
        txtSampai.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final DatePickerDialog dpd = new DatePickerDialog(LapLabaPenjualan.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int YY, int MM_, int dd) {
                        Log.e("LapLabaPenjualan", "txtSampai_onClick");
                        txtSampai.setText(Utils.DBDateToIndoDate(String.valueOf(YY) + "-" + String.format("%02d", MM_ + 1) + "-" + String.format("%02d", dd)));
                        sTglSampai = String.valueOf(YY) + "-" + String.format("%02d", MM_ + 1) + "-" + String.format("%02d", dd);
                        Log.e("UBAH_TGL_DARI", sTglSampai);
                        PopulateKodeCabang(true);
                        BacaData();
                    }
                }, Utils.indoYY(txtSampai.getText().toString()), Utils.indoMM(txtSampai.getText().toString())-1, Utils.indoDD(txtSampai.getText().toString()));
                dpd.show();
            }
        });

        // Dates are chosen only through the dialogs, so gaining focus just hides the soft
        // keyboard.
        txtDari.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    Utils.hideSoftKeyboard(LapLabaPenjualan.this);
                }
            }
        });
        txtSampai.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    Utils.hideSoftKeyboard(LapLabaPenjualan.this);
                }
            }
        });

        // A branch change regroups the last grouped rows. BacaList itself does nothing when the
        // position equals the one last grouped.
        cmbKodeCabang.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                Log.e("LAPORAN_", "cmbKodeCabang ---> bPassedEvent_1: " + bPassedEvent);
                // Skipped right after PopulateKodeCabang(true), because BacaData is about to
                // reload anyway.
                if (!bPassedEvent) {
                    Log.e("LAPORAN_", "cmbKodeCabang ---> BacaList(prevArrJualNow);");
                    BacaList(prevArrJual);
                    Log.e("LAPORAN_", "cmbKodeCabang ---> bPassedEvent_2: " + bPassedEvent);
                }
                // Clearing the flag here limits the skip to a single selection event.
                bPassedEvent = false;
            }

            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // Switching the report type regroups the stored rows without a new LRMA load, since
        // BacaList sees the changed position.
        cmbLRPer.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                Log.e("LAPORAN_", "cmbLRPer");
                BacaList(prevArrJual);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // Opens the tapped row's note in InputNota. The note is identified by the hidden number,
        // user and branch labels that the adapter fills on entry rows.
        lstLaba.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View itemSelected, int i, long l) {

                // Per-date rows sum several notes, so tapping them does nothing.
                if (cmbLRPer.getSelectedItemPosition() == PER_TANGGAL) {
                    return;
                }

                // The sales right is checked only when MainActivity reports a cloud connection.
                // Without one, the note opens without this check.
                if (MainActivity.bPernahKonekCLOUD) {
                    if (!MainActivity.getHakAkses.contains(GlobalVars.HAKAKSES_PENJUALAN)) {
                        Toast.makeText(LapLabaPenjualan.this, getResources().getString(R.string.hakakses_gagal_penjualan), Toast.LENGTH_LONG).show();
                        return;
                    }
                }

                // These labels are filled from the entry row's number, user and branch code.
                String sNo = ((TextView) itemSelected.findViewById(R.id.lblNo)).getText().toString();
                String sUsername = ((TextView) itemSelected.findViewById(R.id.lblUsername)).getText().toString();
                String sKodeCabang = ((TextView) itemSelected.findViewById(R.id.lblKodeCabang)).getText().toString();

                String dm = "";
                DBHelper txtDB = new DBHelper(LapLabaPenjualan.this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
                SQLiteDatabase db = txtDB.getWritableDatabase();
                // Looks up the note's _mp_ value by its number. If no row matches, dm stays empty
                // and the empty string is passed on.
                String sql = "SELECT _mp_ FROM tbjual WHERE _no=?";
                Cursor cur = db.rawQuery(sql, new String[]{sNo});
                if (cur != null) {
                    if (cur.moveToFirst()) {
                        dm = cur.getString(cur.getColumnIndexOrThrow("_mp_"));
                    }
                }

                // InputNota receives the note number, user, branch and _mp_ as string extras.
                Intent i2 = new Intent(LapLabaPenjualan.this, InputNota.class);

                i2.putExtra("_no", sNo);
                i2.putExtra("_username", sUsername);
                i2.putExtra("_kodecabang", sKodeCabang);
                i2.putExtra("_mp_", dm);
                startActivity(i2);
            }
        });


        // At start nothing has been grouped yet, so PopulateKodeCabang preselects
        // GlobalVars.SETTING_KODECABANG and leaves bPassedEvent false. BacaData then starts the
        // first LRMA load.
        PopulateKodeCabang(false);
        BacaData();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.laplabarecalchpp, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.mnuRecalcHPP:
                // Records sTglDari through Utils.catatTanggalRecalc for MATransaksi.Beli and
                // MATransaksi.Jual, then reloads the report for the current range.
                Utils.catatTanggalRecalc(this, Utils.MATransaksi.Beli, sTglDari);
                Utils.catatTanggalRecalc(this, Utils.MATransaksi.Jual, sTglDari);
                BacaData();
                return true;
            case android.R.id.home:
                onBackPressed();
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Refills the branch spinner with an all-branches entry followed by each branch code that has
     * sales in the current range, then reselects the branch that was current. The argument is
     * copied into the field before reselecting, so true makes the listener skip the event that
     * follows.
     */
    private void PopulateKodeCabang(boolean bPassedEvent) {
        //Get current KODECABANG
        String sCurrentKodeCabang = "";
        // Before any grouping, the configured branch is the one to restore. Afterwards the
        // spinner's current text is kept, and a failed read leaves an empty string.
        if (prevSelectedKodeCabang == -1) {
            sCurrentKodeCabang = GlobalVars.SETTING_KODECABANG;
        } else {
            try {
                sCurrentKodeCabang = cmbKodeCabang.getSelectedItem().toString();
            } catch (Exception e) {
            }
        }
        Log.e("LABA_JUAL", "POPULATE prevKodeCabang: " + sCurrentKodeCabang);

        ArrayList<String> arrKodeCabang = new ArrayList<>();
        // The all-branches label always sits at position 0, which is why the grouping task treats
        // prevSelectedKodeCabang 0 as no filter.
        arrKodeCabang.add(getResources().getString(R.string.semua));
        DBHelper txtDB = new DBHelper(this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
        SQLiteDatabase db = txtDB.getWritableDatabase();
        // Both ends of the range are inclusive, and Tanggal is compared as text, which orders
        // correctly for yyyy-MM-dd values.
        String sql = "SELECT DISTINCT KodeCabang FROM tbjual WHERE Tanggal>='" + sTglDari + "' AND Tanggal<='" + sTglSampai + "' ORDER BY KodeCabang";
        Cursor cur = db.rawQuery(sql, null);
        if (cur != null) {
            if (cur.moveToFirst()) {
                do {
                    arrKodeCabang.add(cur.getString(cur.getColumnIndexOrThrow("KodeCabang")));
                } while (cur.moveToNext());
            }
        }
        // The configured branch is added even when it has no sales in the range, so it stays
        // selectable; an empty setting adds nothing. Example: if the range has sales only in B and
        // the setting is A, the list is the all-branches label, then B, then A.
        if (!arrKodeCabang.contains(GlobalVars.SETTING_KODECABANG) && !GlobalVars.SETTING_KODECABANG.isEmpty()) {
            arrKodeCabang.add(GlobalVars.SETTING_KODECABANG);
        }
        cur.close();

        //Populate ComboBox
        ArrayAdapter<String> data_adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, arrKodeCabang);
        cmbKodeCabang.setAdapter(data_adapter);

        //Pilih KodeCabang setelah spinner diisi
        this.bPassedEvent = bPassedEvent;
        // Matching is by text. When the remembered branch is no longer listed, setSelection is not
        // called and the spinner keeps the adapter's default selection.
        for (int i = 0; i < arrKodeCabang.size(); i++) {
            if (sCurrentKodeCabang.equals(arrKodeCabang.get(i))) {
                cmbKodeCabang.setSelection(i);
                break;
            }
        }
        // The spinner is hidden when Utils.cekAdaDataKodeCabang returns false or
        // MainActivity.getPemilikUsaha is not "1". It is still filled either way, so BacaList can
        // read its selection.
        if (!Utils.cekAdaDataKodeCabang(this)) {
            cmbKodeCabang.setVisibility(View.GONE);
        }

        if (!MainActivity.getPemilikUsaha.equals("1")) {
            cmbKodeCabang.setVisibility(View.GONE);
        }

    }

    /**
     * Starts a fresh LRMA load for sTglDari to sTglSampai and hands the resulting rows to
     * BacaList.
     */
    private void BacaData() {
        // Both positions are set to -1, so the BacaList call made from the callback always
        // regroups, even when neither spinner moved.
        prevSelectedKodeCabang = -1;
        prevSelectedLRPer = -1;

        Log.e("LABA_JUAL", "******************************************************************************");
        Log.e("LABA_JUAL", "******************************************************************************");
        Log.e("LABA_JUAL", "******************************************************************************");
        Log.e("LABA_JUAL", "BACA_DATA_______!!!!: " + sTglDari + " sd " + sTglSampai);

        // LRMA receives the context, the range, the flag true and a callback, and OnCompleted
        // delivers the sale rows as StrukturJual items.
        LRMA lrfifo = new LRMA(this, sTglDari, sTglSampai, true, new LRMA.InterfaceLRMA() {
            @Override
            public void OnCompleted(ArrayList<StrukturJual> resultArrJual) {

                Log.e("LABA_JUAL", "new LRFIFO(): " + resultArrJual.size());

                BacaList(resultArrJual);
            }
        });
        lrfifo.execute();
    }

    /**
     * A new adapter is built instead of notifying the old one. The adapter reads the report type
     * only in its constructor, so each published list is drawn in the type selected at that
     * moment.
     */
    private void setListView() {
        adapter = new LapLabaPenjualanAdapter(this, arrList);
        lstLaba.setAdapter(adapter);
    }

    /**
     * Starts regrouping psArrJual for the current spinners, unless both spinner positions equal
     * the ones last grouped.
     */
    private void BacaList(ArrayList<StrukturJual> psArrJual) {

        // A null list, as prevArrJual is before the first grouping completes, ends the call.
        if (psArrJual == null)
            return;

        // The all-branches label maps to an empty code. Whether rows are filtered at all is
        // decided by position, not by this text.
        String sKodeCabang = cmbKodeCabang.getSelectedItem().toString();
        if (sKodeCabang.equals(getResources().getString(R.string.semua))) {
            sKodeCabang = "";
        }

        boolean bRecalc = false;

        // Each changed spinner stores its new position before the task starts, so the task reads
        // the updated prevSelectedKodeCabang. Example: branch moves from 0 to 2 while the type
        // stays at 1; bRecalc becomes true and prevSelectedKodeCabang becomes 2.
        if (prevSelectedKodeCabang != cmbKodeCabang.getSelectedItemPosition()) {
            bRecalc = true;
            prevSelectedKodeCabang = cmbKodeCabang.getSelectedItemPosition();
        }
        if (prevSelectedLRPer != cmbLRPer.getSelectedItemPosition()) {
            bRecalc = true;
            prevSelectedLRPer = cmbLRPer.getSelectedItemPosition();
        }
        // When both positions match the last grouping, the list on screen is left as it is.
        if (!bRecalc)
            return;

        // arrList is cleared here and replaced by the list the background task builds. The adapter
        // over it is rebuilt in onPostExecute.
        arrList.clear();
        if (adapter != null) adapter.notifyDataSetChanged();

        // Recording the task before execute ensures that any task started earlier loses the check
        // in onPostExecute, even if it finishes later.
        BacaListBackground bacaListBackground = new BacaListBackground(psArrJual, sKodeCabang);
        bacaListTerakhir = bacaListBackground;
        bacaListBackground.execute();
    }


    /**
     * Groups one copy of the sale rows into section and entry rows for the selected report type
     * and sums revenue, cost and profit. onPostExecute publishes the result only for the newest
     * task.
     */
    public class BacaListBackground extends CoroutinesAsyncTask<Integer, Integer, Integer> {
        ArrayList<StrukturJual> arrJual;
        String sKodeCabang = "";
        /**
         * Grand totals over every row that passes the branch filter, in all four modes.
         */
        double totalOmzet = 0, totalModal = 0, totalLaba = 0;
        /**
         * Built here and swapped into the activity's arrList in onPostExecute. Inside this class
         * it shadows the outer field.
         */
        ArrayList<Item> arrList = new ArrayList<>();

        /**
         * The rows are copied so that sorting here does not reorder the caller's list, which may
         * be the prevArrJual another task published.
         */
        BacaListBackground(ArrayList<StrukturJual> psArrJual, String psKodeCabang) {
            arrJual = new ArrayList<>(psArrJual);
            sKodeCabang = psKodeCabang;
        }

        @Override
        public void onPreExecute()
        {
            super.onPreExecute();
        }

        @Override
        public Integer doInBackground(Integer... args) {
            // The report type is read when this method runs, not when BacaList started the task,
            // and is matched against the arrLRPer text.
            String sTipeLR = cmbLRPer.getSelectedItem().toString();

            if (sTipeLR.equals(arrLRPer[PER_NOTA])) {

                // Saving the type lets onCreate reselect it on the next launch.
                Utils.simpanIntPreferences(LapLabaPenjualan.this, tagPilihTipeLR, PER_NOTA);

                String sBefore = "";
                double totalLabaSpasial = 0;
                double totalOmzetSpasial = 0;

                // Sorting by date, number and name places every row of one note next to the
                // others. The grouping below depends on that, since a new section starts whenever
                // the note number differs from the previous row's.
                Collections.sort(arrJual, new Comparator<StrukturJual>() {
                    public int compare(StrukturJual o1, StrukturJual o2) {
                        return (o1.getTanggal() + "|" + o1.getNo() + "|" + o1.getNamaPelangganAlamat()).compareTo(o2.getTanggal() + "|" + o2.getNo() + "|" + o2.getNamaPelangganAlamat());
                    }
                });

                String sNoNota = "";
                int iSekat = 0;
                // Each kept row adds to the grand totals and becomes one entry row. The first row
                // of each note also adds a section row before it; iSekat points at that section,
                // and every row of the note updates it.
                for (int i = 0; i < arrJual.size(); i++) {

                    String sKodeCabangNow = arrJual.get(i).getKodeCabang();
                    // No filter applies while position 0, the all-branches entry, is selected.
                    // Otherwise only rows with the selected branch code are kept.
                    if (!sKodeCabangNow.equals(sKodeCabang) && prevSelectedKodeCabang != 0) {
                        continue;
                    }

                    sNoNota = arrJual.get(i).getNo();
                    String sNoNotaCustom = arrJual.get(i).getNoNota();
                    String sTgl = arrJual.get(i).getTanggal();
                    String sNama = arrJual.get(i).getNamaPelangganAlamat();
                    // Name and address share one string, split at the first LRMA.sep. The text
                    // before it goes to sNamaPelanggan, passed on as the customer name, and the rest
                    // goes to sAlamat. A value without LRMA.sep makes indexOf return -1, and
                    // substring then throws.
                    String sNamaPelanggan = sNama.substring(0, sNama.indexOf(LRMA.sep));
                    String sAlamat = sNama.substring(sNama.indexOf(LRMA.sep) + 1);
                    String sTipe = arrJual.get(i).getTipe();
                    String sBarang = arrJual.get(i).getNamaBarang();
                    String sSatuan = arrJual.get(i).getSatuan();
                    double dQty = arrJual.get(i).getQtyK();
                    double dQtyHarga = arrJual.get(i).getJumlahHargaNET();
                    // Revenue is the row's net amount and cost is quantity times unit cost.
                    // Example: QtyK 2, HPPK 30 and JumlahHargaNET 100 give dModal 60 and dLaba 40.
                    double dHPP = arrJual.get(i).getQtyK() * arrJual.get(i).getHPPK();
                    double dOmzet = dQtyHarga - 0;
                    double dModal = dHPP;
                    double dLaba = dOmzet - dModal;
                    String sUsername = arrJual.get(i).getUsername();
                    totalOmzet += dOmzet;
                    totalModal += dModal;
                    totalLaba += dLaba;
                    // This label follows the subtotal as it stands before the current row is
                    // added, and the entry row keeps it. The section's label is refreshed below
                    // from the updated subtotal.
                    String sLabelLabaRugi;
                    if (totalLabaSpasial >= 0) {
                        sLabelLabaRugi = getResources().getString(R.string.laporan_labajual_laba);
                    } else {
                        sLabelLabaRugi = getResources().getString(R.string.laporan_labajual_rugi);
                    }
                    // When the note number changes, the subtotals restart at 0 after the section
                    // is created. The totalLabaSpasial passed to its constructor is therefore
                    // overwritten by setJumlahLaba in this same iteration.
                    if (!sNoNota.equals(sBefore)) {
                        arrList.add(new SectionItem(sNoNota, sNoNotaCustom, sTgl, sNamaPelanggan, sAlamat, sTipe, sBarang, sSatuan, dQty, dOmzet, dModal, dLaba, sLabelLabaRugi, totalLabaSpasial, sKodeCabangNow, sUsername));
                        sBefore = sNoNota;
                        iSekat = arrList.size() - 1;
                        totalLabaSpasial = 0;
                        totalOmzetSpasial = 0;
                    }
                    // Example: a note with rows of omzet 100, laba 40 and omzet 50, laba 20 leaves
                    // its section at jumlahOmzet 150 and jumlahLaba 60, with the profit label.
                    totalOmzetSpasial += dOmzet;
                    totalLabaSpasial += dLaba;
                    arrList.get(iSekat).setJumlahOmzet(totalOmzetSpasial);
                    arrList.get(iSekat).setJumlahLaba(totalLabaSpasial);
                    arrList.get(iSekat).setLabelLR(getResources().getString(totalLabaSpasial >= 0 ? R.string.laporan_labajual_laba : R.string.laporan_labajual_rugi));
                    // Entry rows are created with a subtotal of 0; in this mode only section rows
                    // carry per-note sums.
                    arrList.add(new EntryItem(sNoNota, sNoNotaCustom, sTgl, sNamaPelanggan, sAlamat, sTipe, sBarang, sSatuan, dQty, dOmzet, dModal, dLaba, sLabelLabaRugi, 0, sKodeCabangNow, sUsername));

                }

            } else if (sTipeLR.equals(arrLRPer[PER_ITEM])) {

                // Follows the same steps as the per-note mode, but groups by item name and unit
                // instead of note number.
                Utils.simpanIntPreferences(LapLabaPenjualan.this, tagPilihTipeLR, PER_ITEM);

                String sBefore = "";
                double totalOmzetSpasial = 0;
                double totalLabaSpasial = 0;

                // Sorting by name and unit joined with a bar makes the rows of each item and unit
                // adjacent.
                Collections.sort(arrJual, new Comparator<StrukturJual>() {
                    public int compare(StrukturJual o1, StrukturJual o2) {
                        return (o1.getNamaBarang() + "|" + o1.getSatuan()).compareTo(o2.getNamaBarang() + "|" + o2.getSatuan());
                    }
                });

                String sNoNota = "";
                int iSekat = 0;
                for (int i = 0; i < arrJual.size(); i++) {

                    String sKodeCabangNow = arrJual.get(i).getKodeCabang();
                    if (!sKodeCabangNow.equals(sKodeCabang) && prevSelectedKodeCabang != 0) {
                        continue;
                    }

                    sNoNota = arrJual.get(i).getNo();
                    String sNoNotaCustom = arrJual.get(i).getNoNota();
                    String sTgl = arrJual.get(i).getTanggal();
                    String sNama = arrJual.get(i).getNamaPelangganAlamat();
                    String sNamaPelanggan = sNama.substring(0, sNama.indexOf(LRMA.sep));
                    String sAlamat = sNama.substring(sNama.indexOf(LRMA.sep) + 1);
                    String sTipe = arrJual.get(i).getTipe();
                    String sBarang = arrJual.get(i).getNamaBarang();
                    String sSatuan = arrJual.get(i).getSatuan();
                    double dQty = arrJual.get(i).getQtyK();
                    double dQtyHarga = arrJual.get(i).getJumlahHargaNET();
                    double dHPP = arrJual.get(i).getQtyK() * arrJual.get(i).getHPPK();
                    double dOmzet = dQtyHarga - 0;
                    double dModal = dHPP;
                    double dLaba = dOmzet - dModal;
                    String sUsername = arrJual.get(i).getUsername();
                    totalOmzet += dOmzet;
                    totalModal += dModal;
                    totalLaba += dLaba;
                    String sLabelLabaRugi;
                    if (totalLabaSpasial >= 0) {
                        sLabelLabaRugi = getResources().getString(R.string.laporan_labajual_laba);
                    } else {
                        sLabelLabaRugi = getResources().getString(R.string.laporan_labajual_rugi);
                    }
                    // The group key joins name and unit without a separator, while the sort uses a
                    // bar. A change in either value starts a new section.
                    if (!(sBarang + sSatuan).equals(sBefore)) {
                        arrList.add(new SectionItem(sNoNota, sNoNotaCustom, sTgl, sNamaPelanggan, sAlamat, sTipe, sBarang, sSatuan, dQty, dOmzet, dModal, dLaba, sLabelLabaRugi, totalLabaSpasial, sKodeCabangNow, sUsername));
                        sBefore = sBarang + sSatuan;
                        iSekat = arrList.size() - 1;
                        totalLabaSpasial = 0;
                        totalOmzetSpasial = 0;
                    }
                    totalOmzetSpasial += dOmzet;
                    totalLabaSpasial += dLaba;
                    arrList.get(iSekat).setJumlahOmzet(totalOmzetSpasial);
                    arrList.get(iSekat).setJumlahLaba(totalLabaSpasial);
                    arrList.get(iSekat).setLabelLR(getResources().getString(totalLabaSpasial >= 0 ? R.string.laporan_labajual_laba : R.string.laporan_labajual_rugi));
                    arrList.add(new EntryItem(sNoNota, sNoNotaCustom, sTgl, sNamaPelanggan, sAlamat, sTipe, sBarang, sSatuan, dQty, dOmzet, dModal, dLaba, sLabelLabaRugi, 0, sKodeCabangNow, sUsername));

                }

            } else if (sTipeLR.equals(arrLRPer[PER_CUST])) {

                // Follows the same steps again, grouped by the combined customer name and address
                // string.
                Utils.simpanIntPreferences(LapLabaPenjualan.this, tagPilihTipeLR, PER_CUST);

                String sBefore = "";
                double totalOmzetSpasial = 0;
                double totalLabaSpasial = 0;

                // Sorting on the whole name-and-address string keeps each customer's rows
                // together. Two customers with the same name but different addresses form separate
                // sections.
                Collections.sort(arrJual, new Comparator<StrukturJual>() {
                    public int compare(StrukturJual o1, StrukturJual o2) {
                        return (o1.getNamaPelangganAlamat()).compareTo(o2.getNamaPelangganAlamat());
                    }
                });

                String sNoNota = "";
                int iSekat = 0;
                for (int i = 0; i < arrJual.size(); i++) {

                    String sKodeCabangNow = arrJual.get(i).getKodeCabang();
                    if (!sKodeCabangNow.equals(sKodeCabang) && prevSelectedKodeCabang != 0) {
                        continue;
                    }

                    sNoNota = arrJual.get(i).getNo();
                    String sNoNotaCustom = arrJual.get(i).getNoNota();
                    String sTgl = arrJual.get(i).getTanggal();
                    String sNama = arrJual.get(i).getNamaPelangganAlamat();
                    String sNamaPelanggan = sNama.substring(0, sNama.indexOf(LRMA.sep));
                    String sAlamat = sNama.substring(sNama.indexOf(LRMA.sep) + 1);
                    String sTipe = arrJual.get(i).getTipe();
                    String sBarang = arrJual.get(i).getNamaBarang();
                    String sSatuan = arrJual.get(i).getSatuan();
                    double dQty = arrJual.get(i).getQtyK();
                    double dQtyHarga = arrJual.get(i).getJumlahHargaNET();
                    double dHPP = arrJual.get(i).getQtyK() * arrJual.get(i).getHPPK();
                    double dOmzet = dQtyHarga - 0;
                    double dModal = dHPP;
                    double dLaba = dOmzet - dModal;
                    String sUsername = arrJual.get(i).getUsername();
                    totalOmzet += dOmzet;
                    totalModal += dModal;
                    totalLaba += dLaba;
                    String sLabelLabaRugi;
                    if (totalLabaSpasial >= 0) {
                        sLabelLabaRugi = getResources().getString(R.string.laporan_labajual_laba);
                    } else {
                        sLabelLabaRugi = getResources().getString(R.string.laporan_labajual_rugi);
                    }
                    // A section starts whenever the full string differs from the one last
                    // recorded.
                    if (!sNama.equals(sBefore)) {
                        arrList.add(new SectionItem(sNoNota, sNoNotaCustom, sTgl, sNamaPelanggan, sAlamat, sTipe, sBarang, sSatuan, dQty, dOmzet, dModal, dLaba, sLabelLabaRugi, totalLabaSpasial, sKodeCabangNow, sUsername));
                        // This rebuilds sNama exactly, because sNamaPelanggan and sAlamat were split
                        // at its first LRMA.sep. Consecutive rows of one customer then stay in one
                        // section.
                        sBefore = sNamaPelanggan + LRMA.sep + sAlamat;
                        iSekat = arrList.size() - 1;
                        totalLabaSpasial = 0;
                        totalOmzetSpasial = 0;
                    }
                    totalOmzetSpasial += dOmzet;
                    totalLabaSpasial += dLaba;
                    arrList.get(iSekat).setJumlahOmzet(totalOmzetSpasial);
                    arrList.get(iSekat).setJumlahLaba(totalLabaSpasial);
                    arrList.get(iSekat).setLabelLR(getResources().getString(totalLabaSpasial >= 0 ? R.string.laporan_labajual_laba : R.string.laporan_labajual_rugi));
                    arrList.add(new EntryItem(sNoNota, sNoNotaCustom, sTgl, sNamaPelanggan, sAlamat, sTipe, sBarang, sSatuan, dQty, dOmzet, dModal, dLaba, sLabelLabaRugi, 0, sKodeCabangNow, sUsername));

                }

            } else if (sTipeLR.equals(arrLRPer[PER_TANGGAL])) {

                // Builds one section and one entry per date and accumulates the day's sums in the
                // entry, not in the section.
                Utils.simpanIntPreferences(LapLabaPenjualan.this, tagPilihTipeLR, PER_TANGGAL);

                String sBefore = "";
                double totalOmzetSpasial = 0;
                double totalLabaSpasial = 0;

                // Sorting by the date string places each day's rows together.
                Collections.sort(arrJual, new Comparator<StrukturJual>() {
                    public int compare(StrukturJual o1, StrukturJual o2) {
                        return (o1.getTanggal()).compareTo(o2.getTanggal());
                    }
                });
                int iSekat = 0;
                for (int i = 0; i < arrJual.size(); i++) {

                    String sKodeCabangNow = arrJual.get(i).getKodeCabang();
                    if (!sKodeCabangNow.equals(sKodeCabang) && prevSelectedKodeCabang != 0) {
                        continue;
                    }

                    // Only the number, date, amounts, branch and user are taken here, because the
                    // row shows day totals rather than single sales.
                    String sNoNota = arrJual.get(i).getNo();
                    String sTgl = arrJual.get(i).getTanggal();
                    double dOmzet = arrJual.get(i).getJumlahHargaNET();
                    double dModal = arrJual.get(i).getQtyK() * arrJual.get(i).getHPPK();
                    double dLaba = dOmzet - dModal;
                    String sUsername = arrJual.get(i).getUsername();
                    totalOmzet += dOmzet;
                    totalModal += dModal;
                    totalLaba += dLaba;
                    String sLabelLabaRugi;
                    if (totalLabaSpasial >= 0) {
                        sLabelLabaRugi = getResources().getString(R.string.laporan_labajual_laba);
                    } else {
                        sLabelLabaRugi = getResources().getString(R.string.laporan_labajual_rugi);
                    }

                    if (!sTgl.equals(sBefore)) {

                        // Both rows are built from the day's first sale. The section is created
                        // with empty text fields, and the adapter draws it as a bare header.
                        arrList.add(new SectionItem(sNoNota, "", sTgl, "", "", "", "", "", 0, dOmzet, dModal, dLaba, sLabelLabaRugi, 0, sKodeCabangNow, sUsername));
                        arrList.add(new EntryItem(sNoNota, "", sTgl, "", "", "", "", "", 0, dOmzet, dModal, dLaba, sLabelLabaRugi, 0, sKodeCabangNow, sUsername));
                        sBefore = sTgl;
                        totalLabaSpasial = 0;
                        totalOmzetSpasial = 0;

                        //Total harian disimpan di baris entry tanggal tersebut
                        iSekat = arrList.size() - 1;
                        Log.e("SEKSI", iSekat + ": " + sBefore);
                    }
                    // Example: two sales on one day with omzet 100, laba 40 and omzet 50, laba 20
                    // leave that day's entry at jumlahOmzet 150 and jumlahLaba 60. The adapter
                    // then shows modal 150 - 60 = 90.
                    totalOmzetSpasial += dOmzet;
                    totalLabaSpasial += dLaba;
                    arrList.get(iSekat).setJumlahOmzet(totalOmzetSpasial);
                    arrList.get(iSekat).setJumlahLaba(totalLabaSpasial);
                    // Unlike the other modes, this label is the one chosen before the current
                    // row's profit was added to the day's subtotal.
                    arrList.get(iSekat).setLabelLR(sLabelLabaRugi);
                    Log.e("LABANYA", iSekat + ": " + totalLabaSpasial);

                }

            }

            // The return value is not read; onPostExecute uses the task's fields instead.
            return null;
        }

        @Override
        public void onPostExecute(Integer result) {
            // Only the task recorded last in bacaListTerakhir publishes; any earlier task drops
            // its rows.
            if (bacaListTerakhir != this) {
                return;
            }
            // The activity's field now points at this task's list, so the next BacaList clears
            // this list rather than an older one.
            LapLabaPenjualan.this.arrList = arrList;
            setListView();

            // The totals cover only rows that passed the branch filter. The overall label reads
            // profit for zero or more and loss below zero.
            lblTotalOmzet.setText(Utils.formatCur(totalOmzet));
            lblTotalModal.setText(Utils.formatCur(totalModal));
            lblTotalLaba.setText(Utils.formatCur((float) totalLaba));
            if (totalLaba >= 0) {
                lblLabelTotalLaba.setText(getResources().getString(R.string.laporan_labajual_laba));
            } else {
                lblLabelTotalLaba.setText(getResources().getString(R.string.laporan_labajual_rugi));
            }

            // The sorted copy becomes prevArrJual, so later spinner changes regroup these rows
            // without another LRMA load.
            prevArrJual = arrJual;
            prevKodeCabang = sKodeCabang;
        }

        @Override
        public void onProgressUpdate(Integer... values) {
        }

    }


    /**
     * Draws section and entry rows with layouts chosen by the report type captured at
     * construction, and offers a text filter over them. Each branch of getView inflates a new view
     * instead of reusing convertView.
     */
    public class LapLabaPenjualanAdapter extends BaseAdapter{

        private Context context;
        private ArrayList<Item> item;
        private String sTipeLR;

        /**
         * Copy of the full list, taken on the first filtering pass so that later patterns search
         * all rows, not an already narrowed list.
         */
        private ArrayList<Item> originalItem;

        public LapLabaPenjualanAdapter() {
        }

        public LapLabaPenjualanAdapter(Context c, ArrayList<Item> d)
        {
            context = c;
            item = d;
            // The type is fixed here; setListView builds a new adapter each time rows are
            // published.
            sTipeLR = cmbLRPer.getSelectedItem().toString();
        }

        public int getCount() {
            return item.size();
        }

        public Object getItem(int position) {
            return item.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View result = convertView;

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Each of the four types uses its own section and entry layouts. isSection decides
            // whether the row is cast to SectionItem or EntryItem.
            if (item.get(position).isSection()) {
                if (sTipeLR.equals(arrLRPer[PER_NOTA])) {
                    result = inflater.inflate(R.layout.listsection_laporan_labajual_pernota, parent, false);
                    TextView lblTanggalNoNota = (TextView) result.findViewById(R.id.lblTanggalNoNota);
                    TextView lblNamaPelanggan = (TextView) result.findViewById(R.id.lblNamaPelanggan);
                    TextView lblKetLR = (TextView) result.findViewById(R.id.lblKetLR);
                    TextView lblJumlahLaba = (TextView) result.findViewById(R.id.lblJumlahLaba);
                    String sTgl = ((SectionItem) item.get(position)).getTanggal();
                    String sNoNota = ((SectionItem) item.get(position)).getNoNota();
                    // The header shows the display date, followed by " - " and the custom note
                    // number when that number is not empty.
                    String sTanggalNoNota = Utils.DBDateToIndoDate(sTgl) + (sNoNota.isEmpty() ? "" : " - " + sNoNota);
                    lblTanggalNoNota.setText(sTanggalNoNota);
                    lblNamaPelanggan.setText(((SectionItem) item.get(position)).getNamaPelanggan());
                    lblKetLR.setText(((SectionItem) item.get(position)).getKetLR());
                    lblJumlahLaba.setText(Utils.formatCur(((SectionItem) item.get(position)).getJumlahLaba()));
                } else if (sTipeLR.equals(arrLRPer[PER_ITEM])) {
                    result = inflater.inflate(R.layout.listsection_laporan_labajual_peritem, parent, false);
                    TextView lblNamaBarang = (TextView) result.findViewById(R.id.lblNamaBarang);
                    TextView lblSatuan = (TextView) result.findViewById(R.id.lblSatuan);
                    TextView lblKetLR = (TextView) result.findViewById(R.id.lblKetLR);
                    TextView lblJumlahLaba = (TextView) result.findViewById(R.id.lblJumlahLaba);
                    lblNamaBarang.setText(((SectionItem) item.get(position)).getNamaBarang());
                    lblSatuan.setText(((SectionItem) item.get(position)).getSatuan());
                    lblKetLR.setText(((SectionItem) item.get(position)).getKetLR());
                    lblJumlahLaba.setText(Utils.formatCur(((SectionItem) item.get(position)).getJumlahLaba()));
                } else if (sTipeLR.equals(arrLRPer[PER_CUST])) {
                    result = inflater.inflate(R.layout.listsection_laporan_labajual_percust, parent, false);
                    TextView lblNamaPelanggan = (TextView) result.findViewById(R.id.lblNamaPelanggan);
                    TextView lblAlamat = (TextView) result.findViewById(R.id.lblAlamat);
                    TextView lblKetLR = (TextView) result.findViewById(R.id.lblKetLR);
                    TextView lblJumlahLaba = (TextView) result.findViewById(R.id.lblJumlahLaba);
                    lblNamaPelanggan.setText(((SectionItem) item.get(position)).getNamaPelanggan());
                    lblAlamat.setText(((SectionItem) item.get(position)).getAlamatPelanggan());
                    lblKetLR.setText(((SectionItem) item.get(position)).getKetLR());
                    lblJumlahLaba.setText(Utils.formatCur(((SectionItem) item.get(position)).getJumlahLaba()));
                } else if (sTipeLR.equals(arrLRPer[PER_TANGGAL])) {
                    // Per-date sections are inflated with no fields filled; the day's figures sit
                    // on the entry row that follows.
                    result = inflater.inflate(R.layout.listsection_laporan_labajual_pertanggal, parent, false);
                }
            } else {
                // In every mode, entry rows fill hidden number, branch and user labels, and the
                // activity's click handler reads them to open the note.
                if (sTipeLR.equals(arrLRPer[PER_NOTA])) {
                    result = inflater.inflate(R.layout.listview_laporan_labajual_pernota, parent, false);
                    TextView lblNamaBarang = (TextView) result.findViewById(R.id.lblNamaBarang);
                    TextView lblQtyKSatuan = (TextView) result.findViewById(R.id.lblQtyKSatuan);
                    TextView lblOmzet = (TextView) result.findViewById(R.id.lblOmzet);
                    TextView lblModal = (TextView) result.findViewById(R.id.lblModal);
                    TextView lblLaba = (TextView) result.findViewById(R.id.lblLaba);
                    TextView lblNo = (TextView) result.findViewById(R.id.lblNo);
                    TextView lblKodeCabang = (TextView) result.findViewById(R.id.lblKodeCabang);
                    TextView lblUsername = (TextView) result.findViewById(R.id.lblUsername);
                    String sQtyKSatuan = Utils.formatQty(((EntryItem) item.get(position)).getQtyK()) + " " + ((EntryItem) item.get(position)).getSatuan();
                    lblNamaBarang.setText(((EntryItem) item.get(position)).getNamaBarang());
                    lblQtyKSatuan.setText(sQtyKSatuan);
                    lblOmzet.setText(Utils.formatCur(((EntryItem) item.get(position)).getOmzet()));
                    lblModal.setText(Utils.formatCur(((EntryItem) item.get(position)).getModal()));
                    lblLaba.setText(Utils.formatCur(((EntryItem) item.get(position)).getLaba()));
                    lblNo.setText(((EntryItem) item.get(position)).getNo());
                    lblKodeCabang.setText(((EntryItem) item.get(position)).getKodeCabang());
                    lblUsername.setText(((EntryItem) item.get(position)).getUsername());
                } else if (sTipeLR.equals(arrLRPer[PER_ITEM])) {
                    result = inflater.inflate(R.layout.listview_laporan_labajual_peritem, parent, false);
                    TextView lblNamaPelanggan = (TextView) result.findViewById(R.id.lblNamaPelanggan);
                    TextView lblQtyKSatuan = (TextView) result.findViewById(R.id.lblQtyKSatuan);
                    TextView lblTanggalNoNota = (TextView) result.findViewById(R.id.lblTanggalNoNota);
                    TextView lblNo = (TextView) result.findViewById(R.id.lblNo);
                    TextView lblKodeCabang = (TextView) result.findViewById(R.id.lblKodeCabang);
                    TextView lblUsername = (TextView) result.findViewById(R.id.lblUsername);
                    // The quantity is formatted and followed by a space and the unit.
                    String sQtyKSatuan = Utils.formatQty(((EntryItem) item.get(position)).getQtyK()) + " " + ((EntryItem) item.get(position)).getSatuan();
                    String sTgl = ((EntryItem) item.get(position)).getTanggal();
                    String sNoNota = ((EntryItem) item.get(position)).getNoNota();
                    String sTanggalNoNota = Utils.DBDateToIndoDate(sTgl) + (sNoNota.isEmpty() ? "" : " - " + sNoNota);

                    TextView lblOmzet = (TextView) result.findViewById(R.id.lblOmzet);
                    TextView lblModal = (TextView) result.findViewById(R.id.lblModal);
                    TextView lblLaba = (TextView) result.findViewById(R.id.lblLaba);

                    lblNamaPelanggan.setText(((EntryItem) item.get(position)).getNamaPelanggan());
                    lblTanggalNoNota.setText(sTanggalNoNota);
                    lblQtyKSatuan.setText(sQtyKSatuan);

                    lblOmzet.setText(Utils.formatCur(((EntryItem) item.get(position)).getOmzet()));
                    lblModal.setText(Utils.formatCur(((EntryItem) item.get(position)).getModal()));
                    lblLaba.setText(Utils.formatCur(((EntryItem) item.get(position)).getLaba()));

                    lblNo.setText(((EntryItem) item.get(position)).getNo());
                    lblKodeCabang.setText(((EntryItem) item.get(position)).getKodeCabang());
                    lblUsername.setText(((EntryItem) item.get(position)).getUsername());
                } else if (sTipeLR.equals(arrLRPer[PER_CUST])) {
                    result = inflater.inflate(R.layout.listview_laporan_labajual_percust, parent, false);
                    TextView lblNamaBarang = (TextView) result.findViewById(R.id.lblNamaBarang);
                    TextView lblQtyKSatuan = (TextView) result.findViewById(R.id.lblQtyKSatuan);
                    TextView lblTanggalNoNota = (TextView) result.findViewById(R.id.lblTanggalNoNota);
                    TextView lblOmzet = (TextView) result.findViewById(R.id.lblOmzet);
                    TextView lblModal = (TextView) result.findViewById(R.id.lblModal);
                    TextView lblLaba = (TextView) result.findViewById(R.id.lblLaba);
                    TextView lblNo = (TextView) result.findViewById(R.id.lblNo);
                    TextView lblKodeCabang = (TextView) result.findViewById(R.id.lblKodeCabang);
                    TextView lblUsername = (TextView) result.findViewById(R.id.lblUsername);
                    String sQtyKSatuan = Utils.formatQty(((EntryItem) item.get(position)).getQtyK()) + " " + ((EntryItem) item.get(position)).getSatuan();
                    String sTgl = ((EntryItem) item.get(position)).getTanggal();
                    String sNoNota = ((EntryItem) item.get(position)).getNoNota();
                    String sTanggalNoNota = Utils.DBDateToIndoDate(sTgl) + (sNoNota.isEmpty() ? "" : " - " + sNoNota);
                    lblNamaBarang.setText(((EntryItem) item.get(position)).getNamaBarang());
                    lblQtyKSatuan.setText(sQtyKSatuan);
                    lblTanggalNoNota.setText(sTanggalNoNota);
                    lblOmzet.setText(Utils.formatCur(((EntryItem) item.get(position)).getOmzet()));
                    lblModal.setText(Utils.formatCur(((EntryItem) item.get(position)).getModal()));
                    lblLaba.setText(Utils.formatCur(((EntryItem) item.get(position)).getLaba()));
                    lblNo.setText(((EntryItem) item.get(position)).getNo());
                    lblKodeCabang.setText(((EntryItem) item.get(position)).getKodeCabang());
                    lblUsername.setText(((EntryItem) item.get(position)).getUsername());
                } else if (sTipeLR.equals(arrLRPer[PER_TANGGAL])) {
                    result = inflater.inflate(R.layout.listview_laporan_labajual_pertanggal, parent, false);
                    TextView lblTanggal = (TextView) result.findViewById(R.id.lblTanggal);
                    TextView lblHari = (TextView) result.findViewById(R.id.lblHari);
                    TextView lblOmzet = (TextView) result.findViewById(R.id.lblOmzet);
                    TextView lblModal = (TextView) result.findViewById(R.id.lblModal);
                    TextView lblLaba = (TextView) result.findViewById(R.id.lblLaba);
                    TextView lblNo = (TextView) result.findViewById(R.id.lblNo);
                    TextView lblKodeCabang = (TextView) result.findViewById(R.id.lblKodeCabang);
                    TextView lblUsername = (TextView) result.findViewById(R.id.lblUsername);
                    String sNama = "";
                    try
                    {
                        SimpleDateFormat formatter;
                        Date date;
                        // The weekday name comes from parsing the yyyy-MM-dd date and formatting
                        // it with EEEE in the default locale. A parse failure leaves the name
                        // empty.
                        String dateInString = item.get(position).getTanggal();
                        formatter = new SimpleDateFormat("yyyy-MM-dd");
                        date = formatter.parse(dateInString);
                        SimpleDateFormat Format = new SimpleDateFormat("EEEE");
                        sNama = Format.format(date);
                    } catch (Exception e) {

                    }
                    lblTanggal.setText(((EntryItem)item.get(position)).getTanggal());
                    lblHari.setText(sNama);

                    // Cost is not stored on the day entry, so it is derived from the day's sums:
                    // revenue minus profit equals the summed cost.
                    double dModal = (item.get(position).getJumlahOmzet() - item.get(position).getJumlahLaba());

                    lblOmzet.setText(Utils.formatCur(((EntryItem) item.get(position)).getJumlahOmzet()));
                    lblModal.setText(Utils.formatCur(dModal));
                    lblLaba.setText(Utils.formatCur(((EntryItem) item.get(position)).getJumlahLaba()));

                    lblNo.setText(((EntryItem) item.get(position)).getNo());
                    lblKodeCabang.setText(((EntryItem) item.get(position)).getKodeCabang());
                    lblUsername.setText(((EntryItem) item.get(position)).getUsername());
                }
            }

            return result;
        }

        /**
         * Each call builds a new Filter, but the snapshot in originalItem belongs to the adapter
         * and persists between filters.
         */
        public Filter getFilter()
        {
            Filter filter = new Filter() {

                //Automatic on UI thread
                @Override
                protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                    // Replaces the list the adapter draws. An empty pattern hands back the
                    // snapshot itself.
                    item = (ArrayList<Item>) filterResults.values;
                    notifyDataSetChanged();
                }

                @Override
                protected FilterResults performFiltering(CharSequence charSequence) {
                    //Invoked in a worker thread to filter the data according to the
                    //constraint
                    FilterResults results = new FilterResults();
                    ArrayList<Item> FilteredArrItem = new ArrayList<>();

                    //Save the original item
                    if (originalItem == null || originalItem.size() == 0) {
                        // The snapshot is taken when none exists or when it is empty, so it
                        // captures the list before any narrowing.
                        originalItem = new ArrayList<>(item);
                    }

                    // Matching ignores case: the pattern and the text are lowercased with the
                    // English locale, and a row matches when its text contains the pattern.
                    if (!(charSequence == null || charSequence.length() == 0)) {
                        charSequence = charSequence.toString().toLowerCase(Locale.ENGLISH);
                        //Jika pattern tidak kosong
                        for (int i = 0; i < originalItem.size(); i++) {
                            String sFilterHaystack;
                            // Per-note and per-customer modes search the customer name, and
                            // per-item mode searches the item name. Per-date rows search an empty
                            // string, so any non-empty pattern removes them all. Section rows are
                            // kept or dropped by the same test as entry rows.
                            sFilterHaystack = sTipeLR.equals(arrLRPer[PER_NOTA]) ? originalItem.get(i).getNamaPelanggan().toLowerCase(Locale.ENGLISH) :
                                    (sTipeLR.equals(arrLRPer[PER_ITEM]) ? originalItem.get(i).getNamaBarang().toLowerCase(Locale.ENGLISH) :
                                            (sTipeLR.equals(arrLRPer[PER_CUST]) ? originalItem.get(i).getNamaPelanggan().toLowerCase(Locale.ENGLISH) : ""));
                            String sPattern = charSequence.toString();
                            if (sFilterHaystack.contains(sPattern)) {
                                FilteredArrItem.add(originalItem.get(i));
                            }
                        }

                        results.count = FilteredArrItem.size();
                        results.values = FilteredArrItem;
                    } else {
                        //Jika pattern kosong
                        results.count = originalItem.size();
                        // An empty or null pattern restores every row from the snapshot.
                        results.values = originalItem;
                    }

                    return results;
                }
            };
            return filter;
        }
    }


    /**
     * Common shape of a report row. isSection tells the adapter which layout and cast to use, and
     * the setters let the grouping task update subtotals after a row has been added.
     */
    public interface Item {
        String getNo();
        String getNoNota();
        String getTanggal();
        String getNamaPelanggan();
        String getAlamatPelanggan();
        String getTipe();
        String getNamaBarang();
        String getSatuan();
        double getQtyK();
        double getOmzet();
        double getModal();
        double getLaba();
        String getKetLR();
        double getJumlahLaba();
        double getJumlahOmzet();
        void setJumlahLaba(double p);
        void setJumlahOmzet(double p);
        void setLabelLR(String s);
        String getKodeCabang();
        String getUsername();
        boolean isSection();
    }

    /**
     * Header row of a group. In the note, item and customer modes, its jumlahOmzet, jumlahLaba and
     * label hold the group's running subtotal; in per-date mode it carries none.
     */
    public class SectionItem implements Item {

        private String _no;
        private String noNota;
        private String tanggal;
        private String namaPelanggan;
        private String alamatPelanggan;
        private String tipe;
        private String namaBarang;
        private String satuan;
        private double qtyK;
        private double omzet;
        private double modal;
        private double laba;
        private String ketLR;

        private double jumlahLaba;
        private double jumlahOmzet;

        private String kodeCabang;
        private String username;

        /**
         * jumlahOmzet is not a parameter and stays 0 until setJumlahOmzet runs.
         */
        public SectionItem(String p_no, String p_noNota, String p_tanggal, String p_namaPelanggan, String p_alamatPelanggan,
                           String p_tipe, String p_namaBarang, String p_satuan,
                           double p_qtyK, double p_omzet,
                           double p_modal, double p_laba, String p_ketLR,
                           double p_jumlahLaba, String p_kodeCabang, String p_username) {
            _no = p_no;
            noNota = p_noNota;
            tanggal = p_tanggal;
            namaPelanggan = p_namaPelanggan;
            alamatPelanggan = p_alamatPelanggan;
            tipe = p_tipe;
            namaBarang = p_namaBarang;
            satuan = p_satuan;
            qtyK = p_qtyK;
            omzet = p_omzet;
            modal = p_modal;
            laba = p_laba;
            ketLR = p_ketLR;
            jumlahLaba = p_jumlahLaba;
            kodeCabang = p_kodeCabang;
            username = p_username;
        }

        @Override
        public String getNo() {
            return _no;
        }

        @Override
        public String getNoNota() {
            return noNota;
        }

        @Override
        public String getTanggal() {
            return tanggal;
        }

        @Override
        public String getNamaPelanggan() {
            return namaPelanggan;
        }

        @Override
        public String getAlamatPelanggan() {
            return alamatPelanggan;
        }

        @Override
        public String getTipe() {
            return tipe;
        }

        @Override
        public String getNamaBarang() {
            return namaBarang;
        }

        @Override
        public String getSatuan() {
            return satuan;
        }

        @Override
        public double getQtyK() {
            return qtyK;
        }

        @Override
        public double getOmzet() {
            return omzet;
        }

        @Override
        public double getModal() {
            return modal;
        }

        @Override
        public double getLaba() {
            return laba;
        }

        @Override
        public String getKetLR() {
            return ketLR;
        }

        @Override
        public double getJumlahLaba() {
            return jumlahLaba;
        }

        @Override
        public double getJumlahOmzet() {
            return jumlahOmzet;
        }

        @Override
        public void setJumlahLaba(double vLaba) {
            jumlahLaba = vLaba;
        }

        @Override
        public void setJumlahOmzet(double vOmzet) {
            jumlahOmzet = vOmzet;
        }

        @Override
        public void setLabelLR(String vLR) {
            ketLR = vLR;
        }

        /**
         * Returns true so the adapter draws this row as a header.
         */
        public boolean isSection() {
            return true;
        }

        @Override
        public String getKodeCabang() {
            return kodeCabang;
        }

        @Override
        public String getUsername() {
            return username;
        }
    }

    /**
     * Detail row. It holds one sale's figures in the note, item and customer modes, and a whole
     * day's subtotals in per-date mode.
     */
    public class EntryItem implements Item {

        private String _no;
        private String noNota;
        private String tanggal;
        private String namaPelanggan;
        private String alamatPelanggan;
        private String tipe;
        private String namaBarang;
        private String satuan;
        private double qtyK;
        private double omzet;
        private double modal;
        private double laba;
        private String ketLR;
        private double jumlahLaba;
        private double jumlahOmzet;
        private String kodeCabang;
        private String username;

        /**
         * As in SectionItem, jumlahOmzet starts at 0. jumlahLaba comes from the caller, and the
         * grouping task always passes 0.
         */
        public EntryItem(String p_no, String p_noNota, String p_tanggal, String p_namaPelanggan, String p_alamatPelanggan,
                         String p_tipe, String p_namaBarang, String p_satuan,
                         double p_qtyK, double p_omzet,
                         double p_modal, double p_laba, String p_ketLR,
                         double p_jumlahLaba, String p_kodeCabang, String p_username) {
            _no = p_no;
            noNota = p_noNota;
            tanggal = p_tanggal;
            namaPelanggan = p_namaPelanggan;
            alamatPelanggan = p_alamatPelanggan;
            tipe = p_tipe;
            namaBarang = p_namaBarang;
            satuan = p_satuan;
            qtyK = p_qtyK;
            omzet = p_omzet;
            modal = p_modal;
            laba = p_laba;
            ketLR = p_ketLR;
            jumlahLaba = p_jumlahLaba;
            kodeCabang = p_kodeCabang;
            username = p_username;
        }

        @Override
        public String getNo() {
            return _no;
        }

        @Override
        public String getNoNota() {
            return noNota;
        }

        @Override
        public String getTanggal() {
            return tanggal;
        }

        @Override
        public String getNamaPelanggan() {
            return namaPelanggan;
        }

        @Override
        public String getAlamatPelanggan() {
            return alamatPelanggan;
        }

        @Override
        public String getTipe() {
            return tipe;
        }

        @Override
        public String getNamaBarang() {
            return namaBarang;
        }

        @Override
        public String getSatuan() {
            return satuan;
        }

        @Override
        public double getQtyK() {
            return qtyK;
        }

        @Override
        public double getOmzet() {
            return omzet;
        }

        @Override
        public double getModal() {
            return modal;
        }

        @Override
        public double getLaba() {
            return laba;
        }

        @Override
        public String getKetLR() {
            return ketLR;
        }

        @Override
        public double getJumlahLaba() {
            return jumlahLaba;
        }

        @Override
        public double getJumlahOmzet() {
            return jumlahOmzet;
        }

        @Override
        public void setJumlahLaba(double vLaba) {
            jumlahLaba = vLaba;
        }

        @Override
        public void setJumlahOmzet(double vOmzet) {
            jumlahOmzet = vOmzet;
        }

        @Override
        public void setLabelLR(String vLR) {
            ketLR = vLR;
        }

        /**
         * Returns false, so the adapter uses the entry layout and fills the hidden labels the
         * click handler reads.
         */
        public boolean isSection() {
            return false;
        }

        public String getKodeCabang() {
            return kodeCabang;
        }

        @Override
        public String getUsername() {
            return username;
        }
    }

}

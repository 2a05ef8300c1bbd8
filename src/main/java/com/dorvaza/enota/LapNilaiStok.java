/*
 * Builds a stock-value report for a chosen date and branch code. For each item and unit in
 * tbbarang it takes the latest stock correction on or before that date, adds the purchases and
 * subtracts the sales recorded since then, and prices the result with a cost from the latest
 * purchase. Only rows with positive stock are listed. Rows load page by page through BacaData,
 * driven by the halaman, brs and num counters; the scroll listener asks for later pages. A
 * Utils.BacaTotalNilaiStok task computes the overall total at the same time. Each trigger (date,
 * search, branch, costing menu) resets halaman to 0, cancels the running total task, starts a new
 * one and reloads.
 */
package com.dorvaza.enota;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.Filter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

import com.dorvaza.enota.lrma.LRMA;
import com.dorvaza.enota.lrma.StrukturJual;
import com.dorvaza.enota.mod.DBHelper;
import com.dorvaza.enota.mod.FilterAdapter;
import com.dorvaza.enota.mod.GlobalVars;
import com.dorvaza.enota.mod.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class LapNilaiStok extends AppCompatActivity {
    TextView lblItemQty, lblProgress, lblTotal, lblPersen, txtTanggal ;
    private AppCompatAutoCompleteTextView txtNamaBarang;
    /**
     * These keys serve both as the HashMap keys of each report row and as the adapter's field
     * list; a row whose FIELD_NAMABARANG is empty is the page separator row added by BacaData.
     */
    private String FIELD_NAMABARANG = "NamaBarang", FIELD_SATUAN = "Satuan", FIELD_STOK="Stok",
    FIELD_MODAL="Modal", FIELD_NILAI="Nilai", FIELD_PEMASOK="Pemasok", FIELD_KODECABANG="KodeCabang";
    LapAdapter adapter;
    ListView lvLaporan;
    ArrayList<HashMap<String, String>> arrList = new ArrayList<HashMap<String, String>>();
    ProgressBar progressBar;
    Spinner cmbKodeCabang;
    /**
     * Stays -1 until the spinner's selection listener first runs; PopulateKodeCabang then uses it
     * to choose between preselecting the settings branch and keeping the current selection.
     */
    int prevSelectedKodeCabang = -1;
    MenuItem mnuSP, mnuMA;
    /**
     * sTanggal is always held as yyyy-MM-dd so it can be compared as a string against the Tanggal
     * columns in the SQL and sorts in date order.
     */
    String sTanggal="", sHariIni="";
    Utils.BacaTotalNilaiStok bacaTotalNilaiStok;
    /**
     * Set to true just before PopulateKodeCabang so the selection event caused by rebuilding the
     * spinner does not start a second reload; the selection listener consumes it by resetting it
     * to false.
     */
    boolean bDoNotTriggerEventSelectCabang=false;
    /**
     * List scroll position saved at the start of BacaData and restored after each load so appended
     * pages do not jump the list back to the top.
     */
    int firstVisiblePosition=0, topEdge=0;
    /**
     * isLoading stops the scroll listener from starting another page while one is being read.
     * halaman is the page index: 0 means first page or reset, and -1 means no more rows, which
     * disables scroll loading.
     */
    boolean isLoading = false;
    int halaman = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Utils.pemisahCurrency();
        Utils.BacaSettingUmum(this);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowCustomEnabled(true);
        setContentView(R.layout.activity_laporan_nilaistok);

        txtTanggal = (TextView) findViewById(R.id.txtTanggal);
        txtNamaBarang = (AppCompatAutoCompleteTextView) findViewById(R.id.txtNamaBarang);
        cmbKodeCabang = (Spinner) findViewById(R.id.cmbKodeCabang);

        lvLaporan = (ListView) findViewById(R.id.lvLaporan);
        lblProgress = (TextView) findViewById(R.id.lblProgress);
        lblTotal = (TextView) findViewById(R.id.lblTotal);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        lblPersen = (TextView) findViewById(R.id.lblPersen);
        lblItemQty = (TextView) findViewById(R.id.lblItemQty);

        progressBar.setVisibility(View.GONE);
        lblPersen.setVisibility(View.GONE);

        Calendar c = Calendar.getInstance();
        // SimpleDateFormat reads lowercase m as minutes, so lowercase m in the settings pattern is
        // turned into M for months; for example "dd-mm-yyyy" becomes "dd-MM-yyyy".
        SimpleDateFormat dateFormat = new SimpleDateFormat(GlobalVars.SETTING_FORMATTANGGAL.replace("m", "M"));
        String formattedDate = dateFormat.format(c.getTime());
        txtTanggal.setText(formattedDate);

        SimpleDateFormat dfyyyyMMdd = new SimpleDateFormat("yyyy-MM-dd");
        sTanggal = dfyyyyMMdd.format(c.getTime());
        sHariIni = dfyyyyMMdd.format(c.getTime());

        txtTanggal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The displayed date is split back into year, month and day with the Utils.indo
                // helpers so the dialog opens on the date already shown.
                String text = txtTanggal.getText().toString();

                DatePickerDialog datePickerDialog = new DatePickerDialog(LapNilaiStok.this, new DatePickerDialog.OnDateSetListener() {

                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        // monthOfYear from the picker starts at 0, so 1 is added and both parts
                        // are zero padded; month index 2 with day 5 gives "-03-05".
                        txtTanggal.setText(Utils.DBDateToIndoDate(year + "-" + String.format("%02d", (monthOfYear + 1)) + "-" + String.format("%02d", dayOfMonth)));
                        sTanggal = year + "-" + String.format("%02d", (monthOfYear + 1)) + "-" + String.format("%02d", dayOfMonth);
                        // The branch list depends on the date window, so it is rebuilt. The flag
                        // stops the spinner's own callback from reloading, because this handler
                        // reloads right after.
                        bDoNotTriggerEventSelectCabang=true;
                        PopulateKodeCabang();
                        halaman = 0;
                        // When no total task exists, the field is null and the resulting
                        // NullPointerException is swallowed here, so the reload sequence goes on
                        // either way.
                        try {
                            bacaTotalNilaiStok.cancel(true);
                            bacaTotalNilaiStok = null;
                        } catch (Exception e) {
                            ;
                        }
                        try {
                            execNewBacaTotalNilaiStok();
                        } catch (Exception e) {
                            ;
                        }
                        BacaData();
                    }
                },
                        Utils.indoYY(text), Utils.indoMM(text) - 1, Utils.indoDD(text)); //bulan di Java dimulai dari 0
                datePickerDialog.show();
            }
        });

        txtTanggal.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    Utils.hideSoftKeyboard(LapNilaiStok.this);
                }
            }
        });

        txtNamaBarang.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the search action reloads the report. Returning false lets the keyboard's
                // default handling still run.
                if(actionId==EditorInfo.IME_ACTION_SEARCH){
                    // Focus moves to the parent layout first so the name field loses focus before
                    // the keyboard is hidden.
                    LapNilaiStok.this.findViewById(R.id.layoutParent).requestFocus();
                    Utils.hideSoftKeyboard(LapNilaiStok.this);

                    halaman = 0;
                    try {
                        bacaTotalNilaiStok.cancel(true);
                        bacaTotalNilaiStok = null;
                    } catch (Exception e) {
                        ;
                    }
                    try {
                        execNewBacaTotalNilaiStok();
                    } catch (Exception e) {
                        ;
                    }
                    BacaData();
                }
                return false;
            }
        });

        cmbKodeCabang.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The index is recorded even for suppressed events so PopulateKodeCabang knows a
                // selection already exists.
                prevSelectedKodeCabang = i;
                if(bDoNotTriggerEventSelectCabang){
                    bDoNotTriggerEventSelectCabang=false;
                }else{
                    halaman = 0;
                    try {
                        bacaTotalNilaiStok.cancel(true);
                        bacaTotalNilaiStok = null;
                    } catch (Exception e) {
                        ;
                    }
                    try {
                        execNewBacaTotalNilaiStok();
                    } catch (Exception e) {
                        ;
                    }
                    BacaData();
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) { }
        });

        lvLaporan.setOnScrollListener(new AbsListView.OnScrollListener() {
            // These mirror the latest values from onScroll so that isScrollCompleted, which runs
            // only on scroll-state changes, can test whether the end has been reached.
            private int currentFirstVisibleItem, currentVisibleItemCount, currentScrollState, totalItem;
            private LinearLayout lBelow;		//if you have a linear layout that you want to show with list loading

            public void onScrollStateChanged(AbsListView view, int scrollState) {
                this.currentScrollState = scrollState;
                this.isScrollCompleted();
            }
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                this.currentFirstVisibleItem = firstVisibleItem;
                this.currentVisibleItemCount = visibleItemCount;
                this.totalItem = totalItemCount;
            }
            private void isScrollCompleted() {
                // The end is reached when the rows from the first visible one to the last equal
                // the visible count while the list is idle; with 20 rows, first visible 15 and 5
                // visible, 20-15 equals 5.
                if ((this.totalItem - this.currentFirstVisibleItem) == this.currentVisibleItemCount && this.currentScrollState == SCROLL_STATE_IDLE)
                {
                    // The next page is requested only when no load is running and halaman is not
                    // -1; isLoading is set before BacaData so a second idle event cannot double
                    // the request.
                    if ((currentFirstVisibleItem + this.currentVisibleItemCount) == totalItem && !isLoading && halaman != -1)
                    {
                        isLoading = true;
                        halaman++;
                        BacaData();
                    }
                }
            }
        });

        // The spinner is filled with the suppress flag set. LRMA is then run with sTanggal as both
        // bounds, and only its OnCompleted callback starts the total task and the first page load,
        // so no report data is read before it finishes.
        bDoNotTriggerEventSelectCabang=true;
        PopulateKodeCabang();
        new LRMA(
                LapNilaiStok.this,
                sTanggal,
                sTanggal,
                true,
                new LRMA.InterfaceLRMA() {
                    @Override
                    public void OnCompleted(ArrayList<StrukturJual> arrStrukturJual) {
                        Log.e("LapNilaiStok", "LRMA OnCompleted");

                        halaman = 0;
                        execNewBacaTotalNilaiStok();
                        BacaData();

                        // The flag is cleared here as well, in case the spinner did not raise a
                        // selection event to consume it.
                        bDoNotTriggerEventSelectCabang = false;
                    }
                }).execute();

        lvLaporan.requestFocus();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.lapnilaistok, menu);

        mnuMA = menu.findItem(R.id.mnuMA);
        mnuSP = menu.findItem(R.id.mnuSP);

        // A stored value of "SP" checks the SP item; any other value checks MA. BacaData and
        // execNewBacaTotalNilaiStok read the same preference to pick the cost column.
        String method = Utils.bacaStringPreferences(LapNilaiStok.this, GlobalVars.PREF_TAG_NILAISTOK_METODE);
        if(method.equals("SP")){
            mnuSP.setChecked(true);
        }else{
            mnuMA.setChecked(true);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id==android.R.id.home){
            // onBackPressed is followed by finish so the activity closes when the up arrow is
            // pressed.
            onBackPressed();
            finish();
            return true;
        } if (id==R.id.mnuMA){
            mnuMA.setChecked(true);
            // The preference is saved before the reload because BacaData and
            // execNewBacaTotalNilaiStok read it to decide which purchase cost to use.
            Utils.simpanStringPreferences(LapNilaiStok.this, GlobalVars.PREF_TAG_NILAISTOK_METODE, "MA");
            Log.e("LapNilaiStok", "mnuMA");

            halaman = 0;
            try {
                bacaTotalNilaiStok.cancel(true);
                bacaTotalNilaiStok = null;
            } catch (Exception e) {
                ;
            }
            try {
                execNewBacaTotalNilaiStok();
            } catch (Exception e) {
                ;
            }
            BacaData();
            return true;
        } if (id==R.id.mnuSP){
            mnuSP.setChecked(true);
            // Same reload sequence as for MA, with "SP" saved first so the reload prices rows by
            // net purchase price per unit.
            Utils.simpanStringPreferences(LapNilaiStok.this, GlobalVars.PREF_TAG_NILAISTOK_METODE, "SP");
            Log.e("LapNilaiStok", "mnuSP");

            halaman = 0;
            try {
                bacaTotalNilaiStok.cancel(true);
                bacaTotalNilaiStok = null;
            } catch (Exception e) {
                ;
            }
            try {
                execNewBacaTotalNilaiStok();
            } catch (Exception e) {
                ;
            }
            BacaData();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * A new adapter over arrList is set whenever the first page is loaded, which also resets the
     * list; later pages only call notifyDataSetChanged on the existing adapter.
     */
    private void setListView()
    {
        adapter = new LapAdapter(
                LapNilaiStok.this, arrList,
                R.layout.listview_laporan_nilaistok,
                new String[] {FIELD_NAMABARANG, FIELD_STOK, FIELD_SATUAN, FIELD_MODAL, FIELD_NILAI},
                new int[]    {R.id.lblNamaBarang, R.id.lblStok, R.id.lblSatuan, R.id.lblModal, R.id.lblNilai}
        );
        lvLaporan.setAdapter(adapter);

    }

    /**
     * Binds each HashMap row to its layout by pairing fields[i] with views[i], so both arrays must
     * have the same length and order.
     */
    private class LapAdapter extends BaseAdapter
    {
        private Activity activity;
        private ArrayList<HashMap<String, String>> lists, originalItem;
        private String fields[];
        private int views[];
        int layout;

        public LapAdapter(
                Activity activity, ArrayList<HashMap<String, String>> lists,
                int layout, String fields[], int views[]
        )
        {
            this.activity = activity;
            this.layout = layout;
            this.lists = lists;
            this.fields = fields;
            this.views = views;
        }

        @Override
        public int getCount()
        {
            return lists.size();
        }

        @Override
        public Object getItem(int position)
        {
            // Returns the position itself rather than the row map.
            return position;
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            LayoutInflater inflater = (LayoutInflater)LapNilaiStok.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A recycled row view is reused and is inflated only when none is supplied.
            if (convertView == null)
                convertView = inflater.inflate(layout, null);

            HashMap<String, String> item = new HashMap<String, String>();
            item = lists.get(position);

            for (int viewID = 0; viewID < views.length; viewID++)
            {
                TextView text = (TextView) convertView.findViewById(views[viewID]);
                text.setText(item.get(fields[viewID]));

                // The lblKali label is hidden for the empty separator row and shown for every real
                // item, so recycled views never keep the wrong visibility.
                if(fields[viewID].equals(FIELD_NAMABARANG)){
                    if(item.get(FIELD_NAMABARANG).isEmpty()){
                        ((TextView) convertView.findViewById(R.id.lblKali)).setVisibility(View.GONE);
                    }else{
                        ((TextView) convertView.findViewById(R.id.lblKali)).setVisibility(View.VISIBLE);
                    }
                }
            }

            return convertView;
        }

        /**
         * The filter keeps rows whose name or unit contains the lowercased text. The first
         * filtering call, or any call made while originalItem is empty, copies the current lists
         * into originalItem. Later filters then run against that copy, and an empty constraint
         * restores it whole.
         */
        public Filter getFilter()
        {
            Filter filter = new Filter()
            {
                @SuppressWarnings("unchecked")
                @Override
                protected void publishResults(CharSequence constraint, FilterResults results)
                {
                    lists = (ArrayList<HashMap<String, String>>)results.values;
                    notifyDataSetChanged();
                }

                @Override
                protected FilterResults performFiltering(CharSequence constraint)
                {
                    FilterResults results = new FilterResults();
                    ArrayList<HashMap<String, String>> filteredArray = new ArrayList<HashMap<String,String>>();
                    if (originalItem == null || originalItem.size() == 0)
                        originalItem = new ArrayList<HashMap<String, String>>(lists);

                    if (constraint == null || constraint.length() == 0)
                    {
                        results.count = originalItem.size();
                        results.values = originalItem;
                    }
                    else
                    {
                        // Both the constraint and the row values are lowercased with
                        // Locale.ENGLISH so the match ignores case the same way on every device
                        // locale.
                        constraint = constraint.toString().toLowerCase(Locale.ENGLISH);
                        for (int i = 0; i < originalItem.size(); i++)
                        {
                            String DATA = originalItem.get(i).get(FIELD_NAMABARANG).toLowerCase(Locale.ENGLISH);
                            String DATA2 = originalItem.get(i).get(FIELD_SATUAN).toLowerCase(Locale.ENGLISH);
                            if (DATA.contains(constraint.toString()) || DATA2.contains(constraint.toString()))
                            {
                                filteredArray.add(originalItem.get(i));
                            }
                        }
                        results.count = filteredArray.size();
                        results.values = filteredArray;
                    }

                    return results;
                }
            };

            return filter;
        }
    }

    /**
     * Collects every distinct name and unit pair from tbbarang, sorted by name then unit, and
     * attaches them to the name field as autocomplete suggestions with the configured threshold.
     */
    private void PopulateAutoCompleteNamaBarang() {
        ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
        DBHelper dbHelper = new DBHelper(LapNilaiStok.this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        String sql = "SELECT NamaBarang, Satuan FROM tbbarang GROUP BY NamaBarang, Satuan ORDER BY NamaBarang ASC, Satuan ASC";
        Cursor cursor = db.rawQuery(sql, null);
        String NamaBarang = "";
        String Satuan = "";
        if (cursor != null && cursor.moveToFirst()){
            do{
                NamaBarang = cursor.getString(cursor.getColumnIndexOrThrow("NamaBarang"));
                Satuan = cursor.getString(cursor.getColumnIndexOrThrow("Satuan"));

                HashMap<String, String> hash = new HashMap<String, String>();
                hash.put("NamaBarang", NamaBarang);
                hash.put("Satuan", Satuan);
                list.add(hash);
            }while (cursor.moveToNext());
        }
        cursor.close();
        dbHelper.close();

        FilterAdapter adapter = new FilterAdapter(
                LapNilaiStok.this, list,
                R.layout.dropdown_barang_2,
                new String[] {"NamaBarang", "Satuan"},
                new int[]    {R.id.lblNamaBarang, R.id.lblSatuan}
        );

        txtNamaBarang.setThreshold(GlobalVars.autocompletethreshold);
        txtNamaBarang.setAdapter(adapter);
    }

    private void PopulateKodeCabang() {
        String s = "";
        // On the first build the settings branch is the one to reselect; after that the current
        // selection is kept. If reading it fails, s stays empty and nothing is reselected.
        if(prevSelectedKodeCabang==-1){
            s = GlobalVars.SETTING_KODECABANG;
        }else{
            try {
                s = cmbKodeCabang.getSelectedItem().toString();
            }catch (Exception ex){
                ;
            }
        }

        ArrayList<String> list = new ArrayList<String>();

        DBHelper dbHelper = new DBHelper(LapNilaiStok.this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        SimpleDateFormat dfyyyyMMdd = new SimpleDateFormat("yyyy-MM-dd");
        // The branch window runs from one month before sTanggal up to sTanggal. Calendar clamps
        // the day when the earlier month is shorter, and if parsing fails the window starts at
        // GlobalVars.TGLBAHEULA.
        String sTgl1Bln = GlobalVars.TGLBAHEULA;
        try{
            Date _tempDate = dfyyyyMMdd.parse(sTanggal);
            Calendar c = Calendar.getInstance();
            c.setTime(_tempDate);
            c.add(Calendar.MONTH, -1);
            sTgl1Bln = dfyyyyMMdd.format(c.getTime());
        }catch (ParseException e){
            ;
        }
        // Branch codes are gathered from sales, purchases (their TambahStokKodeCabang column) and
        // stock corrections inside the window; UNION ALL can repeat a code, and the outer DISTINCT
        // removes the repeats.
        String sql = "" +
                "SELECT DISTINCT KodeCabang " +
                "FROM (" +
                "SELECT DISTINCT KodeCabang FROM tbjual WHERE Tanggal>='"+sTgl1Bln+"' AND Tanggal<='"+sTanggal+"' " +
                "UNION ALL " +
                "SELECT DISTINCT TambahStokKodeCabang KodeCabang FROM tbbeli WHERE Tanggal>='"+sTgl1Bln+"' AND Tanggal<='"+sTanggal+"' " +
                "UNION ALL " +
                "SELECT DISTINCT KodeCabang FROM tbkoreksistok WHERE Tanggal>='"+sTgl1Bln+"' AND Tanggal<='"+sTanggal+"' " +
                ") tbt " +
                "ORDER BY KodeCabang";

        String KodeCabang = "";
        Cursor cursor = db.rawQuery(sql, null);
        if (cursor != null && cursor.moveToFirst()){
            do{
                KodeCabang = cursor.getString(cursor.getColumnIndexOrThrow("KodeCabang"));
                list.add(KodeCabang);
            }while (cursor.moveToNext());
        }
        // The settings branch is added when it is not empty and no transaction in the window used
        // it. It is placed after the sorted codes, so it can appear out of order.
        if(!list.contains(GlobalVars.SETTING_KODECABANG)&&!GlobalVars.SETTING_KODECABANG.isEmpty()){
            list.add(GlobalVars.SETTING_KODECABANG);
        }
        cursor.close();

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, list);
        cmbKodeCabang.setAdapter(adapter);

        // Selection is restored by matching the code string; when no entry matches, the spinner
        // keeps its default first item.
        for(int i=0;i<list.size();i++) {
            if(s.equals(list.get(i))){
                cmbKodeCabang.setSelection(i);
                break;
            }
        }

        // The spinner is hidden when Utils.cekAdaDataKodeCabang returns false or when
        // MainActivity.getPemilikUsaha is not "1"; either condition alone hides it.
        if(!Utils.cekAdaDataKodeCabang(this)){
            cmbKodeCabang.setVisibility(View.GONE);
        }if(!MainActivity.getPemilikUsaha.equals("1")){
            cmbKodeCabang.setVisibility(View.GONE);
        }

    }

    /**
     * brs counts the tbbarang rows read across all pages of the current load. num counts the rows
     * actually listed since the last separator row.
     */
    int brs=0, num=0;
    /**
     * Reads one page of tbbarang, computes stock and value for each item as of sTanggal, appends
     * the positive ones to arrList, and may call itself for the next page.
     */
    private void BacaData() {
        //simpan posisi listview
        try {
            firstVisiblePosition = lvLaporan.getFirstVisiblePosition();
            // getChildAt(0) is null when the list has no rows; the exception is swallowed and the
            // previously saved position is kept.
            topEdge = lvLaporan.getChildAt(0).getTop();
        }catch (Exception ex){
            ;
        }

        String s = "";
        try {
            s = cmbKodeCabang.getSelectedItem().toString();
        }catch (Exception ex){
            ;
        }

        lblProgress.setVisibility(View.VISIBLE);

        // A first-page load clears the rows and both counters. A later page first removes the
        // trailing separator row, if there is one, so the new rows continue straight on.
        if (halaman <= 0){
            arrList.clear();
            brs = 0;
            num = 0;
        }else{
            if (arrList.size() >= GlobalVars.JumlahItemPerLoading){
                if (arrList.get(arrList.size() - 1).get("NamaBarang").isEmpty())
                    arrList.remove(arrList.size() - 1);
            }
        }

        // The item name filter is a prefix match, and the typed text goes through Utils.valid
        // before it is placed in the SQL string.
        String sWhere1= "WHERE NamaBarang LIKE '"+Utils.valid(txtNamaBarang.getText().toString())+"%' ";
        String sWhere3="";
        if(s.isEmpty()){
        }else{
            sWhere3+="  AND tbt.TambahStokKodeCabang='"+Utils.valid(s)+"' ";
        }

        DBHelper dbHelper = new DBHelper(LapNilaiStok.this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        // Jumlah is the number of matching tbbarang rows. It is compared with brs later to tell
        // whether unread rows remain.
        String sql = "SELECT COUNT(NamaBarang) tot FROM tbbarang "+sWhere1;
        Cursor cursor = db.rawQuery(sql, null);
        int Jumlah = 0;
        if(cursor!=null && cursor.moveToFirst()){
            Jumlah = cursor.getInt(cursor.getColumnIndexOrThrow("tot"));
        }
        cursor.close();

        // The offset is the page index times the page size; with a page size of 20, halaman 2
        // gives " LIMIT 40,20 ".
        String sLimit = " LIMIT "+ halaman * GlobalVars.JumlahItemPerLoading + "," + GlobalVars.JumlahItemPerLoading + " ";
        Log.e("LapNilaiStok", "Halaman: "+halaman+ " --- " + GlobalVars.JumlahItemPerLoading+" --- sLimit: "+sLimit);

        String sOrderBy=" ORDER BY NamaBarang, Satuan ";
        sql = "SELECT * FROM tbbarang "+sWhere1+sOrderBy+sLimit;
        cursor = db.rawQuery(sql, null);
        int Persen = 0;
        double Qty = 0, Modal = 0;
        String NamaBarang = "";
        String Satuan = "";
        String Pemasok = "";
        boolean bLanjut = false;
        if(cursor!=null && cursor.moveToFirst()){
            do{
                Persen = (int) Math.floor(( ((double)brs)/Jumlah )*100);
                brs++;

                NamaBarang  = cursor.getString(cursor.getColumnIndexOrThrow("NamaBarang"));
                Satuan      = cursor.getString(cursor.getColumnIndexOrThrow("Satuan"));
                Pemasok     = cursor.getString(cursor.getColumnIndexOrThrow("Pemasok"));
                Modal      = cursor.getDouble(cursor.getColumnIndexOrThrow("Modal"));

                //Cari dulu tanggal koreksi
                //perhitungan stok berdasar sisa hasil koreksi stok
                String sQ2="SELECT tbt.Tanggal, tbt.Waktu, tbt.Stok " +
                        "FROM tbkoreksistok tbt " +
                        "WHERE tbt._no<>'' " +
                        "  AND tbt.Tanggal<='"+sTanggal+"' " +
                        "  AND NamaBarang='"+Utils.valid(NamaBarang)+"' " +
                        "  AND Satuan='"+Utils.valid(Satuan)+"' " +
                        "    AND tbt.Koreksi<>0 " +
                        "  AND tbt.KodeCabang='"+Utils.valid(s)+"' " +
                        "  AND (tbt.Keterangan<>'~ddd' AND tbt.Keterangan<>'~grosir' AND tbt.Keterangan<>'~grosirhapus') " +
                        "  ORDER BY Tanggal DESC, Waktu DESC, IDExim DESC ";
                // Without a correction, the baseline is 0 from the TGLBAHEULA date at midnight, so
                // every sale and purchase up to sTanggal is counted.
                String TglKoreksi = GlobalVars.TGLBAHEULA;
                String JamKoreksi = "00:00:00";
                Qty = 0;
                Cursor cursor2 = db.rawQuery(sQ2, null);
                if(cursor2!=null && cursor2.moveToFirst()){
                    TglKoreksi = cursor2.getString(cursor2.getColumnIndexOrThrow("Tanggal"));
                    JamKoreksi = cursor2.getString(cursor2.getColumnIndexOrThrow("Waktu"));
                    Qty = cursor2.getDouble(cursor2.getColumnIndexOrThrow("Stok"));
                }
                cursor2.close();

                // Sales count negative and purchases positive. Only transactions up to sTanggal
                // whose concatenated Tanggal and Waktu are at or after the correction timestamp
                // are included. Sales are matched on KodeCabang and purchases on
                // TambahStokKodeCabang.
                String sQ3="SELECT SUM(QtyK) SisaStok FROM (" +
                        "SELECT -(tbitem.QtyK) QtyK " +
                        "FROM tbjual tbt, tbjualitem tbitem " +
                        "WHERE tbt._no=tbitem._no " +
                        "  AND tbt.Tanggal<='"+sTanggal+"' " +
                        "  AND NamaBarang='"+Utils.valid(NamaBarang)+"' " +
                        "  AND SatuanK='"+Utils.valid(Satuan)+"' " +
                        "  AND (tbt.Tanggal||tbt.Waktu)>='"+TglKoreksi+JamKoreksi+"' " +
                        "  AND tbt.KodeCabang='"+ Utils.valid(s)+"' " +
                        " UNION ALL " +
                        "SELECT tbitem.QtyK " +
                        "FROM tbbeli tbt, tbbeliitem tbitem " +
                        "WHERE tbt._no=tbitem._no " +
                        "  AND tbt.Tanggal<='"+sTanggal+"' " +
                        "  AND NamaBarang='"+Utils.valid(NamaBarang)+"' " +
                        "  AND SatuanK='"+Utils.valid(Satuan)+"' " +
                        "  AND (tbt.Tanggal||tbt.Waktu)>='"+TglKoreksi+JamKoreksi+"' " +
                        "  AND tbt.TambahStokKodeCabang='"+ Utils.valid(s)+"' " +
                        ") t0 ";
                cursor2 = db.rawQuery(sQ3, null);
                if(cursor2!=null && cursor2.moveToFirst()){
                    // For a correction of 10, sales of 3 and 4 and a purchase of 5, Qty is 10-7+5
                    // = 8. A negative result is clamped to 0, which keeps the item off the list.
                    Qty += cursor2.getDouble(cursor2.getColumnIndexOrThrow("SisaStok"));
                    if(Qty<0){
                        Qty = 0;
                    }
                }
                cursor2.close();
                Log.e("LapNilaiStok", NamaBarang +" --- "+ Satuan +" --- "+ Qty);

                // Only items with positive stock are listed, and only these count toward num.
                if(Qty >0){
                    // Takes the single most recent purchase up to sTanggal for this item, unit and
                    // branch, ordered by date only. The QtyK>0 condition keeps the per-unit net
                    // price from dividing by zero.
                    sQ2="SELECT tbbeliitem.HPPK, " +
                            "(tbbeliitem.JumlahHargaNET/tbbeliitem.QtyK) HLAST " +
                            "FROM tbbeli, tbbeliitem " +
                            "WHERE tbbeli._no=tbbeliitem._no " +
                            "  AND tbbeli.Tanggal<='"+sTanggal+"' " +
                            "  AND tbbeliitem.NamaBarang='"+Utils.valid(NamaBarang)+"' " +
                            "  AND tbbeliitem.SatuanK='"+Utils.valid(Satuan)+"' " +
                            "  AND tbbeli.TambahStokKodeCabang='"+ Utils.valid(s)+"' " +
                            "  AND tbbeliitem.QtyK>0 " +
                            "ORDER BY tbbeli.Tanggal DESC " +
                            "LIMIT 0,1";
                    cursor2 = db.rawQuery(sQ2, null);
                    if(cursor2!=null&&cursor2.moveToFirst()){
                        // SP prices with the net purchase amount divided by quantity, and
                        // otherwise with HPPK. With no matching purchase, Modal keeps the value
                        // from tbbarang.
                        if(Utils.bacaStringPreferences(this, GlobalVars.PREF_TAG_NILAISTOK_METODE).equals("SP")){
                            Modal = cursor2.getDouble(cursor2.getColumnIndexOrThrow("HLAST"));
                        }else{
                            Modal = cursor2.getDouble(cursor2.getColumnIndexOrThrow("HPPK"));
                        }
                    }
                    cursor2.close();

                    HashMap<String, String> item = new HashMap<String, String>();
                    item.put(FIELD_NAMABARANG, NamaBarang);
                    item.put(FIELD_SATUAN, Satuan);
                    item.put(FIELD_STOK, Utils.formatQty(Qty));
                    item.put(FIELD_MODAL, Utils.formatCur(Modal));
                    // The value is stock times cost; for example, 8 units at 1500 give 12000.
                    item.put(FIELD_NILAI, Utils.formatCur(Qty*Modal));

                    arrList.add(item);
                    Log.e("Modal_HPPK", NamaBarang+" "+Satuan+" "+Qty+" "+Modal);
                    num++;
                }
            }while(cursor.moveToNext());

            //jika item yang tampil sudah mencapai JumlahItemPerLoading, tambahkan baris kosong sebagai penanda
            //jika masih ada barang yang belum dibaca, lanjut baca halaman berikutnya
            //selain kondisi di atas, set halaman = -1 (tidak ada data lagi)
            if(num>=GlobalVars.JumlahItemPerLoading){
                // A full page of listed rows ends with an empty separator row, and num restarts.
                // Reaching this row by scrolling asks for the next page, and that load removes it
                // again.
                HashMap<String, String> item = new HashMap<String, String>();
                item.put(FIELD_NAMABARANG, "");
                item.put(FIELD_SATUAN, "");
                item.put(FIELD_STOK, "");
                item.put(FIELD_MODAL, "");
                item.put(FIELD_NILAI, "");
                arrList.add(item);

                num = 0;
            }else{
                // When fewer rows than a page were listed but tbbarang rows remain, bLanjut
                // continues straight to the next page. When everything has been read after the
                // first page, halaman becomes -1.
                if(brs < Jumlah){
                    bLanjut = true;
                }else{
                    if(halaman>0){
                        halaman = -1;
                    }
                }
            }
        }else{
            // An empty page at this offset marks the end, so the scroll listener stops asking for
            // more.
            halaman = -1;
        }
        cursor.close();
        dbHelper.close();

        // On page 0, or when halaman was just set to -1, a new adapter is set over the current
        // rows; later pages only notify the existing adapter.
        if(halaman<=0){
            setListView();
        }else{
            if(arrList.size()>0){
                adapter.notifyDataSetChanged();
            }
        }
        lblProgress.setVisibility(View.GONE);

        // Cleared only after the rows and adapter are updated, so the scroll listener cannot start
        // a new page during this load.
        isLoading = false;

        try{
            lvLaporan.setSelectionFromTop(firstVisiblePosition, topEdge);
        }catch (Exception ex){}

        // This call is made only after the UI update, and it reads page after page until a page is
        // filled or the rows run out. The call depth grows with each run of pages that hold few
        // positive-stock items.
        if(bLanjut) {
            halaman++;
            BacaData();
        }
    }

    /**
     * Starts the background total with the current date, selected branch, name filter and costing
     * method, and gives it the progress and total views to update. A failure while building it,
     * such as an empty spinner, is swallowed, no total task is started, and the field keeps its
     * earlier value.
     */
    private void execNewBacaTotalNilaiStok(){
        try {
            bacaTotalNilaiStok = new Utils.BacaTotalNilaiStok(
                    this, progressBar,
                    lblPersen, lblTotal,
                    sTanggal,
                    cmbKodeCabang.getSelectedItem().toString(),
                    txtNamaBarang.getText().toString(),
                    Utils.bacaStringPreferences(this, GlobalVars.PREF_TAG_NILAISTOK_METODE).equals("SP"),
                    "Total", null,
                    lblItemQty
            );
            bacaTotalNilaiStok.execute();
        }catch (Exception e){
            ;
        }
    }
}

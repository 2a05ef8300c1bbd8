/*
 * Shows a read-only report of stock correction rows from a local SQLite table, limited to a date
 * range and, when the spinner holds a value, to one branch code, and lets the user narrow the
 * shown rows by typing text. onCreate sets both dates to today and wires the date pickers, text
 * box and spinner. It then calls PopulateKodeCabang before BacaData, and each date change repeats
 * that pair, so the branch list is rebuilt for the new range before the query reads its selection.
 * BacaData refills the shared arrList with display-ready maps and builds a fresh LapCashAdapter
 * over it, which the text watcher then filters in place. Each date is kept twice: as display text
 * in a TextView and as yyyy-MM-dd text in sTglDari or sTglSampai, which the queries use.
 */
package com.dorvaza.enota;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.Filter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

import com.dorvaza.enota.mod.DBHelper;
import com.dorvaza.enota.mod.FilterAdapter;
import com.dorvaza.enota.mod.GlobalVars;
import com.dorvaza.enota.mod.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

public class LapKoreksiStok extends AppCompatActivity {
    /**
     * Each constant is used both as a tbkoreksistok column name read through the cursor and as the
     * key under which BacaData stores the display string in a row map.
     */
    private String FIELD_NO="_no";
    private String FIELD_TANGGAL="Tanggal";
    private String FIELD_WAKTU="Waktu";
    private String FIELD_KETERANGAN="Keterangan";
    private String FIELD_PREVNAMABARANG="PrevNamaBarang";
    private String FIELD_PREVSATUAN="PrevSatuan";
    private String FIELD_NAMABARANG="NamaBarang";
    private String FIELD_BARCODE="Barcode";
    private String FIELD_SATUAN="Satuan";
    private String FIELD_HARGASATUAN="HargaSatuan";
    private String FIELD_DISKON="Diskon";
    private String FIELD_LABELKOREKSI="LabelKoreksi";
    private String FIELD_KOREKSI="Koreksi";
    private String FIELD_STOK="Stok";
    private String FIELD_PEMASOK="Pemasok";
    private String FIELD_MODAL="Modal";
    private String FIELD_TIPE="Tipe";
    private String FIELD_KODECABANG="KodeCabang";

    /**
     * Replaced with a new instance on every BacaData call, so the text watcher and item click
     * handler always filter the adapter of the latest load.
     */
    LapCashAdapter adapter;
    TextView txtDari;
    TextView txtSampai;
    Spinner cmbKodeCabang;
    ListView lvLaporan;
    private AppCompatAutoCompleteTextView txtNamaBarang;
    /**
     * Shared between BacaData, which clears and refills it, and the adapter, which receives this
     * same instance on each load.
     */
    ArrayList<HashMap<String, String>> arrList = new ArrayList<HashMap<String, String>>();
    /**
     * Stays -1 until the first PopulateKodeCabang call; while it is -1, the branch to preselect
     * comes from the settings, and afterwards from the spinner's current item.
     */
    int prevSelectedKodeCabang = -1;

    /**
     * Query-form bounds in yyyy-MM-dd with zero-padded month and day, so text comparison in SQL
     * follows date order; unpadded, month 9 would sort after month 10.
     */
    String sTglDari="";
    String sTglSampai="";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These run before the setting-dependent date format below is built from GlobalVars.
        Utils.pemisahCurrency();
        Utils.BacaSettingUmum(LapKoreksiStok.this);

        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowCustomEnabled(true);

        setContentView(R.layout.activity_laporan_koreksistok);

        txtDari = (TextView)findViewById(R.id.txtDari);
        txtSampai = (TextView)findViewById(R.id.txtSampai);
        txtNamaBarang = (AppCompatAutoCompleteTextView)findViewById(R.id.txtNamaBarang);
        cmbKodeCabang = (Spinner)findViewById(R.id.cmbKodeCabang);
        lvLaporan = (ListView)findViewById(R.id.lvLaporan);

        Calendar c = Calendar.getInstance();
        // In SimpleDateFormat, lowercase m means minutes and uppercase M means month, so every m
        // in the setting is turned into a month field before formatting.
        SimpleDateFormat df = new SimpleDateFormat(GlobalVars.SETTING_FORMATTANGGAL.replace("m", "M"));
        txtDari.setText(df.format(c.getTime()));
        txtSampai.setText(df.format(c.getTime()));
        // Both bounds start at today, so the first report covers a single day.
        SimpleDateFormat df1 = new SimpleDateFormat("yyyy-MM-dd");
        sTglDari=df1.format(c.getTime());
        sTglSampai=df1.format(c.getTime());
        txtDari.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The picker opens on the date now shown, parsed back from display text; the month
                // is reduced by one because DatePickerDialog counts months from 0.
                String tanggal = txtDari.getText().toString();
                DatePickerDialog dateDialog = new DatePickerDialog(LapKoreksiStok.this, new DatePickerDialog.OnDateSetListener() {

                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int day) {
                        // The month arrives zero-based, so it is raised by one and padded; month
                        // index 2 and day 5 become the text "-03-05" in the query date.
                        month=month+1;
                        txtDari.setText(Utils.DBDateToIndoDate(year+"-"+String.format("%02d",month)+"-"+String.format("%02d",day)));

                        sTglDari=year+"-"+String.format("%02d",month)+"-"+String.format("%02d",day);

                        // The branch list depends on the date range, and BacaData reads the
                        // spinner selection, so the spinner must be rebuilt first.
                        PopulateKodeCabang();
                        BacaData();
                    }

                }, Utils.indoYY(tanggal), (Utils.indoMM(tanggal)-1), Utils.indoDD(tanggal));

                dateDialog.show();
            }
        });
        txtSampai.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String tanggal = txtSampai.getText().toString();
                DatePickerDialog dateDialog = new DatePickerDialog(LapKoreksiStok.this, new DatePickerDialog.OnDateSetListener() {

                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int day) {
                        month=month+1;
                        txtSampai.setText(Utils.DBDateToIndoDate(year+"-"+String.format("%02d",month)+"-"+String.format("%02d",day)));

                        sTglSampai=year+"-"+String.format("%02d",month)+"-"+String.format("%02d",day);

                        PopulateKodeCabang();
                        BacaData();
                    }

                }, Utils.indoYY(tanggal), (Utils.indoMM(tanggal)-1), Utils.indoDD(tanggal));

                dateDialog.show();
            }
        });
        // The date fields are only set through the picker dialog, so the soft keyboard is hidden
        // whenever one takes focus.
        txtDari.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    Utils.hideSoftKeyboard(LapKoreksiStok.this);
                }
            }
        });
        txtSampai.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    Utils.hideSoftKeyboard(LapKoreksiStok.this);
                }
            }
        });

        // Every text change reruns the adapter filter over the full loaded list; the null check
        // guards calls made before any adapter exists.
        txtNamaBarang.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                if (adapter != null) {
                    adapter.getFilter().filter(s.toString());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        txtNamaBarang.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Dropdown items are expected to be maps holding a "NamaBarang" key, as built by
                // PopulateAutoCompleteNamaBarang.
                HashMap<String, String> selectedObj = (HashMap<String, String>) parent.getItemAtPosition(position);
                String vNamaBarang = selectedObj.get("NamaBarang");
                // setText also fires the text watcher; the explicit filter call below then applies
                // the same name, and the cursor is moved to the end of the text.
                txtNamaBarang.setText(vNamaBarang);
                txtNamaBarang.setSelection(txtNamaBarang.getText().length());
                if (adapter != null) {
                    // Row names carry the unit in parentheses, so a picked name such as "Gula"
                    // still matches a row shown as "Gula (kg)" by substring.
                    adapter.getFilter().filter(vNamaBarang);
                }

                View v = getCurrentFocus();
                if (v != null) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        });

        // Any branch selection, including one made by code, reloads the report with that branch as
        // a criterion.
        cmbKodeCabang.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView arg0, View selectedItemView, int arg2, long arg3) {
                BacaData();
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }

        });

        // Same order as after a date change: branch list first, then the query that reads its
        // selection.
        PopulateKodeCabang();
        BacaData();
        lvLaporan.requestFocus();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // app icon in action bar clicked
                this.onBackPressed();
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Queries the rows for the date range and selected branch, turns each into a map of display
     * strings, then rebuilds the list adapter. When the spinner has no items, getSelectedItem
     * returns null, toString throws, and the catch leaves the branch empty, which drops the branch
     * criterion from the query.
     */
    private void BacaData(){
        String sKodeCabang="";
        try {
            sKodeCabang = cmbKodeCabang.getSelectedItem().toString();
        } catch (Exception e) {

        }

        String orderBy="";
        String namaTabel="tbkoreksistok";

        // Cleared before querying so rows from an earlier range or branch do not remain.
        arrList.clear();
        DBHelper dbHelper = new DBHelper(this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        // Chronological order, with _no deciding between rows that share a date and time.
        orderBy="ORDER BY Tanggal ASC, Waktu ASC, _no ASC";

        // Both bounds are inclusive, so equal from and to dates select that one day.
        String sCriteriaTanggal=" AND Tanggal>='"+sTglDari+"' "+
                " AND Tanggal<='"+sTglSampai+"' ";

        // internal bookkeeping entries are excluded from the report
        Cursor curR = db.rawQuery("SELECT * FROM "+namaTabel+" " +
                "WHERE _no<>'' "+
                sCriteriaTanggal +
                (sKodeCabang.isEmpty()?"":" AND KodeCabang='"+Utils.valid(sKodeCabang)+"' ")+
                "  AND (Keterangan<>'~ddd' AND Keterangan<>'~grosir' AND Keterangan<>'~grosirhapus' AND Keterangan<>'~judulvarian' AND Keterangan<>'~hapuskoreksi' AND Keterangan<>'~varianstok') "+
                orderBy, null);
        if (curR != null) {
            if (curR.moveToFirst()) {
                // Each cursor row becomes one map holding only the display strings the adapter
                // binds.
                do {
                    String no = curR.getString(curR.getColumnIndexOrThrow(FIELD_NO));
                    String tanggal = curR.getString(curR.getColumnIndexOrThrow(FIELD_TANGGAL));
                    String waktu = curR.getString(curR.getColumnIndexOrThrow(FIELD_WAKTU));
                    String keterangan = curR.getString(curR.getColumnIndexOrThrow(FIELD_KETERANGAN));
                    String prevNamaBarang = curR.getString(curR.getColumnIndexOrThrow(FIELD_PREVNAMABARANG));
                    String prevSatuan = curR.getString(curR.getColumnIndexOrThrow(FIELD_PREVSATUAN));
                    String namaBarang = curR.getString(curR.getColumnIndexOrThrow(FIELD_NAMABARANG));
                    String barcode = curR.getString(curR.getColumnIndexOrThrow(FIELD_BARCODE));
                    String satuan = curR.getString(curR.getColumnIndexOrThrow(FIELD_SATUAN));
                    double hargaSatuan = curR.getDouble(curR.getColumnIndexOrThrow(FIELD_HARGASATUAN));
                    String diskon = curR.getString(curR.getColumnIndexOrThrow(FIELD_DISKON));
                    double koreksi = curR.getDouble(curR.getColumnIndexOrThrow(FIELD_KOREKSI));
                    double stok = curR.getDouble(curR.getColumnIndexOrThrow(FIELD_STOK));
                    String pemasok = curR.getString(curR.getColumnIndexOrThrow(FIELD_PEMASOK));
                    double modal=curR.getDouble(curR.getColumnIndexOrThrow(FIELD_MODAL));
                    String tipe =curR.getString(curR.getColumnIndexOrThrow(FIELD_TIPE));
                    String kodecabang = curR.getString(curR.getColumnIndexOrThrow(FIELD_KODECABANG));

                    HashMap<String, String> map = new HashMap<String, String>();

                    // Name with unit in parentheses: "Gula" with "kg" gives "Gula (kg)", and an
                    // empty unit gives just "Gula".
                    map.put(FIELD_NAMABARANG, namaBarang + (satuan.isEmpty() ? "" : " (" + satuan + ")"));
                    // The earlier name is shown only when name or unit changed: previous
                    // "Gula"/"kg" against current "Gula Pasir"/"kg" yields "Gula (kg)", and an
                    // unchanged pair yields empty text.
                    String sPrevNamaBarang = (prevNamaBarang.equals(namaBarang) && prevSatuan.equals(satuan) ? "" :
                            prevNamaBarang + (prevSatuan.isEmpty() ? "" : " (" + prevSatuan + ")"));
                    map.put(FIELD_PREVNAMABARANG, sPrevNamaBarang);
                    // Date converted to display form, with the stored time appended after a space.
                    map.put(FIELD_TANGGAL, Utils.DBDateToIndoDate(tanggal)+" "+waktu);
                    // Known codes in Keterangan become a localized label; "~a" gets one only when
                    // koreksi is nonzero, and any other code leaves the label empty.
                    String sKeterangan="";
                    if (keterangan.equals("~p")) {
                        sKeterangan += getResources().getString(R.string.laporan_kartustok_prev);
                    } else if (keterangan.equals("~a")) {
                        if (koreksi != 0) {
                            sKeterangan += getResources().getString(R.string.laporan_kartustok_koreksi);
                        }
                    } else if (keterangan.equals("~ax")) {
                        sKeterangan += getResources().getString(R.string.laporan_kartustok_import_update);
                    } else if (keterangan.equals("~n")) {
                        sKeterangan += getResources().getString(R.string.laporan_kartustok_itembaru);
                    } else if (keterangan.equals("~nx")) {
                        sKeterangan += getResources().getString(R.string.laporan_kartustok_import_new);
                    } else if (keterangan.equals("~d")) {
                        sKeterangan += getResources().getString(R.string.laporan_kartustok_hapusitem);
                    }
                    map.put(FIELD_STOK, Utils.formatQty(stok));
                    // without purchase access the cost (modal) is hidden
                    if (MainActivity.bPernahKonekCLOUD==true && MainActivity.getHakAkses.contains(GlobalVars.HAKAKSES_PEMBELIAN) == false) {
                        // Text is label, a newline if a label exists, the earlier name plus " / "
                        // if present, then barcode, supplier and unit price; with no label and no
                        // earlier name it starts at the barcode.
                        map.put(FIELD_KETERANGAN, sKeterangan + (sKeterangan.isEmpty() ? "" : "\n") + sPrevNamaBarang + (sPrevNamaBarang.isEmpty() ? "" : " / ") +
                                barcode + " / " + pemasok + " / " + Utils.formatCur(hargaSatuan)
                        );
                    } else {
                        // Same text with the cost appended as a last " / " part, shown when the
                        // cloud check above does not apply.
                        map.put(FIELD_KETERANGAN, sKeterangan + (sKeterangan.isEmpty() ? "" : "\n") + sPrevNamaBarang + (sPrevNamaBarang.isEmpty() ? "" : " / ") +
                                barcode + " / " + pemasok + " / " + Utils.formatCur(hargaSatuan) + " / " + Utils.formatCur(modal)
                        );
                    }
                    // The correction label and amount are stored as empty text, so those columns
                    // of the row layout show nothing even though koreksi was read.
                    map.put(FIELD_LABELKOREKSI, "");
                    map.put(FIELD_KOREKSI, "");
                    map.put(FIELD_KODECABANG, kodecabang);

                    arrList.add(map);
                } while (curR.moveToNext());
            }
        }
        // A new DBHelper is opened on every call and closed here with its cursor.
        curR.close();
        dbHelper.close();
        // Builds a new adapter over the refilled list, which starts showing every loaded row.
        setListView();
    }

    private void setListView(){
        // fields and views are parallel arrays: fields[i] is the map key whose value is written
        // into the TextView with id views[i].
        adapter = new LapCashAdapter(this, arrList, R.layout.listview_laporan_koreksistok,
                new String[] {FIELD_NO,FIELD_NAMABARANG,FIELD_KETERANGAN,FIELD_TANGGAL,
                        FIELD_KOREKSI,FIELD_LABELKOREKSI,FIELD_STOK,FIELD_KODECABANG},
                new int[]{R.id.lblNo,R.id.lblNamaBarang,R.id.lblKeterangan,R.id.lblTanggal,
                        R.id.lblKoreksi,R.id.lblLabelKoreksi,R.id.lblStok,R.id.lblKodeCabang});
        lvLaporan.setAdapter(adapter);
    }

    /**
     * Loads each distinct name and unit pair from tbbarang, sorted by name then unit, into the
     * autocomplete dropdown, which opens once the typed text reaches the configured threshold.
     */
    private void PopulateAutoCompleteNamaBarang() {
        ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
        DBHelper dbHelper = new DBHelper(LapKoreksiStok.this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor cur = db.rawQuery("SELECT NamaBarang, Satuan FROM tbbarang " +
                "GROUP BY NamaBarang, Satuan "+
                "ORDER BY NamaBarang ASC, Satuan ASC", null);
        if (cur != null) {
            if (cur.moveToFirst()) {
                do {
                    String vNamaBarang = cur.getString(cur.getColumnIndexOrThrow("NamaBarang"));
                    String vSatuan = cur.getString(cur.getColumnIndexOrThrow("Satuan"));

                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put("NamaBarang", vNamaBarang);
                    map.put("Satuan", vSatuan);
                    list.add(map);
                } while (cur.moveToNext());
            }
        }
        cur.close();
        dbHelper.close();

        FilterAdapter adapter = new FilterAdapter(this,
                list,
                R.layout.dropdown_barang_2,
                new String[] {"NamaBarang","Satuan"},
                new int[] { R.id.lblNamaBarang,R.id.lblSatuan });
        txtNamaBarang.setThreshold(GlobalVars.autocompletethreshold);
        txtNamaBarang.setAdapter(adapter);
    }

    /**
     * Rebuilds the branch spinner from the branch codes present in the date range, keeping the
     * earlier choice when it is still listed. The configured branch is appended at the end if
     * nonempty and absent, so codes A and C with setting B give A, C, B. A choice that is no
     * longer listed leaves the spinner at its default position. Hiding the spinner does not clear
     * its selection, so BacaData still filters by it.
     */
    private void PopulateKodeCabang(){
        String prev="";

        if (prevSelectedKodeCabang==-1) {
            prev = new String(GlobalVars.SETTING_KODECABANG);
        } else {
            try {
                prev = cmbKodeCabang.getSelectedItem().toString();
            } catch (Exception e) {
                prev = "";
            }
        }
        Log.e("LAP KOREKSI STOK","POPULATE prevKodeCabang: "+prev);

        ArrayList<String> list = new ArrayList<String>();
        DBHelper dbHelper = new DBHelper(LapKoreksiStok.this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor cur = db.rawQuery("SELECT DISTINCT KodeCabang FROM tbkoreksistok " +
                "WHERE Tanggal>='"+sTglDari+"' AND Tanggal<='"+sTglSampai+"' " +
                "ORDER BY KodeCabang", null);
        if (cur != null) {
            if (cur.moveToFirst()) {
                do {
                    list.add(cur.getString(cur.getColumnIndexOrThrow("KodeCabang")));
                } while (cur.moveToNext());
            }
        }
        // Adds the configured branch so it can be chosen even when the range has no rows for it.
        if (!list.contains(GlobalVars.SETTING_KODECABANG) && !GlobalVars.SETTING_KODECABANG.isEmpty()){
            list.add(GlobalVars.SETTING_KODECABANG);
        }
        cur.close();

        ArrayAdapter<String> adpList = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, list);
        cmbKodeCabang.setAdapter(adpList);

        for (int i = 0; i < list.size(); i++) {
            if (prev.equals(list.get(i))) {
                cmbKodeCabang.setSelection(i);
                break;
            }
        }
        // Recorded so later calls take the earlier choice from the spinner instead of the
        // settings.
        prevSelectedKodeCabang = cmbKodeCabang.getSelectedItemPosition();

        // The spinner is hidden when the check finds no branch data or the user is not the
        // business owner.
        if (!Utils.cekAdaDataKodeCabang(LapKoreksiStok.this)) {
            cmbKodeCabang.setVisibility(View.GONE);
        }else
        if (!MainActivity.getPemilikUsaha.equals("1")){
            cmbKodeCabang.setVisibility(View.GONE);
        }
    }

    /**
     * Binds row maps to the report layout and filters them by text. lists holds the rows now
     * shown, which publishResults may replace; originalItem is a copy of lists made on the first
     * filter, and each filter scans only that copy.
     */
    private class LapCashAdapter extends BaseAdapter {
        private Activity activity;
        private String[] fields;
        private int[] views;
        int layout;
        private ArrayList<HashMap<String, String>> lists;
        private ArrayList<HashMap<String, String>> originalItem;

        String namabarang="";

        public LapCashAdapter(Activity activity, ArrayList<HashMap<String, String>> list, int resource,
                              String[] from, int[] to) {
            this.activity = activity;
            this.layout = resource;
            this.lists = list;
            this.fields = from;
            this.views = to;
        }

        @Override
        public int getCount() {
            return lists.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses convertView when given and writes each mapped value into its TextView, so
            // every view id must be a TextView in the layout.
            LayoutInflater inflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            if (convertView == null) {
                convertView = inflater.inflate(layout, null);
            }
            HashMap<String, String> data = new HashMap<String, String>();
            data = lists.get(position);
            for (int i = 0; i < views.length; i++) {
                TextView v = (TextView) convertView.findViewById(views[i]);
                v.setText((String) data.get(fields[i]));
            }
            return convertView;
        }

        /**
         * Each call returns a new Filter, but all of them share this adapter's lists and
         * originalItem.
         */
        public Filter getFilter() {
            return new Filter() {

                @Override
                protected void publishResults(CharSequence constraint, Filter.FilterResults results) {
                    // Swaps in the matched rows; after the first filter, originalItem is the only
                    // full copy of the loaded rows.
                    lists = (ArrayList<HashMap<String, String>>) results.values;
                    notifyDataSetChanged();
                }

                @Override
                protected Filter.FilterResults performFiltering(CharSequence constraint) {
                    Filter.FilterResults results = new Filter.FilterResults();
                    ArrayList<HashMap<String, String>> filter=new ArrayList<HashMap<String, String>>();

                    if(originalItem==null || originalItem.size()==0) {
                        // Taken only once, from the unfiltered list, so later filters always scan
                        // every loaded row instead of narrowing an earlier result.
                        originalItem = new ArrayList<>(lists);
                    }
                    if (constraint == null && constraint.length() == 0) {
                        results.values = originalItem;
                        results.count = originalItem.size();
                    } else {
                        // Lowercasing with a fixed English locale keeps matching independent of
                        // the device locale; typed "KG" becomes "kg" and matches "Gula (kg)".
                        constraint = constraint.toString().toLowerCase(new Locale("EN"));

                        for (int i = 0; i < originalItem.size(); i++) {
                            String namabarang = originalItem.get(i).get(FIELD_NAMABARANG).toLowerCase(new Locale("EN"));
                            String keterangan = originalItem.get(i).get(FIELD_KETERANGAN).toLowerCase(new Locale("EN"));

                            // A row passes when its name text or its description text contains the
                            // typed text; clearing the box lets every row through this test.
                            if(namabarang.contains(constraint.toString()) || keterangan.contains(constraint.toString())) {
                                filter.add(originalItem.get(i));
                            }
                        }
                        results.count = filter.size();
                        results.values = filter;
                    }
                    return results;
                }
            };
        }
    }
}

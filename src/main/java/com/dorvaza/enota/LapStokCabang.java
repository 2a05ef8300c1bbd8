/*
 * Shows, for one item name and unit, the current stock held by each branch code found in the local
 * sales, purchase and stock-correction tables. The item comes either from the launching intent or
 * from a pick in the autocomplete box, which PopulateAutoCompleteNamaBarang fills from tbbarang.
 * Both paths end in BacaData. BacaData rebuilds arrList, the one list shared with the text watcher
 * and setListView, and setListView wraps that list in the inner adapter for the ListView. Any edit
 * to the name box empties the list, so figures for one item never stay beside another name.
 */
package com.dorvaza.enota;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

import com.dorvaza.enota.mod.CoroutinesAsyncTask;
import com.dorvaza.enota.mod.DBHelper;
import com.dorvaza.enota.mod.FilterAdapter;
import com.dorvaza.enota.mod.GlobalVars;
import com.dorvaza.enota.mod.HTTPConn;
import com.dorvaza.enota.mod.Utils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

public class LapStokCabang extends AppCompatActivity {
    /**
     * FIELD_USERNAME holds the branch code in each row map. These key names also form the
     * from-list passed to the adapter in setListView.
     */
    private String FIELD_USERNAME = "Username";
    private String FIELD_KODECABANG = "KodeCabang";
    private String FIELD_PEMILIKUSAHA = "bPemilikUsaha";
    private String FIELD_FIREBASEID = "FirebaseID";
    private String FIELD_SATUAN = "Satuan";
    private String FIELD_QTY = "Qty";
    private String FIELD_VARIAN = "Varian";

    private static final String ARRAY_MAIN = "DaftarStokCabang";
    private AppCompatAutoCompleteTextView txtNamaBarang;
    ListView lvLaporan;
    TextView txtSatuan;
    Handler handler;

    ArrayList<String> arrUsername = new ArrayList<String>();
    ArrayList<HashMap<String, String>> arrList = new ArrayList<HashMap<String, String>>();
    JSONArray arrJSON = null;

    LapStokCabangAdapter adapter;
    /**
     * Name and unit of the item being reported. Every stock and variant query in BacaData filters
     * on both, so they must be set before it runs.
     */
    String _namabarang = "", _satuan = "";
    double _qtyK = 0;
    boolean _dariDetailItem = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Utils.pemisahCurrency();

        //////////// baca setting umum /////////////
        Utils.BacaSettingUmum(this);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowCustomEnabled(true);

        setContentView(R.layout.activity_laporan_stokcabang);
        txtNamaBarang = (AppCompatAutoCompleteTextView) findViewById(R.id.txtNamaBarang);
        txtSatuan = (TextView) findViewById(R.id.txtSatuan);
        lvLaporan = (ListView) findViewById(R.id.lvLaporan);

        Intent intent = getIntent();
        _namabarang = intent.getStringExtra("_namabarang");
        _satuan = intent.getStringExtra("_satuan");
        _qtyK = intent.getDoubleExtra("_qtyK", 0);
        _dariDetailItem = intent.getBooleanExtra("_dariDetailItem", false);
        // These views are filled before the text watcher is attached, so these setText calls do
        // not trigger the clearing in onTextChanged.
        txtNamaBarang.setText(_namabarang);
        txtSatuan.setText(_satuan);

        PopulateAutoCompleteNamaBarang();

        txtNamaBarang.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs on every edit, including the setText in onItemClick. The list is cleared
                // and rebound only when it holds rows, so typing over an empty report does not
                // rebuild the adapter on each keystroke.
                if (arrList.size() > 0) {
                    arrList.clear();
                    setListView();
                }
            }
        });

        txtNamaBarang.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The cast relies on the suggestion adapter yielding the name/unit maps built in
                // PopulateAutoCompleteNamaBarang, so one pick carries both the name and its unit.
                HashMap<String, String> map = (HashMap<String, String>) parent.getItemAtPosition(position);

                _namabarang = map.get("NamaBarang");
                _satuan = map.get("Satuan");

                // Setting the text fires onTextChanged, which clears the old rows; BacaData at the
                // end of this handler then refills the list for the chosen item.
                txtNamaBarang.setText(_namabarang);
                txtSatuan.setText(_satuan);
                // Puts the cursor after the inserted name so further typing appends to it.
                txtNamaBarang.setSelection(txtNamaBarang.getText().length());

                //////////////// hide virtual keyboard //////////////////
                View _v = getCurrentFocus();
                if (_v != null) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(_v.getWindowToken(), 0);
                }
                ////////////////////////////////////////////////////////////

                BacaData();
            }
        });

        // getStringExtra gives null when the extra is absent, so the launching intent is expected
        // to carry _namabarang. An empty name leaves the list empty until the user picks an item.
        if (!_namabarang.isEmpty()) {
            BacaData();
        }

        lvLaporan.requestFocus();
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.e("LAPSTOKCABANG", "onStop");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.e("LAPSTOKCABANG", "onDestroy");
    }


    /**
     * Up behaves like Back, and finish is also called afterwards.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Respond to the action bar's Up/Home button
                onBackPressed();
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds one row per branch. Each row is the stock recorded by that branch's latest qualifying
     * correction, plus purchases and minus sales dated at or after that correction. The database
     * is opened on each call and every query runs on the calling thread.
     */
    private void BacaData() {
        arrList.clear();

        DBHelper dbH = new DBHelper(this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
        SQLiteDatabase db = dbH.getWritableDatabase();

        String sQuery = "";
        Cursor cCursor = null;


        // Branch codes come from all three movement tables. UNION ALL keeps duplicates across the
        // inner DISTINCTs, so the outer DISTINCT is what leaves one sorted row per code. Purchases
        // record the receiving branch in TambahStokKodeCabang.
        sQuery = "SELECT DISTINCT KodeCabang FROM (SELECT DISTINCT KodeCabang FROM tbjual " +
                "UNION ALL SELECT DISTINCT TambahStokKodeCabang KodeCabang FROM tbbeli " +
                "UNION ALL SELECT DISTINCT KodeCabang FROM tbkoreksistok ) tbt ORDER BY KodeCabang ";


        cCursor = db.rawQuery(sQuery, null);
        if (cCursor != null) {

            if (cCursor.moveToFirst()) {
                do {
                    String
                            sKodeCabang = cCursor.getString(cCursor.getColumnIndexOrThrow("KodeCabang")),
                            sxFilterKodeCabang = "",
                            sxFilterTambahKodeCabang = "";

                    // Two filters for the same branch are needed because sales and corrections
                    // store it in KodeCabang, while purchases store it in TambahStokKodeCabang.
                    // Values pass through Utils.valid before being spliced into the SQL text.
                    sxFilterKodeCabang = " AND KodeCabang='" + Utils.valid(sKodeCabang) + "' ";
                    sxFilterTambahKodeCabang = " AND TambahStokKodeCabang='" + Utils.valid(sKodeCabang) + "' ";


                    //////// cari stok id terakhir ////////
                    String sTanggal = GlobalVars.TGLBAHEULA,
                            sWaktu = "00:00:00";
                    // These defaults apply when the branch has no qualifying correction: stock
                    // starts at zero and movements are counted from GlobalVars.TGLBAHEULA at
                    // midnight.
                    double dSisa = 0;

                    // Only corrections with a nonzero Koreksi and none of the three excluded
                    // Keterangan markers count as the baseline. The newest one by date, then time,
                    // then IDExim wins.
                    sQuery = "SELECT tbt.IDExim, tbt.Keterangan, tbt.Tanggal, tbt.Waktu, tbt.Stok " +
                            "FROM tbkoreksistok tbt " +
                            "WHERE tbt._no<>'' " +
                            "  AND NamaBarang='" + Utils.valid(_namabarang) + "' " +
                            "  AND Satuan='" + Utils.valid(_satuan) + "' " +
                            " AND Koreksi<>0 " + sxFilterKodeCabang + " " +
                            " AND (tbt.Keterangan<>'~ddd' AND tbt.Keterangan<>'~grosir' AND " +
                            "tbt.Keterangan<>'~grosirhapus') ";

                    sQuery += " ORDER BY Tanggal DESC, Waktu DESC, IDExim DESC ";
                    Cursor cStokID = db.rawQuery(sQuery, null);
                    if (cStokID != null) {

                        if (cStokID.moveToFirst()) {

                            // Only the first row is read. Its Stok becomes the starting balance,
                            // and its date and time become the cut-off for the movement sum below.
                            sTanggal = cStokID.getString(cStokID.getColumnIndexOrThrow("Tanggal"));
                            sWaktu = cStokID.getString(cStokID.getColumnIndexOrThrow("Waktu"));
                            dSisa = cStokID.getDouble(cStokID.getColumnIndexOrThrow("Stok"));

                        }
                    }

                    // Sales contribute negative QtyK and purchases positive QtyK, both matched on
                    // SatuanK. The cut-off compares the concatenated Tanggal||Waktu text, so it
                    // orders correctly only when both columns are fixed-width text with the most
                    // significant part first. Using >= also counts movements stamped at the exact
                    // correction time.
                    sQuery = "SELECT SUM(QtyK) QtyKartuStok " +
                            "FROM (" +
                            "SELECT -(tbitem.QtyK) QtyK " +
                            "FROM tbjual tbt, tbjualitem tbitem " +
                            "WHERE tbt._no=tbitem._no " +
                            "  AND NamaBarang='" + Utils.valid(_namabarang) + "' " +
                            "  AND SatuanK='" + Utils.valid(_satuan) + "' " +
                            "  AND (tbt.Tanggal||tbt.Waktu)>='" + sTanggal + sWaktu + "' " +
                            sxFilterKodeCabang +
                            " UNION ALL " +
                            "SELECT tbitem.QtyK " +
                            "FROM tbbeli tbt, tbbeliitem tbitem " +
                            "WHERE tbt._no=tbitem._no " +
                            "  AND NamaBarang='" + Utils.valid(_namabarang) + "' " +
                            "  AND SatuanK='" + Utils.valid(_satuan) + "' " +
                            "  AND (tbt.Tanggal||tbt.Waktu)>='" + sTanggal + sWaktu + "' " +
                            sxFilterTambahKodeCabang +
                            ") t0 ";

                    Cursor cQty = db.rawQuery(sQuery, null);
                    if (cQty != null) {
                        if (cQty.moveToFirst()) {

                            double dQtyKartuStok = 0;

                            dQtyKartuStok = cQty.getDouble(cQty.getColumnIndexOrThrow("QtyKartuStok"));
                            // Example: a correction leaving Stok 50, then sales of 5 and 3 and a
                            // purchase of 10, give a sum of -8 + 10 = 2, so the branch shows 52.
                            dSisa = dSisa + dQtyKartuStok;


                            // A row is added only when this aggregate cursor returns a row. Only
                            // four keys are set here, so the adapter's other three fields read
                            // null from the map.
                            HashMap<String, String> map = new HashMap<String, String>();
                            map.put(FIELD_USERNAME, sKodeCabang);
                            map.put(FIELD_QTY, Utils.formatQty(dSisa));
                            map.put(FIELD_SATUAN, _satuan);

                            // Joins the branch's variant rows, taken in _urutvar order, into one
                            // text of the form "Var1 Var2 = qty | Var1 = qty ". isFirst suppresses
                            // the separator before the first entry, and Varian2 is appended only
                            // when non-empty.
                            StringBuilder sbVarian = new StringBuilder();
                            {
                                sQuery = "SELECT * FROM tbbarangvarian " +
                                        "WHERE NamaBarang='" + Utils.valid(_namabarang) + "' " +
                                        "  AND Satuan='" + Utils.valid(_satuan) + "' " +
                                        "  AND KodeCabang='" + Utils.valid(sKodeCabang) + "' " +
                                        "ORDER BY _urutvar";
                                cStokID = db.rawQuery(sQuery, null);
                                if (cStokID != null) {
                                    if (cStokID.moveToFirst()) {
                                        do {

                                            String sVar1 = cStokID.getString(cStokID.getColumnIndexOrThrow("Varian1"));
                                            String sVar2 = cStokID.getString(cStokID.getColumnIndexOrThrow("Varian2"));
                                            double dVarStok = cStokID.getDouble(cStokID.getColumnIndexOrThrow("Stok"));

                                            if (!cStokID.isFirst()) {
                                                sbVarian.append(" | ");
                                            }

                                            sbVarian.append(sVar1);
                                            if (!sVar2.isEmpty()) {
                                                sbVarian.append(" ");
                                                sbVarian.append(sVar2);
                                            }

                                            sbVarian.append(" = ");
                                            sbVarian.append(Utils.formatQty(dVarStok) + " ");
                                        } while (cStokID.moveToNext());
                                    }
                                }
                            }

                            map.put(FIELD_VARIAN, sbVarian.toString());

                            arrList.add(map);
                        }
                    }
                    cQty.close();


                } while (cCursor.moveToNext());
            }
        }
        cCursor.close();

        // The list is rebound even when no branch produced a row, which leaves the ListView empty.
        setListView();

    }

    /**
     * Creates a new adapter on each call instead of notifying the old one. The key and view-id
     * arrays are parallel: the n-th key is shown in the n-th label.
     */
    private void setListView() {

        adapter = new LapStokCabangAdapter(
                this, arrList, R.layout.listview_laporan_stokcabang,
                new String[]{FIELD_USERNAME, FIELD_KODECABANG, FIELD_PEMILIKUSAHA, FIELD_FIREBASEID,
                        FIELD_QTY, FIELD_SATUAN, FIELD_VARIAN},
                new int[]{R.id.lblUsername, R.id.lblKodeCabang, R.id.lblPemilikUsaha,
                        R.id.lblFirebaseID, R.id.lblQty, R.id.lblSatuan, R.id.lblVarian}
        );

        lvLaporan.setAdapter(adapter);


    }

    /**
     * Binds each row map to the labels of the inflated row layout. It keeps a reference to arrList
     * itself, so clearing that list in the activity changes what getCount reports.
     */
    private class LapStokCabangAdapter extends BaseAdapter {
        private Activity activity;
        private ArrayList<HashMap<String, String>> lists;
        int layout;
        private String[] fields;
        private int[] views;

        public LapStokCabangAdapter(Activity a, ArrayList<HashMap<String, String>> p, int layout,
                                    String[] field, int[] view) {
            activity = a;
            this.layout = layout;
            lists = p;
            fields = field;
            views = view;
        }

        public int getCount() {
            return lists.size();
        }

        /**
         * Returns the position itself rather than the row map.
         */
        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            // Resolves against the enclosing activity, since this is a non-static inner class.
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

            // A recycled row is reused as it is; only its label texts are overwritten below.
            if (convertView == null) {
                row = inflater.inflate(layout, null);
            }

            HashMap<String, String> item = new HashMap<String, String>();
            item = lists.get(position);

            // Walks views and fields together, so both arrays must have the same length. A key
            // missing from the map gives its label null text.
            for (int i = 0; i < views.length; i++) {
                TextView txt = (TextView) row.findViewById(views[i]);
                txt.setText(item.get(fields[i]));
            }


            return row;
        }
    }

    /**
     * Loads each distinct name/unit pair, so an item kept in two units appears as two suggestions.
     * The map keys match both the from-list given to FilterAdapter and the keys read back in
     * onItemClick.
     */
    private void PopulateAutoCompleteNamaBarang() {

        ArrayList<HashMap<String, String>> listBrg = new ArrayList<HashMap<String, String>>();

        DBHelper dbH = new DBHelper(this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
        SQLiteDatabase db = dbH.getWritableDatabase();

        String sQuery = "SELECT NamaBarang, Satuan FROM tbbarang " +
                "GROUP BY NamaBarang, Satuan " +
                "ORDER BY NamaBarang ASC, Satuan ASC";

        Cursor c = db.rawQuery(sQuery, null);
        String sNamaBarang, sSatuan;

        if (c != null) {

            if (c.moveToFirst()) {
                do {
                    sNamaBarang = c.getString(c.getColumnIndexOrThrow("NamaBarang"));
                    sSatuan = c.getString(c.getColumnIndexOrThrow("Satuan"));

                    HashMap<String, String> map = new HashMap<String, String>();

                    map.put("NamaBarang", sNamaBarang);
                    map.put("Satuan", sSatuan);

                    listBrg.add(map);

                } while (c.moveToNext());
            }
        }
        c.close();
        dbH.close();

        // Dropdown showing item name and unit
        FilterAdapter filterAdapter = new FilterAdapter(
                this, listBrg, R.layout.dropdown_barang_2,
                new String[]{"NamaBarang", "Satuan"},
                new int[]{R.id.lblNamaBarang, R.id.lblSatuan}
        );

        // Suggestions appear only after the number of typed characters set in
        // GlobalVars.autocompletethreshold.
        txtNamaBarang.setThreshold(GlobalVars.autocompletethreshold);
        txtNamaBarang.setAdapter(filterAdapter);
    }

    /**
     * Sends a NOTIFAKTIFKANHAPE request to GlobalVars.urlCloud, naming the current username as
     * Peminta and the constructor argument as Pemberi.
     */
    class BACKGROUNDCLOUD_KirimNotifAktifkanHape extends CoroutinesAsyncTask<String, String, String> {
        /**
         * Read from settings when the task object is constructed, not when it runs.
         */
        String sEmail = Utils.BacaSetting(LapStokCabang.this, "Email");
        String sPemberi = "";

        BACKGROUNDCLOUD_KirimNotifAktifkanHape(String sPemberi) {
            this.sPemberi = sPemberi;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }


        @Override
        public String doInBackground(String... arg0) {
            HTTPConn ht = new HTTPConn();
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("Page", "NOTIFAKTIFKANHAPE");
            params.put("Email", sEmail);
            params.put("Peminta", GlobalVars.SETTING_USERNAME);
            params.put("Pemberi", sPemberi);

            Log.e("res notif_nyalakanhape", "testing: " + sEmail + " " + sPemberi);

            // The server response is only logged. doInBackground returns null, so onPostExecute
            // receives null and does nothing with it.
            String sResult = ht.hitURL(GlobalVars.urlCloud, params);

            Log.e("res notif_nyalakanhape", "---" + sResult + "---");

            return null;
        }

        @Override
        public void onPostExecute(String s) {
        }

    }

}

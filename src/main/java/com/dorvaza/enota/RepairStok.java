/*
 * Finds stock items whose stored stock disagrees with a recomputed figure, and lets the user
 * rewrite that stock. The load task walks the goods in tbbarang for one branch. For each item it
 * takes the latest stock correction, adds the sales and purchases since then, and compares the
 * result with the stored Stok and, for variant items, with the sum of the variant stocks. Each
 * mismatch becomes a row in arrList, which the adapter shows. Tapping a variant row opens
 * VarianDetail and drops the row on an OK result. The repair menu runs the repair task over
 * arrList, which rewrites stock and then reruns the load. The UI callbacks and both tasks share
 * arrList, pilihKodeCabang and posRepair.
 */
package com.dorvaza.enota;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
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
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.dorvaza.enota.mod.CoroutinesAsyncTask;
import com.dorvaza.enota.mod.DBHelper;
import com.dorvaza.enota.mod.GlobalVars;
import com.dorvaza.enota.mod.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

/**
 * Screen that lists stock mismatches; the data lives in arrList and the two background task
 * classes below.
 */
public class RepairStok extends AppCompatActivity {

    /**
     * Registered in onCreate. Its callback removes the row at posRepair once VarianDetail returns
     * OK with data.
     */
    ActivityResultLauncher<Intent> resultLauncherVarianDetail;

    MenuItem mnuRepairStok;

    TextView lblFooterInfo;
    ListView lstView;
    RepairStokAdapter adapter;

    /**
     * Keys into each row map of arrList. Some of these strings are also used as cursor column
     * names through getColumnIndexOrThrow, so they must match the column names in the queries.
     */
    String FIELD_NAMABARANG = "NamaBarang";
    String FIELD_STOKDARI = "StokDari";
    String FIELD_SATUANDARI = "SatuanDari";
    String FIELD_STOKTUJU = "StokTuju";
    String FIELD_SATUANTUJU = "SatuanTuju";
    String FIELD_VARIAN = " Varian";
    String FIELD_TANGGAL = "Tanggal";
    String FIELD_WAKTU = "Waktu";

    String FIELD_VARIAN1 = "Varian1";
    String FIELD_VARIAN2 = "Varian2";

    String FIELD_KODECABANG = "KodeCabang";
    String FIELD_KOREKSI = "Koreksi";
    String FIELD_TOTQTY = "TotQty";
    /**
     * One map per item that needs repair. The load task fills it in the background; the adapter,
     * the click handler and the repair task read it. The adapter holds this same list instance.
     */
    ArrayList<HashMap<String, String>> arrList = new ArrayList<HashMap<String, String>>();
    // The branch that the load task compared against; the repair task totals the item stock for it.
    String pilihKodeCabang = "";

    /**
     * Index of the row sent to VarianDetail, so the result callback knows which row to remove;
     * reset to -1 after removal.
     */
    int posRepair = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.pemisahCurrency();
        Utils.BacaSettingUmum(RepairStok.this);

        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowCustomEnabled(true);

        setContentView(R.layout.activity_repairstok);

        lstView = (ListView)findViewById(R.id.lstView);
        lblFooterInfo = (TextView)findViewById(R.id.lblFooterInfo);

        // The load runs asynchronously, so the list and footer are filled later, in onPostExecute.
        new BACKGROUNDCLOUD_Load().execute();

        lstView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {
                // The unary plus has no effect; this is the plain row index.
                String _barang = arrList.get(+position).get(FIELD_NAMABARANG);
                String _satuan = arrList.get(+position).get(FIELD_SATUANDARI);

                // Only rows flagged "1" (variant mismatch) respond to a tap; taps on plain rows do
                // nothing.
                if (arrList.get(+position).get(FIELD_VARIAN).equals("1")) {
                    DBHelper dbhelper = new DBHelper(RepairStok.this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
                    SQLiteDatabase db = dbhelper.getWritableDatabase();
                    // Uses the branch from GlobalVars.SETTING_KODECABANG directly; pilihKodeCabang
                    // equals it whenever that setting is non-empty.
                    Cursor cur = db.rawQuery("SELECT * FROM tbbarangvarian WHERE NamaBarang='" + Utils.valid(_barang) + "' "
                            + "   AND Satuan='" + Utils.valid(_satuan) + "' "
                            + "   AND KodeCabang='" + Utils.valid(GlobalVars.SETTING_KODECABANG) + "' "
                            + "ORDER BY NamaBarang, Satuan", null);
                    // If the item has no variant rows in this branch, nothing opens and posRepair
                    // stays unchanged.
                    if (cur != null && cur.moveToFirst()) {
                        String _var1 = "", _var2 = "";
                        ArrayList<String> _arr1 = new ArrayList<String>();
                        ArrayList<String> _arr2 = new ArrayList<String>();

                        // Collects distinct Varian1 values and distinct non-empty Varian2 values
                        // in query order. For rows (Red,S), (Red,M), (Blue,empty) this gives [Red,
                        // Blue] and [S, M].
                        do {
                            _var1 = cur.getString(cur.getColumnIndexOrThrow(FIELD_VARIAN1));
                            _var2 = cur.getString(cur.getColumnIndexOrThrow(FIELD_VARIAN2));
                            if (!_arr1.contains(_var1))
                                _arr1.add(_var1);
                            if (!_var2.isEmpty()&&!_arr2.contains(_var2))
                                _arr2.add(_var2);
                        } while (cur.moveToNext());

                        // Stored before launching so the result callback can find the row again.
                        posRepair = position;
                        Intent intent = new Intent(RepairStok.this, VarianDetail.class);
                        intent.putExtra("_namabarang", _barang);
                        intent.putExtra("_satuan", _satuan);
                        intent.putExtra("_arrVar1", _arr1);
                        intent.putExtra("_arrVar2", _arr2);
                        resultLauncherVarianDetail.launch(intent);
                    }
                }
            }
        });

        // Registering here in onCreate meets the Activity Result API rule that launchers are
        // registered before the activity is started; the launch at the tap happens later.
        resultLauncherVarianDetail = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        // A result that is not OK, or has no data, leaves the list untouched.
                        if (result.getResultCode() == Activity.RESULT_OK) {
                            Intent data = result.getData();
                            if (data != null) {
                                // Removal is by position, so arrList must keep the same order
                                // between the launch and the result.
                                arrList.remove(+posRepair);
                                adapter.notifyDataSetChanged();
                                // The footer text is the row count followed by the lowercased
                                // nav_item string.
                                String space = " "+getResources().getString(R.string.nav_item).toLowerCase();
                                if (arrList.size()>0) {
                                    // The menu item is shown only while rows remain to repair.
                                    mnuRepairStok.setVisible(true);
                                    String temp1 = ""+arrList.size() + space;
                                    lblFooterInfo.setText(temp1);
                                } else {
                                    mnuRepairStok.setVisible(false);
                                    String temp2 = "0" + space;
                                    lblFooterInfo.setText(temp2);
                                }
                                // Sets the DaftarBarang.isDirty flag after stock data changes
                                // here; the repair task does the same after a repair.
                                DaftarBarang.isDirty = true;
                                posRepair = -1;
                            }
                        }
                    }
                });

    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The repair item stays hidden until a load finds at least one row to repair. The menu may
        // be built after the first load has finished; each load rebuilds it.
        getMenuInflater().inflate(R.menu.lapkartustok, menu);
        mnuRepairStok = (MenuItem) menu.findItem(R.id.mnuRepairStok);
        mnuRepairStok.setVisible(arrList.size() > 0);
        return super.onCreateOptionsMenu(menu);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Up navigation in the action bar leaves the screen.
        if (id==android.R.id.home) {
            onBackPressed();
            finish();
            return true;
        }
        if (id==R.id.mnuRepairStok) {
            dialogRepair();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void dialogRepair(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.dialog_repairstok));
        // Index 0 (OK) starts the repair task; index 1 (cancel) falls to the default case and only
        // closes the dialog.
        builder.setItems(new CharSequence[]{
                getResources().getString(R.string.dialog_ok),
                getResources().getString(R.string.dialog_batal)
        },
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                new BACKGROUNDCLOUD_Repair().execute();
                                break;
                            default:
                                break;
                        }
                    }
                });
        builder.show();
    }

    private void setListView() {
        // A new adapter is built on each load over the shared arrList. The fields and view ids
        // pair up by index, so both arrays need the same length and order.
        adapter = new RepairStokAdapter(RepairStok.this, arrList, R.layout.listview_repairstok,
                new String[] {FIELD_NAMABARANG, FIELD_STOKDARI, FIELD_SATUANDARI,
                        FIELD_STOKTUJU, FIELD_SATUANTUJU, FIELD_VARIAN},
                new int[] {R.id.lblNamaBarang, R.id.lblStokDari, R.id.lblSatuanDari,
                        R.id.lblStokTuju, R.id.lblSatuanTuju, R.id.lblVarian}
        );
        lstView.setAdapter(adapter);
    }

    /**
     * Binds each arrList map to a row layout by copying the mapped field values into the matching
     * TextViews.
     */
    private class RepairStokAdapter extends BaseAdapter {
        int layout;
        private Activity activity;
        private ArrayList<HashMap<String, String>> lists;
        private int[] views;
        private String[] fields;

        RepairStokAdapter(Activity activity,ArrayList<HashMap<String, String>> a,int layout,String[] fields, int[] views){
            this.activity = activity;
            this.layout = layout;
            this.lists = a;
            this.fields = fields;
            this.views = views;
        }

        @Override
        public int getCount() {return this.lists.size();}
        /**
         * Returns the position, not the row map; callers read arrList directly.
         */
        @Override
        public Object getItem(int position) { return position; }
        @Override
        public long getItemId(int position) { return position; }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates only when no recycled view is given. A recycled row is rewritten in full,
            // because every field sets its text and the variant label visibility is set in both
            // cases.
            LayoutInflater inflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            if(convertView == null)
                convertView = inflater.inflate(this.layout, null);

            HashMap<String,String> map = new HashMap<String, String>();
            map = lists.get(+position);
            for(int i = 0; i < views.length; i++) {
                TextView tTV = (TextView) convertView.findViewById(this.views[i]);
                tTV.setText(map.get(fields[i]));
                // The variant flag is also written as text into lblVarian. It switches the
                // separate lblLabelVarian on for "1" and off otherwise.
                if (fields[i].equals(FIELD_VARIAN)) {
                    if (map.get(fields[i]).equals("1")) {
                        (((TextView) convertView.findViewById(R.id.lblLabelVarian))).setVisibility(View.VISIBLE);
                    } else {
                        (((TextView) convertView.findViewById(R.id.lblLabelVarian))).setVisibility(View.GONE);
                    }
                }
            }

            return convertView;
        }
    }

    /**
     * Writes repaired stock for every row in arrList. Plain rows get the computed stock directly.
     * Variant rows recompute each variant, and the item stock is set to their total for the loaded
     * branch.
     */
    class BACKGROUNDCLOUD_Repair extends CoroutinesAsyncTask<Integer, Integer, Integer> {

        int tot = 0;
        int brs = 0;

        DBHelper dbhelper = null;
        SQLiteDatabase db = null;
        Cursor cursor = null;
        Cursor curvar = null;

        private ProgressDialog pDialog;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // Progress runs on the 0-based row index, so the maximum is the size minus one. With 4
            // rows the maximum is 3, and brs reaches 0, 1, 2, 3.
            tot = RepairStok.this.arrList.size()-1;
            pDialog = new ProgressDialog(RepairStok.this);
            pDialog.setMessage(getResources().getString(R.string.dialog_repairstok_progress));
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            pDialog.setMax(tot);
            pDialog.show();
        }

        @Override
        public Integer doInBackground(Integer... args) {
            dbhelper = new DBHelper(RepairStok.this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
            db = dbhelper.getWritableDatabase();

            Calendar calendar = Calendar.getInstance();
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
            // Today's date in yyyy-MM-dd is stamped into TanggalStok; WaktuStok is set to
            // midnight.
            String sTanggal = dateFormat.format(calendar.getTime());
            timeFormat.format(calendar.getTime());

            for (brs = 0; brs < arrList.size(); brs++) {
                String _barang = arrList.get(+brs).get(FIELD_NAMABARANG);
                String _satuandari = arrList.get(+brs).get(FIELD_SATUANDARI);
                String _stoktuju = arrList.get(+brs).get(FIELD_STOKTUJU);
                // Plain rows reuse the StokTuju text shown in the list. That text was produced by
                // Utils.formatQty, so it is converted back to a number with
                // Utils.stringCurToDouble.
                if (arrList.get(+brs).get(FIELD_VARIAN).equals("0")) {
                    db.execSQL("UPDATE tbbarang SET Stok='"+Utils.stringCurToDouble(_stoktuju)+"', "
                            + "    TanggalStok='"+sTanggal+"', "
                            + "    WaktuStok='00:00:00' "
                            + "WHERE NamaBarang='"+Utils.valid(_barang)+"' "
                            + "  AND Satuan='"+Utils.valid(_satuandari)+"'");
                } else {
                    String _var1, _var2, _kc, _tgl, _wkt;
                    // _stok starts at 0 for each item. If the item has no variant rows at all, the
                    // tbbarang stock written below is 0.
                    double _stok = 0, koreksi = 0, totQty = 0;

                    // This query has no KodeCabang filter, so variant rows of every branch are
                    // handled here. Each row is recomputed against its own branch code; only the
                    // rows of the loaded branch add into the tbbarang stock.
                    curvar = db.rawQuery("SELECT * FROM tbbarangvarian WHERE NamaBarang='"+Utils.valid(_barang)+"' "
                            + "  AND Satuan='"+Utils.valid(_satuandari)+"' "
                            + "ORDER BY NamaBarang, Satuan", null);
                    if (curvar != null && curvar.moveToFirst()) {
                        do {
                            _var1 = curvar.getString(curvar.getColumnIndexOrThrow(FIELD_VARIAN1));
                            _var2 = curvar.getString(curvar.getColumnIndexOrThrow(FIELD_VARIAN2));
                            _kc = curvar.getString(curvar.getColumnIndexOrThrow(FIELD_KODECABANG));
                            koreksi = curvar.getDouble(curvar.getColumnIndexOrThrow(FIELD_KOREKSI));

                            // The starting point for counting movements is the latest non-zero
                            // '~varian' correction for this item and branch. If there is none, it
                            // is GlobalVars.TGLBAHEULA at midnight. The base amount comes from the
                            // variant row's own Koreksi column, not from the correction record.
                            _tgl = GlobalVars.TGLBAHEULA;
                            _wkt = "00:00:00";
                            cursor = db.rawQuery("SELECT Tanggal, Waktu FROM tbkoreksistok WHERE _no<>'' "
                                    + "  AND NamaBarang='"+Utils.valid(_barang)+"' "
                                    + "  AND Satuan='"+Utils.valid(_satuandari)+"' "
                                    + "  AND Koreksi<>0 "
                                    + "  AND Keterangan='~varian' "
                                    + "  AND KodeCabang='"+Utils.valid(_kc)+"' "
                                    + "ORDER BY Tanggal DESC, Waktu DESC, IDExim DESC ", null);
                            if (cursor != null && cursor.moveToFirst()) {
                                _tgl = cursor.getString(cursor.getColumnIndexOrThrow(FIELD_TANGGAL));
                                _wkt = cursor.getString(cursor.getColumnIndexOrThrow(FIELD_WAKTU));
                                Log.e("RepairVarian_TglWkt", _tgl+" "+_wkt);
                            }
                            cursor.close();

                            totQty = 0;
                            // Adds sale quantities as negatives and purchase quantities as
                            // positives for this exact variant. Each variant line is joined to its
                            // item line by _no and UrutanItem. Sales are filtered by KodeCabang
                            // and purchases by TambahStokKodeCabang. The time filter compares
                            // concatenated date and time text, so it follows time order only when
                            // both sides use the same fixed-width formats.
                            cursor = db.rawQuery("SELECT SUM(Qty) TotQty FROM ("
                                    + "SELECT -(tbvar.Qty) Qty "
                                    + "FROM tbjual tbt, tbjualitem tbitem, tbjualitemvarian tbvar "
                                    + "WHERE tbt._no=tbitem._no "
                                    + " AND tbvar._no=tbt._no "
                                    + " AND tbvar.UrutanItem=tbitem.UrutanItem "
                                    + " AND tbitem.NamaBarang='"+Utils.valid(_barang)+"' "
                                    + " AND tbitem.Satuan='"+Utils.valid(_satuandari)+"' "
                                    + " AND tbvar.Varian1='"+Utils.valid(_var1)+"' "
                                    + " AND tbvar.Varian2='"+Utils.valid(_var2)+"' "
                                    + " AND (tbt.Tanggal||tbt.Waktu)>='"+_tgl+_wkt+"' "
                                    + " AND tbt.KodeCabang='"+Utils.valid(_kc)+"' "
                                    + "UNION ALL "
                                    + "SELECT tbvar.Qty "
                                    + "FROM tbbeli tbt, tbbeliitem tbitem, tbbeliitemvarian tbvar "
                                    + "WHERE tbt._no=tbitem._no "
                                    + " AND tbvar._no=tbt._no "
                                    + " AND tbvar.UrutanItem=tbitem.UrutanItem "
                                    + " AND tbitem.NamaBarang='"+Utils.valid(_barang)+"' "
                                    + " AND tbitem.Satuan='"+Utils.valid(_satuandari)+"' "
                                    + " AND tbvar.Varian1='"+Utils.valid(_var1)+"' "
                                    + " AND tbvar.Varian2='"+Utils.valid(_var2)+"' "
                                    + " AND (tbt.Tanggal||tbt.Waktu)>='"+_tgl+_wkt+"' "
                                    + " AND tbt.TambahStokKodeCabang='"+Utils.valid(_kc)+"' "
                                    + ") t0 ", null);
                            // SUM without GROUP BY returns a single row even when nothing matches.
                            if (cursor != null && cursor.moveToFirst()) {
                                totQty = cursor.getDouble(cursor.getColumnIndexOrThrow(FIELD_TOTQTY));
                                Log.e("RepairVarian_Stok", ""+(koreksi+totQty));
                            }
                            cursor.close();

                            // A variant's stock is its last correction amount plus the net
                            // movement since then. For example, Koreksi 10, sold 3 and bought 5
                            // gives 10 - 3 + 5 = 12. _stok adds this up over the loaded branch's rows.
                            if (_kc.equals(pilihKodeCabang)) _stok += (koreksi+totQty);
                            // Every variant row is rewritten, whatever its branch, matched on its
                            // own KodeCabang.
                            db.execSQL("UPDATE tbbarangvarian SET Stok='"+(koreksi+totQty)+"' "
                                    + "WHERE NamaBarang='" + Utils.valid(_barang) + "' "
                                    + "  AND Satuan='" + Utils.valid(_satuandari) + "' "
                                    + "  AND Varian1='" + Utils.valid(_var1) + "' "
                                    + "  AND Varian2='" + Utils.valid(_var2) + "' "
                                    + "  AND KodeCabang='" + Utils.valid(_kc) + "' ");
                        } while(curvar.moveToNext());
                    }
                    curvar.close();

                    // The item stock becomes the total of its variant rows in the loaded branch.
                    db.execSQL("UPDATE tbbarang SET Stok='"+_stok+"', "
                            + "    TanggalStok='"+sTanggal+"', "
                            + "    WaktuStok='00:00:00' "
                            + "WHERE NamaBarang='"+Utils.valid(_barang)+"' "
                            + "  AND Satuan='"+Utils.valid(_satuandari)+"'");
                }
                // Reports the current index. onProgressUpdate reads the brs field rather than the
                // argument.
                publishProgress(brs);
            }

            // Cursors are closed as they finish; only the helper is closed here.
            dbhelper.close();
            return null;
        }
        @Override
        public void onProgressUpdate(Integer... args) {
            pDialog.setProgress(brs);
        }
        @Override
        public void onPostExecute(Integer args) {
            Toast.makeText(RepairStok.this,
                    getResources().getString(R.string.dialog_repairstok_selesai), Toast.LENGTH_LONG).show();
            pDialog.dismiss();
            DaftarBarang.isDirty = true;
            // Reloading recomputes the list, so rows that now match drop out and the footer and
            // menu update.
            new BACKGROUNDCLOUD_Load().execute();
        }
    }

    /**
     * Recomputes stock per item for the chosen branch and fills arrList with the mismatches. It
     * runs on entry and again after each repair.
     */
    class BACKGROUNDCLOUD_Load extends CoroutinesAsyncTask<Integer, Integer, Integer> {

        int tot = 0;
        int brs = 0;

        DBHelper dbhelper = null;
        SQLiteDatabase db = null;
        Cursor cursor = null;
        Cursor curbrg = null;
        Cursor curvar = null;

        private ProgressDialog pDialog;
        String sTanggal = "";

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(RepairStok.this);
            pDialog.setMessage(getResources().getString(R.string.laporan_kalkulasi));
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            pDialog.show();

            // Cleared on the UI thread before the background step refills it, so a reload never
            // adds to old rows.
            arrList.clear();
            lblFooterInfo.setText("");

            Calendar calendar = Calendar.getInstance();
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            sTanggal = dateFormat.format(calendar.getTime());

            try {
                // The branch comes from the global setting when that is non-empty, otherwise from
                // the stored setting. If reading throws, the previous value stays, which is "" on
                // first use.
                if (!GlobalVars.SETTING_KODECABANG.isEmpty()) {
                    pilihKodeCabang = GlobalVars.SETTING_KODECABANG;
                }
                else {
                    pilihKodeCabang = Utils.BacaSetting(RepairStok.this, "KodeCabang");
                }
                Log.e("RepairStok", "pilihKodeCabang: "+pilihKodeCabang);
            }
            catch (Exception ex) { }
        }

        @Override
        public Integer doInBackground(Integer... args) {
            dbhelper = new DBHelper(RepairStok.this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
            db = dbhelper.getWritableDatabase();

            // Counts every tbbarang row, including those the next query skips by Tipe, so the
            // progress bar may stop short of its maximum.
            cursor = db.rawQuery("SELECT COUNT(NamaBarang) tot FROM tbbarang", null);
            if (cursor != null && cursor.moveToFirst()) {
                tot = cursor.getInt(cursor.getColumnIndexOrThrow("tot"));
                pDialog.setMax(tot);
            }
            cursor.close();

            String _barang = "", _satuan = "";
            double _stokdari = 0, _stoktuju = 0;
            String _tgl = "", _wkt = "";

            cursor = db.rawQuery("SELECT * FROM tbbarang "
                    + "WHERE (Tipe='' OR Tipe='BRG') "
                    + "ORDER BY NamaBarang, Satuan", null);
            if (cursor != null && cursor.moveToFirst()) {

                do {
                    // Here brs is a 1-based counter of items processed, used only for progress.
                    brs += 1;
                    _barang = cursor.getString(cursor.getColumnIndexOrThrow("NamaBarang"));
                    _satuan = cursor.getString(cursor.getColumnIndexOrThrow("Satuan"));
                    _stokdari = cursor.getDouble(cursor.getColumnIndexOrThrow("Stok"));

                    // With no qualifying correction, counting starts from GlobalVars.TGLBAHEULA at
                    // midnight with a base of 0.
                    _tgl = GlobalVars.TGLBAHEULA;
                    _wkt = "00:00:00";
                    _stoktuju = 0;
                    // Takes the newest non-zero correction up to today for this item and branch,
                    // skipping the '~ddd', '~grosir' and '~grosirhapus' kinds. Rows are ordered by
                    // date, then time, then IDExim, so ties go to the highest IDExim. Its Stok
                    // value becomes the base.
                    curbrg = db.rawQuery("SELECT tbt.Tanggal, tbt.Waktu, tbt.Stok "
                            + "FROM tbkoreksistok tbt "
                            + "WHERE tbt._no<>'' "
                            + "  AND tbt.Tanggal<='" + sTanggal + "' "
                            + "  AND NamaBarang='" + Utils.valid(_barang) + "' "
                            + "  AND Satuan='" + Utils.valid(_satuan) + "' "
                            + "    AND tbt.Koreksi<>0 "
                            + "  AND tbt.KodeCabang='" + Utils.valid(pilihKodeCabang) + "' "
                            + "  AND (tbt.Keterangan<>'~ddd' AND tbt.Keterangan<>'~grosir' AND tbt.Keterangan<>'~grosirhapus') "
                            + "ORDER BY Tanggal DESC, Waktu DESC, IDExim DESC ", null);
                    if (curbrg != null && curbrg.moveToFirst()) {
                        _tgl = curbrg.getString(curbrg.getColumnIndexOrThrow("Tanggal"));
                        _wkt = curbrg.getString(curbrg.getColumnIndexOrThrow("Waktu"));
                        _stoktuju = curbrg.getDouble(curbrg.getColumnIndexOrThrow("Stok"));
                    }
                    curbrg.close();

                    // Adds the movement in QtyK and SatuanK since the correction, up to today:
                    // sales subtract and purchases add. For example, a base of 20 with 4 sold and
                    // 6 bought gives _stoktuju 22.
                    curbrg = db.rawQuery("SELECT SUM(QtyK) SisaStok "
                            + "FROM ("
                            + "SELECT -(tbitem.QtyK) QtyK "
                            + "FROM tbjual tbt, tbjualitem tbitem "
                            + "WHERE tbt._no=tbitem._no AND tbt.Tanggal<='"+sTanggal+"' "
                            + " AND NamaBarang='"+Utils.valid(_barang)+"' "
                            + " AND SatuanK='"+Utils.valid(_satuan)+"' "
                            + " AND (tbt.Tanggal||tbt.Waktu)>='"+_tgl+_wkt+"' "
                            + " AND tbt.KodeCabang='"+Utils.valid(pilihKodeCabang)+"' "
                            + "UNION ALL "
                            + "SELECT tbitem.QtyK "
                            + "FROM tbbeli tbt, tbbeliitem tbitem "
                            + "WHERE tbt._no=tbitem._no AND tbt.Tanggal<='"+sTanggal+"' "
                            + " AND NamaBarang='"+Utils.valid(_barang)+"' "
                            + " AND SatuanK='"+Utils.valid(_satuan)+"' "
                            + " AND (tbt.Tanggal||tbt.Waktu)>='"+ _tgl + _wkt+"' "
                            + " AND tbt.TambahStokKodeCabang='"+Utils.valid(pilihKodeCabang)+"' "
                            + ") t0 ", null);
                    if (curbrg != null && curbrg.moveToFirst()) {
                        _stoktuju += curbrg.getDouble(curbrg.getColumnIndexOrThrow("SisaStok"));
                    }
                    curbrg.close();

                    boolean isVarian = false;
                    double _stokvarian = 0;
                    // An item counts as a variant item when at least one tbbarangvarian row exists
                    // for it in this branch.
                    curbrg = db.rawQuery("SELECT NamaBarang FROM tbbarangvarian WHERE NamaBarang='"+Utils.valid(_barang)+"' AND Satuan='"+Utils.valid(_satuan)+"' AND KodeCabang='"+Utils.valid(pilihKodeCabang)+"' ", null);
                    if (curbrg != null && curbrg.moveToFirst()) {
                        isVarian = true;
                        // IFNULL turns a total of only NULL stocks into 0.
                        curvar = db.rawQuery("SELECT IFNULL(SUM(Stok),0) StokVarian FROM tbbarangvarian WHERE NamaBarang='"+Utils.valid(_barang)+"' AND Satuan='"+Utils.valid(_satuan)+"' AND KodeCabang='"+Utils.valid(pilihKodeCabang)+"' GROUP BY NamaBarang, Satuan ", null);
                        if (curvar != null && curvar.moveToFirst()) {
                            _stokvarian = curvar.getDouble(curvar.getColumnIndexOrThrow("StokVarian"));
                        }
                        curvar.close();
                    }
                    curbrg.close();

                    // a variant item also needs repair when the variant total differs from either stock value
                    boolean varianBeda = isVarian && (_stokvarian != _stokdari || _stokvarian != _stoktuju);
                    // Example: stored 18 and computed 22 with no variants gives a row flagged "0".
                    // Stored 22, computed 22 and a variant total of 20 gives a row flagged "1"
                    // with StokDari 20.
                    if (_stokdari != _stoktuju || varianBeda) {
                        HashMap<String,String> map = new HashMap<String, String>();
                        map.put(FIELD_NAMABARANG, _barang);
                        map.put(FIELD_SATUANDARI, _satuan);
                        map.put(FIELD_SATUANTUJU, _satuan);
                        map.put(FIELD_STOKDARI, Utils.formatQty(_stokdari));
                        map.put(FIELD_STOKTUJU, Utils.formatQty(_stoktuju));
                        // For variant rows, StokDari shows the variant total instead of the stored
                        // item stock.
                        if (varianBeda) {
                            map.put(FIELD_STOKDARI, Utils.formatQty(_stokvarian));
                            map.put(FIELD_VARIAN, "1");
                        } else {
                            map.put(FIELD_VARIAN, "0");
                        }
                        arrList.add(map);
                    }
                    publishProgress(brs);
                } while(cursor.moveToNext());
            }
            cursor.close();

            dbhelper.close();
            return null;
        }
        @Override
        public void onProgressUpdate(Integer... args) {
            pDialog.setProgress(brs);
        }
        @Override
        public void onPostExecute(Integer args) {
            // setListView builds a fresh adapter over the rows just loaded.
            pDialog.dismiss();

            setListView();

            String space = " "+getResources().getString(R.string.nav_item).toLowerCase();
            if (arrList.size() > 0) {
                String temp1 = "";
                // Called in both branches, so the menu is rebuilt and its visibility follows the
                // new row count, hiding the repair item when a reload finds nothing.
                invalidateOptionsMenu();
                temp1 = ""+arrList.size() + space;
                lblFooterInfo.setText(temp1);
            } else {
                String temp2 = "";
                invalidateOptionsMenu();
                temp2 = "0" + space;
                lblFooterInfo.setText(temp2);
            }
        }
    }
}

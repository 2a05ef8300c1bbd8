/*
 * Lists expense rows from the local SQLite table tbbiaya one page at a time. The list supports a
 * filter and sort kept in static fields, a count-and-total summary, and a multi-select delete
 * mode. susunWhere turns the static filters into sWhere and sOrder, BacaData appends the next page
 * to arrList using a LIMIT offset equal to the rows already listed, and NotaAdapter renders
 * arrList. Coming back from InputBiaya either reloads from page 0 or swaps the one edited row in
 * place, steered by posInputBiaya, noInputBiaya and isDirty. A one-second Handler loop reloads
 * when MainActivity.bAdaDownloadBiaya is raised, and BackgroundHapusProgress deletes rows after
 * copying their IDExim into tbbiayahapus.
 */
package com.dorvaza.enota;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.dorvaza.enota.mod.CoroutinesAsyncTask;
import com.dorvaza.enota.mod.DBHelper;
import com.dorvaza.enota.mod.GlobalVars;
import com.dorvaza.enota.mod.Utils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.HashMap;

public class DaftarBiaya extends AppCompatActivity {

    TextView lblSummary;
    TextView lblFilter;
    ListView lstDaftar;
    FloatingActionButton fabTambah;

    Handler handler;
    ActionBar actionBar;
    MenuItem mnuFilter;
    MenuItem mnuCheckAll;
    MenuItem mnuHapus;

    //QUERY
    String FIELD_NO = "_no";
    String FIELD_TANGGAL = "Tanggal";
    String FIELD_NAMABIAYA = "NamaBiaya";
    String FIELD_URAIAN = "Uraian";
    String FIELD_TOTAL = "Total";
    String FIELD_LABELTOTAL = "LabelTotal";
    String FIELD_CATATAN = "Catatan";
    String FIELD_FLAGHAPUS = "FlagHapus";
    String FIELD_USERNAMECABANG = "UsernameCabang";
    String FIELD_USERNAME = "Username";
    String FIELD_KODECABANG = "KodeCabang";
    String FIELD_TAMBAHBIAYAKODECABANG = "TambahBiayaKodeCabang";
    //REQUESTCODE
    int FILTERBIAYA = 1000;

    //lastPosition---
    int firstVisiblePosition = 0;
    /**
     * firstVisiblePosition and topEdge are saved by BacaData before a load and passed back to
     * setSelectionFromTop afterwards, so the list keeps its row and pixel offset when the adapter
     * is rebuilt or grown.
     */
    int topEdge = 0;

    /**
     * -99 means no pending edit, -1 means the add button opened a new entry, and 0 or more is the
     * list position of the row opened for editing; onResume branches on these values and resets to
     * -99.
     */
    int posInputBiaya = -99;
    /**
     * _no of the row opened for editing; onResume finds the row again by this value, not by
     * position.
     */
    String noInputBiaya = "";
    /**
     * True when BacaData finds no row dated after GlobalVars.TGLBAHEULA; ketSummary then hides the
     * summary and ketFilter resets every filter.
     */
    boolean bBelumAdaBiaya = false;
    /**
     * While true, taps toggle a row's selection instead of opening the editor, and NotaAdapter
     * shows the selection icons.
     */
    boolean bModeHapus = false;
    /**
     * Last full query built by BacaData, still holding the #LIMIT# placeholder, reused by onResume
     * and after deletes to recompute the summary.
     */
    String sQuery = "";

    /**
     * Cleared before InputBiaya is opened and checked in onResume, where true means the list needs
     * refreshing; the delete task sets it after its run.
     */
    public static boolean isDirty = false;

    //UNTUK MODEHAPUS___
    int jumPilih = 0;
    /**
     * jumPilih counts rows flagged for deletion; bPilihSemua records whether the check-all action
     * last selected everything, so the next press clears instead.
     */
    boolean bPilihSemua = false;

    //FILTER___
    public static boolean where_namacentang = false;
    /**
     * The filter and sort fields are static, so a chosen filter outlives this activity instance
     * within the process; they are sent to FilterBiaya and read back in onActivityResult.
     */
    public static String where_namabiaya = "";
    public static String where_uraian = "";
    public static String where_via = "";

    public static boolean where_tanggal = false;
    public static String where_tgldari = "";
    public static String where_tglsampai = "";

    public static boolean where_usernamecabang = false;
    public static String where_username = "";
    public static String where_kodecabang = "";

    /**
     * On by default, so BacaData caps the listing and the summary at GlobalVars.DefaultMax rows.
     */
    public static boolean where_last1000 = true;

    /**
     * At most one sort applies: susunWhere tests these flags in this order and uses the first one
     * that is true.
     */
    public static boolean sortasc_namabiaya = false;
    public static boolean sortdesc_namabiaya = false;
    public static boolean sortasc_tanggal = false;
    public static boolean sortasc_total = false;
    public static boolean sortdesc_total = false;
    public static boolean sortasc_username = false;
    public static boolean sortdesc_username = false;

    /**
     * sWhere and sOrder come from susunWhere; sLimit is recomputed by BacaData on every load.
     */
    String sWhere = " ";
    String sOrder =" ORDER BY tbbiaya.Tanggal DESC, tbbiaya.Waktu DESC ";
    String sLimit = " LIMIT 0,"+GlobalVars.JumlahItemPerLoading+" ";
    /**
     * Empty for no cap, or LIMIT 0,DefaultMax when where_last1000 is on, so the summary totals the
     * same capped set the list can reach.
     */
    String sLimitKetSummary = "";

    /**
     * Set when the scroll listener requests a page and cleared at the end of BacaData, so one idle
     * scroll event starts at most one page load.
     */
    private boolean isLoading;
    /**
     * Page counter: 0 loads from scratch, a positive value appends another page, and -1 means the
     * last page was read so scrolling loads nothing more.
     */
    int halaman = 0;

    /**
     * Backing list shared with NotaAdapter; each map holds display strings keyed by the FIELD_
     * names, with FlagHapus as "0" or "1". A trailing map with an empty _no is a placeholder
     * showing that another page may exist.
     */
    ArrayList<HashMap<String, String>> arrList = new ArrayList<>();
    NotaAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //PANGGIL FUNGSI PEMISAHCURRENCY
        Utils.pemisahCurrency();
        Utils.BacaSettingUmum(DaftarBiaya.this);

        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setHomeAsUpIndicator(null);

        setContentView(R.layout.activity_daftarbiaya);

        //MAIN SETTING
        lstDaftar = (ListView) findViewById(R.id.lstDaftar);
        lblFilter = (TextView) findViewById(R.id.lblFilter);
        lblSummary = (TextView) findViewById(R.id.lblSummary);
        fabTambah = (FloatingActionButton) findViewById(R.id.fabTambah);

        // When MainActivity.getPemilikUsaha is not "1", the user/branch filter is forced on, with
        // the branch defaulting to GlobalVars.SETTING_KODECABANG. The susunWhere call below then
        // limits rows to that user or branch, plus rows whose Username or KodeCabang is empty.
        if (!MainActivity.getPemilikUsaha.equals("1")) {
            if (where_kodecabang.isEmpty())  where_kodecabang = GlobalVars.SETTING_KODECABANG;
            if (!(where_username + where_kodecabang).isEmpty()) {
                where_usernamecabang = true;
                sWhere  = " WHERE tbbiaya._no<>-1 AND Tanggal>'"+GlobalVars.TGLBAHEULA+"' ";
                if (!where_username.isEmpty()) sWhere += " AND (Username='"+ Utils.valid(where_username)+"' OR Username='') ";
                if (!where_kodecabang.isEmpty()) sWhere += " AND (KodeCabang='"+Utils.valid(where_kodecabang)+"' OR KodeCabang='') ";
            }
        }

        //SUSUN_WHERE
        susunWhere();
        //BACA_DATA
        halaman = 0;
        // halaman 0 makes BacaData clear arrList and build a fresh adapter.
        BacaData();

        fabTambah.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                bModeHapus = false;
                MainActivity.bPauseCloud = false;
                DaftarBiaya.isDirty = false;
                // posInputBiaya -1 tells onResume to reload from page 0 after the new entry is
                // saved; the "_no" extra of -1 asks InputBiaya for a blank entry.
                posInputBiaya = -1;

                Intent intInput = new Intent(DaftarBiaya.this, InputBiaya.class);
                intInput.putExtra("_no", "-1");
                intInput.putExtra("_username", "");
                intInput.putExtra("_kodecabang", "");
                startActivity(intInput);
            }
        });

        lstDaftar.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

                // In delete mode a tap toggles the row's FlagHapus; otherwise it opens the row for
                // editing.
                if (bModeHapus) {
                    togglePilihHapus(position);
                } else {
                    goInputBiaya(view, position);
                }
            }
        });

        lstDaftar.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

                // A long press enters delete mode, pauses cloud sync through
                // MainActivity.bPauseCloud and selects the pressed row; returning true consumes
                // the event so no click follows.
                if (!bModeHapus) {
                    bModeHapus  = true;
                    MainActivity.bPauseCloud = true;
                    tampilModeHapus(bModeHapus);
                    togglePilihHapus(position);
                }
                return true;
            }
        });

        lstDaftar.setOnScrollListener(new AbsListView.OnScrollListener() {
            private int currentVisibleItemCount, currentFirstVisibleItem, totalItem, currentScrollState;
            private LinearLayout lBelow;

            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                this.currentScrollState = scrollState;
                this.isScrollCompleted();
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                this.currentFirstVisibleItem = firstVisibleItem;
                this.currentVisibleItemCount = visibleItemCount;
                this.totalItem = totalItemCount;
            }

            private void isScrollCompleted() {
                // Fires when scrolling has come to rest with the last item inside the visible
                // range; isLoading and halaman -1 stop duplicate or pointless loads.
                if (totalItem - currentFirstVisibleItem == currentVisibleItemCount
                        && this.currentScrollState == SCROLL_STATE_IDLE
                        && currentFirstVisibleItem + currentVisibleItemCount == totalItem ) {

                    if (!isLoading) {
                        if (halaman != -1) {
                            isLoading = true;
                            // A positive halaman makes BacaData drop the placeholder row and
                            // append the next page.
                            halaman = halaman + 1;
                            BacaData();
                        }
                    }
                }
            }
        });

        // Created on the main thread, so the polling loop runs there and may update views
        // directly.
        handler = new Handler();
        startRepeatingTask();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Removes the pending poll so the one-second loop stops with the activity.
        stopRepeatingTask();
    }

    @Override
    public void onResume() {
        super.onResume();

        //JIKA_ADA_DATA_YG_DIUBAH
        if (DaftarBiaya.isDirty) {
            // Cleared first so a later resume does not repeat the refresh.
            DaftarBiaya.isDirty = false;

            //JIKA_BIAYA_BARU
            if (posInputBiaya == -1) {

                //RESET
                posInputBiaya = -99;
                noInputBiaya = "";

                //REFRESH?
                halaman = 0;
                arrList.clear();
                BacaData();
                lstDaftar.setSelectionFromTop(0,0);

            }
            else {

                // An edited row is re-read and replaced where it is listed (found by _no, as a
                // download may have reloaded the list since), so the list keeps its loaded pages
                // and scroll position instead of reloading from page 0.
                if (posInputBiaya >= 0) {

                    //AMBIL_DATA
                    DBHelper helper = new DBHelper(DaftarBiaya.this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
                    SQLiteDatabase dbase = helper.getWritableDatabase();

                    Cursor cursor;
                    cursor = dbase.rawQuery("SELECT * FROM tbbiaya WHERE _no='" + noInputBiaya + "'", null);
                    // The stored sQuery is reused with the summary limit, so count and total
                    // reflect the edit under the current filter.
                    ketSummary(sQuery.replace("#LIMIT#", sLimitKetSummary));

                    if (cursor != null && cursor.moveToFirst()) {

                        String _nobiaya = cursor.getString(cursor.getColumnIndexOrThrow(FIELD_NO));
                        String _tanggal = cursor.getString(cursor.getColumnIndexOrThrow(FIELD_TANGGAL));
                        String _namabiaya = cursor.getString(cursor.getColumnIndexOrThrow(FIELD_NAMABIAYA));
                        String _uraian = cursor.getString(cursor.getColumnIndexOrThrow(FIELD_URAIAN));
                        double _total = cursor.getDouble(cursor.getColumnIndexOrThrow(FIELD_TOTAL));
                        String _catatan = cursor.getString(cursor.getColumnIndexOrThrow(FIELD_CATATAN));
                        String _username = cursor.getString(cursor.getColumnIndexOrThrow(FIELD_USERNAME));
                        String _kodecabang = cursor.getString(cursor.getColumnIndexOrThrow(FIELD_KODECABANG));
                        String _tambahbiayakodecabang = cursor.getString(cursor.getColumnIndexOrThrow(FIELD_TAMBAHBIAYAKODECABANG));

                        String _usernamecabang = _username + (_kodecabang.isEmpty() ? "" : ", " + _kodecabang);
                        // Same label rules as in BacaData; see the worked example there.
                        if ((_username.isEmpty()) || (_username.equals(GlobalVars.SETTING_USERNAME))) {
                            _usernamecabang = "";
                            _username = "";
                        }

                        if ((!_kodecabang.isEmpty()) && (!_tambahbiayakodecabang.equals(_kodecabang)))
                            _usernamecabang += " --> " + (_tambahbiayakodecabang.isEmpty() ? "?" : _tambahbiayakodecabang);
                        if (_username.isEmpty()) _kodecabang = "";

                        //TAMPILKAN_DATA
                        HashMap<String, String> map = new HashMap<>();
                        map.put(FIELD_NO, _nobiaya);
                        map.put(FIELD_NAMABIAYA, _namabiaya);
                        map.put(FIELD_URAIAN, _uraian);
                        map.put(FIELD_TANGGAL, Utils.DBDateToIndoDate(_tanggal));
                        map.put(FIELD_TOTAL, Utils.formatCur(_total));
                        map.put(FIELD_LABELTOTAL, getResources().getString(R.string.label_total));
                        map.put(FIELD_CATATAN, _catatan);
                        map.put(FIELD_FLAGHAPUS, "0");
                        map.put(FIELD_USERNAMECABANG, _usernamecabang);
                        map.put(FIELD_USERNAME, _username);
                        map.put(FIELD_KODECABANG, _kodecabang);
                        map.put(FIELD_TAMBAHBIAYAKODECABANG, _tambahbiayakodecabang);

                        // Only the map whose _no matches is replaced; if no listed row matches,
                        // arrList stays as it is.
                        for (int i = 0; i < arrList.size(); i++) if (noInputBiaya.equals(arrList.get(i).get(FIELD_NO))) { arrList.set(i, map); break; }
                        adapter.notifyDataSetChanged();
                    }
                    if (cursor != null) cursor.close();

                    //RESET
                    posInputBiaya = -99;
                    noInputBiaya = "";
                    isDirty = true;
                }

            }

        }

        //KALAU_ADA_YG_NAMANYA_DIUBAH
        if (MainActivity.bRefreshKarenaUbahUsername) {
            MainActivity.bRefreshKarenaUbahUsername = false;

            halaman = 0;
            arrList.clear();
            BacaData();
            lstDaftar.setSelectionFromTop(0,0);
        }

    }

    /**
     * Reads _no, Username and KodeCabang from the row's bound TextViews and stores the position
     * and _no so onResume can refresh just that row. It then opens InputBiaya with those values.
     * They are the display values, so both are empty for the signed-in user's own rows.
     */
    private void goInputBiaya(View view, int pos) {

        //AMBIL_NOBIAYA_YG_DIPILIH
        String _nobiaya = ((TextView) view.findViewById(R.id.lblNo)).getText().toString();
        String _username = ((TextView) view.findViewById(R.id.lblUsername)).getText().toString();
        String _kodecabang = ((TextView) view.findViewById(R.id.lblKodeCabang)).getText().toString();

        //SIMPAN_POSISI_BIAYA_YG_DIUBAH
        DaftarBiaya.isDirty = false;
        posInputBiaya = pos;
        noInputBiaya = _nobiaya;

        Intent intInput = new Intent(DaftarBiaya.this, InputBiaya.class);
        intInput.putExtra("_no", _nobiaya);
        intInput.putExtra("_username", _username);
        intInput.putExtra("_kodecabang", _kodecabang);
        startActivity(intInput);
    }

    //LOOPING_CLOUD
    void startRepeatingTask() {
        // Runs the first poll immediately; each run then re-posts itself one second later.
        loopingTask.run();
    }
    void stopRepeatingTask() {
        handler.removeCallbacks(loopingTask);
    }
    /**
     * Polls once a second for MainActivity.bAdaDownloadBiaya and, when it is set, clears it and
     * reloads page 0. The re-post sits in finally so an exception during a reload does not end the
     * loop.
     */
    Runnable loopingTask = new Runnable() {
        @Override
        public void run() {

            try {
                //START_DOWNLOAD_BIAYA
                if (MainActivity.bAdaDownloadBiaya) {
                    MainActivity.bAdaDownloadBiaya = false;

                    halaman = 0;
                    BacaData();
                }
            }
            finally {
                handler.postDelayed(loopingTask, 1000);
            }

        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.daftarbiaya, menu);

        //DAPATKAN_MENUITEM
        mnuFilter = menu.findItem(R.id.mnuFilter);
        mnuCheckAll = menu.findItem(R.id.mnuCheckAll);
        mnuHapus = menu.findItem(R.id.mnuHapus);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:

                // In delete mode Home acts as cancel, clearing the selection and restoring the
                // normal bar.
                if (bModeHapus) {
                    bModeHapus = false;
                    MainActivity.bPauseCloud = false;
                    tampilModeHapus(false);
                }
                else {
                    onBackPressed();
                    finish();
                }
                return true;
            case R.id.mnuFilter:

                Intent intFilterBiaya = new Intent(DaftarBiaya.this, FilterBiaya.class);

                // Every current filter and sort value is passed so FilterBiaya starts from them;
                // the result returns to onActivityResult under FILTERBIAYA.
                intFilterBiaya.putExtra("where_namacentang", where_namacentang);
                intFilterBiaya.putExtra("where_namabiaya", where_namabiaya);
                intFilterBiaya.putExtra("where_uraian", where_uraian);
                intFilterBiaya.putExtra("where_via", where_via);
                intFilterBiaya.putExtra("where_tanggal", where_tanggal);
                intFilterBiaya.putExtra("where_tgldari", where_tgldari);
                intFilterBiaya.putExtra("where_tglsampai", where_tglsampai);
                intFilterBiaya.putExtra("where_last1000", where_last1000);
                intFilterBiaya.putExtra("sortasc_namabiaya", sortasc_namabiaya);
                intFilterBiaya.putExtra("sortdesc_namabiaya", sortdesc_namabiaya);
                intFilterBiaya.putExtra("sortasc_tanggal", sortasc_tanggal);
                intFilterBiaya.putExtra("sortasc_total", sortasc_total);
                intFilterBiaya.putExtra("sortdesc_total", sortdesc_total);
                intFilterBiaya.putExtra("where_usernamecabang", where_usernamecabang);
                intFilterBiaya.putExtra("where_username", where_username);
                intFilterBiaya.putExtra("where_kodecabang", where_kodecabang);
                intFilterBiaya.putExtra("sortasc_username", sortasc_username);
                intFilterBiaya.putExtra("sortdesc_username", sortdesc_username);
                startActivityForResult(intFilterBiaya, FILTERBIAYA);

                return true;
            case R.id.mnuCheckAll:

                togglePilihHapusSemua();
                return true;
            case R.id.mnuHapus:

                // With no saved Passwd setting the confirmation opens directly; otherwise the
                // password prompt must return a nonzero answer first.
                String password = Utils.BacaSetting(DaftarBiaya.this, "Passwd");
                if (password.isEmpty()) {
                    konfirmasiHapus();
                }
                else {
                    Utils.TanyaPasswd(DaftarBiaya.this, getResources().getString(R.string.password_popup_hapusbiaya), new Utils.ListenerPasswd() {
                        @Override
                        public void onReturnValue(int jawaban) {
                            if (jawaban != 0) {
                                konfirmasiHapus();
                            }
                        }
                    });
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Rebuilds sWhere and sOrder from the static filter fields. Conditions are ANDed onto a base
     * clause that excludes _no -1 and rows not dated after TGLBAHEULA. The chosen sort gets date
     * and time descending as tie-breakers. Example: with only sortasc_total set, sOrder becomes
     * ORDER BY Total ASC followed by tbbiaya.Tanggal DESC, tbbiaya.Waktu DESC; with no sort it is
     * only the date and time descending order.
     */
    private void susunWhere() {

        sWhere  = " WHERE tbbiaya._no<>-1 AND Tanggal>'"+GlobalVars.TGLBAHEULA+"' ";
        sOrder = " ";
        sLimit = " ";
        sLimitKetSummary = "";

        if (where_namacentang) {
            if (!where_namabiaya.isEmpty()) sWhere += " AND NamaBiaya='" + Utils.valid(where_namabiaya)+"' ";
            // Uraian and Catatan match by substring; NamaBiaya only by exact value.
            if (!where_uraian.isEmpty()) sWhere += " AND Uraian LIKE '%"+Utils.valid(where_uraian)+"%' ";
            if (!where_via.isEmpty()) sWhere += " AND Catatan LIKE '%"+Utils.valid(where_via)+"%' ";
        }

        if (where_tanggal) {
            // Both dates are converted from display format to database format with slashes turned
            // into dashes, and the range includes both ends.
            sWhere += " AND Tanggal>='"+Utils.indoDateToDBDate(where_tgldari).replace("/", "-")+"' " +
                    " AND Tanggal<='"+Utils.indoDateToDBDate(where_tglsampai).replace("/", "-")+"' ";
        }

        if (where_usernamecabang) {
            // A row with an empty Username passes the username condition, and one with an empty
            // KodeCabang passes the branch condition.
            if (!where_username.isEmpty()) sWhere  += " AND (Username='"+Utils.valid(where_username)+"' OR Username='') ";
            if (!where_kodecabang.isEmpty()) sWhere += " AND (KodeCabang='"+Utils.valid(where_kodecabang)+"' OR KodeCabang='') ";
        }

        // Only decides whether a limit applies; BacaData replaces sLimit with a paged value before
        // querying.
        if (where_last1000) sLimit = " LIMIT 0,"+GlobalVars.JumlahItemPerLoading+" ";
        if (sortasc_namabiaya) sOrder = " ORDER BY NamaBiaya ASC ";
        else if (sortdesc_namabiaya) sOrder = " ORDER BY NamaBiaya DESC ";
        else if (sortasc_tanggal) sOrder = " ORDER BY Tanggal ASC, Waktu ASC ";
        else if (sortasc_total) sOrder = " ORDER BY Total ASC ";
        else if (sortdesc_total) sOrder = " ORDER BY Total DESC ";
        else if (sortasc_username) sOrder = " ORDER BY Username ASC ";
        else if (sortdesc_username) sOrder = " ORDER BY Username DESC ";

        if (!sOrder.trim().isEmpty()) sOrder += ", tbbiaya.Tanggal DESC, tbbiaya.Waktu DESC ";
        else sOrder = " ORDER BY tbbiaya.Tanggal DESC, tbbiaya.Waktu DESC ";
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled FilterBiaya leaves the filters and the list untouched.
        if (resultCode == RESULT_CANCELED) return;

        //FilterBiaya_______
        if ((requestCode == FILTERBIAYA) && (resultCode == RESULT_OK)) {

            where_namacentang = data.getBooleanExtra("where_namacentang", false);
            where_namabiaya = data.getStringExtra("where_namabiaya");
            where_uraian = data.getStringExtra("where_uraian");
            where_via = data.getStringExtra("where_via");
            where_tanggal = data.getBooleanExtra("where_tanggal", false);
            where_tgldari = data.getStringExtra("where_tgldari");
            where_tglsampai = data.getStringExtra("where_tglsampai");
            where_last1000 = data.getBooleanExtra("where_last1000", false);

            sortasc_namabiaya = data.getBooleanExtra("sortasc_namabiaya", false);
            sortdesc_namabiaya = data.getBooleanExtra("sortdesc_namabiaya", false);
            sortasc_tanggal = data.getBooleanExtra("sortasc_tanggal", false);
            sortasc_total = data.getBooleanExtra("sortasc_total", false);
            sortdesc_total = data.getBooleanExtra("sortdesc_total", false);
            where_usernamecabang = data.getBooleanExtra("where_usernamecabang", false);
            where_username = data.getStringExtra("where_username");
            where_kodecabang = data.getStringExtra("where_kodecabang");
            sortasc_username = data.getBooleanExtra("sortasc_username", false);
            sortdesc_username = data.getBooleanExtra("sortdesc_username", false);

            //SUSUN_WHERE
            susunWhere();

            //BACA_DATA
            halaman = 0;
            // Page 0 so the new filter applies from the first row.
            BacaData();

        }
    }

    //BacaData__________________
    public void BacaData() {

        //LIAT_POSISI_YG_SEDANG_DILIAT
        try {
            // getChildAt(0) is null when no rows are shown; the exception is caught and topEdge
            // keeps its previous value.
            firstVisiblePosition = lstDaftar.getFirstVisiblePosition();
            topEdge = lstDaftar.getChildAt(0).getTop();
        } catch (Exception ex) {}
        //_________________LIAT_POSISI_YG_SEDANG_DILIAT


        //JIKA_MASIH_BARU_BACA_HALAMAN_AWAL?
        if (halaman <= 0) {
            //RESET_DATA_NYA
            arrList.clear();
        }
        else {
            //HAPUS_LASTITEM
            if (arrList.size() > 0 && arrList.get(arrList.size()-1).get(FIELD_NO).isEmpty()) {
                // On a later page the placeholder with an empty _no is dropped first, so
                // arrList.size() counts only real rows and can serve as the next offset.
                arrList.remove(arrList.size()-1);
            }
        }
        //______________JIKA_MASIH_BARU_BACA_HALAMAN_AWAL


        //MAIN SETTING___
        DBHelper helper = new DBHelper(DaftarBiaya.this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
        SQLiteDatabase dbase = helper.getWritableDatabase();
        Cursor cursor;
        //_______________MAIN SETTING


        //Cek ada tgl biaya lebih dari TGLBAHEULA ?
        cursor = dbase.rawQuery("SELECT * FROM tbbiaya WHERE Tanggal>'"+GlobalVars.TGLBAHEULA+"' LIMIT 0,1", null);
        if (cursor != null && cursor.moveToFirst()) {

            //AUTO FILTER AKTIFKAN LAST-1000-BIAYA___
            if (bBelumAdaBiaya) where_last1000 = true;
            //_______AUTO FILTER AKTIFKAN LAST-1000-BIAYA

            bBelumAdaBiaya = false;
        } else {
            bBelumAdaBiaya = true;
        }
        if (cursor != null) cursor.close();
        //_______________Cek ada tgl biaya lebih dari TGLBAHEULA ?


        //LIMIT_______________
        sLimit = " LIMIT " + arrList.size() + "," + GlobalVars.JumlahItemPerLoading + " ";

        sLimitKetSummary = "";
        //AUTO FILTER LAST-1000-BIAYA DIBATASI _DEFAULTMAX
        if (where_last1000) {
            //lastLimit_____
            if ((arrList.size() + (GlobalVars.JumlahItemPerLoading)) > (GlobalVars.DefaultMax)) {
                //Kalau limitnya (blmreload+JumItemPerLoad) lebih besar dari _DefaultMax, maka Hitung ulang limitnya
                sLimit = " LIMIT " + arrList.size() + "," + (GlobalVars.DefaultMax - arrList.size()) + " ";
            }
            //________lastLimit
            //HITUNG_SUMMARY_DATA_HANYA_DEFAULTMAX
            sLimitKetSummary = " LIMIT 0," + (GlobalVars.DefaultMax);
        }

        //JIKA_TANPA_FILTER_INI_TDK_ADA_PEMBATASAN_TGL
        if (sWhere.trim().equals("")) {
            // Restores the base clause if sWhere was left blank.
            sWhere = " WHERE tbbiaya._no<>-1 AND Tanggal>'"+GlobalVars.TGLBAHEULA+"' ";
        }
        //_______________LIMIT


        //AMBIL_DATA
        sQuery = "SELECT * FROM tbbiaya " + sWhere + sOrder + " #LIMIT# ";
        Log.e("QUERY BIAYA:", sQuery);
        cursor = dbase.rawQuery(sQuery.replace("#LIMIT#", sLimit), null);

        //TAMPILKAN_KETSUMMARY
        if (halaman <= 0) ketSummary(sQuery.replace("#LIMIT#", sLimitKetSummary));
        //AKHIR_TAMPILKAN_KETSUMMARY
        //________AMBIL_DATA

        int jumData = 0;

        if (cursor != null && cursor.moveToFirst()) {
            String _nobiaya, _tanggal, _namabiaya, _uraian, _catatan, _username, _kodecabang, _tambahbiayakodecabang;
            double _total;
            do {

                jumData++;

                _nobiaya = cursor.getString(cursor.getColumnIndexOrThrow(FIELD_NO));
                _tanggal = cursor.getString(cursor.getColumnIndexOrThrow(FIELD_TANGGAL));
                _namabiaya = cursor.getString(cursor.getColumnIndexOrThrow(FIELD_NAMABIAYA));
                _uraian = cursor.getString(cursor.getColumnIndexOrThrow(FIELD_URAIAN));
                _total = cursor.getDouble(cursor.getColumnIndexOrThrow(FIELD_TOTAL));
                _catatan = cursor.getString(cursor.getColumnIndexOrThrow(FIELD_CATATAN));
                _username = cursor.getString(cursor.getColumnIndexOrThrow(FIELD_USERNAME));
                _kodecabang = cursor.getString(cursor.getColumnIndexOrThrow(FIELD_KODECABANG));
                _tambahbiayakodecabang = cursor.getString(cursor.getColumnIndexOrThrow(FIELD_TAMBAHBIAYAKODECABANG));

                // Builds the user/branch label: username, then branch, then an arrow to
                // TambahBiayaKodeCabang when that differs from the branch. Example: userA, branch
                // B1 and TambahBiayaKodeCabang B2 give "userA, B1 --> B2"; an empty
                // TambahBiayaKodeCabang shows "?". For rows with no username or the signed-in
                // user's own rows the name part is dropped, so the same row gives " --> B2", and
                // KodeCabang is then blanked.
                String _usernamecabang = _username + (_kodecabang.isEmpty() ? "" : ", " + _kodecabang);
                if ((_username.isEmpty()) || (_username.equals(GlobalVars.SETTING_USERNAME))) {
                    _usernamecabang = "";
                    _username = "";
                }

                if ((!_kodecabang.isEmpty()) && (!_tambahbiayakodecabang.equals(_kodecabang)))
                    _usernamecabang += " --> " + (_tambahbiayakodecabang.isEmpty() ? "?" : _tambahbiayakodecabang);
                if (_username.isEmpty()) _kodecabang = "";

                //TAMPILKAN_DATA
                HashMap<String, String> map = new HashMap<>();
                map.put(FIELD_NO, _nobiaya);
                map.put(FIELD_NAMABIAYA, _namabiaya);
                map.put(FIELD_URAIAN, _uraian);
                map.put(FIELD_TANGGAL, Utils.DBDateToIndoDate(_tanggal));
                // Negative totals show as the absolute amount in parentheses: -1500 becomes "(" +
                // formatCur(1500) + ")".
                if (_total < 0) map.put(FIELD_TOTAL, "(" + Utils.formatCur(_total * -1) + ")");
                else map.put(FIELD_TOTAL, Utils.formatCur(_total));
                map.put(FIELD_LABELTOTAL, getResources().getString(R.string.label_total));
                map.put(FIELD_CATATAN, _catatan);
                map.put(FIELD_FLAGHAPUS, "0");
                map.put(FIELD_USERNAMECABANG, _usernamecabang);
                map.put(FIELD_USERNAME, _username);
                map.put(FIELD_KODECABANG, _kodecabang);
                map.put(FIELD_TAMBAHBIAYAKODECABANG, _tambahbiayakodecabang);

                arrList.add(map);

            } while (cursor.moveToNext());


            //JIKA_JUMLAH_DATA_LEBIH_BESAR_SAMA_DENGAN_JUMLAH_ITEM_PERLOADING
            if (jumData >= GlobalVars.JumlahItemPerLoading) {

                HashMap<String, String> map = new HashMap<>();
                map.put(FIELD_NO, "");
                map.put(FIELD_NAMABIAYA, "");
                map.put(FIELD_URAIAN, "");
                map.put(FIELD_TANGGAL, "");
                map.put(FIELD_TOTAL, "");
                map.put(FIELD_LABELTOTAL, "");
                map.put(FIELD_CATATAN, "");
                map.put(FIELD_FLAGHAPUS, "0");
                map.put(FIELD_USERNAMECABANG, "");
                map.put(FIELD_USERNAME, "");
                map.put(FIELD_KODECABANG, "");
                map.put(FIELD_TAMBAHBIAYAKODECABANG, "");
                arrList.add(map);

                //BERTANDA_MASIH_BISA_LOAD_LAGI
            }
            else {
                // A short later page marks the end with halaman -1. A short first page keeps 0, so
                // one more scroll at the bottom runs a query that returns nothing and then sets
                // -1.
                if (halaman > 0) {
                    //BERTANDA_UDAH_GA_ADA_LAGI
                    halaman = -1;
                }
            }


        }
        else {
            //BERTANDA_UDAH_GA_ADA_LAGI_KARENA_HASIL_QUERY=NULL
            halaman = -1;
        }

        if (cursor != null) cursor.close();
        // Each load opens its own DBHelper and closes it here. Afterwards, halaman 0 or -1 builds
        // a new adapter through setListView, while a positive halaman only notifies the existing
        // one.
        helper.close();

        //TAMPILKAN_LISTVIEW_______
        if (halaman <= 0) setListView();
        else {
            //SET_ADAPTER_KALAU_BGRND
            if (arrList.size() > 0) adapter.notifyDataSetChanged();
        }
        //_______TAMPILKAN_LISTVIEW

        isLoading = false;
        try {
            // Restores the position saved at the start, after rows were appended or the adapter
            // was replaced.
            lstDaftar.setSelectionFromTop(firstVisiblePosition, topEdge);
        } catch (Exception ex) {}
    }


    /**
     * Wraps the given query as a subquery and counts and sums only rows with Total above zero, so
     * zero and negative totals are left out of both numbers. With no dated rows it hides the
     * summary instead. Either way it refreshes the filter caption through ketFilter.
     */
    private void ketSummary(String squerynya) {

        if (bBelumAdaBiaya) {
            lblSummary.setVisibility(View.GONE);
            ketFilter();
        }
        else {
            Cursor cursor;
            int jumdata = 0;
            double total = 0;

            DBHelper helper = new DBHelper(DaftarBiaya.this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
            SQLiteDatabase dbase = helper.getWritableDatabase();

            String sQuery = "SELECT COUNT(tbt._no) JumlahNota, IFNULL(SUM(tbt.Total),0) Total " +
                    " FROM (" + squerynya + ") tbt" +
                    " WHERE tbt.Total>0 ";

            //MASUKKAN_HASIL_QUERY_KE_CURSOR
            cursor = dbase.rawQuery(sQuery, null);

            if (cursor != null && cursor.moveToFirst()) {
                jumdata = cursor.getInt(cursor.getColumnIndexOrThrow("JumlahNota"));
                total = cursor.getDouble(cursor.getColumnIndexOrThrow("Total"));
            }

            if (cursor != null) cursor.close();

            ketFilter();

            String namanota = getResources().getString(R.string.label_biaya);
            // For the English resources the label becomes singular when exactly one row is
            // counted, by replacing "es" with "e".
            if ((getResources().getString(R.string.bahasa).equals("English")) && (jumdata == 1))
                namanota = namanota.replace("es", "e");

            String filterketerangan = getResources().getString(R.string.label_total) + " " + Utils.formatCur(total) + " " +
                    getResources().getString(R.string.label_dari_k) + " " +
                    jumdata + " " + namanota +
                    ". ";

            lblSummary.setText(filterketerangan);
            lblSummary.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds the caption describing the active filters from the static fields. When the table has
     * no dated rows, it shows the empty-table text instead and resets every filter and sort field,
     * so the next load starts unfiltered.
     */
    private void ketFilter() {

        if (!bBelumAdaBiaya) {
            String ketfilter = "";
            if (where_last1000) ketfilter += getResources().getString(R.string.label_berdasarkan_last1000biaya) + " ";
            else ketfilter += getResources().getString(R.string.label_semuabiaya) + " ";

            if (where_tanggal) {
                ketfilter += getResources().getString(R.string.label_tgl) + " " + where_tgldari + " ";
                // The end date is shown only when it differs from the start date.
                if (!TextUtils.equals(where_tglsampai, where_tgldari))
                    ketfilter += getResources().getString(R.string.label_sd) + " " + where_tglsampai + " ";
            }

            if (where_namacentang) {
                if ((!where_namabiaya.trim().isEmpty()) || (!where_uraian.trim().isEmpty())) {
                    ketfilter += getResources().getString(R.string.label_untuk_k);
                    if (!where_namabiaya.trim().isEmpty()) ketfilter += " " + where_namabiaya.trim() + " ";
                    if (!where_uraian.trim().isEmpty()) {
                        // Name and description are joined by a comma when both are set.
                        if (!where_namabiaya.trim().isEmpty()) ketfilter = ketfilter.trim() + ", ";
                        ketfilter += " '" + where_uraian + "' ";
                    }
                }
                if (!where_via.trim().isEmpty())
                    ketfilter += getResources().getString(R.string.label_via).toLowerCase() + " " + where_via + " ";
            }

            if (where_usernamecabang) {
                String n = getResources().getString(R.string.label_olehusername) + " " + where_username.trim();
                // Username and branch are separated by a comma only when both are non-empty.
                ketfilter += (!where_username.trim().isEmpty() && !where_kodecabang.trim().isEmpty()) ? n + ", " : n;
                ketfilter += where_kodecabang + " ";
            }

            lblFilter.setText(ketfilter.trim() + ".");
        }
        else {
            lblFilter.setText(getResources().getString(R.string.ket_belumadabiaya));

            //RESET_FILTER
            where_namacentang = false;
            where_namabiaya = "";
            where_uraian = "";
            where_via = "";
            where_tanggal = false;
            where_tgldari = "";
            where_tglsampai = "";
            where_last1000 = false;
            sortasc_namabiaya = false;
            sortdesc_namabiaya = false;
            sortasc_tanggal = false;
            sortasc_total = false;
            sortdesc_total = false;
            where_usernamecabang = false;
            where_username = "";
            where_kodecabang = "";
            sortasc_username = false;
            sortdesc_username = false;
        }


    }

    /**
     * Switches the action bar and menu between normal and delete mode. Leaving clears every
     * FlagHapus and restores the title, and both directions reset jumPilih to 0.
     * MainActivity.bSedangTampilPanelHapus mirrors the mode. The menu items must already exist, so
     * onCreateOptionsMenu has to have run.
     */
    private void tampilModeHapus(boolean bTampil) {

        //SET_ARLIST_FLAGHAPUS
        if (!bTampil) {
            int jumArr = arrList.size();
            for (int i = 0; i < jumArr; i++) {
                arrList.get(i).put(FIELD_FLAGHAPUS, "0");
            }
            actionBar.setTitle(getResources().getString(R.string.title_daftarbiaya));
            actionBar.setHomeAsUpIndicator(null);

            mnuFilter.setVisible(true);
            mnuHapus.setVisible(false);
            mnuCheckAll.setVisible(false);
        }
        else {
            actionBar.setHomeAsUpIndicator(R.drawable.ic_clear_white_24dp);

            mnuFilter.setVisible(false);
            mnuHapus.setVisible(true);
            mnuCheckAll.setVisible(true);
        }
        jumPilih = 0;

        //SET_ADAPTER_KALAU_BGRND
        if (arrList.size() > 0) adapter.notifyDataSetChanged();

        //TANDAI_PANEL_HAPUS_TAMPIL
        if (bTampil) MainActivity.bSedangTampilPanelHapus = true;
        else MainActivity.bSedangTampilPanelHapus = false;
    }
    /**
     * Flips one row's FlagHapus between "0" and "1" and adjusts jumPilih, which is clamped so it
     * never drops below 0; the action bar title shows the count.
     */
    private void togglePilihHapus(int pos) {

        if (Integer.valueOf(arrList.get(pos).get(FIELD_FLAGHAPUS)) == 0) {
            arrList.get(pos).put(FIELD_FLAGHAPUS, "1");
            jumPilih++;
        }
        else {
            arrList.get(pos).put(FIELD_FLAGHAPUS, "0");
            jumPilih--;
            if (jumPilih <= 0) jumPilih = 0;
        }

        if (jumPilih == arrList.size()) bPilihSemua = true;
        else bPilihSemua = false;

        actionBar.setTitle(jumPilih + "");
        adapter.notifyDataSetChanged();
    }
    /**
     * A second press clears everything. Selecting all flags only rows with both a name and a date,
     * which leaves out the placeholder. jumPilih starts from arrList.size() and drops by one when
     * the last map is that placeholder: 21 maps ending in a placeholder give 20.
     */
    private void togglePilihHapusSemua() {

        if (bPilihSemua) {

            jumPilih = 0;

            int jumArr = arrList.size();
            for (int i = 0; i < jumArr; i++) {
                arrList.get(i).put(FIELD_FLAGHAPUS, "0");
            }
            bPilihSemua = false;
        }
        else {

            jumPilih = arrList.size();

            //AMBIL_TOTAL_BARIS_YG_BISADIHAPUS?
            if (jumPilih > 1) {
                if ((arrList.get(jumPilih - 1).get(FIELD_NAMABIAYA).isEmpty()) && (arrList.get(jumPilih - 1).get(FIELD_TANGGAL).isEmpty())) {
                    jumPilih -= 1;
                }
            }

            int jumArr = arrList.size();
            for (int i = 0; i < jumArr; i++) {
                if ((!arrList.get(i).get(FIELD_NAMABIAYA).isEmpty()) && (!arrList.get(i).get(FIELD_TANGGAL).isEmpty())) {
                    arrList.get(i).put(FIELD_FLAGHAPUS, "1");
                }
            }
            bPilihSemua = true;
        }

        actionBar.setTitle(jumPilih + "");
        adapter.notifyDataSetChanged();
    }

    /**
     * OK and Cancel are offered as list items; only index 0, OK, starts the background delete.
     */
    private void konfirmasiHapus() {

        final AlertDialog.Builder builder = new AlertDialog.Builder(DaftarBiaya.this);
        builder.setTitle(getResources().getString(R.string.dialog_hapus));
        final String[] opsi = {getResources().getString(R.string.dialog_ok), getResources().getString(R.string.dialog_batal)};
        builder.setItems(opsi, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                if (which == 0)
                    new BackgroundHapusProgress().execute();
            }
        });
        builder.show();
    }

    /**
     * Deletes the flagged rows behind a progress dialog. doInBackground walks arrList, and
     * onPostExecute removes the deleted entries and refreshes the screen. idx counts processed
     * flagged rows, baris holds the positions actually deleted, and bCabangLain records that some
     * row was skipped.
     */
    class BackgroundHapusProgress extends CoroutinesAsyncTask<Integer, Integer, Integer> {
        private ProgressDialog pDialog;

        int idx = 0;
        boolean bCabangLain = false;
        ArrayList<Integer> baris = new ArrayList<>();

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            pDialog = new ProgressDialog(DaftarBiaya.this);
            pDialog.setMessage(getResources().getString(R.string.dialog_hapus_progress) + "...");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            // Max is jumPilih, the number of rows flagged when the task starts.
            pDialog.setMax(jumPilih);
            pDialog.show();
        }

        @Override
        public Integer doInBackground(Integer... args) {

            int jumArr = arrList.size();
            for (int i = 0; i < jumArr; i++) {

                //FLAGHAPUS?
                int bHapus = Integer.valueOf(arrList.get(i).get(FIELD_FLAGHAPUS));

                //AMBIL_NO_BIAYA_YG_BISAHAPUS
                String _nobiaya = arrList.get(i).get(FIELD_NO);
                String _username = arrList.get(i).get(FIELD_USERNAME);

                if (bHapus == 1) {

                    // A non-empty display Username means the row is not the signed-in user's,
                    // because BacaData blanks that user's own name. Unless getPemilikUsaha is "1",
                    // such rows are skipped and reported by the toast.
                    if ((!_username.isEmpty()) && (!MainActivity.getPemilikUsaha.equals("1"))) {
                        //JANGAN_HAPUS
                        bCabangLain = true;
                    }
                    else {
                        //HAPUS
                        baris.add(i);

                        SQLiteDatabase sqldb = new DBHelper(DaftarBiaya.this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION).getWritableDatabase();
                        // The row's IDExim is copied into tbbiayahapus with a 0 before the DELETE,
                        // because the SELECT reads the very row being removed.
                        sqldb.execSQL("INSERT INTO tbbiayahapus SELECT IDExim, 0 FROM tbbiaya WHERE _no='"+_nobiaya+"';");
                        sqldb.execSQL("DELETE FROM tbbiaya WHERE _no='"+_nobiaya+"';");
                        sqldb.close();
                    }

                    // Progress advances for every flagged row, deleted or skipped.
                    pDialog.setProgress(++idx);
                }
            }

            return null;
        }

        @Override
        public void onProgressUpdate(Integer... args) {
            pDialog.setProgress(idx);
        }

        @Override
        public void onPostExecute(Integer result) {

            //HAPUS_BARIS_YG_SUDAH_DIHAPUS_DI_DB
            for (int k = baris.size() - 1; k >= 0; k--) {
                int no = baris.get(k);
                arrList.remove(no);
            }

            //BACA_DATA_LAGI?
            if ((arrList.size() == 0) || (arrList.size() <= GlobalVars.JumlahMinBacaDataLagi)) {
                halaman = 0;
                BacaData();
            }
            adapter.notifyDataSetChanged();

            if (bCabangLain) Toast.makeText(DaftarBiaya.this, getResources().getString(R.string.cabang_tidakbisahapus), Toast.LENGTH_LONG).show();

            DaftarBiaya.isDirty = true;

            //TANDAI_PERLU_UPLOAD_BIAYA
            MainActivity.bPerluUploadBiaya = true;

            // Leaves delete mode and resumes cloud sync; tampilModeHapus clears the remaining
            // flags, and the summary below is recomputed from the stored query.
            bModeHapus = false;
            MainActivity.bPauseCloud = false;
            tampilModeHapus(false);

            //TAMPILKAN_KETERANGAN_SUMMARY
            ketSummary(sQuery.replace("#LIMIT#", sLimitKetSummary));

            pDialog.dismiss();
        }
    }

    private void setListView() {
        // The new adapter wraps the same arrList object, so later changes to arrList show after
        // notifyDataSetChanged. The two arrays are parallel: the value under fields[i] goes into
        // the TextView views[i].
        adapter = new NotaAdapter(DaftarBiaya.this, arrList, R.layout.listview_biaya,
                new String[] {FIELD_NO, FIELD_NAMABIAYA, FIELD_URAIAN, FIELD_TANGGAL, FIELD_TOTAL, FIELD_LABELTOTAL, FIELD_FLAGHAPUS, FIELD_USERNAMECABANG, FIELD_USERNAME, FIELD_KODECABANG},
                new int[] {R.id.lblNo, R.id.lblNamaBiaya, R.id.lblUraian, R.id.lblTanggal, R.id.lblTotal, R.id.lblLabelTotal, R.id.lblHapus, R.id.lblUsernameCabang, R.id.lblUsername, R.id.lblKodeCabang});
        lstDaftar.setAdapter(adapter);
    }

    /**
     * Renders arrList maps into rows of the given layout, setting each bound TextView and
     * adjusting icon and spacer visibility per field; getItem and getItemId return the position.
     */
    private class NotaAdapter extends BaseAdapter {

        private Activity activity;
        private ArrayList<HashMap<String, String>> lists;
        private String[] fields;
        private int[] views;
        int layout;

        NotaAdapter(Activity mainact, ArrayList<HashMap<String, String>> daftar, int baris, String[] kolom, int[] view) {
            activity = mainact;
            layout = baris;
            lists = daftar;
            fields = kolom;
            views = view;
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
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Rows are recycled, so each branch below sets visibility both ways to undo whatever
            // the previous row left.
            if (convertView == null)
                convertView = inflater.inflate(layout, null);

            HashMap<String, String> map = new HashMap<>();
            map = lists.get(position);

            for (int i = 0; i < views.length; i++) {
                TextView tv = (TextView) convertView.findViewById(views[i]);
                tv.setText(map.get(fields[i]));

                if (fields[i].equals(FIELD_CATATAN)) {
                    if (map.get(fields[i]).trim().equals("")) {
                        tv.setVisibility(View.GONE);
                        ((TextView) convertView.findViewById(R.id.lblPaddingBottom2)).setVisibility(View.GONE);
                    } else {
                        tv.setVisibility(View.VISIBLE);
                        ((TextView) convertView.findViewById(R.id.lblPaddingBottom2)).setVisibility(View.VISIBLE);
                    }
                }
                else if (fields[i].equals(FIELD_USERNAMECABANG)) {

                    String _usernamecabang = map.get(fields[i]).trim();

                    if (_usernamecabang.equals("")) {
                        tv.setVisibility(View.GONE);
                        ((ImageView) convertView.findViewById(R.id.imgUsernameCabang)).setVisibility(View.GONE);
                        ((TextView) convertView.findViewById(R.id.lblPaddingBottom3)).setVisibility(View.GONE);
                    } else {
                        tv.setVisibility(View.VISIBLE);

                        // A label starting with the arrow has no user part, as built in BacaData,
                        // so the user icon is hidden.
                        if (_usernamecabang.startsWith("-->")) {
                            ((ImageView) convertView.findViewById(R.id.imgUsernameCabang)).setVisibility(View.GONE);
                        } else {
                            ((ImageView) convertView.findViewById(R.id.imgUsernameCabang)).setVisibility(View.VISIBLE);
                        }

                        ((TextView) convertView.findViewById(R.id.lblPaddingBottom3)).setVisibility(View.VISIBLE);
                    }
                }
                else if (fields[i].equals(FIELD_NAMABIAYA)) {
                    // In delete mode both check images are shown here. The FlagHapus branch later
                    // in the same loop then hides imgSelect for unflagged rows, so FIELD_FLAGHAPUS
                    // must stay after FIELD_NAMABIAYA in the field list.
                    if (bModeHapus) {
                        ((ImageView) convertView.findViewById(R.id.imgUnselect)).setVisibility(View.VISIBLE);
                        ((ImageView) convertView.findViewById(R.id.imgSelect)).setVisibility(View.VISIBLE);
                    }
                    else {
                        ((ImageView) convertView.findViewById(R.id.imgUnselect)).setVisibility(View.GONE);
                        ((ImageView) convertView.findViewById(R.id.imgSelect)).setVisibility(View.GONE);
                    }

                    // The placeholder row has an empty name, so its name view is hidden.
                    if (!map.get(fields[i]).isEmpty()) {
                        tv.setVisibility(View.VISIBLE);
                    }
                    else {
                        tv.setVisibility(View.GONE);
                    }
                }
                else if (fields[i].equals(FIELD_FLAGHAPUS)) {
                    // Outside delete mode the name branch has already hidden both images.
                    if (bModeHapus) {
                        if (map.get(fields[i]).trim().equals("0"))
                            ((ImageView) convertView.findViewById(R.id.imgSelect)).setVisibility(View.INVISIBLE);
                        else
                            ((ImageView) convertView.findViewById(R.id.imgSelect)).setVisibility(View.VISIBLE);
                    }
                }
            }

            return convertView;
        }
    }

}

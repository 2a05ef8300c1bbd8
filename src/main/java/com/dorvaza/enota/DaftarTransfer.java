/*
 * Shows the tbtransfer rows of the local SQLite database as a paged, filterable list, with a count
 * and total summary and a mode for selecting and deleting many rows at once. Filter and sort
 * choices live in static fields, so they outlive this activity; susunWhere turns them into sWhere
 * and sOrder, and BacaData uses those to load one page into arrList, which TransferAdapter draws.
 * Reaching the bottom of the list loads the next page. A one-second repeating task reloads from
 * the first page when MainActivity.bAdaDownloadTransfer is set, and onResume either reloads or
 * patches one row after InputTransfer returns, signalled through the static isDirty. A long press
 * starts delete mode, taps toggle FlagHapus in each row map, and BackgroundHapusProgress deletes
 * the flagged rows.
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

public class DaftarTransfer extends AppCompatActivity {

    TextView lblFilter;
    TextView lblSummary;
    FloatingActionButton fabTambah;
    TransferAdapter adapter;
    Handler handler;
    ListView lstDaftar;
    ActionBar actionBar;
    MenuItem mnuFilter;
    MenuItem mnuCheckAll;
    MenuItem mnuHapus;

    /**
     * These keys are both cursor column names and HashMap keys for each row; FIELD_FLAGHAPUS and
     * FIELD_USERNAMECABANG exist only in the maps and are never read from a cursor.
     */
    String FIELD_NO = "_no";
    String FIELD_TANGGAL = "Tanggal";
    String FIELD_REKENINGASAL = "RekeningAsal";
    String FIELD_REKENINGTUJU = "RekeningTuju";
    String FIELD_JUMLAHTRANSFER = "JumlahTransfer";
    String FIELD_BIAYATRANSFER = "BiayaTransfer";
    String FIELD_FLAGHAPUS = "FlagHapus";
    String FIELD_USERNAMECABANG = "UsernameCabang";
    String FIELD_USERNAME = "Username";
    String FIELD_KODECABANG = "KodeCabang";

    /**
     * The filter state is static, so it is kept across new instances of this activity and sent to
     * FilterTransfer as extras; ketFilter resets all of it when the table holds no transfers.
     */
    public static boolean where_rekeningasalcentang = false, where_rekeningtujucentang = false;
    public static String where_rekeningasal = "", where_rekeningtuju = "";
    public static boolean where_tanggal = false;
    public static String where_tgldari = "", where_tglsampai = "";
    public static boolean where_last1000 = true;

    /**
     * susunWhere uses only the first true flag, checked in this order: date ascending, total
     * ascending, total descending, username ascending, username descending.
     */
    public static boolean sortasc_tanggal = false, sortasc_total = false, sortdesc_total = false, sortasc_username = false, sortdesc_username = false;

    /**
     * When where_usernamecabang is true, the list is limited to where_username and
     * where_kodecabang, and rows whose Username or KodeCabang is empty still match.
     */
    public static boolean where_usernamecabang = false;
    public static String where_username = "", where_kodecabang = "";

    /**
     * This is the request code for FilterTransfer; onActivityResult acts only on results carrying
     * it.
     */
    int FILTERTRANSFER = 1000;
    /**
     * BacaData saves the first visible row and its top offset here before it rebuilds the list,
     * then scrolls back to them.
     */
    int firstVisiblePosition = 0, topEdge = 0;

    /**
     * -99 means no editor is pending, -1 means a new transfer was started from the floating
     * button, and 0 or more is the list position of the row being edited; onResume branches on
     * these values.
     */
    int posInputTransfer = -99;
    String noInputTransfer = "";
    /**
     * bBelumAdaTransfer is true when tbtransfer has no row dated after GlobalVars.TGLBAHEULA.
     * bModeHapus is true while rows are being picked for deletion.
     */
    boolean bBelumAdaTransfer = false, bModeHapus = false;

    /**
     * sQuery holds the last list query with a #LIMIT# placeholder, so ketSummary can run it again
     * with a different limit.
     */
    String sQuery = "";

    /**
     * Each map is one displayed row, and a trailing map with an empty _no may act as a
     * placeholder. The adapter holds this same list, so changes made in place show after
     * notifyDataSetChanged.
     */
    ArrayList<HashMap<String, String>> arrList = new ArrayList<HashMap<String, String>>();
    /**
     * jumPilih counts the rows flagged for deletion; it sets the progress maximum and the action
     * bar title.
     */
    int jumPilih = 0;
    boolean bPilihSemua = false;
    /**
     * The defaults apply until susunWhere runs; BacaData rebuilds sLimit from the current row
     * count on every call.
     */
    String sWhere = " ", sOrder = " ORDER BY tbtransfer.Tanggal DESC, tbtransfer.Waktu DESC ", sLimit = " LIMIT 0," + GlobalVars.JumlahItemPerLoading + " ", sLimitKetSummary = "";
    /**
     * onResume acts only when isDirty is true. This class clears it before opening the editor and
     * sets it after a delete or a row patch.
     */
    static public boolean isDirty = false;
    /**
     * isLoading stops the scroll listener from starting a second page load while BacaData is
     * running.
     */
    boolean isLoading = false;
    /**
     * halaman is the page index: 0 loads from the start, a positive value appends a page, and -1
     * means no more pages exist.
     */
    int halaman = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both settings helpers run before any row is formatted, because BacaData formats amounts
        // through Utils.formatCur.
        Utils.pemisahCurrency();
        Utils.BacaSettingUmum(DaftarTransfer.this);

        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowCustomEnabled(true);
        // Passing null restores the default up indicator; tampilModeHapus swaps in a clear icon
        // while delete mode is active.
        actionBar.setHomeAsUpIndicator(null);
        setContentView(R.layout.activity_daftartransfer);

        lstDaftar = (ListView) findViewById(R.id.lstDaftar);
        lblFilter = (TextView) findViewById(R.id.lblFilter);
        lblSummary = (TextView) findViewById(R.id.lblSummary);
        fabTambah = (FloatingActionButton) findViewById(R.id.fabTambah);

        // Unless MainActivity.getPemilikUsaha is "1", the list defaults to the device's own branch
        // code when no branch filter is saved yet.
        if (!MainActivity.getPemilikUsaha.equals("1")) {
            if (where_kodecabang.isEmpty()) {
                where_kodecabang = GlobalVars.SETTING_KODECABANG;
            }

            // Setting where_usernamecabang here makes susunWhere below add the same username and
            // branch clauses, because susunWhere rebuilds sWhere from the flags.
            if (!(where_username + where_kodecabang).isEmpty()) {
                where_usernamecabang = true;
                sWhere = " WHERE tbtransfer._no<>-1 AND Tanggal>'" + GlobalVars.TGLBAHEULA + "' ";
                if (!where_username.isEmpty())
                    sWhere += " AND (Username='" + Utils.valid(where_username) + "' OR Username='') ";
                if (!where_kodecabang.isEmpty())
                    sWhere += " AND (KodeCabang='" + Utils.valid(where_kodecabang) + "' OR KodeCabang='') ";
            }
        }

        susunWhere();

        // Page 0 clears arrList and builds a fresh adapter inside BacaData.
        halaman = 0;
        BacaData();

        fabTambah.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bModeHapus = false;
                MainActivity.bPauseCloud = false;
                isDirty = false;
                // With -1, onResume reloads from page 0 and scrolls to the top when the new
                // transfer has been saved.
                posInputTransfer = -1;

                Intent a = new Intent(DaftarTransfer.this, InputTransfer.class);
                a.putExtra("_no", "-1");
                a.putExtra("_username", "");
                a.putExtra("_kodecabang", "");
                startActivity(a);
            }
        });

        lstDaftar.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id) {
                // In delete mode a tap only toggles the row's selection; otherwise it opens the
                // row in InputTransfer.
                if (bModeHapus)
                    togglePilihHapus(position);
                else
                    goInputTransfer(arg1, position);
            }
        });

        // A long press starts delete mode and selects the pressed row. Returning true consumes the
        // event, so no ordinary click follows it.
        lstDaftar.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                if (!bModeHapus) {
                    bModeHapus = true;
                    MainActivity.bPauseCloud = true;
                    tampilModeHapus(true);
                    togglePilihHapus(position);
                }
                return true;
            }
        });

        lstDaftar.setOnScrollListener(new AbsListView.OnScrollListener() {
            private int currentFirstVisibleItem, currentVisibleItemCount, currentScrollState, totalItem;
            private LinearLayout lBelow;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                this.currentScrollState = scrollState;
                this.isScrollCompleted();
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                this.currentFirstVisibleItem = firstVisibleItem;
                this.currentVisibleItemCount = visibleItemCount;
                this.totalItem = totalItemCount;
            }

            // The load starts only when scrolling has stopped with the last item visible, no load
            // is running and more pages may exist. For example, with 51 items, first visible 40
            // and 11 visible, 51 - 40 = 11 and 40 + 11 = 51, so the next page loads.
            private void isScrollCompleted() {
                if (this.totalItem - this.currentFirstVisibleItem == this.currentVisibleItemCount
                        && this.currentScrollState == SCROLL_STATE_IDLE
                        && this.currentFirstVisibleItem + this.currentVisibleItemCount == this.totalItem
                        && !isLoading && halaman != -1) {
                    // isLoading is set before BacaData and cleared at its end, so idle events that
                    // arrive during the load are ignored.
                    isLoading = true;
                    halaman += 1;
                    BacaData();
                }
            }
        });

        // The handler must exist before startRepeatingTask, because loopingTask posts itself
        // through it.
        handler = new Handler();
        startRepeatingTask();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing the callbacks ends the self-reposting loop, which would otherwise keep running
        // after the activity is gone.
        stopRepeatingTask();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (isDirty) {
            isDirty = false;
            // A new transfer may belong anywhere in the sort order, so the list is reloaded from
            // page 0 and scrolled to the top.
            if (posInputTransfer == -1) {
                posInputTransfer = -99;
                noInputTransfer = "";
                halaman = 0;
                arrList.clear();
                BacaData();
                lstDaftar.setSelectionFromTop(0, 0);
            } else if (posInputTransfer >= 0) {
                // Ambil data yang sudah dirubah
                DBHelper dbh = new DBHelper(DaftarTransfer.this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
                SQLiteDatabase db = dbh.getWritableDatabase();
                // An edited transfer is read again by its _no, so only that row is refreshed in
                // the list.
                Cursor cData = db.rawQuery("SELECT * FROM tbtransfer WHERE _no='" + noInputTransfer + "'", null);
                // The totals are recalculated from the stored query, because the edit may have
                // changed an amount.
                ketSummary(sQuery.replace("#LIMIT#", sLimitKetSummary));

                if (cData != null) {
                    if (cData.moveToFirst()) {
                        String no = cData.getString(cData.getColumnIndexOrThrow(FIELD_NO));
                        String sTanggal = cData.getString(cData.getColumnIndexOrThrow(FIELD_TANGGAL));
                        String sRekening = cData.getString(cData.getColumnIndexOrThrow(FIELD_REKENINGASAL));
                        String sRekening2 = cData.getString(cData.getColumnIndexOrThrow(FIELD_REKENINGTUJU));
                        double dJumlah = cData.getDouble(cData.getColumnIndexOrThrow(FIELD_JUMLAHTRANSFER));
                        double dBiaya = cData.getDouble(cData.getColumnIndexOrThrow(FIELD_BIAYATRANSFER));
                        String sUsername = cData.getString(cData.getColumnIndexOrThrow(FIELD_USERNAME));
                        String sKodeCabang = cData.getString(cData.getColumnIndexOrThrow(FIELD_KODECABANG));
                        // Username and branch are joined for display. For example, "u1" and "C2"
                        // give "u1, C2", while an empty branch gives just "u1".
                        String sUsernameCabang = sUsername + (sKodeCabang.isEmpty() ? "" : ", " + sKodeCabang);

                        // Rows that have no username or that belong to the current user show no
                        // username or branch line. Blanking sUsername also lets the delete task
                        // remove such a row.
                        if (sUsername.isEmpty() || sUsername.equals(GlobalVars.SETTING_USERNAME)) {
                            sUsername = "";
                            sUsernameCabang = "";
                        }

                        if (sUsername.isEmpty()) sKodeCabang = "";

                        HashMap <String, String> map = new HashMap<>();
                        map.put(FIELD_NO, no);
                        map.put(FIELD_REKENINGASAL, sRekening);
                        map.put(FIELD_REKENINGTUJU, sRekening2);
                        map.put(FIELD_TANGGAL, Utils.DBDateToIndoDate(sTanggal));
                        map.put(FIELD_JUMLAHTRANSFER, Utils.formatCur(dJumlah));

                        // A zero fee is stored as an empty string, and the adapter then hides the
                        // fee label.
                        if (dBiaya == 0) map.put(FIELD_BIAYATRANSFER, "");
                        else map.put(FIELD_BIAYATRANSFER, "(" + Utils.formatCur(dBiaya) + ")");

                        map.put(FIELD_FLAGHAPUS, "0");
                        map.put(FIELD_USERNAMECABANG, sUsernameCabang);
                        map.put(FIELD_USERNAME, sUsername);
                        map.put(FIELD_KODECABANG, sKodeCabang);
                        // An edited row is reread from the database and replaced where it is
                        // listed (found by _no, as a download may have reloaded the list since),
                        // so the list keeps its scroll instead of reloading from page 0.
                        for (int i = 0; i < arrList.size(); i++) if (noInputTransfer.equals(arrList.get(i).get(FIELD_NO))) { arrList.set(i, map); break; }
                        adapter.notifyDataSetChanged();
                    }
                }

                // Resetting posInputTransfer means that a later onResume, even with isDirty still
                // true, matches neither branch.
                posInputTransfer = -99;
                noInputTransfer = "";
                isDirty = true;
            }
        }

        // After MainActivity sets this flag, the displayed usernames may be out of date, so the
        // list is reloaded from page 0.
        if (MainActivity.bRefreshKarenaUbahUsername) {
            MainActivity.bRefreshKarenaUbahUsername = false;
            halaman = 0;
            arrList.clear();
            BacaData();
            lstDaftar.setSelectionFromTop(0, 0);
        }
    }

    Runnable loopingTask = new Runnable() {
        @Override
        public void run() {
            // The finally block reposts the task even if BacaData throws, so checking continues
            // every second.
            try {
                if (MainActivity.bAdaDownloadTransfer) {
                    MainActivity.bAdaDownloadTransfer = false;
                    // A download of transfers replaces the whole list by loading page 0 again.
                    halaman = 0; BacaData();
                }
            } finally {
                handler.postDelayed(loopingTask, 1 * 1000);
            }
        }
    };

    void startRepeatingTask() {
        // The first run happens at once, and each later run is scheduled by the previous one.
        loopingTask.run();
    }

    void stopRepeatingTask() {
        handler.removeCallbacks(loopingTask);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // tampilModeHapus uses the three menu references kept here to switch items between normal
        // mode and delete mode.
        getMenuInflater().inflate(R.menu.daftarbiaya, menu);

        mnuFilter = menu.findItem(R.id.mnuFilter);
        mnuCheckAll = menu.findItem(R.id.mnuCheckAll);
        mnuHapus = menu.findItem(R.id.mnuHapus);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // In delete mode the home button leaves the mode and clears every flag instead of
                // leaving the screen.
                if (bModeHapus) {
                    bModeHapus = false;
                    MainActivity.bPauseCloud = false;
                    tampilModeHapus(false);
                } else {
                    onBackPressed();
                    finish();
                }
                return true;
            case R.id.mnuFilter:
                // The current filter state goes out as extras; onActivityResult reads the chosen
                // values back into the static fields.
                Intent i = new Intent(DaftarTransfer.this, FilterTransfer.class);
                i.putExtra("where_rekeningasalcentang", where_rekeningasalcentang);
                i.putExtra("where_rekeningasal", where_rekeningasal);
                i.putExtra("where_rekeningtujucentang", where_rekeningtujucentang);
                i.putExtra("where_rekeningtuju", where_rekeningtuju);
                i.putExtra("where_tanggal", where_tanggal);
                i.putExtra("where_tgldari", where_tgldari);
                i.putExtra("where_tglsampai", where_tglsampai);
                i.putExtra("where_last1000", where_last1000);
                i.putExtra("sortasc_tanggal", sortasc_tanggal);
                i.putExtra("sortasc_total", sortasc_total);
                i.putExtra("sortdesc_total", sortdesc_total);
                i.putExtra("where_usernamecabang", where_usernamecabang);
                i.putExtra("where_username", where_username);
                i.putExtra("where_kodecabang", where_kodecabang);
                startActivityForResult(i, FILTERTRANSFER);
                return true;
            case R.id.mnuCheckAll:
                togglePilihHapusSemua();
                return true;
            case R.id.mnuHapus:
                String sPasswd = Utils.BacaSetting(DaftarTransfer.this,"Passwd");

                // With no "Passwd" setting, the confirmation shows directly; otherwise it shows
                // only after Utils.TanyaPasswd returns a nonzero value.
                if (sPasswd.isEmpty()) {
                    konfirmasiHapus();
                } else {
                    Utils.TanyaPasswd(DaftarTransfer.this, getResources().getString(R.string.password_popup_hapustransfer), new Utils.ListenerPasswd() {
                        @Override
                        public void onReturnValue(int ret) {
                            if (ret != 0) {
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

    private void goInputTransfer(View v, int position) {
        // The row's _no, username and branch come from the tapped view's labels, which the adapter
        // fills from the row map.
        String no = ((TextView) v.findViewById(R.id.lblNo)).getText().toString();
        String sUsername = ((TextView) v.findViewById(R.id.lblUsername)).getText().toString();
        String sKodeCabang = ((TextView) v.findViewById(R.id.lblKodeCabang)).getText().toString();

        isDirty = false;
        // The position and _no are kept for onResume, which rereads this row and replaces it by
        // _no.
        posInputTransfer = position;
        noInputTransfer = no;
        Intent a = new Intent(DaftarTransfer.this, InputTransfer.class);
        a.putExtra("_no", no);
        a.putExtra("_username", sUsername);
        a.putExtra("_kodecabang", sKodeCabang);
        startActivity(a);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled filter screen leaves the filter and the list unchanged.
        if (resultCode==RESULT_CANCELED) return;

        if (requestCode == FILTERTRANSFER && resultCode == RESULT_OK) {
            // Each filter value is replaced by the returned extra, and flags missing from the
            // result become false.
            where_rekeningasalcentang = data.getBooleanExtra("where_rekeningasalcentang", false);
            where_rekeningtujucentang = data.getBooleanExtra("where_rekeningtujucentang", false);
            where_rekeningasal = data.getStringExtra("where_rekeningasal");
            where_rekeningtuju = data.getStringExtra("where_rekeningtuju");
            where_tanggal = data.getBooleanExtra("where_tanggal", false);
            where_tgldari = data.getStringExtra("where_tgldari");
            where_tglsampai = data.getStringExtra("where_tglsampai");
            where_last1000 = data.getBooleanExtra("where_last1000", false);
            sortasc_tanggal = data.getBooleanExtra("sortasc_tanggal", false);
            sortasc_total = data.getBooleanExtra("sortasc_total", false);
            sortdesc_total = data.getBooleanExtra("sortdesc_total", false);
            where_usernamecabang = data.getBooleanExtra("where_usernamecabang", false);
            where_username = data.getStringExtra("where_username");
            where_kodecabang = data.getStringExtra("where_kodecabang");
            sortasc_username = data.getBooleanExtra("sortasc_username", false);
            sortdesc_username = data.getBooleanExtra("sortdesc_username", false);

            // The query is rebuilt from the new flags and read from page 0, since the old rows no
            // longer match.
            susunWhere();

            halaman = 0;
            BacaData();
        }
    }

    private void susunWhere() {
        // The base clause keeps every row except _no -1 and rows dated on or before
        // GlobalVars.TGLBAHEULA; the other clauses are ANDed onto it.
        sWhere = " WHERE tbtransfer._no<>-1 AND Tanggal>'" + GlobalVars.TGLBAHEULA + "' ";
        sOrder = " ";
        sLimit = " ";
        sLimitKetSummary = "";

        if (where_rekeningasalcentang && !where_rekeningasal.isEmpty()) {
            sWhere += " AND RekeningAsal='" + Utils.valid(where_rekeningasal) + "' ";
        }

        if (where_rekeningtujucentang && !where_rekeningtuju.isEmpty()) {
            sWhere += " AND RekeningTuju='" + Utils.valid(where_rekeningtuju) + "' ";
        }

        if (where_tanggal) {
            // The dates are converted with indoDateToDBDate, and slashes become dashes; with >=
            // and <=, both end dates are included in the range.
            sWhere += " AND Tanggal>='" + Utils.indoDateToDBDate(where_tgldari).replace("/","-") + "' "
                    + " AND Tanggal<='" + Utils.indoDateToDBDate(where_tglsampai).replace("/","-") + "' ";
        }

        if (where_usernamecabang) {
            if (!where_username.isEmpty())
                sWhere += " AND (Username='" + Utils.valid(where_username) + "' OR Username='') ";
            if (!where_kodecabang.isEmpty())
                sWhere += " AND (KodeCabang='" + Utils.valid(where_kodecabang) + "' OR KodeCabang='') ";
        }

        if (where_last1000) {
            sLimit = " LIMIT 0," + GlobalVars.JumlahItemPerLoading + " ";
        }

        if (sortasc_tanggal) {
            sOrder = " ORDER BY Tanggal ASC, Waktu ASC ";
        } else if (sortasc_total) {
            sOrder = " ORDER BY JumlahTransfer ASC ";
        } else if (sortdesc_total) {
            sOrder = " ORDER BY JumlahTransfer DESC ";
        } else if (sortasc_username) {
            sOrder = " ORDER BY Username ASC ";
        } else if (sortdesc_username) {
            sOrder = " ORDER BY Username DESC ";
        }

        // Date and time in descending order are always the last sort keys. For example,
        // sortasc_total gives " ORDER BY JumlahTransfer ASC , tbtransfer.Tanggal DESC,
        // tbtransfer.Waktu DESC ".
        if (!sOrder.trim().isEmpty())
            sOrder += ", tbtransfer.Tanggal DESC, tbtransfer.Waktu DESC ";
        else
            sOrder = " ORDER BY tbtransfer.Tanggal DESC, tbtransfer.Waktu DESC ";
    }

    public void BacaData() {
        try {
            // When the list has no children, getChildAt(0) is null, the exception is swallowed,
            // and the previously saved position is kept.
            firstVisiblePosition = lstDaftar.getFirstVisiblePosition();
            topEdge = lstDaftar.getChildAt(0).getTop();
        } catch (Exception ex) {}

        // Before a later page is added, the last row is dropped: it is the empty placeholder row
        // that was appended when the previous page came back full, so it must not stay in the
        // middle of the list. It is found by its empty _no, since deleted rows may leave less
        // than a full page before it.
        if (halaman <= 0) {
            arrList.clear();
        } else {
            if (arrList.size() > 0 && arrList.get(arrList.size() - 1).get(FIELD_NO).isEmpty())
                arrList.remove(arrList.size() - 1);
        }

        DBHelper dbh = new DBHelper(DaftarTransfer.this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
        SQLiteDatabase db = dbh.getWritableDatabase();
        // A one-row probe finds out whether any transfer exists at all, which decides whether the
        // summary and filter text are shown.
        Cursor cTransfer = db.rawQuery("SELECT * FROM tbtransfer WHERE Tanggal>'" + GlobalVars.TGLBAHEULA + "' LIMIT 0,1", null);

        if (cTransfer != null) {
            if (cTransfer.moveToFirst()) {
                // When transfers appear after there were none, the default limit is turned on
                // again, because ketFilter turned it off while the table was empty.
                if (bBelumAdaTransfer) {
                    where_last1000 = true;
                }
                bBelumAdaTransfer = false;
            } else {
                bBelumAdaTransfer = true;
            }
        } else bBelumAdaTransfer = true;
        cTransfer.close();

        // The offset is the number of rows already held, so rows deleted since the last page are
        // not skipped. For example, with 50 items per page and 100 rows held, " LIMIT 100,50 ".
        sLimit = " LIMIT " + arrList.size() + "," + GlobalVars.JumlahItemPerLoading + " ";
        sLimitKetSummary = "";

        // With the limit on, the rows held never go past DefaultMax. For example, with 50 rows per
        // page, DefaultMax 1000 and 980 rows held, sLimit becomes " LIMIT 980,20 ".
        if (where_last1000) {
            if (arrList.size() + GlobalVars.JumlahItemPerLoading > GlobalVars.DefaultMax) {
                sLimit = " LIMIT " + arrList.size() + "," + (GlobalVars.DefaultMax - arrList.size()) + " ";
            }
            // The summary covers the same first DefaultMax rows as the list; without the limit,
            // sLimitKetSummary stays empty and the summary covers every matching row.
            sLimitKetSummary = " LIMIT 0," + GlobalVars.DefaultMax;
        }

        // This is a fallback base clause in case sWhere is blank.
        if (sWhere.trim().equals(""))
            sWhere = " WHERE tbtransfer._no<>-1 AND Tanggal>'" + GlobalVars.TGLBAHEULA + "' ";
        sQuery = "SELECT * FROM tbtransfer " + sWhere + sOrder + " #LIMIT# ";
        Log.e("QUERY TRANSFER:", sQuery);
        Cursor c = db.rawQuery(sQuery.replace("#LIMIT#", sLimit), null);

        // The summary is recalculated only for the first page, because later pages come from the
        // same query and leave the totals unchanged.
        if (halaman <= 0) {
            ketSummary(sQuery.replace("#LIMIT#", sLimitKetSummary));
        }

        if (c != null) {
            if (c.moveToFirst()) {
                int iCountRow = 0;
                do {
                    String no = c.getString(c.getColumnIndexOrThrow(FIELD_NO));
                    String sTanggal = c.getString(c.getColumnIndexOrThrow(FIELD_TANGGAL));
                    String sRekening = c.getString(c.getColumnIndexOrThrow(FIELD_REKENINGASAL));
                    String sRekening2 = c.getString(c.getColumnIndexOrThrow(FIELD_REKENINGTUJU));
                    double dJumlah = c.getDouble(c.getColumnIndexOrThrow(FIELD_JUMLAHTRANSFER));
                    double dBiaya = c.getDouble(c.getColumnIndexOrThrow(FIELD_BIAYATRANSFER));
                    Log.e("QUERY TRANSFER", "rec: " + sTanggal);
                    String sUsername = c.getString(c.getColumnIndexOrThrow(FIELD_USERNAME));
                    String sKodeCabang = c.getString(c.getColumnIndexOrThrow(FIELD_KODECABANG));
                    String sUsernameCabang = sUsername + (sKodeCabang.isEmpty() ? "" : ", " + sKodeCabang);

                    // This applies the same blanking of username and branch as the row patch in
                    // onResume, so both paths produce the same maps.
                    if (sUsername.isEmpty() || sUsername.equals(GlobalVars.SETTING_USERNAME)) {
                        sUsername = "";
                        sUsernameCabang = "";
                    }

                    if (sUsername.isEmpty()) sKodeCabang = "";
                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put(FIELD_NO, no);
                    map.put(FIELD_REKENINGASAL, sRekening);
                    map.put(FIELD_REKENINGTUJU, sRekening2);
                    map.put(FIELD_TANGGAL, Utils.DBDateToIndoDate(sTanggal));

                    // Negative amounts are shown as their absolute value in parentheses. For
                    // example, -2500 is shown as the formatted 2500 inside "(...)".
                    if (dJumlah < 0)
                        map.put(FIELD_JUMLAHTRANSFER, "(" + Utils.formatCur(-dJumlah) + ")");
                    else
                        map.put(FIELD_JUMLAHTRANSFER, Utils.formatCur(dJumlah));

                    if (dBiaya == 0) map.put(FIELD_BIAYATRANSFER, "");
                    else map.put(FIELD_BIAYATRANSFER, "(" + Utils.formatCur(dBiaya) + ")");

                    map.put(FIELD_FLAGHAPUS, "0");
                    map.put(FIELD_USERNAMECABANG, sUsernameCabang);
                    map.put(FIELD_USERNAME, sUsername);
                    map.put(FIELD_KODECABANG, sKodeCabang);
                    arrList.add(map);

                    iCountRow++;
                } while (c.moveToNext());

                // Only a full page can have more rows after it, so only then is the blank
                // placeholder row appended.
                if (iCountRow >= GlobalVars.JumlahItemPerLoading) {
                    HashMap<String, String> map2 = new HashMap<String, String>();
                    map2.put(FIELD_NO, "");
                    map2.put(FIELD_REKENINGASAL, "");
                    map2.put(FIELD_REKENINGTUJU, "");
                    map2.put(FIELD_TANGGAL, "");
                    map2.put(FIELD_JUMLAHTRANSFER, "");
                    map2.put(FIELD_BIAYATRANSFER, "");
                    map2.put(FIELD_FLAGHAPUS, "0");
                    map2.put(FIELD_USERNAMECABANG, "");
                    map2.put(FIELD_USERNAME, "");
                    map2.put(FIELD_KODECABANG, "");
                    arrList.add(map2);
                } else {
                    // A short later page ends paging. A short first page leaves halaman at 0, so
                    // one more load runs when the user scrolls to the bottom, finds nothing and
                    // sets -1.
                    if (halaman > 0) halaman = -1;
                }
            } else {
                // An empty result sets -1 even for the first page, which stops the scroll listener
                // from trying to load more.
                halaman = -1;
            }
        } else {
            halaman = -1;
        }
        c.close();
        dbh.close();

        // halaman 0 or -1 builds a new adapter over arrList; a positive page only notifies the
        // existing adapter of the appended rows.
        if (halaman <= 0) {
            setListView();
        } else {
            if (arrList.size() > 0) adapter.notifyDataSetChanged();
        }

        // Clearing isLoading lets the scroll listener start the next page load.
        isLoading = false;
        try {
            lstDaftar.setSelectionFromTop(firstVisiblePosition, topEdge);
        } catch (Exception ex) {}
    }

    private void ketSummary (String query) {
        double jumlah = 0.0;
        int banyak = 0;
        if (!bBelumAdaTransfer) {
            // The list query is wrapped as a subquery and only positive amounts are counted and
            // summed. For example, amounts 100, 50 and -30 give a count of 2 and a total of 150.
            query = "SELECT COUNT(tbt._no) JumlahNota, IFNULL(SUM(tbt.JumlahTransfer),0) Total FROM (" + query + ") tbt WHERE tbt.JumlahTransfer>0 ";
            DBHelper dbh = new DBHelper(DaftarTransfer.this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
            SQLiteDatabase db = dbh.getWritableDatabase();
            Cursor cSummary = db.rawQuery(query, null);

            if (cSummary != null) {
                if (cSummary.moveToFirst()) {
                    banyak = cSummary.getInt(cSummary.getColumnIndexOrThrow("JumlahNota"));
                    jumlah = cSummary.getDouble(cSummary.getColumnIndexOrThrow("Total"));
                }
            }
            cSummary.close();

            // The filter line is refreshed together with the summary, so both labels always
            // describe the same query.
            ketFilter();

            String transfer = getResources().getString(R.string.label_transfer);

            // When the bahasa resource is English and the count is 1, every "es" in the label is
            // replaced by "e".
            if (getResources().getString(R.string.bahasa).equals("English") && banyak == 1)
                transfer = transfer.replace("es", "e");

            String summary = getResources().getString(R.string.label_total) + " " + Utils.formatCur(jumlah) + " " + getResources().getString(R.string.label_dari_k) + " " + banyak + " " + transfer + ". ";
            lblSummary.setText(summary);
            lblSummary.setVisibility(View.VISIBLE);
        } else {
            // With no transfers the summary is hidden, and ketFilter shows the empty message and
            // resets the filters.
            lblSummary.setVisibility(View.GONE);
            ketFilter();
        }
    }

    private void ketFilter() {
        if (!bBelumAdaTransfer) {
            String filter = "";

            // The text starts with either the last-N wording or the all-transfers wording,
            // depending on where_last1000.
            if (where_last1000) {
                filter = getResources().getString(R.string.label_berdasarkan_last1000transfer) + " ";
            } else {
                filter = getResources().getString(R.string.label_semuatransfer) + " ";
            }

            if (where_tanggal) {
                filter += getResources().getString(R.string.label_tgl) + " " + where_tgldari + " ";
                // The end date is shown only when it differs from the start date, so a single-day
                // range shows one date.
                if (!TextUtils.equals(where_tglsampai, where_tgldari))
                    filter += getResources().getString(R.string.label_sd) + " " + where_tglsampai + " ";
            }

            if (where_rekeningasalcentang) {
                if (!where_rekeningasal.trim().isEmpty()) {
                    filter += getResources().getString(R.string.label_dari_k);
                    if (!where_rekeningasal.trim().isEmpty())
                        filter += " " + where_rekeningasal.trim() + " ";
                }
            }

            if (where_rekeningtujucentang) {
                if (!where_rekeningtuju.trim().isEmpty()) {
                    filter += getResources().getString(R.string.label_tuju_k);
                    if (!where_rekeningtuju.trim().isEmpty())
                        filter += " " + where_rekeningtuju.trim() + " ";
                }
            }

            // Username and branch are joined by ", " only when both are non-empty. For example,
            // "u1" and "C2" give "u1, C2 ".
            if (where_usernamecabang) {
                filter += getResources().getString(R.string.label_olehusername) + " " + where_username.trim();
                if (!where_username.trim().isEmpty() && !where_kodecabang.trim().isEmpty())
                    filter += ", ";

                filter += where_kodecabang + " ";
            }

            // Trimming removes the trailing space left by each part before the closing period is
            // added.
            lblFilter.setText(filter.trim() + ".");
        } else {
            // When the table is empty, every filter and sort flag goes back to its off value, so a
            // filter cannot hide the first transfers that arrive.
            lblFilter.setText(getResources().getString(R.string.ket_belumadatransfer));
            where_rekeningasalcentang = false;
            where_rekeningasal = "";
            where_rekeningtujucentang = false;
            where_rekeningtuju = "";
            where_tanggal = false;
            where_tgldari = "";
            where_tglsampai = "";
            where_last1000 = false;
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

    private void tampilModeHapus(boolean bTampil) {
        // Leaving delete mode clears every row's flag and restores the title, the up icon and the
        // filter menu item.
        if (!bTampil) {
            int jumlahBaris = arrList.size();
            for (int i = 0; i < jumlahBaris; i++) {
                arrList.get(i).put(FIELD_FLAGHAPUS, "0");
            }
            actionBar.setTitle(getResources().getString(R.string.title_daftartransfer));
            actionBar.setHomeAsUpIndicator(null);
            mnuFilter.setVisible(true);
            mnuHapus.setVisible(false);
            mnuCheckAll.setVisible(false);
        } else {
            // Entering delete mode shows a clear icon for home and swaps the filter item for the
            // delete and select-all items.
            actionBar.setHomeAsUpIndicator(R.drawable.ic_clear_white_24dp);
            mnuFilter.setVisible(false);
            mnuHapus.setVisible(true);
            mnuCheckAll.setVisible(true);
        }

        // The count is reset either way; on a long press, togglePilihHapus then counts the pressed
        // row as 1.
        jumPilih = 0;

        if (arrList.size() > 0) adapter.notifyDataSetChanged();

        // MainActivity.bSedangTampilPanelHapus follows the delete mode of this list.
        if (bTampil) MainActivity.bSedangTampilPanelHapus = true;
        else MainActivity.bSedangTampilPanelHapus = false;
    }

    private void togglePilihHapus(int position) {
        // FlagHapus holds "0" or "1" as text, so it is parsed before it is toggled.
        int toggle = Integer.valueOf(arrList.get(position).get(FIELD_FLAGHAPUS)).intValue();
        if (toggle == 0) {
            arrList.get(position).put(FIELD_FLAGHAPUS, "1");
            jumPilih += 1;
        } else {
            arrList.get(position).put(FIELD_FLAGHAPUS, "0");
            jumPilih -= 1;
            if (jumPilih <= 0) jumPilih = 0;
        }

        // arrList.size() includes a trailing placeholder when one is present, so in that case
        // picking each real row one at a time leaves bPilihSemua false.
        if (jumPilih == arrList.size())
            bPilihSemua = true;
        else
            bPilihSemua = false;

        // While delete mode is active, the action bar title shows only the number of selected
        // rows.
        actionBar.setTitle(jumPilih + "");
        adapter.notifyDataSetChanged();
    }

    private void togglePilihHapusSemua() {
        // If everything is already selected, a second press clears every flag.
        if (bPilihSemua) {
            jumPilih = 0;
            int jumlahBaris = arrList.size();
            for (int i = 0; i < jumlahBaris; i++) {
                arrList.get(i).put(FIELD_FLAGHAPUS, "0");
            }
            bPilihSemua = false;
        } else {
            int jumlahBaris = arrList.size();
            jumPilih = jumlahBaris;
            // For example, 51 rows whose last row is blank give a count of 50.
            if (jumlahBaris > 1) {
                // Baris terakhir kosong adalah penanda "muat lagi", tidak ikut dihitung
                int barisAkhir = jumlahBaris - 1;
                if (arrList.get(barisAkhir).get(FIELD_REKENINGASAL).isEmpty() && arrList.get(barisAkhir).get(FIELD_TANGGAL).isEmpty()) {
                    jumPilih -= 1;
                }
            }

            // Only rows with both an origin account and a date are flagged, so the blank
            // placeholder is never flagged.
            for (int i = 0; i < jumlahBaris; i++) {
                if (!arrList.get(i).get(FIELD_REKENINGASAL).isEmpty() && !arrList.get(i).get(FIELD_TANGGAL).isEmpty())
                    arrList.get(i).put(FIELD_FLAGHAPUS, "1");
            }
            bPilihSemua = true;
        }
        actionBar.setTitle(jumPilih + "");
        adapter.notifyDataSetChanged();
    }

    private void konfirmasiHapus() {
        AlertDialog.Builder builder = new AlertDialog.Builder(DaftarTransfer.this);
        builder.setTitle(getResources().getString(R.string.dialog_hapus));
        String[] pilihan={getResources().getString(R.string.dialog_ok), getResources().getString(R.string.dialog_batal) };
        // Choice 0 is OK and starts the delete task; choice 1 closes the dialog without changing
        // anything.
        builder.setItems(pilihan ,new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0)
                    new BackgroundHapusProgress().execute();
            }
        });
        builder.show();
    }

    /**
     * Deletes the flagged rows while a progress bar runs, then removes them from arrList and
     * refreshes the list. baris collects the deleted indexes, and bCabangLain notes rows that were
     * skipped.
     */
    class BackgroundHapusProgress extends CoroutinesAsyncTask<Integer, Integer, Integer> {
        private ProgressDialog pDialog;
        int idx = 0;
        ArrayList <Integer> baris = new ArrayList<Integer>();
        boolean bCabangLain = false;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(DaftarTransfer.this);
            pDialog.setMessage(getResources().getString(R.string.dialog_hapus_progress) + "...");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            // The maximum is the selected count, and idx reaches it because skipped rows are
            // counted too.
            pDialog.setMax(jumPilih);
            pDialog.show();
        }

        @Override
        public Integer doInBackground(Integer... params) {
            int flagHapus; String no, username;
            int jumlahBaris = arrList.size();

            for (int i = 0; i < jumlahBaris; i++) {
                flagHapus = Integer.valueOf(arrList.get(i).get(FIELD_FLAGHAPUS)).intValue();
                no = arrList.get(i).get(FIELD_NO);
                username = arrList.get(i).get(FIELD_USERNAME);

                if (flagHapus == 1) {
                    // Only rows with a blank displayed Username, meaning the current user's rows
                    // or rows without a user, are deleted, unless MainActivity.getPemilikUsaha is
                    // "1". Other rows set bCabangLain.
                    if (username.isEmpty() || MainActivity.getPemilikUsaha.equals("1")) {
                        baris.add(i);
                        DBHelper dbh = new DBHelper(DaftarTransfer.this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
                        SQLiteDatabase db = dbh.getWritableDatabase();
                        // The row's IDExim is recorded in tbtransferhapus with a 0 before the row
                        // is deleted, and each flagged row opens its own DBHelper.
                        db.execSQL("INSERT INTO tbtransferhapus SELECT IDExim, 0 FROM tbtransfer WHERE _no='" + no + "';");
                        db.execSQL("DELETE FROM tbtransfer WHERE _no='" + no + "';");
                        db.close();
                    } else {
                        bCabangLain = true;
                    }

                    // idx counts every flagged row, deleted or skipped, so the bar ends at
                    // jumPilih.
                    idx++;
                    pDialog.setProgress(idx);
                }
            }

            return null;
        }

        @Override
        public void onProgressUpdate(Integer... progress) {
            pDialog.setProgress(idx);
        }

        @Override
        public void onPostExecute(Integer result) {
            // Indexes are removed from the highest down, so earlier removals do not shift the
            // later ones. For example, baris [2, 5] removes index 5 first, then index 2.
            for (int i = baris.size() - 1; i >= 0; i--) {
                int j = baris.get(i);
                arrList.remove(j);
            }

            // When few rows remain, page 0 is reloaded, which refills the list and resets paging.
            if (arrList.size() == 0 || arrList.size() <= GlobalVars.JumlahMinBacaDataLagi) {
                halaman = 0;
                BacaData();
            }

            adapter.notifyDataSetChanged();

            if (bCabangLain) {
                Toast.makeText(DaftarTransfer.this, getResources().getString(R.string.cabang_tidakbisahapus), Toast.LENGTH_LONG).show();
            }

            isDirty = true;
            // MainActivity.bPerluUploadTransfer is set after any deletion task finishes.
            MainActivity.bPerluUploadTransfer = true;
            bModeHapus = false;
            MainActivity.bPauseCloud = false;
            // Delete mode ends, every remaining flag is cleared, and the summary is recalculated
            // for the remaining rows.
            tampilModeHapus(false);
            ketSummary(sQuery.replace("#LIMIT#", sLimitKetSummary));
            pDialog.dismiss();
        }
    }

    private void setListView() {
        // Keys and view ids are matched by index, so both arrays must keep the same order and
        // length: ten entries each.
        adapter = new TransferAdapter(DaftarTransfer.this, arrList, R.layout.listview_transfer,
                new String[] {FIELD_NO, FIELD_TANGGAL, FIELD_REKENINGASAL, FIELD_REKENINGTUJU, FIELD_JUMLAHTRANSFER, FIELD_BIAYATRANSFER, FIELD_FLAGHAPUS, FIELD_USERNAMECABANG, FIELD_USERNAME, FIELD_KODECABANG },
                new int[] {R.id.lblNo, R.id.lblTanggal, R.id.lblRekeningAsal, R.id.lblRekeningTuju, R.id.lblJumlahTransfer, R.id.lblBiayaTransfer, R.id.lblHapus, R.id.lblUsernameCabang, R.id.lblUsername, R.id.lblKodeCabang});
        lstDaftar.setAdapter(adapter);
    }

    private class TransferAdapter extends BaseAdapter {
        private Activity activity;
        private ArrayList<HashMap<String, String>> lists;
        private String[] fields;
        private int[] views;
        int layout;

        TransferAdapter(Activity activity, ArrayList<HashMap<String, String>> lists, int layout,String[] fields, int[] views) {
            this.activity = activity;
            this.layout = layout;
            this.lists = lists;
            this.fields = fields;
            this.views = views;
        }

        @Override
        public int getCount() {
            return lists.size();
        }

        @Override
        public Object getItem(int position) {
            // getItem returns the position itself rather than the row map; the click handlers read
            // the row from arrList or from the row view.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            HashMap<String, String> data = new HashMap<String, String>();

            // A recycled row view is reused, so each pass below must set the visibility of every
            // optional view for the current row.
            if (convertView == null) convertView = inflater.inflate(layout, null);

            data = lists.get(position);

            for (int i = 0; i < views.length; i++) {
                TextView f = (TextView) convertView.findViewById(views[i]);

                f.setText(data.get(fields[i]));

                // The origin-account entry also shows both select icons in delete mode and hides
                // them otherwise. A blank origin, as on the placeholder row, hides the label.
                if (fields[i].equals(FIELD_REKENINGASAL)) {
                    if (bModeHapus) {
                        ((ImageView) convertView.findViewById(R.id.imgUnselect)).setVisibility(View.VISIBLE);
                        ((ImageView) convertView.findViewById(R.id.imgSelect)).setVisibility(View.VISIBLE);
                    } else {
                        ((ImageView) convertView.findViewById(R.id.imgUnselect)).setVisibility(View.GONE);
                        ((ImageView) convertView.findViewById(R.id.imgSelect)).setVisibility(View.GONE);
                    }

                    if (!data.get(fields[i]).isEmpty()) {
                        f.setVisibility(View.VISIBLE);
                    } else {
                        f.setVisibility(View.GONE);
                    }
                } else if (fields[i].equals(FIELD_USERNAMECABANG)) {
                    // An empty username and branch line hides its label, icon and bottom padding.
                    // Text starting with "-->" keeps the label but hides the icon.
                    String str = data.get(fields[i]).trim();
                    if (str.equals("")) {
                        f.setVisibility(View.GONE);
                        ((ImageView) convertView.findViewById(R.id.imgUsernameCabang)).setVisibility(View.GONE);
                        ((TextView) convertView.findViewById(R.id.lblPaddingBottom3)).setVisibility(View.GONE);
                    } else {
                        f.setVisibility(View.VISIBLE);
                        if (str.startsWith("-->")) {
                            ((ImageView) convertView.findViewById(R.id.imgUsernameCabang)).setVisibility(View.GONE);
                        } else {
                            ((ImageView) convertView.findViewById(R.id.imgUsernameCabang)).setVisibility(View.VISIBLE);
                        }
                        ((TextView) convertView.findViewById(R.id.lblPaddingBottom3)).setVisibility(View.VISIBLE);
                    }
                }

                // An empty fee, which means zero, hides the fee label.
                if (fields[i].equals(FIELD_BIAYATRANSFER)) {
                    if (!data.get(fields[i]).isEmpty()) {
                        f.setVisibility(View.VISIBLE);
                    } else {
                        f.setVisibility(View.GONE);
                    }
                }

                // In delete mode this overrides the icon shown while handling the origin-account
                // entry, which comes earlier in the arrays: imgSelect is INVISIBLE for "0" and
                // VISIBLE for "1".
                if (fields[i].equals(FIELD_FLAGHAPUS)) {
                    if (bModeHapus) {
                        if (data.get(fields[i]).trim().equals("0")) {
                            ((ImageView) convertView.findViewById(R.id.imgSelect)).setVisibility(View.INVISIBLE);
                        } else {
                            ((ImageView) convertView.findViewById(R.id.imgSelect)).setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
            return convertView;
        }
    }
}

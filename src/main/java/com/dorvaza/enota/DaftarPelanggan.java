/*
 * Shows the customers stored in SQLite table tbpelanggan as a paged ListView, with filtering,
 * editing through InputPelanggan and multi-row deletion. susunWhere turns the static filter and
 * sort fields into SQL fragments, and BacaData reads one page at a time, using the current size of
 * arrList as the offset. The scroll listener asks for the next page until halaman becomes -1.
 * Editing records the tapped row's position, name and address so the result handler can refresh
 * that single row in place. Long-press delete mode marks rows through the FlagHapus value, and
 * BackgroundHapusProgress deletes them and logs each one to tbubahpelanggan. A Handler re-runs
 * loopingTask every second and reloads whenever MainActivity.bAdaDownloadPelanggan is set.
 */
package com.dorvaza.enota;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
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

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.dorvaza.enota.mod.CoroutinesAsyncTask;
import com.dorvaza.enota.mod.DBHelper;
import com.dorvaza.enota.mod.GlobalVars;
import com.dorvaza.enota.mod.Utils;
import com.dorvaza.enota.notification.NotificationConfig;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class DaftarPelanggan extends AppCompatActivity {
    /**
     * These names serve both as keys of each arrList row map and as column names read from the
     * cursor, so they must match tbpelanggan's columns and the adapter's fields array.
     */
    String FIELD_NAMA="Nama",FIELD_INISIAL="Inisial",FIELD_ALAMAT="Alamat",FIELD_TELEPON="Telepon",FIELD_FLAGHAPUS="FlagHapus";
    /**
     * Static, so the filter criteria outlive any one instance of this activity; they are sent to
     * FilterPelanggan, read by susunWhere and ketFilter, and cleared by ketFilter when the table
     * has no rows.
     */
    public static String where_nama="",where_alamat="",where_telepon="",where_extra="";
    /**
     * susunWhere checks sortasc_nama first, so ascending wins if both flags are true; when neither
     * is set, the default name-ascending order is used.
     */
    public static boolean sortasc_nama=false,sortdesc_nama=false;
    /**
     * Consumed and reset in onResume; it is set true after a delete finishes and again after an
     * edited row has been refreshed.
     */
    public static boolean isDirty=false;
    /**
     * Request code for FilterPelanggan, matched in onActivityResult.
     */
    int FILTERPELANGGAN=1000;
    /**
     * Separate request codes let onActivityResult tell a new customer (full reload) from an edit
     * (single-row refresh).
     */
    int INPUT_DAFTARPELANGGAN_BARU=2001,INPUT_DAFTARPELANGGAN_UBAH=2002;
    /**
     * -99 means no input is pending, -1 means a new customer is being entered, and a value of 0 or
     * more is the arrList index of the row being edited.
     */
    int posInputPelanggan = -99;
    /**
     * Name plus address is the key used to find the edited row again in tbpelanggan.
     */
    String namaInputPelanggan="",alamatInputPelanggan="";
    /**
     * True when tbpelanggan has no row at all, whatever the filter; BacaData sets it and
     * ketSummary then hides the summary.
     */
    boolean bBelumAdaPelanggan=false;
    ListView lstDaftar;
    FloatingActionButton fabTambah;
    TextView lblFilter,lblSummary;
    ActionBar actionBar;
    MenuItem mnuFilter,mnuHapus,mnuCheckAll;
    PelangganAdapter adapter;
    /**
     * While true, a tap toggles a row's selection instead of opening the editor, and the adapter
     * shows the selection images.
     */
    boolean bModeHapus=false;

    /**
     * Kept with a #LIMIT# placeholder so the same text can be run with a page limit in BacaData
     * and without one in ketSummary.
     */
    String sQuery="";
    /**
     * The adapter holds this same list object, so changes appear after notifyDataSetChanged.
     */
    ArrayList<HashMap<String, String>> arrList = new ArrayList<>();
    /**
     * Count of rows flagged for deletion; shown as the action bar title and used as the progress
     * dialog maximum.
     */
    int jumPilih=0;
    boolean bPilihSemua=false;
    String sWhere=" ",sOrder=" ORDER BY tbpelanggan.Nama ASC ";
    /**
     * Only a starting value; BacaData rebuilds it from the current list size before every query.
     */
    String sLimit=" LIMIT 0,"+GlobalVars.JumlahItemPerLoading+" ",sLimitKetSummary="";
    /**
     * Guards against a second page load starting from the scroll listener before BacaData
     * finishes; BacaData clears it at its end.
     */
    boolean isLoading = false;
    /**
     * Page counter: 0 or less reloads from scratch, a positive value appends the next page, and -1
     * means the last page has been read.
     */
    int halaman = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.pemisahCurrency();
        Utils.BacaSettingUmum(DaftarPelanggan.this);
        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowCustomEnabled(true);
        // A null indicator restores the theme's default up arrow; tampilModeHapus swaps it for a
        // clear icon in delete mode.
        actionBar.setHomeAsUpIndicator(null);
        setContentView(R.layout.activity_daftarpelanggan);

        lstDaftar=findViewById(R.id.lstDaftar);
        lblFilter=findViewById(R.id.lblFilter);
        lblSummary=findViewById(R.id.lblSummary);
        fabTambah=findViewById(R.id.fabTambah);

        if (!MainActivity.getPemilikUsaha.equals("1")) sWhere=" WHERE tbpelanggan.Nama<>'' ";

        // The filter fragments must exist before the first BacaData, which reads sWhere and
        // sOrder.
        susunWhere();
        halaman=0;
        BacaData();

        fabTambah.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Any half-finished delete mode is dropped, and posInputPelanggan -1 tells
                // onResume and onActivityResult that this is a new customer.
                bModeHapus=false;
                MainActivity.bPauseCloud=false;
                isDirty=false;
                posInputPelanggan=-1;
                Intent intent = new Intent(DaftarPelanggan.this, InputPelanggan.class);
                intent.putExtra("input_nama", "");
                intent.putExtra("input_alamat", "");
                intent.putExtra("input_telepon", "");
                intent.setAction(GlobalVars.ACTION_DAFTARPELANGGAN_BARU);
                // The result comes back to onActivityResult under INPUT_DAFTARPELANGGAN_BARU.
                startActivityForResult(intent,INPUT_DAFTARPELANGGAN_BARU);
            }
        });

        lstDaftar.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
                if (bModeHapus){
                    togglePilihHapus(position);
                }else {
                    // With no stored password, the editor opens at once; otherwise it opens only
                    // when the Utils.TanyaPasswd callback returns a non-zero value.
                    String passwd = Utils.BacaSetting(DaftarPelanggan.this, "Passwd");
                    if (passwd.isEmpty()) {
                        goUbahPelanggan(view, position);
                    } else {
                        Utils.TanyaPasswd(DaftarPelanggan.this,
                                getResources().getString(R.string.password_popup_ubahpelanggan),
                                new Utils.ListenerPasswd() {
                                    public void onReturnValue(int nilai) {
                                        if (nilai != 0) {
                                            goUbahPelanggan(view, position);
                                        }
                                    }
                                });
                    }
                }
            }
        });

        lstDaftar.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // A long press enters delete mode and selects the pressed row. Returning true
                // consumes the event, so onItemClick does not also toggle the same row back.
                if (!bModeHapus) {
                    bModeHapus=true;
                    // Set while rows are being selected and cleared on every path that leaves
                    // delete mode.
                    MainActivity.bPauseCloud=true;
                    tampilModeHapus(true);
                    togglePilihHapus(position);
                }
                return true;
            }
        });

        lstDaftar.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // The end-of-list check runs only when the scroll state changes, using the
                // positions saved by onScroll.
                this.currentScrollState = scrollState;
                this.isScrollCompleted();
            }
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                this.currentFirstVisibleItem = firstVisibleItem;
                this.currentVisibleItemCount = visibleItemCount;
                this.totalItem = totalItemCount;
            }

            private LinearLayout lBelow;
            private int currentFirstVisibleItem;
            private int currentVisibleItemCount;
            private int currentScrollState;
            private int totalItem;

            private void isScrollCompleted() {
                // True when the last item is visible and scrolling has stopped; for example,
                // totalItem 21, first 15 and visible 6 gives 21 - 15 = 6.
                if ((this.totalItem - currentFirstVisibleItem) == this.currentVisibleItemCount && this.currentScrollState == SCROLL_STATE_IDLE) {
                    if (currentFirstVisibleItem+currentVisibleItemCount==totalItem) {
                        // halaman -1 stops further loads once a short or empty page has been read;
                        // isLoading is raised before BacaData so a repeated event cannot start a
                        // second load.
                        if (!isLoading && halaman!=-1) {
                            isLoading = true;
                            halaman++;
                            BacaData();
                        }
                    }
                }
            }
        });
        // startRepeatingTask runs the polling task once right away, and from then on it reposts
        // itself.
        handler = new Handler();
        startRepeatingTask();
    }

    Handler handler;
    /**
     * Polls a flag owned by MainActivity once a second on this activity's Handler.
     */
    Runnable loopingTask = new Runnable() {
        @Override
        public void run() {
            try {
                if (MainActivity.bAdaDownloadPelanggan){
                    // The flag is cleared before reloading, so each signal causes exactly one
                    // reload.
                    MainActivity.bAdaDownloadPelanggan=false;
                    halaman=0;
                    BacaData();
                }
            } finally {
                // Rescheduling sits in finally so polling continues even if BacaData throws.
                handler.postDelayed(loopingTask, 1000);
            }
        }
    };

    /**
     * The first visible row and its pixel offset, captured by BacaData and restored after a reload
     * so the list does not jump.
     */
    int firstVisiblePosition=0,topEdge=0;
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Without removing the callback, the Handler would keep reposting loopingTask after the
        // activity is destroyed.
        stopRepeatingTask();
    }
    @Override
    public void onResume(){
        super.onResume();
        if (isDirty){
            isDirty=false;
            // For a new customer, the list is rebuilt from page 0 and scrolled to the top, because
            // the new row's sorted position is not known.
            if (posInputPelanggan==-1){
                posInputPelanggan=-99;
                namaInputPelanggan="";
                alamatInputPelanggan="";
                halaman=0;
                arrList.clear();
                BacaData();
                lstDaftar.setSelectionFromTop(0,0);
            }else if (posInputPelanggan>=0) {
                DBHelper dbHelper = new DBHelper(DaftarPelanggan.this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                String querySelect="SELECT * FROM tbpelanggan WHERE Nama='" + Utils.valid(namaInputPelanggan) + "' " +
                        "  AND Alamat='" + Utils.valid(alamatInputPelanggan) + "'";
                Cursor cursor = db.rawQuery(querySelect,null);

                // sLimitKetSummary is empty, so the count covers every matching row, not just the
                // loaded pages.
                ketSummary(sQuery.replace("#LIMIT#", sLimitKetSummary));

                if (cursor!=null && cursor.moveToFirst()){
                    String nama = cursor.getString(cursor.getColumnIndexOrThrow(FIELD_NAMA));
                    String inisial = Utils.getInisial(nama);
                    String alamat = cursor.getString(cursor.getColumnIndexOrThrow(FIELD_ALAMAT));
                    String telepon = cursor.getString(cursor.getColumnIndexOrThrow(FIELD_TELEPON));

                    HashMap<String, String> map = new HashMap<>();
                    map.put(FIELD_NAMA, nama);
                    map.put(FIELD_INISIAL, inisial);
                    map.put(FIELD_ALAMAT, alamat);
                    map.put(FIELD_TELEPON, telepon);
                    map.put(FIELD_FLAGHAPUS, "0");

                    // Replaces the map at the stored index, so the index must still refer to the
                    // same row in arrList.
                    arrList.set(posInputPelanggan,map);

                    adapter.notifyDataSetChanged();
                }
                posInputPelanggan=-99;
                namaInputPelanggan="";
                alamatInputPelanggan="";
                // Unlike the new-customer path, this leaves isDirty set after the row has been
                // refreshed.
                isDirty=true;
            }
        }
        // A username change reported by MainActivity forces a full reload from page 0.
        if (MainActivity.bRefreshKarenaUbahUsername){
            MainActivity.bRefreshKarenaUbahUsername=false;
            halaman=0;
            arrList.clear();
            BacaData();
            lstDaftar.setSelectionFromTop(0,0);
        }
    }


    /**
     * Takes the values from the tapped row's TextViews rather than from arrList, and stores the
     * position and the name and address key so the row can be refreshed after the edit.
     */
    private void goUbahPelanggan(final View view, final int position){
        String nama = ((TextView) view.findViewById(R.id.lblNama)).getText().toString();
        String alamat = ((TextView) view.findViewById(R.id.lblAlamat)).getText().toString();
        String telepon = ((TextView) view.findViewById(R.id.lblTelepon)).getText().toString();

        isDirty=false;
        posInputPelanggan=position;
        namaInputPelanggan=nama;
        alamatInputPelanggan=alamat;

        Intent intent = new Intent(DaftarPelanggan.this, InputPelanggan.class);
        intent.putExtra("input_nama", nama);
        intent.putExtra("input_alamat", alamat);
        intent.putExtra("input_telepon", telepon);
        intent.setAction(GlobalVars.ACTION_DAFTARPELANGGAN_UBAH);
        startActivityForResult(intent,INPUT_DAFTARPELANGGAN_UBAH);
    }




    void startRepeatingTask() {
        // Calls run directly, so the first check happens at once on the calling thread and later
        // checks every 1000 ms.
        loopingTask.run();
    }

    void stopRepeatingTask() {
        handler.removeCallbacks(loopingTask);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.daftarpelanggan, menu);
        // These items are kept for tampilModeHapus, which dereferences them, so the menu must be
        // created before delete mode is entered or left.
        mnuFilter=menu.findItem(R.id.mnuFilter);
        mnuCheckAll=menu.findItem(R.id.mnuCheckAll);
        mnuHapus=menu.findItem(R.id.mnuHapus);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.mnuFilter:
                // The current criteria are passed so FilterPelanggan can start from them; the new
                // ones return under FILTERPELANGGAN.
                Intent intent = new Intent(DaftarPelanggan.this, FilterPelanggan.class);
                intent.putExtra("where_nama", where_nama);
                intent.putExtra("where_alamat", where_alamat);
                intent.putExtra("where_telepon", where_telepon);
                intent.putExtra("sortasc_nama",sortasc_nama);
                intent.putExtra("sortdesc_nama",sortdesc_nama);
                startActivityForResult(intent,FILTERPELANGGAN);
                return true;
            case R.id.mnuCheckAll:
                togglePilihHapusSemua();
                return true;
            case R.id.mnuHapus:
                // The same password gate as editing: the delete confirmation appears directly or
                // only after a non-zero password callback.
                String passwd=Utils.BacaSetting(DaftarPelanggan.this,"Passwd");
                if (passwd.isEmpty()){
                    konfirmasiHapus();
                } else {
                    Utils.TanyaPasswd(DaftarPelanggan.this,
                            getResources().getString(R.string.password_popup_hapuspelanggan),
                            new Utils.ListenerPasswd() {
                                public void onReturnValue(int nilai) {
                                    if (nilai != 0) {
                                        konfirmasiHapus();
                                    }
                                }
                            });
                }
                return true;
            case android.R.id.home:
                // In delete mode the home button only leaves the mode and clears all flags;
                // otherwise it closes the activity.
                if (bModeHapus){
                    bModeHapus=false;
                    MainActivity.bPauseCloud=false;
                    tampilModeHapus(false);
                }else {
                    onBackPressed();
                    finish();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Starts from the clause that excludes empty names and adds one LIKE per non-empty filter,
     * each value passed through Utils.valid. For example, nama "ali" and telepon "08" give WHERE
     * tbpelanggan.Nama<>'' AND Nama LIKE '%ali%' AND Telepon LIKE '%08%'.
     */
    private void susunWhere(){
        sWhere=" WHERE tbpelanggan.Nama<>'' "; sOrder=" "; sLimit=" "; sLimitKetSummary="";

        if (!where_nama.isEmpty()){
            sWhere+=" AND Nama LIKE '%"+Utils.valid(where_nama)+"%' ";
        }
        if (!where_alamat.isEmpty()){
            sWhere+=" AND Alamat LIKE '%"+Utils.valid(where_alamat)+"%' ";
        }
        if (!where_telepon.isEmpty()){
            sWhere+=" AND Telepon LIKE '%"+Utils.valid(where_telepon)+"%' ";
        }
        if (sortasc_nama){
            sOrder=" ORDER BY Nama ASC ";
        }else if (sortdesc_nama){
            sOrder=" ORDER BY Nama DESC ";
        }
        // A chosen sort gets tbpelanggan.Nama ASC as a secondary key, for example "ORDER BY Nama
        // DESC , tbpelanggan.Nama ASC"; with no sort, the default name-ascending order is used.
        if (!sOrder.trim().isEmpty()) sOrder+=", tbpelanggan.Nama ASC ";
        else sOrder=" ORDER BY tbpelanggan.Nama ASC ";
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled result is ignored for every request code.
        if (resultCode == RESULT_CANCELED){ return; }
        if (requestCode == FILTERPELANGGAN) {
            if (resultCode == Activity.RESULT_OK) {
                // The returned criteria go into the static fields, so they persist, and paging
                // restarts at page 0 with the new WHERE and ORDER.
                where_nama=data.getStringExtra("where_nama");
                where_alamat=data.getStringExtra("where_alamat");
                where_telepon=data.getStringExtra("where_telepon");
                sortasc_nama=data.getBooleanExtra("sortasc_nama",false);
                sortdesc_nama=data.getBooleanExtra("sortdesc_nama",false);
                susunWhere();
                halaman=0;
                BacaData();
            }
        }else if (requestCode == INPUT_DAFTARPELANGGAN_BARU || requestCode == INPUT_DAFTARPELANGGAN_UBAH) {
            if (resultCode == Activity.RESULT_OK) {
                // Utils.SimpanPelanggan stores the editor's result; its return value is compared
                // with SIMPANPELANGGAN_DELETE to detect that the customer was removed.
                int hasilSimpan = Utils.SimpanPelanggan(data, DaftarPelanggan.this, Utils.SIMPANPELANGGAN_TIPE_DAFTARPELANGGAN, true);
                if (requestCode == INPUT_DAFTARPELANGGAN_BARU) {
                    posInputPelanggan=-99;
                    namaInputPelanggan="";
                    alamatInputPelanggan="";
                    halaman=0;
                    arrList.clear();
                    BacaData();
                    lstDaftar.setSelectionFromTop(0,0);
                    Log.e("onActivityResult_CUST","-1");
                }else if (requestCode == INPUT_DAFTARPELANGGAN_UBAH) {
                    // If the edit ended in a delete, indexes after the removed row shift, so the
                    // whole list is reloaded instead of patched.
                    if (hasilSimpan==Utils.SIMPANPELANGGAN_DELETE) {
                        posInputPelanggan=-99;
                        namaInputPelanggan="";
                        alamatInputPelanggan="";
                        halaman=0;
                        arrList.clear();
                        BacaData();
                        lstDaftar.setSelectionFromTop(0,0);
                    } else {
                        // The new name and address from the result locate the updated row, while
                        // posInputPelanggan, set in goUbahPelanggan, still says where it sits in
                        // arrList.
                        namaInputPelanggan = data.getStringExtra("input_nama");
                        alamatInputPelanggan = data.getStringExtra("input_alamat");

                        String querySelect;
                        // The ORDER BY follows the current sort direction, and only the first
                        // matching row is used.
                        if (sortdesc_nama){
                            querySelect = "SELECT * FROM tbpelanggan WHERE Nama='" + Utils.valid(namaInputPelanggan) + "' " +
                                    "  AND Alamat='" + Utils.valid(alamatInputPelanggan) + "' ORDER BY Nama DESC ";
                        } else {
                            querySelect = "SELECT * FROM tbpelanggan WHERE Nama='" + Utils.valid(namaInputPelanggan) + "' " +
                                    "  AND Alamat='" + Utils.valid(alamatInputPelanggan) + "' ORDER BY Nama ASC ";
                        }

                        DBHelper dbHelper = new DBHelper(DaftarPelanggan.this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
                        SQLiteDatabase db = dbHelper.getWritableDatabase();
                        Cursor cursor = db.rawQuery(querySelect, null);

                        ketSummary(sQuery.replace("#LIMIT#", sLimitKetSummary));

                        if (cursor != null && cursor.moveToFirst()) {
                            String nama = cursor.getString(cursor.getColumnIndexOrThrow(FIELD_NAMA));
                            String inisial = Utils.getInisial(nama);
                            String alamat = cursor.getString(cursor.getColumnIndexOrThrow(FIELD_ALAMAT));
                            String telepon = cursor.getString(cursor.getColumnIndexOrThrow(FIELD_TELEPON));

                            HashMap<String, String> map = new HashMap<>();
                            map.put(FIELD_NAMA, nama);
                            map.put(FIELD_INISIAL, inisial);
                            map.put(FIELD_ALAMAT, alamat);
                            map.put(FIELD_TELEPON, telepon);
                            map.put(FIELD_FLAGHAPUS, "0");

                            Log.e("posInputPelanggan",""+posInputPelanggan);
                            arrList.set(posInputPelanggan,map);
                            adapter.notifyDataSetChanged();
                        }
                        posInputPelanggan=-99;
                        namaInputPelanggan="";
                        alamatInputPelanggan="";
                        Log.e("onActivityResult_CUST",">=0");
                    }
                    // After every edit result, whether the row was saved or deleted, DaftarNota's
                    // static flags are set.
                    DaftarNota.isDirty=true;
                    DaftarNota.posInputNota=-1;
                }
            }
        }
    }

    /**
     * Fills arrList with one page of rows for the current filter; halaman 0 or less rebuilds the
     * list and the adapter, and a positive halaman appends to the existing list.
     */
    public void BacaData(){
        try {
            // getChildAt(0) is null when the list has no rows yet, so the resulting exception is
            // caught and the previous position is kept.
            firstVisiblePosition = lstDaftar.getFirstVisiblePosition();
            topEdge = lstDaftar.getChildAt(0).getTop();// top edge of the first visible row
        } catch (Exception ex){ }

        // Later pages first drop the trailing empty row that marks a full page, so it is neither
        // shown twice nor counted in the offset.
        if (halaman<=0){
            arrList.clear();
        }else{
            if (arrList.size()>0 && arrList.get(arrList.size()-1).get(FIELD_NAMA).isEmpty())
                arrList.remove(arrList.size()-1);// hapus yg sebelumnya
        }

        DBHelper dbHelper = new DBHelper(DaftarPelanggan.this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        // Probes for any row at all, ignoring the filter, to tell an empty table from a filter
        // with no matches.
        Cursor cursorx = db.rawQuery("SELECT * FROM tbpelanggan LIMIT 0,1", null);
        if(cursorx != null && cursorx.moveToFirst()){
            bBelumAdaPelanggan=false;
        }else{
            bBelumAdaPelanggan=true;
        }
        cursorx.close();

        // The offset is the number of rows already loaded. With a page size of 20, the first page
        // leaves 20 rows plus the empty row; that row is removed, giving LIMIT 20,20.
        sLimit=" LIMIT "+arrList.size()+"," +
                GlobalVars.JumlahItemPerLoading+" ";
        sLimitKetSummary="";

        if (sWhere.trim().equals("")) sWhere=" WHERE tbpelanggan.Nama<>'' ";
        // #LIMIT# is replaced with sLimit for the page query and with an empty string for the
        // count.
        sQuery = "SELECT * FROM tbpelanggan " + sWhere + sOrder+" #LIMIT# ";

        Log.e("QUERY PELANGGAN:",sQuery.replace("#LIMIT#", sLimit));
        Cursor cursor = db.rawQuery(sQuery.replace("#LIMIT#", sLimit), null);

        // The total is recounted only on a fresh load, not for appended pages.
        if (halaman<=0) {
            ketSummary(sQuery.replace("#LIMIT#", sLimitKetSummary));
        }

        if (cursor!=null && cursor.moveToFirst()){
            int jumlahItem=0;
            do {
                String nama = cursor.getString(cursor.getColumnIndexOrThrow(FIELD_NAMA));
                String inisial = Utils.getInisial(nama);
                String alamat = cursor.getString(cursor.getColumnIndexOrThrow(FIELD_ALAMAT));
                String telepon = cursor.getString(cursor.getColumnIndexOrThrow(FIELD_TELEPON));

                HashMap<String, String> map = new HashMap<>();
                map.put(FIELD_NAMA, nama);
                map.put(FIELD_INISIAL, "" + inisial);
                map.put(FIELD_ALAMAT, alamat);
                map.put(FIELD_TELEPON, telepon);
                map.put(FIELD_FLAGHAPUS, "0");
                arrList.add(map);
                jumlahItem++;
            }while (cursor.moveToNext());
            // A full page gets an empty row appended; the adapter hides its empty texts. A short
            // later page sets halaman to -1, while a short first page leaves 0, so one more scroll
            // runs a query that returns nothing and then sets -1.
            if (jumlahItem>=GlobalVars.JumlahItemPerLoading){
                // empty row at the end of a full page
                HashMap<String, String> map = new HashMap<>();
                map.put(FIELD_NAMA, "");
                map.put(FIELD_INISIAL, "");
                map.put(FIELD_ALAMAT, "");
                map.put(FIELD_TELEPON, "");
                map.put(FIELD_FLAGHAPUS, "0");
                arrList.add(map);
            }else{
                if (halaman>0) halaman=-1;
            }
        }else{
            halaman=-1;
        }
        cursor.close();
        dbHelper.close();

        // A fresh load replaces the adapter; an appended page only notifies the existing one.
        if (halaman<=0){
            setListView();
        }else if (arrList.size()>0) {
            adapter.notifyDataSetChanged();
        }

        // The load flag is cleared before the saved scroll position is restored; the restore may
        // throw and is caught, like the capture.
        isLoading=false;
        try {
            lstDaftar.setSelectionFromTop(firstVisiblePosition, topEdge);
        }catch(Exception ex){ }
    }

    /**
     * Counts the rows of the given query wrapped as a subquery. Callers pass sQuery with no limit,
     * so the total covers all matching rows.
     */
    private void ketSummary(String sQueryParam){
        if (bBelumAdaPelanggan) {
            lblSummary.setVisibility(View.GONE);
            ketFilter();
        }else{
            int jumlah=0;
            String sQueryCount="SELECT COUNT(tbt.Nama) JumlahPelanggan FROM ("+sQueryParam+") tbt";
            DBHelper dbHelper = new DBHelper(DaftarPelanggan.this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            Cursor cursor = db.rawQuery(sQueryCount, null);
            if (cursor!=null && cursor.moveToFirst()){
                jumlah=cursor.getInt(cursor.getColumnIndexOrThrow("JumlahPelanggan"));
            }
            cursor.close();
            String s=getResources().getString(R.string.label_pelanggan);
            // For English and a count of 1, every "es" in the label text is replaced by "e".
            if (getResources().getString(R.string.bahasa).equals("English") && jumlah==1) s=s.replace("es","e");

            String txt=getResources().getString(R.string.label_total)+
                    " "+jumlah+" "+s+". ";

            ketFilter();
            lblSummary.setText(txt);
            lblSummary.setVisibility(View.VISIBLE);
        }
    }

    /**
     * When the table is empty, this only resets the static filters and sort flags, so the next
     * load is unfiltered. Otherwise it writes the filter label: the "all customers" text, or the
     * search text followed by the criteria.
     */
    private void ketFilter(){
        String txt2;
        if (bBelumAdaPelanggan) {
            where_nama="";where_alamat="";where_telepon="";
            sortasc_nama=false;sortdesc_nama=false;
        }else{
            txt2=getResources().getString(R.string.label_semuapelanggan) + " ";
            if (!(where_nama+where_alamat+where_telepon).trim().isEmpty()){
                txt2 = getResources().getString(R.string.label_cari)+" ";
                txt2 += where_nama.trim();
                if (!where_nama.trim().isEmpty() && !where_alamat.trim().isEmpty()){
                    txt2+=", ";
                }
                if (!where_alamat.isEmpty()){
                    txt2 += " "+where_alamat+" ";
                }
                if (!where_telepon.isEmpty()){
                    txt2 += " "+where_telepon+" ";
                }
                // Collapses double spaces. For example, nama "ali" and alamat "jl" become "<search
                // text> ali,  jl " and then "<search text> ali, jl ", which is shown trimmed with
                // a period.
                txt2 = txt2.replace("  "," ");
            }
            lblFilter.setText(txt2.trim() + ".");
        }
    }

    /**
     * false clears every row's flag and restores the title, the up icon and the filter menu; true
     * shows the clear icon and the delete and select-all items. Both reset jumPilih.
     */
    private void tampilModeHapus(boolean bTampil) {
        if (!bTampil){
            int ix=0,j=arrList.size();
            for (ix=0;ix<j;ix++){
                arrList.get(ix).put(FIELD_FLAGHAPUS,"0");
            }
            actionBar.setTitle(getResources().getString(R.string.title_daftarpelanggan));
            actionBar.setHomeAsUpIndicator(null);
            mnuFilter.setVisible(true);
            mnuHapus.setVisible(false);
            mnuCheckAll.setVisible(false);
        }else{
            actionBar.setHomeAsUpIndicator(R.drawable.ic_clear_white_24dp);
            mnuFilter.setVisible(false);
            mnuHapus.setVisible(true);
            mnuCheckAll.setVisible(true);
        }
        jumPilih=0;
        // The adapter is created by the first BacaData, and notifying it is skipped when there are
        // no rows.
        if (arrList.size()>0) adapter.notifyDataSetChanged();
    }

    /**
     * Flips one row between "0" and "1" and adjusts jumPilih, which never goes below 0.
     * bPilihSemua is true only when the count equals arrList.size(), a size that includes any
     * trailing empty row.
     */
    private void togglePilihHapus(int position){
        if (Integer.valueOf(arrList.get(position).get(FIELD_FLAGHAPUS))==0){
            arrList.get(position).put(FIELD_FLAGHAPUS,"1");
            jumPilih++;
        }else {
            arrList.get(position).put(FIELD_FLAGHAPUS,"0");
            jumPilih--;if (jumPilih<=0) jumPilih=0;
        }
        if (jumPilih==arrList.size()){
            bPilihSemua=true;
        }else{
            bPilihSemua=false;
        }
        actionBar.setTitle(""+jumPilih);
        adapter.notifyDataSetChanged();
    }
    /**
     * If everything is already selected, all flags are cleared. Otherwise, every row with a
     * non-empty name and initial is flagged, and the count leaves out a trailing empty row. For
     * example, 20 rows plus the empty row give jumPilih 20.
     */
    private void togglePilihHapusSemua(){
        int ix=0,j=0;
        if (bPilihSemua) {
            jumPilih=0;
            j=arrList.size();
            for (ix=0;ix<j;ix++){
                arrList.get(ix).put(FIELD_FLAGHAPUS,"0");
            }
            bPilihSemua=false;
        }else {
            j=arrList.size();
            jumPilih=j;
            if (j>1){
                if (arrList.get(j-1).get(FIELD_INISIAL).isEmpty() && arrList.get(j-1).get(FIELD_NAMA).isEmpty()) jumPilih--;
            }
            for (ix=0;ix<j;ix++){
                if (!arrList.get(ix).get(FIELD_INISIAL).isEmpty() && !arrList.get(ix).get(FIELD_NAMA).isEmpty())
                    arrList.get(ix).put(FIELD_FLAGHAPUS,"1");
            }
            bPilihSemua=true;
        }
        actionBar.setTitle(""+jumPilih);
        adapter.notifyDataSetChanged();
    }

    /**
     * A two-entry list dialog: entry 0 (OK) starts the background delete, and entry 1 does
     * nothing.
     */
    private void konfirmasiHapus(){
        AlertDialog.Builder builder =
                new AlertDialog.Builder(DaftarPelanggan.this);
        builder.setTitle(getResources().getString(R.string.dialog_hapus));
        builder.setItems(new CharSequence[]
                        {getResources().getString(R.string.dialog_ok),
                                getResources().getString(R.string.dialog_batal)},
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which){
                            case 0:
                                BackgroundHapusProgress bprogress=new BackgroundHapusProgress();
                                bprogress.execute();
                                break;
                            case 1:
                                break;
                        }
                    }
                });
        builder.show();
    }

    /**
     * Deletes the flagged rows from the database, records their indexes in baris, and then removes
     * them from arrList on completion; idx counts rows deleted so far for the progress bar.
     */
    class BackgroundHapusProgress extends CoroutinesAsyncTask<Integer, Integer, Integer> {
        private ProgressDialog pDialog;

        int idx=0;
        ArrayList<Integer> baris=new ArrayList<Integer>();

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // The dialog cannot be cancelled, and its maximum is the current selection count.
            pDialog = new ProgressDialog(DaftarPelanggan.this);
            pDialog.setMessage(getResources().getString(R.string.dialog_hapus_progress)+"...");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            pDialog.setMax(jumPilih);
            pDialog.show();
        }

        @Override
        public Integer doInBackground(Integer... a) {
            int sizee=arrList.size();
            // Scans every row and handles only those flagged "1". The delete matches on name and
            // address, so every table row sharing both values is removed.
            for (int i=0;i<sizee;i++){
                int fl=Integer.valueOf(arrList.get(i).get(FIELD_FLAGHAPUS));
                String sNama=arrList.get(i).get(FIELD_NAMA);
                String sAlamat=arrList.get(i).get(FIELD_ALAMAT);
                if (fl==1){
                    baris.add(i);
                    DBHelper dbHelper = new DBHelper(DaftarPelanggan.this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
                    SQLiteDatabase db = dbHelper.getWritableDatabase();
                    db.execSQL("DELETE FROM tbpelanggan WHERE Nama='"+Utils.valid(sNama)+"' AND Alamat='"+Utils.valid(sAlamat)+"';");

                    //SIMPAN KE TABEL EXIM
                    Calendar calendar = Calendar.getInstance();
                    @SuppressLint("SimpleDateFormat") SimpleDateFormat formatTgl = new SimpleDateFormat("yyyy-MM-dd");
                    @SuppressLint("SimpleDateFormat") SimpleDateFormat formatWkt = new SimpleDateFormat("HH:mm:ss");
                    String Tanggal=formatTgl.format(calendar.getTime());
                    String Waktu=formatWkt.format(calendar.getTime());

                    ContentValues valuesEXIM = new ContentValues();
                    valuesEXIM.put("Tanggal", Tanggal);
                    valuesEXIM.put("Waktu", Waktu);
                    valuesEXIM.put("Keterangan", "~d");
                    valuesEXIM.put("PrevNama", "");
                    valuesEXIM.put("PrevAlamat", "");
                    valuesEXIM.put("PrevTelepon", "");
                    valuesEXIM.put("Nama", sNama);
                    valuesEXIM.put("Alamat", sAlamat);
                    valuesEXIM.put("Telepon", "");
                    valuesEXIM.put("_extra_", "");
                    // IDExim is Utils.getTglWktEXIM() followed by an MD5 of a random number joined
                    // with the Firebase id.
                    valuesEXIM.put("IDExim", Utils.getTglWktEXIM() +
                            Utils.md5(Utils.AngkaAcak(999999) + NotificationConfig.FirebaseId));
                    valuesEXIM.put("KodeCabang", GlobalVars.SETTING_KODECABANG);
                    valuesEXIM.put("Username", GlobalVars.SETTING_USERNAME);
                    valuesEXIM.put("bUpload", 0);
                    db.insert("tbubahpelanggan", null, valuesEXIM);
                    //SIMPAN KE TABEL EXIM - OK

                    db.close();

                    // Each deleted row opens and closes its own database connection and advances
                    // the progress bar by one.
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
        public void onPostExecute(Integer hasil) {
            // pengurutan agar mulai dari yg paling bawah, jadi tidak error bila bbrp item dalam posisi terurut
            // sehingga klo dari atas, bisa2 saat index dihapus untuk baris 2, dan baris 8 maka hanya ke hapus index 9, krn index 8 udah berganti
            for (int i=baris.size()-1;i>=0;i--){
                // The indexes in baris are in ascending order because they were collected during a
                // forward scan.
                int item=baris.get(i);
                arrList.remove(item);
            }
            // When few rows remain (at most JumlahMinBacaDataLagi), the list is reloaded from page
            // 0 to fill the screen again.
            if (arrList.size()==0 || arrList.size()<=GlobalVars.JumlahMinBacaDataLagi) {
                halaman=0;
                BacaData();
            }
            // Marks the data as changed, leaves delete mode, which clears the flags and the title,
            // and recounts the total before closing the dialog.
            adapter.notifyDataSetChanged(); isDirty=true;
            bModeHapus=false;MainActivity.bPauseCloud=false;
            tampilModeHapus(false);
            ketSummary(sQuery.replace("#LIMIT#", sLimitKetSummary));
            pDialog.dismiss();
        }
    }

    /**
     * The adapter is given arrList itself, so later changes to the list show after
     * notifyDataSetChanged.
     */
    private void setListView() {
        adapter = new PelangganAdapter(DaftarPelanggan.this, arrList,
                R.layout.listview_pelanggan,
                new String[]{FIELD_NAMA,FIELD_INISIAL,FIELD_ALAMAT,FIELD_TELEPON,FIELD_FLAGHAPUS},
                new int[]{R.id.lblNama,R.id.lblInisial,R.id.lblAlamat,R.id.lblTelepon,R.id.lblHapus});

        lstDaftar.setAdapter(adapter);
    }

    /**
     * Binds fields[i] to views[i] for each row, so both arrays must have the same length and
     * order.
     */
    private class PelangganAdapter extends BaseAdapter {

        private Activity activity;
        int layout;
        private ArrayList<HashMap<String, String>> lists;
        private String[] fields;
        private int[] views;

        PelangganAdapter(Activity a, ArrayList<HashMap<String, String>> list,
                         int layout, String[] fr, int[] to) {
            activity = a;
            this.layout=layout;
            lists = list;
            fields = fr;
            views = to;
        }
        @Override
        public int getCount() {
            return lists.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position rather than the row map.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A recycled convertView is reused; a new view is inflated only when none is given.
            if (convertView == null) convertView = inflater.inflate(layout, null);

            HashMap<String, String> map = new HashMap<>();
            map = lists.get(position);

            for (int ii = 0; ii < views.length; ii++) {
                TextView txtItem = convertView.findViewById(views[ii]);
                // Every bound view, lblHapus included, receives its field's text; lblHapus
                // therefore shows "0" or "1".
                txtItem.setText(map.get(fields[ii]));

                if (fields[ii].equals(FIELD_NAMA)) {
                    // In delete mode both selection images are shown here. The FlagHapus branch,
                    // which comes last in the fields array, then hides imgSelect for unselected
                    // rows, so this order must be kept.
                    if (bModeHapus){
                        ((ImageView) convertView.findViewById(R.id.imgUnselect)).setVisibility(View.VISIBLE);
                        ((ImageView) convertView.findViewById(R.id.imgSelect)).setVisibility(View.VISIBLE);
                    }else{
                        ((ImageView) convertView.findViewById(R.id.imgUnselect)).setVisibility(View.GONE);
                        ((ImageView) convertView.findViewById(R.id.imgSelect)).setVisibility(View.GONE);
                    }
                    // The empty row appended after a full page has an empty name, so its name view
                    // is hidden.
                    if (!map.get(fields[ii]).isEmpty()){
                        txtItem.setVisibility(View.VISIBLE);
                    }else{
                        txtItem.setVisibility(View.GONE);
                    }
                }
                if (fields[ii].equals(FIELD_ALAMAT)) {
                    if (!map.get(fields[ii]).isEmpty()){
                        txtItem.setVisibility(View.VISIBLE);
                    }else{
                        txtItem.setVisibility(View.GONE);
                    }
                }
                if (fields[ii].equals(FIELD_TELEPON)) {
                    if (!map.get(fields[ii]).isEmpty()){
                        txtItem.setVisibility(View.VISIBLE);
                    }else{
                        txtItem.setVisibility(View.GONE);
                    }
                }

                if (fields[ii].equals(FIELD_FLAGHAPUS)) {
                    if (bModeHapus) {
                        // An unselected row uses INVISIBLE rather than GONE, so its layout space
                        // stays the same as a selected row's.
                        if (map.get(fields[ii]).trim().equals("0")) {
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

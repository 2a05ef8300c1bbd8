/*
 * Lists the rows of tbrekeningtoko sorted by name, each with an ending balance built from its
 * opening balance plus a movement total summed from the sales, purchase, expense and transfer
 * tables, and a grand total below the list. BacaData fills arrList with one string map per row,
 * and RekeningAdapter draws those maps. Tapping a row opens InputRekeningToko, and the result
 * callback either reloads from the database or patches the map at posInputRekeningToko. A long
 * press starts a selection mode that sets MainActivity.bPauseCloud, marks rows through FlagHapus,
 * and deletes them in BackgroundHapusProgress before leaving the mode.
 */
package com.dorvaza.enota;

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
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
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
import com.dorvaza.enota.notification.NotificationConfig;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class RekeningToko extends AppCompatActivity {
    /**
     * These constants serve as table column names and as keys in the row maps; Mutasi, SaldoAkhir,
     * DefaultRek and FlagHapus are only filled in by this class and are not read from
     * tbrekeningtoko.
     */
    String FIELD_NAMAREK = "NamaRek";
    String FIELD_DETAILREK = "DetailRek";
    String FIELD_SALDOAWAL = "SaldoAwal";
    String FIELD_MUTASI = "Mutasi";
    String FIELD_SALDOAKHIR = "SaldoAkhir";
    String FIELD_EXTRA = "_extra_";
    String FIELD_DEFAULTREK = "DefaultRek";
    String FIELD_FLAGHAPUS = "FlagHapus";

    ListView lvRek;
    ActionBar actionBar;
    TextView lblTotal;
    FloatingActionButton fabTambah;
    RekeningAdapter adapter;

    MenuItem mnuTransfer;
    MenuItem mnuArusKas;
    MenuItem mnuCheckAll;
    MenuItem mnuHapus;

    ActivityResultLauncher<Intent> resultLauncherInputRekeningToko;

    int INPUT_BARU = 2001;
    int INPUT_UBAH = 2002;
    /**
     * Index in arrList of the row being edited, which the UBAH result uses to choose the map to
     * patch; -1 marks a new row and -99 means nothing has been set.
     */
    int posInputRekeningToko=-99;
    String namarekInput = "";
    String detailrekInput = "";

    Handler handler;
    public static boolean isDirty = false;
    boolean bModeHapus = false;
    /**
     * Holds the adapter's data: RekeningAdapter keeps this same list, so changing the maps in
     * place and calling notifyDataSetChanged is enough to redraw.
     */
    ArrayList<HashMap<String, String>> arrList = new ArrayList<HashMap<String, String>>();
    /**
     * Number of rows marked for deletion; it sets the title and the progress dialog's maximum.
     */
    int jumPilih=0;
    boolean bPilihSemua = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The pending row index is restored here so that an edit result arriving after the
        // activity is recreated still patches the right row.
        if (savedInstanceState != null) {
            posInputRekeningToko = savedInstanceState.getInt("posInputRekeningToko", -99);
        }

        Utils.pemisahCurrency();
        Utils.BacaSettingUmum(this);

        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setHomeAsUpIndicator(null);

        setContentView(R.layout.activity_rekeningtoko);

        lvRek = (ListView) findViewById(R.id.lvRek);
        lblTotal = (TextView) findViewById(R.id.lblTotal);
        fabTambah = (FloatingActionButton) findViewById(R.id.fabTambah);

        // Runs before the listeners and the result launcher are set up, so the list and total are
        // filled as soon as the layout exists.
        BacaData();

        fabTambah.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bModeHapus = false;
                MainActivity.bPauseCloud = false;
                RekeningToko.isDirty = false;
                // A new account has no row yet, and the BARU result reloads the whole list rather
                // than using this index.
                posInputRekeningToko=-1;
                Intent intent = new Intent(RekeningToko.this, InputRekeningToko.class);
                intent.putExtra("input_namarek", "");
                intent.putExtra("input_detailrek", "");
                intent.putExtra("input_saldoawal", 0);
                intent.putExtra("input_defaultrek", 0);
                intent.putExtra("input_extra", "");
                intent.setAction(GlobalVars.ACTION_REKENINGTOKO_BARU);
                resultLauncherInputRekeningToko.launch(intent);
            }
        });

        lvRek.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int posListView, long id) {
                // In selection mode a tap toggles the row's delete mark instead of opening the
                // editor.
                if (bModeHapus) {
                    togglePilihHapus(posListView);
                } else {
                    goUbahRekeningToko(view,posListView);
                }
            }
        });

        lvRek.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int posListView, long id) {
                // A long press only starts selection mode and marks the pressed row; once the mode
                // is active it does nothing but consume the event.
                if (!bModeHapus) {
                    bModeHapus = true;
                    MainActivity.bPauseCloud = true; //stop auto update dari Cloud. Restart Lagi di masing-masing : back, save, delete
                    tampilModeHapus(true);
                    togglePilihHapus(posListView);
                }
                return true;
            }
        });


        // Registered during onCreate, as the Activity Result API requires for launchers that are
        // used later from the click handlers.
        resultLauncherInputRekeningToko = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(androidx.activity.result.ActivityResult result) {
                    if (result.getResultCode() == InputRekeningToko.RESULT_OK) {
                        Intent hasil = result.getData();
                        if (hasil != null) {
                            String action = hasil.getAction();
                            String namaRek = hasil.getStringExtra("input_namarek");
                            String detailrek = hasil.getStringExtra("input_detailrek");
                            double saldoAwal = hasil.getDoubleExtra("input_saldoawal", 0);
                            double mutasi = hasil.getDoubleExtra("input_mutasi", 0);
                            int defaultRek = hasil.getIntExtra("input_defaultrek", 0);

                            // A new account can sort anywhere by name and needs its movement total
                            // from the database, so the whole list is reloaded; an edit is applied
                            // in place to avoid re-running every balance query.
                            if (action.equals(GlobalVars.ACTION_REKENINGTOKO_BARU)) {
                                BacaData();
                            } else if (action.equals(GlobalVars.ACTION_REKENINGTOKO_UBAH)) {
                                // If the edited account became the default, every other map is
                                // cleared first so that only one row shows the default icon.
                                if (defaultRek==1) {
                                    for (int j = 0; j < arrList.size(); j++) {
                                        arrList.get(j).put(FIELD_DEFAULTREK, "0");
                                    }
                                }

                                HashMap<String, String> map = new HashMap<String, String>();
                                map.put(FIELD_NAMAREK, namaRek);
                                map.put(FIELD_DETAILREK, detailrek);
                                map.put(FIELD_SALDOAWAL, saldoAwal + "");
                                // Example: opening balance 100000 and movement -25000 give an
                                // ending balance of 75000, formatted by Utils.formatCur; Mutasi
                                // itself is left as it was because putAll keeps keys absent from
                                // this map.
                                map.put(FIELD_SALDOAKHIR, Utils.formatCur(saldoAwal+mutasi));
                                map.put(FIELD_DEFAULTREK, defaultRek + "");

                                // Overwrites only the keys set above, so FlagHapus and Mutasi stay
                                // as they were.
                                arrList.get(posInputRekeningToko).putAll(map);

                                adapter.notifyDataSetChanged();
                                refreshTotal();
                            }
                        }
                    }
                }
            });
    }

    private void goUbahRekeningToko(View view, int posListView) {
        // The editor's inputs come from the row's TextViews, which hold raw map strings: SaldoAwal
        // and Mutasi are double strings from concatenation, so parseDouble accepts them, and
        // DefaultRek is "1" or "0".
        String namaRek = ((TextView) view.findViewById(R.id.lblNamaRek)).getText().toString();
        String detailrek = ((TextView) view.findViewById(R.id.lblDetailRek)).getText().toString();
        double saldoAwal = Double.parseDouble(((TextView) view.findViewById(R.id.lblSaldoAwal)).getText().toString());
        double mutasi = Double.parseDouble(((TextView) view.findViewById(R.id.lblMutasi)).getText().toString());
        int defaultRek = Integer.parseInt(((TextView) view.findViewById(R.id.lblDefaultRek)).getText().toString());
        RekeningToko.isDirty = false;
        posInputRekeningToko=posListView;
        Intent intent = new Intent(RekeningToko.this, InputRekeningToko.class);
        intent.putExtra("input_namarek", namaRek);
        intent.putExtra("input_detailrek", detailrek);
        intent.putExtra("input_saldoawal", saldoAwal);
        intent.putExtra("input_mutasi", mutasi);
        intent.putExtra("input_defaultrek", defaultRek);
        intent.putExtra("input_extra", "");
        intent.setAction(GlobalVars.ACTION_REKENINGTOKO_UBAH);
        resultLauncherInputRekeningToko.launch(intent);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the row index across recreation; it is read back in onCreate.
        outState.putInt("posInputRekeningToko", posInputRekeningToko);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.daftarrekeningtoko, menu);
        // These references are needed by tampilModeHapus, which runs from the long-press handler
        // after the menu exists.
        mnuTransfer = menu.findItem(R.id.mnuTransfer);
        mnuArusKas = menu.findItem(R.id.mnuArusKas);
        mnuCheckAll = menu.findItem(R.id.mnuCheckAll);
        mnuHapus = menu.findItem(R.id.mnuHapus);
        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // While selecting, the up button acts as a cancel that clears the marks and
                // restores the normal menu, rather than leaving the screen.
                if (bModeHapus) {
                    bModeHapus=false;
                    MainActivity.bPauseCloud = false;
                    tampilModeHapus(false);
                } else {
                    onBackPressed();
                    finish();
                }
                return true;
            case R.id.mnuTransfer:
                // hakakses
                if (MainActivity.bPernahKonekCLOUD && !MainActivity.getHakAkses.contains(GlobalVars.HAKAKSES_TRANSFER)) {
                    Toast.makeText(this, this.getResources().getString(R.string.hakakses_gagal_transfer), Toast.LENGTH_LONG).show();
                    return false;
                }
                //open daftar transfer
                bModeHapus = false;
                MainActivity.bPauseCloud = false;
                tampilModeHapus(false);
                isDirty = false;
                startActivity(new Intent(this, DaftarTransfer.class));
                return true;

            case R.id.mnuArusKas:
                startActivity(new Intent(this, LapCash.class));
                return true;

            case R.id.mnuCheckAll:
                togglePilihHapusSemua();
                return true;

            case R.id.mnuHapus:
                String passwd = Utils.BacaSetting(this, "Passwd");

                // With no password saved, deletion goes straight to confirmation; otherwise the
                // password dialog must return a nonzero result first.
                if (passwd.isEmpty()) {
                    konfirmasiHapus();
                } else {
                    Utils.TanyaPasswd(this, getResources().getString(R.string.password_popup_hapusrekeningtoko),new Utils.ListenerPasswd() {
                        @Override
                        public void onReturnValue(int hasil) {
                            if (hasil != 0) {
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


    private void BacaData() {
        // Rebuilds the list from scratch, so every FlagHapus mark is reset to "0".
        arrList.clear();
        DBHelper helper = new DBHelper(this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
        SQLiteDatabase db = helper.getWritableDatabase();
        // Rows come sorted by name, which fixes the list order and therefore the meaning of each
        // position in arrList.
        Cursor cursor = db.rawQuery("SELECT * FROM tbrekeningtoko ORDER BY "+ FIELD_NAMAREK, null);
        double total = 0;
        double mutasi = 0;
        if ((cursor != null) && (cursor.moveToFirst())) {
            do {
                String namaRek = cursor.getString(cursor.getColumnIndexOrThrow(FIELD_NAMAREK));
                String detailRek = cursor.getString(cursor.getColumnIndexOrThrow(FIELD_DETAILREK));
                double saldoAwal = cursor.getDouble(cursor.getColumnIndexOrThrow(FIELD_SALDOAWAL));
                // The default account is stored as the marker "|DEFAULT|" inside the _extra_
                // column and is turned into "1" or "0" for the map.
                boolean flagDef = cursor.getString(cursor.getColumnIndexOrThrow(FIELD_EXTRA)).contains("|DEFAULT|");
                // Movement equals sales payments minus change, minus purchase payments net of
                // change, minus expense totals, minus outgoing transfers including their fee, plus
                // incoming transfers, all matched by account name. Example: a sale paid 50000 with
                // no change and an outgoing transfer of 20000 with a 2500 fee give 50000 - 22500 =
                // 27500. IFNULL makes an account with no entries return 0.
                Cursor c = db.rawQuery("SELECT IFNULL(SUM(Jumlah),0) TotBayar FROM (" +
                        "SELECT Bayar-Kembali Jumlah FROM tbjualbayar WHERE Catatan='" + Utils.valid(namaRek) + "'" +
                        " UNION ALL SELECT -(Bayar-Kembali) Jumlah FROM tbbelibayar WHERE Catatan='" + Utils.valid(namaRek) + "'" +
                        " UNION ALL SELECT -Total Jumlah FROM tbbiaya WHERE Catatan='" + Utils.valid(namaRek) + "'" +
                        " UNION ALL SELECT -(JumlahTransfer+BiayaTransfer) Jumlah FROM tbtransfer WHERE RekeningAsal='" + Utils.valid(namaRek) + "'" +
                        " UNION ALL SELECT JumlahTransfer Jumlah FROM tbtransfer WHERE RekeningTuju='" + Utils.valid(namaRek) + "'" +
                        " ) ttt", null);
                // An aggregate query without GROUP BY returns one row even when nothing matches,
                // so mutasi is set afresh for each account.
                if (c != null && (c.moveToFirst())) {
                    mutasi = c.getDouble(c.getColumnIndexOrThrow("TotBayar"));
                }
                if (c != null) c.close();

                HashMap<String, String> map = new HashMap<String, String>();
                map.put(FIELD_NAMAREK, namaRek);
                map.put(FIELD_DETAILREK, detailRek);
                map.put(FIELD_SALDOAWAL, saldoAwal + "");
                map.put(FIELD_MUTASI, mutasi+"");
                map.put(FIELD_SALDOAKHIR, Utils.formatCur(saldoAwal+mutasi));
                map.put(FIELD_DEFAULTREK, flagDef ? "1" : "0");
                map.put(FIELD_FLAGHAPUS, "0");

                arrList.add(map);

                // The grand total adds every account's ending balance.
                total += saldoAwal+mutasi;
            } while (cursor.moveToNext());
        }
        cursor.close();
        helper.close();

        // Only the total label is set here; setListView then attaches a new adapter.
        String tt = getResources().getString(R.string.label_total) + " " + Utils.formatCur(total);
        lblTotal.setText(tt);

        setListView();
    }

    /**
     * Recomputes the total from the maps after an in-place edit, summing SaldoAwal and Mutasi for
     * each row just as BacaData does, without querying the database.
     */
    private void refreshTotal() {
        double total = 0;
        for (int i=0; i<arrList.size(); i++) {
            total += Double.parseDouble(arrList.get(i).get(FIELD_SALDOAWAL));
            total += Double.parseDouble(arrList.get(i).get(FIELD_MUTASI));
        }

        String tt = getResources().getString(R.string.label_total) + " " + Utils.formatCur(total);
        lblTotal.setText(tt);
    }

    private void setListView() {
        // Each entry in fields is bound to the view ID at the same index, so the two arrays must
        // stay the same length and in matching order.
        adapter = new RekeningAdapter(this, arrList,
                R.layout.listview_rekeningtoko,
                new String[]{FIELD_NAMAREK, FIELD_DETAILREK, FIELD_SALDOAWAL, FIELD_MUTASI, FIELD_SALDOAKHIR, FIELD_DEFAULTREK, FIELD_FLAGHAPUS},
                new int[]{R.id.lblNamaRek, R.id.lblDetailRek, R.id.lblSaldoAwal, R.id.lblMutasi, R.id.curSaldoAkhir, R.id.lblDefaultRek, R.id.lblHapus}
        );
        lvRek.setAdapter(adapter);
    }


    /**
     * Switches the action bar and menu between normal mode and selection mode, and resets the
     * selection count either way; it relies on onCreateOptionsMenu having set the four menu
     * fields.
     */
    private void tampilModeHapus(boolean bTampil) {
        if (!bTampil) {
            // Leaving the mode clears every mark so that no stale flags remain for a later
            // deletion.
            for (int i = 0; i < arrList.size(); i++) {
                arrList.get(i).put(FIELD_FLAGHAPUS, "0");
            }
            actionBar.setTitle(this.getResources().getString(R.string.title_rekeningtoko));
            actionBar.setHomeAsUpIndicator(null);
            mnuTransfer.setVisible(true);
            mnuArusKas.setVisible(true);
            mnuHapus.setVisible(false);
            mnuCheckAll.setVisible(false);
        } else {
            actionBar.setHomeAsUpIndicator(R.drawable.ic_clear_white_24dp);
            mnuTransfer.setVisible(false);
            mnuArusKas.setVisible(false);
            mnuHapus.setVisible(true);
            mnuCheckAll.setVisible(true);
        }
        jumPilih=0;
        // With an empty list there is nothing to redraw.
        if (arrList.size() > 0) adapter.notifyDataSetChanged();
    }

    private void togglePilihHapus(int pos) {
        // Marking increases the count and unmarking decreases it, and the count is kept from going
        // below zero.
        if (Integer.valueOf(arrList.get(pos).get(FIELD_FLAGHAPUS)) == 0) {
            arrList.get(pos).put(FIELD_FLAGHAPUS, "1");
            jumPilih++;
        } else {
            arrList.get(pos).put(FIELD_FLAGHAPUS, "0");
            jumPilih--;
            if (jumPilih<=0) {
                jumPilih=0;
            }
        }
        // bPilihSemua follows whether every row is marked, which decides what the next "check all"
        // does.
        if (jumPilih==arrList.size()) {
            bPilihSemua=true;
        } else {
            bPilihSemua=false;
        }
        // The title shows the number of marked rows while selecting.
        actionBar.setTitle(jumPilih+"");
        adapter.notifyDataSetChanged();
    }

    private void togglePilihHapusSemua() {
        // If every row is already marked, this clears all marks; otherwise it marks every row that
        // has a name.
        if (bPilihSemua) {
            jumPilih=0;
            for (int i = 0; i < arrList.size(); i++) {
                arrList.get(i).put(FIELD_FLAGHAPUS, "0");
            }
            bPilihSemua=false;
        } else {
            jumPilih=arrList.size();
            // Rows with an empty name are never marked, so a trailing empty row is left out of the
            // count. Example: four rows where the last has no name give a count of 3.
            if (jumPilih>1) {       //tdk menghitung paling bawah
                if (arrList.get(jumPilih-1).get(FIELD_NAMAREK).isEmpty()) {
                    jumPilih--;
                }
            }
            for (int i = 0; i < arrList.size(); i++) {
                if (!arrList.get(i).get(FIELD_NAMAREK).isEmpty())
                    arrList.get(i).put(FIELD_FLAGHAPUS, "1");
            }
            bPilihSemua=true;
        }
        actionBar.setTitle(jumPilih+"");
        adapter.notifyDataSetChanged();
    }

    private void konfirmasiHapus() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(getResources().getString(R.string.dialog_hapus));
        alert.setItems(new String[]{getResources().getString(R.string.dialog_ok), getResources().getString(R.string.dialog_batal)},
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Item 0 is the OK entry; picking cancel or dismissing the dialog leaves
                        // the marks in place.
                        if (which == 0) {
                            new BackgroundHapusProgress().execute();
                        }
                    }
                });
        alert.show();
    }

    /**
     * Draws one row per map, using the same list object as arrList; getItem returns the position
     * rather than the map.
     */
    private class RekeningAdapter extends BaseAdapter {
        private Activity activity;
        private ArrayList<HashMap<String, String>> lists;
        private String[] fields;
        private int[] views;
        int layout;

        RekeningAdapter(Activity activity, ArrayList<HashMap<String, String>> lists, int layout, String[] fields, int[] views) {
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
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses convertView when Android provides one, so every visibility below must be set
            // explicitly on each call or it would carry over from a previous row.
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View vi = convertView;
            if (convertView == null) {
                vi = inflater.inflate(layout, null);
            }

            HashMap<String, String> map = new HashMap<String, String>();
            map = lists.get(position);
            for (int i = 0; i < views.length; i++) {
                TextView tv = (TextView) vi.findViewById(views[i]);
                tv.setText(map.get(fields[i]));

                // For the name field, both selection images follow the mode, and a row with an
                // empty name hides its name text.
                if (fields[i].equals(FIELD_NAMAREK)) {
                    // mode hapus
                    if (bModeHapus) {
                        ((ImageView) vi.findViewById(R.id.imgUnselect)).setVisibility(View.VISIBLE);
                        ((ImageView) vi.findViewById(R.id.imgSelect)).setVisibility(View.VISIBLE);
                    } else {
                        ((ImageView) vi.findViewById(R.id.imgUnselect)).setVisibility(View.GONE);
                        ((ImageView) vi.findViewById(R.id.imgSelect)).setVisibility(View.GONE);
                    }

                    // sembunyikan nama rekening yang kosong
                    if (!map.get(fields[i]).isEmpty()) {
                        tv.setVisibility(View.VISIBLE);
                    } else {
                        tv.setVisibility(View.GONE);
                    }

                }
                if (fields[i].equals(FIELD_DETAILREK)) {
                    if (!map.get(fields[i]).isEmpty()) {
                        tv.setVisibility(View.VISIBLE);
                    } else {
                        tv.setVisibility(View.GONE);
                    }
                }
                if (fields[i].equals(FIELD_DEFAULTREK)) {
                    // INVISIBLE rather than GONE keeps the icon's space, so rows stay aligned
                    // whether or not they are the default.
                    if (map.get(fields[i]).equals("1")) {
                        ((ImageView) vi.findViewById(R.id.imgDefault)).setVisibility(View.VISIBLE);
                    } else {
                        ((ImageView) vi.findViewById(R.id.imgDefault)).setVisibility(View.INVISIBLE);
                    }
                }
                // FlagHapus comes after NamaRek in fields, so this check runs later and overrides
                // the imgSelect visibility set for the name, leaving it shown only on marked rows.
                if (fields[i].equals(FIELD_FLAGHAPUS)) {
                    if (bModeHapus) {
                        if (map.get(fields[i]).trim().equals("0")) {
                            ((ImageView) vi.findViewById(R.id.imgSelect)).setVisibility(View.INVISIBLE);
                        } else {
                            ((ImageView) vi.findViewById(R.id.imgSelect)).setVisibility(View.VISIBLE);
                        }
                    }
                }

            }

            return vi;
        }
    }


    /**
     * Deletes the marked accounts with a progress dialog, records each deletion in
     * tbubahrekeningtoko, and then removes the same rows from the list.
     */
    class BackgroundHapusProgress extends CoroutinesAsyncTask<Integer, Integer, Integer> {
        private ProgressDialog pDialog;
        int idx = 0;
        /**
         * Positions in arrList of the deleted rows, collected in ascending order for
         * onPostExecute.
         */
        ArrayList<Integer> baris = new ArrayList<Integer>();

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(RekeningToko.this);
            pDialog.setMessage(RekeningToko.this.getResources().getString(R.string.dialog_hapus_progress) + "...");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            // The bar runs from 0 to the marked count, and idx advances once per deleted row.
            pDialog.setMax(jumPilih);
            pDialog.show();
        }

        @Override
        public Integer doInBackground(Integer... params) {
            int flag=0;
            // Scans arrList instead of a separate selection list, so the marks must not change
            // while this runs; the non-cancelable dialog covers the screen meanwhile.
            for (int i=0; i<arrList.size(); i++) {
                flag = Integer.valueOf(arrList.get(i).get(FIELD_FLAGHAPUS));
                String namaRek = arrList.get(i).get(FIELD_NAMAREK);
                String detailrek = arrList.get(i).get(FIELD_DETAILREK);
                if (flag == 1) {
                    baris.add(i);

                    DBHelper helper = new DBHelper(RekeningToko.this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
                    SQLiteDatabase db = helper.getWritableDatabase();
                    // The account row is matched by name, passed through Utils.valid before it is
                    // placed in the SQL text.
                    db.execSQL("DELETE FROM tbrekeningtoko" +
                            " WHERE " + FIELD_NAMAREK + "='" + Utils.valid(namaRek) + "';");

                    // catat penghapusan di tabel perubahan rekening
                    Calendar cal = Calendar.getInstance();
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                    SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
                    String tanggal = dateFormat.format(cal.getTime());
                    String waktu = timeFormat.format(cal.getTime());

                    ContentValues values = new ContentValues();
                    values.put("Tanggal", tanggal);
                    values.put("Waktu", waktu);
                    // Each deletion adds a change record carrying "~d", the account name, blank
                    // detail, zero opening balance and bUpload 0.
                    values.put("Keterangan", "~d");
                    values.put("PrevNamaRek", "");
                    values.put("NamaRek", namaRek);
                    values.put("DetailRek", "");
                    values.put("SaldoAwal", 0);
                    values.put("_extra_", "");
                    // The IDExim value is a timestamp from Utils.getTglWktEXIM followed by an MD5
                    // of a random number joined with the Firebase ID.
                    values.put("IDExim", Utils.getTglWktEXIM()+ Utils.md5(Utils.AngkaAcak(999999) + NotificationConfig.FirebaseId));
                    values.put("KodeCabang", GlobalVars.SETTING_KODECABANG);
                    values.put("Username", GlobalVars.SETTING_USERNAME);
                    values.put("bUpload", 0);
                    db.insert("tbubahrekeningtoko", null, values);

                    db.close();
                    pDialog.setProgress(++idx);
                }
            }
            return null;
        }

        @Override
        public void onProgressUpdate(Integer... progress) {
            pDialog.setProgress(idx);
        }

        @Override
        public void onPostExecute(Integer a) {
            // Removing from the highest index down keeps the earlier stored indices valid.
            // Example: with [1, 3], index 3 is removed before index 1, whereas removing 1 first
            // would shift the intended row 3 down to 2.
            for (int i=baris.size()-1; i>=0; i--) {
                int r = baris.get(i);
                arrList.remove(r);
            }

            adapter.notifyDataSetChanged();

            // Leaving selection mode lifts the cloud pause that the long press set, and it resets
            // the title, the menu and the count.
            bModeHapus = false;
            MainActivity.bPauseCloud = false; //restart Cloud
            tampilModeHapus(false);
            pDialog.dismiss();
        }
    } //end background hapus
}

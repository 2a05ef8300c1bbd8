/*
 * Shows the unit conversions stored in tbkonversisatuan, each read as a big unit, a quantity and a
 * small unit, and lets the user add, edit and delete them. BacaData fills arrList with one string
 * map per row and builds a new adapter over that same list, so later changes to the maps appear
 * after notifyDataSetChanged. Tapping a row opens InputKonversiSatuan with that row's values,
 * after a password prompt if one is set, and an OK result reloads the list. A long press enters
 * delete mode, where taps toggle each map's FlagHapus and jumPilih counts the selected rows.
 * BackgroundHapusProgress then deletes the flagged rows from the database and removes them from
 * arrList.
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

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.dorvaza.enota.mod.CoroutinesAsyncTask;
import com.dorvaza.enota.mod.DBHelper;
import com.dorvaza.enota.mod.GlobalVars;
import com.dorvaza.enota.mod.Utils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.HashMap;

public class KonversiSatuan extends AppCompatActivity {
    ListView lstDaftar;
    ActionBar actionBar;
    FloatingActionButton fabTambah;
    MenuItem mnuCheckAll, mnuHapus;

    /**
     * Map keys for each row; the first three are also the column names read in BacaData, while
     * KonversiSatuan and FlagHapus exist only in the maps.
     */
    String FIELD_SATUANB = "SatuanB", FIELD_QTYK = "QtyK", FIELD_SATUANK = "SatuanK",
            FIELD_KONVERSISATUAN ="KonversiSatuan", FIELD_FLAGHAPUS = "FlagHapus";
    
    /**
     * Request codes passed to startActivityForResult; onActivityResult reloads only for these two.
     */
    int TAMBAHKONVERSISATUAN = 1001, UBAHKONVERSISATUAN = 1002;
    /**
     * Last values read or clicked; the BacaData loop overwrites them, so after a reload they hold
     * the final row's values.
     */
    String input_satuanb = "";
    double input_qtyk = 0;
    String input_satuank = "";

    KonversiSatuanAdapter adapter;
    /**
     * Each map holds SatuanB, formatted QtyK, raw QtyKNilai, SatuanK, the KonversiSatuan label and
     * FlagHapus "0" or "1"; the adapter, the toggles and the delete task all use this one list.
     */
    ArrayList<HashMap<String,String>> arrList = new ArrayList<HashMap<String, String>>();

    /**
     * bModeHapus decides whether a tap edits or selects, and whether getView shows the selection
     * icons.
     */
    boolean bInputKonversiSatuan = false, bModeHapus = false;
    /**
     * Number of rows whose FlagHapus is "1"; shown as the title in delete mode and used as the
     * progress dialog maximum.
     */
    int jumPilih = 0;
    /**
     * True when every row is selected, so check-all clears the selection instead of selecting
     * everything.
     */
    boolean bPilihSemua = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //cek pemisah 1000 dan pemisah desimal:
        Utils.pemisahCurrency();
        Utils.BacaSettingUmum(this);

        //setup actionbar title di atas:
        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowCustomEnabled(true);

        actionBar.setHomeAsUpIndicator(null);

        // The layout must be set before the findViewById calls below, or they return null.
        setContentView(R.layout.activity_konversisatuan);

        lstDaftar = (ListView) findViewById(R.id.lstDaftar);
        fabTambah = (FloatingActionButton) findViewById(R.id.fabTambah);

        getIntent();

        // BacaData calls setListView, which needs lstDaftar assigned above.
        BacaData();

        fabTambah.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bInputKonversiSatuan = true;
                Intent intent = new Intent(KonversiSatuan.this, InputKonversiSatuan.class);
                // A new entry starts with empty units and a quantity of 1.
                intent.putExtra("prev_satuanb", "");
                intent.putExtra("prev_qtyk", 1);
                intent.putExtra("prev_satuank", "");
                startActivityForResult(intent, TAMBAHKONVERSISATUAN);
            }
        });

        lstDaftar.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // In delete mode a tap only toggles that row's selection and never opens the
                // editor.
                if(bModeHapus) {
                    togglePilihHapus(position);
                } else {
                    // An empty Passwd setting opens the editor directly; otherwise the editor
                    // opens only when the prompt reports a nonzero confirm.
                    String stSetpasswd = Utils.BacaSetting(KonversiSatuan.this,"Passwd");
                    if (stSetpasswd.isEmpty()) {
                        goInputKonversiSatuan(view, position);
                    } else {
                        Utils.TanyaPasswd(KonversiSatuan.this,
                                getResources().getString(R.string.password_popup_konversisatuan),
                                new Utils.ListenerPasswd() {
                                    @Override
                                    public void onReturnValue(int confirm) {
                                        if (confirm!=0) {
                                            goInputKonversiSatuan(view, position);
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
                // Delete mode is entered only once; returning true consumes the long press, so no
                // ordinary click follows it.
                if (!bModeHapus) {
                    bModeHapus = true; //aktifkan mode hapus
                    tampilModeHapus(true);
                    togglePilihHapus(position);
                }
                return true;
            }
        });

    }

    /**
     * Values come from the tapped row's TextViews rather than arrList, so the quantity is parsed
     * back from its formatted text with stringCurToDouble.
     */
    private void goInputKonversiSatuan(View view, int position) {
        bInputKonversiSatuan = true;
        input_satuanb = ((TextView) (view.findViewById(R.id.lblSatuanB))).getText().toString();
        input_qtyk = Utils.stringCurToDouble(((TextView) (view.findViewById(R.id.lblQtyK))).getText().toString());
        input_satuank = ((TextView) (view.findViewById(R.id.lblSatuanK))).getText().toString();

        Intent intent = new Intent(KonversiSatuan.this, InputKonversiSatuan.class);
        intent.putExtra("prev_satuanb", input_satuanb);
        intent.putExtra("prev_qtyk", input_qtyk);
        intent.putExtra("prev_satuank", input_satuank);
        startActivityForResult(intent,UBAHKONVERSISATUAN);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.konversisatuan, menu);
        // Kept so tampilModeHapus can show or hide these items when delete mode changes.
        mnuCheckAll = menu.findItem(R.id.mnuCheckAll);
        mnuHapus = menu.findItem(R.id.mnuHapus);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // While in delete mode the home button only leaves the mode; otherwise it closes the
            // screen.
            case android.R.id.home:
                if(bModeHapus) {
                    bModeHapus = false;
                    tampilModeHapus(false);
                } else {
                    onBackPressed();
                    finish();
                }
                return true;
            case R.id.mnuCheckAll:
                togglePilihHapusSemua();
                return true;
            case R.id.mnuHapus:
                // Deletion is gated by the same password rule as editing.
                String stSetpasswd = Utils.BacaSetting(KonversiSatuan.this,"Passwd");
                if (stSetpasswd.isEmpty()) {
                    konfirmasiHapus();
                } else {
                    Utils.TanyaPasswd(KonversiSatuan.this,
                            getResources().getString(R.string.password_popup_konversisatuan),
                            new Utils.ListenerPasswd() {
                                @Override
                                public void onReturnValue(int confirm) {
                                    if (confirm!=0){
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

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // A cancelled input screen changes nothing, so the list is not reloaded.
        if(resultCode==RESULT_CANCELED) {
            return;
        }
        if(requestCode==TAMBAHKONVERSISATUAN ||requestCode==UBAHKONVERSISATUAN) {
            if(resultCode==RESULT_OK) {
                BacaData();
            }
        }
    }

    /**
     * Rebuilds arrList from the table, sorted by SatuanB, QtyK, then SatuanK. For a row Dus, 12.0,
     * Pcs, QtyKNilai is "12.0" and the label is "Dus = " plus formatQty(12.0) plus " Pcs". Every
     * flag starts at "0", and a fresh adapter replaces the old one.
     */
    private void BacaData() {
        arrList.clear();
        DBHelper dbhelper = new DBHelper(this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
        SQLiteDatabase db = dbhelper.getWritableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM tbkonversisatuan ORDER BY SatuanB ASC, QtyK ASC, SatuanK ASC", null);
        if (cursor!=null) {
            if (cursor.moveToFirst()) {
                do {
                    input_satuanb = cursor.getString(cursor.getColumnIndexOrThrow(FIELD_SATUANB));
                    input_qtyk = cursor.getDouble(cursor.getColumnIndexOrThrow(FIELD_QTYK));
                    input_satuank = cursor.getString(cursor.getColumnIndexOrThrow(FIELD_SATUANK));

                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put(FIELD_SATUANB, input_satuanb);
                    map.put(FIELD_QTYK, Utils.formatQty(input_qtyk));
                    // The unformatted number is kept so the DELETE can compare QtyK against the
                    // stored numeric value rather than display text.
                    map.put("QtyKNilai", String.valueOf(input_qtyk));
                    map.put(FIELD_SATUANK, input_satuank);
                    map.put(FIELD_KONVERSISATUAN, input_satuanb + " = " + Utils.formatQty(input_qtyk) + " " + input_satuank);
                    map.put(FIELD_FLAGHAPUS, "0");
                    arrList.add(map);
                } while (cursor.moveToNext());
            }
        }
        cursor.close();
        dbhelper.close();

        setListView();
    }

    /**
     * Turning the mode off clears every flag, restores the title and hides the delete and
     * check-all items. Turning it on only swaps the home icon and shows those items, because the
     * caller sets the count title. Both paths reset jumPilih to 0, so the first toggle after a
     * long press raises it to 1.
     */
    private void tampilModeHapus(boolean tampil) {
        if(!tampil) {
            double items = arrList.size();
            for (int i = 0; i < items; i++) {
                arrList.get(i).put(FIELD_FLAGHAPUS, "0");
            }
            actionBar.setTitle(getResources().getString(R.string.title_konversisatuan));
            actionBar.setHomeAsUpIndicator(null);
            mnuHapus.setVisible(false);
            mnuCheckAll.setVisible(false);
        } else {
            actionBar.setHomeAsUpIndicator(R.drawable.ic_clear_white_24dp);
            mnuHapus.setVisible(true);
            mnuCheckAll.setVisible(true);
        }
        jumPilih = 0;
        adapter.notifyDataSetChanged();
    }

    /**
     * Flips one row's flag and adjusts jumPilih, which never drops below 0. With 3 rows, selecting
     * all three makes jumPilih 3, equal to the size, so bPilihSemua becomes true; deselecting one
     * makes it 2 and false.
     */
    private void togglePilihHapus(int position) {
        int nPilih = Integer.valueOf(arrList.get(position).get(FIELD_FLAGHAPUS));
        if (nPilih==0) {
            arrList.get(position).put(FIELD_FLAGHAPUS,"1");
            jumPilih++;
        } else {
            arrList.get(position).put(FIELD_FLAGHAPUS,"0");
            jumPilih--;
            if(jumPilih<=0)  jumPilih=0;
        }

        // Recomputed on every toggle so the check-all action knows which way to go next.
        if (jumPilih==arrList.size()) {
            bPilihSemua = true;
        } else {
            bPilihSemua = false;
        }

        actionBar.setTitle(""+jumPilih);
        adapter.notifyDataSetChanged();
    }

    /**
     * Sets every flag to the same value based on bPilihSemua, and sets jumPilih to 0 or to the
     * list size to match.
     */
    private void togglePilihHapusSemua() {
        if (bPilihSemua) {
            jumPilih = 0;
            double items = arrList.size();
            for (int i = 0; i < items; i++) {
                arrList.get(i).put(FIELD_FLAGHAPUS, "0");
            }
            bPilihSemua = false;
        } else {
            double items = arrList.size();
            jumPilih = (int) items;
            for (int i = 0; i < items; i++) {
                arrList.get(i).put(FIELD_FLAGHAPUS, "1");
            }
            bPilihSemua = true;
        }
        actionBar.setTitle(""+jumPilih);
        adapter.notifyDataSetChanged();
    }

    /**
     * Item 0 (OK) starts the background delete; item 1 (cancel) closes the dialog and leaves the
     * selection unchanged.
     */
    private void konfirmasiHapus() {
        AlertDialog.Builder builder = new AlertDialog.Builder(KonversiSatuan.this);
        builder.setTitle(getResources().getString(R.string.dialog_hapus));
        final String[] items = {getResources().getString(R.string.dialog_ok), getResources().getString(R.string.dialog_batal)};
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                switch (item) {
                    case 0:
                        new BackgroundHapusProgress().execute();
                        break;
                    case 1:
                        break;
                }
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * onPreExecute shows a progress bar sized to jumPilih. doInBackground deletes each flagged row
     * and records its index in baris, then onPostExecute removes those indexes from arrList and
     * leaves delete mode.
     */
    class BackgroundHapusProgress extends CoroutinesAsyncTask<Integer,Integer,Integer> {
        private ProgressDialog pDialog;
        int idx = 0;
        ArrayList<Integer> baris = new ArrayList<Integer>();

        DBHelper dbhelper=null;
        SQLiteDatabase db=null;

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            pDialog = new ProgressDialog(KonversiSatuan.this);
            pDialog.setMessage(getResources().getString(R.string.dialog_hapus_progress)+"...");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            pDialog.setMax(jumPilih);
            pDialog.show();
        }

        @Override
        public Integer doInBackground(Integer... arg0) {
            // Indexes are taken before any map is removed, so they match arrList positions as they
            // were when the delete started.
            double items = arrList.size();
            for (int i = 0; i < items; i++) {
                //cek jika ada yang dipilih:
                int nHapus = Integer.valueOf(arrList.get(i).get(FIELD_FLAGHAPUS));
                String satuanb = arrList.get(i).get(FIELD_SATUANB);
                String qtyk = arrList.get(i).get("QtyKNilai");
                String satuank = arrList.get(i).get(FIELD_SATUANK);

                if (nHapus==1) {
                    // Indexes are added in ascending order, which onPostExecute relies on when it
                    // walks baris backwards.
                    baris.add(i);

                    //hapus data ini

                    dbhelper = new DBHelper(KonversiSatuan.this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
                    // A helper and database are opened and closed for each flagged row.
                    db = dbhelper.getWritableDatabase();

                    // The row is matched on all three columns, with QtyK compared against the raw
                    // number read in BacaData rather than the text from Utils.formatQty.
                    db.execSQL("DELETE FROM tbkonversisatuan WHERE SatuanB='" + Utils.valid(satuanb) +
                            "' AND QtyK=" + qtyk + " AND SatuanK='" + Utils.valid(satuank) + "';");
                    dbhelper.close();

                    // idx counts rows deleted so far and drives the progress bar toward its
                    // maximum of jumPilih.
                    idx++;
                    pDialog.setProgress(idx);
                }
            }

            return null;
        }

        @Override
        public void onProgressUpdate(Integer... a) {
            pDialog.setProgress(idx);
        }

        @Override
        public void onPostExecute(Integer a) {
            // Removing from the highest index down keeps the lower indexes valid. With baris [1,
            // 3], index 3 goes first, then 1; going forwards would remove 1 and then what had been
            // index 4.
            for (int i=baris.size()-1; i>=0; i--) {
                int nIdx = baris.get(i);
                arrList.remove(nIdx);
            }

            adapter.notifyDataSetChanged();
            // Sets a static flag on MainActivity after any delete.
            MainActivity.bUploadKonversiSatuan = true;
            // bModeHapus must be false before tampilModeHapus redraws the list, so getView hides
            // the selection icons.
            bModeHapus = false;
            tampilModeHapus(false);
            pDialog.dismiss();
        }
    }

    /**
     * fields and views are paired by index, so both arrays must have the same length and order.
     */
    private void setListView() {
        adapter = new KonversiSatuanAdapter(KonversiSatuan.this, arrList,
                R.layout.listview_konversisatuan,
                new String[] {FIELD_KONVERSISATUAN, FIELD_SATUANB, FIELD_QTYK, FIELD_SATUANK, FIELD_FLAGHAPUS},
                new int[] {R.id.lblKonversiSatuan, R.id.lblSatuanB, R.id.lblQtyK, R.id.lblSatuanK, R.id.lblHapus});
        lstDaftar.setAdapter(adapter);
    }

    /**
     * Holds a reference to arrList itself, so changes made by the toggles and the delete task show
     * up after notifyDataSetChanged.
     */
    private class KonversiSatuanAdapter extends BaseAdapter {
        private Activity activity;
        private ArrayList<HashMap<String,String>> lists;
        private String[] fields;
        private int[] views;
        int layout;

        public KonversiSatuanAdapter(Activity activity, ArrayList<HashMap<String,String>> lists, int layout,
                                   String[] fields, int[] views) {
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
            // Returns the position, not the row map; callers get the data from arrList.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup cont) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A recycled row view is reused, so every visible element is set again below rather
            // than assumed.
            if (convertView == null) {
                convertView = inflater.inflate(layout, null);
            }

            HashMap<String, String> map = new HashMap<String, String>();
            map =lists.get(position);

            // Each TextView is set from its paired key, including lblHapus, which gets the raw "0"
            // or "1" flag.
            for (int i=0; i<views.length; i++) {
                TextView textView = (TextView) convertView.findViewById(views[i]);
                textView.setText(map.get(fields[i]));

                //imgUnselect dan imgSelect hanya tampil di mode hapus, imgSelect mengikuti FlagHapus:
                if (fields[i].equals(FIELD_KONVERSISATUAN)) {
                    // Both icons are shown in delete mode and hidden outside it; imgSelect is then
                    // refined by the FlagHapus step.
                    if(bModeHapus) {
                        ((ImageView) convertView.findViewById(R.id.imgUnselect)).setVisibility(View.VISIBLE);
                        ((ImageView) convertView.findViewById(R.id.imgSelect)).setVisibility(View.VISIBLE);
                    } else {
                        ((ImageView) convertView.findViewById(R.id.imgUnselect)).setVisibility(View.GONE);
                        ((ImageView) convertView.findViewById(R.id.imgSelect)).setVisibility(View.GONE);
                    }
                }
                // FlagHapus is last in fields, so this step runs after the KonversiSatuan step and
                // its imgSelect visibility wins for the row.
                if (fields[i].equals(FIELD_FLAGHAPUS)) {
                    if (bModeHapus) {
                        String stHapus = map.get(fields[i]);
                        // An unselected row keeps imgSelect INVISIBLE rather than GONE, so it
                        // still takes up its space while imgUnselect shows.
                        if(stHapus.trim().equals("0")) {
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

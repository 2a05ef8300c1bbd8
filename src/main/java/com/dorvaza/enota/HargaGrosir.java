/*
 * Activity screen for editing the quantity-tiered prices of one item and unit. Each row holds a
 * chosen unit, an optional unit-conversion label, a minimum and maximum quantity and a unit price.
 * Rows load from tbhargagrosir into arrList, the list that the custom adapter renders and that its
 * focus listeners write back into, along with a string of pipe-delimited error tokens for each
 * row. Tapping a row's unit label opens a dialog built from tbkonversisatuan, and the choice
 * updates that row's unit, conversion text and errors. The OK menu item saves only when no row has
 * an error token. It then replaces the stored rows, appends a tbkoreksistok record, starts a cloud
 * update through Utils, and returns the lowest-to-highest price text to the caller.
 */
package com.dorvaza.enota;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.dorvaza.enota.mod.DBHelper;
import com.dorvaza.enota.mod.GlobalVars;
import com.dorvaza.enota.mod.Utils;
import com.dorvaza.enota.notification.NotificationConfig;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class HargaGrosir extends AppCompatActivity {
    /**
     * Item name and unit come from the launching intent and select which tbhargagrosir rows are
     * read and replaced; _satuanedit is the unit preset on each newly added row.
     */
    String _namabarang, _satuan, _satuanedit;
    /**
     * Reference unit price from the intent, defaulting to 0 when the extra is absent; a row price
     * with no conversion must stay below it, otherwise the row gets the |hargamax| token.
     */
    double _hargasatuan;

    /**
     * These names are both HashMap keys for arrList rows and, for KonversiSatuan, QtyMin, QtyMax
     * and HargaSatuan, the column names read from tbhargagrosir in BacaData. The FIELD_ERROR entry
     * holds concatenated tokens such as |qtymin|; an empty value means the row is valid.
     */
    String FIELD_SATUANPILIH="SatuanPilih",FIELD_KONVERSISATUAN="KonversiSatuan",FIELD_QTYMIN = "QtyMin", FIELD_QTYMAX = "QtyMax", FIELD_HARGASATUAN = "HargaSatuan", FIELD_ERROR = "";
    /**
     * Single source of truth for the rows: the adapter reads it, the row listeners write typed
     * text and error tokens into it, and the OK handler saves from it rather than from the views.
     */
    ArrayList<HashMap<String,String>> arrList = new ArrayList<>();
    ListView lstView;
    TextView btnTambahHargaGrosir;
    ImageView imgTambahHargaGrosir;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.pemisahCurrency();
        Utils.BacaSettingUmum(this);

        ActionBar supportActionBar = getSupportActionBar();
        supportActionBar.setDisplayHomeAsUpEnabled(true);
        supportActionBar.setDisplayShowCustomEnabled(true);

        setContentView(R.layout.activity_hargagrosir);

        lstView = (ListView) findViewById(R.id.lstView);
        btnTambahHargaGrosir = (TextView)findViewById(R.id.btnTambahHargaGrosir);
        imgTambahHargaGrosir = (ImageView)findViewById(R.id.imgTambahHargaGrosir);

        Intent intent = getIntent();
        _namabarang = intent.getStringExtra("_namabarang");
        _satuan = intent.getStringExtra("_satuan");
        _satuanedit = intent.getStringExtra("_satuanedit");
        _hargasatuan = intent.getDoubleExtra("_hargasatuan",0);

        // Must run before the click listeners matter, because it creates the adapter that
        // TambahBaris notifies; when the table has no rows, it adds one blank row itself.
        BacaData();

        btnTambahHargaGrosir.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TambahBaris();
            }
        });

        imgTambahHargaGrosir.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TambahBaris();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.okonly, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.mnuOK:
                // Moving focus to the list makes whichever row field is being edited lose focus,
                // so its focus listener copies the typed text and recomputes the error tokens in
                // arrList before the checks below read them.
                lstView.requestFocus();
                //Cek Hak Akses dahulu
                if (MainActivity.bPernahKonekCLOUD && !MainActivity.getHakAkses.contains(GlobalVars.HAKAKSES_UBAHHARGAJUAL)) {
                    Toast.makeText(HargaGrosir.this, HargaGrosir.this.getResources().getString(R.string.hakakses_gagal_ubahhargajual), Toast.LENGTH_LONG).show();
                    return false;
                }

                // With zero rows the loop is skipped, so saving an emptied list deletes every
                // stored row and returns an empty price text.
                int _listcount = arrList.size();
                for (int i = 0; i < _listcount; i++) {
                    // Any row still carrying an error token aborts the save silently; that row's
                    // message is already shown under it by tampilError.
                    if (!arrList.get(i).get(FIELD_ERROR).isEmpty()) return false;
                }

                DBHelper dbHelper = new DBHelper(this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
                SQLiteDatabase db = dbHelper.getWritableDatabase();

                // The stored rows for this item and unit are removed first, so the insert loop
                // below fully replaces them.
                db.execSQL("DELETE FROM tbhargagrosir WHERE NamaBarang='" + Utils.valid(_namabarang) + "' AND Satuan='" + Utils.valid(_satuan) + "'");
                // Tracks the price range across saved rows. _hargaterendah doubles as the current
                // row's price inside the loop and is restored to the running minimum at the end of
                // each pass.
                double _hargatertinggi = 0, _hargaterendah = 0;
                for (int i = 0; i < _listcount; i++) {
                    // Strips the parentheses that BacaData and the unit dialog wrap around the
                    // label, so "(Dus = 12 Pcs)" is stored as "Dus = 12 Pcs".
                    String _konversisatuan = arrList.get(i).get(FIELD_KONVERSISATUAN).replace("(","").replace(")","");
                    double _qtymin = Utils.stringCurToDouble(arrList.get(i).get(FIELD_QTYMIN));
                    double _qtymax = Utils.stringCurToDouble(arrList.get(i).get(FIELD_QTYMAX));
                    // Saves the running minimum before _hargaterendah is overwritten with this
                    // row's price.
                    double _hargasatuan1 = _hargaterendah;
                    _hargaterendah = Utils.stringCurToDouble(arrList.get(i).get(FIELD_HARGASATUAN));
                    // Only rows with positive minimum, maximum and price are inserted and counted
                    // in the range; other rows are skipped without an error.
                    if (_qtymin>0 && _qtymax>0 && _hargaterendah>0) {
                        ContentValues cv = new ContentValues();
                        cv.put("NamaBarang", _namabarang);
                        cv.put("Satuan", _satuan);
                        cv.put("KonversiSatuan", _konversisatuan);
                        cv.put("QtyMin", _qtymin);
                        cv.put("QtyMax", _qtymax);
                        cv.put("HargaSatuan", _hargaterendah);
                        cv.put("Diskon","");
                        db.insert("tbhargagrosir", null, cv);

                        // The first row seeds both bounds. The continue skips the restore at the
                        // end of the loop, so _hargaterendah keeps this row's price as the
                        // minimum. For example, prices 10000, 9000 and 9500 give 10000/10000, then
                        // a minimum of 9000, then unchanged, ending at low 9000 and high 10000.
                        if (i==0) {
                            _hargatertinggi = _hargaterendah;
                            continue;
                        }
                        if (_hargaterendah<_hargasatuan1) _hargasatuan1 = _hargaterendah;
                        if (_hargaterendah>_hargatertinggi) _hargatertinggi = _hargaterendah;
                    }
                    // Puts the running minimum back into _hargaterendah, which also undoes the
                    // overwrite for a row that failed the positive check.
                    _hargaterendah = _hargasatuan1;
                }

                String _harga = "";
                // A zero sum means no row was saved, so the result stays empty. Equal bounds give
                // a single formatted price; otherwise the text is "low - high".
                if ((_hargaterendah + _hargatertinggi) != 0){
                    if (_hargaterendah == _hargatertinggi){
                        _harga = Utils.formatCurHargaSatuan(_hargaterendah);
                    } else {
                        _harga = Utils.formatCurHargaSatuan(_hargaterendah) + " - " + Utils.formatCurHargaSatuan(_hargatertinggi);
                    }
                }

                //Penyesuaian stok
                Calendar now = Calendar.getInstance();
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                SimpleDateFormat simpleTimeFormat = new SimpleDateFormat("HH:mm:ss");
                String _tanggal = simpleDateFormat.format(now.getTime());
                String _waktu = simpleTimeFormat.format(now.getTime());
                String _keterangan = "";
                // The Keterangan marker tells whether tiered prices remain ("~grosir") or were all
                // cleared ("~grosirhapus").
                if (!_harga.isEmpty()) _keterangan = "~grosir"; else _keterangan = "~grosirhapus";
                ContentValues cv = new ContentValues();
                cv.put("Tanggal", _tanggal);
                cv.put("Waktu", _waktu);
                cv.put("Keterangan", _keterangan);
                cv.put("PrevNamaBarang", "");
                cv.put("PrevSatuan", "");
                cv.put("NamaBarang", _namabarang);
                cv.put("Barcode", "");
                cv.put("Satuan", _satuan);
                // The record carries no stock or price change; price, stock, correction and cost
                // are all zero and only the item, unit, time and marker matter.
                cv.put("HargaSatuan", 0);
                cv.put("Diskon","");
                cv.put("Stok", 0);
                cv.put("Koreksi", 0);
                cv.put("Pemasok", "");
                cv.put("Modal", 0);
                cv.put("Tipe", "");
                // The export id is built from Utils.getTglWktEXIM() followed by an md5 of a random
                // number joined with NotificationConfig.FirebaseId.
                String _idexim = Utils.getTglWktEXIM() + Utils.md5(Utils.AngkaAcak(999999) + NotificationConfig.FirebaseId);
                cv.put("IDExim", _idexim);
                cv.put("KodeCabang", GlobalVars.SETTING_KODECABANG);
                cv.put("Username", GlobalVars.SETTING_USERNAME);
                // bUpload starts at 0 for the new record.
                cv.put("bUpload", 0);
                cv.put("_mp_", "");
                db.insert("tbkoreksistok", null, cv);

                //Kirim ke CLOUD
                Utils.BACKGROUNDCLOUD_EditProduct EditProduct = new Utils.BACKGROUNDCLOUD_EditProduct(HargaGrosir.this, _namabarang, _satuan, Utils.BACKGROUNDCLOUD_EditProduct.UPDATE_HARGAGROSIR_ONLY, "", new ArrayList<>(), new Utils.InterfaceDone() {
                    @Override
                    public void onDone(String result, String errmsg, String iumproduk) {

                    }
                });
                EditProduct.execute();

                Intent data = new Intent();
                // The caller receives the range text under "_hargagrosir", which is empty when no
                // valid row was saved.
                data.putExtra("_hargagrosir", _harga);
                setResult(RESULT_OK, data); //pengiriman data keluar melalui result code = RESULT_OK dan intent = data
                finish();
                return true;
            case android.R.id.home:
                // Leaving through the Up button sets no result, so the caller gets the default
                // RESULT_CANCELED and nothing is saved.
                this.onBackPressed();
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void TambahBaris(){
        // Taking focus first commits any field being edited in an existing row into arrList before
        // the list is rebuilt.
        btnTambahHargaGrosir.requestFocus();
        HashMap<String,String> map = new HashMap<>();
        // A new row starts with the preset unit, no conversion and empty numbers.
        map.put(FIELD_SATUANPILIH, _satuanedit);
        map.put(FIELD_KONVERSISATUAN, "");
        map.put(FIELD_QTYMIN, "");
        map.put(FIELD_QTYMAX, "");
        map.put(FIELD_HARGASATUAN, "");
        // Starting with the three "missing value" tokens blocks saving until minimum, maximum and
        // price have each been entered and left with a non-zero value.
        map.put(FIELD_ERROR, "|qtymin||qtymax||harganol|");
        arrList.add(map);
        // Needs the adapter created by setListView; BacaData calls setListView before it can call
        // this method.
        adapter.notifyDataSetInvalidated();
        Utils.setListViewHeightBasedOnChildren(lstView);
        lstView.requestFocus();

        // Focusing the new row's minimum field is best effort; any failure to find the row view is
        // ignored and the row stays added.
        try {
            int _positionlistview = arrList.size()-1;
            View rowView = Utils.getViewByPosition(_positionlistview, lstView);
            EditText txt = ((EditText) rowView.findViewById(R.id.txtQtyMin));
            txt.requestFocus();
        } catch(Exception ee) {
        }
    }

    private void BacaData(){
        // Reloads from scratch; the rows and any unsaved edits in arrList are dropped.
        arrList.clear();

        // Starts as the item's own unit. It is not reset per row, but ORDER BY KonversiSatuan puts
        // rows with an empty conversion label before labelled ones, so those rows keep this value.
        String _satuanpilih = _satuan;
        DBHelper dbHelper = new DBHelper(this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        Cursor c = db.rawQuery("SELECT * FROM tbhargagrosir WHERE NamaBarang='"+Utils.valid(_namabarang)+"' AND Satuan='"+Utils.valid(_satuan)+"' ORDER BY KonversiSatuan, QtyMin", null);
        if (c != null && c.moveToFirst()) {
            do {
                String _konversisatuan = c.getString(c.getColumnIndexOrThrow(FIELD_KONVERSISATUAN));
                // A stored label such as "Dus = 12 Pcs" splits on spaces into big unit, "=",
                // quantity and small unit. The row's unit becomes whichever side is not the item's
                // unit, and the label is wrapped in parentheses for display.
                if (_konversisatuan.contains(" = ")) {
                    String[] parts = _konversisatuan.split(" ");
                    _satuanpilih = parts[0];
                    if (_satuan.equals(_satuanpilih)) _satuanpilih = parts[3];
                    _konversisatuan = "(" + _konversisatuan + ")";
                }
                double _qtymin = c.getDouble(c.getColumnIndexOrThrow(FIELD_QTYMIN));
                double _qtymax = c.getDouble(c.getColumnIndexOrThrow(FIELD_QTYMAX));
                double _hargasatuan = c.getDouble(c.getColumnIndexOrThrow(FIELD_HARGASATUAN));

                HashMap<String,String> map = new HashMap<>();
                map.put(FIELD_SATUANPILIH, _satuanpilih);
                map.put(FIELD_KONVERSISATUAN, _konversisatuan);
                map.put(FIELD_QTYMIN, Utils.formatQty(_qtymin));
                map.put(FIELD_QTYMAX, Utils.formatQty(_qtymax));
                map.put(FIELD_HARGASATUAN, Utils.formatCurHargaSatuan(_hargasatuan));
                // Rows read from the table start with no error tokens, so an unchanged list can be
                // saved directly.
                map.put(FIELD_ERROR, "");
                arrList.add(map);
            } while (c.moveToNext());
        }
        c.close();
        dbHelper.close();

        setListView();

        // An empty table still shows one blank row to fill in.
        if (arrList.size()==0) TambahBaris();
    }

    private void setListView() {
        // The key and view-id arrays are parallel: each key's value is shown in the view at the
        // same index.
        adapter = new HargaGrosirAdapter(this, arrList, R.layout.listview_hargagrosir,
                new String[] {FIELD_SATUANPILIH, FIELD_KONVERSISATUAN, FIELD_QTYMIN, FIELD_QTYMAX, FIELD_HARGASATUAN},
                new int[] {R.id.lblSatuanPilih, R.id.lblKonversiSatuan, R.id.txtQtyMin, R.id.txtQtyMax, R.id.txtHargaSatuan});
        lstView.setAdapter(adapter);
        Utils.setListViewHeightBasedOnChildren(lstView);

    }

    /**
     * Null until setListView runs; TambahBaris and the unit dialog notify it after changing
     * arrList.
     */
    HargaGrosirAdapter adapter;
    /**
     * Binds each arrList row to an editable line. Its listeners validate on focus loss and write
     * the text and error tokens back into the shared list at the bound position.
     */
    private class HargaGrosirAdapter extends BaseAdapter {
        private Activity activity;
        private ArrayList<HashMap<String,String>> lists;
        private String[] fields;
        private int[] views;
        int layout;

        public HargaGrosirAdapter(Activity activity, ArrayList<HashMap<String,String>> lists, int layout, String[] fields, int [] views){
            this.activity = activity;
            this.layout=layout;
            this.lists=lists;
            this.fields=fields;
            this.views=views;
        }
        public int getCount() {
            return lists.size();
        }
        /**
         * Returns the position itself rather than the row map; callers use the index to reach
         * lists.
         */
        public Object getItem(int position) {
            return position;
        }
        public long getItemId(int position) {
            return position;
        }
        /**
         * Binding the position into the listeners below means every later edit or delete on this
         * view goes to the row index it was bound with.
         */
        public View getView(int position, View _view, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater)getSystemService( LAYOUT_INFLATER_SERVICE );
            View view=_view;
            if (view==null){
                view = inflater.inflate(layout, null);
            }

            final View finalView = view;
            HashMap<String,String> map=new HashMap<>();
            map = lists.get(position);

            // Copies each mapped value into its view. The unit field also gets underlined text, a
            // click handler that opens the unit dialog for this row, and the error label refresh.
            for (int i=0; i<views.length; i++) {
                final TextView txt = (TextView) view.findViewById(views[i]);
                txt.setText(map.get(fields[i]));

                if (fields[i].equals(FIELD_SATUANPILIH)) {
                    final String _satuan = map.get(fields[i]);
                    SpannableString content = new SpannableString(_satuan);
                    content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
                    txt.setText(content);

                    final TextView lblKonversiSatuan = ((TextView) view.findViewById(R.id.lblKonversiSatuan));

                    txt.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            tampilPopupKonversiSatuan(position, txt, _satuan, lblKonversiSatuan);
                        }
                    });

                    tampilError(view, position);
                }
            }

            final EditText txtQtyMin = (EditText) view.findViewById(R.id.txtQtyMin);
            final EditText txtQtyMax = (EditText) view.findViewById(R.id.txtQtyMax);
            final EditText txtHargaSatuan = (EditText) view.findViewById(R.id.txtHargaSatuan);

            // blok ini mencegah pemakaian pemisah ribuan untuk bagian pecahan
            txtQtyMin.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
                    // Acts only while the user is typing in this field and only when "." is the
                    // thousands separator; programmatic setText calls, such as reformatting after
                    // focus loss, are left alone.
                    if (!txtQtyMin.hasFocus() || !Utils.pemisahribuan.equals(".")) {
                        return;
                    }
                    // A typed "." becomes the decimal separator when the text has none yet, for
                    // example "12." turning into "12," when pemisahpecahan is a comma. If a
                    // decimal separator is already there, the dot is dropped and the cursor moved
                    // back to where it was typed. The setText re-enters this watcher, but the new
                    // text has no "." so it returns.
                    if (arg0.toString().contains(".")) {
                        String _text = txtQtyMin.getText().toString();
                        if (!_text.contains(Utils.pemisahpecahan)) {
                            txtQtyMin.setText(_text.replace(".", Utils.pemisahpecahan));
                            // The bound keeps setSelection within the text length.
                            if (arg1 + 1 <= _text.length())
                                txtQtyMin.setSelection(arg1 + 1);
                        } else {
                            txtQtyMin.setText(_text.replace(".", ""));
                            txtQtyMin.setSelection(arg1);
                        }
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count,
                                              int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });

            txtQtyMin.setOnFocusChangeListener(new View.OnFocusChangeListener() {

                public void onFocusChange(View view, boolean hasFocus) {
                    if (hasFocus) {
                        txtQtyMin.setSelection(txtQtyMin.getText().length());
                    } else {
                        // On focus loss the row's token string is recomputed from both quantity
                        // fields, stored, shown, and the typed text copied into the row so a
                        // rebuild of the list does not lose it.
                        if (lists.size()>0) {
                            String _error = lists.get(position).get(FIELD_ERROR);
                            double _qtymin = Utils.stringCurToDouble(txtQtyMin.getText().toString());
                            double _qtymax = Utils.stringCurToDouble(txtQtyMax.getText().toString());

                            // A zero or blank minimum adds |qtymin| once. Any non-zero value
                            // clears it and runs the remaining checks.
                            if (_qtymin == 0.0d) {
                                if (!_error.contains("|qtymin|"))
                                    _error = _error + "|qtymin|";
                            } else {
                                _error = _error.replace("|qtymin|", "");

                                String _lblk = ((TextView) finalView.findViewById(R.id.lblKonversiSatuan)).getText().toString();
                                // An empty conversion label means the row uses the item's own
                                // unit. There a minimum of exactly 1 is flagged with |qtymin1|,
                                // and any other value clears it; replace removes every copy, so an
                                // appended duplicate is harmless.
                                if (_lblk.isEmpty()) {
                                    if (_qtymin == 1) {
                                        _error = _error + "|qtymin1|";
                                    } else {
                                        _error = _error.replace("|qtymin1|","");
                                    }
                                }

                                // The range check runs only once a maximum is entered. For
                                // example, minimum 10 and maximum 5 add |minmax|, while a blank
                                // maximum leaves it out.
                                if (_qtymax > 0 && _qtymax < _qtymin)
                                    _error = _error + "|minmax|";
                                else
                                    _error = _error.replace("|minmax|", "");
                            }

                            lists.get(position).put(FIELD_ERROR, _error);
                            tampilError(finalView, position);

                            try {
                                if (lists.isEmpty()==false) lists.get(position).put(FIELD_QTYMIN, txtQtyMin.getText().toString());
                            } catch (Exception e){}

                        }
                    }
                }
            });

            // blok ini mencegah pemakaian pemisah ribuan untuk bagian pecahan
            txtQtyMax.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
                    if (!txtQtyMax.hasFocus() || !Utils.pemisahribuan.equals(".")) {
                        return;
                    }
                    if (arg0.toString().contains(".")) {
                        String _text = txtQtyMax.getText().toString();
                        if (!_text.contains(Utils.pemisahpecahan)) {
                            txtQtyMax.setText(_text.replace(".", Utils.pemisahpecahan));
                            if (arg1 + 1 <= _text.length())
                                txtQtyMax.setSelection(arg1 + 1);
                        } else {
                            txtQtyMax.setText(_text.replace(".", ""));
                            txtQtyMax.setSelection(arg1);
                        }
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count,
                                              int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });

            txtQtyMax.setOnFocusChangeListener(new View.OnFocusChangeListener() {

                public void onFocusChange(View view, boolean hasFocus) {
                    if (hasFocus) {
                        txtQtyMax.setSelection(txtQtyMax.getText().length());
                    } else {
                        String _error = lists.get(position).get(FIELD_ERROR);
                        double _qtymin = Utils.stringCurToDouble(txtQtyMin.getText().toString());
                        double _qtymax = Utils.stringCurToDouble(txtQtyMax.getText().toString());

                        // Mirrors the minimum check: a blank or zero maximum adds |qtymax|.
                        // Otherwise it is cleared and |minmax| is set when the maximum is below
                        // the minimum, for example 5 against 10.
                        if (_qtymax==0.0d) {
                            if (!_error.contains("|qtymax|")) _error = _error+"|qtymax|";
                        } else {
                            _error = _error.replace("|qtymax|","");
                            if (_qtymax<_qtymin) _error = _error + "|minmax|"; else _error = _error.replace("|minmax|","");
                        }

                        lists.get(position).put(FIELD_ERROR,_error);
                        tampilError(finalView, position);

                        try {
                            if (lists.isEmpty()==false) lists.get(position).put(FIELD_QTYMAX, txtQtyMax.getText().toString());
                        } catch (Exception e){}
                    }
                }
            });

            // blok ini mencegah pemakaian pemisah ribuan untuk bagian pecahan
            txtHargaSatuan.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
                    if (!txtHargaSatuan.hasFocus() || !Utils.pemisahribuan.equals(".")) {
                        return;
                    }
                    if (arg0.toString().contains(".")) {
                        String _text = txtHargaSatuan.getText().toString();
                        if (!_text.contains(Utils.pemisahpecahan)) {
                            txtHargaSatuan.setText(_text.replace(".", Utils.pemisahpecahan));
                            if (arg1 + 1 <= _text.length())
                                txtHargaSatuan.setSelection(arg1 + 1);
                        } else {
                            txtHargaSatuan.setText(_text.replace(".", ""));
                            txtHargaSatuan.setSelection(arg1);
                        }
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count,
                                              int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });


            txtHargaSatuan.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                public void onFocusChange(View view, boolean hasFocus) {
                    if (hasFocus) {
                        // On focus gain the formatted price is replaced with
                        // Utils.stringCurToStringNumber output for editing and the cursor put at
                        // the end; an empty field is left as is.
                        if (!txtHargaSatuan.getText().toString().isEmpty()) {
                            txtHargaSatuan.setText(Utils.stringCurToStringNumber(txtHargaSatuan.getText().toString()));
                            txtHargaSatuan.setSelection(txtHargaSatuan.getText().length());
                        }
                    } else {
                        String _error = lists.get(position).get(FIELD_ERROR);
                        double _hargasatuan = Utils.stringCurToDouble(txtHargaSatuan.getText().toString());

                        if (!txtHargaSatuan.getText().toString().isEmpty()) {
                            // Without a conversion the price must be below the reference unit
                            // price from the intent. For example, with a reference of 5000, typing
                            // 5000 adds |hargamax| and 4500 clears it. Any |hargamin| token is
                            // cleared in this case too. The text is then reformatted for display.
                            String _lblk = ((TextView) finalView.findViewById(R.id.lblKonversiSatuan)).getText().toString();
                            if (_lblk.isEmpty()) {
                                if (_hargasatuan >= HargaGrosir.this._hargasatuan) {
                                    if (!_error.contains("|hargamax|")) _error = _error + "|hargamax|";
                                } else {
                                    _error = _error.replace("|hargamax|", "");
                                }
                                _error = _error.replace("|hargamin|", "");
                            }
                            txtHargaSatuan.setText(Utils.formatCurHargaSatuan(Utils.stringCurToDouble(txtHargaSatuan.getText().toString())));
                        }

                        // Uses the value parsed before reformatting; zero or blank adds
                        // |harganol|.
                        if (_hargasatuan == 0.0d) {
                            if (!_error.contains("|harganol|")) _error = _error+"|harganol|";
                        } else {
                            _error = _error.replace("|harganol|","");
                        }

                        lists.get(position).put(FIELD_ERROR,_error);
                        tampilError(finalView, position);

                        try {
                            if (lists.isEmpty()==false) lists.get(position).put(FIELD_HARGASATUAN, txtHargaSatuan.getText().toString());
                        } catch (Exception e){}
                    }
                }
            });

            txtHargaSatuan.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Done on the keyboard moves focus to the main layout, which fires the
                    // focus-loss validation above, then hides the keyboard. Returning false leaves
                    // the event to default handling as well.
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        //tutup aja softkeyboardnya
                        findViewById(R.id.mainLayout).requestFocus();
                        Utils.hideSoftKeyboard(HargaGrosir.this);
                    }
                    return false;
                }
            });

            ImageView imgHapus = (ImageView) view.findViewById(R.id.imgHapus);
            imgHapus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Focus moves away first so a pending edit is committed before the row at the
                    // bound position is removed.
                    lstView.requestFocus();

                    lists.remove(position);
                    notifyDataSetInvalidated();
                    Utils.setListViewHeightBasedOnChildren(lstView);
                }
            });

            return view;
        }

        /**
         * Shows only the first matching message, in this priority: minimum missing, minimum of 1,
         * maximum missing, minimum above maximum, price too high, price too low, zero price.
         * INVISIBLE keeps the label's space in the row when there is no error.
         */
        public void tampilError(View view, int position) {
            TextView lblMsg = (TextView) view.findViewById(R.id.lblError);
            lblMsg.setText("");

            String errorMap = lists.get(position).get(FIELD_ERROR);
            Log.e("ERR", "Kode error: " + errorMap);
            if (!errorMap.isEmpty()) {
                if (errorMap.contains("|qtymin|")) {
                    lblMsg.setText(getString(R.string.hargagrosir_qtymin));
                } else if (errorMap.contains("|qtymin1|")) {
                    lblMsg.setText(getString(R.string.hargagrosir_qtymin1));
                } else if (errorMap.contains("|qtymax|")) {
                    lblMsg.setText(getString(R.string.hargagrosir_qtymax));
                } else if (errorMap.contains("|minmax|")) {
                    lblMsg.setText(getString(R.string.hargagrosir_minmax));
                } else if (errorMap.contains("|hargamax|")) {
                    lblMsg.setText(getString(R.string.hargagrosir_hargamax));
                } else if (errorMap.contains("|hargamin|")) {
                    lblMsg.setText(getString(R.string.hargagrosir_hargamin));
                } else if (errorMap.contains("|harganol|")) {
                    lblMsg.setText(getString(R.string.hargagrosir_harganol));
                }
                lblMsg.setVisibility(View.VISIBLE);
            } else {
                lblMsg.setVisibility(View.INVISIBLE);
            }
        }
    }

    //----------KONVERSI SATUAN------------------------------------------------------------------------------------------------------------------------------------
    String FIELD_SATUANB="SatuanB", FIELD_QTYK="QtyK", FIELD_SATUANK="SatuanK";
    /**
     * Recreated for each dialog opening; the item click handler reads the choices from
     * arrListKonversiSatuan, which dialogKonversiSatuanBacaData fills.
     */
    ListView lvKonversiSatuan;
    ArrayList<HashMap<String,String>> arrListKonversiSatuan = new ArrayList<>();

    /**
     * Position is the row in arrList being edited; _satuanbaris is that row's current unit and is
     * the key used to look up conversions.
     */
    private void tampilPopupKonversiSatuan(final int position, final TextView txt, final String _satuanbaris, final TextView lblKonversiSatuan) {
        final Dialog dialog = new Dialog(HargaGrosir.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.popup_pilihkonversisatuan);

        //Width 90% lebar layar
        int _width = (int) (HargaGrosir.this.getResources().getDisplayMetrics().widthPixels*0.90);
        //Wrapcontent height
        dialog.getWindow().setLayout(_width, WindowManager.LayoutParams.WRAP_CONTENT);

        lvKonversiSatuan = (ListView) dialog.findViewById(R.id.lvKonversiSatuan);
        dialogKonversiSatuanBacaData(HargaGrosir.this, dialog, _satuanbaris);

        // ListView Item Click Listener
        lvKonversiSatuan.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parentAdapter, View view, int position_, long id){
                // position_ indexes the dialog choices, while position indexes the arrList row
                // being changed.
                String _satuanpilih = arrListKonversiSatuan.get(position_).get(FIELD_SATUANPILIH);
                String _satuanb = arrListKonversiSatuan.get(position_).get(FIELD_SATUANB);
                double _qtyk = Utils.stringCurToDouble(arrListKonversiSatuan.get(position_).get(FIELD_QTYK));
                String _satuank = arrListKonversiSatuan.get(position_).get(FIELD_SATUANK);

                arrList.get(position).put(FIELD_SATUANPILIH, _satuanpilih);
                // Choosing a unit other than the item's own stores the conversion label, such as
                // "(Dus = 12 Pcs)", and clears |qtymin1| because the minimum-of-1 rule applies
                // only without a conversion.
                if (!_satuanpilih.toLowerCase().equals(_satuan.toLowerCase())) {
                    arrList.get(position).put(FIELD_KONVERSISATUAN, "("+_satuanb+" = "+ Utils.formatQty(_qtyk)+" "+_satuank+")");
                    String _error =  arrList.get(position).get(FIELD_ERROR).replace("|qtymin1|","");
                    arrList.get(position).put(FIELD_ERROR, _error);
                } else {
                    // Choosing the item's own unit clears the label and re-adds |qtymin1| when the
                    // row's minimum is already 1.
                    arrList.get(position).put(FIELD_KONVERSISATUAN, "");
                    if (Utils.stringCurToDouble(arrList.get(position).get(FIELD_QTYMIN))==1) {
                        String _error =  arrList.get(position).get(FIELD_ERROR);
                        if (!_error.contains("|qtymin1|")) {
                            _error = _error + "|qtymin1|";
                            arrList.get(position).put(FIELD_ERROR, _error);
                        }
                    }
                }
                // Redraws the row so the new unit, label and error message show.
                adapter.notifyDataSetChanged();
                dialog.dismiss();
            }

        });

        dialog.show();
    }

    /**
     * Builds the dialog's choices. The first choice is always the item's own unit with quantity 1
     * and no label. Then each tbkonversisatuan row whose big or small unit matches _satuancari,
     * ignoring case, adds its big-unit side and its small-unit side as separate choices, skipping
     * the side equal to the item's unit. For example, item unit "Pcs" and a table row Dus/12/Pcs
     * add only "Dus".
     */
    private void dialogKonversiSatuanBacaData(Activity activity, Dialog dialog, String _satuancari){
        int _width = (int) (activity.getResources().getDisplayMetrics().widthPixels*0.90);
        dialog.getWindow().setLayout(_width, WindowManager.LayoutParams.WRAP_CONTENT);

        arrListKonversiSatuan.clear();
        HashMap<String,String> map = new HashMap<>();
        map.put(FIELD_SATUANB, _satuan);
        map.put(FIELD_QTYK, "1");
        map.put(FIELD_SATUANK, _satuan);
        map.put(FIELD_KONVERSISATUAN, "");
        map.put(FIELD_SATUANPILIH, _satuan);
        arrListKonversiSatuan.add(map);

        DBHelper dbHelper = new DBHelper(activity, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        Cursor c = db.rawQuery("SELECT * FROM tbkonversisatuan WHERE LOWER(SatuanB)='"+Utils.valid(_satuancari).toLowerCase()+"' OR LOWER(SatuanK)='"+Utils.valid(_satuancari).toLowerCase()+"'", null);
        if (c != null && c.moveToFirst()) {
            do {
                String _satuanb = c.getString(c.getColumnIndexOrThrow(FIELD_SATUANB));
                String _qtyk = Utils.formatQty(c.getDouble(c.getColumnIndexOrThrow(FIELD_QTYK)));
                String _satuank = c.getString(c.getColumnIndexOrThrow(FIELD_SATUANK));
                String _konversisatuan = _satuanb + " = " + _qtyk + " " + _satuank;

                if (!_satuan.toLowerCase().equals(_satuanb.toLowerCase())) {
                    map = new HashMap<>();
                    map.put(FIELD_SATUANB, _satuanb);
                    map.put(FIELD_QTYK, _qtyk);
                    map.put(FIELD_SATUANK, _satuank);
                    map.put(FIELD_KONVERSISATUAN, _konversisatuan);
                    map.put(FIELD_SATUANPILIH, _satuanb);
                    arrListKonversiSatuan.add(map);
                }

                if (!_satuan.toLowerCase().equals(_satuank.toLowerCase())) {
                    map = new HashMap<>();
                    map.put(FIELD_SATUANB, _satuanb);
                    map.put(FIELD_QTYK, _qtyk);
                    map.put(FIELD_SATUANK, _satuank);
                    map.put(FIELD_KONVERSISATUAN, _konversisatuan);
                    map.put(FIELD_SATUANPILIH, _satuank);
                    arrListKonversiSatuan.add(map);
                }

            } while (c.moveToNext());
        } else {
            // With no matching conversion rows, the searched unit itself is added as a plain
            // choice with quantity 1.
            map = new HashMap<>();
            map.put(FIELD_SATUANB, _satuancari);
            map.put(FIELD_QTYK, "1");
            map.put(FIELD_SATUANK, _satuancari);
            map.put(FIELD_KONVERSISATUAN, "");
            map.put(FIELD_SATUANPILIH, _satuancari);
            arrListKonversiSatuan.add(map);
        }

        c.close();
        db.close();

        // Only the unit and label views of the popup rows are filled from these keys.
        SimpleAdapter adapter = new SimpleAdapter(activity, arrListKonversiSatuan, R.layout.listview_pilihkonversisatuan,
                new String[] {FIELD_KONVERSISATUAN, FIELD_SATUANB, FIELD_QTYK, FIELD_SATUANK, FIELD_SATUANPILIH},
                new int[] {R.id.lblKonversiSatuan, R.id.lblSatuanB, R.id.lblQtyK, R.id.lblSatuanK, R.id.lblSatuanPilih});
        lvKonversiSatuan.setAdapter(adapter);
        Utils.setListViewHeightBasedOnChildren(lvKonversiSatuan);
    }
}

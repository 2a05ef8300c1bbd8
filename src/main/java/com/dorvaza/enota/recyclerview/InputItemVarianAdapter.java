/*
 * Backs a RecyclerView of variant rows for one item and unit, where each row binds one
 * InputItemVarianStruktur to two variant spinners, a quantity field, a unit price field and a
 * delete icon. The constructor reads the distinct Varian1 and Varian2 names from tbbarangvarian
 * once; binding then selects the row's names, wires listeners that write edits back into the row
 * object and, for the INPUTITEMJUAL type, looks up the price of the chosen pair through
 * bacaHargaSatuanVarian. bTanpaVarian2 is shared by all rows: binding sets it, and the listeners
 * and layout code read it.
 */
package com.dorvaza.enota.recyclerview;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvaza.enota.R;
import com.dorvaza.enota.mod.DBHelper;
import com.dorvaza.enota.mod.GlobalVars;
import com.dorvaza.enota.mod.Utils;

import java.util.ArrayList;

public class InputItemVarianAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The caller's list itself is kept, not a copy, so deleting a row here also removes it from
     * the caller's list.
     */
    private ArrayList<InputItemVarianStruktur> arrList;

    /**
     * Spinner choices: index 0 is always the empty string added in the constructor, and spinner
     * positions index straight into these lists.
     */
    ArrayList<String> arrNamaVarian1 = new ArrayList<String>();
    ArrayList<String> arrNamaVarian2 = new ArrayList<String>();

    /**
     * Created only when the constructor's query returns at least one row; otherwise they stay null
     * and the spinners get no adapter.
     */
    ArrayAdapter adapterNamaVarian1;
    ArrayAdapter adapterNamaVarian2;
    Activity activity;

    String _namabarang;
    String _satuan;
    String _tipetransaksi;
    /**
     * Set to true by the first bind that finds no second variant names and never reset; since
     * arrNamaVarian2 is fixed after construction, every bind reaches the same answer.
     */
    boolean bTanpaVarian2 = false;

    public InputItemVarianAdapter(ArrayList<InputItemVarianStruktur> arrayList, Activity activity, String namabarang, String satuan, String tipetransaksi) {
        this.arrList = arrayList;
        this.activity = activity;
        this._namabarang = namabarang;
        this._satuan = satuan;
        this._tipetransaksi =  tipetransaksi;

        // A new helper and database are opened here and closed at the end of the constructor, so
        // the query runs synchronously on the calling thread.
        DBHelper dbHelper = new DBHelper(activity, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        // The leading empty entry lets a spinner show no choice, and the size() > 1 test in
        // onBindViewHolder relies on it to tell whether any real second variant exists.
        arrNamaVarian1.add("");
        arrNamaVarian2.add("");

        // Names come from every variant row of this item and unit; item name and unit pass through
        // Utils.valid before being joined into the SQL text.
        String sql = "SELECT * FROM tbbarangvarian WHERE NamaBarang='" + Utils.valid(namabarang) + "' AND Satuan='" + Utils.valid(satuan) + "'";
        Cursor cursor = db.rawQuery(sql, null);
        boolean ada = (cursor != null);
        // Both operands of & are evaluated; the loop runs only when the cursor has at least one
        // row.
        if (cursor.moveToFirst() & ada) {
            do {
                String namavarian1 = cursor.getString(cursor.getColumnIndexOrThrow("Varian1"));
                String namavarian2 = cursor.getString(cursor.getColumnIndexOrThrow("Varian2"));
                // contains keeps each name once, in the order first met, so a name shared by
                // several rows appears a single time.
                if (!arrNamaVarian1.contains(namavarian1)) {
                    arrNamaVarian1.add(namavarian1);
                }
                if (!arrNamaVarian2.contains(namavarian2)) {
                    arrNamaVarian2.add(namavarian2);
                }
            } while (cursor.moveToNext());

            adapterNamaVarian1 = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_dropdown_item, arrNamaVarian1);
            adapterNamaVarian2 = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_dropdown_item, arrNamaVarian2);

        }
        cursor.close();
        db.close();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        View v = LayoutInflater.from(activity).inflate(R.layout.rvinputitem_varian, parent, false);
        viewHolder = new ItemViewHolder(v);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ItemViewHolder) {
            // The listeners below capture this row object, so each later edit writes into the
            // object bound here.
            InputItemVarianStruktur tinputitem = arrList.get(position);

            ItemViewHolder v = (ItemViewHolder) holder;

            v.cmbNamaVarian1.setAdapter(adapterNamaVarian1);
            // setSelection(i, false) skips the selection animation; if no entry matches, the
            // spinner keeps whatever position it already had, which on a recycled view may come
            // from another row.
            for (int i=0; i<arrNamaVarian1.size(); i++) {
                if (tinputitem.getNamaVarian1().equals(arrNamaVarian1.get(i).toString())) {
                    v.cmbNamaVarian1.setSelection(i, false);
                }
            }

            // More than one entry means at least one real name beyond the leading empty one;
            // otherwise the second spinner is hidden but, being INVISIBLE, still takes its space.
            if (arrNamaVarian2.size() > 1) {
                v.cmbNamaVarian2.setAdapter(adapterNamaVarian2);
                for (int i=0; i<arrNamaVarian2.size(); i++) {
                    if (tinputitem.getNamaVarian2().equals(arrNamaVarian2.get(i).toString())) {
                        v.cmbNamaVarian2.setSelection(i, false);
                    }
                }
            }
            else {
                bTanpaVarian2 = true;
                v.cmbNamaVarian2.setVisibility(View.INVISIBLE);
            }

            // Qty 0 is shown blank.
            if (tinputitem.getQty() == 0) {
                v.txtQty.setText("");
            }
            else {
                v.txtQty.setText(Utils.formatQty(tinputitem.getQty()));
            }

            // Only INPUTITEMJUAL rows show a price, and a zero price is left blank like quantity.
            if (_tipetransaksi.equals("INPUTITEMJUAL")) {
                if (tinputitem.getHargaSatuan() == 0) {
                    v.txtHargaSatuan.setText("");
                } else {
                    v.txtHargaSatuan.setText(Utils.formatCurHargaSatuan(tinputitem.getHargaSatuan()));
                }
            }
            else {
                // For other types the price field leaves the layout; when there is also no second
                // variant, quantity is re-anchored beside the delete icon and the first spinner is
                // stretched up to the quantity field, closing the gaps.
                v.txtHargaSatuan.setText("");
                v.txtHargaSatuan.setVisibility(View.GONE);
                if (bTanpaVarian2) {
                    // These layout params are changed on the view itself, so the change stays with
                    // the holder when it is recycled for another row.
                    ConstraintLayout.LayoutParams layoutParamsQty = (ConstraintLayout.LayoutParams) v.txtQty.getLayoutParams();
                    layoutParamsQty.topToTop = v.imgHapus.getId();
                    layoutParamsQty.bottomToBottom = v.imgHapus.getId();
                    layoutParamsQty.endToStart = v.imgHapus.getId();
                    layoutParamsQty.bottomMargin = Utils.convertDP2PX(activity,4);
                    v.txtQty.setLayoutParams(layoutParamsQty);

                    ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) v.cmbNamaVarian1.getLayoutParams();
                    layoutParams.endToStart = v.txtQty.getId();
                    v.cmbNamaVarian1.setLayoutParams(layoutParams);

                    v.cmbNamaVarian2.setVisibility(View.GONE);
                }
            }


            // The callback ignores its position argument and reads both spinners, so the price is
            // looked up for the current pair; with no second variant, namavarian2 stays empty and
            // the lookup compares Varian2 with the empty string.
            v.cmbNamaVarian1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    Log.e("InputItemVarianAdapter", "cmbNamaVarian1 setOnItemSelectedListener");
                    String namavarian1 = arrNamaVarian1.get(v.cmbNamaVarian1.getSelectedItemPosition());
                    String namavarian2 = "";
                    if (!bTanpaVarian2) {
                        namavarian2 = arrNamaVarian2.get(v.cmbNamaVarian2.getSelectedItemPosition());
                    }
                    // When both names are empty only the price text is cleared; the row object
                    // keeps its earlier names and price.
                    if (namavarian1.isEmpty() && namavarian2.isEmpty()) {
                        v.txtHargaSatuan.setText("");
                    }
                    else {
                        // This listener stores only the first name; the second is stored by the
                        // other spinner's listener.
                        tinputitem.setNamaVarian1(namavarian1);
                        if (_tipetransaksi.equals("INPUTITEMJUAL")) {
                            // bacaHargaSatuanVarian returns 0 when no stored row matches, so an
                            // unknown pair shows a zero price.
                            double dhargasatuan = bacaHargaSatuanVarian(namavarian1, namavarian2);
                            tinputitem.setHargaSatuan(dhargasatuan);

                            // The price is redisplayed with formatCur here, while binding uses
                            // formatCurHargaSatuan.
                            v.txtHargaSatuan.setText(Utils.formatCur(dhargasatuan));
                        }
                    }
                }
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            // Mirrors the first spinner's listener but stores only the second name.
            v.cmbNamaVarian2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    Log.e("InputItemVarianAdapter", "cmbNamaVarian2 setOnItemSelectedListener");
                    String namavarian1 = arrNamaVarian1.get(v.cmbNamaVarian1.getSelectedItemPosition());
                    String namavarian2 = "";
                    if (!bTanpaVarian2) {
                        namavarian2 = arrNamaVarian2.get(v.cmbNamaVarian2.getSelectedItemPosition());
                    }
                    if (namavarian1.isEmpty() && namavarian2.isEmpty()) {
                        v.txtHargaSatuan.setText("");
                    }
                    else {
                        tinputitem.setNamaVarian2(namavarian2);
                        if (_tipetransaksi.equals("INPUTITEMJUAL")) {
                            double dhargasatuan = bacaHargaSatuanVarian(namavarian1, namavarian2);
                            tinputitem.setHargaSatuan(dhargasatuan);

                            v.txtHargaSatuan.setText(Utils.formatCur(dhargasatuan));
                        }
                    }
                }
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            v.txtHargaSatuan.addTextChangedListener(new android.text.TextWatcher(){
                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {
                }

                // Acts only while the field has focus and the thousands separator is ".", treating
                // a typed "." as a decimal point. With no decimal separator yet, every "." becomes
                // one and the caret moves past it, so with "," as decimal separator "12." becomes
                // "12," with the caret at 3; otherwise all dots are stripped, so "12,5." becomes
                // "12,5" with the caret back at start.
                public void onTextChanged(CharSequence s, int start,
                                          int before, int count) {
                    EditText editText = v.txtHargaSatuan;
                    if (editText.hasFocus()) {
                        if (Utils.pemisahribuan.equals(".")) {
                            if (s.toString().contains(".")) {
                                String text = editText.getText().toString();
                                if (!text.contains(Utils.pemisahpecahan)) {
                                    // setText calls this watcher again, but the new text holds no
                                    // ".", so the nested call changes nothing.
                                    editText.setText(text.replace(".", Utils.pemisahpecahan));
                                    int nStart = start + 1;
                                    if (nStart <= text.length()) {
                                        editText.setSelection(nStart);
                                    }
                                } else {
                                    editText.setText(text.replace(".", ""));
                                    editText.setSelection(start);
                                }
                            }
                        }
                    }
                }

                public void afterTextChanged(Editable s) {
                }
            });

            v.txtHargaSatuan.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    EditText editText = (EditText) v;

                    if (hasFocus) {
                        // Cek angka adalah 0, jika 0 maka di blankkan
                        if (!editText.getText().toString().isEmpty()) {
                            // The formatted currency text is swapped for a plain number so only
                            // digits are edited, and the caret then goes to the end.
                            String text = Utils.stringCurToStringNumber(editText.getText().toString());
                            double nilai = Utils.stringCurToDouble(editText.getText().toString());
                            if (nilai == 0) {
                                editText.setText("");
                            }
                            else {
                                editText.setText(text);
                            }
                            editText.setSelection(editText.getText().length());
                        }
                    }
                    else {
                        // Losing focus is where a typed price reaches the row object; an empty
                        // field is first set to "0" so the parse yields 0.
                        if (editText.getText().toString().isEmpty()) {
                            editText.setText("0");
                        }
                        // update ke object dan textbox
                        double hargasatuan = Utils.stringCurToDouble(editText.getText().toString());
                        tinputitem.setHargaSatuan(hargasatuan);

                        editText.setText(Utils.formatCur(hargasatuan));

                    }
                }
            });

            v.txtQty.addTextChangedListener(new android.text.TextWatcher(){
                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start,
                                          int before, int count) {
                    EditText editText = v.txtQty;
                    if (editText.hasFocus()) {
                        if (Utils.pemisahribuan.equals(".")) {
                            if (s.toString().contains(".")) {
                                String text = editText.getText().toString();
                                if (!text.contains(Utils.pemisahpecahan)) {
                                    editText.setText(text.replace(".", Utils.pemisahpecahan));
                                    int nStart = start + 1;
                                    if (nStart <= text.length()) {
                                        editText.setSelection(nStart);
                                    }
                                } else {
                                    editText.setText(text.replace(".", ""));
                                    editText.setSelection(start);
                                }
                            }
                        }
                    }
                }

                public void afterTextChanged(Editable s) {
                }
            });

            v.txtQty.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    EditText editText = (EditText) v;
                    // Unlike the price, quantity is never reformatted: gaining focus blanks a zero
                    // or moves the caret to the end, and losing focus stores the parsed value, an
                    // empty field counting as 0.
                    if (hasFocus) {
                        double angka = Utils.stringCurToDouble(editText.getText().toString());
                        if (angka == 0) {
                            editText.setText("");
                        }
                        else {
                            editText.setSelection(editText.getText().length());
                        }
                    }
                    else {
                        if (editText.getText().toString().isEmpty()) {
                            editText.setText("0");
                        }
                        double qty = Utils.stringCurToDouble(editText.getText().toString());
                        tinputitem.setQty(qty);
                    }
                }
            });

            // Tombol Enter Triggering focus change
            v.txtQty.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Moving focus to the activity's mainLayout view makes the quantity field lose
                    // focus, so its focus listener stores the value before the keyboard is hidden;
                    // returning false leaves the default action handling in place.
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        activity.findViewById(R.id.mainLayout).requestFocus();
                        Utils.hideSoftKeyboard(activity);
                    }
                    return false;
                }
            });

            v.imgHapus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Current position, since rows after a removed one are not rebound
                    int currentPosition = holder.getAdapterPosition();
                    // NO_POSITION means the row has no current adapter position, and the click is
                    // then ignored.
                    if (currentPosition != RecyclerView.NO_POSITION) {
                        arrList.remove(currentPosition);
                        notifyItemRemoved(currentPosition);
                    }
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // A null list is treated as empty.
        return (null != arrList ? arrList.size() : 0);
    }

    /**
     * Lets the caller learn whether rows were shown without a second variant; it stays false until
     * some row has been bound.
     */
    public boolean isTanpaVarian2() {
        return bTanpaVarian2;
    }


    @Override
    public int getItemViewType(int position) {
        // Every row uses the same layout, so one view type is enough.
        return 0;
    }

    /**
     * Caches the row's views from rvinputitem_varian so binding does not repeat findViewById.
     */
    private class ItemViewHolder extends RecyclerView.ViewHolder {

        public ImageView imgHapus;
        public Spinner cmbNamaVarian1;
        public Spinner cmbNamaVarian2;
        public EditText txtQty;
        public EditText txtHargaSatuan;

        public ItemViewHolder(View itemView) {
            super(itemView);

            imgHapus = (ImageView) itemView.findViewById(R.id.imgHapus);
            cmbNamaVarian1 = (Spinner) itemView.findViewById(R.id.cmbNamaVarian1);
            cmbNamaVarian2 = (Spinner) itemView.findViewById(R.id.cmbNamaVarian2);
            txtQty = (EditText) itemView.findViewById(R.id.txtQty);
            txtHargaSatuan = (EditText) itemView.findViewById(R.id.txtHargaSatuan);
        }
    }

    /**
     * Looks up the stored unit price for this adapter's item and unit and the given pair of names,
     * opening and closing its own database on each call on the calling thread. Both names must
     * match exactly; the first matching row's HargaSatuan is returned, or 0 when none matches.
     */
    private double bacaHargaSatuanVarian(String namaVarian1, String namaVarian2) {
        double dresult = 0;
        DBHelper dbHelper = new DBHelper(activity, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        String sql = "SELECT HargaSatuan FROM tbbarangvarian "
                + "WHERE NamaBarang='" + Utils.valid(_namabarang) + "'"
                + "   AND Satuan='" + Utils.valid(_satuan) + "'"
                + "   AND Varian1='" + Utils.valid(namaVarian1) + "'"
                + "   AND Varian2='" + Utils.valid(namaVarian2) + "'";
        Cursor cursor = db.rawQuery(sql, null);
        boolean ada = (cursor != null);
        if (ada & cursor.moveToFirst()) {
            dresult = cursor.getDouble(cursor.getColumnIndexOrThrow("HargaSatuan"));
        }
        if (cursor != null) {
            cursor.close();
        }
        db.close();

        return dresult;
    }
}

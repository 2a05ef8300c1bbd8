/*
 * Shows a payment dialog for one record of a table named by the caller, and lets the user add a
 * payment, pay off the remaining balance or delete an earlier payment. dialogBayarBacaData reads
 * the record's Total and Bayar into the shared fields _total, _bayar, _sisa and _kembali, and
 * lists that record's payments from the table named namatabel plus "bayar". The OK and Lunas
 * handlers in TampilPopupBayar read those fields, save through Simpan and dismiss the dialog. The
 * adapter's delete path removes a payment, recomputes the parent sum, reloads the dialog in place
 * and calls onDeleteItem. TampilPopupBayar must run first, because dialogBayarBacaData sets the
 * activity field that Simpan and PopulateAutoCompleteVia use.
 */
package com.dorvaza.enota.mod;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvaza.enota.MainActivity;
import com.dorvaza.enota.R;
import com.google.android.material.textfield.TextInputLayout;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class PopupBayar {

    // Primary Key
    private String FIELD_ID = android.provider.BaseColumns._ID;

    /**
     * Column names that double as keys in the row maps handed to BayarAdapter.
     */
    private String FIELD_BAYAR = "Bayar";
    private String FIELD_TANGGAL = "Tanggal";
    /**
     * Payments are listed by their Catatan column, which holds either the free note or the chosen
     * account name, depending on the account setting at save time.
     */
    private String FIELD_VIA = "Catatan";
    /**
     * Not a database column: a per-row UI flag, "0" or "1", that tells the adapter whether the row
     * shows its delete icon.
     */
    private String FIELD_FLAGHAPUS = "FlagHapus";

    /**
     * Account names in spinner order, so an index here is also the spinner position.
     */
    String[] arrNamaRek;

    /**
     * Rows of the payment list; the same list object is passed to BayarAdapter, so clearing or
     * removing here changes what the adapter shows.
     */
    private ArrayList<HashMap<String, String>> arrList = new ArrayList<HashMap<String, String>>();
    Activity activity;
    BayarAdapter adapter;

    public PopupBayar() {
    }

    // definisi event listener ketika user klik OK/batal
    public interface ListenerPopupBayar {
        /**
         * Called with true after a payment is saved, just before the dialog is dismissed.
         */
        void onReturnValue(boolean value);

        void onDeleteItem(); // utk update listview induk jika ada item dari list yg dihapus
    }

    /**
     * Values read by dialogBayarBacaData: the parent Total, the amount paid so far, the remaining
     * balance and any change due. A negative total is handled as a refund, so the comparisons
     * below are mirrored for it.
     */
    double _total = 0;
    double _bayar = 0;
    double _sisa = 0;
    double _kembali = 0;

    /**
     * Loads the header figures and the payment list into an already inflated dialog; the delete
     * path calls it again to refresh the dialog without closing it.
     */
    private void dialogBayarBacaData(final Activity activity, final Dialog dialog,
                                     final PopupBayar.ListenerPopupBayar listener,
                                     final String namatabel, final String _no) {
        this.activity = activity;
        // The dialog takes 90% of the screen width, e.g. 1080 px becomes 972 px; its height wraps
        // the content.
        int width = (int) (activity.getResources().getDisplayMetrics().widthPixels * 0.90);
        dialog.getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);

        TextView lblSisa, lblTotal, lblTerbayar;
        ListView lstBayar;

        lblSisa = dialog.findViewById(R.id.lblSisa);
        lblTotal = dialog.findViewById(R.id.lblTotal);
        lblTerbayar = dialog.findViewById(R.id.lblTerbayar);
        lstBayar = dialog.findViewById(R.id.lstBayar);

        android.database.Cursor cursor = null;

        // Cari sisa
        {
            DBHelper dbHelper = new DBHelper(activity,
                    GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            // Only the first matching parent row is used; if none matches, the four amount fields
            // and the labels keep their previous values.
            cursor = db.rawQuery("SELECT * FROM " + namatabel + " WHERE _no=" + _no, null);
            if (cursor != null && cursor.moveToFirst()) {
                _total = cursor.getDouble(cursor.getColumnIndexOrThrow("Total"));
                _bayar = cursor.getDouble(cursor.getColumnIndexOrThrow("Bayar"));
                _kembali = 0;
                _sisa = 0;

                // Each else-if is the exact complement of its if, so exactly one branch runs.
                // Example: a total of 100000 with 120000 paid gives a change of 20000 and a
                // remaining balance of "0", while 30000 paid gives a balance of 70000. For a
                // refund of -50000, -60000 paid gives a change of -10000, and -20000 paid gives a
                // balance of -30000.
                if (_total >= 0) {
                    // Bayar kelebihan
                    if (_bayar > _total) {
                        _kembali = _bayar - _total;
                        lblSisa.setText("0");
                        lblTotal.setText(Utils.formatCur(_total));
                    } else if (_bayar <= _total) { // <= dpt 0 y
                        _sisa = (_total - _bayar);
                        lblSisa.setText(Utils.formatCur(_sisa));
                        lblTotal.setText(Utils.formatCur(_total));
                    }
                } else { // _total pengembalian
                    // Bayar kelebihan
                    if (_bayar < _total) {
                        _kembali = _bayar - _total;
                        lblSisa.setText("0");
                        lblTotal.setText(Utils.formatCur(_total));
                    } else if (_bayar >= _total) { // <= dpt 0 y
                        _sisa = (_total - _bayar);
                        lblSisa.setText(Utils.formatCur(_sisa));
                        lblTotal.setText(Utils.formatCur(_total));
                    }
                }
            }

            cursor.close();
        }

        // Tampilkan data listview
        arrList.clear();

        DBHelper dbHelper = new DBHelper(activity,
                GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        HashMap<String, String> map;
        // Payments are listed newest first.
        cursor = db.rawQuery("SELECT * FROM " + namatabel + "bayar WHERE _no='" + _no + "'" +
                " ORDER BY Tanggal DESC", null);

        boolean bAdaData = false;
        if (cursor != null && cursor.moveToFirst()) {
            bAdaData = true;

            do {
                map = new HashMap<>();

                map.put(FIELD_ID, cursor.getString(cursor.getColumnIndexOrThrow(FIELD_ID)));
                // The amount is stored as formatted text; the delete icon later parses it back
                // with stringCurToDouble.
                map.put(FIELD_BAYAR, Utils.formatCur(cursor.getDouble(cursor.getColumnIndexOrThrow(FIELD_BAYAR))));
                map.put(FIELD_TANGGAL, Utils.DBDateToIndoDate(cursor.getString(cursor.getColumnIndexOrThrow(FIELD_TANGGAL))));
                map.put(FIELD_VIA, cursor.getString(cursor.getColumnIndexOrThrow(FIELD_VIA)));
                // Every row starts with its delete icon hidden.
                map.put(FIELD_FLAGHAPUS, "0");
                arrList.add(map);
            }

            while (cursor.moveToNext());
        }

        cursor.close();
        db.close();

        // The heading for earlier payments is shown only when at least one payment exists.
        if (bAdaData) {
            lblTerbayar.setVisibility(View.VISIBLE);
        } else {
            lblTerbayar.setVisibility(View.GONE);
        }
        // A new adapter is built on each load and stored in the field, so the click listeners that
        // call adapter.notifyDataSetChanged always reach the current one. fields[i] is bound to
        // views[i], so the two arrays must stay in the same order.
        adapter = new PopupBayar.BayarAdapter(activity, dialog, listener, namatabel, _no,
                arrList, R.layout.listview_bayar,
                new String[]{FIELD_ID, FIELD_BAYAR, FIELD_TANGGAL, FIELD_VIA, FIELD_FLAGHAPUS},
                new int[]{R.id.lblID, R.id.lblBayar, R.id.lblTanggal, R.id.lblCatatan, R.id.lblHapus});
        lstBayar.setAdapter(adapter);

        // Runs after setAdapter, so it measures the rows just loaded.
        Utils.setListViewHeightBasedOnChildren(lstBayar);
    }


    /**
     * Builds the dialog, loads its data, wires every input and button, then shows it.
     */
    public void TampilPopupBayar(final Activity activity, final String namatabel, final String _no,
                                 final PopupBayar.ListenerPopupBayar listener) {
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.popup_bayar);

        // Loads the data before the views are wired; this call also sets the activity field that
        // PopulateAutoCompleteVia, just below, relies on.
        dialogBayarBacaData(activity, dialog, listener, namatabel, _no);

        final EditText txtBayar = dialog.findViewById(R.id.txtBayar);
        final TextView lblPreviewBayar = dialog.findViewById(R.id.lblPreviewBayar);
        final TextView txtTanggal = dialog.findViewById(R.id.txtTanggal);
        final TextInputLayout lblCatatan = dialog.findViewById(R.id.lblCatatan);
        final EditText txtCatatan = dialog.findViewById(R.id.txtCatatan);
        final TextView lblVia = dialog.findViewById(R.id.lblVia);
        final Spinner cmbVia = dialog.findViewById(R.id.cmbVia);
        final TextView btnOK = dialog.findViewById(R.id.btnOK);
        final TextView btnLunas = dialog.findViewById(R.id.btnLunas);
        final ListView lstBayar = dialog.findViewById(R.id.lstBayar);

        // With the account feature on, the account spinner replaces the note field; the OK and
        // Lunas handlers check the same setting to decide which one supplies the note.
        if (GlobalVars.SETTINGLAIN_FITURREKENINGTOKO) {
            PopulateAutoCompleteVia(cmbVia);
            lblVia.setVisibility(View.VISIBLE);
            cmbVia.setVisibility(View.VISIBLE);
            lblCatatan.setVisibility(View.GONE);
        } else {
            lblVia.setVisibility(View.INVISIBLE);
            cmbVia.setVisibility(View.INVISIBLE);
            lblCatatan.setVisibility(View.VISIBLE);
        }

        // ganti tanggal jika login kasir tdk bisa edit
        if (!MainActivity.sAdaKonekCloud_TipeLangganan.isEmpty()) {
            if (!MainActivity.getPemilikUsaha.equals("1")) { // bukan pemilik
                txtTanggal.setEnabled(false);
            }
        } else {
            if (MainActivity.bPernahKonekCLOUD) { // mode kasir
                if (!MainActivity.getPemilikUsaha.equals("1")) { // bukan pemilik
                    txtTanggal.setEnabled(false);
                }
            }
        }

        final Calendar calendar = Calendar.getInstance();

        // Each lowercase "m" in the setting is replaced with "M", so SimpleDateFormat reads it as
        // the month; for example "dd/mm/yyyy" becomes "dd/MM/yyyy". The field starts at today's
        // date.
        final SimpleDateFormat dateFormat = new SimpleDateFormat(GlobalVars.SETTING_FORMATTANGGAL.replace("m", "M"));
        txtTanggal.setText(dateFormat.format(calendar.getTime()));


        // When the text in bayar edit text changed
        txtBayar.addTextChangedListener(new TextWatcher() {

            // Acts only while the field has focus, so text set after focus is lost, or by the
            // Lunas handler while the field is unfocused, is not reworked here.
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (txtBayar.hasFocus()) {
                    // titik sebagai decimal (pemisah koma/pecahan)
                    if (Utils.pemisahribuan.equals(".")) {
                        if (s.toString().contains(".")) {
                            String currentNumber = txtBayar.getText().toString();
                            if (!currentNumber.contains(Utils.pemisahpecahan)) {
                                txtBayar.setText(currentNumber.replace(".", Utils.pemisahpecahan));
                                // The cursor is placed after the new separator only if that
                                // position is within the old text length.
                                if (start + 1 <= currentNumber.length())
                                    txtBayar.setSelection(start + 1);
                            } else {
                                txtBayar.setText(currentNumber.replace(".", ""));
                                txtBayar.setSelection(start);
                            }
                        }
                    }

                    // tampilkan preview saat perubahan teks
                    if (txtBayar.getText().toString().equals("-")) {
                        lblPreviewBayar.setText("-");
                    } else {
                        lblPreviewBayar.setText(Utils.formatCur(
                                Utils.stringCurToDouble(txtBayar.getText().toString())));
                    }
                }

            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable editable) {
            }
        });

        // saat focus nilai diubah ke angka murni agar lebih mudah diedit
        txtBayar.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                EditText vw = (EditText) v;

                if (hasFocus) { // is focused

                    if (!vw.getText().toString().isEmpty()) {
                        String text = Utils.stringCurToStringNumber(vw.getText().toString());
                        if (Utils.stringCurToDouble(vw.getText().toString()) == 0) {
                            vw.setText("");
                            lblPreviewBayar.setText("");
                        } else {
                            vw.setText(text);
                        }
                        vw.setSelection(vw.getText().length());
                    }
                }
                else { // lost focus
                   if (Utils.stringCurToDouble(vw.getText().toString()) == 0) {
                        vw.setText("");
                        lblPreviewBayar.setText("");
                    }
                    else {
                        if (!vw.getText().toString().isEmpty())
                            vw.setText(Utils.stringCurToStringNumber(vw.getText().toString()));
                    }
                }
            }
        });

        // Date picker
        txtTanggal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String _tanggal = txtTanggal.getText().toString();

                // The picker opens at the date currently shown in the field; the month is shifted
                // down by one because the picker counts months from zero.
                DatePickerDialog picker = new DatePickerDialog(
                        activity,
                        new DatePickerDialog.OnDateSetListener() {

                            @Override
                            public void onDateSet(DatePicker view, int yy, int mm, int dd) {
                                // The picker reports the month from zero, so mm 0 becomes "01".
                                // The built yyyy-MM-dd string is converted to the display format.
                                String bulan = String.format("%02d", (mm + 1));
                                String hari = String.format("%02d", (dd));

                                String _date = yy + "-" + bulan + "-" + hari;
                                txtTanggal.setText(Utils.DBDateToIndoDate(_date));
                            }
                        },
                        Utils.indoYY(_tanggal),
                        Utils.indoMM(_tanggal) - 1,
                        Utils.indoDD(_tanggal));
                picker.show();
            }
        });
        // saat txtTanggal didapat fokus, outputkeyboard hilang (tetap bisa klik karena
        // cursor diaktifkan dan cursor tdk mempengaruhi klik)
        txtTanggal.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Hides the soft keyboard when the date field gains focus; the click listener
                // above still opens the picker.
                if (hasFocus) {
                    InputMethodManager imm =
                            (InputMethodManager) activity
                                    .getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(txtTanggal.getWindowToken(), 0);
                }
            }
        });

        // Listener saat list klik
        lstBayar.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A normal click hides the delete icon on every row.
                double ict = arrList.size();
                for (int i = 0; i < ict; i++) {
                    arrList.get(i).put(FIELD_FLAGHAPUS, "0");
                }
                adapter.notifyDataSetChanged();
            }
        });

        // Listener saat list long click
        lstBayar.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // show delete button
                String hapus = arrList.get(position).get(FIELD_FLAGHAPUS);
                // A long press on a hidden row hides all others and shows this row's icon, so at
                // most one row offers delete; a second long press on it hides it again. Returning
                // true consumes the event.
                if (hapus.equals("0")) {
                    double ict = arrList.size();
                    for (int i = 0; i < ict; i++) {
                        arrList.get(i).put(FIELD_FLAGHAPUS, "0");
                    }
                    arrList.get(position).put(FIELD_FLAGHAPUS, "1");
                } else {
                    arrList.get(position).put(FIELD_FLAGHAPUS, "0");
                }
                adapter.notifyDataSetChanged();

                return true;
            }
        });


        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Change is computed on the total paid including the new amount. Example: total
                // 100000, already paid 30000, new 80000 gives a change of 10000. For a refund
                // total of -50000, paying -40000 on top of -20000 gives -10000.
                double baru = Utils.stringCurToDouble(txtBayar.getText().toString());
                // Total - TotalBayar
                if (_total >= 0) {
                    if ((_bayar + baru) > _total) {
                        _kembali = (_bayar + baru) - _total;
                    } else {
                        _kembali = 0;
                    }
                } else { // _total pengembalian
                    if ((_bayar + baru) < _total) {
                        _kembali = (_bayar + baru) - _total;
                    } else {
                        _kembali = 0;
                    }
                }

                // A zero or empty amount saves nothing and shows a toast; otherwise the payment is
                // saved, the caller is notified and the dialog closes.
                if (baru != 0) {
                    String catatan;
                    if (GlobalVars.SETTINGLAIN_FITURREKENINGTOKO) {
                        catatan = cmbVia.getSelectedItem().toString();
                    } else
                        catatan = txtCatatan.getText().toString();

                    Simpan(namatabel, _no, txtTanggal.getText().toString(),
                            catatan, baru, _kembali);

                    listener.onReturnValue(true); // pengembalian ke invoking

                    dialog.dismiss();
                } else {
                    Toast.makeText(activity, activity.getResources().getString(R.string.belumdiisi_jumlahbayar),
                            Toast.LENGTH_LONG).show();
                }
            }
        });

        btnLunas.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Settling is offered only while a balance remains in the same direction as the
                // total. Example: total 100000 with balance 70000 saves a payment of 70000 with no
                // change; a refund total of -50000 with balance -30000 saves -30000. Otherwise an
                // already-paid notice is shown, and its OK button does nothing.
                if ((_total >= 0 && _sisa > 0) ||
                    (_total < 0 && _sisa < 0)) {

                    Utils.Konfirmasi(activity, activity.getResources().getString(R.string.konfirmlunas),
                            new Utils.InterfaceKonfirmasi() {
                                @Override
                                public void onclickOK() {
                                    double baru;
                                    // yg diubah adl bayarnya: dilunasi sebesar sisa
                                    txtBayar.setText(Utils.formatCur(_sisa));
                                    baru = _sisa;

                                    _kembali = 0;

                                    if (baru != 0) {
                                        String catatan;
                                        if (GlobalVars.SETTINGLAIN_FITURREKENINGTOKO) {
                                            catatan = cmbVia.getSelectedItem().toString();
                                        } else
                                            catatan = txtCatatan.getText().toString();

                                        Simpan(namatabel, _no, txtTanggal.getText().toString(),
                                                catatan, baru, _kembali);

                                        listener.onReturnValue(true); // pengembalian ke invoking

                                        dialog.dismiss();
                                    } else {
                                        Toast.makeText(activity, activity.getResources().getString(R.string.belumdiisi_jumlahbayar),
                                                Toast.LENGTH_LONG).show();
                                    }
                                }
                            });
                } else {
                    // Sudah lunas
                   Utils.Konfirmasi(activity, activity.getResources().getString(R.string.sudahlunas),
                            new Utils.InterfaceKonfirmasi() {
                                @Override
                                public void onclickOK() {
                                }
                            });
                }
            }
        });

        dialog.show();
    }


    /**
     * Inserts one payment with bound parameters and id_ol set to -1. The parent's Bayar is then
     * rewritten as the sum of all its payments, so it includes the row just added. Amounts are
     * written with String.valueOf, e.g. 70000.0 becomes "70000.0", and the date is converted from
     * display format to database format.
     */
    private void Simpan(String namatabel, String _no, String tanggal, String via, double jumlahbayar,
                        double kembali) {
        DBHelper helper = new DBHelper(activity,
                GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
        SQLiteDatabase db = helper.getWritableDatabase();

        String sql = "INSERT INTO " + namatabel + "bayar (_no, Bayar, Tanggal, Catatan, Kembali, id_ol) VALUES " +
                "(?, ?, ?, ?, ?, -1)";
        db.execSQL(sql, new Object[]{_no, String.valueOf(jumlahbayar),
                Utils.indoDateToDBDate(tanggal), via, String.valueOf(kembali)});


        // Update total bayar pada tabel induk
        double bayar_baru = 0;
        android.database.Cursor cursorSum;
        // IFNULL turns an empty sum into 0, so the parent's Bayar is still written when the sum is
        // over no rows.
        cursorSum = db.rawQuery("SELECT IFNULL(SUM(Bayar),0) TotalBayar FROM " + namatabel + "bayar WHERE _no=" + _no,
                null);
        if (cursorSum != null && cursorSum.moveToFirst()) {
            bayar_baru = cursorSum.getDouble(cursorSum.getColumnIndexOrThrow("TotalBayar"));
            db.execSQL("UPDATE " + namatabel + " SET Bayar='" + bayar_baru +
                    "' WHERE _no=" + _no);
        }
        cursorSum.close();

        // bUpload=0 : tandai perlu diupload ulang
        db.execSQL("UPDATE " + namatabel + " SET bUpload=0 WHERE _no=" + _no);

        helper.close();
    }


    /**
     * Fills the account spinner with account names sorted by name and preselects one.
     */
    private void PopulateAutoCompleteVia(Spinner cmbVia) {
        // Populate list autocomplete
        DBHelper dbHelper;
        StringBuilder sQry = new StringBuilder();
        dbHelper = new DBHelper(activity,
                GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor cursorKar;

        String NamaRekDef = "";
        cursorKar = db.rawQuery("SELECT NamaRek, _extra_ FROM tbrekeningtoko" +
                " ORDER BY NamaRek ASC", null);
        if (cursorKar != null && cursorKar.moveToFirst()) {
            do {
                String nama = cursorKar.getString(cursorKar.getColumnIndexOrThrow("NamaRek"));

                // An account whose _extra_ contains "|DEFAULT|" becomes the fallback; if several
                // are marked, the last in name order wins.
                String str = cursorKar.getString(cursorKar.getColumnIndexOrThrow("_extra_"));
                if (str.contains("|DEFAULT|"))
                    NamaRekDef = nama;

                // The separator goes only between names. With no accounts, splitting the empty
                // string yields one empty entry, so the spinner shows a single blank item.
                if (sQry.length() != 0) sQry.append("<sep>");
                sQry.append(nama);
            }

            while (cursorKar.moveToNext());
        }
        cursorKar.close();
        dbHelper.close();

        arrNamaRek = sQry.toString().split("<sep>");

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity,
                android.R.layout.simple_spinner_dropdown_item, arrNamaRek);

        cmbVia.setAdapter(adapter);
        cmbVia.setSelection(0);

        // aktifkan yg sedang login dan di owner sbg default
        String nama;
        // The logged-in cashier's account takes priority over the marked default; if neither
        // matches a name, the first entry selected above stays.
        nama = MainActivity.getRekeningKasir;
        if (nama.isEmpty())
            nama = NamaRekDef;
        for (int i = 0; i < arrNamaRek.length; i++) {
            if (arrNamaRek[i].equals(nama)) {
                cmbVia.setSelection(i);
                break;
            }
        }
    }


    /**
     * Binds each row map to the row layout through the parallel fields and views arrays, and wires
     * the delete icon of the row whose flag is set.
     */
    private class BayarAdapter extends BaseAdapter {

        private int layout;
        private Activity activity;
        private Dialog dialog;
        private ListenerPopupBayar listener;
        String namatabel;
        String _no;
        private String[] fields;
        private int[] views;    // ada di layout row item
        private ArrayList<HashMap<String, String>> lists;   // di map

        BayarAdapter(Activity activity, Dialog dialog,
                     PopupBayar.ListenerPopupBayar listener,
                     String namatabel, String _no, ArrayList<HashMap<String, String>> lists, int layout,
                     String[] fields, int[] views) {
            this.activity = activity;
            this.dialog = dialog;
            this.listener = listener;
            this.namatabel = namatabel;
            this._no = _no;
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
        public Object getItem(int i) {
            // Returns the position itself, not the row map.
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(final int position, View view, ViewGroup viewGroup) {
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Recycled row views are reused; a new one is inflated only when none is passed in.
            if (view == null) {
                view = inflater.inflate(layout, null);
            }

            HashMap<String, String> map = new HashMap<>();
            map = lists.get(position);
            for (int i = 0; i < views.length; i++) {
                TextView txt = (TextView) view.findViewById(views[i]);
                txt.setText(map.get(fields[i]));
                // The flag text is also written to its own TextView. Because FIELD_ID and
                // FIELD_BAYAR come before FIELD_FLAGHAPUS in fields, their TextViews already hold
                // this row's values when sID and bayar are read back below.
                if (fields[i].equals(FIELD_FLAGHAPUS)) {
                    if (map.get(fields[i]).trim().equals("0")) {
                        // hide image hapus

                        ImageView imgHapus = (ImageView) view.findViewById(R.id.imgHapus);
                        // Hiding is needed on this path too, since a recycled view may still show
                        // the icon from another row.
                        imgHapus.setVisibility(View.INVISIBLE);
                    } else {
                        ImageView img = view.findViewById(R.id.imgHapus);

                        final String sID;
                        sID = ((TextView) view.findViewById(R.id.lblID)).getText().toString();
                        final double bayar;
                        bayar = Utils.stringCurToDouble(
                                ((TextView) view.findViewById(R.id.lblBayar)).getText().toString());

                        img.setVisibility(View.VISIBLE);
                        img.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                 // Without a stored "Passwd" setting, the delete dialog opens
                                 // directly; otherwise it opens only when the password check
                                 // returns nonzero.
                                 if (Utils.BacaSetting(activity,"Passwd").isEmpty()) {
                                     dialogHapus(position, sID, bayar);
                                 } else {
                                    Utils.TanyaPasswd(activity,
                                         activity.getResources().getString(R.string.password_popup_hapusbayar),
                                        new Utils.ListenerPasswd() {
                                        @Override
                                        public void onReturnValue(int hasil_passwdcocok) {
                                            if (hasil_passwdcocok != 0) {
                                                dialogHapus(position, sID, bayar);
                                         }
                                    }
                                 });
                              }
                            }
                        });
                    }
                }
            }
            return view;
        }

        /**
         * Offers OK at index 0 and Cancel at index 1. On OK it deletes the payment by _id,
         * recomputes the parent's Bayar sum, marks the parent with bUpload=0, then reloads the
         * open dialog and notifies the caller.
         */
        private void dialogHapus(final int position, final String sID, final double bayar) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(activity.getResources().getString(R.string.dialog_hapus));
            String[] pilihan = new String[]{activity.getResources().getString(R.string.dialog_ok),
                    activity.getResources().getString(R.string.dialog_batal)};

            builder.setItems(pilihan, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    if (which == 0) { // OK

                        // Hapus pembayaran
                        DBHelper dbHelper = new DBHelper(activity,
                                GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
                        SQLiteDatabase db = dbHelper.getWritableDatabase();

                        String sql = "DELETE FROM " + namatabel + "bayar WHERE "
                                + FIELD_ID + "='" + sID + "'";
                        db.execSQL(sql);

                        // Update total bayar pada tabel induk
                        double bayar_baru = 0;
                        android.database.Cursor cursorSum;
                        cursorSum = db.rawQuery("SELECT IFNULL(SUM(Bayar),0) TotalBayar FROM " + namatabel
                                        + "bayar WHERE _no=" + _no,
                                null);
                        if (cursorSum != null && cursorSum.moveToFirst()) {
                            bayar_baru = cursorSum.getDouble(cursorSum.getColumnIndexOrThrow("TotalBayar"));
                            db.execSQL("UPDATE " + namatabel + " SET Bayar='" + bayar_baru +
                                    "' WHERE _no=" + _no);
                        }
                        cursorSum.close();

                        // bUpload=0 : tandai perlu diupload ulang
                        db.execSQL("UPDATE " + namatabel + " SET bUpload=0 WHERE _no=" + _no);

                        dbHelper.close();

                        // lists is the same object as arrList, so this removal is immediately
                        // replaced by the full reload below.
                        lists.remove(position);
                        notifyDataSetInvalidated();

                        // muat ulang data popup bayar
                        dialogBayarBacaData(activity, dialog, listener, namatabel, _no);

                        listener.onDeleteItem(); // update listview induk
                    }
                }
            });
            builder.show();
        }
    }


}

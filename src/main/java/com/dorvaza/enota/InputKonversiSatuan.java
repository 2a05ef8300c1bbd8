/*
 * Adds or edits one unit-conversion row (SatuanB, QtyK, SatuanK) in the SQLite table
 * tbkonversisatuan. The previous values arrive through the intent and prefill the form; an empty
 * prev_satuanb means a new row is inserted, otherwise the row matching the previous values is
 * updated. A text watcher and a focus listener shape what can be typed in the quantity field. On
 * OK, SimpanData validates and writes, and only on success is MainActivity.bUploadKonversiSatuan
 * set, RESULT_OK returned and the screen closed.
 */
package com.dorvaza.enota;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.dorvaza.enota.mod.DBHelper;
import com.dorvaza.enota.mod.GlobalVars;
import com.dorvaza.enota.mod.Utils;

/** DAFTAR ISI
 * - onCreate()    - Inisisalisasi Awal Form
 * - onCreateOptionsMenu()
 * - onOptionsItemSelected()
 * - SimpanData()
 */
public class InputKonversiSatuan extends AppCompatActivity {
    EditText txtSatuanB, txtQtyK, txtSatuanK;

    /**
     * The original key of the row being edited, used both to detect whether anything changed and
     * as the WHERE values of the update.
     */
    String prev_satuanb, prev_satuank;
    double prev_qtyk;

    /**
     * Filled from the fields on each SimpanData call.
     */
    String input_satuanb, input_satuank;
    double input_qtyk;

    /** TAHAP AWAL TERBUKANYA FORM INI */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Utils.pemisahCurrency();
        Utils.BacaSettingUmum(this);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled( true );
        actionBar.setDisplayShowCustomEnabled(true);
        setContentView( R.layout.activity_inputkonversisatuan );

        txtSatuanB = (EditText) findViewById(R.id.txtSatuanB);
        txtQtyK = (EditText) findViewById(R.id.txtQtyK);
        txtSatuanK = (EditText) findViewById(R.id.txtSatuanK);

        Intent intent = getIntent();

        //Jika Proses Tambah (Insert), ones, satuanb,qtyk,satuank kosong
        prev_satuanb = intent.getStringExtra("prev_satuanb");;
        // Defaults to 1 when the extra is missing, so a new entry shows a quantity of 1.
        prev_qtyk = intent.getDoubleExtra( "prev_qtyk", 1);
        prev_satuank = intent.getStringExtra("prev_satuank");;

        //Jika Proses Tambah (Insert), ini semua kosong
        txtSatuanB.setText(prev_satuanb);
        txtQtyK.setText(Utils.formatQty(prev_qtyk));
        txtSatuanK.setText(prev_satuank);


        //-- Persiapan Numeric Field --//

        // Apabila pemisah ribuan `.` dan diketik TITIK, titik diubah menjadi pemisah pecahan,
        // atau dihapus bila pemisah pecahan sudah ada

        txtQtyK.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Text set while the field has no focus, such as the prefill above or the focus
                // listener, is left as it is.
                if (txtQtyK.hasFocus())
                {
                    // Checks the whole text, not just the typed character. Example with "." for
                    // thousands and "," for decimals: typing "12." becomes "12,", while typing a
                    // dot into "1,5" gives "1,5." which becomes "1,5". Each setText fires this
                    // listener again with the new text.
                    if (Utils.pemisahribuan.equals(".") && s.toString().contains("."))
                    {
                        String isi=txtQtyK.getText().toString();
                        // Apakah isi masih belum mengandung pemisah pecahan
                        if (!isi.contains(Utils.pemisahpecahan))
                        {
                            txtQtyK.setText(isi.replace(".", Utils.pemisahpecahan));

                            // start is where the dot was typed, so start+1 puts the cursor after
                            // the new separator. It is kept within isi's length because
                            // setSelection past the end of the text throws.
                            int cursorPos = start+1;  // Old Cursor position
                            if (cursorPos <= isi.length())
                                txtQtyK.setSelection(cursorPos);
                        } else
                        {
                            // Pemisah pecahan sudah ada, hapus titik
                            txtQtyK.setText(isi.replace(".", ""));
                            // The removed dot was at start, so the cursor goes back to where the
                            // user was typing.
                            txtQtyK.setSelection(start);
                        }
                    }
                }
            }
            @Override public void afterTextChanged(Editable s) {
            }
        });

        txtQtyK.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                EditText edTxt = (EditText) v;
                if (hasFocus){
                    // On focus a zero value such as "0" is cleared so the user types over it;
                    // otherwise the cursor moves to the end. On losing focus, an empty field is
                    // set back to "0".
                    if (Utils.stringCurToDouble(edTxt.getText().toString())==0)
                        edTxt.setText("");
                    else
                        edTxt.setSelection(edTxt.getText().length());
                } else {
                    if (edTxt.getText().toString().isEmpty())
                        edTxt.setText("0");
                }
            }
        });
    }

    /** MEMBUAT MENU YANG AKAN DITAMPILKAN PADA ActionBar / LOGO DI BAGIAN ATAS */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate( R.menu.okonly, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /** TINDAKAN PENCATATAN KONVERSI SATUAN -- KALA MENU DIPILIH */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                finish();
                return true;
            case R.id.mnuOK:
                if (SimpanData()) {
                    MainActivity.bUploadKonversiSatuan=true;
                    setResult(RESULT_OK, new Intent());
                    finish();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /** PROSEDUR SETELAH DINYATAKAN OK OLEH PENGGUNA, SIMPAN DATA KE SQLITE
     * Return; bolean */
    private boolean SimpanData() {
        // Names are trimmed before saving; the quantity is parsed with Utils.stringCurToDouble.
        input_satuanb = txtSatuanB.getText().toString().trim();
        input_qtyk = Utils.stringCurToDouble(txtQtyK.getText().toString());
        input_satuank = txtSatuanK.getText().toString().trim();

        if (input_satuanb.trim().isEmpty()) {
            Toast.makeText(InputKonversiSatuan.this, getResources().getString(R.string.belumdiisi_satuanb), Toast.LENGTH_SHORT).show();
            return false;
        }

        if (input_satuank.trim().isEmpty()) {
            Toast.makeText(InputKonversiSatuan.this, getResources().getString(R.string.belumdiisi_satuank), Toast.LENGTH_SHORT).show();
            return false;
        }

        DBHelper dbHelper = new DBHelper(InputKonversiSatuan.this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        // The duplicate search runs only when some value differs from the previous one, comparing
        // names without case. Example: changing "Dus 12 Pcs" to "dus 12 pcs" skips the search, so
        // an edited row is not reported as a duplicate of itself. The quantity is passed as a Java
        // double string, such as "12.0".
        if (!prev_satuanb.toLowerCase().equals(input_satuanb.toLowerCase()) ||
                prev_qtyk != input_qtyk ||
                !prev_satuank.toLowerCase().equals(input_satuank.toLowerCase())) {
            Cursor cursor = db.rawQuery("SELECT * FROM tbkonversisatuan WHERE LOWER(SatuanB)=?" +
                    "   AND QtyK=?" +
                    "   AND LOWER(SatuanK)=?",
                    new String[]{input_satuanb.toLowerCase(), "" + input_qtyk, input_satuank.toLowerCase()});
            if (cursor != null && cursor.moveToFirst()) {
                Toast.makeText(InputKonversiSatuan.this, getResources().getString(R.string.sudahada_konversisatuan), Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        ContentValues values = new ContentValues();
        values.put("SatuanB", input_satuanb);
        values.put("QtyK", input_qtyk);
        values.put("SatuanK", input_satuank);

        // The update matches the previous values exactly, with case kept and the quantity in
        // double string form. When prev_satuanb is empty, a new row is inserted instead.
        if (!prev_satuanb.isEmpty()) //Proses ubah (Update) data yang sudah ada
            db.update("tbkonversisatuan", values,
                    "SatuanB=?" + " AND " +
                            "QtyK=?" + " AND " +
                            "SatuanK=?", new String[]{prev_satuanb, prev_qtyk+"", prev_satuank} );
        else
            db.insert("tbkonversisatuan", null, values);

        dbHelper.close();
        return true;
    }

}

/*
 * Backs a form screen that creates or edits one row of tbrekeningtoko. onCreate copies the
 * launching intent's extras into the prev_* and input_* fields and shows them, and it keeps the
 * ending-balance field equal to starting balance plus mutation while the user types. On OK,
 * onOptionsItemSelected checks the name, and simpanRekeningToko writes the row, renames references
 * in the linked tables and adds a log row to tbubahrekeningtoko. The same values then go back to
 * the caller. The intent action picks both the title and insert versus update.
 */
package com.dorvaza.enota;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.dorvaza.enota.mod.DBHelper;
import com.dorvaza.enota.mod.GlobalVars;
import com.dorvaza.enota.mod.Utils;
import com.dorvaza.enota.notification.NotificationConfig;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class InputRekeningToko extends AppCompatActivity {
	EditText txtNamaRek;
	EditText txtDetailRek;
	EditText txtSaldoAwal;
	EditText txtSaldoAkhir;
	CheckBox chkDefault;

	/**
	 * Values the screen opened with; prev_namarek is used to spot a rename, to find the row to
	 * update and to skip that row when clearing the default flag.
	 */
	String prev_namarek="";
	String prev_detailrek ="";
	double prev_saldoawal =0.0f;
	double prev_mutasi =0.0f;
	int prev_defaultrek=0;

    /**
     * Current form values; input_mutasi is never edited here, only carried from the intent into
     * the result and added into the ending balance.
     */
    String input_namarek="";
    String input_detailrek="";
    double input_saldoawal=0.0f;
    double input_mutasi=0.0f;
    int input_defaultrek=0;
	String action="";

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.pemisahCurrency();
        Utils.BacaSettingUmum(this);

        // Show the Up button in the action bar.
        ActionBar actionBar=getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowCustomEnabled(true);

		Intent intent = getIntent();
		action = intent.getAction();
			// String concatenation turns a missing extra into the text "null" rather than a null
			// reference.
			prev_namarek = ""+intent.getStringExtra("input_namarek");
			prev_detailrek = ""+intent.getStringExtra("input_detailrek");
			prev_saldoawal = intent.getDoubleExtra("input_saldoawal",0);
			prev_mutasi= intent.getDoubleExtra("input_mutasi",0);
			prev_defaultrek= intent.getIntExtra("input_defaultrek",0);
					// input_* start equal to prev_*, so an untouched name later compares equal and
					// skips the duplicate check.
					input_namarek = "" + intent.getStringExtra("input_namarek");
					input_detailrek = "" + intent.getStringExtra("input_detailrek");
					input_saldoawal = intent.getDoubleExtra("input_saldoawal",0);
					input_mutasi= intent.getDoubleExtra("input_mutasi",0);
					input_defaultrek= intent.getIntExtra("input_defaultrek",0);
					Log.e("InputRekeningToko",input_saldoawal+" --- "+input_mutasi);

		if (action.equals(GlobalVars.ACTION_REKENINGTOKO_BARU)) {
			setTitle(getResources().getString(R.string.rekeningtoko_baru));
		}else if (action.equals(GlobalVars.ACTION_REKENINGTOKO_UBAH)) {
			setTitle(getResources().getString(R.string.rekeningtoko_ubah));
		}

		setContentView(R.layout.activity_inputrekeningtoko);
		txtNamaRek=(EditText) findViewById(R.id.txtNamaRek);
		txtDetailRek=(EditText) findViewById(R.id.txtDetailRek);
		txtSaldoAwal=(EditText) findViewById(R.id.txtSaldoAwal);
		txtSaldoAkhir=(EditText) findViewById(R.id.txtSaldoAkhir);
		chkDefault=(CheckBox) findViewById(R.id.chkDefault);

		txtNamaRek.setText(input_namarek);
		txtDetailRek.setText(input_detailrek);
		txtSaldoAwal.setText(Utils.formatCur(input_saldoawal));
		// Ending balance is starting balance plus mutation, e.g. 100000 + 25000 shows 125000
		// formatted.
		txtSaldoAkhir.setText(Utils.formatCur((input_saldoawal+input_mutasi)));
		chkDefault.setChecked(input_defaultrek==1);

		// txtSaldoAwal Changed
		txtSaldoAwal.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Runs only while the field is focused, so the reformatting done by the focus
				// listener when focus leaves is not parsed again here.
				if (txtSaldoAwal.hasFocus()) {
					if (Utils.pemisahribuan.equals(".")) {
						// a typed "." is turned into the decimal separator, or dropped if one is already there
						if (s.toString().contains(".")) {
							String txt_saldoawal = txtSaldoAwal.getText().toString();
							// E.g. typing "12.5": with no decimal separator yet, the "." becomes
							// Utils.pemisahpecahan; if one is already present, the "." is removed
							// instead.
							if (txt_saldoawal.contains(Utils.pemisahpecahan)) {
								txtSaldoAwal.setText(txt_saldoawal.replace(".", ""));
								txtSaldoAwal.setSelection(start);
							} else {
								txtSaldoAwal.setText(txt_saldoawal.replace(".", Utils.pemisahpecahan));
								// The length check against the text before replacement keeps the
								// cursor position inside the text.
								int posisi = start + 1;
								if (posisi <= txt_saldoawal.length())
									txtSaldoAwal.setSelection(posisi);
							}
						}
					}

					// setText above re-enters this method, so the value is parsed from the field's
					// final text, not from s.
					input_saldoawal = Utils.stringCurToDouble(txtSaldoAwal.getText().toString().trim());
					txtSaldoAkhir.setText(Utils.formatCur((input_saldoawal+input_mutasi)));
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
			}

		});
		txtSaldoAwal.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				EditText txt=(EditText)v;
				// On gaining focus the formatted amount becomes a plain number, or empty if it is
				// zero, with the cursor at the end; on losing focus an empty field becomes 0
				// before formatting.
				if (hasFocus) {
					if (!txt.getText().toString().isEmpty()) {
						String value=Utils.stringCurToStringNumber(txt.getText().toString());
						if (Utils.stringCurToDouble(txt.getText().toString())==0) txt.setText("");
						else txt.setText(value);
						txt.setSelection(txt.getText().length());
					}
				} else {
					if (txt.getText().toString().isEmpty()) txt.setText("0");
					txt.setText(Utils.formatCurHargaSatuan(Utils.stringCurToDouble(txt.getText().toString())));
				}
			}
		});

		txtSaldoAwal.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					//hide softkeyboard
					findViewById(R.id.mainLayout).requestFocus();
					Utils.hideSoftKeyboard(InputRekeningToko.this);
				}
				// Returning false leaves the default editor-action handling in place after focus
				// moves to the main layout.
				return false;
			}
		});
	}

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.okonly, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();
        switch (id){
            case android.R.id.home:
                onBackPressed();
                finish();
                return true;
			case R.id.mnuOK:
				// Only these four values are read from the form; input_mutasi keeps the value from
				// the intent.
				input_namarek = txtNamaRek.getText().toString().trim();
				input_detailrek = txtDetailRek.getText().toString().trim();
				input_saldoawal = Utils.stringCurToDouble(txtSaldoAwal.getText().toString().trim());
				input_defaultrek = (chkDefault.isChecked()?1:0);

				if (input_namarek.isEmpty()){
					Toast.makeText(InputRekeningToko.this, getResources().getString(R.string.belumdiisi_namapelanggan), Toast.LENGTH_LONG).show();
					txtNamaRek.requestFocus();
					return false;
				}else if (!input_namarek.equals(prev_namarek)) {
					SQLiteDatabase db = new DBHelper(InputRekeningToko.this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION).getWritableDatabase();
					Cursor cur = db.rawQuery("SELECT * FROM tbrekeningtoko WHERE NamaRek='" + Utils.valid(input_namarek) + "'",null);
					if (cur != null && cur.moveToFirst()) {
						Toast.makeText(InputRekeningToko.this, getResources().getString(R.string.rekeningtoko_namarek_sudahada), Toast.LENGTH_LONG).show();
						txtNamaRek.requestFocus();
						return false;
					}
				}

				// The result carries prev_namarek and the original action so the caller can find
				// the entry it passed in and tell a new account from an edit.
				Intent intent=new Intent();
				intent.putExtra("input_namarek",input_namarek);
				intent.putExtra("input_detailrek",input_detailrek);
				intent.putExtra("input_saldoawal",input_saldoawal);
				intent.putExtra("input_mutasi",input_mutasi);
				intent.putExtra("input_defaultrek",input_defaultrek);
				intent.putExtra("prev_namarek",prev_namarek);
				intent.setAction(action);
				// The database is written before the result is set and the screen closes.
				simpanRekeningToko(InputRekeningToko.this,prev_namarek,input_namarek,input_detailrek,input_saldoawal,input_defaultrek);
				setResult(RESULT_OK,intent);
				finish();
        }
        return super.onOptionsItemSelected(item);
    }

	/**
	 * Writes the account row and a matching change-log row; both use the same date and time taken
	 * once from one Calendar read.
	 */
	private void simpanRekeningToko(Context context, String prev_nama, String input_nama, String input_detail, double input_saldoawal,int input_default) {
		String tanggal;
		String waktu;
		String keterangan="";
		String _extra_ ="";

		Calendar cal = Calendar.getInstance();
		SimpleDateFormat sdfObj = new SimpleDateFormat("yyyy-MM-dd");
		SimpleDateFormat sdfJam = new SimpleDateFormat("HH:mm:ss");
		tanggal = sdfObj.format(cal.getTime());
		waktu = sdfJam.format(cal.getTime());

		SQLiteDatabase db = new DBHelper(context, GlobalVars.DBNAME, null, GlobalVars.DBVERSION).getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put("NamaRek", input_nama);
		values.put("DetailRek", input_detail);
		values.put("SaldoAwal",input_saldoawal);
		// Checking "default" clears _extra_ on every row whose name differs from prev_nama and
		// then marks this row "|DEFAULT|"; unchecked writes an empty _extra_.
		if (input_default==1) {
			db.execSQL("UPDATE tbrekeningtoko SET _extra_='' WHERE NamaRek<>'" + Utils.valid(prev_nama) + "'");
			Log.e("InputRekeningToko","UPDATE tbrekeningtoko SET _extra_='' WHERE NamaRek<>'" + Utils.valid(prev_nama) + "'");
			_extra_="|DEFAULT|";
		}
		values.put("_extra_",_extra_);
		if (action.equals(GlobalVars.ACTION_REKENINGTOKO_BARU)) {
			db.insert("tbrekeningtoko", null, values);
			keterangan="~n";
		} else if (action.equals(GlobalVars.ACTION_REKENINGTOKO_UBAH)) {
			// The update is keyed by the old name, and the later statements carry a rename into
			// tbjualbayar, tbbelibayar and tbbiaya (Catatan) and into both tbtransfer account
			// columns. When the name is unchanged they set the same value again.
			db.update("tbrekeningtoko", values, "NamaRek=?", new String[]{prev_nama});
			db.execSQL("UPDATE tbjualbayar SET Catatan='" + Utils.valid(input_nama) + "' WHERE Catatan='"+Utils.valid(prev_nama)+"'");
			db.execSQL("UPDATE tbbelibayar SET Catatan='" + Utils.valid(input_nama) + "' WHERE Catatan='"+Utils.valid(prev_nama)+"'");
			db.execSQL("UPDATE tbbiaya SET Catatan='" + Utils.valid(input_nama) + "' WHERE Catatan='"+Utils.valid(prev_nama)+"'");
			db.execSQL("UPDATE tbtransfer SET RekeningAsal='" + Utils.valid(input_nama) + "' WHERE RekeningAsal='"+Utils.valid(prev_nama)+"'");
			db.execSQL("UPDATE tbtransfer SET RekeningTuju='" + Utils.valid(input_nama) + "' WHERE RekeningTuju='"+Utils.valid(prev_nama)+"'");
			keterangan="~a";
		}
		// Keterangan is "~n" for an insert and "~a" for an update, and stays empty if the action
		// matches neither.
		ContentValues values2=new ContentValues();
		values2.put("Tanggal",tanggal);
		values2.put("Waktu",waktu);
		values2.put("Keterangan",keterangan);
		// Reads the activity fields instead of the parameters; when called from
		// onOptionsItemSelected they hold the same values.
		values2.put("PrevNamaRek",prev_namarek);
		values2.put("NamaRek",input_namarek);
		values2.put("DetailRek",input_detailrek);
		values2.put("SaldoAwal",this.input_saldoawal);
		values2.put("_extra_",_extra_);
		// IDExim is the text from Utils.getTglWktEXIM followed by an MD5 of a random number joined
		// with NotificationConfig.FirebaseId.
		values2.put("IDExim", Utils.getTglWktEXIM() + Utils.md5(Utils.AngkaAcak(999999)+ NotificationConfig.FirebaseId));
		values2.put("KodeCabang",GlobalVars.SETTING_KODECABANG);
		values2.put("Username", GlobalVars.SETTING_USERNAME);
		// Every log row is inserted with bUpload 0, along with the branch code and username from
		// the current settings.
		values2.put("bUpload",0);
		db.insert("tbubahrekeningtoko",null,values2);
	}
}

package com.dorvaza.enota;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatAutoCompleteTextView;
import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.ButterKnife;

import com.dorvaza.enota.bluetooth.BluetoothHandler;
import com.dorvaza.enota.mod.GlobalVars;
import com.dorvaza.enota.mod.Utils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputLayout;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * Activity that edits one record in "tbbeli", identified by the "_no" extra, where "-1" means a
 * new record. It holds the item list, supplier, note, extra totals and the branch code for adding
 * stock.
 */
public class InputBeli extends AppCompatActivity implements EasyPermissions.PermissionCallbacks, BluetoothHandler.HandlerInterface
{
    ActionBar actionBar;                      //action bar untuk atur judul, home button, dsb

    String[] arrKodeCabang;

    ScrollView scrollView;
    TextView lblStatus;
    ConstraintLayout layoutBeli;
    TextView txtTanggal;
    AppCompatAutoCompleteTextView txtPemasok;
    TextView lblLabelJudul;
    TextView lblLabelItem;
    ListView lstItem;
    FloatingActionButton fabTambah;
    TextView lblLabelEmpty;
    TextInputLayout lblCatatan;
    TextView txtCatatan;
    TextView lblLabelSubTotal;
    TextView lblSubTotal;
    TextView lblLabelDiskon;
    TextView lblDiskonRp;
    TextView lblLabelPajak;
    TextView lblPajakRp;
    TextView lblLabelPajak2;
    TextView lblPajak2Rp;
    TextView lblLabelOngkir;
    TextView lblOngkir;
    TextView lblLabelLainLain;
    TextView lblLainLain;
    TextView lblLabelTotal;
    TextView lblLabelBayar;
    TextView lblTotal;
    TextView lblBayar;
    TextView lblSisa;
    TextView lblLabelSisa;
    Button btnTambahTotal;
    TextView lblTambahStokKodeCabang;
    Spinner cmbTambahStokKodeCabang;
    TextView btnHargaSembunyi;
    ImageView imgHargaSembunyi;
    TextView btnHargaTampil;
    ImageView imgHargaTampil;

    int pageFooterHeightA4 = 0;
    /**
     * A nonzero value puts item add and edit behind the password prompt and the printed-record
     * confirmation.
     */
    int jumlah_cetak = 0;

    //------------- total beli
    int TAMBAHTOTAL = 999;

    String _no = "";
    String _username = "";
    String _kodecabang = "";

    String input_tanggal = "";
    String action = "";

    boolean input_bDiskon = false;
    String input_Diskon = "";

    boolean input_bPajak = false;
    boolean input_bInclusive = false;
    double input_PajakPersen = 0;

    boolean input_bPajak2 = false;
    double input_Pajak2Persen = 0;

    boolean input_bOngkir = false;
    double input_Ongkir = 0;

    boolean input_bLainLain = false;
    String input_LabelLainLain = "";
    double input_LainLain = 0;

    //-------------- previous value
    String prev_tanggal = "";
    String prev_tanggalYmd = "";
    String prev_pemasok = "";
    String prev_catatan = "";
    String prev_tambahstokkodecabang = "";
    String new_tambahstokkodecabang = "";

    boolean bModeHapus = false;
    /**
     * Once the printed-record confirmation has been accepted, it stays true for the life of this
     * activity and the confirmation is not asked again.
     */
    boolean bKonfirmasiSudahCetak = false;
    boolean bAdaUbahBeli = false;

    /**
     * These two values are the only arguments ever passed to setHargaTampilSembunyi here.
     */
    int HARGA_TAMPIL = 1;
    int HARGA_SEMBUNYI = -1;

    boolean bSembunyiHargaBeli = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Utils.pemisahCurrency();
        Utils.BacaSettingUmum(this);

        //Binding XML resource
        ButterKnife.bind(this);

        //----------------- Aktifkan BACK button -------------------------------------
        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setHomeAsUpIndicator(R.drawable.ic_clear_white_24dp);
        actionBar.setHomeAsUpIndicator(null);

        setContentView(R.layout.activity_inputbeli);

        scrollView = (ScrollView) findViewById(R.id.scrollView);
        lblStatus = (TextView) findViewById(R.id.lblStatus);
        layoutBeli = (ConstraintLayout) findViewById(R.id.layoutBeli);
        txtTanggal = (TextView) findViewById(R.id.txtTanggal);
        txtPemasok = (AppCompatAutoCompleteTextView) findViewById(R.id.txtPemasok);
        lblLabelJudul = (TextView) findViewById(R.id.lblLabelJudul);
        lblLabelItem = (TextView) findViewById(R.id.lblLabelItem);
        lstItem = (ListView) findViewById(R.id.lstItem);
        fabTambah = (FloatingActionButton) findViewById(R.id.fabTambah);
        lblLabelEmpty = (TextView) findViewById(R.id.lblLabelEmpty);
        lblCatatan = (TextInputLayout) findViewById(R.id.lblCatatan);
        txtCatatan = (TextView) findViewById(R.id.txtCatatan);
        lblLabelSubTotal = (TextView) findViewById(R.id.lblLabelSubTotal);
        lblSubTotal = (TextView) findViewById(R.id.lblSubTotal);
        lblLabelDiskon = (TextView) findViewById(R.id.lblLabelDiskon);
        lblDiskonRp = (TextView) findViewById(R.id.lblDiskonRp);
        lblLabelPajak = (TextView) findViewById(R.id.lblLabelPajak);
        lblPajakRp = (TextView) findViewById(R.id.lblPajakRp);
        lblLabelPajak2 = (TextView) findViewById(R.id.lblLabelPajak2);
        lblPajak2Rp = (TextView) findViewById(R.id.lblPajak2Rp);
        lblLabelOngkir = (TextView) findViewById(R.id.lblLabelOngkir);
        lblOngkir = (TextView) findViewById(R.id.lblOngkir);
        lblLabelLainLain = (TextView) findViewById(R.id.lblLabelLainLain);
        lblLainLain = (TextView) findViewById(R.id.lblLainLain);
        lblLabelTotal = (TextView) findViewById(R.id.lblLabelTotal);
        lblLabelBayar = (TextView) findViewById(R.id.lblLabelBayar);
        lblTotal = (TextView) findViewById(R.id.lblTotal);
        lblBayar = (TextView) findViewById(R.id.lblBayar);
        lblSisa = (TextView) findViewById(R.id.lblSisa);
        lblLabelSisa = (TextView) findViewById(R.id.lblLabelSisa);
        btnTambahTotal = (Button) findViewById(R.id.btnTambahTotal);
        lblTambahStokKodeCabang = (TextView) findViewById(R.id.lblTambahStokKodeCabang);
        cmbTambahStokKodeCabang = (Spinner) findViewById(R.id.cmbTambahStokKodeCabang);
        btnHargaSembunyi = (TextView) findViewById(R.id.btnHargaSembunyi);
        imgHargaSembunyi = (ImageView) findViewById(R.id.imgHargaSembunyi);
        btnHargaTampil = (TextView) findViewById(R.id.btnHargaTampil);
        imgHargaTampil = (ImageView) findViewById(R.id.imgHargaTampil);

        // The saved preference chooses the starting price visibility; the four listeners below
        // switch it afterwards.
        bSembunyiHargaBeli = Utils.bacaPreferences(InputBeli.this, GlobalVars.PREF_SEMBUNYIHARGABELI);
        if (bSembunyiHargaBeli) {
            setHargaTampilSembunyi(HARGA_SEMBUNYI);
        } else {
            setHargaTampilSembunyi(HARGA_TAMPIL);
        }

        btnHargaSembunyi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The "sembunyi" button and icon both switch to showing prices, and the "tampil"
                // pair both switch to hiding them, so each pair always leads to the opposite
                // state.
                setHargaTampilSembunyi(HARGA_TAMPIL);
            }
        });
        imgHargaSembunyi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setHargaTampilSembunyi(HARGA_TAMPIL);
            }
        });
        btnHargaTampil.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setHargaTampilSembunyi(HARGA_SEMBUNYI);
            }
        });
        imgHargaTampil.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setHargaTampilSembunyi(HARGA_SEMBUNYI);
            }
        });

        GlobalVars.PREF_MARGINCATATANITEM_SEJAJARNAMABARANG = Utils.bacaPreferences(this, GlobalVars.PREF_TAG_MARGINCATATANITEM_SEJAJARNAMABARANG);


        PopulateAutoCompletePemasok();

        //--------------- terima parameter
        Intent intent    = getIntent();
        // Concatenating with "" means a missing action becomes the text "null", so action is never
        // null.
        action           = "" + intent.getAction();
        _no              = intent.getStringExtra("_no");
        _username        = intent.getStringExtra("_username");
        _kodecabang      = intent.getStringExtra("_kodecabang");

        // The caller must pass "_no". If it is missing, getStringExtra returns null and this
        // equals call throws.
        if(_no.equals("-1")) {
            actionBar.setTitle(getResources().getString(R.string.title_inputbeli));
        } else {
            actionBar.setTitle(getResources().getString(R.string.title_ubahbeli));
        }

        Calendar c = Calendar.getInstance();
        // The date is kept in yyyy-MM-dd form in input_tanggal, and only the converted form is
        // shown in txtTanggal.
        SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd");
        input_tanggal = dateformat.format(c.getTime());

        txtTanggal.setText(Utils.DBDateToIndoDate(input_tanggal));

        // The previous-value fields are cleared before BacaData runs.
        bAdaUbahBeli = false;
        prev_tanggal = "";
        prev_tanggalYmd = "";
        prev_pemasok = "";
        prev_catatan = "";
        prev_tambahstokkodecabang = "";
        new_tambahstokkodecabang = "";

        String strKodeCabang = MainActivity.strKodeCabang;

        // With "A<sep>B" the list is ["A", "B"]. When no branch code is set, a leading "<sep>"
        // gives ["", "A", "B"], so an empty choice comes first. split keeps leading empty strings
        // and drops only trailing ones.
        arrKodeCabang = strKodeCabang.split("<sep>");
        if (arrKodeCabang.length >= 1) {
            // tanpa kode cabang di setting, sisipkan pilihan kosong di awal
            if(GlobalVars.SETTING_KODECABANG.isEmpty()) {
                String strKodeCabang2 = "<sep>" + strKodeCabang;
                arrKodeCabang = strKodeCabang2.split("<sep>");
            }
        }
        else {
            arrKodeCabang = new String[1];
            arrKodeCabang[0] = "";
        }

        ArrayAdapter adapter = new ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, arrKodeCabang);
        cmbTambahStokKodeCabang.setAdapter(adapter);
        // Index 0 is the default. The loop then moves the selection to the first entry equal to
        // the configured branch code. With an empty setting, that is the inserted empty entry at
        // index 0.
        cmbTambahStokKodeCabang.setSelection(0);
        for(int i=0; i<arrKodeCabang.length; i++) {
            if (arrKodeCabang[i].equals(GlobalVars.SETTING_KODECABANG)) {
                cmbTambahStokKodeCabang.setSelection(i);
                break;
            }
        }

        // The branch picker is shown only when there is more than one choice and the owner flag is
        // "1".
        if (arrKodeCabang.length <= 1 || !MainActivity.getPemilikUsaha.equals("1")) {
            lblTambahStokKodeCabang.setVisibility(View.GONE);
            cmbTambahStokKodeCabang.setVisibility(View.GONE);
        }

        SetLabel();
        BacaData();

        txtTanggal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The current text is read at click time, so the picker opens on the date now
                // shown, not the one shown when the screen opened.
                final String strTanggal = txtTanggal.getText().toString();

                //DATEPICKER -------------------------------------------------------------------
                new DatePickerDialog(InputBeli.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        // DatePicker months are 0-based, hence +1. Month and day are zero-padded,
                        // so monthOfYear 0 and dayOfMonth 7 give "-01-07".
                        txtTanggal.setText(Utils.DBDateToIndoDate(year + "-" + String.format("%02d", (monthOfYear + 1)) + "-" + String.format("%02d", dayOfMonth)));
                    }
                },
                        Utils.indoYY(strTanggal),    // Initial year selection
                        Utils.indoMM(strTanggal)-1,    // Initial month selection
                        Utils.indoDD(strTanggal)       // Initial day selection
                ).show();
                //DATEPICKER -------------------------------------------------------------------
            }
        });
        txtTanggal.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b) {
                    // The date is chosen through the dialog, so the soft keyboard is hidden when
                    // the field gets focus.
                    Utils.hideSoftKeyboard(InputBeli.this);
                }
            }
        });

        //EditText pemasok dengan autocomplete dari list pemasok
        txtPemasok.addTextChangedListener(new TextWatcher() {
            @Override public void afterTextChanged(Editable s) {
            }
            @Override public void onTextChanged(CharSequence s, int start,int before, int count) {
            }
            @Override public void beforeTextChanged(CharSequence s, int start,int count, int after) {
            }
        });

        //EditText pemasok dengan autocomplete dari list pemasok
        txtPemasok.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // The adapter rows must be HashMap<String, String> with a "Pemasok" key, or this
                // cast or lookup fails.
                HashMap<String, String> hashmap =(HashMap<String, String>) parent.getItemAtPosition(position);
                txtPemasok.setText(hashmap.get("Pemasok"));
                // Moves the cursor to the end of the chosen supplier name.
                txtPemasok.setSelection(txtPemasok.getText().length());

                View view1 = getCurrentFocus();
                if (view1 != null) {
                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view1.getWindowToken(), 0);
                }
            }
        });

        fabTambah.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                // When _username is non-empty and the owner flag is not "1", editing is refused.
                // _username must not be null here.
                if(!_username.isEmpty() && !MainActivity.getPemilikUsaha.equals("1")) {
                    Toast.makeText(InputBeli.this, getResources().getString(R.string.cabang_tidakbisahapus), Toast.LENGTH_LONG).show();
                } else {
                    if(jumlah_cetak != 0) {
                        //------------- cek password / passcode
                        Utils.TanyaPasswd(InputBeli.this, getResources().getString(R.string.password_popup_hapusbelisudahcetak), new Utils.ListenerPasswd() {
                            @Override
                            public void onReturnValue(int IdxButtonPressed) {
                                // Result 1 goes straight on. Result 2 goes on only after the
                                // printed-record confirmation, unless that was already accepted.
                                // Any other result does nothing.
                                if (IdxButtonPressed == 1) {
                                    goTambahItem();

                                } else if (IdxButtonPressed == 2) {
                                    if (bKonfirmasiSudahCetak) {
                                        goTambahItem();
                                    } else {
                                        Utils.Konfirmasi(InputBeli.this, getResources().getString(R.string.konfirmasi_popup_sudahcetak_ubah), new Utils.InterfaceKonfirmasi() {
                                            @Override
                                            public void onclickOK() {
                                                bKonfirmasiSudahCetak = true;
                                                goTambahItem();
                                            }
                                        });
                                    }
                                }
                            }
                        });

                    } else {
                        // Only the unprinted path builds and updates the header before opening
                        // item entry.
                        BuatHeader();

                        UpdateHeader();

                        goTambahItem();
                    }
                }
            }
        });

        lstItem.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long l) {
                if(!_username.isEmpty() && !MainActivity.getPemilikUsaha.equals("1")) {
                    Toast.makeText(InputBeli.this, getResources().getString(R.string.cabang_tidakbisahapus), Toast.LENGTH_LONG).show();
                } else {
                    String nama_barang = ((TextView) view.findViewById(R.id.lblNamaBarang)).getText().toString();

                    // Rows with an empty item name ignore taps.
                    if (!nama_barang.isEmpty()) {
                        // In delete mode a tap toggles the row's selection instead of opening it.
                        if (bModeHapus) {
                            togglePilihHapus(pos);
                        } else {
                            if(jumlah_cetak != 0) {
                                //------------- cek password / passcode
                                Utils.TanyaPasswd(InputBeli.this, getResources().getString(R.string.password_popup_hapusbelisudahcetak), new Utils.ListenerPasswd() {
                                    @Override
                                    public void onReturnValue(int IdxButtonPressed) {
                                        if (IdxButtonPressed == 1) {
                                            goUbahItem(view, pos);

                                        } else if (IdxButtonPressed == 2) {
                                            if (bKonfirmasiSudahCetak) {
                                                goUbahItem(view, pos);
                                            } else {
                                                Utils.Konfirmasi(InputBeli.this, getResources().getString(R.string.konfirmasi_popup_sudahcetak_ubah), new Utils.InterfaceKonfirmasi() {
                                                    @Override
                                                    public void onclickOK() {
                                                        bKonfirmasiSudahCetak = true;
                                                        goUbahItem(view, pos);
                                                    }
                                                });
                                            }
                                        }
                                    }
                                });

                            } else {
                                goUbahItem(view, pos);
                            }
                        }
                    }
                }
            }
        });
        lstItem.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
            {
                if(!_username.isEmpty() && !MainActivity.getPemilikUsaha.equals("1")) {
                    Toast.makeText(InputBeli.this, getResources().getString(R.string.cabang_tidakbisahapus), Toast.LENGTH_LONG).show();
                    // Returning false leaves the long press unconsumed. Returning true below
                    // consumes it, so the normal item click does not also fire.
                    return false;
                } else {
                    String nama_barang = ((TextView) view.findViewById(R.id.lblNamaBarang)).getText().toString();
                    if (!nama_barang.isEmpty())
                    {
                        // Only the first long press enters delete mode and selects that row. Later
                        // long presses in delete mode change nothing.
                        if (!bModeHapus) {
                            bModeHapus = true;
                            tampilModeHapus(true);
                            togglePilihHapus(position);
                        }
                    }
                }
                return true;
            }
        });

        txtCatatan.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
            }
        });

        btnTambahTotal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!_username.isEmpty() && !MainActivity.getPemilikUsaha.equals("1")) {
                    Toast.makeText(InputBeli.this, getResources().getString(R.string.cabang_tidakbisahapus), Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(InputBeli.this, Tambahan.class);
                    // These extra keys must match what Tambahan reads. Its result comes back under
                    // request code TAMBAHTOTAL.
                    intent.putExtra("_no", _no);
                    intent.putExtra("tabel", "tbbeli");
                    intent.putExtra("input_bDiskon", input_bDiskon);
                    intent.putExtra("input_Diskon", input_Diskon);
                    intent.putExtra("input_bPajak", input_bPajak);
                    intent.putExtra("input_bInclusive", input_bInclusive);
                    intent.putExtra("input_PajakPersen", input_PajakPersen);
                    intent.putExtra("input_bPajak2", input_bPajak2);
                    intent.putExtra("input_Pajak2Persen", input_Pajak2Persen);
                    intent.putExtra("input_bOngkir", input_bOngkir);
                    intent.putExtra("input_Ongkir", input_Ongkir);
                    intent.putExtra("input_bLainLain", input_bLainLain);
                    intent.putExtra("input_LabelLainLain", input_LabelLainLain);
                    intent.putExtra("input_LainLain", input_LainLain);
                    startActivityForResult(intent, TAMBAHTOTAL);
                }
            }
        });

        cmbTambahStokKodeCabang.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView parent, View view, int position, long id) {
                // The spinner also reports its first selection after layout, so this starts as the
                // preselected branch code. If getSelectedItem fails, the previous value stays.
                try {
                    new_tambahstokkodecabang = cmbTambahStokKodeCabang.getSelectedItem().toString();
                } catch (Exception e) {
                }
            }
            public void onNothingSelected(AdapterView<?> view) {
            }
        });

        // Demo mode uses the larger footer height.
        pageFooterHeightA4 = 165;
        if (Utils.SedangDemo()) pageFooterHeightA4 = 205;


        BacaLabel();

    }



}

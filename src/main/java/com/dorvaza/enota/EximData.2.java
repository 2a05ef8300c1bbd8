package com.dorvaza.enota;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import com.dorvaza.enota.mod.DBHelper;
import com.dorvaza.enota.mod.GlobalVars;
import com.dorvaza.enota.mod.Utils;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Screen for exporting (plain and Excel) and importing the Nota, Barang, Beli, Pengeluaran and
 * Pelanggan data. It has three from/to date pairs, and each export or import button has its own
 * progress label.
 */
public class EximData extends AppCompatActivity {

    /**
     * The date fields hold text in the form made by Utils.DBDateToIndoDate. The click handlers
     * parse it back with indoYY/indoMM/indoDD, so any text put into these fields must stay in that
     * form or the picker cannot open on it.
     */
    TextView txtDari;
    TextView txtSampai;
    TextView txtBeliDari;
    TextView txtBeliSampai;
    TextView txtPengeluaranDari;
    TextView txtPengeluaranSampai;
    TextView btnExportDaftarNota;
    TextView btnExportDaftarBarang;
    TextView btnExportDaftarBeli;
    TextView btnExportDaftarPengeluaran;
    TextView btnExportDaftarPelanggan;
    TextView btnExportExcelDaftarNota;
    TextView btnExportExcelDaftarBarang;
    TextView btnExportExcelDaftarBeli;
    TextView btnExportExcelDaftarPengeluaran;
    TextView btnExportExcelDaftarPelanggan;
    TextView btnImportDaftarNota;
    TextView btnImportDaftarBarang;
    TextView btnImportDaftarBeli;
    TextView btnImportDaftarPengeluaran;
    TextView btnImportDaftarPelanggan;
    TextView lblProgressExportDaftarNota;
    TextView lblProgressExportDaftarBarang;
    TextView lblProgressExportDaftarBeli;
    TextView lblProgressExportDaftarPengeluaran;
    TextView lblProgressExportDaftarPelanggan;
    TextView lblProgressImportDaftarNota;
    TextView lblProgressImportDaftarBarang;
    TextView lblProgressImportDaftarBeli;
    TextView lblProgressImportDaftarPengeluaran;
    TextView lblProgressImportDaftarPelanggan;

    /**
     * Sets up the action bar, binds every view, fills the date fields and attaches the handlers.
     * It also handles a text/plain ACTION_VIEW launch and hides the Nota and Barang sections when
     * cloud access lacks the sales right.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These two Utils calls run before the layout is inflated and before any view is touched.
        Utils.pemisahCurrency();
        Utils.BacaSettingUmum(EximData.this);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setTitle(getResources().getString(R.string.title_eximdata));
        // Every findViewById below depends on this layout being set first. Moving the lookups
        // above this line would make them return null.
        setContentView(R.layout.activity_eximdata);

        txtDari = (TextView)findViewById(R.id.txtDari);
        txtSampai = (TextView)findViewById(R.id.txtSampai);
        txtBeliDari = (TextView)findViewById(R.id.txtBeliDari);
        txtBeliSampai = (TextView)findViewById(R.id.txtBeliSampai);
        txtPengeluaranDari = (TextView)findViewById(R.id.txtPengeluaranDari);
        txtPengeluaranSampai = (TextView)findViewById(R.id.txtPengeluaranSampai);
        btnExportDaftarNota = (TextView)findViewById(R.id.btnExportDaftarNota);
        btnExportDaftarBarang = (TextView)findViewById(R.id.btnExportDaftarBarang);
        btnExportDaftarBeli = (TextView)findViewById(R.id.btnExportDaftarBeli);
        btnExportDaftarPengeluaran = (TextView)findViewById(R.id.btnExportDaftarPengeluaran);
        btnExportDaftarPelanggan = (TextView)findViewById(R.id.btnExportDaftarPelanggan);
        btnExportExcelDaftarNota = (TextView)findViewById(R.id.btnExportExcelDaftarNota);
        btnExportExcelDaftarBarang = (TextView)findViewById(R.id.btnExportExcelDaftarBarang);
        btnExportExcelDaftarBeli = (TextView)findViewById(R.id.btnExportExcelDaftarBeli);
        btnExportExcelDaftarPengeluaran = (TextView)findViewById(R.id.btnExportExcelDaftarPengeluaran);
        btnExportExcelDaftarPelanggan = (TextView)findViewById(R.id.btnExportExcelDaftarPelanggan);
        btnImportDaftarNota = (TextView)findViewById(R.id.btnImportDaftarNota);
        btnImportDaftarBarang = (TextView)findViewById(R.id.btnImportDaftarBarang);
        btnImportDaftarBeli = (TextView)findViewById(R.id.btnImportDaftarBeli);
        btnImportDaftarPengeluaran = (TextView)findViewById(R.id.btnImportDaftarPengeluaran);
        btnImportDaftarPelanggan = (TextView)findViewById(R.id.btnImportDaftarPelanggan);
        lblProgressExportDaftarNota = (TextView)findViewById(R.id.lblProgressExportDaftarNota);
        lblProgressExportDaftarBarang = (TextView)findViewById(R.id.lblProgressExportDaftarBarang);
        lblProgressExportDaftarBeli = (TextView)findViewById(R.id.lblProgressExportDaftarBeli);
        lblProgressExportDaftarPengeluaran = (TextView)findViewById(R.id.lblProgressExportDaftarPengeluaran);
        lblProgressExportDaftarPelanggan = (TextView)findViewById(R.id.lblProgressExportDaftarPelanggan);
        lblProgressImportDaftarNota = (TextView)findViewById(R.id.lblProgressImportDaftarNota);
        lblProgressImportDaftarBarang = (TextView)findViewById(R.id.lblProgressImportDaftarBarang);
        lblProgressImportDaftarBeli = (TextView)findViewById(R.id.lblProgressImportDaftarBeli);
        lblProgressImportDaftarPengeluaran = (TextView)findViewById(R.id.lblProgressImportDaftarPengeluaran);
        lblProgressImportDaftarPelanggan = (TextView)findViewById(R.id.lblProgressImportDaftarPelanggan);

        // Progress labels start blank, so the screen shows no progress text until a task writes to
        // one.
        lblProgressExportDaftarNota.setText("");
        lblProgressExportDaftarBarang.setText("");
        lblProgressExportDaftarBeli.setText("");
        lblProgressExportDaftarPengeluaran.setText("");
        lblProgressExportDaftarPelanggan.setText("");
        lblProgressImportDaftarNota.setText("");
        lblProgressImportDaftarBarang.setText("");
        lblProgressImportDaftarBeli.setText("");
        lblProgressImportDaftarPengeluaran.setText("");
        lblProgressImportDaftarPelanggan.setText("");

        // All six range fields default to today. The date is first formatted as yyyy-MM-dd and
        // then converted, which is the same path the pickers use.
        Calendar myCalendar = Calendar.getInstance();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        txtDari.setText(Utils.DBDateToIndoDate(dateFormat.format(myCalendar.getTime())));
        txtSampai.setText(Utils.DBDateToIndoDate(dateFormat.format(myCalendar.getTime())));
        txtBeliDari.setText(Utils.DBDateToIndoDate(dateFormat.format(myCalendar.getTime())));
        txtBeliSampai.setText(Utils.DBDateToIndoDate(dateFormat.format(myCalendar.getTime())));
        txtPengeluaranDari.setText(Utils.DBDateToIndoDate(dateFormat.format(myCalendar.getTime())));
        txtPengeluaranSampai.setText(Utils.DBDateToIndoDate(dateFormat.format(myCalendar.getTime())));

        txtDari.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String sDate = txtDari.getText().toString();
                // The picker opens on the date currently shown. indoMM is 1-based while
                // DatePickerDialog wants a 0-based month, hence the - 1.
                DatePickerDialog mDatePicker = new DatePickerDialog(EximData.this, new DatePickerDialog.OnDateSetListener() {
                    public void onDateSet(DatePicker datepicker, int selectedyear, int selectedmonth, int selectedday) {
                        // The picker gives a 0-based month, so it is raised by one and zero-padded
                        // to the yyyy-MM-dd form before conversion. For example, month 0 and day 5
                        // give "-01-05".
                        txtDari.setText(Utils.DBDateToIndoDate(selectedyear + "-" + String.format("%02d", selectedmonth + 1)   + "-" + String.format("%02d", selectedday)));
                    }
                }, Utils.indoYY(sDate), Utils.indoMM(sDate) - 1, Utils.indoDD(sDate));
                mDatePicker.show();
            }
        });

        txtSampai.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String sDate = txtSampai.getText().toString();
                DatePickerDialog mDatePicker = new DatePickerDialog(EximData.this, new DatePickerDialog.OnDateSetListener() {
                    public void onDateSet(DatePicker datepicker, int selectedyear, int selectedmonth, int selectedday) {
                        txtSampai.setText(Utils.DBDateToIndoDate(selectedyear + "-" + String.format("%02d", selectedmonth + 1)   + "-" + String.format("%02d", selectedday)));
                    }
                }, Utils.indoYY(sDate), Utils.indoMM(sDate) - 1, Utils.indoDD(sDate));
                mDatePicker.show();
            }
        });

        txtBeliDari.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String sDate = txtBeliDari.getText().toString();
                DatePickerDialog mDatePicker = new DatePickerDialog(EximData.this, new DatePickerDialog.OnDateSetListener() {
                    public void onDateSet(DatePicker datepicker, int selectedyear, int selectedmonth, int selectedday) {
                        txtBeliDari.setText(Utils.DBDateToIndoDate(selectedyear + "-" + String.format("%02d", selectedmonth + 1)   + "-" + String.format("%02d", selectedday)));
                    }
                }, Utils.indoYY(sDate), Utils.indoMM(sDate) - 1, Utils.indoDD(sDate));
                mDatePicker.show();
            }
        });

        txtBeliSampai.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String sDate = txtBeliSampai.getText().toString();
                DatePickerDialog mDatePicker = new DatePickerDialog(EximData.this, new DatePickerDialog.OnDateSetListener() {
                    public void onDateSet(DatePicker datepicker, int selectedyear, int selectedmonth, int selectedday) {
                        txtBeliSampai.setText(Utils.DBDateToIndoDate(selectedyear + "-" + String.format("%02d", selectedmonth + 1)   + "-" + String.format("%02d", selectedday)));
                    }
                }, Utils.indoYY(sDate), Utils.indoMM(sDate) - 1, Utils.indoDD(sDate));
                mDatePicker.show();
            }
        });

        txtPengeluaranDari.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String sDate = txtPengeluaranDari.getText().toString();
                DatePickerDialog mDatePicker = new DatePickerDialog(EximData.this, new DatePickerDialog.OnDateSetListener() {
                    public void onDateSet(DatePicker datepicker, int selectedyear, int selectedmonth, int selectedday) {
                        txtPengeluaranDari.setText(Utils.DBDateToIndoDate(selectedyear + "-" + String.format("%02d", selectedmonth + 1)   + "-" + String.format("%02d", selectedday)));
                    }
                }, Utils.indoYY(sDate), Utils.indoMM(sDate) - 1, Utils.indoDD(sDate));
                mDatePicker.show();
            }
        });

        txtPengeluaranSampai.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String sDate = txtPengeluaranSampai.getText().toString();
                DatePickerDialog mDatePicker = new DatePickerDialog(EximData.this, new DatePickerDialog.OnDateSetListener() {
                    public void onDateSet(DatePicker datepicker, int selectedyear, int selectedmonth, int selectedday) {
                        txtPengeluaranSampai.setText(Utils.DBDateToIndoDate(selectedyear + "-" + String.format("%02d", selectedmonth + 1)   + "-" + String.format("%02d", selectedday)));
                    }
                }, Utils.indoYY(sDate), Utils.indoMM(sDate) - 1, Utils.indoDD(sDate));
                mDatePicker.show();
            }
        });

        btnExportDaftarNota.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new BackgroundExportDaftarNota().execute();
            }
        });

        btnExportDaftarBarang.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This runs on the click itself. It opens the database only to check whether
                // grosir prices or variants exist, which decides whether to ask before exporting
                // Barang.
                DBHelper ndb = new DBHelper(EximData.this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
                SQLiteDatabase myDB = ndb.getWritableDatabase();

                boolean ada = false;
                // LIMIT 0,1 returns at most one row, so moveToFirst is true exactly when the table
                // has at least one row.
                String query = "SELECT * FROM tbhargagrosir LIMIT 0,1";
                Cursor cursorCek = myDB.rawQuery(query, null);
                if (cursorCek != null) {
                    if (cursorCek.moveToFirst()) {
                        ada = true;
                    }
                }

                boolean ada2 = false;
                String query2 = "SELECT * FROM tbbarangvarian LIMIT 0,1";
                Cursor cursorCek2 = myDB.rawQuery(query2, null);
                if (cursorCek2 != null) {
                    if (cursorCek2.moveToFirst()) {
                        ada2 = true;
                    }
                }

                // The question is asked only when either table has rows. When both are empty, the
                // export runs at once with false.
                if (ada || ada2) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(EximData.this);
                    builder.setTitle(getResources().getString(R.string.dialog_exportbarang));
                    builder.setItems(new String[]{
                            getResources().getString(R.string.dialog_ya),
                            getResources().getString(R.string.dialog_tidak),
                            getResources().getString(R.string.dialog_batal)}, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // which is the index into the items array above. The order Ya, Tidak,
                            // Batal must match cases 0, 1 and 2: Ya exports with true, Tidak with
                            // false, and Batal does nothing.
                            switch (which)
                            {
                                case 0:
                                    new BackgroundExportDaftarBarang(true).execute();
                                    dialog.dismiss();
                                    break;
                                case 1:
                                    new BackgroundExportDaftarBarang(false).execute();
                                    dialog.dismiss();
                                    break;
                                case 2:
                                    dialog.dismiss();
                                    break;
                            }
                        }
                    });
                    builder.show();
                }else {
                    new BackgroundExportDaftarBarang(false).execute();
                }
            }
        });

        btnExportDaftarBeli.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new BackgroundExportDaftarBeli().execute();
            }
        });

        btnExportDaftarPengeluaran.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new BackgroundExportDaftarPengeluaran().execute();
            }
        });

        btnExportDaftarPelanggan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new BackgroundExportDaftarPelanggan().execute();
            }
        });

        btnExportExcelDaftarNota.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new BackgroundExportExcelDaftarNota().execute();
            }
        });

        btnExportExcelDaftarBarang.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new BackgroundExportExcelDaftarBarang().execute();
            }
        });

        btnExportExcelDaftarBeli.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new BackgroundExportExcelDaftarBeli().execute();
            }
        });

        btnExportExcelDaftarPengeluaran.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new BackgroundExportExcelDaftarPengeluaran().execute();
            }
        });

        btnExportExcelDaftarPelanggan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new BackgroundExportExcelDaftarPelanggan().execute();
            }
        });

        // Imports are gated by the "Passwd" setting. An empty value imports straight away;
        // otherwise the import runs only when TanyaPasswd returns a nonzero resultCode. A zero
        // result ends the click with no import. The four handlers below follow the same rule.
        btnImportDaftarNota.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Utils.BacaSetting(EximData.this, "Passwd").isEmpty()) {
                    goImportNota();
                }else {
                    Utils.TanyaPasswd(EximData.this, getResources().getString(R.string.password_popup_importdata), new Utils.ListenerPasswd() {
                        @Override
                        public void onReturnValue(int resultCode) {
                            if(resultCode != 0) {
                                goImportNota();
                            }
                        }
                    });
                }
            }
        });

        btnImportDaftarBarang.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Utils.BacaSetting(EximData.this, "Passwd").isEmpty()) {
                    goImportBarang();
                }else {
                    Utils.TanyaPasswd(EximData.this, getResources().getString(R.string.password_popup_importdata), new Utils.ListenerPasswd() {
                        @Override
                        public void onReturnValue(int resultCode) {
                            if(resultCode != 0) {
                                goImportBarang();
                            }
                        }
                    });
                }
            }
        });

        btnImportDaftarBeli.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Utils.BacaSetting(EximData.this, "Passwd").isEmpty()) {
                    goImportBeli();
                }else {
                    Utils.TanyaPasswd(EximData.this, getResources().getString(R.string.password_popup_importdata), new Utils.ListenerPasswd() {
                        @Override
                        public void onReturnValue(int resultCode) {
                            if(resultCode != 0) {
                                goImportBeli();
                            }
                        }
                    });
                }
            }
        });

        btnImportDaftarPengeluaran.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Utils.BacaSetting(EximData.this, "Passwd").isEmpty()) {
                    goImportPengeluaran();
                }else {
                    Utils.TanyaPasswd(EximData.this, getResources().getString(R.string.password_popup_importdata), new Utils.ListenerPasswd() {
                        @Override
                        public void onReturnValue(int resultCode) {
                            if(resultCode != 0) {
                                goImportPengeluaran();
                            }
                        }
                    });
                }
            }
        });

        btnImportDaftarPelanggan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Utils.BacaSetting(EximData.this, "Passwd").isEmpty()) {
                    goImportPelanggan();
                }else {
                    Utils.TanyaPasswd(EximData.this, getResources().getString(R.string.password_popup_importdata), new Utils.ListenerPasswd() {
                        @Override
                        public void onReturnValue(int resultCode) {
                            if(resultCode != 0) {
                                goImportPelanggan();
                            }
                        }
                    });
                }
            }
        });

        // A launch with ACTION_VIEW and type text/plain passes the intent to handleViewText. It
        // goes through the same password rule as the import buttons.
        Intent intent = getIntent();
        String intentAction = intent.getAction();
        String intentType = intent.getType();
        try {
            // intentType is checked for null before equals, but intentAction is not. A launch with
            // no action makes equals throw, the catch below swallows it, and onCreate continues to
            // BacaLabel with no shared text handled.
            if (intentAction.equals(Intent.ACTION_VIEW) && intentType != null) {
                if (intentType.equals("text/plain")) {
                    if (Utils.BacaSetting(EximData.this, "Passwd").isEmpty()) {
                        handleViewText(intent);
                    } else {
                        Utils.TanyaPasswd(EximData.this, getResources().getString(R.string.password_popup_importdata), new Utils.ListenerPasswd() {
                            @Override
                            public void onReturnValue(int resultCode) {
                                if (resultCode != 0) {
                                    handleViewText(intent);
                                }
                            }
                        });
                    }
                }
            }
        }catch (Exception ex) {}

        // This runs after every view is bound and every handler is attached.
        BacaLabel();

        // This applies only after a cloud connection has been made and when the access rights lack
        // HAKAKSES_PENJUALAN. In that case the Nota export and import and the Barang export and
        // import are set to GONE, so they take no layout space and cannot be tapped. Their
        // listeners stay attached. Beli, Pengeluaran and Pelanggan stay visible.
        if (MainActivity.bPernahKonekCLOUD && !MainActivity.getHakAkses.contains(GlobalVars.HAKAKSES_PENJUALAN)) {
            // The Nota export block also hides its date row container and separator, since those
            // belong only to this section.
            TextView lblLabelExportDaftarNota =(TextView)findViewById(R.id.lblLabelExportDaftarNota);
            LinearLayout linearLayout =(LinearLayout)findViewById(R.id.linearLayout);
            TableRow horizontalRow =(TableRow)findViewById(R.id.hr);
            lblLabelExportDaftarNota.setVisibility(View.GONE);
            linearLayout.setVisibility(View.GONE);
            btnExportExcelDaftarNota.setVisibility(View.GONE);
            btnExportDaftarNota.setVisibility(View.GONE);
            lblProgressExportDaftarNota.setVisibility(View.GONE);
            horizontalRow.setVisibility(View.GONE);

            TextView lblLabelExportDaftarBarang =(TextView)findViewById(R.id.lblLabelExportDaftarBarang);
            TableRow horizontalRow3 =(TableRow)findViewById(R.id.hr3);
            lblLabelExportDaftarBarang.setVisibility(View.GONE);
            btnExportExcelDaftarBarang.setVisibility(View.GONE);
            btnExportDaftarBarang.setVisibility(View.GONE);
            lblProgressExportDaftarBarang.setVisibility(View.GONE);
            horizontalRow3.setVisibility(View.GONE);

            // For the Nota import block, only the label, button, progress label and a separator
            // row are hidden.
            TextView lblLabelImportDaftarNota =(TextView)findViewById(R.id.lblLabelImportDaftarNota);
            TableRow horizontalRow6 =(TableRow)findViewById(R.id.hr3);
            lblLabelImportDaftarNota.setVisibility(View.GONE);
            btnImportDaftarNota.setVisibility(View.GONE);
            lblProgressImportDaftarNota.setVisibility(View.GONE);
            horizontalRow6.setVisibility(View.GONE);

            // Barang import has no separator row hidden here, only its label, button and progress
            // label.
            TextView lblLabelImportDaftarBarang =(TextView)findViewById(R.id.lblLabelImportDaftarBarang);
            lblLabelImportDaftarBarang.setVisibility(View.GONE);
            btnImportDaftarBarang.setVisibility(View.GONE);
            lblProgressImportDaftarBarang.setVisibility(View.GONE);
        }
    }
}

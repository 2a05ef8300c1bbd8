/*
 * Provides one screen for moving sales notes, items, purchases, customers and expenses between the
 * local SQLite database and tab-separated text files or .xls workbooks. onCreate binds the views
 * and wires each button to a background task built on CoroutinesAsyncTask. Every task runs the
 * same cycle: onPreExecute disables the text buttons through setEnable and shows a horizontal
 * progress dialog. doInBackground counts the records, then walks them while publishing the running
 * index. onPostExecute dismisses the dialog, reports the outcome and re-enables the buttons.
 * Imports arrive either through the system file picker and onActivityResult, or through a VIEW
 * intent that handleViewText routes by the first field of the file; several Excel exports take
 * their column headings from the captions loaded by BacaLabel.
 */
package com.dorvaza.enota;

import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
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
import androidx.appcompat.app.ActionBar;
import com.dorvaza.enota.mod.DBHelper;
import com.dorvaza.enota.mod.GlobalVars;
import com.dorvaza.enota.mod.Utils;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.view.MenuItem;
import android.widget.Toast;
import androidx.core.content.FileProvider;
import com.dorvaza.enota.mod.CoroutinesAsyncTask;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Locale;
import jxl.Workbook;
import jxl.WorkbookSettings;
import jxl.format.Alignment;
import jxl.write.Label;
import jxl.write.WritableCellFormat;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import android.content.ContentValues;
import com.google.android.material.snackbar.Snackbar;
import android.util.Log;
import com.dorvaza.enota.notification.NotificationConfig;

public class EximData extends AppCompatActivity {
    /**
     * Date-range fields for sales notes (txtDari and txtSampai), purchases and expenses. They hold
     * the display form produced by Utils.DBDateToIndoDate. Each export task copies their text into
     * its own fields when the task object is constructed, and converts it back with
     * Utils.indoDateToDBDate before querying.
     */
    TextView txtDari, txtSampai, txtPengeluaranDari, txtPengeluaranSampai, txtBeliDari, txtBeliSampai;
    /**
     * Request codes for startActivityForResult. Each file picker sends one of these, and
     * onActivityResult uses it to choose which import task receives the chosen document, so the
     * five values must stay distinct.
     */
    int REQIMPORTDAFTARNOTA=1, REQIMPORTDAFTARBARANG=2, REQIMPORTDAFTARBELI=3,REQIMPORTDAFTARPELANGGAN=4,REQIMPORTDAFTARPENGELUARAN = 5;
    /**
     * Each data set has an export button, an import button and two labels. When a text export or
     * import finishes, the matching label receives the processed count against the total, such as
     * 12/12.
     */
    TextView btnExportDaftarNota, lblProgressExportDaftarNota, btnImportDaftarNota, lblProgressImportDaftarNota;
    /**
     * Excel export buttons. setEnable does not touch them, so they stay clickable while a task is
     * running.
     */
    TextView btnExportExcelDaftarNota;
    TextView btnExportDaftarBarang, lblProgressExportDaftarBarang, btnImportDaftarBarang, lblProgressImportDaftarBarang;
    TextView btnExportExcelDaftarBarang;
    TextView btnExportDaftarBeli, lblProgressExportDaftarBeli, btnImportDaftarBeli, lblProgressImportDaftarBeli;
    TextView btnExportExcelDaftarBeli;
    TextView btnExportDaftarPelanggan, lblProgressExportDaftarPelanggan, btnImportDaftarPelanggan, lblProgressImportDaftarPelanggan;
    TextView btnExportExcelDaftarPelanggan;
    TextView btnExportDaftarPengeluaran, lblProgressExportDaftarPengeluaran, btnImportDaftarPengeluaran, lblProgressImportDaftarPengeluaran;
    TextView btnExportExcelDaftarPengeluaran;
    /**
     * Record separator used only while importing. Before splitting, each newline that is directly
     * followed by a known record tag and a tab is replaced by this marker. A value that itself
     * contains a line break therefore stays inside its record, unless the next line happens to
     * begin with a tag. String.split treats the marker as a regular expression, and none of its
     * characters has a special meaning there.
     */
    String pemisahBaris = "<br/>\n";
    
    /**
     * Column captions for the Excel exports. BacaLabel fills them from the first tbsetting row and
     * falls back to string resources when a stored caption is empty. They remain empty strings if
     * tbsetting has no row at all.
     */
    String labelNoNota = "";
    String labelTanggal = "";
    String labelQty = "";
    String labelNamaBarang = "";
    String labelHargaSatuan = "";
    String labeldisc = "";
    String labelJumlahHarga = "";
    String labelCatatan = "";
    String labelDetailBayar = "";
    String labelSubTotal = "";
    String labelDiskon = "";
    String labelPajak = "";
    String labelPajak2 = "";
    String labelOngkir = "";
    String labelTotal = "";
    String labelBayar = "";
    String labelSisa = "";

    /**
     * Builds the screen in a fixed order. It sets up the action bar, binds every view, seeds the
     * six date fields with today, and attaches a listener to each date field and button. It then
     * checks for a VIEW intent carrying a text file, loads the Excel captions with BacaLabel, and
     * finally hides the sales-note and item sections for cloud users without sales rights. Views
     * must be bound before any listener or task runs, because every task reads these fields
     * directly.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.pemisahCurrency();
        Utils.BacaSettingUmum(EximData.this);
        // The action bar shows an up arrow, and pressing it reaches onOptionsItemSelected with
        // android.R.id.home.
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setTitle(getResources().getString(R.string.title_eximdata));
        setContentView(R.layout.activity_eximdata);

        // Binds every view this screen uses. All later code, including the background tasks, reads
        // these fields without null checks, so each id must exist in activity_eximdata.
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

        // The count labels start blank. Each text task also clears its own label before it starts,
        // so an old count is not shown during a new run.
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

        // All six date fields start on today. The date is formatted as yyyy-MM-dd and converted to
        // display form, which is the same path the date pickers use when they write back. Both
        // ends of a range are inclusive, so a fresh screen exports just today's records.
        Calendar myCalendar = Calendar.getInstance();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        txtDari.setText(Utils.DBDateToIndoDate(dateFormat.format(myCalendar.getTime())));
        txtSampai.setText(Utils.DBDateToIndoDate(dateFormat.format(myCalendar.getTime())));
        txtBeliDari.setText(Utils.DBDateToIndoDate(dateFormat.format(myCalendar.getTime())));
        txtBeliSampai.setText(Utils.DBDateToIndoDate(dateFormat.format(myCalendar.getTime())));
        txtPengeluaranDari.setText(Utils.DBDateToIndoDate(dateFormat.format(myCalendar.getTime())));
        txtPengeluaranSampai.setText(Utils.DBDateToIndoDate(dateFormat.format(myCalendar.getTime())));

        // Opens a picker seeded from the field's current text. DatePickerDialog counts months from
        // zero, so the parsed month is lowered by one here and the picked month is raised by one
        // in onDateSet. For example, a picked month index of 2 is written back as 03.
        txtDari.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String sDate = txtDari.getText().toString();
                DatePickerDialog mDatePicker = new DatePickerDialog(EximData.this, new DatePickerDialog.OnDateSetListener() {
                    public void onDateSet(DatePicker datepicker, int selectedyear, int selectedmonth, int selectedday) {
                        // Rebuilds a zero-padded yyyy-MM-dd string before converting it to display
                        // form. The %02d format turns day 5 into 05, so the value keeps the shape
                        // DBDateToIndoDate receives elsewhere.
                        txtDari.setText(Utils.DBDateToIndoDate(selectedyear + "-" + String.format("%02d", selectedmonth + 1)   + "-" + String.format("%02d", selectedday)));
                    }
                }, Utils.indoYY(sDate), Utils.indoMM(sDate) - 1, Utils.indoDD(sDate));
                mDatePicker.show();
            }
        });

        // Same picker logic for the end of the sales range. Nothing checks that this date is on or
        // after txtDari. A reversed range matches no rows, and the export then reports that there
        // is no data.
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

        // Start of the purchase range, read by both the text and the Excel purchase exports; the
        // zero-based month is adjusted on the way in and out.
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

        // End of the purchase range, edited the same way as its start.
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

        // Start of the expense range, read by both expense exports.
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

        // End of the expense range, using the same month adjustment as the other pickers.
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

        // Text export of the sales notes in the chosen range. A fresh task object is created on
        // every click, and its field initializers take a snapshot of the current date fields.
        btnExportDaftarNota.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new BackgroundExportDaftarNota().execute();
            }
        });

        // Item text export. When any wholesale price row or item variant row exists, the user
        // first sees a three-choice dialog. The answer only sets the flag passed to
        // BackgroundExportDaftarBarang, which controls whether GROSIR lines are written; VARIAN
        // lines depend on GlobalVars.SETTINGLAIN_FITURVARIAN instead.
        btnExportDaftarBarang.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This probe opens the database on the UI thread, and only checks two tables for
                // at least one row.
                DBHelper ndb = new DBHelper(EximData.this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
                SQLiteDatabase myDB = ndb.getWritableDatabase();

                boolean ada = false;
                // LIMIT 0,1 returns at most one row, so a successful moveToFirst is enough to know
                // that the table is not empty.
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

                // When neither table holds rows there is nothing to ask, and the export runs with
                // the wholesale flag off.
                if (ada || ada2) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(EximData.this);
                    builder.setTitle(getResources().getString(R.string.dialog_exportbarang));
                    // The list order fixes the indices handled below. Index 0 exports with
                    // wholesale lines, 1 exports without them, and 2 only closes the dialog.
                    builder.setItems(new String[]{
                            getResources().getString(R.string.dialog_ya),
                            getResources().getString(R.string.dialog_tidak),
                            getResources().getString(R.string.dialog_batal)}, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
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

        // Text export of the purchases in the purchase date range.
        btnExportDaftarBeli.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new BackgroundExportDaftarBeli().execute();
            }
        });

        // Text export of the expenses in the expense date range.
        btnExportDaftarPengeluaran.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new BackgroundExportDaftarPengeluaran().execute();
            }
        });

        // Text export of all customers; there is no date range for customers.
        btnExportDaftarPelanggan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new BackgroundExportDaftarPelanggan().execute();
            }
        });

        // Excel export of sales notes in the sales range, with a second sheet of per-customer
        // totals.
        btnExportExcelDaftarNota.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new BackgroundExportExcelDaftarNota().execute();
            }
        });

        // Excel export of every item, with no date range.
        btnExportExcelDaftarBarang.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new BackgroundExportExcelDaftarBarang().execute();
            }
        });

        // Excel export of purchases in the purchase range, with payments and items on the same
        // sheet.
        btnExportExcelDaftarBeli.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new BackgroundExportExcelDaftarBeli().execute();
            }
        });

        // Excel export of expenses in the expense range.
        btnExportExcelDaftarPengeluaran.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new BackgroundExportExcelDaftarPengeluaran().execute();
            }
        });

        // Excel export of every customer.
        btnExportExcelDaftarPelanggan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new BackgroundExportExcelDaftarPelanggan().execute();
            }
        });

        // Import is guarded by the app password. An empty Passwd setting opens the file picker
        // directly. Otherwise Utils.TanyaPasswd asks first, and the picker opens only when its
        // listener reports a non-zero result code.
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

        // The same password gate, followed by the picker for an item file.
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

        // The same password gate, followed by the picker for a purchase file.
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

        // The same password gate, followed by the picker for an expense file.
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

        // The same password gate, followed by the picker for a customer file.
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

        // Handles this screen being opened with an ACTION_VIEW intent for a text/plain document,
        // which starts an import without the picker. When the launching intent has no action,
        // intentAction is null and equals throws. The empty catch absorbs that, and the screen
        // opens as usual.
        Intent intent = getIntent();
        String intentAction = intent.getAction();
        String intentType = intent.getType();
        try {
            if (intentAction.equals(Intent.ACTION_VIEW) && intentType != null) {
                if (intentType.equals("text/plain")) {
                    if (Utils.BacaSetting(EximData.this, "Passwd").isEmpty()) {
                        handleViewText(intent);
                    } else {
                        // Uses the same password check as the import buttons. The listener
                        // captures the intent and passes it on once the password is accepted.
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

        // Loads the Excel column captions. The Excel tasks read these fields only when they run,
        // which is after onCreate has returned.
        BacaLabel();

        // Cloud users whose rights list lacks the sales right lose the sections for exporting and
        // importing sales notes and items. The purchase, expense and customer sections stay
        // visible.
        if (MainActivity.bPernahKonekCLOUD && !MainActivity.getHakAkses.contains(GlobalVars.HAKAKSES_PENJUALAN)) {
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

            TextView lblLabelImportDaftarNota =(TextView)findViewById(R.id.lblLabelImportDaftarNota);
            TableRow horizontalRow6 =(TableRow)findViewById(R.id.hr3);
            lblLabelImportDaftarNota.setVisibility(View.GONE);
            btnImportDaftarNota.setVisibility(View.GONE);
            lblProgressImportDaftarNota.setVisibility(View.GONE);
            horizontalRow6.setVisibility(View.GONE);

            TextView lblLabelImportDaftarBarang =(TextView)findViewById(R.id.lblLabelImportDaftarBarang);
            lblLabelImportDaftarBarang.setVisibility(View.GONE);
            btnImportDaftarBarang.setVisibility(View.GONE);
            lblProgressImportDaftarBarang.setVisibility(View.GONE);
        }
    }

  /**
   * Only the up arrow is handled. It calls onBackPressed and then finish, and returns true so the
   * event is not passed on. Any other item goes to the superclass.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();

    switch (id){
      case android.R.id.home:
        onBackPressed();
        finish();
        return true;
    }
    return super.onOptionsItemSelected(item);
  }

  /**
   * Receives the document chosen in one of the file pickers and starts the import that matches its
   * request code. A cancelled picker returns a result other than RESULT_OK, and nothing is
   * started. setEnable(true) is called right after each task is started; the task itself disables
   * the buttons in onPreExecute and re-enables them in onPostExecute.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)  {
    super.onActivityResult(requestCode, resultCode, data);

    if (requestCode == REQIMPORTDAFTARBARANG && resultCode == Activity.RESULT_OK) {
      new BackgroundImportDaftarBarang(data).execute();
      setEnable(true);
    } else if (requestCode == REQIMPORTDAFTARNOTA && resultCode == Activity.RESULT_OK) {
      new BackgroundImportDaftarNota(data).execute();
      setEnable(true);
    } else if (requestCode == REQIMPORTDAFTARBELI && resultCode == Activity.RESULT_OK) {
      new BackgroundImportDaftarBeli(data).execute();
      setEnable(true);
    } else if (requestCode == REQIMPORTDAFTARPENGELUARAN && resultCode == Activity.RESULT_OK) {
      new BackgroundImportDaftarPengeluaran(data).execute();
      setEnable(true);
    } else if (requestCode == REQIMPORTDAFTARPELANGGAN && resultCode == Activity.RESULT_OK) {
      new BackgroundImportDaftarPelanggan(data).execute();
      setEnable(true);
    }
  }

  //Implicit Intent
  private void goImportNota() {
    // Asks for any openable text document. CATEGORY_OPENABLE limits the choice to content that can
    // be opened as a stream, which the import task needs for openFileDescriptor. The chooser's
    // result comes back to onActivityResult under REQIMPORTDAFTARNOTA. When no app can handle the
    // request, only a toast is shown.
    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
    intent.setType("text/*");  // Hanya menampilkan file tertentu (format plain text)
    intent.addCategory(Intent.CATEGORY_OPENABLE);
    try {
      startActivityForResult(
          Intent.createChooser(intent, getResources().getString(R.string.exim_pilihfile)), REQIMPORTDAFTARNOTA);
    } catch (android.content.ActivityNotFoundException ex) {
      Toast.makeText(EximData.this,
          getResources().getString(R.string.exim_filemanagertakditemukan),
          Toast.LENGTH_LONG).show();
    }
  }

  /**
   * The same picker, answered under REQIMPORTDAFTARBARANG so that the item import runs.
   */
  private void goImportBarang() {
    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
    intent.setType("text/*");  // Hanya menampilkan file tertentu (format plain text)
    intent.addCategory(Intent.CATEGORY_OPENABLE);
    try {
      startActivityForResult(
          Intent.createChooser(intent, getResources().getString(R.string.exim_pilihfile)),
          REQIMPORTDAFTARBARANG);
    } catch (android.content.ActivityNotFoundException ex) {
      Toast.makeText(EximData.this,
          getResources().getString(R.string.exim_filemanagertakditemukan),
          Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Picker whose result is routed to the purchase import through REQIMPORTDAFTARBELI.
   */
  private void goImportBeli() {
    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
    intent.setType("text/*");  // Hanya menampilkan file tertentu (format plain text)
    intent.addCategory(Intent.CATEGORY_OPENABLE);
    try {
      startActivityForResult(
          Intent.createChooser(intent, getResources().getString(R.string.exim_pilihfile)),
          REQIMPORTDAFTARBELI);
    } catch (android.content.ActivityNotFoundException ex) {

      Toast.makeText(EximData.this,
          getResources().getString(R.string.exim_filemanagertakditemukan),
          Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Picker for the expense file; REQIMPORTDAFTARPENGELUARAN selects
   * BackgroundImportDaftarPengeluaran in onActivityResult.
   */
  private void goImportPengeluaran() {
    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
    intent.setType("text/*");  // Hanya menampilkan file tertentu (format plain text)
    intent.addCategory(Intent.CATEGORY_OPENABLE);
    try {
      startActivityForResult(
          Intent.createChooser(intent, getResources().getString(R.string.exim_pilihfile)),
          REQIMPORTDAFTARPENGELUARAN);
    } catch (android.content.ActivityNotFoundException ex) {

      Toast.makeText(EximData.this,
          getResources().getString(R.string.exim_filemanagertakditemukan),
          Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Picker for the customer file, routed through REQIMPORTDAFTARPELANGGAN.
   */
  private void goImportPelanggan() {
    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
    intent.setType("text/*");  // Hanya menampilkan file tertentu (format plain text)
    intent.addCategory(Intent.CATEGORY_OPENABLE);
    try {
      startActivityForResult(
          Intent.createChooser(intent, getResources().getString(R.string.exim_pilihfile)),
          REQIMPORTDAFTARPELANGGAN);
    } catch (android.content.ActivityNotFoundException ex) {

      Toast.makeText(EximData.this,
          getResources().getString(R.string.exim_filemanagertakditemukan),
          Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Routes a document opened from another app to an import by looking at the first field of its
   * first line. NOTA, ITEM, PEMBELIAN and CUSTOMER each start the matching task with the same
   * intent, and that task rereads the whole document from its Uri. Any other value, including the
   * empty header left by an empty or unreadable file, starts nothing.
   */
  private void handleViewText(Intent data) {
    String line;
    Uri uri = data.getData();

    StringBuffer stringBuilder = new StringBuffer();

    // Read errors are swallowed. The buffer then stays empty, and the header comparison below
    // finds no match.
    try {
      ParcelFileDescriptor parcelFileDescriptor =
          getContentResolver().openFileDescriptor(uri, "r");
      FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
      FileInputStream fis = new FileInputStream(fileDescriptor);
      BufferedReader reader = new BufferedReader(new InputStreamReader(fis));

      line = reader.readLine();  // Hanya baca baris pertama
      if (line != null) {
        stringBuilder.append(line);
        stringBuilder.append("\n");
      }
      fis.close();
    } catch (Exception e) {

    }

    String header = "";
    // Splits the text back into lines and the first line into tab-separated fields. Field 0 is the
    // record tag that the export tasks write.
    try {
      String txt = stringBuilder.toString();
      String[] line1 = txt.split("\n");
      String[] field = line1[0].split("\t"); // cek kolom pertama di baris 1

      header = field[0];
    } catch (Exception exception) {

      Toast.makeText(EximData.this,
          getResources().getString(R.string.exim_formattekstidaksesuai),
          Toast.LENGTH_LONG).show();
    }

    // Tags are compared case-sensitively and must match exactly.
    if (header.equals("NOTA")) {
      new BackgroundImportDaftarNota(data).execute();
    } else if (header.equals("ITEM")) {
      new BackgroundImportDaftarBarang(data).execute();
    } else if (header.equals("PEMBELIAN")) {
      new BackgroundImportDaftarBeli(data).execute();
    } else if (header.equals("CUSTOMER")) {
      new BackgroundImportDaftarPelanggan(data).execute();
    }
  }

  /**
   * Enables or disables the ten text export and import buttons together, and colours them to
   * match: black when enabled, light grey when disabled. Every task calls this with false in
   * onPreExecute and with true in onPostExecute, so these buttons cannot start another task while
   * one is running.
   */
  private void setEnable(boolean value) {
    btnExportDaftarBarang.setEnabled(value);
    btnExportDaftarNota.setEnabled(value);
    btnExportDaftarBeli.setEnabled(value);
    btnExportDaftarPengeluaran.setEnabled(value);
    btnExportDaftarPelanggan.setEnabled(value);

    btnImportDaftarBarang.setEnabled(value);
    btnImportDaftarNota.setEnabled(value);
    btnImportDaftarBeli.setEnabled(value);
    btnImportDaftarPengeluaran.setEnabled(value);
    btnImportDaftarPelanggan.setEnabled(value);

    if (value) {
      btnExportDaftarBarang.setBackgroundColor(Color.parseColor("#000000"));
      btnExportDaftarNota.setBackgroundColor(Color.parseColor("#000000"));
      btnExportDaftarBeli.setBackgroundColor(Color.parseColor("#000000"));
      btnExportDaftarPengeluaran.setBackgroundColor(Color.parseColor("#000000"));
      btnExportDaftarPelanggan.setBackgroundColor(Color.parseColor("#000000"));

      btnImportDaftarBarang.setBackgroundColor(Color.parseColor("#000000"));
      btnImportDaftarNota.setBackgroundColor(Color.parseColor("#000000"));
      btnImportDaftarBeli.setBackgroundColor(Color.parseColor("#000000"));
      btnImportDaftarPengeluaran.setBackgroundColor(Color.parseColor("#000000"));
      btnImportDaftarPelanggan.setBackgroundColor(Color.parseColor("#000000"));
    } else {
      btnExportDaftarBarang.setBackgroundColor(Color.parseColor("#CCCCCC"));
      btnExportDaftarNota.setBackgroundColor(Color.parseColor("#CCCCCC"));
      btnExportDaftarBeli.setBackgroundColor(Color.parseColor("#CCCCCC"));
      btnExportDaftarPengeluaran.setBackgroundColor(Color.parseColor("#CCCCCC"));
      btnExportDaftarPelanggan.setBackgroundColor(Color.parseColor("#CCCCCC"));

      btnImportDaftarBarang.setBackgroundColor(Color.parseColor("#CCCCCC"));
      btnImportDaftarNota.setBackgroundColor(Color.parseColor("#CCCCCC"));
      btnImportDaftarBeli.setBackgroundColor(Color.parseColor("#CCCCCC"));
      btnImportDaftarPengeluaran.setBackgroundColor(Color.parseColor("#CCCCCC"));
      btnImportDaftarPelanggan.setBackgroundColor(Color.parseColor("#CCCCCC"));
    }
  }

  /**
   * Reads caption overrides from the first tbsetting row. Each caption first takes its string
   * resource and is replaced by the stored value only when that value is non-empty, so an empty
   * setting means the default. When tbsetting has no row, every caption keeps its initial empty
   * string.
   */
  private void BacaLabel(){
    DBHelper dbhelper = new DBHelper(EximData.this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
    Cursor cursor;
    SQLiteDatabase db = dbhelper.getWritableDatabase();
    cursor = db.rawQuery("SELECT * FROM tbsetting", null);
    if (cursor != null && cursor.moveToFirst()) {
      String temp = cursor.getString(cursor.getColumnIndexOrThrow("LabelNoNota"));
      labelNoNota = getResources().getString(R.string.label_nonota);
      if (!temp.isEmpty()) labelNoNota = temp;

      temp = cursor.getString(cursor.getColumnIndexOrThrow("LabelTanggal"));
      labelTanggal = getResources().getString(R.string.label_tanggal);
      if (!temp.isEmpty()) labelTanggal = temp;

      temp = cursor.getString(cursor.getColumnIndexOrThrow("LabelBANYAKNYA"));
      labelQty = getResources().getString(R.string.preview_banyaknya);
      if (!temp.isEmpty()) labelQty = temp;

      temp = cursor.getString(cursor.getColumnIndexOrThrow("LabelNAMABARANG"));
      labelNamaBarang = getResources().getString(R.string.preview_namabarang);
      if (!temp.isEmpty()) labelNamaBarang = temp;

      temp = cursor.getString(cursor.getColumnIndexOrThrow("LabelHARGA"));
      labelHargaSatuan = getResources().getString(R.string.preview_harga);
      if (!temp.isEmpty()) labelHargaSatuan = temp;

      temp = cursor.getString(cursor.getColumnIndexOrThrow("Labeldisc"));
      labeldisc = getResources().getString(R.string.label_disc);
      if (!temp.isEmpty()) labeldisc = temp;

      temp = cursor.getString(cursor.getColumnIndexOrThrow("LabelJUMLAH"));
      labelJumlahHarga = getResources().getString(R.string.preview_jumlah);
      if (!temp.isEmpty()) labelJumlahHarga = temp;

      temp = cursor.getString(cursor.getColumnIndexOrThrow("LabelCatatan"));
      labelCatatan = getResources().getString(R.string.preview_catatan);
      if (!temp.isEmpty()) labelCatatan = temp;

      // This caption has no tbsetting column and always uses the resource text.
      labelDetailBayar = getResources().getString(R.string.hint_labeldetailbayar);

      temp = cursor.getString(cursor.getColumnIndexOrThrow("LabelSUBTOTAL"));
      labelSubTotal = getResources().getString(R.string.preview_subtotal);
      if (!temp.isEmpty()) labelSubTotal = temp;

      temp = cursor.getString(cursor.getColumnIndexOrThrow("LabelDISKON"));
      labelDiskon = getResources().getString(R.string.preview_diskon);
      if (!temp.isEmpty()) labelDiskon = temp;

      temp = cursor.getString(cursor.getColumnIndexOrThrow("LabelPAJAK"));
      labelPajak = getResources().getString(R.string.preview_pajak);
      if (!temp.isEmpty()) labelPajak = temp;

      temp = cursor.getString(cursor.getColumnIndexOrThrow("LabelPAJAK2"));
      labelPajak2 = getResources().getString(R.string.preview_pajak2);
      if (!temp.isEmpty()) labelPajak2 = temp;

      temp = cursor.getString(cursor.getColumnIndexOrThrow("LabelONGKIR"));
      labelOngkir = getResources().getString(R.string.preview_ongkir);
      if (!temp.isEmpty()) labelOngkir = temp;

      temp = cursor.getString(cursor.getColumnIndexOrThrow("LabelTOTAL"));
      labelTotal = getResources().getString(R.string.preview_total);
      if (!temp.isEmpty()) labelTotal = temp;

      temp = cursor.getString(cursor.getColumnIndexOrThrow("LabelBAYAR"));
      labelBayar = getResources().getString(R.string.preview_bayar);
      if (!temp.isEmpty()) labelBayar = temp;

      temp = cursor.getString(cursor.getColumnIndexOrThrow("LabelSISA"));
      labelSisa = getResources().getString(R.string.preview_sisa);
      if (!temp.isEmpty()) labelSisa = temp;

    }
    cursor.close();
  }

  /**
   * Writes the expenses of the expense range to an .xls workbook under Export Data/Excel and
   * offers it through a share chooser. The two date strings below are field initializers, so they
   * are read from the screen when the task object is constructed in the click handler, on the UI
   * thread. Later edits to the fields do not affect a running export.
   */
  class BackgroundExportExcelDaftarPengeluaran extends CoroutinesAsyncTask<Integer, Integer, Integer> {

    Cursor cursor = null;
    DBHelper dbhelper = null;
    SQLiteDatabase db = null;
    /**
     * jumrec is the number of expenses in range and the progress maximum, idx is the number
     * written so far, and row is the sheet row of the next cells.
     */
    int jumrec = 0;
    int idx = 0;
    int row = 0;
    private ProgressDialog pDialog;

    String pengeluaranDari = txtPengeluaranDari.getText().toString();
    String pengeluaranSampai = txtPengeluaranSampai.getText().toString();

    /**
     * Before starting background thread Show Progress Bar Dialog
     */
    @Override
    public void onPreExecute() {
      super.onPreExecute();
      // Disables the text export and import buttons until onPostExecute turns them back on.
      setEnable(false);

      pDialog = new ProgressDialog(EximData.this);
      pDialog.setMessage(getResources().getString(R.string.exim_exportexceldaftarpengeluaran) + "...");
      // A determinate horizontal bar that the user cannot dismiss. Its maximum is set once the
      // record count is known.
      pDialog.setIndeterminate(false);
      pDialog.setCancelable(false);
      pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
      pDialog.show();

    }  // onPreExecute

    /**
     * Writes the expenses of the chosen period to an Excel file and shares it
     */
    @Override
    public Integer doInBackground(Integer... args) {

      //buat nama file
      String fileName = getResources().getString(R.string.title_daftarbiaya)+"_" +
          Utils.indoDateToDBDate(pengeluaranDari).replace("/","") + "_" +
          getResources().getString(R.string.label_sd)+"_" +
          Utils.indoDateToDBDate(pengeluaranSampai).replace("/","");

      // The name built above joins the expense title, the start date, the label_sd text and the
      // end date, with slashes removed from the dates. It becomes the workbook file name and, with
      // the title stripped, the period line on the sheet.
      dbhelper = new DBHelper(EximData.this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
      db = dbhelper.getWritableDatabase();

      idx = 0;
      row = 0;
      jumrec = 0;
      // Counts expenses whose Tanggal lies in the inclusive range. The dates are converted to
      // database form, any slash is turned into a dash, and both are bound as parameters. Tanggal
      // is compared as text, which orders correctly only when both sides use the same zero-padded
      // year-month-day form.
      cursor = db.rawQuery("SELECT COUNT(*) jumrec FROM tbbiaya " +
          "WHERE Tanggal>=?" + "   " +
          "AND Tanggal<=?",
          new String[]{Utils.indoDateToDBDate(pengeluaranDari).replace("/","-"),
              Utils.indoDateToDBDate(pengeluaranSampai).replace("/","-")});

      if (cursor != null && cursor.moveToFirst()) {
        jumrec = cursor.getInt(cursor.getColumnIndexOrThrow("jumrec"));
      }
      cursor.close();

      // The bar's maximum equals the number of rows to write, so each published idx advances it by
      // one expense.
      pDialog.setMax(jumrec);

      // When there are no expenses, nothing is created or shared, and onPostExecute shows the
      // no-data toast.
      if (jumrec>0) {
        try {
          // File.mkdir creates a single level, so Export Data is made before Export Data/Excel.
          // Creating the inner folder first would fail while the parent is missing.
          File root = new File(getExternalFilesDir(null), File.separator
              + "Export Data");
          if (!root.exists()) {
            root.mkdir(); // this will create folder.
          }
          File root2 = new File(getExternalFilesDir(null), File.separator
              + "Export Data/Excel");
          if (!root2.exists()) {
            root2.mkdir(); // this will create folder.
          }
          File file = new File(root2, fileName + ".xls"); // file name
          // The workbook locale is fixed to English, whatever the device locale is.
          WorkbookSettings wbSettings = new WorkbookSettings();
          wbSettings.setLocale(new Locale(java.util.Locale.ENGLISH.getLanguage(), java.util.Locale.ENGLISH.getCountry()));

          WritableWorkbook workbook;
          workbook = Workbook.createWorkbook(file, wbSettings);

          // One right-aligned format is shared by all amount cells. Amounts are written as text
          // Labels produced by Utils.formatQty rather than as numeric cells, so the format only
          // affects alignment.
          WritableCellFormat cf = new WritableCellFormat();
          cf.setAlignment(Alignment.RIGHT);

          // Excel sheet name. 0 represents first sheet
          WritableSheet sheet = workbook.createSheet(getResources().getString(R.string.title_daftarbiaya), 0);

          //judul
          sheet.addCell(new Label(0, 0, getResources().getString(R.string.title_daftarbiaya).toUpperCase()));

          //periode
          sheet.addCell(new Label(0, 1, fileName.replace(getResources().getString(R.string.title_daftarbiaya) + "_","").replace("_"," ")));

          //header
          row = 3;
          // Sheet layout: title at row 0, period at row 1, an empty row 2, column headings at row
          // 3, and one expense per row from row 4. The first heading uses a literal 3, which
          // equals row at this point.
          sheet.addCell(new Label(0, 3, labelTanggal.toUpperCase()));
          sheet.addCell(new Label(1, row, getResources().getString(R.string.label_waktu).toUpperCase()));
          sheet.addCell(new Label(2, row, getResources().getString(R.string.hint_namabiaya).toUpperCase()));
          sheet.addCell(new Label(3, row, getResources().getString(R.string.hint_uraian).toUpperCase()));
          sheet.addCell(new Label(4, row, labelTotal.toUpperCase()));
          sheet.addCell(new Label(5, row, getResources().getString(R.string.hint_via).toUpperCase()));

          //detail
          cursor = db.rawQuery("SELECT * FROM tbbiaya " +
              "WHERE Tanggal>=?" + "   " +
              "AND Tanggal<=?" + " " +
              "ORDER BY Tanggal, Waktu",
              new String[]{Utils.indoDateToDBDate(pengeluaranDari).replace("/","-"),
                  Utils.indoDateToDBDate(pengeluaranSampai).replace("/","-")});

          // Rows come in Tanggal then Waktu order. row is advanced before each write, so the first
          // expense lands on row 4.
          if (cursor != null && cursor.moveToFirst()) {
            do {
              idx = idx + 1;

              row = row + 1;
              sheet.addCell(new Label(0, row, cursor.getString(cursor.getColumnIndexOrThrow("Tanggal"))));
              sheet.addCell(new Label(1, row, cursor.getString(cursor.getColumnIndexOrThrow("Waktu"))));
              sheet.addCell(new Label(2, row, cursor.getString(cursor.getColumnIndexOrThrow("NamaBiaya"))));
              sheet.addCell(new Label(3, row, cursor.getString(cursor.getColumnIndexOrThrow("Uraian"))));
              sheet.addCell(new Label(4, row, Utils.formatQty(cursor.getDouble(cursor.getColumnIndexOrThrow("Total"))),cf));
              sheet.addCell(new Label(5, row, cursor.getString(cursor.getColumnIndexOrThrow("Catatan"))));

              // Reports progress after each written expense. onProgressUpdate reads the idx field
              // rather than this argument.
              publishProgress(idx); // update progress

            } while (cursor.moveToNext());
          }
          // The cursor and database are closed before the workbook is written, because the data
          // already sits in the sheet's cells.
          cursor.close();
          dbhelper.close();

          // write stores the cells in the file and close finishes it. An exception anywhere in
          // this block is printed and swallowed, and the share below still runs.
          workbook.write();
          workbook.close();

        } catch (Exception e) {
          e.printStackTrace();
        }

        // Rebuilds the workbook's path from fileName and shares it through a content Uri. The
        // authority is the package name plus .fileprovider, which has to match the FileProvider
        // declared for the app, or getUriForFile throws.
        File root2 = new File(getExternalFilesDir(null), File.separator + "Export Data/Excel/" + fileName + ".xls");

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.setType("xls/*");

        Uri uri = FileProvider.getUriForFile(getApplicationContext(), getPackageName() + ".fileprovider", root2);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        startActivity(Intent.createChooser(intent, getResources().getString(R.string.share_using)));

      }

      // onPostExecute does not read this value; it uses the task's fields instead.
      return null;

    }

    /**
     * Updating progress bar
     */
    @Override
    public void onProgressUpdate(Integer... progress) {
      // Uses the idx field directly, so a late update shows the latest count rather than the value
      // that was published.
      pDialog.setProgress(idx);

    }

    /**
     * After completing background task Dismiss Progress Bar Dialog
     */
    @Override
    public void onPostExecute(Integer args) {
      // dismiss the dialog once done
      pDialog.dismiss();

      // The no-data toast depends only on the count taken before writing. The buttons are
      // re-enabled in every case.
      runOnUiThread(new Runnable() {
        public void run() {
          if (jumrec<=0) {
            Toast.makeText(EximData.this, getResources().getString(R.string.exim_tidakadadata),
                Toast.LENGTH_LONG).show();
          }
          setEnable(true);
        }
      });
    } //onPostExecute

  }

    /**
     * Imports expenses from a tab-separated file whose first line starts with PENGELUARAN. Each
     * record is matched to a tbbiaya row by IDExim: a match is updated in place, and anything else
     * is inserted. jumrec ends as the number of PENGELUARAN records after the header, idx as the
     * number processed, and err as the number of records for which no row number could be
     * obtained.
     */
    class BackgroundImportDaftarPengeluaran extends CoroutinesAsyncTask<Integer, Integer, Integer> {
        private ProgressDialog pDialog;
        Intent data;
        int jumrec = 0, idx = 0, err=0;
        /**
         * formatsalah marks a file whose first field is not PENGELUARAN. onPostExecute then shows
         * the format toast instead of a count.
         */
        boolean formatsalah = false,
                pesanUpgrade = false;
        DBHelper dbhelper = null;
        SQLiteDatabase db = null;
        Cursor cursor = null;
        ContentValues values = null;

        /**
         * Keeps the picker's result intent; its Uri is opened in doInBackground.
         */
        BackgroundImportDaftarPengeluaran(Intent iData) {
            data=iData;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            setEnable(false);
            // Clears the previous result so that only this run's count appears when it finishes.
            lblProgressImportDaftarPengeluaran.setText("");
            pDialog = new ProgressDialog(EximData.this);
            pDialog.setMessage(getResources().getString(R.string.exim_importdaftarpengeluaran) + "...");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            pDialog.show();
        }

        @Override
        public Integer doInBackground(Integer... params) {
            // Reads the whole document and appends a newline after every line, so the tag
            // replacement below can find record starts. If the Uri cannot be opened, the buffer
            // stays empty, the split yields one piece, and the gate below skips the import without
            // setting formatsalah.
            Uri uri = data.getData();
            StringBuffer text = new StringBuffer();
            String replaceText;
            try {
                FileInputStream fis = new FileInputStream(getContentResolver().openFileDescriptor(uri, "r").getFileDescriptor());
                BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
                String aDataRow = "";
                while ((aDataRow = reader.readLine()) != null) {
                    text.append(aDataRow).append("\n");
                }
                fis.close();
            } catch (Exception e) {
            }
            // mark the start of each record so multi-line fields stay in one record
            replaceText=text.toString().replace("\nPENGELUARAN\t", pemisahBaris + "PENGELUARAN\t");
            String bar[] = replaceText.split(pemisahBaris);
            // This count is only a gate and is recomputed below. The split yields the header piece
            // plus one piece per record, so import goes ahead only when there are at least two
            // pieces. For example, a header and three records give 4 pieces, so the gate value is
            // 3.
            jumrec=bar.length - 1;
            idx = 0;
            if (jumrec>0) {
                int y = 0;
                jumrec=0;
                // The header tag comes from the first piece. A piece without a tab still yields
                // its whole text as field 0.
                String header = "";
                try {
                    header = bar[0].split("\t")[0];
                } catch (Exception e) {
                }
                // First pass: counts the pieces after the header whose first field is PENGELUARAN,
                // and records in y the index of the first one. For a header followed by three
                // records, the pieces are indices 0 to 3, jumrec becomes 3 and y becomes 1, so the
                // second pass skips the header line.
                if (header.equals("PENGELUARAN")) {
                    int z=0;
                    for (String colRow : bar) {
                        if (z>0) {
                            String colData[] = colRow.trim().split("\t");
                            if (colData[0].equals("PENGELUARAN")) {
                                jumrec++;
                                if (y==0) {
                                    y=z;
                                }
                            }
                        }
                        z++;
                    }
                }
                // The bar's range is the record count found above; idx grows by one per record in
                // the second pass.
                pDialog.setMax(jumrec);
                if (header.equals("PENGELUARAN")) {
                    int z=0;
                    // One database connection serves the whole import and is closed after the last
                    // piece.
                    dbhelper = new DBHelper(EximData.this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
                    db = dbhelper.getWritableDatabase();
                    for (String colRow : bar) {
                        if (z>=y) {
                            // The limit of -1 keeps trailing empty fields. A record ending in
                            // empty Username, bUpload and ToCabang still splits into 12 fields; a
                            // plain split would drop them, and reading index 11 would throw.
                            // Unlike the first pass, the piece itself is not trimmed, but each
                            // field is. Every record must still carry all twelve columns.
                            String colData[] = colRow.split("\t", -1);
                            for (int g = 0; g < colData.length; g++) {
                                colData[g] = colData[g].trim();
                            }
                            if (colData[0].equals("PENGELUARAN")) {
                                idx++;
                                // Field order follows the header written by
                                // BackgroundExportDaftarPengeluaran. The ID column carries IDExim,
                                // and the ToCabang column carries TambahBiayaKodeCabang.
                                String Tanggal = colData[1], Waktu = colData[2],
                                       NamaBiaya = colData[3], Uraian = colData[4],
                                       Total = colData[5], Catatan = colData[6],
                                       IDExim = colData[7], KodeCabang = colData[8],
                                       Username = colData[9], bUpload = colData[10],
                                       TambahBiayaKodeCabang = colData[11];

                                // Every value is stored as the text read from the file, and the
                                // column types of tbbiaya decide how SQLite keeps them.
                                values = new ContentValues();
                                values.put("Tanggal", Tanggal);
                                values.put("Waktu", Waktu);
                                values.put("NamaBiaya", NamaBiaya);
                                values.put("Uraian", Uraian);
                                values.put("Total", Total);
                                values.put("Catatan", Catatan);
                                values.put("IDExim", IDExim);
                                values.put("KodeCabang", KodeCabang);
                                values.put("Username", Username);
                                values.put("bUpload", bUpload);
                                values.put("TambahBiayaKodeCabang", TambahBiayaKodeCabang);

                                // IDExim is the key that ties an imported expense to a local row;
                                // its value passes through Utils.valid before it is placed in the
                                // quoted literal. With a match, the row keeps its _no and every
                                // listed column is overwritten. Without one, a new row is
                                // inserted.
                                cursor = db.rawQuery("SELECT * FROM tbbiaya WHERE IDExim='" + Utils.valid(IDExim) + "'", null);
                                String lastID = "";
                                if (cursor != null && cursor.moveToFirst()) {
                                    lastID = cursor.getString(cursor.getColumnIndexOrThrow("_no"));
                                    db.update("tbbiaya", values, "_no=?", new String[]{lastID});
                                } else {
                                    db.insert("tbbiaya", null, values);
                                    // last_insert_rowid gives the rowid of the insert just made on
                                    // this connection. Selected FROM tbbiaya, it repeats on every
                                    // row of the table, and only the first row is read; if the
                                    // table is empty, no row comes back and lastID stays empty.
                                    cursor = db.rawQuery("SELECT last_insert_rowid() _last FROM tbbiaya", null);
                                    if (cursor != null && cursor.moveToFirst()) {
                                        lastID = cursor.getString(cursor.getColumnIndexOrThrow("_last"));
                                    }
                                }
                                cursor.close();
                                // An empty lastID means neither path produced a row number. The
                                // record is counted in err and subtracted from the success count.
                                if (lastID.isEmpty()) {
                                    err++;
                                }
                            }
                            // Progress is published for every piece from y onward, including
                            // pieces that are not records, but idx only grows on PENGELUARAN
                            // records.
                            publishProgress(idx);
                        }
                        z++;
                    }
                    dbhelper.close();
                } else {
                    formatsalah=true;
                }
            }
            // Returns the record count; onPostExecute reads the fields instead of this value.
            return jumrec;
        }

        @Override
        public void onProgressUpdate(Integer... progress){
            // Reads idx from the field, so the bar shows the count at the moment the update runs.
            pDialog.setProgress(idx);
        }


        @Override
        public void onPostExecute(Integer integer) {
            // Shows exactly one outcome: the format toast, the column-count toast when
            // pesanUpgrade is set, or a snackbar and label with successes over total. For example,
            // idx 10, err 2 and jumrec 10 show 8/10, followed by the exim_gagal text and 2.
            pDialog.dismiss();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (formatsalah) {
                        Toast.makeText(EximData.this,
                                getResources().getString(R.string.exim_formattekstidaksesuai), Toast.LENGTH_LONG).show();
                    } else if (pesanUpgrade){
                        Toast.makeText(EximData.this,
                                getResources().getString(R.string.exim_itemcolcount), Toast.LENGTH_LONG).show();
                    } else {
                        String pesanErr="";
                        if (err>0) {
                            pesanErr=" "+getResources().getString(R.string.exim_gagal)+" "+err;
                        }
                        Snackbar.make(findViewById(android.R.id.content),
                                getResources().getString(R.string.exim_importdaftarpengeluaranselesai) + " (" + (idx - err) + "/" + jumrec + pesanErr + ")", Snackbar.LENGTH_LONG).show();
                        lblProgressImportDaftarPengeluaran.setText((idx - err) + "/" + jumrec + pesanErr);
                    }
                    setEnable(true);
                }
            });
        }
    }

    /**
     * Writes the expenses of the expense range to a tab-separated text file in the layout
     * BackgroundImportDaftarPengeluaran reads. The file is saved under Export Data, and a share
     * chooser is opened. The range strings are read from the screen when the task object is
     * created.
     */
    class BackgroundExportDaftarPengeluaran extends CoroutinesAsyncTask<Integer, Integer, Integer> {
        private ProgressDialog pDialog;
        int jumrec = 0, idx = 0;
        String pengeluaranDari=txtPengeluaranDari.getText().toString(),
                pengeluaranSampai=txtPengeluaranSampai.getText().toString();
        DBHelper dbhelper = null;
        SQLiteDatabase db = null;
        Cursor cursor = null;
        ContentValues values = null;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // Disables the text buttons and clears this export's label until onPostExecute reports
            // the new count.
            setEnable(false);
            lblProgressExportDaftarPengeluaran.setText("");
            pDialog = new ProgressDialog(EximData.this);
            pDialog.setMessage(getResources().getString(R.string.exim_exportdaftarpengeluaran)+ "...");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            pDialog.show();
        }

        @Override
        public Integer doInBackground(Integer... params) {
            // The header line names the columns in record order. Its first field, PENGELUARAN, is
            // the tag the importer requires on the first line, and every data line repeats that
            // tag so the importer can find where each record starts.
            String data = "PENGELUARAN"
                    + "\t" + "Tanggal"
                    + "\t" + "Waktu"
                    + "\t" + "NamaBiaya"
                    + "\t" + "Uraian"
                    + "\t" + "Total"
                    + "\t" + "Catatan"

                    + "\t" + "ID"
                    + "\t" + "KodeCabang"
                    + "\t" + "Username"
                    + "\t" + "bUpload"
                    + "\t" + "ToCabang"
                    + "\n";
            dbhelper = new DBHelper(EximData.this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
            db = dbhelper.getWritableDatabase();

            jumrec = 0;
            idx = 0;
            // Counts expenses in the inclusive range. Here the converted dates are placed into the
            // SQL text as quoted literals rather than bound.
            cursor = db.rawQuery("SELECT COUNT(*) jumrec FROM tbbiaya" +
                    " WHERE Tanggal>='" + Utils.indoDateToDBDate(pengeluaranDari).replace("/","-") + "' " +
                    "  AND Tanggal<='" + Utils.indoDateToDBDate(pengeluaranSampai).replace("/","-") + "'", null);
            if (cursor != null){
                if (cursor.moveToFirst()) {
                    jumrec = cursor.getInt(cursor.getColumnIndexOrThrow("jumrec"));
                }
            }
            cursor.close();

            pDialog.setMax(jumrec);
            // Zero rows means no file and no share; onPostExecute then shows the no-data toast.
            if (jumrec > 0) {
                cursor = db.rawQuery("SELECT * FROM tbbiaya" +
                        " WHERE Tanggal>='" + Utils.indoDateToDBDate(pengeluaranDari).replace("/","-") + "' " +
                        "  AND Tanggal<='" + Utils.indoDateToDBDate(pengeluaranSampai).replace("/","-") + "' ORDER BY Tanggal, Waktu", null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        do {
                            idx++;
                            String Tanggal = cursor.getString(cursor.getColumnIndexOrThrow("Tanggal")),
                                    Waktu = cursor.getString(cursor.getColumnIndexOrThrow("Waktu")),
                                    NamaBiaya = cursor.getString(cursor.getColumnIndexOrThrow("NamaBiaya")),
                                    Uraian = cursor.getString(cursor.getColumnIndexOrThrow("Uraian"));
                            // Total is read as a double, and string concatenation prints it in
                            // Java's double form, so a stored 15000 is written as 15000.0.
                            double Total = cursor.getDouble(cursor.getColumnIndexOrThrow("Total"));
                            String Catatan = cursor.getString(cursor.getColumnIndexOrThrow("Catatan")),
                                    IDExim = cursor.getString(cursor.getColumnIndexOrThrow("IDExim")),
                                    KodeCabang = cursor.getString(cursor.getColumnIndexOrThrow("KodeCabang")),
                                    Username = cursor.getString(cursor.getColumnIndexOrThrow("Username")),
                                    bUpload = cursor.getString(cursor.getColumnIndexOrThrow("bUpload")),
                                    TambahBiayaKodeCabang = cursor.getString(cursor.getColumnIndexOrThrow("TambahBiayaKodeCabang"));

                            // One line per expense, tab-separated in header order. A tab inside a
                            // value would shift the following fields on import. A line break
                            // inside a value is kept together by the importer's record separator.
                            data += "PENGELUARAN"
                                    + "\t" + Tanggal
                                    + "\t" + Waktu
                                    + "\t" + NamaBiaya
                                    + "\t" + Uraian
                                    + "\t" + Total
                                    + "\t" + Catatan
                                    + "\t" + IDExim
                                    + "\t" + KodeCabang
                                    + "\t" + Username
                                    + "\t" + bUpload
                                    + "\t" + TambahBiayaKodeCabang
                                    + "\n";
                            publishProgress(idx);
                        } while (cursor.moveToNext());
                    }
                }
                // The cursor and helper are closed before the text is saved.
                cursor.close();
                dbhelper.close();

                // The file name joins the expense title, the compact start date, the label_sd text
                // and the compact end date, followed by .txt.
                String fileData = getResources().getString(R.string.title_daftarbiaya)
                        + "_"+ Utils.indoDateToDBDate(pengeluaranDari).replace("/","")
                        + "_"+ getResources().getString(R.string.label_sd)
                        + "_"+ Utils.indoDateToDBDate(pengeluaranSampai).replace("/","")
                        + ".txt";
                // Utils.saveTeks writes the text. The share path below is built separately from
                // getExternalFilesDir(null), Export Data and the same name, so the two must keep
                // pointing at the same file.
                Utils.saveTeks(EximData.this, "Export Data",
                        fileData,
                        data);

                File file = new File(getExternalFilesDir(null), File.separator + "Export Data/"
                        + fileData);

                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);
                intent.setType("text/*");
                // Shares a content Uri from the FileProvider whose authority is the package name
                // plus .fileprovider, with a text MIME type.
                intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(
                        getApplicationContext(), getPackageName() + ".fileprovider", file
                ));
                startActivity(Intent.createChooser(intent, getResources().getString(R.string.share_using)));
            }
            return null;
        }

        @Override
        public void onProgressUpdate(Integer... progress){
            pDialog.setProgress(idx);
        }

        @Override
        public void onPostExecute(Integer integer) {
            pDialog.dismiss();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // After a non-empty export, the label shows written over counted, for example
                    // 7/7.
                    if (jumrec > 0) {
                        lblProgressExportDaftarPengeluaran.setText(idx + "/" + jumrec);
                    } else {
                        Toast.makeText(EximData.this,
                                getResources().getString(R.string.exim_tidakadadata), Toast.LENGTH_LONG).show();
                    }
                    setEnable(true);
                }
            });
        }
    }

    /**
     * Writes every customer to Export Data/Excel, as a workbook named after the customer list
     * title, and offers it through a share chooser. jumrec is the customer count and the progress
     * maximum, idx is the number of customers written, and row is the next sheet row.
     */
    class BackgroundExportExcelDaftarPelanggan extends CoroutinesAsyncTask<Integer, Integer, Integer> {
        private ProgressDialog pDialog;
        int jumrec = 0, idx = 0, row = 0;
        DBHelper dbhelper = null;
        SQLiteDatabase db = null;
        Cursor cursor = null;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // Excel exports have no count label, so only the buttons are disabled and the progress
            // dialog is shown.
            setEnable(false);
            pDialog = new ProgressDialog(EximData.this);
            pDialog.setMessage(getResources().getString(R.string.exim_exportexceldaftarpelanggan)+ "...");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            pDialog.show();
        }

        @Override
        public Integer doInBackground(Integer... params) {
            // The title serves as both the sheet name and the file name. The name contains no
            // date, so each run writes to the same file path.
            String daftarpelanggan=getResources().getString(R.string.title_daftarpelanggan);
            dbhelper = new DBHelper(EximData.this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
            db = dbhelper.getWritableDatabase();

            idx = 0;
            row = 0;
            jumrec = 0;
            // Counts all customers; there is no range filter.
            cursor = db.rawQuery("SELECT COUNT(*) jumrec FROM tbpelanggan", null);
            if (cursor != null){
                if (cursor.moveToFirst()) {
                    jumrec = cursor.getInt(cursor.getColumnIndexOrThrow("jumrec"));
                }
            }
            cursor.close();
            pDialog.setMax(jumrec);
            if (jumrec > 0) {
                try {
                    // The parent folder is created before the Excel folder, because mkdir makes
                    // only one level.
                    File folder = new File(getExternalFilesDir(null), File.separator + "Export Data");
                    if (!folder.exists()) {
                        folder.mkdir();
                    }
                    folder = new File(getExternalFilesDir(null), File.separator + "Export Data/Excel");
                    if (!folder.exists()) {
                        folder.mkdir();
                    }
                    String outFileName=daftarpelanggan+ ".xls";
                    File file = new File(folder, outFileName);

                    WorkbookSettings ws = new WorkbookSettings();
                    ws.setLocale(new Locale(Locale.ENGLISH.getLanguage(), Locale.ENGLISH.getCountry()));
                    WritableWorkbook workbook = Workbook.createWorkbook(file, ws);

                    WritableSheet sheet = workbook.createSheet(getResources().getString(R.string.title_daftarpelanggan), 0);
                    String judul=getResources().getString(R.string.title_daftarpelanggan).toUpperCase();
                    sheet.addCell(new Label(0, 0, judul));
                    // Layout: title at row 0, an empty row 1, headings at row 2, and customers
                    // from row 3.
                    row=2;

                    sheet.addCell(new Label(0, row, getResources().getString(R.string.hint_namapelanggan).toUpperCase()));
                    sheet.addCell(new Label(1, row, getResources().getString(R.string.hint_alamat).toUpperCase()));
                    sheet.addCell(new Label(2, row, getResources().getString(R.string.hint_telepon).toUpperCase()));

                    // Customers come sorted by name and then address, and each takes a single row.
                    cursor = db.rawQuery("SELECT * FROM tbpelanggan ORDER BY Nama, Alamat", null);
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            do{
                                idx++;
                                row++;

                                new WritableCellFormat();
                                sheet.addCell(new Label(0, row,
                                        cursor.getString(cursor.getColumnIndexOrThrow("Nama"))));

                                sheet.addCell(new Label(1, row,
                                        cursor.getString(cursor.getColumnIndexOrThrow("Alamat"))));

                                sheet.addCell(new Label(2, row,
                                        cursor.getString(cursor.getColumnIndexOrThrow("Telepon"))));

                                publishProgress(idx);
                            } while (cursor.moveToNext());
                        }
                    }
                    cursor.close();

                    // The database is closed before the workbook is written and closed. Any
                    // exception is printed, and the share still runs.
                    dbhelper.close();

                    workbook.write();
                    workbook.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Shares the workbook through the app's FileProvider, using the same fixed name as
                // above.
                File targetFile = new File(getExternalFilesDir(null), File.separator + "Export Data/Excel/"+daftarpelanggan+ ".xls");
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);
                intent.setType("xls/*");
                intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(
                        getApplicationContext(), getPackageName() + ".fileprovider", targetFile
                ));
                startActivity(Intent.createChooser(intent, getResources().getString(R.string.share_using)));
            }
            return null;
        }

        @Override
        public void onProgressUpdate(Integer... progress){
            pDialog.setProgress(idx);
        }

        @Override
        public void onPostExecute(Integer integer) {
            pDialog.dismiss();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Only an empty customer list is reported; a successful export leaves no count
                    // on screen.
                    if (jumrec <= 0) {
                        Toast.makeText(EximData.this,
                                getResources().getString(R.string.exim_tidakadadata), Toast.LENGTH_LONG).show();
                    }
                    setEnable(true);
                }
            });
        }
    }

    /**
     * Imports customers from a tab-separated file whose first line starts with CUSTOMER. Each
     * record is matched on name and address: a match is updated, and a new pair is inserted unless
     * the name is empty. idx counts records read and jumrec counts records found, and both appear
     * in the final message.
     */
    class BackgroundImportDaftarPelanggan extends CoroutinesAsyncTask<Integer, Integer, Integer> {
        private ProgressDialog pDialog;
        int jumrec = 0, idx = 0;
        boolean formatsalah = false;

        String tgl = "", wkt = "";
        String sTipe = "";
        DBHelper dbhelper = null;
        SQLiteDatabase db = null;
        Cursor cursor = null;
        ContentValues values = null;
        Intent data;

        BackgroundImportDaftarPelanggan(Intent idata) {
            this.data = idata;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            // Disables the text buttons and clears the customer import label before the dialog
            // appears.
            setEnable(false);
            lblProgressImportDaftarPelanggan.setText("");

            final Calendar cal = Calendar.getInstance();
            SimpleDateFormat simpletglformat = new SimpleDateFormat("yyyy-MM-dd");
            SimpleDateFormat simplewktformat = new SimpleDateFormat("HH:mm:ss");
            tgl = simpletglformat.format(cal.getTime());
            wkt = simplewktformat.format(cal.getTime());

            //TAMPILKAN PROGRESS DIALOG SEBELUM IMPORT
            pDialog = new ProgressDialog(EximData.this);
            pDialog.setMessage(getResources().getString(R.string.exim_importdaftarpelanggan)+"...");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            pDialog.show();
        }

        @Override
        public Integer doInBackground(Integer... params) {
            // Reads the whole document line by line into sb, restoring a newline after each line.
            // An unreadable Uri leaves sb empty, and the gate below stops the import.
            Uri uri = data.getData();

            StringBuffer sb = new StringBuffer();
            try {
                ParcelFileDescriptor parcelFileDescriptor = getContentResolver().openFileDescriptor(uri, "r");
                FileInputStream fis = new FileInputStream(parcelFileDescriptor.getFileDescriptor());

                BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
                String line = null;
                while ((line = reader.readLine()) != null) {
                    sb.append(line).append("\n");
                }
                fis.close();
            } catch (Exception e) {
            }
            // Each newline before a CUSTOMER tag becomes the record separator, so the pieces are
            // the header line followed by one piece per customer.
            String[] barisarray = sb.toString().replace("\nCUSTOMER\t", pemisahBaris+"CUSTOMER\t").split(pemisahBaris);
            // This value is only a gate: the header and one customer give 2 - 1 = 1. The real
            // count is taken below.
            jumrec = barisarray.length - 1; idx = 0;
            if (jumrec > 0) {

                //cek apakah benar file customer
                jumrec = 0;
                String identbaris = "";
                try {
                    // Tag of the first line; anything other than CUSTOMER marks the file as the
                    // wrong format.
                    identbaris = barisarray[0].split("\t")[0];
                } catch (Exception e) {
                }
                int mulaibacadidxke = 0;
                // Counting pass: jumrec becomes the number of CUSTOMER pieces after the header,
                // and mulaibacadidxke becomes the index of the first one, so the import pass skips
                // the header. A file with a header and two customers gives jumrec 2 and a start
                // index of 1.
                if (identbaris.equals("CUSTOMER")) {
                    //cek terdapat berapa CUSTOMER
                    int idxce = 0;
                    for (String baris : barisarray) {
                        if (idxce > 0) {
                            String[] d = baris.trim().split("\t");
                            if (d[0].equals("CUSTOMER")) {
                                jumrec++;
                                if (mulaibacadidxke==0) mulaibacadidxke = idxce;
                            }
                        }
                        idxce++;
                    }
                }

                pDialog.setMax(jumrec);

                if (identbaris.equals("CUSTOMER")) {
                    //buka database
                    dbhelper = new DBHelper(EximData.this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
                    db = dbhelper.getWritableDatabase();

                    int curbrs = 0;
                    for (String baris : barisarray) {
                        if (curbrs >= mulaibacadidxke) {
                            sTipe = "";
                            // The piece is trimmed and then split without a limit, so trailing
                            // empty fields are dropped. A customer exported with an empty phone
                            // gives only three fields; reading index 3 throws, and the catch
                            // leaves cust_telepon empty. When both address and phone are empty,
                            // only two fields remain and both catches apply.
                            String[] d = baris.trim().split("\t");
                            for (int i = 0; i < d.length; i++) {
                                d[i] = d[i].trim();
                            }
                            if (d[0].equals("CUSTOMER")) {
                                idx++;
                                String cust_nama = d[1]; String cust_alamat="", cust_telepon="";
                                try {
                                    cust_alamat = d[2];
                                } catch (Exception e) { }
                                try {
                                    cust_telepon = d[3];
                                } catch (Exception e) { }

                                //cek dulu apakah sudah ada di db
                                values = new ContentValues();
                                // _extra_ is always written empty.
                                values.put("Nama",cust_nama);
                                values.put("Alamat",cust_alamat);
                                values.put("Telepon",cust_telepon);
                                values.put("_extra_","");

                                // Name and address together identify a customer. An existing pair
                                // gets all four columns rewritten, which changes only the phone
                                // and _extra_. When two lines in one file carry the same pair, the
                                // later phone remains.
                                cursor = db.rawQuery("SELECT * FROM tbpelanggan WHERE Nama=?" +
                                        "   AND Alamat=?", new String[]{cust_nama, cust_alamat});
                                if (cursor != null && cursor.moveToFirst()) {
                                    db.update("tbpelanggan", values, "Nama=? AND Alamat=?", new String[]{cust_nama, cust_alamat});
                                } else {
                                    // A record with an empty name is not inserted, but it still
                                    // counts in idx.
                                    if (!cust_nama.isEmpty()) {
                                        // Logs each inserted customer at error level under the
                                        // Import_Pelanggan tag.
                                        Log.e("Import_Pelanggan", cust_nama + " " + cust_alamat);
                                        db.insert("tbpelanggan", null, values);
                                    }
                                }
                                cursor.close();

                            }
                            // Published for every piece from the start index onward; idx changes
                            // only on CUSTOMER pieces.
                            publishProgress(idx);
                        }
                        curbrs++;
                    }
                    dbhelper.close();
                } else {
                    formatsalah = true;
                }
            }
            return jumrec;
        }

        @Override
        public void onProgressUpdate(Integer... progress) {
            pDialog.setProgress(idx);
        }

        @Override
        public void onPostExecute(Integer value) {
            // Shows the format toast, or a snackbar and label with idx over jumrec. Unlike the
            // note and purchase imports, there is no failure count here.
            pDialog.dismiss();

            EximData.this.runOnUiThread(new Runnable() {
                public void run() {

                    if (formatsalah) {
                        Toast.makeText(EximData.this, getResources().getString(R.string.exim_formattekstidaksesuai), Toast.LENGTH_LONG).show();
                    } else {
                        Snackbar.make(findViewById(android.R.id.content), getResources().getString(R.string.exim_importdaftarpelangganselesai) + " (" + idx + "/" + jumrec + ")", Snackbar.LENGTH_LONG).show();
                        lblProgressImportDaftarPelanggan.setText(idx + "/" + jumrec);
                    }
                    setEnable(true);
                }
            });
        }
    }

// background import daftar pelanggan

    class BackgroundExportDaftarPelanggan extends CoroutinesAsyncTask<Integer, Integer, Integer> {
        /**
         * Writes every customer, sorted by name and address, to a tab-separated text file under
         * Export Data named after the customer list title. The layout is the one
         * BackgroundImportDaftarPelanggan reads, and the file is offered for sharing.
         */
        private ProgressDialog pDialog;
        int jumrec = 0, idx = 0;

        DBHelper dbhelper = null;
        SQLiteDatabase db = null;
        Cursor cursor = null;

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            // Clears the customer export label so the previous count does not linger during this
            // run.
            setEnable(false);
            lblProgressExportDaftarPelanggan.setText("");

            //TAMPILKAN PROGRESS DIALOG SEBELUM EXPORT
            pDialog = new ProgressDialog(EximData.this);
            pDialog.setMessage(getResources().getString(R.string.exim_exportdaftarpelanggan) + "...");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            pDialog.show();
        }

        @Override
        public Integer doInBackground(Integer... params) {

            String logcsv = "";
            // Header line: the CUSTOMER tag first, then the column names, matching the four fields
            // of each data line.
            logcsv += "CUSTOMER" + "\t" +
                    "Nama" + "\t" +
                    "Alamat" + "\t" +
                    "Telepon" + "\n";

            dbhelper = new DBHelper(EximData.this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
            db = dbhelper.getWritableDatabase();

            idx = 0;jumrec = 0;
            // Counts all customers. Zero skips the file and the share, and leads to the no-data
            // toast.
            cursor = db.rawQuery("SELECT COUNT(*) jumrec FROM tbpelanggan", null);
            if (cursor != null && cursor.moveToFirst()) {
                jumrec = cursor.getInt(cursor.getColumnIndexOrThrow("jumrec"));
            }
            cursor.close();

            pDialog.setMax(jumrec);
            if (jumrec > 0) { //ADA PELANGGAN
                cursor = db.rawQuery("SELECT * FROM tbpelanggan ORDER BY Nama, Alamat", null);
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        idx++;
                        String Nama = cursor.getString(cursor.getColumnIndexOrThrow("Nama"));
                        String Alamat = cursor.getString(cursor.getColumnIndexOrThrow("Alamat"));
                        String Telepon = cursor.getString(cursor.getColumnIndexOrThrow("Telepon"));
                        // One line per customer: tag, name, address and phone, separated by tabs.
                        logcsv += "CUSTOMER" + "\t" +
                                Nama + "\t" +
                                Alamat + "\t" +
                                Telepon + "\n";

                        publishProgress(idx);
                    } while (cursor.moveToNext());
                }
                cursor.close();

                dbhelper.close();

                //SIMPAN TEKS FILE
                String fname = getResources().getString(R.string.title_daftarpelanggan) + ".txt";
                // The name contains no date, so the path is the same on every run and saveTeks
                // receives the Export Data folder with that fixed name.
                Utils.saveTeks(EximData.this, "Export Data", fname, logcsv);

                //SHARE
                File path = getExternalFilesDir(null);
                // The share path is built from the same folder and name that Utils.saveTeks was
                // given.
                File txtfile = new File(path, File.separator + "Export Data/" + fname);

                Intent share = new Intent();
                share.setAction(Intent.ACTION_SEND);
                share.setType("text/*");
                share.putExtra(Intent.EXTRA_STREAM, FileProvider.
                        getUriForFile(getApplicationContext(),
                                getPackageName() + ".fileprovider", txtfile));
                startActivity(Intent.createChooser(share, getResources().getString(R.string.share_using)));

            } //ADA PELANGGAN

            return null;
        }

        @Override
        public void onProgressUpdate(Integer... progress) {
            pDialog.setProgress(idx);
        }

        @Override
        public void onPostExecute(Integer value) {
            pDialog.dismiss();

            EximData.this.runOnUiThread(new Runnable() {
                public void run() {
                    // A non-empty export shows written over counted on the customer export label.
                    if (jumrec > 0) {
                        lblProgressExportDaftarPelanggan.setText(idx + "/" + jumrec);
                    } else {
                        Toast.makeText(EximData.this, getResources().getString(R.string.exim_tidakadadata), Toast.LENGTH_LONG).show();
                    }

                    setEnable(true);
                }
            });
        }
    }

    /**
     * Writes the purchases in the purchase range to an .xls workbook. Each purchase row holds its
     * totals and a summary of its payments, and its items run down the item columns starting on
     * that same row. The date strings are captured when the task object is created.
     */
    class BackgroundExportExcelDaftarBeli extends CoroutinesAsyncTask<Integer, Integer, Integer> {

        private ProgressDialog pDialog;

        int jumrec = 0;
        int idx = 0;
        int row = 0;
        String beliDari = txtBeliDari.getText().toString();
        String beliSampai = txtBeliSampai.getText().toString();

        DBHelper dbhelper = null;
        SQLiteDatabase db = null;
        Cursor cursor = null;
        /**
         * cursoritem and cursorbayar are reopened for each purchase and closed once its row is
         * written.
         */
        Cursor cursoritem = null;
        Cursor cursorbayar = null;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // Only the buttons are disabled here, because the Excel purchase export has no count
            // label to clear.
            setEnable(false);

            pDialog = new ProgressDialog(EximData.this);
            pDialog.setMessage(getResources().getString(R.string.exim_exportexceldaftarbeli) + "...");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            pDialog.show();
        }

        @Override
        public Integer doInBackground(Integer... params) {

            // File name: purchase title, compact start date, label_sd text and compact end date.
            // The period line on the sheet is this name with the title removed and underscores
            // turned into spaces.
            String fileName = getResources().getString(R.string.title_daftarbeli) + "_" + Utils.indoDateToDBDate(beliDari).replace("/", "") + "_" + getResources().getString(R.string.label_sd) + "_" + Utils.indoDateToDBDate(beliSampai).replace("/", "");

            dbhelper = new DBHelper(EximData.this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
            db = dbhelper.getWritableDatabase();

            idx = 0;
            row = 0;
            jumrec = 0;

            // Counts purchases in the inclusive range, with the converted dates bound as
            // parameters.
            cursor = db.rawQuery("SELECT COUNT(*) jumrec FROM tbbeli WHERE Tanggal>=?" + "   AND Tanggal<=?",
                    new String[]{Utils.indoDateToDBDate(beliDari).replace("/", "-"), Utils.indoDateToDBDate(beliSampai).replace("/", "-")});
            if (cursor != null && cursor.moveToFirst()) {
                jumrec = cursor.getInt(cursor.getColumnIndexOrThrow("jumrec"));
            }
            cursor.close();

            pDialog.setMax(jumrec);

            if (jumrec > 0) {

                try {
                    // Export Data is created before Export Data/Excel, because mkdir creates only
                    // the last folder of a path.
                    File dir = new File(getExternalFilesDir(null), File.separator + "Export Data");
                    if (!dir.exists()) {
                        dir.mkdir();
                    }
                    File dir2 = new File(getExternalFilesDir(null), File.separator + "Export Data/Excel");
                    if (!dir2.exists()) {
                        dir2.mkdir();
                    }
                    File file = new File(dir2, fileName + ".xls");

                    WorkbookSettings ws = new WorkbookSettings();
                    ws.setLocale(new Locale(Locale.ENGLISH.getLanguage(), Locale.ENGLISH.getCountry()));

                    WritableWorkbook workbook;
                    workbook = Workbook.createWorkbook(file, ws);
                    WritableSheet sheet = null;
                    WritableCellFormat cellFormat = null;

                    // Create Data
                    cellFormat = new WritableCellFormat();
                    // Right-aligned format for the amount cells. Amounts are text Labels formatted
                    // by Utils.formatQty, so the format only affects alignment.
                    cellFormat.setAlignment(Alignment.RIGHT);

                    sheet = workbook.createSheet(getResources().getString(R.string.title_daftarbeli), 0);
                    // row is still 0 here, so the title goes into the first row; the period goes
                    // into row 1.
                    sheet.addCell(new Label(0, row, getResources().getString(R.string.title_daftarbeli).toUpperCase()));
                    sheet.addCell(new Label(0, 1, fileName.replace(getResources().getString(R.string.title_daftarbeli) + "_", "").replace("_", " ")));

                    // Headings at row 3: columns 0 to 14 hold purchase fields, 15 the payment
                    // summary, and 16 to 22 the item fields. Percentage columns carry a % prefix
                    // before their caption.
                    row =3;
                    sheet.addCell(new Label(0, row, labelTanggal.toUpperCase()));
                    sheet.addCell(new Label(1, row, getResources().getString(R.string.label_waktu).toUpperCase()));
                    sheet.addCell(new Label(2, row, getResources().getString(R.string.hint_namapemasok).toUpperCase()));
                    sheet.addCell(new Label(3, row, labelSubTotal.toUpperCase()));
                    sheet.addCell(new Label(4, row, "%" + labelDiskon.toUpperCase()));
                    sheet.addCell(new Label(5, row, labelDiskon.toUpperCase()));
                    sheet.addCell(new Label(6, row, "%" + labelPajak.toUpperCase()));
                    sheet.addCell(new Label(7, row, labelPajak.toUpperCase()));
                    sheet.addCell(new Label(8, row, "%" + labelPajak2.toUpperCase()));
                    sheet.addCell(new Label(9, row, labelPajak2.toUpperCase()));
                    sheet.addCell(new Label(10, row, labelOngkir.toUpperCase()));
                    sheet.addCell(new Label(11, row, getResources().getString(R.string.label_lainlain).toUpperCase()));
                    sheet.addCell(new Label(12, row, labelTotal.toUpperCase()));
                    sheet.addCell(new Label(13, row, labelBayar.toUpperCase()));
                    sheet.addCell(new Label(14, row, labelCatatan.toUpperCase()));
                    sheet.addCell(new Label(15, row, labelDetailBayar.toUpperCase()));
                    sheet.addCell(new Label(16, row, labelNamaBarang.toUpperCase()));
                    sheet.addCell(new Label(17, row, labelQty.toUpperCase()));
                    sheet.addCell(new Label(18, row, getResources().getString(R.string.hint_satuan).toUpperCase()));
                    sheet.addCell(new Label(19, row, labelHargaSatuan.toUpperCase()));
                    sheet.addCell(new Label(20, row, labeldisc.toUpperCase()));
                    sheet.addCell(new Label(21, row, labelJumlahHarga.toUpperCase()));
                    sheet.addCell(new Label(22, row, (getResources().getString(R.string.hint_catatan) + " Item").toUpperCase()));

                    // NETBayar caps the paid amount at the total. Total 100000 with Bayar 120000
                    // gives 100000, while Bayar 80000 stays 80000. The capped figure fills the
                    // paid column.
                    cursor = db.rawQuery("SELECT " +
                            "CASE WHEN Bayar > Total THEN Total ELSE Bayar END NETBayar, " +
                            "tbbeli.* " +
                            "FROM tbbeli WHERE Tanggal>=?" + "   AND Tanggal<=? " +
                            "ORDER BY Tanggal, Waktu",
                            new String[]{Utils.indoDateToDBDate(beliDari).replace("/", "-"), Utils.indoDateToDBDate(beliSampai).replace("/", "-")});

                    if (cursor != null && cursor.moveToFirst()) {
                        do {
                            idx++;

                            row++;
                            sheet.addCell(new Label(0, row, cursor.getString(cursor.getColumnIndexOrThrow("Tanggal"))));
                            sheet.addCell(new Label(1, row, cursor.getString(cursor.getColumnIndexOrThrow("Waktu"))));
                            // tbbeli stores the supplier in Nama, shown under the supplier
                            // heading.
                            sheet.addCell(new Label(2, row, cursor.getString(cursor.getColumnIndexOrThrow("Nama"))));
                            sheet.addCell(new Label(3, row, Utils.formatQty(cursor.getDouble(cursor.getColumnIndexOrThrow("SubTotal"))), cellFormat));
                            sheet.addCell(new Label(4, row, cursor.getString(cursor.getColumnIndexOrThrow("Diskon"))));
                            sheet.addCell(new Label(5, row, Utils.formatQty(cursor.getDouble(cursor.getColumnIndexOrThrow("DiskonRp"))), cellFormat));
                            sheet.addCell(new Label(6, row, cursor.getString(cursor.getColumnIndexOrThrow("PajakPersen"))));
                            sheet.addCell(new Label(7, row, Utils.formatQty(cursor.getDouble(cursor.getColumnIndexOrThrow("PajakRp"))), cellFormat));
                            sheet.addCell(new Label(8, row, cursor.getString(cursor.getColumnIndexOrThrow("Pajak2Persen"))));
                            sheet.addCell(new Label(9, row, Utils.formatQty(cursor.getDouble(cursor.getColumnIndexOrThrow("Pajak2Rp"))), cellFormat));
                            sheet.addCell(new Label(10, row, Utils.formatQty(cursor.getDouble(cursor.getColumnIndexOrThrow("Ongkir"))), cellFormat));
                            sheet.addCell(new Label(11, row, Utils.formatQty(cursor.getDouble(cursor.getColumnIndexOrThrow("LainLain"))), cellFormat));
                            sheet.addCell(new Label(12, row, Utils.formatQty(cursor.getDouble(cursor.getColumnIndexOrThrow("Total"))), cellFormat));
                            sheet.addCell(new Label(13, row, Utils.formatQty(cursor.getDouble(cursor.getColumnIndexOrThrow("NETBayar"))), cellFormat));
                            sheet.addCell(new Label(14, row, cursor.getString(cursor.getColumnIndexOrThrow("Catatan"))));

                            // Each payment's net amount is Bayar minus Kembali. The payments are
                            // joined with '; ' in date order, each as the amount, the date in
                            // brackets, and the note in a second pair of brackets only when it is
                            // not empty.
                            cursorbayar = db.rawQuery("SELECT Bayar-Kembali Bayar, Tanggal, Catatan FROM tbbelibayar WHERE _no=? ORDER BY Tanggal",
                                    new String[]{cursor.getString(cursor.getColumnIndexOrThrow("_no"))});
                            String detailbayar = "";
                            if (cursorbayar != null && cursorbayar.moveToFirst()) {
                                do {
                                    if (!detailbayar.isEmpty()) {
                                        detailbayar += "; ";
                                    }
                                    String catatanBayar = cursorbayar.getString(cursorbayar.getColumnIndexOrThrow("Catatan"));
                                    detailbayar += Utils.formatQty(cursorbayar.getDouble(cursorbayar.getColumnIndexOrThrow("Bayar"))) + " [" + cursorbayar.getString(cursorbayar.getColumnIndexOrThrow("Tanggal")) + "]" + (!catatanBayar.isEmpty() ? "[" + catatanBayar + "]" : "");
                                } while (cursorbayar.moveToNext());
                            }
                            cursorbayar.close();
                            sheet.addCell(new Label(15, row, detailbayar));

                            // Items are written down the item columns starting on the purchase's
                            // own row, and row grows after each item. A purchase with two items
                            // fills rows r and r+1; row is then r+2, so the next purchase goes to
                            // r+3 and r+2 stays empty. A purchase without items takes one row.
                            cursoritem = db.rawQuery("SELECT * FROM tbbeliitem WHERE _no=? ORDER BY UrutanItem",
                                    new String[]{cursor.getString(cursor.getColumnIndexOrThrow("_no"))});
                            if (cursoritem != null && cursoritem.moveToFirst()) {
                                do {
                                    sheet.addCell(new Label(16, row, cursoritem.getString(cursoritem.getColumnIndexOrThrow("NamaBarang"))));
                                    sheet.addCell(new Label(17, row, Utils.formatQty(cursoritem.getDouble(cursoritem.getColumnIndexOrThrow("Qty"))), cellFormat));
                                    sheet.addCell(new Label(18, row, cursoritem.getString(cursoritem.getColumnIndexOrThrow("Satuan"))));
                                    sheet.addCell(new Label(19, row, Utils.formatQty(cursoritem.getDouble(cursoritem.getColumnIndexOrThrow("HargaSatuan"))), cellFormat));
                                    sheet.addCell(new Label(20, row, cursoritem.getString(cursoritem.getColumnIndexOrThrow("Diskon"))));
                                    sheet.addCell(new Label(21, row, Utils.formatQty(cursoritem.getDouble(cursoritem.getColumnIndexOrThrow("JumlahHarga"))), cellFormat));
                                    sheet.addCell(new Label(22, row, cursoritem.getString(cursoritem.getColumnIndexOrThrow("CatatanItem"))));

                                    row++;
                                } while (cursoritem.moveToNext());
                            }
                            cursoritem.close();

                            // One progress step per purchase, however many items it has.
                            publishProgress(idx);

                        } while (cursor.moveToNext());
                    }
                    // The cursors and database are closed before the write. Any exception is
                    // printed and swallowed, and the sharing step below runs either way.
                    cursor.close();
                    dbhelper.close();

                    workbook.write();
                    workbook.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Shares the workbook from the same path, through the FileProvider authority built
                // from the package name.
                File file = new File(getExternalFilesDir(null), File.separator + "Export Data/Excel/" + fileName + ".xls");
                Intent sharingIntent = new Intent();
                sharingIntent.setAction(android.content.Intent.ACTION_SEND);
                sharingIntent.setType("xls/*");
                Uri uri = FileProvider.getUriForFile(getApplicationContext(), getPackageName() + ".fileprovider", file);
                sharingIntent.putExtra(Intent.EXTRA_STREAM, uri);
                startActivity(Intent.createChooser(sharingIntent, getResources().getString(R.string.share_using)));
            }
            return null;
        }

        @Override
        public void onProgressUpdate(Integer... progress) {
            // The bar follows purchases, not sheet rows, so it reaches its maximum after the last
            // purchase regardless of item counts.
            pDialog.setProgress(idx);
        }

        @Override
        public void onPostExecute(Integer integer) {
            // Only the missing-data case is reported; a written workbook leaves no count on
            // screen.
            pDialog.dismiss();
            runOnUiThread(new Runnable() {
                public void run() {
                    if (jumrec <= 0) {
                        Toast.makeText(EximData.this, getResources().getString(R.string.exim_tidakadadata), Toast.LENGTH_LONG).show();
                    }
                    setEnable(true);
                }
            });
        }
    }

    /**
     * Writes every item of tbbarang to a workbook under Export Data/Excel named after the item
     * list title, and shares it. There is no date range, so the same file path is used on every
     * run.
     */
    class BackgroundExportExcelDaftarBarang extends CoroutinesAsyncTask<Integer, Integer, Integer> {

        private ProgressDialog pDialog;

        int jumrec = 0;
        int idx = 0;
        int row = 0;

        DBHelper dbhelper = null;
        SQLiteDatabase db = null;
        Cursor cursor = null;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // Disables the text buttons; the Excel item export has no count label.
            setEnable(false);

            pDialog = new ProgressDialog(EximData.this);
            pDialog.setMessage(getResources().getString(R.string.exim_exportexceldaftarbarang) + "...");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            pDialog.show();
        }

        @Override
        public Integer doInBackground(Integer... params) {

            // The file name is the item list title alone, with no date.
            String fileName = getResources().getString(R.string.title_daftarbarang);

            dbhelper = new DBHelper(EximData.this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
            db = dbhelper.getWritableDatabase();

            idx = 0;
            row = 0;
            jumrec = 0;

            // Counts all items. Zero skips the workbook and the share.
            cursor = db.rawQuery("SELECT COUNT(*) jumrec FROM tbbarang", null);
            if (cursor != null && cursor.moveToFirst()) {
                jumrec = cursor.getInt(cursor.getColumnIndexOrThrow("jumrec"));
            }
            cursor.close();

            pDialog.setMax(jumrec);

            if (jumrec > 0) {

                try {
                    File dir = new File(getExternalFilesDir(null), File.separator + "Export Data");
                    if (!dir.exists()) {
                        dir.mkdir();
                    }
                    File dir2 = new File(getExternalFilesDir(null), File.separator + "Export Data/Excel");
                    if (!dir2.exists()) {
                        dir2.mkdir();
                    }
                    File file = new File(dir2, fileName + ".xls");

                    WorkbookSettings ws = new WorkbookSettings();
                    ws.setLocale(new Locale(Locale.ENGLISH.getLanguage(), Locale.ENGLISH.getCountry()));

                    WritableWorkbook workbook;
                    workbook = Workbook.createWorkbook(file, ws);
                    WritableSheet sheet = null;
                    WritableCellFormat cellFormat = null;

                    // Create Data

                    sheet = workbook.createSheet(getResources().getString(R.string.title_daftarbarang), 0);
                    // row is 0 here, so the title occupies the first row; headings follow at row
                    // 2.
                    sheet.addCell(new Label(0, row, getResources().getString(R.string.title_daftarbarang).toUpperCase()));

                    // Nine heading columns, each matched by the cell in the same column of every
                    // item row below.
                    row = 2;
                    sheet.addCell(new Label(0, row, labelNamaBarang.toUpperCase()));
                    sheet.addCell(new Label(1, row, getResources().getString(R.string.hint_barcode).toUpperCase()));
                    sheet.addCell(new Label(2, row, getResources().getString(R.string.hint_satuan).toUpperCase()));
                    sheet.addCell(new Label(3, row, labelHargaSatuan.toUpperCase()));
                    sheet.addCell(new Label(4, row, labeldisc.toUpperCase()));
                    sheet.addCell(new Label(5, row, getResources().getString(R.string.hint_stok).toUpperCase()));
                    sheet.addCell(new Label(6, row, getResources().getString(R.string.hint_pemasok).toUpperCase()));
                    sheet.addCell(new Label(7, row, getResources().getString(R.string.hint_modal).toUpperCase()));
                    sheet.addCell(new Label(8, row, getResources().getString(R.string.hint_tipe).toUpperCase()));

                    // Items are sorted by name and unit. The first lands on row 3, since row is
                    // advanced before writing.
                    cursor = db.rawQuery("SELECT * FROM tbbarang ORDER BY NamaBarang, Satuan", null);

                    if (cursor != null && cursor.moveToFirst()) {
                        do {
                            idx++;

                            row++;

                            // A right-aligned format is created for each item row and used for
                            // price, stock and cost.
                            cellFormat = new WritableCellFormat();
                            cellFormat.setAlignment(Alignment.RIGHT);

                            sheet.addCell(new Label(0, row, cursor.getString(cursor.getColumnIndexOrThrow("NamaBarang"))));
                            sheet.addCell(new Label(1, row, cursor.getString(cursor.getColumnIndexOrThrow("Barcode"))));
                            sheet.addCell(new Label(2, row, cursor.getString(cursor.getColumnIndexOrThrow("Satuan"))));
                            sheet.addCell(new Label(3, row, Utils.formatQty(cursor.getDouble(cursor.getColumnIndexOrThrow("HargaSatuan"))), cellFormat));
                            sheet.addCell(new Label(4, row, cursor.getString(cursor.getColumnIndexOrThrow("Diskon"))));
                            sheet.addCell(new Label(5, row, Utils.formatQty(cursor.getDouble(cursor.getColumnIndexOrThrow("Stok"))), cellFormat));
                            sheet.addCell(new Label(6, row, cursor.getString(cursor.getColumnIndexOrThrow("Pemasok"))));
                            sheet.addCell(new Label(7, row, Utils.formatQty(cursor.getDouble(cursor.getColumnIndexOrThrow("Modal"))), cellFormat));
                            sheet.addCell(new Label(8, row, cursor.getString(cursor.getColumnIndexOrThrow("Tipe"))));

                            publishProgress(idx);

                        } while (cursor.moveToNext());
                    }
                    cursor.close();
                    // The helper is closed before the workbook is written. Exceptions are printed,
                    // and the share still runs.
                    dbhelper.close();

                    workbook.write();
                    workbook.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                File file = new File(getExternalFilesDir(null), File.separator + "Export Data/Excel/" + fileName + ".xls");
                Intent sharingIntent = new Intent();
                sharingIntent.setAction(android.content.Intent.ACTION_SEND);
                sharingIntent.setType("xls/*");
                Uri uri = FileProvider.getUriForFile(getApplicationContext(), getPackageName() + ".fileprovider", file);
                sharingIntent.putExtra(Intent.EXTRA_STREAM, uri);
                startActivity(Intent.createChooser(sharingIntent, getResources().getString(R.string.share_using)));
            }
            return null;
        }

        @Override
        public void onProgressUpdate(Integer... progress) {
            pDialog.setProgress(idx);
        }

        @Override
        public void onPostExecute(Integer integer) {
            pDialog.dismiss();
            runOnUiThread(new Runnable() {
                public void run() {
                    if (jumrec <= 0) {
                        Toast.makeText(EximData.this, getResources().getString(R.string.exim_tidakadadata), Toast.LENGTH_LONG).show();
                    }
                    setEnable(true);
                }
            });
        }
    }

    /**
     * Writes the sales notes in the sales range to a workbook with two sheets. The first lists
     * each note with its totals, its payments joined into one cell, and its items down the item
     * columns. The second sums the notes per customer name and address. The date strings are
     * captured when the task object is created.
     */
    class BackgroundExportExcelDaftarNota extends CoroutinesAsyncTask<Integer, Integer, Integer> {

        private ProgressDialog pDialog;
        /**
         * colDet is the first item column. It is 19 normally, and 21 when a username setting
         * exists and the username and branch columns are inserted before the items.
         */
        int jumrec = 0, idx = 0, row = 0, colDet = 0;
        String jualDari = txtDari.getText().toString();
        String jualSampai = txtSampai.getText().toString();
        DBHelper dbhelper = null;
        SQLiteDatabase db = null;
        Cursor cursor = null, cursoritem = null, cursorbayar = null;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // Disables only the text buttons, because this Excel export has no count label.
            setEnable(false);
            pDialog = new ProgressDialog(EximData.this);
            pDialog.setMessage(getResources().getString(R.string.exim_exportexceldaftarnota) + "...");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            pDialog.show();
        }

        @Override
        public Integer doInBackground(Integer... integers) {
            // The file name is the sales title, the compact start date, the label_sd text and the
            // compact end date.
            String exportnamafile = getResources().getString(R.string.title_daftarnota) + "_" + Utils.indoDateToDBDate(jualDari).replace("/", "") + "_"
                    + getResources().getString(R.string.label_sd) + "_" + Utils.indoDateToDBDate(jualSampai).replace("/", "");

            dbhelper = new DBHelper(EximData.this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
            db = dbhelper.getWritableDatabase();

            // Getting Number of Records
            idx = 0;
            row = 0;
            jumrec = 0;
            // Counts the notes in the inclusive range. The dates are placed in the SQL text as
            // quoted literals.
            cursor = db.rawQuery("SELECT COUNT(*) jumrec FROM tbjual WHERE Tanggal>='" + Utils.indoDateToDBDate(jualDari).replace("/", "-") + "'   AND Tanggal<='" + Utils.indoDateToDBDate(jualSampai).replace("/", "-") + "'", null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    jumrec = cursor.getInt(cursor.getColumnIndexOrThrow("jumrec"));
                }
            }
            cursor.close();

            // Adds to jumrec the count from the first row of a query grouped by Nama. The sum is
            // used as the progress maximum, while idx later counts the rows of both sheets.
            cursor = db.rawQuery("SELECT COUNT(*) jumrec FROM tbjual WHERE Tanggal>='" + Utils.indoDateToDBDate(jualDari).replace("/", "-") + "'   AND Tanggal<='" + Utils.indoDateToDBDate(jualSampai).replace("/", "-") + "' GROUP BY Nama", null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    jumrec = jumrec + cursor.getInt(cursor.getColumnIndexOrThrow("jumrec"));
                }
            }
            cursor.close();

            pDialog.setMax(jumrec);

            if (jumrec > 0) {
                try {
                    // Creates Export Data and then Export Data/Excel, parent first, because mkdir
                    // makes one level.
                    File exdatadir = new File(EximData.this.getExternalFilesDir(null), File.separator + "Export Data");
                    if (!exdatadir.exists()) {
                        exdatadir.mkdir();
                    }

                    File excelfile = new File(EximData.this.getExternalFilesDir(null), File.separator + "Export Data/Excel");
                    if (!excelfile.exists()) {
                        excelfile.mkdir();
                    }

                    String sFileName;
                    sFileName = exportnamafile + ".xls";
                    File file = new File(excelfile, sFileName);

                    WorkbookSettings wbSettings = new WorkbookSettings();
                    wbSettings.setLocale(new Locale(Locale.ENGLISH.getLanguage(), Locale.ENGLISH.getCountry()));
                    // create a new WorkBook and add a Sheet
                    WritableWorkbook workbook = Workbook.createWorkbook(file, wbSettings);
                    // A shared right-aligned format for every amount cell on both sheets.
                    WritableCellFormat numberCellFormat = new WritableCellFormat();
                    numberCellFormat.setAlignment(Alignment.RIGHT);
                    WritableSheet singleSheet;

                    singleSheet = workbook.createSheet(getResources().getString(R.string.title_daftarnota), 0);
                    singleSheet.addCell(new Label(0, 0, getResources().getString(R.string.title_daftarnota).toUpperCase()));
                    // The period line is the file name with the literal Nota_ removed and
                    // underscores turned into spaces.
                    singleSheet.addCell(new Label(0, 1, exportnamafile.replace("Nota_", "").replace("_", " ")));
                    // Headings go to row 3, after the title and period rows; notes start at row 4.
                    row = 3;
                    singleSheet.addCell(new Label(0, row, labelNoNota.toUpperCase()));
                    singleSheet.addCell(new Label(1, row, labelTanggal.toUpperCase()));
                    singleSheet.addCell(new Label(2, row, getResources().getString(R.string.label_waktu).toUpperCase()));
                    singleSheet.addCell(new Label(3, row, getResources().getString(R.string.hint_namapelanggan).toUpperCase()));
                    singleSheet.addCell(new Label(4, row, getResources().getString(R.string.hint_alamat).toUpperCase()));
                    singleSheet.addCell(new Label(5, row, getResources().getString(R.string.hint_telepon).toUpperCase()));
                    singleSheet.addCell(new Label(6, row, labelSubTotal.toUpperCase()));
                    singleSheet.addCell(new Label(7, row, "%" + labelDiskon.toUpperCase()));
                    singleSheet.addCell(new Label(8, row, labelDiskon.toUpperCase()));
                    singleSheet.addCell(new Label(9, row, "%" + labelPajak.toUpperCase()));
                    singleSheet.addCell(new Label(10, row, labelPajak.toUpperCase()));
                    singleSheet.addCell(new Label(11, row, "%" + labelPajak2.toUpperCase()));
                    singleSheet.addCell(new Label(12, row, labelPajak2.toUpperCase()));
                    singleSheet.addCell(new Label(13, row, labelOngkir.toUpperCase()));
                    singleSheet.addCell(new Label(14, row, getResources().getString(R.string.label_lainlain).toUpperCase()));
                    singleSheet.addCell(new Label(15, row, labelTotal.toUpperCase()));
                    singleSheet.addCell(new Label(16, row, labelBayar.toUpperCase()));
                    singleSheet.addCell(new Label(17, row, labelCatatan.toUpperCase()));
                    singleSheet.addCell(new Label(18, row, labelDetailBayar.toUpperCase()));
                    colDet = 19;
                    // When a username setting exists, username and branch headings are added and
                    // the item block moves two columns right. The same check is repeated for each
                    // note, so headings and data stay aligned.
                    if (!GlobalVars.SETTING_USERNAME.isEmpty()) {
                        singleSheet.addCell(new Label(19, row, getResources().getString(R.string.hint_username).toUpperCase()));
                        singleSheet.addCell(new Label(20, row, getResources().getString(R.string.hint_cabang).toUpperCase()));
                        colDet = 21;
                    }
                    singleSheet.addCell(new Label(colDet, row, labelNamaBarang.toUpperCase()));
                    singleSheet.addCell(new Label(colDet + 1, row, labelQty.toUpperCase()));
                    singleSheet.addCell(new Label(colDet + 2, row, getResources().getString(R.string.hint_satuan).toUpperCase()));
                    singleSheet.addCell(new Label(colDet + 3, row, labelHargaSatuan.toUpperCase()));
                    singleSheet.addCell(new Label(colDet + 4, row, labeldisc.toUpperCase()));
                    singleSheet.addCell(new Label(colDet + 5, row, labelJumlahHarga.toUpperCase()));
                    singleSheet.addCell(new Label(colDet + 6, row, (getResources().getString(R.string.hint_catatan) + " Item").toUpperCase()));

                    // NETBayar caps the paid amount at the note total, as on the purchase sheet.
                    cursor = db.rawQuery("SELECT CASE WHEN Bayar > Total THEN Total ELSE Bayar END NETBayar, tbjual.* FROM tbjual WHERE Tanggal>='" + Utils.indoDateToDBDate(jualDari).replace("/", "-") + "'   AND Tanggal<='" + Utils.indoDateToDBDate(jualSampai).replace("/", "-") + "' ORDER BY Tanggal, Waktu", null);
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            do {
                                idx += 1;
                                row += 1;
                                singleSheet.addCell(new Label(0, row, cursor.getString(cursor.getColumnIndexOrThrow("NoNota"))));
                                singleSheet.addCell(new Label(1, row, cursor.getString(cursor.getColumnIndexOrThrow("Tanggal"))));
                                singleSheet.addCell(new Label(2, row, cursor.getString(cursor.getColumnIndexOrThrow("Waktu"))));
                                singleSheet.addCell(new Label(3, row, cursor.getString(cursor.getColumnIndexOrThrow("Nama"))));
                                singleSheet.addCell(new Label(4, row, cursor.getString(cursor.getColumnIndexOrThrow("Alamat"))));
                                singleSheet.addCell(new Label(5, row, cursor.getString(cursor.getColumnIndexOrThrow("Telepon"))));
                                singleSheet.addCell(new Label(6, row, Utils.formatQty(cursor.getDouble(cursor.getColumnIndexOrThrow("SubTotal"))), numberCellFormat));
                                singleSheet.addCell(new Label(7, row, cursor.getString(cursor.getColumnIndexOrThrow("Diskon"))));
                                singleSheet.addCell(new Label(8, row, Utils.formatQty(cursor.getDouble(cursor.getColumnIndexOrThrow("DiskonRp"))), numberCellFormat));
                                singleSheet.addCell(new Label(9, row, cursor.getString(cursor.getColumnIndexOrThrow("PajakPersen"))));
                                singleSheet.addCell(new Label(10, row, Utils.formatQty(cursor.getDouble(cursor.getColumnIndexOrThrow("PajakRp"))), numberCellFormat));
                                singleSheet.addCell(new Label(11, row, cursor.getString(cursor.getColumnIndexOrThrow("Pajak2Persen"))));
                                singleSheet.addCell(new Label(12, row, Utils.formatQty(cursor.getDouble(cursor.getColumnIndexOrThrow("Pajak2Rp"))), numberCellFormat));
                                singleSheet.addCell(new Label(13, row, Utils.formatQty(cursor.getDouble(cursor.getColumnIndexOrThrow("Ongkir"))), numberCellFormat));
                                singleSheet.addCell(new Label(14, row, Utils.formatQty(cursor.getDouble(cursor.getColumnIndexOrThrow("LainLain"))), numberCellFormat));
                                singleSheet.addCell(new Label(15, row, Utils.formatQty(cursor.getDouble(cursor.getColumnIndexOrThrow("Total"))), numberCellFormat));
                                singleSheet.addCell(new Label(16, row, Utils.formatQty(cursor.getDouble(cursor.getColumnIndexOrThrow("NETBayar"))), numberCellFormat));
                                singleSheet.addCell(new Label(17, row, cursor.getString(cursor.getColumnIndexOrThrow("Catatan"))));
                                // Payment summary: each payment's net amount (Bayar minus
                                // Kembali), followed by its date in brackets and any note in
                                // another pair of brackets. Payments are joined with '; ' in date
                                // order.
                                cursorbayar = db.rawQuery("SELECT Bayar-Kembali Bayar, Tanggal, Catatan FROM tbjualbayar WHERE _no='" + cursor.getString(cursor.getColumnIndexOrThrow("_no")) + "' ORDER BY Tanggal", null);
                                String namabayar = "";
                                if (cursorbayar != null) {
                                    if (cursorbayar.moveToFirst()) {
                                        do {
                                            if (!namabayar.isEmpty())
                                                namabayar += "; ";
                                            String catnamabayar = cursorbayar.getString(cursorbayar.getColumnIndexOrThrow("Catatan"));
                                            namabayar += Utils.formatQty(cursorbayar.getDouble(cursorbayar.getColumnIndexOrThrow("Bayar"))) + " [" + cursorbayar.getString(cursorbayar.getColumnIndexOrThrow("Tanggal")) + "]" + (!catnamabayar.isEmpty() ? "[" + catnamabayar + "]" : "");
                                        } while (cursorbayar.moveToNext());
                                    }
                                }
                                cursorbayar.close();
                                singleSheet.addCell(new Label(18, row, namabayar));
                                // colDet is reset per note with the same rule as the headings, so
                                // each item block starts under its headings.
                                colDet = 19;
                                if (!GlobalVars.SETTING_USERNAME.isEmpty()) {
                                    singleSheet.addCell(new Label(19, row, cursor.getString(cursor.getColumnIndexOrThrow("Username"))));
                                    singleSheet.addCell(new Label(20, row, cursor.getString(cursor.getColumnIndexOrThrow("KodeCabang"))));
                                    colDet = 21;
                                }
                                // Items are written from the note's own row downward, with row
                                // advancing after each one. A note with three items fills rows r
                                // to r+2, the next note goes to r+4, and row r+3 stays empty.
                                cursoritem = db.rawQuery("SELECT * FROM tbjualitem WHERE _no='" + cursor.getString(cursor.getColumnIndexOrThrow("_no")) + "' ORDER BY UrutanItem", null);
                                if (cursoritem != null) {
                                    if (cursoritem.moveToFirst()) {
                                        do {
                                            singleSheet.addCell(new Label(colDet, row, cursoritem.getString(cursoritem.getColumnIndexOrThrow("NamaBarang"))));
                                            singleSheet.addCell(new Label(colDet + 1, row, Utils.formatQty(cursoritem.getDouble(cursoritem.getColumnIndexOrThrow("Qty"))), numberCellFormat));
                                            singleSheet.addCell(new Label(colDet + 2, row, cursoritem.getString(cursoritem.getColumnIndexOrThrow("Satuan"))));
                                            singleSheet.addCell(new Label(colDet + 3, row, Utils.formatQty(cursoritem.getDouble(cursoritem.getColumnIndexOrThrow("HargaSatuan"))), numberCellFormat));
                                            singleSheet.addCell(new Label(colDet + 4, row, cursoritem.getString(cursoritem.getColumnIndexOrThrow("Diskon"))));
                                            singleSheet.addCell(new Label(colDet + 5, row, Utils.formatQty(cursoritem.getDouble(cursoritem.getColumnIndexOrThrow("JumlahHarga"))), numberCellFormat));
                                            singleSheet.addCell(new Label(colDet + 6, row, cursoritem.getString(cursoritem.getColumnIndexOrThrow("CatatanItem"))));
                                            row += 1;
                                        } while (cursoritem.moveToNext());
                                    }
                                }
                                cursoritem.close();
                                // One progress step per note.
                                publishProgress(idx);

                            } while (cursor.moveToNext());
                        }
                    }
                    cursor.close();

                    // The second sheet, Per Customer, is placed at index 1. It starts with its own
                    // title, period and heading rows, and reuses row from 3.
                    singleSheet = workbook.createSheet("Per Customer", 1);
                    singleSheet.addCell(new Label(0, 0, "PER CUSTOMER"));
                    singleSheet.addCell(new Label(0, 1, exportnamafile.replace("Nota_", "").replace("_", " ")));
                    row = 3;
                    singleSheet.addCell(new Label(0, row, getResources().getString(R.string.hint_namapelanggan).toUpperCase()));
                    singleSheet.addCell(new Label(1, row, getResources().getString(R.string.hint_alamat).toUpperCase()));
                    singleSheet.addCell(new Label(2, row, getResources().getString(R.string.hint_telepon).toUpperCase()));
                    singleSheet.addCell(new Label(3, row, labelSubTotal.toUpperCase()));
                    singleSheet.addCell(new Label(4, row, labelDiskon.toUpperCase()));
                    singleSheet.addCell(new Label(5, row, labelPajak.toUpperCase()));
                    singleSheet.addCell(new Label(6, row, labelPajak2.toUpperCase()));
                    singleSheet.addCell(new Label(7, row, labelOngkir.toUpperCase()));
                    singleSheet.addCell(new Label(8, row, getResources().getString(R.string.label_lainlain).toUpperCase()));
                    singleSheet.addCell(new Label(9, row, labelTotal.toUpperCase()));
                    singleSheet.addCell(new Label(10, row, labelBayar.toUpperCase()));
                    singleSheet.addCell(new Label(11, row, labelSisa.toUpperCase()));

                    // Sums each amount column per name and address over the same range. sumSisa is
                    // the sum of Bayar minus Total across the group's notes.
                    cursor = db.rawQuery("SELECT SUM(SubTotal) sumSubTotal, SUM(DiskonRp) sumDiskonRp, SUM(PajakRp) sumPajakRp, SUM(Pajak2Rp) sumPajak2Rp, SUM(Ongkir) sumOngkir, SUM(LainLain) sumLainLain, SUM(Total) sumTotal, SUM(Bayar) sumBayar, SUM(Bayar-Total) sumSisa, Nama, Alamat, Telepon FROM tbjual WHERE Tanggal>='" + Utils.indoDateToDBDate(jualDari).replace("/", "-") + "'   AND Tanggal<='" + Utils.indoDateToDBDate(jualSampai).replace("/", "-") + "' GROUP BY Nama, Alamat ORDER BY Nama, Alamat", null);
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            do {
                                idx += 1;
                                row += 1;
                                singleSheet.addCell(new Label(0, row, cursor.getString(cursor.getColumnIndexOrThrow("Nama"))));
                                singleSheet.addCell(new Label(1, row, cursor.getString(cursor.getColumnIndexOrThrow("Alamat"))));
                                singleSheet.addCell(new Label(2, row, cursor.getString(cursor.getColumnIndexOrThrow("Telepon"))));

                                singleSheet.addCell(new Label(3, row, Utils.formatQty(cursor.getDouble(cursor.getColumnIndexOrThrow("sumSubTotal"))), numberCellFormat));
                                singleSheet.addCell(new Label(4, row, Utils.formatQty(cursor.getDouble(cursor.getColumnIndexOrThrow("sumDiskonRp"))), numberCellFormat));
                                singleSheet.addCell(new Label(5, row, Utils.formatQty(cursor.getDouble(cursor.getColumnIndexOrThrow("sumPajakRp"))), numberCellFormat));
                                singleSheet.addCell(new Label(6, row, Utils.formatQty(cursor.getDouble(cursor.getColumnIndexOrThrow("sumPajak2Rp"))), numberCellFormat));
                                singleSheet.addCell(new Label(7, row, Utils.formatQty(cursor.getDouble(cursor.getColumnIndexOrThrow("sumOngkir"))), numberCellFormat));
                                singleSheet.addCell(new Label(8, row, Utils.formatQty(cursor.getDouble(cursor.getColumnIndexOrThrow("sumLainLain"))), numberCellFormat));
                                singleSheet.addCell(new Label(9, row, Utils.formatQty(cursor.getDouble(cursor.getColumnIndexOrThrow("sumTotal"))), numberCellFormat));
                                singleSheet.addCell(new Label(10, row, Utils.formatQty(cursor.getDouble(cursor.getColumnIndexOrThrow("sumBayar"))), numberCellFormat));
                                // A negative sum is written as 0. Payments of 70 against 100 and
                                // 60 against 50 give -30 + 10 = -20, written as 0, while a single
                                // payment of 120 against 100 gives 20.
                                double sumSisa = cursor.getDouble(cursor.getColumnIndexOrThrow("sumSisa"));
                                if (sumSisa < 0) sumSisa = 0;
                                singleSheet.addCell(new Label(11, row, Utils.formatQty(sumSisa), numberCellFormat));

                                publishProgress(idx);

                            } while (cursor.moveToNext());
                        }
                    }
                    cursor.close();

                    // The database is closed before the workbook is written. Exceptions are
                    // printed, and the share below runs anyway.
                    dbhelper.close();
                    // All done writing!
                    workbook.write();
                    workbook.close();

                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Shares the workbook through the FileProvider authority built from the package
                // name.
                File fileOutput = new File(EximData.this.getExternalFilesDir(null), File.separator + "Export Data/Excel/" + exportnamafile + ".xls");

                Intent share = new Intent();
                share.setAction(Intent.ACTION_SEND);
                share.setType("xls/*");
                share.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(EximData.this.getApplicationContext(),
                        getPackageName() + ".fileprovider", fileOutput));
                startActivity(Intent.createChooser(share, getResources()
                        .getString(R.string.share_using)));

            }

            return null;
        }

        @Override
        public void onProgressUpdate(Integer... integers) {
            // Sets the bar from idx, which has counted notes and then customer groups.
            pDialog.setProgress(idx);
        }

        @Override
        public void onPostExecute(Integer integer) {
            pDialog.dismiss();
            runOnUiThread(new Runnable() {
                public void run() {

                    if (jumrec <= 0)
                        Toast.makeText(EximData.this, getResources().getString(R.string.exim_tidakadadata), Toast.LENGTH_LONG).show();

                    setEnable(true);
                }
            });
        }
    }

    /**
     * Imports purchases from a tab-separated file whose first line starts with PEMBELIAN. Each
     * PEMBELIAN record is matched by IDExim. A match is updated: its earlier stock effect is
     * reversed, and its payments, items and variants are deleted. Anything else is inserted. The
     * BAYAR, ITEM and VARIAN lines after a purchase are attached to it and add stock for the
     * receiving branch.
     */
    class BackgroundImportDaftarBeli extends CoroutinesAsyncTask<Integer, Integer, Integer> {
        private ProgressDialog pDialog;
        int jumrec=0, idx=0, err=0;
        /**
         * formatsalah marks a file whose first tag is not PEMBELIAN. pesanUpgrade marks an ITEM
         * line with fewer than 11 fields, which is skipped.
         */
        boolean formatsalah=false, pesanUpgrade=false;
        DBHelper dbhelper= null;
        SQLiteDatabase db=null;
        Cursor cursor=null;
        ContentValues values=null;
        Intent data;

        BackgroundImportDaftarBeli(Intent idata){ data=idata; }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // Disables the text buttons and clears the purchase import label for this run.
            setEnable(false);
            lblProgressImportDaftarBeli.setText("");
            pDialog = new ProgressDialog(EximData.this);
            pDialog.setMessage(getResources().getString(R.string.exim_importdaftarbeli) + "...");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            pDialog.show();
        }

        public Integer doInBackground(Integer... aurl) {
            // These locals carry values from one piece to the next. A PEMBELIAN line sets
            // tambahStokKodeCabang, the ITEM lines after it set namaBarang and satuanK, and the
            // VARIAN lines after an item use all three. Initial values are needed wherever a later
            // branch reads a variable that the compiler cannot prove was assigned.
            String urutanItem, namaBarang = "", qty, satuan, hargaSatuan, diskon, jumlahHarga, jumlahHargaNet, qtyK, satuanK = "", catatanItem, varian1, varian2, urutvar;
            String tanggal, waktu, nama, bDiskon, bPajak, bInclusive, bPajak2, bOngkir, bLainLain, labelLainLain,
                    diskonPersen, pajakPersen, pajak2Persen, subTotal, diskonRp, pajakRp, pajak2Rp, ongkir, lainLain, total, bayar, kembali, catatan,
                    idExim, bUpload, idol, username, kodeCabang, tambahStokKodeCabang = "", cetak;

            // Reads the whole document into contents, adding back a newline after each line. An
            // unreadable Uri leaves contents empty, and nothing is imported.
            Uri contentUri = data.getData();
            StringBuffer contents = new StringBuffer();
            try{
                FileInputStream inputStream = new FileInputStream(getContentResolver().openFileDescriptor(contentUri, "r").getFileDescriptor());
                BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
                String line;
                while ((line = br.readLine()) != null) {
                    contents.append(line);
                    contents.append("\n");
                }
                inputStream.close();
            } catch (Exception e) { }

            // Each newline before one of the four tags becomes the record separator, so every
            // PEMBELIAN, BAYAR, ITEM and VARIAN line is its own piece, and a line break inside a
            // value stays within its piece.
            String txtDaftarBeli = contents.toString().replace("\nPEMBELIAN\t", pemisahBaris + "PEMBELIAN\t");
            txtDaftarBeli = txtDaftarBeli.replace("\nBAYAR\t", pemisahBaris + "BAYAR\t");
            txtDaftarBeli = txtDaftarBeli.replace("\nITEM\t", pemisahBaris + "ITEM\t");
            txtDaftarBeli = txtDaftarBeli.replace("\nVARIAN\t", pemisahBaris + "VARIAN\t");
            String arraytxtDaftarBeli[] = txtDaftarBeli.split(pemisahBaris);
            // This is only a threshold: at least two chunks are needed before any purchase is
            // counted. jumrec is then recounted as the number of purchase records.
            jumrec = arraytxtDaftarBeli.length-1;
            idx = 0;
            if(jumrec>0) {
                jumrec = 0;
                int startfrom = 0;
                String cmd = "";
                // Tag of the first line; only PEMBELIAN passes the format check.
                try{  cmd = arraytxtDaftarBeli[0].split("\t")[0]; } catch (Exception e){}
                // Counting pass: only PEMBELIAN pieces after index 0 count, and startfrom keeps
                // the index of the first. A file from BackgroundExportDaftarBeli opens with four
                // header lines (PEMBELIAN, BAYAR, ITEM and VARIAN), which become pieces 0 to 3.
                // The first purchase is piece 4, so startfrom is 4 and the BAYAR, ITEM and VARIAN
                // headings are never read as data.
                if(cmd.equals("PEMBELIAN")) {
                    int urutline=0;
                    for(String txtLine : arraytxtDaftarBeli) {
                        if(urutline>0 && txtLine.trim().split("\t")[0].equals("PEMBELIAN")) {
                            jumrec++;
                            if(startfrom == 0) { startfrom = urutline; }
                        }
                        urutline++;
                    }
                }
                pDialog.setMax(jumrec);
                if(!cmd.equals("PEMBELIAN")){
                    formatsalah = true;
                } else {
                    // _no is the row number of the purchase being filled. It stays set after its
                    // PEMBELIAN line, so the following BAYAR, ITEM and VARIAN lines attach to it.
                    // Child lines must therefore come after their purchase in the file.
                    String _no="";
                    dbhelper = new DBHelper(EximData.this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
                    db = dbhelper.getWritableDatabase();
                    // flagStok is set by each ITEM line and read by the VARIAN lines after it, so
                    // variant stock is raised only when the item's own stock was.
                    boolean flagStok = true;
                    int urutline=0;
                    for(String txtLine : arraytxtDaftarBeli) {
                        if(urutline>=startfrom) {
                            // The piece is trimmed and then split without a limit, so trailing
                            // empty fields are dropped; a PEMBELIAN line must still reach index
                            // 28, Cetak. Each field is trimmed afterwards.
                            String[] arrLine = txtLine.trim().split("\t");
                            for(int x = 0; x<arrLine.length;x++)  arrLine[x] = arrLine[x].trim();
                            if (arrLine[0].equals("PEMBELIAN")) {
                                idx++;
                                // Fields follow the header written by BackgroundExportDaftarBeli.
                                // The ID column carries IDExim, and ToCabang carries
                                // TambahStokKodeCabang, the branch whose stock the purchase adds
                                // to.
                                tanggal = arrLine[1];
                                waktu = arrLine[2];
                                nama = arrLine[3];
                                bDiskon = arrLine[4];
                                bPajak = arrLine[5];
                                bInclusive = arrLine[6];
                                bPajak2 = arrLine[7];
                                bOngkir = arrLine[8];
                                bLainLain = arrLine[9];
                                labelLainLain = arrLine[10];
                                diskonPersen = arrLine[11];
                                pajakPersen = arrLine[12];
                                pajak2Persen = arrLine[13];
                                subTotal = arrLine[14];
                                diskonRp = arrLine[15];
                                pajakRp = arrLine[16];
                                pajak2Rp = arrLine[17];
                                ongkir = arrLine[18];
                                lainLain = arrLine[19];
                                total = arrLine[20];
                                bayar = arrLine[21];
                                catatan = arrLine[22];
                                idExim = arrLine[23];
                                kodeCabang = arrLine[24];
                                username = arrLine[25];
                                bUpload = arrLine[26];
                                tambahStokKodeCabang = arrLine[27];
                                cetak = arrLine[28];
                                values = new ContentValues();
                                // NotaPemasok is not in the file and is always written empty.
                                values.put("NotaPemasok", "");
                                values.put("Tanggal", tanggal);
                                values.put("Waktu", waktu);
                                values.put("Nama", nama);
                                values.put("bDiskon", bDiskon);
                                values.put("bPajak", bPajak);
                                values.put("bInclusive", bInclusive);
                                values.put("bPajak2", bPajak2);
                                values.put("bOngkir", bOngkir);
                                values.put("bLainLain", bLainLain);
                                values.put("LabelLainLain", labelLainLain);
                                values.put("Diskon", diskonPersen);
                                values.put("PajakPersen", pajakPersen);
                                values.put("Pajak2Persen", pajak2Persen);
                                values.put("SubTotal", subTotal);
                                values.put("DiskonRp", diskonRp);
                                values.put("PajakRp", pajakRp);
                                values.put("Pajak2Rp", pajak2Rp);
                                values.put("Ongkir", ongkir);
                                values.put("LainLain", lainLain);
                                values.put("Total", total);
                                values.put("Bayar", bayar);
                                values.put("Catatan", catatan);
                                values.put("IDExim", idExim);
                                values.put("KodeCabang", kodeCabang);
                                values.put("Username", username);
                                values.put("bUpload", bUpload);
                                values.put("TambahStokKodeCabang", tambahStokKodeCabang);
                                values.put("Cetak", cetak);

                                // Looks up the purchase by IDExim, whose value passes through
                                // Utils.valid before being placed in the quoted literal.
                                cursor = db.rawQuery("SELECT * FROM tbbeli WHERE IDExim='"+Utils.valid(idExim)+"'", null);
                                if (cursor != null && cursor.moveToFirst()){
                                    _no = cursor.getString(cursor.getColumnIndexOrThrow("_no"));
                                    // The row is updated first, so the stock reversal below sees
                                    // this purchase's imported Tanggal, Waktu and
                                    // TambahStokKodeCabang.
                                    db.update("tbbeli", values,"_no=?", new String[]{_no});
                                    // Reverses the stock the old items added, but only when the
                                    // purchase's receiving branch is this device's branch or
                                    // empty. Each tbbarang row that matches an old item by name
                                    // and unit loses the summed QtyK of those items. The exception
                                    // is when a stock correction for the same item and branch,
                                    // with non-zero Koreksi, is dated at or after the purchase;
                                    // dates are compared as Tanggal and Waktu concatenated as
                                    // text. Old QtyK 10 on a stock of 50 gives 40, before the new
                                    // ITEM lines add stock again.
                                    if(GlobalVars.SETTING_KODECABANG.equals(tambahStokKodeCabang) || tambahStokKodeCabang.isEmpty()) {
                                        db.execSQL("UPDATE tbbarang SET Stok=Stok-(SELECT IFNULL(SUM(QtyK),0) " +
                                                "               FROM tbbeliitem " +
                                                "               WHERE _no='" +_no + "' " +
                                                "                 AND NamaBarang=tbbarang.NamaBarang " +
                                                "                 AND SatuanK=tbbarang.Satuan " +
                                                "               GROUP BY NamaBarang, SatuanK) " +
                                                "WHERE EXISTS (SELECT tbbeli.IDExim " +
                                                "              FROM tbbeli, tbbeliitem " +
                                                "              WHERE tbbeliitem._no='" +_no + "' " +
                                                "                AND tbbeliitem.NamaBarang=tbbarang.NamaBarang " +
                                                "                AND tbbeliitem.SatuanK=tbbarang.Satuan " +
                                                "                AND tbbeliitem._no=tbbeli._no " +
                                                "                AND NOT EXISTS (SELECT tbK.IDExim FROM tbkoreksistok tbK WHERE tbK.NamaBarang=tbbeliitem.NamaBarang AND tbK.Satuan=tbbeliitem.SatuanK AND tbK.KodeCabang=tbbeli.TambahStokKodeCabang AND tbK.Koreksi<>0 AND (tbK.Tanggal||tbK.Waktu)>=(tbbeli.Tanggal||tbbeli.Waktu))" +
                                                "              GROUP BY NamaBarang, SatuanK) ;");
                                        // The variants of the old items get the same treatment
                                        // through Utils.updateStokVarianPerNota, called with the
                                        // minus sign.
                                        Utils.updateStokVarianPerNota(EximData.this, "tbbeli", _no, "-");
                                    }
                                    // The old payments, items and variants are deleted after the
                                    // reversal, which still needed tbbeliitem, so that this
                                    // record's child lines replace them.
                                    db.delete("tbbelibayar", "_no=?", new String[]{_no});
                                    db.delete("tbbeliitem", "_no=?", new String[]{_no});
                                    db.delete("tbbeliitemvarian", "_no=?", new String[]{_no});
                                }
                                else{
                                    // New purchase: it is inserted and its rowid is read with
                                    // last_insert_rowid. If no row comes back, _no is set empty.
                                    db.insert("tbbeli", null, values);
                                    cursor = db.rawQuery("SELECT last_insert_rowid() _last FROM tbbeli", null);
                                    if (cursor != null && cursor.moveToFirst()) {
                                        _no = cursor.getString(cursor.getColumnIndexOrThrow("_last"));
                                    }
                                    else{ _no=""; }
                                }
                                cursor.close();
                                // An empty _no counts as a failed record and is subtracted from
                                // the success count.
                                if(_no.isEmpty()) { err++; }
                                // Utils.catatTanggalRecalcByNoTransaksi is called for every
                                // PEMBELIAN record with the purchase type and its _no.
                                Utils.catatTanggalRecalcByNoTransaksi(EximData.this, Utils.MATransaksi.Beli, _no);
                            } else if (arrLine[0].equals("BAYAR")) {
                                bayar = arrLine[1];
                                tanggal = arrLine[2];
                                catatan = arrLine[3];
                                kembali = arrLine[4];
                                idol = arrLine[5];
                                values = new ContentValues();
                                values.put("_no", _no);
                                values.put("Bayar", bayar);
                                values.put("Tanggal", tanggal);
                                values.put("Catatan", catatan);
                                values.put("Kembali", kembali);
                                values.put("id_ol", idol);
                                db.insert("tbbelibayar", null, values);
                            } else if (arrLine[0].equals("ITEM")) {
                                // ITEM lines need at least 11 fields, up to QtyK. SatuanK at index
                                // 11 is optional and falls back to empty. A shorter line is
                                // skipped, sets pesanUpgrade and leaves flagStok true.
                                if(arrLine.length>=11) {
                                    urutanItem = arrLine[1];
                                    namaBarang = arrLine[2];
                                    qty = arrLine[3];
                                    satuan = arrLine[4];
                                    hargaSatuan = arrLine[5];
                                    diskon = arrLine[6];
                                    jumlahHarga = arrLine[7];
                                    jumlahHargaNet = arrLine[8];
                                    catatanItem = arrLine[9];
                                    qtyK = arrLine[10];
                                    satuanK = "";
                                    try {
                                        satuanK = arrLine[11]; //nkolom makin banyak
                                    } catch (Exception e){}
                                    values = new ContentValues();
                                    values.put("_no", _no);
                                    values.put("UrutanItem", urutanItem);
                                    values.put("NamaBarang", namaBarang);
                                    values.put("Qty", qty);
                                    values.put("Satuan", satuan);
                                    values.put("HargaSatuan", hargaSatuan);
                                    values.put("Diskon", diskon);
                                    values.put("JumlahHarga", jumlahHarga);
                                    values.put("JumlahHargaNET", jumlahHargaNet);
                                    values.put("CatatanItem", catatanItem);
                                    values.put("QtyK", qtyK);
                                    values.put("SatuanK", satuanK);
                                    // HPPK starts at 0 for every imported item.
                                    values.put("HPPK", 0);
                                    db.insert("tbbeliitem", null, values);
                                    // A product not yet in tbbarang under this name and stock unit
                                    // is created with zero price, stock and cost, and TanggalStok
                                    // set to GlobalVars.TGLBAHEULA, so the stock update below has
                                    // a row to change. An empty name creates nothing.
                                    cursor = db.rawQuery("SELECT * FROM tbbarang WHERE NamaBarang='" + Utils.valid(namaBarang) + "' AND Satuan='" + Utils.valid(satuanK) + "'", null);
                                    if ((cursor == null || !cursor.moveToFirst()) && !namaBarang.isEmpty()) {
                                        values = new ContentValues();
                                        values.put("NamaBarang", namaBarang);
                                        values.put("Barcode", "");
                                        values.put("Satuan", satuanK);
                                        values.put("HargaSatuan", 0);
                                        values.put("Diskon", "");
                                        values.put("Stok", 0);
                                        values.put("Pemasok", "");
                                        values.put("TanggalStok", GlobalVars.TGLBAHEULA);
                                        values.put("WaktuStok", "00:00:00");
                                        values.put("Modal", 0);
                                        values.put("Tipe", "");
                                        values.put("_mp_", "");
                                        db.insert("tbbarang", null, values);
                                    }
                                    cursor.close();

                                    // Stock is added only for this device's branch or an empty
                                    // branch. flagStok is false when
                                    // Utils.cekAdaKoreksiStokSetelahNotaIni finds a stock
                                    // correction after this purchase, and stock is then left
                                    // alone. Otherwise QtyK is added as a bound parameter, so 40
                                    // plus 10 gives 50. Cost averaging and the supplier update run
                                    // for this branch either way.
                                    if(GlobalVars.SETTING_KODECABANG.equals(tambahStokKodeCabang)
                                            || tambahStokKodeCabang.isEmpty()) {
                                        flagStok = !Utils.cekAdaKoreksiStokSetelahNotaIni(EximData.this, "tbbeli", _no, namaBarang, satuanK);
                                        if(flagStok) {
                                            db.execSQL("UPDATE tbbarang SET Stok=Stok+? " +
                                                    "WHERE NamaBarang='" + Utils.valid(namaBarang) + "' " +
                                                    "  AND Satuan='" + Utils.valid(satuanK) + "'", new Object[]{qtyK});
                                        }
                                        Utils.HitungModalSimpleAverage(db, _no, namaBarang, satuanK, false);
                                        Utils.PembelianUpdatePemasok(db, namaBarang, satuanK);
                                    } else {
                                        // For another branch nothing changes here, and flagStok is
                                        // reset to true; the branch check on VARIAN lines also
                                        // skips that branch.
                                        flagStok = true;
                                    }
                                }else {
                                    if(!pesanUpgrade) pesanUpgrade=true;
                                    flagStok = true;
                                }
                            } else if (arrLine[0].equals("VARIAN")) {
                                urutanItem = arrLine[1];
                                urutvar = arrLine[2];
                                varian1 = arrLine[3];
                                varian2 = arrLine[4];
                                qty = arrLine[5];
                                values = new ContentValues();
                                values.put("_no", _no);
                                values.put("UrutanItem", urutanItem);
                                values.put("_urutvar", urutvar);
                                values.put("Varian1", varian1);
                                values.put("Varian2", varian2);
                                values.put("Qty", qty);
                                db.insert("tbbeliitemvarian", null, values);
                                // Variant stock rises by the quantity for the name and stock unit
                                // of the last ITEM line and for the purchase's receiving branch.
                                // With an empty branch, the match is on KodeCabang equal to the
                                // empty string.
                                if(GlobalVars.SETTING_KODECABANG.equals(tambahStokKodeCabang)
                                        || tambahStokKodeCabang.isEmpty()) {
                                    if (flagStok) {
                                        db.execSQL("UPDATE tbbarangvarian SET Stok=Stok+? " +
                                                "WHERE NamaBarang='" + Utils.valid(namaBarang) + "' " +
                                                "  AND Satuan='" + Utils.valid(satuanK) + "' " +
                                                "  AND Varian1='" + Utils.valid(varian1) + "' " +
                                                "  AND Varian2='" + Utils.valid(varian2) + "' " +
                                                "  AND KodeCabang='" + Utils.valid(tambahStokKodeCabang) + "'", new Object[]{qty});
                                    }
                                }
                            }
                            // Published for every piece from startfrom onward; idx grows only on
                            // PEMBELIAN records.
                            publishProgress(idx);
                        }
                        urutline++;
                    }
                    dbhelper.close();
                }
            }
            return jumrec;
        }

        public void onProgressUpdate(Integer... progress) {
            // Reads the idx field, so the bar reflects purchases handled so far rather than
            // pieces.
            pDialog.setProgress(idx);
        }

        @Override
        public void onPostExecute(Integer unused){
            // The format toast takes priority, then the column-count toast, which replaces the
            // summary even though the other records were imported. Otherwise, successes over total
            // are shown with any failure count.
            pDialog.dismiss();
            runOnUiThread(new Runnable() {
                public void run() { //UI thread
                    String pesanerr="";
                    if(formatsalah) {
                        Toast.makeText(EximData.this, getResources().getString(R.string.exim_formattekstidaksesuai), Toast.LENGTH_LONG).show();
                    }else if(pesanUpgrade) {
                        Toast.makeText(EximData.this, getResources().getString(R.string.exim_itemcolcount), Toast.LENGTH_LONG).show();
                    }else {
                        if(err>0) pesanerr = " "+getResources().getString(R.string.exim_gagal)+" "+err;
                        Snackbar.make(findViewById(android.R.id.content), getResources().getString(R.string.exim_importdaftarbeliselesai) + " ("+(idx-err)+"/"+jumrec+pesanerr+")", Snackbar.LENGTH_LONG).show();
                        lblProgressImportDaftarBeli.setText((idx-err) + "/"+jumrec+pesanerr);
                    }
                    setEnable(true);
                }
            });
        }
    }

    /**
     * Exports the purchase list, with its payments, items and variants, to a text file
     * and then offers the file for sharing.
     */
    class BackgroundExportDaftarBeli extends CoroutinesAsyncTask<Integer, Integer, Integer> {
        private ProgressDialog pDialog;
        int jumrec = 0;
        int idx = 0;
        /**
         * The purchase range is captured here, when the task object is created in the click
         * handler.
         */
        String beliDari = txtBeliDari.getText().toString();
        String beliSampai = txtBeliSampai.getText().toString();
        DBHelper dbhelper = null;
        SQLiteDatabase db = null;
        Cursor cursor = null;
        Cursor cursorbayar = null;
        Cursor cursoritem = null;
        Cursor cursorvarian = null;
        ContentValues values = null;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // Disables the text buttons and clears the purchase export label until this run
            // reports its own count.
            setEnable(false);
            lblProgressExportDaftarBeli.setText("");
            pDialog = new ProgressDialog(EximData.this);
            pDialog.setMessage(getResources().getString(R.string.exim_exportdaftarbeli) + "...");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            pDialog.show();
        }

        @Override
        public Integer doInBackground(Integer... args) {
            String text = "";

            // Four header lines, one per record tag, each listing that tag's columns. The importer
            // checks only the first tag, and because it splits on all four tags, these headings
            // become separate pieces that its start index steps over.
            text += "PEMBELIAN\tTanggal\tWaktu\tNama\tbDiskon\tbPajak\tbInclusive\tbPajak2\tbOngkir\tbLainLain\tLabelLainLain\tDiskon\tPajakPersen\tPajak2Persen\tSubTotal\t" +
                    "DiskonRp\tPajakRp\tPajak2Rp\tOngkir\tLainLain\tTotal\tBayar\tCatatan\t" +
                    "ID\tKodeCabang\tUsername\tbUpload\tToCabang\tCetak\n";
            text += "BAYAR\tBayar\tTanggal\tCatatan\tKembali\tid_ol\n";
            text += "ITEM\tUrutan Item\tNama Barang\tQty\tSatuan\tHarga Satuan\tDiskon\tJumlah Harga\tJumlah NET\tCatatan Item\t" +
                    "QtyK\tSatuanK\n";
            text += "VARIAN\tUrutan Item\t_urutvar\tVarian1\tVarian2\tQty\n";

            dbhelper = new DBHelper(EximData.this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
            db = dbhelper.getWritableDatabase();
            idx = 0;
            jumrec = 0;
            // Counts purchases in the inclusive range with bound parameters. Zero means no file,
            // no share and the no-data toast.
            cursor = db.rawQuery("SELECT COUNT(*) jumrec FROM tbbeli WHERE Tanggal>=?   AND Tanggal<=?",
                    new String[]{Utils.indoDateToDBDate(beliDari).replace("/", "-"), Utils.indoDateToDBDate(beliSampai).replace("/", "-")});
            if (cursor != null)   {
                if (cursor.moveToFirst()) {
                    jumrec = cursor.getInt(cursor.getColumnIndexOrThrow("jumrec"));
                }
            }
            cursor.close();

            pDialog.setMax(jumrec);

            if (jumrec > 0) {
                cursor = db.rawQuery("SELECT * FROM tbbeli WHERE Tanggal>=?   AND Tanggal<=? ORDER BY Tanggal, Waktu",
                        new String[]{Utils.indoDateToDBDate(beliDari).replace("/", "-"), Utils.indoDateToDBDate(beliSampai).replace("/", "-")});
                if (cursor != null)   {
                    if (cursor.moveToFirst()) {
                        do {
                            idx++;
                            String Tanggal = cursor.getString(cursor.getColumnIndexOrThrow("Tanggal"));
                            String Waktu = cursor.getString(cursor.getColumnIndexOrThrow("Waktu"));
                            String Nama = cursor.getString(cursor.getColumnIndexOrThrow("Nama"));
                            int bDiskon = cursor.getInt(cursor.getColumnIndexOrThrow("bDiskon"));
                            int bPajak = cursor.getInt(cursor.getColumnIndexOrThrow("bPajak"));
                            int bInclusive = cursor.getInt(cursor.getColumnIndexOrThrow("bInclusive"));

                            int bPajak2 = cursor.getInt(cursor.getColumnIndexOrThrow("bPajak2"));
                            int bOngkir = cursor.getInt(cursor.getColumnIndexOrThrow("bOngkir"));
                            int bLainLain = cursor.getInt(cursor.getColumnIndexOrThrow("bLainLain"));
                            String LabelLainLain = cursor.getString(cursor.getColumnIndexOrThrow("LabelLainLain"));

                            String Diskon = cursor.getString(cursor.getColumnIndexOrThrow("Diskon"));
                            String PajakPersen = cursor.getString(cursor.getColumnIndexOrThrow("PajakPersen"));
                            String Pajak2Persen = cursor.getString(cursor.getColumnIndexOrThrow("Pajak2Persen"));

                            double SubTotal = cursor.getDouble(cursor.getColumnIndexOrThrow("SubTotal"));
                            double DiskonRp = cursor.getDouble(cursor.getColumnIndexOrThrow("DiskonRp"));

                            double PajakRp = cursor.getDouble(cursor.getColumnIndexOrThrow("PajakRp"));
                            double Pajak2Rp = cursor.getDouble(cursor.getColumnIndexOrThrow("Pajak2Rp"));

                            double Ongkir = cursor.getDouble(cursor.getColumnIndexOrThrow("Ongkir"));
                            double LainLain = cursor.getDouble(cursor.getColumnIndexOrThrow("LainLain"));
                            double Total = cursor.getDouble(cursor.getColumnIndexOrThrow("Total"));
                            double Bayar = cursor.getDouble(cursor.getColumnIndexOrThrow("Bayar"));
                            String Catatan = cursor.getString(cursor.getColumnIndexOrThrow("Catatan"));

                            String IDExim = cursor.getString(cursor.getColumnIndexOrThrow("IDExim"));
                            String KodeCabang = cursor.getString(cursor.getColumnIndexOrThrow("KodeCabang"));
                            String Username = cursor.getString(cursor.getColumnIndexOrThrow("Username"));
                            String bUpload = cursor.getString(cursor.getColumnIndexOrThrow("bUpload"));
                            String TambahStokKodeCabang = cursor.getString(cursor.getColumnIndexOrThrow("TambahStokKodeCabang"));
                            int Cetak = cursor.getInt(cursor.getColumnIndexOrThrow("Cetak"));

                            // One PEMBELIAN line of 29 tab-separated fields in header order.
                            // Amounts are doubles and print with a decimal part, such as 15000.0;
                            // the flags and Cetak are ints.
                            text += "PEMBELIAN\t" + Tanggal + "\t" + Waktu + "\t" + Nama + "\t" + bDiskon + "\t" + bPajak + "\t" + bInclusive + "\t" + bPajak2 + "\t" + bOngkir + "\t" + bLainLain + "\t" +
                                    LabelLainLain + "\t" + Diskon + "\t" + PajakPersen + "\t" + Pajak2Persen + "\t" + SubTotal + "\t" + DiskonRp + "\t" + PajakRp + "\t" + Pajak2Rp + "\t" + Ongkir + "\t" +
                                    LainLain + "\t" + Total + "\t" + Bayar + "\t" + Catatan + "\t" + IDExim + "\t" + KodeCabang + "\t" + Username + "\t" + bUpload + "\t" + TambahStokKodeCabang + "\t" + Cetak + "\n";

                            //bayar
                            cursorbayar = db.rawQuery("SELECT * FROM tbbelibayar WHERE _no='" + cursor.getString(cursor.getColumnIndexOrThrow("_no")) + "'", null);
                            // Payment lines follow their purchase. The payment row's own _id is
                            // written in the id_ol column, and the importer stores it in id_ol.
                            if (cursorbayar != null)   {
                                if (cursorbayar.moveToFirst()) {
                                    do {
                                        double Bayarbayar = cursorbayar.getDouble(cursorbayar.getColumnIndexOrThrow("Bayar"));
                                        String Tanggalbayar = cursorbayar.getString(cursorbayar.getColumnIndexOrThrow("Tanggal"));
                                        String Catatanbayar = cursorbayar.getString(cursorbayar.getColumnIndexOrThrow("Catatan"));
                                        double Kembalibayar = cursorbayar.getDouble(cursorbayar.getColumnIndexOrThrow("Kembali"));
                                        String id_olbayar = cursorbayar.getString(cursorbayar.getColumnIndexOrThrow("_id"));

                                        text += "BAYAR\t" + Bayarbayar + "\t" + Tanggalbayar + "\t" + Catatanbayar + "\t" + Kembalibayar + "\t" + id_olbayar + "\n";
                                    } while (cursorbayar.moveToNext());
                                }
                            }
                            cursorbayar.close();
                            //item
                            cursoritem = db.rawQuery("SELECT * FROM tbbeliitem WHERE _no='" + cursor.getString(cursor.getColumnIndexOrThrow("_no")) + "' ORDER BY UrutanItem", null);
                            // Item lines follow the payments in UrutanItem order. QtyK and SatuanK
                            // are read as text and written as stored.
                            if (cursoritem != null)   {
                                if (cursoritem.moveToFirst()) {
                                    do {
                                        int UrutanItem = cursoritem.getInt(cursoritem.getColumnIndexOrThrow("UrutanItem"));
                                        String NamaBarang = cursoritem.getString(cursoritem.getColumnIndexOrThrow("NamaBarang"));
                                        double Qty = cursoritem.getDouble(cursoritem.getColumnIndexOrThrow("Qty"));
                                        String Satuan = cursoritem.getString(cursoritem.getColumnIndexOrThrow("Satuan"));
                                        double HargaSatuan = cursoritem.getDouble(cursoritem.getColumnIndexOrThrow("HargaSatuan"));
                                        String DiskonItem = cursoritem.getString(cursoritem.getColumnIndexOrThrow("Diskon"));
                                        double JumlahHarga = cursoritem.getDouble(cursoritem.getColumnIndexOrThrow("JumlahHarga"));
                                        double JumlahHargaNET = cursoritem.getDouble(cursoritem.getColumnIndexOrThrow("JumlahHargaNET"));
                                        String CatatanItem = cursoritem.getString(cursoritem.getColumnIndexOrThrow("CatatanItem"));
                                        String QtyK = cursoritem.getString(cursoritem.getColumnIndexOrThrow("QtyK"));
                                        String SatuanK = cursoritem.getString(cursoritem.getColumnIndexOrThrow("SatuanK"));

                                        text += "ITEM\t" + UrutanItem + "\t" + NamaBarang + "\t" + Qty + "\t" + Satuan + "\t" + HargaSatuan + "\t" + DiskonItem + "\t" + JumlahHarga + "\t" + JumlahHargaNET + "\t" +
                                                CatatanItem + "\t" + QtyK + "\t" + SatuanK + "\n";

                                        //varian
                                        cursorvarian = db.rawQuery("SELECT * FROM tbbeliitemvarian WHERE _no='" + cursoritem.getString(cursoritem.getColumnIndexOrThrow("_no")) + "'   AND UrutanItem='" + cursoritem.getString(cursoritem.getColumnIndexOrThrow("UrutanItem")) + "' ", null);
                                        // An item's variant lines are written right after that
                                        // item, selected by the purchase _no and the item's
                                        // UrutanItem, so the importer attaches them to the right
                                        // item.
                                        if (cursorvarian != null)   {
                                            if (cursorvarian.moveToFirst()) {
                                                do {
                                                    int UrutanIteme = cursorvarian.getInt(cursorvarian.getColumnIndexOrThrow("UrutanItem"));
                                                    String _urutvare = cursorvarian.getString(cursorvarian.getColumnIndexOrThrow("_urutvar"));
                                                    String Varian1e = cursorvarian.getString(cursorvarian.getColumnIndexOrThrow("Varian1"));
                                                    String Varian2e = cursorvarian.getString(cursorvarian.getColumnIndexOrThrow("Varian2"));
                                                    double Qtye = cursorvarian.getDouble(cursorvarian.getColumnIndexOrThrow("Qty"));

                                                    text += "VARIAN\t" + UrutanIteme + "\t" + _urutvare + "\t" + Varian1e + "\t" + Varian2e + "\t" + Qtye + "\n";
                                                } while (cursorvarian.moveToNext());
                                            }
                                        }
                                        cursorvarian.close();
                                    } while (cursoritem.moveToNext());
                                }
                            }
                            cursoritem.close();

                            publishProgress(idx);
                        } while (cursor.moveToNext());
                    }
                }
                cursor.close();
                dbhelper.close();

                // File name: purchase title, compact start date, label_sd text and compact end
                // date. It is saved as .txt under Export Data and shared from that same path.
                String namafile = getResources().getString(R.string.title_daftarbeli) + "_" + Utils.indoDateToDBDate(beliDari).replace("/", "") + "_" +
                        getResources().getString(R.string.label_sd) + "_" + Utils.indoDateToDBDate(beliSampai).replace("/", "");
                //simpan file
                Utils.saveTeks(EximData.this, "Export Data", namafile + ".txt", text);

                //share
                File temp = new File(getExternalFilesDir(null), File.separator + "Export Data/" + namafile + ".txt");

                Intent share = new Intent();
                share.setAction(Intent.ACTION_SEND);
                share.setType("text/*");
                share.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getApplicationContext(), getPackageName() + ".fileprovider", temp));
                startActivity(Intent.createChooser(share, getResources().getString(R.string.share_using)));
            }

            return null;
        }

        @Override
        public void onProgressUpdate(Integer... args) {
            // Reads idx so the bar counts purchases, not the payment, item or variant lines
            // written under them.
            pDialog.setProgress(idx);
        }

        @Override
        public void onPostExecute(Integer integer) {
            pDialog.dismiss();

            runOnUiThread(new Runnable() {
                public void run() {
                    if (jumrec > 0) {
                        lblProgressExportDaftarBeli.setText(idx + "/" + jumrec);
                    } else {
                        Toast.makeText(EximData.this, getResources().getString(R.string.exim_tidakadadata), Toast.LENGTH_LONG).show();
                    }
                    setEnable(true);
                }
            });
        }

    }

    /**
     * Imports items from a tab-separated file whose first line starts with ITEM. Each ITEM record
     * replaces or creates a tbbarang row and writes a stock correction row, and the GROSIR, VARIAN
     * and KOREKSI lines that follow it are inserted for that item. An updated item first loses its
     * existing wholesale prices, variants and corrections, so the file's lines take their place.
     */
    class BackgroundImportDaftarBarang extends CoroutinesAsyncTask<Integer, Integer, Integer> {
        int jumrec = 0, idx = 0;
        boolean formatsalah = false;
        /**
         * tgl and wkt hold the import's start time, used to date the correction row written for an
         * existing item. sTipe holds BRG when the Tipe field was missing or was neither JAS nor
         * NON, and is empty otherwise.
         */
        String tgl = "", wkt = "";
        String sTipe = "";

        private ProgressDialog pDialog;
        Intent data;
        DBHelper dbhelper = null;
        SQLiteDatabase db = null;
        Cursor cursor = null;
        ContentValues values = null;

        BackgroundImportDaftarBarang(Intent data) {
            this.data = data;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // Disables the text buttons and clears the item import label for this run.
            setEnable(false);
            lblProgressImportDaftarBarang.setText("");
            // Takes the start time once, so every correction row for an updated item carries the
            // same date and time.
            final Calendar c = Calendar.getInstance();
            SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd");
            SimpleDateFormat timeformat = new SimpleDateFormat("HH:mm:ss");
            tgl = dateformat.format(c.getTime());
            wkt = timeformat.format(c.getTime());

            pDialog = new ProgressDialog(EximData.this);
            pDialog.setMessage(getResources().getString(R.string.exim_importdaftarbarang) + "...");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            pDialog.show();
        }

        @Override
        public Integer doInBackground(Integer... params) {
            // Reads the whole document with a newline after every line. If the Uri cannot be
            // opened, the buffer stays empty and nothing is imported.
            FileInputStream instream;
            Uri uri = data.getData();
            String terbagi[] = null;
            StringBuffer buffer = new StringBuffer();
            try {
                instream = new FileInputStream(
                        getContentResolver().openFileDescriptor(uri, "r").getFileDescriptor()
                );
                BufferedReader reader = new BufferedReader(new InputStreamReader(instream));
                String line;
                while ((line = reader.readLine()) != null) {
                    buffer.append(line);
                    buffer.append("\n");
                }
                instream.close();
            } catch (Exception e) {
            }

            // Each newline before an ITEM, GROSIR, VARIAN or KOREKSI tag becomes the record
            // separator, so every such line is its own piece and line breaks inside values stay
            // within their piece.
            String dataImport = buffer.toString().replace("\nITEM\t","" + pemisahBaris + "ITEM\t").replace("\nGROSIR\t","" + pemisahBaris + "GROSIR\t").replace("\nVARIAN\t","" + pemisahBaris + "VARIAN\t").replace("\nKOREKSI\t","" + pemisahBaris + "KOREKSI\t");
            terbagi = dataImport.split(pemisahBaris);
            // This is only a gate. Fewer than two chunks (the header plus at least one record)
            // means nothing is imported and formatsalah stays false. When the gate passes, jumrec
            // is reset and recounted below.
            jumrec = terbagi.length - 1;
            idx = 0;
            String judul = "";
            if (jumrec > 0) {
                jumrec = 0;
                int awalItem = 0;
                int loop = 0;

                try {
                    // Tag of the first line; anything but ITEM makes formatsalah true.
                    judul = terbagi[0].split("\t")[0];
                } catch (Exception e) {
                }

                // Count the ITEM rows and remember where the first one after the header starts
                if (judul.equals("ITEM")) {
                    for (String baris : terbagi) {
                        // In a file from BackgroundExportDaftarBarang, the ITEM, optional GROSIR
                        // and VARIAN, and KOREKSI heading lines become pieces 0 up to 3. Only the
                        // ITEM heading starts with ITEM, and it is at index 0, so awalItem points
                        // past all of them to the first real item.
                        if (loop > 0) {
                            if (baris.trim().split("\t")[0].equals("ITEM")) {
                                jumrec = jumrec + 1;
                                if (awalItem == 0) {
                                    awalItem = loop;
                                }
                            }
                        }

                        loop++;
                    }
                }

                // The bar's range is the number of ITEM records, and only ITEM records raise idx.
                pDialog.setMax(jumrec);

                if (judul.equals("ITEM")) {
                    loop = 0;
                    dbhelper = new DBHelper(EximData.this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
                    db = dbhelper.getWritableDatabase();
                    // namaBarang and satuan keep the last ITEM's name and unit for the GROSIR,
                    // VARIAN and KOREKSI lines after it, so those lines must follow their item.
                    String namaBarang = "", satuan = "";
                    for (String baris : terbagi) {
                        if (loop >= awalItem) {
                            sTipe = "";
                            // The piece is trimmed and split without a limit, so trailing empty
                            // fields vanish. An ITEM line must reach index 10, Modal, while Tipe
                            // and _mp_ are optional.
                            String kolom[] = baris.trim().split("\t");
                            for (int i= 0; i < kolom.length; i++) {
                                kolom[i] = kolom[i].trim();
                            }

                            if (kolom[0].equals("ITEM")) {
                                idx = idx + 1;
                                namaBarang = kolom[1];
                                String barcode = kolom[2];
                                satuan = kolom[3];
                                String hargaSatuan = kolom[4];
                                String diskon = kolom[5];
                                String stok = kolom[6];
                                String pemasok = kolom[7];
                                String tanggalStok = kolom[8];
                                String waktuStok = kolom[9];
                                String modal = kolom[10];
                                // Tipe JAS or NON is kept and leaves sTipe empty. Any other value,
                                // or a missing field, becomes BRG in both tipe and sTipe.
                                String tipe = "";
                                try {
                                    tipe = kolom[11];
                                    if (! ((tipe.equals("JAS")) || (tipe.equals("NON")))) {
                                        sTipe = "BRG";
                                        tipe = "BRG";
                                    }
                                } catch(Exception e) {
                                    sTipe = "BRG";
                                    tipe = "BRG";
                                }
                                String _mp_ = "";
                                try {
                                    _mp_ = kolom[12];
                                } catch(Exception e) {
                                    _mp_ = "";
                                }

                                values = new ContentValues();
                                values.put("NamaBarang", namaBarang);
                                values.put("Barcode", barcode);
                                values.put("Satuan", satuan);
                                values.put("HargaSatuan", hargaSatuan);
                                values.put("Diskon", diskon);
                                values.put("Stok", stok);
                                values.put("Pemasok", pemasok);
                                values.put("TanggalStok", tanggalStok);
                                values.put("WaktuStok", waktuStok);
                                values.put("Modal", modal);
                                values.put("Tipe", tipe);
                                values.put("_mp_", _mp_);

                                // Looks up the item by name and unit, both passed through
                                // Utils.valid into quoted literals.
                                cursor = db.rawQuery("SELECT * FROM tbbarang WHERE NamaBarang='" + Utils.valid(namaBarang) + "'" + "   AND Satuan='" + Utils.valid(satuan) + "'",null);
                                if((cursor!=null) && (cursor.moveToFirst())){
                                    // Existing item: all columns are overwritten, and its
                                    // variants, wholesale prices and stock corrections are deleted
                                    // so that the lines following in the file replace them.
                                    db.update("tbbarang", values, "NamaBarang=? AND Satuan=?", new String[] {namaBarang, satuan});
                                    db.delete("tbbarangvarian", "NamaBarang=? AND Satuan=?", new String[] {namaBarang, satuan});
                                    db.delete("tbhargagrosir", "NamaBarang=? AND Satuan=?", new String[] {namaBarang, satuan});
                                    db.delete("tbkoreksistok", "NamaBarang=? AND Satuan=?", new String[] {namaBarang, satuan});
                                    // A correction row is then written with Keterangan ~ax, the
                                    // import's start time, the imported stock and Koreksi 1. Its
                                    // Tipe is sTipe, so either BRG or empty.
                                    if (sTipe.isEmpty() || sTipe.equals("BRG")) {
                                        ContentValues values = new ContentValues();
                                        values.put("Tanggal", tgl);
                                        values.put("Waktu", wkt);
                                        values.put("Keterangan", "~ax");
                                        values.put("PrevNamaBarang", "");
                                        values.put("PrevSatuan", "");
                                        values.put("NamaBarang", namaBarang);
                                        values.put("Barcode", barcode);
                                        values.put("Satuan", satuan);
                                        values.put("HargaSatuan", hargaSatuan);
                                        values.put("Diskon", diskon);
                                        values.put("Stok", stok);
                                        values.put("Koreksi", 1);
                                        values.put("Pemasok", pemasok);
                                        values.put("Modal", modal);
                                        values.put("Tipe", sTipe);
                                        // IDExim is Utils.getTglWktEXIM, then idx padded to four
                                        // digits, then an md5 of a random number and
                                        // NotificationConfig.FirebaseId with its first four
                                        // characters dropped. The seventh ITEM record of a run
                                        // gets 0007 in the middle.
                                        values.put("IDExim", Utils.getTglWktEXIM() + String.format("%04d", idx) + Utils.md5(Utils.AngkaAcak(999999) + NotificationConfig.FirebaseId).substring(4));
                                        values.put("KodeCabang", GlobalVars.SETTING_KODECABANG);
                                        values.put("Username", GlobalVars.SETTING_USERNAME);
                                        values.put("bUpload", 2);
                                        values.put("_mp_", _mp_);

                                        db.insert("tbkoreksistok", null, values);
                                    }
                                } else {
                                    // New item: inserted only when the name is non-empty, together
                                    // with a correction row marked ~nx and dated at the file's
                                    // TanggalStok and WaktuStok.
                                    if (! namaBarang.isEmpty()) {
                                        db.insert("tbbarang", null, values);
                                        if (sTipe.isEmpty() || sTipe.equals("BRG")) {
                                            ContentValues values = new ContentValues();
                                            values.put("Tanggal", tanggalStok);
                                            values.put("Waktu", waktuStok);
                                            values.put("Keterangan", "~nx");
                                            values.put("PrevNamaBarang", "");
                                            values.put("PrevSatuan", "");
                                            values.put("NamaBarang", namaBarang);
                                            values.put("Barcode", barcode);
                                            values.put("Satuan", satuan);
                                            values.put("HargaSatuan", hargaSatuan);
                                            values.put("Diskon", diskon);
                                            values.put("Stok", stok);
                                            values.put("Koreksi", 1);
                                            values.put("Pemasok", pemasok);
                                            values.put("Modal", modal);
                                            values.put("Tipe", sTipe);
                                            values.put("IDExim", Utils.getTglWktEXIM() + String.format("%04d", idx) + Utils.md5(Utils.AngkaAcak(999999) + NotificationConfig.FirebaseId).substring(4));
                                            values.put("KodeCabang", GlobalVars.SETTING_KODECABANG);
                                            values.put("Username", GlobalVars.SETTING_USERNAME);
                                            values.put("bUpload", 2);
                                            values.put("_mp_", _mp_);

                                            db.insert("tbkoreksistok", null, values);
                                        }
                                    }
                                }

                                cursor.close();
                            }  else if (kolom[0].equals("GROSIR")) {
                                String konversiSatuan = kolom[1];
                                String qtyMin = kolom[2];
                                String qtyMax = kolom[3];
                                String hargaSatuan = kolom[4];

                                values = new ContentValues();
                                values.put("NamaBarang", namaBarang);
                                values.put("Satuan", satuan);
                                values.put("KonversiSatuan", konversiSatuan);
                                values.put("QtyMin", qtyMin);
                                values.put("QtyMax", qtyMax);
                                values.put("HargaSatuan", hargaSatuan);
                                values.put("Diskon", "");

                                db.insert("tbhargagrosir", null, values);
                            } else if (kolom[0].equals("VARIAN")) {
                                String urutVar = kolom[1];
                                String varian1 = kolom[2];
                                String varian2 = kolom[3];
                                String hargaSatuan = kolom[4];
                                String kodeCabang = kolom[5];
                                String stok = kolom[6];
                                String koreksi = kolom[7];

                                values = new ContentValues();
                                values.put("NamaBarang", namaBarang);
                                values.put("Satuan", satuan);
                                values.put("_urutvar", urutVar);
                                values.put("Varian1", varian1);
                                values.put("Varian2", varian2);
                                values.put("HargaSatuan", hargaSatuan);
                                values.put("Diskon", "");
                                values.put("KodeCabang", kodeCabang);
                                values.put("Stok", stok);
                                values.put("Koreksi", koreksi);

                                db.insert("tbbarangvarian", null, values);
                            } else if (kolom[0].equals("KOREKSI")) {
                                String tanggal = kolom[1];
                                String waktu = kolom[2];
                                String keterangan = kolom[3];
                                String prevNamaBarang = kolom[4];
                                String prevSatuan = kolom[5];
                                String namaBarangKoreksi = kolom[6];
                                String barcode = kolom[7];
                                String satuanKoreksi = kolom[8];
                                String hargaSatuan = kolom[9];
                                String diskon = kolom[10];
                                String stok = kolom[11];
                                String koreksi = kolom[12];
                                String pemasok = kolom[13];
                                String modal = kolom[14];
                                String tipe = kolom[15];
                                String idExim = kolom[16];
                                String kodeCabang = kolom[17];
                                String username = kolom[18];
                                String bUpload = kolom[19];
                                String _mp_ = "";
                                try {
                                    _mp_ = kolom[20];
                                } catch(Exception e) {
                                    _mp_ = "";
                                }

                                values = new ContentValues();
                                values.put("Tanggal", tanggal);
                                values.put("Waktu", waktu);
                                values.put("Keterangan", keterangan);
                                values.put("PrevNamaBarang", prevNamaBarang);
                                values.put("PrevSatuan", prevSatuan);
                                values.put("NamaBarang", namaBarangKoreksi);
                                values.put("Barcode", barcode);
                                values.put("Satuan", satuanKoreksi);
                                values.put("HargaSatuan", hargaSatuan);
                                values.put("Diskon", diskon);
                                values.put("Stok", stok);
                                values.put("Koreksi", koreksi);
                                values.put("Pemasok", pemasok);
                                values.put("Modal", modal);
                                values.put("Tipe", tipe);
                                values.put("IDExim", idExim);
                                values.put("KodeCabang", kodeCabang);
                                values.put("Username", username);
                                values.put("bUpload", bUpload);
                                values.put("_mp_", _mp_);

                                db.insert("tbkoreksistok", null, values);

                                values = new ContentValues();
                                values.put("Tipe", tipe);
                                db.update("tbbarang", values, "NamaBarang=? AND Satuan=?", new String[] {namaBarang, satuan});
                            }

                            // Published for every piece from awalItem onward; only ITEM records
                            // raise idx.
                            publishProgress(idx);
                        }
                        loop++;
                    }

                    dbhelper.close();
                } else {
                    formatsalah = true;
                }
            }

            return jumrec;
        }

        @Override
        public void onProgressUpdate(Integer... progress) { pDialog.setProgress(idx); }

        @Override
        public void onPostExecute(Integer result) {
            pDialog.dismiss();

            EximData.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Shows the format toast, or a snackbar and label with idx over jumrec, and
                    // then re-enables the buttons.
                    if (formatsalah) {
                        Toast.makeText(EximData.this, getResources().getString(R.string.exim_formattekstidaksesuai), Toast.LENGTH_LONG).show();
                    } else {
                        Snackbar.make(findViewById(android.R.id.content), getResources().getString(R.string.exim_importdaftarbarangselesai) + " (" + idx + "/" + jumrec + ")",
                                Snackbar.LENGTH_LONG).show();

                        lblProgressImportDaftarBarang.setText(idx + "/" + jumrec);
                    }

                    setEnable(true);
                }
            });
        }
    }

    /**
     * Imports sales notes from a tab-separated file whose first line starts with NOTA. Each NOTA
     * record is matched by IDExim. A match first has its old stock usage returned, then its
     * payments, items and variants removed; anything else is inserted. Customer details are saved
     * alongside. The BAYAR, ITEM and VARIAN lines after a note are attached to it and take stock
     * for the note's branch.
     */
    class BackgroundImportDaftarNota extends CoroutinesAsyncTask<Integer, Integer, Integer> {
        private ProgressDialog pDialog;
        Intent data;

        int jumrec = 0, idx = 0, err=0;
        boolean formatsalah=false, pesanUpgrade=false;
        DBHelper dbhelper=null;
        SQLiteDatabase db=null;
        Cursor cursor=null;
        ContentValues values=null;

        BackgroundImportDaftarNota(Intent datax){
            super();
            data=datax;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // Disables the text buttons and clears the note import label for this run.
            setEnable(false);
            lblProgressImportDaftarNota.setText("");
            pDialog = new ProgressDialog(EximData.this);
            pDialog.setMessage(getResources().getString(R.string.exim_importdaftarnota) + "...");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            pDialog.show();
        }

        @Override
        public Integer doInBackground(Integer... params) {

            Uri uri = data.getData();
            StringBuffer sb = new StringBuffer();

            // These locals outlive a single piece. kodeCabang from a NOTA line is read again by
            // the ITEM and VARIAN lines after it for the branch check.
            String tanggal="",waktu="",nama="",alamat="",telepon="";
            String bDiskon="",bPajak="",bInclusive="",bPajak2="",bOngkir="",bLainLain="",labelLainLain="";
            String diskon="",pajak="",pajak2="";
            String subtotal="",diskonrp="",pajakrp="",pajak2rp="",ongkir="",lainlain="",total="";
            String bayar="",catatan="",cetakstr="",idExim="",noNotaImport="",kodeCabang="",username="",bUpload="",bPesanan="";
            String _mp_="";

            String cek="";

            try {
                FileInputStream is = new FileInputStream(getContentResolver().openFileDescriptor(uri, "r").getFileDescriptor());
                BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                String line = "";
                while ((line = reader.readLine()) != null) {
                    sb.append(line).append("\n");
                }
                is.close();
            }catch(Exception e){}

            cek = sb.toString();

            // Each newline before NOTA, BAYAR, ITEM or VARIAN becomes the record separator, so
            // every such line is its own piece.
            cek = cek.replace("\nNOTA\t", pemisahBaris+"NOTA\t");
            cek = cek.replace("\nBAYAR\t", pemisahBaris+"BAYAR\t");
            cek = cek.replace("\nITEM\t", pemisahBaris+"ITEM\t");
            cek = cek.replace("\nVARIAN\t", pemisahBaris+"VARIAN\t");

            String recarr[] = cek.split(pemisahBaris);
            jumrec = recarr.length - 1; //tidak menghitung baris 1
            idx = 0;

            // Fewer than two pieces (the header row plus one record) imports nothing. No flag
            // is set, so the result shows 0/0.
            if (jumrec > 0) {

                //cek apakah import berasal dari file export pos yg benar
                jumrec = 0;

                String splrecarr[];
                String splvwarr[];
                String firstchar="";
                // Tag of the first line; only NOTA passes.
                try {
                    firstchar = recarr[0].split("\t")[0];
                }catch(Exception e){}
                int awal=0; //indeks NOTA pertama setelah baris judul
                // Counting pass over the pieces after index 0. A file from
                // BackgroundExportDaftarNota opens with the NOTA, BAYAR, ITEM and VARIAN heading
                // lines as pieces 0 to 3, so awal becomes 4 and those headings are never read as
                // data.
                if(firstchar.equals("NOTA"))
                    for(int i=0; i<recarr.length; i++)
                        if (i > 0){
                            splvwarr = recarr[i].trim().split("\t");
                            if(splvwarr[0].equals("NOTA")) {
                                jumrec++;
                                if(awal==0)
                                    awal=i;
                            }
                        }
                pDialog.setMax(jumrec);

                if(firstchar.equals("NOTA")){

                    //proses import
                    dbhelper = new DBHelper(EximData.this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
                    db = dbhelper.getWritableDatabase();

                    // __no, namabarang and satuank carry over to later pieces. BAYAR, ITEM and
                    // VARIAN lines use the __no of the last NOTA, and VARIAN lines use the name
                    // and unit of the last ITEM. Barcode stays empty and is used only for products
                    // created here.
                    String __no="",namabarang="",satuank="",Barcode="";

                    // Set by each ITEM line and read by the VARIAN lines after it, so variant
                    // stock is reduced only when the item's stock was.
                    Boolean sdhupdatestokproduk=true;

                    for(int i=0; i<recarr.length; i++){
                        if (i >= awal){

                            // Trimmed and split without a limit. A NOTA line must reach index 31,
                            // bPesanan, while _mp_ at index 32 is optional.
                            splrecarr = recarr[i].trim().split("\t");

                            for(int j=0; j<splrecarr.length; j++)
                                splrecarr[j]=splrecarr[j].trim();

                            if(splrecarr[0].equals("NOTA")){

                                idx++;

                                //import teks
                                tanggal = splrecarr[1];
                                waktu = splrecarr[2];
                                nama = splrecarr[3];
                                alamat = splrecarr[4];
                                telepon = splrecarr[5];
                                bDiskon = splrecarr[6];
                                bPajak = splrecarr[7];
                                bInclusive = splrecarr[8];
                                bPajak2 = splrecarr[9];
                                bOngkir = splrecarr[10];
                                bLainLain = splrecarr[11];
                                labelLainLain = splrecarr[12];
                                diskon = splrecarr[13];
                                pajak = splrecarr[14];
                                pajak2 = splrecarr[15];
                                subtotal = splrecarr[16];
                                diskonrp = splrecarr[17];
                                pajakrp = splrecarr[18];
                                pajak2rp = splrecarr[19];
                                ongkir = splrecarr[20];
                                lainlain = splrecarr[21];
                                total =  splrecarr[22];
                                bayar = splrecarr[23];
                                catatan = splrecarr[24];
                                cetakstr = splrecarr[25];
                                // The ID column carries IDExim, and NoNota is taken from the file
                                // as it is.
                                idExim = splrecarr[26];
                                noNotaImport = splrecarr[27];
                                kodeCabang = splrecarr[28];
                                username = splrecarr[29];
                                bUpload = splrecarr[30];
                                bPesanan = splrecarr[31];
                                _mp_ = "";
                                try {
                                    _mp_ = splrecarr[32];
                                }catch(Exception e){
                                }

                                values = new ContentValues();
                                values.put("NoCetak", 0); //cetak dimulai dari 0 lg
                                values.put("Tanggal", tanggal);
                                values.put("Waktu", waktu);
                                values.put("Nama", nama);
                                values.put("Alamat", alamat);
                                values.put("Telepon", telepon);
                                values.put("bDiskon", bDiskon);
                                values.put("bPajak", bPajak);
                                values.put("bInclusive", bInclusive);
                                values.put("bPajak2", bPajak2);
                                values.put("bOngkir", bOngkir);
                                values.put("bLainLain", bLainLain);
                                values.put("LabelLainLain", labelLainLain);
                                values.put("Diskon", diskon);
                                values.put("PajakPersen", pajak);
                                values.put("Pajak2Persen", pajak2);
                                values.put("SubTotal", subtotal);
                                values.put("DiskonRp", diskonrp);
                                values.put("PajakRp", pajakrp);
                                values.put("Pajak2Rp", pajak2rp);
                                values.put("Ongkir", ongkir);
                                values.put("LainLain", lainlain);
                                values.put("Total", total);
                                values.put("Bayar", bayar);
                                values.put("Catatan", catatan);
                                values.put("Cetak", cetakstr);
                                values.put("IDExim", idExim);
                                values.put("NoNota", noNotaImport);
                                values.put("KodeCabang", kodeCabang);
                                values.put("Username", username);
                                values.put("bUpload", bUpload);
                                values.put("bPesanan", bPesanan);
                                values.put("_mp_", _mp_);

                                // Looks up the note by IDExim, passed through Utils.valid into the
                                // quoted literal.
                                cursor=db.rawQuery("SELECT * FROM tbjual WHERE IDExim='"+Utils.valid(idExim)+"'",null);

                                if (cursor != null && cursor.moveToFirst()) {

                                    //update
                                    __no = cursor.getString(cursor.getColumnIndexOrThrow("_no"));

                                    // The note is overwritten first. The lookup cursor's Nama,
                                    // Alamat and Telepon are then passed on as prev_ values, so
                                    // the customer record can be matched on them.
                                    db.update("tbjual", values, "_no=?", new String[]{__no});

                                    //simpan nama/alamat/telepon sebelumnya
                                    String prevnama = cursor.getString(cursor.getColumnIndexOrThrow("Nama"));
                                    String prevalamat = cursor.getString(cursor.getColumnIndexOrThrow("Alamat"));
                                    String prevtelepon = cursor.getString(cursor.getColumnIndexOrThrow("Telepon"));

                                    //update/insert pelanggan
                                    Intent intent = new Intent(EximData.this, InputNota.class);
                                    // The Intent only carries the input_ and prev_ extras to
                                    // Utils.SimpanPelanggan; it is never started.
                                    intent.putExtra("input_nama",nama);
                                    intent.putExtra("input_alamat",alamat);
                                    intent.putExtra("input_telepon",telepon);
                                    intent.putExtra("prev_nama",prevnama);
                                    intent.putExtra("prev_alamat",prevalamat);
                                    intent.putExtra("prev_telepon",prevtelepon);
                                    Utils.SimpanPelanggan(intent,EximData.this, Utils.SIMPANPELANGGAN_TIPE_INPUTNOTA,true);

                                    //kembalikan stok produk dari item lama nota ini
                                    if(GlobalVars.SETTING_KODECABANG.equals(kodeCabang) || kodeCabang.isEmpty()) {
                                        // Returns the stock the old items took, but only for this
                                        // device's branch or an empty branch. Each matching
                                        // tbbarang row gains the summed QtyK of the note's old
                                        // items with that name and unit. The exception is when a
                                        // correction with non-zero Koreksi for the item and branch
                                        // is dated at or after the note. Stock 30 with old QtyK 5
                                        // becomes 35, before the new ITEM lines subtract again.
                                        db.execSQL("UPDATE tbbarang SET Stok=Stok+(SELECT IFNULL(SUM(QtyK),0) " +
                                                "               FROM tbjualitem " +
                                                "               WHERE _no='" + __no + "' " +
                                                "                 AND NamaBarang=tbbarang.NamaBarang " +
                                                "                 AND SatuanK=tbbarang.Satuan " +
                                                "               GROUP BY NamaBarang, SatuanK) " +
                                                "WHERE EXISTS (SELECT tbjual.IDExim " +
                                                "              FROM tbjual, tbjualitem " +
                                                "              WHERE tbjualitem._no='" + __no + "' " +
                                                "                AND tbjualitem.NamaBarang=tbbarang.NamaBarang " +
                                                "                AND tbjualitem.SatuanK=tbbarang.Satuan " +
                                                "                AND tbjualitem._no=tbjual._no " +
                                                "                AND NOT EXISTS (SELECT tbK.IDExim FROM tbkoreksistok tbK WHERE tbK.NamaBarang=tbjualitem.NamaBarang AND tbK.Satuan=tbjualitem.SatuanK AND tbK.KodeCabang=tbjual.KodeCabang AND tbK.Koreksi<>0 AND (tbK.Tanggal||tbK.Waktu)>=(tbjual.Tanggal||tbjual.Waktu)) " +
                                                "              GROUP BY NamaBarang, SatuanK) ;"
                                        );

                                        // Variant stock of the old items is returned the same way,
                                        // through Utils.updateStokVarianPerNota with the plus
                                        // sign.
                                        Utils.updateStokVarianPerNota(EximData.this, "tbjual", __no, "+");
                                    }

                                    //delete bayar
                                    db.delete("tbjualbayar", "_no=?", new String[]{__no});

                                    //delete item
                                    db.delete("tbjualitem", "_no=?", new String[]{__no});

                                    //delete varian
                                    db.delete("tbjualitemvarian", "_no=?", new String[]{__no});
                                }else{

                                    //insert
                                    db.insert("tbjual",null,values);

                                    //update/insert pelanggan
                                    Intent intent = new Intent(EximData.this, InputNota.class);
                                    // The new customer details go in the input_ extras, and the
                                    // previous ones in the prev_ extras.
                                    intent.putExtra("input_nama",nama);
                                    intent.putExtra("input_alamat",alamat);
                                    intent.putExtra("input_telepon",telepon);
                                    // A new note has no earlier customer, so the prev_ extras are
                                    // empty.
                                    intent.putExtra("prev_nama","");
                                    intent.putExtra("prev_alamat","");
                                    intent.putExtra("prev_telepon","");
                                    Utils.SimpanPelanggan(intent,EximData.this, Utils.SIMPANPELANGGAN_TIPE_INPUTNOTA,true);

                                    // For a new note, the rowid is read with last_insert_rowid
                                    // after the customer is saved. If no row comes back, __no is
                                    // empty.
                                    cursor = db.rawQuery("SELECT last_insert_rowid() _last FROM tbjual", null);
                                    if (cursor != null && cursor.moveToFirst())
                                        __no = cursor.getString(cursor.getColumnIndexOrThrow("_last"));
                                    else
                                        __no = "";
                                }
                                cursor.close();

                                // An empty __no counts as a failure in err and is subtracted from
                                // the success count.
                                if(__no.isEmpty())
                                    err++;

                                // Utils.catatTanggalRecalcByNoTransaksi is called for each NOTA
                                // with the sales type and its __no.
                                Utils.catatTanggalRecalcByNoTransaksi(EximData.this, Utils.MATransaksi.Jual, __no);
                            }else if(splrecarr[0].equals("BAYAR")){

                                // BAYAR: amount, date, note, change and online id, inserted under
                                // the current note's __no.
                                bayar = splrecarr[1];
                                tanggal = splrecarr[2];
                                catatan = splrecarr[3];
                                String kembali = splrecarr[4];
                                String id_ol = splrecarr[5];

                                values = new ContentValues();
                                values.put("_no", __no);
                                values.put("Bayar", bayar);
                                values.put("Tanggal", tanggal);
                                values.put("Catatan", catatan);
                                values.put("Kembali", kembali);
                                values.put("id_ol", id_ol);
                                db.insert("tbjualbayar",null,values);
                            }else if(splrecarr[0].equals("ITEM")){

                                //update stok produk
                                if(splrecarr.length>=11){

                                    // ITEM lines need at least 11 fields, up to QtyK; SatuanK at
                                    // index 11 is optional. Shorter lines are skipped and set
                                    // pesanUpgrade.
                                    String urutanItem = splrecarr[1];
                                    namabarang = splrecarr[2];
                                    String qty = splrecarr[3];
                                    String sat = splrecarr[4];
                                    String hargasatuan = splrecarr[5];
                                    String diskonitem = splrecarr[6];
                                    String totalharga = splrecarr[7];
                                    String totalhargaNet = splrecarr[8];
                                    String catatanitem =splrecarr[9];
                                    String qtyk = splrecarr[10];

                                    satuank="";
                                    try {
                                        satuank = splrecarr[11];
                                    }catch(Exception e){}

                                    //simpan item
                                    values = new ContentValues();
                                    values.put("_no", __no);
                                    values.put("UrutanItem", urutanItem);
                                    values.put("NamaBarang", namabarang);
                                    values.put("Qty", qty);
                                    values.put("Satuan", sat);
                                    values.put("HargaSatuan", hargasatuan);
                                    values.put("Diskon", diskonitem);
                                    values.put("JumlahHarga", totalharga);
                                    values.put("JumlahHargaNET", totalhargaNet);
                                    values.put("CatatanItem", catatanitem);
                                    values.put("QtyK", qtyk);
                                    values.put("SatuanK", satuank);
                                    values.put("HPPK", 0);
                                    // HPPK and bHPPKModalAwal start at 0 for imported items.
                                    values.put("bHPPKModalAwal", 0);
                                    db.insert("tbjualitem",null,values);

                                    //produk
                                    cursor=db.rawQuery("SELECT * FROM tbbarang WHERE NamaBarang='"+Utils.valid(namabarang)+"' AND Satuan='"+Utils.valid(satuank)+"'",null);
                                    // A product missing under this name and stock unit is created
                                    // with zero stock and cost. Its price is the line price spread
                                    // over the stock units: 2 boxes at 60000 with QtyK 24 give
                                    // 60000 * 2 / 24 = 5000. A QtyK of 0 makes the double division
                                    // yield Infinity or NaN rather than throw.
                                    if (!(cursor != null && cursor.moveToFirst()) && !namabarang.isEmpty()) {
                                        values = new ContentValues();
                                        values.put("NamaBarang", namabarang);
                                        values.put("Barcode", Barcode);
                                        values.put("Satuan", satuank);
                                        values.put("HargaSatuan", Double.valueOf(hargasatuan) * Double.valueOf(qty) / Double.valueOf(qtyk));
                                        values.put("Diskon", diskonitem);
                                        values.put("Stok", 0);
                                        values.put("Pemasok", "");
                                        values.put("TanggalStok", GlobalVars.TGLBAHEULA);
                                        values.put("WaktuStok", "00:00:00");
                                        values.put("Modal", 0);
                                        values.put("Tipe", "");
                                        values.put("_mp_", "");
                                        db.insert("tbbarang", null, values);
                                    }
                                    cursor.close();

                                    if(GlobalVars.SETTING_KODECABANG.equals(kodeCabang) || kodeCabang.isEmpty()) {

                                        // sdhupdatestokproduk is false when
                                        // Utils.cekAdaKoreksiStokSetelahNotaIni finds a correction
                                        // after this note; the result is logged at error level.
                                        sdhupdatestokproduk = !Utils.cekAdaKoreksiStokSetelahNotaIni(EximData.this, "tbjual", __no, namabarang, satuank);
                                        Log.e("EximData", "Import Nota: " + sdhupdatestokproduk);

                                        // Stock drops by QtyK, which is placed as quoted text that
                                        // SQLite converts during the subtraction: stock 35 minus
                                        // '5.0' gives 30.
                                        if (sdhupdatestokproduk) {
                                            db.execSQL("UPDATE tbbarang SET Stok=Stok-'" + Utils.valid(qtyk) + "' " +
                                                    "WHERE NamaBarang='" + Utils.valid(namabarang) + "' " +
                                                    "  AND Satuan='" + Utils.valid(satuank) + "'");
                                        }
                                    }else{
                                        // Notes from another branch leave stock alone and reset
                                        // the flag to true.
                                        sdhupdatestokproduk=true;
                                    }

                                }else{
                                    if(!pesanUpgrade)
                                        pesanUpgrade=true;
                                    sdhupdatestokproduk=true;
                                }
                            }else if(splrecarr[0].equals("VARIAN")){

                                //update stok varian
                                String urutanItem = splrecarr[1];
                                String _urutvar = splrecarr[2];
                                String Varian1 = splrecarr[3];
                                String Varian2 = splrecarr[4];
                                String Qty = splrecarr[5];

                                //simpan varian
                                values = new ContentValues();
                                values.put("_no", __no);
                                values.put("UrutanItem", urutanItem);
                                values.put("_urutvar", _urutvar);
                                values.put("Varian1", Varian1);
                                values.put("Varian2", Varian2);
                                values.put("Qty", Qty);
                                db.insert("tbjualitemvarian",null,values);

                                // Variant stock for the last ITEM's name and unit drops by the
                                // quantity, for the note's own branch. The same branch rule
                                // applies, and the drop happens only when the item's stock was
                                // reduced.
                                if(GlobalVars.SETTING_KODECABANG.equals(kodeCabang) || kodeCabang.isEmpty()) {

                                    if (sdhupdatestokproduk) {
                                        db.execSQL("UPDATE tbbarangvarian SET Stok=Stok-'" + Utils.valid(Qty) + "' " +
                                                "WHERE NamaBarang='" + Utils.valid(namabarang) + "' " +
                                                "  AND Satuan='" + Utils.valid(satuank) + "' " +
                                                "  AND Varian1='" + Utils.valid(Varian1) + "' " +
                                                "  AND Varian2='" + Utils.valid(Varian2) + "' " +
                                                "  AND KodeCabang='" + Utils.valid(kodeCabang) + "'");
                                    }
                                }
                            }

                            // update progress bar
                            publishProgress(idx);
                        }
                    }

                    dbhelper.close();

                }else{
                    //jika file tidak sesuai
                    formatsalah=true;
                }
            }

            return jumrec;
        }

        @Override
        public void onProgressUpdate(Integer... progress) {
            // Reads idx, so the bar counts notes rather than the child lines in between.
            pDialog.setProgress(idx);
        }

        @Override
        public void onPostExecute(Integer result) {
            this.pDialog.dismiss();
            runOnUiThread(new Runnable() {public void run() {

                // Format toast first, then the column-count toast; otherwise successes over total
                // with any failure count. For example, idx 5 with err 1 and jumrec 5 shows 4/5,
                // followed by the failure text and 1.
                if(formatsalah) {
                    Toast.makeText(EximData.this, getResources().getString(R.string.exim_formattekstidaksesuai), Toast.LENGTH_LONG).show();
                }else if(pesanUpgrade){
                    Toast.makeText(EximData.this, getResources().getString(R.string.exim_itemcolcount), Toast.LENGTH_LONG).show();
                }else{
                    String tipe = "";
                    if (err > 0) {
                        tipe = " "+getResources().getString(R.string.exim_gagal)+" "+err;
                    }


                    Snackbar.make(findViewById(android.R.id.content), getResources().getString(R.string.exim_importdaftarnotaselesai) + " ("+(idx-err)+"/"+jumrec+tipe+")", Snackbar.LENGTH_LONG).show();
                    lblProgressImportDaftarNota.setText((idx-err)+"/"+jumrec+tipe);
                }

                setEnable(true);

            }});
        }
    }

    /**
     * Writes every item to Export Data/Item.txt. Each item gets one ITEM line, optionally followed
     * by its GROSIR lines, its VARIAN lines when the variant feature is on, and always its KOREKSI
     * lines, in the layout BackgroundImportDaftarBarang reads. Each child line directly follows
     * its item, because the importer attaches it to the last ITEM it saw.
     */
    class BackgroundExportDaftarBarang extends CoroutinesAsyncTask<Integer, Integer, Integer> {
        private ProgressDialog pDialog;
        int jumrec=0,idx=0;
        boolean bExportGrosir = true;

        DBHelper dbhelper=null;
        SQLiteDatabase db=null;
        Cursor cursor=null,cursorgrosir=null,cursorvarian=null,cursorkoreksi=null;

        /**
         * ExportGrosir decides whether wholesale price lines are written; the dialog in onCreate
         * passes in the user's choice.
         */
        BackgroundExportDaftarBarang(boolean ExportGrosir) {
            super();
            this.bExportGrosir = ExportGrosir;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // Disables the text buttons and clears the item export label until the new count is
            // ready.
            setEnable(false);
            lblProgressExportDaftarBarang.setText("");
            pDialog = new ProgressDialog(EximData.this);
            pDialog.setMessage(getResources().getString(R.string.exim_exportdaftarbarang)+"...");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            pDialog.show();
        }

        @Override
        public Integer doInBackground(Integer... args) {
            // These locals are reused for unrelated columns. In ITEM lines, xidexim holds
            // WaktuStok, xharga the discount and xbupload _mp_; in KOREKSI lines, xname holds the
            // date and xbarcode the time. Which column a variable lands in is fixed by the
            // concatenation order.
            String xname,xbarcode,xsatuan,xstokterakhir,xpemasok,xidexim,xbupload,xharga,xukurantipe;
            double xhargasatuan=0d,xjumlah=0d,xlimitterendah=0d,xmodal=0d,xkoreksi=0d;

            String tagihan="";
            // Heading lines come first, one per tag that will be written. The GROSIR heading
            // appears only when wholesale lines are exported, and the VARIAN heading only when the
            // variant feature is on.
            tagihan += "ITEM\tNama Barang\tBarcode\tSatuan\tHarga Satuan\tDiskon\tStok\tPemasok\tTanggal\tWaktu\tModal\tTipe\t_mp_\n";
            if (bExportGrosir)
                tagihan += "GROSIR\tKonversi\tMin\tMax\tHarga\tDiskon\n";
            if (GlobalVars.SETTINGLAIN_FITURVARIAN) {
                tagihan += "VARIAN\t_urutvar\tVarian1\tVarian2\tHarga\tKodeCabang\tStok\n";
            }
            tagihan += "KOREKSI\tTanggal\tWaktu\tKeterangan\tPrevNamaBarang\tPrevSatuan\tNamaBarang\tBarcode\tSatuan\tHargaSatuan\tDiskon\tStok\tKoreksi\tPemasok\tModal\tTipe\tIDExim\tKodeCabang\tUsername\tbUpload\t_mp_\n";

            dbhelper = new DBHelper(EximData.this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
            db = dbhelper.getWritableDatabase();

            idx=0;
            jumrec=0;
            // Counts all items. Zero skips the file and the share, and leads to the no-data toast.
            cursor = db.rawQuery("SELECT COUNT(*) jumrec FROM tbbarang", null);
            if (cursor != null && cursor.moveToFirst())
                jumrec = cursor.getInt(cursor.getColumnIndexOrThrow("jumrec"));
            cursor.close();

            pDialog.setMax(jumrec);
            if (jumrec > 0) {
                cursor = db.rawQuery("SELECT * FROM tbbarang ORDER BY NamaBarang, Satuan", null);
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        idx++;
                        xname=cursor.getString(cursor.getColumnIndexOrThrow("NamaBarang"));
                        xbarcode=cursor.getString(cursor.getColumnIndexOrThrow("Barcode"));
                        xsatuan=cursor.getString(cursor.getColumnIndexOrThrow("Satuan"));
                        xhargasatuan = cursor.getDouble(cursor.getColumnIndexOrThrow("HargaSatuan"));
                        xharga=cursor.getString(cursor.getColumnIndexOrThrow("Diskon"));
                        xjumlah = cursor.getDouble(cursor.getColumnIndexOrThrow("Stok"));
                        xpemasok=cursor.getString(cursor.getColumnIndexOrThrow("Pemasok"));
                        xstokterakhir=cursor.getString(cursor.getColumnIndexOrThrow("TanggalStok"));
                        xidexim=cursor.getString(cursor.getColumnIndexOrThrow("WaktuStok"));
                        xmodal = cursor.getDouble(cursor.getColumnIndexOrThrow("Modal"));
                        xukurantipe = cursor.getString(cursor.getColumnIndexOrThrow("Tipe"));
                        xbupload=cursor.getString(cursor.getColumnIndexOrThrow("_mp_"));

                        // ITEM line with 13 fields, ordered to match the indices the importer
                        // reads, from name at 1 to _mp_ at 12. Doubles print with a decimal part,
                        // such as 2500.0.
                        tagihan += "ITEM"
                                +"\t"+xname
                                +"\t"+xbarcode
                                +"\t"+xsatuan
                                +"\t"+xhargasatuan
                                +"\t"+xharga
                                +"\t"+xjumlah
                                +"\t"+xpemasok
                                +"\t"+xstokterakhir
                                +"\t"+xidexim
                                +"\t"+xmodal
                                +"\t"+xukurantipe
                                +"\t"+xbupload+"\n";

                        // Harga grosir
                        if (bExportGrosir) {
                            // Wholesale lines for this item's name and unit, passed through
                            // Utils.valid into quoted literals.
                            cursorgrosir = db.rawQuery("SELECT * FROM tbhargagrosir WHERE NamaBarang='" + Utils.valid(cursor.getString(cursor.getColumnIndexOrThrow("NamaBarang"))) + "'   AND Satuan='" + Utils.valid(cursor.getString(cursor.getColumnIndexOrThrow("Satuan"))) + "'", null);
                            if (cursorgrosir != null && cursorgrosir.moveToFirst()) {
                                do {
                                    xname=cursorgrosir.getString(cursorgrosir.getColumnIndexOrThrow("KonversiSatuan"));
                                    xjumlah=cursorgrosir.getDouble(cursorgrosir.getColumnIndexOrThrow("QtyMin"));
                                    xlimitterendah=cursorgrosir.getDouble(cursorgrosir.getColumnIndexOrThrow("QtyMax"));
                                    xhargasatuan=cursorgrosir.getDouble(cursorgrosir.getColumnIndexOrThrow("HargaSatuan"));
                                    xharga=cursorgrosir.getString(cursorgrosir.getColumnIndexOrThrow("Diskon"));
                                    tagihan += "GROSIR"
                                            +"\t"+xname
                                            +"\t"+xjumlah
                                            +"\t"+xlimitterendah
                                            +"\t"+xhargasatuan
                                            +"\t"+xharga+"\n";
                                } while (cursorgrosir.moveToNext());
                            }
                            cursorgrosir.close();
                        }

                        // Harga Varian
                        if (GlobalVars.SETTINGLAIN_FITURVARIAN) {
                            String o="",v1="",k="",_uv="";
                            double jml=0;
                            // Variant lines carry eight fields, with Koreksi in the last place,
                            // which the importer reads at index 7.
                            cursorvarian = db.rawQuery("SELECT * FROM tbbarangvarian WHERE NamaBarang='" + Utils.valid(cursor.getString(cursor.getColumnIndexOrThrow("NamaBarang"))) + "'   AND Satuan='" + Utils.valid(cursor.getString(cursor.getColumnIndexOrThrow("Satuan"))) + "'", null);
                            if (cursorvarian != null && cursorvarian.moveToFirst()) {
                                do {
                                    _uv=cursorvarian.getString(cursorvarian.getColumnIndexOrThrow("_urutvar"));
                                    o=cursorvarian.getString(cursorvarian.getColumnIndexOrThrow("Varian1"));
                                    v1=cursorvarian.getString(cursorvarian.getColumnIndexOrThrow("Varian2"));
                                    xhargasatuan=cursorvarian.getDouble(cursorvarian.getColumnIndexOrThrow("HargaSatuan"));
                                    k=cursorvarian.getString(cursorvarian.getColumnIndexOrThrow("KodeCabang"));
                                    jml=cursorvarian.getDouble(cursorvarian.getColumnIndexOrThrow("Stok"));
                                    xkoreksi=cursorvarian.getDouble(cursorvarian.getColumnIndexOrThrow("Koreksi"));
                                    tagihan += "VARIAN"
                                            +"\t"+_uv
                                            +"\t"+o
                                            +"\t"+v1
                                            +"\t"+xhargasatuan
                                            +"\t"+k
                                            +"\t"+jml
                                            +"\t"+xkoreksi
                                            +"\n";
                                } while (cursorvarian.moveToNext());
                            }
                            cursorvarian.close();
                        }

                        // Koreksi stok
                        cursorkoreksi = db.rawQuery("SELECT * FROM tbkoreksistok WHERE NamaBarang='" + Utils.valid(cursor.getString(cursor.getColumnIndexOrThrow("NamaBarang"))) + "'   AND Satuan='" + Utils.valid(cursor.getString(cursor.getColumnIndexOrThrow("Satuan"))) + "'", null);
                        if (cursorkoreksi != null && cursorkoreksi.moveToFirst()) {
                            do {
                                xname=cursorkoreksi.getString(cursorkoreksi.getColumnIndexOrThrow("Tanggal"));
                                xbarcode=cursorkoreksi.getString(cursorkoreksi.getColumnIndexOrThrow("Waktu"));
                                xsatuan=cursorkoreksi.getString(cursorkoreksi.getColumnIndexOrThrow("Keterangan"));
                                String pname = cursorkoreksi.getString(cursorkoreksi.getColumnIndexOrThrow("PrevNamaBarang"));
                                String psatuan = cursorkoreksi.getString(cursorkoreksi.getColumnIndexOrThrow("PrevSatuan"));
                                String kname = cursorkoreksi.getString(cursorkoreksi.getColumnIndexOrThrow("NamaBarang"));
                                String kbarcode = cursorkoreksi.getString(cursorkoreksi.getColumnIndexOrThrow("Barcode"));
                                String ksatuan = cursorkoreksi.getString(cursorkoreksi.getColumnIndexOrThrow("Satuan"));
                                xhargasatuan = cursorkoreksi.getDouble(cursorkoreksi.getColumnIndexOrThrow("HargaSatuan"));
                                xharga=cursorkoreksi.getString(cursorkoreksi.getColumnIndexOrThrow("Diskon"));
                                xjumlah = cursorkoreksi.getDouble(cursorkoreksi.getColumnIndexOrThrow("Stok"));
                                xlimitterendah = cursorkoreksi.getDouble(cursorkoreksi.getColumnIndexOrThrow("Koreksi"));
                                xpemasok=cursorkoreksi.getString(cursorkoreksi.getColumnIndexOrThrow("Pemasok"));
                                xmodal = cursorkoreksi.getDouble(cursorkoreksi.getColumnIndexOrThrow("Modal"));
                                String ktipe = cursorkoreksi.getString(cursorkoreksi.getColumnIndexOrThrow("Tipe"));
                                xidexim=cursorkoreksi.getString(cursorkoreksi.getColumnIndexOrThrow("IDExim"));
                                String kcabang = cursorkoreksi.getString(cursorkoreksi.getColumnIndexOrThrow("KodeCabang"));
                                String kusername = cursorkoreksi.getString(cursorkoreksi.getColumnIndexOrThrow("Username"));
                                int bupload=cursorkoreksi.getInt(cursorkoreksi.getColumnIndexOrThrow("bUpload"));
                                String kind=cursorkoreksi.getString(cursorkoreksi.getColumnIndexOrThrow("_mp_"));
                                tagihan += "KOREKSI"
                                        +"\t"+xname
                                        +"\t"+xbarcode
                                        +"\t"+xsatuan
                                        +"\t"+pname
                                        +"\t"+psatuan
                                        +"\t"+kname
                                        +"\t"+kbarcode
                                        +"\t"+ksatuan
                                        +"\t"+xhargasatuan
                                        +"\t"+xharga
                                        +"\t"+xjumlah
                                        +"\t"+xlimitterendah
                                        +"\t"+xpemasok
                                        +"\t"+xmodal
                                        +"\t"+ktipe
                                        +"\t"+xidexim
                                        +"\t"+kcabang
                                        +"\t"+kusername
                                        +"\t"+bupload
                                        +"\t"+kind
                                        +"\n";
                            } while (cursorkoreksi.moveToNext());
                        }
                        cursorkoreksi.close();

                        publishProgress(idx);
                    } while (cursor.moveToNext());
                }
                cursor.close();
                dbhelper.close();

                // save teks
                Utils.saveTeks(EximData.this, "Export Data", "Item.txt", tagihan);

                // export to other Apps...
                File newFile = new File(getExternalFilesDir(null), File.separator +
                        "Export Data" + "/Item.txt" );
                // The file name is fixed, so each run writes Item.txt again, and the share path is
                // built from the same folder and name.
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.setType("text/*");
                shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(
                        getApplicationContext(), getPackageName() + ".fileprovider", newFile));
                startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.share_using)));
            } // if jumrec
            return null;
        }

        @Override
        public void onProgressUpdate(Integer... progress) {
            // The bar counts items; their child lines do not move it.
            pDialog.setProgress(idx);
        }

        @Override
        public void onPostExecute(Integer results) {
            // Shows written over counted on the item export label or the no-data toast, then
            // re-enables the buttons.
            pDialog.dismiss();
            runOnUiThread(new Runnable() {
                public void run() {
                    if (jumrec > 0) {
                        lblProgressExportDaftarBarang.setText(idx+"/"+jumrec);
                    } else {
                        Toast.makeText(EximData.this, getResources().getString(R.string.exim_tidakadadata), Toast.LENGTH_LONG).show();
                    }
                    setEnable(true);
                } //public void run()
            }); //runOnUiThread
        } //public void onPostExecute
    }

    /**
     * Writes the sales notes in the sales range to a tab-separated text file in the layout
     * BackgroundImportDaftarNota reads. Each NOTA line is followed by its BAYAR lines, then its
     * ITEM lines, and each ITEM is followed by its VARIAN lines. The range is captured when the
     * task object is created.
     */
    class BackgroundExportDaftarNota extends CoroutinesAsyncTask<Integer, Integer, Integer> {

        int jumrec=0;
        int idx=0;
        String jualDari=txtDari.getText().toString();
        String jualSampai=txtSampai.getText().toString();
        DBHelper dbhelper = null;
        SQLiteDatabase db = null;
        Cursor cursor = null;
        Cursor cursorbayar = null;
        Cursor cursoritem = null;
        Cursor cursorvarian = null;
        private ProgressDialog pDialog;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // Disables the text buttons and clears the note export label before the progress
            // dialog appears.
            setEnable(false);
            lblProgressExportDaftarNota.setText("");
            pDialog = new ProgressDialog(EximData.this);
            pDialog.setMessage(getResources().getString(
                    R.string.exim_exportdaftarnota) + "...");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            pDialog.show();
        }

        @Override
        public Integer doInBackground(Integer... params) {

            String teks = "";
            // Heading lines for all four tags. The importer only checks that the first starts with
            // NOTA, and its start index steps over the other three.
            teks = teks + "NOTA\tTanggal\tWaktu\tNama\tAlamat\tTelepon\t" +
                    "bDiskon\tbPajak\tbInclusive\tbPajak2\tbOngkir\tbLainLain\tLabelLainLain\t" +
                    "Diskon\tPajakPersen\tPajak2Persen\tSubTotal\tDiskonRp\tPajakRp\tPajak2Rp\t" +
                    "Ongkir\tLainLain\tTotal\tBayar\tCatatan\tCetak\tID\t" +
                    "NoNota\tKodeCabang\tUsername\tbUpload\tbPesanan\t_mp_\n";
            teks = teks + "BAYAR\tBayar\tTanggal\tCatatan\tKembali\tid_ol\n";
            teks = teks + "ITEM\tUrutan Item\tNama Barang\tQty\tSatuan\tHarga Satuan\t" +
                    "Diskon\tJumlah Harga\tJumlah NET\tCatatan Item\tQtyK\tSatuanK\n";
            teks = teks + "VARIAN\tUrutan Item\t_urutvar\tVarian1\tVarian2\tQty\n";


            dbhelper = new DBHelper(EximData.this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
            db = dbhelper.getWritableDatabase();
            idx=0;
            jumrec = 0;
            // Counts notes in the inclusive range with bound parameters; zero skips the file.
            cursor = db.rawQuery("SELECT COUNT(*) jumrec FROM tbjual " +
                    "WHERE Tanggal>=?   AND Tanggal<=?",
                    new String[]{Utils.indoDateToDBDate(jualDari).replace("/", "-"),
                            Utils.indoDateToDBDate(jualSampai).replace("/", "-")});
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    jumrec = cursor.getInt(cursor.getColumnIndexOrThrow("jumrec"));
                }
            }
            cursor.close();
            pDialog.setMax(jumrec);
            if (jumrec>0) {

                cursor = db.rawQuery("SELECT * FROM tbjual " +
                        "WHERE Tanggal>=?   AND Tanggal<=? ORDER BY Tanggal, Waktu",
                        new String[]{Utils.indoDateToDBDate(jualDari).replace("/", "-"),
                                Utils.indoDateToDBDate(jualSampai).replace("/", "-")});
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        do {
                            idx++;
                            String Tanggal = cursor.getString(cursor.getColumnIndexOrThrow("Tanggal"));
                            String Waktu = cursor.getString(cursor.getColumnIndexOrThrow("Waktu"));
                            String Nama = cursor.getString(cursor.getColumnIndexOrThrow("Nama"));
                            String Alamat = cursor.getString(cursor.getColumnIndexOrThrow("Alamat"));
                            String Telepon = cursor.getString(cursor.getColumnIndexOrThrow("Telepon"));
                            int bDiskon = cursor.getInt(cursor.getColumnIndexOrThrow("bDiskon"));
                            int bPajak = cursor.getInt(cursor.getColumnIndexOrThrow("bPajak"));
                            int bInclusive = cursor.getInt(cursor.getColumnIndexOrThrow("bInclusive"));
                            int bPajak2 = cursor.getInt(cursor.getColumnIndexOrThrow("bPajak2"));
                            int bOngkir = cursor.getInt(cursor.getColumnIndexOrThrow("bOngkir"));
                            int bLainLain = cursor.getInt(cursor.getColumnIndexOrThrow("bLainLain"));
                            String LabelLainLain = cursor.getString(cursor.getColumnIndexOrThrow("LabelLainLain"));
                            String Diskon = cursor.getString(cursor.getColumnIndexOrThrow("Diskon"));
                            String PajakPersen = cursor.getString(cursor.getColumnIndexOrThrow("PajakPersen"));
                            String Pajak2Persen = cursor.getString(cursor.getColumnIndexOrThrow("Pajak2Persen"));
                            double SubTotal = cursor.getDouble(cursor.getColumnIndexOrThrow("SubTotal"));
                            double DiskonRp = cursor.getDouble(cursor.getColumnIndexOrThrow("DiskonRp"));
                            double PajakRp = cursor.getDouble(cursor.getColumnIndexOrThrow("PajakRp"));
                            double Pajak2Rp = cursor.getDouble(cursor.getColumnIndexOrThrow("Pajak2Rp"));
                            double Ongkir = cursor.getDouble(cursor.getColumnIndexOrThrow("Ongkir"));
                            double LainLain = cursor.getDouble(cursor.getColumnIndexOrThrow("LainLain"));
                            double Total = cursor.getDouble(cursor.getColumnIndexOrThrow("Total"));
                            double Bayar = cursor.getDouble(cursor.getColumnIndexOrThrow("Bayar"));
                            String Catatan = cursor.getString(cursor.getColumnIndexOrThrow("Catatan"));
                            int Cetak = cursor.getInt(cursor.getColumnIndexOrThrow("Cetak"));
                            String IDExim = cursor.getString(cursor.getColumnIndexOrThrow("IDExim"));
                            String NoNota = cursor.getString(cursor.getColumnIndexOrThrow("NoNota"));
                            String KodeCabang = cursor.getString(cursor.getColumnIndexOrThrow("KodeCabang"));
                            String Username = cursor.getString(cursor.getColumnIndexOrThrow("Username"));
                            String bUpload = cursor.getString(cursor.getColumnIndexOrThrow("bUpload"));
                            String bPesanan = cursor.getString(cursor.getColumnIndexOrThrow("bPesanan"));
                            String _mp_ = cursor.getString(cursor.getColumnIndexOrThrow("_mp_"));
                            // NOTA line of 33 fields in header order, which is also the order of
                            // the importer's indices 1 to 32. Amounts are doubles and print with a
                            // decimal part.
                            teks = teks + "NOTA\t" + Tanggal + "\t" + Waktu+ "\t" + Nama+ "\t" +
                                    Alamat+ "\t" + Telepon+ "\t" + bDiskon+ "\t" + bPajak+ "\t" +
                                    bInclusive+ "\t" + bPajak2+ "\t" + bOngkir+ "\t" + bLainLain+ "\t" +
                                    LabelLainLain+ "\t" + Diskon+ "\t" + PajakPersen+ "\t" +
                                    Pajak2Persen+ "\t" + SubTotal+ "\t" + DiskonRp+ "\t" + PajakRp+ "\t" +
                                    Pajak2Rp+ "\t" + Ongkir+ "\t" + LainLain+ "\t" + Total+ "\t" +
                                    Bayar+ "\t" + Catatan+ "\t" + Cetak+ "\t" + IDExim+ "\t" + NoNota+ "\t" +
                                    KodeCabang+ "\t" + Username+ "\t" + bUpload+ "\t" + bPesanan+ "\t" +
                                    _mp_+ "\n";


                            // Payments follow their note, and the payment row's _id goes out in
                            // the id_ol column.
                            cursorbayar = db.rawQuery(
                                    "SELECT * FROM tbjualbayar " +
                                            "WHERE _no='" + cursor.getString(cursor
                                            .getColumnIndexOrThrow("_no")) +
                                            "'", null);
                            if (cursorbayar != null) {
                                if (cursorbayar.moveToFirst()) {
                                    do {
                                        double Bayarx = cursorbayar.getDouble(cursorbayar
                                                .getColumnIndexOrThrow("Bayar"));
                                        String Tanggalx = cursorbayar.getString(cursorbayar
                                                .getColumnIndexOrThrow("Tanggal"));
                                        String Catatanx = cursorbayar.getString(cursorbayar
                                                .getColumnIndexOrThrow("Catatan"));
                                        String Kembalix = cursorbayar.getString(cursorbayar
                                                .getColumnIndexOrThrow("Kembali"));
                                        String _idx = cursorbayar.getString(cursorbayar
                                                .getColumnIndexOrThrow("_id"));
                                        teks = teks + "BAYAR\t" + Bayarx+ "\t" + Tanggalx+ "\t" +
                                                Catatanx+ "\t" + Kembalix+ "\t" + _idx + "\n";
                                    } while (cursorbayar.moveToNext());
                                }
                            }
                            cursorbayar.close();

                            // Items in UrutanItem order. QtyK is read as a double here, so it
                            // prints with a decimal part.
                            cursoritem = db.rawQuery(
                                    "SELECT * FROM tbjualitem " +
                                            "WHERE _no='" + cursor.getString(cursor
                                            .getColumnIndexOrThrow("_no")) +
                                            "' ORDER BY UrutanItem", null);
                            if (cursoritem != null) {
                                if (cursoritem.moveToFirst()) {
                                    do {
                                        int UrutanItemi = cursoritem.getInt(cursoritem
                                                .getColumnIndexOrThrow("UrutanItem"));
                                        String NamaBarangi = cursoritem.getString(cursoritem
                                                .getColumnIndexOrThrow("NamaBarang"));
                                        double Qtyi = cursoritem.getDouble(cursoritem
                                                .getColumnIndexOrThrow("Qty"));
                                        String Satuani = cursoritem.getString(cursoritem
                                                .getColumnIndexOrThrow("Satuan"));
                                        double HargaSatuani = cursoritem.getDouble(cursoritem
                                                .getColumnIndexOrThrow("HargaSatuan"));
                                        String Diskoni = cursoritem.getString(cursoritem
                                                .getColumnIndexOrThrow("Diskon"));
                                        double JumlahHargai = cursoritem.getDouble(cursoritem
                                                .getColumnIndexOrThrow("JumlahHarga"));
                                        double JumlahHargaNETi = cursoritem.getDouble(cursoritem
                                                .getColumnIndexOrThrow("JumlahHargaNET"));
                                        String CatatanItemi = cursoritem.getString(cursoritem
                                                .getColumnIndexOrThrow("CatatanItem"));
                                        double QtyKi = cursoritem.getDouble(cursoritem
                                                .getColumnIndexOrThrow("QtyK"));
                                        String SatuanKi = cursoritem.getString(cursoritem
                                                .getColumnIndexOrThrow("SatuanK"));
                                        teks = teks + "ITEM\t" + UrutanItemi + "\t" + NamaBarangi +
                                                "\t" + Qtyi + "\t" + Satuani + "\t" + HargaSatuani +
                                                "\t" + Diskoni + "\t" + JumlahHargai + "\t" +
                                                JumlahHargaNETi + "\t" + CatatanItemi + "\t" + QtyKi +
                                                "\t" + SatuanKi + "\n";

                                        // An item's variants are written right after it, selected
                                        // by the note's _no and the item's UrutanItem.
                                        cursorvarian = db.rawQuery(
                                                "SELECT * FROM tbjualitemvarian " +
                                                        "WHERE _no='" + cursoritem.getString(cursoritem
                                                        .getColumnIndexOrThrow("_no")) +
                                                        "'   AND UrutanItem='" + cursoritem.getString(cursoritem
                                                        .getColumnIndexOrThrow("UrutanItem")) +
                                                        "' ", null);
                                        if (cursorvarian != null) {
                                            if (cursorvarian.moveToFirst()) {
                                                do {
                                                    int UrutanItemv = cursorvarian.getInt(cursorvarian
                                                            .getColumnIndexOrThrow("UrutanItem"));
                                                    String _urutvarv = cursorvarian.getString(cursorvarian
                                                            .getColumnIndexOrThrow("_urutvar"));
                                                    String Varian1v = cursorvarian.getString(cursorvarian
                                                            .getColumnIndexOrThrow("Varian1"));
                                                    String Varian2v = cursorvarian.getString(cursorvarian
                                                            .getColumnIndexOrThrow("Varian2"));
                                                    double Qtyv = cursorvarian.getDouble(cursorvarian
                                                            .getColumnIndexOrThrow("Qty"));
                                                    teks = teks + "VARIAN\t" + UrutanItemv + "\t" +
                                                            _urutvarv + "\t" + Varian1v + "\t" +
                                                            Varian2v + "\t" + Qtyv + "\n";
                                                } while (cursorvarian.moveToNext());
                                            }
                                        }
                                        cursorvarian.close();
                                    }
                                    while (cursoritem.moveToNext());
                                }
                            }
                            cursoritem.close();

                            publishProgress(idx);
                        } while (cursor.moveToNext());
                    }
                }
                cursor.close();
                dbhelper.close();

                // File name: sales title, compact start date, label_sd text and compact end date.
                // The share path is rebuilt from the same folder and name.
                String namafile = getResources().getString(R.string.title_daftarnota) +
                        "_" + Utils.indoDateToDBDate(jualDari).replace("/", "") +
                        "_" + getResources().getString(R.string.label_sd) +
                        "_" + Utils.indoDateToDBDate(jualSampai).replace("/", "");
                Utils.saveTeks(EximData.this, "Export Data", namafile + ".txt", teks);
                File filex = new File(getExternalFilesDir(null), File.separator + "Export Data/" + namafile + ".txt");
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);
                intent.setType("text/*");
                intent.putExtra(Intent.EXTRA_STREAM,
                        FileProvider.getUriForFile(getApplicationContext(), getPackageName() + ".fileprovider", filex));
                startActivity(Intent.createChooser(intent, getResources().getString(R.string.share_using)));
            }
            return null;
        }

        @Override
        public void onProgressUpdate(Integer... progress) {
            // Reads idx, which counts notes only.
            pDialog.setProgress(idx);
        }

        @Override
        public void onPostExecute(Integer result) {
            // Shows written over counted on the note export label, or the no-data toast, then
            // re-enables the buttons.
            pDialog.dismiss();
            runOnUiThread(new Runnable() {
                public void run() {
                    //tampilkan informasi
                    if (jumrec>0) {
                        lblProgressExportDaftarNota.setText(idx+"/"+jumrec);
                    }
                    else{
                        Toast.makeText(EximData.this,
                                getResources().getString(R.string.exim_tidakadadata),Toast.LENGTH_LONG).show();
                    }
                    setEnable(true);
                }
            });
        }
    }
}

/*
 * Lets the user pick a cutoff date and then removes all sales, purchases, expenses and stock
 * corrections dated before it, while keeping each item's stock and cost. The cutoff lives in
 * sTanggal as yyyy-MM-dd; onCreate fills it with a default and the date picker replaces it.
 * Pressing the button first runs LRMA with the previous and new cutoff, and only from its
 * completion callback starts BackgroundHapusProgress. For every item and branch, that task
 * rebuilds the stock level and cost as of the cutoff and writes it as a new stock-correction row
 * dated on the cutoff. Only after that does it delete the older records and store the new cutoff.
 */
package com.dorvaza.enota;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.dorvaza.enota.lrma.LRMA;
import com.dorvaza.enota.lrma.StrukturJual;
import com.dorvaza.enota.mod.CoroutinesAsyncTask;
import com.dorvaza.enota.mod.DBHelper;
import com.dorvaza.enota.mod.GlobalVars;
import com.dorvaza.enota.mod.Utils;
import com.dorvaza.enota.notification.NotificationConfig;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Screen for purging old transactions; its fields are shared with the inner task that does the
 * work.
 */
public class HapusData extends AppCompatActivity {
        EditText txtTanggal;
        CheckBox chkSemuaUser;
        Button btnHapus;
        /**
         * Cutoff date in yyyy-MM-dd form, used in every SQL date comparison below; onCreate always
         * sets it, so the empty start value is never used in a query.
         */
        String sTanggal="";

        @Override
        protected void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);

                Utils.pemisahCurrency();
                Utils.BacaSettingUmum(this);

                ActionBar actionBar = getSupportActionBar ();
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setDisplayShowCustomEnabled(true);
                setContentView(R.layout.activity_hapusdata);

                txtTanggal = (EditText) findViewById(R.id.txtTanggal);
                btnHapus = (Button) findViewById(R.id.btnHapus);

                // "1900-01-01" is taken to mean no cutoff has been stored yet; in that case the
                // default becomes day 1 of the current month one year back.
                if (GlobalVars.TGLBAHEULA.equals("1900-01-01")) {
                        Calendar c1 = Calendar.getInstance();
                        // Going back one year and keeping the month means a day in month 5 of year
                        // N gives day 1 of month 5 of year N-1; the time fields are zeroed so only
                        // the date part counts.
                        c1.set(Calendar.YEAR, c1.get(Calendar.YEAR) - 1);
                        c1.set(Calendar.MONTH, c1.get(Calendar.MONTH));
                        c1.set(Calendar.DAY_OF_MONTH, 1);
                        c1.set(Calendar.HOUR_OF_DAY, 0);
                        c1.set(Calendar.MINUTE, 0);
                        c1.set(Calendar.SECOND, 0);
                        c1.set(Calendar.MILLISECOND,0);

                        // Lowercase m means minutes in SimpleDateFormat, so it is swapped for M to
                        // get months from the stored display pattern.
                        SimpleDateFormat sdf = new SimpleDateFormat(GlobalVars.SETTING_FORMATTANGGAL.replace("m", "M"));
                        txtTanggal.setText(sdf.format(c1.getTime()));
                        // The display text follows the user's format, but the SQL value is always
                        // yyyy-MM-dd, so that string comparisons on Tanggal order correctly.
                        sTanggal=new SimpleDateFormat("yyyy-MM-dd").format(c1.getTime());
                } else {
                        // TGLBAHEULA is read by fixed positions, so it must be in yyyy-MM-dd form:
                        // characters 0-4 give the year, 5-7 the month and 8-10 the day.
                        String sTahun = GlobalVars.TGLBAHEULA.substring(0, 4);
                        String sBulan = GlobalVars.TGLBAHEULA.substring(5, 7);
                        String sTanggalBaheula = GlobalVars.TGLBAHEULA.substring(8, 10);
                        Calendar c1 = Calendar.getInstance();
                        c1.set(Calendar.YEAR, Integer.valueOf(sTahun));
                        // Calendar months are zero-based
                        c1.set(Calendar.MONTH, Integer.valueOf(sBulan) - 1);
                        c1.set(Calendar.DAY_OF_MONTH, Integer.valueOf(sTanggalBaheula));
                        c1.set(Calendar.HOUR_OF_DAY, 0);
                        c1.set(Calendar.MINUTE, 0);
                        c1.set(Calendar.SECOND, 0);
                        c1.set(Calendar.MILLISECOND,0);

                        SimpleDateFormat sdf = new SimpleDateFormat(GlobalVars.SETTING_FORMATTANGGAL.replace("m", "M"));
                        txtTanggal.setText(sdf.format(c1.getTime()));
                        // The stored value is already in SQL form and is used as the cutoff
                        // without conversion.
                        sTanggal=GlobalVars.TGLBAHEULA;
                }

                txtTanggal.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                                // The picker opens on the date now shown, parsed back from the
                                // display text by the Utils helpers; the month is reduced by one
                                // because DatePicker months start at zero.
                                String sDate = txtTanggal.getText().toString();

                                final DatePickerDialog mDatePicker = new DatePickerDialog(HapusData.this, new DatePickerDialog.OnDateSetListener() {
                                        public void onDateSet(DatePicker datepicker, int selectedYear,
                                                              int selectedMonth, int selectedDay) {
                                                // The picker's zero-based month is raised by one and
                                                // zero-padded, so month 0 and day 5 become "-01-05",
                                                // giving the same fixed-width form the queries
                                                // compare against.
                                                txtTanggal.setText(Utils.DBDateToIndoDate(selectedYear + "-" + String.format("%02d", (selectedMonth + 1)) + "-" + String.format("%02d", selectedDay)));
                                                sTanggal=selectedYear + "-" + String.format("%02d",(selectedMonth + 1)) + "-" + String.format("%02d", selectedDay);
                                                Log.e("HAPUS DATA",sTanggal);
                                        }
                                }, Utils.indoYY(sDate), (Utils.indoMM(sDate) - 1), Utils.indoDD(sDate));
                                mDatePicker.show();
                        }
                });
                // The date is only chosen through the picker, so the soft keyboard is hidden
                // whenever the field gains focus.
                txtTanggal.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                        @Override
                        public void onFocusChange(View v, boolean hasFocus) {
                                if (hasFocus) {
                                        Utils.hideSoftKeyboard(HapusData.this);
                                }

                        }
                });

                btnHapus.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                                // The delete task is started only from LRMA's completion callback,
                                // so LRMA runs over the range from the old cutoff to the new one
                                // before any rows are removed; the list it returns is not used
                                // here.
                                new LRMA(HapusData.this, GlobalVars.TGLBAHEULA, sTanggal, true,new LRMA.InterfaceLRMA() {
                                        @Override
                                        public void OnCompleted(ArrayList<StrukturJual> ItemDatabase) {
                                                new BackgroundHapusProgress().execute();
                                        }
                                }).execute();
                        }
                });

        }


        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
                int itemId = item.getItemId();
                // The toolbar's up arrow acts like the back button and also closes the screen.
                if (itemId == android.R.id.home) {
                        onBackPressed();
                        finish();
                        return true;
                }
                return super.onOptionsItemSelected(item);
        }

        /**
         * Runs the purge: onPreExecute sizes the progress dialog, doInBackground writes an
         * opening-balance correction per item and branch, and onPostExecute deletes the records
         * older than sTanggal.
         */
        class BackgroundHapusProgress extends CoroutinesAsyncTask<Integer, Integer, Integer> {
                private ProgressDialog pDialog;
                int idx = 0;
                DBHelper dbhelper = null;
                SQLiteDatabase db = null;
                Cursor curbrg = null;
                Cursor curcab=null;
                Cursor cursor=null;
                /**
                 * Row count of tbbarang, used as the progress bar maximum; doInBackground advances
                 * the bar by one for each item row.
                 */
                int jumBarang = 0;


                @Override
                public void onPreExecute() {
                        super.onPreExecute();
                        // The database is opened here only to count items before the dialog is
                        // shown; doInBackground opens its own handle again.
                        dbhelper = new DBHelper(HapusData.this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
                        db = dbhelper.getWritableDatabase();


                        // COUNT on a column skips NULLs, so only items with a non-null NamaBarang
                        // are counted; if the cursor has no row the maximum stays 0.
                        curbrg = db.rawQuery("SELECT COUNT(NamaBarang) jumBarang FROM tbbarang", null);

                        if (null != curbrg) {
                                // Move to first row
                                if (curbrg.moveToFirst()) {
                                        jumBarang = curbrg.getInt(curbrg.getColumnIndexOrThrow("jumBarang"));

                                }
                        }

                        pDialog = new ProgressDialog(HapusData.this);
                        pDialog.setMessage(getResources().getString(R.string.dialog_hapus_progress)+"...");
                        pDialog.setIndeterminate(false);
                        pDialog.setCancelable(false);
                        pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                        pDialog.setMax(jumBarang);
                        pDialog.show();

                }

                @Override
                public Integer doInBackground(Integer... params) {
                        String sNamaBarang, sSatuan, sBarcode, sDiskon, sPemasok, sTipe, sIDEXIM,sKodeCabang,sTanggalAkhir,sWaktuAkhir;
                        double dbStok, dbStok2, dbHargaSatuan, dbModal;

                        // Fresh helper and writable handle for the background work; onPostExecute
                        // runs its deletes through this same db field.
                        dbhelper = new DBHelper(HapusData.this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
                        db = dbhelper.getWritableDatabase();

                        // Every item is processed in turn, and each one is keyed by NamaBarang
                        // together with Satuan in all the queries below.
                        curbrg = db.rawQuery("SELECT * FROM tbbarang", null);

                        if (null != curbrg) {
                                // Move to first row
                                if (curbrg.moveToFirst()) {
                                        do {
                                                sNamaBarang = curbrg.getString(curbrg.getColumnIndexOrThrow("NamaBarang"));
                                                sSatuan = curbrg.getString(curbrg.getColumnIndexOrThrow("Satuan"));
                                                sBarcode = curbrg.getString(curbrg.getColumnIndexOrThrow("Barcode"));
                                                dbHargaSatuan = curbrg.getDouble(curbrg.getColumnIndexOrThrow("HargaSatuan"));
                                                sDiskon = curbrg.getString(curbrg.getColumnIndexOrThrow("Diskon"));
                                                sPemasok = curbrg.getString(curbrg.getColumnIndexOrThrow("Pemasok"));
                                                sTipe = curbrg.getString(curbrg.getColumnIndexOrThrow("Tipe"));
                                                dbModal = curbrg.getDouble(curbrg.getColumnIndexOrThrow("Modal"));

                                                //mengumpulkan kode cabang unik dr tabeljual, tbbeli, tbkoreksistok
                                                curcab=db.rawQuery("SELECT DISTINCT KodeCabang FROM (" +
                                                        "SELECT DISTINCT KodeCabang FROM tbjual " +
                                                        "UNION ALL " +
                                                        "SELECT DISTINCT TambahStokKodeCabang KodeCabang FROM tbbeli " +
                                                        "UNION ALL " +
                                                        "SELECT DISTINCT KodeCabang FROM tbkoreksistok " +
                                                        ") tbt ORDER BY KodeCabang",null);
                                                // The branch list gathers every distinct branch code
                                                // that appears in sales, purchases (under
                                                // TambahStokKodeCabang) or stock corrections, so
                                                // each item gets a balance row for each branch that
                                                // has ever been used.
                                                if (null != curcab) {
                                                        // Move to first row
                                                        if (curcab.moveToFirst()) {
                                                                do {
                                                                        sKodeCabang=curcab.getString(curcab.getColumnIndexOrThrow("KodeCabang"));
                                                                        // Finds the unit cost of the newest purchase of this
                                                                        // item, unit and branch dated before the cutoff with
                                                                        // a positive quantity; LIMIT 0,1 keeps only the top
                                                                        // row after sorting by date and then time, both
                                                                        // descending.
                                                                        cursor=db.rawQuery("SELECT IFNULL(tbbeliitem.HPPK,0) HPPK " +
                                                                                "   FROM tbbeli, tbbeliitem " +
                                                                                "   WHERE tbbeli._no=tbbeliitem._no " +
                                                                                "     AND tbbeli.Tanggal<'"+sTanggal+"' " +
                                                                                "     AND tbbeli.TambahStokKodeCabang='"+Utils.valid(sKodeCabang)+"' " +
                                                                                "     AND tbbeliitem.QtyK>0 " +
                                                                                "     AND tbbeliitem.NamaBarang='"+Utils.valid(sNamaBarang)+"' " +
                                                                                "     AND tbbeliitem.SatuanK='"+Utils.valid(sSatuan)+"' " +
                                                                                "   ORDER BY tbbeli.Tanggal DESC, tbbeli.Waktu DESC LIMIT 0,1 ",null);
                                                                        if (null != cursor) {
                                                                                // Move to first row
                                                                                if (cursor.moveToFirst()) {
                                                                                        // When such a purchase exists, its HPPK becomes the
                                                                                        // item's Modal and is written into the new
                                                                                        // correction row; otherwise the value read earlier
                                                                                        // is kept. The UPDATE filters only by name and unit,
                                                                                        // so a later branch in this loop can overwrite an
                                                                                        // earlier one.
                                                                                        dbModal=cursor.getDouble(cursor.getColumnIndexOrThrow("HPPK"));

                                                                                        db.execSQL("UPDATE tbbarang " +
                                                                                                "SET Modal='" + dbModal + "'" +
                                                                                                " WHERE NamaBarang='" + Utils.valid(sNamaBarang) + "' " +
                                                                                                "AND Satuan='" + Utils.valid(sSatuan) + "'");
                                                                                }

                                                                        }
                                                                        cursor.close();

                                                                        // Defaults used when no earlier correction exists:
                                                                        // the stock starts at 0 and counting starts at the
                                                                        // previous cutoff at midnight.
                                                                        sTanggalAkhir=GlobalVars.TGLBAHEULA;
                                                                        sWaktuAkhir="00:00:00";

                                                                        //stok fisik blm dihitung ulang, koreksi stok terakhir+mutasi stok brg sebelum tgl hapus data
                                                                        dbStok=0;
                                                                        // Picks the newest stock correction before the
                                                                        // cutoff for this item, unit and branch as the
                                                                        // starting stock. Rows with Koreksi 0 and rows
                                                                        // marked ~ddd, ~grosir or ~grosirhapus are skipped,
                                                                        // while earlier ~hapusdata rows do count as starting
                                                                        // points.
                                                                        cursor=db.rawQuery("SELECT tbt.Tanggal, tbt.Waktu, tbt.Stok " +
                                                                                "FROM tbkoreksistok tbt " +
                                                                                "WHERE tbt._no<>'' " +
                                                                                "  AND tbt.Tanggal<'"+sTanggal+"' " +
                                                                                "  AND NamaBarang='"+Utils.valid(sNamaBarang)+"' " +
                                                                                "  AND Satuan='"+Utils.valid(sSatuan)+"' " +
                                                                                " AND tbt.Koreksi<>0 " +
                                                                                "  AND tbt.KodeCabang='"+Utils.valid(sKodeCabang)+"' " +
                                                                                "  AND (tbt.Keterangan<>'~ddd' AND tbt.Keterangan<>'~grosir' AND tbt.Keterangan<>'~grosirhapus') " +
                                                                                "  ORDER BY Tanggal DESC, Waktu DESC, IDExim DESC ",null);
                                                                        if (null != cursor) {
                                                                                // Move to first row
                                                                                if (cursor.moveToFirst()) {
                                                                                        sTanggalAkhir=cursor.getString(cursor.getColumnIndexOrThrow("Tanggal"));
                                                                                        sWaktuAkhir=cursor.getString(cursor.getColumnIndexOrThrow("Waktu"));
                                                                                        dbStok=cursor.getDouble(cursor.getColumnIndexOrThrow("Stok"));
                                                                                        Log.e("HAPUSDATA_1",sNamaBarang+" "+sSatuan+" "+dbStok);
                                                                                }
                                                                        }
                                                                        cursor.close();

                                                                        //jual-beli dari tanggal koreksi terakhir sd menjelang tanggal hapus data
                                                                        cursor=db.rawQuery("SELECT SUM(QtyK) SisaStok FROM (" +
                                                                                "SELECT -(tbitem.QtyK) QtyK FROM tbjual tbt, tbjualitem tbitem WHERE tbt._no=tbitem._no " +
                                                                                "  AND tbt.Tanggal<'"+sTanggal+"' " +
                                                                                "  AND NamaBarang='"+Utils.valid(sNamaBarang)+"' " +
                                                                                "  AND SatuanK='"+Utils.valid(sSatuan)+"' " +
                                                                                "  AND (tbt.Tanggal||tbt.Waktu)>='"+sTanggalAkhir+sWaktuAkhir+"' " +
                                                                                "  AND tbt.KodeCabang='"+Utils.valid(sKodeCabang)+"' " +
                                                                                " UNION ALL " +
                                                                                "SELECT tbitem.QtyK FROM tbbeli tbt, tbbeliitem tbitem WHERE tbt._no=tbitem._no " +
                                                                                "  AND tbt.Tanggal<'"+sTanggal+"' " +
                                                                                "  AND NamaBarang='"+Utils.valid(sNamaBarang)+"' " +
                                                                                "  AND SatuanK='"+Utils.valid(sSatuan)+"' " +
                                                                                "  AND (tbt.Tanggal||tbt.Waktu)>='"+sTanggalAkhir+sWaktuAkhir+"' " +
                                                                                "  AND tbt.TambahStokKodeCabang='"+Utils.valid(sKodeCabang)+"' " +
                                                                                ") t0 ",null);
                                                                        // The sum adds purchases and subtracts sales since
                                                                        // the starting timestamp and before the cutoff.
                                                                        // Tanggal||Waktu joins two fixed-width strings, so a
                                                                        // plain string comparison orders them by date and
                                                                        // then time.
                                                                        if (null != cursor) {
                                                                                // Move to first row
                                                                                if (cursor.moveToFirst()) {
                                                                                        double sisaStok = cursor.getDouble(cursor.getColumnIndexOrThrow("SisaStok"));

                                                                                        // Example: a correction of 10, then 5 bought and 8
                                                                                        // sold, gives 10 + (5 - 8) = 7; if 20 had been sold
                                                                                        // the result would be -5, which the next line raises
                                                                                        // to 0.
                                                                                        dbStok2 = (dbStok+sisaStok);
                                                                                        Log.e("HAPUSDATA_2",sNamaBarang+" "+sSatuan+" "+dbStok2);
                                                                                        //menghindari adanya stok minus saat terjadi pengurangan setelah stok opname terakhir
                                                                                        if (dbStok2 <0) dbStok2 = 0;
                                                                                        dbStok=dbStok2;
                                                                                }
                                                                        }
                                                                        cursor.close();

                                                                        // IDExim is built from the current timestamp plus an
                                                                        // MD5 of a random number and the device's Firebase
                                                                        // id, so each inserted row gets its own key.
                                                                        sIDEXIM = Utils.getTglWktEXIM() + Utils.md5(Utils.AngkaAcak(999999) + NotificationConfig.FirebaseId);

                                                                        // The new row is dated on the cutoff itself at
                                                                        // 00:00:00; because the deletes use Tanggal <
                                                                        // sTanggal, it survives and becomes the starting
                                                                        // stock for later calculations.
                                                                        ContentValues values = new ContentValues();
                                                                        values.put("Tanggal", sTanggal);
                                                                        values.put("Waktu", "00:00:00");
                                                                        values.put("Keterangan", "~hapusdata");
                                                                        values.put("PrevNamaBarang", ""); //dummy
                                                                        values.put("PrevSatuan", ""); //dummy
                                                                        values.put("NamaBarang", sNamaBarang);
                                                                        values.put("Barcode", sBarcode);
                                                                        values.put("Satuan", sSatuan);
                                                                        values.put("HargaSatuan", dbHargaSatuan);
                                                                        values.put("Diskon", sDiskon);
                                                                        values.put("Stok", dbStok);
                                                                        // Koreksi is set to 1 so that the correction query
                                                                        // above, which requires Koreksi not equal to 0, can
                                                                        // find this row as a starting point later.
                                                                        values.put("Koreksi", 1);
                                                                        values.put("Pemasok", sPemasok);
                                                                        values.put("Modal", dbModal);
                                                                        values.put("Tipe", sTipe);
                                                                        values.put("IDExim", sIDEXIM);
                                                                        values.put("KodeCabang", sKodeCabang);
                                                                        values.put("Username", GlobalVars.SETTING_USERNAME);
                                                                        // bUpload is set to 1 and Username to the current
                                                                        // user, the same way other correction rows are
                                                                        // marked for sync.
                                                                        values.put("bUpload", 1);
                                                                        values.put("_mp_", "");
                                                                        db.insert("tbkoreksistok", null, values);


                                                                } while (curcab.moveToNext());
                                                        }
                                                }
                                                curcab.close();

                                                // One step per item row, not per branch, so the bar
                                                // reaches the count taken in onPreExecute once all
                                                // items are done.
                                                idx++;
                                                pDialog.setProgress(idx);
                                        } while (curbrg.moveToNext());
                                }
                        }
                        curbrg.close();
                        return null;
                }

                public void onProgressUpdate(Integer... values) {
                        pDialog.setProgress(idx);
                }

                @Override
                public void onPostExecute(Integer result) {

                        // The deletion logs are cleared first, because the EXISTS subqueries look
                        // up matching IDExim values in tbjual, tbbeli and tbbiaya; after those
                        // rows are deleted, nothing would match any more.
                        db.execSQL("DELETE FROM tbjualhapus " +
                                "WHERE EXISTS (SELECT IDExim " +
                                "FROM tbjual " +
                                "WHERE Tanggal<'"+sTanggal+"' " +
                                "AND tbjual.IDExim=tbjualhapus.IDExim" +
                                ")");
                        db.execSQL("DELETE FROM tbbelihapus " +
                                "WHERE EXISTS (SELECT IDExim " +
                                "FROM tbbeli " +
                                "WHERE Tanggal<'"+sTanggal+"' " +
                                "AND tbbeli.IDExim=tbbelihapus.IDExim" +
                                ")");
                        db.execSQL("DELETE FROM tbbiayahapus " +
                                "WHERE EXISTS (SELECT IDExim " +
                                           "FROM tbbiaya " +
                                           "WHERE Tanggal<'"+sTanggal+"' " +
                                           "AND tbbiaya.IDExim=tbbiayahapus.IDExim" +
                                           ")");
                        // Only the header tables are filtered by date; stock corrections before
                        // the cutoff go too, leaving the ~hapusdata rows dated on the cutoff as
                        // the new opening balances.
                        db.execSQL("DELETE FROM tbjual " +
                                "WHERE Tanggal<'"+sTanggal+"'");
                        db.execSQL("DELETE FROM tbbeli WHERE Tanggal<'"+sTanggal+"'");
                        db.execSQL("DELETE FROM tbbiaya WHERE Tanggal<'"+sTanggal+"'");
                        db.execSQL("DELETE FROM tbkoreksistok WHERE Tanggal<'"+sTanggal+"'");

                        // The table is updated without a WHERE clause, so every row in it takes
                        // the new cutoff date.
                        db.execSQL("UPDATE tbtanggalhapusdata SET Tanggal='"+sTanggal+"'");


                        // The in-memory copy is updated too, so the rest of the app sees the new
                        // cutoff without reading the table again.
                        GlobalVars.TGLHAPUSDATA=sTanggal;

                        pDialog.dismiss();
                }
        }

}

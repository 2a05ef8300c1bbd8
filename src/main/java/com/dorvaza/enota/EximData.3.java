package com.dorvaza.enota;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.dorvaza.enota.mod.CoroutinesAsyncTask;
import com.dorvaza.enota.mod.DBHelper;
import com.dorvaza.enota.mod.GlobalVars;
import com.dorvaza.enota.mod.Utils;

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

public class EximData extends AppCompatActivity {

  /**
   * Request codes passed to startActivityForResult and matched in onActivityResult. Each value
   * must be unique.
   */
  int REQIMPORTDAFTARNOTA = 1;
  int REQIMPORTDAFTARBARANG = 2;
  int REQIMPORTDAFTARBELI = 3;
  int REQIMPORTDAFTARPELANGGAN = 4;
  int REQIMPORTDAFTARPENGELUARAN = 5;

  TextView txtPengeluaranDari=null;
  TextView txtPengeluaranSampai=null;

  TextView btnExportDaftarBarang=null;
  TextView btnExportDaftarNota=null;
  TextView btnExportDaftarBeli=null;
  TextView btnExportDaftarPengeluaran=null;
  TextView btnExportDaftarPelanggan=null;

  TextView btnImportDaftarBarang=null;
  TextView btnImportDaftarNota=null;
  TextView btnImportDaftarBeli=null;
  TextView btnImportDaftarPengeluaran=null;
  TextView btnImportDaftarPelanggan=null;

  String labelNoNota="";
  String labelTanggal="";
  String labelQty="";
  String labelNamaBarang="";
  String labelHargaSatuan="";
  String labeldisc="";
  String labelJumlahHarga="";
  String labelCatatan="";
  String labelDetailBayar ="";
  String labelSubTotal="";
  String labelDiskon="";
  String labelPajak="";
  String labelPajak2="";
  String labelOngkir="";
  String labelTotal="";
  String labelBayar="";
  String labelSisa="";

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

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)  {
    super.onActivityResult(requestCode, resultCode, data);

    // Only a picker result with RESULT_OK starts an import, so a cancelled picker leaves the data
    // untouched. The request codes above must stay distinct for this dispatch to work.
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
   * Picks the import type from the first tab-separated field of the file's first line. Handled
   * values are NOTA, ITEM, PEMBELIAN and CUSTOMER; any other header starts no import.
   */
  private void handleViewText(Intent data) {
    String line;
    Uri uri = data.getData();

    StringBuffer stringBuilder = new StringBuffer();

    try {
      ParcelFileDescriptor parcelFileDescriptor =
          getContentResolver().openFileDescriptor(uri, "r");
      FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
      FileInputStream fis = new FileInputStream(fileDescriptor);
      BufferedReader reader = new BufferedReader(new InputStreamReader(fis));

      // The rest of the file is left to the import task, which receives the same Intent and reads
      // the URI again.
      line = reader.readLine();  // Hanya baca baris pertama
      if (line != null) {
        stringBuilder.append(line);
        stringBuilder.append("\n");
      }
      // If the file cannot be opened or read, the buffer stays empty. The header then becomes an
      // empty string and no import runs.
      fis.close();
    } catch (Exception e) {

    }

    String header = "";
    try {
      String txt = stringBuilder.toString();
      String[] line1 = txt.split("\n");
      // Splitting an empty string still yields one empty element, so an empty first line gives an
      // empty header rather than an exception.
      String[] field = line1[0].split("\t"); // cek kolom pertama di baris 1

      header = field[0];
    } catch (Exception exception) {

      Toast.makeText(EximData.this,
          getResources().getString(R.string.exim_formattekstidaksesuai),
          Toast.LENGTH_LONG).show();
    }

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
   * Turns all ten export and import buttons on or off together, so a second job cannot start while
   * one is running. Black marks them enabled and light grey disabled.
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
   * Loads column captions from the first row of tbsetting only. Any caption stored as empty falls
   * back to the bundled string resource. The export uses labelTanggal and labelTotal, which stay
   * empty unless this runs first.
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

      // The payment-detail caption is always taken from resources; tbsetting is not consulted for
      // it.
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
   * Exports tbbiaya rows whose Tanggal lies in the chosen range to an .xls file, then offers it
   * through a share chooser. Buttons are disabled for the whole run.
   */
  class BackgroundExportExcelDaftarPengeluaran extends CoroutinesAsyncTask<Integer, Integer, Integer> {

    Cursor cursor = null;
    DBHelper dbhelper = null;
    SQLiteDatabase db = null;
    int jumrec = 0;
    int idx = 0;
    int row = 0;
    private ProgressDialog pDialog;

    /**
     * These are read when the task object is constructed, so later edits to the date fields do not
     * affect an export already created.
     */
    String pengeluaranDari = txtPengeluaranDari.getText().toString();
    String pengeluaranSampai = txtPengeluaranSampai.getText().toString();

    /**
     * Before starting background thread Show Progress Bar Dialog
     */
    @Override
    public void onPreExecute() {
      super.onPreExecute();
      setEnable(false);

      pDialog = new ProgressDialog(EximData.this);
      pDialog.setMessage(getResources().getString(R.string.exim_exportexceldaftarpengeluaran) + "...");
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

      // The count comes first so the progress bar knows its maximum before any row is written.
      dbhelper = new DBHelper(EximData.this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
      db = dbhelper.getWritableDatabase();

      idx = 0;
      row = 0;
      jumrec = 0;
      // Both dates are converted and their slashes turned into dashes. Tanggal is compared as
      // text, so the range holds only when this form is year-first with fixed-width parts.
      cursor = db.rawQuery("SELECT COUNT(*) jumrec FROM tbbiaya " +
          "WHERE Tanggal>=?" + "   " +
          "AND Tanggal<=?",
          new String[]{Utils.indoDateToDBDate(pengeluaranDari).replace("/","-"),
              Utils.indoDateToDBDate(pengeluaranSampai).replace("/","-")});

      if (cursor != null && cursor.moveToFirst()) {
        jumrec = cursor.getInt(cursor.getColumnIndexOrThrow("jumrec"));
      }
      // With no matching rows, jumrec stays 0. No file is created and nothing is shared;
      // onPostExecute shows the no-data message instead.
      cursor.close();

      pDialog.setMax(jumrec);

      if (jumrec>0) {
        try {
          File root = new File(getExternalFilesDir(null), File.separator
              + "Export Data");
          // mkdir creates a single level, so the parent folder must exist before the Excel
          // subfolder is made.
          if (!root.exists()) {
            root.mkdir(); // this will create folder.
          }
          File root2 = new File(getExternalFilesDir(null), File.separator
              + "Export Data/Excel");
          if (!root2.exists()) {
            root2.mkdir(); // this will create folder.
          }
          File file = new File(root2, fileName + ".xls"); // file name
          WorkbookSettings wbSettings = new WorkbookSettings();
          // The workbook is written with English locale settings, whatever the device locale is.
          wbSettings.setLocale(new Locale(java.util.Locale.ENGLISH.getLanguage(), java.util.Locale.ENGLISH.getCountry()));

          WritableWorkbook workbook;
          workbook = Workbook.createWorkbook(file, wbSettings);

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
          // Rows 0 and 1 hold the title and period and row 2 is left blank, so the header sits on
          // row 3 and data starts on row 4.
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

          if (cursor != null && cursor.moveToFirst()) {
            do {
              // idx counts exported records for the progress bar; row is the sheet row, which runs
              // 3 ahead of idx.
              idx = idx + 1;

              row = row + 1;
              sheet.addCell(new Label(0, row, cursor.getString(cursor.getColumnIndexOrThrow("Tanggal"))));
              sheet.addCell(new Label(1, row, cursor.getString(cursor.getColumnIndexOrThrow("Waktu"))));
              sheet.addCell(new Label(2, row, cursor.getString(cursor.getColumnIndexOrThrow("NamaBiaya"))));
              sheet.addCell(new Label(3, row, cursor.getString(cursor.getColumnIndexOrThrow("Uraian"))));
              // The total is written as a formatted text label and right-aligned with cf, not as a
              // numeric cell.
              sheet.addCell(new Label(4, row, Utils.formatQty(cursor.getDouble(cursor.getColumnIndexOrThrow("Total"))),cf));
              sheet.addCell(new Label(5, row, cursor.getString(cursor.getColumnIndexOrThrow("Catatan"))));

              publishProgress(idx); // update progress

            } while (cursor.moveToNext());
          }
          cursor.close();
          dbhelper.close();

          // The file is only complete after write followed by close.
          workbook.write();
          workbook.close();

        } catch (Exception e) {
          e.printStackTrace();
        }

        // Rebuilds the path used above: <external files dir>/Export Data/Excel/<fileName>.xls.
        File root2 = new File(getExternalFilesDir(null), File.separator + "Export Data/Excel/" + fileName + ".xls");

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.setType("xls/*");

        // The authority must match the FileProvider declared for this package, or getUriForFile
        // throws.
        Uri uri = FileProvider.getUriForFile(getApplicationContext(), getPackageName() + ".fileprovider", root2);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        startActivity(Intent.createChooser(intent, getResources().getString(R.string.share_using)));

      }

      return null;

    }

    /**
     * Updating progress bar
     */
    @Override
    public void onProgressUpdate(Integer... progress) {
      // Progress is taken from the idx field, which holds the same count that was passed to
      // publishProgress.
      pDialog.setProgress(idx);

    }

    /**
     * After completing background task Dismiss Progress Bar Dialog
     */
    @Override
    public void onPostExecute(Integer args) {
      // dismiss the dialog once done
      pDialog.dismiss();

      // Buttons are re-enabled whether or not anything was exported.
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

}

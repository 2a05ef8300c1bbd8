package com.dorvaza.enota;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;

import com.dorvaza.enota.bluetooth.BluetoothHandler;
import com.dorvaza.enota.bluetooth.DeviceActivity;
import com.dorvaza.enota.mod.DBHelper;
import com.dorvaza.enota.mod.GlobalVars;
import com.dorvaza.enota.mod.Utils;
import com.zj.btsdk.BluetoothService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

@SuppressLint("MissingPermission")
public class PreviewNota extends AppCompatActivity implements EasyPermissions.PermissionCallbacks, BluetoothHandler.HandlerInterface {

    public String _no;


    TextView lblStatus;

    //DATABASE
    Cursor cursor = null;
    DBHelper dbhelper = null;
    SQLiteDatabase db = null;
    int pageWidth = 576;
    int pageHeight = 792;
    int totalPages = 0;
    int noBaris = 0;
    int noItemStruk = 0;
    double totqty = 0;
    int totjenis = 0;
    double cccHargaSatuan = 0;
    int marginTop = 26;
    int marginBottom = 26;  //ukuran untuk memberi jarak agar footer tidak terlalu mepet aja.
    int marginLeft = 0;
    int rowHeight = 20;
    int normalSize = 10;
    int maxWidthStruk = pageWidth;
    boolean bMULAICETAK = false;
    boolean bOverHeightItem = false;
    boolean bOverHeightFooterOnly = false;
    boolean bMulaiCetakFooter = false;
    int tahapCetakFooter = 0;
    int tahapCetakItemStruk = 0;
    int pdfStrukTinggiAlamatToko=0, pdfStrukTinggiAlamatPelanggan=0, pdfStrukTinggiCatatan=0, pdfStrukTinggiCatatanKaki=0;



    //BLUETOOTH

    private BluetoothService mService = null;
    private boolean isPrinterReady = false;
    private String macAddressPrinterDipilih = "";
    private String macAddressPrinterTersimpan = "";
    int cobalagi = 0;

    String LabelBAYAR = "";
    String LabelSISA = "";
    String LabelKEMBALI = "";
    int htambahtotal = 0;
    int htambahvarian = 0;

    private void createPdfStruk()
    {
        // The bottom margin is forced to 46 on every call, replacing the field's initial 26, so
        // the usable height below is 792 - 26 - 46 = 720.
        marginBottom=46;

        //RESET FLAG
        bMULAICETAK=true;
        bOverHeightItem = false;
        bOverHeightFooterOnly = false;
        bMulaiCetakFooter = false;
        tahapCetakFooter = 0;
        tahapCetakItemStruk = 0;
        pdfStrukTinggiAlamatToko = 0;
        pdfStrukTinggiAlamatPelanggan = 0;
        pdfStrukTinggiCatatan = 0;
        pdfStrukTinggiCatatanKaki = 0;


        //OBJEK KANVAS
        PdfDocument document = new PdfDocument();
        PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(pageWidth, pageHeight, 0).create();
        // Measuring pass: text is drawn on this throwaway page only to learn its wrapped heights,
        // which decide how many real pages to create.
        PdfDocument.Page pageDummy = document.startPage(pageInfo);
        Canvas canvas = pageDummy.getCanvas();



        BacaTambahan();
        dbhelper = new DBHelper(this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
        db = dbhelper.getWritableDatabase();


        int hTambahan = 0;
        int maxLines = 100;

        // Baseline reserved height of seven rows (7 * 20 = 140) before the optional blocks are
        // added.
        hTambahan = 7*rowHeight;

        //+Cetak Dulu TAMBAHAN, supaya bisa mendapatkan jumlah page


        //=================
        // TAMBAHAN BAWAH
        //=================
        String alamat = Utils.BacaSetting(this,"Alamat");
        if (!alamat.isEmpty()) {
            // The chained assignment keeps the measured height in the field and also adds it to
            // the running total.
            hTambahan += pdfStrukTinggiAlamatToko = Utils.drawWrappingText(canvas, alamat, normalSize, marginLeft, maxLines, maxWidthStruk,true);
            Log.e("Tinggi Alamat Toko",""+pdfStrukTinggiAlamatToko);

        }

        if (!Utils.BacaSetting(this,"Telepon").isEmpty()) {
            hTambahan += rowHeight;
        }


        //Catatan KAKI
        String CatatanKaki=Utils.BacaSetting(this,"CatatanKaki");
        if (!CatatanKaki.isEmpty()) {
            // The footer note costs one fixed row plus its wrapped text height.
            hTambahan += rowHeight;
            hTambahan += pdfStrukTinggiCatatanKaki = Utils.drawWrappingText(canvas, CatatanKaki, normalSize, marginLeft, maxLines, maxWidthStruk,true);
            Log.e("Tinggi Catatan Kaki", "" + pdfStrukTinggiCatatanKaki);

        }


        //=======================
        //Alamat Pelanggan
        //Catatan Nota
        String tbTambahanAlamat = "";
        String tbTambahanCatatan = "";
        // The sale is looked up by its _no key as a bound parameter; only the first matching row
        // is used.
        cursor = db.rawQuery("SELECT * FROM tbjual WHERE _no=?", new String[]{String.valueOf(_no)});
        if (cursor != null && cursor.moveToFirst()) {
            if (!cursor.getString(cursor.getColumnIndexOrThrow("NoNota")).isEmpty()) {
                hTambahan += rowHeight;
            }

            //ALAMAT
            tbTambahanAlamat = cursor.getString(cursor.getColumnIndexOrThrow("Alamat"));
            if (!tbTambahanAlamat.isEmpty()) {
                hTambahan += pdfStrukTinggiAlamatPelanggan = Utils.drawWrappingText(canvas, tbTambahanAlamat, normalSize, marginLeft, maxLines, maxWidthStruk, false);
                Log.e("Tinggi Alamat Pelanggan",""+pdfStrukTinggiAlamatPelanggan);
            }
            if (!cursor.getString(cursor.getColumnIndexOrThrow("Telepon")).isEmpty()) {
                hTambahan += rowHeight;
            }


            //CATATAN
            tbTambahanCatatan = cursor.getString(cursor.getColumnIndexOrThrow("Catatan"));
            if (!tbTambahanCatatan.isEmpty()) {
                hTambahan += rowHeight;
                hTambahan += pdfStrukTinggiCatatan = Utils.drawWrappingText(canvas, tbTambahanCatatan, normalSize, marginLeft, maxLines, maxWidthStruk, false);
                Log.e("Tinggi Catatan",""+pdfStrukTinggiCatatan);
            }



        }
        cursor.close();




        //===========================================
        //HITUNG TOTAL JMLH BARIS PER ITEM PER BARANG
        //===========================================
        int nBaris20 = 0;
        int nBaris30 = 0;
        int nBaris40 = 0;

        //ITEM TANPA CATATAN ATAU DISKON
        cursor = db.rawQuery("SELECT COUNT(*) tot FROM tbjualitem WHERE _no=?" + " AND TRIM(CatatanItem)=''" + " AND TRIM(Diskon)=''", new String[]{String.valueOf(_no)});
        if (cursor != null && cursor.moveToFirst()){
            nBaris20 = cursor.getInt(cursor.getColumnIndexOrThrow("tot"));
        }
        cursor.close();

        //ITEM YG CATATAN ATAU DISKON (SALAH SATU SAJA)
        cursor = db.rawQuery("SELECT COUNT(*) tot FROM tbjualitem WHERE _no=?" + " AND ((TRIM(CatatanItem)<>'' AND TRIM(Diskon)='') OR (TRIM(CatatanItem)='' AND TRIM(Diskon)<>''))", new String[]{String.valueOf(_no)});
        if (cursor != null && cursor.moveToFirst()){
            nBaris30 = cursor.getInt(cursor.getColumnIndexOrThrow("tot"));
        }
        cursor.close();

        //ITEM YG PUNYA CATATAN & DISKON
        cursor = db.rawQuery("SELECT COUNT(*) tot FROM tbjualitem WHERE _no=?" + " AND TRIM(CatatanItem)<>''"+ " AND TRIM(Diskon)<>''", new String[]{String.valueOf(_no)});
        if (cursor != null && cursor.moveToFirst()){
            nBaris40 = cursor.getInt(cursor.getColumnIndexOrThrow("tot"));
        }
        cursor.close();

        dbhelper.close();


        // Demo mode reserves 60 extra units; otherwise only 6 are added.
        if (Utils.SedangDemo()){
            hTambahan += 60;
        } else {
            hTambahan += 6;
        }

        //UANGMASUK <-- hilangkan jika tdk ada uang (BAYAR)
        if (LabelBAYAR.equals("---") || LabelBAYAR.equals(" ")){
            hTambahan -= rowHeight;
        }

        //KEMBALI / SISA <-- hilangkan jika kembali=0 dan sisa=0
        if ((LabelKEMBALI.equals("---") || LabelKEMBALI.equals(" ")) && (LabelSISA.equals("---") || LabelSISA.equals(" "))){
            hTambahan -= rowHeight;
        }


        //KOSONG
        dbhelper = new DBHelper(this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
        db = dbhelper.getWritableDatabase();

        // Only the first tbsetting row is read; 52 is added only when name, address and phone are
        // all empty.
        cursor = db.rawQuery("SELECT * FROM tbsetting", null);
        if (cursor != null && cursor.moveToFirst()) {
            String cNama = cursor.getString(cursor.getColumnIndexOrThrow("NamaToko"));
            String cAlamat = cursor.getString(cursor.getColumnIndexOrThrow("Alamat"));
            String cTelepon = cursor.getString(cursor.getColumnIndexOrThrow("Telepon"));
            if (cNama.isEmpty() && cAlamat.isEmpty() && cTelepon.isEmpty()){
                hTambahan += 52;
            }
        }
        cursor.close();

        //FINAL CEK TOTAL PAGE PER HALAMAN
        int pageHeightMin = pageHeight - marginTop - marginBottom;
        // Estimated content height: 40 per item with neither note nor discount, 60 with exactly
        // one, 80 with both, plus 20 per htambahtotal and 10 per htambahvarian. Example: hTambahan
        // 146 and 20 plain items give 146 + 800 = 946.
        int pageHeightQ = hTambahan + (nBaris20*40) + (nBaris30*60) + (nBaris40*80) + (htambahtotal*20) + (htambahvarian*10);

        Log.e("hTambahan",""+hTambahan);
        Log.e("pageHeightMin", pageHeight+" "+marginTop+" "+marginBottom);
        Log.e("nBaris20",""+nBaris20);
        Log.e("nBaris30",""+nBaris30);
        Log.e("nBaris40",""+nBaris40);
        Log.e("HHHHHHHHHHHH_00001", pageHeightQ + " / " + pageHeightMin);


        //***********
        //CEK TOTAL
        //***********
        int totPage = (pageHeightQ / pageHeightMin);
        if (pageHeightQ % pageHeightMin > 0){ totPage++; }
        totalPages = totPage;
        // Running counters are reset before the real pages are drawn, and the item number starts
        // at 1.
        noBaris = 0;
        totqty = 0;
        totjenis = 0;
        cccHargaSatuan = 0;
        noItemStruk = 1;

        //===================================================

        //****************
        //DRAW ISI KANVAS
        //****************
        PdfDocument document2 = new PdfDocument();
        for (int page = 0; page < totalPages; page++) {

            // The page number given to the PDF is the 0-based loop index.
            pageInfo = new PdfDocument.PageInfo.Builder(pageWidth, pageHeight, page).create();
            PdfDocument.Page pagez = document2.startPage(pageInfo);
            drawPageStruk(pagez, page, true);
            document2.finishPage(pagez);

        }



        //***************
        //SIMPAN FILE
        //***************
        File externalFilesDir = getExternalFilesDir(null);
        File folder = new File(externalFilesDir, File.separator + "Documents");
        if (!folder.exists()) {
            folder.mkdirs();
        }
        // The file name is fixed, so each call overwrites the previous nota.pdf.
        String filePath = folder + "/nota" + ".pdf";
        File pdfFile = new File(filePath);

        try {
            document2.writeTo(new FileOutputStream(pdfFile));
        } catch (IOException ioException) {

            // A write failure is only reported with a toast; the document is still closed below.
            Toast.makeText(this, "Error: " + ioException.toString(), Toast.LENGTH_LONG).show();

        }
        document2.close();
        //SELESAI STRUK nota

    }

    /**
     * EasyPermissions calls this method again on its own once the permissions asked for under
     * request code 0 are granted.
     */
    @AfterPermissionGranted(0)
    private boolean setupBluetooth() {
        boolean res = false;

        int targetSdkVersion = getApplicationInfo().targetSdkVersion;
        String[] reqPermissions = null;
        // BLUETOOTH_CONNECT and BLUETOOTH_SCAN are requested only when both the device and the app
        // target are API 31 or higher.
        if (Build.VERSION.SDK_INT >= 31
                && targetSdkVersion >= 31) {
            reqPermissions = new String[]{
                    Manifest.permission.BLUETOOTH,
                    Manifest.permission.BLUETOOTH_ADMIN,
                    Manifest.permission.BLUETOOTH_CONNECT,
                    Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
            };
        } else {
            reqPermissions = new String[]{
                    Manifest.permission.BLUETOOTH,
                    Manifest.permission.BLUETOOTH_ADMIN,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
            };
        }

        if (!EasyPermissions.hasPermissions(this, reqPermissions)) {
            // Asking for permission returns false right away; the grant arrives later through the
            // annotation above.
            EasyPermissions.requestPermissions(this,
                    "You need bluetooth permission",
                    0, reqPermissions);
        } else {
            res = true;
        }

        if (res) {
            // The service is created once and reused on later calls and retries.
            if (mService == null) {
                mService = new BluetoothService(this, new BluetoothHandler(this));
            }
        } else {
            Utils.enableRuntimePermissionToBluetooth(this);
        }

        return res;
    }

    @Override
    public void onDeviceConnected() {
        lblStatus.setText("");
        lblStatus.setVisibility(View.GONE);
        // A printer address is saved only when none is stored yet, so a stored printer is never
        // replaced here.
        if(macAddressPrinterTersimpan.isEmpty()) {
            Utils.SimpanSetting(this,"PrinterBluetooth", macAddressPrinterTersimpan = macAddressPrinterDipilih);
        }
        isPrinterReady = true;
        // A successful connection resets the retry counter before printing.
        cobalagi=0;
        printText();
    }

    @Override
    public void onDeviceConnecting() {
        lblStatus.setText("Sedang menghubungkan...");
        lblStatus.setVisibility(View.VISIBLE);
    }

    @Override
    public void onDeviceConnectionLost() {
        isPrinterReady = false;
        lblStatus.setText("Koneksi perangkat terputus");
        lblStatus.setVisibility(View.VISIBLE);
    }

    @Override
    public void onDeviceUnableToConnect() {
        isPrinterReady = false;
        // Without a stored printer, the failure is only shown and there is no retry.
        if (macAddressPrinterTersimpan.isEmpty()) {
            lblStatus.setText("Tidak dapat terhubung ke perangkat");
            lblStatus.setVisibility(View.VISIBLE);
        } else {
            // A stored printer is retried up to three times (cobalagi 0, 1, 2). After that the
            // stored address is cleared and the device picker opens with request code 1.
            if(cobalagi<3) {
                lblStatus.setText("Sedang menghubungkan...");
                lblStatus.setVisibility(View.VISIBLE);
                cobalagi++;
                if (setupBluetooth()) {
                    printText();
                }
            } else {
                lblStatus.setText("Tidak dapat terhubung ke perangkat");
                lblStatus.setVisibility(View.VISIBLE);
                macAddressPrinterTersimpan = "";
                Intent serverIntent = new Intent(this, DeviceActivity.class);
                startActivityForResult(serverIntent, 1);
            }

        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Request code 1 is the device picker result, which carries the chosen address under
            // "device_address"; connecting to it triggers the callbacks above.
            case 1:
                if (resultCode == Activity.RESULT_OK) {
                    Bundle extras = data.getExtras();
                    macAddressPrinterDipilih = extras.getString("device_address");
                    BluetoothDevice devByMac = mService.getDevByMac(macAddressPrinterDipilih);
                    mService.connect(devByMac);
                }
                break;
            // Request code 2 only logs whether Bluetooth was turned on.
            case 2:
                if (resultCode == Activity.RESULT_OK) {
                    Log.e("e-Nota", "onActivityResult: bluetooth aktif");
                } else {
                    Log.e("e-Nota", "onActivityResult: bluetooth harus aktif untuk menggunakan fitur ini");
                }
                break;
        }
    }

}

package com.dorvaza.enota;
import android.Manifest;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.pdf.PdfDocument;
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
import java.util.ArrayList;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * Builds the document for the tbbeli record selected by _no as a multi-page PDF, and drives a
 * Bluetooth printer through the BluetoothHandler callbacks, calling printText once a connection is
 * up.
 */
public class InputBeli extends AppCompatActivity implements EasyPermissions.PermissionCallbacks, BluetoothHandler.HandlerInterface {

    TextView lblStatus;

    /**
     * Page size in PDF points at 72 per inch, so 576 × 792 is 8 × 11 inches.
     */
    int pageWidth = 576;
    int pageHeight = 792;
    int totalPages = 0;
    int noBaris = 0;
    ArrayList<Integer> noItemBeginPage = new ArrayList<>();
    double totqty = 0;
    int totjenis = 0;
    double cccHargaSatuan = 0;
    int marginTop = 26;
    int marginBottom = 26;
    int pageHeaderHeightA4 = 120;
    int pageFooterHeightA4 = 0;
    boolean bMULAICETAK = false;
    boolean bOverHeightItem = false;
    boolean bOverHeightFooterOnly = false;
    boolean bMulaiCetakFooter = false;
    int tahapCetakFooter = 0;
    int tahapCetakItemStruk = 0;

    boolean tambah_bSubTotal = false;
    double tambah_SubTotal = 0;
    boolean tambah_bDiskon = false;
    String tambah_Diskon = "";
    double tambah_DiskonRp = 0;
    boolean tambah_bPajak = false;
    boolean tambah_bInclusive = false;
    double tambah_PajakPersen = 0;
    double tambah_PajakRp = 0;
    boolean tambah_bPajak2 = false;
    double tambah_Pajak2Persen = 0;
    double tambah_Pajak2Rp = 0;
    boolean tambah_bOngkir = false;
    double tambah_Ongkir = 0;
    boolean tambah_bLainLain = false;
    String tambah_LabelLainLain = "";
    double tambah_LainLain = 0;
    String LabelNoNota = "";
    String LabelTanggal = "";
    String LabelKepadaYth = "";
    String LabelNO = "";
    String LabelBANYAKNYA = "";
    String LabelNAMABARANG = "";
    String LabelHARGA = "";
    String Labeldisc = "";
    String LabelJUMLAH = "";
    String LabelTotalJumlahHarga = "";
    String LabelTotalJumlahDisc = "";
    String LabelTotalQty = "";
    String LabelSUBTOTAL = "";
    String LabelDISKON = "";
    String LabelPAJAK = "";
    String LabelINCLUSIVE = "";
    String LabelPAJAK2 = "";
    String LabelONGKIR = "";
    String LabelTOTAL = "";
    String LabelBAYAR = "";
    String LabelSISA = "";
    String LabelKEMBALI = "";
    String LabelHormatKami = "";
    String LabelTandaTerima = "";
    String LabelCatatan = "";

    int htambahtotal = 0;
    int htambahvarian = 0;

    /**
     * Column names read from the tbbeli row in BacaTambahan.
     */
    String FIELD_SUBTOTAL = "SubTotal";
    String FIELD_bDISKON = "bDiskon";
    String FIELD_DISKONRP = "DiskonRp";
    String FIELD_bPAJAK = "bPajak";
    String FIELD_bINCLUSIVE = "bInclusive";
    String FIELD_PAJAKPERSEN = "PajakPersen";
    String FIELD_PAJAKRP = "PajakRp";
    String FIELD_bPAJAK2 = "bPajak2";
    String FIELD_PAJAK2PERSEN = "Pajak2Persen";
    String FIELD_PAJAK2RP = "Pajak2Rp";
    String FIELD_bONGKIR = "bOngkir";
    String FIELD_ONGKIR = "Ongkir";
    String FIELD_bLAINLAIN = "bLainLain";
    String FIELD_LABELLAINLAIN = "LabelLainLain";
    String FIELD_LAINLAIN = "LainLain";
    String FIELD_DISKON = "Diskon";

    /**
     * Placed unquoted into every query, so it must hold a numeric key.
     */
    String _no = "";

    /**
     * Renders every page into one PDF file. BacaTambahan must run first because the page estimate
     * uses htambahtotal and htambahvarian.
     */
    private void createPdfA4() {
        marginBottom = 26;
        bMULAICETAK = true;
        bOverHeightItem = false;
        bOverHeightFooterOnly = false;
        bMulaiCetakFooter = false;
        tahapCetakFooter = 0;
        tahapCetakItemStruk = 0;

        int i = 0;
        int j = 0;

        BacaTambahan();

        // Items without a note or discount are budgeted 20 units of height and those with either
        // 30, so the two counts below feed the page estimate.
        DBHelper mydbhelper = new DBHelper(InputBeli.this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
        SQLiteDatabase db = mydbhelper.getWritableDatabase();

        //hitung jumlah baris lines yg dicetak
        //ambil yg tanpa catatan
        Cursor c = db.rawQuery("SELECT COUNT(*) tot FROM tbbeliitem WHERE _no=" + _no + " AND TRIM(CatatanItem)='' AND TRIM(Diskon)=''", null);
        if (c != null && c.moveToFirst()) {
            i = c.getInt(c.getColumnIndexOrThrow("tot"));
        }
        c.close();
        //ambil yg punya catatan
        c = db.rawQuery("SELECT COUNT(*) tot FROM tbbeliitem WHERE _no=" + _no + " AND (TRIM(CatatanItem)<>'' OR TRIM(Diskon)<>'')", null);
        if (c != null && c.moveToFirst()) {
            j = c.getInt(c.getColumnIndexOrThrow("tot"));
        }
        c.close();

        mydbhelper.close();

        if (GlobalVars.NONOTA_PAKAI) pageHeaderHeightA4 += 10;
        int htetap = pageHeaderHeightA4 + pageFooterHeightA4;
        // Usable height per page is 792 - 26 - 26 = 740.
        int tinggimsk = pageHeight - marginTop - marginBottom;
        int tinggiall = htetap +
                i * 20 +
                j * 30 +
                (htambahtotal * 20) +
                (htambahvarian * 10);
        // tambahan 22 per halaman, dikurangi 3
        int kali22 = (tinggiall / tinggimsk + 1) * 22 - 3;
        // Adds 22 per estimated page, minus 3. Example: header 120, 10 plain items, 2 with a note,
        // htambahtotal 3, no variants gives 120 + 200 + 60 + 60 = 440; 440 / 740 + 1 = 1 page, so
        // 19 is added, giving 459.
        tinggiall = (tinggiall + kali22);
        // Integer division plus one always yields at least one page, and an exact multiple gets an
        // extra page: 1480 / 740 + 1 = 3.
        totalPages = tinggiall / tinggimsk + 1;

        // Running totals are reset before the page loop so each call starts fresh; the list begins
        // with item 0 as the start of the first page.
        noBaris = 0;
        noItemBeginPage.clear();
        noItemBeginPage.add(0);
        totqty = 0;
        totjenis = 0;
        cccHargaSatuan = 0;

        // create a new document
        PdfDocument document = new PdfDocument();

        for (int j1 = 0; j1 < totalPages; j1++) {
            // create a page description
            int pageNumber = j1;
            // Page numbers given to the PDF are 0-based, the same index passed to drawPageA4.
            PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(pageWidth, pageHeight, pageNumber).create();
            PdfDocument.Page page = document.startPage(pageInfo);

            drawPageA4(page, j1, true);

            // finish the page
            document.finishPage(page);
        }

        // saving Pdf
        File output = new File(this.getExternalFilesDir(null), File.separator + "Documents");
        if (!output.exists()) {
            output.mkdirs();
        }
        // The file name comes from a string resource, so each export overwrites the earlier PDF in
        // the external Documents folder.
        String filePath = output + "/" + getResources().getString(R.string.title_labelbeli).toLowerCase() + ".pdf";
        File file = new File(filePath);
        FileOutputStream fos;

        try {
            fos = new FileOutputStream(file);
            document.writeTo(fos);
        } catch (IOException e) {
            // On a write failure the error is only shown; the document is still closed below.
            Toast.makeText(this, "Error: " + e.toString(), Toast.LENGTH_LONG).show();
        }

        // close the document
        document.close();

    }

    /**
     * Loads the totals and optional charges of the current record and counts the extra lines they
     * add to the page estimate.
     */
    private void BacaTambahan() {
        DBHelper mydbhelper = new DBHelper(InputBeli.this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
        SQLiteDatabase db = mydbhelper.getWritableDatabase();

        // Only these three are reset before the query; if no row matches, the other tambah_ fields
        // keep the values from the previous call.
        htambahtotal = 0;
        tambah_bSubTotal = false;
        tambah_LabelLainLain = getResources().getString(R.string.preview_lainlain);
        Cursor c = db.rawQuery("SELECT * FROM tbbeli WHERE _no=" + _no, null);
        if (c != null && c.moveToFirst()) {
            tambah_SubTotal = c.getDouble(c.getColumnIndexOrThrow(FIELD_SUBTOTAL));
            tambah_bDiskon = (c.getInt(c.getColumnIndexOrThrow(FIELD_bDISKON)) == 1);
            tambah_Diskon = c.getString(c.getColumnIndexOrThrow(FIELD_DISKON));
            tambah_DiskonRp = c.getDouble(c.getColumnIndexOrThrow(FIELD_DISKONRP));
            if (tambah_bDiskon) htambahtotal++;
            tambah_bPajak = (c.getInt(c.getColumnIndexOrThrow(FIELD_bPAJAK)) == 1);
            tambah_bInclusive = (c.getInt(c.getColumnIndexOrThrow(FIELD_bINCLUSIVE)) == 1);
            tambah_PajakPersen = c.getDouble(c.getColumnIndexOrThrow(FIELD_PAJAKPERSEN));
            tambah_PajakRp = c.getDouble(c.getColumnIndexOrThrow(FIELD_PAJAKRP));
            if (tambah_bPajak) htambahtotal++;
            tambah_bPajak2 = (c.getInt(c.getColumnIndexOrThrow(FIELD_bPAJAK2)) == 1);
            tambah_Pajak2Persen = c.getDouble(c.getColumnIndexOrThrow(FIELD_PAJAK2PERSEN));
            tambah_Pajak2Rp = c.getDouble(c.getColumnIndexOrThrow(FIELD_PAJAK2RP));
            if (tambah_bPajak2) htambahtotal++;
            tambah_bOngkir = (c.getInt(c.getColumnIndexOrThrow(FIELD_bONGKIR)) == 1);
            tambah_Ongkir = c.getDouble(c.getColumnIndexOrThrow(FIELD_ONGKIR));
            if (tambah_bOngkir) htambahtotal++;
            tambah_bLainLain = (c.getInt(c.getColumnIndexOrThrow(FIELD_bLAINLAIN)) == 1);
            String LabelLainLainDB = c.getString(c.getColumnIndexOrThrow(FIELD_LABELLAINLAIN));
            if (!LabelLainLainDB.isEmpty()) tambah_LabelLainLain = LabelLainLainDB;
            tambah_LainLain = c.getDouble(c.getColumnIndexOrThrow(FIELD_LAINLAIN));
            if (tambah_bLainLain) htambahtotal++;
            // One more line for the subtotal whenever any optional charge is shown. Example:
            // bDiskon and bOngkir set give 2 + 1 = 3 lines.
            if (htambahtotal > 0) {
                htambahtotal++;
                tambah_bSubTotal = true;
            }
        }
        c.close();

        htambahvarian = 0;
        // GROUP BY yields one row per UrutanItem, so this counts items that have variants, not the
        // variant rows themselves.
        c = db.rawQuery("SELECT * FROM tbbeliitemvarian WHERE _no=" + _no + " GROUP BY UrutanItem", null);
        if (c != null && c.moveToFirst()) {
            do {
                htambahvarian++;
            } while (c.moveToNext());
        }
        c.close();
    }

    /**
     * Each label starts from its string resource and is replaced by the tbsetting value only when
     * that value is non-empty. Only the first tbsetting row is read.
     */
    private void BacaLabel() {
        DBHelper mydbhelper = new DBHelper(InputBeli.this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
        SQLiteDatabase db = mydbhelper.getWritableDatabase();

        Cursor c = db.rawQuery("SELECT * FROM tbsetting", null);
        if (c != null && c.moveToFirst()) {
            String LabelNoNotaDB = c.getString(c.getColumnIndexOrThrow("LabelNoNota"));
            LabelNoNota = getResources().getString(R.string.preview_nonota);
            if (!LabelNoNotaDB.isEmpty()) LabelNoNota = LabelNoNotaDB;
            String LabelTanggalDB = c.getString(c.getColumnIndexOrThrow("LabelTanggal"));
            LabelTanggal = getResources().getString(R.string.preview_tanggal);
            if (!LabelTanggalDB.isEmpty()) LabelTanggal = LabelTanggalDB;
            // This label has no tbsetting override.
            LabelKepadaYth = getResources().getString(R.string.preview_dariyth);
            String LabelNODB = c.getString(c.getColumnIndexOrThrow("LabelNO"));
            LabelNO = getResources().getString(R.string.preview_nobaris);
            if (!LabelNODB.isEmpty()) LabelNO = LabelNODB;
            String LabelBANYAKNYADB = c.getString(c.getColumnIndexOrThrow("LabelBANYAKNYA"));
            LabelBANYAKNYA = getResources().getString(R.string.preview_banyaknya);
            if (!LabelBANYAKNYADB.isEmpty()) LabelBANYAKNYA = LabelBANYAKNYADB;
            String LabelNAMABARANGDB = c.getString(c.getColumnIndexOrThrow("LabelNAMABARANG"));
            LabelNAMABARANG = getResources().getString(R.string.preview_namabarang);
            if (!LabelNAMABARANGDB.isEmpty()) LabelNAMABARANG = LabelNAMABARANGDB;
            String LabelHARGADB = c.getString(c.getColumnIndexOrThrow("LabelHARGA"));
            LabelHARGA = getResources().getString(R.string.preview_harga);
            if (!LabelHARGADB.isEmpty()) LabelHARGA = LabelHARGADB;
            String LabelDiscDB = c.getString(c.getColumnIndexOrThrow("Labeldisc"));
            Labeldisc = getResources().getString(R.string.label_disc);
            if (!LabelDiscDB.isEmpty()) Labeldisc = LabelDiscDB;
            String LabelJUMLAHDB = c.getString(c.getColumnIndexOrThrow("LabelJUMLAH"));
            LabelJUMLAH = getResources().getString(R.string.preview_jumlah);
            if (!LabelJUMLAHDB.isEmpty()) LabelJUMLAH = LabelJUMLAHDB;
            //label total jumlah bisa ditimpa oleh tag di kolom SettingLain
            LabelTotalJumlahHarga = getResources().getString(R.string.preview_totaljumlahharga);
            LabelTotalJumlahDisc = getResources().getString(R.string.preview_totaljumlahdisc);
            String SettingLainDB = c.getString(c.getColumnIndexOrThrow("SettingLain"));
            // The tag is read as "|TAG=value|": the text after "=" up to the next "|" becomes the
            // label, so the value must be followed by a "|". An empty value keeps the resource
            // default.
            String labeltag = "|" + GlobalVars.TAG_SETTINGLAIN_LABELTOTALJUMLAHHARGA + "=";
            if (SettingLainDB.contains(labeltag)) {
                int pos = SettingLainDB.indexOf(labeltag);
                String lblTemp = SettingLainDB.substring(pos);
                lblTemp = lblTemp.replace(labeltag, "");
                pos = lblTemp.indexOf("|");
                lblTemp = lblTemp.substring(0, pos);
                if (!lblTemp.isEmpty()) LabelTotalJumlahHarga = lblTemp;
            }
            labeltag = "|" + GlobalVars.TAG_SETTINGLAIN_LABELTOTALJUMLAHDISC + "=";
            if (SettingLainDB.contains(labeltag)) {
                int pos = SettingLainDB.indexOf(labeltag);
                String lblTemp = SettingLainDB.substring(pos);
                lblTemp = lblTemp.replace(labeltag, "");
                pos = lblTemp.indexOf("|");
                lblTemp = lblTemp.substring(0, pos);
                if (!lblTemp.isEmpty()) LabelTotalJumlahDisc = lblTemp;
            }

            String LabelSUBTOTALDB = c.getString(c.getColumnIndexOrThrow("LabelSUBTOTAL"));
            LabelSUBTOTAL = getResources().getString(R.string.preview_subtotal);
            if (!LabelSUBTOTALDB.isEmpty()) LabelSUBTOTAL = LabelSUBTOTALDB;
            String LabelDISKONDB = c.getString(c.getColumnIndexOrThrow("LabelDISKON"));
            LabelDISKON = getResources().getString(R.string.preview_diskon);
            if (!LabelDISKONDB.isEmpty()) LabelDISKON = LabelDISKONDB;
            String LabelPAJAKDB = c.getString(c.getColumnIndexOrThrow("LabelPAJAK"));
            LabelPAJAK = getResources().getString(R.string.preview_pajak);
            if (!LabelPAJAKDB.isEmpty()) LabelPAJAK = LabelPAJAKDB;
            String LabelINCLUSIVEDB = c.getString(c.getColumnIndexOrThrow("LabelINCLUSIVE"));
            LabelINCLUSIVE = getResources().getString(R.string.preview_inclusive);
            if (!LabelINCLUSIVEDB.isEmpty()) LabelINCLUSIVE = LabelINCLUSIVEDB;
            String LabelPAJAK2DB = c.getString(c.getColumnIndexOrThrow("LabelPAJAK2"));
            LabelPAJAK2 = getResources().getString(R.string.preview_pajak2);
            if (!LabelPAJAK2DB.isEmpty()) LabelPAJAK2 = LabelPAJAK2DB;
            String LabelONGKIRDB = c.getString(c.getColumnIndexOrThrow("LabelONGKIR"));
            LabelONGKIR = getResources().getString(R.string.preview_ongkir);
            if (!LabelONGKIRDB.isEmpty()) LabelONGKIR = LabelONGKIRDB;
            String LabelTOTALDB = c.getString(c.getColumnIndexOrThrow("LabelTOTAL"));
            LabelTOTAL = getResources().getString(R.string.preview_total);
            if (!LabelTOTALDB.isEmpty()) LabelTOTAL = LabelTOTALDB;
            String LabelBAYARDB = c.getString(c.getColumnIndexOrThrow("LabelBAYAR"));
            LabelBAYAR = getResources().getString(R.string.preview_bayar);
            if (!LabelBAYARDB.isEmpty()) LabelBAYAR = LabelBAYARDB;
            String LabelSISADB = c.getString(c.getColumnIndexOrThrow("LabelSISA"));
            LabelSISA = getResources().getString(R.string.preview_sisa);
            if (!LabelSISADB.isEmpty()) LabelSISA = LabelSISADB;
            String LabelKEMBALIDB = c.getString(c.getColumnIndexOrThrow("LabelKEMBALI"));
            LabelKEMBALI = getResources().getString(R.string.preview_kembali);
            if (!LabelKEMBALIDB.isEmpty()) LabelKEMBALI = LabelKEMBALIDB;
            String LabelTotalQtyDB = c.getString(c.getColumnIndexOrThrow("LabelTotalQty"));
            LabelTotalQty = getResources().getString(R.string.preview_totalqty);
            if (!LabelTotalQtyDB.isEmpty()) LabelTotalQty = LabelTotalQtyDB;
            String LabelHormatKamiDB = c.getString(c.getColumnIndexOrThrow("LabelHormatKami"));
            LabelHormatKami = getResources().getString(R.string.preview_hormatkami);
            if (!LabelHormatKamiDB.isEmpty()) LabelHormatKami = LabelHormatKamiDB;
            String LabelTandaTerimaDB = c.getString(c.getColumnIndexOrThrow("LabelTandaTerima"));
            LabelTandaTerima = getResources().getString(R.string.preview_tandaterima);
            if (!LabelTandaTerimaDB.isEmpty()) LabelTandaTerima = LabelTandaTerimaDB;
            LabelTandaTerima = "";   //dimatikan
            String LabelCatatanDB = c.getString(c.getColumnIndexOrThrow("LabelCatatan"));
            LabelCatatan = getResources().getString(R.string.preview_catatan);
            if (!LabelCatatanDB.isEmpty()) LabelCatatan = LabelCatatanDB;
        }
    }

    /**
     * EasyPermissions calls this method again once the permissions for request code 0 are granted.
     */
    @AfterPermissionGranted(0)
    private boolean setupBluetooth() {
        boolean berhasil = false;
        String[] perms = {
                Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
        };
        // Returns true only when all four permissions are already held; issuing a request leaves
        // it false for this call.
        if (!EasyPermissions.hasPermissions(this, perms)) {
            EasyPermissions.requestPermissions(this, "You need bluetooth permission", 0, perms);
        } else {
            berhasil = true;
        }
        if (berhasil) {
            // The service is created once and reused across retries.
            if (mService == null) {
                mService = new BluetoothService(this, new BluetoothHandler(this));
            }
        } else {
            Utils.enableRuntimePermissionToBluetooth(this);
        }
        return berhasil;
    }

    @Override
    public void onDeviceConnected() {
        lblStatus.setText("");
        lblStatus.setVisibility(View.GONE);

        // The first printer that connects while none is stored becomes the saved PrinterBluetooth
        // setting.
        if (macAddressPrinterTersimpan.isEmpty()) {
            macAddressPrinterTersimpan = macAddressPrinterDipilih;
            Utils.SimpanSetting(this, "PrinterBluetooth", macAddressPrinterTersimpan);
        }

        isPrinterReady = true;
        // The retry counter is reset only on a successful connection.
        cobalagi = 0;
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

        // Retries apply only to a stored printer; without one, the failure is just shown.
        if (!macAddressPrinterTersimpan.isEmpty()) {
            // coba sambung ulang maksimal 3 kali, lalu minta pilih printer
            if (cobalagi < 3) {
                lblStatus.setText("Sedang menghubungkan...");
                lblStatus.setVisibility(View.VISIBLE);
                cobalagi++;
                if (setupBluetooth()) {
                    printText();
                }
            } else {
                lblStatus.setText("Tidak dapat terhubung ke perangkat");
                lblStatus.setVisibility(View.VISIBLE);
                // Clearing the stored address lets onDeviceConnected save whichever printer is
                // picked next.
                macAddressPrinterTersimpan = "";

                Intent intent = new Intent(InputBeli.this, DeviceActivity.class);
                // Request code 1 identifies the DeviceActivity result.
                startActivityForResult(intent, 1);
            }
        } else {
            lblStatus.setText("Tidak dapat terhubung ke perangkat");
            lblStatus.setVisibility(View.VISIBLE);
        }
    }


    ///////////////////////////////

    //bluetooth printer
    private BluetoothService mService = null;
    private boolean isPrinterReady = false;
    private String macAddressPrinterDipilih = "";
    private String macAddressPrinterTersimpan = "";
    int cobalagi = 0;
}

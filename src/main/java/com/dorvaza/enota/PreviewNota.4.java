package com.dorvaza.enota;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.pdf.PdfDocument;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;

import com.dorvaza.enota.bluetooth.BluetoothHandler;
import com.dorvaza.enota.mod.DBHelper;
import com.dorvaza.enota.mod.GlobalVars;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import pub.devrel.easypermissions.EasyPermissions;

public class PreviewNota extends AppCompatActivity implements EasyPermissions.PermissionCallbacks, BluetoothHandler.HandlerInterface {

    public String _no;

    // Database Helper
    Cursor cursor = null;
    DBHelper dbhelper = null;
    SQLiteDatabase db = null;

    // Khusus untuk PDF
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
    int pageHeaderHeightA4 = 120; // tinggi
    int pageFooterHeightA4 = 0; // tinggi

    boolean bMULAICETAK = false;
    boolean bOverHeightItem = false;
    boolean bOverHeightFooterOnly = false;
    boolean bMulaiCetakFooter = false;
    int tahapCetakFooter = 0;
    int tahapCetakItemStruk = 0;
    int htambahvarian = 0, htambahtotal = 0;

    /**
     * Builds a 576x792 PDF for the current _no and overwrites Documents/nota.pdf in app-specific
     * external storage. A write failure only shows a toast.
     */
    private void createPdfA4() {
        marginBottom = 26;

        // Resets the print-stage state so a repeated call starts again from the first stage.
        bMULAICETAK = true;
        bOverHeightItem = false;
        bOverHeightFooterOnly = false;
        bMulaiCetakFooter = false;
        tahapCetakFooter = 0;
        tahapCetakItemStruk = 0;


        BacaTambahan();

        int itemCount = 0;
        dbhelper = new DBHelper(this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
        db = dbhelper.getWritableDatabase();
        cursor = db.rawQuery("SELECT COUNT(*) tot FROM tbjualitem WHERE _no=? AND TRIM(CatatanItem)='' AND TRIM(Diskon)=''", new String[]{String.valueOf(_no)});
        if (cursor != null && cursor.moveToFirst())
            itemCount = cursor.getInt(cursor.getColumnIndexOrThrow("tot"));
        cursor.close();

        int itemForDiskonNull = 0;
        // This is the complement of the first count, so every item of this _no falls into exactly
        // one of the two.
        cursor = db.rawQuery("SELECT COUNT(*) tot FROM tbjualitem WHERE _no=? AND (TRIM(CatatanItem)<>'' OR TRIM(Diskon)<>'')", new String[]{String.valueOf(_no)});
        if (cursor != null && cursor.moveToFirst())
            itemForDiskonNull = cursor.getInt(cursor.getColumnIndexOrThrow("tot"));
        cursor.close();

        dbhelper.close();

        if (GlobalVars.NONOTA_PAKAI) {
            pageHeaderHeightA4 += 10;
        }
        // Row heights are 20 for a plain item, 30 for an item with a note or discount, 20 per
        // htambahtotal and 10 per htambahvarian.
        int contentHeight = pageHeaderHeightA4 + pageFooterHeightA4 + itemCount * 20 + itemForDiskonNull * 30 + htambahtotal * 20 + htambahvarian * 10;
        int bodyHeight = pageHeight - marginTop - marginBottom;

        // Hitung jumlah halaman yang dibutuhkan
        totalPages = contentHeight / bodyHeight + 1;
        // ruang tambahan per halaman sebelum dihitung ulang
        int paddingBottom = totalPages * 22 - 3;
        // The padding depends on the page count, so the count is taken twice. With 10 plain items
        // and no extras, content is 120+200=320 and the body is 740; pass one gives 1 page,
        // padding 19, and pass two (339/740)+1 gives 1.
        totalPages = (contentHeight + paddingBottom) / bodyHeight + 1;

        noItemBeginPage.clear();
        noBaris = 0;
        // The first page begins at item row 0.
        noItemBeginPage.add(noBaris);

        // Running totals start at zero because drawPageA4 is called on every page.
        totqty = 0;
        totjenis = 0;
        cccHargaSatuan = 0;

        PdfDocument pdfDocument = new PdfDocument();    // Create a new PdfDocument.
        for (int i = 0; i < totalPages; i++) {
            PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(pageWidth, pageHeight, i).create();
            PdfDocument.Page page = pdfDocument.startPage(pageInfo);
            drawPageA4(page, i, true);   // Panggil fungsi untuk menggambar setiap halaman
            pdfDocument.finishPage(page);   // Close the current page.
        }

        // Simpan file PDF
        File docsFolder = new File(getExternalFilesDir(null), File.separator + "Documents");
        if (!docsFolder.exists()) {
            docsFolder.mkdirs();
        }
        String targetPdf = docsFolder + "/nota.pdf";
        File filePath = new File(targetPdf);
        try {
            pdfDocument.writeTo(new FileOutputStream(filePath));
        } catch (IOException e) {
            Toast.makeText(this, "Error: " + e.toString(), Toast.LENGTH_LONG).show();
        }

        // Close the document.
        pdfDocument.close();
    }
}

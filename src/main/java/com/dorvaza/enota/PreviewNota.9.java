package com.dorvaza.enota;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.pdf.PdfDocument;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.pdf.PrintedPdfDocument;
import android.util.Log;
import android.view.MenuItem;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;

import com.dorvaza.enota.bluetooth.BluetoothHandler;
import com.dorvaza.enota.inapp.BillingHelper;
import com.dorvaza.enota.mod.DBHelper;
import com.dorvaza.enota.mod.GlobalVars;
import com.dorvaza.enota.mod.Permission;
import com.dorvaza.enota.mod.Utils;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.zj.btsdk.BluetoothService;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.ListIterator;
import pub.devrel.easypermissions.EasyPermissions;

public class PreviewNota extends AppCompatActivity implements  EasyPermissions.PermissionCallbacks, BluetoothHandler.HandlerInterface
{

    ArrayList<Permission> arrPermission = new ArrayList<Permission>();

    public String _no;

    TextView lblKertas;
    MenuItem mnuBayar;

    String FIELD_TANGGAL = "Tanggal";
    String FIELD_NAMA = "Nama";

    Cursor cursor = null;
    DBHelper dbhelper = null;
    SQLiteDatabase db = null;

    String namafilePDF = "";

    /**
     * PdfDocument page sizes are in points (1/72 inch), so this is 8 × 11 inches.
     */
    int pageWidth = 576;
    int pageHeight = 792;


    int totalPages = 0;
    int noBaris = 0;

    /**
     * Index of the first item row printed on each page.
     */
    ArrayList<Integer> noItemBeginPage = new ArrayList<Integer>();

    double totqty = 0;
    int totjenis =0;

    double cccHargaSatuan = 0;

    int marginTop = 26;
    int marginBottom = 26;
    int rowHeight = 20;


    int pageHeaderHeightA4 = 120;
    int pageFooterHeightA4 = 0;

    boolean bMULAICETAK = false;
    boolean bOverHeightItem = false;
    boolean bOverHeightFooterOnly = false;
    boolean bMulaiCetakFooter = false;
    int tahapCetakFooter = 0;
    int tahapCetakItemStruk = 0;


    double total = 0.0;
    double sisa = 0.0;
    String catatan = "";


    private BluetoothService mService = null;


    double totaljumlahharga = 0;
    double totaljumlahdisc = 0;
    boolean tambah_bSubTotal = false;
    String LabelBAYAR = "";
    String LabelSISA = "";
    String LabelKEMBALI = "";

    String LabelHormatKami = "";
    String LabelTandaTerima = "";

    int htambahtotal = 0;
    int htambahvarian = 0;

    InterstitialAd mInterstitialAd;

    Utils.InterfaceFragmentPreviewNota interfaceFragmentPreviewNota;

    int IDLE = 0;
    int LANJUT = 1000;
    int iLanjutCetak = 0;
    int tempLanjut = 0;


    public void reloadA4()
    {
	loadFragment(new PreviewA4());
	lblKertas.setText(getResources().getString(R.string.menu_previewa4));
    }

    private boolean cekTampilIklan()
    {
        boolean bTampilkanIklan = true;
        // Ads are hidden when either the in-app SKU or the cloud subscription type is premium or
        // standard.
        if (BillingHelper.SUBSCRIBE_SKU.equals(BillingHelper.SKU_PREMIUM) || MainActivity.sAdaKonekCloud_TipeLangganan.equals("PREMIUM") ||
                BillingHelper.SUBSCRIBE_SKU.equals(BillingHelper.SKU_STANDARD) || MainActivity.sAdaKonekCloud_TipeLangganan.equals("STANDARD"))
        {
            bTampilkanIklan = false;
        }
        return bTampilkanIklan;
    }

    private void loadAds_Interstitial(final boolean bIsPrintText)
    {
        AdRequest adRequest = new AdRequest.Builder().build();

        InterstitialAd.load(this,GlobalVars.adUnitID_Interstitial, adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(InterstitialAd interstitialAd) {
                        // The mInterstitialAd reference will be null until
                        // an ad is loaded.
                        mInterstitialAd = interstitialAd;
                        Log.i("PreviewNota_AdMob", "onAdLoaded");
                        // Only a print-text request shows the ad as soon as it loads. Otherwise it
                        // is kept for later.
                        if (bIsPrintText) showAds_Interstitial();
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        Log.d("PreviewNota_AdMob", loadAdError.toString());
                        // Clearing the reference makes showAds_Interstitial log instead of showing
                        // a stale ad.
                        mInterstitialAd = null;
                    }
                });
    }

    private void showAds_Interstitial()
    {
        if (mInterstitialAd != null) {
            mInterstitialAd.show(this);
        } else {
            Log.d("TAG", "The interstitial ad wasn't ready yet.");
        }
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {

    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {

    }

    /**
     * Permissions in arrPermission are requested one at a time in list order. Each result requests
     * the next one, whether or not the current one was granted. After the last one, the Bluetooth
     * service is created once and printing starts. Unknown request codes are ignored.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        ListIterator<Permission> itPermission = arrPermission.listIterator();
        while (itPermission.hasNext())
        {
            Permission pemNext = itPermission.next();
            if (requestCode == pemNext.requestCode)
            {
                if (itPermission.hasNext())
                {
                    pemNext = itPermission.next();
                    Utils.enableRuntimePermission(this, pemNext);
                }
                else
                {
                    if (mService == null)
                    {
                        mService = new BluetoothService(this, new BluetoothHandler(this));
                    }
                    printText();
                }

                break;
            }
        }
    }

    private boolean doPreferensiBayar()
    {
        if (GlobalVars.SETTINGLAIN_INPUTBAYAR_PREFERENSI == 1)
        {
            double sisa = interfaceFragmentPreviewNota.getSisa();
            double total = interfaceFragmentPreviewNota.getTotal();
            // An outstanding balance exists only when the remaining amount has the same sign as
            // the total. A return (negative total) needs a negative remainder. A zero remainder
            // never triggers payment.
            if ((total >= 0 && sisa > 0) || (total < 0 && sisa < 0))
            {
                // The pending print state is saved and set to IDLE before the payment menu opens,
                // so printing waits for payment input. Returning true tells the caller to stop
                // here.
                tempLanjut = iLanjutCetak;
                iLanjutCetak = IDLE;
                onOptionsItemSelected(mnuBayar);
                return true;
            }
        }
        else if (interfaceFragmentPreviewNota.getNamaPelanggan().equals(GlobalVars.CASH) && GlobalVars.SETTINGLAIN_INPUTBAYAR_PREFERENSI == 2)
        {
            double sisa = interfaceFragmentPreviewNota.getSisa();
            double total = interfaceFragmentPreviewNota.getTotal();
            if ((total >= 0 && sisa > 0) || (total < 0 && sisa < 0))
            {
                tempLanjut = iLanjutCetak;
                iLanjutCetak = IDLE;
                onOptionsItemSelected(mnuBayar);
                return true;
            }
        }
        else if (GlobalVars.SETTINGLAIN_INPUTBAYAR_PREFERENSI == 3)
        {
            // Modes 3 and 4 never block printing. They record the whole remainder as one payment
            // dated today and then continue.
            iLanjutCetak = LANJUT;
            double sisa = interfaceFragmentPreviewNota.getSisa();
            double total = interfaceFragmentPreviewNota.getTotal();
            if ((total >= 0 && sisa > 0) || (total < 0 && sisa < 0))
            {
                DBHelper dbhelper = new DBHelper(this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
                SQLiteDatabase db = dbhelper.getWritableDatabase();
                Cursor cursor;
                Calendar c = Calendar.getInstance();
                String formattedDate =  new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
                db.execSQL("INSERT INTO tbjualbayar (_no, Bayar, Tanggal, Catatan, Kembali, id_ol) VALUES " +
                        "('" + _no + "','" + sisa + "','" + formattedDate + "','', '0', '-1')");
                // tbjual.Bayar is recomputed as the sum of all payment rows after the insert. That
                // is why the insert must come first.
                cursor = db.rawQuery("SELECT IFNULL(SUM(Bayar),0) TotalBayar" +
                        " FROM tbjualbayar" +
                        " WHERE _no="+ _no,null);

                if (cursor != null && cursor.moveToFirst())
                {
                    double TotalBayar = cursor.getDouble(cursor.getColumnIndexOrThrow("TotalBayar"));
                    db.execSQL("UPDATE tbjual" +
                            " SET Bayar='"+TotalBayar+"'"+
                            " WHERE _no="+_no);
                }
                cursor.close();

                db.execSQL("UPDATE tbjual SET bUpload=0 WHERE _no=" + _no);

                dbhelper.close();
                interfaceFragmentPreviewNota.BacaTotal();
            }

            return false;
        }
        else if (interfaceFragmentPreviewNota.getNamaPelanggan().equals(GlobalVars.CASH) && GlobalVars.SETTINGLAIN_INPUTBAYAR_PREFERENSI == 4)
        {
            iLanjutCetak = LANJUT;
            double sisa = interfaceFragmentPreviewNota.getSisa();
            double total = interfaceFragmentPreviewNota.getTotal();
            if ((total >= 0 && sisa > 0) || (total < 0 && sisa < 0))
            {
                DBHelper dbhelper = new DBHelper(this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
                SQLiteDatabase db = dbhelper.getWritableDatabase();
                Cursor cursor;
                Calendar c = Calendar.getInstance();
                String formattedDate =  new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
                db.execSQL("INSERT INTO tbjualbayar (_no, Bayar, Tanggal, Catatan, Kembali, id_ol) VALUES " +
                        "('" + _no + "','" + sisa + "','" + formattedDate + "','', '0', '-1')");
                cursor = db.rawQuery("SELECT IFNULL(SUM(Bayar),0) TotalBayar" +
                        " FROM tbjualbayar" +
                        " WHERE _no="+ _no,null);

                if (cursor != null && cursor.moveToFirst())
                {
                    double TotalBayar = cursor.getDouble(cursor.getColumnIndexOrThrow("TotalBayar"));
                    db.execSQL("UPDATE tbjual" +
                            " SET Bayar='"+TotalBayar+"'"+
                            " WHERE _no="+_no);
                }
                cursor.close();

                db.execSQL("UPDATE tbjual SET bUpload=0 WHERE _no=" + _no);

                dbhelper.close();
                interfaceFragmentPreviewNota.BacaTotal();
            }

            return false;
        }

        return false;
    }

    public class MyPrintPDFAdapter extends PrintDocumentAdapter
    {

        Context context;

        PdfDocument myPdfDocument;

        /**
         * Builds the PDF name from Nama, Tanggal and _no. If the nota row is missing, namafilePDF
         * keeps its previous value, which starts as "".
         */
        public MyPrintPDFAdapter(Context context)
        {
            this.context = context;

            dbhelper = new DBHelper(PreviewNota.this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
            db = dbhelper.getWritableDatabase();
            cursor = db.rawQuery("SELECT * FROM tbjual WHERE _no=" + _no, null);
            if (cursor != null && cursor.moveToFirst())
            {
                namafilePDF = "e-Nota_"+cursor.getString(cursor.getColumnIndexOrThrow(FIELD_NAMA))+
                        "_"+ cursor.getString(cursor.getColumnIndexOrThrow(FIELD_TANGGAL))+"_"+
                            _no;
            }
            cursor.close();
            dbhelper.close();

            noBaris = 0;
            noItemBeginPage.clear();
            // Page 0 always starts drawing at item row 0.
            noItemBeginPage.add(noBaris);
        }

        @Override
        public void onLayout(PrintAttributes oldAttributes,
                             PrintAttributes newAttributes,
                             CancellationSignal cancellationSignal, LayoutResultCallback callback,
                             Bundle metadata)
        {
            // A fresh document is built on every layout, even one that is then cancelled.
            myPdfDocument = new PrintedPdfDocument(context, newAttributes);

            if (cancellationSignal.isCanceled())
            {
                callback.onLayoutCancelled();
                return;
            }

            // Drawing state returns to stage zero so every layout starts from the first item and
            // footer step.
            bMULAICETAK = true;
            bOverHeightItem = false;
            bOverHeightFooterOnly = false;
            bMulaiCetakFooter = false;
            tahapCetakFooter = 0;
            tahapCetakItemStruk = 0;

            BacaTambahan();

            dbhelper = new DBHelper(PreviewNota.this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
            db = dbhelper.getWritableDatabase();
            // Rows whose CatatanItem and Diskon are both blank after TRIM use the 20-high
            // estimate. In SQLite, TRIM(NULL) is NULL, so a row with both columns NULL falls in
            // neither count.
            cursor = db.rawQuery("SELECT COUNT(*) tot FROM tbjualitem" +
                    " WHERE _no="+_no+
                    " AND TRIM(CatatanItem)='' AND TRIM(Diskon)=''", null);
            int nBaris20 = 0;
            if (cursor != null && cursor.moveToFirst())
            {
                nBaris20 = cursor.getInt(cursor.getColumnIndexOrThrow("tot"));
            }
            cursor.close();
            // Rows with a note or a discount use the 30-high estimate. Together with the query
            // above, this splits the non-NULL items of the nota.
            cursor = db.rawQuery("SELECT COUNT(*) tot FROM tbjualitem" +
                    " WHERE _no="+_no+
                    " AND (TRIM(CatatanItem)<>'' OR TRIM(Diskon)<>'')", null);
            int nBaris30 = 0;
            if (cursor != null && cursor.moveToFirst())
            {
                nBaris30 = cursor.getInt(cursor.getColumnIndexOrThrow("tot"));
            }
            cursor.close();

            if (!tambah_bSubTotal)
            {
                // Without a subtotal, the payment row is dropped only when there is no note and
                // the BAYAR label is hidden. With a subtotal, the BAYAR label alone decides. A
                // label of "---" or a single space counts as hidden.
                if (catatan.isEmpty() && (LabelBAYAR.equals("---") || LabelBAYAR.equals(" ")))
                {
                    pageFooterHeightA4 -= rowHeight;
                }
            }
            else
            {
                if ((LabelBAYAR.equals("---") || LabelBAYAR.equals(" ")))
                {
                    pageFooterHeightA4 -= rowHeight;
                }
            }

            if ((LabelKEMBALI.equals("---") || LabelKEMBALI.equals(" ")) &&
                    (LabelSISA.equals("---") || LabelSISA.equals(" ")))
            {
                pageFooterHeightA4 -= rowHeight;
            }
            if ((LabelTandaTerima.equals("---") || LabelTandaTerima.equals(" ")) &&
                    (LabelHormatKami.equals("---") || LabelHormatKami.equals(" ")))
            {
                // The signature row is removed together with its 10 of spacing, 30 in all.
                pageFooterHeightA4 -= (rowHeight+10);
            }

            if (GlobalVars.NONOTA_PAKAI)
            {
                // Printing the nota number makes the header 10 higher.
                pageHeaderHeightA4 += 10;
            }

            int pageHeaderFooterHeightA4 = pageHeaderHeightA4 + pageFooterHeightA4;
            // 792 − 26 − 26 = 740 of usable height per page.
            int pageHeightMin = pageHeight - marginTop - marginBottom;

            // Estimated total content height: plain rows are 20 high, rows with a note or discount 30
            int HH = pageHeaderFooterHeightA4;
            HH += (nBaris20*20);
            HH += (nBaris30*30);
            // Each extra total row counts 20 and each variant row counts 10.
            HH += (htambahtotal * 20) + (htambahvarian*10);
            // Adds 22 for each estimated page, less 3. With the default 792-high page, header 120,
            // footer 0, 30 plain rows and 2 tall rows: HH = 120 + 600 + 60 = 780, 780 / 740 gives
            // 1, so 2 × 22 − 3 = 41 is added and HH becomes 821.
            HH += ((int)((double)HH / (double)pageHeightMin)+1)*22 - 3;

            // Truncated division plus one. Continuing the example, 821 / 740 gives 1, so 2 pages.
            // The result is at least 1 unless HH falls to −740 or below.
            totalPages = ((int)((double)HH / (double)pageHeightMin))+1;


            Log.e("nBaris20", nBaris20+"");
            Log.e("nBaris30", nBaris30+"");
            Log.e("TOTAL", (totalPages)+" "+pageHeaderHeightA4+" "+pageFooterHeightA4);
            Log.e("pageHeightMin", pageHeight+" "+marginTop+" "+marginBottom);
            Log.e("HHHHHHHHHHHH_00001", HH+" / "+pageHeightMin);

            if (totalPages > 0)
            {
                String fileName = namafilePDF+".pdf";
                PrintDocumentInfo.Builder builder = new PrintDocumentInfo.
                        Builder(fileName).
                        setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).
                        setPageCount(totalPages);

                PrintDocumentInfo info = builder.build();
                // Passing true reports changed content, so the framework calls onWrite again for
                // the new layout.
                callback.onLayoutFinished(info, true);
            }
            else
            {
                callback.onLayoutFailed("Page count is zero.");
            }
        }

        @Override
        public void onWrite(final PageRange[] pageRanges,
                            final ParcelFileDescriptor destination,
                            final CancellationSignal cancellationSignal,
                            final WriteResultCallback callback)
        {

            // Running totals start from zero on every write, so a repeated onWrite begins a new
            // pass.
            totqty = 0;
            totaljumlahharga = 0;
            totaljumlahdisc = 0;
            cccHargaSatuan = 0;

            totjenis = 0;

            marginBottom = 26;

            for (int i = 0; i < totalPages; i++)
            {
                Log.e("MyPrintPDFAdapter", i+" "+noItemBeginPage.size());
                if (pageInRange(pageRanges, i))
                {
                    PdfDocument.PageInfo newPage = new PdfDocument.PageInfo.Builder
                            (pageWidth, pageHeight, i).create();

                    PdfDocument.Page page = myPdfDocument.startPage(newPage);

                    // A cancelled page is never finished. The whole document is closed and dropped
                    // instead.
                    if (cancellationSignal.isCanceled())
                    {
                        callback.onWriteCancelled();
                        myPdfDocument.close();
                        myPdfDocument = null;
                        return;
                    }


                    // With no recorded start for page i, noBaris keeps the value left by the last
                    // drawn page.
                    if (i <= (noItemBeginPage.size()-1))
                    {
                        noBaris = noItemBeginPage.get(i);
                    }

                    drawPageA4(page, i, false);

                    myPdfDocument.finishPage(page);
                }
            }

            try
            {
                myPdfDocument.writeTo(new FileOutputStream(
                        destination.getFileDescriptor()));
            }
            catch (IOException e)
            {
                callback.onWriteFailed(e.toString());
                return;
            }
            finally
            {
                // The document is closed on both success and failure. onWriteFinished is reached
                // only after writeTo succeeds.
                myPdfDocument.close();
                myPdfDocument = null;
            }

            callback.onWriteFinished(pageRanges);
        }

        private boolean pageInRange(PageRange[] pageRanges, int page)
        {
            // Page ranges are inclusive at both ends.
            for (int i = 0; i<pageRanges.length; i++)
            {
                if ((page >= pageRanges[i].getStart()) &&
                        (page <= pageRanges[i].getEnd()))
                    return true;
            }
            return false;
        }
    }

}

package com.dorvaza.enota;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.dorvaza.enota.bluetooth.BluetoothHandler;
import com.dorvaza.enota.bluetooth.PrinterCommands;
import com.dorvaza.enota.mod.DBHelper;
import com.dorvaza.enota.mod.GlobalVars;
import com.dorvaza.enota.mod.Permission;
import com.dorvaza.enota.mod.Utils;
import com.zj.btsdk.BluetoothService;
import com.zj.btsdk.PrintPic;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import pub.devrel.easypermissions.EasyPermissions;

public class InputBeli extends AppCompatActivity implements EasyPermissions.PermissionCallbacks, BluetoothHandler.HandlerInterface {
    ArrayList<Permission> arrPermission = new ArrayList<Permission>();

    // print pdf
    String namafilePDF = "";
    /**
     * PDF pages are measured in points (1/72 inch), so 576 x 792 is 8 x 11 inches.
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
    int rowHeight = 20;
    int pageHeaderHeightA4 = 120;
    int pageFooterHeightA4 = 0;
    // END print pdf

    boolean bMULAICETAK = false;
    boolean bOverHeightItem = false;
    boolean bOverHeightFooterOnly = false;
    boolean bMulaiCetakFooter = false;
    int tahapCetakFooter = 0;
    int tahapCetakItemStruk = 0;

    String catatan = "";
    double totaljumlahharga = 0, totaljumlahdisc = 0;
    boolean tambah_bSubTotal = false;
    String LabelBAYAR = "", LabelSISA = "", LabelKEMBALI = "", LabelHormatKami = "", LabelTandaTerima = "";
    int htambahtotal = 0;
    int htambahvarian = 0;

    String FIELD_NAMA = "Nama";
    String FIELD_TANGGAL = "Tanggal";
    String FIELD_NAMABARANG = "NamaBarang";
    String FIELD_LABELHARGASATUANDISKON = "LabelHargaSatuanDiskon";
    String FIELD_JUMLAHHARGA = "JumlahHarga";
    String FIELD_CATATANITEM = "CatatanItem";
    String FIELD_VARIAN = "Varian";
    String FIELD_FLAGHAPUS = "FlagHapus";

    String _no = "";
    boolean bModeHapus = false;

    //Bluetooth
    private BluetoothService mService = null;
    private boolean isPrinterReady = false;

    private class InputBeliAdapter extends BaseAdapter {
        private Activity activity;
        private ArrayList<HashMap<String,String>> lists;
        private String[] fields;
        private int[] views;
        int layout;
        public InputBeliAdapter(Activity activity,ArrayList<HashMap<String,String>> lists,int layout,String[] fields,int[] views) {
            this.activity = activity;
            this.layout = layout;
            this.lists = lists;
            this.fields = fields;
            this.views = views;
        }

        @Override
        public int getCount() {
            return lists.size();
        }

        @Override
        public Object getItem(int position) {
            // This returns the position, not the map. Callers read the data through lists.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView textView;
            final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if(convertView == null)
                convertView = inflater.inflate(layout, null);
            HashMap<String, String> map = new HashMap<String, String>();
            map = lists.get(position);
            // fields and views are parallel arrays. views[i] shows fields[i], and every id must
            // exist in the row layout.
            for(int i=0;i<views.length;i++) {
                textView = (TextView)convertView.findViewById(views[i]);
                textView.setText(map.get(fields[i]));
                // convertView is reused between rows, so every branch sets visibility both ways
                // instead of only hiding.
                if(fields[i].equals(FIELD_CATATANITEM)) {
                    if (map.get(fields[i]).trim().equals(""))
                        textView.setVisibility(View.GONE);
                    else
                        textView.setVisibility(View.VISIBLE);
                } else if(fields[i].equals(FIELD_VARIAN)) {
                    if (map.get(fields[i]).trim().equals("")) {
                        textView.setVisibility(View.GONE);
                        ((TextView)convertView.findViewById(R.id.lblVarianPaddingBottom)).setVisibility(View.GONE);
                    } else {
                        textView.setVisibility(View.VISIBLE);
                        ((TextView)convertView.findViewById(R.id.lblVarianPaddingBottom)).setVisibility(View.VISIBLE);
                    }
                } else if(fields[i].equals(FIELD_NAMABARANG)) {
                    if (map.get(fields[i]).trim().equals(""))
                        ((TextView)convertView.findViewById(R.id.lblAt)).setVisibility(View.GONE);
                    else
                        ((TextView)convertView.findViewById(R.id.lblAt)).setVisibility(View.VISIBLE);
                    if (bModeHapus) {
                        ((ImageView) convertView.findViewById(R.id.imgUnselect)).setVisibility(View.VISIBLE);
                        ((ImageView) convertView.findViewById(R.id.imgSelect)).setVisibility(View.VISIBLE);
                    } else {
                        ((ImageView) convertView.findViewById(R.id.imgUnselect)).setVisibility(View.GONE);
                        ((ImageView) convertView.findViewById(R.id.imgSelect)).setVisibility(View.GONE);
                    }
                } else if (fields[i].equals(FIELD_FLAGHAPUS)) {
                    // imgSelect is also set by the NamaBarang branch. Whichever of the two fields
                    // comes later in fields decides the final state.
                    if (bModeHapus) {
                        // A flag of "0" hides only the selected image, which leaves the unselected
                        // image showing.
                        if (map.get(fields[i]).trim().equals("0"))
                            ((ImageView) convertView.findViewById(R.id.imgSelect)).setVisibility(View.INVISIBLE);
                        else
                            ((ImageView) convertView.findViewById(R.id.imgSelect)).setVisibility(View.VISIBLE);
                    }
                } else if (fields[i].equals(FIELD_LABELHARGASATUANDISKON)) {
                    // INVISIBLE rather than GONE keeps the row layout the same when prices are
                    // hidden. lblAt is also set by the NamaBarang branch, and the field that comes
                    // later in fields wins.
                    if (bSembunyiHargaBeli) {
                        textView.setVisibility(View.INVISIBLE);
                        ((TextView)convertView.findViewById(R.id.lblAt)).setVisibility(View.INVISIBLE);
                    } else {
                        textView.setVisibility(View.VISIBLE);
                        ((TextView)convertView.findViewById(R.id.lblAt)).setVisibility(View.VISIBLE);
                    }
                } else if (fields[i].equals(FIELD_JUMLAHHARGA)) {
                    if (bSembunyiHargaBeli) {
                        textView.setVisibility(View.INVISIBLE);
                    } else {
                        textView.setVisibility(View.VISIBLE);
                    }
                }
            }
            return convertView;
        }
    }

    public void printImage() {
        // This only prints when the printer is ready and set to ESC/P. Otherwise nothing is
        // written.
        if (isPrinterReady) {
            if (GlobalVars.TIPE_PRINTER == GlobalVars.PRINTER_ESCP) {
                PrintPic pg = new PrintPic();

                int nPaperWidth = GlobalVars.SETTINGLAIN_PANJANGLOGOSTRUK;
                Log.e("Cetak_Image", "" + nPaperWidth);
                pg.initCanvas(nPaperWidth);

                pg.initPaint();
                Log.e("WIDTH", "" + pg.width);
                if (new File(getExternalFilesDir(null).getPath() + "/Pictures/logo.png").exists()) {
                    pg.drawImage(0, 0, getExternalFilesDir(null).getPath() + "/Pictures/logo.png");
                    // The logo is turned black and white before it is rasterised for the printer.
                    pg.bm = Utils.menjadiHitamPutih(pg.bm);

                    byte[] bTemp = pg.printDraw();
                    // Centre alignment is sent before the image bytes so that the logo prints
                    // centred.
                    mService.write(PrinterCommands.ESC_ALIGN_CENTER);
                    mService.write(bTemp);
                }
            }
        }
    }

    private void requestBluetooth() {
        boolean bNyalakBT = true;
        if (mService == null) bNyalakBT = false;
        else {
            if (mService.isBTopen()) bNyalakBT = false;
        }

        // Enabling is requested only when the service exists and Bluetooth is off. The result
        // comes back under request code 2.
        if (bNyalakBT) {
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableIntent, 2);
        }
    }

    private boolean openCashDrawer() {
        int [] nCommand = { 0x1b, 0x70, 0, 50, 250 };
        // This writes directly without checking isPrinterReady, and it always returns true.
        mService.write(intArrayToByteArray(nCommand));
        return true;
    }

    private byte[] intArrayToByteArray(int[] i) {
        byte[] o = new byte[i.length];
        // Only the low 8 bits of each value are kept, so 250 becomes the byte -6.
        for (int x=0; x<i.length; x++) o[x]=(byte)(i[x]&0xFF);
        return o;
    }

    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {

    }

    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Permissions are asked one at a time, in the order they appear in arrPermission. Only
        // after the last one answers is the Bluetooth service created and printing started.
        ListIterator<Permission> itr = arrPermission.listIterator();// putaran disesuaikan dengan array arrpermission nya
        while(itr.hasNext()) {
            if (requestCode == itr.next().requestCode) {
                if (itr.hasNext()) {
                    Utils.enableRuntimePermission(this, itr.next());
                } else {
                    // The service is created only once and then reused by later calls.
                    if (mService == null) mService = new BluetoothService(this, new BluetoothHandler(this));
                    printText();
                }
                break;
            }
        }
    }

    public class MyPrintPDFAdapter extends PrintDocumentAdapter {
        Context context;
        PdfDocument myPdfDocument;

        public MyPrintPDFAdapter(Context context) {
            this.context = context;
            DBHelper dbx = new DBHelper(InputBeli.this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
            SQLiteDatabase dx = dbx.getWritableDatabase();
            Cursor cx = dx.rawQuery("SELECT * FROM tbbeli WHERE _no=?", new String[]{String.valueOf(_no)});
            if ((cx != null) && (cx.moveToFirst())) {
                namafilePDF = getResources().getString(R.string.title_labelbeli) + "_" + cx.getString(cx.getColumnIndexOrThrow(FIELD_NAMA)) + "_" + cx.getString(cx.getColumnIndexOrThrow(FIELD_TANGGAL)) + "_" + _no;
            }
            cx.close();
            dbx.close();
            noBaris = 0;
            noItemBeginPage.clear();
            // Page 0 always starts at item 0. Later pages read their start index from this list by
            // page number.
            noItemBeginPage.add(noBaris);
        }

        @Override
        public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle extras) {
            // A new document is made on every layout. onWrite closes it and sets it to null, so
            // each write needs a layout before it.
            myPdfDocument = new PrintedPdfDocument(context, newAttributes);

            if (cancellationSignal.isCanceled()) {
                callback.onLayoutCancelled();
                return;
            }

            // Every layout pass starts the receipt drawing state from the beginning.
            bMULAICETAK = true;
            bOverHeightItem = false;
            bOverHeightFooterOnly = false;
            bMulaiCetakFooter = false;
            tahapCetakFooter = 0;
            tahapCetakItemStruk = 0;
            BacaTambahan();

            // hitung total halamannya
            int nBaris20 = 0;
            int nBaris30 = 0;
            DBHelper dbx = new DBHelper(InputBeli.this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
            SQLiteDatabase dx = dbx.getWritableDatabase();
            Cursor cx = dx.rawQuery("SELECT COUNT(*) tot FROM tbbeliitem WHERE _no=? AND TRIM(CatatanItem)='' AND TRIM(Diskon)=''", new String[]{String.valueOf(_no)});
            if ((cx != null) && (cx.moveToFirst())) {
                nBaris20 = cx.getInt(cx.getColumnIndexOrThrow("tot"));
            }
            cx.close();
            cx = dx.rawQuery("SELECT COUNT(*) tot FROM tbbeliitem WHERE _no=? AND (TRIM(CatatanItem)<>'' OR TRIM(Diskon)<>'')", new String[]{String.valueOf(_no)});
            if ((cx != null) && (cx.moveToFirst())) {
                nBaris30 = cx.getInt(cx.getColumnIndexOrThrow("tot"));
            }
            cx.close();

            // Without a subtotal, a blank pay row is dropped only when there is also no note. With
            // a subtotal it is dropped on its own.
            if (!tambah_bSubTotal) {
                if (catatan.isEmpty()) {
                    // A label of "---" or a single space is treated as printing nothing, so its
                    // footer row is taken out of the height estimate.
                    if (LabelBAYAR.equals("---") || LabelBAYAR.equals(" ")) pageFooterHeightA4 -= rowHeight;
                }
            } else {
                if (LabelBAYAR.equals("---") || LabelBAYAR.equals(" ")) pageFooterHeightA4 -= rowHeight;
            }

            if ((LabelKEMBALI.equals("---") || LabelKEMBALI.equals(" ")) && (LabelSISA.equals("---") || LabelSISA.equals(" "))) pageFooterHeightA4 -= rowHeight;
            // The signature row counts as rowHeight + 10, which is 30 with the default row height.
            if ((LabelTandaTerima.equals("---") || LabelTandaTerima.equals(" ")) && (LabelHormatKami.equals("---") || LabelHormatKami.equals(" "))) pageFooterHeightA4 -= (rowHeight+10);

            if (GlobalVars.NONOTA_PAKAI) pageHeaderHeightA4 += 10;

            int footerSaja = pageFooterHeightA4;
            int headerSaja = pageHeaderHeightA4;
            // With the defaults this is 792 - 26 - 26 = 740 usable units per page.
            int heightSaja = pageHeight - (marginTop) - (marginBottom);
            // A row with no note and no discount counts 20 units and a row with either counts 30.
            // Each htambahtotal line adds 20 and each htambahvarian line adds 10.
            int totalHeight = (headerSaja + footerSaja) + (nBaris20 * 20) + (nBaris30 * 30) + (htambahtotal * 20) + (htambahvarian * 10);
            // Each estimated page gets 22 extra units, and 3 are taken off once. Example: header
            // 120, footer 0, ten plain rows and two rows with a note or discount give totalHeight
            // 120+200+60 = 380. Then totalSaja = 380 + (380/740 + 1)*22 - 3 = 399, and totalPages
            // = 399/740 + 1 = 1.
            int totalSaja = (totalHeight + (((totalHeight / heightSaja) + 1) * 22) - 3);

            totalPages = ((totalSaja / heightSaja) + 1);

            Log.e("nBaris20", "" + nBaris20);
            Log.e("nBaris30", "" + nBaris30);

            Log.e("TOTAL", totalPages + " " + pageHeaderHeightA4 + " " + pageFooterHeightA4);
            Log.e("pageHeightMin", pageHeight + " " + marginTop + " " + marginBottom);
            Log.e("HHHHHHHHHHHH_00001", totalSaja + " / " + heightSaja);

            // The true argument reports that the layout changed, which makes the framework call
            // onWrite again.
            if (totalPages > 0) {
                String docName = namafilePDF + ".pdf";
                PrintDocumentInfo.Builder builder = new PrintDocumentInfo
                        .Builder(docName)
                        .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                        .setPageCount(totalPages);
                PrintDocumentInfo info = builder.build();
                callback.onLayoutFinished(info, true);
            } else {
                callback.onLayoutFailed("Page count is zero.");
            }
        }

        @Override
        public void onWrite(PageRange[] pageRanges, ParcelFileDescriptor destination, CancellationSignal cancellationSignal, WriteResultCallback callback) {

            // The running totals are filled while pages are drawn, so they are cleared here.
            // Otherwise a second write pass would add onto the first. marginBottom is put back to
            // its default for the same reason.
            totqty = 0; totaljumlahharga = 0; totaljumlahdisc = 0; cccHargaSatuan = 0; totjenis = 0; marginBottom = 26;


            for (int i = 0; i < totalPages; i++) {
                Log.e("MyPrintPDFAdapter", i + " " + noItemBeginPage.size());
                if (pageInRange(pageRanges, i)) {
                    PdfDocument.PageInfo newPage = new PdfDocument.PageInfo.Builder(pageWidth,
                            pageHeight, i).create();

                    PdfDocument.Page page =
                            myPdfDocument.startPage(newPage);

                    // Cancellation is checked after startPage, so the document is closed here
                    // together with the page that was just opened.
                    if (cancellationSignal.isCanceled()) {
                        callback.onWriteCancelled();
                        myPdfDocument.close();
                        myPdfDocument = null;
                        return;
                    }
                    // Only pages whose first item index has been recorded reset noBaris. Any other
                    // page continues from where the previous drawn page stopped.
                    if (i <= (noItemBeginPage.size() - 1)) noBaris = noItemBeginPage.get(i);
                    drawPageA4(page, i, false);
                    myPdfDocument.finishPage(page);
                }
            }

            try {
                myPdfDocument.writeTo(new FileOutputStream(
                        destination.getFileDescriptor()));
            } catch (IOException e) {
                callback.onWriteFailed(e.toString());
                return;
            } finally {
                myPdfDocument.close();
                myPdfDocument = null;
            }

            callback.onWriteFinished(pageRanges);
        }

        /**
         * Both ends of every range are inclusive, so start 0 and end 0 select page 0 only.
         */
        private boolean pageInRange(PageRange[] pageRanges, int page) {
            for (int i = 0; i < pageRanges.length; i++) {
                if ((page >= pageRanges[i].getStart()) &&
                        (page <= pageRanges[i].getEnd()))
                    return true;
            }
            return false;
        }
    }

    void setHargaTampilSembunyi(int nSembunyi) {
        // Any value other than HARGA_TAMPIL or HARGA_SEMBUNYI changes nothing.
        if (nSembunyi == HARGA_TAMPIL) {
            bSembunyiHargaBeli = false;
            // The choice is saved to preferences, so it carries over to later sessions.
            Utils.simpanPreferences(InputBeli.this, GlobalVars.PREF_SEMBUNYIHARGABELI, bSembunyiHargaBeli);
            imgHargaSembunyi.setVisibility(View.INVISIBLE);
            btnHargaSembunyi.setVisibility(View.INVISIBLE);
            imgHargaTampil.setVisibility(View.VISIBLE);
            btnHargaTampil.setVisibility(View.VISIBLE);
            // Any exception from the adapter refresh is ignored, so the label changes below still
            // run.
            try { adapter.notifyDataSetChanged(); } catch(Exception e) {}
            lblLabelTotal.setVisibility(View.VISIBLE);
            lblTotal.setVisibility(View.VISIBLE);
            lblLabelBayar.setVisibility(View.VISIBLE);
            lblBayar.setVisibility(View.VISIBLE);
            lblLabelSisa.setVisibility(View.VISIBLE);
            lblSisa.setVisibility(View.VISIBLE);
            btnTambahTotal.setVisibility(View.VISIBLE);
            BacaTotal();
        } else if (nSembunyi == HARGA_SEMBUNYI) {
            bSembunyiHargaBeli = true;
            Utils.simpanPreferences(InputBeli.this, GlobalVars.PREF_SEMBUNYIHARGABELI, bSembunyiHargaBeli);
            imgHargaSembunyi.setVisibility(View.VISIBLE);
            btnHargaSembunyi.setVisibility(View.VISIBLE);
            imgHargaTampil.setVisibility(View.INVISIBLE);
            btnHargaTampil.setVisibility(View.INVISIBLE);
            try { adapter.notifyDataSetChanged(); } catch(Exception e) {}
            lblLabelTotal.setVisibility(View.INVISIBLE);
            lblTotal.setVisibility(View.INVISIBLE);
            lblLabelBayar.setVisibility(View.INVISIBLE);
            lblBayar.setVisibility(View.INVISIBLE);
            lblLabelSisa.setVisibility(View.INVISIBLE);
            lblSisa.setVisibility(View.INVISIBLE);
            // btnTambahTotal is removed from the layout when hidden, but made INVISIBLE-free
            // VISIBLE again on show. The subtotal, discount, tax, shipping and other rows are
            // removed only in this branch.
            btnTambahTotal.setVisibility(View.GONE);
            lblSubTotal.setVisibility(View.GONE);
            lblLabelSubTotal.setVisibility(View.GONE);
            lblDiskonRp.setVisibility(View.GONE);
            lblLabelDiskon.setVisibility(View.GONE);
            lblPajakRp.setVisibility(View.GONE);
            lblLabelPajak.setVisibility(View.GONE);
            lblPajak2Rp.setVisibility(View.GONE);
            lblLabelPajak2.setVisibility(View.GONE);
            lblOngkir.setVisibility(View.GONE);
            lblLabelOngkir.setVisibility(View.GONE);
            lblLainLain.setVisibility(View.GONE);
            lblLabelLainLain.setVisibility(View.GONE);
            BacaTotal();
        }
    }


    InputBeliAdapter adapter;

    int HARGA_TAMPIL = 1;
    int HARGA_SEMBUNYI = -1;
    boolean bSembunyiHargaBeli = false;
    TextView lblTotal, lblSubTotal, lblDiskonRp, lblPajakRp, lblPajak2Rp, lblBayar, lblSisa, lblOngkir, lblLainLain;
    TextView lblLabelTotal, lblLabelSubTotal, lblLabelDiskon, lblLabelPajak, lblLabelPajak2, lblLabelBayar, lblLabelSisa, lblLabelOngkir, lblLabelLainLain;
    TextView btnHargaSembunyi, btnHargaTampil;
    ImageView imgHargaSembunyi, imgHargaTampil;
    Button btnTambahTotal;
}

package com.dorvaza.enota;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
import android.util.Log;
import androidx.appcompat.app.AppCompatActivity;

import com.dorvaza.enota.bluetooth.BluetoothHandler;
import com.dorvaza.enota.mod.DBHelper;
import com.dorvaza.enota.mod.GlobalVars;
import com.dorvaza.enota.mod.Utils;

import java.io.File;
import java.util.ArrayList;
import pub.devrel.easypermissions.EasyPermissions;

public class PreviewNota extends AppCompatActivity implements EasyPermissions.PermissionCallbacks, BluetoothHandler.HandlerInterface {
    public String _no;
    String FIELD_URUTANITEM = "UrutanItem";
    String FIELD_NAMABARANG = "NamaBarang";
    String FIELD_BARCODE = "Barcode";
    /**
     * drawPageStruk draws only while this is true. It turns false after a call that completes the
     * footer.
     */
    boolean bMULAICETAK = false;
    boolean bOverHeightItem = false;
    boolean bOverHeightFooterOnly = false;
    boolean bMulaiCetakFooter = false;
    /**
     * Resume points for a footer or an item cut by a page break. Both are 0 between items.
     */
    int tahapCetakFooter = 0;
    int tahapCetakItemStruk = 0;
    boolean bCetakDemo = false;
    int marginTop = 26;
    int marginBottom = 26;
    int marginLeft = 0;
    int marginRight = 0;
    int yStart = 38;
    int rowHeight = 20;
    int largeSize = 14;
    int mediumSize = 12;
    int normalSize = 10;
    int smallSize = 9;
    int tebalgaris = 1;
    int pageWidth = 576;
    int pageHeight = 792;

    double total = 0, bayar = 0, sisa = 0, kembali = 0;
    String catatankaki = "";
    Cursor cursor = null;
    SQLiteDatabase db = null;
    DBHelper dbhelper = null;
    int maxWidthStruk = pageWidth;
    boolean bCetakTotalJumlahDisc = false;
    double cccHargaSatuan = 0;

    /**
     * noBaris is the offset of the next item row to read. It is not reset in drawPageStruk.
     */
    int noBaris = 0;
    int noItemStruk = 0;
    double totqty = 0;
    int totjenis = 0;
    int pdfStrukTinggiAlamatToko = 0;
    int pdfStrukTinggiAlamatPelanggan = 0;
    int pdfStrukTinggiCatatan = 0;
    int pdfStrukTinggiCatatanKaki = 0;
    String catatan = "";
    double totaljumlahharga = 0;
    double totaljumlahdisc = 0;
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
    String Labeldisc = "";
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
    boolean bSembunyiHarga = false;


    /**
     * Draws one receipt page per call. Layout state lives in fields, so a call that runs out of
     * room returns early and the next call resumes there: noBaris is the next item row,
     * tahapCetakItemStruk the next part of that item, and tahapCetakFooter the next footer row.
     * Once a call completes the footer, bMULAICETAK turns false and later calls draw nothing.
     */
    private void drawPageStruk(PdfDocument.Page page, int pageNumber, boolean isLastPageNow) {
        if (!bMULAICETAK) return;

        // maxWidthStruk is the right edge, not a width: 576 - 20 = 556. Right-aligned values end
        // at maxWidthStruk - textWidth - 1, and footer labels start at 556 - 140 = 416.
        marginLeft = 20;
        marginRight = 20;
        maxWidthStruk = pageWidth - marginRight;

        Canvas canvas = page.getCanvas();

        int iOldDensity = canvas.getDensity();
        // PdfDocument pages are measured in points (1/72 inch), so the canvas is set to 72.
        // iOldDensity keeps the prior density for scaling the logo.
        canvas.setDensity(72);
        int y = yStart;

        Paint paint = new Paint();
        paint.setColor(Color.BLACK);

        dbhelper = new DBHelper(this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
        db = dbhelper.getWritableDatabase();
        String teks = "";
        // pageNumber is zero-based. The header, the customer block and the running totals are set
        // up only on the first page.
        if ((pageNumber + 1) == 1) {
            totqty = 0;
            totaljumlahharga = 0;
            totaljumlahdisc = 0;
            cccHargaSatuan = 0;
            totjenis = 0;

            String sCatatanKaki = "";
            String query = "SELECT * FROM tbsetting";
            cursor = db.rawQuery(query, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    String nama = cursor.getString(cursor.getColumnIndexOrThrow("NamaToko"));
                    String alamat = cursor.getString(cursor.getColumnIndexOrThrow("Alamat"));
                    String telepon = cursor.getString(cursor.getColumnIndexOrThrow("Telepon"));
                    sCatatanKaki = cursor.getString(cursor.getColumnIndexOrThrow("CatatanKaki"));
                    int xLogo = 0;
                    // With no shop name, address or phone, the logo is 90 points wide and centred.
                    // Otherwise it is 60 wide at the left margin and the text starts 8 points to
                    // its right, at x = 20 + 68 = 88.
                    if (nama.isEmpty() && alamat.isEmpty() && telepon.isEmpty()) {
                        xLogo = 90;
                    } else {
                        xLogo = 60;
                    }
                    int yLogo = marginTop;
                    Bitmap bitLogo = null;
                    boolean bLogoExist = false;
                    int heightBitLogo = 0;
                    // Any failure loading, scaling or drawing logo.png ends in the catch and
                    // leaves bLogoExist false, so the header text uses the full width.
                    try {
                        File pathmakefile = new File(getExternalFilesDir(null), File.separator + "Pictures" + "/logo.png");
                        bitLogo = BitmapFactory.decodeFile(pathmakefile.getAbsolutePath());

                        // The target width is xLogo scaled by iOldDensity / 72, and heightBitLogo
                        // undoes the same ratio. With a prior density of 144, a 90-point logo is
                        // scaled to 180 pixels wide.
                        bitLogo = Utils.scaleBitmapToW(bitLogo, (xLogo * iOldDensity) / canvas.getDensity());

                        heightBitLogo = bitLogo.getHeight() * canvas.getDensity() / iOldDensity;
                        if (nama.isEmpty() && alamat.isEmpty() && telepon.isEmpty()) {
                            canvas.drawBitmap(bitLogo, (maxWidthStruk - xLogo) / 2, yLogo, paint);
                        } else {
                            canvas.drawBitmap(bitLogo, marginLeft, yLogo, paint);
                        }
                        bLogoExist = true;
                    } catch (Exception ex) {
                        // tanpa logo
                    }

                    paint.setTextSize(largeSize);
                    int newY = yStart;
                    Utils.drawWrappingText(canvas, nama, largeSize, marginLeft + (bLogoExist ? (xLogo + 8) : 0), newY, maxWidthStruk - (bLogoExist ? (xLogo + 8) : 0), !bLogoExist);
                    paint.setTextSize(normalSize);
                    if (!alamat.isEmpty()) {
                        newY += rowHeight;
                        Utils.drawWrappingText(canvas, alamat, normalSize, marginLeft + (bLogoExist ? (xLogo + 8) : 0), newY, maxWidthStruk - (bLogoExist ? (xLogo + 8) : 0), !bLogoExist);
                        // Only the part of pdfStrukTinggiAlamatToko beyond one row moves later
                        // lines: a value of 60 adds 40.
                        if (pdfStrukTinggiAlamatToko > rowHeight) {
                            newY += (pdfStrukTinggiAlamatToko - rowHeight);
                        }
                    }

                    if (!telepon.isEmpty()) {
                        newY += rowHeight;
                        Utils.drawWrappingText(canvas, telepon, normalSize, marginLeft + (bLogoExist ? (xLogo + 8) : 0), newY, maxWidthStruk - (bLogoExist ? (xLogo + 8) : 0), !bLogoExist);
                    }
                    y = newY + rowHeight;

                    // This pushes the first line below a logo exactly 90 points high: y at 78
                    // becomes 90 + 20 = 110. Other logo heights get no adjustment.
                    if (bLogoExist && (heightBitLogo == 90)) {
                        Log.e("LOGO", heightBitLogo + " " + y + " " + (rowHeight + (heightBitLogo - y)));
                        if (y < heightBitLogo) {
                            y += (rowHeight + (heightBitLogo - y));
                        }
                    }
                }
            }
            cursor.close();

            query = "SELECT * FROM tbjual WHERE _no=?";
            cursor = db.rawQuery(query, new String[]{String.valueOf(_no)});
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    String Nama = cursor.getString(cursor.getColumnIndexOrThrow("Nama"));
                    String Alamat = cursor.getString(cursor.getColumnIndexOrThrow("Alamat"));
                    String Telepon = cursor.getString(cursor.getColumnIndexOrThrow("Telepon"));
                    String NoNota = cursor.getString(cursor.getColumnIndexOrThrow("NoNota"));
                    teks = NoNota;
                    String Tanggal = cursor.getString(cursor.getColumnIndexOrThrow("Tanggal"));
                    String Waktu = cursor.getString(cursor.getColumnIndexOrThrow("Waktu"));
                    // Keeps the first five characters; a stored time shorter than that throws.
                    Waktu = Waktu.substring(0, 5);

                    catatankaki = Utils.formatCatatanKaki(sCatatanKaki, Utils.DBDateToIndoDate(Tanggal), Waktu);
                    total = cursor.getDouble(cursor.getColumnIndexOrThrow("Total"));
                    bayar = cursor.getDouble(cursor.getColumnIndexOrThrow("Bayar"));
                    // Change and balance mirror on the sign of total. Total 100000 paid 150000
                    // gives kembali 50000. Total -100000 paid -150000 gives kembali -50000. Total
                    // -100000 paid -40000 gives sisa -60000. An exact payment assigns neither.
                    if (total >= 0) {
                        if (bayar > total) {
                            kembali = bayar - total;
                        } else if (bayar < total) {
                            sisa = total - bayar;
                        }
                    } else {
                        if (bayar < total) {
                            kembali = bayar - total;
                        } else if (bayar > total) {
                            sisa = total - bayar;
                        }
                    }
                    catatan = cursor.getString(cursor.getColumnIndexOrThrow("Catatan"));

                    paint.setTextSize(normalSize);

                    if (!Utils.bacaPreferences(this, "CetakStrukSembunyikanTanggal")) {
                        y += rowHeight;
                        canvas.drawText(Utils.DBDateToIndoDate(Tanggal) + (Utils.BacaSetting(this, "bStrukCetakWaktu").equals("1") ? (" " + Waktu) : ""), marginLeft, y, paint);
                    }
                    // The note number shares the date row, right-aligned. When the date is hidden
                    // it needs a new row of its own.
                    if (!teks.isEmpty()) {
                        if (Utils.bacaPreferences(this, "CetakStrukSembunyikanTanggal")) {
                            y += rowHeight;
                        }
                        canvas.drawText(teks, maxWidthStruk - Utils.getTextWidth(paint, teks) - 1, y, paint);
                    } else {
                        teks = "";
                    }

                    // The 1-point divider sits 7 points below the baseline of the row above it.
                    canvas.drawRect(marginLeft, y + 7, maxWidthStruk, (y + 7 + tebalgaris), paint);

                    y += rowHeight;
                    canvas.drawText(Nama, marginLeft, y, paint);

                    if (!Alamat.isEmpty()) {
                        y += rowHeight;
                        Utils.drawWrappingText(canvas, Alamat, normalSize, marginLeft, y, maxWidthStruk, false);
                        if (pdfStrukTinggiAlamatPelanggan > rowHeight) {
                            y += (pdfStrukTinggiAlamatPelanggan - rowHeight);
                        }
                    }

                    if (!Telepon.isEmpty()) {
                        y += rowHeight;
                        canvas.drawText(Telepon, marginLeft, y, paint);
                    }

                    canvas.drawRect(marginLeft, y + 7, maxWidthStruk, (y + 7 + tebalgaris), paint);
                }
            }
            cursor.close();
        }


        // Gambar watermark Lunas
        if (((total >= 0) && (bayar >= total)) || ((total < 0) && (bayar <= total))) {
            if (!GlobalVars.SETTINGLAIN_JANGANTAMPILWATERMARKLUNAS) {
                String watermarkText = getResources().getString(R.string.label_daftarnota_lunas).toUpperCase();

                Paint paintLunas = new Paint();
                Utils.getTextWidth(paintLunas, watermarkText);
                canvas.save();
                canvas.setDensity(72);
                // The text is rotated -45 degrees about a point left of the page. It is 90 points
                // high, centred by width, with its baseline at pageHeight - 128 = 664 before
                // rotation. Alpha 0x50 makes the colour translucent.
                canvas.rotate(-45, -(maxWidthStruk / 2) - 90, (pageHeight / 2));
                paintLunas.setTextSize(90);
                paintLunas.setColor(0x50F44336);
                canvas.drawText(watermarkText, ((maxWidthStruk - Utils.getTextWidth(paintLunas, watermarkText)) / 2), (pageHeight - 128), paintLunas);
                canvas.restore();
            }
        }

        ArrayList<String> satuanArrayList = new ArrayList<>();

        // Query total
        String query = "SELECT tbjual.SubTotal, IFNULL(SUM(tbjualitem.Qty*tbjualitem.HargaSatuan),0) TotalJumlahHarga" +
                " FROM tbjual, tbjualitem" +
                " WHERE tbjual._no=tbjualitem._no" +
                "   AND tbjualitem._no=? GROUP BY tbjualitem._no";
        cursor = db.rawQuery(query, new String[]{String.valueOf(_no)});
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                double SubTotal = cursor.getDouble(cursor.getColumnIndexOrThrow("SubTotal"));
                totaljumlahharga = cursor.getDouble(cursor.getColumnIndexOrThrow("TotalJumlahHarga"));
                totaljumlahdisc = totaljumlahharga - SubTotal;
            }
        }

        // Query item, maksimal 50 baris mulai dari noBaris
        query = "SELECT tbjualitem.*, IFNULL(tbbarang.Barcode,'') Barcode FROM tbjualitem" +
                " LEFT JOIN tbbarang" +
                " ON tbjualitem.NamaBarang=tbbarang.NamaBarang AND tbjualitem.SatuanK=tbbarang.Satuan" +
                " WHERE tbjualitem._no=?" +
                " ORDER BY UrutanItem ASC" +
                " LIMIT " + noBaris + ", 50";
        cursor = db.rawQuery(query, new String[]{String.valueOf(_no)});

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    int UrutanItem = cursor.getInt(cursor.getColumnIndexOrThrow(FIELD_URUTANITEM));
                    String Barcode = cursor.getString(cursor.getColumnIndexOrThrow(FIELD_BARCODE));
                    String NamaBarang = cursor.getString(cursor.getColumnIndexOrThrow(FIELD_NAMABARANG));
                    // With a barcode, the SETTINGLAIN_DESKRIPSIITEM template replaces the name,
                    // with its placeholders filled by barcode and name.
                    if (!Barcode.isEmpty()) {
                        NamaBarang = GlobalVars.SETTINGLAIN_DESKRIPSIITEM.replace(getResources().getString(R.string.hint_barcode), Barcode)
                                .replace(getResources().getString(R.string.select_deskripsiitem_1), NamaBarang);
                    }
                    if (GlobalVars.SETTINGLAIN_STRUKTAMPILNOITEM) {
                        NamaBarang = (noItemStruk) + ") " + NamaBarang;
                    }
                    String Satuan = cursor.getString(cursor.getColumnIndexOrThrow("Satuan"));
                    double Qty = cursor.getDouble(cursor.getColumnIndexOrThrow("Qty"));
                    double HargaSatuan = cursor.getDouble(cursor.getColumnIndexOrThrow("HargaSatuan"));
                    String Diskon = cursor.getString(cursor.getColumnIndexOrThrow("Diskon"));
                    double JumlahHarga = cursor.getDouble(cursor.getColumnIndexOrThrow("JumlahHarga"));
                    String CatatanItem = cursor.getString(cursor.getColumnIndexOrThrow("CatatanItem"));
                    String sVarian = Utils.stringVarian(this, "tbjual", _no, UrutanItem);

                    // Jika ada diskon, baris item menampilkan harga sebelum diskon
                    if (!Diskon.trim().isEmpty()) {
                        JumlahHarga = Qty * HargaSatuan;
                        Utils.hitungDiskon(HargaSatuan, Diskon);
                    }
                    // The sum runs across pages since page 0 and only decides whether the unit
                    // name follows the total quantity.
                    cccHargaSatuan = cccHargaSatuan + HargaSatuan;

                    // The per-unit discount times Qty is printed as its own line under the item.
                    double nilaiDiskon = Utils.hitungDiskon(HargaSatuan, Diskon);
                    nilaiDiskon *= Qty;

                    if (!satuanArrayList.contains(Satuan)) {
                        satuanArrayList.add(Satuan);
                    }

                    paint.setTextSize(normalSize);

                    // tahapCetakItemStruk menyimpan bagian item yang sudah tercetak, agar bisa dilanjutkan di halaman berikutnya
                    if (tahapCetakItemStruk == 0) {
                        y += rowHeight;
                        if ((y + 0) > (pageHeight - marginBottom)) {
                            bOverHeightItem = true;
                            return;
                        }
                        // On the resumed page y has already moved from yStart 38 to 58, and
                        // resetting it puts the first continued row at baseline 38.
                        if (bOverHeightItem) {
                            y = yStart;
                            bOverHeightItem = false;
                        }
                        canvas.drawText(NamaBarang, marginLeft, y, paint);

                        tahapCetakItemStruk++;
                    }

                    if (tahapCetakItemStruk == 1) {
                        y += rowHeight;
                        if ((y + 0) > (pageHeight - marginBottom)) {
                            bOverHeightItem = true;
                            return;
                        }
                        if (bOverHeightItem) {
                            y = yStart;
                            bOverHeightItem = false;
                        }
                        teks = Utils.formatQty(Qty);
                        // Quantity is right-aligned to end 8 points before x = 70, where the unit
                        // starts. The price with its at-label starts at x = 120.
                        canvas.drawText(teks, marginLeft + 50 - Utils.getTextWidth(paint, teks) - 8, y, paint);
                        canvas.drawText(Satuan, marginLeft + 50, y, paint);
                        if (!bSembunyiHarga) {
                            teks = Utils.formatCurHargaSatuan(HargaSatuan);
                            String sLabelAt = GlobalVars.SETTINGLAIN_LABELAT + " ";
                            // A zero-price row keeps its layout but shows blanks for price and
                            // amount.
                            if ((HargaSatuan == 0) && (GlobalVars.SETTINGLAIN_HARGANOLTIDAKTAMPIL)) {
                                sLabelAt = "  ";
                                teks = " ";
                            }
                            canvas.drawText(sLabelAt + teks, marginLeft + 100, y, paint);
                            teks = Utils.formatCur(JumlahHarga);
                            if ((HargaSatuan == 0) && (GlobalVars.SETTINGLAIN_HARGANOLTIDAKTAMPIL)) {
                                teks = " ";
                            }
                            canvas.drawText(teks, maxWidthStruk - Utils.getTextWidth(paint, teks) - 1, y, paint);
                        }

                        tahapCetakItemStruk++;
                    }

                    if (tahapCetakItemStruk == 2) {
                        if (!bSembunyiHarga && (!Diskon.isEmpty())) {
                            y += rowHeight;
                            if ((y + 0) > (pageHeight - marginBottom)) {
                                bOverHeightItem = true;
                                return;
                            }
                            if (bOverHeightItem) {
                                y = yStart;
                                bOverHeightItem = false;
                            }
                            teks = Labeldisc + " " + Diskon;
                            // The discount label starts at x = 135; the amount in brackets is
                            // right-aligned.
                            canvas.drawText(teks, marginLeft + 115, y, paint);
                            teks = "(" + Utils.formatCur(nilaiDiskon) + ")";
                            canvas.drawText(teks, maxWidthStruk - Utils.getTextWidth(paint, teks) - 1, y, paint);
                        }

                        tahapCetakItemStruk++;
                    }


                    if (tahapCetakItemStruk == 3) {
                        if (!sVarian.isEmpty()) {
                            y += rowHeight;
                            if ((y + 0) > (pageHeight - marginBottom)) {
                                bOverHeightItem = true;
                                return;
                            }
                            if (bOverHeightItem) {
                                y = yStart;
                                bOverHeightItem = false;
                            }
                            // Small grey italic. The paint is set back afterwards because later
                            // rows share it.
                            paint.setTextSize(smallSize);
                            paint.setColor(Color.GRAY);
                            paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.ITALIC));
                            canvas.drawText(sVarian, marginLeft, y, paint);
                            paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
                            paint.setColor(Color.BLACK);
                            paint.setTextSize(normalSize);
                        }

                        tahapCetakItemStruk++;
                    }

                    if (tahapCetakItemStruk == 4) {
                        if (!CatatanItem.isEmpty()) {
                            y += rowHeight;
                            if ((y + 0) > (pageHeight - marginBottom)) {
                                bOverHeightItem = true;
                                return;
                            }
                            if (bOverHeightItem) {
                                y = yStart;
                                bOverHeightItem = false;
                            }
                            paint.setTextSize(smallSize);
                            paint.setColor(Color.GRAY);
                            paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.ITALIC));
                            canvas.drawText(CatatanItem, marginLeft, y, paint);
                            paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
                            paint.setColor(Color.BLACK);
                            paint.setTextSize(normalSize);
                        }

                        tahapCetakItemStruk++;
                    }

                    // Counters advance only after all five parts of an item are handled, so an
                    // item split across a page break is counted and numbered once.
                    totqty += Qty;
                    totjenis++;
                    noBaris++;
                    noItemStruk++;
                    tahapCetakItemStruk = 0;
                }
                while (cursor.moveToNext());
            }
        }
        // close cursor
        cursor.close();

        // The footer starts only when every item read here was drawn without overflow. Each footer
        // stage that does not fit sets bOverHeightFooterOnly and returns with tahapCetakFooter
        // unchanged, so that stage is retried at yStart on the next page.
        if (!bOverHeightItem) {
            bMulaiCetakFooter = true;

            if (tahapCetakFooter == 0) {
                if (Utils.SedangDemo()) {
                    bCetakDemo = true;
                }
                y += rowHeight;
                Log.e("Y " + tahapCetakFooter,"" + y);
                // The demo message needs 40 more points below this row, so they count in the fit
                // test.
                if ((y + (bCetakDemo ? 40 : 0)) > (pageHeight - (marginBottom))) {
                    bOverHeightFooterOnly = true;
                    return;
                } else {
                    // On a fresh page the divider goes 12 points above the top baseline and y
                    // drops 3 to clear it. Otherwise it sits 14 points above this row's baseline
                    // (y - 20 + 6).
                    if (bOverHeightFooterOnly) {
                        y = yStart;
                        bOverHeightFooterOnly = false;
                        canvas.drawRect(marginLeft, y - 12, maxWidthStruk, (y - 12 + tebalgaris), paint);
                        y += 3;
                    } else {
                        canvas.drawRect(marginLeft, y - rowHeight + 6, maxWidthStruk, (y - rowHeight + 6 + tebalgaris), paint);
                    }
                    if (bCetakDemo) {
                        Utils.drawWrappingText(canvas, getResources().getString(R.string.pesan_demo), mediumSize, marginLeft, y, maxWidthStruk, true);
                    }
                }
                tahapCetakFooter++;
            }

            if (tahapCetakFooter == 1) {
                if (!bSembunyiHarga) {
                    // "---" or a single space marks a hidden label throughout the footer. The
                    // undiscounted total and the discount sum print only when neither label is
                    // hidden and the items carry a discount.
                    if (LabelTotalJumlahDisc.equals("---") || LabelTotalJumlahDisc.equals(" ") || LabelTotalJumlahHarga.equals("---") || LabelTotalJumlahHarga.equals(" ")) {
                        bCetakTotalJumlahDisc = false;
                    } else {
                        if (totaljumlahdisc>0) {
                            bCetakTotalJumlahDisc = true;
                        } else {
                            bCetakTotalJumlahDisc = false;
                        }
                    }
                    // Stage 1 adds no row of its own and prints on the row stage 0 opened, under
                    // its divider. With the demo message on that row it moves down one row first.
                    // Clearing bCetakDemo keeps stage 3 from adding another.
                    if (bCetakTotalJumlahDisc) {
                        if (bCetakDemo) {
                            y += rowHeight;
                        }
                        if (y > (pageHeight - marginBottom)) {
                            bOverHeightFooterOnly = true;
                            return;
                        } else {
                            if (bOverHeightFooterOnly) {
                                y = yStart;
                                bOverHeightFooterOnly = false;
                            }
                            teks = Utils.formatCur(totaljumlahharga);
                            canvas.drawText(LabelTotalJumlahHarga, maxWidthStruk - 140, y, paint);
                            canvas.drawText(teks, maxWidthStruk - Utils.getTextWidth(paint, teks) - 1, y, paint);
                            bCetakDemo = false;
                        }
                    }
                }
                tahapCetakFooter++;
            }

            if (tahapCetakFooter == 2) {
                if (!bSembunyiHarga) {
                    if (bCetakTotalJumlahDisc) {
                        y += rowHeight;
                        if (y > (pageHeight - marginBottom)) {
                            bOverHeightFooterOnly = true;
                            return;
                        } else {
                            if (bOverHeightFooterOnly) {
                                y = yStart;
                                bOverHeightFooterOnly = false;
                            }
                            teks = "(" + Utils.formatCur(totaljumlahdisc) + ")";
                            canvas.drawText(LabelTotalJumlahDisc, maxWidthStruk - 140, y, paint);
                            canvas.drawText(teks, maxWidthStruk - Utils.getTextWidth(paint, teks) - 1, y, paint);
                        }
                    }
                }
                tahapCetakFooter++;
            }

            if (tahapCetakFooter == 3) {
                if (!bSembunyiHarga && bCetakTotalJumlahDisc) {
                    y += rowHeight;
                    if ((y + 20) > (pageHeight - marginBottom)) {
                        bOverHeightFooterOnly = true;
                        return;
                    } else {
                        if (bOverHeightFooterOnly) {
                            y = yStart;
                            bOverHeightFooterOnly = false;
                            canvas.drawRect(marginLeft, y-12, maxWidthStruk, (y - 12 + tebalgaris), paint);
                            y += 3;
                        } else {
                            canvas.drawRect(marginLeft, y - rowHeight + 6, maxWidthStruk, (y - rowHeight + 6 + tebalgaris), paint);
                        }
                    }
                } else {
                    // Without the discount block this row stays on the one stage 0 opened. It
                    // moves down 6 points, or a full row when the demo message occupies it.
                    if (bCetakDemo) {
                        y += rowHeight;
                    } else {
                        y += 6;
                    }
                    Log.e("Y " + tahapCetakFooter,"" + y);
                    if (y > (pageHeight - marginBottom)) {
                        bOverHeightFooterOnly = true;
                        return;
                    } else {
                        if (bOverHeightFooterOnly) {
                            y = yStart;
                            bOverHeightFooterOnly = false;
                        }
                    }
                }

                String sSatuan = "";
                // The unit name follows the total quantity only when every row read in this call
                // has the same unit and the unit prices summed since page 0 are zero.
                // satuanArrayList is local, so it holds only this call's rows.
                if (satuanArrayList.size()==1) {
                    if (cccHargaSatuan == 0) {
                        sSatuan = " "  + satuanArrayList.get(0);
                    }
                }
                teks = LabelTotalQty + ": " + Utils.formatQty(totqty) + sSatuan;
                canvas.drawText(teks, marginLeft, y, paint);
                if (!bSembunyiHarga) {
                    // In subtotal mode this row shows SUBTOTAL and TOTAL moves to stage 9, after
                    // the charges. Otherwise TOTAL goes here.
                    if (tambah_bSubTotal) {
                        teks = Utils.formatCur(tambah_SubTotal);
                        canvas.drawText(LabelSUBTOTAL, maxWidthStruk - 140, y, paint);
                        canvas.drawText(teks, maxWidthStruk - Utils.getTextWidth(paint, teks) - 1, y, paint);
                    } else {
                        if (LabelTOTAL.equals("---") || LabelTOTAL.equals(" ")) {
                        } else {
                            teks = Utils.formatCur(total);
                            canvas.drawText(LabelTOTAL, maxWidthStruk - 140, y, paint);
                            canvas.drawText(teks, maxWidthStruk - Utils.getTextWidth(paint, teks) - 1, y, paint);
                        }
                    }
                }
                tahapCetakFooter++;
            }


            if (tahapCetakFooter == 4) {
                if (!bSembunyiHarga) {
                    // && binds tighter than ||, so this row opens when there is a note, in
                    // subtotal mode, or when the pay label is shown. With only a note, the row is
                    // left blank.
                    if (!catatan.isEmpty() || tambah_bSubTotal || !LabelBAYAR.equals("---") && !LabelBAYAR.equals(" ")) {
                        y += rowHeight;
                        Log.e("Y " + tahapCetakFooter,"" + y);
                        if (y > (pageHeight - marginBottom)) {
                            bOverHeightFooterOnly = true;
                            return;
                        } else {
                            if (bOverHeightFooterOnly) {
                                y = yStart;
                                bOverHeightFooterOnly = false;
                            }
                            // In subtotal mode, stages 4 to 8 each print the first pending charge
                            // in the fixed order discount, tax, tax 2, shipping, other. Each then
                            // clears its flag so the next stage moves on. The flags are consumed
                            // and have to be set again before the receipt is drawn again.
                            if (tambah_bSubTotal) {
                                if (tambah_bDiskon) {
                                    teks = "(" + Utils.formatCur(tambah_DiskonRp) + ")";
                                    canvas.drawText(LabelDISKON + ((tambah_Diskon.indexOf("%") >= 0) ? " " + tambah_Diskon : ""), maxWidthStruk - 140, y, paint);
                                    tambah_bDiskon = false;
                                } else if (tambah_bPajak) {
                                    teks = Utils.formatCur(tambah_PajakRp);
                                    canvas.drawText(LabelPAJAK + (tambah_bInclusive ? " " + LabelINCLUSIVE : "") + " " + Utils.formatPersen(tambah_PajakPersen) + "%", maxWidthStruk - 140, y, paint);
                                    tambah_bPajak = false;
                                } else if (tambah_bPajak2) {
                                    teks = Utils.formatCur(tambah_Pajak2Rp);
                                    canvas.drawText(LabelPAJAK2 + " " + Utils.formatPersen(tambah_Pajak2Persen) + "%", maxWidthStruk - 140, y, paint);
                                    tambah_bPajak2 = false;
                                } else if (tambah_bOngkir) {
                                    teks = Utils.formatCur(tambah_Ongkir);
                                    canvas.drawText(LabelONGKIR, maxWidthStruk - 140, y, paint);
                                    tambah_bOngkir = false;
                                } else if (tambah_bLainLain) {
                                    teks = Utils.formatCur(tambah_LainLain);
                                    canvas.drawText(tambah_LabelLainLain, maxWidthStruk - 140, y, paint);
                                    tambah_bLainLain = false;
                                }
                                canvas.drawText(teks, maxWidthStruk - Utils.getTextWidth(paint, teks) - 1, y, paint);
                            } else {
                                // Outside subtotal mode the paid amount goes on this row. Stage 10
                                // prints it only in subtotal mode, so it appears once.
                                if (LabelBAYAR.equals("---") || LabelBAYAR.equals(" ")) {
                                } else {
                                    teks = Utils.formatCur(bayar);
                                    canvas.drawText(LabelBAYAR, maxWidthStruk - 140, y, paint);
                                    canvas.drawText(teks, maxWidthStruk - Utils.getTextWidth(paint, teks) - 1, y, paint);
                                }
                            }
                        }
                    }
                }
                tahapCetakFooter++;
            }

            if (tahapCetakFooter == 5) {
                if (!bSembunyiHarga) {
                    // There is no discount branch here. If a discount was pending, stage 4 has
                    // already printed and cleared it. If not, stage 4 took the tax instead.
                    if (tambah_bPajak || tambah_bPajak2 || tambah_bOngkir || tambah_bLainLain) {
                        y += rowHeight;
                        if (y > (pageHeight - marginBottom)) {
                            bOverHeightFooterOnly = true;
                            return;
                        } else {
                            if (bOverHeightFooterOnly) {
                                y = yStart;
                                bOverHeightFooterOnly = false;
                            }
                            if (tambah_bPajak) {
                                teks = Utils.formatCur(tambah_PajakRp);
                                canvas.drawText(LabelPAJAK + (tambah_bInclusive ? " " + LabelINCLUSIVE : "") + " " + Utils.formatPersen(tambah_PajakPersen) + "%", maxWidthStruk - 140, y, paint);
                                tambah_bPajak = false;
                            } else if (tambah_bPajak2) {
                                teks = Utils.formatCur(tambah_Pajak2Rp);
                                canvas.drawText(LabelPAJAK2 + " " + Utils.formatPersen(tambah_Pajak2Persen) + "%", maxWidthStruk - 140, y, paint);
                                tambah_bPajak2 = false;
                            } else if (tambah_bOngkir) {
                                teks = Utils.formatCur(tambah_Ongkir);
                                canvas.drawText(LabelONGKIR, maxWidthStruk - 140, y, paint);
                                tambah_bOngkir = false;
                            } else if (tambah_bLainLain) {
                                teks = Utils.formatCur(tambah_LainLain);
                                canvas.drawText(tambah_LabelLainLain, maxWidthStruk - 140, y, paint);
                                tambah_bLainLain = false;
                            }
                            canvas.drawText(teks, maxWidthStruk - Utils.getTextWidth(paint, teks) - 1, y, paint);
                        }
                    }
                }
                tahapCetakFooter++;
            }


            if (tahapCetakFooter == 6) {
                if (!bSembunyiHarga) {
                    if (tambah_bPajak2 || tambah_bOngkir || tambah_bLainLain) {
                        y += rowHeight;
                        if (y > (pageHeight - marginBottom)) {
                            bOverHeightFooterOnly = true;
                            return;
                        } else {
                            if (bOverHeightFooterOnly) {
                                y = yStart;
                                bOverHeightFooterOnly = false;
                            }
                            if (tambah_bPajak2) {
                                teks = Utils.formatCur(tambah_Pajak2Rp);
                                canvas.drawText(LabelPAJAK2 + " " + Utils.formatPersen(tambah_Pajak2Persen) + "%", maxWidthStruk - 140, y, paint);
                                tambah_bPajak2 = false;
                            } else if (tambah_bOngkir) {
                                teks = Utils.formatCur(tambah_Ongkir);
                                canvas.drawText(LabelONGKIR, maxWidthStruk - 140, y, paint);
                                tambah_bOngkir = false;
                            } else if (tambah_bLainLain) {
                                teks = Utils.formatCur(tambah_LainLain);
                                canvas.drawText(tambah_LabelLainLain, maxWidthStruk - 140, y, paint);
                                tambah_bLainLain = false;
                            }
                            canvas.drawText(teks, maxWidthStruk - Utils.getTextWidth(paint, teks) - 1, y, paint);
                        }
                    }
                }
                tahapCetakFooter++;
            }

            if (tahapCetakFooter == 7) {
                if (!bSembunyiHarga) {
                    if (tambah_bOngkir || tambah_bLainLain) {
                        y += rowHeight;
                        if (y > (pageHeight - marginBottom)) {
                            bOverHeightFooterOnly = true;
                            return;
                        } else {
                            if (bOverHeightFooterOnly) {
                                y = yStart;
                                bOverHeightFooterOnly = false;
                            }
                            if (tambah_bOngkir) {
                                teks = Utils.formatCur(tambah_Ongkir);
                                canvas.drawText(LabelONGKIR, maxWidthStruk - 140, y, paint);
                                tambah_bOngkir = false;
                            } else if (tambah_bLainLain) {
                                teks = Utils.formatCur(tambah_LainLain);
                                canvas.drawText(tambah_LabelLainLain, maxWidthStruk - 140, y, paint);
                                tambah_bLainLain = false;
                            }
                            canvas.drawText(teks, maxWidthStruk - Utils.getTextWidth(paint, teks) - 1, y, paint);
                        }
                    }
                }
                tahapCetakFooter++;
            }

            if (tahapCetakFooter == 8) {
                if (!bSembunyiHarga) {
                    if (tambah_bLainLain) {
                        y += rowHeight;
                        if (y > (pageHeight - marginBottom)) {
                            bOverHeightFooterOnly = true;
                            return;
                        } else {
                            if (bOverHeightFooterOnly) {
                                y = yStart;
                                bOverHeightFooterOnly = false;
                            }
                            teks = Utils.formatCur(tambah_LainLain);
                            canvas.drawText(tambah_LabelLainLain, maxWidthStruk - 140, y, paint);
                            tambah_bLainLain = false;
                            canvas.drawText(teks, maxWidthStruk - Utils.getTextWidth(paint, teks) - 1, y, paint);
                        }
                    }
                }
                tahapCetakFooter++;
            }

            if (tahapCetakFooter == 9) {
                if (!bSembunyiHarga) {
                    if (!LabelTOTAL.equals("---") && !LabelTOTAL.equals(" ")) {
                        if (tambah_bSubTotal) {
                            y += rowHeight;
                            if (y > (pageHeight - marginBottom)) {
                                bOverHeightFooterOnly = true;
                                return;
                            } else {
                                if (bOverHeightFooterOnly) {
                                    y = yStart;
                                    bOverHeightFooterOnly = false;
                                }
                                teks = Utils.formatCur(total);
                                canvas.drawText(LabelTOTAL, maxWidthStruk - 140, y, paint);
                                canvas.drawText(teks, maxWidthStruk - Utils.getTextWidth(paint, teks) - 1, y, paint);
                            }
                        }
                    }
                }
                tahapCetakFooter++;
            }

            if (tahapCetakFooter == 10) {
                if (!bSembunyiHarga) {
                    if (!LabelBAYAR.equals("---") && !LabelBAYAR.equals(" ")) {
                        if (tambah_bSubTotal) {
                            y += rowHeight;
                            if (y > (pageHeight - marginBottom)) {
                                bOverHeightFooterOnly = true;
                                return;
                            } else {
                                if (bOverHeightFooterOnly) {
                                    y = yStart;
                                    bOverHeightFooterOnly = false;
                                }
                                teks = Utils.formatCur(bayar);
                                canvas.drawText(LabelBAYAR, maxWidthStruk - 140, y, paint);
                                canvas.drawText(teks, maxWidthStruk - Utils.getTextWidth(paint, teks) - 1, y, paint);
                            }
                        }
                    }
                }
                tahapCetakFooter++;
            }

            if (tahapCetakFooter == 11) {
                if (!bSembunyiHarga) {
                    if (!LabelBAYAR.equals("---") && !LabelBAYAR.equals(" ")) {
                        // Change prints when nothing is still owed: for a non-negative total,
                        // kembali at least 0 and sisa at most 0; for a negative total the signs
                        // flip. An exact payment prints a change of zero.
                        if (((total >=0) && (kembali >= 0) && (sisa <= 0))
                                || ((total < 0) && (kembali <= 0) && (sisa >= 0))) {
                            y += rowHeight;
                            Log.e("Y " + tahapCetakFooter,"" + y);
                            if (y > (pageHeight - marginBottom)) {
                                bOverHeightFooterOnly = true;
                                return;
                            } else {
                                if (bOverHeightFooterOnly) {
                                    y = yStart;
                                    bOverHeightFooterOnly = false;
                                }
                                teks = Utils.formatCur(kembali);
                                canvas.drawText(LabelKEMBALI, maxWidthStruk - 140, y, paint);
                                canvas.drawText(teks, maxWidthStruk - Utils.getTextWidth(paint, teks) - 1, y, paint);
                            }
                        }
                    }
                }
                tahapCetakFooter++;
            }

            if (tahapCetakFooter == 12) {
                if (!bSembunyiHarga) {
                    if (!LabelBAYAR.equals("---") && !LabelBAYAR.equals(" ")) {
                        // Only a positive balance prints. With a negative total, sisa is zero or
                        // negative, so this row is skipped.
                        if (sisa > 0) {
                            y += rowHeight;
                            Log.e("Y " + tahapCetakFooter,"" + y);
                            if (y > (pageHeight - marginBottom)) {
                                bOverHeightFooterOnly = true;
                                return;
                            } else {
                                if (bOverHeightFooterOnly) {
                                    y = yStart;
                                    bOverHeightFooterOnly = false;
                                }
                                teks = Utils.formatCur(sisa);
                                canvas.drawText(LabelSISA, maxWidthStruk - 140, y, paint);
                                canvas.drawText(teks, maxWidthStruk - Utils.getTextWidth(paint, teks) - 1, y, paint);
                            }
                        }
                    }
                }
                tahapCetakFooter++;
            }

            if (tahapCetakFooter == 13) {
                // Two row steps leave one blank row before the note. The fit test uses its full
                // wrapped height, pdfStrukTinggiCatatan.
                if (!catatan.isEmpty()) {
                    y += rowHeight;
                    y += rowHeight;
                    Log.e("Y " + tahapCetakFooter,"" + y);
                    if ((y + pdfStrukTinggiCatatan) > (pageHeight - marginBottom)) {
                        bOverHeightFooterOnly = true;
                        return;
                    } else {
                        if (bOverHeightFooterOnly) {
                            y = yStart;
                            bOverHeightFooterOnly = false;
                        }

                        Utils.drawWrappingText(canvas, catatan, normalSize, marginLeft, y, maxWidthStruk, false);
                        // Only the wrapped height beyond one row moves y, ready for the footer
                        // note's own spacing.
                        if (pdfStrukTinggiCatatan > rowHeight) {
                            y += (pdfStrukTinggiCatatan - rowHeight);
                        }
                    }
                }
                tahapCetakFooter++;
            }

            if (tahapCetakFooter == 14) {
                if (!catatankaki.isEmpty()) {
                    y += rowHeight;
                    y += rowHeight;
                    // The footer note is tested whole against the bottom margin, so it is never
                    // split across pages.
                    if ((y + pdfStrukTinggiCatatanKaki) > (pageHeight - marginBottom)) {
                        bOverHeightFooterOnly = true;
                        return;
                    } else {
                        if (bOverHeightFooterOnly) {
                            y = yStart;
                            bOverHeightFooterOnly = false;
                        }
                        Utils.drawWrappingText(canvas, catatankaki, normalSize, marginLeft, y, maxWidthStruk, true);
                    }
                }
                tahapCetakFooter++;
            }


        }
        // Reached only when no stage returned early, so the footer counter starts from zero for a
        // later rendering.
        tahapCetakFooter = 0;

        // bMulaiCetakFooter stays true once set, so every call after this one returns at the first
        // check.
        if (bMulaiCetakFooter) {
            bMULAICETAK = false;
        }

        dbhelper.close();
    }
}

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

/**
 * Activity that, in the part shown, renders purchase notes (table tbbeli) as PDF pages using the
 * fields below as shared state between page calls.
 */
public class InputBeli extends AppCompatActivity implements EasyPermissions.PermissionCallbacks,
        BluetoothHandler.HandlerInterface {

/**
 * Page size in points at 72 per inch: 576 = 8 in wide, 792 = 11 in high.
 */
int pageWidth = 576;  // for 72dpi
int pageHeight = 792; // for 72dpi
/**
 * Number of item rows drawn so far across all pages. It serves as the SQL offset for the next page
 * and as the 1-based row number printed in the NO column.
 */
int noBaris = 0;
/**
 * Receives noBaris at each item overflow, which is the index of the first item on the following
 * page.
 */
ArrayList<Integer> noItemBeginPage = new ArrayList<>();
double totqty = 0;
int totjenis = 0;
double cccHargaSatuan = 0;
int yStart=38;
int marginTop=26;
int marginBottom=26;
int marginLeft = 0;
int marginRight = 0;
int rowHeight=20;
int largeSize = 14;
int mediumSize = 12;
int normalSize = 10;
int smallSize = 9;
int tebalgaris=1;
boolean bMULAICETAK=false;
boolean bOverHeightItem=false;
/**
 * Set when a footer stage did not fit. The next page then starts that stage at yStart instead of
 * below the items.
 */
boolean bOverHeightFooterOnly=false;
boolean bMulaiCetakFooter=false;
/**
 * Footer stage to resume at. It keeps its value when a call returns early and is reset to 0 only
 * after the last stage.
 */
int tahapCetakFooter=0;
boolean bCetakDemo=false;
boolean bCetakTotalJumlahDisc=false;
String catatankaki="";
double
        total = 0,
        bayar = 0,
        sisa = 0,
        kembali = 0;
String
        catatan = "";
double
        totaljumlahharga=0,
        totaljumlahdisc=0;
/**
 * The tambah_ flags are cleared as each adjustment line is printed. Stages 4 to 8 therefore each
 * print the next remaining one, in the order discount, tax, tax 2, shipping, other.
 */
boolean
        tambah_bSubTotal=false;
double
        tambah_SubTotal = 0;
boolean
        tambah_bDiskon=false;
String
        tambah_Diskon = "";
double
        tambah_DiskonRp = 0;
boolean
        tambah_bPajak=false,
        tambah_bInclusive=false;
double
        tambah_PajakPersen = 0,
        tambah_PajakRp = 0;
boolean
        tambah_bPajak2=false;
double
        tambah_Pajak2Persen = 0,
        tambah_Pajak2Rp = 0;
boolean
        tambah_bOngkir=false;
double
        tambah_Ongkir = 0;
boolean
        tambah_bLainLain=false;
String
        tambah_LabelLainLain = "";
double
        tambah_LainLain = 0;

String
        LabelTanggal="",
        LabelKepadaYth="",
        LabelNO="",
        LabelBANYAKNYA="",
        LabelNAMABARANG="",
        LabelHARGA="",
        Labeldisc="",
        LabelJUMLAH="",
        LabelTotalJumlahHarga="",
        LabelTotalJumlahDisc="",
        LabelTotalQty="",
        LabelSUBTOTAL="",
        LabelDISKON="",
        LabelPAJAK="",
        LabelINCLUSIVE="",
        LabelPAJAK2="",
        LabelONGKIR="",
        LabelTOTAL="",
        LabelBAYAR="",
        LabelSISA="",
        LabelKEMBALI="",
        LabelHormatKami="",
        LabelTandaTerima="",
        LabelCatatan="",
        FIELD_NAMATOKO = "NamaToko",
        FIELD_ALAMATTOKO = "Alamat",
        FIELD_TELEPONTOKO = "Telepon",
        FIELD_CATATANKAKI = "CatatanKaki",
        FIELD_NAMA = "Nama",
        FIELD_TANGGAL = "Tanggal",
        FIELD_WAKTU="Waktu",
        FIELD_TOTAL = "Total",
        FIELD_BAYAR = "Bayar",
        FIELD_CATATAN = "Catatan",
        FIELD_URUTANITEM="UrutanItem",
        FIELD_NAMABARANG = "NamaBarang",
        FIELD_BARCODE = "Barcode",
        FIELD_QTY = "Qty",
        FIELD_SATUAN="Satuan",
        FIELD_HARGASATUAN = "HargaSatuan",
        FIELD_DISKON = "Diskon",
        FIELD_CATATANITEM="CatatanItem",
        _no = "";

boolean bSembunyiHargaBeli=false;

/**
 * Draws one page of the purchase note onto a PDF page and keeps its progress in fields, so each
 * call continues where the last one stopped. pageNum is zero-based (the first page is 1 here). The
 * store header and note header go only on page 1. Item rows resume at offset noBaris. Once all
 * items are drawn, the footer prints in stages (tahapCetakFooter 0 to 14). A stage that does not
 * fit sets bOverHeightFooterOnly and returns without advancing, so the next call repeats that
 * stage at the top of the new page.
 */
private void drawPageA4(final PdfDocument.Page page, int pageNum, boolean showMarginLine) {
    if (bMULAICETAK) {
        marginLeft=20;
        marginRight=20;
        bOverHeightItem=false;

        Canvas cv = page.getCanvas();

        //We are using 72 DPI
        int cv_DPI = cv.getDensity();
        // cv_DPI is read before this line, so widthlogo * cv_DPI / cv.getDensity() scales by the
        // original density over 72. For example, a canvas reporting 144 turns the 60-wide logo
        // into 120 (integer math).
        cv.setDensity(72);

        int iPageNum = pageNum + 1,
            iCurrentY = yStart;

        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        DBHelper db = new DBHelper(this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
        SQLiteDatabase sqlitedb = db.getWritableDatabase();

        //jika halaman pertama
        if (iPageNum == 1) {
              //---setting---
              String sql = "SELECT * FROM tbsetting";
              Cursor c = sqlitedb.rawQuery(sql, null);
              // This local holds the raw footer template from settings and hides the field. The
              // field receives the formatted text at the note header. If tbsetting has no row, the
              // template stays "".
              String  catatankaki = "";
              if (c != null && c.moveToFirst()) {
                  String  namatoko = c.getString(c.getColumnIndexOrThrow(FIELD_NAMATOKO)),
                          alamattoko = c.getString(c.getColumnIndexOrThrow(FIELD_ALAMATTOKO)),
                          teleponotoko = c.getString(c.getColumnIndexOrThrow(FIELD_TELEPONTOKO));
                  catatankaki = c.getString(c.getColumnIndexOrThrow(FIELD_CATATANKAKI));

                  int widthlogo = 60;
                  // With no store name, address or phone beside it, the logo is drawn wider (90
                  // instead of 60).
                  if (namatoko.isEmpty() && alamattoko.isEmpty() && teleponotoko.isEmpty()) {
                      widthlogo = 90;
                  }

                  //print logo
                  boolean ada = true;
                  int marginTopLogo = marginTop;
                  // Any exception while loading or drawing the logo clears ada. The store text
                  // then starts at the left margin instead of beside the logo.
                  try {
                      final Bitmap bmlg = BitmapFactory
                              .decodeFile(new File(this.getExternalFilesDir(null), File.separator + "Pictures/" + "logo.png").getAbsolutePath());
                      cv.drawBitmap(Utils.scaleBitmapToW(bmlg, widthlogo * cv_DPI / cv.getDensity()), marginLeft, marginTopLogo, paint);
                  } catch (Exception e) {
                      ada = false;
                  }

                  paint.setTextSize(largeSize);
                  iCurrentY = yStart;
                  cv.drawText(namatoko, marginLeft + (ada?widthlogo+8:0), iCurrentY, paint);

                  paint.setTextSize(normalSize);
                  // Without a logo the wrap width gains the logo's space: 60+8+240 = 308, against
                  // 240 when the logo is shown.
                  int maxwidth = (ada?0:widthlogo+8)+240;
                  int lineHeight2;
                  if (!alamattoko.isEmpty()) {
                      iCurrentY+=rowHeight;
                      lineHeight2 = Utils.drawWrappingText(cv, alamattoko, normalSize, marginLeft + (ada?widthlogo+8:0), iCurrentY, maxwidth, false);
                  } else {
                      lineHeight2 = 0;
                  }
                  // An empty address still advances one row. Otherwise the step is the height
                  // returned by the wrapped address block.
                  iCurrentY+=(alamattoko.isEmpty()?rowHeight:lineHeight2);
                  Utils.drawWrappingText(cv, teleponotoko, normalSize, marginLeft + (ada?widthlogo+8:0), iCurrentY, maxwidth, false);
                  }
                  c.close();
              //---formnota---
              String sqlform = "SELECT * FROM tbbeli WHERE _no="+_no;
              Cursor cform = sqlitedb.rawQuery(sqlform, null);
              if (cform != null && cform.moveToFirst()) {
                  String  nama = cform.getString(cform.getColumnIndexOrThrow(FIELD_NAMA)),
                          tanggal = cform.getString(cform.getColumnIndexOrThrow(FIELD_TANGGAL)),
                          waktu = cform.getString(cform.getColumnIndexOrThrow(FIELD_WAKTU));
                  // Fills the footer template with the note's date (in Indonesian format) and
                  // time. It is drawn centered at the end of the footer.
                  this.catatankaki=Utils.formatCatatanKaki(catatankaki,Utils.DBDateToIndoDate(tanggal),waktu);
                  total = cform.getDouble(cform.getColumnIndexOrThrow(FIELD_TOTAL));
                  bayar = cform.getDouble(cform.getColumnIndexOrThrow(FIELD_BAYAR));
                  // Derives change (kembali) or amount still owed (sisa). Example: total 100, paid
                  // 150 gives kembali 50; paid 80 gives sisa 20; paid exactly 100 leaves both 0. A
                  // negative total mirrors the comparisons.
                  if (total>=0) {
                      if (bayar > total) {
                          kembali = bayar - total;
                      } else if (bayar < total){
                          sisa = total - bayar;
                      }
                  } else {
                      if (bayar < total) {
                          kembali = bayar - total;
                      } else if (bayar > total){
                          sisa = total - bayar;
                      }
                  }
                  catatan = cform.getString(cform.getColumnIndexOrThrow(FIELD_CATATAN));

                  paint.setTextSize(normalSize);

                  paint.setTextSize(largeSize);
                  // The note title block shares the top rows with the store block and is placed to
                  // the right at x=340.
                  iCurrentY = yStart;
                  cv.drawText(getResources().getString(R.string.title_cetak_notapembelian), marginLeft + 340, iCurrentY, paint);

                  paint.setTextSize(normalSize);
                  iCurrentY+=rowHeight;
                  cv.drawText(LabelTanggal + ": " + Utils.DBDateToIndoBulanDate(this,tanggal), marginLeft + 340, iCurrentY, paint);
                  iCurrentY+=(rowHeight-2);
                  cv.drawText(LabelKepadaYth, marginLeft + 340, iCurrentY, paint);
                  cv.drawRect(marginLeft + 340, iCurrentY+8, pageWidth - marginRight, iCurrentY+8+tebalgaris, paint);
                  iCurrentY+=rowHeight;
                  paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
                  cv.drawText(nama, marginLeft + 340, iCurrentY, paint);
                  paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
                  cv.drawRect(marginLeft + 340, iCurrentY+8, pageWidth - marginRight, iCurrentY+8+tebalgaris, paint);

                  // Leaves 15 extra so the table's top line, drawn at iCurrentY-15, sits below the
                  // recipient line.
                  iCurrentY+=rowHeight+15;
              }
              cform.close();
        }

        //garis atas tabel pertama kali
        if (!bMulaiCetakFooter) {
            // Later pages start straight at yStart (38), so the header row moves down 3.
            if (iPageNum!=1) iCurrentY+=3;
            cv.drawRect(marginLeft,iCurrentY-15, pageWidth - marginRight, iCurrentY-15+tebalgaris, paint);

            paint.setTextSize(normalSize);
            cv.drawText(LabelNO, marginLeft + 0, iCurrentY, paint);
            cv.drawText(LabelBANYAKNYA, marginLeft + 40, iCurrentY, paint);
            cv.drawText(LabelNAMABARANG, marginLeft + 125, iCurrentY, paint);
            if(!bSembunyiHargaBeli) {
                cv.drawText(LabelHARGA, pageWidth - marginRight - 90 - Utils.getTextWidth(paint, LabelHARGA), iCurrentY, paint);
                cv.drawText(LabelJUMLAH, pageWidth - marginRight - Utils.getTextWidth(paint, LabelJUMLAH)-1, iCurrentY, paint);
            }
            iCurrentY++;
            cv.drawRect(marginLeft, iCurrentY+6, pageWidth - marginRight, iCurrentY+6+tebalgaris, paint);
            cv.drawLine(marginLeft, iCurrentY+6, pageWidth - marginRight, iCurrentY+6+tebalgaris, paint);
        }

        //---itemnota---
        ArrayList<String> arSatuan = new ArrayList<>();
        // The LIMIT offset noBaris skips rows that earlier pages already drew. For example, if
        // page 1 drew 30 rows, page 2 reads "LIMIT 30, 50". The LEFT JOIN matches on both name and
        // unit. A missing product gives Barcode '' instead of null, which keeps the isEmpty()
        // check below from meeting null.
        String sqlItems = "SELECT tbbeliitem.*, IFNULL(tbbarang.Barcode,'') Barcode FROM tbbeliitem LEFT JOIN tbbarang ON tbbeliitem.NamaBarang=tbbarang.NamaBarang AND tbbeliitem.SatuanK=tbbarang.Satuan WHERE tbbeliitem._no="+_no+" ORDER BY tbbeliitem.UrutanItem ASC LIMIT "+noBaris+", 50";
        Cursor cItems = sqlitedb.rawQuery(sqlItems, null);
        if (cItems != null && cItems.moveToFirst()) {
              do {
                  String barcode = cItems.getString(cItems.getColumnIndexOrThrow(FIELD_BARCODE)),
                          namabarang = cItems.getString(cItems.getColumnIndexOrThrow(FIELD_NAMABARANG));
                  // Only items with a barcode use the description template. The placeholder texts
                  // are replaced with the barcode and the item name.
                  if (!barcode.isEmpty()) {
                      namabarang = GlobalVars.SETTINGLAIN_DESKRIPSIITEM.replace(this.getResources().getString(R.string.hint_barcode), barcode).replace(this.getResources().getString(R.string.select_deskripsiitem_1), namabarang);
                  }
                  int urutanitem = cItems.getInt(cItems.getColumnIndexOrThrow(FIELD_URUTANITEM));
                  String satuan = cItems.getString(cItems.getColumnIndexOrThrow(FIELD_SATUAN));
                  double qty = cItems.getDouble(cItems.getColumnIndexOrThrow(FIELD_QTY)),
                          hargasatuan = cItems.getDouble(cItems.getColumnIndexOrThrow(FIELD_HARGASATUAN));
                  String diskon = cItems.getString(cItems.getColumnIndexOrThrow(FIELD_DISKON));
                  double harga = qty * hargasatuan,
                          jumlahdisc = Utils.hitungDiskon(hargasatuan,diskon)*qty;
                  this.totaljumlahharga+=harga;
                  this.totaljumlahdisc+=jumlahdisc;
                  String itemCatatanItem = cItems.getString(cItems.getColumnIndexOrThrow(FIELD_CATATANITEM));
                  String stringVarian = Utils.stringVarian(this,"tbbeli",_no,urutanitem);
                  // Sum of unit prices. Only its being 0 is used, to decide whether the unit is
                  // appended to the total quantity.
                  cccHargaSatuan+=hargasatuan;

                  // Predicts the row's bottom before drawing anything. Example: iCurrentY 740
                  // becomes 760, plus 20 when both a variant and a note follow, giving 780 > 766,
                  // so the row overflows. The break leaves noBaris unchanged, so this same row
                  // starts the next page.
                  iCurrentY += rowHeight;
                  int totaliCurrentY=iCurrentY;
                  if (!itemCatatanItem.isEmpty() && !stringVarian.isEmpty()) {
                      totaliCurrentY+=(20);//margin kecil karena jika ada varian dan catatanitem, maka urutan tinggi barisnya adalah normal, small, small
                  } else if (!bSembunyiHargaBeli && !diskon.isEmpty() || !itemCatatanItem.isEmpty() || !stringVarian.isEmpty()) {
                      totaliCurrentY+=(10);
                  }
                  if (totaliCurrentY>pageHeight-marginBottom) {
                      bOverHeightItem=true;
                      break;
                  }

                  // Distinct units of the items drawn in this call.
                  if (!arSatuan.contains(satuan)) {
                      arSatuan.add(satuan);
                  }
                  totqty+=qty;
                  totjenis++;
                  noBaris++;

                  paint.setTextSize(normalSize);
                  cv.drawText(noBaris+"", marginLeft + 0, iCurrentY, paint);

                  String strqty = Utils.formatQty(qty);
                  // Right-aligns the quantity so it ends 8 before x=80, where the unit column
                  // starts.
                  cv.drawText(strqty, marginLeft + 80 - Utils.getTextWidth(paint,strqty) - 8, iCurrentY, paint);
                  cv.drawText(satuan, marginLeft + 80, iCurrentY, paint);
                  cv.drawText(namabarang, marginLeft + 125, iCurrentY, paint);
                  if(!bSembunyiHargaBeli) {
                        String strhargasatuan = Utils.formatCurHargaSatuan(hargasatuan);
                        // A zero price is printed as a single space when the setting hides zero
                        // prices.
                        if (hargasatuan == 0 && GlobalVars.SETTINGLAIN_HARGANOLTIDAKTAMPIL) {
                            strhargasatuan = " ";
                        }
                        cv.drawText(strhargasatuan, pageWidth - marginRight - 90 - Utils.getTextWidth(paint,strhargasatuan), iCurrentY, paint);

                        strhargasatuan = Utils.formatCur(harga);
                        if (harga == 0 && GlobalVars.SETTINGLAIN_HARGANOLTIDAKTAMPIL) {
                            strhargasatuan = " ";
                        }
                        cv.drawText(strhargasatuan, pageWidth - marginRight - Utils.getTextWidth(paint,strhargasatuan)-1, iCurrentY, paint);
                  }

                  // Each sub-line is 10 below the item (rowHeight-10), in small gray italics. The
                  // paint is restored afterwards because the next row expects normal black text.
                  if (!bSembunyiHargaBeli && !diskon.isEmpty()){
                      iCurrentY+=(rowHeight-10);
                      paint.setTextSize(smallSize);
                      paint.setColor(Color.GRAY);
                      paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.ITALIC));
                      String strdiskon = Labeldisc+ " "+ diskon;
                      cv.drawText(strdiskon, pageWidth - marginRight - 90 - Utils.getTextWidth(paint,strdiskon), iCurrentY+2, paint);
                      strdiskon = "("+Utils.formatCur(jumlahdisc)+")";
                      cv.drawText(strdiskon, pageWidth - marginRight - Utils.getTextWidth(paint,strdiskon)-1, iCurrentY+2, paint);
                      paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
                      paint.setColor(Color.BLACK);
                      paint.setTextSize(normalSize);
                  }
                  if (!stringVarian.isEmpty()){
                      // When a discount line exists, the variant shares its y, drawn at the left
                      // while the discount sits at the right.
                      if (!bSembunyiHargaBeli && !diskon.isEmpty()) {
                      } else {
                          iCurrentY+=(rowHeight-10);
                      }
                      paint.setTextSize(smallSize);
                      paint.setColor(Color.GRAY);
                      paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.ITALIC));
                      if (GlobalVars.PREF_MARGINCATATANITEM_SEJAJARNAMABARANG) {
                        cv.drawText(stringVarian, marginLeft + 125, iCurrentY+2, paint);
                      } else {
                        cv.drawText(stringVarian, marginLeft, iCurrentY+2, paint);
                      }
                      paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
                      paint.setColor(Color.BLACK);
                      paint.setTextSize(normalSize);
                  }
                  if (!itemCatatanItem.isEmpty()){
                      // The note goes below a variant, or shares the discount line when there is
                      // no variant.
                      if (!stringVarian.isEmpty()) {
                          iCurrentY+=(rowHeight-10);
                      } else if (!bSembunyiHargaBeli && !diskon.isEmpty()) {
                      } else {
                          iCurrentY+=(rowHeight-10);
                      }
                      paint.setTextSize(smallSize);
                      paint.setColor(Color.GRAY);
                      paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.ITALIC));
                      if (GlobalVars.PREF_MARGINCATATANITEM_SEJAJARNAMABARANG) {
                        cv.drawText(itemCatatanItem, marginLeft + 125, iCurrentY+2, paint);
                      } else {
                        cv.drawText(itemCatatanItem, marginLeft, iCurrentY+2, paint);
                      }
                      paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
                      paint.setColor(Color.BLACK);
                      paint.setTextSize(normalSize);
                  }

                  paint.setColor(Color.GRAY);
                  // Gray separator 6 below the item's last line.
                  cv.drawRect(marginLeft, iCurrentY+6, pageWidth - marginRight, iCurrentY+6+tebalgaris, paint);
                  paint.setColor(Color.BLACK);
              } while (cItems.moveToNext());
        }
        cItems.close();

        // The row that did not fit was not counted, because the loop breaks before noBaris++.
        // noBaris is therefore the first row of the next page, and it is recorded here.
        // bMulaiCetakFooter stays false, so the next page redraws the table header.
        if (bOverHeightItem) {
            Log.e("OVERHEIGHT___",String.valueOf(noBaris)+" "+String.valueOf(iPageNum));
            this.noItemBeginPage.add(noBaris);
        } else {
            // All items fit, so the footer begins. From now on later pages skip the table header.
            // Each stage checks first whether its row still fits above pageHeight-marginBottom
            // (792-26=766).
            bMulaiCetakFooter = true;

            if (tahapCetakFooter==0) {
                //cek jika sedang mode demo
                if (Utils.SedangDemo()) {
                    // The demo message needs 20 more room, which the fit check below adds.
                    bCetakDemo = true;
                }
                iCurrentY+=rowHeight;
                if (iCurrentY+(bCetakDemo?20:0)>pageHeight-marginBottom) {
                    bOverHeightFooterOnly = true;
                    return;
                } else {
                    if (bOverHeightFooterOnly) { //menggambar garis
                        // On a continuation page the separator goes at yStart-12, and the footer
                        // text starts 3 below yStart.
                        int _iCurrentY = yStart;
                        bOverHeightFooterOnly = false;
                        cv.drawRect(marginLeft, _iCurrentY - 12, pageWidth - marginRight, _iCurrentY - 12 + tebalgaris, paint);
                        iCurrentY = _iCurrentY + 3;
                    } else {
                        cv.drawRect(marginLeft, iCurrentY - rowHeight+6, pageWidth - marginRight, iCurrentY - rowHeight+6 + tebalgaris, paint);
                    }

                    if (bCetakDemo) {
                        String pesandemo = getResources().getString(R.string.pesan_demo);
                        Utils.drawWrappingText(cv, pesandemo, mediumSize, marginLeft, iCurrentY, pageWidth - marginLeft - marginRight, true);
                    }
                }
                tahapCetakFooter++;
            }

            if (tahapCetakFooter==1) {
                // A label of "---" or " " means that line is switched off. This check is used for
                // every optional footer line.
                if (LabelTotalJumlahDisc.equals("---") || LabelTotalJumlahDisc.equals(" ") ||
                        LabelTotalJumlahHarga.equals("---") || LabelTotalJumlahHarga.equals(" ")) {
                    bCetakTotalJumlahDisc=false;
                } else if (totaljumlahdisc>0){
                    bCetakTotalJumlahDisc=true;
                } else {
                    bCetakTotalJumlahDisc=false;
                }

                if (bCetakTotalJumlahDisc){
                    if (bCetakDemo) {
                        iCurrentY+=rowHeight;
                    }
                    if (iCurrentY>pageHeight-marginBottom) {
                        bOverHeightFooterOnly = true;
                        return;
                    } else {
                        if (bOverHeightFooterOnly) {
                            iCurrentY = yStart;
                            bOverHeightFooterOnly = false; //menggambar Total
                        }

                        if(!bSembunyiHargaBeli) {
                            String str = Utils.formatCur(this.totaljumlahharga);
                            cv.drawText(LabelTotalJumlahHarga, pageWidth - marginRight - 155, iCurrentY, paint);
                            cv.drawText(str, pageWidth - marginRight - Utils.getTextWidth(paint, str)-1, iCurrentY, paint);
                        }
                    }
                    // After the demo row has been accounted for here, stage 3 adds only 6 instead
                    // of a full row.
                    bCetakDemo=false;
                }
                tahapCetakFooter++;
            }

            if (tahapCetakFooter==2) {
                if(!bSembunyiHargaBeli && bCetakTotalJumlahDisc) {
                    iCurrentY+=rowHeight;
                    if (iCurrentY>pageHeight-marginBottom) {
                        bOverHeightFooterOnly = true;
                        return;
                    } else {
                        if (bOverHeightFooterOnly) {
                            iCurrentY = yStart;
                            bOverHeightFooterOnly = false; //menggambar Total Jml. Disc.
                        }
                        String str = "("+Utils.formatCur(this.totaljumlahdisc)+")";
                        cv.drawText(LabelTotalJumlahDisc, pageWidth - marginRight - 155, iCurrentY, paint);
                        cv.drawText(str, pageWidth - marginRight - Utils.getTextWidth(paint, str)-1, iCurrentY, paint);
                    }
                }
                tahapCetakFooter++;
            }

            // holds the last amount drawn in the right column of the footer
            String str = "";

            if (tahapCetakFooter==3){
                if(!bSembunyiHargaBeli && bCetakTotalJumlahDisc) {
                    iCurrentY+=rowHeight;
                    if (iCurrentY+(20)>pageHeight-marginBottom) {
                        bOverHeightFooterOnly = true;
                        return;
                    } else {
                        if (bOverHeightFooterOnly) {
                            int _iCurrentY = yStart;
                            bOverHeightFooterOnly = false; //menggambar garis hr disc
                            cv.drawRect(marginLeft, _iCurrentY - 12, pageWidth - marginRight, _iCurrentY - 12 + tebalgaris, paint);
                            iCurrentY = _iCurrentY + 3;
                        } else {
                            cv.drawRect(marginLeft, iCurrentY - rowHeight+6, pageWidth - marginRight, iCurrentY - rowHeight+6 + tebalgaris, paint);
                        }
                    }
                } else {
                    // Without the discount totals, the demo message still needs a full row of
                    // clearance before the total-quantity line.
                    if (bCetakDemo) {
                        iCurrentY+=rowHeight;
                    } else {
                        iCurrentY+=6;
                    }
                    if (iCurrentY>pageHeight-marginBottom) {
                        bOverHeightFooterOnly = true;
                        return;
                    } else {
                        if (bOverHeightFooterOnly) {
                            iCurrentY = yStart;
                            bOverHeightFooterOnly = false;
                        }
                    }
                }

                //hr qty
                String keteranganTambahan = "";
                // The unit is appended only when this page's items share one unit and all their
                // unit prices summed to 0.
                if (arSatuan.size()==1) {
                    if (cccHargaSatuan==0) {
                        keteranganTambahan = " "+arSatuan.get(0);
                    }
                }
                str = LabelTotalQty +": " + Utils.formatQty(totqty) + keteranganTambahan;
                cv.drawText(str, marginLeft , iCurrentY, paint);

                if(!bSembunyiHargaBeli) {
                    // With a subtotal, the subtotal is shown here, and TOTAL and BAYAR come later
                    // in stages 9 and 10. Otherwise TOTAL is shown here.
                    if (tambah_bSubTotal) {
                        str = Utils.formatCur(this.tambah_SubTotal);
                        cv.drawText(LabelSUBTOTAL, pageWidth - marginRight - 155, iCurrentY, paint);
                        cv.drawText(str, pageWidth - marginRight - Utils.getTextWidth(paint, str)-1, iCurrentY, paint);
                    } else if (LabelTOTAL.equals("---") || LabelTOTAL.equals(" ")) {
                    } else {
                        str = Utils.formatCur(this.total);
                        cv.drawText(LabelTOTAL, pageWidth - marginRight - 155, iCurrentY, paint);
                        cv.drawText(str, pageWidth - marginRight - Utils.getTextWidth(paint, str)-1, iCurrentY, paint);
                    }
                }
                tahapCetakFooter++;
            }

            if (tahapCetakFooter==4) {
                if (!catatan.isEmpty() || tambah_bSubTotal || (!LabelBAYAR.equals("---") && !LabelBAYAR.equals(" "))) {
                    iCurrentY+=rowHeight;
                    if (iCurrentY>pageHeight-marginBottom) {
                        bOverHeightFooterOnly = true;
                        return;
                    } else {
                        if (bOverHeightFooterOnly) {
                            iCurrentY = yStart;
                            bOverHeightFooterOnly = false;
                        }

                        if (!catatan.isEmpty()) {
                            paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.ITALIC));
                            cv.drawText(LabelCatatan + ": ", marginLeft, iCurrentY, paint);
                            Utils.drawWrappingText(cv, catatan, normalSize, marginLeft+46, iCurrentY, 310, false);
                            paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
                            // Cleared after drawing, so the note is printed only once.
                            catatan="";
                        }
                        if (!bSembunyiHargaBeli) {
                            if (tambah_bSubTotal) {
                                if (tambah_bDiskon) {
                                    tambah_bDiskon = false;
                                    str = "(" + Utils.formatCur(this.tambah_DiskonRp) + ")";
                                    cv.drawText(LabelDISKON + (tambah_Diskon.indexOf("%") >= 0 ? " "+tambah_Diskon : ""), pageWidth - marginRight - 155, iCurrentY, paint);
                                } else if (tambah_bPajak) { //cetak pajak baris 1
                                    tambah_bPajak = false;
                                    str = Utils.formatCur(tambah_PajakRp);
                                    cv.drawText(LabelPAJAK + (tambah_bInclusive ? " " + LabelINCLUSIVE : "") + " " + Utils.formatPersen(tambah_PajakPersen) + "%", pageWidth - marginRight - 155, iCurrentY, paint);
                                } else if (tambah_bPajak2) {
                                    tambah_bPajak2 = false;
                                    str = Utils.formatCur(tambah_Pajak2Rp);
                                    cv.drawText(LabelPAJAK2 + " " + Utils.formatPersen(tambah_Pajak2Persen) + "%", pageWidth - marginRight - 155, iCurrentY, paint);
                                } else if (tambah_bOngkir) {
                                    tambah_bOngkir = false;
                                    str = Utils.formatCur(tambah_Ongkir);
                                    cv.drawText(LabelONGKIR, pageWidth - marginRight - 155, iCurrentY, paint);
                                } else if (tambah_bLainLain) {
                                    tambah_bLainLain = false;
                                    str = Utils.formatCur(tambah_LainLain);
                                    cv.drawText(tambah_LabelLainLain, pageWidth - marginRight - 155, iCurrentY, paint);
                                }
                                cv.drawText(str, pageWidth - marginRight - Utils.getTextWidth(paint, str)-1, iCurrentY, paint);
                            } else if (!LabelBAYAR.equals("---") && !LabelBAYAR.equals(" ")) {
                                str = Utils.formatCur(this.bayar);
                                cv.drawText(LabelBAYAR, pageWidth - marginRight - 155, iCurrentY, paint);
                                cv.drawText(str, pageWidth - marginRight - Utils.getTextWidth(paint, str)-1, iCurrentY, paint);
                            }
                        }
                    }
                }
                tahapCetakFooter++;
            }

            if (tahapCetakFooter==5){
                // Stages 5 to 8 repeat the same chain, each starting one adjustment later.
                // Example: with discount and shipping set, stage 4 prints the discount, stage 5
                // prints shipping, and stages 6 to 8 print nothing.
                if(!bSembunyiHargaBeli && (tambah_bPajak || tambah_bPajak2 || tambah_bOngkir || tambah_bLainLain)) {
                    iCurrentY+=rowHeight;
                    if (iCurrentY>pageHeight-marginBottom) {
                        bOverHeightFooterOnly = true;
                        return;
                    } else {
                        if (bOverHeightFooterOnly) {
                            iCurrentY = yStart;
                            bOverHeightFooterOnly = false;
                        }
                        if (tambah_bPajak) {
                            tambah_bPajak=false;
                            str = Utils.formatCur(this.tambah_PajakRp);
                            cv.drawText(LabelPAJAK+(tambah_bInclusive?" "+LabelINCLUSIVE:"")+" "+ Utils.formatPersen(this.tambah_PajakPersen)+"%", pageWidth - marginRight - 155, iCurrentY, paint);
                        } else if (tambah_bPajak2) {
                            tambah_bPajak2 = false;
                            str = Utils.formatCur(tambah_Pajak2Rp);
                            cv.drawText(LabelPAJAK2 + " " + Utils.formatPersen(tambah_Pajak2Persen) + "%", pageWidth - marginRight - 155, iCurrentY, paint);
                        } else if (tambah_bOngkir) {
                            tambah_bOngkir = false;
                            str = Utils.formatCur(tambah_Ongkir);
                            cv.drawText(LabelONGKIR, pageWidth - marginRight - 155, iCurrentY, paint);
                        } else if (tambah_bLainLain) {
                            tambah_bLainLain = false;
                            str = Utils.formatCur(tambah_LainLain);
                            cv.drawText(tambah_LabelLainLain, pageWidth - marginRight - 155, iCurrentY, paint);
                        }
                        cv.drawText(str, pageWidth - marginRight - Utils.getTextWidth(paint, str)-1, iCurrentY, paint);
                    }
                }
                tahapCetakFooter++;
            }

            if (tahapCetakFooter==6){
                if(!bSembunyiHargaBeli && (tambah_bPajak2 || tambah_bOngkir || tambah_bLainLain)) {
                    iCurrentY+=rowHeight;
                    if (iCurrentY>pageHeight-marginBottom) {
                        bOverHeightFooterOnly = true;
                        return;
                    } else {
                        if (bOverHeightFooterOnly) {
                            iCurrentY = yStart;
                            bOverHeightFooterOnly = false;
                        }
                        if (tambah_bPajak2) {
                            tambah_bPajak2 = false;
                            str = Utils.formatCur(tambah_Pajak2Rp);
                            cv.drawText(LabelPAJAK2 + " " + Utils.formatPersen(tambah_Pajak2Persen) + "%", pageWidth - marginRight - 155, iCurrentY, paint);
                        } else if (tambah_bOngkir) {
                            tambah_bOngkir = false;
                            str = Utils.formatCur(tambah_Ongkir);
                            cv.drawText(LabelONGKIR, pageWidth - marginRight - 155, iCurrentY, paint);
                        } else if (tambah_bLainLain) {
                            tambah_bLainLain = false;
                            str = Utils.formatCur(tambah_LainLain);
                            cv.drawText(tambah_LabelLainLain, pageWidth - marginRight - 155, iCurrentY, paint);
                        }
                        cv.drawText(str, pageWidth - marginRight - Utils.getTextWidth(paint, str)-1, iCurrentY, paint);
                    }
                }
                tahapCetakFooter++;
            }

            if (tahapCetakFooter==7){
                if(!bSembunyiHargaBeli && (tambah_bOngkir || tambah_bLainLain)) {
                    iCurrentY+=rowHeight;
                    if (iCurrentY>pageHeight-marginBottom) {
                        bOverHeightFooterOnly = true;
                        return;
                    } else {
                        if (bOverHeightFooterOnly) {
                            iCurrentY = yStart;
                            bOverHeightFooterOnly = false;
                        }
                        if (tambah_bOngkir) {
                            tambah_bOngkir = false;
                            str = Utils.formatCur(tambah_Ongkir);
                            cv.drawText(LabelONGKIR, pageWidth - marginRight - 155, iCurrentY, paint);
                        } else if (tambah_bLainLain) {
                            tambah_bLainLain = false;
                            str = Utils.formatCur(tambah_LainLain);
                            cv.drawText(tambah_LabelLainLain, pageWidth - marginRight - 155, iCurrentY, paint);
                        }
                        cv.drawText(str, pageWidth - marginRight - Utils.getTextWidth(paint, str)-1, iCurrentY, paint);
                    }
                }
                tahapCetakFooter++;
            }

            if (tahapCetakFooter==8){
                if(!bSembunyiHargaBeli && tambah_bLainLain) {
                    iCurrentY+=rowHeight;
                    if (iCurrentY>pageHeight-marginBottom) {
                        bOverHeightFooterOnly = true;
                        return;
                    } else {
                        if (bOverHeightFooterOnly) {
                            iCurrentY = yStart;
                            bOverHeightFooterOnly = false;
                        }
                        if (tambah_bLainLain) {
                            tambah_bLainLain = false;
                            str = Utils.formatCur(tambah_LainLain);
                            cv.drawText(tambah_LabelLainLain, pageWidth - marginRight - 155, iCurrentY, paint);
                        }
                        cv.drawText(str, pageWidth - marginRight - Utils.getTextWidth(paint, str)-1, iCurrentY, paint);
                    }
                }
                tahapCetakFooter++;
            }

            if (tahapCetakFooter==9){
                if(!bSembunyiHargaBeli && !LabelTOTAL.equals("---") && !LabelTOTAL.equals(" ")) {
                    // Without a subtotal, TOTAL was already printed in stage 3.
                    if (tambah_bSubTotal) {
                        iCurrentY+=rowHeight;
                        if (iCurrentY>pageHeight-marginBottom) {
                            bOverHeightFooterOnly = true;
                            return;
                        } else {
                            if (bOverHeightFooterOnly) {
                                iCurrentY = yStart;
                                bOverHeightFooterOnly = false;
                            }
                            str = Utils.formatCur(this.total);
                            cv.drawText(LabelTOTAL, pageWidth - marginRight - 155, iCurrentY, paint);
                            cv.drawText(str, pageWidth - marginRight - Utils.getTextWidth(paint, str)-1, iCurrentY, paint);
                        }
                    }
                }
                tahapCetakFooter++;
            }

            if (tahapCetakFooter==10){
                if(!bSembunyiHargaBeli && !LabelBAYAR.equals("---") && !LabelBAYAR.equals(" ")) {
                    // Without a subtotal, BAYAR was already printed in stage 4.
                    if (tambah_bSubTotal) {
                        iCurrentY+=rowHeight;
                        if (iCurrentY>pageHeight-marginBottom) {
                            bOverHeightFooterOnly = true;
                            return;
                        } else {
                            if (bOverHeightFooterOnly) {
                                iCurrentY = yStart;
                                bOverHeightFooterOnly = false;
                            }
                            str = Utils.formatCur(this.bayar);
                            cv.drawText(LabelBAYAR, pageWidth - marginRight - 155, iCurrentY, paint);
                            cv.drawText(str, pageWidth - marginRight - Utils.getTextWidth(paint, str)-1, iCurrentY, paint);
                        }
                    }
                }
                tahapCetakFooter++;
            }

            if (tahapCetakFooter==11){
                if(!bSembunyiHargaBeli) {
                    if (!LabelKEMBALI.equals("---") && !LabelKEMBALI.equals(" ")) {
                        // Change is shown whenever nothing is owed, including 0 when paid exactly.
                        // Example: total 100, paid 80 gives sisa 20, so this is skipped and stage
                        // 12 prints SISA instead.
                        if ((total>=0 && kembali>=0 && sisa<=0) || (total<0 && kembali<=0 && sisa>=0)) {
                            iCurrentY+=rowHeight;
                            if (iCurrentY>pageHeight-marginBottom) {
                                bOverHeightFooterOnly = true;
                                return;
                            } else {
                                if (bOverHeightFooterOnly) {
                                    iCurrentY = yStart;
                                    bOverHeightFooterOnly = false;
                                }
                                str = Utils.formatCur(this.kembali);
                                cv.drawText(LabelKEMBALI, pageWidth - marginRight - 155, iCurrentY, paint);
                                cv.drawText(str, pageWidth - marginRight - Utils.getTextWidth(paint, str)-1, iCurrentY, paint);
                            }
                        }
                    }
                }
                tahapCetakFooter++;
            }

            if (tahapCetakFooter==12){
                if(!bSembunyiHargaBeli && !LabelSISA.equals("---") && !LabelSISA.equals(" ")) {
                    if (sisa > 0) {
                        iCurrentY+=rowHeight;
                        if (iCurrentY>pageHeight-marginBottom) {
                            bOverHeightFooterOnly = true;
                            return;
                        } else {
                            if (bOverHeightFooterOnly) {
                                iCurrentY = yStart;
                                bOverHeightFooterOnly = false;
                            }
                            str = Utils.formatCur(this.sisa);
                            cv.drawText(LabelSISA, pageWidth - marginRight - 155, iCurrentY, paint);
                            cv.drawText(str, pageWidth - marginRight - Utils.getTextWidth(paint, str)-1, iCurrentY, paint);
                        }
                    }
                }
                tahapCetakFooter++;
            }

            if (tahapCetakFooter==13){
                if(((!LabelTandaTerima.equals("---") && !LabelTandaTerima.equals(" ")) ||
                    (!LabelHormatKami.equals("---") && !LabelHormatKami.equals(" ")))){
                    // Signature labels get 10 extra space above them.
                    iCurrentY+=(rowHeight+10);
                    if (iCurrentY>pageHeight-marginBottom) {
                        bOverHeightFooterOnly = true;
                        return;
                    } else {
                        if (bOverHeightFooterOnly) {
                            iCurrentY = yStart;
                            bOverHeightFooterOnly = false;
                        }
                        if (!LabelTandaTerima.equals("---") && !LabelTandaTerima.equals(" ")) {
                            cv.drawText(LabelTandaTerima, marginLeft + 54, iCurrentY, paint);
                        }
                        if (!LabelHormatKami.equals("---") && !LabelHormatKami.equals(" ")) {
                            int leftHormatKami = pageWidth - marginRight - 155 + 24;
                            cv.drawText(LabelHormatKami, leftHormatKami, iCurrentY, paint);
                        }
                    }
                }
                tahapCetakFooter++;
            }

            if (tahapCetakFooter==14){
                iCurrentY+=5;

                //cetak ttd gambar_kanan
                try {
                    final Bitmap bmlg = BitmapFactory
                            .decodeFile(new File(this.getExternalFilesDir(null), File.separator + "Signature/ttd.png").getAbsolutePath());
                    // Height of the right signature once scaled to width 172. For example, a
                    // 344x100 image gives 50. Only this image is checked for fit.
                    int barisHeight = (int) ((double) 172 / bmlg.getWidth() * bmlg.getHeight());
                    if (iCurrentY+barisHeight>pageHeight-marginBottom) {
                        bOverHeightFooterOnly = true;
                        return;
                    } else {
                        if (bOverHeightFooterOnly) {
                            // A continuation page starts the signatures 12 above yStart.
                            iCurrentY = yStart-12;
                            bOverHeightFooterOnly = false;
                        }
                        int widthttd = 172;
                        widthttd = widthttd * cv_DPI / cv.getDensity();
                        cv.drawBitmap(Utils.scaleBitmapToW(bmlg, widthttd), pageWidth - marginRight - 155 - 32, iCurrentY, paint);
                    }
                } catch (Exception e) {
                }

                //cetak ttd gambar_kiri
                try {
                    // The left signature is per note (Signature/<_no>.png). Any error just skips
                    // it.
                    final Bitmap bmlgsignature = BitmapFactory
                            .decodeFile(new File(this.getExternalFilesDir(null), File.separator + "Signature/" + _no + ".png").getAbsolutePath());
                    int widthsignature = 172;
                    widthsignature = widthsignature * cv_DPI / cv.getDensity();
                    cv.drawBitmap(Utils.scaleBitmapToW(bmlgsignature, widthsignature), marginLeft, iCurrentY, paint);
                } catch (Exception e) {
                }

                //catatanKaki
                iCurrentY+=(rowHeight-10);
                // Centers the 200-wide footer text between the margins: (576-20+20-200)/2 = 188.
                Utils.drawWrappingText(cv, this.catatankaki, normalSize, (pageWidth-marginRight+marginLeft-200)/2, iCurrentY, 200, true);

                tahapCetakFooter++;
            }
        }

        // Reached only when every footer stage has run. Resetting the stage and clearing
        // bMULAICETAK makes later calls draw nothing. After an item overflow bMulaiCetakFooter is
        // still false, so bMULAICETAK stays true for the next page.
        tahapCetakFooter = 0;
        if (bMulaiCetakFooter) {
            bMULAICETAK=false;
        }

        db.close();
    }
}

}

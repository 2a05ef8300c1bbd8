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
import com.dorvaza.enota.inapp.BillingHelper;
import com.dorvaza.enota.mod.DBHelper;
import com.dorvaza.enota.mod.GlobalVars;
import com.dorvaza.enota.mod.Utils;

import java.io.File;
import java.util.ArrayList;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * Renders a sale from tbjual (row _no) onto PDF pages. Paging state lives in fields so each
 * drawPageA4 call can continue where the previous page stopped.
 */
public class PreviewNota extends AppCompatActivity implements EasyPermissions.PermissionCallbacks, BluetoothHandler.HandlerInterface {
	public String _no;

	String FIELD_NAMATOKO = "NamaToko";
	String FIELD_ALAMATTOKO = "Alamat";
	String FIELD_TELEPONTOKO = "Telepon";
	String FIELD_CATATANKAKI = "CatatanKaki";

	String FIELD_NONOTA = "NoNota";
	String FIELD_TANGGAL = "Tanggal";
	String FIELD_WAKTU = "Waktu";
	String FIELD_NAMA = "Nama";
	String FIELD_ALAMAT = "Alamat";
	String FIELD_TELEPON = "Telepon";
	String FIELD_TOTAL = "Total";
	String FIELD_BAYAR = "Bayar";
	String FIELD_CATATAN = "Catatan";

	String FIELD_URUTANITEM = "UrutanItem";
	String FIELD_NAMABARANG = "NamaBarang";
	String FIELD_BARCODE = "Barcode";
	String FIELD_QTY = "Qty";
	String FIELD_SATUAN = "Satuan";
	String FIELD_HARGASATUAN = "HargaSatuan";
	String FIELD_DISKON = "Diskon";
	String FIELD_JUMLAHHARGA = "JumlahHarga";
	String FIELD_CATATANITEM = "CatatanItem";

	//DATABASE
	Cursor cursor = null;
	DBHelper dbhelper = null;
	SQLiteDatabase db = null;

	/**
	 * 576 x 792 points at the 72 dpi set on the canvas is 8 x 11 inches.
	 */
	int pageWidth = 576;
	int pageHeight = 792;

	/**
	 * Count of item rows already drawn. It is both the running row number and the OFFSET of the
	 * item query, so the next page starts at the first row that did not fit.
	 */
	int noBaris = 0;
	/**
	 * Holds noBaris at every item page break, i.e. the first row of each following page.
	 */
	ArrayList<Integer> noItemBeginPage = new ArrayList<Integer>();
	double totqty = 0;
	int totjenis = 0;
	double cccHargaSatuan = 0;

	//PRINT
	int yStart = 38;
	int marginTop = 26;
	int marginBottom = 26;
	int marginLeft = 0;
	int marginRight = 0;
	int rowHeight = 20;

	int largeSize = 14;
	int mediumSize = 12;
	int normalSize = 10;
	int smallSize = 9;

	int tebalgaris = 1;

	/**
	 * Gates drawPageA4. It is cleared once the footer has started, so later calls draw nothing.
	 */
	boolean bMULAICETAK = false;
	boolean bOverHeightItem = false;
	boolean bOverHeightFooterOnly = false;
	/**
	 * Once true, later pages skip the item table header and go straight to the footer stages.
	 */
	boolean bMulaiCetakFooter = false;
	/**
	 * Footer stage to resume at. An overflow return leaves it unchanged, so the stage that did not
	 * fit is redrawn from the top of the next page.
	 */
	int tahapCetakFooter = 0;
	boolean bCetakDemo = false;
	boolean bCetakTotalJumlahDisc = false;
	String catatankaki = "";

	double total = 0;
	double bayar = 0;
	double sisa = 0;
	double kembali = 0;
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

	boolean bSembunyiHarga = false;
	boolean bSembunyiJumlahDiskon = false;

	/**
	 * Draws one page and advances the field state. pageNumber is zero-based. Page 1 also resets
	 * the totals and draws the store and customer blocks.
	 */
	private void drawPageA4(PdfDocument.Page p, int pageNumber, boolean mulai) {
		if (bMULAICETAK) {

			bSembunyiJumlahDiskon = Utils.bacaPreferences(PreviewNota.this, GlobalVars.PREF_SEMBUNYIJUMLAHDISKON);
			marginLeft = 20;
			marginRight = 20;
			bOverHeightItem = false;

			Canvas cnvs = p.getCanvas();

			// The density is read before it is forced to 72 so bitmaps can be scaled by
			// _screenDensity / 72. For example, a 60 pt logo at density 144 is scaled to 60 * 144
			// / 72 = 120 px.
			int _screenDensity = cnvs.getDensity();
			cnvs.setDensity(72);

			int _pageNumber = pageNumber + 1;
			// Local copy that moves down the page. this.yStart stays the top-of-page value used
			// whenever content restarts on a new page.
			int yStart = this.yStart;

			Paint paint = new Paint();
			paint.setColor(Color.BLACK);

			dbhelper = new DBHelper(this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
			db = dbhelper.getWritableDatabase();
			String NoNota = "";

			// The accumulators are reset only on the first page because they sum items across all
			// pages.
			if (_pageNumber == 1) {
				totqty = 0;
				totaljumlahharga = 0;
				totaljumlahdisc = 0;
				cccHargaSatuan = 0;
				totjenis = 0;

				//PENGATURAN
				String CatatanKaki = "";
				cursor = db.rawQuery("SELECT * FROM tbsetting", null);
				if (cursor != null && cursor.moveToFirst()) {
					String NamaToko = cursor.getString(cursor.getColumnIndexOrThrow(FIELD_NAMATOKO));
					String AlamatToko = cursor.getString(cursor.getColumnIndexOrThrow(FIELD_ALAMATTOKO));
					String TeleponToko = cursor.getString(cursor.getColumnIndexOrThrow(FIELD_TELEPONTOKO));
					CatatanKaki = cursor.getString(cursor.getColumnIndexOrThrow(FIELD_CATATANKAKI));

					boolean ptProfilToko = false;
					// With no store text the logo slot is widened from 60 to 90.
					if (NamaToko.isEmpty() && AlamatToko.isEmpty() && TeleponToko.isEmpty())
						ptProfilToko = false;
					else
						ptProfilToko = true;

					int _lebarProfilToko = 60;
					if (!ptProfilToko)
						_lebarProfilToko = 90;
					int _lebarTabelNota = 240;

					int gambarx = marginLeft;
					int gambary = marginTop;
					// Any failure to load, scale or draw the logo lands in the catch. ptProfilToko
					// then means "logo drawn" and decides whether the text is shifted right by the
					// logo width plus 8.
					try {
						Bitmap bitmap = BitmapFactory.decodeFile(new File(getExternalFilesDir(null), File.separator + "Pictures" + "/" +"logo" + ".png").getAbsolutePath()),
								scaledbitmap = Utils.scaleBitmapToW(bitmap, _lebarProfilToko * _screenDensity / cnvs.getDensity());
						cnvs.drawBitmap(scaledbitmap, gambarx, gambary, paint);
						ptProfilToko = true;
					} catch (Exception e) {
						ptProfilToko = false;
					}
					paint.setTextSize(largeSize);
					cnvs.drawText(NamaToko, marginLeft + (ptProfilToko ? _lebarProfilToko + 8 : 0), yStart, paint);
					paint.setTextSize(normalSize);
					int dy_alamat = 0;
					if (!AlamatToko.isEmpty()) {
						yStart += rowHeight;
						// Without a logo the text also takes the logo column, so the wrap width
						// grows from 240 to the slot width + 8 + 240.
						dy_alamat = Utils.drawWrappingText(cnvs, AlamatToko, normalSize, marginLeft + (ptProfilToko ? _lebarProfilToko + 8 : 0), yStart, (ptProfilToko ? 0 : _lebarProfilToko + 8) + _lebarTabelNota, false);
					}
					// The address advances by its wrapped height. A missing address still advances
					// one row so the phone number keeps its place.
					yStart += (AlamatToko.isEmpty() ? rowHeight : dy_alamat);
					Utils.drawWrappingText(cnvs, TeleponToko, normalSize, marginLeft + (ptProfilToko ? _lebarProfilToko + 8 : 0), yStart, (ptProfilToko ? 0 : _lebarProfilToko + 8) + _lebarTabelNota, false);
				}
				cursor.close();

				//NOTA
				cursor = db.rawQuery("SELECT * FROM tbjual WHERE _no=?", new String[]{String.valueOf(_no)});
				if (cursor != null && cursor.moveToFirst()) {
					String Nama = cursor.getString(cursor.getColumnIndexOrThrow(FIELD_NAMA));
					String Alamat = cursor.getString(cursor.getColumnIndexOrThrow(FIELD_ALAMAT));
					String Telepon = cursor.getString(cursor.getColumnIndexOrThrow(FIELD_TELEPON));

					NoNota = cursor.getString(cursor.getColumnIndexOrThrow(FIELD_NONOTA));
					String Tanggal = cursor.getString(cursor.getColumnIndexOrThrow(FIELD_TANGGAL));
					String Waktu = cursor.getString(cursor.getColumnIndexOrThrow(FIELD_WAKTU));
					catatankaki = Utils.formatCatatanKaki(CatatanKaki, Utils.DBDateToIndoDate(Tanggal), Waktu);

					total = cursor.getDouble(cursor.getColumnIndexOrThrow(FIELD_TOTAL));
					bayar = cursor.getDouble(cursor.getColumnIndexOrThrow(FIELD_BAYAR));
					// For a positive total, overpaying gives kembali and underpaying gives sisa.
					// For example, total 100 with bayar 150 gives kembali 50, and bayar 80 gives
					// sisa 20. Negative totals mirror this: total -100 with bayar -150 gives
					// kembali -50.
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
					catatan = cursor.getString(cursor.getColumnIndexOrThrow(FIELD_CATATAN));

					// customer block on the right side starts from the top of the page
					yStart = this.yStart;
					paint.setTextSize(normalSize);
					cnvs.drawText(LabelTanggal + ": " + Utils.DBDateToIndoBulanDate(this, Tanggal),
							marginLeft + 340, yStart, paint);
					yStart += (rowHeight - 2);
					cnvs.drawText(LabelKepadaYth, marginLeft + 340, yStart, paint);
					cnvs.drawRect(marginLeft + 340, yStart + 8, pageWidth - marginRight, yStart + 8 + tebalgaris, paint);
					yStart += rowHeight;
					paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
					cnvs.drawText(Nama, marginLeft + 340, yStart, paint);
					paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
					yStart += rowHeight;
					Utils.drawWrappingText(cnvs, Alamat, normalSize, marginLeft + 340, yStart, pageWidth - marginRight - (marginLeft + 340), false);
					yStart += (rowHeight + 10);
					cnvs.drawText(Telepon, marginLeft + 340, yStart, paint);
					cnvs.drawRect(marginLeft + 340, yStart + 8, pageWidth - marginRight, yStart + 8 + tebalgaris, paint);
					yStart += (rowHeight + 15);
				}
				cursor.close();
			}

			String strcur = "";
			// The header is drawn only while item rows remain. Footer-only continuation pages have
			// no table header.
			if (!bMulaiCetakFooter) {

				if (_pageNumber == 1) {
					if (!NoNota.isEmpty()) {
						yStart += rowHeight;
						// The note number is drawn 35 pt above the header line, in the space left
						// by the profile blocks.
						cnvs.drawText(LabelNoNota + "   " + NoNota, marginLeft, (yStart - 15) - 20, paint);
						yStart -= 10;
					}
				} else {
					yStart += 3;
				}

				//HEADER
				cnvs.drawRect(marginLeft, yStart - 15, pageWidth - marginRight, (yStart - 15) + tebalgaris, paint);
				paint.setTextSize(normalSize);
				cnvs.drawText(LabelNO, marginLeft, yStart, paint);
				cnvs.drawText(LabelBANYAKNYA, marginLeft + GlobalVars.PREF_MARGINLABELQTYPDF, yStart, paint);
				cnvs.drawText(LabelNAMABARANG, marginLeft + GlobalVars.PREF_MARGINNAMABARANGPDF, yStart, paint);
				if (!bSembunyiHarga) {
					// The HARGA column is right-aligned 90 pt inside the right margin. JUMLAH is
					// right-aligned 1 pt inside it. The item rows use the same anchors.
					cnvs.drawText(LabelHARGA, pageWidth - marginRight - 90 - Utils.getTextWidth(paint, LabelHARGA), yStart, paint);
					strcur = LabelJUMLAH;
					cnvs.drawText(LabelJUMLAH, pageWidth - marginRight - Utils.getTextWidth(paint, LabelJUMLAH) - 1, yStart, paint);
				}
				yStart += 1;
				cnvs.drawRect(marginLeft, yStart + 6, pageWidth - marginRight, yStart + 6 + tebalgaris, paint);
				cnvs.drawLine(marginLeft, yStart + 6, pageWidth - marginRight, yStart + 6 + tebalgaris, paint);
			}

			// [+] Lunas Watermark
			if ((total >= 0 && bayar >= total) || (total < 0 && bayar <= total)) {
				if (!GlobalVars.SETTINGLAIN_JANGANTAMPILWATERMARKLUNAS) {
					String txtPaid = getResources().getString(R.string.label_daftarnota_lunas).toUpperCase();
					Paint paintTxtWatermark = new Paint();
					int wmPaidFontSize = 128;
					Utils.getTextWidth(paintTxtWatermark, txtPaid);
					cnvs.save();
					cnvs.setDensity(72);
					final float rotateAtX = -(pageWidth / 2) + 128; // negative value mean left, positive mean right
					final float rotateAtY = pageHeight / 2 + 108;
					final float nRotate = -45;
					cnvs.rotate(nRotate, rotateAtX, rotateAtY);
					paintTxtWatermark.setTextSize(wmPaidFontSize);
					// The high byte of an ARGB color is alpha, so 0x50 draws the watermark
					// translucent over the table.
					paintTxtWatermark.setColor(0x50F44336);
					cnvs.drawText(txtPaid, (pageWidth - marginRight - Utils.getTextWidth(paintTxtWatermark, txtPaid)) / 2, pageHeight - 36, paintTxtWatermark);
					cnvs.restore();
				}
			}
			// [-] Lunas Watermark

			ArrayList<String> aSatu = new ArrayList<>();

			// Gross total is the sum of Qty * HargaSatuan before discounts. The discount total is
			// gross minus the stored SubTotal. For example, gross 1000 and SubTotal 900 give 100.
			cursor = db.rawQuery("SELECT tbjual.SubTotal, IFNULL(SUM(tbjualitem.Qty*tbjualitem.HargaSatuan),0) TotalJumlahHarga FROM tbjual, tbjualitem WHERE tbjual._no=tbjualitem._no   AND tbjualitem._no=? GROUP BY tbjualitem._no", new String[]{String.valueOf(_no)});
			if (cursor != null && cursor.moveToFirst()) {
				double subtotal = cursor.getDouble(cursor.getColumnIndexOrThrow("SubTotal"));
				totaljumlahharga = cursor.getDouble(cursor.getColumnIndexOrThrow("TotalJumlahHarga"));
				totaljumlahdisc = totaljumlahharga - subtotal;
			}

			String Barcode, NamaBarang, sSatuan, sDiskon, CatatanItem;
			int iUrutanItem;
			double Qty, HargaSatuan, JumlahHarga, JumlahDiskon;
			// Fetches up to 50 rows starting after the rows already printed. With 20 pt rows, at
			// most about (792 - 26 - 38) / 20 = 36 fit on a page, so a page ends on the height
			// check rather than on the limit. The LEFT JOIN matches barcodes on name and unit, and
			// IFNULL turns a missing match into "".
			cursor = db.rawQuery("SELECT tbjualitem.*, IFNULL(tbbarang.Barcode,'') Barcode FROM tbjualitem LEFT JOIN tbbarang ON tbjualitem.NamaBarang=tbbarang.NamaBarang AND tbjualitem.SatuanK=tbbarang.Satuan WHERE tbjualitem._no=? ORDER BY UrutanItem ASC LIMIT " + noBaris + ", 50", new String[]{String.valueOf(_no)});
			if (cursor != null && cursor.moveToFirst()) {
				do {
					Barcode = cursor.getString(cursor.getColumnIndexOrThrow(FIELD_BARCODE));
					NamaBarang = cursor.getString(cursor.getColumnIndexOrThrow(FIELD_NAMABARANG));
					// Only items with a barcode have their name replaced by the item description
					// template. The placeholders for barcode and name are filled in.
					if (!Barcode.isEmpty()) {
						String sBarcode = getResources().getString(R.string.hint_barcode);
						String sDeskripsiItem2 = GlobalVars.SETTINGLAIN_DESKRIPSIITEM.replace(sBarcode, Barcode);
						sDeskripsiItem2 = sDeskripsiItem2.replace(getResources().getString(R.string.select_deskripsiitem_1), NamaBarang);
						NamaBarang = sDeskripsiItem2;
					}
					iUrutanItem = cursor.getInt(cursor.getColumnIndexOrThrow(FIELD_URUTANITEM));
					sSatuan = cursor.getString(cursor.getColumnIndexOrThrow(FIELD_SATUAN));
					Qty = cursor.getDouble(cursor.getColumnIndexOrThrow(FIELD_QTY));
					HargaSatuan = cursor.getDouble(cursor.getColumnIndexOrThrow(FIELD_HARGASATUAN));
					sDiskon = cursor.getString(cursor.getColumnIndexOrThrow(FIELD_DISKON));
					JumlahHarga = cursor.getDouble(cursor.getColumnIndexOrThrow(FIELD_JUMLAHHARGA));
					CatatanItem = cursor.getString(cursor.getColumnIndexOrThrow(FIELD_CATATANITEM));

					String varian = Utils.stringVarian(this, "tbjual", _no, iUrutanItem);
					// When a discount line will be shown, JumlahHarga is replaced by the gross Qty
					// * HargaSatuan and the discount is shown as its own amount. Otherwise the
					// stored JumlahHarga is used as is.
					if (bSembunyiJumlahDiskon || sDiskon.trim().isEmpty()) {
						JumlahDiskon = 0;
					} else {
						JumlahHarga = Qty * HargaSatuan;
						JumlahDiskon = Utils.hitungDiskon(HargaSatuan, sDiskon) * Qty;
					}

					cccHargaSatuan += HargaSatuan;

					yStart += rowHeight;

					// Extra height below the row: 10 pt for each small sub-line (discount,
					// variant, note), 20 pt when both variant and note follow.
					int cetakminheight;
					if (!CatatanItem.isEmpty() && !varian.isEmpty())
						cetakminheight = 20;
					else if ((!bSembunyiHarga && !sDiskon.isEmpty()) || !CatatanItem.isEmpty() || !varian.isEmpty())
						cetakminheight = 10;
					else
						cetakminheight = 0;
					Log.e("PreviewNota", "drawPageA4: " + iUrutanItem  + "---" + cetakminheight);
					// The overflow test runs before the row is counted or drawn. noBaris is not
					// advanced, so the same row is fetched first on the next page.
					if (yStart + cetakminheight > pageHeight - marginBottom) {
						bOverHeightItem = true;
						break;
					}

					// aSatu is rebuilt on every call, so it only lists units of items drawn on
					// this page.
					if (!aSatu.contains(sSatuan))
						aSatu.add(sSatuan);
					totqty += Qty;
					totjenis++;
					noBaris += 1;
					paint.setTextSize(normalSize);
					// Numbering uses noBaris, so it continues across pages instead of restarting
					// at 1.
					cnvs.drawText("" + noBaris, marginLeft, yStart, paint);
					strcur = Utils.formatQty(Qty);
					cnvs.drawText(strcur, marginLeft + GlobalVars.PREF_MARGINSATUANPDF - Utils.getTextWidth(paint, strcur) - 8, yStart, paint);
					cnvs.drawText(sSatuan, marginLeft + GlobalVars.PREF_MARGINSATUANPDF, yStart, paint);
					cnvs.drawText(NamaBarang, marginLeft + GlobalVars.PREF_MARGINNAMABARANGPDF, yStart, paint);
					if (!bSembunyiHarga) {
						strcur = Utils.formatCurHargaSatuan(HargaSatuan);
						if (HargaSatuan == 0 && GlobalVars.SETTINGLAIN_HARGANOLTIDAKTAMPIL)
							strcur = " ";
						cnvs.drawText(strcur, pageWidth - marginRight - 90 - Utils.getTextWidth(paint, strcur), yStart, paint);
						strcur = Utils.formatCur(JumlahHarga);
						if (JumlahHarga == 0 && GlobalVars.SETTINGLAIN_HARGANOLTIDAKTAMPIL)
							strcur = " ";
						cnvs.drawText(strcur, pageWidth - marginRight - Utils.getTextWidth(paint, strcur) - 1, yStart, paint);
					}

					//DISKON
					if (!bSembunyiHarga && !sDiskon.isEmpty()) {
						// The discount sub-line sits 10 pt under the item, with the rate under
						// HARGA and the amount in parentheses under JUMLAH.
						yStart += (rowHeight - 10);
						paint.setTextSize(smallSize);
						paint.setColor(Color.GRAY);
						paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.ITALIC));
						strcur = Labeldisc + " " + sDiskon;
						cnvs.drawText(strcur,
								pageWidth - marginRight - 90 - Utils.getTextWidth(paint, strcur),
								yStart + 2, paint);
						if (!bSembunyiJumlahDiskon) {
							String sJumlahDiskon = Utils.formatCur(JumlahDiskon);
							strcur = "(" + sJumlahDiskon + ")";
							cnvs.drawText(strcur,
									pageWidth - marginRight - Utils.getTextWidth(paint, strcur) - 1,
									yStart + 2, paint);
						}
						paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
						paint.setColor(Color.BLACK);
						paint.setTextSize(normalSize);
					}

					//VARIAN ITEM
					if (!varian.isEmpty()) {
						// The variant is drawn at the left on the discount line when one exists.
						// It drops a line only when there is no discount line.
						if (bSembunyiHarga || sDiskon.isEmpty())
							yStart += (rowHeight - 10);
						paint.setTextSize(smallSize);
						paint.setColor(Color.GRAY);
						paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.ITALIC));
						if (GlobalVars.PREF_MARGINCATATANITEM_SEJAJARNAMABARANG)
							cnvs.drawText(varian, marginLeft + 125, yStart + 2, paint);
						else
							cnvs.drawText(varian, marginLeft, yStart + 2, paint);
						paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
						paint.setColor(Color.BLACK);
						paint.setTextSize(normalSize);
					}

					//CATATAN
					if (!CatatanItem.isEmpty()) {
						// The note goes below the variant. If there is no variant, it shares the
						// discount line or drops a line when there is none.
						if (!varian.isEmpty())
							yStart += (rowHeight - 10);
						else if (bSembunyiHarga || sDiskon.isEmpty()) {
							yStart += (rowHeight - 10);
						}
						paint.setTextSize(smallSize);
						paint.setColor(Color.GRAY);
						paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.ITALIC));
						if (GlobalVars.PREF_MARGINCATATANITEM_SEJAJARNAMABARANG)
							cnvs.drawText(CatatanItem, marginLeft + 125, yStart + 2, paint);
						else
							cnvs.drawText(CatatanItem, marginLeft, yStart + 2, paint);
						paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
						paint.setColor(Color.BLACK);
						paint.setTextSize(normalSize);
					}

					paint.setColor(Color.GRAY);
					cnvs.drawRect(marginLeft, yStart + 6, pageWidth - marginRight, yStart + 6 + tebalgaris, paint);
					paint.setColor(Color.BLACK);
				} while (cursor.moveToNext());
			}
			cursor.close();

			// When the items did not fit, the footer is not started and this page ends with its
			// item rows.
			if (bOverHeightItem) {
				Log.e("OVERHEIGHT___", noBaris + " " + _pageNumber);
				noItemBeginPage.add(noBaris);
			} else {
				//Selesai cetak jika sudah tidak ada item barang lagi
				//TAHAPAN CETAK FOOTER

				bMulaiCetakFooter = true;

				// Footer stages run in order 0 to 14 and fall through within one call. Each stage
				// checks that its line fits. On overflow it sets bOverHeightFooterOnly and returns
				// without incrementing, and the next page restarts that stage at this.yStart.
				if (tahapCetakFooter == 0) {
					// The demo notice is printed unless a premium subscription is found through
					// billing or the cloud account.
					if (Utils.SedangDemo())
						bCetakDemo = true;
					else if (!BillingHelper.SUBSCRIBE_SKU.equals(BillingHelper.SKU_PREMIUM) && !MainActivity.sAdaKonekCloud_TipeLangganan.equals("PREMIUM"))
						bCetakDemo = true; //DEMO

					yStart += rowHeight;
					if (yStart + (bCetakDemo ? 20 : 0) > pageHeight - marginBottom) {
						bOverHeightFooterOnly = true;
						return;
					}

					if (bOverHeightFooterOnly) {
						yStart = this.yStart;
						bOverHeightFooterOnly = false;
						cnvs.drawRect(marginLeft, yStart - 12, pageWidth - marginRight, yStart - 12 + tebalgaris, paint);
						yStart += 3;
					} else {
						cnvs.drawRect(marginLeft, yStart - rowHeight + 6, pageWidth - marginRight, yStart - rowHeight + 6 + tebalgaris, paint);
					}
					if (bCetakDemo) {
						String _NamaProgram = getResources().getString(R.string.pesan_demo);
						Utils.drawWrappingText(cnvs, _NamaProgram, mediumSize, marginLeft, yStart, pageWidth - marginLeft - marginRight, true);
					}
					tahapCetakFooter++;
				}
				if (tahapCetakFooter == 1) {
					// A label of "---" or " " hides its line throughout the footer.
					if (!LabelTotalJumlahDisc.equals("---") && !LabelTotalJumlahDisc.equals(" ") &&
							!LabelTotalJumlahHarga.equals("---") && !LabelTotalJumlahHarga.equals(" ") &&
							!bSembunyiJumlahDiskon) {
						if (totaljumlahdisc > 0)
							bCetakTotalJumlahDisc = true;
						else
							bCetakTotalJumlahDisc = false;
					} else {
						bCetakTotalJumlahDisc = false;
					}
					if (bCetakTotalJumlahDisc) {
						if (bCetakDemo)
							yStart += (rowHeight);
						if (yStart > pageHeight - marginBottom) {
							bOverHeightFooterOnly = true;
							return;
						}
						if (bOverHeightFooterOnly) {
							yStart = this.yStart;
							bOverHeightFooterOnly = false;
						}
						if (!bSembunyiHarga) {
							strcur = Utils.formatCur(totaljumlahharga);
							cnvs.drawText(LabelTotalJumlahHarga, pageWidth - marginRight - 155, yStart, paint);
							cnvs.drawText(strcur, pageWidth - marginRight - Utils.getTextWidth(paint, strcur) - 1, yStart, paint);
						}
						// The demo spacing has been used up here, so stage 3 adds 6 pt instead of
						// a full row.
						bCetakDemo = false;
					}
					tahapCetakFooter++;
				}
				if (tahapCetakFooter == 2) {
					if (!bSembunyiHarga && bCetakTotalJumlahDisc && !bSembunyiJumlahDiskon) {
						yStart += rowHeight;
						if (yStart > pageHeight - marginBottom) {
							bOverHeightFooterOnly = true;
							return;
						}
						if (bOverHeightFooterOnly) {
							yStart = this.yStart;
							bOverHeightFooterOnly = false;
						}
						strcur = Utils.formatCur(totaljumlahdisc);
						strcur = "(" + strcur + ")";
						cnvs.drawText(LabelTotalJumlahDisc, pageWidth - marginRight - 155, yStart, paint);
						cnvs.drawText(strcur, pageWidth - marginRight - Utils.getTextWidth(paint, strcur) - 1, yStart, paint);
					}
					tahapCetakFooter++;
				}
				if (tahapCetakFooter == 3) {
					if (!bSembunyiHarga && bCetakTotalJumlahDisc && !bSembunyiJumlahDiskon) {
						yStart += rowHeight;
						if (yStart + 20 > pageHeight - marginBottom) {
							bOverHeightFooterOnly = true;
							return;
						}
						if (bOverHeightFooterOnly) {
							yStart = this.yStart;
							bOverHeightFooterOnly = false;
							cnvs.drawRect(marginLeft, yStart - 12, pageWidth - marginRight, yStart - 12 + tebalgaris, paint);
							yStart += 3;
						} else {
							cnvs.drawRect(marginLeft, yStart - rowHeight + 6, pageWidth - marginRight, yStart - rowHeight + 6 + tebalgaris, paint);
						}
					} else {
						if (bCetakDemo)
							yStart += (rowHeight);
						else
							yStart += 6;
						if (yStart > pageHeight - marginBottom) {
							bOverHeightFooterOnly = true;
							return;
						}
						if (bOverHeightFooterOnly) {
							yStart = this.yStart;
							bOverHeightFooterOnly = false;
						}
					}
					String sSatuan_TRPQ = "";
					// The unit name is appended to the quantity total only when this page's items
					// share one unit and their unit prices sum to 0.
					if (aSatu.size() == 1 && cccHargaSatuan == 0)
						sSatuan_TRPQ = " " + aSatu.get(0);
					cnvs.drawText(LabelTotalQty + ": " + Utils.formatQty(totqty) + sSatuan_TRPQ, marginLeft, yStart, paint);
					if (!bSembunyiHarga) {
						// With extra charges, this line shows the subtotal and TOTAL moves to
						// stage 9. Without them, TOTAL appears here.
						if (tambah_bSubTotal) {
							strcur = Utils.formatCur(tambah_SubTotal);
							cnvs.drawText(LabelSUBTOTAL, pageWidth - marginRight - 155, yStart, paint);
							cnvs.drawText(strcur, pageWidth - marginRight - Utils.getTextWidth(paint, strcur) - 1, yStart, paint);
						} else {
							if (!LabelTOTAL.equals("---") && !LabelTOTAL.equals(" ")) {
								strcur = Utils.formatCur(total);
								cnvs.drawText(LabelTOTAL, pageWidth - marginRight - 155, yStart, paint);
								cnvs.drawText(strcur, pageWidth - marginRight - Utils.getTextWidth(paint, strcur) - 1, yStart, paint);
							}
						}
					}
					tahapCetakFooter++;
				}
				if (tahapCetakFooter == 4) {
					if (!catatan.isEmpty() || tambah_bSubTotal ||
							(!LabelBAYAR.equals("---") && !LabelBAYAR.equals(" "))) {
						yStart += rowHeight;
						if (yStart > pageHeight - marginBottom) {
							bOverHeightFooterOnly = true;
							return;
						}
						if (bOverHeightFooterOnly) {
							yStart = this.yStart;
							bOverHeightFooterOnly = false;
						}
						if (!catatan.isEmpty()) {
							paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.ITALIC));
							cnvs.drawText(LabelCatatan + ": ", marginLeft, yStart, paint);
							Utils.drawWrappingText(cnvs, catatan, normalSize, marginLeft + 46, yStart, 310, false);
							paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
							// Cleared once drawn so the note is printed only once.
							catatan = "";
						}
						//SUBTOTAL
						if (!bSembunyiHarga) {
							// Each stage from 4 to 8 draws the first extra charge still flagged,
							// in the order discount, tax, tax 2, shipping, other, and then clears
							// that flag. The next stage's condition then finds the next one.
							if (tambah_bSubTotal) {
								if (tambah_bDiskon) {
									tambah_bDiskon = false;
									strcur = Utils.formatCur(tambah_DiskonRp);
									strcur = "(" + strcur + ")";
									// The discount rate is appended only when it was entered as a
									// percentage.
									cnvs.drawText(LabelDISKON + (tambah_Diskon.indexOf("%") >= 0 ? " " + tambah_Diskon : ""), pageWidth - marginRight - 155, yStart, paint);
								} else if (tambah_bPajak) {
									tambah_bPajak = false;
									strcur = Utils.formatCur(tambah_PajakRp);
									cnvs.drawText(LabelPAJAK + (tambah_bInclusive ? " " + LabelINCLUSIVE : "") + " " + Utils.formatPersen(tambah_PajakPersen) + "%",
											pageWidth - marginRight - 155, yStart, paint);
								} else if (tambah_bPajak2) {
									tambah_bPajak2 = false;
									strcur = Utils.formatCur(tambah_Pajak2Rp);
									cnvs.drawText(LabelPAJAK2 + " " + Utils.formatPersen(tambah_Pajak2Persen) + "%", pageWidth - marginRight - 155, yStart, paint);
								} else if (tambah_bOngkir) {
									tambah_bOngkir = false;
									strcur = Utils.formatCur(tambah_Ongkir);
									cnvs.drawText(LabelONGKIR, pageWidth - marginRight - 155, yStart, paint);
								} else if (tambah_bLainLain) {
									tambah_bLainLain = false;
									strcur = Utils.formatCur(tambah_LainLain);
									cnvs.drawText(tambah_LabelLainLain, pageWidth - marginRight - 155, yStart, paint);
								}
								cnvs.drawText(strcur, pageWidth - marginRight - Utils.getTextWidth(paint, strcur) - 1, yStart, paint);
							} else {
								//BAYAR
								if (!LabelBAYAR.equals("---") && !LabelBAYAR.equals(" ")) {
									strcur = Utils.formatCur(bayar);
									cnvs.drawText(LabelBAYAR, pageWidth - marginRight - 155, yStart, paint);
									cnvs.drawText(strcur, pageWidth - marginRight - Utils.getTextWidth(paint, strcur) - 1, yStart, paint);
								}
							}
						}
					}
					tahapCetakFooter++;
				}
				if (tahapCetakFooter == 5) {
					//SUBTOTAL
					if (!bSembunyiHarga) {
						if (tambah_bPajak || tambah_bPajak2 || tambah_bOngkir || tambah_bLainLain) {
							yStart += rowHeight;
							if (yStart > pageHeight - marginBottom) {
								bOverHeightFooterOnly = true;
								return;
							}
							if (bOverHeightFooterOnly) {
								yStart = this.yStart;
								bOverHeightFooterOnly = false;
							}
							if (tambah_bPajak) {
								tambah_bPajak = false;
								strcur = Utils.formatCur(tambah_PajakRp);
								cnvs.drawText(LabelPAJAK + (tambah_bInclusive ? " " + LabelINCLUSIVE : "") + " " + Utils.formatPersen(tambah_PajakPersen) + "%",
										pageWidth - marginRight - 155, yStart, paint);
							} else if (tambah_bPajak2) {
								tambah_bPajak2 = false;
								strcur = Utils.formatCur(tambah_Pajak2Rp);
								cnvs.drawText(LabelPAJAK2 + " " + Utils.formatPersen(tambah_Pajak2Persen) + "%", pageWidth - marginRight - 155, yStart, paint);
							} else if (tambah_bOngkir) {
								tambah_bOngkir = false;
								strcur = Utils.formatCur(tambah_Ongkir);
								cnvs.drawText(LabelONGKIR, pageWidth - marginRight - 155, yStart, paint);
							} else if (tambah_bLainLain) {
								tambah_bLainLain = false;
								strcur = Utils.formatCur(tambah_LainLain);
								cnvs.drawText(tambah_LabelLainLain, pageWidth - marginRight - 155, yStart, paint);
							}
							cnvs.drawText(strcur, pageWidth - marginRight - Utils.getTextWidth(paint, strcur) - 1, yStart, paint);
						}
					}
					tahapCetakFooter++;
				}
				if (tahapCetakFooter == 6) {
					//SUBTOTAL
					if (!bSembunyiHarga) {
						if (tambah_bPajak2 || tambah_bOngkir || tambah_bLainLain) {
							yStart += rowHeight;
							if (yStart > pageHeight - marginBottom) {
								bOverHeightFooterOnly = true;
								return;
							}
							if (bOverHeightFooterOnly) {
								yStart = this.yStart;
								bOverHeightFooterOnly = false;
							}
							if (tambah_bPajak2) {
								tambah_bPajak2 = false;
								strcur = Utils.formatCur(tambah_Pajak2Rp);
								cnvs.drawText(LabelPAJAK2 + " " + Utils.formatPersen(tambah_Pajak2Persen) + "%", pageWidth - marginRight - 155, yStart, paint);
							} else if (tambah_bOngkir) {
								tambah_bOngkir = false;
								strcur = Utils.formatCur(tambah_Ongkir);
								cnvs.drawText(LabelONGKIR, pageWidth - marginRight - 155, yStart, paint);
							} else if (tambah_bLainLain) {
								tambah_bLainLain = false;
								strcur = Utils.formatCur(tambah_LainLain);
								cnvs.drawText(tambah_LabelLainLain, pageWidth - marginRight - 155, yStart, paint);
							}
							cnvs.drawText(strcur, pageWidth - marginRight - Utils.getTextWidth(paint, strcur) - 1, yStart, paint);
						}
					}
					tahapCetakFooter++;
				}
				if (tahapCetakFooter == 7) {
					//SUBTOTAL
					if (!bSembunyiHarga) {
						if (tambah_bOngkir || tambah_bLainLain) {
							yStart += rowHeight;
							if (yStart > pageHeight - marginBottom) {
								bOverHeightFooterOnly = true;
								return;
							}
							if (bOverHeightFooterOnly) {
								yStart = this.yStart;
								bOverHeightFooterOnly = false;
							}
							if (tambah_bOngkir) {
								tambah_bOngkir = false;
								strcur = Utils.formatCur(tambah_Ongkir);
								cnvs.drawText(LabelONGKIR, pageWidth - marginRight - 155, yStart, paint);
							} else if (tambah_bLainLain) {
								tambah_bLainLain = false;
								strcur = Utils.formatCur(tambah_LainLain);
								cnvs.drawText(tambah_LabelLainLain, pageWidth - marginRight - 155, yStart, paint);
							}
							cnvs.drawText(strcur, pageWidth - marginRight - Utils.getTextWidth(paint, strcur) - 1, yStart, paint);
						}
					}
					tahapCetakFooter++;
				}
				if (tahapCetakFooter == 8) {
					//SUBTOTAL
					if (!bSembunyiHarga) {
						if (tambah_bLainLain) {
							yStart += rowHeight;
							if (yStart > pageHeight - marginBottom) {
								bOverHeightFooterOnly = true;
								return;
							}
							if (bOverHeightFooterOnly) {
								yStart = this.yStart;
								bOverHeightFooterOnly = false;
							}
							if (tambah_bLainLain) {
								tambah_bLainLain = false;
								strcur = Utils.formatCur(tambah_LainLain);
								cnvs.drawText(tambah_LabelLainLain, pageWidth - marginRight - 155, yStart, paint);
							}
							cnvs.drawText(strcur, pageWidth - marginRight - Utils.getTextWidth(paint, strcur) - 1, yStart, paint);
						}
					}
					tahapCetakFooter++;
				}
				if (tahapCetakFooter == 9) {
					if (!bSembunyiHarga && !LabelTOTAL.equals("---") && !LabelTOTAL.equals(" ") && tambah_bSubTotal) {
						yStart += rowHeight;
						if (yStart > pageHeight - marginBottom) {
							bOverHeightFooterOnly = true;
							return;
						}
						if (bOverHeightFooterOnly) {
							yStart = this.yStart;
							bOverHeightFooterOnly = false;
						}
						strcur = Utils.formatCur(total);
						cnvs.drawText(LabelTOTAL, pageWidth - marginRight - 155, yStart, paint);
						cnvs.drawText(strcur, pageWidth - marginRight - Utils.getTextWidth(paint, strcur) - 1, yStart, paint);
					}
					tahapCetakFooter++;
				}
				if (tahapCetakFooter == 10) {
					//BAYAR
					if (!bSembunyiHarga && !LabelBAYAR.equals("---") && !LabelBAYAR.equals(" ") && tambah_bSubTotal) {
						yStart += rowHeight;
						if (yStart > pageHeight - marginBottom) {
							bOverHeightFooterOnly = true;
							return;
						}
						if (bOverHeightFooterOnly) {
							yStart = this.yStart;
							bOverHeightFooterOnly = false;
						}
						strcur = Utils.formatCur(bayar);
						cnvs.drawText(LabelBAYAR, pageWidth - marginRight - 155, yStart, paint);
						cnvs.drawText(strcur, pageWidth - marginRight - Utils.getTextWidth(paint, strcur) - 1, yStart, paint);
					}
					tahapCetakFooter++;
				}
				if (tahapCetakFooter == 11) {
					// Change is shown only when nothing is still owed, with the sign mirrored for
					// negative totals.
					if (!bSembunyiHarga && !LabelKEMBALI.equals("---") && !LabelKEMBALI.equals(" ")
							&& (
							(total >= 0 && kembali >= 0 && sisa <= 0)
									|| (total < 0 && kembali <= 0 && sisa >= 0)
					)
					) {
						yStart += rowHeight;
						if (yStart > pageHeight - marginBottom) {
							bOverHeightFooterOnly = true;
							return;
						}
						if (bOverHeightFooterOnly) {
							yStart = this.yStart;
							bOverHeightFooterOnly = false;
						}
						strcur = Utils.formatCur(kembali);
						cnvs.drawText(LabelKEMBALI, pageWidth - marginRight - 155, yStart, paint);
						cnvs.drawText(strcur, pageWidth - marginRight - Utils.getTextWidth(paint, strcur) - 1, yStart, paint);
					}
					tahapCetakFooter++;
				}
				if (tahapCetakFooter == 12) {
					// The remainder line appears only for a positive sisa, so negative totals
					// never show it.
					if (!bSembunyiHarga && !LabelSISA.equals("---") && !LabelSISA.equals(" ") && sisa > 0) {
						yStart += rowHeight;
						if (yStart > pageHeight - marginBottom) {
							bOverHeightFooterOnly = true;
							return;
						}
						if (bOverHeightFooterOnly) {
							yStart = this.yStart;
							bOverHeightFooterOnly = false;
						}
						strcur = Utils.formatCur(sisa);
						cnvs.drawText(LabelSISA, pageWidth - marginRight - 155, yStart, paint);
						cnvs.drawText(strcur, pageWidth - marginRight - Utils.getTextWidth(paint, strcur) - 1, yStart, paint);
					}
					tahapCetakFooter++;
				}
				if (tahapCetakFooter == 13) {
					// Skipped only when both signature captions are hidden. Otherwise one row is
					// reserved and each caption is drawn only if it is not hidden.
					if (!((LabelTandaTerima.equals("---") || LabelTandaTerima.equals(" ")) && (LabelHormatKami.equals("---") || LabelHormatKami.equals(" ")))) {

						//Tambah Footer Tanda Terima Dan Hormat Kami Label
						yStart += (rowHeight + 10);
						if (yStart > pageHeight - marginBottom) {
							bOverHeightFooterOnly = true;
							return;
						}
						if (bOverHeightFooterOnly) {
							yStart = this.yStart;
							bOverHeightFooterOnly = false;
						}
						if (!(LabelTandaTerima.equals("---") || LabelTandaTerima.equals(" ")))
							cnvs.drawText(LabelTandaTerima, marginLeft + 54, yStart, paint);
						if (!(LabelHormatKami.equals("---") || LabelHormatKami.equals(" ")))
							cnvs.drawText(LabelHormatKami, pageWidth - marginRight - 155 + 24, yStart, paint);
					}
					tahapCetakFooter++;
				}
				if (tahapCetakFooter == 14) {
					//Paraf
					yStart += 5;
					// The signatures are scaled to 172 pt wide and the height follows the aspect
					// ratio. For example, a 400 x 200 image becomes about 172 x 86.
					int gambarx = 0, gambarwidth = 172, gambarheight = 0;
					try {
						// Store signature on the right. Only this image is checked for fit. If it
						// cannot be loaded, the exception skips the check and nothing is drawn.
						Bitmap btmp = BitmapFactory.decodeFile(new File(getExternalFilesDir(null), File.separator + "Signature/ttd.png").getAbsolutePath());
						double dratio;
						dratio = (double)gambarwidth / btmp.getWidth();
						gambarheight = (int) ((double) btmp.getHeight() * dratio);
						if (yStart + gambarheight > pageHeight - marginBottom) {
							bOverHeightFooterOnly = true;
							return;
						}
						if (bOverHeightFooterOnly) {
							// On a continuation page the signature starts 12 pt higher than normal
							// content.
							yStart = this.yStart - 12;
							bOverHeightFooterOnly = false;
						}
						gambarx = pageWidth - marginRight - 155 -32;
						cnvs.drawBitmap(Utils.scaleBitmapToW(btmp, gambarwidth * _screenDensity / cnvs.getDensity()), gambarx, yStart, paint);

					} catch (Exception e) {
					}
					try {
						// The note's own signature is drawn on the left at the same y, with no
						// separate fit check.
						Bitmap btmp = BitmapFactory.decodeFile(new File(getExternalFilesDir(null), File.separator + "Signature/" + _no + ".png").getAbsolutePath());
						gambarx = marginLeft;
						cnvs.drawBitmap(Utils.scaleBitmapToW(btmp, gambarwidth * _screenDensity / cnvs.getDensity()), gambarx, yStart, paint);
					} catch (Exception e) {
					}

					yStart += (rowHeight - 10);

					// The footer note is centered in a 200 pt box: (576 - 20 + 20 - 200) / 2 =
					// 188.
					Utils.drawWrappingText(cnvs, catatankaki, normalSize, (pageWidth - marginRight + marginLeft - 200) / 2, yStart, 200, true);

					tahapCetakFooter++;

				}
			}

			// Reached only after an item page break or a completed footer. The overflow returns
			// above skip it so the footer stage survives to the next page.
			tahapCetakFooter = 0;
			// Printing has entered the footer and finished it, so later calls draw nothing.
			if (bMulaiCetakFooter) {
				bMULAICETAK = false;
			}

			dbhelper.close();
		}
	}
}

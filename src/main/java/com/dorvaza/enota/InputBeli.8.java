package com.dorvaza.enota;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;

import com.dorvaza.enota.bluetooth.BluetoothHandler;
import com.dorvaza.enota.bluetooth.DeviceActivity;
import com.dorvaza.enota.bluetooth.PrinterCommands;
import com.dorvaza.enota.mod.DBHelper;
import com.dorvaza.enota.mod.GlobalVars;
import com.dorvaza.enota.mod.Utils;
import com.zj.btsdk.BluetoothService;
import java.util.ArrayList;
import pub.devrel.easypermissions.EasyPermissions;

public class InputBeli extends AppCompatActivity implements EasyPermissions.PermissionCallbacks, BluetoothHandler.HandlerInterface{
	
	static String sep="";
	
	double cccHargaSatuan =0;
	boolean bCetakTotalJumlahDisc=false;
	String catatankaki="";
	
	double total=0, bayar=0, sisa=0, kembali=0, totaljumlahharga=0, totaljumlahdisc=0;
	boolean tambah_bSubTotal=false; double tambah_SubTotal=0;
	boolean tambah_bDiskon=false; String tambah_Diskon=""; double tambah_DiskonRp=0;
	boolean tambah_bPajak=false; boolean tambah_bInclusive=false; double tambah_PajakPersen=0; double tambah_PajakRp=0;
	boolean tambah_bPajak2=false; double tambah_Pajak2Persen=0; double tambah_Pajak2Rp=0;
	boolean tambah_bOngkir=false; double tambah_Ongkir=0;
	boolean tambah_bLainLain=false; String tambah_LabelLainLain=""; double tambah_LainLain=0;
	
	String Labeldisc="";
	String LabelTotalJumlahHarga="";
	String LabelTotalJumlahDisc="";
	String LabelSUBTOTAL="";
	String LabelDISKON="";
	String LabelPAJAK="";
	String LabelINCLUSIVE="";
	String LabelPAJAK2="";
	String LabelONGKIR="";
	String LabelTOTAL="";
	String LabelBAYAR="";
	String LabelSISA="";
	String LabelKEMBALI="";
	String LabelCatatan="";
	
	String FIELD_URUTANITEM = "UrutanItem";
	String FIELD_NAMABARANG = "NamaBarang";
	String FIELD_BARCODE = "Barcode";
	
	String _no="";
	
	private BluetoothService mService = null;
	private boolean isPrinterReady = false;

	private String macAddressPrinterTersimpan="";

	boolean bSembunyiHargaBeli=false;
	
	/* PRINT text() */
	
	public void printText() {
		GlobalVars.TIPE_PRINTER= Utils.bacaIntPreferences(this,GlobalVars.PREF_TIPEPRINTER);
		String l = "\n";
		// Every line break, including newlines inside stored texts, goes through l, so ZPL
		// printers get CRLF throughout.
		if (GlobalVars.TIPE_PRINTER==GlobalVars.PRINTER_ZPL) l = "\r\n";
		
		// new char[n] is filled with NULs, and each one becomes '-'. A width of 32 yields 32
		// dashes, and every column is sized against this length.
		sep = (new String(new char[GlobalVars.SETTING_JUMLAHKARAKTER_PERBARIS])).replace("\0", "-");
		
		int lebar_qty=Utils.bacaIntPreferences(InputBeli.this, GlobalVars.PREF_TAG_CETAKBELI_LEBARQTY);
		int lebar_satuan=Utils.bacaIntPreferences(InputBeli.this,GlobalVars.PREF_TAG_CETAKBELI_LEBARSATUAN);
		int lebar_jumlahharga=Utils.bacaIntPreferences(InputBeli.this,GlobalVars.PREF_TAG_CETAKBELI_LEBARJUMLAHHARGA);
		// A stored width of 0 means the preference was never set, so the default is used.
		if (lebar_qty==0) lebar_qty=GlobalVars.PREF_CETAKBELI_LEBARQTY;
		if (lebar_satuan==0) lebar_satuan=GlobalVars.PREF_CETAKBELI_LEBARSATUAN;
		if (lebar_jumlahharga==0) lebar_jumlahharga=GlobalVars.PREF_CETAKBELI_LEBARJUMLAHHARGA;
		
		int lebarJumlahHarga1 =lebar_jumlahharga-1;
		
		String lfPerRow = "";
		// With the setting off, rows padded to the full width get no explicit break. With it on,
		// each such row ends with l.
		if (Utils.bacaPreferences(InputBeli.this, GlobalVars.PREF_SENDLFPERROW)) lfPerRow = l;
		
		boolean autoCutter = Utils.bacaPreferences(InputBeli.this, GlobalVars.PREF_AUTOCUTTER);

		if(mService.isAvailable() == false) return ;
		
		if (isPrinterReady) {
			
			printImage();
			
			String no = _no;
			
			// These totals are fields that outlive one print, so they are cleared for every
			// receipt.
			cccHargaSatuan =0;
			totaljumlahharga=0; totaljumlahdisc=0; 
			cccHargaSatuan =0;
			
			mService.write(PrinterCommands.ESC_ALIGN_CENTER);

			byte[] normalsize = new byte[] { 0x1b, 0x21, 0x00 };
			byte[] doublewidth = new byte[] { 0x1b, 0x21, 0x10 };
			
			/* PRINT Header -- NamaToko, Alamat, Telepon, CatatanKaki */
			
			DBHelper dbHelper = new DBHelper(InputBeli.this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
			SQLiteDatabase myDB = dbHelper.getWritableDatabase();
			Cursor Cur = myDB.rawQuery("SELECT * FROM tbsetting", null);
			String str_NamaToko="", str_Alamat="", str_Telepon="", str_CatatanKaki="";
			// With no tbsetting row, the header texts stay empty.
			if ((Cur != null) && Cur.moveToFirst()) {
				str_NamaToko = Cur.getString(Cur.getColumnIndexOrThrow("NamaToko")).replace("\n",l);
				str_Alamat = Cur.getString(Cur.getColumnIndexOrThrow("Alamat")).replace("\n",l);
				str_Telepon = Cur.getString(Cur.getColumnIndexOrThrow("Telepon"));
				str_CatatanKaki = Cur.getString(Cur.getColumnIndexOrThrow("CatatanKaki")).replace("\n",l);
			}
			Cur.close();
			
			if (GlobalVars.TIPE_PRINTER==GlobalVars.PRINTER_ZPL) {
				str_NamaToko = Utils.rataTengah(str_NamaToko, sep.length());
				str_Alamat = Utils.rataTengah(str_Alamat, sep.length());
				str_Telepon = Utils.rataTengah(str_Telepon, sep.length());
				str_CatatanKaki = Utils.rataTengah(str_CatatanKaki, sep.length());
			}
			
			/* Print Header */
			
			mService.write(doublewidth);
			// the trailing line break is sent as a separate feed after switching back to normal size
			String textNamaToko = str_NamaToko;
			if (!str_NamaToko.isEmpty()) {
				if(str_NamaToko.substring(str_NamaToko.length()-1).equals(l)) textNamaToko = str_NamaToko.substring(0,str_NamaToko.length()-1);
			}

			mService.sendMessage(Utils.encodeNonAscii(textNamaToko), "");
			mService.write(normalsize);
			
			if (!str_NamaToko.isEmpty()) {
				if(str_NamaToko.substring(str_NamaToko.length()-1).equals(l)) mService.write(PrinterCommands.FEED_LINE);
			}
			
			String textAlamatTelepon = "";
			if (!str_Alamat.isEmpty()) textAlamatTelepon += str_Alamat;
			if (!str_Alamat.isEmpty() && !str_Telepon.isEmpty()) textAlamatTelepon += l;
			if (!str_Telepon.isEmpty()) textAlamatTelepon += str_Telepon;
			
			// Either way exactly one line feed closes the header, so an empty address and phone
			// still leave a blank line.
			if (!textAlamatTelepon.isEmpty()) {
				mService.sendMessage(Utils.encodeNonAscii(textAlamatTelepon), "");
				mService.write(PrinterCommands.FEED_LINE);
			} else {
				mService.write(PrinterCommands.FEED_LINE);
			}
			
			BacaTambahan();
			
			mService.write(PrinterCommands.ESC_ALIGN_LEFT);
			
			Cur = myDB.rawQuery("SELECT * FROM tbbeli WHERE _no=?", new String[]{String.valueOf(no)});
			
			String Tanggal="", Nama="", Catatan="";
			
			String JenisNota = "";
			if ((Cur != null) && Cur.moveToFirst()) {
				JenisNota = getResources().getString(R.string.title_daftarbeli);
				Tanggal = Cur.getString(Cur.getColumnIndexOrThrow("Tanggal"));
				Nama = Cur.getString(Cur.getColumnIndexOrThrow("Nama"));
				total = Cur.getDouble(Cur.getColumnIndexOrThrow("Total"));
				bayar = Cur.getDouble(Cur.getColumnIndexOrThrow("Bayar"));
				if (total>=0) {
					// Sign rule for the change and balance: with a positive total, overpaying
					// fills kembali and underpaying fills sisa. With a negative total both
					// comparisons flip, and kembali comes out zero or negative. Example: total
					// 100000 and bayar 150000 give kembali 50000; bayar 70000 gives sisa 30000.
					if (bayar>total) kembali = bayar-total;
					else if (bayar<total) sisa = total-bayar;
				} else { // minus
					if (bayar<total) kembali = bayar-total;
					else if (bayar>total) sisa = total-bayar;
				}
				Catatan = Cur.getString(Cur.getColumnIndexOrThrow("Catatan"));
			}
			Cur.close();
			
			String textTanggal = Utils.DBDateToIndoDate(Tanggal);
			if (Utils.BacaSetting(InputBeli.this,"bStrukCetakWaktu").equals("1")) {
				textTanggal += " ";
			}
			
			String textHeader1 = "";
			// If the date, a space and the note type do not fit on one row, each goes on its own
			// line. Otherwise the type is right-aligned in the remaining width, e.g. 22 columns
			// after a 10-character date on a 32 line.
			if ((textTanggal.length()+JenisNota.length()+1) > (sep.length())) {
				textHeader1 = textTanggal+l;
				if (!JenisNota.isEmpty()) {textHeader1 += JenisNota+l;}
			} else {
				String TeksKanan = Utils.rataKanan(JenisNota, sep.length()-textTanggal.length());
				textHeader1 = textTanggal+TeksKanan+lfPerRow;
			}
			
			textHeader1 += sep+lfPerRow;
			
			textHeader1 += Nama+l;
			
			String textHeader = "";
			textHeader += textHeader1;
			
			textHeader += sep+lfPerRow;
			
			String textItems = "";
			
			mService.write(PrinterCommands.ESC_ALIGN_LEFT);
			
			ArrayList<String> arrSatuan = new ArrayList<String>();
			
			// The difference between the summed Qty*HargaSatuan and the stored SubTotal is the
			// receipt's item discount. Example: 120000 against 110000 gives totaljumlahdisc 10000.
			// With no item rows both stay zero.
			Cur = myDB.rawQuery("SELECT tbbeli.SubTotal, IFNULL(SUM(tbbeliitem.Qty*tbbeliitem.HargaSatuan),0) TotalJumlahHarga " +
					"FROM tbbeli, tbbeliitem WHERE tbbeli._no=tbbeliitem._no "+
					"  AND tbbeliitem._no="+no+" GROUP BY tbbeliitem._no", null);
			double SubTotal=0, TotalJumlahHarga=0;
			if ((Cur != null) && Cur.moveToFirst()) {SubTotal = Cur.getDouble(Cur.getColumnIndexOrThrow("SubTotal")); TotalJumlahHarga = Cur.getDouble(Cur.getColumnIndexOrThrow("TotalJumlahHarga"));
				totaljumlahharga=TotalJumlahHarga; totaljumlahdisc = TotalJumlahHarga - SubTotal;}
			

			double dDiskonTerpisah=0;
			
			double total_qty=0;
			
			String CatatanItem="";
			// The LEFT JOIN keeps items whose name and unit have no tbbarang match. IFNULL turns
			// their barcode into '' so the isEmpty check below works. The ORDER BY makes the
			// printed numbering follow UrutanItem.
			Cur = myDB.rawQuery("SELECT tbbeliitem.*, IFNULL(tbbarang.Barcode,'') Barcode "+
								"FROM tbbeliitem LEFT JOIN tbbarang ON tbbeliitem.NamaBarang=tbbarang.NamaBarang AND tbbeliitem.SatuanK=tbbarang.Satuan "+
								"WHERE tbbeliitem._no=? ORDER BY UrutanItem ASC", new String[]{String.valueOf(no)});
			
			int nomorbaris=0;
			if ((Cur != null) && Cur.moveToFirst()) {
				do {
					String Barcode = Cur.getString(Cur.getColumnIndexOrThrow(FIELD_BARCODE));
					String NamaBarang = Cur.getString(Cur.getColumnIndexOrThrow(FIELD_NAMABARANG));
					if (!Barcode.isEmpty()) {
						String h = getResources().getString(R.string.hint_barcode);
						// Items with a barcode print the SETTINGLAIN_DESKRIPSIITEM template, with
						// its placeholders replaced by the barcode and the name.
						NamaBarang = GlobalVars.SETTINGLAIN_DESKRIPSIITEM.replace(h, Barcode)
										.replace(getResources().getString(R.string.select_deskripsiitem_1), NamaBarang);
					}
					int UrutanItem = Cur.getInt(Cur.getColumnIndexOrThrow(FIELD_URUTANITEM));
					String Satuan = Cur.getString(Cur.getColumnIndexOrThrow("Satuan"));
					double Qty = Cur.getDouble(Cur.getColumnIndexOrThrow("Qty")); 
					double HargaSatuan = Cur.getDouble(Cur.getColumnIndexOrThrow("HargaSatuan")); 
					String Diskon = Cur.getString(Cur.getColumnIndexOrThrow("Diskon")); 
					double JumlahHarga = Cur.getDouble(Cur.getColumnIndexOrThrow("JumlahHarga")); 
					CatatanItem = Cur.getString(Cur.getColumnIndexOrThrow("CatatanItem"));
					
					String textTambahan = Utils.stringVarian(InputBeli.this, "tbbeli", no, UrutanItem);
					
					if (!Diskon.trim().isEmpty()) {
						// A discounted item prints its undiscounted Qty*HargaSatuan. The discount
						// goes on its own line as hitungDiskon's result for the unit price times
						// Qty; a result of 1000 with Qty 3 prints (3000).
						JumlahHarga = Qty*HargaSatuan;
						Utils.hitungDiskon(HargaSatuan, Diskon);
					}
					dDiskonTerpisah = Utils.hitungDiskon(HargaSatuan, Diskon) * Qty;
					
					cccHargaSatuan +=HargaSatuan;
					if (!arrSatuan.contains(Satuan)) arrSatuan.add(Satuan);
					total_qty += Qty;
					
					nomorbaris++;
					
					String cNomor=""; String cStrip="";
					if ((sep.length()>=0)) {
						if (GlobalVars.SETTINGLAIN_STRUKTAMPILNOITEM) {
							textItems += nomorbaris+") "+NamaBarang+l;
						} else textItems += NamaBarang+l;
						// cNomor becomes blanks as wide as "n)" plus one space, so variant and
						// note lines line up under the item name. Item 12 gives four spaces.
						cNomor=nomorbaris+")"; cNomor=Utils.repeat(" ", cNomor.length())+" ";
					} else { textItems += NamaBarang+l; cStrip = " * "; cNomor=cStrip;}

					String SHargaSatuan=Utils.formatCurHargaSatuan(HargaSatuan);
					String SJumlahHarga=Utils.formatCur(JumlahHarga);
					String x = " "+GlobalVars.SETTINGLAIN_LABELAT+" ";
					// Hidden prices are replaced by blanks so the row keeps its column layout.
					if ((HargaSatuan==0 && GlobalVars.SETTINGLAIN_HARGANOLTIDAKTAMPIL) || (bSembunyiHargaBeli==true)) { x="   "; SJumlahHarga=" "; SHargaSatuan=" "; }
					
					// Row layout is qty, one space, unit, the x separator (3 columns reserved),
					// unit price, then amount. Example: width 32, qty 4, unit 5, amount 10 give
					// margin 10 and a unit-price width of 32-10-3-10 = 9.
					int margin = lebar_qty +1 +lebar_satuan; int lebar_hargasatuan = sep.length()-margin-3-lebar_jumlahharga;
					// If the columns cannot fit, the whole print stops here. The header has
					// already been sent, but no item or total text has.
					if (sep.length()<margin+3+lebar_jumlahharga) {
						Toast.makeText(InputBeli.this, getResources().getString(R.string.jumlahkarakter_error), Toast.LENGTH_LONG).show();
						return;
					}
						
					String textItems1 = Utils.rataKanan(Utils.formatQty(Qty),lebar_qty)+" "+Utils.rataKiri(Satuan,lebar_satuan)+x+
									    Utils.rataKiri(SHargaSatuan,lebar_hargasatuan)+Utils.rataKanan(SJumlahHarga,lebar_jumlahharga);	

					textItems += textItems1 + lfPerRow;

					if (!bSembunyiHargaBeli) if (! Diskon.isEmpty()) {
						// The discount label is placed so that it ends two columns after the qty
						// and unit columns.
						int lebarLabelDiskon = margin+2;
						int spatas = lebarLabelDiskon - Labeldisc.length();
						String xxx = Utils.rataKiri(" ",spatas) + Utils.rataKiri(Labeldisc+" "+Diskon,sep.length()-(spatas+lebarJumlahHarga1))+
									 Utils.rataKanan("("+Utils.formatCur(dDiskonTerpisah)+")",lebarJumlahHarga1);
						textItems += xxx + lfPerRow;
					}
					
					if (!textTambahan.isEmpty()) textItems += cNomor + textTambahan+l;
					if (!CatatanItem.isEmpty()) textItems += cNomor + CatatanItem+l;
					
				} while (Cur.moveToNext());
			}
			Cur.close();
			
			textItems = textHeader + textItems;
			
			String textTotal = textItems;
			
			textTotal += sep+lfPerRow;
			
			if (Utils.SedangDemo()) { textTotal += Utils.rataTengah(getResources().getString(R.string.pesan_demo),sep.length())+l; }
			
			// Width of the total-qty column: 5 at 32 characters per line, otherwise 4 plus the
			// extra width, capped at 6. Example: 30 gives 2, 40 gives 6.
			int jumlahchar_total=6;
			if (sep.length()==32) jumlahchar_total=5;
			else {
				jumlahchar_total = 4+sep.length()-32;
				if (jumlahchar_total>6) jumlahchar_total=6;
			}
			
			// Indent and label width for the total rows. Both shift by 1 or 2 when the amount
			// column is wide. Example: line width 32 and lebar_jumlahharga 12 give indent 7 and
			// label 12, so 7+12+1+12 = 32.
			int width_lebartotal=7-((lebarJumlahHarga1>12) ? 2 : ((lebarJumlahHarga1>11 ? 1 : 0)) )+(sep.length()-32);
			int lebar_label=12+((lebarJumlahHarga1>12) ? 2 : ((lebarJumlahHarga1>11 ? 1 : 0)) )-(lebar_jumlahharga-12);
			
			if (bSembunyiHargaBeli) {
				textTotal += Utils.rataKanan(""+Utils.formatQty(total_qty),jumlahchar_total)+l;
			} else {

				// A label of "---" or " " hides its row. The gross/discount pair prints only when
				// both labels are set and the discount is positive.
				if ((LabelTotalJumlahDisc.equals("---") || LabelTotalJumlahDisc.equals(" ")) ||
						(LabelTotalJumlahHarga.equals("---") || LabelTotalJumlahHarga.equals(" ")) ) {
					bCetakTotalJumlahDisc=false;
				} else bCetakTotalJumlahDisc = (totaljumlahdisc>0 ? true : false);
				Log.e("PRINT TEXT", ""+bCetakTotalJumlahDisc);
				if (bCetakTotalJumlahDisc==true) {
					String xxx = Utils.rataKiri(" ",width_lebartotal)+
								 Utils.rataKiri(LabelTotalJumlahHarga,lebar_label)+":"+Utils.rataKanan(Utils.formatCur(totaljumlahharga),lebar_jumlahharga);

					textTotal  += xxx + lfPerRow;

					xxx = Utils.rataKiri(" ",width_lebartotal)+
								 Utils.rataKiri(LabelTotalJumlahDisc,lebar_label)+":"+Utils.rataKanan("("+Utils.formatCur(totaljumlahdisc)+")",lebar_jumlahharga);

					textTotal  += xxx + lfPerRow;
					
					textTotal += sep + lfPerRow;
				}
				
				// TOTAL QTY
				String xTotalQty="";
				// The unit name follows the total qty only when every item shares one unit and the
				// unit prices sum to zero.
				if ((arrSatuan.size()==1) && cccHargaSatuan==0) xTotalQty = " "+arrSatuan.get(0);
				
				// CETAK SUBTOTAL
				if (tambah_bSubTotal==true) {
					String xxx = Utils.rataKanan(Utils.formatQty(total_qty)+xTotalQty,jumlahchar_total)+
								 Utils.rataKiri(" ",width_lebartotal-jumlahchar_total)+Utils.rataKiri(LabelSUBTOTAL,lebar_label)+":"+Utils.rataKanan(Utils.formatCur(tambah_SubTotal),lebar_jumlahharga);
					textTotal += xxx + lfPerRow;
				}
				
				// CETAK DISKON PERSEN
				if (tambah_bDiskon==true) {
					String xxx_l = LabelDISKON+(tambah_Diskon.indexOf("%")>=0 ? " "+tambah_Diskon : "");
					String xxx = Utils.rataKiri(" ",width_lebartotal)+
								 Utils.rataKiri(xxx_l,lebar_label)+":"+Utils.rataKanan("("+Utils.formatCur(tambah_DiskonRp)+")",lebar_jumlahharga);
					textTotal  += xxx + lfPerRow;
				}
				
				// CETAK PAJAK PERSEN
				if (tambah_bPajak==true) {
					String xxx_l = LabelPAJAK+(tambah_bInclusive ? " "+LabelINCLUSIVE : "")+" "+Utils.formatPersen(tambah_PajakPersen)+"%";
					String xxx = Utils.rataKiri(" ",width_lebartotal)+
								 Utils.rataKiri(xxx_l,lebar_label)+":"+Utils.rataKanan(Utils.formatCur(tambah_PajakRp),lebar_jumlahharga);
					
					textTotal += xxx + lfPerRow;
				}
				
				// CETAK PAJAK 2
				if (tambah_bPajak2==true) {
					String xxx = Utils.rataKiri(" ",width_lebartotal)+
								 Utils.rataKiri(LabelPAJAK2+" "+Utils.formatPersen(tambah_Pajak2Persen)+"%",lebar_label)+":"+Utils.rataKanan(Utils.formatCur(tambah_Pajak2Rp),lebar_jumlahharga);
					textTotal += xxx + lfPerRow;
				}
				
				// CETAK ONGKIR
				if (tambah_bOngkir==true) {
					String xxx = Utils.rataKiri(" ",width_lebartotal)+
								 Utils.rataKiri(LabelONGKIR,lebar_label)+":"+Utils.rataKanan(Utils.formatCur(tambah_Ongkir),lebar_jumlahharga);
					textTotal += xxx + lfPerRow;
				}
				
				// CETAK LAIN-LAIN
				if (tambah_bLainLain==true) {
					String xxx = Utils.rataKiri(" ",width_lebartotal)+
								 Utils.rataKiri(tambah_LabelLainLain,lebar_label)+":"+Utils.rataKanan(Utils.formatCur(tambah_LainLain),lebar_jumlahharga);
					textTotal += xxx + lfPerRow;
				}
				
				// Without a subtotal row, the total qty opens the TOTAL line, so that line's
				// indent below subtracts jumlahchar_total.
				if (!tambah_bSubTotal) {
					textTotal += Utils.rataKanan(Utils.formatQty(total_qty)+xTotalQty,jumlahchar_total);
				}
				
				// CETAK TOTAL
				String strTOTAL = Utils.rataKiri(LabelTOTAL,lebar_label);
				if ((LabelTOTAL.equals("---") || LabelTOTAL.equals(" "))) {
					strTOTAL = Utils.rataKiri(" ",lebar_label)+" ";
					textTotal  += Utils.rataKiri(" ",width_lebartotal-( (tambah_bSubTotal==true) ? 0 : jumlahchar_total))+strTOTAL+Utils.rataKanan(" ",lebar_jumlahharga)+lfPerRow;
				} else {
					textTotal += 
							Utils.rataKiri(" ",width_lebartotal-( (tambah_bSubTotal==true) ? 0 : jumlahchar_total))+strTOTAL+":"+Utils.rataKanan(Utils.formatCur(total),lebar_jumlahharga)+lfPerRow;
				}
				
				// CETAK BAYAR
				if (!LabelBAYAR.equals("---") && !LabelBAYAR.equals(" ")) {
					String xxx = Utils.rataKiri(" ",width_lebartotal)+
								 Utils.rataKiri(LabelBAYAR,lebar_label)+":"+Utils.rataKanan(Utils.formatCur(bayar),lebar_jumlahharga);
					textTotal  += xxx + lfPerRow;
				}
				
				// CETAK KEMBALI
				if (!LabelKEMBALI.equals("---") && !LabelKEMBALI.equals(" ")) {
					// The change row prints when payment covers the total in the direction of its
					// sign. The balance row below prints only for a positive sisa.
					if ( ((total>=0 && (kembali>=0 && sisa<=0)) || (total<0 && (kembali<=0 && sisa>=0)) ) ) {
						String xxx = Utils.rataKiri(" ",width_lebartotal)+
									 Utils.rataKiri(LabelKEMBALI,lebar_label)+":"+Utils.rataKanan(Utils.formatCur(kembali),lebar_jumlahharga);
						textTotal  += xxx + lfPerRow;
					}
				}
				
				// CETAK SISA
				if (!LabelSISA.equals("---") && !LabelSISA.equals(" ")) {
					if (sisa>0) {
						String xxx = Utils.rataKiri(" ",width_lebartotal)+
									 Utils.rataKiri(LabelSISA,lebar_label)+":"+Utils.rataKanan(Utils.formatCur(sisa),lebar_jumlahharga);
						textTotal  += xxx + lfPerRow;
					}
				}			
				
			}
			
			// CATATAN
			if (!Catatan.isEmpty()) textTotal += l+LabelCatatan+": "+Catatan;
			
			mService.sendMessage(Utils.encodeNonAscii(textTotal), "");
			
			mService.write(PrinterCommands.FEED_LINE);

            catatankaki=str_CatatanKaki;
			catatankaki = Utils.formatCatatanKaki(catatankaki,"","");
			if (GlobalVars.TIPE_PRINTER==GlobalVars.PRINTER_ZPL) catatankaki = Utils.rataTengah(catatankaki, sep.length());
            if (!catatankaki.isEmpty()) {mService.write(PrinterCommands.ESC_ALIGN_CENTER);
                mService.sendMessage(Utils.encodeNonAscii(catatankaki + l), "");
            }
			
			mService.write(PrinterCommands.FEED_LINE);
			mService.write(PrinterCommands.FEED_LINE);
			if (autoCutter) mService.write(PrinterCommands.FEED_PAPER_AND_CUT);
			
			dbHelper.close();

			updateCetak();
			
		} else {
			// When the printer is not ready, a saved printer address is connected to directly.
			// Without one, the device picker opens with request code 1; with Bluetooth off,
			// Bluetooth is requested instead.
			if (mService.isBTopen())  {
				macAddressPrinterTersimpan = Utils.BacaSetting(InputBeli.this, "PrinterBluetooth");
				if (! macAddressPrinterTersimpan.isEmpty()) {
					BluetoothDevice Device = mService.getDevByMac(macAddressPrinterTersimpan);
                    mService.connect(Device);
                    
				} else {
					Intent serverIntent = new Intent(InputBeli.this, DeviceActivity.class);
					startActivityForResult(serverIntent, 1);
				}
			} else requestBluetooth();
		}
		
	}
	
}

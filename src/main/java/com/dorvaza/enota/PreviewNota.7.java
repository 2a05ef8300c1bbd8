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

public class PreviewNota extends AppCompatActivity implements EasyPermissions.PermissionCallbacks, BluetoothHandler.HandlerInterface {

    /**
     * Its length is the paper width in characters, and every column below is derived from it.
     * While it is empty, the width check on the first item fails and nothing past the header is
     * printed.
     */
    static String sep = "";
    public String _no;
    String FIELD_URUTANITEM = "UrutanItem";
    String FIELD_NAMABARANG = "NamaBarang";
    String FIELD_BARCODE = "Barcode";

    Cursor cursor = null;
    DBHelper dbhelper = null;
    SQLiteDatabase db = null;

    double cccHargaSatuan = 0.00;

    boolean bCetakTotalJumlahDisc = false;
    String catatankaki = "";
    double total = 0.0;
    double bayar = 0.0;
    double sisa = 0.0;
    double kembali = 0.0;

    private BluetoothService mService = null;
    private boolean isPrinterReady = false;

    private String macAddressPrinterTersimpan = "";

    double totaljumlahharga = 0.0;
    double totaljumlahdisc = 0.0;
    boolean tambah_bSubTotal = false;
    double tambah_SubTotal = 0.0;
    boolean tambah_bDiskon = false;
    String tambah_Diskon = "";
    double tambah_DiskonRp = 0.0;
    boolean tambah_bPajak = false;
    boolean tambah_bInclusive = false;
    double tambah_PajakPersen = 0.0;
    double tambah_PajakRp = 0.0;
    boolean tambah_bPajak2 = false;
    double tambah_Pajak2Persen = 0.0;
    double tambah_Pajak2Rp = 0.0;
    boolean tambah_bOngkir = false;
    double tambah_Ongkir = 0.0;
    boolean tambah_bLainLain = false;
    String tambah_LabelLainLain = "";
    double tambah_LainLain = 0.0;
    String Labeldisc = "";
    String LabelTotalJumlahHarga = "";
    String LabelTotalJumlahDisc = "";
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
    String LabelCatatan = "";
    boolean bSembunyiHarga = false;

    public void printText () {

        if (!mService.isAvailable())
            return;

        // When the printer is not ready, this only starts a connection, device selection or
        // Bluetooth request and returns. Nothing is printed until printText is called again.
        if (!isPrinterReady) {
            if (mService.isBTopen()) {
                macAddressPrinterTersimpan = Utils.BacaSetting(this, "PrinterBluetooth");
                if (!macAddressPrinterTersimpan.isEmpty()) {
                    BluetoothDevice mac = mService.getDevByMac(macAddressPrinterTersimpan);
                    mService.connect(mac);
                } else {
                    Intent serverIntent = new Intent(this, DeviceActivity.class);
                    startActivityForResult(serverIntent, 1);
                }
            } else {
                requestBluetooth();
            }
            return;
        }

        if (cekTampilIklan()) loadAds_Interstitial(true);

        GlobalVars.TIPE_PRINTER = Utils.bacaIntPreferences(this, GlobalVars.PREF_TIPEPRINTER);

        String CRLF = "\n";

        if (GlobalVars.TIPE_PRINTER == GlobalVars.PRINTER_ZPL)
            CRLF = "\r\n";

        // When this is off, full-width rows carry no line break. They rely on the printer wrapping
        // at exactly sep.length() columns.
        String sendLFPerRow = (Utils.bacaPreferences(this, GlobalVars.PREF_SENDLFPERROW)) ? CRLF : "";
        boolean autoCutter = Utils.bacaPreferences(this, GlobalVars.PREF_AUTOCUTTER);
        int iQTY_WIDTH = Utils.bacaIntPreferences(this, GlobalVars.PREF_TAG_CETAKNOTA_LEBARQTY);
        int iSATUAN_WIDTH = Utils.bacaIntPreferences(this, GlobalVars.PREF_TAG_CETAKNOTA_LEBARSATUAN);
        int iJUMLAHHARGA_WIDTH = Utils.bacaIntPreferences(this, GlobalVars.PREF_TAG_CETAKNOTA_LEBARJUMLAHHARGA);
        // A stored width of 0 means unset and falls back to the default.
        if (iQTY_WIDTH==0) iQTY_WIDTH = GlobalVars.PREF_CETAKNOTA_LEBARQTY;
        if (iSATUAN_WIDTH==0) iSATUAN_WIDTH = GlobalVars.PREF_CETAKNOTA_LEBARSATUAN;
        if (iJUMLAHHARGA_WIDTH==0) iJUMLAHHARGA_WIDTH = GlobalVars.PREF_CETAKNOTA_LEBARJUMLAHHARGA;

        int iSelisihJumlahHarga = iJUMLAHHARGA_WIDTH-1;

        printImage();

        String no = _no;
        // These are fields, so totals from an earlier print are cleared here.
        cccHargaSatuan = 0;
        totaljumlahharga = 0;
        totaljumlahdisc = 0;
        cccHargaSatuan = 0;

        mService.write(PrinterCommands.ESC_ALIGN_CENTER);

        byte[] cc0 = new byte[]{0x1B, 0x21, 0x00}; // ukuran normal
        byte[] cc1 = new byte[]{0x1B, 0x21, 0x10}; // tinggi ganda

        dbhelper = new DBHelper(this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
        db = dbhelper.getWritableDatabase();

        String NamaToko = "", Alamat = "", Telepon = "", CatatanKaki = "";
        cursor = db.rawQuery("SELECT * FROM tbsetting", null);
        if (cursor != null && cursor.moveToFirst()) {
            NamaToko = cursor.getString(cursor.getColumnIndexOrThrow("NamaToko")).replace("\n", CRLF);
            Alamat = cursor.getString(cursor.getColumnIndexOrThrow("Alamat")).replace("\n", CRLF);
            Telepon = cursor.getString(cursor.getColumnIndexOrThrow("Telepon"));
            CatatanKaki = cursor.getString(cursor.getColumnIndexOrThrow("CatatanKaki")).replace("\n", CRLF);
        }
        cursor.close();

        // ZPL output is centered by padding with spaces to the separator width.
        if (GlobalVars.TIPE_PRINTER == GlobalVars.PRINTER_ZPL) {
            NamaToko = Utils.rataTengah(NamaToko, sep.length());
            Alamat = Utils.rataTengah(Alamat, sep.length());
            Telepon = Utils.rataTengah(Telepon, sep.length());
        }

        mService.write(cc1);

        String NamaTokoCetak = NamaToko;
        // The title is sent without its trailing break so that double height is switched off
        // before the line feed. The check compares one character, so it only matches when CRLF is
        // "\n".
        if (!NamaToko.isEmpty() && NamaToko.substring(NamaToko.length() - 1).equals(CRLF))
            NamaTokoCetak = NamaToko.substring(0, NamaToko.length() - 1);

        mService.sendMessage(Utils.encodeNonAscii(NamaTokoCetak), "");

        mService.write(cc0);

        // Prints, at normal size, the line break removed from the title.
        if (!NamaToko.isEmpty() && NamaToko.substring(NamaToko.length() - 1).equals(CRLF))
            mService.write(PrinterCommands.FEED_LINE);

        String toko = "";
        if (!Alamat.isEmpty())
            toko += Alamat;

        if (!Alamat.isEmpty() && !Telepon.isEmpty())
            toko += CRLF;

        if (!Telepon.isEmpty())
            toko += Telepon;

        if (!toko.isEmpty()) {
            mService.sendMessage(Utils.encodeNonAscii( toko), "");

            mService.write(PrinterCommands.FEED_LINE);
        } else {
            mService.write(PrinterCommands.FEED_LINE);
        }

        // Called before the totals section, which reads the tambah_ and Label fields.
        BacaTambahan();

        mService.write(PrinterCommands.ESC_ALIGN_LEFT);

        cursor = db.rawQuery("SELECT * FROM tbjual WHERE _no=?", new String[]{String.valueOf(no)});
        String NoNota = "", Tanggal = "", Waktu = "", Nama = "", Alamat2 = "", Telepon2 = "", Catatan = "";
        if (cursor != null && cursor.moveToFirst()) {
            NoNota = cursor.getString(cursor.getColumnIndexOrThrow("NoNota"));
            Tanggal = cursor.getString(cursor.getColumnIndexOrThrow("Tanggal"));
            Waktu = cursor.getString(cursor.getColumnIndexOrThrow("Waktu"));

            // Expects at least 5 characters, keeping hours and minutes.
            Waktu = Waktu.substring(0, 5); // hilangkan detik
            Nama = cursor.getString(cursor.getColumnIndexOrThrow("Nama"));
            Alamat2 = cursor.getString(cursor.getColumnIndexOrThrow("Alamat")).replace("\n", CRLF);
            Telepon2 = cursor.getString(cursor.getColumnIndexOrThrow("Telepon"));

            catatankaki = Utils.formatCatatanKaki(CatatanKaki, Utils.DBDateToIndoDate(Tanggal), Waktu);

            if (GlobalVars.TIPE_PRINTER == GlobalVars.PRINTER_ZPL)
                catatankaki = Utils.rataTengah(catatankaki, sep.length());

            total = cursor.getDouble(cursor.getColumnIndexOrThrow("Total"));
            bayar = cursor.getDouble(cursor.getColumnIndexOrThrow("Bayar"));

            // For a positive total, kembali and sisa come out positive. For a negative total, the
            // comparisons flip so both come out negative. When bayar equals total, neither is set.
            if ( total >=0 ) // positif
            {
                if ( bayar>total) kembali = bayar - total;
                else if ( bayar<total) sisa = total - bayar;
            }
            else // negatif
            {
                if ( bayar<total) kembali = bayar - total; // misalnya total = -100 dan bayar= -100.000 (kurang bayar), maka kembali = -100.000 - (-100) = (-99.900)
                else if ( bayar>total) sisa = total - bayar; // misalnya total=-100 dan bayar=0, maka sisa = -100 - 0 = (-100)
            }

            Catatan = cursor.getString(cursor.getColumnIndexOrThrow("Catatan"));
        }
        cursor.close();

        // DATA NOTA
        String tanggal = "";
        if (!Utils.bacaPreferences(this, "CetakStrukSembunyikanTanggal")) {
            tanggal += Utils.DBDateToIndoDate(Tanggal);
            if (Utils.BacaSetting(this, "bStrukCetakWaktu").equals("1"))
                tanggal += " " + Waktu;

            // The date, a space and NoNota must fit on one line. Otherwise NoNota moves to its own
            // line. For example, 16 + 1 + 10 = 27 fits in 32, and NoNota is right-aligned in the
            // remaining 16 columns.
            if ((tanggal.length() + NoNota.length() + 1) > sep.length()) {
                tanggal += CRLF;

                if (!NoNota.isEmpty()) {
                    tanggal += NoNota + CRLF;
                }
            } else {
                tanggal += Utils.rataKanan(NoNota, sep.length() - tanggal.length()) + sendLFPerRow;
            }
        } else
            tanggal = "";

        tanggal += sep + sendLFPerRow;

        String deskripsi = tanggal;
        deskripsi += Nama + CRLF; // nama pelanggan
        if (!Alamat2.isEmpty()) deskripsi += Alamat2 + CRLF;
        if (!Telepon2.isEmpty()) deskripsi += Telepon2 + CRLF;
        deskripsi += sep;
        deskripsi += sendLFPerRow;

        // CETAK ITEM-ITEM
        mService.write(PrinterCommands.ESC_ALIGN_LEFT);

        ArrayList alSatuanK = new ArrayList();
        // The sum of Qty * HargaSatuan minus the sale's SubTotal gives the item discount total.
        // For example, 100000 - 90000 = 10000. An invoice with no items returns no row, so both
        // totals stay 0.
        cursor = db.rawQuery("SELECT tbjual.SubTotal, IFNULL(SUM(tbjualitem.Qty*tbjualitem.HargaSatuan),0) TotalJumlahHarga FROM tbjual, tbjualitem WHERE tbjual._no=tbjualitem._no " +
                "  AND tbjualitem._no=? GROUP BY tbjualitem._no", new String[]{String.valueOf(no)});
        if (cursor != null && cursor.moveToFirst()) {
            double SubTotal = cursor.getDouble(cursor.getColumnIndexOrThrow("SubTotal"));
            totaljumlahharga = cursor.getDouble(cursor.getColumnIndexOrThrow("TotalJumlahHarga"));
            totaljumlahdisc = totaljumlahharga - SubTotal;
        }
        cursor.close();

        // LEFT JOIN on both name and unit keeps items with no matching product. IFNULL turns their
        // missing barcode into '' so the isEmpty check is safe.
        cursor = db.rawQuery("SELECT tbjualitem.*, IFNULL(tbbarang.Barcode,'') Barcode FROM tbjualitem LEFT JOIN tbbarang ON tbjualitem.NamaBarang=tbbarang.NamaBarang AND tbjualitem.SatuanK=tbbarang.Satuan WHERE tbjualitem._no=? ORDER BY UrutanItem ASC", new String[]{String.valueOf(no)});
        int w = 0;
        double totalqty = 0;
        if (cursor != null && cursor.moveToFirst()) {
            do {

                String Barcode = cursor.getString(cursor.getColumnIndexOrThrow(FIELD_BARCODE));
                String NamaBarang = cursor.getString(cursor.getColumnIndexOrThrow(FIELD_NAMABARANG));

                // Fills the item description template, replacing the barcode and name
                // placeholders.
                if(!Barcode.isEmpty()) NamaBarang = GlobalVars.SETTINGLAIN_DESKRIPSIITEM.replace(getResources().getString(R.string.hint_barcode),Barcode).replace(getResources().getString(R.string.select_deskripsiitem_1),NamaBarang);

                int UrutanItem = cursor.getInt(cursor.getColumnIndexOrThrow(FIELD_URUTANITEM));
                String SatuanK = cursor.getString(cursor.getColumnIndexOrThrow("Satuan"));
                double Qty = cursor.getDouble(cursor.getColumnIndexOrThrow("Qty"));
                double HargaSatuan = cursor.getDouble(cursor.getColumnIndexOrThrow("HargaSatuan"));
                String Diskon = cursor.getString(cursor.getColumnIndexOrThrow("Diskon"));
                double jhg = cursor.getDouble(cursor.getColumnIndexOrThrow("JumlahHarga"));
                String CatatanItem = cursor.getString(cursor.getColumnIndexOrThrow("CatatanItem"));

                String itemVarian = Utils.stringVarian(this, "tbjual", no, UrutanItem);

                // When an item has a discount, its amount is printed gross (Qty * HargaSatuan),
                // and the discount appears on its own row below.
                if (!Diskon.trim().isEmpty()) {
                    jhg = Qty * HargaSatuan;
                    Utils.hitungDiskon(HargaSatuan, Diskon);
                }

                // HITUNG TOTAL DISKON
                double ddisc = Utils.hitungDiskon(HargaSatuan, Diskon);
                // hitungDiskon works on the unit price, so it is scaled by quantity for the row.
                ddisc = ddisc * Qty;

                // Only tested for zero below, to decide whether the single unit is shown next to
                // the total quantity.
                cccHargaSatuan += HargaSatuan;

                // Distinct units. The unit is shown next to the total quantity only when every
                // item shares one unit.
                if (!alSatuanK.contains(SatuanK)) alSatuanK.add(SatuanK);

                totalqty += Qty;
                w++;
                String sb = "";
                String tabDeskripsi="";

                if ( sep.length() >=0 )
                {
                    if (GlobalVars.SETTINGLAIN_STRUKTAMPILNOITEM) sb += w + ") ";
                    sb += NamaBarang + CRLF;
                    // Indents variant and note lines past the "w) " prefix. For w = 12, that is 2
                    // + 2 = 4 spaces.
                    tabDeskripsi = Utils.repeat(" ",String.valueOf(w).length()+1) + " ";
                }
                else
                {
                    sb += NamaBarang + CRLF;
                }

                String satuan = SatuanK;
                String QtyModal = Utils.formatQty(Qty);
                String HargaJualnya = Utils.formatCurHargaSatuan(HargaSatuan);
                String sJumlah = Utils.formatCur(jhg);
                String txtAt = " "+GlobalVars.SETTINGLAIN_LABELAT+" ";

                // && binds before ||, so prices are blanked either for zero-priced items with the
                // setting on, or always when bSembunyiHarga is set.
                if (HargaSatuan == 0 && GlobalVars.SETTINGLAIN_HARGANOLTIDAKTAMPIL || bSembunyiHarga) {
                    txtAt = "   ";
                    HargaJualnya = " ";
                    sJumlah = " ";
                }

                // A row needs qty + 1 + unit + 3 for the at text + amount columns. If sep is
                // narrower, printing stops here after the logo and header have already been sent.
                if ( sep.length() < iJUMLAHHARGA_WIDTH+iQTY_WIDTH+1+iSATUAN_WIDTH+3)
                {
                    Toast.makeText(this,getResources().getString(R.string.jumlahkarakter_error), Toast.LENGTH_LONG).show();
                    return;
                }

                // The unit price column takes whatever width is left. With sep 32, qty 5, unit 5
                // and amount 10, that is 32 - (5 + 1 + 5 + 3 + 10) = 8.
                sb += Utils.rataKanan(QtyModal, iQTY_WIDTH) + " " + Utils.rataKiri(satuan, iSATUAN_WIDTH)
                        + txtAt + Utils.rataKiri(HargaJualnya, sep.length() - (iQTY_WIDTH + 1 + iSATUAN_WIDTH + 3 + iJUMLAHHARGA_WIDTH))
                        + Utils.rataKanan(sJumlah, iJUMLAHHARGA_WIDTH) + sendLFPerRow;
                if (!bSembunyiHarga && ( !Diskon.isEmpty())) {
                    // Ends the discount label just before the price column, and puts the bracketed
                    // discount amount in a column one narrower than the amount column.
                    sb += Utils.rataKiri(" ", iQTY_WIDTH + 1 + iSATUAN_WIDTH + 2 - Labeldisc.length()) +
                            Utils.rataKiri(Labeldisc +" "+ Diskon, sep.length() - ((iQTY_WIDTH + 1 + iSATUAN_WIDTH + 2 - Labeldisc.length()) + iSelisihJumlahHarga)) +
                            Utils.rataKanan("("+Utils.formatCur(ddisc)+")", iSelisihJumlahHarga) +
                            sendLFPerRow;
                }

                if (!itemVarian.isEmpty()) sb += tabDeskripsi+itemVarian + CRLF;

                if (!CatatanItem.isEmpty()) sb += tabDeskripsi+CatatanItem + CRLF;

                deskripsi += sb;

            } while (cursor.moveToNext());
        }
        cursor.close();

        deskripsi += sep + sendLFPerRow;

        // total jumlah harga dan total jumlah diskon
        int xPerolehan = 0;
        int xSelisih = 0;

        if (Utils.SedangDemo()) {
            deskripsi += Utils.rataTengah(getResources().getString(R.string.pesan_demo), sep.length()) + CRLF;
        }

        // Width of the quantity column under the totals. It is 5 for 32-character paper, otherwise
        // sep.length() + 4 - 32 capped at 6, so 30 gives 2 and 48 gives 6.
        if ( sep.length() ==32)
        {
            xPerolehan = 5;
            xSelisih = xPerolehan;
        }
        else
        {
            xPerolehan = (sep.length() + 4) - 32;
            if ( xPerolehan>6) xPerolehan=6;
            xSelisih = xPerolehan; // lebar kolom QTY
        }

        int iW = 0;
        // iW moves up to 2 columns from the blank indent into the label when the amount column is
        // wider than 12. Widths 13 and 14 give iW 1 and 2.
        if ( iSelisihJumlahHarga>12) iW=2; else if ( iSelisihJumlahHarga>11) iW=1;
        int xLabel = 5 + 2 - iW + (sep.length()-32);
        // The label offsets always fill the row: xLabel + xSisaToko + 1 for the colon +
        // iJUMLAHHARGA_WIDTH equals sep.length(). For example, with sep 32 and an amount width of
        // 10, xLabel is 7 and xSisaToko is 14, so 7 + 14 + 1 + 10 = 32.
        int xSisaToko = (12+iW) - (iJUMLAHHARGA_WIDTH-12);

        if (bSembunyiHarga) {
            // With prices hidden, only the total quantity is printed.
            deskripsi += Utils.rataKanan("" + Utils.formatQty(totalqty), xSelisih) + CRLF;
        }
        else {

            // Total jumlah harga dan total Jumlah diskon tampil baris demi baris
            if (!LabelTotalJumlahDisc.equals("---") && !LabelTotalJumlahDisc.equals(" ")) {
                // A label of "---" or a single space turns its row off. The discount total prints
                // only when both labels are on and the discount is positive.
                if (!LabelTotalJumlahHarga.equals("---") && !LabelTotalJumlahHarga.equals(" ")) {
                    if (totaljumlahdisc > 0) bCetakTotalJumlahDisc = true;
                    else bCetakTotalJumlahDisc = false;
                }
                else
                {
                    bCetakTotalJumlahDisc = false;
                }
            }
            else
            {
                bCetakTotalJumlahDisc = false;
            }

            Log.e("PRINT TEXT",""+bCetakTotalJumlahDisc);
            if (bCetakTotalJumlahDisc)
            {
                deskripsi += Utils.rataKiri(" ", xLabel) +
                        Utils.rataKiri(LabelTotalJumlahHarga, xSisaToko) + ":" +
                        Utils.rataKanan(Utils.formatCur(totaljumlahharga), iJUMLAHHARGA_WIDTH) + sendLFPerRow;

                deskripsi += Utils.rataKiri(" ", xLabel) +
                        Utils.rataKiri(LabelTotalJumlahDisc, xSisaToko) + ":" +
                        Utils.rataKanan("("+Utils.formatCur(totaljumlahdisc)+")", iJUMLAHHARGA_WIDTH) + sendLFPerRow;

                deskripsi += sep + sendLFPerRow;
            }

            String strSatuan = "";
            if (alSatuanK.size() == 1) {
                if (cccHargaSatuan ==0)
                    strSatuan = " " + (String) alSatuanK.get(0);
            }

            // subtotal
            if (tambah_bSubTotal)
                deskripsi += Utils.rataKanan( Utils.formatQty(totalqty) + strSatuan, xSelisih) +
                        Utils.rataKiri(" ", xLabel - xSelisih) +
                        Utils.rataKiri(LabelSUBTOTAL, xSisaToko) + ":" +
                        Utils.rataKanan(Utils.formatCur(tambah_SubTotal), iJUMLAHHARGA_WIDTH) + sendLFPerRow;

            // diskon
            if (tambah_bDiskon) {
                String sTambahDiskon = LabelDISKON;
                // The discount text is added only when it contains "%", so a fixed amount shows
                // just the label.
                sTambahDiskon += tambah_Diskon.indexOf("%")<0?"":" "+tambah_Diskon;
                deskripsi += Utils.rataKiri(" ", xLabel) +
                        Utils.rataKiri(sTambahDiskon, xSisaToko) + ":" +
                        Utils.rataKanan("("+Utils.formatCur(tambah_DiskonRp)+")", iJUMLAHHARGA_WIDTH) + sendLFPerRow;
            }

            // pajak
            if (tambah_bPajak)
                deskripsi += Utils.rataKiri(" ", xLabel) +
                        Utils.rataKiri(LabelPAJAK + (tambah_bInclusive ? " " + LabelINCLUSIVE : "") + " " + Utils.formatPersen(tambah_PajakPersen) + "%", xSisaToko) + ":" +
                        Utils.rataKanan(Utils.formatCur(tambah_PajakRp), iJUMLAHHARGA_WIDTH) + sendLFPerRow;

            // pajak 2
            if (tambah_bPajak2)
                deskripsi += Utils.rataKiri(" ", xLabel) +
                        Utils.rataKiri(LabelPAJAK2 + " " + Utils.formatPersen(tambah_Pajak2Persen) + "%", xSisaToko) + ":" +
                        Utils.rataKanan(Utils.formatCur(tambah_Pajak2Rp), iJUMLAHHARGA_WIDTH) + sendLFPerRow;

            if (tambah_bOngkir)
                deskripsi += Utils.rataKiri(" ", xLabel) +
                        Utils.rataKiri(LabelONGKIR, xSisaToko) + ":" +
                        Utils.rataKanan(Utils.formatCur(tambah_Ongkir), iJUMLAHHARGA_WIDTH) + sendLFPerRow;

            if (tambah_bLainLain)
                deskripsi += Utils.rataKiri(" ", xLabel) +
                        Utils.rataKiri(tambah_LabelLainLain, xSisaToko) + ":" +
                        Utils.rataKanan(Utils.formatCur(tambah_LainLain), iJUMLAHHARGA_WIDTH) + sendLFPerRow;

            // total
            deskripsi += (!tambah_bSubTotal ? Utils.rataKanan(Utils.formatQty(totalqty) + strSatuan, xSelisih) : "") +
                    ((!LabelTOTAL.equals("---") && !LabelTOTAL.equals(" ")) ?
                            (Utils.rataKiri(" ", xLabel - (tambah_bSubTotal ? 0 : xSelisih)) +
                                    Utils.rataKiri(LabelTOTAL, xSisaToko) + ":" +
                                    Utils.rataKanan(Utils.formatCur(total), iJUMLAHHARGA_WIDTH))
                            :
                            (Utils.rataKiri(" ", xLabel - (tambah_bSubTotal ? 0 : xSelisih)) +
                                    Utils.rataKiri(" ", xSisaToko) + " " +
                                    Utils.rataKanan( " ", iJUMLAHHARGA_WIDTH))

                    ) + sendLFPerRow;

            if ((!LabelBAYAR.equals("---"))&& (!LabelBAYAR.equals(" "))) {
                deskripsi += Utils.rataKiri(" ", xLabel) +
                        Utils.rataKiri(LabelBAYAR, xSisaToko) + ":" +
                        Utils.rataKanan(Utils.formatCur(bayar), iJUMLAHHARGA_WIDTH) + sendLFPerRow;
            }


            String labelKembali = LabelKEMBALI;
            if ((!labelKembali.equals("---"))&& (!labelKembali.equals(" "))) {
                // Change is shown when it has the total's sign or is zero, so an exact payment
                // prints a zero change row.
                boolean bValid = false;
                if (total>=0)
                {
                    if (kembali>=0 && sisa<=0) bValid = true;
                }
                else
                {
                    if (kembali<=0 && sisa>=0) bValid = true;
                }

                if ( bValid) {
                    deskripsi += Utils.rataKiri(" ", xLabel) +
                            Utils.rataKiri(labelKembali, xSisaToko) + ":" +
                            Utils.rataKanan(Utils.formatCur(kembali), iJUMLAHHARGA_WIDTH) + sendLFPerRow;
                }
            }

            String labelSisa = LabelSISA;
            if ((!labelSisa.equals("---"))&& (!labelSisa.equals(" ")))
            {
                boolean bValid = false;
                // The remaining-balance row only prints when it is nonzero and has the same sign
                // as the total.
                if (total>=0)
                {
                    if (sisa>0) bValid = true;
                }
                else
                {
                    if (sisa<0) bValid = true;
                }
                if ( bValid)
                    deskripsi += Utils.rataKiri(" ", xLabel) +
                            Utils.rataKiri(labelSisa, xSisaToko) + ":" +
                            Utils.rataKanan(Utils.formatCur(sisa), iJUMLAHHARGA_WIDTH) + sendLFPerRow;
            }

            boolean bWatermarkLunas = false;

            // Paid in full when the payment reaches the total, mirrored for negative totals. For
            // example, total -100 with payment -100 counts as paid.
            if ( (total>=0 && bayar>=total)
                    || (total<0 && bayar<=total)
                    ) bWatermarkLunas = true;

            if ( bWatermarkLunas) {
                if ( GlobalVars.SETTINGLAIN_JANGANTAMPILWATERMARKLUNAS == false)
                {
                    String sLunas = getResources().getString(R.string.label_daftarnota_lunas).toUpperCase();
                    deskripsi += Utils.rataKanan(sLunas, sep.length()) + sendLFPerRow;
                }
            }
        }

        // CETAK: CATATAN
        if (!Catatan.isEmpty())
        {
            deskripsi += CRLF + LabelCatatan + ": " + Catatan;
        }

        // The whole body goes to the printer as one message.
        mService.sendMessage(Utils.encodeNonAscii(deskripsi), "");

        mService.write(PrinterCommands.FEED_LINE);

        // The footer is centered. Alignment is not set back to left afterwards.
        if (!catatankaki.isEmpty()) {
            mService.write (PrinterCommands.ESC_ALIGN_CENTER );
            mService.sendMessage(Utils.encodeNonAscii(catatankaki + CRLF), "");
        }

        mService.write(PrinterCommands.FEED_LINE);
        mService.write(PrinterCommands.FEED_LINE);

        if (autoCutter)
            mService.write(PrinterCommands.FEED_PAPER_AND_CUT);

        dbhelper.close();

        // Reached only when the whole receipt has been sent. The early returns above skip it.
        updateCetak();
    }


}

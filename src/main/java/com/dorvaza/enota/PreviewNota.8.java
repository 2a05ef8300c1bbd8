package com.dorvaza.enota;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;

import com.dorvaza.enota.bluetooth.BluetoothHandler;
import com.dorvaza.enota.bluetooth.PrinterCommands;
import com.dorvaza.enota.mod.DBHelper;
import com.dorvaza.enota.mod.GlobalVars;
import com.dorvaza.enota.mod.Utils;
import com.zj.btsdk.BluetoothService;
import com.zj.btsdk.PrintPic;

import java.io.File;
import pub.devrel.easypermissions.EasyPermissions;

public class PreviewNota extends AppCompatActivity implements EasyPermissions.PermissionCallbacks, BluetoothHandler.HandlerInterface {
    public String _no;

    /**
     * HARGA_TAMPIL and HARGA_SEMBUNYI are the only two values setHargaTampilSembunyi acts on.
     */
    int HARGA_TAMPIL = 1;
    int HARGA_SEMBUNYI = -1;

    TextView lblKertas;

    TextView btnHargaTampil, btnHargaSembunyi;
    ImageView imgHargaTampil, imgHargaSembunyi;
    MenuItem mnuPreviewA4;

    /**
     * These are column names read from tbjual in BacaTambahan.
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

    Cursor cursor = null;

    DBHelper dbhelper = null;
    SQLiteDatabase db = null;

    private BluetoothService mService = null;
    private boolean isPrinterReady = false;

    /**
     * tambah_bSubTotal becomes true only when at least one extra charge is enabled.
     */
    boolean tambah_bSubTotal = false;
    double tambah_SubTotal = 0;

    boolean tambah_bDiskon = false;
    String tambah_Diskon = "";
    double tambah_DiskonRp = 0;

    boolean tambah_bPajak = false;
    boolean tambah_bInclusive = false;
    double tambah_PajakPersen = 0, tambah_PajakRp = 0;

    boolean tambah_bPajak2 = false;
    double tambah_Pajak2Persen = 0, tambah_Pajak2Rp = 0;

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

    /**
     * htambahtotal is the number of extra rows under the items, subtotal included. htambahvarian
     * is the number of items with variants.
     */
    int htambahtotal = 0;
    int htambahvarian = 0;

    boolean bSembunyiHarga = false;

    public void printImage() {
        // Printing runs only when the printer is ready and the printer type is ESC/P. Otherwise
        // nothing is sent.
        if (!isPrinterReady) {
            return;
        }
        if (GlobalVars.TIPE_PRINTER == GlobalVars.PRINTER_ESCP) {
            PrintPic pg = new PrintPic();
            // The canvas is sized from GlobalVars.SETTINGLAIN_PANJANGLOGOSTRUK before the logo is
            // drawn at 0,0.
            pg.initCanvas(GlobalVars.SETTINGLAIN_PANJANGLOGOSTRUK);
            pg.initPaint();
            File fileLogo = new File(this.getExternalFilesDir(null).getPath() + "/Pictures/logo.png");

            // A missing logo is skipped silently, so nothing is printed and no error is raised.
            if (fileLogo.exists()) {
                pg.drawImage(0, 0, this.getExternalFilesDir(null).getPath() + "/Pictures/logo.png");

                Log.e("PrintImage", "W = " + pg.bm.getWidth() + " --- H = " + pg.bm.getHeight());

                // The bitmap goes through Utils.menjadiHitamPutih before printDraw encodes it, so
                // the printed data comes from the converted image, not the original file.
                pg.bm = Utils.menjadiHitamPutih(pg.bm);

                byte[] data = pg.printDraw();
                // Center alignment is sent before the image bytes so that it applies to the image.
                // Reversing these two writes would print the image with the previous alignment.
                mService.write(PrinterCommands.ESC_ALIGN_CENTER);
                mService.write(data);
            }
        }
    }

    private void requestBluetooth() {
        if (mService != null) {
            // The request only appears when a BluetoothService exists and Bluetooth is off. The
            // result comes back under request code 2.
            if (!mService.isBTopen()) {
                Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableIntent, 2);
            }
        }
    }

    private void BacaLabel() {
        // The helper, database and cursor are kept in fields rather than locals.
        dbhelper = new DBHelper(this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
        db = dbhelper.getWritableDatabase();

        cursor = db.rawQuery("SELECT * FROM tbsetting", null);

        // Only the first tbsetting row is used. Each label starts from its string resource and is
        // replaced only when the stored column is non-empty.
        if(cursor != null && cursor.moveToFirst()) {
            String dbCat;
            dbCat = cursor.getString(cursor.getColumnIndexOrThrow("LabelNoNota"));
            LabelNoNota = getResources().getString(R.string.preview_nonota);
            if (!dbCat.isEmpty()) {
                LabelNoNota = dbCat;
            }

            dbCat = cursor.getString(cursor.getColumnIndexOrThrow("LabelTanggal"));
            LabelTanggal = getResources().getString(R.string.preview_tanggal);
            if (!dbCat.isEmpty()) {
                LabelTanggal = dbCat;
            }

            dbCat = cursor.getString(cursor.getColumnIndexOrThrow("LabelKepadaYth"));
            LabelKepadaYth = getResources().getString(R.string.preview_kepadayth);
            if (!dbCat.isEmpty()) {
                LabelKepadaYth = dbCat;
            }

            dbCat = cursor.getString(cursor.getColumnIndexOrThrow("LabelNO"));
            LabelNO = getResources().getString(R.string.preview_nobaris);
            if (!dbCat.isEmpty()) {
                LabelNO = dbCat;
            }

            dbCat = cursor.getString(cursor.getColumnIndexOrThrow("LabelBANYAKNYA"));
            LabelBANYAKNYA = getResources().getString(R.string.preview_banyaknya);
            if (!dbCat.isEmpty()) {
                LabelBANYAKNYA = dbCat;
            }

            dbCat = cursor.getString(cursor.getColumnIndexOrThrow("LabelNAMABARANG"));
            LabelNAMABARANG = getResources().getString(R.string.preview_namabarang);
            if (!dbCat.isEmpty()) {
                LabelNAMABARANG = dbCat;
            }

            dbCat = cursor.getString(cursor.getColumnIndexOrThrow("LabelHARGA"));
            LabelHARGA = getResources().getString(R.string.preview_harga);
            if (!dbCat.isEmpty()) {
                LabelHARGA = dbCat;
            }

            dbCat = cursor.getString(cursor.getColumnIndexOrThrow("Labeldisc"));
            Labeldisc = getResources().getString(R.string.label_disc);
            if (!dbCat.isEmpty()) {
                Labeldisc = dbCat;
            }

            dbCat = cursor.getString(cursor.getColumnIndexOrThrow("LabelJUMLAH"));
            LabelJUMLAH = getResources().getString(R.string.preview_jumlah);
            if (!dbCat.isEmpty()) {
                LabelJUMLAH = dbCat;
            }

            //Total Jumlah Harga & Jumlah Disc tdk ada di tbSetting
            LabelTotalJumlahHarga = getResources().getString(R.string.preview_totaljumlahharga);
            LabelTotalJumlahDisc = getResources().getString(R.string.preview_totaljumlahdisc);

            // SettingLain holds extra labels as "|TAG=value|" segments, which are parsed below.
            String mStrSettingLain = cursor.getString(cursor.getColumnIndexOrThrow("SettingLain"));

            String searchKey = "";
            String strLabel = "";
            String strValue = "";

            //Label Total Jumlah Harga
            searchKey = "|" + GlobalVars.TAG_SETTINGLAIN_LABELTOTALJUMLAHHARGA + "=";
            if (mStrSettingLain.contains(searchKey)) {
                // The value runs from just after "|TAG=" to the next "|". For example, "|TAG=Total
                // Harga|X=1|" gives "Total Harga". The value must be followed by a closing "|".
                strValue = mStrSettingLain.substring(mStrSettingLain.indexOf(searchKey));
                strLabel = strValue.replace(searchKey, "");
                strLabel = strLabel.substring(0, strLabel.indexOf("|"));
                if (!strLabel.isEmpty())
                    LabelTotalJumlahHarga = strLabel;
            }
            //Label Total Jumlah Disc
            searchKey = "|" + GlobalVars.TAG_SETTINGLAIN_LABELTOTALJUMLAHDISC + "=";
            if (mStrSettingLain.contains(searchKey)) {
                strValue = mStrSettingLain.substring(mStrSettingLain.indexOf(searchKey));
                strLabel = strValue.replace(searchKey, "");
                strLabel = strLabel.substring(0, strLabel.indexOf("|"));
                if (!strLabel.isEmpty())
                    LabelTotalJumlahDisc = strLabel;
            }

            dbCat = cursor.getString(cursor.getColumnIndexOrThrow("LabelSUBTOTAL"));
            LabelSUBTOTAL = getResources().getString(R.string.preview_subtotal);
            if (!dbCat.isEmpty()) {
                LabelSUBTOTAL = dbCat;
            }

            dbCat = cursor.getString(cursor.getColumnIndexOrThrow("LabelDISKON"));
            LabelDISKON = getResources().getString(R.string.preview_diskon);
            if (!dbCat.isEmpty()) {
                LabelDISKON = dbCat;
            }

            dbCat = cursor.getString(cursor.getColumnIndexOrThrow("LabelPAJAK"));
            LabelPAJAK = getResources().getString(R.string.preview_pajak);
            if (!dbCat.isEmpty()) {
                LabelPAJAK = dbCat;
            }

            dbCat = cursor.getString(cursor.getColumnIndexOrThrow("LabelINCLUSIVE"));
            LabelINCLUSIVE = getResources().getString(R.string.preview_inclusive);
            if (!dbCat.isEmpty()) {
                LabelINCLUSIVE = dbCat;
            }

            dbCat = cursor.getString(cursor.getColumnIndexOrThrow("LabelPAJAK2"));
            LabelPAJAK2 = getResources().getString(R.string.preview_pajak2);
            if (!dbCat.isEmpty()) {
                LabelPAJAK2 = dbCat;
            }

            dbCat = cursor.getString(cursor.getColumnIndexOrThrow("LabelONGKIR"));
            LabelONGKIR = getResources().getString(R.string.preview_ongkir);
            if (!dbCat.isEmpty()) {
                LabelONGKIR = dbCat;
            }

            dbCat = cursor.getString(cursor.getColumnIndexOrThrow("LabelTOTAL"));
            LabelTOTAL = getResources().getString(R.string.preview_total);
            if (!dbCat.isEmpty()) {
                LabelTOTAL = dbCat;
            }

            dbCat = cursor.getString(cursor.getColumnIndexOrThrow("LabelBAYAR"));
            LabelBAYAR = getResources().getString(R.string.preview_bayar);
            if (!dbCat.isEmpty()) {
                LabelBAYAR = dbCat;
            }

            dbCat = cursor.getString(cursor.getColumnIndexOrThrow("LabelSISA"));
            LabelSISA = getResources().getString(R.string.preview_sisa);
            if (!dbCat.isEmpty()) {
                LabelSISA = dbCat;
            }

            dbCat = cursor.getString(cursor.getColumnIndexOrThrow("LabelKEMBALI"));
            LabelKEMBALI = getResources().getString(R.string.preview_kembali);
            if (!dbCat.isEmpty()) {
                LabelKEMBALI = dbCat;
            }

            dbCat = cursor.getString(cursor.getColumnIndexOrThrow("LabelTotalQty"));
            LabelTotalQty = getResources().getString(R.string.preview_totalqty);
            if (!dbCat.isEmpty()) {
                LabelTotalQty = dbCat;
            }

            dbCat = cursor.getString(cursor.getColumnIndexOrThrow("LabelHormatKami"));
            LabelHormatKami = getResources().getString(R.string.preview_hormatkami);
            if (!dbCat.isEmpty()) {
                LabelHormatKami = dbCat;
            }

            dbCat = cursor.getString(cursor.getColumnIndexOrThrow("LabelTandaTerima"));
            LabelTandaTerima = getResources().getString(R.string.preview_tandaterima);
            if (!dbCat.isEmpty()) {
                LabelTandaTerima = dbCat;
            }
            dbCat = cursor.getString(cursor.getColumnIndexOrThrow("LabelCatatan"));
            LabelCatatan = getResources().getString(R.string.preview_catatan);
            if (!dbCat.isEmpty()) {
                LabelCatatan = dbCat;
            }
        }
    }

    private void BacaTambahan() {
        SQLiteDatabase writableDatabase = new DBHelper(this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION).getWritableDatabase();

        htambahtotal = 0;

        tambah_bSubTotal = false;
        tambah_LabelLainLain = getResources().getString(R.string.preview_lainlain);

        // BacaTambahan reloads the extra-charge settings for nota _no. Only tbjual's first
        // matching row is read. If no row matches, the tambah_ values keep whatever they held
        // before. Only htambahtotal and tambah_bSubTotal are reset.
        Cursor cursor1 = writableDatabase.rawQuery("SELECT * FROM tbjual WHERE _no=?", new String[]{String.valueOf(_no)});
        if(cursor1 != null) {
            if (cursor1.moveToFirst()) {
                tambah_SubTotal = cursor1.getDouble(cursor1.getColumnIndexOrThrow(FIELD_SUBTOTAL));

                tambah_bDiskon = cursor1.getInt(cursor1.getColumnIndexOrThrow(FIELD_bDISKON)) == 1 ? true : false;
                tambah_Diskon = cursor1.getString(cursor1.getColumnIndexOrThrow(FIELD_DISKON));
                tambah_DiskonRp = cursor1.getDouble(cursor1.getColumnIndexOrThrow(FIELD_DISKONRP));
                // htambahtotal counts one row for each enabled charge: diskon, pajak, pajak2,
                // ongkir and lain-lain. A disabled charge still has its amounts loaded but adds no
                // row.
                if (tambah_bDiskon) htambahtotal++;

                tambah_bPajak = cursor1.getInt(cursor1.getColumnIndexOrThrow(FIELD_bPAJAK)) == 1 ? true : false;
                tambah_bInclusive = cursor1.getInt(cursor1.getColumnIndexOrThrow(FIELD_bINCLUSIVE)) == 1 ? true : false;
                tambah_PajakPersen = cursor1.getDouble(cursor1.getColumnIndexOrThrow(FIELD_PAJAKPERSEN));
                tambah_PajakRp = cursor1.getDouble(cursor1.getColumnIndexOrThrow(FIELD_PAJAKRP));
                if (tambah_bPajak) htambahtotal++;

                tambah_bPajak2 = cursor1.getInt(cursor1.getColumnIndexOrThrow(FIELD_bPAJAK2)) == 1 ? true : false;
                tambah_Pajak2Persen = cursor1.getDouble(cursor1.getColumnIndexOrThrow(FIELD_PAJAK2PERSEN));
                tambah_Pajak2Rp = cursor1.getDouble(cursor1.getColumnIndexOrThrow(FIELD_PAJAK2RP));
                if (tambah_bPajak2) htambahtotal++;

                tambah_bOngkir = cursor1.getInt(cursor1.getColumnIndexOrThrow(FIELD_bONGKIR)) == 1 ? true : false;
                tambah_Ongkir = cursor1.getDouble(cursor1.getColumnIndexOrThrow(FIELD_ONGKIR));
                if (tambah_bOngkir) htambahtotal++;

                tambah_bLainLain = cursor1.getInt(cursor1.getColumnIndexOrThrow(FIELD_bLAINLAIN)) == 1 ? true : false;
                String dbCat = cursor1.getString(cursor1.getColumnIndexOrThrow(FIELD_LABELLAINLAIN));
                // An empty custom label keeps the default lain-lain text set above.
                if (!dbCat.isEmpty()) {
                    tambah_LabelLainLain = dbCat;
                }

                tambah_LainLain = cursor1.getDouble(cursor1.getColumnIndexOrThrow(FIELD_LAINLAIN));
                if (tambah_bLainLain) htambahtotal++;

                // one more row for the subtotal line when any extra charge is shown
                if (htambahtotal > 0) {
                    // For example, diskon and ongkir enabled give 2 + 1 = 3 rows. With nothing
                    // enabled, the count stays 0 and no subtotal row is shown.
                    htambahtotal = htambahtotal + 1;
                    tambah_bSubTotal = true;
                }
            }
        }
        cursor1.close();

        htambahvarian = 0;
        // GROUP BY UrutanItem returns one row per item, so htambahvarian counts items that have at
        // least one variant, not variant rows. For example, item 1 with three variants and item 2
        // with one variant give 2.
        cursor1 = writableDatabase.rawQuery("SELECT * FROM tbjualitemvarian WHERE _no=? GROUP BY UrutanItem", new String[]{String.valueOf(_no)});
        if(cursor1 != null) {
            if (cursor1.moveToFirst()) {
                do {
                    htambahvarian++;
                } while (cursor1.moveToNext());
            }
        }
        cursor1.close();
    }

    private boolean openCashDrawer() {
        // Buka Cash Drawer ESC/POS
        int[] buka = {27, 112, 0, 50, 250};
        byte[] data = intArrayToByteArray(buka);
        mService.write(data);
        return true;
    }

    private byte[] intArrayToByteArray(int[] buka) {
        byte[] buka2 = new byte[buka.length];
        for (int i = 0; i < buka.length; i++) {
            // Masking keeps the low 8 bits. The cast turns 250 into the signed byte -6, which is
            // still sent as 0xFA.
            buka2[i] = (byte) (buka[i] & 0xff);
        }
        return buka2;
    }

    /**
     * setHargaTampilSembunyi takes HARGA_TAMPIL (1) to show prices or HARGA_SEMBUNYI (-1) to hide
     * them. Any other value changes neither the flag nor the preference, but the preview is still
     * reloaded.
     */
    void setHargaTampilSembunyi(int tipe) {
        if (tipe == HARGA_TAMPIL) { // Harga Tampil
            bSembunyiHarga = false;
            // The preference is saved before the preview fragment is rebuilt below.
            Utils.simpanPreferences(PreviewNota.this, GlobalVars.PREF_SEMBUNYIHARGA, bSembunyiHarga);
            imgHargaSembunyi.setVisibility(View.INVISIBLE);
            btnHargaSembunyi.setVisibility(View.INVISIBLE);
            imgHargaTampil.setVisibility(View.VISIBLE);
            btnHargaTampil.setVisibility(View.VISIBLE);
        } else if (tipe == HARGA_SEMBUNYI) {
            bSembunyiHarga = true;
            Utils.simpanPreferences(PreviewNota.this, GlobalVars.PREF_SEMBUNYIHARGA, bSembunyiHarga);
            imgHargaSembunyi.setVisibility(View.VISIBLE);
            btnHargaSembunyi.setVisibility(View.VISIBLE);
            imgHargaTampil.setVisibility(View.INVISIBLE);
            btnHargaTampil.setVisibility(View.INVISIBLE);
        }
        // Any exception here, such as mnuPreviewA4 not yet assigned, is caught and ignored. The
        // label and the preview then stay unchanged.
        try {
            // The checked state of the A4 menu item decides the layout: PreviewA4 when checked,
            // PreviewStruk otherwise.
            if (mnuPreviewA4.isChecked() == true) {
                loadFragment(new PreviewA4());
                lblKertas.setText(getResources().getString(R.string.menu_previewa4));
            } else {
                loadFragment(new PreviewStruk());
                lblKertas.setText(getResources().getString(R.string.menu_previewstruk));
            }
        } catch (Exception e) {

        }
    }


}

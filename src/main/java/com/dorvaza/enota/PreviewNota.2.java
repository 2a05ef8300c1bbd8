package com.dorvaza.enota;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.dorvaza.enota.bluetooth.BluetoothHandler;
import com.dorvaza.enota.mod.DBHelper;
import com.dorvaza.enota.mod.GlobalVars;
import com.dorvaza.enota.mod.PopupBayar;
import com.dorvaza.enota.mod.Utils;

import java.io.File;
import pub.devrel.easypermissions.EasyPermissions;

public class PreviewNota extends AppCompatActivity implements
        EasyPermissions.PermissionCallbacks, BluetoothHandler.HandlerInterface {

    static String sep = "";
    MenuItem mnuPreviewA4, mnuPreviewStruk, mnuSharePDF, mnuSharePic;
    MenuItem mnuPrint, mnuChatWA, mnuBayar;
    PopupBayar popupBayar;
    TextView lblKertas;
    TextView lblStatus;

    /* Penanda data utama */
    public String _no, _kodecabang;

    /* Penanda proses print nota */
    boolean bResumeTampilIklan = false;

    /* DB Utama */
    DBHelper dbhelper = null;
    SQLiteDatabase db = null;

    /* Variable Total & jumlah cetak */
    double total = 0;
    double sisa = 0;
    int jumlah_cetak = 0;

    /* Variable utk lanjut cetak */
    int IDLE = 0;

    /**
     * Pending action after the payment step: IDLE (0) means none, 1 is print, 2 is share PDF and 3
     * is share picture. A second entry into the same menu case while this is non-IDLE skips the
     * payment check.
     */
    int iLanjutCetak = IDLE;
    int tempLanjut = IDLE;

    String tipeKertas = "";
    String WA_Nama = "";
    String WA_Telepon = "";

    Utils.InterfaceFragmentPreviewNota interfaceFragmentPreviewNota;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                finish();

                return true;
            // menu preview
            case R.id.mnuPreviewA4:
                tipeKertas = "A4";
                lblStatus.setVisibility(View.GONE);
                mnuPreviewA4.setChecked(true);
                Utils.SimpanSetting(this, "PilihKertas", tipeKertas);
                loadFragment(new PreviewA4());
                lblKertas.setText(getResources().getString(R.string.menu_previewa4));

                return true;
            case R.id.mnuPreviewStruk:
                tipeKertas = "Struk";
                // The status label is shown only when it has text.
                if (lblStatus.getText().toString().isEmpty())
                    lblStatus.setVisibility(View.GONE);
                else
                    lblStatus.setVisibility(View.VISIBLE);
                mnuPreviewStruk.setChecked(true);
                Utils.SimpanSetting(this, "PilihKertas", tipeKertas);
                loadFragment(new PreviewStruk());
                lblKertas.setText(getResources().getString(R.string.menu_previewstruk));
                // new char[n] is filled with '\0', and each one becomes a dash. A line width of 32
                // gives a 32-dash separator. Because sep is static, it is shared by every
                // instance.
                sep = new String(new char[GlobalVars.SETTING_JUMLAHKARAKTER_PERBARIS]).replace("\0", "-");

                return true;
            // chat WA
            case R.id.mnuChatWA:
                if (!WA_Telepon.isEmpty())
                    Utils.openWhatsApp(this, WA_Telepon, "Hi, " + WA_Nama);

                return true;
            // proses print nota
            case R.id.mnuPrint:
                // The first press records the action, and doPreferensiBayar may stop here. When
                // the payment popup later replays this item with iLanjutCetak already set, the
                // else branch resets it to IDLE and the output runs without asking for payment
                // again.
                if (iLanjutCetak == IDLE) {
                    iLanjutCetak = 1;
                    if (doPreferensiBayar()) return true;
                } else
                    iLanjutCetak = IDLE;

                // The checked paper menu item, not tipeKertas, decides between A4 and struk
                // output.
                if (mnuPreviewA4.isChecked()) {//A4
                    if (Utils.bacaPreferences(this, GlobalVars.PREF_JANGANTAMPILPESANPRINTA4)) {
                        // This marks that an interstitial was requested before printing.
                        if (cekTampilIklan()) {
                            loadAds_Interstitial(false);
                            bResumeTampilIklan = true;
                        }
                        updateCetak();
                        printDocument();
                    } else {
                        if (jumlah_cetak == 0) {//print pertama kali
                            Utils.KonfirmCetak(this, 0, value -> {
                                if (value) {
                                    if (cekTampilIklan()) {
                                        loadAds_Interstitial(false);
                                        bResumeTampilIklan = true;
                                    }
                                    updateCetak();
                                    printDocument();
                                }
                            });
                        } else {
                            if (cekTampilIklan()) {
                                loadAds_Interstitial(false);
                                bResumeTampilIklan = true;
                            }
                            updateCetak();
                            printDocument();
                        }
                    }
                } else { // struk
                    // Struk text is sent only when setupBluetooth reports success.
                    if (setupBluetooth()) {//print Struk
                        printText();
                    }
                }

                return true;
            // proses share PDF
            case R.id.mnuSharePDF:
                if (iLanjutCetak == IDLE) {
                    iLanjutCetak = 2;
                    if (doPreferensiBayar()) return true;
                } else
                    iLanjutCetak = IDLE;

                if (Utils.bacaPreferences(this, GlobalVars.PREF_JANGANTAMPILPESANSHAREPDF)) {
                    if (cekTampilIklan()) {
                        loadAds_Interstitial(false);
                        bResumeTampilIklan = true;
                    }
                    updateCetak();
                    sharePDF();
                } else {
                    if (jumlah_cetak == 0) {//print pertama kali
                        Utils.KonfirmCetak(this, 1, value -> {
                            if (value) {
                                if (cekTampilIklan()) {
                                    loadAds_Interstitial(false);
                                    bResumeTampilIklan = true;
                                }
                                updateCetak();
                                sharePDF();
                            }
                        });
                    } else {
                        if (cekTampilIklan()) {
                            loadAds_Interstitial(false);
                            bResumeTampilIklan = true;
                        }
                        updateCetak();
                        sharePDF();
                    }
                }

                return true;
            // proses share pic JPG
            case R.id.mnuSharePic:
                if (iLanjutCetak == IDLE) {
                    iLanjutCetak = 3;
                    if (doPreferensiBayar()) return true;
                } else
                    iLanjutCetak = IDLE;

                if (Utils.bacaPreferences(this, GlobalVars.PREF_JANGANTAMPILPESANSHAREPDF)) {
                    if (cekTampilIklan()) {
                        loadAds_Interstitial(false);
                        bResumeTampilIklan = true;
                    }
                    updateCetak();
                    interfaceFragmentPreviewNota.SharePic();
                } else {
                    if (jumlah_cetak == 0) {//print pertama kali
                        Utils.KonfirmCetak(this, 2, value -> {
                            if (value) {
                                if (cekTampilIklan()) {
                                    loadAds_Interstitial(false);
                                    bResumeTampilIklan = true;
                                }
                                updateCetak();
                                interfaceFragmentPreviewNota.SharePic();
                            }
                        });
                    } else {
                        if (cekTampilIklan()) {
                            loadAds_Interstitial(false);
                            bResumeTampilIklan = true;
                        }
                        updateCetak();
                        interfaceFragmentPreviewNota.SharePic();
                    }
                }

                return true;
            case R.id.mnuBayar:
                // Payment is allowed for a note with no branch code, a note from this device's
                // branch, or when the owner flag is "1". Otherwise the action is refused with a
                // toast.
                if (_kodecabang.isEmpty() || GlobalVars.SETTING_KODECABANG.equals(_kodecabang) ||
                        MainActivity.getPemilikUsaha.equals("1"))
                    tampilPopupBayar();
                else {
                    Toast.makeText(this, getResources().getString(R.string
                            .cabang_tidakbisahapus_cabanglain), Toast.LENGTH_LONG).show();

                    return false;
                }

                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    // proses share pdf
    private void sharePDF() {
        if (mnuPreviewA4.isChecked())
            createPdfA4();
        else
            createPdfStruk();
        // sharePDF always shares this fixed path, so the create methods above must write nota.pdf
        // here.
        File outputFile = new File(getExternalFilesDir(null), File.separator + Environment.DIRECTORY_DOCUMENTS + "/nota.pdf");
        Intent share = new Intent();
        share.setAction(Intent.ACTION_SEND);
        share.setType("application/pdf");
        // getUriForFile throws when the authority or the path is not covered by the app's
        // FileProvider configuration.
        share.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getApplicationContext(),
                getPackageName() + ".fileprovider", outputFile));
        startActivity(Intent.createChooser(share, getResources().getString(R.string.share_using)));
    }

    // update cetak
    private void updateCetak() {
        // tambah informasi cetak + set buploud ke 0
        dbhelper = new DBHelper(this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
        db = dbhelper.getWritableDatabase();
        // This matches on _no. If no row matches, nothing changes, but jumlah_cetak still
        // increments.
        db.execSQL("UPDATE tbjual SET Cetak=Cetak+1, bUpload=0 WHERE _no=?", new Object[]{_no});
        db.close();

        // Only the first print in this activity marks the list dirty. After jumlah_cetak rises
        // above 0, the confirmation dialog is no longer shown.
        if (jumlah_cetak == 0)
            DaftarNota.isDirty = true;

        jumlah_cetak++;
    }

    // popup bayar
    private void tampilPopupBayar() {
        popupBayar = new PopupBayar();
        popupBayar.TampilPopupBayar(this, "tbjual", _no, new PopupBayar.ListenerPopupBayar() {
            @Override
            public void onReturnValue(boolean value) {
                if (value) {
                    if (mnuPreviewA4.isChecked()) {//A4
                        loadFragment(new PreviewA4());
                        lblKertas.setText(getResources().getString(R.string.menu_previewa4));
                    } else {//struk
                        loadFragment(new PreviewStruk());
                        lblKertas.setText(getResources().getString(R.string.menu_previewstruk));
                    }

                    DaftarNota.isDirty = true;
                    // These locals shadow the sisa and total fields, so the fields are not updated
                    // here.
                    double sisa = interfaceFragmentPreviewNota.getSisa();
                    double total = interfaceFragmentPreviewNota.getTotal();

                    // A normal sale counts as settled when sisa is 0 or below. A negative (return)
                    // total counts as settled when sisa is 0 or above. For example, total 100000
                    // with sisa 0 replays the action, while sisa 20000 drops it.
                    if ((total >= 0 && sisa <= 0) || (total < 0 && sisa >= 0)) {
                        // tempLanjut selects which menu action to replay. Any value other than 1,
                        // 2 or 3 replays nothing and leaves iLanjutCetak unchanged.
                        if (tempLanjut == 1) {//print
                            iLanjutCetak = tempLanjut;
                            onOptionsItemSelected(mnuPrint);
                        } else if (tempLanjut == 2) {//share PDF
                            iLanjutCetak = tempLanjut;
                            onOptionsItemSelected(mnuSharePDF);
                        } else if (tempLanjut == 3) {//share pic
                            iLanjutCetak = tempLanjut;
                            onOptionsItemSelected(mnuSharePic);
                        }
                    } else
                        iLanjutCetak = IDLE;
                } else
                    iLanjutCetak = IDLE;
            }

            @Override
            public void onDeleteItem() {
                // Deleting an item changes the totals, so they are reread and the list is marked
                // for refresh.
                interfaceFragmentPreviewNota.BacaTotal();
                DaftarNota.isDirty = true;
            }
        });
    }

    // print A4 PDF
    public void printDocument() {
        // The job is named after the app, and the content comes from MyPrintPDFAdapter.
        PrintManager printManager = (PrintManager) this.getSystemService(Context.PRINT_SERVICE);
        PrintAttributes.Builder builder = new PrintAttributes.Builder();
        builder.setMediaSize(PrintAttributes.MediaSize.NA_LETTER);
        printManager.print(getString(R.string.app_name) + " A4 PDF", new MyPrintPDFAdapter(this), builder.build());
    }
}

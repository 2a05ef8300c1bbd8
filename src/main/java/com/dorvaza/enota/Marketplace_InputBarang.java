/*
 * Edits the marketplace data of one stock item, keyed by the NamaBarang and Satuan extras, and
 * stores it as JSON text in the _mp_ column of tbbarang. isiForm fills the form either from that
 * saved JSON or from a product JSON picked in Marketplace_ListProduct. It also queues product and
 * variant photos, which the BACKGROUNDCLOUD_LoadFoto and BACKGROUNDCLOUD_LoadFotoVarian tasks
 * download one after another into the Marketplace folder and add to flowFoto. Sub-screens for
 * shipping detail, category, wholesale price and variants report back through launchers registered
 * in onCreate, while photo and video picking use startActivityForResult. The OK menu builds a new
 * JSON, rewrites tbhargagrosir and tbbarangvarian when imported data is pending, saves _mp_, runs
 * the cloud tasks from Utils, and returns the result through goOK. Throughout, arrSelectedImages
 * and arrOriginalURL stay index-aligned, and frame tags link each view in flowFoto back to them.
 */
package com.dorvaza.enota;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.bumptech.glide.Glide;
import com.dorvaza.enota.mod.CoroutinesAsyncTask;
import com.dorvaza.enota.mod.DBHelper;
import com.dorvaza.enota.mod.GlobalVars;
import com.dorvaza.enota.mod.HTTPConn;
import com.dorvaza.enota.mod.Utils;
import com.dorvaza.enota.models.FotoModel;
import com.dorvaza.enota.models.VarianModel;
import com.dorvaza.enota.pickpics.PickPics;
import com.dorvaza.enota.recyclerview.VarianDetailStruktur;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.nex3z.flowlayout.FlowLayout;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as the click and long-click listener for every view that addImage creates. Dispatch goes by
 * the view tag ("var_x", "item_foto" and others), so the tags set in addImage and the string
 * checks in onClick and onLongClick must stay in step.
 */
public class Marketplace_InputBarang extends AppCompatActivity implements View.OnClickListener, View.OnLongClickListener {
    ProgressBar progressBar;
    FrameLayout frameTambahFoto, frameTambahVideo;
    TextView lblNamaProduk, lblNamaProdukJumlahKarakter, lblDeskripsiProdukJumlahKarakter, lblDeskripsiProduk, lblKategori_Toped, lblKategori_Shopee, lblProdukBerbahaya, lblKondisi, lblDetailKirim, lblHargaGrosir, lblVarian;
    EditText txtNamaProduk, txtDeskripsiProduk;
    ScrollView scrollDeskripsiProduk;
    ImageView imgProdukBerbahaya, imgKondisi, imgDetailKirim, imgHargaGrosir, imgVarian;
    ImageView imgKategori_Toped, imgKategori_Shopee;
    TextView txtProdukBerbahaya, txtKondisi, txtDetailKirim, txtHargaGrosir, txtVarian, txtBerat, txtLebar, txtPanjang, txtTinggi;
    TextView txtIDKategori_Toped, txtNamaKategori_Toped, txtIndukKategori_Toped;
    TextView txtIDKategori_Shopee, txtNamaKategori_Shopee, txtIndukKategori_Shopee;
    ConstraintLayout panelToped, panelShopee;
    TextView txtIDProduk_Toped, lblLinkProduk_Toped, txtLinkProduk_Toped;
    TextView txtIDProduk_Shopee, lblLinkProduk_Shopee, txtLinkProduk_Shopee;
    TextView txtIDProduk_Blibli, lblLinkProduk_Blibli, txtLinkProduk_Blibli;
    TextView txtIDProduk_Lazada, lblLinkProduk_Lazada, txtLinkProduk_Lazada;
    TextView txtIDProduk_BL, lblLinkProduk_BL, txtLinkProduk_BL;
    ImageView imgLinkProduk_Toped, imgLinkProduk_Shopee, imgLinkProduk_Blibli, imgLinkProduk_Lazada, imgLinkProduk_BL;
    FlowLayout flowFoto;
    ActivityResultLauncher<Intent> resultLauncherMarketplaceDetailKirim, resultLauncherMarketplaceListProduk, resultLauncherMarketplacePilihKategori, resultLauncherHargaGrosir, resultLauncherVarian;
    /**
     * Both values come from the launching intent and together form the key of every tbbarang,
     * tbbarangvarian and tbhargagrosir query, delete and update here. An empty _namabarang makes
     * onCreate fill the form from the "_mp_" extra instead of reading the database.
     */
    String _namabarang, _satuan;
    /**
     * Column names of tbbarangvarian, used when imported variant rows are inserted and when rows
     * are read back. FIELD_VARIAN1 and FIELD_NAMAVARIAN1 hold the same column name, as do
     * FIELD_VARIAN2 and FIELD_NAMAVARIAN2, so either pair reaches the same data.
     */
    String FIELD_NAMABARANG = "NamaBarang";
    String FIELD_SATUAN = "Satuan";
    String FIELD_URUTVAR = "_urutvar";
    String FIELD_VARIAN1 = "Varian1";
    String FIELD_VARIAN2 = "Varian2";
    String FIELD_HARGASATUAN = "HargaSatuan";
    String FIELD_DISKON = "Diskon";
    String FIELD_KODECABANG = "KodeCabang";
    String FIELD_STOK = "Stok";
    String FIELD_KOREKSI = "Koreksi";
    /**
     * These constants are what gets written to the JSON "Kondisi" key and compared when saved JSON
     * is read back in isiForm. The dialogs show localized strings, but only these constants are
     * stored in pilihKondisi and pilihProdukBerbahaya.
     */
    String KONDISI_BEKAS = "BEKAS";
    String KONDISI_BARU = "BARU";
    String PRODUKBERBAHAYA_TIDAK = "TIDAK";
    String PRODUKBERBAHAYA_YA = "YA";
    String FIELD_NAMAVARIAN1 = "Varian1";
    String FIELD_NAMAVARIAN2 = "Varian2";
    /**
     * Only BacaVarian sets bAdaVarian, and goInputHargaGrosir reads it to decide whether variant
     * prices must be compared first. BacaVarian runs only when the variant screen returns OK, so
     * the flag stays false until then.
     */
    boolean bAdaVarian = false;
    /**
     * These hold the stock and price read from an imported Toped product; each flag says whether
     * its value was present. isiForm clears them when loading saved data, and goOK returns them to
     * the caller. mpStok also becomes the returned total stock when no variant rows were imported.
     */
    boolean bMPStok = false;
    double mpStok = 0;
    boolean bMPPrice = false;
    double mpPrice = 0;
    /**
     * Set from the last path segment of an imported product URL, passed through
     * Utils.capitalizeWords and returned by goOK. It is reset to "" when saved data is loaded.
     */
    String suggestNamaBarang = "";
    /**
     * Request codes for the startActivityForResult calls, and onActivityResult branches on them.
     * They are separate from the permission request code 2 that onRequestPermissionsResult checks.
     */
    int GALLERY = 1, CAMERA = 2, VIDEO = 3;
    /**
     * Counter for the view ids of photo frames. addImage increments it before use, so the first
     * frame gets id 1001.
     */
    int id = 1000;
    /**
     * The two lists are parallel: index i of both refers to the same photo. arrSelectedImages
     * holds the local path; arrOriginalURL holds the remote URL, or "" for a gallery pick. Every
     * add, remove and move in this class touches both at the same index, and the save step reads
     * arrOriginalURL by the indices of arrSelectedImages.
     */
    ArrayList<String> arrOriginalURL = new ArrayList<>();
    ArrayList<String> arrSelectedImages = new ArrayList<>();
    /**
     * Download queues whose head element is the photo being loaded; each task removes the head
     * when it finishes and then starts the next. arrVarianModel collects name and URL pairs for
     * variant photos, which are written into the "Varian"/"Foto" JSON on save.
     */
    ArrayList<FotoModel> arrLoadFoto = new ArrayList<>();
    ArrayList<FotoModel> arrLoadFotoVarian = new ArrayList<>();
    ArrayList<VarianModel> arrVarianModel = new ArrayList<>();
    int idxLoadFoto = 0;
    int idxLoadFotoVarian = 0;
    String sSelectedVideo = "";
    int counterOriginalURL = 0;
    /**
     * Records whether the last tap was for a photo (1) or a video (2), so that a granted
     * permission can reopen the matching picker.
     */
    int mode = 1;
    /**
     * Holds the platform whose product list was requested. It is set before goLinkProduk so that,
     * if the permission prompt interrupts, onRequestPermissionsResult reopens that list instead of
     * a photo or video picker.
     */
    String sGoLinkPlatform = "";
    /**
     * Prefix of the local photo files in the Marketplace folder. Product photos are named
     * prefix-index.ext and variant photos prefix-variantname.ext. The prefix comes from the Toped
     * link slug on import, or from IDFileLokal in saved JSON.
     */
    String sIDFileFotoLokal = "";
    String pilihKondisi, pilihProdukBerbahaya;
    double _hargasatuan = 0;
    String input_hargagrosir;
    /**
     * The raw wholesale array and variant response from an import, each with the platform it came
     * from. The save step rewrites tbhargagrosir or tbbarangvarian only when the matching string
     * is non-empty. The list-product callback empties all four before each new import.
     */
    String wholesaleDariPlatform = "", strWholesale = "";
    String varianDariPlatform = "", strVarianWithChildren = "";
    /**
     * The "Varian" object and the Toped "Varian" array from saved JSON. The save step writes them
     * back unchanged when no new variant data has been imported.
     */
    JSONObject prevjsonVarian;
    JSONArray prevArrJsonTopedVarian;
    /**
     * Becomes true when a photo is shown through addImage type 1 or when a photo is removed. Only
     * then does the save step re-encode and upload every photo in flowFoto.
     */
    boolean bUbahFoto = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Utils.pemisahCurrency();
        Utils.BacaSettingUmum(this);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowCustomEnabled(true);

        Intent intent = getIntent();
        _namabarang = intent.getStringExtra("_namabarang");
        _satuan = intent.getStringExtra("_satuan");

        // This base unit price is passed on unchanged to the wholesale and variant screens.
        _hargasatuan = intent.getDoubleExtra("_hargasatuan", 0D);

        setTitle(_namabarang);

        setContentView(R.layout.activity_marketplace_inputbarang);

        progressBar = findViewById(R.id.progressBar);

        flowFoto = findViewById(R.id.flowFoto);
        frameTambahFoto = findViewById(R.id.frameTambahFoto);
        frameTambahVideo = findViewById(R.id.frameTambahVideo);

        lblNamaProduk = findViewById(R.id.lblNamaProduk);
        txtNamaProduk = findViewById(R.id.txtNamaProduk);
        lblNamaProdukJumlahKarakter = findViewById(R.id.lblNamaProdukJumlahKarakter);

        lblDeskripsiProduk = findViewById(R.id.lblDeskripsiProduk);
        txtDeskripsiProduk = findViewById(R.id.txtDeskripsiProduk);
        lblDeskripsiProdukJumlahKarakter = findViewById(R.id.lblDeskripsiProdukJumlahKarakter);
        scrollDeskripsiProduk = findViewById(R.id.scrollDeskripsiProduk);

        lblProdukBerbahaya = findViewById(R.id.lblProdukBerbahaya);
        txtProdukBerbahaya = findViewById(R.id.txtProdukBerbahaya);
        imgProdukBerbahaya = findViewById(R.id.imgProdukBerbahaya);

        lblKondisi = findViewById(R.id.lblKondisi);
        txtKondisi = findViewById(R.id.txtKondisi);
        imgKondisi = findViewById(R.id.imgKondisi);

        lblDetailKirim = findViewById(R.id.lblDetailKirim);
        txtDetailKirim = findViewById(R.id.txtDetailKirim);
        imgDetailKirim = findViewById(R.id.imgDetailKirim);
        txtBerat = findViewById(R.id.txtBerat);
        txtLebar = findViewById(R.id.txtLebar);
        txtPanjang = findViewById(R.id.txtPanjang);
        txtTinggi = findViewById(R.id.txtTinggi);

        lblVarian = findViewById(R.id.lblVarian);
        txtVarian = findViewById(R.id.txtVarian);
        imgVarian = findViewById(R.id.imgVarian);

        lblHargaGrosir = findViewById(R.id.lblHargaGrosir);
        txtHargaGrosir = findViewById(R.id.txtHargaGrosir);
        imgHargaGrosir = findViewById(R.id.imgHargaGrosir);

        panelToped = findViewById(R.id.panelToped);
        txtIDProduk_Toped = findViewById(R.id.txtIDProduk_Toped);
        lblLinkProduk_Toped = findViewById(R.id.lblLinkProduk_Toped);
        txtLinkProduk_Toped = findViewById(R.id.txtLinkProduk_Toped);
        imgLinkProduk_Toped = findViewById(R.id.imgLinkProduk_Toped);
        lblKategori_Toped = findViewById(R.id.lblKategori_Toped);
        txtIDKategori_Toped = findViewById(R.id.txtIDKategori_Toped);
        txtNamaKategori_Toped = findViewById(R.id.txtNamaKategori_Toped);
        txtIndukKategori_Toped = findViewById(R.id.txtIndukKategori_Toped);
        imgKategori_Toped = findViewById(R.id.imgKategori_Toped);
        // MP_Aktif wraps each active platform code in "|", so searching for "|" + code + "|"
        // matches only a whole entry. For example, in "|A|AB|" code "A" is found, but a code "B"
        // is not matched inside "AB".
        if (GlobalVars.MP_Aktif.contains(("|" + GlobalVars.MP_Toped + "|"))) {
            panelToped.setVisibility(View.VISIBLE);
        } else {
            panelToped.setVisibility(View.GONE);
        }

        panelShopee = findViewById(R.id.panelShopee);
        txtIDProduk_Shopee = findViewById(R.id.txtIDProduk_Shopee);
        lblLinkProduk_Shopee = findViewById(R.id.lblLinkProduk_Shopee);
        txtLinkProduk_Shopee = findViewById(R.id.txtLinkProduk_Shopee);
        imgLinkProduk_Shopee = findViewById(R.id.imgLinkProduk_Shopee);
        lblKategori_Shopee = findViewById(R.id.lblKategori_Shopee);
        txtIDKategori_Shopee = findViewById(R.id.txtIDKategori_Shopee);
        txtNamaKategori_Shopee = findViewById(R.id.txtNamaKategori_Shopee);
        txtIndukKategori_Shopee = findViewById(R.id.txtIndukKategori_Shopee);
        imgKategori_Shopee = findViewById(R.id.imgKategori_Shopee);
        if (GlobalVars.MP_Aktif.contains(("|" + GlobalVars.MP_Shopee + "|"))) {
            panelShopee.setVisibility(View.VISIBLE);
        } else {
            panelShopee.setVisibility(View.GONE);
        }

        txtIDProduk_Blibli = findViewById(R.id.txtIDProduk_Blibli);
        lblLinkProduk_Blibli = findViewById(R.id.lblLinkProduk_Blibli);
        txtLinkProduk_Blibli = findViewById(R.id.txtLinkProduk_Blibli);
        imgLinkProduk_Blibli = findViewById(R.id.imgLinkProduk_Blibli);

        txtIDProduk_Lazada = findViewById(R.id.txtIDProduk_Lazada);
        lblLinkProduk_Lazada = findViewById(R.id.lblLinkProduk_Lazada);
        txtLinkProduk_Lazada = findViewById(R.id.txtLinkProduk_Lazada);
        imgLinkProduk_Lazada = findViewById(R.id.imgLinkProduk_Lazada);

        txtIDProduk_BL = findViewById(R.id.txtIDProduk_BL);
        lblLinkProduk_BL = findViewById(R.id.lblLinkProduk_BL);
        txtLinkProduk_BL = findViewById(R.id.txtLinkProduk_BL);
        imgLinkProduk_BL = findViewById(R.id.imgLinkProduk_BL);

        //<editor-fold defaultstate="collapsed" desc="Tambah Foto">
        frameTambahFoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Records mode 1 before opening the picker so that, if the permission prompt
                // interrupts, onRequestPermissionsResult reopens the photo picker.
                mode = 1;
                choosePhotoFromGallery();
            }
        });
        frameTambahFoto.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // The frame's first child is passed because dialogFoto uses the view's parent and
                // grandparent, which here are frameTambahFoto and flowFoto. startCase 1 offers
                // only the re-download action. Returning false leaves the long click unconsumed.
                dialogFoto(frameTambahFoto.getChildAt(0), 1);
                return false;
            }
        });
        frameTambahVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Records mode 2 so a permission grant reopens the video picker rather than the
                // photo picker.
                mode = 2;
                chooseVideoFromGallery();
            }
        });
        //</editor-fold>

        //<editor-fold defaultstate="collapsed" desc="Deskripsi Produk">
        scrollDeskripsiProduk.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Touching the scroll wrapper focuses the description field, so typing works even
                // when the touch lands outside the text itself. Returning false lets the scroll
                // view still handle the drag.
                txtDeskripsiProduk.requestFocus();
                return false;
            }
        });
        txtDeskripsiProduk.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Asks the view two levels up not to intercept touches while the finger is on the
                // description, so dragging scrolls the text rather than the outer layout. The
                // request is released on ACTION_UP. Masking with ACTION_MASK strips the
                // pointer-index bits before the comparison, and returning false keeps normal
                // EditText handling.
                v.getParent().getParent().requestDisallowInterceptTouchEvent(true);
                if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
                    v.getParent().getParent().requestDisallowInterceptTouchEvent(false);
                }
                return false;
            }
        });
        lblNamaProduk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                txtNamaProduk.requestFocus();
            }
        });
        lblNamaProdukJumlahKarakter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                txtNamaProduk.requestFocus();
            }
        });
        txtNamaProduk.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Shows the current length against 255; for example, 42 characters gives "42/255".
                // It only updates the label.
                String line = (s.length()) + "/255";
                lblNamaProdukJumlahKarakter.setText(line);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        lblDeskripsiProduk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                txtDeskripsiProduk.requestFocus();
            }
        });
        lblDeskripsiProdukJumlahKarakter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                txtDeskripsiProduk.requestFocus();
            }
        });
        txtDeskripsiProduk.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Same counter for the description against 3000; for example, 1200 characters
                // gives "1200/3000".
                String line = (s.length()) + "/3000";
                lblDeskripsiProdukJumlahKarakter.setText(line);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        //</editor-fold>

        //<editor-fold defaultstate="collapsed" desc="Pilih Produk Berbahaya">
        lblProdukBerbahaya.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The label, the value text and the arrow all open the same chooser. The chosen
                // constant goes to pilihProdukBerbahaya and the localized text to
                // txtProdukBerbahaya.
                dialogPilihProdukBerbahaya();
            }
        });
        txtProdukBerbahaya.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialogPilihProdukBerbahaya();
            }
        });
        imgProdukBerbahaya.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialogPilihProdukBerbahaya();
            }
        });
        //</editor-fold>

        //<editor-fold defaultstate="collapsed" desc="Pilih Kondisi">
        lblKondisi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialogPilihKondisi();
            }
        });
        txtKondisi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialogPilihKondisi();
            }
        });
        imgKondisi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialogPilihKondisi();
            }
        });
        //</editor-fold>

        //<editor-fold defaultstate="collapsed" desc="Detail Kirim">
        lblDetailKirim.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goDetailKirim();
            }
        });
        txtDetailKirim.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goDetailKirim();
            }
        });
        imgDetailKirim.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goDetailKirim();
            }
        });
        //</editor-fold>

        //<editor-fold defaultstate="collapsed" desc="Harga Grosir">
        txtHargaGrosir.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the value text and the arrow get this listener, so lblHargaGrosir does not
                // open the wholesale screen.
                goInputHargaGrosir();
            }
        });
        imgHargaGrosir.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goInputHargaGrosir();
            }
        });
        //</editor-fold>

        //<editor-fold defaultstate="collapsed" desc="Varian">
        txtVarian.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goInputVarian();
            }
        });
        imgVarian.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goInputVarian();
            }
        });
        //</editor-fold>

        //<editor-fold defaultstate="collapsed" desc="Tokopedia">
        lblLinkProduk_Toped.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The platform is stored before the call so that a permission round trip can
                // repeat goLinkProduk for the same platform. onResume clears it again.
                sGoLinkPlatform = GlobalVars.MP_Toped;
                goLinkProduk(sGoLinkPlatform);
            }
        });
        txtLinkProduk_Toped.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sGoLinkPlatform = GlobalVars.MP_Toped;
                goLinkProduk(sGoLinkPlatform);
            }
        });
        imgLinkProduk_Toped.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sGoLinkPlatform = GlobalVars.MP_Toped;
                goLinkProduk(sGoLinkPlatform);
            }
        });
        //</editor-fold>

        //<editor-fold defaultstate="collapsed" desc="Shopee">
        lblLinkProduk_Shopee.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sGoLinkPlatform = GlobalVars.MP_Shopee;
                goLinkProduk(sGoLinkPlatform);
            }
        });
        txtLinkProduk_Shopee.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sGoLinkPlatform = GlobalVars.MP_Shopee;
                goLinkProduk(sGoLinkPlatform);
            }
        });
        imgLinkProduk_Shopee.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sGoLinkPlatform = GlobalVars.MP_Shopee;
                goLinkProduk(sGoLinkPlatform);
            }
        });
        //</editor-fold>

        //<editor-fold defaultstate="collapsed" desc="Kategori">
        lblKategori_Toped.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each of the three Toped category views opens the picker, and goPilihKategori
                // passes the current ID, name and parent text so the picker starts from them.
                goPilihKategori(GlobalVars.MP_Toped);
            }
        });
        txtNamaKategori_Toped.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goPilihKategori(GlobalVars.MP_Toped);
            }
        });
        imgKategori_Toped.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goPilihKategori(GlobalVars.MP_Toped);
            }
        });
        lblKategori_Shopee.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goPilihKategori(GlobalVars.MP_Shopee);
            }
        });
        txtNamaKategori_Shopee.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goPilihKategori(GlobalVars.MP_Shopee);
            }
        });
        imgKategori_Shopee.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goPilihKategori(GlobalVars.MP_Shopee);
            }
        });
        //</editor-fold>

        resultLauncherMarketplaceDetailKirim = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        // Copies the four dimension texts into hidden fields, which the save step
                        // parses with Utils.parseInt. The weight is shown with the gram unit, for
                        // example "500" plus the marketplace_gr string. A non-empty txtDetailKirim
                        // is also what the save step requires.
                        if(result.getResultCode() == Activity.RESULT_OK) {
                            Intent data = result.getData();
                            if (null != data) {
                                String sBerat = data.getStringExtra("sBerat");

                                txtBerat.setText(sBerat);
                                txtLebar.setText(data.getStringExtra("sLebar"));
                                txtPanjang.setText(data.getStringExtra("sPanjang"));
                                txtTinggi.setText(data.getStringExtra("sTinggi"));

                                sBerat += " " + getResources().getString(R.string.marketplace_gr);
                                txtDetailKirim.setText(sBerat);
                            }
                        }
                    }
                });

        resultLauncherMarketplaceListProduk = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        if(result.getResultCode() == Activity.RESULT_OK) {
                            Intent data = result.getData();
                            if (null != data) {
                                // Pending wholesale and variant data is cleared first because
                                // isiForm adopts imported data only while these strings are empty.
                                // Without this, a second import would keep the first product's
                                // wholesale and variant data.
                                wholesaleDariPlatform = "";
                                strWholesale = "";

                                varianDariPlatform = "";
                                strVarianWithChildren = "";

                                String sPlatform = data.getStringExtra("_platform");
                                String stringJSON = data.getStringExtra("_stringjson");

                                // A non-empty platform sends isiForm into its import branch rather
                                // than the saved-data branch.
                                isiForm(sPlatform, stringJSON);
                            }
                        }
                    }
                });

        resultLauncherMarketplacePilihKategori = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        if(result.getResultCode() == Activity.RESULT_OK) {
                            Intent data = result.getData();
                            if (null != data) {
                                String platform = data.getStringExtra("_platform");
                                String idkategori = data.getStringExtra("_idkategori");
                                String namakategori = data.getStringExtra("_namakategori");
                                String indukkategori = data.getStringExtra("_indukkategori");

                                // The returned platform decides which set of hidden category
                                // fields is filled; any other platform value is ignored.
                                if (platform.equals(GlobalVars.MP_Toped)) {
                                    txtIDKategori_Toped.setText(idkategori);
                                    txtNamaKategori_Toped.setText(namakategori);
                                    txtIndukKategori_Toped.setText(indukkategori);
                                } else if (platform.equals(GlobalVars.MP_Shopee)) {
                                    txtIDKategori_Shopee.setText(idkategori);
                                    txtNamaKategori_Shopee.setText(namakategori);
                                    txtIndukKategori_Shopee.setText(indukkategori);
                                }
                            }
                        }
                    }
                });

        resultLauncherHargaGrosir = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        if(result.getResultCode() == Activity.RESULT_OK) {
                            Intent data = result.getData();
                            if (null != data) {
                                // Sets the static DaftarBarang flag, which the variant result also
                                // sets when wholesale prices are cleared, then shows the returned
                                // wholesale text.
                                DaftarBarang.isUbahHargaGrosir = true;
                                input_hargagrosir = data.getStringExtra("_hargagrosir");
                                txtHargaGrosir.setText(input_hargagrosir);
                            }
                        }
                    }
                });

        resultLauncherVarian = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        if(result.getResultCode() == Activity.RESULT_OK) {
                            Intent data = result.getData();
                            if (null != data) {
                                // Re-reads the variants from the database to refresh txtVarian and
                                // bAdaVarian. When the variant screen reports bHapusHargaGrosir,
                                // the wholesale text and input_hargagrosir are emptied and the
                                // shared flag is raised.
                                BacaVarian();

                                double z_totStok = data.getDoubleExtra("totStok", 0D); //Tidak dipakai
                                boolean bHapusHargaGrosir = data.getBooleanExtra("bHapusHargaGrosir", false);
                                if (bHapusHargaGrosir) {
                                    DaftarBarang.isUbahHargaGrosir = true;
                                    txtHargaGrosir.setText("");
                                    input_hargagrosir = "";
                                }
                            }
                        }
                    }
                });

        // An empty item name means there is no saved row yet, so the form is filled from the
        // "_mp_" extra through the saved-data branch. Otherwise the saved _mp_ column is read; if
        // no row matches, the form stays empty. If the JSON does not parse, isiForm logs it and
        // hides the progress bar.
        if (_namabarang.isEmpty()) {
            isiForm("", intent.getStringExtra("_mp_"));
        } else {
            SQLiteDatabase db = null;
            db = new DBHelper(this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION).getWritableDatabase();
            Cursor cursor = db.rawQuery("SELECT _mp_ FROM tbbarang WHERE NamaBarang='" + Utils.valid(_namabarang) + "' AND Satuan='" + Utils.valid(_satuan) + "'", null);
            if (null != cursor && cursor.moveToFirst()) {
                String stringJSON = cursor.getString(cursor.getColumnIndexOrThrow("_mp_"));
                isiForm("", stringJSON);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Clears any pending link platform so that a later permission result is routed by mode
        // instead of reopening a product list.
        sGoLinkPlatform = "";
    }

    private void goDetailKirim() {
        // The current dimension texts go to the detail screen so it opens with them filled in. Its
        // answer comes back through resultLauncherMarketplaceDetailKirim.
        Intent intent = new Intent(Marketplace_InputBarang.this, Marketplace_InputBarang_DetailKirim.class);
        intent.putExtra("sBerat", txtBerat.getText().toString());
        intent.putExtra("sLebar", txtLebar.getText().toString());
        intent.putExtra("sPanjang", txtPanjang.getText().toString());
        intent.putExtra("sTinggi", txtTinggi.getText().toString());
        resultLauncherMarketplaceDetailKirim.launch(intent);
    }

    private void goLinkProduk(String _platform) {
        // The list opens only when the Utils storage-permission helper returns true. When it does
        // not, a later grant in onRequestPermissionsResult reopens the list through
        // sGoLinkPlatform.
        if (Utils.enableRuntimePermissionToWriteExternalStorage(Marketplace_InputBarang.this)) {
            Intent intent = new Intent(Marketplace_InputBarang.this, Marketplace_ListProduct.class);
            intent.putExtra("_platform", _platform);
            resultLauncherMarketplaceListProduk.launch(intent);
        }
    }

    private void goPilihKategori(String _platform) {
        // Unlike goLinkProduk, nothing records a pending category request, so a later permission
        // grant does not reopen this picker and the user has to tap again.
        if (Utils.enableRuntimePermissionToWriteExternalStorage(Marketplace_InputBarang.this)) {
            Intent intent = new Intent(Marketplace_InputBarang.this, Marketplace_Kategori.class);
            intent.putExtra("_platform", _platform);
            if (_platform.equals(GlobalVars.MP_Toped)) {
                intent.putExtra("_idkategori", txtIDKategori_Toped.getText().toString());
                intent.putExtra("_namakategori", txtNamaKategori_Toped.getText().toString());
                intent.putExtra("_indukkategori", txtIndukKategori_Toped.getText().toString());
            } else if (_platform.equals(GlobalVars.MP_Shopee)) {
                intent.putExtra("_idkategori", txtIDKategori_Shopee.getText().toString());
                intent.putExtra("_namakategori", txtNamaKategori_Shopee.getText().toString());
                intent.putExtra("_indukkategori", txtIndukKategori_Shopee.getText().toString());
            }
            resultLauncherMarketplacePilihKategori.launch(intent);
        }
    }

    private void goInputHargaGrosir() {
        boolean bOK = true;
        // With variants, wholesale prices can be set here only when every variant shares one unit
        // price; otherwise a toast points the user to the variant screen and nothing opens.
        if (bAdaVarian) { //Ada Varian
            //======> Jika harga varian lebih dari satu, tampil pesan peringatan harus ngedit melalui varianya
            SQLiteDatabase db = null;
            db = new DBHelper(this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION).getWritableDatabase();
            // The count covers rows of every branch for this item. For example, variant prices
            // 10000, 10000 and 12000 give 2, so the screen is blocked; three rows of 10000 give 1,
            // so it opens.
            Cursor cursor = db.rawQuery("SELECT COUNT(DISTINCT HargaSatuan) ttt FROM tbbarangvarian WHERE NamaBarang='" + Utils.valid(_namabarang) + "'   AND Satuan='" + Utils.valid(_satuan) + "'", null);
            if (null != cursor && cursor.moveToFirst()) {
                int z_jml = cursor.getInt(cursor.getColumnIndexOrThrow("ttt"));
                if (z_jml > 1) {
                    bOK = false;
                    String z_message = getResources().getString(R.string.dialog_varian_hargagrosir_hint);
                    Toast.makeText(this, z_message, Toast.LENGTH_LONG).show();
                }
            }
        }

        if (bOK) {
            // The same unit is sent as both _satuan and _satuanedit, together with the base price.
            // The answer returns through resultLauncherHargaGrosir.
            Intent intent = new Intent(Marketplace_InputBarang.this, HargaGrosir.class);
            intent.putExtra("_namabarang", _namabarang);
            intent.putExtra("_satuan", _satuan);
            intent.putExtra("_satuanedit", _satuan);
            intent.putExtra("_hargasatuan", _hargasatuan);
            resultLauncherHargaGrosir.launch(intent);
        }
    }

    private void goInputVarian() {
        // The variant screen opens without any permission check. Its OK result makes the launcher
        // callback run BacaVarian.
        Intent intent = new Intent(Marketplace_InputBarang.this, Varian.class);
        intent.putExtra("_namabarang", _namabarang);
        intent.putExtra("_satuan", _satuan);
        intent.putExtra("_satuanedit", _satuan);
        intent.putExtra("_hargasatuan", _hargasatuan);
        resultLauncherVarian.launch(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled results return before any data access, for every request code.
        if (resultCode == RESULT_CANCELED) {
            return;
        }
        if (requestCode == GALLERY) {
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    ArrayList<String> images = data.getStringArrayListExtra("selectedImages");

                    boolean bAdaYangSama = false;

                    // Each returned path is added only if it is not already selected, and
                    // duplicates raise one toast after the loop. For example, with [a, b] selected
                    // and [b, c] returned, only c is added and the warning shows once.
                    for (int i=0; i<images.size(); i++) {
                        if (!arrSelectedImages.contains(images.get(i))) {
                            // An empty URL is added first to keep both lists aligned, because a
                            // gallery photo has no remote URL. The path is added before addImage
                            // so addImage's size checks already count it.
                            arrOriginalURL.add("");
                            arrSelectedImages.add(images.get(i));
                            addImage(flowFoto, images.get(i), 1, false);
                        } else {
                            bAdaYangSama = true;
                        }
                    }
                    if (bAdaYangSama) {
                        String message = getResources().getString(R.string.marketplace_warning_fotosama);
                        Toast.makeText(Marketplace_InputBarang.this, message, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        } else if (requestCode == VIDEO) {
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    // Only one video is kept: the path replaces any previous value, and addImage
                    // type 2 hides the add-video frame.
                    sSelectedVideo = data.getStringExtra("datapath");
                    addImage(flowFoto, sSelectedVideo, 2, false);
                }
            }
        } else if (requestCode == CAMERA) {
            Bitmap bitmap = (Bitmap) data.getExtras().get("data");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // The okonly menu supplies the mnuOK item handled below.
        inflater.inflate(R.menu.okonly, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                finish();
                return true;
            case R.id.mnuOK:
                // Required fields are checked in order: name, description, shipping detail, then
                // category. The first empty one shows a toast and stops without saving or changing
                // anything.
                if (txtNamaProduk.getText().toString().isEmpty()) {
                    String message = getResources().getString(R.string.belumdiisi_namaproduk);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    return false;
                }
                if (txtDeskripsiProduk.getText().toString().isEmpty()) {
                    String message = getResources().getString(R.string.belumdiisi_deskripsiproduk);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    return false;
                }
                if (txtDetailKirim.getText().toString().isEmpty()) {
                    String message = getResources().getString(R.string.belumdiisi_detailkirim);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    return false;
                }
                // Only the Toped category ID is required here, whichever platform panels are
                // visible.
                if (txtIDKategori_Toped.getText().toString().isEmpty()) {
                    String message = getResources().getString(R.string.belumdiisi_kategori);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    return false;
                }

                // The progress bar stays visible through the asynchronous cloud steps. goOK ends
                // the screen once they report back.
                progressBar.setVisibility(View.VISIBLE);

                JSONObject jsonVarian;
                JSONArray arrVarianChild;

                try {
                    JSONObject json = new JSONObject();

                    json.put("Nama", txtNamaProduk.getText().toString());
                    json.put("Deskripsi", txtDeskripsiProduk.getText().toString());
                    json.put("Kondisi", pilihKondisi);

                    // IDFileLokal is saved so that a later edit builds the same local photo file
                    // names and finds files already downloaded.
                    json.put("IDFileLokal", sIDFileFotoLokal);

                    JSONObject jsonKirim = new JSONObject();
                    // The hidden dimension texts are stored as integers using Utils.parseInt.
                    jsonKirim.put("Berat", Utils.parseInt(txtBerat.getText().toString()));
                    jsonKirim.put("Lebar", Utils.parseInt(txtLebar.getText().toString()));
                    jsonKirim.put("Panjang", Utils.parseInt(txtPanjang.getText().toString()));
                    jsonKirim.put("Tinggi", Utils.parseInt(txtTinggi.getText().toString()));
                    json.put("DetailPengiriman", jsonKirim);

                    JSONArray arr = new JSONArray();
                    // The Foto array holds one object per selected photo, in arrSelectedImages
                    // order, with only OriginalURL. When loading, local paths are rebuilt from
                    // IDFileLokal and the array index.
                    for (int i=0; i<arrSelectedImages.size(); i++) {
                        JSONObject obj = new JSONObject();
                        obj.put("OriginalURL", arrOriginalURL.get(i));
                        arr.put(obj);
                    }
                    json.put("Foto", arr);

                    // Deletes leftover local files for indices from the current count up to 14, in
                    // any of the three extensions, so files from an earlier, larger set do not
                    // remain. For example, with 4 photos, files prefix-4 through prefix-14 are
                    // removed. With no photos, nothing is deleted.
                    if (arrSelectedImages.size() > 0) {
                        for (int i = arrSelectedImages.size(); i < 15; i++) {
                            File fotolokal1 = new File(getExternalFilesDir(null), File.separator + "Marketplace/" + sIDFileFotoLokal + "-" + i + ".jpeg");
                            if (fotolokal1.exists()) {
                                fotolokal1.delete();
                            }
                            File fotolokal2 = new File(getExternalFilesDir(null), File.separator + "Marketplace/" + sIDFileFotoLokal + "-" + i + ".jpg");
                            if (fotolokal2.exists()) {
                                fotolokal2.delete();
                            }
                            File fotolokal3 = new File(getExternalFilesDir(null), File.separator + "Marketplace/" + sIDFileFotoLokal + "-" + i + ".png");
                            if (fotolokal3.exists()) {
                                fotolokal3.delete();
                            }
                        }
                    }

                    Log.e("MP_InputBarang", "json_1: " + json.toString());

                    SQLiteDatabase db = null;
                    db = new DBHelper(this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION).getWritableDatabase();

                    String strHargaGrosir = "";
                    double totStok = 0;
                    boolean bVarianChildren = false;
                    // Imported wholesale data, if any, replaces the item's wholesale rows and also
                    // gives the price range text returned by goOK.
                    if (!strWholesale.isEmpty()) {
                        JSONArray jsonArr = new JSONArray(strWholesale);
                        // All existing wholesale rows of the item are deleted before insertion,
                        // whatever the source platform. Rows are inserted only when the source is
                        // Toped.
                        String strDelete = "DELETE FROM tbhargagrosir WHERE NamaBarang='" + Utils.valid(_namabarang) + "' AND Satuan='" + Utils.valid(_satuan) + "'";
                        db.execSQL(strDelete);
                        double hargaGrosirMin=0, hargaGrosirMax=0;
                        if (wholesaleDariPlatform.equals(GlobalVars.MP_Toped)) {
                            for (int i = 0; i < jsonArr.length(); i++) {
                                // Each Toped entry supplies price.value, minQuantity and
                                // maxQuantity. Each becomes one tbhargagrosir row with an empty
                                // conversion unit and an empty discount.
                                double hargaGrosir = jsonArr.getJSONObject(i).getJSONObject("price").getDouble("value");
                                double qtyMin = jsonArr.getJSONObject(i).getDouble("minQuantity");
                                double qtyMax = jsonArr.getJSONObject(i).getDouble("maxQuantity");

                                ContentValues dt = new ContentValues();
                                dt.put("NamaBarang", _namabarang);
                                dt.put("Satuan", _satuan);
                                dt.put("KonversiSatuan", "");
                                dt.put("QtyMin", qtyMin);
                                dt.put("QtyMax", qtyMax);
                                dt.put("HargaSatuan", hargaGrosir);
                                dt.put("Diskon", "");
                                db.insert("tbhargagrosir", null, dt);

                                // The first entry seeds both bounds, and later entries widen them.
                                // For example, prices 9000, 8500 and 8000 give min 8000 and max
                                // 9000, formatted as "min - max"; if all prices are equal, the
                                // price is shown once.
                                if (i == 0) {
                                    hargaGrosirMin = hargaGrosir;
                                    hargaGrosirMax = hargaGrosir;
                                } else {
                                    if (hargaGrosir < hargaGrosirMin) {
                                        hargaGrosirMin = hargaGrosir;
                                    }
                                    if (hargaGrosir > hargaGrosirMax) {
                                        hargaGrosirMax = hargaGrosir;
                                    }
                                }
                            }
                        }
                        // A zero sum means no entries were inserted, since both bounds stay 0, so
                        // strHargaGrosir stays "".
                        if (hargaGrosirMin + hargaGrosirMax != 0) {
                            if (hargaGrosirMin == hargaGrosirMax) {
                                strHargaGrosir = Utils.formatCurHargaSatuan(hargaGrosirMin);
                            } else {
                                strHargaGrosir = Utils.formatCurHargaSatuan(hargaGrosirMin) + " - " + Utils.formatCurHargaSatuan(hargaGrosirMax);
                            }
                        }
                    }

                    jsonVarian = new JSONObject();
                    arrVarianChild = new JSONArray();
                    Log.e("MP_InputBarang", "strVarianWithChildren: " + strVarianWithChildren);
                    // Imported variant data replaces the item's variant rows and builds both the
                    // "Varian" object and the Toped child list.
                    if (!strVarianWithChildren.isEmpty()) {
                        JSONObject json1 = new JSONObject(strVarianWithChildren);

                        // Every variant row of the item is deleted, in every branch, before any
                        // new rows are inserted.
                        String strDelete = "DELETE FROM tbbarangvarian WHERE NamaBarang='" + Utils.valid(_namabarang) + "' AND Satuan='" + Utils.valid(_satuan) + "'";
                        db.execSQL(strDelete);

                        if (varianDariPlatform.equals(GlobalVars.MP_Toped)) {
                            JSONObject data = json1.getJSONObject("data");
                            JSONArray arrData = data.getJSONArray("variant");
                            // Variant group titles are numbered from 1, so the keys are
                            // JudulVarian1, JudulVarian2, and so on.
                            int counterNama = 0;
                            // A flat list of all options across all variant groups, searched by id
                            // string when children are matched below.
                            ArrayList<HashMap<String, String>> arrSemuaDataVarian = new ArrayList<>();
                            for (int i = 0; i < arrData.length(); i++) {
                                JSONObject obj = arrData.getJSONObject(i);
                                counterNama++;
                                jsonVarian.put("JudulVarian" + counterNama, obj.getString("name"));
                                Log.e("MP_InputBarang", "JudulVarian" + counterNama + ": " + obj.getString("name"));
                                JSONArray arrChild = obj.getJSONArray("option");
                                for (int j = 0; j < arrChild.length(); j++) {
                                    JSONObject objChild = arrChild.getJSONObject(j);
                                    HashMap<String, String> map = new HashMap<String, String>();
                                    map.put("id", objChild.getString("id"));
                                    map.put("value", objChild.getString("value"));
                                    Log.e("MP_InputBarang", "id --- value: " + objChild.getString("id") + " --- " + objChild.getString("value"));
                                    arrSemuaDataVarian.add(map);
                                }
                            }
                            // Each child is one purchasable combination. Its option_ids are looked
                            // up in the flat list, keeping the order of option_ids.
                            arrData = data.getJSONArray("children");
                            Log.e("MP_InputBarang", "children_length: " + arrData.length() + " vs arrSemuaDataVarian: " + arrSemuaDataVarian.size());
                            for (int i = 0; i < arrData.length(); i++) {
                                JSONObject obj = arrData.getJSONObject(i);
                                ArrayList<String> arrDataVarian = new ArrayList<>();
                                // For example, with groups {1: Merah, 2: Biru} and {3: S, 4: M},
                                // option_ids [2, 4] give ["Biru", "M"], so Varian1 is "Biru" and
                                // Varian2 is "M". Ids are compared as strings.
                                JSONArray arrOption = obj.getJSONArray("option_ids");
                                for (int j = 0; j < arrOption.length(); j++) {
                                    String s = arrOption.get(j).toString();
                                    Log.e("MP_InputBarang", "option_ids_" + j + ":" + s);
                                    for (int idxArr = 0; idxArr < arrSemuaDataVarian.size(); idxArr++) {
                                        if (s.equals(arrSemuaDataVarian.get(idxArr).get("id"))) {
                                            arrDataVarian.add(arrSemuaDataVarian.get(idxArr).get("value"));
                                            Log.e("MP_InputBarang", "arrSemuaDataVarian.get(idxArr).get(value): " + arrSemuaDataVarian.get(idxArr).get("value"));
                                        }
                                    }
                                }
                                Log.e("MP_InputBarang", "Setelah option_ids yaaaaaaaaa");
                                if (arrDataVarian.isEmpty()) continue;
                                JSONObject objVarianChild = new JSONObject();
                                // Only the first two matched values are used, joined with a comma,
                                // for example "Red,M". A child with no matching option id is
                                // skipped above.
                                if (arrDataVarian.size() > 1) {
                                    objVarianChild.put("NamaVarian", arrDataVarian.get(0) + "," + arrDataVarian.get(1));
                                } else {
                                    objVarianChild.put("NamaVarian", arrDataVarian.get(0));
                                }
                                // The child's product_id is stored as a double under IDChildren,
                                // next to the joined name.
                                objVarianChild.put("IDChildren", obj.getDouble("product_id"));
                                arrVarianChild.put(objVarianChild);

                                ContentValues dt = new ContentValues();
                                dt.put(FIELD_NAMABARANG, _namabarang);
                                dt.put(FIELD_SATUAN, _satuan);
                                // _urutvar comes from the child's position plus one, so a child
                                // skipped for having no matching option leaves a gap in the
                                // numbering.
                                dt.put(FIELD_URUTVAR, i + 1);
                                dt.put(FIELD_VARIAN1, arrDataVarian.get(0));
                                if (arrDataVarian.size() > 1) {
                                    dt.put(FIELD_VARIAN2, arrDataVarian.get(1));
                                } else {
                                    dt.put(FIELD_VARIAN2, "");
                                }
                                dt.put(FIELD_HARGASATUAN, obj.getDouble("price"));
                                dt.put(FIELD_DISKON, "");
                                // Rows are stored under the branch code
                                // GlobalVars.MP_StokDariKodeCabang, with the child's stock in both
                                // Stok and Koreksi. totStok sums these stocks for goOK.
                                dt.put(FIELD_KODECABANG, GlobalVars.MP_StokDariKodeCabang);
                                double stokVarian = obj.getDouble("stock");
                                dt.put(FIELD_STOK, stokVarian);
                                dt.put(FIELD_KOREKSI, stokVarian);
                                db.insert("tbbarangvarian", null, dt);

                                totStok += stokVarian;
                                bVarianChildren = true;
                            }
                        }

                        // The variant photo list is built from arrVarianModel, which the variant
                        // fetch in isiForm fills with one entry per first-level value.
                        JSONArray arr2 = new JSONArray();
                        for (int i=0; i<arrVarianModel.size(); i++) {
                            JSONObject objVarian = new JSONObject();
                            objVarian.put("NamaVarian", arrVarianModel.get(i).getNamaVarian());
                            objVarian.put("OriginalURL", arrVarianModel.get(i).getOriginalURL());
                            Log.e("MP_InputBarang", "Foto Varian "+i+": " + arrVarianModel.get(i).getNamaVarian() + " --- " + arrVarianModel.get(i).getOriginalURL());
                            arr2.put(objVarian);
                        }
                        jsonVarian.put("Foto", arr2);

                        json.put("Varian", jsonVarian);
                    } else {
                        Log.e("MP_InputBarang", "prevjsonVarian: " + prevjsonVarian);
                        // When prevjsonVarian is null, org.json's put removes the key, so the
                        // saved JSON then has no "Varian" entry.
                        json.put("Varian", prevjsonVarian);
                    }

                    //Tokopedia
                    JSONObject jsonToped = new JSONObject();
                    String sIDProdukToped = txtIDProduk_Toped.getText().toString();
                    // -1 marks that no Toped product is linked. The emptiness of this text, not
                    // the stored number, later decides between createnewproductUploadVarian and
                    // goOK.
                    if (sIDProdukToped.isEmpty()) {
                        jsonToped.put("IDProduk", -1);
                    } else {
                        jsonToped.put("IDProduk", Utils.parseLong(sIDProdukToped));
                    }
                    jsonToped.put("LinkProduk", txtLinkProduk_Toped.getText().toString());
                    JSONObject jsonTopedKategori = new JSONObject();
                    jsonTopedKategori.put("ID", Utils.parseLong(txtIDKategori_Toped.getText().toString()));
                    jsonTopedKategori.put("Nama", txtNamaKategori_Toped.getText().toString());
                    // The hidden parent field holds text of the form {"Induk":[...]}. It is parsed
                    // back here and only the array is stored.
                    if (!txtIndukKategori_Toped.getText().toString().isEmpty()) {
                        jsonTopedKategori.put("Induk", new JSONObject(txtIndukKategori_Toped.getText().toString()).getJSONArray("Induk"));
                    }
                    jsonToped.put("Kategori", jsonTopedKategori);

                    // A newly built child list takes precedence; otherwise the Toped variant array
                    // from saved data is kept.
                    if (arrVarianChild.length() > 0) {
                        jsonToped.put("Varian", arrVarianChild);
                    } else {
                        if (null != prevArrJsonTopedVarian && prevArrJsonTopedVarian.length() > 0) {
                            jsonToped.put("Varian", prevArrJsonTopedVarian);
                        }
                    }
                    json.put("Toped", jsonToped);
                    // The total stock is the sum of imported variant stocks when children were
                    // written, else the imported product stock when bMPStok is set, else 0.
                    if (!bVarianChildren && bMPStok) totStok = mpStok;

                    ArrayList<String> arrStringFoto = new ArrayList<>();
                    if (bUbahFoto) {
                        // Walks flowFoto in display order and skips the video frame, frames tagged
                        // button_add, and frames with an empty tag. Photo frames carry their path
                        // as tag.
                        for (int i=0; i<flowFoto.getChildCount(); i++) {
                            View view = flowFoto.getChildAt(i);
                            if (view instanceof FrameLayout) {
                                FrameLayout frame = (FrameLayout) view;
                                try {
                                    String z_tag = frame.getTag().toString();
                                    if (!z_tag.isEmpty()) {
                                        if (!z_tag.equals("tipe_video")) {
                                            if (!z_tag.equals("button_add")) {
                                                for (int j=0; j<frame.getChildCount(); j++) {
                                                    View child = frame.getChildAt(j);
                                                    if (child instanceof ImageView) {
                                                        ImageView imageView = (ImageView) child;
                                                        if (imageView.getTag().equals("img")) {
                                                            int z_maxwidth = 720;
                                                            ByteArrayOutputStream stream = new ByteArrayOutputStream();
                                                            // Each photo is scaled by Utils to width 720,
                                                            // compressed as PNG (the quality argument has no
                                                            // effect for PNG), and Base64-encoded with DEFAULT
                                                            // flags, which insert line breaks. A failing frame
                                                            // is logged and skipped.
                                                            Bitmap bitmap = Utils.scaleBitmapToW(((BitmapDrawable) imageView.getDrawable()).getBitmap(), z_maxwidth);
                                                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                                                            byte[] byteArray = stream.toByteArray();
                                                            String strimg = Base64.encodeToString(byteArray, Base64.DEFAULT);
                                                            arrStringFoto.add(strimg);
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                } catch (Exception errFoto) {
                                    Log.e("MP_InputBarang", "Bagian Upload Foto: " + errFoto.getMessage());
                                }
                            }
                        }
                    }

                    // The new JSON is written to tbbarang before any cloud task starts, so the
                    // local row holds it regardless of what the uploads return.
                    String _mp = json.toString();
                    Log.e("MP_InputBarang", "json_2: " + _namabarang + " --- " + _satuan + " --- " + _mp);
                    String strUpdate = "UPDATE tbbarang SET _mp_='" + Utils.validMP(_mp) + "' WHERE NamaBarang='" + Utils.valid(_namabarang) + "' AND Satuan='" + Utils.valid(_satuan) + "'";
                    db.execSQL(strUpdate);

                    // Effectively final copies for use inside the anonymous callbacks, needed
                    // because totStok and strHargaGrosir are reassigned above.
                    boolean bPilihLinkProdukAdaVarian = bVarianChildren;
                    double dTotStok = totStok;
                    String hargaGrosir = strHargaGrosir;
                    if (bUbahFoto) {
                        // Nested so that the product edit starts only after the photo upload
                        // reports back. The edit receives the upload result and the same encoded
                        // photos.
                        new Utils.BACKGROUNDCLOUD_UploadFoto(Marketplace_InputBarang.this, arrStringFoto, new ArrayList<>(), new Utils.InterfaceDone() {
                            @Override
                            public void onDone(String res, String dbName, String Hasil) {
                                new Utils.BACKGROUNDCLOUD_EditProduct(Marketplace_InputBarang.this, _namabarang, _satuan, Utils.BACKGROUNDCLOUD_EditProduct.UPDATE_ALL, res, arrStringFoto, new Utils.InterfaceDone() {
                                    @Override
                                    public void onDone(String res, String dbName, String Hasil) {
                                        String resjson = Hasil;
                                        Log.e("MP_InputBarang", "resjsonMP_1: " + Hasil);
                                        // An empty cloud reply falls back to the locally built
                                        // JSON for the next step.
                                        if (Hasil.isEmpty()) {
                                            resjson = _mp;
                                        }
                                        // Without a linked Toped product id, the variants go
                                        // through createnewproductUploadVarian first; otherwise
                                        // the reply goes straight to goOK. If the text does not
                                        // parse as JSON, goOK is not reached.
                                        if (sIDProdukToped.isEmpty()) {
                                            createnewproductUploadVarian(resjson, sIDFileFotoLokal, hargaGrosir, bPilihLinkProdukAdaVarian, dTotStok);
                                        } else {
                                            try {
                                                JSONObject json = new JSONObject(resjson);
                                                goOK(json, hargaGrosir, bPilihLinkProdukAdaVarian, sIDFileFotoLokal, dTotStok);
                                            } catch (Exception err4) {

                                            }
                                        }
                                    }
                                }).execute();
                            }
                        }).execute();
                    } else {
                        // Without photo changes, only the edit task runs, with an empty upload
                        // result and no photos.
                        new Utils.BACKGROUNDCLOUD_EditProduct(Marketplace_InputBarang.this, _namabarang, _satuan, Utils.BACKGROUNDCLOUD_EditProduct.UPDATE_ALL, "", new ArrayList<>(), new Utils.InterfaceDone() {
                            @Override
                            public void onDone(String res, String dbName, String Hasil) {
                                String resjson = Hasil;
                                Log.e("MP_InputBarang", "resjsonMP_2: " + Hasil);
                                if (Hasil.isEmpty()) {
                                    resjson = _mp;
                                }
                                if (sIDProdukToped.isEmpty()) {
                                    createnewproductUploadVarian(resjson, sIDFileFotoLokal, hargaGrosir, bPilihLinkProdukAdaVarian, dTotStok);
                                } else {
                                    try {
                                        JSONObject json = new JSONObject(resjson);
                                        goOK(json, hargaGrosir, bPilihLinkProdukAdaVarian, sIDFileFotoLokal, dTotStok);
                                    } catch (Exception err4) {

                                    }
                                }
                            }
                        }).execute();
                    }
                } catch (Exception err) {
                    Log.e("Marketplace_InputBarang", "err___: " + err.getMessage());
                }
                // Returns at once; the result is delivered later, when a cloud callback reaches
                // goOK.
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Reads the current branch's variant rows sorted by Varian1 and Varian2, collecting the
     * distinct first and second values and one detail per row. These go with the product JSON to
     * Utils.UploadVarian, whose reply is parsed and handed to goOK. With no rows, the given JSON
     * goes straight to goOK. The other arguments are forwarded unchanged.
     */
    private void createnewproductUploadVarian(String _mp_, String sIDFileFotoLokal, String hargaGrosir, boolean bVarianChildren, double totStok) {
        //Varian
        ArrayList<String> arrVarian1 = new ArrayList<>();
        ArrayList<String> arrVarian2 = new ArrayList<>();
        ArrayList<VarianDetailStruktur> arrVarianDetail = new ArrayList<>();

        SQLiteDatabase db = null;
        db = new DBHelper(this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION).getWritableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM tbbarangvarian WHERE NamaBarang='" + Utils.valid(_namabarang) + "'   AND Satuan='" + Utils.valid(_satuan) + "'   AND KodeCabang='" + Utils.valid(GlobalVars.SETTING_KODECABANG) + "' ORDER BY Varian1, Varian2", null);
        if (null != cursor && cursor.moveToFirst()) {
            do {
                String _Varian1 = cursor.getString(cursor.getColumnIndexOrThrow(FIELD_NAMAVARIAN1));
                String _Varian2 = cursor.getString(cursor.getColumnIndexOrThrow(FIELD_NAMAVARIAN2));
                double HargaSatuan = cursor.getDouble(cursor.getColumnIndexOrThrow(FIELD_HARGASATUAN));
                double Stok = cursor.getDouble(cursor.getColumnIndexOrThrow(FIELD_STOK));

                // Unlike BacaVarian, empty Varian2 values are kept here, so a single-level variant
                // set yields arrVarian2 containing "".
                if (!arrVarian1.contains(_Varian1)) {
                    arrVarian1.add(_Varian1);
                }
                if (!arrVarian2.contains(_Varian2)) {
                    arrVarian2.add(_Varian2);
                }

                VarianDetailStruktur varianDetailStruktur = new VarianDetailStruktur();
                varianDetailStruktur.setIsSection(false);
                varianDetailStruktur.setNamaVarian1(_Varian1);
                varianDetailStruktur.setNamaVarian2(_Varian2);
                varianDetailStruktur.setHargaSatuan(HargaSatuan);
                varianDetailStruktur.setStok(Stok);
                // The duplicate check relies on VarianDetailStruktur's equals.
                if (!arrVarianDetail.contains(varianDetailStruktur))
                    arrVarianDetail.add(varianDetailStruktur);
            } while (cursor.moveToNext());

            Utils.UploadVarian(Marketplace_InputBarang.this, _mp_, sIDFileFotoLokal, arrVarian1, arrVarian2, arrVarianDetail, new Utils.InterfaceDone() {
                @Override
                public void onDone(String res, String dbName, String respon) {
                    try {
                        JSONObject jsonVarian = new JSONObject(respon);
                        goOK(jsonVarian, hargaGrosir, bVarianChildren, sIDFileFotoLokal, totStok);
                    } catch (Exception err6) {}
                }
            });
        } else {
            try {
                JSONObject jsonVarian = new JSONObject(_mp_);
                goOK(jsonVarian, hargaGrosir, bVarianChildren, sIDFileFotoLokal, totStok);
            } catch (Exception err6) {}
        }
    }

    /**
     * Despite its name, jsonVarian carries the whole product JSON, from the cloud reply or built
     * locally, and is returned as "_mp_". bVarianChildren tells the caller whether imported
     * variant rows were written. setResult followed by finish delivers all extras to the launching
     * screen.
     */
    private void goOK(JSONObject jsonVarian, String hargaGrosir, boolean bVarianChildren, String sIDFileFotoLokal, double totStok) {
        SQLiteDatabase db = null;
        db = new DBHelper(this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION).getWritableDatabase();

        Intent intentGo = new Intent();
        intentGo.putExtra("_mp_", jsonVarian.toString());
        intentGo.putExtra("_hargagrosir", hargaGrosir);
        intentGo.putExtra("bPilihLinkProdukAdaVarian", bVarianChildren);
        intentGo.putExtra("sIDFileFotoLokal", sIDFileFotoLokal);
        intentGo.putExtra("bMPStok", bMPStok);
        intentGo.putExtra("totStok", totStok);
        intentGo.putExtra("bMPPrice", bMPPrice);
        intentGo.putExtra("mpPrice", mpPrice);
        intentGo.putExtra("suggestNamaBarang", suggestNamaBarang);
        setResult(Activity.RESULT_OK, intentGo);
        finish();
    }

    /**
     * Shows a full-width bottom sheet with two radio buttons and preselects one from pilihan: 1
     * checks rad1, 2 checks rad2, and any other value checks neither. Tapping either radio passes
     * its tag string to the callback and closes the sheet.
     */
    private void DialogPilih(Activity activity, int layout, int pilihan, InterfaceDialogPilih interfaceDialogPilih) {
        Dialog dialog = new BottomSheetDialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(layout);
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        int height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.getWindow().setLayout(width, height);
        dialog.show();
        RadioButton rad1 = (RadioButton) dialog.findViewById(R.id.rad1);
        RadioButton rad2 = (RadioButton) dialog.findViewById(R.id.rad2);

        switch (pilihan) {
            case 1:
                rad1.setChecked(true);
                rad2.setChecked(false);
                break;
            case 2:
                rad1.setChecked(false);
                rad2.setChecked(true);
                break;
        }

        rad1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The radio's tag is the result, so callers compare against the tags defined in
                // the popup layouts, such as "Yes" and "New".
                interfaceDialogPilih.res(rad1.getTag().toString());
                dialog.dismiss();
            }
        });

        rad2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                interfaceDialogPilih.res(rad2.getTag().toString());
                dialog.dismiss();
            }
        });
    }

    private void dialogPilihProdukBerbahaya() {
        String sPR = txtProdukBerbahaya.getText().toString();
        // The preselection comes from the shown text: select_ya gives 1, select_tidak gives 2, and
        // anything else, such as an empty field on first open, gives 1. A "Yes" tag maps to
        // PRODUKBERBAHAYA_YA; any other tag maps to PRODUKBERBAHAYA_TIDAK.
        DialogPilih(Marketplace_InputBarang.this, R.layout.popup_marketplace_inputbarang_produkberbahaya, sPR.equals(getResources().getString(R.string.select_ya)) ? 1 : sPR.equals(getResources().getString(R.string.select_tidak)) ? 2 : 1, new Marketplace_InputBarang.InterfaceDialogPilih() {
            @Override
            public void res(String res) {
                String s;
                if (res.equals("Yes")) {
                    s = getResources().getString(R.string.select_ya);
                    pilihProdukBerbahaya = PRODUKBERBAHAYA_YA;
                } else {
                    s = getResources().getString(R.string.select_tidak);
                    pilihProdukBerbahaya = PRODUKBERBAHAYA_TIDAK;
                }
                txtProdukBerbahaya.setText(s);
            }
        });
    }

    private void dialogPilihKondisi() {
        String sKondisi = txtKondisi.getText().toString();
        // Same pattern for the condition: the baru text preselects 1, bekas preselects 2, anything
        // else 1. A "New" tag stores KONDISI_BARU; any other tag stores KONDISI_BEKAS.
        DialogPilih(Marketplace_InputBarang.this, R.layout.popup_marketplace_inputbarang_kondisi, sKondisi.equals(getResources().getString(R.string.marketplace_kondisi_baru)) ? 1 : sKondisi.equals(getResources().getString(R.string.marketplace_kondisi_bekas)) ? 2 : 1, new Marketplace_InputBarang.InterfaceDialogPilih() {
            @Override
            public void res(String res) {
                String s;
                if (res.equals("New")) {
                    s = getResources().getString(R.string.marketplace_kondisi_baru);
                    pilihKondisi = KONDISI_BARU;
                } else {
                    s = getResources().getString(R.string.marketplace_kondisi_bekas);
                    pilihKondisi = KONDISI_BEKAS;
                }
                txtKondisi.setText(s);
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only request code 2 with its first result granted is handled here. A pending link
        // platform takes precedence and is cleared, so one grant reopens one list; otherwise mode
        // picks the photo or video picker. Everything else goes to super.
        if (requestCode == 2 && grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (!sGoLinkPlatform.isEmpty()) {
                goLinkProduk(sGoLinkPlatform);
                sGoLinkPlatform = "";
            } else {
                if (mode == 1) {
                    choosePhotoFromGallery();
                } else if (mode == 2) {
                    chooseVideoFromGallery();
                }
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private void choosePhotoFromGallery() {
        if (Utils.enableRuntimePermissionToWriteExternalStorage(Marketplace_InputBarang.this)) {
            Intent intent = new Intent(Marketplace_InputBarang.this, PickPics.class);
            intent.putExtra("tipe", 1);
            intent.putExtra("mode", 1);
            // The picker may return at most 9 minus the photos already selected; for example, 6
            // selected allows 3 more. addImage hides the add frame once 9 are reached.
            intent.putExtra("max", 9 - arrSelectedImages.size()); //Dikurangi dengan jumlah foto yang udah ada
            startActivityForResult(intent, GALLERY);
        }
    }

    private void chooseVideoFromGallery() {
        if (Utils.enableRuntimePermissionToWriteExternalStorage(Marketplace_InputBarang.this)) {
            Intent intent = new Intent(Marketplace_InputBarang.this, PickPics.class);
            intent.putExtra("tipe", 2);
            // The video picker runs in mode 0 and returns a single path under "datapath".
            intent.putExtra("mode", 0);
            startActivityForResult(intent, VIDEO);
        }
    }

    private void setFoto(int index, Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 70, stream);
        Bitmap bitmapResize = BitmapFactory.decodeStream(new ByteArrayInputStream(stream.toByteArray()));
        Bitmap z_bitmap = Bitmap.createBitmap(bitmapResize);
    }

    /**
     * Builds one 84dp tile holding the image, a bordered overlay, a remove button, and either a
     * video marker or a cover label. It inserts the tile before the trailing video and add frames,
     * or first when bCover is set. tipeFile 1 decodes a photo file; tipeFile 2 loads a video
     * thumbnail through Glide.
     */
    private void addImage(FlowLayout flowlayout, String path, int tipeFile, boolean bCover) {
        final FrameLayout frame = new FrameLayout(Marketplace_InputBarang.this);
        final TextView bg = new TextView(Marketplace_InputBarang.this);
        final ImageView img_x = new ImageView(Marketplace_InputBarang.this);
        final ImageView img = new ImageView(Marketplace_InputBarang.this);
        final TextView bg_cover = new TextView(Marketplace_InputBarang.this);
        final ImageView img_video = new ImageView(Marketplace_InputBarang.this);
        final TextView lbl_cover = new TextView(Marketplace_InputBarang.this);

        // Photo files are decoded at full size. bUbahFoto is set here, so photos shown by the
        // download chain also mark the set as changed, and the next save re-uploads them.
        if (tipeFile == 1) {
            try {
                File imgFile = new File(path);
                Bitmap z_bms = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                img.setImageBitmap(z_bms);
                bUbahFoto = true;
            } catch (Exception ex) {}
        } else {
            // Glide loads the video path into the tile with centerCrop, using pp_default_error as
            // placeholder.
            Glide.with(Marketplace_InputBarang.this)
                    .load(path)
                    .placeholder(R.drawable.pp_default_error)
                    .centerCrop()
                    .into(img);
        }

        id++;
        FrameLayout.LayoutParams paramsFrame = new FrameLayout.LayoutParams(Utils.convertDP2PX(this, 84), Utils.convertDP2PX(this, 84));
        paramsFrame.setMargins(Utils.convertDP2PX(this, 0), Utils.convertDP2PX(this, 0), Utils.convertDP2PX(this, 0), Utils.convertDP2PX(this, 0));
        frame.setLayoutParams(paramsFrame);
        frame.setId(id);
        // Counts how many trailing children must stay after the new tile, and the tile goes in at
        // count minus that number. For example, with [p1, video, addFoto, addVideo], child 1 is
        // tipe_video, so plusIndex is 3 and the tile is inserted at 1. With [p1, addFoto,
        // addVideo], if the add frames are tagged button_add, plusIndex is 2 and the tile is again
        // inserted at 1.
        int plusIndex = 0;
        if (flowlayout.getChildCount() >= 3) { //Sudah ada video
            if (((FrameLayout) flowlayout.getChildAt(flowlayout.getChildCount() - 3)).getTag().equals("tipe_video")) {
                plusIndex = 3;
            }
        }
        if (plusIndex != 3) {
            if (((FrameLayout) flowlayout.getChildAt(flowlayout.getChildCount() - 2)).getTag().equals("button_add") || ((FrameLayout) flowlayout.getChildAt(flowlayout.getChildCount() - 2)).getTag().equals("tipe_video")) {
                plusIndex = 2;
            } else if (((FrameLayout) flowlayout.getChildAt(flowlayout.getChildCount() - 1)).getTag().equals("button_add")) {
                plusIndex = 1;
            }
        }
        // The frame tag is what links the tile back to the lists: "tipe_video" for the video, the
        // file path for a photo. onClick and dialogFoto look photos up by this path.
        if (tipeFile == 2) {
            frame.setTag("tipe_video");
            frameTambahVideo.setVisibility(View.GONE);
        } else {
            frame.setTag(path);
        }

        // A cover tile is inserted at position 0 regardless of plusIndex.
        if (bCover) {
            flowlayout.addView(frame, 0);
        } else {
            flowlayout.addView(frame, flowlayout.getChildCount() - plusIndex);
        }

        // Callers add the path to arrSelectedImages before calling, so the new photo already
        // counts toward the limit of 9.
        if (arrSelectedImages.size()>=9) {
            frameTambahFoto.setVisibility(View.GONE);
        }

        if (!sSelectedVideo.isEmpty()) {
            frameTambahVideo.setVisibility(View.GONE);
        }

        // Image and overlay are both 72dp with a 12dp top margin inside the 84dp frame, leaving
        // the top end corner free for the remove button.
        FrameLayout.LayoutParams paramsImg = new FrameLayout.LayoutParams(Utils.convertDP2PX(this, 72), Utils.convertDP2PX(this, 72));
        paramsImg.setMargins(0, Utils.convertDP2PX(this, 12), 0, 0);
        img.setLayoutParams(paramsImg);
        img.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        img.setTag("img");
        img.setOnClickListener(Marketplace_InputBarang.this);
        img.setOnLongClickListener(Marketplace_InputBarang.this);

        FrameLayout.LayoutParams paramsBG = new FrameLayout.LayoutParams(Utils.convertDP2PX(this, 72), Utils.convertDP2PX(this, 72));
        paramsBG.setMargins(0, Utils.convertDP2PX(this, 12), 0, 0);
        bg.setLayoutParams(paramsBG);
        // The bordered overlay sits above the image and receives the taps. Its tag, "item_foto" or
        // "item_video", tells onLongClick whether the cover and re-download dialog applies.
        bg.setBackground(getResources().getDrawable(R.drawable.border_tambahfoto));
        if (tipeFile == 2) {
            bg.setTag("item_video");
        } else {
            bg.setTag("item_foto");
        }
        bg.setOnClickListener(Marketplace_InputBarang.this);
        bg.setOnLongClickListener(Marketplace_InputBarang.this);

        FrameLayout.LayoutParams paramsImgX = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END);
        paramsImgX.setMargins(0, 0, 0, 0);
        img_x.setLayoutParams(paramsImgX);
        img_x.setBackground(getResources().getDrawable(R.drawable.border));
        img_x.setBackgroundResource(R.drawable.ic_twotone_cancel_24);
        // The "var_x" tag routes a tap on this button to the removal code in onClick.
        img_x.setTag("var_x");
        img_x.setOnClickListener(Marketplace_InputBarang.this);

        // Add order sets drawing order: later children are drawn over earlier ones, so the overlay
        // and the remove button cover the image, and the cover or video strip added next lies on
        // top.
        frame.addView(img);
        frame.addView(bg);
        frame.addView(img_x);

        if (tipeFile == 2) {
            FrameLayout.LayoutParams paramsBG_Cover = new FrameLayout.LayoutParams(Utils.convertDP2PX(this, 72), Utils.convertDP2PX(this, 24), Gravity.START | Gravity.BOTTOM);
            paramsBG_Cover.setMargins(0, 0, 0, 0);
            bg_cover.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
            bg_cover.setAlpha(0.6f);
            bg_cover.setLayoutParams(paramsBG_Cover);
            bg_cover.setTag("icon_video");
            bg_cover.setOnClickListener(Marketplace_InputBarang.this);
            frame.addView(bg_cover);

            FrameLayout.LayoutParams paramsImgVideo = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.START | Gravity.BOTTOM);
            paramsImgVideo.setMargins(Utils.convertDP2PX(this, 4), 0, 0, 0);
            img_video.setLayoutParams(paramsImgVideo);
            img_video.setImageDrawable(getResources().getDrawable(R.drawable.pp_ic_baseline_videocam_24));
            img_video.setTag("icon_video");
            img_video.setOnClickListener(Marketplace_InputBarang.this);
            frame.addView(img_video);
        } else {
            // The cover strip and label appear when this is the only selected photo or when bCover
            // is set. Both carry the tag "cover" so dialogFoto can remove them before marking a
            // new cover.
            if (arrSelectedImages.size() == 1 || bCover) {
                FrameLayout.LayoutParams paramsBG_Cover = new FrameLayout.LayoutParams(Utils.convertDP2PX(this, 72), Utils.convertDP2PX(this, 24), Gravity.START | Gravity.BOTTOM);
                paramsBG_Cover.setMargins(0, 0, 0, 0);
                bg_cover.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                bg_cover.setAlpha(0.6f);
                bg_cover.setLayoutParams(paramsBG_Cover);
                bg_cover.setTag("cover");
                bg_cover.setOnClickListener(Marketplace_InputBarang.this);
                frame.addView(bg_cover);

                FrameLayout.LayoutParams paramsCover = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.START | Gravity.BOTTOM);
                paramsCover.setMargins(Utils.convertDP2PX(this, 4), 0, 0, Utils.convertDP2PX(this, 6));
                lbl_cover.setLayoutParams(paramsCover);
                lbl_cover.setTextColor(getResources().getColor(R.color.colorWhite));
                lbl_cover.setTextSize(8);
                lbl_cover.setTag("cover");
                lbl_cover.setText(getResources().getString(R.string.marketplace_fotosampul));
                lbl_cover.setOnClickListener(Marketplace_InputBarang.this);
                frame.addView(lbl_cover);
            }
        }

        for (int i=0; i<flowlayout.getChildCount(); i++) {
            FrameLayout childFrame = (FrameLayout) flowlayout.getChildAt(i);
        }
    }

    @Override
    public void onClick(View view) {
        // Only "var_x" leads to removal; taps on an "item_foto" overlay pass the first check but
        // do nothing further. The frame is the tapped view's parent and the flow layout its
        // grandparent.
        if (view.getTag().equals("var_x") || view.getTag().equals("item_foto")) {
            FrameLayout frameLayout = (FrameLayout) view.getParent();
            FlowLayout flowLayout = (FlowLayout) frameLayout.getParent();
            if (view.getTag().equals("var_x")) {
                if (frameLayout.getTag().equals("tipe_video")) {
                    sSelectedVideo = "";
                    frameTambahVideo.setVisibility(View.VISIBLE);
                } else {
                    // The photo is found by its path tag, and the same index is removed from both
                    // lists to keep them aligned. For example, removing b from [a, b, c] drops
                    // index 1 from each. The add frame reappears because the count is now below 9.
                    String z_filefoto = "" + frameLayout.getTag();
                    int z_idx = arrSelectedImages.indexOf(z_filefoto);
                    arrOriginalURL.remove(z_idx);
                    arrSelectedImages.remove(z_filefoto);
                    bUbahFoto = true;

                    frameTambahFoto.setVisibility(View.VISIBLE);
                }
                // The tile is emptied and then detached from the flow layout.
                frameLayout.removeAllViews();
                flowLayout.removeView(frameLayout);
            }
        }
    }

    @Override
    public boolean onLongClick(View view) {
        // Only photo overlays open the dialog; video tiles and image views get no action on long
        // click.
        if (view.getTag().equals("item_foto")) {
            dialogFoto(view, 0);
        }
        return false;
    }

    /**
     * Offers "set as cover" and "re-download" for a photo tile (startCase 0), or only
     * "re-download" from the add-photo frame (startCase 1). The view's parent frame and
     * grandparent flow layout are used by the cover action.
     */
    private void dialogFoto(View view, int startCase) {
        FrameLayout frameLayout = (FrameLayout) view.getParent();
        FlowLayout flowLayout = (FlowLayout) frameLayout.getParent();

        AlertDialog.Builder builder = new AlertDialog.Builder(Marketplace_InputBarang.this);
        builder.setTitle(getResources().getString(R.string.marketplace_action));

        // The array has one entry fewer when startCase is 1, so the dialog shows a single item.
        String[] items = new String[2 - startCase];
        if (startCase == 0) {
            items[0] = getResources().getString(R.string.marketplace_set_fotosampul);
            items[1] = getResources().getString(R.string.marketplace_redownloadfoto);
        } else {
            items[0] = getResources().getString(R.string.marketplace_redownloadfoto);
        }

        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        if (startCase == 0) {
                            // The selected tile's path tag is searched in arrSelectedImages; if it
                            // is not found, the cover action does nothing.
                            int idxSelectedFoto = -1;
                            String z_filefoto = "" + frameLayout.getTag();
                            for (int i = 0; i < arrSelectedImages.size(); i++) {
                                if (arrSelectedImages.get(i).equals(z_filefoto)) {
                                    idxSelectedFoto = i;
                                    break;
                                }
                            }
                            if (idxSelectedFoto >= 0) {
                                // The path moves to the front of arrSelectedImages, and a slot is
                                // inserted at the front of arrOriginalURL so both lists keep equal
                                // lengths.
                                arrOriginalURL.remove(idxSelectedFoto);
                                arrSelectedImages.remove(idxSelectedFoto);

                                arrOriginalURL.add(0, "");
                                arrSelectedImages.add(0, z_filefoto);

                                // Strips every "cover"-tagged strip and label from all tiles. The
                                // index steps back after each removal because the next child
                                // shifts into the same position.
                                for (int p = 0; p < flowLayout.getChildCount(); p++) {
                                    FrameLayout flowframe = (FrameLayout) flowLayout.getChildAt(p);
                                    int childCount = flowframe.getChildCount();
                                    try {
                                        int idx = 0;
                                        do {
                                            View lblPR = flowframe.getChildAt(idx);
                                            if (("" + lblPR.getTag()).equals("cover")) {
                                                flowframe.removeViewAt(idx);
                                                idx--;
                                            }
                                            idx++;
                                        } while (idx < childCount - 1);
                                    } catch (Exception errloop) {}
                                }

                                // The list index is used as the tile's flow position, which holds
                                // while photo tiles lead the flow in list order. The tile is then
                                // rebuilt at position 0 with the cover label.
                                flowFoto.removeViewAt(idxSelectedFoto);

                                addImage(flowFoto, z_filefoto, 1, true);
                            }
                            break;
                        }
                        // Tanpa pilihan foto sampul, item pertama adalah unduh ulang foto
                    case 1:
                        // Re-download reads the saved _mp_, deletes the local copy of every listed
                        // product and variant photo, and rebuilds the queues. Because the files no
                        // longer exist, ReloadFoto marks them not local and the chain fetches them
                        // again.
                        SQLiteDatabase db = null;
                        db = new DBHelper(Marketplace_InputBarang.this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION).getWritableDatabase();
                        Cursor cursor = db.rawQuery("SELECT _mp_ FROM tbbarang WHERE NamaBarang='" + Utils.valid(_namabarang) + "' AND Satuan='" + Utils.valid(_satuan) + "'", null);
                        if (null != cursor && cursor.moveToFirst()) {
                            String stringJSON = cursor.getString(cursor.getColumnIndexOrThrow("_mp_"));
                            try {
                                JSONObject json = new JSONObject(stringJSON);
                                try {
                                    JSONArray arr = json.getJSONArray("Foto");
                                    for (int i = 0; i < arr.length(); i++) {
                                        String originalURL = arr.getJSONObject(i).getString("OriginalURL");
                                        String ext = originalURL.substring(originalURL.lastIndexOf(".") + 1);
                                        // Product photo files are named by IDFileLokal prefix,
                                        // index and the URL's extension, the same scheme
                                        // ReloadFoto and isiForm use.
                                        String folderfoto = getExternalFilesDir(null) + File.separator + GlobalVars.strMarketplace + File.separator + sIDFileFotoLokal + "-" + i + "." + ext;
                                        File file = new File(folderfoto);
                                        if (file.exists()) {
                                            file.delete();
                                        }
                                    }
                                } catch (Exception e) {}
                                try {
                                    JSONObject varian = json.getJSONObject("Varian");
                                    JSONArray arr = varian.getJSONArray("Foto");
                                    for (int i = 0; i < arr.length(); i++) {
                                        String namaVarian = arr.getJSONObject(i).getString("NamaVarian").toLowerCase();
                                        String originalURL = arr.getJSONObject(i).getString("OriginalURL");
                                        String ext = originalURL.substring(originalURL.lastIndexOf(".") + 1);
                                        // Variant photo files are addressed by the lowercased
                                        // NamaVarian.
                                        String folderfoto = getExternalFilesDir(null) + File.separator + GlobalVars.strMarketplace + File.separator + sIDFileFotoLokal + "-" + namaVarian + "." + ext;
                                        File file = new File(folderfoto);
                                        if (file.exists()) {
                                            file.delete();
                                        }
                                    }
                                } catch (Exception e) {}
                                // ReloadFoto rebuilds both queues; the chain is started here when
                                // the photo queue is not empty.
                                ReloadFoto(json);

                                if (arrLoadFoto.size() > 0) {
                                    idxLoadFoto = 0;
                                    FotoModel fm = arrLoadFoto.get(0);
                                    new BACKGROUNDCLOUD_LoadFoto(fm).execute();
                                }
                            } catch (Exception err) {
                                Log.e("MP_InputBarang", "Download Ulang ERR: " + err.getMessage());
                            }
                        }
                        break;
                }
            }
        });
        builder.show();
    }

    /**
     * Empties the photo area and resets both add frames, leaving only frames tagged button_add and
     * clearing both lists and the video path together.
     */
    private void clearFoto() {
        //----------------[Bagian Foto]----------
        int index=0;
        // index advances only past kept frames, because removing a frame shifts the next one into
        // the same index. For example, [p1, p2, add] removes p1, then p2 at index 0, and then
        // keeps add.
        do {
            FrameLayout frame = (FrameLayout) flowFoto.getChildAt(index);
            if (!frame.getTag().equals("button_add")) {
                frame.removeAllViews();
                flowFoto.removeView(frame);
            } else {
                index++;
            }
        } while (index < flowFoto.getChildCount());

        // Both lists are cleared together, so they stay aligned at length 0.
        arrOriginalURL.clear();
        arrSelectedImages.clear();
        frameTambahFoto.setVisibility(View.VISIBLE);

        sSelectedVideo = "";
        frameTambahVideo.setVisibility(View.VISIBLE);
    }

    /**
     * Fills the form from stringJSON. A non-empty _platform means a product picked from a platform
     * list: only Toped is handled, and its photos and variants are queued for download. An empty
     * _platform reads this screen's own saved format and defers photo handling to ReloadFoto.
     * Unless an asynchronous fetch will do it, the end of the method starts the photo download
     * chain or hides the progress bar.
     */
    private void isiForm(String _platform, String stringJSON) {
        // Queues, indices and variant models are reset so that a second call does not mix its
        // photos with the previous product's.
        idxLoadFoto = 0;
        idxLoadFotoVarian = 0;
        arrLoadFoto.clear();
        arrLoadFotoVarian.clear();
        arrVarianModel.clear();

        // Defaults that apply when the data gives no usable condition; the text fields are left
        // unchanged in that case.
        pilihKondisi = KONDISI_BARU;
        pilihProdukBerbahaya = PRODUKBERBAHAYA_TIDAK;

        Log.e("Marketplace_InputBarang", "stringJSON: " + stringJSON);
        boolean bBuatUnduh = false;
        try {
            JSONObject json = new JSONObject(stringJSON);
            // Only Toped imports are handled; any other platform fills nothing, and the end of the
            // method just hides the progress bar.
            if (!_platform.equals("")) { //Import bukan untuk EDIT Barang
                if (_platform.equals(GlobalVars.MP_Toped)) {
                    progressBar.setVisibility(View.VISIBLE);

                    String _IDProduk = json.getJSONObject("basic").getString("productID");
                    SQLiteDatabase db = null;
                    db = new DBHelper(Marketplace_InputBarang.this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION).getWritableDatabase();
                    // Looks for another item, excluding this one by its name and unit joined
                    // together, whose saved text contains the Toped product id. For id 123 the
                    // pattern is %"Toped":{"IDProduk":123,% and the trailing comma keeps 1234 from
                    // matching. The match needs IDProduk to come first in the Toped object, which
                    // is how the save step builds it.
                    Cursor cursor = db.rawQuery("SELECT * FROM tbbarang WHERE (NamaBarang||Satuan)<>('" + Utils.valid(_namabarang) + "'||'" + Utils.valid(_satuan) + "')   AND _mp_ LIKE ?", new String[]{"%\"Toped\":{\"IDProduk\":" + _IDProduk + ",%"});
                    if (null != cursor && cursor.moveToFirst()) {
                        String message = getResources().getString(R.string.sudahada_produk);
                        Toast.makeText(Marketplace_InputBarang.this, message, Toast.LENGTH_LONG).show();
                        // Returns before any field is filled, so the form keeps its previous
                        // content.
                        return;
                    }
                    cursor.close();

                    String _Nama = json.getJSONObject("basic").getString("name");
                    String _Deskripsi = json.getJSONObject("basic").getString("shortDesc");
                    int _Kondisi = json.getJSONObject("basic").getInt("condition");
                    JSONObject _objOther = json.getJSONObject("other");
                    String _URL_ = _objOther.getString("url");
                    String _TopedNamaKategori = "";
                    // The last URL path segment becomes the link slug; for example,
                    // ".../toko/kaos-polos" gives "kaos-polos". It is also used for
                    // suggestNamaBarang and as the local file prefix.
                    String _Toped_LinkProduk = _URL_.substring(_URL_.lastIndexOf("/") + 1);
                    String _Berat = json.getJSONObject("weight").getString("value");

                    suggestNamaBarang = Utils.capitalizeWords(_Toped_LinkProduk, "-");

                    //======Stok========
                    try {
                        // Each flag is set before its read and reset in the catch, so a missing
                        // stock or price leaves the flag false and the value 0.
                        bMPStok = true;
                        mpStok = json.getJSONObject("stock").getDouble("value");
                        Log.e("MP_InputBarang", "Toped bMPStok: " + bMPStok + " --- " + mpStok);
                    }catch (Exception err14) {
                        Log.e("MP_InputBarang", "Toped ERROR bMPStok: " + err14.getMessage());
                        bMPStok = false;
                        mpStok = 0D;
                    }

                    //======Price=======
                    try {
                        bMPPrice = true;
                        mpPrice = json.getJSONObject("price").getDouble("value");
                        Log.e("MP_InputBarang", "Toped bMPPrice: " + bMPPrice + " --- " + mpPrice);
                    }catch (Exception err15) {
                        Log.e("MP_InputBarang", "Toped ERROR bMPPrice: " + err15.getMessage());
                        bMPPrice = false;
                        mpPrice = 0D;
                    }

                    try {
                        String stringWholesale = json.getJSONArray("wholesale").toString();
                        if (!stringWholesale.isEmpty()) {
                            // Wholesale data is adopted only while strWholesale is empty; the
                            // list-product callback empties it before each import.
                            if (strWholesale.isEmpty()) {
                                wholesaleDariPlatform = GlobalVars.MP_Toped;
                                strWholesale = stringWholesale;
                            }
                        }
                    } catch (Exception err12) {}

                    String _Toped_ChildCategory = json.getJSONObject("basic").getString("childCategoryID");
                    JSONArray arrIndukKategori = new JSONArray();
                    // The last tree entry is the leaf category, and earlier entries become the
                    // parent list. For example, [A(1), B(2), C(3)] gives the name "C" and
                    // {"Induk":[{"ID":1,"Nama":"A"},{"ID":2,"Nama":"B"}]}.
                    JSONArray jsonArrCategory = json.getJSONArray("categoryTree");
                    if (jsonArrCategory.length() > 0) {
                        for (int i = 0; i < jsonArrCategory.length(); i++) {
                            JSONObject obj = jsonArrCategory.getJSONObject(i);
                            if (i == jsonArrCategory.length() - 1) {
                                _TopedNamaKategori = obj.getString("name");
                            } else {
                                JSONObject objNew = new JSONObject();
                                objNew.put("ID", obj.getLong("id"));
                                objNew.put("Nama", obj.getString("name"));
                                arrIndukKategori.put(objNew);
                            }
                        }
                    }
                    String _TopedIndukKategori = "{\"Induk\":" + arrIndukKategori.toString() + "}";

                    txtNamaProduk.setText(_Nama);
                    txtDeskripsiProduk.setText(_Deskripsi);

                    // Condition 1 maps to KONDISI_BARU and 2 to KONDISI_BEKAS; any other value
                    // keeps the default constant and leaves txtKondisi as it was.
                    if (_Kondisi == 1) { //Baru
                        pilihKondisi = KONDISI_BARU;
                        txtKondisi.setText(getResources().getString(R.string.marketplace_kondisi_baru));
                    } else if (_Kondisi == 2) { //bekas
                        pilihKondisi = KONDISI_BEKAS;
                        txtKondisi.setText(getResources().getString(R.string.marketplace_kondisi_bekas));
                    }
                    txtIDProduk_Toped.setText(_IDProduk);
                    txtLinkProduk_Toped.setText(_Toped_LinkProduk);
                    txtIDKategori_Toped.setText(_Toped_ChildCategory);
                    txtNamaKategori_Toped.setText(_TopedNamaKategori);
                    txtIndukKategori_Toped.setText(_TopedIndukKategori);
                    txtBerat.setText(_Berat);

                    String strBerat = _Berat + " " + getResources().getString(R.string.marketplace_gr);
                    txtDetailKirim.setText(strBerat);

                    // Existing tiles and both lists are cleared before the imported photos are
                    // queued.
                    clearFoto();

                    // When the prefix changes, every file starting with the old prefix and "-" is
                    // deleted from the Marketplace folder before the new slug becomes the prefix.
                    if (sIDFileFotoLokal.isEmpty()) {
                        sIDFileFotoLokal = _Toped_LinkProduk;
                    } else {
                        if (!sIDFileFotoLokal.equals(_Toped_LinkProduk)) {
                            File[] fList = new File(getExternalFilesDir(null), File.separator + "Marketplace").listFiles();
                            for (File file : fList) {
                                if (file.isFile()) {
                                    if (file.getName().startsWith(sIDFileFotoLokal + "-")) {
                                        file.delete();
                                    }
                                }
                            }
                            sIDFileFotoLokal = _Toped_LinkProduk;
                        }
                    }

                    try {
                        // Each picture is queued as not local, so the chain downloads every one of
                        // them into prefix-index.ext.
                        JSONArray arr = json.getJSONArray("pictures");
                        for (int i = 0; i < arr.length(); i++) {
                            String originalURL = arr.getJSONObject(i).getString("OriginalURL");
                            String ext = originalURL.substring(originalURL.lastIndexOf(".") + 1);

                            String folderfoto = getExternalFilesDir(null) + File.separator + GlobalVars.strMarketplace + File.separator + sIDFileFotoLokal + "-" + i + "." + ext;
                            FotoModel fm = new FotoModel();
                            fm.setFileLocal(false);
                            fm.setOriginalURL(originalURL);
                            fm.setLocalAbsolutePath(folderfoto);
                            arrLoadFoto.add(fm);
                        }
                    } catch (Exception e) {}
                    try {
                        // Only parent products trigger the variant fetch. It runs asynchronously,
                        // and its response is adopted only while strVarianWithChildren is empty.
                        boolean isParent = json.getJSONObject("variant").getBoolean("isParent");
                        if (isParent) {
                            new Utils.BACKGROUNDCLOUD_GetProductVariant(Marketplace_InputBarang.this, _platform, _IDProduk, new Utils.InterfaceDone() {
                                @Override
                                public void onDone(String respon, String dbName, String base64Thumbnail) {
                                    Log.e("MP_InputBarang", "VARIAN: " + respon);
                                    try {
                                        JSONObject json = new JSONObject(respon);
                                        String _ParentID = json.getJSONObject("data").getString("parent_id");
                                        if (!_ParentID.isEmpty()) {
                                            if (strVarianWithChildren.isEmpty()) {
                                                varianDariPlatform = GlobalVars.MP_Toped;
                                                strVarianWithChildren = respon;

                                                try {
                                                    JSONObject json1 = new JSONObject(respon);
                                                    JSONArray jsonArr = json1.getJSONObject("data").getJSONArray("children");
                                                    for (int i = 0; i < jsonArr.length(); i++) {
                                                        JSONObject obj = jsonArr.getJSONObject(i);
                                                        String original = obj.getJSONObject("picture").getString("original");
                                                        String ext = original.substring(original.lastIndexOf(".") + 1);

                                                        // Each child's first option id is matched against
                                                        // the first variant group's options, so photos are
                                                        // keyed by first-level value. For example, children
                                                        // (Merah,S), (Merah,M) and (Biru,S) give two photo
                                                        // files, one for Merah and one for Biru.
                                                        String pro_option_id = obj.getJSONArray("option_ids").get(0).toString();
                                                        JSONArray jsonArrProduct = json1.getJSONObject("data").getJSONArray("variant").getJSONObject(0).getJSONArray("option");
                                                        for (int j = 0; j < jsonArrProduct.length(); j++) {
                                                            JSONObject obj2 = jsonArrProduct.getJSONObject(j);
                                                            String id = obj2.getString("id");
                                                            if (pro_option_id.equals(id)) {
                                                                String z_strNamaVarian = Utils.formatLink(obj2.getString("value"));
                                                                String folderfoto = getExternalFilesDir(null) + File.separator + GlobalVars.strMarketplace + File.separator + sIDFileFotoLokal + "-" + z_strNamaVarian + "." + ext;

                                                                // Children sharing a first-level value produce the
                                                                // same file path, and only the first one is queued.
                                                                boolean bAdaSama_ = false;
                                                                for (int p=0; p<arrLoadFotoVarian.size(); p++) {
                                                                    if (arrLoadFotoVarian.get(p).getLocalAbsolutePath().equals(folderfoto)) {
                                                                        bAdaSama_ = true;
                                                                        break;
                                                                    }
                                                                }
                                                                if (!bAdaSama_) {
                                                                    Log.e("MP_InputBarang", "File Varian: " + folderfoto);
                                                                    FotoModel fmVarian = new FotoModel();
                                                                    fmVarian.setFileLocal(false);
                                                                    fmVarian.setOriginalURL(original);
                                                                    fmVarian.setLocalAbsolutePath(folderfoto);
                                                                    arrLoadFotoVarian.add(fmVarian);

                                                                    VarianModel varianModel = new VarianModel();
                                                                    varianModel.setNamaVarian(z_strNamaVarian);
                                                                    varianModel.setOriginalURL(original);
                                                                    arrVarianModel.add(varianModel);
                                                                }
                                                                break;
                                                            }
                                                        }
                                                    }
                                                } catch (Exception err3) {
                                                    Log.e("MP_InputBarang", "Download file varian: " + err3.getMessage());
                                                }
                                            }
                                        }
                                    } catch (Exception err4) {
                                    }
                                }
                            }).execute();
                        }
                    } catch (Exception e) {}
                    // false tells the end of this method to start the download chain for the
                    // queued product photos.
                    bBuatUnduh = false;
                }
            } else { // Data yang sudah tersimpan
                try {
                    // These are kept only to be written back on save. A missing key leaves the
                    // previous value in place.
                    prevjsonVarian = json.getJSONObject("Varian");
                    Log.e("Marketplace_InputBarang", "prevjsonVarian: " + prevjsonVarian.toString());
                } catch (Exception e) {}
                try {
                    prevArrJsonTopedVarian = json.getJSONObject("Toped").getJSONArray("Varian");
                } catch (Exception e) {}

                // The saved format is the one built by the OK handler: Nama, Deskripsi, Kondisi,
                // DetailPengiriman, Toped and IDFileLokal.
                String _Nama = json.getString("Nama");
                String _Deskripsi = json.getString("Deskripsi");
                String _Kondisi = json.getString("Kondisi");

                JSONObject objDetailKirim = json.getJSONObject("DetailPengiriman");
                String varBerat = objDetailKirim.getString("Berat");
                String varLebar = objDetailKirim.getString("Lebar");
                String varPanjang = objDetailKirim.getString("Panjang");
                String varTinggi = objDetailKirim.getString("Tinggi");

                JSONObject objToped = json.getJSONObject("Toped");
                String _Toped_IDProduk = objToped.getString("IDProduk"); //IDProduk
                String _Toped_LinkProduk = objToped.getString("LinkProduk"); //LinkProduk
                JSONObject objTopedKategori = objToped.getJSONObject("Kategori");
                String _Toped_IDKategori = objTopedKategori.getString("ID");
                String _Toped_Nama = objTopedKategori.getString("Nama");
                String _Toped_Induk = "";
                try {
                    JSONArray arrInduk = objTopedKategori.getJSONArray("Induk");
                   _Toped_Induk = "{\"Induk\":" + arrInduk.toString() + "}";
                }catch (Exception err4) {}

                txtNamaProduk.setText(_Nama);
                txtDeskripsiProduk.setText(_Deskripsi);

                if (_Kondisi.equals(KONDISI_BARU)) { //Baru
                    pilihKondisi = KONDISI_BARU;
                    txtKondisi.setText(getResources().getString(R.string.marketplace_kondisi_baru));
                } else if (_Kondisi.equals(KONDISI_BEKAS)) { //bekas
                    pilihKondisi = KONDISI_BEKAS;
                    txtKondisi.setText(getResources().getString(R.string.marketplace_kondisi_bekas));
                }

                txtBerat.setText(varBerat);
                txtLebar.setText(varLebar);
                txtPanjang.setText(varPanjang);
                txtTinggi.setText(varTinggi);

                String strBerat = varBerat + " " + getResources().getString(R.string.marketplace_gr);
                txtDetailKirim.setText(strBerat);

                txtIDProduk_Toped.setText(_Toped_IDProduk);
                txtLinkProduk_Toped.setText(_Toped_LinkProduk);
                txtIDKategori_Toped.setText(_Toped_IDKategori);
                txtNamaKategori_Toped.setText(_Toped_Nama);
                txtIndukKategori_Toped.setText(_Toped_Induk);

                // Saved data carries no imported stock, price or name suggestion, so all of them
                // are cleared.
                bMPStok = false;
                mpStok = 0D;
                bMPPrice = false;
                mpPrice = 0D;
                suggestNamaBarang = "";

                // Older saved JSON without IDFileLokal falls back to the link slug as the file
                // prefix.
                try {
                    sIDFileFotoLokal = json.getString("IDFileLokal");
                } catch (Exception e) {
                    sIDFileFotoLokal = _Toped_LinkProduk;
                }

                // ReloadFoto returns true when it started an asynchronous fetch that will run the
                // chain itself.
                bBuatUnduh = ReloadFoto(json);
            }
        } catch (Exception err) {
            Log.e("Marketplace_InputBarang", "error: " + err.getMessage());
        }

        // Starts the sequential download chain with the first queued photo; each task then starts
        // the next. With an empty queue, only the progress bar is hidden.
        if (!bBuatUnduh) {
            if (arrLoadFoto.size() > 0) {
                idxLoadFoto = 0;
                FotoModel fm = arrLoadFoto.get(0);
                new BACKGROUNDCLOUD_LoadFoto(fm).execute();
            } else {
                progressBar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Clears the photo area and rebuilds both download queues from saved JSON. If any product
     * photo URL is missing, it fetches the Toped product again, stores the fresh URLs in tbbarang
     * and InputBarang.foto_mp, then starts the chain from its callback and returns true. Otherwise
     * it queues the saved URLs and returns false. Variant photos are queued from "Varian"/"Foto"
     * either way.
     */
    private boolean ReloadFoto(JSONObject json) {
        boolean bBuatUnduh = false;
        progressBar.setVisibility(View.VISIBLE);
        idxLoadFoto = 0;
        idxLoadFotoVarian = 0;
        arrLoadFoto.clear();
        arrLoadFotoVarian.clear();
        counterOriginalURL = 0;

        clearFoto();
        boolean bAdaFoto = false;
        try {
            JSONArray arr = json.getJSONArray("Foto");
            bAdaFoto = (arr.length() > 0);
            // One empty OriginalURL is enough to refetch all photos. For example, ["a.jpg", ""]
            // triggers a refetch, as does an empty Foto array.
            if (bAdaFoto) { //URL Gambar
                for (int i=0; i<arr.length(); i++) {
                    if (arr.getJSONObject(i).getString("OriginalURL").isEmpty()) {
                        bAdaFoto = false;
                        break;
                    }
                }
            }
            if (!bAdaFoto) { //Ambil ulang foto dari Tokopedia
                try {
                    String z_IDProduk = json.getJSONObject("Toped").getString("IDProduk");
                    Log.e("MP_InputBarang", "Reload Foto Toped getproduct: " + z_IDProduk);
                    JSONArray arrFotoNewLoaded = new JSONArray();
                    // The reply's data[0].pictures gives the new URLs, which are queued as not
                    // local and written into the saved Foto array before the chain starts.
                    new Utils.BACKGROUNDCLOUD_GetProduct(Marketplace_InputBarang.this, GlobalVars.MP_Toped, z_IDProduk, new Utils.InterfaceDone() {
                        @Override
                        public void onDone(String res, String dbName, String Hasil) {
                            try {
                                JSONObject json = new JSONObject(res);
                                JSONArray jsonArr = json.getJSONArray("data").getJSONObject(0).getJSONArray("pictures");
                                for (int i = 0; i < jsonArr.length(); i++) {
                                    String picFile = jsonArr.getJSONObject(i).getString("OriginalURL");
                                    String ext = picFile.substring(picFile.lastIndexOf(".") + 1);
                                    counterOriginalURL++;
                                    Log.e("MP_InputBarang", "Reload Foto Toped getproduct yes ke-" + counterOriginalURL + ": " + picFile);
                                    String folderfoto = getExternalFilesDir(null) + File.separator + GlobalVars.strMarketplace + File.separator + sIDFileFotoLokal + "-" + i + "." + ext;
                                    FotoModel fm = new FotoModel();
                                    fm.setFileLocal(false);
                                    fm.setOriginalURL(picFile);
                                    fm.setLocalAbsolutePath(folderfoto);
                                    arrLoadFoto.add(fm);

                                    JSONObject objNew = new JSONObject();
                                    objNew.put("OriginalURL", picFile);
                                    arrFotoNewLoaded.put(objNew);
                                }

                                Log.e("MP_InputBarang", "Reload Foto Toped getproduct arrFotoNewLoaded: " + arrFotoNewLoaded.toString());
                                SQLiteDatabase db = null;
                                db = new DBHelper(Marketplace_InputBarang.this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION).getWritableDatabase();
                                Cursor cursor = db.rawQuery("SELECT _mp_ FROM tbbarang WHERE NamaBarang='" + Utils.valid(_namabarang) + "' AND Satuan='" + Utils.valid(_satuan) + "'", null);
                                if (null != cursor && cursor.moveToFirst()) {
                                    String _mp_ = cursor.getString(cursor.getColumnIndexOrThrow("_mp_"));

                                    try {
                                        JSONObject json1 = new JSONObject(_mp_);
                                        // Only the Foto key of the stored JSON is replaced. The
                                        // same array text is also placed in the static
                                        // InputBarang.foto_mp.
                                        json1.put("Foto", arrFotoNewLoaded);
                                        InputBarang.foto_mp = arrFotoNewLoaded.toString();
                                        Log.e("MP_InputBarang", "Reload Foto Toped getproduct _mp_: " + Utils.validMP(json1.toString()));
                                        String strUpdate = "UPDATE tbbarang SET _mp_='" + Utils.validMP(json1.toString()) + "' WHERE NamaBarang='" + Utils.valid(_namabarang) + "' AND Satuan='" + Utils.valid(_satuan) + "'";
                                        db.execSQL(strUpdate);
                                    } catch (Exception err3) {
                                        Log.e("MP_InputBarang", "Reload Foto Toped getproduct ERROR_0: " + err3.getMessage());
                                    }
                                }
                            } catch (Exception err2) {
                                Log.e("MP_InputBarang", "Reload Foto Toped getproduct ERROR_1: " + err2.getMessage());
                            }
                            if (arrLoadFoto.size() > 0) {
                                idxLoadFoto = 0;
                                FotoModel fm = arrLoadFoto.get(0);
                                new BACKGROUNDCLOUD_LoadFoto(fm).execute();
                            } else {
                                progressBar.setVisibility(View.GONE);
                            }
                        }
                    }).execute();
                } catch (Exception errGetProduct) {}
                // true keeps isiForm from starting the chain a second time, since the callback
                // above does it.
                bBuatUnduh = true;
            } else { //Sudah punya gambar
                // A photo is marked local when its file already exists, so the chain downloads
                // only the missing ones but still shows every photo.
                for (int i = 0; i < arr.length(); i++) {
                    String originalURL = arr.getJSONObject(i).getString("OriginalURL");
                    String ext = originalURL.substring(originalURL.lastIndexOf(".") + 1);
                    try {
                        String folderfoto = getExternalFilesDir(null) + File.separator + GlobalVars.strMarketplace + File.separator + sIDFileFotoLokal + "-" + i + "." + ext;
                        Log.e("Marketplace_InputBarang", "fotofile: " + folderfoto);
                        File file = new File(folderfoto);
                        FotoModel fm = new FotoModel();
                        if (file.exists()) {
                            fm.setFileLocal(true);
                        } else {
                            fm.setFileLocal(false);
                        }
                        fm.setOriginalURL(originalURL);
                        fm.setLocalAbsolutePath(file.getAbsolutePath());
                        arrLoadFoto.add(fm);
                    } catch (Exception err2) {
                        Log.e("Marketplace_InputBarang", "error: " + err2.getMessage());
                    }
                }
            }
        } catch (Exception err) {}

        try {
            // Variant photos follow the same rule: an existing prefix-name.ext file is used as it
            // is; otherwise it is queued for download.
            JSONArray jArrFotoVarian = json.getJSONObject("Varian").getJSONArray("Foto");
            for (int i=0; i<jArrFotoVarian.length(); i++) {
                String strNamaVarian = jArrFotoVarian.getJSONObject(i).getString("NamaVarian");
                String strOriginalURL = jArrFotoVarian.getJSONObject(i).getString("OriginalURL");
                String ext = strOriginalURL.substring(strOriginalURL.lastIndexOf(".") + 1);
                try {
                    String folderfoto = getExternalFilesDir(null) + File.separator + GlobalVars.strMarketplace + File.separator + sIDFileFotoLokal + "-" + strNamaVarian + "." + ext;
                    File file = new File(folderfoto);
                    FotoModel fm = new FotoModel();
                    if (file.exists()) {
                        fm.setFileLocal(true);
                    } else {
                        fm.setFileLocal(false);
                    }
                    fm.setOriginalURL(strOriginalURL);
                    fm.setLocalAbsolutePath(file.getAbsolutePath());
                    arrLoadFotoVarian.add(fm);
                } catch (Exception errFotoVarian) {
                    Log.e("MP_InputBarang", "FotoVarian error: " + errFotoVarian.getMessage());
                }
            }
        } catch (Exception errFototVarian) {}

        return bBuatUnduh;
    }

    /**
     * Refreshes bAdaVarian and txtVarian from tbbarangvarian.
     */
    private void BacaVarian() {
        bAdaVarian = false;
        // With the variant feature switched off, bAdaVarian stays false and txtVarian keeps its
        // text.
        if (!GlobalVars.SETTINGLAIN_FITURVARIAN) return;
        SQLiteDatabase db = null;
        db = new DBHelper(Marketplace_InputBarang.this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION).getWritableDatabase();

        ArrayList<String> arrVarian1 = new ArrayList<>();
        ArrayList<String> arrVarian2 = new ArrayList<>();

        // Rows of the current branch are read first. The first values are collected distinct, and
        // the second values distinct and non-empty.
        Cursor cursor = db.rawQuery("SELECT * FROM tbbarangvarian WHERE NamaBarang='" + Utils.valid(_namabarang) + "'   AND Satuan='" + Utils.valid(_satuan) + "'   AND KodeCabang='" + Utils.valid(GlobalVars.SETTING_KODECABANG) + "' ORDER BY _urutvar", null);
        if (null != cursor && cursor.moveToFirst()) {
            bAdaVarian = true;
            do {
                String _NamaVarian1 = cursor.getString(cursor.getColumnIndexOrThrow(FIELD_NAMAVARIAN1));
                String _NamaVarian2 = cursor.getString(cursor.getColumnIndexOrThrow(FIELD_NAMAVARIAN2));

                if (!arrVarian1.contains(_NamaVarian1)) {
                    arrVarian1.add(_NamaVarian1);
                }
                if (!_NamaVarian2.isEmpty()) { //Jika masih kosong, jangan diproses...
                    if (!arrVarian2.contains(_NamaVarian2)) {
                        arrVarian2.add(_NamaVarian2);
                    }
                }
            } while (cursor.moveToNext());
        }

        // Only when the current branch has no rows are other branches' rows used, so variants
        // entered under another branch still count.
        if (!bAdaVarian) { //coba yang jika yang diambil KodeCabang manapun selain yang sedang dipilih
            cursor = db.rawQuery("SELECT * FROM tbbarangvarian WHERE NamaBarang='" + Utils.valid(_namabarang) + "'   AND Satuan='" + Utils.valid(_satuan) + "'   AND KodeCabang<>'" + Utils.valid(GlobalVars.SETTING_KODECABANG) + "' ORDER BY _urutvar", null);
            if (null != cursor && cursor.moveToFirst()) {
                bAdaVarian = true;
                do {
                    String _NamaVarian1 = cursor.getString(cursor.getColumnIndexOrThrow(FIELD_NAMAVARIAN1));
                    String _NamaVarian2 = cursor.getString(cursor.getColumnIndexOrThrow(FIELD_NAMAVARIAN2));

                    if (!arrVarian1.contains(_NamaVarian1)) {
                        arrVarian1.add(_NamaVarian1);
                    }
                    if (!_NamaVarian2.isEmpty()) { //Jika masih kosong, jangan diproses...
                        if (!arrVarian2.contains(_NamaVarian2)) {
                            arrVarian2.add(_NamaVarian2);
                        }
                    }
                } while (cursor.moveToNext());
            }
        }
        // All first values are listed, then all second values. For example, rows (Merah,S),
        // (Merah,M) and (Biru,S) give "Merah, Biru, S, M"; with no second values it is just
        // "Merah, Biru".
        if (bAdaVarian) {
            String strVariasi1 = TextUtils.join(", ", arrVarian1);
            String strVariasi2 = arrVarian2.isEmpty() ? "" : ", " + TextUtils.join(", ", arrVarian2);
            String strVariasi_Result = strVariasi1 + strVariasi2;
            txtVarian.setText(strVariasi_Result);
        } else {
            txtVarian.setText("");
        }
    }

    /**
     * Callback for DialogPilih, which receives the chosen radio button's tag.
     */
    interface InterfaceDialogPilih {
        void res(String res);
    }

    /**
     * Downloads one variant photo when its FotoModel is not local, saves it under its file name in
     * the Marketplace folder, and then starts the task for the next queued variant photo. Nothing
     * is added to flowFoto.
     */
    class BACKGROUNDCLOUD_LoadFotoVarian extends CoroutinesAsyncTask<String, String, String> {
        FotoModel fm;

        BACKGROUNDCLOUD_LoadFotoVarian(FotoModel fr) {
            fm = fr;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public String doInBackground(String... strings) {
            if (!fm.isFileLocal()) {
                try {
                    HTTPConn conn = new HTTPConn();
                    // HTTPConn.getImage is called with 720 and 720. A null bitmap means nothing is
                    // saved, but the chain still advances.
                    Bitmap bmp = conn.getImage(fm.getOriginalURL(), 720, 720);
                    if (null != bmp) {
                        Log.e("MP_InputBarang", "LoadFotoVarian: " + fm.getOriginalURL()+" --- "+fm.getLocalAbsolutePath());
                        File folderDir = new File(getExternalFilesDir(null), File.separator + GlobalVars.strMarketplace);
                        if (!folderDir.exists()) {
                            folderDir.mkdir();
                        }
                        // The file name is the part of the local path after the last "/", and
                        // Utils.saveBitmap writes it under the Marketplace folder.
                        String fileName = fm.getLocalAbsolutePath().substring(fm.getLocalAbsolutePath().lastIndexOf("/")+1);
                        Utils.saveBitmap(Marketplace_InputBarang.this, bmp, GlobalVars.strMarketplace, fileName);
                    }
                } catch (Exception err) {
                    Log.e("MP_InputBarang", "LoadFotoVarian err: " + err.getMessage());
                }
            }
            return null;
        }

        @Override
        public void onPostExecute(String res) {
            // View updates and the next task's start run on the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The head of the queue is the photo just handled, so it is removed before the
                    // next head is started. When the queue is empty, the progress bar is hidden.
                    if (arrLoadFotoVarian.size() > 0) {
                        arrLoadFotoVarian.remove(0);
                        if (arrLoadFotoVarian.size() > 0) {
                            idxLoadFotoVarian++;
                            FotoModel fm = arrLoadFotoVarian.get(0);
                            new BACKGROUNDCLOUD_LoadFotoVarian(fm).execute();
                        } else {
                            progressBar.setVisibility(View.GONE);
                        }
                    }
                }
            });
        }
    }

    /**
     * Downloads one product photo when needed, shows it in flowFoto and starts the next task. When
     * the product queue is empty, it hands over to the variant photo chain.
     */
    class BACKGROUNDCLOUD_LoadFoto extends CoroutinesAsyncTask<String, String, String> {
        FotoModel fm;

        BACKGROUNDCLOUD_LoadFoto(FotoModel fr) {
            fm = fr;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public String doInBackground(String... strings) {
            if (!fm.isFileLocal()) {
                try {
                    HTTPConn conn = new HTTPConn();
                    Bitmap bmp = conn.getImage(fm.getOriginalURL(), 720, 720);
                    if (null != bmp) {
                        File folderDir = new File(getExternalFilesDir(null), File.separator + GlobalVars.strMarketplace);
                        if (!folderDir.exists()) {
                            folderDir.mkdir();
                        }
                        String fileName = fm.getLocalAbsolutePath().substring(fm.getLocalAbsolutePath().lastIndexOf("/")+1);
                        Utils.saveBitmap(Marketplace_InputBarang.this, bmp, GlobalVars.strMarketplace, fileName);
                    }
                } catch (Exception err) {
                    Log.e("Marketplace_InputBarang", "err: " + err.getMessage());
                }
            }
            return null;
        }

        @Override
        public void onPostExecute(String res) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Each finished photo is appended to both lists in queue order, keeping them
                    // aligned, and then shown. The first one, where idxLoadFoto is 0, becomes the
                    // cover.
                    String gambarx = fm.getLocalAbsolutePath();
                    arrOriginalURL.add(fm.getOriginalURL());
                    arrSelectedImages.add(gambarx);
                    addImage(flowFoto, gambarx, 1, idxLoadFoto==0);
                    if (arrLoadFoto.size() > 0) {
                        arrLoadFoto.remove(0);
                        if (arrLoadFoto.size() > 0) {
                            idxLoadFoto++;
                            FotoModel fm = arrLoadFoto.get(0);
                            new BACKGROUNDCLOUD_LoadFoto(fm).execute();
                        } else {
                            // Once the last product photo is shown, the variant chain starts from
                            // its first entry if any are queued; otherwise the progress bar is
                            // hidden.
                            if (arrLoadFotoVarian.size() > 0) {
                                Log.e("MP_InputBarang", "LoadFotoVarian MULAI!!!!!");
                                idxLoadFotoVarian = 0;
                                FotoModel fm = arrLoadFotoVarian.get(0);
                                new BACKGROUNDCLOUD_LoadFotoVarian(fm).execute();
                            } else {
                                progressBar.setVisibility(View.GONE);
                            }
                        }
                    }
                }
            });
        }
    }
}

/*
 * Lets the user edit an item's variant groups (a required first group, an optional second group)
 * and, when a local photo id is known, one photo per first-group variant, all keyed by the item's
 * name and unit. onCreate reads the stored `_mp_` JSON for the group titles (BacaJudulVarian),
 * then BacaData fills the chip rows and photo frames from `tbbarangvarian` and the `Varian.Foto`
 * list. It may first fetch variant data from the platform via Utils and rewrite `_mp_`. Photos
 * load one at a time through BACKGROUNDCLOUD_LoadFotoVarian, which downloads any file that is not
 * yet on disk. The "continue" button rebuilds `_mp_` from the visible chips and frames and hands
 * everything to VarianDetail, whose OK result is passed back to this activity's caller.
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
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.dorvaza.enota.mod.CoroutinesAsyncTask;
import com.dorvaza.enota.mod.DBHelper;
import com.dorvaza.enota.mod.GlobalVars;
import com.dorvaza.enota.mod.HTTPConn;
import com.dorvaza.enota.mod.Utils;
import com.dorvaza.enota.models.FotoModel;
import com.dorvaza.enota.models.VarianModel;
import com.dorvaza.enota.notification.NotificationConfig;
import com.dorvaza.enota.pickpics.PickPics;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.nex3z.flowlayout.FlowLayout;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements both click interfaces so that every dynamically built chip and photo frame can share
 * one listener; onClick and onLongClick tell the views apart only by their String tags ("var_t",
 * "var_x", "fotoVar_btn", "fotoVar_img").
 */
public class Varian extends AppCompatActivity implements  View.OnClickListener, View.OnLongClickListener {

    ConstraintLayout layoutVarian1, layoutVarian2, layoutPakaiFoto;
    ImageView imgTambahVarian, imgHapusVarian2;
    Switch switchPakaiFoto;
    TextView txtJudulVarian1, txtJudulVarian2, lblLabelPakaiFoto, btnTambahVarian, btnTambahVarian1, btnTambahVarian2, btnLanjut;
    FlowLayout flowVarian1, flowVarian2, flowFoto;
    /**
     * Item name and unit from the launching intent. Every SQL lookup and update in this class keys
     * on both; an empty name is treated as a product not yet saved, so some data goes to
     * InputBarang's static fields and not to the database.
     */
    String _namabarang, _satuan;
    double _hargasatuan;
    /**
     * Source of view ids for variant chips; addItemVarian pre-increments it, so the first chip
     * gets 1001 and each later one the next integer.
     */
    int id = 1000;
    /**
     * FIFO queue of photos to show. The loader task always reads index 0, removes it when done and
     * then starts the next task, so the list must not be reordered while a load chain is running.
     * BacaData clears it before refilling.
     */
    ArrayList<FotoModel> arrLoadFotoVarian = new ArrayList<FotoModel>();
    /**
     * Position in the current load chain; it is reset to 0 and incremented per photo but is only
     * used for logging.
     */
    int idxLoadFotoVarian = 0;
    /**
     * File names (hyphenated variant name plus ".png") of photos the user picked in this session,
     * passed to VarianDetail as "arrFotoVarianUpdate"; duplicates are kept if the same variant is
     * picked twice.
     */
    ArrayList<String> arrFotoVarianUpdate = new ArrayList<>();
    ActivityResultLauncher<Intent> resultLauncherVarianDetail, resultLauncherPilihFoto;
    /**
     * Column names in `tbbarangvarian` that hold the first- and second-group variant values for
     * each row.
     */
    String FIELD_NAMAVARIAN1 = "Varian1", FIELD_NAMAVARIAN2 = "Varian2";
    ProgressBar progressBar1;
    /**
     * Raw JSON text of the item's `_mp_` column, loaded by BacaJudulVarian, edited in place by
     * SimpanJudulVarian and parsed again when the user presses continue. An empty string means no
     * JSON yet.
     */
    String _mp_ = "";
    /**
     * Change flags; the photo flag is set by renames and picked photos and is forwarded to
     * VarianDetail.
     */
    boolean bAdaUbahJudulVarian = false, bAdaUbahFotoVarian = false;
    /**
     * Group titles as last saved. SimpanJudulVarian compares the text fields against these to
     * decide whether anything changed, and uses them as the exact text to search for inside
     * `_mp_`.
     */
    String prevJudulVarian1 = "", prevJudulVarian2 = "";
    /**
     * Local file prefix from `_mp_.IDFileLokal`; photo files are named
     * "<prefix>-<variant-name>.<ext>", and an empty value keeps the photo section hidden.
     */
    String sIDFileLokal = "";
    /**
     * Variant whose photo is being picked, remembered across the PickPics round trip and cleared
     * once the result is handled.
     */
    String pilihFoto_namavarian = "";
    String varianDariPlatform = "";
    /**
     * Platform variant response kept after first processing; while it is non-empty, later
     * callbacks skip rebuilding the photo list and `_mp_`.
     */
    String strVarian = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Shared setup from Utils runs before any views or formatting are used in this screen.
        Utils.pemisahCurrency();
        Utils.BacaSettingUmum(this);

        ActionBar actionBar = getSupportActionBar();
        // Enables the Up arrow, which onOptionsItemSelected handles as back.
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowCustomEnabled(true);

        Intent i = getIntent();
        _namabarang = i.getStringExtra("_namabarang");
        _satuan = i.getStringExtra("_satuan");
        _hargasatuan = i.getDoubleExtra("_hargasatuan", 0);

        setContentView(R.layout.activity_varian);

        txtJudulVarian1 = (TextView)findViewById(R.id.txtJudulVarian1);
        txtJudulVarian2 = (TextView)findViewById(R.id.txtJudulVarian2);

        layoutVarian1 = (ConstraintLayout)findViewById(R.id.layoutVarian1);
        flowVarian1 = (FlowLayout)findViewById(R.id.flowVarian1);
        btnTambahVarian1 = (TextView)findViewById(R.id.btnTambahVarian1);

        switchPakaiFoto = (Switch)findViewById(R.id.switchPakaiFoto);
        lblLabelPakaiFoto = (TextView)findViewById(R.id.lblLabelPakaiFoto);
        flowFoto = (FlowLayout)findViewById(R.id.flowFoto);
        progressBar1 = (ProgressBar)findViewById(R.id.progressBar1);

        btnTambahVarian = (TextView)findViewById(R.id.btnTambahVarian);
        imgTambahVarian = (ImageView)findViewById(R.id.imgTambahVarian);
        imgHapusVarian2 = (ImageView)findViewById(R.id.imgHapusVarian2);
        layoutVarian2 = (ConstraintLayout)findViewById(R.id.layoutVarian2);
        flowVarian2 = (FlowLayout)findViewById(R.id.flowVarian2);
        btnTambahVarian2 = (TextView)findViewById(R.id.btnTambahVarian2);

        btnLanjut = (TextView)findViewById(R.id.btnLanjut);

        layoutPakaiFoto = (ConstraintLayout)findViewById(R.id.layoutPakaiFoto);

        // Photo section stays hidden until BacaData finds a non-empty IDFileLokal.
        layoutPakaiFoto.setVisibility(View.GONE);
        // Must run before BacaData and before any title edit: it fills `_mp_` and both
        // prevJudulVarian values, and SimpanJudulVarian compares against them.
        BacaJudulVarian();

        txtJudulVarian1.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int keyCode, KeyEvent event) {
                // On the keyboard's Done action, focus moves to the root layout and the keyboard
                // is hidden before the title is saved. Only the first title also refreshes the
                // photo-section label, because photos are tied to first-group variants. Returning
                // false leaves the default IME handling in place.
                if(keyCode == EditorInfo.IME_ACTION_DONE) {
                    findViewById(R.id.mainLayout).requestFocus();
                    Utils.hideSoftKeyboard(Varian.this);

                    SimpanJudulVarian();
                    labelTambahFoto(v.getText().toString());
                }
                return false;
            }
        });

        txtJudulVarian2.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int keyCode, KeyEvent event) {
                if(keyCode == EditorInfo.IME_ACTION_DONE) {
                    findViewById(R.id.mainLayout).requestFocus();
                    Utils.hideSoftKeyboard(Varian.this);

                    SimpanJudulVarian();
                }
                return false;
            }
        });

        // Hiding the second group only changes visibility; its chips stay in flowVarian2, but they
        // are ignored on continue and JudulVarian2 is saved as empty while it is hidden.
        imgHapusVarian2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideInputVarian2();
            }
        });

        btnTambahVarian.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showInputVarian2();
            }
        });

        imgTambahVarian.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showInputVarian2();
            }
        });

        // Passing null as the chip opens the input sheet in "new variant" mode; the sheet title is
        // the current group title.
        btnTambahVarian1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputVarian(Varian.this, flowVarian1, txtJudulVarian1.getText().toString(), null);
            }
        });

        btnTambahVarian2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputVarian(Varian.this, flowVarian2, txtJudulVarian2.getText().toString(), null);
            }
        });

        btnLanjut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stays empty if `_mp_` cannot be parsed, for example when it is still "" because
                // nothing was stored; VarianDetail then receives an empty `_strjsonMP`.
                String strjsonMP = "";
                findViewById(R.id.mainLayout).requestFocus();
                Utils.hideSoftKeyboard(Varian.this);
                // Saves any pending title edit first, so prevJudulVarian1 and prevJudulVarian2,
                // which are written into the JSON below, hold the titles now on screen.
                SimpanJudulVarian();

                // Child 0 of each chip row is a fixed view that is not a chip: the loops start at
                // 1 and the re-download path keeps it. A count of 1 therefore means the first
                // group has no variants, and the user is shown a toast naming the group title.
                if(flowVarian1.getChildCount() == 1) {
                    String sMsg = getResources().getString(R.string.varian_tidakadavarian1) + " " + txtJudulVarian1.getText().toString();
                    Toast.makeText(Varian.this, sMsg, Toast.LENGTH_LONG).show();

                    return;
                }

                // Names are taken from the chip labels in on-screen order with duplicates dropped,
                // e.g. chips "Red", "Blue", "Red" give ["Red", "Blue"]. The second list stays
                // empty while the second group is hidden.
                ArrayList<String> arrVar1 = new ArrayList<>();
                ArrayList<String> arrVar2 = new ArrayList<>();
                // (1.)
                for (int idx1 = 1; idx1 < flowVarian1.getChildCount(); idx1++) {
                    View view1 = flowVarian1.getChildAt(idx1);
                    if(view1 instanceof FrameLayout) {
                        FrameLayout fl = (FrameLayout)view1;
                        TextView btn = (TextView)fl.getChildAt(0);
                        String sNamaVar1 = btn.getText().toString();
                        if(!arrVar1.contains(sNamaVar1)) {
                            arrVar1.add(sNamaVar1);
                        }
                    }
                }

                // (2.)
                if(layoutVarian2.getVisibility() == View.VISIBLE) {
                    for (int idx1 = 1; idx1 < flowVarian2.getChildCount(); idx1++) {
                        View view1 = flowVarian2.getChildAt(idx1);
                        if(view1 instanceof FrameLayout) {
                            FrameLayout fl = (FrameLayout)view1;
                            TextView btn = (TextView)fl.getChildAt(0);
                            String sNamaVar2 = btn.getText().toString();
                            if(!arrVar2.contains(sNamaVar2)) {
                                arrVar2.add(sNamaVar2);
                            }
                        }
                    }
                }

                // (3.)
                try {
                    // [1]
                    JSONObject objMP = new JSONObject(_mp_);

                    // [2]
                    JSONObject objVarian = new JSONObject();
                    objVarian.put("JudulVarian1", prevJudulVarian1);
                    // layoutVarian2 and flowVarian2 are always shown or hidden together by
                    // show/hideInputVarian2, so this check matches the one used when collecting
                    // the second-group names.
                    if(flowVarian2.getVisibility() == View.VISIBLE) {
                        objVarian.put("JudulVarian2", prevJudulVarian2);
                    } else {
                        objVarian.put("JudulVarian2", "");
                    }


                    // [3]
                    JSONArray arrFiles = new JSONArray();

                    // Each photo frame becomes {NamaVarian, OriginalURL}. The name is the frame
                    // label in lower case, and the URL is the frame tag, which is "" until
                    // tampilFotoVarian stores an original URL for it. A picked local photo
                    // therefore leaves OriginalURL empty.
                    for (int idxT = 0; idxT < flowFoto.getChildCount(); idxT++) {
                        JSONObject objFiles = new JSONObject();

                        View view1 = flowFoto.getChildAt(idxT);
                        if(view1 instanceof FrameLayout) {
                            FrameLayout fl = (FrameLayout)view1;

                            for (int idxV = 0; idxV < fl.getChildCount(); idxV++) {
                                View view2 = fl.getChildAt(idxV);
                                if(view2 instanceof TextView) {
                                    TextView tv = (TextView)view2;
                                    // All TextViews in a photo frame are given non-null tags in
                                    // tambahFrameFotoVarian, so this equals call is made on a real
                                    // tag for each of them.
                                    if(tv.getTag().equals("namavarian")) {
                                        objFiles.put("NamaVarian", tv.getText().toString().toLowerCase());
                                    }
                                }
                            }

                            objFiles.put("OriginalURL", fl.getTag());
                            arrFiles.put(objFiles);
                        }
                    }
                    objVarian.put("Foto", arrFiles);

                    objMP.put("Varian", objVarian);

                    strjsonMP = objMP.toString();
                } catch (Exception e) {
                    Log.e("Varian", "btnLanjut ERR: " + e.getMessage());
                }

                Intent i = new Intent(Varian.this, VarianDetail.class);
                i.putExtra("_namabarang", _namabarang);
                i.putExtra("_satuan", _satuan);
                i.putExtra("_hargasatuan", _hargasatuan);
                i.putExtra("_arrVar1", arrVar1);
                i.putExtra("_arrVar2", arrVar2);

                Log.e("Varian", "btnLanjut: " + strjsonMP);

                // Passes the rebuilt JSON together with the photo-change flag and the picked-file
                // list, so VarianDetail can finish saving the photos; the result comes back
                // through resultLauncherVarianDetail.
                i.putExtra("_strjsonMP", strjsonMP);
                i.putExtra("sIDFileFotoLokal", sIDFileLokal);
                i.putExtra("bAdaUbahFotoVarian", bAdaUbahFotoVarian);
                i.putExtra("arrFotoVarianUpdate", arrFotoVarianUpdate);
                resultLauncherVarianDetail.launch(i);
            }
        });

        // Only shows or hides the photo grid; the frames and any picked photos stay in place and
        // are still exported on continue.
        switchPakaiFoto.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                    flowFoto.setVisibility(View.VISIBLE);
                } else {
                    flowFoto.setVisibility(View.GONE);
                }
            }
        });

        // Registered inside onCreate, before the activity is started, as the Activity Result API
        // requires. On RESULT_OK with data, the stock total, the wholesale-price flag and the
        // final JSON are copied into a new intent and returned to this activity's caller before
        // closing; a cancel leaves the user on this screen.
        resultLauncherVarianDetail = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        if (result.getResultCode() == Activity.RESULT_OK) {
                            // There are no request codes
                            Intent data = result.getData();
                            if (data != null) {
                                Intent hasil = new Intent();
                                hasil.putExtra("totStok", data.getDoubleExtra("totStok", 0));
                                hasil.putExtra("bHapusHargaGrosir", data.getBooleanExtra("bHapusHargaGrosir", false));
                                hasil.putExtra("resjsonMP", data.getStringExtra("resjsonMP"));
                                setResult(Activity.RESULT_OK, hasil);
                                finish();
                            }
                        }
                    }
                });

        // Handles the picker result. It finds the photo frame whose label exactly matches
        // pilihFoto_namavarian and loads the file at the "datapath" extra, then scales it to 720
        // px wide, re-encodes it as lossless PNG and decodes it again so the shown bitmap matches
        // what is saved. The bitmap is shown and also saved as "temp-<IDFileLokal>-<name>.png".
        // For example, variant "Dark Red" is saved as "temp-<id>-dark-red.png" and "dark-red.png"
        // is recorded in arrFotoVarianUpdate.
        resultLauncherPilihFoto = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        if (result.getResultCode() == Activity.RESULT_OK) {
                            // There are no request codes
                            Intent data = result.getData();
                            if (data != null) {
                                for (int idxT = 0; idxT < flowFoto.getChildCount(); idxT++) {
                                    View view1 = flowFoto.getChildAt(idxT);
                                    if(view1 instanceof FrameLayout) {
                                        FrameLayout fl = (FrameLayout)view1;
                                        for (int idxV = 0; idxV < fl.getChildCount(); idxV++) {
                                            View view2 = fl.getChildAt(idxV);
                                            if(view2 instanceof TextView) {
                                                TextView tv = (TextView)view2;
                                                if(tv.getTag().equals("namavarian")) {
                                                    if(tv.getText().toString().equals(pilihFoto_namavarian)) {
                                                        String datapath = data.getStringExtra("datapath");
                                                        Uri fileUri = Uri.fromFile(new File(datapath));
                                                        Log.e("Varian", "datapath: " + datapath);

                                                        try {
                                                            String namafile = "";
                                                            Bitmap bitmap = null;
                                                            ByteArrayOutputStream baos = new ByteArrayOutputStream();

                                                            Bitmap bmp = MediaStore.Images.Media.getBitmap(Varian.this.getContentResolver(), fileUri);
                                                            bitmap = Utils.scaleBitmapToW(bmp, 720);
                                                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
                                                            byte[] byteArray = baos.toByteArray();
                                                            bitmap = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);

                                                            // Tampilin
                                                            for (int idxV1 = 0; idxV1 < fl.getChildCount(); idxV1++) {
                                                                View view3 = fl.getChildAt(idxV1);
                                                                if(view3 instanceof ImageView) {
                                                                    ImageView iv = (ImageView)view3;
                                                                    iv.setImageBitmap(bitmap);

                                                                    String strNamaVar = pilihFoto_namavarian.toLowerCase().replace(" ", "-");
                                                                    // Makes sure the marketplace folder exists before
                                                                    // Utils.saveBitmap writes into it.
                                                                    File myDir = new File(getExternalFilesDir(null), File.separator + GlobalVars.strMarketplace);
                                                                    if(!myDir.exists()) {
                                                                        myDir.mkdir();
                                                                    }
                                                                    namafile = "temp-" + sIDFileLokal + "-"  + strNamaVar + ".png";
                                                                    Utils.saveBitmap(Varian.this, bitmap, "Marketplace", namafile);

                                                                    arrFotoVarianUpdate.add(strNamaVar + ".png");
                                                                    bAdaUbahFotoVarian = true;
                                                                }
                                                            }
                                                        } catch (IOException e) {
                                                            Log.e("Varian", "Pilih Foto ERR: " + e.getMessage());
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }

                                // Cleared after each result so that a later result cannot be
                                // applied to the previously chosen frame.
                                pilihFoto_namavarian = "";
                            }
                        }
                    }
                });


        // Clears the photo grid so that BacaData's frames are the only ones present.
        flowFoto.removeAllViews();
        BacaData();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection
        switch(item.getItemId()){
            // Up behaves as back; the explicit finish also closes the activity if back handling
            // does not.
            case android.R.id.home:
                Varian.this.onBackPressed();
                finish();

                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onClick(View v) {

        // Chip views: the text ("var_t") opens the edit sheet, and the cancel icon ("var_x")
        // deletes the chip. Deletion also removes the photo frame whose label equals the chip
        // frame's tag, which holds the current variant name (set in addItemVarian and updated on
        // rename).
        if(v.getTag().equals("var_t") || v.getTag().equals("var_x")) {
            FrameLayout fl = (FrameLayout)v.getParent();    // v.getParent() = FrameLayout
            FlowLayout fl3 = (FlowLayout)fl.getParent();

            if(v.getTag().equals("var_x")) {
                // Ini hapus item
                fl.removeAllViews();
                fl3.removeView(fl);

                hapusFotoVarian(fl.getTag().toString());
            } else {
                TextView tv = (TextView)v;
                // The chip row's tag ("varian1" or otherwise) decides which group and title the
                // edit sheet uses.
                if(fl3.getTag().equals("varian1")) {
                    InputVarian(this, flowVarian1, txtJudulVarian1.getText().toString(), tv);
                } else {
                    InputVarian(this, flowVarian2, txtJudulVarian2.getText().toString(), tv);
                }
            }
        } else if(v.getTag().equals("fotoVar_btn") || v.getTag().equals("fotoVar_img")) {
            // KLIK - POTO
            FrameLayout fl = (FrameLayout)v.getParent();

            for (int idxT = 0; idxT < fl.getChildCount(); idxT++) {
                View view1 = fl.getChildAt(idxT);
                if(view1 instanceof TextView) {
                    TextView tv = (TextView)view1;
                    if(tv.getTag().equals("namavarian")) {
                        String strNamaVar1 = tv.getText().toString();

                        pilihFoto(strNamaVar1);
                    }
                }
            }
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // Long press on a photo offers one action, re-downloading photos. It deletes the local
        // file of each entry in the stored `Varian.Foto` list, named "<IDFileLokal>-<hyphenated
        // lower-case name>.<extension of OriginalURL>". It then empties both chip rows (keeping
        // child 0) and the photo grid, and calls BacaData. The missing files are then marked as
        // not local, so the loader downloads them again.
        if(v.getTag().equals("fotoVar_btn") || v.getTag().equals("fotoVar_img")) {
            FrameLayout fl = (FrameLayout)v.getParent();
            FlowLayout fl2 = (FlowLayout)fl.getParent();

            CharSequence[] items = new CharSequence[1];
            items[0] = getResources().getString(R.string.marketplace_redownloadfoto);

            AlertDialog.Builder builder = new AlertDialog.Builder(Varian.this);
            builder.setTitle(getResources().getString(R.string.marketplace_action));
            builder.setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int idx) {
                    if(idx == 0) {
                        DBHelper dbHelper = new DBHelper(Varian.this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
                        SQLiteDatabase dbRes = dbHelper.getWritableDatabase();

                        Cursor DT = dbRes.rawQuery("SELECT _mp_ FROM tbbarang WHERE NamaBarang='" + Utils.valid(_namabarang) + "' AND Satuan='" + Utils.valid(_satuan) + "'", null);
                        if(DT != null) {
                            if(DT.moveToFirst()) {
                                String _mp_ = DT.getString(DT.getColumnIndexOrThrow("_mp_"));

                                try {
                                    JSONObject objMP = new JSONObject(_mp_);
                                    JSONObject objVarian = objMP.getJSONObject("Varian");
                                    JSONArray arrFoto = objVarian.getJSONArray("Foto");

                                    for (int idx1 = 0; idx1 < arrFoto.length(); idx1++) {
                                        String strNamaFoto = arrFoto.getJSONObject(idx1).getString("NamaVarian");
                                        strNamaFoto = strNamaFoto.toLowerCase().replace(" ", "-");

                                        String strOriginalURL = arrFoto.getJSONObject(idx1).getString("OriginalURL");
                                        // The extension is the text after the last dot, e.g. a URL
                                        // ending "photo.jpg" gives "jpg"; with no dot, lastIndexOf
                                        // returns -1 and the whole URL is used.
                                        String strExt = strOriginalURL.substring(strOriginalURL.lastIndexOf(".") + 1);

                                        String namafile = getExternalFilesDir(null) + File.separator + GlobalVars.strMarketplace + File.separator + sIDFileLokal + "-" + strNamaFoto + "." + strExt;
                                        File file = new File(namafile);
                                        if(file.exists()) file.delete();
                                    }
                                } catch (Exception e) {
                                    Log.e("Varian", "Download Ulang ERR: " + e.getMessage());
                                }

                                // Rows and photos are rebuilt from the database, so unsaved
                                // on-screen chip edits are replaced by the stored rows.
                                flowVarian1.removeViews(1, flowVarian1.getChildCount() - 1);
                                flowVarian2.removeViews(1, flowVarian2.getChildCount() - 1);
                                flowFoto.removeAllViews();
                                BacaData();
                            }
                        }
                    }
                }
            });

            builder.show();
            return true;
        }

        return false;
    }

    /**
     * Hides the second group and shows the "add group" controls; showInputVarian2 is its exact
     * inverse.
     */
    private void hideInputVarian2() {
        btnTambahVarian.setVisibility(View.VISIBLE);
        imgTambahVarian.setVisibility(View.VISIBLE);
        imgHapusVarian2.setVisibility(View.GONE);
        layoutVarian2.setVisibility(View.GONE);
        flowVarian2.setVisibility(View.GONE);
    }

    private void showInputVarian2() {
        btnTambahVarian.setVisibility(View.GONE);
        imgTambahVarian.setVisibility(View.GONE);
        imgHapusVarian2.setVisibility(View.VISIBLE);
        layoutVarian2.setVisibility(View.VISIBLE);
        flowVarian2.setVisibility(View.VISIBLE);

        // Fills the second title with an example text only when it is empty, so an existing title
        // is kept.
        if(txtJudulVarian2.getText().toString().isEmpty()) txtJudulVarian2.setText(getResources().getString(R.string.label_varian2_contoh));
    }

    /**
     * Adds one chip to a row: a FrameLayout tagged with the variant name, holding the label
     * ("var_t") and a cancel icon ("var_x") aligned to the end. The label's 32 dp right padding
     * leaves room for the icon. Both children route clicks to this activity's onClick.
     */
    private void addItemVarian(FlowLayout fl1, String itemName) {
        FrameLayout fl2 = new FrameLayout(this);
        TextView tv = new TextView(this);
        ImageView iv = new ImageView(this);

        id++;

        FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        flp.setMargins(Utils.convertDP2PX(this, 8), Utils.convertDP2PX(this, 4), 0, Utils.convertDP2PX(this, 4));
        fl2.setLayoutParams(flp);
        fl2.setId(id);
        fl2.setTag(itemName);
        fl1.addView(fl2);

        FrameLayout.LayoutParams flp2 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        tv.setLayoutParams(flp2);
        tv.setBackground(getResources().getDrawable(R.drawable.border));
        tv.setPadding(Utils.convertDP2PX(this, 8), Utils.convertDP2PX(this, 8), Utils.convertDP2PX(this, 32), Utils.convertDP2PX(this, 8));
        tv.setText(itemName);
        tv.setTextColor(getResources().getColor(R.color.colorPrimary));
        tv.setTextSize(10);
        tv.setTag("var_t");
        tv.setOnClickListener(this);

        FrameLayout.LayoutParams flp3 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.END | Gravity.CENTER_VERTICAL);
        flp3.setMargins(0,0,Utils.convertDP2PX(this, 2),0);
        iv.setLayoutParams(flp3);
        iv.setBackground(getResources().getDrawable(R.drawable.border));
        // The second call replaces the border set just before it, so the icon shows only the
        // cancel drawable as its background.
        iv.setBackgroundResource(R.drawable.ic_baseline_cancel_24);
        iv.setTag("var_x");
        iv.setOnClickListener(this);

        fl2.addView(tv);
        fl2.addView(iv);
    }

    /**
     * Shows the bottom-sheet input for a variant name; a null chip means add and a non-null chip
     * means rename. The sheet is stretched to the full screen width. Each Done press applies the
     * entered text with no empty or duplicate check, then dismisses the sheet. Returning true
     * consumes the action.
     */
    private void InputVarian(Activity act, FlowLayout fl, String labelJudul, TextView tv) {
        boolean bBaru = tv == null;
        Dialog dialog = new BottomSheetDialog(act);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.popup_inputvarian);

        int width = act.getResources().getDisplayMetrics().widthPixels;
        dialog.getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);

        dialog.show();

        TextView lblJudul = (TextView) dialog.findViewById(R.id.lblJudul);
        EditText txtNama = (EditText) dialog.findViewById(R.id.txtNama);
        ImageView imgClose = (ImageView) dialog.findViewById(R.id.imgClose);
        ImageView imgClear = (ImageView) dialog.findViewById(R.id.imgClear);

        lblJudul.setText(labelJudul);
        if(bBaru) {
            txtNama.setText("");
        } else {
            txtNama.setText(tv.getText().toString());
        }
        txtNama.requestFocus();

        imgClose.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        imgClear.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                txtNama.setText("");
            }
        });

        txtNama.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int keyCode, KeyEvent event) {
                if(keyCode == EditorInfo.IME_ACTION_DONE) {
                    String strValue = v.getText().toString();

                    if(bBaru) {
                        // A new variant gets both a chip and a photo frame, even when added to the
                        // second group.
                        addItemVarian(fl, strValue);
                        tambahFrameFotoVarian(strValue);
                    } else {
                        // A rename updates the chip label, the chip frame tag (used later for
                        // deletion) and the matching photo label. It then moves any existing local
                        // photo file to the new name for each of the three extensions. For
                        // example, "Dark Red" to "Navy" renames "<id>-dark-red.jpg" to
                        // "<id>-navy.jpg".
                        String prevNamaVarian = tv.getText().toString();
                        tv.setText(strValue);

                        FrameLayout fl = (FrameLayout)tv.getParent();
                        fl.setTag(strValue);
                        ubahNamaFotoVarian(prevNamaVarian, strValue);

                        String valPrev = prevNamaVarian.toLowerCase().replace(" ", "-");
                        String valNow = strValue.toLowerCase().replace(" ", "-");
                        File file = new File(getExternalFilesDir(null), File.separator + "Marketplace/" + sIDFileLokal + "-" + valPrev + ".jpeg");
                        File sd = new File(getExternalFilesDir(null), File.separator + "Marketplace/" + sIDFileLokal + "-" + valNow + ".jpeg");
                        if(file.exists()) file.renameTo(sd);
                        file = new File(getExternalFilesDir(null), File.separator + "Marketplace/" + sIDFileLokal + "-" + valPrev + ".jpg");
                        sd = new File(getExternalFilesDir(null), File.separator + "Marketplace/" + sIDFileLokal + "-" + valNow + ".jpg");
                        if(file.exists()) file.renameTo(sd);
                        file = new File(getExternalFilesDir(null), File.separator + "Marketplace/" + sIDFileLokal + "-" + valPrev + ".png");
                        sd = new File(getExternalFilesDir(null), File.separator + "Marketplace/" + sIDFileLokal + "-" + valNow + ".png");
                        if(file.exists()) file.renameTo(sd);

                        bAdaUbahFotoVarian = true;
                    }
                    dialog.dismiss();
                    txtNama.setText("");
                }
                return true;
            }
        });

    }

    /**
     * Rebuilds the screen from storage in three steps: parse `_mp_` for the local photo id, the
     * platform product id and the stored photo list; read the variant rows; then choose between
     * platform-assisted loading and local loading. When no rows exist at all, example chips are
     * shown. The second group is shown at the end exactly when any second-group value (or the
     * examples) was added.
     */
    private void BacaData() {
        idxLoadFotoVarian = 0;
        arrLoadFotoVarian.clear();

        ArrayList<String> arrNamaVarian1 = new ArrayList<>();
        ArrayList<String> arrNamaVarian2 = new ArrayList<>();

        boolean bAdaVarian2 = false;
        String strjsonMP = "";
        String strIDProduk = "";
        DBHelper dbHelper = new DBHelper(Varian.this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
        SQLiteDatabase dbRes = dbHelper.getWritableDatabase();

        ArrayList<VarianModel> arrVarianModel = new ArrayList<>();

        Cursor DT = dbRes.rawQuery("SELECT _mp_ FROM tbbarang WHERE NamaBarang='" + Utils.valid(_namabarang) + "'   AND Satuan='" + Utils.valid(_satuan) + "'", null);
        if(DT != null) {
            if(DT.moveToFirst()) {
                try {
                    // Any missing key below (IDFileLokal, Toped.IDProduk, Varian.Foto) throws and
                    // stops the rest of the parse, so a record without "Toped" ends with an empty
                    // stored-photo list.
                    strjsonMP = DT.getString(DT.getColumnIndexOrThrow("_mp_"));

                    if(!strjsonMP.isEmpty()) {
                        JSONObject objMP = new JSONObject(strjsonMP);
                        // (1.)
                        sIDFileLokal = objMP.getString("IDFileLokal");
                        if(!sIDFileLokal.isEmpty()) {
                            layoutPakaiFoto.setVisibility(View.VISIBLE);
                        } else {
                            layoutPakaiFoto.setVisibility(View.GONE);
                        }

                        // (2.)
                        JSONObject objToped = objMP.getJSONObject("Toped");
                        strIDProduk = objToped.getString("IDProduk");

                        // (3.)
                        JSONObject objVarian = objMP.getJSONObject("Varian");
                        JSONArray arrFoto = objVarian.getJSONArray("Foto");

                        for (int idx1 = 0; idx1 < arrFoto.length(); idx1++) {
                            JSONObject objFoto = arrFoto.getJSONObject(idx1);

                            String strNamaVarian = objFoto.getString("NamaVarian");
                            String strOriginalURL = objFoto.getString("OriginalURL");

                            VarianModel vm = new VarianModel();
                            vm.setNamaVarian(strNamaVarian);
                            vm.setOriginalURL(strOriginalURL);
                            arrVarianModel.add(vm);
                        }
                    }
                } catch (Exception e) {
                    Log.e("Varian", "BacaData ERR: " + e.getMessage());
                }

                // Turns the photo grid on when stored photos exist and the marketplace feature is
                // enabled.
                if(arrVarianModel.size() > 0 && GlobalVars.SETTINGLAIN_FITURMARKETPLACE) {
                    switchPakaiFoto.setChecked(true);
                }
            }
        }
        DT.close();

        // Prefers rows for the current branch code. If there are none, it falls back to rows from
        // any branch, grouped so that each variant pair of the item appears once.
        String strsql = "SELECT * FROM tbbarangvarian WHERE NamaBarang='" + Utils.valid(_namabarang) + "'   AND Satuan='" + Utils.valid(_satuan) + "'   AND KodeCabang='" + Utils.valid(GlobalVars.SETTING_KODECABANG) + "' ORDER BY _urutvar ASC";
        DT = dbRes.rawQuery(strsql, null);
        if(DT == null || DT.moveToFirst() == false) {
            strsql = "SELECT * FROM tbbarangvarian WHERE NamaBarang='" + Utils.valid(_namabarang) + "'   AND Satuan='" + Utils.valid(_satuan) + "' GROUP BY NamaBarang, Satuan, _urutvar, Varian1, Varian2 ORDER BY _urutvar ASC";
            DT = dbRes.rawQuery(strsql, null);
        }

        try {
            if(DT != null && DT.moveToFirst()) {
                // Ambil foto varian dari platform kalau belum ada data foto atau ada foto tanpa URL
                boolean bUseSheet = false;
                // Platform data is requested only with a local photo id and the feature on, and
                // only when no photo list is stored yet or some stored entry lacks a URL. Example:
                // two stored photos, one with OriginalURL "", gives true.
                if(sIDFileLokal.isEmpty() == false && GlobalVars.SETTINGLAIN_FITURMARKETPLACE == true) {
                    bUseSheet = arrVarianModel.size() == 0;
                    for (int idx0 = 0; idx0 < arrVarianModel.size(); idx0++) {
                        if(arrVarianModel.get(idx0).getOriginalURL().isEmpty()) {
                            bUseSheet = true;
                            break;
                        }
                    }
                }

                // Platform path: chips and frames are built from the rows first, then variant data
                // is fetched. Photo loading starts only in the callback, once the photo list may
                // have been rebuilt.
                if(bUseSheet &&_namabarang.isEmpty() == false) {
                    do {
                        int idx1 = DT.getColumnIndexOrThrow(FIELD_NAMAVARIAN1);
                        String NamaVarian1 = DT.getString(idx1);

                        int idx2 = DT.getColumnIndexOrThrow(FIELD_NAMAVARIAN2);
                        String NamaVarian2 = DT.getString(idx2);

                        if(arrNamaVarian1.contains(NamaVarian1) == false) {
                            arrNamaVarian1.add(NamaVarian1);
                            addItemVarian(flowVarian1, NamaVarian1);

                            if(GlobalVars.SETTINGLAIN_FITURMARKETPLACE) {
                                tambahFrameFotoVarian(NamaVarian1);
                            }
                        }

                        // An empty second value means the row has no second-group variant, so no
                        // chip is added for it.
                        if(!NamaVarian2.isEmpty() && !arrNamaVarian2.contains(NamaVarian2)) {
                            arrNamaVarian2.add(NamaVarian2);
                            addItemVarian(flowVarian2, NamaVarian2);

                            bAdaVarian2 = true;
                        }
                    } while(DT.moveToNext());

                    // (1.)
                    String strMP = GlobalVars.MP_Toped;
                    String sMerchantID = strIDProduk;

                    String resMP = strjsonMP;

                    // Asks Utils for the product's variants from the platform under the stored
                    // product id. The callback runs with the raw response text, and a missing or
                    // non-empty `data.parent_id` decides whether the photo list is rebuilt.
                    Utils.BACKGROUNDCLOUD_GetProductVariant BACKGROUND_GetProductVariant_1 = new Utils.BACKGROUNDCLOUD_GetProductVariant(Varian.this, strMP, sMerchantID, new Utils.InterfaceDone() {
                        @Override
                        public void onDone(String result, String param1, String param2) {
                            Log.e("Varian", "VARIAN: " + result);

                            String strDataParentID = "";
                            try {
                                JSONObject objOA1 = new JSONObject(result);
                                JSONObject objData = objOA1.getJSONObject("data");
                                strDataParentID = objData.getString("parent_id");
                            } catch (Exception e) { }

                            if(!strDataParentID.isEmpty()) { // Kalau produk sudah di-link varian dari platform
                                // START-LOAD DATA FOTO
                                if(strVarian.isEmpty()) {
                                    varianDariPlatform = strMP;
                                    strVarian = result;

                                    try {
                                        JSONArray arrFoto = new JSONArray();
                                        JSONObject objOA2 = new JSONObject(result);

                                        JSONObject objData2 = objOA2.getJSONObject("data");
                                        JSONArray arrChildren = objData2.getJSONArray("children");

                                        for (int idx1 = 0; idx1 < arrChildren.length(); idx1++) {
                                            JSONObject objPicture = arrChildren.getJSONObject(idx1).getJSONObject("picture");
                                            String strOriginalURL = objPicture.getString("original");
                                            String strExt = strOriginalURL.substring(strOriginalURL.lastIndexOf(".") + 1);

                                            JSONArray arrOptionID = arrChildren.getJSONObject(idx1).getJSONArray("option_ids");
                                            String strOptionID = arrOptionID.get(0).toString();
                                            JSONObject DataVariant = objOA2.getJSONObject("data").getJSONArray("variant").getJSONObject(0);
                                            JSONArray arrOption = DataVariant.getJSONArray("option");
                                            for (int idx2 = 0; idx2 < arrOption.length(); idx2++) {
                                                JSONObject objOption = arrOption.getJSONObject(idx2);
                                                String strOptionValue = objOption.getString("id");
                                                if(strOptionID.equals(strOptionValue)) {
                                                    String strVal = objOption.getString("value");
                                                    String strNamaVarian1 = Utils.formatLink(strVal);

                                                    String localAbsolutePath = getExternalFilesDir(null) + File.separator + GlobalVars.strMarketplace + File.separator + sIDFileLokal + "-" + strNamaVarian1 + "." + strExt;
                                                    boolean bFind = false;
                                                    for (int idx3 = 0; idx3 < arrLoadFotoVarian.size(); idx3++) {
                                                        String localAbsolutePath2 = arrLoadFotoVarian.get(idx3).getLocalAbsolutePath();
                                                        if(localAbsolutePath2.equals(localAbsolutePath)) {
                                                            bFind = true;
                                                            break;
                                                        }

                                                    }

                                                    if (!bFind) {
                                                        Log.e("Varian", "File Varian: " + localAbsolutePath + " --- " + strNamaVarian1);

                                                        FotoModel fm = new FotoModel();
                                                        File file = new File(localAbsolutePath);
                                                        // Marked local when the file already exists, so the
                                                        // loader shows it without downloading.
                                                        if (file.exists()) {
                                                            fm.setFileLocal(true);
                                                        } else {
                                                            fm.setFileLocal(false);
                                                        }
                                                        fm.setNamaVarian(strNamaVarian1);
                                                        fm.setOriginalURL(strOriginalURL);
                                                        fm.setLocalAbsolutePath(localAbsolutePath);

                                                        arrLoadFotoVarian.add(fm);
                                                        Log.e("Varian", "Foto Model_1: " + fm.getLocalAbsolutePath() + " --- " + fm.getOriginalURL() + " --- " + fm.isFileLocal());

                                                        JSONObject objFoto = new JSONObject();
                                                        objFoto.put("NamaVarian", strNamaVarian1);
                                                        objFoto.put("OriginalURL", strOriginalURL);
                                                        arrFoto.put(objFoto);
                                                    }
                                                    break;
                                                }
                                            }
                                        }

                                        // (3.)
                                        JSONObject objVarian = new JSONObject();
                                        objVarian.put("JudulVarian1", prevJudulVarian1);
                                        objVarian.put("JudulVarian2", prevJudulVarian2);
                                        objVarian.put("Foto", arrFoto);

                                        // (4.)
                                        JSONObject objMP = new JSONObject(resMP);
                                        objMP.put("Varian", objVarian);
                                        String strjMP = objMP.toString();
                                        dbRes.execSQL("UPDATE tbbarang SET _mp_='" + Utils.validMP(strjMP) + "' WHERE NamaBarang='" + Utils.valid(_namabarang) + "' AND Satuan='" + Utils.valid(_satuan) + "'");

                                    } catch (Exception e) {
                                        Log.e("Varian", "Download file varian: " + e.getMessage());
                                    }
                                }

                                // END-LOAD DATA FOTO
                            }

                            // START-TAMPILKAN FOTO
                            Log.e("Varian", "Mau BACKGROUNDCLOUD_LoadFotoVarian_0: " + arrLoadFotoVarian.size());
                            // Runs whether or not the product was linked, so any queued photos are
                            // still shown. The first task is started with entry 0, and each task
                            // starts the next one itself.
                            progressBar1.setVisibility(View.VISIBLE);
                            if(arrLoadFotoVarian.size() > 0) {
                                idxLoadFotoVarian = 0;

                                Log.e("Varian", "Mau BACKGROUNDCLOUD_LoadFotoVarian_1: " + arrLoadFotoVarian.size());
                                new BACKGROUNDCLOUD_LoadFotoVarian(arrLoadFotoVarian.get(0)).execute();
                            } else {
                                progressBar1.setVisibility(View.GONE);
                            }
                            // END-TAMPILKAN FOTO
                        }
                    });
                    BACKGROUND_GetProductVariant_1.execute();
                } else {
                    do {
                        int idx1 = DT.getColumnIndexOrThrow(FIELD_NAMAVARIAN1);
                        String NamaVarian1 = DT.getString(idx1);

                        int idx2 = DT.getColumnIndexOrThrow(FIELD_NAMAVARIAN2);
                        String NamaVarian2 = DT.getString(idx2);

                        if(arrNamaVarian1.contains(NamaVarian1) == false) {
                            arrNamaVarian1.add(NamaVarian1);
                            addItemVarian(flowVarian1, NamaVarian1);

                            // INILAH PROSES MEMUAT FOTO
                            if(GlobalVars.SETTINGLAIN_FITURMARKETPLACE) {
                                tambahFrameFotoVarian(NamaVarian1);

                                // LOAD PICTURE LOKAL
                                if(_namabarang.isEmpty()) {
                                    String tmp_IDFileLokal = InputBarang.tmp_IDFileFotoLokal;
                                    String strFile = NamaVarian1.toLowerCase().replace(" ", "-");
                                    File file = new File(getExternalFilesDir(null), File.separator + "Marketplace/" + tmp_IDFileLokal + "-" + strFile + ".png");
                                    if(!file.exists()) {
                                        file = new File(getExternalFilesDir(null), File.separator + "Marketplace/" + tmp_IDFileLokal + "-" + strFile + ".jpg");
                                        if(!file.exists()) {
                                            file = new File(getExternalFilesDir(null), File.separator + "Marketplace/" + tmp_IDFileLokal + "-" + strFile + ".jpeg");
                                        }
                                    }
                                    String localAbsolutePath = file.getAbsolutePath();

                                    try {
                                        FotoModel fm = new FotoModel();
                                        fm.setFileLocal(true);
                                        fm.setNamaVarian(strFile);
                                        fm.setOriginalURL("");
                                        fm.setLocalAbsolutePath(localAbsolutePath);
                                        arrLoadFotoVarian.add(fm);
                                    } catch (Exception e) {
                                        Log.e("Varian", "FotoVarian error: " + e.getMessage());
                                    }
                                } else { // LOAD PICTURE ONLINE
                                    Log.e("Varian", "Mana neh si Foto... 3 : ---- " + arrVarianModel.size());
                                    // A saved product matches stored photos case-insensitively
                                    // after spaces become hyphens, e.g. stored "Dark Red" matches
                                    // row "dark red". The file name keeps the stored name's case,
                                    // and a missing file is downloaded from OriginalURL.
                                    for (int idx3 = 0; idx3 < arrVarianModel.size(); idx3++) {
                                        String namaVarianEnota = arrVarianModel.get(idx3).getNamaVarian().replace(" ", "-");
                                        if(namaVarianEnota.toLowerCase().equals(NamaVarian1.replace(" ", "-").toLowerCase())) {
                                            String strOriginalURL = arrVarianModel.get(idx3).getOriginalURL();
                                            String strExt = strOriginalURL.substring(strOriginalURL.lastIndexOf(".") + 1);

                                            Log.e("Varian", "Nama Varian: " + NamaVarian1 + " --- " + namaVarianEnota + " --- " + sIDFileLokal + "-" + namaVarianEnota + "." + strExt + " --- " + (flowFoto.getChildCount() - 1));

                                            File file = new File(getExternalFilesDir(null), File.separator + "Marketplace/" + sIDFileLokal + "-" + namaVarianEnota + "." + strExt);
                                            String localAbsolutePath = file.getAbsolutePath();

                                            try {
                                                FotoModel fm = new FotoModel();
                                                if(file.exists()) {
                                                    fm.setFileLocal(true);
                                                } else {
                                                    fm.setFileLocal(false);
                                                }
                                                fm.setNamaVarian(namaVarianEnota);
                                                fm.setOriginalURL(strOriginalURL);
                                                fm.setLocalAbsolutePath(localAbsolutePath);

                                                arrLoadFotoVarian.add(fm);
                                                Log.e("Varian", "Foto Model: " + fm.getLocalAbsolutePath() + " --- " + fm.getOriginalURL() + " --- " + fm.isFileLocal());
                                            } catch (Exception e) {
                                                Log.e("Varian", "FotoVarian error: " + e.getMessage());
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        if(!NamaVarian2.isEmpty()) {
                            if(!arrNamaVarian2.contains(NamaVarian2)) {
                                arrNamaVarian2.add(NamaVarian2);
                                addItemVarian(flowVarian2, NamaVarian2);

                                bAdaVarian2 = true;
                            }
                        }
                    } while(DT.moveToNext());

                    if(GlobalVars.SETTINGLAIN_FITURMARKETPLACE) {
                        Log.e("Varian", "Mau BACKGROUNDCLOUD_LoadFotoVarian_000: " + arrLoadFotoVarian.size());
                        progressBar1.setVisibility(View.VISIBLE);
                        if(arrLoadFotoVarian.size() > 0) {
                            idxLoadFotoVarian = 0;

                            Log.e("Varian", "Mau BACKGROUNDCLOUD_LoadFotoVarian_111: " + arrLoadFotoVarian.size());
                            new BACKGROUNDCLOUD_LoadFotoVarian(arrLoadFotoVarian.get(0)).execute();
                        } else {
                            progressBar1.setVisibility(View.GONE);
                        }
                    }
                }
            } else {
                // No variant rows at all: two example first-group chips with photo frames and
                // three example second-group chips are shown, so the second group is made visible.
                String h1 = getResources().getString(R.string.label_varian1_contoh_hitam);
                String p1 = getResources().getString(R.string.label_varian1_contoh_putih);
                addItemVarian(flowVarian1, h1);
                addItemVarian(flowVarian1, p1);
                addItemVarian(flowVarian2, getResources().getString(R.string.label_varian2_contoh_s));
                addItemVarian(flowVarian2, getResources().getString(R.string.label_varian2_contoh_m));
                addItemVarian(flowVarian2, getResources().getString(R.string.label_varian2_contoh_l));

                tambahFrameFotoVarian(h1);
                tambahFrameFotoVarian(p1);

                bAdaVarian2 = true;
            }
        } catch(Exception e) {
            Log.e("Varian", "TampilFotoVarian ERR: " + e.getMessage());
        }
        DT.close();

        // Shows the second group when any second-group chip was added during this load, and hides
        // it otherwise.
        if(bAdaVarian2 == false) {
            hideInputVarian2();
        } else {
            showInputVarian2();
        }
    }

    /**
     * Loads `_mp_` and both titles from `Varian.JudulVarian1/2`, falling back to top-level
     * JudulVarian1/2 keys. If neither form parses, the titles keep their previous values. The
     * photo-section label is refreshed either way.
     */
    private void BacaJudulVarian() {
        DBHelper dbHelper = new DBHelper(Varian.this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
        SQLiteDatabase dbRes = dbHelper.getWritableDatabase();

        Cursor DT = dbRes.rawQuery("SELECT _mp_ FROM tbbarang WHERE NamaBarang='" + Utils.valid(_namabarang) + "' AND Satuan='" + Utils.valid(_satuan) + "'", null);
        if(DT != null && DT.moveToFirst()) {
            _mp_ = DT.getString(DT.getColumnIndexOrThrow("_mp_"));
            try {
                JSONObject objMP = new JSONObject(_mp_);
                JSONObject o = objMP.getJSONObject("Varian");
                prevJudulVarian1 = o.getString("JudulVarian1");
                txtJudulVarian1.setText(prevJudulVarian1);
                prevJudulVarian2 = o.getString("JudulVarian2");
                txtJudulVarian2.setText(prevJudulVarian2);
            } catch (Exception e) {
                try {
                    JSONObject objMP = new JSONObject(_mp_);
                    prevJudulVarian1 = objMP.getString("JudulVarian1");
                    txtJudulVarian1.setText(prevJudulVarian1);
                    prevJudulVarian2 = objMP.getString("JudulVarian2");
                    txtJudulVarian2.setText(prevJudulVarian2);
                } catch (Exception e2) {

                }
            }
        }

        labelTambahFoto(prevJudulVarian1);
    }

    /**
     * Runs only when either title field differs from its last saved value. The second title counts
     * as "" while its group is hidden.
     */
    private void SimpanJudulVarian() {
        // (1.) PROSES DATA
        if (!txtJudulVarian1.getText().toString().equals(prevJudulVarian1) || !txtJudulVarian2.getText().toString().equals(prevJudulVarian2)) {
            bAdaUbahJudulVarian = true;

            String nowJudulVarian1 = txtJudulVarian1.getText().toString();
            String nowJudulVarian2 = "";

            if(flowVarian2.getVisibility() == View.VISIBLE) {
                nowJudulVarian2 = txtJudulVarian2.getText().toString();
            }

            Log.e("Varian", "bAdaUbahJudulVarian: " + bAdaUbahJudulVarian + " ---" + nowJudulVarian1 + " --- " + nowJudulVarian2);

            try {
                // Edits the stored text directly: it replaces the exact fragment
                // `"JudulVarian1":"<old>"` with the new title, and likewise for the second. For
                // example, old "Color" and new "Colour" turn `"JudulVarian1":"Color"` into
                // `"JudulVarian1":"Colour"`. If the fragment is not found, the text is left
                // unchanged.
                if (!_mp_.isEmpty()) {
                    _mp_ = _mp_.replace("\"JudulVarian1\":\"" + prevJudulVarian1 + "\"", "\"JudulVarian1\":\"" + nowJudulVarian1 + "\"");
                    _mp_ = _mp_.replace("\"JudulVarian2\":\"" + prevJudulVarian2 + "\"", "\"JudulVarian2\":\"" + nowJudulVarian2 + "\"");

                    Log.e("Varian", "_mp_ 1: " + _mp_);
                } else {
                    // With no stored JSON, a minimal object is built that holds only the two
                    // titles under "Varian".
                    JSONObject objMP = new JSONObject();
                    JSONObject objJudul = new JSONObject();
                    objJudul.put("JudulVarian1", nowJudulVarian1);
                    objJudul.put("JudulVarian2", nowJudulVarian2);
                    objMP.put("Varian", objJudul);
                    _mp_ = objMP.toString();

                    Log.e("Varian", "_mp_ 2: " + _mp_);
                }

                // A saved product gets the new `_mp_` written to `tbbarang` and a `tbkoreksistok`
                // entry tagged "~judulvarian"; its zeroed stock fields and a `_mp_` holding old
                // and new titles record the rename. An unsaved product keeps the JSON in
                // InputBarang.tmp_mp instead.
                if (!_namabarang.isEmpty()) {
                    DBHelper dbHelper = new DBHelper(Varian.this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
                    SQLiteDatabase dbRes = dbHelper.getWritableDatabase();

                    dbRes.execSQL("UPDATE tbbarang SET _mp_='" + Utils.validMP(_mp_) + "' WHERE NamaBarang='" + Utils.valid(_namabarang) + "' AND Satuan='" + Utils.valid(_satuan) + "'");
                    Log.e("Varian", "SimpanJudulVarian: " + _mp_);

                    Calendar c = Calendar.getInstance();
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                    SimpleDateFormat sdf2 = new SimpleDateFormat("HH:mm:ss");
                    String strTanggal = sdf.format(c.getTime());
                    String strWaktu = sdf2.format(c.getTime());

                    ContentValues insertKS = new ContentValues();
                    insertKS.put("Tanggal", strTanggal);
                    insertKS.put("Waktu", strWaktu);
                    insertKS.put("Keterangan", "~judulvarian");
                    insertKS.put("PrevNamaBarang", "");
                    insertKS.put("PrevSatuan", "");
                    insertKS.put("NamaBarang", _namabarang);
                    insertKS.put("Barcode", "");
                    insertKS.put("Satuan", _satuan);
                    insertKS.put("HargaSatuan", 0);
                    insertKS.put("Diskon", "");
                    insertKS.put("Stok", 0);
                    insertKS.put("Koreksi", 0);
                    insertKS.put("Pemasok", "");
                    insertKS.put("Modal", 0);
                    insertKS.put("Tipe", "");
                    // The record id joins the export timestamp from Utils with an MD5 of a random
                    // number and NotificationConfig.FirebaseId.
                    insertKS.put("IDExim", Utils.getTglWktEXIM() + Utils.md5(Utils.AngkaAcak(999999) + NotificationConfig.FirebaseId));
                    insertKS.put("KodeCabang", GlobalVars.SETTING_KODECABANG);
                    insertKS.put("Username", GlobalVars.SETTING_USERNAME);
                    insertKS.put("bUpload", 0);

                    JSONObject objKS = new JSONObject();
                    objKS.put("prevJudulVarian1", prevJudulVarian1);
                    objKS.put("prevJudulVarian2", prevJudulVarian2);
                    objKS.put("nowJudulVarian1", nowJudulVarian1);
                    objKS.put("nowJudulVarian2", nowJudulVarian2);
                    insertKS.put("_mp_", objKS.toString());

                    dbRes.insert("tbkoreksistok", null, insertKS);
                } else {
                    InputBarang.tmp_mp = _mp_;
                }
            } catch (Exception e) {

            }


            // Updated even if saving threw, so the same edit is not applied twice.
            prevJudulVarian1 = nowJudulVarian1;
            prevJudulVarian2 = nowJudulVarian2;
        }
    }

    /**
     * Builds one photo frame and adds it to the grid. Children, bottom to top: a "+" placeholder,
     * the photo ImageView ("fotoVar_img"), a transparent click overlay ("fotoVar_btn") and the
     * black name label ("namavarian"). Click and long-click go to this activity. The frame tag
     * starts as "" and later holds the photo's original URL.
     */
    private void tambahFrameFotoVarian(String namaVarian) {
        FrameLayout hfr = new FrameLayout(this);
        TextView txtNama = new TextView(this);
        TextView imgClick = new TextView(this);
        TextView txt = new TextView(this);
        ImageView imgVarian = new ImageView(this);

        imgVarian.setLayoutParams(new FrameLayout.LayoutParams(Utils.convertDP2PX(this, 72), Utils.convertDP2PX(this, 86)));
        imgVarian.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        imgVarian.setTag("fotoVar_img");
        imgVarian.setOnClickListener(this);
        imgVarian.setOnLongClickListener(this);

        FrameLayout.LayoutParams loparam = new FrameLayout.LayoutParams(Utils.convertDP2PX(this, 72), Utils.convertDP2PX(this, 86));
        loparam.bottomMargin = Utils.convertDP2PX(this, 12);

        imgClick.setGravity(Gravity.CENTER);
        imgClick.setLayoutParams(loparam);
        imgClick.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        imgClick.setBackground(getResources().getDrawable(R.drawable.border_tambahfoto));
        imgClick.setTag("fotoVar_btn");
        imgClick.setTextSize(18);
        imgClick.setOnClickListener(this);
        imgClick.setOnLongClickListener(this);

        txt.setGravity(Gravity.CENTER);
        txt.setLayoutParams(loparam);
        txt.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        // Empty tag rather than none, because the frame loops call getTag().equals on every
        // TextView child.
        txt.setTag("");
        txt.setTextSize(18);
        txt.setText("+");

        txtNama.setLayoutParams(new FrameLayout.LayoutParams(Utils.convertDP2PX(this, 72), FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        txtNama.setGravity(Gravity.CENTER_HORIZONTAL);
        txtNama.setBackgroundColor(0xFF000000);
        txtNama.setTextColor(0xFFFFFFFF);
        txtNama.setTag("namavarian");
        txtNama.setTextSize(10);
        txtNama.setText(namaVarian);

        FrameLayout.LayoutParams flowp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        hfr.setPadding(0, 0, Utils.convertDP2PX(this, 8), 0);
        hfr.setTag("");
        hfr.addView(txt);
        hfr.addView(imgVarian);
        hfr.addView(imgClick);
        hfr.addView(txtNama);
        flowFoto.addView(hfr);
    }

    /**
     * Finds the first frame whose label, lower-cased with spaces turned into hyphens, equals
     * namaVar, e.g. label "Dark Red" matches "dark-red". It sets the bitmap on that frame's first
     * ImageView and stores origURL as the frame tag, which continue exports as OriginalURL. A null
     * bitmap clears the image.
     */
    private void tampilFotoVarian(Bitmap bitmap, String namaVar, String origURL) {
        boolean bFind = false;
        for (int idx1 = 0; idx1 < flowFoto.getChildCount(); idx1++) {
            View view = flowFoto.getChildAt(idx1);

            if(view instanceof FrameLayout) {
                FrameLayout fl = (FrameLayout)view;

                int cc2 = fl.getChildCount();
                for (int idx2 = 0; idx2 < cc2; idx2++) {
                    View view1 = fl.getChildAt(idx2);

                    if(view1 instanceof TextView) {
                        TextView txtNama = (TextView)view1;

                        if(txtNama.getTag().equals("namavarian")) {
                            String namaVarian1 = txtNama.getText().toString().toLowerCase().replace(" ", "-");
                            Log.e("Varian", "tampilFotoVarian: " + namaVarian1 + " vs " + namaVar);

                            if(namaVarian1.equals(namaVar)) {
                                bFind = true;

                                for (int idx3 = 0; idx3 < cc2; idx3++) {
                                    View view3 = fl.getChildAt(idx3);

                                    if(view3 instanceof ImageView) {
                                        ImageView img = (ImageView)view3;

                                        img.setImageBitmap(bitmap);
                                        fl.setTag(origURL);
                                        break;
                                    }
                                }

                                break;
                            }
                        }
                    }
                }
            }

            if(bFind) {
                break;
            }
        }
    }

    /**
     * Renames every photo label exactly equal (case-sensitive) to the old name; frames with other
     * labels are untouched.
     */
    private void ubahNamaFotoVarian(String namaVarianLama, String namaVarianBaru) {
        int cc1 = flowFoto.getChildCount();
        for (int idx1 = 0; idx1 < cc1; idx1++) {
            View view1 = flowFoto.getChildAt(idx1);
            if(view1 instanceof FrameLayout) {
                FrameLayout fl = (FrameLayout)view1;

                int cc2 = fl.getChildCount();
                for (int idx2 = 0; idx2 < cc2; idx2++) {
                    View view2 = fl.getChildAt(idx2);
                    if(view2 instanceof TextView) {
                        TextView tv = (TextView)view2;
                        if(tv.getTag().equals("namavarian")) {
                            if(tv.getText().toString().equals(namaVarianLama)) {
                                tv.setText(namaVarianBaru);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Removes the photo frame whose label exactly equals the given variant name; the image files
     * on disk are left as they are.
     */
    private void hapusFotoVarian(String namaVarian) {
        int cc1 = flowFoto.getChildCount();
        for (int idx1 = 0; idx1 < cc1; idx1++) {
            View view1 = flowFoto.getChildAt(idx1);
            if(view1 instanceof FrameLayout) {
                FrameLayout fl = (FrameLayout)view1;

                int cc2 = fl.getChildCount();
                for (int idx2 = 0; idx2 < cc2; idx2++) {
                    View view2 = fl.getChildAt(idx2);
                    if(view2 instanceof TextView) {
                        TextView tv = (TextView)view2;
                        if(tv.getTag().equals("namavarian")) {
                            if(tv.getText().toString().equals(namaVarian)) {
                                flowFoto.removeViewAt(idx1);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Puts the first-group title, in quotes, into the "xxxxx" slot of the label text. It uses the
     * example title while no first title has been saved.
     */
    private void labelTambahFoto(String Varian1) {
        String strLabel = getResources().getString(R.string.marketplace_tambahfotovarian);

        if(!prevJudulVarian1.isEmpty()) {
            strLabel = strLabel.replace("xxxxx", "\"" + Varian1 + "\"");
        } else {
            strLabel = strLabel.replace("xxxxx", "\"" + getResources().getString(R.string.label_varian1_contoh) + "\"");
        }

        lblLabelPakaiFoto.setText(strLabel);
    }

    /**
     * The picker opens only when Utils reports the storage permission as available. Otherwise
     * nothing is launched here, and onRequestPermissionsResult may retry.
     */
    private void pilihFoto(String namaVar) {
        if(Utils.enableRuntimePermissionToWriteExternalStorage(this) == true) {
            pilihFoto_namavarian = namaVar;

            Intent i = new Intent(Varian.this, PickPics.class);
            i.putExtra("tipe", 1);
            i.putExtra("mode", 0);
            resultLauncherPilihFoto.launch(i);

            return;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            // Request code 2, when granted, calls pilihFoto with the variant name currently held
            // in pilihFoto_namavarian; a denial does nothing.
            case 2:
                if (grantResults.length == 0
                        || grantResults[0] !=
                        PackageManager.PERMISSION_GRANTED) {

                } else {
                    pilihFoto(pilihFoto_namavarian);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
    
    /**
     * Loads one queued photo. In the background it downloads the image (at most 720x720 through
     * HTTPConn) when the file is not local, saving it under the file name from its local path. On
     * the UI thread it then shows the head of the queue, removes it and starts a task for the next
     * entry, or hides the progress bar when the queue is empty.
     */
    class BACKGROUNDCLOUD_LoadFotoVarian extends CoroutinesAsyncTask<String, String, String> {

        FotoModel fm;

        BACKGROUNDCLOUD_LoadFotoVarian(FotoModel fm) {
            this.fm = fm;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        public String doInBackground(String... param) {

            // Local files skip the network; a failed download leaves no file, so the later decode
            // returns null.
            if(fm.isFileLocal() == false) {
                try {
                    HTTPConn httpConn = new HTTPConn();
                    Bitmap bm = httpConn.getImage(fm.getOriginalURL(), 720, 720);

                    if (bm != null) {
                        // ~UPDATE GAMBAR
                        Log.e("Varian", "LoadFotoVarian: " + fm.getOriginalURL() + " --- " + fm.getLocalAbsolutePath());

                        File myDir = new File(getExternalFilesDir(null), File.separator + GlobalVars.strMarketplace);
                        if( !myDir.exists() ) {
                            myDir.mkdir();
                        }

                        // Only the last path segment is passed, since saveBitmap places the file
                        // inside the marketplace folder, e.g. ".../Marketplace/<id>-navy.png"
                        // gives "<id>-navy.png".
                        String namafile = fm.getLocalAbsolutePath().substring(fm.getLocalAbsolutePath().lastIndexOf("/") + 1);
                        Utils.saveBitmap(Varian.this, bm, GlobalVars.strMarketplace, namafile);
                    }
                } catch(Exception e) {
                    Log.e("Varian", "LoadFotoVarian err: " + e.getMessage());
                }
            }

            return null;
        }

        @Override
        public void onPostExecute(String result){
            Varian.this.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    try {
                        // Reads queue entry 0, which is the entry this task was started with,
                        // since the queue is only shortened after this step.
                        Bitmap myBitmap = BitmapFactory.decodeFile(arrLoadFotoVarian.get(0).getLocalAbsolutePath());

                        tampilFotoVarian(myBitmap, arrLoadFotoVarian.get(0).getNamaVarian(), arrLoadFotoVarian.get(0).getOriginalURL());
                        Log.e("Varian", "BACKGROUNDCLOUD_LoadFotoVarian onPostExecute: " + idxLoadFotoVarian + " --- " + arrLoadFotoVarian.get(0).getOriginalURL() + " --- " + arrLoadFotoVarian.get(0).getLocalAbsolutePath());
                        // A photo that loaded switches the grid on when the feature setting allows
                        // it.
                        if(myBitmap != null) {
                            if(GlobalVars.SETTINGLAIN_FITURMARKETPLACE) switchPakaiFoto.setChecked(true);
                        }
                    } catch(Exception e) {
                        Log.e("Varian", "BACKGROUNDCLOUD_LoadFotoVarian onPostExecute");
                    }

                    // LANJUT RECURSIVE
                    if(arrLoadFotoVarian.size() > 0) {
                        arrLoadFotoVarian.remove(0);
                        if(arrLoadFotoVarian.size() > 0) {
                            idxLoadFotoVarian++;
                            new BACKGROUNDCLOUD_LoadFotoVarian(arrLoadFotoVarian.get(0)).execute();
                        } else {
                            progressBar1.setVisibility(View.GONE);
                        }
                    }
                }
            });
        }
    }

}

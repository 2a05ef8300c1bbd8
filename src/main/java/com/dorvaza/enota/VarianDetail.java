/*
 * Edits the price and stock of each variant of one item, identified by name and unit, and saves
 * them back to the local database. BacaData builds a row list from the variant names passed in,
 * then fills in stored values from tbbarangvarian; the same list goes to the adapter and is read
 * back on save. Pressing OK can first offer to delete wholesale prices, then doSimpan may ask for
 * a password and asks for confirmation before calling SimpanData. SimpanData rewrites the variant
 * rows, updates the item row through _simpan_ and writes log rows, handles marketplace photo
 * files, and then either uploads or queues updates. It returns the total stock to the caller and
 * finishes.
 */
package com.dorvaza.enota;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvaza.enota.mod.DBHelper;
import com.dorvaza.enota.mod.GlobalVars;
import com.dorvaza.enota.mod.Utils;
import com.dorvaza.enota.notification.NotificationConfig;
import com.dorvaza.enota.recyclerview.VarianDetailAdapter;
import com.dorvaza.enota.recyclerview.VarianDetailStruktur;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The fields below are shared state between loading, the confirmation callbacks and saving, so
 * their values must stay consistent across those steps.
 */
public class VarianDetail extends AppCompatActivity {
    /**
     * Column names in tbbarangvarian that BacaData reads for each stored variant row.
     */
    String FIELD_NAMAVARIAN1 ="Varian1";
    String FIELD_NAMAVARIAN2 ="Varian2";
    String FIELD_HARGASATUAN ="HargaSatuan";
    String FIELD_STOK ="Stok";

    /**
     * Made visible when SimpanData starts and never hidden again, since that method finishes the
     * activity.
     */
    ProgressBar progressBar;

    /**
     * Level-one and level-two variant names from the intent; a non-empty second list turns the
     * list into groups of level-one headers, each followed by its combinations.
     */
    ArrayList<String> _arrVar1 = new ArrayList<String>();
    ArrayList<String> _arrVar2 = new ArrayList<String>();
    String _namabarang;
    String _satuan;
    /**
     * Default price given to every generated variant row before stored values replace it; zero
     * also decides bBelumAdaVarian when nothing is stored.
     */
    double _hargasatuan;

    RecyclerView rv;
    VarianDetailAdapter adapter;
    /**
     * Holds section header rows, where getIsSection is true, mixed with real variant rows. Every
     * save loop skips the headers.
     */
    ArrayList<VarianDetailStruktur> arrListVarian = new ArrayList<>();
    /**
     * Stock values as loaded, one per match in BacaData, in database cursor order; doSimpan
     * compares them with the edited list.
     */
    ArrayList<Double> arrStok = new ArrayList<>();

    /**
     * Prefix of the local marketplace photo file names; an empty value turns off the upload branch
     * in SimpanData.
     */
    String sIDFileFotoLokal = "";
    /**
     * Marketplace JSON of the item; rewritten when photos change and replaced by the upload
     * response.
     */
    String _strjsonMP = "";
    /**
     * File names such as a name plus an extension, each expected to have a temp- copy in the
     * Marketplace folder before saving.
     */
    ArrayList<String> arrFotoVarianUpdate = new ArrayList<String>();
    boolean bAdaUbahFotoVarian = false;

    boolean bAdaVar2 = false;
    /**
     * Passed to the adapter when it is built, so it must be final before setListView runs.
     */
    boolean bBelumAdaVarian = true;

    /**
     * Sum of the stock of all non-section rows, computed in SimpanData and used by _simpan_ and in
     * the returned intent.
     */
    double totStok = 0;
    /**
     * True when the JSON passed in fails Utils.validMP; it stops variant add or remove detection
     * from marking marketplace changes.
     */
    boolean bDariLapKartuStok = false;
    /**
     * Built in BacaData as one segment per matched row, the lowercased Varian1, a tilde, the
     * lowercased Varian2, a tilde, then the stock, with each segment wrapped in pipe characters.
     */
    String strPrevVarianStok = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.pemisahCurrency();
        Utils.BacaSettingUmum(VarianDetail.this);

        Intent intent = getIntent();
        _namabarang = intent.getStringExtra("_namabarang");
        _satuan = intent.getStringExtra("_satuan");
        _hargasatuan = intent.getDoubleExtra("_hargasatuan", 0D);
        _arrVar1 = intent.getStringArrayListExtra("_arrVar1");
        _arrVar2 = intent.getStringArrayListExtra("_arrVar2");
        _strjsonMP = intent.getStringExtra("_strjsonMP");
        sIDFileFotoLokal = intent.getStringExtra("sIDFileFotoLokal");
        arrFotoVarianUpdate = (ArrayList<String>) intent.getSerializableExtra("arrFotoVarianUpdate");
        bAdaUbahFotoVarian = intent.getBooleanExtra("bAdaUbahFotoVarian",false);
        // If Utils.validMP throws on the JSON passed in, the screen treats the caller as having no
        // usable marketplace data. It turns off photo changes and reloads the JSON and photo id
        // from the item's tbbarang row.
        try{
            Utils.validMP(_strjsonMP);
        }catch(Exception ex){
            bDariLapKartuStok = true;
            bAdaUbahFotoVarian = false;

            DBHelper dbHelper = new DBHelper(VarianDetail.this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
            SQLiteDatabase db  = dbHelper.getWritableDatabase();
            // Only the first matching row is used; when none exists, _strjsonMP and
            // sIDFileFotoLokal keep their intent values.
            Cursor cursor0=db.rawQuery("SELECT _mp_ FROM tbbarang WHERE NamaBarang='"+Utils.valid(_namabarang)+"' AND Satuan='"+Utils.valid(_satuan)+"'",null );
            if (cursor0 != null && cursor0.moveToFirst()) {
                _strjsonMP = cursor0.getString(cursor0.getColumnIndexOrThrow("_mp_"));
                try{
                    // A parse failure or a missing IDFileLokal key leaves the photo id empty,
                    // which later skips the upload branch.
                    JSONObject jobj = new JSONObject(_strjsonMP);
                    sIDFileFotoLokal = jobj.getString("IDFileLokal");
                }catch(Exception ex2){
                    sIDFileFotoLokal = "";
                }
            }
            cursor0.close();
        }
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowCustomEnabled(true);
        setContentView(R.layout.activity_varian_detail);

        rv    = (RecyclerView)  findViewById(R.id.rv);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        // Must run after rv is found, because BacaData ends by attaching the adapter.
        BacaData();
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.okonly, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * OK runs the save chain and Home leaves the screen; other items fall through to the
     * superclass.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.mnuOK:
                // The edit-item right is checked only after a cloud connection has been made;
                // without one, editing is always allowed.
                if(MainActivity.bPernahKonekCLOUD && !MainActivity.getHakAkses.contains(GlobalVars.HAKAKSES_EDITITEM)) {
                    Toast.makeText(VarianDetail.this, getResources().getString(R.string.hakakses_gagal_edititem), Toast.LENGTH_LONG).show();
                    return false;
                }

                DBHelper dbHelper = new DBHelper(VarianDetail.this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
                SQLiteDatabase db  = dbHelper.getWritableDatabase();

                // Despite its name, bAdaDiskonSama becomes true as soon as a non-section row's
                // price differs from the first non-section row's price. For example, prices 10000,
                // 10000 and 12000 set it at the third row, while equal prices or a single variant
                // leave it false.
                boolean bAdaDiskonSama = false;
                int totVar = arrListVarian.size();
                // Used as a marker that no price has been taken yet; the first non-section row
                // then supplies the reference price.
                double prevDiskon = -999999999;
                for(int i=0;i<=totVar-1;i++) {
                    if (!arrListVarian.get(i).getIsSection()) {
                        if (prevDiskon == -999999999) prevDiskon = arrListVarian.get(i).getHargaSatuan();
                        if (arrListVarian.get(i).getHargaSatuan() != prevDiskon) {
                            bAdaDiskonSama = true;
                            break;
                        }
                    }
                }

                // Differing prices with existing wholesale prices require a confirmation that
                // deletes them. With no wholesale rows, or with equal prices, saving goes straight
                // on with the flag false.
                if (bAdaDiskonSama) {

                    Cursor cursorGrosir = db.rawQuery("SELECT * FROM tbhargagrosir WHERE NamaBarang='" + Utils.valid(_namabarang) + "' AND Satuan='" + Utils.valid(_satuan) + "'", null);
                    if (cursorGrosir != null && cursorGrosir.moveToFirst()) {
                        // The callback opens its own database helper, because the cursor below is
                        // closed as soon as the dialog is shown, before the user answers.
                        Utils.Konfirmasi(VarianDetail.this, getResources().getString(R.string.dialog_varian_hargagrosir_hint)+"\n\n"+getResources().getString(R.string.dialog_varian_hargagrosir_hapus), new Utils.InterfaceKonfirmasi() {
                            @Override
                            public void onclickOK() {
                                DBHelper dbHelper = new DBHelper(VarianDetail.this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
                                SQLiteDatabase db  = dbHelper.getWritableDatabase();
                                db.execSQL("DELETE FROM tbhargagrosir WHERE NamaBarang='" + Utils.valid(_namabarang) + "' AND Satuan='" + Utils.valid(_satuan) + "'");

                                Calendar now = Calendar.getInstance();
                                SimpleDateFormat dateFormat1 = new SimpleDateFormat("yyyy-MM-dd");
                                SimpleDateFormat dateFormat2 = new SimpleDateFormat("HH:mm:ss");
                                String TanggalSEKARANG = dateFormat1.format(now.getTime());
                                String JamSEKARANG = dateFormat2.format(now.getTime());

                                // The IDExim value is a timestamp from Utils.getTglWktEXIM
                                // followed by an md5 hash, the same pattern _simpan_ uses for its
                                // log rows.
                                String strIDEX = Utils.getTglWktEXIM()+Utils.md5(Utils.AngkaAcak(999999)+ NotificationConfig.FirebaseId);
                                ContentValues cv = new ContentValues();
                                cv.put("Tanggal", TanggalSEKARANG);
                                cv.put("Waktu", JamSEKARANG);
                                cv.put("Keterangan", "~grosirhapus");
                                cv.put("PrevNamaBarang", "");
                                cv.put("PrevSatuan", "");
                                cv.put("NamaBarang", _namabarang);
                                cv.put("Barcode", "");
                                cv.put("Satuan", _satuan);
                                cv.put("HargaSatuan", 0);
                                cv.put("Diskon", "");
                                cv.put("Stok", 0);
                                cv.put("Koreksi", 0);
                                cv.put("Pemasok", "");
                                cv.put("Modal", 0);
                                cv.put("Tipe", "");
                                cv.put("IDExim", strIDEX);
                                cv.put("KodeCabang", GlobalVars.SETTING_KODECABANG);
                                cv.put("Username", GlobalVars.SETTING_USERNAME);
                                cv.put("bUpload", 0);
                                cv.put("_mp_", "");
                                // Logs the wholesale deletion as a tbkoreksistok row marked
                                // ~grosirhapus, with zero price, stock and correction, so it can
                                // be uploaded later through bUpload 0.
                                db.insert("tbkoreksistok", null, cv);

                                // Passing true makes the final result carry bHapusHargaGrosir true
                                // for the caller.
                                doSimpan(true);
                            }
                        });
                    } else {
                        doSimpan(false);
                    }
                    cursorGrosir.close();
                } else {
                    doSimpan(false);
                }
                // Returns true right away, even while a confirmation dialog is still open; saving
                // itself happens in the callbacks.
                return true;

            case android.R.id.home:
                onBackPressed();
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }

    }

    /**
     * Builds a new adapter each time and gives it the current bBelumAdaVarian value.
     */
    private void setListView() {
        rv.setLayoutManager(new LinearLayoutManager(this));
        adapter = new VarianDetailAdapter(arrListVarian, this, bBelumAdaVarian);
        rv.setAdapter(adapter);
    }

    /**
     * Rebuilds arrListVarian from the variant names, overlays stored values, and sets
     * bBelumAdaVarian before the adapter is created.
     */
    private void BacaData() {
        arrListVarian.clear();

        // The flag is only ever set to true here, never reset to false.
        if(_arrVar2.size() > 0) bAdaVar2 = true;

        // For level-one names Merah and Biru and level-two names S and M, the list becomes Merah
        // header, Merah/S, Merah/M, Biru header, Biru/S, Biru/M, which is six rows. Headers get
        // price and stock 0, and combinations get the default price.
        if(bAdaVar2){
            for(int i=0;i<=_arrVar1.size()-1;i++){
                if(bAdaVar2){
                    VarianDetailStruktur model = new VarianDetailStruktur();
                    model.setIsSection(true);
                    model.setNamaVarian1(_arrVar1.get(i));
                    model.setNamaVarian2("");
                    model.setHargaSatuan(0);
                    model.setStok(0);
                    arrListVarian.add(model);
                }
                for(int j=0;j<=_arrVar2.size()-1;j++){
                    VarianDetailStruktur model = new VarianDetailStruktur();
                    model.setIsSection(false);
                    model.setNamaVarian1(_arrVar1.get(i));
                    model.setNamaVarian2(_arrVar2.get(j));
                    model.setHargaSatuan(_hargasatuan);
                    model.setStok(0);
                    arrListVarian.add(model);
                }
            }
        }else{
            // With no level-two names, each level-one name becomes one non-section row with an
            // empty Varian2.
            for(int i=0;i<=_arrVar1.size()-1;i++){
                VarianDetailStruktur model = new VarianDetailStruktur();
                model.setIsSection(false);
                model.setNamaVarian1(_arrVar1.get(i));
                model.setNamaVarian2("");
                model.setHargaSatuan(_hargasatuan);
                model.setStok(0);
                arrListVarian.add(model);
            }
        }

        DBHelper dbHelper = new DBHelper(VarianDetail.this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
        SQLiteDatabase db  = dbHelper.getWritableDatabase();
        strPrevVarianStok = "";
        StringBuilder sb = new StringBuilder(strPrevVarianStok);
        // Stored rows are limited to the current branch code, so each branch keeps its own variant
        // prices and stock.
        Cursor cursorTJ = db.rawQuery("SELECT * FROM tbbarangvarian WHERE NamaBarang='"+Utils.valid(_namabarang)+"' "+
                "  AND Satuan='"+Utils.valid(_satuan)+"' "+
                "  AND KodeCabang='"+Utils.valid(GlobalVars.SETTING_KODECABANG)+"'", null);
        if (cursorTJ != null && cursorTJ.moveToFirst()) {
            bBelumAdaVarian = false;
            do{
                String strVar1 = cursorTJ.getString(cursorTJ.getColumnIndexOrThrow(FIELD_NAMAVARIAN1));
                String strVar2 = cursorTJ.getString(cursorTJ.getColumnIndexOrThrow(FIELD_NAMAVARIAN2));
                double dHargaSatuan = cursorTJ.getDouble(cursorTJ.getColumnIndexOrThrow(FIELD_HARGASATUAN));
                double dStok = cursorTJ.getDouble(cursorTJ.getColumnIndexOrThrow(FIELD_STOK));

                // Matching ignores letter case on both names; each match copies the stored price
                // and stock into the row, appends the stock to arrStok and adds a segment to the
                // snapshot.
                for (int i = 0; i <= arrListVarian.size() - 1; i++) {
                    if ( arrListVarian.get(i).getNamaVarian1().toLowerCase().equals(strVar1.toLowerCase()) &&  arrListVarian.get(i).getNamaVarian2().toLowerCase().equals(strVar2.toLowerCase()) ) {
                        arrListVarian.get(i).setHargaSatuan(dHargaSatuan);
                        arrListVarian.get(i).setStok(dStok);
                        arrStok.add(dStok);
                        sb.append("|"+arrListVarian.get(i).getNamaVarian1().toLowerCase()+"~"+arrListVarian.get(i).getNamaVarian2().toLowerCase()+"~"+arrListVarian.get(i).getStok()+"|");
                    }
                }

            }while(cursorTJ.moveToNext());
            // The snapshot is kept only when stored rows exist; otherwise it stays empty.
            strPrevVarianStok = sb.toString();
        } else {
            // With nothing stored, a non-zero default price still counts as having variants. For
            // example, a price of 0 leaves bBelumAdaVarian true.
            if (_hargasatuan != 0D) {
                bBelumAdaVarian = false;
            } else {
                bBelumAdaVarian = true;
            }
        }
        cursorTJ.close();


        // Must come after the flag is set above, since the adapter receives it when it is built.
        setListView();
    }

    /**
     * Decides whether a password is needed, then asks for confirmation before calling SimpanData
     * with the wholesale flag passed through.
     */
    private void doSimpan(boolean bHapusHargaGrosir){
        View viewFokus = (View) findViewById(R.id.mainLayout);
        viewFokus.requestFocus();

        int totVar = arrListVarian.size();

        // stokPrev counts non-section rows, so the k-th variant row is compared with arrStok[k].
        // An index past the end of arrStok throws and is ignored, so extra rows never count as a
        // change. An empty arrStok skips the check entirely.
        int stokPrev = 0;
        boolean bAdaUbahStok = false;
        if(arrStok.size()>0) {
            for (int i = 0; i <= totVar - 1; i++) {
                if (!arrListVarian.get(i).getIsSection()) {
                    try {
                        if (arrStok.get(stokPrev) != arrListVarian.get(i).getStok()) {
                            bAdaUbahStok = true;
                            break;
                        }
                    } catch (Exception ex) {
                    }
                    stokPrev += 1;
                }
            }
        }

        // A stock change on a cloud-connected device without the purchase right needs a password.
        // A returned user id of 0 stops the save, and any other id leads to the usual
        // confirmation.
        if(bAdaUbahStok){

            if(MainActivity.bPernahKonekCLOUD && !MainActivity.getHakAkses.contains(GlobalVars.HAKAKSES_PEMBELIAN)) {
                Utils.TanyaPasswd(VarianDetail.this, getResources().getString(R.string.password_popup_ubahstok), new Utils.ListenerPasswd(){
                    @Override
                    public void onReturnValue(int userid) {
                        if(userid != 0) {
                            Utils.Konfirmasi(VarianDetail.this, getResources().getString(R.string.simpan) + "?", new Utils.InterfaceKonfirmasi() {
                                @Override
                                public void onclickOK() {
                                    SimpanData(bHapusHargaGrosir);
                                }
                            });
                        }
                    }
                });
            }else{
                Utils.Konfirmasi(VarianDetail.this, getResources().getString(R.string.simpan) + "?", new Utils.InterfaceKonfirmasi() {
                    @Override
                    public void onclickOK() {
                        SimpanData(bHapusHargaGrosir);
                    }
                });
            }

        }else {
            Utils.Konfirmasi(VarianDetail.this, getResources().getString(R.string.simpan) + "?", new Utils.InterfaceKonfirmasi() {
                @Override
                public void onclickOK() {
                    SimpanData(bHapusHargaGrosir);
                }
            });
        }

    }

    /**
     * Always returns true; the activity finishes either here or inside the upload callback.
     */
    private boolean SimpanData(boolean bHapusHargaGrosir){
        progressBar.setVisibility(View.VISIBLE);

        View viewFokus = (View) findViewById(R.id.mainLayout);
        viewFokus.requestFocus();

        int totVar = arrListVarian.size();

        DBHelper dbHelper = new DBHelper(VarianDetail.this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
        SQLiteDatabase db  = dbHelper.getWritableDatabase();

        boolean bAdaVarianStokBerubah = false;
        boolean bAdaVarianHargaBerubah = false;
        ArrayList<HashMap<String,String>> arrAdaVarianStokBerubah = new ArrayList<HashMap<String, String>>();
        ArrayList<HashMap<String,String>> arrAdaVarianHargaBerubah = new ArrayList<HashMap<String, String>>();

        boolean bAdaPerubahanVarian = false;
        // First pass: for each variant row already stored, exact-match queries on Stok and
        // HargaSatuan detect changed values, which are recorded as name pairs. The first row with
        // no stored match marks a variant change, unless bDariLapKartuStok is set, and stops the
        // pass. Later rows are then not checked for stock or price.
        for(int i=0;i<=totVar-1;i++) {

            if (!arrListVarian.get(i).getIsSection()) {
                Cursor cVarian = db.rawQuery("SELECT * FROM tbbarangvarian WHERE NamaBarang='" + Utils.valid(_namabarang) + "' "+
                        "  AND Satuan='" + Utils.valid(_satuan) + "' "+
                        "  AND Varian1='" + Utils.valid(arrListVarian.get(i).getNamaVarian1()) + "' "+
                        "  AND Varian2='" + Utils.valid(arrListVarian.get(i).getNamaVarian2()) + "' "+
                        "  AND KodeCabang='" + Utils.valid(GlobalVars.SETTING_KODECABANG) + "'", null);
                if (cVarian != null && cVarian.moveToFirst()) {

                    Cursor cursorCekStok = db.rawQuery("SELECT * FROM tbbarangvarian WHERE NamaBarang='" + Utils.valid(_namabarang) + "' "+
                            "  AND Satuan='" + Utils.valid(_satuan) + "' "+
                            "  AND Varian1='" + Utils.valid(arrListVarian.get(i).getNamaVarian1()) + "' "+
                            "  AND Varian2='" + Utils.valid(arrListVarian.get(i).getNamaVarian2()) + "' "+
                            "  AND KodeCabang='" + Utils.valid(GlobalVars.SETTING_KODECABANG) + "'"+
                            "  AND Stok='" + arrListVarian.get(i).getStok() + "'", null);
                    // No row with this exact stock value means the stock is counted as changed for
                    // this variant.
                    if(cursorCekStok == null || !cursorCekStok.moveToFirst()){
                        bAdaVarianStokBerubah = true;
                        HashMap<String, String> mapBerubah = new HashMap<String, String>();
                        mapBerubah.put("Varian1",arrListVarian.get(i).getNamaVarian1());
                        mapBerubah.put("Varian2",arrListVarian.get(i).getNamaVarian2());
                        arrAdaVarianStokBerubah.add(mapBerubah);
                    }
                    cursorCekStok.close();


                    Cursor cursorCekHarga = db.rawQuery("SELECT * FROM tbbarangvarian WHERE NamaBarang='" + Utils.valid(_namabarang) + "' "+
                            "  AND Satuan='" + Utils.valid(_satuan) + "' "+
                            "  AND Varian1='" + Utils.valid(arrListVarian.get(i).getNamaVarian1()) + "' "+
                            "  AND Varian2='" + Utils.valid(arrListVarian.get(i).getNamaVarian2()) + "' "+
                            "  AND KodeCabang='" + Utils.valid(GlobalVars.SETTING_KODECABANG) + "'"+
                            "  AND HargaSatuan='" + arrListVarian.get(i).getHargaSatuan() + "' ", null);
                    if(cursorCekHarga == null || !cursorCekHarga.moveToFirst()){
                        bAdaVarianHargaBerubah = true;
                        HashMap<String, String> mapBerubah = new HashMap<String, String>();
                        mapBerubah.put("Varian1",arrListVarian.get(i).getNamaVarian1());
                        mapBerubah.put("Varian2",arrListVarian.get(i).getNamaVarian2());
                        arrAdaVarianHargaBerubah.add(mapBerubah);
                    }
                    cursorCekHarga.close();

                } else {
                    if(!bDariLapKartuStok) {
                        bAdaPerubahanVarian = true;
                    }
                    break;
                }
            }
        }

        // Second pass: a stored row whose exact, case-sensitive name pair has no non-section row
        // in the list, such as a removed Hijau/S, marks a variant change. That mark is cleared
        // again when bDariLapKartuStok is set.
        Cursor cursorVarian = db.rawQuery("SELECT * FROM tbbarangvarian WHERE NamaBarang='" + Utils.valid(_namabarang) + "' "+
                "  AND Satuan='" + Utils.valid(_satuan) + "' "+
                "  AND KodeCabang='" + Utils.valid(GlobalVars.SETTING_KODECABANG) + "'", null);
        if (cursorVarian != null && cursorVarian.moveToFirst()) {

            do {
                String strVarian1 = cursorVarian.getString(cursorVarian.getColumnIndexOrThrow("Varian1"));
                String strVarian2 = cursorVarian.getString(cursorVarian.getColumnIndexOrThrow("Varian2"));

                boolean bAda = false;
                for(int i=0;i<totVar;i++){
                    if(!arrListVarian.get(i).getIsSection() && arrListVarian.get(i).getNamaVarian1().equals(strVarian1) && arrListVarian.get(i).getNamaVarian2().equals(strVarian2)){
                        bAda = true;
                    }
                }

                if(!bAda){
                    bAdaPerubahanVarian = true;
                    if(bDariLapKartuStok) bAdaPerubahanVarian = false;
                    break;
                }
            } while (cursorVarian.moveToNext());
        }
        cursorVarian.close();

        // Collects the level-one names of stored rows that no list row still uses, once per stored
        // row, so Hijau/S and Hijau/M add Hijau twice. These names drive the photo file deletion.
        ArrayList<String> arrPrevVarianDielminasi = new ArrayList<String>();
        Cursor cursorPrevVarian = db.rawQuery("SELECT * FROM tbbarangvarian WHERE NamaBarang='" + Utils.valid(_namabarang) + "' "+
                "  AND Satuan='" + Utils.valid(_satuan) + "' "+
                "  AND KodeCabang='" + Utils.valid(GlobalVars.SETTING_KODECABANG) + "'", null);
        if (cursorPrevVarian != null && cursorPrevVarian.moveToFirst()) {

            do {
                String strPrevVarian1 = cursorPrevVarian.getString(cursorPrevVarian.getColumnIndexOrThrow("Varian1"));

                boolean bMasihAda = false;
                for(int i=0;i<totVar;i++){
                    if(!arrListVarian.get(i).getIsSection() && arrListVarian.get(i).getNamaVarian1().equals(strPrevVarian1)){
                        bMasihAda = true;
                    }
                }

                if(!bMasihAda){
                    arrPrevVarianDielminasi.add(strPrevVarian1);
                }
            } while (cursorPrevVarian.moveToNext());
        }
        cursorPrevVarian.close();

        // The three reads above must run before this delete, because they compare the list against
        // the old rows. All rows of the item in this branch are then replaced.
        db.execSQL("DELETE FROM tbbarangvarian WHERE NamaBarang='" + Utils.valid(_namabarang) + "' "+
                "  AND Satuan='" + Utils.valid(_satuan) + "' "+
                "  AND KodeCabang='" + Utils.valid(GlobalVars.SETTING_KODECABANG) + "'");

        totStok = 0;
        for(int i=0;i<totVar;i++){
            if(!arrListVarian.get(i).getIsSection()){
                ContentValues cv = new ContentValues();
                cv.put("NamaBarang", _namabarang);
                cv.put("Satuan", _satuan);
                // _urutvar is the list index plus one, counting headers; in the grouped example
                // Merah/S gets 2, Merah/M gets 3 and Biru/S gets 5.
                cv.put("_urutvar", i+1);
                cv.put("Varian1", arrListVarian.get(i).getNamaVarian1());
                cv.put("Varian2", arrListVarian.get(i).getNamaVarian2());
                cv.put("HargaSatuan", arrListVarian.get(i).getHargaSatuan());
                cv.put("Diskon", "");
                cv.put("KodeCabang", GlobalVars.SETTING_KODECABANG);
                cv.put("Stok", arrListVarian.get(i).getStok());
                // Koreksi is written equal to Stok for every reinserted variant row.
                cv.put("Koreksi", arrListVarian.get(i).getStok());
                db.insert("tbbarangvarian", null, cv);

                totStok += arrListVarian.get(i).getStok();
            }
        }

        double totStokBarang = 0;
        Cursor c = db.rawQuery("SELECT Stok totStokBarang FROM tbbarang WHERE NamaBarang='" + Utils.valid(_namabarang) + "' "+
                "  AND Satuan='" + Utils.valid(_satuan) + "'", null);
        if (c != null && c.moveToFirst()) {
            totStokBarang = c.getDouble(c.getColumnIndexOrThrow("totStokBarang"));

            if(totStok > totStokBarang) {
            }else{
                if(totStok == totStokBarang) {
                }else{
                }
            }
        }
        c.close();

        // Rebuilds the Foto array with each entry's NamaVarian kept and OriginalURL emptied. A
        // missing Varian object or Foto array throws, which is caught and leaves _strjsonMP
        // unchanged.
        if(bAdaUbahFotoVarian) {
            try{
                JSONObject jobj = new JSONObject(_strjsonMP);
                JSONObject jVarian = jobj.getJSONObject("Varian");

                JSONArray jNewFotoNATIF = new JSONArray();
                JSONArray jFoto = jVarian.getJSONArray("Foto");
                for(int i=0;i<jFoto.length();i++){
                    JSONObject jobjFT = jFoto.getJSONObject(i);
                    String NamaVarian = jobjFT.getString("NamaVarian");

                    JSONObject jobjNFT = new JSONObject();
                    jobjNFT.put("NamaVarian",NamaVarian);
                    jobjNFT.put("OriginalURL", "");
                    jNewFotoNATIF.put(jobjNFT);
                }
                jVarian.put("Foto",jNewFotoNATIF);
                jobj.put("Varian",jVarian);
                _strjsonMP = jobj.toString();

            }catch(Exception exA){
            }
        }

        // With the marketplace feature on and a variant or photo change, _simpan_ is deferred to
        // the upload callback so it can store the JSON that the upload returns.
        if(GlobalVars.SETTINGLAIN_FITURMARKETPLACE){
            if(bAdaPerubahanVarian || bAdaUbahFotoVarian) {
                // DO NOTHING... Akan di eksekusi di bawah
            }else{
                _simpan_();
            }
        }else{
            _simpan_();
        }

        if(bAdaPerubahanVarian || bAdaUbahFotoVarian){
            // Level-one names are lowercased and spaces become hyphens; with photo id abc, Biru
            // Muda removes Marketplace/abc-biru-muda with the extensions jpeg, jpg and png.
            for(int i=0;i<arrPrevVarianDielminasi.size();i++){
                String strNamaFile = arrPrevVarianDielminasi.get(i).toLowerCase().replace(" ","-");
                new File(getExternalFilesDir(null), File.separator+"Marketplace/"+sIDFileFotoLokal+"-"+strNamaFile+".jpeg").delete();
                new File(getExternalFilesDir(null), File.separator+"Marketplace/"+sIDFileFotoLokal+"-"+strNamaFile+".jpg").delete();
                new File(getExternalFilesDir(null), File.separator+"Marketplace/"+sIDFileFotoLokal+"-"+strNamaFile+".png").delete();
            }

            // For merah.png, namaFile is merah; if temp-<id>-merah.png exists, any old merah photo
            // in the three extensions is deleted and the temp file is renamed into place. Each
            // name must contain a dot, or substring is given index -1 and throws.
            for(int i=0;i<arrFotoVarianUpdate.size();i++){
                String namaFileLengkap = arrFotoVarianUpdate.get(i);
                String namaFile = namaFileLengkap.substring(0,namaFileLengkap.lastIndexOf("."));
                String extFile = namaFileLengkap.substring(namaFileLengkap.lastIndexOf(".")+1);
                File fTemp = new File(getExternalFilesDir(null), File.separator+"Marketplace/temp-"+sIDFileFotoLokal+"-"+arrFotoVarianUpdate.get(i));
                Log.e("VarianDetail","bAdaUbahFotoVarian: "+namaFileLengkap+" --- "+namaFile+" --- "+extFile+" --------- "+fTemp.getAbsolutePath());
                if(fTemp.exists()) {
                    File fNya = new File(getExternalFilesDir(null), File.separator+"Marketplace/"+sIDFileFotoLokal+"-"+arrFotoVarianUpdate.get(i));
                    new File(getExternalFilesDir(null), File.separator+"Marketplace/"+sIDFileFotoLokal+"-"+namaFile+".jpeg").delete();
                    new File(getExternalFilesDir(null), File.separator+"Marketplace/"+sIDFileFotoLokal+"-"+namaFile+".jpg").delete();
                    new File(getExternalFilesDir(null), File.separator+"Marketplace/"+sIDFileFotoLokal+"-"+namaFile+".png").delete();
                    Log.e("VarianDetail","bAdaUbahFotoVarian: "+fNya.getAbsolutePath()+" ---- "+fTemp.getAbsolutePath());
                    fTemp.renameTo(fNya);
                }

            }
        }

        Log.e("VarianDetail","sIDFileFotoLokal: "+sIDFileFotoLokal);
        // The upload runs only with the feature on, a photo id present, and a variant or photo
        // change. Its callback saves with the returned JSON and then finishes with that JSON in
        // resjsonMP.
        if(GlobalVars.SETTINGLAIN_FITURMARKETPLACE && !sIDFileFotoLokal.isEmpty()){
            if(bAdaPerubahanVarian || bAdaUbahFotoVarian) {
                Log.e("VarianDetail","DALAM _namabarang: "+_namabarang+" --- "+bAdaPerubahanVarian+" --- "+bAdaUbahFotoVarian);
                Utils.UploadVarian(VarianDetail.this, _strjsonMP, sIDFileFotoLokal, _arrVar1,_arrVar2, arrListVarian, new Utils.InterfaceDone(){
                    @Override
                    public void onDone(String statusSukses, String err, String respjsonMP) {
                        _strjsonMP = respjsonMP;
                        Log.e("VarianDetail","_strjsonMP: "+_strjsonMP);
                        _simpan_();

                        DaftarBarang.isUbahVarian = true;
                        Intent result = new Intent();
                        result.putExtra("totStok", totStok);
                        result.putExtra("bHapusHargaGrosir", bHapusHargaGrosir);
                        result.putExtra("resjsonMP", _strjsonMP);
                        setResult(Activity.RESULT_OK, result);
                        finish();
                    }
                });
            }else{
                // Without structural changes, each variant whose stock or price changed is queued
                // separately for a marketplace update.
                if(bAdaVarianStokBerubah){
                    for(int i=0;i<arrAdaVarianStokBerubah.size();i++) {
                        String strVar1 = arrAdaVarianStokBerubah.get(i).get("Varian1");
                        String strVar2 = arrAdaVarianStokBerubah.get(i).get("Varian2");
                        Utils.masukAntreanMPUpdateStok(VarianDetail.this, _namabarang, _satuan, strVar1, strVar2);
                    }
                }
                if(bAdaVarianHargaBerubah){
                    for(int i=0;i<arrAdaVarianHargaBerubah.size();i++) {
                        String strVar1 = arrAdaVarianHargaBerubah.get(i).get("Varian1");
                        String strVar2 = arrAdaVarianHargaBerubah.get(i).get("Varian2");
                        Utils.masukAntreanMPUpdateHargaJual(VarianDetail.this, _namabarang, _satuan, strVar1, strVar2);
                    }
                }
            }
        }

        Log.e("VarianDetail","LUAR _namabarang: "+_namabarang+" --- "+bAdaPerubahanVarian+" --- "+bAdaUbahFotoVarian);
        // This condition is the exact opposite of the upload branch, so the activity finishes here
        // only when no upload is pending. resjsonMP is empty because the JSON was not replaced.
        if(!GlobalVars.SETTINGLAIN_FITURMARKETPLACE || sIDFileFotoLokal.isEmpty() || (!bAdaPerubahanVarian && !bAdaUbahFotoVarian)) {
            dbHelper.close();

            DaftarBarang.isUbahVarian = true;
            Intent result = new Intent();
            result.putExtra("totStok", totStok);
            result.putExtra("bHapusHargaGrosir", bHapusHargaGrosir);
            result.putExtra("resjsonMP", "");
            setResult(Activity.RESULT_OK, result);
            finish();
        }

        return true;
    }

    /**
     * Writes the saved total to tbbarang, clears the item's own price and discount since variants
     * now hold prices, and adds two linked log rows to tbkoreksistok.
     */
    private void _simpan_(){
        DBHelper dbHelper = new DBHelper(VarianDetail.this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
        SQLiteDatabase db  = dbHelper.getWritableDatabase();

        // HargaSatuan is set to 0 and _mp_ stores the current marketplace JSON after Utils.validMP
        // processes it.
        db.execSQL("UPDATE tbbarang SET Stok='" + totStok + "', "+
                "  HargaSatuan='0', "+
                "  Diskon='', "+
                "  _mp_='" + Utils.validMP(_strjsonMP) + "' "+
                "WHERE NamaBarang='" + Utils.valid(_namabarang) + "'"+
                "  AND Satuan='" + Utils.valid(_satuan) + "'");

        Calendar now = Calendar.getInstance();
        SimpleDateFormat dateFormat1 = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat dateFormat2 = new SimpleDateFormat("HH:mm:ss");
        String TanggalSEKARANG = dateFormat1.format(now.getTime());
        String JamSEKARANG = dateFormat2.format(now.getTime());

        String strIDEX = Utils.getTglWktEXIM()+Utils.md5(Utils.AngkaAcak(999999)+ NotificationConfig.FirebaseId);
        ContentValues cv = new ContentValues();
        // An empty item name gets the fixed date GlobalVars.TGLBAHEULA and midnight instead of the
        // current time, in both log rows.
        if(_namabarang.isEmpty()) {
            cv.put("Tanggal", GlobalVars.TGLBAHEULA);
            cv.put("Waktu", "00:00:00");
        }else{
            cv.put("Tanggal", TanggalSEKARANG);
            cv.put("Waktu", JamSEKARANG);
        }
        cv.put("Keterangan", "~varian");
        cv.put("PrevNamaBarang", "");
        cv.put("PrevSatuan", "");
        cv.put("NamaBarang", _namabarang);
        cv.put("Barcode", "");
        cv.put("Satuan", _satuan);
        cv.put("HargaSatuan", 0);
        cv.put("Diskon", "");
        cv.put("Stok", totStok);
        // The ~varian row has Koreksi 1, while the ~varianstok row below has 0, which tells the
        // two rows apart.
        cv.put("Koreksi", 1);
        cv.put("Pemasok", "");
        cv.put("Modal", 0);
        cv.put("Tipe", "");
        cv.put("IDExim", strIDEX);
        cv.put("KodeCabang", GlobalVars.SETTING_KODECABANG);
        cv.put("Username", GlobalVars.SETTING_USERNAME);
        cv.put("bUpload", 0);
        cv.put("_mp_", _strjsonMP);
        db.insert("tbkoreksistok", null, cv);

        ContentValues cv2 = new ContentValues();
        if(_namabarang.isEmpty()) {
            cv2.put("Tanggal", GlobalVars.TGLBAHEULA);
            cv2.put("Waktu", "00:00:00");
        }else{
            cv2.put("Tanggal", TanggalSEKARANG);
            cv2.put("Waktu", JamSEKARANG);
        }
        cv2.put("Keterangan", "~varianstok");
        cv2.put("PrevNamaBarang", "");
        cv2.put("PrevSatuan", "");
        cv2.put("NamaBarang", _namabarang);
        cv2.put("Barcode", "");
        cv2.put("Satuan", _satuan);
        cv2.put("HargaSatuan",0);
        cv2.put("Diskon", "");
        cv2.put("Stok", totStok);
        cv2.put("Koreksi", 0);
        cv2.put("Pemasok", "");
        cv2.put("Modal", 0);
        cv2.put("Tipe", "");
        // The second row gets its own newly built IDExim; strIDEX, the first row's id, is used
        // only as the link in _mp_.
        cv2.put("IDExim", Utils.getTglWktEXIM()+Utils.md5(Utils.AngkaAcak(999999)+ NotificationConfig.FirebaseId));
        cv2.put("KodeCabang", GlobalVars.SETTING_KODECABANG);
        cv2.put("Username", GlobalVars.SETTING_USERNAME);
        cv2.put("bUpload", 0);
        // the previous per-variant stock snapshot is stored after this record's IDExim
        cv2.put("_mp_", strIDEX+":"+ strPrevVarianStok);
        db.insert("tbkoreksistok", null, cv2);
    }
}

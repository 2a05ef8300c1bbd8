/*
 * Shows one marketplace order in detail and lets the seller act on it, handing each chosen action
 * back to the launching screen as a RESULT_OK Intent carrying _action, _idOrder, _position and
 * _noResi. onCreate reads the order JSON and flags from the Intent, then shows the colour bar and
 * buttons that fit the order stage. It then starts BACKGROUNDCLOUD_DetailOrderan, whose
 * doInBackground parses the JSON, matches each product to local tbbarang rows for a photo,
 * downloads missing photos and fills arrList. Its onPostExecute then writes the views and builds
 * the product list. Bottom-sheet dialogs build the per-reason JSON sent through
 * Utils.BACKGROUNDCLOUD_RejectOrder, and every reply goes to returnToped_TolakPesanan. Note
 * bookkeeping is shared with Marketplace_ListPesanan_Fragment through its static positionBikinNota
 * and positionHapusNota, and the printed-label flag lives in the static SudahCetak.
 */
package com.dorvaza.enota;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SimpleAdapter;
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

import com.dorvaza.enota.mod.CoroutinesAsyncTask;
import com.dorvaza.enota.mod.DBHelper;
import com.dorvaza.enota.mod.GlobalVars;
import com.dorvaza.enota.mod.HTTPConn;
import com.dorvaza.enota.mod.Utils;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Only orders whose _platform equals GlobalVars.MP_Toped are parsed and can be rejected from here;
 * for any other platform the fields stay empty, the product list stays empty and the reject
 * buttons do nothing.
 */
public class Marketplace_DetailPesanan extends AppCompatActivity {
    /**
     * Filled from same-named Intent extras in onCreate. _platform and _tahapOrderan are compared
     * with equals right away, so the caller must supply them; a missing extra comes back null from
     * getStringExtra and the first equals call would throw. _rpu, _resiTidakValid and _awbOtomatis
     * are only compared on the paths that use them.
     */
    String _platform = "", _tahapOrderan = "", _judulTab = "", _detailOrderan = "", _idOrder = "", _idJasaKirim = "";
    String _rpu = "", _resiTidakValid = "", _awbOtomatis = "", _statusPesanan = "";
    /**
     * Index of this order in the caller's list. It is never used here except to be echoed back in
     * every result Intent and stored in the fragment's positionBikinNota or positionHapusNota, so
     * the caller can find the row to update.
     */
    int _position = 0;

    ListProdukAdapter adapter;

    TextView lblStatusPesanan, txtNoInvoice, txtNamaPembeli, txtTanggalPembelian, lblDeadline, lblBatasRespon, txtKurir;
    TextView lblKodeBooking, txtKodeBooking, lblNoResi, txtNoResi
            , txtNamaPenerima, txtTeleponPenerima, txtAlamatPenerima, lblSudahCetak, lblJenisBarang, txtTotal;
    TextView btnTerimaPesanan, btnKirimPesanan, btnRequestPickup, btnExtra, txtLacak;
    ImageView imgBarStatus, imgJam;
    ListView lvProduk;
    ConstraintLayout panelBawah, panelLacak;
    /**
     * Static, so its value outlives this instance and is visible to any code holding the class.
     * onCreate resets it to 0 before the detail task runs, the task sets it from the CetakLabel
     * value in the local sale row, and onResume reads it to show or hide lblSudahCetak when the
     * user returns from another screen.
     */
    public static int SudahCetak = 0;

    /**
     * Tells a dialog whether at least one product row currently has FIELD_CEK set to "1", so the
     * dialog can swap its enabled and disabled submit buttons.
     */
    interface InterfaceClick{ void onClick(boolean ada);
    }

    /**
     * Registered in onCreate with registerForActivityResult, which the AndroidX result API
     * requires before the activity starts. Its callback forwards the receipt number typed on
     * Marketplace_InputResi back to the launching screen.
     */
    ActivityResultLauncher<Intent> resultLauncherInputResi;

    private static final String TAG = "MP_DetailPesanan";

    WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Utils.pemisahCurrency();
        Utils.BacaSettingUmum(this);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowCustomEnabled(true);

        // The twelve month labels come from resources, so the task's dates follow the app
        // language. They must be filled before BACKGROUNDCLOUD_DetailOrderan starts, because
        // doInBackground indexes bln by the two-digit month field minus one, so "07" reads bln[6].
        bln[0] = getResources().getString(R.string.bln_01);
        bln[1] = getResources().getString(R.string.bln_02);
        bln[2] = getResources().getString(R.string.bln_03);
        bln[3] = getResources().getString(R.string.bln_04);
        bln[4] = getResources().getString(R.string.bln_05);
        bln[5] = getResources().getString(R.string.bln_06);
        bln[6] = getResources().getString(R.string.bln_07);
        bln[7] = getResources().getString(R.string.bln_08);
        bln[8] = getResources().getString(R.string.bln_09);
        bln[9] = getResources().getString(R.string.bln_10);
        bln[10] = getResources().getString(R.string.bln_11);
        bln[11] = getResources().getString(R.string.bln_12);
        // bEnglish only changes word order in the task's date text: month before day when true,
        // day before month otherwise.
        String bahasa = getResources().getString(R.string.bahasa);
        if (bahasa.equals("English")) bEnglish = true;
        else bEnglish = false;

        Intent i = getIntent();
        _platform = i.getStringExtra("_platform");
        _tahapOrderan = i.getStringExtra("_tahapOrderan");
        _judulTab = i.getStringExtra("_judulTab");
        _detailOrderan = i.getStringExtra("_detailOrderan");
        _idOrder = i.getStringExtra("_idOrder");
        _position = i.getIntExtra("_position", 0);
        _idJasaKirim = i.getStringExtra("_idJasaKirim");
        _rpu = i.getStringExtra("_rpu");
        _resiTidakValid = i.getStringExtra("_resiTidakValid");
        _awbOtomatis = i.getStringExtra("_awbOtomatis");
        _statusPesanan = i.getStringExtra("_statusPesanan");
        // Both markers are reset to -1 so the fragment can tell afterwards whether this visit
        // created or removed a note. doBikinNota and doHapusNota overwrite them with _position
        // when their Utils callback fires.
        Marketplace_ListPesanan_Fragment.positionBikinNota = -1;
        Marketplace_ListPesanan_Fragment.positionHapusNota = -1;
        Log.e(TAG, _platform + " --- " + _judulTab + " --- " + _detailOrderan);
        // MP_Toped and MP_BL are short platform codes; the title shows the matching full
        // GlobalVars name, and any other code is shown as it is.
        if (_platform.equals(GlobalVars.MP_Toped)) setTitle(GlobalVars.MP_Tokopedia);
        else if (_platform.equals(GlobalVars.MP_BL)) setTitle(GlobalVars.MP_Bukalapak);
        else setTitle(_platform);

        setContentView(R.layout.activity_marketplace_detailpesanan);

        lblStatusPesanan = findViewById(R.id.lblStatusPesanan);
        imgBarStatus = findViewById(R.id.imgBarStatus);
        txtNoInvoice = findViewById(R.id.txtNoInvoice);
        txtNamaPembeli = findViewById(R.id.txtNamaPembeli);
        txtTanggalPembelian = findViewById(R.id.txtTanggalPembelian);
        lblDeadline = findViewById(R.id.lblDeadline);
        lblBatasRespon = findViewById(R.id.lblBatasRespon);
        imgJam = findViewById(R.id.imgJam);
        txtKurir = findViewById(R.id.txtKurir);
        lblKodeBooking = findViewById(R.id.lblKodeBooking);
        txtKodeBooking = findViewById(R.id.txtKodeBooking);
        lblNoResi = findViewById(R.id.lblNoResi);
        txtNoResi = findViewById(R.id.txtNoResi);
        txtNamaPenerima = findViewById(R.id.txtNamaPenerima);
        txtTeleponPenerima = findViewById(R.id.txtTeleponPenerima);
        txtAlamatPenerima = findViewById(R.id.txtAlamatPenerima);
        lblSudahCetak = findViewById(R.id.lblSudahCetak);
        lblJenisBarang = findViewById(R.id.lblJenisBarang);
        txtTotal = findViewById(R.id.txtTotal);
        lvProduk = findViewById(R.id.lvProduk);
        panelBawah = findViewById(R.id.panelBawah);
        panelLacak = findViewById(R.id.panelLacak);
        btnTerimaPesanan = findViewById(R.id.btnTerimaPesanan);
        btnKirimPesanan = findViewById(R.id.btnKirimPesanan);
        btnRequestPickup = findViewById(R.id.btnRequestPickup);
        btnExtra = findViewById(R.id.btnExtra);
        txtLacak = findViewById(R.id.txtLacak);

        // Every action panel and button starts hidden, and the stage branches below reveal only
        // what their stage needs. An unrecognised _tahapOrderan therefore shows no actions at all.
        panelBawah.setVisibility(View.GONE);
        panelLacak.setVisibility(View.GONE);
        btnTerimaPesanan.setVisibility(View.GONE);
        btnKirimPesanan.setVisibility(View.GONE);
        btnRequestPickup.setVisibility(View.GONE);

        webView = findViewById(R.id.webView);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setBuiltInZoomControls(true);

        String strPlatform = "";
        strPlatform = _platform;
        if (_platform.equals(GlobalVars.MP_Toped)) strPlatform = GlobalVars.MP_Tokopedia;
        else if (_platform.equals(GlobalVars.MP_BL)) strPlatform = GlobalVars.MP_Bukalapak;

        // The string resource holds a [PLATFORM] placeholder that is swapped for the same full
        // platform name used in the title.
        String strLacak = getResources().getString(R.string.marketplace_orderan_lacakdiplatform);
        strLacak = strLacak.replace("[PLATFORM]", strPlatform);
        txtLacak.setText(strLacak);
        lblStatusPesanan.setText(_statusPesanan);
        // The deadline row is hidden first and turned on again only for the PESANANBARU and
        // PERLUKIRIM stages.
        tampilDeadline(false);
        // Stage table. PESANANBARU gets a green bar, a red deadline badge and the accept button.
        // PERLUKIRIM gets yellow and one of three layouts chosen by _rpu and _resiTidakValid.
        // DIKIRIM gets yellow with the tracking panel only. SELESAI and BATAL get gray with no
        // actions.
        if (_tahapOrderan.equals(GlobalVars.TAHAPORDER_PESANANBARU)) {
            tampilDeadline(true);
            imgBarStatus.setImageDrawable(getResources().getDrawable(R.drawable.border_vbar_green));
            lblDeadline.setBackground(getResources().getDrawable(R.drawable.border_rounded_red));
            btnTerimaPesanan.setVisibility(View.VISIBLE);
            panelBawah.setVisibility(View.VISIBLE);
        } else if (_tahapOrderan.equals(GlobalVars.TAHAPORDER_PERLUKIRIM)) {
            tampilDeadline(true);
            imgBarStatus.setImageDrawable(getResources().getDrawable(R.drawable.border_vbar_yellow));
            lblDeadline.setBackground(getResources().getDrawable(R.drawable.border_rounded_yellow));
            // With _rpu equal to GlobalVars.tagRPU the order goes through request pickup. If
            // _resiTidakValid is "1" only the tracking panel appears and no button is offered;
            // otherwise the pickup button is shown. Any other _rpu value shows the ship button,
            // which leads to receipt entry.
            if (_rpu.equals(GlobalVars.tagRPU)) {
                if (_resiTidakValid.equals("1")) {                     //request pick up, resi tidak valid
                    panelLacak.setVisibility(View.VISIBLE);
                } else {                                                //request pick up
                    btnRequestPickup.setVisibility(View.VISIBLE);
                    panelBawah.setVisibility(View.VISIBLE);
                }
            } else {                                                    //Input Resi
                btnKirimPesanan.setVisibility(View.VISIBLE);
                panelBawah.setVisibility(View.VISIBLE);
            }
        } else if (_tahapOrderan.equals(GlobalVars.TAHAPORDER_DIKIRIM)) {
            // No deadline and no bottom panel at this stage; the extra menu for it is built in
            // dialogLainnya_Dikirim.
            imgBarStatus.setImageDrawable(getResources().getDrawable(R.drawable.border_vbar_yellow));
            panelLacak.setVisibility(View.VISIBLE);
        } else if (_tahapOrderan.equals(GlobalVars.TAHAPORDER_SELESAI)) {
            // SELESAI and BATAL show no buttons, and btnExtra's handler ignores both stages.
            imgBarStatus.setImageDrawable(getResources().getDrawable(R.drawable.border_vbar_gray));
        } else if (_tahapOrderan.equals(GlobalVars.TAHAPORDER_BATAL)) {
            imgBarStatus.setImageDrawable(getResources().getDrawable(R.drawable.border_vbar_gray));
        }

        // Cleared before the task starts because the task only assigns SudahCetak when a matching
        // tbjual row holds a readable CetakLabel; without the reset a value from an earlier order
        // would still show.
        SudahCetak = 0;
        // Loads and shows the order asynchronously. Until onPostExecute runs, txtNoInvoice is
        // empty, so actions that read it, such as label printing or note removal, depend on the
        // task having finished.
        new BACKGROUNDCLOUD_DetailOrderan().execute();

        // Opens the stage's extra-actions sheet. Stages other than the three listed do nothing on
        // tap.
        btnExtra.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (_tahapOrderan.equals(GlobalVars.TAHAPORDER_PESANANBARU))            dialogLainnya_PesananBaru(Marketplace_DetailPesanan.this);
                else if (_tahapOrderan.equals(GlobalVars.TAHAPORDER_PERLUKIRIM))        dialogLainnya_PerluKirim(Marketplace_DetailPesanan.this);
                else if (_tahapOrderan.equals(GlobalVars.TAHAPORDER_DIKIRIM))           dialogLainnya_Dikirim(Marketplace_DetailPesanan.this);
            }
        });
        // Accepting sends no request from this screen. It records a note through doBikinNota, then
        // returns ACTION_TERIMAPESANAN with an empty _noResi and closes, leaving the launching
        // screen to act on the result.
        btnTerimaPesanan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doBikinNota(_position);
                Intent intent = new Intent();
                intent.putExtra("_noResi", "");
                intent.putExtra("_idOrder", _idOrder);
                intent.putExtra("_position", _position);
                intent.putExtra("_action", GlobalVars.ACTION_TERIMAPESANAN);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
        // The note is recorded before the confirmation sheet opens, so it exists even if the user
        // backs out of the sheet.
        btnRequestPickup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doBikinNota(_position);
                dialogRequestPickUp(Marketplace_DetailPesanan.this);
            }
        });
        // When _awbOtomatis is "1" only an information sheet is shown and nothing is returned; any
        // other value opens Marketplace_InputResi for a result.
        btnKirimPesanan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doBikinNota(_position);
                if (_awbOtomatis.equals("1"))  dialogAWBOtomatis(Marketplace_DetailPesanan.this);
                else {
                    //Pindah ke InputResi
                    Intent intent = new Intent(Marketplace_DetailPesanan.this, Marketplace_InputResi.class);
                    intent.putExtra("_platform", _platform);
                    intent.putExtra("_idOrder", _idOrder);
                    intent.putExtra("_position", _position);
                    resultLauncherInputResi.launch(intent);
                }
            }
        });
        // The registration happens in onCreate, after the click listeners are set. A click can
        // only fire once the activity is running, so the launcher is always assigned before
        // btnKirimPesanan can use it.
        resultLauncherInputResi = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        // A cancelled InputResi screen or a result without data leaves this screen
                        // open. A RESULT_OK with data passes its _noResi on under ACTION_INPUTRESI
                        // and finishes.
                        if (result.getResultCode() == Activity.RESULT_OK) {
                            // There are no request codes
                            Intent data = result.getData();
                            if (data != null){
                                String noResi = data.getStringExtra("_noResi");
                                Log.e(TAG, "_noResi: " + noResi);
                                Intent intent = new Intent();
                                intent.putExtra("_noResi", noResi);
                                intent.putExtra("_idOrder", _idOrder);
                                intent.putExtra("_position", _position);
                                intent.putExtra("_action", GlobalVars.ACTION_INPUTRESI);
                                setResult(RESULT_OK, intent);
                                finish();
                            }
                        }
                    }
                });
    }
    /**
     * Runs after onCreate and after every return from another screen, so a SudahCetak value
     * changed while this screen was hidden is reflected in lblSudahCetak.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (SudahCetak != 0) lblSudahCetak.setVisibility(View.VISIBLE);
        else lblSudahCetak.setVisibility(View.GONE);
    }

    /**
     * Only the action bar home button is handled; every other item goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                onBackPressed();
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Filled in onCreate and read inside the task through the outer-class qualifier, because
     * doInBackground declares a local int named bln that would otherwise hide this array.
     */
    String[] bln = new String[12];
    boolean bEnglish = false;

    /**
     * Binds a list of string maps to a row layout. fields and views are parallel arrays: the text
     * of view views[x] is set from the row's fields[x] value, so both arrays must have the same
     * length and every listed id must be a TextView in the layout. Two keys get extra handling,
     * FIELD_NAMAFILELOKAL loading the cached photo and FIELD_CEK wiring the row checkbox.
     */
    private class ListProdukAdapter extends BaseAdapter {
        private ArrayList<HashMap<String, String>> lists;
        private int[] views;
        private String[] fields;
        private Activity activity;
        int layout;
        private InterfaceClick interfaceClick;

        /**
         * interfaceClick receives the "any row checked" answer each time a checkbox changes; the
         * main list passes a callback that ignores it.
         */
        public ListProdukAdapter(Activity activity, ArrayList<HashMap<String, String>> lists, int layout,  String[] fields,  int[] views, InterfaceClick interfaceClick) {
            this.activity = activity;
            this.lists = lists;
            this.fields = fields;
            this.views = views;
            this.layout = layout;
            this.interfaceClick = interfaceClick;
        }
        public int getCount() {
            return lists.size();
        }
        public Object getItem(int position) {
            return position;
        }
        public long getItemId(int position) {
            return position;
        }
        /**
         * Rows are recycled. Every bind rewrites all listed texts, the photo and the checkbox
         * listener, so no value from the row's previous position is kept.
         */
        public View getView(final int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A new row is inflated only when the ListView has none to reuse.
            if (convertView == null) convertView = inflater.inflate(layout, null);
            HashMap<String, String> itemsrows = new HashMap<>();
            itemsrows = lists.get(position);
            // The TextView text is set even for the photo and checkbox keys, so those layouts also
            // carry hidden label views for the file name and check flag.
            for (int x = 0; x < views.length; x++) {
                ((TextView) convertView.findViewById(views[x])).setText(itemsrows.get(fields[x]));
                if (fields[x].equals(FIELD_NAMAFILELOKAL)) {
                    // The photo is read from the local file Utils.getFile resolves for the trimmed
                    // file name. BitmapFactory.decodeFile returns null when the file is missing or
                    // unreadable, and setImageBitmap(null) then clears the image, so a recycled
                    // row does not keep another product's photo.
                    Bitmap bm = BitmapFactory.decodeFile(Utils.getFile(Marketplace_DetailPesanan.this, itemsrows.get(fields[x]).trim()).getAbsolutePath());
                    ImageView imgProduk = convertView.findViewById(R.id.imgProduk);
                    imgProduk.setImageBitmap(bm);
                } else if (fields[x].equals(FIELD_CEK)) {
                    CheckBox chkPilih = convertView.findViewById(R.id.chkPilih);
                    // The listener is replaced on every bind, so it always writes to the current
                    // position. It writes the flag straight into arrList, which is the list both
                    // adapters in this class are given.
                    chkPilih.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton compoundButton, boolean ischecked) {
                            // Checking a row stores "1" and reports true at once. Unchecking
                            // stores an empty string and then scans every row. Example: rows A and
                            // B are both checked and A is unchecked; the scan finds B still "1"
                            // and reports true. Unchecking B as well finds no "1", so it reports
                            // false and the dialog switches back to its disabled button.
                            int ada = 0;
                            if (ischecked) {
                                arrList.get(position).put(FIELD_CEK, "1");
                                adapter.notifyDataSetChanged();
                                ada = 1;
                            } else {
                                arrList.get(position).put(FIELD_CEK, "");
                                adapter.notifyDataSetChanged();
                                ada = 0;
                            }
                            if (ada != 0) interfaceClick.onClick(true);
                            else {
                                for (int i=0; i<arrList.size(); i++) {
                                    if (arrList.get(i).get(FIELD_CEK).equals("1")) ada = 1;
                                }
                                if (ada != 0) interfaceClick.onClick(true);
                                else interfaceClick.onClick(false);
                            }
                        }
                    });
                }
            }
            return convertView;
        }
    }

    /**
     * Map keys for each product row; the same keys are used when filling arrList, binding adapters
     * and reading checked rows for the reject request.
     */
    String FIELD_CEK = "Cek";
    String FIELD_NAMAFILELOKAL = "NamaFileLokal";
    String FIELD_ORIGINALURL = "OriginalURL";
    String FIELD_IDPRODUK = "IDProduk";
    String FIELD_NAMAPRODUK = "NamaProduk";
    String FIELD_QTY = "Qty";
    String FIELD_HARGASATUAN = "HargaSatuan";

    /**
     * Product rows for the open order. It is cleared in the task's onPreExecute and filled in
     * doInBackground. Both the main list and the empty-stock dialog bind to this same list, so a
     * FIELD_CEK flag set in the dialog stays until the task runs again.
     */
    ArrayList<HashMap<String ,String>> arrList = new ArrayList<HashMap<String, String>>();

    /**
     * The main list has no FIELD_CEK column, so no checkbox listener is attached and its callback
     * has nothing to do. A new adapter is built on every call, each time the task finishes.
     */
    private void setListView() {
        adapter = new ListProdukAdapter(Marketplace_DetailPesanan.this, arrList, R.layout.listview_marketplace_listorderanproduk,
                new String[] {FIELD_NAMAFILELOKAL, FIELD_ORIGINALURL, FIELD_IDPRODUK, FIELD_NAMAPRODUK, FIELD_QTY, FIELD_HARGASATUAN},
                new int[]{R.id.lblNamaFileLokal, R.id.lblOriginalURL, R.id.lblIDProduk, R.id.lblNamaProduk, R.id.lblQty, R.id.lblHargaSatuan}
                , new InterfaceClick() {
            @Override
            public void onClick(boolean ada) {
            }
        });
        // The height helper is called after the adapter is set and notified, so it works on the
        // filled adapter.
        lvProduk.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        Utils.setListViewHeightBasedOnChildren(lvProduk);
    }

    /**
     * Menu for a new order, with a single entry that leads to the reject-reason picker.
     */
    private void dialogLainnya_PesananBaru(Activity activity) {
        final Dialog dialog = new BottomSheetDialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.popup_marketplace_orderan_lainnya);
        // The window width is set to the full display width in pixels and the height wraps the
        // content, so the sheet spans the screen.
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        dialog.getWindow().setLayout(width, ConstraintLayout.LayoutParams.WRAP_CONTENT);
        dialog.show();

        ListView lvLainnya = (ListView) dialog.findViewById(R.id.lvLainnya);

        String[] items = new String[1];
        items[0] = getResources().getString(R.string.marketplace_orderan_tolakpesanan);

        ArrayList<HashMap<String ,String>> menuitems = new ArrayList<>();
        for (int i = 0; i < items.length; i++) {
            HashMap<String, String> map = new HashMap<>();
            map.put("Item", items[i]);
            menuitems.add(map);
        }
        SimpleAdapter adapter = new SimpleAdapter(activity, menuitems, R.layout.listview_marketplace_orderan_lainnya,
                new String[]{"Item"}, new int[]{R.id.lblLainnya});
        lvLainnya.setAdapter(adapter);
        lvLainnya.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View view, int position, long arg3) {
                // The reason sheet is opened before this one is dismissed; only position 0 exists
                // in this menu.
                if (position == 0) {
                    dialogLainnya_AlasanTolak(Marketplace_DetailPesanan.this);
                    dialog.dismiss();
                }
            }
        });
    }

    /**
     * Menu for an order that must be shipped. Entry 0 prints the shipping label and entry 1 opens
     * the reject-reason picker.
     */
    private void dialogLainnya_PerluKirim(Activity activity) {
        final Dialog dialog = new BottomSheetDialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.popup_marketplace_orderan_lainnya);
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        dialog.getWindow().setLayout(width, ConstraintLayout.LayoutParams.WRAP_CONTENT);
        dialog.show();

        ListView lvLainnya = (ListView) dialog.findViewById(R.id.lvLainnya);

        String[] items = new String[2];
        items[0] = getResources().getString(R.string.marketplace_orderan_cetaklabel);
        items[1] = getResources().getString(R.string.marketplace_orderan_batalkanpesanan);

        ArrayList<HashMap<String ,String>> menuitems = new ArrayList<>();
        for (int i = 0; i < items.length; i++) {
            HashMap<String, String> map = new HashMap<>();
            map.put("Item", items[i]);
            menuitems.add(map);
        }
        SimpleAdapter adapter = new SimpleAdapter(activity, menuitems, R.layout.listview_marketplace_orderan_lainnya,
                new String[]{"Item"}, new int[]{R.id.lblLainnya});
        lvLainnya.setAdapter(adapter);
        lvLainnya.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View view, int position, long arg3) {
                // Printing first records the note, then fetches label HTML through
                // Utils.BACKGROUNDCLOUD_CetakLabel. Whatever html comes back is opened in
                // Marketplace_CetakLabel with _sekaligus false; awb and msgError are not read. The
                // invoice number is taken from the screen, so it is only filled once the detail
                // task has finished.
                if (position == 0) {
                    doBikinNota(_position);
                    new Utils.BACKGROUNDCLOUD_CetakLabel(Marketplace_DetailPesanan.this, _platform, _idOrder
                            , new Utils.InterfaceDone() {
                        @Override
                        public void onDone(String html, String awb, String msgError) {
                            dialog.dismiss();
                            Intent i = new Intent(Marketplace_DetailPesanan.this, Marketplace_CetakLabel.class);
                            i.putExtra("_platform", _platform);
                            i.putExtra("_noInvoice", txtNoInvoice.getText().toString());
                            i.putExtra("_html", html);
                            i.putExtra("_sekaligus", false);
                            startActivity(i);
                        }
                    }).execute();
                } else if (position == 1) {
                    dialogLainnya_AlasanTolak(Marketplace_DetailPesanan.this);
                    dialog.dismiss();
                }
            }
        });
    }

    /**
     * Menu for a shipped order with one entry whose label depends on _rpu: the courier-change text
     * when it equals tagRPU, the receipt-change text otherwise.
     */
    private void dialogLainnya_Dikirim(Activity activity) {
        final Dialog dialog = new BottomSheetDialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.popup_marketplace_orderan_lainnya);
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        dialog.getWindow().setLayout(width, ConstraintLayout.LayoutParams.WRAP_CONTENT);
        dialog.show();

        ListView lvLainnya = (ListView) dialog.findViewById(R.id.lvLainnya);

        String[] items = new String[1];
        String lblUbahResi = getResources().getString(R.string.marketplace_orderan_ubahresi);
        String lblGantiKurir = getResources().getString(R.string.marketplace_orderan_gantikurir);
        items[0] = lblUbahResi;
        if (_rpu.equals(GlobalVars.tagRPU)) items[0] = lblGantiKurir;

        ArrayList<HashMap<String ,String>> menuitems = new ArrayList<>();
        for (int i = 0; i < items.length; i++) {
            HashMap<String, String> map = new HashMap<>();
            map.put("Item", items[i]);
            menuitems.add(map);
        }
        SimpleAdapter adapter = new SimpleAdapter(activity, menuitems, R.layout.listview_marketplace_orderan_lainnya,
                new String[]{"Item"}, new int[]{R.id.lblLainnya});
        lvLainnya.setAdapter(adapter);
        lvLainnya.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View view, int position, long arg3) {
                _rpu.equals(GlobalVars.tagRPU);
            }
        });
    }

    /**
     * Lists five reject reasons. The penalty notice in the layout is hidden only for a new order
     * on MP_Toped; in every other case it keeps the visibility the layout gives it.
     */
    private void dialogLainnya_AlasanTolak(Activity activity) {
        final Dialog dialog = new BottomSheetDialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.popup_marketplace_orderan_alasantolak);
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        dialog.getWindow().setLayout(width, ConstraintLayout.LayoutParams.WRAP_CONTENT);
        dialog.show();

        // Both views are looked up in the dialog layout; their visibility is only changed in the
        // branch below.
        TextView lblPenaltiToped = (TextView) dialog.findViewById(R.id.lblPenaltiToped);
        ImageView imgToped = (ImageView) dialog.findViewById(R.id.imgToped);
        if (_tahapOrderan.equals(GlobalVars.TAHAPORDER_PESANANBARU)) {
            if (_platform.equals(GlobalVars.MP_Toped)) {
                lblPenaltiToped.setVisibility(View.GONE);
                imgToped.setVisibility(View.GONE);
            }
        }

        ListView lvLainnya = (ListView) dialog.findViewById(R.id.lvLainnya);

        String[] items = new String[5];
        items[0] = getResources().getString(R.string.marketplace_orderan_alasantolak_stokkosong);
        items[1] = getResources().getString(R.string.marketplace_orderan_alasantolak_tokotutup);
        items[2] = getResources().getString(R.string.marketplace_orderan_alasantolak_kendalakurir);
        items[3] = getResources().getString(R.string.marketplace_orderan_alasantolak_pembelitidakrespon);
        items[4] = getResources().getString(R.string.marketplace_orderan_alasantolak_lainnya);

        ArrayList<HashMap<String ,String>> menuitems = new ArrayList<>();
        for (int i = 0; i < items.length; i++) {
            HashMap<String, String> map = new HashMap<>();
            map.put("Item", items[i]);
            menuitems.add(map);
        }
        SimpleAdapter adapter = new SimpleAdapter(activity, menuitems, R.layout.listview_marketplace_orderan_lainnya,
                new String[]{"Item"}, new int[]{R.id.lblLainnya});
        lvLainnya.setAdapter(adapter);
        lvLainnya.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View view, int position, long arg3) {
                // The reason sheet closes before the next one opens. The position maps in list
                // order to the five reason dialogs: 0 empty stock, 1 shop closed, 2 courier
                // problem, 3 buyer not responding, 4 other.
                dialog.dismiss();
                if (position == 0) {
                    dialogTolak_StokKosong(Marketplace_DetailPesanan.this);
                } else if (position == 1) {
                    dialogTolak_TokoTutup(Marketplace_DetailPesanan.this);
                } else if (position == 2) {
                    dialogTolak_KendalaKurir(Marketplace_DetailPesanan.this);
                } else if (position == 3) {
                    dialogTolak_PembeliTidakRespon(Marketplace_DetailPesanan.this);
                } else if (position == 4) {
                    dialogTolak_Lainnya(Marketplace_DetailPesanan.this);
                }

            }
        });
    }

    /**
     * Information only: the OK button is hidden and no result is set, so the sheet is closed by
     * dismissing it and the order stays as it is.
     */
    private void dialogAWBOtomatis(Activity activity) {
        final Dialog dialog = new BottomSheetDialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.popup_info);
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        dialog.getWindow().setLayout(width, ConstraintLayout.LayoutParams.WRAP_CONTENT);
        dialog.show();

        TextView lblJudul = (TextView) dialog.findViewById(R.id.lblJudul);
        TextView lblKeterangan = (TextView) dialog.findViewById(R.id.lblKeterangan);
        TextView btnOK = (TextView) dialog.findViewById(R.id.btnOK);

        lblJudul.setText(getResources().getString(R.string.marketplace_orderan_awbotomatis_konfirmotomatis));
        lblKeterangan.setText(getResources().getString(R.string.marketplace_orderan_awbotomatis));
        // With the button gone, the sheet has no action of its own to perform.
        btnOK.setVisibility(View.GONE);
    }

    /**
     * Confirmation sheet for a pickup request. The courier and invoice texts are copied from the
     * main screen, so they are empty if the detail task has not finished.
     */
    private void dialogRequestPickUp(Activity activity) {
        final Dialog dialog = new BottomSheetDialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.popup_marketplace_requestpickup);
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        dialog.getWindow().setLayout(width, ConstraintLayout.LayoutParams.WRAP_CONTENT);
        dialog.show();

        TextView txtNamaKurir = (TextView) dialog.findViewById(R.id.txtNamaKurir);
        TextView txtTipeKirim = (TextView) dialog.findViewById(R.id.txtTipeKirim);
        TextView txtNoInvoice = (TextView) dialog.findViewById(R.id.txtNoInvoice);
        TextView btnRequestPickUp = (TextView) dialog.findViewById(R.id.btnRequestPickUp);

        txtNamaKurir.setText(txtKurir.getText().toString());
        // The local txtNoInvoice from the dialog hides the field, so this.txtNoInvoice is needed
        // to read the main screen's invoice.
        txtNoInvoice.setText(this.txtNoInvoice.getText().toString());

        // Confirming sends nothing from this screen; it returns ACTION_REQUESTPICKUP with an empty
        // _noResi and closes.
        btnRequestPickUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.putExtra("_noResi", "");
                intent.putExtra("_idOrder", _idOrder);
                intent.putExtra("_position", _position);
                intent.putExtra("_action", GlobalVars.ACTION_REQUESTPICKUP);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

    /**
     * Reject for empty stock. The user checks the affected products in a list bound to arrList,
     * and the submit button only becomes visible once at least one row is checked; the free-text
     * reason is optional.
     */
    private void dialogTolak_StokKosong(Activity activity) {
        final Dialog dialog = new BottomSheetDialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.popup_marketplace_toped_tolakorderan_stokkosong);
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        dialog.getWindow().setLayout(width, ConstraintLayout.LayoutParams.WRAP_CONTENT);
        dialog.show();

        ListView lvProduk = (ListView) dialog.findViewById(R.id.lvProduk);
        EditText txtIsiAlasan = (EditText) dialog.findViewById(R.id.txtIsiAlasan);
        TextView btnTolakPesanan = (TextView) dialog.findViewById(R.id.btnTolakPesanan);
        TextView btnTolakPesananOff = (TextView) dialog.findViewById(R.id.btnTolakPesananOff);

        // Only MP_Toped sends anything. Any exception while building the JSON ends the click with
        // no request sent and no message shown.
        btnTolakPesanan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (_platform.equals(GlobalVars.MP_Toped)) {
                    String alasan = txtIsiAlasan.getText().toString().trim();
                    try {
                        // Payload: reason_code 1, the trimmed note, and empty_products, an array
                        // of the product ids of checked rows. Example: rows with ids 11 and 22
                        // where only the second is checked give empty_products [22]. The ids parse
                        // because the task stores FIELD_IDPRODUK as the decimal text of a long.
                        JSONObject  postdata = new JSONObject();
                        postdata.put("reason_code", 1);
                        postdata.put("reason", alasan);
                        JSONArray arrProduk = new JSONArray();
                        for (int i=0; i<arrList.size(); i++) {
                            if (arrList.get(i).get(FIELD_CEK).equals("1")) {
                                long idproduk = Long.valueOf(arrList.get(i).get(FIELD_IDPRODUK));
                                Log.e(TAG, "TolakPesanan_StokKosong: " + arrList.get(i).get(FIELD_NAMAPRODUK));
                                arrProduk.put(idproduk);
                            }
                        }
                        postdata.put("empty_products", arrProduk);
                        Log.e(TAG, "TolakPesanan_StokKosong: " + postdata.toString());
                        new Utils.BACKGROUNDCLOUD_RejectOrder(Marketplace_DetailPesanan.this, _platform, _idOrder
                                , postdata.toString(), new Utils.InterfaceDone() {
                            @Override
                            public void onDone(String hasil, String awb, String msgError) {
                                dialog.dismiss();
                                // returnToped_TolakPesanan removes the note only when the
                                // rejection succeeded, and decides whether the screen closes.
                                returnToped_TolakPesanan(hasil, 1);
                            }
                        }).execute();
                    } catch (Exception ex) {
                    }
                }
            }
        });

        // A second ListProdukAdapter over the same arrList, with FIELD_CEK bound to lblPilih so
        // the row layout gets the checkbox. Its callback swaps btnTolakPesanan and
        // btnTolakPesananOff so only one is visible.
        ListProdukAdapter adapter = new ListProdukAdapter(Marketplace_DetailPesanan.this, arrList
                , R.layout.listview_marketplace_tolakorderan_stokkosong
                , new String[] {FIELD_CEK, FIELD_NAMAFILELOKAL, FIELD_ORIGINALURL, FIELD_IDPRODUK
                    , FIELD_NAMAPRODUK, FIELD_HARGASATUAN}
                , new int[]{R.id.lblPilih, R.id.lblNamaFileLokal, R.id.lblOriginalURL, R.id.lblIDProduk
                    , R.id.lblNamaProduk, R.id.lblHargaSatuan}
                , new InterfaceClick() {
            @Override
            public void onClick(boolean ada) {
                if (ada) {
                    btnTolakPesanan.setVisibility(View.VISIBLE);
                    btnTolakPesananOff.setVisibility(View.GONE);
                } else {
                    btnTolakPesanan.setVisibility(View.GONE);
                    btnTolakPesananOff.setVisibility(View.VISIBLE);
                }
            }
        });
        lvProduk.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        Utils.setListViewHeightBasedOnChildren(lvProduk);
    }

    /**
     * Reject because the shop is closed. The end-date field opens a date picker, the text below it
     * describes the chosen date, and the submit button becomes visible only while the note field
     * is not empty.
     */
    private void dialogTolak_TokoTutup(Activity activity) {
        final Dialog dialog = new BottomSheetDialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.popup_marketplace_toped_tolakorderan_tokotutup);
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        dialog.getWindow().setLayout(width, ConstraintLayout.LayoutParams.WRAP_CONTENT);
        dialog.show();

        EditText txtTanggalDari = (EditText) dialog.findViewById(R.id.txtTanggalDari);
        EditText txtTanggalSampai = (EditText) dialog.findViewById(R.id.txtTanggalSampai);
        EditText txtCatatan = (EditText) dialog.findViewById(R.id.txtCatatan);
        TextView lblKeterangan = (TextView) dialog.findViewById(R.id.lblKeterangan);
        TextView btnTolakPesanan = (TextView) dialog.findViewById(R.id.btnTolakPesanan);
        TextView btnTolakPesananOff = (TextView) dialog.findViewById(R.id.btnTolakPesananOff);

        // Both date fields start at the current date. The description is built from Calendar
        // values, adding one to MONTH because Calendar months count from 0.
        Calendar calendar = Calendar.getInstance();
        // The app's date setting uses lowercase m, but SimpleDateFormat reads m as minutes and M
        // as month, so every m is replaced before formatting.
        SimpleDateFormat fmtDate = new SimpleDateFormat(GlobalVars.SETTING_FORMATTANGGAL.replace("m", "M"));
        txtTanggalDari.setText(fmtDate.format(calendar.getTime()));
        txtTanggalSampai.setText(fmtDate.format(calendar.getTime()));
        lblKeterangan.setText(keteranganTanggal(calendar.get(Calendar.DAY_OF_MONTH)
                , calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.YEAR)));

        // The picker opens on the date currently in the field, read back with the Utils indo*
        // helpers; one is subtracted from the month because DatePickerDialog months count from 0.
        txtTanggalSampai.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String tglawal = txtTanggalSampai.getText().toString();
                new DatePickerDialog(Marketplace_DetailPesanan.this, new DatePickerDialog.OnDateSetListener() {
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        // The chosen date is rebuilt as zero-padded year-month-day before Utils
                        // converts it for display. Example: monthOfYear 2 and day 5 become
                        // "-03-05" after the year, and the description is rebuilt from the same
                        // values with the month plus one.
                        txtTanggalSampai.setText(Utils.DBDateToIndoDate(year+"-"+String.format("%02d",(monthOfYear + 1))+"-"+String.format("%02d",(dayOfMonth))));
                        lblKeterangan.setText(keteranganTanggal(dayOfMonth, monthOfYear+1, year));
                    }
                }, Utils.indoYY(tglawal), Utils.indoMM(tglawal)-1,
                        Utils.indoDD(tglawal)).show();
            }
        });
        // Hides the soft keyboard when the date field gains focus, so the picker is the only
        // input.
        txtTanggalSampai.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasfocus) {
                if (hasfocus) {
                    Utils.hideSoftKeyboard(Marketplace_DetailPesanan.this);
                }
            }
        });

        // The submit button follows the note length: any character makes it visible, and an empty
        // note brings back the disabled one.
        txtCatatan.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (charSequence.length() > 0) {
                    btnTolakPesanan.setVisibility(View.VISIBLE);
                    btnTolakPesananOff.setVisibility(View.GONE);
                } else {
                    btnTolakPesanan.setVisibility(View.GONE);
                    btnTolakPesananOff.setVisibility(View.VISIBLE);
                }
            }
            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        // Only MP_Toped sends a request, with reason_code 4, the end date and the trimmed note.
        btnTolakPesanan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (_platform.equals(GlobalVars.MP_Toped)) {
                    String alasan = txtCatatan.getText().toString().trim();
                    // The date parsing sits outside the try, so it expects Utils.indoDateToDBDate
                    // to give three dash-separated numbers in year-month-day order.
                    String strDate = Utils.indoDateToDBDate(txtTanggalSampai.getText().toString());
                    String[] parts = strDate.split("-");
                    // The parts are reordered to day/month/year with padding. Example: parts 7, 3
                    // and 5 read as year, month and day give "05/03/0007".
                    strDate = String.format("%02d",Integer.valueOf(parts[2])) + "/" + String.format("%02d",Integer.valueOf(parts[1]))
                            + "/" + String.format("%04d",Integer.valueOf(parts[0]));
                    try {
                        JSONObject  postdata = new JSONObject();
                        postdata.put("reason_code", 4);
                        postdata.put("shop_close_end_date", strDate);
                        postdata.put("shop_close_note", alasan);
                        Log.e(TAG, "TolakPesanan_TokoTutup postdata: " + postdata.toString());
                        new Utils.BACKGROUNDCLOUD_RejectOrder(Marketplace_DetailPesanan.this, _platform, _idOrder
                                , postdata.toString(), new Utils.InterfaceDone() {
                            @Override
                            public void onDone(String hasil, String awb, String msgError) {
                                dialog.dismiss();
                                returnToped_TolakPesanan(hasil, 4);
                            }
                        }).execute();
                    } catch (Exception ex) {
                    }
                }
            }
        });
    }

    /**
     * Reject because of a courier problem. Four radio buttons give the reason, and each click
     * handler unchecks the other three so only one stays selected.
     */
    private void dialogTolak_KendalaKurir(Activity activity) {
        final Dialog dialog = new BottomSheetDialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.popup_marketplace_toped_tolakorderan_kendalakurir);
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        dialog.getWindow().setLayout(width, ConstraintLayout.LayoutParams.WRAP_CONTENT);
        dialog.show();

        RadioButton radKendala_KurirTutup = (RadioButton) dialog.findViewById(R.id.radKendala_KurirTutup);
        RadioButton radKendala_BiayaTidakSesuai = (RadioButton) dialog.findViewById(R.id.radKendala_BiayaTidakSesuai);
        RadioButton radKendala_TidakDapatKirim = (RadioButton) dialog.findViewById(R.id.radKendala_TidakDapatKirim);
        RadioButton radKendala_Lainnya = (RadioButton) dialog.findViewById(R.id.radKendala_Lainnya);
        EditText txtIsiAlasan = (EditText) dialog.findViewById(R.id.txtIsiAlasan);
        TextView btnTolakPesanan = (TextView) dialog.findViewById(R.id.btnTolakPesanan);
        TextView btnTolakPesananOff = (TextView) dialog.findViewById(R.id.btnTolakPesananOff);

        // The first three choices use a fixed text from resources, so the note field is hidden and
        // submitting is allowed straight away.
        radKendala_KurirTutup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (radKendala_KurirTutup.isChecked()) {
                    radKendala_BiayaTidakSesuai.setChecked(false);
                    radKendala_TidakDapatKirim.setChecked(false);
                    radKendala_Lainnya.setChecked(false);
                    txtIsiAlasan.setVisibility(View.GONE);
                    btnTolakPesanan.setVisibility(View.VISIBLE);
                    btnTolakPesananOff.setVisibility(View.GONE);
                }
            }
        });
        radKendala_BiayaTidakSesuai.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (radKendala_BiayaTidakSesuai.isChecked()) {
                    radKendala_KurirTutup.setChecked(false);
                    radKendala_TidakDapatKirim.setChecked(false);
                    radKendala_Lainnya.setChecked(false);
                    txtIsiAlasan.setVisibility(View.GONE);
                    btnTolakPesanan.setVisibility(View.VISIBLE);
                    btnTolakPesananOff.setVisibility(View.GONE);
                }
            }
        });
        radKendala_TidakDapatKirim.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (radKendala_TidakDapatKirim.isChecked()) {
                    radKendala_KurirTutup.setChecked(false);
                    radKendala_BiayaTidakSesuai.setChecked(false);
                    radKendala_Lainnya.setChecked(false);
                    txtIsiAlasan.setVisibility(View.GONE);
                    btnTolakPesanan.setVisibility(View.VISIBLE);
                    btnTolakPesananOff.setVisibility(View.GONE);
                }
            }
        });
        // "Other" shows the note field and allows submitting only if the trimmed note already has
        // text. Unchecking it hides the field again.
        radKendala_Lainnya.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (radKendala_Lainnya.isChecked()) {
                    radKendala_KurirTutup.setChecked(false);
                    radKendala_BiayaTidakSesuai.setChecked(false);
                    radKendala_TidakDapatKirim.setChecked(false);
                    txtIsiAlasan.setVisibility(View.VISIBLE);
                    if (txtIsiAlasan.getText().toString().trim().length() > 0) {
                        btnTolakPesanan.setVisibility(View.VISIBLE);
                        btnTolakPesananOff.setVisibility(View.GONE);
                    } else {
                        btnTolakPesanan.setVisibility(View.GONE);
                        btnTolakPesananOff.setVisibility(View.VISIBLE);
                    }
                } else txtIsiAlasan.setVisibility(View.GONE);
            }
        });

        // Typing in the note switches the buttons by raw length, whatever radio button is
        // selected.
        txtIsiAlasan.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (charSequence.length() > 0) {
                    btnTolakPesanan.setVisibility(View.VISIBLE);
                    btnTolakPesananOff.setVisibility(View.GONE);
                } else {
                    btnTolakPesanan.setVisibility(View.GONE);
                    btnTolakPesananOff.setVisibility(View.VISIBLE);
                }
            }
            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        // Only MP_Toped sends a request, with reason_code 7. The reason is the resource text of
        // the first checked radio button in order, or the trimmed note when none of the first
        // three is checked.
        btnTolakPesanan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (_platform.equals(GlobalVars.MP_Toped)) {
                    String alasan = "";
                    if (radKendala_KurirTutup.isChecked()) alasan = getResources().getString(R.string.marketplace_orderan_alasantolak_kendalakurir_kurirtutup);
                    else if (radKendala_BiayaTidakSesuai.isChecked()) alasan = getResources().getString(R.string.marketplace_orderan_alasantolak_kendalakurir_biayatidaksesuai);
                    else if (radKendala_TidakDapatKirim.isChecked()) alasan = getResources().getString(R.string.marketplace_orderan_alasantolak_kendalakurir_tidakdapatkirim);
                    else alasan = txtIsiAlasan.getText().toString().trim();
                    try {
                        JSONObject  postdata = new JSONObject();
                        postdata.put("reason_code", 7);
                        postdata.put("reason", alasan);
                        new Utils.BACKGROUNDCLOUD_RejectOrder(Marketplace_DetailPesanan.this, _platform, _idOrder
                                , postdata.toString(), new Utils.InterfaceDone() {
                            @Override
                            public void onDone(String hasil, String awb, String msgError) {
                                dialog.dismiss();
                                returnToped_TolakPesanan(hasil, 7);
                            }
                        }).execute();
                    } catch (Exception ex) {
                    }
                }
            }
        });
    }

    /**
     * Reject because the buyer does not respond: a required note, with the submit button shown
     * only while the note is not empty.
     */
    private void dialogTolak_PembeliTidakRespon(Activity activity) {
        final Dialog dialog = new BottomSheetDialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.popup_marketplace_toped_tolakorderan_tidakrespon);
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        dialog.getWindow().setLayout(width, ConstraintLayout.LayoutParams.WRAP_CONTENT);
        dialog.show();

        EditText txtIsiAlasan = (EditText) dialog.findViewById(R.id.txtIsiAlasan);
        TextView btnTolakPesanan = (TextView) dialog.findViewById(R.id.btnTolakPesanan);
        TextView btnTolakPesananOff = (TextView) dialog.findViewById(R.id.btnTolakPesananOff);

        txtIsiAlasan.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (charSequence.length() > 0) {
                    btnTolakPesanan.setVisibility(View.VISIBLE);
                    btnTolakPesananOff.setVisibility(View.GONE);
                } else {
                    btnTolakPesanan.setVisibility(View.GONE);
                    btnTolakPesananOff.setVisibility(View.VISIBLE);
                }
            }
            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        // Only MP_Toped sends a request, with reason_code 5 and the trimmed note.
        btnTolakPesanan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (_platform.equals(GlobalVars.MP_Toped)) {
                    String alasan = txtIsiAlasan.getText().toString().trim();
                    try {
                        JSONObject  postdata = new JSONObject();
                        postdata.put("reason_code", 5);
                        postdata.put("reason", alasan);
                        new Utils.BACKGROUNDCLOUD_RejectOrder(Marketplace_DetailPesanan.this, _platform, _idOrder
                                , postdata.toString(), new Utils.InterfaceDone() {
                            @Override
                            public void onDone(String hasil, String awb, String msgError) {
                                dialog.dismiss();
                                returnToped_TolakPesanan(hasil, 5);
                            }
                        }).execute();
                    } catch (Exception ex) {
                    }
                }
            }
        });
    }

    /**
     * Reject for another reason: a required free-text note, with the same button switching as the
     * other note dialogs.
     */
    private void dialogTolak_Lainnya(Activity activity) {
        final Dialog dialog = new BottomSheetDialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.popup_marketplace_toped_tolakorderan_lainnya);
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        dialog.getWindow().setLayout(width, ConstraintLayout.LayoutParams.WRAP_CONTENT);
        dialog.show();

        EditText txtIsiAlasan = (EditText) dialog.findViewById(R.id.txtIsiAlasan);
        TextView btnTolakPesanan = (TextView) dialog.findViewById(R.id.btnTolakPesanan);
        TextView btnTolakPesananOff = (TextView) dialog.findViewById(R.id.btnTolakPesananOff);

        txtIsiAlasan.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (charSequence.length() > 0) {
                    btnTolakPesanan.setVisibility(View.VISIBLE);
                    btnTolakPesananOff.setVisibility(View.GONE);
                } else {
                    btnTolakPesanan.setVisibility(View.GONE);
                    btnTolakPesananOff.setVisibility(View.VISIBLE);
                }
            }
            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        // Only MP_Toped sends a request, with reason_code 5 and the trimmed note.
        btnTolakPesanan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (_platform.equals(GlobalVars.MP_Toped)) {
                    String alasan = txtIsiAlasan.getText().toString().trim();
                    try {
                        JSONObject  postdata = new JSONObject();
                        postdata.put("reason_code", 5);
                        postdata.put("reason", alasan);
                        new Utils.BACKGROUNDCLOUD_RejectOrder(Marketplace_DetailPesanan.this, _platform, _idOrder
                                , postdata.toString(), new Utils.InterfaceDone() {
                            @Override
                            public void onDone(String hasil, String awb, String msgError) {
                                dialog.dismiss();
                                returnToped_TolakPesanan(hasil, 5);                            }
                        }).execute();
                    } catch (Exception ex) {
                    }
                }
            }
        });
    }
    
    /**
     * The deadline label, its badge and the clock icon are always shown or hidden together.
     */
    private void tampilDeadline(boolean tampil) {
        if (tampil) {
            lblBatasRespon.setVisibility(View.VISIBLE);
            lblDeadline.setVisibility(View.VISIBLE);
            imgJam.setVisibility(View.VISIBLE);
        } else {
            lblBatasRespon.setVisibility(View.GONE);
            lblDeadline.setVisibility(View.GONE);
            imgJam.setVisibility(View.GONE);
        }
    }

    /**
     * Builds a zero-padded year-month-day string for Utils to format, then puts it where the
     * resource text holds the ddMMyyyy placeholder. Example: dd 5 and mm 3 give "-03-05" after the
     * year. Callers must pass mm counted from 1.
     */
    private String keteranganTanggal(int dd, int mm, int yy) {
        // String.format pads single digits, so the date string always has two-digit month and day.
        String str = Utils.DBDateToIndoBulanShortDate(this, yy + "-" + String.format("%02d",mm) + "-" + String.format("%02d",dd));
        str = getResources().getString(R.string.marketplace_orderan_alasantolak_tokotutup_keterangan).replace("ddMMyyyy", str);
        return str;
    }

    /**
     * Handles the reject reply. alasan is the reason code that was sent, returned to the caller as
     * _tolak. Any failure to parse the reply, or a reply without a header object, is swallowed,
     * and the reason dialog has already been dismissed by then.
     */
    private void returnToped_TolakPesanan(String response, int alasan) {
        String error_code = "", messages = "";
        try {
            JSONObject json = new JSONObject(response);
            JSONObject header = json.getJSONObject("header");
            // The three header fields are read in order inside one try. A header without
            // error_code leaves it empty, which counts as success below. If error_code is present
            // but reason is missing, messages stays empty and the toast shows only "Error: ".
            try {
                error_code = header.getString("error_code");
                String reason = header.getString("reason");
                messages = header.getString("messages");
            } catch (Exception ex) {
            }
            // On an error only a toast is shown and the screen stays open, so the user can pick a
            // reason again.
            if (!error_code.isEmpty()) {
                Toast.makeText(Marketplace_DetailPesanan.this, "Error: " + messages, Toast.LENGTH_LONG).show();
            } else {
                // The note is found by the invoice number shown on screen, so this relies on the
                // detail task having filled txtNoInvoice.
                doHapusNota(_position, txtNoInvoice.getText().toString());
                Intent intent = new Intent();
                intent.putExtra("_noResi", "");
                intent.putExtra("_tolak", alasan);
                intent.putExtra("_idOrder", _idOrder);
                intent.putExtra("_position", _position);
                intent.putExtra("_action", GlobalVars.ACTION_TOLAKPESANAN);
                setResult(RESULT_OK, intent);
                finish();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Records a note from the raw order JSON and always passes GlobalVars.MP_Toped as the
     * platform, whatever _platform holds. It can run more than once per visit, from accept,
     * pickup, ship and label printing. Its callback marks _position as created for the list
     * fragment.
     */
    private void doBikinNota(final int position) {
        Utils.BikinNota(this, GlobalVars.MP_Toped, _detailOrderan, new Utils.InterfaceDone() {
            @Override
            public void onDone(String idnota, String yybulan, String dk) {
                Marketplace_ListPesanan_Fragment.positionBikinNota = position;
            }
        });
    }

    /**
     * Removes the note matching noinvoice and, in its callback, marks the position as removed for
     * the list fragment.
     */
    private void doHapusNota(final int position, final String noinvoice) {
        Utils.HapusNota(this, noinvoice, new Utils.InterfaceDone() {
            @Override
            public void onDone(String idonline, String yybulan, String dk) {
                Marketplace_ListPesanan_Fragment.positionHapusNota = position;
            }
        });
    }

    /**
     * Loads the order detail. Parsed values are kept in task fields during doInBackground and only
     * written to views in onPostExecute. It reads and writes outer state: arrList, the static
     * SudahCetak, and the month labels and language flag set in onCreate.
     */
    class BACKGROUNDCLOUD_DetailOrderan extends CoroutinesAsyncTask<String, String, String> {
        DBHelper dbhelper = null;
        SQLiteDatabase db = null;
        Cursor cursor = null, curvar = null;
        ContentValues values = null;

        /**
         * All values default to empty or zero, so a parse that fails part way leaves the later
         * views blank instead of holding stale text.
         */
        String idorder = "", noinvoice = "", namapembeli = "", namapenerima = "", telepon = "", alamatlengkap = "",
                tipekirim = "", jasakirim = "", noresi = "", kodebooking = "", tglbayar = "", deadline = "";
        int statusorder = 0, carakirim = 0, sudahcetak = 0;
        double total = 0;
        JSONArray arrjsonProduk = new JSONArray();

        /**
         * The list is emptied and any existing adapter notified before refilling, so the ListView
         * never shows rows that are about to be replaced. The database is opened here and used in
         * doInBackground.
         */
        @Override
        public void onPreExecute() {
            super.onPreExecute();
            arrList.clear();
            if (adapter != null) adapter.notifyDataSetChanged();
            dbhelper = new DBHelper(Marketplace_DetailPesanan.this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
            db = dbhelper.getWritableDatabase();
        }

        /**
         * Every exception in parsing ends up in the outer catch, which logs and stops. Fields and
         * products read after the failing step stay unfilled, while rows already added to arrList
         * are kept.
         */
        @Override
        public String doInBackground(String... strings) {
            try {
                JSONObject json = new JSONObject(_detailOrderan);
                // Only MP_Toped JSON is parsed; other platforms skip straight to return, leaving
                // every field at its default.
                if (_platform.equals(GlobalVars.MP_Toped)) {
                    //TOKOPEDIA
                    idorder = json.getString("order_id");
                    // Status is kept as an int to compare with the toped_orderstatus constants
                    // when picking the deadline and the receipt visibility.
                    statusorder = json.getInt("order_status");
                    noinvoice = json.getString("invoice_ref_num");
                    namapembeli = json.getJSONObject("buyer").getString("name");
                    namapenerima = json.getJSONObject("recipient").getString("name");
                    telepon = json.getJSONObject("recipient").getString("phone");
                    String alamat = json.getJSONObject("recipient").getJSONObject("address").getString("address_full");
                    String kecamatan = json.getJSONObject("recipient").getJSONObject("address").getString("district");
                    String kota = json.getJSONObject("recipient").getJSONObject("address").getString("city");
                    String kodepos = json.getJSONObject("recipient").getJSONObject("address").getString("postal_code");
                    String provinsi = json.getJSONObject("recipient").getJSONObject("address").getString("province");
                    // Address lines: the full address is followed by a newline only when it is not
                    // empty, then district, city with postal code, and province each on its own
                    // line. Example: an empty address gives "district\ncity code\nprovince".
                    alamatlengkap = alamat + (alamat.isEmpty() ? "" : "\n") + kecamatan + "\n" + kota + " " + kodepos + "\n" + provinsi;

                    // The local sale row is found by invoice number in NoNota; its _mp_ JSON holds
                    // the printed-label counter CetakLabel. A missing row or unreadable JSON
                    // leaves sudahcetak at 0.
                    cursor = db.rawQuery("SELECT * FROM tbjual WHERE NoNota=?", new String[]{noinvoice});
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            String CMP = cursor.getString(cursor.getColumnIndexOrThrow("_mp_"));
                            Log.e(TAG, "Nota _mp_: " + CMP);
                            try {
                                JSONObject objmp = new JSONObject(CMP);
                                sudahcetak = objmp.getInt("CetakLabel");
                                SudahCetak = sudahcetak;
                            } catch (Exception ex) {
                            }
                        }
                    }

                    // Courier text is shipping agency, a dash and service type.
                    tipekirim = json.getJSONObject("logistics").getString("service_type");
                    jasakirim = json.getJSONObject("logistics").getString("shipping_agency") + " - " + tipekirim;
                    carakirim = json.getJSONObject("logistics").getInt("shipping_id");
                    // The receipt number is optional in the reply; when custom_fields or awb is
                    // missing it stays empty and the receipt rows stay hidden.
                    try {
                        noresi = json.getJSONObject("custom_fields").getString("awb");
                    } catch (Exception ex) {
                    }
                    // Only the products' total price is shown as the order total.
                    total = json.getJSONObject("amt").getDouble("ttl_product_price");

                    // Date-time strings are cut by fixed positions: year at 0 to 4, month at 5 to
                    // 7, day at 8 to 10 and time at 11 to 16. A shorter string throws and ends
                    // parsing. Example: month "07" picks bln[6], giving day, label, year and time,
                    // or label first when bEnglish is true.
                    tglbayar = json.getString("payment_date");           //date-time
                    String jam = tglbayar.substring(11, 16);
                    int bln = Integer.valueOf(tglbayar.substring(5, 7));
                    String tgl = tglbayar.substring(8, 10);
                    String thn = tglbayar.substring(0, 4);
                    String strBln = Marketplace_DetailPesanan.this.bln[bln - 1];
                    if (bEnglish) tglbayar = strBln + " " + tgl + " " + thn + "; " + jam;
                    else tglbayar = tgl + " " + strBln + " " + thn + "; " + jam;

                    // confirm_shipping_deadline is the default; an order whose status equals
                    // toped_orderstatus_orderreadytoprocess shows accept_deadline instead. The
                    // deadline text leaves out the year.
                    deadline = json.getJSONObject("shipment_fulfillment").getString("confirm_shipping_deadline");
                    if (statusorder == GlobalVars.toped_orderstatus_orderreadytoprocess) {
                        deadline = json.getJSONObject("shipment_fulfillment").getString("accept_deadline");
                    }
                    jam = deadline.substring(11, 16);
                    bln = Integer.valueOf(deadline.substring(5, 7));
                    tgl = deadline.substring(8, 10);
                    strBln = Marketplace_DetailPesanan.this.bln[bln - 1];
                    if (bEnglish) deadline = strBln + " " + tgl + "; " + jam;
                    else deadline = tgl + " " + strBln + "; " + jam;

                    //Produk-produk
                    arrjsonProduk = json.getJSONArray("products");
                    // Each product goes through three steps: find a local photo name and URL,
                    // download the photo if no local file exists, then add a row to arrList.
                    for (int i = 0; i < arrjsonProduk.length(); i++) {
                        long IDChildren = arrjsonProduk.getJSONObject(i).getLong("id");
                        String NamaProduk = arrjsonProduk.getJSONObject(i).getString("name");
                        int Qty = arrjsonProduk.getJSONObject(i).getInt("quantity");
                        double HargaSatuan = arrjsonProduk.getJSONObject(i).getInt("price");

                        String IDFileLokal = "", OriginalURL = "";

                        //Cari beradasarkan IDChild, kalau ketemu berarti pakai foto variannya
                        String filter = ",\"IDChildren\":" + IDChildren + "}";
                        // First looks for a local item whose _mp_ JSON has this id as IDChildren
                        // followed directly by a closing brace. Example: id 123 gives the pattern
                        // ,"IDChildren":123}, which a stored 1234 cannot match because the brace
                        // must follow the last digit.
                        cursor = db.rawQuery("SELECT * FROM tbbarang WHERE _mp_ LIKE '%" + filter + "%'",null);
                        Log.e(TAG, "SELECT * FROM tbbarang WHERE _mp_ LIKE '%" + filter + "%'");
                        if (cursor != null && cursor.moveToFirst()) {
                            String NamaBarang = cursor.getString(cursor.getColumnIndexOrThrow("NamaBarang"));
                            String Satuan = cursor.getString(cursor.getColumnIndexOrThrow("Satuan"));
                            String CMP = cursor.getString(cursor.getColumnIndexOrThrow("_mp_"));
                            Log.e(TAG, "_mp_: " + CMP);
                            try {
                                JSONObject objmp = new JSONObject(CMP);
                                // Defaults to the item's main photo: its IDFileLokal with "-0" and
                                // the first Foto URL. These stay in place if no variant photo
                                // matches below.
                                IDFileLokal = objmp.getString("IDFileLokal") + "-0";
                                JSONArray objfoto = objmp.getJSONArray("Foto");
                                OriginalURL = objfoto.getJSONObject(0).getString("OriginalURL");

                                // Finds the Toped variant with this id, then looks in Varian.Foto
                                // for an entry whose NamaVarian equals the variant name in lower
                                // case. Only the variant name is lowered, so stored photo names
                                // must be lower case to match. A match switches the file name to
                                // IDFileLokal, a dash and that name.
                                JSONArray arr = objmp.getJSONObject("Toped").getJSONArray("Varian");
                                for (int x=0; x<arr.length(); x++) {
                                    long tempIDChildren = arr.getJSONObject(x).getLong("IDChildren");
                                    String tempNamaVarian = arr.getJSONObject(x).getString("NamaVarian");

                                    if (tempIDChildren == IDChildren) {
                                        JSONArray arrfoto = objmp.getJSONObject("Varian").getJSONArray("Foto");
                                        for (int y=0; y<arrfoto.length(); y++) {
                                            JSONObject obj = arrfoto.getJSONObject(y);
                                            String namavarian = obj.getString("NamaVarian");
                                            if (tempNamaVarian.toLowerCase().equals(namavarian)) {
                                                IDFileLokal = objmp.getString("IDFileLokal") + "-" + namavarian;
                                                OriginalURL = arrfoto.getJSONObject(y).getString("OriginalURL");
                                                break;
                                            }
                                        }

                                        if (tempNamaVarian.contains(",")) {
                                            curvar = db.rawQuery("SELECT * FROM tbbarangvarian" +
                                                    " WHERE NamaBarang='" + Utils.valid(NamaBarang) + "' AND Satuan='" + Utils.valid(Satuan) + "'" ,null);
                                            if (curvar != null) {
                                                if (curvar.moveToFirst()) {
                                                    while (true) {
                                                        String varnama = curvar.getString(curvar.getColumnIndexOrThrow("Varian1"))
                                                                + "," + curvar.getString(curvar.getColumnIndexOrThrow("Varian2"));
                                                        if (varnama.equals(tempNamaVarian)) {
                                                            break;
                                                        }
                                                        if (!curvar.moveToNext()) break;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            } catch (Exception ex) {
                                // Values set before the error, such as the "-0" defaults, are kept
                                // for this product.
                                Log.e(TAG, "ERROR_1: " + ex.getMessage());
                            }
                        } else {
                            // No variant row matched, so the same id is tried as the product's own
                            // IDProduk, stored first in Toped with a comma after it, so a shorter
                            // id cannot match a longer one.
                            filter = "\"IDProduk\":" + IDChildren + ",";
                            // Same photo defaults as a variant hit. No row at all leaves both the
                            // file name and the URL empty.
                            cursor = db.rawQuery("SELECT * FROM tbbarang WHERE _mp_ LIKE '%" + filter + "%'",null);
                            if (cursor != null) {
                                if (cursor.moveToFirst()) {
                                    String NamaBarang = cursor.getString(cursor.getColumnIndexOrThrow("NamaBarang"));
                                    String Satuan = cursor.getString(cursor.getColumnIndexOrThrow("Satuan"));
                                    String CMP = cursor.getString(cursor.getColumnIndexOrThrow("_mp_"));
                                    Log.e(TAG, "_mp_: " + CMP);
                                    try {
                                        JSONObject objmp = new JSONObject(CMP);
                                        IDFileLokal = objmp.getString("IDFileLokal") + "-0";
                                        JSONArray objfoto = objmp.getJSONArray("Foto");
                                        OriginalURL = objfoto.getJSONObject(0).getString("OriginalURL");
                                    } catch (Exception ex) {
                                        Log.e(TAG, "ERROR_11: " + ex.getMessage());
                                    }
                                }
                            }
                        }
                        Log.e(TAG, NamaProduk + " --- Foto: " + IDFileLokal + " --- " + OriginalURL);

                        //Kalau tidak ada foto di local, download
                        if (!Utils.getFile(Marketplace_DetailPesanan.this, IDFileLokal).exists()) {
                            try {
                                Bitmap bmpfoto = new HTTPConn().getImage(OriginalURL, 720, 720);
                                if (bmpfoto != null) {
                                    //Save Image ke SD
                                    Log.e(TAG, "LoadFotoVarian: " + OriginalURL + " --- " + IDFileLokal);
                                    File mydir = new File(getExternalFilesDir(null), File.separator + GlobalVars.strMarketplace);
                                    if (!mydir.exists()) mydir.mkdir();
                                    // The extension is everything after the last dot in the URL.
                                    // Example: a URL ending in "/a.jpg" gives "jpg", so the file
                                    // is saved as the file name plus ".jpg".
                                    String ekstensi = OriginalURL.substring(OriginalURL.lastIndexOf(".") + 1);
                                    Utils.saveBitmap(Marketplace_DetailPesanan.this, bmpfoto, GlobalVars.strMarketplace, IDFileLokal + "." + ekstensi);
                                }
                            } catch (Exception ex) {
                                Log.e(TAG, "LoadFotoVarian err: " + ex.getMessage());
                            }
                        }

                        // Each row starts unchecked, with an empty FIELD_CEK. The id is stored as
                        // decimal text so the empty-stock reject can turn it back into a long, and
                        // the unit price is stored already formatted.
                        HashMap<String ,String> item = new HashMap<>();
                        item.put(FIELD_CEK, "");
                        item.put(FIELD_IDPRODUK, "" + IDChildren);
                        item.put(FIELD_NAMAPRODUK, NamaProduk);
                        item.put(FIELD_QTY, "" + Qty);
                        item.put(FIELD_HARGASATUAN, Utils.formatCurHargaSatuan(HargaSatuan));
                        item.put(FIELD_NAMAFILELOKAL, IDFileLokal);
                        item.put(FIELD_ORIGINALURL, OriginalURL);
                        arrList.add(item);

                        Log.e(TAG, "arrList-" + i + ": " + NamaProduk + " --- " + Qty + " x " + Utils.formatCurHargaSatuan(HargaSatuan)
                                + " --- " + IDFileLokal + " --- " + OriginalURL);
                    }
                }
            } catch(Exception e){
                Log.e(TAG, "ERROR_2: " + e.getMessage());
            }
            return null;
        }

        /**
         * Runs after doInBackground and writes every parsed value to the views, including the
         * empty defaults when parsing failed.
         */
        public void onPostExecute(String result) {
            txtNoInvoice.setText(noinvoice);
            txtNamaPembeli.setText(namapembeli);
            txtTanggalPembelian.setText(tglbayar);
            lblDeadline.setText(deadline);
            txtKurir.setText(jasakirim);
            txtNoResi.setText(noresi);
            txtNamaPenerima.setText(namapenerima);
            txtTeleponPenerima.setText(telepon);
            txtAlamatPenerima.setText(alamatlengkap);
            // Uses the task's own sudahcetak, which is 0 unless the sale row held a CetakLabel
            // value.
            if (sudahcetak != 0) lblSudahCetak.setVisibility(View.VISIBLE);
            else lblSudahCetak.setVisibility(View.GONE);

            // The resource text has xxx where the count goes. Above one item, "item" and
            // "artículo" are changed to their plurals; in other languages the replaces change
            // nothing. Example: 3 products give the count 3 with "items".
            int jml = arrjsonProduk.length();
            String strTotal = getResources().getString(R.string.marketplace_orderan_jumlahbarang).replace("xxx", "" + jml);
            if (jml > 1) strTotal = strTotal.replace("item", "items").replace("artículo", "artículos");
            lblJenisBarang.setText(strTotal);
            txtTotal.setText(Utils.formatCurHargaSatuan(total));

            // Booking and receipt rows start hidden and are shown below only when they have values
            // for the right status.
            lblKodeBooking.setVisibility(View.GONE);
            txtKodeBooking.setVisibility(View.GONE);
            lblNoResi.setVisibility(View.GONE);
            txtNoResi.setVisibility(View.GONE);

            if (_platform.equals(GlobalVars.MP_Toped)) {
                // With request pickup (_rpu equal to tagRPU), the receipt shows only while the
                // status is waitingforpickup or invalidawb. Otherwise it shows only for
                // waitingresi or ordershipment. Both cases also need a non-empty receipt number.
                if (_rpu.equals(GlobalVars.tagRPU)) {
                    //Request Pickup
                    if ((statusorder == GlobalVars.toped_orderstatus_waitingforpickup)
                            || (statusorder == GlobalVars.toped_orderstatus_invalidawb)) {
                        if (!noresi.isEmpty()) {
                            lblNoResi.setVisibility(View.VISIBLE);
                            txtNoResi.setVisibility(View.VISIBLE);
                        }
                    }
                } else {
                    //InputResi
                    if ((statusorder == GlobalVars.toped_orderstatus_waitingresi)
                            || (statusorder == GlobalVars.toped_orderstatus_ordershipment)) {
                        if (!noresi.isEmpty()) {
                            lblNoResi.setVisibility(View.VISIBLE);
                            txtNoResi.setVisibility(View.VISIBLE);
                        }
                    }
                }

                // Cancelled orders skip the extra lookup. For other stages
                // Utils.BACKGROUNDCLOUD_COBCOD is called with the parsed order id, and its reply
                // fills the booking code.
                if (!_tahapOrderan.equals(GlobalVars.TAHAPORDER_BATAL)) {
                    new Utils.BACKGROUNDCLOUD_COBCOD(Marketplace_DetailPesanan.this, GlobalVars.MP_Toped, idorder
                            , new Utils.InterfaceDone() {
                        @Override
                        public void onDone(String response, String output2, String output3) {
                            // Reads data.order_data[0].booking_data.booking_code. The text is set
                            // even when empty, but the rows are shown only for a non-empty code;
                            // any missing key leaves them hidden.
                            try {
                                JSONObject json = new JSONObject(response);
                                JSONArray arr = json.getJSONObject("data").getJSONArray("order_data");
                                kodebooking = arr.getJSONObject(0).getJSONObject("booking_data").getString("booking_code");
                                txtKodeBooking.setText(kodebooking);
                                if (!kodebooking.isEmpty()) {
                                    lblKodeBooking.setVisibility(View.VISIBLE);
                                    txtKodeBooking.setVisibility(View.VISIBLE);
                                }
                            } catch (Exception e) {
                            }
                        }
                    }).execute();
                }
            }
            // Built last, once arrList is filled, so the list and its measured height include
            // every product.
            setListView();
        }
    }
}

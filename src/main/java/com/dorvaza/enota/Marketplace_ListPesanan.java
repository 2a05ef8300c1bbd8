/*
 * Loads one marketplace platform's orders from the cloud endpoint for a three-day date range,
 * sorts them into six order-stage lists and shows the selected stage's list in a fragment.
 * onCreate sets the default range, builds one tab per stage and starts
 * BACKGROUNDCLOUD_BacaOrderan. That task clears the lists on a fresh load, fetches and buckets
 * orders by order_status, and appends its results only if no newer load has started, then calls
 * pilihTab to redraw. The fragment calls the refreshlist_* methods to move an order between stage
 * lists, and calls setWebViewContent to print a shipping label and flag the sale in the local
 * database.
 */
package com.dorvaza.enota;

import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.DatePicker;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.dorvaza.enota.mod.CoroutinesAsyncTask;
import com.dorvaza.enota.mod.DBHelper;
import com.dorvaza.enota.mod.GlobalVars;
import com.dorvaza.enota.mod.HTTPConn;
import com.dorvaza.enota.mod.Utils;
import com.google.android.material.tabs.TabLayout;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class Marketplace_ListPesanan extends AppCompatActivity {
    ActionBar actionBar;
    ProgressBar progressBar;
    String _platform;
    TextView txtDari, txtSampai;
    TabLayout tabOrderan;

    Calendar calendarDari;

    /**
     * Read from the launching intent, defaulting to -1 when the extra is absent.
     */
    int _pos_notifadaorderan = -1;

    /**
     * One list per tab, each order kept as its JSON object text. The lists are cleared and
     * refilled in place rather than replaced, and the same list objects are handed to the fragment
     * in tampilFragment.
     */
    ArrayList<String> arrlistOrderanPesananBaru = new ArrayList<String>();
    ArrayList<String> arrlistOrderanPerluKirim = new ArrayList<String>();
    ArrayList<String> arrlistOrderanDikirim = new ArrayList<String>();
    ArrayList<String> arrlistOrderanDikomplain = new ArrayList<String>();
    ArrayList<String> arrlistOrderanSelesai = new ArrayList<String>();
    ArrayList<String> arrlistOrderanBatal = new ArrayList<String>();

    /* 0 = muat ulang dari awal (semua list dikosongkan),
       selain itu = nomor halaman berikutnya yang akan diload */
    int halaman = 0;
    /**
     * Incremented on every fresh load (halaman == 0). Each task copies it at start, so a task
     * whose load has been superseded drops its results. For example, task A starts with generation
     * 1, the user picks a new date, and task B raises it to 2 and clears the lists. When A
     * finishes, 1 != 2 and its orders are discarded.
     */
    int generasiMuat = 0;
    /**
     * Range bounds in yyyy-MM-dd form, sent to the server as TglDari and TglSampai. txtDari and
     * txtSampai show the same days in the display format.
     */
    String sTglDari = "", sTglSampai = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // BacaSetting format pemisah ribuan
        Utils.pemisahCurrency();
        Utils.BacaSettingUmum(Marketplace_ListPesanan.this);

        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setHomeAsUpIndicator(R.drawable.ic_clear_white_24dp);
        // The second call overrides the drawable set just above, so the theme's default up
        // indicator is shown.
        actionBar.setHomeAsUpIndicator(null);

        // Platform MP
        Intent myintent = getIntent();
        // The caller must supply this extra: it is dereferenced right away by equals and again by
        // toUpperCase in the task.
        _platform = myintent.getStringExtra("_platform");
        _pos_notifadaorderan = myintent.getIntExtra("_pos_notifadaorderan", -1);

        // Judul
        if (_platform.equals(GlobalVars.MP_Toped)) setTitle(GlobalVars.MP_Tokopedia);
        else if (_platform.equals(GlobalVars.MP_BL)) setTitle(GlobalVars.MP_Bukalapak);
        else setTitle(_platform);

        // Layout UI
        setContentView(R.layout.activity_marketplace_listorderan);

        // Header dari - sampai.
        txtDari = (TextView) findViewById(R.id.txtDari);
        txtSampai = (TextView) findViewById(R.id.txtSampai);

        // Tab Orderan
        tabOrderan = (TabLayout) findViewById(R.id.tabOrderan);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        // Webview - cetak label
        webView = (WebView) findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setBuiltInZoomControls(true);

        // Set default tanggal
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf_dbdate = new SimpleDateFormat("yyyy-MM-dd");
        // The date-format setting uses lowercase m for month, which SimpleDateFormat reads as
        // minutes, so it is upper-cased. For example, a setting of dd/mm/yyyy becomes dd/MM/yyyy.
        SimpleDateFormat sdf_tglview = new SimpleDateFormat(GlobalVars.SETTING_FORMATTANGGAL.replace("m", "M"));
        txtSampai.setText(sdf_tglview.format(cal.getTime()));
        sTglSampai = sdf_dbdate.format(cal.getTime());
        // The default range ends today and starts two days earlier, so day 10 gives day 8. On day
        // 1 Calendar rolls back into the previous month.
        cal.add(Calendar.DAY_OF_MONTH, -2);
        calendarDari = cal;
        txtDari.setText(sdf_tglview.format(cal.getTime()));
        sTglDari = sdf_dbdate.format(cal.getTime());

        // Judul dan tahap orderan tiap tab
        String[] _judulTab = new String[]{ getResources().getString(R.string.marketplace_orderan_pesananbaru)
                , getResources().getString(R.string.marketplace_orderan_siapkirim)
                , getResources().getString(R.string.marketplace_orderan_sedangkirim)
                , getResources().getString(R.string.marketplace_orderan_dikomplain)
                , getResources().getString(R.string.marketplace_orderan_selesai)
                , getResources().getString(R.string.marketplace_orderan_batal)
        };
        String[] _tahapOrderan = new String[]{ GlobalVars.TAHAPORDER_PESANANBARU
                , GlobalVars.TAHAPORDER_PERLUKIRIM
                , GlobalVars.TAHAPORDER_DIKIRIM
                , GlobalVars.TAHAPORDER_DIKOMPLAIN
                , GlobalVars.TAHAPORDER_SELESAI
                , GlobalVars.TAHAPORDER_BATAL
        };
        // Add Tab
        TabLayout.Tab tab_newtab;
        // Six tabs match the six titles and stage arrays. The tag, not the position, is what
        // pilihTab matches to pick a list.
        for (int i=0; i<6; i++) {
            tab_newtab = tabOrderan.newTab();
            tab_newtab.setText(_judulTab[i]);

            // Tag is TAHAPORDER: Pesanan Baru, dst.
            tab_newtab.setTag(_tahapOrderan[i]);
            tabOrderan.addTab(tab_newtab);
        }


        // Baca Orderan
        halaman = 0;
        // halaman = 0 makes onPreExecute treat this as a fresh load. The tab listener is
        // registered later, so the first display comes from this task's onPostExecute, not from
        // tab selection.
        new BACKGROUNDCLOUD_BacaOrderan().execute();

        txtSampai.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens on the date currently shown. The month is reduced by 1 because
                // DatePickerDialog months are zero-based.
                String tgl = txtSampai.getText().toString();
                DatePickerDialog dp = new DatePickerDialog(Marketplace_ListPesanan.this
                        , new DatePickerDialog.OnDateSetListener() {
                    public void onDateSet(DatePicker datePicker, int year, int month, int day) {

                        // Display the selected date.
                        txtSampai.setText(Utils.DBDateToIndoDate(year + "-" + String.format("%02d", (month+1))
                                + "-" + String.format("%02d", day)));

                        sTglSampai = year + "-" + String.format("%02d", (month+1))
                                + "-" + String.format("%02d", day);

                        // Set Dari: 2 hari sebelum tanggal sampai
                        Calendar s = Calendar.getInstance();
                        // Setting the chosen day and subtracting two keeps the range at three days
                        // ending on the picked date. Calendar.add handles month and year rollover.
                        s.set(year, month, day);

                        s.add(Calendar.DAY_OF_MONTH, -2);

                        calendarDari = s;

                        SimpleDateFormat sdf_dbdate = new SimpleDateFormat("yyyy-MM-dd");
                        String sTanggal = sdf_dbdate.format(s.getTime());

                        txtDari.setText(Utils.DBDateToIndoDate(sTanggal));

                        int idd = s.get(Calendar.DATE);
                        int imm = s.get(Calendar.MONTH);
                        int iyy = s.get(Calendar.YEAR);

                        sTglDari = iyy + "-" + String.format("%02d", (imm+1)) + "-"
                                + String.format("%02d", idd);

                        // A date change always restarts from page 1 with empty lists.
                        halaman = 0;
                        new BACKGROUNDCLOUD_BacaOrderan().execute();

                    }
                }, Utils.indoYY(tgl), (Utils.indoMM(tgl)-1), Utils.indoDD(tgl));
                dp.show();
            }
        });
        txtSampai.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b == true) Utils.hideSoftKeyboard(Marketplace_ListPesanan.this);
            }
        });


        // Update status Orderan - listener for Tab clicking
        tabOrderan.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                try {
                    Log.e("MP_Orderan", "Tab: " + tab.getPosition() + " --- " + tab.getText());
                    // Redraws the fragment with the newly selected stage's list. Any exception is
                    // swallowed so that a tab switch cannot crash the activity.
                    pilihTab();
                } catch (Exception ignored) {}
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The Up arrow behaves like Back and then finishes explicitly.
                onBackPressed();
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }

    }

    /**
     * Replaces whatever is in frameOrderan. A null fragment commits nothing and returns false.
     */
    private boolean loadFragment(Fragment fragment) {
        //switching fragment
        if (fragment != null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.frameOrderan, fragment)
                    .commit();
            return true;
        }
        return false;
    }


    /**
     * Builds a new fragment on every call, passing the platform, the stage list, the selected
     * tab's title and the stage tag as arguments.
     */
    private void tampilFragment(ArrayList<String> _arrlistOrderan, String _tahapOrderan) {
        Fragment fragment1 = new Marketplace_ListPesanan_Fragment();
        Bundle args1 = new Bundle();

        args1.putString("_platform", _platform);
        args1.putStringArrayList("_arrlistOrderan", _arrlistOrderan);
        // judul tab
        args1.putString("_judulTab", tabOrderan.getTabAt(tabOrderan.getSelectedTabPosition()).getText().toString());
        // tahap orderan (pesanan baru, siap kirim, dikirim, dikomplain, selesai, dibatalkan)
        args1.putString("_tahapOrderan", _tahapOrderan);
        fragment1.setArguments(args1);
        loadFragment(fragment1);

    }


    /**
     * Looks up the list for the selected tab's tag. A tag that matches none of the six stages
     * shows nothing.
     */
    private void pilihTab() {
        // Tahap orderan dari tag tab yang dipilih
        String _tahapOrderan = tabOrderan.getTabAt(tabOrderan.getSelectedTabPosition()).getTag().toString();
        if (_tahapOrderan.equals(GlobalVars.TAHAPORDER_PESANANBARU)) {
            tampilFragment(arrlistOrderanPesananBaru, _tahapOrderan);
        }
        else if (_tahapOrderan.equals(GlobalVars.TAHAPORDER_PERLUKIRIM)) {
            tampilFragment(arrlistOrderanPerluKirim, _tahapOrderan);
        }
        else if (_tahapOrderan.equals(GlobalVars.TAHAPORDER_DIKIRIM)) {
            tampilFragment(arrlistOrderanDikirim, _tahapOrderan);
        }
        else if (_tahapOrderan.equals(GlobalVars.TAHAPORDER_DIKOMPLAIN)) {
            tampilFragment(arrlistOrderanDikomplain, _tahapOrderan);
        }
        else if (_tahapOrderan.equals(GlobalVars.TAHAPORDER_SELESAI)) {
            tampilFragment(arrlistOrderanSelesai, _tahapOrderan);
        }
        else if (_tahapOrderan.equals(GlobalVars.TAHAPORDER_BATAL)) {
            tampilFragment(arrlistOrderanBatal, _tahapOrderan);
        }

    }

    /**
     * The refreshlist_* methods move one order from its source stage list to the next stage. index
     * must be valid in the source list, and remove(int) shifts later entries down. None of them
     * redraws; the change appears the next time pilihTab runs.
     */
    public void refreshlist_TerimaPesanan(int index, String sOrderan) {
        // Remove dari arr PesananBaru
        arrlistOrderanPesananBaru.remove(index);
        // Add ke arr PerluKirim
        arrlistOrderanPerluKirim.add(sOrderan);
    }
    public void refreshlist_RequestPickup(int index, String sOrderan) {
        // Remove dari arr PerluKirim
        arrlistOrderanPerluKirim.remove(index);
        // Add ke arr Dikirim
        arrlistOrderanDikirim.add(sOrderan);
    }
    /**
     * Performs the same move as refreshlist_RequestPickup: from needs-shipping to shipping.
     */
    public void refreshlist_InputResi(int index, String sOrderan) {
        // Remove dari arr PerluKirim
        arrlistOrderanPerluKirim.remove(index);
        // Add ke arr Dikirim
        arrlistOrderanDikirim.add(sOrderan);
    }
    public void refreshlist_TolakOrderanPesananBaru(int index, String sOrderan) {
        // Remove dari arr PesananBaru
        arrlistOrderanPesananBaru.remove(index);
        // Add ke arr DIBATALKAN
        arrlistOrderanBatal.add(sOrderan);
    }
    public void refreshlist_TolakOrderanPerluKirim(int index, String sOrderan) {
        // Remove dari arr PerluKirim
        arrlistOrderanPerluKirim.remove(index);
        // Add ke arr DIBATALKAN
        arrlistOrderanBatal.add(sOrderan);
    }

    WebView webView;

    /**
     * Loads the label HTML and prints it once loading finishes, then marks the sale as
     * label-printed in the local database.
     */
    public void setWebViewContent(String noNota, String content) {
        // Webview - CetakLabel
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Swapping in a plain client right after the first finished load means later loads
                // in this WebView do not trigger another print job.
                view.setWebViewClient(new WebViewClient());
                createWebPrintJob(view);
            }
        });
        webView.loadData(content, "text/html; charset=utf-8", "UTF-8");

        // update LocalDB - pure JSON
        DBHelper dbHelper = new DBHelper(this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
        SQLiteDatabase dB = dbHelper.getWritableDatabase();
        Cursor cursor = dB.rawQuery("SELECT _mp_ FROM tbjual WHERE NoNota=?", new String[]{noNota});
        // If no tbjual row has this NoNota, nothing is updated. Unparseable _mp_ JSON or a failed
        // update is ignored, leaving the row unchanged.
        if (cursor != null && cursor.moveToFirst()) {
            try {
                String _mp_ = cursor.getString(cursor.getColumnIndexOrThrow("_mp_"));
                JSONObject jsonMP = new JSONObject(_mp_);

                // tandai CetakLabel
                jsonMP.put("CetakLabel", 1);

                // update
                ContentValues dataBaru = new ContentValues();
                dataBaru.put("_mp_", jsonMP.toString());
                dB.update("tbjual", dataBaru, "NoNota=?", new String[]{noNota});

            } catch (Exception ignored) {
            }
        }
        cursor.close();

    }

    /**
     * Prints the loaded page at ISO A6 with no margins. The job name is the app name followed by
     * the label-print string.
     */
    private void createWebPrintJob(WebView webView) {

        //  Get a PrintManager instance
        PrintManager printManager = (PrintManager) this
                .getSystemService(Context.PRINT_SERVICE);

        String jobName = getString(R.string.app_name)
                + " " + getResources().getString(R.string.marketplace_orderan_cetaklabel);

        PrintAttributes printAttributes = new PrintAttributes.Builder()
                .setMediaSize(PrintAttributes.MediaSize.ISO_A6)
                .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                .build();

        PrintDocumentAdapter printAdapter = webView
                .createPrintDocumentAdapter(jobName);
        printManager.print(jobName, printAdapter,
                printAttributes);

    }

    /**
     * Field initializers run when the task is constructed on the UI thread, so the email and page
     * name are fixed before any background work. sPage is the platform upper-cased between MP_ and
     * _ORDERAN.
     */
    class BACKGROUNDCLOUD_BacaOrderan extends CoroutinesAsyncTask<String, String, String> {
        String sEmail = Utils.BacaSetting(Marketplace_ListPesanan.this, "Email");
        String sPage = "MP_" + _platform.toUpperCase() + "_ORDERAN";
        /**
         * Per-stage results are collected in the task's own lists and merged into the activity's
         * lists only in onPostExecute.
         */
        ArrayList<String> hasilPesananBaru = new ArrayList<String>();
        ArrayList<String> hasilPerluKirim = new ArrayList<String>();
        ArrayList<String> hasilDikirim = new ArrayList<String>();
        ArrayList<String> hasilDikomplain = new ArrayList<String>();
        ArrayList<String> hasilSelesai = new ArrayList<String>();
        ArrayList<String> hasilBatal = new ArrayList<String>();
        /**
         * Copies of generasiMuat and halaman taken in onPreExecute, so the background request and
         * the stale-result check use the values from when this task started.
         */
        int generasi, hal;
        /**
         * Set to true whenever the server returned any JSON, even if parsing later failed.
         */
        boolean adaRespon = false;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
            // On a fresh load the page becomes 1, the generation advances and all six lists are
            // emptied before the request. Otherwise the lists are kept and the stored page is
            // requested.
            if (halaman == 0) {
                halaman = 1;
                generasiMuat++;

                // Clear semua arr
                arrlistOrderanPesananBaru.clear();
                arrlistOrderanPerluKirim.clear();
                arrlistOrderanDikirim.clear();
                arrlistOrderanDikomplain.clear();
                arrlistOrderanSelesai.clear();
                arrlistOrderanBatal.clear();
            }
            generasi = generasiMuat;
            hal = halaman;
        }

        @Override
        public String doInBackground(String... strings) {
            HTTPConn http = new HTTPConn();
            // Request parameters: page name, account email, the date range and the page number.
            HashMap data = new HashMap<>();
            data.put("Page", sPage);
            data.put("Email", sEmail);
            data.put("TglDari", sTglDari);
            data.put("TglSampai", sTglSampai);
            data.put("hal", "" + hal);

            JSONObject json = http.getJSON(GlobalVars.urlCloud, data);

            if (json != null) {
                Log.e("MP_Orderan", json.toString());
                try {
                    // Tahap Order: array of order
                    if (_platform.equals(GlobalVars.MP_Toped)) {
                        JSONArray arr_orderan = json.getJSONArray("data");
                        String invoice_ref_num;
                        int order_status;
                        for (int i = 0; i < arr_orderan.length(); i++) {
                            JSONObject order = arr_orderan.getJSONObject(i);

                            // The value is discarded, but a missing order_id throws. The catch
                            // then ends the whole loop, keeping orders already bucketed.
                            order.getString("order_id");
                            invoice_ref_num = order.getString("invoice_ref_num");
                            order_status = order.getInt("order_status");

                            Log.e("MP_Orderan", "TahapOrderan - Order Status: " + order_status);

                            // Kelompokkan orderan per tahap berdasarkan order_status
                            if (order_status == GlobalVars.toped_orderstatus_orderreadytoprocess || order_status == 40000) {
                                hasilPesananBaru.add(order.toString());
                                Log.e("MP_Orderan", "TahapOrderan - Pesanan Baru: " + invoice_ref_num);
                            } else if (order_status == GlobalVars.toped_orderstatus_selleracceptorder
                                    || order_status == GlobalVars.toped_orderstatus_invalidawb) {
                                hasilPerluKirim.add(order.toString());
                                Log.e("MP_Orderan", "TahapOrderan - Siap Kirim: " + invoice_ref_num);
                            }
                            // waitingforpickup s.d. returntoseller
                            else if (order_status >= GlobalVars.toped_orderstatus_waitingforpickup
                                    && order_status <= GlobalVars.toped_orderstatus_returntoseller) {
                                hasilDikirim.add(order.toString());
                                Log.e("MP_Orderan", "TahapOrderan - Dikirim: " + invoice_ref_num);
                            } else if (order_status >= GlobalVars.toped_orderstatus_buyeropenacase
                                    && order_status <= GlobalVars.toped_orderstatus_fraudreview) {
                                hasilDikomplain.add(order.toString());
                                Log.e("MP_Orderan", "TahapOrderan - Dikomplain: " + invoice_ref_num);
                            } else if (order_status == GlobalVars.toped_orderstatus_orderfinished) {
                                hasilSelesai.add(order.toString());
                                Log.e("MP_Orderan", "TahapOrderan - Selesai: " + invoice_ref_num);
                            } else if (order_status >= GlobalVars.toped_orderstatus_sellercancelorder
                                    && order_status <= GlobalVars.toped_orderstatus_instantcancelbybuyer) {
                                hasilBatal.add(order.toString());
                                Log.e("MP_Orderan", "TahapOrderan - Batal: " + invoice_ref_num);

                                // Orderan batal: hapus nota lokalnya
                                Utils.HapusNota(Marketplace_ListPesanan.this, invoice_ref_num, new Utils.InterfaceDone() {
                                    @Override
                                    public void onDone(String sizeItem, String onlyItem, String nominalTotalJual) {
                                    }
                                });
                            }

                        }
                    }

                } catch (Exception e) {
                    // Parse errors are only logged, so partial results from before the error are
                    // still merged.
                    Log.e("MP_Orderan", "err: " + e.getMessage());
                }
                adaRespon = true;
            }


            return null;
        }

        @Override
        public void onPostExecute(String aVoid) {
            progressBar.setVisibility(View.GONE);
            // Results are merged only if no newer fresh load has started. The page advances only
            // when a response arrived, so a failed request leaves halaman on the same page.
            if (generasi == generasiMuat) {
                arrlistOrderanPesananBaru.addAll(hasilPesananBaru);
                arrlistOrderanPerluKirim.addAll(hasilPerluKirim);
                arrlistOrderanDikirim.addAll(hasilDikirim);
                arrlistOrderanDikomplain.addAll(hasilDikomplain);
                arrlistOrderanSelesai.addAll(hasilSelesai);
                arrlistOrderanBatal.addAll(hasilBatal);
                if (adaRespon) halaman = hal + 1;
            }
            // Runs even for discarded results, redrawing the selected tab from the current lists.
            pilihTab();
        }

    }


}

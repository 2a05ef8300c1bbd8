/*
 * Lets the user drill down a marketplace category tree and returns the chosen category to the
 * calling activity. onCreate reads the platform, the current category and a JSON list of its
 * parents from the intent, builds a row of breadcrumb tabs, and starts a background task that
 * loads the platform's top level, reusing a per-platform static cache once it has been filled.
 * Each level is shown by a Marketplace_Kategori_Fragment that receives a {"sub":[...]} JSON
 * string. PilihKategori trims or extends the tabs, or packs the path into an "Induk" JSON and
 * finishes with RESULT_OK. A search screen started from the menu can also supply the result, which
 * is passed straight through.
 */
package com.dorvaza.enota;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.dorvaza.enota.mod.CoroutinesAsyncTask;
import com.dorvaza.enota.mod.GlobalVars;
import com.dorvaza.enota.mod.HTTPConn;
import com.dorvaza.enota.mod.Utils;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class Marketplace_Kategori extends AppCompatActivity {
    /**
     * Values from the calling intent. _indukkategori uses the {"Induk":[{"ID":..,"Nama":..},...]}
     * format that PilihKategori builds, so a returned path can be passed back in to reopen it.
     */
    String _platform = "", _idkategori = "", _namakategori = "", _indukkategori = "";
    /**
     * Keys of the maps kept in arrKategoriTerpilih.
     */
    String FIELD_IDKATEGORI = "IDKategori", FIELD_NAMAKATEGORI = "NamaKategori", FIELD_STRINGJSONCHILD = "StringJSONChild";
    ProgressBar progressBar;
    MenuItem mnuCari;

    ActivityResultLauncher<Intent> resultLauncherMarketplaceCariKategori;

    /**
     * One root-level cache per platform. Being static, it outlives this activity for as long as
     * the process lives. An empty string means the level has not been loaded yet. doInBackground
     * fills it and onCreateOptionsMenu reads it.
     */
    static String sJSONInduk_Toped = "", sJSONInduk_Shopee = "", sJSONInduk_Blibli = "", sJSONInduk_Lazada = "", sJSONInduk_BL = "";

    /**
     * One entry per selected category that has children. Entry i holds the child list that tab i+1
     * shows, while tab 0 always shows sJSONInduk. The code keeps the tab count at the list size
     * plus one.
     */
    ArrayList<HashMap<String, String>> arrKategoriTerpilih = new ArrayList<>();
    /**
     * The root level of the current platform, wrapped as {"sub":[...]}. onPreExecute clears it and
     * doInBackground fills it, from the cache or from the network.
     */
    String sJSONInduk = "";
    /**
     * Placeholder text for a last tab that has no category picked yet. tampilFragment compares tab
     * text against it, so it must be read before any tab is built.
     */
    String sSilakanPilih = "";

    ActionBar actionBar;

    TabLayout tabKategori;

    /**
     * Sets up the action bar, reads the intent, builds the initial tabs, starts the loading task
     * and registers the search-result callback.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sSilakanPilih = getResources().getString(R.string.marketplace_kategori_silakanpilih);

        Utils.pemisahCurrency();
        Utils.BacaSettingUmum(this);

        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowCustomEnabled(true);

        //ambil data dari Activity Pemanggil
        Intent intent = getIntent();
        // getStringExtra gives null for a missing extra. All four values later get isEmpty or
        // equals calls, so callers must pass every one of them.
        _platform = intent.getStringExtra("_platform");
        _idkategori = intent.getStringExtra("_idkategori");
        _namakategori = intent.getStringExtra("_namakategori");
        _indukkategori = intent.getStringExtra("_indukkategori");

        setContentView(R.layout.activity_marketplace_kategori);

        tabKategori = findViewById(R.id.tabKategori);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        // The task's onPostExecute builds on the tabs created further down, and it makes the
        // hidden tab row visible.
        BACKGROUNDCLOUD_BacaKategori task_bacaOutlet = new BACKGROUNDCLOUD_BacaKategori();
        task_bacaOutlet.execute();

        tabKategori.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            // Tab p shows a level of the tree. Tab 0 shows the root, and any other tab shows the
            // child list of arrKategoriTerpilih[p-1]. For example, with tabs [A, B, placeholder],
            // selecting tab 2 shows arrKategoriTerpilih[1], the children of B. Any exception, such
            // as a list shorter than the tab row, is swallowed.
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                try {
                    Log.e("MP_PilihKategori_1", tab.getPosition() + " --- " + tab.getText());
                    String sStringJSONChild = "";
                    if (tab.getPosition() == 0) {
                        sStringJSONChild = sJSONInduk;
                    } else {
                        HashMap<String, String> map_kategoriTerpilih = arrKategoriTerpilih.get(tab.getPosition() - 1);
                        sStringJSONChild = map_kategoriTerpilih.get(FIELD_STRINGJSONCHILD);
                    }
                    tampilFragment(sStringJSONChild);
                } catch (Exception e) {}
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        //dari kategori
        Log.e("MP_PilihKategori", "_indukkategori: " + _indukkategori);
        // The row stays hidden until onPostExecute has loaded the data.
        tabKategori.setVisibility(View.GONE);
        // With no current category, the row holds a single placeholder tab.
        if (_idkategori.isEmpty()) {
            tabKategori.addTab(tabKategori.newTab().setText(sSilakanPilih));
        } else {
            // For Toped and Shopee, the row gets one tab per entry in "Induk" and then a tab for
            // the category itself. For example, Induk [A, B] with name C gives tabs A, B, C. Other
            // platforms get no tab here.
            tabKategori.removeAllTabs();
            if (_platform.equals(GlobalVars.MP_Toped) || _platform.equals(GlobalVars.MP_Shopee)) {
                if (_indukkategori.isEmpty()) {
                    tabKategori.addTab(tabKategori.newTab().setText(_namakategori));
                } else {
                    try {
                        JSONObject jsonObject = new JSONObject(_indukkategori);
                        JSONArray jsonArray = jsonObject.getJSONArray("Induk");
                        for (int intIDX = 0; intIDX < jsonArray.length(); intIDX++) {
                            JSONObject jsonAccount = jsonArray.getJSONObject(intIDX);
                            String sNama = jsonAccount.getString("Nama");
                            tabKategori.addTab(tabKategori.newTab().setText(sNama));
                        }
                        tabKategori.addTab(tabKategori.newTab().setText(_namakategori));
                    } catch (Exception e) {
                        Log.e("MP_PilihKategori", "onCreate err: " + e.getMessage());
                    }
                }
            }
        }

        // Registered during onCreate, because an activity-result launcher must be registered
        // before the activity is started. When the search screen returns RESULT_OK with data, its
        // four extras are copied unchanged into this activity's result and the activity finishes,
        // so the caller gets the same shape as from PilihKategori. The locals shadow the fields of
        // the same names.
        resultLauncherMarketplaceCariKategori =
                registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                        new ActivityResultCallback<ActivityResult>() {
                            @Override
                            public void onActivityResult(ActivityResult result) {
                                // A cancelled search, or one without data, leaves the user on this
                                // screen.
                                if (result.getResultCode() == Activity.RESULT_OK) {
                                    Intent intent = result.getData();
                                    // Handle the Intent
                                    if (intent != null) {
                                        String _platform = intent.getStringExtra("_platform");
                                        String _idkategori = intent.getStringExtra("_idkategori");
                                        String _namakategori = intent.getStringExtra("_namakategori");
                                        String _indukkategori = intent.getStringExtra("_indukkategori");

                                        Intent intentBalasan = new Intent();
                                        intentBalasan.putExtra("_platform", _platform);
                                        intentBalasan.putExtra("_idkategori", _idkategori);
                                        intentBalasan.putExtra("_namakategori", _namakategori);
                                        intentBalasan.putExtra("_indukkategori", _indukkategori);

                                        setResult(Activity.RESULT_OK, intentBalasan);
                                        finish();
                                    }
                                }
                            }
                        }
                );

    }

    /**
     * Inflates the search-only menu and keeps the search item in mnuCari so onPostExecute can show
     * it later.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.searchonly, menu);
        //action bar menu behaviour
        mnuCari = menu.findItem(R.id.mnuCari);

        // The search item is visible only when the current platform's root cache is already
        // filled. An unknown platform leaves it hidden.
        boolean bVisible = false;
        if (_platform.equals(GlobalVars.MP_Toped)) {
            bVisible = !sJSONInduk_Toped.isEmpty() ? true : false;
        } else if (_platform.equals(GlobalVars.MP_Shopee)) {
            bVisible = !sJSONInduk_Shopee.isEmpty() ? true : false;
        } else if (_platform.equals(GlobalVars.MP_Blibli)) {
            bVisible = !sJSONInduk_Blibli.isEmpty() ? true : false;
        } else if (_platform.equals(GlobalVars.MP_Lazada)) {
            bVisible = !sJSONInduk_Lazada.isEmpty() ? true : false;
        } else if (_platform.equals(GlobalVars.MP_BL)) {
            bVisible = !sJSONInduk_BL.isEmpty() ? true : false;
        }

        if (bVisible == false) {
            mnuCari.setVisible(false);
        } else {
            mnuCari.setVisible(true);
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Home goes back and closes the screen. The search item opens the search screen through the
     * registered launcher.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
            finish();
            return true;
        }

        if (id == R.id.mnuCari) {
            // The search screen gets only the platform, and the result callback expects the same
            // four extras back.
            Intent intent = new Intent(this, Marketplace_Kategori_Cari.class);
            intent.putExtra("_platform", _platform);

            resultLauncherMarketplaceCariKategori.launch(intent);

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Replaces whatever is in frameKategori. It returns false only for a null fragment.
     */
    private boolean loadFragment(Fragment fragment) {
        if (fragment != null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.frameKategori, fragment)
                    .commit();
            return true;
        }
        return false;
    }

    /**
     * Shows one level in a new fragment, given the platform, the level JSON and an optional id to
     * highlight. The tab that is selected when this runs decides the highlight, so callers must
     * select the tab first.
     */
    private void tampilFragment(String sStringJSONChild) {
        //inisialisasi Fragment
        Fragment fragment = new Marketplace_Kategori_Fragment();
        //buat bundel
        Bundle bundle = new Bundle();
        bundle.putString("_platform", _platform);
        bundle.putString("sStringJSONChild", sStringJSONChild);

        // On the last tab, the highlight is the category passed in by the caller, unless that tab
        // is still the placeholder. On an earlier tab p, it is arrKategoriTerpilih[p], the
        // category picked at that level whose children fill tab p+1. For example, with tabs A, B,
        // C, selecting tab 0 highlights A's id.
        if (tabKategori.getSelectedTabPosition() == tabKategori.getTabCount() - 1) {
            if (!tabKategori.getTabAt(tabKategori.getTabCount() - 1).getText().equals(sSilakanPilih)) {
                bundle.putString("sIDHighlight", _idkategori);
            }
        } else {
            HashMap<String, String> map_kategoriTerpilih = arrKategoriTerpilih.get(tabKategori.getSelectedTabPosition());
            String _idkategori = map_kategoriTerpilih.get(FIELD_IDKATEGORI);
            bundle.putString("sIDHighlight", _idkategori);
        }
        //masukkan (isi) nilai ke Fragment
        fragment.setArguments(bundle);
        loadFragment(fragment);
    }

    /**
     * Handles a category picked at the selected level. If the pick has children, it becomes a new
     * breadcrumb level. If it has none, it is a leaf, and the activity returns the full path to
     * its caller.
     */
    public void PilihKategori(String sIDKategori, String sNamaKategori, String sStringJSONChild) {
        Log.e("MP_PilihKategori", "PILIH: " + sIDKategori + " --- " + sNamaKategori + " --- " + sStringJSONChild);
        // When a tab before the last one is selected, the code drops every later tab and every
        // list entry from the selected index on. Trace with tabs 0..3, a list of size 3 and tab 1
        // selected: at i=3, tab 3 goes. At i=2, tab 2 and list[2] go. At i=1, list[1] goes. That
        // leaves tabs 0 and 1 with the list [entry0], so the new pick replaces level 1.
        if (tabKategori.getSelectedTabPosition() < tabKategori.getTabCount() - 1) {
            int idxSelectedTab = tabKategori.getSelectedTabPosition();
            int idxTabTerakhir = tabKategori.getTabCount() - 1;
            for (int intIDX = idxTabTerakhir; intIDX >= idxSelectedTab; intIDX--) {
                Log.e("MP_PilihKategori", "Hapus tab: " + intIDX);
                if (intIDX > idxSelectedTab) {
                    tabKategori.removeTabAt(intIDX);
                }
                if (intIDX < idxTabTerakhir) {
                    arrKategoriTerpilih.remove(intIDX);
                }
            }
        }

        // The last tab now names the pick, replacing either the placeholder or the earlier pick at
        // that level.
        tabKategori.getTabAt(tabKategori.getTabCount() - 1).setText(sNamaKategori);
        // A category with children is recorded at the index that matches its tab, and a
        // placeholder tab opens the next level.
        if (!sStringJSONChild.isEmpty()) {
            HashMap<String, String> map_kategoriTerpilih = new HashMap<>();
            map_kategoriTerpilih.put(FIELD_IDKATEGORI, sIDKategori);
            map_kategoriTerpilih.put(FIELD_NAMAKATEGORI, sNamaKategori);
            map_kategoriTerpilih.put(FIELD_STRINGJSONCHILD, sStringJSONChild);
            arrKategoriTerpilih.add(map_kategoriTerpilih);

            tabKategori.addTab(tabKategori.newTab().setText(sSilakanPilih));
        }
        // After 100 ms, the last tab is selected and the picked category's children are shown.
        // Selecting also fires onTabSelected, which itself shows that tab's level.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                tabKategori.getTabAt(tabKategori.getTabCount() - 1).select();
                tampilFragment(sStringJSONChild);
            }
        }, 100);

        // A leaf ends the selection. The ancestors recorded in the list become the "Induk" array,
        // with each ID converted by Utils.parseLong. For example, the path A > B > leaf C returns
        // _idkategori C and {"Induk":[{"ID":A,"Nama":"A"},{"ID":B,"Nama":"B"}]}. With no
        // ancestors, _indukkategori is empty, which onCreate treats as having no parents.
        if (sStringJSONChild.isEmpty()) {
            JSONObject jsonObjectInduk = new JSONObject();
            String sJSONIndukKategori = "";

            if (arrKategoriTerpilih.size() > 0) {
                try {
                    JSONArray jArr = new JSONArray();
                    for (int idx = 0; idx <= arrKategoriTerpilih.size() - 1; idx++) {
                        JSONObject jObj = new JSONObject();
                        jObj.put("ID", Utils.parseLong(arrKategoriTerpilih.get(idx).get(FIELD_IDKATEGORI)));
                        jObj.put("Nama", arrKategoriTerpilih.get(idx).get(FIELD_NAMAKATEGORI));
                        jArr.put(jObj);
                    }
                    jsonObjectInduk.put("Induk", jArr);
                    sJSONIndukKategori = jsonObjectInduk.toString();
                } catch (Exception e) {}
            }

            Intent intent = new Intent();
            intent.putExtra("_platform", _platform);
            intent.putExtra("_idkategori", sIDKategori);
            intent.putExtra("_namakategori", sNamaKategori);
            intent.putExtra("_indukkategori", sJSONIndukKategori);

            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    }

    /**
     * Loads the root category level of _platform, from the static cache or from the cloud, and
     * then rebuilds the tabs' content on the UI thread.
     */
    class BACKGROUNDCLOUD_BacaKategori extends CoroutinesAsyncTask<String, String, String> {
        /**
         * Both values are computed when the task is constructed in onCreate. The page name follows
         * the pattern "MP_" + the upper-cased platform + "_KATEGORI".
         */
        String sEmail = Utils.BacaSetting(Marketplace_Kategori.this, "Email");
        String sPage = "MP_" + _platform.toUpperCase() + "_KATEGORI";

        public BACKGROUNDCLOUD_BacaKategori() {
        }

        /**
         * Shows the progress bar and clears sJSONInduk, so the emptiness check in doInBackground
         * reflects only the cache or a fresh fetch.
         */
        @Override
        public void onPreExecute() {
            super.onPreExecute();

            progressBar.setVisibility(View.VISIBLE);

            sJSONInduk = "";
        }

        /**
         * Tries the platform's cache first and makes a network request only when that leaves
         * sJSONInduk empty. The return value is always null, because results travel through
         * fields.
         */
        @Override
        public String doInBackground(String... args) {
            if (_platform.equals(GlobalVars.MP_Toped)) {
                if (!sJSONInduk_Toped.isEmpty()) sJSONInduk = sJSONInduk_Toped;
            } else if (_platform.equals(GlobalVars.MP_Shopee)) {
                if (!sJSONInduk_Shopee.isEmpty()) sJSONInduk = sJSONInduk_Shopee;
            } else if (_platform.equals(GlobalVars.MP_Blibli)) {
                if (!sJSONInduk_Blibli.isEmpty()) sJSONInduk = sJSONInduk_Blibli;
            } else if (_platform.equals(GlobalVars.MP_Lazada)) {
                if (!sJSONInduk_Lazada.isEmpty()) sJSONInduk = sJSONInduk_Lazada;
            } else if (_platform.equals(GlobalVars.MP_BL)) {
                if (!sJSONInduk_BL.isEmpty()) sJSONInduk = sJSONInduk_BL;
            }

            if (sJSONInduk.isEmpty()) {
                // Posts Page, Email and an empty Cari to GlobalVars.urlCloud. It expects a
                // response with data.categories.
                HTTPConn httpConn = new HTTPConn();
                HashMap<String, String> paramsPOST = new HashMap<String, String>();

                paramsPOST.put("Page", sPage);
                paramsPOST.put("Email", sEmail);
                paramsPOST.put("Cari", "");

                Log.e("MP_Kategori", "kategori pun: yuk mulai!");
                JSONObject result = httpConn.getJSON(GlobalVars.urlCloud, paramsPOST);

                Log.e("MP_Kategori", "kategori pun: " + String.valueOf(result));

                if (result != null) {
                    try {
                        JSONObject json_data = null;
                        JSONArray jArr = null;

                        json_data = result.getJSONObject("data");
                        jArr = json_data.getJSONArray("categories");
                        // The array is wrapped as {"sub":[...]}, the same shape used for child
                        // levels, so every level is read the same way. The cache is written only
                        // after a successful parse, so a null or malformed response leaves it
                        // empty and the next opening tries again.
                        sJSONInduk = "{\"sub\":" + jArr.toString() + "}";

                        if (_platform.equals(GlobalVars.MP_Toped)) {
                            sJSONInduk_Toped = sJSONInduk;
                        } else if (_platform.equals(GlobalVars.MP_Shopee)) {
                            sJSONInduk_Shopee = sJSONInduk;
                        } else if (_platform.equals(GlobalVars.MP_Blibli)) {
                            sJSONInduk_Blibli = sJSONInduk;
                        } else if (_platform.equals(GlobalVars.MP_Lazada)) {
                            sJSONInduk_Lazada = sJSONInduk;
                        } else if (_platform.equals(GlobalVars.MP_BL)) {
                            sJSONInduk_BL = sJSONInduk;
                        }

                        Log.e("MP_PilihKategori", sJSONInduk);

                    } catch (Exception e) {
                        Log.e("MP_PilihKategori", "err: " + e.getMessage());
                    }
                }
            }

            return null;
        }

        /**
         * Runs the UI work through runOnUiThread. It hides the progress bar, shows the search
         * item, and picks which level to display.
         */
        @Override
        public void onPostExecute(String file_url) {
            Marketplace_Kategori.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressBar.setVisibility(View.GONE);

                    try {
                        // mnuCari is still null if the menu has not been created yet. The
                        // exception is ignored in that case.
                        mnuCari.setVisible(true);
                    } catch (Exception e) {}

                    // With a current category, the Toped and Shopee branches rebuild
                    // arrKategoriTerpilih from the "Induk" path. Any other platform shows no
                    // fragment here.
                    if (!_idkategori.isEmpty()) {
                        if (_platform.equals(GlobalVars.MP_Toped)) {
                            if (_indukkategori.isEmpty()) {
                                tampilFragment(sJSONInduk);
                            } else {
                                try {
                                    String sStringJSONChild = "";
                                    // The current category is appended to its parents so the loop
                                    // walks the whole path. Step i searches the root when i is 0,
                                    // and otherwise searches the children recorded in step i-1.
                                    // For example, with Induk [A, B] and current category C: step
                                    // 0 finds A in the root and records A's children, step 1 finds
                                    // B there and records B's children, and step 2 finds C, which
                                    // adds nothing if it is a leaf.
                                    JSONObject jsonObject = new JSONObject(_indukkategori);
                                    JSONArray jsonArray = jsonObject.getJSONArray("Induk");
                                    JSONObject jObj = new JSONObject();
                                    jObj.put("ID", _idkategori);
                                    jObj.put("Nama", _namakategori);

                                    jsonArray.put(jObj);

                                    for (int intIDX = 0; intIDX < jsonArray.length(); intIDX++) {
                                        JSONObject jsonAccount = jsonArray.getJSONObject(intIDX);
                                        // getString turns the stored ID, which is a number when
                                        // PilihKategori built it, into text. It is then compared
                                        // as text with each entry's "id".
                                        String sIDKategori = jsonAccount.getString("ID");
                                        String sNamaKategori = jsonAccount.getString("Nama");
                                        Log.e("MP_PilihKategori", "idxPilih: " + sIDKategori + "---" + sNamaKategori);
                                        String sStringJSONChild_Lvl2 = "";
                                        // Step i needs the entry that step i-1 added. If a parent
                                        // is not found, arrKategoriTerpilih.get throws and the
                                        // outer catch ends the rebuild, keeping the entries made
                                        // so far.
                                        if (intIDX == 0) {
                                            sStringJSONChild_Lvl2 = sJSONInduk;
                                        } else {
                                            HashMap<String, String> map_kategoriTerpilih = arrKategoriTerpilih.get(intIDX - 1);
                                            sStringJSONChild_Lvl2 = map_kategoriTerpilih.get(FIELD_STRINGJSONCHILD);
                                        }
                                        JSONObject jsonObject_Level2 = new JSONObject(sStringJSONChild_Lvl2);
                                        //dari Level-1
                                        JSONArray jsonArray_Level2 = jsonObject_Level2.getJSONArray("sub");
                                        for (int ii = 0; ii < jsonArray_Level2.length(); ii++) {
                                            JSONObject jsonObject_Level2_EACH = jsonArray_Level2.getJSONObject(ii);
                                            String sID_Level2_EACH = jsonObject_Level2_EACH.getString("id");
                                            if (sID_Level2_EACH.equals(sIDKategori)) {
                                                sStringJSONChild = "";
                                                try {
                                                    if (jsonObject_Level2_EACH.has("child")) {
                                                        sStringJSONChild = jsonObject_Level2_EACH.getJSONArray("child").toString();
                                                        // Children get the same {"sub":[...]} wrapper as the
                                                        // root level. A missing or unreadable "child" leaves
                                                        // the category unrecorded, the same way a leaf is
                                                        // handled.
                                                        if (!sStringJSONChild.isEmpty()) sStringJSONChild = "{\"sub\":" + sStringJSONChild + "}";
                                                    }
                                                } catch (Exception e) {
                                                    sStringJSONChild = "";
                                                }
                                                if (!sStringJSONChild.isEmpty()) {
                                                    HashMap<String, String> map_kategoriTerpilih = new HashMap<>();
                                                    map_kategoriTerpilih.put(FIELD_IDKATEGORI, sIDKategori);
                                                    map_kategoriTerpilih.put(FIELD_NAMAKATEGORI, sNamaKategori);
                                                    map_kategoriTerpilih.put(FIELD_STRINGJSONCHILD, sStringJSONChild);
                                                    Log.e("MP_PilihKategori", "map: " + sIDKategori + " --- " + sNamaKategori + " --- " + sStringJSONChild);
                                                    arrKategoriTerpilih.add(map_kategoriTerpilih);
                                                }
                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                    Log.e("MP_PilihKategori", "err: " + e.getMessage());
                                }
                                // Logs the rebuilt list only.
                                for (int intIDX = 0; intIDX < arrKategoriTerpilih.size(); intIDX++) {
                                    HashMap<String, String> map_kategoriTerpilih = arrKategoriTerpilih.get(intIDX);
                                    Log.e("MP_PilihKategori", "sStringJSONChild: " + map_kategoriTerpilih.get(FIELD_STRINGJSONCHILD));
                                }
                                // Shows the list that contains the current category. If no parent
                                // was rebuilt the list is empty and nothing is shown.
                                if (!arrKategoriTerpilih.isEmpty()) {
                                    tampilFragment(arrKategoriTerpilih.get(arrKategoriTerpilih.size() - 1).get(FIELD_STRINGJSONCHILD));
                                }
                            }
                        } else if (_platform.equals(GlobalVars.MP_Shopee)) {
                            if (_indukkategori.isEmpty()) {
                                tampilFragment(sJSONInduk);
                            } else {
                                try {
                                    String sStringJSONChild = "";
                                    JSONObject jsonObject = new JSONObject(_indukkategori);
                                    JSONArray jsonArray = jsonObject.getJSONArray("Induk");
                                    JSONObject jObj = new JSONObject();
                                    jObj.put("ID", _idkategori);
                                    jObj.put("Nama", _namakategori);

                                    jsonArray.put(jObj);

                                    for (int intIDX = 0; intIDX < jsonArray.length(); intIDX++) {
                                        JSONObject jsonAccount = jsonArray.getJSONObject(intIDX);
                                        String sIDKategori = jsonAccount.getString("ID");
                                        String sNamaKategori = jsonAccount.getString("Nama");
                                        Log.e("MP_PilihKategori", "idxPilih: " + sIDKategori + "---" + sNamaKategori);
                                        String sStringJSONChild_Lvl2 = "";
                                        if (intIDX == 0) {
                                            sStringJSONChild_Lvl2 = sJSONInduk;
                                        } else {
                                            HashMap<String, String> map_kategoriTerpilih = arrKategoriTerpilih.get(intIDX - 1);
                                            sStringJSONChild_Lvl2 = map_kategoriTerpilih.get(FIELD_STRINGJSONCHILD);
                                        }
                                        JSONObject jsonObject_Level2 = new JSONObject(sStringJSONChild_Lvl2);
                                        //dari Level-1
                                        JSONArray jsonArray_Level2 = jsonObject_Level2.getJSONArray("sub");
                                        for (int ii = 0; ii < jsonArray_Level2.length(); ii++) {
                                            JSONObject jsonObject_Level2_EACH = jsonArray_Level2.getJSONObject(ii);
                                            String sID_Level2_EACH = jsonObject_Level2_EACH.getString("id");
                                            if (sID_Level2_EACH.equals(sIDKategori)) {
                                                sStringJSONChild = "";
                                                try {
                                                    if (jsonObject_Level2_EACH.has("child")) {
                                                        sStringJSONChild = jsonObject_Level2_EACH.getJSONArray("child").toString();
                                                        if (!sStringJSONChild.isEmpty()) sStringJSONChild = "{\"sub\":" + sStringJSONChild + "}";
                                                    }
                                                } catch (Exception e) {
                                                    sStringJSONChild = "";
                                                }
                                                if (!sStringJSONChild.isEmpty()) {
                                                    HashMap<String, String> map_kategoriTerpilih = new HashMap<>();
                                                    map_kategoriTerpilih.put(FIELD_IDKATEGORI, sIDKategori);
                                                    map_kategoriTerpilih.put(FIELD_NAMAKATEGORI, sNamaKategori);
                                                    map_kategoriTerpilih.put(FIELD_STRINGJSONCHILD, sStringJSONChild);
                                                    Log.e("MP_PilihKategori", "map: " + sIDKategori + " --- " + sNamaKategori + " --- " + sStringJSONChild);
                                                    arrKategoriTerpilih.add(map_kategoriTerpilih);
                                                }
                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                    Log.e("MP_PilihKategori", "err: " + e.getMessage());
                                }
                                for (int intIDX = 0; intIDX < arrKategoriTerpilih.size(); intIDX++) {
                                    HashMap<String, String> map_kategoriTerpilih = arrKategoriTerpilih.get(intIDX);
                                    Log.e("MP_PilihKategori", "sStringJSONChild: " + map_kategoriTerpilih.get(FIELD_STRINGJSONCHILD));
                                }
                                if (!arrKategoriTerpilih.isEmpty()) {
                                    tampilFragment(arrKategoriTerpilih.get(arrKategoriTerpilih.size() - 1).get(FIELD_STRINGJSONCHILD));
                                }
                            }
                        }
                    } else {
                        // With no current category, the root level is shown.
                        tampilFragment(sJSONInduk);
                    }

                    // The tab row becomes visible only the first time the task finishes. After 100
                    // ms, the last tab is selected. TabLayout selects the first tab added, so with
                    // several tabs this fires onTabSelected. For tabs A, B, C that shows
                    // arrKategoriTerpilih[1] with C highlighted. With a single tab, it only fires
                    // onTabReselected, which does nothing, so the fragment shown above stays.
                    if (tabKategori.getVisibility() == View.GONE) {
                        tabKategori.setVisibility(View.VISIBLE);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                tabKategori.getTabAt(tabKategori.getTabCount() - 1).select();
                            }
                        }, 100);
                    }

                }
            });
        }
    }
}

/*
 * Lets the user search a marketplace's category tree by name and returns the chosen category to
 * the calling activity. The platform arrives as the "_platform" extra and picks which cached
 * category JSON a search walks; that JSON is held in static fields of Marketplace_Kategori.
 * Submitting the action-bar search box starts a background task that recursively scans the JSON
 * and collects matching leaf categories with their breadcrumb path and ancestor list. When the
 * task finishes, its list replaces arrList and is bound to the ListView. Tapping a row puts the
 * row's ID, name and ancestor JSON into the result intent with RESULT_OK and closes the activity.
 */
package com.dorvaza.enota;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.dorvaza.enota.mod.CoroutinesAsyncTask;
import com.dorvaza.enota.mod.GlobalVars;
import com.dorvaza.enota.mod.Utils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class Marketplace_Kategori_Cari extends AppCompatActivity {
    ListView lvKategori;
    ProgressBar progressBar;

    /**
     * Map keys shared by the rows built in menelurusi and the from-list of the adapter in
     * setListView; renaming one side without the other breaks the binding.
     */
    String FIELD_IDKATEGORI="IDKategori";
    String FIELD_NAMAKATEGORI="NamaKategori";
    String FIELD_INDUKKATEGORI="IndukKategori";
    String FIELD_TREESTRING="TreeString";

    /**
     * Rows shown in the list; the field is reassigned rather than refilled each time a search task
     * finishes.
     */
    ArrayList<HashMap<String, String>> arrList=new ArrayList<>();

    /**
     * Platform key from the launching intent, compared against the GlobalVars.MP_ constants and
     * passed back unchanged in the result.
     */
    String _platform="";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Utils.pemisahCurrency();
        Utils.BacaSettingUmum(this);

        Intent data = getIntent();
        _platform = data.getStringExtra("_platform");

        setContentView(R.layout.activity_marketplace_kategori_cari);

        lvKategori=(ListView)findViewById(R.id.lvKategori);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        //SETUP ACTIONBAR
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowCustomEnabled(true);
        final EditText t;
        LayoutInflater li = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The search bar layout is set as the action bar's custom view, so the query box sits in
        // the action bar next to the Up arrow.
        View v = li.inflate(R.layout.objui_searchbar_kategori, null);
        actionBar.setCustomView(v);

        t=v.findViewById(R.id.search_query);
        // Focus goes to the query box at once so the user can type without tapping it first.
        t.requestFocus();

        t.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                // Accepts the keyboard's Search or Done action, or a hardware Enter key-down; any
                // other action falls through to return false.
                if (actionId == EditorInfo.IME_ACTION_SEARCH
                        || actionId == EditorInfo.IME_ACTION_DONE
                        || event != null && event.getAction() == KeyEvent.ACTION_DOWN
                        && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    // Shift+Enter is not treated as a submit, so it is left unconsumed for other
                    // listeners.
                    if (event == null || !event.isShiftPressed()) {
                        // the user is done typing.
                        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(t.getWindowToken(), 0);

                        // The query is trimmed; an empty query still runs, and since every name
                        // contains the empty string it lists every leaf category.
                        String ss=v.getText().toString().trim();

                        // Each search starts a new task; its results replace the previous ones when it
                        // finishes.
                        new BACKGROUNDCLOUD_CariKategori(ss).execute();
                        return true; // consume.
                    }
                }
                return false; // pass on to other listeners.
            }
        });

        //LISTENER -----------------------------------------------------------------------------------------
        lvKategori.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Values are read back from the tapped row's TextViews rather than from arrList,
                // so the result carries exactly what that row was bound to, including the ancestor
                // JSON in lblIndukKategori.
                String sidkategori=((TextView) view.findViewById(R.id.lblIDKategori)).getText().toString();
                String snamakategori=((TextView) view.findViewById(R.id.lblNamaKategori)).getText().toString();
                String sindukkategori=((TextView) view.findViewById(R.id.lblIndukKategori)).getText().toString();

                Intent data = new Intent();
                data.putExtra("_platform", _platform);
                data.putExtra("_idkategori", sidkategori);
                data.putExtra("_namakategori", snamakategori);
                // _indukkategori is an empty string when the matched category sits at the top
                // level of the tree.
                data.putExtra("_indukkategori", sindukkategori);
                setResult(RESULT_OK, data);
                finish();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Leaving through Up sets no result, so the caller receives RESULT_CANCELED.
                onBackPressed();
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    //========================================================================================
    //CORE FUNCTION
    private void setListView(){
        Context context = this;
        // From-keys and to-view IDs are matched by position: FIELD_TREESTRING fills lblTreeString,
        // FIELD_IDKATEGORI fills lblIDKategori, and so on.
        SimpleAdapter objAdapter = new SimpleAdapter(context, arrList, R.layout.listview_marketplace_kategori_cari,
                new String[]{FIELD_TREESTRING, FIELD_IDKATEGORI, FIELD_NAMAKATEGORI, FIELD_INDUKKATEGORI},
                new int[]{R.id.lblTreeString, R.id.lblIDKategori, R.id.lblNamaKategori, R.id.lblIndukKategori});
        lvKategori.setAdapter(objAdapter);

        objAdapter.notifyDataSetChanged();
    }
    //========================================================================================
    //BACKGROUND*************************
    class BACKGROUNDCLOUD_CariKategori extends CoroutinesAsyncTask<String, String, String> {
        /**
         * JSON object with a top-level "sub" array for the chosen platform; it stays empty when
         * _platform matches none of the known platforms, in which case parsing fails, is logged,
         * and the search returns nothing.
         */
        String sSub="";
        String sCari="";
        /**
         * This task's own result list; it is published to arrList only in onPostExecute, so a
         * running search does not disturb the rows on screen.
         */
        ArrayList<HashMap<String, String>> hasil=new ArrayList<>();

        BACKGROUNDCLOUD_CariKategori(String scari){
            sCari=scari;
            if(_platform.equals(GlobalVars.MP_Toped)) {
                sSub = Marketplace_Kategori.sJSONInduk_Toped;
            }else if(_platform.equals(GlobalVars.MP_Shopee)) {
                sSub = Marketplace_Kategori.sJSONInduk_Shopee;
            }else if(_platform.equals(GlobalVars.MP_Blibli)) {
                sSub = Marketplace_Kategori.sJSONInduk_Blibli;
            }else if(_platform.equals(GlobalVars.MP_Lazada)) {
                sSub = Marketplace_Kategori.sJSONInduk_Lazada;
            }else if(_platform.equals(GlobalVars.MP_BL)) {
                sSub = Marketplace_Kategori.sJSONInduk_BL;
            }
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            progressBar.setVisibility(View.VISIBLE);
            // This task's own list is cleared on the UI thread before doInBackground refills it;
            // the bound list is only swapped in onPostExecute.
            hasil.clear();
        }

        @Override
        public String doInBackground(String... args0) {
            //mencari
            menelurusi(sSub, sCari, "", null);
            return null;
        }

        @Override
        public void onPostExecute(String sfile) {
            runOnUiThread(new Runnable() {
                public void run() {
                    arrList=hasil;
                    // A new adapter is built over the swapped-in list each time, so the old
                    // adapter's list is no longer referenced by the view.
                    setListView();

                    progressBar.setVisibility(View.GONE);
                }
            });
        }

        // Walks the category tree recursively, collecting leaf categories whose name matches sCari
        void menelurusi(String strJSON, String sCari, String TreeString, ArrayList<HashMap<String, String>> strJSONInduk){
            // strJSON must be an object whose "sub" array holds nodes with "id", "name" and an
            // optional "child" array; a failure here is logged and abandons only the remaining
            // nodes of this level, since each recursive call has its own catch.
            try {
                JSONObject jsonObj = new JSONObject(strJSON);
                JSONArray listData = jsonObj.getJSONArray("sub");

                for (int i = 0; i < listData.length(); i++) {
                    JSONObject c = listData.getJSONObject(i);
                    // Only the Toped node format is read; for any other platform every node is
                    // skipped and nothing is collected.
                    if(_platform.equals(GlobalVars.MP_Toped)) {
                        String id = c.getString("id");
                        String name = c.getString("name");

                        if (c.has("child")) {
                            // A node whose "child" is not an array is logged and skipped while its
                            // siblings continue.
                            try {
                                strJSON = c.getJSONArray("child").toString();

                                if(!strJSON.isEmpty()){
                                    // Each branch gets its own copy of the ancestor list plus the
                                    // current node, so siblings never see each other's entries:
                                    // descending A then B passes [A] to A's children and [A, B] to
                                    // B's.
                                    ArrayList<HashMap<String, String>> pinds=new ArrayList<>();
                                    if(strJSONInduk!=null) {
                                        for (int k = 0; k < strJSONInduk.size(); k++) {
                                            HashMap<String, String> mapIND = new HashMap<>();
                                            mapIND.put("ID", strJSONInduk.get(k).get("ID"));
                                            mapIND.put("Nama", strJSONInduk.get(k).get("Nama"));
                                            pinds.add(mapIND);
                                        }
                                    }
                                    HashMap<String, String> mapIND = new HashMap<>();
                                    mapIND.put("ID", id);
                                    mapIND.put("Nama", name);
                                    pinds.add(mapIND);

                                    // Wrapped as {"sub":[...]} so the recursive call can read it
                                    // with the same getJSONArray("sub") as the root.
                                    strJSON = "{\"sub\":"+strJSON+"}";
                                    // Breadcrumb path: from "" and node "A" this gives "A", and
                                    // one level down from "A" and node "B" it gives "A > B".
                                    String stree=TreeString+(!TreeString.isEmpty()?" > ":"")+name;
                                    menelurusi(strJSON, sCari, stree, pinds);
                                    Log.e("MP_Kategori_Cari", "PILIH: " + id + " --- " + name + " --- " + strJSON);
                                }
                            }catch(Exception e){
                                Log.e("MP_CariKategori", "err 1: "+e.getMessage());
                            }

                        }else{
                            // Only leaves are matched, case-insensitively by substring; a parent
                            // whose name matches is not itself listed.
                            if(name.toLowerCase().contains(sCari.toLowerCase())){
                                String stree=TreeString+(!TreeString.isEmpty()?" > ":"")+name;

                                String sjinduk="";
                                if(strJSONInduk!=null) {
                                    JSONArray listINDUK = new JSONArray();
                                    for (int k = 0; k < strJSONInduk.size(); k++) {
                                        JSONObject IND = new JSONObject();
                                        // Ancestor IDs go through Utils.parseInt before being
                                        // stored, while names stay strings. The text has the form
                                        // {"Induk":[{"ID":…,"Nama":…},…]} with the root-most
                                        // ancestor first.
                                        IND.put("ID", Utils.parseInt(strJSONInduk.get(k).get("ID")));
                                        IND.put("Nama", strJSONInduk.get(k).get("Nama"));
                                        listINDUK.put(IND);
                                    }
                                    sjinduk = "{\"Induk\":"+listINDUK.toString()+"}";
                                }

                                HashMap<String, String> map = new HashMap<>();
                                map.put(FIELD_IDKATEGORI, id);
                                map.put(FIELD_NAMAKATEGORI, name);
                                map.put(FIELD_INDUKKATEGORI, sjinduk);
                                map.put(FIELD_TREESTRING, stree);
                                hasil.add(map);
                            }
                        }
                    }
                }
            }catch(Exception e){
                Log.e("MP_CariKategori", "err 2: "+e.getMessage());
            }
        }

    }
}

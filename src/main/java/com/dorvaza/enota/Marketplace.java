/*
 * Shows the marketplace platforms as a list with each one's connection state and pending-order
 * badge, opens either the order list or a registration screen when a row is tapped, and offers a
 * menu for choosing the branch code used for stock sync and for queueing a full stock sync.
 * onCreateView builds one HashMap row per active platform from the local tables tbadaorderanmp and
 * tbmarketplace, binds the rows through MenuAdapter, then starts one of two background cloud tasks
 * that recheck status with the server. The rows in arrList and the parallel arrConnected array
 * share positions, with 0 holding GlobalVars.MP_Toped and 1 holding GlobalVars.MP_Shopee. The
 * background tasks, onResume and onActivityResult all edit them in place and then call
 * notifyDataSetChanged. The static fields pos_notifadaorderan and sudahRefreshTokenShopee carry
 * state between instances and screens.
 */
package com.dorvaza.enota;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.dorvaza.enota.mod.CoroutinesAsyncTask;
import com.dorvaza.enota.mod.DBHelper;
import com.dorvaza.enota.mod.GlobalVars;
import com.dorvaza.enota.mod.HTTPConn;
import com.dorvaza.enota.mod.Utils;
import com.dorvaza.enota.notification.NotificationConfig;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class Marketplace extends Fragment implements Utils.InterfaceFragmentMainActivity
{
    /**
     * Required by Utils.InterfaceFragmentMainActivity; this fragment does nothing when it is
     * called and loads its data in onCreateView instead.
     */
    @Override
    public void BacaData()
    {

    }

    ListView lstMenuMarketplace;
    /**
     * Keys of each row HashMap; MenuAdapter also compares field names against FIELD_ADAORDERAN to
     * decide when to update the logos and the order badge.
     */
    String FIELD_JUMLAHORDERAN = "JumlahOrderan";
    String FIELD_ADAORDERAN = "AdaOrderan";
    String FIELD_CONNECTED = "Connected";
    String FIELD_PLATFORM = "Platform";
    String FIELD_STATUS = "Status";

    /**
     * One row per active platform, in arrPlatform order; positions 0 and 1 are hard-coded in the
     * click handler and background tasks, so the order must not change.
     */
    ArrayList<HashMap<String, String>> arrList = new ArrayList<>();
    ArrayList<Bitmap> arrBitmap = new ArrayList<>();

    /**
     * Created in setListView, which must run before anything calls notifyDataSetChanged.
     */
    MenuAdapter adapter;

    //-- logo default
    int[] imgLogo = {R.drawable.logo_toped,
                     R.drawable.logo_shopee,
                     R.drawable.logo_blibli,
                     R.drawable.logo_lazada,
                     R.drawable.logo_bukalapak};

    //-- logo ketika belum terhubung
    int[] imgLogoOff = {R.drawable.logo_toped_off,
                        R.drawable.logo_shopee_off,
                        R.drawable.logo_blibli_off,
                        R.drawable.logo_lazada_off,
                        R.drawable.logo_bukalapak_off};

    /**
     * Five slots parallel to imgLogo and imgLogoOff; only the first GlobalVars.platformAktif
     * entries get rows. arrConnected holds "1" for connected and "0" otherwise, and MenuAdapter
     * reads it by row position to choose which logo to show.
     */
    String[] arrPlatform = new String[5];
    String[] arrConnected = new String[5];

    ImageView imgMoreVert;
    TextView lblPojok;

    /**
     * Request code for the MP_Toped registration screen; onActivityResult acts only on results
     * carrying this code.
     */
    int INPUTSHOPNAME = 1000;

    /**
     * Row position opened from the order list, or -1 for none; onResume clears that row's order
     * flag. Static, so every instance shares it.
     */
    public static int pos_notifadaorderan = -1;
    /**
     * Stays 0 until a status task finds a non-empty MP_Shopee refresh token, then becomes 1; each
     * status request sends the current value to the server.
     */
    public static int sudahRefreshTokenShopee = 0;

    /**
     * Prevents a second stock sync from starting while one is still running; only the UpdateStok
     * completion callback resets it.
     */
    boolean bSedangSinkronStok = false;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final ViewGroup rootView = (ViewGroup) inflater.inflate(
                R.layout.fragment_marketplace, null);

        imgMoreVert = (ImageView) rootView.findViewById(R.id.imgMoreVert);
        lblPojok = (TextView) rootView.findViewById(R.id.lblPojok);

        lstMenuMarketplace = (ListView) rootView.findViewById(R.id.lstMenuMarketplace);

        // The branch picker opens on its own only when the user has branch codes but no branch has
        // yet been chosen for marketplace stock.
        if (!MainActivity.strKodeCabang.isEmpty() && GlobalVars.MP_StokDariKodeCabang.isEmpty()) {
            //-- setting kode cabang yang digunakan untuk sinkronisasi stok ke market place
           dialogKodeCabang(getActivity());
        }

        // This fixed order must match imgLogo, imgLogoOff and the hard-coded positions used in
        // click handling and the background tasks.
        arrPlatform[0] = GlobalVars.MP_Toped;
        arrPlatform[1] = GlobalVars.MP_Shopee;
        arrPlatform[2] = GlobalVars.MP_Blibli;
        arrPlatform[3] = GlobalVars.MP_Lazada;
        arrPlatform[4] = GlobalVars.MP_BL;

        // All platforms start disconnected; the tbmarketplace loop below sets connected entries to
        // "1".
        arrConnected[0] = "0";
        arrConnected[1] = "0";
        arrConnected[2] = "0";
        arrConnected[3] = "0";
        arrConnected[4] = "0";

        // The same database handle is used by the loops below and is captured by the item click
        // listener for its UPDATE statements.
        final DBHelper dbHelper = new DBHelper(getActivity(), GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
        final SQLiteDatabase db = dbHelper.getWritableDatabase();

        //-- cek orderan di setiap platform e-commerce
        for (int i=0;i<GlobalVars.platformAktif;i++) {
            // Each row starts with a zero count, disconnected and a blank status. For example, if
            // tbadaorderanmp holds JumlahOrderan '3' for arrPlatform[1], row 1 gets AdaOrderan "3"
            // and the adapter shows its order badge; with no matching row, it gets "0".
            HashMap<String, String> hm = new HashMap<>();
            hm.put(FIELD_JUMLAHORDERAN, "0");
            hm.put(FIELD_PLATFORM, arrPlatform[i]);
            hm.put(FIELD_CONNECTED, arrConnected[i]);
            hm.put(FIELD_STATUS, "");

            Cursor cur = db.rawQuery("SELECT JumlahOrderan FROM tbadaorderanmp WHERE Platform='" + arrPlatform[i] + "'", null);
            if ((cur != null) && (cur.moveToFirst())) {
                String adaOrder = cur.getString(cur.getColumnIndexOrThrow("JumlahOrderan"));
                hm.put(FIELD_ADAORDERAN, adaOrder);
            } else {
                hm.put(FIELD_ADAORDERAN, "0");
            }

            arrList.add(hm);
        }
        // The adapter must exist before the status loop below, because that loop calls
        // notifyDataSetChanged.
        setListView();


        //-- cek status koneksi marketplace
        boolean bBelomConnect = false;
        // Reads the saved Status entry of every platform. A value of "P" marks that platform
        // connected; any other value leaves it disconnected and sets bBelomConnect. Entries for
        // platforms outside the active ones match no row and are skipped.
        Cursor cur_s = db.rawQuery("SELECT * FROM tbmarketplace WHERE mKey='"+FIELD_STATUS+"'", null);
        if ((cur_s != null) && (cur_s.moveToFirst()))
        {
            do
            {
                String platform = cur_s.getString(cur_s.getColumnIndexOrThrow("Platform"));
                String status = cur_s.getString(cur_s.getColumnIndexOrThrow("mValue"));

                for (int i=0;i<GlobalVars.platformAktif;i++)
                {
                    // Stops at the first matching platform, so each status entry updates at most
                    // one row.
                    if (platform.equals(arrPlatform[i]))
                    {
                        if (status.equals("P"))
                        {
                            arrConnected[i] = "1";
                        }
                        else
                        {
                            bBelomConnect = true;
                        }

                        // The status is stored even when it is not "P", so the row's lblStatus
                        // shows the saved value.
                        arrList.get(i).put(FIELD_CONNECTED, arrConnected[i]);
                        arrList.get(i).put(FIELD_STATUS, status);
                        adapter.notifyDataSetChanged();
                        break;
                    }
                }//--- end for //

            }
            while(cur_s.moveToNext());

            // When every saved status is "P", only the MP_Shopee token is rechecked. If any status
            // differs, or no status rows exist at all (186), the fuller check runs, which also
            // rewrites MP_Toped entries. Example: two saved rows, both "P", start
            // KonekMarketplace; rows "P" and anything else start CekStatusMarketplace.
            if (bBelomConnect)
            {
                new BACKGROUNDCLOUD_CekStatusMarketplace().execute();
            }
            else
            {
                new BACKGROUNDCLOUD_KonekMarketplace().execute();
            }
        }
        else
        {
            new BACKGROUNDCLOUD_CekStatusMarketplace().execute();
        }

        lstMenuMarketplace.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                // Both the Passwd and Email settings must be set. If either is empty, an info box
                // appears and its OK opens the Password screen, and no platform screen opens.
                if (Utils.BacaSetting(getActivity(), "Passwd").isEmpty()|| Utils.BacaSetting(getActivity(), "Email").isEmpty()) {
                    Utils.KotakInfo(getActivity(), getResources().getString(R.string.title_marketplace),
                            getResources().getString(R.string.dialog_setpasswd_keterangan),
                            new Utils.InterfaceKotakInfo() {
                                @Override
                                public void onclickOK() {
                                    Intent intPasswd = new Intent(getActivity(), Password.class);
                                    startActivity(intPasswd);
                                }
                            });
                }
                else {
                    // Only positions 0 and 1 respond; tapping any other row does nothing. A
                    // platform counts as active when GlobalVars.MP_Aktif holds its name wrapped in
                    // pipes.
                    if (i == 0) { //Toped
                        if (GlobalVars.MP_Aktif.contains("|"+GlobalVars.MP_Toped + "|")) {

                            // Passes the platform name and row position so the order list knows
                            // which platform and row it belongs to.
                            Intent inte = new Intent(getActivity(), Marketplace_ListPesanan.class);
                            inte.putExtra("_platform", arrList.get(i).get(FIELD_PLATFORM));
                            inte.putExtra("_pos_notifadaorderan", i);
                            startActivity(inte);

                            // The stored count is cleared at once; the row's badge is cleared in
                            // onResume through pos_notifadaorderan when the user returns.
                            db.execSQL("UPDATE tbadaorderanmp SET JumlahOrderan='0' WHERE Platform='"+GlobalVars.MP_Toped+"'");

                            pos_notifadaorderan = i;
                        } else {
                            //-- ke halaman register
                            Intent inte = new Intent(getActivity(), Marketplace_Regis_Toped.class);
                            // Started for a result so onActivityResult can update row 0 from the
                            // returned _platform and _status.
                            startActivityForResult(inte, INPUTSHOPNAME);
                        }
                    } else if (i == 1) { //Shopee
                        if (GlobalVars.MP_Aktif.contains("|"+GlobalVars.MP_Shopee + "|")) {

                            Intent inte = new Intent(getActivity(), Marketplace_ListPesanan.class);
                            inte.putExtra("_platform", arrList.get(i).get(FIELD_PLATFORM));
                            inte.putExtra("_pos_notifadaorderan", i);
                            startActivity(inte);

                            db.execSQL("UPDATE tbadaorderanmp SET JumlahOrderan='0' WHERE Platform='"+GlobalVars.MP_Shopee+"'");

                            pos_notifadaorderan = i;
                        }
                        else
                        {
                            // Started without a result; onResume picks up the outcome through
                            // Marketplace_Regis_Shopee.bBaruRegis.
                            Intent inte = new Intent(getActivity(), Marketplace_Regis_Shopee.class);
                            startActivity(inte);
                        }
                    }
                }


            }
        });

        imgMoreVert.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The dropdown is anchored under lblPojok, not under the tapped icon.
                showPopupDropDown(getActivity(), lblPojok, R.layout.dropdown_menu_marketplace, new interfacePopupDropDownListener() {
                    @Override
                    public void mnuKodeCabang()
                    {
                        dialogKodeCabang(getActivity());
                    }

                    @Override
                    public void mnuSinkronStok()
                    {
                        if (!bSedangSinkronStok)
                        {
                            // The flag is set before the items are queued, so a second tap
                            // meanwhile only shows the "sync running" toast.
                            bSedangSinkronStok = true;

                            // buat antrian background update stok
                            final SQLiteDatabase db = new DBHelper(getActivity(), GlobalVars.DBNAME, null, GlobalVars.DBVERSION).getWritableDatabase();
                            // Queues a stock update for every tbbarang item whose _mp_ text
                            // contains an "IDFileLokal" key, identified by NamaBarang and Satuan.
                            // Utils.BACKGROUNDCLOUD_UpdateStok then processes the queue.
                            Cursor cur = db.rawQuery("SELECT * FROM tbbarang WHERE _mp_ LIKE '%\"IDFileLokal\":%'", null);
                            if ((cur != null) && (cur.moveToFirst()))
                            {
                                do
                                {
                                    String NamaBarang = cur.getString(cur.getColumnIndexOrThrow("NamaBarang"));
                                    String Satuan = cur.getString(cur.getColumnIndexOrThrow("Satuan"));
                                    Utils.masukAntreanMPUpdateStok(getActivity(), NamaBarang, Satuan, "", "");
                                }
                                while(cur.moveToNext());
                            }
                            cur.close();

                            new Utils.BACKGROUNDCLOUD_UpdateStok(getActivity(), new Utils.InterfaceDone() {
                                @Override
                                public void onDone(String PesanParam, String LastID, String total) {

                                    // The toast and the flag reset happen only in onDone, so the
                                    // flag stays true until the update task reports completion.
                                    Toast.makeText(getActivity(), getResources().getString(R.string.sinkronstok_selesai), Toast.LENGTH_LONG).show();
                                    bSedangSinkronStok = false;
                                }
                            }).execute();
                        }
                        else
                        {
                            Toast.makeText(getActivity(), getResources().getString(R.string.sinkronstok_sedang), Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        });

        return rootView;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // After a return from the order list, the opened row's AdaOrderan becomes "0" so its badge
        // hides; resetting to -1 makes this happen once per visit.
        if (pos_notifadaorderan!=-1)
        {
            arrList.get(pos_notifadaorderan).put(FIELD_ADAORDERAN, "0");
            adapter.notifyDataSetChanged();
            pos_notifadaorderan = -1;
        }


        // After an MP_Shopee registration, row 1 shows connected with status "P" once MP_Aktif
        // contains the platform. The flag is read here but not cleared, so this repeats on each
        // resume while it stays set.
        if (Marketplace_Regis_Shopee.bBaruRegis)
        {
            if (GlobalVars.MP_Aktif.contains("|"+ GlobalVars.MP_Shopee+"|"))
            {
                arrConnected[1] = "1";
                arrList.get(1).put(FIELD_CONNECTED, arrConnected[1]);
                arrList.get(1).put(FIELD_STATUS, "P");
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled result changes nothing. Only RESULT_OK with INPUTSHOPNAME and an MP_Toped
        // _platform updates a row.
        if(resultCode == Activity.RESULT_CANCELED) // Cancel
        {
            return;
        }
        else if(resultCode == Activity.RESULT_OK) // OK
        {
            if(requestCode == INPUTSHOPNAME) // hasil registrasi toko
            {
                String platform = data.getStringExtra("_platform");

                if (platform.equals(GlobalVars.MP_Toped)) {
                    String status = data.getStringExtra("_status");

                    for (int i=0;i<GlobalVars.platformAktif;i++)
                    {
                        if (platform.equals(arrPlatform[i]))
                        {

                            // Reset to "0" first, so any returned status other than "P" shows
                            // disconnected. Example: _status "P" gives arrConnected "1" and
                            // FIELD_STATUS "P" on the matching row.
                            arrConnected[i] = "0";
                            if (status.equals("P")) {
                                arrConnected[i] = "1";
                            }

                            arrList.get(i).put(FIELD_CONNECTED, arrConnected[i]);
                            arrList.get(i).put(FIELD_STATUS, status);
                            adapter.notifyDataSetChanged();
                            return;
                        }
                    }//--- end for //

                }
            }
        }
    }

    /**
     * Asks the cloud for the current status of both platforms. It rewrites the local MP_Toped
     * entries when they are not yet "P", updates the MP_Shopee membership in GlobalVars.MP_Aktif,
     * and then refreshes rows 0 and 1 from the flags it set.
     */
    class BACKGROUNDCLOUD_CekStatusMarketplace extends CoroutinesAsyncTask<String, String, String> {

        /**
         * Field initializers run when the task is constructed, before doInBackground, so the email
         * is read then.
         */
        String sEmail = Utils.BacaSetting(getActivity(), "Email");

        /**
         * Set in doInBackground and read in onPostExecute to decide how rows 0 and 1 change.
         */
        boolean bRefreshToped = false;
        boolean bRefreshShopee = false;

        String toped_shopname = "";
        String toped_status = "";

        String shopee_shopid = "";
        String shopee_accesstoken = "";
        String shopee_refreshtoken = "";

        @Override
        public void onPreExecute()
        {
            super.onPreExecute();
        }

        @Override
        public String doInBackground(String... strings)
        {
            // Posts Page MP_CEKSTATUS with the email, FirebaseId and refresh flag. If getJSON
            // returns null, nothing is stored, and onPostExecute marks MP_Shopee disconnected
            // because bRefreshShopee stays false.
            final HTTPConn httpConn = new HTTPConn();
            final HashMap params = new HashMap();
            params.put("Page", "MP_CEKSTATUS");
            params.put("Email", sEmail);
            params.put("FirebaseId", NotificationConfig.FirebaseId);
            params.put("sudahRefreshTokenShopee", sudahRefreshTokenShopee+"");
            Log.e("MP", "1: "+sudahRefreshTokenShopee);

            final JSONObject obj = httpConn.getJSON(GlobalVars.urlCloud, params);
            if (obj!=null)
            {
                Log.e("Marketplace", "BG_CekStatusMarketplace: response received");
                try
                {
                    final DBHelper dbHelper = new DBHelper(getActivity(), GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
                    final SQLiteDatabase db = dbHelper.getWritableDatabase();
                    JSONArray jsArray = obj.getJSONArray("Status");
                    // Each element of "Status" overwrites the shop fields. bRefreshToped stays
                    // true once any element sets it, while bRefreshShopee is reassigned each time,
                    // so the last element decides it.
                    for(int i=0;i<jsArray.length();i++)
                    {
                        JSONObject zoneJsonObj = jsArray.getJSONObject(i);

                        toped_shopname = zoneJsonObj.getString("Toped_ShopName");
                        toped_status = zoneJsonObj.getString("Toped_Status");

                        String tmp_status = "";
                        // Local MP_Toped entries are only rewritten when the saved status is
                        // missing or not "P"; once "P" is stored, later server values do not
                        // replace it.
                        Cursor cur_s = db.rawQuery("SELECT * FROM tbmarketplace WHERE Platform='"+GlobalVars.MP_Toped+"' AND mKey='Status'", null);
                        if ((cur_s != null) && (cur_s.moveToFirst()))
                        {
                            tmp_status = cur_s.getString(cur_s.getColumnIndexOrThrow("mValue"));
                        }
                        if (!tmp_status.equals("P")) {
                            db.execSQL("DELETE FROM tbmarketplace WHERE Platform='" + GlobalVars.MP_Toped + "' AND mKey='ShopName'");
                            db.execSQL("DELETE FROM tbmarketplace WHERE Platform='" + GlobalVars.MP_Toped + "' AND mKey='Status'");

                            // ShopName goes through Utils.valid and is concatenated into the SQL,
                            // while Status is passed as a bound argument.
                            db.execSQL("INSERT INTO tbmarketplace VALUES('" + GlobalVars.MP_Toped + "','ShopName','" + Utils.valid(toped_shopname) + "')");
                            db.execSQL("INSERT INTO tbmarketplace VALUES('" + GlobalVars.MP_Toped + "','Status',?)", new Object[]{toped_status});

                            // Adds MP_Toped to MP_Aktif only when the new status is "P" and it is
                            // not already there, so no duplicates build up.
                            if (toped_status.equals("P") && !GlobalVars.MP_Aktif.contains("|"+ GlobalVars.MP_Toped + "|"))
                                GlobalVars.MP_Aktif.add("|"+GlobalVars.MP_Toped + "|");
                        }

                        // This depends only on the server's value, even when the local entries
                        // were not rewritten above.
                        if (toped_status.equals("P"))
                        {
                            bRefreshToped = true;
                        }


                        shopee_shopid = zoneJsonObj.getString("Shopee_ShopID");
                        shopee_accesstoken = zoneJsonObj.getString("Shopee_AccessToken");
                        shopee_refreshtoken = zoneJsonObj.getString("Shopee_RefreshToken");

                        // An empty refresh token removes the MP_Shopee entry from MP_Aktif and
                        // leaves the platform disconnected; a non-empty one adds it once and marks
                        // it for connection.
                        if (shopee_refreshtoken.isEmpty())
                        {
                            for (int ii=0;ii<GlobalVars.MP_Aktif.size();ii++)
                            {
                                if (GlobalVars.MP_Aktif.get(ii).equals("|"+GlobalVars.MP_Shopee+"|"))
                                {
                                    GlobalVars.MP_Aktif.remove(ii);
                                }
                            }
                            bRefreshShopee = false;
                        }
                        else
                        {
                            if (!GlobalVars.MP_Aktif.contains("|"+ GlobalVars.MP_Shopee + "|"))
                                GlobalVars.MP_Aktif.add("|"+GlobalVars.MP_Shopee + "|");

                            bRefreshShopee = true;
                        }


                    }


                } catch (Exception e) {
                    // Any JSON or database error is printed, and the flags keep whatever values
                    // they had reached before it.
                    e.printStackTrace();

                }

            }


            return null;
        } // doInBackground

        @Override
        public void onPostExecute(String params)
        {
            // Row 0 is only ever set to connected here, never cleared, while row 1 is set one way
            // or the other on every run.
            if (bRefreshToped)
            {
                arrConnected[0] = "1";
                arrList.get(0).put(FIELD_CONNECTED, arrConnected[0]);
                arrList.get(0).put(FIELD_STATUS, "P");
            }

            if (bRefreshShopee)
            {
                // From now on, status requests from any instance send 1 for this flag.
                sudahRefreshTokenShopee = 1;
                arrConnected[1] = "1";
                arrList.get(1).put(FIELD_CONNECTED, arrConnected[1]);
                arrList.get(1).put(FIELD_STATUS, "P");
            }
            else
            {
                arrConnected[1] = "0";
                arrList.get(1).put(FIELD_CONNECTED, arrConnected[1]);
                arrList.get(1).put(FIELD_STATUS, "");
            }

            adapter.notifyDataSetChanged();


        } // end onPostExecute

    }

    /**
     * Sends the same MP_CEKSTATUS request but reads only the MP_Shopee token fields. It leaves
     * tbmarketplace and row 0 untouched and only updates MP_Aktif and row 1.
     */
    class BACKGROUNDCLOUD_KonekMarketplace extends CoroutinesAsyncTask<String, String, String> {

        String sEmail = Utils.BacaSetting(getActivity(), "Email");

        boolean bRefreshShopee = false;

        String shopee_accesstoken = "";
        String shopee_refreshtoken = "";

        @Override
        public void onPreExecute()
        {
            super.onPreExecute();
        }

        @Override
        public String doInBackground(String... strings)
        {
            final HTTPConn httpConn = new HTTPConn();
            final HashMap params = new HashMap();
            params.put("Page", "MP_CEKSTATUS");
            params.put("Email", sEmail);
            params.put("FirebaseId", NotificationConfig.FirebaseId);
            params.put("sudahRefreshTokenShopee", sudahRefreshTokenShopee+"");
            Log.e("MP", "2: "+sudahRefreshTokenShopee);

            final JSONObject obj = httpConn.getJSON(GlobalVars.urlCloud, params);
            if (obj!=null)
            {
                Log.e("Marketplace", "BG_KonekMarketplace: response received");
                try
                {
                    final DBHelper dbHelper = new DBHelper(getActivity(), GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
                    final SQLiteDatabase db = dbHelper.getWritableDatabase();
                    JSONArray jsArray = obj.getJSONArray("Status");
                    // bRefreshShopee is reassigned for each element, so the last element of
                    // "Status" decides the final value.
                    for(int i=0;i<jsArray.length();i++)
                    {
                        JSONObject zoneJsonObj = jsArray.getJSONObject(i);


                        shopee_accesstoken = zoneJsonObj.getString("Shopee_AccessToken");
                        shopee_refreshtoken = zoneJsonObj.getString("Shopee_RefreshToken");


                        if (shopee_refreshtoken.isEmpty())
                        {
                            for (int ii=0;ii<GlobalVars.MP_Aktif.size();ii++)
                            {
                                if (GlobalVars.MP_Aktif.get(ii).equals("|"+GlobalVars.MP_Shopee+"|"))
                                {
                                    GlobalVars.MP_Aktif.remove(ii);
                                }
                            }
                            bRefreshShopee = false;
                        }
                        else
                        {
                            if (!GlobalVars.MP_Aktif.contains("|"+ GlobalVars.MP_Shopee + "|"))
                                GlobalVars.MP_Aktif.add("|"+GlobalVars.MP_Shopee + "|");

                            bRefreshShopee = true;
                        }


                    }


                } catch (Exception e) {
                    // On an error the flag keeps its last value; with no response it stays false,
                    // and row 1 shows disconnected.
                    e.printStackTrace();

                }

            }


            return null;
        } // doInBackground

        @Override
        public void onPostExecute(String params)
        {
            // Same outcome as the MP_Shopee half of CekStatusMarketplace: a refresh token found
            // means connected with status "P", otherwise disconnected with a blank status.
            if (bRefreshShopee)
            {
                sudahRefreshTokenShopee = 1;
                arrConnected[1] = "1";
                arrList.get(1).put(FIELD_CONNECTED, arrConnected[1]);
                arrList.get(1).put(FIELD_STATUS, "P");
            }
            else
            {
                arrConnected[1] = "0";
                arrList.get(1).put(FIELD_CONNECTED, arrConnected[1]);
                arrList.get(1).put(FIELD_STATUS, "");
            }

            adapter.notifyDataSetChanged();


        } // end onPostExecute

    }


    private void setListView()
    {
        // The four keys map by index to the four TextViews, and the logo arrays are passed by
        // position, so row i uses imgLogo[i] and imgLogoOff[i].
        adapter = new MenuAdapter(this, arrList,
                R.layout.listview_marketplace, new String[]{FIELD_JUMLAHORDERAN, FIELD_ADAORDERAN, FIELD_PLATFORM, FIELD_STATUS},
                new int[]{R.id.lblJumlahOrderan, R.id.lblAdaOrderan, R.id.lblPlatform, R.id.lblStatus},
                new int[]{R.id.imgLogo}, imgLogo,
                new int[]{R.id.imgLogoOff}, imgLogoOff);
        lstMenuMarketplace.setAdapter(adapter);
    }

    /**
     * Binds the row maps to list items. getItem returns the position itself, not the row map.
     */
    private class MenuAdapter extends BaseAdapter
    {
        int layout;
        ArrayList<HashMap<String, String>> lists;
        String[] fields;
        int[] views;
        int[] imgViews, drawables;
        int[] imgViewsOff, drawablesOff;
        Fragment fragment;

        /**
         * from and to are paired by index; views.length drives getView's loop, so from needs at
         * least as many entries.
         */
        public MenuAdapter(Fragment fragment, ArrayList<HashMap<String, String>> lists, int layout, String from[], int to[],
                           int[] imgViews, int[] drawables,
                           int[] imgViewsOff, int[] drawablesOff) {

            this.fragment = fragment;

            this.layout = layout;
            this.lists = lists;

            fields = from;
            views = to;
            this.imgViews = imgViews;
            this.drawables = drawables;
            this.imgViewsOff = imgViewsOff;
            this.drawablesOff = drawablesOff;
        }

        @Override
        public int getCount() {
            return lists.size();
        }

        @Override
        public Object getItem(int pos) {
            return pos;
        }

        @Override
        public long getItemId(int pos) {
            return pos;
        }

        /**
         * Reuses convertView when one is given. Every field's text is set, but the logos and the
         * order badge are only updated during the FIELD_ADAORDERAN pass. Connection state comes
         * from the fragment's arrConnected, not from the row's FIELD_CONNECTED value.
         */
        @Override
        public View getView(int pos, View convertView, ViewGroup parent)
        {
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (convertView == null)
                convertView = inflater.inflate(layout, null);

            ImageView imgLogo, imgLogoOff;
            TextView lblAdaOrderan, lblBintangOrderan;
            HashMap<String, String> item = new HashMap();

            item = lists.get(pos);

            for (int i=0; i<views.length; i++)
            {
                TextView tmp = (TextView)convertView.findViewById(views[i]);
                tmp.setText(item.get(fields[i]));

                if (fields[i].equals(FIELD_ADAORDERAN))
                {
                    imgLogo = (ImageView)convertView.findViewById(R.id.imgLogo);
                    imgLogoOff = (ImageView)convertView.findViewById(R.id.imgLogoOff);
                    ImageView imgOrderan = (ImageView)convertView.findViewById(R.id.imgOrderan);
                    lblAdaOrderan = (TextView)convertView.findViewById(R.id.lblAdaOrderan);
                    lblBintangOrderan = (TextView)convertView.findViewById(R.id.lblBintangOrderan);

                    // Both images always get their drawables, and visibility decides which one
                    // shows. Example: with arrConnected[1] "1", imgLogo showing drawables[1] is
                    // visible and the off logo is hidden.
                    if (arrConnected[pos].equals("1"))
                    {
                        imgLogo.setImageDrawable(fragment.getResources().getDrawable(drawables[pos]));
                        imgLogoOff.setImageDrawable(fragment.getResources().getDrawable(drawablesOff[pos]));

                        imgLogo.setVisibility(View.VISIBLE);
                        imgLogoOff.setVisibility(View.INVISIBLE);
                    }
                    else
                    {
                        imgLogo.setImageDrawable(fragment.getResources().getDrawable(drawables[pos]));
                        imgLogoOff.setImageDrawable(fragment.getResources().getDrawable(drawablesOff[pos]));

                        imgLogo.setVisibility(View.INVISIBLE);
                        imgLogoOff.setVisibility(View.VISIBLE);
                    }


                    // The badge hides only when the trimmed AdaOrderan is exactly "0"; any other
                    // text, such as "3", shows imgOrderan and lblBintangOrderan.
                    if (item.get(fields[i]).trim().equals("0"))
                    {
                        imgOrderan.setVisibility(View.GONE);
                        lblBintangOrderan.setVisibility(View.GONE);
                    }
                    else
                    {
                        imgOrderan.setVisibility(View.VISIBLE);
                        lblBintangOrderan.setVisibility(View.VISIBLE);
                    }
                }

            }

            return convertView;
        }
    }


    private PopupWindow showPopupDropDown(final Activity context, View view_requestPopup,
                                          int layout,
                                          final interfacePopupDropDownListener listener)
    {

        LayoutInflater layoutInflater
                = (LayoutInflater)context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
        View popupView = layoutInflater.inflate(layout, null);

        final PopupWindow popupWindow = new PopupWindow(
                popupView,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // Being outside-touchable and focusable lets a tap outside the popup dismiss it.
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);


        // PopupWindow.setElevation exists only from API 21, hence the version check.
        if (Build.VERSION.SDK_INT >= 21) {
            popupWindow.setElevation(100);
        }

        popupWindow.showAsDropDown(view_requestPopup, 0, 0);

        TextView lblSubMenuKodeCabang = (TextView) popupView.findViewById(R.id.lblSubMenuKodeCabang);
        TextView lblSubMenuSinkronStok = (TextView) popupView.findViewById(R.id.lblSubMenuSinkronStok);

        lblSubMenuKodeCabang.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The listener runs before the popup is dismissed, for both menu items.
                listener.mnuKodeCabang();
                popupWindow.dismiss();
            }
        });

        lblSubMenuSinkronStok.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                listener.mnuSinkronStok();
                popupWindow.dismiss();
            }
        });


        return popupWindow;
    }



    //--- event handler untuk popup dropdown ini //
    private interface interfacePopupDropDownListener
    {
        /**
         * Callbacks for the two dropdown entries, implemented in onCreateView's overflow click
         * handler.
         */
        void mnuKodeCabang();
        void mnuSinkronStok();
    }



    private void dialogKodeCabang(Activity act)
    {
        // Shown as a full-width bottom sheet; its Spinner lists the branch codes from
        // MainActivity.strKodeCabang.
        final BottomSheetDialog btmshtKodeCabang = new BottomSheetDialog(act);
        btmshtKodeCabang.requestWindowFeature(Window.FEATURE_NO_TITLE);
        btmshtKodeCabang.setContentView(R.layout.popup_marketplace_kodecabang);

        int width = act.getResources().getDisplayMetrics().widthPixels;
        btmshtKodeCabang.getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        btmshtKodeCabang.show();

        final Spinner cmbKodeCabang = (Spinner) btmshtKodeCabang.findViewById(R.id.cmbKodeCabang);
        final TextView btnSimpan = (TextView) btmshtKodeCabang.findViewById(R.id.btnSimpan);

        String[] kodeCabangTemp;
        // Codes are separated by "<sep>". With several codes, a blank entry is put first:
        // "A<sep>B" gives ["", "A", "B"]. With a single code, the options are a blank and that
        // code.
        String[] kodeCabangAsli = kodeCabangTemp = MainActivity.strKodeCabang.split("<sep>");
        if(kodeCabangAsli.length > 1)
        {
            kodeCabangTemp = ("<sep>"+MainActivity.strKodeCabang).split("<sep>");
        }
        else
        {
            kodeCabangTemp = new String[]{"", kodeCabangAsli[0]};
        }

        final String[] kodeCabangArr = kodeCabangTemp;
        cmbKodeCabang.setAdapter(new ArrayAdapter(getActivity(), android.R.layout.simple_spinner_dropdown_item, kodeCabangArr));
        // Defaults to the first (blank) entry, then moves to the entry equal to the current
        // MP_StokDariKodeCabang if one exists.
        cmbKodeCabang.setSelection(0);
        for (int i=0;i<kodeCabangArr.length;i++)
        {
            if (kodeCabangArr[i].equals(GlobalVars.MP_StokDariKodeCabang))
            {
                cmbKodeCabang.setSelection(i);
                break;
            }
        }



        btnSimpan.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The sheet closes before the save, and the selected code, which may be blank, is
                // sent by a background task.
                btmshtKodeCabang.dismiss();

                String kode_cabang = kodeCabangArr[cmbKodeCabang.getSelectedItemPosition()];
                new BACKGROUNDCLOUD_UpdateMarketplaceKodeCabang(kode_cabang).execute();
            }
        });

    }

    /**
     * Sends the chosen branch code with Page MP_UPDATEKODECABANG. hitURL's result is not read, so
     * onPostExecute stores the code in GlobalVars.MP_StokDariKodeCabang whatever the server
     * answers.
     */
    class BACKGROUNDCLOUD_UpdateMarketplaceKodeCabang extends CoroutinesAsyncTask<String, String, String> {

        String sEmail = Utils.BacaSetting(getActivity(), "Email");

        String kodeCabang = "";

        BACKGROUNDCLOUD_UpdateMarketplaceKodeCabang(String kodeCabang) {
            Log.e("MP_UpdateKodeCabang", "kodeCabang: "+kodeCabang);
            this.kodeCabang = kodeCabang;
        }

        @Override
        public void onPreExecute()
        {
            super.onPreExecute();
        }

        @Override
        public String doInBackground(String... strings)
        {
            final HTTPConn httpConn = new HTTPConn();
            final HashMap params = new HashMap();
            params.put("Page", "MP_UPDATEKODECABANG");
            params.put("Email", sEmail);
            params.put("KodeCabang", kodeCabang);

            httpConn.hitURL(GlobalVars.urlCloud, params);

            return null;
        } // doInBackground

        @Override
        public void onPostExecute(String params)
        {
            // Once this is set, reopening onCreateView no longer opens the branch picker on its
            // own, unless the code saved is blank.
            GlobalVars.MP_StokDariKodeCabang = kodeCabang;
        } // end onPostExecute

    }
}

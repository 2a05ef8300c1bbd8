/*
 * Lets the user register a shop domain for the GlobalVars.MP_Toped platform and keeps the result
 * in the local tbmarketplace table. On start, BacaShopName loads the stored ShopName and Status
 * rows into mp_shopname and mp_status. The send button starts BACKGROUNDCLOUD_Regis only when the
 * typed name differs from mp_shopname. That task posts the name, saved email and current status to
 * GlobalVars.urlCloud. On an "OK:" reply it rewrites both rows, returns them to the caller in a
 * RESULT_OK intent and closes the screen.
 */
package com.dorvaza.enota;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.dorvaza.enota.mod.CoroutinesAsyncTask;
import com.dorvaza.enota.mod.DBHelper;
import com.dorvaza.enota.mod.GlobalVars;
import com.dorvaza.enota.mod.HTTPConn;
import com.dorvaza.enota.mod.Utils;

import java.util.HashMap;

public class Marketplace_Regis_Toped extends AppCompatActivity  {
    EditText txtDomainToko;
    TextView btnKirim,btnLoading;
    ProgressBar progressBar;
    String mp_shopname = "";
    String mp_status = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.pemisahCurrency();
        Utils.BacaSettingUmum(Marketplace_Regis_Toped.this);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowCustomEnabled(true);
        setContentView(R.layout.activity_marketplace_regis_toped);
        txtDomainToko = findViewById(R.id.txtDomainToko);
        btnKirim = findViewById(R.id.btnKirim);
        btnLoading = findViewById(R.id.btnLoading);
        progressBar = findViewById(R.id.progressBar);
        btnKirim.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String shopname = txtDomainToko.getText().toString();
                // An empty field only shows a toast; a lone space is not empty and goes on to the
                // comparison below.
                if (shopname.isEmpty()) {
                    Toast.makeText(Marketplace_Regis_Toped.this, getResources().getString(R.string.belumdiisi_domaintoko), Toast.LENGTH_SHORT).show();
                } else {
                    // A request goes out only when the typed name differs from the stored one.
                    // With mp_shopname "abc", typing "abc" sends nothing and "abcd" starts a new
                    // task; on first use mp_shopname is "" so any non-empty name is sent.
                    if (!shopname.equals(mp_shopname)){
                        BACKGROUNDCLOUD_Regis regis = new BACKGROUNDCLOUD_Regis();
                        regis.execute(new String[0]);
                    }else{
                        // sudah dikirim
                        if (mp_status.equals("A") || mp_status.equals("U")){
                            // Same name with status A or U only repeats the already-sent message;
                            // any other status, including the empty default, makes the click do
                            // nothing visible.
                            Toast.makeText(Marketplace_Regis_Toped.this, getResources().getString(R.string.marketplace_regis_sudahkirim), Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        });
        // Runs after the views are bound because it writes into txtDomainToko.
        BacaShopName();
    } // end onCreate

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Reads every tbmarketplace row for the platform as a key/value pair: ShopName sets
     * mp_shopname, Status sets mp_status, and other keys are ignored. With no rows the field stays
     * empty and both members keep their previous values.
     */
    void BacaShopName() {
        DBHelper mydb = new DBHelper(this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
        SQLiteDatabase myDB = mydb.getWritableDatabase();
        txtDomainToko.setText("");
        Cursor cursor = myDB.rawQuery("SELECT * FROM tbmarketplace WHERE Platform='" + GlobalVars.MP_Toped + "'", null);
        if (cursor != null & cursor.moveToFirst()) {
            do {
                String mkey = cursor.getString(cursor.getColumnIndexOrThrow("mKey"));
                String mval = cursor.getString(cursor.getColumnIndexOrThrow("mValue"));
                if (mkey.equals("ShopName")) {
                    mp_shopname = mval;
                }else if (mkey.equals("Status")) {
                    mp_status = mval;
                }
                // Set after every row, so the field ends with the last ShopName seen.
                txtDomainToko.setText(mp_shopname);
            } while (cursor.moveToNext());
        }
        cursor.close();
    }

    /**
     * One-shot registration request, built anew on each qualifying click. Its outcome travels
     * through the res and bOK fields rather than the return value, and onPostExecute reads both.
     */
    class BACKGROUNDCLOUD_Regis extends CoroutinesAsyncTask<String, String, String> {
        String res;
        boolean bOK = false;
        String savedEmail = Utils.BacaSetting(Marketplace_Regis_Toped.this, "Email");

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // Hiding the send button while the request runs stops a second click from starting
            // another task.
            btnKirim.setVisibility(View.INVISIBLE);
            btnLoading.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public String doInBackground(String... urls) {
            HashMap<String, String> postDataParams;
            postDataParams = new HashMap<String, String>();
            postDataParams.put("Page", "MP_TOPED_REGIS");
            postDataParams.put("Email", savedEmail);
            postDataParams.put("Platform", GlobalVars.MP_Toped);
            postDataParams.put("ShopName", txtDomainToko.getText().toString());
            // Sends whatever mp_status holds, which is "" until a stored or returned status
            // exists.
            postDataParams.put("Status", mp_status);
            // The body runs exactly once, so there is a single attempt; bOK becomes true only for
            // a reply starting with "OK:".
            for (int i=0;i<1;i++){
                HTTPConn c = new HTTPConn();
                res = c.hitURL(GlobalVars.urlCloud, postDataParams);
                Log.e("res", res);
                if (!res.isEmpty()) {
                    if (res.startsWith("OK:")) {
                        bOK = true;
                        break;
                    }
                }

            }
            return null;
        }

        @Override
        public void onPostExecute(String result) {
            if (bOK) {
                // Drops the three-character "OK:" prefix and splits on the separator:
                // "OK:myshop~~~@@@~~~A" gives mp_shopname "myshop" and mp_status "A".
                String[] arrTmp = res.substring(3).split("~~~@@@~~~");
                mp_shopname = arrTmp[0];
                // A reply without the separator yields one element, so index 1 throws, the
                // exception is swallowed, and mp_status keeps its earlier value.
                try{
                    mp_status = arrTmp[1];
                }catch (Exception ex){}
                // A third element, when present, is only logged.
                try{
                    Log.e("Marketplace_Regis_Toped","arrTmp[2]: "+arrTmp[2]);
                }catch (Exception ex){}
                //**** SIMPAN
                DBHelper mydb = new DBHelper(Marketplace_Regis_Toped.this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
                SQLiteDatabase myDB = mydb.getWritableDatabase();
                // Deleting both keys before inserting leaves exactly one ShopName row and one
                // Status row for the platform.
                myDB.execSQL("DELETE FROM tbmarketplace WHERE Platform='" + GlobalVars.MP_Toped + "' AND mKey='ShopName'");
                myDB.execSQL("DELETE FROM tbmarketplace WHERE Platform='" + GlobalVars.MP_Toped + "' AND mKey='Status'");
                // The shop name passes through Utils.valid before being concatenated, while the
                // status is given as a bound argument.
                myDB.execSQL("INSERT INTO tbmarketplace VALUES('" + GlobalVars.MP_Toped + "','ShopName'" + ",'" + Utils.valid(mp_shopname) + "')");
                myDB.execSQL("INSERT INTO tbmarketplace VALUES('" + GlobalVars.MP_Toped + "','Status'" + ",?)", new Object[]{mp_status});
                Toast.makeText(Marketplace_Regis_Toped.this, getResources().getString(R.string.marketplace_regis_terkirim), Toast.LENGTH_LONG).show();
                ////****** kirim balik ke berupa return
                Intent balikIntent = new Intent();
                balikIntent.putExtra("_platform",GlobalVars.MP_Toped);
                balikIntent.putExtra("_shopname",mp_shopname);
                balikIntent.putExtra("_status",mp_status);
                // The caller receives platform, shop name and status under the extras _platform,
                // _shopname and _status.
                setResult(RESULT_OK,balikIntent);
                finish();
            } else {
                // Replies other than these codes show no message, and ERR_PLATFORM is matched but
                // also shows nothing; the stored values stay unchanged.
                if (res.equals("ERR_SAVE")) {
                    Toast.makeText(Marketplace_Regis_Toped.this, getResources().getString(R.string.web_simpangagal), Toast.LENGTH_LONG).show();
                } else if (res.equals("ERR_WAITING")) {
                    Toast.makeText(Marketplace_Regis_Toped.this, getResources().getString(R.string.marketplace_regis_sudahkirim), Toast.LENGTH_LONG).show();
                } else if (res.equals("ERR_PLATFORM")) {
                }
            }
            // Restored in both branches so the button works again after a failed attempt.
            btnKirim.setVisibility(View.VISIBLE);
            btnLoading.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.INVISIBLE);
        }
    }

}

/*
 * Starts Shopee store registration in the browser and receives the return deep link. The button
 * opens the registration page with the user's email and the platform name. onNewIntent handles the
 * callback: it stores its sid as the Shopee ShopID, marks Shopee as an active marketplace, and
 * opens the order list.
 */
package com.dorvaza.enota;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.dorvaza.enota.mod.DBHelper;
import com.dorvaza.enota.mod.GlobalVars;
import com.dorvaza.enota.mod.Utils;

public class Marketplace_Regis_Shopee extends AppCompatActivity {

    //active activity
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.pemisahCurrency();
        Utils.BacaSettingUmum(this);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowCustomEnabled(true);

        setContentView(R.layout.activity_marketplace_regis_shopee);
        btnMulai = (TextView) findViewById(R.id.btnMulai);

        btnMulai.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                String link = GlobalVars.link_marketplace_shopee_mulai;

                String sEmail = Utils.BacaSetting(Marketplace_Regis_Shopee.this,"Email");


                // Appending the email and platform as query parameters lets the builder encode
                // them.
                Uri.Builder builder2 = Uri.parse(link).buildUpon();

                builder2.appendQueryParameter("Email", sEmail);
                builder2.appendQueryParameter("Platform", "Shopee");
                String stringURL = builder2.build().toString();



                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(stringURL));
                startActivity(intent);
            }

        });


    }

    TextView btnMulai;



    /**
     * Static, so other screens can see that a registration has just completed.
     */
    public static boolean bBaruRegis = false;
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        final Uri mVerifier = intent.getData();

        // Intents without data are ignored and leave the screen open.
        if (mVerifier != null) {


            //simpan shop id ke dalam db
            DBHelper dbHelper = new DBHelper(this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
            SQLiteDatabase db = dbHelper.getWritableDatabase();

            // Deleting before inserting keeps a single Shopee ShopID row. The insert fills the
            // table's three columns in order: platform, the key 'ShopID', and the sid value.
            db.execSQL("DELETE FROM tbmarketplace WHERE Platform=? AND mKey='ShopID'", new Object[]{GlobalVars.MP_Shopee});
            db.execSQL("INSERT INTO tbmarketplace VALUES(?,'ShopID',?)", new Object[]{GlobalVars.MP_Shopee, mVerifier.getQueryParameter("sid")});

            bBaruRegis = true;
            Marketplace.sudahRefreshTokenShopee = 1;


            // Entries are stored wrapped in pipes, and the contains check keeps Shopee from being
            // added twice.
            if (!GlobalVars.MP_Aktif.contains("|"+GlobalVars.MP_Shopee+"|")) GlobalVars.MP_Aktif.add("|"+GlobalVars.MP_Shopee+"|");
            //goto listpesanan
            Intent i = new Intent(Marketplace_Regis_Shopee.this, Marketplace_ListPesanan.class);
            // The platform comes from the callback's own _platform parameter, not from a constant.
            i.putExtra("_platform", mVerifier.getQueryParameter("_platform"));
            i.putExtra("_pos_notifadaorderan", 1);

            startActivity(i);

            // Finishing means Back from the order list does not return to this screen.
            finish();

        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id==android.R.id.home) {
            onBackPressed();
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


}

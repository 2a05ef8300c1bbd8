/*
 * Shows a marketplace shipping label, passed in as HTML, in a WebView and prints it on request.
 * When the print button is pressed, the page goes to the system print service on A6 media with no
 * margins. Each invoice number in the shared list
 * Marketplace_ListPesanan_Fragment.arrInvCetakLabelSekaligus is then marked as printed by setting
 * CetakLabel to 1 in the JSON kept in the _mp_ column of tbjual. In single mode onCreate appends
 * the intent's one invoice number to that list; in batch mode (_sekaligus true) the list is used
 * as the caller left it.
 */
package com.dorvaza.enota;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.dorvaza.enota.mod.DBHelper;
import com.dorvaza.enota.mod.GlobalVars;
import com.dorvaza.enota.mod.Utils;

import org.json.JSONObject;

public class Marketplace_CetakLabel extends AppCompatActivity {
    /**
     * _html is the label markup from the intent, which onCreate edits before loading when the
     * platform is Tokopedia.
     */
    String _platform, _noInvoice, _html;
    TextView btnCetak;
    boolean _sekaligus = false;
    WebView webView;

    /**
     * Static, so its value is shared across instances and outlives this activity; reset to false
     * on every onCreate and set to true each time the print button is pressed.
     */
    public static boolean bTEKANCETAK =false;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Utils.pemisahCurrency();
        Utils.BacaSettingUmum(Marketplace_CetakLabel.this);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowCustomEnabled(true);

        bTEKANCETAK = false;
        Intent i = getIntent();
        _platform = i.getStringExtra("_platform");
        _html = i.getStringExtra("_html");
        _sekaligus = i.getBooleanExtra("_sekaligus",false);
        // Only single mode reads an invoice number, so in batch mode _noInvoice stays null and
        // nothing is added to the shared list here.
        if (!_sekaligus) {
            _noInvoice = i.getStringExtra("_noInvoice");
            //Menambahkan InvoiceCetakLabel
            Marketplace_ListPesanan_Fragment.arrInvCetakLabelSekaligus.add(_noInvoice);
        }

        // The replace calls only act on an exact text match; HTML without that button markup or
        // without a closing head tag passes through unchanged. _platform must be non-null because
        // equals is called on it.
        if (_platform.equals(GlobalVars.MP_Toped)) { //Jika Tokopedia, hilangkan Button cetak
            _html = _html.replace("<button id=\"PrintBtn\" class=\"print_button\">Cetak</button>","");
            _html = _html.replace("</head>","<meta name=\"viewport\" content=\"initial-scale=1, maximum-scale=1,minimum-scale=1\"></head>");
        }

        // Short platform codes are mapped to display names for the title; any other code is shown
        // as it is.
        if (_platform.equals(GlobalVars.MP_Toped))
            setTitle(GlobalVars.MP_Tokopedia);
        else if (_platform.equals(GlobalVars.MP_BL))
            setTitle(GlobalVars.MP_Bukalapak);
        else
            setTitle(_platform);


        setContentView(R.layout.activity_marketplace_cetaklabel);
        webView = findViewById(R.id.webView);
        btnCetak = findViewById(R.id.btnCetak);

        WebSettings webSettings = webView.getSettings();
        // JavaScript is enabled so that scripts inside the label page can run.
        webSettings.setJavaScriptEnabled(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setBuiltInZoomControls(true);

        try {
            // The encoding is given as UTF-8 so non-ASCII label text is decoded correctly.
            webView.loadDataWithBaseURL(null, _html, "text/html", "UTF-8", null);
        } catch (Exception e) {
            Log.e("MP_CetakLabel", "ERROR: " + e.getMessage());
        }

        btnCetak.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bTEKANCETAK = true;
                // The print dialog opens without blocking, so the database marking below runs
                // whether or not the user finishes printing.
                createWebPrintJob(webView);

                DBHelper dbh = new DBHelper(Marketplace_CetakLabel.this,
                        GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
                SQLiteDatabase db = dbh.getWritableDatabase();
                // Example: an _mp_ value of {"a":1} is rewritten as {"a":1,"CetakLabel":1}. A
                // missing row is skipped, and an unparseable or null value raises an exception
                // that the empty catch swallows, leaving that row unchanged.
                for (int i=0;i<Marketplace_ListPesanan_Fragment.arrInvCetakLabelSekaligus.size();i++) {
                    Cursor rs = db.rawQuery("SELECT _mp_ FROM tbjual WHERE NoNota=?",
                            new String[]{Marketplace_ListPesanan_Fragment.arrInvCetakLabelSekaligus.get(i)});
                    if (rs != null)
                        if (rs.moveToFirst()) {
                            try {
                                String data_mp = rs.getString(rs.getColumnIndexOrThrow("_mp_"));
                                JSONObject jObject = new JSONObject(data_mp);
                                jObject.put("CetakLabel", 1);
                                ContentValues values = new ContentValues();
                                values.put("_mp_", jObject.toString());
                                db.update("tbjual", values, "NoNota=?",
                                        new String[]{Marketplace_ListPesanan_Fragment.arrInvCetakLabelSekaligus.get(i)});
                                // Only single mode flags the detail screen's SudahCetak, because
                                // in batch mode there is no single order behind it.
                                if (!_sekaligus)
                                    Marketplace_DetailPesanan.SudahCetak = 1;
                            } catch (Exception e) {
                            }
                        }
                    rs.close();
                }
            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The same job name, built from the app name and the label-printing string, is given to both
     * the print job and the WebView's document adapter; A6 with no margins is passed as the job's
     * starting attributes.
     */
    private void createWebPrintJob(WebView webView) {
        PrintManager printManager = (PrintManager) this
                .getSystemService(PRINT_SERVICE);
        String cetakan = getString(R.string.app_name) + " " + getResources().getString(R.string.marketplace_orderan_cetaklabel);
        printManager.print(cetakan, webView.createPrintDocumentAdapter(cetakan),
                new PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A6)
                        .setMinMargins(PrintAttributes.Margins.NO_MARGINS).build());

    }


}

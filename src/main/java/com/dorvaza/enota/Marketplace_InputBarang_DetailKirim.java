/*
 * Edits a product's shipping weight and its width, length and height. onCreate fills the four
 * fields from the string extras sBerat, sLebar, sPanjang and sTinggi. Tapping a caption moves
 * focus to its field, and a unit suffix (gram for weight, cm for the rest) is shown beside a field
 * only while that field holds text. The OK menu item returns the four current texts under the same
 * extra keys with RESULT_OK. All four extras must be present, since isEmpty is called on each
 * without a null check.
 */
package com.dorvaza.enota;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.dorvaza.enota.mod.Utils;

public class Marketplace_InputBarang_DetailKirim extends AppCompatActivity {
    /**
     * Weight, width, length and height inputs, in that order.
     */
    EditText txtBerat, txtLebar, txtPanjang, txtTinggi;
    /**
     * Captions that act as tap targets, plus the unit suffix labels that appear beside the inputs.
     */
    TextView lblBerat,lblLebar,lblPanjang,lblTinggi,lblgram,lblcmlebar,lblcmpanjang,lblcmtinggi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Utils.pemisahCurrency();
        Utils.BacaSettingUmum(Marketplace_InputBarang_DetailKirim.this);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowCustomEnabled(true);

        setContentView(R.layout.activity_marketplace_inputbarang_detailkirim);

        lblBerat = (TextView) findViewById(R.id.lblBerat);
        lblLebar = (TextView) findViewById(R.id.lblLebar);
        lblPanjang = (TextView) findViewById(R.id.lblPanjang);
        lblTinggi = (TextView) findViewById(R.id.lblTinggi);
        lblgram = (TextView) findViewById(R.id.lblgram);
        lblcmlebar = (TextView) findViewById(R.id.lblcmlebar);
        lblcmpanjang = (TextView) findViewById(R.id.lblcmpanjang);
        lblcmtinggi = (TextView) findViewById(R.id.lblcmtinggi);
        txtBerat = (EditText) findViewById(R.id.txtBerat);
        txtLebar = (EditText) findViewById(R.id.txtLebar);
        txtPanjang = (EditText) findViewById(R.id.txtPanjang);
        txtTinggi = (EditText) findViewById(R.id.txtTinggi);
        Intent i = getIntent();
        String aBerat = i.getStringExtra("sBerat");
        String aLebar = i.getStringExtra("sLebar");
        String aPanjang = i.getStringExtra("sPanjang");
        String aTinggi = i.getStringExtra("sTinggi");
        // The text watchers are attached only further down, so setting prefilled text here does
        // not fire them; that is why each suffix is set explicitly. An empty extra leaves both the
        // field and its suffix as the layout defines them.
        if (!aBerat.isEmpty()) {
            txtBerat.setText(aBerat);
            lblgram.setText(getResources().getString(R.string.marketplace_gr));
        }
        if (!aLebar.isEmpty()) {
            txtLebar.setText(aLebar);
            lblcmlebar.setText(getResources().getString(R.string.marketplace_cm));
        }
        if (!aPanjang.isEmpty()) {
            txtPanjang.setText(aPanjang);
            lblcmpanjang.setText(getResources().getString(R.string.marketplace_cm));
        }
        if (!aTinggi.isEmpty()) {
            txtTinggi.setText(aTinggi);
            lblcmtinggi.setText(getResources().getString(R.string.marketplace_cm));
        }

        // Tapping the caption gives focus to its field, so the small input is easier to reach.
        lblBerat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                txtBerat.requestFocus();
            }
        });
        // The suffix follows the field on every change. For example, typing "5" shows the gram
        // suffix, and deleting it blanks the suffix again.
        txtBerat.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                if (charSequence.toString().isEmpty())
                    lblgram.setText("");
                else
                    lblgram.setText(getResources().getString(R.string.marketplace_gr));
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        // Same focus behaviour as for weight, here for width.
        lblLebar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                txtLebar.requestFocus();
            }
        });
        // Width suffix follows the field, shown only while the field holds text.
        txtLebar.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                if (charSequence.toString().isEmpty())
                    lblcmlebar.setText("");
                else
                    lblcmlebar.setText(getResources().getString(R.string.marketplace_cm));
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        // Caption tap focuses the length field.
        lblPanjang.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                txtPanjang.requestFocus();
            }
        });
        // Length suffix follows the field, as for width.
        txtPanjang.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                if (charSequence.toString().isEmpty())
                    lblcmpanjang.setText("");
                else
                    lblcmpanjang.setText(getResources().getString(R.string.marketplace_cm));
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        // Caption tap focuses the height field.
        lblTinggi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                txtTinggi.requestFocus();
            }
        });
        // Height suffix follows the field, as for width and length.
        txtTinggi.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                if (charSequence.toString().isEmpty())
                    lblcmtinggi.setText("");
                else
                    lblcmtinggi.setText(getResources().getString(R.string.marketplace_cm));
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The okonly menu supplies the mnuOK item handled below.
        getMenuInflater().inflate(R.menu.okonly, menu);


        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Leaving through the home button sets no result here, so the caller does not
                // receive the edited values.
                onBackPressed();
                finish();
                return true;
            case R.id.mnuOK:
                if (txtBerat.getText().toString().isEmpty()) {

                }
                // All four values go back as the raw strings typed, including empty ones, with no
                // numeric parsing.
                Intent returnIntent = new Intent();
                returnIntent.putExtra("sBerat", txtBerat.getText().toString());
                returnIntent.putExtra("sLebar", txtLebar.getText().toString());
                returnIntent.putExtra("sPanjang", txtPanjang.getText().toString());
                returnIntent.putExtra("sTinggi", txtTinggi.getText().toString());
                setResult(RESULT_OK, returnIntent);
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

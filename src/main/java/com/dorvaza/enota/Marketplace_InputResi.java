/*
 * Takes a shipping receipt number for a marketplace order, typed or scanned with
 * BarcodeCaptureActivity. On confirm, it sends the number, the order id and
 * GlobalVars.toped_orderstatus_ordershipment to Utils.BACKGROUNDCLOUD_UpdateOrderStatus. The
 * response is parsed only when _platform is Tokopedia. A non-empty header error_code shows a
 * toast, and a data value matching GlobalVars.res_success returns the order details with
 * RESULT_OK. Scanning first passes the camera permission check; if permission is granted later,
 * onRequestPermissionsResult opens the scanner for request code 1.
 */
package com.dorvaza.enota;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.dorvaza.enota.mod.GlobalVars;
import com.dorvaza.enota.mod.Utils;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.common.api.CommonStatusCodes;

import org.json.JSONObject;

public class Marketplace_InputResi extends AppCompatActivity {
    EditText txtNoResi;
    ImageView imgBarcode;
    TextView btnKonfirmasi;
    String _platform,_idOrder;
    /**
     * _position comes from the caller and is handed back unchanged on success; minchar and maxchar
     * bound the accepted receipt length, both inclusive.
     */
    int _position,
            minchar = 8,
            maxchar = 17;
    ActivityResultLauncher<Intent> resultLauncherBarcodeCapture;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Utils.pemisahCurrency();
        Utils.BacaSettingUmum(Marketplace_InputResi.this);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowCustomEnabled(true);
        setContentView(R.layout.activity_marketplace_inputresi);

        Intent i = getIntent();
        _platform = i.getStringExtra("_platform");
        _idOrder = i.getStringExtra("_idOrder");
        _position = i.getIntExtra("_position",0);

        txtNoResi = (EditText) findViewById(R.id.txtNoResi);
        imgBarcode = (ImageView) findViewById(R.id.imgBarcode);
        btnKonfirmasi = (TextView) findViewById(R.id.btnKonfirmasi);

        imgBarcode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // If the permission helper returns false, nothing opens here; a later grant
                // reaches onRequestPermissionsResult instead.
                if (Utils.enableRuntimePermissionToAccessCamera(Marketplace_InputResi.this))
                    TampilCameraScanBarcode();
            }
        });
        btnKonfirmasi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String sNoResi = txtNoResi.getText().toString().trim();
                // The length is checked after trimming. For example, "  AB1234567 " becomes 9
                // characters and is accepted, while a 7-character number gets the min/max toast
                // and is not sent.
                if (sNoResi.length()>=minchar && sNoResi.length()<=maxchar) {
                    Log.e("MP_InputResi", "idOder: "+_idOrder +" --- No Resi: "+sNoResi+" --- OrderStatus: "+GlobalVars.toped_orderstatus_ordershipment);
                    // The platform argument is always MP_Toped whatever _platform holds, and the
                    // status number is turned into a string by concatenating it with an empty
                    // string.
                    new Utils.BACKGROUNDCLOUD_UpdateOrderStatus(
                            Marketplace_InputResi.this,
                            GlobalVars.MP_Toped,_idOrder,""+GlobalVars.toped_orderstatus_ordershipment,
                            sNoResi,
                            new Utils.InterfaceDone() {
                                @Override
                                public void onDone(String sHasil1, String sHasil2, String sHasil3) {
                            String sError = "";
                            // For any other platform the response is ignored and the screen stays
                            // open.
                            if (_platform.equals(GlobalVars.MP_Toped)) { //Jika dari toped
                                try {
                                    JSONObject jObject = new JSONObject(sHasil1);
                                    JSONObject header = jObject.getJSONObject("header");
                                    String sErrorCode = "";
                                    // If the header has no error_code, getString throws and
                                    // sErrorCode stays empty, so the response counts as
                                    // error-free. If reason or messages is missing, sError stays
                                    // empty and the toast shows only "Error: ".
                                    try {
                                        sErrorCode = header.getString("error_code");
                                        header.getString("reason");
                                        sError = header.getString("messages");
                                    } catch (Exception e) {
                                    }
                                    if (!sErrorCode.isEmpty()) {
                                        Toast.makeText(Marketplace_InputResi.this, "Error: " + sError, Toast.LENGTH_LONG).show();
                                    } else {
                                        String sData = jObject.getString("data");
                                        // The data value is lowercased before comparison; any
                                        // other value leaves the screen open with no message.
                                        if (sData.toLowerCase().equals(GlobalVars.res_success)) {
                                            try {
                                                Intent returnIntent = new Intent();
                                                returnIntent.putExtra("_noResi", sNoResi);
                                                // _tolak -1 and _action ACTION_INPUTRESI tell the
                                                // caller which action produced this result, and
                                                // _position identifies the row to update.
                                                returnIntent.putExtra("_tolak", -1);
                                                returnIntent.putExtra("_action", GlobalVars.ACTION_INPUTRESI);
                                                returnIntent.putExtra("_idOrder", _idOrder);
                                                Log.e("MP_InputResi", "_position: "+_position);
                                                returnIntent.putExtra("_position", _position);
                                                setResult(RESULT_OK, returnIntent);
                                                finish();
                                            } catch (Exception e) {
                                                Log.e("MP_InputResi", "ERROR_2: " + e.getMessage());
                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                    // JSON that fails to parse, or lacks header or data, is only
                                    // logged, and the screen stays open.
                                    Log.e("MP_InputResi", "ERROR_1: " + e.getMessage());
                                }
                            }
                        }
                    }
            ).execute();
                } else
                    Toast.makeText(Marketplace_InputResi.this,
                            Marketplace_InputResi.this.getResources().getString(R.string.marketplace_inputresi_isinoresi_minmax),
                            Toast.LENGTH_LONG).show();
            }
        });

        // Registered in onCreate because the Activity Result API requires registration before the
        // activity is started.
        resultLauncherBarcodeCapture = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        if (result.getResultCode() == CommonStatusCodes.SUCCESS) {
                            Intent intent = result.getData();
                            if (intent!=null) {
                                // The scanned raw value replaces the field text, and the cursor
                                // moves to the end so the user can check or edit it before
                                // confirming.
                                Barcode barcode = intent.getParcelableExtra("Barcode");
                                txtNoResi.setText(barcode.rawValue);
                                try {
                                    txtNoResi.requestFocus();
                                    txtNoResi.setSelection(txtNoResi.getText().length());
                                } catch (Exception e) {
                                }

                            }
                        }
                    }
                });
    }

    /**
     * Opens the scanner through the launcher, so its result comes back to the callback registered
     * in onCreate.
     */
    private void TampilCameraScanBarcode() {
        Intent intent = new Intent(Marketplace_InputResi.this, BarcodeCaptureActivity.class);
        resultLauncherBarcodeCapture.launch(intent);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                this.finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            // When the request is granted, the scan that the permission request interrupted is
            // opened now.
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length>0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    TampilCameraScanBarcode();
                }
                return;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}

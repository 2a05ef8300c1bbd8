/*
 * Edits the saved email and password. onCreate loads the stored Email, Passwd, Username and
 * KodeCabang values through Utils.BacaSetting and fills the fields. The OK menu item checks the
 * input and then either saves locally with Utils.SimpanSetting and closes, or, when a Username is
 * stored, runs BACKGROUNDCLOUD_UbahEmailPasswd to post the change to GlobalVars.urlCloud. In that
 * case it saves locally only when the server reply starts with "OK". A non-empty password with a
 * changed email first goes through Utils.Verifikasi, and its listener continues on the same
 * save-or-upload path.
 */
package com.dorvaza.enota;

import android.os.Bundle;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.dorvaza.enota.mod.CoroutinesAsyncTask;
import com.dorvaza.enota.mod.GlobalVars;
import com.dorvaza.enota.mod.HTTPConn;
import com.dorvaza.enota.mod.Utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;

public class Password extends AppCompatActivity {

    EditText txtEmail, txtPasswd, txtKonfirmasi;
    TextView lblError;
    /**
     * These hold the values as loaded when the screen opened. They decide whether the email
     * changed, and they are sent to the server as the old values.
     */
    String prevEmail, prevPasswd;
    /**
     * Read once in onCreate. An empty sUsername means changes are only stored locally and no
     * server request is made.
     */
    String sKodeCabang, sUsername;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Setting up Toolbar Customized
        ActionBar aB = getSupportActionBar();
        aB.setDisplayHomeAsUpEnabled(true);
        aB.setDisplayShowCustomEnabled(true);

        setContentView(R.layout.activity_passwd);

        txtEmail = (EditText) findViewById(R.id.txtEmail);
        txtPasswd = (EditText) findViewById(R.id.txtPasswd);
        txtKonfirmasi = (EditText) findViewById(R.id.txtKonfirmasi);
        lblError = (TextView) findViewById(R.id.lblError);

        prevEmail = Utils.BacaSetting(Password.this, "Email");
        prevPasswd = Utils.BacaSetting(Password.this, "Passwd");
        txtEmail.setText(prevEmail);
        txtPasswd.setText(prevPasswd);
        // The confirmation is prefilled with the stored password, so opening the screen and
        // pressing OK without edits passes the equality check.
        txtKonfirmasi.setText(txtPasswd.getText().toString());

        sUsername = Utils.BacaSetting(Password.this, "Username");
        sKodeCabang = Utils.BacaSetting(Password.this, "KodeCabang");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.okonly, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                finish();
                return true;
            case R.id.mnuOK:
                // These trimmed values drive the checks and the local saves. The background task
                // reads the fields again itself when it is constructed.
                String nowEmail = txtEmail.getText().toString().trim();
                String nowPasswd = txtPasswd.getText().toString().trim();
                String nowKonfirmasi = txtKonfirmasi.getText().toString().trim();

                // Both fields must match, even when both are empty. Returning false keeps the
                // screen open with focus on the confirmation field.
                if (!nowKonfirmasi.equals(nowPasswd)) {
                    Toast.makeText(Password.this, getResources().getString(R.string.password_konfirmasi_harussama), Toast.LENGTH_LONG).show();
                    txtKonfirmasi.requestFocus();
                    return false;
                }

                // An empty password skips the email requirement and the verification, and the
                // local save stores Passwd as an empty string.
                if (!nowPasswd.isEmpty()) {
                    if (nowEmail.equals("")) {
                        Toast.makeText(Password.this, getResources().getString(R.string.password_emailrecovery_belumisi), Toast.LENGTH_LONG).show();
                        txtEmail.requestFocus();
                        return false;
                    }

                    // Verification runs only when the email differs from the one loaded at open.
                    // The code input is the new email, the current date as yyyy-MM-dd and the
                    // password joined together, so the same inputs on another day give a different
                    // string.
                    if (!nowEmail.equals(prevEmail)) {
                        Calendar now = Calendar.getInstance();
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                        String tglSkrg = sdf.format(now.getTime());

                        Utils.Verifikasi(Password.this, nowEmail, Utils.generateKodeVerifikasi(nowEmail + tglSkrg + nowPasswd), new Utils.Listener() {
                            @Override
                            public void onReturnValue(boolean bSuccess) {
                                // Same save-or-upload choice as the unchanged-email branch below,
                                // made only once the listener is called.
                                if (sUsername.isEmpty()) {
                                    Utils.SimpanSetting(Password.this, "Email", nowEmail);
                                    Utils.SimpanSetting(Password.this, "Passwd", nowPasswd);
                                    finish();
                                } else {
                                    new BACKGROUNDCLOUD_UbahEmailPasswd().execute();
                                }
                            }
                        });
                    } else {
                        if (sUsername.isEmpty()) {
                            Utils.SimpanSetting(Password.this, "Email", nowEmail);
                            Utils.SimpanSetting(Password.this, "Passwd", nowPasswd);
                            finish();
                        } else {
                            new BACKGROUNDCLOUD_UbahEmailPasswd().execute();
                        }
                    }
                } else {
                    if (sUsername.isEmpty()) {
                        Utils.SimpanSetting(Password.this, "Email", nowEmail);
                        Utils.SimpanSetting(Password.this, "Passwd", "");
                        finish();
                    } else {
                        new BACKGROUNDCLOUD_UbahEmailPasswd().execute();
                    }
                }

                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Handles clicks on both eye icons and picks the field by the clicked view's id. A masked
     * field is switched to HideReturnsTransformationMethod with the visible icon; any other state
     * goes back to masked.
     */
    public void ShowHidePasswd(View view) {
        if (view.getId() == R.id.imgPasswd) {
            if (txtPasswd.getTransformationMethod().equals(PasswordTransformationMethod.getInstance())) {
                ((ImageView) view).setImageResource(R.drawable.ic_baseline_visibility_24);
                txtPasswd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            } else {
                ((ImageView) view).setImageResource(R.drawable.ic_baseline_visibility_off_24);
                txtPasswd.setTransformationMethod(PasswordTransformationMethod.getInstance());
            }
            // Puts the cursor back at the end of the text after the display switch.
            txtPasswd.setSelection(txtPasswd.getText().toString().length());
        } else if (view.getId() == R.id.imgKonfirmasi) {
            if (txtKonfirmasi.getTransformationMethod().equals(PasswordTransformationMethod.getInstance())) {
                ((ImageView) view).setImageResource(R.drawable.ic_baseline_visibility_24);
                txtKonfirmasi.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            } else {
                ((ImageView) view).setImageResource(R.drawable.ic_baseline_visibility_off_24);
                txtKonfirmasi.setTransformationMethod(PasswordTransformationMethod.getInstance());
            }
            txtKonfirmasi.setSelection(txtKonfirmasi.getText().toString().length());
        }
    }

    /**
     * ++ BACKGROUND PROCESS ++
     */
    class BACKGROUNDCLOUD_UbahEmailPasswd extends CoroutinesAsyncTask<String, String, String> {
        /**
         * bOK is set on the background side and read in onPostExecute. newEmail and newPasswd are
         * captured from the fields when the task object is created on the UI thread, before
         * execute.
         */
        boolean bOK = false;
        String newEmail = txtEmail.getText().toString();
        String newPasswd = txtPasswd.getText().toString();
        String res;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public String doInBackground(String... strings) {
            Log.e("PASSWD", "Ubah Email Passwd");

            // Setting new Parameter Hashmap
            HashMap<String, String> parameter = new HashMap<>();
            // Email and PrevEmail both carry prevEmail, the address loaded when the screen opened,
            // alongside the new values.
            parameter.put("Page", "UBAHEMAILPASSWD");

            parameter.put("KodeCabang", sKodeCabang);
            parameter.put("Username", sUsername);
            parameter.put("Email", prevEmail);

            parameter.put("NewEmail", newEmail);
            parameter.put("NewPasswd", newPasswd);

            parameter.put("PrevEmail", prevEmail);
            parameter.put("PrevPasswd", prevPasswd);

            HTTPConn connAdd = new HTTPConn();
            res = connAdd.hitURL(GlobalVars.urlCloud, parameter);

            // Success means a non-empty reply beginning with "OK". For example, "OK" or "OK;1"
            // sets bOK, while "" or "ERROR" leaves it false.
            if (!res.isEmpty() && res.startsWith("OK")) {
                bOK = true;
            }
            // The return value is not used; the outcome reaches onPostExecute through bOK.
            return null;
        }

        @Override
        public void onPostExecute(String file_url) {
            // Local settings change only after the server accepts. Otherwise a toast is shown and
            // the screen stays open, so the user can retry.
            if (bOK) {
                Utils.SimpanSetting(Password.this, "Email", newEmail);
                Utils.SimpanSetting(Password.this, "Passwd", newPasswd);
                finish();
            } else
                Toast.makeText(Password.this, getResources().getString(R.string.password_popup_takbisakonek), Toast.LENGTH_LONG).show();
        }

    }

}

/*
 * Links this device to a cloud account from an email and a username, and shows the link status.
 * BACKGROUNDCLOUD_Konek posts the typed values, the stored email and password and the subscription
 * tier to GlobalVars.urlCloud. A reply that starts with "OK:" is split on "~~~@@@~~~" into branch
 * code, owner flag, email and password, which are saved as settings; a changed username also
 * updates list filters and starts downloads. Every Konek run ends by starting
 * BACKGROUNDCLOUD_CekKonek, which sets the overlimit and missing-user warnings. Only after a
 * button press does that go on to BACKGROUNDCLOUD_CekStatusMarketplace, which writes marketplace
 * shop status into the local tbmarketplace table.
 */
package com.dorvaza.enota;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.UnderlineSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.dorvaza.enota.inapp.BillingHelper;
import com.dorvaza.enota.mod.CoroutinesAsyncTask;
import com.dorvaza.enota.mod.DBHelper;
import com.dorvaza.enota.mod.GlobalVars;
import com.dorvaza.enota.mod.HTTPConn;
import com.dorvaza.enota.mod.Utils;
import com.dorvaza.enota.notification.NotificationConfig;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The inner task classes are non-static, so they read and write these fields, touch the views and
 * call tampilStatus directly; all of them share one activity's state.
 */
public class Cloud extends AppCompatActivity {
    TextView lblError, btnKonek, btnKonekDisabled, lblPanelStatus, lblError_OverlimitUser, lblError_WebSudahLogin;
    TextView lblTerhubung,lblTerputus, lblCreateUsername1, lblCreateUsername2, lblPrivacyPolicy;
    EditText txtEmail, txtUsername;
    CheckBox chkAgree;
    ProgressBar progressBar;
    ImageView imgTerhubung, imgTerputus, imgCreateUsername, imgError_OverlimitUser, imgError_WebSudahLogin;

    /**
     * Status codes for tampilStatus: 0 clears the panel, 1 shows connected, and any negative value
     * shows the disconnected panel. Only -1, -2 and -4 set their own message; other negative codes
     * keep whatever text lblTerputus already had.
     */
    int STATUS_USERNAMESUDAHLOGIN = -5;
    int STATUS_USERNAMEBELUMADA = -4;
    int STATUS_USERNAMETAKCOCOK = -3;
    int STATUS_TERPUTUS = -2;
    int STATUS_KONEKSIGAGAL = -1;
    int STATUS_TERHUBUNG = 1;

    /**
     * Loaded from settings in onCreate and sent in every Konek request; onResume reloads
     * savedEmail only when the email field is empty.
     */
    String savedEmail="";
    String savedPasswd="";
    /**
     * Username typed at the last button press, so onResume can put it back instead of the stored
     * one; it is cleared once used.
     */
    String tempUsername="";

    /**
     * Set only by the connect button. CekKonek reads it and resets it, so one press triggers
     * exactly one marketplace status check.
     */
    boolean bTekanTombolKonek = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Recreate Action-Bar
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowCustomEnabled(true);

        setContentView(R.layout.activity_cloud);

        txtEmail = (EditText)findViewById(R.id.txtEmail);
        txtUsername = (EditText)findViewById(R.id.txtUsername);
        lblError = (TextView)findViewById(R.id.lblError);
        btnKonek = (TextView)findViewById(R.id.btnKonek);
        btnKonekDisabled = (TextView)findViewById(R.id.btnKonekDisabled);
        progressBar = (ProgressBar)findViewById(R.id.progressBar);
        chkAgree = (CheckBox)findViewById(R.id.chkAgree);
        lblPanelStatus = (TextView)findViewById(R.id.lblPanelStatus);
        lblTerhubung = (TextView)findViewById(R.id.lblTerhubung);
        lblTerputus = (TextView)findViewById(R.id.lblTerputus);
        imgTerhubung = (ImageView)findViewById(R.id.imgTerhubung);
        imgTerputus = (ImageView)findViewById(R.id.imgTerputus);
        lblCreateUsername1 = (TextView)findViewById(R.id.lblCreateUsername1);
        lblCreateUsername2 = (TextView)findViewById(R.id.lblCreateUsername2);
        imgCreateUsername = (ImageView)findViewById(R.id.imgCreateUsername);
        lblError_WebSudahLogin = (TextView)findViewById(R.id.lblError_WebSudahLogin);
        imgError_WebSudahLogin = (ImageView)findViewById(R.id.imgError_WebSudahLogin);
        lblError_OverlimitUser = (TextView)findViewById(R.id.lblError_OverlimitUser);
        imgError_OverlimitUser = (ImageView)findViewById(R.id.imgError_OverlimitUser);
        lblError_WebSudahLogin.setVisibility(View.GONE);
        imgError_WebSudahLogin.setVisibility(View.GONE);
        lblError_OverlimitUser.setVisibility(View.GONE);
        imgError_OverlimitUser.setVisibility(View.GONE);


        lblPrivacyPolicy = (TextView)findViewById(R.id.lblPrivacyPolicy);
        // The underline spans the whole string, from 0 to its length, with no span flags.
        SpannableString content = new SpannableString(getResources().getString(R.string.cloud_privaypolicy));
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        lblPrivacyPolicy.setText(content);

        savedPasswd = Utils.BacaSetting(Cloud.this, "Passwd");
        savedEmail = Utils.BacaSetting(Cloud.this, "Email");
        GlobalVars.SETTING_USERNAME = Utils.BacaSetting(Cloud.this, "Username");

        // The next line sets the box again and overrides this, so its final state comes from that
        // read.
        if(Utils.bacaPreferences(Cloud.this, "bAgreePolicy")){
            chkAgree.setChecked(true);
        }

        // A missing bAgreePolicy key yields the default true, so the box starts checked unless
        // false was stored earlier.
        chkAgree.setChecked(Utils.pref(Cloud.this).getBoolean("bAgreePolicy", true));

        txtEmail.setText(savedEmail);
        txtUsername.setText(GlobalVars.SETTING_USERNAME);

        // Starts with the whole status panel hidden until a background task reports a result.
        tampilStatus(0);

        // Any edit to either field clears the panel, because the shown status no longer matches
        // the input.
        txtEmail.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                tampilStatus(0);
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after){}
            public void afterTextChanged(Editable s) {}
        });
        txtUsername.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                tampilStatus(0);
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after){}
            public void afterTextChanged(Editable s) {}
        });

        btnKonek.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String sEmail = txtEmail.getText().toString();
                final String sUsername = txtUsername.getText().toString();
                tempUsername = sUsername;

                // Consent is required only when a username is given. If the box is unchecked and
                // the username is empty, false is stored and connecting goes on with the email
                // alone.
                if(chkAgree.isChecked()){
                    Utils.simpanPreferences(Cloud.this, "bAgreePolicy", true);
                }else {
                    if(!sUsername.isEmpty()){
                        Toast.makeText(Cloud.this, getResources().getString(R.string.cloud_checkbox_haruscentang), Toast.LENGTH_LONG).show();
                        return;
                    }else{
                        Utils.simpanPreferences(Cloud.this, "bAgreePolicy", false);
                    }
                }

                if(sEmail.isEmpty()){
                    Toast.makeText(Cloud.this, getResources().getString(R.string.cloud_email_belumisi), Toast.LENGTH_LONG).show();
                    txtEmail.requestFocus();
                }else {
                    // An empty username clears the stored username and the subscription type
                    // before the request, so the server is contacted with the email only.
                    if(sUsername.isEmpty()){
                        Utils.SimpanSetting(Cloud.this, "Username", sUsername);
                        MainActivity.sAdaKonekCloud_TipeLangganan = "";
                        GlobalVars.SETTING_USERNAME = "";
                        tempUsername = "";
                    }

                    // Tells CekKonek, which Konek always starts, to chain the marketplace status
                    // check for this press.
                    bTekanTombolKonek = true;
                    new BACKGROUNDCLOUD_Konek().execute();
                }
            }
        });

        lblPrivacyPolicy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent mIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(GlobalVars.link_privacypolicy));
                startActivity(mIntent);
            }
        });
    }

    @Override
    public void onResume(){
        super.onResume();

        // After the button, this restores what the user typed. Otherwise the field is refilled
        // from the stored username, which Konek may have just saved.
        if(!tempUsername.isEmpty()){
            txtUsername.setText(tempUsername);
            txtUsername.setSelection(txtUsername.getText().toString().length());
            tempUsername = "";
        }else{
            GlobalVars.SETTING_USERNAME = Utils.BacaSetting(Cloud.this, "Username");
            txtUsername.setText(GlobalVars.SETTING_USERNAME);
        }

        if(txtEmail.getText().toString().isEmpty()){
            savedEmail = Utils.BacaSetting(Cloud.this, "Email");
            txtEmail.setText(savedEmail);
        }

        // Reconnects on its own when both an email and a username are stored; otherwise it only
        // checks the link, and Konek would run CekKonek anyway.
        if(!savedEmail.isEmpty() && !GlobalVars.SETTING_USERNAME.isEmpty()){
            new BACKGROUNDCLOUD_Konek().execute();
        }else {
            new BACKGROUNDCLOUD_CekKonek().execute();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.cloud, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()){
            // The Up button leaves the screen.
            case android.R.id.home:
                onBackPressed();
                finish();
                return true;
            case R.id.mnuUser:
                final String sPasswd = Utils.BacaSetting(Cloud.this, "Passwd");
                final String sEmail = Utils.BacaSetting(Cloud.this, "Email");

                // The user list needs a stored password and email. If either is missing, a dialog
                // leads to the Password screen instead.
                if(sPasswd.isEmpty() || sEmail.isEmpty()){
                    Utils.KotakInfo(Cloud.this, getResources().getString(R.string.dialog_setpasswd_judul),
                            getResources().getString(R.string.dialog_setpasswd_keterangan), new Utils.InterfaceKotakInfo(){
                                public void onclickOK(){
                                    Intent mIntent = new Intent(Cloud.this, Password.class);
                                    startActivity(mIntent);
                                }
                            });
                    return true;
                }

                Utils.TanyaPasswd(Cloud.this, getResources().getString(R.string.password_popup_user), new Utils.ListenerPasswd(){
                    public void onReturnValue(int hasil){
                        // Any nonzero result from the password prompt opens the user list; 0 does
                        // nothing.
                        if(hasil != 0){
                            Intent mIntent = new Intent(Cloud.this, Cloud_DaftarUser.class);
                            startActivity(mIntent);
                        }
                    }
                });

                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Always hides the create-username hint and both error rows first, so each call starts from a
     * clean panel before showing the state for hasil.
     */
    private void tampilStatus(int hasil){
        lblCreateUsername1.setVisibility(View.GONE);
        lblCreateUsername2.setVisibility(View.GONE);
        imgCreateUsername.setVisibility(View.GONE);

        lblError_WebSudahLogin.setVisibility(View.GONE);
        imgError_WebSudahLogin.setVisibility(View.GONE);

        lblError_OverlimitUser.setVisibility(View.GONE);
        imgError_OverlimitUser.setVisibility(View.GONE);

        if(hasil == 0){
            lblTerhubung.setVisibility(View.GONE);
            imgTerhubung.setVisibility(View.GONE);
            lblTerputus.setVisibility(View.GONE);
            imgTerputus.setVisibility(View.GONE);
            lblPanelStatus.setVisibility(View.GONE);
        }else if(hasil < 0){
            // For example, hasil -4 shows the "username not found" text and the create-username
            // hint, then the dark grey disconnected panel below.
            if(hasil == STATUS_KONEKSIGAGAL) lblTerputus.setText(getResources().getString(R.string.web_koneksigagal));
            else if(hasil == STATUS_TERPUTUS) lblTerputus.setText(getResources().getString(R.string.web_terputus));
            else if(hasil == STATUS_USERNAMEBELUMADA){
                lblTerputus.setText(getResources().getString(R.string.web_usernametakada));
                lblCreateUsername1.setVisibility(View.VISIBLE);
                lblCreateUsername2.setVisibility(View.VISIBLE);
                imgCreateUsername.setVisibility(View.VISIBLE);
            }

            lblTerhubung.setVisibility(View.GONE);
            imgTerhubung.setVisibility(View.GONE);
            lblTerputus.setVisibility(View.VISIBLE);
            imgTerputus.setVisibility(View.VISIBLE);
            lblPanelStatus.setBackgroundColor(getResources().getColor(R.color.colorDkGray));
            lblPanelStatus.setVisibility(View.VISIBLE);
        }else if(hasil == 1){
            lblTerhubung.setVisibility(View.VISIBLE);
            imgTerhubung.setVisibility(View.VISIBLE);
            lblTerputus.setVisibility(View.GONE);
            imgTerputus.setVisibility(View.GONE);
            lblPanelStatus.setBackgroundColor(getResources().getColor(R.color.colorMyBlue));
            lblPanelStatus.setVisibility(View.VISIBLE);
        }

        // The overlimit row depends on the global flag that CekKonek sets. It stays hidden when
        // the create-username hint is shown for -4.
        if(hasil != STATUS_USERNAMEBELUMADA && MainActivity.bWarningOverlimitUser){
            lblError_OverlimitUser.setVisibility(View.VISIBLE);
            imgError_OverlimitUser.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Connects with the current field values. On success it saves the returned account data; on
     * failure it maps the server's error code to a status and a message. In both cases it then
     * starts CekKonek.
     */
    class BACKGROUNDCLOUD_Konek extends CoroutinesAsyncTask<String, String, String> {
        String res;

        boolean bOK = false;
        /**
         * Field initialisers run when the task is constructed on the UI thread, so the values sent
         * are the ones in the fields at that moment.
         */
        String sEmail = txtEmail.getText().toString();
        String sUsername = txtUsername.getText().toString();

        String sKodeCabang = "";
        boolean bPemilikUsaha = false;

        String sTipeLangganan = "";

        String strAlamatEmail = "";

        public void onPreExecute() {
            super.onPreExecute();

            btnKonek.setVisibility(View.INVISIBLE);
            btnKonekDisabled.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);

            // Any other SKU leaves the tier empty in the request.
            if(BillingHelper.SUBSCRIBE_SKU.equals(BillingHelper.SKU_PREMIUM)){
                sTipeLangganan = "PREMIUM";
            }else if(BillingHelper.SUBSCRIBE_SKU.equals(BillingHelper.SKU_STANDARD)){
                sTipeLangganan = "STANDARD";
            }


        }

        public String doInBackground(String... strings) {
            HashMap<String, String> postDataParams = new HashMap<>();
            postDataParams.put("Page", "KONEK");
            postDataParams.put("Email", sEmail);
            postDataParams.put("Username", sUsername);
            postDataParams.put("SavedPasswd", savedPasswd);
            postDataParams.put("SavedEmail", savedEmail);
            postDataParams.put("GlobalVars.SETTING_USERNAME", GlobalVars.SETTING_USERNAME);
            postDataParams.put("FirebaseID", NotificationConfig.FirebaseId);
            postDataParams.put("TipeLangganan", sTipeLangganan);
            postDataParams.put("strAlamatEmail", strAlamatEmail);

            // A reply such as "OK:x~~~@@@~~~B01~~~@@@~~~1" gives branch code "B01" and owner flag
            // true; any reply not starting with "OK:" is treated as failure in onPostExecute.
            res = new HTTPConn().hitURL(GlobalVars.urlCloud, postDataParams);
            if(!res.isEmpty() && res.startsWith("OK:")){
                bOK = true;
                String[] arrsplit = res.split("~~~@@@~~~");
                sKodeCabang = arrsplit[1];
                bPemilikUsaha = arrsplit[2].equals("1") ? true : false;
            }

            return null;
        }

        public void onPostExecute(String result) {
            if(bOK){
                btnKonek.setVisibility(View.VISIBLE);
                btnKonekDisabled.setVisibility(View.INVISIBLE);
                progressBar.setVisibility(View.INVISIBLE);

                tampilStatus(STATUS_TERHUBUNG);

                // Compares the stored username with the one sent. If none was stored or it
                // differs, data is re-downloaded, and any list filter still set to the old branch
                // code is moved to the new one with a refresh flag.
                if(GlobalVars.SETTING_USERNAME.isEmpty() || !GlobalVars.SETTING_USERNAME.equals(sUsername)){
                    Utils.SimpanSetting(Cloud.this, "bDownload", "1");

                    DaftarNota.where_username.equals(GlobalVars.SETTING_USERNAME);
                    // Only a filter still equal to the old branch code follows the new one; a
                    // filter the user set to another branch is left alone.
                    if(DaftarNota.where_kodecabang.equals(GlobalVars.SETTING_KODECABANG)) {
                        DaftarNota.where_kodecabang = sKodeCabang;
                        MainActivity.bRefreshKarenaUbahUsername = true;
                    }

                    DaftarBeli.where_username.equals(GlobalVars.SETTING_USERNAME);
                    if(DaftarBeli.where_kodecabang.equals(GlobalVars.SETTING_KODECABANG)){
                        DaftarBeli.where_kodecabang = sKodeCabang;
                        MainActivity.bRefreshKarenaUbahUsername = true;
                    }

                    // The three downloads are started one after another and run on their own; this
                    // method does not wait for them.
                    new MainActivity.BACKGROUNDCLOUD_DownloadLokalisasi(Cloud.this, sEmail, bPemilikUsaha).execute();
                    new MainActivity.BACKGROUNDCLOUD_DownloadKonversiSatuan(Cloud.this, sEmail, bPemilikUsaha).execute();
                    new MainActivity.BACKGROUNDCLOUD_DownloadRekeningToko(Cloud.this, sEmail, bPemilikUsaha).execute();

                    if(bPemilikUsaha) Utils.SimpanSetting(Cloud.this, "EmailCloud", bPemilikUsaha ? "1" : "0");
                }

                // The username is saved from the field as it is now, together with the new branch
                // code, so the next onResume reconnects on its own.
                GlobalVars.SETTING_USERNAME = txtUsername.getText().toString();
                Utils.SimpanSetting(Cloud.this, "Username", GlobalVars.SETTING_USERNAME);
                Utils.SimpanSetting(Cloud.this, "KodeCabang", sKodeCabang);

                Utils.SimpanSetting(Cloud.this, "LastSinkronOnline", "1");

                MainActivity.bPernahKonekCLOUD = true;

                // Removing "OK:" changes only the first field, so the indexes match the split in
                // doInBackground. For example, "OK:x~~~@@@~~~B01~~~@@@~~~1~~~@@@~~~a@b~~~@@@~~~pw"
                // gives email "a@b" at 3 and password "pw" at 4.
                String[] arrres = res.substring(3).split("~~~@@@~~~");

                // A reply with fewer than five fields throws here and is ignored, so the stored
                // email and password keep their old values.
                try {
                    Utils.SimpanSetting(Cloud.this, "Email", arrres[3]);
                    Utils.SimpanSetting(Cloud.this, "Passwd", arrres[4]);
                }catch(Exception e){

                }

                btnKonek.requestFocus();

                MainActivity.bFirstConnect = true;

                Utils.simpanPreferences(Cloud.this, GlobalVars.TAG_PREF_PERTAMAKONEK, true);

                Utils.hideSoftKeyboard(Cloud.this);

            }else{
                btnKonek.setVisibility(View.VISIBLE);
                btnKonekDisabled.setVisibility(View.INVISIBLE);
                progressBar.setVisibility(View.INVISIBLE);

                // Only this code shows the create-username hint. Every other failure shows
                // "connection failed" plus a toast or the already-logged-in row for codes it
                // knows.
                if(res.equals("ERR_USERNAMENOTYETCREATED")){
                    tampilStatus(STATUS_USERNAMEBELUMADA);
                }else{
                    tampilStatus(STATUS_KONEKSIGAGAL);
                    if(res.equals("ERR_EMAILNOTREGISTERED")){
                        Toast.makeText(Cloud.this,getResources().getString(R.string.web_emailtakada), Toast.LENGTH_LONG).show();
                    }else if(res.equals("ERR_EMAILWRONG") || res.equals("ERR_USERNAMENOTFOUND")){
                        Toast.makeText(Cloud.this, getResources().getString(R.string.web_emailsalah), Toast.LENGTH_LONG).show();
                    }else if(res.equals("ERR_USERNAMEALREADYLOGIN")){
                        if(imgCreateUsername.getVisibility() != View.VISIBLE){
                            lblError_WebSudahLogin.setVisibility(View.VISIBLE);
                            imgError_WebSudahLogin.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }

            // Runs after success and failure alike, so the overlimit and no-user warnings are
            // refreshed after every connect attempt.
            new BACKGROUNDCLOUD_CekKonek().execute();
        }
    }

    /**
     * Checks the link state for the stored email and username, not the fields. It records the
     * overlimit state globally for tampilStatus and shows the create-username hint when the server
     * reports no user.
     */
    class BACKGROUNDCLOUD_CekKonek extends CoroutinesAsyncTask<String, String, String> {
        String res;

        boolean bOverlimit = false;
        boolean bNoUser = false;

        String sTipeLangganan = "";

        public void onPreExecute() {
            super.onPreExecute();

            if(BillingHelper.SUBSCRIBE_SKU.equals(BillingHelper.SKU_PREMIUM)){
                sTipeLangganan = "PREMIUM";
            }else if(BillingHelper.SUBSCRIBE_SKU.equals(BillingHelper.SKU_STANDARD)){
                sTipeLangganan = "STANDARD";
            }
        }

        public String doInBackground(String... strings) {
            HashMap<String, String> postDataParams = new HashMap<>();
            postDataParams.put("Page", "CEKKONEK_MP_EC_HA");
            postDataParams.put("Email", savedEmail);
            postDataParams.put("Username", GlobalVars.SETTING_USERNAME);
            postDataParams.put("FirebaseId", NotificationConfig.FirebaseId);
            postDataParams.put("TipeLangganan", sTipeLangganan);

            res = new HTTPConn().hitURL(GlobalVars.urlCloud, postDataParams);

            if(!res.isEmpty()){
                // Overlimit counts only while the username field has text; with an empty field the
                // reply is treated as not overlimit.
                if(res.startsWith("ERR_OVERLIMITUSER:")){
                    final String sUsername = txtUsername.getText().toString();
                    if(!sUsername.isEmpty())
                        bOverlimit = true;
                }else if(res.startsWith("ERR_NOUSER")){
                    bNoUser = true;
                }
            }

            return null;
        }

        public void onPostExecute(String result) {
            // The global flag is set even when the row stays hidden behind the create-username
            // hint, so a later tampilStatus call can still show it.
            if(bOverlimit){
                MainActivity.bWarningOverlimitUser = true;
                if(imgCreateUsername.getVisibility() != View.VISIBLE) {
                    lblError_OverlimitUser.setVisibility(View.VISIBLE);
                    imgError_OverlimitUser.setVisibility(View.VISIBLE);
                }
            }else{
                MainActivity.bWarningOverlimitUser = false;
                lblError_OverlimitUser.setVisibility(View.GONE);
                imgError_OverlimitUser.setVisibility(View.GONE);

                if(bNoUser) {
                    lblCreateUsername1.setVisibility(View.VISIBLE);
                    lblCreateUsername2.setVisibility(View.VISIBLE);
                    imgCreateUsername.setVisibility(View.VISIBLE);
                }
            }

            // Resetting the flag before starting the task keeps later CekKonek runs, such as the
            // one from onResume, from repeating the marketplace check.
            if(bTekanTombolKonek){
                bTekanTombolKonek = false;
                new BACKGROUNDCLOUD_CekStatusMarketplace().execute();
            }
        }
    }

    /**
     * Fetches the marketplace status list for the stored email and writes shop name and status
     * into tbmarketplace. It adds the platform marker to GlobalVars.MP_Aktif when the new status
     * is "P".
     */
    class BACKGROUNDCLOUD_CekStatusMarketplace extends CoroutinesAsyncTask<String, String, String> {
        /**
         * Read when the task is built, after Konek has stored any email returned by the server.
         */
        String sEmail = Utils.BacaSetting(Cloud.this, "Email");

        String toped_shopname="";
        String toped_status="";

        public void onPreExecute() {
            super.onPreExecute();


        }

        public String doInBackground(String... strings) {
            HashMap<String, String> postDataParams = new HashMap<>();
            postDataParams.put("Page", "MP_CEKSTATUS");
            postDataParams.put("Email", sEmail);
            postDataParams.put("FirebaseId", NotificationConfig.FirebaseId);

            JSONObject res = new HTTPConn().getJSON(GlobalVars.urlCloud, postDataParams);
            if(res != null){
                try {
                    DBHelper dbHelper = new DBHelper(Cloud.this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
                    SQLiteDatabase db = dbHelper.getWritableDatabase();
                    // Array Status
                    JSONArray arrStatus = res.getJSONArray("Status");
                    // Every entry writes the same two rows for one platform, so a later entry
                    // replaces an earlier one unless an earlier entry already stored "P".
                    for(int i = 0; i < arrStatus.length(); i++){
                        JSONObject obj = arrStatus.getJSONObject(i);
                        toped_shopname = obj.getString("Toped_ShopName");
                        toped_status = obj.getString("Toped_Status");

                        String currToped_status = "";
                        Cursor queryMarketPlace = db.rawQuery("SELECT * FROM tbmarketplace WHERE Platform='" + GlobalVars.MP_Toped +
                                "' AND mKey='Status'", null);
                        // When no Status row exists, the current status stays empty and the rows
                        // are written.
                        if (queryMarketPlace != null && queryMarketPlace.moveToFirst()) {
                            currToped_status = queryMarketPlace.getString(queryMarketPlace.getColumnIndexOrThrow("mValue"));
                        }

                        // A stored status of "P" is kept: the server's values are then not written
                        // and the marker is not added.
                        if(!currToped_status.equals("P")){
                            db.execSQL("DELETE FROM tbmarketplace WHERE Platform='" + GlobalVars.MP_Toped + "' AND mKey='ShopName'");
                            db.execSQL("DELETE FROM tbmarketplace WHERE Platform='" + GlobalVars.MP_Toped + "' AND mKey='Status'");
                            db.execSQL("INSERT INTO tbmarketplace VALUES('" + GlobalVars.MP_Toped + "','ShopName','" + Utils.valid(toped_shopname) + "')");
                            db.execSQL("INSERT INTO tbmarketplace VALUES('" + GlobalVars.MP_Toped + "','Status',?)", new Object[]{toped_status});
                            // The "|platform|" marker is added once, only for status "P", so
                            // repeated checks do not duplicate it.
                            if(toped_status.equals("P") && !GlobalVars.MP_Aktif.contains("|" + GlobalVars.MP_Toped + "|")) GlobalVars.MP_Aktif.add("|" + GlobalVars.MP_Toped + "|");
                        }
                    }
                }catch(Exception e) {
                    // Any JSON or database error ends the loop; rows already written stay as they
                    // are.
                    e.printStackTrace();
                }
            }
            return null;
        }

        /**
         * Nothing to show on screen; results exist only in tbmarketplace and GlobalVars.MP_Aktif.
         */
        public void onPostExecute(String result) {

        }
    }

}

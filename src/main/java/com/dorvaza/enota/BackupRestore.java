/*
 * Shows the backup and restore screen, whose buttons start a Google Drive backup, open the restore
 * screen, open the auto-backup settings screen or open the data-deletion screen. Backup happens in
 * two stages: the button asks GDriveExec for sign-in, and the result comes back through
 * onActivityResult under GDriveHelper.REQUEST_CODE_SIGN_IN. Only a successful sign-in connects and
 * runs backupToGDrive, with the progress bar and label shown while it runs. Restore is gated by
 * the stored password when one is set.
 */
package com.dorvaza.enota;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.dorvaza.enota.gdrive.GDriveExec;
import com.dorvaza.enota.gdrive.GDriveHelper;
import com.dorvaza.enota.mod.Utils;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

public class BackupRestore extends AppCompatActivity {

    /**
     * Bound in onCreate; each button only starts a flow, while the work itself happens in
     * GDriveExec or in the activity it opens.
     */
    Button btnBackup; Button btnRestore; Button btnAutoBackupSettings; Button btnHapusData;
    /**
     * The progress bar and label stay visible from the connect callback until the backup's onDone
     * callback in onActivityResult.
     */
    ProgressBar progressBarBackup;
    TextView  lblBackup;

    /**
     * The backup button starts sign-in and onActivityResult finishes it, so both must use this
     * same instance created in onCreate.
     */
    GDriveExec gDriveExec;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Shared settings are loaded before any view is built.
        Utils.pemisahCurrency();
        Utils.BacaSettingUmum(this);

        // Action bar dengan tombol Up/Home
        final ActionBar actionBar;
        actionBar = getSupportActionBar();
        // The Up arrow is handled in onOptionsItemSelected under android.R.id.home.
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowCustomEnabled(true);

        // Tampilkan Layout
        setContentView(R.layout.activity_backuprestore);

        // Hubungkan Komponen Form dengan Objek Cpmponen
        btnBackup = (Button)findViewById(R.id.btnBackup);
        btnRestore = (Button)findViewById(R.id.btnRestore);
        btnAutoBackupSettings = (Button) findViewById(R.id.btnAutoBackupSettings);
        btnHapusData = (Button) findViewById(R.id.btnHapusData);

        progressBarBackup = (ProgressBar) findViewById(R.id.progressBarBackup);
        lblBackup = (TextView) findViewById(R.id.lblBackup);

        gDriveExec = new GDriveExec(this);

        //  Sunting / Tambah Event Listener setiap komponen
        btnBackup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only starts sign-in; the backup itself runs later in onActivityResult, once the
                // sign-in result arrives.
                gDriveExec.requestSignIn(false);
            }
        });

        btnRestore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty stored password skips the prompt and opens the restore screen directly.
                if (Utils.BacaSetting(BackupRestore.this, "Passwd").isEmpty()){
                    goRestoreDB();
                } else {
                    Utils.TanyaPasswd(BackupRestore.this, getResources().getString(R.string.password_popup_restoredb), new Utils.ListenerPasswd() {
                        @Override
                        public void onReturnValue(int retValue) {
                            // A zero return value means the password prompt did not pass, so
                            // restore is not opened.
                            if (retValue !=0) {
                                goRestoreDB();
                            }
                        }
                    });
                }
            }

        });

        btnAutoBackupSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(BackupRestore.this, BackupRestore_Atur.class);
                startActivity(intent);
            }
        });

        btnHapusData.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(BackupRestore.this, HapusData.class);
                startActivity(intent);
            }
        });


    } // end method onCreate


    /**
     * Both branches of the restore button use this, so the password path and the no-password path
     * open the same screen.
     */
    private void goRestoreDB(){
        Intent intent = new Intent(BackupRestore.this, RestoreDB.class);
        startActivity(intent);
    }


    //-----
    //-----  Begin - Ini untuk Action bar
    //-----
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // Up behaves like Back, and finish then makes sure the activity is closed.
                onBackPressed();
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
    //-----
    //-----  Finish - Ini untuk Action bar
    //-----



    //untuk activity results
    //untuk menerima hasil dari kembalian actyvity lain yang sebelumnya dipanggil pakai metode startActivityForResult()
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Results with other request codes are left to the superclass call above.
        if (requestCode == GDriveHelper.REQUEST_CODE_SIGN_IN) { // kode request sign-in Google
            Log.e("BACKUPRESTORE", requestCode + " --- " + resultCode);
            // A cancelled or failed sign-in does nothing here, so no backup starts and the
            // progress views stay hidden.
            if (resultCode == RESULT_OK){
                gDriveExec.handleSignInIntent(data, new GDriveExec.InterfaceGDrive() {
                    @Override
                    public void onConnect(GoogleSignInAccount googleAccount, GDriveHelper mDriveHelper) {

                        // These are shown before backupToGDrive starts and are hidden again only
                        // in its onDone callback.
                        progressBarBackup.setVisibility(View.VISIBLE);
                        lblBackup.setVisibility(View.VISIBLE);

                        gDriveExec.backupToGDrive(mDriveHelper, new GDriveExec.InterfaceBackup() {
                            @Override
                            public void onDone() {
                                progressBarBackup.setVisibility(View.GONE);
                                lblBackup.setVisibility(View.GONE);
                            }
                        });
                    }
                });
            }
        }
    }

} //end class BackupRestore

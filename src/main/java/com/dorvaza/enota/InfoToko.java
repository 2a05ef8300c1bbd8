/*
 * Lets the user edit the store's details (name, address, phone, footer note) plus a logo image and
 * a signature image. On create it fills the form from the first row of tbsetting and loads both
 * images through Utils. The OK menu item writes the four texts back to tbsetting, starts a
 * background task that posts the same values to GlobalVars.urlCloud, and closes the screen. The
 * logo comes from the PickPics activity and is saved to a file, the signature comes from the
 * TandaTangan activity, and a long press deletes either one. Every editing action first passes a
 * password prompt whenever the Passwd setting is non-empty.
 */
package com.dorvaza.enota;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.dorvaza.enota.mod.CoroutinesAsyncTask;
import com.dorvaza.enota.mod.DBHelper;
import com.dorvaza.enota.mod.GlobalVars;
import com.dorvaza.enota.mod.HTTPConn;
import com.dorvaza.enota.mod.Utils;
import com.dorvaza.enota.pickpics.PickPics;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

public class InfoToko extends AppCompatActivity {

    private EditText txtNama;
    private EditText txtAlamat;
    private EditText txtTelepon;
    private EditText txtCatatanKaki;
    private TextView lblLogo;
    private TextView lblTandaTangan;
    private ImageView imgLogo;
    private ImageView imgTandaTangan;
    
    /**
     * Column names in tbsetting. BacaData reads and SimpanData writes through these same
     * constants, so any rename must still match the table schema.
     */
    String FIELD_NAMATOKO = "NamaToko";
    String FIELD_ALAMAT = "Alamat";
    String FIELD_TELEPON = "Telepon";
    String FIELD_CATATANKAKI = "CatatanKaki";
    /**
     * Request codes for startActivityForResult, which onActivityResult uses to tell the logo
     * picker (1) from the signature screen (2). Permission results arrive in a separate callback,
     * so the code 2 handled in onRequestPermissionsResult does not clash with TANDATANGAN.
     */
    int GALLERY = 1;
    int TANDATANGAN = 2;

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Utils.pemisahCurrency();
        Utils.BacaSettingUmum(this);

        ActionBar actionBar = getSupportActionBar();
        // The up arrow enabled here arrives in onOptionsItemSelected as android.R.id.home.
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowCustomEnabled(true);

        setContentView(R.layout.activity_infotoko);

        txtNama = (EditText)findViewById(R.id.txtNama);
        txtAlamat = (EditText)findViewById(R.id.txtAlamat);
        txtTelepon = (EditText)findViewById(R.id.txtTelepon);
        txtCatatanKaki = (EditText)findViewById(R.id.txtCatatanKaki);
        lblLogo = (TextView)findViewById(R.id.lblLogo);
        lblTandaTangan = (TextView)findViewById(R.id.lblTandaTangan);
        imgLogo = (ImageView)findViewById(R.id.imgLogo);
        imgTandaTangan = (ImageView)findViewById(R.id.imgTandaTangan);

        // Both previews start as a gray placeholder. BacaData, at the end of onCreate, then
        // replaces them with the stored images.
        imgLogo.setImageDrawable(getResources().getDrawable(R.drawable.ic_photo_lightgray_24dp));
        imgTandaTangan.setImageDrawable(getResources().getDrawable(R.drawable.ic_photo_lightgray_24dp));

        // A tap first asks Utils for write-storage permission. If that returns false, the tap does
        // nothing more here, and onRequestPermissionsResult opens the picker once a code 2 request
        // is granted.
        lblLogo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Utils.enableRuntimePermissionToWriteExternalStorage(InfoToko.this)) {
                    String ps = Utils.BacaSetting(InfoToko.this, "Passwd");
                    // An empty Passwd setting means there is no protection, so the picker opens at
                    // once. Otherwise TanyaPasswd prompts the user, and the callback goes on only
                    // for a nonzero value.
                    if (ps.isEmpty()) {
                        pilihFoto();
                    } else {
                        String s = getString(R.string.password_popup_logo);
                        Utils.TanyaPasswd(InfoToko.this, s, new Utils.ListenerPasswd() {
                            @Override
                            public void onReturnValue(int nilai) {
                                if (nilai != 0) {
                                    pilihFoto();
                                }
                            }
                        });

                    }
                }
            }
        });

        // Same flow as the logo label, so tapping either view opens the logo picker.
        imgLogo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Utils.enableRuntimePermissionToWriteExternalStorage(InfoToko.this)) {
                    String ps = Utils.BacaSetting(InfoToko.this, "Passwd");
                    if (ps.isEmpty()) {
                        pilihFoto();
                    } else {
                        String s = getString(R.string.password_popup_logo);
                        Utils.TanyaPasswd(InfoToko.this, s, new Utils.ListenerPasswd() {
                            @Override
                            public void onReturnValue(int nilai) {
                                if (nilai != 0) {
                                    pilihFoto();
                                }
                            }
                        });

                    }
                }
            }
        });

        // The signature screen gets an empty _no extra and request code TANDATANGAN. Unlike the
        // logo, no storage permission check comes before it.
        lblTandaTangan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String ps = Utils.BacaSetting(InfoToko.this, "Passwd");
                if (ps.isEmpty()) {
                    Intent i = new Intent(InfoToko.this, TandaTangan.class);
                    i.putExtra("_no", "");
                    startActivityForResult(i, TANDATANGAN);
                } else {
                    String s = getString(R.string.password_popup_tandatangan);
                    Utils.TanyaPasswd(InfoToko.this, s, new Utils.ListenerPasswd() {
                        @Override
                        public void onReturnValue(int nilai) {
                            if (nilai != 0) {
                                Intent i = new Intent(InfoToko.this, TandaTangan.class);
                                i.putExtra("_no", "");
                                startActivityForResult(i, TANDATANGAN);
                            }
                        }
                    });

                }
            }
        });

        // Same flow as the signature label handler above.
        imgTandaTangan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String ps = Utils.BacaSetting(InfoToko.this, "Passwd");
                if (ps.isEmpty()) {
                    Intent i = new Intent(InfoToko.this, TandaTangan.class);
                    i.putExtra("_no", "");
                    startActivityForResult(i, TANDATANGAN);
                } else {
                    String s = getString(R.string.password_popup_tandatangan);
                    Utils.TanyaPasswd(InfoToko.this, s, new Utils.ListenerPasswd() {
                        @Override
                        public void onReturnValue(int nilai) {
                            if (nilai != 0) {
                                Intent i = new Intent(InfoToko.this, TandaTangan.class);
                                i.putExtra("_no", "");
                                startActivityForResult(i, TANDATANGAN);
                            }
                        }
                    });

                }
            }
        });

        // A long press deletes the logo after the same optional password check. Returning true
        // consumes the event, so the ordinary click listener does not also open the picker.
        lblLogo.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                String ps = Utils.BacaSetting(InfoToko.this, "Passwd");
                if (ps.isEmpty()) {
                    hapusLogo();
                } else {
                    String s = getString(R.string.password_popup_logo);
                    Utils.TanyaPasswd(InfoToko.this, s, new Utils.ListenerPasswd() {
                        @Override
                        public void onReturnValue(int nilai) {
                            if (nilai != 0) {
                                hapusLogo();
                            }
                        }
                    });

                }
                return true;
            }
        });

        imgLogo.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                String ps = Utils.BacaSetting(InfoToko.this, "Passwd");
                if (ps.isEmpty()) {
                    hapusLogo();
                } else {
                    String s = getString(R.string.password_popup_logo);
                    Utils.TanyaPasswd(InfoToko.this, s, new Utils.ListenerPasswd() {
                        @Override
                        public void onReturnValue(int nilai) {
                            if (nilai != 0) {
                                hapusLogo();
                            }
                        }
                    });

                }
                return true;
            }
        });

        // A long press on either signature view leads to hapusTandaTangan, using the signature
        // prompt text for the password dialog.
        lblTandaTangan.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                String ps = Utils.BacaSetting(InfoToko.this, "Passwd");
                if (ps.isEmpty()) {
                    hapusTandaTangan();
                } else {
                    String s = getString(R.string.password_popup_tandatangan);
                    Utils.TanyaPasswd(InfoToko.this, s, new Utils.ListenerPasswd() {
                        @Override
                        public void onReturnValue(int nilai) {
                            if (nilai != 0) {
                                hapusTandaTangan();
                            }
                        }
                    });

                }
                return true;
            }
        });

        imgTandaTangan.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                String ps = Utils.BacaSetting(InfoToko.this, "Passwd");
                if (ps.isEmpty()) {
                    hapusTandaTangan();
                } else {
                    String s = getString(R.string.password_popup_tandatangan);
                    Utils.TanyaPasswd(InfoToko.this, s, new Utils.ListenerPasswd() {
                        @Override
                        public void onReturnValue(int nilai) {
                            if (nilai != 0) {
                                hapusTandaTangan();
                            }
                        }
                    });

                }
                return true;
            }
        });

        BacaData();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        // The okonly menu supplies the mnuOK item handled in onOptionsItemSelected.
        menuInflater.inflate(R.menu.okonly, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow leaves the screen without saving any of the edits.
            case android.R.id.home:
                onBackPressed();
                finish();
                return true;
            case R.id.mnuOK:
                // When a password is set, saving waits for the prompt, and a zero result leaves
                // the form open with nothing stored.
                final String ps = Utils.BacaSetting(InfoToko.this, "Passwd");
                if (ps.isEmpty()) {
                    SimpanData();
                } else {
                    String s = getString(R.string.password_popup_infotoko);
                    Utils.TanyaPasswd(InfoToko.this, s, new Utils.ListenerPasswd() {
                        @Override
                        public void onReturnValue(int nilai) {
                            if (nilai != 0) {
                                SimpanData();
                            }
                        }
                    });

                }
                // Returns true in both branches, even while the prompt is still showing, because
                // the save happens later inside the callback.
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Opens PickPics with tipe 1 and mode 0. The chosen file path comes back as the datapath extra
     * under request code GALLERY.
     */
    private void pilihFoto() {
        Intent j = new Intent(InfoToko.this, PickPics.class);
        j.putExtra("tipe", 1);
        j.putExtra("mode", 0);
        startActivityForResult(j, GALLERY);
    }

    /**
     * Shows a two-item list with OK at index 0 and cancel at index 1. Only index 0 deletes
     * Pictures/logo.png under the app's external files directory and clears the preview; the
     * exists check skips the delete when no file is there.
     */
    private void hapusLogo() {
        AlertDialog.Builder builder = new AlertDialog.Builder(InfoToko.this);
        builder.setTitle(getResources().getString(R.string.dialog_hapus_logo));
        String[] s = {getResources().getString(R.string.dialog_ok), getResources().getString(R.string.dialog_batal)};
        builder.setItems(s, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (i == 0) {
                    File fFileLogo = new File(getExternalFilesDir(null).getPath() + "/Pictures/logo.png");
                    if (fFileLogo.exists()) fFileLogo.delete();
                    imgLogo.setImageBitmap(null);
                }
            }
        });
        builder.show();
    }

    /**
     * Same two-item confirm as hapusLogo, but it removes Signature/ttd.png under the external
     * files directory and clears the signature preview.
     */
    private void hapusTandaTangan() {
        AlertDialog.Builder builder = new AlertDialog.Builder(InfoToko.this);
        builder.setTitle(getResources().getString(R.string.dialog_hapus_ttd));
        String[] s = {getResources().getString(R.string.dialog_ok), getResources().getString(R.string.dialog_batal)};
        builder.setItems(s, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (i == 0) {
                    File fFileTTD = new File(getExternalFilesDir(null).getPath() + "/Signature/ttd.png");
                    if (fFileTTD.exists()) fFileTTD.delete();
                    imgTandaTangan.setImageBitmap(null);
                }
            }
        });
        builder.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A canceled result returns early. Both branches below also require RESULT_OK, so any
        // other result code is ignored.
        super.onActivityResult(requestCode, resultCode, data);
        //0=cancel, -1=OK
        if (resultCode == RESULT_CANCELED) return;
        if ((requestCode == GALLERY) && (resultCode == RESULT_OK)) {
            if (data != null) {
                // The picker returns a plain file path, which is turned into a file Uri so
                // MediaStore can decode it into a Bitmap.
                String datapath = data.getStringExtra("datapath");
                Uri imUri = Uri.fromFile(new File(datapath));
                Log.e("InfoToko_", datapath);
                try {
                    Bitmap priviewBM = MediaStore.Images.Media.getBitmap(getContentResolver(), imUri);
                    // The bitmap goes through Utils.scaleBitmapToW with 300, is written as
                    // logo.png in the Pictures directory, and the preview is then reloaded from
                    // storage by TampilLogo. If decoding or writing throws IOException, the
                    // preview is not refreshed and a toast reports the failure.
                    priviewBM = Utils.scaleBitmapToW(priviewBM, 300);
                    Utils.saveBitmap(InfoToko.this, priviewBM, Environment.DIRECTORY_PICTURES, "logo.png");
                    TampilLogo();
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.e("InfoToko", e.getMessage());
                    Toast.makeText(InfoToko.this, getResources().getString(R.string.infotoko_gagalsimpangambar), Toast.LENGTH_SHORT).show();
                }
            }
        } else if ((requestCode == TANDATANGAN) && (resultCode == RESULT_OK)) {
            // Only the preview is reloaded here; no image data is read from the returned intent.
            TampilTandaTangan();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            // storage permission request
            case 2: {
                // An empty result array (which Android delivers when the request is interrupted)
                // or a denial stops here without opening the picker.
                if ((grantResults.length <= 0) || (grantResults[0] != PackageManager.PERMISSION_GRANTED)) return;
                pilihFoto();
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    //Load dan simpan Data
    /////////////////////////////////////////////////////////////////////////////////////////////////////
    private void BacaData() {
        // Each load or save builds a DBHelper with the database name and version from GlobalVars,
        // then closes it when done.
        DBHelper dbHelper = new DBHelper(this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        //SELECT
        String q = "SELECT * FROM tbsetting";
        // Only the first row of tbsetting is read, and if there is no row the fields keep their
        // layout defaults. getColumnIndexOrThrow throws if a column named by a FIELD_ constant is
        // missing.
        Cursor cursor = db.rawQuery(q, null);
        if ((cursor != null) && (cursor.moveToFirst())) {
            txtNama.setText(cursor.getString(cursor.getColumnIndexOrThrow(FIELD_NAMATOKO)));
            txtAlamat.setText(cursor.getString(cursor.getColumnIndexOrThrow(FIELD_ALAMAT)));
            txtTelepon.setText(cursor.getString(cursor.getColumnIndexOrThrow(FIELD_TELEPON)));
            txtCatatanKaki.setText(cursor.getString(cursor.getColumnIndexOrThrow(FIELD_CATATANKAKI)));
        }
        cursor.close();
        dbHelper.close();

        // The images are loaded after the texts, whether or not a row was found.
        TampilLogo();
        TampilTandaTangan();
    }

    private void TampilLogo() {
        // Delegates to Utils.TampilLogo with imgLogo. The same call runs again after each new logo
        // is saved.
        Utils.TampilLogo(this, imgLogo);
    }

    private void TampilTandaTangan() {
        // Delegates to Utils.TampilHormatKami with imgTandaTangan. It also runs when the signature
        // screen returns RESULT_OK.
        Utils.TampilHormatKami(this, imgTandaTangan);
    }

    private void SimpanData() {
        DBHelper dbHelper = new DBHelper(this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        //UPDATE
        ContentValues values = new ContentValues();
        values.put(FIELD_NAMATOKO, txtNama.getText().toString());
        values.put(FIELD_ALAMAT, txtAlamat.getText().toString());
        values.put(FIELD_TELEPON, txtTelepon.getText().toString());
        values.put(FIELD_CATATANKAKI, txtCatatanKaki.getText().toString());
        // An empty where clause makes update apply to every row of tbsetting. No row is ever
        // inserted, so if the table is empty nothing is stored locally.
        db.update("tbsetting", values, "", null);
        dbHelper.close();

        // The task is built before finish, so its field initializers copy the four texts while the
        // views still hold them. The upload is not tied to the activity closing on the next line.
        new InfoToko.BACKGROUNDCLOUD_SimpanCabang().execute();

        finish();
    }

    /**
     * Posts the store fields to GlobalVars.urlCloud in the background. Its fields are filled when
     * the object is constructed on the calling thread, so doInBackground never reads from views.
     */
    class BACKGROUNDCLOUD_SimpanCabang extends CoroutinesAsyncTask<String, String, String> {

        String savedEmail = Utils.BacaSetting(InfoToko.this, "Email");
        String namatoko = txtNama.getText().toString();
        String alamat = txtAlamat.getText().toString();
        String telepon = txtTelepon.getText().toString();
        String catatankaki = txtCatatanKaki.getText().toString();
        String res;
        boolean bOK = false;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public String doInBackground(String... strings) {
            HashMap<String, String> data = new HashMap<>();
            // The request is page SIMPANCABANG with Aksi UBAHNAMATOKO.
            // GlobalVars.SETTING_KODECABANG goes into both NewKodeCabang and PrevKodeCabang, and
            // the saved Email into both Email and SavedEmail.
            data.put("Page", "SIMPANCABANG");
            data.put("Email", savedEmail);
            data.put("SavedEmail", savedEmail);
            data.put("NewKodeCabang", GlobalVars.SETTING_KODECABANG);
            data.put("PrevKodeCabang", GlobalVars.SETTING_KODECABANG);
            data.put("NamaToko", namatoko);
            data.put("Alamat", alamat);
            data.put("Telepon", telepon);
            data.put("CatatanKaki", catatankaki);
            data.put("Aksi", "UBAHNAMATOKO");
            res = new HTTPConn().hitURL(GlobalVars.urlCloud, data);
            Log.e("res", res);
            // bOK becomes true only for a reply starting with OK:, and an empty reply leaves it at
            // its initial false.
            if (!res.isEmpty()) {
                if (res.startsWith("OK:")) {
                    bOK = true;
                } else {
                    bOK = false;
                }
            }
            return null;
        }

        @Override
        public void onPostExecute(String s) {
            // Runs whatever the reply was, and sets MainActivity.bUploadTokoSaya only when
            // MainActivity.getPemilikUsaha equals "1".
            if (MainActivity.getPemilikUsaha.equals("1")) MainActivity.bUploadTokoSaya=true;
        }
    }

}

/*
 * Restores the app's database either from a file in a Drive folder named "Backup" or from a local
 * file that is picked with the system chooser or opened through an ACTION_VIEW intent. onCreate
 * starts sign-in through GDriveExec. The result comes back in onActivityResult, which stores the
 * connected GDriveHelper, lists the folder's files into arrList and binds them to the list.
 * Tapping a row asks for confirmation and passes the row's file id to restoreFromGDrive. Local
 * files go through restoreDatabaseFromUri, which confirms, hands the Uri to DBHelper.importDB,
 * clears the remembered-password flags and marks the Setting menu for a rebuild.
 */
package com.dorvaza.enota;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.dorvaza.enota.gdrive.GDriveExec;
import com.dorvaza.enota.gdrive.GDriveFileHolder;
import com.dorvaza.enota.gdrive.GDriveHelper;
import com.dorvaza.enota.mod.DBHelper;
import com.dorvaza.enota.mod.GlobalVars;
import com.dorvaza.enota.mod.Utils;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class RestoreDB extends AppCompatActivity {
    ProgressBar progressBarRestore;
    TextView lblRestore;
    ListView lstView;
    GDriveExec gDriveExec;
    /**
     * Assigned only in the sign-in callback, before any file row exists, so a row tap always finds
     * it set.
     */
    GDriveHelper gDriveHelperRestore;

    /**
     * One map per Drive file, with keys "ID" and "Nama", bound to lblID and lblNama. Entries are
     * appended and never cleared here, so a repeated sign-in result adds the same files again.
     */
    ArrayList<HashMap<String, String>> arrList = new ArrayList<HashMap<String, String>>();
    SimpleAdapter adapter;
    /**
     * REQIMPORTDB is the request code that links the file chooser's result back to
     * onActivityResult.
     */
    String sTagIDInternalStorage = "~~~000~~~"; int REQIMPORTDB = 69;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.pemisahCurrency();

        Utils.BacaSettingUmum(this);
        ActionBar actionbar = getSupportActionBar();
        actionbar.setDisplayHomeAsUpEnabled(true);      //menampilkan tombol panah back
        actionbar.setDisplayShowCustomEnabled(true);    //menampilkan tampilan custom pada action bar

        setContentView(R.layout.activity_restoredb);
        lstView = (ListView) findViewById(R.id.lstView);
        progressBarRestore = (ProgressBar) findViewById(R.id.progressBarRestore);
        lblRestore = (TextView) findViewById(R.id.lblRestore);
        gDriveExec = new GDriveExec(RestoreDB.this);
        // onActivityResult expects the outcome of this sign-in under
        // GDriveHelper.REQUEST_CODE_SIGN_IN, and the Drive file list is built there.
        gDriveExec.requestSignIn(false);
        lstView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The id and name are read back from the row's own TextViews, so they are exactly
                // the values the adapter bound to lblID and lblNama for that row.
                final String idfile = ((TextView) view.findViewById(R.id.lblID)).getText().toString();
                final String name = ((TextView) view.findViewById(R.id.lblNama)).getText().toString();
                AlertDialog.Builder builder = new AlertDialog.Builder(RestoreDB.this);
                builder.setTitle(getResources().getString(R.string.database_restoredb_konfirmasi) + " " + name);
                // The dialog shows two items: index 0 is OK and starts the restore, while index 1
                // (cancel) falls through and does nothing.
                builder.setItems(new String[]{getResources().getString(R.string.dialog_ok),
                                getResources().getString(R.string.dialog_batal)},
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                if (i == 0) {
                                    progressBarRestore.setVisibility(View.VISIBLE);
                                    lblRestore.setVisibility(View.VISIBLE);
                                    // The progress bar and label stay visible until onDone runs.
                                    // Then settings are reread, and Setting.bRefreshMenu makes the
                                    // Setting fragment rebuild its menu on its next onResume.
                                    gDriveExec.restoreFromGDrive(gDriveHelperRestore, idfile, new GDriveExec.InterfaceRestore() {
                                        @Override
                                        public void onDone() {
                                            progressBarRestore.setVisibility(View.GONE);
                                            lblRestore.setVisibility(View.GONE);
                                            Utils.BacaSettingUmum(RestoreDB.this);
                                            Setting.bRefreshMenu = true;
                                        }
                                    });

                                }
                            }
                        });
                builder.show();
            }
        });

        // An ACTION_VIEW intent with MIME type application/octet-stream opens this screen directly
        // on a file. Without a stored password the import starts at once; otherwise it goes ahead
        // only when TanyaPasswd returns a non-zero value.
        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();
        try {
            if (Intent.ACTION_VIEW.equals(action) && type != null) {
                if (type.equals("application/octet-stream")) {
                    if (Utils.BacaSetting(RestoreDB.this, "Passwd").isEmpty()) {
                        restoreDatabaseFromUri(intent.getData());
                    } else {
                        Utils.TanyaPasswd(RestoreDB.this, getResources().getString(R.string.password_popup_importdata), new Utils.ListenerPasswd() {
                            @Override
                            public void onReturnValue(int nilai) {
                                if (nilai != 0) {
                                    restoreDatabaseFromUri(intent.getData());
                                }
                            }
                        });
                    }
                }

            }
        } catch (Exception ex) {
        }


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.restoredb, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        switch (id) {
            // Up arrow: behaves like the back button, and finish then closes the activity.
            case android.R.id.home:         //proses tombol panah back
                onBackPressed();
                finish();
                return true;

            case R.id.mnuLocalStorage:
                //Untuk restore database dari local storage
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("*/*");
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                try {
                    startActivityForResult(Intent.createChooser(intent, getResources().getString(R.string.exim_pilihfile)), REQIMPORTDB);
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(this, getResources().getString(R.string.exim_filemanagertakditemukan), Toast.LENGTH_LONG).show();
                }
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);
        // The ACTION_GET_CONTENT intent was sent with the request code
        // REQIMPORTDB. The URI of the selected file is in the returned intent.

        if (requestCode == REQIMPORTDB && resultCode == RESULT_OK) {
            if (resultData != null) {
                Uri uri = resultData.getData();
                try {
                    restoreDatabaseFromUri(uri);
                } catch (Exception ex) {
                    Log.e("RESTOREDB", ex.getMessage());
                }
            }
        } if (requestCode == GDriveHelper.REQUEST_CODE_SIGN_IN) {
            Log.e("RESTOREDB", requestCode + " --- " + resultCode);
            if (resultCode == RESULT_OK) {
                // On success, handleSignInIntent calls back with a connected GDriveHelper. The
                // chain then finds the "Backup" folder, lists the files inside it by the folder's
                // id, and only then builds the adapter, so the list stays empty unless both
                // lookups succeed.
                gDriveExec.handleSignInIntent(resultData, new GDriveExec.InterfaceGDrive() {
                    @Override
                    public void onConnect(GoogleSignInAccount googleSignInAccount, final GDriveHelper gDriveHelper) {
                        gDriveHelperRestore = gDriveHelper;
                        gDriveHelper.searchFolder("Backup")
                                .addOnSuccessListener(new OnSuccessListener<GDriveFileHolder>() {
                                    @Override
                                    public void onSuccess(GDriveFileHolder gDriveFileHolder) {
                                        gDriveHelper.queryFiles(gDriveFileHolder.getId())
                                                .addOnSuccessListener(new OnSuccessListener<List<GDriveFileHolder>>() {
                                                    @Override
                                                    public void onSuccess(List<GDriveFileHolder> gDriveFileHolders) {
                                                        // Each file becomes one row; for example, two files
                                                        // in Backup add two maps to arrList and show two
                                                        // rows.
                                                        for (GDriveFileHolder g : gDriveFileHolders) {
                                                            Log.e("GDriveHelper", "onSuccess of queryFiles: "+g.getId()+" --- "+g.getName());
                                                            HashMap<String, String> map = new HashMap<String, String>();
                                                            map.put("ID", g.getId());
                                                            map.put("Nama", g.getName());
                                                            arrList.add(map);
                                                        }
                                                        // A new adapter is built over the shared arrList
                                                        // every time the file query succeeds.
                                                        adapter = new SimpleAdapter(RestoreDB.this, arrList, R.layout.listview_restoredb,
                                                                new String[]{"ID", "Nama"}, new int[]{R.id.lblID, R.id.lblNama});
                                                        lstView.setAdapter(adapter);
                                                    }
                                                })
                                                .addOnFailureListener(new OnFailureListener() {
                                                    @Override
                                                    public void onFailure(@NonNull Exception e) {
                                                        Log.e("GDriveHelper", "onFailure of queryFiles: "+e.getMessage());
                                                    }
                                                });
                                    }
                                })
                                .addOnFailureListener(new OnFailureListener() {
                                    // If the folder lookup fails, the list stays empty and nothing
                                    // is logged.
                                    @Override
                                    public void onFailure(@NonNull Exception e) {
                                    }
                                });
                    }
                });

            }
        }

    }

    /**
     * Accepts the Uri when its path's last segment ends in .db or when the resolver reports the
     * MIME type application/octet-stream, then asks for confirmation before importing. A content
     * Uri whose path ends in a document id rather than a file name can pass only through the MIME
     * check.
     */
    void restoreDatabaseFromUri(Uri uri) {
        File filedbimport = new File(uri.getPath());
        ContentResolver cR = getContentResolver();
        String type = cR.getType(uri);

        if (filedbimport.getName().endsWith(".db") || type.equals("application/octet-stream")) {
            AlertDialog.Builder builder = new AlertDialog.Builder(RestoreDB.this);
            builder.setTitle(getResources().getString(R.string.database_restoredb_konfirmasi) + " " + filedbimport.getName());
            builder.setItems(new String[]{getResources().getString(R.string.dialog_ok),
                            getResources().getString(R.string.dialog_batal)},
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            if (i == 0) {
                                progressBarRestore.setVisibility(View.VISIBLE);
                                lblRestore.setVisibility(View.VISIBLE);
                                // The progress views are hidden as soon as importDB returns, in
                                // the same click handler.
                                DBHelper dbhelper = new DBHelper(RestoreDB.this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
                                dbhelper.importDB(RestoreDB.this, uri);

                                progressBarRestore.setVisibility(View.GONE);
                                lblRestore.setVisibility(View.GONE);
                                //Hilangkan kunci PIN secara otomatis
                                MainActivity.bIngatPasswd = false;
                                MainActivity.bIngatPasswd_UbahJumlahHarga_Tetap = false;
                                Utils.simpanPreferences(RestoreDB.this, "bIngatPasswd", false);
                                Utils.simpanPreferences(RestoreDB.this, "bIngatPasswd_UbahJumlahHarga_Tetap", false);

                                // Settings are reread, and the Setting fragment is flagged to
                                // rebuild its menu on its next onResume.
                                Utils.BacaSettingUmum(RestoreDB.this);
                                Setting.bRefreshMenu = true;
                            }
                        }
                    });
            builder.show();
        } else {
            // Any other file is rejected with a toast, and nothing is imported.
            Toast.makeText(RestoreDB.this, getResources().getString(R.string.database_restore_internal_salahtipefile), Toast.LENGTH_LONG).show();
        }
    }

}

/*
 * Signs a user in to Google Drive and uses the resulting connection to back up and restore the
 * app's local database. requestSignIn launches the Google sign-in screen. The activity must then
 * pass the result intent to handleSignInIntent, which builds a Drive client and hands a
 * GDriveHelper to the caller through InterfaceGDrive. backupToGDrive and restoreFromGDrive both
 * take that helper. Backup finds or creates an e-Nota folder and a Backup folder, copies the
 * database to a temp file and uploads it; restore downloads a file by id into a temp file and
 * imports it. Each backup or restore path ends by calling the caller's onDone callback.
 */
package com.dorvaza.enota.gdrive;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.dorvaza.enota.R;
import com.dorvaza.enota.mod.DBHelper;
import com.dorvaza.enota.mod.GlobalVars;
import com.dorvaza.enota.mod.Utils;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;

import java.io.File;
import java.util.Collections;

/**
 * Every method depends on the stored activity: it serves as the context for sign-in, string
 * resources, toasts and the external files directory, so an instance is tied to one activity.
 */
public class GDriveExec {
    Activity activity;

    public GDriveExec(Activity activity) {
        this.activity = activity;
    }

    /**
     * With clearAccount true, signOut is issued first so that the account chooser is shown again
     * rather than silently reusing the cached account. Its Task is not awaited, so the intent
     * starts right after. The options ask for the email and the DRIVE_FILE scope, which is the
     * scope the credential in handleSignInIntent later uses. The result comes back to the activity
     * under GDriveHelper.REQUEST_CODE_SIGN_IN.
     */
    public void requestSignIn(boolean clearAccount) {
        GoogleSignInOptions gsoSignIn = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestScopes(new Scope(DriveScopes.DRIVE_FILE))
                .build();
        GoogleSignInClient client = GoogleSignIn.getClient(activity, gsoSignIn);
        if (clearAccount) {
            client.signOut();
        }
        activity.startActivityForResult(client.getSignInIntent(), GDriveHelper.REQUEST_CODE_SIGN_IN);
    }

    /**
     * Resolves the account from the sign-in result intent. On success it builds a Drive service,
     * wraps it in a GDriveHelper and hands that to ifGDrive. Only after that does it store the
     * account email in the AkunGoogleDrive field of tbbackupsetting, so the callback runs before
     * the email is saved.
     */
    public void handleSignInIntent(Intent data, InterfaceGDrive ifGDrive) {
        GoogleSignIn.getSignedInAccountFromIntent(data)
                .addOnSuccessListener(
                        new OnSuccessListener<GoogleSignInAccount>() {
                            @Override
                            public void onSuccess(GoogleSignInAccount googleSignInAccount) {
                                // The credential carries the same DRIVE_FILE scope requested at
                                // sign-in. Binding it to the signed-in account makes token
                                // requests go out for that user.
                                GoogleAccountCredential credential =
                                        GoogleAccountCredential.usingOAuth2(
                                                activity, Collections.singleton(DriveScopes.DRIVE_FILE));
                                credential.setSelectedAccount(googleSignInAccount.getAccount());
                                // setRootUrl sends every request to GlobalVars.urlGDrive instead
                                // of the library's default endpoint.
                                Drive googleDriveService =
                                        new Drive.Builder(
                                                AndroidHttp.newCompatibleTransport(),
                                                new GsonFactory(),
                                                credential)
                                                .setApplicationName("e-Nota")
                                                .setRootUrl(GlobalVars.urlGDrive)
                                                .build();

                                GDriveHelper mDriveServiceHelper = new GDriveHelper(
                                        googleDriveService,
                                        GoogleSignIn.getLastSignedInAccount(activity)
                                );

                                ifGDrive.onConnect(googleSignInAccount, mDriveServiceHelper);

                                Utils.SimpanField(activity, "tbbackupsetting", "AkunGoogleDrive", googleSignInAccount.getEmail());
                            }
                        })
                .addOnFailureListener(
                        new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {

                            }
                        });
    }

    /**
     * Implementers receive the connected account and the helper, and should keep the helper
     * because backupToGDrive and restoreFromGDrive require it.
     */
    public interface InterfaceGDrive {
        public void onConnect(GoogleSignInAccount googleSignInAccount, GDriveHelper googleDriveService);
    }

    public interface InterfaceRestore {
        public void onDone();
    }

    /**
     * Downloads the Drive file with id idFile into restore.tmp and, on success, imports it over
     * the local database. The temp file is deleted on both the success and failure paths, and
     * intf.onDone is called last on each, so callers can unblock their UI there.
     */
    public void restoreFromGDrive(GDriveHelper googleDriveService, String idFile, InterfaceRestore intf) {
        // The path lies in the app-specific external files directory, for example
        // <externalFilesDir>/restore.tmp; the same name is reused on every restore.
        final String tmpDB = activity.getExternalFilesDir(null) + File.separator + "restore.tmp";
        final File localFile = new File(tmpDB);
        googleDriveService.downloadFile(localFile, idFile)
                .addOnSuccessListener(
                        new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void aVoid) {
                                // A separate DBHelper with the app's database name and version is
                                // created just to run the import.
                                DBHelper db = new DBHelper(activity,
                                        GlobalVars.DBNAME,
                                        null,
                                        GlobalVars.DBVERSION);
                                db.importDB(activity, tmpDB);
                                Toast.makeText(activity,
                                        activity.getResources().getString(R.string.database_autobackup_pesan_restoreberhasil),
                                        Toast.LENGTH_LONG).show();
                                // Deletion has to come after importDB because the import reads
                                // from tmpDB; deleting first would leave nothing to import.
                                localFile.delete();
                                intf.onDone();
                            }
                        })
                .addOnFailureListener(
                        new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                // On failure the error is only logged, with no toast, before the
                                // temp file is removed and onDone is called.
                                Log.e("RestoreDB", "onFailure of downloadFile: " + e.getMessage());
                                localFile.delete();
                                intf.onDone();
                            }
                        });
    }

    public interface InterfaceBackup {
        public void onDone();
    }

    /**
     * Finds or builds the folder chain before uploading. A returned holder whose name is null is
     * treated as "not found". If e-Nota exists, Backup is searched for: when it is found the
     * upload goes there, otherwise Backup is created under e-Nota's id. If e-Nota is missing, it
     * is created at the root and Backup is created inside it. Every failure along the way shows
     * the same folder-failure toast and calls onDone, so each call ends in exactly one onDone
     * whichever branch it takes.
     */
    public void backupToGDrive(GDriveHelper googleDriveService, InterfaceBackup intf) {
        googleDriveService.searchFolder("e-Nota").addOnSuccessListener(new OnSuccessListener<GDriveFileHolder>() {
            @Override
            public void onSuccess(GDriveFileHolder enotaFolder) {
                if (enotaFolder.getName() != null) {
                    Log.e("BACKUP___", "0 0 " + enotaFolder.getName());
                    googleDriveService.searchFolder("Backup").addOnSuccessListener(new OnSuccessListener<GDriveFileHolder>() {
                        @Override
                        public void onSuccess(GDriveFileHolder backupFolder) {
                            // The Backup folder found here comes from a name search, not from a
                            // lookup inside enotaFolder, so an existing Backup folder is used as
                            // returned.
                            if (backupFolder.getName() != null) {
                                Log.e("BACKUP___", "1 1 " + backupFolder.getName());
                                executeBackup(googleDriveService, backupFolder, intf);
                            } else {
                                // Backup is created with enotaFolder's id as its parent, so it
                                // nests inside the folder just found.
                                googleDriveService.createFolder("Backup", enotaFolder.getId()).addOnSuccessListener(new OnSuccessListener<GDriveFileHolder>() {
                                    @Override
                                    public void onSuccess(GDriveFileHolder folderBackup) {
                                        Log.e("BACKUP___", "1 2");
                                        executeBackup(googleDriveService, folderBackup, intf);
                                    }
                                }).addOnFailureListener(new OnFailureListener() {
                                    @Override
                                    public void onFailure(@NonNull Exception e) {
                                        Toast.makeText(activity,
                                                activity.getResources().getString(R.string.database_autobackup_pesan_gagalbuatfolderbackup),
                                                Toast.LENGTH_LONG).show();
                                        intf.onDone();
                                    }
                                });
                            }
                        }
                    }).addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            Toast.makeText(activity,
                                    activity.getResources().getString(R.string.database_autobackup_pesan_gagalbuatfolderbackup),
                                    Toast.LENGTH_LONG).show();
                            intf.onDone();
                        }
                    });
                } else {
                    //buat folder e-nota
                    googleDriveService.createFolder("e-Nota", null).addOnSuccessListener(new OnSuccessListener<GDriveFileHolder>() {
                        @Override
                        public void onSuccess(GDriveFileHolder folderEnota) {
                            //buat folder Backup didalam folder e-Nota
                            googleDriveService.createFolder("Backup", folderEnota.getId()).addOnSuccessListener(new OnSuccessListener<GDriveFileHolder>() {
                                @Override
                                public void onSuccess(GDriveFileHolder folderBackup) {
                                    Log.e("BACKUP___", "2 1");
                                    executeBackup(googleDriveService, folderBackup, intf);
                                }
                            }).addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(@NonNull Exception e) {
                                    Toast.makeText(activity,
                                            activity.getResources().getString(R.string.database_autobackup_pesan_gagalbuatfolderbackup),
                                            Toast.LENGTH_LONG).show();
                                    intf.onDone();
                                }
                            });
                        }
                    }).addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            Toast.makeText(activity,
                                    activity.getResources().getString(R.string.database_autobackup_pesan_gagalbuatfolderbackup),
                                    Toast.LENGTH_LONG).show();
                            intf.onDone();
                        }
                    });
                }
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                Toast.makeText(activity,
                        activity.getResources().getString(R.string.database_autobackup_pesan_gagalbuatfolderbackup),
                        Toast.LENGTH_LONG).show();
                intf.onDone();
            }
        });

    }

    /**
     * Copies the database to backup.tmp with db.backup, then uploads that file with MIME type
     * application/db into the folder whose id is taken from backupFolder. The temp file is deleted
     * on both upload outcomes before the matching toast appears, and onDone is called last on
     * each.
     */
    private void executeBackup(GDriveHelper googleDriveService, GDriveFileHolder backupFolder, InterfaceBackup intf) {
        DBHelper db = new DBHelper(activity,
                GlobalVars.DBNAME,
                null,
                GlobalVars.DBVERSION);
        String tmpBackupDB = activity.getExternalFilesDir(null) + File.separator + "backup.tmp";
        // db.backup must have written tmpBackupDB before it is wrapped in a File and uploaded; the
        // file name is fixed, so each backup overwrites the same temp path.
        db.backup(activity, tmpBackupDB);
        File backupFile = new File(tmpBackupDB);
        // The upload targets backupFolder.getId(), so whether the folder was found or just
        // created, the file always lands in the resolved Backup folder.
        googleDriveService.uploadFile(backupFile, "application/db", backupFolder.getId())
                .addOnSuccessListener(
                        new OnSuccessListener<GDriveFileHolder>() {
                            @Override
                            public void onSuccess(GDriveFileHolder gDriveFileHolder) {
                                backupFile.delete();
                                Toast.makeText(activity,
                                        activity.getResources().getString(R.string.database_autobackup_pesan_backupberhasil),
                                        Toast.LENGTH_LONG).show();
                                intf.onDone();
                            }
                        })
                .addOnFailureListener(
                        new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                backupFile.delete();
                                Toast.makeText(activity,
                                        activity.getResources().getString(R.string.database_autobackup_pesan_backupgagal),
                                        Toast.LENGTH_LONG).show();
                                intf.onDone();
                            }
                        });
    }

}

/*
 * Wraps a Google Drive REST client so the app can create files and folders, upload a local
 * database copy under a timestamped name, download, delete, and search or list Drive entries. Most
 * methods run their request through Tasks.call on one single-thread executor, so the helper's
 * Drive calls run one at a time in submission order and report back as Play services Tasks.
 * listDriveImageFiles is the exception and blocks the caller's thread. Results travel in
 * GDriveFileHolder objects, and a search with no match returns a holder on which no setter was
 * called. User text goes through escapeQuery before it is placed in a query.
 */
package com.dorvaza.enota.gdrive;

import com.dorvaza.enota.mod.GlobalVars;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.api.client.http.FileContent;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class GDriveHelper  {

    //Request code for sign in activity / Kode permintaan untuk keluar masuk aktifitas
    public static final int REQUEST_CODE_SIGN_IN = 400;
    public static final int REQUEST_CODE_OPENING = 401;
    public static final int REQUEST_CODE_CREATION = 402;
    public static final int REQUEST_CODE_PERMISSIONS = 403;
    //Dependency declaration for gdrive rest api service
    //Deklarasi depedency untuk gdrive fitur
    private Drive mDriveService;
    //Single background thread on which all Drive calls run
    //Satu thread latar belakang untuk semua panggilan Drive
    private final Executor mExecutor = Executors.newSingleThreadExecutor();

    //Constructor of gdriverhelper
    //Constructor dari gdriverhelper
    public GDriveHelper(Drive googleDriveService,
                        GoogleSignInAccount mAccount) {
        this.mDriveService = googleDriveService;
    }

    //Drive query strings are single-quoted; escape backslashes and quotes
    private static String escapeQuery(String value) {
        // A null value stays null, and string concatenation in the query builders then inserts the
        // text "null".
        if (value == null) {
            return null;
        }
        // Backslashes must be doubled before quotes are escaped, or the backslash added for each
        // quote would be doubled again. For example, O'Brien becomes O\'Brien and a\b becomes
        // a\\b.
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    /**
     * Uploads the local file at filePath with only a name set and content type application/db. No
     * parent is given, so Drive places it by its own default. The task yields the new Drive file
     * id.
     */
    public Task<String> createFilePDF(final String filePath) {
        return Tasks.call(mExecutor, () -> {
            java.io.File filePdf = new java.io.File(filePath);

            File metadata = new File()
                    .setName(filePdf.getName());

            FileContent mediaContent = new FileContent("application/db", filePdf);

            File googleFile = null;

            // Any exception from the create call is printed and swallowed, leaving googleFile
            // null. The check below then fails the task with a generic IOException, so the
            // original cause appears only in the log.
            try {
                googleFile = mDriveService.files().create(metadata, mediaContent).execute();
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (googleFile == null) {
                throw new IOException("Null result when requesting file creation");
            }

            return googleFile.getId();
        });
    }

    //Perform create file and return as a function result
    //Melakukan buat file dan kembalikan sebagai hasil fungsi
    public Task<GDriveFileHolder> createFile(final String parentFolderId,final String sfilePath) {
        return Tasks.call(mExecutor, () -> {

            GDriveFileHolder gdriveFileHolder = new GDriveFileHolder();
            java.io.File filePdf = new java.io.File(sfilePath);
            List<String> root;
            // A null parent maps to the Drive alias "root", so the file lands at the top of My
            // Drive.
            if ( parentFolderId == null ) {
                root= Collections.singletonList("root");
            } else {
                root= Collections.singletonList(parentFolderId);
            }

            File metadata = new File().setParents(root)
                    .setMimeType("application/db")
                    .setName(filePdf.getName());

            FileContent mediaContent = new FileContent("application/db", filePdf);

            // Unlike createFilePDF, an exception here is not caught and fails the returned Task
            // directly.
            File googleFile = mDriveService.files().create(metadata, mediaContent).execute();

            if (googleFile == null) {
                throw new IOException("Null result when requesting file creation.");
            }

            gdriveFileHolder.setId(googleFile.getId());



            return gdriveFileHolder;
        });
    }

    //Perform create folder and return as a function result
    //Melakukan buat folder dan kembalikan sebagai hasil fungsi
    public Task<GDriveFileHolder> createFolder(final String folderTitle, final String parentFolderId) {
        return Tasks.call(mExecutor, () -> {
            List<String> root;
            GDriveFileHolder folderHolder = new GDriveFileHolder();
            if ( parentFolderId == null ) {
                root= Collections.singletonList("root");
            } else {
                root= Collections.singletonList(parentFolderId);
            }


            File metadata = new File()
                    .setParents(root)
                    .setMimeType("application/vnd.google-apps.folder")
                    .setName(folderTitle);

            // Only metadata is sent. The folder MIME type is what makes Drive create a folder and
            // not an empty file. Drive allows duplicate names, so calling this twice creates two
            // folders with the same title.
            File googleFile = mDriveService.files().create(metadata).execute();
            if (googleFile == null) {
                throw new IOException("Null result when requesting file creation.");
            }

            folderHolder.setId(googleFile.getId());
            return folderHolder;
        });
    }

    //Downloads a Drive file into the target file
    //Mengunduh file Drive ke file tujuan
    public Task<Void> downloadFile(final java.io.File targetFile, final String fileId) {
        return Tasks.call(mExecutor, () -> {
            // Opening the stream truncates any existing target file before the request runs. A
            // failed download therefore leaves it empty or partly written. Try-with-resources
            // closes the stream either way.
            try (FileOutputStream os = new FileOutputStream(targetFile)) {
                mDriveService.files().get(fileId).executeMediaAndDownloadTo(os);
            }
            return null;
        });
    }

    //This is to delete folder or a file
    //Ini untuk menghapus folder atau file
    public Task<Void>  deleteFolderFile(final String fileId){
        return Tasks.call(mExecutor,()->{
            // With a null id no request is sent, and the task still succeeds with a null result.
            if (fileId != null) {
                mDriveService.files().delete(fileId).execute();
            }

            return null;
        });
    }

    //List the files in google drive, over all result pages
    //daftar file didalam google drive, dari semua halaman
    public List<File> listDriveImageFiles() throws IOException {
        // Runs synchronously on the calling thread, so on Android it must not be called from the
        // main thread, where network access is refused. No query filter is set, so it collects
        // every file the service can see in the drive space, reading only id and name.
        String pageToken = null;
        FileList result;
        List<File> files = new ArrayList<>();
        // The first request goes out with a null page token. The loop ends when a response carries
        // no next page token.
        do {
            result = mDriveService.files().list()
                    .setSpaces("drive")
                    .setFields("nextPageToken, files(id, name)")
                    .setPageToken(pageToken)
                    .execute();

            files.addAll(result.getFiles());
            pageToken = result.getNextPageToken();
        } while (pageToken != null);

        return files;
    }

    public Task<GDriveFileHolder> uploadFile(final java.io.File localFile,
                                             final String mimeType,
                                             final String idFolderSource) {
        return Tasks.call(mExecutor, new Callable<GDriveFileHolder>() {
            @Override
            public GDriveFileHolder call() throws Exception {
                //Upload a new file named with the user name and current date and time

                Calendar cal = Calendar.getInstance();
                // Both formats read the same cal.getTime() instant, so the date and time parts of
                // the name always agree.
                SimpleDateFormat sdfTgl = new SimpleDateFormat("yyyyMMdd");
                SimpleDateFormat sdfJam = new SimpleDateFormat("HHmmss");

                String namaFl = sdfTgl.format(cal.getTime());
                String jamFl = sdfJam.format(cal.getTime());

                String nmFileGDrive = "e-Nota";
                // The name prefix falls back to "e-Nota" when no user name is set. At 14:05:09 the
                // file name would be e-Nota_<yyyyMMdd>_140509.db. It always ends in .db, whatever
                // mimeType is passed.
                if ( !GlobalVars.SETTING_USERNAME.isEmpty() ) {
                    nmFileGDrive = GlobalVars.SETTING_USERNAME;
                }

                List<String> root;
                if ( idFolderSource == null ) {
                    root= Collections.singletonList("root");
                } else {
                    root= Collections.singletonList(idFolderSource);
                }

                File metadata = new File()
                        .setParents(root)
                        .setMimeType(mimeType)
                        .setName(nmFileGDrive + "_" + namaFl + "_" + jamFl + ".db");

                FileContent mediaContent = new FileContent(mimeType, localFile);

                // The response is used without a null check. The returned holder carries only the
                // id and name of the created file.
                File myfile =  mDriveService.files().create(metadata, mediaContent).execute();

                GDriveFileHolder gDriveFileHolder = new GDriveFileHolder();
                gDriveFileHolder.setId(myfile.getId());
                gDriveFileHolder.setName(myfile.getName());

                return gDriveFileHolder;
            }
        });
    }

    //This is used for select gdrive folder
    //Ini digunakan untuk memilih folder gugel drive
    public Task<GDriveFileHolder> searchFolder(final String folderName) {
        return Tasks.call(mExecutor, () -> {
            // The query matches folders by exact name anywhere in the drive. It does not exclude
            // trashed items, and only the first match in the response is used.
            FileList result = mDriveService.files().list()
                    .setQ("mimeType = 'application/vnd.google-apps.folder' and name = '" + escapeQuery(folderName) + "' ")
                    .setSpaces("drive")
                    .execute();
            GDriveFileHolder gDriveFileHolder = new GDriveFileHolder();

            // On zero matches the holder is returned without an id or name. Callers must check the
            // id to tell "not found" apart from a hit.
            if (result.getFiles().size() > 0) {

                gDriveFileHolder.setId(result.getFiles().get(0).getId());
                gDriveFileHolder.setName(result.getFiles().get(0).getName());

            }
            return gDriveFileHolder;
        });
    }

    //This is used for select gdrive file
    //Ini digunakan untuk memilih file gugel drive
    public Task<GDriveFileHolder> searchFile(final String fileName,final String mimeType) {
        return Tasks.call(mExecutor, () -> {
            FileList result = mDriveService.files().list()
                    .setQ("name = '" + escapeQuery(fileName) + "' and mimeType ='" + escapeQuery(mimeType) + "'")
                    .setSpaces("drive")
                    .setFields("files(id, name,size,createdTime,modifiedTime,starred)")
                    .execute();

            GDriveFileHolder gDriveFileHolder = new GDriveFileHolder();

            // As in searchFolder, only the first match is used. Its size and modifiedTime are
            // copied without null checks, so they carry whatever Drive returned for that entry.
            if (result.getFiles().size() > 0) {
                gDriveFileHolder.setId(result.getFiles().get(0).getId());
                gDriveFileHolder.setName(result.getFiles().get(0).getName());
                gDriveFileHolder.setModifiedTime(result.getFiles().get(0).getModifiedTime());
                gDriveFileHolder.setSize( result.getFiles().get(0).getSize());
            }

            return gDriveFileHolder;
        });
    }

    public Task<List<GDriveFileHolder>> queryFiles(final String folderId) {
        return Tasks.call(mExecutor, new Callable<List<GDriveFileHolder>>() {

            @Override
            public List<GDriveFileHolder> call() throws Exception {

                List<GDriveFileHolder> iniItemGDrives = new ArrayList<GDriveFileHolder>();

                // A null folder id maps to "root", so the top level of My Drive is listed.
                String folderIdloc = folderId;
                if (folderId == null) {
                    folderIdloc = "root";
                }

                // Every result page is read; a folder may hold more files than one page.
                List<File> files = new ArrayList<>();
                String pageToken = null;
                do {
                    // The query selects direct children of the folder only, not files in nested
                    // subfolders. The fields list must include trashed, because the filter below
                    // depends on it.
                    FileList page = mDriveService.files().list()
                            .setQ("'" + escapeQuery(folderIdloc) + "' in parents")
                            .setFields("nextPageToken, files(id, name,size,createdTime,modifiedTime,starred,trashed)")
                            .setSpaces("drive")
                            .setPageToken(pageToken)
                            .execute();
                    files.addAll(page.getFiles());
                    pageToken = page.getNextPageToken();
                } while (pageToken != null);
                // The collected pages are merged into one FileList so the loop below reads a
                // single list regardless of how many pages Drive returned.
                FileList result = new FileList().setFiles(files);

                for ( int j=0; j<result.getFiles().size(); j++ ) {
                    GDriveFileHolder gDriveFileHolder = new GDriveFileHolder();

                    gDriveFileHolder.setId(result.getFiles().get(j).getId());
                    gDriveFileHolder.setName(result.getFiles().get(j).getName());

                    // Folders have no size, so optional fields are copied only when present and
                    // the holder keeps its own defaults otherwise.
                    if (result.getFiles().get(j).getSize()!=null) {
                        gDriveFileHolder.setSize( result.getFiles().get(j).getSize());
                    }

                    if (result.getFiles().get(j).getModifiedTime()!=null) {
                        gDriveFileHolder.setModifiedTime(result.getFiles().get(j).getModifiedTime());
                    }

                    if (result.getFiles().get(j).getCreatedTime()!=null) {
                        gDriveFileHolder.setCreatedTime(result.getFiles().get(j).getCreatedTime());
                    }

                    if (result.getFiles().get(j).getStarred()!=null) {
                        gDriveFileHolder.setStarred(result.getFiles().get(j).getStarred());
                    }

                    // Only entries whose trashed flag is present and false are added to the
                    // result. Entries without the flag are dropped as well. For example, three
                    // children with one in the trash yield two holders.
                    if (result.getFiles().get(j).getTrashed()!=null) {
                        gDriveFileHolder.setTrashed(result.getFiles().get(j).getTrashed());
                        if ( !result.getFiles().get(j).getTrashed() ) {
                            iniItemGDrives.add(gDriveFileHolder);
                        }
                    }



                }


                // The returned list keeps the order in which Drive returned the children across
                // pages.
                return iniItemGDrives;
            }

        });
    }
}

/*
 * Shows the device's image or video folders and lets the user pick one file or several. onCreate
 * reads the "tipe", "mode" and "max" extras, builds the grid adapter, then builds the folder
 * popup. To build it, it queries MediaStore, groups rows by parent directory and counts them,
 * sorts by folder name, and loads the folder saved from last time. Choosing a folder saves its
 * index and starts Tampilkan, which queries that folder's files on a background thread and passes
 * them to the grid in batches. Taps and previews update the selection, and the result goes back
 * through setResult: "selectedImages" from the OK menu, or "datapath" from a single-mode preview.
 */
package com.dorvaza.enota.pickpics;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvaza.enota.R;
import com.dorvaza.enota.mod.Utils;
import com.dorvaza.enota.pickpics.adapters.FolderAdapter;
import com.dorvaza.enota.pickpics.adapters.ImageGridAdapter;
import com.dorvaza.enota.pickpics.listeners.FolderOnItemClickListener;
import com.dorvaza.enota.pickpics.listeners.ImageOnItemClickListener;
import com.dorvaza.enota.pickpics.models.Folder;
import com.dorvaza.enota.pickpics.models.FolderFacer;
import com.dorvaza.enota.pickpics.models.Image;
import com.dorvaza.enota.pickpics.utils.ScreenUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.concurrent.TimeUnit;

/**
 * Serves as the click listener for both the folder list and the image grid, so both adapters call
 * back into this activity.
 */
public class PickPics extends AppCompatActivity implements FolderOnItemClickListener, ImageOnItemClickListener {
    /**
     * Compared against the "tipe" extra; any other value, including the default 0, matches neither
     * branch, so no media is queried.
     */
    public final static int TIPE_IMAGES = 1;
    public final static int TIPE_VIDEOS = 2;
    /**
     * Compared against the "mode" extra; a missing extra reads as 0, which is MODE_SINGLE.
     */
    public final static int MODE_SINGLE = 0;
    public final static int MODE_MULTI = 1;

    ActionBar actionBar;
    FolderAdapter folderAdapter;
    ImageGridAdapter imageAdapter;
    RecyclerView rvImage;
    Button btnFolder;
    TextView txtSelect;
    PopupWindow popupwindowFolder;
    View layoutFooter;

    /**
     * Request codes passed to startActivityForResult, so onActivityResult can tell which preview
     * returned.
     */
    int PREVIEW_AND_SELECT_IMAGES = 1000;
    int PREVIEW_AND_SELECT_VIDEOS = 2000;

    /**
     * Set to true after the first pass through the folder loop; once true, that loop adds nothing
     * more to folderAdapter.
     */
    boolean hasFolderGened = false;

    /**
     * These defaults are always overwritten in onCreate, with 0 for any missing extra.
     */
    int tipe = 1;//images or videos
    int mode = 1;//single or multi
    int max = 1;//max images to select

    /**
     * The loader that is currently running, kept so that loading a new folder can stop the old one
     * first.
     */
    Tampilkan tampilkan;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        actionBar  = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setHomeAsUpIndicator(null);
        setContentView(R.layout.pp_activity_pickpics);
        Intent intent = getIntent();
        tipe = intent.getIntExtra("tipe", 0);
        mode = intent.getIntExtra("mode", 0);
        max = intent.getIntExtra("max", 0);

        // The folder popup drops down below this footer view.
        layoutFooter = findViewById(R.id.layoutFooter);
        btnFolder = (Button)findViewById(R.id.btnFolder);
        txtSelect = (TextView)findViewById(R.id.txtSelect);
        // popupwindowFolder is created at the end of onCreate, before any click can reach this
        // listener.
        btnFolder.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                if(popupwindowFolder.isShowing()==true){
                    popupwindowFolder.dismiss();
                }else{
                    popupwindowFolder.showAsDropDown(layoutFooter);
                }
            }
        });
        imageAdapter = new ImageGridAdapter(this, max, tipe, mode);
        // Multi mode starts the counter at zero selected out of the adapter's maximum, so max 5
        // shows "0/5"; single mode hides it.
        if (mode == MODE_MULTI) {
            String num = "0";
            num += "/" + imageAdapter.getMaxSelect();
            txtSelect.setText(num);
            txtSelect.setVisibility(View.VISIBLE);
        } else if (mode == MODE_SINGLE) {
            txtSelect.setVisibility(View.GONE);
        }
        folderAdapter = new FolderAdapter(this);
        rvImage = (RecyclerView)findViewById(R.id.rvImage);
        // Three-column grid of thumbnails.
        GridLayoutManager mgr = new GridLayoutManager(this, 3);
        rvImage.setHasFixedSize(true);
        rvImage.setLayoutManager(mgr);
        imageAdapter.setItemClickListener(this);
        rvImage.setAdapter(imageAdapter);
        // This must run after imageAdapter, folderAdapter and btnFolder are set, because it ends
        // by loading a folder into them.
        if (popupwindowFolder == null) {
            createPopupFolderList();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.okcheck, menu);
        MenuItem mnuitem = menu.findItem(R.id.mnuOK);
        // Only multi mode needs the OK item; single mode returns its result from the preview
        // screen instead.
        if (mode == MODE_MULTI) {
            mnuitem.setVisible(true);
        } else if (mode == MODE_SINGLE) {
            mnuitem.setVisible(false);
        }
		return super.onCreateOptionsMenu(menu);
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                this.finish();
                return true;
            case R.id.mnuOK:
                // jika status == ok
                ArrayList<String> all = imageAdapter.getAllSelectedImages();
                // Returns the adapter's selected entries as a string ArrayList under
                // "selectedImages".
                Intent data = new Intent();
                data.putExtra("selectedImages", all);
                setResult(RESULT_OK, data);
                this.finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void createPopupFolderList() {
        Point size = ScreenUtils.getScreenSize(PickPics.this);
        int popupWidth = size.x;
        // The popup spans the full screen width and 0.5625 of its height, so a 1920-pixel-tall
        // screen gives 1080.
        int popupHeight = (int)(size.y * 0.5625f);
        LayoutInflater layoutInflaterAndroid = LayoutInflater.from(PickPics.this);
        View mView = layoutInflaterAndroid.inflate(R.layout.pp_popup_folder, null);
        RecyclerView rvFolder = (RecyclerView) mView.findViewById(R.id.rvFolder);
        LinearLayoutManager mgr = new LinearLayoutManager(this);
        mgr.setOrientation(LinearLayoutManager.VERTICAL);
        rvFolder.setHasFixedSize(true);
        rvFolder.setLayoutManager(mgr);
        folderAdapter.setItemClickListener(this);
        rvFolder.setAdapter(folderAdapter);
        popupwindowFolder = new PopupWindow(mView, popupWidth, popupHeight);
        popupwindowFolder.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorWhite)));
        //fixing mendekati bottom
        popupwindowFolder.setWidth(popupWidth);
        popupwindowFolder.setHeight(popupHeight);
        //memasukkan folder
        ArrayList<FolderFacer> listofAllImagesFolder;
        listofAllImagesFolder = new ArrayList<FolderFacer>();
        // Kept parallel to listofAllImagesFolder: index i in both refers to the same folder, which
        // lets indexOf find the entry to update. The sort below breaks this match, and the path
        // list is not used after it.
        ArrayList<String> folderPathList = new ArrayList<String>();
        if (tipe == TIPE_IMAGES) {
            Uri allImagesuri = android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            String[] projection = {MediaStore.Images.ImageColumns.DATA, MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.ImageColumns.BUCKET_ID};
            // Only JPEG and PNG rows are read, newest DATE_TAKEN first, so the first row seen for
            // each folder is its newest file. That file becomes the folder's firstFile, which is
            // used as the cover.
            String[] selectionArgs = {"image/jpg", "image/jpeg", "image/png"};
            String selection = MediaStore.Images.Media.MIME_TYPE + "=?" + " or " + MediaStore.Images.Media.MIME_TYPE + "=?" + " or " + MediaStore.Images.Media.MIME_TYPE + "=?";
            Cursor cursor = PickPics.this.getContentResolver().query(allImagesuri, projection, selection, selectionArgs, MediaStore.Images.Media.DATE_TAKEN + " DESC");
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    try {
                        do {
                            FolderFacer obj_model = new FolderFacer();
                            String firstFile = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME));
                            String foldername = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME));
                            String datapath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
                            // folder path is the file path without the file name
                            String folderpath = datapath.replace(firstFile, "");
                            // The first row from a directory creates its entry with a count of 1,
                            // and each later row adds 1. For "/sdcard/DCIM/a.jpg" with name
                            // "a.jpg", folderpath is "/sdcard/DCIM/", which keeps the trailing
                            // slash.
                            if (!folderPathList.contains(folderpath)) {
                                folderPathList.add(folderpath);
                                obj_model.setPath(folderpath);
                                obj_model.setFolderName(foldername);
                                obj_model.setFirstFile(firstFile);
                                obj_model.setTotalFiles(1);
                                listofAllImagesFolder.add(obj_model);
                            } else {
                                int idx = folderPathList.indexOf(folderpath);
                                long totalFiles = listofAllImagesFolder.get(idx).getTotalFiles() + 1;
                                listofAllImagesFolder.get(idx).setTotalFiles(totalFiles);
                            }
                        } while (cursor.moveToNext());
                        // Any exception inside the loop is printed and ends the scan, but folders
                        // gathered so far are kept.
                        cursor.close();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }

        } else if (tipe == TIPE_VIDEOS) {
            // Same grouping as the image branch, but over video rows limited to mp4 and 3gp.
            Uri uri = android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            String[] projection = {MediaStore.Video.VideoColumns.DATA, MediaStore.Video.Media.DISPLAY_NAME, MediaStore.Video.Media.BUCKET_DISPLAY_NAME, MediaStore.Video.VideoColumns.BUCKET_ID, MediaStore.Video.Media.DURATION};
            String[] selectionArgs = {"video/mp4","video/3gp"};
            String selection = MediaStore.Video.Media.MIME_TYPE + "=?" + " or " + MediaStore.Video.Media.MIME_TYPE + "=?";
            Cursor cursor = PickPics.this.getContentResolver().query(uri, projection, selection, selectionArgs, MediaStore.Video.Media.DATE_TAKEN + " DESC");
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    try {
                        do {
                            FolderFacer obj_model = new FolderFacer();
                            String firstFile = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME));
                            String foldername = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.BUCKET_DISPLAY_NAME));
                            String datapath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA));
                            // folder path is the file path without the file name
                            String folderpath = datapath.replace(firstFile, "");
                            if (!folderPathList.contains(folderpath)) {
                                folderPathList.add(folderpath);
                                obj_model.setPath(folderpath);
                                obj_model.setFolderName(foldername);
                                obj_model.setFirstFile(firstFile);
                                obj_model.setTotalFiles(1);
                                listofAllImagesFolder.add(obj_model);
                            }else{
                                // Existing Folder
                                int idx = folderPathList.indexOf(folderpath);
                                long totalFiles = listofAllImagesFolder.get(idx).getTotalFiles() + 1;
                                listofAllImagesFolder.get(idx).setTotalFiles(totalFiles);
                            }
                        } while (cursor.moveToNext());
                        cursor.close();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }

        // sort list images_folder
        try {
            // Orders folders by display name; if the comparison throws, the exception is ignored
            // and the list keeps whatever order it has.
            Collections.sort(listofAllImagesFolder, new Comparator<FolderFacer>() {
                @Override
                public int compare(FolderFacer lhs, FolderFacer rhs) {
                    return (lhs.getFolderName().compareTo(rhs.getFolderName()));
                }
            });
        }catch(Exception e){
        }
        for (int i = 0; i < listofAllImagesFolder.size(); i++) {
            String datapath = listofAllImagesFolder.get(i).getPath();
            String foldername = listofAllImagesFolder.get(i).getFolderName();
            String firstfile = listofAllImagesFolder.get(i).getFirstFile();
            long totfiles = listofAllImagesFolder.get(i).getTotalFiles();
            // Folders whose directory no longer exists on the file system are left out of the
            // popup.
            if (fileExist(datapath)) {
                Image image = null;
                if (!TextUtils.isEmpty(firstfile)) {
                    // The cover is an Image made from the folder path and its newest file name,
                    // with an empty duration and position 0; with no file name the cover stays
                    // null.
                    image = new Image(datapath, firstfile, "", 0);
                }
                if (!hasFolderGened) {
                    Folder f = new Folder();
                    f.name = foldername;
                    f.path = datapath;
                    f.cover = image;
                    f.totFiles = totfiles;
                    folderAdapter.addData(f);
                }
            }
        }
        // Set after the loop so that any later run of this method only reselects a folder and adds
        // no duplicates.
        hasFolderGened = true;
        // Restores the folder chosen last time, which folderOnItemClick stores. If that index
        // fails, index 0 is tried once; if that fails too, no folder is loaded.
        int pos = Utils.bacaIntPreferences(PickPics.this, "PickPicsFolderPosition");
        try {
            setFolderListToImageAdapter(folderAdapter.getData(pos));
        } catch (Exception e) {
            pos = 0;
            try {
                setFolderListToImageAdapter(folderAdapter.getData(pos));
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
        // Marks the restored index, or 0 after a failure, as selected even if neither load
        // succeeded.
        folderAdapter.setSelectIndex(pos);
    }

    /**
     * Returns false for a null or empty path without touching the file system.
     */
    private boolean fileExist(String fname) {
        boolean status = false;
        if (!TextUtils.isEmpty(fname)) {
            File file = new File(fname);
            status = file.exists();
        }
        return status;
    }

    @Override
    public void folderOnItemClick(final int position, final Folder folder) {
        // Saves the index under the same key that createPopupFolderList reads, so the next launch
        // reopens this folder.
        folderAdapter.setSelectIndex(position);
        Utils.simpanIntPreferences(PickPics.this, "PickPicsFolderPosition", position);
        // The Handler is tied to the calling thread's looper, so 100 ms later the dismiss, load
        // and scroll all run on the UI thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                popupwindowFolder.dismiss();
                if (folder != null) {
                    setFolderListToImageAdapter(folder);
                }
                // Jumps back to the top, because the grid now holds a different folder.
                rvImage.smoothScrollToPosition(0);
            }
        }, 100L);
    }

    @Override
    public void imageOnItemClick(int position, Image image) {
        // Passes the activity's own mode, so in single mode a tap does nothing and only a preview
        // can pick a file.
        selectImage(position, image, mode);
    }

    @Override
    public void imageOnItemPreview(int position, Image image) {
        // A video preview gets the full file path built from path and name. An image preview gets
        // the two separately. In multi mode it also gets the current selection string and the
        // counts, so the preview can show and change the selection.
        if (tipe == TIPE_VIDEOS) {
            Intent mIntent = new Intent(this, PreviewVideo.class);
            mIntent.putExtra("uri", image.path + image.name);//nama file
            mIntent.putExtra("mode", mode);
            mIntent.putExtra("position", position);
            startActivityForResult(mIntent, PREVIEW_AND_SELECT_VIDEOS);
        } else if (tipe == TIPE_IMAGES) {
            if (mode == MODE_MULTI) {
                Intent mIntent = new Intent(this, PreviewImage.class);
                mIntent.putExtra("path", image.path);
                mIntent.putExtra("name", image.name);
                mIntent.putExtra("startPosition", position);
                mIntent.putExtra("selectedPOSPATHString", imageAdapter.getPOSPATHStringOfSelectedImageList());
                mIntent.putExtra("mode", MODE_MULTI);
                mIntent.putExtra("numSelected", imageAdapter.getNumSelected());
                mIntent.putExtra("maxSelect", imageAdapter.getMaxSelect());
                startActivityForResult(mIntent, PREVIEW_AND_SELECT_IMAGES);
            } else if (mode == MODE_SINGLE) {
                Intent mIntent = new Intent(this, PreviewImage.class);
                mIntent.putExtra("path", image.path);
                mIntent.putExtra("name", image.name);
                mIntent.putExtra("startPosition", position);
                mIntent.putExtra("mode", MODE_SINGLE);
                startActivityForResult(mIntent, PREVIEW_AND_SELECT_IMAGES);
            }
        }
    }

    @Override
    public void onActivityResult(final int requestCode, int resultCode,
                                 final Intent mIntent) {
        super.onActivityResult(requestCode, resultCode, mIntent);

        // A cancelled preview leaves the selection and the activity unchanged.
        if (resultCode == RESULT_CANCELED) return;

        if (requestCode == PREVIEW_AND_SELECT_IMAGES) {
            if (resultCode == RESULT_OK) {
                if (mode == MODE_MULTI) {
                    // The preview sends back the whole updated selection string, which replaces
                    // the adapter's selection, and the counter is redrawn from the adapter.
                    String POSPATHString = mIntent.getStringExtra("selectedPOSPATHString");
                    imageAdapter.selectImages(POSPATHString);
                    String num = imageAdapter.getNumSelected() + "/" + imageAdapter.getMaxSelect();
                    txtSelect.setText(num);
                } else if (mode == MODE_SINGLE) {
                    // In single mode the file picked in the preview is passed straight on to the
                    // caller and this activity closes.
                    String datapath = mIntent.getStringExtra("datapath");
                    Log.e("PickPics", datapath);
                    Intent data = new Intent();
                    data.putExtra("datapath", datapath);
                    setResult(RESULT_OK, data);
                    this.finish();
                }
            }
        } else if (requestCode == PREVIEW_AND_SELECT_VIDEOS) {
            if (resultCode == RESULT_OK) {
                if (mode == MODE_MULTI) {
                    String datapath = mIntent.getStringExtra("datapath");
                    int pos = mIntent.getIntExtra("position", 0);
                    // Splits the returned full path back into folder and name in the same form
                    // doInBackground builds. For example, "/sdcard/Movies/v.mp4" gives name
                    // "v.mp4" and path "/sdcard/Movies/".
                    String[] d = datapath.split("/");
                    String name = d[d.length-1];
                    String path = datapath.replace("/" + name, "") + "/";
                    Image image = new Image(path, name, "", pos);
                    // Marks the video at the position the preview reported, then refreshes the
                    // counter.
                    imageAdapter.select(pos, image);
                    String num = imageAdapter.getNumSelected() + "/" + imageAdapter.getMaxSelect();
                    txtSelect.setText(num);
                } else if (mode == MODE_SINGLE) {
                    String datapath = mIntent.getStringExtra("datapath");
                    Intent data = new Intent();
                    data.putExtra("datapath", datapath);
                    setResult(RESULT_OK, data);
                    this.finish();
                }
            }
        }
    }

    /**
     * Does nothing for a null image or outside multi mode; otherwise the adapter updates the
     * selection and the counter text follows it.
     */
    private void selectImage(int position, Image image, int mode) {
        if (image != null) {
            if (mode == MODE_MULTI) {
                imageAdapter.select(position, image);
                String num = imageAdapter.getNumSelected() + "/" + imageAdapter.getMaxSelect();
                txtSelect.setText(num);
            }
        }
    }

    private void setFolderListToImageAdapter(Folder folder) {
        // The folder button shows the current folder name.
        btnFolder.setText(folder.name);
        // Stops the previous loader, which also clears the grid, so results from an old folder can
        // no longer reach the adapter.
        if (tampilkan != null) {
            tampilkan.stop();
        }
        tampilkan = new Tampilkan(folder);
        tampilkan.execute();
    }

    /**
     * AsyncTask that queries one folder's files. doInBackground runs on a worker thread and fills
     * pendingImage. onProgressUpdate and onPostExecute run on the UI thread and move that buffer
     * into listImage. pendingImage is the only list both threads touch, so every access to it is
     * synchronized.
     */
    private class Tampilkan extends AsyncTask<String, String, String> {
        Folder folder;
        File[] allFiles;
        /**
         * Number of rows before the next progress update: 128 for the first image batch, then
         * 1024; videos stay at 12 for every batch.
         */
        int iTampilSegera = 128;
        /**
         * Rows added since the last progress update.
         */
        int ctr = 0;
        ArrayList<Image> listImage = new ArrayList<>();
        ArrayList<Image> pendingImage = new ArrayList<>();
        /**
         * Tells the UI callbacks whether listImage has already been handed to the adapter through
         * setData.
         */
        boolean dataLoaded = false;
        /**
         * Set on the UI thread by stop() and read only in the UI callbacks. The worker loop keeps
         * running to the end, but its batches are no longer moved into listImage.
         */
        boolean isStopped = false;

        public Tampilkan(Folder folder) {
            this.folder = folder;
        }

        public void stop() {
            isStopped = true;
            imageAdapter.clearData();
        }

        /**
         * Moves the rows buffered by the worker into listImage in one locked step, so rows added
         * during the move are neither lost nor copied twice.
         */
        private void pindahkanPending() {
            synchronized (pendingImage) {
                listImage.addAll(pendingImage);
                pendingImage.clear();
            }
        }

        @Override
        public void onPreExecute() {
            // Clears the grid before the first batch, so the old folder's items are not mixed with
            // the new one's.
            imageAdapter.clearData();
            if(tipe==TIPE_VIDEOS) {
                iTampilSegera = 12;
            }
        }

        @Override
        public String doInBackground(String... params) {
            Cursor cursor = null;
            if (tipe == TIPE_IMAGES) {
                Uri imageUri = android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                String[] projection = {MediaStore.Images.ImageColumns.DATA, MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.ImageColumns.BUCKET_ID};
                // only files directly inside the folder, not in its subfolders
                String[] selectionArgs = {"image/jpg", "image/jpeg", "image/png", "%" + folder.path + "%", "%" + folder.path + "%/%"};
                // The LIKE pattern admits paths that contain the folder path. The NOT LIKE pattern
                // rejects those with another slash after it, so "/sdcard/DCIM/x.jpg" is kept and
                // "/sdcard/DCIM/Camera/x.jpg" is dropped.
                String selection = "("+MediaStore.Images.Media.MIME_TYPE + "=?" + " or " + MediaStore.Images.Media.MIME_TYPE + "=?" + " or " + MediaStore.Images.Media.MIME_TYPE + "=?) and " + MediaStore.Images.Media.DATA + " like ? and " + MediaStore.Images.Media.DATA + " not like ?";
                cursor = PickPics.this.getContentResolver().query(imageUri, projection, selection, selectionArgs, MediaStore.Images.Media.DATE_TAKEN + " DESC");
            } else if (tipe == TIPE_VIDEOS) {
                Uri videoUri = android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                String[] projection = {MediaStore.Video.VideoColumns.DATA, MediaStore.Video.Media.DISPLAY_NAME, MediaStore.Video.Media.BUCKET_DISPLAY_NAME, MediaStore.Video.VideoColumns.BUCKET_ID, MediaStore.Video.Media.DURATION};
                // only files directly inside the folder, not in its subfolders
                String[] selectionArgs = {"video/mp4","video/3gp", "%" + folder.path + "%", "%" + folder.path + "%/%"};
                String selection = "("+MediaStore.Video.Media.MIME_TYPE + "=?" + " or " + MediaStore.Video.Media.MIME_TYPE + "=?"+") and " + MediaStore.Video.Media.DATA + " like ? and " + MediaStore.Video.Media.DATA + " not like ?";
                cursor = PickPics.this.getContentResolver().query(videoUri, projection, selection, selectionArgs, MediaStore.Video.Media.DATE_TAKEN + " DESC");
            }
            if(cursor != null){
                if (cursor.moveToFirst()) {
                    try {
                        int pos = 0;
                        do {
                            // DISPLAY_NAME and DATA are the shared MediaColumns names, so these
                            // Images constants read the video rows too.
                            String name = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME));
                            String datapath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
                            // Removes the file name from the full path, which leaves the folder
                            // path with its trailing slash.
                            String path = datapath.replace(name, "");
                            String duration = "";
                            if (tipe == TIPE_VIDEOS) {
                                long duraMillis = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION));
                                // Formats the duration as minutes and leftover seconds. For 125000
                                // ms this gives minutes 2 and seconds 125 - 120 = 5, so "02:05";
                                // 100 minutes or more prints more than two digits.
                                duration = String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(duraMillis), TimeUnit.MILLISECONDS.toSeconds(duraMillis) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(duraMillis)));
                            }
                            // pos is the row's index in the DATE_TAKEN DESC order and becomes the
                            // Image's position.
                            Image image = new Image(path, name, duration, pos);
                            synchronized (pendingImage) {
                                pendingImage.add(image);
                            }
                            pos++;
                            ctr++;
                            // show the first batch quickly, then update in larger batches
                            if (ctr >= iTampilSegera) {
                                // For images, the first update comes after 128 rows and later ones
                                // every 1024 rows; for videos, every 12 rows.
                                publishProgress();
                                ctr = 0;
                                if(tipe!=TIPE_VIDEOS) {
                                    iTampilSegera = 1024;
                                }
                            }
                        } while (cursor.moveToNext());
                        cursor.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // Rows left over after the last full batch are delivered in onPostExecute.
            return null;
        }

        @Override
        public void onProgressUpdate(String... progress) {
            // The first batch gives listImage itself to the adapter; each later batch is appended
            // to that same list and the adapter is only told through notifyData.
            if (!isStopped) {
                pindahkanPending();
                if(!dataLoaded) {
                    dataLoaded = true;
                    imageAdapter.setData(listImage);
                }else{
                    imageAdapter.notifyData();
                }
            }
        }

        @Override
        public void onPostExecute(String result) {
            // Moves whatever is still buffered. If the folder had fewer rows than the first batch
            // size, including none, this makes the first and only setData call.
            if (!isStopped) {
                pindahkanPending();
                if(!dataLoaded) {
                    dataLoaded = true;
                    imageAdapter.setData(listImage);
                }else{
                    imageAdapter.notifyData();
                }
            }
        }
    }
}

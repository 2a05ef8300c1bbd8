/*
 * Shows one folder's JPEG and PNG images, newest first, as swipeable full-screen pages read from a
 * MediaStore cursor, and hands the chosen image or selection back to the caller. onCreate reads
 * the intent, runs the query and calls loadPager once to build up to three pages around
 * startPosition. After each settled swipe the page listener steps the cursor one row and calls
 * updatePager, which adds a page only when the pager rests at an edge. The cursor, page list,
 * loaded-path list and curpage/prevpage must stay in step.
 */
package com.dorvaza.enota.pickpics;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.dorvaza.enota.R;
import com.dorvaza.enota.pickpics.adapters.ImagePagerAdapter;
import com.dorvaza.enota.pickpics.listeners.ImagePagerResultListener;
import com.dorvaza.enota.pickpics.models.ImagePager;
import com.dorvaza.enota.pickpics.models.ImagePosPath;
import com.dorvaza.enota.pickpics.utils.StringUtils;

import java.io.File;
import java.util.ArrayList;

public class PreviewImage extends AppCompatActivity {

    ImageView imgPreview;
    ViewPager viewPager;

    String path;
    String name;

    /**
     * Row index in the query result to open on; loadPager moves the cursor there from the first
     * row, and a missing extra opens row 0.
     */
    int startPosition = 0;
    /**
     * Compared only with PickPics.MODE_MULTI; any other value makes OK return the single path
     * under the cursor.
     */
    int mode = 0;
    /**
     * Running count of selected images; each adapter gets the value current when it is built, so
     * rebuilt adapters see the count after the latest toggles.
     */
    int numSelected = 0;
    int maxSelect = 0;

    /**
     * Between swipes the cursor sits on the row of the displayed page; loadPager and updatePager
     * step onto a neighbour to read it and step back.
     */
    Cursor cursor = null;

    ImagePager imagePager;

    ActionBar actionBar;

    /**
     * Serialised selection received in multi mode and rebuilt from arrSelectedPosPath when OK is
     * pressed.
     */
    String selectedPOSPATHString;

    /**
     * Pages backing the adapter, in cursor order; kept to at most MAXPAGE by dropping 30 pages
     * from the far end.
     */
    ArrayList<ImagePager> arrImagePager = new ArrayList<>();
    /**
     * Selections as position and path pairs, the form serialised back to the caller on OK.
     */
    ArrayList<ImagePosPath> arrSelectedPosPath = new ArrayList<>();

    ImagePagerAdapter adapterView;
    /**
     * Paths of the pages now in arrImagePager, checked before each add so a row already loaded
     * gets no second page; trimmed together with the pages.
     */
    ArrayList<String> arrDataPath = new ArrayList<>();
    /**
     * Paths of selected images, used to mark each new page as already selected.
     */
    ArrayList<String> arrSelectedDataPath = new ArrayList<>();
    /**
     * Page where the pager last settled; compared with curpage to tell the swipe direction.
     */
    int prevpage = 0;
    int curpage = 0;
    int initpage = 0;
    /**
     * Once the list grows past 60 pages, 30 are dropped from the end away from the one just added,
     * leaving 31.
     */
    final int MAXPAGE = 60;
    int ADD_LEFT = -1;
    int ADD_RIGHT = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true); //'<-' button comes ON
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setHomeAsUpIndicator(null);

        setContentView(R.layout.pp_preview_image);

        viewPager = (ViewPager) findViewById(R.id.pager);
        imgPreview = (ImageView) findViewById(R.id.imgPreview);

        Intent intent = getIntent();
        path = intent.getStringExtra("path");
        name = intent.getStringExtra("name");
        startPosition = intent.getIntExtra("startPosition", 0);

        mode = intent.getIntExtra("mode", 0);
        // Selection state arrives only in multi mode; in single mode the selected lists stay
        // empty, so every page starts unselected.
        if (mode == PickPics.MODE_MULTI) {
            selectedPOSPATHString = intent.getStringExtra("selectedPOSPATHString");
            numSelected = intent.getIntExtra("numSelected", 0);
            maxSelect = intent.getIntExtra("maxSelect", 0);
        }
        if (mode == PickPics.MODE_MULTI) {
            // Fills both selected lists from the string so pages show their earlier selection
            // state.
            StringUtils.parsePOSPATHStringToArrayList(
                selectedPOSPATHString, arrSelectedPosPath, arrSelectedDataPath);
        }

        Uri contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        String[] projection = {MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.DISPLAY_NAME,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                MediaStore.Images.Media.BUCKET_ID};
        // Keeps rows whose MIME type is one of the three listed and whose path contains path with
        // no further '/' after it. With path '/p/a/', '/p/a/x.jpg' passes, while '/p/a/b/x.jpg'
        // matches the second pattern and is dropped.
        String selection = "(" + MediaStore.Images.Media.MIME_TYPE + "=?" +
            " or " + MediaStore.Images.Media.MIME_TYPE + "=?" +
            " or " + MediaStore.Images.Media.MIME_TYPE + "=?)" +
            " and " + MediaStore.Images.Media.DATA + " like ?" +
            " and " + MediaStore.Images.Media.DATA + " not like ?";
        String[] selectionArgs = new String[]{"image/jpg", "image/jpeg", "image/png",
            "%" + path + "%", "%" + path + "%/%"};
        // Newest first; startPosition and every cursor position follow this order.
        String Order = MediaStore.Images.Media.DATE_TAKEN + " DESC";

        cursor = getContentResolver()
            .query(contentUri, projection, selection, selectionArgs, Order);
        loadPager();

        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Only records where the pager is heading; the cursor moves once the scroll
                // settles.
                curpage = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {

                // Acting only on idle handles one settled move per swipe, comparing where the
                // pager came to rest with where it last rested.
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    // Counted as a move right unless the page went down or the pager settled on
                    // page 0 twice; a repeat settle on page 0 falls to the left branch.
                    if (curpage >= prevpage && !(curpage == 0 && prevpage == 0)) {
                        // A move right, or settling again on the last page, steps the cursor onto
                        // the shown row when later rows exist; updatePager then appends the next
                        // row only if the pager is on its last page.
                        if ((curpage > prevpage || curpage == arrImagePager.size() - 1 && prevpage == arrImagePager.size() - 1)
                            && cursor.getPosition() < cursor.getCount() - 1) {
                            if (cursor.moveToNext()) {
                                updatePager(ADD_RIGHT);
                            }
                        }
                    } else if (cursor.getPosition() > 0) {
                        if (cursor.moveToPrevious()) {
                            updatePager(ADD_LEFT);
                        }
                    }
                    // Recorded after the cursor step, so the next idle event compares against this
                    // resting page.
                    prevpage = curpage;
                }
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.okcheck, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.mnuOK:
                Log.e("PickPics_PreviewImage", "OK");
                Intent intent = new Intent();
                // Multi mode returns the whole selection, whatever page is showing.
                if (mode == PickPics.MODE_MULTI) {
                    selectedPOSPATHString = StringUtils.putSelectedPOSPATHToString(arrSelectedPosPath);
                    intent.putExtra("selectedPOSPATHString", selectedPOSPATHString);
                } else {
                    // In the one-page case, loadPager leaves the cursor past the last row.
                    // Stepping back lets getString read the last image.
                    if (cursor.getPosition() >= cursor.getCount()) {
                        cursor.moveToPrevious();
                    }
                    // Since the cursor tracks the displayed page, this is the path of the image on
                    // screen.
                    String datapath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
                    intent.putExtra("datapath", datapath);
                }
                setResult(RESULT_OK, intent);
                finish();
                return true;
            case android.R.id.home:
                // Leaves without calling setResult, so the caller receives RESULT_CANCELED.
                onBackPressed();
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Decodes scaled down to about the screen size. Returns null when the file cannot be read or
     * decoded, or memory runs out, and the page is still added with that null bitmap.
     */
    private Bitmap readBitmapFromFile(String s) {
        Bitmap b = null;
        try {
            File f = new File(s);
            String path = f.getAbsolutePath();
            BitmapFactory.Options options = new BitmapFactory.Options();
            // First pass reads only the dimensions and allocates no pixels.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            int reqWidth = getResources().getDisplayMetrics().widthPixels;
            int reqHeight = getResources().getDisplayMetrics().heightPixels;
            int sampleSize = 1;
            // Doubles the sample size while halving once more still leaves both sides at least the
            // screen's. A 4320x7680 image on a 1080x1920 screen goes to 2, then 4, decoding to
            // 1080x1920; 8 would give width 540, so it stops.
            while (options.outWidth / (sampleSize * 2) >= reqWidth
                && options.outHeight / (sampleSize * 2) >= reqHeight) {
                sampleSize *= 2;
            }
            // Second pass decodes the pixels at the chosen power-of-two reduction.
            options.inJustDecodeBounds = false;
            options.inSampleSize = sampleSize;
            b = BitmapFactory.decodeFile(path, options);
        } catch (Exception | OutOfMemoryError e) {
            // an unreadable file yields no bitmap
        }
        return b;
    }

    /**
     * Builds at most three pages: the row before startPosition, that row, and the row after.
     * Afterwards the cursor points at the displayed row, except when the folder holds a single
     * row, where it stays past the end.
     */
    private void loadPager() {
        arrImagePager.clear();

        // An empty or missing result builds no pages; the adapter below is still set, with an
        // empty list.
        if (cursor != null && cursor.moveToFirst()) {
            try {
                cursor.move(startPosition);
                // datapath is reused for all three reads. Stepping back from row 0 returns false
                // and leaves the cursor before the first row, so the next moveToNext still lands
                // on row 0.
                String datapath;
                //previous
                if (cursor.moveToPrevious()) {
                    datapath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
                    // Skips a path already loaded, keeping one page per path.
                    if (!arrDataPath.contains(datapath)) {
                        // Each page receives its bitmap, whether the path is already selected, the
                        // path and its row index.
                        imagePager = new ImagePager(readBitmapFromFile(datapath),
                                arrSelectedDataPath.contains(datapath), datapath, cursor.getPosition());
                        arrImagePager.add(imagePager);
                        arrDataPath.add(datapath);
                    }
                }
                //current
                cursor.moveToNext();
                // Back on startPosition, whether the previous step succeeded or left the cursor
                // before the first row.
                datapath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
                if (!arrDataPath.contains(datapath)) {
                    imagePager = new ImagePager(readBitmapFromFile(datapath),
                            arrSelectedDataPath.contains(datapath), datapath, cursor.getPosition());
                    arrImagePager.add(imagePager);
                    arrDataPath.add(datapath);
                }
                //next
                if (cursor.moveToNext()) {
                    // Reached only if a row follows; on the last row moveToNext fails and leaves
                    // the cursor one past the end.
                    datapath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
                    if (!arrDataPath.contains(datapath)) {
                        imagePager = new ImagePager(readBitmapFromFile(datapath),
                                arrSelectedDataPath.contains(datapath), datapath, cursor.getPosition());
                        arrImagePager.add(imagePager);
                        arrDataPath.add(datapath);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The listener mirrors each toggle into both selected lists and the count: 1 adds, -1
        // removes, other values change nothing.
        adapterView = new ImagePagerAdapter(this, arrImagePager, mode, numSelected, maxSelect, new ImagePagerResultListener() {

            @Override
            public void selectedDataPath(String datapath, int position, int RorL) {
                //1 selects, -1 deselects
                if (RorL == 1) {
                    arrSelectedDataPath.add(datapath);
                    ImagePosPath imagePosPath = new ImagePosPath(position, datapath);
                    arrSelectedPosPath.add(imagePosPath);
                    numSelected++;
                } else if (RorL == -1) {
                    arrSelectedDataPath.remove(datapath);
                    ImagePosPath imagePosPath = new ImagePosPath(position, datapath);
                    // ArrayList.remove(Object) matches through equals, so this fresh instance
                    // removes a stored entry only as far as ImagePosPath.equals matches it.
                    arrSelectedPosPath.remove(imagePosPath);
                    numSelected--;
                }
            }
        });
        viewPager.setAdapter(adapterView);
        // Three pages mean a neighbour on each side: show the middle page and step the cursor back
        // from the next row onto the shown row.
        if (arrImagePager.size() >= 3) {
            curpage = 1;
            prevpage = 1;
            initpage = 3;
            viewPager.setCurrentItem(1);
            cursor.moveToPrevious();
        } else if (arrImagePager.size() == 2) {
            // With two pages, a cursor past the end means the next read failed, so the shown row
            // is the last and sits on page 1; otherwise startPosition is row 0 on page 0. For five
            // rows and startPosition 4: rows 3 and 4 load, moveToNext reaches 5, and 5 >= 5 picks
            // page 1.
            if (cursor.getPosition() >= cursor.getCount()) {
                //mentok kanan
                curpage = 1;
                prevpage = 1;
                initpage = 2;
                viewPager.setCurrentItem(1);
                cursor.moveToPrevious();
            } else {
                //mentok kiri
                curpage = 0;
                prevpage = 0;
                initpage = 2;
                viewPager.setCurrentItem(0);
                // Steps back from row 1 onto row 0, the shown row.
                cursor.moveToPrevious();
            }
        } else if (arrImagePager.size() == 1) {
            // Only page 0 exists, so the pager needs no setCurrentItem.
            curpage = 0;
            prevpage = 0;
            initpage = 1;
        }
    }

    /**
     * Called after the listener has stepped the cursor onto the shown row; adds one neighbour page
     * only when the pager shows its first or last page, reading the row beside the cursor and
     * stepping back so the cursor again marks the shown row.
     */
    private void updatePager(int RorL) {
        //1 untuk nambah di ujung kanan
        //-1 untuk nambah di ujung kiri

        if (RorL == ADD_RIGHT) {
            // Appends only from the last page and only when a later row exists.
            if (viewPager.getCurrentItem() >= arrImagePager.size() - 1
                && cursor.getPosition() < cursor.getCount() - 1) {
                if (cursor.moveToNext()) {
                    String datapath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
                    if (!arrDataPath.contains(datapath)) {
                        imagePager = new ImagePager(readBitmapFromFile(datapath),
                                arrSelectedDataPath.contains(datapath), datapath, cursor.getPosition());
                        arrImagePager.add(imagePager);
                        // Past MAXPAGE the 30 oldest pages go. From 61 pages, 30 are removed,
                        // leaving 31, and the shown page, index 59 before the add, becomes 29,
                        // which is size - 2.
                        if (arrImagePager.size() > MAXPAGE) {
                            // The pager holds no adapter while 30 entries are removed from its
                            // list.
                            viewPager.setAdapter(null);
                            for (int i = 0; i < 30; i++) {
                                // The path leaves with its page, so that row can be loaded again
                                // later.
                                arrDataPath.remove(arrImagePager.get(0).getDataPath());
                                arrImagePager.remove(0);
                            }
                            // A new adapter, built with the current numSelected, makes the pager
                            // rebuild its pages for the shifted indices.
                            adapterView = new ImagePagerAdapter(this, arrImagePager, mode, numSelected, maxSelect, new ImagePagerResultListener() {

                                @Override
                                public void selectedDataPath(String datapath, int position, int RorL) {
                                    //1 selects, -1 deselects
                                    if (RorL == 1) {
                                        arrSelectedDataPath.add(datapath);
                                        ImagePosPath imagePosPath = new ImagePosPath(position, datapath);
                                        arrSelectedPosPath.add(imagePosPath);
                                        numSelected++;
                                    } else if (RorL == -1) {
                                        arrSelectedDataPath.remove(datapath);
                                        ImagePosPath imagePosPath = new ImagePosPath(position, datapath);
                                        arrSelectedPosPath.remove(imagePosPath);
                                        numSelected--;
                                    }
                                }
                            });
                            viewPager.setAdapter(adapterView);
                            adapterView.notifyDataSetChanged();
                            curpage = arrImagePager.size() - 2;
                            prevpage = arrImagePager.size() - 2;
                            viewPager.setCurrentItem(arrImagePager.size() - 2);
                        } else {
                            // Without trimming, appending at the end leaves every existing index
                            // in place, so notifying the adapter is enough.
                            adapterView.notifyDataSetChanged();
                        }
                        arrDataPath.add(datapath);
                    }
                    // Steps back from the row just read onto the shown row.
                    cursor.moveToPrevious();
                }
            }
        } else if (RorL == ADD_LEFT) {
            // Prepends only from page 0 and only when an earlier row exists.
            if ((viewPager.getCurrentItem() <= 0
                && cursor.getPosition() > 0)) {
                if (cursor.moveToPrevious()) {
                    String datapath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
                    if (!arrDataPath.contains(datapath)) {
                        imagePager = new ImagePager(readBitmapFromFile(datapath),
                                arrSelectedDataPath.contains(datapath), datapath, cursor.getPosition());
                        // Inserting at index 0 shifts every page, so the adapter is detached and
                        // later replaced, not just notified.
                        viewPager.setAdapter(null);
                        arrImagePager.add(0, imagePager);
                        // Past MAXPAGE the 30 pages at the right end go; the shown page is near
                        // index 0, so it stays.
                        if (arrImagePager.size() > MAXPAGE) {
                            for (int i = 0; i < 30; i++) {
                                arrDataPath.remove(arrImagePager.get(arrImagePager.size() - 1).getDataPath());
                                arrImagePager.remove(arrImagePager.size() - 1);
                            }
                        }
                        adapterView = new ImagePagerAdapter(this, arrImagePager, mode, numSelected, maxSelect, new ImagePagerResultListener() {

                            @Override
                            public void selectedDataPath(String datapath, int position, int RorL) {
                                //1 selects, -1 deselects
                                if (RorL == 1) {
                                    arrSelectedDataPath.add(datapath);
                                    ImagePosPath imagePosPath = new ImagePosPath(position, datapath);
                                    arrSelectedPosPath.add(imagePosPath);
                                    numSelected++;
                                } else if (RorL == -1) {
                                    arrSelectedDataPath.remove(datapath);
                                    ImagePosPath imagePosPath = new ImagePosPath(position, datapath);
                                    arrSelectedPosPath.remove(imagePosPath);
                                    numSelected--;
                                }
                            }
                        });
                        viewPager.setAdapter(adapterView);
                        adapterView.notifyDataSetChanged();
                        // The new page took index 0, so the page that was shown is now index 1.
                        if (arrImagePager.size() >= 3) {
                            curpage = 1;
                            prevpage = 1;
                            viewPager.setCurrentItem(1);
                        } else if (arrImagePager.size() == 2) {
                            // Same end test as in loadPager.
                            if (cursor.getPosition() >= cursor.getCount()) {
                                //mentok kanan
                                curpage = 1;
                                prevpage = 1;
                            } else {
                                //mentok kiri
                                curpage = 0;
                                prevpage = 0;
                                viewPager.setCurrentItem(0);
                            }
                        } else if (arrImagePager.size() == 1) {
                            curpage = 0;
                            prevpage = 0;
                        }
                        arrDataPath.add(datapath);
                    }
                    // Steps forward from the row just read onto the shown row.
                    cursor.moveToNext();
                }
            }
        }


    }
}

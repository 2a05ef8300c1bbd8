/*
 * Shows a paged, searchable list of one marketplace platform's products loaded from the cloud
 * endpoint, and hands the chosen product's JSON back to the calling screen. onCreate reads the
 * platform from the intent, connects the search box to the adapter's filter, and starts the first
 * page load. A scroll listener requests the following pages. BACKGROUNDCLOUD_ListProduct parses
 * each product and uses a cached thumbnail file or downloads one and saves it. It then appends the
 * page to arrList and to the adapter's orilists on the UI thread. The shared fields halaman and
 * isLoading coordinate paging, and halaman 0 means no page has been requested yet.
 */
package com.dorvaza.enota;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.dorvaza.enota.mod.CoroutinesAsyncTask;
import com.dorvaza.enota.mod.GlobalVars;
import com.dorvaza.enota.mod.HTTPConn;
import com.dorvaza.enota.mod.Utils;
import com.dorvaza.enota.models.ProductModel;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class Marketplace_ListProduct extends AppCompatActivity {
/////////////////////////////////////////////////////////////////////////////////********** active ACTIVITY **********/////////////////////////////////////////////////////////////////////////////////
@Override
protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Utils.pemisahCurrency();
    Utils.BacaSettingUmum(this);

    ActionBar actionBar = getSupportActionBar();
    actionBar.setDisplayHomeAsUpEnabled(true);
    actionBar.setDisplayShowCustomEnabled(true);
    // The caller must supply _platform; it also builds the cloud page name sPage and the thumbnail
    // cache folder.
    _platform = getIntent().getStringExtra("_platform");
    // Short platform codes are mapped to display titles; any other value is shown as the title
    // unchanged.
    if(_platform.equals(GlobalVars.MP_Toped)) {
        setTitle(GlobalVars.MP_Tokopedia);
    } else if(_platform.equals(GlobalVars.MP_BL)) {
        setTitle(GlobalVars.MP_Bukalapak);
    } else {
        setTitle(_platform);
    }

    setContentView(R.layout.activity_marketplace_listproduct);
    lvProduk = (ListView) findViewById(R.id.lvProduk);
    txtCari = (EditText) findViewById(R.id.txtCari);
    progressBar = (ProgressBar) findViewById(R.id.progressBar);

    txtCari.addTextChangedListener(new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Each keystroke re-filters the product names in the adapter's full list; typing
            // before the first page arrives does nothing because adapter is still null.
            if(adapter!=null) adapter.getFilter().filter(s.toString());
        }
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        @Override public void afterTextChanged(Editable s) {}
    });

    // Zero tells the loader's onPreExecute to treat this as a fresh load: it sets the page to 1
    // and clears arrList.
    halaman = 0;
    //jalankan di background
    new BACKGROUNDCLOUD_ListProduct().execute();


    //klik listview
    lvProduk.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Tapping a row returns that row's hidden JSON label to the caller and closes the
            // screen.
            goResult(view);
        }
    });






    //paging
    lvProduk.setOnScrollListener(new AbsListView.OnScrollListener() {

        // These remember the latest scroll values, so the bottom check can run when the scroll
        // state changes rather than on every onScroll.
        private int currentVisibleItemCount;
        private int currentScrollState;
        private int currentFirstVisibleItem;
        private int totalItem;
        private LinearLayout lBelow;

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            this.currentScrollState = scrollState;
            this.isScrollCompleted();
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            this.currentFirstVisibleItem = firstVisibleItem;
            this.currentVisibleItemCount = visibleItemCount;
            this.totalItem = totalItemCount;

            Log.e("MP_ListProduct","firstVisibleItem:"+firstVisibleItem+" visibleItemCount:"+visibleItemCount+" totalItemCount:"+totalItem);
        }

        private void isScrollCompleted() {
            // True only when the list is idle with its last item on screen. For example, with 20
            // items, the first visible at 15 and 5 visible, 20-15==5 and 15+5==20, so the next
            // page loads.
            if (totalItem-currentFirstVisibleItem==currentVisibleItemCount && this.currentScrollState == SCROLL_STATE_IDLE && currentFirstVisibleItem+currentVisibleItemCount==totalItem) {
                // isLoading stops overlapping page requests, and halaman 0 means the first load
                // has not yet set the page to 1.
                if(isLoading) return;
                if(halaman==0) return;

                isLoading = true;
                // The page number is raised before the task starts, because the task reads halaman
                // when it builds its request.
                halaman += 1;
                Log.e("MP_ListProduct","load more...");
                //jalankan di background
                new BACKGROUNDCLOUD_ListProduct().execute();
            }
        }

    });












}

/**
 * Reads the product JSON from the given row view instead of from the adapter, because getItem
 * returns only the position. Both the row click and the thumbnail click use this.
 */
private void goResult(View view) {
    Intent i = new Intent();
    String stringJSON = ((TextView) view.findViewById(R.id.lblStringJSON)).getText().toString();
    i.putExtra("_platform",_platform);
    i.putExtra("_stringjson",stringJSON);

    setResult(RESULT_OK, i);
    finish();

}

@Override
public boolean onOptionsItemSelected(MenuItem item) {
    int id_menu = item.getItemId();
    // The toolbar up arrow behaves like Back.
    if(id_menu==android.R.id.home) {
        onBackPressed();
        finish();
        return true;
    }
    return super.onOptionsItemSelected(item);
}

/////////////////////////////////////////////////////////////////////////////////********** UTAMA **********/////////////////////////////////////////////////////////////////////////////////

ArrayList<ProductModel> arrList = new ArrayList<ProductModel>();
/**
 * Stays null until the first page finishes; later pages are appended to it instead of creating a
 * new adapter.
 */
ListProductAdapter adapter;
ListView lvProduk;
EditText txtCari;
ProgressBar progressBar;
/**
 * Set only by the scroll listener and cleared when any page finishes.
 */
boolean isLoading = false;
/**
 * Current page sent as "hal"; 0 means nothing has been requested.
 */
int halaman = 0;
String _platform;

/**
 * Fetches one page of products. The request values are captured when the task is constructed,
 * parsing and thumbnail I/O run in doInBackground, and the shared lists are touched only on the UI
 * thread.
 */
class BACKGROUNDCLOUD_ListProduct extends CoroutinesAsyncTask<String, String, String> {

    String sEmail = Utils.BacaSetting(Marketplace_ListProduct.this,"Email") ;
    /**
     * For example, platform "abc" gives "MP_ABC_LISTPRODUCT".
     */
    String sPage = "MP_"+_platform.toUpperCase()+"_LISTPRODUCT";

    ArrayList<String> arrTmp = new ArrayList<String>();
    /**
     * Holds only this page's products until onPostExecute merges them.
     */
    ArrayList<ProductModel> arrBaru = new ArrayList<ProductModel>();

    @Override
    public void onPreExecute() {
        super.onPreExecute();

        progressBar.setVisibility(View.VISIBLE);

        // Only the first request resets the list, so a later page adds to what is already shown.
        if(halaman==0) {
            halaman = 1;
            arrList.clear();
        }
    }

    @Override
    public String doInBackground(String... strings) {
        // The result string is always null; the parsed products travel through arrBaru instead.
        String hasil = null;

        HTTPConn conn = new HTTPConn();
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("Page", sPage);
        map.put("Email", sEmail);
        map.put("hal", halaman+"");

        Log.e("MP_ListProduct","sPage: "+sPage+" --- "+halaman);

        JSONObject json = conn.getJSON(GlobalVars.urlCloud, map);
        Log.e("MP_ListProduct","BG_ListProduct: "+json);

        if (json!=null) {
            try {

                // Any missing key or an empty pictures array throws and ends parsing for the rest
                // of the page. Products already added to arrBaru are still shown.
                JSONArray jArray = json.getJSONArray("data");
                for (int i=0; i < jArray.length(); i++) {
                    JSONObject jProduk = jArray.getJSONObject(i);
                    String sIDProduk = jProduk.getJSONObject("basic").getString("productID");
                    String sNamaProduk = jProduk.getJSONObject("basic").getString("name");
                    String sDeskripsiProduk = jProduk.getJSONObject("basic").getString("shortDesc");
                    String sURLProduk = jProduk.getJSONObject("other").getString("url");
                    // The last path segment of the product URL names the cached file, e.g.
                    // ".../shop/blue-shirt" gives "blue-shirt".
                    String sURLNama = sURLProduk.substring(sURLProduk.lastIndexOf("/")+1);
                    String sURLThumbnail = jProduk.getJSONArray("pictures").getJSONObject(0).getString("ThumbnailURL");
                    // Takes the thumbnail's extension, e.g. "img.jpg" gives "jpg"; together with
                    // sURLNama it forms "blue-shirt.jpg".
                    String sURLExtension = sURLThumbnail.substring(sURLThumbnail.lastIndexOf(".")+1);

                    String sStringJSON = jProduk.toString();

                    ProductModel model = new ProductModel();
                    model.setIDProduk(sIDProduk);
                    model.setNamaProduk(sNamaProduk);
                    model.setDeskripsiProduk(sDeskripsiProduk);
                    model.setURLProduk(sURLProduk);
                    model.setURLNama(sURLNama);
                    model.setURLThumbnail(sURLThumbnail);
                    model.setStringJSON(sStringJSON);
                    model.setReloadingThumbnail(false);

                    //cek exist file
                    boolean bFileExist = false;
                    try {
                        // Cached thumbnails live under the app's external files folder, in
                        // strMarketplace/<platform>/<name>.<ext>.
                        File yFile = new File(getExternalFilesDir(null), File.separator + GlobalVars.strMarketplace + File.separator + _platform + File.separator + sURLNama + "." + sURLExtension);
                        if(!yFile.exists()) bFileExist = false;
                        else {
                            bFileExist = true;
                            try {
                                // A file that exists but can't be decoded still counts as cached,
                                // so no download happens; a long press on the thumbnail re-fetches
                                // it.
                                model.setThumbnail(BitmapFactory.decodeFile(yFile.getAbsolutePath()));
                            } catch (Exception ex3) {}
                        }
                    } catch (Exception ex) {

                    }

                    // A missing cache file leads to a download scaled to a 64dp square, which is
                    // then saved for the next visit.
                    if(!bFileExist) {
                        //get thumbnail
                        Bitmap bmp = conn.getImage(sURLThumbnail, Utils.convertDP2PX(Marketplace_ListProduct.this, 64), Utils.convertDP2PX(Marketplace_ListProduct.this, 64));
                        model.setThumbnail(bmp);
                        //simpan thumbnail ke file
                        try {
                            File dir = new File(getExternalFilesDir(null), File.separator + GlobalVars.strMarketplace);
                            // Creates the marketplace folder before saveBitmap writes into its
                            // platform subfolder.
                            if (!dir.exists()) dir.mkdir();
                            Utils.saveBitmap(Marketplace_ListProduct.this, bmp, GlobalVars.strMarketplace + File.separator + _platform, sURLNama + "." + sURLExtension);
                        } catch (Exception ex2) {}

                    }

                    arrBaru.add(model);
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return hasil;
    }

    @Override
    public void onPostExecute(String result) {

        // The shared lists and the adapter are changed only on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                arrList.addAll(arrBaru);
                // The adapter's lists is arrList itself, so addAll already shows the new rows.
                // orilists must also get them, or a search would not find products from later
                // pages.
                if(adapter==null) setListView();
                else {
                    adapter.orilists.addAll(arrBaru);
                    adapter.notifyDataSetChanged();
                }

                // Clearing the flag allows the next scroll to the bottom to request another page.
                isLoading = false;

                progressBar.setVisibility(View.GONE);

            }
        });

    }

}

/**
 * Re-downloads one row's thumbnail after a long press. It shows that row's spinner while running
 * and overwrites the cached file.
 */
class BACKGROUNDCLOUD_ReloadThumbnail extends CoroutinesAsyncTask<String, String, String> {

    /**
     * Index into arrList, which is the list currently shown and may be filtered.
     */
    int idx = 0;

    BACKGROUNDCLOUD_ReloadThumbnail(int pIDX) {
        idx = pIDX;
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();

        Log.e("Marketplace_ListProduct","Reloading: "+idx);
        // getView reads this flag to show the row's own progress bar.
        arrList.get(idx).setReloadingThumbnail(true);
        adapter.notifyDataSetChanged();

    }

    @Override
    public String doInBackground(String... strings) {
        String hasil = null;

        HTTPConn conn = new HTTPConn();

        //get thumbnail
        String sURLNama = arrList.get(idx).getURLNama();
        String sURLThumbnail = arrList.get(idx).getURLThumbnail();
        String sURLExtension = sURLThumbnail.substring(sURLThumbnail.lastIndexOf(".")+1);
        Bitmap bmp = conn.getImage(sURLThumbnail, Utils.convertDP2PX(Marketplace_ListProduct.this, 64), Utils.convertDP2PX(Marketplace_ListProduct.this, 64));
        // The bitmap is set off the UI thread but only appears after the notify in onPostExecute.
        arrList.get(idx).setThumbnail(bmp);
        //simpan thumbnail ke file
        try {
            File dir = new File(getExternalFilesDir(null), File.separator + GlobalVars.strMarketplace);
            if (!dir.exists()) dir.mkdir();
            Utils.saveBitmap(Marketplace_ListProduct.this, bmp, GlobalVars.strMarketplace + File.separator + _platform, sURLNama + "." + sURLExtension);
        } catch (Exception ex) {}

        return hasil;
    }

    @Override
    public void onPostExecute(String result) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                //hide progressbar
                arrList.get(idx).setReloadingThumbnail(false);
                adapter.notifyDataSetChanged();

            }
        });

    }

}

private void setListView() {

    adapter = new ListProductAdapter(Marketplace_ListProduct.this, arrList, R.layout.listview_marketplace_listproduct);
    lvProduk.setAdapter(adapter);

}

/**
 * lists is the same ArrayList passed to ArrayAdapter, so ArrayAdapter's clear and add in
 * publishResults change arrList directly. orilists keeps every loaded product so that filtering
 * can always start from the full set.
 */
private class ListProductAdapter extends ArrayAdapter {
    int layout;
    private ArrayList<ProductModel> lists;
    private ArrayList<ProductModel> orilists;
    private Activity activity;

    ListProductAdapter(Activity act, ArrayList<ProductModel> li, int layoutResourceId) {
        super(act, layoutResourceId, 0, li);

        activity = act;
        this.layout = layoutResourceId;
        lists = li;

        // A copy of the first page only; the loader appends each later page to it.
        orilists = new ArrayList<ProductModel>(lists);
    }

    @Override
    public int getCount() {
        return lists.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position, not the product.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View row = convertView;
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Recycles an existing row view when the list offers one and inflates a new one only
        // otherwise.
        if(row==null) {
            row = inflater.inflate(layout, null);
        }

        final ProductModel prod = lists.get(position);
        final TextView lblIDProduk = (TextView) row.findViewById(R.id.lblIDProduk);
        final TextView lblNamaProduk = (TextView) row.findViewById(R.id.lblNamaProduk);
        final TextView lblDeskripsiProduk = (TextView) row.findViewById(R.id.lblDeskripsiProduk);
        final TextView lblURLProduk = (TextView) row.findViewById(R.id.lblURLProduk);
        final TextView lblURLNama = (TextView) row.findViewById(R.id.lblURLNama);
        final TextView lblURLThumbnail = (TextView) row.findViewById(R.id.lblURLThumbnail1);
        final TextView lblStringJSON = (TextView) row.findViewById(R.id.lblStringJSON);
        final ImageView imgThumbnail = (ImageView) row.findViewById(R.id.imgThumbnail);
        final ProgressBar progressBar = (ProgressBar) row.findViewById(R.id.progressBar);

        lblIDProduk.setText(prod.getIDProduk());
        lblNamaProduk.setText(prod.getNamaProduk());
        lblDeskripsiProduk.setText(prod.getDeskripsiProduk());
        String sURL = prod.getURLProduk();
        SpannableString spannableString = new SpannableString(sURL);
        UnderlineSpan underlineSpan = new UnderlineSpan();
        // Underlines the whole URL so that it looks like a clickable link.
        spannableString.setSpan(underlineSpan, 0, spannableString.length(), 0);
        lblURLProduk.setText(spannableString);
        lblURLNama.setText(prod.getURLNama());
        lblURLThumbnail.setText(prod.getURLThumbnail());
        lblStringJSON.setText(prod.getStringJSON());
        imgThumbnail.setImageBitmap(prod.getThumbnail());
        // Shows or hides the row spinner from the reload flag on every bind, because recycled rows
        // keep the visibility of the row they last showed.
        if(prod.isReloadingThumbnail()) progressBar.setVisibility(View.VISIBLE);
        else progressBar.setVisibility(View.GONE);

        //klik url membuka browser
        lblURLProduk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(prod.getURLProduk()));
                startActivity(i);
            }
        });
        //long klik tahan thumbnail untuk reload thumbnail
        imgThumbnail.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                //jalankan di background
                new BACKGROUNDCLOUD_ReloadThumbnail(position).execute();
                return false;
            }
        });
        //klik gambar, tutup layar ini
        final View rowView = row;
        imgThumbnail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the thumbnail also picks the product, using this row's view.
                goResult(rowView);
            }
        });


        return row;
    }

    @Override
    public Filter getFilter() {
        return nameFilter;
    }

    Filter nameFilter = new Filter() {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results;
            // A null constraint returns empty results, which clears the visible list.
            if(constraint != null) {
                ArrayList<ProductModel> suggestions = new ArrayList<ProductModel>();
                for (ProductModel product : orilists) {
                    // Case-insensitive substring match, e.g. "kaos" matches "Kaos Merah".
                    if(product.getNamaProduk().toLowerCase().contains(constraint.toString().toLowerCase())) {
                        suggestions.add(product);
                    }
                }

                results = new FilterResults();
                results.values = suggestions;
                results.count = suggestions.size();
                return results;
            }

            return new FilterResults();
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            ArrayList<ProductModel> filterList = (ArrayList<ProductModel>) results.values;
            // Clearing happens before the count check, so a search with no matches leaves the list
            // empty until the text changes.
            clear();
            if(results != null && results.count > 0) {

                try {
                    for (ProductModel product : filterList) {
                        add(product);
                        notifyDataSetChanged();
                    }
                } catch (Exception ex) {}
            }
        }
    };
}

}

/*
 * Shows one level of a marketplace category tree inside a host Marketplace_Kategori activity. The
 * level arrives in the fragment arguments as JSON text whose "sub" array lists the categories. A
 * background task turns each entry into a row of ID, name and the raw text of its child array,
 * then binds the rows through a custom adapter. That adapter bolds the row whose ID equals the
 * "sIDHighlight" argument and shows an indicator image when a row has children. A tap wraps the
 * child array into the same {"sub":...} form and hands ID, name and that JSON to the host's
 * PilihKategori.
 */
package com.dorvaza.enota;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.dorvaza.enota.mod.CoroutinesAsyncTask;
import com.dorvaza.enota.mod.GlobalVars;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class Marketplace_Kategori_Fragment extends Fragment {
    ListView lvKategori;

    String _platform;
    String sStringJSONChild="";
    String sIDHighlight="";
    ArrayList<HashMap<String, String>> arrList=new ArrayList<>();
    ListKategoriAdapter adapter;

    String FIELD_IDKATEGORI="IDKategori";
    String FIELD_NAMAKATEGORI="NamaKategori";
    String FIELD_STRINGJSONCHILD="StringJSONChild";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The fragment expects an arguments bundle carrying these three keys.
        _platform = getArguments().getString("_platform");
        sStringJSONChild = getArguments().getString("sStringJSONChild");
        sIDHighlight = getArguments().getString("sIDHighlight");

        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_marketplace_kategori, null);

        lvKategori=(ListView)rootView.findViewById(R.id.lvKategori);
        lvKategori.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String skategori_id=((TextView) view.findViewById(R.id.lblIDKategori)).getText().toString();
                String skategori_nama=((TextView) view.findViewById(R.id.lblNamaKategori)).getText().toString();
                String sstringJSONChild=((TextView) view.findViewById(R.id.lblStringJSONChild)).getText().toString();

                // A leaf category carries an empty child string and is passed on empty; a parent's
                // child array is wrapped into the {"sub":[...]} form this fragment itself takes as
                // input.
                if(!sstringJSONChild.isEmpty()){
                    sstringJSONChild = "{\"sub\":"+sstringJSONChild+"}";
                    Log.e("MP_FragmentKategori", "PILIH: "+skategori_id+" --- "+skategori_nama+" --- "+ sstringJSONChild);
                }

                ((Marketplace_Kategori)getActivity()).PilihKategori(skategori_id, skategori_nama, sstringJSONChild);
            }
        });

        // The list is filled asynchronously; the ListView stays empty until the task's
        // onPostExecute binds it.
        SusunList();
        return rootView;
    }

    //=============================================================================
    //CORE FUNCTION
    public void SusunList() {
        new BACKGROUNDCLOUD_SubKategori(sStringJSONChild).execute();
    }
    private void setListView(){
        adapter = new ListKategoriAdapter(this, arrList, R.layout.listview_marketplace_kategori,
                new String[]{FIELD_IDKATEGORI, FIELD_NAMAKATEGORI, FIELD_STRINGJSONCHILD},
                new int[]{R.id.lblIDKategori, R.id.lblNamaKategori, R.id.lblStringJSONChild});
        lvKategori.setAdapter(adapter);

        adapter.notifyDataSetChanged();
    }

    /**
     * Binds each field to its view by position like SimpleAdapter, plus per-row bold highlighting
     * and the children indicator.
     */
    private class ListKategoriAdapter extends BaseAdapter {
        private Fragment fragment;
        private ArrayList<HashMap<String, String>> lists;
        private String[] fields;
        private int[] views;
        int layout;

        public ListKategoriAdapter(Fragment fragment, ArrayList<HashMap<String, String>> list, int layout,
                                   String[] fields, int[] views) {
            this.fragment = fragment;
            this.lists = list;
            this.fields=fields;
            this.views=views;
            this.layout=layout;
        }

        @Override
        public int getCount() {
            return lists.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself, not the row map; the click listener reads values from
            // the row views instead.
            return position;
        }

        @Override
        public long getItemId(int id) {
            return id;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Recycled rows are reused as they are, which is why the typeface and indicator
            // visibility below are set in both branches rather than only when they differ.
            if(convertView==null)
                convertView = inflater.inflate(layout, null);

            HashMap<String, String> map = new HashMap<>();
            map = lists.get(position);

            //CORE-------------------------------
            for(int i=0; i<views.length; i++){
                final TextView te = (TextView)convertView.findViewById(views[i]);
                te.setText(map.get(fields[i]));

                // Bold the highlighted category
                if(fields[i].equals(FIELD_IDKATEGORI)){
                    // sIDHighlight is compared against the trimmed ID; when the argument is absent
                    // it is null, equals is false and no row is bold.
                    if(map.get(fields[i]).trim().equals(sIDHighlight)){
                        ((TextView)convertView.findViewById(R.id.lblNamaKategori)).setTypeface(null, Typeface.BOLD);
                    }else{
                        ((TextView)convertView.findViewById(R.id.lblNamaKategori)).setTypeface(null, Typeface.NORMAL);
                    }
                }

                // Show the sub-category indicator only when there are children
                if(fields[i].equals(FIELD_STRINGJSONCHILD)){
                    // The child string is the raw array text, so a non-empty value means the
                    // category has sub-categories.
                    if(map.get(fields[i]).trim().isEmpty()){
                        ((ImageView)convertView.findViewById(R.id.imgSub)).setVisibility(View.GONE);
                    }else{
                        ((ImageView)convertView.findViewById(R.id.imgSub)).setVisibility(View.VISIBLE);
                    }
                }
            }
            return convertView;
        }

    }

    //========================================================================================
    //BACKGROUND*************************
    class BACKGROUNDCLOUD_SubKategori extends CoroutinesAsyncTask<String, String, String> {
        /**
         * Shadows the fragment's field of the same name; doInBackground parses this copy, passed
         * to the constructor.
         */
        String sStringJSONChild="";

        BACKGROUNDCLOUD_SubKategori(String kategori){
            sStringJSONChild=kategori;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            // arrList is the same list the adapter is given, so it is emptied before
            // doInBackground refills it.
            arrList.clear();
        }

        @Override
        public String doInBackground(String... args0) {
            try {
                JSONObject jsonObj = new JSONObject(sStringJSONChild);
                JSONArray listData = jsonObj.getJSONArray("sub");

                for (int i = 0; i < listData.length(); i++) {
                    JSONObject c = listData.getJSONObject(i);
                    String skategori_id="";
                    String skategori_nama="";
                    String subchild="";
                    // Only the Toped format is read; for other platforms each entry still becomes
                    // a row, with empty ID, name and child string.
                    if(_platform.equals(GlobalVars.MP_Toped)) {
                        skategori_id = c.getString("id");
                        skategori_nama = c.getString("name");

                        if (c.has("child")) {
                            try{
                                // A "child" that is not an array is ignored and the row is treated
                                // as a leaf.
                                subchild = c.getJSONArray("child").toString();
                            }catch(Exception e){}
                        }
                    }

                    HashMap<String, String> map = new HashMap<>();
                    map.put(FIELD_IDKATEGORI, skategori_id);
                    map.put(FIELD_NAMAKATEGORI, skategori_nama);
                    map.put(FIELD_STRINGJSONCHILD, subchild);
                    arrList.add(map);
                }

            }catch(Exception e){
                // A parse failure stops at the failing entry; rows added before it are kept and
                // still shown.
                Log.e("MP_PilihKategori_Sub", "SUB err: "+e.getMessage());
            }
            return null;
        }

        @Override
        public void onPostExecute(String sfile) {
            // A new adapter is created over arrList on every run, replacing any previous one.
            setListView();
        }

    }

}

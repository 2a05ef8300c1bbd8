/*
 * An ArrayAdapter over rows of string maps that narrows them to suggestions by a case-insensitive
 * substring match on the value under the first key in fields. The constructor copies the starting
 * rows into a second list, and every filter pass searches that copy. When matches arrive, the
 * adapter's own list is emptied and refilled with them. getView binds one row by writing the value
 * under fields[i] into the TextView whose id is views[i].
 */
package com.dorvaza.enota.mod;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class FilterAdapter extends ArrayAdapter {

    private Context context;
    private int layout;
    /**
     * lists is the same list object handed to the superclass, so the adapter's clear() and add()
     * change it, and getView reads it. orilists is a separate copy, so it keeps every starting row
     * after the displayed list has been narrowed.
     */
    private ArrayList<HashMap<String, String>> lists, orilists;
    private String[] fields;
    private int[] views;
    /**
     * performFiltering builds the result list, and publishResults swaps it into the adapter. A
     * null constraint returns empty results with count 0, which publishResults ignores.
     */
    Filter nameFilter = new Filter() {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            if (constraint != null) {
                ArrayList<HashMap<String, String>> suggestions = new ArrayList<HashMap<String, String>>();
                int iCount=0;
                String fv="";
                for (HashMap<String,String> o : orilists) {
                    fv=o.get(fields[0]).toLowerCase();
                    if (fv.contains(constraint.toString().toLowerCase())) {
                        suggestions.add(o);
                        iCount++;
                        // The search stops at the limit. With a limit of 30 and 100 matching rows,
                        // only the first 30 rows in source order are kept.
                        if (iCount>= GlobalVars.autocompletemaxfilter)
                            break;
                    }
                }
                FilterResults filterResults = new FilterResults();
                filterResults.values = suggestions;
                filterResults.count = suggestions.size();
                return filterResults;
            } else {
                return new FilterResults();
            }
        }
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            ArrayList<HashMap<String,String>> filterList = (ArrayList<HashMap<String,String>>) results.values;
            // A query with no matches leaves the previously shown rows in place rather than
            // showing an empty list.
            if (results != null && results.count > 0) {
                clear();
                try {
                    for (HashMap<String,String> o : filterList){
                        add(o);
                        notifyDataSetChanged();
                    }
                } catch (Exception ex) {
                }
            }
        }
    };


    public FilterAdapter(Context context, ArrayList<HashMap<String, String>> items, int layoutid, String [] fields, int[] views) {
        super(context, layoutid,0, items);
        this.context = context;
        this.layout = layoutid;
        this.lists = items;
        orilists=new ArrayList<HashMap<String, String>>(lists);
        this.fields=fields;
        this.views=views;
    }
    @Override
    public Filter getFilter() {
        return nameFilter;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // The cast requires the context passed to the constructor to be an Activity.
            convertView = ((Activity)context).getLayoutInflater().inflate(layout,parent, false);
        }
        HashMap<String,String> lastitem=new HashMap<>();
        lastitem=lists.get(position);
        // fields and views are paired by index, so fields needs at least as many entries as views.
        for (int ii = 0; ii < views.length; ii++) {
            TextView tv=convertView.findViewById(views[ii]);
            tv.setText(lastitem.get(fields[ii]));
        }
        return convertView;
    }

}

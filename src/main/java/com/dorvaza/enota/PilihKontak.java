/*
 * Lists the device contacts by display name with a search filter, and lets the user pick one to
 * return. getAllContacts fills arrList and builds the FilterAdapter once from onCreate; the search
 * watcher filters through that adapter. A row click reads the name and id back from the row views
 * and calls getContactDetail. getContactDetail queries the postal address and phone numbers, shows
 * them in a dialog, and on OK returns them as extras input_nama, input_alamat and input_telepon
 * with RESULT_OK. It reuses the cr resolver set in getAllContacts, so getAllContacts must run
 * first.
 */
package com.dorvaza.enota;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.dorvaza.enota.mod.FilterAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PilihKontak extends AppCompatActivity {
    ListView lstView;

    /**
     * One map per listed contact, keyed by FIELD_NAMA and FIELD_ID.
     */
    ArrayList<HashMap<String, String>> arrList = new ArrayList<HashMap<String, String>>();
    ContentResolver cr;
    /**
     * Stays null until getAllContacts builds it, which is why the search watcher checks for null.
     */
    FilterAdapter adapter;

    // Keys of the list items
    String FIELD_NAMA = "Nama";
    String FIELD_ID = "ID";

    String FIELD_ALAMAT = "Alamat";
    String FIELD_TELEPON = "Telepon";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Setting up Toolbar Customized
        ActionBar aB = getSupportActionBar();
        aB.setDisplayHomeAsUpEnabled(true);
        aB.setDisplayShowCustomEnabled(true);
        aB.setDisplayShowTitleEnabled(false);

        // Search Bar
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The search bar is inflated without a parent and set as the action bar's custom view, so
        // the search field is looked up in it rather than in the activity layout.
        View v = inflater.inflate(R.layout.objui_searchbar_nama, null);
        aB.setCustomView(v);

        setContentView(R.layout.activity_pilihkontak);

        lstView = (ListView)findViewById(R.id.lstView);

        //Search Text Input
        EditText search = (EditText) v.findViewById(R.id.search_query);
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            // The full current text is passed to the adapter's filter after every edit. An empty
            // string is passed through like any other query.
            @Override
            public void afterTextChanged(Editable editable) {
                //after the change calling the method and passing the search input
                if (adapter!=null)
                    adapter.getFilter().filter(editable.toString());
            }
        });

        lstView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The id and name come from the clicked row's own TextViews, bound from FIELD_ID
                // and FIELD_NAMA, so they stay correct when the list is filtered and positions
                // shift.
                String id_value = ((TextView)view.findViewById(R.id.lblID)).getText().toString();
                String nama = ((TextView)view.findViewById(R.id.lblNama)).getText().toString();

                getContactDetail(id_value, nama);
            }
        });

        // Populate Pilihan Kontak Daftar List View
        getAllContacts();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void getAllContacts() {
        // Clearing first keeps a repeated call from duplicating rows.
        arrList.clear();

        // Data
        Cursor cursor;

        cr = this.getContentResolver();
        // Sorted by display_name ascending. Because of this order, the duplicate check below keeps
        // the first id it meets for each name.
        cursor = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null,
                "display_name ASC");

        int jmlKontak = 0;

        if (cursor != null)
            jmlKontak = cursor.getCount();

        List<String> rowTeks = new ArrayList<String>();

        if (jmlKontak > 0) {
            while (cursor != null && cursor.moveToNext()) {
                String id = cursor.getString(cursor.getColumnIndexOrThrow(
                        ContactsContract.Contacts._ID));

                String nama = cursor.getString(cursor.getColumnIndexOrThrow(
                        ContactsContract.Contacts.DISPLAY_NAME));
                // A null name becomes empty, and empty names are skipped below.
                if (nama==null)
                    nama = "";

                // Tambahkan Kontak
                if (!nama.isEmpty()) {
                    // Jika tidak duplikat
                    if (!rowTeks.contains(nama)) {
                        // rowTeks records the names already added, so a second contact with the
                        // same display name is dropped. contains is a linear scan, so cost grows
                        // with the square of the contact count.
                        rowTeks.add(nama);

                        HashMap<String, String> parameter = new HashMap<String, String>();
                        parameter.put(FIELD_NAMA, nama);
                        parameter.put(FIELD_ID, id);

                        arrList.add(parameter);
                    }
                }
            }
        }

        if (cursor!=null)
            cursor.close();

        // MASUKKAN KE LISTVIEW
        this.adapter = new FilterAdapter(PilihKontak.this, arrList, R.layout.listview_pilihkontak,
                new String[] {FIELD_NAMA, FIELD_ID},
                new int[] {R.id.lblNama, R.id.lblID});

        lstView.setAdapter(adapter);
    }

    private void getContactDetail(String id, String nama) {
        // MENCARI ALAMAT
        String selection = ContactsContract.Data.CONTACT_ID + " = ?";
        String streetFormatPostal = ContactsContract.CommonDataKinds.StructuredPostal.STREET;
        String cityFormatPostal = ContactsContract.CommonDataKinds.StructuredPostal.CITY;

        Uri uriPostal = ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_URI;
        Cursor cPostal = this
                .getContentResolver().query(uriPostal, null, selection, new String[] { id }, null);

        String street = "";
        String city= "";
        String alamat= "";
        // Rows are read until one has a non-null street; the city comes from that same row. If no
        // row has a street, the last row's values remain, or empty strings if there are no rows.
        while (cPostal.moveToNext()) {
            street = cPostal.getString(cPostal.getColumnIndexOrThrow(
                    streetFormatPostal));

            city = cPostal.getString(cPostal.getColumnIndexOrThrow(
                    cityFormatPostal));

            cPostal.getString(cPostal.getColumnIndexOrThrow(
                    "data10"));

            if (street!=null)
                break;
        }

        if (street==null)
            street = "";
        if (city==null)
            city = "";
        // The address is built only when some part is non-empty. For example, street "Main St"
        // with a null city gives "Main St " with a trailing space, and two empty parts give "".
        if (!(street+city).isEmpty())
            alamat = street + " " + city;

        cPostal.close();

        // MENCARI NO. TELEPON
        int j = 0;

        // cr was assigned in getAllContacts, which onCreate always runs before any click can reach
        // here.
        Cursor cursorPhone = cr.query(ContactsContract.CommonDataKinds.
                        Phone.CONTENT_URI, null,
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID
                        + " = ?", new String[] { id }, null);

        String phone="";
        while (cursorPhone.moveToNext()) {
            String noTelepon = cursorPhone.getString(cursorPhone.getColumnIndexOrThrow(
                    ContactsContract.CommonDataKinds.Phone.NUMBER));
            // Spaces and dashes are stripped, so "0812-345 678" becomes "0812345678" before the
            // duplicate check.
            if (noTelepon!=null)
                noTelepon = noTelepon.replace(" ", "").replace("-", "");

            // A number is skipped when it already appears as a substring of the joined text, which
            // removes exact repeats. Numbers are joined with ", ".
            if (noTelepon!=null && !phone.contains(noTelepon)) {
                if (!phone.isEmpty()) phone = phone + ", ";
                phone = phone + noTelepon;
            }

            // j rises by 2 per row: 2, 4, then 6, which meets j >= 5. So at most three phone rows
            // are read.
            j++;
            j++;
            if (j >= 5)
                break;
        }

        cursorPhone.close();

        // MEMBUAT POPUP DETAIL KONTAK
        final Dialog dialog = new Dialog(PilihKontak.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.popup_detailkontak);

        final TextView lblNama = (TextView)dialog.findViewById(R.id.lblNama);
        final TextView lblAlamat = (TextView)dialog.findViewById(R.id.lblAlamat);
        final TextView lblTelepon = (TextView)dialog.findViewById(R.id.lblTelepon);

        TextView btnOK = (TextView)dialog.findViewById(R.id.btnOK);
        TextView btnBatal = (TextView)dialog.findViewById(R.id.btnBatal);

        lblNama.setText(nama);
        lblAlamat.setText(alamat);
        lblTelepon.setText(phone);

        // Empty labels are hidden, but they are still returned as empty strings on OK.
        if (alamat.isEmpty())
            lblAlamat.setVisibility(View.GONE);
        if (phone.isEmpty())
            lblTelepon.setVisibility(View.GONE);

        // ---- Detail Kontak Versi Popup ----
        int mWidth = getResources().getDisplayMetrics().widthPixels;
        // The dialog gets 90% of the screen width, for example 1080 px becomes 972.
        mWidth = (int) (mWidth * 0.9);
        dialog.getWindow().setLayout(mWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.show();

        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The returned values are read from the dialog labels, which hold exactly what was
                // shown.
                Intent intent = new Intent();
                intent.putExtra("input_nama", lblNama.getText().toString());
                intent.putExtra("input_alamat", lblAlamat.getText().toString());
                intent.putExtra("input_telepon", lblTelepon.getText().toString());

                setResult(RESULT_OK, intent);
                dialog.dismiss();
                finish();
            }
        });
        btnBatal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel only closes the dialog and leaves the list open, so another contact can
                // be chosen.
                dialog.dismiss();
            }
        });
    }
}

/*
 * Displays a flat list of variant rows in a RecyclerView, mixing header rows with editable rows
 * whose price and stock edits are written back into the list's own objects. getItemViewType picks
 * a layout from each element's isSection flag, and onBindViewHolder fills a row and attaches its
 * listeners. Focus-loss handlers parse the typed text into the bound element and record it in
 * identity sets, so that when bBelumAdaVarian is true only committed fields show values. A copy
 * icon on the first item row opens a dialog that copies that row's price and stock into every
 * other item row, sets bAdaCopyHarga and rebinds all rows.
 */
package com.dorvaza.enota.recyclerview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dorvaza.enota.MainActivity;
import com.dorvaza.enota.R;
import com.dorvaza.enota.mod.GlobalVars;
import com.dorvaza.enota.mod.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

public class VarianDetailAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Activity activity;
    private ArrayList<VarianDetailStruktur> arrList;

    private final int VIEW_TYPE_ITEM = 0;
    private final int VIEW_TYPE_SECTION = 1;
    /**
     * Once set by a confirmed copy it is never cleared here, and from then on every item row shows
     * its stored price and stock even if that field was never edited.
     */
    private boolean bAdaCopyHarga = false;
    /**
     * Fixed at construction; when true, an item row shows a field blank until that field has been
     * committed by a focus loss or a copy has run.
     */
    private boolean bBelumAdaVarian = false;
    /**
     * Keyed by object identity, so two elements holding equal names and values are still tracked
     * separately. Each element is added when its price field loses focus, or its stock field for
     * the stock set.
     */
    private final Set<VarianDetailStruktur> setHargaDiisi = Collections.newSetFromMap(new IdentityHashMap<VarianDetailStruktur, Boolean>());
    private final Set<VarianDetailStruktur> setStokDiisi = Collections.newSetFromMap(new IdentityHashMap<VarianDetailStruktur, Boolean>());

    public VarianDetailAdapter(ArrayList<VarianDetailStruktur> arrlist1, Activity activity1, boolean bBelumAdaVarian1){
        arrList = arrlist1;
        activity = activity1;
        bBelumAdaVarian = bBelumAdaVarian1;
    }

    @Override
    public int getItemViewType(int position) {
        return arrList.get(position).getIsSection()? VIEW_TYPE_SECTION : VIEW_TYPE_ITEM;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = null;
        if (viewType == VIEW_TYPE_ITEM) {
            v = LayoutInflater.from(activity).inflate(R.layout.rvitem_varian_detail, parent, false);
            ViewHolder viewHolder = new ViewHolder(v);
            return viewHolder;
        }else if(viewType == VIEW_TYPE_SECTION){
            v = LayoutInflater.from(activity).inflate(R.layout.rvsection_varian_detail, parent, false);
            SectionViewHolder viewHolder = new SectionViewHolder(v);
            return viewHolder;
        }
        // Not reached in practice, since getItemViewType only returns the two types handled above.
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ViewHolder) {
            final VarianDetailStruktur varian1 = arrList.get(position);
            final ViewHolder itemHolder = (ViewHolder) holder;
            itemHolder.lblNamaVarian1.setText(varian1.getNamaVarian1());
            itemHolder.lblNamaVarian2.setText(varian1.getNamaVarian2());

            // Example with bBelumAdaVarian true and no copy yet: a row whose price field lost
            // focus with "1500" shows that price formatted, while its untouched stock field stays
            // empty instead of showing the element's default 0.
            if(bBelumAdaVarian){
                if(bAdaCopyHarga) {
                    itemHolder.txtHargaSatuan.setText(Utils.formatCurHargaSatuan(varian1.getHargaSatuan()));
                    itemHolder.txtStok.setText(Utils.formatQty(varian1.getStok()));
                }else{
                    itemHolder.txtHargaSatuan.setText(setHargaDiisi.contains(varian1) ? Utils.formatCurHargaSatuan(varian1.getHargaSatuan()) : "");
                    itemHolder.txtStok.setText(setStokDiisi.contains(varian1) ? Utils.formatQty(varian1.getStok()) : "");
                }
            }else {
                itemHolder.txtHargaSatuan.setText(Utils.formatCurHargaSatuan(varian1.getHargaSatuan()));
                itemHolder.txtStok.setText(Utils.formatQty(varian1.getStok()));
            }

            // The first name label is hidden whenever a second name is present.
            if(!varian1.getNamaVarian2().isEmpty()){
                itemHolder.lblNamaVarian1.setVisibility(View.GONE);
            }
            // Holders are recycled, so the icon is first reset to the visibility the layout was
            // inflated with. It is then forced visible only on the first item row, which is index
            // 0, or index 1 when index 0 is a section header.
            itemHolder.imgCopy.setVisibility(itemHolder.nVisCopyAwal);
            if(position == 0){
                if(!varian1.getIsSection()){
                    itemHolder.imgCopy.setVisibility(View.VISIBLE);
                }
            }else if(position == 1){
                if(arrList.get(0).getIsSection()){
                    itemHolder.imgCopy.setVisibility(View.VISIBLE);
                }
            }

            // addTextChangedListener adds to a list rather than replacing, so rebinding would
            // stack watchers. The flag is set only inside the second guard, so both watchers are
            // added together on a holder's first bind. They read through itemHolder rather than
            // varian1, so they stay correct after the holder is rebound to another row.
            if(!itemHolder.bAdaWatcher){
            itemHolder.txtHargaSatuan.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    EditText txtHargaSatuan = itemHolder.txtHargaSatuan;
                    // Only typing by the user is handled; setText from binding or from the focus
                    // handler happens while unfocused. The setText calls below re-enter this
                    // method, but the new text no longer contains ".", so the nested call changes
                    // nothing.
                    if(txtHargaSatuan.hasFocus()) {
                        if (Utils.pemisahribuan.equals(".")) {
                            if (s.toString().contains(".")) {//koma sebagai desimal
                                String s1 = txtHargaSatuan.getText().toString();
                                // Example: typing "12." into "12" while "." is the thousands
                                // separator turns it into "12" followed by Utils.pemisahpecahan,
                                // with the cursor placed after the separator. If a decimal
                                // separator is already present, the typed dot is dropped and the
                                // cursor stays at start.
                                if (!s1.contains(Utils.pemisahpecahan)) {//tidak ada koma sebagai desimal
                                    txtHargaSatuan.setText(s1.replace(".", Utils.pemisahpecahan));
                                    if ((start + 1) <= s1.length()) {
                                        txtHargaSatuan.setSelection(start + 1);
                                    }
                                } else {
                                    txtHargaSatuan.setText(s1.replace(".", ""));
                                    txtHargaSatuan.setSelection(start);
                                }
                            }
                        }
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
            }
            // Set on every bind because setOnFocusChangeListener replaces the old listener, so the
            // closure always writes to the element now bound. Values reach the element only here
            // on focus loss, which is why the Done action and the copy icon move focus away first.
            itemHolder.txtHargaSatuan.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    EditText txt = (EditText) v;
                    if (hasFocus) {
                        if(!txt.getText().toString().isEmpty()) {
                            // On focus gain the currency-formatted text becomes a plain number for
                            // editing, and a zero price is cleared so the user types over nothing.
                            String sformat = Utils.stringCurToStringNumber(txt.getText().toString());
                            //jika nilainya nol maka kosongkan
                            double hrg = Utils.stringCurToDouble(txt.getText().toString());
                            if(hrg == 0) {
                                txt.setText("");
                            }else{
                                txt.setText(sformat);
                            }
                            txt.setSelection(txt.getText().length());
                        }
                    } else {
                        // An empty field commits as 0, the value is stored and marked as filled,
                        // and the text is reformatted as currency for display.
                        if(txt.getText().toString().isEmpty()) {
                            txt.setText("0");
                        }
                        double hrg = Utils.stringCurToDouble(txt.getText().toString());
                        varian1.setHargaSatuan(hrg);
                        setHargaDiisi.add(varian1);
                        txt.setText(Utils.formatCur(hrg));
                     }
                }
            });


            if(!itemHolder.bAdaWatcher){
            itemHolder.bAdaWatcher = true;
            itemHolder.txtStok.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    EditText txtStok = itemHolder.txtStok;
                    if(txtStok.hasFocus()) {
                        if (Utils.pemisahribuan.equals(".")) {
                            if (s.toString().contains(".")) {//koma sebagai desimal
                                String s1 = txtStok.getText().toString();
                                if (!s1.contains(Utils.pemisahpecahan)) {//tidak ada koma sebagai desimal
                                    txtStok.setText(s1.replace(".", Utils.pemisahpecahan));
                                    if ((start + 1) <= s1.length()) {
                                        txtStok.setSelection(start + 1);
                                    }
                                } else {
                                    txtStok.setText(s1.replace(".", ""));
                                    txtStok.setSelection(start);
                                }
                            }
                        }
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
            }
            // Same replace-on-bind behaviour as the price handler. Unlike the price, the stock
            // text is parsed and stored on focus loss but is not reformatted.
            itemHolder.txtStok.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    EditText txt = (EditText) v;
                    // A zero stock is cleared on focus gain; otherwise only the cursor moves to
                    // the end.
                    if (hasFocus) {
                        //jika nilainya nol maka kosongkan
                        double stok = Utils.stringCurToDouble(txt.getText().toString());
                        if(stok == 0) {
                            txt.setText("");
                        }else{
                            txt.setSelection(txt.getText().length());
                        }
                    } else {
                        if(txt.getText().toString().isEmpty()) {
                            txt.setText("0");
                        }
                        double stok = Utils.stringCurToDouble(txt.getText().toString());
                        varian1.setStok(stok);
                        setStokDiisi.add(varian1);
                    }
                }
            });


            itemHolder.txtStok.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Moving focus to the main layout makes the stock field lose focus, which
                    // commits its value through the focus handler before the keyboard is hidden.
                    // Returning false leaves the default handling of the action in place.
                    if(actionId == EditorInfo.IME_ACTION_DONE){
                        //jalankan fokus ke ui, untuk keluar dari edittext stok
                        activity.findViewById(R.id.mainLayout).requestFocus();
                        //hide soft keyboard
                        Utils.hideSoftKeyboard(activity);
                    }
                    return false;
                }
            });

            itemHolder.imgCopy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //jalankan fokus ke ui, untuk keluar dari edittext hrg dan stok
                    activity.findViewById(R.id.mainLayout).requestFocus();

                    //tampilkan popup apakah ingin di copy ke lainnnya
                    AlertDialog.Builder b = new AlertDialog.Builder(activity);
                    b.setTitle(activity.getResources().getString(R.string.varian_konfirmcopy));
                    String[] types = {activity.getResources().getString(R.string.dialog_ok), activity.getResources().getString(R.string.dialog_batal)};
                    b.setItems(types, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Index 0 is the OK entry; choosing the cancel entry at index 1 does
                            // nothing here.
                            if(which == 0){
                                // n is one past the source row. Example: for [section A, item,
                                // item, section B, item], n is 2, values are copied from index 1,
                                // and indexes 2 and 4 receive them while section B at index 3 is
                                // skipped.
                                int n = 1;
                                if(arrList.get(0).getIsSection()) {//ada section var1
                                    n = 2;
                                }
                                for(int i = n; i < arrList.size(); i++){
                                    if(!arrList.get(i).getIsSection()){//bukan section
                                        arrList.get(i).setHargaSatuan(arrList.get(n - 1).getHargaSatuan());//salin dari item pertama
                                        arrList.get(i).setStok(arrList.get(n - 1).getStok());
                                    }
                                }
                                // The flag makes the copied values visible in rows never entered
                                // by hand, and notifyDataSetChanged rebinds every row so the new
                                // values appear.
                                bAdaCopyHarga = true;
                                notifyDataSetChanged();
                                dialog.dismiss();
                            }
                        }
                    });
                    b.show();
                }
            });

        }else if(holder instanceof SectionViewHolder){
            final VarianDetailStruktur varian1 = arrList.get(position);
            final SectionViewHolder itemHolder = (SectionViewHolder) holder;
            itemHolder.lblNamaVarian1.setText(varian1.getNamaVarian1());
        }
    }


    @Override
    public int getItemCount() {
        // A null list is shown as empty.
        return (arrList == null) ? 0 : arrList.size();
    }

    // Versi SectionViewHolder untuk deklarasi komponen dalam file layout rvsection_varian_detail.xml
    private class SectionViewHolder extends RecyclerView.ViewHolder {
        public TextView lblNamaVarian1;

        public SectionViewHolder (View v){
            super(v);
            lblNamaVarian1 = (TextView) v.findViewById(R.id.lblNamaVarian1);
        }
    }


    // Versi ViewHolder untuk deklarasi komponen dalam file layout rvitem_varian_detail.xml
    private class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView imgCopy;
        /**
         * Captured straight after inflation, before any bind changes the icon, so binding can
         * restore the layout's own visibility.
         */
        public int nVisCopyAwal;
        /**
         * Set on the holder's first bind so the two text watchers are attached only once per
         * holder.
         */
        public boolean bAdaWatcher = false;
        public EditText txtHargaSatuan, txtStok;
        public TextView lblNamaVarian1, lblNamaVarian2;

        public ViewHolder (View v){
            super(v);
            imgCopy = (ImageView) v.findViewById(R.id.imgCopy);
            nVisCopyAwal = imgCopy.getVisibility();
            lblNamaVarian1 = (TextView) v.findViewById(R.id.lblNamaVarian1);
            lblNamaVarian2 = (TextView) v.findViewById(R.id.lblNamaVarian2);
            txtHargaSatuan = (EditText) v.findViewById(R.id.txtHargaSatuan);
            txtStok = (EditText) v.findViewById(R.id.txtStok);

            //jika sudah mengakses cloud berarti bisa batasi akses sesuai dengan hak akses
            if (MainActivity.bPernahKonekCLOUD) {
                //cek hak akses edit item
                if (!MainActivity.getHakAkses.contains(GlobalVars.HAKAKSES_EDITITEM)) {
                    // Access rights are checked only when a holder is created, so a holder built
                    // earlier keeps the input state it was given then. Without the edit-item right
                    // both fields are read only; without the selling-price right only the price
                    // field is.
                    Utils.disableInput(txtHargaSatuan);//hanya read only
                    Utils.disableInput(txtStok);
                }
                //cek hak akses edit harga
                if (!MainActivity.getHakAkses.contains(GlobalVars.HAKAKSES_UBAHHARGAJUAL)) {
                    Utils.disableInput(txtHargaSatuan);//hanya read only
                }
            }
        }
    }

}

/*
 * Shows the tbbarang rows as a paged, filterable ListView and lets the user add, edit and
 * bulk-delete items and open stock tools. Static where_ and sort flags are turned by susunWhere
 * into the sWhere and sOrder SQL fragments. BacaData queries the current page (halaman), turns
 * each row into a HashMap of display strings in arrList, and BarangAdapter binds those keys to
 * views. Scrolling to the end loads the next page, and an empty-Inisial placeholder row marks that
 * more rows may follow. Activity results and onResume flags either reload from page 0 or patch the
 * one row at posInputBarang; BackgroundHapusProgress deletes flagged rows.
 */
package com.dorvaza.enota;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.dorvaza.enota.mod.CoroutinesAsyncTask;
import com.dorvaza.enota.mod.DBHelper;
import com.dorvaza.enota.mod.GlobalVars;
import com.dorvaza.enota.mod.Utils;
import com.dorvaza.enota.notification.NotificationConfig;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class DaftarBarang extends Fragment implements Utils.InterfaceFragmentMainActivity {
    /**
     * Loads page halaman of items into arrList and refreshes the list. Callers set halaman first:
     * 0 for a fresh list, a positive number for the next page. They must also have run susunWhere
     * since the last filter change, because the query is built from sWhere and sOrder. On return
     * halaman is -1 once the data has run out, which stops the scroll listener from asking again.
     * isLoading is cleared so that another page may be requested.
     */
    @Override
    public void BacaData() {
        try {
            // The scroll position is saved here and restored at the end, so rebuilding the adapter
            // on page 0 does not jump the list back to the top. getChildAt(0) is null while the
            // list has no rows; the exception is caught and the previous values are kept.
            firstVisiblePosition= lstDaftar.getFirstVisiblePosition();
            topEdge = lstDaftar.getChildAt(0).getTop();
        } catch (Exception ex) {}


        // Page 0 (or -1) rebuilds the list from scratch. A later page appends, but first drops the
        // empty placeholder row, found by its empty Inisial as getView does, since deleted rows may
        // leave less than a full page before it.
        if (halaman <= 0) {
            arrList.clear();
        } else {
            if (arrList.size() > 0 && arrList.get(arrList.size()-1).get(FIELD_INISIAL).isEmpty()) {
                // hapus item terakhir (item kosong untuk Loading)
                arrList.remove(arrList.size()-1);
            }
        }
        // These totals restart at zero on every call and only grow when the sales columns are
        // queried, so after appending a page they hold just that page's rows.
        totaljualnet = 0;
        totalmodal = 0;
        totallaba = 0;

        DBHelper helper = new DBHelper(getContext(), GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
        SQLiteDatabase db = helper.getWritableDatabase();

        Cursor c = null;

        // LIMIT 0,1 only tests whether tbbarang has any row at all, with no filter applied. When
        // items exist for the first time after bBelumAdaBarang was true, where_last1000 is
        // switched on. That flag changes the wording ketFilter builds and is passed to the filter
        // screen. A true bBelumAdaBarang makes ketSummary hide the summary and ketFilter reset
        // every filter.
        c = db.rawQuery("SELECT * FROM tbbarang LIMIT 0,1", null);
        if (c != null && c.moveToFirst()) {
            // ada barang
            if (bBelumAdaBarang) {
                where_last1000 = true;
            }
            bBelumAdaBarang = false;
        } else {
            bBelumAdaBarang = true;
        }
        if (c!=null) c.close();



        String sWhereTanggalTerjual = "";
        // With the sale-date filter, an item stays only if its name and unit pair occurs in a sale
        // line whose tbjual header date lies in the range. The pair is compared as one string
        // joined by '@@@' so that IN can test two columns at once; for example, name Gula with
        // unit kg becomes 'Gula@@@kg'. Both dates go through Utils.indoDateToDBDate, then '/' is
        // replaced by '-', and the result is compared as text with tbjual.Tanggal.
        if (where_berdasarkantanggalterjual) {
            sWhereTanggalTerjual = " AND tbbarang.NamaBarang || '@@@' || tbbarang.Satuan IN " +
                    "(SELECT tbjualitem.NamaBarang || '@@@' || tbjualitem.SatuanK  " +
                    " FROM tbjual, tbjualitem  WHERE tbjual._no=tbjualitem._no   " +
                    "  AND tbjual.Tanggal>='" + Utils.indoDateToDBDate(where_tgldari).replace("/", "-") + "'   " +
                    "  AND tbjual.Tanggal<='" + Utils.indoDateToDBDate(where_tglsampai).replace("/", "-") + "') ";
        }

        // The branch condition is concatenated straight after the tbbarangvarian LEFT JOIN, so it
        // becomes part of that join's ON clause. It narrows which variant prices feed
        // MinHargaVarian and MaxHargaVarian, but items with no matching variant still appear, with
        // 0 from IFNULL.
        String sWhereCabang = "";
        if (!GlobalVars.SETTING_KODECABANG.isEmpty()) {
            sWhereCabang = " AND tbbarangvarian.KodeCabang='" + Utils.valid(GlobalVars.SETTING_KODECABANG) + "' ";
        }

        // Paging offset is the number of rows already in the list (none on the first page, and the
        // placeholder row was dropped above), so rows removed from the list are not skipped. This
        // overrides whatever susunWhere put in sLimit.
        sLimit = " LIMIT " + arrList.size() + "," +GlobalVars.JumlahItemPerLoading + " ";

        // The sales columns are needed when sorting by quantity sold, showing cost and profit, or
        // filtering by sale date. In those cases the grouped query is wrapped as t1 so that sOrder
        // can sort on the computed Terjual column. For example, ' ORDER BY tbbarang.Terjual DESC ,
        // tbbarang.NamaBarang ASC ' becomes ' ORDER BY t1.Terjual DESC , t1.NamaBarang ASC '. The
        // replaced text stays in the field, so later pages reuse it, and susunWhere rebuilds
        // sOrder from scratch on each filter change.
        if (sortasc_terjual || sortdesc_terjual || where_modal || where_berdasarkantanggalterjual) {
            // pengurutan pakai "t1", yg aslinya menggunakan "tbbarang"
            sOrder = sOrder.replace("tbbarang", "t1");

            // sWhere starts with WHERE, so that word is turned into AND to follow the fixed
            // Tipe<>'NON' condition, which only this form of the query applies. #LIMIT# is kept as
            // a marker so the stored sQuery can later be rebuilt with whatever sLimit then holds,
            // as ketSummary and the delete task do.
            sQuery="SELECT * FROM (SELECT tbbarang.*, IFNULL(SUM(tbjualitem.QtyK),0) Terjual, IFNULL(SUM(tbjualitem.JumlahHargaNET),0) Omzet, " +
                    "             IFNULL(MIN(tbhargagrosir.HargaSatuan),0) MinHargaGrosir, IFNULL(MAX(tbhargagrosir.HargaSatuan),0) MaxHargaGrosir, " +
                    "             IFNULL(MIN(tbbarangvarian.HargaSatuan),0) MinHargaVarian, IFNULL(MAX(tbbarangvarian.HargaSatuan),0) MaxHargaVarian " +
                    "       FROM tbbarang  " +
                    "                  LEFT JOIN tbhargagrosir ON tbbarang.NamaBarang=tbhargagrosir.NamaBarang AND tbbarang.Satuan=tbhargagrosir.Satuan " +
                    "                  LEFT JOIN tbjualitem ON tbbarang.NamaBarang=tbjualitem.NamaBarang AND tbbarang.Satuan=tbjualitem.SatuanK " +
                    "                  LEFT JOIN tbbarangvarian ON tbbarang.NamaBarang=tbbarangvarian.NamaBarang AND tbbarang.Satuan=tbbarangvarian.Satuan " +
                    sWhereCabang +
                    "       WHERE tbbarang.Tipe<>'NON' " + sWhere.replace("WHERE","AND") + sWhereTanggalTerjual +
                    "      GROUP BY tbbarang.NamaBarang, tbbarang.Satuan " +
                    "       ORDER BY tbbarang.NamaBarang ASC) t1 " +
                    sOrder + " #LIMIT#";
        } else {
            // Without sales columns, grouping by name and unit collapses the rows multiplied by
            // the two price joins back into one row per item, carrying the MIN and MAX grosir and
            // variant prices. IFNULL yields 0 when an item has none, which the loop reads as
            // having no range.
            sQuery="SELECT tbbarang.*, IFNULL(MIN(tbhargagrosir.HargaSatuan),0) MinHargaGrosir, IFNULL(MAX(tbhargagrosir.HargaSatuan),0) MaxHargaGrosir, " +
                    "                    IFNULL(MIN(tbbarangvarian.HargaSatuan),0) MinHargaVarian, IFNULL(MAX(tbbarangvarian.HargaSatuan),0) MaxHargaVarian " +
                    "FROM tbbarang " +
                    "              LEFT JOIN tbhargagrosir ON tbbarang.NamaBarang=tbhargagrosir.NamaBarang AND tbbarang.Satuan=tbhargagrosir.Satuan " +
                    "              LEFT JOIN tbbarangvarian ON tbbarang.NamaBarang=tbbarangvarian.NamaBarang AND tbbarang.Satuan=tbbarangvarian.Satuan " +
                    sWhereCabang +
                    sWhere +
                    "GROUP BY tbbarang.NamaBarang, tbbarang.Satuan " +
                    sOrder + " #LIMIT#";
        }
        Log.e("DAFTAR_BARANG",sQuery.replace("#LIMIT#",sLimit));



        // These per-row sales values are declared outside the loop, so they keep the previous
        // row's numbers between iterations and stay 0 when the sales columns are not queried.
        double laba=0, modal=0, jual=0, qty=0;
        int jumTemu=0;

        c = db.rawQuery(sQuery.replace("#LIMIT#",sLimit), null);

        // The summary is rebuilt only on a fresh load, not when a page is appended. It gets the
        // same text as the page query, LIMIT included, and it must run after the existence check
        // because ketSummary reads bBelumAdaBarang.
        if (halaman<=0) {
            // summary (total modal laba)
            ketSummary(sQuery.replace("#LIMIT#",sLimit));
        }


        // Each cursor row becomes one HashMap of ready-to-show strings, keyed by the FIELD_
        // constants that BarangAdapter reads back.
        if (c != null && c.moveToFirst()) {
            jumTemu=0;
            do {
                String sNamaBarang = c.getString(c.getColumnIndexOrThrow(FIELD_NAMABARANG));
                // Inisial is what getView, togglePilihHapusSemua and the page-append step test to
                // tell a real row from the placeholder row, which stores an empty string here.
                String sInisial = Utils.getInisial(sNamaBarang);
                String sSatuan = c.getString(c.getColumnIndexOrThrow(FIELD_SATUAN));
                Double dHargaSatuan = c.getDouble(c.getColumnIndexOrThrow(FIELD_HARGASATUAN));
                String sDiskon = c.getString(c.getColumnIndexOrThrow(FIELD_DISKON));
                String sLabelHargaSatuanDiskon = "";
                Double dStok = c.getDouble(c.getColumnIndexOrThrow(FIELD_STOK));
                String sPemasok = c.getString(c.getColumnIndexOrThrow(FIELD_PEMASOK));
                String sTipe = c.getString(c.getColumnIndexOrThrow(FIELD_TIPE));

                // Cost is Modal per unit times the quantity sold, and profit is net sales minus
                // that cost. Example: 4 sold, Modal 2500 and Omzet 12000 give a cost of 10000 and
                // a profit of 2000, and each of the three amounts is added to its running total.
                if (sortasc_terjual || sortdesc_terjual || where_modal || where_berdasarkantanggalterjual) {
                    qty = c.getDouble(c.getColumnIndexOrThrow(FIELD_TERJUAL));
                    jual = c.getDouble(c.getColumnIndexOrThrow(FIELD_OMZET));

                    modal = c.getDouble(c.getColumnIndexOrThrow(FIELD_MODAL));
                    double dModal = qty * modal;
                    laba = jual-dModal;

                    totaljualnet += jual;
                    totalmodal += dModal;
                    totallaba += laba;

                }


                // A grosir range is shown only when the item has grosir prices, that is when min
                // plus max is not 0. The top of the range is raised to the item's own HargaSatuan
                // when that is higher, so the range also covers the normal price. Example: grosir
                // prices 9000 to 9500 with HargaSatuan 10000 give the formatted '9000 - 10000'.
                Double dMinHargaGrosir = c.getDouble(c.getColumnIndexOrThrow(FIELD_MINHARGAGROSIR));
                Double dMaxHargaGrosir = c.getDouble(c.getColumnIndexOrThrow(FIELD_MAXHARGAGROSIR));
                String sLabelHargaGrosir = "";
                if (dMinHargaGrosir + dMaxHargaGrosir != 0) {
                    if (dHargaSatuan > dMaxHargaGrosir) dMaxHargaGrosir = dHargaSatuan;
                    sLabelHargaGrosir = Utils.formatCurHargaSatuan(dMinHargaGrosir) + " - " +
                            Utils.formatCurHargaSatuan(dMaxHargaGrosir) ;
                }

                Double dMinHargaVarian = 0.0;
                Double dMaxHargaVarian = 0.0;
                String sLabelHargaVarian = "";
                // Variant prices are read only while the variant feature setting is on; otherwise
                // the variant label stays empty and the grosir or plain price is used. The range
                // is built like the grosir one, raising its top to HargaSatuan when that is
                // higher.
                if (GlobalVars.SETTINGLAIN_FITURVARIAN) {
                    dMinHargaVarian = c.getDouble(c.getColumnIndexOrThrow(FIELD_MINHARGAVARIAN));
                    dMaxHargaVarian = c.getDouble(c.getColumnIndexOrThrow(FIELD_MAXHARGAVARIAN));
                    sLabelHargaVarian = "";
                    if (dMinHargaVarian + dMaxHargaVarian != 0) {
                        if (dHargaSatuan > dMaxHargaVarian) dMaxHargaVarian = dHargaSatuan;
                        sLabelHargaVarian = Utils.formatCurHargaSatuan(dMinHargaVarian) +
                                ((dMaxHargaVarian==dMinHargaVarian) ? "" : " - " + Utils.formatCurHargaSatuan(dMaxHargaVarian) );
                    }
                }



                // Each flag is a plain substring test on the _mp_ text for one key followed
                // directly by an IDProduk object. No JSON parsing is done, so a key written with a
                // space after its colon would not match.
                boolean AdaToped = c.getString(c.getColumnIndexOrThrow(FIELD_MP)).contains("\"Toped\":{\"IDProduk\":");
                boolean AdaShopee = c.getString(c.getColumnIndexOrThrow(FIELD_MP)).contains("\"Shopee\":{\"IDProduk\":");
                boolean AdaBlibli = c.getString(c.getColumnIndexOrThrow(FIELD_MP)).contains("\"Blibli\":{\"IDProduk\":");

                boolean AdaLazada = c.getString(c.getColumnIndexOrThrow(FIELD_MP)).contains("\"Lazada\":{\"IDProduk\":");
                boolean AdaBL = c.getString(c.getColumnIndexOrThrow(FIELD_MP)).contains("\"BL\":{\"IDProduk\":");

                //buat HashMap untuk disimpan pada list
                HashMap<String, String> hm = new HashMap<String, String>();
                // Concatenating with "" turns a null column value into the text 'null' instead of
                // storing a null map entry.
                hm.put(FIELD_NAMABARANG, "" + sNamaBarang);
                hm.put(FIELD_INISIAL, "" + sInisial);
                hm.put(FIELD_SATUAN, "" + sSatuan);
                // Price text takes precedence in this order: the grosir range, then the variant
                // range, then the plain price with its discount. Only the plain case keeps a
                // separate Diskon; the range cases store the range under both price keys and clear
                // Diskon. Example: HargaSatuan 10000 and Diskon '5%' with no ranges give the
                // formatted 10000, followed by the label_disc text and 5%.
                if (sLabelHargaGrosir.isEmpty()) {
                    if (sLabelHargaVarian.isEmpty()) {
                        // A blank discount is left as it is, so the label is just the formatted
                        // price with no discount text.
                        if (!sDiskon.trim().isEmpty()) sDiskon = " " + getResources().getString(R.string.label_disc) + " " + sDiskon;
                        sLabelHargaSatuanDiskon = Utils.formatCur(dHargaSatuan) + sDiskon;
                        hm.put(FIELD_LABELHARGASATUANDISKON, sLabelHargaSatuanDiskon);
                        hm.put(FIELD_HARGASATUAN, Utils.formatCur(dHargaSatuan));
                        hm.put(FIELD_DISKON, "" + sDiskon);
                    } else {
                        sLabelHargaSatuanDiskon = sLabelHargaVarian;
                        hm.put(FIELD_LABELHARGASATUANDISKON, sLabelHargaSatuanDiskon);
                        hm.put(FIELD_HARGASATUAN, sLabelHargaSatuanDiskon);
                        hm.put(FIELD_DISKON, "");
                    }
                } else {
                    sLabelHargaSatuanDiskon = sLabelHargaGrosir;
                    hm.put(FIELD_LABELHARGASATUANDISKON, sLabelHargaSatuanDiskon);
                    hm.put(FIELD_HARGASATUAN, sLabelHargaSatuanDiskon);
                    hm.put(FIELD_DISKON, "");
                }

                hm.put(FIELD_STOK, Utils.formatQty(dStok));

                // SatuanTerjual repeats the unit so that it can be bound to its own view next to
                // the sold quantity.
                hm.put(FIELD_SATUANTERJUAL, "" + sSatuan);

                hm.put(FIELD_PEMASOK, "" + sPemasok);
                // These keys are filled only in the sales mode. In other modes they are absent
                // from the map, so getView passes null to setText for their views.
                if (sortasc_terjual || sortdesc_terjual || where_modal || where_berdasarkantanggalterjual){
                    hm.put(FIELD_TERJUAL, Utils.formatQty(qty));
                    hm.put(FIELD_OMZET, Utils.formatCur(jual));
                    hm.put(FIELD_MODAL, Utils.formatCur(modal));
                    hm.put(FIELD_LABA, Utils.formatCur(laba));

                    // With where_modal, the combined line spells out net, cost and profit, and the
                    // cost is printed as jual minus laba, which equals qty times modal. Otherwise
                    // the line shows only the sales total.
                    if (where_modal) {
                        hm.put(FIELD_NETMODALLABA, getResources().getString(R.string.label_net) + " " + Utils.formatCur(jual) + " "+
                                getResources().getString(R.string.label_modal) + " "+ Utils.formatCur(jual-laba) + " "+
                                getResources().getString(R.string.label_laba) + " "+ Utils.formatCur(laba)
                        );
                    } else {
                        hm.put(FIELD_NETMODALLABA, getResources().getString(R.string.label_total) + " "+ Utils.formatCur(jual) );

                    }
                }
                hm.put(FIELD_TIPE, "" + sTipe);
                // Every row starts unselected; FlagHapus '1' marks a row for the next delete
                // batch.
                hm.put(FIELD_FLAGHAPUS, "0");

                hm.put(FIELD_ADA_TOPED, (AdaToped ? "1" : "0"));
                hm.put(FIELD_ADA_SHOPEE, (AdaShopee ? "1" : "0"));
                hm.put(FIELD_ADA_BLIBLI, (AdaBlibli ? "1" : "0"));

                hm.put(FIELD_ADA_LAZADA, (AdaLazada ? "1" : "0"));
                hm.put(FIELD_ADA_BL, (AdaBL ? "1" : "0"));


                //tambahkan HashMap ke ArrayList

                arrList.add(hm);

                jumTemu++;
            } while (c.moveToNext());

            // A full page means more rows may exist, so a placeholder row is appended; reaching it
            // by scrolling loads the next page, which first removes it. Example: with
            // JumlahItemPerLoading at 20, a page that returns 20 rows ends with a placeholder,
            // while one that returns 13 does not.
            if (jumTemu>=GlobalVars.JumlahItemPerLoading) {
                // tambah item kosong utk Loading di akhir list, yg nantinya di cek jika String Inisial nya kosong maka tampil Loading....
                HashMap<String, String> hm = new HashMap<String, String>();
                // Every key the adapter reads is filled, because getView calls isEmpty, equals or
                // trim on several of them and a missing key would be null. FlagHapus is '0' so the
                // placeholder never starts out selected.
                hm.put(FIELD_NAMABARANG, "");
                hm.put(FIELD_INISIAL, "");
                hm.put(FIELD_SATUAN, "");
                hm.put(FIELD_LABELHARGASATUANDISKON, "");
                hm.put(FIELD_HARGASATUAN, "");
                hm.put(FIELD_DISKON, "");
                hm.put(FIELD_STOK, "");
                hm.put(FIELD_SATUANTERJUAL, "");


                hm.put(FIELD_PEMASOK, "");
                hm.put(FIELD_TERJUAL, "");
                hm.put(FIELD_OMZET, "");
                hm.put(FIELD_MODAL, "");
                hm.put(FIELD_LABA, "");
                hm.put(FIELD_NETMODALLABA, "");
                hm.put(FIELD_TIPE, "");
                hm.put(FIELD_FLAGHAPUS, "0");

                hm.put(FIELD_ADA_TOPED, "");
                hm.put(FIELD_ADA_SHOPEE, "");
                hm.put(FIELD_ADA_BLIBLI, "");

                hm.put(FIELD_ADA_LAZADA, "");
                hm.put(FIELD_ADA_BL, "");


                //tambahkan HashMap ke ArrayList
                arrList.add(hm);

            } else {
                // A short page after the first one means the end was reached, and -1 stops further
                // paging. A short first page leaves halaman at 0, so a later scroll to the end can
                // query once more and, finding no rows, then sets -1.
                if (halaman>0) {
                    halaman=-1; // habis
                }
            }
        } else {
            // tidak ada data
            halaman=-1;
        }

        if (c!=null) c.close();

        helper.close();

        //sinkronkan dengan adapter
        if ((halaman<=0)) {
            setListView();
        } else {
            if (arrList.size()>0) {
                adapter.notifyDataSetChanged();
            }

        }

        // The scroll listener sets isLoading before calling; clearing it here lets the next page
        // be requested.
        isLoading = false;


        try {
            // Restores the saved position: setSelectionFromTop puts the same first visible row at
            // the same pixel offset from the top. Any failure is ignored.
            lstDaftar.setSelectionFromTop(firstVisiblePosition, topEdge);
        } catch (Exception ex) {}

    }


    /**
     * Views found in onCreateView; BacaData, ketSummary and ketFilter write to them, so they must
     * be bound before the first load.
     */
    ImageView imgFilter, imgMoreVert, imgLogout;

    TextView lblFilter, lblSummary;
    ListView lstDaftar;

    FloatingActionButton fabTambah, fabPembelian, fabKonversiSatuan;
    TextView lblPojok;

    BarangAdapter adapter;
    /**
     * Keys of each row HashMap. Many of them equal cursor column names, so one constant both reads
     * the column and stores its display string. Keys such as Inisial, LabelHargaSatuanDiskon,
     * SatuanTerjual, NetModalLaba, FlagHapus and the Ada keys exist only in the map.
     */
    String FIELD_NAMABARANG = "NamaBarang";
    String FIELD_INISIAL = "Inisial";
    String FIELD_SATUAN = "Satuan";
    String FIELD_LABELHARGASATUANDISKON="LabelHargaSatuanDiskon";
    String FIELD_HARGASATUAN = "HargaSatuan";
    String FIELD_DISKON = "Diskon";
    String FIELD_STOK = "Stok";
    String FIELD_TERJUAL = "Terjual";
    String FIELD_SATUANTERJUAL = "SatuanTerjual";
    String FIELD_PEMASOK = "Pemasok";
    String FIELD_OMZET = "Omzet";
    String FIELD_MODAL = "Modal";
    String FIELD_LABA = "Laba";
    String FIELD_NETMODALLABA = "NetModalLaba";
    String FIELD_HARGAGROSIR = "HargaGrosir";
    String FIELD_MINHARGAGROSIR = "MinHargaGrosir";
    String FIELD_MAXHARGAGROSIR = "MaxHargaGrosir";
    String FIELD_HARGAVARIAN = "HargaVarian";
    String FIELD_MINHARGAVARIAN = "MinHargaVarian";
    String FIELD_MAXHARGAVARIAN = "MaxHargaVarian";
    String FIELD_TIPE = "Tipe";
    String FIELD_FLAGHAPUS = "FlagHapus";
    /**
     * _mp_ is the cursor column whose text is searched for IDProduk keys and, by susunWhere, for
     * the note filter; it is never copied into the map.
     */
    String FIELD_MP = "_mp_";
    String FIELD_ADA_TOPED = "AdaToped";
    String FIELD_ADA_SHOPEE = "AdaShopee";
    String FIELD_ADA_BLIBLI = "AdaBlibli";

    String FIELD_ADA_LAZADA = "AdaLazada";
    String FIELD_ADA_BL = "AdaBL";


    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult.
     */
    int FILTERBARANG=1000;
    int TAMBAHBARANG=1001, UBAHBARANG=1002;
    /**
     * List scroll position, captured and restored by BacaData around each reload.
     */
    int firstVisiblePosition=0;
    int topEdge=0;

    /**
     * Row being edited: -1 after the add button, the tapped index during an edit, and -99 when no
     * edit is pending. namaInputBarang and satuanInputBarang identify the item for the one-row
     * refreshes in onActivityResult and onResume, which write back into arrList at this index.
     */
    int posInputBarang = -99;
    String namaInputBarang = "", satuanInputBarang = "";
    /**
     * True when tbbarang had no rows at the last BacaData. ketSummary then hides the summary, and
     * ketFilter clears the filter flags and shows the no-items text.
     */
    boolean bBelumAdaBarang = false;


    /**
     * Filter, sort and refresh state. It is static, so it keeps its value across fragment
     * instances; it is sent to FilterBarang and read back in onActivityResult. susunWhere tests
     * the sort flags in a fixed order, so when several are true only the first in that order takes
     * effect. isDirty, isRepairStok, isUbahHargaGrosir and isUbahVarian are tested and cleared in
     * onResume.
     */
    public static String where_pemasok = "";
    public static boolean where_berdasarkannama, where_berdasarkansatuan, where_berdasarkanbarcode, where_berdasarkancatatan, where_berdasarkanpemasok,
            where_berdasarkantanggalterjual,
            where_modal, where_last1000, where_stokready, where_stokhabis, isRepairStok, isUbahHargaGrosir, isDirty, isUbahVarian,
            sort_lastupdatestok, sortasc_nama, sortdesc_nama, sortasc_terjual, sortdesc_terjual, sortasc_stok, sortdesc_stok;
    /**
     * These strings are null until the filter screen returns or ketFilter resets some of them;
     * susunWhere calls isEmpty on a value only when its matching flag is true.
     */
    public static String where_nama, where_satuan, where_barcode, where_catatan, where_tgldari, where_tglsampai;

    /**
     * Delete-selection mode: a long press turns it on, shows the delete panel and checkboxes, and
     * ordinary taps then toggle a row instead of opening the editor.
     */
    boolean bModeHapus=false;
    /**
     * Last list query, still holding its #LIMIT# marker, kept so that ketSummary can be rerun
     * after a delete or an edit.
     */
    String sQuery="";

    /**
     * jumPilih counts the rows flagged for deletion and sizes the progress dialog; bPilihSemua
     * records whether the select-all button last selected everything.
     */
    int jumPilih=0;
    boolean bPilihSemua=false;

    /**
     * Starting values only; susunWhere replaces sWhere, sOrder and sLimit before the first
     * BacaData.
     */
    String sWhere = " ";
    String sOrder = " ORDER BY NamaBarang ASC ";
    String sLimit = " LIMIT 0," + GlobalVars.JumlahItemPerLoading + " ";
    ImageView imgBatal, imgCheckAll, imgHapus;
    TextView lblTerpilih;
    ConstraintLayout panelHapus;

    /**
     * Sums of net sales, cost and profit over the rows read by the last BacaData in sales mode;
     * the edit path in onActivityResult adds that one item on top.
     */
    double totaljualnet, totalmodal, totallaba;

    /**
     * The same list object is held by BarangAdapter, so changing it and calling
     * notifyDataSetChanged updates the screen without a new adapter.
     */
    ArrayList<HashMap<String, String>> arrList = new ArrayList<HashMap<String, String>>();

    /**
     * halaman is the page number: 0 loads afresh, positive values append, and -1 means no more
     * rows.
     */
    boolean isLoading = false;
    int halaman = 0;

    /**
     * Binds the views, loads the first page, then wires the listeners. The view lookups must come
     * before BacaData, because it and ketSummary write to lstDaftar, lblSummary and lblFilter.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_daftarbarang, null);

        Utils.pemisahCurrency();
        Utils.BacaSettingUmum(getActivity());

        lstDaftar = (ListView) rootView.findViewById(R.id.lstDaftar);

        lblFilter = (TextView) rootView.findViewById(R.id.lblFilter);
        lblSummary = (TextView) rootView.findViewById(R.id.lblSummary);
        imgFilter = (ImageView) rootView.findViewById(R.id.imgFilter);
        imgMoreVert = (ImageView) rootView.findViewById(R.id.imgMoreVert);
        imgLogout = (ImageView) rootView.findViewById(R.id.imgLogout);

        fabTambah = (FloatingActionButton) rootView.findViewById(R.id.fabTambah);
        fabPembelian = (FloatingActionButton) rootView.findViewById(R.id.fabPembelian);
        fabKonversiSatuan = (FloatingActionButton) rootView.findViewById(R.id.fabKonversiSatuan);

        lblPojok = (TextView) rootView.findViewById(R.id.lblPojok);

        panelHapus = (ConstraintLayout) rootView.findViewById(R.id.panelHapus);
        lblTerpilih = (TextView) rootView.findViewById(R.id.lblTerpilih);
        imgBatal = (ImageView) rootView.findViewById(R.id.imgBatal);
        imgHapus = (ImageView) rootView.findViewById(R.id.imgHapus);
        imgCheckAll = (ImageView) rootView.findViewById(R.id.imgCheckAll);

        // susunWhere runs before BacaData so that sWhere and sOrder match the static flags, which
        // may still hold values from an earlier instance.
        susunWhere();
        halaman=0;
        BacaData();


        // The filter screen gets every current flag and value, and its answer arrives in
        // onActivityResult under FILTERBARANG. Taps are ignored while delete mode is on.
        imgFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!bModeHapus) {
                    Intent inputintent = new Intent(getActivity(), FilterBarang.class);
                    inputintent.putExtra("where_berdasarkannama", where_berdasarkannama);
                    inputintent.putExtra("where_nama", where_nama);
                    inputintent.putExtra("where_berdasarkansatuan", where_berdasarkansatuan);
                    inputintent.putExtra("where_satuan", where_satuan);
                    inputintent.putExtra("where_berdasarkanbarcode", where_berdasarkanbarcode);
                    inputintent.putExtra("where_barcode", where_barcode);
                    inputintent.putExtra("where_berdasarkancatatan", where_berdasarkancatatan);
                    inputintent.putExtra("where_catatan", where_catatan);
                    inputintent.putExtra("where_berdasarkanpemasok", where_berdasarkanpemasok);
                    inputintent.putExtra("where_pemasok", where_pemasok);
                    inputintent.putExtra("where_berdasarkantanggalterjual", where_berdasarkantanggalterjual);
                    inputintent.putExtra("where_tgldari", where_tgldari);
                    inputintent.putExtra("where_tglsampai", where_tglsampai);
                    inputintent.putExtra("where_modal", where_modal);
                    inputintent.putExtra("where_last1000", where_last1000);
                    inputintent.putExtra("where_stokready", where_stokready);
                    inputintent.putExtra("where_stokhabis", where_stokhabis);
                    inputintent.putExtra("sort_lastupdatestok", sort_lastupdatestok);

                    inputintent.putExtra("sortasc_nama", sortasc_nama);
                    inputintent.putExtra("sortdesc_nama", sortdesc_nama);
                    inputintent.putExtra("sortasc_terjual", sortasc_terjual);
                    inputintent.putExtra("sortdesc_terjual", sortdesc_terjual);
                    inputintent.putExtra("sortasc_stok", sortasc_stok);
                    inputintent.putExtra("sortdesc_stok", sortdesc_stok);


                    startActivityForResult(inputintent, FILTERBARANG);
                }
            }
        });

        imgMoreVert.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!bModeHapus) {
                    // The popup is anchored on lblPojok, not on the tapped icon. Each menu handler
                    // calls tampilPanelHapus(false), which clears all FlagHapus marks, refreshes
                    // the adapter and restores the cloud status before the next screen opens.
                    showPopupDropDown(getActivity(), lblPojok, R.layout.dropdown_menu_fragmentbarang, new interfacePopupDropDownListBarangListener() {
                        @Override
                        public void mnuKonversiSatuan() {
                            bModeHapus = false;
                            tampilPanelHapus(bModeHapus);
                            Intent es = new Intent(getActivity(), KonversiSatuan.class);
                            startActivity(es);
                        }

                        @Override
                        public void mnuLapStokCabang() {
                            bModeHapus = false;
                            tampilPanelHapus(bModeHapus);
                            Intent es = new Intent(getActivity(), LapStokCabang.class);
                            es.putExtra("_namabarang", "");
                            es.putExtra("_satuan", "");
                            es.putExtra("_qtyK", 0);
                            es.putExtra("_dariDetailItem", false);
                            startActivity(es);
                        }

                        @Override
                        public void mnuLapKartuStok() {
                            bModeHapus = false;
                            tampilPanelHapus(bModeHapus);
                            Intent es = new Intent(getActivity(), LapKartuStok.class);
                            es.putExtra("_namabarang", "");
                            es.putExtra("_satuan", "");
                            es.putExtra("_qtyK", 0);
                            es.putExtra("_dariDetailItem", false);
                            startActivity(es);
                        }

                        @Override
                        public void mnuRepairStok() {
                            bModeHapus = false;
                            tampilPanelHapus(bModeHapus);
                            Intent es = new Intent(getActivity(), RepairStok.class);
                            startActivity(es);
                        }


                    });
                }
            }
        });

        fabTambah.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Adding is refused only when MainActivity.bPernahKonekCLOUD is true and
                // getHakAkses lacks HAKAKSES_EDITITEM; while that flag is false, adding is always
                // allowed.
                boolean bBoleh = true;

                if (MainActivity.bPernahKonekCLOUD) {
                    if (!MainActivity.getHakAkses.contains(GlobalVars.HAKAKSES_EDITITEM)) {
                        bBoleh = false;
                    }
                }
                if (!bBoleh) {
                    Toast.makeText(getContext(), getResources().getString(R.string.hakakses_gagal_edititem), Toast.LENGTH_LONG).show();
                } else {
                    // keluar dari panel hapus
                    bModeHapus = false;
                    MainActivity.bPauseCloud = false;
                    tampilPanelHapus(bModeHapus);
                    // isDirty is cleared so that a stale true value does not make onResume run its
                    // full reload when this screen returns.
                    isDirty=false;
                    // tampilkan input barang
                    posInputBarang = -1;
                    Intent inputintent = new Intent(getActivity(), InputBarang.class);
                    inputintent.putExtra("namabarang", "");
                    inputintent.putExtra("satuan", "");
                    startActivityForResult(inputintent, TAMBAHBARANG);

                }
            }
        });
        fabPembelian.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        fabKonversiSatuan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        // In delete mode a tap toggles selection. Otherwise the name and unit are read from the
        // row's text views, and the position and key are saved so that the edit result can replace
        // just this row.
        lstDaftar.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                if (bModeHapus) {
                    togglePilihHapus(i);
                } else {
                    // ambil nama barang dan satuan
                    String sNamaBarang = ((TextView) view.findViewById(R.id.lblNamaBarang)).getText().toString();
                    String sSatuan = (((TextView) view.findViewById(R.id.lblSatuan)).getText().toString());

                    isDirty=false;
                    posInputBarang = i; namaInputBarang=sNamaBarang; satuanInputBarang=sSatuan;
                    // tampilkan input barang
                    Intent inputintent = new Intent(getActivity(), InputBarang.class);
                    inputintent.putExtra("namabarang", sNamaBarang);
                    inputintent.putExtra("satuan", sSatuan);
                    startActivityForResult(inputintent, UBAHBARANG);
                }
            }
        });
        // A long press enters delete mode and selects the pressed row. Returning true consumes the
        // event, so the ordinary item click does not also fire.
        lstDaftar.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                if (!bModeHapus) {
                    // masuk ke mode hapus
                    bModeHapus = true;
                    // bPauseCloud is set to match delete mode here, on cancel, and after the
                    // delete task finishes.
                    MainActivity.bPauseCloud = bModeHapus;
                    tampilPanelHapus(bModeHapus);
                    // toggle
                    togglePilihHapus(i);
                }
                return true;
            }
        });


        // Infinite scrolling: onScroll records the visible window, and isScrollCompleted loads the
        // next page once scrolling stops with the last row in view. Example: 21 rows with
        // firstVisible 13 and 8 visible give 21 - 13 == 8, so page halaman+1 is read unless a load
        // is running or halaman is -1.
        lstDaftar.setOnScrollListener(new AbsListView.OnScrollListener() {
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
            }

            private void isScrollCompleted() {
                if ( (((this.totalItem - this.currentFirstVisibleItem) == this.currentVisibleItemCount)) && (this.currentScrollState == SCROLL_STATE_IDLE) )
                {
                    // isLoading blocks overlapping loads while BacaData runs, and halaman != -1
                    // blocks requests past the last page.
                    if ( (this.currentFirstVisibleItem + this.currentVisibleItemCount == this.totalItem) && (!isLoading) && (halaman!=-1) ) {
                        isLoading = true;
                        halaman += 1;
                        BacaData();
                    }
                }
            }
        });


        imgBatal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bModeHapus = false;
                MainActivity.bPauseCloud = bModeHapus;
                tampilPanelHapus(bModeHapus);
            }
        });
        imgHapus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A non-empty Passwd setting makes deletion ask for the password first, and only a
                // nonzero iRetval from the prompt leads on to the confirmation. An empty setting
                // goes straight to it.
                final String pPasswd = Utils.BacaSetting(getActivity(),"Passwd");
                if (pPasswd.isEmpty()) {
                    konfirmasiHapus();
                } else {
                    Utils.TanyaPasswd(getActivity(), getResources().getString(R.string.password_popup_hapusbarang), new Utils.ListenerPasswd() {
                        @Override
                        public void onReturnValue(int iRetval) {
                            if (iRetval!=0) {
                                konfirmasiHapus();
                            }
                        }
                    });
                }
            }
        });
        imgCheckAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePilihHapusSemua();
            }
        });

        // Logging out clears LOGIN_PIN, opens PINLogin and finishes the host activity, so that
        // activity is not left on the back stack.
        imgLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GlobalVars.LOGIN_PIN = false;
                Intent intent = new Intent(getActivity(), PINLogin.class);
                startActivity(intent);

                getActivity().finish();
            }
        });



        // The sync hint needs a username, PREF_JANGANTAMPILHINTSYNCITEM reading false, and
        // MainActivity.bTampilHintSyncItem true. Clearing that flag keeps the hint from showing
        // again while it stays false.
        if (!GlobalVars.SETTING_USERNAME.isEmpty() && !Utils.bacaPreferences(getActivity(), GlobalVars.PREF_JANGANTAMPILHINTSYNCITEM) && MainActivity.bTampilHintSyncItem) {
            Utils.PopupHintSyncItem(getActivity());
            MainActivity.bTampilHintSyncItem=false;
        }

        Utils.PerbaikiItemDobel(getActivity());

        return rootView;
    }


    /**
     * Binding is by position: fields[i] fills the view views[i], and Inisial appears twice so that
     * lblInisial and lblInisialMP get the same text. Both arrays must keep the same length and
     * order, because getView walks them with one counter.
     */
    private void setListView() {
        adapter = new BarangAdapter(DaftarBarang.this, arrList, R.layout.listview_barang,
                new String[]{FIELD_NAMABARANG, FIELD_INISIAL, FIELD_INISIAL, FIELD_SATUAN, FIELD_LABELHARGASATUANDISKON, FIELD_HARGASATUAN,
                        FIELD_DISKON, FIELD_STOK, FIELD_TERJUAL, FIELD_SATUANTERJUAL, FIELD_PEMASOK, FIELD_OMZET, FIELD_MODAL, FIELD_LABA,
                        FIELD_NETMODALLABA, FIELD_TIPE, FIELD_FLAGHAPUS, FIELD_ADA_TOPED, FIELD_ADA_SHOPEE, FIELD_ADA_BLIBLI, FIELD_ADA_LAZADA, FIELD_ADA_BL},
                new int[]{R.id.lblNamaBarang, R.id.lblInisial, R.id.lblInisialMP, R.id.lblSatuan, R.id.lblLabelHargaSatuanDiskon, R.id.lblHargaSatuan,
                        R.id.lblDiskon, R.id.lblStok, R.id.lblTerjual, R.id.lblSatuanTerjual, R.id.lblPemasok, R.id.lblOmzet, R.id.lblModal, R.id.lblLaba,
                        R.id.lblNetModalLaba, R.id.lblTipe, R.id.lblHapus, R.id.lblAdaToped, R.id.lblAdaShopee, R.id.lblAdaBlibli,
                        R.id.lblAdaLazada, R.id.lblAdaBL});
        lstDaftar.setAdapter(adapter);
    }

    /**
     * Adapter over the shared arrList. getItem and getItemId return the position, so callers look
     * rows up in arrList by index.
     */
    private class BarangAdapter extends BaseAdapter {
        private ArrayList<HashMap<String, String>> lists;
        private String[] fields;
        private int[] views;
        private Fragment fragment;
        int layout;

        BarangAdapter (Fragment fragment, ArrayList<HashMap<String, String>> lists,
                       int layout, String [] fields, int[] views) {
            this.fragment = fragment;
            this.layout = layout;
            this.lists = lists;
            this.fields = fields;
            this.views = views;
        }
        @Override
        public int getCount() {
            return lists.size();
        }
        @Override
        public Object getItem(int position) {
            return position;
        }
        @Override
        public long getItemId(int position) {
            return position;
        }
        /**
         * Row views are recycled, so any view that one row hides may need showing for the next.
         * The branches therefore set visibility explicitly, keyed by which field is being bound.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater)
                    getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (convertView == null) convertView = inflater.inflate(layout, null);
            HashMap<String, String> map = new HashMap<String, String>();
            map = lists.get(position);
            for(int i = 0; i<views.length; i++){
                TextView textView = (TextView) convertView.findViewById(views[i]);
                // Any exception from the lookup or setText is ignored, so the loop moves on to the
                // next field.
                try {
                    textView.setText(map.get(fields[i]));
                } catch (Exception ex) {}

                // Tipe decides the stock area: BRG shows stock and unit, while JAS and NON hide
                // both and replace the stock label with fixed text.
                if (fields[i].equals(FIELD_TIPE)) {
                    String sTipe = map.get(fields[i]);
                    if (sTipe.equals("BRG")) {
                        ((TextView) convertView.findViewById(R.id.lblLabelStok)).setText(getResources().getString(R.string.label_stok));
                        ((TextView) convertView.findViewById(R.id.lblStok)).setVisibility(View.VISIBLE);
                        ((TextView) convertView.findViewById(R.id.lblSatuan)).setVisibility(View.VISIBLE);
                    }
                    else if (sTipe.equals("JAS")) {
                        ((TextView) convertView.findViewById(R.id.lblLabelStok)).setText("Item Jasa");
                        ((TextView) convertView.findViewById(R.id.lblStok)).setVisibility(View.GONE);
                        ((TextView) convertView.findViewById(R.id.lblSatuan)).setVisibility(View.GONE);
                    } else if (sTipe.equals("NON")) {
                        ((TextView) convertView.findViewById(R.id.lblLabelStok)).setText("Item Non");
                        ((TextView) convertView.findViewById(R.id.lblStok)).setVisibility(View.GONE);
                        ((TextView) convertView.findViewById(R.id.lblSatuan)).setVisibility(View.GONE);
                    }
                } else if (fields[i].equals(FIELD_PEMASOK)) {
                    // Supplier text shows only while filtering by a non-empty supplier, and it
                    // then replaces the plain value set earlier with a label prefix.
                    if (where_berdasarkanpemasok) {
                        if (where_pemasok.isEmpty()) {
                            textView.setVisibility(View.GONE);
                        } else {
                            textView.setText(getResources().getString(R.string.label_pemasok) + " " + map.get(fields[i]) );
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        textView.setVisibility(View.GONE);
                    }
                } else if (fields[i].equals(FIELD_TERJUAL)) {
                    // The sold quantity shows in the sales-sort or sale-date modes, but not on the
                    // placeholder row, whose Inisial is empty; where_modal on its own does not
                    // show it.
                    if (sortasc_terjual || sortdesc_terjual || where_berdasarkantanggalterjual) {
                        textView.setText(getResources().getString(R.string.label_terjual) + " " + map.get(fields[i]) );
                        if (map.get(FIELD_INISIAL).isEmpty()) {
                            textView.setVisibility( View.GONE );
                        } else {
                            textView.setVisibility( View.VISIBLE );
                        }
                    } else {
                        textView.setVisibility( View.GONE );
                    }
                } else if (fields[i].equals(FIELD_SATUANTERJUAL)) {
                    if (sortasc_terjual || sortdesc_terjual || where_berdasarkantanggalterjual) {
                        textView.setVisibility( View.VISIBLE );
                    } else {
                        textView.setVisibility( View.GONE );
                    }
                } else if (fields[i].equals(FIELD_NETMODALLABA)) {
                    // lblModal and its label are switched from the NetModalLaba entry. They appear
                    // with where_modal or the date filter, but never on the placeholder row.
                    if (where_modal || where_berdasarkantanggalterjual) {
                        if (map.get(FIELD_INISIAL).isEmpty()) {
                            ((TextView) convertView.findViewById(R.id.lblLabelModal)).setVisibility(View.GONE);
                            ((TextView) convertView.findViewById(R.id.lblModal)).setVisibility(View.GONE);
                        } else {
                            ((TextView) convertView.findViewById(R.id.lblLabelModal)).setVisibility(View.VISIBLE);
                            ((TextView) convertView.findViewById(R.id.lblModal)).setVisibility(View.VISIBLE);
                        }
                    } else {
                        ((TextView) convertView.findViewById(R.id.lblLabelModal)).setVisibility(View.GONE);
                        ((TextView) convertView.findViewById(R.id.lblModal)).setVisibility(View.GONE);
                    }
                } else if (fields[i].equals(FIELD_INISIAL)) {
                    // Both checkbox images are shown in delete mode, and the FlagHapus branch
                    // later in the same loop hides imgSelect for unselected rows. This depends on
                    // FlagHapus coming after Inisial in the fields array.
                    if (bModeHapus) {
                        ((ImageView) convertView.findViewById(R.id.imgUnselect)).setVisibility( View.VISIBLE );
                        ((ImageView) convertView.findViewById(R.id.imgSelect)).setVisibility( View.VISIBLE );
                    } else {
                        ((ImageView) convertView.findViewById(R.id.imgUnselect)).setVisibility( View.GONE );
                        ((ImageView) convertView.findViewById(R.id.imgSelect)).setVisibility( View.GONE );
                    }
                    // An empty Inisial marks the placeholder row: its initial, stock label and
                    // lblAt are hidden.
                    if (!map.get(fields[i]).isEmpty()) {
                        textView.setVisibility( View.VISIBLE );
                        ((TextView) convertView.findViewById(R.id.lblLabelStok)).setVisibility( View.VISIBLE );
                        ((TextView) convertView.findViewById(R.id.lblAt)).setVisibility( View.VISIBLE );
                    } else {
                        textView.setVisibility( View.GONE );
                        ((TextView) convertView.findViewById(R.id.lblLabelStok)).setVisibility( View.GONE );
                        ((TextView) convertView.findViewById(R.id.lblAt)).setVisibility( View.GONE );
                    }

                } else if (fields[i].equals(FIELD_FLAGHAPUS)) {
                    if (bModeHapus) {
                        // In delete mode '0' makes imgSelect INVISIBLE rather than GONE, so it
                        // keeps its space when toggled.
                        if (map.get(fields[i]).trim().equals("0")) {
                            ((ImageView) convertView.findViewById(R.id.imgSelect)).setVisibility( View.INVISIBLE );
                        } else {
                            ((ImageView) convertView.findViewById(R.id.imgSelect)).setVisibility( View.VISIBLE );
                        }
                    }
                } else if (fields[i].equals(FIELD_LABELHARGASATUANDISKON)) {
                    // The price label is hidden when bPernahKonekCLOUD is true and getHakAkses
                    // lacks HAKAKSES_PENJUALAN; this is the same rule the add button uses, with a
                    // different right.
                    boolean bBoleh = true;

                    if (MainActivity.bPernahKonekCLOUD) {
                        if (!MainActivity.getHakAkses.contains(GlobalVars.HAKAKSES_PENJUALAN)) {
                            bBoleh = false;
                        }
                    }
                    if (!bBoleh) {
                        ((TextView) convertView.findViewById(R.id.lblLabelHargaSatuanDiskon)).setVisibility(View.GONE);
                    } else {
                        ((TextView) convertView.findViewById(R.id.lblLabelHargaSatuanDiskon)).setVisibility(View.VISIBLE);
                    }

                } else if (fields[i].equals(FIELD_ADA_TOPED)) {
                    // A key's icons are changed only when MP_Aktif contains that key's constant
                    // wrapped in '|'. Then '1' shows the on icon and anything else shows the off
                    // icon, and INVISIBLE keeps the icon's slot either way. The next four branches
                    // follow the same rule.
                    if (GlobalVars.MP_Aktif.contains("|" + GlobalVars.MP_Toped + "|")) {
                        if (map.get(fields[i]).trim().equals("1")) {
                            ((ImageView) convertView.findViewById(R.id.iconToped)).setVisibility(View.VISIBLE);
                            ((ImageView) convertView.findViewById(R.id.iconTopedOff)).setVisibility(View.INVISIBLE);
                        } else {
                            ((ImageView) convertView.findViewById(R.id.iconToped)).setVisibility(View.INVISIBLE);
                            ((ImageView) convertView.findViewById(R.id.iconTopedOff)).setVisibility(View.VISIBLE);
                        }
                    }
                } else if (fields[i].equals(FIELD_ADA_SHOPEE)) {
                    if (GlobalVars.MP_Aktif.contains("|" + GlobalVars.MP_Shopee + "|")) {
                        if (map.get(fields[i]).trim().equals("1")) {
                            ((ImageView) convertView.findViewById(R.id.iconShopee)).setVisibility(View.VISIBLE);
                            ((ImageView) convertView.findViewById(R.id.iconShopeeOff)).setVisibility(View.INVISIBLE);
                        } else {
                            ((ImageView) convertView.findViewById(R.id.iconShopee)).setVisibility(View.INVISIBLE);
                            ((ImageView) convertView.findViewById(R.id.iconShopeeOff)).setVisibility(View.VISIBLE);
                        }
                    }
                } else if (fields[i].equals(FIELD_ADA_BLIBLI)) {
                    if (GlobalVars.MP_Aktif.contains("|" + GlobalVars.MP_Blibli + "|")) {
                        if (map.get(fields[i]).trim().equals("1")) {
                            ((ImageView) convertView.findViewById(R.id.iconBlibli)).setVisibility(View.VISIBLE);
                            ((ImageView) convertView.findViewById(R.id.iconBlibliOff)).setVisibility(View.INVISIBLE);
                        } else {
                            ((ImageView) convertView.findViewById(R.id.iconBlibli)).setVisibility(View.INVISIBLE);
                            ((ImageView) convertView.findViewById(R.id.iconBlibliOff)).setVisibility(View.VISIBLE);
                        }
                    }
                } else if (fields[i].equals(FIELD_ADA_LAZADA)) {
                    if (GlobalVars.MP_Aktif.contains("|" + GlobalVars.MP_Lazada + "|")) {
                        if (map.get(fields[i]).trim().equals("1")) {
                            ((ImageView) convertView.findViewById(R.id.iconLazada)).setVisibility(View.VISIBLE);
                            ((ImageView) convertView.findViewById(R.id.iconLazadaOff)).setVisibility(View.INVISIBLE);
                        } else {
                            ((ImageView) convertView.findViewById(R.id.iconLazada)).setVisibility(View.INVISIBLE);
                            ((ImageView) convertView.findViewById(R.id.iconLazadaOff)).setVisibility(View.VISIBLE);
                        }
                    }
                } else if (fields[i].equals(FIELD_ADA_BL)) {
                    if (GlobalVars.MP_Aktif.contains("|" + GlobalVars.MP_BL + "|")) {
                        if (map.get(fields[i]).trim().equals("1")) {
                            ((ImageView) convertView.findViewById(R.id.iconBL)).setVisibility(View.VISIBLE);
                            ((ImageView) convertView.findViewById(R.id.iconBLOff)).setVisibility(View.INVISIBLE);
                        } else {
                            ((ImageView) convertView.findViewById(R.id.iconBL)).setVisibility(View.INVISIBLE);
                            ((ImageView) convertView.findViewById(R.id.iconBLOff)).setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
            return convertView;
        }
    }


    /**
     * Rebuilds sWhere and sOrder from the static flags and resets sLimit. Each enabled text filter
     * adds one AND clause, so filters combine. Example: a name 'kopi' with stock-ready gives WHERE
     * NamaBarang<>'' AND NamaBarang LIKE '%kopi%' AND Stok>0 plus the JAS/NON exclusion, with the
     * value first passed through Utils.valid.
     */
    private void susunWhere() {
        // Rows with an empty name are always excluded, and starting with this condition lets every
        // later clause begin with AND.
        sWhere = " WHERE tbbarang.NamaBarang<>'' ";
        sOrder = " ";
        sLimit = " ";

        if (where_berdasarkannama && !where_nama.isEmpty()) {
            sWhere += " AND tbbarang.NamaBarang LIKE '%" + Utils.valid(where_nama) + "%' ";
        }
        if (where_berdasarkansatuan && !where_satuan.isEmpty()) {
            sWhere += " AND tbbarang.Satuan='" + Utils.valid(where_satuan) + "' ";
        }
        if (where_berdasarkanbarcode && !where_barcode.isEmpty()) {
            sWhere += " AND tbbarang.Barcode LIKE '%" + Utils.valid(where_barcode) + "%' ";
        }
        if (where_berdasarkancatatan && !where_catatan.isEmpty()) {
            // LIKE '%"Catatan":%value%' matches when the value appears anywhere after the first
            // '"Catatan":' in the _mp_ text.
            sWhere += " AND tbbarang._mp_ LIKE '%\"Catatan\":%" + Utils.valid(where_catatan) + "%' ";
        }
        if (where_berdasarkanpemasok && !where_pemasok.isEmpty()) {
            sWhere += " AND tbbarang.Pemasok='" + Utils.valid(where_pemasok) + "' ";
        }
        // Stock-ready and stock-empty each exclude JAS and NON items; with both set, the query
        // asks for Stok>0 AND Stok<=0, which no row meets.
        if (where_stokready) {
            sWhere += " AND tbbarang.Stok>0 AND (tbbarang.Tipe<>'JAS' AND tbbarang.Tipe<>'NON') ";
        }
        if (where_stokhabis) {
            sWhere += " AND tbbarang.Stok<=0 AND (tbbarang.Tipe<>'JAS' AND tbbarang.Tipe<>'NON') ";
        }
        if (where_last1000) {
            sLimit = " LIMIT 0," + GlobalVars.JumlahItemPerLoading + " ";
        }
        // Sorts by stock update date, then time, newest first, and, like the stock sorts, drops
        // JAS and NON items.
        if (sort_lastupdatestok) {
            sOrder = " ORDER BY tbbarang.TanggalStok DESC, tbbarang.WaktuStok DESC ";
            sWhere += " AND (tbbarang.Tipe<>'JAS' AND tbbarang.Tipe<>'NON') ";
        } else if (sortasc_nama) {
            sOrder = " ORDER BY tbbarang.NamaBarang ASC ";
        } else if (sortdesc_nama) {
            sOrder = " ORDER BY tbbarang.NamaBarang DESC ";
        } else if (sortasc_terjual) {
            sOrder = " ORDER BY tbbarang.Terjual ASC ";
        } else if (sortdesc_terjual) {
            sOrder = " ORDER BY tbbarang.Terjual DESC ";
        } else if (sortasc_stok) {
            sOrder = " ORDER BY tbbarang.Stok ASC ";
            sWhere += " AND (tbbarang.Tipe<>'JAS' AND tbbarang.Tipe<>'NON') ";
        } else if (sortdesc_stok) {
            sOrder = " ORDER BY tbbarang.Stok DESC ";
            sWhere += " AND (tbbarang.Tipe<>'JAS' AND tbbarang.Tipe<>'NON')  ";
        } else if (where_modal) {
            sOrder = " ORDER BY tbbarang.Modal ASC ";
        }
        // Name ascending is always the final tie-breaker, or the whole order when nothing else was
        // chosen. Example: sortdesc_stok gives ' ORDER BY tbbarang.Stok DESC , tbbarang.NamaBarang
        // ASC '.
        if (!sOrder.trim().isEmpty()) {
            sOrder += ", tbbarang.NamaBarang ASC ";
        } else {
            sOrder = " ORDER BY tbbarang.NamaBarang ASC ";
        }
    }

    /**
     * Handles the three request codes, and a cancelled result changes nothing. For the filter,
     * every flag is read back, with missing booleans defaulting to false, and the list reloads
     * from page 0. For an add or edit, the item is saved first; an add then reloads from the top,
     * while an edit queries just that item and replaces its row.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_CANCELED) {
            return;
        } else {
            if (requestCode==FILTERBARANG) {
                if (resultCode == Activity.RESULT_OK) {
                    where_berdasarkannama = data.getBooleanExtra("where_berdasarkannama",false);
                    where_nama = data.getStringExtra("where_nama");

                    where_berdasarkansatuan = data.getBooleanExtra("where_berdasarkansatuan",false);
                    where_satuan = data.getStringExtra("where_satuan");

                    where_berdasarkanbarcode = data.getBooleanExtra("where_berdasarkanbarcode",false);
                    where_barcode = data.getStringExtra("where_barcode");

                    where_berdasarkancatatan = data.getBooleanExtra("where_berdasarkancatatan",false);
                    where_catatan = data.getStringExtra("where_catatan");

                    where_berdasarkanpemasok = data.getBooleanExtra("where_berdasarkanpemasok",false);
                    where_pemasok = data.getStringExtra("where_pemasok");

                    where_berdasarkantanggalterjual = data.getBooleanExtra("where_berdasarkantanggalterjual",false);
                    where_tgldari = data.getStringExtra("where_tgldari");
                    where_tglsampai = data.getStringExtra("where_tglsampai");


                    where_modal = data.getBooleanExtra("where_modal",false);
                    where_last1000 = data.getBooleanExtra("where_last1000",false);

                    where_stokready = data.getBooleanExtra("where_stokready",false);
                    where_stokhabis = data.getBooleanExtra("where_stokhabis",false);

                    sort_lastupdatestok = data.getBooleanExtra("sort_lastupdatestok",false);

                    sortasc_nama = data.getBooleanExtra("sortasc_nama",false);
                    sortdesc_nama = data.getBooleanExtra("sortdesc_nama",false);

                    sortasc_terjual = data.getBooleanExtra("sortasc_terjual",false);
                    sortdesc_terjual = data.getBooleanExtra("sortdesc_terjual",false);

                    sortasc_stok = data.getBooleanExtra("sortasc_stok",false);
                    sortdesc_stok = data.getBooleanExtra("sortdesc_stok",false);

                    // Order matters: susunWhere rebuilds the SQL fragments from the new flags, and
                    // halaman=0 makes BacaData clear the list and rebuild it.
                    susunWhere();
                    halaman = 0;
                    BacaData();

                }
            } else if (requestCode==TAMBAHBARANG || requestCode==UBAHBARANG) {
                // On OK, the returned intent is saved through Utils.SimpanBarang before either
                // branch queries, so both branches read the stored row.
                if (resultCode == Activity.RESULT_OK) {

                    // simpan dulu lalu proses
                    Utils.SimpanBarang(data, getActivity());


                    if (requestCode==TAMBAHBARANG) {
                        // The add branch does not patch a row: it clears the list, reloads page 0,
                        // then scrolls to the top, overriding the position BacaData just restored.
                        posInputBarang = -99; namaInputBarang=""; satuanInputBarang="";
                        halaman = 0;
                        arrList.clear();
                        BacaData();
                        lstDaftar.setSelectionFromTop(0, 0);
                        Log.e("onActivityResult_BRG","-1");

                    } else if (requestCode == UBAHBARANG) {

                        // ubah arrList
                        namaInputBarang = data.getStringExtra("input_namabarang");
                        // The lookup uses the name and unit returned by the editor, not those read
                        // from the tapped row, so an item whose key changed is still found.
                        satuanInputBarang = data.getStringExtra("input_satuan");
                        // This local sQuery shadows the field, which is why ketSummary is given
                        // this.sQuery, the list query, rather than this one-item query.
                        String sQuery;

                        DBHelper dbhelper = new DBHelper(getContext(), GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
                        SQLiteDatabase db = dbhelper.getWritableDatabase();
                        Cursor c = null;
                        double laba=0, modal=0, jual=0, qty=0;
                        String sWhereCabang = "";
                        if (!GlobalVars.SETTING_KODECABANG.isEmpty()) {
                            sWhereCabang = " AND tbbarangvarian.KodeCabang='" + Utils.valid(GlobalVars.SETTING_KODECABANG) + "' ";
                        }
                        // The sales columns are added under the same four flags BacaData uses, so
                        // the rebuilt map has the same keys as the rows around it.
                        if (!sortasc_terjual && !sortdesc_terjual && !where_modal && !where_berdasarkantanggalterjual) {
                            sQuery = "SELECT tbbarang.*, IFNULL(MIN(tbhargagrosir.HargaSatuan),0) MinHargaGrosir, IFNULL(MAX(tbhargagrosir.HargaSatuan),0) MaxHargaGrosir, " +
                                    "                    IFNULL(MIN(tbbarangvarian.HargaSatuan),0) MinHargaVarian, IFNULL(MAX(tbbarangvarian.HargaSatuan),0) MaxHargaVarian " +
                                    "FROM tbbarang " +
                                    "              LEFT JOIN tbhargagrosir ON tbbarang.NamaBarang=tbhargagrosir.NamaBarang AND tbbarang.Satuan=tbhargagrosir.Satuan " +
                                    "              LEFT JOIN tbbarangvarian ON tbbarang.NamaBarang=tbbarangvarian.NamaBarang AND tbbarang.Satuan=tbbarangvarian.Satuan " +
                                    sWhereCabang +
                                    "WHERE tbbarang.NamaBarang='" + Utils.valid(namaInputBarang) + "'  " +
                                    " AND tbbarang.Satuan='" + Utils.valid(satuanInputBarang) + "' " +
                                    "GROUP BY tbbarang.NamaBarang, tbbarang.Satuan ";
                        } else {
                            sQuery="SELECT tbbarang.*, IFNULL(SUM(tbjualitem.QtyK),0) Terjual, IFNULL(SUM(tbjualitem.JumlahHargaNET),0) Omzet, " +
                                    "        IFNULL(MIN(tbhargagrosir.HargaSatuan),0) MinHargaGrosir, IFNULL(MAX(tbhargagrosir.HargaSatuan),0) MaxHargaGrosir, " +
                                    "        IFNULL(MIN(tbbarangvarian.HargaSatuan),0) MinHargaVarian, IFNULL(MAX(tbbarangvarian.HargaSatuan),0) MaxHargaVarian " +
                                    " FROM tbbarang LEFT JOIN tbjualitem ON tbbarang.NamaBarang=tbjualitem.NamaBarang AND tbbarang.Satuan=tbjualitem.SatuanK " +
                                    "               LEFT JOIN tbhargagrosir ON tbbarang.NamaBarang=tbhargagrosir.NamaBarang AND tbbarang.Satuan=tbhargagrosir.Satuan " +
                                    "               LEFT JOIN tbbarangvarian ON tbbarang.NamaBarang=tbbarangvarian.NamaBarang AND tbbarang.Satuan=tbbarangvarian.Satuan " +
                                    sWhereCabang +
                                    "WHERE tbbarang.NamaBarang='" + Utils.valid(namaInputBarang) + "'  " +
                                    " AND tbbarang.Satuan='" + Utils.valid(satuanInputBarang) + "' " +
                                    "GROUP BY tbbarang.NamaBarang, tbbarang.Satuan ";
                        }

                        // summary (total modal laba) dari query daftar
                        ketSummary(this.sQuery.replace("#LIMIT#",sLimit));

                        c = db.rawQuery(sQuery, null);
                        if (c != null && c.moveToFirst()) {
                            String sNamaBarang = c.getString(c.getColumnIndexOrThrow(FIELD_NAMABARANG));
                            String sInisial = Utils.getInisial(sNamaBarang);
                            String sSatuan = c.getString(c.getColumnIndexOrThrow(FIELD_SATUAN));

                            Double dHargaSatuan = c.getDouble(c.getColumnIndexOrThrow(FIELD_HARGASATUAN));
                            String sDiskon = c.getString(c.getColumnIndexOrThrow(FIELD_DISKON));
                            String sLabelHargaSatuanDiskon = "";

                            Double dStok = c.getDouble(c.getColumnIndexOrThrow(FIELD_STOK));

                            String sPemasok = c.getString(c.getColumnIndexOrThrow(FIELD_PEMASOK));
                            String sTipe = c.getString(c.getColumnIndexOrThrow(FIELD_TIPE));

                            // These amounts are added on top of the totals left by the last
                            // BacaData.
                            if (sortasc_terjual || sortdesc_terjual || where_modal || where_berdasarkantanggalterjual) {
                                qty = c.getDouble(c.getColumnIndexOrThrow(FIELD_TERJUAL));
                                jual = c.getDouble(c.getColumnIndexOrThrow(FIELD_OMZET));

                                modal = c.getDouble(c.getColumnIndexOrThrow(FIELD_MODAL));
                                double dModal = qty * modal;
                                laba = jual-dModal;

                                totaljualnet += jual;
                                totalmodal += dModal;
                                totallaba += laba;

                            }

                            Double dMinHargaGrosir = c.getDouble(c.getColumnIndexOrThrow(FIELD_MINHARGAGROSIR));
                            Double dMaxHargaGrosir = c.getDouble(c.getColumnIndexOrThrow(FIELD_MAXHARGAGROSIR));
                            String sLabelHargaGrosir = "";
                            if (dMinHargaGrosir + dMaxHargaGrosir != 0) {
                                if (dHargaSatuan > dMaxHargaGrosir) dMaxHargaGrosir = dHargaSatuan;
                                sLabelHargaGrosir = Utils.formatCurHargaSatuan(dMinHargaGrosir) + " - " +
                                        Utils.formatCurHargaSatuan(dMaxHargaGrosir) ;
                            }


                            // Unlike BacaData, this path reads the variant range without checking
                            // SETTINGLAIN_FITURVARIAN.
                            Double dMinHargaVarian = c.getDouble(c.getColumnIndexOrThrow(FIELD_MINHARGAVARIAN));
                            Double dMaxHargaVarian = c.getDouble(c.getColumnIndexOrThrow(FIELD_MAXHARGAVARIAN));
                            String sLabelHargaVarian = "";
                            if (dMinHargaVarian + dMaxHargaVarian != 0) {
                                if (dHargaSatuan > dMaxHargaVarian) dMaxHargaVarian = dHargaSatuan;
                                // equals compares the Double values, so an equal minimum and
                                // maximum print one price: min 5000 and max 5000 give a single
                                // formatted 5000, while HargaSatuan 7000 would raise the top and
                                // give '5000 - 7000'.
                                sLabelHargaVarian = Utils.formatCurHargaSatuan(dMinHargaVarian) +
                                        ((dMaxHargaVarian.equals(dMinHargaVarian)) ? "" : " - " + Utils.formatCurHargaSatuan(dMaxHargaVarian) );
                            }


                            boolean AdaToped = c.getString(c.getColumnIndexOrThrow(FIELD_MP)).contains("\"Toped\":{\"IDProduk\":");
                            boolean AdaShopee = c.getString(c.getColumnIndexOrThrow(FIELD_MP)).contains("\"Shopee\":{\"IDProduk\":");
                            boolean AdaBlibli = c.getString(c.getColumnIndexOrThrow(FIELD_MP)).contains("\"Blibli\":{\"IDProduk\":");

                            boolean AdaLazada = c.getString(c.getColumnIndexOrThrow(FIELD_MP)).contains("\"Lazada\":{\"IDProduk\":");
                            boolean AdaBL = c.getString(c.getColumnIndexOrThrow(FIELD_MP)).contains("\"BL\":{\"IDProduk\":");


                            //buat HashMap untuk disimpan pada list
                            HashMap<String, String> hm = new HashMap<String, String>();
                            hm.put(FIELD_NAMABARANG, "" + sNamaBarang);
                            hm.put(FIELD_INISIAL, "" + sInisial);
                            hm.put(FIELD_SATUAN, "" + sSatuan);
                            if (sLabelHargaGrosir.isEmpty()) {
                                if (sLabelHargaVarian.isEmpty()) {
                                    if (!sDiskon.trim().isEmpty()) sDiskon = " " + getResources().getString(R.string.label_disc) + " " + sDiskon;
                                    sLabelHargaSatuanDiskon = Utils.formatCur(dHargaSatuan) + sDiskon;

                                    hm.put(FIELD_LABELHARGASATUANDISKON, sLabelHargaSatuanDiskon);
                                    hm.put(FIELD_HARGASATUAN, Utils.formatCur(dHargaSatuan));
                                    hm.put(FIELD_DISKON, "" + sDiskon);
                                } else {
                                    sLabelHargaSatuanDiskon = sLabelHargaVarian;
                                    hm.put(FIELD_LABELHARGASATUANDISKON, sLabelHargaSatuanDiskon);
                                    hm.put(FIELD_HARGASATUAN, sLabelHargaSatuanDiskon);
                                    hm.put(FIELD_DISKON, "");
                                }
                            } else {
                                sLabelHargaSatuanDiskon = sLabelHargaGrosir;
                                hm.put(FIELD_LABELHARGASATUANDISKON, sLabelHargaSatuanDiskon);
                                hm.put(FIELD_HARGASATUAN, sLabelHargaSatuanDiskon);
                                hm.put(FIELD_DISKON, "");
                            }
                            hm.put(FIELD_STOK, Utils.formatQty(dStok));

                            hm.put(FIELD_SATUANTERJUAL, "" + sSatuan);

                            hm.put(FIELD_PEMASOK, "" + sPemasok);
                            if (sortasc_terjual || sortdesc_terjual || where_modal || where_berdasarkantanggalterjual){
                                hm.put(FIELD_TERJUAL, Utils.formatQty(qty));
                                hm.put(FIELD_OMZET, Utils.formatCur(jual));
                                hm.put(FIELD_MODAL, Utils.formatCur(modal));
                                hm.put(FIELD_LABA, Utils.formatCur(laba));

                                if (where_modal) {
                                    hm.put(FIELD_NETMODALLABA, getResources().getString(R.string.label_net) + " " + Utils.formatCur(jual) + " "+
                                            getResources().getString(R.string.label_modal) + " "+ Utils.formatCur(jual-laba) + " "+
                                            getResources().getString(R.string.label_laba) + " "+ Utils.formatCur(laba)
                                    );
                                } else {
                                    hm.put(FIELD_NETMODALLABA, getResources().getString(R.string.label_total) + " "+ Utils.formatCur(jual) );

                                }
                            }
                            hm.put(FIELD_TIPE, "" + sTipe);
                            hm.put(FIELD_FLAGHAPUS, "0");

                            hm.put(FIELD_ADA_TOPED, (AdaToped ? "1" : "0"));
                            hm.put(FIELD_ADA_SHOPEE, (AdaShopee ? "1" : "0"));
                            hm.put(FIELD_ADA_BLIBLI, (AdaBlibli ? "1" : "0"));

                            hm.put(FIELD_ADA_LAZADA, (AdaLazada ? "1" : "0"));
                            hm.put(FIELD_ADA_BL, (AdaBL ? "1" : "0"));



                            //tambahkan HashMap ke ArrayList
                            arrList.set(posInputBarang, hm);
                            // The row at posInputBarang is replaced in place, so it keeps its list
                            // position even when its new values would sort it elsewhere, and its
                            // FlagHapus restarts at '0'.
                            adapter.notifyDataSetChanged();
                        }
                        if (c!=null) c.close();

                        // Returns to the no-edit state whether or not the item was found.
                        posInputBarang=-99; namaInputBarang=""; satuanInputBarang="";
                        Log.e("onActivityResult_BRG",">=0");

                    }

                }
            }

        }

    }

    /**
     * Refreshes after returning from other screens, driven by static flags. isDirty reloads page 0
     * and scrolls to the top. Otherwise isRepairStok re-reads just Stok, and isUbahHargaGrosir or
     * isUbahVarian re-read the price labels, each patching the row at posInputBarang. A username
     * change, checked last, clears the list and reloads in every case.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (isDirty) {
            isDirty=false;
            halaman=0;
            BacaData();
            Log.e("RESUME_BRG","INPUT_BELI");
            lstDaftar.setSelectionFromTop(0, 0);

        } else {
            if (isRepairStok) {
                isRepairStok=false;
                // update Daftar Barang (ListView)
                DBHelper dbhelper;
                SQLiteDatabase db;
                Cursor c;
                dbhelper = new DBHelper(getContext(), GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
                db = dbhelper.getWritableDatabase();

                // Only the stock text changes: the map from arrList is edited in place, so the set
                // call stores the same object back before the adapter is notified.
                c = db.rawQuery("SELECT Stok FROM tbbarang WHERE NamaBarang='" + Utils.valid(namaInputBarang) +
                        "'   AND Satuan='" + Utils.valid(satuanInputBarang) + "'", null);
                if (c != null && c.moveToFirst()) {

                    Double dStok = c.getDouble(c.getColumnIndexOrThrow(FIELD_STOK));
                    HashMap<String, String> hm = new HashMap<String, String>();
                    hm = arrList.get(posInputBarang);
                    hm.put(FIELD_STOK, Utils.formatQty(dStok));
                    arrList.set(posInputBarang, hm);
                    adapter.notifyDataSetChanged();
                }
                if (c!=null) c.close();
            }

            //perubahan data karena update harga grosir atau varian
            try {
                // Any exception in this refresh, such as an index that no longer fits arrList, is
                // ignored.
                if (isUbahHargaGrosir || isUbahVarian) {
                    isUbahHargaGrosir = false;
                    isUbahVarian = false;

                    // update Daftar Barang (ListView)
                    DBHelper dbhelper;
                    SQLiteDatabase db;
                    Cursor c;
                    dbhelper = new DBHelper(getContext(), GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
                    db = dbhelper.getWritableDatabase();

                    String sWhereCabang = "";
                    if (!GlobalVars.SETTING_KODECABANG.isEmpty()) {
                        sWhereCabang = " AND tbbarangvarian.KodeCabang='" + Utils.valid(GlobalVars.SETTING_KODECABANG) + "' ";
                    }

                    String sQuery = "SELECT tbbarang.*, IFNULL(MIN(tbhargagrosir.HargaSatuan),0) MinHargaGrosir, IFNULL(MAX(tbhargagrosir.HargaSatuan),0) MaxHargaGrosir, " +
                            "                    IFNULL(MIN(tbbarangvarian.HargaSatuan),0) MinHargaVarian, IFNULL(MAX(tbbarangvarian.HargaSatuan),0) MaxHargaVarian " +
                            " FROM tbbarang LEFT JOIN tbhargagrosir ON tbbarang.NamaBarang=tbhargagrosir.NamaBarang AND tbbarang.Satuan=tbhargagrosir.Satuan " +
                            "               LEFT JOIN tbbarangvarian ON tbbarang.NamaBarang=tbbarangvarian.NamaBarang AND tbbarang.Satuan=tbbarangvarian.Satuan " +  sWhereCabang +
                            " WHERE tbbarang.NamaBarang='" + Utils.valid(namaInputBarang) + "'  " +
                            " AND tbbarang.Satuan='" + Utils.valid(satuanInputBarang) + "' " +
                            " GROUP BY tbbarang.NamaBarang, tbbarang.Satuan ";

                    c = db.rawQuery(sQuery, null);
                    if (c != null && c.moveToFirst()) {
                        Double dStok = c.getDouble(c.getColumnIndexOrThrow(FIELD_STOK));

                        Double dHargaSatuan = c.getDouble(c.getColumnIndexOrThrow(FIELD_HARGASATUAN));
                        String sDiskon = c.getString(c.getColumnIndexOrThrow(FIELD_DISKON));
                        String sLabelHargaSatuanDiskon = "";

                        Double dMinHargaGrosir = c.getDouble(c.getColumnIndexOrThrow(FIELD_MINHARGAGROSIR));
                        Double dMaxHargaGrosir = c.getDouble(c.getColumnIndexOrThrow(FIELD_MAXHARGAGROSIR));
                        String sLabelHargaGrosir = "";
                        if (dMinHargaGrosir + dMaxHargaGrosir != 0) {
                            if (dHargaSatuan > dMaxHargaGrosir) dMaxHargaGrosir = dHargaSatuan;
                            sLabelHargaGrosir = Utils.formatCurHargaSatuan(dMinHargaGrosir) + " - " +
                                    Utils.formatCurHargaSatuan(dMaxHargaGrosir) ;
                        }

                        Double dMinHargaVarian = c.getDouble(c.getColumnIndexOrThrow(FIELD_MINHARGAVARIAN));
                        Double dMaxHargaVarian = c.getDouble(c.getColumnIndexOrThrow(FIELD_MAXHARGAVARIAN));
                        String sLabelHargaVarian = "";
                        // Here the variant range requires SETTINGLAIN_FITURVARIAN, as in BacaData.
                        if (GlobalVars.SETTINGLAIN_FITURVARIAN && (dMinHargaVarian + dMaxHargaVarian != 0)) {
                            if (dHargaSatuan > dMaxHargaVarian) dMaxHargaVarian = dHargaSatuan;
                            sLabelHargaVarian = Utils.formatCurHargaSatuan(dMinHargaVarian) +
                                    ((dMaxHargaVarian.equals(dMinHargaVarian)) ? "" : " - " + Utils.formatCurHargaSatuan(dMaxHargaVarian) );
                        }


                        //buat HashMap untuk disimpan pada list
                        HashMap<String, String> hm = new HashMap<String, String>();
                        // The existing map is updated in place, so its sales figures, marketplace
                        // flags and FlagHapus are kept; only the price keys and Stok change.
                        hm = arrList.get(posInputBarang);

                        if (sLabelHargaGrosir.isEmpty()) {
                            if (sLabelHargaVarian.isEmpty()) {
                                if (!sDiskon.trim().isEmpty()) sDiskon = " " + getResources().getString(R.string.label_disc) + " " + sDiskon;
                                sLabelHargaSatuanDiskon = Utils.formatCur(dHargaSatuan) + sDiskon;

                                hm.put(FIELD_LABELHARGASATUANDISKON, sLabelHargaSatuanDiskon);
                                hm.put(FIELD_HARGASATUAN, Utils.formatCur(dHargaSatuan));
                                hm.put(FIELD_DISKON, "" + sDiskon);
                            } else {
                                sLabelHargaSatuanDiskon = sLabelHargaVarian;
                                hm.put(FIELD_LABELHARGASATUANDISKON, sLabelHargaSatuanDiskon);
                                hm.put(FIELD_HARGASATUAN, sLabelHargaSatuanDiskon);
                                hm.put(FIELD_DISKON, "");
                            }
                        } else {
                            sLabelHargaSatuanDiskon = sLabelHargaGrosir;
                            hm.put(FIELD_LABELHARGASATUANDISKON, sLabelHargaSatuanDiskon);
                            hm.put(FIELD_HARGASATUAN, sLabelHargaSatuanDiskon);
                            hm.put(FIELD_DISKON, "");
                        }
                        hm.put(FIELD_STOK, Utils.formatQty(dStok));


                        arrList.set(posInputBarang, hm);
                        adapter.notifyDataSetChanged();
                    }
                    if (c!=null) c.close();
                }
            } catch (Exception ex) {}
        }

        // bRefreshKarenaUbahUsername forces a full reload with arrList cleared first, even when an
        // earlier branch of onResume has already refreshed something.
        if (MainActivity.bRefreshKarenaUbahUsername) {
            MainActivity.bRefreshKarenaUbahUsername=false;
            halaman=0;
            arrList.clear();
            BacaData();
            Log.e("RESUME_BRG","UBAH_USERNAME");
            lstDaftar.setSelectionFromTop(0, 0);
        }

    }


    /**
     * Sets the summary label and then, in every case, the filter label through ketFilter. The
     * summary appears only for where_modal or the date filter: pQuery is wrapped as tbt and
     * counted and summed, and its LIMIT bounds the rows it covers. Example: rows with Terjual 3,
     * Modal 1000, Omzet 4000 and Terjual 1, Modal 500, Omzet 800 give 2 kinds, net 4800, cost 3500
     * and profit 1300.
     */
    private void ketSummary(String pQuery) {

        if (bBelumAdaBarang) {
            lblSummary.setVisibility(View.GONE);
            ketFilter();
        } else {

            if (where_modal || where_berdasarkantanggalterjual) {
                double dModal=0;
                double dJual=0;

                DBHelper dbhelper = new DBHelper(getContext(), GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
                SQLiteDatabase db = dbhelper.getWritableDatabase();
                Cursor c = null;
                String sQuery="SELECT COUNT(tbt.NamaBarang) Jenis, IFNULL(SUM(tbt.Terjual*tbt.Modal),0) Modal, IFNULL(SUM(tbt.Terjual),0) Terjual, IFNULL(SUM(tbt.Omzet),0) Omzet " +
                        "FROM (" +
                        pQuery +
                        ") tbt";


                c = db.rawQuery(sQuery, null);
                int iJenis=0;
                if (c != null && c.moveToFirst()) {
                    iJenis = c.getInt(c.getColumnIndexOrThrow("Jenis"));
                    dModal = c.getDouble(c.getColumnIndexOrThrow("Modal"));
                    dJual = c.getDouble(c.getColumnIndexOrThrow("Omzet"));
                }
                if (c!=null) c.close();

                double dLaba = dJual - dModal;
                String sLabelJenis = getResources().getString(R.string.label_jenis);
                // In English, a count of 0 or 1 removes every 's' from the label_jenis text.
                if (getResources().getString(R.string.bahasa).equals("English") && iJenis<=1) {
                    sLabelJenis = sLabelJenis.replace("s","");
                }

                String sLabel = getResources().getString(R.string.label_net) + " " + Utils.formatCur(dJual) + " " +
                getResources().getString(R.string.label_dari_k) + " " +iJenis+ " " + sLabelJenis + ".";
                // Cost and profit are appended only with where_modal; the date filter alone shows
                // just the net amount and the count.
                if (where_modal) {
                    sLabel += " " + getResources().getString(R.string.label_modal) + " " + Utils.formatCur(dModal) +
                            " " + getResources().getString(R.string.label_laba) + " " + Utils.formatCur(dLaba) + ".";
                }
                lblSummary.setText(sLabel);
                lblSummary.setVisibility(View.VISIBLE);
            } else {
                lblSummary.setVisibility(View.GONE);
            }
            ketFilter();
        }

    }

    /**
     * With no items at all, the label says so and the filter and sort flags are reset along with
     * the name, unit, supplier and date values, so the next susunWhere starts unfiltered; the
     * barcode and note strings are kept. Otherwise a sentence is built from the active filters in
     * a fixed order.
     */
    private void ketFilter() {
        if (bBelumAdaBarang) {
            lblFilter.setText(getResources().getString(R.string.ket_belumadabarang));

            where_berdasarkannama=false;
            where_berdasarkansatuan=false;
            where_berdasarkanbarcode=false;
            where_berdasarkancatatan=false;
            where_berdasarkanpemasok=false;

            where_nama="";
            where_satuan="";
            where_pemasok="";

            where_berdasarkantanggalterjual=false;
            where_tgldari="";
            where_tglsampai="";

            where_modal=false;

            where_stokready=false;
            where_stokhabis=false;
            where_last1000=false;
            sort_lastupdatestok=false;

            sortasc_nama=false;
            sortdesc_nama=false;

            sortasc_terjual=false;
            sortdesc_terjual=false;

            sortasc_stok=false;
            sortdesc_stok=false;


        } else {
            String sLabel="";

            if (where_last1000) {
                // The last-items wording has ' maks ' removed, and when the language is not
                // English, ' max ' as well.
                sLabel = getResources().getString(R.string.label_berdasarkan_last1000barang).replace(" maks ", " ");
                if (!getResources().getString(R.string.bahasa).equals("English")) {
                    sLabel = sLabel.replace(" max ", " ");
                }
            } else {
                sLabel = getResources().getString(R.string.label_semuabarang);
            }
            sLabel += " ";

            if (where_berdasarkannama) {
                sLabel += getResources().getString(R.string.label_bernama) + " '" + where_nama + "' ";
            }
            // The conjunction between name and unit is added only when both filters are on and
            // both values are non-empty.
            if (where_berdasarkannama && where_berdasarkansatuan && !where_nama.isEmpty() && !where_satuan.isEmpty()) {
                sLabel += " " + getResources().getString(R.string.label_dan) + " ";
            }
            if (where_berdasarkansatuan) {
                sLabel += getResources().getString(R.string.label_bersatuan) + " '" + where_satuan + "' ";
            }
            if (where_berdasarkanbarcode) {
                sLabel += getResources().getString(R.string.label_barcode) + " '" + where_barcode + "' ";
            }
            if (where_berdasarkancatatan) {
                sLabel += getResources().getString(R.string.label_catatan).toLowerCase() + " '" + where_catatan + "' ";
            }
            if (where_berdasarkanpemasok) {
                sLabel += getResources().getString(R.string.label_berpemasok) + " " + where_pemasok + " ";
            }
            if (where_berdasarkantanggalterjual) {
                sLabel += getResources().getString(R.string.label_yang) + " " +
                        getResources().getString(R.string.label_bertanggalterjual) + " " +
                        where_tgldari + " " + getResources().getString(R.string.label_sd) + " " +
                        where_tglsampai + " ";
            }

            // A stock condition follows a date clause with label_dan, and otherwise starts with
            // label_yang.
            if (where_stokready) {
                if (where_berdasarkantanggalterjual) {
                    sLabel += getResources().getString(R.string.label_dan) + " ";
                } else {
                    sLabel += getResources().getString(R.string.label_yang) + " ";
                }
                sLabel += getResources().getString(R.string.label_stoktersedia);
            }
            if (where_stokhabis) {
                if (where_berdasarkantanggalterjual) {
                    sLabel += getResources().getString(R.string.label_dan) + " ";
                } else {
                    sLabel += getResources().getString(R.string.label_yang) + " ";
                }
                sLabel += getResources().getString(R.string.label_stokhabis);
            }

            // The trailing space is trimmed before the closing period is added.
            lblFilter.setText(sLabel.trim() + ".");

        }
    }

    /**
     * Shows or hides the delete panel. Leaving delete mode clears every FlagHapus, and both
     * directions set jumPilih to 0. On entry it saves MainActivity's cloudStatus and sets
     * CLOUD_STATUS_NONE; on exit it restores the saved value unless that value is 0. The host must
     * be MainActivity for the cast to succeed.
     */
    private void tampilPanelHapus(boolean bAktif) {
        if (!bAktif) {
                for (int i = 0; i < arrList.size(); i++) {
                    arrList.get(i).put(FIELD_FLAGHAPUS, "0");
                }
        }
        jumPilih = 0;

        panelHapus.setVisibility( (bAktif ? View.VISIBLE : View.INVISIBLE) );
        // With an empty list there is nothing to redraw, so notifyDataSetChanged is skipped.
        if (arrList.size()>0) {
            adapter.notifyDataSetChanged();
        }

        MainActivity mainActivity = (MainActivity) getActivity();
        if (bAktif) {
            mainActivity.prevCloudStatus = mainActivity.cloudStatus;
            mainActivity.setCloudStatus(mainActivity.CLOUD_STATUS_NONE);
        } else {
            if (mainActivity.prevCloudStatus!=0) {
                mainActivity.setCloudStatus(mainActivity.prevCloudStatus);
            }
        }


    }

    /**
     * Flips FlagHapus for row i and keeps jumPilih in step, never letting it fall below 0.
     * bPilihSemua becomes true when jumPilih equals arrList.size(), a count that includes the
     * placeholder row when one is shown. Example: with 3 rows, selecting the third after the other
     * two sets it true.
     */
    private void togglePilihHapus(int i) {
        if (Integer.valueOf(arrList.get(i).get(FIELD_FLAGHAPUS))==0) {
            arrList.get(i).put(FIELD_FLAGHAPUS, "1");
            jumPilih++;
        } else {
            arrList.get(i).put(FIELD_FLAGHAPUS, "0");
            jumPilih--;
            if (jumPilih<=0) jumPilih=0;
        }
        if (jumPilih== arrList.size()) {
            bPilihSemua=true;
        } else {
            bPilihSemua=false;
        }
        lblTerpilih.setText(""+jumPilih);
        adapter.notifyDataSetChanged();
    }

    /**
     * Select-all flags only real rows, those with a non-empty Inisial and name, and sets jumPilih
     * to the list size minus one when the last row is the placeholder. Example: 20 items plus a
     * placeholder make 21 rows and jumPilih 20. Pressing it again clears every flag.
     */
    private void togglePilihHapusSemua() {
        if (bPilihSemua==true) {
            // lepas semua lalu atur flag hapus
            jumPilih = 0;
            for (int i = 0; i < arrList.size(); i++) {
                arrList.get(i).put(FIELD_FLAGHAPUS, "0");
            }
            bPilihSemua=false;
        } else {
            // pilih semua
            int iN=arrList.size();
            jumPilih = iN;
            if (iN>1) {
                // jika item terakhir adalah loading maka dikurangi satu
                if (arrList.get(iN - 1).get(FIELD_INISIAL).isEmpty() && arrList.get(iN - 1).get(FIELD_NAMABARANG).isEmpty()) {
                    jumPilih--;
                }
            }

            // atur flag hapus
            for (int i = 0; i < iN; i++) {
                if (!arrList.get(i).get(FIELD_INISIAL).isEmpty() && !arrList.get(i).get(FIELD_NAMABARANG).isEmpty()) {
                    arrList.get(i).put(FIELD_FLAGHAPUS, "1");
                }
            }
            bPilihSemua=true;
        }
        lblTerpilih.setText(""+jumPilih);
        adapter.notifyDataSetChanged();
    }

    /**
     * Two-item list dialog: index 0, the OK text, starts the background delete, and the other item
     * does nothing further.
     */
    private void konfirmasiHapus() {
        final AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
        dialog.setTitle(getResources().getString(R.string.dialog_hapus));
        dialog.setItems(new String[] { getResources().getString(R.string.dialog_ok), getResources().getString(R.string.dialog_batal) },
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dlg, int which) {
                        final int iYa=0;
                        if (which == iYa) {
                            dlg.dismiss();
                            new BackgroundHapusProgress().execute();
                        }
                    }
                });
        dialog.show();

    }
    /**
     * Deletes the flagged rows. doInBackground walks arrList, removes each flagged item's rows
     * from tbbarang, tbbarangvarian, tbkoreksistok and tbhargagrosir, inserts one new
     * tbkoreksistok record for it, and remembers its index. onPostExecute then removes those rows
     * from arrList, refreshes the screen and leaves delete mode.
     */
    class BackgroundHapusProgress extends CoroutinesAsyncTask<Integer, Integer, Integer> {
        int idx=0;
        /**
         * Indices of the deleted rows, added in ascending order.
         */
        ArrayList<Integer> baris = new ArrayList<Integer>();

        private ProgressDialog pDialog;
        DBHelper dbhelper=null;
        SQLiteDatabase db=null;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(getContext());
            pDialog.setMessage(getResources().getString(R.string.dialog_hapus_progress) + "...");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            // The bar's maximum is jumPilih, and idx rises by one for each deleted item.
            pDialog.setMax(jumPilih);
            pDialog.show();
        }


        @Override
        public Integer doInBackground(Integer... args) {
            // tbkoreksistok is cleared for the item before the new record is inserted, so
            // afterwards it holds just that one record for this name and unit.
            int jumlahLoop = arrList.size();
            int flaghapus=0;
            String sNama="";
            String sSatuan="";
            for(int i=0;i<jumlahLoop;i++){
                flaghapus = Integer.valueOf(arrList.get(i).get(FIELD_FLAGHAPUS));
                sNama = arrList.get(i).get(FIELD_NAMABARANG);
                sSatuan = arrList.get(i).get(FIELD_SATUAN);

                if (flaghapus==1) {
                    baris.add(i);

                    // A helper and database are opened and closed again for each deleted item.
                    dbhelper = new DBHelper(getContext(), GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
                    db = dbhelper.getWritableDatabase();

                    db.delete("tbbarang", "NamaBarang=? AND Satuan=?", new String[]{sNama, sSatuan});
                    db.delete("tbbarangvarian", "NamaBarang=? AND Satuan=?", new String[]{sNama, sSatuan});
                    db.delete("tbkoreksistok", "NamaBarang=? AND Satuan=?", new String[]{sNama, sSatuan});
                    db.delete("tbhargagrosir", "NamaBarang=? AND Satuan=?", new String[]{sNama, sSatuan});

                    Calendar c = Calendar.getInstance();
                    SimpleDateFormat mdformatTgl = new SimpleDateFormat("yyyy-MM-dd");
                    SimpleDateFormat mdformatWkt = new SimpleDateFormat("HH:mm:ss");
                    String sTgl = mdformatTgl.format(c.getTime());
                    String sWkt = mdformatWkt.format(c.getTime());

                    ContentValues nilai = new ContentValues();
                    nilai.put("Tanggal", sTgl);
                    nilai.put("Waktu", sWkt);
                    nilai.put("Keterangan", "~d");

                    nilai.put("PrevNamaBarang", "");
                    nilai.put("PrevSatuan", "");
                    nilai.put("NamaBarang", sNama);
                    nilai.put("Barcode", "");
                    nilai.put("Satuan", sSatuan);
                    nilai.put("HargaSatuan", 0);
                    nilai.put("Diskon", "");
                    nilai.put("Stok", 0);
                    nilai.put("Koreksi", 0);
                    nilai.put("Pemasok", "");
                    nilai.put("Modal", 0);
                    nilai.put("Tipe", "");
                    // IDExim joins Utils.getTglWktEXIM with an md5 of a random number followed by
                    // the NotificationConfig id. The record carries the current date and time, the
                    // branch code, the username and bUpload 0.
                    nilai.put("IDExim", Utils.getTglWktEXIM() + Utils.md5(Utils.AngkaAcak(999999)+NotificationConfig.FirebaseId) );
                    nilai.put("KodeCabang", GlobalVars.SETTING_KODECABANG);
                    nilai.put("Username", GlobalVars.SETTING_USERNAME);
                    nilai.put("bUpload", 0);
                    nilai.put("_mp_", "");

                    db.insert("tbkoreksistok", null, nilai);


                    db.close();
                    Log.e("KOREKSI_DEL", sNama + " " + sSatuan);

                    idx++;
                    pDialog.setProgress(idx);
                }
            }
            return null;

        }

        @Override
        public void onProgressUpdate(Integer... progress) {
            pDialog.setProgress(idx);
        }

        @Override
        public void onPostExecute(Integer result) {
            // Rows are removed from the highest index down. With baris [2, 5], removing 5 then 2
            // deletes the right rows, while removing 2 first would shift the row at 5 to index 4.
            for(int i=baris.size()-1;i>=0;i--){
                int iBaris = baris.get(i);
                arrList.remove(iBaris);
            }

            // When JumlahMinBacaDataLagi rows or fewer remain, the list reloads from page 0 to
            // refill the screen.
            if (arrList.size()==0 || arrList.size()<=GlobalVars.JumlahMinBacaDataLagi) {
                // baca berikutnya
                halaman=0;
                BacaData();
            }


            adapter.notifyDataSetChanged();
            ((MainActivity)getActivity()).goUploadDownload();
            // Delete mode ends after the list has changed. tampilPanelHapus clears any remaining
            // flags and restores the cloud status, the summary is recomputed from the stored
            // query, and MainActivity.bPerluUploadKoreksiHapus is raised.
            bModeHapus = false;
            MainActivity.bPauseCloud = bModeHapus;
            tampilPanelHapus(bModeHapus);
            ketSummary(sQuery.replace("#LIMIT#",sLimit));
            MainActivity.bPerluUploadKoreksiHapus=true;
            pDialog.dismiss();
        }
    }


    /**
     * Inflates the menu layout into a focusable PopupWindow below anchorView, which outside
     * touches dismiss. The label and the icon of each entry call the same listener method and then
     * dismiss the popup. The branch stock entry is hidden unless SETTINGLAIN_FITURBRANCH is set.
     */
    private PopupWindow showPopupDropDown(final Activity context, View anchorView, final int layout, final interfacePopupDropDownListBarangListener listener) {
        View popupView = ((LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE)).inflate(layout, null);

        final PopupWindow popup = new PopupWindow(popupView, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        popup.setOutsideTouchable(true);
        popup.setFocusable(true);
        // setElevation exists only from API 21, hence the version check.
        if (Build.VERSION.SDK_INT >= 21) {
            popup.setElevation(100);
        }

        popup.showAsDropDown(anchorView, 0, 0);

        TextView lblSubMenuKonversiSatuan = (TextView) popupView.findViewById(R.id.lblSubMenuKonversiSatuan);
        TextView lblSubMenuLapKartuStok = (TextView) popupView.findViewById(R.id.lblSubMenuLapKartuStok);
        TextView lblSubMenuLapStokCabang = (TextView) popupView.findViewById(R.id.lblSubMenuLapStokCabang);
        TextView lblSubMenuRepairStok = (TextView) popupView.findViewById(R.id.lblSubMenuRepairStok);

        ImageView imgSubMenuKonversiSatuan = (ImageView) popupView.findViewById(R.id.imgSubMenuKonversiSatuan);
        ImageView imgSubMenuLapKartuStok = (ImageView) popupView.findViewById(R.id.imgSubMenuLapKartuStok);
        ImageView imgSubMenuLapStokCabang = (ImageView) popupView.findViewById(R.id.imgSubMenuLapStokCabang);
        ImageView imgSubMenuRepairStok = (ImageView) popupView.findViewById(R.id.imgSubMenuRepairStok);



        if (!GlobalVars.SETTINGLAIN_FITURBRANCH) {
            lblSubMenuLapStokCabang.setVisibility(View.GONE);
            imgSubMenuLapStokCabang.setVisibility(View.GONE);
        }


        lblSubMenuKonversiSatuan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.mnuKonversiSatuan();
                popup.dismiss();
            }
        });
        imgSubMenuKonversiSatuan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.mnuKonversiSatuan();
                popup.dismiss();
            }
        });
        lblSubMenuLapKartuStok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.mnuLapKartuStok();
                popup.dismiss();
            }
        });
        imgSubMenuLapKartuStok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.mnuLapKartuStok();
                popup.dismiss();
            }
        });
        lblSubMenuLapStokCabang.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.mnuLapStokCabang();
                popup.dismiss();
            }
        });
        imgSubMenuLapStokCabang.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.mnuLapStokCabang();
                popup.dismiss();
            }
        });

        lblSubMenuRepairStok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.mnuRepairStok();
                popup.dismiss();
            }
        });
        imgSubMenuRepairStok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.mnuRepairStok();
                popup.dismiss();
            }
        });


        return popup;
    }


    /**
     * Callbacks for the four menu entries; onCreateView supplies them as an anonymous class.
     */
    private interface interfacePopupDropDownListBarangListener {
        void mnuKonversiSatuan();
        void mnuLapStokCabang();
        void mnuLapKartuStok();

        void mnuRepairStok();
    }

}

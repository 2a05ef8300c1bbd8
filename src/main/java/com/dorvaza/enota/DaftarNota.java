/*
 * Lists sales records from tbjual in a paged ListView, filtered and sorted by static filter flags,
 * with a summary line and a multi-select mode that can delete, copy or settle the selected
 * records. Control runs from onCreateView through susunWhere, which turns the flags into sWhere
 * and sOrder, into BacaData, which reads one page into arrList, refreshes the summary through
 * ketSummary and binds or notifies NotaAdapter. Each list row is a string map whose FlagHapus
 * entry marks selection; the three background tasks walk arrList for rows flagged "1", change the
 * database and then reload from page 0. susunWhere must run before BacaData, and halaman must be
 * set to 0 before BacaData whenever the list should be rebuilt rather than extended. onResume
 * either patches the one row that was opened for editing or reloads the whole list, depending on
 * posInputNota and the static isDirty flag.
 */
package com.dorvaza.enota;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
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

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Objects;

/**
 * Fragment that owns the sales list; BacaData is the override of
 * Utils.InterfaceFragmentMainActivity, so the reload can be started through that interface as well
 * as from the handlers below.
 */
public class DaftarNota extends Fragment implements Utils.InterfaceFragmentMainActivity {

    ListView lstDaftar;
    ImageView imgFilter, imgMoreVert, imgLogout;
    FloatingActionButton fabTambah;
    TextView lblFilter, lblSummary, lblSummaryLaba;
    TextView lblPojok;
    /**
     * Bar shown only in selection mode; it holds the selected count, cancel, delete, select-all,
     * copy and settle buttons wired in onCreateView.
     */
    ConstraintLayout panelHapus;
    TextView lblTerpilih;
    ImageView imgBatal, imgHapus, imgCheckAll;
    ImageView imgCopy, imgLunas;

    /**
     * The FIELD_ keys serve two roles: most are read as column names from tbjual cursors and then
     * reused as keys of the row maps in arrList, while keys such as LabelTotal, LabelSisa,
     * NetModalLaba and FlagHapus exist only in the maps and feed the adapter.
     */
    String FIELD_NO = "_no";
    String FIELD_NONOTA = "NoNota";
    String FIELD_TANGGAL = "Tanggal";
    String FIELD_WAKTU = "Waktu";
    String FIELD_INISIAL = "Inisial";
    String FIELD_NAMA = "Nama";
    String FIELD_ALAMAT = "Alamat";
    String FIELD_TOTAL = "Total";
    String FIELD_BAYAR = "Bayar";
    String FIELD_SISA = "Sisa";
    String FIELD_LABELTOTAL = "LabelTotal";
    String FIELD_LABELSISA = "LabelSisa";
    String FIELD_CATATAN = "Catatan";
    String FIELD_CETAK = "Cetak";
    String FIELD_FLAGHAPUS = "FlagHapus";
    String FIELD_USERNAMECABANG = "UsernameCabang";
    String FIELD_USERNAME = "Username";
    String FIELD_KODECABANG = "KodeCabang";
    String FIELD_NETMODALLABA = "NetModalLaba";
    String FIELD_NOTAJUALNET = "NotaJualNet";
    String FIELD_NOTAMODAL = "NotaModal";
    String FIELD_NOTALABA = "NotaLaba";
    /**
     * The _mp_ column is read raw from the database, but the row map stores either the customer
     * name, when the column holds an IDOrder JSON fragment, or an empty string; the adapter and
     * the delete prompt test that stored value.
     */
    String FIELD_MP = "_mp_";

    /**
     * Request code passed to startActivityForResult for FilterNota and matched again in
     * onActivityResult.
     */
    int FILTERNOTA = 1000;

    NotaAdapter adapter;
    /**
     * Tracks what onResume must refresh: -99 means nothing pending, -1 means a new record was
     * started from the add button, and 0 or more is the list position of the record opened for
     * editing.
     */
    public static int posInputNota = -99 ;

    /**
     * Scroll state captured at the start of BacaData and restored at its end, so appending a page
     * or reloading keeps the list where the user left it.
     */
    int firstVisiblePosition = 0;
    int topEdge = 0;

    /**
     * _no of the record opened for editing, read from the row view on click and used by onResume
     * to query just that record.
     */
    String noInputNota = "";

    /**
     * Set by BacaData when tbjual has no record dated after GlobalVars.TGLBAHEULA; ketSummary then
     * hides the summary labels and ketFilter clears every filter flag.
     */
    boolean bBelumAdaNota = false;

    /**
     * Selection mode flag; it turns item clicks into select toggles, makes the filter and menu
     * buttons do nothing, and makes the adapter draw the select marks.
     */
    boolean bModeHapus = false;
    /**
     * Last list query with a #LIMIT# placeholder; BacaData substitutes the page limit and
     * ketSummary substitutes sLimitKetSummary, so the summary counts the same filtered rows as the
     * list.
     */
    String sQuery = "";

    /**
     * Static flag that other screens are expected to set; onResume reloads only when it is true,
     * which is why every launch from this fragment first clears it.
     */
    public static boolean isDirty = false;

    /**
     * Rows backing the adapter; when the last page read was full, the final element is an
     * all-empty placeholder row whose empty _no marks it.
     */
    ArrayList<HashMap<String, String>> arrList = new ArrayList<HashMap<String, String>>();
    /**
     * Number of rows currently flagged for selection; it sizes the progress dialogs of the
     * background tasks.
     */
    int jumPilih = 0;
    /**
     * True after select-all, so the next select-all tap clears every flag instead.
     */
    boolean bPilihSemua = false;


    /**
     * Filter and sort state kept static so it survives the fragment being recreated; it is passed
     * to FilterNota as extras and read back in onActivityResult, and where_last1000 starts true so
     * the first load is capped at GlobalVars.DefaultMax rows.
     */
    public static boolean where_namaalamat = false;
    public static String where_nama = "";
    public static String where_alamat = "";
    public static String where_telepon = "";
    public static boolean where_tanggal = false;
    public static String where_tgldari = "";
    public static String where_tglsampai = "";
    public static boolean where_sudahlunas = false;
    public static boolean where_belumlunas = false;
    public static boolean where_belumcetak = false;
    public static boolean where_last1000 = true;
    public static boolean where_modal = false;
    public static boolean sortasc_nama = false;
    public static boolean sortdesc_nama = false;
    public static boolean sortasc_tanggal = false;
    public static boolean sortasc_sisa = false;
    public static boolean sortdesc_sisa = false;
    public static boolean where_usernamecabang = false;
    public static String where_username = "";
    public static String where_kodecabang = "";
    public static boolean sortasc_username = false;
    public static boolean sortdesc_username = false;
    public static boolean where_caricatatan = false;
    public static String where_catatan = "";

    /**
     * Query fragments built by susunWhere; sWhere always begins with WHERE once susunWhere or the
     * fallback in BacaData has run, which lets the join query append further AND clauses after it.
     */
    String sWhere = " ";
    String sOrder = " ORDER BY tbjual.Tanggal DESC, tbjual.Waktu DESC ";
    String sLimit = " LIMIT 0," + GlobalVars.JumlahItemPerLoading + " ";
    /**
     * Limit used only for the summary query: empty means all matching rows, otherwise the first
     * DefaultMax rows.
     */
    String sLimitKetSummary = "";

    /**
     * Net sale, cost and profit sums over the rows BacaData reads while where_modal is on; they
     * are reset at each BacaData call and ketSummary colours the profit label by totallaba.
     */
    double totaljualnet = 0;
    double totalmodal = 0;
    double totallaba = 0;

    /**
     * Guards the scroll listener against starting a second page read while one is in progress.
     */
    boolean isLoading = false;
    /**
     * Page counter: 0 reads the first page and rebuilds the adapter, each positive value appends
     * one more page, and -1 means no further rows exist, which stops the scroll listener from
     * asking again.
     */
    int halaman = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup layout, Bundle savedInstanceState) {
        // Inflated without a parent, so the returned root view takes its layout params from the
        // container it is added to.
        final View v = inflater.inflate(R.layout.fragment_daftarnota, null);

        //Load Pemisah Currency dan Setting Umum
        Utils.pemisahCurrency();
        // Separator and general settings are loaded first because Utils.formatCur and the
        // setting-driven checks used while building rows below depend on them.
        Utils.BacaSettingUmum(getActivity());

        lstDaftar = (ListView) v.findViewById(R.id.lstDaftar);
        lblFilter = (TextView) v.findViewById(R.id.lblFilter);
        lblSummary = (TextView) v.findViewById(R.id.lblSummary);
        lblSummaryLaba = (TextView) v.findViewById(R.id.lblSummaryLaba);
        imgFilter = (ImageView) v.findViewById(R.id.imgFilter);
        imgMoreVert = (ImageView) v.findViewById(R.id.imgMoreVert);
        imgLogout = (ImageView) v.findViewById(R.id.imgLogout);
        fabTambah = (FloatingActionButton) v.findViewById(R.id.fabTambah);

        lblPojok = (TextView) v.findViewById(R.id.lblPojok);

        // Only for the English resource set, the corner label is replaced with the title_labelbeli
        // string followed by two spaces.
        if(getResources().getString(R.string.bahasa).equals("English")) {
            lblPojok.setText(getResources().getString(R.string.title_labelbeli) + "  ");
        }

        panelHapus = (ConstraintLayout) v.findViewById(R.id.panelHapus);
        lblTerpilih = (TextView) v.findViewById(R.id.lblTerpilih);
        imgBatal = (ImageView) v.findViewById(R.id.imgBatal);
        imgHapus = (ImageView) v.findViewById(R.id.imgHapus);
        imgCheckAll = (ImageView) v.findViewById(R.id.imgCheckAll);
        imgCopy = (ImageView) v.findViewById(R.id.imgCopy);
        imgLunas = (ImageView) v.findViewById(R.id.imgLunas);

        // Users that have connected to the cloud before but lack the sales access right cannot add
        // records; the same test also blocks opening a record from the list.
        if(MainActivity.bPernahKonekCLOUD && !MainActivity.getHakAkses.contains(GlobalVars.HAKAKSES_PENJUALAN)) {
            fabTambah.hide();
        } else {
            fabTambah.show();
        }

        Log.e("DAFTAR NOTA", "Pemilik Usaha:" + MainActivity.getPemilikUsaha);
        // For a non-owner, the branch filter defaults to the configured branch code, and
        // where_usernamecabang is switched on; susunWhere, called right after, rebuilds sWhere
        // from these static values, so the clauses added here are regenerated there in the same
        // form.
        if(!MainActivity.getPemilikUsaha.equals("1")) {
            if(where_kodecabang.isEmpty()) {
                where_kodecabang = GlobalVars.SETTING_KODECABANG;
            }

            if(!(where_username + where_kodecabang).isEmpty()) {
                where_usernamecabang = true;
                sWhere = " WHERE tbjual._no<>-1 AND Tanggal>'" + GlobalVars.TGLBAHEULA + "' ";
                if(!where_username.isEmpty()) {
                    sWhere += " AND (Username='" + Utils.valid(where_username) + "' OR Username='') ";
                }

                if(!where_kodecabang.isEmpty()) {
                    sWhere += " AND (KodeCabang='" + Utils.valid(where_kodecabang) + "' OR KodeCabang='') ";
                }
            }
        }

        // Must run before the first BacaData so sWhere and sOrder reflect the static filter state.
        susunWhere();

        // Page 0 makes BacaData clear arrList, run the summary and create the adapter.
        halaman = 0;

        Log.e("DAFTAR_NOTA", "---1---");
        BacaData();
        Log.e("DAFTAR_NOTA", "---2---");

        // Long press on the summary decides whether totals may be shown. With the preference
        // already on, nothing happens. With it off: no subscription type and no past cloud
        // connection skips the password, a subscription plus owner status saves the preference and
        // redraws the summary directly, and every other case asks for the password.
        lblSummary.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                boolean bTampilTotalNota = Utils.bacaPreferences(getActivity(), GlobalVars.PREF_TAG_TAMPILTOTALNOTA);
                boolean tanyaPasswd = !bTampilTotalNota;
                if(tanyaPasswd) {
                    if(MainActivity.sAdaKonekCloud_TipeLangganan.isEmpty()) {
                        if(!MainActivity.bPernahKonekCLOUD) {
                            tanyaPasswd = false;
                        }
                    } else {
                        if(MainActivity.getPemilikUsaha.equals("1")) {
                            Utils.simpanPreferences(getActivity(), GlobalVars.PREF_TAG_TAMPILTOTALNOTA, true);

                            // Tampilkan total nota berdasarkan filter nota saat ini
                            ketSummary(sQuery.replace("#LIMIT#", sLimitKetSummary));

                            tanyaPasswd = false;
                        }
                    }
                }

                if(tanyaPasswd) {
                    Utils.TanyaPasswd(getActivity(), getResources().getString(R.string.password_popup_totalnota),
                            new Utils.ListenerPasswd() {
                        @Override
                        public void onReturnValue(int returnValue) {
                            // Any non-zero answer saves the preference; reloading from page 0
                            // reruns ketSummary, which now keeps the total text.
                            if(returnValue != 0) {
                                Utils.simpanPreferences(getActivity(), GlobalVars.PREF_TAG_TAMPILTOTALNOTA, true);

                                // Untuk baca ulang data berdasarkan preferences tampil total nota
                                halaman = 0;
                                BacaData();
                            }
                        }
                    });
                }

                // Returning false leaves the long click unconsumed.
                return false;
            }
        });

        imgFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!bModeHapus) {
                    // Every filter and sort value is handed to FilterNota so it opens with the
                    // current state; the edited values come back as extras of the same names in
                    // onActivityResult.
                    Intent in = new Intent(getActivity(), FilterNota.class);

                    //Data Filter untuk dipassing ke FilterNota
                    in.putExtra("where_namaalamat", where_namaalamat);
                    in.putExtra("where_nama", where_nama);
                    in.putExtra("where_alamat", where_alamat);
                    in.putExtra("where_telepon", where_telepon);
                    in.putExtra("where_tanggal", where_tanggal);
                    in.putExtra("where_tgldari", where_tgldari);
                    in.putExtra("where_tglsampai", where_tglsampai);
                    in.putExtra("where_sudahlunas", where_sudahlunas);
                    in.putExtra("where_belumlunas", where_belumlunas);
                    in.putExtra("where_belumcetak", where_belumcetak);
                    in.putExtra("where_last1000", where_last1000);
                    in.putExtra("where_modal", where_modal);
                    in.putExtra("sortasc_nama", sortasc_nama);
                    in.putExtra("sortdesc_nama", sortdesc_nama);
                    in.putExtra("sortasc_tanggal", sortasc_tanggal);
                    in.putExtra("sortasc_sisa", sortasc_sisa);
                    in.putExtra("sortdesc_sisa", sortdesc_sisa);
                    in.putExtra("where_usernamecabang", where_usernamecabang);
                    in.putExtra("where_username", where_username);
                    in.putExtra("where_kodecabang", where_kodecabang);
                    in.putExtra("sortasc_username", sortasc_username);
                    in.putExtra("sortdesc_username", sortdesc_username);
                    in.putExtra("where_caricatatan", where_caricatatan);
                    in.putExtra("where_catatan", where_catatan);

                    startActivityForResult(in, FILTERNOTA);
                }

            }
        });

        imgMoreVert.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!bModeHapus) {
                    // The menu hangs under the corner label; each entry leaves selection mode and
                    // clears isDirty before opening its screen, so coming back reloads the list
                    // only if that screen sets isDirty.
                    showPopupDropDown(getActivity(), lblPojok, R.layout.dropdown_menu_fragmentnota, new interfacePopupDropDownListNotaListener() {
                        @Override
                        public void mnuPelanggan() {
                            bModeHapus = false;
                            tampilPanelHapus(false);

                            isDirty = false;

                            Intent i = new Intent(getActivity(), DaftarPelanggan.class);
                            startActivity(i);
                        }

                        @Override
                        public void mnuPembelian() {
                            bModeHapus = false;
                            tampilPanelHapus(false);

                            isDirty = false;

                            Intent i = new Intent(getActivity(), DaftarBeli.class);
                            startActivity(i);
                        }

                        @Override
                        public void mnuBiaya() {
                            bModeHapus = false;
                            tampilPanelHapus(false);

                            isDirty = false;

                            Intent i = new Intent(getActivity(), DaftarBiaya.class);
                            startActivity(i);
                        }

                        @Override
                        public void mnuTransfer() {
                            bModeHapus = false;
                            tampilPanelHapus(false);

                            isDirty = false;

                            Intent i = new Intent(getActivity(), DaftarTransfer.class);
                            startActivity(i);
                        }
                    });
                }
            }
        });

        fabTambah.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Adding a record leaves selection mode and resumes cloud work; posInputNota -1
                // tells onResume to reload the whole list from the top when isDirty is set on
                // return.
                bModeHapus = false;

                MainActivity.bPauseCloud = false;
                tampilPanelHapus(false);

                isDirty = false;
                posInputNota = -1;
                Intent in = new Intent(getActivity(), InputPelanggan.class);

                in.setAction(GlobalVars.ACTION_PELANGGANBARU);
                // _no "-1" and the GlobalVars.CASH name start the customer screen with a new
                // record and its default customer.
                in.putExtra("_no", "-1");
                in.putExtra("_username", "");
                in.putExtra("_kodecabang", "");
                in.putExtra("input_nama", GlobalVars.CASH);
                in.putExtra("input_alamat", "");
                in.putExtra("input_telepon", "");

                startActivity(in);
            }
        });


        // In selection mode a tap toggles the row; otherwise it opens the record in InputNota and
        // remembers the position and _no so onResume can refresh just that row.
        lstDaftar.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View v, int position, long arg3) {
                if(bModeHapus) {
                    togglePilihHapus(position);
                } else {
                    if(MainActivity.bPernahKonekCLOUD && !MainActivity.getHakAkses.contains(GlobalVars.HAKAKSES_PENJUALAN)) {
                        return;
                    }

                    // The identifiers are read from the row's hidden labels instead of arrList;
                    // this works because the adapter writes the map values for _no, Username,
                    // KodeCabang and _mp_ into exactly these labels.
                    String no = ((TextView) v.findViewById(R.id.lblNo)).getText().toString();
                    String username = ((TextView) v.findViewById(R.id.lblUsername)).getText().toString();
                    String kodecabang = ((TextView) v.findViewById(R.id.lblKodeCabang)).getText().toString();

                    String _mp_ = ((TextView) v.findViewById(R.id.lblMP)).getText().toString();

                    isDirty = false;
                    posInputNota = position;
                    noInputNota = no;

                    Intent in = new Intent(getActivity(), InputNota.class);
                    in.putExtra("_no", no);
                    in.putExtra("_username", username);
                    in.putExtra("_kodecabang", kodecabang);
                    in.putExtra("_mp_", _mp_);

                    startActivity(in);
                }
            }
        });

        // A long press enters selection mode, pauses cloud work, hides the cloud status and
        // selects the pressed row; returning true consumes the event so the tap listener does not
        // toggle the same row back.
        lstDaftar.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> arg0, View v, int position, long arg3) {
                if(!bModeHapus) {
                    bModeHapus = true;

                    MainActivity.bPauseCloud = true;

                    tampilPanelHapus(true);
                    togglePilihHapus(position);
                }

                return true;
            }
        });

        // Loads the next page once the list has come to rest with its last item visible.
        lstDaftar.setOnScrollListener(new AbsListView.OnScrollListener() {

            private int currentVisibleItemCount;
            private int currentScrollState;
            private int currentFirstVisibleItem;
            private LinearLayout lBelow;
            private int totalItem;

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

            // Both tests require the last item to be on screen: with 31 items, 20 as first visible
            // and 11 visible, 31-20 equals 11 and 20+11 equals 31, so a read starts once scrolling
            // is idle.
            private void isScrollCompleted() {
                if (this.totalItem - this.currentFirstVisibleItem == this.currentVisibleItemCount
                        && this.currentScrollState == SCROLL_STATE_IDLE
                        && (this.currentFirstVisibleItem + this.currentVisibleItemCount == this.totalItem)) {
                    // Sudah di akhir list, baca halaman berikutnya jika masih ada
                    if(!isLoading && halaman != -1) {
                        isLoading = true;

                        // A positive page number makes BacaData drop the placeholder row and
                        // append the next rows instead of clearing the list.
                        halaman++;

                        BacaData();
                    }
                }
            }
        });

        // Leaving selection mode clears every flag through tampilPanelHapus and resumes cloud
        // work.
        imgBatal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bModeHapus = false;

                MainActivity.bPauseCloud = false;

                tampilPanelHapus(false);
            }
        });

        // Before deleting, the selected rows are scanned to choose the prompt; the scan stops at
        // the first selected row that is either from a marketplace or has a non-zero Cetak value,
        // so the prompt depends on which of those comes first in list order.
        imgHapus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Tanya password
                int jumbrs = arrList.size();
                boolean bTanyaPasswd = false;
                boolean bPernahDicetak = false;

                for(int j = 0; j < jumbrs; j++) {

                    // FlagHapus holds only "0" or "1" in every map built here, so the integer
                    // parse succeeds.
                    if(Integer.valueOf(arrList.get(j).get(FIELD_FLAGHAPUS)) == 1) {
                        if(!arrList.get(j).get(FIELD_MP).isEmpty()) {
                            // MARKETPLACE
                            bPernahDicetak = false;
                            bTanyaPasswd = true;
                            break;
                        } else {
                            // BUKAN DARI MARKETPLACE
                            if(!arrList.get(j).get(FIELD_CETAK).equals("0")) {
                                // PERNAH DICETAK
                                bPernahDicetak = true;
                                break;
                            }
                        }
                    }
                }

                // With no stored password the confirmation dialog opens directly; otherwise a
                // marketplace row or a printed row asks for the password, an answer of 1 goes
                // straight to the confirmation, an answer of 2 shows an extra warning first, and
                // other answers stop.
                if(Utils.BacaSetting(getActivity(), "Passwd").isEmpty()) {
                    konfirmasiHapus();
                } else if(bTanyaPasswd) {
                    Utils.TanyaPasswd(getActivity(), getResources().getString(R.string.password_popup_hapusnotamarketplace),
                            new Utils.ListenerPasswd() {
                        @Override
                        public void onReturnValue(int returnValue) {
                            if(returnValue == 1) {
                                konfirmasiHapus();
                            } else if(returnValue == 2 ) {
                                Utils.Konfirmasi(getActivity(),
                                        getResources().getString(R.string.konfirmasi_popup_marketplace_hapus),
                                        new Utils.InterfaceKonfirmasi() {
                                    @Override
                                    public void onclickOK() {
                                        konfirmasiHapus();
                                    }
                                });
                            }
                        }
                    });
                } else if(bPernahDicetak) {
                    Utils.TanyaPasswd(getActivity(), getResources().getString(R.string.password_popup_hapusnota),
                            new Utils.ListenerPasswd() {
                        @Override
                        public void onReturnValue(int returnValue) {
                            if(returnValue == 1) {
                                konfirmasiHapus();
                            } else if(returnValue == 2 ) {
                                Utils.Konfirmasi(getActivity(),
                                        getResources().getString(R.string.konfirmasi_popup_sudahcetak_hapus),
                                        new Utils.InterfaceKonfirmasi() {
                                    @Override
                                    public void onclickOK() {
                                        konfirmasiHapus();
                                    }
                                });
                            }
                        }
                    });
                } else {
                    konfirmasiHapus();
                }
            }
        });

        imgCheckAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePilihHapusSemua();
            }
        });

        imgLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the login flag, opening PINLogin and finishing the host activity makes
                // the PIN screen the only way back in.
                GlobalVars.LOGIN_PIN = false;

                Intent in = new Intent(getActivity(), PINLogin.class);
                startActivity(in);
                getActivity().finish();
            }
        });

        imgCopy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                konfirmasiCopy();
            }
        });

        imgLunas.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                konfirmasiLunas();
            }
        });

        // The backup hint appears at most once per MainActivity flag, and only when the
        // do-not-show preference is off, automatic backup is disabled and at least one record was
        // loaded.
        if(!Utils.bacaPreferences(getActivity(), GlobalVars.PREF_JANGANTAMPILHINTBACKUPDATABASE)) {
            if(!MainActivity.AutoBackup_bEnable) {
                if(arrList.size() > 0) {
                    if(MainActivity.bTampilHintBackupDatabase) {
                        Utils.PopupHintBackupDatabase(getActivity());
                        MainActivity.bTampilHintBackupDatabase = false;
                    }
                }
            }
        }


        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        Log.e("RESUME_DAFTARNOTA","isDirty: " + isDirty);

        // The flag is cleared first so a later resume without new edits does no work.
        if(isDirty) {
            isDirty = false;

            // A record was added: the list is rebuilt from page 0 and scrolled to the top, where a
            // new record appears under the default newest-first order.
            if(posInputNota == -1) {
                posInputNota = -99;

                noInputNota = "";

                //Lakukan baca data ulang tanpa perlu melihat isDirty nya.
                halaman = 0;
                arrList.clear();
                BacaData();

                lstDaftar.setSelectionFromTop(0, 0);

            } else if(posInputNota >= 0) {
                // Kembali dari InputNota
                // Pick value from nota in posInputNota

                // Update 1 baris / record di daftar nota / query langsung ke DB
                DBHelper dbhelper = new DBHelper(getContext(), GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
                SQLiteDatabase db = dbhelper.getWritableDatabase();

                // 1 row only
                String sql = "";

                // With where_modal the query joins items and goods so the refreshed row carries
                // NotaJualNet and NotaModal like the rows read by BacaData.
                if(where_modal) {
                    sql = "SELECT tbjual.*, IFNULL(SUM(tbjualitem.JumlahHargaNET),0) NotaJualNet, IFNULL(SUM(tbjualitem.QtyK*tbbarang.Modal),0) NotaModal FROM tbjual, tbjualitem INNER JOIN tbbarang ON tbjualitem.NamaBarang=tbbarang.NamaBarang AND tbjualitem.SatuanK=tbbarang.Satuan AND tbbarang.Tipe<>'NON' WHERE tbjual._no=tbjualitem._no   AND tbjual._no=" + noInputNota + " GROUP BY tbjual._no ";
                } else {
                    sql = "SELECT * FROM tbjual WHERE _no=" + noInputNota;
                }

                Cursor cursor = db.rawQuery(sql, null);

                // Tampilkan total nota berdasarkan filter nota saat ini
                ketSummary(sQuery.replace("#LIMIT#", sLimitKetSummary));

                if( cursor != null ) {
                    if (cursor.moveToFirst()) {
                        String no = cursor.getString(cursor.getColumnIndexOrThrow(FIELD_NO));
                        String nonota = cursor.getString(cursor.getColumnIndexOrThrow(FIELD_NONOTA));
                        String tgl = cursor.getString(cursor.getColumnIndexOrThrow(FIELD_TANGGAL));
                        // Only the first five characters of Waktu are kept, for example "14:05:33"
                        // becomes "14:05"; the stored value must therefore have at least five
                        // characters.
                        String wkt = cursor.getString(cursor.getColumnIndexOrThrow(FIELD_WAKTU)).substring(0, 5);
                        String nama = cursor.getString(cursor.getColumnIndexOrThrow(FIELD_NAMA));
                        String inisial = Utils.getInisial(nama);
                        String alamat = cursor.getString(cursor.getColumnIndexOrThrow(FIELD_ALAMAT));
                        double total = cursor.getDouble(cursor.getColumnIndexOrThrow(FIELD_TOTAL));
                        double bayar = cursor.getDouble(cursor.getColumnIndexOrThrow(FIELD_BAYAR));
                        String catatan = cursor.getString(cursor.getColumnIndexOrThrow(FIELD_CATATAN));
                        String cetak = cursor.getString(cursor.getColumnIndexOrThrow(FIELD_CETAK));
                        String _mp_ = cursor.getString(cursor.getColumnIndexOrThrow(FIELD_MP));

                        String kodecabang = cursor.getString(cursor.getColumnIndexOrThrow(FIELD_KODECABANG));
                        String username = cursor.getString(cursor.getColumnIndexOrThrow(FIELD_USERNAME));

                        // For a record by user "u1" in branch "B2" the line reads "u1, B2";
                        // records with no username or the device's own username get all three
                        // values blanked, so no user line is drawn and the delete task treats them
                        // as local.
                        String usernamecabang = username + (kodecabang.isEmpty() ? "" : ", " + kodecabang);
                        if (username.isEmpty() || username.equals(GlobalVars.SETTING_USERNAME)) {
                            usernamecabang = "";
                            kodecabang = "";
                            username = "";
                        }

                        // The remaining amount keeps the sign of the total and is zero once paid:
                        // total 100 with 30 paid gives 70, with 120 paid gives 0; total -50 with
                        // -20 paid gives -30, with -60 paid gives 0.
                        double sisa = 0;
                        if (total >= 0) {
                            sisa = total - bayar;
                            if (sisa <= 0.0) {
                                sisa = 0.0;
                            }
                        } else {
                            sisa = total - bayar;
                            if (sisa >= 0.0) {
                                sisa = 0.0;
                            }
                        }

                        double netnota = 0;
                        double notamodal = 0;
                        double notalaba = 0;
                        if (where_modal) {
                            netnota = cursor.getDouble(cursor.getColumnIndexOrThrow(FIELD_NOTAJUALNET));
                            notamodal = cursor.getDouble(cursor.getColumnIndexOrThrow(FIELD_NOTAMODAL));
                            notalaba = netnota - notamodal;

                            // The refreshed record's amounts are added onto the running totals
                            // left by the last BacaData.
                            totaljualnet = totaljualnet + netnota;
                            totalmodal = totalmodal + notamodal;
                            totallaba = totallaba + notalaba;
                        }

                        HashMap<String, String> hKonten = new HashMap<String, String>();
                        hKonten.put(FIELD_NO, no);
                        hKonten.put(FIELD_NAMA, nama);
                        hKonten.put(FIELD_ALAMAT, alamat);
                        hKonten.put(FIELD_INISIAL, inisial);
                        hKonten.put(FIELD_NONOTA, nonota);

                        hKonten.put(FIELD_TANGGAL, Utils.DBDateToIndoDate(tgl));
                        hKonten.put(FIELD_WAKTU, wkt);
                        hKonten.put(FIELD_TOTAL, Utils.formatCur(total));
                        hKonten.put(FIELD_BAYAR, Utils.formatCur(bayar));
                        hKonten.put(FIELD_SISA, Utils.formatCur(sisa));
                        hKonten.put(FIELD_LABELTOTAL, getResources().getString(R.string.label_daftarnota_total));
                        // Label choice: a zero total shows only the total-style label with no
                        // amount; a zero remainder shows the paid label and hides the amount;
                        // otherwise the remaining label and amount are shown. The adapter hides
                        // any label whose text is empty.
                        if(total == 0) {
                            hKonten.put(FIELD_LABELSISA, getResources().getString(R.string.label_total));
                            hKonten.put(FIELD_SISA, "");
                            hKonten.put(FIELD_LABELTOTAL, "");
                        } else if(sisa == 0) {
                            hKonten.put(FIELD_LABELSISA, getResources().getString(R.string.label_daftarnota_lunas));
                            hKonten.put(FIELD_SISA, "");
                        } else {
                            hKonten.put(FIELD_LABELSISA, getResources().getString(R.string.label_daftarnota_sisa));
                        }

                        hKonten.put(FIELD_CATATAN, catatan);
                        hKonten.put(FIELD_CETAK, cetak);
                        if (where_modal) {
                            hKonten.put(FIELD_NOTAJUALNET, Utils.formatCur(netnota));
                            hKonten.put(FIELD_NOTAMODAL, Utils.formatCur(notamodal));
                            hKonten.put(FIELD_NOTALABA, Utils.formatCur(notalaba));
                            hKonten.put(FIELD_NETMODALLABA, getResources().getString(R.string.label_net) + " " + Utils.formatCur(netnota) + " " + getResources().getString(R.string.label_modal) + " " + Utils.formatCur(notamodal) + " " + getResources().getString(R.string.label_laba) + " " + Utils.formatCur(notalaba));
                        }
                        hKonten.put(FIELD_FLAGHAPUS, "0");
                        hKonten.put(FIELD_USERNAMECABANG, usernamecabang);
                        hKonten.put(FIELD_USERNAME, username);
                        hKonten.put(FIELD_KODECABANG, kodecabang);

                        // Rows whose _mp_ column holds an IDOrder fragment store the customer name
                        // as the marketplace key, which the adapter compares against the
                        // GlobalVars marketplace names to pick an icon.
                        if(_mp_.contains("{\"IDOrder\":")) {
                            hKonten.put(FIELD_MP, nama);
                        } else {
                            hKonten.put(FIELD_MP, "");
                        }

                        // The map is replaced at the remembered position, which relies on the list
                        // not having been reloaded while InputNota was open.
                        arrList.set(posInputNota, hKonten);

                        adapter.notifyDataSetChanged();
                    }
                }
                if(cursor != null) {
                    cursor.close();
                }

                // Resetting to -99 makes later resumes skip the single-row path until another
                // record is opened.
                posInputNota = -99;

                noInputNota = "";
            }
        }

        // A username change in MainActivity forces a full reload regardless of isDirty, because
        // the blanking of own-user rows depends on the current username.
        if(MainActivity.bRefreshKarenaUbahUsername) {
            MainActivity.bRefreshKarenaUbahUsername = false;

            //Lakukan baca data ulang tanpa perlu melihat isDirty nya.
            halaman = 0;
            arrList.clear();
            BacaData();

            lstDaftar.setSelectionFromTop(0, 0);

        }
    }

    /**
     * Rebuilds the WHERE and ORDER BY fragments from the static filter flags; sLimit and
     * sLimitKetSummary are cleared here because BacaData recomputes both on every read.
     */
    private void susunWhere() {
        sWhere = " WHERE tbjual._no<>-1 AND Tanggal>'" + GlobalVars.TGLBAHEULA + "' ";
        sOrder = " ";
        sLimit = " ";
        sLimitKetSummary = "";

        // Name, address and phone are exact matches, each added only when its value is non-empty.
        if (where_namaalamat) {
            if (!where_nama.isEmpty()) {
                sWhere += " AND Nama='" + Utils.valid(where_nama) + "' ";
            }
            if (!where_alamat.isEmpty()) {
                sWhere += " AND Alamat='" + Utils.valid(where_alamat) + "' ";
            }
            if (!where_telepon.isEmpty()) {
                sWhere += " AND Telepon='" + Utils.valid(where_telepon) + "' ";
            }
        }

        if (where_tanggal) {
            // Both dates go through indoDateToDBDate and then have slashes replaced with dashes,
            // so the inclusive range compares as text against the stored Tanggal values.
            sWhere += " AND Tanggal>='" + Utils.indoDateToDBDate(where_tgldari).replace("/", "-") + "' "
                    + " AND Tanggal<='" + Utils.indoDateToDBDate(where_tglsampai).replace("/", "-") + "' ";
        }

        if(where_usernamecabang) {
            if (!where_username.isEmpty()) {
                // The OR branches keep records that have no username or no branch code in the
                // filtered result.
                sWhere += " AND (Username='" + Utils.valid(where_username) + "' OR Username='') ";
            }
            if(!where_kodecabang.isEmpty()) {
                sWhere += " AND (KodeCabang='" + Utils.valid(where_kodecabang) + "' OR KodeCabang='') ";
            }
        }

        if(where_caricatatan && !where_catatan.isEmpty()) {
            // Substring match: the note text may appear anywhere in Catatan.
            sWhere += " AND Catatan LIKE '%" + Utils.valid(where_catatan) + "%' ";
        }

        // Paid means the total minus payments is zero or less and unpaid means greater than zero,
        // so turning both on matches no record.
        if (where_sudahlunas) {
            sWhere += " AND Total-Bayar<=0 ";
        }

        if (where_belumlunas) {
            sWhere += " AND Total-Bayar>0 ";
        }

        if (where_belumcetak) {
            sWhere += " AND Cetak=0 ";
        }

        // Kept for parity with the flag; BacaData replaces sLimit with its own offset and cap
        // before the query runs.
        if (where_last1000) {
            sLimit = " LIMIT 0," + GlobalVars.JumlahItemPerLoading + " ";  // Intinya 1 halaman
        }

        // Only the first true flag in this fixed order applies: name ascending, name descending,
        // date ascending, remainder ascending, remainder descending, profit when where_modal is
        // on, then username either way.
        if (sortasc_nama) {
            sOrder = " ORDER BY Nama ASC ";
        } else if (sortdesc_nama) {
            sOrder = " ORDER BY Nama DESC ";
        } else if (sortasc_tanggal) {
            sOrder = " ORDER BY Tanggal ASC, Waktu ASC ";
        } else if (sortasc_sisa) {
            sOrder = " ORDER BY Total-Bayar ASC ";
        } else if (sortdesc_sisa) {
            sOrder = " ORDER BY Total-Bayar DESC ";
        } else if (where_modal) {
            sOrder = " ORDER BY NotaJualNet-NotaModal ASC ";
        } else if (sortasc_username) {
            sOrder = " ORDER BY Username ASC ";
        } else if (sortdesc_username) {
            sOrder = " ORDER BY Username DESC ";
        }

        // Date and time descending is added as a tie-breaker after any chosen sort, or used alone:
        // sortasc_nama gives "ORDER BY Nama ASC , tbjual.Tanggal DESC, tbjual.Waktu DESC".
        if(!sOrder.trim().isEmpty()) {
            sOrder += ", tbjual.Tanggal DESC, tbjual.Waktu DESC ";
        } else {
            sOrder = " ORDER BY tbjual.Tanggal DESC, tbjual.Waktu DESC ";
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelling FilterNota keeps the current filter and list untouched.
        if (resultCode == Activity.RESULT_CANCELED) {
            // Batal / Cancel
            return;
        } else if (requestCode == FILTERNOTA && resultCode == Activity.RESULT_OK) {
            // Pick value from Filter and BacaData
            where_namaalamat = data.getBooleanExtra("where_namaalamat", false);
            where_nama = data.getStringExtra("where_nama");
            where_alamat = data.getStringExtra("where_alamat");
            where_telepon = data.getStringExtra("where_telepon");
            where_tanggal = data.getBooleanExtra("where_tanggal", false);
            where_tgldari = data.getStringExtra("where_tgldari");
            where_tglsampai = data.getStringExtra("where_tglsampai");
            where_sudahlunas = data.getBooleanExtra("where_sudahlunas", false);
            where_belumlunas = data.getBooleanExtra("where_belumlunas", false);
            where_belumcetak = data.getBooleanExtra("where_belumcetak", false);
            where_last1000 = data.getBooleanExtra("where_last1000", false);
            where_modal = data.getBooleanExtra("where_modal", false);
            sortasc_nama = data.getBooleanExtra("sortasc_nama", false);
            sortdesc_nama = data.getBooleanExtra("sortdesc_nama", false);
            sortasc_tanggal = data.getBooleanExtra("sortasc_tanggal", false);
            sortasc_sisa = data.getBooleanExtra("sortasc_sisa", false);
            sortdesc_sisa = data.getBooleanExtra("sortdesc_sisa", false);
            where_usernamecabang = data.getBooleanExtra("where_usernamecabang", false);
            where_username = data.getStringExtra("where_username");
            where_kodecabang = data.getStringExtra("where_kodecabang");
            sortasc_username = data.getBooleanExtra("sortasc_username", false);
            sortdesc_username = data.getBooleanExtra("sortdesc_username", false);
            where_caricatatan = data.getBooleanExtra("where_caricatatan", false);
            where_catatan = data.getStringExtra("where_catatan");

            susunWhere();

            // Mulai baca data dari halaman ke-0 lagi
            halaman = 0;

            // Baca data sesuai filter yang sudah dipilih diatas!
            BacaData();
        }
    }


    /**
     * Reads one page of records for the current filter into arrList: page 0 or -1 clears the list,
     * a positive page drops the placeholder and appends. It then refreshes the summary on the
     * first page, adds a placeholder when the page was full, sets halaman to -1 when rows ran out,
     * and either binds a new adapter or notifies the current one.
     */
    @Override
    public void BacaData() {
        try {
            firstVisiblePosition = lstDaftar.getFirstVisiblePosition();
            // getChildAt(0) is null while the list shows nothing, so the exception is swallowed
            // and the previous scroll values are kept.
            topEdge = lstDaftar.getChildAt(0).getTop();
        } catch (Exception ex) {
            // DO NOTHING
        }

        Log.e("BACADATA","Halaman: " + halaman);
        if(halaman <= 0) {
            arrList.clear();
        } else {
            // Drops the load-more row left by the previous page before the next page is appended.
            // It is found by its empty _no, since deleted rows may leave less than a full page.
            if(arrList.size() > 0 && arrList.get(arrList.size() - 1).get(FIELD_NO).isEmpty()) {
                arrList.remove(arrList.size() - 1);
            }
        }

        // Totals restart at zero on every read, so after a later page they cover only that page's
        // rows.
        totaljualnet = 0;
        totalmodal = 0;
        totallaba = 0;

        DBHelper dbhelper = new DBHelper(getContext(), GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
        SQLiteDatabase db = dbhelper.getWritableDatabase();
        Cursor cursor = null;

        // One-row probe for any record dated after GlobalVars.TGLBAHEULA; when records appear
        // after an empty state, where_last1000 is switched back on because ketFilter cleared it
        // while the table was empty.
        String sql = "SELECT * FROM tbjual WHERE Tanggal>'" + GlobalVars.TGLBAHEULA + "' LIMIT 0,1";
        cursor = db.rawQuery(sql, null);

        if (cursor != null && cursor.moveToFirst()) {
            if(bBelumAdaNota) {
                where_last1000 = true;
            }
            bBelumAdaNota = false;
        } else {
            bBelumAdaNota = true;
        }

        if(cursor != null) {
            cursor.close();
        }

        // The offset is the number of rows already in the list, so rows deleted since the last
        // page are not skipped. With 30 per page and 60 rows loaded, it reads LIMIT 60,30.
        sLimit = " LIMIT " + arrList.size() + "," + GlobalVars.JumlahItemPerLoading +" ";

        // Tampilkan total nota berdasarkan filter nota saat ini
        sLimitKetSummary = "";

        // The page is shortened so the list never exceeds DefaultMax rows: with 990 rows loaded,
        // 30 per page and a cap of 1000, it reads LIMIT 990,10; at exactly 1000 it reads LIMIT
        // 1000,0, gets no rows and halaman becomes -1.
        if(where_last1000) {
            if (arrList.size() + GlobalVars.JumlahItemPerLoading > GlobalVars.DefaultMax) {
                sLimit = " LIMIT " + arrList.size() + "," + (GlobalVars.DefaultMax - arrList.size()) + " ";
            }

            // The summary then counts only the first DefaultMax matching rows, the same set the
            // capped list can show.
            sLimitKetSummary = " LIMIT 0," + GlobalVars.DefaultMax;
        }

        // Fallback so the query text never lacks its WHERE clause, which the join query below
        // needs before its added AND.
        if(sWhere.trim().equals("")) {
            // SET DEFAULT WHERE jika kosong
            sWhere = " WHERE tbjual._no<>-1 AND Tanggal>'" + GlobalVars.TGLBAHEULA + "' ";
        }

        // The join keeps only records with at least one item whose name and unit match a tbbarang
        // row not of type NON, so records without such items drop out under this filter; NotaModal
        // is the sum of QtyK times Modal over those items.
        if(where_modal) {
            sQuery = "SELECT tbjual.*, IFNULL(SUM(tbjualitem.JumlahHargaNET),0) NotaJualNet, IFNULL(SUM(tbjualitem.QtyK*tbbarang.Modal),0) NotaModal FROM tbjual, tbjualitem INNER JOIN tbbarang ON tbjualitem.NamaBarang=tbbarang.NamaBarang AND tbjualitem.SatuanK=tbbarang.Satuan AND tbbarang.Tipe<>'NON' " + sWhere + "   AND tbjual._no=tbjualitem._no GROUP BY tbjual._no " + sOrder + " #LIMIT# ";
        } else {
            sQuery = "SELECT * FROM tbjual " + sWhere + sOrder + " #LIMIT# ";
        }

        cursor = db.rawQuery(sQuery.replace("#LIMIT#", sLimit), null);

        int hitbrs = 0;
        // The summary runs only on the first page, since later pages share the same filter and
        // would give the same figures.
        if(halaman <= 0) {
            // Baca ketSummary hanya saat 1st halaman saja
            ketSummary(sQuery.replace("#LIMIT#", sLimitKetSummary));
        }

        if (cursor != null && cursor.moveToFirst()) {
            do {
                String no = cursor.getString(cursor.getColumnIndexOrThrow(FIELD_NO));
                String nonota = cursor.getString(cursor.getColumnIndexOrThrow(FIELD_NONOTA));
                String tgl = cursor.getString(cursor.getColumnIndexOrThrow(FIELD_TANGGAL));
                String wkt = cursor.getString(cursor.getColumnIndexOrThrow(FIELD_WAKTU)).substring(0,5);
                String nama = cursor.getString(cursor.getColumnIndexOrThrow(FIELD_NAMA));
                String inisial = Utils.getInisial(nama);
                String alamat = cursor.getString(cursor.getColumnIndexOrThrow(FIELD_ALAMAT));
                double total = cursor.getDouble(cursor.getColumnIndexOrThrow(FIELD_TOTAL));
                double bayar = cursor.getDouble(cursor.getColumnIndexOrThrow(FIELD_BAYAR));
                String catatan = cursor.getString(cursor.getColumnIndexOrThrow(FIELD_CATATAN));
                String cetak = cursor.getString(cursor.getColumnIndexOrThrow(FIELD_CETAK));
                String _mp_ = cursor.getString(cursor.getColumnIndexOrThrow(FIELD_MP));

                String kodecabang = cursor.getString(cursor.getColumnIndexOrThrow(FIELD_KODECABANG));
                String username = cursor.getString(cursor.getColumnIndexOrThrow(FIELD_USERNAME));

                String usernamecabang = username + (kodecabang.isEmpty() ? "":", " + kodecabang);
                if(username.isEmpty() || username.equals(GlobalVars.SETTING_USERNAME)) {
                    usernamecabang = "";
                    kodecabang = "";
                    username = "";
                }

                double sisa = 0;
                if (total >= 0) {
                    sisa = total - bayar;
                    if(sisa <= 0.0) {
                        sisa = 0.0;
                    }
                } else {
                    sisa = total - bayar;
                    if(sisa >= 0.0) {
                        sisa = 0.0;
                    }
                }

                double netnota = 0;
                double notamodal = 0;
                double notalaba = 0;

                if(where_modal) {
                    netnota = cursor.getDouble(cursor.getColumnIndexOrThrow(FIELD_NOTAJUALNET));
                    notamodal = cursor.getDouble(cursor.getColumnIndexOrThrow(FIELD_NOTAMODAL));
                    notalaba = netnota - notamodal;

                    totaljualnet = totaljualnet + netnota;
                    totalmodal = totalmodal + notamodal;
                    totallaba = totallaba + notalaba;
                }

                HashMap<String, String> hKonten = new HashMap<String, String>();
                hKonten.put(FIELD_NO, no);
                hKonten.put(FIELD_NAMA, nama);
                hKonten.put(FIELD_ALAMAT, alamat);
                hKonten.put(FIELD_INISIAL, inisial);
                hKonten.put(FIELD_NONOTA, nonota);

                hKonten.put(FIELD_TANGGAL, Utils.DBDateToIndoDate(tgl));
                hKonten.put(FIELD_WAKTU, wkt);
                hKonten.put(FIELD_TOTAL, Utils.formatCur(total));
                hKonten.put(FIELD_BAYAR, Utils.formatCur(bayar));
                hKonten.put(FIELD_SISA, Utils.formatCur(sisa));

                hKonten.put(FIELD_LABELTOTAL, getResources().getString(R.string.label_daftarnota_total));
                if(total == 0) {
                    hKonten.put(FIELD_LABELSISA, getResources().getString(R.string.label_total));
                    hKonten.put(FIELD_SISA, "");
                    hKonten.put(FIELD_LABELTOTAL, "");
                } else if(sisa == 0) {
                    hKonten.put(FIELD_LABELSISA, getResources().getString(R.string.label_daftarnota_lunas));
                    hKonten.put(FIELD_SISA, "");
                } else {
                    hKonten.put(FIELD_LABELSISA, getResources().getString(R.string.label_daftarnota_sisa));
                }

                // With the marketplace feature on, an unpaid record named after the Tokopedia
                // entry that holds an IDOrder fragment is passed to Utils.LunasiNotaMarketplace;
                // its callback rewrites the already-listed map, so the new amounts show on the
                // next redraw of that row.
                if(GlobalVars.SETTINGLAIN_FITURMARKETPLACE) {
                    if(nama.equals(GlobalVars.MP_Tokopedia)) {
                        if(bayar == 0 && _mp_.contains("{\"IDOrder\":")) {
                            // Tokopedia dan belum lunas
                            String IDMarketplace = GlobalVars.MP_Toped;

                            Utils.LunasiNotaMarketplace(getActivity(),
                                    IDMarketplace, nonota, new Utils.InterfaceDone() {
                                @Override
                                public void onDone(String toppedTotalNotaMarketplace, String string2, String string3) {
                                    // The first callback value is parsed after stripping the
                                    // "Total:" prefix, so "Total:150000" becomes 150000.0 and is
                                    // written as both total and paid amount.
                                    double total2 = Double.valueOf(toppedTotalNotaMarketplace.replace("Total:", ""));

                                    hKonten.put(FIELD_TOTAL, Utils.formatCur(total2));
                                    hKonten.put(FIELD_BAYAR, Utils.formatCur(total2));

                                    hKonten.put(FIELD_LABELSISA, getResources().getString(R.string.label_daftarnota_lunas));
                                    hKonten.put(FIELD_SISA, "");
                                }
                            });
                        }
                    }
                }

                hKonten.put(FIELD_CATATAN, catatan);
                hKonten.put(FIELD_CETAK, cetak);

                if (where_modal) {
                    hKonten.put(FIELD_NOTAJUALNET, Utils.formatCur(netnota));
                    hKonten.put(FIELD_NOTAMODAL, Utils.formatCur(notamodal));
                    hKonten.put(FIELD_NOTALABA, Utils.formatCur(notalaba));
                    hKonten.put(FIELD_NETMODALLABA, getResources().getString(R.string.label_net) + " " + Utils.formatCur(netnota) + " " + getResources().getString(R.string.label_modal) + " " + Utils.formatCur(notamodal) + " " + getResources().getString(R.string.label_laba) + " " + Utils.formatCur(notalaba));
                }
                hKonten.put(FIELD_FLAGHAPUS, "0");
                hKonten.put(FIELD_USERNAMECABANG, usernamecabang);
                hKonten.put(FIELD_USERNAME, username);
                hKonten.put(FIELD_KODECABANG, kodecabang);

                // Same marketplace test as the single-row refresh in onResume, so both paths store
                // the same FIELD_MP value.
                if(_mp_.contains("{\"IDOrder\":")) {
                    hKonten.put(FIELD_MP, nama);
                } else {
                    hKonten.put(FIELD_MP, "");
                }

                arrList.add(hKonten);

                hitbrs++;
            } while (cursor.moveToNext());

            // A full page suggests more rows exist, so an all-empty placeholder row is appended;
            // its empty _no lets the next page remove it, and Cetak and FlagHapus are "0" so
            // integer parses and the print icon test still work on it.
            if(hitbrs >= GlobalVars.JumlahItemPerLoading) {
                HashMap<String, String> hKonten = new HashMap<String, String>();
                hKonten.put(FIELD_NO, "");
                hKonten.put(FIELD_NAMA, "");
                hKonten.put(FIELD_ALAMAT, "");
                hKonten.put(FIELD_INISIAL, "");
                hKonten.put(FIELD_NONOTA, "");
                hKonten.put(FIELD_TANGGAL, "");
                hKonten.put(FIELD_WAKTU, "");
                hKonten.put(FIELD_TOTAL, "");
                hKonten.put(FIELD_BAYAR, "");
                hKonten.put(FIELD_SISA, "");

                hKonten.put(FIELD_LABELTOTAL, "");
                hKonten.put(FIELD_LABELSISA, "");
                hKonten.put(FIELD_SISA, "");

                hKonten.put(FIELD_LABELTOTAL, "");
                hKonten.put(FIELD_CATATAN, "");
                hKonten.put(FIELD_CETAK, "0");

                hKonten.put(FIELD_NOTAJUALNET, "");
                hKonten.put(FIELD_NOTAMODAL, "");
                hKonten.put(FIELD_NOTALABA, "");
                hKonten.put(FIELD_NETMODALLABA, "");
                hKonten.put(FIELD_FLAGHAPUS, "0");
                hKonten.put(FIELD_USERNAMECABANG, "");
                hKonten.put(FIELD_USERNAME, "");
                hKonten.put(FIELD_KODECABANG, "");

                hKonten.put(FIELD_MP, "");

                arrList.add(hKonten);
            } else {
                // A short page after the first means the end was reached; a short first page
                // leaves halaman at 0, so a scroll to the end still starts one more read, which
                // finds nothing and then sets -1.
                if(halaman > 0) {
                    // Semua halaman sudah habis
                    halaman = -1;
                }
            }
        } else {
            // Semua halaman sudah ke-baca
            halaman = -1;
        }

        if(cursor != null) {
            cursor.close();
        }

        dbhelper.close();


        // halaman is 0 or -1 after a first-page read or an empty later page, and then a new
        // adapter is bound; otherwise the appended rows are shown by notifying the existing
        // adapter.
        if(halaman <= 0) {
            setListView();
        } else {
            if(arrList.size() > 0) {
                adapter.notifyDataSetChanged();
            }
        }

        // Reads run synchronously on the calling thread, so the loading guard is released within
        // the same call that set it.
        isLoading = false;

        try {
            lstDaftar.setSelectionFromTop(firstVisiblePosition, topEdge);
        } catch (Exception ex) {
            // DO NOTHING
        }
    }

    /**
     * Summarises the filtered list by wrapping sQueryList as a subquery, then writes the
     * description of the filter, totals and remaining amount into the summary labels; with no
     * records at all it only hides the labels and refreshes the filter text.
     */
    private void ketSummary(String sQueryList) {
        String ket = "";
        if(bBelumAdaNota) {
            lblSummary.setVisibility(View.GONE);
            lblSummaryLaba.setVisibility(View.GONE);

            ketFilter();
        } else {
            // Sisa adds only positive remainders: a record of 100 with 30 paid and one of 50 with
            // 80 paid give 70, because Bayar greater than Total counts as 0.
            String sql = "SELECT COUNT(tbt._no) JumlahNota, IFNULL(SUM(tbt.Total),0) Total, " +
                    "IFNULL(SUM(CASE tbt.Bayar>tbt.Total WHEN 1 THEN 0 ELSE tbt.Total-tbt.Bayar END),0) Sisa FROM (" + sQueryList + ") tbt";
            if (where_modal) {
                sql = "SELECT COUNT(tbt._no) JumlahNota, IFNULL(SUM(tbt.Total),0) Total, " +
                        "IFNULL(SUM(CASE tbt.Bayar>tbt.Total WHEN 1 THEN 0 ELSE tbt.Total-tbt.Bayar END),0) Sisa, IFNULL(SUM(tbt.NotaJualNet),0) NotaJualNet, IFNULL(SUM(tbt.NotaModal),0) NotaModal FROM (" + sQueryList + ") tbt";
            }

            DBHelper dbhelper = new DBHelper(getContext(), GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
            SQLiteDatabase db = dbhelper.getWritableDatabase();
            Cursor cursor = db.rawQuery(sql, null);

            int jumnotabayar = 0;
            double totaldetail = 0;
            double sisa = 0;
            double netnota = 0;
            double notamodal = 0;
            double notalaba = 0;


            if (cursor != null && cursor.moveToFirst()) {
                jumnotabayar = cursor.getInt(cursor.getColumnIndexOrThrow("JumlahNota"));
                totaldetail = cursor.getDouble(cursor.getColumnIndexOrThrow("Total"));
                sisa = cursor.getDouble(cursor.getColumnIndexOrThrow("Sisa"));

                if (where_modal) {
                    netnota = cursor.getDouble(cursor.getColumnIndexOrThrow("NotaJualNet"));
                    notamodal = cursor.getDouble(cursor.getColumnIndexOrThrow("NotaModal"));
                    notalaba = netnota - notamodal;
                }
            }

            if (cursor != null) {
                cursor.close();
            }

            ketFilter();

            String sNotaPlural = getResources().getString(R.string.label_nota);
            // For a count of one in the English resource set, every "es" in the label is replaced
            // with "e" to form the singular.
            if(getResources().getString(R.string.bahasa).equals("English")) {
                if(jumnotabayar == 1) {
                    sNotaPlural = sNotaPlural.replace("es","e");
                }
            }

            ket = getResources().getString(R.string.label_total) +
                    " " + Utils.formatCur(totaldetail) + " " + getResources().getString(R.string.label_dari_k) + " " +
            jumnotabayar + " " + sNotaPlural + ". ";

            // The total part is blanked unless the total preference is on; an owner with a
            // subscription type turns the preference on here and keeps it, while a non-owner with
            // one, or a device without a subscription type that has connected to the cloud before,
            // gets it blanked.
            if(!Utils.bacaPreferences(getActivity(), GlobalVars.PREF_TAG_TAMPILTOTALNOTA)) {
                if(MainActivity.sAdaKonekCloud_TipeLangganan.isEmpty()) {
                    if (MainActivity.bPernahKonekCLOUD) {
                        Log.e("DaftarNota", "bTampilTotalNota: 02");

                        ket = "";
                    }
                } else {
                    if (MainActivity.getPemilikUsaha.equals("1")) {
                        Utils.simpanPreferences(getActivity(), GlobalVars.PREF_TAG_TAMPILTOTALNOTA, true);
                    } else {
                        ket = "";
                    }
                }
            }

            // The remaining or paid part is appended whether or not the total part was blanked; a
            // zero count shows neither.
            if(sisa > 0) {
                ket = ket + getResources().getString(R.string.label_sisa) + " " + Utils.formatCur(sisa) + ".";
            } else {
                if(jumnotabayar != 0) {
                    if(jumnotabayar == 1) {
                        ket = ket + getResources().getString(R.string.label_summary_lunas);
                    } else {
                        ket = ket + getResources().getString(R.string.label_summary_lunassemua);
                    }
                }
            }

            lblSummary.setText(ket);
            lblSummary.setVisibility(View.VISIBLE);

            if (where_modal) {
                ket = getResources().getString(R.string.label_net) + " " + Utils.formatCur(netnota) + " " + getResources().getString(R.string.label_modal) + " " + Utils.formatCur(notamodal) + " " + getResources().getString(R.string.label_laba) + " " + Utils.formatCur(notalaba) + ".";
                // The colour follows totallaba, the sum built while reading rows, while the text
                // shows the profit from this summary query.
                if (totallaba < 0) {
                    lblSummaryLaba.setTextColor(getResources().getColor(android.R.color.holo_red_dark));
                } else {
                    lblSummaryLaba.setTextColor(getResources().getColor(android.R.color.holo_green_dark));
                }

                lblSummaryLaba.setText(ket);
                lblSummaryLaba.setVisibility(View.VISIBLE);
            } else {
                lblSummaryLaba.setVisibility(View.GONE);
            }

        } // bBelumAdaNota
    }

    /**
     * Writes the human-readable filter description into lblFilter; when no record exists it
     * instead shows the empty message and resets every static filter field, including
     * where_last1000, to false or empty.
     */
    private void ketFilter() {
        String ketfilter = "";
        if(bBelumAdaNota) {
            lblFilter.setText(getResources().getString(R.string.ket_belumadanota));

            where_namaalamat = false;
            where_nama = "";
            where_alamat = "";
            where_telepon = "";
            where_tanggal = false;
            where_tgldari = "";
            where_tglsampai = "";
            where_sudahlunas = false;
            where_belumlunas = false;
            where_belumcetak = false;
            where_last1000 = false;
            where_modal = false;
            sortasc_nama = false;
            sortdesc_nama = false;
            sortasc_tanggal = false;
            sortasc_sisa = false;
            sortdesc_sisa = false;
            where_usernamecabang = false;
            where_username = "";
            where_kodecabang = "";
            sortasc_username = false;
            sortdesc_username = false;
            where_caricatatan = false;
            where_catatan = "";

        } else {
            if (where_last1000) {
                ketfilter = getResources().getString(R.string.label_berdasarkan_last1000nota) + " ";
            } else {
                ketfilter = getResources().getString(R.string.label_semuanota) + " ";
            }

            if (where_sudahlunas) {
                ketfilter = ketfilter + getResources().getString(R.string.label_yangsudahlunas) + " ";
            }
            if (where_belumlunas) {
                ketfilter = ketfilter + getResources().getString(R.string.label_yangbelumlunas) + " ";
            }
            if (where_belumcetak) {
                if (where_sudahlunas || where_belumlunas) {
                    ketfilter = ketfilter + getResources().getString(R.string.label_danbelumcetak) + " ";
                } else {
                    ketfilter = ketfilter + getResources().getString(R.string.label_yangbelumcetak) + " ";
                }
            }

            if (where_tanggal) {
                ketfilter = ketfilter + getResources().getString(R.string.label_tgl) + " " + where_tgldari + " ";
                // The end date is shown only when it differs from the start date, so a one-day
                // range reads as a single date.
                if (!Objects.equals(where_tglsampai, where_tgldari)) {
                    ketfilter = ketfilter + getResources().getString(R.string.label_sd) + " " + where_tglsampai + " ";
                }
            }

            if (where_namaalamat) {
                ketfilter = ketfilter + getResources().getString(R.string.label_dari_k) + " " + where_nama.trim();
                // A comma is inserted only when name, address and phone are all non-empty; the
                // double-space replace runs once, tidying the gaps left by empty parts.
                if (!where_nama.trim().isEmpty() && !where_alamat.trim().isEmpty() && !where_telepon.trim().isEmpty()) {
                    ketfilter = ketfilter + ", ";
                }
                ketfilter = ketfilter + where_alamat + " ";
                ketfilter = ketfilter + where_telepon + " ";

                ketfilter = ketfilter.replace("  ", " ");
            }

            if (where_usernamecabang) {
                // Username and branch are joined with a comma only when both are non-empty.
                ketfilter = ketfilter + getResources().getString(R.string.label_olehusername) + " " + where_username.trim();
                if (!where_username.trim().isEmpty() && !where_kodecabang.trim().isEmpty()) {
                    ketfilter = ketfilter + ", ";
                }
                ketfilter = ketfilter + where_kodecabang + " ";
            }

            if (where_caricatatan) {
                ketfilter = ketfilter + getResources().getString(R.string.label_catatan)  + " " + where_catatan.trim();
            }

            lblFilter.setText(ketfilter.trim() + ".");
        }
    }

    /**
     * Shows or hides the selection bar; hiding clears every row flag, and both directions reset
     * the selected count. Showing stores the activity's cloud status and sets it to none, hiding
     * restores it when the stored value is non-zero, and the static bSedangTampilPanelHapus
     * mirrors the bar's state.
     */
    private void tampilPanelHapus(boolean bTampil) {
        if(!bTampil) {
            int jumbrs = arrList.size();
            for (int j = 0; j < jumbrs; j++) {
                arrList.get(j).put(FIELD_FLAGHAPUS, "0");
            }
        }

        jumPilih = 0;
        panelHapus.setVisibility((bTampil ? View.VISIBLE : View.INVISIBLE));

        // The adapter is notified only when rows exist.
        if(arrList.size() > 0) {
            adapter.notifyDataSetChanged();
        }

        MainActivity mAct = (MainActivity) getActivity();
        if(bTampil) {
            mAct.prevCloudStatus = mAct.cloudStatus;
            mAct.setCloudStatus(mAct.CLOUD_STATUS_NONE);
            MainActivity.bSedangTampilPanelHapus = true;
        } else {
            if(mAct.prevCloudStatus != 0) {
                mAct.setCloudStatus(mAct.prevCloudStatus);
            }
            MainActivity.bSedangTampilPanelHapus = false;
        }
    }

    /**
     * Flips one row's flag and keeps jumPilih in step, never below zero; select-all counts as
     * reached only when the count equals the full list size.
     */
    private void togglePilihHapus(int pos) {
        if(Integer.valueOf(arrList.get(pos).get(FIELD_FLAGHAPUS)) == 0) {
            arrList.get(pos).put(FIELD_FLAGHAPUS, "1");
            jumPilih++;
        } else {
            arrList.get(pos).put(FIELD_FLAGHAPUS, "0");
            jumPilih--;
            if(jumPilih <= 0) {
                jumPilih = 0;
            }
        }

        // The comparison uses arrList.size(), which includes a trailing placeholder row when one
        // is present.
        if(jumPilih == arrList.size()) {
            bPilihSemua = true;
        } else {
            bPilihSemua = false;
        }

        lblTerpilih.setText(jumPilih + "");

        adapter.notifyDataSetChanged();
    }

    /**
     * Select-all toggle: when everything is selected it clears all flags, otherwise it flags every
     * real row and skips rows whose initials, date or time are empty.
     */
    private void togglePilihHapusSemua(){
        if(bPilihSemua) {
            jumPilih = 0;

            int jumbrs = arrList.size();
            for(int j = 0; j < jumbrs; j++) {
                arrList.get(j).put(FIELD_FLAGHAPUS, "0");
            }
            bPilihSemua = false;
        } else {
            jumPilih = arrList.size();

            // The count excludes a trailing placeholder: 31 rows with a placeholder last gives a
            // count of 30.
            if(jumPilih > 1) {
                // Baris terakhir yang kosong (penanda load more) tidak ikut dihitung
                if(arrList.get(jumPilih - 1).get(FIELD_INISIAL).isEmpty() &&
                        arrList.get(jumPilih - 1).get(FIELD_TANGGAL).isEmpty() &&
                        arrList.get(jumPilih - 1).get(FIELD_WAKTU).isEmpty()){
                    jumPilih--;
                }
            }

            int jumbrs = arrList.size();
            for(int j = 0; j < jumbrs; j++) {
                if(arrList.get(j).get(FIELD_INISIAL).isEmpty() ||
                        arrList.get(j).get(FIELD_TANGGAL).isEmpty() ||
                        arrList.get(j).get(FIELD_WAKTU).isEmpty()){
                    continue;
                }

                arrList.get(j).put(FIELD_FLAGHAPUS, "1");
            }
            bPilihSemua = true;
        }

        lblTerpilih.setText(jumPilih + "");

        adapter.notifyDataSetChanged();
    }

    /**
     * Callbacks for the four entries of the drop-down menu; onCreateView supplies the actions that
     * launch each list screen.
     */
    private interface interfacePopupDropDownListNotaListener {
        void mnuPelanggan();
        void mnuPembelian();
        void mnuBiaya();
        void mnuTransfer();
    }
    /**
     * Inflates the given menu layout into a focusable, wrap-content popup below the anchor that
     * closes when touched outside. Each entry's label and icon run the same action; purchase, cost
     * and transfer first check the access list for users who have connected to the cloud before
     * and show a toast instead when the right is missing. The popup is dismissed in every case.
     */
    private PopupWindow showPopupDropDown(final Activity context, final View anchor, int mLayout,
                                          final interfacePopupDropDownListNotaListener listener) {

        // inflate the layout of the popup window
        LayoutInflater inflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View popupView = inflater.inflate(mLayout, null);

        // create the popup window
        int width = LinearLayout.LayoutParams.WRAP_CONTENT;
        int height = LinearLayout.LayoutParams.WRAP_CONTENT;
        final PopupWindow popup = new PopupWindow(popupView,width,height);

        popup.setOutsideTouchable(true);
        popup.setFocusable(true);
        // Elevation exists only from API 21, so older devices show the popup flat.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            popup.setElevation(100);
        }

        // show the popup window
        popup.showAsDropDown(anchor, 0, 0);

        TextView txtPelanggan = (TextView) popupView.findViewById(R.id.lblSubMenuPelanggan);
        TextView txtPembelian = (TextView) popupView.findViewById(R.id.lblSubMenuPembelian);
        TextView txtBiaya = (TextView) popupView.findViewById(R.id.lblSubMenuBiaya);
        TextView txtTransfer = (TextView) popupView.findViewById(R.id.lblSubMenuTransfer);

        ImageView imgPelanggan = (ImageView) popupView.findViewById(R.id.imgSubMenuPelanggan);
        ImageView imgPembelian = (ImageView) popupView.findViewById(R.id.imgSubMenuPembelian);
        ImageView imgBiaya = (ImageView) popupView.findViewById(R.id.imgSubMenuBiaya);
        ImageView imgTransfer = (ImageView) popupView.findViewById(R.id.imgSubMenuTransfer);

        // Transfer entries are hidden unless the store-account feature setting is on.
        if(GlobalVars.SETTINGLAIN_FITURREKENINGTOKO) {
            txtTransfer.setVisibility(View.VISIBLE);
            imgTransfer.setVisibility(View.VISIBLE);
        } else {
            txtTransfer.setVisibility(View.GONE);
            imgTransfer.setVisibility(View.GONE);
        }

        txtPelanggan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){
                listener.mnuPelanggan();

                popup.dismiss();
            }
        });

        txtPembelian.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){
                if(MainActivity.bPernahKonekCLOUD &&
                        !MainActivity.getHakAkses.contains(GlobalVars.HAKAKSES_PEMBELIAN)) {
                    Toast.makeText(getContext(), getResources().getString(R.string.hakakses_gagal_pembelian),
                            Toast.LENGTH_LONG).show();
                    popup.dismiss();
                } else {
                    listener.mnuPembelian();
                    popup.dismiss();
                }
            }
        });

        txtBiaya.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){
                if(MainActivity.bPernahKonekCLOUD && !MainActivity.getHakAkses.contains(GlobalVars.HAKAKSES_BIAYA)) {
                    Toast.makeText(getContext(), getResources().getString(R.string.hakakses_gagal_biaya),
                            Toast.LENGTH_LONG).show();
                    popup.dismiss();
                } else {
                    listener.mnuBiaya();
                    popup.dismiss();
                }
            }
        });

        txtTransfer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(MainActivity.bPernahKonekCLOUD &&
                        !MainActivity.getHakAkses.contains(GlobalVars.HAKAKSES_TRANSFER)) {
                    Toast.makeText(getContext(), getResources().getString(R.string.hakakses_gagal_transfer),
                            Toast.LENGTH_LONG).show();
                    popup.dismiss();
                } else {
                    listener.mnuTransfer();
                    popup.dismiss();
                }
            }
        });

        imgPelanggan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.mnuPelanggan();

                popup.dismiss();
            }
        });

        imgPembelian.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(MainActivity.bPernahKonekCLOUD &&
                        !MainActivity.getHakAkses.contains(GlobalVars.HAKAKSES_PEMBELIAN)) {
                    Toast.makeText(getContext(), getResources().getString(R.string.hakakses_gagal_pembelian),
                            Toast.LENGTH_LONG).show();
                    popup.dismiss();
                } else {
                    listener.mnuPembelian();
                    popup.dismiss();
                }
            }
        });

        imgBiaya.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(MainActivity.bPernahKonekCLOUD && !MainActivity.getHakAkses.contains(GlobalVars.HAKAKSES_BIAYA)) {
                    Toast.makeText(getContext(), getResources().getString(R.string.hakakses_gagal_biaya),
                            Toast.LENGTH_LONG).show();
                    popup.dismiss();
                } else {
                    listener.mnuBiaya();
                    popup.dismiss();
                }
            }
        });

        imgTransfer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(MainActivity.bPernahKonekCLOUD &&
                        !MainActivity.getHakAkses.contains(GlobalVars.HAKAKSES_TRANSFER)) {
                    Toast.makeText(getContext(), getResources().getString(R.string.hakakses_gagal_transfer),
                            Toast.LENGTH_LONG).show();
                    popup.dismiss();
                } else {
                    listener.mnuTransfer();
                    popup.dismiss();
                }
            }
        });

        return popup;
    }


    /**
     * Confirmation list with OK and cancel; choosing OK starts the settle task, which works on the
     * rows currently flagged in arrList.
     */
    private void konfirmasiLunas() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(getResources().getString(R.string.dialog_bayar));
        builder.setItems(
                new CharSequence[]{
                        getResources().getString(R.string.dialog_ok),
                        getResources().getString(R.string.dialog_batal)},
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                // KLIK OK
                                dialog.dismiss();

                                new BackgroundLunasProgress().execute();
                                break;

                            case 1:
                                // KLIK Batal
                                break;

                            default:
                                break;
                        }
                    }
                });
        builder.show();
    }

    /**
     * Settles each selected record by adding one payment for its remaining amount and then
     * recomputing Bayar from all payments; it reloads the list and leaves selection mode when
     * done.
     */
    class BackgroundLunasProgress extends CoroutinesAsyncTask<Integer, Integer, Integer> {
        private ProgressDialog pDialog;
        int idx = 0;

        String _tgl;
        ContentValues values;
        DBHelper dbhelper = null;
        SQLiteDatabase db = null;
        Cursor cursor = null;
        String _via = "";

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            pDialog = new ProgressDialog(getContext());
            pDialog.setMessage(getResources().getString(R.string.dialog_bayar_progress) + "...");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            pDialog.setMax(jumPilih);
            pDialog.show();

            // One date, formatted yyyy-MM-dd, is taken before the run and used for every payment
            // row it adds.
            final Calendar c = Calendar.getInstance();
            SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd");
            _tgl = sdfDate.format(c.getTime());

            dbhelper = new DBHelper(getContext(), GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
            db = dbhelper.getWritableDatabase();

            // ###PASTIKAN NAMA VIA HARUS DARI 'DEFAULT'###
            cursor = db.rawQuery("SELECT NamaRek, _extra_ FROM tbrekeningtoko ORDER BY NamaRek ASC", null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    String namarek = cursor.getString(cursor.getColumnIndexOrThrow("NamaRek"));

                    String extra = cursor.getString(cursor.getColumnIndexOrThrow("_extra_"));
                    if(extra.contains("|DEFAULT|")) {
                        _via = namarek;
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        @Override
        public Integer doInBackground(Integer... integers) {
            String no = "";

            // The loop walks the whole list and acts only on flagged rows; the placeholder row
            // carries flag "0" and is skipped.
            int jumitem = arrList.size();
            for(int j = 0; j < jumitem; j++) {

                int flaghapus = Integer.valueOf(arrList.get(j).get(FIELD_FLAGHAPUS));
                no = arrList.get(j).get(FIELD_NO);

                if(flaghapus == 1) {
                    String sqlpilihnotalist = "SELECT * FROM tbjual WHERE _no='" + no + "'";
                    cursor = db.rawQuery(sqlpilihnotalist, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        double total = cursor.getDouble(cursor.getColumnIndexOrThrow("Total"));
                        double bayar = cursor.getDouble(cursor.getColumnIndexOrThrow("Bayar"));
                        // The amount is not clamped here: total 100 with 30 paid inserts a payment
                        // of 70.
                        double sisa = total - bayar;

                        // The account name is stored in the Catatan column of tbjualbayar, Kembali
                        // is 0 and id_ol is -1.
                        db.execSQL("INSERT INTO tbjualbayar (_no, Bayar, Tanggal, Catatan, Kembali, id_ol) " +
                                "VALUES ('" + no +
                                "','" + sisa +
                                "','" + _tgl +
                                "','" + Utils.valid(_via) +
                                "','0'" +
                                ", '-1')");

                        // Bayar is rebuilt as the sum of every payment row for the record instead
                        // of being incremented, so payments of 30 and 70 give 100.
                        Cursor cursorBayar = db.rawQuery("SELECT IFNULL(SUM(Bayar),0) TotalBayar FROM tbjualbayar WHERE _no=" + no, null);
                        if (cursorBayar != null && cursorBayar.moveToFirst()) {
                            double totalbayar = cursorBayar.getDouble(cursorBayar.getColumnIndexOrThrow("TotalBayar"));
                            db.execSQL("UPDATE tbjual SET Bayar='" + totalbayar + "' WHERE _no=" + no);
                        }
                        cursorBayar.close();

                        // bUpload is reset to 0 before onPostExecute calls goUploadDownload.
                        db.execSQL("UPDATE tbjual SET bUpload=0 WHERE _no=" + no);
                    }

                    if (cursor != null) {
                        cursor.close();
                    }

                    idx++;
                    // Progress is set on the dialog directly from the loop; onProgressUpdate is
                    // not triggered because publishProgress is never called.
                    pDialog.setProgress(idx);
                }

            }

            return null;
        }

        @Override
        public void onProgressUpdate(Integer... values) {
            pDialog.setProgress(idx);
        }

        @Override
        public void onPostExecute(Integer integer) {
            // The shared connection is closed before BacaData, which opens its own.
            db.close();

            // Refresh
            halaman = 0;
            // Reloading from page 0 rebuilds every map with flag "0"; tampilPanelHapus afterwards
            // hides the bar and resets the count.
            BacaData();
            adapter.notifyDataSetChanged();

            ((MainActivity) getActivity()).goUploadDownload();

            bModeHapus = false;

            MainActivity.bPauseCloud = false;

            tampilPanelHapus(false);

            // Tampilkan total nota berdasarkan filter nota saat ini
            ketSummary(sQuery.replace("#LIMIT#", sLimitKetSummary));

            pDialog.dismiss();
        }
    }

    /**
     * Confirmation list with OK and cancel; choosing OK starts the copy task on the flagged rows.
     */
    private void konfirmasiCopy() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(getResources().getString(R.string.dialog_copy));
        builder.setItems(
                new CharSequence[]{
                        getResources().getString(R.string.dialog_ok),
                        getResources().getString(R.string.dialog_batal)},
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                // KLIK OK
                                dialog.dismiss();

                                new BackgroundCopyProgress().execute();
                                break;

                            case 1:
                                // KLIK Batal
                                break;

                            default:
                                break;
                        }
                    }
                });
        builder.show();
    }

    /**
     * Duplicates each selected record with its items and variants as a new unpaid, unprinted
     * record dated now, then deducts stock for the copy and queues marketplace stock updates.
     */
    class BackgroundCopyProgress extends CoroutinesAsyncTask<Integer, Integer, Integer> {
        private ProgressDialog pDialog;
        int idx = 0;

        ContentValues values;
        DBHelper dbhelper = null;
        SQLiteDatabase db = null;
        Cursor cursor = null;

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            pDialog = new ProgressDialog(getContext());
            pDialog.setMessage(getResources().getString(R.string.dialog_copy_progress) + "...");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            pDialog.setMax(jumPilih);
            pDialog.show();
        }

        @Override
        public Integer doInBackground(Integer... integers) {
            // A single timestamp is taken for the whole run, so every copy made in one run gets
            // the same date and time.
            final Calendar c = Calendar.getInstance();
            SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd");
            String tgl = sdfDate.format(c.getTime());
            SimpleDateFormat sdfTime = new SimpleDateFormat("HH:mm:ss");
            String wkt = sdfTime.format(c.getTime());

            String no = "";
            String idexim = "";

            String NoNota_Baru = "";
            String sql = "";
            String namakolom = "";

            int jumitem = arrList.size();
            for(int j = 0; j < jumitem; j++) {

                int flaghapus = Integer.valueOf(arrList.get(j).get(FIELD_FLAGHAPUS));
                no = arrList.get(j).get(FIELD_NO);

                if(flaghapus == 1) {
                    dbhelper = new DBHelper(getContext(), GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
                    db = dbhelper.getWritableDatabase();

                    sql = "SELECT * FROM tbjual WHERE _no='" + no + "'";
                    cursor = db.rawQuery(sql, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        values = new ContentValues();
                        // Each copy draws a fresh number from Utils.createNoNota; the counter is
                        // advanced with increaseNoNota only after the new row is found below.
                        values.put("NoNota", Utils.createNoNota(getActivity()));
                        values.put("NoCetak", 0);
                        values.put("Tanggal", tgl);
                        values.put("Waktu", wkt);
                        values.put("Nama", cursor.getString(cursor.getColumnIndexOrThrow("Nama")));
                        values.put("Alamat", cursor.getString(cursor.getColumnIndexOrThrow("Alamat")));
                        values.put("Telepon", cursor.getString(cursor.getColumnIndexOrThrow("Telepon")));
                        values.put("bDiskon", cursor.getInt(cursor.getColumnIndexOrThrow("bDiskon")));
                        values.put("bPajak", cursor.getInt(cursor.getColumnIndexOrThrow("bPajak")));
                        values.put("bInclusive", cursor.getInt(cursor.getColumnIndexOrThrow("bInclusive")));

                        values.put("bPajak2", cursor.getInt(cursor.getColumnIndexOrThrow("bPajak2")));
                        values.put("bOngkir", cursor.getInt(cursor.getColumnIndexOrThrow("bOngkir")));
                        values.put("bLainLain", cursor.getInt(cursor.getColumnIndexOrThrow("bLainLain")));
                        values.put("LabelLainLain", cursor.getString(cursor.getColumnIndexOrThrow("LabelLainLain")));

                        values.put("Diskon", cursor.getString(cursor.getColumnIndexOrThrow("Diskon")));
                        values.put("PajakPersen", cursor.getDouble(cursor.getColumnIndexOrThrow("PajakPersen")));
                        values.put("Pajak2Persen", cursor.getDouble(cursor.getColumnIndexOrThrow("Pajak2Persen")));
                        values.put("SubTotal", cursor.getDouble(cursor.getColumnIndexOrThrow("SubTotal")));
                        values.put("DiskonRp", cursor.getDouble(cursor.getColumnIndexOrThrow("DiskonRp")));
                        values.put("PajakRp", cursor.getDouble(cursor.getColumnIndexOrThrow("PajakRp")));
                        values.put("Pajak2Rp", cursor.getDouble(cursor.getColumnIndexOrThrow("Pajak2Rp")));
                        values.put("Ongkir", cursor.getDouble(cursor.getColumnIndexOrThrow("Ongkir")));
                        values.put("LainLain", cursor.getDouble(cursor.getColumnIndexOrThrow("LainLain")));

                        values.put("Total", cursor.getDouble(cursor.getColumnIndexOrThrow("Total")));
                        values.put("Bayar", 0);
                        values.put("Catatan", cursor.getString(cursor.getColumnIndexOrThrow("Catatan")));
                        values.put("Cetak", 0);
                        // The new IDExim combines the Utils timestamp with an MD5 of a random
                        // number and the Firebase id; it doubles as the key for finding the new
                        // row's _no right after the insert.
                        idexim = Utils.getTglWktEXIM() + Utils.md5(Utils.AngkaAcak(999999) + NotificationConfig.FirebaseId);
                        values.put("IDExim", idexim);
                        values.put("KodeCabang", GlobalVars.SETTING_KODECABANG);
                        values.put("Username", GlobalVars.SETTING_USERNAME);
                        values.put("bUpload", 0);
                        values.put("bPesanan", 0);  // MARKETPLACE
                        values.put("_mp_", "");     // DISABLE MARKETPLACE

                        db.insert("tbjual", null, values);
                    } else {
                        // When the source record is gone, no row is inserted and the lookup below
                        // runs with an empty IDExim.
                        idexim = "";
                    }

                    // Ambil _no
                    if (cursor != null) {
                        cursor.close();
                    }
                    NoNota_Baru = "";
                    sql = "SELECT _no FROM tbjual WHERE " +
                            "IDExim='" + idexim + "'";
                    cursor = db.rawQuery(sql, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        NoNota_Baru = cursor.getString(cursor.getColumnIndexOrThrow("_no"));

                        // ## TAMBAH UNTUK NO.NOTA BARU
                        Utils.increaseNoNota(getActivity());
                    }


                    // TBJUALITEM
                    if (cursor != null) {
                        cursor.close();
                    }
                    sql = "SELECT * FROM tbjualitem WHERE _no='" + no + "'";
                    cursor = db.rawQuery(sql, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        do {
                            values = new ContentValues();
                            // Items are copied under the new _no; HPPK and bHPPKModalAwal restart
                            // at 0 instead of being taken from the source.
                            values.put("_no", NoNota_Baru);
                            values.put("UrutanItem", cursor.getInt(cursor.getColumnIndexOrThrow("UrutanItem")));
                            values.put("NamaBarang", cursor.getString(cursor.getColumnIndexOrThrow("NamaBarang")));
                            values.put("Qty", cursor.getDouble(cursor.getColumnIndexOrThrow("Qty")));
                            values.put("Satuan", cursor.getString(cursor.getColumnIndexOrThrow("Satuan")));
                            values.put("HargaSatuan", cursor.getDouble(cursor.getColumnIndexOrThrow("HargaSatuan")));
                            values.put("Diskon", cursor.getString(cursor.getColumnIndexOrThrow("Diskon")));
                            values.put("JumlahHarga", cursor.getDouble(cursor.getColumnIndexOrThrow("JumlahHarga")));
                            values.put("JumlahHargaNET", cursor.getDouble(cursor.getColumnIndexOrThrow("JumlahHargaNET")));
                            values.put("CatatanItem", cursor.getString(cursor.getColumnIndexOrThrow("CatatanItem")));
                            values.put("QtyK", cursor.getDouble(cursor.getColumnIndexOrThrow("QtyK")));
                            values.put("SatuanK", cursor.getString(cursor.getColumnIndexOrThrow("SatuanK")));
                            values.put("HPPK", 0);              // MARKETPLACE
                            values.put("bHPPKModalAwal", 0);    // MARKETPLACE
                            db.insert("tbjualitem", null, values);
                        } while (cursor.moveToNext());
                    }


                    // TBJUALITEMVARIAN
                    if (cursor != null) {
                        cursor.close();
                    }
                    sql = "SELECT * FROM tbjualitemvarian WHERE _no='" + no + "'";
                    cursor = db.rawQuery(sql, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        do {
                            values = new ContentValues();
                            values.put("_no", NoNota_Baru);
                            values.put("UrutanItem", cursor.getInt(cursor.getColumnIndexOrThrow("UrutanItem")));
                            values.put("_urutvar", cursor.getInt(cursor.getColumnIndexOrThrow("_urutvar")));
                            values.put("Varian1", cursor.getString(cursor.getColumnIndexOrThrow("Varian1")));
                            values.put("Varian2", cursor.getString(cursor.getColumnIndexOrThrow("Varian2")));
                            values.put("Qty", cursor.getDouble(cursor.getColumnIndexOrThrow("Qty")));
                            db.insert("tbjualitemvarian", null, values);
                        } while (cursor.moveToNext());
                    }


                    // SET Subtotal
                    if (cursor != null) {
                        cursor.close();
                    }
                    namakolom = "SubTotal";
                    // SubTotal becomes the sum of JumlahHarga over the copied items; an aggregate
                    // SELECT always returns one row, so the EXISTS test passes and only the _no
                    // match limits the update.
                    sql = "UPDATE tbjual SET " + namakolom + "=" +
                            "(SELECT IFNULL(SUM(JumlahHarga),0) " +
                            "              FROM tbjualitem " +
                            "              WHERE _no=tbjualitem._no " +
                            "                AND _no='" + NoNota_Baru + "') " +
                            "WHERE EXISTS (SELECT IFNULL(SUM(JumlahHarga),0) " +
                            "              FROM tbjualitem " +
                            "              WHERE _no=tbjualitem._no " +
                            "                AND _no='" + NoNota_Baru + "') " +
                            "  AND _no='" + NoNota_Baru + "'";
                    db.execSQL(sql);

                    // SET Stok Barang
                    namakolom = "Stok";
                    // Stock of each goods row that matches a copied item by name and unit drops by
                    // the summed QtyK, for example items of 2 and 3 of the same goods lower Stok
                    // by 5. Goods with a non-zero correction in the record's branch dated at or
                    // after the record's date and time, compared as concatenated text, are left
                    // unchanged.
                    sql = "UPDATE tbbarang SET " + namakolom + "=" + namakolom + "-" +
                            "(SELECT IFNULL(SUM(QtyK),0) " +
                            "               FROM tbjualitem " +
                            "               WHERE _no='" + NoNota_Baru + "' " +
                            "                 AND NamaBarang=tbbarang.NamaBarang " +
                            "                 AND SatuanK=tbbarang.Satuan " +
                            "               GROUP BY NamaBarang, SatuanK) " +
                            "WHERE EXISTS (SELECT tbjual.IDExim " +
                            "              FROM tbjual, tbjualitem " +
                            "              WHERE tbjualitem._no='" + NoNota_Baru + "' " +
                            "                AND tbjualitem.NamaBarang=tbbarang.NamaBarang " +
                            "                AND tbjualitem.SatuanK=tbbarang.Satuan " +
                            "                AND tbjualitem._no=tbjual._no " +

                            // TEPAT SEHABIS EDIT NOTA JUAL, TIDAK BOLEH langsung update stok!
                            "                AND NOT EXISTS (SELECT tbK.IDExim FROM tbkoreksistok tbK " +
                            "                                WHERE tbK.NamaBarang=tbjualitem.NamaBarang " +
                            "                                  AND tbK.Satuan=tbjualitem.SatuanK " +
                            "                                  AND tbK.KodeCabang=tbjual.KodeCabang " +
                            "                                  AND tbK.Koreksi<>0 " +
                            "                                  AND (tbK.Tanggal||tbK.Waktu)>=(tbjual.Tanggal||tbjual.Waktu)) " +

                            "              GROUP BY NamaBarang, SatuanK) ;";
                    db.execSQL(sql);

                    // MARKETPLACE: Update Stok Barang Marketplace
                    sql = "INSERT INTO tbupdatestokmp " +
                            "SELECT tbjualitem.NamaBarang, tbjualitem.SatuanK, " +
                            "            IFNULL(tbjualitemvarian.Varian1,'') Varian1, " +
                            "            IFNULL(tbjualitemvarian.Varian2,'') Varian2 " +
                            "            FROM tbjualitem LEFT JOIN tbjualitemvarian " +
                            "                 ON tbjualitem._no=tbjualitemvarian._no " +
                            "                AND tbjualitem.UrutanItem=tbjualitemvarian.UrutanItem " +
                            "            WHERE tbjualitem._no=? AND EXISTS (SELECT tbjual.IDExim " +
                            "                          FROM tbjual, tbjualitem " +
                            "                          WHERE tbjualitem._no='" + NoNota_Baru + "' " +
                            "                            AND tbjualitem._no=tbjual._no " +

                            // TEPAT SEHABIS EDIT NOTA JUAL, TIDAK BOLEH langsung update stok!
                            "                            AND NOT EXISTS (SELECT tbK.IDExim FROM tbkoreksistok tbK " +
                            "                                            WHERE tbK.NamaBarang=tbjualitem.NamaBarang " +
                            "                                              AND tbK.Satuan=tbjualitem.SatuanK " +
                            "                                              AND tbK.KodeCabang=tbjual.KodeCabang " +
                            "                                              AND tbK.Koreksi<>0 " +
                            "                                              AND (tbK.Tanggal||tbK.Waktu)>=(tbjual.Tanggal||tbjual.Waktu)) " +

                            "                          GROUP BY NamaBarang, SatuanK) ;";
                    db.execSQL(sql, new Object[]{NoNota_Baru});

                    // SET Stok Barang Varian: NamaBarang, Satuan, Varian1, Varian2
                    sql = "UPDATE tbbarangvarian SET Stok=Stok-" +
                            "(SELECT IFNULL(SUM(tbjualitemvarian.Qty),0) " +
                            "               FROM tbjualitem, tbjualitemvarian " +
                            "               WHERE tbjualitem._no='" + NoNota_Baru + "' " +
                            "                 AND tbjualitemvarian._no='" + NoNota_Baru + "' " +
                            "                 AND tbjualitem._no=tbjualitemvarian._no " +
                            "                 AND tbjualitem.UrutanItem=tbjualitemvarian.UrutanItem " +
                            "                 AND tbjualitem.NamaBarang=tbbarangvarian.NamaBarang " +
                            "                 AND tbjualitem.SatuanK=tbbarangvarian.Satuan " +
                            "                 AND tbjualitemvarian.Varian1=tbbarangvarian.Varian1 " +
                            "                 AND tbjualitemvarian.Varian2=tbbarangvarian.Varian2 " +
                            "               GROUP BY tbjualitem.NamaBarang, tbjualitem.SatuanK, " +
                            "                        tbjualitemvarian.Varian1, tbjualitemvarian.Varian2) " +
                            "WHERE EXISTS (SELECT tbjual.IDExim " +
                            "              FROM tbjual, tbjualitem, tbjualitemvarian " +
                            "              WHERE tbjual._no='" + NoNota_Baru + "' " +
                            "                AND tbjualitem._no='" + NoNota_Baru + "' " +
                            "                AND tbjualitemvarian._no='" + NoNota_Baru + "' " +
                            "                AND tbjual._no=tbjualitemvarian._no " +
                            "                AND tbjualitem._no=tbjualitemvarian._no " +
                            "                AND tbjualitem.UrutanItem=tbjualitemvarian.UrutanItem " +
                            "                AND tbjualitem.NamaBarang=tbbarangvarian.NamaBarang " +
                            "                AND tbjualitem.SatuanK=tbbarangvarian.Satuan " +
                            "                AND tbjualitemvarian.Varian1=tbbarangvarian.Varian1 " +
                            "                AND tbjualitemvarian.Varian2=tbbarangvarian.Varian2 " +

                            // TEPAT SEHABIS EDIT NOTA JUAL, TIDAK BOLEH langsung update stok!
                            "                AND NOT EXISTS (SELECT tbK.IDExim FROM tbkoreksistok tbK " +
                            "                                WHERE tbK.NamaBarang=tbjualitem.NamaBarang " +
                            "                                  AND tbK.Satuan=tbjualitem.SatuanK " +
                            "                                  AND tbK.KodeCabang=tbjual.KodeCabang " +
                            "                                  AND tbK.Koreksi<>0 " +
                            "                                  AND (tbK.Tanggal||tbK.Waktu)>=(tbjual.Tanggal||tbjual.Waktu)) " +

                            "              GROUP BY tbjualitem.NamaBarang, tbjualitem.SatuanK, " +
                            "                       tbjualitemvarian.Varian1, tbjualitemvarian.Varian2) " +
                            "   AND KodeCabang='" + Utils.valid(GlobalVars.SETTING_KODECABANG) + "' ;";
                    db.execSQL(sql);

                    // Utils.updateTotalNota runs for the new record only after its items and
                    // SubTotal are in place.
                    Utils.updateTotalNota(getActivity(), "tbjual", NoNota_Baru, true);

                    // Each selected row opens and closes its own connection within the loop
                    // iteration.
                    db.close();

                    idx++;
                    pDialog.setProgress(idx);
                }

            }

            return null;
        }

        @Override
        public void onProgressUpdate(Integer... values) {
            pDialog.setProgress(idx);
        }

        @Override
        public void onPostExecute(Integer integer) {
            // Refresh
            halaman = 0;
            // Reloading from page 0 shows the copies, which land at the top under the default
            // newest-first order.
            BacaData();
            adapter.notifyDataSetChanged();

            ((MainActivity) getActivity()).goUploadDownload();

            bModeHapus = false;

            MainActivity.bPauseCloud = false;

            tampilPanelHapus(false);

            // Tampilkan total nota berdasarkan filter nota saat ini
            ketSummary(sQuery.replace("#LIMIT#", sLimitKetSummary));

            pDialog.dismiss();
        }
    }

    /**
     * Confirmation list with OK and cancel; choosing OK starts the delete task on the flagged
     * rows.
     */
    private void konfirmasiHapus() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(getResources().getString(R.string.dialog_hapus));
        builder.setItems(
                new CharSequence[]{
                        getResources().getString(R.string.dialog_ok),
                        getResources().getString(R.string.dialog_batal)},
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                // KLIK OK
                                dialog.dismiss();

                                new BackgroundHapusProgress().execute();
                                break;

                            case 1:
                                // KLIK Batal
                                break;

                            default:
                                break;
                        }
                    }
                });
        builder.show();
    }
    /**
     * Deletes each selected record the current user may delete, first returning its stock and
     * recording its IDExim in tbjualhapus, then removes the deleted positions from arrList.
     */
    class BackgroundHapusProgress extends CoroutinesAsyncTask<Integer, Integer, Integer> {
        private ProgressDialog pDialog;
        int idx = 0;
        ArrayList<Integer> baris = new ArrayList<Integer>();
        boolean bCabangLain = false;

        DBHelper dbhelper = null;
        SQLiteDatabase db = null;
        Cursor cursor = null;

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            pDialog = new ProgressDialog(getContext());
            pDialog.setMessage(getResources().getString(R.string.dialog_hapus_progress) + "...");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            pDialog.setMax(jumPilih);
            pDialog.show();
        }

        @Override
        public Integer doInBackground(Integer... integers) {
            String no = "";

            int jumitem = arrList.size();
            for(int j = 0; j < jumitem; j++) {
                int flaghapus = Integer.valueOf(arrList.get(j).get(FIELD_FLAGHAPUS));
                no = arrList.get(j).get(FIELD_NO);

                // A non-empty username in the map means a record by another user, since BacaData
                // blanks the device's own and empty usernames.
                String usernamecabang = arrList.get(j).get(FIELD_USERNAME);
                String kodecabang = arrList.get(j).get(FIELD_KODECABANG);

                if(flaghapus == 1) {
                    // Cabang tidak bisa hapus, kecuali pemilikusaha
                    if(!usernamecabang.isEmpty() && !MainActivity.getPemilikUsaha.equals("1")) {
                        bCabangLain = true;
                    } else {
                        baris.add(j);

                        dbhelper = new DBHelper(getContext(), GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
                        db = dbhelper.getWritableDatabase();

                        // Set stok kembali barang yang dibeli!
                        if(GlobalVars.SETTING_KODECABANG.equals(kodecabang) || kodecabang.isEmpty()) {
                            String namakolom = "Stok";
                            String sql = "UPDATE tbbarang SET " + namakolom + "=" + namakolom + "+" +
                                    "(SELECT IFNULL(SUM(QtyK),0) " +
                                    "                FROM tbjualitem " +
                                    "                WHERE _no='" + no + "' " +
                                    "                  AND NamaBarang=tbbarang.NamaBarang " +
                                    "                  AND SatuanK=tbbarang.Satuan " +
                                    "                GROUP BY NamaBarang, SatuanK) " +
                                    "WHERE EXISTS (SELECT tbjual.IDExim " +
                                    "              FROM tbjual, tbjualitem " +
                                    "              WHERE tbjualitem._no='" + no + "' " +
                                    "                AND tbjualitem.NamaBarang=tbbarang.NamaBarang " +
                                    "                AND tbjualitem.SatuanK=tbbarang.Satuan " +
                                    "                AND tbjualitem._no=tbjual._no " +

                                    // TEPAT SEHABIS EDIT NOTA JUAL, TIDAK BOLEH langsung update stok!
                                    "                AND NOT EXISTS (SELECT tbK.IDExim FROM tbkoreksistok tbK " +
                                    "                                WHERE tbK.NamaBarang=tbjualitem.NamaBarang " +
                                    "                                  AND tbK.Satuan=tbjualitem.SatuanK " +
                                    "                                  AND tbK.KodeCabang=tbjual.KodeCabang " +
                                    "                                  AND tbK.Koreksi<>0 " +
                                    "                                  AND (tbK.Tanggal||tbK.Waktu)>=(tbjual.Tanggal||tbjual.Waktu)) " +

                                    "              GROUP BY NamaBarang, SatuanK) ;";
                            db.execSQL(sql);

                            // MARKETPLACE: Change Barang Marketplace
                            sql = "INSERT INTO tbupdatestokmp " +
                                    "SELECT tbjualitem.NamaBarang, tbjualitem.SatuanK, " +
                                    "            IFNULL(tbjualitemvarian.Varian1,'') Varian1, " +
                                    "            IFNULL(tbjualitemvarian.Varian2,'') Varian2 " +
                                    "            FROM tbjualitem LEFT JOIN tbjualitemvarian " +
                                    "                 ON tbjualitem._no=tbjualitemvarian._no " +
                                    "                AND tbjualitem.UrutanItem=tbjualitemvarian.UrutanItem " +
                                    "            WHERE tbjualitem._no=? AND EXISTS (SELECT tbjual.IDExim " +
                                    "                          FROM tbjual, tbjualitem " +
                                    "                          WHERE tbjualitem._no='" + no + "' " +
                                    "                            AND tbjualitem._no=tbjual._no " +

                                    // TEPAT SEHABIS EDIT NOTA JUAL, TIDAK BOLEH langsung update stok!
                                    "                            AND NOT EXISTS (SELECT tbK.IDExim FROM tbkoreksistok tbK " +
                                    "                                            WHERE tbK.NamaBarang=tbjualitem.NamaBarang " +
                                    "                                              AND tbK.Satuan=tbjualitem.SatuanK " +
                                    "                                              AND tbK.KodeCabang=tbjual.KodeCabang " +
                                    "                                              AND tbK.Koreksi<>0 " +
                                    "                                              AND (tbK.Tanggal||tbK.Waktu)>=(tbjual.Tanggal||tbjual.Waktu)) " +

                                    "                          GROUP BY NamaBarang, SatuanK) ;";

                            db.execSQL(sql, new Object[]{no});
                        }

                        // Set stok Varian,  update stok barang varian
                        Utils.updateStokVarianPerNota(getActivity(), "tbjual", no, "+");

                        Utils.catatTanggalRecalcByNoTransaksi(getActivity(), Utils.MATransaksi.Jual, no);

                        // Kirim idexim yang dihapus ke tabel 'tbjualhapus'
                        String sql = "INSERT INTO tbjualhapus SELECT IDExim, 0 FROM tbjual WHERE _no='" + no + "';";
                        db.execSQL(sql);

                        // Hard Delete
                        sql = "DELETE FROM tbjual WHERE _no='" + no + "';";
                        db.execSQL(sql);

                        sql = "DELETE FROM tbjualitemvarian WHERE _no='" + no + "';";
                        db.execSQL(sql);

                        db.close();

                        // Hapus file paraf digital signature
                        try {
                            // The signature image named after _no under the app's external
                            // Signature folder is removed; a missing file or error is ignored.
                            File sourceFile = new File(getActivity().getExternalFilesDir(null),
                                    File.separator + "Signature/" + no + ".png");
                            sourceFile.delete();
                        } catch (Exception ex) {
                            // DO NOTHING
                        }
                    }

                    idx++;
                    pDialog.setProgress(idx);

                }
            }

            return null;
        }

        @Override
        public void onProgressUpdate(Integer... values) {
            pDialog.setProgress(idx);
        }

        @Override
        public void onPostExecute(Integer integer) {
            int jumbrs = baris.size();
            // Positions are removed from the highest down so earlier indices stay valid: with
            // positions 2 and 5, row 5 goes first, then row 2.
            for(int n = jumbrs - 1; n >= 0; n--) {
                int row = baris.get(n);
                arrList.remove(row);
            }


            // A list left with JumlahMinBacaDataLagi rows or fewer is reloaded from page 0 so
            // enough rows remain to scroll for the next page.
            if(arrList.size() == 0 || arrList.size() <= GlobalVars.JumlahMinBacaDataLagi) {
                // Refresh After Delete
                halaman = 0;
                BacaData();
            }
            adapter.notifyDataSetChanged();

            if(bCabangLain) {
                Toast.makeText(getActivity(), getResources().getString(R.string.cabang_tidakbisahapus), Toast.LENGTH_LONG).show();
            }

            ((MainActivity) getActivity()).goUploadDownload();

            bModeHapus = false;

            MainActivity.bPauseCloud = false;


            tampilPanelHapus(false);

            // Tampilkan total nota berdasarkan filter nota saat ini
            ketSummary(sQuery.replace("#LIMIT#", sLimitKetSummary));


            // Perlu Upload Hapus Koreksi Stok
            MainActivity.bPerluUploadKoreksiHapus = true;

            pDialog.dismiss();
        }
    }

    /**
     * Binds a fresh NotaAdapter to arrList; the field keys and view ids are matched by index, so
     * both arrays must stay in the same order.
     */
    private void setListView() {

        adapter = new NotaAdapter(
                this,
                arrList,
                R.layout.listview_nota,
                new String[]{
                        FIELD_NO, FIELD_NAMA, FIELD_ALAMAT, FIELD_INISIAL, FIELD_NONOTA,
                        FIELD_TANGGAL, FIELD_WAKTU, FIELD_TOTAL, FIELD_SISA,
                        FIELD_LABELTOTAL, FIELD_LABELSISA,
                        FIELD_NETMODALLABA, FIELD_CATATAN, FIELD_CETAK,
                        FIELD_FLAGHAPUS, FIELD_USERNAMECABANG,
                        FIELD_USERNAME, FIELD_KODECABANG,
                        FIELD_MP},
                new int[]{
                        R.id.lblNo, R.id.lblNama, R.id.lblAlamat, R.id.lblInisial, R.id.lblNoNota,
                        R.id.lblTanggal, R.id.lblWaktu, R.id.lblTotal, R.id.lblSisa,
                        R.id.lblLabelTotal, R.id.lblLabelSisa,
                        R.id.lblNetModalLaba, R.id.lblCatatan, R.id.lblCetak,
                        R.id.lblHapus, R.id.lblUsernameCabang,
                        R.id.lblUsername, R.id.lblKodeCabang,
                        R.id.lblMP}
        );

        lstDaftar.setAdapter(adapter);
    }

    /**
     * Adapter over the shared arrList reference, so changes made to arrList appear after
     * notifyDataSetChanged; getItem and getItemId both return the position.
     */
    private class NotaAdapter extends BaseAdapter {
        private ArrayList<HashMap<String, String>> lists;
        private int[] views;
        private String[] fields;
        int layout;
        private Fragment fragment;

        NotaAdapter(Fragment fragment, ArrayList<HashMap<String, String>> lists, int layout, String[] fields, int[] views) {
            this.fragment = fragment;
            this.layout = layout;
            this.lists = lists;
            this.fields = fields;
            this.views = views;
        }

        public int getCount() {
            return lists.size();
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Writes each mapped value into its label, then sets visibility per field. Recycled views
         * keep earlier states, so each branch sets both the visible and hidden case, and the order
         * of fields matters: the Inisial branch shows both select marks in selection mode before
         * the FlagHapus branch hides imgSelect for unselected rows.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (convertView == null) {
                convertView = inflater.inflate(layout, null);
            }

            HashMap<String, String> data = new HashMap<String, String>();
            data = lists.get(position);
            for (int i = 0; i < views.length; i++) {
                final TextView tv = (TextView) convertView.findViewById(views[i]);
                tv.setText(data.get(fields[i]));

                // Empty NoNota, as on the placeholder row, hides both the number and its
                // separator.
                if (fields[i].equals(FIELD_NONOTA)) {
                    if(!data.get(fields[i]).isEmpty()) {
                        ((TextView) convertView.findViewById(R.id.lblStrip)).setVisibility(View.VISIBLE);
                        tv.setVisibility(View.VISIBLE);
                    } else {
                        ((TextView) convertView.findViewById(R.id.lblStrip)).setVisibility(View.GONE);
                        tv.setVisibility(View.GONE);
                    }
                } else if (fields[i].equals(FIELD_LABELTOTAL)) {
                    if(!data.get(fields[i]).isEmpty()) {
                        tv.setVisibility(View.VISIBLE);
                    } else {
                        tv.setVisibility(View.GONE);
                    }

                } else if (fields[i].equals(FIELD_LABELSISA)) {
                    if(!data.get(fields[i]).isEmpty()) {
                        tv.setVisibility(View.VISIBLE);
                    } else {
                        tv.setVisibility(View.GONE);
                    }

                } else if (fields[i].equals(FIELD_SISA)) {
                    if(!data.get(fields[i]).isEmpty()) {
                        tv.setVisibility(View.VISIBLE);
                    } else {
                        tv.setVisibility(View.GONE);
                    }
                } else if (fields[i].equals(FIELD_NETMODALLABA)) {
                    // Profit is parsed back from the formatted text with Utils.stringCurToDouble;
                    // negative profit is drawn red, zero or more green.
                    if (where_modal) {
                        tv.setVisibility(View.VISIBLE);
                        double laba = Utils.stringCurToDouble(arrList.get(position).get(FIELD_NOTALABA));
                        if(laba < 0) {
                            tv.setTextColor(getResources().getColor(android.R.color.holo_red_dark));
                        } else {
                            tv.setTextColor(getResources().getColor(android.R.color.holo_green_dark));
                        }
                    } else {
                        tv.setVisibility(View.GONE);
                    }
                } else if (fields[i].equals(FIELD_CATATAN)) {
                    // An empty note also hides the padding view that sits below it.
                    if(data.get(fields[i]).trim().equals("")) {
                        tv.setVisibility(View.GONE);
                        ((TextView) convertView.findViewById(R.id.lblPaddingBottom2)).setVisibility(View.GONE);
                    } else {
                        tv.setVisibility(View.VISIBLE);
                        ((TextView) convertView.findViewById(R.id.lblPaddingBottom2)).setVisibility(View.VISIBLE);
                    }
                } else if (fields[i].equals(FIELD_CETAK)) {
                    // The print icon shows for any Cetak value other than "0" or empty.
                    if(data.get(fields[i]).trim().equals("0") || data.get(fields[i]).isEmpty()) {
                        ((ImageView) convertView.findViewById(R.id.imgCetak)).setVisibility(View.GONE);
                    } else {
                        ((ImageView) convertView.findViewById(R.id.imgCetak)).setVisibility(View.VISIBLE);
                    }
                } else if (fields[i].equals(FIELD_USERNAMECABANG)) {
                    // An empty user line hides its label, icon and padding together.
                    if(data.get(fields[i]).trim().equals("")) {
                        tv.setVisibility(View.GONE);
                        ((ImageView) convertView.findViewById(R.id.imgUsernameCabang)).setVisibility(View.GONE);
                        ((TextView) convertView.findViewById(R.id.lblPaddingBottom3)).setVisibility(View.GONE);
                    } else {
                        tv.setVisibility(View.VISIBLE);
                        ((ImageView) convertView.findViewById(R.id.imgUsernameCabang)).setVisibility(View.VISIBLE);
                        ((TextView) convertView.findViewById(R.id.lblPaddingBottom3)).setVisibility(View.VISIBLE);
                    }

                } else if (fields[i].equals(FIELD_INISIAL)) {
                    if (bModeHapus) {
                        ((ImageView) convertView.findViewById(R.id.imgUnselect)).setVisibility(View.VISIBLE);
                        ((ImageView) convertView.findViewById(R.id.imgSelect)).setVisibility(View.VISIBLE);
                   } else {
                        ((ImageView) convertView.findViewById(R.id.imgUnselect)).setVisibility(View.GONE);
                        ((ImageView) convertView.findViewById(R.id.imgSelect)).setVisibility(View.GONE);
                    }
                    if(!data.get(fields[i]).isEmpty()) {
                        tv.setVisibility(View.VISIBLE);
                    } else {
                        tv.setVisibility(View.GONE);
                    }
                } else if (fields[i].equals(FIELD_FLAGHAPUS)) {
                    if (bModeHapus) {
                        if(data.get(fields[i]).trim().equals("0")) {
                            ((ImageView) convertView.findViewById(R.id.imgSelect)).setVisibility(View.INVISIBLE);
                        } else {
                            ((ImageView) convertView.findViewById(R.id.imgSelect)).setVisibility(View.VISIBLE);
                        }
                    }
                } else if (fields[i].equals(FIELD_NONOTA)) {
                    final TextView lblNoNota = (TextView) convertView.findViewById(R.id.lblNoNota);
                    lblNoNota.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                            ClipData myClip;
                            String text = lblNoNota.getText().toString();

                            myClip = ClipData.newPlainText("text", text);
                            clipboard.setPrimaryClip(myClip);

                            Toast.makeText(getActivity(), "Text Copied",Toast.LENGTH_SHORT).show();

                        }
                    });

                } else if (fields[i].equals(FIELD_MP)) {
                    // Non-marketplace rows hide all five icons. Marketplace rows make the initials
                    // invisible, keeping their space, and show the icon matching the stored name;
                    // this runs after the Inisial branch because FIELD_MP is last in the field
                    // list.
                    if (data.get(fields[i]).isEmpty()) {
                        ((ImageView) convertView.findViewById(R.id.iconToped)).setVisibility(View.GONE);
                        ((ImageView) convertView.findViewById(R.id.iconShopee)).setVisibility(View.GONE);
                        ((ImageView) convertView.findViewById(R.id.iconBlibli)).setVisibility(View.GONE);
                        ((ImageView) convertView.findViewById(R.id.iconLazada)).setVisibility(View.GONE);
                        ((ImageView) convertView.findViewById(R.id.iconBukalapak)).setVisibility(View.GONE);
                    } else {
                        (convertView.findViewById(R.id.lblInisial)).setVisibility(View.INVISIBLE);     // Untuk menghilangkan inisial MP

                        String namaMP = data.get(fields[i]);
                        if (namaMP.equals(GlobalVars.MP_Tokopedia)) {
                            ((ImageView) convertView.findViewById(R.id.iconToped)).setVisibility(View.VISIBLE);
                        } else if (namaMP.equals(GlobalVars.MP_Shopee)) {
                            ((ImageView) convertView.findViewById(R.id.iconShopee)).setVisibility(View.VISIBLE);
                        } else if (namaMP.equals(GlobalVars.MP_Blibli)) {
                            ((ImageView) convertView.findViewById(R.id.iconBlibli)).setVisibility(View.VISIBLE);
                        } else if (namaMP.equals(GlobalVars.MP_Lazada)) {
                            ((ImageView) convertView.findViewById(R.id.iconLazada)).setVisibility(View.VISIBLE);
                        } else if (namaMP.equals(GlobalVars.MP_Bukalapak)) {
                            ((ImageView) convertView.findViewById(R.id.iconBukalapak)).setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
            return convertView;
        }

    }


}

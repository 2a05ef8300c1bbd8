/*
 * Shows purchase records from the local SQLite table tbbeli as a paged ListView, with filtering,
 * sorting, a summary line and a multi-select delete mode. Filter and sort choices live in static
 * fields; susunWhere turns them into WHERE and ORDER BY text, and BacaData adds a LIMIT based on
 * the rows already loaded, fills arrList with one display map per row, and hands that list to
 * NotaAdapter. ketSummary runs COUNT and SUM over the same query to fill the summary label, and
 * ketFilter describes the active filter. Scrolling to the end loads the next page, and a
 * one-second handler loop reloads when MainActivity.bAdaDownloadBeli is set. Opening InputBeli
 * records posInputBeli and noInputBeli so onResume can reload the list or patch one row, and
 * BackgroundHapusProgress deletes the rows flagged in delete mode, reversing their stock first.
 */
package com.dorvaza.enota;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.dorvaza.enota.mod.CoroutinesAsyncTask;
import com.dorvaza.enota.mod.DBHelper;
import com.dorvaza.enota.mod.GlobalVars;
import com.dorvaza.enota.mod.Utils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

public class DaftarBeli extends AppCompatActivity {
  ActionBar actionBar;
  FloatingActionButton fabTambah;
  ListView lstDaftar;
  NotaAdapter adapter;
  TextView lblFilter, lblSummary;
  MenuItem mnuFilter, mnuCheckAll, mnuHapus;

  /**
   * These names serve both as tbbeli column names and as keys of the maps in arrList. Inisial,
   * LabelSisa, LabelTotal, FlagHapus and UsernameCabang are never read from a cursor; BacaData
   * computes them for display only.
   */
  String
    FIELD_NO = "_no",
    FIELD_TANGGAL = "Tanggal",
    FIELD_WAKTU = "Waktu",
    FIELD_INISIAL = "Inisial",
    FIELD_NAMA = "Nama",
    FIELD_TOTAL = "Total",
    FIELD_BAYAR = "Bayar",
    FIELD_SISA = "Sisa",
    FIELD_LABELSISA = "LabelSisa",
    FIELD_LABELTOTAL = "LabelTotal",
    FIELD_CATATAN = "Catatan",
    FIELD_FLAGHAPUS = "FlagHapus",
    FIELD_USERNAMECABANG = "UsernameCabang",
    FIELD_USERNAME = "Username",
    FIELD_KODECABANG = "KodeCabang",
    FIELD_TAMBAHSTOKKODECABANG = "TambahStokKodeCabang",
    FIELD_CETAK = "Cetak";

  /**
   * FILTERBELI is the request code for FilterBeli. firstVisiblePosition and topEdge hold the
   * scroll position that BacaData saves before it reloads and restores afterwards.
   */
  int FILTERBELI = 1000, firstVisiblePosition=0, topEdge=0;
  /**
   * Static, so the value outlives this activity instance as long as the process runs.
   */
  public static int posInputBeli = -99;
  String noInputBeli = "";

  /**
   * The filter and sort state is static, so the choices survive a recreated activity.
   * onActivityResult writes it from FilterBeli's result, susunWhere and ketFilter read it, and
   * ketFilter clears all of it when no purchase exists.
   */
  public static boolean
    where_namaalamat=false, where_tanggal=false, where_sudahlunas=false, where_belumlunas=false,
    where_last1000=true,
    sortasc_nama=false, sortdesc_nama=false, sortasc_tanggal=false, sortasc_sisa=false,sortdesc_sisa=false,
    where_usernamecabang=false, sortasc_username=false, sortdesc_username=false, where_caricatatan=false
  ;
  public static String
    where_nama="", where_tgldari="", where_tglsampai="",
    where_username="", where_kodecabang="", where_catatan=""
  ;
  /**
   * onResume acts on this only when it is true. This class itself only ever sets it to false,
   * right before it opens InputBeli.
   */
  public static boolean isDirty;
  /**
   * bBelumAdaBeli is true when tbbeli has no row dated after TGLBAHEULA. bModeHapus is true while
   * the list is in selection-for-delete mode.
   */
  boolean bBelumAdaBeli = false, bModeHapus = false;

  /**
   * sQuery keeps the last built query with a #LIMIT# placeholder, so ketSummary and onResume can
   * reuse it with a different limit.
   */
  String sQuery = "";
  /**
   * One map per listed purchase, plus an optional trailing map whose _no is empty and which marks
   * that more pages may follow. NotaAdapter keeps a reference to this same list object, so any
   * change here needs a notifyDataSetChanged.
   */
  ArrayList<HashMap<String, String>> arrList = new ArrayList<HashMap<String, String>>();
  /**
   * jumPilih counts the rows flagged for deletion. bPilihSemua tells togglePilihHapusSemua whether
   * its next action clears the selection or selects every row.
   */
  int jumPilih = 0;
  boolean bPilihSemua = false;
  /**
   * These are starting values only. onCreate calls susunWhere, which rebuilds them, and BacaData
   * recomputes sLimit on every load.
   */
  String
    sWhere = " ", sOrder = " ORDER BY tbbeli.Tanggal DESC, tbbeli.Waktu DESC ",
    sLimit = " LIMIT 0," + GlobalVars.JumlahItemPerLoading + " ";
  /**
   * When empty, the summary covers every matching row. When where_last1000 is set, BacaData limits
   * it to the first DefaultMax rows.
   */
  String sLimitKetSummary = "";

  /**
   * isLoading keeps the scroll listener from starting a second page load before BacaData finishes.
   * halaman is the page counter: 0 reloads from the start, above 0 appends a page, and -1 means no
   * rows are left.
   */
  boolean isLoading = false;
  int halaman = 0;
  Handler handler;
  /**
   * Runs every second. When MainActivity.bAdaDownloadBeli is set, it clears the flag and reloads
   * from the first page.
   */
  Runnable loopingTask = new Runnable() {
    @Override
    public void run() {
      try {
        if (MainActivity.bAdaDownloadBeli) {
          MainActivity.bAdaDownloadBeli = false;
          halaman = 0;
          BacaData();
        }
      } finally {
        // The repost sits in finally, so the loop keeps running even if BacaData throws. onDestroy
        // removes the pending post.
        handler.postDelayed(loopingTask, 1000);
      }
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Utils.pemisahCurrency();
    Utils.BacaSettingUmum(this);

		/* Populate Action Bar */
    actionBar = getSupportActionBar();
    actionBar.setDisplayHomeAsUpEnabled(true);
    actionBar.setDisplayShowCustomEnabled(true);
    // A null indicator brings back the default up arrow; tampilModeHapus swaps it for a clear icon
    // while delete mode is on.
    actionBar.setHomeAsUpIndicator(null);

		/* init UI */
    setContentView(R.layout.activity_daftarbeli);
    lstDaftar = (ListView) findViewById(R.id.lstDaftar);
    lblFilter = (TextView) findViewById(R.id.lblFilter);
    lblSummary = (TextView) findViewById(R.id.lblSummary);
    fabTambah = (FloatingActionButton) findViewById(R.id.fabTambah);

		/* Inisialisasi variabel where, order, dll */
    if (!MainActivity.getPemilikUsaha.equals("1")) {
      if (where_kodecabang.isEmpty()) where_kodecabang = GlobalVars.SETTING_KODECABANG;
      if (!(where_username + where_kodecabang).isEmpty()) {
        // Setting this flag is what makes susunWhere add the username and branch clauses.
        where_usernamecabang = true;

        sWhere = " WHERE tbbeli._no<>-1 AND "+FIELD_TANGGAL+">'"+GlobalVars.TGLBAHEULA+"' ";
        // Rows match either the chosen username or an empty username.
        if (!where_username.isEmpty())
          sWhere = sWhere+" AND ("+FIELD_USERNAME+"='"+ Utils.valid(where_username)+"' OR "+FIELD_USERNAME+"='') ";
        // A row matches when either its KodeCabang or its TambahStokKodeCabang equals the branch,
        // or when either of them is empty.
        if (!where_kodecabang.isEmpty())
          sWhere = sWhere+" AND ("+FIELD_KODECABANG+"='"+ Utils.valid(where_kodecabang)+"' OR "+FIELD_KODECABANG+"='' OR "+FIELD_TAMBAHSTOKKODECABANG+"='"+ Utils.valid(where_kodecabang)+"' OR "+FIELD_TAMBAHSTOKKODECABANG+"='') ";
      }
    }
    // susunWhere rebuilds sWhere and sOrder from the static flags alone, so the flags set above
    // decide the result.
    susunWhere();

    // Page 0 makes BacaData clear arrList and create a fresh adapter.
    halaman = 0;
    BacaData();

    /*
    * Klik panjang pada lblSummary: minta password untuk menampilkan total nota.
    * */
    lblSummary.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View v) {
        boolean bContinueShowTotal = Utils.bacaPreferences(DaftarBeli.this, GlobalVars.PREF_TAG_TAMPILTOTALNOTA);
        if (!bContinueShowTotal) {
          if (!MainActivity.sAdaKonekCloud_TipeLangganan.isEmpty()) {
            if (MainActivity.getPemilikUsaha.equals("1"))
              bContinueShowTotal = true;
          } else {
            if (!MainActivity.bPernahKonekCLOUD)
              bContinueShowTotal = true;
          }
        }

        if (!bContinueShowTotal)
          Utils.TanyaPasswd(DaftarBeli.this, getResources().getString(R.string.password_popup_totalnota), new Utils.ListenerPasswd() {
            @Override
            public void onReturnValue(int result) {
              if (result != 0) {
                Utils.simpanPreferences(DaftarBeli.this, GlobalVars.PREF_TAG_TAMPILTOTALNOTA, true);
                halaman = 0;
                BacaData();
              }
            }
          })
        ;

        // Returning false tells the view the long click was not consumed.
        return false;
      }
    });

		/* Button "+" */
    fabTambah.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        bModeHapus = false;
        MainActivity.bPauseCloud = false;
        isDirty = false;
        posInputBeli = -1;
        Intent intent = new Intent(DaftarBeli.this, InputBeli.class);
        intent.putExtra("_no", "-1");
        intent.putExtra("_username", "");
        intent.putExtra("_kodecabang", "");
        startActivity(intent);
      }
    });

		/* Event klik listview */
    lstDaftar.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
        if (bModeHapus) {
          togglePilihHapus(position);
        } else {
          if (!GlobalVars.SETTING_USERNAME.isEmpty()) {
            goInputBeli(view, position);
          } else {
            if (Utils.BacaSetting(DaftarBeli.this, "Passwd").isEmpty()) {
              goInputBeli(view, position);
            } else {
              Utils.TanyaPasswd(DaftarBeli.this, getResources().getString(R.string.password_popup_laba), new Utils.ListenerPasswd() {
                @Override
                public void onReturnValue(int result) {
                  if (result != 0) {
                    goInputBeli(view, position);
                  }
                }
              });
            }
          }
        }
      }
    });

		/* Event klik LONG listview */
    lstDaftar.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
      @Override
      public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        if (!bModeHapus) {
          bModeHapus = true;
          MainActivity.bPauseCloud = true;
          // This must run before togglePilihHapus, because tampilModeHapus resets jumPilih to 0.
          tampilModeHapus(true);
          togglePilihHapus(position);
        }
        return true;
      }
    });

		/* Event scroll listview */
    lstDaftar.setOnScrollListener(new AbsListView.OnScrollListener() {
      private int currentVisibleItemCount;
      private int currentFirstVisibleItem;
      private int totalItem;
      private LinearLayout lBelow;
      private int currentScrollState;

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
        if (this.totalItem - currentFirstVisibleItem == currentVisibleItemCount
            && this.currentScrollState == SCROLL_STATE_IDLE
            && currentFirstVisibleItem + currentVisibleItemCount == totalItem
            && !isLoading
            && halaman != -1
            ) {
          isLoading = true;
          halaman++;
          BacaData();
        }
      }
    });

    // The no-argument Handler binds to the current thread's Looper, here the main thread. It must
    // exist before startRepeatingTask, because the runnable reposts through it.
    handler = new Handler();
    // The first call runs the check at once; every later run is posted one second after the
    // previous one.
    startRepeatingTask();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Removing the callback stops the loop, which would otherwise keep running after the activity
    // is gone.
    stopRepeatingTask();
  }

  @Override
  public void onResume() {
    super.onResume();

    // posInputBeli tells what InputBeli was opened for. At -1, a new purchase, the list reloads
    // from the top. At 0 or more, the edited purchase is re-read alone and replaced where it is listed.
    // At -99 nothing is pending.
    if (isDirty) {
      isDirty = false;

      if (posInputBeli == -1) {
        posInputBeli = -99;
        noInputBeli = "";
        halaman = 0;
        // Clearing here and resetting halaman together make BacaData rebuild the list from the
        // first row.
        arrList.clear();
        BacaData();
        // Sets DaftarBarang.isDirty, because adding or editing a purchase can change item data
        // that screen shows.
        DaftarBarang.isDirty = true;
        lstDaftar.setSelectionFromTop(0, 0);
      } else if (posInputBeli >= 0) {
        /* tipe buka dari listview */
        DBHelper dbH = new DBHelper(this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
        SQLiteDatabase db = dbH.getWritableDatabase();
        Cursor row = db.rawQuery("SELECT * FROM tbbeli WHERE _no='" + noInputBeli + "'", null);
        // The summary is recomputed from the last full query, since the edit may have changed
        // totals or which rows match.
        ketSummary(sQuery.replace("#LIMIT#", sLimitKetSummary));

        if (row != null) {
          if (row.moveToFirst()) {
            // This builds the map the same way BacaData does. Keep the two in step when a column
            // or label changes.
            String
              no = row.getString(row.getColumnIndexOrThrow(FIELD_NO)),
              tanggal = row.getString(row.getColumnIndexOrThrow(FIELD_TANGGAL)),
              waktu = row.getString(row.getColumnIndexOrThrow(FIELD_WAKTU)),
              nama = row.getString(row.getColumnIndexOrThrow(FIELD_NAMA)),
              inisial = Utils.getInisial(nama);

            double
              total = row.getDouble(row.getColumnIndexOrThrow(FIELD_TOTAL)),
              bayar = row.getDouble(row.getColumnIndexOrThrow(FIELD_BAYAR))
              ;
            String
              catatan = row.getString(row.getColumnIndexOrThrow(FIELD_CATATAN)),
              cetak = row.getString(row.getColumnIndexOrThrow(FIELD_CETAK)),
              username = row.getString(row.getColumnIndexOrThrow(FIELD_USERNAME)),
              kodecabang = row.getString(row.getColumnIndexOrThrow(FIELD_KODECABANG)),
              tambahstokkodecabang = row.getString(row.getColumnIndexOrThrow(FIELD_TAMBAHSTOKKODECABANG))
              ;

            String usernamecabang = username + (kodecabang.isEmpty() ? "" : ", " + kodecabang);
            if (username.isEmpty() || username.equals(GlobalVars.SETTING_USERNAME)) {
              usernamecabang = "";
              username = "";
            }
            if (!kodecabang.isEmpty() && !tambahstokkodecabang.equals(kodecabang)) {
              usernamecabang = usernamecabang + " --> " + (tambahstokkodecabang.isEmpty() ? "?" : tambahstokkodecabang);
            }
            // Own and unowned rows carry an empty username and an empty branch, so goInputBeli
            // passes empty values for them.
            if (username.isEmpty()) kodecabang = "";

            // Clamps the outstanding amount toward zero on the side of the total's sign. Total 100
            // with bayar 120 gives -20, clamped to 0. Total -50 with bayar -20 gives -30, which is
            // kept, and with bayar -60 gives 10, clamped to 0.
            double sisa = 0;
            if (total >= 0) {
              sisa = total - bayar;
              if (sisa <= 0) sisa = 0;
            } else {
              sisa = total - bayar;
              if (sisa >= 0) sisa = 0;
            }

            HashMap<String, String> map = new HashMap<String, String>();

            map.put(FIELD_NO, no);
            map.put(FIELD_NAMA, nama);
            map.put(FIELD_INISIAL, inisial);
            map.put(FIELD_TANGGAL, Utils.DBDateToIndoDate(tanggal));
            map.put(FIELD_WAKTU, waktu);
            map.put(FIELD_TOTAL, Utils.formatCur(total));
            map.put(FIELD_BAYAR, Utils.formatCur(bayar));
            map.put(FIELD_SISA, Utils.formatCur(sisa));
            map.put(FIELD_LABELTOTAL, getResources().getString(R.string.label_daftarnota_total));
            // A zero total shows the plain total label with no amount and no total label. A zero
            // outstanding amount shows the paid-off label without an amount. Anything else shows
            // the outstanding label and the amount.
            if (total == 0) {
              map.put(FIELD_LABELSISA, getResources().getString(R.string.label_total));
              map.put(FIELD_SISA, "");
              map.put(FIELD_LABELTOTAL, "");
            } else if (sisa == 0) {
              map.put(FIELD_LABELSISA, getResources().getString(R.string.label_daftarnota_lunas));
              map.put(FIELD_SISA, "");
            } else {
              map.put(FIELD_LABELSISA, getResources().getString(R.string.label_daftarnota_sisa));
            }
            map.put(FIELD_CATATAN, catatan);
            map.put(FIELD_CETAK, cetak);
            // The replacement row starts unselected.
            map.put(FIELD_FLAGHAPUS, "0");
            map.put(FIELD_USERNAMECABANG, usernamecabang);
            map.put(FIELD_USERNAME, username);
            map.put(FIELD_KODECABANG, kodecabang);
            map.put(FIELD_TAMBAHSTOKKODECABANG, tambahstokkodecabang);

            // The entry is looked up by its _no, because the list may have been reloaded since
            // InputBeli was opened. If it is no longer listed, nothing is replaced.
            int pos = -1;
            for (int i = 0; i < arrList.size(); i++) {
              if (noInputBeli.equals(arrList.get(i).get(FIELD_NO))) { pos = i; break; }
            }
            if (pos >= 0) {
              arrList.set(pos, map);
              adapter.notifyDataSetChanged();
            }
          }
        }
        // The pending state is cleared even when the row was not found, so a later resume does not
        // patch it again.
        posInputBeli = -99;
        noInputBeli = "";
        DaftarBarang.isDirty = true;
      }
    }

    // After a username change, rows that were blanked as the current user's may now show a name,
    // or the reverse, so the whole list is rebuilt from the top.
    if (MainActivity.bRefreshKarenaUbahUsername) {
      MainActivity.bRefreshKarenaUbahUsername = false;
      halaman = 0;
      arrList.clear();
      BacaData();
      lstDaftar.setSelectionFromTop(0, 0);
    }
  }
  /**
   * Reads _no, username and branch from the tapped row's hidden TextViews, which NotaAdapter
   * filled from arrList. The position is recorded too, but onResume finds the row again by
   * noInputBeli.
   */
  private void goInputBeli(View view, int position) {
    String no = ((TextView) view.findViewById(R.id.lblNo)).getText().toString();
    String username = ((TextView) view.findViewById(R.id.lblUsername)).getText().toString();
    String kodecabang = ((TextView) view.findViewById(R.id.lblKodeCabang)).getText().toString();

    isDirty = false;
    posInputBeli = position;
    noInputBeli = no;
    Intent intent = new Intent(DaftarBeli.this, InputBeli.class);
    intent.putExtra("_no", no);
    intent.putExtra("_username", username);
    intent.putExtra("_kodecabang", kodecabang);
    startActivity(intent);
  };

  void startRepeatingTask() {
    loopingTask.run();
  }

  void stopRepeatingTask() {
    handler.removeCallbacks(loopingTask);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.daftarbeli, menu);

    // These menu items are kept for tampilModeHapus, so the menu must be created before delete
    // mode is toggled.
    mnuFilter = menu.findItem(R.id.mnuFilter);
    mnuCheckAll = (MenuItem) menu.findItem(R.id.mnuCheckAll);
    mnuHapus = menu.findItem(R.id.mnuHapus);

    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();

    switch (id) {
      // Up in delete mode only leaves the mode and restores the normal menu. Otherwise it leaves
      // the screen.
      case android.R.id.home:
        if (bModeHapus) {
          bModeHapus = false;
          MainActivity.bPauseCloud = false;
          tampilModeHapus(false);
        } else {
          onBackPressed();
          finish();
        }

        return true;
      case R.id.mnuFilter:
        // Passes the whole current filter and sort state to FilterBeli. The edited values come
        // back in onActivityResult under FILTERBELI.
        Intent intent = new Intent(this, FilterBeli.class);
        intent.putExtra("where_namaalamat", where_namaalamat);
        intent.putExtra("where_nama", where_nama);
        intent.putExtra("where_tanggal", where_tanggal);
        intent.putExtra("where_tgldari", where_tgldari);
        intent.putExtra("where_tglsampai", where_tglsampai);
        intent.putExtra("where_sudahlunas", where_sudahlunas);
        intent.putExtra("where_belumlunas", where_belumlunas);
        intent.putExtra("where_last1000", where_last1000);
        intent.putExtra("sortasc_nama", sortasc_nama);
        intent.putExtra("sortdesc_nama", sortdesc_nama);
        intent.putExtra("sortasc_tanggal", sortasc_tanggal);
        intent.putExtra("sortasc_sisa", sortasc_sisa);
        intent.putExtra("sortdesc_sisa", sortdesc_sisa);
        intent.putExtra("where_usernamecabang", where_usernamecabang);
        intent.putExtra("where_username", where_username);
        intent.putExtra("where_kodecabang", where_kodecabang);
        intent.putExtra("sortasc_username", sortasc_username);
        intent.putExtra("sortdesc_username", sortdesc_username);
        intent.putExtra("where_caricatatan", where_caricatatan);
        intent.putExtra("where_catatan", where_catatan);
        startActivityForResult(intent, FILTERBELI);
        return true;
      case R.id.mnuHapus:
        // Looks for any selected row whose Cetak value is not "0". The trailing blank row has
        // Cetak "0" and FlagHapus "0", so it never counts.
        boolean bAdaYgSudahCetak = false;
        int jum = arrList.size();
        for (int i=0; i<jum; i++) {
          if (Integer.valueOf(arrList.get(i).get(FIELD_FLAGHAPUS)) == 1) {
            if (!arrList.get(i).get(FIELD_CETAK).equals("0")) {
              bAdaYgSudahCetak = true;
              break;
            }
          }
        }
        Log.e("DaftarBeli", "Hapus: " + bAdaYgSudahCetak);

        if (Utils.BacaSetting(DaftarBeli.this, "Passwd").isEmpty()) {
          konfirmasiHapus();
        } else {
          if (bAdaYgSudahCetak) {
            // A result of 1 goes straight to confirmation, a result of 2 asks an extra
            // confirmation first, and any other result cancels.
            Utils.TanyaPasswd(DaftarBeli.this, getResources().getString(R.string.password_popup_hapusbelisudahcetak), new Utils.ListenerPasswd() {
              @Override
              public void onReturnValue(int result) {
                if (result == 1) {
                  konfirmasiHapus();
                } else if (result ==2) {
                  Utils.Konfirmasi(DaftarBeli.this, getResources().getString(R.string.konfirmasi_popup_sudahcetak_hapus), new Utils.InterfaceKonfirmasi() {
                    @Override
                    public void onclickOK() {
                      konfirmasiHapus();
                    }
                  });
                }
              }
            });
          } else {
            if (Utils.BacaSetting(DaftarBeli.this, "Passwd").isEmpty()) {
              konfirmasiHapus();
            } else {
              // Any non-zero result from the password prompt proceeds to confirmation.
              Utils.TanyaPasswd(DaftarBeli.this, getResources().getString(R.string.password_popup_hapusbeli), new Utils.ListenerPasswd() {
                @Override
                public void onReturnValue(int result) {
                  if (result != 0) {
                    konfirmasiHapus();
                  }
                }
              });
            }
          }
        }
        return true;
      case R.id.mnuCheckAll:
        togglePilihHapusSemua();
        return true;
    }

    return super.onOptionsItemSelected(item);
  }
  /**
   * Rebuilds sWhere and sOrder from the static flags, ANDing each active condition onto a base
   * clause that excludes _no -1 and dates not after TGLBAHEULA. The sLimit set here is replaced by
   * BacaData on every load.
   */
  private void susunWhere() {
    sWhere = " WHERE tbbeli._no<>-1 AND "+FIELD_TANGGAL+">'"+GlobalVars.TGLBAHEULA+"' ";
    sOrder = " ";
    sLimit = " ";
    sLimitKetSummary = "";

    if (where_namaalamat) {
      if (!where_nama.isEmpty()) {
        sWhere = sWhere+
          " AND "+FIELD_NAMA+"='"+ Utils.valid(where_nama)+"' ";
      }
    }

    // Both dates go through Utils.indoDateToDBDate with any "/" replaced by "-", then compare as
    // text, including both ends of the range.
    if (where_tanggal) {
      sWhere = sWhere+
        " AND "+FIELD_TANGGAL+">='"+ Utils.indoDateToDBDate(where_tgldari).replace("/", "-")+"' "+
        " AND "+FIELD_TANGGAL+"<='"+ Utils.indoDateToDBDate(where_tglsampai).replace("/", "-")+"' "
      ;
    }

    if (where_usernamecabang) {
      if (!where_username.isEmpty())
        sWhere = sWhere+" AND ("+FIELD_USERNAME+"='"+ Utils.valid(where_username)+"' OR "+FIELD_USERNAME+"='') ";

      if (!where_kodecabang.isEmpty())
        sWhere = sWhere+" AND ("+FIELD_KODECABANG+"='"+ Utils.valid(where_kodecabang)+"' OR "+FIELD_KODECABANG+"='' OR "+FIELD_TAMBAHSTOKKODECABANG+"='"+ Utils.valid(where_kodecabang)+"' OR "+FIELD_TAMBAHSTOKKODECABANG+"='') ";
    }

    // LIKE with % on both sides matches the text anywhere inside Catatan.
    if (where_caricatatan) {
      if (!where_catatan.isEmpty()) {
        sWhere = sWhere+
          " AND "+FIELD_CATATAN+" LIKE '%"+ Utils.valid(where_catatan)+"%' ";
      }
    }

    // Paid off means Total-Bayar <= 0 and unpaid means > 0. If both flags are set, no row can
    // match.
    if (where_sudahlunas) {
      sWhere = sWhere+" AND "+FIELD_TOTAL+"-"+FIELD_BAYAR+"<=0 ";
    }
    if (where_belumlunas) {
      sWhere = sWhere+" AND "+FIELD_TOTAL+"-"+FIELD_BAYAR+">0 ";
    }
    if (where_last1000) {
      sLimit = " LIMIT 0," + GlobalVars.JumlahItemPerLoading + " ";
    }

    // The first true flag in this chain decides the order, and any later ones are ignored.
    if (sortasc_nama)
      sOrder = " ORDER BY "+FIELD_NAMA+" ASC ";
    else if (sortdesc_nama)
      sOrder = " ORDER BY "+FIELD_NAMA+" DESC ";
    else if (sortasc_tanggal)
      sOrder = " ORDER BY "+FIELD_TANGGAL+" ASC, "+FIELD_WAKTU+" ASC ";
    else if (sortasc_sisa)
      sOrder = " ORDER BY "+FIELD_TOTAL+"-"+FIELD_BAYAR+" ASC ";
    else if (sortdesc_sisa)
      sOrder = " ORDER BY "+FIELD_TOTAL+"-"+FIELD_BAYAR+" DESC ";
    else if (sortasc_username)
      sOrder = " ORDER BY "+FIELD_USERNAME+" ASC ";
    else if (sortdesc_username)
      sOrder = " ORDER BY "+FIELD_USERNAME+" DESC ";

    // Date and time descending is always added as a tiebreak. With sortasc_nama the result is "
    // ORDER BY Nama ASC , tbbeli.Tanggal DESC, tbbeli.Waktu DESC ".
    if (!sOrder.trim().isEmpty())
      sOrder = sOrder + ", tbbeli.Tanggal DESC, tbbeli.Waktu DESC ";
    else
      sOrder = " ORDER BY tbbeli.Tanggal DESC, tbbeli.Waktu DESC ";
  }
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    // A cancelled result leaves the filter unchanged, and the list is not reloaded.
    if (resultCode == RESULT_CANCELED) {
      return;
    }
    if (requestCode == FILTERBELI) {
      if (resultCode == RESULT_OK) {
        where_namaalamat = data.getBooleanExtra("where_namaalamat", false);
        where_nama = data.getStringExtra("where_nama");
        where_tanggal = data.getBooleanExtra("where_tanggal", false);
        where_tgldari = data.getStringExtra("where_tgldari");
        where_tglsampai = data.getStringExtra("where_tglsampai");
        where_sudahlunas = data.getBooleanExtra("where_sudahlunas", false);
        where_belumlunas = data.getBooleanExtra("where_belumlunas", false);
        where_last1000 = data.getBooleanExtra("where_last1000", false);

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

        // The new flags take effect only after susunWhere rebuilds the clauses and page 0 reloads
        // the list.
        susunWhere();
        halaman = 0;
        BacaData();
      }
    }
  }

  /**
   * Loads one page of purchases into arrList. On page 0 it also refreshes the summary and rebuilds
   * the adapter; on later pages it appends and notifies.
   */
  public void BacaData() {
    // The scroll position is saved so it can be restored at the end. The catch covers an empty
    // list, where getChildAt(0) is null.
    try{firstVisiblePosition = lstDaftar.getFirstVisiblePosition();topEdge = lstDaftar.getChildAt(0).getTop();}
    catch(Exception ex){}
    if (halaman <= 0) {
      arrList.clear();
    } else {
      // Before a page is appended, the blank marker row from the previous page is removed. It is
      // identified by its empty _no.
      if (arrList.size() > 0 && arrList.get(arrList.size()-1).get(FIELD_NO).isEmpty()) {
        arrList.remove(arrList.size()-1);
      }
    }

    DBHelper dbH = new DBHelper(this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
    SQLiteDatabase db = dbH.getWritableDatabase();
    // Checks whether any purchase exists after TGLBAHEULA. When purchases appear after a period
    // with none, where_last1000 is turned back on, because ketFilter cleared it.
    Cursor row = db.rawQuery("SELECT * FROM tbbeli WHERE "+FIELD_TANGGAL+">'"+GlobalVars.TGLBAHEULA+"' LIMIT 0,1", null);
    if (row!=null && row.moveToFirst()) {
      if (bBelumAdaBeli) where_last1000 = true;
      bBelumAdaBeli = false;
    } else {
      bBelumAdaBeli = true;
    }
    row.close();

    // The offset is the number of rows already in the list, so rows deleted since the last page
    // are not skipped. With 50 per page and 100 rows loaded, the next page reads LIMIT 100,50.
    sLimit = " LIMIT " + arrList.size() + "," + GlobalVars.JumlahItemPerLoading + " ";
    sLimitKetSummary = "";

    // The combined pages must not exceed DefaultMax. With a cap of 1000, pages of 50 and 980 rows
    // loaded, 1030 is over the cap, so the next read is LIMIT 980,20. When exactly the cap is
    // loaded, the limit is 0 rows, which ends paging.
    if (where_last1000) {
      if ((arrList.size() + GlobalVars.JumlahItemPerLoading) > GlobalVars.DefaultMax)
        sLimit = " LIMIT " + arrList.size() + "," + (GlobalVars.DefaultMax-arrList.size()) + " ";

      // The summary then covers the same first DefaultMax rows the list can show.
      sLimitKetSummary = " LIMIT 0," + GlobalVars.DefaultMax;
    }

    // Falls back to the base clause when sWhere is blank, so the query keeps a WHERE.
    if (sWhere.trim().equals(""))
      sWhere = " WHERE tbbeli._no<>-1 AND "+FIELD_TANGGAL+">'"+GlobalVars.TGLBAHEULA+"' ";
    sQuery = "SELECT * FROM tbbeli "+sWhere+sOrder+" #LIMIT# ";

    Cursor cursor = db.rawQuery(sQuery.replace("#LIMIT#", sLimit), null);

    // The summary is computed only when reading from the start; appended pages do not change it.
    if (halaman <= 0) ketSummary(sQuery.replace("#LIMIT#", sLimitKetSummary));

    if (cursor != null) {
      if (cursor.moveToFirst()) {
        int jumROW = 0;
        do {
          String
            no = cursor.getString(cursor.getColumnIndexOrThrow(FIELD_NO)),
            tanggal = cursor.getString(cursor.getColumnIndexOrThrow(FIELD_TANGGAL)),
            waktu = cursor.getString(cursor.getColumnIndexOrThrow(FIELD_WAKTU)),
            nama = cursor.getString(cursor.getColumnIndexOrThrow(FIELD_NAMA)),
            inisial = Utils.getInisial(nama)
            ;
          double
            total = cursor.getDouble(cursor.getColumnIndexOrThrow(FIELD_TOTAL)),
            bayar = cursor.getDouble(cursor.getColumnIndexOrThrow(FIELD_BAYAR))
            ;
          String
            catatan = cursor.getString(cursor.getColumnIndexOrThrow(FIELD_CATATAN)),
            cetak = cursor.getString(cursor.getColumnIndexOrThrow(FIELD_CETAK)),
            username = cursor.getString(cursor.getColumnIndexOrThrow(FIELD_USERNAME)),
            kodecabang = cursor.getString(cursor.getColumnIndexOrThrow(FIELD_KODECABANG)),
            tambahstokkodecabang = cursor.getString(cursor.getColumnIndexOrThrow(FIELD_TAMBAHSTOKKODECABANG))
            ;
          // Example: username "ani", KodeCabang "B2" and TambahStokKodeCabang "C1" give "ani, B2
          // --> C1". For the current user the name part is dropped, leaving " --> C1". NotaAdapter
          // trims that and hides the user icon.
          String usernamecabang = username + (kodecabang.isEmpty() ? "" : ", " + kodecabang);
          if (username.isEmpty() || username.equals(GlobalVars.SETTING_USERNAME)) {
            usernamecabang = "";
            username = "";
          }
          if (!kodecabang.isEmpty() && !tambahstokkodecabang.equals(kodecabang)) {
            usernamecabang = usernamecabang + " --> " + (tambahstokkodecabang.isEmpty() ? "?" : tambahstokkodecabang);
          }
          if (username.isEmpty()) kodecabang = "";

          double sisa = 0;
          if (total >= 0) {
            sisa = total - bayar;
            if (sisa <= 0) sisa = 0;
          } else {
            sisa = total - bayar;
            if (sisa >= 0) sisa = 0;
          }

          HashMap<String, String> map = new HashMap<String, String>();

          map.put(FIELD_NO, no);
          map.put(FIELD_NAMA, nama);
          map.put(FIELD_INISIAL, inisial);
          map.put(FIELD_TANGGAL, Utils.DBDateToIndoDate(tanggal));
          map.put(FIELD_WAKTU, waktu);
          map.put(FIELD_TOTAL, Utils.formatCur(total));
          map.put(FIELD_BAYAR, Utils.formatCur(bayar));
          map.put(FIELD_SISA, Utils.formatCur(sisa));
          map.put(FIELD_LABELTOTAL, getResources().getString(R.string.label_daftarnota_total));
          if (total == 0) {
            map.put(FIELD_LABELSISA, getResources().getString(R.string.label_total));
            map.put(FIELD_SISA, "");
            map.put(FIELD_LABELTOTAL, "");
          } else if (sisa == 0) {
            map.put(FIELD_LABELSISA, getResources().getString(R.string.label_daftarnota_lunas));
            map.put(FIELD_SISA, "");
          } else {
            map.put(FIELD_LABELSISA, getResources().getString(R.string.label_daftarnota_sisa));
          }
          map.put(FIELD_CATATAN, catatan);
          map.put(FIELD_CETAK, cetak);
          map.put(FIELD_FLAGHAPUS, "0");
          map.put(FIELD_USERNAMECABANG, usernamecabang);
          map.put(FIELD_USERNAME, username);
          map.put(FIELD_KODECABANG, kodecabang);
          map.put(FIELD_TAMBAHSTOKKODECABANG, tambahstokkodecabang);
          arrList.add(map);
          jumROW++;
        } while(cursor.moveToNext());

        // A full page suggests more rows may follow, so a blank marker row is appended. It is
        // removed again before the next page and skipped by select-all.
        if (jumROW >= GlobalVars.JumlahItemPerLoading) {
          HashMap<String, String> mapKosong = new HashMap<String, String>();
          mapKosong.put(FIELD_NO, "");
          mapKosong.put(FIELD_NAMA, "");
          mapKosong.put(FIELD_INISIAL, "");
          mapKosong.put(FIELD_TANGGAL, "");
          mapKosong.put(FIELD_WAKTU, "");
          mapKosong.put(FIELD_TOTAL, "");
          mapKosong.put(FIELD_BAYAR, "");
          mapKosong.put(FIELD_SISA, "");
          mapKosong.put(FIELD_LABELTOTAL, "");
          mapKosong.put(FIELD_LABELSISA, "");
          mapKosong.put(FIELD_SISA, "");
          mapKosong.put(FIELD_LABELTOTAL, "");
          mapKosong.put(FIELD_CATATAN, "");
          mapKosong.put(FIELD_CETAK, "0");
          mapKosong.put(FIELD_FLAGHAPUS, "0");
          mapKosong.put(FIELD_USERNAMECABANG, "");
          mapKosong.put(FIELD_USERNAME, "");
          mapKosong.put(FIELD_KODECABANG, "");
          mapKosong.put(FIELD_TAMBAHSTOKKODECABANG, "");
          arrList.add(mapKosong);
        } else {
          // A short page ends paging only after page 0. On page 0 halaman stays 0, so one more
          // scroll tries the next page, finds no rows and sets -1.
          if (halaman > 0) halaman = -1;
        }
      } else {
        // With no rows at all, halaman becomes -1, which also makes the block below build a new
        // adapter.
        halaman = -1;
      }
    } else {
      halaman = -1;
    }
    cursor.close();
    dbH.close();

    // Page 0, or -1 after an empty read, binds a new adapter. An appended page only notifies the
    // existing one.
    if (halaman <= 0) {
      setListView();
    } else {
      if (arrList.size() > 0) adapter.notifyDataSetChanged();
    }
    // Cleared here so the scroll listener can request the next page.
    isLoading = false;

    // Restores the saved scroll position so an append or reload does not jump to the top.
    try{lstDaftar.setSelectionFromTop(firstVisiblePosition, topEdge);}
    catch(Exception ex){}
  }

  /**
   * Wraps the given query as a subquery and counts its rows, sums Total, and sums Total-Bayar
   * except where Bayar exceeds Total, which counts as 0. Example: rows (100,40) and (50,80) give
   * Total 150 and Sisa 60.
   */
  private void ketSummary(String sQ) {
    if (bBelumAdaBeli) {
      lblSummary.setVisibility(View.GONE);
      ketFilter();
    } else {
      String sCount = "SELECT COUNT(tbt._no) JumlahNota, IFNULL(SUM(tbt."+FIELD_TOTAL+"),0) Total, IFNULL(SUM(CASE tbt."+FIELD_BAYAR+">tbt."+FIELD_TOTAL+" WHEN 1 THEN 0 ELSE tbt."+FIELD_TOTAL+"-tbt."+FIELD_BAYAR+" END),0) Sisa FROM ("+sQ+") tbt";
      DBHelper dbH = new DBHelper(this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
      SQLiteDatabase db = dbH.getWritableDatabase();
      Cursor cursor = db.rawQuery(sCount, null);
      int jum = 0;
      double total = 0, sisa = 0;
      if (cursor != null && cursor.moveToFirst()) {
        jum = cursor.getInt(cursor.getColumnIndexOrThrow("JumlahNota"));
        total = cursor.getDouble(cursor.getColumnIndexOrThrow("Total"));
        sisa = cursor.getDouble(cursor.getColumnIndexOrThrow("Sisa"));
      }
      cursor.close();

      ketFilter();

      String
          jBeli = getResources().getString(R.string.label_beli),
          jBeliSingular = getResources().getString(R.string.bahasa).equals("English") ? jBeli.replace("es", "e") : jBeli,
          summary =
              getResources().getString(R.string.label_total) + " " + Utils.formatCur(total) + " " +
              getResources().getString(R.string.label_dari_k) + " " + jum + " " + (jum == 1 ? jBeliSingular : jBeli) + ". ";

      // This hides the total in exactly the cases where the long-click check on lblSummary would
      // ask for a password. The outstanding or paid-off text below is still appended.
      boolean bContinueShowTotal = Utils.bacaPreferences(DaftarBeli.this, GlobalVars.PREF_TAG_TAMPILTOTALNOTA);
      if (!bContinueShowTotal) {
        if (!MainActivity.sAdaKonekCloud_TipeLangganan.isEmpty()) {
          if (!MainActivity.getPemilikUsaha.equals("1"))
            summary = "";
        } else {
          if (MainActivity.bPernahKonekCLOUD)
            summary = "";
        }
      }



      if (sisa > 0) {
        summary += getResources().getString(R.string.label_sisa) + " " + Utils.formatCur(sisa) + ".";
      } else if (jum != 0) {
        if (jum == 1)
          summary += getResources().getString(R.string.label_summary_lunas);
        else
          summary += getResources().getString(R.string.label_summary_lunassemua);
      }
      lblSummary.setText(summary);
      lblSummary.setVisibility(View.VISIBLE);
    }
  }
  /**
   * With no purchases, this shows a notice and resets every filter and sort flag, so the next load
   * is unfiltered. Otherwise it builds a sentence describing the active filters in a fixed order.
   */
  private void ketFilter() {
    if (bBelumAdaBeli) {
      lblFilter.setText(getResources().getString(R.string.ket_belumadabeli));

      where_namaalamat=false;
      where_nama="";
      where_tanggal=false;
      where_tgldari="";
      where_tglsampai="";
      where_sudahlunas=false;
      where_belumlunas=false;
      // BacaData turns this back on once purchases exist again.
      where_last1000=false;
      sortasc_nama=false;
      sortdesc_nama=false;
      sortasc_tanggal=false;
      sortasc_sisa=false;
      sortdesc_sisa=false;
      where_usernamecabang=false;
      where_username="";
      where_kodecabang="";
      sortasc_username=false;
      sortdesc_username=false;
      where_caricatatan=false;
      where_catatan="";
    } else {
      String ket = "";
      if (where_last1000)
        ket = getResources().getString(R.string.label_berdasarkan_last1000beli) + " ";
      else
        ket = getResources().getString(R.string.label_semuabeli) + " ";

      if (where_sudahlunas) ket += getResources().getString(R.string.label_yangsudahlunas) + " ";
      if (where_belumlunas) ket += getResources().getString(R.string.label_yangbelumlunas) + " ";

      if (where_tanggal) {
        ket += getResources().getString(R.string.label_tgl) + " " + where_tgldari + " ";
        // Objects.equals also handles null dates. The end date is shown only when it differs from
        // the start date.
        if (!Objects.equals(where_tglsampai, where_tgldari)) ket += getResources().getString(R.string.label_sd) + " " + where_tglsampai + " ";
      }
      if (where_namaalamat)
        ket += getResources().getString(R.string.label_dari_k) + " " + where_nama.trim() + " ";

      if (where_usernamecabang) {
        ket += getResources().getString(R.string.label_olehusername) + " " + where_username.trim();
        if (!where_username.trim().isEmpty() && !where_kodecabang.trim().isEmpty()) ket+= ", ";
        ket += where_kodecabang+" ";
      }

      if (where_caricatatan)
        ket += getResources().getString(R.string.label_catatan) + " " + where_catatan.trim() + " ";

      ket = ket.trim();
      ket = ket+".";

      lblFilter.setText(ket);
    }
  }

  /**
   * true enters delete mode: it shows the clear icon, delete and select-all, and hides the filter.
   * false clears every FlagHapus and restores the title and menu. Both reset jumPilih to 0 and
   * mirror the mode in MainActivity.bSedangTampilPanelHapus.
   */
  private void tampilModeHapus(boolean b) {
    if (!b) {
      int jum = arrList.size();
      for (int i=0; i<jum; i++) arrList.get(i).put(FIELD_FLAGHAPUS, "0");
      actionBar.setTitle(getResources().getString(R.string.title_daftarbeli));
      actionBar.setHomeAsUpIndicator(null);
      mnuFilter.setVisible(true);
      mnuHapus.setVisible(false);
      mnuCheckAll.setVisible(false);
    } else {
      actionBar.setHomeAsUpIndicator(R.drawable.ic_clear_white_24dp);
      mnuFilter.setVisible(false);
      mnuHapus.setVisible(true);
      mnuCheckAll.setVisible(true);
    }
    jumPilih = 0;
    if (arrList.size() > 0) adapter.notifyDataSetChanged();

    if (b) {
      MainActivity.bSedangTampilPanelHapus = true;
    } else {
      MainActivity.bSedangTampilPanelHapus = false;
    }
  }
  /**
   * Flips the row's FlagHapus between "0" and "1" and adjusts jumPilih, never going below 0. The
   * title shows the count, and bPilihSemua is true when the count equals arrList.size().
   */
  private void togglePilihHapus(int position) {
    if (Integer.valueOf(arrList.get(position).get(FIELD_FLAGHAPUS)) == 0) {
      arrList.get(position).put(FIELD_FLAGHAPUS, "1");
      jumPilih++;
    } else {
      arrList.get(position).put(FIELD_FLAGHAPUS, "0");
      jumPilih--;
      if (jumPilih <= 0) jumPilih = 0;
    }

    if (jumPilih == arrList.size()) {
      bPilihSemua = true;
    } else {
      bPilihSemua = false;
    }

    actionBar.setTitle(""+jumPilih);
    adapter.notifyDataSetChanged();
  }
  /**
   * If everything is selected, clears all flags. Otherwise flags every row with both Inisial and
   * Tanggal set, which leaves out the blank marker row. Example: 50 purchases plus the marker give
   * 51 entries, and jumPilih becomes 50.
   */
  private void togglePilihHapusSemua() {
    if (bPilihSemua) {
      jumPilih = 0;
      int jum = arrList.size();
      for (int i=0; i<jum; i++) {
        arrList.get(i).put(FIELD_FLAGHAPUS, "0");
      }
      bPilihSemua = false;
    } else {
      jumPilih = arrList.size();
      if (jumPilih > 1) {
        if (arrList.get(jumPilih-1).get(FIELD_INISIAL).isEmpty() && arrList.get(jumPilih-1).get(FIELD_TANGGAL).isEmpty()) jumPilih--;
      }
      int jum = arrList.size();
      for (int i=0; i<jum; i++) {
        if (!arrList.get(i).get(FIELD_INISIAL).isEmpty() && !arrList.get(i).get(FIELD_TANGGAL).isEmpty())
          arrList.get(i).put(FIELD_FLAGHAPUS, "1");
      }
      bPilihSemua = true;
    }
    actionBar.setTitle(""+jumPilih);
    adapter.notifyDataSetChanged();
  }
  /**
   * Shows a two-item list: index 0 (OK) starts the background delete, and index 1 (cancel) does
   * nothing.
   */
  private void konfirmasiHapus() {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(getResources().getString(R.string.dialog_hapus));
    String aDialog[] = {getResources().getString(R.string.dialog_ok), getResources().getString(R.string.dialog_batal)};
    builder.setItems(aDialog, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case 0:
            new BackgroundHapusProgress().execute();
            break;
          case 1:
            break;
        }
      }
    });
    builder.show();
  }
  /**
   * fields and view IDs are paired by position, and NotaAdapter relies on that order. FlagHapus
   * must come after Inisial, because the Inisial branch shows the select image and the FlagHapus
   * branch then hides it for unselected rows.
   */
  private void setListView() {
    adapter = new NotaAdapter(this, arrList, R.layout.listview_nota,
      new String[]{
        FIELD_NO,
        FIELD_NAMA,
        FIELD_INISIAL,
        FIELD_TANGGAL,
        FIELD_WAKTU,
        FIELD_TOTAL,
        FIELD_SISA,
        FIELD_LABELTOTAL,
        FIELD_LABELSISA,
        FIELD_CATATAN,
        FIELD_CETAK,
        FIELD_FLAGHAPUS,
        FIELD_USERNAMECABANG,
        FIELD_USERNAME,
        FIELD_KODECABANG
      }, new int[]{
        R.id.lblNo,
        R.id.lblNama,
        R.id.lblInisial,
        R.id.lblTanggal,
        R.id.lblWaktu,
        R.id.lblTotal,
        R.id.lblSisa,
        R.id.lblLabelTotal,
        R.id.lblLabelSisa,
        R.id.lblCatatan,
        R.id.lblCetak,
        R.id.lblHapus,
        R.id.lblUsernameCabang,
        R.id.lblUsername,
        R.id.lblKodeCabang
      }
    );
    lstDaftar.setAdapter(adapter);
  }

  /**
   * Binds each map in the shared list to a row layout. getItem returns the index, not the map.
   * Views are recycled, so each branch sets both the visible and hidden states.
   */
  private class NotaAdapter extends BaseAdapter {
    private Activity activity;
    private ArrayList<HashMap<String, String>> lists;
    private String fields[];
    private int views[];
    int layout;

    NotaAdapter(Activity activity, ArrayList<HashMap<String, String>> lists, int layout, String[] fields, int[] views) {
      this.activity = activity;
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
    public Object getItem(int index) {
      return index;
    }

    @Override
    public long getItemId(int index) {
      return index;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
      LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      if (convertView == null) convertView = inflater.inflate(layout, null);
      TextView lblWaktu = ((TextView)convertView.findViewById(R.id.lblWaktu));
      // The time is bound like the other fields but is always hidden.
      lblWaktu.setVisibility(View.INVISIBLE);

      HashMap<String, String> map = new HashMap<String, String>();
      map = lists.get(position);

      for (int i = 0; i < views.length; i++) {
        TextView tv = (TextView)convertView.findViewById(views[i]);

        tv.setText(map.get(fields[i]));

        if (fields[i].equals(FIELD_LABELTOTAL)) {
          if (!map.get(fields[i]).isEmpty()) {
            tv.setVisibility(View.VISIBLE);
          } else {
            tv.setVisibility(View.GONE);
          }
        } else if (fields[i].equals(FIELD_LABELSISA)) {
          if (!map.get(fields[i]).isEmpty()) {
            tv.setVisibility(View.VISIBLE);
          } else {
            tv.setVisibility(View.GONE);
          }
        } else if (fields[i].equals(FIELD_SISA)) {
          if (!map.get(fields[i]).isEmpty()) {
            tv.setVisibility(View.VISIBLE);
          } else {
            tv.setVisibility(View.GONE);
          }
        } else if (fields[i].equals(FIELD_CATATAN)) {
          if (map.get(fields[i]).trim().equals("")) {
            tv.setVisibility(View.GONE);
            ((TextView)convertView.findViewById(R.id.lblPaddingBottom2)).setVisibility(View.GONE);
          } else {
            tv.setVisibility(View.VISIBLE);
            ((TextView)convertView.findViewById(R.id.lblPaddingBottom2)).setVisibility(View.VISIBLE);
          }
        } else if (fields[i].equals(FIELD_USERNAMECABANG)) {
          String usernamecabang = map.get(fields[i]).trim();
          if (usernamecabang.equals("")) {
            tv.setVisibility(View.GONE);
            ((ImageView)convertView.findViewById(R.id.imgUsernameCabang)).setVisibility(View.GONE);
            ((TextView)convertView.findViewById(R.id.lblPaddingBottom3)).setVisibility(View.GONE);
          } else {
            tv.setVisibility(View.VISIBLE);
            // A leading "-->" means the row only shows a branch transfer for the current user, so
            // the user icon is hidden.
            if (usernamecabang.startsWith("-->")) {
              ((ImageView)convertView.findViewById(R.id.imgUsernameCabang)).setVisibility(View.GONE);
            } else {
              ((ImageView)convertView.findViewById(R.id.imgUsernameCabang)).setVisibility(View.VISIBLE);
            }
            ((TextView)convertView.findViewById(R.id.lblPaddingBottom3)).setVisibility(View.VISIBLE);
          }
        } else if (fields[i].equals(FIELD_INISIAL)) {
          // In delete mode both select images are shown here. The later FlagHapus branch then
          // hides imgSelect on unselected rows.
          if (bModeHapus) {
            ((ImageView)convertView.findViewById(R.id.imgUnselect)).setVisibility(View.VISIBLE);
            ((ImageView)convertView.findViewById(R.id.imgSelect)).setVisibility(View.VISIBLE);
          } else {
            ((ImageView)convertView.findViewById(R.id.imgUnselect)).setVisibility(View.GONE);
            ((ImageView)convertView.findViewById(R.id.imgSelect)).setVisibility(View.GONE);
          }
          if (!map.get(fields[i]).isEmpty()) {
            tv.setVisibility(View.VISIBLE);
          } else {
            tv.setVisibility(View.GONE);
          }
          ((TextView)convertView.findViewById(R.id.lblNoNota)).setVisibility(View.GONE);
        } else if (fields[i].equals(FIELD_FLAGHAPUS)) {
          if (bModeHapus) {
            if (map.get(fields[i]).trim().equals("0"))
              ((ImageView)convertView.findViewById(R.id.imgSelect)).setVisibility(View.INVISIBLE);
            else
              ((ImageView)convertView.findViewById(R.id.imgSelect)).setVisibility(View.VISIBLE);
          }
        } else if (fields[i].equals(FIELD_CETAK)) {
          // A Cetak of "0" or empty hides the print icon, so the marker row never shows it.
          if (map.get(fields[i]).trim().equals("0") ||  map.get(fields[i]).isEmpty())
            ((ImageView) convertView.findViewById(R.id.imgCetak)).setVisibility(View.GONE);
          else
            ((ImageView) convertView.findViewById(R.id.imgCetak)).setVisibility(View.VISIBLE);
        }
      }
      return convertView;
    }
  }

  /**
   * Deletes the flagged purchases off the UI thread. idx counts processed flagged rows for
   * progress, baris holds the list indices actually deleted, and bCabangLain records that a row
   * was skipped.
   */
  class BackgroundHapusProgress extends CoroutinesAsyncTask<Integer, Integer, Integer> {

    private ProgressDialog pDialog;
    int idx=0;
    ArrayList<Integer> baris = new ArrayList<Integer>();
    boolean
      bCabangLain = false
    ;


    @Override
    public void onPreExecute() {
      super.onPreExecute();

      pDialog = new ProgressDialog(DaftarBeli.this);
      pDialog.setMessage(getResources().getString(R.string.dialog_hapus_progress)+"...");
      pDialog.setIndeterminate(false);
      pDialog.setCancelable(false);
      pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

      // Progress runs from 0 up to the number of selected rows.
      pDialog.setMax(jumPilih);
      pDialog.show();
    }

    @Override
    public Integer doInBackground(Integer... args) {
      int jum = arrList.size();
      int flaghapus;
      String no, username, tambahstokkodecabang;
      for (int i=0; i<jum; i++) {
        flaghapus = Integer.valueOf(arrList.get(i).get(FIELD_FLAGHAPUS));
        no = arrList.get(i).get(FIELD_NO);

        username = arrList.get(i).get(FIELD_USERNAME);
        tambahstokkodecabang = arrList.get(i).get(FIELD_TAMBAHSTOKKODECABANG);
        if (flaghapus == 1) {
          // A row can be deleted when its username is empty, which BacaData sets for the current
          // user and for unowned rows, or when the user is the owner. Other rows are skipped and
          // reported once in onPostExecute.
          if (username.isEmpty() || MainActivity.getPemilikUsaha.equals("1")) {
            baris.add(i);
            DBHelper DBH = new DBHelper(DaftarBeli.this, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
            SQLiteDatabase DB = DBH.getWritableDatabase();

            // Stock is reversed only when the purchase added stock to this device's branch, or to
            // no branch at all.
            if (GlobalVars.SETTING_KODECABANG.equals(tambahstokkodecabang) || tambahstokkodecabang.isEmpty()) {
              Utils.HitungModalSimpleAverage(DB, no, "", "", true);

              // kurangi stok barang sebesar qty pembelian, kecuali ada koreksi stok sesudah pembelian
              DB.execSQL(
                "UPDATE tbbarang SET Stok=Stok-( "+
                  "SELECT IFNULL(SUM(QtyK),0) "+
                  "FROM tbbeliitem "+
                  "WHERE _no='"+no+"' "+
                  " AND NamaBarang=tbbarang.NamaBarang "+
                  " AND SatuanK=tbbarang.Satuan "+
                "GROUP BY NamaBarang, SatuanK) "+
                "WHERE EXISTS ("+
                  "SELECT tbbeli.IDExim "+
                  "FROM tbbeli, tbbeliitem "+
                  "WHERE tbbeliitem._no='"+no+"' " +
                  " AND tbbeliitem.NamaBarang=tbbarang.NamaBarang "+
                  " AND tbbeliitem.SatuanK=tbbarang.Satuan "+
                  " AND tbbeliitem._no=tbbeli._no "+
                  " AND NOT EXISTS (SELECT tbK.IDExim FROM tbkoreksistok tbK WHERE tbK.NamaBarang=tbbeliitem.NamaBarang AND tbK.Satuan=tbbeliitem.SatuanK AND tbK.KodeCabang=tbbeli.TambahStokKodeCabang AND tbK.Koreksi<>0 AND (tbK.Tanggal||tbK.Waktu)>=(tbbeli.Tanggal||tbbeli.Waktu)) "+
                "GROUP BY NamaBarang, SatuanK "+
                ") ;"
              );
              // masukkan stock ke tbupdatestokmp. sbelum parent dihapus
              DB.execSQL(
                "INSERT INTO tbupdatestokmp "+
                "SELECT tbbeliitem.NamaBarang, tbbeliitem.SatuanK, "+
                  "IFNULL(tbbeliitemvarian.Varian1,'') Varian1, "+
                  "IFNULL(tbbeliitemvarian.Varian2,'') Varian2 "+
                "FROM tbbeliitem "+
                "LEFT JOIN tbbeliitemvarian ON tbbeliitem._no=tbbeliitemvarian._no AND tbbeliitem.UrutanItem=tbbeliitemvarian.UrutanItem "+
                "WHERE tbbeliitem._no=? AND EXISTS ("+
                  "SELECT tbbeli.IDExim "+
                  "FROM tbbeli, tbbeliitem "+
                  "WHERE tbbeliitem._no='"+no+"' " +
                  " AND tbbeliitem._no=tbbeli._no "+
                  " AND NOT EXISTS (SELECT tbK.IDExim FROM tbkoreksistok tbK WHERE tbK.NamaBarang=tbbeliitem.NamaBarang AND tbK.Satuan=tbbeliitem.SatuanK AND tbK.KodeCabang=tbbeli.TambahStokKodeCabang AND tbK.Koreksi<>0 AND (tbK.Tanggal||tbK.Waktu)>=(tbbeli.Tanggal||tbbeli.Waktu)) "+
                "GROUP BY NamaBarang, SatuanK "+
                ") ;", new Object[]{no}
              );
            }

            // Runs for every deleted row, with "-" passed as the direction, whichever branch the
            // stock went to.
            Utils.updateStokVarianPerNota(
              DaftarBeli.this,
              "tbbeli",
              no,
              "-"
            );
            Utils.catatTanggalRecalcByNoTransaksi(DaftarBeli.this, Utils.MATransaksi.Beli, no);
            // The IDExim is copied into tbbelihapus before the DELETE, because the copy reads from
            // the tbbeli row being removed.
            DB.execSQL("INSERT INTO tbbelihapus SELECT IDExim, 0 FROM tbbeli WHERE _no='"+no+"';");
            DB.execSQL("DELETE FROM tbbeli WHERE _no='"+no+"';");
            DB.execSQL("DELETE FROM tbbeliitemvarian WHERE _no='"+no+"';");
            // Each deleted row opens its own DBHelper and closes that database here.
            DB.close();
          } else {
            bCabangLain = true;
          }
          // Skipped rows also advance the count, so progress reaches jumPilih.
          idx = idx + 1;
          pDialog.setProgress(idx);
        }
      }
      return null;
    }

    @Override
    public void onProgressUpdate(Integer... value) {
      pDialog.setProgress(idx);
    }

    @Override
    public void onPostExecute(Integer file_url) {
      // Indices are removed from highest to lowest so each removal leaves the remaining indices
      // valid. baris [2,5] removes 5 first, then 2.
      int jum = baris.size()-1;
      for (int i = jum; i >= 0; i--) {
        int idx = baris.get(i);
        arrList.remove(idx);
      }
      // When few rows are left, the list reloads from the start to refill it.
      if (arrList.size() == 0 || arrList.size() <= GlobalVars.JumlahMinBacaDataLagi) {
        halaman = 0;
        BacaData();
      }
      adapter.notifyDataSetChanged();

      if (bCabangLain)
        Toast.makeText(DaftarBeli.this, getResources().getString(R.string.cabang_tidakbisahapus), Toast.LENGTH_LONG).show();

      DaftarBarang.isDirty = true;
      // Sets MainActivity.bPerluUploadBeli and DaftarBarang.isDirty so that code elsewhere knows
      // purchases and stock changed.
      MainActivity.bPerluUploadBeli = true;
      bModeHapus = false;
      MainActivity.bPauseCloud = false;
      // Leaves delete mode after the rows are removed and clears any flags still set on skipped
      // rows.
      tampilModeHapus(false);
      // The summary is recomputed with the last query, since totals have changed.
      ketSummary(sQuery.replace("#LIMIT#", sLimitKetSummary));
      pDialog.dismiss();
    }
  }

}

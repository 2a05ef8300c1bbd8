/*
 * Recomputes per-unit purchase cost (HPPK) for purchases and sales in a local SQLite database,
 * then gathers the sales lines of a date range for a report, running as a CoroutinesAsyncTask.
 * doInBackground makes three passes that share one database handle, the progress counter idx and a
 * single checkpoint row in tbtanggalrekalkulasihpp. The first pass rewrites purchase-line costs as
 * a running weighted average, the second copies the latest purchase cost onto each sale line, and
 * the third reads the costed sale lines of tglDari..tglSampai into arrJual. The first two passes
 * resume from the checkpoint dates and save progress into them as they go, and their order matters
 * because sale lines take the costs the first pass has just written. onPreExecute can show a
 * horizontal progress dialog, onProgressUpdate moves it, and onPostExecute closes it and hands
 * arrJual to the InterfaceLRMA callback.
 */
package com.dorvaza.enota.lrma;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.dorvaza.enota.R;
import com.dorvaza.enota.mod.CoroutinesAsyncTask;
import com.dorvaza.enota.mod.DBHelper;
import com.dorvaza.enota.mod.GlobalVars;
import com.dorvaza.enota.mod.Utils;

import java.util.ArrayList;

/**
 * Params, progress and result are all Integer, but the params are ignored and doInBackground
 * returns null, so the output reaches the caller only through the callback.
 */
public class LRMA extends CoroutinesAsyncTask<Integer, Integer, Integer> {

    /**
     * Called once when the task finishes, with the sale lines of non-zero quantity in the order of
     * the report query.
     */
    public interface InterfaceLRMA {
        void OnCompleted(ArrayList<StrukturJual> arrJual);
    }

    /**
     * Created only when bShowProgress is true; every later use checks the same flag because the
     * field stays null otherwise.
     */
    private ProgressDialog pDialog;

    /**
     * Joins customer name and address into one field of each StrukturJual.
     */
    public static String sep = "~";
    /**
     * Column names and aliases read from the cursors; each must match a column or alias in the
     * SELECTs below, or getColumnIndexOrThrow throws IllegalArgumentException.
     */
    String FIELD_URUTANITEM = "UrutanItem";
    String FIELD_TIPE = "Tipe";
    String FIELD_NAMABARANG = "NamaBarang";
    String FIELD_QTYK = "QtyK";
    String FIELD_SATUANK = "SatuanK";
    String FIELD_JUMLAHHARGANET = "JumlahHargaNET";
    String FIELD_MODALAWAL = "ModalAwal";
    String FIELD_HPPK = "HPPK";
    String FIELD_NO = "_no";
    String FIELD_NONOTA = "NoNota";
    String FIELD_TANGGAL = "Tanggal";
    String FIELD_NAMAPELANGGAN = "NamaPelanggan";
    String FIELD_ALAMATPELANGGAN = "AlamatPelanggan";
    String FIELD_KODECABANG = "KodeCabang";
    String FIELD_USERNAME = "Username";

    Activity activity;

    boolean bDEBUG = true;

    /**
     * totRec is the progress maximum; idx counts the rows handled across all three passes and is
     * not reset between them, so it keeps rising from 0 through one run.
     */
    int totRec = 0;
    int idx = 0;

    /**
     * Inclusive report bounds that SQLite compares with tbjual.Tanggal as text, so they must use
     * the same text format as the stored dates.
     */
    String tglDari = "";
    String tglSampai = "";
    boolean bShowProgress = false;

    /**
     * Filled by the third pass on the background thread and handed over in onPostExecute after
     * that pass has ended.
     */
    ArrayList<StrukturJual> arrJual = new ArrayList();

    InterfaceLRMA interfaceLRMA;

    /**
     * Only stores the arguments; no database work happens until the task runs.
     */
    public LRMA(Activity activity, String tglDari, String tglSampai, boolean bShowProgress, InterfaceLRMA interfaceLRMA) {
        this.activity = activity;
        this.tglDari = tglDari;
        this.tglSampai = tglSampai;
        this.bShowProgress = bShowProgress;

        this.interfaceLRMA = interfaceLRMA;
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();

        // The bar is determinate and cannot be cancelled by the user; its maximum is set later in
        // doInBackground, once the row counts are known.
        if (bShowProgress) {
            pDialog = new ProgressDialog(activity);
            pDialog.setMessage(activity.getResources().getString(R.string.laporan_kalkulasi));
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            pDialog.show();
        }
    }

    @Override
    public Integer doInBackground(Integer ... params) {
        // One writable handle serves every read and update; the updates are separate execSQL calls
        // with no enclosing transaction, so each is committed on its own and an interrupted run
        // keeps whatever was written before it stopped.
        SQLiteDatabase db = new DBHelper(activity, GlobalVars.DBNAME, null, GlobalVars.DBVERSION).getWritableDatabase();
        Cursor cursorSQL = null;
        int jumRecTemp = 0;

        // Only one progress row may exist; reset it if there are more
        cursorSQL = db.rawQuery("SELECT COUNT(*) jumRec FROM tbtanggalrekalkulasihpp", null);
        if (cursorSQL != null && cursorSQL.moveToFirst()) {
            jumRecTemp = cursorSQL.getInt(cursorSQL.getColumnIndexOrThrow("jumRec"));
            // With more than one row there is no single current checkpoint, so all rows are
            // replaced by one row whose three dates are GlobalVars.TGLBAHEULA, and both cost
            // passes then start from that date.
            if (jumRecTemp > 1) {
                db.execSQL("DELETE FROM tbtanggalrekalkulasihpp");

                ContentValues cv = new ContentValues();
                cv.put("TanggalBeli", GlobalVars.TGLBAHEULA);
                cv.put("TanggalJual", GlobalVars.TGLBAHEULA);
                cv.put("TanggalJualUpdateHPPKItem", GlobalVars.TGLBAHEULA);
                db.insert("tbtanggalrekalkulasihpp", null, cv);
            }
        }

        // Loads the three checkpoints: TanggalBeli and TanggalJual drive the purchase pass, and
        // TanggalJualUpdateHPPKItem drives the sale-line pass.
        cursorSQL = db.rawQuery("SELECT * FROM tbtanggalrekalkulasihpp", null);
        String strTanggalBeli = "";
        String strTanggalJual = "";
        String strTglJualUpdate = "";
        if (cursorSQL != null && cursorSQL.moveToFirst()) {
            strTanggalBeli = cursorSQL.getString(cursorSQL.getColumnIndexOrThrow("TanggalBeli"));
            strTanggalJual = cursorSQL.getString(cursorSQL.getColumnIndexOrThrow("TanggalJual"));
            strTglJualUpdate = cursorSQL.getString(cursorSQL.getColumnIndexOrThrow("TanggalJualUpdateHPPKItem"));

            Log.e("TANGGAL_RECALC", strTanggalBeli + " " + strTanggalJual + " " + strTglJualUpdate);
        }
            cursorSQL.close();

            // The three counts below add up to the progress maximum, one unit for each row a pass
            // visits.
            totRec = 0;

            jumRecTemp = 0;
            // Counts the purchase groups with the same date filter the first pass uses: a purchase
            // qualifies if its date is after TanggalJual or on or after TanggalBeli, and only
            // lines with positive QtyK are counted.
            cursorSQL = db.rawQuery("SELECT COUNT(*) jumRec " +
                    "FROM (SELECT tbbeliitem.NamaBarang " +
                    "FROM tbbeli, tbbeliitem " +
                    "WHERE tbbeli._no=tbbeliitem._no " +
                    "  AND (tbbeli.Tanggal>? OR tbbeli.Tanggal>=?) " +
                    "  AND tbbeliitem.QtyK>0 " +
                    "GROUP BY tbbeli.Tanggal, tbbeliitem.NamaBarang, tbbeliitem.Satuan) ttt ", new String[]{strTanggalJual, strTanggalBeli});

                if (cursorSQL != null && cursorSQL.moveToFirst()) {
                    jumRecTemp = cursorSQL.getInt(cursorSQL.getColumnIndexOrThrow("jumRec"));
                }
                cursorSQL.close();

                int jumRecHPPBaru = 0;
                // Counts the sale rows from the sale checkpoint on; the LEFT JOIN keeps a sale
                // that has no items as one row.
                cursorSQL = db.rawQuery("SELECT COUNT(*) jumRec " +
                        "FROM (SELECT tbitem.NamaBarang " +
                        "FROM tbjual tbt " +
                        "  LEFT JOIN tbjualitem tbitem ON tbt._no=tbitem._no " +
                        "WHERE tbt.Tanggal>=? " +
                        ") ttt", new String[]{strTglJualUpdate});

                if (cursorSQL != null && cursorSQL.moveToFirst()) {
                    jumRecHPPBaru = cursorSQL.getInt(cursorSQL.getColumnIndexOrThrow("jumRec"));
                }
                cursorSQL.close();



                int jumRecJualPeriode = 0;
                // Counts the sale rows of the report range that the third pass will read.
                cursorSQL = db.rawQuery("SELECT COUNT(*) jumRec " +
                        "FROM (SELECT tbitem.NamaBarang " +
                        "FROM tbjual tbt " +
                        "  LEFT JOIN tbjualitem tbitem ON tbt._no=tbitem._no " +
                        "WHERE tbt.Tanggal>=? " +
                        "  AND tbt.Tanggal<=? " +
                        ") ttt", new String[]{tglDari, tglSampai});

                if (cursorSQL != null && cursorSQL.moveToFirst()) {
                    jumRecJualPeriode = cursorSQL.getInt(cursorSQL.getColumnIndexOrThrow("jumRec"));
                }
                cursorSQL.close();

                // Example: 4 purchase groups, 10 sale rows since the sale checkpoint and 6 sale
                // rows in the report range give a maximum of 20.
                totRec = jumRecJualPeriode + jumRecHPPBaru + jumRecTemp;

                if(bShowProgress)
                    pDialog.setMax(totRec);

                // One row per branch, date, item and unit, with summed quantity and net amount,
                // ordered by date so that earlier purchases get their new cost before later groups
                // read it as their previous cost.
                cursorSQL = db.rawQuery("SELECT tbbeli.Tanggal TanggalBeli, tbbeli.TambahStokKodeCabang, " +
                        "  tbbeliitem.NamaBarang, tbbeliitem.SatuanK, " +
                        "  IFNULL(SUM(tbbeliitem.QtyK),0) TotQtyK, " +
                        "  IFNULL(SUM(tbbeliitem.JumlahHargaNET),0) TotJumlahHargaNET " +
                        "FROM tbbeli, tbbeliitem " +
                        "WHERE tbbeli._no=tbbeliitem._no " +
                        "  AND (tbbeli.Tanggal>? OR tbbeli.Tanggal>=?) " +
                        "  AND tbbeliitem.QtyK>0 " +
                        "GROUP BY tbbeli.TambahStokKodeCabang, tbbeli.Tanggal, tbbeliitem.NamaBarang, tbbeliitem.Satuan " +
                        "ORDER BY tbbeli.Tanggal ASC", new String[]{strTanggalJual, strTanggalBeli});
                if (cursorSQL != null && cursorSQL.moveToFirst()) {
                    // Date of the group being processed; it is written to the checkpoint once a
                    // later date begins.
                    String strTanggalHPPDipakai = "";
                    do {
                        String strTBNamaBarang, strTBSatuan, strKodeCabang;

                        // strTanggalBeli is reused here for the current group's date, so from now
                        // on it no longer holds the checkpoint read above.
                        strTanggalBeli = cursorSQL.getString(cursorSQL.getColumnIndexOrThrow("TanggalBeli"));
                        strTBNamaBarang = cursorSQL.getString(cursorSQL.getColumnIndexOrThrow("NamaBarang"));
                        strTBSatuan = cursorSQL.getString(cursorSQL.getColumnIndexOrThrow("SatuanK"));
                        strKodeCabang = cursorSQL.getString(cursorSQL.getColumnIndexOrThrow("TambahStokKodeCabang"));

                        double dTotQty = cursorSQL.getDouble(cursorSQL.getColumnIndexOrThrow("TotQtyK"));
                        double dTotNET = cursorSQL.getDouble(cursorSQL.getColumnIndexOrThrow("TotJumlahHargaNET"));

                        // Default start of the stock window, used when the branch has no earlier
                        // stock correction for this item and unit.
                        String strTglAwal = GlobalVars.TGLBAHEULA;
                        String strWktAwal = "00:00:00";

                        // Finds the latest non-zero stock correction before this purchase date for
                        // the same item, unit and branch, skipping corrections whose Keterangan is
                        // one of the three listed markers. Its Stok becomes the opening stock, and
                        // its date and time become the start of the window below.
                        Cursor cursorKoreksiStokAkhir = db.rawQuery("SELECT tbt.Tanggal, tbt.Waktu, tbt.Stok " +
                                "   FROM tbkoreksistok tbt " +
                                "   WHERE tbt._no<>'' " +
                                "     AND tbt.Tanggal<? " +
                                "     AND NamaBarang='" + Utils.valid(strTBNamaBarang) + "' " +
                                "     AND Satuan='" + Utils.valid(strTBSatuan) + "' " +
                                "       AND tbt.Koreksi<>0 " +
                                "     AND tbt.KodeCabang='" + Utils.valid(strKodeCabang) + "' " +
                                "     AND (tbt.Keterangan<>'~ddd' AND tbt.Keterangan<>'~grosir' AND tbt.Keterangan<>'~grosirhapus') " +
                                "     ORDER BY Tanggal DESC, Waktu DESC, IDExim DESC ", new String[]{strTanggalBeli});
                        double dStokSebelumnya = 0;
                        if (cursorKoreksiStokAkhir != null && cursorKoreksiStokAkhir.moveToFirst()) {
                            strTglAwal = cursorKoreksiStokAkhir.getString(cursorKoreksiStokAkhir.getColumnIndexOrThrow("Tanggal"));
                            strWktAwal = cursorKoreksiStokAkhir.getString(cursorKoreksiStokAkhir.getColumnIndexOrThrow("Waktu"));
                            dStokSebelumnya = cursorKoreksiStokAkhir.getDouble(cursorKoreksiStokAkhir.getColumnIndexOrThrow("Stok"));
                        }
                        cursorKoreksiStokAkhir.close();

                        // Adds to the opening stock every movement from the correction up to the
                        // purchase date, counting sales as negative and purchases as positive. The
                        // window start compares Tanggal||Waktu with the correction's date and time
                        // joined the same way, so a movement later on the correction's own day is
                        // included. A negative result is set to 0.
                        Cursor cursorSisaStok = db.rawQuery("SELECT SUM(QtyK) SisaStok " +
                                "FROM (" +
                                "SELECT -(tbitem.QtyK) QtyK " +
                                "FROM tbjual tbt, tbjualitem tbitem " +
                                "WHERE tbt._no=tbitem._no " +
                                "  AND tbt.Tanggal<? " +
                                "  AND NamaBarang='" + Utils.valid(strTBNamaBarang) + "' " +
                                "  AND SatuanK='" + Utils.valid(strTBSatuan) + "' " +
                                "  AND (tbt.Tanggal||tbt.Waktu)>=? " +
                                "  AND tbt.KodeCabang='" + Utils.valid(strKodeCabang) + "' " +
                                " " +
                                "UNION ALL " +
                                "SELECT tbitem.QtyK " +
                                "FROM tbbeli tbt, tbbeliitem tbitem " +
                                "WHERE tbt._no=tbitem._no " +
                                "  AND tbt.Tanggal<? " +
                                "  AND NamaBarang='" + Utils.valid(strTBNamaBarang) + "' " +
                                "  AND SatuanK='" + Utils.valid(strTBSatuan) + "' " +
                                "  AND (tbt.Tanggal||tbt.Waktu)>=? " +
                                "  AND tbt.TambahStokKodeCabang='" + Utils.valid(strKodeCabang) + "' " +
                                ") t0 ", new String[]{strTanggalBeli, strTglAwal + strWktAwal, strTanggalBeli, strTglAwal + strWktAwal});
                        if (cursorSisaStok != null && cursorSisaStok.moveToFirst()) {
                            dStokSebelumnya += cursorSisaStok.getDouble(cursorSisaStok.getColumnIndexOrThrow("SisaStok"));
                            if (dStokSebelumnya < 0)
                                dStokSebelumnya = 0;
                        }
                        cursorSisaStok.close();

                        double dHPPKBeliSebelumnya = 0;
                        // Cost of the most recent earlier purchase of this item, unit and branch;
                        // because groups run in date order, it already holds the value this loop
                        // wrote for that date. If there is no such purchase, the earlier stock is
                        // set to 0 and the new cost is just this group's net amount divided by its
                        // quantity.
                        Cursor cursorTbBeliSebelumnya = db.rawQuery("SELECT tbbeliitem.HPPK " +
                                "FROM tbbeli, tbbeliitem " +
                                "WHERE tbbeli._no=tbbeliitem._no " +
                                "  AND tbbeli.Tanggal<? " +
                                "  AND tbbeliitem.NamaBarang='" + Utils.valid(strTBNamaBarang) + "' " +
                                "  AND tbbeliitem.SatuanK='" + Utils.valid(strTBSatuan) + "' " +
                                "  AND tbbeli.TambahStokKodeCabang='" + Utils.valid(strKodeCabang) + "' " +
                                "  AND tbbeliitem.QtyK>0 " +
                                "ORDER BY tbbeli.Tanggal DESC " +
                                "LIMIT 0,1", new String[]{strTanggalBeli});
                        if (cursorTbBeliSebelumnya != null && cursorTbBeliSebelumnya.moveToFirst()) {
                            dHPPKBeliSebelumnya = cursorTbBeliSebelumnya.getDouble(cursorTbBeliSebelumnya.getColumnIndexOrThrow("HPPK"));
                        } else {
                            dStokSebelumnya = 0;
                        }
                        cursorTbBeliSebelumnya.close();

                        // Weighted average of this purchase and the remaining earlier stock
                        String strQuery = "UPDATE tbbeliitem SET HPPK='" + ((dTotNET + (dStokSebelumnya * dHPPKBeliSebelumnya)) / (dTotQty + dStokSebelumnya)) + "' " +
                                "WHERE EXISTS (SELECT _no " +
                                "               FROM tbbeli " +
                                "               WHERE Tanggal=? " +
                                "                 AND TambahStokKodeCabang='" + Utils.valid(strKodeCabang) + "' " +
                                "                 AND tbbeli._no=tbbeliitem._no) " +
                                "  AND NamaBarang='" + Utils.valid(strTBNamaBarang) + "' " +
                                "  AND SatuanK='" + Utils.valid(strTBSatuan) + "' " +
                                "  AND QtyK>0";

                        // Example: this group bought 10 units for 1000 net and 5 units remain at
                        // an earlier cost of 80, so (1000 + 5*80) / (10 + 5) = 1400 / 15 ≈ 93.33.
                        // The divisor is never 0, because only lines with QtyK above 0 are summed
                        // and the earlier stock is at least 0. The value goes into every
                        // positive-quantity line of this item, unit and branch bought on this
                        // date.
                        db.execSQL(strQuery, new Object[]{strTanggalBeli});

                        // One progress step for each purchase group, delivered to
                        // onProgressUpdate.
                        publishProgress(++idx);

                        // Remember the last fully processed date so a later run can resume from it
                        if (!strTanggalHPPDipakai.equals(strTanggalBeli)) {
                            // Only a finished date is stored. Example with groups dated A, A, B:
                            // the first A only records A, the second A changes nothing, and at B
                            // the checkpoints become A. A rerun then restarts at A through the >=
                            // filter and recomputes that date in full.
                            if (!strTanggalHPPDipakai.isEmpty()) {
                                db.execSQL("UPDATE tbtanggalrekalkulasihpp SET " +
                                        "TanggalBeli=?, " +
                                        "TanggalJual=?", new Object[]{strTanggalHPPDipakai, strTanggalHPPDipakai});

                                Log.e("TANGGAL_RECALC_LAST",strTanggalHPPDipakai + " " + strTanggalHPPDipakai);
                            }
                            strTanggalHPPDipakai = strTanggalBeli;
                        }
                    } while (cursorSQL.moveToNext());
                }
                cursorSQL.close();

                // After the loop, both purchase checkpoints are set to '9999-12-31' instead of the
                // last date processed, marking the purchase pass as finished.
                db.execSQL("UPDATE tbtanggalrekalkulasihpp SET " +
                        "TanggalBeli='9999-12-31', " +
                        "TanggalJual='9999-12-31'");

                // Rereads the checkpoint row; of these values only TanggalJualUpdateHPPKItem is
                // used afterwards, as the start of the sale-line pass.
                cursorSQL = db.rawQuery("SELECT * FROM tbtanggalrekalkulasihpp", null);
                strTanggalBeli = "";
                strTanggalJual = "";
                if (cursorSQL != null && cursorSQL.moveToFirst()) {
                    strTanggalBeli = cursorSQL.getString(cursorSQL.getColumnIndexOrThrow("TanggalBeli"));
                    strTanggalJual = cursorSQL.getString(cursorSQL.getColumnIndexOrThrow("TanggalJual"));
                    strTglJualUpdate = cursorSQL.getString(cursorSQL.getColumnIndexOrThrow("TanggalJualUpdateHPPKItem"));

                    Log.e("TANGGAL_RECALC_END", strTanggalBeli + " " + strTanggalJual + " " + strTglJualUpdate);
                }
                cursorSQL.close();

                // Sale rows from the sale checkpoint on, leaving out items whose tbbarang Tipe is
                // 'NON'; rows with no tbbarang match are kept and get Modal 0 through IFNULL.
                cursorSQL = db.rawQuery("SELECT tbitem.NamaBarang, tbitem.SatuanK, tbitem.QtyK, tbt._no, tbt.Tanggal, tbt.KodeCabang, IFNULL(tbbarang.Modal,0) ModalAwal " +
                        "FROM tbjual tbt " +
                        "  LEFT JOIN tbjualitem tbitem ON tbt._no=tbitem._no " +
                        "                LEFT JOIN tbbarang ON tbbarang.NamaBarang=tbitem.NamaBarang AND tbbarang.Satuan=tbitem.SatuanK " +
                        "WHERE tbt.Tanggal>=? " +
                        "  AND IFNULL(tbbarang.Tipe,'')<>'NON' " +
                        "ORDER BY tbt.Tanggal ASC, tbitem.NamaBarang ASC, tbitem.SatuanK ASC", new String[]{strTglJualUpdate});
                if (cursorSQL != null && cursorSQL.moveToFirst()) {
                    // Tracks the date of the sale row being processed, the same way the purchase
                    // pass tracks its own dates.
                    String strTanggalHPPDipakai = "";
                    do {
                        String strNamaBarang = cursorSQL.getString(cursorSQL.getColumnIndexOrThrow(FIELD_NAMABARANG));
                        String strSatuan = cursorSQL.getString(cursorSQL.getColumnIndexOrThrow(FIELD_SATUANK));
                        String strNo = cursorSQL.getString(cursorSQL.getColumnIndexOrThrow(FIELD_NO));
                        String strTanggal = cursorSQL.getString(cursorSQL.getColumnIndexOrThrow(FIELD_TANGGAL));
                        String strKodeCabang = cursorSQL.getString(cursorSQL.getColumnIndexOrThrow(FIELD_KODECABANG));

                        double dQtyK = cursorSQL.getDouble(cursorSQL.getColumnIndexOrThrow(FIELD_QTYK));
                        double dModalAsli = cursorSQL.getDouble(cursorSQL.getColumnIndexOrThrow(FIELD_MODALAWAL));

                        // Zero-quantity lines keep their stored cost but still advance the
                        // progress and the checkpoint below.
                        if (dQtyK != 0) {
                            // Falls back to the item's initial cost when there is no earlier purchase
                            boolean bHPPKModalAwal = true;
                            // bHPPKModalAwal is stored in the sale line and records whether its
                            // cost came from the item's Modal (1) or from a purchase (0).
                            double dHPPKBeli = dModalAsli;

                            // Unlike the purchase pass, this uses <=, so a purchase on the sale's
                            // own date supplies the cost. Example: with purchases on D1 at 90 and
                            // on D3 at 95, a sale on D3 gets 95 and a sale on D2 gets 90.
                            Cursor cursorHPPKBeli = db.rawQuery("SELECT tbbeliitem.HPPK " +
                                    "FROM tbbeli, tbbeliitem " +
                                    "WHERE tbbeli._no=tbbeliitem._no " +
                                    "  AND tbbeli.Tanggal<=? " +
                                    "  AND tbbeliitem.NamaBarang='" + Utils.valid(strNamaBarang) + "' " +
                                    "  AND tbbeliitem.SatuanK='" + Utils.valid(strSatuan) + "' " +
                                    "  AND tbbeli.TambahStokKodeCabang='" + Utils.valid(strKodeCabang) + "' " +
                                    "  AND tbbeliitem.QtyK>0 " +
                                    "ORDER BY tbbeli.Tanggal DESC " +
                                    "LIMIT 0,1", new String[]{strTanggal});
                            if (cursorHPPKBeli != null && cursorHPPKBeli.moveToFirst()) {
                                dHPPKBeli = cursorHPPKBeli.getDouble(cursorHPPKBeli.getColumnIndexOrThrow(FIELD_HPPK));
                                bHPPKModalAwal = false;
                            }
                            cursorHPPKBeli.close();

                            String strUpdateHPPKBeli = "UPDATE tbjualitem " +
                                    "SET HPPK='" + dHPPKBeli + "', " +
                                    "    bHPPKModalAwal='" + (bHPPKModalAwal ? "1" : "0") + "' " +
                                    "WHERE _no=? " +
                                    "  AND NamaBarang='" + Utils.valid(strNamaBarang) + "' " +
                                    "  AND SatuanK='" + Utils.valid(strSatuan) + "'";

                            // The match is on sale _no, item and unit, so repeated lines of the
                            // same item in one sale all receive the same cost.
                            db.execSQL(strUpdateHPPKBeli, new Object[]{strNo});
                        }

                        // Every row counts toward progress, zero-quantity rows included.
                        publishProgress(++idx);

                        if (!strTanggalHPPDipakai.equals(strTanggal)) {
                            // Same rule as the purchase pass: the sale checkpoint moves to a date
                            // only when the first row of a later date appears, so a rerun
                            // recomputes that date in full.
                            if (!strTanggalHPPDipakai.isEmpty()) {
                                db.execSQL("UPDATE tbtanggalrekalkulasihpp SET " +
                                        "TanggalJualUpdateHPPKItem=?", new Object[]{strTanggalHPPDipakai});

                                Log.e("TGLJUALHPPKITEM_LAST",strTanggalHPPDipakai);
                            }
                            strTanggalHPPDipakai = strTanggal;
                        }
                    } while (cursorSQL.moveToNext());
                }
                cursorSQL.close();

                // Marks the sale-line pass as finished, in the same way as the purchase pass.
                db.execSQL("UPDATE tbtanggalrekalkulasihpp SET TanggalJualUpdateHPPKItem='9999-12-31'");

                // Report rows of tglDari..tglSampai with the costs just written, ordered by
                // branch, item, unit, date, time and item order, so each item's sales sit together
                // in arrJual.
                cursorSQL = db.rawQuery("SELECT tbt.KodeCabang, tbitem.UrutanItem, tbitem.NamaBarang, tbitem.QtyK, tbitem.SatuanK, tbitem.JumlahHargaNET, tbitem.HPPK, tbt._no, tbt.NoNota, tbt.Tanggal, tbt.Nama NamaPelanggan, tbt.Alamat AlamatPelanggan, tbt.KodeCabang, tbt.Username, IFNULL(tbbarang.Modal,0) ModalAwal, IFNULL(tbbarang.Tipe,'') Tipe " +
                        "FROM tbjual tbt " +
                        "  LEFT JOIN tbjualitem tbitem ON tbt._no=tbitem._no " +
                        "                LEFT JOIN tbbarang ON tbbarang.NamaBarang=tbitem.NamaBarang AND tbbarang.Satuan=tbitem.SatuanK " +
                        "WHERE tbt.Tanggal>=? " +
                        "  AND tbt.Tanggal<=? " +
                        "  AND IFNULL(tbbarang.Tipe,'')<>'NON' " +
                        "ORDER BY tbt.KodeCabang, tbitem.NamaBarang ASC, tbitem.SatuanK ASC, tbt.Tanggal ASC, tbt.Waktu ASC, tbitem.UrutanItem ASC", new String[]{tglDari, tglSampai});
                if(cursorSQL != null && cursorSQL.moveToFirst()) {
                    do {
                        int iUrutanItem = cursorSQL.getInt(cursorSQL.getColumnIndexOrThrow(FIELD_URUTANITEM));

                        String strTipe = cursorSQL.getString(cursorSQL.getColumnIndexOrThrow(FIELD_TIPE));
                        String strNamaBarang = cursorSQL.getString(cursorSQL.getColumnIndexOrThrow(FIELD_NAMABARANG));
                        String strSatuanK = cursorSQL.getString(cursorSQL.getColumnIndexOrThrow(FIELD_SATUANK));
                        String strNamaPelanggan = cursorSQL.getString(cursorSQL.getColumnIndexOrThrow(FIELD_NAMAPELANGGAN));
                        String strAlamatPelanggan = cursorSQL.getString(cursorSQL.getColumnIndexOrThrow(FIELD_ALAMATPELANGGAN));
                        String strKodeCabang = cursorSQL.getString(cursorSQL.getColumnIndexOrThrow(FIELD_KODECABANG));
                        String strUsername = cursorSQL.getString(cursorSQL.getColumnIndexOrThrow(FIELD_USERNAME));

                        String strNo = cursorSQL.getString(cursorSQL.getColumnIndexOrThrow(FIELD_NO));
                        String strNoNota = cursorSQL.getString(cursorSQL.getColumnIndexOrThrow(FIELD_NONOTA));
                        String strTanggal = cursorSQL.getString(cursorSQL.getColumnIndexOrThrow(FIELD_TANGGAL));

                        double dQtyK = cursorSQL.getDouble(cursorSQL.getColumnIndexOrThrow(FIELD_QTYK));
                        double dJumlahHargaNET = cursorSQL.getDouble(cursorSQL.getColumnIndexOrThrow(FIELD_JUMLAHHARGANET));
                        double dHPPK = cursorSQL.getDouble(cursorSQL.getColumnIndexOrThrow(FIELD_HPPK));

                        // Lines with zero quantity are left out of the report but still count
                        // toward progress.
                        if(dQtyK != 0) {
                            StrukturJual oItem = new StrukturJual();
                            oItem.setUrutanItem(iUrutanItem);
                            oItem.setTipe(strTipe);
                            oItem.setNamaBarang(strNamaBarang);
                            oItem.setSatuan(strSatuanK);
                            // Name and address are carried as one string, joined by sep.
                            oItem.setNamaPelangganAlamat(strNamaPelanggan + sep + strAlamatPelanggan);
                            oItem.setKodeCabang(strKodeCabang);
                            oItem.setUsername(strUsername);
                            oItem.setNo(strNo);
                            oItem.setNoNota(strNoNota);
                            oItem.setTanggal(strTanggal);
                            oItem.setQtyK(dQtyK);
                            oItem.setJumlahHargaNET(dJumlahHargaNET);
                            oItem.setHPPK(dHPPK);

                            arrJual.add(oItem);
                        }

                        publishProgress(++idx);
                    } while(cursorSQL.moveToNext());
                }
                cursorSQL.close();

        // The callback, not this return value, carries the result.
        return null;
    }

    @Override
    public void onProgressUpdate(Integer... progress) {
        // Guarded because pDialog exists only when the dialog was requested; progress[0] is the
        // current value of idx.
        if (bShowProgress)
            pDialog.setProgress(progress[0]);
    }

    @Override
    public void onPostExecute(Integer integer) {
        // The callback runs whether or not a dialog was shown, and it receives arrJual even when
        // the list is empty.
        if (bShowProgress)
            pDialog.dismiss();

        interfaceLRMA.OnCompleted(arrJual);
    }
}

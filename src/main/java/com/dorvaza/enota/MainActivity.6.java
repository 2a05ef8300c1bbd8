package com.dorvaza.enota;

import android.app.Activity;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import com.dorvaza.enota.inapp.BillingInterface;
import com.dorvaza.enota.mod.DBHelper;
import com.dorvaza.enota.mod.GlobalVars;
import com.dorvaza.enota.mod.HTTPConn;
import com.dorvaza.enota.mod.Utils;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements BillingInterface {
    String savedEmail="";

    /**
     * Each row publishes PROGRESS_START before its outcome, so a listener sees 0 then -1 or 1 for
     * every row.
     */
    int PROGRESS_START=0;
    int PROGRESS_ERROR=-1;
    int PROGRESS_DONE=1;

    /**
     * Fetches the purchases marked as moved to another branch. For each one that left this branch,
     * it deletes the purchase locally, then reports the row's TglWkt and IDExim back to the
     * server. Returns 1 if at least one row finished with "OK", otherwise 0.
     */
    private int DownloadTabelBeliUbahKodeCabang(Activity activity, BACKGROUNDCLOUD_Download thread)
    {
        int done=0;
        thread.letPublishProgress(PROGRESS_START);

        JSONObject j;
        HTTPConn conn=new HTTPConn();
        HashMap<String, String> data = new HashMap<>();

        data.clear();
        data.put("Page","DOWNLOADDAFTARBELIUBAHKODECABANG");
        data.put("Email",savedEmail);
        data.put("KodeCabang", GlobalVars.SETTING_KODECABANG);
        data.put("Username", GlobalVars.SETTING_USERNAME);

        j = conn.getJSON(GlobalVars.urlCloud,data);

        if(j!=null) {
            try {
                int r;
                JSONArray jsonArray = j.getJSONArray("DaftarBeliUbahKodeCabang");
                JSONObject obj;

                String IDExim;
                String TglWkt;
                String PrevKodeCabang;
                String NewKodeCabang;
                int progress=PROGRESS_START;
                for (r = 0; r < jsonArray.length(); r++) {
                    obj = jsonArray.getJSONObject(r);
                    IDExim = obj.getString("IDExim");
                    TglWkt = obj.getString("TglWkt");
                    PrevKodeCabang=obj.getString("PrevKodeCabang");
                    NewKodeCabang=obj.getString("NewKodeCabang");
                    thread.letPublishProgress(PROGRESS_START);
                    Log.e("DOWNLOAUBAHKODECAB",IDExim+" "+TglWkt+" "+PrevKodeCabang+" "+NewKodeCabang);

                    // Only rows whose previous branch code equals this device's branch setting are
                    // applied. Rows for other branches are read and skipped.
                    if(PrevKodeCabang.equals(GlobalVars.SETTING_KODECABANG))
                    {
                        // The local rows are deleted before the server is told. If the request
                        // that follows fails, the deletion stays and the row is only reported as
                        // an error.
                        if(HapusBeliKarenaUbahKodeCabang(activity,IDExim))
                        {
                            {//update LastBeli
                                // The map still holds Page and KodeCabang from the download
                                // request. Clearing it means the update request carries only its
                                // own keys.
                                data.clear();
                                data.put("Page", "UPDATETGLWKTLASTBELIUBAHKODECABANG");
                                data.put("Email", savedEmail);
                                data.put("Username", GlobalVars.SETTING_USERNAME);
                                data.put("TglWktLastBeliUbahKodeCabang", TglWkt);
                                data.put("IDEximLastBeliUbahKodeCabang", IDExim);

                                String result=conn.hitURL(GlobalVars.urlCloud, data);
                                // The update counts only when the reply is exactly "OK". An empty
                                // reply and any other text both give PROGRESS_ERROR.
                                if (!result.isEmpty()) {
                                    if (result.equals("OK")) {
                                        progress=PROGRESS_DONE;
                                        // done stays 1 once any row is acknowledged with "OK".
                                        // Later failures only change the published progress, so
                                        // the return value means "at least one row applied", not
                                        // "all rows applied".
                                        done = 1;
                                    } else {
                                        progress=PROGRESS_ERROR;
                                    }
                                } else {
                                    progress=PROGRESS_ERROR;
                                }
                            }
                        }
                        else
                        {
                            progress=PROGRESS_ERROR;
                        }
                    }
                    thread.letPublishProgress(progress);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return done;
    }
    /**
     * Same flow as DownloadTabelBeliUbahKodeCabang, applied to cost records and their own server
     * keys.
     */
    private int DownloadTabelBiayaUbahKodeCabang(Activity activity, BACKGROUNDCLOUD_Download thread)
    {
        int done=0;
        thread.letPublishProgress(PROGRESS_START);

        JSONObject j;
        HTTPConn conn=new HTTPConn();
        HashMap<String, String> data = new HashMap<>();

        data.clear();
        data.put("Page","DOWNLOADDAFTARBIAYAUBAHKODECABANG");
        data.put("Email",savedEmail);
        data.put("KodeCabang", GlobalVars.SETTING_KODECABANG);
        data.put("Username", GlobalVars.SETTING_USERNAME);

        j = conn.getJSON(GlobalVars.urlCloud,data);

        if(j!=null) {
            try {
                int r;
                JSONArray jsonArray = j.getJSONArray("DaftarBiayaUbahKodeCabang");
                JSONObject obj;

                String IDExim;
                String TglWkt;
                String PrevKodeCabang;
                int progress=PROGRESS_START;
                for (r = 0; r < jsonArray.length(); r++) {
                    obj = jsonArray.getJSONObject(r);
                    IDExim = obj.getString("IDExim");
                    TglWkt = obj.getString("TglWkt");
                    PrevKodeCabang=obj.getString("PrevKodeCabang");
                    obj.getString("NewKodeCabang");
                    thread.letPublishProgress(PROGRESS_START);

                    if(PrevKodeCabang.equals(GlobalVars.SETTING_KODECABANG))
                    {
                        if(HapusBiayaKarenaUbahKodeCabang(activity,IDExim))
                        {
                            {//update LastBiaya
                                data.clear();
                                data.put("Page", "UPDATETGLWKTLASTBIAYAUBAHKODECABANG");
                                data.put("Email", savedEmail);
                                data.put("Username", GlobalVars.SETTING_USERNAME);
                                data.put("TglWktLastBiayaUbahKodeCabang", TglWkt);
                                data.put("IDEximLastBiayaUbahKodeCabang", IDExim);

                                String result=conn.hitURL(GlobalVars.urlCloud, data);
                                if (!result.isEmpty()) {
                                    if (result.equals("OK")) {
                                        progress=PROGRESS_DONE;
                                        done = 1;
                                    } else {
                                        progress=PROGRESS_ERROR;
                                    }
                                } else {
                                    progress=PROGRESS_ERROR;
                                }
                            }
                        }
                        else
                        {
                            progress=PROGRESS_ERROR;
                        }
                    }
                    thread.letPublishProgress(progress);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return done;
    }

    /**
     * Applies each username change from the server, then reports its TglWkt back. Returns 1 if any
     * row finished with "OK".
     */
    private int DownloadUbahUsername(Activity activity,BACKGROUNDCLOUD_Download thread)
    {
        int done=0;
        thread.letPublishProgress(PROGRESS_START);
        JSONObject j;
        HTTPConn conn=new HTTPConn();
        HashMap<String, String> data = new HashMap<>();

        data.clear();
        data.put("Page","DOWNLOADUBAHUSER");
        data.put("Email",savedEmail);
        data.put("Username", GlobalVars.SETTING_USERNAME);

        j = conn.getJSON(GlobalVars.urlCloud,data);

        if(j!=null) {
            try {
                int r;
                JSONArray jsonArray = j.getJSONArray("UbahUser");
                JSONObject obj;

                String TglWkt;
                String PrevKodeCabang;
                String PrevUsername;
                String NewKodeCabang;
                String NewUsername;
                int progress=PROGRESS_START;
                for (r = 0; r < jsonArray.length(); r++) {
                    obj = jsonArray.getJSONObject(r);
                    TglWkt = obj.getString("TglWkt");
                    PrevKodeCabang = obj.getString("PrevKodeCabang");
                    PrevUsername = obj.getString("PrevUsername");
                    NewKodeCabang = obj.getString("NewKodeCabang");
                    NewUsername = obj.getString("NewUsername");
                    thread.letPublishProgress(PROGRESS_START);
                    // Unlike the purchase and cost lists, this list has no branch filter. Every
                    // row goes to UbahUsername, and the server is updated only when that returns
                    // true.
                    if (UbahUsername(activity, PrevKodeCabang, PrevUsername, NewKodeCabang, NewUsername)) {
                        {//update Statatus
                            data.clear();
                            data.put("Page", "UPDATETGLWKTLASTUBAHUSER");
                            data.put("Email", savedEmail);
                            data.put("Username", GlobalVars.SETTING_USERNAME);
                            // Only the timestamp is sent back here. The branch-change lists also
                            // send IDExim.
                            data.put("TglWktLastUbahUser", TglWkt);

                            String result = conn.hitURL(GlobalVars.urlCloud, data);
                            if (!result.isEmpty()) {
                                if (result.equals("OK")) {
                                    progress=PROGRESS_DONE;
                                    done = 1;
                                } else {
                                    progress=PROGRESS_ERROR;
                                }
                            } else {
                                progress=PROGRESS_ERROR;
                            }
                        }
                    }
                    else
                    {
                        progress=PROGRESS_ERROR;
                    }
                    thread.letPublishProgress(progress);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return done;
    }

    /**
     * Applies each branch-code change from the server, then reports its TglWkt back. Returns 1 if
     * any row finished with "OK".
     */
    private int DownloadUbahCabang(Activity activity,BACKGROUNDCLOUD_Download thread)
    {
        int done=0;

        thread.letPublishProgress(PROGRESS_START);
        JSONObject j;
        HTTPConn conn=new HTTPConn();
        HashMap<String, String> data = new HashMap<>();

        data.clear();
        data.put("Page","DOWNLOADUBAHCABANG");
        data.put("Email",savedEmail);
        data.put("Username", GlobalVars.SETTING_USERNAME);

        j = conn.getJSON(GlobalVars.urlCloud,data);

        if(j!=null) {
            try {
                int r;
                JSONArray jsonArray = j.getJSONArray("UbahCabang");
                JSONObject obj;

                String TglWkt ;
                String PrevKodeCabang;
                String NewKodeCabang;
                int progress;
                for (r = 0; r < jsonArray.length(); r++) {
                    obj = jsonArray.getJSONObject(r);
                    TglWkt = obj.getString("TglWkt");
                    PrevKodeCabang = obj.getString("PrevKodeCabang");
                    NewKodeCabang = obj.getString("NewKodeCabang");
                    thread.letPublishProgress(PROGRESS_START);
                    // The server's timestamp is updated only after the local change reports
                    // success. A failed row leaves it where it was.
                    if (UbahCabang(activity, PrevKodeCabang, NewKodeCabang)) {
                        {//update Statatus
                            data.clear();
                            data.put("Page", "UPDATETGLWKTLASTUBAHCABANG");
                            data.put("Email", savedEmail);
                            data.put("Username", GlobalVars.SETTING_USERNAME);
                            data.put("TglWktLastUbahCabang", TglWkt);

                            String result = conn.hitURL(GlobalVars.urlCloud, data);
                            if (!result.isEmpty()) {
                                if (result.equals("OK")) {
                                    progress=PROGRESS_DONE;
                                    done = 1;
                                } else {
                                    progress=PROGRESS_ERROR;
                                }
                            } else {
                                progress=PROGRESS_ERROR;
                            }
                        }
                    }
                    else
                    {
                        progress=PROGRESS_ERROR;
                    }
                    thread.letPublishProgress(progress);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return done;
    }


    /**
     * Static, so the email comes in as a parameter instead of savedEmail. Each row from the server
     * overwrites the listed localisation columns.
     */
    private static void DownloadLokalisasi(Activity activity,String emailCewe)
    {
        JSONObject j;
        HTTPConn conn = new HTTPConn();
        int q=0;
        int r=0;

        String[] arraykolomLokalisasi = new String[] {"FormatTanggal","MataUang","DigitDesimal",
                "LabelTanggal","LabelKepadaYth", "LabelNO" ,
                "LabelBANYAKNYA", "LabelNAMABARANG", "LabelHARGA" , "Labeldisc",
                "LabelJUMLAH", "LabelTotalQty",
                "LabelTOTAL", "LabelBAYAR", "LabelSISA", "LabelKEMBALI", "LabelSUBTOTAL",
                "LabelDISKON", "LabelPAJAK",
                "LabelINCLUSIVE", "LabelPAJAK2", "LabelONGKIR", "LabelHormatKami",
                "LabelTandaTerima", "LabelCatatan", "LabelNoNota", "LabelWaktu", "SettingLain"};
        String kolomLokalisasi;
        String nilaiKolom;

        HashMap<String, String> data = new HashMap<>();

        data.clear();
        data.put("Page","DOWNLOADLOKALISASI");
        data.put("Email",emailCewe);

        j = conn.getJSON(GlobalVars.urlCloud,data);

        if(j!=null) {
            try {
                JSONArray jsonArray = j.getJSONArray("Lokalisasi");
                JSONObject obj;

                for (r = 0; r < jsonArray.length(); r++) {
                    obj=jsonArray.getJSONObject(r);
                    // The database is opened and closed once per row, and BacaSettingUmum runs
                    // after the close.
                    DBHelper d = new DBHelper(activity, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
                    SQLiteDatabase sq = d.getWritableDatabase();
                    ContentValues nilai = new ContentValues();

                    // only non-empty values overwrite the stored setting
                    for (q = 0; q < 28; q++) {
                        kolomLokalisasi = arraykolomLokalisasi[q];
                        // getString throws when a key is absent. One missing key in a row ends the
                        // whole loop through the catch, and that row writes nothing.
                        if (!obj.getString(kolomLokalisasi).isEmpty()) {
                            nilaiKolom = obj.getString(kolomLokalisasi);
                            nilai.put(kolomLokalisasi, nilaiKolom);
                        }
                    }
                    // An empty where clause makes this update every row of tbsetting. If every
                    // downloaded value was empty, nilai has no entries and the update throws; the
                    // catch below takes it, so the loop stops before BacaSettingUmum runs.
                    sq.update("tbsetting", nilai, "", null);
                    d.close();

                    Utils.BacaSettingUmum(activity);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Replaces the whole unit-conversion table with the list from the server.
     */
    private static void DownloadKonversiSatuan(Activity activity,String emailCewe)
    {
        JSONObject j;
        HTTPConn conn = new HTTPConn();
        String namadb= GlobalVars.DBNAME;
        int dbVersion=GlobalVars.DBVERSION;
        DBHelper d = new DBHelper(activity,namadb,null,dbVersion);
        SQLiteDatabase sq = d.getWritableDatabase();
        // The table is emptied before the request is sent. If the response is null or parsing
        // fails partway, the table keeps no rows, or only the rows inserted before the failure.
        sq.execSQL("DELETE FROM tbkonversisatuan");

        HashMap<String, String> data = new HashMap<>();

        data.clear();
        data.put("Page","DOWNLOADKONVERSISATUAN");
        data.put("Email",emailCewe);

        j = conn.getJSON(GlobalVars.urlCloud,data);

        if(j!=null) {
            try {
                String isidb;
                JSONArray jsonArray = j.getJSONArray("KonversiSatuan");
                JSONObject obj;
                String SatuanB;
                String QtyK;
                String SatuanK;

                for (int r = 0; r < jsonArray.length(); r++) {
                    obj=jsonArray.getJSONObject(r);
                    SatuanB = obj.getString("SatuanB");
                    QtyK = obj.getString("QtyK");
                    SatuanK = obj.getString("SatuanK");
                    // There is no column list, so the values go in by position: SatuanB, QtyK and
                    // SatuanK must match the column order of tbkonversisatuan. QtyK is stored as a
                    // quoted literal too.
                    isidb="INSERT INTO tbkonversisatuan VALUES('"+ Utils.valid(SatuanB)+"','"+
                            Utils.valid(QtyK)+"','"+Utils.valid(SatuanK)+"')";
                    sq.execSQL(isidb);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        d.close();
    }
}

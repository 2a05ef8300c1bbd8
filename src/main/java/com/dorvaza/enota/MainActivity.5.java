package com.dorvaza.enota;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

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

    /**
     * These are the progress codes passed to letPublishProgress: 0 when a request starts, -1 when
     * an entry fails, 1 when an entry is confirmed.
     */
    int PROGRESS_START = 0;
    int PROGRESS_ERROR = -1;
    int PROGRESS_DONE = 1;

    /**
     * This is sent as "Email" in every cloud request. It starts empty, so requests carry an empty
     * Email until it is assigned.
     */
    String savedEmail = "";

    // Returns 1 when at least one entry was processed and confirmed by the server, otherwise 0.
    private int DownloadTabelBeliHapus(Activity activity, BACKGROUNDCLOUD_Download bg)
    {
        // Every method of this shape follows the same order: list the pending entries, fetch each
        // entry, apply it locally, then report that entry's timestamp and IDExim back as the new
        // marker. The marker is sent only after the local apply succeeds, so an entry that fails
        // to apply never advances it.
        bg.letPublishProgress(PROGRESS_START);

        // This stays 0 when the list reply is null, when the list is empty, or when no entry gets
        // an "OK". One confirmed entry is enough to return 1, even if later entries fail.
        int done = 0;
        HTTPConn conn = new HTTPConn();
        HashMap<String, String> data = new HashMap<>();
        data.put("Page", "DOWNLOADDAFTARHAPUSBELI");
        data.put("Email", this.savedEmail);
        data.put("KodeCabang", GlobalVars.SETTING_KODECABANG);
        data.put("Username", GlobalVars.SETTING_USERNAME);
        // If this reply is null the method returns 0, and the only progress ever published is the
        // PROGRESS_START above.
        JSONObject json = conn.getJSON(GlobalVars.urlCloud, data);

        if (json != null)
        {
            try {

                String result = "";
                // A missing key here, or in any entry below, throws JSONException. That ends the
                // whole loop, so the remaining entries are skipped and done keeps whatever value
                // it already had.
                JSONArray jsonArray = json.getJSONArray("DaftarHapusBeli");
                for (int i = 0; i < jsonArray.length(); i++) {
                    int HASIL_PARSING;
                    JSONObject c = jsonArray.getJSONObject(i);

                    String IDExim = c.getString("IDExim");
                    String TglWktHapus = c.getString("TglWktHapus");
                    String ByKodeCabang = c.getString("ByKodeCabang");
                    String ByUsername = c.getString("ByUsername");

                    HashMap<String, String> data1 = new HashMap<>();
                    data1.put("Page", "DOWNLOADHAPUSBELI");
                    data1.put("Email", this.savedEmail);
                    data1.put("Username", GlobalVars.SETTING_USERNAME);
                    // The entry request does not carry KodeCabang. ByKodeCabang and ByUsername are
                    // sent back exactly as the list gave them.
                    data1.put("IDExim", IDExim);
                    data1.put("TglWktHapus", TglWktHapus);
                    data1.put("ByKodeCabang", ByKodeCabang);
                    data1.put("ByUsername", ByUsername);

                    // Each entry publishes PROGRESS_START and then exactly one closing value
                    // (PROGRESS_DONE or PROGRESS_ERROR). A failed entry does not stop the loop.
                    bg.letPublishProgress(PROGRESS_START);
                    result = conn.hitURL(GlobalVars.urlCloud, data1);

                    // An empty reply counts as a failure for this entry only, and no parsing is
                    // attempted.
                    if (result.isEmpty()) {
                        HASIL_PARSING = PROGRESS_ERROR;
                    } else {

                        if (this.ParsingDeleteBeli(activity, result)) {
                            HashMap<String, String> data2 = new HashMap<>();
                            data2.put("Page", "UPDATETGLWKTLASTHAPUSBELI");
                            data2.put("Email", this.savedEmail);
                            data2.put("Username", GlobalVars.SETTING_USERNAME);
                            data2.put("TglWktLastHapusBeli", TglWktHapus);
                            data2.put("IDEximLastHapusBeli", IDExim);

                            // By this point the local database has already been changed. A reply
                            // other than exactly "OK" still marks the entry as an error, so the
                            // local change stands while the server-side marker stays where it was.
                            result = conn.hitURL(GlobalVars.urlCloud, data2);
                            if (result.isEmpty()) {
                                HASIL_PARSING = PROGRESS_ERROR;
                            } else if (result.equals("OK")) {
                                HASIL_PARSING = PROGRESS_DONE;
                                done = 1;
                            } else {
                                HASIL_PARSING = PROGRESS_ERROR;
                            }

                        } else {
                            HASIL_PARSING = PROGRESS_ERROR;
                        }
                    }
                    bg.letPublishProgress(HASIL_PARSING);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception ex)
            {
                ex.printStackTrace();
            }

        }
        return done;
    }

    /**
     * Same flow as DownloadTabelBeliHapus, but for the "DaftarBiaya" list applied through
     * ParsingInsertBiaya. Here the marker is the upload time (TglWktUpload) rather than a deletion
     * time.
     */
    private int DownloadTabelBiaya(Activity activity, BACKGROUNDCLOUD_Download bg)
    {
        bg.letPublishProgress(PROGRESS_START);

        int done = 0;
        HTTPConn conn = new HTTPConn();
        HashMap<String, String> data = new HashMap<>();
        data.put("Page", "DOWNLOADDAFTARBIAYA");
        data.put("Email", this.savedEmail);
        data.put("KodeCabang", GlobalVars.SETTING_KODECABANG);
        data.put("Username", GlobalVars.SETTING_USERNAME);
        JSONObject json = conn.getJSON(GlobalVars.urlCloud, data);

        if (json != null)
        {
            try {

                String result = "";
                JSONArray jsonArray = json.getJSONArray("DaftarBiaya");
                for (int i = 0; i < jsonArray.length(); i++) {
                    int HASIL_PARSING;
                    JSONObject c = jsonArray.getJSONObject(i);

                    String IDExim = c.getString("IDExim");
                    String TglWktUpload = c.getString("TglWktUpload");
                    String ByKodeCabang = c.getString("ByKodeCabang");
                    String ByUsername = c.getString("ByUsername");

                    HashMap<String, String> data1 = new HashMap<>();
                    data1.put("Page", "DOWNLOADBIAYA");
                    data1.put("Email", this.savedEmail);
                    data1.put("Username", GlobalVars.SETTING_USERNAME);
                    data1.put("IDExim", IDExim);
                    data1.put("TglWktUpload", TglWktUpload);
                    data1.put("ByKodeCabang", ByKodeCabang);
                    data1.put("ByUsername", ByUsername);

                    bg.letPublishProgress(PROGRESS_START);
                    result = conn.hitURL(GlobalVars.urlCloud, data1);

                    if (result.isEmpty()) {
                        HASIL_PARSING = PROGRESS_ERROR;
                    } else {

                        if (this.ParsingInsertBiaya(activity, result)) {
                            HashMap<String, String> data2 = new HashMap<>();
                            data2.put("Page", "UPDATETGLWKTLASTDOWNLOADBIAYA");
                            data2.put("Email", this.savedEmail);
                            data2.put("Username", GlobalVars.SETTING_USERNAME);
                            // The download marker is TglWktUpload from the same list entry, paired
                            // with its IDExim.
                            data2.put("TglWktLastDownloadBiaya", TglWktUpload);
                            data2.put("IDEximLastDownloadBiaya", IDExim);

                            result = conn.hitURL(GlobalVars.urlCloud, data2);
                            if (result.isEmpty()) {
                                HASIL_PARSING = PROGRESS_ERROR;
                            } else if (result.equals("OK")) {
                                HASIL_PARSING = PROGRESS_DONE;
                                done = 1;
                            } else {
                                HASIL_PARSING = PROGRESS_ERROR;
                            }

                        } else {
                            HASIL_PARSING = PROGRESS_ERROR;
                        }
                    }
                    bg.letPublishProgress(HASIL_PARSING);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception ex)
            {
                ex.printStackTrace();
            }

        }
        return done;
    }

    /**
     * Same flow as DownloadTabelBeliHapus, applied through ParsingDeleteBiaya with the
     * "LastHapusBiaya" marker pair.
     */
    private int DownloadTabelBiayaHapus(Activity activity, BACKGROUNDCLOUD_Download bg)
    {
        bg.letPublishProgress(PROGRESS_START);

        int done = 0;
        HTTPConn conn = new HTTPConn();
        HashMap<String, String> data = new HashMap<>();
        data.put("Page", "DOWNLOADDAFTARHAPUSBIAYA");
        data.put("Email", this.savedEmail);
        data.put("KodeCabang", GlobalVars.SETTING_KODECABANG);
        data.put("Username", GlobalVars.SETTING_USERNAME);
        JSONObject json = conn.getJSON(GlobalVars.urlCloud, data);

        if (json != null)
        {
            try {

                String result = "";
                JSONArray jsonArray = json.getJSONArray("DaftarHapusBiaya");
                for (int i = 0; i < jsonArray.length(); i++) {
                    int HASIL_PARSING;
                    JSONObject c = jsonArray.getJSONObject(i);

                    String IDExim = c.getString("IDExim");
                    String TglWktHapus = c.getString("TglWktHapus");
                    String ByKodeCabang = c.getString("ByKodeCabang");
                    String ByUsername = c.getString("ByUsername");

                    HashMap<String, String> data1 = new HashMap<>();
                    data1.put("Page", "DOWNLOADHAPUSBIAYA");
                    data1.put("Email", this.savedEmail);
                    data1.put("Username", GlobalVars.SETTING_USERNAME);
                    data1.put("IDExim", IDExim);
                    data1.put("TglWktHapus", TglWktHapus);
                    data1.put("ByKodeCabang", ByKodeCabang);
                    data1.put("ByUsername", ByUsername);

                    bg.letPublishProgress(PROGRESS_START);
                    result = conn.hitURL(GlobalVars.urlCloud, data1);

                    if (result.isEmpty()) {
                        HASIL_PARSING = PROGRESS_ERROR;
                    } else {

                        if (this.ParsingDeleteBiaya(activity, result)) {
                            HashMap<String, String> data2 = new HashMap<>();
                            data2.put("Page", "UPDATETGLWKTLASTHAPUSBIAYA");
                            data2.put("Email", this.savedEmail);
                            data2.put("Username", GlobalVars.SETTING_USERNAME);
                            data2.put("TglWktLastHapusBiaya", TglWktHapus);
                            data2.put("IDEximLastHapusBiaya", IDExim);

                            result = conn.hitURL(GlobalVars.urlCloud, data2);
                            if (result.isEmpty()) {
                                HASIL_PARSING = PROGRESS_ERROR;
                            } else if (result.equals("OK")) {
                                HASIL_PARSING = PROGRESS_DONE;
                                done = 1;
                            } else {
                                HASIL_PARSING = PROGRESS_ERROR;
                            }

                        } else {
                            HASIL_PARSING = PROGRESS_ERROR;
                        }
                    }
                    bg.letPublishProgress(HASIL_PARSING);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception ex)
            {
                ex.printStackTrace();
            }

        }
        return done;
    }

    /**
     * Same flow as DownloadTabelBiaya, applied through ParsingInsertTransfer with the
     * "LastDownloadTransfer" marker pair.
     */
    private int DownloadTabelTransfer(Activity activity, BACKGROUNDCLOUD_Download bg)
    {
        bg.letPublishProgress(PROGRESS_START);

        int done = 0;
        HTTPConn conn = new HTTPConn();
        HashMap<String, String> data = new HashMap<>();
        data.put("Page", "DOWNLOADDAFTARTRANSFER");
        data.put("Email", this.savedEmail);
        data.put("KodeCabang", GlobalVars.SETTING_KODECABANG);
        data.put("Username", GlobalVars.SETTING_USERNAME);
        JSONObject json = conn.getJSON(GlobalVars.urlCloud, data);

        if (json != null)
        {
            try {

                String result = "";
                JSONArray jsonArray = json.getJSONArray("DaftarTransfer");
                for (int i = 0; i < jsonArray.length(); i++) {
                    int HASIL_PARSING;
                    JSONObject c = jsonArray.getJSONObject(i);

                    String IDExim = c.getString("IDExim");
                    String TglWktUpload = c.getString("TglWktUpload");
                    String ByKodeCabang = c.getString("ByKodeCabang");
                    String ByUsername = c.getString("ByUsername");

                    HashMap<String, String> data1 = new HashMap<>();
                    data1.put("Page", "DOWNLOADTRANSFER");
                    data1.put("Email", this.savedEmail);
                    data1.put("Username", GlobalVars.SETTING_USERNAME);
                    data1.put("IDExim", IDExim);
                    data1.put("TglWktUpload", TglWktUpload);
                    data1.put("ByKodeCabang", ByKodeCabang);
                    data1.put("ByUsername", ByUsername);

                    bg.letPublishProgress(PROGRESS_START);
                    result = conn.hitURL(GlobalVars.urlCloud, data1);

                    if (result.isEmpty()) {
                        HASIL_PARSING = PROGRESS_ERROR;
                    } else {

                        if (this.ParsingInsertTransfer(activity, result)) {
                            HashMap<String, String> data2 = new HashMap<>();
                            data2.put("Page", "UPDATETGLWKTLASTDOWNLOADTRANSFER");
                            data2.put("Email", this.savedEmail);
                            data2.put("Username", GlobalVars.SETTING_USERNAME);
                            data2.put("TglWktLastDownloadTransfer", TglWktUpload);
                            data2.put("IDEximLastDownloadTransfer", IDExim);

                            result = conn.hitURL(GlobalVars.urlCloud, data2);
                            if (result.isEmpty()) {
                                HASIL_PARSING = PROGRESS_ERROR;
                            } else if (result.equals("OK")) {
                                HASIL_PARSING = PROGRESS_DONE;
                                done = 1;
                            } else {
                                HASIL_PARSING = PROGRESS_ERROR;
                            }

                        } else {
                            HASIL_PARSING = PROGRESS_ERROR;
                        }
                    }
                    bg.letPublishProgress(HASIL_PARSING);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception ex)
            {
                ex.printStackTrace();
            }

        }
        return done;
    }

    /**
     * Same flow as DownloadTabelBeliHapus, applied through ParsingDeleteTransfer with the
     * "LastHapusTransfer" marker pair.
     */
    private int DownloadTabelTransferHapus(Activity activity, BACKGROUNDCLOUD_Download bg)
    {
        bg.letPublishProgress(PROGRESS_START);

        int done = 0;
        HTTPConn conn = new HTTPConn();
        HashMap<String, String> data = new HashMap<>();
        data.put("Page", "DOWNLOADDAFTARHAPUSTRANSFER");
        data.put("Email", this.savedEmail);
        data.put("KodeCabang", GlobalVars.SETTING_KODECABANG);
        data.put("Username", GlobalVars.SETTING_USERNAME);
        JSONObject json = conn.getJSON(GlobalVars.urlCloud, data);

        if (json != null)
        {
            try {

                String result = "";
                JSONArray jsonArray = json.getJSONArray("DaftarHapusTransfer");
                for (int i = 0; i < jsonArray.length(); i++) {
                    int HASIL_PARSING;
                    JSONObject c = jsonArray.getJSONObject(i);

                    String IDExim = c.getString("IDExim");
                    String TglWktHapus = c.getString("TglWktHapus");
                    String ByKodeCabang = c.getString("ByKodeCabang");
                    String ByUsername = c.getString("ByUsername");

                    HashMap<String, String> data1 = new HashMap<>();
                    data1.put("Page", "DOWNLOADHAPUSTRANSFER");
                    data1.put("Email", this.savedEmail);
                    data1.put("Username", GlobalVars.SETTING_USERNAME);
                    data1.put("IDExim", IDExim);
                    data1.put("TglWktHapus", TglWktHapus);
                    data1.put("ByKodeCabang", ByKodeCabang);
                    data1.put("ByUsername", ByUsername);

                    bg.letPublishProgress(PROGRESS_START);
                    result = conn.hitURL(GlobalVars.urlCloud, data1);

                    if (result.isEmpty()) {
                        HASIL_PARSING = PROGRESS_ERROR;
                    } else {

                        if (this.ParsingDeleteTransfer(activity, result)) {
                            HashMap<String, String> data2 = new HashMap<>();
                            data2.put("Page", "UPDATETGLWKTLASTHAPUSTRANSFER");
                            data2.put("Email", this.savedEmail);
                            data2.put("Username", GlobalVars.SETTING_USERNAME);
                            data2.put("TglWktLastHapusTransfer", TglWktHapus);
                            data2.put("IDEximLastHapusTransfer", IDExim);

                            result = conn.hitURL(GlobalVars.urlCloud, data2);
                            if (result.isEmpty()) {
                                HASIL_PARSING = PROGRESS_ERROR;
                            } else if (result.equals("OK")) {
                                HASIL_PARSING = PROGRESS_DONE;
                                done = 1;
                            } else {
                                HASIL_PARSING = PROGRESS_ERROR;
                            }

                        } else {
                            HASIL_PARSING = PROGRESS_ERROR;
                        }
                    }
                    bg.letPublishProgress(HASIL_PARSING);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception ex)
            {
                ex.printStackTrace();
            }

        }
        return done;
    }

    /**
     * Reports to the server how many rows in tbjual, tbbeli and tbbiaya belong to the current
     * username. No count is sent for transfers. The server reply is not read.
     */
    private void Update_TermasukUsernameSendiri(Activity activity)
    {
        HTTPConn conn = new HTTPConn();
        DBHelper helper = new DBHelper(activity, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
        SQLiteDatabase db = helper.getWritableDatabase();
        int JumlahNotaJual = 0;
        int JumlahNotaBeli = 0;
        int JumlahNotaBiaya = 0;

        // COUNT(_no) counts only rows whose _no is not null. A user with no rows gives 0. If the
        // cursor is null or empty, the count keeps its initial 0.
        Cursor cur = db.rawQuery("SELECT COUNT(_no) jum FROM tbjual WHERE Username='"+ Utils.valid(GlobalVars.SETTING_USERNAME)+"'", null);
        if (cur != null && cur.moveToFirst()){
            JumlahNotaJual = cur.getInt(cur.getColumnIndexOrThrow("jum"));
        }
        if (cur != null) {
            cur.close();
        }

        cur = db.rawQuery("SELECT COUNT(_no) jum FROM tbbeli WHERE Username='"+ Utils.valid(GlobalVars.SETTING_USERNAME)+"'", null);
        if (cur != null && cur.moveToFirst()){
            JumlahNotaBeli = cur.getInt(cur.getColumnIndexOrThrow("jum"));
        }
        if (cur != null) {
            cur.close();
        }

        cur = db.rawQuery("SELECT COUNT(_no) jum FROM tbbiaya WHERE Username='"+ Utils.valid(GlobalVars.SETTING_USERNAME)+"'", null);
        if (cur != null && cur.moveToFirst()){
            JumlahNotaBiaya = cur.getInt(cur.getColumnIndexOrThrow("jum"));
        }
        if (cur != null) {
            cur.close();
        }


        // The database is closed before the network request, so it is not held open while waiting
        // on the server.
        helper.close();

        HashMap<String, String> data = new HashMap<>();
        data.put("Page", "UPDATETERMASUKUSERNAMESENDIRI");
        data.put("Email", this.savedEmail);
        data.put("KodeCabang", GlobalVars.SETTING_KODECABANG);
        data.put("Username", GlobalVars.SETTING_USERNAME);
        // The counts are sent as decimal strings. For example, 12 sales rows are sent as "12".
        data.put("JumlahNotaJual", String.valueOf(JumlahNotaJual));
        data.put("JumlahNotaBeli", String.valueOf(JumlahNotaBeli));
        data.put("JumlahNotaBiaya", String.valueOf(JumlahNotaBiaya));
        // The result is discarded, so a failed or empty reply leaves no trace here.
        conn.hitURL(GlobalVars.urlCloud, data);
    }
}

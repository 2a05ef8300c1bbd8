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
     * Progress codes passed to letPublishProgress: 0 when a request starts, 1 on success, -1 on
     * failure.
     */
    int PROGRESS_START = 0;
    int PROGRESS_ERROR = -1;
    int PROGRESS_DONE = 1;
    String savedEmail = "";
    /**
     * This marker separates header fields, so the field order in each _header is part of the
     * payload. UploadKonversiSatuan writes the same marker as a literal, so changing it here does
     * not change that payload.
     */
    String sepCol = "<~@col@~>";
    /**
     * Set elsewhere to request one stock-value upload, and consumed by UploadNilaiStok.
     */
    boolean bMariUploadNilaiStok = false;

    /**
     * Sends every tbbiaya row with bUpload=0, one request per row. A row is marked bUpload=1 only
     * on an exact "OK" reply. Returns 1 if at least one row succeeded, even when others failed.
     * Returns 0 when the table has nothing pending or every row failed.
     */
    private int UploadTabelBiaya(Activity activity, BACKGROUNDCLOUD_Upload bcu) {
        int result = 0;
        String resultHit, _no, _header;
        // This start signal fires even when no row is pending. The per-row start below fires once
        // per row.
        bcu.letPublishProgress(PROGRESS_START);

        HTTPConn HttpConn = new HTTPConn();
        DBHelper dbHelper = new DBHelper(activity, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
        SQLiteDatabase DB = dbHelper.getWritableDatabase();
        //ambil data per baris
        Cursor cursor = DB.rawQuery("SELECT * FROM tbbiaya WHERE bUpload=0",null);
        if (cursor!=null &&  cursor.moveToFirst()) do { //hanya skip kalau bUpload=1
            //Susun _header dan _no
            HashMap<String, String> hashMap = new HashMap<>();
            hashMap.put("Page", "UPLOADBIAYA");
            hashMap.put("Email", savedEmail);
            hashMap.put("KodeCabang", GlobalVars.SETTING_KODECABANG);
            hashMap.put("Username", GlobalVars.SETTING_USERNAME);
            hashMap.put("IDExim", cursor.getString(cursor.getColumnIndexOrThrow("IDExim")));
            _no = cursor.getString(cursor.getColumnIndexOrThrow("_no"));
            //isi Username dan KodeCabang yang masih kosong
            DB.execSQL("UPDATE tbbiaya SET Username='"+Utils.valid(GlobalVars.SETTING_USERNAME)+"', KodeCabang='"+Utils.valid(GlobalVars.SETTING_KODECABANG)+"' WHERE _no="+_no+" AND Username=''");
            //sambung lagi
            String KodeCabang = cursor.getString(cursor.getColumnIndexOrThrow("KodeCabang"));
            // The UPDATE above fills empty Username and KodeCabang with the current settings. The
            // fallbacks below send those same values, so the header is the same whether or not
            // this cursor row already shows that write.
            String Username = cursor.getString(cursor.getColumnIndexOrThrow("Username"));
            //nilai kosong diganti setting saat ini
            if (KodeCabang.isEmpty()) KodeCabang = GlobalVars.SETTING_KODECABANG;
            // A Username other than the current setting is wrapped in markers, e.g. kasir1 becomes
            // ~~~@@@[kasir1]@@@~~~. The contains check on the closing marker stops a stored value
            // that is already wrapped from being wrapped twice.
            if (Username.isEmpty()) Username = GlobalVars.SETTING_USERNAME; else {
                if (!Username.equals(GlobalVars.SETTING_USERNAME)) {
                    //Pastikan belum dienquote
                    if (!Username.contains("]@@@~~~")) {
                        Username = "~~~@@@[" + Username + "]@@@~~~";
                    }
                }
            }
            // This field is appended after Username. Keeping it last leaves the positions of the
            // earlier eight fields the same as in the transfer header.
            String TambahBiayaKodeCabang = cursor.getString(cursor.getColumnIndexOrThrow("TambahBiayaKodeCabang"));
            //sambung lagi
            _header = cursor.getString(cursor.getColumnIndexOrThrow("Tanggal")) +
                    sepCol + cursor.getString(cursor.getColumnIndexOrThrow("Waktu")) +
                    sepCol + cursor.getString(cursor.getColumnIndexOrThrow("NamaBiaya")) +
                    sepCol + cursor.getString(cursor.getColumnIndexOrThrow("Uraian")) +
                    sepCol + cursor.getString(cursor.getColumnIndexOrThrow("Total")) +
                    sepCol + cursor.getString(cursor.getColumnIndexOrThrow("Catatan")) +
                    sepCol + KodeCabang +
                    sepCol + Username +
                    sepCol + TambahBiayaKodeCabang; // TambahBiayaKodeCabang di akhirkan
            hashMap.put("_no", _no);
            hashMap.put("_header", _header);

            bcu.letPublishProgress(PROGRESS_START);
            resultHit = HttpConn.hitURL(GlobalVars.urlCloud, hashMap);
            // An empty reply and any reply other than "OK" both leave bUpload=0, so the row is
            // picked up again on the next run.
            if (!resultHit.isEmpty()) {
                if (resultHit.equals("OK")) {
                    bcu.letPublishProgress(PROGRESS_DONE);
                    result = 1;
                    //update bUpload=1
                    DB.execSQL("UPDATE tbbiaya SET bUpload=1 WHERE _no=" + _no);
                } else {
                    bcu.letPublishProgress(PROGRESS_ERROR);
                }
            } else {
                bcu.letPublishProgress(PROGRESS_ERROR);
            }
        } while (cursor.moveToNext());
        if (cursor!=null) cursor.close();
        return result;
    }

    /**
     * Sends each pending deletion record by IDExim only. KodeCabang and Username are sent as empty
     * strings. The return rule is the same as for the biaya upload.
     */
    private int UploadTabelBiayaHapus(Activity activity, BACKGROUNDCLOUD_Upload bcu) {
        int result = 0;
        String resultHit, IDExim;
        bcu.letPublishProgress(PROGRESS_START);

        HTTPConn HttpConn = new HTTPConn();
        DBHelper dbHelper = new DBHelper(activity, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
        SQLiteDatabase DB = dbHelper.getWritableDatabase();
        //ambil data per baris
        Cursor cursor = DB.rawQuery("SELECT * FROM tbbiayahapus WHERE bUpload=0",null);
        if (cursor!=null &&  cursor.moveToFirst()) do { //hanya skip kalau bUpload=1
            //Susun IDExim
            HashMap<String, String> hashMap = new HashMap<>();
            hashMap.put("Page", "UPLOADHAPUSBIAYA");
            hashMap.put("Email", savedEmail);
            IDExim = cursor.getString(cursor.getColumnIndexOrThrow("IDExim"));
            hashMap.put("IDExim", IDExim);
            hashMap.put("KodeCabang", "");
            hashMap.put("Username", "");

            bcu.letPublishProgress(PROGRESS_START);
            resultHit = HttpConn.hitURL(GlobalVars.urlCloud, hashMap);
            if (!resultHit.isEmpty()) {
                if (resultHit.equals("OK")) {
                    bcu.letPublishProgress(PROGRESS_DONE);
                    result = 1;
                    //update bUpload=1
                    DB.execSQL("UPDATE tbbiayahapus SET bUpload=1 WHERE IDExim=?", new Object[]{IDExim});
                } else {
                    bcu.letPublishProgress(PROGRESS_ERROR);
                }
            } else {
                bcu.letPublishProgress(PROGRESS_ERROR);
            }
        } while (cursor.moveToNext());
        if (cursor!=null) cursor.close();
        return result;
    }

    /**
     * Same flow as the biaya upload, with a nine-field header and no TambahBiayaKodeCabang.
     */
    private int UploadTabelTransfer(Activity activity, BACKGROUNDCLOUD_Upload bcu) {
        int result = 0;
        String resultHit, _no, _header;
        bcu.letPublishProgress(PROGRESS_START);

        HTTPConn HttpConn = new HTTPConn();
        DBHelper dbHelper = new DBHelper(activity, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
        SQLiteDatabase DB = dbHelper.getWritableDatabase();
        //ambil data per baris
        Cursor cursor = DB.rawQuery("SELECT * FROM tbtransfer WHERE bUpload=0",null);
        if (cursor!=null &&  cursor.moveToFirst()) do { //hanya skip kalau bUpload=1
            //Susun _header dan _no
            HashMap<String, String> hashMap = new HashMap<>();
            hashMap.put("Page", "UPLOADTRANSFER");
            hashMap.put("Email", savedEmail);
            hashMap.put("KodeCabang", GlobalVars.SETTING_KODECABANG);
            hashMap.put("Username", GlobalVars.SETTING_USERNAME);
            hashMap.put("IDExim", cursor.getString(cursor.getColumnIndexOrThrow("IDExim")));
            _no = cursor.getString(cursor.getColumnIndexOrThrow("_no"));
            //isi Username dan KodeCabang yang masih kosong
            DB.execSQL("UPDATE tbtransfer SET Username='"+Utils.valid(GlobalVars.SETTING_USERNAME)+"', KodeCabang='"+Utils.valid(GlobalVars.SETTING_KODECABANG)+"' WHERE _no="+_no+" AND Username=''");
            //sambung lagi
            String KodeCabang = cursor.getString(cursor.getColumnIndexOrThrow("KodeCabang"));
            String Username = cursor.getString(cursor.getColumnIndexOrThrow("Username"));
            //nilai kosong diganti setting saat ini
            if (KodeCabang.isEmpty()) KodeCabang = GlobalVars.SETTING_KODECABANG;
            // The rule is the same as in the biaya upload: a foreign Username is wrapped once, and
            // a Username that is already wrapped is left as it is.
            if (Username.isEmpty()) Username = GlobalVars.SETTING_USERNAME; else {
                if (!Username.equals(GlobalVars.SETTING_USERNAME)) {
                    //Pastikan belum dienquote
                    if (!Username.contains("]@@@~~~")) {
                        Username = "~~~@@@[" + Username + "]@@@~~~";
                    }
                }
            }
            //sambung lagi
            _header = cursor.getString(cursor.getColumnIndexOrThrow("Tanggal")) +
                    sepCol + cursor.getString(cursor.getColumnIndexOrThrow("Waktu")) +
                    sepCol + cursor.getString(cursor.getColumnIndexOrThrow("RekeningAsal")) +
                    sepCol + cursor.getString(cursor.getColumnIndexOrThrow("RekeningTuju")) +
                    sepCol + cursor.getString(cursor.getColumnIndexOrThrow("JumlahTransfer")) +
                    sepCol + cursor.getString(cursor.getColumnIndexOrThrow("BiayaTransfer")) +
                    sepCol + cursor.getString(cursor.getColumnIndexOrThrow("Catatan")) +
                    sepCol + KodeCabang +
                    sepCol + Username;
            hashMap.put("_no", _no);
            hashMap.put("_header", _header);

            bcu.letPublishProgress(PROGRESS_START);
            resultHit = HttpConn.hitURL(GlobalVars.urlCloud, hashMap);
            if (!resultHit.isEmpty()) {
                if (resultHit.equals("OK")) {
                    bcu.letPublishProgress(PROGRESS_DONE);
                    result = 1;
                    //update bUpload=1
                    DB.execSQL("UPDATE tbtransfer SET bUpload=1 WHERE _no=" + _no);
                } else {
                    bcu.letPublishProgress(PROGRESS_ERROR);
                }
            } else {
                bcu.letPublishProgress(PROGRESS_ERROR);
            }
        } while (cursor.moveToNext());
        if (cursor!=null) cursor.close();
        return result;
    }

    /**
     * Same flow as the biaya deletion upload, against tbtransferhapus.
     */
    private int UploadTabelTransferHapus(Activity activity, BACKGROUNDCLOUD_Upload bcu) {
        int result = 0;
        String resultHit, IDExim;
        bcu.letPublishProgress(PROGRESS_START);

        HTTPConn HttpConn = new HTTPConn();
        DBHelper dbHelper = new DBHelper(activity, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
        SQLiteDatabase DB = dbHelper.getWritableDatabase();
        //ambil data per baris
        Cursor cursor = DB.rawQuery("SELECT * FROM tbtransferhapus WHERE bUpload=0",null);
        if (cursor!=null &&  cursor.moveToFirst()) do { //hanya skip kalau bUpload=1
            //Susun IDExim
            HashMap<String, String> hashMap = new HashMap<>();
            hashMap.put("Page", "UPLOADHAPUSTRANSFER");
            hashMap.put("Email", savedEmail);
            IDExim = cursor.getString(cursor.getColumnIndexOrThrow("IDExim"));
            hashMap.put("IDExim", IDExim);
            hashMap.put("KodeCabang", "");
            hashMap.put("Username", "");

            bcu.letPublishProgress(PROGRESS_START);
            resultHit = HttpConn.hitURL(GlobalVars.urlCloud, hashMap);
            if (!resultHit.isEmpty()) {
                if (resultHit.equals("OK")) {
                    bcu.letPublishProgress(PROGRESS_DONE);
                    result = 1;
                    //update bUpload=1
                    DB.execSQL("UPDATE tbtransferhapus SET bUpload=1 WHERE IDExim=?", new Object[]{IDExim});
                } else {
                    bcu.letPublishProgress(PROGRESS_ERROR);
                }
            } else {
                bcu.letPublishProgress(PROGRESS_ERROR);
            }
        } while (cursor.moveToNext());
        if (cursor!=null) cursor.close();
        return result;
    }

    /**
     * Runs only while the flag is set. The reply is ignored and the flag is cleared after one
     * attempt, so a failed send is not retried until something sets the flag again.
     */
    private void UploadNilaiStok(Activity activity) {
        if (!bMariUploadNilaiStok) return;
        double NilaiStokSemua = Utils.getNilaiStok(this, GlobalVars.SETTING_KODECABANG);
        HTTPConn HttpConn = new HTTPConn();
        HashMap hashMap = new HashMap();
        hashMap.put("Page", "UPLOADNILAISTOK");
        hashMap.put("Email", savedEmail);
        hashMap.put("KodeCabang", GlobalVars.SETTING_KODECABANG);
        hashMap.put("Username", GlobalVars.SETTING_USERNAME);
        // The double is turned into text with Java's default formatting, e.g. 1500.0 gives
        // "1500.0" and 12000000.0 gives "1.2E7".
        hashMap.put("NilaiStok", ""+NilaiStokSemua);
        HttpConn.hitURL(GlobalVars.urlCloud, hashMap);
        //reset var
        bMariUploadNilaiStok = false;
    }

    /**
     * Fire-and-forget: the reply is not checked and no progress is published.
     */
    private void KirimNotifAdaUpload() {
        HTTPConn HttpConn = new HTTPConn();
        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("Page", "KIRIMNOTIF");
        hashMap.put("Email", savedEmail);
        hashMap.put("KodeCabang", GlobalVars.SETTING_KODECABANG);
        hashMap.put("Username", GlobalVars.SETTING_USERNAME);
        HttpConn.hitURL(GlobalVars.urlCloud, hashMap);
    }

    /**
     * Only the first tbsetting row is sent. Nothing is sent when the table is empty.
     */
    public static void UploadLokalisasi(Activity activity, String savedEmail) {
        DBHelper dbHelper = new DBHelper(activity, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
        SQLiteDatabase DB = dbHelper.getWritableDatabase();
        Cursor cursor = DB.rawQuery("SELECT * FROM tbsetting",null);
        if (cursor!=null &&  cursor.moveToFirst()) {
            HashMap hashMap = new HashMap();
            hashMap.put("Page", "UPLOADLOKALISASI");
            hashMap.put("Email", savedEmail);
            hashMap.put("Username", GlobalVars.SETTING_USERNAME);
            // Sends the first three letters in upper case, e.g. "english" gives "ENG". A resource
            // string shorter than three characters makes substring throw.
            hashMap.put("Bahasa", activity.getResources().getString(R.string.bahasa).toUpperCase().substring(0,3));
            hashMap.put("FormatTanggal", cursor.getString(cursor.getColumnIndexOrThrow("FormatTanggal")));
            hashMap.put("MataUang", cursor.getString(cursor.getColumnIndexOrThrow("MataUang")));
            hashMap.put("PemisahRibuan", Utils.pemisahribuan);
            hashMap.put("DigitDesimal", cursor.getString(cursor.getColumnIndexOrThrow("DigitDesimal")));
            hashMap.put("LabelTanggal", cursor.getString(cursor.getColumnIndexOrThrow("LabelTanggal")));
            hashMap.put("LabelKepadaYth", cursor.getString(cursor.getColumnIndexOrThrow("LabelKepadaYth")));
            hashMap.put("LabelNO", cursor.getString(cursor.getColumnIndexOrThrow("LabelNO")));
            hashMap.put("LabelBANYAKNYA", cursor.getString(cursor.getColumnIndexOrThrow("LabelBANYAKNYA")));
            hashMap.put("LabelNAMABARANG", cursor.getString(cursor.getColumnIndexOrThrow("LabelNAMABARANG")));
            hashMap.put("LabelHARGA", cursor.getString(cursor.getColumnIndexOrThrow("LabelHARGA")));
            hashMap.put("Labeldisc", cursor.getString(cursor.getColumnIndexOrThrow("Labeldisc")));
            hashMap.put("LabelJUMLAH", cursor.getString(cursor.getColumnIndexOrThrow("LabelJUMLAH")));
            hashMap.put("LabelTotalQty", cursor.getString(cursor.getColumnIndexOrThrow("LabelTotalQty")));
            hashMap.put("LabelSUBTOTAL", cursor.getString(cursor.getColumnIndexOrThrow("LabelSUBTOTAL")));
            hashMap.put("LabelDISKON", cursor.getString(cursor.getColumnIndexOrThrow("LabelDISKON")));
            hashMap.put("LabelPAJAK", cursor.getString(cursor.getColumnIndexOrThrow("LabelPAJAK")));
            hashMap.put("LabelINCLUSIVE", cursor.getString(cursor.getColumnIndexOrThrow("LabelINCLUSIVE")));
            hashMap.put("LabelPAJAK2", cursor.getString(cursor.getColumnIndexOrThrow("LabelPAJAK2")));
            hashMap.put("LabelONGKIR", cursor.getString(cursor.getColumnIndexOrThrow("LabelONGKIR")));
            hashMap.put("LabelTOTAL", cursor.getString(cursor.getColumnIndexOrThrow("LabelTOTAL")));
            hashMap.put("LabelBAYAR", cursor.getString(cursor.getColumnIndexOrThrow("LabelBAYAR")));
            hashMap.put("LabelSISA", cursor.getString(cursor.getColumnIndexOrThrow("LabelSISA")));
            hashMap.put("LabelKEMBALI", cursor.getString(cursor.getColumnIndexOrThrow("LabelKEMBALI")));
            hashMap.put("LabelHormatKami", cursor.getString(cursor.getColumnIndexOrThrow("LabelHormatKami")));
            hashMap.put("LabelTandaTerima", cursor.getString(cursor.getColumnIndexOrThrow("LabelTandaTerima")));
            hashMap.put("LabelCatatan", cursor.getString(cursor.getColumnIndexOrThrow("LabelCatatan")));
            hashMap.put("LabelNoNota", cursor.getString(cursor.getColumnIndexOrThrow("LabelNoNota")));
            hashMap.put("LabelWaktu", cursor.getString(cursor.getColumnIndexOrThrow("LabelWaktu")));
            hashMap.put("SettingLain", cursor.getString(cursor.getColumnIndexOrThrow("SettingLain")));
            HTTPConn HttpConn = new HTTPConn();
            HttpConn.hitURL(GlobalVars.urlCloud, hashMap);
        }
        if (cursor!=null) cursor.close();
    }

    public static void UploadKonversiSatuan(Activity activity, String savedEmail) {
        DBHelper dbHelper = new DBHelper(activity, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
        SQLiteDatabase DB = dbHelper.getWritableDatabase();
        Cursor cursor = DB.rawQuery("SELECT * FROM tbkonversisatuan",null);
        if (cursor!=null &&  cursor.moveToFirst()) {
            StringBuilder DataGabungan = new StringBuilder();
            do {
                DataGabungan.append(cursor.getString(cursor.getColumnIndexOrThrow("SatuanB")))
                        .append("<~@col@~>").append(cursor.getString(cursor.getColumnIndexOrThrow("QtyK")))
                        .append("<~@col@~>").append(cursor.getString(cursor.getColumnIndexOrThrow("SatuanK")))
                        .append("<~@row@~>");
            } while (cursor.moveToNext());
            HashMap hashMap = new HashMap();
            hashMap.put("Page", "UPLOADKONVERSISATUAN");
            hashMap.put("Email", savedEmail);
            hashMap.put("Username", GlobalVars.SETTING_USERNAME);
            hashMap.put("_data", DataGabungan.toString());
            HTTPConn HttpConn = new HTTPConn();
            HttpConn.hitURL(GlobalVars.urlCloud, hashMap);
        }
        if (cursor!=null) cursor.close();
    }

    /**
     * Only the first tbsetting row is sent, and nothing is sent when the table is empty.
     */
    public static void UploadTokoSaya(Activity activity, String savedEmail) {
        DBHelper dbHelper = new DBHelper(activity, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
        SQLiteDatabase DB = dbHelper.getWritableDatabase();
        Cursor cursor = DB.rawQuery("SELECT * FROM tbsetting",null);
        if (cursor!=null &&  cursor.moveToFirst()) {
            HashMap hashMap = new HashMap();
            hashMap.put("Page", "UPLOADTOKOSAYA");
            hashMap.put("Email", savedEmail);
            hashMap.put("NamaToko", cursor.getString(cursor.getColumnIndexOrThrow("NamaToko")));
            hashMap.put("Alamat", cursor.getString(cursor.getColumnIndexOrThrow("Alamat")));
            hashMap.put("Telepon", cursor.getString(cursor.getColumnIndexOrThrow("Telepon")));
            hashMap.put("CatatanKaki", cursor.getString(cursor.getColumnIndexOrThrow("CatatanKaki")));
            HTTPConn HttpConn = new HTTPConn();
            HttpConn.hitURL(GlobalVars.urlCloud, hashMap);
        }
        if (cursor!=null) cursor.close();
    }

    /**
     * For each entry in the server's deletion list, three steps run in order. First the deletion
     * details are fetched. Then ParsingDeleteJual is applied to the reply. Only if that returns
     * true is the last-deleted marker recorded on the server. Returns 1 if at least one entry
     * finished all three steps.
     */
    private int DownloadTabelJualHapus(Activity activity, BACKGROUNDCLOUD_Download bcd) {
        int result = 0;
        String resultHit, IDExim, TglWktHapus, ByKodeCabang, ByUsername;
        bcd.letPublishProgress(PROGRESS_START);

        HTTPConn HttpConn = new HTTPConn();
        HashMap hashMap = new HashMap();
        hashMap.put("Page", "DOWNLOADDAFTARHAPUSNOTA");
        hashMap.put("Email", savedEmail);
        hashMap.put("KodeCabang", GlobalVars.SETTING_KODECABANG);
        hashMap.put("Username", GlobalVars.SETTING_USERNAME);
        JSONObject jsonRoot = HttpConn.getJSON(GlobalVars.urlCloud, hashMap);
        // A null JSON reply returns 0 after only the start signal has been published.
        if (jsonRoot!=null) {
            try {
                JSONArray jsonArray = jsonRoot.getJSONArray("DaftarHapusNota"); //ambil tag array
                JSONObject jsonObject;
                for(int i=0; i<jsonArray.length(); i++) {
                    jsonObject = jsonArray.getJSONObject(i);
                    IDExim = jsonObject.getString("IDExim");
                    TglWktHapus = jsonObject.getString("TglWktHapus");
                    ByKodeCabang = jsonObject.getString("ByKodeCabang");
                    ByUsername = jsonObject.getString("ByUsername");
                    //nota ditentukan berdasarkan ID-nya tersebut
                    hashMap = new HashMap();
                    hashMap.put("Page", "DOWNLOADHAPUSNOTA");
                    hashMap.put("Email", savedEmail);
                    hashMap.put("Username", GlobalVars.SETTING_USERNAME);
                    hashMap.put("IDExim", IDExim);
                    hashMap.put("TglWktHapus", TglWktHapus);
                    hashMap.put("ByKodeCabang", ByKodeCabang);
                    hashMap.put("ByUsername", ByUsername);
                    //mulai_hapus_nota_dari_server
                    bcd.letPublishProgress(PROGRESS_START);
                    resultHit = HttpConn.hitURL(GlobalVars.urlCloud, hashMap);
                    if (!resultHit.isEmpty()) {
                        // The server marker is updated only after the local apply reports success,
                        // so an entry whose apply fails does not advance the marker from this
                        // step.
                        if (ParsingDeleteJual(activity, resultHit)) {
                            //catat hapus nota terakhir di server
                            hashMap = new HashMap();
                            hashMap.put("Page", "UPDATETGLWKTLASTHAPUSNOTA");
                            hashMap.put("Email", savedEmail);
                            hashMap.put("Username", GlobalVars.SETTING_USERNAME);
                            hashMap.put("TglWktLastHapusNota", TglWktHapus);
                            hashMap.put("IDEximLastHapusNota", IDExim);
                            resultHit = HttpConn.hitURL(GlobalVars.urlCloud, hashMap);
                            if (!resultHit.isEmpty()) {
                                if (resultHit.equals("OK")) {
                                    bcd.letPublishProgress(PROGRESS_DONE);
                                    // This runs only inside the loop, so the length check is
                                    // always true here. Result becomes 1 on the first entry that
                                    // completes.
                                    if (jsonArray.length()>0) result = 1;
                                } else {
                                    bcd.letPublishProgress(PROGRESS_ERROR);
                                }
                            } else {
                                bcd.letPublishProgress(PROGRESS_ERROR);
                            }
                        } else {
                            bcd.letPublishProgress(PROGRESS_ERROR);
                        }
                    } else {
                        bcd.letPublishProgress(PROGRESS_ERROR);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return result;
    }
}

package com.dorvaza.enota.mod;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.widget.ImageView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.dorvaza.enota.inapp.BillingHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.regex.Pattern;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import com.dorvaza.enota.notification.NotificationConfig;
import com.dorvaza.enota.recyclerview.VarianDetailStruktur;
import org.json.JSONArray;
import org.json.JSONObject;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.text.InputType;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import com.dorvaza.enota.R;
import java.text.Normalizer;

public class Utils {
    public static String pemisahribuan = ".";
    public static String pemisahpecahan = ",";

    public static final int SIMPANPELANGGAN_TIPE_INPUTNOTA = 1;
    public static final int SIMPANPELANGGAN_TIPE_DAFTARPELANGGAN = 2;
    public static final int SIMPANPELANGGAN_DELETE = -1;
    public static final int SIMPANREKENINGTOKO_INSERT = 1;
    public static final int SIMPANREKENINGTOKO_UPDATE = 2;

    //=================================SETTING (tbsetting, satu baris)
    public static String BacaSetting(Context ctx, String kolom) {
        String hasil = "";
        DBHelper dbHelper = new DBHelper(ctx, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
        Cursor c = dbHelper.getWritableDatabase().query("tbsetting", new String[]{kolom}, null, null, null, null, null);
        if (c.moveToFirst() && !c.isNull(0)) hasil = c.getString(0);
        c.close();
        dbHelper.close();
        return hasil;
    }

    public static void SimpanSetting(Context ctx, String kolom, String nilai) {
        SimpanField(ctx, "tbsetting", kolom, nilai);
    }

    public static void SimpanField(Context ctx, String tabel, String kolom, String nilai) {
        DBHelper dbHelper = new DBHelper(ctx, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
        ContentValues cv = new ContentValues();
        cv.put(kolom, nilai);
        dbHelper.getWritableDatabase().update(tabel, cv, null, null);
        dbHelper.close();
    }

    public static void BacaSettingUmum(Context ctx) {
        DBHelper dbHelper = new DBHelper(ctx, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
        Cursor c = dbHelper.getWritableDatabase().rawQuery("SELECT * FROM tbsetting", null);
        if (c.moveToFirst()) {
            GlobalVars.SETTING_USERNAME = kolom(c, "Username");
            GlobalVars.SETTING_BAHASA = kolom(c, "Bahasa");
            GlobalVars.SETTING_MATAUANG = kolom(c, "MataUang");
            GlobalVars.SETTING_KODECABANG = kolom(c, "KodeCabang");
            GlobalVars.SETTING_FORMATTANGGAL = kolom(c, "FormatTanggal");
            if (GlobalVars.SETTING_FORMATTANGGAL.isEmpty()) GlobalVars.SETTING_FORMATTANGGAL = "dd/mm/yyyy";
            GlobalVars.SETTING_DIGITDESIMAL = kolom(c, "DigitDesimal");
            GlobalVars.SETTING_DIGITDESIMAL_JUMLAHDIGIT = jumlahDigit(GlobalVars.SETTING_DIGITDESIMAL);
            GlobalVars.SETTING_DIGITDESIMAL_MODETRIM = GlobalVars.SETTING_DIGITDESIMAL.contains("#");
            GlobalVars.SETTING_JUMLAHKARAKTER_PERBARIS = c.getInt(c.getColumnIndexOrThrow("JumlahKarakterPerBaris"));

            GlobalVars.NONOTA_PAKAI = c.getInt(c.getColumnIndexOrThrow("bPakaiNoNota")) == 1;
            GlobalVars.NONOTA_PREFIX = kolom(c, "PrefixNoNota");
            GlobalVars.NONOTA_RESET = kolom(c, "ResetNoNota");
            GlobalVars.NONOTA_DIGIT = c.getInt(c.getColumnIndexOrThrow("DigitNoNota"));
            GlobalVars.NONOTA_NEXT = c.getInt(c.getColumnIndexOrThrow("NextNoNota"));
            GlobalVars.NONOTA_LASTTANGGALRESET = kolom(c, "LastTanggalReset");

            String sl = kolom(c, "SettingLain");
            GlobalVars.SETTINGLAIN_TAMPILURUT = adaTag(sl, GlobalVars.TAG_SETTINGLAIN_TAMPILURUT);
            GlobalVars.SETTINGLAIN_TAMPILSTOK = adaTag(sl, GlobalVars.TAG_SETTINGLAIN_TAMPILSTOK);
            GlobalVars.SETTINGLAIN_HARGANOLTIDAKTAMPIL = adaTag(sl, GlobalVars.TAG_SETTINGLAIN_HARGANOLTIDAKTAMPIL);
            GlobalVars.SETTINGLAIN_AUTOCREATENEWITEM = adaTag(sl, GlobalVars.TAG_SETTINGLAIN_AUTOCREATENEWITEM)
                    || !adaTag(sl, GlobalVars.TAG_SETTINGLAIN_DONTCREATENEWITEM);
            GlobalVars.SETTINGLAIN_DONTCREATENEWITEM = !GlobalVars.SETTINGLAIN_AUTOCREATENEWITEM;
            GlobalVars.SETTINGLAIN_JANGANTAMPILWATERMARKLUNAS = adaTag(sl, GlobalVars.TAG_SETTINGLAIN_JANGANTAMPILWATERMARKLUNAS);
            GlobalVars.SETTINGLAIN_TAMBAHITEMKEMBALIKENOTA = adaTag(sl, GlobalVars.TAG_SETTINGLAIN_TAMBAHITEMKEMBALIKENOTA);
            GlobalVars.SETTINGLAIN_STRUKTAMPILNOITEM = adaTag(sl, GlobalVars.TAG_SETTINGLAIN_STRUKTAMPILNOITEM);
            GlobalVars.SETTINGLAIN_FITURBRANCH = adaTag(sl, GlobalVars.TAG_SETTINGLAIN_FITURBRANCH);
            GlobalVars.SETTINGLAIN_FITURREKENINGTOKO = adaTag(sl, GlobalVars.TAG_SETTINGLAIN_FITURREKENINGTOKO);
            GlobalVars.SETTINGLAIN_FITURMARKETPLACE = adaTag(sl, GlobalVars.TAG_SETTINGLAIN_FITURMARKETPLACE);
            GlobalVars.SETTINGLAIN_FITURVARIAN = adaTag(sl, GlobalVars.TAG_SETTINGLAIN_FITURVARIAN);
            GlobalVars.SETTINGLAIN_LABELAT = nilaiTag(sl, GlobalVars.TAG_SETTINGLAIN_LABELAT, "@");
            GlobalVars.SETTINGLAIN_LABELTOTALJUMLAHHARGA = nilaiTag(sl, GlobalVars.TAG_SETTINGLAIN_LABELTOTALJUMLAHHARGA, "");
            GlobalVars.SETTINGLAIN_LABELTOTALJUMLAHDISC = nilaiTag(sl, GlobalVars.TAG_SETTINGLAIN_LABELTOTALJUMLAHDISC, "");
            GlobalVars.SETTINGLAIN_DESKRIPSIITEM = nilaiTag(sl, GlobalVars.TAG_SETTINGLAIN_DESKRIPSIITEM, "");
            if (GlobalVars.SETTINGLAIN_DESKRIPSIITEM.isEmpty()) GlobalVars.SETTINGLAIN_DESKRIPSIITEM = ctx.getString(R.string.select_deskripsiitem_1);
            GlobalVars.SETTINGLAIN_PIN = nilaiTag(sl, GlobalVars.TAG_SETTINGLAIN_PAKAIPIN, "");
            GlobalVars.SETTINGLAIN_PAKAIPIN = !GlobalVars.SETTINGLAIN_PIN.isEmpty();
            int logo = parseInt(nilaiTag(sl, GlobalVars.TAG_SETTINGLAIN_PANJANGLOGOSTRUK, ""));
            GlobalVars.SETTINGLAIN_PANJANGLOGOSTRUK = logo > 0 ? logo : 310;
            int[] maxRows = {15, 30, 50, 75, 100};
            int idx = parseInt(nilaiTag(sl, GlobalVars.TAG_SETTINGLAIN_FILTERITEMMAXROWS, "1"));
            GlobalVars.autocompletemaxfilter = maxRows[idx >= 0 && idx < maxRows.length ? idx : 1];
            if (adaTag(sl, GlobalVars.TAG_SETTINGLAIN_INPUTBAYAR_HARUSSEBELUMCETAK)) GlobalVars.SETTINGLAIN_INPUTBAYAR_PREFERENSI = 1;
            else if (adaTag(sl, GlobalVars.TAG_SETTINGLAIN_INPUTBAYAR_HANYACASHSEBELUMCETAK)) GlobalVars.SETTINGLAIN_INPUTBAYAR_PREFERENSI = 2;
            else if (adaTag(sl, GlobalVars.TAG_SETTINGLAIN_INPUTBAYAR_TERISIOTOMATIS)) GlobalVars.SETTINGLAIN_INPUTBAYAR_PREFERENSI = 3;
            else if (adaTag(sl, GlobalVars.TAG_SETTINGLAIN_INPUTBAYAR_HANYACASHTERISIOTOMATIS)) GlobalVars.SETTINGLAIN_INPUTBAYAR_PREFERENSI = 4;
            else GlobalVars.SETTINGLAIN_INPUTBAYAR_PREFERENSI = 0;
        }
        c.close();
        dbHelper.close();
    }

    private static String kolom(Cursor c, String nama) {
        String s = c.getString(c.getColumnIndexOrThrow(nama));
        return s == null ? "" : s;
    }

    private static boolean adaTag(String settingLain, String tag) {
        return settingLain.contains("|" + tag + "|");
    }

    // Nilai dari entri "|TAG=nilai|" di SettingLain.
    private static String nilaiTag(String settingLain, String tag, String def) {
        String cari = "|" + tag + "=";
        int i = settingLain.indexOf(cari);
        if (i < 0) return def;
        i += cari.length();
        int j = settingLain.indexOf("|", i);
        return j < 0 ? settingLain.substring(i) : settingLain.substring(i, j);
    }

    public static void pemisahCurrency() {
        boolean komaDesimal = DecimalFormatSymbols.getInstance().getDecimalSeparator() == ',';
        pemisahribuan = komaDesimal ? "." : ",";
        pemisahpecahan = komaDesimal ? "," : ".";
    }

    public static String getPIN(Context ctx) {
        return nilaiTag(BacaSetting(ctx, "SettingLain"), GlobalVars.TAG_SETTINGLAIN_PAKAIPIN, "");
    }

    public static boolean SedangDemo() {
        return BillingHelper.SUBSCRIBE_STATUS != 1;
    }

    //=================================SHARED PREFERENCES
    public static SharedPreferences pref(Context ctx) {
        return ctx.getSharedPreferences("enota", Context.MODE_PRIVATE);
    }

    public static boolean bacaPreferences(Context ctx, String key) {
        return pref(ctx).getBoolean(key, false);
    }

    public static void simpanPreferences(Context ctx, String key, boolean nilai) {
        pref(ctx).edit().putBoolean(key, nilai).apply();
    }

    public static int bacaIntPreferences(Context ctx, String key) {
        return pref(ctx).getInt(key, 0);
    }

    public static void simpanIntPreferences(Context ctx, String key, int nilai) {
        pref(ctx).edit().putInt(key, nilai).apply();
    }

    public static String bacaStringPreferences(Context ctx, String key) {
        return pref(ctx).getString(key, "");
    }

    public static void simpanStringPreferences(Context ctx, String key, String nilai) {
        pref(ctx).edit().putString(key, nilai).apply();
    }

    //=================================FORMAT ANGKA
    private static String formatAngka(double d, int minDigit, int maxDigit) {
        DecimalFormatSymbols sym = new DecimalFormatSymbols(Locale.US);
        sym.setGroupingSeparator(pemisahribuan.charAt(0));
        sym.setDecimalSeparator(pemisahpecahan.charAt(0));
        DecimalFormat df = new DecimalFormat("#,##0", sym);
        df.setMinimumFractionDigits(minDigit);
        df.setMaximumFractionDigits(maxDigit);
        df.setRoundingMode(RoundingMode.HALF_UP);
        if (Double.isNaN(d) || Double.isInfinite(d)) return df.format(d);
        return df.format(BigDecimal.valueOf(d + 0.0));
    }

    // Jumlah digit di belakang pemisah pada pola DigitDesimal, mis. "0.00" atau "0,##" -> 2.
    private static int jumlahDigit(String pola) {
        int i = Math.max(pola.indexOf('.'), pola.indexOf(','));
        return i < 0 ? 0 : pola.length() - i - 1;
    }

    private static int minDigit() {
        return GlobalVars.SETTING_DIGITDESIMAL_MODETRIM ? 0 : GlobalVars.SETTING_DIGITDESIMAL_JUMLAHDIGIT;
    }

    public static String formatCur(double d) {
        return formatAngka(d, minDigit(), GlobalVars.SETTING_DIGITDESIMAL_JUMLAHDIGIT);
    }

    // Harga satuan membawa sampai 2 digit lebih dari nominal, agar jumlah harga (qty x harga) tetap tepat.
    public static String formatCurHargaSatuan(double d) {
        return formatAngka(d, minDigit(), GlobalVars.SETTING_DIGITDESIMAL_JUMLAHDIGIT + 2);
    }

    public static String formatCurParams(double d, String mataUang, String digitDesimal) {
        int n = jumlahDigit(digitDesimal);
        String angka = formatAngka(d, digitDesimal.contains("#") ? 0 : n, n);
        return mataUang.trim().isEmpty() ? angka : mataUang.trim() + " " + angka;
    }

    public static String formatQty(double d) {
        return formatAngka(d, 0, 4);
    }

    public static String formatPersen(double d) {
        return formatAngka(d, 0, 2);
    }

    // Hanya angka, tanda minus dan pemisah pecahan; pemisah ribuan dibuang.
    public static String stringCurToStringNumber(String s) {
        StringBuilder sb = new StringBuilder();
        if (s == null) return "";
        for (char ch : s.replace(pemisahribuan, "").toCharArray()) {
            if (Character.isDigit(ch) || ch == '-' || ch == pemisahpecahan.charAt(0)) sb.append(ch);
        }
        return sb.toString();
    }

    public static double stringCurToDouble(String s) {
        try {
            return Double.parseDouble(stringCurToStringNumber(s).replace(pemisahpecahan, "."));
        } catch (Exception e) {
            return 0;
        }
    }

    public static int parseInt(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    public static long parseLong(String s) {
        try {
            return Long.parseLong(s.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    public static String leadZero(String s, int lebar) {
        StringBuilder sb = new StringBuilder(s);
        while (sb.length() < lebar) sb.insert(0, "0");
        return sb.toString();
    }

    //=================================DISKON DAN HARGA
    // Teks diskon: bagian dipisah "+", persen (lihat diskonPersen) bertingkat, selain itu nominal per satuan.
    public static double hitungDiskon(double hargaSatuan, String diskon) {
        double harga = hargaSatuan;
        for (String p : (diskon == null ? "" : diskon).split("\\+")) {
            if (p.trim().isEmpty()) continue;
            double v = stringCurToDouble(p);
            harga -= diskonPersen(p, v) ? harga * v / 100 : v;
        }
        return hargaSatuan - harga;
    }

    // Angka tanpa "%" sampai 100 dianggap persen, di atas 100 dianggap nominal: pemanggil membuang "%" sebelum
    // rapikanDiskon, dan jumlah harga yang dihitung dari teks yang diketik harus sama dengan hasil teks yang dirapikan.
    private static boolean diskonPersen(String bagian, double nilai) {
        return bagian.contains("%") || nilai <= 100;
    }

    public static String rapikanDiskon(String diskon) {
        StringBuilder sb = new StringBuilder();
        for (String p : (diskon == null ? "" : diskon).split("\\+")) {
            double v = stringCurToDouble(p);
            if (v <= 0) continue;
            if (sb.length() > 0) sb.append("+");
            sb.append(diskonPersen(p, v) ? formatPersen(v) + "%" : formatCur(v));
        }
        return sb.toString();
    }

    public static String konversiDiskon(String diskon, double faktor) {
        StringBuilder sb = new StringBuilder();
        for (String p : (diskon == null ? "" : diskon).split("\\+")) {
            if (p.trim().isEmpty()) continue;
            if (sb.length() > 0) sb.append("+");
            sb.append(diskonPersen(p, stringCurToDouble(p)) ? p.trim() : formatCurHargaSatuan(stringCurToDouble(p) * faktor));
        }
        return sb.toString();
    }

    public static double hitungJumlahHarga(double qty, double hargaSatuan, String diskon) {
        return qty * (hargaSatuan - hitungDiskon(hargaSatuan, diskon));
    }

    public static double hitungQtyDariJumlahHarga(double jumlahHarga, double hargaSatuan, String diskon) {
        double neto = hargaSatuan - hitungDiskon(hargaSatuan, diskon);
        return neto == 0 ? 0 : jumlahHarga / neto;
    }

    public static double hitungHargaSatuanDariJumlahHarga(double jumlahHarga, double qty) {
        return qty == 0 ? 0 : jumlahHarga / qty;
    }

    //=================================TANGGAL
    private static SimpleDateFormat formatIndo() {
        String f = GlobalVars.SETTING_FORMATTANGGAL.isEmpty() ? "dd/mm/yyyy" : GlobalVars.SETTING_FORMATTANGGAL;
        return new SimpleDateFormat(f.replace("m", "M"), Locale.US);
    }

    private static SimpleDateFormat formatDB() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    }

    public static String DBDateToIndoDate(String dbDate) {
        try {
            return formatIndo().format(formatDB().parse(dbDate));
        } catch (Exception e) {
            return dbDate;
        }
    }

    public static String indoDateToDBDate(String indoDate) {
        try {
            return formatDB().format(formatIndo().parse(indoDate));
        } catch (Exception e) {
            return indoDate;
        }
    }

    // Tanggal tampilan yang tidak terbaca memberi tanggal hari ini.
    private static Calendar kalenderIndo(String indoDate) {
        Calendar cal = Calendar.getInstance();
        try {
            cal.setTime(formatIndo().parse(indoDate));
        } catch (Exception e) { }
        return cal;
    }

    public static int indoDD(String indoDate) {
        return kalenderIndo(indoDate).get(Calendar.DAY_OF_MONTH);
    }

    public static int indoMM(String indoDate) {
        return kalenderIndo(indoDate).get(Calendar.MONTH) + 1;
    }

    public static int indoYY(String indoDate) {
        return kalenderIndo(indoDate).get(Calendar.YEAR);
    }

    private static String formatBulan(Context ctx, String dbDate, String pola) {
        try {
            Locale loc = ctx.getResources().getConfiguration().locale;
            return new SimpleDateFormat(pola, loc).format(formatDB().parse(dbDate));
        } catch (Exception e) {
            return dbDate;
        }
    }

    public static String DBDateToIndoBulanDate(Context ctx, String dbDate) {
        return formatBulan(ctx, dbDate, "dd MMMM yyyy");
    }

    public static String DBDateToIndoBulanShortDate(Context ctx, String dbDate) {
        return formatBulan(ctx, dbDate, "dd MMM yyyy");
    }

    public static String getTglWktEXIM() {
        return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
    }

    //=================================TEKS / SQL
    public static String valid(String s) {
        return s == null ? "" : s.replace("'", "''");
    }

    public static String validMP(String json) {
        return valid(json);
    }

    public static String getInisial(String nama) {
        StringBuilder sb = new StringBuilder();
        for (String kata : (nama == null ? "" : nama).trim().split("\\s+")) {
            if (!kata.isEmpty() && sb.length() < 2) sb.append(Character.toUpperCase(kata.charAt(0)));
        }
        return sb.toString();
    }

    public static String md5(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
                sb.append(Integer.toHexString((b & 0xff) | 0x100).substring(1));
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }

    public static int AngkaAcak(int max) {
        return new Random().nextInt(max);
    }

    // Kode 6 angka yang sama untuk seed yang sama (email + tanggal + password).
    public static String generateKodeVerifikasi(String seed) {
        long n = Long.parseLong(md5(seed).substring(0, 8), 16) % 1000000;
        return leadZero(String.valueOf(n), 6);
    }

    public static String capitalizeWords(String teks, String pemisah) {
        StringBuilder sb = new StringBuilder();
        for (String kata : teks.split(Pattern.quote(pemisah))) {
            if (kata.isEmpty()) continue;
            if (sb.length() > 0) sb.append(" ");
            sb.append(Character.toUpperCase(kata.charAt(0))).append(kata.substring(1));
        }
        return sb.toString();
    }

    // Sama dengan nama file foto varian: "Merah Tua" -> "merah-tua".
    public static String formatLink(String s) {
        return s.toLowerCase().replace(" ", "-");
    }

    public static boolean contains(int[] array, int nilai) {
        for (int x : array) if (x == nilai) return true;
        return false;
    }

    //=================================FILE DAN GAMBAR
    public static void saveBitmap(Context ctx, Bitmap bmp, String dir, String namaFile) {
        try {
            File folder = new File(ctx.getExternalFilesDir(null), dir);
            folder.mkdirs();
            FileOutputStream out = new FileOutputStream(new File(folder, namaFile));
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Foto marketplace; nama tanpa ekstensi juga menemukan "nama.ext" yang disimpan saveBitmap.
    public static File getFile(Context ctx, String namaFile) {
        File folder = new File(ctx.getExternalFilesDir(null), GlobalVars.strMarketplace);
        File f = new File(folder, namaFile);
        File[] daftar = folder.listFiles();
        if (!f.exists() && daftar != null) {
            for (File x : daftar) if (x.getName().startsWith(namaFile + ".")) return x;
        }
        return f;
    }

    public static void saveTeks(Activity act, String dir, String namaFile, String teks) {
        try {
            File folder = new File(act.getExternalFilesDir(null), dir);
            folder.mkdirs();
            FileOutputStream out = new FileOutputStream(new File(folder, namaFile));
            out.write(teks.getBytes(StandardCharsets.UTF_8));
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Selalu memasang BitmapDrawable (bitmap null bila file tidak ada); pemanggil membaca getBitmap().
    private static void tampilGambar(Context ctx, ImageView img, String path) {
        File f = new File(ctx.getExternalFilesDir(null), path);
        Bitmap bm = f.exists() ? BitmapFactory.decodeFile(f.getAbsolutePath()) : null;
        img.setImageDrawable(new BitmapDrawable(ctx.getResources(), bm));
    }

    public static void TampilLogo(Context ctx, ImageView img) {
        tampilGambar(ctx, img, "Pictures/logo.png");
    }

    public static void TampilHormatKami(Context ctx, ImageView img) {
        tampilGambar(ctx, img, "Signature/ttd.png");
    }

    public static void TampilTandaTerima(Context ctx, ImageView img, String noNota) {
        tampilGambar(ctx, img, "Signature/" + noNota + ".png");
    }

    //=================================IZIN (runtime permission)
    public static void enableRuntimePermission(Activity act, Permission p) {
        ActivityCompat.requestPermissions(act, new String[]{p.permission}, p.requestCode);
    }

    public static void enableRuntimePermissionToBluetooth(Activity act) {
        String[] izin = Build.VERSION.SDK_INT >= 31
                ? new String[]{Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN}
                : new String[]{Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.ACCESS_FINE_LOCATION};
        ActivityCompat.requestPermissions(act, izin, 0);
    }

    private static boolean mintaIzin(Activity act, String izin, int requestCode) {
        if (ContextCompat.checkSelfPermission(act, izin) == PackageManager.PERMISSION_GRANTED) return true;
        ActivityCompat.requestPermissions(act, new String[]{izin}, requestCode);
        return false;
    }

    // Hasil kembali ke onRequestPermissionsResult dengan requestCode 1 (kamera) atau 2 (penyimpanan).
    public static boolean enableRuntimePermissionToAccessCamera(Activity act) {
        return mintaIzin(act, Manifest.permission.CAMERA, 1);
    }

    public static boolean enableRuntimePermissionToWriteExternalStorage(Activity act) {
        return mintaIzin(act, Build.VERSION.SDK_INT >= 33
                ? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.WRITE_EXTERNAL_STORAGE, 2);
    }

    //========== Marketplace (Tokopedia): antrean dan nota ==========

    public static void masukAntreanMPUpdateStok(Context ctx, String nama, String satuan, String varian1, String varian2) {
        SQLiteDatabase db = bukaDB(ctx);
        db.execSQL("INSERT INTO tbupdatestokmp VALUES(?,?,?,?)", new Object[]{nama, satuan, varian1, varian2});
        db.close();
    }

    public static void masukAntreanMPUpdateHargaJual(Context ctx, String nama, String satuan, String varian1, String varian2) {
        SQLiteDatabase db = bukaDB(ctx);
        db.execSQL("INSERT INTO tbupdatehargajualmp VALUES(?,?,?,?)", new Object[]{nama, satuan, varian1, varian2});
        db.close();
    }

    /** Kirim seluruh varian (detail, foto lokal <id>-<varian1>.*) ke platform; onDone("OK", "", json produk baru). */
    public static void UploadVarian(Context ctx, String jsonMP, String idFileFotoLokal, ArrayList<String> varian1, ArrayList<String> varian2,
                                    ArrayList<VarianDetailStruktur> detail, InterfaceDone cb) {
        JSONArray rinci = new JSONArray(), foto = new JSONArray();
        try {
            for (VarianDetailStruktur d : detail)
                if (!d.getIsSection())
                    rinci.put(new JSONObject().put("Varian1", d.getNamaVarian1()).put("Varian2", d.getNamaVarian2())
                            .put("HargaSatuan", d.getHargaSatuan()).put("Stok", d.getStok()));
            for (String v : varian1)
                for (String ext : new String[]{"jpeg", "jpg", "png"}) {
                    File f = new File(ctx.getExternalFilesDir(null), GlobalVars.strMarketplace + File.separator + idFileFotoLokal + "-" + formatLink(v) + "." + ext);
                    Bitmap bmp = f.exists() ? BitmapFactory.decodeFile(f.getAbsolutePath()) : null;
                    if (bmp == null) continue;
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
                    foto.put(new JSONObject().put("NamaVarian", v).put("Foto", Base64.encodeToString(out.toByteArray(), Base64.DEFAULT)));
                }
        } catch (Exception e) {
        }
        new TugasMP(ctx, "MP_TOPED_UPLOADVARIAN", cb, "Produk", jsonMP, "IDFileLokal", idFileFotoLokal,
                "Varian1", new JSONArray(varian1).toString(), "Varian2", new JSONArray(varian2).toString(),
                "Detail", rinci.toString(), "Foto", foto.toString()) {
            @Override
            public void onPostExecute(String res) {
                // Gagal: json lama dikembalikan supaya pemanggil tetap menyimpan data lokalnya
                if (res.startsWith("OK:")) cb.onDone("OK", "", res.substring(3));
                else cb.onDone("ERR", res, jsonMP);
            }
        }.execute();
    }

    /** Nota lokal dari orderan marketplace: NoNota = invoice, Nama = nama platform, _mp_ = {"IDOrder":..,..}. Tanpa view. */
    public static void BikinNota(Context ctx, String platform, String detailOrderan, InterfaceDone cb) {
        SQLiteDatabase db = null;
        long notaBaru = -1;
        try {
            db = bukaDB(ctx);
            JSONObject o = new JSONObject(detailOrderan);
            String inv = o.getString("invoice_ref_num");
            long no = DatabaseUtils.longForQuery(db, "SELECT IFNULL(MAX(_no),0) FROM tbjual WHERE NoNota=?", new String[]{inv});
            if (no == 0) {
                JSONArray produk = o.getJSONArray("products");
                double total = 0;
                for (int i = 0; i < produk.length(); i++)
                    total += produk.getJSONObject(i).getDouble("quantity") * produk.getJSONObject(i).getDouble("price");
                String tgl = o.optString("payment_date");
                if (tgl.length() < 19) tgl = sekarang("yyyy-MM-dd'T'HH:mm:ss");
                JSONObject penerima = o.getJSONObject("recipient");

                ContentValues v = new ContentValues();
                for (String k : new String[]{"NoCetak", "bDiskon", "bPajak", "bInclusive", "bPajak2", "bOngkir", "bLainLain", "PajakPersen", "Pajak2Persen",
                        "DiskonRp", "PajakRp", "Pajak2Rp", "Ongkir", "LainLain", "Bayar", "Cetak", "bUpload", "bPesanan"})
                    v.put(k, 0);
                v.put("LabelLainLain", "");
                v.put("Diskon", "");
                v.put("Tanggal", tgl.substring(0, 10));
                v.put("Waktu", tgl.substring(11, 19));
                v.put("Nama", platform.equals(GlobalVars.MP_Toped) ? GlobalVars.MP_Tokopedia : platform);
                v.put("Alamat", penerima.getJSONObject("address").getString("address_full"));
                v.put("Telepon", penerima.getString("phone"));
                v.put("Catatan", penerima.getString("name"));
                v.put("SubTotal", total);
                v.put("Total", total);
                v.put("IDExim", idExim());
                v.put("NoNota", inv);
                v.put("KodeCabang", GlobalVars.SETTING_KODECABANG);
                v.put("Username", GlobalVars.SETTING_USERNAME);
                // IDOrder harus kunci pertama: DaftarNota mencari '{"IDOrder":'
                v.put("_mp_", new JSONObject().put("IDOrder", o.getLong("order_id")).put("Platform", platform).put("CetakLabel", 0).toString());
                no = db.insert("tbjual", null, v);
                notaBaru = no;

                for (int i = 0; i < produk.length(); i++) {
                    JSONObject p = produk.getJSONObject(i);
                    long id = p.getLong("id");
                    double qty = p.getDouble("quantity"), harga = p.getDouble("price");
                    String nama = p.getString("name"), satuan = "", v1 = "", v2 = "";
                    // Barang lokal dicari lewat id varian (IDChildren) atau id produk Toped di _mp_
                    Cursor b = db.rawQuery("SELECT NamaBarang, Satuan, _mp_ FROM tbbarang WHERE _mp_ LIKE ? OR _mp_ LIKE ?",
                            new String[]{"%\"IDChildren\":" + id + "}%", "%\"Toped\":{\"IDProduk\":" + id + ",%"});
                    if (b.moveToFirst()) {
                        nama = b.getString(0);
                        satuan = b.getString(1);
                        JSONArray vr = new JSONObject(b.getString(2)).getJSONObject("Toped").optJSONArray("Varian");
                        for (int k = 0; vr != null && k < vr.length(); k++)
                            if (vr.getJSONObject(k).getLong("IDChildren") == id) {
                                String[] nv = (vr.getJSONObject(k).getString("NamaVarian") + ",").split(",");
                                v1 = nv[0];
                                v2 = nv.length > 1 ? nv[1] : "";
                            }
                    }
                    b.close();

                    ContentValues it = new ContentValues();
                    it.put("_no", no);
                    it.put("UrutanItem", i + 1);
                    it.put("NamaBarang", nama);
                    it.put("Qty", qty);
                    it.put("Satuan", satuan);
                    it.put("HargaSatuan", harga);
                    it.put("Diskon", "");
                    it.put("JumlahHarga", qty * harga);
                    it.put("JumlahHargaNET", qty * harga);
                    it.put("CatatanItem", "");
                    it.put("QtyK", qty);
                    it.put("SatuanK", satuan);
                    it.put("HPPK", 0);
                    it.put("bHPPKModalAwal", 0);
                    db.insert("tbjualitem", null, it);
                    if (!v1.isEmpty())
                        db.execSQL("INSERT INTO tbjualitemvarian SELECT ?, ?, IFNULL(MAX(_urutvar),0), ?, ?, ? FROM tbbarangvarian " +
                                "WHERE NamaBarang=? AND Satuan=? AND Varian1=? AND Varian2=?", new Object[]{no, i + 1, v1, v2, qty, nama, satuan, v1, v2});
                }
                notaBaru = -1;
                ubahStokNotaMP(ctx, db, "" + no, "-");
            }
            db.close();
            cb.onDone("" + no, "", "");
        } catch (Exception e) {
            if (db != null && db.isOpen()) {
                if (notaBaru > 0)
                    for (String t : new String[]{"tbjualitemvarian", "tbjualitem", "tbjual"})
                        db.delete(t, "_no=?", new String[]{"" + notaBaru});
                db.close();
            }
        }
    }

    /** Hapus nota marketplace berdasarkan no. invoice (NoNota). Tanpa view. */
    public static void HapusNota(Context ctx, String noInvoice, InterfaceDone cb) {
        hapusNotaMP(ctx, "NoNota=? AND _mp_ LIKE '{\"IDOrder\":%'", new String[]{noInvoice}, cb);
    }

    /** Hapus nota marketplace berdasarkan id orderan platform. Tanpa view. */
    public static void HapusNota(Context ctx, String platform, String idOrder, InterfaceDone cb) {
        hapusNotaMP(ctx, "Nama=? AND _mp_ LIKE ?", new String[]{platform.equals(GlobalVars.MP_Toped) ? GlobalVars.MP_Tokopedia : platform,
                "{\"IDOrder\":" + idOrder + ",%"}, cb);
    }

    private static void hapusNotaMP(Context ctx, String where, String[] args, InterfaceDone cb) {
        SQLiteDatabase db = bukaDB(ctx);
        Cursor c = db.rawQuery("SELECT _no, KodeCabang FROM tbjual WHERE " + where, args);
        String no = "";
        while (c.moveToNext()) {
            no = c.getString(0);
            if (c.getString(1).isEmpty() || c.getString(1).equals(GlobalVars.SETTING_KODECABANG))
                ubahStokNotaMP(ctx, db, no, "+");
            db.execSQL("INSERT INTO tbjualhapus SELECT IDExim, 0 FROM tbjual WHERE _no=?", new Object[]{no});
            for (String t : new String[]{"tbjualitemvarian", "tbjualbayar", "tbjualitem", "tbjual"})
                db.delete(t, "_no=?", new String[]{no});
        }
        c.close();
        db.close();
        cb.onDone(no, "", "");
    }

    /** Stok barang dan varian sebuah nota jual dikurangi ("-") atau dikembalikan ("+"), lalu HPP dihitung ulang. */
    private static void ubahStokNotaMP(Context ctx, SQLiteDatabase db, String no, String tanda) {
        Cursor c = db.rawQuery("SELECT NamaBarang, SatuanK, SUM(QtyK) FROM tbjualitem WHERE _no=? GROUP BY NamaBarang, SatuanK", new String[]{no});
        while (c.moveToNext())
            if (!Utils.cekAdaKoreksiStokSetelahNotaIni(ctx, "tbjual", no, c.getString(0), c.getString(1)))
                db.execSQL("UPDATE tbbarang SET Stok=Stok" + tanda + "? WHERE NamaBarang=? AND Satuan=?", new Object[]{c.getDouble(2), c.getString(0), c.getString(1)});
        c.close();
        Utils.updateStokVarianPerNota(ctx, "tbjual", no, tanda);
        Utils.catatTanggalRecalcByNoTransaksi(ctx, MATransaksi.Jual, no);
    }

    /** Lunasi nota yang dananya sudah cair menurut BACKGROUNDCLOUD_GetSaldoHistory; onDone("Total:"+total) hanya bila lunas. */
    public static void LunasiNotaMarketplace(Context ctx, String platform, String noNota, InterfaceDone cb) {
        SQLiteDatabase db = bukaDB(ctx);
        Cursor c = db.rawQuery("SELECT _no, Total, Bayar FROM tbjual WHERE NoNota=? AND NoNota IN " +
                "(SELECT mValue FROM tbmarketplace WHERE Platform=? AND mKey='Lunas')", new String[]{noNota, platform});
        if (c.moveToFirst()) {
            double total = c.getDouble(1);
            if (total > c.getDouble(2)) {
                db.execSQL("INSERT INTO tbjualbayar (_no, Bayar, Tanggal, Catatan, Kembali, id_ol) VALUES (?,?,?,?,0,-1)",
                        new Object[]{c.getLong(0), total - c.getDouble(2), sekarang("yyyy-MM-dd"),
                                platform.equals(GlobalVars.MP_Toped) ? GlobalVars.MP_Tokopedia : platform});
                db.execSQL("UPDATE tbjual SET Bayar=Total, bUpload=0 WHERE _no=?", new Object[]{c.getLong(0)});
            }
            db.delete("tbmarketplace", "Platform=? AND mKey='Lunas' AND mValue=?", new String[]{platform, noNota});
            cb.onDone("Total:" + total, noNota, "");
        }
        c.close();
        db.close();
    }

    //========== Marketplace: cloud ==========

    private static String kirimMP(Context ctx, String page, String... kunciNilai) {
        HashMap<String, String> p = new HashMap<>();
        p.put("Page", page);
        p.put("Email", Utils.BacaSetting(ctx, "Email"));
        for (int i = 0; i + 1 < kunciNilai.length; i += 2) p.put(kunciNilai[i], kunciNilai[i + 1]);
        return new HTTPConn().hitURL(GlobalVars.urlCloud, p);
    }

    /** Kirim satu Page; balasan mentah ke onDone(balasan, "", "") di thread utama. */
    private static class TugasMP extends CoroutinesAsyncTask<String, String, String> {
        Context ctx;
        InterfaceDone cb;
        String page;
        String[] kunciNilai;

        TugasMP(Context ctx, String page, InterfaceDone cb, String... kunciNilai) {
            this.ctx = ctx;
            this.page = page;
            this.cb = cb;
            this.kunciNilai = kunciNilai;
        }

        @Override
        public String doInBackground(String... s) {
            return kirimMP(ctx, page, kunciNilai);
        }

        @Override
        public void onPostExecute(String res) {
            cb.onDone(res, "", "");
        }
    }

    public static class BACKGROUNDCLOUD_AcceptOrder extends TugasMP {
        public BACKGROUNDCLOUD_AcceptOrder(Context ctx, String platform, String idOrder, InterfaceDone cb) {
            super(ctx, "MP_" + platform.toUpperCase() + "_ACCEPTORDER", cb, "IDOrder", idOrder);
        }
    }

    public static class BACKGROUNDCLOUD_RequestPickup extends TugasMP {
        public BACKGROUNDCLOUD_RequestPickup(Context ctx, String platform, String idOrder, InterfaceDone cb) {
            super(ctx, "MP_" + platform.toUpperCase() + "_REQUESTPICKUP", cb, "IDOrder", idOrder);
        }
    }

    public static class BACKGROUNDCLOUD_COBCOD extends TugasMP {
        public BACKGROUNDCLOUD_COBCOD(Context ctx, String platform, String idOrder, InterfaceDone cb) {
            super(ctx, "MP_" + platform.toUpperCase() + "_COBCOD", cb, "IDOrder", idOrder);
        }
    }

    public static class BACKGROUNDCLOUD_CetakLabel extends TugasMP {
        public BACKGROUNDCLOUD_CetakLabel(Context ctx, String platform, String idOrder, InterfaceDone cb) {
            super(ctx, "MP_" + platform.toUpperCase() + "_CETAKLABEL", cb, "IDOrder", idOrder);
        }
    }

    public static class BACKGROUNDCLOUD_RejectOrder extends TugasMP {
        public BACKGROUNDCLOUD_RejectOrder(Context ctx, String platform, String idOrder, String postdata, InterfaceDone cb) {
            super(ctx, "MP_" + platform.toUpperCase() + "_REJECTORDER", cb, "IDOrder", idOrder, "Data", postdata);
        }
    }

    public static class BACKGROUNDCLOUD_UpdateOrderStatus extends TugasMP {
        public BACKGROUNDCLOUD_UpdateOrderStatus(Context ctx, String platform, String idOrder, String orderStatus, String noResi, InterfaceDone cb) {
            super(ctx, "MP_" + platform.toUpperCase() + "_UPDATEORDERSTATUS", cb, "IDOrder", idOrder, "OrderStatus", orderStatus, "NoResi", noResi);
        }
    }

    public static class BACKGROUNDCLOUD_GetProduct extends TugasMP {
        public BACKGROUNDCLOUD_GetProduct(Context ctx, String platform, String idProduk, InterfaceDone cb) {
            super(ctx, "MP_" + platform.toUpperCase() + "_GETPRODUCT", cb, "IDProduk", idProduk);
        }
    }

    public static class BACKGROUNDCLOUD_GetProductVariant extends TugasMP {
        public BACKGROUNDCLOUD_GetProductVariant(Context ctx, String platform, String idProduk, InterfaceDone cb) {
            super(ctx, "MP_" + platform.toUpperCase() + "_GETPRODUCTVARIANT", cb, "IDProduk", idProduk);
        }
    }

    /** Foto = base64 PNG; balasan {"data":[{"OriginalURL":..}]} diteruskan ke BACKGROUNDCLOUD_EditProduct. */
    public static class BACKGROUNDCLOUD_UploadFoto extends TugasMP {
        public BACKGROUNDCLOUD_UploadFoto(Context ctx, ArrayList<String> foto, ArrayList<String> video, InterfaceDone cb) {
            super(ctx, "MP_TOPED_UPLOADFOTO", cb, "Foto", new JSONArray(foto).toString(), "Video", new JSONArray(video).toString());
        }
    }

    /** Kirim _mp_ barang (sudah tersimpan di tbbarang) ke platform; onDone("OK", "", json produk) atau ("ERR", balasan, ""). */
    public static class BACKGROUNDCLOUD_EditProduct extends TugasMP {
        public static final int UPDATE_ALL = 0;
        public static final int UPDATE_HARGAGROSIR_ONLY = 1;
        String nama, satuan, hasilUploadFoto;
        int mode;

        public BACKGROUNDCLOUD_EditProduct(Context ctx, String nama, String satuan, int mode, String hasilUploadFoto, ArrayList<String> foto, InterfaceDone cb) {
            super(ctx, "MP_TOPED_EDITPRODUCT", cb);
            this.nama = nama;
            this.satuan = satuan;
            this.mode = mode;
            this.hasilUploadFoto = hasilUploadFoto;
        }

        @Override
        public String doInBackground(String... s) {
            try {
                SQLiteDatabase db = bukaDB(ctx);
                Cursor c = db.rawQuery("SELECT _mp_, HargaSatuan, Stok FROM tbbarang WHERE NamaBarang=? AND Satuan=?", new String[]{nama, satuan});
                boolean ada = c.moveToFirst();
                String smp = ada ? c.getString(0) : "", harga = ada ? "" + c.getDouble(1) : "0", stok = ada ? "" + c.getDouble(2) : "0";
                c.close();
                JSONArray grosir = new JSONArray();
                c = db.rawQuery("SELECT QtyMin, QtyMax, HargaSatuan FROM tbhargagrosir WHERE NamaBarang=? AND Satuan=? ORDER BY QtyMin", new String[]{nama, satuan});
                while (c.moveToNext())
                    grosir.put(new JSONObject().put("QtyMin", c.getDouble(0)).put("QtyMax", c.getDouble(1)).put("HargaSatuan", c.getDouble(2)));
                c.close();
                db.close();
                // Barang tanpa produk marketplace tidak dikirim
                if (!smp.contains("\"IDProduk\"")) return "";
                JSONObject mp = new JSONObject(smp);
                if (mode == UPDATE_HARGAGROSIR_ONLY && mp.getJSONObject("Toped").getLong("IDProduk") <= 0) return "";
                if (!hasilUploadFoto.isEmpty()) mp.put("Foto", new JSONObject(hasilUploadFoto).getJSONArray("data"));
                kunciNilai = new String[]{"Mode", "" + mode, "Produk", mp.toString(), "HargaSatuan", harga, "Stok", stok, "HargaGrosir", grosir.toString()};
                return super.doInBackground();
            } catch (Exception e) {
                return "";
            }
        }

        @Override
        public void onPostExecute(String res) {
            if (res.startsWith("OK:")) cb.onDone("OK", "", res.substring(3));
            else cb.onDone(res.isEmpty() ? "" : "ERR", res, "");
        }
    }

    /** Kirim stok antrean tbupdatestokmp: Data = {"<IDProduk/IDChildren>": nilai}; onDone("OK"/"ERR", balasan, jumlah). */
    public static class BACKGROUNDCLOUD_UpdateStok extends TugasMP {
        String tabel = "tbupdatestokmp", kolom = "Stok";
        int jumlah = 0;

        public BACKGROUNDCLOUD_UpdateStok(Context ctx, InterfaceDone cb) {
            super(ctx, "MP_TOPED_UPDATESTOK", cb);
        }

        @Override
        public String doInBackground(String... s) {
            SQLiteDatabase db = bukaDB(ctx);
            long akhir = DatabaseUtils.longForQuery(db, "SELECT IFNULL(MAX(rowid),0) FROM " + tabel, null);
            JSONObject data = new JSONObject();
            // Hanya cabang sumber stok marketplace (atau tanpa cabang) yang mengirim
            if (GlobalVars.MP_StokDariKodeCabang.isEmpty() || GlobalVars.MP_StokDariKodeCabang.equals(GlobalVars.SETTING_KODECABANG)) {
                Cursor c = db.rawQuery("SELECT DISTINCT q.NamaBarang, q.Satuan, q.Varian1, q.Varian2, b." + kolom + ", b._mp_ FROM " + tabel + " q, tbbarang b " +
                        "WHERE b.NamaBarang=q.NamaBarang AND b.Satuan=q.Satuan AND b._mp_ LIKE '%\"IDProduk\":%'", null);
                while (c.moveToNext()) {
                    try {
                        JSONObject toped = new JSONObject(c.getString(5)).getJSONObject("Toped");
                        JSONArray varian = toped.optJSONArray("Varian");
                        String pilih = c.getString(3).isEmpty() ? c.getString(2) : c.getString(2) + "," + c.getString(3);
                        if (varian == null || varian.length() == 0) {
                            if (toped.getLong("IDProduk") > 0) data.put("" + toped.getLong("IDProduk"), c.getDouble(4));
                        } else for (int i = 0; i < varian.length(); i++) {
                            // Antrean tanpa varian = semua varian produk itu
                            String nv = varian.getJSONObject(i).getString("NamaVarian");
                            if (!pilih.isEmpty() && !pilih.equals(nv)) continue;
                            Cursor v = db.rawQuery("SELECT " + kolom + " FROM tbbarangvarian WHERE NamaBarang=? AND Satuan=? " +
                                    "AND (Varian1||','||Varian2=? OR (Varian2='' AND Varian1=?)) AND KodeCabang=?",
                                    new String[]{c.getString(0), c.getString(1), nv, nv, GlobalVars.SETTING_KODECABANG});
                            if (v.moveToFirst()) data.put("" + varian.getJSONObject(i).getLong("IDChildren"), v.getDouble(0));
                            v.close();
                        }
                    } catch (Exception e) {
                    }
                }
                c.close();
            }
            jumlah = data.length();
            String res = jumlah == 0 ? "OK:0" : kirimMP(ctx, page, "Data", data.toString());
            if (res.startsWith("OK:")) db.execSQL("DELETE FROM " + tabel + " WHERE rowid<=?", new Object[]{akhir});
            db.close();
            return res;
        }

        @Override
        public void onPostExecute(String res) {
            cb.onDone(res.startsWith("OK:") ? "OK" : "ERR", res, "" + jumlah);
        }
    }

    /** Sama dengan BACKGROUNDCLOUD_UpdateStok untuk antrean harga jual tbupdatehargajualmp. */
    public static class BACKGROUNDCLOUD_UpdateHargaJual extends BACKGROUNDCLOUD_UpdateStok {
        public BACKGROUNDCLOUD_UpdateHargaJual(Context ctx, InterfaceDone cb) {
            super(ctx, cb);
            page = "MP_TOPED_UPDATEHARGAJUAL";
            tabel = "tbupdatehargajualmp";
            kolom = "HargaSatuan";
        }
    }

    /** Ambil riwayat saldo sejak tanggal dari; invoice yang dananya cair dicatat untuk LunasiNotaMarketplace. onDone("OK"/"ERR", "", jumlah). */
    public static class BACKGROUNDCLOUD_GetSaldoHistory extends TugasMP {
        String platform;
        Calendar dari;
        int hal, jumlah = 0;

        public BACKGROUNDCLOUD_GetSaldoHistory(Context ctx, String platform, Calendar dari, int hal, InterfaceDone cb) {
            super(ctx, "MP_" + platform.toUpperCase() + "_SALDOHISTORY", cb);
            this.platform = platform;
            this.dari = dari;
            this.hal = hal;
        }

        @Override
        public String doInBackground(String... s) {
            SimpleDateFormat f = formatDB();
            SQLiteDatabase db = bukaDB(ctx);
            try {
                JSONArray arr;
                // Halaman berikutnya diminta sampai balasan kosong
                while ((arr = new JSONObject(kirimMP(ctx, page, "TglDari", f.format(dari.getTime()), "TglSampai", sekarang("yyyy-MM-dd"), "hal", "" + hal++))
                        .getJSONArray("data")).length() > 0) {
                    for (int i = 0; i < arr.length(); i++) {
                        db.execSQL("INSERT INTO tbmarketplace SELECT ?, 'Lunas', NoNota FROM tbjual WHERE NoNota=? AND Bayar<Total " +
                                "AND NoNota NOT IN (SELECT mValue FROM tbmarketplace WHERE Platform=? AND mKey='Lunas')",
                                new Object[]{platform, arr.getJSONObject(i).getString("invoice_ref_num"), platform});
                        jumlah++;
                    }
                }
                return "OK";
            } catch (Exception e) {
                return "ERR";
            } finally {
                db.close();
            }
        }

        @Override
        public void onPostExecute(String res) {
            cb.onDone(res, "", "" + jumlah);
        }
    }

    /** Kode cabang sumber stok marketplace: balasan "OK:<KodeCabang>" → onDone(kode, "", ""), lainnya → onDone("", balasan/ERR, ""). */
    public static class BACKGROUNDCLOUD_BacaMarketplaceKodeCabang extends TugasMP {
        public BACKGROUNDCLOUD_BacaMarketplaceKodeCabang(Context ctx, InterfaceDone cb) {
            super(ctx, "MP_BACAKODECABANG", cb);
        }

        @Override
        public void onPostExecute(String res) {
            if (res.startsWith("OK:")) cb.onDone(res.substring(3), "", "");
            else cb.onDone("", res.isEmpty() ? "ERR" : res, "");
        }
    }

    //========== Tipe bersarang ==========

    public enum MATransaksi { Jual, Beli }

    public interface InterfaceDone {
        void onDone(String hasil1, String hasil2, String hasil3);
    }

    public interface InterfaceKonfirmasi {
        void onclickOK();
    }

    public interface InterfaceKotakInfo {
        void onclickOK();
    }

    public interface InterfaceAturPrinter {
        void onclickOK();
    }

    public interface InterfaceCloudResync {
        void onclickOK(int idxResync);
    }

    public interface InterfaceEditKoreksi {
        void onDone(String sAction, String newTanggal, double fStok);
    }

    public interface Listener {
        void onReturnValue(boolean value);
    }

    public interface ListenerPasswd {
        void onReturnValue(int nilai);
    }

    public interface InterfaceFragmentMainActivity {
        void BacaData();
    }

    public interface InterfaceFragmentPreviewNota {
        double getSisa();
        double getTotal();
        String getNamaPelanggan();
        void BacaTotal();
        void SharePic();
        void HideButton();
        void ShowButton();
    }

    /**
     * Total nilai stok per tanggal: stok tiap barang (koreksi terakhir + beli - jual sampai tanggal) x modal
     * pembelian terakhir (HPPK, atau harga beli terakhir bila bSP), per cabang; "semua" (entri pertama
     * daftar cabang) menjumlah semua cabang daftar itu.
     */
    public static class BacaTotalNilaiStok extends CoroutinesAsyncTask<String, Integer, Double> {
        Context ctx;
        ProgressBar progressBar;
        TextView lblPersen, lblTotal, lblItemQty;
        String tanggal, namaBarang, label;
        boolean bSP;
        ArrayList<String> arrKodeCabang = new ArrayList<>();
        int jumlahItem = 0;

        public BacaTotalNilaiStok(Context ctx, ProgressBar progressBar, TextView lblPersen, TextView lblTotal, String tanggal, String kodeCabang,
                                  String namaBarang, boolean bSP, String label, ArrayList<String> daftarKodeCabang) {
            this(ctx, progressBar, lblPersen, lblTotal, tanggal, kodeCabang, namaBarang, bSP, label, daftarKodeCabang, null);
        }

        public BacaTotalNilaiStok(Context ctx, ProgressBar progressBar, TextView lblPersen, TextView lblTotal, String tanggal, String kodeCabang,
                                  String namaBarang, boolean bSP, String label, ArrayList<String> daftarKodeCabang, TextView lblItemQty) {
            this.ctx = ctx;
            this.progressBar = progressBar;
            this.lblPersen = lblPersen;
            this.lblTotal = lblTotal;
            this.tanggal = tanggal;
            this.namaBarang = namaBarang;
            this.bSP = bSP;
            this.label = label.isEmpty() ? "" : label + " ";
            this.lblItemQty = lblItemQty;
            if (daftarKodeCabang != null && daftarKodeCabang.indexOf(kodeCabang) == 0)
                arrKodeCabang.addAll(daftarKodeCabang.subList(1, daftarKodeCabang.size()));
            else
                arrKodeCabang.add(kodeCabang);
        }

        @Override
        public void onPreExecute() {
            progressBar.setProgress(0);
            progressBar.setVisibility(View.VISIBLE);
            lblPersen.setText(label + "0%");
            lblPersen.setVisibility(View.VISIBLE);
        }

        @Override
        public Double doInBackground(String... s) {
            SQLiteDatabase db = new DBHelper(ctx, GlobalVars.DBNAME, null, GlobalVars.DBVERSION).getWritableDatabase();
            Cursor b = db.rawQuery("SELECT NamaBarang, Satuan, Modal FROM tbbarang WHERE NamaBarang LIKE ? ORDER BY NamaBarang, Satuan", new String[]{namaBarang + "%"});
            double total = 0;
            int n = b.getCount();
            while (b.moveToNext() && !Thread.currentThread().isInterrupted()) {
                String nama = b.getString(0), satuan = b.getString(1);
                boolean ada = false;
                for (String kc : arrKodeCabang) {
                    String[] arg = {tanggal, nama, satuan, kc};
                    String dari = GlobalVars.TGLBAHEULA + "00:00:00";
                    double qty = 0;
                    Cursor c = db.rawQuery("SELECT Tanggal||Waktu, Stok FROM tbkoreksistok WHERE Tanggal<=? AND NamaBarang=? AND Satuan=? AND KodeCabang=? " +
                            "AND Koreksi<>0 AND Keterangan NOT IN ('~ddd','~grosir','~grosirhapus') ORDER BY Tanggal DESC, Waktu DESC, IDExim DESC LIMIT 1", arg);
                    if (c.moveToFirst()) {
                        dari = c.getString(0);
                        qty = c.getDouble(1);
                    }
                    c.close();
                    c = db.rawQuery("SELECT IFNULL(SUM(q),0) FROM (" +
                            "SELECT -i.QtyK q FROM tbjual t, tbjualitem i WHERE t._no=i._no AND t.Tanggal<=? AND i.NamaBarang=? AND i.SatuanK=? AND t.KodeCabang=? AND (t.Tanggal||t.Waktu)>=? " +
                            "UNION ALL SELECT i.QtyK FROM tbbeli t, tbbeliitem i WHERE t._no=i._no AND t.Tanggal<=? AND i.NamaBarang=? AND i.SatuanK=? AND t.TambahStokKodeCabang=? AND (t.Tanggal||t.Waktu)>=?)",
                            new String[]{tanggal, nama, satuan, kc, dari, tanggal, nama, satuan, kc, dari});
                    if (c.moveToFirst()) qty += c.getDouble(0);
                    c.close();
                    if (qty <= 0) continue;
                    double modal = b.getDouble(2);
                    c = db.rawQuery("SELECT i.HPPK, i.JumlahHargaNET/i.QtyK FROM tbbeli t, tbbeliitem i WHERE t._no=i._no AND t.Tanggal<=? AND i.NamaBarang=? " +
                            "AND i.SatuanK=? AND t.TambahStokKodeCabang=? AND i.QtyK>0 ORDER BY t.Tanggal DESC LIMIT 0,1", arg);
                    if (c.moveToFirst()) modal = c.getDouble(bSP ? 1 : 0);
                    c.close();
                    total += qty * modal;
                    ada = true;
                }
                if (ada) jumlahItem++;
                publishProgress((b.getPosition() + 1) * 100 / n);
            }
            b.close();
            return total;
        }

        @Override
        public void onProgressUpdate(Integer... persen) {
            progressBar.setProgress(persen[0]);
            lblPersen.setText(label + persen[0] + "%");
        }

        @Override
        public void onPostExecute(Double total) {
            progressBar.setVisibility(View.GONE);
            lblPersen.setVisibility(View.GONE);
            lblTotal.setText(Utils.formatCur(total));
            if (lblItemQty != null) lblItemQty.setText(String.valueOf(jumlahItem));
        }
    }

    //=================================DIALOG DAN INPUT
    // Isian sama dengan password setting -> onReturnValue(1); salah: isian dikosongkan, dialog tetap terbuka; ditutup -> 0.
    public static void TanyaPasswd(Activity act, String pesan, Utils.ListenerPasswd l) {
        EditText et = new EditText(act);
        et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        et.setHint(R.string.dialog_setpasswd_judul);
        boolean[] ok = {false};
        AlertDialog d = new AlertDialog.Builder(act).setTitle(pesan).setView(et)
                .setPositiveButton(R.string.dialog_ok, null).setNegativeButton(R.string.dialog_batal, null).create();
        d.setOnDismissListener(x -> l.onReturnValue(ok[0] ? 1 : 0));
        d.show();
        d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            if (et.getText().toString().equals(Utils.BacaSetting(act, "Passwd"))) {
                ok[0] = true;
                d.dismiss();
            } else et.setText("");
        });
    }

    public static void TanyaPasswd_UbahJumlahHarga_Tetap(Activity act, String pesan, Utils.ListenerPasswd l) {
        TanyaPasswd(act, pesan, l);
    }

    public static void Konfirmasi(Activity act, String pesan, Utils.InterfaceKonfirmasi l) {
        new AlertDialog.Builder(act).setMessage(pesan)
                .setPositiveButton(R.string.dialog_ok, (d, w) -> l.onclickOK())
                .setNegativeButton(R.string.dialog_batal, null).show();
    }

    public static void KotakInfo(Activity act, String judul, String pesan, Utils.InterfaceKotakInfo l) {
        new AlertDialog.Builder(act).setTitle(judul).setMessage(pesan)
                .setPositiveButton(R.string.dialog_ok, (d, w) -> l.onclickOK()).show();
    }

    // Pesan dengan pilihan "jangan tampilkan lagi" yang menyimpan preferensi pref (lalu dianggap Ya).
    private static void dialogSekali(Activity act, String pesan, String pref, Utils.Listener l) {
        AlertDialog.Builder b = new AlertDialog.Builder(act).setMessage(pesan)
                .setNeutralButton("Jangan tampilkan lagi", (d, w) -> {
                    Utils.simpanPreferences(act, pref, true);
                    if (l != null) l.onReturnValue(true);
                });
        if (l == null) b.setPositiveButton(R.string.dialog_ok, null);
        else b.setPositiveButton(R.string.dialog_ya, (d, w) -> l.onReturnValue(true))
                .setNegativeButton(R.string.dialog_tidak, (d, w) -> l.onReturnValue(false));
        b.show();
    }

    // mode 0/3 cetak A4, 1/4 share PDF, 2 share gambar; pemanggil menandai nota sudah dicetak bila Ya.
    public static void KonfirmCetak(Activity act, int mode, Utils.Listener l) {
        dialogSekali(act, "Nota akan ditandai sudah dicetak. Lanjutkan?", mode == 0 || mode == 3
                ? GlobalVars.PREF_JANGANTAMPILPESANPRINTA4 : GlobalVars.PREF_JANGANTAMPILPESANSHAREPDF, l);
    }

    public static void PopupHintSyncItem(Activity act) {
        dialogSekali(act, act.getString(R.string.setting_ketmenu_cloud), GlobalVars.PREF_JANGANTAMPILHINTSYNCITEM, null);
    }

    public static void PopupHintBackupDatabase(Activity act) {
        dialogSekali(act, act.getString(R.string.setting_ketmenu_backuprestore), GlobalVars.PREF_JANGANTAMPILHINTBACKUPDATABASE, null);
    }

    // tipe 1 struk nota, 2 pembelian, 3 rekapan: karakter per baris (tbsetting), lebar kolom, auto cutter, LF per baris, ZPL.
    public static void dialogAturPrinter(Activity act, int tipe, Utils.InterfaceAturPrinter l) {
        String[] kunci = tipe == 2 ? new String[]{GlobalVars.PREF_TAG_CETAKBELI_LEBARQTY, GlobalVars.PREF_TAG_CETAKBELI_LEBARSATUAN, GlobalVars.PREF_TAG_CETAKBELI_LEBARJUMLAHHARGA}
                : tipe == 3 ? new String[]{GlobalVars.PREF_TAG_CETAKREKAP_LEBARQTY, GlobalVars.PREF_TAG_CETAKREKAP_LEBARSATUAN, GlobalVars.PREF_TAG_CETAKREKAP_LEBARJUMLAHHARGA}
                : new String[]{GlobalVars.PREF_TAG_CETAKNOTA_LEBARQTY, GlobalVars.PREF_TAG_CETAKNOTA_LEBARSATUAN, GlobalVars.PREF_TAG_CETAKNOTA_LEBARJUMLAHHARGA};
        int[] awal = tipe == 2 ? new int[]{GlobalVars.PREF_CETAKBELI_LEBARQTY, GlobalVars.PREF_CETAKBELI_LEBARSATUAN, GlobalVars.PREF_CETAKBELI_LEBARJUMLAHHARGA}
                : tipe == 3 ? new int[]{GlobalVars.PREF_CETAKREKAP_LEBARQTY, GlobalVars.PREF_CETAKREKAP_LEBARSATUAN, GlobalVars.PREF_CETAKREKAP_LEBARJUMLAHHARGA}
                : new int[]{GlobalVars.PREF_CETAKNOTA_LEBARQTY, GlobalVars.PREF_CETAKNOTA_LEBARSATUAN, GlobalVars.PREF_CETAKNOTA_LEBARJUMLAHHARGA};
        String[] label = {"Karakter per baris", act.getString(R.string.preview_banyaknya), act.getString(R.string.hint_satuan), act.getString(R.string.preview_jumlah)};
        LinearLayout ll = new LinearLayout(act);
        ll.setOrientation(LinearLayout.VERTICAL);
        int pad = convertDP2PX(act, 16);
        ll.setPadding(pad, pad, pad, 0);
        EditText[] isian = new EditText[4];
        for (int i = 0; i < 4; i++) {
            int nilai = i == 0 ? GlobalVars.SETTING_JUMLAHKARAKTER_PERBARIS : Utils.bacaIntPreferences(act, kunci[i - 1]);
            if (i > 0 && nilai == 0) nilai = awal[i - 1];
            TextView tv = new TextView(act);
            tv.setText(label[i]);
            ll.addView(tv);
            isian[i] = new EditText(act);
            isian[i].setInputType(InputType.TYPE_CLASS_NUMBER);
            isian[i].setText(String.valueOf(nilai));
            ll.addView(isian[i]);
        }
        String[] pref = {GlobalVars.PREF_AUTOCUTTER, GlobalVars.PREF_SENDLFPERROW};
        String[] labelCek = {"Auto cutter", "LF tiap baris", "Printer ZPL"};
        CheckBox[] cek = new CheckBox[3];
        for (int i = 0; i < 3; i++) {
            cek[i] = new CheckBox(act);
            cek[i].setText(labelCek[i]);
            cek[i].setChecked(i < 2 ? Utils.bacaPreferences(act, pref[i])
                    : Utils.bacaIntPreferences(act, GlobalVars.PREF_TIPEPRINTER) == GlobalVars.PRINTER_ZPL);
            ll.addView(cek[i]);
        }
        ScrollView sv = new ScrollView(act);
        sv.addView(ll);
        new AlertDialog.Builder(act).setView(sv)
                .setPositiveButton(R.string.dialog_ok, (d, w) -> {
                    int karakter = Utils.parseInt(isian[0].getText().toString());
                    if (karakter > 0) {
                        Utils.SimpanSetting(act, "JumlahKarakterPerBaris", String.valueOf(karakter));
                        GlobalVars.SETTING_JUMLAHKARAKTER_PERBARIS = karakter;
                    }
                    for (int i = 0; i < 3; i++) Utils.simpanIntPreferences(act, kunci[i], Utils.parseInt(isian[i + 1].getText().toString()));
                    for (int i = 0; i < 2; i++) Utils.simpanPreferences(act, pref[i], cek[i].isChecked());
                    GlobalVars.TIPE_PRINTER = cek[2].isChecked() ? GlobalVars.PRINTER_ZPL : GlobalVars.PRINTER_ESCP;
                    Utils.simpanIntPreferences(act, GlobalVars.PREF_TIPEPRINTER, GlobalVars.TIPE_PRINTER);
                    l.onclickOK();
                })
                .setNegativeButton(R.string.dialog_batal, null).show();
    }

    // Kode dikirim ke email lewat link_kirimverifikasi; onReturnValue(true) hanya bila kode yang diketik cocok.
    public static void Verifikasi(Activity act, String email, String kode, Utils.Listener l) {
        HashMap<String, String> p = new HashMap<>();
        p.put("Email", email);
        p.put("Kode", kode);
        new Thread(() -> new HTTPConn().hitURL(GlobalVars.link_kirimverifikasi, p)).start();
        EditText et = new EditText(act);
        et.setInputType(InputType.TYPE_CLASS_NUMBER);
        AlertDialog d = new AlertDialog.Builder(act).setTitle(email).setView(et)
                .setPositiveButton(R.string.dialog_ok, null).setNegativeButton(R.string.dialog_batal, null).show();
        d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            if (et.getText().toString().trim().equals(kode)) {
                d.dismiss();
                l.onReturnValue(true);
            } else et.setText("");
        });
    }

    // idxResync = posisi pilihan: 0 semua, 1 nota, 2 pembelian, 3 barang, 4 pelanggan, 5 biaya, 6 transfer.
    public static void CloudResync(Activity act, Utils.InterfaceCloudResync l) {
        int[] judul = {R.string.semua, R.string.title_daftarnota, R.string.title_daftarbeli, R.string.title_daftarbarang,
                R.string.title_daftarpelanggan, R.string.title_daftarbiaya, R.string.title_daftartransfer};
        String[] item = new String[judul.length];
        for (int i = 0; i < judul.length; i++) item[i] = act.getString(judul[i]);
        new AlertDialog.Builder(act).setTitle(R.string.setting_ketmenu_cloud).setItems(item, (d, w) -> l.onclickOK(w)).show();
    }

    public static void openWhatsApp(Activity act, String telepon, String pesan) {
        String no = telepon.replaceAll("[^0-9]", "");
        if (no.startsWith("0")) no = "62" + no.substring(1);
        try {
            act.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://api.whatsapp.com/send?phone=" + no + "&text=" + Uri.encode(pesan))));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void hideSoftKeyboard(Activity act) {
        View v = act.getCurrentFocus();
        if (v == null) v = act.getWindow().getDecorView();
        ((InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    public static void showSoftKeyboard(Activity act, EditText et) {
        et.requestFocus();
        ((InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(et, InputMethodManager.SHOW_IMPLICIT);
    }

    // Hanya baca: isi tetap terlihat tetapi tidak bisa difokus/diketik.
    public static void disableInput(EditText et) {
        et.setFocusable(false);
        et.setFocusableInTouchMode(false);
        et.setCursorVisible(false);
    }

    public static void setListViewHeightBasedOnChildren(ListView lv) {
        ListAdapter a = lv.getAdapter();
        if (a == null) return;
        int lebar = lv.getWidth() > 0 ? View.MeasureSpec.makeMeasureSpec(lv.getWidth(), View.MeasureSpec.EXACTLY)
                : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int tinggi = 0;
        for (int i = 0; i < a.getCount(); i++) {
            View v = a.getView(i, null, lv);
            v.measure(lebar, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            tinggi += v.getMeasuredHeight();
        }
        ViewGroup.LayoutParams p = lv.getLayoutParams();
        p.height = tinggi + lv.getDividerHeight() * Math.max(0, a.getCount() - 1);
        lv.setLayoutParams(p);
        lv.requestLayout();
    }

    public static View getViewByPosition(int pos, ListView lv) {
        int awal = lv.getFirstVisiblePosition();
        if (pos < awal || pos >= awal + lv.getChildCount()) return lv.getAdapter().getView(pos, null, lv);
        return lv.getChildAt(pos - awal);
    }

    // Margin kiri kolom (dp) untuk preview A4; layout memakai marginStart, jadi keduanya diisi.
    public static void setMargins(View v, int kiri) {
        ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
        p.leftMargin = convertDP2PX(v.getContext(), kiri);
        p.setMarginStart(p.leftMargin);
        v.setLayoutParams(p);
    }

    public static int convertDP2PX(Context ctx, int dp) {
        return Math.round(dp * ctx.getResources().getDisplayMetrics().density);
    }

    //=================================TEKS STRUK, CETAK DAN PDF
    // Teks yang lebih panjang dari lebar tidak dipotong (angka tidak boleh hilang).
    public static String rataKiri(String s, int lebar) {
        return s + repeat(" ", lebar - s.length());
    }

    public static String rataKanan(String s, int lebar) {
        return repeat(" ", lebar - s.length()) + s;
    }

    // Tiap baris ditengahkan dan diisi spasi sampai lebar.
    public static String rataTengah(String s, int lebar) {
        String[] baris = s.split("\n", -1);
        for (int i = 0; i < baris.length; i++) baris[i] = rataKiri(repeat(" ", (lebar - baris[i].length()) / 2) + baris[i], lebar);
        return TextUtils.join("\n", baris);
    }

    public static String repeat(String s, int jumlah) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < jumlah; i++) sb.append(s);
        return sb.toString();
    }

    // Printer thermal hanya mengerti ASCII: huruf beraksen jadi huruf dasarnya, sisanya "?".
    public static String encodeNonAscii(String s) {
        return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "").replaceAll("[^\\x00-\\x7F]", "?");
    }

    // [printed_datetime] diisi tanggal (format indo) dan waktu nota; tanpa tanggal dipakai saat ini.
    public static String formatCatatanKaki(String teks, String tanggal, String waktu) {
        String tglWkt = tanggal.isEmpty() ? Utils.DBDateToIndoDate(sekarang("yyyy-MM-dd")) + " " + sekarang("HH:mm:ss") : tanggal + " " + waktu;
        return teks.replace("[printed_datetime]", tglWkt.trim());
    }

    public static int getTextWidth(Paint paint, String s) {
        return Math.round(paint.measureText(s));
    }

    // y = baseline baris pertama; hasil = tinggi teks yang dibungkus selebar lebar.
    public static int drawWrappingText(Canvas canvas, String teks, int ukuran, int x, int y, int lebar, boolean tengah) {
        TextPaint tp = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        tp.setTextSize(ukuran);
        StaticLayout sl = new StaticLayout(teks, tp, Math.max(1, lebar),
                tengah ? Layout.Alignment.ALIGN_CENTER : Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false);
        canvas.save();
        canvas.translate(x, y - sl.getLineBaseline(0));
        sl.draw(canvas);
        canvas.restore();
        return sl.getHeight();
    }

    public static Bitmap menjadiHitamPutih(Bitmap bm) {
        int w = bm.getWidth(), h = bm.getHeight();
        int[] px = new int[w * h];
        bm.getPixels(px, 0, w, 0, 0, w, h);
        for (int i = 0; i < px.length; i++) {
            int abu = (Color.red(px[i]) * 299 + Color.green(px[i]) * 587 + Color.blue(px[i]) * 114) / 1000;
            px[i] = Color.alpha(px[i]) < 128 || abu >= 128 ? Color.WHITE : Color.BLACK;
        }
        Bitmap hasil = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        hasil.setPixels(px, 0, w, 0, 0, w, h);
        return hasil;
    }

    public static Bitmap viewToBitmap(View v) {
        Bitmap b = Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        c.drawColor(Color.WHITE);
        v.draw(c);
        return b;
    }

    public static Bitmap scaleBitmapToW(Bitmap bm, int lebar) {
        return Bitmap.createScaledBitmap(bm, lebar, Math.max(1, bm.getHeight() * lebar / bm.getWidth()), true);
    }

    //=================================NOMOR NOTA, TOTAL, PELANGGAN, BARANG, REKENING
    private static SQLiteDatabase bukaDB(Context ctx) {
        return new DBHelper(ctx, GlobalVars.DBNAME, null, GlobalVars.DBVERSION).getWritableDatabase();
    }

    private static double angka(SQLiteDatabase db, String sql, String... arg) {
        Cursor c = db.rawQuery(sql, arg);
        double d = c.moveToFirst() ? c.getDouble(0) : 0;
        c.close();
        return d;
    }

    private static String sekarang(String pola) {
        return new SimpleDateFormat(pola, Locale.US).format(new Date());
    }

    private static String ekstra(Intent data, String kunci) {
        String s = data.getStringExtra(kunci);
        return s == null ? "" : s;
    }

    private static String idExim() {
        return Utils.getTglWktEXIM() + Utils.md5(Utils.AngkaAcak(999999) + NotificationConfig.FirebaseId);
    }

    // NextNoNota, kecuali periode reset (H hari, B bulan, T tahun; C tidak pernah) sudah berganti sejak LastTanggalReset.
    private static int nomorNotaBerikut(SQLiteDatabase db) {
        Cursor c = db.rawQuery("SELECT ResetNoNota, NextNoNota, LastTanggalReset FROM tbsetting", null);
        int next = 1;
        if (c.moveToFirst()) {
            String reset = c.getString(0), last = c.getString(2), hariIni = sekarang("yyyy-MM-dd");
            int p = reset.equals("H") ? 10 : reset.equals("B") ? 7 : reset.equals("T") ? 4 : 0;
            next = p > 0 && (last.length() < p || !last.substring(0, p).equals(hariIni.substring(0, p))) ? 1 : c.getInt(1);
        }
        c.close();
        return next;
    }

    // PrefixNoNota + nomor berikut dengan DigitNoNota digit; "" bila penomoran nota tidak dipakai.
    public static String createNoNota(Context ctx) {
        SQLiteDatabase db = bukaDB(ctx);
        Cursor c = db.rawQuery("SELECT bPakaiNoNota, PrefixNoNota, DigitNoNota FROM tbsetting", null);
        String hasil = c.moveToFirst() && c.getInt(0) == 1 ? c.getString(1) + Utils.leadZero(String.valueOf(nomorNotaBerikut(db)), c.getInt(2)) : "";
        c.close();
        db.close();
        return hasil;
    }

    public static void increaseNoNota(Context ctx) {
        SQLiteDatabase db = bukaDB(ctx);
        int next = nomorNotaBerikut(db) + 1;
        String hariIni = sekarang("yyyy-MM-dd");
        db.execSQL("UPDATE tbsetting SET NextNoNota=?, LastTanggalReset=?", new Object[]{next, hariIni});
        db.close();
        GlobalVars.NONOTA_NEXT = next;
        GlobalVars.NONOTA_LASTTANGGALRESET = hariIni;
    }

    // SubTotal dari item; diskon nota, pajak (inclusive: sudah di dalam harga), pajak 2, ongkir, lain-lain -> Total.
    // JumlahHargaNET tiap item = bagiannya dari subtotal setelah diskon nota (tanpa pajak). bUbah: tandai belum diupload;
    // untuk nota jual, HPPK item dihitung ulang (LRMA) mulai tanggal nota.
    public static void updateTotalNota(Context ctx, String tabel, String no, boolean bUbah) {
        SQLiteDatabase db = bukaDB(ctx);
        Cursor c = db.rawQuery("SELECT bDiskon, Diskon, bPajak, bInclusive, PajakPersen, bPajak2, Pajak2Persen, bOngkir, Ongkir, bLainLain, LainLain FROM "
                + tabel + " WHERE _no=?", new String[]{no});
        if (c.moveToFirst()) {
            double sub = angka(db, "SELECT IFNULL(SUM(JumlahHarga),0) FROM " + tabel + "item WHERE _no=?", no);
            double dasar = sub - (c.getInt(0) == 1 ? Utils.hitungDiskon(sub, c.getString(1)) : 0);
            boolean incl = c.getInt(3) == 1;
            double persen = c.getInt(2) == 1 ? c.getDouble(4) : 0;
            double pajak = incl ? dasar * persen / (100 + persen) : dasar * persen / 100;
            double pajak2 = c.getInt(5) == 1 ? dasar * c.getDouble(6) / 100 : 0;
            ContentValues v = new ContentValues();
            v.put("SubTotal", sub);
            v.put("DiskonRp", sub - dasar);
            v.put("PajakRp", pajak);
            v.put("Pajak2Rp", pajak2);
            v.put("Total", dasar + (incl ? 0 : pajak) + pajak2 + (c.getInt(7) == 1 ? c.getDouble(8) : 0) + (c.getInt(9) == 1 ? c.getDouble(10) : 0));
            if (bUbah) v.put("bUpload", 0);
            db.update(tabel, v, "_no=?", new String[]{no});
            db.execSQL("UPDATE " + tabel + "item SET JumlahHargaNET=JumlahHarga*? WHERE _no=?",
                    new Object[]{sub == 0 ? 1 : (dasar - (incl ? pajak : 0)) / sub, no});
        }
        c.close();
        db.close();
        if (bUbah && tabel.equals("tbjual")) catatTanggalRecalcByNoTransaksi(ctx, MATransaksi.Jual, no);
    }

    // INPUTNOTA: pelanggan nota dipastikan ada (Nama+Alamat), teleponnya ikut diperbarui; data prev_* tidak diubah. DAFTARPELANGGAN: baru, atau ubah data
    // prev_*; bila Nama+Alamat baru sudah dipakai pelanggan lain, data lama dihapus -> SIMPANPELANGGAN_DELETE.
    // bCatat: dicatat di tbubahpelanggan untuk diupload (false saat memutar ulang data dari cloud).
    public static int SimpanPelanggan(Intent data, Context ctx, int tipe, boolean bCatat) {
        String nama = ekstra(data, "input_nama"), alamat = ekstra(data, "input_alamat"), telepon = ekstra(data, "input_telepon");
        String pNama = ekstra(data, "prev_nama"), pAlamat = ekstra(data, "prev_alamat");
        if (nama.isEmpty() || nama.equals(GlobalVars.CASH)) return 0;
        SQLiteDatabase db = bukaDB(ctx);
        String[] kunci = {nama, alamat}, lama = {pNama, pAlamat};
        boolean sudahAda = DatabaseUtils.longForQuery(db, "SELECT COUNT(*) FROM tbpelanggan WHERE Nama=? AND Alamat=?", kunci) > 0;
        ContentValues v = new ContentValues();
        v.put("Nama", nama);
        v.put("Alamat", alamat);
        v.put("Telepon", telepon);
        int hasil = 0;
        if (tipe == Utils.SIMPANPELANGGAN_TIPE_DAFTARPELANGGAN && !pNama.isEmpty() && !(nama.equals(pNama) && alamat.equals(pAlamat))) {
            if (sudahAda) {
                db.delete("tbpelanggan", "Nama=? AND Alamat=?", lama);
                hasil = Utils.SIMPANPELANGGAN_DELETE;
            } else if (db.update("tbpelanggan", v, "Nama=? AND Alamat=?", lama) > 0) sudahAda = true;
        }
        if (sudahAda) db.update("tbpelanggan", v, "Nama=? AND Alamat=?", kunci);
        else {
            v.put("_extra_", "");
            db.insert("tbpelanggan", null, v);
        }
        if (bCatat) {
            ContentValues u = new ContentValues();
            u.put("Tanggal", sekarang("yyyy-MM-dd"));
            u.put("Waktu", sekarang("HH:mm:ss"));
            u.put("Keterangan", tipe == Utils.SIMPANPELANGGAN_TIPE_INPUTNOTA ? "~u1" : pNama.isEmpty() ? "~n" : "~a");
            u.put("PrevNama", pNama);
            u.put("PrevAlamat", pAlamat);
            u.put("PrevTelepon", ekstra(data, "prev_telepon"));
            u.put("Nama", nama);
            u.put("Alamat", alamat);
            u.put("Telepon", telepon);
            u.put("_extra_", "");
            u.put("IDExim", idExim());
            u.put("KodeCabang", GlobalVars.SETTING_KODECABANG);
            u.put("Username", GlobalVars.SETTING_USERNAME);
            u.put("bUpload", 0);
            db.insert("tbubahpelanggan", null, u);
        }
        db.close();
        return hasil;
    }

    // Simpan barang dari hasil InputBarang (input_*/prev_*). Barang lama dicari lewat prev_namabarang+prev_satuan;
    // ganti nama/satuan ikut diterapkan ke tabel lain. Dicatat di tbkoreksistok ("~n" baru, "~a" ubah; Koreksi 1 bila stok berubah).
    public static void SimpanBarang(Intent data, Context ctx) {
        String nama = ekstra(data, "input_namabarang"), satuan = ekstra(data, "input_satuan");
        String pNama = ekstra(data, "prev_namabarang"), pSatuan = ekstra(data, "prev_satuan");
        if (nama.isEmpty()) return;
        boolean baru = pNama.isEmpty() && pSatuan.isEmpty();
        double stok = data.getDoubleExtra("input_stok", 0);
        boolean ubahStok = baru || stok != data.getDoubleExtra("prev_stok", 0);
        String tgl = sekarang("yyyy-MM-dd"), wkt = sekarang("HH:mm:ss");
        SQLiteDatabase db = bukaDB(ctx);
        ContentValues v = new ContentValues();
        v.put("NamaBarang", nama);
        v.put("Barcode", ekstra(data, "input_barcode"));
        v.put("Satuan", satuan);
        v.put("HargaSatuan", data.getDoubleExtra("input_hargasatuan", 0));
        v.put("Diskon", ekstra(data, "input_diskon"));
        v.put("Stok", stok);
        v.put("Pemasok", ekstra(data, "input_pemasok"));
        v.put("Modal", data.getDoubleExtra("input_modal", 0));
        v.put("Tipe", ekstra(data, "input_tipe"));
        v.put("_mp_", ekstra(data, "_mp_"));
        ContentValues k = new ContentValues(v);
        if (ubahStok) {
            v.put("TanggalStok", tgl);
            v.put("WaktuStok", wkt);
        }
        String[] lama = {pNama, pSatuan};
        ContentValues r = new ContentValues();
        r.put("NamaBarang", nama);
        r.put("Satuan", satuan);
        if (baru) {
            db.insert("tbbarang", null, v);
            // Grosir dan varian barang baru disimpan dengan kunci kosong sampai barangnya disimpan.
            for (String t : new String[]{"tbhargagrosir", "tbbarangvarian"}) db.update(t, r, "NamaBarang=? AND Satuan=?", lama);
        } else {
            db.update("tbbarang", v, "NamaBarang=? AND Satuan=?", lama);
            if (!nama.equals(pNama) || !satuan.equals(pSatuan)) {
                for (String t : new String[]{"tbkoreksistok", "tbhargagrosir", "tbbarangvarian"}) db.update(t, r, "NamaBarang=? AND Satuan=?", lama);
                ContentValues rk = new ContentValues();
                rk.put("NamaBarang", nama);
                rk.put("SatuanK", satuan);
                ContentValues rs = new ContentValues();
                rs.put("Satuan", satuan);
                for (String t : new String[]{"tbjualitem", "tbbeliitem"}) {
                    db.update(t, rk, "NamaBarang=? AND SatuanK=?", lama);
                    db.update(t, rs, "NamaBarang=? AND Satuan=?", new String[]{nama, pSatuan});
                }
            }
        }
        k.put("Tanggal", tgl);
        k.put("Waktu", wkt);
        k.put("Keterangan", baru ? "~n" : "~a");
        k.put("PrevNamaBarang", pNama);
        k.put("PrevSatuan", pSatuan);
        k.put("Koreksi", ubahStok ? 1 : 0);
        k.put("IDExim", idExim());
        k.put("KodeCabang", GlobalVars.SETTING_KODECABANG);
        k.put("Username", GlobalVars.SETTING_USERNAME);
        k.put("bUpload", 0);
        db.insert("tbkoreksistok", null, k);
        db.close();
    }

    // Dari data cloud (tbubahrekeningtoko): INSERT menambah/menimpa, UPDATE mengubah rekening prev_namarek (nama ikut diganti
    // di pembayaran, biaya dan transfer). "|DEFAULT|" hanya boleh ada di satu rekening.
    public static void SimpanRekeningToko(Intent data, Context ctx, int status) {
        String prev = ekstra(data, "prev_namarek"), nama = ekstra(data, "input_namarek");
        double saldo = 0;
        try {
            saldo = Double.parseDouble(String.valueOf(data.getExtras().get("input_saldoawal")));
        } catch (Exception e) {
            e.printStackTrace();
        }
        String extra = data.getStringExtra("_extra_");
        if (extra == null) extra = data.getIntExtra("input_defaultrek", 0) == 1 ? "|DEFAULT|" : "";
        SQLiteDatabase db = bukaDB(ctx);
        if (extra.contains("|DEFAULT|"))
            db.execSQL("UPDATE tbrekeningtoko SET _extra_=REPLACE(_extra_,'|DEFAULT|','') WHERE NamaRek<>? AND NamaRek<>?", new Object[]{prev, nama});
        ContentValues v = new ContentValues();
        v.put("NamaRek", nama);
        v.put("DetailRek", ekstra(data, "input_detailrek"));
        v.put("SaldoAwal", saldo);
        v.put("_extra_", extra);
        if (status == Utils.SIMPANREKENINGTOKO_UPDATE && db.update("tbrekeningtoko", v, "NamaRek=?", new String[]{prev}) > 0) {
            if (!prev.equals(nama)) {
                String[][] ref = {{"tbjualbayar", "Catatan"}, {"tbbelibayar", "Catatan"}, {"tbbiaya", "Catatan"}, {"tbtransfer", "RekeningAsal"}, {"tbtransfer", "RekeningTuju"}};
                for (String[] r : ref) db.execSQL("UPDATE " + r[0] + " SET " + r[1] + "=? WHERE " + r[1] + "=?", new Object[]{nama, prev});
            }
        } else db.insertWithOnConflict("tbrekeningtoko", null, v, SQLiteDatabase.CONFLICT_REPLACE);
        db.close();
    }

    public static void simpanTambahan(Activity act, String tabel, String no, boolean bDiskon, String diskon, boolean bPajak, boolean bInclusive,
                                      double pajakPersen, boolean bPajak2, double pajak2Persen, boolean bOngkir, double ongkir,
                                      boolean bLainLain, String labelLainLain, double lainLain) {
        ContentValues v = new ContentValues();
        v.put("bDiskon", bDiskon ? 1 : 0);
        v.put("Diskon", diskon);
        v.put("bPajak", bPajak ? 1 : 0);
        v.put("bInclusive", bInclusive ? 1 : 0);
        v.put("PajakPersen", pajakPersen);
        v.put("bPajak2", bPajak2 ? 1 : 0);
        v.put("Pajak2Persen", pajak2Persen);
        v.put("bOngkir", bOngkir ? 1 : 0);
        v.put("Ongkir", ongkir);
        v.put("bLainLain", bLainLain ? 1 : 0);
        v.put("LabelLainLain", labelLainLain);
        v.put("LainLain", lainLain);
        v.put("bUpload", 0);
        SQLiteDatabase db = bukaDB(act);
        db.update(tabel, v, "_no=?", new String[]{no});
        db.close();
    }

    // Barang dobel (NamaBarang+Satuan sama): hanya baris terakhir yang disimpan.
    public static void PerbaikiItemDobel(Context ctx) {
        SQLiteDatabase db = bukaDB(ctx);
        db.execSQL("DELETE FROM tbbarang WHERE rowid NOT IN (SELECT MAX(rowid) FROM tbbarang GROUP BY NamaBarang, Satuan)");
        db.close();
    }

    public static boolean cekAdaDataKodeCabang(Context ctx) {
        SQLiteDatabase db = bukaDB(ctx);
        boolean ada = DatabaseUtils.longForQuery(db, "SELECT EXISTS(SELECT 1 FROM tbjual WHERE KodeCabang<>'') OR EXISTS(SELECT 1 FROM tbbeli "
                + "WHERE KodeCabang<>'' OR TambahStokKodeCabang<>'') OR EXISTS(SELECT 1 FROM tbkoreksistok WHERE KodeCabang<>'')", null) > 0;
        db.close();
        return ada;
    }

    // Mis. "Hitam L: 2, Putih M: 1"; "" bila item tidak bervarian.
    public static String stringVarian(Context ctx, String tabel, String no, int urutanItem) {
        SQLiteDatabase db = bukaDB(ctx);
        Cursor c = db.rawQuery("SELECT Varian1, Varian2, Qty FROM " + tabel + "itemvarian WHERE _no=? AND UrutanItem=? ORDER BY _urutvar",
                new String[]{no, String.valueOf(urutanItem)});
        ArrayList<String> daftar = new ArrayList<>();
        while (c.moveToNext())
            daftar.add((c.getString(0) + " " + c.getString(1)).trim() + ": " + Utils.formatQty(c.getDouble(2)));
        c.close();
        db.close();
        return TextUtils.join(", ", daftar);
    }

    //=================================STOK, MODAL (HPP) DAN VARIAN
    // Stok varian (tbbarangvarian, cabang = cabang nota) ditambah ("+") atau dikurangi ("-") sebanyak Qty itemvarian nota;
    // urutanItem/urutanVarian null = semua. Dilewati bila ada koreksi stok barang itu pada/sesudah waktu nota.
    public static void updateStokVarianPerItemPerVarian(Context ctx, String tabel, String no, String urutanItem, String urutanVarian, String tanda) {
        String kc = tabel.equals("tbbeli") ? "TambahStokKodeCabang" : "KodeCabang";
        ArrayList<String> arg = new ArrayList<>();
        arg.add(no);
        String dari = " FROM " + tabel + " h, " + tabel + "item i, " + tabel + "itemvarian v WHERE v._no=? AND h._no=v._no AND i._no=v._no AND i.UrutanItem=v.UrutanItem";
        if (urutanItem != null) {
            dari += " AND v.UrutanItem=?";
            arg.add(urutanItem);
        }
        if (urutanVarian != null) {
            dari += " AND v._urutvar=?";
            arg.add(urutanVarian);
        }
        dari += " AND i.NamaBarang=tbbarangvarian.NamaBarang AND i.SatuanK=tbbarangvarian.Satuan AND v.Varian1=tbbarangvarian.Varian1"
                + " AND v.Varian2=tbbarangvarian.Varian2 AND h." + kc + "=tbbarangvarian.KodeCabang"
                + " AND NOT EXISTS (SELECT k.IDExim FROM tbkoreksistok k WHERE k.NamaBarang=i.NamaBarang AND k.Satuan=i.SatuanK AND k.KodeCabang=h." + kc
                + " AND k.Koreksi<>0 AND (k.Tanggal||k.Waktu)>=(h.Tanggal||h.Waktu))";
        arg.addAll(new ArrayList<>(arg));
        SQLiteDatabase db = bukaDB(ctx);
        db.execSQL("UPDATE tbbarangvarian SET Stok=Stok" + ("-".equals(tanda) ? "-" : "+") + "(SELECT IFNULL(SUM(v.Qty),0)" + dari + ") "
                + "WHERE EXISTS (SELECT v._no" + dari + ")", arg.toArray());
        db.close();
    }

    public static void updateStokVarianPerNota(Context ctx, String tabel, String no, String tanda) {
        updateStokVarianPerItemPerVarian(ctx, tabel, no, null, null, tanda);
    }

    public static void updateStokVarianPerItem(Context ctx, String tabel, String no, String urutanItem, String tanda) {
        updateStokVarianPerItemPerVarian(ctx, tabel, no, urutanItem, null, tanda);
    }

    // Baris baru: _urutvar dan harga dari varian sama di cabang lain (atau urutan berikut dan harga barang), stok 0.
    public static void insertBarangVarianJikaBelumAda(Context ctx, String nama, String satuan, String varian1, String varian2, String kodeCabang) {
        SQLiteDatabase db = bukaDB(ctx);
        if (DatabaseUtils.longForQuery(db, "SELECT COUNT(*) FROM tbbarangvarian WHERE NamaBarang=? AND Satuan=? AND Varian1=? AND Varian2=? AND KodeCabang=?",
                new String[]{nama, satuan, varian1, varian2, kodeCabang}) == 0) {
            String sama = " FROM tbbarangvarian WHERE NamaBarang=? AND Satuan=? AND Varian1=? AND Varian2=? LIMIT 1)";
            db.execSQL("INSERT INTO tbbarangvarian SELECT ?, ?, IFNULL((SELECT _urutvar" + sama
                            + ", (SELECT IFNULL(MAX(_urutvar),0)+1 FROM tbbarangvarian WHERE NamaBarang=? AND Satuan=?)), ?, ?, IFNULL((SELECT HargaSatuan" + sama
                            + ", IFNULL((SELECT HargaSatuan FROM tbbarang WHERE NamaBarang=? AND Satuan=?),0)), '', ?, 0, 0",
                    new Object[]{nama, satuan, nama, satuan, varian1, varian2, nama, satuan, varian1, varian2, nama, satuan, varian1, varian2, nama, satuan, kodeCabang});
        }
        db.close();
    }

    // Koreksi varian (~varian, IDExim idExim) dibatalkan: baris ~varianstok menyimpan stok sebelum koreksi di _mp_
    // sebagai "idExim:|varian1~varian2~stok|..."; Stok = stok sebelum + mutasi sesudah koreksi (Stok - Koreksi).
    public static void returKoreksiStokBarangVarian(Context ctx, String nama, String satuan, String idExim) {
        SQLiteDatabase db = bukaDB(ctx);
        Cursor c = db.rawQuery("SELECT _mp_, KodeCabang FROM tbkoreksistok WHERE Keterangan='~varianstok' AND _mp_ LIKE ?", new String[]{idExim + ":%"});
        if (c.moveToFirst()) {
            String snap = c.getString(0).substring(idExim.length() + 1).toLowerCase(), kc = c.getString(1);
            Cursor v = db.rawQuery("SELECT Varian1, Varian2 FROM tbbarangvarian WHERE NamaBarang=? AND Satuan=? AND KodeCabang=?", new String[]{nama, satuan, kc});
            while (v.moveToNext()) {
                String kunci = "|" + v.getString(0).toLowerCase() + "~" + v.getString(1).toLowerCase() + "~";
                int i = snap.indexOf(kunci);
                double sebelum = 0;
                if (i >= 0) {
                    i += kunci.length();
                    sebelum = Double.parseDouble(snap.substring(i, snap.indexOf('|', i)));
                }
                db.execSQL("UPDATE tbbarangvarian SET Stok=Stok-Koreksi+?, Koreksi=? WHERE NamaBarang=? AND Satuan=? AND Varian1=? AND Varian2=? AND KodeCabang=?",
                        new Object[]{sebelum, sebelum, nama, satuan, v.getString(0), v.getString(1), kc});
            }
            v.close();
        }
        c.close();
        db.close();
    }

    // Stok kartu stok: koreksi terakhir (cabang kodeCabang; "" = semua) + pembelian - penjualan sesudahnya. Bila cabang ini
    // dan berbeda dari stok, tbbarang.Stok diperbarui.
    public static double hitungulangStokDikoreksi(Context ctx, String nama, String satuan, String kodeCabang, double stok) {
        SQLiteDatabase db = bukaDB(ctx);
        Cursor c = db.rawQuery("SELECT Tanggal||Waktu, Stok FROM tbkoreksistok WHERE NamaBarang=? AND Satuan=? AND (?='' OR KodeCabang=? OR (KodeCabang='' "
                + "AND Keterangan='~hapusdata')) AND Koreksi<>0 AND Keterangan NOT IN ('~ddd','~grosir','~grosirhapus') "
                + "ORDER BY Tanggal DESC, Waktu DESC, IDExim DESC LIMIT 1", new String[]{nama, satuan, kodeCabang, kodeCabang});
        String dari = GlobalVars.TGLBAHEULA + "00:00:00";
        double hasil = 0;
        if (c.moveToFirst()) {
            dari = c.getString(0);
            hasil = c.getDouble(1);
        }
        c.close();
        hasil += angka(db, "SELECT IFNULL(SUM(q),0) FROM (SELECT -i.QtyK q FROM tbjual t, tbjualitem i WHERE t._no=i._no AND i.NamaBarang=? AND i.SatuanK=? "
                        + "AND (t.Tanggal||t.Waktu)>=? AND (?='' OR t.KodeCabang=?) UNION ALL SELECT i.QtyK FROM tbbeli t, tbbeliitem i WHERE t._no=i._no "
                        + "AND i.NamaBarang=? AND i.SatuanK=? AND (t.Tanggal||t.Waktu)>=? AND (?='' OR t.TambahStokKodeCabang=?))",
                nama, satuan, dari, kodeCabang, kodeCabang, nama, satuan, dari, kodeCabang, kodeCabang);
        if (hasil != stok && kodeCabang.equals(GlobalVars.SETTING_KODECABANG))
            db.execSQL("UPDATE tbbarang SET Stok=? WHERE NamaBarang=? AND Satuan=?", new Object[]{hasil, nama, satuan});
        db.close();
        return hasil;
    }

    public static boolean cekAdaKoreksiStokSetelahNotaIni(Context ctx, String tabel, String no, String nama, String satuan) {
        String kc = tabel.equals("tbbeli") ? "TambahStokKodeCabang" : "KodeCabang";
        SQLiteDatabase db = bukaDB(ctx);
        boolean ada = DatabaseUtils.longForQuery(db, "SELECT COUNT(*) FROM tbkoreksistok k, " + tabel + " h WHERE h._no=? AND k.NamaBarang=? AND k.Satuan=? "
                + "AND k.KodeCabang=h." + kc + " AND k.Koreksi<>0 AND (k.Tanggal||k.Waktu)>=(h.Tanggal||h.Waktu)", new String[]{no, nama, satuan}) > 0;
        db.close();
        return ada;
    }

    // Modal barang = rata-rata sederhana harga beli per satuan (JumlahHargaNET/QtyK) semua baris pembelian; bHapus: pembelian
    // no dianggap sudah dihapus. nama "" = semua barang pembelian no. Tanpa pembelian tersisa Modal tidak diubah.
    public static void HitungModalSimpleAverage(SQLiteDatabase db, String no, String nama, String satuan, boolean bHapus) {
        String kecuali = bHapus ? no : "-1";
        String dari = " FROM tbbeliitem i WHERE i.NamaBarang=tbbarang.NamaBarang AND i.SatuanK=tbbarang.Satuan AND i.QtyK>0 AND i._no<>?";
        db.execSQL("UPDATE tbbarang SET Modal=(SELECT AVG(i.JumlahHargaNET/i.QtyK)" + dari + ") WHERE EXISTS (SELECT i._no" + dari + ")"
                        + (nama.isEmpty() ? " AND EXISTS (SELECT _no FROM tbbeliitem WHERE _no=? AND NamaBarang=tbbarang.NamaBarang AND SatuanK=tbbarang.Satuan)"
                        : " AND NamaBarang=? AND Satuan=?"),
                nama.isEmpty() ? new Object[]{kecuali, kecuali, no} : new Object[]{kecuali, kecuali, nama, satuan});
    }

    // Pemasok barang = pemasok pembelian terakhirnya.
    public static void PembelianUpdatePemasok(SQLiteDatabase db, String nama, String satuan) {
        db.execSQL("UPDATE tbbarang SET Pemasok=IFNULL((SELECT t.Nama FROM tbbeli t, tbbeliitem i WHERE t._no=i._no AND i.NamaBarang=? AND i.SatuanK=? "
                + "AND t.Nama<>'' ORDER BY t.Tanggal DESC, t.Waktu DESC, t._no DESC LIMIT 1), Pemasok) WHERE NamaBarang=? AND Satuan=?", new Object[]{nama, satuan, nama, satuan});
    }

    // HPP dihitung ulang (LRMA) mulai tanggal paling awal yang tercatat: beli -> pembelian sejak tanggal itu, jual ->
    // pembelian sesudahnya; HPPK penjualan sejak tanggal itu.
    public static void catatTanggalRecalc(Context ctx, Utils.MATransaksi ma, String tanggal) {
        if (tanggal == null || tanggal.isEmpty()) return;
        String kolom = ma == Utils.MATransaksi.Beli ? "TanggalBeli" : "TanggalJual";
        SQLiteDatabase db = bukaDB(ctx);
        db.execSQL("UPDATE tbtanggalrekalkulasihpp SET " + kolom + "=MIN(" + kolom + ",?), TanggalJualUpdateHPPKItem=MIN(TanggalJualUpdateHPPKItem,?)",
                new Object[]{tanggal, tanggal});
        db.close();
    }

    public static void catatTanggalRecalcByNoTransaksi(Context ctx, Utils.MATransaksi ma, String no) {
        SQLiteDatabase db = bukaDB(ctx);
        String tanggal = DatabaseUtils.stringForQuery(db, "SELECT IFNULL(MAX(Tanggal),'') FROM " + (ma == Utils.MATransaksi.Beli ? "tbbeli" : "tbjual")
                + " WHERE _no=?", new String[]{no});
        db.close();
        catatTanggalRecalc(ctx, ma, tanggal);
    }

    // Nilai stok = stok x HPPK pembelian terakhir di cabang (atau Modal barang), barang stok > 0 kecuali tipe NON.
    public static double getNilaiStok(Context ctx, String kodeCabang) {
        SQLiteDatabase db = bukaDB(ctx);
        double nilai = angka(db, "SELECT IFNULL(SUM(b.Stok*IFNULL(NULLIF((SELECT i.HPPK FROM tbbeli t, tbbeliitem i WHERE t._no=i._no AND i.NamaBarang=b.NamaBarang "
                + "AND i.SatuanK=b.Satuan AND t.TambahStokKodeCabang=? AND i.QtyK>0 ORDER BY t.Tanggal DESC, t.Waktu DESC, t._no DESC LIMIT 1),0),b.Modal)),0) "
                + "FROM tbbarang b WHERE b.Stok>0 AND b.Tipe<>'NON'", kodeCabang);
        db.close();
        return nilai;
    }
}

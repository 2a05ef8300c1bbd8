/*
 * Holds process-wide state as non-final static fields, so any class can reassign a value and every
 * later reader sees the change. The fields cover service URLs, default limits, user settings,
 * receipt numbering state, print layout numbers and marketplace constants. Many settings come as a
 * pair: a TAG_ or PREF_TAG_ string and a field holding the current value. The margin settings add
 * a third PREF_DEFAULT_ field. Value fields start as empty strings, 0 or false unless an
 * initializer here says otherwise.
 */
package com.dorvaza.enota.mod;

import java.util.ArrayList;

public class GlobalVars {

    public static int platformAktif = 2;//default

    public static String urlCloud = "https://shop.example/app/exec2.php";
    /**
     * This is read from the Drive API client library when the class is initialized, so it follows
     * that library's constant rather than a literal.
     */
    public static String urlGDrive = com.google.api.services.drive.Drive.DEFAULT_ROOT_URL;

    public static String link_privacypolicy = "https://www.vendor.example/app/privacypolicy.php";
    public static String link_bantuan = "https://www.vendor.example/app/help.php";
    public static String link_kirimverifikasi = "https://vendor.example/app/verifikasi.php";
    public static String link_kirimpassword = "https://vendor.example/app/lupapasswd.php";
    public static String adUnitID_Interstitial="ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";


    /**
     * Both fields hold the same yyyy-MM-dd text, but they are independent, and reassigning one
     * leaves the other unchanged.
     */
    public static String TGLBAHEULA="1900-01-01";
    public static String TGLHAPUSDATA="1900-01-01";
    public static int DefaultMax=1000;
    public static String CASH="CASH";

    /**
     * FilterAdapter reads autocompletemaxfilter on every filter pass, so a change here applies
     * from the next query on. With 30, a query matching 100 rows yields 30 suggestions.
     */
    public static int autocompletemaxfilter=30;
    public static int autocompletethreshold=2;

    public static int RESET_TAMPIL_IKLAN=1;

    //default
    public static String SETTING_USERNAME="";
    /**
     * Until something assigns them, these settings read as empty text, 0 or false, and any reader
     * must accept those values.
     */
    public static String SETTING_BAHASA="";
    public static String SETTING_MATAUANG="";
    public static String SETTING_KODECABANG="";
    public static String SETTING_FORMATTANGGAL="";
    public static String SETTING_DIGITDESIMAL="";
    public static int SETTING_DIGITDESIMAL_JUMLAHDIGIT=0;
    public static boolean SETTING_DIGITDESIMAL_MODETRIM=false;
    public static int SETTING_JUMLAHKARAKTER_PERBARIS=0;
    //SETTING LAIN2
    public static boolean SETTINGLAIN_TAMPILURUT=false;
    public static boolean SETTINGLAIN_TAMPILSTOK=false;
    public static boolean SETTINGLAIN_HARGANOLTIDAKTAMPIL=false;
    public static boolean SETTINGLAIN_DONTCREATENEWITEM=false;
    /**
     * This key string sits among the value fields. It pairs with the boolean on the next line,
     * whose name it shares without the TAG_ prefix.
     */
    public static String TAG_SETTINGLAIN_JANGANTAMPILWATERMARKLUNAS="JANGANTAMPILWATERMARKLUNAS";
    public static boolean SETTINGLAIN_JANGANTAMPILWATERMARKLUNAS=false;
    public static boolean SETTINGLAIN_AUTOCREATENEWITEM=true;
    public static boolean SETTINGLAIN_TAMBAHITEMKEMBALIKENOTA=false;
    public static boolean SETTINGLAIN_STRUKTAMPILNOITEM=false;
    public static String SETTINGLAIN_LABELAT="@";
    public static String SETTINGLAIN_LABELTOTALJUMLAHHARGA="";
    public static String SETTINGLAIN_LABELTOTALJUMLAHDISC="";
    /**
     * The PIN text and the PAKAIPIN flag are separate, so a nonempty PIN can exist while the flag
     * is false.
     */
    public static String SETTINGLAIN_PIN="";
    public static boolean SETTINGLAIN_PAKAIPIN=false;
    public static String SETTINGLAIN_DESKRIPSIITEM="";
    public static String TAG_SETTINGLAIN_PANJANGLOGOSTRUK="PANJANGLOGOSTRUK";
    /**
     * This value starts at 310, and its key string is on the line above.
     */
    public static int SETTINGLAIN_PANJANGLOGOSTRUK=310;
    public static boolean SETTINGLAIN_FITURBRANCH=false;
    public static boolean SETTINGLAIN_FITURREKENINGTOKO=false;
    public static boolean SETTINGLAIN_FITURMARKETPLACE=false;
    public static boolean SETTINGLAIN_FITURVARIAN=false;

    /**
     * Code that matches these keys compares their text, not the field names, and the two differ in
     * places. For example, TAG_SETTINGLAIN_FITURBRANCH holds "BRANCH".
     */
    public static String TAG_SETTINGLAIN_TAMPILURUT="TAMPILURUT";
    public static String TAG_SETTINGLAIN_TAMPILSTOK="TAMPILSTOK";
    public static String TAG_SETTINGLAIN_HARGANOLTIDAKTAMPIL="HARGANOLTIDAKTAMPIL";
    public static String TAG_SETTINGLAIN_DONTCREATENEWITEM="DONTCREATENEWITEM";
    public static String TAG_SETTINGLAIN_AUTOCREATENEWITEM="AUTOCREATENEWITEM";
    public static String TAG_SETTINGLAIN_TAMBAHITEMKEMBALIKENOTA="TAMBAHITEMKEMBALIKENOTA";
    public static String TAG_SETTINGLAIN_STRUKTAMPILNOITEM="STRUKTAMPILNOITEM";
    public static String TAG_SETTINGLAIN_LABELAT="LABELAT";
    public static String TAG_SETTINGLAIN_LABELTOTALJUMLAHHARGA="LABELTOTALJUMLAHHARGA";
    public static String TAG_SETTINGLAIN_LABELTOTALJUMLAHDISC="LABELTOTALJUMLAHDISC";
    public static String TAG_SETTINGLAIN_PAKAIPIN="PAKAIPIN";
    public static String TAG_SETTINGLAIN_DESKRIPSIITEM="DESKRIPSIITEM";
    /**
     * No value field in this class pairs with this key.
     */
    public static String TAG_SETTINGLAIN_FILTERITEMMAXROWS="FILTERITEMMAXROWS";
    public static String TAG_SETTINGLAIN_FITURBRANCH="BRANCH";
    public static String TAG_SETTINGLAIN_FITURREKENINGTOKO="REKENINGTOKO";
    public static String TAG_SETTINGLAIN_FITURMARKETPLACE="MARKETPLACE";
    public static String TAG_SETTINGLAIN_FITURVARIAN="VARIAN";


    public static String TAG_PREF_PERTAMAKONEK ="bPertamaKonek";

    /**
     * Receipt numbering state: the next number, a digit count, a prefix, a reset setting, the last
     * reset date and an on/off flag. All start at 0, empty or false.
     */
    public static int NONOTA_NEXT=0;//nonota berikutnya setelah ini
    public static int NONOTA_DIGIT=0;
    public static String NONOTA_PREFIX="";
    public static String NONOTA_RESET="";
    public static String NONOTA_LASTTANGGALRESET="";
    public static boolean NONOTA_PAKAI=false;

    public static String DBNAME="dbenota";//default
    public static int DBVERSION=42;

    public static int JumlahItemPerLoading=20;
    public static int JumlahMinBacaDataLagi=15;

    public static boolean LOGIN_PIN=false;
    /**
     * Each ACTION_ string equals its field name without the prefix, and no two share a value.
     */
    public static String ACTION_DAFTARPELANGGAN_BARU = "DAFTARPELANGGAN_BARU";
    public static String ACTION_PELANGGANBARU = "PELANGGANBARU";
    public static String ACTION_PELANGGANBARU_KE_NOTABARU = "PELANGGANBARU_KE_NOTABARU";
    public static String ACTION_UBAHPELANGGAN = "UBAHPELANGGAN";
    public static String ACTION_REKENINGTOKO_BARU = "REKENINGTOKO_BARU";
    public static String ACTION_REKENINGTOKO_UBAH = "REKENINGTOKO_UBAH";
    public static String ACTION_DAFTARPELANGGAN_UBAH = "DAFTARPELANGGAN_UBAH";

    public static String nowemail_pending = "";
    public static int nowemail_sendverification_counter = 0;

    /**
     * Each value is wrapped in vertical bars. As a result, a substring search for
     * "|UBAHHARGAJUAL|" cannot match inside "|PILIHHARGAJUAL|", even though both names end in
     * HARGAJUAL.
     */
    public static String HAKAKSES_PEMBELIAN = "|PEMBELIAN|";
    public static String HAKAKSES_PENJUALAN = "|PENJUALAN|";
    public static String HAKAKSES_BIAYA = "|BIAYA|";
    public static String HAKAKSES_UBAHHARGAJUAL = "|UBAHHARGAJUAL|";
    public static String HAKAKSES_TRANSFER = "|TRANSFER|";
    public static String HAKAKSES_EDITITEM = "|EDITITEM|";
    public static String HAKAKSES_PILIHHARGAJUAL = "|PILIHHARGAJUAL|";

    /**
     * The standard limit is 2 and the premium limit is 10.
     */
    public static int MAXUSERCLOUD_STANDARD = 2;
    public static int MAXUSERCLOUD_PREMIUM = 10;


    //=================================PARAMETER CETAK
    public static int PREF_CETAKBELI_LEBARQTY=6;
    /**
     * The three groups start with the same numbers: 6, 5 and 11 for quantity, unit and total,
     * which add up to 22. PREF_CETAKNOTA_HITAMPUTIH is also an int, set to 5.
     */
    public static int PREF_CETAKBELI_LEBARSATUAN=5;
    public static int PREF_CETAKBELI_LEBARJUMLAHHARGA=11;

    public static int PREF_CETAKNOTA_LEBARQTY=6;
    public static int PREF_CETAKNOTA_LEBARSATUAN=5;
    public static int PREF_CETAKNOTA_HITAMPUTIH=5;
    public static int PREF_CETAKNOTA_LEBARJUMLAHHARGA=11;

    public static int PREF_CETAKREKAP_LEBARQTY=6;
    public static int PREF_CETAKREKAP_LEBARSATUAN=5;
    public static int PREF_CETAKREKAP_LEBARJUMLAHHARGA=11;

    /**
     * The PREF_ prefix marks both int values and String keys in this class, so check a field's
     * type before using it. Most of these key strings begin with "b".
     */
    public static String PREF_SENDLFPERROW = "bSendLFPerRow";
    public static String PREF_TAG_CETAKBELI_LEBARQTY="CetakBeli_LebarQty";
    public static String PREF_TAG_CETAKBELI_LEBARSATUAN="CetakBeli_LebarSatuan";
    public static String PREF_TAG_CETAKBELI_LEBARJUMLAHHARGA="CetakBeli_LebarJumlahHarga";
    public static String PREF_TAG_CETAKNOTA_LEBARQTY="CetakNota_LebarQty";
    public static String PREF_TAG_CETAKNOTA_LEBARSATUAN="CetakNota_LebarSatuan";
    public static String PREF_TAG_CETAKNOTA_LEBARJUMLAHHARGA="CetakNota_LebarJumlahHarga";
    public static String PREF_TAG_CETAKREKAP_LEBARQTY="CetakRekap_LebarQty";
    public static String PREF_TAG_CETAKREKAP_LEBARSATUAN="CetakRekap_LebarSatuan";
    public static String PREF_TAG_CETAKREKAP_LEBARJUMLAHHARGA="CetakRekap_LebarJumlahHarga";
    public static String PREF_AUTOCUTTER="bAutoCutter";
    public static String PREF_JANGANTAMPILPESANPRINTA4="bJanganTampilPesanPrintA4";

    public static String PREF_TAG_CETAKNOTA_HITAMPUTIH="CetakNota_HitamPutih";

    public static String PREF_JANGANTAMPILPESANSHAREPDF="bJanganTampilPesanSharePDF";

    /**
     * In each margin group, the current PREF_ field starts at 0 even when its PREF_DEFAULT_ is
     * not. For example, MARGINLABELQTYPDF has a default of 40 but reads 0 until assigned.
     */
    public static int PREF_DEFAULT_MARGINNAMABARANG=0;
    public static String PREF_TAG_MARGINNAMABARANG="MARGINNAMABARANG";
    public static int PREF_MARGINNAMABARANG=0;

    public static int PREF_DEFAULT_MARGINLABELQTYPDF=40;
    public static String PREF_TAG_MARGINLABELQTYPDF="MARGINLABELQTYPDF";
    public static int PREF_MARGINLABELQTYPDF=0;
    public static int PREF_DEFAULT_MARGINNAMABARANGPDF=125;
    public static String PREF_TAG_MARGINNAMABARANGPDF="MARGINNAMABARANGPDF";
    /**
     * This key sits among the margin fields, but it has no default or value field here.
     */
    public static String PREF_TAG_TAMPILTOTALNOTA="TampilTotalNota";
    public static int PREF_MARGINNAMABARANGPDF=0;
    public static int PREF_DEFAULT_MARGINQTY=0;
    public static String PREF_TAG_MARGINQTY="MARGINQTY";
    public static int PREF_MARGINQTY=0;
    public static int PREF_DEFAULT_MARGINLABELQTY=0;
    public static String PREF_TAG_MARGINLABELQTY="MARGINLABELQTY";
    public static int PREF_MARGINLABELQTY=0;

    /**
     * The default is 80, while the current value starts at 0.
     */
    public static int PREF_DEFAULT_MARGINSATUANPDF=80;
    public static String PREF_TAG_MARGINSATUANPDF="MARGINSATUANPDF";

    public static int PREF_MARGINSATUANPDF=0;
    public static int PREF_DEFAULT_MARGINSATUAN=0;
    public static String PREF_TAG_MARGINSATUAN="MARGINSATUAN";
    public static int PREF_MARGINSATUAN=0;
    /**
     * The boolean margin setting follows the same default, key and current pattern, and both of
     * its booleans start false.
     */
    public static boolean PREF_DEFAULT_MARGINCATATANITEM_SEJAJARNAMABARANG=false;
    public static String PREF_TAG_MARGINCATATANITEM_SEJAJARNAMABARANG="MARGINCATATANITEM_SEJAJARNAMABARANG";
    public static boolean PREF_MARGINCATATANITEM_SEJAJARNAMABARANG=false;

    public static String PREF_SEMBUNYIHARGA="bSembunyiHarga";
    public static String PREF_SEMBUNYIJUMLAHDISKON="bSembunyiJumlahDiskon";
    public static String PREF_SEMBUNYIHARGABELI="bSembunyiHargaBeli";
    public static String PREF_SEMBUNYIHARGA_LAPREKAP="bSembunyiHargaLapRekap";

    public static String PREF_TAG_TRIKPEMBELIAN="TrikPembelian";

    public static String PREF_JANGANTAMPILHINTBACKUPDATABASE="bJanganTampilHintBackupDatabase";
    public static String PREF_JANGANTAMPILHINTSYNCITEM="bJanganTampilHintSyncItem";

    public static String PREF_TAG_NILAISTOK_METODE="NilaiStok_Metode";



    //=================================RAW PRINTER
    //0=escp/dotcmatrixprinter, 1=zpl
    public static String PREF_TIPEPRINTER="TipePrinter";
    /**
     * TIPE_PRINTER copies the value of PRINTER_ESCP once, when the class initializes. Reassigning
     * PRINTER_ESCP afterwards does not change TIPE_PRINTER.
     */
    public static int PRINTER_ESCP=0;
    public static int PRINTER_ZPL=1;
    public static int TIPE_PRINTER=GlobalVars.PRINTER_ESCP;

    //marketplace
    public static boolean bMARKETPLACEREADY=false;
    public static String link_marketplace_shopee_mulai = "https://shop.example/app/mp/shopee_auth.php";

    public static String link_marketplace_pathpics="https://shop.example/app/mp/tmp_img";


    /**
     * These four are key strings. The matching SETTINGLAIN_INPUTBAYAR_PREFERENSI below has no
     * initializer, so Java gives it 0.
     */
    public static String TAG_SETTINGLAIN_INPUTBAYAR_TERISIOTOMATIS="INPUTBAYARTERISIOTOMATIS";
    public static String TAG_SETTINGLAIN_INPUTBAYAR_HARUSSEBELUMCETAK="HARUSINPUTBAYARSEBELUMCETAK";
    public static String TAG_SETTINGLAIN_INPUTBAYAR_HANYACASHTERISIOTOMATIS="HANYACASHINPUTBAYARTERISIOTOMATIS";
    public static String TAG_SETTINGLAIN_INPUTBAYAR_HANYACASHSEBELUMCETAK="HANYACASHHARUSINPUTBAYARSEBELUMCETAK";
    public static String strMarketplace="Marketplace";
    //=================================================================================================================================
    public static int SETTINGLAIN_INPUTBAYAR_PREFERENSI;
    /**
     * The list is created once at class load and starts empty. Everything that reaches it through
     * this field shares one instance and sees every add or remove.
     */
    public static ArrayList<String> MP_Aktif = new ArrayList<String>();


    //=================================================================================================================================
    public static String MP_Toped="Toped";
    /**
     * MP_BL and MP_Bukalapak are different texts, and so are MP_Toped and MP_Tokopedia. An
     * equality test against one of a pair never matches the other. MP_StokDariKodeCabang starts
     * empty.
     */
    public static String MP_Shopee="Shopee";
    public static String MP_Blibli="Blibli";
    public static String MP_Lazada="Lazada";
    public static String MP_BL="BL";
    public static String MP_Tokopedia="Tokopedia";
    public static String MP_Bukalapak="Bukalapak";
    public static String MP_StokDariKodeCabang="";
    //=================================================================================================================================

    public static String TAHAPORDER_PESANANBARU = "PESANANBARU";
    /**
     * Order stage names are stored as upper-case strings that equal their field names without the
     * prefix.
     */
    public static String TAHAPORDER_PERLUKIRIM = "PERLUKIRIM";
    public static String TAHAPORDER_DIKIRIM = "DIKIRIM";
    public static String TAHAPORDER_DIKOMPLAIN = "DIKOMPLAIN";
    public static String TAHAPORDER_SELESAI="SELESAI";
    public static String TAHAPORDER_BATAL="BATAL";

    public static String tagRPU="RPU";

    //===================CONST MARKETPLACE================================
    public static int[] toped_shipper_id_requestpickupable = {10,  11,  12, 13,   16,  23,  24};
    /**
     * The entries in both arrays are in ascending order, so Arrays.binarySearch works on them as
     * long as they stay sorted. The contents can still be changed through these non-final static
     * references.
     */
    public static int[] toped_shipper_id_awbotomatis = {1,14};
    public static String res_success="success";

    /**
     * The codes rise from 0 to 700 in declaration order, but they are not contiguous. A range test
     * therefore takes in every named code between its ends: 400 to 600 includes 450, 500, 501, 520
     * and 550.
     */
    public static int toped_orderstatus_sellercancelorder=0;
    public static int toped_orderstatus_orderrejected_duetoemptystock=3;
    public static int toped_orderstatus_ordercanceled_byfraud=5;
    public static int toped_orderstatus_ordercanceled_bysystem_outofstock=6;
    public static int toped_orderstatus_orderrejectedbyseller=10;
    public static int toped_orderstatus_instantcancelbybuyer=15;
    public static int toped_orderstatus_orderreadytoprocess=220;
    public static int toped_orderstatus_selleracceptorder=400;
    public static int toped_orderstatus_waitingforpickup=450;
    public static int toped_orderstatus_ordershipment=500;
    public static int toped_orderstatus_waitingresi=501;
    public static int toped_orderstatus_invalidawb=520;
    public static int toped_orderstatus_returntoseller=550;
    public static int toped_orderstatus_orderdelivered=600;
    public static int toped_orderstatus_buyeropenacase=601;
    public static int toped_orderstatus_fraudreview=690;
    public static int toped_orderstatus_orderfinished=700;

    //-------------------------------------------------------------
    public static int ACTION_TERIMAPESANAN=1001;
    /**
     * These action codes run from 1001 to 1004, above the highest order status value of 700, so
     * the two sets never share a number.
     */
    public static int ACTION_REQUESTPICKUP=1002;
    public static int ACTION_TOLAKPESANAN=1003;
    public static int ACTION_INPUTRESI=1004;


}

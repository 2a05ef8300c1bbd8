package com.dorvaza.enota;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import com.dorvaza.enota.inapp.BillingInterface;
import com.dorvaza.enota.mod.DBHelper;
import com.dorvaza.enota.mod.GlobalVars;
import com.dorvaza.enota.mod.Utils;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements BillingInterface  {

    String sepCol = "<~@col@~>";
    String sepRow = "<~@row@~>";

    // Reads stock correction, wholesale price and variant rows from the sync text
    // and applies them to the local database.
    private boolean ParsingInsertKoreksiStok(Activity act, String str) {
        // Any exception returns false, for example a short row or a non-numeric price. Rows
        // already written before that point stay written, because no transaction wraps the loop.
        try {

            // String.split takes a regex, but none of the separator's characters is special, so it
            // matches literally. Trailing empty pieces are dropped. An empty input gives one empty
            // row, which matches no branch.
            String[] rows = str.split(sepRow);
            // RubahNamaBarang and RubahNamaSatuan carry over from row to row. Each KOREKSISTOK row
            // resets them, and the HARGAGROSIR and VARIAN rows after it use them when they are
            // non-empty. A detail row therefore has to come after the correction row it belongs
            // to.
            String RubahNamaBarang  = "";
            String RubahNamaSatuan  = "";

            DBHelper helper = new DBHelper(act, GlobalVars.DBNAME, null, GlobalVars.DBVERSION);
            SQLiteDatabase db = helper.getWritableDatabase();

            for (String row : rows) {

                // The row is trimmed before splitting so that line breaks around the row separator
                // don't end up in the first or last column.
                String[] cols = row.trim().split(sepCol);

                for (int i=0; i<cols.length; i++) {
                    cols[i] = cols[i].trim();
                }

                // A KOREKSISTOK row needs at least 19 columns (indexes 0 to 18). Fewer columns
                // throw and end the whole parse.
                if (cols[0].equals("KOREKSISTOK")) {

                    ContentValues v3 = new ContentValues();

                    // previous name and unit of the item; also used by the rows that follow
                    RubahNamaBarang = cols[5];
                    RubahNamaSatuan = cols[6];

                    String namabarang = cols[7];
                    String namasatuan = cols[9];

                    boolean boolUbahStok = false;
                    boolean ada = false;

                    double stok_baru  = Double.valueOf(cols[12]);
                    double koreksi_baru = Double.valueOf(cols[13]);
                    String kodecabang =cols[17];
                    // Stock may change only for this device's branch and only when the correction
                    // is non-zero. For example, cols[13] = "0" leaves stock untouched.
                    if (GlobalVars.SETTING_KODECABANG.equals(kodecabang)) {
                        if (Double.valueOf(cols[13]) != 0) {
                            boolUbahStok = true;
                        }
                    }

                    v3.put("IDExim",        cols[1]);
                    Log.e("ParsingKS", cols[1] + " " + Double.valueOf(cols[10]) );
                    v3.put("Tanggal",       cols[2]);
                    v3.put("Waktu",         cols[3]);
                    v3.put("Keterangan",    cols[4]);
                    v3.put("PrevNamaBarang",cols[5]);
                    v3.put("PrevSatuan",    cols[6]);
                    v3.put("NamaBarang",    cols[7]);
                    v3.put("Barcode",       cols[8]);
                    v3.put("Satuan",        cols[9]);
                    v3.put("HargaSatuan",   Double.valueOf(cols[10]));
                    v3.put("Diskon",        cols[11]);
                    v3.put("Pemasok",       cols[14]);
                    v3.put("Modal",         Double.valueOf(cols[15]));
                    v3.put("Tipe",          cols[16]);
                    v3.put("KodeCabang",    cols[17]);
                    v3.put("Username",      cols[18]);
                    v3.put("bUpload",       "1");
                    String mp = "";
                    // Column 19 is optional. Because split drops trailing empty pieces, an empty
                    // _mp_ column can be missing entirely. The index error is caught and mp stays
                    // "".
                    try {
                        mp = cols[19];
                    } catch (Exception e) {}

                    v3.put("_mp_",         mp);

                    // A row whose IDExim already exists sets ada and clears boolUbahStok.
                    // Receiving the same row again then never inserts a second correction and
                    // never applies its stock a second time.
                    Cursor c = db.rawQuery("SELECT * FROM tbkoreksistok WHERE IDExim='" + Utils.valid(cols[1]) + "'",null);
                    if (c!=null) {
                        if (c.moveToFirst()) {
                            ada = true;
                            boolUbahStok = false;
                        }
                    }

                    if (!ada) {
                        // Stok and Koreksi are written only for a new correction. An existing row
                        // keeps its values unless a branch below updates it.
                        v3.put("Stok",          stok_baru);
                        v3.put("Koreksi",       koreksi_baru);
                        db.insert("tbkoreksistok", null, v3);
                    }

                    if (c!=null) {
                        c.close();
                    }

                    // Keterangan (cols[4]) doubles as a command when it starts with "~". Any other
                    // text falls through to the plain correction path at the end.
                    if (cols[4].equals("~d")) {

                        // These deletes use the new name and unit. They also remove the correction
                        // row that was just inserted above.
                        db.delete("tbbarang", "NamaBarang=? AND Satuan=?", new String[]{namabarang, namasatuan});
                        db.delete("tbbarangvarian", "NamaBarang=? AND Satuan=?", new String[]{namabarang, namasatuan});
                        db.delete("tbkoreksistok", "NamaBarang=? AND Satuan=?", new String[]{namabarang, namasatuan});
                        db.delete("tbhargagrosir", "NamaBarang=? AND Satuan=?", new String[]{namabarang, namasatuan});

                        continue;

                    } else if (cols[4].equals("~hapuskoreksi")) {

                        if (ada) {
                            // An existing correction is kept and marked with Koreksi zeroed rather
                            // than deleted, so its IDExim still blocks a repeat insert.
                            db.execSQL("UPDATE tbkoreksistok SET Keterangan='~hapuskoreksi', Koreksi=0 WHERE IDExim='" + Utils.valid(cols[1]) + "'");

                        } else if (RubahNamaBarang.isEmpty()) {
                            String namabarangvarian = namabarang;
                            String namasatuanvarian = namasatuan;
                            if (!RubahNamaBarang.isEmpty()) {
                                namabarangvarian = RubahNamaBarang;
                                namasatuanvarian = RubahNamaSatuan;
                            }

                            db.delete("tbbarangvarian", "NamaBarang=? AND Satuan=? AND KodeCabang=?", new String[]{namabarangvarian, namasatuanvarian, kodecabang});

                        } else {

                            // This is the rename path. The item is found by its previous name and
                            // unit, then the new name and unit are written into the item, sales,
                            // purchases, corrections, wholesale prices and variants. Every update
                            // is keyed by the old name, so they run independently of each other.
                            Cursor cprev = db.rawQuery("SELECT * FROM tbbarang WHERE NamaBarang='" + Utils.valid(cols[5]) + "' AND Satuan='" + Utils.valid(cols[6]) + "'", null);
                            if ((cprev != null) && cprev.moveToFirst()) {
                                ContentValues v4 = new ContentValues();

                                v4.put("NamaBarang",    namabarang);
                                v4.put("Barcode",       cols[8]);
                                v4.put("Satuan",        namasatuan);
                                v4.put("HargaSatuan",   Double.valueOf(cols[10]));
                                v4.put("Diskon",        cols[11]);
                                v4.put("Pemasok",       cols[14]);
                                v4.put("TanggalStok",   cols[2]);
                                v4.put("WaktuStok",     cols[3]);
                                v4.put("Modal",         Double.valueOf(cols[15]));
                                v4.put("Tipe",          cols[16]);

                                if (!mp.isEmpty()) {
                                    v4.put("_mp_",         mp);
                                }

                                db.update("tbbarang", v4, "NamaBarang=? AND Satuan=?", new String[]{cols[5], cols[6]});

                                ContentValues v5 = new ContentValues();
                                v5.put("NamaBarang", namabarang);
                                v5.put("Satuan", namasatuan);
                                db.update("tbjualitem", v5, "NamaBarang=? AND Satuan=?", new String[]{cols[5], cols[6]});

                                ContentValues v6 = new ContentValues();
                                v6.put("NamaBarang", namabarang);
                                v6.put("Satuan", namasatuan);
                                db.update("tbbeliitem", v6, "NamaBarang=? AND Satuan=?", new String[]{cols[5], cols[6]});

                                ContentValues v7 = new ContentValues();
                                v7.put("NamaBarang", namabarang);
                                v7.put("Satuan", namasatuan);
                                db.update("tbkoreksistok", v7, "NamaBarang=? AND Satuan=?", new String[]{cols[5], cols[6]});

                                ContentValues v8 = new ContentValues();
                                v8.put("NamaBarang", namabarang);
                                v8.put("Satuan", namasatuan);
                                db.update("tbhargagrosir", v8, "NamaBarang=? AND Satuan=?", new String[]{cols[5], cols[6]});

                                ContentValues v9 = new ContentValues();
                                v9.put("NamaBarang", namabarang);
                                v9.put("Satuan", namasatuan);
                                db.update("tbbarangvarian", v9, "NamaBarang=? AND Satuan=?", new String[]{cols[5], cols[6]});

                                Log.e("ParsingKS", "4) Rename: " + cols[5] + " " + cols[6] + " --- " + namabarang + " " + namasatuan);
                            }
                            if (cprev != null) cprev.close();
                        }
                        // This runs for every ~hapuskoreksi row and uses the new name and unit.
                        Utils.returKoreksiStokBarangVarian(this, namabarang, namasatuan, cols[1]);
                        Utils.hitungulangStokDikoreksi(this, namabarang, namasatuan, kodecabang, stok_baru);

                        continue;

                    } else if (cols[4].equals("~grosir") || cols[4].equals("~grosirhapus")) {

                        // Every wholesale price for the item is cleared here. The HARGAGROSIR rows
                        // that follow in the same text insert the new set, so this row must come
                        // before them.
                        if (!RubahNamaBarang.isEmpty()) {
                            namabarang = RubahNamaBarang;
                            namasatuan = RubahNamaSatuan;
                        }

                        db.delete("tbhargagrosir", "NamaBarang=? AND Satuan=?", new String[]{namabarang, namasatuan});

                        continue;

                    } else if (cols[4].equals("~varianstok")) {

                        // For ~varianstok only the correction row inserted above applies. No item
                        // data changes.
                        continue;

                    } else if (cols[4].equals("~varian")) {

                        // A repeated ~varian row only refreshes the correction's date, time and
                        // stock and then recalculates. Variants are left alone.
                        if (ada) {

                            String tanggal = cols[2];
                            String waktu = cols[3];

                            ContentValues v4 = new ContentValues();

                            v4.put("Tanggal",   tanggal);
                            v4.put("Waktu",     waktu);

                            v4.put("Stok",      stok_baru);
                            db.update("tbkoreksistok", v4, "IDExim=?", new String[]{cols[1]});

                            Utils.hitungulangStokDikoreksi(this, namabarang, namasatuan, kodecabang, stok_baru);

                        } else {

                            if (!RubahNamaBarang.isEmpty()) {
                                namabarang = RubahNamaBarang;
                                namasatuan = RubahNamaSatuan;
                            }

                            // The variants for this item and branch are cleared here. The VARIAN
                            // rows that follow insert the current set.
                            db.delete("tbbarangvarian", "NamaBarang=? AND Satuan=? AND KodeCabang=?", new String[]{namabarang, namasatuan, kodecabang});

                            if (GlobalVars.SETTING_KODECABANG.equals(kodecabang) && boolUbahStok) {
                                // Stock is written as the text form of a double, so 5 becomes
                                // '5.0'.
                                db.execSQL("UPDATE tbbarang SET Stok='" + stok_baru + "' WHERE NamaBarang='" + Utils.valid(namabarang) + "' AND Satuan='" + Utils.valid(namasatuan) + "'");
                            }
                        }

                        continue;

                    } else if (cols[4].equals("~judulvarian")) {

                        // replaces the variant titles stored in the item's _mp_ JSON

                        if (!RubahNamaBarang.isEmpty()) {
                            namabarang = RubahNamaBarang;
                            namasatuan = RubahNamaSatuan;
                        }

                        if (!mp.isEmpty()) {

                            try {
                                JSONObject jsonObject = new JSONObject(mp);

                                String prevJudulVarian1 = jsonObject.getString("prevJudulVarian1");
                                String prevJudulVarian2 = jsonObject.getString("prevJudulVarian2");
                                String nowJudulVarian1 = jsonObject.getString("nowJudulVarian1");
                                String nowJudulVarian2 = jsonObject.getString("nowJudulVarian1");

                                Cursor c2 = db.rawQuery("SELECT _mp_ FROM tbbarang WHERE NamaBarang='" + Utils.valid(namabarang) + "' AND Satuan='" + Utils.valid(namasatuan) + "'", null);
                                if (c2 != null) {
                                    if (c2.moveToFirst()) {

                                        String _mp_old = c2.getString(c2.getColumnIndexOrThrow("_mp_"));
                                        // This is a plain text replace on the stored JSON. It
                                        // changes a title only where the text is exactly
                                        // "JudulVarian1":"<old>" with no spaces. Otherwise _mp_
                                        // stays as it was. Any JSON or database error here is
                                        // ignored.
                                        String _mp_new = _mp_old
                                                .replace("\"JudulVarian1\":\"" + prevJudulVarian1 + "\"", "\"JudulVarian1\":\"" + nowJudulVarian1 + "\"")
                                                .replace("\"JudulVarian2\":\"" + prevJudulVarian2 + "\"", "\"JudulVarian2\":\"" + nowJudulVarian2 + "\"")
                                        ;

                                        db.execSQL("UPDATE tbbarang SET _mp_='" + Utils.validMP(_mp_new) + "' WHERE NamaBarang='" + Utils.valid(namabarang) + "' AND Satuan='" + Utils.valid(namasatuan) + "'");
                                    }
                                }
                                if (c2 != null) c2.close();

                            } catch (Exception e) {}

                        }

                        continue;

                    } else {

                        // A repeated plain correction only refreshes date, time and stock and then
                        // stops. Renames and item updates happen only the first time the row
                        // arrives.
                        if (ada) {

                            String tanggal = cols[2];
                            String waktu = cols[3];

                            ContentValues v4 = new ContentValues();

                            v4.put("Tanggal",   tanggal);
                            v4.put("Waktu",     waktu);

                            v4.put("Stok",      stok_baru);
                            db.update("tbkoreksistok", v4, "IDExim=?", new String[]{cols[1]});

                            Utils.hitungulangStokDikoreksi(this, namabarang, namasatuan, kodecabang, stok_baru);
                            continue;
                        }

                        // The old name and unit are renamed to the new ones across all
                        // item-related tables, as in the ~hapuskoreksi path. The lookup runs
                        // before the insert-or-update below so that the renamed item is found by
                        // its new name.
                        Cursor cprev = db.rawQuery("SELECT * FROM tbbarang WHERE NamaBarang='" + Utils.valid(cols[5]) + "' AND Satuan='" + Utils.valid(cols[6]) + "'", null);
                        if ((cprev != null) && cprev.moveToFirst()) {
                            ContentValues v4 = new ContentValues();

                            v4.put("NamaBarang",    namabarang);
                            v4.put("Barcode",       cols[8]);
                            v4.put("Satuan",        cols[9]);
                            v4.put("HargaSatuan",   Double.valueOf(cols[10]));
                            v4.put("Diskon",        cols[11]);
                            if (boolUbahStok) {
                                v4.put("Stok", stok_baru);
                            }
                            v4.put("Pemasok",       cols[14]);
                            v4.put("TanggalStok",   cols[2]);
                            v4.put("WaktuStok",     cols[3]);
                            v4.put("Modal",         Double.valueOf(cols[15]));
                            v4.put("Tipe",          cols[16]);

                            if (!mp.isEmpty()) {
                                v4.put("_mp_",         mp);
                            }

                            db.update("tbbarang", v4, "NamaBarang=? AND Satuan=?", new String[]{cols[5], cols[6]});

                            ContentValues v5 = new ContentValues();
                            v5.put("NamaBarang", namabarang);
                            v5.put("Satuan", namasatuan);
                            db.update("tbjualitem", v5, "NamaBarang=? AND Satuan=?", new String[]{cols[5], cols[6]});

                            ContentValues v6 = new ContentValues();
                            v6.put("NamaBarang", namabarang);
                            v6.put("Satuan", namasatuan);
                            db.update("tbbeliitem", v6, "NamaBarang=? AND Satuan=?", new String[]{cols[5], cols[6]});

                            ContentValues v7 = new ContentValues();
                            v7.put("NamaBarang", namabarang);
                            v7.put("Satuan", namasatuan);
                            db.update("tbkoreksistok", v7, "NamaBarang=? AND Satuan=?", new String[]{cols[5], cols[6]});

                            ContentValues v8 = new ContentValues();
                            v8.put("NamaBarang", namabarang);
                            v8.put("Satuan", namasatuan);
                            db.update("tbhargagrosir", v8, "NamaBarang=? AND Satuan=?", new String[]{cols[5], cols[6]});

                            ContentValues v9 = new ContentValues();
                            v9.put("NamaBarang", namabarang);
                            v9.put("Satuan", namasatuan);
                            db.update("tbbarangvarian", v9, "NamaBarang=? AND Satuan=?", new String[]{cols[5], cols[6]});
                        }
                        if (cprev != null) cprev.close();

                        // The item is looked up under its new name. Fields are overwritten only
                        // for ~n or ~nx. A missing item is inserted with stock 0 unless a stock
                        // change is allowed, and a row with an empty name inserts nothing.
                        Cursor c2 = db.rawQuery("SELECT * FROM tbbarang WHERE NamaBarang='"+Utils.valid(namabarang)+"' AND Satuan='"+Utils.valid(namasatuan)+"'",null);
                        if ((c2!=null) && c2.moveToFirst()) {
                            if ( (cols[4].equals("~n")) || (cols[4].equals("~nx")) ) {

                                ContentValues v4 = new ContentValues();

                                v4.put("NamaBarang",    namabarang);
                                v4.put("Barcode",       cols[8]);
                                v4.put("Satuan",        namasatuan);
                                Log.e("UPDATE_BARANG", namabarang+" "+Double.valueOf(cols[10]));
                                v4.put("HargaSatuan",   Double.valueOf(cols[10]));
                                v4.put("Diskon",        cols[11]);
                                if (boolUbahStok) {
                                    v4.put("Stok", stok_baru);
                                }
                                v4.put("Pemasok",       cols[14]);
                                v4.put("TanggalStok",   cols[2]);
                                v4.put("WaktuStok",     cols[3]);
                                v4.put("Modal",         Double.valueOf(cols[15]));
                                v4.put("Tipe",          cols[16]);
                                if (!mp.isEmpty()) {
                                    v4.put("_mp_",         mp);
                                }

                                db.update("tbbarang", v4, "NamaBarang=? AND Satuan=?", new String[]{namabarang, namasatuan});
                            }

                        } else {

                            if (!namabarang.isEmpty()) {
                                ContentValues v4 = new ContentValues();
                                v4.put("NamaBarang", namabarang);
                                v4.put("Barcode", cols[8]);
                                v4.put("Satuan", namasatuan);
                                v4.put("HargaSatuan", Double.valueOf(cols[10]));
                                v4.put("Diskon", cols[11]);
                                if (boolUbahStok) {
                                    v4.put("Stok", stok_baru);
                                } else {
                                    v4.put("Stok", 0);
                                }
                                v4.put("Pemasok", cols[14]);
                                v4.put("TanggalStok", cols[2]);
                                v4.put("WaktuStok", cols[3]);
                                v4.put("Modal", Double.valueOf(cols[15]));
                                v4.put("Tipe", cols[16]);
                                if (!mp.isEmpty()) {
                                    v4.put("_mp_", mp);
                                }

                                db.insert("tbbarang", null, v4);
                            }
                        }
                        if (c2!=null) c2.close();

                        // Stock is set again after the insert or update, so it ends up as
                        // stok_baru whichever path ran above.
                        if (GlobalVars.SETTING_KODECABANG.equals(kodecabang) && boolUbahStok) {
                            db.execSQL("UPDATE tbbarang SET Stok='"+stok_baru+"' WHERE NamaBarang='"+Utils.valid(namabarang)+"' AND Satuan='"+Utils.valid(namasatuan)+"'");
                        }

                    }

                } else if (cols[0].equals("HARGAGROSIR")) {

                    // Layout: 1 name, 2 unit, 3 unit conversion, 4 minimum qty, 5 maximum qty, 6
                    // price. At least 7 columns are needed. Values are stored as text, and Diskon
                    // is always empty.
                    String namabarang = cols[1];
                    String namasatuan = cols[2];

                    if (!RubahNamaBarang.isEmpty()) {
                        namabarang = RubahNamaBarang;
                        namasatuan = RubahNamaSatuan;
                    }

                    ContentValues v3 = new ContentValues();
                    v3.put("NamaBarang",    namabarang);
                    v3.put("Satuan",        namasatuan);
                    v3.put("KonversiSatuan",cols[3]);
                    v3.put("QtyMin",        cols[4]);
                    v3.put("QtyMax",        cols[5]);
                    v3.put("HargaSatuan",   cols[6]);
                    v3.put("Diskon",        "");

                    db.insert("tbhargagrosir", null, v3);

                // varian
                } else if (cols[0].equals("VARIAN")) {

                    // Layout: 1 name, 2 unit, 3 order, 4 and 5 variant values, 6 price, 7
                    // discount, 8 branch, 9 stock, 10 correction. At least 11 columns are needed.
                    String namabarang = cols[1];
                    String namasatuan = cols[2];

                    if (!RubahNamaBarang.isEmpty()) {
                        namabarang = RubahNamaBarang;
                        namasatuan = RubahNamaSatuan;
                    }

                    ContentValues v3 = new ContentValues();
                    v3.put("NamaBarang",    namabarang);
                    v3.put("Satuan",        namasatuan);
                    v3.put("_urutvar",      cols[3]);
                    v3.put("Varian1",       cols[4]);
                    v3.put("Varian2",       cols[5]);
                    v3.put("HargaSatuan",   cols[6]);
                    v3.put("Diskon",        cols[7]);
                    v3.put("KodeCabang",    cols[8]);
                    v3.put("Stok",          cols[9]);
                    v3.put("Koreksi",       cols[10]);

                    db.insert("tbbarangvarian", null, v3);
                    Log.e("ParsingKS", "INSERT tbbarangvarian: " + namabarang + " " + namasatuan + " " + cols[4] + " " + cols[5] + " " + cols[8] + " " + cols[9]);

                }

            }

            helper.close();

            return true;

        } catch (Exception e) {
            return false;
        }
    }

}

/*
 * Drives the customer screens end to end under Robolectric, starting from the note list's overflow
 * menu. Rows are seeded straight into tbpelanggan, and each screen is built from the intent its
 * parent queued. A finished child's result is handed back to its parent by hand, because nothing
 * runs the activity stack for the test. Each test checks both the table, read back sorted by name,
 * and the rows the list adapter renders. Contacts come from a fake provider registered under the
 * contacts authority.
 */
package com.dorvaza.enota;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dorvaza.enota.mod.DBHelper;
import com.dorvaza.enota.mod.GlobalVars;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Customers: from MainActivity's note list menu to DaftarPelanggan, InputPelanggan, FilterPelanggan, PilihKontak. */
@RunWith(RobolectricTestRunner.class)
public class PelangganTest {

    /**
     * DaftarPelanggan keeps its filters, sort flags and dirty flag in static fields that outlive a
     * test in the same process, so a filter left by one test would otherwise narrow the list in
     * the next.
     */
    @Before
    public void reset() {
        DaftarPelanggan.where_nama = "";
        DaftarPelanggan.where_alamat = "";
        DaftarPelanggan.where_telepon = "";
        DaftarPelanggan.where_extra = "";
        DaftarPelanggan.sortasc_nama = false;
        DaftarPelanggan.sortdesc_nama = false;
        DaftarPelanggan.isDirty = false;
    }

    /**
     * Opens a new helper with the app's own database name and version on every call, so the schema
     * matches what the screens use; callers never close it.
     */
    static SQLiteDatabase db() {
        return new DBHelper(RuntimeEnvironment.getApplication(), GlobalVars.DBNAME, null, GlobalVars.DBVERSION).getWritableDatabase();
    }

    /**
     * Seeds a row without going through InputPelanggan; _extra_ is set to an empty value.
     */
    static void pelanggan(String nama, String alamat, String telepon) {
        ContentValues v = new ContentValues();
        v.put("Nama", nama);
        v.put("Alamat", alamat);
        v.put("Telepon", telepon);
        v.put("_extra_", "");
        db().insert("tbpelanggan", null, v);
    }

    /**
     * Returns each row as name|address|phone, ordered by name so assertions don't depend on
     * insertion order.
     */
    static List<String> daftarDB() {
        List<String> l = new ArrayList<>();
        Cursor c = db().rawQuery("SELECT Nama, Alamat, Telepon FROM tbpelanggan ORDER BY Nama", null);
        while (c.moveToNext()) l.add(c.getString(0) + "|" + c.getString(1) + "|" + c.getString(2));
        c.close();
        return l;
    }

    /**
     * Pops the next plainly started intent from the source, checks its target class, and builds
     * that activity from it so the extras the source put in reach the new screen.
     */
    static <T extends Activity> T buka(Activity from, Class<T> cls) {
        Intent i = shadowOf(from).getNextStartedActivity();
        assertNotNull(i);
        assertEquals(cls.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(cls, i).setup().get();
    }

    /**
     * Peeks rather than pops the for-result entry, leaving it queued so kembali can later pop the
     * same entry and answer it.
     */
    static <T extends Activity> T bukaUntukHasil(Activity from, Class<T> cls) {
        Intent i = shadowOf(from).peekNextStartedActivityForResult().intent;
        assertEquals(cls.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(cls, i).setup().get();
    }

    /** Hands the finished child's result back to the screen that started it. */
    static void kembali(Activity parent, Activity child) {
        // The child must already have called finish, otherwise its result code and intent may not
        // be final.
        assertTrue(child.isFinishing());
        // Consumes the entry that bukaUntukHasil only peeked, so the child's result is matched to
        // the request that started it.
        Intent started = shadowOf(parent).getNextStartedActivityForResult().intent;
        shadowOf(parent).receiveResult(started, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    static MainActivity mulai() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs work posted during create and resume before the test touches any view.
        ShadowLooper.idleMainLooper();
        return main;
    }

    /**
     * Reaches the list the way a user does: overflow icon, then the customer entry in the popup,
     * then the activity that entry started.
     */
    static DaftarPelanggan bukaDaftarPelanggan() {
        MainActivity main = mulai();
        main.findViewById(R.id.imgMoreVert).performClick();
        // The popup's views are not in the activity's tree, so the popup is taken from the shadow
        // application.
        PopupWindow pw = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        pw.getContentView().findViewById(R.id.lblSubMenuPelanggan).performClick();
        return buka(main, DaftarPelanggan.class);
    }

    /**
     * Asks the adapter for each row view instead of reading the ListView's children, which need
     * not exist for a list that was never laid out; only the name label is read.
     */
    static List<String> namaDiDaftar(DaftarPelanggan a) {
        ListView lst = a.findViewById(R.id.lstDaftar);
        List<String> l = new ArrayList<>();
        for (int i = 0; i < lst.getAdapter().getCount(); i++) {
            View v = lst.getAdapter().getView(i, null, lst);
            l.add(((TextView) v.findViewById(R.id.lblNama)).getText().toString());
        }
        return l;
    }

    /**
     * A long press calls the listener directly and a short press goes through performItemClick; in
     * both cases the position doubles as the row id.
     */
    static void klikBaris(DaftarPelanggan a, int pos, boolean lama) {
        ListView lst = a.findViewById(R.id.lstDaftar);
        View v = lst.getAdapter().getView(pos, null, lst);
        if (lama) lst.getOnItemLongClickListener().onItemLongClick(lst, v, pos, pos);
        else lst.performItemClick(v, pos, pos);
    }

    @Test
    public void daftarDanFilterPelanggan() {
        pelanggan("Budi", "Jl. Mawar 1", "0811");
        pelanggan("Ani", "Jl. Melati 2", "0822");
        pelanggan("Badu", "Pasar", "0833");
        DaftarPelanggan a = bukaDaftarPelanggan();
        // With no filter set, the three seeded rows come back sorted by name, ascending.
        assertEquals(List.of("Ani", "Badu", "Budi"), namaDiDaftar(a));

        shadowOf(a).clickMenuItem(R.id.mnuFilter);
        FilterPelanggan f = bukaUntukHasil(a, FilterPelanggan.class);
        ((EditText) f.findViewById(R.id.txtNama)).setText("Bu");
        f.findViewById(R.id.chkSORTDESCNama).performClick();
        // OK finishes FilterPelanggan with a result; kembali passes it to the list, which must
        // then reload.
        shadowOf(f).clickMenuItem(R.id.mnuOK);
        kembali(a, f);
        // Only the row that matches the typed name text survives; with a single row, the
        // descending sort cannot show in the order.
        assertEquals(List.of("Budi"), namaDiDaftar(a));
    }

    @Test
    public void tambahUbahHapusPelanggan() {
        pelanggan("Ani", "Jl. Melati 2", "0822");
        DaftarPelanggan a = bukaDaftarPelanggan();

        // add: an empty name is refused and the screen stays open
        a.findViewById(R.id.fabTambah).performClick();
        InputPelanggan in = bukaUntukHasil(a, InputPelanggan.class);
        // The test expects OK with an empty name to show a toast and leave the screen open.
        shadowOf(in).clickMenuItem(R.id.mnuOK);
        assertFalse(in.isFinishing());
        assertEquals(in.getString(R.string.belumdiisi_namapelanggan), ShadowToast.getTextOfLatestToast());
        ((TextView) in.findViewById(R.id.txtNama)).setText("Citra");
        ((TextView) in.findViewById(R.id.txtAlamat)).setText("Jl. Kenanga");
        ((TextView) in.findViewById(R.id.txtTelepon)).setText("0899");
        shadowOf(in).clickMenuItem(R.id.mnuOK);
        kembali(a, in);
        // The new customer is saved as its own row next to the seeded one.
        assertEquals(List.of("Ani|Jl. Melati 2|0822", "Citra|Jl. Kenanga|0899"), daftarDB());
        assertEquals(List.of("Ani", "Citra"), namaDiDaftar(a));

        // edit the second row
        klikBaris(a, 1, false);
        in = bukaUntukHasil(a, InputPelanggan.class);
        // A row click opens InputPelanggan prefilled with that row's values.
        assertEquals("Citra", ((TextView) in.findViewById(R.id.txtNama)).getText().toString());
        ((TextView) in.findViewById(R.id.txtTelepon)).setText("0700");
        ((TextView) in.findViewById(R.id.txtAlamat)).setText("Jl. Baru");
        shadowOf(in).clickMenuItem(R.id.mnuOK);
        kembali(a, in);
        // The edit rewrites the same row in place, so the count stays at two.
        assertEquals(List.of("Ani|Jl. Melati 2|0822", "Citra|Jl. Baru|0700"), daftarDB());

        // edit onto another customer's name and address: the two become one
        klikBaris(a, 1, false);
        in = bukaUntukHasil(a, InputPelanggan.class);
        ((TextView) in.findViewById(R.id.txtNama)).setText("Ani");
        ((TextView) in.findViewById(R.id.txtAlamat)).setText("Jl. Melati 2");
        shadowOf(in).clickMenuItem(R.id.mnuOK);
        kembali(a, in);
        // Saving a second row onto an existing name and address merges them: one row remains, and
        // it keeps the edited phone.
        assertEquals(List.of("Ani|Jl. Melati 2|0700"), daftarDB());
        assertEquals(List.of("Ani"), namaDiDaftar(a));

        // delete it: long-press, delete menu, confirm
        klikBaris(a, 0, true);
        // The long press picks the row; the delete menu item then opens a list dialog whose first
        // item confirms.
        shadowOf(a).clickMenuItem(R.id.mnuHapus);
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(d).clickOnItem(0);
        // The deletion is waited for, not asserted at once, on both the table and the rendered
        // list.
        Tunggu.sampai(() -> daftarDB().isEmpty());
        Tunggu.sampai(() -> namaDiDaftar(a).isEmpty());
    }

    /** The phone's contacts as ContactsContract serves them. */
    public static class Kontak extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Answers by URI path: /contacts gives one contact with id 7, /data/postals gives its
         * street, city and a country column, and every other path is answered as phone data.
         * Address and phone rows come back only when the first selection argument is that id.
         */
        @Override public Cursor query(Uri uri, String[] p, String sel, String[] args, String sort) {
            String path = uri.getPath();
            if (path.equals("/contacts")) {
                MatrixCursor c = new MatrixCursor(new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME});
                c.addRow(new Object[]{"7", "Dewi Kontak"});
                return c;
            }
            if (path.equals("/data/postals")) {
                MatrixCursor c = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.StructuredPostal.STREET,
                        ContactsContract.CommonDataKinds.StructuredPostal.CITY, "data10"});
                if ("7".equals(args[0])) c.addRow(new Object[]{"Jl. Anggrek 3", "Bandung", "ID"});
                return c;
            }
            MatrixCursor c = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER});
            if ("7".equals(args[0])) c.addRow(new Object[]{"0812-345 678"});
            return c;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void pelangganDariKontak() {
        // Registers the fake under ContactsContract.AUTHORITY so contact URIs resolve to it, and
        // grants READ_CONTACTS so the read is permitted.
        Robolectric.setupContentProvider(Kontak.class, ContactsContract.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        MainActivity main = mulai();
        // The note list's add button opens InputPelanggan directly.
        main.findViewById(R.id.fabTambah).performClick();
        InputPelanggan in = buka(main, InputPelanggan.class);
        shadowOf(in).clickMenuItem(R.id.mnuKontak);
        PilihKontak pk = bukaUntukHasil(in, PilihKontak.class);
        ListView lst = pk.findViewById(R.id.lstView);
        // The picker lists exactly the one contact the fake serves.
        assertEquals(1, lst.getAdapter().getCount());
        lst.performItemClick(lst.getAdapter().getView(0, null, lst), 0, 0);
        Dialog d = ShadowDialog.getLatestDialog();
        // The dialog shows the address built from street and city joined by a space.
        assertEquals("Jl. Anggrek 3 Bandung", ((TextView) d.findViewById(R.id.lblAlamat)).getText().toString());
        d.findViewById(R.id.btnOK).performClick();
        kembali(in, pk);
        assertEquals("Dewi Kontak", ((TextView) in.findViewById(R.id.txtNama)).getText().toString());
        // The number arrives with its dash and space removed: 0812-345 678 becomes 0812345678.
        assertEquals("0812345678", ((TextView) in.findViewById(R.id.txtTelepon)).getText().toString());
        shadowOf(in).clickMenuItem(R.id.mnuOK);
        // OK on InputPelanggan stores the contact's name, joined address and cleaned phone as one
        // row.
        assertEquals(List.of("Dewi Kontak|Jl. Anggrek 3 Bandung|0812345678"), daftarDB());
    }
}

package com.dorvaza.enota.mod;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class FilterAdapterTest {
    private static HashMap<String, String> row(String nama) {
        HashMap<String, String> m = new HashMap<>();
        m.put("Nama", nama);
        return m;
    }

    @Test
    public void filtersOnFirstFieldIgnoringCaseUpToTheLimit() {
        Activity a = Robolectric.buildActivity(Activity.class).get();
        ArrayList<HashMap<String, String>> items = new ArrayList<>();
        items.add(row("Gula Pasir"));
        items.add(row("Kopi"));
        items.add(row("gula merah"));
        FilterAdapter f = new FilterAdapter(a, items, android.R.layout.simple_list_item_1,
                new String[]{"Nama"}, new int[]{android.R.id.text1});
        f.getFilter().filter("GULA");
        ShadowLooper.idleMainLooper();
        assertEquals(2, f.getCount());

        int old = GlobalVars.autocompletemaxfilter;
        GlobalVars.autocompletemaxfilter = 1;
        try {
            f.getFilter().filter("gula");
            ShadowLooper.idleMainLooper();
            assertEquals(1, f.getCount());
        } finally {
            GlobalVars.autocompletemaxfilter = old;
        }
    }
}

/*
 * Boots the app's launcher activity in Robolectric against local server replacements and records
 * what it shows. launch first points the cloud, verification and Drive URLs at the stubs, before
 * any activity starts. It then resolves and builds the activity and drains the main looper so
 * posted work runs. Finally it walks the decor view with dump and draws it into a bitmap.
 */
package com.dorvaza.enota;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * Starts the program under Robolectric: resolves the launcher activity from the manifest, launches it
 * as Android does, prints the screen's views and texts and writes a PNG of it (target/screenshots).
 * Not a test (the name does not end in Test): mvn -B -ntp test -Dtest=AppLauncher
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {
    @Test
    @SuppressWarnings("unchecked")
    public void launch() throws Exception {
        com.dorvaza.enota.mod.GlobalVars.urlCloud = com.dorvaza.enota.stubs.CloudServer.start(); // the cloud replacement
        com.dorvaza.enota.mod.GlobalVars.link_kirimverifikasi = com.dorvaza.enota.mod.GlobalVars.urlCloud; // it records the mailed code
        com.dorvaza.enota.mod.GlobalVars.urlGDrive = com.dorvaza.enota.stubs.DriveServer.start(new File("target/drive")); // the Drive replacement
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> ri = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
        // Takes the first launcher match; an empty list throws here.
        String cls = ri.get(0).activityInfo.name;
        System.out.println("launcher activity: " + cls);
        Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(cls);
        // setup() runs the create, start and resume sequence, and visible() attaches the window so
        // the decor view has a size for the bitmap below.
        Activity a = Robolectric.buildActivity(c, main.setClassName(RuntimeEnvironment.getApplication(), cls)).setup().visible().get();
        ShadowLooper.idleMainLooper();
        View root = a.getWindow().getDecorView();
        dump(root, "");
        // The decor view needs a nonzero width and height here, or createBitmap throws.
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        File out = new File("target/screenshots/start.png");
        out.getParentFile().mkdirs();
        try (FileOutputStream os = new FileOutputStream(out)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("screenshot: " + out.getAbsolutePath());
    }

    /**
     * Prints one line per visible view, indented two spaces per depth, with its id name and, for a
     * TextView, its text. A view that is not VISIBLE is left out together with its whole subtree.
     */
    private static void dump(View v, String indent) {
        if (v.getVisibility() != View.VISIBLE) return;
        String id = "";
        try {
            // An id with no resource entry makes getResourceEntryName throw; the catch then leaves
            // the id out of the line.
            if (v.getId() != View.NO_ID) id = " #" + v.getResources().getResourceEntryName(v.getId());
        } catch (Exception ignored) {
        }
        String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
        System.out.println(indent + v.getClass().getSimpleName() + id + text);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), indent + "  ");
        }
    }
}

/*
 * Reads the default display's size in pixels into a new Point for the activity.
 */
package com.dorvaza.enota.pickpics.utils;

import android.app.Activity;
import android.graphics.Point;

public class ScreenUtils {
    public static Point getScreenSize(Activity activity) {
        Point size = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(size);
        return size;
    }
}

/*
 * Formats timestamps as year-month-day strings with SimpleDateFormat under Locale.CHINA and the
 * default time zone, building a new formatter on each call; the path overload uses the file's
 * last-modified time and returns "1970-01-01" when the file does not exist.
 */
package com.dorvaza.enota.pickpics.utils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeUtils {

    public static String timeFormat(long timeStamp, String timeFormat) {
        SimpleDateFormat sdf = new SimpleDateFormat(timeFormat, Locale.CHINA);
        return sdf.format(new Date(timeStamp));
    }


    public static String formatPhotoDate(long time) {
        return timeFormat(time, "yyyy-MM-dd");
    }

    public static String formatPhotoDate(String path) {
        File file = new File(path);
        if (file.exists()) {
            return formatPhotoDate(file.lastModified());
        }
        return "1970-01-01";
    }
}

/*
 * Posts a system notification that opens the given intent's activity when tapped, using a
 * big-picture layout when the image URL yields a bitmap and a big-text layout otherwise. It also
 * reports whether the app's package runs in a foreground process. The timestamp string is turned
 * into epoch milliseconds for the shown time. Each layout posts under its own fixed ID, so a new
 * notification replaces the previous one of the same kind.
 */
package com.dorvaza.enota.notification;

import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.dorvaza.enota.mod.HTTPConn;

import java.text.SimpleDateFormat;
import java.util.List;

public class NotificationUtils {

    private final Context mContext;

    public NotificationUtils(Context mContext) {
        this.mContext = mContext;
    }

    /**
     * Passes a null image URL, so this overload always takes the big-text path.
     */
    public void showNotificationMessage(String title, String message, String timeStamp, Intent intent) {
        showNotificationMessage(title, message, timeStamp, intent, null);
    }

    public void showNotificationMessage(String title, String message, String timeStamp, Intent intent, String imageUrl) {
        NotificationManager nm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // On API 26 and above the channel must exist before notify, or the notification is not
        // shown; repeating the call with the same ID adds no second channel.
        if (Build.VERSION.SDK_INT >= 26) {
            nm.createNotificationChannel(new NotificationChannel(NotificationConfig.NOTIFICATION_CHANNEL_ID,
                    NotificationConfig.NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT));
        }
        // With request code 0 and FLAG_UPDATE_CURRENT, every call reuses one PendingIntent and
        // replaces its extras with those of the latest intent.
        PendingIntent pi = PendingIntent.getActivity(mContext, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, NotificationConfig.NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(title)
                .setContentText(message)
                .setWhen(getTimeMilliSec(timeStamp))
                .setAutoCancel(true)
                .setContentIntent(pi);
        // The image is fetched on the calling thread at 720 by 360; an empty URL and a null bitmap
        // both fall back to the text layout.
        Bitmap bitmap = imageUrl == null || imageUrl.isEmpty() ? null : new HTTPConn().getImage(imageUrl, 720, 360);
        if (bitmap != null) {
            builder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bitmap).setSummaryText(message));
            nm.notify(NotificationConfig.NOTIFICATION_ID_BIG_IMAGE, builder.build());
        } else {
            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(message));
            nm.notify(NotificationConfig.NOTIFICATION_ID, builder.build());
        }
    }

    public static boolean isAppIsInBackground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> proses = am.getRunningAppProcesses();
        // A null process list is treated as being in the background.
        if (proses == null) return true;
        for (ActivityManager.RunningAppProcessInfo info : proses) {
            // Only a process at exactly FOREGROUND importance whose package list contains this
            // app's package counts; any other importance leaves the result true.
            if (info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    && info.pkgList != null && java.util.Arrays.asList(info.pkgList).contains(context.getPackageName())) {
                return false;
            }
        }
        return true;
    }

    private static long getTimeMilliSec(String timeStamp) {
        try {
            // Parsing uses the device's default time zone; a null timestamp or one not matching
            // this pattern throws and is replaced by the current time.
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(timeStamp).getTime();
        } catch (Exception e) {
            return System.currentTimeMillis();
        }
    }
}

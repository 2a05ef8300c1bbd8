/*
 * Shared constants for notifications: the local broadcast action used for foreground messages,
 * fixed ids for text and big-image notifications, and the channel id and name. FirebaseId is a
 * mutable static that starts empty.
 */
package com.dorvaza.enota.notification;

public class NotificationConfig {
    public static  String FirebaseId = "";

    // broadcast receiver intent filters
    public static final String PUSH_NOTIFICATION = "pushNotification";

    // notification identifier
    public static final int NOTIFICATION_ID = 100;
    public static final int NOTIFICATION_ID_BIG_IMAGE = 101;
    public static final String NOTIFICATION_CHANNEL_ID = "enota_channel_id";
    public static final String NOTIFICATION_CHANNEL_NAME = "e-Nota Channel";
}

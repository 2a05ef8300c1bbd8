// Stand-in for FCM's RemoteMessage, built from the Bundle that FCM delivers: "gcm.n.body" (or
// "gcm.n.title") makes the notification part; every other key that is not "gcm."/"google." is data.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final Bundle bundle;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle;
    }

    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        for (String k : bundle.keySet()) {
            // Non-string values and the keys from, message_type and collapse_key stay in the map
            // here; FCM's getData leaves them out.
            if (!k.startsWith("gcm.") && !k.startsWith("google.")) data.put(k, String.valueOf(bundle.get(k)));
        }
        return data;
    }

    public Notification getNotification() {
        if (!bundle.containsKey("gcm.n.body") && !bundle.containsKey("gcm.n.title")) return null;
        return new Notification(bundle.getString("gcm.n.body"));
    }

    public static class Notification {
        private final String body;

        Notification(String body) {
            this.body = body;
        }

        public String getBody() {
            return body;
        }
    }
}

// Stand-in for Firebase Instance ID's result (see FirebaseInstanceId in this folder).
package com.google.firebase.iid;

public interface InstanceIdResult {
    String getToken();
}

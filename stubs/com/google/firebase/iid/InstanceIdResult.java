// Stand-in for Firebase Instance ID's InstanceIdResult (com.google.firebase:firebase-iid).
package com.google.firebase.iid;

public interface InstanceIdResult {
    /**
     * This stub has only the token, unlike the real interface, which also has getId.
     */
    String getToken();
}

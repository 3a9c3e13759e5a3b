// Stand-in for Firebase Instance ID (com.google.firebase:firebase-iid), the push service's token
// source: one token is made for this installation the first time it is asked for and kept for the
// life of the process. Nothing is sent to Firebase.
package com.google.firebase.iid;

import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;

public class FirebaseInstanceId {

    private static FirebaseInstanceId instance;

    private String token;

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    /**
     * A completed task holding this installation's token.
     */
    public Task<InstanceIdResult> getInstanceId() {
        final String currentToken = getToken();
        return Tasks.forResult(new InstanceIdResult() {
            public String getToken() {
                return currentToken;
            }
        });
    }

    /**
     * "instance id:random part", like the service's tokens; the same value on every call.
     */
    public synchronized String getToken() {
        // This stub makes the token on the first call and returns it at once, unlike the real
        // library, whose getToken can return null until a token is available.
        if (token == null) {
            token = randomPart(8) + ":" + randomPart(96);
        }
        return token;
    }

    private static String randomPart(int bytes) {
        byte[] data = new byte[bytes];
        new SecureRandom().nextBytes(data);
        return Base64.encodeToString(data, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }
}

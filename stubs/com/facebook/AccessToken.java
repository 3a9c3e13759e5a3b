// Stand-in for the Facebook SDK's AccessToken (com.facebook.android:facebook-android-sdk): the
// token, user id and profile that the login screen returned (see login.LoginManager), and the
// current token of this process.
package com.facebook;

import android.os.Bundle;

public final class AccessToken {

    /**
     * Kept only in memory, so it is lost when the process ends, unlike the SDK, which also saves
     * the current token in shared preferences for later launches.
     */
    private static AccessToken currentAccessToken;

    private final String token;
    private final String userId;
    private final Bundle profile;

    public AccessToken(String token, String userId, Bundle profile) {
        this.token = token;
        this.userId = userId;
        this.profile = new Bundle(profile);
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }

    /**
     * The login result's extras, which the Graph "me" request answers from.
     */
    Bundle getProfile() {
        return profile;
    }

    public static synchronized AccessToken getCurrentAccessToken() {
        return currentAccessToken;
    }

    public static synchronized void setCurrentAccessToken(AccessToken accessToken) {
        currentAccessToken = accessToken;
    }
}

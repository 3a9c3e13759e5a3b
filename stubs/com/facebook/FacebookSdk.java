// Stand-in for the Facebook SDK's FacebookSdk (com.facebook.android:facebook-android-sdk): holds the
// application context it was initialised with.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    private static Context applicationContext;

    public static synchronized void sdkInitialize(Context context) {
        // Only keeps the context here, whereas the SDK's sdkInitialize also loads its settings,
        // such as the app ID, from the manifest.
        applicationContext = context.getApplicationContext();
    }

    public static synchronized Context getApplicationContext() {
        if (applicationContext == null) {
            throw new FacebookException("The SDK has not been initialized, make sure to call FacebookSdk.sdkInitialize() first.");
        }
        return applicationContext;
    }
}

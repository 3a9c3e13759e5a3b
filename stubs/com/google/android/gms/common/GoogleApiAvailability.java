// Stand-in for Play services' GoogleApiAvailability (com.google.android.gms:play-services-base). The
// services this app uses are the stand-ins in this build, so they are always available; error codes
// are read with the real play-services-basement classes.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

public class GoogleApiAvailability {

    private static final GoogleApiAvailability instance = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return instance;
    }

    public int isGooglePlayServicesAvailable(android.content.Context context) {
        return ConnectionResult.SUCCESS;
    }

    public boolean isUserResolvableError(int errorCode) {
        return GoogleApiAvailabilityLight.getInstance().isUserResolvableError(errorCode);
    }

    /** A plain dialog naming the error; never reached, as the services are always available. */
    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode) {
        // Gives a dialog for any code, even one that the user cannot resolve, whereas Play
        // services returns null for such codes.
        return new AlertDialog.Builder(activity).setMessage(GoogleApiAvailabilityLight.getInstance().getErrorString(errorCode)).create();
    }
}

// Stand-in for Play services' GoogleApiAvailability (com.google.android.gms:play-services-base). The
// services this app uses are the stand-ins in this build, so they are always available; error codes
// are read with the real play-services-basement classes.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;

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

    /**
     * A dialog naming the error whose button starts its resolution (null when the user cannot
     * resolve it).
     */
    public Dialog getErrorDialog(final Activity activity, final int errorCode, final int requestCode) {
        if (!isUserResolvableError(errorCode)) {
            return null;
        }
        final GoogleApiAvailabilityLight light = GoogleApiAvailabilityLight.getInstance();
        return new AlertDialog.Builder(activity)
                .setMessage(light.getErrorString(errorCode))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        activity.startActivityForResult(light.getErrorResolutionIntent(activity, errorCode, "d"), requestCode);
                    }
                })
                .create();
    }
}

// Stand-in for the Maps SDK's MapsInitializer (com.google.android.gms:play-services-maps). The SDK
// loads its renderer from the Play services app here; the stand-in's renderer is in this build.
package com.google.android.gms.maps;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;

public final class MapsInitializer {
    public static synchronized int initialize(Context context) {
        // This always gives SUCCESS and ignores the context, while the SDK can return an error
        // code when Play services is unavailable.
        return ConnectionResult.SUCCESS;
    }
}

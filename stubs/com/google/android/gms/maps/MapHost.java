// Part of the Maps SDK stand-in (not a public class): what MapFragment and SupportMapFragment share.
// It keeps the getMapAsync callbacks that come before the fragment's view exists and hands them to
// the map (MapSurface) once it is made.
package com.google.android.gms.maps;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

class MapHost {

    private final List<OnMapReadyCallback> pendingCallbacks = new ArrayList<>();
    private MapSurface surface;

    MapSurface createSurface(Context context) {
        surface = new MapSurface(context);
        for (OnMapReadyCallback callback : pendingCallbacks) {
            surface.getMapAsync(callback);
        }
        pendingCallbacks.clear();
        return surface;
    }

    void destroySurface() {
        surface = null;
    }

    void getMapAsync(OnMapReadyCallback callback) {
        if (surface != null) {
            surface.getMapAsync(callback);
        } else {
            pendingCallbacks.add(callback);
        }
    }
}

// Stand-in for the Maps SDK's LatLngBounds (com.google.android.gms:play-services-maps).
package com.google.android.gms.maps.model;

public final class LatLngBounds {

    public final LatLng southwest;
    public final LatLng northeast;

    public LatLngBounds(LatLng southwest, LatLng northeast) {
        // This stub makes no checks, unlike the Maps SDK, which throws when the southwest latitude
        // exceeds the northeast one.
        this.southwest = southwest;
        this.northeast = northeast;
    }
}

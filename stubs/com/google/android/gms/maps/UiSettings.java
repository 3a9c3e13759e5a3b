// Stand-in for the Maps SDK's UiSettings (com.google.android.gms:play-services-maps).
package com.google.android.gms.maps;

public final class UiSettings {

    private final MapSurface surface;
    boolean myLocationButtonEnabled = true;

    UiSettings(MapSurface surface) {
        this.surface = surface;
    }

    /**
     * The button shows while the my-location layer is on (GoogleMap.setMyLocationEnabled).
     */
    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
        surface.updateMyLocationButton();
    }

    public void setRotateGesturesEnabled(boolean enabled) {
        // The stand-in's map never rotates: it takes no rotate gestures to turn off.
    }
}

// Stand-in for the Maps SDK's Marker (com.google.android.gms:play-services-maps): a marker on a
// GoogleMap (made by GoogleMap.addMarker, which passes its own copy of the options). Its info window
// is shown by the map, which asks the map's InfoWindowAdapter for the window's view.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public final class Marker {

    private final MarkerOptions options;
    private final GoogleMap map;
    private Object tag;
    private boolean infoWindowShown;

    public Marker(MarkerOptions options, GoogleMap map) {
        this.options = options;
        this.map = map;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public String getSnippet() {
        return options.getSnippet();
    }

    public LatLng getPosition() {
        return options.getPosition();
    }

    public void setIcon(BitmapDescriptor icon) {
        options.icon(icon);
        map.redraw();
    }

    /**
     * Shows (or, when shown, renders again) this marker's info window and closes any other.
     */
    public void showInfoWindow() {
        infoWindowShown = map.showInfoWindow(this);
    }

    public void hideInfoWindow() {
        if (infoWindowShown) {
            infoWindowShown = false;
            map.hideInfoWindow(this);
        }
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }
}

// Stand-in for the Maps SDK's CameraUpdate (com.google.android.gms:play-services-maps): a camera move,
// made by CameraUpdateFactory and applied by GoogleMap.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {

    private final LatLng target;
    private final float zoom;
    private final LatLngBounds bounds;
    private final int padding;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = null;
        this.padding = 0;
    }

    CameraUpdate(LatLngBounds bounds, int padding) {
        this.target = null;
        this.zoom = 0;
        this.bounds = bounds;
        this.padding = padding;
    }

    /**
     * The camera after this update on a map view of the given size in pixels. Bounds are fitted
     * inside the view less the padding on each side, centred in Web Mercator.
     */
    CameraPosition resolve(int width, int height, float density) {
        if (bounds == null) {
            return new CameraPosition.Builder().target(target).zoom(zoom).build();
        }
        if (width == 0 || height == 0) {
            throw new IllegalStateException("Map size can't be 0. Most likely, layout has not yet occured for the map view.");
        }
        double west = Projection.x(bounds.southwest.longitude);
        double east = Projection.x(bounds.northeast.longitude);
        if (east < west) {
            // the bounds cross the 180th meridian
            east += 1;
        }
        double north = Projection.y(bounds.northeast.latitude);
        double south = Projection.y(bounds.southwest.latitude);
        double world = Projection.worldSize(0, density);
        double zoomForWidth = Math.log(Math.max(1, width - 2 * padding) / ((east - west) * world)) / Math.log(2);
        double zoomForHeight = Math.log(Math.max(1, height - 2 * padding) / ((south - north) * world)) / Math.log(2);
        LatLng centre = new LatLng(Projection.latitude((north + south) / 2), Projection.longitude((west + east) / 2));
        return new CameraPosition.Builder().target(centre).zoom((float) Math.min(zoomForWidth, zoomForHeight)).build();
    }
}

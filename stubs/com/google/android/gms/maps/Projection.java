// Stand-in for the Maps SDK's Projection (com.google.android.gms:play-services-maps): converts between
// the map view's pixels and LatLng for the camera at the time it was made, in Web Mercator with a
// world 256 dp wide at zoom 0 (doubling with each zoom level).
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {

    private static final double WORLD_SIZE_DP = 256;
    private static final double MAX_LATITUDE = 85.05112878;

    private final int width;
    private final int height;
    private final double worldSize;
    private final double centreX;
    private final double centreY;

    Projection(CameraPosition camera, int width, int height, float density) {
        this.width = width;
        this.height = height;
        this.worldSize = worldSize(camera.zoom, density);
        this.centreX = x(camera.target.longitude) * worldSize;
        this.centreY = y(camera.target.latitude) * worldSize;
    }

    public VisibleRegion getVisibleRegion() {
        LatLng nearLeft = fromScreenLocation(0, height);
        LatLng nearRight = fromScreenLocation(width, height);
        LatLng farLeft = fromScreenLocation(0, 0);
        LatLng farRight = fromScreenLocation(width, 0);
        return new VisibleRegion(nearLeft, nearRight, farLeft, farRight, new LatLngBounds(nearLeft, farRight));
    }

    public Point toScreenLocation(LatLng location) {
        double dx = x(location.longitude) * worldSize - centreX;
        // the shorter way round the world
        if (dx > worldSize / 2) {
            dx -= worldSize;
        } else if (dx < -worldSize / 2) {
            dx += worldSize;
        }
        double dy = y(location.latitude) * worldSize - centreY;
        return new Point((int) Math.round(width / 2.0 + dx), (int) Math.round(height / 2.0 + dy));
    }

    LatLng fromScreenLocation(double screenX, double screenY) {
        return new LatLng(latitude((centreY + screenY - height / 2.0) / worldSize),
                longitude((centreX + screenX - width / 2.0) / worldSize));
    }

    /** The world's width in pixels at this zoom. */
    static double worldSize(float zoom, float density) {
        return WORLD_SIZE_DP * density * Math.pow(2, zoom);
    }

    /** Longitude to a share of the world's width, 0 at -180. */
    static double x(double longitude) {
        return (longitude + 180) / 360;
    }

    /** Latitude to a share of the world's height, 0 at the top. */
    static double y(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static double longitude(double x) {
        return x * 360 - 180;
    }

    static double latitude(double y) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
    }
}

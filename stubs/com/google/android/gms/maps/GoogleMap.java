// Stand-in for the Maps SDK's GoogleMap (com.google.android.gms:play-services-maps), whose renderer
// lives in the Play services app: this one keeps the map's state (markers, camera, info window,
// listeners) and MapSurface, the fragment's view, draws it and takes its taps and drags.
// Camera moves are instant; each fires OnCameraMoveStarted and then, on the main thread, OnCameraIdle.
// showInfoWindow(Marker), hideInfoWindow(Marker) and redraw() are the stand-in's own, for Marker.
package com.google.android.gms.maps;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public final class GoogleMap {

    public static final int MAP_TYPE_NORMAL = 1;

    private static final float MIN_ZOOM = 2f;
    private static final float MAX_ZOOM = 21f;

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnInfoWindowCloseListener {
        void onInfoWindowClose(Marker marker);
    }

    public interface OnCameraMoveStartedListener {
        int REASON_GESTURE = 1;
        int REASON_API_ANIMATION = 2;
        int REASON_DEVELOPER_ANIMATION = 3;

        void onCameraMoveStarted(int reason);
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMyLocationButtonClickListener {
        boolean onMyLocationButtonClick();
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    final MapSurface surface;
    /** The markers in the order they were added (the last is drawn on top), with their options. */
    final LinkedHashMap<Marker, MarkerOptions> markers = new LinkedHashMap<>();
    Marker infoWindowMarker;
    View infoWindow;
    boolean myLocationEnabled = false;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings;
    private CameraPosition camera = new CameraPosition.Builder().target(new LatLng(0, 0)).zoom(MIN_ZOOM).build();
    private boolean idlePending = false;

    private InfoWindowAdapter infoWindowAdapter;
    private OnInfoWindowCloseListener infoWindowCloseListener;
    private OnCameraMoveStartedListener cameraMoveStartedListener;
    private OnCameraIdleListener cameraIdleListener;
    private OnMapClickListener mapClickListener;
    private OnMyLocationButtonClickListener myLocationButtonClickListener;
    private OnMarkerClickListener markerClickListener;
    private OnMapLoadedCallback mapLoadedCallback;

    GoogleMap(MapSurface surface) {
        this.surface = surface;
        this.uiSettings = new UiSettings(surface);
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void setOnInfoWindowCloseListener(OnInfoWindowCloseListener listener) {
        infoWindowCloseListener = listener;
    }

    public void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
        cameraMoveStartedListener = listener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        cameraIdleListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener) {
        myLocationButtonClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    /**
     * Called once, on the main thread, as soon as the map's view has been laid out.
     */
    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        mapLoadedCallback = callback;
        // The callback fires once the view has a size, not when the map has finished rendering its
        // tiles as in the SDK, since nothing is loaded here.
        if (surface.getWidth() > 0 && surface.getHeight() > 0) {
            onLaidOut();
        }
    }

    public void setMapType(int type) {
        // The stand-in draws only the normal map.
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void moveCamera(CameraUpdate update) {
        moveTo(update.resolve(surface.getWidth(), surface.getHeight(), density()),
                OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
    }

    /**
     * The camera jumps at once, just as moveCamera does, unlike the SDK, which animates the camera
     * there over time.
     */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    /**
     * Shows the my-location button (see UiSettings); needs a location permission.
     */
    public void setMyLocationEnabled(boolean enabled) {
        Context context = surface.getContext();
        if (enabled && context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("my location requires permission ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION");
        }
        // Only the button's visibility follows this flag; unlike the SDK, no dot for the device's
        // location is drawn and the location is not tracked.
        myLocationEnabled = enabled;
        surface.updateMyLocationButton();
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void clear() {
        if (infoWindowMarker != null) {
            infoWindowMarker.hideInfoWindow();
        }
        markers.clear();
        redraw();
    }

    public Projection getProjection() {
        return new Projection(camera, surface.getWidth(), surface.getHeight(), density());
    }

    public Marker addMarker(MarkerOptions options) {
        // Only position, title, snippet and icon are copied, so any other marker option the SDK
        // applies (anchor, alpha, visibility and the like) has no effect here.
        MarkerOptions own = new MarkerOptions().position(options.getPosition()).title(options.getTitle())
                .snippet(options.getSnippet()).icon(options.getIcon());
        Marker marker = new Marker(own, this);
        markers.put(marker, own);
        redraw();
        return marker;
    }

    /**
     * Renders the marker's info window (the adapter's getInfoWindow, else the title and snippet; the
     * app's getInfoContents returns null) and closes any other. False when the marker is no longer
     * on the map or there is nothing to show.
     */
    public boolean showInfoWindow(Marker marker) {
        if (!markers.containsKey(marker)) {
            return false;
        }
        if (infoWindowMarker != null && infoWindowMarker != marker) {
            infoWindowMarker.hideInfoWindow();
        }
        View view = null;
        if (infoWindowAdapter != null) {
            view = infoWindowAdapter.getInfoWindow(marker);
        }
        MarkerOptions options = markers.get(marker);
        if (view == null && options.getTitle() != null) {
            view = surface.defaultWindow(options.getTitle(), options.getSnippet());
        }
        if (view == null) {
            hideInfoWindow(marker);
            return false;
        }
        view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        infoWindowMarker = marker;
        infoWindow = view;
        redraw();
        return true;
    }

    public void hideInfoWindow(Marker marker) {
        if (infoWindowMarker == marker) {
            infoWindowMarker = null;
            infoWindow = null;
            redraw();
            if (infoWindowCloseListener != null) {
                infoWindowCloseListener.onInfoWindowClose(marker);
            }
        }
    }

    public void redraw() {
        surface.invalidate();
    }

    void moveTo(CameraPosition position, int reason) {
        startMove(reason);
        setCamera(position);
        scheduleIdle();
    }

    void startMove(int reason) {
        if (cameraMoveStartedListener != null) {
            cameraMoveStartedListener.onCameraMoveStarted(reason);
        }
    }

    void setCamera(CameraPosition position) {
        camera = new CameraPosition.Builder().target(position.target)
                .zoom(Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, position.zoom))).build();
        redraw();
    }

    /** One idle call after a run of moves. */
    void scheduleIdle() {
        if (idlePending) {
            return;
        }
        idlePending = true;
        handler.post(new Runnable() {
            public void run() {
                idlePending = false;
                if (cameraIdleListener != null) {
                    cameraIdleListener.onCameraIdle();
                }
            }
        });
    }

    void onLaidOut() {
        final OnMapLoadedCallback callback = mapLoadedCallback;
        if (callback != null) {
            mapLoadedCallback = null;
            handler.post(new Runnable() {
                public void run() {
                    callback.onMapLoaded();
                }
            });
        }
    }

    /**
     * A tap at a point of the view: on the info window it is left open; on a marker the marker
     * click listener is asked, and unless it consumes the click the camera centres on the marker
     * and its info window opens; elsewhere the info window closes and the map click listener is told.
     */
    void tap(float x, float y) {
        if (infoWindowMarker != null && surface.infoWindowBounds().contains((int) x, (int) y)) {
            return;
        }
        Projection projection = getProjection();
        List<Marker> topFirst = new ArrayList<>(markers.keySet());
        for (int i = topFirst.size() - 1; i >= 0; i--) {
            Marker marker = topFirst.get(i);
            if (surface.markerBounds(markers.get(marker), projection).contains((int) x, (int) y)) {
                if (markerClickListener == null || !markerClickListener.onMarkerClick(marker)) {
                    moveTo(new CameraPosition.Builder().target(marker.getPosition()).zoom(camera.zoom).build(),
                            OnCameraMoveStartedListener.REASON_API_ANIMATION);
                    marker.showInfoWindow();
                }
                return;
            }
        }
        if (infoWindowMarker != null) {
            infoWindowMarker.hideInfoWindow();
        }
        if (mapClickListener != null) {
            mapClickListener.onMapClick(projection.fromScreenLocation(x, y));
        }
    }

    /**
     * Unless the listener consumes the click, the camera centres on the device's newest last known
     * location.
     */
    void myLocationButtonClick() {
        if (myLocationButtonClickListener != null && myLocationButtonClickListener.onMyLocationButtonClick()) {
            return;
        }
        // The camera jumps, at the current zoom, to LocationManager's newest last known fix,
        // whereas the SDK animates to the location its my-location layer shows.
        LocationManager locationManager = (LocationManager) surface.getContext().getSystemService(Context.LOCATION_SERVICE);
        Location newest = null;
        for (String provider : locationManager.getProviders(true)) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                newest = location;
            }
        }
        if (newest != null) {
            moveTo(new CameraPosition.Builder().target(new LatLng(newest.getLatitude(), newest.getLongitude()))
                    .zoom(camera.zoom).build(), OnCameraMoveStartedListener.REASON_API_ANIMATION);
        }
    }

    private float density() {
        return surface.getResources().getDisplayMetrics().density;
    }
}

// Stand-in for the Maps SDK's MapFragment (com.google.android.gms:play-services-maps), a framework
// (android.app) Fragment: its view is the stand-in's map (MapSurface), and getMapAsync hands the
// GoogleMap to each callback on the main thread once that view exists.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class MapFragment extends Fragment {

    private final List<OnMapReadyCallback> pendingCallbacks = new ArrayList<>();
    private MapSurface surface;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        surface = new MapSurface(inflater.getContext());
        for (OnMapReadyCallback callback : pendingCallbacks) {
            surface.getMapAsync(callback);
        }
        pendingCallbacks.clear();
        return surface;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        surface = null;
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        if (surface != null) {
            surface.getMapAsync(callback);
        } else {
            pendingCallbacks.add(callback);
        }
    }
}

// Stand-in for the Maps SDK's SupportMapFragment (com.google.android.gms:play-services-maps), an
// androidx Fragment: its view is the stand-in's map (MapSurface), and getMapAsync hands the
// GoogleMap to each callback on the main thread once that view exists.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {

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

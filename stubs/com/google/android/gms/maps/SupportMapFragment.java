// Stand-in for the Maps SDK's SupportMapFragment (com.google.android.gms:play-services-maps), an
// androidx Fragment: its view is the stand-in's map (MapSurface), and getMapAsync hands the
// GoogleMap to each callback on the main thread once that view exists.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public class SupportMapFragment extends Fragment {

    private final MapHost host = new MapHost();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return host.createSurface(inflater.getContext());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        host.destroySurface();
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        host.getMapAsync(callback);
    }
}

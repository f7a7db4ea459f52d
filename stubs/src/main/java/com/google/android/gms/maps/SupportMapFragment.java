// Stand-in for the Google Maps Android API (play-services-maps), which no registry here serves for the support library.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * A support Fragment showing a map. getMapAsync hands the map over on the main thread once the
 * fragment's view exists.
 */
public class SupportMapFragment extends Fragment {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<OnMapReadyCallback> pending = new ArrayList<>();
    private MapRendererView mapView;

    public SupportMapFragment() {
    }

    public static SupportMapFragment newInstance() {
        return new SupportMapFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mapView = new MapRendererView(inflater.getContext());
        return mapView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        for (OnMapReadyCallback callback : pending)
            deliver(callback);
        pending.clear();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mapView = null;
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        // Any thread is accepted here, unlike the real getMapAsync, which throws
        // IllegalStateException off the main thread.
        if (mapView != null)
            deliver(callback);
        else
            pending.add(callback);
    }

    private void deliver(final OnMapReadyCallback callback) {
        handler.post(() -> {
            if (mapView != null)
                callback.onMapReady(mapView.getMap());
            else
                pending.add(callback);
        });
    }
}

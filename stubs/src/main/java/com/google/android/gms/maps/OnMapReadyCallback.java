// Stand-in for the Google Maps Android API (play-services-maps), which no registry here serves for the support library.
package com.google.android.gms.maps;

/** Handed the map once it is ready. */
public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}

// Stand-in for the Google Maps Android API (play-services-maps), which no registry here serves for the support library.
package com.google.android.gms.maps;

/**
 * Gesture switches of a map (the stand-in's map does not rotate).
 */
public final class UiSettings {

    UiSettings() {
    }

    /**
     * Does nothing in this stub; the real UiSettings turns the rotate gesture on or off.
     */
    public void setRotateGesturesEnabled(boolean enabled) {
    }
}

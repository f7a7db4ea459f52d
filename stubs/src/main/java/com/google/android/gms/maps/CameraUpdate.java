// Stand-in for the Google Maps Android API (play-services-maps), which no registry here serves for the support library.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

/**
 * A camera change, applied by GoogleMap.moveCamera / animateCamera.
 */
public final class CameraUpdate {

    interface Change {
        CameraPosition apply(CameraPosition current, int viewWidth, int viewHeight, float density);
    }

    final Change change;

    CameraUpdate(Change change) {
        this.change = change;
    }
}

// Stand-in for the Google Maps Android API (play-services-maps), which no registry here serves for the support library.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/**
 * A marker image.
 */
public final class BitmapDescriptor {
    private final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /** The image (stand-in only; the real descriptor is opaque). */
    public Bitmap getBitmap() {
        return bitmap;
    }
}

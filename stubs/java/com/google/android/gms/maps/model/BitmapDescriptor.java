// Stand-in for Google Maps' BitmapDescriptor, written from the app's callers (not from the vendor's source).
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/** A marker image: a bitmap, or the default pin (no bitmap). */
public final class BitmapDescriptor {
    private final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    // stand-in hook (no such getter in the real SDK): the bitmap given to fromBitmap, else null
    public Bitmap getBitmap() {
        return bitmap;
    }
}

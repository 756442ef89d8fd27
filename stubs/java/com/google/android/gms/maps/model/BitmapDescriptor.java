// Stand-in for Google Maps' BitmapDescriptor, written from the app's callers (not from the vendor's source).
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/** A marker image: a bitmap, a drawable resource id, or the default pin in a hue. */
public final class BitmapDescriptor {
    private final Bitmap bitmap;
    private final int resourceId;
    private final float hue;

    BitmapDescriptor(Bitmap bitmap, int resourceId, float hue) {
        this.bitmap = bitmap;
        this.resourceId = resourceId;
        this.hue = hue;
    }

    // stand-in hook (no such getter in the real SDK): the bitmap given to fromBitmap, else null
    public Bitmap getBitmap() {
        return bitmap;
    }

    // stand-in hook: the id given to fromResource, else 0
    public int getResourceId() {
        return resourceId;
    }

    // stand-in hook: the hue of a default marker, else NaN
    public float getHue() {
        return hue;
    }

    @Override
    public String toString() {
        if (bitmap != null) {
            return "BitmapDescriptor{bitmap " + bitmap.getWidth() + "x" + bitmap.getHeight() + "}";
        }
        if (resourceId != 0) {
            return "BitmapDescriptor{resource 0x" + Integer.toHexString(resourceId) + "}";
        }
        return "BitmapDescriptor{default marker, hue " + hue + "}";
    }
}

// Stand-in for Google Maps' VisibleRegion, written from the app's callers (not from the vendor's source).
package com.google.android.gms.maps.model;

/** The bounds around what the camera sees. */
public final class VisibleRegion {
    public final LatLngBounds latLngBounds;

    public VisibleRegion(LatLngBounds latLngBounds) {
        this.latLngBounds = latLngBounds;
    }
}

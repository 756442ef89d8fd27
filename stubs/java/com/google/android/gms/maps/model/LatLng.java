// Stand-in for Google Maps' LatLng, written from the app's callers (not from the vendor's source).
package com.google.android.gms.maps.model;

/** A point on the earth in degrees. */
public final class LatLng {
    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}

// Stand-in for Google Maps' OnMapReadyCallback, written from the app's callers (not from the vendor's source).
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}

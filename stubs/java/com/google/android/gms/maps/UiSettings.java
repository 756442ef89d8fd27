// Stand-in for Google Maps' UiSettings, written from the app's callers (not from the vendor's source).
// The stand-in map draws no controls and takes no gestures, so these setters do nothing.
package com.google.android.gms.maps;

public final class UiSettings {
    UiSettings() {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
    }

    public void setAllGesturesEnabled(boolean enabled) {
    }
}

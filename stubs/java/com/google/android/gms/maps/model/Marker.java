// Stand-in for Google Maps' Marker, written from the app's callers (not from the vendor's source).
package com.google.android.gms.maps.model;

import java.util.List;

/**
 * A marker kept by the stand-in GoogleMap. Nothing is drawn: the marker only holds what it was
 * given, so that the app and tests can read it back.
 */
public final class Marker {
    private final List<Marker> owner;
    private LatLng position;
    private String title;
    private String snippet;
    private BitmapDescriptor icon;
    private float zIndex;

    // stand-in: made by GoogleMap.addMarker, which passes its marker list; remove() takes the marker off it
    public Marker(MarkerOptions options, List<Marker> owner) {
        this.owner = owner;
        position = options.position;
        title = options.title;
        snippet = options.snippet;
        icon = options.icon != null ? options.icon : BitmapDescriptorFactory.defaultMarker();
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon != null ? icon : BitmapDescriptorFactory.defaultMarker();
    }

    // stand-in hook (no such getter in the real SDK): the icon last given
    public BitmapDescriptor getIcon() {
        return icon;
    }

    public float getZIndex() {
        return zIndex;
    }

    public void setZIndex(float zIndex) {
        this.zIndex = zIndex;
    }

    public void remove() {
        owner.remove(this);
    }
}

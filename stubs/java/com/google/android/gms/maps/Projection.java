// Stand-in for Google Maps' Projection, written from the app's callers (not from the vendor's source).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

/**
 * Web Mercator: at zoom z the world is 256 * 2^z dp wide and high. The visible region is the
 * map view's size (in dp) around the camera target.
 */
public final class Projection {
    private final CameraPosition camera;
    private final float widthDp;
    private final float heightDp;

    Projection(CameraPosition camera, float widthDp, float heightDp) {
        this.camera = camera;
        this.widthDp = widthDp;
        this.heightDp = heightDp;
    }

    public VisibleRegion getVisibleRegion() {
        double world = worldSize(camera.zoom);
        double cx = x(camera.target.longitude) * world;
        double cy = y(camera.target.latitude) * world;
        double north = lat(Math.max(0.0, cy - heightDp / 2.0) / world);
        double south = lat(Math.min(world, cy + heightDp / 2.0) / world);
        double west;
        double east;
        if (widthDp >= world) {
            west = -180.0;
            east = 180.0 - 1e-9;
        } else {
            west = lng((cx - widthDp / 2.0) / world);
            east = lng((cx + widthDp / 2.0) / world);
        }
        return new VisibleRegion(new LatLngBounds(new LatLng(south, west), new LatLng(north, east)));
    }

    static double worldSize(double zoom) {
        return 256.0 * Math.pow(2.0, zoom);
    }

    // longitude -> 0..1 from west to east
    static double x(double longitude) {
        return (longitude + 180.0) / 360.0;
    }

    // latitude -> 0..1 from north to south
    static double y(double latitude) {
        double s = Math.sin(Math.toRadians(latitude));
        s = Math.max(-0.9999, Math.min(0.9999, s));
        return 0.5 - Math.log((1.0 + s) / (1.0 - s)) / (4.0 * Math.PI);
    }

    static double lng(double x) {
        return x * 360.0 - 180.0;
    }

    static double lat(double y) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1.0 - 2.0 * y))));
    }
}

// Stand-in for Google Maps' CameraUpdate, written from the app's callers (not from the vendor's source).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * A camera change made by CameraUpdateFactory: a whole position, a new target and/or zoom, or
 * bounds to fit into the given width x height px.
 */
public final class CameraUpdate {
    private final CameraPosition position;
    private final LatLng target;
    private final float zoom;
    private final LatLngBounds bounds;
    private final int width;
    private final int height;
    private final int padding;

    CameraUpdate(CameraPosition position, LatLng target, float zoom, LatLngBounds bounds, int width, int height, int padding) {
        this.position = position;
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.width = width;
        this.height = height;
        this.padding = padding;
    }

    /** The camera after this update, from the map's current camera. */
    CameraPosition apply(CameraPosition current, float density) {
        if (position != null) {
            return position;
        }
        if (bounds == null) {
            return new CameraPosition(target != null ? target : current.target,
                    Float.isNaN(zoom) ? current.zoom : zoom);
        }
        double w = width / density;
        double h = height / density;
        double pad = padding / density;
        w -= 2 * pad;
        h -= 2 * pad;
        double x1 = Projection.x(bounds.southwest.longitude);
        double x2 = Projection.x(bounds.northeast.longitude);
        if (x2 < x1) {
            x2 += 1.0;
        }
        double y1 = Projection.y(bounds.northeast.latitude);
        double y2 = Projection.y(bounds.southwest.latitude);
        // the largest zoom at which the bounds fit into w x h dp
        double zx = x2 > x1 ? log2(w / ((x2 - x1) * 256.0)) : Double.POSITIVE_INFINITY;
        double zy = y2 > y1 ? log2(h / ((y2 - y1) * 256.0)) : Double.POSITIVE_INFINITY;
        // a view with no room left (not laid out yet) keeps the zoom and only centres the bounds
        double z = w > 0 && h > 0 ? Math.min(zx, zy) : current.zoom;
        LatLng centre = new LatLng(Projection.lat((y1 + y2) / 2.0), Projection.lng((x1 + x2) / 2.0));
        return new CameraPosition(centre, (float) z);
    }

    private static double log2(double v) {
        return Math.log(v) / Math.log(2.0);
    }
}

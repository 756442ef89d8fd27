// Stand-in for Google Maps' GoogleMap, written from the app's callers (not from the vendor's source).
// It draws no map: it keeps its markers and its camera, and calls the app's listeners.
package com.google.android.gms.maps;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.IndoorBuilding;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A camera change takes effect at once (getCameraPosition shows it); the camera listeners hear of
 * it in a task posted to the main looper: onCameraMove, then onCameraIdle. Changes made before
 * that task runs are reported together. Once the map is first handed to the app (onMapReady),
 * the same kind of task calls onMapLoaded and onCameraIdle.
 */
public final class GoogleMap {
    // view size used while the map view has not been laid out
    static final float DEFAULT_WIDTH_DP = 360.0f;
    static final float DEFAULT_HEIGHT_DP = 640.0f;

    private final SupportMapFragment fragment;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Marker> markers = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition camera = CameraPosition.fromLatLngZoom(new LatLng(0.0, 0.0), 2.0f);

    private OnCameraMoveListener cameraMoveListener;
    private OnCameraIdleListener cameraIdleListener;
    private OnMarkerClickListener markerClickListener;
    private OnMapLoadedCallback mapLoadedCallback;
    private OnIndoorStateChangeListener indoorStateChangeListener;

    // the task that tells the listeners
    private boolean noticePosted;
    private boolean pendingMove;
    private boolean pendingLoad;
    private boolean loaded;

    GoogleMap(SupportMapFragment fragment) {
        this.fragment = fragment;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers);
        markers.add(marker);
        return marker;
    }

    public void clear() {
        for (Marker marker : new ArrayList<>(markers)) {
            marker.remove();
        }
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void moveCamera(CameraUpdate update) {
        changeCamera(update);
    }

    // the stand-in does not animate: the camera is at its end at once (the app passes no callback)
    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        changeCamera(update);
    }

    public Projection getProjection() {
        float[] size = viewSizeDp();
        return new Projection(camera, size[0], size[1]);
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    // the stand-in shows no location
    public void setMyLocationEnabled(boolean enabled) {
    }

    public void setOnCameraMoveListener(OnCameraMoveListener listener) {
        cameraMoveListener = listener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        cameraIdleListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    // called once, when the map has been handed out; at once (posted) if that has already happened
    public void setOnMapLoadedCallback(final OnMapLoadedCallback callback) {
        mapLoadedCallback = callback;
        if (loaded && callback != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (mapLoadedCallback == callback) {
                        mapLoadedCallback = null;
                        callback.onMapLoaded();
                    }
                }
            });
        }
    }

    // kept only: the stand-in has no indoor data, so the listener is never called
    public void setOnIndoorStateChangeListener(OnIndoorStateChangeListener listener) {
        indoorStateChangeListener = listener;
    }

    // ---- stand-in hooks (not in the real SDK): what a user's touch would do on a real map ----

    /**
     * Stand-in hook: a tap on the marker. The OnMarkerClickListener gets it first; when there is
     * none or it returns false, the map does its default: it moves the camera to the marker.
     * Returns true when the app's listener consumed the tap. A removed marker takes no taps.
     */
    public boolean clickMarker(Marker marker) {
        if (!markers.contains(marker)) {
            return false;
        }
        if (markerClickListener != null && markerClickListener.onMarkerClick(marker)) {
            return true;
        }
        changeCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
        return false;
    }

    /** Stand-in hook: the user drags the map so that target is in the middle. */
    public void dragTo(LatLng target) {
        changeCamera(CameraUpdateFactory.newLatLng(target));
    }

    /** Stand-in hook: the markers on the map, in the order they were added. */
    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(new ArrayList<>(markers));
    }

    // ---- inside the stand-in ----

    // SupportMapFragment calls this after it has handed the map out through onMapReady
    void handedOut() {
        if (!loaded && !pendingLoad) {
            pendingLoad = true;
            postNotice();
        }
    }

    private void changeCamera(CameraUpdate update) {
        camera = update.apply(camera, density());
        pendingMove = true;
        postNotice();
    }

    private void postNotice() {
        if (noticePosted) {
            return;
        }
        noticePosted = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                notice();
            }
        });
    }

    private void notice() {
        noticePosted = false;
        boolean move = pendingMove;
        boolean load = pendingLoad;
        pendingMove = false;
        pendingLoad = false;

        if (move && cameraMoveListener != null) {
            cameraMoveListener.onCameraMove();
        }
        if (load) {
            loaded = true;
            if (mapLoadedCallback != null) {
                OnMapLoadedCallback callback = mapLoadedCallback;
                mapLoadedCallback = null;
                callback.onMapLoaded();
            }
        }
        if (cameraIdleListener != null) {
            cameraIdleListener.onCameraIdle();
        }
    }

    private float density() {
        Context context = fragment.getContext();
        if (context != null) {
            return context.getResources().getDisplayMetrics().density;
        }
        return Resources.getSystem().getDisplayMetrics().density;
    }

    // the map view's size in dp, or 360 x 640 dp while it has none
    private float[] viewSizeDp() {
        View view = fragment.getView();
        if (view != null && view.getWidth() > 0 && view.getHeight() > 0) {
            float density = density();
            return new float[] {view.getWidth() / density, view.getHeight() / density};
        }
        return new float[] {DEFAULT_WIDTH_DP, DEFAULT_HEIGHT_DP};
    }

    // ---- listener types ----

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface OnIndoorStateChangeListener {
        void onIndoorBuildingFocused();

        void onIndoorLevelActivated(IndoorBuilding building);
    }

    // only the parameter type of animateCamera: the app passes null
    public interface CancelableCallback {
    }
}

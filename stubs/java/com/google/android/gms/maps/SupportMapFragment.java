// Stand-in for Google Maps' SupportMapFragment, written from the app's callers (not from the vendor's source).
// Its view is a plain coloured FrameLayout: no map is drawn.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

/**
 * getMapAsync may be called at any time, also before the fragment has its view (e.g. in the
 * hosting activity's onCreate); the callbacks get onMapReady in a task posted to the main looper
 * once the view exists. Every call gets the same GoogleMap.
 */
public class SupportMapFragment extends Fragment {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<OnMapReadyCallback> waiting = new ArrayList<>();
    private GoogleMap map;

    public SupportMapFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout view = new FrameLayout(inflater.getContext());
        view.setBackgroundColor(0xFFD5EBE4);
        // like a real map, the view takes the touches that reach it (it does nothing with them)
        view.setClickable(true);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (!waiting.isEmpty()) {
            postDelivery();
        }
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        waiting.add(callback);
        if (getView() != null) {
            postDelivery();
        }
    }

    private void postDelivery() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // without a view (not yet made, or destroyed) the callbacks wait for onViewCreated
                if (getView() == null || waiting.isEmpty()) {
                    return;
                }
                if (map == null) {
                    map = new GoogleMap(SupportMapFragment.this);
                }
                List<OnMapReadyCallback> callbacks = new ArrayList<>(waiting);
                waiting.clear();
                for (OnMapReadyCallback callback : callbacks) {
                    callback.onMapReady(map);
                }
                map.handedOut();
            }
        });
    }
}

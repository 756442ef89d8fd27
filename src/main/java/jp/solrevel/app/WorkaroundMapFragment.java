/*
 * Wraps a Google Maps fragment so a caller learns when the map is touched. onCreateView lays a
 * transparent, full-size frame over the map view. That frame reports each press and each release
 * to the registered listener, then passes the event on unchanged.
 */
package jp.solrevel.app;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.maps.SupportMapFragment;

public class WorkaroundMapFragment extends SupportMapFragment {
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup parent,
                             Bundle savedInstanceState)
    {
        View layout = super.onCreateView(inflater, parent, savedInstanceState);
        TouchableWrapper frameLayout = new TouchableWrapper(getActivity());
        frameLayout.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        ((ViewGroup) layout).addView(frameLayout, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        return layout;
    }

    private OnTouchListener mListener;

    /**
     * Must be called before the first touch, because dispatchTouchEvent calls the listener without
     * a null check.
     */
    public void setListener(OnTouchListener listener) {
        mListener = listener;
    }
    
    public interface OnTouchListener {
        public void onTouch();
    }
    
    public class TouchableWrapper extends FrameLayout {
        
        public TouchableWrapper(Context context) {
            super(context);
        }
        
        @Override
        public boolean dispatchTouchEvent(MotionEvent ev) {
           switch (ev.getAction()) {
               case MotionEvent.ACTION_DOWN:
                   mListener.onTouch();
                   break;
               case MotionEvent.ACTION_UP:
                   mListener.onTouch();
                   // Don't return false here or else none of the other
                   // gestures work
           }
           // Dispatch always continues to the map, so it still receives every gesture.
           return super.dispatchTouchEvent(ev);
        }
    }
}

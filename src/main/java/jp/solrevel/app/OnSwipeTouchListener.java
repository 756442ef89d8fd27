/*
 * Turns a drag on a view into at most one of four swipe callbacks, which callers override because
 * the defaults are empty. onTouch passes each event to a GestureDetector. Its listener measures
 * the distance from the down point on each scroll update and fires once the dominant axis passes
 * 100 density-independent pixels. A flag cleared on each down stops further callbacks until the
 * next gesture.
 */
package jp.solrevel.app;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class OnSwipeTouchListener implements View.OnTouchListener {

    private final GestureDetector gestureDetector;
    double density;

    public OnSwipeTouchListener (Context ctx){
        // ctx must be an Activity, because the constructor reads display metrics through its
        // window manager.
        gestureDetector = new GestureDetector(ctx, new GestureListener());

        DisplayMetrics metrics = new DisplayMetrics();
        ((Activity)ctx).getWindowManager()
                .getDefaultDisplay()
                .getMetrics(metrics);

        // The display density, whatever the user's font scale. For example, density 3 gives a
        // threshold of 100 × 3 = 300 px.
        density = metrics.density;
    }

    public boolean onTouch(View v, MotionEvent event) {
        // The detector's answer becomes the touch result, so the view keeps the gesture only while
        // the listener consumes it.
        return gestureDetector.onTouchEvent(event);
    }

    private final class GestureListener extends GestureDetector.SimpleOnGestureListener {

        private static final int SWIPE_THRESHOLD = 100;
        // Set once a swipe has fired, so one drag fires one swipe.
        private boolean swiped;

        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true consumes the down, so the view keeps receiving the drag, and the flag
            // is cleared for the new gesture.
            swiped = false;
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // onScroll fires repeatedly during one drag, always measured from the down event e1.
            // Once past the threshold, a swipe callback fires once for the drag.
            boolean result = false;
            // After a swipe has fired, later scroll updates in the same drag are consumed without
            // a second callback.
            if (swiped) {
                return true;
            }
            try {
                float diffY = e2.getY() - e1.getY();
                float diffX = e2.getX() - e1.getX();
                // 横移動が大きい場合
                if (Math.abs(diffX) > Math.abs(diffY)) {
                    // The axis with the larger movement decides the direction. For example, with
                    // density 2 the threshold is 200 px, so a drag of 250 px right and 40 px down
                    // calls onSwipeRight.
                    if (Math.abs(diffX) > SWIPE_THRESHOLD*density) {
                            swiped = true;
                            if (diffX > 0) {
                                onSwipeRight();
                            } else {
                                onSwipeLeft();
                            }
                    }
                    // 縦移動が大きい場合
                } else {
                    // A diagonal drag with equal X and Y movement is judged on this vertical
                    // branch.
                    if (Math.abs(diffY) > SWIPE_THRESHOLD*density) {
                            swiped = true;
                            if (diffY > 0) {
                                onSwipeBottom();
                            } else {
                                onSwipeTop();
                            }

                    }
                }
                result = true;
            } catch (Exception exception) {
                exception.printStackTrace();
                Log.d("debug", "OnSwipeTouchListener onScroll Error!!!!!");
            }
            return result;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Flings are consumed without a callback, so swipes come only from onScroll.
            return true;
        }
    }

    public void onSwipeRight() {
    }

    public void onSwipeLeft() {
    }

    public void onSwipeTop() {
    }

    public void onSwipeBottom() {
    }

}

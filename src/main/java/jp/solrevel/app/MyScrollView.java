/*
 * A ScrollView that takes over a touch gesture once it moves sideways by more than the system
 * touch slop, so children stop receiving it. On a down it records the starting X, and on each move
 * it compares the current X with that start. Cancel and up reset the scrolling flag and never
 * intercept. Every other case is left to ScrollView's own interception.
 */
package jp.solrevel.app;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ScrollView;

import androidx.core.view.MotionEventCompat;

public class MyScrollView extends ScrollView {
    private int mTouchSlop;
    private boolean mIsScrolling = false;
    private float prevX;

    public MyScrollView(Context context) {
        super(context);
        init(context);
    }

    public MyScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MyScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public void init(Context context) {
        // The slop is scaled to the device's density, so the same finger distance counts on every
        // screen.
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        final int action = MotionEventCompat.getActionMasked(ev);
        switch (action) {
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                mIsScrolling = false;
                Log.d("debug", "MotionEvent.ACTION_CANCEL OR ACTION_UP");
                return false;

            case MotionEvent.ACTION_DOWN:
                // The start X is kept for the later move checks, and the flag is cleared for the
                // new gesture.
                prevX = ev.getX();
                mIsScrolling = false;
                Log.d("debug", "MotionEvent.ACTION_DOWN");
                break;

            case MotionEvent.ACTION_MOVE:
                Log.d("debug", "MotionEvent.ACTION_MOVE");
                if (mIsScrolling) {
                    // スクロール中（たぶんここを通過することはない）
                    Log.d("debug", "スクロール中(たぶんここを通過することはない)");
                    // After a true return, ViewGroup sends the rest of the gesture to onTouchEvent
                    // and stops calling this method, so this branch is seldom reached.
                    return true;
                } else if ((int)Math.abs(ev.getX() - prevX) > mTouchSlop) {
                    // 子要素上で横スクロールされたので子のイベントは阻止
                    Log.d("debug", "子要素上で横スクロールされたので子のイベントは阻止");
                    // Only horizontal distance is checked. For example, with a slop of 24 px, a 30
                    // px sideways move intercepts and a 20 px one does not.
                    mIsScrolling = true;
                    return true;
                }
                break;
        }

        // Vertical moves, and sideways moves within the slop, fall through to ScrollView's own
        // vertical-scroll interception.
        return super.onInterceptTouchEvent(ev);
    }
}

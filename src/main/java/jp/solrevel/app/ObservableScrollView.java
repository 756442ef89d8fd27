/*
 * Extends ScrollView so that one registered callback hears each change of scroll position.
 */
package jp.solrevel.app;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * スクロール位置の変化を通知するScrollView
 */
public class ObservableScrollView extends ScrollView {

    public interface OnScrollChangedCallback {
        void onScroll(int l, int t);
    }

    /**
     * Holds one callback at a time: setting another replaces it, and null stops the reports.
     */
    private OnScrollChangedCallback mCallback;

    public ObservableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnScrollChangedCallback(OnScrollChangedCallback callback) {
        mCallback = callback;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (mCallback != null) {
            // Only the new horizontal and vertical offsets are passed on; the old ones are
            // dropped.
            mCallback.onScroll(l, t);
        }
    }
}

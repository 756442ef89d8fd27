/*
 * Makes a WebView follow the height of its page: init registers a JavaScript bridge named java and
 * starts a 100 ms poll that asks the page for its scroll height. The bridge converts each reported
 * height to pixels, resizes the view on the UI thread and shifts the map area and banner views
 * given to setFloatObject. The page can also ask for an animated scroll of the outer ScrollView.
 * setFloatObject must run before the bridge is called, and setting stopSchedule ends the poll.
 */
package jp.solrevel.app;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import com.google.android.gms.ads.AdView;

public class WrapContentWebView extends WebView {

    /**
     * Poll period in milliseconds for the height query.
     */
    private static final long UPDATE_INTERVAL = 100;

    private Handler handler;

    // JavaScriptからcallされるコンテンツの高さを取得するためのコールバック用メソット
    private class JavascriptInterface {
        @android.webkit.JavascriptInterface
        public void onNewHeight(final String newHeightStr) {
            if (newHeightStr == null) {
                return;
            }

            // JavaScriptで取得した高さ(現在デバイスで利用されてるdppで計算された値)
            final int newHeight =
                    (int)(Integer.parseInt(newHeightStr) * getScaleY() * getResources().getDisplayMetrics().density);
            // Page units are scaled by the view scale and the density; for example, "500" at scale
            // 1.0 and density 2.0 gives 1000 pixels. An unchanged height skips the UI work.
            if (getLayoutParams().height != newHeight) {
                // JavaScriptから直接リサイズすると僅かにガタつくので、更新のみにして実際のリサイズはUIスレッドにしてもらう
                ((Activity)getContext()).runOnUiThread(
                        new Runnable() {
                            @Override
                            public void run() {
                                Log.d("debug", "newHeight = " + newHeight);

                                // The layout and translations change inside runOnUiThread because
                                // bridge calls arrive on a background thread. With density 2.0 and
                                // a height of 1000, the map area moves to 352 and the banner to
                                // -350.
                                getLayoutParams().height = newHeight;
                                requestLayout();
                                float density = getResources().getDisplayMetrics().density;
                                mapAreaView.setTranslationY(newHeight - 324 * density);
                                bannerView.setTranslationY(newHeight - 675 * density);
                                Log.d("debug", "bannerView.getY = " + bannerView.getY());
                            }
                        }
                );
            }
        }

        // 指定された位置までアニメーションでスクロールする
        @android.webkit.JavascriptInterface
        public void getScrollY(String yStr) {
            final int y =
                    (int)(Integer.parseInt(yStr) * getScaleY() * getResources().getDisplayMetrics().density);

            Log.d("debug", "y = " + y);


            // The animation is posted through the handler from setFloatObject, since this bridge
            // call also arrives off the UI thread; it runs from the current scroll position to y
            // over 300 ms.
            handler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            ObjectAnimator objectAnimator = ObjectAnimator.ofInt(scrollView, "scrollY", scrollView.getScrollY(), y);
                            objectAnimator.setDuration(300);
                            objectAnimator.start();
                            Log.d("debug6", "objectAnimator.start!!");
                        }
                    }
            );


        }


    }

    public WrapContentWebView (Context context) {
        super(context);
        init();
    }

    public WrapContentWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public WrapContentWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private FrameLayout mapAreaView;
    private AdView  bannerView;
    private ScrollView scrollView;

    /**
     * Supplies the views moved by the bridge and the handler used for scrolling; these fields stay
     * null until it is called.
     */
    public void setFloatObject(FrameLayout mapAreaView, AdView bannerView, ScrollView scrollView, Handler handler){
        this.mapAreaView = mapAreaView;
        this.bannerView  = bannerView;
        this.scrollView = scrollView;
        this.handler = handler;
    }

    private void init() {
        addJavascriptInterface(new JavascriptInterface(), "java");

        // The first poll runs 100 ms after construction and then re-posts itself while
        // stopSchedule is false.
        postDelayed(scheduleRunnable, UPDATE_INTERVAL);
    }

    // UPDATE_INTERVAL間隔でhtmlを調べに行く
    private Runnable scheduleRunnable = new Runnable() {
        @Override public void run() {
            Log.d("debug5", "scheduleRunnable!");
            // JavaScriptからコールバックで高さを取得する
            loadUrl("javascript:window.java.onNewHeight(document.documentElement.scrollHeight " +
                    "|| document.body.scrollHeight);");
            if (!stopSchedule) {
                postDelayed(scheduleRunnable, UPDATE_INTERVAL);
            }
        }
    };

    /**
     * Read after each poll's query, so setting it to true lets the run already posted finish once
     * and then ends the loop.
     */
    public boolean stopSchedule = false;

}

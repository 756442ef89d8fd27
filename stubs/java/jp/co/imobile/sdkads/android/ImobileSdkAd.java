// Plain stand-in for the i-mobile SDK, written from the app's callers (SpotTable, TopSwipeAdapter):
// no ads are served; a native ad request reports, on the main looper, an empty list of ads.
package jp.co.imobile.sdkads.android;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;

public class ImobileSdkAd {

    public static void registerSpotInline(Activity activity, String publisherId, String mediaId, String spotId) {
        Log.d("ImobileSdkAd", "registerSpotInline " + publisherId + "/" + mediaId + "/" + spotId);
    }

    public static void start(String spotId) {
        Log.d("ImobileSdkAd", "start " + spotId);
    }

    public static void getNativeAdData(Activity activity, String spotId, final ImobileSdkAdListener listener) {
        Log.d("ImobileSdkAd", "getNativeAdData " + spotId + ": no ad served (stand-in)");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onNativeAdDataReciveCompleted(new ArrayList<ImobileSdkAdsNativeAdData>());
            }
        });
    }
}

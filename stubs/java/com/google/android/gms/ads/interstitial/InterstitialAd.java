// Plain stand-in for an AdMob interstitial, written from the app's callers (SpotTable, SpotEtcTable):
// no ads are served, so load reports on the main looper that nothing came (onAdFailedToLoad).
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;

public class InterstitialAd {

    // no instance is ever handed out: no ad is served
    private InterstitialAd() {
    }

    public static void load(Context context, String adUnitId, AdRequest request, final InterstitialAdLoadCallback callback) {
        Log.d("InterstitialAd", "load " + adUnitId + ": no ad served (stand-in)");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onAdFailedToLoad(new LoadAdError("No ad served (stand-in)"));
            }
        });
    }

    public void show(Activity activity) {
        Log.d("InterstitialAd", "show");
    }
}

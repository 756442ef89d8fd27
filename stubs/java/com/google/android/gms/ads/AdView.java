// Plain stand-in for an AdMob banner, written from the app's callers (layouts hold it; SpotListActivity and
// SpotDetailActivity call loadAd): an empty View; no ad is served, so a load only logs.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class AdView extends View {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
        Log.d("AdView", "loadAd: no ad served (stand-in)");
    }
}

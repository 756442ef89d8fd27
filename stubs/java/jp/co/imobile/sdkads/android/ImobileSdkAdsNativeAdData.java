// Plain stand-in for an i-mobile native ad, written from the app's callers (SpotTable, TopSwipeAdapter).
// The stand-in SDK serves no ads, so no instance is ever handed out.
package jp.co.imobile.sdkads.android;

import android.app.Activity;
import android.view.View;

public class ImobileSdkAdsNativeAdData {

    private ImobileSdkAdsNativeAdData() {
    }

    public String getTitle() {
        return "";
    }

    public String getDescription() {
        return "";
    }

    public void getAdImage(Activity activity, ImobileSdkAdListener listener) {
    }

    public void setClickEvent(View view) {
    }
}

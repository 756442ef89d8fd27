// Plain stand-in for the i-mobile listener, written from the app's callers (SpotTable, TopSwipeAdapter override
// one method each; the SDK's own spelling "Recive").
package jp.co.imobile.sdkads.android;

import android.graphics.Bitmap;

import java.util.List;

public class ImobileSdkAdListener {

    public void onNativeAdDataReciveCompleted(List<ImobileSdkAdsNativeAdData> ads) {
    }

    public void onNativeAdImageReciveCompleted(Bitmap bitmap) {
    }
}

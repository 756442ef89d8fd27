// Plain stand-in, written from the app's callers (SpotTable, SpotEtcTable read getMessage()):
// the stand-in ads report with it that no ad was served.
package com.google.android.gms.ads;

public class LoadAdError {

    private final String message;

    public LoadAdError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}

// Plain stand-in for Firebase Remote Config, written from the app's callers: there is no remote side,
// so getString gives "" for every key (the app's value for "nothing set").
package com.google.firebase.remoteconfig;

import android.util.Log;

public class FirebaseRemoteConfig {

    private static FirebaseRemoteConfig instance;

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    public String getString(String key) {
        Log.d("FirebaseRemoteConfig", "getString " + key);
        return "";
    }
}

// Plain stand-in for Firebase Remote Config, written from the app's callers: there is no remote side, so a
// fetch brings nothing new and getString gives the default set by the app, or "" for a key without one.
package com.google.firebase.remoteconfig;

import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig {

    private static FirebaseRemoteConfig instance;
    private final Map<String, String> defaults = new HashMap<>();

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    public void setDefaults(Map<String, Object> values) {
        Log.d("FirebaseRemoteConfig", "setDefaults " + values);
        for (Map.Entry<String, Object> e : values.entrySet()) {
            defaults.put(e.getKey(), String.valueOf(e.getValue()));
        }
    }

    public Task<Void> setDefaultsAsync(Map<String, Object> values) {
        setDefaults(values);
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        source.setResult(null);
        return source.getTask();
    }

    public Task<Void> fetch() {
        Log.d("FirebaseRemoteConfig", "fetch");
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        source.setResult(null);
        return source.getTask();
    }

    // false: no fetched values were activated
    public Task<Boolean> activate() {
        Log.d("FirebaseRemoteConfig", "activate");
        TaskCompletionSource<Boolean> source = new TaskCompletionSource<>();
        source.setResult(false);
        return source.getTask();
    }

    public Task<Boolean> fetchAndActivate() {
        fetch();
        return activate();
    }

    public String getString(String key) {
        String value = defaults.get(key);
        Log.d("FirebaseRemoteConfig", "getString " + key + "=" + value);
        return value != null ? value : "";
    }
}

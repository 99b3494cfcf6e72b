/*
 * Stand-in for Firebase Crashlytics (not served here): it keeps the user id, the custom keys with
 * their types and the log lines, as a report would carry them, and logs each.
 */
package com.google.firebase.crashlytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FirebaseCrashlytics {
    private static final String TAG = "Crashlytics";
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    public String userId;
    public final Map<String, Object> customKeys = new LinkedHashMap<>();
    public final List<String> logs = new ArrayList<>();

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void setUserId(String identifier) {
        userId = identifier;
        Log.i(TAG, "user id " + identifier);
    }

    private void key(String key, Object value) {
        customKeys.put(key, value);
        Log.i(TAG, "key " + key + " = " + value);
    }

    public void setCustomKey(String key, String value) { key(key, value); }
    public void setCustomKey(String key, int value) { key(key, value); }
    public void setCustomKey(String key, boolean value) { key(key, value); }
    public void setCustomKey(String key, float value) { key(key, value); }
    public void setCustomKey(String key, double value) { key(key, value); }

    public void log(String message) {
        logs.add(message);
        Log.i(TAG, "log " + message);
    }
}

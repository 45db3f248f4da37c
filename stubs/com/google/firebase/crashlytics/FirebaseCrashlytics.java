// Stand-in for Firebase Crashlytics (its servers and Play services cannot be had here).
// Called members only: it keeps the custom keys, user id, logs and collection flag it is given.
// No crash reports are written, so none are ever pending and no previous run crashed.
package com.google.firebase.crashlytics;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FirebaseCrashlytics {
    private static FirebaseCrashlytics instance;

    private final Map<String, String> customKeys = new HashMap<>();
    private final List<String> logs = new ArrayList<>();
    private String userId;
    private boolean collectionEnabled = true;

    private FirebaseCrashlytics() {
    }

    public static synchronized FirebaseCrashlytics getInstance() {
        if (instance == null) {
            instance = new FirebaseCrashlytics();
        }
        return instance;
    }

    /**
     * The flag lives only in memory here; the real SDK keeps it across app restarts.
     */
    public synchronized void setCrashlyticsCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
    }

    public Task<Boolean> checkForUnsentReports() {
        return Tasks.forResult(false);
    }

    public void sendUnsentReports() {
        // Nothing is ever pending.
    }

    public boolean didCrashOnPreviousExecution() {
        return false;
    }

    // Custom keys are kept as strings, the way the real SDK stores them.
    public synchronized void setCustomKey(String key, String value) {
        // Any number of keys and any length of value are kept here; the real SDK caps both.
        customKeys.put(key, value);
    }

    public void setCustomKey(String key, double value) {
        setCustomKey(key, Double.toString(value));
    }

    public void setCustomKey(String key, float value) {
        setCustomKey(key, Float.toString(value));
    }

    public void setCustomKey(String key, int value) {
        setCustomKey(key, Integer.toString(value));
    }

    public void setCustomKey(String key, boolean value) {
        setCustomKey(key, Boolean.toString(value));
    }

    public synchronized void setUserId(String identifier) {
        userId = identifier;
    }

    public synchronized void log(String message) {
        logs.add(message);
    }
}

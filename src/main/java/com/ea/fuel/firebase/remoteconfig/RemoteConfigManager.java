package com.ea.fuel.firebase.remoteconfig;

import android.os.Bundle;
import android.util.Log;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.ea.ironmonkey.GameActivity;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigValue;

import java.util.HashMap;
import java.util.Map;

/**
 * Manages the Remote Config lifecycle for the native to trigger.
 */
@Keep
public class RemoteConfigManager {

    private static final String LOG_TAG = RemoteConfigManager.class.getName();

    private static void logDebug(String message) {
        if (Utility.DEBUG_ENABLED) {
            Log.d(LOG_TAG, message);
        }
    }

    /**
     * mIsAvailable stays false until a fetch-and-activate task succeeds. Every getter checks it
     * and returns its fallback otherwise, so reads before init or after a failed init never touch
     * mFirebaseRemoteConfig.
     */
    private static FirebaseRemoteConfig mFirebaseRemoteConfig;
    private static boolean mIsAvailable;

    /**
     * Created by logCustomMetrics or setUserProperty on first use, then reused.
     */
    private static FirebaseAnalytics mFirebaseAnalytics;

    @Keep
    public static native void NativeOnInitComplete();
    @Keep
    public static native void NativeOnInitFailed();

    /**
     * Obtains the Remote Config instance and initiates fetch and activate.
     */
    @Keep
    public static void initRemoteConfig() {
        logDebug("initRemoteConfig");

        try {

            // Must be assigned before fetchAndActivate runs, because that method dereferences it
            // without a null check.
            mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();

            logDebug("Fetching and activating remote config...");

            fetchAndActivate();
        } catch (Exception e) {
            // If an exception is thrown here, neither native callback is made and the getters keep
            // returning fallbacks.
            logDebug("Exception occurred with error: "+e.getMessage());
            mIsAvailable = false;
        }
    }

    /**
     * Asynchronously fetches and activates our RemoteConfig.
     * On completion the native side is notified of success or failure.
     */
    @Keep
    public static void fetchAndActivate() {
        logDebug("fetchAndActivate");

        mFirebaseRemoteConfig.fetchAndActivate()
                .addOnCompleteListener(new OnCompleteListener<Boolean>() {
                    @Override
                    public void onComplete(@NonNull Task<Boolean> task) {
                        // This records whether the task succeeded, not its Boolean result. In
                        // Firebase, false means the fetched values were already active, which
                        // still counts as available.
                        mIsAvailable = task.isSuccessful();

                        // The flag is set before the native side is notified, so getters called
                        // from NativeOnInitComplete already see the new state.
                        if (mIsAvailable) {
                            logDebug("Fetched and activated remote config successfully.");
                            NativeOnInitComplete();
                        } else {
                            logDebug("Failed to fetch and activate config!");
                            NativeOnInitFailed();
                        }
                    }
                });
    }

    /**
     * Returns the values of all of the parameters in the active config.
     *
     * @return Map (key and value) -  key - Remote Config parameter key, value - the parameter value as a String;
     *         empty if the config is unavailable
     */
    @Keep
    public static Map<String, String> getAll() {
        logDebug("getAll");

        // A new map is built on each call. It is empty when the config is unavailable, which looks
        // the same as having no parameters.
        Map<String, String> remoteConfigKeys = new HashMap<>();
        if (mIsAvailable) {
            // Every value is converted with asString, whatever type the parameter is read as
            // elsewhere.
            for (Map.Entry<String, FirebaseRemoteConfigValue> entry : mFirebaseRemoteConfig.getAll().entrySet()) {
                logDebug("getAll: key="+entry.getKey()+", value="+entry.getValue().asString());
                remoteConfigKeys.put(entry.getKey(), entry.getValue().asString());
            }
        }

        return remoteConfigKeys;
    }

    /**
     * Returns the value of a Remote Config parameter as a Boolean.
     *
     * @param key the Remote Config parameter key
     * @return the boolean value of this parameter, or false if the config is unavailable
     * @see #getString(String)
     */
    @Keep
    public static boolean getBoolean(String key) {
        logDebug("getBoolean: key="+key);

        if (mIsAvailable) {
            return mFirebaseRemoteConfig.getBoolean(key);
        }

        // The fallbacks false, 0 and "" match Firebase's static defaults for a missing key, so
        // callers cannot tell an unavailable config from an absent parameter.
        return false;
    }

    /**
     * Returns the value of a Remote Config parameter as a double-precision floating point number.
     *
     * @param key the Remote Config parameter key
     * @return the double-precision floating point value of this parameter, or zero if the config is unavailable
     * @see #getString(String)
     */
    @Keep
    public static double getDouble(String key) {
        logDebug("getDouble: key="+key);

        if (mIsAvailable) {
            return mFirebaseRemoteConfig.getDouble(key);
        }

        return 0;
    }

    /**
     * Returns the value of a Remote Config parameter as a long integer.
     *
     * @param key the Remote Config parameter key
     * @return the long integer value of this parameter, or zero if the config is unavailable
     * @see #getString(String)
     */
    @Keep
    public static long getLong(String key) {
        logDebug("getLong: key="+key);

        if (mIsAvailable) {
            return mFirebaseRemoteConfig.getLong(key);
        }

        return 0;
    }

    /**
     * Returns the value of a Remote Config parameter as a String.
     *
     * @param key the Remote Config parameter key
     * @return the string value of this parameter, or an empty string if the config is unavailable
     */
    @Keep
    public static String getString(String key) {
        logDebug("getString: key="+key);

        if (mIsAvailable) {
            return mFirebaseRemoteConfig.getString(key);
        }

        return "";
    }

    /**
     * Logs an event with a key-value set of custom dimensions.
     *
     * @param eventName  The event which should be logged.
     * @param dataPoint  The data-point information.
     */
    @Keep
    public static void logCustomMetrics(String eventName, Map<String, Integer> dataPoint) {
        // Obtain the FirebaseAnalytics instance
        if (mFirebaseAnalytics == null) {
            logDebug("logCustomMetrics: Fetching FirebaseAnalytics instance");
            // The instance is cached after the first call, so the activity is read only once.
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(GameActivity.GetActivity());
        }

        // Log the name
        logDebug("logCustomMetrics: name="+eventName);

        // Create the parameters
        Bundle params = new Bundle();
        logDebug("logCustomMetrics: params {");
        for (Map.Entry<String, Integer> param : dataPoint.entrySet()) {
            String paramKey = param.getKey();
            // A null value in dataPoint throws a NullPointerException here when it is unboxed.
            int paramValue = param.getValue();

            logDebug("logCustomMetrics    key="+paramKey+", value="+paramValue);
            params.putInt(paramKey, paramValue);
        }
        logDebug("logCustomMetrics: }");

        // Log the custom metrics event
        mFirebaseAnalytics.logEvent(eventName, params);
    }

    /**
     * Set a user property to the given value.
     *
     * @param userProperty  The User Property name you want to identify.
     * @param value         The corresponding User Property value.
     */
    @Keep
    public static void setUserProperty(String userProperty, String value) {
        // Obtain the FirebaseAnalytics instance
        if (mFirebaseAnalytics == null) {
            logDebug("setUserProperty: Fetching FirebaseAnalytics instance");
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(GameActivity.GetActivity());
        }

        logDebug("setUserProperty: name="+userProperty+", value="+value);

        // Set the user property
        mFirebaseAnalytics.setUserProperty(userProperty, value);
    }
}

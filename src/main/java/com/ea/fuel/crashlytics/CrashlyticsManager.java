/*
 * Wraps Firebase Crashlytics and Analytics behind static methods. getInstance must run first,
 * because it stores the Analytics instance and the Activity that setScreenName and logEvent rely
 * on. The Crashlytics setters and log calls fetch FirebaseCrashlytics.getInstance() on every call
 * and never touch that state. On its first successful call, getInstance also turns on crash
 * collection and sends any pending reports once the asynchronous check finishes.
 */
package com.ea.fuel.crashlytics;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class CrashlyticsManager {
    public static final boolean DEBUG_ENABLED = false;
    private static FirebaseAnalytics mFirebaseAnalytics = null;
    private static CrashlyticsManager mInstance = null;
    private static Activity mActivity = null;

    /**
     * Builds the singleton only while mInstance is null. Every exception during setup is
     * swallowed, so one thrown before mInstance is assigned leaves it null and a later call tries
     * again.
     */
    public static CrashlyticsManager getInstance(Context context) {
        if (mInstance == null) {
            try {
                mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
                FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
                mInstance = new CrashlyticsManager();
                mActivity = getActivity(context);

                // check if any reports need to be sent
                FirebaseCrashlytics.getInstance().checkForUnsentReports().addOnCompleteListener(new OnCompleteListener<Boolean>() {
                    @Override
                    public void onComplete(Task<Boolean> task)
                    {
                        // The unsent-report check finishes asynchronously, after getInstance has
                        // returned. A failed task or a false result sends nothing.
                        if (task.isSuccessful())
                        {
                            if (task.getResult())
                            {
                                // if there are any crash reports to be sent, force send them
                                FirebaseCrashlytics.getInstance().sendUnsentReports();
                            }
                        }
                    }
                });
            }
            catch (Exception e) {
            }
        }

        return mInstance;
    }

    public static boolean didCrashDuringPreviousExecution() {
        return FirebaseCrashlytics.getInstance().didCrashOnPreviousExecution();
    }



    public static void setString(String key, String str) {
        FirebaseCrashlytics.getInstance().setCustomKey(key, str);
    }

    public static void setDouble(String key, double val) {
        FirebaseCrashlytics.getInstance().setCustomKey(key, val);
    }

    public static void setFloat(String key, float val) {
        FirebaseCrashlytics.getInstance().setCustomKey(key, val);
    }

    public static void setInt(String key, int val) {
        FirebaseCrashlytics.getInstance().setCustomKey(key, val);
    }

    public static void setBool(String key, boolean val) {
        FirebaseCrashlytics.getInstance().setCustomKey(key, val);
    }

    public static void setUserId(String userId) {
        FirebaseCrashlytics.getInstance().setUserId(userId);
    }

    public static void setScreenName(String screenName, String activityName) {
        // Depends on getInstance having run first. Before that, mFirebaseAnalytics is null and
        // this call throws NullPointerException; mActivity may also be null if no Activity was
        // found.
        mFirebaseAnalytics.setCurrentScreen(mActivity, screenName, activityName);
    }
    public static void logEvent(String eventName) {
        // Logs the event with no parameters. The same getInstance precondition applies as for
        // setScreenName.
        mFirebaseAnalytics.logEvent(eventName, null);
    }

    // add an arbitrary message to crash log
    public static void logCrashlyticsMessage(String logMessage)
    {
        FirebaseCrashlytics.getInstance().log(logMessage);
    }

    /**
     * Walks the getBaseContext chain until it reaches an Activity. For example, a ContextWrapper
     * around an Activity yields that Activity after one recursive step. A null context, or a base
     * context that is not a ContextWrapper, ends the walk with null.
     */
    private static Activity getActivity(Context context) {
        if (context == null) {
            return null;
        }

        if (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity)context;
            } else {
                return getActivity(((ContextWrapper) context).getBaseContext());
            }
        }
        return null;
    }

    private CrashlyticsManager() {
    }
}

// Stand-in for the online-services library's lifecycle hub, which ships with the engine (not in
// this repository). Called members only: it keeps the current activity and logs each event.
package com.ea.nimble;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class ApplicationLifecycle
{
    private static final String TAG = "ApplicationLifecycle";
    private static Activity s_activity = null;

    private static void onEvent(String event, Activity activity)
    {
        s_activity = activity;
        Log.v(TAG, event + " " + activity.getClass().getSimpleName());
    }

    public static void onActivityCreate(Bundle savedInstanceState, Activity activity)
    {
        onEvent("onActivityCreate", activity);
    }

    public static void onActivityStart(Activity activity)
    {
        onEvent("onActivityStart", activity);
    }

    public static void onActivityRestart(Activity activity)
    {
        onEvent("onActivityRestart", activity);
    }

    public static void onActivityResume(Activity activity)
    {
        onEvent("onActivityResume", activity);
    }

    public static void onActivityPause(Activity activity)
    {
        onEvent("onActivityPause", activity);
    }

    public static void onActivityStop(Activity activity)
    {
        onEvent("onActivityStop", activity);
    }

    public static void onActivityDestroy(Activity activity)
    {
        onEvent("onActivityDestroy", activity);
        s_activity = null;
    }

    public static void onActivityRestoreInstanceState(Bundle savedInstanceState, Activity activity)
    {
        onEvent("onActivityRestoreInstanceState", activity);
    }

    public static void onActivitySaveInstanceState(Bundle outState, Activity activity)
    {
        onEvent("onActivitySaveInstanceState", activity);
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data, Activity activity)
    {
        onEvent("onActivityResult " + requestCode + "/" + resultCode, activity);
    }

    public static void onActivityWindowFocusChanged(boolean hasFocus, Activity activity)
    {
        onEvent("onActivityWindowFocusChanged " + hasFocus, activity);
    }

    public static void onActivityRetainNonConfigurationInstance()
    {
        Log.v(TAG, "onActivityRetainNonConfigurationInstance");
    }
}

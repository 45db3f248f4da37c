// Stand-in for the engine's audio bridge, which ships with the native engine (not in this
// repository). Called members only: it keeps whether audio is started and logs each change.
package com.ea.EAAudioCore;

import android.app.Activity;
import android.util.Log;

public class AndroidEAAudioCore
{
    private static final String TAG = "EAAudioCore";
    private static Activity s_activity = null;

    public static void Startup(Activity activity, int channels)
    {
        s_activity = activity;
        Log.i(TAG, "Startup: " + channels + " channels");
    }

    public static void Shutdown()
    {
        if (s_activity != null)
        {
            s_activity = null;
            Log.i(TAG, "Shutdown");
        }
    }
}

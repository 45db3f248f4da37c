// Stand-in for the engine's storage folder bridge, which ships with the native engine (not in
// this repository). Called members only: it keeps the app's files folder.
package com.ea.EAMIO;

import android.app.Activity;
import android.util.Log;

public class StorageDirectory
{
    private static String s_filesDir = null;

    public static void Startup(Activity activity)
    {
        s_filesDir = activity.getFilesDir().getAbsolutePath();
        Log.i("StorageDirectory", "Startup: " + s_filesDir);
    }

    public static void Shutdown()
    {
        s_filesDir = null;
        Log.i("StorageDirectory", "Shutdown");
    }
}

// Stand-in for the engine's file system bridge, which ships with the native engine (not in this
// repository). Called members only: it keeps the context the engine's files resolve against.
package com.ea.rwfilesystem;

import android.content.Context;
import android.util.Log;

public class rwfilesystem
{
    private static Context s_context = null;

    public static void Startup(Context context)
    {
        s_context = context.getApplicationContext();
        Log.i("rwfilesystem", "Startup");
    }

    public static void Shutdown()
    {
        s_context = null;
        Log.i("rwfilesystem", "Shutdown");
    }
}

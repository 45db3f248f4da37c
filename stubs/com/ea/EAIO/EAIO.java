// Stand-in for the engine's file I/O bridge, which ships with the native engine (not in this
// repository). Called members only: it keeps the asset manager the engine reads from.
package com.ea.EAIO;

import android.app.Activity;
import android.content.res.AssetManager;
import android.util.Log;

public class EAIO
{
    private static AssetManager s_assets = null;

    public static void Startup(Activity activity)
    {
        s_assets = activity.getAssets();
        Log.i("EAIO", "Startup");
    }

    public static void Shutdown()
    {
        s_assets = null;
        Log.i("EAIO", "Shutdown");
    }
}

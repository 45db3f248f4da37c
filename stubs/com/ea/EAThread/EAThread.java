// Stand-in for the engine's thread bridge, which ships with the native engine (not in this
// repository). Called members only: it notes the thread that initialised it.
package com.ea.EAThread;

import android.util.Log;

public class EAThread
{
    public static void Init()
    {
        Log.i("EAThread", "Init on " + Thread.currentThread().getName());
    }
}

/*
 * Exposes a lazily created, single instance of a GameComponent whose only lifecycle hook,
 * onCreate, writes a debug log line and does nothing else.
 */
package com.ea.fuel.firebase.remoteconfig;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.Keep;

import com.ea.ironmonkey.components.GameComponent;

@Keep
public class RemoteConfigComponent extends GameComponent {

    private static final String LOG_TAG = RemoteConfigComponent.class.getName();

    private static void logDebug(String message) {
        // Utility.DEBUG_ENABLED is a constant false, so as the code stands this never logs.
        if (Utility.DEBUG_ENABLED) {
            Log.d(LOG_TAG, message);
        }
    }

    private static RemoteConfigComponent s_instance = null;

    @Keep
    public static RemoteConfigComponent getInstance() {
        // The constructor is private, so this first-call creation is the only way to get an
        // instance.
        if (s_instance == null) {
            s_instance = new RemoteConfigComponent();
        }
        return s_instance;
    }

    private RemoteConfigComponent() {
    }

    @Override
    public void onCreate(Activity activity, Bundle savedInstanceState) {
        logDebug("onCreate");
    }

}

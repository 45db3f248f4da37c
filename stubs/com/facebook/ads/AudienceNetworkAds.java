// Stand-in for Meta Audience Network's AudienceNetworkAds (ads are not rebuilt here). Called members only.
package com.facebook.ads;

import android.content.Context;

/** Initializing marks the network initialized. */
public class AudienceNetworkAds {
    private static boolean initialized;

    private AudienceNetworkAds() {
    }

    public static void initialize(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }
        initialized = true;
    }

    public static boolean isInitialized(Context context) {
        return initialized;
    }
}

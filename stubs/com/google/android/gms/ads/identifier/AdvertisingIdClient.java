// Stand-in for Google Play services' AdvertisingIdClient (play-services-ads-identifier), which
// asks the Play services app (not on this host) for the id. Called members only. It plays the
// device's advertising-id service: an id made on first use, the same for every later call.
package com.google.android.gms.ads.identifier;

import android.content.Context;

import java.util.UUID;

public class AdvertisingIdClient {

    private static String id;

    /**
     * Unlike the real call, works on the main thread and never throws.
     */
    public static synchronized Info getAdvertisingIdInfo(Context context) {
        if (id == null) {
            id = UUID.randomUUID().toString();
        }
        return new Info(id);
    }

    public static class Info {
        private final String id;

        Info(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }
}

// Stand-in for Unity Ads' MetaData (ads are not rebuilt here). Called members only.
package com.unity3d.ads.metadata;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Values for the ads SDK. A MetaData starts from what earlier ones committed; set stages a
 * value and commit publishes the staged values to the process-wide store.
 */
public class MetaData {
    private static final Map<String, Object> committed = new HashMap<>();

    private final Context context;
    private final Map<String, Object> values;

    public MetaData(Context context) {
        this.context = context;
        synchronized (committed) {
            values = new HashMap<>(committed);
        }
    }

    /** Stages a value; false for a null or empty key. */
    public boolean set(String key, Object value) {
        if (key == null || key.isEmpty()) {
            return false;
        }
        values.put(key, value);
        return true;
    }

    public Object get(String key) {
        return values.get(key);
    }

    public void commit() {
        synchronized (committed) {
            // Committed values live only in this process's memory, unlike Unity Ads, which writes
            // them to its own storage.
            committed.putAll(values);
        }
    }
}

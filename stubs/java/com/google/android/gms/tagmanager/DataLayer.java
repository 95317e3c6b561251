/*
 * Stand-in for Google Tag Manager's DataLayer (com.google.android.gms.tagmanager), whose pushes fire
 * tags configured on Google's servers. This one logs each push when the Tag Manager's verbose
 * logging is on.
 */
package com.google.android.gms.tagmanager;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class DataLayer {

    private static final String TAG = "GoogleTagManager";

    volatile boolean verbose;

    DataLayer() {
    }

    /** Makes a map from alternating keys and values. */
    public static Map<String, Object> mapOf(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<String, Object>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    /**
     * Stores nothing here; Tag Manager's DataLayer merges each push into its model.
     */
    public void push(Map<String, Object> update) {
        if (verbose) {
            Log.v(TAG, "push " + update);
        }
    }

    /** Pushes the update with its "event" key set to the event name. */
    public void pushEvent(String eventName, Map<String, Object> update) {
        Map<String, Object> event = new HashMap<String, Object>(update);
        event.put("event", eventName);
        push(event);
    }
}

/*
 * Stand-in for Firebase's FirebaseAnalytics (com.google.firebase.analytics), which sends events to
 * Google's servers. This one keeps each event with a copy of its parameters in memory, so a run or
 * a test can read them, and logs it.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class FirebaseAnalytics {

    private static final String TAG = "FirebaseAnalytics";

    private static FirebaseAnalytics sInstance;

    private final List<Map.Entry<String, Bundle>> mEvents = new ArrayList<Map.Entry<String, Bundle>>();

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new FirebaseAnalytics();
        }
        return sInstance;
    }

    public synchronized void logEvent(String name, Bundle params) {
        Bundle copy = new Bundle(params);
        mEvents.add(new AbstractMap.SimpleImmutableEntry<String, Bundle>(name, copy));
        Log.d(TAG, "event " + name + " " + copy);
    }

    /** Read by runs and tests: the events logged so far. */
    public synchronized List<Map.Entry<String, Bundle>> getLoggedEvents() {
        return Collections.unmodifiableList(new ArrayList<Map.Entry<String, Bundle>>(mEvents));
    }
}

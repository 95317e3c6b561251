/*
 * Stand-in for Flurry Analytics' FlurryAgent (com.flurry.android), whose events and sessions go to
 * Flurry's servers. This one keeps what it is given in memory (events with their parameters, open
 * sessions) so a run or a test can read it, and writes a Log line unless logging was turned off.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import com.flurry.android.marketing.FlurryMarketingModule;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class FlurryAgent {

    private static final String TAG = "FlurryAgent";

    private static boolean sLogEnabled = true;
    private static int sActiveSessions;
    private static final List<Map.Entry<String, Map<String, String>>> sEvents =
            new ArrayList<Map.Entry<String, Map<String, String>>>();

    private FlurryAgent() {
    }

    public static void logEvent(String eventName) {
        logEvent(eventName, new HashMap<String, String>());
    }

    public static synchronized void logEvent(String eventName, Map<String, String> parameters) {
        Map<String, String> copy = new HashMap<String, String>(parameters);
        sEvents.add(new AbstractMap.SimpleImmutableEntry<String, Map<String, String>>(eventName, copy));
        log("event " + eventName + " " + copy);
    }

    public static synchronized void onStartSession(Context context, String apiKey) {
        sActiveSessions++;
        log("session started for " + context.getClass().getSimpleName() + " (" + apiKey + "), open: " + sActiveSessions);
    }

    public static synchronized void onEndSession(Context context) {
        if (sActiveSessions > 0) {
            sActiveSessions--;
        }
        log("session ended for " + context.getClass().getSimpleName() + ", open: " + sActiveSessions);
    }

    /** Read by runs and tests: the events logged so far, each with a copy of its parameters. */
    public static synchronized List<Map.Entry<String, Map<String, String>>> getLoggedEvents() {
        return Collections.unmodifiableList(new ArrayList<Map.Entry<String, Map<String, String>>>(sEvents));
    }

    /** Read by runs and tests: sessions started and not yet ended. */
    public static synchronized int getActiveSessionCount() {
        return sActiveSessions;
    }

    private static void log(String message) {
        if (sLogEnabled) {
            Log.d(TAG, message);
        }
    }

    public static class Builder {
        private boolean mLogEnabled = true;
        private FlurryMarketingModule mModule;

        public Builder withLogEnabled(boolean logEnabled) {
            mLogEnabled = logEnabled;
            return this;
        }

        public Builder withModule(FlurryMarketingModule module) {
            mModule = module;
            return this;
        }

        public void build(Context context, String apiKey) {
            synchronized (FlurryAgent.class) {
                sLogEnabled = mLogEnabled;
            }
            log("started with key " + apiKey + (mModule != null ? " and the marketing module" : ""));
            if (mModule != null) {
                mModule.start();
            }
        }
    }
}

/*
 * Stand-in for Flurry Analytics' FlurryAgent (com.flurry.android), whose events and sessions go to
 * Flurry's servers. This one counts the open sessions and writes a Log line for each event and
 * session unless logging was turned off.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import com.flurry.android.marketing.FlurryMarketingModule;

import java.util.HashMap;
import java.util.Map;

public final class FlurryAgent {

    private static final String TAG = "FlurryAgent";

    private static boolean sLogEnabled = true;
    private static int sActiveSessions;

    private FlurryAgent() {
    }

    public static void logEvent(String eventName) {
        logEvent(eventName, new HashMap<String, String>());
    }

    public static synchronized void logEvent(String eventName, Map<String, String> parameters) {
        log("event " + eventName + " " + parameters);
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

        /**
         * Unlike Flurry's build, which starts the agent with the key, this only stores the logging
         * flag, logs the key and starts the module.
         */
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

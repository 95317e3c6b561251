/*
 * Stand-in for Firebase Crashlytics' FirebaseCrashlytics (com.google.firebase.crashlytics), which
 * sends crash reports to Google's servers. Like it, it needs the default FirebaseApp first; it
 * keeps the collection setting it is given, readable by runs and tests, and logs it.
 */
package com.google.firebase.crashlytics;

import android.util.Log;

import com.google.firebase.FirebaseApp;

public class FirebaseCrashlytics {

    private static final String TAG = "FirebaseCrashlytics";

    private static FirebaseCrashlytics sInstance;

    private boolean mCollectionEnabled;

    private FirebaseCrashlytics() {
    }

    public static synchronized FirebaseCrashlytics getInstance() {
        if (sInstance == null) {
            FirebaseApp.getInstance();
            sInstance = new FirebaseCrashlytics();
        }
        return sInstance;
    }

    public synchronized void setCrashlyticsCollectionEnabled(boolean enabled) {
        mCollectionEnabled = enabled;
        Log.d(TAG, "collection enabled: " + enabled);
    }

    /** Read by runs and tests. */
    public synchronized boolean isCrashlyticsCollectionEnabled() {
        return mCollectionEnabled;
    }
}

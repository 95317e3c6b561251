/*
 * Stand-in for Firebase Crashlytics' FirebaseCrashlytics (com.google.firebase.crashlytics), which
 * sends crash reports to Google's servers. Like it, it needs the default FirebaseApp first; it logs
 * the collection setting it is given.
 */
package com.google.firebase.crashlytics;

import android.util.Log;

import com.google.firebase.FirebaseApp;

public class FirebaseCrashlytics {

    private static final String TAG = "FirebaseCrashlytics";

    private static FirebaseCrashlytics sInstance;

    private FirebaseCrashlytics() {
    }

    public static synchronized FirebaseCrashlytics getInstance() {
        if (sInstance == null) {
            FirebaseApp.getInstance();
            sInstance = new FirebaseCrashlytics();
        }
        return sInstance;
    }

    /**
     * Only logged here; Crashlytics also keeps the setting across launches.
     */
    public void setCrashlyticsCollectionEnabled(boolean enabled) {
        Log.d(TAG, "collection enabled: " + enabled);
    }
}

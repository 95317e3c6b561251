/*
 * Stand-in for Firebase's FirebaseApp (com.google.firebase), which is set up from the project's
 * Google services configuration. This one holds the application context for the other Firebase
 * stand-ins (FirebaseCrashlytics, FirebaseInstanceId).
 */
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {

    private static FirebaseApp sDefaultApp;

    private final Context mApplicationContext;

    private FirebaseApp(Context applicationContext) {
        mApplicationContext = applicationContext;
    }

    /**
     * Never null here; Firebase's initializeApp returns null when the resources hold no options.
     */
    public static synchronized FirebaseApp initializeApp(Context context) {
        if (sDefaultApp == null) {
            sDefaultApp = new FirebaseApp(context.getApplicationContext());
        }
        return sDefaultApp;
    }

    /** Used by the other Firebase stand-ins. */
    public static synchronized FirebaseApp getInstance() {
        if (sDefaultApp == null) {
            throw new IllegalStateException("Default FirebaseApp is not initialized; call FirebaseApp.initializeApp first");
        }
        return sDefaultApp;
    }

    /** Used by the other Firebase stand-ins. */
    public Context getApplicationContext() {
        return mApplicationContext;
    }
}

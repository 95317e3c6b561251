/*
 * Stand-in for Google Cloud Messaging's GoogleCloudMessaging (com.google.android.gms.gcm), whose
 * registration ids are issued by Google's servers. This one makes a random id per sender and keeps
 * it for the install in private SharedPreferences, so registering again returns the same id.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

    private static final String TAG = "GoogleCloudMessaging";
    private static final String PREFS_NAME = "gcm_stand_in_registrations";

    private static GoogleCloudMessaging sInstance;

    private final Context mContext;

    private GoogleCloudMessaging(Context context) {
        mContext = context;
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleCloudMessaging(context.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * Runs on any thread here; GoogleCloudMessaging throws an IOException (MAIN_THREAD) when
     * called on the main thread.
     */
    public synchronized String register(String senderId) throws IOException {
        SharedPreferences prefs = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String registrationId = prefs.getString(senderId, null);
        if (registrationId == null) {
            registrationId = UUID.randomUUID().toString();
            if (!prefs.edit().putString(senderId, registrationId).commit()) {
                throw new IOException("could not store the registration id");
            }
        }
        Log.d(TAG, "registered for " + senderId + ": " + registrationId);
        return registrationId;
    }
}

/*
 * Stand-in for Firebase's FirebaseInstanceId (com.google.firebase.iid), whose push tokens are issued
 * by Google's servers. This one makes a random token once per install, keeps it in private
 * SharedPreferences and hands it out through a completed Task (play-services-tasks), whose
 * listeners run on the main thread.
 */
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.util.UUID;

public class FirebaseInstanceId {

    private static final String TAG = "FirebaseInstanceId";
    private static final String PREFS_NAME = "firebase_iid_stand_in";
    private static final String TOKEN_KEY = "token";

    private static FirebaseInstanceId sInstance;

    private final Context mContext;

    private FirebaseInstanceId(Context context) {
        mContext = context;
    }

    public static synchronized FirebaseInstanceId getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseInstanceId(FirebaseApp.getInstance().getApplicationContext());
        }
        return sInstance;
    }

    public Task<InstanceIdResult> getInstanceId() {
        String token;
        synchronized (this) {
            SharedPreferences prefs = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            token = prefs.getString(TOKEN_KEY, null);
            if (token == null) {
                token = UUID.randomUUID().toString();
                if (!prefs.edit().putString(TOKEN_KEY, token).commit()) {
                    return Tasks.forException(new IllegalStateException("could not store the token"));
                }
                Log.d(TAG, "new token " + token);
            }
        }
        return Tasks.forResult(new InstanceIdResult(token));
    }
}

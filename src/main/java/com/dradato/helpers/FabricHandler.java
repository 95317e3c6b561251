/*
 * Starts Firebase with Crashlytics crash collection switched on, and logs searches as a
 * "SearchAnalytics" Analytics event carrying the title and category. initFabric must run before
 * the Firebase instances are used.
 */
package com.dradato.helpers;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class FabricHandler {

    public static void initFabric(Context context) {
        FirebaseApp.initializeApp(context);
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
    }

    public static void setSearchAnswers(String title, String category, Context mContext) {
        Bundle params = new Bundle();
        params.putString("SearchedTitle", title);
        params.putString("SearchedCategory", category);
        FirebaseAnalytics.getInstance(mContext).logEvent("SearchAnalytics", params);
    }
}

/*
 * Stand-in for Amazon Device Messaging's client (com.amazon.device.messaging.ADM), whose
 * registration ids are issued by Amazon's servers to Kindle devices. This one makes a random id for
 * the install, keeps it in private SharedPreferences and, as ADM does, delivers it asynchronously
 * to the app's handler service: the service of this package whose intent filter has
 * ADMMessageHandlerBase.ACTION_REGISTRATION.
 */
package com.amazon.device.messaging;

import android.content.Context;
import android.content.Intent;

import java.util.UUID;

public class ADM {

    private static final String PREFS_NAME = "adm_stand_in_registration";
    private static final String KEY_ID = "registrationId";

    private final Context mContext;

    public ADM(Context context) {
        mContext = context.getApplicationContext();
    }

    /** The install's registration id, or null before registration has completed. */
    public String getRegistrationId() {
        return mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(KEY_ID, null);
    }

    public void startRegister() {
        String registrationId = UUID.randomUUID().toString();
        mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString(KEY_ID, registrationId)
                .commit();
        Intent intent = new Intent(ADMMessageHandlerBase.ACTION_REGISTRATION);
        intent.setPackage(mContext.getPackageName());
        intent.putExtra(ADMMessageHandlerBase.EXTRA_REGISTRATION_ID, registrationId);
        mContext.startService(intent);
    }
}

/*
 * Stand-in for Amazon Device Messaging's handler base class
 * (com.amazon.device.messaging.ADMMessageHandlerBase): the app's service that ADM tells about its
 * registration. This one receives the intent that the ADM stand-in starts it with and passes the
 * registration id, or the error, to the app's subclass.
 */
package com.amazon.device.messaging;

import android.app.IntentService;
import android.content.Intent;

public abstract class ADMMessageHandlerBase extends IntentService {

    public static final String ACTION_REGISTRATION = "com.amazon.device.messaging.intent.REGISTRATION";
    public static final String EXTRA_REGISTRATION_ID = "registration_id";
    public static final String EXTRA_ERROR = "error";

    protected ADMMessageHandlerBase(String name) {
        super(name);
    }

    @Override
    protected final void onHandleIntent(Intent intent) {
        // Only registration reaches the subclass; ADM's handler also gets messages and
        // unregistration, which this stub drops.
        if (intent == null || !ACTION_REGISTRATION.equals(intent.getAction()))
            return;
        String registrationId = intent.getStringExtra(EXTRA_REGISTRATION_ID);
        if (registrationId != null)
            onRegistered(registrationId);
        else
            onRegistrationError(intent.getStringExtra(EXTRA_ERROR));
    }

    protected abstract void onRegistered(String registrationId);

    protected abstract void onRegistrationError(String errorId);
}

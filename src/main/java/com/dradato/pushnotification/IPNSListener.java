package com.dradato.pushnotification;

import android.content.Context;

/**
 * A push service that can fetch a registration token.
 */
public interface IPNSListener {
  /**
   * Retrieves the registration ID and reports it to the listener.
   * 
   * @param aContext
   * @param listener
   */
  void retrieveRegistrationID(Context aContext, PushNotificationListener listener);
}

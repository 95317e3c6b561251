package com.dradato.pushnotification;

/**
 * Callback for the result of PushNotification.getPNSToken.
 */
public interface PushNotificationListener {
  /**
   * when {@link com.dradato.pushnotification.PushNotification#getPNSToken} got success, this
   * method is for get the notify about that by registrationID.
   * 
   * @param aToken
   * @param isNewTokenReceived
   */
  void onReceivePNSToken(String aToken, boolean isNewTokenReceived);
}

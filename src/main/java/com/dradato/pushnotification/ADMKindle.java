package com.dradato.pushnotification;

import android.content.Context;

import com.amazon.device.messaging.ADM;
import com.amazon.device.messaging.ADMMessageHandlerBase;
import com.dradato.utils.Utils;

/**
 * Push registration of Kindle builds, through Amazon Device Messaging. A registration id ADM
 * already holds is reported at once; otherwise registration starts and the new id reaches the
 * listener through {@link MessageHandler#onRegistered}.
 */
public class ADMKindle implements IPNSListener {

  private static final String TAG = "ADMKindle";

  /**
   * Static, because ADM hands the new id to the MessageHandler service, not to this object.
   */
  private static PushNotificationListener mListener;

  @Override
  public void retrieveRegistrationID(Context aContext, PushNotificationListener listener) {
    // Each call replaces the stored listener, so only the latest caller hears a later
    // onRegistered.
    mListener = listener;
    ADM adm = new ADM(aContext);
    String registrationID = adm.getRegistrationId();
    if (registrationID == null) {
      adm.startRegister();
    } else {
      // false marks an id ADM already held; onRegistered passes true for a newly registered one.
      listener.onReceivePNSToken(registrationID, false);
    }
  }

  /**
   * Receives ADM's registration results (declared in the manifest as a service).
   */
  public static class MessageHandler extends ADMMessageHandlerBase {

    public MessageHandler() {
      super(MessageHandler.class.getName());
    }

    @Override
    protected void onRegistered(String registrationId) {
      // mListener is null in a process where retrieveRegistrationID has not run, and the new id is
      // then dropped.
      if (mListener != null)
        mListener.onReceivePNSToken(registrationId, true);
    }

    @Override
    protected void onRegistrationError(String errorId) {
      // Only logged. The listener is never told registration failed.
      Utils.Logd(TAG, "ADM registration failed: " + errorId);
    }
  }
}

package com.dradato.pushnotification;

import android.content.Context;

import com.dradato.baselibrary.R;
import com.dradato.utils.Utils;

/**
 * Eagerly created singleton that chooses a push service from the configured store type.
 */
public class PushNotification {

  private static PushNotification instance;
  private Context context;
  private IPNSListener pns;
  private PushNotificationListener pnsListener;

  private PushNotification() {}

  static {
    instance = new PushNotification();
  }

  /**
   * this method is used to get the instance of the PushNotification.
   * 
   * @return
   */
  public static PushNotification getInstance() {
    return instance;
  }

  /**
   * this method is used to get the PNSToken
   * 
   * @param aContext
   * @param aPushNotificationListener
   */
  public void getPNSToken(Context aContext, PushNotificationListener aPushNotificationListener) {
    context = aContext;
    pnsListener = aPushNotificationListener;
    String storeType = aContext.getResources().getString(R.string.curr_app_store_type);
    // Without a network connection nothing is tried and the listener is never called.
    if (Utils.checkNetworkStatus(context)) {
      if (storeType.equals(aContext.getResources().getString(R.string.app_store_type_play))) {
        // pns is kept between calls, so for a store type with no push service a handler chosen on
        // an earlier call may still be used.
        pns = new GCMHandler(context);
      } else if (storeType.equals(aContext.getResources().getString(R.string.app_store_type_kindle))) {
        pns = new ADMKindle();
      } else if (storeType.equals(aContext.getResources().getString(R.string.app_store_type_nook))) {
        // no push service for this store
      } else if (storeType.equals(aContext.getResources().getString(R.string.app_store_type_samsung))) {
        // no push service for this store
      }
      // The kindle_side_load flag turns off registration for every store type.
      if (pns != null && !aContext.getResources().getBoolean(R.bool.kindle_side_load)) {
        try {
          pns.retrieveRegistrationID(context, aPushNotificationListener);
        } catch (Exception e) {
          // Failures are only logged and the listener gets no callback.
          Utils.Logd("PushNotification", "PushNotification :- " + e.getLocalizedMessage());
        }
      }
    }
  }
}

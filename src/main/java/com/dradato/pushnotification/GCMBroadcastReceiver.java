package com.dradato.pushnotification;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.legacy.content.WakefulBroadcastReceiver;

import com.dradato.baselibrary.PushNotificationObject;
import com.dradato.baselibrary.R;
import com.dradato.utils.CustomLog;
import com.dradato.utils.NotificationUtils;
import com.dradato.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives the legacy GCM broadcast: logs a registration ID found in the extras and shows the
 * notification a message carries.
 */
public class GCMBroadcastReceiver extends WakefulBroadcastReceiver {


  private Context mContext;

  /**
   * Logs the registration ID carried in the intent extras, and shows a message's notification,
   * while holding a wake lock.
   *
   * @param aContext
   * @param aIntent
   */
  @Override
  public void onReceive(Context aContext, Intent aIntent) {
    Utils.Logd("FBNotification", "onReceive: ");
    if (aIntent != null && aIntent.getExtras() != null) {
      mContext = aContext;
      String registrationID = null;

      Bundle extras = aIntent.getExtras();
      if (extras.containsKey("registration_id"))
        registrationID = extras.getString("registration_id");

      // The wake lock is taken whether or not an ID was found and is always released below, so it
      // only spans the logging and the notification.
      WakeLocker.acquire(mContext);
      // An empty ID is treated like a missing one, so nothing is logged for it.
      if (registrationID != null && !registrationID.equalsIgnoreCase("")) {
        Utils.Logd("PUSH NOTIFICATION",
            mContext.getResources().getString(R.string.str_new_message) + registrationID);
        CustomLog.writeCustomLog("PUSH NOTIFICATION"
            + " function onReceive :- " + " GCMBroadcastReceiver class");
        CustomLog.writeCustomLog("PUSH NOTIFICATION"
            + mContext.getResources().getString(R.string.str_new_message) + registrationID);
      }
      // A message's payload ("data") is shown as a notification.
      receiveNotification(extras, mContext);
      WakeLocker.release();
    }
  }

  /**
   * Expects the payload as a JSON string under "data"; "alert" is
   * required and a missing one throws JSONException, while the other keys fall back to "" or a
   * badge of 0.
   */
  private void receiveNotification(Bundle aBundle, Context aContext) {
    try {
      String dataStr = "";
      if (aBundle != null)
        dataStr = aBundle.getString("data");

      // A null bundle leaves dataStr empty and a bundle without "data" gives null; both skip the
      // notification.
      if (dataStr != null && !dataStr.equalsIgnoreCase("")) {
        JSONObject data = new JSONObject(dataStr);
        String message = data.getString("alert");
        String deeplink = data.has("^d") ? data.getString("^d") : "";
        String audio = data.has("sound") ? data.getString("sound") : "";
        String title = data.has("title") ? data.getString("title") : "";
        int badge = data.has("badge") ? data.getInt("badge") : 0;

        PushNotificationObject notification =
            new PushNotificationObject(title, message, deeplink, audio, badge);
        NotificationUtils notificationUtils = new NotificationUtils(aContext);
        notificationUtils.showNotificationMessage(notification);
        Utils.Logd("PUSH NOTIFICATION", dataStr);
      }
    } catch (JSONException e) {
      CustomLog.writeCustomLog("PUSH NOTIFICATION"
          + " function receiveNotification :- " + " GCMBroadcastReceiver class");
      CustomLog.writeCustomLog(e.getLocalizedMessage());
      e.printStackTrace();
    }
  }
}

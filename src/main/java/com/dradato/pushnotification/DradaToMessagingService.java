/*
 * Receives Firebase Cloud Messaging events for the app. Flurry marketing messages go to
 * FlurryHandler. Other messages that carry a notification payload become a PushNotificationObject
 * and are shown through NotificationUtils, while data-only messages are not shown. When Firebase
 * issues a new token, the service fetches the current instance ID token and, if it is non-empty,
 * registers it with the server through RegisterPushNotification and passes it to FlurryHandler.
 */
package com.dradato.pushnotification;

import android.content.Context;

import com.flurry.android.marketing.messaging.FlurryMessaging;
import com.flurry.android.marketing.messaging.notification.FlurryMessage;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.dradato.baselibrary.AsyncTaskExecutor;
import com.dradato.baselibrary.PushNotificationObject;
import com.dradato.helpers.FlurryHandler;
import com.dradato.utils.NotificationUtils;
import com.dradato.utils.Utils;
import org.json.JSONException;
import org.json.JSONObject;

public class DradaToMessagingService extends FirebaseMessagingService {
    /**
     * The service itself serves as the Context for the notification and registration helpers.
     */
    Context mContext = this;
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        // Flurry messages are checked first, so they never reach the payload handling below.
        if (FlurryMessaging.isFlurryMessage(remoteMessage)) {
            FlurryMessage flurryMessage =
                    FlurryMessaging.convertFcmMessageToFlurryMessage(remoteMessage);

            FlurryHandler.getInstance().showNotification(mContext,flurryMessage);
        } else {


            if (remoteMessage == null)
                return;

            // Check if message contains a notification payload.
            if (remoteMessage.getNotification() != null) {

                RemoteMessage.Notification notification = remoteMessage.getNotification();

                JSONObject object = null;
                // The data map is handed to a JSON object; any failure
                // leaves object null and the notification is still shown without a deeplink.
                if (remoteMessage.getData().size() > 0) {
                    try {
                        object = new JSONObject(remoteMessage.getData());

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Reached only when a notification payload exists; object is null when there is no
                // data or the conversion failed.
                processNotification(notification, object);
            }

        }
    }

    private void processNotification(RemoteMessage.Notification notification,
                                     JSONObject data) {
        NotificationUtils notificationUtils = new NotificationUtils(mContext);
        String title = notification.getTitle();
        String message = notification.getBody();
        String deeplink = "";
        String imageUrl = null;
        // Keys are read in the order deeplink, is_background, image, timestamp, and the first
        // missing or mistyped key throws; for example, a payload with a deeplink but no
        // is_background keeps that deeplink while imageUrl stays null.
        if (data != null) {
            try {
                deeplink = data.getString("deeplink");
                boolean is_background = data.getBoolean("is_background");
                imageUrl = data.getString("image");
                String timestamp = data.getString("timestamp");
            }
            catch (JSONException e){
                e.printStackTrace();
            }
        }

        // Audio is empty and badge is 0 here, the same defaults the GCM receiver uses when those
        // keys are absent.
        PushNotificationObject notificationObject =
                new PushNotificationObject(title, message, deeplink, "", 0);
        // The banner image, when the message gives one.
        notificationObject.setImageUrl(imageUrl);
        notificationUtils.showNotificationMessage(notificationObject);
    }

    @Override
    public void onDeletedMessages() {
        super.onDeletedMessages();
    }

    @Override
    public void onMessageSent(String msgId) {
        super.onMessageSent(msgId);
    }

    @Override
    public void onSendError(String msgId, Exception e) {
        super.onSendError(msgId, e);
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        // The token argument is not used; the instance ID token is fetched asynchronously and
        // handled in the callback.
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(Task<InstanceIdResult> task) {
                        if (!task.isSuccessful()) {
                            Utils.Logd("VendorMessagingService", "getInstanceId failed", task.getException());
                            return;
                        }

                        // Get new Instance ID token
                        String fcm_token = task.getResult().getToken();
                        Utils.Logd("VendorMessagingService", "fcm token " + fcm_token);
                        // Server registration and the Flurry token update happen only for a
                        // non-empty token; a failed task was already logged and returned above.
                        if (fcm_token != null && !fcm_token.equalsIgnoreCase("")) {
                            // The token travels as the first and only parameter, which
                            // RegisterPushNotification reads as params[0].
                            AsyncTaskExecutor.executeConcurrently(new RegisterPushNotification(mContext),
                                    new String[]{fcm_token});

                            FlurryHandler.getInstance().setToken(fcm_token);
                        }
                    }
                });
    }

}

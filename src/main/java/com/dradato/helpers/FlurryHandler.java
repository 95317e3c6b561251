package com.dradato.helpers;

import android.content.Context;
import android.text.TextUtils;

import com.flurry.android.FlurryAgent;
import com.flurry.android.marketing.FlurryMarketingModule;
import com.flurry.android.marketing.FlurryMarketingOptions;
import com.flurry.android.marketing.messaging.FlurryMessaging;
import com.flurry.android.marketing.messaging.FlurryMessagingListener;
import com.flurry.android.marketing.messaging.notification.FlurryMessage;
import com.dradato.baselibrary.PapyrusConst;
import com.dradato.baselibrary.PushNotificationObject;
import com.dradato.baselibrary.R;
import com.dradato.utils.CustomWebClient;
import com.dradato.utils.NotificationUtils;
import com.dradato.utils.Utils;

import java.util.HashMap;

/**
 * Lazily created process-wide singleton. It is also registered as the Flurry messaging listener.
 */
public class FlurryHandler implements FlurryMessagingListener {
    private static FlurryHandler flurryHandler;
    private Context mContext;

    /**
     * Not synchronized, so concurrent first calls can create more than one instance.
     */
    public static FlurryHandler getInstance() {
        if (flurryHandler == null) {
            flurryHandler = new FlurryHandler();
        }
        return flurryHandler;
    }

    public void initFlurry(Context context, String partnerId) {
        // The stored context is used later by the notification callbacks. initFlurry must run
        // before they fire.
        mContext = context;
        // The marketing/messaging module, and with it the notification callbacks, is attached only
        // when a partner ID is given.
        if (!TextUtils.isEmpty(partnerId)) {
            new FlurryAgent
                    .Builder()
                    .withLogEnabled(false)
                    .withModule(getMarketingModule(context, partnerId))
                    .build(context, context.getString(R.string.flurry_id));
        } else {
            new FlurryAgent
                    .Builder()
                    .withLogEnabled(false)
                    .build(context, context.getString(R.string.flurry_id));
        }
    }

    public void setToken(String token) {
        FlurryMessaging.setToken(token);
    }

    private FlurryMarketingModule getMarketingModule(Context context, String partnerId) {
        // Setup marketing options
        FlurryMarketingOptions marketingOptions =
                new FlurryMarketingOptions.Builder()
                        .setupMessagingWithAutoIntegration()
                        .withDefaultNotificationChannelId(PapyrusConst.PUSH_NOTIF_CHANNEL_ID)
                        .withDefaultNotificationIconResourceId(R.drawable.app_logo_hover)
                        .withDefaultNotificationIconAccentColor(context.getResources().getColor(R.color.bottom_grey))
                        .withFlurryMessagingListener(this)
                        .build();
        // Initialize marketing module
        return new FlurryMarketingModule(marketingOptions);
    }

    public void showNotification(Context context, FlurryMessage flurryMessage) {
        if (flurryMessage != null) {
            Utils.Logi("GCM", "Notification Received: " + flurryMessage.toString());
            // Banner notifications and bodies longer than 50 characters go through the app's own
            // renderer. Shorter plain ones use Flurry's default display.
            if (flurryMessage.getAppData().containsKey("banner") || flurryMessage.getBody().length() > SMALL_TEXT_LIMIT) {
                processNotification(flurryMessage);
            } else
                FlurryMessaging.showNotification(context, flurryMessage);
        }
    }

    private final int SMALL_TEXT_LIMIT = 50;

    /**
     * Called when an incoming notification arrives. Notifications carrying a banner are
     * shown by this class; others are only logged.
     *
     * @param notification the notification to display.
     * @return {@code true} if the notification was shown here; {@code false} otherwise.
     */
    @Override
    public boolean onNotificationReceived(FlurryMessage notification) {
        // Returning true tells Flurry the app has shown the notification itself.
        if (notification.getAppData().containsKey("banner")) {
            /** for Notification with pics **/
            processNotification(notification);
            return true;
        } else {
            /** for Normal Notification type **/
            FlurryMessaging.logNotificationReceived(notification);
        }
        return false;
    }

    /**
     * Called when an incoming notification is clicked.
     *
     * @param notification the notification data.
     * @return {@code true} if a deeplink was opened; {@code false} otherwise.
     */
    @Override
    public boolean onNotificationClicked(FlurryMessage notification) {
        //log the clicked action
        FlurryMessaging.logNotificationClicked(notification);
        //navigate to Home screen
        CustomWebClient.getInstance().processUrl(mContext, "dradato" + "://" + "navigatetoshelf" + "/" + "home", null, null);
        // Home is opened first, then the deeplink if there is one, so the deeplink screen sits
        // above home.
        if (notification.getAppData() != null && notification.getAppData().containsKey("deeplink")) {
            //navigate to deeplink
            String deeplinkurl = notification.getAppData().get("deeplink");
            if (!TextUtils.isEmpty(deeplinkurl)) {
                CustomWebClient.getInstance().processUrl(mContext, deeplinkurl, null, null);
                return true;
            }
        }
        return false;
    }

    /**
     * Called when a notification is cancelled by the user.
     *
     * @param flurryMessage the notification data.
     */
    @Override
    public void onNotificationCancelled(FlurryMessage flurryMessage) {
        FlurryMessaging.logNotificationCancelled(flurryMessage);
    }

    /**
     * Called when the messaging token is refreshed.
     *
     * @param newToken the new token
     */
    @Override
    public void onTokenRefresh(String newToken) {
        setToken(newToken);
    }

    @Override
    public void onNonFlurryNotificationReceived(Object o) {

    }

    /**
     * Builds the app's own notification, with the "banner" value as its image URL (null when the
     * key is missing).
     */
    private void processNotification(FlurryMessage fMsg) {
        FlurryMessaging.logNotificationReceived(fMsg);
        NotificationUtils notificationUtils = new NotificationUtils(mContext);
        String title = fMsg.getTitle();
        String message = fMsg.getBody();
        String action = fMsg.getClickAction();
        HashMap<String, String> data = fMsg.getAppData();
        String banner = data.containsKey("banner") ? data.get("banner") : null;
        PushNotificationObject pushNotificationObject = new PushNotificationObject(title, message, action, "", 0);
        pushNotificationObject.setImageUrl(banner);
        notificationUtils.showNotificationMessage(pushNotificationObject);
    }
}

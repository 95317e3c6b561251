/*
 * Stand-in for Flurry's FlurryMessagingListener (com.flurry.android.marketing.messaging): the
 * callbacks an app gets for Flurry push messages, which come from Flurry's servers.
 */
package com.flurry.android.marketing.messaging;

import com.flurry.android.marketing.messaging.notification.FlurryMessage;

public interface FlurryMessagingListener {

    boolean onNotificationReceived(FlurryMessage message);

    boolean onNotificationClicked(FlurryMessage message);

    void onNotificationCancelled(FlurryMessage message);

    void onTokenRefresh(String token);

    void onNonFlurryNotificationReceived(Object message);
}

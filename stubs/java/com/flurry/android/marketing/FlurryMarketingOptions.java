/*
 * Stand-in for Flurry's FlurryMarketingOptions (com.flurry.android.marketing): the settings of the
 * push-messaging module, whose messages come from Flurry's servers. It only holds what it is given;
 * FlurryMessaging uses the notification defaults when it shows a message.
 */
package com.flurry.android.marketing;

import com.flurry.android.marketing.messaging.FlurryMessagingListener;

public class FlurryMarketingOptions {

    String channelId;
    int iconResId;
    int accentColor;
    // Flurry calls it for messages its own servers deliver; none arrive here.
    FlurryMessagingListener listener;

    private FlurryMarketingOptions() {
    }

    public static class Builder {
        private final FlurryMarketingOptions mOptions = new FlurryMarketingOptions();

        /** Messages reach this stand-in only through the app's own FCM service, so nothing to set. */
        public Builder setupMessagingWithAutoIntegration() {
            return this;
        }

        public Builder withDefaultNotificationChannelId(String channelId) {
            mOptions.channelId = channelId;
            return this;
        }

        public Builder withDefaultNotificationIconResourceId(int iconResId) {
            mOptions.iconResId = iconResId;
            return this;
        }

        public Builder withDefaultNotificationIconAccentColor(int accentColor) {
            mOptions.accentColor = accentColor;
            return this;
        }

        public Builder withFlurryMessagingListener(FlurryMessagingListener listener) {
            mOptions.listener = listener;
            return this;
        }

        public FlurryMarketingOptions build() {
            return mOptions;
        }
    }
}

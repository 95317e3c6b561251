/*
 * Stand-in for Flurry's FlurryMarketingModule (com.flurry.android.marketing), the push-messaging
 * module FlurryAgent.Builder starts. Starting it hands its notification defaults to FlurryMessaging.
 */
package com.flurry.android.marketing;

import com.flurry.android.marketing.messaging.FlurryMessaging;

public class FlurryMarketingModule {

    private final FlurryMarketingOptions mOptions;

    public FlurryMarketingModule(FlurryMarketingOptions options) {
        mOptions = options;
    }

    /** Called by FlurryAgent.Builder.build (stand-in wiring). */
    public void start() {
        FlurryMessaging.setNotificationDefaults(mOptions.channelId, mOptions.iconResId, mOptions.accentColor);
    }
}

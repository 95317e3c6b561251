/*
 * Stand-in for Flurry's FlurryMessage (com.flurry.android.marketing.messaging.notification): one
 * push message sent through Flurry's servers, as FlurryMessaging builds it from an FCM message.
 */
package com.flurry.android.marketing.messaging.notification;

import java.util.HashMap;

public class FlurryMessage {

    private final String mTitle;
    private final String mBody;
    private final String mClickAction;
    private final HashMap<String, String> mAppData;

    public FlurryMessage(String title, String body, String clickAction, HashMap<String, String> appData) {
        mTitle = title;
        mBody = body;
        mClickAction = clickAction;
        mAppData = appData;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getBody() {
        return mBody;
    }

    public String getClickAction() {
        return mClickAction;
    }

    public HashMap<String, String> getAppData() {
        return mAppData;
    }

    @Override
    public String toString() {
        return "FlurryMessage{title=" + mTitle + ", body=" + mBody + ", clickAction=" + mClickAction
                + ", appData=" + mAppData + "}";
    }
}

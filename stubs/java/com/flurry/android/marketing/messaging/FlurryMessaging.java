/*
 * Stand-in for Flurry's FlurryMessaging (com.flurry.android.marketing.messaging), whose tokens and
 * notification reports go to Flurry's servers. Here the token and the reports are written as Log
 * lines, and showNotification posts a real notification with the defaults the marketing module was
 * built with.
 *
 * A Flurry message, in this stand-in, is an FCM message whose data has the key "flurry"; its data
 * keys "title", "body" and "click_action" give the message's parts and the other keys are its app
 * data.
 */
package com.flurry.android.marketing.messaging;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.flurry.android.marketing.messaging.notification.FlurryMessage;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;

public final class FlurryMessaging {

    private static final String TAG = "FlurryMessaging";
    private static final String MARKER_KEY = "flurry";
    private static final String TITLE_KEY = "title";
    private static final String BODY_KEY = "body";
    private static final String CLICK_ACTION_KEY = "click_action";

    private static String sChannelId;
    private static int sIconResId;
    private static int sAccentColor;
    private static int sNextNotificationId = 1;

    private FlurryMessaging() {
    }

    /** Set when the marketing module starts (stand-in wiring). */
    public static synchronized void setNotificationDefaults(String channelId, int iconResId, int accentColor) {
        sChannelId = channelId;
        sIconResId = iconResId;
        sAccentColor = accentColor;
    }

    public static void setToken(String token) {
        Log.d(TAG, "token " + token);
    }

    public static boolean isFlurryMessage(RemoteMessage remoteMessage) {
        return remoteMessage.getData().containsKey(MARKER_KEY);
    }

    public static FlurryMessage convertFcmMessageToFlurryMessage(RemoteMessage remoteMessage) {
        HashMap<String, String> appData = new HashMap<String, String>(remoteMessage.getData());
        appData.remove(MARKER_KEY);
        String title = appData.remove(TITLE_KEY);
        String body = appData.remove(BODY_KEY);
        String clickAction = appData.remove(CLICK_ACTION_KEY);
        return new FlurryMessage(title, body, clickAction, appData);
    }

    /**
     * Shows the message on the module's default channel, with its icon and accent colour; a tap
     * opens the app. Without a started marketing module there are no defaults and nothing is shown.
     */
    public static void showNotification(Context context, FlurryMessage message) {
        String channelId;
        int iconResId;
        int accentColor;
        int notificationId;
        synchronized (FlurryMessaging.class) {
            channelId = sChannelId;
            iconResId = sIconResId;
            accentColor = sAccentColor;
            notificationId = sNextNotificationId++;
        }
        if (channelId == null) {
            Log.d(TAG, "marketing module not started, not shown: " + message);
            return;
        }
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(iconResId)
                .setColor(accentColor)
                .setContentTitle(message.getTitle())
                .setContentText(message.getBody())
                .setAutoCancel(true);
        if (intent != null) {
            builder.setContentIntent(PendingIntent.getActivity(context, notificationId, intent, flags));
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(notificationId, builder.build());
        Log.d(TAG, "shown " + message);
    }

    public static void logNotificationReceived(FlurryMessage message) {
        report("received", message);
    }

    public static void logNotificationClicked(FlurryMessage message) {
        report("clicked", message);
    }

    public static void logNotificationCancelled(FlurryMessage message) {
        report("cancelled", message);
    }

    private static void report(String kind, FlurryMessage message) {
        Log.d(TAG, kind + " " + message);
    }
}

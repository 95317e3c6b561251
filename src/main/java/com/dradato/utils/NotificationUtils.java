package com.dradato.utils;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.dradato.PapyrusLogin;
import com.dradato.baselibrary.PapyrusConst;
import com.dradato.baselibrary.PushNotificationObject;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Shows push notifications on the PapyrusConst.PUSH_NOTIF_CHANNEL_ID channel. A tap opens the
 * app's start screen with the notification's link as its data, which PapyrusLogin passes on to the
 * store. A notification with an image URL shows that image as its banner.
 */
public class NotificationUtils {

    private Context mContext;

    public NotificationUtils(Context context) {
        mContext = context;
    }

    /**
     * Without an image the notification is shown at once. With one, the image is downloaded on
     * a new thread and the notification is shown from there, as a big picture; if the download
     * fails it is shown without the picture.
     */
    public void showNotificationMessage(final PushNotificationObject notification) {
        final String imageUrl = notification.getImageUrl();
        if (imageUrl == null || imageUrl.equals("")) {
            notify(notification, null);
        } else {
            // The download must not run on the main thread, where Android throws on network
            // access. NotificationManager.notify may be called from this worker thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    NotificationUtils.this.notify(notification, getBitmapFromUrl(imageUrl));
                }
            }).start();
        }
    }

    private void notify(PushNotificationObject notification, Bitmap banner) {
        String title = notification.getTitle();
        if (title == null || title.equals("")) {
            // A notification without a title falls back to the app's label.
            title = mContext.getApplicationInfo().loadLabel(mContext.getPackageManager()).toString();
        }
        String message = notification.getMessage();

        Intent intent = new Intent(mContext, PapyrusLogin.class);
        // NEW_TASK is needed because mContext need not be an Activity. CLEAR_TOP reuses an
        // existing PapyrusLogin screen instead of stacking a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        String link = notification.getNavigate_url();
        if (link != null && !link.equals("")) {
            intent.setData(Uri.parse(link));
        }
        // Each notification gets its own id, so its request code keeps its own intent and link.
        int notificationId = (int) System.currentTimeMillis();
        // FLAG_UPDATE_CURRENT swaps in this intent's link if a PendingIntent with the same request
        // code already exists.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        // FLAG_IMMUTABLE exists from API 23. Android 12 and later refuse a PendingIntent that
        // states no mutability.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        PendingIntent pendingIntent = PendingIntent.getActivity(mContext, notificationId, intent, flags);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, PapyrusConst.PUSH_NOTIF_CHANNEL_ID)
                .setSmallIcon(mContext.getApplicationInfo().icon)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setContentIntent(pendingIntent);
        // A badge of zero or less sets no count.
        if (notification.getBadge() > 0) {
            builder.setNumber(notification.getBadge());
        }
        if (banner != null) {
            builder.setStyle(new NotificationCompat.BigPictureStyle()
                    .bigPicture(banner)
                    .setSummaryText(message));
        } else {
            // BigTextStyle lets a long message expand instead of being cut to one line.
            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(message));
        }

        NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(notificationId, builder.build());
    }

    /**
     * Downloads and decodes an image; null when it can't be had.
     */
    private Bitmap getBitmapFromUrl(String imageUrl) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(imageUrl).openConnection();
            // Each timeout is 15 seconds: one covers connecting and one covers each read. A
            // stalled server therefore ends in null, not in a thread that never finishes.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            try {
                // decodeStream gives null for data that is not an image, so the notification then
                // goes without a picture.
                return BitmapFactory.decodeStream(input);
            } finally {
                input.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}

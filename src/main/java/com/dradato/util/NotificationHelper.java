package com.dradato.util;

import android.app.NotificationManager;
import android.content.Context;

import androidx.core.app.NotificationCompat;

import com.dradato.baselibrary.PapyrusConst;
import com.dradato.bookshelfparser.TitleObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Shows one title's download progress in the status bar and keeps the latest percent of every
 * download in progress in mapProgress (title id to percent), which the shelf views read to draw
 * their progress. A title leaves the map when its download task has completed.
 */
public class NotificationHelper {

    /**
     * Shared by every instance and keyed by title id, so a second helper for the same title
     * overwrites the first one's percent.
     */
    public static Map<String, Integer> mapProgress = new HashMap<String, Integer>();

    private Context mContext;
    private NotificationManager mNotificationManager;
    private NotificationCompat.Builder mBuilder;
    private String titleId;
    private int notificationId;

    public NotificationHelper(Context context) {
        mContext = context;
        mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public void createNotification(TitleObject titleObject) {
        titleId = titleObject.getTitleID();
        // The notification id comes from the title id's hash, so two titles whose ids hash alike
        // share one notification.
        notificationId = titleId.hashCode();
        // The entry starts at 0 so the shelf shows progress before the first update.
        mapProgress.put(titleId, 0);

        mBuilder = new NotificationCompat.Builder(mContext, PapyrusConst.MISCELLANEOUS_CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(titleObject.getTitleName())
                .setContentText("Downloading...")
                .setProgress(100, 0, false)
                .setOngoing(true)
                .setOnlyAlertOnce(true);
        mNotificationManager.notify(notificationId, mBuilder.build());
    }

    public void progressUpdate(int percentageComplete) {
        // Needs createNotification first: titleId and mBuilder are only set there.
        mapProgress.put(titleId, percentageComplete);
        // The maximum is 100, so the percent is passed as is. setOnlyAlertOnce keeps each update
        // silent.
        mBuilder.setProgress(100, percentageComplete, false)
                .setContentText(percentageComplete + "%");
        mNotificationManager.notify(notificationId, mBuilder.build());
    }

    /**
     * The download task has ended, whatever its result: the title's progress and its
     * notification go away.
     */
    public void completed() {
        mapProgress.remove(titleId);
        mNotificationManager.cancel(notificationId);
    }

    public void clearAllNotifications() {
        // Removes every notification of the app, not only this title's, and leaves mapProgress
        // unchanged.
        mNotificationManager.cancelAll();
    }
}

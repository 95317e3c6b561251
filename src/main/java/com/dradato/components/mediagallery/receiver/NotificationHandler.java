package com.dradato.components.mediagallery.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.dradato.baselibrary.PapyrusConst;
import com.dradato.components.mediagallery.R;
import com.dradato.components.mediagallery.service.SongService;
import com.dradato.components.mediagallery.service.SongServiceManager;
import com.dradato.components.mediagallery.util.PlayerConstants;

/**
 * The playback notification of the media gallery: the track, the book and previous, play or
 * pause, next and close buttons. SongService shows it through the shared instance; the buttons
 * come back to this class as broadcasts (it is declared as a receiver) and go on to
 * SongServiceManager.
 */
public class NotificationHandler extends BroadcastReceiver {

    public static final String ACTION_PREVIOUS = "com.dradato.mediagallery.PREVIOUS";
    public static final String ACTION_PLAY = "com.dradato.mediagallery.PLAY";
    public static final String ACTION_PAUSE = "com.dradato.mediagallery.PAUSE";
    public static final String ACTION_NEXT = "com.dradato.mediagallery.NEXT";
    public static final String ACTION_CLOSE = "com.dradato.mediagallery.CLOSE";

    private static final int NOTIFICATION_ID = 4203;

    private static NotificationHandler notificationHandler;
    private Context mContext;

    /**
     * Used by the system for the button broadcasts.
     */
    public NotificationHandler() {
    }

    public static NotificationHandler getInstance(Context context) {
        if (notificationHandler == null) {
            notificationHandler = new NotificationHandler();
        }
        // Only the application context is kept, so the shared instance holds no activity; each
        // call replaces it.
        notificationHandler.mContext = context.getApplicationContext();
        return notificationHandler;
    }

    /**
     * Shows (or updates) the notification for the track being played: chapter is the track's
     * title, title the book's. While playing it shows a pause button and can't be swiped away;
     * while paused a play button.
     */
    public void showNotif(String title, String artist, String chapter, boolean isPlaying) {
        Notification.Builder builder = new Notification.Builder(mContext);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Android O a notification without a channel is not shown.
            builder.setChannelId(PapyrusConst.MEDIA_GALLERY_CHANNEL_ID);
        }
        // setOngoing(isPlaying) keeps the notification from being swiped away while playing;
        // setOnlyAlertOnce keeps updates for each track change or pause from sounding again.
        builder.setSmallIcon(isPlaying ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause)
                .setContentTitle(chapter)
                .setContentText(title)
                .setOngoing(isPlaying)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .addAction(android.R.drawable.ic_media_previous, mContext.getString(R.string.media_notif_previous),
                        getActionIntent(ACTION_PREVIOUS, 0));
        // Only one of pause and play is shown, so the notification has four buttons.
        if (isPlaying) {
            builder.addAction(android.R.drawable.ic_media_pause, mContext.getString(R.string.media_notif_pause),
                    getActionIntent(ACTION_PAUSE, 1));
        } else {
            builder.addAction(android.R.drawable.ic_media_play, mContext.getString(R.string.media_notif_play),
                    getActionIntent(ACTION_PLAY, 2));
        }
        builder.addAction(android.R.drawable.ic_media_next, mContext.getString(R.string.media_notif_next),
                getActionIntent(ACTION_NEXT, 3))
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, mContext.getString(R.string.media_notif_close),
                        getActionIntent(ACTION_CLOSE, 4));
        if (artist != null && artist.length() > 0) {
            builder.setSubText(artist);
        }
        getNotificationManager().notify(NOTIFICATION_ID, builder.build());
    }

    /**
     * Removes the notification (the service has stopped, or the track can't be played).
     */
    public void onServiceDestroy() {
        getNotificationManager().cancel(NOTIFICATION_ID);
    }

    private NotificationManager getNotificationManager() {
        return (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private PendingIntent getActionIntent(String action, int requestCode) {
        Intent intent = new Intent(mContext, NotificationHandler.class).setAction(action);
        // FLAG_UPDATE_CURRENT refreshes an existing PendingIntent for the same button rather than
        // keeping the old one.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // FLAG_IMMUTABLE exists from Android M; newer Android versions require either it or
            // FLAG_MUTABLE.
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        return PendingIntent.getBroadcast(mContext, requestCode, intent, flags);
    }

    /**
     * A notification button was pressed.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action == null)
            return;
        // The manager sends its requests with the context it was last given.
        SongServiceManager.getInstance(context.getApplicationContext());
        if (action.equals(ACTION_PREVIOUS)) {
            SongServiceManager.playPrev();
        } else if (action.equals(ACTION_PLAY)) {
            SongServiceManager.playPauseEvent(false, false, true, SongService.getCurrPos());
        } else if (action.equals(ACTION_PAUSE)) {
            SongServiceManager.playPauseEvent(true, false, false, -1);
            // The flag is set after the pause is sent.
            PlayerConstants.MANUALLY_PAUSED = true;
        } else if (action.equals(ACTION_NEXT)) {
            SongServiceManager.playNext();
        } else if (action.equals(ACTION_CLOSE)) {
            // Close stops the service.
            SongServiceManager.stopService();
        }
    }
}

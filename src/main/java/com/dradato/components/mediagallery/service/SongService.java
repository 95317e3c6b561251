/*
 * Plays audio through one static MediaPlayer, which is fed URLs from a local AudioServer started
 * in onCreate and driven by intents whose action strings performAction maps to numeric codes.
 * Play, seek-with-reload and speed change all reset the player and call prepareAsync; onPrepared
 * then applies the speed, starts, seeks to previousProgress and notifies SongServiceManager and
 * the notification. isMediaPlayerReset marks these resets so that onCompletion can ignore a
 * completion event that follows one. Progress is written to a per-instance SQLite table on pause
 * and on destroy. Audio focus changes, phone call states and MediaSession buttons all feed back
 * into SongServiceManager.
 */
package com.dradato.components.mediagallery.service;

import android.app.Notification;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.media.RemoteControlClient;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.dradato.baselibrary.ContentData;
import com.dradato.baselibrary.DBProcessor;
import com.dradato.baselibrary.PapyrusConst;
import com.dradato.components.mediagallery.AudioServer;
import com.dradato.components.mediagallery.MG03;
import com.dradato.components.mediagallery.R;
import com.dradato.components.mediagallery.receiver.NotificationHandler;
import com.dradato.components.mediagallery.util.PlayerConstants;
import com.dradato.components.mediagallery.util.UtilFunctions;
import com.dradato.utils.TextUtils;

/**
 * Song Service to perform play pause stop operation
 */
public class SongService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener {
    String LOG_CLASS = "SongService";
    /**
     * The player is static so that the static getters below and other components can query it; it
     * becomes null after onDestroy.
     */
    private static MediaPlayer mp;

    public static final String ACTION_PLAY = "PLAY";
    public static final String ACTION_PAUSE = "PAUSE";
    public static final String ACTION_RESUME = "RESUME";
    public static final String ACTION_STOP = "STOP";
    public static final String ACTION_SEEK = "SEEK_TO";
    public static final String ACTION_SPEED = "PLAYBACK_SPEED";

    /**
     * Records whether audio was playing when a call began, so that a return to the idle call state
     * resumes only in that case.
     */
    private static boolean isAudioPlaying = false;

    private ComponentName remoteComponentName;
    private RemoteControlClient remoteControlClient;

    String path = "";
    String title = "";
    String artist = "";
    String chapter = "";
    private Context mContext;
    /**
     * This path is built once when the service is instantiated. Later changes to the book id or
     * checksum constants are not reflected in it.
     */
    public String SDCARDPath = PapyrusConst.PAPYRUS_BASE_DIRECTORY + "/"
            + PapyrusConst.CURRENT_BOOK_ID + "/"
            + PapyrusConst.CURRENT_BOOK_CHECKSUM + "/";

    Bitmap mDummyAlbumArt;
    private NotificationHandler notificationHandler;

    // For PlayBack Speed Purpose
    int previousProgress = -1;
    /**
     * Set to true before a reset or prepare and cleared once playback starts; onCompletion uses it
     * to skip one completion event.
     */
    private boolean isMediaPlayerReset = false;
    AudioServer audioServer;
    AudioManager audioManager;
    Intent buttonIntent;
    MediaSession mediaSession;
    private DBProcessor dbProcessor;

    @Override
    public void onCreate() {
        super.onCreate();
        // Both onCreate and onStartCommand call startForeground on Android O and later, each time
        // with a fresh id from the same time-based formula.
        int id = (int) (System.currentTimeMillis() % 10000) + 1;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(id, new Notification.Builder(this).setChannelId(PapyrusConst.MEDIA_GALLERY_CHANNEL_ID).build());
        }
        mContext = getApplicationContext();
        // The server must be running before any play request, because every data source is a URL
        // obtained from audioServer.getUrl.
        startServer();
        PlayerConstants.SERVICE_RUNNING = true;
        mp = new MediaPlayer();
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        notificationHandler = NotificationHandler.getInstance(mContext);

        // The service itself handles the prepared, completion and error events, so the callbacks
        // below see every player state change.
        mp.setOnCompletionListener(this);
        mp.setOnPreparedListener(this);
        mp.setOnErrorListener(this);
        try {
            TelephonyManager mgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            if (mgr != null) {
                mContext.getSystemService(Context.TELEPHONY_SERVICE);
                // Any exception during registration, for example a missing phone-state permission,
                // is only logged; playback then continues without call handling.
                mgr.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
            }
        } catch (Exception e) {
            Log.e("tmessages", e.toString());
        }

        initMediaSession();
    }

    /**
     * Initializing Media Session
     */
    private void initMediaSession() {
        // MediaSession exists only on Lollipop and later, so on older versions mediaSession stays
        // null and onDestroy checks for that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            MediaSession.Callback mediaSessionCallback = new MediaSession.Callback() {
                @Override
                public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
                    return super.onMediaButtonEvent(mediaButtonEvent);
                }

                // onPlay and onPause pass the same arguments, so the result depends on
                // mp.isPlaying() at that moment rather than on which button was pressed.
                @Override
                public void onPlay() {
                    // Play button event
                    if (mp != null) {
                        SongServiceManager.playPauseEvent(false, mp.isPlaying(), true,
                                mp.getCurrentPosition());
                    }
                }

                @Override
                public void onPause() {
                    super.onPause();
                    if (mp != null) {
                        SongServiceManager.playPauseEvent(false, mp.isPlaying(), true,
                                mp.getCurrentPosition());
                    }
                }

                @Override
                public void onSkipToNext() {
                    super.onSkipToNext();
                    // Handle next event
                    if (mp != null) {
                        SongServiceManager.playNext();
                    }
                }

                @Override
                public void onSkipToPrevious() {
                    super.onSkipToPrevious();
                    // Handle prev event
                    if (mp != null) {
                        SongServiceManager.playPrev();
                    }
                }

                // Fast-forward and rewind skip whole tracks through playNext and playPrev instead
                // of seeking within the current track.
                @Override
                public void onFastForward() {
                    super.onFastForward();
                    // Handle next event
                    if (mp != null) {
                        SongServiceManager.playNext();
                    }
                }

                @Override
                public void onRewind() {
                    super.onRewind();
                    // Handle prev event
                    if (mp != null) {
                        SongServiceManager.playPrev();
                    }
                }

                @Override
                public void onStop() {
                    super.onStop();
                    // Stop service
                    if (mp != null) {
                        SongServiceManager.stopService();
                    }
                }
            };

            mediaSession = new MediaSession(mContext, "SongService");
            mediaSession.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
            mediaSession.setCallback(mediaSessionCallback);
            // This playback state, PLAYING at position 0 at the current speed, is set only once in
            // this class and is not updated when playback changes.
            PlaybackState state = new PlaybackState.Builder()
                    .setActions(PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PLAY_PAUSE |
                            PlaybackState.ACTION_PAUSE |
                            PlaybackState.ACTION_SKIP_TO_NEXT | PlaybackState.ACTION_SKIP_TO_PREVIOUS)
                    .setState(PlaybackState.STATE_PLAYING, 0, PlayerConstants.CURRENT_PLAYBACK_SPEED)
                    .build();
            mediaSession.setPlaybackState(state);
            mediaSession.setActive(true);
        }
    }

    /**
     * The table name is MG03_LAST_PLAYED followed by the instance id with its hyphens removed, and
     * the whole name is quoted. For example, the id ab-12 gives the suffix ab12. TrackId is
     * UNIQUE, so INSERT OR REPLACE keeps one row per track. CURRENT_SONG must be non-null here.
     * Each call creates a new DBProcessor.
     */
    private void initLastPlayedDB() {
        // Create required DB tables
        dbProcessor = new DBProcessor(getApplicationContext(), 1);
        //Create query
        String createQuery = "CREATE TABLE IF NOT EXISTS " +
                quoteIdentifier(PlayerConstants.MG03_LAST_PLAYED +
                ((PlayerConstants.CURRENT_SONG.instanceId != null ? TextUtils.replaceWith(PlayerConstants.CURRENT_SONG.instanceId, "-", "") : ""))) +
                "('ID' INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,'AlbumId' TEXT NOT NULL,'TrackId' TEXT NOT NULL UNIQUE,'Progress' TEXT)";
        dbProcessor.executeDBManagement(createQuery);
    }

    /**
     * Wraps the name in double quotes and doubles any quote inside it, so a"b becomes "a""b" and
     * is read as one SQL identifier.
     */
    private static String quoteIdentifier(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int id = (int) (System.currentTimeMillis() % 10000) + 1;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(id, new Notification.Builder(this).setChannelId(PapyrusConst.MEDIA_GALLERY_CHANNEL_ID).build());
        }
        performAction(intent);
        // START_STICKY recreates the service with a null intent, which performAction ignores.
        return START_STICKY;
    }

    /**
     * Performing Actions
     *
     * @param intent Intent object
     */

    private void performAction(Intent intent) {
        if (intent != null) {
            if (notificationHandler == null) {
                notificationHandler = NotificationHandler.getInstance(mContext);
            }

            int action = -1;
            // The intent must carry an action. An unrecognised action leaves the code at -1, and
            // the second switch then does nothing.
            switch (intent.getAction()) {
                case ACTION_PLAY:
                    action = 0;
                    break;
                case ACTION_PAUSE:
                    action = 1;
                    break;
                case ACTION_RESUME:
                    action = 2;
                    break;
                case ACTION_STOP:
                    action = 3;
                    break;
                case ACTION_SEEK:
                    action = 4;
                    break;
                case ACTION_SPEED:
                    action = 5;
                    break;
            }

            switch (action) {
                case 0:
                    path = intent.getStringExtra("songPath");
                    // The title always comes from MG03.BOOK_TITLE, not from the intent extras.
                    title = MG03.BOOK_TITLE;
                    artist = intent.getStringExtra("artistName");
                    chapter = intent.getStringExtra("chapter");
                    isMediaPlayerReset = true;
                    try {
                        // reset puts the player back in the idle state, which setDataSource
                        // requires whatever track was loaded before.
                        mp.reset();
                        mp.setDataSource(audioServer.getUrl(path));
                        // The player is prepared only if audio focus is granted. Otherwise the
                        // data source stays loaded but nothing plays.
                        if (audioManager.requestAudioFocus(focusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                            mp.prepareAsync();
                        }
                    } catch (Exception e) {
                        isMediaPlayerReset = false;
                        e.printStackTrace();
                    }
                    // goAhead is set to true in every case except stop. onCompletion reads it to
                    // decide whether to advance to the next track.
                    SongServiceManager.goAhead = true;
                    break;
                case 1:
                    // Progress is saved only when the player was actually playing, but the paused
                    // notification and SONG_PLAYING=false are applied in both cases.
                    if (mp.isPlaying()) {
                        mp.pause();
                        updateSongProgress(mp.getCurrentPosition());
                    }
                    notificationHandler.showNotif(title, artist, chapter, false);
                    PlayerConstants.SONG_PLAYING = false;
                    SongServiceManager.goAhead = true;
                    break;
                case 2:
                    if (mp != null) {
                        // Resume does not reset the player, so it works only if mp already holds a
                        // prepared or paused track.
                        if (audioManager.requestAudioFocus(focusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                            mp.start();
                            notificationHandler.showNotif(title, artist, chapter, true);
                            SongServiceManager.mediaPlayerStarted(mp, notificationHandler);
                        }
                    }
                    SongServiceManager.goAhead = true;
                    break;
                case 3:
                    stopForeground(true);
                    stopSelf();
                    break;
                case 4:
                    // If the PROGRESS extra is missing, it becomes -1, which means no seek.
                    previousProgress = intent.getIntExtra("PROGRESS", -1);
                    path = intent.getStringExtra("songPath");
                    title = MG03.BOOK_TITLE;
                    artist = intent.getStringExtra("artistName");
                    chapter = intent.getStringExtra("chapter");
                    boolean isReset = intent.getBooleanExtra("resume", false);
                    if (mp != null) {
                        try {
                            isMediaPlayerReset = true;
                            if (audioManager.requestAudioFocus(focusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                                // With a non-empty path and resume=true, the track is reloaded and
                                // onPrepared later seeks to previousProgress. Otherwise the
                                // current source is started and seeked directly. For example,
                                // PROGRESS 45000 with resume=false calls start, then
                                // seekTo(45000), and resets previousProgress to -1.
                                if (!android.text.TextUtils.isEmpty(path) && isReset) {
                                    mp.reset();
                                    mp.setDataSource(audioServer.getUrl(path));
                                    mp.prepareAsync();
                                } else {
                                    if (previousProgress != -1) {
                                        mp.start();
                                        // The seek runs right after start on the already prepared
                                        // source. Unlike the no-seek branch, this branch does not
                                        // refresh the notification.
                                        mp.seekTo(previousProgress);
                                        previousProgress = -1;
                                        isMediaPlayerReset = false;
                                        SongServiceManager.mediaPlayerStarted(mp, notificationHandler);
                                    } else {
                                        mp.start();
                                        notificationHandler.showNotif(title, artist, chapter, true);
                                        isMediaPlayerReset = false;
                                        SongServiceManager.mediaPlayerStarted(mp, notificationHandler);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            isMediaPlayerReset = false;
                            e.printStackTrace();
                        }
                    }
                    SongServiceManager.goAhead = true;
                    break;
                // Speed can only be applied during prepare, so a playing track is reloaded at its
                // current position. For example, a track at 30000 ms with the speed changed to 1.5
                // is reset and prepared; onPrepared sets 1.5, starts and seeks to 30000. If the
                // track is not playing, nothing is reloaded and the new speed applies at the next
                // prepare.
                case 5:
                    //Adjust playback speed
                    if (mp.isPlaying()) {
                        mp.pause();
                        previousProgress = mp.getCurrentPosition();
                        isMediaPlayerReset = true;
                        mp.reset();
                        try {
                            if (path != null) {
                                mp.setDataSource(audioServer.getUrl(path));
                                mp.prepareAsync();
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                    SongServiceManager.goAhead = true;
                    break;
            }
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        stopForeground(true);
        stopSelf();
    }

    @Override
    public void onDestroy() {
        if (mp != null) {
            // Progress is saved before release. Setting mp to null makes the static getters return
            // -1 and false.
            updateSongProgress(mp.getCurrentPosition());
            mp.stop();
            mp.release();
            mp = null;
        }

        stopServer();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (mediaSession != null) {
                mediaSession.setActive(false);
                mediaSession.release();
            }
        }

        // Audio focus is given up and the call listener unregistered so neither callback reaches a
        // destroyed service.
        audioManager.abandonAudioFocus(focusChangeListener);
        TelephonyManager mgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (mgr != null) {
            mgr.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }

        stopForeground(true);
        if (notificationHandler != null) {
            notificationHandler.onServiceDestroy();
        }
        super.onDestroy();
        // The manager is told about the destruction only after the service's own teardown has
        // finished.
        SongServiceManager.onServiceDestroyed();
    }

    private void UpdateMetadata(ContentData audio) {
        // Without a RemoteControlClient this returns immediately. Otherwise it sets the title and
        // artwork, falling back to the bundled default image, and then requests audio focus.
        if (remoteControlClient == null) {
            return;
        }
        RemoteControlClient.MetadataEditor metadataEditor = remoteControlClient.editMetadata(true);
        metadataEditor.putString(MediaMetadataRetriever.METADATA_KEY_TITLE, audio.caption);

        // Fall back to the default album art when none is found
        mDummyAlbumArt = UtilFunctions.getAlbumart(SDCARDPath);
        if (mDummyAlbumArt == null) {
            mDummyAlbumArt = BitmapFactory.decodeResource(getResources(),
                    R.drawable.albumart_default);
        }
        metadataEditor.putBitmap(
                RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK,
                mDummyAlbumArt);
        metadataEditor.apply();
        audioManager.requestAudioFocus(focusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    }

    /**
     * Handle change in progress
     *
     * @param currPostion Current Position of Song
     */

    private void updateSongProgress(int currPostion) {
        // Nothing is saved when there is no current song.
        if (PlayerConstants.CURRENT_SONG != null) {
            // Initialize
            initLastPlayedDB();
            //insert/replace query
            String replaceQuery = "INSERT OR REPLACE INTO " +
                    quoteIdentifier(PlayerConstants.MG03_LAST_PLAYED +
                    ((PlayerConstants.CURRENT_SONG.instanceId != null ?
                            TextUtils.replaceWith(PlayerConstants.CURRENT_SONG.instanceId, "-", "") : ""))) +
                    " ('AlbumId','TrackId','Progress') " +
                    "VALUES (" +
                    DatabaseUtils.sqlEscapeString(String.valueOf(PlayerConstants.CURRENT_SONG.instanceId)) +
                    " , " + DatabaseUtils.sqlEscapeString(String.valueOf(PlayerConstants.CURRENT_SONG.UID)) +
                    " , '" + currPostion + "')";
            //execute
            dbProcessor.executeDBManagement(replaceQuery);

            //Querying to reset is_lastPlayed in 'mg03' table
            String resetQuery = "UPDATE " +
                    MG03.MG03_TABLE_NAME +
                    " SET IsLastPlayed = 0;";
            //execute
            dbProcessor.executeDBManagement(resetQuery);

            //Querying to set is_lastPlayed in 'mg03' table
            String updateQuery = "UPDATE " +
                    MG03.MG03_TABLE_NAME +
                    " SET IsLastPlayed = 1 WHERE Id = " +
                    DatabaseUtils.sqlEscapeString(String.valueOf(PlayerConstants.CURRENT_SONG.UID));
            //execute
            dbProcessor.executeDBManagement(updateQuery);
        }
    }

    public static int getCurrPos() {
        // These getters return -1 when the player is null, that is before onCreate or after
        // onDestroy.
        return mp != null ? mp.getCurrentPosition() : -1;
    }

    public static int getDur() {
        return mp != null ? mp.getDuration() : -1;
    }

    public static boolean isPlaying() {
        return mp != null && mp.isPlaying();
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    /**
     * Audio focus change listener
     */
    private AudioManager.OnAudioFocusChangeListener focusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            // A duckable loss lowers volume to 20%. A transient or full loss pauses through the
            // manager. A regained focus restores full volume and resumes only if the song is not
            // playing and was not paused by the user.
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    if (mp != null) {
                        mp.setVolume(0.2f, 0.2f);
                    }
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                case AudioManager.AUDIOFOCUS_LOSS:
                    if (mp != null && mp.isPlaying()) {
                        SongServiceManager.playPauseEvent(false, true, false, -1);
                    }
                    break;
                case AudioManager.AUDIOFOCUS_GAIN:
                    if (mp != null) {
                        mp.setVolume(1.0f, 1.0f);
                        if (!PlayerConstants.SONG_PLAYING && !PlayerConstants.MANUALLY_PAUSED) {
                            SongServiceManager.playPauseEvent(false, false, true, mp.getCurrentPosition());
                        }
                    }
                    break;
            }
        }
    };

    PhoneStateListener phoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            // Ringing and off-hook both record the playing state and then pause. Idle resumes only
            // if the song is marked paused and was playing when the call started.
            if (state == TelephonyManager.CALL_STATE_RINGING) {
                if (mp != null) {
                    isAudioPlaying = mp.isPlaying();
                    SongServiceManager.playPauseEvent(false, true, false, -1);
                }
            } else if (state == TelephonyManager.CALL_STATE_IDLE) {
                if (PlayerConstants.SONG_PAUSED && mp != null && isAudioPlaying) {
                    SongServiceManager.playPauseEvent(false, false, true, mp.getCurrentPosition());
                    isAudioPlaying = mp.isPlaying();
                    PlayerConstants.SONG_PAUSED = true;
                }
            } else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                if (mp != null) {
                    isAudioPlaying = mp.isPlaying();
                    SongServiceManager.playPauseEvent(false, true, false, -1);
                }
            }
            super.onCallStateChanged(state, incomingNumber);
        }
    };

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Speed is set through PlaybackParams only on Android M and later; older versions play at
        // normal speed.
        isMediaPlayerReset = true;
        if (mediaPlayer != null) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                PlaybackParams playbackParams = mediaPlayer.getPlaybackParams();
                playbackParams.setSpeed(PlayerConstants.CURRENT_PLAYBACK_SPEED);
                mediaPlayer.setPlaybackParams(playbackParams);
            }

            mediaPlayer.start();
            // The saved position is applied after start and then cleared, so later prepares begin
            // at the start of the track unless a new position is stored.
            if (previousProgress != -1) {
                mediaPlayer.seekTo(previousProgress);
                previousProgress = -1;
            }
            PlayerConstants.SONG_PLAYING = true;
            SongServiceManager.goAhead = true;
            notificationHandler.showNotif(title, artist, chapter, true);
            SongServiceManager.mediaPlayerStarted(mediaPlayer, notificationHandler);
        }
        isMediaPlayerReset = false;
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // The first completion after a reset is swallowed and the flag cleared, so a reset does
        // not trigger playNext.
        if (isMediaPlayerReset) {
            isMediaPlayerReset = false;
            return;
        }
        // The player advances to the next track only when it has actually stopped and goAhead is
        // true; otherwise the event goes to playPauseEvent at the current position.
        if (mediaPlayer != null && !mediaPlayer.isPlaying() && SongServiceManager.goAhead) {
            PlayerConstants.SONG_PLAYING = false;
            SongServiceManager.playNext();
        } else {
            SongServiceManager.playPauseEvent(false, false, true, mediaPlayer.getCurrentPosition());
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        SongServiceManager.playPauseEvent(false, false, true, mediaPlayer.getCurrentPosition());
        return true;
    }

    // Audio Server
    private void startServer() {
        // Each service instance gets its own server, which onDestroy stops through stopServer.
        audioServer = new AudioServer();
        audioServer.start();
    }

    private void stopServer() {
        if (audioServer != null) {
            audioServer.stop();
        }
    }
}

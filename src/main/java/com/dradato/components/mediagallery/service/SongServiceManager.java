/*
 * Drives audio playback by sending action intents ("PLAY", "PAUSE", "SEEK_TO", "PLAYBACK_SPEED",
 * "STOP") to SongService, started as a foreground service from Android O on and as a plain service
 * before it. Before each play or seek it writes the chosen song, its index and the pause flag into
 * PlayerConstants, and it reports the song, the play state and the seek data to the one registered
 * UiUpdateListener. The static goAhead flag gates seeks and next/previous moves; within this class
 * it is set back to true only by getAbsolutePath on a missing file, by the out-of-range branches
 * of playNext and playPrev, and by onServiceDestroyed. getInstance must have stored a context
 * before the static methods that build intents from mContext run.
 */
package com.dradato.components.mediagallery.service;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.text.TextUtils;

import com.dradato.baselibrary.ContentData;
import com.dradato.baselibrary.PapyrusConst;
import com.dradato.components.mediagallery.MG03;
import com.dradato.components.mediagallery.R;
import com.dradato.components.mediagallery.receiver.NotificationHandler;
import com.dradato.components.mediagallery.util.PlayerConstants;
import com.dradato.utils.Utils;

import java.io.File;

public class SongServiceManager {
    private static SongServiceManager songServiceManager;
    /**
     * Static and replaced on every later getInstance call, so intents are built from the most
     * recently passed context.
     */
    private static Context             mContext;
    /**
     * Set by mediaPlayerStarted and used only by clearNotification; it stays null until the
     * service has reported a start.
     */
    static NotificationHandler notifHandler;

    private static UiUpdateListener uiUpdateListener;

    /**
     * Cleared by playSong, seekTo, playNext and playPrev; while it is false, seekTo, playNext and
     * playPrev return without doing anything.
     */
    public static boolean goAhead    = true;


    private SongServiceManager(Context aContext) {
        mContext=aContext;
    }

    /**
     * The first call creates the single instance, and later calls only swap the stored context;
     * the listener is static, so it survives both.
     */
    public static SongServiceManager getInstance(Context aContext) {
        if (songServiceManager == null) {
            songServiceManager = new SongServiceManager(aContext);
        } else {
            mContext = aContext;
        }
        return songServiceManager;
    }

    public void setUiUpdateListener(UiUpdateListener aUiUpdateListener) {
        uiUpdateListener = aUiUpdateListener;
    }

    /**
     * With both notification flags false, this plays or seeks the current song and returns whether
     * one exists; for example (false, false, true, 5000) with a current song calls seekTo(5000,
     * true, song) and returns true. If either flag is set, it pauses and always returns false.
     */
    public static boolean playPauseEvent(boolean notiPause, boolean notiPlay, boolean resume, int dragTime){
        if(!(notiPause || notiPlay)) {
            ContentData song = PlayerConstants.CURRENT_SONG;
            if (song != null) {
                // A dragTime of -1 means no seek position was given, so the song restarts through
                // playSong at the stored index.
                if (dragTime != -1) {
                    seekTo(dragTime, resume, song);
                } else {
                    playSong(song, PlayerConstants.SONG_NUMBER);
                }
                return true;
            } else {
                return  false;
            }
        } else {

            // PAUSE is sent only while the service is flagged as running, so a pause request never
            // starts a stopped service.
            if (PlayerConstants.SERVICE_RUNNING && mContext != null) {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    mContext.startForegroundService(new Intent(mContext, SongService.class).setAction("PAUSE"));
                } else {
                    mContext.startService(new Intent(mContext, SongService.class).setAction("PAUSE"));
                }
            }
            if(uiUpdateListener !=null )
            {
                uiUpdateListener.setPlayPauseState(false);
            }
            return false;
        }
    }




    public static void playSong(ContentData song, final int songIndex)  {
        // Cleared before the path lookup; if the file is missing, getAbsolutePath sets it back to
        // true.
        goAhead = false;
        if (song != null && mContext != null) {
            final String path = getAbsolutePath(song);
            if (!TextUtils.isEmpty(path)) {
                // The shared state is written on the caller's thread before the worker thread
                // starts, so it is already updated when the intent is sent.
                PlayerConstants.SONG_NUMBER = songIndex;
                PlayerConstants.CURRENT_SONG = song;
                PlayerConstants.MANUALLY_PAUSED = false;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Intent i = new Intent(mContext, SongService.class);
                        i.setAction("PLAY");
                        i.putExtra("songPath", path);
                        i.putExtra("artistName", song.artistname);
                        i.putExtra("chapter", song.caption);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            mContext.startForegroundService(i);
                        } else {
                            mContext.startService(i);
                        }
                    }
                }).start();
            } else {
                // A missing file pauses playback and tells the notification handler to drop its
                // notification; PlayerConstants keeps the previous song.
                clearNotification();
            }
            // The listener receives the song even when its file was not found.
            if (uiUpdateListener != null)
                uiUpdateListener.updateUiData(song);

        }
    }
    /**
     * Sends the pause branch of playPauseEvent and then tears down the notification; before the
     * service has called mediaPlayerStarted, only the pause runs.
     */
    private static void clearNotification()
    {
        playPauseEvent(false, true, false,-1);
        if (notifHandler != null) {
            notifHandler.onServiceDestroy();
        }
    }

    /**
     * Runs only while goAhead is true. Unlike playSong, it updates CURRENT_SONG but not
     * SONG_NUMBER, and it sends the position in the "PROGRESS" extra with a "resume" flag.
     */
    private static void seekTo(final int progress, final boolean resume, final ContentData song){
        if(goAhead) {
            goAhead = false;
            if(song!= null && mContext!=null)
            {
                final String path = getAbsolutePath(song);
                if (path != null) {
                    PlayerConstants.CURRENT_SONG = song;
                    PlayerConstants.MANUALLY_PAUSED = false;
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            Intent i = new Intent(mContext, SongService.class);
                            i.setAction("SEEK_TO");
                            i.putExtra("songPath", path);
                            i.putExtra("artistName", song.artistname);
                            i.putExtra("chapter", song.caption);
                            i.putExtra("PROGRESS", progress);
                            if (resume) {
                                i.putExtra("resume", true);
                            } else {
                                i.putExtra("resume", false);
                            }
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                mContext.startForegroundService(i);
                            } else {
                                mContext.startService(i);
                            }
                        }
                    }).start();
                    // Updated only after a path was found, unlike playSong, which notifies the
                    // listener in both cases.
                    if (uiUpdateListener != null)
                        uiUpdateListener.updateUiData(song);

                } else {
                    clearNotification();
                }
            }
        }
    }



    /**
     * With SONG_NUMBER 2 and three songs in SONGS_ALBUM_LIST, nextPos 3 is out of range, so the
     * gate is reopened and playback pauses instead of wrapping to the first song.
     */
    public static void playNext(){
        if(goAhead) {
            goAhead=false;
            int nextPos = PlayerConstants.SONG_NUMBER +1;
            if(nextPos > -1 && nextPos< PlayerConstants.SONGS_ALBUM_LIST.size())
            {
                // The target index stays in SONG_NUMBER because playSong writes it before starting
                // the service.
                playSong(PlayerConstants.SONGS_ALBUM_LIST.get(nextPos),nextPos);
            }
            else
            {
                goAhead = true;
                playPauseEvent(false,true,false,-1);
            }
        }
    }

    public static void playPrev(){
        if(goAhead) {
            goAhead=false;
            // At the first song SONG_NUMBER 0 gives -1, which fails the range check and pauses.
            int prevPos = PlayerConstants.SONG_NUMBER -1;
            if(prevPos > -1 && prevPos< PlayerConstants.SONGS_ALBUM_LIST.size())
            {
                playSong(PlayerConstants.SONGS_ALBUM_LIST.get(prevPos),prevPos);
            }
            else
            {
                goAhead = true;
                playPauseEvent(false,true,false,-1);
            }
        }
    }

    /**
     * The request is sent only when DEVICE_API_LEVEL is at least M and the service reports that it
     * is playing; the intent carries no speed value.
     */
    public static void changePlaybackSpeed()
    {
        if(PapyrusConst.DEVICE_API_LEVEL>=Build.VERSION_CODES.M && SongService.isPlaying()) {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                mContext.startForegroundService(new Intent(mContext, SongService.class).setAction("PLAYBACK_SPEED"));
            }
            else {
                mContext.startService(new Intent(mContext, SongService.class).setAction("PLAYBACK_SPEED"));
            }
        }
    }





    /**
     * The argument is matched case-insensitively against the localized forward and rewind strings;
     * anything else seeks to the unchanged current position. With position 100000, duration 120000
     * and forwardTime 30000, 130000 exceeds the duration, so the position stays at 100000;
     * rewinding from 20000 also stays put because 20000 - 30000 is not above 0.
     */
    public static void forwardBackward(String forwardBackward){
        int currentPosition = SongService.getCurrPos();
        if(forwardBackward.equalsIgnoreCase(mContext.getResources().getString(R.string.forward)))
        {
            if(currentPosition + PlayerConstants.forwardTime <= SongService.getDur())
                currentPosition += PlayerConstants.forwardTime;

        }
        else if(forwardBackward.equalsIgnoreCase(mContext.getResources().getString(R.string.rewind)))
        {
            if(currentPosition - PlayerConstants.backwardTime > 0)
                currentPosition -= PlayerConstants.backwardTime;
        }

        // The seek always uses resume false and is dropped while goAhead is false.
        seekTo(currentPosition,false,PlayerConstants.CURRENT_SONG);
    }

    /**
     * Called back with the live player: it keeps the notification handler for clearNotification
     * and pushes the current position and duration to the listener only if the player is already
     * playing.
     */
    public static void mediaPlayerStarted(MediaPlayer mp, NotificationHandler notificationHandler){
        notifHandler = notificationHandler;
        if (mp.isPlaying()) {
            PlayerConstants.SONG_PLAYING = true;
            if (uiUpdateListener != null) {
                uiUpdateListener.setSeekData(mp.getCurrentPosition(), mp.getDuration());
            }
        }
    }


    /**
     * STOP is sent with startService on every API level, using the stored context.
     */
    public static void stopService(){
        if (mContext != null) {
            mContext.startService(new Intent(SongServiceManager.mContext, SongService.class).setAction("STOP"));
        }
        if(uiUpdateListener !=null )
        {
            uiUpdateListener.setPlayPauseState(false);
        }
    }

    /**
     * Same as the no-argument form, but it builds the intent from the given context, so it works
     * before getInstance has stored one.
     */
    public static void stopService(Context context){
        if (context != null) {
            context.startService(new Intent(context, SongService.class).setAction("STOP"));

        }
        if(uiUpdateListener !=null )
        {
            uiUpdateListener.setPlayPauseState(false);
        }
    }

    /**
     * Resets the shared playback state when the service ends; reopening goAhead lets the next seek
     * or track change run.
     */
    public static void onServiceDestroyed(){
        goAhead = true;
        MG03.BOOK_TITLE ="";
        PlayerConstants.SERVICE_RUNNING = false;
        PlayerConstants.SONG_PLAYING    = false;
        PlayerConstants.MANUALLY_PAUSED = false;
        PlayerConstants.CURRENT_SONG    = null;
    }


    /**
     * Callbacks to the screen; this class calls all of them except finishActivity.
     */
    public interface UiUpdateListener{
        void updateUiData(ContentData song);
        void setPlayPauseState(boolean flag);
        void setSeekData(int cur, int dur);
        void finishActivity();
    }

    /**
     * The user data copy under SDCARDPathUser wins over the book copy under SDCARDPath, and each
     * needs downloadingStatus DOWNLOAD_COMPLETED. With neither, it shows a toast, reopens goAhead
     * and returns null.
     */
    public static String getAbsolutePath(ContentData data){
        File baseFile = new File(PlayerConstants.SDCARDPathUser+data.url);
        if(baseFile.exists() && data.downloadingStatus == ContentData.DOWNLOAD_COMPLETED)
        {
            return PlayerConstants.SDCARDPathUser+data.url;
        }
        else if (new File(PlayerConstants.SDCARDPath + data.url).exists() && data.downloadingStatus == ContentData.DOWNLOAD_COMPLETED) {
            return PlayerConstants.SDCARDPath + data.url;
        } else {
            Utils.showToast(mContext,"The chapter needs to be downloaded");
            goAhead = true;
            return null;
        }
    }

    /**
     * A positive SLEEP_TIMER_TIME records the start time in milliseconds and asks
     * SleepTimerService to arm the timer; zero or a negative value cancels it.
     */
    public static void setSleepTimer(){

        if (PlayerConstants.SLEEP_TIMER_TIME > 0) {
            PlayerConstants.SLEEP_TIMER_START_TIME = System.currentTimeMillis();
            Intent i = new Intent(mContext, SleepTimerService.class);
            i.putExtra("SET_TIMER", true);
            i.putExtra("REQ_CODE", 0);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mContext.startForegroundService(i);
            } else {
                mContext.startService(i);
            }
        } else {
            cancelSleepTimer();
        }

    }

    /**
     * Sends SET_TIMER false with the same request code 0 that setSleepTimer uses, through a plain
     * startService.
     */
    private static void cancelSleepTimer() {
        Intent i = new Intent(mContext, SleepTimerService.class);
        i.putExtra("SET_TIMER", false);
        i.putExtra("REQ_CODE", 0);
        mContext.startService(i);
    }


}

/*
 * Holds mutable static playback state shared by the player classes, such as the song lists, the
 * current song and its index, the play, pause and service flags, the seek steps, the sleep timer
 * values and the storage paths. Every field starts at its declared value when the class loads.
 */
package com.dradato.components.mediagallery.util;

import android.os.Handler;

import com.dradato.baselibrary.ContentData;
import com.dradato.baselibrary.PapyrusConst;

import java.util.ArrayList;

public class PlayerConstants {
    public static ArrayList<ContentData> SONGS_LIST = new ArrayList<>();
    public static ArrayList<ContentData> SONGS_ALBUM_LIST = new ArrayList<>();
    /**
     * Index of the current song; SongServiceManager uses it in SONGS_ALBUM_LIST, and
     * UtilFunctions.getAlbumart uses it in SONGS_LIST.
     */
    public static int SONG_NUMBER = 0;
    public static int SONG_INDEX = 0;
    public static boolean SONG_PAUSED = true;
    public static boolean SONG_CHANGED = false;

    public static long SLEEP_TIMER_START_TIME = 0;
    /**
     * SongServiceManager.setSleepTimer arms the timer only when this is above 0 and otherwise
     * cancels it.
     */
    public static long SLEEP_TIMER_TIME = 0;


    public static boolean SONG_PLAYING = false;
    public static boolean MANUALLY_PAUSED = false;

    public static String CURRENTLY_PLAYING_BOOK_ID = "";

    public static Handler FORWARD_BACKWARD_HANDLER;

    /**
     * Added to or subtracted from the playback position by SongServiceManager.forwardBackward.
     */
    public static int forwardTime = 30000;
    public static int backwardTime = 30000;

    public static int SAVE_PROGRESS_AT_EVERY = 30000;
    public static int SONG_LAST_SAVED = 0;
    public static Handler PLAYBACK_SPEED_HANDLER;
    public static Handler PLAY_PAUSE_HANDLER;
    public static Handler SONG_CHANGE_HANDLER;
    public static Handler PROGRESSBAR_HANDLER;

    public static int SONG_PAUSED_POSITION;
    public static boolean SONG_PAUSED_BY_USER = false;

    public static boolean CONTINUOUS_PLAY = true;


    public static float CURRENT_PLAYBACK_SPEED = 0.99f;

    public static String MG03_LAST_PLAYED = "MG03_LAST_PLAYED_";

    public static ContentData CURRENT_SONG = null;

    /**
     * Built once at class load from the PapyrusConst values of that moment, so it changes only if
     * it is assigned again.
     */
    public static String SDCARDPath = PapyrusConst.PAPYRUS_BASE_DIRECTORY + "/" + PapyrusConst.CURRENT_BOOK_ID + "/" + PapyrusConst.CURRENT_BOOK_CHECKSUM + "/";
    public static String SDCARDPathUser = PapyrusConst.PAPYRUS_BASE_DIRECTORY + "/" + PapyrusConst.CURRENT_BOOK_ID + "/UserData/";


    public static String BOOK_MEDIA_DIR = "";

    public static boolean SERVICE_RUNNING = false;


}

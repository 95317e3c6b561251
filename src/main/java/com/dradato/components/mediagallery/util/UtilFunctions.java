/*
 * Helpers for the player screens and service: checking whether a service class is listed as
 * running, reading embedded or default album art, formatting millisecond durations as text,
 * comparing the stored API level against two thresholds, and blurring a thumbnail from the book's
 * storage directory.
 */
package com.dradato.components.mediagallery.util;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.os.Build;

import com.dradato.baselibrary.ContentData;
import com.dradato.baselibrary.PapyrusConst;
import com.dradato.components.mediagallery.R;
import com.dradato.utils.BlurBitmap;

import java.io.File;
import java.util.List;

public class UtilFunctions {

    static String LOG_CLASS = "UtilFunctions";


    /**
     * Compares the fully qualified class name with each entry from
     * ActivityManager.getRunningServices and returns on the first match.
     */
    public static boolean isServiceRunning(String serviceClassName, Context ctx) {

        final ActivityManager activityManager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        final List<ActivityManager.RunningServiceInfo> services = activityManager.getRunningServices(Integer.MAX_VALUE);

        for (ActivityManager.RunningServiceInfo runningServiceInfo : services) {
            if (serviceClassName.equals(runningServiceInfo.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads the song at SONG_NUMBER in SONGS_LIST. The UserData copy is used only when the song
     * has a non-empty downloadUrl and that file exists; otherwise basePath + url is used. It
     * returns null when the file has no embedded picture.
     */
    public static Bitmap getAlbumart(String basePath) {
        final MediaMetadataRetriever mmr = new MediaMetadataRetriever();

        final ContentData song;

        song = PlayerConstants.SONGS_LIST.get(PlayerConstants.SONG_NUMBER);

        if (song.downloadUrl != null && !song.downloadUrl.equalsIgnoreCase("") && new File(PapyrusConst.PAPYRUS_BASE_DIRECTORY + "/" + PapyrusConst.CURRENT_BOOK_ID + "/UserData/" + song.url).exists()) {
            mmr.setDataSource(PapyrusConst.PAPYRUS_BASE_DIRECTORY + "/" + PapyrusConst.CURRENT_BOOK_ID + "/UserData/" + song.url);
        } else
            mmr.setDataSource(basePath + song.url);


        final byte[] data = mmr.getEmbeddedPicture();
        // convert the byte array to a bitmap
        if (data != null) {
            return BitmapFactory.decodeByteArray(data, 0, data.length);
        }
        return null;

    }

    /**
     * Errors are caught as well as exceptions, such as an out-of-memory failure during the decode,
     * and null is returned then.
     */
    public static Bitmap getDefaultAlbumArt(Context context) {
        Bitmap bitmapImage = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        try {
            bitmapImage = BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.albumart_default, options);
        } catch (Error | Exception ignored) {
        }
        return bitmapImage;
    }


    /**
     * Hours appear only when nonzero and are not padded: 3,725,000 ms gives 1, 2 and 5, shown as
     * "1:02:05", while 65,000 ms gives "01:05".
     */
    public static String getDuration(long milliSeconds) {

        String finalTimerString = "";
        String secondsString = "";

        // Convert total duration into time
        long hours   = (milliSeconds / (1000 * 60 * 60));
        long minutes = (milliSeconds / (1000 * 60)) % 60;
        long seconds = (milliSeconds / 1000) % 60;

        // Add hours if there
        if (hours > 0) {
            finalTimerString = hours + ":";
        }

        // Prepending 0 to seconds if it is one digit
        if (seconds < 10) {
            secondsString = "0" + seconds;
        } else {
            secondsString = "" + seconds;
        }

        String minutesString = minutes<10 ? "0"+minutes : ""+minutes;
        finalTimerString = finalTimerString + minutesString + ":" + secondsString;

        // return timer string
        return finalTimerString;
    }

    /**
     * Same split as getDuration with unit labels, so 3,725,000 ms becomes "1 H 02 M 05 S" and
     * 65,000 ms becomes "01 M 05 S".
     */
    public static String getDurationinFormat(long milliSeconds) {

        String finalTimerString = "";
        String secondsString = "";

        // Convert total duration into time
        long hours   = (milliSeconds / (1000 * 60 * 60));
        long minutes = (milliSeconds / (1000 * 60)) % 60;
        long seconds = (milliSeconds / 1000) % 60;

        // Add hours if there
        if (hours > 0)
            finalTimerString = hours + " H ";

        // Prepending 0 to seconds if it is one digit
        if (seconds < 10)
            secondsString = "0" + seconds;
        else
            secondsString = "" + seconds;

        String minutesString = minutes<10 ? "0"+minutes : ""+minutes;
        finalTimerString = finalTimerString + minutesString + " M " + secondsString + " S";

        // return timer string
        return finalTimerString;
    }

    /**
     * Checks the stored PapyrusConst.DEVICE_API_LEVEL rather than Build.VERSION.SDK_INT.
     */
    public static  boolean currentVersionSupportBigNotification() {
        return PapyrusConst.DEVICE_API_LEVEL >= Build.VERSION_CODES.JELLY_BEAN;
    }
    public static boolean currentVersionSupportLockScreenControls() {
        return PapyrusConst.DEVICE_API_LEVEL >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }

    /**
     * The path is resolved under SDCARDPath, and the decoded bitmap goes to BlurBitmap.fastblur
     * with radius 8.
     */
    public static Bitmap getBlurThumbNail(String thumbFilePath,Context context){
        Bitmap bmp = BitmapFactory.decodeFile(PlayerConstants.SDCARDPath + thumbFilePath);
        return BlurBitmap.fastblur(bmp, 8,context);
    }
}

/*
 * Schedules or cancels a one-shot wake-up alarm that stops audio playback, then stops itself.
 * onStartCommand reads the SET_TIMER and REQ_CODE extras and calls either setAlarm or cancelAlarm.
 * Both methods build the same broadcast PendingIntent aimed at the nested receiver, so a cancel
 * matches an earlier set only when the request codes are equal. setAlarm saves the duration in
 * shared preferences and cancelAlarm clears them. When the alarm fires, the receiver holds a
 * partial wake lock while it stops the song service, but only if audio is playing.
 */
package com.dradato.components.mediagallery.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.widget.Toast;

import androidx.legacy.content.WakefulBroadcastReceiver;

import com.dradato.baselibrary.PapyrusConst;
import com.dradato.components.mediagallery.MG03;
import com.dradato.components.mediagallery.util.PlayerConstants;

/**
 * Sleep Timer Service
 */
public class SleepTimerService extends Service {

    SleepTimerReceiver alarm;

    @Override
    public void onCreate() {
        super.onCreate();
        // The id is the current time modulo 10000, plus one, so it falls in 1..10000; startForeground
        // needs a non-zero id.
        int id = (int) (System.currentTimeMillis() % 10000) + 1;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(id, new Notification.Builder(this).setChannelId(PapyrusConst.MEDIA_GALLERY_CHANNEL_ID).build());
        }
        alarm = new SleepTimerReceiver();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getBooleanExtra("SET_TIMER", false)) {
            // A missing REQ_CODE defaults to 0, so set and cancel calls without the extra still
            // refer to the same alarm.
            setAlarm(this, intent.getIntExtra("REQ_CODE", 0));
        } else {
            cancelAlarm(this, intent != null ? intent.getIntExtra("REQ_CODE", 0) : 0);
        }
        // START_STICKY has the system recreate the service with a null intent, which goes to the
        // cancel branch above; once the alarm is set or cancelled the service stops itself.
        stopSelf(startId);
        return START_STICKY;
    }

    /**
     * Set Alarm
     *
     * @param context     Context
     * @param pendingIntentRequestCode request code
     */

    public void setAlarm(Context context, int pendingIntentRequestCode) {
        // The fire time is SLEEP_TIMER_START_TIME plus this duration. RTC_WAKEUP reads the sum as
        // wall-clock epoch milliseconds, so the start time must already be in that form. For
        // example, a start of 1000000 and a duration of 600000 fire at 1600000.
        long timeInMills = PlayerConstants.SLEEP_TIMER_TIME;
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, SleepTimerReceiver.class);
        // The request code and the target component identify this PendingIntent, so cancelAlarm
        // must rebuild it with the same code to remove the alarm.
        PendingIntent pi = PendingIntent.getBroadcast(context, pendingIntentRequestCode, intent,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
        am.set(AlarmManager.RTC_WAKEUP, PlayerConstants.SLEEP_TIMER_START_TIME + timeInMills, pi);

        SharedPreferences sharedPref = getSharedPreferences(
                MG03.TIMER_PREF, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        // The preference file name and the key are both TIMER_PREF. The stored value is the
        // duration, not the fire time.
        editor.putLong(MG03.TIMER_PREF, timeInMills);
        // commit writes synchronously before the service goes on to stopSelf.
        editor.commit();
    }

    /**
     * Cancel Alarm
     *
     * @param context Context
     */

    public void cancelAlarm(Context context, int pendingIntentRequestCode) {
        Intent intent = new Intent(context, SleepTimerReceiver.class);
        PendingIntent sender = PendingIntent.getBroadcast(context, pendingIntentRequestCode, intent,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(sender);
        SharedPreferences sharedPref = getSharedPreferences(
                MG03.TIMER_PREF, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        // clear removes every key in the TIMER_PREF file, not only the timer entry.
        editor.clear();
        editor.commit();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Sleep Timer Receiver
     */
    public static class SleepTimerReceiver extends WakefulBroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            //Acquire the lock
            PowerManager pm = (PowerManager) context.getSystemService(POWER_SERVICE);
            // The partial wake lock keeps the CPU awake from acquire until release while the check
            // and the stop run.
            PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "");
            wakeLock.acquire();

            // A paused song service is left running; only active playback is stopped.
            if (SongService.isPlaying()) {
                SongServiceManager.stopService();
                Toast.makeText(context, "Audio stopped!!!", Toast.LENGTH_SHORT).show();
            }
            //Release the lock
            wakeLock.release();
        }

    }
}

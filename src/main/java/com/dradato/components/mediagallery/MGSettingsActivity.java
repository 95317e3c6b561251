/*
 * Settings screen for the media player with three controls: a sleep timer adjusted in 15-minute
 * steps up to three hours, a wheel that sets playback speed in tenths, and a delete-all action.
 * The state lives in PlayerConstants statics; each change is written there first, and
 * SongServiceManager is then called to apply it. A handler-driven runnable refreshes the remaining
 * sleep time once a second until the timer value is zero, and it is removed when the screen is
 * left. Delete-all stops playback, then removes the media folder and this instance's last-played
 * rows in the background, and finally clears the audio preferences.
 */
package com.dradato.components.mediagallery;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.dradato.baselibrary.DBProcessor;
import com.dradato.baselibrary.PapyrusBaseLibraryActivity;
import com.dradato.baselibrary.PapyrusConst;
import com.dradato.components.mediagallery.service.SongServiceManager;
import com.dradato.components.mediagallery.util.PlayerConstants;
import com.dradato.customviews.PTextView;
import com.dradato.customviews.horizontalwheelview.HorizontalWheelView;

import java.io.File;

public class MGSettingsActivity extends PapyrusBaseLibraryActivity implements View.OnClickListener {

    private Context mContext;
    FrameLayout flHeaderContent;
    PTextView txtHeader, tvTimerOptions, tvTimerRemainig, tvPlaybackSpeedValue;
    LinearLayout llSleepTimer, llPlaybackSpeed, llDeleteAll;
    Button btnTimerPlus, btnTimerMinus;
    HorizontalWheelView hwvSpeedControl;

    /**
     * init assigns these small ids to the clickable views in place of their layout ids, so that
     * onClick can switch on them.
     */
    private final int ID_SLEEP_TIMER_LESS = 0, ID_SLEEP_TIMER_MORE = 1, ID_PLAYBACK_SPEED = 2, ID_DELETE_ALL = 3;

    private int currSleepHour = 0, currSleepMin = 0;
    private String instanceId ="";
    /**
     * The upper bound of 10,800,000 ms is three hours; the timer moves in steps of 900,000 ms,
     * which is 15 minutes.
     */
    private final long timerMaxValue = 10800000L, timerMinValue = 0L;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        setContentView(R.layout.activity_mgsettings);

        // Views must be bound in init before setTopBar and setSpeedValue use them.
        init();
        setTopBar();
        setSpeedValue();
        // Used only when delete-all is confirmed, to pick the last-played table whose rows are
        // removed.
        instanceId = getIntent().getStringExtra("instnaceId");

        // Restarts the countdown display only when a timer is already set, so reopening the screen
        // shows the time still left.
        if (PlayerConstants.SLEEP_TIMER_TIME > 0)
            setRemainingTimer();
    }

    private void init() {
        flHeaderContent = (FrameLayout) findViewById(R.id.flHeaderContent);
        txtHeader = findViewById(R.id.txtHeader);

        llSleepTimer = findViewById(R.id.llSleepTimer);
        tvTimerRemainig = findViewById(R.id.tvTimerRemainig);
        btnTimerPlus = findViewById(R.id.btnTimerPlus);
        btnTimerMinus = findViewById(R.id.btnTimerMinus);
        tvTimerOptions = findViewById(R.id.tvTimerOptions);

        btnTimerPlus.setId(ID_SLEEP_TIMER_MORE);
        btnTimerMinus.setId(ID_SLEEP_TIMER_LESS);

        llPlaybackSpeed = findViewById(R.id.llplaybackspeed);
        llPlaybackSpeed.setId(ID_PLAYBACK_SPEED);

        tvPlaybackSpeedValue = findViewById(R.id.tvPlaybackspeedValue);
        hwvSpeedControl = findViewById(R.id.hwvSpeedControl);

        llDeleteAll = findViewById(R.id.llDeleteAll);
        llDeleteAll.setId(ID_DELETE_ALL);

        hwvSpeedControl.setListener(new HorizontalWheelView.Listener() {
            @Override
            public void onRotationChanged(double radians) {
                changePlaybackSpeed();
            }
        });

        btnTimerPlus.setOnClickListener(this);
        btnTimerMinus.setOnClickListener(this);
        llDeleteAll.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case ID_SLEEP_TIMER_LESS:
                if (PlayerConstants.SLEEP_TIMER_TIME > 0) {
                    // Steps down by 15 minutes; for example 900,000 becomes 0, after which the
                    // countdown runnable shows the sleep message and stops.
                    PlayerConstants.SLEEP_TIMER_TIME -= 900000L;
                    SongServiceManager.setSleepTimer();
                    setRemainingTimer();
                }
                break;
            case ID_SLEEP_TIMER_MORE:
                // The strict < lets the value reach exactly three hours: 9,900,000 passes the
                // check and is raised to the limit, which then blocks further steps.
                if (PlayerConstants.SLEEP_TIMER_TIME < timerMaxValue) {
                    PlayerConstants.SLEEP_TIMER_TIME += 900000L;
                    SongServiceManager.setSleepTimer();
                    setRemainingTimer();
                }
                break;

            case ID_PLAYBACK_SPEED:
                changePlaybackSpeed();
                break;

            case ID_DELETE_ALL:
                showConfirmationDialog(instanceId);
                break;

            default:
                break;
        }
    }

    private void setTopBar() {
        flHeaderContent.setBackgroundColor(Color.WHITE);
        flHeaderContent.getLayoutParams().height = PapyrusConst.layoutHeights.getTopBarHeight() ;
        txtHeader.setTextSize(PapyrusConst.layoutHeights.getBookNameFontSize());
        txtHeader.setTextColor(Color.BLACK);
    }

    private void setSpeedValue() {
        // A stored 0.99 is how changePlaybackSpeed records 1.0, so it is shown and placed on the
        // wheel as 1.
        float speed = PlayerConstants.CURRENT_PLAYBACK_SPEED == 0.99f ? 1 : PlayerConstants.CURRENT_PLAYBACK_SPEED;
        tvPlaybackSpeedValue.setText(mContext.getString(R.string.playback_speed) +" " + speed + "x");
        // Puts the wheel at the angle for the current speed; for example 1.5 gives 180 degrees.
        hwvSpeedControl.setDegreesAngle(calculateDegreeFromSpeed(speed));
    }

    /**
     * Created together with the activity on the main thread, so the runnables it posts run there
     * and may update views.
     */
    Handler handler = new Handler();
    boolean isPM = false;

    private void setRemainingTimer() {
        // Whole minutes of the chosen duration: 5,400,000 ms gives 90 and is shown as "1H 30M",
        // while 45 minutes, being under an hour, shows as "45M".
        int min = (int)(PlayerConstants.SLEEP_TIMER_TIME/1000/60);
        int minOfHour = min % 60;
        int hours = min / 60;

        String timer = "";
        if (hours != 0) {
            timer = String.format("%dH %02dM", hours, min % 60);
        }
        else
            timer = min +"M";
        tvTimerOptions.setText(timer);
        // Starts the once-a-second countdown, which keeps reposting itself while the timer value
        // is positive.
        runOnUiThread(runnable);
    }

    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            if (PlayerConstants.SLEEP_TIMER_TIME > 0 ) {
                // Remaining time is the chosen duration plus the start time minus now; 30 minutes
                // set 10 minutes ago leaves 20, shown as "0:20 remaining".
                long timeRemaining = PlayerConstants.SLEEP_TIMER_TIME + PlayerConstants.SLEEP_TIMER_START_TIME - System.currentTimeMillis();
                if (timeRemaining > 0) {
                    int min = (int) (timeRemaining / 1000 / 60);
                    int minOfHour = min % 60;
                    int hours = min / 60;
                    String timer = String.format("%d:%02d", hours, minOfHour);
                    tvTimerRemainig.setText(timer + " remaining");
                }
                // Reposted while the value stays positive, even after the remaining time has run
                // out, in which case the label just stops changing.
                handler.postDelayed(runnable, 1000);
            } else {
                // Once the value is zero, the chain stops and both labels are reset.
                handler.removeCallbacks(runnable);
                tvTimerRemainig.setText(R.string.sleep_timer_msg);
                tvTimerOptions.setText("0M");
            }
        }
    };

    private void changePlaybackSpeed() {
        // Each rotation event recomputes the speed from the wheel angle; angles between the tenth
        // steps return the current speed and so change nothing.
        float speed = calculateSpeedFromDegree((int)hwvSpeedControl.getDegreesAngle());

        // Speeds of 0.2 or below are ignored, as are angles that map to the speed already stored.
        if (speed > 0.2 && speed !=PlayerConstants. CURRENT_PLAYBACK_SPEED) {
            // 1.0 is stored as 0.99, which setSpeedValue turns back into 1 for display.
            PlayerConstants. CURRENT_PLAYBACK_SPEED = speed == 1.0f ? 0.99f : speed;
            tvPlaybackSpeedValue.setText(mContext.getString(R.string.playback_speed) + " " + Float.toString(speed) + "x");
            // The order is to update the shared value first, then notify the service, then persist
            // the speed.
            SongServiceManager.changePlaybackSpeed();
            updatePlayBackSpeed();
        }
    }

    private void updatePlayBackSpeed() {
        try {
            DBProcessor dbProcess = new DBProcessor(mContext,1);
            // There is no WHERE clause, so every row of the MG03 table gets the new speed; any
            // database error is swallowed and the change then stays in memory only.
            dbProcess.executeDBManagement("UPDATE " + MG03.MG03_TABLE_NAME + " SET PlaybackSpeed="+ PlayerConstants.CURRENT_PLAYBACK_SPEED);
        }
        catch (Exception e) {

        }
    }

    private void showConfirmationDialog(final String instanceId) {

        new AlertDialog.Builder(mContext)
                .setTitle("Confirm delete?")
                .setMessage(getString(R.string.delete_all_dialog_msg))
                .setPositiveButton("Sure", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Nothing is deleted when no media folder is set or it does not exist as a
                        // directory; the dialog is dismissed in every case.
                        if (!TextUtils.isEmpty(PlayerConstants.BOOK_MEDIA_DIR)) {
                            final File dir = new File(PlayerConstants.BOOK_MEDIA_DIR);
                            if (dir.exists() && dir.isDirectory()) {

                                new AsyncTask<Void, Void, Void>() {
                                    @Override
                                    protected void onPreExecute() {
                                        // Runs on the UI thread before the deletion starts; if the
                                        // service is running, the current song is cleared and the
                                        // service is stopped first.
                                        if (PlayerConstants.SERVICE_RUNNING) {
                                            PlayerConstants.CURRENT_SONG = null;
                                            SongServiceManager.stopService();
                                        }
                                        super.onPreExecute();
                                    }

                                    @Override
                                    protected Void doInBackground(Void... params) {
                                        // File and database deletion run off the main thread, and
                                        // the preferences are cleared only after both have
                                        // finished.
                                        deleteRecursive(dir);
                                        clearDB(instanceId);
                                        return null;
                                    }

                                    @Override
                                    protected void onPostExecute(Void aVoid) {
                                        // commit writes the emptied AudioPref preferences
                                        // synchronously on the UI thread.
                                        mContext.getSharedPreferences("AudioPref", Context.MODE_PRIVATE).edit().clear().commit();
                                        super.onPostExecute(aVoid); }
                                }.execute();
                            }
                        }
                        dialog.dismiss();
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create().show();
    }

    private void deleteRecursive(File fileOrDirectory) {
        // Depth-first, so that children are deleted before their directory, because File.delete
        // removes only empty directories.
        if (fileOrDirectory.isDirectory()) {
            for (File child : fileOrDirectory.listFiles())
                deleteRecursive(child);
        }
        fileOrDirectory.delete();
    }

    private void clearDB(String instanceId) {
        final DBProcessor dbProcessor = new DBProcessor(mContext,1);
        String whereClause = "AlbumId = " + DatabaseUtils.sqlEscapeString(String.valueOf(instanceId));
        // The table name is the last-played prefix plus the instance id with hyphens removed, so
        // id "a-b" adds "ab". A null id adds nothing and makes the WHERE value 'null'.
        dbProcessor.delete(quoteIdentifier(PlayerConstants.MG03_LAST_PLAYED + (instanceId != null ? com.dradato.utils.TextUtils.replaceWith(instanceId,"-","") : "")), whereClause);
        // Zeroing the shared value makes a running countdown stop and reset its labels on its next
        // tick.
        PlayerConstants.SLEEP_TIMER_TIME = 0; //stopping Sleep timer
    }

    private static String quoteIdentifier(String name) {
        // Wraps the name in double quotes and doubles any quote inside it, so ab"c becomes "ab""c"
        // and is read as a single identifier.
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    private float calculateSpeedFromDegree(float degrees) {
        float playbackSpeed = 0;
        // Maps the angle to tenths of speed: 0 degrees gives 10 (1.0x), 36 gives 11 (1.1x) and
        // -180 gives 5 (0.5x).
        playbackSpeed = (degrees/360+1)*10;
        float fraction = playbackSpeed - (int)playbackSpeed;
        // Only angles close to a tenth step snap to it. 18 degrees gives 10.5 with fraction digit
        // 5, so the current speed is kept, while 35 degrees gives about 10.97 with digit 9 and
        // rounds to 1.1.
        if ((int)(fraction*10) <= 8 && (int)(fraction*10) >= 2)
            playbackSpeed = PlayerConstants.CURRENT_PLAYBACK_SPEED;
        else
            playbackSpeed = Math.round(playbackSpeed) / 10f;
        return playbackSpeed;
    }
    private double calculateDegreeFromSpeed(float speed) {
        // Inverse of the mapping above: 1.1 gives 36 degrees and 1 gives 0.
        return ((double) speed-1)*360;
    }


    @Override
    public void onBackPressed() {
        // Stops the countdown before leaving so that it no longer posts once the screen closes.
        handler.removeCallbacks(runnable);
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // The countdown posts end with the screen, however it is left.
        handler.removeCallbacks(runnable);
        super.onDestroy();
    }
}

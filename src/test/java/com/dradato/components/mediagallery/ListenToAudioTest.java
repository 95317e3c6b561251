/*
 * Tests of the MG03 audio chapter: listing the tracks, downloading one, playing, pausing and
 * closing it from SongService's notification, resuming the last track, deleting tracks, the
 * settings screen's speed wheel, sleep timer and Delete All, and recovery from a corrupt track, a
 * short colour and a blank cover. MediaRun opens the chapter, optionally editing the book's XML
 * first, and gives access to the book and user files, the running SongService, its last intent and
 * its notification. Playback runs through the ShadowPlaybackMediaPlayer shadow, and results are
 * read from the static state in PlayerConstants and SongService. StubServer is started once per
 * class, and the MediaRun is stopped after each test.
 */
package com.dradato.components.mediagallery;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.content.Context;
import android.content.DialogInterface;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dradato.AppRun;
import com.dradato.baselibrary.ContentData;
import com.dradato.baselibrary.PapyrusConst;
import com.dradato.bookshelf.BookStoreActivity;
import com.dradato.components.homescreen.HS02;
import com.dradato.components.mediagallery.service.SongService;
import com.dradato.components.mediagallery.util.PlayerConstants;
import com.dradato.data.LibraryDBRule;
import com.dradato.utils.DownloadHandler;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import stubs.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * In a downloaded book, the home screen's audio chapter (MG03) lists the tracks, downloads
 * one through the server's signed URL, plays it in SongService with the notification's controls,
 * and resumes the last track where it was left; its settings set a sleep timer and delete all media.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPlaybackMediaPlayer.class)
public class ListenToAudioTest {

    /**
     * JUnit applies this rule around each test method.
     */
    @Rule
    public LibraryDBRule libraryDB = new LibraryDBRule();

    /**
     * JUnit creates a new test instance for each method, so each test gets its own MediaRun.
     */
    final MediaRun media = new MediaRun();

    @BeforeClass
    public static void server() {
        StubServer.start();
    }

    @After
    public void stopPlayer() {
        // Runs after every test, passed or failed, so each test ends with its MediaRun stopped.
        media.stop();
    }

    @Test
    public void listsDownloadsPlaysPausesFromTheNotificationAndResumes() throws Exception {
        MG03 player = media.openListeningChapter();
        RecyclerView list = player.findViewById(R.id.lvContent);
        // Row 0 is the track inside the book, and row 1 is the one to download.
        assertEquals(2, list.getAdapter().getItemCount());
        assertTrue(AppRun.texts(player).containsAll(Arrays.asList("A tune in the book", "A tune to download")));
        View bonusRow = list.getChildAt(1);
        // The bonus track is not on disk yet, so its row offers a download.
        assertEquals(View.VISIBLE, bonusRow.findViewById(R.id.btnDownloadAudio).getVisibility());

        bonusRow.findViewById(R.id.btnDownloadAudio).performClick();
        // The track's download ends before the screen hears any of its progress.
        player.downloadHandler.get(20, TimeUnit.SECONDS);
        File bonus = media.userFile("Media/audio/bonus.wav");
        // The row's state is read from the static SONGS_ALBUM_LIST, where index 1 matches list row
        // 1.
        assertTrue(media.waitFor(() -> PlayerConstants.SONGS_ALBUM_LIST.get(1).downloadingStatus
                == ContentData.DOWNLOAD_COMPLETED, 20000));
        assertTrue(bonus.isFile());
        assertEquals(View.VISIBLE, bonusRow.findViewById(R.id.iconDownloadedAudio).getVisibility());
        // Downloads in progress are keyed by the download URL with every "/" replaced by "_"; the
        // key must be gone once the download has finished.
        assertFalse(DownloadHandler.isFileDownloading(PlayerConstants.SONGS_ALBUM_LIST.get(1).downloadUrl.replace("/", "_")));

        bonusRow.findViewById(R.id.rlContentView).performClick();
        assertTrue(media.waitFor(SongService::isPlaying, 10000));
        assertEquals("little-reader-bonus", PlayerConstants.CURRENT_SONG.UID);
        // The bytes handed to the player must equal the stub file, so the downloaded track was
        // stored unchanged.
        assertTrue(Arrays.equals(Files.readAllBytes(Paths.get("stubs/media/little-reader/bonus.wav")), media.played()));
        assertEquals("A tune to download", ((TextView) player.findViewById(R.id.txt_playsongname)).getText().toString());
        Notification shown = media.playerNotification();
        assertEquals("A tune to download", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        // Pause from the notification: its second button.
        assertEquals(player.getString(R.string.media_notif_pause), shown.actions[1].title.toString());
        shown.actions[1].actionIntent.send();
        assertTrue(media.waitFor(() -> !SongService.isPlaying(), 10000));
        // After the pause, the same second action is relabelled Play.
        assertEquals(player.getString(R.string.media_notif_play), media.playerNotification().actions[1].title.toString());
        // The position saved at the pause is compared below with the resume request.
        int paused = SongService.getCurrPos();
        assertTrue(paused > 0);

        // Close from the notification, leave the chapter, and open it again from the home screen.
        TelephonyManager phone = (TelephonyManager) media.songService.get().getSystemService(Context.TELEPHONY_SERVICE);
        // The fourth action closes the player and ends SongService.
        media.playerNotification().actions[3].actionIntent.send();
        assertTrue(media.waitFor(() -> media.songService == null, 10000));
        // Closing unregisters the phone-state listener, leaving no events watched.
        assertEquals(PhoneStateListener.LISTEN_NONE, shadowOf(phone).getEventFlags());
        player.finish();
        MG03 reopened = media.openChapterFrom(media.home());
        assertTrue(media.waitFor(SongService::isPlaying, 10000));
        // Reopening resumes the last track with ACTION_SEEK, carrying its file path and the paused
        // position as PROGRESS; the -1 default would fail the check if the extra were missing.
        assertEquals(SongService.ACTION_SEEK, media.lastSongIntent.getAction());
        assertEquals(bonus.getPath(), media.lastSongIntent.getStringExtra("songPath"));
        assertEquals(paused, media.lastSongIntent.getIntExtra("PROGRESS", -1));
        // Playback continues from the saved position or later, not from the start.
        assertTrue(SongService.getCurrPos() >= paused);
        assertEquals("A tune to download", ((TextView) reopened.findViewById(R.id.txt_playsongname)).getText().toString());

        // The delete button under the row (shown by swiping it) removes the downloaded track.
        View row = ((RecyclerView) reopened.findViewById(R.id.lvContent)).getChildAt(1);
        row.findViewById(R.id.delete_layout).performClick();
        assertFalse(bonus.exists());
        // With the file deleted, the row offers its download again.
        assertEquals(View.VISIBLE, row.findViewById(R.id.btnDownloadAudio).getVisibility());
    }

    @Test
    public void aTrackAlreadyWholeOnDiskCompletesItsDownload() throws Exception {
        MG03 player = media.openListeningChapter();
        // An earlier download wrote the whole track, but the app closed before recording it.
        File bonus = media.userFile("Media/audio/bonus.wav");
        bonus.getParentFile().mkdirs();
        // The whole track is copied into place before the download is requested.
        Files.copy(Paths.get("stubs/media/little-reader/bonus.wav"), bonus.toPath());
        ((RecyclerView) player.findViewById(R.id.lvContent)).getChildAt(1).findViewById(R.id.btnDownloadAudio).performClick();
        assertTrue(media.waitFor(() -> PlayerConstants.SONGS_ALBUM_LIST.get(1).downloadingStatus
                == ContentData.DOWNLOAD_COMPLETED, 20000));
        // The download finishes as completed and leaves the file's content unchanged.
        assertTrue(Arrays.equals(Files.readAllBytes(Paths.get("stubs/media/little-reader/bonus.wav")), Files.readAllBytes(bonus.toPath())));
    }

    @Test
    public void settingsSleepTimerStopsPlaybackAndDeleteAllRemovesTheDownloads() throws Exception {
        MG03 player = media.openListeningChapter();
        RecyclerView list = player.findViewById(R.id.lvContent);
        list.getChildAt(1).findViewById(R.id.btnDownloadAudio).performClick();
        File bonus = media.userFile("Media/audio/bonus.wav");
        assertTrue(media.waitFor(() -> PlayerConstants.SONGS_ALBUM_LIST.get(1).downloadingStatus
                == ContentData.DOWNLOAD_COMPLETED, 20000));
        list.getChildAt(1).findViewById(R.id.rlContentView).performClick();
        assertTrue(media.waitFor(SongService::isPlaying, 10000));

        // MG03 hides its settings button (GONE) but keeps its click handler, which starts the settings
        // with the chapter's instance id: the button's own view (id BTN_MG_SETTINGS, 6) is clicked.
        player.findViewById(6).performClick();
        ActivityController<MGSettingsActivity> screen = Robolectric.buildActivity(MGSettingsActivity.class,
                shadowOf(media.app).getNextStartedActivity()).setup();
        MGSettingsActivity settings = screen.get();
        assertEquals("mg-listening", settings.getIntent().getStringExtra("instnaceId"));
        // Dragging the speed wheel to the left by 0.3 of its width (a turn of 34 degrees) plays the track at 1.1x.
        View wheel = settings.findViewById(R.id.hwvSpeedControl);
        long now = android.os.SystemClock.uptimeMillis();
        wheel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, wheel.getWidth() / 2f, 5, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, wheel.getWidth() * 0.2f, 5, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, wheel.getWidth() * 0.2f, 5, 0));
        // The touch goes down at the wheel's centre (0.5 of its width) and moves to 0.2, which is
        // 0.3 of the width to the left, setting the speed constant to 1.1.
        assertEquals(1.1f, PlayerConstants.CURRENT_PLAYBACK_SPEED, 0.001f);
        // Waits until the running player's own speed matches the constant, so the change reached
        // SongService.
        assertTrue(media.waitFor(() -> SongService.isPlaying() && playbackSpeed() == PlayerConstants.CURRENT_PLAYBACK_SPEED, 10000));

        settings.btnTimerPlus.performClick();
        // One press of plus sets the timer to 15 minutes, shown as "15M".
        assertEquals("15M", settings.tvTimerOptions.getText().toString());
        AlarmManager alarms = (AlarmManager) player.getSystemService(Context.ALARM_SERVICE);
        assertTrue(media.waitFor(() -> shadowOf(alarms).peekNextScheduledAlarm() != null, 5000));
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        // The alarm fires 15 * 60 * 1000 = 900000 ms after the timer's recorded start time.
        assertEquals(PlayerConstants.SLEEP_TIMER_START_TIME + 15 * 60 * 1000, alarm.getTriggerAtMs());
        // The alarm's PendingIntent is immutable.
        assertTrue(shadowOf(alarm.operation).isImmutable());
        // The timer's service ran in the foreground on the player's channel, and stopped once the alarm was set.
        assertEquals(PapyrusConst.MEDIA_GALLERY_CHANNEL_ID, shadowOf(media.sleepTimer).getLastForegroundNotification().getChannelId());
        assertTrue(shadowOf(media.sleepTimer).isStoppedBySelf());

        // The timer goes off: playback stops and the service ends, saving the position.
        alarm.operation.send();
        assertTrue(media.waitFor(() -> media.songService == null, 10000));
        assertFalse(SongService.isPlaying());
        assertEquals("Audio stopped!!!", ShadowToast.getTextOfLatestToast());
        // Stopping saved the track position into the chapter's last-played table.
        assertTrue(lastPlayedRows() > 0);

        settings.llDeleteAll.performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Delete All removes the downloaded track and the saved positions.
        assertTrue(media.waitFor(() -> !bonus.exists() && lastPlayedRows() == 0, 10000));
        // The track that ships inside the book stays on disk.
        assertTrue(new File(PlayerConstants.SDCARDPath + "Media/audio/track1.wav").isFile());
        // Delete All also clears the sleep timer.
        assertEquals(0, PlayerConstants.SLEEP_TIMER_TIME);

        // A timer left set stops counting down when the screen ends.
        settings.btnTimerPlus.performClick();
        screen.pause().stop().destroy();
        // Destroying the settings screen removes the countdown runnable from its handler.
        assertFalse(settings.handler.hasCallbacks(settings.runnable));
    }

    @Test
    public void aTrackFileThatCannotBeReadIsDeletedAndTheListStillShows() throws Exception {
        // The book's own track without its duration in the book: it is read from the file, which is corrupt.
        MG03 player = media.openListeningChapter(xml -> {
            // The failure is registered for the track's path before the chapter opens, so that
            // reading the file's metadata throws.
            ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(
                    media.bookFile("Media/audio/track1.wav").getPath()), new IllegalArgumentException());
            // Removing the duration attribute makes the app read the duration from the file
            // itself.
            return xml.replaceFirst(" duration=\"500\"", "");
        });
        assertTrue(media.waitFor(() -> ShadowToast.showedToast("The Audio File is corrupt redownload"), 5000));
        // The unreadable file is deleted, but the list still shows both tracks.
        assertFalse(media.bookFile("Media/audio/track1.wav").exists());
        assertEquals(2, ((RecyclerView) player.findViewById(R.id.lvContent)).getAdapter().getItemCount());
    }

    @Test
    public void aCaptionColourInShortFormKeepsTheDefaultAndTheChapterOpens() throws Exception {
        // A three-digit colour replaces the six-digit one, and the chapter must still open with
        // both tracks.
        MG03 player = media.openListeningChapter(xml -> xml.replace(
                "\"CaptionBackground\" value=\"#1e3a5f\"", "\"CaptionBackground\" value=\"#fff\""));
        assertEquals(2, ((RecyclerView) player.findViewById(R.id.lvContent)).getAdapter().getItemCount());
    }

    @Test
    public void aCoverWithNoColoursLeavesThePlayerRunning() throws Exception {
        // As on a device, an exception that no thread catches ends the app: here it is recorded.
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        // The default handler is replaced for this test and restored in finally, so later tests
        // are unaffected.
        Thread.UncaughtExceptionHandler host = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            // The tracks' cover made fully transparent: its palette has no swatches.
            media.openListeningChapter(xml -> {
                try {
                    // A new TYPE_INT_ARGB image is all zero pixels, fully transparent, and it
                    // overwrites the cover before the chapter opens.
                    ImageIO.write(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB), "png",
                            media.bookFile("Media/thumb.png"));
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
                return xml;
            });
            // waitFor is false only if no uncaught exception is recorded within 5 s.
            assertFalse(media.waitFor(() -> !crashes.isEmpty(), 5000));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(host);
        }
    }

    @Test
    public void downloadAllFetchesTheTrackLeftAfterAnotherIsDownloadedAlone() throws Exception {
        // The book's own track made a second one to download, listed after the first.
        MG03 player = media.openListeningChapter(xml -> xml.replace("url=\"Media/audio/track1.wav\"",
                "url=\"Media/audio/second.wav\" downloadurl=\"https://api.reader-app.example/media/little-reader/bonus.wav\"")
                .replace("order=\"1\"", "order=\"3\""));
        RecyclerView list = player.findViewById(R.id.lvContent);
        // Row 1 is now second.wav, which is downloaded on its own first.
        list.getChildAt(1).findViewById(R.id.btnDownloadAudio).performClick();
        assertTrue(media.waitFor(() -> media.userFile("Media/audio/second.wav").isFile()
                && PlayerConstants.SONGS_ALBUM_LIST.get(1).downloadingStatus == ContentData.DOWNLOAD_COMPLETED, 20000));

        // Download All must still fetch bonus.wav, the one track left that is not on disk.
        player.findViewById(R.id.btnDownloadAllAudio).performClick();
        assertTrue(media.waitFor(() -> media.userFile("Media/audio/bonus.wav").isFile(), 20000));
    }

    @Test
    public void lastReadReopensTheBookWhoseAudioWasPlayed() throws Exception {
        MG03 player = media.openListeningChapter();
        ((RecyclerView) player.findViewById(R.id.lvContent)).getChildAt(0).findViewById(R.id.rlContentView).performClick();
        assertTrue(media.waitFor(SongService::isPlaying, 10000));
        player.finish();
        media.home().onBackPressed();

        BookStoreActivity store = (BookStoreActivity) media.run.screens.get(1);
        // The store now has a last-read entry, and navigateToBook(false) reopens the book's HS02
        // home screen.
        assertTrue(store.lastreadExist());
        store.navigateToBook(false);
        media.run.follow(HS02.class.getName(), 30000);
    }

    /** The speed of SongService's player. */
    static float playbackSpeed() {
        try {
            // SongService's player is held in the static field mp, so it is read by reflection
            // with a null target.
            java.lang.reflect.Field player = SongService.class.getDeclaredField("mp");
            player.setAccessible(true);
            return ((android.media.MediaPlayer) player.get(null)).getPlaybackParams().getSpeed();
        } catch (ReflectiveOperationException e) {
            // A missing or unreadable field fails the test instead of throwing a checked
            // exception.
            throw new AssertionError(e);
        }
    }

    /** The saved positions of the chapter's tracks. */
    static long lastPlayedRows() {
        // Opens the book's PapertrellExtras.sqlite read-only, under the base directory and the
        // book id.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(PapyrusConst.PAPYRUS_BASE_DIRECTORY + "/" + MediaRun.BOOK_ID
                + "/PapertrellExtras.sqlite", null, SQLiteDatabase.OPEN_READONLY);
        try {
            // Counts the rows of the table named MG03_LAST_PLAYED followed by mglistening; the
            // database is closed even if the query throws.
            return DatabaseUtils.queryNumEntries(db, PlayerConstants.MG03_LAST_PLAYED + "mglistening");
        } finally {
            db.close();
        }
    }
}

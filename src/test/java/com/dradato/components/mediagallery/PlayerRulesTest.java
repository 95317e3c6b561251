package com.dradato.components.mediagallery;

import android.app.Application;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dradato.baselibrary.ContentData;
import com.dradato.baselibrary.EncryptDecryptUtils;
import com.dradato.components.mediagallery.service.SongService;
import com.dradato.components.mediagallery.util.PlayerConstants;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import stubs.server.StubServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The rules the audio chapter rests on: skipping and seeking, deleting a track, streaming a track. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPlaybackMediaPlayer.class)
public class PlayerRulesTest {

    /** The ids MG03 gives its player buttons (MG03.java:178-184). */
    static final int PREVIOUS = 1, NEXT = 5, SEEK_FORWARD = 4;

    /**
     * JUnit makes one test instance per test, so each test gets a fresh MediaRun with MG03's
     * static list cleared.
     */
    final MediaRun media = new MediaRun();

    @BeforeClass
    public static void server() {
        StubServer.start();
    }

    @After
    public void stopPlayer() {
        // Destroys a SongService still running, so the next test builds its own.
        media.stop();
    }

    @Test
    public void seeksBy30SecondsAndPausesOnATrackNotDownloadedAndBeforeTheFirst() throws Exception {
        MG03 player = media.openListeningChapter();
        RecyclerView list = player.findViewById(R.id.lvContent);
        // Tapping the first row starts its track through SongService.
        list.getChildAt(0).findViewById(R.id.rlContentView).performClick();
        assertTrue(media.waitFor(SongService::isPlaying, 10000));

        int before = SongService.getCurrPos();
        player.findViewById(SEEK_FORWARD).performClick();
        assertTrue(media.waitFor(() -> SongService.ACTION_SEEK.equals(media.lastSongIntent.getAction()), 10000));
        // The seek asks for 30000 ms (30 s) past the position read before the tap.
        assertEquals(before + 30000, media.lastSongIntent.getIntExtra("PROGRESS", -1));
        // Checked as at least, since playback can move on past the sought position.
        assertTrue(SongService.getCurrPos() >= before + 30000);

        // The next track isn't downloaded: it becomes the current one, paused, and the user is told.
        player.findViewById(NEXT).performClick();
        assertTrue(media.waitFor(() -> !SongService.isPlaying(), 10000));
        assertEquals("The chapter needs to be downloaded", ShadowToast.getTextOfLatestToast());
        assertEquals("A tune to download", ((TextView) player.findViewById(R.id.txt_playsongname)).getText().toString());

        player.findViewById(PREVIOUS).performClick();
        assertTrue(media.waitFor(SongService::isPlaying, 10000));
        assertEquals("little-reader-track1", PlayerConstants.CURRENT_SONG.UID);

        // Back before the first track pauses, rather than going round to the last.
        player.findViewById(PREVIOUS).performClick();
        assertTrue(media.waitFor(() -> !SongService.isPlaying(), 10000));
        assertEquals(0, PlayerConstants.SONG_NUMBER);
    }

    @Test
    public void audioServerSendsTheAskedPartOfAnEncryptedTrackAndOnlyTheTracksItWasGiven() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        EncryptDecryptUtils keys = new EncryptDecryptUtils(app);
        // The keys are read into preferences and set up before any track is encrypted.
        keys.readToSharedPreferences(app);
        keys.setUpConceal();
        byte[] plain = Files.readAllBytes(Paths.get("stubs/media/little-reader/bonus.wav"));
        File track = new File(app.getFilesDir(), "bonus.wav");
        Files.write(track.toPath(), plain);
        // Encrypts the file in place. The next line checks that its bytes changed.
        keys.encryptMp3Files(track, MediaRun.BOOK_ID);
        assertFalse(Arrays.equals(plain, Files.readAllBytes(track.toPath())));

        AudioServer server = new AudioServer();
        server.start();
        try {
            String url = server.getUrl(track.getPath());
            HttpURLConnection part = (HttpURLConnection) new URL(url).openConnection();
            // An open range from byte 1000 must give 206 and the plain bytes from 1000 to the end,
            // so the server decrypts as it sends.
            part.setRequestProperty("Range", "bytes=1000-");
            assertEquals(206, part.getResponseCode());
            assertArrayEquals(Arrays.copyOfRange(plain, 1000, plain.length), readAll(part.getInputStream()));

            // The same path with a name the server was not given must answer 404.
            String other = url.substring(0, url.lastIndexOf('/') + 1) + "bonus.wav";
            assertEquals(404, ((HttpURLConnection) new URL(other).openConnection()).getResponseCode());
        } finally {
            server.stop();
        }
    }

    /**
     * Reads the stream to its end and closes it even when reading fails.
     */
    static byte[] readAll(InputStream in) throws Exception {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
            return bytes.toByteArray();
        } finally {
            in.close();
        }
    }
}

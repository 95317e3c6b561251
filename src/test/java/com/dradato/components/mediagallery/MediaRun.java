package com.dradato.components.mediagallery;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.Gallery;

import androidx.recyclerview.widget.RecyclerView;

import com.dradato.AppRun;
import com.dradato.baselibrary.PapyrusConst;
import com.dradato.baselibrary.librarydb.Books;
import com.dradato.baselibrary.librarydb.LibraryDB;
import com.dradato.bookshelf.BookStoreActivity;
import com.dradato.components.homescreen.HS02;
import com.dradato.components.mediagallery.service.SleepTimerService;
import com.dradato.components.mediagallery.service.SongService;
import com.dradato.utils.NavigateToBook;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.function.BooleanSupplier;
import java.util.function.UnaryOperator;
import java.util.stream.Stream;

import stubs.server.StubServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of a media gallery run: the Little Reader installed as its download leaves it,
 * opened from the store to its home screen's audio chapter, and the services the app starts run
 * as Android would run them.
 */
class MediaRun {

    /**
     * installBook uses BOOK_ID and CHECKSUM both for the book's folder and for its DB row, so the
     * two name the same install.
     */
    static final String BOOK_ID = "0400000000101";
    static final String CHECKSUM = "lr-installed";

    final Application app = RuntimeEnvironment.getApplication();
    final AppRun run = new AppRun();
    /**
     * Kept between starts, as Android keeps one running instance. It is null whenever no
     * SongService is running.
     */
    ServiceController<SongService> songService;
    SleepTimerService sleepTimer;
    Intent lastSongIntent;
    /**
     * Set each time the shadow player is given a track. played() reads its URL.
     */
    DataSource lastDataSource;
    /**
     * Shared by both services, so every start gets a new, higher id.
     */
    private int startId;

    MediaRun() {
        // A fresh process: MG03 keeps the tracks left to download in a static list.
        ((java.util.List<?>) ReflectionHelpers.getStaticField(MG03.class, "pendingAllDownloads")).clear();
        // The shadow player plays any track it is given for ten minutes.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> {
            lastDataSource = dataSource;
            return new ShadowMediaPlayer.MediaInfo(600000, 0);
        });
    }

    /** The app from its launcher to the store, the book installed, its home screen, the audio chapter. */
    MG03 openListeningChapter() throws Exception {
        return openListeningChapter(xml -> xml);
    }

    /** The same, with the installed book's app.xml changed by edit. */
    MG03 openListeningChapter(UnaryOperator<String> edit) throws Exception {
        StubServer.start();
        run.launch(null);
        Activity store = run.follow(BookStoreActivity.class.getName(), 30000);
        installBook();
        Path appXml = Paths.get(PapyrusConst.PAPYRUS_BASE_DIRECTORY, BOOK_ID, CHECKSUM, "app.xml");
        // The edit is written before the book is opened, so the home screen reads the changed
        // app.xml.
        Files.write(appXml, edit.apply(new String(Files.readAllBytes(appXml), "UTF-8")).getBytes("UTF-8"));
        assertTrue(new NavigateToBook(store, BOOK_ID, null).goToBook());
        HS02 home = (HS02) run.follow(HS02.class.getName(), 20000);
        return openChapterFrom(home);
    }

    /** Taps the home screen's second chapter, "Chapter 2: Listening". */
    MG03 openChapterFrom(HS02 home) throws Exception {
        Gallery chapters = home.findViewById(com.dradato.components.homescreen.R.id.gvContentHS02);
        // Unlike this class's waitFor, this wait does not run the services the app starts.
        assertTrue(AppRun.waitFor(() -> chapters.getAdapter() != null && chapters.getAdapter().getCount() == 2, 10000));
        // Position 1 and id 1 select the second chapter.
        chapters.performItemClick(null, 1, 1);
        MG03 player = (MG03) run.follow(MG03.class.getName(), 10000);
        RecyclerView list = player.findViewById(R.id.lvContent);
        // This wait runs started services too, until both tracks are shown.
        assertTrue(waitFor(() -> list.getAdapter() != null && list.getChildCount() == 2, 10000));
        return player;
    }

    HS02 home() {
        // Searched newest first, so the latest home screen wins when several are open.
        for (int i = run.screens.size() - 1; i >= 0; i--) {
            if (run.screens.get(i) instanceof HS02) {
                return (HS02) run.screens.get(i);
            }
        }
        throw new AssertionError("no home screen");
    }

    /** The book's folder and its row in the local DB, as DownloadService leaves a downloaded title. */
    void installBook() throws Exception {
        Path source = Paths.get("stubs/books/little-reader");
        Path target = Paths.get(PapyrusConst.PAPYRUS_BASE_DIRECTORY, BOOK_ID, CHECKSUM);
        try (Stream<Path> files = Files.walk(source)) {
            // Files.walk gives a folder before its contents, so each folder exists before its
            // files are copied. The source folder itself relativizes to "", which creates the
            // target with its parents.
            for (Path file : (Iterable<Path>) files::iterator) {
                Path copy = target.resolve(source.relativize(file).toString());
                if (Files.isDirectory(file)) {
                    Files.createDirectories(copy);
                } else {
                    // REPLACE_EXISTING lets a repeat install in the same run overwrite the earlier
                    // files.
                    Files.copy(file, copy, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        Books book = new Books();
        book.setBookID(BOOK_ID);
        book.setBookName("The Little Reader");
        book.setDownloadedChecksum(CHECKSUM);
        book.setDownloadStatus(2);
        book.setZipStatus(2);
        LibraryDB.getLibraryDB(app).getBooksDao().insertBook(book, true);
    }

    /** A file of the installed book. */
    File bookFile(String path) {
        return new File(PapyrusConst.PAPYRUS_BASE_DIRECTORY + "/" + BOOK_ID + "/" + CHECKSUM + "/" + path);
    }

    /** Where a downloaded track of the book is kept. */
    File userFile(String url) {
        return new File(PapyrusConst.PAPYRUS_BASE_DIRECTORY + "/" + BOOK_ID + "/UserData/" + url);
    }

    /** What the player was last given to play: the bytes its data source (SongService's local server) sends. */
    byte[] played() throws Exception {
        // DataSource keeps its URL in the private field "dataSource". It is read by reflection, so
        // renaming that field breaks this.
        Field uri = DataSource.class.getDeclaredField("dataSource");
        uri.setAccessible(true);
        try (InputStream in = new URL((String) uri.get(lastDataSource)).openStream()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
            return bytes.toByteArray();
        }
    }

    Notification playerNotification() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            // The player's notification is told apart by its four actions. The first such one is
            // returned.
            if (notification.actions != null && notification.actions.length == 4) {
                return notification;
            }
        }
        throw new AssertionError("no player notification");
    }

    /** Runs the main looper and the services the app starts until the condition holds. */
    boolean waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        return AppRun.waitFor(() -> {
            runStartedServices();
            return condition.getAsBoolean();
        }, millis);
    }

    /**
     * Robolectric records the services the app starts without running them; this runs each one,
     * and destroys SongService once it has stopped itself, as Android does.
     */
    void runStartedServices() {
        Intent intent;
        // Polled until empty, so a start queued by a service while it runs is handled in the same
        // pass.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (name.equals(SongService.class.getName())) {
                if (songService == null) {
                    // Built and created only for the first start. Later starts reuse it.
                    songService = Robolectric.buildService(SongService.class, intent).create();
                }
                songService.withIntent(intent).startCommand(0, ++startId);
                lastSongIntent = intent;
                // After stopSelf the instance is destroyed and dropped, so the next start creates
                // a fresh one.
                if (shadowOf(songService.get()).isStoppedBySelf()) {
                    songService.destroy();
                    songService = null;
                }
            } else if (name.equals(SleepTimerService.class.getName())) {
                // Every start builds and creates a new SleepTimerService. The field holds the
                // latest one.
                sleepTimer = Robolectric.buildService(SleepTimerService.class, intent).create().startCommand(0, ++startId).get();
            }
        }
    }

    /** Ends the player service a test left running. */
    void stop() {
        if (songService != null) {
            songService.destroy();
            songService = null;
        }
    }
}

package com.dradato;

import android.app.Activity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import stubs.server.StubServer;

/**
 * README's start command (not a test; the default test run leaves it out): starts the server
 * stand-in, then the app from its launcher as Android would, follows each screen it opens until the
 * store shows, and leaves a PNG of each screen in target/screens/ with its visible texts printed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class AppStart {

    @BeforeClass
    public static void server() {
        StubServer.start();
    }

    @Test
    public void start() throws Exception {
        AppRun run = new AppRun();
        run.launch(null);
        run.follow("com.dradato.bookshelf.BookStoreActivity", 60000);
        // The condition never holds, so this just waits the whole time: the "wait" system property
        // in ms, else 8000. Screens opened late still get captured.
        AppRun.waitFor(() -> false, Long.getLong("wait", 8000));
        int n = 0;
        for (Activity screen : run.screens) {
            // Numbering from 1 in the order the screens opened makes the file names sort in that
            // order.
            File png = new File("target/screens", (++n) + "-" + screen.getClass().getSimpleName() + ".png");
            AppRun.screenshot(screen, png);
            System.out.println("== " + png + "\n" + AppRun.texts(screen));
        }
    }
}

/*
 * Robolectric tests that start the app through AppRun against StubServer and check the store home:
 * the push-token flag, the rewrite of a downloaded book's CSS, the titles in the store's rows and
 * paging through the banners. StubServer is started once for the whole class, and LibraryDBRule
 * wraps every test method.
 */
package com.dradato.bookshelf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import com.dradato.AppRun;
import com.dradato.baselibrary.librarydb.Books;
import com.dradato.baselibrary.librarydb.LibraryDB;
import com.dradato.utils.SharedPref;
import com.dradato.data.LibraryDBRule;
import com.dradato.mmrbookshelf.R;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import stubs.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The app starts from the launcher and its store home shows the server's titles. */
@RunWith(RobolectricTestRunner.class)
public class StoreHomeTest {

    /**
     * JUnit applies this rule around each test method, so every test gets the library database
     * state that the rule sets up.
     */
    @Rule
    public LibraryDBRule libraryDB = new LibraryDBRule();

    /**
     * Runs once, before the first test, so all four tests share one StubServer.
     */
    @BeforeClass
    public static void server() {
        StubServer.start();
    }

    @Test
    public void appStartRegistersPushTokenAndOpensTheStore() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Three notification channels already exist once the application object is created, before
        // any activity has been launched.
        assertEquals(3, notifications.getNotificationChannels().size());

        AppRun run = new AppRun();
        run.launch(null);
        // follow waits up to 30000 ms for BookStoreActivity to be the screen shown.
        run.follow(BookStoreActivity.class.getName(), 30000);
        // Polls for up to 20000 ms until the push registration has stored true under
        // storePnsUpdateValue; an absent key reads as false, so the test fails if the flag is
        // never written.
        assertTrue(AppRun.waitFor(() -> SharedPref.getBookShelfSharedPref(app)
                .getBoolean("storePnsUpdateValue", false), 20000));
    }

    @Test
    public void appStartSwapsTheReaderLogoInADownloadedBooksCssAndKeepsItsOtherRules() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // A library row with download status 2 is what these tests treat as a finished download;
        // the checksum names the folder the book's files live in.
        Books book = new Books();
        book.setBookID("0499000000001");
        book.setDownloadedChecksum("abc");
        book.setDownloadStatus(2);
        LibraryDB.getLibraryDB(app).getBooksDao().insertBook(book, false);
        // The path is files dir, then Books, the book id, the downloaded checksum "abc", then
        // content/thirdparty/monoctrl.css.
        File css = new File(app.getFilesDir(), "Books/0499000000001/abc/content/thirdparty/monoctrl.css");
        css.getParentFile().mkdirs();
        Files.write(css.toPath(), ".logo{background:url(data:image/png;base64,AAAA)}\n.bar{width:calc(50% - 2px)}\n".getBytes("UTF-8"));

        // The file is read right after openStore returns, so the rewrite must be finished by then.
        new AppRun().openStore("Reader Shelf");
        String rules = new String(Files.readAllBytes(css.toPath()), "UTF-8");
        // The logo's data URL must now carry a different payload than the "AAAA" written above.
        assertTrue(rules, rules.startsWith(".logo{background:url(data:image/png;base64,iVBORw0KGgo"));
        // The replaced payload ends as shown, and the .bar rule after it is kept byte for byte,
        // including its calc expression.
        assertTrue(rules, rules.endsWith("=)}\n.bar{width:calc(50% - 2px)}\n"));
    }

    @Test
    public void storeHomeShowsTheServersTitlesInItsRows() throws Exception {
        AppRun run = new AppRun();
        run.launch(null);
        Activity store = run.follow(BookStoreActivity.class.getName(), 30000);
        assertTrue(AppRun.waitFor(() -> AppRun.texts(store).containsAll(java.util.Arrays.asList(
                "Reader Shelf", "New Arrivals", "The Little Reader", "Winter Almanac", "Listen")), 30000));
        // The static mapTitles holds three entries once the rows show.
        assertEquals(3, BookStoreActivity.mapTitles.size());
    }

    @Test
    public void aBannerWhoseProcessparamsGiveNoSizeShowsWhenSwipedTo() throws Exception {
        Activity store = new AppRun().openStore("The Little Reader");
        ViewPager banners = (ViewPager) ((ViewGroup) store.findViewById(R.id.llBanners)).getChildAt(0);
        // The third banner's processparams has a lowercase x; its page is made as the second shows.
        banners.setCurrentItem(1);
        AppRun.idle();
        // The pager holds three pages after moving to the second one, so creating the third
        // banner's page did not fail.
        assertEquals(3, banners.getChildCount());
    }
}

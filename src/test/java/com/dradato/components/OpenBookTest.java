package com.dradato.components;

import android.app.Activity;
import android.app.Application;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;

import com.dradato.AppRun;
import com.dradato.baselibrary.librarydb.Books;
import com.dradato.baselibrary.librarydb.LibraryDB;
import com.dradato.bookshelf.BookDetailActivity;
import com.dradato.bookshelf.BookStoreActivity;
import com.dradato.bookshelf.BookView;
import com.dradato.components.freeflowcontent.FFUtils;
import com.dradato.components.homescreen.HS02;
import com.dradato.utils.CustomWebClient;
import com.dradato.data.LibraryDBRule;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;

import stubs.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A downloaded book opens to its home screen (HS02), a chapter opens its component, Back returns. */
@RunWith(RobolectricTestRunner.class)
public class OpenBookTest {

    /**
     * JUnit applies this rule around each test method.
     */
    @Rule
    public LibraryDBRule libraryDB = new LibraryDBRule();

    /** The Little Reader (stubs/books/little-reader): HS02 home with a PDF and an audio chapter. */
    static final String TITLE = "0400000000101";

    /** Per test: the shared server stand-in may have ended with the run that started it. */
    @Before
    public void server() {
        StubServer.start();
    }

    @Test
    public void downloadedBookOpensItsHomeScreenAndChaptersThenBackReturnsToTheStore() throws Exception {
        // The store is kept so the test can check that it survives Back from the book.
        AppRun run = new AppRun();
        Activity store = openStoreWithBookDownloaded(run);

        HS02 home = openBook(run, store);
        assertTrue(AppRun.texts(home).containsAll(Arrays.asList("Read", "Listen")));

        tapChapter(home, 0);
        run.follow("com.dradato.components.freeflowcontent.FF06", 30000);

        // Back finishes only the home screen; the store under it stays alive.
        home.onBackPressed();
        assertTrue(home.isFinishing());
        assertFalse(store.isFinishing());
    }

    @Test
    public void openOnTheDetailsOfAnInstalledTitleOpensIt() throws Exception {
        AppRun run = new AppRun();
        Activity store = openStoreWithBookDownloaded(run);
        // The info view of the downloaded title's BookView opens the details screen.
        findBookView(store.getWindow().getDecorView()).infoView.performClick();
        Activity detail = run.follow(BookDetailActivity.class.getName(), 30000);
        AppRun.enterTransition(detail);
        // The Open button is looked up by the literal id 5, and the test waits up to 20000 ms for
        // it to become visible.
        View open = detail.findViewById(5);
        assertTrue(AppRun.waitFor(() -> open.getVisibility() == View.VISIBLE, 20000));

        open.performClick();
        // The newsletter sign-up is offered once, before the book opens.
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()
                .getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
        // After the dialog is declined, the book's HS02 home screen must follow within 30 s.
        run.follow(HS02.class.getName(), 30000);
    }

    @Test
    public void switchLinkInABookOpensTheComponentByItsInstanceId() throws Exception {
        AppRun run = new AppRun();
        HS02 home = openBook(run, openStoreWithBookDownloaded(run));

        // The link's last path segment, ff-reading, selects the component instance to open.
        CustomWebClient.getInstance().processUrl(home, "dradato://switchtocomponent/ff-reading", null, null);
        Activity reading = run.follow("com.dradato.components.freeflowcontent.FF06", 30000);
        // The instance id reaches FF06 as the intent extra named instnaceId, and the home screen
        // it was switched from finishes.
        assertEquals("ff-reading", reading.getIntent().getStringExtra("instnaceId"));
        assertTrue(home.isFinishing());
    }

    @Test
    public void homeScreenTakesItsSettingsAsTheBookWritesThem() throws Exception {
        AppRun run = new AppRun();
        Activity store = openStoreWithBookDownloaded(run);
        Application app = RuntimeEnvironment.getApplication();
        // app.xml sits under Books, the title id and the checksum stored in the book's library
        // row, so the download must be complete before this runs.
        File appXml = new File(app.getFilesDir(), "Books/" + TITLE + "/"
                + LibraryDB.getLibraryDB(app).getBooksDao().getBookById(TITLE).getDownloadedChecksum() + "/app.xml");
        // A caption given as text with an entity, and a start-up component flag without its link.
        String xml = new String(Files.readAllBytes(appXml.toPath()), "UTF-8")
                .replace("<Property name=\"Caption\" value=\"Chapter 1: Reading\"/>",
                        "<Property name=\"Caption\">Reading &amp; Notes</Property>")
                .replace("<Property name=\"SplashScreen\" value=\"hidden\"/>",
                        "<Property name=\"SplashScreen\" value=\"hidden\"/><Property name=\"StartUpComponent\" value=\"true\"/>");
        // Both replacements must have matched; otherwise the book would open with its XML
        // unchanged and the test would not exercise either case.
        assertTrue(xml.contains("Reading &amp; Notes") && xml.contains("StartUpComponent"));
        Files.write(appXml.toPath(), xml.getBytes("UTF-8"));

        CustomWebClient.getInstance().processUrl(store, "dradato://navigatetobook/" + TITLE, null, null);
        final HS02 home = (HS02) run.follow(HS02.class.getName(), 30000);
        // The caption written as element text with &amp; must show as "Reading & Notes", and the
        // home screen must still list the second chapter.
        assertTrue("the home screen shows " + AppRun.texts(home), AppRun.waitFor(() -> AppRun.texts(home)
                .containsAll(Arrays.asList("Reading & Notes", "Chapter 2: Listening")), 20000));
    }

    @Test
    public void freeFlowPageLoadsWithItsHighlightAndParamsInOneQuery() {
        WebView page = new WebView(RuntimeEnvironment.getApplication());
        HashMap<String, Object> params = new HashMap<>();
        params.put("Highlight", "harbour");
        params.put("page", "2");
        // With no query on the URL, the parameters are added after "?" and joined with "&".
        FFUtils.loadFileInWebView(page, "file:///book/chapter1.html", params);
        assertEquals("file:///book/chapter1.html?Highlight=harbour&page=2", shadowOf(page).getLastLoadedUrl());
        // When the URL already has a query, here ?lang=en, the parameters are added after "&" and
        // the existing query is kept in front.
        FFUtils.loadFileInWebView(page, "file:///book/chapter1.html?lang=en", params);
        assertEquals("file:///book/chapter1.html?lang=en&Highlight=harbour&page=2", shadowOf(page).getLastLoadedUrl());
    }

    /** Launches the app to the store and downloads the title through its BookView, as the details' Download does. */
    static Activity openStoreWithBookDownloaded(AppRun run) throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        run.launch(null);
        // The store must be showing before the book's BookView can be found in it.
        final Activity store = run.follow(BookStoreActivity.class.getName(), 30000);
        assertTrue("the store shows " + AppRun.texts(store),
                AppRun.waitFor(() -> findBookView(store.getWindow().getDecorView()) != null, 30000));
        // Starts the download the same way the details screen's Download does.
        findBookView(store.getWindow().getDecorView()).downloadOrBuyBook(false);

        // The host's part: Robolectric does not create started services.
        assertTrue("DownloadService was not started",
                AppRun.waitFor(() -> shadowOf(app).peekNextStartedService() != null, 30000));
        // Runs the services that Robolectric recorded as started, including DownloadService.
        AppRun.startServices();
        // Polls the library row for up to 60 s until its download status is 2, the finished value.
        boolean downloaded = AppRun.waitFor(() -> {
            Books book = LibraryDB.getLibraryDB(app).getBooksDao().getBookById(TITLE);
            return book != null && book.getDownloadStatus() == 2;
        }, 60000);
        // The row is read again only so that a failure message shows its status, or "no row".
        Books row = LibraryDB.getLibraryDB(app).getBooksDao().getBookById(TITLE);
        assertTrue("the title's download status: " + (row == null ? "no row" : row.getDownloadStatus()), downloaded);
        return store;
    }

    /** Opens the book by its link (as Last Read does) and waits for its home screen's chapters. */
    static HS02 openBook(AppRun run, Activity from) throws Exception {
        // The navigatetobook link opens the title's home screen from the given activity.
        CustomWebClient.getInstance().processUrl(from, "dradato://navigatetobook/" + TITLE, null, null);
        final HS02 home = (HS02) run.follow(HS02.class.getName(), 30000);
        // Waits for both chapter captions so the chapter gallery has its items before tapChapter
        // is called.
        assertTrue(AppRun.waitFor(() -> AppRun.texts(home).containsAll(Arrays.asList(
                "Chapter 1: Reading", "Chapter 2: Listening")), 20000));
        return home;
    }

    static void tapChapter(HS02 home, int position) {
        AdapterView<?> gallery = (AdapterView<?>) home.findViewById(com.dradato.R.id.gvContentHS02);
        // The first child view is passed for any position; the position and the id handed to the
        // listener are both the chapter index, so 0 picks the first chapter.
        gallery.performItemClick(gallery.getChildAt(0), position, position);
    }

    private static BookView findBookView(View view) {
        // Matches the BookView whose title object has TITLE as its id; views with no title object
        // are skipped.
        return AppRun.find(view, BookView.class,
                book -> book.getTitleObject() != null && TITLE.equals(book.getTitleObject().getTitleID()));
    }
}

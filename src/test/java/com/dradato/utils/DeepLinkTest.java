/*
 * Robolectric tests that send dradato links into the app in four ways: as the Uri of a VIEW intent
 * resolved against the manifest, through CustomWebClient.processUrl, through a CustomWebClient's
 * shouldOverrideUrlLoading as a WebView would call it, and through a clicked Flurry notification.
 * Most checks first drain Robolectric's queue of started activities with clearStarted and then
 * send one link. They then poll with started until the next queued intent that has a component
 * appears, and assert its class and its "BundleExtra" values. An AppRun holds each test's screens,
 * so later links are sent from activities that earlier steps opened.
 */
package com.dradato.utils;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import com.dradato.AppRun;
import com.dradato.baselibrary.BookShelfTheme;
import com.dradato.baselibrary.PapyrusConst;
import com.dradato.baselibrary.librarydb.Books;
import com.dradato.baselibrary.librarydb.LibraryDB;
import com.dradato.bookshelf.BookDetailActivity;
import com.dradato.bookshelf.BookStoreActivity;
import com.dradato.bookshelf.LibraryActivity;
import com.dradato.data.LibraryDBRule;
import com.dradato.helpers.FlurryHandler;
import com.dradato.util.DownloadService;
import com.flurry.android.marketing.messaging.notification.FlurryMessage;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.Map;

import stubs.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * dradato:// links, given as the Uri the app is opened with, by the app's screens, a web
 * page or a notification, reach their screens through CustomWebClient.
 */
@RunWith(RobolectricTestRunner.class)
public class DeepLinkTest {

    /**
     * JUnit makes a new test-class instance, and so a new rule, for each test method.
     */
    @Rule
    public LibraryDBRule libraryDB = new LibraryDBRule();

    @BeforeClass
    public static void server() {
        // Because this runs once before the class's tests, both tests share one running stub
        // server.
        StubServer.start();
    }

    /** Opens a link as Android hands it to the app: a VIEW intent resolved by the manifest. */
    private static Activity open(AppRun run, String link) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // An intent's categories must all appear in a filter for it to match, so adding BROWSABLE
        // resolves only activities that accept links from a browser.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
        // Setting the resolved class makes the intent explicit for run.start. If no filter
        // matches, resolveActivity gives null and this line throws NullPointerException, which
        // fails the test.
        view.setClassName(app, app.getPackageManager().resolveActivity(view, 0).activityInfo.name);
        return run.start(view);
    }

    /** Drops the activities started so far. */
    private static void clearStarted() {
        // getNextStartedActivity removes one intent each call, so the empty loop empties the queue
        // and a later started() sees only activities started after this point.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
        }
    }

    /** The activity the app started last, which must be of the given class. */
    private static Intent started(String className) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Polls every 50 ms after AppRun.idle, so the 10 s deadline allows about 200 rounds.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            AppRun.idle();
            Intent next = shadowOf(app).getNextStartedActivity();
            // An intent without a component, such as a chooser, is taken off the queue and
            // skipped, so it cannot fail the class check.
            if (next != null && next.getComponent() != null) {
                // The first intent that has a component decides the result: a wrong class fails at
                // once instead of the search going on.
                assertEquals(className, next.getComponent().getClassName());
                return next;
            }
            Thread.sleep(50);
        }
        throw new AssertionError(className + " was not started");
    }

    /**
     * Returns the started intent's "BundleExtra", which is null when the routed screen gets no
     * such bundle; the about link's caller ignores the result.
     */
    private static Bundle route(Activity from, String link, String className) throws Exception {
        clearStarted();
        CustomWebClient.getInstance().processUrl(from, link, null, null);
        return started(className).getBundleExtra("BundleExtra");
    }

    @Test
    public void launchUriShelfLinksAndNotificationsReachTheirScreens() throws Exception {
        AppRun run = new AppRun();
        open(run, "dradato://navigatetoshelf/library");
        Activity library = run.follow(LibraryActivity.class.getName(), 60000);
        assertEquals("library", library.getIntent().getBundleExtra("BundleExtra").getString("activityType"));
        assertEquals(LibraryActivity.ACTIVITY_TYPE_LIBRARY, LibraryActivity.activityType);
        // The screen at index 1 of run.screens must be BookStoreActivity, and the routed links
        // below are sent from it.
        Activity store = run.screens.get(1);
        assertEquals(BookStoreActivity.class, store.getClass());

        // The papertrell scheme with skiptoshelf also reaches LibraryActivity, and the two path
        // segments become activityType and tagKey.
        Bundle extras = route(store, "papertrell://skiptoshelf/alltitles/Poetry", LibraryActivity.class.getName());
        assertEquals("alltitles", extras.getString("activityType"));
        assertEquals("Poetry", extras.getString("tagKey"));
        // The shelf scheme is "dradato" plus the shelf id with hyphens removed, e.g. id "bs-0001"
        // gives "dradatobs0001".
        String shelfScheme = "dradato" + PapyrusConst.BOOK_SHELF_ID.replace("-", "");
        extras = route(store, shelfScheme + "://navigatetoshelf/titledescription/0400000000202",
                BookDetailActivity.class.getName());
        assertEquals("0400000000202", extras.getString("bookToDisplay"));
        extras = route(store, "dradato://navigatetotitle/0400000000303", BookDetailActivity.class.getName());
        assertEquals("0400000000303", extras.getString("bookToDisplay"));
        extras = route(store, "dradato://navigatetoshelf/support", "com.dradato.bookshelf.SupportActivity");
        // The support screen gets the whole link back as NAVIGATION_URL.
        assertEquals("dradato://navigatetoshelf/support", extras.getString("NAVIGATION_URL"));
        route(store, "dradato://navigatetoshelf/about", "com.dradato.sociallayer.AboutActivity");
        clearStarted();
        CustomWebClient.getInstance().processUrl(store, "https://www.reader-app.example/titles/0400000000101", null, null);
        // An https link goes to ExternalBrowser. The test starts that intent itself, and the
        // WebView that is the first child of its content view must have loaded the same URL.
        Activity browser = run.start(started("com.dradato.components.commoncomponents.webbrowser.ExternalBrowser"));
        WebView page = (WebView) ((android.view.ViewGroup) browser.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("https://www.reader-app.example/titles/0400000000101", shadowOf(page).getLastLoadedUrl());
        extras = route(store, "dradato://navigatetoshelf/home", BookStoreActivity.class.getName());
        assertEquals("home", extras.getString("home"));

        // The query of a trackevent link must arrive as a Google tracker hit: eventkey as "&ec"
        // and eventValue as "&ea". Sent hits are polled for up to 10 s.
        CustomWebClient.getInstance().processUrl(store,
                "dradato://trackevent?type=google&screenname=Links&eventkey=deeplink-test&eventValue=tracked", null, null);
        assertTrue(AppRun.waitFor(() -> {
            for (Map<String, String> hit : PapyrusConst.GOOGLE_TRACKER.getSentHits()) {
                if ("deeplink-test".equals(hit.get("&ec")) && "tracked".equals(hit.get("&ea"))) {
                    return true;
                }
            }
            return false;
        }, 10000));

        // A tapped notification opens the store home, then its own link above it (the last started
        // comes first).
        clearStarted();
        HashMap<String, String> data = new HashMap<>();
        data.put("deeplink", "dradato://navigatetoshelf/about");
        // The link travels in the message's app data under "deeplink", and the handler must report
        // the click as handled by returning true.
        assertTrue(FlurryHandler.getInstance().onNotificationClicked(new FlurryMessage("New", "Read on", null, data)));
        started("com.dradato.sociallayer.AboutActivity");
        started(BookStoreActivity.class.getName());
    }

    @Test
    public void bookLinksDownloadAndOpenTheBookAndItsComponents() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        AppRun run = new AppRun();
        // With startdownload=true the book opens in BookDetailActivity and a DownloadService start
        // is queued as well.
        open(run, "dradato://navigatetobook/0400000000101?startdownload=true");
        Activity details = run.follow(BookDetailActivity.class.getName(), 60000);
        assertEquals("0400000000101", details.getIntent().getBundleExtra("BundleExtra").getString("bookToDisplay"));
        // peekNextStartedService leaves the intent queued, so the next line can read it again.
        assertTrue(AppRun.waitFor(() -> shadowOf(app).peekNextStartedService() != null, 20000));
        assertEquals(DownloadService.class.getName(), shadowOf(app).peekNextStartedService().getComponent().getClassName());
        AppRun.startServices();
        // Waits up to 60 s for the book's row to exist with download status 2.
        assertTrue(AppRun.waitFor(() -> {
            Books book = LibraryDB.getLibraryDB(app).getBooksDao().getBookById("0400000000101");
            return book != null && book.getDownloadStatus() == 2;
        }, 60000));

        clearStarted();
        // The same book link, sent without startdownload once the status is 2, starts HS02 instead
        // of the details screen.
        CustomWebClient.getInstance().processUrl(details, "dradato://navigatetobook/0400000000101", null, null);
        Activity home = run.start(started("com.dradato.components.homescreen.HS02"));

        // Links clicked in a web page of the book (a WebView whose client is CustomWebClient).
        CustomWebClient client = new CustomWebClient(home, false, "hs-home", null);
        // Links that leave out their query or its type do nothing, and the page stays.
        for (String link : new String[] {"dradato://executeInComponent/ff-reading", "dradato://mblurb/stats",
                "dradato://mblurb/create?text=Nice"}) {
            // Returning true tells the WebView not to load the link itself. The link is also the
            // assertion message, so a failure names it.
            assertTrue(link, client.shouldOverrideUrlLoading(new WebView(home), link));
        }
        // Sharing the title before its cover is saved shows one chooser, once the cover is saved.
        BookShelfTheme.SAMPLE_MORE_OPTION_TOGGLE = "share"; // the shelf's SampleMoreOptionToggle setting
        // The toggle is a static shared by every test, so finally puts "detail" back even when an
        // assertion fails.
        try {
            clearStarted();
            client.shouldOverrideUrlLoading(new WebView(home), "dradato://navigatetoshelf/samplemoreoptions");
            // Waits up to 20 s for the latest dialog to close, then counts chooser intents among
            // all activities started since the drain.
            assertTrue(AppRun.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing(), 20000));
            int choosers = 0;
            for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
                choosers += Intent.ACTION_CHOOSER.equals(next.getAction()) ? 1 : 0;
            }
            assertEquals(1, choosers);
        } finally {
            BookShelfTheme.SAMPLE_MORE_OPTION_TOGGLE = "detail";
        }
        clearStarted();
        // A scheme of "dradato" plus a book id, with navigatetocomponent, opens that component:
        // the path gives "instnaceId", and the query becomes the "hashMapExtra" map.
        assertTrue(client.shouldOverrideUrlLoading(new WebView(home),
                "dradato0400000000101://navigatetocomponent/ff-reading?filePath=intro.pdf"));
        Intent component = started("com.dradato.components.freeflowcontent.FF06");
        assertEquals("ff-reading", component.getStringExtra("instnaceId"));
        assertEquals("intro.pdf", ((HashMap<?, ?>) component.getBundleExtra("BundleExtra")
                .getSerializable("hashMapExtra")).get("filePath"));
        clearStarted();
        // switchtocomponent marks the map with switchtocomponent=true and finishes the screen that
        // sent the link.
        client.shouldOverrideUrlLoading(new WebView(home), "dradato://switchtocomponent/mg-listening?track=1");
        component = started("com.dradato.components.mediagallery.MG03");
        assertEquals(Boolean.TRUE, ((HashMap<?, ?>) component.getBundleExtra("BundleExtra")
                .getSerializable("hashMapExtra")).get("switchtocomponent"));
        assertTrue(home.isFinishing());

        // A library link for another shelf goes to MyShelvesActivity with that SHELF_ID and a
        // library REDIRECTURL that has startdownload=false.
        Bundle extras = route(details, "dradato://navigatetoshelf/library?shelfId=other-shelf&shelfname=Other",
                "com.dradato.bookshelf.MyShelvesActivity");
        assertEquals("other-shelf", extras.getString("SHELF_ID"));
        assertEquals("dradato://navigatetoshelf/library?startdownload=false", extras.getString("REDIRECTURL"));

        // The app opened with a zoom link shows the picture it names in the book.
        open(run, "dradato://onClick/zoom?src=Media/chapter1.png");
        Activity zoom = run.follow("com.dradato.components.commoncomponents.webbrowser.ImageZoom", 60000);
        ImageView picture = (ImageView) ((ViewGroup) zoom.findViewById(android.R.id.content)).getChildAt(0);
        // Waits up to 10 s for the zoom screen's ImageView to get a drawable of intrinsic height
        // 36.
        assertTrue(AppRun.waitFor(() -> picture.getDrawable() != null && picture.getDrawable().getIntrinsicHeight() == 36, 10000));
    }
}

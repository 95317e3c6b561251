/*
 * Checks the library screen's downloaded, sample and All tabs, the screen that lists a single kind
 * of stored book, and the all-titles screen's tag filter, each started through AppRun once the
 * store has opened. Downloaded books are written straight into the Books table with saveDownload,
 * while the reader's saved titles and the catalog come from the server started once for the class.
 * Each test starts from a fresh install with the database rule applied. Screens are checked with
 * shows, which keeps drawing the window and reading its texts until the expected titles appear and
 * the excluded ones are gone.
 */
package com.dradato.bookshelf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.dradato.AppRun;
import com.dradato.baselibrary.librarydb.LibraryDB;
import com.dradato.data.LibraryDBRule;
import com.dradato.mmrbookshelf.R;
import com.dradato.sociallayer.MBConst;
import com.dradato.sociallayer.MBlurbUtils;
import com.dradato.sociallayer.SocialLayer;
import com.dradato.utils.SharedPref;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import stubs.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The library's tabs, and the store's titles filtered by tag. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

    @Rule
    public LibraryDBRule libraryDB = new LibraryDBRule();

    /**
     * The application context, used to insert rows, read preferences and build the intents that
     * start each screen.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void server() {
        StubServer.start();
    }

    @Before
    public void freshInstall() {
        AppRun.freshInstall();
    }

    private static Activity openStore(AppRun run) throws Exception {
        return run.openStore("The Little Reader");
    }

    /** Draws the window as a frame does (the grid fades in), then reads the visible texts. */
    private static List<String> shown(Activity activity) {
        View window = activity.getWindow().getDecorView();
        // Each call draws one frame, so the repeated calls made by shows step the grid's fade-in
        // forward until its texts count as shown.
        window.draw(new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888)));
        return AppRun.texts(activity);
    }

    private static boolean shows(Activity activity, List<String> present, List<String> absent) throws Exception {
        return AppRun.waitFor(() -> {
            List<String> texts = shown(activity);
            // Both parts must hold at once: every present title shown and no absent one shown; an
            // empty absent list leaves only the first part. After 20000 the poll gives up and
            // returns false.
            return texts.containsAll(present) && java.util.Collections.disjoint(texts, absent);
        }, 20000);
    }

    private void saveDownload(String id, String name, int zipStatus, int order) {
        // Every row gets the same version, status, date and type fields; only the id, name,
        // ZipStatus and BookOrder vary. The tabs show ZipStatus 0 rows among the downloads and
        // ZipStatus 1 rows among the samples, and a name stored as Garden+Notes is expected on
        // screen as Garden Notes.
        ContentValues book = new ContentValues();
        book.put("BookID", id);
        book.put("BookName", name);
        book.put("BookVersion", "1.0");
        book.put("ZipStatus", zipStatus);
        book.put("DownloadedChecksum", "sum-" + id);
        book.put("DownloadStatus", 2);
        book.put("DownloadedDateTime", "01/01/2024 10:00:00");
        book.put("TitlePurchaseStatus", 0);
        book.put("Purchased", 0);
        book.put("BookOrder", order);
        book.put("TitleType", 1);
        LibraryDB.getLibraryDB(app).getOpenHelper().getWritableDatabase().insert("Books", 0, book);
    }

    @Test
    public void libraryTabsShowDownloadedAllAndSampleTitles() throws Exception {
        // Element 0 of the login result is the success flag and element 1 the message printed if
        // it fails.
        Object[] login = MBlurbUtils.loginUser(app, "critic@example.com", "critic123");
        assertTrue(String.valueOf(login[1]), (Boolean) login[0]);
        // The title saved here for the signed-in reader is what the All tab lists later; the
        // returned object is closed at once.
        SocialLayer.saveTitle("0400000000101", MBConst.ACCESS_TOKEN, 0, "The Little Reader", false).close();
        AppRun run = new AppRun();
        openStore(run);
        // The rows are inserted after the store has opened and before the library starts, so the
        // library finds them when it loads.
        saveDownload("0499000000001", "Garden+Notes", 0, 1);
        saveDownload("0499000000002", "River+Tales", 0, 2);
        saveDownload("0499000000003", "Sampler+Suite", 1, 3);

        Activity library = run.start(new Intent(app, LibraryActivity.class)
                .putExtra("activityType", LibraryActivity.ACTIVITY_TYPE_LIBRARY));
        // The default tab shows the two ZipStatus 0 books and must not show the sample.
        List<String> downloads = java.util.Arrays.asList("Garden Notes", "River Tales");
        List<String> sample = java.util.Collections.singletonList("Sampler Suite");
        assertTrue(AppRun.texts(library).toString(), shows(library, downloads, sample));

        library.findViewById(R.id.llSampleTab).performClick();
        assertTrue(AppRun.texts(library).toString(), shows(library, sample, downloads));
        // Choosing the sample tab saves its position in preferences as 2, replacing the default 0.
        assertEquals("2", SharedPref.getValueBookShelf(app, SharedPref.BookShelfSharedPrefKeys.LIBRARY_TAB_STATE, "0"));

        // The All tab pages the reader's library from the server.
        library.findViewById(R.id.llAllTab).performClick();
        assertTrue(AppRun.texts(library).toString(), shows(library,
                java.util.Collections.singletonList("The Little Reader"), sample));

        // One kind of stored book on its own screen: the samples.
        Activity samples = run.start(new Intent(app, SelectedLibraryActivity.class)
                .putExtra("BOOKS_TYPE", "1").putExtra("HEADER_NAME", "Samples"));
        // BOOKS_TYPE 1 lists only the ZipStatus 1 row, the same book the sample tab showed.
        assertTrue(AppRun.texts(samples).toString(), shows(samples, sample, downloads));
    }

    @Test
    public void allTitlesShowOnlyTheTagPicked() throws Exception {
        AppRun run = new AppRun();
        openStore(run);
        Activity allTitles = run.start(new Intent(app, LibraryActivity.class)
                .putExtra("activityType", LibraryActivity.ACTIVITY_TYPE_ALL_TITLES));
        List<String> audio = java.util.Arrays.asList("The Little Reader", "Harbour Songs");
        List<String> almanac = java.util.Collections.singletonList("Winter Almanac");
        // The screen opens on all tags, so both audio titles show and, as the next check confirms,
        // the almanac too.
        assertTrue(AppRun.texts(allTitles).toString(), shows(allTitles, audio, java.util.Collections.<String>emptyList()));
        assertTrue(shown(allTitles).containsAll(almanac));

        allTitles.findViewById(R.id.rlsubheaderlayout).performClick();
        ListView tags = allTitles.findViewById(R.id.gvTags);
        // The tag list is expected in this order, so indexOf gives the row to tap (Audio is 2);
        // the assertion confirms that the adapter agrees before clicking.
        int position = java.util.Arrays.asList("All Items", "Almanac", "Audio", "Free", "Music", "Poetry")
                .indexOf("Audio");
        assertEquals("Audio", tags.getAdapter().getItem(position));
        // The click passes a freshly built row view for that position, as a real tap on the row
        // would.
        tags.performItemClick(tags.getAdapter().getView(position, null, tags), position, position);
        // Once the list is filtered to Audio, the almanac disappears while both audio titles stay.
        assertTrue(AppRun.texts(allTitles).toString(), shows(allTitles, audio, almanac));
    }

    @Test
    public void theStoresAudioBannerOpensAllTitlesWithTheAudioTitlesOnly() throws Exception {
        AppRun run = new AppRun();
        Activity store = openStore(run);
        // The banners are the children of the first child of llBanners, one per page of the pager.
        ViewGroup banners = (ViewGroup) ((ViewGroup) store.findViewById(R.id.llBanners)).getChildAt(0);
        // The pager's second page: the Listen banner, dradato://navigatetotitles/Audio.
        banners.getChildAt(1).performClick();
        // The banner opens the all-titles screen already filtered: Audio shows as the tag and the
        // almanac is left out.
        Activity allTitles = run.follow(LibraryActivity.class.getName(), 10000);
        assertTrue(AppRun.texts(allTitles).toString(), shows(allTitles, java.util.Arrays.asList(
                "Audio", "The Little Reader", "Harbour Songs"), java.util.Collections.singletonList("Winter Almanac")));

        // A link to all titles that carries a title list shows only those titles.
        android.os.Bundle link = new android.os.Bundle();
        // The screen type comes from the bundle's string under ACTIVITY_TYPE and the titles from a
        // separate extra; with one id in the list only its title shows, though the catalog holds
        // more.
        link.putString(LibraryActivity.ACTIVITY_TYPE, "alltitles");
        Activity listed = run.start(new Intent(app, LibraryActivity.class).putExtra("BundleExtra", link)
                .putStringArrayListExtra("title_list", new java.util.ArrayList<>(java.util.Collections.singletonList("0400000000202"))));
        assertTrue(AppRun.texts(listed).toString(), shows(listed, java.util.Collections.singletonList("Harbour Songs"),
                java.util.Arrays.asList("The Little Reader", "Winter Almanac")));
    }
}

/*
 * Exercises the search screen opened from the store's search button: paging of results, opening a
 * result, the earlier searches offered as suggestions, and the progress timer stopping and
 * restarting with pause and resume. Each test opens the store, reaches the search screen through
 * openSearch or a controller, types into the field, clicks the search button and polls the results
 * list until the server's answer arrives. The server pages results two at a time, which the paging
 * test relies on. Live timer threads are counted with timers to watch the screen's timer start and
 * stop.
 */
package com.dradato.bookshelf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.dradato.AppRun;
import com.dradato.mmrbookshelf.R;
import com.dradato.data.LibraryDBRule;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Arrays;

import stubs.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The store's search button finds titles on the server and suggests earlier searches. */
@RunWith(RobolectricTestRunner.class)
public class SearchTitlesTest {

    @Rule
    public LibraryDBRule libraryDB = new LibraryDBRule();

    /** Pages of two titles, so that the catalog's titles take more than one page. */
    @BeforeClass
    public static void server() {
        // Set before the server starts, so every test in the class gets pages of two.
        System.setProperty("stubs.pageSize", "2");
        StubServer.start();
    }

    @Test
    public void theNextPageOfResultsLoadsWhenTheListEnds() throws Exception {
        AppRun run = new AppRun();
        Activity store = run.openStore("Winter Almanac");
        Activity search = openSearch(run, store);
        ((AutoCompleteTextView) search.findViewById(R.id.actvSearch)).setText("er");
        // The text er occurs in all three catalog titles, so with pages of two the first answer
        // holds 2 rows and only a second request can bring the count to 3.
        search.findViewById(R.id.btnSearch).performClick();
        RecyclerView results = search.findViewById(R.id.rvSearchResults);
        // Both rows of the first page show, so the list's end is reached and the second page loads.
        assertTrue(AppRun.waitFor(() -> results.getAdapter() != null && results.getAdapter().getItemCount() == 3, 20000));
        // The count reaching 3 proves the second page arrived; the texts then confirm that all
        // three titles end up on screen.
        assertTrue(AppRun.waitFor(() -> AppRun.texts(search).containsAll(
                Arrays.asList("The Little Reader", "Harbour Songs", "Winter Almanac")), 10000));
    }

    @Test
    public void searchFromTheStoreShowsTheMatchingTitleAndSuggestsTheSearchLater() throws Exception {
        AppRun run = new AppRun();
        Activity store = run.openStore("Winter Almanac");
        Activity search = openSearch(run, store);
        AutoCompleteTextView field = search.findViewById(R.id.actvSearch);
        field.setText("almanac");
        search.findViewById(R.id.btnSearch).performClick();
        RecyclerView results = search.findViewById(R.id.rvSearchResults);
        // The search almanac matches only Winter Almanac, so the list holds exactly one row and
        // The Little Reader must be absent.
        assertTrue(AppRun.waitFor(() -> results.getAdapter() != null && results.getAdapter().getItemCount() > 0, 20000));
        assertEquals(1, results.getAdapter().getItemCount());
        assertTrue(AppRun.waitFor(() -> AppRun.texts(search).contains("Winter Almanac"), 10000));
        assertFalse(AppRun.texts(search).contains("The Little Reader"));
        // The row leads to the title's details, where it downloads as from the store.
        search.findViewById(R.id.rlparentlayout_search).performClick();
        // The tap's intent is read from the application's started-activity queue; the title's id
        // travels inside the BundleExtra bundle under bookToDisplay.
        Intent details = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(BookDetailActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("0400000000303", details.getBundleExtra("BundleExtra").getString("bookToDisplay"));
        // This screen is finished so that a second one opens from the same store, now with almanac
        // in its history.
        search.finish();

        Activity again = openSearch(run, store);
        AutoCompleteTextView suggest = again.findViewById(R.id.actvSearch);
        // The host's part: the window manager shows the screen's window (Robolectric leaves it hidden).
        again.getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
        AppRun.idle();
        // Tapped while empty, the field shows the latest searches and keeps them shown.
        suggest.requestFocus();
        suggest.performClick();
        // Idling the main looper for a second runs the delayed posts that open the suggestion
        // popup.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(suggest.isPopupShowing());
        // One search was made so far, so the popup lists exactly one earlier search.
        assertEquals(1, suggest.getAdapter().getCount());
        // Tapping the row fills the field and searches.
        ListView rows = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // The row is clicked through the popup's own list, taken from the latest popup window's
        // content view.
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        assertEquals("almanac", suggest.getText().toString());
        RecyclerView found = again.findViewById(R.id.rvSearchResults);
        assertTrue(AppRun.waitFor(() -> found.getAdapter() != null && found.getAdapter().getItemCount() == 1, 20000));
        // Typing a prefix filters the history: alm still matches the one saved search, and the
        // wait lets the adapter's filtering finish.
        suggest.setText("alm");
        ListAdapter history = suggest.getAdapter();
        assertTrue(AppRun.waitFor(() -> history.getCount() == 1, 10000));
        // A row is built with a throwaway parent only so that its suggestion text can be read.
        android.view.View row = history.getView(0, null, new android.widget.FrameLayout(again));
        assertEquals("almanac", ((android.widget.TextView) row.findViewById(R.id.tvsuggestion)).getText().toString());
    }

    @Test
    public void leavingTheResultsStopsTheirProgressTimerAndComingBackRestartsIt() throws Exception {
        AppRun run = new AppRun();
        Activity store = run.openStore("Winter Almanac");
        store.findViewById(R.id.btsearch).performClick();
        // The host's part: the screen's controller pauses it as the user leaves and resumes it on return.
        ActivityController<SearchTitleActivity> screen = Robolectric.buildActivity(SearchTitleActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        // setup has taken the screen from create through resume, and keeping the controller lets
        // the test pause and resume it later.
        Activity search = screen.get();
        ((AutoCompleteTextView) search.findViewById(R.id.actvSearch)).setText("almanac");
        search.findViewById(R.id.btnSearch).performClick();
        RecyclerView results = search.findViewById(R.id.rvSearchResults);
        assertTrue(AppRun.waitFor(() -> results.getAdapter() != null, 20000));
        // Other timers may be alive too, so the count is taken with the screen's timer running and
        // only its drop by one on pause and its return on resume are checked.
        long running = timers();
        screen.pause();
        assertTrue(AppRun.waitFor(() -> timers() == running - 1, 5000));
        screen.resume();
        assertTrue(AppRun.waitFor(() -> timers() == running, 5000));
    }

    /** The live threads of java.util.Timer, the screens' progress timers among them. */
    private static long timers() {
        // java.util.Timer runs its tasks on a thread of class java.util.TimerThread, so counting
        // threads by that class name counts the live timers of the whole process.
        return Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> thread.getClass().getName().equals("java.util.TimerThread")).count();
    }

    private static Activity openSearch(AppRun run, Activity store) throws Exception {
        store.findViewById(R.id.btsearch).performClick();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The store's button only sends an intent; its target is checked before run.start opens
        // that screen, so the button itself must lead to the search.
        assertEquals(SearchTitleActivity.class.getName(), next.getComponent().getClassName());
        return run.start(next);
    }
}

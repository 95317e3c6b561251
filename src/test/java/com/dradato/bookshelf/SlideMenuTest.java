/*
 * Checks the store's slide menu: its captions when signed out and when signed in, and the screen
 * each item starts. openMenu opens the panel and draws the window until it is open, captions reads
 * the item labels in order, and tap clicks one by caption and returns the intent it started, which
 * screen turns into a class name. Signed-in tests log in through MBlurbUtils before the store
 * opens, so the menu is built for that state. A server started once for the class answers the
 * logins and the shelf list.
 */
package com.dradato.bookshelf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.dradato.AppRun;
import com.dradato.data.LibraryDBRule;
import com.dradato.baselibrary.BookShelfTheme;
import com.dradato.mmrbookshelf.R;
import com.dradato.sociallayer.AboutActivity;
import com.dradato.sociallayer.BookShelfRegister;
import com.dradato.sociallayer.BookShelfSocialNetworkSettings;
import com.dradato.sociallayer.MBlurbUtils;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The store's slide menu lists the items for the login state and each reaches its screen. */
@RunWith(RobolectricTestRunner.class)
public class SlideMenuTest {

    @Rule
    public LibraryDBRule libraryDB = new LibraryDBRule();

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

    private static Activity signedInStore(AppRun run, String email, String password) throws Exception {
        // Logging in before the store opens makes it build its menu for a signed-in reader;
        // element 1 of the result is the message printed if element 0 is false.
        Object[] login = MBlurbUtils.loginUser(RuntimeEnvironment.getApplication(), email, password);
        assertTrue(String.valueOf(login[1]), (Boolean) login[0]);
        return openStore(run);
    }

    private static ListView openMenu(Activity activity) throws Exception {
        activity.findViewById(R.id.btnopenslidemenu).performClick();
        CustomSlidingPanel pane = activity.findViewById(R.id.sliding_pane_layout);
        // The pane slides as its window is drawn, frame by frame (its computeScroll), as on a device.
        android.view.View window = activity.getWindow().getDecorView();
        // The canvas is made once at the window's size and reused for every poll; each draw moves
        // the slide forward until isOpen holds or 30000 passes.
        android.graphics.Canvas canvas = new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(
                window.getWidth(), window.getHeight(), android.graphics.Bitmap.Config.ARGB_8888));
        assertTrue(AppRun.waitFor(() -> {
            window.draw(canvas);
            return pane.isOpen();
        }, 30000));
        return activity.findViewById(R.id.lvSlideMenu);
    }

    private static List<String> captions(ListView menu) {
        List<String> captions = new ArrayList<>();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            captions.add(((SlideMenuItem) menu.getAdapter().getItem(i)).getCaption());
        }
        return captions;
    }

    /** Taps the item and returns the activity it starts (null when it starts none). */
    private static Intent tap(ListView menu, String caption) {
        // The position comes from the caption list, so the tap follows the menu's own order; a
        // real row view and the adapter's id are passed, as a tap would.
        int position = captions(menu).indexOf(caption);
        ListAdapter adapter = menu.getAdapter();
        menu.performItemClick(adapter.getView(position, null, menu), position, adapter.getItemId(position));
        AppRun.idle();
        // getNextStartedActivity returns the intent and removes it from the queue, so each tap
        // reads only what it started itself.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static String screen(Intent intent) {
        // A null intent, when the tap started nothing, gives null instead of failing.
        return intent == null ? null : intent.getComponent().getClassName();
    }

    @Test
    public void signedOutMenuItemsReachTheirScreens() throws Exception {
        AppRun run = new AppRun();
        Activity store = openStore(run);
        ListView menu = openMenu(store);
        // Signed out, Sign In sits between Help and About, and Settings, Log Out and My Shelf are
        // absent.
        assertEquals(Arrays.asList("Home", "All Titles", "My Library", "Help", "Sign In", "About"), captions(menu));

        Intent allTitles = tap(menu, "All Titles");
        assertEquals(LibraryActivity.class.getName(), screen(allTitles));
        // Both library items start the same screen and differ only in the activityType extra; 0
        // comes back if the extra is missing.
        assertEquals(LibraryActivity.ACTIVITY_TYPE_ALL_TITLES, allTitles.getIntExtra("activityType", 0));
        Intent library = tap(menu, "My Library");
        assertEquals(LibraryActivity.class.getName(), screen(library));
        assertEquals(LibraryActivity.ACTIVITY_TYPE_LIBRARY, library.getIntExtra("activityType", 0));
        assertEquals(SupportActivity.class.getName(), screen(tap(menu, "Help")));
        assertEquals(BookShelfRegister.class.getName(), screen(tap(menu, "Sign In")));

        Intent about = tap(menu, "About");
        assertEquals(AboutActivity.class.getName(), screen(about));
        Activity aboutScreen = run.start(about);
        // The texts are joined with | so that the phrase can be found inside one longer text.
        assertTrue(AppRun.texts(aboutScreen).toString(),
                String.join("|", AppRun.texts(aboutScreen)).contains("Reader Shelf is a small shelf"));
    }

    @Test
    public void signedInMenuOffersTheAccountItemsAndLogoutSignsOut() throws Exception {
        AppRun run = new AppRun();
        Activity store = signedInStore(run, "critic@example.com", "critic123");
        ListView menu = openMenu(store);
        // Signed in, Settings takes the place of Sign In and Log Out is added last.
        assertEquals(Arrays.asList("Home", "All Titles", "My Library", "Help", "Settings", "About", "Log Out"),
                captions(menu));

        assertEquals(BookShelfSocialNetworkSettings.class.getName(), screen(tap(menu, "Settings")));

        // Starting the screen the logout item opened signs the reader out and then starts the
        // store.
        run.start(tap(menu, "Log Out"));
        assertFalse(MBlurbUtils.mbIsUserLoggedIn(store));
        assertEquals(BookStoreActivity.class.getName(),
                screen(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()));
    }

    @Test
    public void myShelfShowsTheSavedTitlesOfEachShelf() throws Exception {
        AppRun run = new AppRun();
        Activity store = signedInStore(run, "shelves@example.com", "shelves123");
        // The test waits for this flag before opening the menu, so the menu is built with My Shelf
        // in it.
        assertTrue(AppRun.waitFor(() -> BookShelfTheme.MY_SHELF_EXISTS, 30000));
        ListView menu = openMenu(store);
        Intent myShelf = tap(menu, "My Shelf");
        assertEquals(MyShelvesActivity.class.getName(), screen(myShelf));

        Activity shelves = run.start(myShelf);
        // The shelves screen lists each shelf's name together with the titles saved on it.
        assertTrue(AppRun.waitFor(() -> AppRun.texts(shelves).containsAll(
                Arrays.asList("Coast Shelf", "Reader Shelf", "Lighthouse Log", "The Little Reader")), 30000));
    }
}

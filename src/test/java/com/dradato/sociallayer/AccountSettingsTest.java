/*
 * Drives the signed-in account settings screen against the stub server: editing the display name,
 * deleting the account, switching analytics tracking and mailing a log report. Each test signs in
 * through openSettings, which launches the app, opens the store's slide menu, fills the sign-in
 * form and then opens Settings. The click and field helpers find views by their shown text through
 * find, because some ids are replaced at runtime. Results are read back from the server through
 * serverDisplayName, so the tests check what was stored and not only what the screen shows.
 */
package com.dradato.sociallayer;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.slidingpanelayout.widget.SlidingPaneLayout;

import com.dradato.AppRun;
import com.dradato.R;
import com.dradato.baselibrary.PapyrusConst;
import com.dradato.bookshelf.BookStoreActivity;
import com.dradato.bookshelf.SlideMenuItem;
import com.dradato.data.LibraryDBRule;
import com.dradato.utils.Utils;
import com.dradato.utils.XMLUtils;
import com.google.android.gms.analytics.Tracker;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import stubs.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A signed-in user's account settings, opened from the store's slide menu. */
@RunWith(RobolectricTestRunner.class)
public class AccountSettingsTest {

    @Rule
    public LibraryDBRule libraryDB = new LibraryDBRule();

    /**
     * The server stand-in is shared with other runs and ends with the run that started it: start it when it's gone.
     * Each test starts as a fresh install.
     */
    @Before
    public void server() {
        StubServer.start();
        AppRun.freshInstall();
    }

    @Test
    public void settingsShowTheProfileAndTheServerKeepsAnEditedDisplayName() throws Exception {
        AppRun run = new AppRun();
        Activity settings = openSettings(run, "settings@example.com", "settings123");
        // The starting name is read from the server, so the checks work whatever name the account
        // has now.
        String shownName = serverDisplayName("settings@example.com");
        // Waits until the profile has loaded, that is, until both the name and the email are among
        // the screen's texts.
        assertTrue(AppRun.waitFor(() -> AppRun.texts(settings).containsAll(
                java.util.Arrays.asList(shownName, "settings@example.com")), 20000));

        // nanoTime % 100000 keeps a suffix of at most five digits, for example 123456789 % 100000
        // = 56789, so the new name differs from the current one.
        String newName = "Keeper " + System.nanoTime() % 100000;
        Dialog edit = editDisplayName(settings, shownName, newName);
        assertTrue(AppRun.waitFor(() -> AppRun.texts(settings).contains(newName), 20000));
        // The closed dialog and the new name on screen show the app accepted the edit; the server
        // read below proves it was stored.
        assertFalse(edit.isShowing());
        assertEquals(newName, serverDisplayName("settings@example.com"));

        // An empty name is refused on the screen: the dialog stays and nothing is sent.
        edit = editDisplayName(settings, newName, "  ");
        // The condition never holds, so this call only lets a second pass, giving a refused edit
        // time to send anything before the checks.
        AppRun.waitFor(() -> false, 1000);
        assertTrue(edit.isShowing());
        // MB_DISPLAY_NAME is the app's in-memory copy of the name; it must still hold the last
        // accepted one.
        assertEquals(newName, MBConst.MB_DISPLAY_NAME);
        assertEquals(newName, serverDisplayName("settings@example.com"));

        // Terms and Privacy open the shelf's own texts.
        settings.findViewById(3).performClick();
        Activity terms = run.follow(AboutActivity.class.getName(), 10000);
        // The texts are joined with | so one contains call finds the phrase inside any of them.
        assertTrue(String.join("|", AppRun.texts(terms)).contains("for your own reading and listening"));
    }

    @Test
    public void deletingTheAccountNeedsItsPasswordThenSignsOutToTheStoreWithoutTheBooks() throws Exception {
        AppRun run = new AppRun();
        Activity settings = openSettings(run, "leaving@example.com", "leaving123");
        // The screen's texts are the failure message, to show what loaded instead of the email.
        assertTrue(AppRun.texts(settings).toString(), AppRun.waitFor(() -> AppRun.texts(settings).contains("leaving@example.com"), 20000));
        // An empty app.xml in the title's folder under the base directory plays a downloaded book;
        // the file's removal shows the books were deleted.
        File book = new File(PapyrusConst.PAPYRUS_BASE_DIRECTORY, "0400000000101/app.xml");
        book.getParentFile().mkdirs();
        assertTrue(book.createNewFile());
        // The token is saved so the failed attempts can be shown to keep the session and the final
        // delete to replace it.
        String token = MBConst.ACCESS_TOKEN;

        // A wrong password: the server's message shows as a toast and the dialog closes, while the
        // screen, session, book and account all remain.
        Dialog delete = delete(settings, "not-my-password");
        assertTrue(AppRun.waitFor(() -> "The password is incorrect.".equals(ShadowToast.getTextOfLatestToast()), 20000));
        assertFalse(delete.isShowing());
        assertFalse(settings.isFinishing());
        assertEquals(token, MBConst.ACCESS_TOKEN);
        assertTrue(book.exists());
        assertEquals("Soon Gone", serverDisplayName("leaving@example.com"));

        // A session the server no longer knows (signed out elsewhere): its message shows and the dialog closes.
        MBConst.ACCESS_TOKEN = "signed-out-elsewhere";
        // The right password with a token the server rejects, so only the session check can fail.
        Dialog dropped = delete(settings, "leaving123");
        assertTrue(AppRun.waitFor(() -> "The access token is not valid. Please sign in again."
                .equals(ShadowToast.getTextOfLatestToast()), 20000));
        assertFalse(dropped.isShowing());
        assertEquals("Soon Gone", serverDisplayName("leaving@example.com"));
        // Restoring the saved token lets the final attempt succeed; without it the delete would
        // fail again on the session.
        MBConst.ACCESS_TOKEN = token;

        delete(settings, "leaving123");
        // A successful delete ends on the store screen, which follow waits up to 20 seconds for.
        Activity store = run.follow(BookStoreActivity.class.getName(), 20000);
        assertEquals("Your account has been deleted.", ShadowToast.getTextOfLatestToast());
        // null means the server's profile lookup no longer returns status 1 for this email.
        assertNull(serverDisplayName("leaving@example.com"));
        assertFalse(book.exists());
        assertFalse(MBlurbUtils.mbIsUserLoggedIn(store));
        assertFalse(MBlurbUtils.isLoggedInWithEmail(store));
        assertNotEquals(token, MBConst.ACCESS_TOKEN);
    }

    @Test
    public void trackingSwitchedOffSendsNoUserIdAndTheLogReportMailsTheZippedLogAndDb() throws Exception {
        Activity settings = openSettings(new AppRun(), "settings@example.com", "settings123");
        assertTrue(AppRun.waitFor(() -> AppRun.texts(settings).contains("settings@example.com"), 20000));
        // The global tracker is held as a plain object and cast; lastHit reads the last of its
        // sent hits.
        Tracker tracker = (Tracker) PapyrusConst.GOOGLE_TRACKER;
        View analytics = settings.findViewById(R.id.toggleAnalytics);

        // Tracking is off on a fresh install, so the first click turns it on and the second turns
        // it off.
        analytics.performClick();
        assertTrue(Utils.getGoogleTrackingStatus(settings));
        Map<String, String> on = lastHit(tracker);
        // &ea is the hit's event action and &cd1 its first custom dimension, where the access
        // token is sent as the user id while tracking is on.
        assertEquals("ENABLED_GOOGLE USER TRACKING", on.get("&ea"));
        assertEquals(MBConst.ACCESS_TOKEN, on.get("&cd1"));
        analytics.performClick();
        assertFalse(Utils.getGoogleTrackingStatus(settings));
        Map<String, String> off = lastHit(tracker);
        assertEquals("DISABLED_GOOGLE USER TRACKING", off.get("&ea"));
        // With tracking off the event hit is still sent, only without &cd1.
        assertFalse(off.containsKey("&cd1"));
        // Each switch is pushed to the Tag Manager as its own event.
        List<String> pushes = new ArrayList<>();
        // ShadowLog keeps the lines logged under this tag; their messages are gathered so both
        // pushes can be checked in one call.
        ShadowLog.getLogsForTag("GoogleTagManager").forEach(log -> pushes.add(log.msg));
        assertTrue(pushes.toString(), pushes.containsAll(java.util.Arrays.asList(
                "push {event=ENABLED GOOGLE USER TRACKING}", "push {event=DISABLED GOOGLE USER TRACKING}")));

        // find skips views that are not visible, so Send report has to be shown once the custom
        // log toggle is on.
        settings.findViewById(R.id.toggleCustomLog).performClick();
        click(settings.getWindow().getDecorView(), "Send report");
        List<Intent> started = new ArrayList<>();
        // getNextStartedActivity removes one intent per call; the loop keeps each one it gets and
        // stops waiting at the first.
        assertTrue(AppRun.waitFor(() -> {
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null) {
                started.add(next);
            }
            return !started.isEmpty();
        }, 20000));
        Intent mail = started.get(0);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        // The zip is expected in the cache directory under this name, and the mail's stream extra
        // must equal the Uri that Utils.getFileUri builds for its path.
        File zip = new File(settings.getCacheDir(), "TrellLog.zip");
        assertEquals(Utils.getFileUri(settings, zip.getPath()), mail.getParcelableExtra(Intent.EXTRA_STREAM));
        List<String> names = new ArrayList<>();
        // Only entry names are read; comparing whole lists also checks their order and that no
        // other entry is present.
        try (ZipInputStream in = new ZipInputStream(new java.io.FileInputStream(zip))) {
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                names.add(entry.getName());
            }
        }
        assertEquals(java.util.Arrays.asList("TrellLog.txt", "PapyrusDb_backup.db"), names);
    }

    /**
     * Fails with IndexOutOfBoundsException when no hit was sent, since size() - 1 is then -1.
     */
    private static Map<String, String> lastHit(Tracker tracker) {
        List<Map<String, String>> hits = tracker.getSentHits();
        return hits.get(hits.size() - 1);
    }

    /** Taps the shown name, types the new one in the edit dialog and taps Done; returns the dialog. */
    private static Dialog editDisplayName(Activity settings, String shownName, String newName) {
        click(settings.getWindow().getDecorView(), shownName);
        // The tap on the name has just opened the edit dialog, so it is the latest one shown.
        Dialog edit = ShadowDialog.getLatestDialog();
        assertTrue(edit.isShowing());
        ((EditText) edit.findViewById(R.id.etDisplayName)).setText(newName);
        click(edit.getWindow().getDecorView(), "Done");
        return edit;
    }

    /** Taps Delete account, types the password in its dialog and taps Delete; returns the dialog. */
    private static Dialog delete(Activity settings, String password) {
        click(settings.getWindow().getDecorView(), "Delete account");
        Dialog delete = ShadowDialog.getLatestDialog();
        ((EditText) delete.findViewById(R.id.etPassword)).setText(password);
        click(delete.getWindow().getDecorView(), "Delete");
        return delete;
    }

    /** The display name the server holds for this email, or null when it has no such account. */
    private static String serverDisplayName(String email) {
        // The values come back in the order of the node names asked for, so values[0] is
        // StatusCode and values[1] is DisplayName.
        String[] values = XMLUtils.getDocNodeValue(SocialLayer.getProfileDetails(email),
                new String[]{"StatusCode", "DisplayName"}, false);
        // Comparing "1" first also gives false for a null status, so a missing node yields null,
        // not an exception.
        return "1".equals(values[0]) ? values[1] : null;
    }

    /** Starts the app, signs in from the store's slide menu and opens Settings from it. */
    static Activity openSettings(AppRun run, String email, String password) throws Exception {
        run.launch(null);
        // The first store screen gets the longest wait of any step here, 60 seconds.
        Activity store = run.follow(BookStoreActivity.class.getName(), 60000);
        tapMenu(store, "Sign In");
        Activity register = run.follow(BookShelfRegister.class.getName(), 10000);
        field(register.getWindow().getDecorView(), "Email").setText(email);
        field(register.getWindow().getDecorView(), "Password").setText(password);
        click(register.getWindow().getDecorView(), "Sign In");
        // Signing in returns to the store as a new activity, which is followed again before its
        // menu is used.
        store = run.follow(BookStoreActivity.class.getName(), 30000);
        tapMenu(store, "Settings");
        return run.follow(BookShelfSocialNetworkSettings.class.getName(), 10000);
    }

    /** Taps the slide menu's button and, once its pane is open, the item with this caption. */
    static void tapMenu(Activity screen, String caption) throws InterruptedException {
        screen.findViewById(R.id.btnopenslidemenu).performClick();
        SlidingPaneLayout pane = (SlidingPaneLayout) screen.findViewById(R.id.sliding_pane_layout);
        // The pane slides as it is drawn, frame by frame.
        assertTrue(AppRun.waitFor(() -> {
            pane.computeScroll();
            return pane.isOpen();
        }, 5000));
        ListView list = (ListView) screen.findViewById(R.id.lvSlideMenu);
        // Items are matched by caption; the first match is clicked, with its position also passed
        // as the id.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((SlideMenuItem) list.getAdapter().getItem(i)).getCaption().equals(caption)) {
                // With a null view, performItemClick still calls the list's item click listener
                // with this position.
                list.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no menu item " + caption);
    }

    /** Taps the visible view that shows this text and takes taps (the screens replace some views' ids). */
    static void click(View root, String text) {
        View view = find(root, text, false);
        if (view == null) {
            throw new AssertionError("nothing to tap shows " + text);
        }
        view.performClick();
        // Idling after the click lets queued work run, so callers can look for the next screen or
        // dialog at once.
        AppRun.idle();
    }

    /** The visible text field with this hint. */
    static EditText field(View root, String hint) {
        // The cast of a null result gives null, so a missing field shows up as a
        // NullPointerException in the caller.
        return (EditText) find(root, hint, true);
    }

    private static View find(View view, String text, boolean hint) {
        // A view that is not VISIBLE is skipped together with all its children, so nothing inside
        // a hidden layout matches.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        // With hint set only EditText hints are compared; otherwise a TextView's text must match
        // exactly and the view must have a click listener. String.valueOf turns a null hint into
        // "null".
        if (hint ? view instanceof EditText && text.equals(String.valueOf(((EditText) view).getHint()))
                : view instanceof TextView && ((TextView) view).getText().toString().equals(text) && view.hasOnClickListeners()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Depth-first in child order, so the first match in the tree wins.
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text, hint);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}

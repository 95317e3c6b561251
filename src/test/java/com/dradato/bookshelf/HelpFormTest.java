/*
 * Drives the help screen through the whole app under Robolectric: openHelp launches the app, opens
 * the store's slide menu, taps Help and grants the storage permission, and by then the screen has
 * written its log copy to the cache directory. The tests fill the three fields with fill and press
 * Send through tap, which searches the window for a visible, clickable view by its text. One test
 * checks the sent zip and the reply toast. One checks that bad input stops the send before any zip
 * is made, and one that an empty permission answer keeps the screen open.
 */
package com.dradato.bookshelf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dradato.AppRun;
import com.dradato.data.LibraryDBRule;
import com.dradato.mmrbookshelf.R;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.util.Zip4jConstants;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The help form, opened from the store's slide menu, sends the user's report with the zipped logs. */
@RunWith(RobolectricTestRunner.class)
public class HelpFormTest {

    @Rule
    public LibraryDBRule libraryDB = new LibraryDBRule();

    /** The server stand-in is shared with other runs and ends with the run that started it: start it when it's gone. */
    @Before
    public void server() {
        StubServer.start();
    }

    @Test
    public void filledFormIsPostedWithTheEncryptedLogZipAndTheServersMessageShows() throws Exception {
        Activity help = openHelp(new AppRun());
        fill(help, "The page turns twice.", "Open a book, swipe once.", "helper@example.com");
        tap(help, "Send");

        // The progress panel shows as soon as Send is tapped and hides once the server has
        // answered; the wait gives that up to 30000 to happen.
        View progress = help.findViewById(R.id.llProgress);
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertTrue(AppRun.waitFor(() -> progress.getVisibility() != View.VISIBLE, 30000));
        File zip = new File(help.getCacheDir(), "TrellLog.zip");
        // The reply must quote the byte count of the zip it received, and group 1 captures it;
        // matching it against the cache file's length shows the whole zip reached the server.
        Matcher reply = Pattern.compile("Thank you\\. Your request #\\d+ has been received with TrellLog\\.zip \\((\\d+) bytes\\)\\.")
                .matcher(ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowToast.getTextOfLatestToast(), reply.matches());
        assertEquals(zip.length(), Long.parseLong(reply.group(1)));

        List<String> names = new ArrayList<>();
        // Every entry in the zip must be AES-encrypted; the names are collected so that both the
        // log copy and the database backup can be checked for afterwards.
        for (Object header : new ZipFile(zip).getFileHeaders()) {
            FileHeader file = (FileHeader) header;
            assertTrue(file.isEncrypted());
            assertEquals(Zip4jConstants.ENC_METHOD_AES, file.getEncryptionMethod());
            names.add(file.getFileName());
        }
        assertTrue(names.toString(), names.contains("TrellLog.txt"));
        assertTrue(names.toString(), names.contains("PapyrusDb_backup.db"));
        // The copies made for the zip are removed once it is sent.
        assertFalse(new File(help.getCacheDir(), "TrellLog.txt").exists());
    }

    @Test
    public void formWithoutACommentOrWithABadEmailSendsNothing() throws Exception {
        Activity help = openHelp(new AppRun());
        File zip = new File(help.getCacheDir(), "TrellLog.zip");
        // The zip is deleted first, so its absence at the end can only mean that neither attempt
        // below built one.
        zip.delete();

        fill(help, "", "Open a book.", "helper@example.com");
        tap(help, "Send");
        // The condition is never true, so this only lets a full second of background work run
        // before checking that nothing was sent.
        AppRun.waitFor(() -> false, 1000);
        // With the comment empty the form refuses to send: no toast appears and the comment field
        // still offers its hint.
        assertEquals("Please enter your issue/suggestions here.", ((EditText) help.findViewById(R.id.etComments)).getHint().toString());
        assertEquals(0, ShadowToast.shownToastCount());

        // Now the comment is present, so the email check is reached: helper@example is rejected
        // with exactly one toast, no zip is built and progress never shows.
        fill(help, "The page turns twice.", "", "helper@example");
        tap(help, "Send");
        AppRun.waitFor(() -> false, 1000);
        assertEquals("Email is invalid", ShadowToast.getTextOfLatestToast());
        assertEquals(1, ShadowToast.shownToastCount());
        assertFalse(zip.exists());
        assertTrue(help.findViewById(R.id.llProgress).getVisibility() != View.VISIBLE);
    }

    @Test
    public void anInterruptedPermissionRequestLeavesTheFormOpen() throws Exception {
        Activity help = openHelp(new AppRun());
        // An interrupted request answers with empty arrays.
        help.onRequestPermissionsResult(10, new String[0], new int[0]);
        // Request code 10 is the one openHelp answers with; with nothing granted, the screen must
        // neither throw on the empty arrays nor finish itself.
        assertFalse(help.isFinishing());
    }

    /** Starts the app, taps Help in the store's slide menu and grants the storage permission it asks for. */
    private static Activity openHelp(AppRun run) throws Exception {
        run.launch(null);
        // The store is reached only after the launch path, so it gets a far longer limit than the
        // help screen's 10000.
        Activity store = run.follow(BookStoreActivity.class.getName(), 60000);
        store.findViewById(R.id.btnopenslidemenu).performClick();
        CustomSlidingPanel pane = store.findViewById(R.id.sliding_pane_layout);
        // The pane slides as it is drawn, frame by frame.
        assertTrue(AppRun.waitFor(() -> {
            // Each poll calls computeScroll by hand to advance the slide one step, as a drawn
            // frame would, until isOpen reports true or 5000 passes.
            pane.computeScroll();
            return pane.isOpen();
        }, 5000));
        ListView menu = store.findViewById(R.id.lvSlideMenu);
        // Items are matched by caption, so the position of Help in the menu does not matter; the
        // click passes no view and uses the position as the id.
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (((SlideMenuItem) menu.getAdapter().getItem(i)).getCaption().equals("Help")) {
                menu.performItemClick(null, i, i);
            }
        }
        Activity help = run.follow(SupportActivity.class.getName(), 10000);
        // The user allows the storage permission the screen asks for.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(help).getLastRequestedPermission().requestedPermissions[0]);
        // The grant is recorded on the application first, so the screen's own permission checks
        // see it as held, and then the screen gets the same result a dialog would deliver.
        shadowOf(help.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        help.onRequestPermissionsResult(10, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        // The log copy is in the cache as soon as the permission is granted, so every test starts
        // with it already written.
        assertTrue(new File(help.getCacheDir(), "TrellLog.txt").exists());
        return help;
    }

    private static void fill(Activity help, String comment, String steps, String email) {
        ((EditText) help.findViewById(R.id.etComments)).setText(comment);
        ((EditText) help.findViewById(R.id.etRecentChanges)).setText(steps);
        ((EditText) help.findViewById(R.id.etEmail)).setText(email);
    }

    /** Taps the visible view showing this text (the screen replaces its Send button's id). */
    private static void tap(Activity activity, String text) {
        View view = find(activity.getWindow().getDecorView(), text);
        if (view == null) {
            throw new AssertionError(text + " is not shown");
        }
        // Searching from the decor view covers the window's whole tree; AppRun.idle after the
        // click lets the work the click posted run before the test goes on.
        view.performClick();
        AppRun.idle();
    }

    private static View find(View view, String text) {
        // A hidden view is skipped together with all of its children, so nothing inside a hidden
        // layout can be matched.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        // A match needs the exact text and a click listener, so a plain label with the same words
        // is passed over; children are searched depth first, in order, and the first match wins.
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text) && view.hasOnClickListeners()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}

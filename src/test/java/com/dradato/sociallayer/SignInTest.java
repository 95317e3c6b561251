/*
 * Tests signing in from the store's slide menu against the stub server. A correct password
 * finishes the register screen and leaves the session in MBConst and in preferences. A wrong one
 * shows the server's message in an alert and stays signed out. A reply that arrives after the
 * screen was recreated must open no alert, and forgot password shows the server's answer.
 * openSignIn launches the app, waits for the store, opens the menu through openMenu and clicks
 * Sign In; submit and tap then fill and press the form by its shown text.
 */
package com.dradato.sociallayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.dradato.AppRun;
import com.dradato.baselibrary.R;
import com.dradato.bookshelf.BookStoreActivity;
import com.dradato.bookshelf.CustomSlidingPanel;
import com.dradato.bookshelf.SlideMenuItem;
import com.dradato.data.LibraryDBRule;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

import stubs.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sign in from the store's slide menu against the server, and forgot password. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    @Rule
    public LibraryDBRule libraryDB = new LibraryDBRule();

    @BeforeClass
    public static void server() {
        // Started once for the class, before any test.
        StubServer.start();
    }

    @Test
    public void signInFromTheMenuStoresTheSessionAndReturnsToTheStore() throws Exception {
        AppRun run = new AppRun();
        Activity register = openSignIn(run);
        submit(register, "reader@example.com", "reader123");

        Activity store = run.follow(BookStoreActivity.class.getName(), 60000);
        assertTrue(register.isFinishing());
        // The store reached after sign-in carries a bundle extra named BundleExtra whose
        // FROM_LOGIN flag is set.
        assertTrue(store.getIntent().getBundleExtra("BundleExtra").getBoolean("FROM_LOGIN"));
        assertTrue(MBlurbUtils.isLoggedInWithEmail(store));
        // The stored pair is the email, a colon, and an empty second part.
        assertEquals("reader@example.com:", MBConst.MB_USERNAME_PASSWORD);
        assertEquals("u-1001", MBConst.USER_ID);
        assertEquals(MBConst.ACCESS_TOKEN, MBlurbUtils.getAccessTokenFromPref(store));
        // Settings has to be among the menu captions once the user is signed in.
        assertTrue(captions(openMenu(store)).contains("Settings"));
    }

    @Test
    public void wrongPasswordShowsTheServersMessageAndStaysSignedOut() throws Exception {
        AppRun run = new AppRun();
        Activity register = openSignIn(run);
        submit(register, "reader@example.com", "not-the-password");

        assertEquals("The password is incorrect.", serverMessage());
        // The register screen stays open and the sign-in check on it is false.
        assertFalse(register.isFinishing());
        assertFalse(MBlurbUtils.isLoggedInWithEmail(register));
    }

    @Test
    public void aReplyAfterTheScreenTurnedOpensNoAlertOnItsClosedWindow() throws Exception {
        AppRun run = new AppRun();
        Activity register = openSignIn(run);
        // The request is held until the screen has turned, as a slow reply would be.
        List<Runnable> held = new ArrayList<>();
        // AsyncTasks now hand their work to held::add instead of running, so the request that
        // submit starts is queued.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        submit(register, "reader@example.com", "not-the-password");
        // Resetting to null before recreate lets later tasks run normally.
        ShadowPausedAsyncTask.overrideExecutor(null);
        // recreate destroys this activity instance, so the reply below reaches a screen whose
        // window is gone.
        register.recreate();
        // The held work runs on its own thread, as a background reply would.
        Thread reply = new Thread(() -> held.forEach(Runnable::run));
        reply.start();
        assertTrue(AppRun.waitFor(() -> !reply.isAlive(), 20000));
        // Idling runs whatever the finished task posted back to the main looper.
        AppRun.idle();

        assertTrue(register.isDestroyed());
        // The newest alert is still the progress dialog opened by submit, so no message alert came
        // after it.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
    }

    @Test
    public void forgotPasswordShowsTheServersMessage() throws Exception {
        AppRun run = new AppRun();
        Activity register = openSignIn(run);
        ((EditText) register.findViewById(R.id.etSignInEmail)).setText("critic@example.com");
        // Only the email is filled in before forgot password is tapped.
        tap(register, "Forgot Password?");

        assertEquals("Instructions to reset your password have been sent to critic@example.com.", serverMessage());
    }

    /** The message of the alert that follows the progress dialog. */
    private static String serverMessage() throws InterruptedException {
        // ProgressDialog is itself an AlertDialog, so the wait skips it and stops at the first
        // other alert.
        assertTrue(AppRun.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog), 20000));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        // The shadow keeps the message the alert was given.
        return shadowOf(alert).getMessage().toString();
    }

    /** Starts the app and taps the store's slide menu item Sign In. */
    private static Activity openSignIn(AppRun run) throws Exception {
        run.launch(null);
        Activity store = run.follow(BookStoreActivity.class.getName(), 60000);
        assertTrue(AppRun.waitFor(() -> AppRun.texts(store).contains("The Little Reader"), 60000));
        ListView menu = openMenu(store);
        // indexOf gives -1 when Sign In is missing, and the adapter calls below then fail.
        int position = captions(menu).indexOf("Sign In");
        ListAdapter adapter = menu.getAdapter();
        // The item's view is built from the adapter and passed with its id, so the listener gets
        // what a real tap would give.
        menu.performItemClick(adapter.getView(position, null, menu), position, adapter.getItemId(position));
        return run.follow(BookShelfRegister.class.getName(), 20000);
    }

    private static void submit(Activity register, String email, String password) {
        ((EditText) register.findViewById(R.id.etSignInEmail)).setText(email);
        // The screen gives the password field a new id: it is the form's other field.
        android.view.ViewGroup form = (android.view.ViewGroup) register.findViewById(R.id.etSignInEmail).getParent();
        // Every EditText in the parent except the email field gets the password, so a third field
        // would get it too.
        for (int i = 0; i < form.getChildCount(); i++) {
            if (form.getChildAt(i) instanceof EditText && form.getChildAt(i).getId() != R.id.etSignInEmail) {
                ((EditText) form.getChildAt(i)).setText(password);
            }
        }
        tap(register, "Sign In");
    }

    /** Clicks the visible text view with this text (the screen gives its buttons new ids). */
    private static void tap(Activity activity, String text) {
        ArrayList<android.view.View> found = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT matches text that contains the caption, ignoring case, so the loop
        // keeps only shown views whose text equals it exactly.
        activity.getWindow().getDecorView().findViewsWithText(found, text, android.view.View.FIND_VIEWS_WITH_TEXT);
        for (android.view.View view : found) {
            if (view.isShown() && ((android.widget.TextView) view).getText().toString().equals(text)) {
                view.performClick();
                return;
            }
        }
        throw new AssertionError(text + " is not shown");
    }

    private static ListView openMenu(Activity activity) throws Exception {
        // These ids come from another module's R class than the form's ids.
        activity.findViewById(com.dradato.mmrbookshelf.R.id.btnopenslidemenu).performClick();
        CustomSlidingPanel pane = (CustomSlidingPanel) activity.findViewById(com.dradato.mmrbookshelf.R.id.sliding_pane_layout);
        // The pane slides as its frames are drawn (as the device's screen would draw them).
        android.view.View root = activity.getWindow().getDecorView();
        // Math.max keeps the bitmap at least 1 by 1, since createBitmap rejects a zero size before
        // the window is laid out.
        android.graphics.Bitmap frame = android.graphics.Bitmap.createBitmap(Math.max(1, root.getWidth()),
                Math.max(1, root.getHeight()), android.graphics.Bitmap.Config.ARGB_8888);
        assertTrue(AppRun.waitFor(() -> {
            // Each draw of the whole window runs a frame of the pane's slide, moving it toward
            // open until isOpen holds.
            root.draw(new android.graphics.Canvas(frame));
            return pane.isOpen();
        }, 20000));
        ListView menu = (ListView) activity.findViewById(com.dradato.mmrbookshelf.R.id.lvSlideMenu);
        assertNotNull(menu);
        return menu;
    }

    private static List<String> captions(ListView menu) {
        List<String> captions = new ArrayList<>();
        // Each adapter item is a SlideMenuItem; the captions keep the menu's order.
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            captions.add(((SlideMenuItem) menu.getAdapter().getItem(i)).getCaption());
        }
        return captions;
    }
}

package com.dradato.sociallayer;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.dradato.AppRun;
import com.dradato.baselibrary.PapyrusConst;
import com.dradato.baselibrary.R;
import com.dradato.bookshelf.BookDetailActivity;
import com.dradato.bookshelf.BookStoreActivity;
import com.dradato.bookshelf.CustomBookShelfUtils;
import com.dradato.bookshelf.StoreListView;
import com.dradato.utils.CustomWebClient;
import com.dradato.utils.TextUtils;
import com.dradato.data.LibraryDBRule;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import stubs.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Comments and likes on a title, from its details page, with the counts the details page
 * shows. The stand-in user social@example.com is this test's own; the server keeps its state between
 * runs, so counts are checked as changes.
 */
@RunWith(RobolectricTestRunner.class)
public class CommentsAndLikesTest {

    @Rule
    public LibraryDBRule libraryDB = new LibraryDBRule();

    /**
     * More than one view on the details page carries each of these ids, and shown() picks the
     * visible one.
     */
    private static final int BTN_LIKE = 6;
    private static final int BTN_COMMENT = 7;

    @BeforeClass
    public static void server() {
        StubServer.start();
    }

    /** The app's globals outlive a test in Robolectric's sandbox: each test starts signed out, as after Logout. */
    @Before
    public void signedOut() {
        CustomBookShelfUtils.logoutUser(RuntimeEnvironment.getApplication());
    }

    @Test
    public void signedInUserCommentsAndLikesFromTheDetailsPageAndItsCountsGoUp() throws Exception {
        AppRun run = new AppRun();
        Activity details = openDetails(run, "0400000000101");
        // Reads -1 if the text is empty. Later checks are made relative to this value.
        int commentsBefore = count(details, R.id.tvcommentsnum);

        // Signed out, Comment sends the user to sign in, which brings the details page back.
        shown(details, BTN_COMMENT).performClick();
        signIn(run.follow(BookShelfRegister.class.getName(), 20000));
        // Sign-in brings back a new details activity, and from here on only that one is used.
        Activity signedIn = run.follow(BookDetailActivity.class.getName(), 20000);
        assertTrue(AppRun.waitFor(() -> shown(signedIn, BTN_COMMENT) != null, 20000));

        shown(signedIn, BTN_COMMENT).performClick();
        Activity home = run.follow(MBHomeScreen.class.getName(), 20000);
        // The header's count must match what the details page showed, which confirms the screen
        // has loaded.
        assertTrue(AppRun.waitFor(() -> AppRun.texts(home).contains("Comments (" + commentsBefore + ")"), 20000));
        home.findViewById(R.id.btnMBAction).performClick();
        Activity post = run.follow(PostComment.class.getName(), 20000);
        String text = "Read it twice, " + System.currentTimeMillis();
        ((EditText) post.findViewById(R.id.etBookmarkDescription)).setText("  " + text + "\n");
        tap(post, "Post");
        assertTrue(AppRun.waitFor(post::isFinishing, 20000));
        // PostComment was started for a result, so back() delivers that result to home and resumes
        // it.
        back(post, home);
        assertTrue(AppRun.waitFor(() -> AppRun.texts(home).contains(text)
                && AppRun.texts(home).contains("Comments (" + (commentsBefore + 1) + ")"), 20000));
        // The posted comment alone, with no like, has the details page fetch its counts again.
        home.findViewById(R.id.btnMBClose).performClick();
        back(home, signedIn);
        assertTrue(AppRun.waitFor(() -> count(signedIn, R.id.tvcommentsnum) == commentsBefore + 1, 20000));

        shown(signedIn, BTN_LIKE).performClick();
        Activity likes = run.follow(MBHomeScreen.class.getName(), 20000);
        MBButton action = (MBButton) likes.findViewById(R.id.btnMBAction);
        // The loading must end before the button is read, or its text may still be the default.
        assertTrue(AppRun.waitFor(() -> likes.findViewById(R.id.pbMBLoading).getVisibility() != View.VISIBLE, 20000));
        if (action.getText().toString().equals("Unlike")) {
            // Liked in an earlier run on this server: undone first.
            action.performClick();
            assertTrue(AppRun.waitFor(() -> action.getText().toString().equals("Like"), 20000));
        }
        // Read after any unlike, so the +1 below comes from this click alone.
        int likesBefore = MBConst.tot_like_count;
        action.performClick();
        assertTrue(AppRun.waitFor(() -> action.getText().toString().equals("Unlike")
                && AppRun.texts(likes).contains("Margin Writer")
                && AppRun.texts(likes).contains("Likes (" + (likesBefore + 1) + ")"), 20000));

        likes.findViewById(R.id.btnMBClose).performClick();
        back(likes, signedIn);
        assertTrue(AppRun.waitFor(() -> count(signedIn, R.id.tvlikesnum) == likesBefore + 1, 20000));
    }

    @Test
    public void bookLinksSendASignedOutUserToSignInAndBackToPostAndCountALikeOnce() throws Exception {
        AppRun run = new AppRun();
        run.launch(null);
        Activity store = run.follow(BookStoreActivity.class.getName(), 60000);
        // A page of the book Harbour Songs links to its comment screen with a text to post.
        PapyrusConst.CURRENT_BOOK_ID = "0400000000202";
        String text = "Sung on the quay, " + System.currentTimeMillis();
        // Spaces are escaped as %20 so the whole text survives as one query value.
        CustomWebClient.getInstance().processUrl(store,
                "dradato://mblurb/create?type=comments&text=" + text.replace(" ", "%20"), "", "");

        Activity first = run.follow(PostComment.class.getName(), 20000);
        signIn(run.follow(BookShelfRegister.class.getName(), 20000));
        // While signed out, the first post screen closes for sign-in. A fresh one then opens with
        // the link's text.
        assertTrue(first.isFinishing());
        Activity post = run.follow(PostComment.class.getName(), 20000);
        EditText field = (EditText) post.findViewById(R.id.etBookmarkDescription);
        assertEquals(text, field.getText().toString());
        tap(post, "Post");
        assertTrue(AppRun.waitFor(post::isFinishing, 20000));
        assertEquals(Activity.RESULT_OK, shadowOf(post).getResultCode());

        // A like link: the second one leaves the user's like counted once.
        String user = TextUtils.getUserNameOrPassWord(MBConst.MB_USERNAME_PASSWORD, 0);
        String like = "dradato://mblurb/create?type=likes";
        // The toast count, not its text, marks each reply, because the first like's message is not
        // checked.
        int toasts = ShadowToast.shownToastCount();
        CustomWebClient.getInstance().processUrl(store, like, "", "");
        assertTrue(AppRun.waitFor(() -> ShadowToast.shownToastCount() == toasts + 1, 20000));
        // Refreshes tot_like_count from the server, and is true when that succeeds.
        assertTrue(MBlurbUtils.getTotalLikeCount(user, MBConst.ACCESS_TOKEN));
        int likes = MBConst.tot_like_count;
        CustomWebClient.getInstance().processUrl(store, like, "", "");
        assertTrue(AppRun.waitFor(() -> ShadowToast.shownToastCount() == toasts + 2, 20000));
        assertEquals("You already like this title.", ShadowToast.getTextOfLatestToast());
        assertTrue(MBlurbUtils.getTotalLikeCount(user, MBConst.ACCESS_TOKEN));
        // A repeated like leaves the total unchanged.
        assertEquals(likes, MBConst.tot_like_count);
    }

    /** Starts the app and taps the title's cover on the store home; returns its details page, shown. */
    private static Activity openDetails(AppRun run, String titleId) throws Exception {
        run.launch(null);
        run.follow(BookStoreActivity.class.getName(), 60000);
        // The store fills mapBookViews as covers bind, so the wait lasts until this title has at
        // least one view.
        assertTrue(AppRun.waitFor(() -> StoreListView.mapBookViews.get(titleId) != null
                && !StoreListView.mapBookViews.get(titleId).isEmpty(), 60000));
        StoreListView.mapBookViews.get(titleId).get(0).ivbookicon.performClick();
        Activity details = run.follow(BookDetailActivity.class.getName(), 20000);
        AppRun.enterTransition(details);
        assertTrue(AppRun.waitFor(() -> shown(details, BTN_LIKE) != null, 20000));
        return details;
    }

    /**
     * Back to the screen below, as Android does: the result of one it started for a result (the
     * request code Robolectric recorded for the intent), then resumed.
     */
    private static void back(Activity from, Activity to) {
        // Robolectric keeps the request code of each started intent, and it is reached here by
        // reflection.
        Object started = ReflectionHelpers.callInstanceMethod(Shadow.extract(InstrumentationRegistry.getInstrumentation()),
                "getTargetAndRequestCodeForIntent", ReflectionHelpers.ClassParameter.from(Intent.class, from.getIntent()));
        // A negative code means the screen was started without a request code, so no result is
        // delivered.
        if ((int) ReflectionHelpers.getField(started, "requestCode") >= 0) {
            shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
        }
        // The screen is resumed in either case, so it reloads as it would on a real return.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(to);
    }

    /** Fills the sign-in form with this test's stand-in user and taps Sign In. */
    private static void signIn(Activity register) {
        ((EditText) register.findViewById(R.id.etSignInEmail)).setText("social@example.com");
        // The screen gives the password field a new id: it is the form's other field.
        ViewGroup form = (ViewGroup) register.findViewById(R.id.etSignInEmail).getParent();
        for (int i = 0; i < form.getChildCount(); i++) {
            if (form.getChildAt(i) instanceof EditText && form.getChildAt(i).getId() != R.id.etSignInEmail) {
                ((EditText) form.getChildAt(i)).setText("social123");
            }
        }
        tap(register, "Sign In");
    }

    /** Clicks the shown text view with this text (the screens give their buttons new ids). */
    private static void tap(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            // findViewsWithText matches substrings and ignores case, so the exact-text and isShown
            // checks drop longer or hidden labels.
            if (view.isShown() && ((TextView) view).getText().toString().equals(text)) {
                view.performClick();
                return;
            }
        }
        throw new AssertionError(text + " is not shown");
    }

    private static int count(Activity details, int id) {
        String text = ((TextView) details.findViewById(id)).getText().toString();
        // An empty count reads as -1, which never equals a real count.
        return text.isEmpty() ? -1 : Integer.parseInt(text);
    }

    /** The shown view with this id (the details page gives its like bar and its empty-state button one id). */
    private static View shown(Activity activity, int id) {
        List<View> views = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), id, views);
        for (View view : views) {
            if (view.isShown()) {
                return view;
            }
        }
        return null;
    }

    private static void collect(View view, int id, List<View> views) {
        // The root itself is included, and views are collected depth first.
        if (view.getId() == id) {
            views.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), id, views);
            }
        }
    }
}

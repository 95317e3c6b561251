/*
 * Static helpers for the bookshelf screens: reading and clearing the signed-in user's state,
 * opening the book detail and sign-in screens, reporting per-book download state from the
 * activity's books view model, and sending title events to analytics. The detail launch reuses one
 * static Intent across calls. The login check combines the social layer's session state with an
 * EnumForceLogin threshold. Download state comes in two shapes: a flat map for all books, keyed by
 * book id plus suffixes, or a four-slot array for one book.
 */
package com.dradato.bookshelf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import androidx.core.app.ActivityOptionsCompat;
import androidx.core.util.Pair;

import com.flurry.android.FlurryAgent;
import com.dradato.analytics.GoogleAnalyticsTracking;
import com.dradato.analytics.GoogleTagManager;
import com.dradato.baselibrary.PapyrusBaseLibraryActivity;
import com.dradato.baselibrary.PapyrusConst;
import com.dradato.baselibrary.librarydb.Books;
import com.dradato.bookshelfparser.TitleObject;
import com.dradato.sociallayer.BookShelfRegister;
import com.dradato.sociallayer.MBConst;
import com.dradato.sociallayer.MBlurbUtils;
import com.dradato.util.DownloadService;
import com.dradato.utils.SharedPref;
import com.dradato.utils.Utils;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CustomBookShelfUtils {

    /**
     * Created on the first detail launch and reused afterwards; each launch overwrites its
     * BundleExtra and transition extras before starting the activity.
     */
    static Intent detailIntent;

    /**
     * Returns the value stored under customShelfUserData in the private SharedPreference file, or
     * an empty string when nothing has been stored.
     */
    public static String getLoggedInUser(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(
                "SharedPreference", Context.MODE_PRIVATE);

        return sharedPref.getString("customShelfUserData", "");
    }

    /**
     * Clears the download queue and the extracted-book flag, then resets the social layer's static
     * session fields so later checks see a logged-out user, and sets
     * LogoutActivity.RESTART_ACTIVITY.
     */
    public static void logoutUser(Context context) {
        DownloadService.clearDownloadQueue(context);
        SharedPref.setValueBookShelf(context, SharedPref.BookShelfSharedPrefKeys.BOOK_EXTRACTED_STATE, false);
        MBlurbUtils.clearLoginDetails(context);
        MBConst.IS_LOGGED_IN = false;
        MBConst.IS_STATS_ACCESS_TOKEN = true;
        MBConst.ACCESS_TOKEN = "-1";
        // The stored credentials are saved as Previous_user_details before the next line empties
        // them; swapping these two lines would save an empty string.
        Utils.saveDetails(context, "Previous_user_details", MBConst.MB_USERNAME_PASSWORD);
        MBConst.MB_USERNAME_PASSWORD = "";
        LogoutActivity.RESTART_ACTIVITY = true;
    }

    /**
     * Joins the bookshelf base directory and the file name with the platform separator, e.g. a
     * base of /x and a.png give /x/a.png.
     */
    public static String getBookShelfFileUrl(String fileName) {
        return PapyrusConst.PAPYRUS_BOOKSHELF_BASE_DIRECTORY + File.separator + fileName;
    }

    /**
     * Wraps the book id and a one-entry id-to-title map in a bundle and starts BookDetailActivity,
     * with a shared-element transition only when one can run.
     */
    public static void startDetailViewActivity(Context ctx, String bookId, TitleObject titleObject
            , final FrameLayout bookImageCardView) {
        HashMap<String, TitleObject> map = new HashMap<>();

        map.put(bookId, titleObject);
        Bundle bundle = new Bundle();
        bundle.putString("bookToDisplay", bookId);
        bundle.putSerializable("hashMapExtra", map);

        if (detailIntent == null)
            detailIntent = new Intent(ctx, BookDetailActivity.class);
        detailIntent.putExtra("BundleExtra", bundle);

        if (android.os.Build.VERSION.SDK_INT >= 21) {
            // The transition needs API 21 and a view with a transition name; otherwise the detail
            // screen opens plainly, and the transition extra records which path was taken.
            if (bookImageCardView == null || bookImageCardView.getTransitionName() == null) {
                detailIntent.putExtra("transition", false);
                ctx.startActivity(detailIntent);
            } else {
                // This cast requires ctx to be an Activity whenever a named card view is passed.
                ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation((Activity) ctx,
                        new Pair<View, String>(bookImageCardView, bookImageCardView.getTransitionName()));
                detailIntent.putExtra("transition", true);
                ctx.startActivity(detailIntent, options.toBundle());
            }
        } else {
            detailIntent.putExtra("transition", false);
            ctx.startActivity(detailIntent);
        }
    }

    /**
     * Returns true only when no user is logged in and the action's login type is at or above
     * PapyrusConst.FORCE_LOGIN_TYPE; a logged-in user is never forced, whether or not they signed
     * in with email.
     */
    public static boolean doShowFoceLogin(Context con, EnumForceLogin force) {
        boolean showLogin = false;
        if (MBlurbUtils.mbIsUserLoggedIn(con)) {
            if (MBlurbUtils.isLoggedInWithEmail(con)) {
                showLogin = false;
            } else {
                showLogin = false;
            }

        } else if (force.getLoginType() >= PapyrusConst.FORCE_LOGIN_TYPE) {
            showLogin = true;
        }

        return showLogin;
    }

    public static void showLoginScreen(Context ctx, Bundle bundle) {
            showSignInPage(ctx, "", bundle);
    }

    /**
     * Opens BookShelfRegister, passing the caller's bundle as BundleExtra and the prefilled user
     * name in a separate bundleExtras bundle.
     */
    public static void showSignInPage(Context context, String username, Bundle noPriorityScreenBundle) {
        Utils.Logv("SkipUser","SkipUser_inside_Login Landing Page_switch_showRegisterPage_function : startActivityOnSuccess");
        Intent papyrusLogin = new Intent(context, BookShelfRegister.class);
        papyrusLogin.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // setFlags replaces the flags set earlier, so the intent starts with NEW_TASK and
        // CLEAR_TASK, which clears the existing task before the sign-in screen appears.
        papyrusLogin.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        Bundle bundle = new Bundle();
        bundle.putString("signInUserName", username);
        papyrusLogin.putExtra("BundleExtra", noPriorityScreenBundle);
        papyrusLogin.putExtra("bundleExtras", bundle);
        context.startActivity(papyrusLogin);
    }

    /**
     * Reads the books ordered by BookOrder, passing Integer.MAX_VALUE and 0, and writes four
     * entries per book: for id B1, the keys B1, B1_version, B1_checksum and B1_zipstatus hold the
     * status, version, checksum and zip status. A null or empty list gives an empty map.
     */
    public static HashMap<String, String> getDownloadedBooksStatus(PapyrusBaseLibraryActivity c) {
        HashMap<String, String> downloadedBooks = new HashMap<>();
        List<Books> book = c.booksViewModel.getBooksListByOrder("BookOrder", Integer.MAX_VALUE, 0);
        if (book != null && !book.isEmpty()) {
            for (Books b : book) {
                String key = b.getBookID();
                downloadedBooks.put(key, String.valueOf(b.getDownloadStatus()));
                downloadedBooks.put(key + "_version", b.getBookVersion());
                downloadedBooks.put(key + "_checksum", b.getDownloadedChecksum());
                downloadedBooks.put(key + "_zipstatus", String.valueOf(b.getZipStatus()));
            }
        }
        return downloadedBooks;
    }


    /**
     * Fills the slots in the order status, checksum, zip status, version, which differs from the
     * map variant's suffix order. A missing book or a failed lookup leaves the defaults "0", "",
     * "", "".
     */
    public static String[] getDownloadedBooksStatus(PapyrusBaseLibraryActivity c, String id) {
        String[] downloadedBooks = new String[4];
        downloadedBooks[0] = String.valueOf(0);
        downloadedBooks[1] = "";
        downloadedBooks[2] = "";
        downloadedBooks[3] = "";
        try {
            Books book = c.booksViewModel.getBookById(id);
            if (book != null) {
                downloadedBooks[0] = String.valueOf(book.getDownloadStatus());
                downloadedBooks[1] = book.getDownloadedChecksum();
                downloadedBooks[2] = String.valueOf(book.getZipStatus());
                downloadedBooks[3] = String.valueOf(book.getBookVersion());

                Utils.Logd("CustomBookShelfUtils", "DownloadStatus -- >" + downloadedBooks[0]);
                Utils.Logd("CustomBookShelfUtils", "Zipstatus -- >" + downloadedBooks[2]);
                Utils.Logd("CustomBookShelfUtils", "BookVersion -- >" + downloadedBooks[3]);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return downloadedBooks;
    }

    /**
     * Picks one title from the store's static title map and returns its image and image checksum;
     * returns null when the map is absent or empty.
     */
    public static String[] getRandomBookImage() {
        if (BookStoreActivity.mapTitles == null || BookStoreActivity.mapTitles.size() < 1) {
            return null;
        }

        int i = (int) (Math.random() * (BookStoreActivity.mapTitles.size()) - 1);
        // Copies the map's values into an array on each call so that a title can be picked by
        // position.
        TitleObject titleObject = (TitleObject) BookStoreActivity.mapTitles.values().toArray()[i];
        return new String[]{titleObject.getTitleImage(), titleObject.getImageChecksum()};
    }
    /**
     * Reports the title name to Flurry under the BOOK_SHELF_ID key and to Tag Manager as a
     * formatted string; Google Analytics also gets it, with the current access token, only while
     * ENABLE_GOOGLE_ANALYTICS is set.
     */
    public static void trackBookShelfEvent(TitleObject entry, String eventName, Context ctx) {

        Map<String, String> eventMap = new HashMap<String, String>();
        eventMap.put(PapyrusConst.BOOK_SHELF_ID, entry.getTitleName());
        FlurryAgent.logEvent(eventName, eventMap);
        GoogleTagManager gtm = new GoogleTagManager(ctx);
        gtm.pushEvent("BookShelf Event  Title Name :-" + entry.getTitleName() + " ,Event :- " + eventName);
        if (PapyrusConst.ENABLE_GOOGLE_ANALYTICS) {
            GoogleAnalyticsTracking gat = new GoogleAnalyticsTracking(ctx);
            gat.setAnalyticsParameters(entry.getTitleName(), "USER_TRACKING", entry.getTitleName(),
                    MBConst.ACCESS_TOKEN);
        }
    }
}

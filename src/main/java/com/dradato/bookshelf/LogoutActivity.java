package com.dradato.bookshelf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.dradato.baselibrary.BookShelfTheme;
import com.dradato.baselibrary.PapyrusConst;

/**
 * Logout from the slide menu: signs the user out (CustomBookShelfUtils.logoutUser clears the
 * session, the stored credentials and the download queue) and returns to the store. It has no
 * screen of its own.
 */
public class LogoutActivity extends Activity {

    /**
     * True when the store must reload on its next resume, as after a logout; the store clears it
     * when it loads.
     */
    public static boolean RESTART_ACTIVITY = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cleared before logout, so no book is current afterwards.
        PapyrusConst.CURRENT_BOOK_ID = "";
        CustomBookShelfUtils.logoutUser(this);
        // The signed-out user has no shelf of their own.
        MyShelvesActivity.clearShelf();
        BookShelfTheme.MY_SHELF_EXISTS = false;

        // Back to the store below (it reloads in onResume while RESTART_ACTIVITY is set), or a
        // new one when there is none.
        Intent intent = new Intent(this, BookStoreActivity.class);
        // CLEAR_TOP with SINGLE_TOP finishes the screens above a running store and hands it this
        // intent instead of creating a second store.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        // Finished at once, so it never stays in the back stack.
        finish();
    }
}

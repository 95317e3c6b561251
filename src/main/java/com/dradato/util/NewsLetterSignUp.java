package com.dradato.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.dradato.baselibrary.BookShelfTheme;
import com.dradato.baselibrary.PapyrusConst;
import com.dradato.baselibrary.R;
import com.dradato.bookshelf.BookView;
import com.dradato.sociallayer.MBComponent;
import com.dradato.sociallayer.MBConst;
import com.dradato.sociallayer.MBlurbUtils;
import com.dradato.utils.TextUtils;

/**
 * Opens a title after offering the newsletter sign-up once. The offer is made when the shelf enables
 * it (BookShelfTheme.ENABLE_NEWSLETTER_SIGNUP, text NEWSLETTER_SIGNUP_TEXT) and the user has neither
 * signed up nor been offered it before (preferences "&lt;package&gt;.newsletter", reset at sign-out).
 */
public class NewsLetterSignUp {

    private static final String SIGNED_UP = "News_Letter_SignedUp";
    private static final String ALREADY_SHOWN = "ALREADY_SHOWN_NEWSLETTER";

    /**
     * Offers the sign-up where due, then opens the title of bookView as its own cover tap does.
     */
    public static void launchNewsLetter(final Context context, final BookView bookView) {
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName() + ".newsletter",
                Context.MODE_PRIVATE);
        // Any one of the three conditions skips the offer, and the title opens at once.
        if (!BookShelfTheme.ENABLE_NEWSLETTER_SIGNUP || prefs.getBoolean(SIGNED_UP, false)
                || prefs.getBoolean(ALREADY_SHOWN, false)) {
            bookView.ivbookicon.performClick();
            return;
        }
        // Marked as shown before the dialog opens, so the offer is not made again even if the
        // dialog is never answered. commit() writes synchronously.
        prefs.edit().putBoolean(ALREADY_SHOWN, true).commit();

        String message = BookShelfTheme.NEWSLETTER_SIGNUP_TEXT;
        // A null or empty theme text falls back to the built-in string.
        if (message == null || message.equals(""))
            message = context.getString(R.string.mb_newsletter_text);
        // The dialog cannot be cancelled, so one of its two buttons always runs, and both open the
        // title.
        new AlertDialog.Builder(context)
                .setTitle(R.string.mb_newsletter_title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.mb_newsletter_sign_up, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The sign-up starts before the title opens, while the context is still in
                        // front.
                        signUp(context);
                        bookView.ivbookicon.performClick();
                    }
                })
                .setNegativeButton(R.string.mb_newsletter_not_now, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        bookView.ivbookicon.performClick();
                    }
                })
                .show();
    }

    /**
     * Signs the signed-in user's email up now; without an email sign-in, the next sign-in does it
     * (PapyrusConst.SET_NEWSLETTER).
     */
    private static void signUp(Context context) {
        if (MBlurbUtils.isLoggedInWithEmail(context)) {
            String email = TextUtils.getUserNameOrPassWord(MBConst.MB_USERNAME_PASSWORD, 0);
            new MBComponent(context, "", "", null).startNewsLetterSignUp(context, email);
        } else {
            // Only a flag for a later sign-in; the toast tells the user the sign-up is pending.
            PapyrusConst.SET_NEWSLETTER = true;
            Toast.makeText(context, context.getString(R.string.mb_newsletter_at_sign_in), Toast.LENGTH_SHORT).show();
        }
    }
}

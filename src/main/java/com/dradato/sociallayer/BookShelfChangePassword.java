package com.dradato.sociallayer;

import android.app.Dialog;
import android.content.Context;

/**
 * The change-password dialog of the account settings (BookShelfSocialNetworkSettings), which so far
 * only holds a field of this type.
 */
public class BookShelfChangePassword extends Dialog {

    /**
     * Uses the context's default dialog theme; nothing else is set up here.
     */
    public BookShelfChangePassword(Context context) {
        super(context);
    }
}

package com.dradato.sociallayer;

import android.content.Context;

import com.dradato.customviews.PTextView;

/**
 * A text view of the social screens built in code, in the app's font.
 */
public class MBTextView extends PTextView {

    /**
     * The attribute set is null because a view built in code has no XML attributes.
     */
    public MBTextView(Context context) {
        super(context, null);
    }
}

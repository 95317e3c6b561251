package com.dradato.sociallayer;

import android.content.Context;
import android.util.AttributeSet;

import com.dradato.customviews.PTextView;

/**
 * A text button of the social screens, in the app's font. It is a {@link PTextView}, so a layout's
 * MBButton can also be used as a PTextView (the edit display name dialog is read both ways).
 */
public class MBButton extends PTextView {

    /**
     * This is the only constructor, so an MBButton is inflated from a layout rather than built in
     * code.
     */
    public MBButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

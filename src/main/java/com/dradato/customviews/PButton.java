package com.dradato.customviews;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * A Button in the app's custom font when there is one (see PTextView).
 */
public class PButton extends Button {

    public PButton(Context context, AttributeSet attrs) {
        // Uses the font shared with PTextView. Without a custom font, the button keeps its style's
        // typeface.
        super(context, attrs);
        Typeface appFont = PTextView.getAppTypeface();
        if (appFont != null) {
            setTypeface(appFont);
        }
    }
}

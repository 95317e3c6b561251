package com.dradato.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

/**
 * Colour helpers: brightness of a colour, a colour with a given opacity and list selectors.
 */
public class ColorUtils {

    /**
     * Perceived brightness of a colour on a 0-255 scale, weighting red, green and blue by how
     * bright the eye sees them (0.299, 0.587, 0.114). Alpha is ignored. White gives 255 and black
     * 0; callers treat a value above 130 as a light colour.
     */
    public static int getBrightness(int color) {
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        // Pure red gives 255 * 299 / 1000 = 76. The weights sum to 1000, so the result stays
        // within 0 to 255.
        return (red * 299 + green * 587 + blue * 114) / 1000;
    }

    /**
     * Gives the colour as a "#AARRGGBB" string whose alpha is opacityPercent of full opacity, for
     * example 50 and red give "#80FF0000". The colour's own alpha is replaced.
     */
    public static String getintColorWithOpacity(int opacityPercent, int color) {
        // For example, 50 gives 127.5, which rounds to 128 (0x80).
        int alpha = Math.round(255 * opacityPercent / 100f);
        // The mask drops the colour's own alpha. %06X zero-pads, so blue gives "0000FF".
        return String.format("#%02X%06X", alpha, color & 0xFFFFFF);
    }

    /**
     * A selector for list items: the given colour (a "#RRGGBB" or "#AARRGGBB" string) while an
     * item is pressed, selected, activated or focused, and transparent otherwise.
     */
    public static Drawable getLVSelector(Context context, String color) {
        // Color.parseColor throws IllegalArgumentException for a string it cannot read.
        int selectedColor = Color.parseColor(color);
        StateListDrawable selector = new StateListDrawable();
        selector.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(selectedColor));
        selector.addState(new int[]{android.R.attr.state_selected}, new ColorDrawable(selectedColor));
        selector.addState(new int[]{android.R.attr.state_activated}, new ColorDrawable(selectedColor));
        selector.addState(new int[]{android.R.attr.state_focused}, new ColorDrawable(selectedColor));
        // StateListDrawable uses the first state that matches, and the empty set matches
        // everything, so it must stay last.
        selector.addState(new int[]{}, new ColorDrawable(Color.TRANSPARENT));
        return selector;
    }
}

package com.dradato.customviews;

import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;

/**
 * Builds state-list backgrounds in code.
 */
public class CustomSelector {

    /**
     * Gives the view a background of normalColor that turns pressedColor while pressed, both with
     * the given corner radius in pixels (0 for square corners).
     */
    public static void setSelector(View view, int normalColor, int pressedColor, int cornerRadius) {
        StateListDrawable selector = new StateListDrawable();
        // The pressed entry has to come first. A StateListDrawable uses the first entry that
        // matches, and the empty state set below matches every state.
        selector.addState(new int[]{android.R.attr.state_pressed}, getShape(pressedColor, cornerRadius));
        selector.addState(new int[]{}, getShape(normalColor, cornerRadius));
        view.setBackground(selector);
    }

    /**
     * Each call makes a new drawable, so the two states never share one shape.
     */
    private static GradientDrawable getShape(int color, int cornerRadius) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(color);
        shape.setCornerRadius(cornerRadius);
        return shape;
    }
}

package com.dradato.utils;

import android.view.animation.AlphaAnimation;
import android.view.animation.TranslateAnimation;

/**
 * Builds the fade and slide animations the screens use.
 */
public class GetAnimation {

    /**
     * A fade from one alpha to another (0 transparent, 1 opaque) over duration milliseconds.
     */
    public static AlphaAnimation getAlphaAnimation(float fromAlpha, float toAlpha, long duration) {
        // Without fillAfter, the view goes back to its own alpha when the animation ends.
        AlphaAnimation animation = new AlphaAnimation(fromAlpha, toAlpha);
        animation.setDuration(duration);
        return animation;
    }

    /**
     * A slide over duration milliseconds. All four values are read with the same type:
     * Animation.ABSOLUTE takes them as pixels, Animation.RELATIVE_TO_SELF as fractions of the
     * view's own size (for example fromY -1 starts one view height above).
     */
    public static TranslateAnimation getTranslateAnim(float fromX, float toX, float fromY, float toY, long duration, int type) {
        // One type is applied to all four values. Mixing types needs the constructor directly.
        TranslateAnimation animation = new TranslateAnimation(type, fromX, type, toX, type, fromY, type, toY);
        animation.setDuration(duration);
        return animation;
    }
}

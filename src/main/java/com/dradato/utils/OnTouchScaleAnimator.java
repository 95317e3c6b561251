package com.dradato.utils;

import android.view.MotionEvent;
import android.view.View;

/**
 * Touch feedback for buttons: the view shrinks a little while pressed and grows back when the
 * finger lifts or the touch is cancelled. The touch is not consumed, so clicks still arrive.
 */
public class OnTouchScaleAnimator implements View.OnTouchListener {

    private static final float PRESSED_SCALE = 0.9f;
    private static final long DURATION = 100;

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The masked action keeps pointer-index bits from hiding DOWN, UP and CANCEL on
        // multi-touch events.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A new animate() on the same properties replaces a running one, so a quick tap
                // reverses smoothly.
                v.animate().scaleX(PRESSED_SCALE).scaleY(PRESSED_SCALE).setDuration(DURATION).start();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                v.animate().scaleX(1f).scaleY(1f).setDuration(DURATION).start();
                break;
        }
        // Returning false lets the view's own click and press handling still run.
        return false;
    }
}

package com.dradato.utils;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

/**
 * Works round Android issue 5497: in a full-screen or translucent-status window, adjustResize
 * does not shrink the layout when the soft keyboard opens, so the keyboard covers the content.
 * This watches the visible part of the window and sets the content's height to it, so the
 * content ends above the keyboard and gets its own height back when the keyboard closes.
 */
public class AndroidBug5497Workaround {

    /**
     * The part of the window height the keyboard must cover before it counts as open.
     */
    private static final int KEYBOARD_MIN_FRACTION = 4;

    private View mChildOfContent;
    private int usableHeightPrevious;
    private FrameLayout.LayoutParams frameLayoutParams;
    private int originalHeight;

    /**
     * No reference needs to be kept: the global layout listener holds the instance for as long as
     * the view tree lives.
     */
    public static void assistActivity(Activity activity) {
        new AndroidBug5497Workaround(activity);
    }

    private AndroidBug5497Workaround(Activity activity) {
        // Call this after setContentView, because the content frame's first child is the view that
        // gets resized.
        FrameLayout content = (FrameLayout) activity.findViewById(android.R.id.content);
        mChildOfContent = content.getChildAt(0);
        mChildOfContent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                possiblyResizeChildOfContent();
            }
        });
        frameLayoutParams = (FrameLayout.LayoutParams) mChildOfContent.getLayoutParams();
        // The layout height as declared, such as MATCH_PARENT (-1). It is put back when the
        // keyboard closes.
        originalHeight = frameLayoutParams.height;
    }

    private void possiblyResizeChildOfContent() {
        int usableHeightNow = computeUsableHeight();
        // usableHeightPrevious starts at 0, so the first layout always goes through. Acting only
        // on a change keeps requestLayout from resizing again on every layout pass.
        if (usableHeightNow != usableHeightPrevious) {
            int usableHeightSansKeyboard = mChildOfContent.getRootView().getHeight();
            int heightDifference = usableHeightSansKeyboard - usableHeightNow;
            // With a root of 2000 and a visible bottom of 1200, the difference of 800 is more than
            // 500, so the height becomes 1200. A small difference, such as a navigation bar,
            // counts as no keyboard.
            if (heightDifference > (usableHeightSansKeyboard / KEYBOARD_MIN_FRACTION)) {
                // keyboard probably just became visible
                frameLayoutParams.height = usableHeightSansKeyboard - heightDifference;
            } else {
                // keyboard probably just became hidden
                frameLayoutParams.height = originalHeight;
            }
            mChildOfContent.requestLayout();
            usableHeightPrevious = usableHeightNow;
        }
    }

    /**
     * Height of the window part not covered by the keyboard, from the top of the screen.
     */
    private int computeUsableHeight() {
        Rect r = new Rect();
        mChildOfContent.getWindowVisibleDisplayFrame(r);
        // bottom is used rather than height, so space above the visible frame, such as the status
        // bar, still counts.
        return r.bottom;
    }
}

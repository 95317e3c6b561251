package com.dradato.bookshelf;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.slidingpanelayout.widget.SlidingPaneLayout;

/**
 * The sliding panel of the shelf screens: the slide menu is its first child and the screen's
 * content its second. Dragging the panel works only while setCanScroll(true) is in effect; the
 * slide menu allows it while its pane is open, so a closed pane opens only through
 * SlideMenuButton and a swipe on the content does not pull the menu out.
 */
public class CustomSlidingPanel extends SlidingPaneLayout {

    /**
     * Starts false, so the panel cannot be dragged until the slide menu allows it.
     */
    private boolean canScroll = false;

    public CustomSlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCanScroll(boolean canScroll) {
        this.canScroll = canScroll;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Without scrolling every touch goes to the children as if there were no panel.
        if (!canScroll) {
            return false;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The same gate for touches that reach the panel itself, so no drag starts there while
        // scrolling is off.
        if (!canScroll) {
            return false;
        }
        return super.onTouchEvent(ev);
    }
}

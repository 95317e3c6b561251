package com.dradato.components.homescreen;

import android.view.animation.Animation;
import android.widget.HorizontalScrollView;

/**
 * Listens to the app bar's slide-up. The bar starts scrolled to its first item; when the slide
 * ends and the items are wider than the bar, it scrolls to the last item and back, which shows
 * the reader that the bar scrolls.
 */
public class FooterSlideUpListener implements Animation.AnimationListener {

    private static final int SCROLL_BACK_DELAY = 600;

    private HorizontalScrollView svAppBarItem;

    public FooterSlideUpListener(HorizontalScrollView svAppBarItem) {
        this.svAppBarItem = svAppBarItem;
    }

    @Override
    public void onAnimationStart(Animation animation) {
        // Starting at the left edge makes the hint run from the first item every time the bar
        // slides up.
        svAppBarItem.scrollTo(0, 0);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        if (svAppBarItem.getChildCount() == 0)
            return;
        // The part of the row beyond the bar's edge: a row 900 wide in a bar 600 wide gives 300.
        int hiddenWidth = svAppBarItem.getChildAt(0).getWidth() - svAppBarItem.getWidth();
        if (hiddenWidth <= 0)
            return;
        // The scroll back is posted with a delay so the reader sees the far end before the bar
        // returns.
        svAppBarItem.smoothScrollTo(hiddenWidth, 0);
        svAppBarItem.postDelayed(new Runnable() {
            @Override
            public void run() {
                svAppBarItem.smoothScrollTo(0, 0);
            }
        }, SCROLL_BACK_DELAY);
    }
}

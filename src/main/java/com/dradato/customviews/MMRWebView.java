package com.dradato.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * The WebView that a web banner page is shown in (layout banner_web_item_view, filled by
 * BannerWebPagerAdapter).
 */
public class MMRWebView extends WebView {

    /**
     * Takes its attributes from the layout it is inflated from.
     */
    public MMRWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

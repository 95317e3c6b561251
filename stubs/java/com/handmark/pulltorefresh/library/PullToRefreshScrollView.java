/*
 * Stand-in for Android-PullToRefresh's PullToRefreshScrollView (com.handmark.pulltorefresh.library),
 * a library not served from Maven Central. A ScrollView that, when it is at its top, lets the user
 * pull its content down; released past a threshold, it calls its OnRefreshListener.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class PullToRefreshScrollView extends ScrollView {

    public interface OnRefreshListener {
        void onRefresh(PullToRefreshScrollView refreshView);
    }

    private static final int THRESHOLD_DP = 64;

    private final float mThreshold;
    private OnRefreshListener mListener;
    private float mStartY;
    private float mPull;

    public PullToRefreshScrollView(Context context) {
        this(context, null);
    }

    public PullToRefreshScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mThreshold = THRESHOLD_DP * getResources().getDisplayMetrics().density;
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        mListener = listener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mStartY = ev.getY();
                mPull = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                if (getScrollY() > 0) {
                    // The pull is measured from where the content reached its top.
                    mStartY = ev.getY();
                    mPull = 0;
                } else {
                    // The content follows the finger at half its distance.
                    mPull = Math.max(0, (ev.getY() - mStartY) / 2);
                }
                showPull(mPull);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Calls the listener and springs back at once; the library shows a header and
                // stays refreshing until onRefreshComplete.
                boolean refresh = ev.getActionMasked() == MotionEvent.ACTION_UP && mPull >= mThreshold;
                mPull = 0;
                showPull(0);
                if (refresh && mListener != null) {
                    mListener.onRefresh(this);
                }
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    private void showPull(float pull) {
        if (getChildCount() > 0) {
            getChildAt(0).setTranslationY(pull);
        }
    }
}

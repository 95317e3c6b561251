/*
 * Places two children and slides the second over the first. onMeasure sizes the content to end
 * above the collapsed panel strip and the panel up to the full inner height; onLayout puts the
 * panel at a top derived from slideOffset. Vertical drags that start on the panel are taken in
 * onInterceptTouchEvent or onTouchEvent, turned into offsets through applyOffset, and on release
 * slideTo animates to 0 or 1, after which settle fixes panelState and notifies the listener.
 * setPanelState uses the same slideTo path, or jumps straight to the end before the layout has a
 * height.
 */
package com.dradato.customviews.slidinguppanelhelper;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;

/**
 * A layout of two children: the main content, and a panel below it of which only the top
 * (PANEL_HEIGHT_DP) shows while it is collapsed. Dragging the panel up or down (or
 * setPanelState) slides it over the content until it is fully expanded or collapsed again; the
 * listener hears each step (slide offset 0 collapsed, 1 expanded) and where it comes to rest.
 */
public class SlidingUpPanelLayout extends ViewGroup {

    /** Height of the visible part of the collapsed panel. */
    private static final int PANEL_HEIGHT_DP = 68;
    /**
     * Converted to pixels per second with the density, the unit VelocityTracker reports after
     * computeCurrentVelocity(1000).
     */
    private static final int MIN_FLING_VELOCITY_DP = 400;
    /**
     * Milliseconds for a full 0-to-1 slide; slideTo scales it by the distance left, with a floor
     * of 0.3, so 0.5 to 1 takes 150 ms and any slide takes at least 90 ms.
     */
    private static final long SLIDE_DURATION = 300;

    /**
     * DRAGGING is set both while a finger moves the panel and while slideTo animates it; EXPANDED
     * and COLLAPSED are set only by settle.
     */
    public enum PanelState {
        EXPANDED,
        COLLAPSED,
        DRAGGING
    }

    /**
     * onPanelSlide is called on every applyOffset and once more from settle with exactly 0 or 1,
     * just before onPanelCollapsed or onPanelExpanded.
     */
    public interface PanelSlideListener {
        void onPanelSlide(View panel, float slideOffset);

        void onPanelExpanded(View panel);

        void onPanelCollapsed(View panel);

        void onPanelAnchored(View panel);

        void onPanelHidden(View panel);
    }

    private final int panelHeight;
    private final int touchSlop;
    private final float minFlingVelocity;

    private PanelSlideListener panelSlideListener;
    /**
     * Starts COLLAPSED to match slideOffset 0.
     */
    private PanelState panelState = PanelState.COLLAPSED;
    /** 0 collapsed, 1 expanded. */
    private float slideOffset = 0f;
    private boolean touchEnabled = true;

    /**
     * Non-null only while a slide runs; cleared on its end and in cancelSlide.
     */
    private ValueAnimator slideAnimator;
    private VelocityTracker velocityTracker;
    private float downX, downY;
    /**
     * slideOffset when the current drag began; finger movement is added to it.
     */
    private float dragStartOffset;
    private boolean isDragging = false;
    /**
     * Whether the down fell within the panel's vertical bounds; only such gestures can drag it.
     */
    private boolean downOnPanel = false;

    public SlidingUpPanelLayout(Context context) {
        this(context, null);
    }

    public SlidingUpPanelLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        // The + 0.5f rounds to the nearest pixel: 68 dp at density 2.625 is 178.5, giving 179.
        panelHeight = (int) (PANEL_HEIGHT_DP * density + 0.5f);
        minFlingVelocity = MIN_FLING_VELOCITY_DP * density;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setTouchEnabled(boolean enabled) {
        touchEnabled = enabled;
    }

    public void setPanelSlideListener(PanelSlideListener listener) {
        panelSlideListener = listener;
    }

    public PanelState getPanelState() {
        return panelState;
    }

    /**
     * Slides the panel to EXPANDED or COLLAPSED; before the first layout it is put there at once.
     */
    public void setPanelState(PanelState state) {
        // DRAGGING is not a resting place, so it and null are ignored.
        if (state == null || state == PanelState.DRAGGING)
            return;
        float target = state == PanelState.EXPANDED ? 1f : 0f;
        // Nothing to do when the panel already rests in the requested state.
        if (state == panelState && slideAnimator == null)
            return;
        // Without a height or a panel nothing can be animated: the offset is stored, requestLayout
        // lets onLayout place the panel from it, and settle reports the new state.
        if (getHeight() == 0 || getPanel() == null) {
            cancelSlide();
            slideOffset = target;
            requestLayout();
            settle();
        } else {
            slideTo(target);
        }
    }

    private View getPanel() {
        // The panel is the second child; with fewer than two children it is null and the offset
        // moves nothing.
        return getChildCount() > 1 ? getChildAt(1) : null;
    }

    /** The panel's top while collapsed. */
    private int getCollapsedTop() {
        // With a measured height of 1000, no padding and a 179 px strip, the collapsed top is 821.
        return getMeasuredHeight() - getPaddingBottom() - panelHeight;
    }

    /** How far the panel moves from collapsed to expanded. */
    private int getSlideRange() {
        View panel = getPanel();
        // A panel 1000 px tall moves 1000 - 179 = 821 px; a panel no taller than the strip cannot
        // move.
        return panel == null ? 0 : Math.max(0, panel.getMeasuredHeight() - panelHeight);
    }

    private int getPanelTop(float offset) {
        // Offset 0.5 with the numbers above gives 821 - 410 = 411; the cast truncates the product.
        return getCollapsedTop() - (int) (offset * getSlideRange());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // The layout always takes the full sizes it is offered, whatever the spec modes.
        setMeasuredDimension(width, height);
        int innerWidth = width - getPaddingLeft() - getPaddingRight();
        int innerHeight = height - getPaddingTop() - getPaddingBottom();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            LayoutParams lp = child.getLayoutParams();
            // The content ends where the collapsed panel begins; the panel may fill the layout.
            int childHeight = i == 0 ? innerHeight - panelHeight : innerHeight;
            int heightSpec;
            // WRAP_CONTENT may use up to the available height, MATCH_PARENT gets exactly that
            // height, and a fixed height is used as given.
            if (lp.height == LayoutParams.WRAP_CONTENT) {
                heightSpec = MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.AT_MOST);
            } else if (lp.height == LayoutParams.MATCH_PARENT) {
                heightSpec = MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.EXACTLY);
            } else {
                heightSpec = MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY);
            }
            int widthSpec = getChildMeasureSpec(MeasureSpec.makeMeasureSpec(innerWidth, MeasureSpec.EXACTLY), 0, lp.width);
            child.measure(widthSpec, heightSpec);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // slideOffset is applied again here, so a layout pass keeps the panel where drags and
        // slides moved it.
        int left = getPaddingLeft();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int top = i == 0 ? getPaddingTop() : getPanelTop(slideOffset);
            child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
        }
    }

    /**
     * Moves the panel to offset and tells the listener.
     */
    private void applyOffset(float offset) {
        // Clamped to 0..1, so a drag past either end stops there.
        slideOffset = Math.max(0f, Math.min(1f, offset));
        View panel = getPanel();
        if (panel != null) {
            // Moves the panel by the difference to its target top, without a new layout pass.
            panel.offsetTopAndBottom(getPanelTop(slideOffset) - panel.getTop());
            invalidate();
            if (panelSlideListener != null) {
                panelSlideListener.onPanelSlide(panel, slideOffset);
            }
        }
    }

    /**
     * The panel came to rest: its state follows from where it is.
     */
    private void settle() {
        View panel = getPanel();
        // An offset of 1 means expanded; anything less is snapped to 0 and counts as collapsed.
        if (slideOffset >= 1f) {
            panelState = PanelState.EXPANDED;
            if (panelSlideListener != null) {
                panelSlideListener.onPanelSlide(panel, 1f);
                panelSlideListener.onPanelExpanded(panel);
            }
        } else {
            slideOffset = 0f;
            panelState = PanelState.COLLAPSED;
            if (panelSlideListener != null) {
                panelSlideListener.onPanelSlide(panel, 0f);
                panelSlideListener.onPanelCollapsed(panel);
            }
        }
    }

    private void slideTo(final float target) {
        // A running slide is stopped first so two animators never write the offset at once.
        cancelSlide();
        panelState = PanelState.DRAGGING;
        slideAnimator = ValueAnimator.ofFloat(slideOffset, target);
        // Duration is scaled by the distance still to go; see SLIDE_DURATION.
        slideAnimator.setDuration((long) (SLIDE_DURATION * Math.max(0.3f, Math.abs(target - slideOffset))));
        slideAnimator.setInterpolator(new DecelerateInterpolator());
        slideAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                applyOffset((Float) animation.getAnimatedValue());
            }
        });
        slideAnimator.addListener(new AnimatorListenerAdapter() {
            // Cancelling a ValueAnimator also calls onAnimationEnd, so this flag keeps a cancelled
            // slide from settling.
            private boolean cancelled = false;

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (cancelled)
                    return;
                slideAnimator = null;
                // The exact target is stored before settle, since the last animated value may
                // differ slightly.
                slideOffset = target;
                settle();
            }
        });
        slideAnimator.start();
    }

    private void cancelSlide() {
        if (slideAnimator != null) {
            ValueAnimator animator = slideAnimator;
            // The field is cleared before cancel, so it is already null while the cancel callbacks
            // run.
            slideAnimator = null;
            animator.cancel();
        }
    }

    private boolean isOnPanel(float y) {
        View panel = getPanel();
        // Top inclusive, bottom exclusive; x is not checked.
        return panel != null && y >= panel.getTop() && y < panel.getBottom();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!touchEnabled) {
            return false;
        }
        switch (ev.getActionMasked()) {
            // The down is only recorded, never taken, so the panel's children still receive it.
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                downOnPanel = isOnPanel(downY);
                isDragging = false;
                trackVelocity(ev, true);
                break;
            case MotionEvent.ACTION_MOVE:
                trackVelocity(ev, false);
                float dx = ev.getX() - downX;
                float dy = ev.getY() - downY;
                // A vertical move on the panel becomes a drag of the panel; the panel's children
                // keep taps and sideways moves.
                if (downOnPanel && Math.abs(dy) > touchSlop && Math.abs(dy) > Math.abs(dx)) {
                    startDrag(ev);
                    // Returning true takes the rest of the gesture: children get a cancel and
                    // further events go to onTouchEvent.
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                recycleVelocityTracker();
                break;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!touchEnabled) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Nothing on the panel took the touch: the panel itself may be dragged.
                downX = ev.getX();
                downY = ev.getY();
                downOnPanel = isOnPanel(downY);
                isDragging = false;
                trackVelocity(ev, true);
                // Keeping the gesture only when it began on the panel leaves touches on the
                // content alone.
                return downOnPanel;
            case MotionEvent.ACTION_MOVE:
                trackVelocity(ev, false);
                if (!isDragging) {
                    float dy = ev.getY() - downY;
                    // Here only the vertical distance counts, since no child is competing for the
                    // gesture.
                    if (downOnPanel && Math.abs(dy) > touchSlop) {
                        startDrag(ev);
                    } else {
                        return downOnPanel;
                    }
                }
                int range = getSlideRange();
                if (range > 0) {
                    // Upward movement raises the offset: with a range of 821 and a start of 0, a
                    // finger 205 px higher gives 0.25.
                    applyOffset(dragStartOffset + (downY - ev.getY()) / range);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (isDragging) {
                    isDragging = false;
                    float velocity = 0;
                    if (velocityTracker != null) {
                        velocityTracker.computeCurrentVelocity(1000);
                        velocity = velocityTracker.getYVelocity();
                    }
                    float target;
                    // Negative y velocity is upward. A fast fling up expands and a fast fling down
                    // collapses; anything slower goes to the nearer end, 0.5 counting as expanded.
                    if (velocity < -minFlingVelocity) {
                        target = 1f;
                    } else if (velocity > minFlingVelocity) {
                        target = 0f;
                    } else {
                        target = slideOffset >= 0.5f ? 1f : 0f;
                    }
                    slideTo(target);
                }
                recycleVelocityTracker();
                // The up is consumed even without a drag, ending this layout's gesture.
                return true;
        }
        return false;
    }

    private void startDrag(MotionEvent ev) {
        // The finger takes over from wherever a running slide has reached.
        cancelSlide();
        isDragging = true;
        panelState = PanelState.DRAGGING;
        dragStartOffset = slideOffset;
        // The drag counts from here, so the panel does not jump by the slop.
        downY = ev.getY();
        if (getParent() != null) {
            // Stops parents such as a scrolling list from taking the gesture away mid-drag.
            getParent().requestDisallowInterceptTouchEvent(true);
        }
    }

    private void trackVelocity(MotionEvent ev, boolean reset) {
        // One tracker serves each gesture; a down clears the samples of the previous one.
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        } else if (reset) {
            velocityTracker.clear();
        }
        velocityTracker.addMovement(ev);
    }

    private void recycleVelocityTracker() {
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }
}

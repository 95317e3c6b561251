/*
 * Lays the first child behind at the right edge and the second over it, shifted left by
 * dragDistance. A sideways move, taken in onInterceptTouchEvent or onTouchEvent, changes
 * dragDistance through applyDistance; on release the fling velocity or the halfway point picks
 * open or closed, and moveTo animates there or jumps at once. moveTo also records the choice in
 * isOpen and reports it to binderHelper under boundId. With only one child that child is the row
 * and the maximum distance is 0, so it cannot move.
 */
package com.dradato.customviews.swipeLayoutView;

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
 * A list row of two children: the first (e.g. a delete button) lies behind at the right edge,
 * the second (the row itself) on top. Swiping the row to the left reveals the one behind; it
 * then stays open or closes again, whichever is nearer (or where a fling goes). A locked row
 * does not move.
 */
public class SwipeRevealLayout extends ViewGroup {

    /**
     * Converted to pixels per second with the density, the unit of the tracker after
     * computeCurrentVelocity(1000).
     */
    private static final int MIN_FLING_VELOCITY_DP = 300;
    /**
     * Every slide takes this many milliseconds, however far it goes.
     */
    private static final long SLIDE_DURATION = 250;

    private final int touchSlop;
    private final float minFlingVelocity;

    /**
     * While set, both touch methods return false, so the row neither swipes nor keeps touches.
     */
    private boolean lockDrag = false;
    /**
     * The target of the last moveTo, set at once even while the slide still runs; onLayout uses
     * it.
     */
    private boolean isOpen = false;
    /** How far the row is moved to the left, 0 (closed) to the width of the view behind (open). */
    private int dragDistance = 0;

    private ValueAnimator slideAnimator;
    private VelocityTracker velocityTracker;
    private float downX, downY;
    private int dragStartDistance;
    private boolean isDragging = false;

    /** Set by ViewBinderHelper.bind: told when the row opens or closes. */
    ViewBinderHelper binderHelper;
    /**
     * Changes are reported only while both this and binderHelper are set.
     */
    String boundId;

    public SwipeRevealLayout(Context context) {
        this(context, null);
    }

    public SwipeRevealLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        minFlingVelocity = MIN_FLING_VELOCITY_DP * context.getResources().getDisplayMetrics().density;
    }

    public void setLockDrag(boolean lock) {
        lockDrag = lock;
    }

    /**
     * Covers the view behind again, sliding when animated.
     */
    public void close(boolean animated) {
        moveTo(false, animated);
    }

    /**
     * Reveals the view behind, sliding when animated.
     */
    void open(boolean animated) {
        moveTo(true, animated);
    }

    private View getSecondaryView() {
        // The view behind exists only with at least two children.
        return getChildCount() > 1 ? getChildAt(0) : null;
    }

    private View getMainView() {
        // With no children getChildAt returns null, which callers check.
        return getChildCount() > 1 ? getChildAt(1) : getChildAt(0);
    }

    private int getMaxDistance() {
        View secondary = getSecondaryView();
        // A 200 px wide view behind lets the row move up to 200 px to the left.
        return secondary == null ? 0 : secondary.getMeasuredWidth();
    }

    private void moveTo(boolean open, boolean animated) {
        cancelSlide();
        final int target = open ? getMaxDistance() : 0;
        // Slides only when attached, laid out and not already at the target; otherwise it jumps
        // there.
        if (animated && isAttachedToWindow() && getWidth() > 0 && target != dragDistance) {
            slideAnimator = ValueAnimator.ofInt(dragDistance, target);
            slideAnimator.setDuration(SLIDE_DURATION);
            slideAnimator.setInterpolator(new DecelerateInterpolator());
            slideAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    applyDistance((Integer) animation.getAnimatedValue());
                }
            });
            slideAnimator.start();
        } else {
            applyDistance(target);
        }
        // Stored and reported before any slide ends, so a rebinding sees the target state.
        setOpen(open);
    }

    private void setOpen(boolean open) {
        isOpen = open;
        if (binderHelper != null && boundId != null) {
            binderHelper.onStateChanged(boundId, open);
        }
    }

    private void cancelSlide() {
        if (slideAnimator != null) {
            slideAnimator.cancel();
            slideAnimator = null;
        }
    }

    private void applyDistance(int distance) {
        // Clamped to 0..max; dragging right past closed or left past fully open stops there.
        dragDistance = Math.max(0, Math.min(getMaxDistance(), distance));
        View main = getMainView();
        if (main != null) {
            // With no padding, a distance of 120 and the row at left 0, the row moves by -120.
            main.offsetLeftAndRight(getPaddingLeft() - dragDistance - main.getLeft());
            invalidate();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        View main = getMainView();
        View secondary = getSecondaryView();
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int innerWidth = width - getPaddingLeft() - getPaddingRight();
        int height = 0;
        if (main != null) {
            // The row sets the height; the view behind is as tall as the row.
            main.measure(MeasureSpec.makeMeasureSpec(innerWidth, MeasureSpec.EXACTLY),
                    getChildMeasureSpec(heightMeasureSpec, getPaddingTop() + getPaddingBottom(), main.getLayoutParams().height));
            height = main.getMeasuredHeight();
        }
        if (secondary != null) {
            // The width follows the view's own layout params within the inner width; the height is
            // exactly the row's.
            secondary.measure(getChildMeasureSpec(MeasureSpec.makeMeasureSpec(innerWidth, MeasureSpec.EXACTLY), 0,
                    secondary.getLayoutParams().width),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
        // resolveSize fits the row's height plus padding into the parent's constraint.
        setMeasuredDimension(width, resolveSize(height + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int top = getPaddingTop();
        int right = r - l - getPaddingRight();
        View secondary = getSecondaryView();
        if (secondary != null) {
            // The view behind is aligned to the right inner edge, where the moved row uncovers it.
            secondary.layout(right - secondary.getMeasuredWidth(), top, right, top + secondary.getMeasuredHeight());
        }
        // An open row at rest is set fully open, so it stays open after a size change; otherwise
        // the current distance is kept, clamped to the new maximum.
        dragDistance = isOpen && slideAnimator == null && !isDragging ? getMaxDistance() : Math.min(dragDistance, getMaxDistance());
        View main = getMainView();
        if (main != null) {
            int left = getPaddingLeft() - dragDistance;
            main.layout(left, top, left + main.getMeasuredWidth(), top + main.getMeasuredHeight());
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (lockDrag) {
            return false;
        }
        switch (ev.getActionMasked()) {
            // The down is only recorded, never taken, so taps reach the row's views.
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                isDragging = false;
                trackVelocity(ev, true);
                break;
            case MotionEvent.ACTION_MOVE:
                trackVelocity(ev, false);
                float dx = ev.getX() - downX;
                float dy = ev.getY() - downY;
                // A sideways move becomes a swipe of the row; taps stay with the row's views.
                if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy)) {
                    startDrag(ev);
                    // Returning true takes the rest of the gesture from the children.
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
        if (lockDrag) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                isDragging = false;
                trackVelocity(ev, true);
                // A down that no child took is kept so the following moves arrive here.
                return true;
            case MotionEvent.ACTION_MOVE:
                trackVelocity(ev, false);
                if (!isDragging) {
                    // Only the horizontal distance counts here; no child is competing.
                    if (Math.abs(ev.getX() - downX) > touchSlop) {
                        startDrag(ev);
                    } else {
                        return true;
                    }
                }
                // Leftward movement increases the distance: from 0, a finger 80 px further left
                // gives 80.
                applyDistance(dragStartDistance + (int) (downX - ev.getX()));
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (isDragging) {
                    isDragging = false;
                    float velocity = 0;
                    if (velocityTracker != null) {
                        velocityTracker.computeCurrentVelocity(1000);
                        velocity = velocityTracker.getXVelocity();
                    }
                    boolean open;
                    // Negative x velocity is leftward. A fast fling left opens and a fast fling
                    // right closes; otherwise half the maximum decides: with 200, 101 opens and
                    // 100 closes.
                    if (velocity < -minFlingVelocity) {
                        open = true;
                    } else if (velocity > minFlingVelocity) {
                        open = false;
                    } else {
                        open = dragDistance > getMaxDistance() / 2;
                    }
                    moveTo(open, true);
                }
                recycleVelocityTracker();
                // The up is consumed even without a swipe.
                return true;
        }
        return false;
    }

    private void startDrag(MotionEvent ev) {
        // The finger takes over from wherever a running slide has reached.
        cancelSlide();
        isDragging = true;
        dragStartDistance = dragDistance;
        // The swipe counts from here, so the row does not jump by the slop.
        downX = ev.getX();
        // The list must not scroll while the row is swiped.
        if (getParent() != null) {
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

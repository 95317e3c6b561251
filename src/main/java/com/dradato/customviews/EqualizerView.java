package com.dradato.customviews;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

/**
 * Three bars that move up and down while a track plays (animateBars) and stand still at
 * different heights when it is paused (stopBars), as on the playing row of a playlist.
 */
public class EqualizerView extends View {

    /**
     * Must equal the length of STOPPED_HEIGHTS, PHASES and SPEEDS.
     */
    private static final int BARS = 3;
    private static final long CYCLE_DURATION = 1200;
    /** Heights (parts of the view's height) of the still bars. */
    private static final float[] STOPPED_HEIGHTS = {0.35f, 0.7f, 0.5f};
    /** Each bar's phase shift, so the moving bars don't rise together. */
    private static final float[] PHASES = {0f, 0.37f, 0.71f};
    /** How many times each bar rises and falls per cycle. */
    private static final int[] SPEEDS = {3, 2, 4};

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float[] heights = new float[BARS];
    private boolean animating = false;
    private ValueAnimator animator;

    public EqualizerView(Context context) {
        this(context, null);
    }

    public EqualizerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.WHITE);
        System.arraycopy(STOPPED_HEIGHTS, 0, heights, 0, BARS);
    }

    public void setForegroundColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    /**
     * Starts the bars moving (if they are not already) and returns this view.
     */
    public EqualizerView animateBars() {
        // Set even while detached, so that onAttachedToWindow starts the bars later.
        animating = true;
        // The null check keeps a second call from starting a second animator.
        if (animator == null && isAttachedToWindow()) {
            startAnimator();
        }
        return this;
    }

    /**
     * Stops the bars at their still heights and returns this view.
     */
    public EqualizerView stopBars() {
        animating = false;
        stopAnimator();
        // Copied after the cancel, so no late update can overwrite the still heights.
        System.arraycopy(STOPPED_HEIGHTS, 0, heights, 0, BARS);
        invalidate();
        return this;
    }

    private void startAnimator() {
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(CYCLE_DURATION);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float fraction = (Float) animation.getAnimatedValue();
                for (int i = 0; i < BARS; i++) {
                    // Whole-number speeds make every bar end a cycle where it began, so the repeat
                    // shows no jump. For example, at fraction 0.25 bar 1 is at 2π × (0.25 × 2 +
                    // 0.37) = 2π × 0.87.
                    double angle = 2 * Math.PI * (fraction * SPEEDS[i] + PHASES[i]);
                    // Between a fifth of the height and the full height.
                    heights[i] = 0.2f + 0.8f * (float) (0.5 + 0.5 * Math.sin(angle));
                }
                invalidate();
            }
        });
        animator.start();
    }

    private void stopAnimator() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A recycled row view comes back moving if it was left moving.
        if (animating && animator == null) {
            startAnimator();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the animation while detached but keeps the animating flag, so that reattaching
        // starts it again.
        stopAnimator();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        if (width <= 0 || height <= 0)
            return;
        // Bars and gaps of equal width: bar, gap, bar, gap, bar.
        float barWidth = width / (2 * BARS - 1);
        float bottom = getPaddingTop() + height;
        for (int i = 0; i < BARS; i++) {
            // With a width of 50, barWidth is 10 and the bars start at 0, 20 and 40.
            float left = getPaddingLeft() + i * 2 * barWidth;
            canvas.drawRect(left, bottom - heights[i] * height, left + barWidth, bottom, paint);
        }
    }
}

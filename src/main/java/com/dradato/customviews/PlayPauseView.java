package com.dradato.customviews;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

/**
 * The player's play/pause button: a play triangle while paused that turns into two pause bars
 * when playing (animated), or a turning arc while the player is busy (loading).
 */
public class PlayPauseView extends View {

    /**
     * Durations are in milliseconds.
     */
    private static final long MORPH_DURATION = 200;
    private static final long SPIN_DURATION = 900;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final RectF arcBounds = new RectF();

    private boolean isPlay = false;
    private boolean isLoading = false;
    /** 0 shows the play triangle, 1 the pause bars. */
    private float progress = 0f;
    /** Start angle of the loading arc. */
    private float spinAngle = 0f;

    private ValueAnimator morphAnimator;
    private ValueAnimator spinAnimator;

    public PlayPauseView(Context context) {
        this(context, null);
    }

    public PlayPauseView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL);
    }

    /**
     * Shows the pause bars (the player plays); listener, when given, hears the end of the change.
     */
    public void Play(Animator.AnimatorListener listener) {
        // Set at once, so isPlay() already gives the new state while the icon is still changing.
        isPlay = true;
        // Removes the busy arc; onDraw shows only the arc while it is on.
        stopLoading();
        animateTo(1f, listener);
    }

    /**
     * Shows the play triangle (the player is paused).
     */
    public void Pause() {
        isPlay = false;
        stopLoading();
        animateTo(0f, null);
    }

    public boolean isPlay() {
        return isPlay;
    }

    /**
     * Shows the busy arc instead of the icon, or the icon again.
     */
    public void loading(boolean loading) {
        if (loading) {
            // Without this guard, a second call would start another spinner and lose the reference
            // to the first.
            if (isLoading)
                return;
            isLoading = true;
            spinAnimator = ValueAnimator.ofFloat(0f, 360f);
            spinAnimator.setDuration(SPIN_DURATION);
            spinAnimator.setRepeatCount(ValueAnimator.INFINITE);
            spinAnimator.setInterpolator(new LinearInterpolator());
            spinAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    spinAngle = (Float) animation.getAnimatedValue();
                    invalidate();
                }
            });
            spinAnimator.start();
        } else {
            stopLoading();
        }
        invalidate();
    }

    public void setBtnColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    private void stopLoading() {
        isLoading = false;
        if (spinAnimator != null) {
            spinAnimator.cancel();
            spinAnimator = null;
        }
        invalidate();
    }

    private void animateTo(float target, Animator.AnimatorListener listener) {
        // The new change starts from the current progress, so reversing mid-change is smooth.
        // Cancelling also makes the old animator call its listeners' onAnimationEnd.
        if (morphAnimator != null) {
            morphAnimator.cancel();
        }
        morphAnimator = ValueAnimator.ofFloat(progress, target);
        morphAnimator.setDuration(MORPH_DURATION);
        morphAnimator.setInterpolator(new DecelerateInterpolator());
        morphAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                progress = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        if (listener != null) {
            morphAnimator.addListener(listener);
        }
        morphAnimator.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        // A running spinner would keep the view alive after its screen is gone.
        if (spinAnimator != null) {
            spinAnimator.cancel();
            spinAnimator = null;
            isLoading = false;
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        float size = Math.min(width, height);
        if (size <= 0)
            return;
        float cx = getPaddingLeft() + width / 2f;
        float cy = getPaddingTop() + height / 2f;

        if (isLoading) {
            // Example: with a size of 120, the stroke is 10 and the radius 50, so the ring's outer
            // edge is 55 from the centre. The arc covers 270° and leaves a 90° gap.
            float stroke = size / 12f;
            float radius = size / 2f - stroke;
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(stroke);
            arcBounds.set(cx - radius, cy - radius, cx + radius, cy + radius);
            canvas.drawArc(arcBounds, spinAngle, 270f, false, paint);
            // The paint is shared, so it goes back to FILL for the icon.
            paint.setStyle(Paint.Style.FILL);
            return;
        }

        // The icon fills half the view. Each half of the play triangle (left and right of its
        // middle) morphs into one pause bar.
        float iconSize = size / 2f;
        // Example with iconSize 60: barWidth is 20 and half is 30. At progress 0 the left part
        // runs (0,0) → (30,15) → (30,45) → (0,60), and the right part has its tip at (60,30).
        float left = cx - iconSize / 2f;
        float top = cy - iconSize / 2f;
        float bottom = cy + iconSize / 2f;
        float barWidth = iconSize / 3f;
        float half = iconSize / 2f;

        // Left part: from the triangle's left half to the left bar.
        float leftTopRightY = lerp(top + iconSize / 4f, top, progress);
        float leftBottomRightY = lerp(bottom - iconSize / 4f, bottom, progress);
        float leftRightX = lerp(left + half, left + barWidth, progress);
        path.reset();
        path.moveTo(left, top);
        path.lineTo(leftRightX, leftTopRightY);
        path.lineTo(leftRightX, leftBottomRightY);
        path.lineTo(left, bottom);
        path.close();

        // Right part: from the triangle's tip half to the right bar.
        float rightLeftX = lerp(left + half, left + iconSize - barWidth, progress);
        float rightRightX = left + iconSize;
        path.moveTo(rightLeftX, lerp(top + iconSize / 4f, top, progress));
        path.lineTo(rightRightX, lerp(cy, top, progress));
        path.lineTo(rightRightX, lerp(cy, bottom, progress));
        path.lineTo(rightLeftX, lerp(bottom - iconSize / 4f, bottom, progress));
        path.close();

        canvas.drawPath(path, paint);
    }

    /**
     * A fraction of 0 gives from and 1 gives to. DecelerateInterpolator keeps progress between 0
     * and 1.
     */
    private static float lerp(float from, float to, float fraction) {
        return from + (to - from) * fraction;
    }
}

package com.dradato.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;

/**
 * A round progress ring drawn in code. While downloading (the default type) an arc in the ring
 * colour grows clockwise from the top over a full track circle, with the percentage in the
 * middle. In install mode (type 3) a quarter arc spins round the track until the view is removed
 * or its animation cleared.
 */
public class LoaderView extends View {

    /**
     * Only PROGRESS_TYPE_INSTALL is tested. Every other value draws the download ring.
     */
    public static final int PROGRESS_TYPE_DOWNLOAD = 1;
    public static final int PROGRESS_TYPE_INSTALL = 3;

    private static final long SPIN_DURATION = 1000;

    private int strokeWidth;
    private int diameter;
    private int progress = 0;
    private int currProgressType = PROGRESS_TYPE_DOWNLOAD;

    private Paint progressPaint;
    private Paint trackPaint;
    private Paint textPaint;
    private RectF ringBounds = new RectF();

    /**
     * @param strokeWidth width of the ring in pixels
     * @param diameter    diameter of the ring in pixels; the view is diameter + strokeWidth square
     * @param progressColor colour of the progress arc
     * @param trackColor  colour of the full circle under the arc
     * @param textColor   colour of the percentage text
     */
    public LoaderView(Context context, int strokeWidth, int diameter, int progressColor, int trackColor, int textColor) {
        super(context);
        this.strokeWidth = strokeWidth;
        this.diameter = diameter;

        progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(strokeWidth);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        progressPaint.setColor(progressColor);

        trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(strokeWidth);
        trackPaint.setColor(trackColor);

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(textColor);
        textPaint.setTextAlign(Paint.Align.CENTER);
        // The text is a quarter of the diameter, so a diameter of 200 gives 50px text.
        textPaint.setTextSize(diameter / 4f);
    }

    /**
     * Sets the downloaded percentage, 0 to 100.
     */
    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    /**
     * PROGRESS_TYPE_INSTALL (3) starts the spinning install ring; any other type shows the
     * download progress again.
     */
    public void setCurrProgressType(int type) {
        currProgressType = type;
        if (type == PROGRESS_TYPE_INSTALL) {
            // Pivots at 0.5 of the view's own size spin the view around its centre, so the quarter
            // arc circles the ring.
            RotateAnimation spin = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);
            spin.setDuration(SPIN_DURATION);
            // It repeats until clearAnimation is called or the view is removed.
            spin.setRepeatCount(Animation.INFINITE);
            spin.setInterpolator(new LinearInterpolator());
            startAnimation(spin);
        } else {
            clearAnimation();
        }
        // The drawing depends on the type, so a redraw is needed even when only the type changed.
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The stroke sticks out by half its width on each side. A diameter of 100 with a stroke of
        // 10 gives 110. resolveSize still respects the parent's limits.
        int size = diameter + strokeWidth;
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The stroke is centred on the oval, so the bounds are inset by half the stroke to keep
        // its outer edge inside the view. A size of 110 with a stroke of 10 gives an oval from 5
        // to 105.
        float half = strokeWidth / 2f;
        // Using the smaller side keeps the ring round and centred if the view is given a
        // non-square size.
        float size = Math.min(getWidth(), getHeight());
        float left = (getWidth() - size) / 2f;
        float top = (getHeight() - size) / 2f;
        ringBounds.set(left + half, top + half, left + size - half, top + size - half);

        // The track is drawn first so the arc lies on top of it.
        canvas.drawOval(ringBounds, trackPaint);
        if (currProgressType == PROGRESS_TYPE_INSTALL) {
            // -90 degrees is twelve o'clock, and canvas angles run clockwise.
            canvas.drawArc(ringBounds, -90, 90, false, progressPaint);
        } else {
            // For example, 25 percent sweeps 90 degrees.
            canvas.drawArc(ringBounds, -90, 360 * progress / 100f, false, progressPaint);
            // ascent is negative, so this moves the baseline down by half the text height and
            // centres the text vertically.
            float textY = getHeight() / 2f - (textPaint.descent() + textPaint.ascent()) / 2f;
            canvas.drawText(progress + "%", getWidth() / 2f, textY, textPaint);
        }
    }
}

package com.dradato.customviews.horizontalwheelview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A wheel seen from its edge, turned by dragging sideways: its marks move with the finger, closer
 * together towards the sides as on a real wheel. The angle is kept between MIN_DEGREES and
 * MAX_DEGREES. Only turns by the user are reported to the listener, not setDegreesAngle.
 */
public class HorizontalWheelView extends View {

    /**
     * The player maps 36 degrees to a 0.1x step of playback speed, 0 degrees being 1x: the wheel
     * turns from 0.5x (-180) to 2x (360).
     */
    private static final double MIN_DEGREES = -180;
    /**
     * Counted from 0 degrees, so long marks fall at 0, 36, -36 and so on, one per 0.1x speed step.
     */
    private static final double MAX_DEGREES = 360;
    /** A mark every 9 degrees, a long one every 36. */
    private static final double MARK_STEP_DEGREES = 9;
    private static final int LONG_MARK_EVERY = 4;

    public interface Listener {
        /**
         * Receives radians, while the public getter and setter use degrees. It is only called
         * after a drag really changed the angle, so holding the wheel at a limit sends no repeats.
         */
        void onRotationChanged(double radians);
    }

    private final Paint markPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint cursorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Listener listener;
    private double radians = 0;
    /**
     * X of the previous event of the drag: each move turns the wheel by the step since the last
     * event, not since the finger went down.
     */
    private float lastX;

    public HorizontalWheelView(Context context) {
        this(context, null);
    }

    public HorizontalWheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        // Grey shows on the dark player panel and on the light settings screen alike.
        markPaint.setColor(Color.parseColor("#FF9E9E9E"));
        markPaint.setStrokeWidth(1.5f * density);
        cursorPaint.setColor(Color.parseColor("#FFFFC107"));
        cursorPaint.setStrokeWidth(3 * density);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public double getDegreesAngle() {
        return Math.toDegrees(radians);
    }

    public void setDegreesAngle(double degrees) {
        // Clamped like a drag, but the listener is not told.
        radians = Math.toRadians(clamp(degrees));
        invalidate();
    }

    private static double clamp(double degrees) {
        return Math.max(MIN_DEGREES, Math.min(MAX_DEGREES, degrees));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled wheel refuses the touch, so it goes to the views around it.
        if (!isEnabled())
            return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                // The wheel keeps the drag from the sliding panel or list around it.
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getX() - lastX;
                lastX = event.getX();
                // Half the full width, padding included. For example, width 400 gives radius 200,
                // and a 20 px drag to the left turns the wheel by 0.1 radians, about 5.7 degrees.
                float radius = getWidth() / 2f;
                // A zero width would divide by zero.
                if (radius > 0 && dx != 0) {
                    // A point at the front of a wheel of this radius moves by radius * angle;
                    // dragging to the left turns the angle up, like a ruler moving under a cursor.
                    double degrees = clamp(Math.toDegrees(radians - dx / radius));
                    double newRadians = Math.toRadians(degrees);
                    // At a limit the clamp gives back the same angle, so there is no redraw and no
                    // listener call.
                    if (newRadians != radians) {
                        radians = newRadians;
                        invalidate();
                        if (listener != null) {
                            listener.onRotationChanged(radians);
                        }
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (getParent() != null) {
                    // Lets the parent intercept again for the next gesture.
                    getParent().requestDisallowInterceptTouchEvent(false);
                }
                return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        if (width <= 0 || height <= 0)
            return;
        float cx = getPaddingLeft() + width / 2f;
        float cy = getPaddingTop() + height / 2f;
        float radius = width / 2f;

        // The front half of the wheel shows: marks whose angle from the front is within 90
        // degrees, at x = centre + radius * sin(angle), fading towards the sides.
        double degrees = getDegreesAngle();
        // First mark at or after the left edge. For example, at 50 degrees: ceil(-40 / 9) = -4, so
        // marks run from -36 up to 135, the last one not past 140.
        double first = Math.ceil((degrees - 90) / MARK_STEP_DEGREES) * MARK_STEP_DEGREES;
        for (double mark = first; mark <= degrees + 90; mark += MARK_STEP_DEGREES) {
            double fromFront = Math.toRadians(mark - degrees);
            float x = cx + radius * (float) Math.sin(fromFront);
            // Java's % of a negative index is negative or 0, so testing for 0 also finds the long
            // marks below 0 degrees.
            boolean isLong = Math.round(mark / MARK_STEP_DEGREES) % LONG_MARK_EVERY == 0;
            // Marks beyond the range are still drawn, but faint (60 of 255) so the wheel's ends
            // can be seen.
            boolean outside = mark < MIN_DEGREES || mark > MAX_DEGREES;
            float markHeight = height * (isLong ? 0.7f : 0.4f);
            // cos is 1 at the front and 0 at the sides, so marks fade to nothing at the edges.
            markPaint.setAlpha((int) ((outside ? 60 : 255) * Math.cos(fromFront)));
            canvas.drawLine(x, cy - markHeight / 2f, x, cy + markHeight / 2f, markPaint);
        }
        canvas.drawLine(cx, getPaddingTop(), cx, getPaddingTop() + height, cursorPaint);
    }
}

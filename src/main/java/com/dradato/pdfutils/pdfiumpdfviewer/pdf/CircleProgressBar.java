/*
 * Draws a round progress indicator entirely in onDraw from six fields, using one shared Paint
 * whose style and colour are set before each shape. Every setter stores its value and calls
 * invalidate(), so the next frame shows the change. The circle fits the smaller side of the view,
 * shrunk by half the stroke width.
 */
package com.dradato.pdfutils.pdfiumpdfviewer.pdf;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A round progress view: a filled circle, a ring in the "pre-progress" colour, an arc for the
 * value (0-100, clockwise from the top) in the progress colour and the value as "n%" in the middle.
 */
public class CircleProgressBar extends View {

    /**
     * Not clamped. The arc sweeps value × 3.6 degrees, so 50 draws a half ring, and values above
     * 100 wrap past a full circle.
     */
    private int value;
    private int textColor = Color.BLACK;
    /**
     * Stroke width in pixels, set to 4 dp by the constructor.
     */
    private int progressWidth;
    private int progressColor = Color.BLUE;
    private int circleBackground = Color.WHITE;
    private int preProgressColor = Color.LTGRAY;

    /**
     * Reused on every draw instead of being allocated in onDraw. Each shape sets the style and
     * colour it needs first.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcBounds = new RectF();

    public CircleProgressBar(Context context) {
        this(context, null);
    }

    public CircleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        progressWidth = dp2px(4);
    }

    public void setValue(int value) {
        this.value = value;
        invalidate();
    }

    public void setTextColor(int color) {
        textColor = color;
        invalidate();
    }

    public void setProdressWidth(int width) {
        progressWidth = width;
        invalidate();
    }

    public void setProgress(int color) {
        progressColor = color;
        invalidate();
    }

    public void setCircleBackgroud(int color) {
        circleBackground = color;
        invalidate();
    }

    public void setPreProgress(int color) {
        preProgressColor = color;
        invalidate();
    }

    /**
     * Rounds to the nearest pixel: at density 2.0, 4 dp gives 8 px, and at density 1.5, 3 dp gives
     * 4.5, which rounds to 5 px.
     */
    public int dp2px(int dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float centerX = getWidth() / 2f;
        float centerY = getHeight() / 2f;
        // Subtracts half the stroke so the ring stays inside the view. A 100×80 view with an 8 px
        // stroke gives 40 − 4 = 36.
        float radius = Math.min(getWidth(), getHeight()) / 2f - progressWidth / 2f;
        // A view too small for the stroke draws nothing.
        if (radius <= 0)
            return;

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(circleBackground);
        canvas.drawCircle(centerX, centerY, radius, paint);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(progressWidth);
        paint.setColor(preProgressColor);
        canvas.drawCircle(centerX, centerY, radius, paint);

        paint.setColor(progressColor);
        arcBounds.set(centerX - radius, centerY - radius, centerX + radius, centerY + radius);
        // An angle of −90 starts the arc at twelve o'clock. With value 25 it sweeps 90 degrees, to
        // three o'clock.
        canvas.drawArc(arcBounds, -90, value * 360f / 100, false, paint);

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(textColor);
        paint.setTextSize(radius / 2);
        paint.setTextAlign(Paint.Align.CENTER);
        // The ascent is negative and the descent positive, so subtracting half their sum moves the
        // baseline to centre the text vertically.
        canvas.drawText(value + "%", centerX, centerY - (paint.descent() + paint.ascent()) / 2, paint);
    }
}

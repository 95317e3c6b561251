/*
 * The view holds a full-size bitmap, fits it to its own size and keeps two rectangles in view
 * coordinates: where the picture is drawn and the square frame. showCropView places this view in a
 * new dialog with Cancel and OK buttons. Drags move the frame, clamped to the picture, and OK maps
 * the frame back to bitmap pixels and cuts that square out before closing.
 */
package com.dradato.customviews;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dradato.baselibrary.BookShelfTheme;

/**
 * Shows a picked picture in a full-screen dialog with a square crop frame that the user drags
 * over it. OK cuts the framed square out of the picture; Cancel closes the dialog.
 */
public class ImageCropView extends View {

    /**
     * Source for both drawing and cropping; it must not be null, since its width and height are
     * read on every size change.
     */
    private final Bitmap bitmap;
    /** Where the picture is drawn, fitted into the view. */
    private final RectF imageRect = new RectF();
    /** The crop frame, in view coordinates, always inside imageRect. */
    private final RectF cropRect = new RectF();
    private final Paint shadePaint = new Paint();
    private final Paint framePaint = new Paint();
    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    /**
     * Finger position at the previous event; each move shifts the frame by the difference from it.
     */
    private float lastTouchX, lastTouchY;
    private Dialog dialog;
    private Bitmap croppedBitmap;

    public ImageCropView(Context context, Bitmap bitmap) {
        super(context);
        this.bitmap = bitmap;
        setBackgroundColor(Color.BLACK);
        // Alpha 150 of 255 darkens the picture outside the frame to roughly 60 percent black.
        shadePaint.setColor(Color.argb(150, 0, 0, 0));
        framePaint.setColor(Color.WHITE);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(2 * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Opens the crop dialog.
     */
    public void showCropView() {
        Context context = getContext();
        float density = context.getResources().getDisplayMetrics().density;
        int padding = (int) (12 * density);

        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.BLACK);
        // Height 0 with weight 1 gives this view all the height the button row leaves over.
        root.addView(this, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        LinearLayout buttonRow = new LinearLayout(context);
        buttonRow.setOrientation(LinearLayout.HORIZONTAL);
        buttonRow.setGravity(Gravity.END);
        TextView btnCancel = getButton(context, android.R.string.cancel, padding);
        btnCancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        TextView btnOk = getButton(context, android.R.string.ok, padding);
        btnOk.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cropping runs before dismissal, while imageRect and cropRect still hold the
                // on-screen layout.
                croppedBitmap = cropBitmap();
                dialog.dismiss();
            }
        });
        buttonRow.addView(btnCancel);
        buttonRow.addView(btnOk);
        root.addView(buttonRow);

        dialog.setContentView(root);
        // Resizing the window after setting the content makes the dialog cover the whole screen.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        dialog.show();
    }

    /**
     * Shared style for both buttons; the side padding is twice the vertical one.
     */
    private TextView getButton(Context context, int labelRes, int padding) {
        TextView button = new TextView(context);
        button.setText(labelRes);
        button.setTextColor(BookShelfTheme.BOOKSHELF_THEME_COLOUR);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        button.setPadding(2 * padding, padding, 2 * padding, padding);
        return button;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Fit the picture into the view, centred, keeping its aspect ratio.
        float scale = Math.min((float) w / bitmap.getWidth(), (float) h / bitmap.getHeight());
        float drawnWidth = bitmap.getWidth() * scale;
        float drawnHeight = bitmap.getHeight() * scale;
        imageRect.set((w - drawnWidth) / 2, (h - drawnHeight) / 2, (w + drawnWidth) / 2, (h + drawnHeight) / 2);
        // The frame starts as the largest square in the middle of the picture.
        float side = Math.min(drawnWidth, drawnHeight);
        // Continuing the example, side is 540 and the frame is (270, 530, 810, 1070). Any earlier
        // drag is lost whenever the size changes.
        cropRect.set(imageRect.centerX() - side / 2, imageRect.centerY() - side / 2,
                imageRect.centerX() + side / 2, imageRect.centerY() + side / 2);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A null source rectangle draws the whole bitmap, scaled into imageRect.
        canvas.drawBitmap(bitmap, null, imageRect, bitmapPaint);
        // Shade the picture outside the frame.
        canvas.drawRect(imageRect.left, imageRect.top, imageRect.right, cropRect.top, shadePaint);
        // The top and bottom bands span the picture's full width. The side bands span only the
        // frame's height, so no area is shaded twice and the shade stays even.
        canvas.drawRect(imageRect.left, cropRect.bottom, imageRect.right, imageRect.bottom, shadePaint);
        canvas.drawRect(imageRect.left, cropRect.top, cropRect.left, cropRect.bottom, shadePaint);
        canvas.drawRect(cropRect.right, cropRect.top, imageRect.right, cropRect.bottom, shadePaint);
        canvas.drawRect(cropRect, framePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            // Returning true on the first touch makes the view receive the following move events.
            case MotionEvent.ACTION_DOWN:
                lastTouchX = event.getX();
                lastTouchY = event.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                // Move the frame with the finger, keeping it inside the picture.
                float dx = event.getX() - lastTouchX;
                float dy = event.getY() - lastTouchY;
                // The shift is clamped to the room left between frame and picture edges. If the
                // frame is 10px from the left edge and the finger moves 30px left, dx becomes -10.
                dx = Math.max(imageRect.left - cropRect.left, Math.min(imageRect.right - cropRect.right, dx));
                dy = Math.max(imageRect.top - cropRect.top, Math.min(imageRect.bottom - cropRect.bottom, dy));
                cropRect.offset(dx, dy);
                // The raw finger position is stored even when the shift was clamped, so a move
                // back the other way moves the frame at once.
                lastTouchX = event.getX();
                lastTouchY = event.getY();
                invalidate();
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    /**
     * Cuts the part of the picture under the frame out of the full-size bitmap.
     */
    private Bitmap cropBitmap() {
        // Bitmap pixels per view pixel. In the example: 2000 / 1080 ≈ 1.852, side = round(540 ×
        // 1.852) = 1000, x = round(270 × 1.852) = 500, y = 0.
        float scale = bitmap.getWidth() / imageRect.width();
        // Capping side and clamping x and y keep the square inside the bitmap despite rounding, as
        // Bitmap.createBitmap requires.
        int side = Math.min(Math.round(cropRect.width() * scale), Math.min(bitmap.getWidth(), bitmap.getHeight()));
        int x = Math.max(0, Math.min(bitmap.getWidth() - side, Math.round((cropRect.left - imageRect.left) * scale)));
        int y = Math.max(0, Math.min(bitmap.getHeight() - side, Math.round((cropRect.top - imageRect.top) * scale)));
        return Bitmap.createBitmap(bitmap, x, y, side, side);
    }
}

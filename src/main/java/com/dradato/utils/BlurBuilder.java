package com.dradato.utils;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Makes the blurred backgrounds behind the title details and the audio player: the image is
 * scaled down, which also softens it and keeps the blur cheap, and then blurred.
 */
public class BlurBuilder {

    /**
     * A 1000x600 image becomes 400x240 before blurring.
     */
    private static final float BITMAP_SCALE = 0.4f;
    private static final int BLUR_RADIUS = 8;

    /**
     * Returns a new, smaller blurred bitmap; the given one is left as it is.
     */
    public static Bitmap blur(Context context, Bitmap image) {
        // A minimum of 1 keeps tiny images from scaling to a width or height of 0.
        int width = Math.max(1, Math.round(image.getWidth() * BITMAP_SCALE));
        int height = Math.max(1, Math.round(image.getHeight() * BITMAP_SCALE));

        Bitmap inputBitmap = Bitmap.createScaledBitmap(image, width, height, false);
        Bitmap outputBitmap = BlurBitmap.fastblur(inputBitmap, BLUR_RADIUS, context);
        // createScaledBitmap can return the image itself when the size is unchanged, and the
        // caller's bitmap must not be recycled. fastblur has already copied the input.
        if (inputBitmap != image) {
            inputBitmap.recycle();
        }
        return outputBitmap;
    }
}

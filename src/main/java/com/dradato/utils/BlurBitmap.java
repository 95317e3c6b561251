package com.dradato.utils;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Blurs a bitmap in Java over its pixels: a box blur of the given radius, run twice across and
 * twice down, which comes close to a Gaussian blur. Edge pixels are repeated past the borders.
 */
public class BlurBitmap {

    private static final int PASSES = 2;

    /**
     * Returns a blurred copy; the given bitmap is left as it is. A null bitmap gives null, and a
     * radius below 1 an unblurred copy.
     */
    public static Bitmap fastblur(Bitmap sentBitmap, int radius, Context context) {
        if (sentBitmap == null) {
            return null;
        }
        // The work is done on a copy so the source stays untouched. ARGB_8888 makes every pixel
        // one packed int for getPixels and setPixels.
        Bitmap bitmap = sentBitmap.copy(Bitmap.Config.ARGB_8888, true);
        if (radius < 1) {
            return bitmap;
        }

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        int[] temp = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

        // Each pass blurs the rows from pixels into temp, then the columns from temp back into
        // pixels, so the result always ends in pixels.
        for (int pass = 0; pass < PASSES; pass++) {
            for (int y = 0; y < height; y++) {
                blurLine(pixels, temp, y * width, 1, width, radius);
            }
            for (int x = 0; x < width; x++) {
                // A column starts at index x and steps one row, which is width ints.
                blurLine(temp, pixels, x, width, height, radius);
            }
        }

        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    /**
     * Averages each pixel of one row or column (length pixels from start, step apart) with the
     * radius pixels on either side, channel by channel, keeping a running sum of the window.
     */
    private static void blurLine(int[] src, int[] dst, int start, int step, int length, int radius) {
        // For example, a radius of 8 gives a window of 17 pixels.
        int window = radius * 2 + 1;
        int sumA = 0, sumR = 0, sumG = 0, sumB = 0;
        // The first window repeats the edge pixel. For radius 2 at i = 0 it holds p0, p0, p0, p1,
        // p2.
        for (int i = -radius; i <= radius; i++) {
            int p = src[start + clamp(i, length) * step];
            // The unsigned shift keeps alpha from sign-extending into a negative value.
            sumA += p >>> 24;
            sumR += (p >> 16) & 0xff;
            sumG += (p >> 8) & 0xff;
            sumB += p & 0xff;
        }
        for (int i = 0; i < length; i++) {
            // Each channel's average is at most 255, so the channels don't overlap when packed.
            dst[start + i * step] = ((sumA / window) << 24) | ((sumR / window) << 16)
                    | ((sumG / window) << 8) | (sumB / window);

            // The window slides by one: the pixel at i - radius leaves and the one at i + radius +
            // 1 enters. The cost per pixel does not depend on the radius.
            int out = src[start + clamp(i - radius, length) * step];
            int in = src[start + clamp(i + radius + 1, length) * step];
            sumA += (in >>> 24) - (out >>> 24);
            sumR += ((in >> 16) & 0xff) - ((out >> 16) & 0xff);
            sumG += ((in >> 8) & 0xff) - ((out >> 8) & 0xff);
            sumB += (in & 0xff) - (out & 0xff);
        }
    }

    private static int clamp(int index, int length) {
        if (index < 0) {
            return 0;
        }
        if (index >= length) {
            return length - 1;
        }
        return index;
    }
}

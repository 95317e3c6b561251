/*
 * Extracts colors from artwork with the AndroidX Palette library into static fields, and decodes
 * image bytes down-sampled to a small display size. getColorsFromBitmap shrinks the bitmap, builds
 * a palette on a background thread, fills the fields from the dominant, vibrant, dark vibrant and
 * dark muted swatches with fallbacks between them, and then on the main thread tells an MG03
 * context to refresh its colors. getBitmap converts a dp target to pixels with calculatePixels and
 * picks a power-of-two sample size with calculateInSampleSize before the real decode.
 */
package com.dradato.components.mediagallery.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.DisplayMetrics;

import androidx.palette.graphics.Palette;

import com.dradato.components.mediagallery.MG03;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class BitmapPalette {

    /**
     * Written by the background task and meant to be read after onPostExecute; until the first
     * success each holds 0.
     */
    public static int dominantRGBColor;
    public static int dominantTitleTextColor;
    public static int dominantBodyTextColor;
    public static int vibrantRGBColor;
    public static int vibrantTitleTextColor;
    public static int vibrantBodyTextColor;
    public static int darkVibrantRGBColor;
    public static int darkVibrantTitleTextColor;
    public static int darkVibrantBodyTextColor;
    public static int darkMutedRGBColor;
    public static int darkMutedTitleTextColor;
    public static int darkMutedBodyTextColor;
    /**
     * The scaled copy the background task reads; a second call replaces it, even while an earlier
     * task is still running.
     */
    public static Bitmap bitmapIcon;

    /**
     * Palette generation is synchronous and runs on the caller's thread, which is why
     * getColorsFromBitmap calls it from doInBackground.
     */
    public static Palette createPaletteSync(Bitmap bitmap) {
        return Palette.from(bitmap).generate();
    }

    public static Palette.Swatch checkDominantSwatch(Palette palette) {
        return palette.getDominantSwatch();

    }

    /**
     * Falls back to the dominant swatch, so it is null only when the dominant one is null.
     */
    public static Palette.Swatch checkVibrantSwatch (Palette palette) {
        Palette.Swatch swatch = palette.getVibrantSwatch();
        if (swatch == null) {
            swatch = checkDominantSwatch(palette);
        }
        return swatch;
    }

    /**
     * The fallback chain is dark vibrant, then vibrant, then dominant.
     */
    public static  Palette.Swatch checkDarkVibrantSwatch (Palette palette) {
        Palette.Swatch swatch = palette.getDarkVibrantSwatch();
        if (swatch == null) {
            swatch = checkVibrantSwatch(palette);
        }
        return swatch;
    }

    /**
     * No fallback, so this can return null; doInBackground then keeps the old dark muted colors.
     */
    public static Palette.Swatch checkDarkMutedSwatch(Palette palette) {
        return palette.getDarkMutedSwatch();
    }

    public static List<Palette.Swatch> checkAllSwatches(Palette palette) {
        return palette.getSwatches();
    }


    /**
     * The target is 30% of the width and is used for both sides, so 1000x600 becomes 300x300 and
     * the aspect ratio is not kept.
     */
    public static void getColorsFromBitmap(final Context context, Bitmap bitmap) {
        int width = (int) (bitmap.getWidth() * 0.3);
        bitmapIcon = Bitmap.createScaledBitmap(bitmap, width, width, false);
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                if (bitmapIcon != null) {
                    Palette palette = createPaletteSync(bitmapIcon);
                    Palette.Swatch dominantSwatch = checkDominantSwatch(palette);
                    Palette.Swatch vibrantSwatch = checkVibrantSwatch(palette);
                    Palette.Swatch darkVibrantSwatch = checkDarkVibrantSwatch(palette);
                    Palette.Swatch darkMutedSwatch = checkDarkMutedSwatch(palette);


                    // An image with no swatches has no dominant one, and the vibrant and dark
                    // vibrant ones fall back to it; the colors then keep their old values, as the
                    // dark muted ones do when that swatch is absent.
                    if (dominantSwatch == null) {
                        return null;
                    }
                    dominantRGBColor = dominantSwatch.getRgb();
                    dominantTitleTextColor = dominantSwatch.getTitleTextColor();
                    dominantBodyTextColor = dominantSwatch.getBodyTextColor();
                    vibrantRGBColor = vibrantSwatch.getRgb();
                    vibrantTitleTextColor = vibrantSwatch.getTitleTextColor();
                    vibrantBodyTextColor = vibrantSwatch.getBodyTextColor();
                    darkVibrantRGBColor = darkVibrantSwatch.getRgb();
                    darkVibrantTitleTextColor = darkVibrantSwatch.getTitleTextColor();
                    darkVibrantBodyTextColor = darkVibrantSwatch.getBodyTextColor();
                    if (darkMutedSwatch != null) {
                        darkMutedRGBColor = darkMutedSwatch.getRgb();
                        darkMutedTitleTextColor = darkMutedSwatch.getTitleTextColor();
                        darkMutedBodyTextColor = darkMutedSwatch.getBodyTextColor();
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // Dispatches on the context's simple class name, so only a context whose class is
                // named MG03 gets the refresh callback.
                String className = context.getClass().getSimpleName();
                switch (className){
                    case "MG03": ((MG03)context).updateUIColors(); break;


                }

            }
        }.execute();

    }


    /**
     * Reads in chunks of at most 512 KB until the array is full or read returns -1; a
     * 1,200,000-byte file is read as 524288, 524288 and 151424 bytes. A short read throws, and the
     * length is cast to int.
     */
    public static byte[] getBytesFromFile(File file) throws IOException  {
        InputStream is = new FileInputStream(file);
        int len = (int) file.length();
        byte[] bytes = new byte[len];
        int offset = 0;
        int count = 0;
        int buffSize = 1024 * 512;
        while (offset < bytes.length && (count = is.read(bytes, offset, Math.min(bytes.length - offset, buffSize))) >= 0)
            offset += count;

        if (offset < bytes.length) {
            throw new IOException("Could not completely read file " + file.getName());
        }
        is.close();
        return bytes;
    }

    public static Bitmap getBitmap(Context context, byte[] imageData,boolean isAlbumArt) {
        // 10 dp is used for album art and 35 dp otherwise, as both the width and the height
        // target.
        int pixels = calculatePixels(isAlbumArt?10:35,context);
        BitmapFactory.Options options =  new BitmapFactory.Options();
        // The bounds are decoded first, so the sample size is taken from the image's size.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(imageData, 0, imageData.length, options);
        options.inSampleSize = calculateInSampleSize(options,pixels,pixels);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeByteArray(imageData, 0, imageData.length,options);
    }

    /**
     * Converts dp to pixels against the 160 dpi baseline with integer truncation; 10 dp at 480 dpi
     * gives 30 px.
     */
    public static int calculatePixels(int dp,Context context)
    {
        Resources r = context.getResources();
        int density = r.getDisplayMetrics().densityDpi;

        // The multiplication runs first, so at 240 dpi 35 dp gives 52 px.
        return dp * density / DisplayMetrics.DENSITY_DEFAULT;
    }

    /**
     * For a 1000x800 image with a 52 px target, the halves are 500x400 and the size doubles to 2,
     * 4 and 8; at 8, 400/8 = 50 is no longer above 52, so 8 is returned and the decode is about
     * 125x100.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;

        // An image already within the target on both sides keeps a sample size of 1.
        if (height > reqHeight || width > reqWidth) {

            int halfHeight = height / 2;
            int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) > reqHeight
                    && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }


}

/*
 * Loads local images into ImageViews through GlideLib and keeps a PNG file cache keyed by URL. The
 * view setters share one flow: a path starting with '#' is parsed as a colour and painted as the
 * view background; otherwise it is resolved with FileUtils.getSDCardPathOf and handed to a new
 * GlideLib with a width cap, and on load failure GlideLib's default bitmap goes into the view. The
 * bundle-taking setters store that cap in the instance field maxWidth, and later calls reuse it.
 * The static helpers decode and resize bitmaps synchronously, write cache files through a temp
 * file, and look them up by the same encoded file name.
 */
package com.dradato.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.target.Target;
import com.dradato.baselibrary.GlobalProperties;
import com.dradato.baselibrary.PapyrusConst;
import com.dradato.utils.FileUtils;
import com.dradato.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class GlideUtils {

    /**
     * Bundle key whose positive int value the setters copy into maxWidth before building a
     * GlideLib.
     */
    public static final String IMG_MAXWIDTH = "maxWidth";
    public static final String IMG_CHECKSUM = "checkSum";
    /**
     * Width cap shared by every setter on this instance; it stays -1 until a bundle carries a
     * positive maxWidth, and is never reset afterwards. For example, setHeaderImage with maxWidth
     * 720 followed by setBackgroundImage with a null bundle still passes 720 to GlideLib.
     */
    int maxWidth = -1;

    /**
     * Heap size in bytes from Runtime.totalMemory(), refreshed after each getBitmap call.
     */
    public static long TOTAL_MEMORY = 0 ;
    /**
     * Shows the header shadow image, or hides the view when the header shadow is disabled.
     *
     * @param activity
     * @param ivHeaderShadow
     */
    public void setheadershadowImg(final Context activity, final ImageView ivHeaderShadow) {
        if (!GlobalProperties.getInstane().doShowHeaderShadow()) {
            ivHeaderShadow.setVisibility(View.GONE);
            return;
        }
        String imagePath = FileUtils.getSDCardPathOf(GlobalProperties.getInstane().getShadowImagePath());
        final File baseImageFile = new File(imagePath);
        final GlideLib glideLib = new GlideLib(activity, baseImageFile, 0, null);
        // Made visible again before loading, because an earlier call made while the shadow was
        // disabled may have set the view to GONE.
        ivHeaderShadow.setVisibility(View.VISIBLE);
        glideLib.loadImageInto(ivHeaderShadow, new GlideListener() {
            @Override
            public void onLoadingStarted() {

            }

            @Override
            public void onLoadingFailed(GlideException exception, Object model, Target target, boolean isFirstResource, ImageView imageView) {
                // On failure the view gets GlideLib's default bitmap instead of staying empty.
                glideLib.getDefaultBitmap(ivHeaderShadow);
            }

            @Override
            public void onLoadingComplete(Bitmap bitmap, int width , int height) {

            }
        });
    }

    public void setHomeScreenHeader(final Context activity, String headerImage , final ImageView ivBG, Bundle bundle) {
        // A missing or non-positive maxWidth leaves the cap from earlier calls unchanged.
        if(bundle != null && bundle.getInt(IMG_MAXWIDTH) > 0 ) {
            maxWidth = bundle.getInt(IMG_MAXWIDTH);
        }
        // headerImage must be non-null here, and a '#' value must be a colour Color.parseColor
        // accepts, otherwise it throws IllegalArgumentException.
        if (headerImage.startsWith("#")) {
            ivBG.setBackgroundColor(Color.parseColor(headerImage));
            return;
        }

        String imagePath = FileUtils.getSDCardPathOf(headerImage);
        final File baseImageFile = new File(imagePath);
        final GlideLib glideLib = new GlideLib(activity, baseImageFile, maxWidth, bundle);
        glideLib.loadImageInto(ivBG, new GlideListener() {
            @Override
            public void onLoadingStarted() {

            }

            @Override
            public void onLoadingFailed(GlideException exception, Object model, Target target, boolean isFirstResource, ImageView imageView) {
                glideLib.getDefaultBitmap(ivBG);
            }

            @Override
            public void onLoadingComplete(Bitmap bitmap, int width , int height) {

            }
        });
    }

    /**
     * Always returns null; the image reaches ivBG only through GlideLib.loadImageInto.
     */
    public Bitmap setBackgroundImage(final Context activity, String bgImagePath, final ImageView ivBG, Bundle bundle) {

        if(bundle != null && bundle.getInt(IMG_MAXWIDTH) > 0 ) {
            maxWidth = bundle.getInt(IMG_MAXWIDTH);
        }

        // The bundle is read before this guard, so maxWidth can change even when the method
        // returns early.
        if (activity == null || bgImagePath == null || ivBG == null) return null;
        if (bgImagePath.startsWith("#")) {
            ivBG.setBackgroundColor(Color.parseColor(bgImagePath));
            return  null;
        }

        String imagePath = FileUtils.getSDCardPathOf(bgImagePath);
        final File baseImageFile = new File(imagePath);
        final GlideLib glideLib = new GlideLib(activity, baseImageFile, maxWidth, bundle);
        glideLib.loadImageInto(ivBG, new GlideListener() {
            @Override
            public void onLoadingStarted() {

            }

            @Override
            public void onLoadingFailed(GlideException exception, Object model, Target target, boolean isFirstResource, ImageView imageView) {
                glideLib.getDefaultBitmap(ivBG);
            }

            @Override
            public void onLoadingComplete(Bitmap bitmap, int width , int height) {

            }
        });
        return null;
    }

    /**
     * Sets the header image, or a solid background colour when the path is a colour code.
     *
     * @param activity
     * @param bgImagePath
     * @param ivBG
     */
    public void setHeaderImage(final Context activity, String bgImagePath, final ImageView ivBG, Bundle bundle) {
        if(bundle != null && bundle.getInt(IMG_MAXWIDTH) > 0 ) {
            maxWidth = bundle.getInt(IMG_MAXWIDTH);
        }
        if (activity == null || bgImagePath == null || ivBG == null || activity == null) return;
        if (bgImagePath.startsWith("#")) {
            ivBG.setBackgroundColor(Color.parseColor(bgImagePath));
            return;
        }

        String imagePath = FileUtils.getSDCardPathOf(bgImagePath);
        final File baseImageFile = new File(imagePath);
        final GlideLib glideLib = new GlideLib(activity, baseImageFile, maxWidth, bundle);
        glideLib.loadImageInto(ivBG, new GlideListener() {
            @Override
            public void onLoadingStarted() {

            }

            @Override
            public void onLoadingFailed(GlideException exception, Object model, Target target, boolean isFirstResource, ImageView imageView) {
                glideLib.getDefaultBitmap(ivBG);
            }

            @Override
            public void onLoadingComplete(Bitmap bitmap, int width , int height) {

            }
        });
    }

    /**
     * Uses the screen width as the cap and ignores maxWidth; there is no null guard, so
     * bgImagePath and ivBG must be non-null.
     */
    public void setHomeScreenBG(final Context activity, String bgImagePath, final ImageView ivBG) {
        if (bgImagePath.startsWith("#")) {
            ivBG.setBackgroundColor(Color.parseColor(bgImagePath));
            return;
        }
        final String imagePath = FileUtils.getSDCardPathOf(bgImagePath);
        final File baseImageFile = new File(imagePath);

        final GlideLib glideLib = new GlideLib(activity,baseImageFile,PapyrusConst.SCREEN_WIDTH, null);
        glideLib.loadImageInto(ivBG, new GlideListener() {
            @Override
            public void onLoadingStarted() {

            }

            @Override
            public void onLoadingFailed(GlideException exception, Object model, Target target, boolean isFirstResource, ImageView imageView) {
                glideLib.getDefaultBitmap(ivBG);
            }

            @Override
            public void onLoadingComplete(Bitmap bitmap, int width , int height) {

            }
        });
    }

    /**
     * Decodes the image synchronously and resizes it to the screen width; maxWidthNeeded and
     * bundle do not affect the result.
     */
    public static Bitmap getBitmap(final Context context, String imagePath, boolean maxWidthNeeded, Bundle bundle){

        String mediaPath = null;
        // A path that already exists on disk is used as is; otherwise it is treated as relative
        // and resolved through FileUtils.
        if(new File(imagePath).exists()){
            mediaPath = imagePath;
        }
        else {
            mediaPath = FileUtils.getSDCardPathOf(imagePath);
        }
        Bitmap bitmap = null;
        if(mediaPath != null){
            bitmap = BitmapFactory.decodeFile(mediaPath);
        }
        else {
            // Only reached if FileUtils returns null, in which case the raw path is decoded
            // instead.
            bitmap = BitmapFactory.decodeFile(imagePath);
        }
        if(bitmap != null){
            try {
                GlideLib glideLib = new GlideLib(context);
                // If resizing throws IOException, the assignment never happens and the full-size
                // decoded bitmap is returned; a failed decode returns null.
                bitmap = glideLib.getResizedBitmap(bitmap, PapyrusConst.SCREEN_WIDTH, imagePath);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

                Utils.setMemoryDetails();
                // Records the heap currently allocated, not the maximum the runtime may grow to.
                TOTAL_MEMORY = Runtime.getRuntime().totalMemory();
                return bitmap;
    }


    public static boolean isImageCached(String imgUrl, String type) {
        if (imgUrl == null) {
            return false;
        }
        boolean isAvailable = false;
        try {
            isAvailable = new File(PapyrusConst.CACHE_IMAGE_DIR + File.separator + URLEncoder.encode(imgUrl, "UTF-8") + type + ".png").exists();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return isAvailable;
    }

    /**
     * Same naming as isImageCached, but looks in the app base folder.
     */
    public static boolean isImageCachedInBaseFolder(String imgUrl, String type) {
        if (imgUrl == null) {
            return false;
        }
        boolean isAvailable = false;
        try {
            isAvailable = new File(PapyrusConst.APP_BASE_PATH + File.separator + URLEncoder.encode(imgUrl, "UTF-8") + type + ".png").exists();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return isAvailable;
    }

    /**
     * Returns the local cache path if the file exists, otherwise the original URL, so callers can
     * pass the result straight to a loader. imgUrl must be non-null here.
     */
    public static String getCachedUrlIfExists(String imgUrl, String type) {
        String cachedFileUrl = null;
        try {
            cachedFileUrl = PapyrusConst.CACHE_IMAGE_DIR + File.separator + URLEncoder.encode(imgUrl, "UTF-8") + type + ".png";
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        if (new File(cachedFileUrl).exists()) {
            return cachedFileUrl;
        }
        return imgUrl;
    }

    /**
     * Same lookup as getCachedUrlIfExists, but in the app base folder.
     */
    public static String getCachedUrlIfExistsFromBase(String imgUrl, String type) {
        String cachedFileUrl = null;
        try {
            cachedFileUrl = PapyrusConst.APP_BASE_PATH + File.separator + URLEncoder.encode(imgUrl, "UTF-8") + type + ".png";
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        if (new File(cachedFileUrl).exists()) {
            return cachedFileUrl;
        }
        return imgUrl;
    }

    /**
     * Writes the bitmap as a lossless PNG under the name the lookup methods expect; failures are
     * only logged, so callers get no signal.
     */
    public static void cacheImage(final Bitmap bitmap, final String key, final String suffix) {
                ByteArrayOutputStream bytes = null;
                FileOutputStream fo = null;
                try {
                    final String finalFilePath = PapyrusConst.CACHE_IMAGE_DIR + File.separator + URLEncoder.encode(key, "UTF-8") + suffix + ".png";
                    final File finalFile = new File(finalFilePath);

                    // The temp file sits next to the final file, so the rename below stays within
                    // one directory.
                    final String tempFilePath = finalFile.getAbsolutePath() + "_temp";
                    final File tempFile = new File(tempFilePath);
                    // Skip when a temp file is already being written or there is nothing to cache.
                    if (tempFile.exists() || bitmap == null) {
                        return;
                    }
                    bytes = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, bytes);
                    tempFile.createNewFile();
                    fo = new FileOutputStream(tempFile);
                    // The whole PNG is built in memory first and then written in one call.
                    fo.write(bytes.toByteArray());
                    // Move the temp file into its final place.
                    tempFile.renameTo(finalFile);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Streams are flushed and closed whether or not the write succeeded; a close
                    // failure is logged and swallowed.
                    try {
                        if (fo != null) {
                            fo.flush();
                            fo.close();
                        }
                        if (bytes != null) {
                            bytes.flush();
                            bytes.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
    }
}

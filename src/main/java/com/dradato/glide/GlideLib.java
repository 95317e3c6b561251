package com.dradato.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.signature.ObjectKey;
import com.dradato.baselibrary.PapyrusConst;
import com.dradato.utils.Utils;

import java.io.File;
import java.io.IOException;

/**
 * The app's image loader: loads a local file, a local path or an http(s) URL into an ImageView
 * through Glide and reports to a GlideListener.
 * Image extras (the bundle given to the constructor, or Utils.getBundleImageExtra() when none is
 * given) may hold GlideUtils.IMG_MAXWIDTH, a positive width limit that replaces the constructor's,
 * and "Color", a colour code shown while the image loads.
 */
public class GlideLib {

    /**
     * Key of the placeholder colour in the image extras. Color.parseColor throws
     * IllegalArgumentException for a string it does not know, such as "" or "blue-ish", while the
     * request is built.
     */
    private static final String IMG_PLACEHOLDER_COLOR = "Color";

    private Context mContext;
    /** A File or a String (URL or absolute path). */
    private Object imageModel;
    /** The origin URL, tried when the CDN URL fails. Null when there is no CDN URL. */
    private String fallbackUrl;
    /**
     * A null or empty checksum adds no signature, so the cache entry is keyed by the model alone.
     */
    private String checksum;
    /** Widest decoded image in pixels; 0 or less decodes the image at its own size. */
    private int maxWidth;
    /**
     * When null, Utils.getBundleImageExtra() is read again for each request, including the
     * fallback one.
     */
    private Bundle extras;
    /**
     * Also applies to the fallback load, which is built by the same buildRequest.
     */
    private boolean isCacheDisabled = false;
    private ProgressBar progressBar;

    public GlideLib(Context context) {
        this.mContext = context;
    }

    public GlideLib(Context context, File image, int maxWidth, Bundle extras) {
        this.mContext = context;
        this.imageModel = image;
        this.maxWidth = maxWidth;
        this.extras = extras;
    }

    /**
     * A cover image: the CDN URL is loaded when there is one, and the title image URL only if the
     * CDN load fails. The checksum keys the cache, so a changed cover is fetched again.
     */
    public GlideLib(Context context, String titleImage, String cdnTitleImage, String checksum) {
        this.mContext = context;
        // An empty CDN string counts as none. fallbackUrl then stays null, so a failure goes
        // straight to the listener.
        if (cdnTitleImage != null && !cdnTitleImage.equals("")) {
            this.imageModel = cdnTitleImage;
            this.fallbackUrl = titleImage;
        } else {
            this.imageModel = titleImage;
        }
        this.checksum = checksum;
    }

    /**
     * Only the model changes. A fallback URL and checksum set by the constructor stay and still
     * apply.
     */
    public void setTitleImgUrl(String titleImgUrl) {
        this.imageModel = titleImgUrl;
    }

    /**
     * The bar is shown while a load runs and hidden when it ends, either way.
     */
    public void setProgressBar(ProgressBar progressBar) {
        this.progressBar = progressBar;
    }

    /**
     * Skips Glide's memory and disk caches, so a file replaced on disk under the same name is
     * read again.
     */
    public void disableCache(boolean disable) {
        this.isCacheDisabled = disable;
    }

    /**
     * Starts loading the image into the view. Must be called on the main thread. The listener
     * may be null.
     */
    public void loadImageInto(ImageView imageView, GlideListener listener) {
        if (listener != null) {
            listener.onLoadingStarted();
        }
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
        // Only one fallback is ever tried: the fallback load is started with a null fallback of
        // its own.
        startLoad(imageModel, fallbackUrl, imageView, listener);
    }

    /**
     * Each load gets its own LoadReporter, which holds the fallback for that load only.
     */
    private void startLoad(Object model, String fallbackModel, ImageView imageView, GlideListener listener) {
        buildRequest(model).listener(new LoadReporter(imageView, listener, fallbackModel)).into(imageView);
    }

    private RequestBuilder<Bitmap> buildRequest(Object model) {
        // asBitmap, so listeners get a Bitmap whose width and height are the decoded size.
        RequestBuilder<Bitmap> request = Glide.with(mContext).asBitmap().load(model);
        Bundle imageExtras = (extras != null) ? extras : Utils.getBundleImageExtra();
        int widthLimit = maxWidth;
        // getInt gives 0 for a missing key, so the constructor's width stays. For example, extras
        // 600 with constructor 1080 gives 600; extras 0 keeps 1080.
        if (imageExtras != null && imageExtras.getInt(GlideUtils.IMG_MAXWIDTH) > 0) {
            widthLimit = imageExtras.getInt(GlideUtils.IMG_MAXWIDTH);
        }
        // For example, a 1200x800 image with limit 600 decodes at about 600x400, and a 400x300
        // image stays 400x300.
        if (widthLimit > 0) {
            // Scales down to the width limit, keeping the aspect ratio; never scales up.
            request = request.override(widthLimit, Target.SIZE_ORIGINAL)
                    .downsample(DownsampleStrategy.CENTER_INSIDE);
        } else {
            // Decoded at its own size: listeners size their views from the loaded image.
            request = request.override(Target.SIZE_ORIGINAL);
        }
        if (imageExtras != null && imageExtras.getString(IMG_PLACEHOLDER_COLOR) != null) {
            request = request.placeholder(new ColorDrawable(Color.parseColor(imageExtras.getString(IMG_PLACEHOLDER_COLOR))));
        }
        // A new checksum for the same URL misses the cached copy, so the changed image is fetched.
        if (checksum != null && !checksum.equals("")) {
            request = request.signature(new ObjectKey(checksum));
        }
        if (isCacheDisabled) {
            request = request.skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE);
        }
        return request;
    }

    /**
     * Puts PapyrusConst.DEFAULT_IMAGE into the view as a bitmap and returns that bitmap, or
     * returns null and leaves the view alone when no default image has been set.
     */
    public Bitmap getDefaultBitmap(ImageView imageView) {
        Drawable drawable = PapyrusConst.DEFAULT_IMAGE;
        if (drawable == null) {
            return null;
        }
        Bitmap bitmap;
        if (drawable instanceof BitmapDrawable) {
            // This is the drawable's own bitmap, shared with PapyrusConst.DEFAULT_IMAGE. Callers
            // must not recycle or change it.
            bitmap = ((BitmapDrawable) drawable).getBitmap();
        } else {
            // getIntrinsicWidth/Height return -1 for drawables without a size, such as a
            // ColorDrawable. The 1 keeps createBitmap from getting a size below 1.
            int width = Math.max(1, drawable.getIntrinsicWidth());
            int height = Math.max(1, drawable.getIntrinsicHeight());
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, width, height);
            drawable.draw(canvas);
        }
        imageView.setImageBitmap(bitmap);
        return bitmap;
    }

    /**
     * Returns the bitmap turned upright by the EXIF orientation of the file at path and scaled,
     * keeping its aspect ratio, to the given width.
     *
     * @throws IOException when the file's EXIF data can't be read (e.g. no file at path)
     */
    public Bitmap getResizedBitmap(Bitmap bitmap, int width, String path) throws IOException {
        ExifInterface exif = new ExifInterface(path);
        // A missing tag reads as normal. Only the three rotate values turn the bitmap; any other
        // orientation, mirrored ones included, leaves it as decoded.
        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        int rotation = 0;
        if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
            rotation = 90;
        } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
            rotation = 180;
        } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
            rotation = 270;
        }
        // After a quarter turn the bitmap's height becomes its width.
        int uprightWidth = (rotation == 90 || rotation == 270) ? bitmap.getHeight() : bitmap.getWidth();
        // For example, a 4000x3000 bitmap tagged ROTATE_90, asked for width 1000: uprightWidth
        // 3000, scale 0.333, result about 1000x1333.
        float scale = (float) width / uprightWidth;
        Matrix matrix = new Matrix();
        matrix.postRotate(rotation);
        matrix.postScale(scale, scale);
        // createBitmap offsets the rotated result so it starts at 0,0. The true turns on bilinear
        // filtering for the scaling.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Passes Glide's outcome to the GlideListener and hides the progress bar. A failed load that
     * has a fallback reports nothing and starts the fallback load instead.
     */
    private class LoadReporter implements RequestListener<Bitmap> {

        private final ImageView imageView;
        private final GlideListener listener;
        private final String fallbackModel;

        LoadReporter(ImageView imageView, GlideListener listener, String fallbackModel) {
            this.imageView = imageView;
            this.listener = listener;
            this.fallbackModel = fallbackModel;
        }

        @Override
        public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
            if (fallbackModel != null) {
                // Glide can't start a load from its own callback, so the fallback starts next on
                // the main thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        startLoad(fallbackModel, null, imageView, listener);
                    }
                });
                // Returning true keeps Glide from passing the failure to the view's target. The
                // progress bar stays up and the listener hears nothing until the fallback ends.
                return true;
            }
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
            if (listener == null) {
                // With no listener, false lets Glide's target handle the failure as usual.
                return false;
            }
            // Held to tell afterwards whether the listener changed the view's image.
            Drawable shown = imageView.getDrawable();
            listener.onLoadingFailed(e, model, target, isFirstResource, imageView);
            // When the listener put its own image into the view, Glide must not clear it.
            return imageView.getDrawable() != shown;
        }

        @Override
        public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
            if (listener != null) {
                listener.onLoadingComplete(resource, resource.getWidth(), resource.getHeight());
            }
            // false lets Glide put the bitmap into the view after the listener has run.
            return false;
        }
    }
}

package com.dradato.glide;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.target.Target;

/**
 * Callbacks of a GlideLib load. All of them run on the main thread.
 */
public interface GlideListener {

    /**
     * Called by loadImageInto before the request starts.
     */
    void onLoadingStarted();

    /**
     * Called when the image (and its fallback, if any) could not be loaded. A listener that puts
     * its own image into imageView here keeps it; otherwise the view is left empty.
     */
    void onLoadingFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource, ImageView imageView);

    /**
     * Called with the decoded bitmap and its size in pixels, just before it is shown in the view.
     */
    void onLoadingComplete(Bitmap bitmap, int width, int height);
}

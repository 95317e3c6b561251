package com.dradato.components.commoncomponents.webbrowser;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ImageView;

import com.dradato.glide.GlideLib;
import com.dradato.utils.FileUtils;

import java.util.HashMap;

/**
 * A picture on its own screen, started by name (PapyrusConst.IMAGE_ZOOM_CLASS) for a
 * dradato://onClick/zoom link, with the link's query as "hashMapExtra" in the "BundleExtra" bundle:
 * "src" names the picture, a file of the current book (e.g. src=Media/chapter1.png) or an http(s) URL.
 */
public class ImageZoom extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing bundle, a query map without "src", or no query at all closes the screen before
        // any view is set.
        Bundle bundle = getIntent().getBundleExtra("BundleExtra");
        HashMap<?, ?> query = bundle == null ? null : (HashMap<?, ?>) bundle.getSerializable("hashMapExtra");
        Object src = query == null ? null : query.get("src");
        if (src == null) {
            finish();
            return;
        }
        ImageView image = new ImageView(this);
        // FIT_CENTER keeps the whole picture visible at its own aspect ratio.
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        setContentView(image);
        // Any src beginning with "http" is loaded as given; every other value is taken as a path
        // inside the current book.
        String path = src.toString().startsWith("http") ? src.toString() : FileUtils.getSDCardPathOf(src.toString());
        new GlideLib(this, path, null, null).loadImageInto(image, null);
    }
}

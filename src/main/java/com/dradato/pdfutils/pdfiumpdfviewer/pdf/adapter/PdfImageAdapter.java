package com.dradato.pdfutils.pdfiumpdfviewer.pdf.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import com.dradato.pdfutils.pdfiumpdfviewer.PDFActivity;
import com.dradato.pdfutils.pdfiumpdfviewer.pdf.PDFManager;

/**
 * The PDF's pages for PDFActivity's ViewPager: each page is drawn at the screen's width into an
 * ImageView, and a tap on it calls the ToggleListener (which shows or hides the bars).
 */
public class PdfImageAdapter extends PagerAdapter {

    private Context mContext;
    private PDFManager pdfManager;
    private PDFActivity.ToggleListener toggleListener;

    public PdfImageAdapter(Context context, PDFManager pdfManager, PDFActivity.ToggleListener toggleListener) {
        mContext = context;
        this.pdfManager = pdfManager;
        this.toggleListener = toggleListener;
    }

    @Override
    public int getCount() {
        return pdfManager.pageCount();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Each page object is the ImageView itself, as instantiateItem returns it.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView ivPage = new ImageView(mContext);
        ivPage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Rendered on the calling thread when the pager asks for the page. A null from renderPage
        // leaves the page blank.
        ivPage.setImageBitmap(pdfManager.renderPage(position, mContext.getResources().getDisplayMetrics().widthPixels));
        ivPage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Called without a null check, so the adapter needs a non-null ToggleListener.
                toggleListener.onToggle();
            }
        });
        container.addView(ivPage);
        return ivPage;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        ImageView ivPage = (ImageView) object;
        container.removeView(ivPage);
        // The page bitmaps are large, so each is freed as soon as its page leaves the pager.
        Drawable drawable = ivPage.getDrawable();
        // Cleared before recycling, so the view never draws a recycled bitmap.
        ivPage.setImageDrawable(null);
        // A page whose render failed has no drawable and is skipped.
        if (drawable instanceof BitmapDrawable) {
            Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
            if (bitmap != null)
                bitmap.recycle();
        }
    }
}

package com.dradato.pdfutils.pdfiumpdfviewer.pdf;

import android.content.Context;
import android.graphics.Bitmap;

import com.dradato.utils.Utils;
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.rendering.PDFRenderer;

import java.io.File;
import java.io.IOException;

/**
 * One open PDF file and its page renderer (PdfBox-Android). Built with PDFManager.Builder, which
 * opens the file at once: build() returns null when it can't be opened, after the error listener
 * was told. recycle() closes the file.
 */
public class PDFManager {

    private static final String TAG = "PDFManager";

    private PDDocument document;
    private PDFRenderer renderer;

    private PDFManager(PDDocument document) {
        this.document = document;
        // The renderer reads from this document, so it can't be used once recycle() has closed it.
        renderer = new PDFRenderer(document);
    }

    public int pageCount() {
        return document.getNumberOfPages();
    }

    /**
     * Draws the zero-based page into a bitmap of the given width, keeping the page's proportions;
     * null when the page can't be drawn.
     */
    public Bitmap renderPage(int index, int width) {
        // index must be from 0 to pageCount() - 1.
        PDPage page = document.getPage(index);
        PDRectangle box = page.getCropBox();
        // At 90 or 270 degrees the page shows on its side, so its shown width is the box's height.
        float pageWidth = page.getRotation() % 180 == 0 ? box.getWidth() : box.getHeight();
        try {
            // A scale of 1 draws one pixel per PDF point. For example, a 612x792 page at rotation
            // 0 and width 1080 has scale 1.765, giving about 1080x1398.
            return renderer.renderImage(index, width / pageWidth);
        } catch (IOException e) {
            Utils.Loge(TAG, "page " + index + " could not be drawn: " + e);
            return null;
        }
    }

    /**
     * After this, renderPage and pageCount must not be called.
     */
    public void recycle() {
        try {
            document.close();
        } catch (IOException e) {
            Utils.Loge(TAG, "close failed: " + e);
        }
    }

    public interface OnOpenErrorListener {
        void onError(Throwable t);
    }

    public interface OnOpenSuccessListener {
        void onSuccess();
    }

    public static class Builder {

        private Context context;
        private File file;
        private OnOpenErrorListener onOpenErrorListener;
        private OnOpenSuccessListener onOpenSuccessListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder pdfFromFile(File file) {
            this.file = file;
            return this;
        }

        public Builder setOnOpenErrorListener(OnOpenErrorListener listener) {
            onOpenErrorListener = listener;
            return this;
        }

        public Builder setOnOpenSuccessListener(OnOpenSuccessListener listener) {
            onOpenSuccessListener = listener;
            return this;
        }

        /**
         * Opens the file on the calling thread. Either listener runs before build() returns, and
         * the success listener runs before the manager exists.
         */
        public PDFManager build() {
            // PdfBox-Android reads its fonts and glyph lists from the app's assets.
            PDFBoxResourceLoader.init(context);
            PDDocument document;
            try {
                document = PDDocument.load(file);
            } catch (IOException e) {
                Utils.Loge(TAG, "could not open " + file + ": " + e);
                if (onOpenErrorListener != null)
                    onOpenErrorListener.onError(e);
                return null;
            }
            if (onOpenSuccessListener != null)
                onOpenSuccessListener.onSuccess();
            return new PDFManager(document);
        }
    }
}

/*
 * Feeds a ViewPager with banner pages built from a list of string maps, one map per page.
 * instantiateItem inflates a frame holding a background and a foreground image. It adds a
 * newdimension query to each image URL, using a height taken from the banner type or from the
 * image's processparams, and loads both images through GlideLib with this adapter as listener;
 * with no background image the frame is filled with the map's Background colour instead. A tap
 * routes the page's PromotionUrl: app-scheme links open a book detail, a book, a title list or go
 * to CustomWebClient, and http(s) links open an external browser. Both AsyncTask inner classes
 * share the one progress dialog through showLoader and hideLoader.
 */
package com.dradato.bookshelf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.target.Target;
import com.dradato.baselibrary.BookShelfTheme;
import com.dradato.baselibrary.PapyrusBaseLibraryActivity;
import com.dradato.baselibrary.PapyrusConst;
import com.dradato.bookshelfparser.TitleObject;
import com.dradato.glide.GlideLib;
import com.dradato.glide.GlideListener;
import com.dradato.mmrbookshelf.R;
import com.dradato.utils.CustomWebClient;
import com.dradato.utils.DisplayUtils;
import com.dradato.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;

public class BannerPagerAdapter extends PagerAdapter implements GlideListener {

    private final String TAG = BannerPagerAdapter.class.getSimpleName();

    // Declare Variable
    private Context mContext;
    private LayoutInflater inflator;
    /**
     * One map per page; getCount returns its size and positions index straight into it, so it must
     * not be null.
     */
    private ArrayList<HashMap<String, String>> arrBooks;
    /**
     * Book metadata keyed by book id, handed to the detail view; may be null, and then the detail
     * view gets no TitleObject.
     */
    private HashMap<String, TitleObject> mapTitles = null;
    /**
     * Created lazily by showLoader and reused by every async task this adapter starts.
     */
    private ProgressDialog pdDialog = null;
    /**
     * Null or empty means image heights come from each URL's processparams; "divider" and
     * "fulllengthbanner" (any case) use fixed heights instead.
     */
    private String bannerType = null;

    public BannerPagerAdapter(Context context, ArrayList<HashMap<String, String>> arrBooks,
            HashMap<String, TitleObject> mapTitles) {
        this.mContext = context;
        this.arrBooks = arrBooks;
        this.mapTitles = mapTitles;
        inflator = ((LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE));
    }

    public BannerPagerAdapter(Context context, ArrayList<HashMap<String, String>> arrBooks,
            HashMap<String, TitleObject> mapTitles, String bannerType) {
        this.mContext = context;
        this.arrBooks = arrBooks;
        this.mapTitles = mapTitles;
        inflator = ((LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        this.bannerType = bannerType;
    }

    /**
     * Swaps in the caller's list reference as given, then has the pager refresh its pages.
     */
    public void notifyDataSetChanged(ArrayList<HashMap<String, String>> arrBooks) {
        this.arrBooks = arrBooks;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return arrBooks.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the inflated view itself as the page key, so an identity check
        // is enough.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {

        // Inflated without a parent and added to the container by hand at the end; destroyItem
        // removes that same view.
        final FrameLayout itemView = (FrameLayout) inflator.inflate(R.layout.banner_item_view,
                null);
        ImageView ivBackGround = (ImageView) itemView.findViewById(R.id.ivBackGround);
        ImageView ivForeGround = (ImageView) itemView.findViewById(R.id.ivForeGround);
        ProgressBar progress = (ProgressBar) itemView.findViewById(R.id.progressBar);

        HashMap<String, String> hMapBanner = arrBooks.get(position);
        
        // Missing image keys become empty strings so the equals checks below cannot throw; a
        // missing Background stays null and is passed to Utils.validateColor.
        String bgImage = (hMapBanner.get("BackgroundImage") != null) ? hMapBanner
                .get("BackgroundImage") : "";

        String foreGroundImage = (hMapBanner.get("ForegroundImage") != null) ? 
                hMapBanner .get("ForegroundImage") : "";
        
        String bannerBgColor = (hMapBanner.containsKey("Background")) ?
                hMapBanner.get("Background") : null;

        
        int resBannerBgHeight = 0;
        int resBannerFgHeight = 0;
        
        // A -1 height means the URL already carries scaleimage and is left as is; a height of 0 is
        // still appended, giving newdimension=0X followed by the screen width.
        if (!bgImage.equals("")) {
            resBannerBgHeight = getImageHeight(bgImage);
            if (resBannerBgHeight != -1) {
                Utils.Logd("bannerImage", "bannerImage_bgImage_before :" + bgImage);
                bgImage = getBannerImageUrl(bgImage, resBannerBgHeight);
                
            }
            Utils.Logd("bannerImage_residzed", "bannerImage_residzed_resBannerBgHeight :" + resBannerBgHeight);

            Utils.Logd("bannerImage_residzed", "bannerImage_residzed :" + bgImage);

        }
        if (!foreGroundImage.equals("")) {
            resBannerFgHeight = getImageHeight(foreGroundImage);
            if (resBannerFgHeight != -1) {
                foreGroundImage = getBannerImageUrl(foreGroundImage, resBannerFgHeight);
            }
            Utils.Logd("bannerImage", "bannerImage_resBannerFgHeight :" + resBannerFgHeight);

            Utils.Logd("bannerImage", "bannerImage_foreGroundImage :" + foreGroundImage);
        }

        // Background and foreground loaders share one progress bar; with no background image it is
        // hidden here and the colour fills the view.
        if (!TextUtils.isEmpty(bgImage)) {

            GlideLib loader = new GlideLib(mContext);
            loader.setTitleImgUrl(bgImage);
            loader.setProgressBar(progress);
            loader.loadImageInto(ivBackGround, this);
        } else {
            ivBackGround.setBackgroundColor(Color.parseColor(Utils.validateColor(bannerBgColor)));
            progress.setVisibility(View.GONE);
        }

        // For divider the views get the top bar height used in getImageHeight; for
        // fulllengthbanner the views take the full display height while the requested image height
        // has the top bar subtracted.
        if (!TextUtils.isEmpty(bannerType)) {
            if (bannerType.equalsIgnoreCase("divider")) {
                ivBackGround.getLayoutParams().height = PapyrusConst.layoutHeights.getTopBarHeight();
                ivBackGround.requestLayout();

                ivForeGround.getLayoutParams().height = PapyrusConst.layoutHeights.getTopBarHeight();
                ivForeGround.requestLayout();
            } else if (bannerType.equalsIgnoreCase("fulllengthbanner")) {
                ivBackGround.getLayoutParams().height = DisplayUtils.CURRENT_DISPLAY_HEIGHT;
                ivBackGround.requestLayout();

                ivForeGround.getLayoutParams().height = DisplayUtils.CURRENT_DISPLAY_HEIGHT;
                ivForeGround.requestLayout();
            }

        }
        if (!TextUtils.isEmpty(foreGroundImage)) {
            GlideLib loader = new GlideLib(mContext);
            loader.setTitleImgUrl(foreGroundImage);
            loader.setProgressBar(progress);
            loader.loadImageInto(ivForeGround, this);
        }

        // The position is captured now, but arrBooks is read at tap time, so a list swapped in by
        // notifyDataSetChanged is the one looked up.
        itemView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onItemClick(position);
            }
        });
        container.addView(itemView);
        return itemView;
    }

    /**
     * Returns -1 if the query has scaleimage, the top bar height for divider, display height minus
     * top bar for fulllengthbanner, a screen-width-scaled height from processparams when no banner
     * type is set, and 0 in every other case.
     */
    private int getImageHeight(String bgImage) {
        Utils.Logd("bannerImage", "bannerImage_url " + bgImage);
        String bgImageQryStrng = Utils.getQueryStringFromImageUri(bgImage);

        Utils.Logd("bannerImage", "bannerImage_bgImageQryStrng " + bgImageQryStrng);

        HashMap<String, Object> hMapBannerImage = Utils.getQueryStringMap(bgImageQryStrng);
        String resBannerImage = "";
        int resBannerBgHeight = 0;
        int resBannerImageHeight;
        int resBannerImageWidth;

        if (!hMapBannerImage.containsKey("scaleimage")) {
            if (!TextUtils.isEmpty(bannerType)) {// common height will be
                                                 // calculated based on
                                                 // bannertype
                if (bannerType.equalsIgnoreCase("divider")) {
                    resBannerBgHeight = PapyrusConst.layoutHeights.getTopBarHeight();
                } else if (bannerType.equalsIgnoreCase("fulllengthbanner")) {
                    resBannerBgHeight = DisplayUtils.CURRENT_DISPLAY_HEIGHT
                            - PapyrusConst.layoutHeights.getTopBarHeight();
                }
            } else {// height will be calculated based on height value
                    // mentioned in
                    // banner setting
                if (hMapBannerImage.containsKey("processparams")
                        && hMapBannerImage.get("processparams").toString().matches("\\d+X.*[1-9].*")) {
                    // processparams is read as "<height>X<width>" with an uppercase X. Anything
                    // after the width digits is stripped, so "300X600px" gives height 300 and
                    // width 600. Other values get no height, as with no processparams.
                    resBannerImage = hMapBannerImage.get("processparams").toString();

                    String bnrImageHeight = resBannerImage.substring(0,
                            resBannerImage.indexOf("X"));

                    String bnrImageWidth = resBannerImage.substring(
                            resBannerImage.indexOf("X") + 1).replaceAll("[^0-9]", "");// stripping
                                                                                       // non-digit
                                                                                       // characters

                    resBannerImageWidth = Integer.parseInt(bnrImageWidth);
                    // The regex needs a 1 to 9 digit after the X, so the stripped width always
                    // holds a non-zero digit and the division below cannot be by zero.
                    resBannerImageHeight = Integer.parseInt(bnrImageHeight);
                    // Scales the height to the screen width while keeping the aspect ratio. With a
                    // 1080 screen and 300X600 this gives 1080 * 300 / 600 = 540. Integer division
                    // truncates the result.
                    resBannerBgHeight = PapyrusConst.SCREEN_WIDTH * resBannerImageHeight / resBannerImageWidth;

                    Utils.Logd("bannerImage", "bannerImage_bgImageQryStrng "
                            + bgImageQryStrng);
                    Utils.Logd("bannerImage", "bannerImage_hMapBannerImage "
                            + hMapBannerImage);
                    Utils.Logd("bannerImage", "bannerImage_bannerImageRatio :"
                            + resBannerImage);
                    Utils.Logd("bannerImage", "bannerImage_bannerImageHeight :"
                            + bnrImageHeight + "bannerImageWidth :"
                            + bnrImageWidth);
                    Utils.Logd("bannerImage", "bannerImage_calBannerImgHeight :"
                            + resBannerBgHeight);

                }
            }
        } else {
            // Tells instantiateItem to leave this URL without a newdimension parameter.
            resBannerBgHeight = -1;
        }

        return resBannerBgHeight;
    }

    private String getBannerImageUrl(String bgImage, int resBannerBgHeight) {
        // Uses & when a ? appears after the first character, else starts a query; a.jpg?x=1 at
        // height 540 on a 1080-wide screen becomes a.jpg?x=1&newdimension=540X1080.
        String parsedImgPrd = (bgImage.indexOf("?") > 0) ? "&" : "?";
        parsedImgPrd += "newdimension=" + resBannerBgHeight + "X"
                + PapyrusConst.SCREEN_WIDTH;
        bgImage += parsedImgPrd;
        return bgImage;
    }

    private void showLoader() {
        Utils.Logd("ZEST", "showLoader");
        // The context is cast to Activity, so this adapter must be built with an Activity; no
        // dialog is shown while it is finishing.
        if (!((Activity) mContext).isFinishing()) {
            if (pdDialog == null)
                pdDialog = Utils.getNewProgressDialog(mContext,
                        "Loading...", false, false);
            pdDialog.show();
        }
    }

    private void hideLoader() {
        Utils.Logd("ZEST", "hideLoader");
        // Safe to call before any showLoader call; the dialog is kept for reuse after cancelling.
        if (pdDialog != null)
            pdDialog.cancel();
    }

    @Override
    public void onLoadingStarted() {
        Utils.Logd(TAG, "onLoadingStarted");
    }

    @Override
    public void onLoadingFailed(GlideException e, Object model,
            Target target, boolean isFirstResource,
            ImageView image) {
        Utils.Logd(TAG, "onLoadingFailed");
    }

    @Override
    public void onLoadingComplete(Bitmap loadedImage, int position, int imageLength) {
        Utils.Logd(TAG, "onLoadingComplete");
    }

    /**
     * Routes a banner tap. The papertrell scheme is treated as dradato. Hosts navigatetotitle
     * and navigatetotitles are handled here, and any other host goes to CustomWebClient. http and
     * https URLs open in the external browser.
     */
    private void onItemClick(int position) {
        HashMap<String, String> hMapBannerList = arrBooks.get(position);

        if (hMapBannerList == null)
            return;

        String url = hMapBannerList.get("PromotionUrl");
        if (url != null) {
            // Spaces are replaced so java.net.URI accepts the link instead of throwing.
            url = url.replaceAll(" ", "+");
            if (url != null && url.toLowerCase().startsWith("www.")) {
                url = "http://" + url;
            }
            URI uri = null;
            Uri androidUri = null;
            try {
                uri = new URI(url);
                // androidUri is only read in the navigatetotitle branch; if parsing fails both
                // stay null and the scheme check returns.
                androidUri = Uri.parse(url);
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }

            // malformed or scheme-less promotion URLs cannot be handled
            if (uri == null || uri.getScheme() == null)
                return;

            String strScheme = uri.getScheme();
            if (strScheme.equalsIgnoreCase("papertrell")) {
                strScheme = "dradato";
            }

            String host = uri.getHost();

            if (strScheme.equalsIgnoreCase("dradato")) {
                String bookId;

                // The book id is the first path segment, so a path of /123/x gives 123.
                bookId = getPath(uri.getPath());

                if (host != null && host.equalsIgnoreCase("navigatetotitle")) {

                    String openfull = androidUri.getQueryParameter("openfull");

                    Boolean showbook = false;
                    // Boolean.parseBoolean makes any value other than true (in any case) false.
                    if (openfull != null && !openfull.equalsIgnoreCase("")) {
                        showbook = Boolean.parseBoolean(openfull);
                    }
                    bookId = Utils.getBookIDWithISBN(bookId);
                    bookId = Utils.getISBNBookId(bookId);

                    // The theme decides between always showing details and opening an already
                    // downloaded book directly; any other setting shows details.
                    if (BookShelfTheme.BANNER_CLICK_ACTION == BookShelfTheme.EnumClickAction.OPEN_DETAILS) {
                        new startDetailViewActivityAsync(bookId, showbook).execute();
                    } else if (BookShelfTheme.BANNER_CLICK_ACTION == BookShelfTheme.EnumClickAction.OPEN_TITLE) {

                        // When a forced login is required the detail view opens instead of the
                        // book.
                        if (!CustomBookShelfUtils.doShowFoceLogin(mContext, EnumForceLogin.OPENTITLE)) {
                            int downloadStatus;
                            downloadStatus = Integer.parseInt(CustomBookShelfUtils
                                    .getDownloadedBooksStatus((PapyrusBaseLibraryActivity) mContext, bookId)[0]);
                            // status 2: the book is already downloaded, open it directly
                            if (downloadStatus == 2) {
                                // Builds a navigatetobook link and clears the current book id
                                // before CustomWebClient handles it off the main thread.
                                url = "dradato://" + "navigatetobook" + "/" + bookId;
                                PapyrusConst.CURRENT_BOOK_ID = "";
                                new openTitleAsync(url).execute();
                            } else {
                                new startDetailViewActivityAsync(bookId, showbook).execute();
                            }
                        } else {
                            new startDetailViewActivityAsync(bookId, showbook).execute();
                        }

                    } else {
                        new startDetailViewActivityAsync(bookId, showbook).execute();
                    }

                } else if (host != null && host.equalsIgnoreCase("navigatetotitles")) {
                    Intent intent = new Intent(mContext,
                            LibraryActivity.class);
                    String tagKey = "";
                    try {
                        // The tag key is the URL-decoded text after the last slash, query string
                        // included.
                        tagKey = URLDecoder.decode(url.substring(url.lastIndexOf("/") + 1),
                                "utf-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    intent.putExtra(LibraryActivity.TAG_KEY, tagKey);
                    intent.putExtra(LibraryActivity.ACTIVITY_TYPE,
                            LibraryActivity.ACTIVITY_TYPE_ALL_TITLES);
                    mContext.startActivity(intent);
                } else {
                    // Any other app-scheme host, or a missing host, is left to CustomWebClient.
                    CustomWebClient.getInstance().processUrl(mContext, url, null, null);
                }
            }
            // Only http and https reach the browser; an app-scheme link never matches here, and
            // other schemes are ignored.
            if (strScheme.equalsIgnoreCase("http") || strScheme.equalsIgnoreCase("https")) {
                startExternalBrowser(url);
            }
        }
    }

    /**
     * Starts the browser activity by class name, passing the link under browserUrl.
     */
    private void startExternalBrowser(String url) {
        Bundle bundle = new Bundle();
        bundle.putString("browserUrl", url);
        PapyrusBaseLibraryActivity.startActivityWithClassName(
                mContext,
                "com.dradato.components.commoncomponents.webbrowser.ExternalBrowser",
                bundle);
    }

    /**
     * Shows the shared loader, opens the detail view from the worker thread, then hides the loader
     * on completion.
     */
    class startDetailViewActivityAsync extends AsyncTask<String, Integer, Boolean> {

        String bookId = "";
        Boolean openFull = false;

        /**
         * Leaves openFull at false.
         */
        public startDetailViewActivityAsync(String bookId) {
            this.bookId = bookId;
        }

        public startDetailViewActivityAsync(String bookId, Boolean openFull) {
            this.bookId = bookId;
            this.openFull = openFull;
        }

        @Override
        protected void onPreExecute() {
            showLoader();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            hideLoader();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // An id absent from mapTitles also yields a null TitleObject, as in the no-map branch.
            if (mapTitles != null) {
                CustomBookShelfUtils.startDetailViewActivity(mContext, bookId,
                        mapTitles.get(bookId), null);
            } else {
                CustomBookShelfUtils.startDetailViewActivity(mContext, bookId, null, null);
            }

            return true;
        }
    }

    /**
     * Shows the shared loader while CustomWebClient processes the URL on the worker thread.
     */
    class openTitleAsync extends AsyncTask<String, Integer, Boolean> {

        String url = "";

        public openTitleAsync(String url) {
            this.url = url;
        }

        @Override
        protected void onPreExecute() {
            showLoader();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            hideLoader();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            CustomWebClient.getInstance().processUrl(mContext, url, null, null);
            return true;
        }
    }

    /**
     * Splitting on / leaves an empty first segment for a leading slash: /123/abc gives 123, while
     * /, an empty path or 123 with no slash give an empty string.
     */
    private String getPath(String strUri) {
        if (strUri == null)
            return "";

        String[] segments = strUri.split("/");
        if (segments.length > 1)
            return segments[1].trim();

        return "";
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    /**
     * Only affects pages instantiated after the call.
     */
    public void setBannerType(String bannerType) {
        this.bannerType = bannerType;
    }

    @Override
    public Parcelable saveState() {
        // Returning null means the pager keeps no adapter state across recreation.
        return null;
    }
}

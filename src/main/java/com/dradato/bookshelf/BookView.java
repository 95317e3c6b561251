/*
 * Renders one title as a cover tile, either as a shelf book item or as a search result row, and
 * keeps its badges, overlay, info button and download loader in step with the title's download
 * status. Static code picks a density bucket once per process and derives cover pixel sizes from
 * it. These statics feed every instance's URL builders and layout sizing, and a finished shelf
 * image load overwrites the shared width. setBookDetails binds a TitleObject, builds sized cover
 * URLs and starts a GlideLib load whose callbacks resize the containers; updateUI then maps a
 * status code to a setVisibilities call plus loader changes. A title must be bound before
 * updateUI, setPrice, showDownloadButton or downloadOrBuyBook, since each reads titleObject.
 */
package com.dradato.bookshelf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.cardview.widget.CardView;

import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.target.Target;
import com.dradato.baselibrary.BookShelfTheme;
import com.dradato.baselibrary.PapyrusBaseLibraryActivity;
import com.dradato.baselibrary.PapyrusConst;
import com.dradato.bookshelfparser.TitleObject;
import com.dradato.customviews.CustomDialog;
import com.dradato.customviews.PTextView;
import com.dradato.glide.GlideLib;
import com.dradato.glide.GlideListener;
import com.dradato.mmrbookshelf.R;
import com.dradato.purchase.PurchaseStates;
import com.dradato.util.DownloadService;
import com.dradato.util.NotificationHelper;
import com.dradato.utils.CustomWebClient;
import com.dradato.utils.GetAnimation;
import com.dradato.utils.LoaderView;
import com.dradato.utils.OnTouchScaleAnimator;
import com.dradato.utils.Utils;

import java.util.HashMap;
import java.util.Random;

/**
 * Each of the four constructors runs init, setCoverInfoBtnUI and initAnimation in that order; the
 * later two use views that init looks up, so the order matters.
 */
public class BookView extends RelativeLayout {

    /**
     * Static, so the sample-badge choice is shared by every BookView; setZipstatus, setBookBadge
     * and downloadOrBuyBook write it, and setVisibilities reads it whenever the badge is shown.
     */
    public static boolean isSamplebadge = false;
    /**
     * Static flag that onDetailClickListener clears for search and library taps; clearing it
     * affects every view, not just the tapped one.
     */
    static boolean groupTransition = true;

    private final static String TAG = "book view";
    /**
     * Cover height and width in pixels, set by the static initializer. Each shelf image load later
     * overwrites BOOK_IMG_WIDTH with the loaded width, so this is shared, mutable state.
     */
    public static int BOOK_IMG_HEIGHT = 0;
    public static int BOOK_IMG_WIDTH = 0;
    /**
     * Copies of the density-based size used by the URL builders and by search sizing. Image loads
     * never change them, so the requested image sizes stay fixed even after BOOK_IMG_WIDTH moves.
     */
    private static int LIB_BOOK_IMG_HEIGHT = 0;
    private static int LIB_BOOK_IMG_WIDTH = 0;

    /**
     * Density bucket such as "xhdpi" or "xhdpi-large", chosen once in initBookViewDimentions.
     */
    private static String deviceResolutionKey;
    private static HashMap<String, String> mapImageSizes;
    /**
     * Static scratch values written by the search URL helpers and by the search branch of
     * onLoadingComplete; each writer recomputes them before it reads them.
     */
    static int img_height, img_width;
    /**
     * Baseline height that setImagePadding compares paddingTop against.
     */
    private static int bookViewOrigHeight;

    /**
     * Maps display density and the tablet flag to a bucket key, then looks the key up to get a
     * HEIGHTxWIDTH string. Example: a phone at density 2.0 gets "xhdpi" and "390X260", so height
     * 390 and width 260. Densities above 3.0 give an xxxhdpi key that has no map entry, so get
     * returns null, TextUtils.isEmpty(null) is true and the 540x360 default stays. The map is
     * rebuilt on every call.
     */
    private static void initBookViewDimentions() {
        mapImageSizes = new HashMap<String, String>();

        mapImageSizes.put("ldpi", "150X100");
        mapImageSizes.put("mdpi", "210X140");
        mapImageSizes.put("hdpi", "300X200");
        mapImageSizes.put("xhdpi", "390X260");
        mapImageSizes.put("xxhdpi", "480X320");

        mapImageSizes.put("ldpi-large", "195X130");
        mapImageSizes.put("mdpi-large", "240X160");
        mapImageSizes.put("hdpi-large", "390X260");
        mapImageSizes.put("xhdpi-large", "480X320");
        mapImageSizes.put("xxhdpi-large", "540X360");

        // Fallback height and width, used when the chosen bucket has no map entry.
        String[] dimen = new String[] {
                "540", "360"
        };

        // The bucket boundaries are: below 1.0, exactly 1.0, up to 1.5, up to 2.0, up to 3.0, and
        // above 3.0. So a density of 1.25 lands in the 1.5 bucket and 0.75 lands in the lowest.
        if(PapyrusConst.IS_TABLET) {
            if(PapyrusConst.DISPLAY_DENSITY < 1.0) {
                deviceResolutionKey = "ldpi-large";
            } else if (PapyrusConst.DISPLAY_DENSITY == 1.0) {
                deviceResolutionKey = "mdpi-large";
            } else if (PapyrusConst.DISPLAY_DENSITY <= 1.5) {
                deviceResolutionKey = "hdpi-large";
            } else if (PapyrusConst.DISPLAY_DENSITY <= 2.0) {
                deviceResolutionKey = "xhdpi-large";
            } else if (PapyrusConst.DISPLAY_DENSITY <= 3.0) {
                deviceResolutionKey = "xxhdpi-large";
            } else {
                deviceResolutionKey = "xxxhdpi-large";
            }
        } else {
            if (PapyrusConst.DISPLAY_DENSITY < 1.0) {
                deviceResolutionKey = "ldpi";
            } else if (PapyrusConst.DISPLAY_DENSITY == 1.0) {
                deviceResolutionKey = "mdpi";
            } else if (PapyrusConst.DISPLAY_DENSITY <= 1.5) {
                deviceResolutionKey = "hdpi";
            } else if (PapyrusConst.DISPLAY_DENSITY <= 2.0) {
                deviceResolutionKey = "xhdpi";
            } else if (PapyrusConst.DISPLAY_DENSITY <= 3.0) {
                deviceResolutionKey = "xxhdpi";
            } else {
                deviceResolutionKey = "xxxhdpi";
            }
        }

        // Publishes the bucket without the tablet suffix, so a tablet at density 1.5 stores "hdpi"
        // rather than "hdpi-large".
        PapyrusConst.DEVICE_DISPLAY_TYPE = deviceResolutionKey.replace("-large", "");

        if ((mapImageSizes != null) && (mapImageSizes.size() > 0)) {
            String imageSize = mapImageSizes.get(deviceResolutionKey);

            if (! TextUtils.isEmpty(imageSize)) {
                dimen = imageSize.split("X");
            }
        }
        // The map strings hold height first, then width, so "480X320" gives height 480 and width
        // 320.
        BOOK_IMG_HEIGHT = Integer.parseInt(dimen[0]);
        BOOK_IMG_WIDTH = Integer.parseInt(dimen[1]);

        LIB_BOOK_IMG_HEIGHT = Integer.parseInt(dimen[0]);
        LIB_BOOK_IMG_WIDTH = Integer.parseInt(dimen[1]);
        // Only this initializer writes bookViewOrigHeight, so setImagePadding always has the
        // density-based height as its baseline.
        bookViewOrigHeight = BOOK_IMG_HEIGHT;
    }
    static {
        // Runs once when the class loads, before any constructor, so init and the URL helpers
        // always see sized values.
        initBookViewDimentions();
    }

    private Context mContext;

    private ImageView ivBadge, ivBadge_sample, ivInfo, ivOverLay, ivBadge_audio, ivBadge_ebook, ivpurchased_title;
    private ImageView ivBGShadow;
    public ImageView ivbookicon;
    private Button btnCoverInfo;

    public FrameLayout flCover;

    private PTextView tvbooktitle, tvAuthorName, tvPrice, tvListPrice, tvBookInfo;
    private PTextView ptDownloadButton;
    private ProgressBar progressBookLoader;
    LinearLayout llContainer;
    RelativeLayout rlparentlayout_search;

    private LinearLayout loaderContent;
    private AppClickListener appClickListener = null;
    private LoaderView loaderView = null;
    private transient boolean isBookDonwloadedFirstTime = false;

    private ScaleAnimation animShowInfo = null;
    private ScaleAnimation animHideInfo = null;
    private AlphaAnimation animFadeIn = null;
    private AlphaAnimation animFadeOut = null;
    private AlphaAnimation animFadeInOverlay = null;
    private AlphaAnimation animFadeOutOverlay = null;

    public RelativeLayout infoView = null;
    private TitleObject titleObject;
    private BookViewListener bookViewListener;

    private boolean isFromSearch = false;
    private boolean isFromLibrary = false;

    private CardView cvContainer;
    /**
     * A successful cover load sets this true and a failed one sets it false; shelf tiles skip new
     * image requests while it is true.
     */
    private boolean titleImageLoaded = false;
    private boolean alignImageTop = false;

    /**
     * Status array layout as read here: index 0 is the full title's download status and index 2 is
     * the sample flag. A downloaded sample (1) plus a title status of 2 forces a full download.
     * Any other state goes to the app click listener as a BTN_TYPE_BUTTON tap.
     */
    private OnClickListener onDownloadOrBuyClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            arrBookStatus = CustomBookShelfUtils.getDownloadedBooksStatus((PapyrusBaseLibraryActivity)mContext, titleObject.getTitleID());
            int sampleDl, titleDl;
            // An empty sample field becomes -1 and so can never equal 1; the title field is parsed
            // directly and must hold a number.
            sampleDl = arrBookStatus[2].equals("") ? -1 : Integer.parseInt(arrBookStatus[2]);
            titleDl = Integer.parseInt(arrBookStatus[0]);

            if (sampleDl == 1 && titleDl == 2) {
                downloadOrBuyBook(true);
            } else {
                // Passes a null view with BTN_TYPE_BUTTON so the listener treats the tap as a
                // button press. getAppClickListener() returns null unless setBookDetails ran with
                // listeners enabled or setAppClickListener was called.
                getAppClickListener().onClick(null, AppClickListener.BTN_TYPE_BUTTON, false);
            }
        }
    };

    private OnClickListener onCancelBuyClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Redraws the tile as status 0 with showInfo set, routed through updateUI's switch; a
            // pending download still takes priority and shows the waiting screen.
            updateUI(0, true, false);
        }
    };

    private Animation.AnimationListener animListenerHideInfo = new Animation.AnimationListener() {
        public void onAnimationStart(Animation animation) {
        }
        public void onAnimationRepeat(Animation animation) {
        }
        public void onAnimationEnd(Animation animation) {
            // INVISIBLE rather than GONE keeps the button's space in the layout once the shrink
            // finishes.
            btnCoverInfo.setVisibility(View.INVISIBLE);
        }
    };

    /**
     * Callback for the screen that hosts the tile. updateButtons fires at the start of every
     * updateUI with the status, and onTitleImageLoaded fires after a successful cover load whose
     * bitmap is not recycled.
     */
    public interface BookViewListener
    {
        public void onUpdateUI(int download_status);
        public void onUpdateProgress(int progress);
        public void onTitleImageLoaded(Bitmap titleImage, boolean isFromSearch);
        public void updateButtons(int download_status);
    }

    public BookView(Context context) {
        super(context);
        mContext = context;
        init();
        setCoverInfoBtnUI();
        initAnimation();
    }

    public BookView(Context context, boolean isfromLibrary) {
        super(context);
        mContext = context;
        isFromLibrary = isfromLibrary;
        init();
        setCoverInfoBtnUI();
        initAnimation();
    }

    /**
     * The only constructor that sets isFromSearch. It does so before init because init picks the
     * inflated layout from it; the other constructors always build a shelf item.
     */
    public BookView(Context context, boolean isfromLibrary, boolean isfromSearch) {
        super(context);
        mContext = context;
        isFromLibrary = isfromLibrary;
        isFromSearch = isfromSearch;
        init();
        setCoverInfoBtnUI();
        initAnimation();
    }

    /**
     * Used for XML inflation; both mode flags keep their false defaults, so this builds a shelf
     * item.
     */
    public BookView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init();
        setCoverInfoBtnUI();
        initAnimation();
    }

    /**
     * Gives the shelf container and the cover frame the shared cover width with wrap-content
     * height, and is skipped while BOOK_IMG_WIDTH is 0. Only shelf layouts have llContainer, so
     * only they take the container change.
     */
    protected void setViewSize(){

        android.widget.RelativeLayout.LayoutParams lparam;

        if(BookView.BOOK_IMG_WIDTH > 0) {
            lparam = new android.widget.RelativeLayout.LayoutParams(BookView.BOOK_IMG_WIDTH,LayoutParams.WRAP_CONTENT);
            android.widget.RelativeLayout.LayoutParams coverParams = new android.widget.RelativeLayout.LayoutParams(BookView.BOOK_IMG_WIDTH,LayoutParams.WRAP_CONTENT);
            if(!isFromSearch) {
                lparam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                lparam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, llContainer.getId());
                llContainer.setLayoutParams(lparam);
            }
            flCover.setLayoutParams(coverParams);
        }
    }

    public static String getTitleImageUrl(String url) {
        String newUrl = "";

        if (url != null) {

            String append = "?";
            if (url.indexOf("?") > 0) append = "&";
            append = append + "newdimension=" + LIB_BOOK_IMG_HEIGHT + "X" + LIB_BOOK_IMG_WIDTH;

            newUrl = url.concat (append);

        }

        return newUrl;
    }

    /**
     * Works like getTitleImageUrl but asks for two thirds of each side, using integer division,
     * and stores the result in the shared img_height and img_width. Example: 390x260 becomes
     * 390-130 = 260 by 260-86 = 174, giving "newdimension=260X174".
     */
    private static String getSearchTitleImageUrl(String url) {
        String newUrl = "";
        String append;

        if (url != null) {
            append = "?";
            if (url.indexOf("?") > 0) append = "&";
            img_height = LIB_BOOK_IMG_HEIGHT;
            img_height = img_height - (img_height / 3);

            img_width = LIB_BOOK_IMG_WIDTH;
            img_width = img_width - (img_width / 3);
            append = append + "newdimension="+ img_height + "X" + img_width;

            newUrl = url.concat (append);
        }

        return newUrl;
    }

    public static String getCdnTitleImageUrl (String url) {
        String[] arrUrl;
        String extn;
        String dimension;

        if (url == null) {
            return "";
        }

        if (url.contains("_")) {
            arrUrl = url.split("_");

            if ((arrUrl [1] != null) && !arrUrl [1].equalsIgnoreCase("") && arrUrl [1].contains(".")) {
                // Takes the text after the first dot of the second piece, so "cover.jpg" gives
                // "jpg".
                extn = arrUrl [1].split("\\.")[1];
                dimension = "_" + LIB_BOOK_IMG_HEIGHT + "X" + LIB_BOOK_IMG_WIDTH + "FW" + extn;
            } else {
                dimension = "";
            }

            url = arrUrl [0] + dimension;
        } else if (url.contains("//cdn.") && url.lastIndexOf(".") != -1){
            extn = url.substring(url.lastIndexOf("."), url.length());
            dimension = "_" + LIB_BOOK_IMG_HEIGHT + "X" + LIB_BOOK_IMG_WIDTH + "FW";
            url = url.substring(0, url.lastIndexOf("."));

            url = url + dimension + extn;
        }

        return url;
    }

    /**
     * Does the same rewrite as getCdnTitleImageUrl, but with a fixed search size picked from
     * density and written into the shared img_height and img_width. Density 1.0 or less gives
     * 150x100, below 1.5 gives 195x130, 1.5 up to below 2.0 gives 240x160, and 2.0 and above gives
     * 285x190. Tablets always get 285x190 because the tablet check runs last.
     */
    private static String getCdnSearchTitleImageUrl (String url) {

        String[] arrUrl;
        String extn;
        String dimension;

        if (url == null) {
            return "";
        }

        if (PapyrusConst.DISPLAY_DENSITY <= 1.0f) {
            img_height = 150;
            img_width = 100;
        } else if (PapyrusConst.DISPLAY_DENSITY < 1.5) {
            img_height = 195;
            img_width = 130;
        } else if (PapyrusConst.DISPLAY_DENSITY < 2.0) {
            img_height = 240;
            img_width = 160;
        }else {
            img_height = 285;
            img_width = 190;
        }
        if (PapyrusConst.IS_TABLET) {
            img_height = 285;
            img_width = 190;
        }

        if (url.contains("_")) {
            arrUrl = url.split("_");

            if ((arrUrl [1] != null) && !arrUrl [1].equalsIgnoreCase("") && arrUrl [1].contains(".")) {
                extn = arrUrl [1].split("\\.")[1];
                dimension = "_" + img_height + "X" + img_width + "FW" + extn;
            } else {
                dimension = "";
            }

            url = arrUrl [0] + dimension;
        } else if (url.contains("//cdn.") && url.lastIndexOf(".") != -1){
            extn = url.substring(url.lastIndexOf("."), url.length());
            dimension = "_" + img_height + "X" + img_width + "FW";
            url = url.substring(0, url.lastIndexOf("."));

            url = url + dimension + extn;
        }

        return url;
    }

    /**
     * Inflates either the search row or the shelf item into this view, looks up the children and
     * wires the cover listeners. Only shelf layouts have cvContainer and llContainer, and only
     * search layouts have rlparentlayout_search, so those fields stay null in the other mode.
     */
    private void init(){
        Utils.Logd(TAG, "book view BOOK_IMG_HEIGHT:"+BOOK_IMG_HEIGHT);
        LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if(isFromSearch) {
            inflater.inflate(R.layout.search_list_row_item, this);
        } else {
            inflater.inflate (R.layout.book_item_view, this);
        }

        if(!isFromSearch) {

            cvContainer = (CardView) findViewById (R.id.cvContainer);
            llContainer = (LinearLayout) findViewById (R.id.llContainer);

            // setElevation exists only from API 21, hence the version check; tablets get a small
            // card lift.
            if (PapyrusConst.IS_TABLET && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                cvContainer.setElevation(2);
            }

        } else {
            rlparentlayout_search = (RelativeLayout) findViewById(R.id.rlparentlayout_search);
            // A tap anywhere on a search row opens the detail screen, using the row's tag, which
            // setBookDetails sets to the title ID.
            rlparentlayout_search.setOnClickListener(onSearchClickListener);
        }

        flCover = (FrameLayout) findViewById (R.id.flCover);

        ivpurchased_title = (ImageView) findViewById (R.id.ivpurchased_title);

        progressBookLoader = (ProgressBar) findViewById (R.id.bookImgLoader);
        ivbookicon = (ImageView) findViewById (R.id.ivbookicon);
        loaderContent = (LinearLayout) findViewById (R.id.loaderContent);
        ivOverLay = (ImageView) findViewById(R.id.ivOverLay);
        ivBadge = (ImageView) findViewById (R.id.ivBadge);
        ivBadge_sample = (ImageView) findViewById(R.id.ivBadge_sample);
        ivInfo = (ImageView) findViewById (R.id.ivInfo);
        ivBadge_audio = (ImageView) findViewById (R.id.ivBadge_audio);
        ivBadge_ebook = (ImageView) findViewById (R.id.ivBadge_ebook);
        ivBGShadow = (ImageView) findViewById (R.id.ivBGShadow);

        tvbooktitle	= (PTextView) findViewById (R.id.tvbooktitle);
        tvAuthorName  = (PTextView) findViewById (R.id.tvAuthorName);

        tvPrice = (PTextView) findViewById (R.id.tvPrice);
        tvListPrice = (PTextView) findViewById (R.id.tvListPrice);
        tvBookInfo = (PTextView) findViewById (R.id.tvBookInfo);
        ptDownloadButton = (PTextView) findViewById(R.id.ptDownloadButton);
        btnCoverInfo = (Button) findViewById (R.id.btnCoverInfo);

        tvbooktitle.setTypeFace(7);
        tvAuthorName.setTypeFace(7);
        tvPrice.setTypeFace(5);
        tvListPrice.setTypeFace(5);
        tvBookInfo.setTypeFace(6);

        infoView = (RelativeLayout) findViewById(R.id.infoView);

        // Taps on the status text redraw the tile, and taps on the overlay go to the
        // download-or-buy handler. updateUI turns both off at the start of each redraw, and
        // showWaitingScreen re-enables only the overlay.
        tvBookInfo.setOnClickListener(onCancelBuyClickListener);
        ivOverLay.setOnClickListener(onDownloadOrBuyClickListener);

        // The price labels and the download button start hidden; setBookDetails and
        // showDownloadButton reveal them when needed.
        tvPrice.setVisibility(GONE);
        tvListPrice.setVisibility(GONE);
        ptDownloadButton.setVisibility(GONE);

        setLayoutSize();
    }

    /**
     * Paints the info button as a theme-coloured oval. setBackground arrived in API 16, so API 15
     * and below fall back to setBackgroundDrawable.
     */
    private void setCoverInfoBtnUI() {
        ShapeDrawable drawable =new ShapeDrawable(new OvalShape());
        drawable.getPaint().setColor(BookShelfTheme.BOOKSHELF_THEME_COLOUR);

        if(android.os.Build.VERSION.SDK_INT <= 15)
        {
            btnCoverInfo.setBackgroundDrawable(drawable);
        }
        else
        {
            btnCoverInfo.setBackground(drawable);
        }
    }

    private void setLayoutSize()
    {

        if(!isFromSearch) {
            setViewSize();
        }
    }

    /**
     * Shelf tiles pin the audio and ebook badges to the top-right of the cover frame; search rows
     * push them down by BOOK_IMG_HEIGHT minus paddingTop, which is 0 when resetBookIcon is the
     * caller. When paddingTop reaches bookViewOrigHeight, both the icon and the badge lose their
     * padding. Otherwise only the icon does, and only if alignImageTop is false.
     */
    private void setImagePadding(int paddingTop) {
        if (!isFromSearch) {
            ((FrameLayout.LayoutParams) ivBadge_audio.getLayoutParams()).gravity = Gravity.TOP | Gravity.RIGHT;
            ((FrameLayout.LayoutParams) ivBadge_ebook.getLayoutParams()).gravity = Gravity.TOP | Gravity.RIGHT;
        } else {
            ((FrameLayout.LayoutParams) ivBadge_audio.getLayoutParams()).topMargin = BOOK_IMG_HEIGHT - paddingTop;
            ((FrameLayout.LayoutParams) ivBadge_ebook.getLayoutParams()).topMargin = BOOK_IMG_HEIGHT - paddingTop;
        }
        if (paddingTop >= bookViewOrigHeight) {
            ivbookicon.setPadding (0, 0, 0, 0);

            ivBadge.setPadding (0, 0, 0, 0);
        } else if (paddingTop < bookViewOrigHeight) {
            if (alignImageTop)
                return;
            ivbookicon.setPadding (0, 0, 0, 0);
        }
    }

    /**
     * Passes the current cover height, which equals bookViewOrigHeight because only the static
     * initializer writes BOOK_IMG_HEIGHT here. So setImagePadding takes its first branch and
     * clears the icon and badge padding before a rebind.
     */
    private void resetBookIcon(){
        int paddingTop = 0;
        paddingTop = BOOK_IMG_HEIGHT;
        setImagePadding (paddingTop);
    }

    /**
     * Builds the reusable animations once per view. animShowInfo grows the info button from zero
     * width and 7% height to full size around its centre over 500 ms; animHideInfo shrinks it to
     * nothing and hides it when done. The overlay fades set ivOverLay's visibility in their end
     * callbacks, so the final state holds after the animation is cleared.
     */
    private void initAnimation()
    {
        animShowInfo = new ScaleAnimation(0.0f, 1.0f, 0.07f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animShowInfo.setFillAfter(false);
        animShowInfo.setDuration(500);

        animHideInfo = new ScaleAnimation(1.0f, 0.0f, 1.0f, 0.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animHideInfo.setFillAfter(false);
        animHideInfo.setDuration(500);
        animHideInfo.setAnimationListener(animListenerHideInfo);

        animFadeIn = GetAnimation.getAlphaAnimation(0.0f, 1.0f, 500);
        animFadeOut = GetAnimation.getAlphaAnimation(1.0f, 0.0f, 500);

        animFadeInOverlay = GetAnimation.getAlphaAnimation(0.0f, 1.0f, 500);
        animFadeOutOverlay = GetAnimation.getAlphaAnimation(1.0f, 0.0f, 500);

        animFadeInOverlay.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
            }
            public void onAnimationRepeat(Animation animation) {
            }
            public void onAnimationEnd(Animation animation) {
                ivOverLay.setVisibility(VISIBLE);
            }
        });

        animFadeOutOverlay.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
            }
            public void onAnimationRepeat(Animation animation) {
            }
            public void onAnimationEnd(Animation animation) {
                ivOverLay.setVisibility(INVISIBLE);
            }
        });

        // Only the plain fades are told to keep their end alpha; the overlay fades rely on the
        // visibility their listeners set.
        animFadeIn.setFillAfter(true);
        animFadeOut.setFillAfter(true);
    }

    /**
     * Drops the listeners and the title so the tile no longer holds them; call setBookDetails
     * again before reusing the view.
     */
    public void onDestroy () {
        appClickListener = null;
        ivbookicon.setOnClickListener (null);
        setBookViewListener (null);
        titleObject = null;
        destroyDrawingCache();
    }

    /**
     * The last status row returned by getDownloadedBooksStatus. The click handler and setBookBadge
     * read index 0 as the title download status and index 2 as the sample flag. Each read
     * overwrites it.
     */
    public String[] arrBookStatus;

    /**
     * Binds a title to the tile. resetBookIcon and setTitleObject run first because setPrice and
     * the listeners read the stored title. If the title type matches none of AUDIO, APP or EBOOK,
     * titleType stays null and both the audio and ebook badges are hidden. With onClickListener
     * true, a fresh AppClickListener is built for this title. The cover is requested on every
     * search bind, but for shelf tiles only until one load has succeeded.
     */
    public void setBookDetails (TitleObject titleObject, boolean isFromLibrary, boolean onClickListener) {
        this.isFromLibrary = isFromLibrary;
        resetBookIcon();

        setTitleObject (titleObject);

        setBookTitle (titleObject.getTitleName());

        PapyrusConst.TitleType titleType = null;
        if (PapyrusConst.TitleType.AUDIO.getValue () == titleObject.getTitleType ()) {
            titleType = PapyrusConst.TitleType.AUDIO;
        } else if (PapyrusConst.TitleType.APP.getValue () == titleObject.getTitleType ()) {
            titleType = PapyrusConst.TitleType.APP;
        } else if (PapyrusConst.TitleType.EBOOK.getValue () == titleObject.getTitleType ()) {
            titleType = PapyrusConst.TitleType.EBOOK;
        }

        // price
        if (BookShelfTheme.PRICE_SECTION_VISIBILITY && !isFromLibrary) {
            // Library tiles never show prices, and the theme flag turns the price section off
            // everywhere.
            tvPrice.setVisibility(View.VISIBLE);
            tvListPrice.setVisibility(View.VISIBLE);
            setPrice(titleObject.getPrice());
        } else {
            tvPrice.setVisibility(View.GONE);
            tvListPrice.setVisibility(View.GONE);
        }

        if (titleType == PapyrusConst.TitleType.AUDIO) {
            ivBadge_audio.setVisibility (VISIBLE);
        } else {
            ivBadge_audio.setVisibility (GONE);
        }

        if (titleType != PapyrusConst.TitleType.EBOOK) {
            ivBadge_ebook.setVisibility (GONE);
        }

        if (titleType != PapyrusConst.TitleType.EBOOK) {
            ivBadge_ebook.setVisibility (GONE);
        }

        if(isFromSearch) {
            // The purchased marker appears only in search rows and only for paid titles that have
            // been bought; free titles never get it.
            if(titleObject.getTitlePurchaseState() == PurchaseStates.PURCHASED && !titleObject.isFreeTitle()) {
                ivpurchased_title.setVisibility(VISIBLE);
            } else {
                ivpurchased_title.setVisibility(GONE);
            }
        }

        if(titleObject.getTitleAuthorName() != null) {
            setAuthorName(titleObject.getTitleAuthorName());
        }

        // The detail click handler reads this tag back as a String title ID.
        infoView.setTag (titleObject.getTitleID ());

        if (isFromSearch) {
            rlparentlayout_search.setTag (titleObject.getTitleID ());
        }

        if (onClickListener) {
            infoView.setOnTouchListener (new OnTouchScaleAnimator ());
            infoView.setOnClickListener (onDetailClickListener);
            // A new AppClickListener is built per bind with button type BTN_TYPE_CONTAINER, so it
            // tracks the current title.
            appClickListener = new AppClickListener(mContext, titleObject, AppClickListener.BTN_TYPE_CONTAINER, isFromLibrary, flCover, bookViewListener);
            appClickListener.initViews (this, null);
            arrBookStatus = CustomBookShelfUtils.getDownloadedBooksStatus((PapyrusBaseLibraryActivity)mContext, titleObject.getTitleID());
            // Index 2 is checked for emptiness before parsing. The same pair (sample 1, title 2)
            // that the overlay click treats as a forced download gives the cover an ID of 1.
            if ((arrBookStatus.length > 0) && !arrBookStatus [2].equals("")) {
                if ((Integer.parseInt(arrBookStatus[2]) == 1) && (Integer.parseInt(arrBookStatus[0]) == 2)) {
                    ivbookicon.setId(1);
                }
            }
            ivbookicon.setOnClickListener(appClickListener);
        }

        String titleImgUrl;
        String cdnTitleImageUrl;

        titleImgUrl = titleObject.getTitleImage();
        cdnTitleImageUrl = titleObject.getCdnTitleImage();

        // Search rows ask for the two-thirds or density-table sizes, while shelf tiles ask for the
        // library size. Empty CDN URLs are left as they are rather than rewritten.
        if (isFromSearch) {
            titleImgUrl = getSearchTitleImageUrl(titleImgUrl);

            if ((cdnTitleImageUrl != null) && !cdnTitleImageUrl.equalsIgnoreCase("")) {
                cdnTitleImageUrl = getCdnSearchTitleImageUrl(cdnTitleImageUrl);
            }
        } else {
            titleImgUrl = getTitleImageUrl(titleImgUrl);

            if ((cdnTitleImageUrl != null) && !cdnTitleImageUrl.equalsIgnoreCase("")) {
                cdnTitleImageUrl = getCdnTitleImageUrl(cdnTitleImageUrl);
            }
        }
        Utils.Logd(TAG, "book view img url:"+titleImgUrl);
        Utils.Logv("BookView", "url:" + titleImgUrl);

        // A failed load clears titleImageLoaded, so the next shelf bind retries the request.
        if (isFromSearch || (! titleImageLoaded)) {
            setTitleImage (titleImgUrl, cdnTitleImageUrl, titleObject.getImageChecksum(), mContext);
        }
    }

    /**
     * Starts a GlideLib load of the cover into ivbookicon from the plain URL, the CDN URL and a
     * checksum; the callbacks below handle the placeholder, failure and resize steps.
     */
    public void setTitleImage (String titleImage, String cdnTitleImage, String checksum, final Context context) {
        Utils.Logv ("BookView", titleImage);
        new GlideLib (context, titleImage, cdnTitleImage, checksum).loadImageInto(ivbookicon, new GlideListener() {
            @Override
            public void onLoadingStarted() {
                // Sizes the placeholder. Shelf: width is BOOK_IMG_WIDTH and height is H - H/2.5,
                // so 390 gives 390 - 156 = 234. Search: two thirds of the library size with
                // integer division, so a 390x260 bucket gives 174 wide by 260 tall.
                int width, height;
                if (isFromSearch) {
                    width = LIB_BOOK_IMG_WIDTH;
                    width = width - (width / 3);

                    height = LIB_BOOK_IMG_HEIGHT;
                    height = height - (height / 3);
                } else {
                    width = BOOK_IMG_WIDTH;
                    height = (int)((double)BOOK_IMG_HEIGHT - ((double)BOOK_IMG_HEIGHT/2.5));
                }
                android.widget.RelativeLayout.LayoutParams lparam;
                lparam = new android.widget.RelativeLayout.LayoutParams(width,LayoutParams.WRAP_CONTENT);
                android.widget.RelativeLayout.LayoutParams coverParams = new android.widget.RelativeLayout.LayoutParams(width,height);
                flCover.setLayoutParams(coverParams);
                if(!isFromSearch) {
                    lparam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    lparam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, llContainer.getId());
                    llContainer.setLayoutParams(lparam);
                } else {
                    findViewById(R.id.rlContainer).setLayoutParams(lparam);
                }
                // random placeholder colour while the cover loads
                Random rand = new Random();
                // Picks a random entry from the default colour list each time a load starts, so
                // neighbouring placeholders usually differ; Color.parseColor throws if an entry is
                // not a valid colour string.
                String colorRef = PapyrusConst.MBLURB_DEFAULT_COLORS[rand.nextInt(PapyrusConst.MBLURB_DEFAULT_COLORS.length)];
                int color = Color.parseColor(colorRef);
                flCover.setBackgroundColor(color);
                progressBookLoader.setVisibility(View.GONE);
            }

            @Override
            public void onLoadingFailed(GlideException failReason, Object model, Target target, boolean isFirstResource, ImageView viewToLoad) {
                titleImageLoaded = false;
                Utils.Logd("BookView", "GlideException: " + failReason.getMessage());
                progressBookLoader.setVisibility(View.GONE);
            }

            @Override
            public void onLoadingComplete(Bitmap image, int width, int height) {
                // Clears the placeholder colour now that the bitmap covers the frame.
                flCover.setBackgroundColor(Color.TRANSPARENT);
                if (!isFromSearch) {
                    // Shelf loads overwrite the static width with the loaded bitmap width. The new
                    // width then applies to every BookView, to getIconWidth, and to later
                    // setViewSize and placeholder sizing.
                    BOOK_IMG_WIDTH = width;
                }
                titleImageLoaded = true;
                // The overlay takes the exact bitmap size so that it covers only the drawn cover.
                ivOverLay.setLayoutParams(new FrameLayout.LayoutParams(width, height));
                Utils.Logv("BookViewLoad","width=="+width);
                Utils.Logv("BookViewLoad","height=="+height);
                android.widget.RelativeLayout.LayoutParams lparam;
                lparam = new android.widget.RelativeLayout.LayoutParams(width,LayoutParams.WRAP_CONTENT);
                android.widget.RelativeLayout.LayoutParams coverParams = new android.widget.RelativeLayout.LayoutParams(width,LayoutParams.WRAP_CONTENT);
                if(!isFromSearch) {
                    lparam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    lparam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, llContainer.getId());
                    llContainer.setLayoutParams(lparam);
                    flCover.setLayoutParams(coverParams);
                    // After the new params are set, the frame is measured, marked for layout,
                    // asked to relayout and redrawn, so the tile resizes without waiting for
                    // another pass.
                    flCover.measure(width, height);
                    flCover.forceLayout();
                    flCover.requestLayout();
                    flCover.invalidate();
                } else if (isFromSearch) {
                    Utils.Logv("BookViewLoad","height11=="+img_height);
                    Utils.Logv("BookViewLoad","width11=="+width);
                    // Search rows recompute two thirds of the library size with integer division
                    // (260 by 174 for a 390x260 bucket), fix the row container and cover width to
                    // it, and centre the cover vertically.
                    img_height = LIB_BOOK_IMG_HEIGHT;
                    img_height = img_height - (img_height / 3);

                    img_width = LIB_BOOK_IMG_WIDTH;
                    img_width = img_width - (img_width / 3);
                    if (width > img_width) {
                        width = img_width;
                    }

                    android.widget.RelativeLayout.LayoutParams containerParams = new android.widget.RelativeLayout.LayoutParams(img_width,img_height);
                    findViewById(R.id.rlContainer).setLayoutParams(containerParams);

                    android.widget.RelativeLayout.LayoutParams searchCoverParams = new android.widget.RelativeLayout.LayoutParams(img_width,LayoutParams.WRAP_CONTENT);
                    searchCoverParams.addRule(RelativeLayout.CENTER_VERTICAL);
                    flCover.setLayoutParams(searchCoverParams);

                    ivbookicon.setMaxWidth(img_width);
                    ivbookicon.setMinimumWidth(img_width);
                }

                // The spinner is hidden on both success and failure, so it never outlives the
                // request.
                progressBookLoader.setVisibility(View.GONE);

                // Listeners get the bitmap only while it is still usable; a recycled bitmap is
                // skipped.
                if (bookViewListener != null && ! image.isRecycled()) {
                    bookViewListener.onTitleImageLoaded(image, isFromSearch);
                }
            }
        });
    }

    /**
     * Any value other than 1 clears the shared sample flag.
     */
    public void setZipstatus(int sampleAttached){
        if(sampleAttached == 1)
            isSamplebadge = true;
        else
            isSamplebadge = false;
    }

    /**
     * Shows the download button when flag is true; false leaves it as it is. Status 2 or 4
     * relabels it "Open", which skips the network check on tap.
     */
    public void showDownloadButton(boolean flag)
    {
        if(flag) {
            ptDownloadButton.setVisibility(View.VISIBLE);
            if (titleObject.getDownloadStatus() == 2 || titleObject.getDownloadStatus() == 4) {
                ptDownloadButton.setText("Open");
            }
            ptDownloadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Opening works offline; any other label must pass the network check first.
                    if(ptDownloadButton.getText().toString().equalsIgnoreCase("Open") || Utils.checkNetworkAndShowToast(mContext, true)){
                        Utils.clearlastFFReadeType(mContext,"titleType");
                        Utils.clearlastFFReadDetails(mContext,"bookId");
                        Utils.clearlastFFReadDetails(mContext,"contextkey");
                        // Builds the navigatetotitle deep link. Example: title T1 on shelf S9
                        // named "My Shelf" gives
                        // .../T1?shelfId=S9&shelfname=My%20Shelf&startdownload=true; with no shelf
                        // data the link is .../T1?startdownload=true.
                        String titleDeeplink = "dradato://navigatetotitle/" + titleObject.getTitleID();
                        if (!TextUtils.isEmpty(titleObject.getShelfId())){
                            titleDeeplink += "?shelfId="+titleObject.getShelfId();
                        }
                        if (!TextUtils.isEmpty(titleObject.getShelfName())){
                            titleDeeplink += "&shelfname="+ Uri.encode(titleObject.getShelfName());
                        }
                        if (titleDeeplink.contains("?")) {
                            titleDeeplink += "&startdownload=true";
                        }else {
                            titleDeeplink += "?startdownload=true";
                        }
                        // The deep link goes to the web client and the host screen then closes, so
                        // mContext must be an Activity here.
                        CustomWebClient.getInstance().processUrl(mContext,titleDeeplink,null,null);
                        ((Activity)mContext).finish();
                    }
                }
            });
        }
    }

    /**
     * Tags both shelf containers with the title's getId() rather than its title ID, then binds
     * with click handling always enabled.
     */
    public void setBookDetails (TitleObject titleObject, boolean isFromLibrary) {
        if (cvContainer != null) {
            cvContainer.setTag (titleObject.getId());
        }

        if (llContainer != null) {
            llContainer.setTag (titleObject.getId());
        }

        setBookDetails (titleObject, isFromLibrary, true);
    }

    /**
     * Removes the card lift that init adds for tablets. It acts only on API 21+ and only on shelf
     * tiles, since search rows have no card.
     */
    public void hideShadows () {
        if ((cvContainer != null) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)) {
            cvContainer.setElevation(0);
        }
    }

    /**
     * Opens the title detail screen, passing the cover frame along and reading the title ID from
     * the tapped view's tag.
     */
    private OnClickListener onDetailClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if(isFromSearch || isFromLibrary) {
                groupTransition = false;
            }
            String titleID = (String) v.getTag();
            CustomBookShelfUtils.startDetailViewActivity (mContext, titleID, titleObject,  flCover);
        }
    };

    private OnClickListener onSearchClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            String titleID = (String) v.getTag();
            CustomBookShelfUtils.startDetailViewActivity (mContext, titleID, titleObject,  flCover);
        }
    };

    public void setBookViewListener(BookViewListener bookViewListener) {
        this.bookViewListener = bookViewListener;
    }

    public BookViewListener getBookViewListener() {
        return bookViewListener;
    }

    /**
     * Hides the info panel and stops any animation running on it.
     */
    public void hideInfo(){
        if(infoView != null){
            infoView.setVisibility(GONE);
            infoView.clearAnimation();
        }
    }

    /**
     * Only turns a badge on; nothing here turns the other badge off.
     */
    public void setBadgeVisibility(boolean isSample) {
        if(isSample){
            ivBadge_sample.setVisibility(View.VISIBLE);
        } else {
            ivBadge.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Uses INVISIBLE so the audio badge keeps its space; false leaves the badge unchanged.
     */
    public void hideAudioBadge(boolean isSample)
    {
        if(isSample)
        {
            ivBadge_audio.setVisibility(View.INVISIBLE);
        }
    }

    public static int getIconHeight() {
        return BOOK_IMG_HEIGHT;
    }
    public static int getIconWidth() {
        return BOOK_IMG_WIDTH;
    }
    public ImageView getIvbookicon() {
        return ivbookicon;
    }

    public void setBookTitle(String title){
        tvbooktitle.setText(title);
    }

    /**
     * A null or empty name hides the label; the text is set either way.
     */
    public void setAuthorName(String authorName){
        if(authorName == null || authorName.equals("") || authorName.length() < 1) {
            tvAuthorName.setVisibility(View.GONE);
        }
        tvAuthorName.setText(authorName);
    }

    /**
     * The price argument is not read; the text comes from titleObject.getPrice(), so a title must
     * be bound first. Free titles show "FREE" on shelf tiles, and search rows hide both price
     * labels in every case.
     */
    public void setPrice(String price){
        if(titleObject.isFreeTitle() && BookShelfTheme.PRICE_SECTION_VISIBILITY)
        {
            if(!isFromSearch){
                tvPrice.setText("FREE");
            } else {
                tvListPrice.setVisibility(View.GONE);
                tvPrice.setVisibility(View.GONE);
            }
        }
        else
        {
            if(isFromSearch){
                tvListPrice.setVisibility(View.GONE);
                tvPrice.setVisibility(View.GONE);
            } else {
                tvPrice.setText(titleObject.getPrice());
            }
        }
    }

    public void hidePriceLabel()
    {
        tvPrice.setVisibility(View.GONE);
    }

    public TitleObject getTitleObject() {
        return titleObject;
    }

    public boolean isTitleImageLoaded () {
        return titleImageLoaded;
    }

    /**
     * Also tags the shelf container with getId(), so the container tag follows whichever title was
     * bound last.
     */
    public void setTitleObject(TitleObject titleObject) {
        this.titleObject = titleObject;
        if (llContainer != null) {
            llContainer.setTag (titleObject.getId());
        }
    }

    /**
     * Sets the shared sample flag from the stored status. It becomes true when the sample field is
     * "1" and the title status is 2 or 4, and false when the sample field is empty or holds any
     * other value. A sample of "1" with any other title status leaves the flag as it was.
     */
    private void setBookBadge(String titleId){
        arrBookStatus = CustomBookShelfUtils.getDownloadedBooksStatus((PapyrusBaseLibraryActivity)mContext, titleId);

        String sampleDownload = arrBookStatus[2];
        if(!sampleDownload.equalsIgnoreCase("")) {
            if (sampleDownload.equalsIgnoreCase("1"))
            {
                int titleDownload = Integer.parseInt(arrBookStatus[0]);

                if(titleDownload == 2 || titleDownload == 4) {
                    isSamplebadge = true;
                }
            }
            else
                isSamplebadge = false;
        }
        else {
            isSamplebadge = false;
        }
    }

    /**
     * Shows the overlay and the status text without animation and labels it WAITING. It also makes
     * the overlay tappable, so the user can reach the download-or-buy handler, and removes any
     * visible loader.
     */
    public void showWaitingScreen()
    {
        setVisibilities(INVISIBLE, VISIBLE, INVISIBLE, VISIBLE, true, false);
        tvBookInfo.setClickable(false);
        tvBookInfo.setBackgroundResource(R.drawable.cancel_buy);
        tvBookInfo.setText("WAITING");
        ivOverLay.setClickable(true);
        if(loaderView != null && loaderView.getVisibility() == VISIBLE)
        {
            removeLoaderView();
        }
    }

    /**
     * Redraws the tile for a download status. The listener hears the status first, even when no
     * title is bound. Clickability is then reset, and a pending download in DownloadService
     * overrides the status and shows the waiting screen. Otherwise each known status picks a
     * setVisibilities combination and adds or removes the loader; an unmatched status changes
     * nothing beyond the reset.
     */
    public void updateUI(int download_status, boolean showInfo, boolean noAnimation) {

        Utils.Logd("book view", "book view updating ui with status:"+download_status);

        if (bookViewListener != null) {
            bookViewListener.updateButtons(download_status);
        }

        tvBookInfo.setClickable(false);
        ivOverLay.setClickable(false);
        tvBookInfo.setBackgroundResource(R.drawable.transparent);

        if(titleObject != null)
        {
            boolean pendingVisibility = DownloadService.isPending(titleObject.getTitleID());
            if(pendingVisibility)
            {
                showWaitingScreen();
                return;
            }

            switch(download_status) {
                case PapyrusConst.ACTION_FILE_DOWNLOAD:
                    // Free or already purchased titles read DOWNLOAD; all others read BUY.
                    if (titleObject.isFreeTitle() || titleObject.getTitlePurchaseState() == PurchaseStates.PURCHASED) {
                        btnCoverInfo.setText("DOWNLOAD");
                    } else {
                        btnCoverInfo.setText("BUY");
                    }

                    // With showInfo true, setVisibilities only hides the info button and leaves
                    // the overlay as it was. With false, it hides the overlay (at once if
                    // noAnimation, otherwise by fading) and resets the cover alpha.
                    if (showInfo) {
                        setVisibilities(INVISIBLE, INVISIBLE, INVISIBLE, INVISIBLE, noAnimation, showInfo);
                    } else {
                        setVisibilities(INVISIBLE, INVISIBLE, INVISIBLE, INVISIBLE, noAnimation, false);
                    }

                    if(loaderView != null && loaderView.getVisibility() == VISIBLE)
                    {
                        removeLoaderView();
                    }
                    break;
                case PapyrusConst.ACTION_FILE_CANCELDOWNLOAD:
                    // Shows the overlay and status text, and adds the loader, animating it in
                    // unless noAnimation is set.
                    setVisibilities(INVISIBLE, VISIBLE, INVISIBLE, VISIBLE, noAnimation, false);
                    Utils.Logd(TAG, "book view showing cancel download status for book :"+titleObject.getTitleName());
                    addLoaderView(!noAnimation);
                    break;
                case PapyrusConst.ACTION_FILE_READ:
                    setBookBadge(titleObject.getTitleID());

                    Utils.Logd(TAG, "book view showing read status for book :"+titleObject.getTitleName());

                    if (loaderView != null && loaderView.getVisibility()== VISIBLE) {
                        removeLoaderView();
                    }
                    if(showInfo) {
                        ivInfo.setImageDrawable(mContext.getResources().getDrawable(R.drawable.book_info_bottom));
                    }
                    // On the first-download path, the badge, overlay, button and text all show,
                    // with OPEN and ADDED TO LIBRARY; otherwise only the badge shows and the
                    // overlay goes away.
                    if (isBookDonwloadedFirstTime) {
                        setVisibilities(VISIBLE, VISIBLE, VISIBLE, VISIBLE, noAnimation, false);
                        btnCoverInfo.setText("OPEN");
                        tvBookInfo.setText("ADDED TO LIBRARY");
                    } else {
                        setVisibilities(VISIBLE, INVISIBLE, INVISIBLE, INVISIBLE, noAnimation, false);
                    }

                    // removeLoaderView checks for null itself, so this call needs no guard.
                    removeLoaderView();
                    break;
                case PapyrusConst.ACTION_FILE_UNZIPPING:
                    tvBookInfo.setText("INSTALLING..");
                    setVisibilities(INVISIBLE, INVISIBLE, INVISIBLE, VISIBLE, noAnimation, false);
                    // Switches an existing loader to install progress; addLoaderView then creates
                    // a loader if none exists and resets its progress to 0.
                    setOnDownloadComplete();
                    addLoaderView(!noAnimation);
                    break;
                case PapyrusConst.ACTION_FILE_UPDATE:
                    setBookBadge(titleObject.getTitleID());
                    if(showInfo) {
                        ivInfo.setImageDrawable(mContext.getResources().getDrawable(R.drawable.library_update_book));
                    }
                    setVisibilities(VISIBLE, INVISIBLE, INVISIBLE, INVISIBLE, noAnimation, false);
                    removeLoaderView();
                    break;

                case PapyrusConst.ACTION_FILE_CANCELUPDATE:
                    setBookBadge(titleObject.getTitleID());
                    setVisibilities(INVISIBLE, VISIBLE, INVISIBLE, VISIBLE, noAnimation, false);
                    Utils.Logd(TAG, "book view showing cancel download status for book :"+titleObject.getTitleName());
                    addLoaderView(!noAnimation);
            }
        }
    }

    /**
     * Redraws using the stored download status; does nothing when no title is bound.
     */
    public void updateUI(boolean showInfo, boolean noAnimation) {
        if (titleObject != null) {
            updateUI(titleObject.getDownloadStatus(), showInfo, noAnimation);
        }
    }

    public void setOnDownloadComplete(){
        if(loaderView != null){
            loaderView.setCurrProgressType(LoaderView.PROGRESS_TYPE_INSTALL);
        }
    }

    /**
     * Creates the loader without animation when NotificationHelper still tracks progress for this
     * title, so a tile bound mid-download picks up the bar. Search tiles never get a loader, so
     * their progress is dropped.
     */
    public void setProgress(int progress){

        if(titleObject != null && NotificationHelper.mapProgress.containsKey(titleObject.getTitleID()) && loaderView == null){
            addLoaderView(false);
        }

        if(loaderView != null){
            loaderView.setProgress(progress);
        }
    }

    public AppClickListener getAppClickListener() {
        return appClickListener;
    }

    /**
     * Builds a listener only when none exists; an existing one stays bound to the title it was
     * built for.
     */
    public void setAppClickListener( boolean isFromLibrary) {
        if(appClickListener == null) {
            appClickListener = new AppClickListener(mContext, titleObject, AppClickListener.BTN_TYPE_CONTAINER, isFromLibrary, flCover, bookViewListener);
        }
    }

    private ScaleAnimation animShowLoader = null;
    /**
     * Acts on shelf tiles only. The loader's outer size is 80dp plus a 10dp stroke, in pixels, so
     * density 2.0 gives 160 + 20 = 180 px square. An existing loader view is reused and its
     * progress reset to 0, and the grow animation is built once and kept at its end state.
     */
    private void addLoaderView(boolean animate){
        if (!isFromSearch) {
            int width = (int) (80 * PapyrusConst.DISPLAY_DENSITY);

            int strokewidth = (int) (10 * PapyrusConst.DISPLAY_DENSITY);
            if(loaderView == null) {
                loaderView = new LoaderView(mContext, strokewidth, width, BookShelfTheme.BOOKSHELF_THEME_COLOUR, Color.parseColor("#ffffff"), Color.parseColor("#ffffff"));
                loaderContent.addView(loaderView);
            }
            loaderView.setProgress(0);
            loaderContent.clearAnimation();

            if(animShowLoader == null) {
                animShowLoader = new ScaleAnimation(0.0f, 1.0f, 0.07f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                animShowLoader.setFillAfter(true);
                animShowLoader.setDuration(500);
            }

            loaderView.getLayoutParams().width = width + strokewidth;
            loaderView.getLayoutParams().height = width + strokewidth;

            if (animate) {
                loaderContent.setAnimation(animShowLoader);
                loaderContent.startAnimation(animShowLoader);
            }
        }
    }

    /**
     * Stops the animations on the holder and the loader before detaching, then nulls the field so
     * the next addLoaderView builds a fresh loader.
     */
    private void removeLoaderView(){

        if(loaderView != null)
        {
            // stop running animations before detaching the loader
            loaderContent.clearAnimation();
            loaderView.clearAnimation();

            loaderContent.removeView(loaderView);
            loaderView = null;
        }
    }

    /**
     * Applies one display state for the badge, overlay, info button and status text. A visible
     * badge becomes the sample badge when the shared sample flag is set. iconAlphaAnim is a
     * zero-length, full-alpha animation that undoes the 40% dim applied in setState mode. Without
     * setState, noAnimationMode sets everything at once; otherwise the overlay fades in or out
     * toward its target. Example: (VISIBLE, INVISIBLE, INVISIBLE, INVISIBLE, false, false) fades
     * the overlay out, restores the icon and hides the button.
     */
    private void setVisibilities(int badgeVisibility, int underLayVisibility,
                                 int btnCoverInfoVisibility, int textInfoVisibility, boolean noAnimationMode, boolean setState) {

        ivBadge.setVisibility(badgeVisibility);
        ivBadge_sample.setVisibility(GONE);

        if ((badgeVisibility == VISIBLE) && (isSamplebadge)) {
            ivBadge.setVisibility(GONE);
            ivBadge_sample.setVisibility(VISIBLE);
        }

        AlphaAnimation iconAlphaAnim = new AlphaAnimation(1.0f, 1.0f);
        iconAlphaAnim.setDuration(0);
        iconAlphaAnim.setFillAfter(true);

        if(setState) {
            // In setState mode, an overlay with no badge dims the cover to 40% opacity and holds
            // it there.
            if((underLayVisibility == VISIBLE) && (badgeVisibility == INVISIBLE)){
                AlphaAnimation alphaAnim = new AlphaAnimation(0.4f, 0.4f);
                alphaAnim.setDuration(0);
                alphaAnim.setFillAfter(true);
                ivbookicon.setAnimation(alphaAnim);
                ivbookicon.startAnimation(alphaAnim);
            }
            btnCoverInfo.setVisibility(btnCoverInfoVisibility);
        }

        if(noAnimationMode && !setState) {
            ivOverLay.setVisibility(underLayVisibility);
            btnCoverInfo.setVisibility(btnCoverInfoVisibility);
            ivbookicon.setAnimation(iconAlphaAnim);
            ivbookicon.startAnimation(iconAlphaAnim);
        }
        else {
            if ((badgeVisibility == VISIBLE) && (setState)) {
                ivbookicon.setAnimation(iconAlphaAnim);
                ivbookicon.startAnimation(iconAlphaAnim);
                btnCoverInfo.setVisibility(btnCoverInfoVisibility);
            } else if ((badgeVisibility == VISIBLE) && (!setState)) {
                ivOverLay.setAnimation(animFadeOutOverlay);
                ivOverLay.startAnimation(animFadeOutOverlay);

                ivbookicon.setAnimation(iconAlphaAnim);
                ivbookicon.startAnimation(iconAlphaAnim);
                btnCoverInfo.setVisibility(btnCoverInfoVisibility);
            } else if ((badgeVisibility != VISIBLE) && (!setState)) {
                if (underLayVisibility == VISIBLE) {
                    ivOverLay.setAnimation(animFadeInOverlay);
                    ivOverLay.startAnimation(animFadeInOverlay);
                } else {
                    ivOverLay.setAnimation(animFadeOutOverlay);
                    ivOverLay.startAnimation(animFadeOutOverlay);
                }

                ivbookicon.setAnimation(iconAlphaAnim);
                ivbookicon.startAnimation(iconAlphaAnim);
                btnCoverInfo.setVisibility(btnCoverInfoVisibility);
            } else if (!setState) {
                btnCoverInfo.setVisibility(VISIBLE);
                if (btnCoverInfoVisibility == VISIBLE) {
                    btnCoverInfo.setAnimation(animShowInfo);
                    btnCoverInfo.startAnimation(animShowInfo);
                } else {
                    btnCoverInfo.setAnimation(animHideInfo);
                    btnCoverInfo.startAnimation(animHideInfo);
                }

                if (underLayVisibility == VISIBLE) {
                    ivOverLay.setAnimation(animFadeInOverlay);
                    ivOverLay.startAnimation(animFadeInOverlay);
                } else {
                    ivOverLay.setAnimation(animFadeOutOverlay);
                    ivOverLay.startAnimation(animFadeOutOverlay);
                    ivbookicon.setAnimation(iconAlphaAnim);
                    ivbookicon.startAnimation(iconAlphaAnim);
                }
            }
        }

        // Status text visibility is applied in every mode.
        tvBookInfo.setVisibility(textInfoVisibility);
    }

    /**
     * Stores forceDownload as the shared sample flag, then starts a download for free or purchased
     * titles, and for unpurchased ones when forced. An unpurchased, unforced title shows a
     * purchase-disabled dialog only when in-app purchase is off; with it on, or for any other
     * purchase state, nothing happens here. appClickListener must already be set.
     */
    public void downloadOrBuyBook (boolean forceDownload) {
        isSamplebadge = forceDownload;
        if(titleObject.isFreeTitle()) {
            appClickListener.downloadBook(null, forceDownload);
        } else if(titleObject.getTitlePurchaseState() == PurchaseStates.PURCHASED) {
            Utils.Logd("inappdetails", "inappdetails titleObject.getTitlePurchaseState() :" + titleObject.getTitlePurchaseState());
            appClickListener.downloadBook(null, forceDownload);
        } else {
            if (titleObject.getTitlePurchaseState() == PurchaseStates.NOT_PURCHASED) {
                if (forceDownload) {
                    appClickListener.downloadBook(null, forceDownload);
                } else {
                    if (!BookShelfTheme.ENABLE_INAPPPURCHASE) {
                        String shelfName = PapyrusConst.BOOK_SHELF_NAME;
                        // Two specific shelf names are replaced with a fixed display name before
                        // it fills #SHELF_NAME# in the message.
                        if (shelfName.equalsIgnoreCase("hummingbird") || shelfName.equalsIgnoreCase("dradato")) {
                            shelfName = "My Must Reads";
                        }
                        CustomDialog nw = new CustomDialog(mContext, new String[]{getResources().getString(R.string.bs_myshelves_ok)}, "",
                                getResources().getString(R.string.bs_purchase_disabled_msg).replace("#SHELF_NAME#", shelfName), null);
                        nw.show();
                    }
                }
            }
        }
    }

    /**
     * Null or recycled bitmaps are ignored, leaving the current cover in place.
     */
    public void setImageBitmap(Bitmap image) {
        if (image != null && !image.isRecycled()) {
            ivbookicon.setImageBitmap(image);
        }
    }

    public void setEbookBadgeVisibility(int visibility) {
    }
}

/*
 * Shows one title's detail screen and drives its download, update, sample, delete, share and like
 * or comment actions. onCreate runs init, initListener, initShapeDrawables, initAnimations and
 * setUI in that order. It then starts GetTitleDetailsAsynch, either at once or when the
 * shared-element enter transition ends. That task renders a cached detail XML for the title,
 * fetches the server copy, parses whichever changed into a new TitleObject, reconciles its
 * download status with the local books database, and pushes the result to the views through
 * onProgressUpdate and onPostExecute. Button visibility is a state machine in setButtonStatus,
 * keyed by download status codes and by the database zip status, where "1" marks a downloaded
 * sample. Several fields are static, among them bookID, SAMPLECLICKED and isActivityActive, so
 * every instance, the background task and the download callbacks all share them.
 */
package com.dradato.bookshelf;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.transition.Transition;
import android.transition.TransitionInflater;
import android.transition.TransitionManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.InflateException;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.snackbar.Snackbar;
import com.dradato.baselibrary.BookShelfTheme;
import com.dradato.baselibrary.PapyrusBaseLibraryActivity;
import com.dradato.baselibrary.PapyrusConst;
import com.dradato.baselibrary.ShowAlert;
import com.dradato.baselibrary.librarydb.Books;
import com.dradato.bookshelfparser.DetailsXMLParser;
import com.dradato.bookshelfparser.TitleDetailData;
import com.dradato.bookshelfparser.TitleObject;
import com.dradato.customviews.CustomDialog;
import com.dradato.customviews.PTextView;
import com.dradato.glide.GlideUtils;
import com.dradato.mmrbookshelf.R;
import com.dradato.purchase.PurchaseStates;
import com.dradato.sociallayer.MBConst;
import com.dradato.sociallayer.SocialLayer;
import com.dradato.util.DownloadService;
import com.dradato.util.NewsLetterSignUp;
import com.dradato.util.NotificationHelper;
import com.dradato.utils.BlurBuilder;
import com.dradato.utils.ColorUtils;
import com.dradato.utils.CustomWebClient;
import com.dradato.utils.DisplayUtils;
import com.dradato.utils.FileUtils;
import com.dradato.utils.GetAnimation;
import com.dradato.utils.OnTouchScaleAnimator;
import com.dradato.utils.SharedPref;
import com.dradato.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.Timer;

/**
 * <p>
 * This Activity shows the details of the specific Book.
 * </p>
 */
public class BookDetailActivity extends PapyrusBaseLibraryActivity implements ShareListAdaptter.OnActivityInteractionListener,
        SimpleSwipeDetector.SimpleGestureListener
{
    /**
     * Root coordinator layout; the retry snackbar is attached to it and it gives the haptic pulse
     * when that snackbar appears.
     */
    private CoordinatorLayout clParent;
    /**
     * Full-screen view handed over by the web view's chrome client; it is non-null only while that
     * view is on screen, which lets onShowCustomView detect a second show request.
     */
    private View mCustomView;
    private Context mContext;
    /**
     * Decides the layout file, which description web view is used, the tablet-only animations and
     * the button widths in actionButtonsDimensions.
     */
    private boolean isTablet;
    private LinearLayout llbookInfo;
    private LinearLayout llTitleName_Share;
    private ProgressBar pbloading_booninfo;
    private LinearLayout titleIdSet, llBookInfo;
    private PTextView tvTitleIdval;
    private PTextView tvTitleIdlbl;
    private LinearLayout llShare, llParentBtnContainer;
    private RelativeLayout llOpenUpdateBtns;
    private RelativeLayout rlTopBar;
    private PTextView btnsampledownload, opensampledownload;
    private LinearLayout llBookUpdateInfo;
    private PTextView tvCurrentVersion, tvUpdateVersion;
    private PTextView tvBookUpdatedInUpdate, tvBookVersionInUpdate, tvBookSizeInUpdate;
    private PTextView tvBookUpdated, tvBookVersion, tvBookSize;

    /**
     * Cover view of the title; it also owns the download click listener and the badges, and it
     * reports progress back through bookViewListener.
     */
    private BookView bookView;
    private RelativeLayout rlBannerContent;
    private View viewclick;

    private PTextView btnRemoveTitle;
    private Button btnEmptyLike, btnEmptyComment;
    private PTextView btnOpen, btnUpdate;
    private BookDetailDownloadButton btnDownload;
    private PTextView tvBookTitleDetail, tvHeaderBookName, tvBookPrice, tvbookpriceexpiry,
            tvBookAuthor, tvLikesNum,
            tvCommentsNum, tvReadersNum,
            tvSubscriptionBookPrice;
    private RelativeLayout ratingbarcontainer;
    private FrameLayout flParentLikeCommentBar;
    private LinearLayout llEmptyLikesOrComments;
    private RelativeLayout llLikeCommentBar;
    private LinearLayout llLikes, llComments;
    private ImageButton ibBackbutton;
    private ImageView ivBG, ivHeaderBG;
    private ProgressBar titleDetailProgressBar;
    private WebView wvBookDetails;
    private Bitmap blurBitmap;
    /**
     * Copied from the one-shot global PapyrusConst.AUTO_START_DOWNLOAD in onCreate; onPostExecute
     * reads it and calls triggerDownload once the details are loaded.
     */
    private boolean autoDownload = false;
    /**
     * True while the info panel is shown instead of the description web view; it stops repeated
     * taps on the same tab from re-running the swap and its fade.
     */
    private boolean isInfoClicked = false;
    /**
     * Static flag that is true while the current or last download is the sample; downloadSample
     * and a parsed zip status of "1" set it, downloadTitle clears it, and the cancel and unzip
     * branches of setButtonStatus read it.
     */
    private static boolean SAMPLECLICKED;
    private boolean isDownloadedBookSample;
    private int sampledownloadstatus = 0;
    /**
     * Checksums read from the parsed XML keys "SampleTitleChecksum" and "Checksum"; they become
     * PapyrusConst.CURRENT_BOOK_CHECKSUM when the database row has no checksum of its own.
     */
    private String sampleTitleChecksum = "", TitleChecksum = "";
    /**
     * Last successfully parsed detail XML, null until the first parse succeeds; displayBookDetails
     * and showDetailWV choose between full rendering and a fallback based on it.
     */
    private TitleDetailData titleDetailData = null;
    /**
     * Passed as the sample flag by triggerDownload; nothing in this class assigns it after its
     * initializer, so the automatic download asks for the full title.
     */
    private boolean bundledSample = false;
    /**
     * Static id of the title on screen, read from the "BundleExtra" bundle in init and
     * onNewIntent. It is the key into mapExtras, the cache file name and every database lookup,
     * and it is shared by all instances.
     */
    private static String bookID = "";
    /**
     * Link chosen by openShareSheet and later sent as EXTRA_TEXT when the user picks a share
     * target in onActivityClicked.
     */
    private static String SHARE_LINK = "";
    private static Timer timerProgress;
    /**
     * Static; true from the end of onResume until onPause or onBackPressed. Background progress
     * and download callbacks check it before touching the views.
     */
    private static boolean isActivityActive;
    /**
     * Oval in the theme colour that setButtonState uses as the selected background; the same
     * drawable instance is shared by every selected button.
     */
    private ShapeDrawable bgSelected;
    /**
     * Cancel control of the share sheet; it is looked up on phones only, so it stays null on
     * tablets and initListener checks for that.
     */
    private TextView tvCancel;
    /**
     * Static marker for a sample request made before the sample checksum was known; onPostExecute
     * replays downloadSample once and clears it.
     */
    private static boolean isSampleDownloadClicked;
    /**
     * Subfolder of the bookshelf base directory where each title's detail XML is cached as
     * <bookID>.xml.
     */
    private static final String TITLE_FOLDER_NAME = "titledetail";
    private MBRatingbar titleratingbar;
    /**
     * Each set pairs the shared fade-in with one slide; initAnimations builds them, and
     * animateViews and startTitleDetailAsync start them.
     */
    private AnimationSet animSetRight, animSetLeft, animSetTop, animSetBottom;
    private TranslateAnimation slideFromLeft, slideFromRight, slideFromBottom, slideFromTop;
    private ScaleAnimation scaleFromBottom;
    /**
     * Width in dp chosen from the screen density bucket in actionButtonsDimensions and applied to
     * the five action buttons.
     */
    private int actionButtonWidth;
    /**
     * Replaced in init by the intent's "transition" extra, which defaults to false, so the
     * initializer value never reaches the later checks; onSwipe sets it to false so that back uses
     * a plain finish.
     */
    boolean withTransition = true;
    /**
     * Small integer ids given to the buttons by setId in initListener, so that the shared onClick
     * listener can switch on getId.
     */
    private static final int BTN_BOOK_DETAILS = 1, BTN_BOOK_INFO = 2, BTN_DOWNLOAD = 3, BTN_UPDATE = 4, BTN_OPEN = 5,
            BTN_LIKE = 6, BTN_COMMENT = 7, BTN_REMOVE_TITLE = 8, BTN_SAMPLE_UPDATE = 11, BTN_SAMPLE_DOWNLOAD = 9, BTN_SAMPLE_OPEN = 10, BTN_SHARE = 11, BTN_CANCEL = 13;
    private ProgressDialog pdLoader;
    /**
     * Current title model. It is first taken from mapExtras and is replaced by a new instance each
     * time parseTitleDetailsXML succeeds, on the worker thread.
     */
    private TitleObject titleObject;
    /**
     * Receives every touch from dispatchTouchEvent; a right swipe closes the screen through
     * onSwipe.
     */
    private SimpleSwipeDetector simpleSwipeDetector;

    private Interpolator accDecInterpolator;
    private OnTouchScaleAnimator onTouchScaleAnimator;
    /**
     * Set once the description page has finished loading or a retry snackbar has appeared, so the
     * end of the bottom slide animation does not show the spinner again.
     */
    private boolean hideProgressBar = false;
    private Animation fadeInAnimation = null;
    /**
     * True until the first render; while it is true, updateButtons callbacks from the cover are
     * ignored, and the first render plays the entry animations.
     */
    private boolean isLoadingfirst = true;
    private SharedPreferences sharedPref;
    private SharedPreferences.Editor editor;
    /**
     * Zip status string of the database row (index 2 of getDownloadedBooksStatus); "1" means the
     * downloaded content is the sample. It is refreshed in parseTitleDetailsXML, setButtonStatus
     * and restoreBookStatus.
     */
    String ZipStatus = "-1";
    private BottomSheetBehavior mBottomSheetBehavior;
    private RecyclerView mRecyclerView;
    NestedScrollView nestedScrollView;
    /**
     * Theme colour captured in init and written back to the global in onResume, so a colour set by
     * another screen does not stay in effect here.
     */
    private int themeColour;
    /**
     * Title objects passed in by the caller, keyed by title id; they let the cover and badges show
     * before any XML has loaded.
     */
    private HashMap<String, TitleObject> mapExtras;
    /**
     * Orientation saved when a full-screen web video starts and restored in onHideCustomView.
     */
    private int mOriginalOrientation;
    /**
     * System UI flags saved before immersive full-screen mode and restored when the custom view
     * hides.
     */
    private int mOriginalSystemUiVisibility;
    private WebChromeClient.CustomViewCallback mCustomViewCallback;
    Snackbar snackbar;
    /**
     * Static weak reference to the newest instance; updateBookInDetail posts its UI work through
     * it without keeping a finished activity alive.
     */
    private static WeakReference<BookDetailActivity> weakReferenceBD;
    private static String navigationType;
    /**
     * Bundle key under which callers and the login flow pass the id of the title to display.
     */
    public static final String BOOK_ID_TO_DISPLAY = "bookToDisplay";

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // A restored instance closes itself at once instead of rebuilding the screen from saved
        // state.
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null)
        {
            finish();
            return;
        }
        if (PapyrusConst.IS_STATUSBAR_VISIBLE)
        {
            // Leaves full-screen mode when the configuration wants the status bar; the same step
            // is repeated after the layout is set.
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        mContext = this;
        // Refreshed on every create so that updateBookInDetail always posts to the latest
        // instance.
        weakReferenceBD = new WeakReference<>(this);
        DisplayUtils.setScreenConfiguration(this);
        // Get current screen dimension
        DisplayUtils.setCurrentScreenDimension(mContext);

        isTablet = DisplayUtils.isTabletDevice(mContext);
        simpleSwipeDetector = new SimpleSwipeDetector(this, this);
        // The global flag is cleared as it is consumed, so only this instance starts an automatic
        // download.
        if (PapyrusConst.AUTO_START_DOWNLOAD)
        {
            PapyrusConst.AUTO_START_DOWNLOAD = false;
            autoDownload = true;
        }
        try
        {
            // If inflation throws InflateException, the same layout is inflated once more; a
            // second failure is not caught.
            if (isTablet)
            {
                setContentView(R.layout.book_detail_view_tablet);
            }
            else
            {
                setContentView(R.layout.book_detail_view);
            }
        }
        catch (InflateException e)
        {
            if (isTablet)
            {
                setContentView(R.layout.book_detail_view_tablet);
            }
            else
            {
                setContentView(R.layout.book_detail_view);
            }
        }

        // Init book detail activities
        this.init();
        // Must run after init, because it wires the views found there and uses tvCancel, which is
        // null on tablets.
        this.initListener();
        this.initShapeDrawables();
        this.initAnimations();
        // setUI adds the rating bar, whose tint setBlurredBg may change later when the cover image
        // arrives.
        this.setUI();

        // Recorded after init, so the "lastActivityName" check inside init still sees the previous
        // screen's name; onResume compares the same key to detect a return from login.
        Utils.saveDetails(getApplicationContext(), "lastActivityName", "" + this.getClass().getName());

        if (mapExtras != null)
        {
            titleObject = mapExtras.get(bookID);

            if (titleObject != null)
            {
                // The isTitleImageLoaded check skips a second load when init has already started
                // one.
                if (!bookView.isTitleImageLoaded())
                {
                    bookView.setTitleImage(
                            BookView.getTitleImageUrl(titleObject.getTitleImage()),
                            BookView.getCdnTitleImageUrl(titleObject.getCdnTitleImage()),
                            titleObject.getImageChecksum(), mContext);
                }
            }
        }

        if (PapyrusConst.IS_STATUSBAR_VISIBLE)
        {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        // With a shared-element transition on Lollipop and later, loading waits for the transition
        // to end or cancel in setupEnterAnimation; otherwise the detail fetch starts here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && withTransition)
            setupEnterAnimation();
        else
        {
            if (bookID != null && !bookID.equals(""))
            {
                getTitledetailsasync = new GetTitleDetailsAsynch();
                // Utils.doExecuteOnExecutor decides whether the task runs on the thread-pool
                // executor or through plain execute.
                if (Utils.doExecuteOnExecutor())
                    getTitledetailsasync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                else
                    getTitledetailsasync.execute();
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // Reuses the running screen. It takes the new title id and refreshes the sample flag of
        // the current title from the "isSample" extra, then redraws the buttons; the details are
        // not fetched again here.
        Bundle bundleExtras = intent.getExtras().getBundle("BundleExtra");
        if (bundleExtras != null)
        {
            bookID = bundleExtras.getString(BOOK_ID_TO_DISPLAY);
        }
        Utils.Logd("process_detail", "onNewIntent");
        if (titleObject != null)
        {
            titleObject.SetIsSampleTitleExist(intent.getStringExtra("isSample"));
            Utils.Logd("process_detail", "onNewIntent" + " value" + intent.getStringExtra("isSample"));
            setButtonStatus();
        }

    }

    /**
     * Initialize all attributes and view elements for the Book detail screen.
     */
    private void init()
    {
        // Intialize RecyclerVIew for Share Sheet
        mRecyclerView = (RecyclerView) findViewById(R.id.rvBottomSheet);
        // Bottom sheet that lists the share targets; with a peek height of 0, the collapsed state
        // hides it completely.
        mBottomSheetBehavior = BottomSheetBehavior.from(findViewById(R.id.rl_bottom_sheet));
        mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        mBottomSheetBehavior.setPeekHeight(0);
        mBottomSheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback()
        {
            @Override
            public void onStateChanged(View bottomSheet, int newState)
            {

            }

            @Override
            public void onSlide(View bottomSheet, float slideOffset)
            {

            }
        });
        // The share grid has 3 columns on tablets and 4 on phones.
        int gridColumnLimit = PapyrusConst.IS_TABLET ? 3 : 4;

        GridLayoutManager mLayoutManager = new GridLayoutManager(this, gridColumnLimit);
        mRecyclerView.setLayoutManager(mLayoutManager);


        // A missing "transition" extra gives false, so callers must ask for the shared-element
        // animation explicitly.
        withTransition = getIntent().getBooleanExtra("transition", false);
        Bundle bundleExtras = getIntent().getExtras().getBundle("BundleExtra");
        if (null != bundleExtras)
        {
            bookID = bundleExtras.getString(BOOK_ID_TO_DISPLAY);
            navigationType = bundleExtras.getString(PapyrusConst.NAVIGATION_TYPE);
            // Unchecked cast of the serialized map; a caller that puts another type under
            // "hashMapExtra" fails here with ClassCastException.
            mapExtras = (HashMap<String, TitleObject>) bundleExtras.get("hashMapExtra");
        }

        clParent = (CoordinatorLayout) findViewById(R.id.clParent);
        nestedScrollView = (NestedScrollView) findViewById(R.id.nestedScrollView);
        nestedScrollView.setSmoothScrollingEnabled(true);
        nestedScrollView.setNestedScrollingEnabled(true);

        viewclick = findViewById(R.id.viewclick);
        ibBackbutton = (ImageButton) findViewById(R.id.ibbackbutton);
        llbookInfo = (LinearLayout) findViewById(R.id.llbookInfo);
        llTitleName_Share = (LinearLayout) findViewById(R.id.llTitleName_Share);
        ibBackbutton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onBackPressed();
            }
        });

        pbloading_booninfo = (ProgressBar) findViewById(R.id.pbloading_booninfo);

        rlTopBar = (RelativeLayout) findViewById(R.id.rltopbar);
        tvHeaderBookName = (PTextView) findViewById(R.id.tvheaderbookname);
        ivBG = (ImageView) findViewById(R.id.ivbackground);
        rlBannerContent = (RelativeLayout) findViewById(R.id.rlbannercontent);
        bookView = (BookView) findViewById(R.id.ivbookiconview);
        bookView.hideShadows();
        bookView.hideInfo();
        // Badges are set from the title object passed in, before any XML has loaded, so the cover
        // looks right during the entry animation.
        if (mapExtras != null && bookID != null && !bookID.isEmpty())
        {
            TitleObject titleObject = mapExtras.get(bookID);
            if (titleObject != null)
            {
                if (titleObject.getTitleType() != PapyrusConst.TitleType.AUDIO.getValue())
                {
                    bookView.hideAudioBadge(true);
                }
                if (titleObject.getTitleType() == PapyrusConst.TitleType.EBOOK.getValue())
                {
                    bookView.setEbookBadgeVisibility(View.VISIBLE);
                }
                else
                {
                    bookView.setEbookBadgeVisibility(View.GONE);
                }
                // For a downloaded title (status 2), the sample badge shows only when its zip
                // status equals PapyrusConst.SAMPLE_VERSION_ZIP_STATUS.
                if (titleObject.getDownloadStatus() == 2)
                {
                    if (titleObject.getZipStatus() == PapyrusConst.SAMPLE_VERSION_ZIP_STATUS)
                    {
                        bookView.setBadgeVisibility(true);
                    }
                    else
                    {
                        bookView.setBadgeVisibility(false);
                    }
                }
            }
        }
        if (!PapyrusConst.IS_TABLET)
        {
            tvCancel = (TextView) findViewById(R.id.tvCancel);
        }

        // With a transition, the cover must be visible for the shared element to land; otherwise
        // it stays invisible until animateViews slides it in.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && withTransition)
        {
            bookView.setVisibility(View.VISIBLE);
            bookView.ivbookicon.setVisibility(View.VISIBLE);

        }
        else
        {
            bookView.setVisibility(View.INVISIBLE);
            bookView.ivbookicon.setVisibility(View.INVISIBLE);

        }

        tvBookTitleDetail = (PTextView) findViewById(R.id.tvbooktitledetail);
        tvBookAuthor = (PTextView) findViewById(R.id.tvbookauthor);
        tvBookPrice = (PTextView) findViewById(R.id.tvbookprice);
        tvbookpriceexpiry = (PTextView) findViewById(R.id.tvbookpriceexpiry);
        tvSubscriptionBookPrice = (PTextView) findViewById(R.id.tvbooksubscribedPrice);
        llOpenUpdateBtns = (RelativeLayout) findViewById(R.id.llopenupdatebtns);
        ratingbarcontainer = (RelativeLayout) findViewById(R.id.ratingbarcontainer);
        btnOpen = (PTextView) findViewById(R.id.btnopen);
        btnUpdate = (PTextView) findViewById(R.id.btnupdate);
        btnDownload = (BookDetailDownloadButton) findViewById(R.id.btndownload);

        flParentLikeCommentBar = (FrameLayout) findViewById(R.id.flparentlikecommentbar);
        llEmptyLikesOrComments = (LinearLayout) findViewById(R.id.llemptylikesorcomments);
        btnEmptyLike = (Button) findViewById(R.id.btnemptylike);
        btnEmptyComment = (Button) findViewById(R.id.btnemptycomment);
        llLikeCommentBar = (RelativeLayout) findViewById(R.id.lllikecommentbar);
        llLikes = (LinearLayout) findViewById(R.id.lllikes);
        llComments = (LinearLayout) findViewById(R.id.llcomments);
        tvLikesNum = (PTextView) findViewById(R.id.tvlikesnum);
        tvCommentsNum = (PTextView) findViewById(R.id.tvcommentsnum);
        tvReadersNum = (PTextView) findViewById(R.id.tvreadersnum);
        tvBookUpdated = (PTextView) findViewById(R.id.tvbookupdated);
        tvBookVersion = (PTextView) findViewById(R.id.tvbookversion);
        tvBookSize = (PTextView) findViewById(R.id.tvbooksize);
        tvBookUpdatedInUpdate = (PTextView) findViewById(R.id.tvbookupdatedinupdate);
        tvBookVersionInUpdate = (PTextView) findViewById(R.id.tvbookversioninupdate);
        tvBookSizeInUpdate = (PTextView) findViewById(R.id.tvbooksizeinupdate);

        tvCurrentVersion = (PTextView) findViewById(R.id.tvcurrentversion);
        tvUpdateVersion = (PTextView) findViewById(R.id.tvupdateversion);
        titleIdSet = (LinearLayout) findViewById(R.id.titleIdSet);
        tvTitleIdval = (PTextView) findViewById(R.id.tvTitleIdval);
        tvTitleIdlbl = (PTextView) findViewById(R.id.tvTitleIdlbl);
        llBookInfo = (LinearLayout) findViewById(R.id.llbookinfo);
        llParentBtnContainer = (LinearLayout) findViewById(R.id.llparentbtncontainer);
        ivHeaderBG = (ImageView) findViewById(R.id.img_header_bg);
        llBookUpdateInfo = (LinearLayout) findViewById(R.id.llbookupdateinfo);
        btnRemoveTitle = (PTextView) findViewById(R.id.btnremovetitle);

        btnsampledownload = (PTextView) findViewById(R.id.btnsampledownload);
        opensampledownload = (PTextView) findViewById(R.id.opensampledownload);
        llShare = (LinearLayout) findViewById(R.id.llshare);
        titleDetailProgressBar = (ProgressBar) findViewById(R.id.titleDetailProgressBar);
        // Without a transition, the header, background and info are shown at once; with one, the
        // fade-in listener in startTitleDetailAsync reveals them.
        if (!withTransition)
        {
            if (isTablet)
            {
                ratingbarcontainer.setVisibility(View.VISIBLE);
                llShare.setVisibility(View.VISIBLE);
            }

            llbookInfo.setVisibility(View.VISIBLE);
            ivBG.setVisibility(View.VISIBLE);
            rlTopBar.setVisibility(View.VISIBLE);
            findViewById(R.id.ivbackgroundoverlay).setVisibility(View.VISIBLE);
        }
        titleDetailProgressBar.getIndeterminateDrawable().setColorFilter(Color.argb(Color.RED, Color.BLUE, Color.YELLOW, Color.GRAY), PorterDuff.Mode.SRC_IN);

        // These texts stay hidden until animateViews or a later status update makes them visible.
        tvBookAuthor.setVisibility(View.INVISIBLE);
        tvBookPrice.setVisibility(View.INVISIBLE);
        tvbookpriceexpiry.setVisibility(View.GONE);
        tvSubscriptionBookPrice.setVisibility(View.INVISIBLE);
        tvBookTitleDetail.setVisibility(View.INVISIBLE);
        tvHeaderBookName.setVisibility(View.INVISIBLE);
        llOpenUpdateBtns.setVisibility(View.INVISIBLE);

        tvBookVersion.setTypeFace(6);
        btnRemoveTitle.setTypeFace(6);
        tvBookSize.setTypeFace(6);
        tvBookUpdated.setTypeFace(6);
        tvBookVersionInUpdate.setTypeFace(6);
        tvBookSizeInUpdate.setTypeFace(6);
        tvBookUpdatedInUpdate.setTypeFace(6);
        tvBookAuthor.setTypeFace(5);
        tvBookPrice.setTypeFace(4);
        tvbookpriceexpiry.setTypeFace(4);
        tvHeaderBookName.setTypeFace(7);
        tvBookTitleDetail.setTypeFace(10);
        tvCurrentVersion.setTypeFace(10);
        tvUpdateVersion.setTypeFace(10);
        btnsampledownload.setTypeFace(5);
        opensampledownload.setTypeFace(5);
        tvTitleIdval.setTypeFace(6);
        tvTitleIdlbl.setTypeFace(6);

        // Loader dialog that setBookInfo and onDestroy dismiss.
        pdLoader = new ProgressDialog(this);
        pdLoader.setIcon(R.drawable.icon);
        pdLoader.setIndeterminate(true);
        pdLoader.setCancelable(false);

        ((PTextView) findViewById(R.id.tvemptytext)).setTypeFace(5);
        ((PTextView) findViewById(R.id.tvlikes)).setTypeFace(5);
        ((PTextView) findViewById(R.id.tvcomments)).setTypeFace(5);
        ((PTextView) findViewById(R.id.tvreaders)).setTypeFace(5);

        // A touch on the rating area or on the overlay collapses the share sheet; returning false
        // lets the touch go on to the views underneath.
        ratingbarcontainer.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                collapseBottomSheet();
                return false;
            }
        });

        viewclick.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                nestedScrollView.setEnabled(true);
                collapseBottomSheet();
                return false;
            }
        });

        // Tablets and phones use different web view ids; on tablets, the like and comment bar
        // stays invisible until animateViews shows it.
        if (isTablet)
        {
            wvBookDetails = (WebView) findViewById(R.id.wvbookdetailstab);
            bookView.measure(PapyrusConst.SCREEN_HEIGHT, PapyrusConst.SCREEN_WIDTH);
            flParentLikeCommentBar.setVisibility(View.INVISIBLE);
        }
        else
        {
            wvBookDetails = (WebView) findViewById(R.id.wvbookdetailsmobile);
        }

        // When the like and comment feature is off, the bar is removed from layout here, and
        // animateViews hides it again on tablets.
        if(!BookShelfTheme.ENABLE_MBLURB)
        {
            flParentLikeCommentBar.setVisibility(View.GONE);
        }
        WebSettings webSettings = wvBookDetails.getSettings();
        // JavaScript is on and the encoding is UTF-8 so that the description HTML renders; links
        // are handled later by the WebViewClient in showDetailWV.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDefaultTextEncodingName("utf-8");
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
        {
            webSettings.setPluginState(WebSettings.PluginState.ON);
        }

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        {
            // Enlarges the text by 9 percent; for example, a zoom of 100 becomes 109, and the int
            // cast drops any fraction.
            webSettings.setTextZoom((int) (webSettings.getTextZoom() * 1.09));
        }

        accDecInterpolator = new AccelerateDecelerateInterpolator();
        onTouchScaleAnimator = new OnTouchScaleAnimator();
        themeColour = BookShelfTheme.BOOKSHELF_THEME_COLOUR;

        Utils.Logd("process_detail", "process_detail_init");

        // There are three cases. With passed extras, the cover image loads. Without them, a forced
        // login opens the login screen with this class and bookID, so that login can come back
        // here. Otherwise, a return from the login landing page starts the detail fetch.
        if (mapExtras != null)
        {
            titleObject = mapExtras.get(bookID);
            if (titleObject != null)
            {
                if (!bookView.isTitleImageLoaded())
                {
                    bookView.setTitleImage(
                            BookView.getTitleImageUrl(titleObject.getTitleImage()),
                            BookView.getCdnTitleImageUrl(titleObject.getCdnTitleImage()), titleObject.getImageChecksum(), mContext);
                }
            }
        }

        else if (CustomBookShelfUtils.doShowFoceLogin(mContext, EnumForceLogin.OPENTITLE))
        {
            Utils.Logd("SkipUser", "SkipUser_inside_else_condition");
            Bundle bundle = new Bundle();
            bundle.putString("startActivityOnSuccess", BookDetailActivity.class.getCanonicalName());
            bundle.putString(BOOK_ID_TO_DISPLAY, bookID);
            bundle.putString("titledescription", "titledescription");
            CustomBookShelfUtils.showLoginScreen(mContext, bundle);
        }
        else
        {
            // Reads the screen recorded before this one, because onCreate overwrites the key with
            // this class only after init returns.
            String lastVisitedActivityName = Utils.getDetails(mContext, "lastActivityName", "");
            if (lastVisitedActivityName.equals("com.dradato.sociallayer.LoginLandingPage"))
            {
                if (bookID != null && !bookID.equals(""))
                {
                    titleDetailsAfterLoginAsync = new GetTitleDetailsAsynch();
                    if (Utils.doExecuteOnExecutor())
                        titleDetailsAfterLoginAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    else
                        titleDetailsAfterLoginAsync.execute();
                }
            }
        }
        // Needs the action buttons found above, so it stays at the end of init.
        actionButtonsDimensions();
    }

    /**
     * onBackPressed cancels only getTitledetailsasync; the task started after login is not
     * cancelled there.
     */
    private GetTitleDetailsAsynch getTitledetailsasync, titleDetailsAfterLoginAsync;

    /**
     * Setup rating bar, header and set button metrics.
     */
    private void setUI()
    {
        // The top bar takes the shared header height when one has been measured.
        if (PapyrusConst.layoutHeights != null)
        {
            rlTopBar.getLayoutParams().height = PapyrusConst.layoutHeights.getTopBarHeight();
        }

        // This will create layout params to add rating view programmetically.
        titleratingbar = new MBRatingbar(mContext, null);
        ratingbarcontainer.addView(titleratingbar);

        // Gives the update and open buttons their initial backgrounds before any status arrives.
        resetBtnParams();
        BookShelfTheme.SetHeader(ivHeaderBG, null);
        // A header text colour above 130 on the ColorUtils brightness scale picks the white back
        // arrow, otherwise the black one. The choice is written to the global
        // BookShelfTheme.BTN_BACK.
        if (ColorUtils.getBrightness(BookShelfTheme.HEADER_TEXT_COLOR) > 130)
        {
            BookShelfTheme.BTN_BACK = R.drawable.white_arrow;
        }
        else
        {
            BookShelfTheme.BTN_BACK = R.drawable.black_arrow;
        }
        ibBackbutton.setImageDrawable(getResources().getDrawable(BookShelfTheme.BTN_BACK));
        tvHeaderBookName.setTextColor(BookShelfTheme.HEADER_TEXT_COLOR);
    }

    /**
     * Stores the link for onActivityClicked, then asks the package manager for activities that
     * accept ACTION_SEND with an image type. If none exist, the grid is hidden; otherwise, page
     * scrolling is switched off and the grid is filled with a ShareListAdaptter.
     */
    private void openShareSheet(String link, String imageURL)
    {
        SHARE_LINK = link;
        String shareMsg = "";
        String TITLE_NAME = titleObject.getTitleName();
        String BOOK_TITLE_ID = PapyrusConst.CURRENT_BOOK_ID;
        if (!BookShelfTheme.EBOOK_SHARE_TEXT.equalsIgnoreCase(""))
        {
            shareMsg = BookShelfTheme.EBOOK_SHARE_TEXT;
        }

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.setType("image/*");
        PackageManager pm = mContext.getPackageManager();
        List<ResolveInfo> launchables = pm.queryIntentActivities(intent, 0);
        if (launchables.isEmpty())
        {
            mRecyclerView.setVisibility(View.GONE);
        }
        else
        {
            nestedScrollView.setEnabled(false);
            mRecyclerView.setVisibility(View.VISIBLE);
            ShareListAdaptter adaptter = new ShareListAdaptter(this, launchables, getPackageManager());
            mRecyclerView.setAdapter(adaptter);
        }
    }

    /**
     * Writes the view's bitmap as a PNG named <titleID>.png into the image cache directory and
     * returns that file. The result is null when the drawable is not a BitmapDrawable. A null or
     * recycled bitmap still yields an empty file, and the file is also returned after an
     * IOException.
     */
    public File getBitmapFile(ImageView imageView)
    {
        if (imageView.getDrawable() instanceof BitmapDrawable)
        {
            Bitmap bmp = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
            File file = null;
            try
            {
                file = new File(PapyrusConst.CACHE_IMAGE_DIR, titleObject.getTitleID() + ".png");
                FileOutputStream out = new FileOutputStream(file);
                if (bmp != null && !bmp.isRecycled())
                {
                    // PNG output is lossless, so the quality value 90 has no effect on the result.
                    bmp.compress(Bitmap.CompressFormat.PNG, 90, out);
                }
                out.close();
                Uri bmpUri = Uri.fromFile(file);
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            return file;
        }
        return null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only delegates to the base class.
        super.onActivityResult(requestCode, resultCode, data);

    }

    private void initAnimations()
    {
        // Passing false lets each child keep its own interpolator, which the slides receive
        // further down.
        animSetRight = new AnimationSet(false);
        animSetLeft = new AnimationSet(false);
        animSetTop = new AnimationSet(false);
        animSetBottom = new AnimationSet(false);

        // All four slides last 700 ms and measure their offsets relative to the view's own size.
        slideFromLeft = GetAnimation.getTranslateAnim(1f, 0f, 0f, 0f, 700, Animation.RELATIVE_TO_SELF);
        slideFromRight = GetAnimation.getTranslateAnim(-1f, 0f, 0f, 0f, 700, Animation.RELATIVE_TO_SELF);
        slideFromBottom = GetAnimation.getTranslateAnim(0f, 0f, 1f, 0f, 700, Animation.RELATIVE_TO_SELF);
        slideFromTop = GetAnimation.getTranslateAnim(0f, 0f, -1f, 0f, 700, Animation.RELATIVE_TO_SELF);

        // Scales the height from 0 to full over 500 ms around a pivot at the view's bottom-right
        // corner, so the view grows upward; the width stays unchanged.
        scaleFromBottom = new ScaleAnimation(1f, 1f, 0f, 1f, Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF, 1f);

        scaleFromBottom.setDuration(500);

        fadeInAnimation = AnimationUtils.loadAnimation(mContext, R.anim.fade_in);

        // One fadeInAnimation instance goes into all four sets and is also started on its own
        // elsewhere. The listener that startTitleDetailAsync attaches to it therefore fires
        // wherever it runs.
        animSetRight.addAnimation(fadeInAnimation);
        animSetRight.addAnimation(slideFromRight);

        animSetTop.addAnimation(fadeInAnimation);
        animSetTop.addAnimation(slideFromTop);

        animSetBottom.addAnimation(fadeInAnimation);
        animSetBottom.addAnimation(slideFromBottom);

        animSetLeft.addAnimation(fadeInAnimation);
        animSetLeft.addAnimation(slideFromLeft);

        slideFromBottom.setInterpolator(accDecInterpolator);
        slideFromLeft.setInterpolator(accDecInterpolator);
        slideFromRight.setInterpolator(accDecInterpolator);
        slideFromTop.setInterpolator(accDecInterpolator);
        scaleFromBottom.setInterpolator(accDecInterpolator);

        // fillAfter is false, so each view returns to its layout position when its slide ends.
        slideFromLeft.setFillAfter(false);
        slideFromBottom.setFillAfter(false);
        slideFromRight.setFillAfter(false);

        Utils.Logd("process_detail", "process_detail_initanimations");
    }

    // Set button IDs and OnClickListener
    private void initListener()
    {
        // The layout ids are replaced with the BTN_ constants so that one listener can dispatch on
        // getId. The empty-state like button and the likes row share BTN_LIKE, so both reach the
        // same case, and the comment views work the same way.
        View btnBookDetails = findViewById(R.id.btnbookdetails), btnBookInfo = findViewById(R.id.btnbookinfo);
        btnBookDetails.setId(BTN_BOOK_DETAILS);
        btnBookInfo.setId(BTN_BOOK_INFO);
        btnRemoveTitle.setId(BTN_REMOVE_TITLE);
        btnEmptyLike.setId(BTN_LIKE);
        btnEmptyComment.setId(BTN_COMMENT);
        llLikes.setId(BTN_LIKE);
        llComments.setId(BTN_COMMENT);
        btnUpdate.setId(BTN_UPDATE);
        btnDownload.setId(BTN_DOWNLOAD);
        btnsampledownload.setId(BTN_SAMPLE_DOWNLOAD);
        btnOpen.setId(BTN_OPEN);
        opensampledownload.setId(BTN_SAMPLE_OPEN);
        llShare.setId(BTN_SHARE);
        if (tvCancel != null)
        {
            tvCancel.setId(BTN_CANCEL);
            tvCancel.setOnClickListener(onClick);
        }
        btnRemoveTitle.setOnClickListener(onClick);
        btnUpdate.setOnClickListener(onClick);
        opensampledownload.setOnClickListener(onClick);
        btnDownload.setOnClickListener(onClick);
        btnsampledownload.setOnClickListener(onClick);
        btnOpen.setOnClickListener(onClick);
        btnEmptyLike.setOnClickListener(onClick);
        btnEmptyComment.setOnClickListener(onClick);
        llLikes.setOnClickListener(onClick);
        llComments.setOnClickListener(onClick);
        btnOpen.setOnClickListener(onClick);
        llShare.setOnClickListener(onClick);
        btnBookDetails.setOnClickListener(onClick);
        btnBookInfo.setOnClickListener(onClick);

        // Routes cover events (status, progress, button refresh, image loaded) to
        // bookViewListener.
        bookView.setBookViewListener(bookViewListener);

        // If this title is still downloading, either tracked in the progress map or queued in
        // DownloadService, its receiver gets this screen's listener so that progress keeps
        // reaching the cover.
        if (bookView != null
                && (NotificationHelper.mapProgress.containsKey(bookID) || DownloadService.isPending(bookID)))
        {
            if (AppClickListener.receiverMap != null && AppClickListener.receiverMap.size() > 0)
            {
                AppClickListener.receiverMap.get(bookID).setBookViewListener(bookViewListener);
            }

        }

        // The four action buttons shrink while pressed through the shared scale animator.
        btnsampledownload.setOnTouchListener(onTouchScaleAnimator);
        btnDownload.setOnTouchListener(onTouchScaleAnimator);
        btnUpdate.setOnTouchListener(onTouchScaleAnimator);
        btnOpen.setOnTouchListener(onTouchScaleAnimator);

        Utils.Logd("process_detail", "process_detail_initListener");
    }

    @Override
    public void onActivityClicked(ResolveInfo shareActivity)
    {
        // Picking a target closes the sheet and turns page scrolling back on first.
        mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        mBottomSheetBehavior.setPeekHeight(0);
        nestedScrollView.setEnabled(true);
        // The cover is saved to a PNG and shared through FileProvider under the authority
        // packageName + ".provider"; without a bitmap, the intent carries text only.
        File image = getBitmapFile(bookView.ivbookicon);
        Uri bmpUri = null;
        if (image != null)
        {
            // Wrap File object into a content provider. NOTE: authority here should match authority in manifest
            // declaration
            bmpUri = FileProvider.getUriForFile(mContext, getPackageName() + ".provider", image);
        }
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        // The subject is the title name and the text is SHARE_LINK from openShareSheet.
        intent.putExtra(Intent.EXTRA_SUBJECT, titleObject.getTitleName());
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_TEXT, SHARE_LINK);
        if (bmpUri != null)
        {
            intent.putExtra(Intent.EXTRA_STREAM, bmpUri);
        }
        String packageName = shareActivity.activityInfo.packageName;

        // For one specific target package, the MIME type is switched to text/plain.
        if (packageName.equalsIgnoreCase("com.facebook.katana"))
        {
            intent.setType("text/plain");
        }

        // The explicit component sends the intent straight to the chosen activity, with no system
        // chooser.
        ComponentName comp = new ComponentName(packageName, shareActivity.activityInfo.name);
        Intent targetIntent = new Intent(intent);
        targetIntent.setComponent(comp);
        startActivity(targetIntent);
    }

    @Override
    public boolean onActivityLongClicked(ResolveInfo shareActivity)
    {
        // Long presses on share targets are not consumed.
        return false;
    }

    @Override
    public void onSwipe(int direction)
    {
        switch (direction)
        {
            case SimpleSwipeDetector.SWIPE_RIGHT:
                // Clearing withTransition makes onBackPressed use a plain finish with a slide, not
                // the shared-element return.
                withTransition = false;
                onBackPressed();
                break;
        }

    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev)
    {
        // The swipe detector sees every touch before normal dispatch and never consumes it, so
        // scrolling and clicks still work.
        simpleSwipeDetector.onTouchEvent(ev);

        return super.dispatchTouchEvent(ev);
    }

    /**
     * Shows a snackbar with a RETRY action and hides the loading spinner. The action string
     * selects what is re-run: "initial" fetches the details again, "downloadTitle" and
     * "downloadSample" repeat those calls. A tap while still offline builds a new snackbar with
     * the same action. "initial" stays until dismissed, the others last 4000 ms.
     */
    protected void reTry(final String action)
    {
        snackbar = Snackbar.make(clParent, "No internet connection!", Snackbar.LENGTH_LONG).setAction("RETRY", new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (Utils.checkNetworkStatus(mContext))
                {
                    if (action.equalsIgnoreCase("initial"))
                    {
                        if (bookID != null && !bookID.equals(""))
                        {
                            titleDetailProgressBar.setVisibility(View.VISIBLE);
                            getTitledetailsasync = new GetTitleDetailsAsynch();
                            if (Utils.doExecuteOnExecutor())
                                getTitledetailsasync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            else
                                getTitledetailsasync.execute();
                        }
                    }
                    else if (action.equalsIgnoreCase("downloadTitle"))
                    {
                        downloadTitle();
                    }
                    else if (action.equalsIgnoreCase("downloadSample"))
                    {
                        downloadSample();
                    }
                    // The snackbar is dismissed only after the network check passed and the action
                    // was restarted.
                    snackbar.dismiss();
                }
                else
                {
                    reTry(action);
                }
            }
        });
        snackbar.setActionTextColor(Color.RED);
        View snackbarView = snackbar.getView();
        snackbarView.setBackgroundColor(Color.parseColor("#99303333"));
        TextView textView = (TextView) snackbarView.findViewById(com.google.android.material.R.id.snackbar_text);
        textView.setTextColor(Color.YELLOW);
        textView.setGravity(Gravity.CENTER);
        if (action.equalsIgnoreCase("initial"))
        {
            snackbar.setDuration(Snackbar.LENGTH_INDEFINITE);
        }
        else
        {
            snackbar.setDuration(4000);
        }
        clParent.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);

        titleDetailProgressBar.setVisibility(View.GONE);
        hideProgressBar = true;
        snackbar.show();
    }

    /**
     * Loads, parses and reconciles the title details off the UI thread. Parsing writes
     * titleObject, titleDetailData, ZipStatus and the checksums on the worker thread, and the
     * views read them afterwards in onProgressUpdate and onPostExecute.
     */
    private class GetTitleDetailsAsynch extends AsyncTask<Void, Integer, Void>
    {
        /**
         * Codes passed to publishProgress. UPDATE_TYPE_TEXT re-renders the details,
         * UPDATE_TYPE_BMP has an empty branch, and SAMPLE_EXISTS redraws the buttons.
         */
        private static final int UPDATE_TYPE_TEXT = 1, UPDATE_TYPE_BMP = 2, SAMPLE_EXISTS = 3;
        /**
         * Records whether a cached XML was found; onPostExecute shows the persistent retry only
         * when there was no cache and there is no network.
         */
        private boolean isFileExist;

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            // A title with no version that is not downloaded (status 2) cannot be tapped for
            // download until onPostExecute makes the button clickable again.
            if (titleObject != null && TextUtils.isEmpty(titleObject.getBookVersion()) && titleObject.getDownloadStatus() != 2)
            {
                btnDownload.setClickable(false);
            }
        }

        @SuppressWarnings("deprecation")
        @Override
        protected Void doInBackground(Void... params)
        {
            // Cache file path: <base>/titledetail/<bookID>.xml, resolved through
            // CustomBookShelfUtils.
            String bookShelfTitleFilePath = CustomBookShelfUtils.getBookShelfFileUrl(TITLE_FOLDER_NAME + File.separator + bookID + ".xml");
            String xmlData = "";

            // With a cache, the screen renders from it before any network call; SAMPLE_EXISTS
            // follows when the cached XML carries a non-empty sample checksum.
            if (FileUtils.fileExists(bookShelfTitleFilePath))
            {

                try
                {
                    isFileExist = true;
                    File fXmlFile = new File(bookShelfTitleFilePath);

                    InputStream ins = new FileInputStream(fXmlFile);
                    xmlData = Utils.convertStreamToString(ins);

                    parseTitleDetailsXML(xmlData);
                    ins.close();
                    publishProgress(UPDATE_TYPE_TEXT);
                    if (sampleTitleChecksum != null && !sampleTitleChecksum.equals("") && !sampleTitleChecksum.equals(null))
                    {
                        publishProgress(SAMPLE_EXISTS);
                    }

                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            else
            {
                // Without a cache, the title object passed in by the caller is rendered straight
                // away, if there is one.
                isFileExist = false;
                if (titleObject != null)
                {
                    publishProgress(UPDATE_TYPE_TEXT);
                }
            }

            if (Utils.checkNetworkStatus(mContext))
            {
                // A null stream from the server ends the task early; onPostExecute still runs.
                InputStream xmlStream = SocialLayer.getTitleDetails(bookID, MBConst.ACCESS_TOKEN);

                if (xmlStream == null)
                {
                    return null;
                }

                String xmlDataFromServer = "";

                xmlDataFromServer = Utils.convertStreamToString(xmlStream);

                // The server copy is parsed, rendered and cached only when it differs from the
                // cached text. For example, an identical response causes no second render, while a
                // failed cache read leaves xmlData empty, so any response counts as new.
                if (!xmlDataFromServer.equals(xmlData))
                {
                    try
                    {
                        parseTitleDetailsXML(xmlDataFromServer);
                    }
                    catch (UnsupportedEncodingException e)
                    {
                        e.printStackTrace();
                    }
                    publishProgress(UPDATE_TYPE_TEXT);

                    if (!new File(PapyrusConst.PAPYRUS_BOOKSHELF_BASE_DIRECTORY + File.separator + TITLE_FOLDER_NAME).exists())
                    {
                        // Creates the cache folder on first use, before the write.
                        new File(PapyrusConst.PAPYRUS_BOOKSHELF_BASE_DIRECTORY + File.separator + TITLE_FOLDER_NAME).mkdirs();
                    }

                    FileUtils.writeToSDCard(new ByteArrayInputStream(xmlDataFromServer.getBytes()), bookShelfTitleFilePath);
                }

            }

            return null;
        }

        /**
         * To parse Title Details xml and store in xml data in a hash map
         * 
         * @param xmlData
         * @throws UnsupportedEncodingException
         */
        private void parseTitleDetailsXML(String xmlData) throws UnsupportedEncodingException
        {
            // Builds a fresh TitleObject from the parsed properties and reconciles its download
            // status with the database row. A null parse result leaves every field as it was.
            DetailsXMLParser detailXMLParser = new DetailsXMLParser();
            titleDetailData = detailXMLParser.getTitleDetails(xmlData);
            if (titleDetailData == null)
            {
                return;
            }
            HashMap<String, String> mapDetailsProperties = titleDetailData.getMapDetailsProperties();
            // Defaults used when the XML omits the keys: not purchased, and not bought under a
            // subscription ("0").
            String purchaseStatus = PurchaseStates.NOT_PURCHASED.getValue() + "";
            String purchasedUnderSubscription = "0";
            String isSAmpleExists = "";
            String titleImageCDN = "";
            String listPrice = null;
            String expiryPrice = "";
            if (mapDetailsProperties != null)
            {
                purchaseStatus = Utils.getKeyValue(mapDetailsProperties, "TitlePurchaseStatus", purchaseStatus);
                purchasedUnderSubscription = Utils.getKeyValue(mapDetailsProperties, "PurchasedUnderSubscription", purchasedUnderSubscription);
                // The sample flag is copied from the previous title object, since the new one is
                // built from the XML.
                if (titleObject != null)
                    isSAmpleExists = titleObject.getIsSampleTitleExist();
                if (mapDetailsProperties.containsKey("TitleImageCDN"))
                {
                    titleImageCDN = mapDetailsProperties.get("TitleImageCDN");
                }

                // Both values must be numeric; a non-numeric value throws NumberFormatException
                // here.
                int purchaseStatntValue = Integer.parseInt(purchaseStatus);
                int subscription = Integer.parseInt(purchasedUnderSubscription);
                if (mapDetailsProperties.size() > 0 && mapDetailsProperties.containsKey("ListPrice"))
                {
                    listPrice = mapDetailsProperties.get("ListPrice");
                }
                if (mapDetailsProperties.size() > 0 && mapDetailsProperties.containsKey("PriceExpiry"))
                {
                    expiryPrice = mapDetailsProperties.get("PriceExpiry");
                }
                // A new object replaces titleObject, so state kept only on the old object is gone
                // after this line.
                titleObject = new TitleObject(bookID, mapDetailsProperties.get("TitleName"), mapDetailsProperties.get("TitleImage"),
                        mapDetailsProperties.get("TitleSubHeading"), mapDetailsProperties.get("ProductIdentifier"),
                        mapDetailsProperties.get("Checksum"), mapDetailsProperties.get("TitleImageChecksum"), null, mapDetailsProperties.get("TitlePrice"),
                        purchaseStatntValue, mapDetailsProperties.get("TitleVersion"), mapDetailsProperties.get("ModifiedDate"),
                        mapDetailsProperties.get("ZipfileSize"), isSAmpleExists, mapDetailsProperties.get("SampleTitleChecksum"),
                        mapDetailsProperties.get("TitleSubscribedPrice"), subscription, titleImageCDN);
                titleObject.setListPrice(listPrice);
                titleObject.setExpiryMessage(expiryPrice);
                TitleChecksum = mapDetailsProperties.get("Checksum");
                if (mapDetailsProperties.containsKey("TitleType"))
                {
                    int titleType = Integer.parseInt(mapDetailsProperties.get("TitleType"));
                    titleObject.setTitleType(titleType);
                }
                if (mapDetailsProperties.containsKey("ShareText"))
                {
                    titleObject.setShareText(mapDetailsProperties.get("ShareText"));
                }
                if (mapDetailsProperties.containsKey("ShareUrl"))
                {
                    titleObject.setShareUrl(mapDetailsProperties.get("ShareUrl"));
                }

                sampleTitleChecksum = mapDetailsProperties.get("SampleTitleChecksum");
                if (titleObject != null)
                {
                    // Database status row, as used here: [0] download status, [1] stored checksum,
                    // [2] zip status, [3] zip URL.
                    String[] getStatus = CustomBookShelfUtils.getDownloadedBooksStatus((PapyrusBaseLibraryActivity) mContext, bookID);
                    int updatedRows = 0;
                    int statusInDb = Integer.parseInt(getStatus[0]);
                    String checksumInDb = getStatus[1];
                    ZipStatus = getStatus[2];
                    String zipUrl = getStatus[3];

                    // For a sample on disk (zip "1"), SAMPLECLICKED becomes true and the current
                    // checksum is the stored one, or else the sample checksum. Otherwise it is the
                    // stored one, or else the full checksum. For example, zip "0" with an empty
                    // stored checksum gives TitleChecksum.
                    if (!ZipStatus.equalsIgnoreCase("") && ZipStatus.equalsIgnoreCase("1"))
                    {
                        SAMPLECLICKED = true;
                        if (!TextUtils.isEmpty(getStatus[1]))
                        {
                            PapyrusConst.CURRENT_BOOK_CHECKSUM = getStatus[1];
                        }
                        else
                        {
                            PapyrusConst.CURRENT_BOOK_CHECKSUM = sampleTitleChecksum;
                        }
                    }
                    else
                    {
                        if (!TextUtils.isEmpty(getStatus[1]))
                        {
                            PapyrusConst.CURRENT_BOOK_CHECKSUM = getStatus[1];
                        }
                        else
                        {
                            PapyrusConst.CURRENT_BOOK_CHECKSUM = TitleChecksum;
                        }
                    }

                    // The modification check compares against the sample checksum for a downloaded
                    // sample and the full checksum otherwise.
                    boolean isZipStatusSetForSample = ZipStatus.equalsIgnoreCase(String.valueOf(1));
                    String checksum = isZipStatusSetForSample == true ? (String) mapDetailsProperties.get("SampleTitleChecksum")
                            : (String) mapDetailsProperties.get("Checksum");
                    boolean isTitleModified = IsZipModified(titleObject.getTitleID(), (String) mapDetailsProperties.get("TitleVersion"), checksum);

                    if (isTitleModified)
                    {
                        // A downloaded title with a newer version on the server becomes updatable
                        if(statusInDb == 2){
                        	// Writes the updatable status both to the local variable saved below
                        	// and to the new title object.
                        	statusInDb = 4;
                        	titleObject.setDownloadStatus(4);
                        }

                        // Only the id, status, version and zip status carry real values in this
                        // row; the other fields get the "NoUpdate" marker or -2.
                        Books books = new Books();
                        books.setBookID(bookID);
                        books.setDownloadedChecksum("NoUpdate");
                        books.setDownloadStatus(statusInDb);

                        if(!TextUtils.isEmpty(titleObject.getBookVersion()))
                        	books.setBookVersion(titleObject.getBookVersion());
                        else
                        	books.setBookVersion("NoUpdate");

                        // An empty zip status is sent as -2.
                        if(!TextUtils.isEmpty(ZipStatus))
                        	books.setZipStatus(Integer.parseInt(ZipStatus));
                        else
                        	books.setZipStatus(-2);

                        books.setBookImageCheckSum("NoUpdate");
                        books.setDownloadedDateTime("NoUpdate");
                        books.setTitlePrice("NoUpdate");
                        books.setImgUrl("NoUpdate");
                        books.setCdnUrl("NoUpdate");
                        books.setBookName("NoUpdate");
                        books.setZipUrl("NoUpdate");
                        books.setSplashImage("NoUpdate");
                        books.setTitlePurchaseStatus(-2);
                        updatedRows = booksViewModel.updateBook(books);
                    }

                    Utils.Logd("BookDetail", "updated "+ updatedRows +" rows for titleName: " + titleObject.getTitleName() + " and zipStatus: "+ ZipStatus);

                    // The title object ends with the status from the database, or 4 when a
                    // downloaded title was found modified.
                    titleObject.setDownloadStatus(statusInDb);
                }
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values)
        {
            super.onProgressUpdate(values);
            Utils.Logd("process_detail", "process_detail_GetTitleDetailsAsynch_onProgressUpdate");

            // Text updates reach the views only while the screen is active. The download button is
            // initialised before displayBookDetails, which may also redraw it through
            // setButtonStatus.
            if (values[0] == UPDATE_TYPE_TEXT && isActivityActive)
            {
                if (titleObject != null)
                {
                    btnDownload.init(titleObject);
                }
                displayBookDetails(isLoadingfirst);
                if (titleObject != null && titleObject.getpurchasedUnderSubscription() == 1
                        && titleObject.getTitlePurchaseState() != PurchaseStates.PURCHASED
                        && titleObject.getTitlePurchaseState() == PurchaseStates.PURCHASED)
                {
                    if (titleObject.getListPrice() == null)
                    {
                        tvBookPrice.setVisibility(View.INVISIBLE);
                        tvSubscriptionBookPrice.setVisibility(View.INVISIBLE);
                    }
                    else
                    {
                        tvBookPrice.setVisibility(View.VISIBLE);
                        tvSubscriptionBookPrice.setVisibility(View.VISIBLE);
                    }
                }
                // Re-applies the update and open button backgrounds, which setButtonStatus may
                // have changed.
                resetBtnParams();
            }
            else if (values[0] == UPDATE_TYPE_BMP && isActivityActive)
            {
            }
            else if (values[0] == SAMPLE_EXISTS)
            {
                // Runs even when inactive; the no-argument setButtonStatus checks isActivityActive
                // itself.
                setButtonStatus();
            }
        }

        @Override
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);
            Utils.Logd("process_detail", "process_detail_GetTitleDetailsAsynch_onPostExecute");

            // Undoes the click block from onPreExecute.
            btnDownload.setClickable(true);
            if (!isFileExist && !Utils.checkNetworkStatus(mContext))
            {
                reTry("initial");
            }

            if (BookShelfTheme.PRICE_SECTION_VISIBILITY)
                tvBookPrice.setVisibility(View.VISIBLE);

            // Replaces the placeholder from displayBookDetails with the real description and fills
            // the info panel.
            showDetailWV();
            if (autoDownload)
            {
                triggerDownload();
            }

            // Re-reads the database status, so a download that finished during the fetch is
            // reflected before the queued sample replay.
            restoreBookStatus();

            if (isSampleDownloadClicked)
            {
                downloadSample();
                // The flag is cleared after the replay. If the replay itself had to start another
                // fetch, that fetch ends with the flag false and does not replay again, which
                // prevents a loop.
                isSampleDownloadClicked = false;
                if (snackbar != null && snackbar.isShown())
                    snackbar.dismiss();
            }
            titleDetailProgressBar.setVisibility(View.GONE);
        }
    }

    private void setBlurredBg()
    {
        // Blurs the cover, publishes the result to the global BookShelfTheme.BLURR_BITMAP and uses
        // it as the page background. A dark average colour tints the rating bar. Each call blurs
        // whatever blurBitmap currently holds.
        if (blurBitmap != null && !blurBitmap.isRecycled())
        {
            blurBitmap = BlurBuilder.blur(mContext, blurBitmap);
            BookShelfTheme.BLURR_BITMAP = blurBitmap;
            
            if (isColorDark(calculateAverageColor(blurBitmap)))
            {
                titleratingbar.changeRatingbarTint();
            }
            
            if (blurBitmap != null && !blurBitmap.isRecycled())
            {
                ivBG.setImageBitmap(blurBitmap);
            }
        }
    }

    /**
     * Averages the red, green and blue channels over every pixel with integer division and ignores
     * alpha. For example, one pure red pixel and one black pixel average to rgb(127, 0, 0).
     */
    public int calculateAverageColor(Bitmap bitmap)
    {
        int pixelColor;
        int R, G, B;
        int pixels = 0;
        int rSum = 0, gSum = 0, bSum = 0; // don't calculate opacity

        int[] pixelArray = new int[bitmap.getHeight() * bitmap.getWidth()];
        bitmap.getPixels(pixelArray, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        for (int x = 0; x < pixelArray.length; ++x)
        {
            pixelColor = pixelArray[x];
            R = Color.red(pixelColor);
            G = Color.green(pixelColor);
            B = Color.blue(pixelColor);
            rSum += R;
            gSum += G;
            bSum += B;
            pixels++;
        }

        final int r = rSum / pixels;
        final int g = gSum / pixels;
        final int b = bSum / pixels;
        return Color.rgb(r, g, b);
    }

    public boolean isColorDark(int calculateAverageColor)
    {
        // Perceived brightness uses the weights 0.299, 0.587 and 0.114, and darkness is 1 minus
        // brightness / 255. For example, grey rgb(128,128,128) gives about 0.498, so it counts as
        // light; 0.5 and above counts as dark.
        double darkness = (double) (1 - (0.299 * Color.red(calculateAverageColor) + 0.587 * Color.green(calculateAverageColor) + 0.114 * Color
                .blue(calculateAverageColor))
                / 255);
        if (darkness < 0.5)
        {
            return false; // It's a light color
        }
        else
        {
            return true; // It's a dark color
        }
    }

    /**
     * Receives events from the cover and from the download receiver attached in initListener.
     */
    private final BookView.BookViewListener bookViewListener = new BookView.BookViewListener()
    {
        @Override
        public void onUpdateUI(int action)
        {
            Utils.Logd("process_detail", "process_detail_onUpdateUI" + ":" + " status=" + action);
            updateBookInDetail(action);
        }

        @Override
        public void onUpdateProgress(int progress)
        {
            bookView.setProgress(progress);
        }

        @Override
        public void updateButtons(int status)
        {
            Utils.Logd("book detail view", "updating ui with status :" + status);
            // Button refreshes that arrive before the first render are dropped; displayBookDetails
            // sets the buttons itself.
            if (!isLoadingfirst)
                setButtonStatus(status);
        }

        @Override
        public void onTitleImageLoaded(Bitmap bitmap, boolean isAppLaunch)
        {
            // Image loaded, set it to blurr bg
            if (bitmap != null && !bitmap.isRecycled())
            {
                // A null or recycled bitmap keeps the previous one, and setBlurredBg still runs on
                // it.
                blurBitmap = bitmap;
            }
            setBlurredBg();
        }
    };

    /**
     * True while the info tab is selected; setButtonStatus then keeps the remove button hidden.
     */
    private boolean boolIsInfo = false;
    private boolean samplefileExist = false;

    private final View.OnClickListener onClick = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {

            // The login bundle carries this class and the title id, so a forced login can come
            // back to this screen.
            Bundle bundle = new Bundle();
            bundle.putString("startActivityOnSuccess", BookDetailActivity.class.getCanonicalName());
            bundle.putString(BOOK_ID_TO_DISPLAY, bookID);
            // Any button tap closes an open share sheet first.
            collapseBottomSheet();
            switch (v.getId())
            {
                case BTN_BOOK_DETAILS:
                    boolIsInfo = false;
                    if (isInfoClicked)
                    {
                        isInfoClicked = false;
                        llBookInfo.setVisibility(View.GONE);
                        titleIdSet.setVisibility(View.GONE);
                        wvBookDetails.setVisibility(View.VISIBLE);
                        // The remove button comes back only for a downloaded title (status 2).
                        if (titleObject.getDownloadStatus() == 2)
                        {
                            btnRemoveTitle.setVisibility(View.VISIBLE);
                        }

                        titleIdSet.setVisibility(View.GONE);

                        llBookInfo.clearAnimation();
                        wvBookDetails.startAnimation(fadeInAnimation);
                    }
                    break;
                case BTN_BOOK_INFO:
                    boolIsInfo = true;
                    if (!isInfoClicked)
                    {
                        isInfoClicked = true;

                        llBookInfo.setVisibility(View.VISIBLE);

                        wvBookDetails.setVisibility(View.GONE);
                        btnRemoveTitle.setVisibility(View.GONE);
                        titleIdSet.setVisibility(View.VISIBLE);
                        wvBookDetails.clearAnimation();
                        llBookInfo.startAnimation(fadeInAnimation);
                        titleIdSet.startAnimation(fadeInAnimation);
                    }
                    break;
                case BTN_DOWNLOAD:
                    downloadTitle();
                    break;
                case BTN_UPDATE:
                    // Offline update taps do nothing: there is no snackbar and no retry here.
                    if (Utils.checkNetworkStatus(mContext))
                    {
                        if (snackbar != null && snackbar.isShown())
                            snackbar.dismiss();
                        setButtonState(btnOpen, false);
                        setButtonState(btnDownload, false);
                        setButtonState(btnUpdate, true);
                        downloadOrUpdateBook(false);
                    }
                    break;
                case BTN_OPEN:

                    // Opening hands the cover view to NewsLetterSignUp.launchNewsLetter.
                    NewsLetterSignUp.launchNewsLetter(BookDetailActivity.this.mContext,BookDetailActivity.this.bookView);

                    break;
                case BTN_LIKE:
                    if (Utils.checkNetworkAndShowToast(mContext, false))
                    {
                        if (snackbar != null && snackbar.isShown())
                            snackbar.dismiss();
                        // A forced-login rule for likes sends the user to login with the return
                        // bundle; otherwise the likes page opens.
                        if (CustomBookShelfUtils.doShowFoceLogin(mContext, EnumForceLogin.MBLURBLIKELOVE))
                        {
                            CustomBookShelfUtils.showLoginScreen(mContext, bundle);
                        }else
                        showMblurbPage("likes");
                    }
                    break;
                case BTN_COMMENT:
                    if (Utils.checkNetworkAndShowToast(mContext, false))
                    {
                        if (snackbar != null && snackbar.isShown())
                            snackbar.dismiss();
                        if (CustomBookShelfUtils.doShowFoceLogin(mContext, EnumForceLogin.MBLURBCOMMENT))
                        {
                            CustomBookShelfUtils.showLoginScreen(mContext, bundle);
                        }else
                        showMblurbPage("comments");

                    }
                    break;
                case BTN_REMOVE_TITLE:
                    showALertDialog(BookDetailActivity.this.mContext);
                    break;
                case BTN_SAMPLE_DOWNLOAD:
                    downloadSample();
                    break;
                case BTN_SAMPLE_OPEN:
                    // Zip "1" means the sample is on disk. Status 4 asks whether to update first;
                    // otherwise the sample opens. Any other zip status goes through the cover's
                    // own click handler.
                    if (ZipStatus.equalsIgnoreCase("1"))
                    {
                        bookView.ivbookicon.setId(1);
                        if (titleObject.getDownloadStatus() == 4)
                        {
                            showUpdateSampleALertDialog();
                        }
                        else
                        {
                            setButtonState(btnUpdate, false);
                            NewsLetterSignUp.launchNewsLetter(BookDetailActivity.this.mContext,BookDetailActivity.this.bookView);

                        }
                    }
                    else
                    {
                        setButtonState(btnUpdate, false);
                        bookView.ivbookicon.performClick();
                    }

                    break;
                case BTN_SHARE:
                    // Sharing opens only when the sheet is collapsed and the details spinner has
                    // gone, so the title object and share fields are loaded.
                    if (mBottomSheetBehavior != null
                            && mBottomSheetBehavior.getState() == BottomSheetBehavior.STATE_COLLAPSED
                            && titleDetailProgressBar.getVisibility() == View.GONE)
                    {
                        openShareDialog();
                    }
                    break;

                case BTN_CANCEL:
                    // Same collapse as collapseBottomSheet, without its expanded-state check.
                    mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                    mBottomSheetBehavior.setPeekHeight(0);
                    nestedScrollView.setEnabled(true);
                    break;
            }

        }
    };

    /**
     * Only numbers the debug log lines of setButtonStatus.
     */
    private int count = 0;

    /**
     * Shows and hides the action buttons for a status from PapyrusConst's ACTION_FILE_ codes. It
     * re-reads the zip status from the database each time, so the sample branches follow the
     * stored row rather than the parsed XML. Status values without a case leave the buttons
     * unchanged.
     */
    private void setButtonStatus(int status)
    {

        Utils.Logd(" ", "setButtonStatus" + "_" + count++);

        ZipStatus = CustomBookShelfUtils.getDownloadedBooksStatus((PapyrusBaseLibraryActivity) mContext, bookID)[2];
        Utils.Logd("process_detail", "process_detail_setButtonStatus");
        Utils.Logd("Test1", "Test1_tvbookvisibility" + " -- >" + tvBookPrice.getVisibility());
        Utils.Logd("process_detail", "process_detail_setButtonStatus" + status);
        switch (status)
        {
            case PapyrusConst.ACTION_FILE_DOWNLOAD:
                Utils.Logd("process", "process_ACTION_FILE_DOWNLOAD");
                // Not downloaded: the full download button shows, and remove, open, update and
                // sample-open are hidden.
                btnDownload.init(titleObject);
                btnRemoveTitle.setVisibility(View.GONE);
                btnDownload.setVisibility(View.VISIBLE);
                opensampledownload.setVisibility(View.GONE);
                Utils.Logd("process_detail", "process_detail_setButtonStatus" + status);
                // The sample button hides only when the flag does not parse as true and no sample
                // checksum exists. For example, "false" with a checksum still shows it; a null
                // flag parses as false.
                if (!Boolean.parseBoolean(titleObject.getIsSampleTitleExist())
                        && titleObject.getSampleTitleChecksum() == null)
                {
                    btnsampledownload.setVisibility(View.GONE);
                }
                else
                {
                    btnsampledownload.setVisibility(View.VISIBLE);
                }
                if (!BookShelfTheme.ENABLE_INAPPPURCHASE)
                {
                    tvBookPrice.setVisibility(View.GONE);
                    tvSubscriptionBookPrice.setVisibility(View.GONE);
                }
                // A title that is already purchased and has no list price shows no price.
                if (titleObject.getTitlePurchaseState() == PurchaseStates.PURCHASED
                        && TextUtils.isEmpty(titleObject.getListPrice()))
                {
                    tvBookPrice.setVisibility(View.GONE);
                    tvSubscriptionBookPrice.setVisibility(View.GONE);
                }

                btnUpdate.setVisibility(View.GONE);
                btnOpen.setVisibility(View.GONE);
                break;
            case PapyrusConst.ACTION_FILE_CANCELDOWNLOAD:
                Utils.Logd("process", "process_ACTION_FILE_CANCELDOWNLOAD");
                // After a cancelled sample download, both download buttons come back; after a
                // cancelled full download, the download button is reset, and purchased titles hide
                // their price.
                if (SAMPLECLICKED)
                {
                    btnsampledownload.setVisibility(View.VISIBLE);
                    opensampledownload.setVisibility(View.GONE);
                    btnDownload.setVisibility(View.VISIBLE);
                    btnRemoveTitle.setVisibility(View.GONE);
                    btnOpen.setVisibility(View.GONE);
                    setButtonState(btnDownload, true);
                }
                else
                {
                    btnDownload.init(titleObject);
                    btnRemoveTitle.setVisibility(View.GONE);
                    setButtonState(btnDownload, true);
                    btnOpen.setVisibility(View.GONE);
                    btnUpdate.setVisibility(View.GONE);
                    btnDownload.setVisibility(View.VISIBLE);
                    if (titleObject.getTitlePurchaseState() == PurchaseStates.PURCHASED)
                    {
                        btnDownload.showDownloadButton();
                        tvBookPrice.setVisibility(View.GONE);
                        tvSubscriptionBookPrice.setVisibility(View.GONE);
                    }
                }

                break;
            case PapyrusConst.ACTION_FILE_CANCELUPDATE:
                Utils.Logd("process", "process_ACTION_FILE_CANCELUPDATE");
                // After a cancelled update, the title is still on disk, so remove shows unless the
                // info tab is open.
                if (!boolIsInfo)
                {
                    btnRemoveTitle.setVisibility(View.VISIBLE);
                }
                if (!ZipStatus.equals("") && ZipStatus.equalsIgnoreCase("1"))
                {
                    opensampledownload.setVisibility(View.VISIBLE);
                    btnsampledownload.setVisibility(View.GONE);
                    btnDownload.setVisibility(View.VISIBLE);
                    btnRemoveTitle.setVisibility(View.GONE);
                    btnOpen.setVisibility(View.GONE);
                }
                else
                {
                    setButtonState(btnDownload, true);
                    setButtonState(btnUpdate, false);
                    btnOpen.setVisibility(View.GONE);
                    btnUpdate.setVisibility(View.GONE);

                    btnDownload.setVisibility(View.VISIBLE);
                }
                break;
            case PapyrusConst.ACTION_FILE_UNZIPPING:
                Utils.Logd("process", "process_ACTION_FILE_UNZIPPING");
                // Unzipping a sample leaves the buttons as they are; unzipping the full title
                // shows the plain download button.
                if (!SAMPLECLICKED)
                {
                    btnRemoveTitle.setVisibility(View.GONE);
                    setButtonState(btnDownload, true);
                    btnDownload.setVisibility(View.VISIBLE);
                    btnUpdate.setVisibility(View.GONE);
                    btnOpen.setVisibility(View.GONE);
                    opensampledownload.setVisibility(View.GONE);
                    btnDownload.showDownloadButton();

                }
                break;
            case PapyrusConst.ACTION_FILE_READ:
                Utils.Logd("process", "process_ACTION_FILE_READ");
                setButtonState(btnDownload, false);
                if (!boolIsInfo)
                    btnRemoveTitle.setVisibility(View.VISIBLE);
                // A downloaded sample offers sample-open plus the full download. A downloaded full
                // title shows only open.
                if (!ZipStatus.equals("") && ZipStatus.equalsIgnoreCase("1"))
                {
                    btnsampledownload.setVisibility(View.GONE);
                    opensampledownload.setVisibility(View.VISIBLE);
                    btnDownload.setVisibility(View.VISIBLE);
                    btnOpen.setVisibility(View.GONE);
                    btnDownload.init(titleObject);

                }

                else
                {
                    setButtonState(btnOpen, false);
                    btnOpen.setVisibility(View.VISIBLE);
                    btnsampledownload.setVisibility(View.GONE);
                    opensampledownload.setVisibility(View.GONE);
                    btnUpdate.setVisibility(View.GONE);
                    btnDownload.setVisibility(View.GONE);
                }
                break;
            case PapyrusConst.ACTION_FILE_UPDATE:
                Utils.Logd("process", "process_ACTION_FILE_UPDATE");
                if (!boolIsInfo)
                    btnRemoveTitle.setVisibility(View.VISIBLE);
                // With an update available, a sample gets the same buttons as a downloaded sample;
                // a full title shows update and open.
                if (!ZipStatus.equals("") && ZipStatus.equalsIgnoreCase("1"))
                {
                    opensampledownload.setVisibility(View.VISIBLE);
                    btnsampledownload.setVisibility(View.GONE);
                    btnDownload.setVisibility(View.VISIBLE);
                    btnOpen.setVisibility(View.GONE);
                }
                else
                {
                    btnsampledownload.setVisibility(View.GONE);
                    btnUpdate.setVisibility(View.VISIBLE);
                    btnsampledownload.setVisibility(View.GONE);
                    btnOpen.setVisibility(View.VISIBLE);
                    btnDownload.setVisibility(View.GONE);
                }
                break;
        }
    }

    /**
     * Display rating and asset details.
     */
    private void displayBookDetails(boolean initialCall)
    {
        Utils.Logd("process_detail", "process_detail_dispklayBooDetails");
        if (bookView == null)
        {
            return;
        }
        if (null == titleObject)
        {
            return;
        }
        tvTitleIdval.setText(titleObject.getTitleID());
        String book_detail_not_available = getResources()
                .getString(R.string.bs_detail_description_not_available);

        int fontSize = PapyrusConst.IS_TABLET ? 18 : 14;
        int padding = PapyrusConst.IS_TABLET ? 0 : 10;
        if (titleDetailData != null)
        {
            Utils.Logd("process_detail", "process_detail_titleDetailData");

            int status = 0;
            if (titleObject != null)
            {
                status = titleObject.getDownloadStatus();

                // The zip status goes to the cover before setBookDetails, so badges use the stored
                // state.
                if (!TextUtils.isEmpty(this.ZipStatus))
                {
                    int zipStatus = Integer.parseInt(this.ZipStatus);
                    bookView.setZipstatus(zipStatus);
                }
                bookView.setBookDetails(titleObject, false);
                bookView.updateUI(status, false, true);
                if (initialCall)
                    bookView.hideInfo();
            }
            else
            {
                bookView.setVisibility(View.INVISIBLE);
            }

            setButtonStatus(status);
            HashMap<String, String[]> mapTitleActivityProperties = titleDetailData.getMapTitleActivityProperties();
            HashMap<String, String> mapDetailsProperties = titleDetailData.getMapDetailsProperties();
            /**
             * Set download count
             */
            String likes, comments, downloadCount = mapDetailsProperties.get("TitleDownloadCount");
            if (downloadCount == null)
            {
                downloadCount = "0";
            }

            // Stays true when the activity map is missing or empty, as if there were no likes or
            // comments.
            boolean isEmpty = true;

            if (mapTitleActivityProperties != null && !mapTitleActivityProperties.isEmpty())
            {
                likes = mapTitleActivityProperties.get("Like") != null ? mapTitleActivityProperties.get("Like")[0]
                        : "0";
                comments = mapTitleActivityProperties.get("Comment") != null ? mapTitleActivityProperties
                        .get("Comment")[0]
                        : "0";

                if (likes.equals("0") && comments.equals("0"))
                {
                    isEmpty = true;
                }
                else
                {
                    isEmpty = false;
                }
            }

            // With no readers, likes or comments, the empty panel with the like and comment
            // prompts replaces the counts bar; the rating is still filled in when present.
            if (downloadCount.equals("0") && isEmpty)
            {
                llLikeCommentBar.setVisibility(View.GONE);
                llEmptyLikesOrComments.setVisibility(View.VISIBLE);

                if (mapTitleActivityProperties != null && mapTitleActivityProperties.get("Rating") != null)
                {
                    // Rating array: [0] and [2] are parsed as ints and [1] is passed as text; [2]
                    // equal to "0" selects "create". For example, ["4","4.2","2"] gives
                    // initRating(4, "4.2", 2, "update", ...).
                    String updateAction = mapTitleActivityProperties.get("Rating")[2].equals("0") ? "create" : "update";

                    titleratingbar.initRating(Integer.parseInt(mapTitleActivityProperties.get("Rating")[0]),
                            mapTitleActivityProperties.get("Rating")[1],
                            Integer.parseInt(mapTitleActivityProperties.get("Rating")[2]), updateAction,
                            titleObject.getTitleID(),
                            titleObject.getTitleName());
                }
            }
            else
            {
                llLikeCommentBar.setVisibility(View.VISIBLE);
                llEmptyLikesOrComments.setVisibility(View.GONE);
                String updateAction;
                if (mapTitleActivityProperties != null && !mapTitleActivityProperties.isEmpty())
                {

                    if (mapTitleActivityProperties.get("Like") == null)
                    {
                        tvLikesNum.setText("0");
                    }
                    else
                    {
                        tvLikesNum.setText(mapTitleActivityProperties.get("Like")[0]);
                    }
                    if (mapTitleActivityProperties.get("Comment") == null)
                    {
                        tvCommentsNum.setText("0");
                    }
                    else
                    {
                        tvCommentsNum.setText(mapTitleActivityProperties.get("Comment")[0]);
                    }

                    if (mapTitleActivityProperties.get("Rating") == null)
                    {
                        // Without a rating entry, the bar starts from zero in "create" mode.
                        titleratingbar.initRating(0, "0", 0, "create", titleObject.getTitleID(),
                                titleObject.getTitleName());
                    }
                    else
                    {
                        updateAction = mapTitleActivityProperties.get("Rating")[2].equals("0") ? "create" : "update";

                        titleratingbar.initRating(Integer.parseInt(mapTitleActivityProperties.get("Rating")[0]),
                                mapTitleActivityProperties.get("Rating")[1],
                                Integer.parseInt(mapTitleActivityProperties.get("Rating")[2]), updateAction,
                                titleObject.getTitleID(), titleObject.getTitleName());
                    }

                }
                else
                {
                    tvLikesNum.setText("0");
                    tvCommentsNum.setText("0");

                }
                // The readers count shows the title's download count.
                tvReadersNum.setText(downloadCount);
            }

            /**
             * Show subHeading - author name
             */
            if (mapDetailsProperties.get("TitleSubHeading") != null)
            {
                String subHeading = mapDetailsProperties.get("TitleSubHeading");
                // The subheading is read as HTML behind two spaces; an empty one removes the
                // author line, and a missing one leaves the line as it was.
                if (subHeading.length() > 0 && !subHeading.equals(""))
                {
                    tvBookAuthor.setText(Html.fromHtml("  " + subHeading));
                }
                else
                {
                    tvBookAuthor.setVisibility(View.GONE);
                }
            }

            /**
             * Show title name
             */
            if (mapDetailsProperties.get("TitleName") != null)
            {
                tvBookTitleDetail.setText(mapDetailsProperties.get("TitleName"));
                tvHeaderBookName.setText(mapDetailsProperties.get("TitleName"));
                tvHeaderBookName.setVisibility(View.VISIBLE);

            }

            // The entry animations run only on the first render.
            if (initialCall)
                animateViews();
        }
        else
        {
            tvBookTitleDetail.setText(titleObject.getTitleName());
            tvHeaderBookName.setText(titleObject.getTitleName());
            tvHeaderBookName.setVisibility(View.VISIBLE);
            llLikeCommentBar.setVisibility(View.GONE);
            llEmptyLikesOrComments.setVisibility(View.VISIBLE);
            if (isLoadingfirst)
            {
                animateViews();
            }

            // The fallback shows a price only when one is set and is not "0.00".
            if (titleObject.getPrice() != null && !titleObject.getPrice().equals("0.00"))
            {
                tvBookPrice.setVisibility(View.VISIBLE);
                tvSubscriptionBookPrice.setVisibility(View.VISIBLE);
                tvBookPrice.setText(titleObject.getPrice());
            }

            int status = titleObject.getDownloadStatus();
            bookView.setBookDetails(titleObject, false);
            bookView.updateUI(status, false, true);
            bookView.hideInfo();

        }
        // Placeholder page: the Raleway font from the app assets, 18px text with no padding on
        // tablets, 14px text with 10px padding on phones, and a fully transparent background so
        // that the blurred cover shows through.
        String dataToDisplay = "<html><head><style>" +
                "@font-face{" +
                "font-family:typeRaleway;" +
                " src : url(\"file:///android_asset/fonts/Raleway-Medium.otf\");" +
                "}" +
                "body{font-family:typeRaleway;line-height:1.8em;font-size:"
                + fontSize + "px; padding: " + padding + "px; "
                + "background-color:rgba(255, 0, 0, 0)}</style></head><body>"
                + book_detail_not_available + " </body></html>";
        pbloading_booninfo.setVisibility(View.GONE);
        wvBookDetails.loadDataWithBaseURL("file:///android_asset/", dataToDisplay, "text/html", "UTF-8", null);
        // Also cleared here for the fallback path, so later cover callbacks may redraw the
        // buttons.
        isLoadingfirst = false;
    }

    /**
     * Renders the title description, or the placeholder when it is missing or empty, and fills the
     * info panel. It does nothing until detail data has been parsed.
     */
    private void showDetailWV()
    {
        String book_detail_not_available = getResources()
                .getString(R.string.bs_detail_description_not_available);
        int fontSize = PapyrusConst.IS_TABLET ? 18 : 14;
        int padding = PapyrusConst.IS_TABLET ? 0 : 10;
        if (this.titleDetailData != null)
        {
            HashMap<String, String> mapDetailsProperties = this.titleDetailData.getMapDetailsProperties();
            final String dataToDisplay = "<html><head><style>" +
                    "@font-face{" +
                    "font-family:typeRaleway;" +
                    " src : url(\"file:///android_asset/fonts/Raleway-Medium.otf\");" +
                    "}" +
                    "body{font-family:typeRaleway;line-height:1.8em;font-size:"
                    + fontSize + "px; padding: " + padding + "px; "
                    + "background-color:rgba(255, 0, 0, 0)}</style></head><body>"
                    + ((mapDetailsProperties != null && mapDetailsProperties.containsKey("TitleDescription") && !TextUtils
                            .isEmpty(mapDetailsProperties.get("TitleDescription"))) ? mapDetailsProperties
                                    .get("TitleDescription") : book_detail_not_available)
                    + " </body></html>";
            wvBookDetails.loadDataWithBaseURL("file:///android_asset/", dataToDisplay, "text/html", "UTF-8", null);

            wvBookDetails.setWebViewClient(new WebViewClient()
            {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url)
                {
                    // Links starting with "http", which includes https, open in the app's
                    // ExternalBrowser; any other scheme loads inside the web view.
                    if (url.startsWith("http"))
                    {
                        startBrowser(url);
                        return true;
                    }
                    else
                    {
                        return false;
                    }
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon)
                {
                    super.onPageStarted(view, url, favicon);
                }

                @Override
                public void onPageFinished(WebView view, String url)
                {
                    super.onPageFinished(view, url);
                    // A finished page hides both spinners and stops animateViews from showing the
                    // details spinner again.
                    pbloading_booninfo.setVisibility(View.GONE);
                    titleDetailProgressBar.setVisibility(View.GONE);
                    hideProgressBar = true;
                }
            });

            wvBookDetails.setWebChromeClient(new WebChromeClient()
            {
                @Override
                public void onShowCustomView(View view, CustomViewCallback callback)
                {
                    // A second show request while a custom view is up hides the current one
                    // instead of stacking a new one.
                    if (mCustomView != null)
                    {
                        onHideCustomView();
                        return;
                    }
                    // Saves the UI flags and orientation, covers the decor view with the player,
                    // then switches to immersive full screen in forced landscape; onHideCustomView
                    // undoes these steps in reverse.
                    mCustomView = view;
                    mOriginalSystemUiVisibility = ((Activity) mContext).getWindow().getDecorView()
                            .getSystemUiVisibility();
                    mOriginalOrientation = ((Activity) mContext).getRequestedOrientation();
                    mCustomViewCallback = callback;
                    ((FrameLayout) ((Activity) mContext).getWindow().getDecorView()).addView(mCustomView, new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                    ((Activity) mContext).getWindow().getDecorView()
                            .setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                    | View.SYSTEM_UI_FLAG_IMMERSIVE);
                    ((Activity) mContext).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }

                @Override
                public void onHideCustomView()
                {
                    ((FrameLayout) ((Activity) mContext).getWindow().getDecorView()).removeView(mCustomView);
                    mCustomView = null;
                    ((Activity) mContext).getWindow().getDecorView().setSystemUiVisibility(mOriginalSystemUiVisibility);
                    ((Activity) mContext).setRequestedOrientation(mOriginalOrientation);
                    // The callback is told after the view is removed and cleared, so each show is
                    // paired with exactly one hide.
                    mCustomViewCallback.onCustomViewHidden();
                    mCustomViewCallback = null;
                }
            });

            String titleLastUpdated = "";
            if (mapDetailsProperties != null && mapDetailsProperties.containsKey("ModifiedDate"))
            {
                titleLastUpdated = mapDetailsProperties.get("ModifiedDate");
            }

            if (TextUtils.isEmpty(titleLastUpdated))
            {
                tvBookUpdated.setText(com.dradato.utils.TextUtils.getStringFromRes(mContext,
                        R.string.bs_detail_book_updated) + "   ");
            }
            else
            {
                // Parses "MM/dd/yyyy HH:mm:ss" as UTC and prints "dd MMM yyyy" in the device time
                // zone; a parse failure shows the current date. setBookInfo, called just below,
                // rewrites this text again.
                SimpleDateFormat inputFormatter = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
                inputFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
                SimpleDateFormat outputFormatter = new SimpleDateFormat(BOOK_UPDATED_ON_FORMAT);

                Date date = new Date();

                try
                {
                    date = inputFormatter.parse(titleLastUpdated);
                }
                catch (ParseException e)
                {
                    e.printStackTrace();
                }
                tvBookUpdated.setText(com.dradato.utils.TextUtils.getStringFromRes(mContext,
                        R.string.bs_detail_book_updated)
                        + "  " + outputFormatter.format(date));
            }

            setBookInfo();
        }
    }

    private void startBrowser(String url)
    {
        // Starts the browser activity by class name through the application context, with the link
        // under "browserUrl".
        Bundle bundle = new Bundle();
        bundle.putString("browserUrl", url);
        PapyrusBaseLibraryActivity.startActivityWithClassName(mContext.getApplicationContext(),
                "com.dradato.components.commoncomponents.webbrowser.ExternalBrowser", bundle);
    }

    /**
     * Fills the info panel from two sources: the title object (server version, size and modified
     * date) and the database row (the installed copy). It ends by dismissing the loader.
     */
    private void setBookInfo()
    {
        Utils.Logd("process_detail", "process_detail_setBookInfo");
        String bookVersion = titleObject.getBookVersion();
        String fileSize = titleObject.getBookSize();
        String lastUpdated = titleObject.getBookDownloadedDate();

        String book_vers, book_size, book_updated;

        // Database read of the installed copy; with no row, the installed columns stay empty.
        Books bookEntity = booksViewModel.getBookById(titleObject.getTitleID());
        if (bookEntity != null)
        {
            book_vers = bookEntity.getBookVersion();
            book_size = bookEntity.getSize();
            book_updated = bookEntity.getDownloadedDateTime();
        }
        else
        {
            book_vers = "";
            book_size = "";
            book_updated = "";
        }

        String modDatePropertyValue = getBookUpdatedDateTime(lastUpdated);

        // A literal "null" version string is shown as empty.
        if (bookVersion == null || bookVersion.equals("null"))
        {
            bookVersion = "";
        }

        String zipFileSize = getBookZipFileSize(fileSize);

        tvTitleIdval.setText(titleObject.getTitleID());

        book_updated = getBookUpdatedDateTime(book_updated);
        book_size = getBookZipFileSize(book_size);

        // Update available or update cancelled: show installed and new version side by side
        if (titleObject.getDownloadStatus() == 4 || titleObject.getDownloadStatus() == 5)
        {
            // The left column shows the installed copy from the database; the right column shows
            // the server version.
            llBookUpdateInfo.setVisibility(View.VISIBLE);
            tvCurrentVersion.setVisibility(View.VISIBLE);

            tvBookVersion.setText(com.dradato.utils.TextUtils.getStringFromRes(mContext,
                    R.string.bs_detail_book_version) + "  : " + book_vers);
            tvBookUpdated.setText(com.dradato.utils.TextUtils.getStringFromRes(mContext,
                    R.string.bs_detail_book_updated) + "       : " + book_updated);
            tvBookSize.setText(com.dradato.utils.TextUtils.getStringFromRes(mContext,
                    R.string.bs_detail_book_size) + "        : " + book_size);

            tvBookVersionInUpdate.setText(com.dradato.utils.TextUtils.getStringFromRes(mContext,
                    R.string.bs_detail_book_version) + "  : " + bookVersion);
            tvBookUpdatedInUpdate.setText(com.dradato.utils.TextUtils.getStringFromRes(mContext,
                    R.string.bs_detail_book_updated) + "       : " + modDatePropertyValue);
            tvBookSizeInUpdate.setText(com.dradato.utils.TextUtils.getStringFromRes(mContext,
                    R.string.bs_detail_book_size) + "        : " + zipFileSize);

        }
        else
        {
            // With no pending update, only the server values show, and the second column is
            // hidden.
            llBookUpdateInfo.setVisibility(View.GONE);
            tvCurrentVersion.setVisibility(View.GONE);

            tvBookVersion.setText(com.dradato.utils.TextUtils.getStringFromRes(mContext,
                    R.string.bs_detail_book_version) + "  : " + bookVersion);
            tvBookUpdated.setText(com.dradato.utils.TextUtils.getStringFromRes(mContext,
                    R.string.bs_detail_book_updated) + "       : " + modDatePropertyValue);
            tvBookSize.setText(com.dradato.utils.TextUtils.getStringFromRes(mContext,
                    R.string.bs_detail_book_size) + "        : " + zipFileSize);
        }

        Utils.Logd("process_detail", "process_detail_loaderdismiss");
        pdLoader.dismiss();
    }

    private static final String BOOK_UPDATED_ON_FORMAT = "dd MMM yyyy";

    /**
     * Turns a "MM/dd/yyyy HH:mm:ss" UTC string into "dd MMM yyyy" in the device zone. Null, "null"
     * or empty input gives "", and unparsable input gives the current date.
     */
    private String getBookUpdatedDateTime(String lastUpdatedDate)
    {
        Utils.Logd("process_detail", "process_detail_getBookUpdatedDateTime");
        if (lastUpdatedDate != null && !lastUpdatedDate.equals("null") && !lastUpdatedDate.equals(""))
        {

            SimpleDateFormat inputFormatter = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
            inputFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
            SimpleDateFormat outputFormatter = new SimpleDateFormat(BOOK_UPDATED_ON_FORMAT);

            Date date = new Date();

            try
            {
                date = inputFormatter.parse(lastUpdatedDate);
            }
            catch (ParseException e)
            {
                e.printStackTrace();
            }
            return outputFormatter.format(date);
        }
        else
        {
            return "";
        }
    }

    /**
     * Converts a byte count string to megabytes with up to two decimals plus the localised unit.
     * For example, "1572864" gives "1.5" and "5242880" gives "5". Non-numeric input throws
     * NumberFormatException.
     */
    private String getBookZipFileSize(String zipFileSize)
    {
        Utils.Logd("process_detail", "process_detail_getBookZipFileSize");
        String size = "";
        if (zipFileSize != null && !zipFileSize.equals("null") && !zipFileSize.equals(""))
        {
            float zipFileSizeFloat = Float.parseFloat(zipFileSize) / (1024 * 1024);
            size = new DecimalFormat("##.##").format(zipFileSizeFloat)
                    + getResources().getString(R.string.bs_detail_mb_text);
        }
        return size;
    }

    /** Starts the shared element enter transition of the book cover. */
    @SuppressLint("NewApi")
    public void setupEnterAnimation()
    {
        Transition transition;
        // An arc-shaped bounds change of 400 ms moves the cover from the previous screen into
        // place.
        transition = TransitionInflater.from(this).inflateTransition(R.transition.change_bound_with_arc);
        transition.setDuration(400);
        getWindow().setSharedElementEnterTransition(transition);
        transition.addListener(new Transition.TransitionListener()
        {
            @Override
            public void onTransitionStart(Transition transition)
            {
                bookView.flCover.setVisibility(View.VISIBLE);
                bookView.ivbookicon.setVisibility(View.VISIBLE);
            }

            @Override
            public void onTransitionEnd(Transition transition)
            {
                // The detail fetch starts when the transition ends, but only if the screen is
                // still active; a cancelled transition starts it unconditionally.
                if (isActivityActive)
                {
                    startTitleDetailAsync();
                }
            }

            @Override
            public void onTransitionCancel(Transition transition)
            {
                startTitleDetailAsync();
            }

            @Override
            public void onTransitionPause(Transition transition)
            {
            }

            @Override
            public void onTransitionResume(Transition transition)
            {
            }
        });
        // Animates the cover frame with the same transition.
        TransitionManager.beginDelayedTransition(bookView.flCover, transition);
    }

    /**
     * Fades in the header, background and info, slides up the share and rating controls on
     * tablets, and starts the detail fetch. Its listener on the shared fade-in makes the views
     * visible when the fade starts, because init left them hidden for the transition.
     */
    private void startTitleDetailAsync()
    {
        llbookInfo.startAnimation(fadeInAnimation);
        ivBG.startAnimation(fadeInAnimation);
        rlTopBar.startAnimation(fadeInAnimation);
        findViewById(R.id.ivbackgroundoverlay).startAnimation(fadeInAnimation);
        if (isTablet)
        {
            llShare.startAnimation(animSetBottom);
            ratingbarcontainer.startAnimation(animSetBottom);
            ratingbarcontainer.setVisibility(View.VISIBLE);
            llShare.setVisibility(View.VISIBLE);

        }
        fadeInAnimation.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation)
            {
                llbookInfo.setVisibility(View.VISIBLE);
                ivBG.setVisibility(View.VISIBLE);
                rlTopBar.setVisibility(View.VISIBLE);
                findViewById(R.id.ivbackgroundoverlay).setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {
            }

            @Override
            public void onAnimationEnd(Animation animation)
            {
            }
        });
        if (bookID != null && !bookID.equals(""))
        {
            getTitledetailsasync = new GetTitleDetailsAsynch();
            if (Utils.doExecuteOnExecutor())
                getTitledetailsasync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            else
                getTitledetailsasync.execute();
        }
    }

    /**
     * Shows the detail views and starts their entry animations.
     */
    private void animateViews()
    {
    	Utils.Logv("BookDetailActivity", "animateViews" );
        // Cleared before anything else, so the cover's button callbacks are honoured from now on.
        isLoadingfirst = false;
        Utils.Logd("process_detail", "process_detail_animateViews");
        rlBannerContent.setVisibility(View.VISIBLE);
        llOpenUpdateBtns.setVisibility(View.VISIBLE);
        tvBookTitleDetail.setVisibility(View.VISIBLE);
        tvBookAuthor.setVisibility(View.VISIBLE);
        tvBookPrice.setVisibility(View.VISIBLE);
        tvSubscriptionBookPrice.setVisibility(View.VISIBLE);
        bookView.setVisibility(View.VISIBLE);
        bookView.ivbookicon.setVisibility(View.VISIBLE);
        // With a transition, the web view appears without its own fade.
        if (!withTransition)
            wvBookDetails.startAnimation(fadeInAnimation);
        llOpenUpdateBtns.startAnimation(animSetBottom);
        flParentLikeCommentBar.startAnimation(animSetBottom);
        if (isTablet)
        {
            llParentBtnContainer.startAnimation(animSetTop);
            llTitleName_Share.startAnimation(animSetTop);
            flParentLikeCommentBar.setVisibility(View.VISIBLE);
            if(!BookShelfTheme.ENABLE_MBLURB)
            {
                flParentLikeCommentBar.setVisibility(View.GONE);
             }
        }
        else
        {
            llTitleName_Share.startAnimation(animSetBottom);
            llShare.setVisibility(View.VISIBLE);
            findViewById(R.id.view).setVisibility(View.VISIBLE);
        }

        // At the start of the bottom slide, the bars are shown when the like and comment feature
        // is on. At its end, the details spinner reappears unless loading already finished.
        animSetBottom.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation)
            {
                if(BookShelfTheme.ENABLE_MBLURB)
                {
                    flParentLikeCommentBar.setVisibility(View.VISIBLE);
                    llOpenUpdateBtns.setVisibility(View.VISIBLE);
                    llTitleName_Share.setVisibility(View.VISIBLE);
                       }
            }

            @Override
            public void onAnimationEnd(Animation animation)
            {
                if (!hideProgressBar)
                {
                    titleDetailProgressBar.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {
            }
        });

        // The cover slides in only when no shared element placed it.
        if (!withTransition || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
        {
            bookView.startAnimation(animSetRight);

        }
    }

    private void initShapeDrawables()
    {
        // Uses the theme colour as it is when onCreate runs; later theme changes do not reach this
        // drawable.
        bgSelected = new ShapeDrawable(new OvalShape());
        bgSelected.getPaint().setColor(BookShelfTheme.BOOKSHELF_THEME_COLOUR);

    }

    // set button state to selected or unselected at runtime
    private void setButtonState(View button, boolean isSelected)
    {
        if (button == null)
        {
            return;
        }

        Rect bounds = new Rect();
        // The unselected background is a new rectangle in the theme colour with a 3px white
        // stroke; the selected one is the shared oval.
        GradientDrawable shapeDrawable = new GradientDrawable();
        Drawable background = shapeDrawable;

        shapeDrawable.setBounds(bounds);
        shapeDrawable.setColor(BookShelfTheme.BOOKSHELF_THEME_COLOUR);

        shapeDrawable.setStroke(3, Color.WHITE);

        if (isSelected)
        {
            background = bgSelected;
        }

        // API 15 and lower take setBackgroundDrawable; newer levels take setBackground.
        if (android.os.Build.VERSION.SDK_INT <= 15)
        {
            button.setBackgroundDrawable(background);
        }
        else
        {
            button.setBackground(background);
        }
    }

    /**
     * Calls the cover's click listener, creating it if missing. Status 0 starts a download as a
     * cover click and passes 1 to setButtonStatus. Status 4 starts an update as a button click and
     * passes 5. Any other status does nothing.
     */
    private void downloadOrUpdateBook(Boolean isSample)
    {
        Utils.Logd("process_detail", "process_detail_downloadOrUpdateBook");
        if (bookView.getAppClickListener() == null)
        {
            bookView.setAppClickListener(false);
        }

        if (titleObject.getDownloadStatus() == 0)
        {
            bookView.getAppClickListener().onClick(null, R.id.ivbookicon, isSample);
            setButtonStatus(1);
        }

        else if (titleObject.getDownloadStatus() == 4)
        {
            bookView.getAppClickListener().onClick(null, AppClickListener.BTN_TYPE_BUTTON, isSample);
            setButtonStatus(5);
        }
    }

    /**
     * The status is written to the cover's title object even when inactive; the redraw is posted
     * only for an active screen, through the newest instance held by the weak reference.
     */
    public void updateBookInDetail(final int status)
    {
        Utils.Logd("process_detail", "process_detail_updateBookInDetail");
        if (bookView == null || bookView.getTitleObject() == null)
        {
            return;
        }

        bookView.getTitleObject().setDownloadStatus(status);
        if (!isActivityActive)
        {
            return;
        }
        else
        {
            if (weakReferenceBD.get() == null)
            {
                return;
            }
            weakReferenceBD.get().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    bookView.updateUI(status, false, false);
                }
            });
        }
    }

    /**
     * Downloads the book if there is network.
     */
    private void downloadTitle()
    {
        try
        {
            if (Utils.checkNetworkStatus(mContext))
            {
                // Nothing happens without a title, or while its status is 1.
                if (titleObject == null || titleObject.getDownloadStatus() == 1)
                {
                    return;
                }
                if (snackbar != null && snackbar.isShown())
                    snackbar.dismiss();

                // Re-reads the database first, so the checks below see the current zip status.
                restoreBookStatus();
                setButtonState(btnOpen, false);
                setButtonState(btnUpdate, false);
                setButtonState(btnDownload, true);
                Utils.Logd("detail view", "detail view : onclick");

                // Over an installed sample, a title that can be bought or is purchased is reset to
                // status 0 so that downloadOrUpdateBook acts; otherwise a dialog explains that
                // purchase is unavailable.
                if (!ZipStatus.equals("") && !ZipStatus.equals("-1") && ZipStatus.equals("1"))
                {
                    if (titleObject.getTitlePurchaseState() == PurchaseStates.COMING_SOON)
                    {
                        return;
                    }
                    if( BookShelfTheme.ENABLE_INAPPPURCHASE || titleObject .getTitlePurchaseState() == PurchaseStates.PURCHASED)
                        {
                            titleObject.setDownloadStatus(0);
                            btnsampledownload.setVisibility(View.GONE);

                            opensampledownload.setVisibility(View.GONE);
                    }
                    else
                    {
                        showHowToRead();
                        return;
                    }
                }
                if (titleObject.getTitlePurchaseState() == PurchaseStates.COMING_SOON)
                {
                    return;
                }
                // The full download needs in-app purchase enabled or an already purchased title;
                // it sets the current checksum from the database or the full checksum and clears
                // SAMPLECLICKED.
                if( BookShelfTheme.ENABLE_INAPPPURCHASE || titleObject .getTitlePurchaseState() == PurchaseStates.PURCHASED)
                {
                // Downloading book from Book Detail
                String[] getStatus = CustomBookShelfUtils.getDownloadedBooksStatus((PapyrusBaseLibraryActivity) mContext, titleObject.getTitleID());
                if (!TextUtils.isEmpty(getStatus[1]))
                {
                    PapyrusConst.CURRENT_BOOK_CHECKSUM = getStatus[1];
                }
                else
                {
                    PapyrusConst.CURRENT_BOOK_CHECKSUM = TitleChecksum;
                }

                SAMPLECLICKED = false;
                downloadOrUpdateBook(false);
                }
                else
                {
                    showHowToRead();
                }
            }
            else if (snackbar == null)
            {
                // Offline, a retry snackbar appears unless one is already showing.
                reTry("downloadTitle");
            }
            else if (!snackbar.isShown())
            {
                reTry("downloadTitle");
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    /**
     * Downloads the sample once its checksum is known: it sets the current checksum (stored first,
     * then the sample checksum), resets the status to 0 and marks SAMPLECLICKED. Without a
     * checksum, it marks the request and fetches the details again; onPostExecute replays it.
     * Offline, it shows a retry snackbar.
     */
    private void downloadSample()
    {
        if (Utils.checkNetworkStatus(mContext))
        {
            if (titleObject == null || titleObject.getDownloadStatus() == 1)
            {
                return;
            }

            if (titleObject.getSampleTitleChecksum() != null)
            {
                if (snackbar != null && snackbar.isShown())
                    snackbar.dismiss();

                bookView.setBookDetails(titleObject, false);
                isSampleDownloadClicked = false;
                setButtonState(btnOpen, false);
                setButtonState(btnUpdate, false);
                setButtonState(btnDownload, true);

                Utils.Logd("detail view", "detail view : onclick");

                /**
                 * Set sample check-sum
                 */
                String[] getStatus = CustomBookShelfUtils.getDownloadedBooksStatus((PapyrusBaseLibraryActivity) mContext, titleObject.getTitleID());
                if (!TextUtils.isEmpty(getStatus[1]))
                {
                    PapyrusConst.CURRENT_BOOK_CHECKSUM = getStatus[1];
                }
                else
                {
                    PapyrusConst.CURRENT_BOOK_CHECKSUM = sampleTitleChecksum;
                }
                titleObject.setDownloadStatus(0);
                SAMPLECLICKED = true;
                downloadOrUpdateBook(true);
            }
            else
            {
                isSampleDownloadClicked = true;
                getTitledetailsasync = new GetTitleDetailsAsynch();
                if (Utils.doExecuteOnExecutor())
                    getTitledetailsasync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                else
                    getTitledetailsasync.execute();

            }
        }
        else if (snackbar == null)
        {
            reTry("downloadSample");
        }
        else if (!snackbar.isShown())
        {
            reTry("downloadSample");
        }
    }

    private void showHowToRead()
    {
        String shelfName = PapyrusConst.BOOK_SHELF_NAME;
        // Two specific shelf names are shown under a fixed display name.
        if(shelfName.equalsIgnoreCase("hummingbird")|| shelfName.equalsIgnoreCase("dradato"))
           {
            shelfName = "My Must Reads";
           }

        // The purchase-disabled message gets the shelf name in place of #SHELF_NAME#.
        CustomDialog customDialog = new CustomDialog(mContext,
                new String[] {
                        (getResources().getString(R.string.bs_myshelves_ok)) },
                "", getResources()
                        .getString(R.string.bs_purchase_disabled_msg).replace("#SHELF_NAME#",shelfName), null);
        customDialog.show();
    }

    private void showUpdateSampleALertDialog()
    {
        ShowAlert alert = new ShowAlert(BookDetailActivity.this.mContext,
                "An update is available. Do you want to download?",
                this.mContext.getResources().getString(R.string.str_btn_Ok),
                this.mContext.getResources().getString(R.string.str_caps_cancel),
                "Update",
                new ShowAlert.ShowAlertListener()
                {
                    @Override
                    public void onPositiveBtnClicked()
                    {
                        if (Utils.checkNetworkAndShowToast(mContext, true))
                        {
                            setButtonState(btnDownload, true);
                            // Only acts when the title status is 4; downloadOrUpdateBook then runs
                            // the update path with the sample flag.
                            downloadOrUpdateBook(true);
                        }
                    }

                    @Override
                    public void onNegativeBtnClicked()
                    {
                    }
                });
    }

    /**
     * Refreshes ZipStatus and the title status from the database. A non-empty zip status also sets
     * the current checksum and the cover's zip status. The update check then gives status 4 when
     * the stored content differs from the title's version and checksum, and the stored status
     * otherwise.
     */
    private void restoreBookStatus()
    {
        String[] getStatus = CustomBookShelfUtils.getDownloadedBooksStatus((PapyrusBaseLibraryActivity) mContext, bookID);
        String checksumInDB = "";
        ZipStatus = getStatus[2];
        if (!TextUtils.isEmpty(ZipStatus))
        {
            checksumInDB = getStatus[1];
            PapyrusConst.CURRENT_BOOK_CHECKSUM = checksumInDB;

            int zipStatus = Integer.parseInt(ZipStatus);
            bookView.setZipstatus(zipStatus);
        }
        if (titleObject != null)
        {
            // The sample checksum is compared when the stored content is the sample, the full
            // checksum otherwise.
            String checksumBasedOnZipStatus = ZipStatus.equalsIgnoreCase("1") ? titleObject.getSampleTitleChecksum() : titleObject.getBookChecksum();
            boolean isZipModified = IsZipModified(bookID, titleObject.getBookVersion(), checksumBasedOnZipStatus);
            if (isZipModified) // Check for update available
            {
                titleObject.setDownloadStatus(4);
            }
            else
            {
                titleObject.setDownloadStatus(Integer.parseInt(getStatus[0]));
            }
        }
    }

    private void showALertDialog(final Context mContext)
    {
        ShowAlert alert = new ShowAlert(mContext,
                "Are you sure you want to delete this title?",
                mContext.getResources().getString(R.string.str_btn_Ok),
                mContext.getResources().getString(R.string.str_caps_cancel),
                "Delete Title",
                new ShowAlert.ShowAlertListener()
                {
                    @Override
                    public void onPositiveBtnClicked()
                    {
                        // Sets the global cancel flag for download tracking before the delete
                        // runs.
                        PapyrusConst.CANCEL_TRACK_DOWNLOAD = true;
                        new DeleteTitle().execute();
                    }

                    @Override
                    public void onNegativeBtnClicked()
                    {
                    }
                });

    }

    /**
     * Deletes the title's files and database row off the UI thread, then resets the screen to not
     * downloaded.
     */
    private class DeleteTitle extends AsyncTask<Void, Void, Void>
    {
        String titleId = "";
        String titleChecksum = "";
        boolean isDelelteSuccess;

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            titleId = bookView.getTitleObject().getTitleID();
            // The checksum is chosen on the UI thread: the sample checksum for zip "1", the full
            // checksum for "0", and none otherwise.
            if (!ZipStatus.equals("") && ZipStatus.equalsIgnoreCase("1"))
            {
                titleChecksum = bookView.getTitleObject().getSampleTitleChecksum();
            }
            else if (ZipStatus.equalsIgnoreCase("0"))
            {
                titleChecksum = bookView.getTitleObject().getBookChecksum();
            }

        }

        @Override
        protected Void doInBackground(Void... params)
        {

            if (titleId != null && !titleId.isEmpty())
            {
                Utils.Logd("deleteTitle", "deleteTitle" + titleId);

                // The directory is removed by id, then by id plus checksum when one was found.
                PapyrusBaseLibraryActivity.deleteTitleDirectory(titleId, "");

                if (titleChecksum != null && !titleChecksum.isEmpty())
                {
                    PapyrusBaseLibraryActivity.deleteTitleDirectory(titleId, titleChecksum, mContext);
                }

                booksViewModel.deleteByID(titleId);

                // Resets the extracted-state preference and tells DownloadService the title was
                // removed, in case it is still downloading.
                SharedPref.setValueBookShelf(mContext, SharedPref.BookShelfSharedPrefKeys.BOOK_EXTRACTED_STATE, false);
                /**
                 * If delete is called while undergoing download
                 */
                DownloadService.setRemovedBooks(titleId);

                isDelelteSuccess = true;
            }
            else
            {
                isDelelteSuccess = false;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);
            if (isDelelteSuccess)
            {
                titleObject.setDownloadStatus(0);
                // Status 0 and a redraw bring back the download buttons.
                updateBookInDetail(0);
            }
        }
    }

    private void openShareDialog()
    {
        if (titleObject != null)
        {
            String imageUrl = titleObject.getTitleImage();
            String link = "";

            if (TextUtils.isEmpty(titleObject.getShareUrl()) && TextUtils.isEmpty(titleObject.getShareText()))
            {
                // Without a share URL and share text, the link uses the title name and the store
                // URL with this package; otherwise it uses the title's own share text and URL.
                link = String.format(PapyrusConst.SHARE_INTERNAL_LINK,
                        android.net.Uri.encode(titleObject.getTitleName()),
                        PapyrusConst.APP_STORE_URL + mContext.getPackageName());
            }
            else
            {
                link = String.format(PapyrusConst.SHARE_INTERNAL_LINK,
                        android.net.Uri.encode(titleObject.getShareText()), titleObject.getShareUrl());
            }
            try
            {
                // The cover bitmap is cached under the image URL; a drawable that is not a
                // BitmapDrawable throws here, and the exception is only logged.
                if (bookView.ivbookicon.getDrawable() != null)
                {
                    Bitmap bitmap = ((BitmapDrawable) bookView.ivbookicon.getDrawable()).getBitmap();
                    if (bitmap != null)
                        GlideUtils.cacheImage(bitmap, imageUrl, "");
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            if (mBottomSheetBehavior != null)
            {
                mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                // Requires the formatted link to contain "&shareurl=" followed later by
                // "&imageurl"; the part between them becomes the shared link.
                openShareSheet(link.substring(link.indexOf("&shareurl=") + "&shareurl=".length(), link.indexOf("&imageurl")), titleObject.getTitleImage());
                if (PapyrusConst.IS_TABLET)
                {
                    if (viewclick.getAnimation() != null)
                    {
                        viewclick.getAnimation().cancel();
                        viewclick.setAnimation(null);
                    }
                }
                nestedScrollView.setEnabled(false);
            }
        }
    }

    /**
     * Redraws the buttons for the title's current status, only while the screen is active.
     */
    public void setButtonStatus()
    {
        if (titleObject != null)
        {
            if (isActivityActive)
                setButtonStatus(titleObject.getDownloadStatus());
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        Utils.Logd("process_detail", "process_detail_onPause");
        // Marked inactive first, so background callbacks stop updating the views; the web view is
        // paused and the share sheet is closed.
        isActivityActive = false;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            wvBookDetails.onPause();
        }
        collapseBottomSheet();
    }

    private void collapseBottomSheet()
    {
        // Scrolling is always turned back on; the sheet is collapsed only when it is expanded.
        nestedScrollView.setEnabled(true);
        if (mBottomSheetBehavior != null)
        {
            if (mBottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED)
            {
                mBottomSheetBehavior.setPeekHeight(0);
                mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        Utils.Logd("process_detail", "process_detail_onResume");

        if (blurBitmap != null && !blurBitmap.isRecycled())
        {
            // Restores the globals this screen depends on, which another screen may have replaced.
            BookShelfTheme.BLURR_BITMAP = blurBitmap;
        }

        BookShelfTheme.BOOKSHELF_THEME_COLOUR = themeColour;
        resetBtnParams();
        // Re-reads the database before the screen becomes active again, so a download finished
        // elsewhere shows correctly.
        restoreBookStatus();
        isActivityActive = true;

        boolean getlastMbratingbarvalue = Utils.getlastMbratingbarvalue(mContext, "fromRating", false);

        if (bookView != null && titleObject != null)
        {
            bookView.updateUI(false, true);
        }

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            wvBookDetails.onResume();
        }
        String lastVisitedActivityName = Utils.getDetails(mContext, "lastActivityName", "");
        // Returning from login, registration or a rating sets off a new detail fetch; the rating
        // flag is cleared so that it fires once.
        if (lastVisitedActivityName.equals("com.dradato.sociallayer.LoginLandingPage")
                || lastVisitedActivityName.equals("com.dradato.sociallayer.BookShelfRegister") || getlastMbratingbarvalue)
        {
            if (bookID != null && !bookID.equals(""))
            {

                Utils.clearlastMbratingbarvalue(mContext, "fromRating");
                Utils.Logd("process_detail", "process_detail_clearlastMbratingbarvalue");
                getTitledetailsasync = new GetTitleDetailsAsynch();
                if (Utils.doExecuteOnExecutor())
                    getTitledetailsasync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                else
                    getTitledetailsasync.execute();
            }
        }

    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        if (titleObject != null && titleObject.getTitleID() != null)
        {
            // Removes this title's progress entry and clears every notification from the helper.
            NotificationHelper.mapProgress.remove(titleObject.getTitleID());
        }
        if (mContext != null)
        {
            NotificationHelper helper = new NotificationHelper(mContext);
            helper.clearAllNotifications();
        }

        if (llbookInfo != null && wvBookDetails != null)
        {
            // The web view is detached before destroy.
            llbookInfo.removeView(wvBookDetails);
            wvBookDetails.destroy();
        }

        // blurBitmap and the global are often the same object; after the first recycle, the
        // isRecycled check keeps the second from recycling it again.
        if (blurBitmap != null && !blurBitmap.isRecycled())
        {
            blurBitmap.recycle();
            blurBitmap = null;
        }

        if (BookShelfTheme.BLURR_BITMAP != null && !BookShelfTheme.BLURR_BITMAP.isRecycled())
        {
            BookShelfTheme.BLURR_BITMAP.recycle();
            BookShelfTheme.BLURR_BITMAP = null;
        }
        if (bookView != null)
        {

            bookView.onDestroy();
        }
        if (pdLoader != null)
        {
            pdLoader.dismiss();
        }

        // Suggest a garbage collection
        System.gc();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // Screen dimensions are refreshed only when rotation is allowed.
        if (PapyrusConst.ALLOW_SCREEN_ROTATION)
        {
            DisplayUtils.setCurrentScreenDimension(mContext);
        }
    }

    @Override
    public void onBackPressed()
    {
        nestedScrollView.setEnabled(true);
        // The first back press only closes an expanded share sheet.
        if (mBottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED)
        {
            mBottomSheetBehavior.setPeekHeight(0);
            mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            return;
        }
        // Marks the screen inactive and cancels the main detail fetch before leaving.
        isActivityActive = false;
        if (getTitledetailsasync != null)
        {
            getTitledetailsasync.cancel(true);
            getTitledetailsasync = null;
        }
        if (withTransition && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            // When the cover is on screen, the info slides down for 800 ms and the shared-element
            // return starts with it. Otherwise, a plain finish with a slide animation is used.
            boolean isVisible = getVisiblePercent(bookView);
            if (isVisible)
            {
                Animation bottomDown = AnimationUtils.loadAnimation(this, R.animator.bottom_down);
                bottomDown.setDuration(800);
                llbookInfo.startAnimation(bottomDown);
                bottomDown.setAnimationListener(new Animation.AnimationListener()
                {
                    @Override
                    public void onAnimationStart(Animation animation)
                    {
                        ActivityCompat.finishAfterTransition((Activity) mContext);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation)
                    {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation)
                    {
                    }
                });
            }
            else
            {
                finish();
                overridePendingTransition(R.animator.next_activity_in_2, R.animator.current_activity_out_2);
            }
        }
        else
        {
            finish();
            overridePendingTransition(R.animator.next_activity_in_2, R.animator.current_activity_out_2);
        }
    }

    /**
     * Returns true when any part of bookView is visible, as getLocalVisibleRect reports. That call
     * overwrites the rect first filled with the scroll view's hit rect.
     */
    public boolean getVisiblePercent(View v)
    {
        Rect r = new Rect();

        if (nestedScrollView != null)
        {
            nestedScrollView.getHitRect(r);
        }

        if (bookView.getLocalVisibleRect(r))
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    public void actionButtonsDimensions()
    {
        DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
        // Button width in dp by density bucket. Low, medium, high and extra-high have fixed
        // values; any other density uses 190 on tablets and 140 on phones. For example, an
        // extra-high phone gets 130 dp.
        switch (metrics.densityDpi)
        {
            case DisplayMetrics.DENSITY_LOW:
                if (isTablet)
                {
                    actionButtonWidth = 170;
                }
                else
                {
                    actionButtonWidth = 120;
                }
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                if (isTablet)
                {
                    actionButtonWidth = 160;
                }
                else
                {
                    actionButtonWidth = 110;
                }
                break;
            case DisplayMetrics.DENSITY_HIGH:
                if (isTablet)
                {
                    actionButtonWidth = 150;
                }
                else
                {
                    actionButtonWidth = 100;
                }
                break;
            case DisplayMetrics.DENSITY_XHIGH:
                if (isTablet)
                {
                    actionButtonWidth = 180;
                }
                else
                {
                    actionButtonWidth = 130;
                }
                break;

            default:
                if (isTablet)
                {
                    actionButtonWidth = 190;
                }
                else
                {
                    actionButtonWidth = 140;
                }
                break;
        }
        btnDownload.setWidth(DisplayUtils.dpToPx(mContext, actionButtonWidth));
        btnUpdate.setWidth(DisplayUtils.dpToPx(mContext, actionButtonWidth));
        btnOpen.setWidth(DisplayUtils.dpToPx(mContext, actionButtonWidth));
        btnsampledownload.setWidth(DisplayUtils.dpToPx(mContext, actionButtonWidth));
        opensampledownload.setWidth(DisplayUtils.dpToPx(mContext, actionButtonWidth));
    }

    private void resetBtnParams()
    {
        // The update button gets a fixed-colour rectangle with a 3px white stroke, and the open
        // button returns to the unselected look.
        Rect bounds = new Rect();
        GradientDrawable shapeDrawable = new GradientDrawable();
        shapeDrawable.setBounds(bounds);
        shapeDrawable.setColor(Color.parseColor("#ff6633"));
        int strokeWidth = 3;
        shapeDrawable.setStroke(strokeWidth, Color.WHITE);
        if (android.os.Build.VERSION.SDK_INT <= 15)
        {
            btnUpdate.setBackgroundDrawable(shapeDrawable);
        }
        else
        {
            btnUpdate.setBackground(shapeDrawable);
        }
        setButtonState(btnOpen, false);
    }

    private void triggerDownload()
    {
        try
        {
            // After 100 ms on the main thread, the cover's click listener is invoked (created if
            // missing) with bundledSample as the sample flag.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    if (bookView != null)
                    {
                        if (bookView.getAppClickListener() == null)
                        {
                            bookView.setAppClickListener(false);
                        }

                        bookView.getAppClickListener().onClick(null, R.id.ivbookicon, bundledSample);

                    }

                }
            }, 100);

        }

        catch (Exception e)
        {

            Utils.Loge("", "VIEW ERROR " + e.getLocalizedMessage());
        }
    }

    /**
     * Returns the stored zip status as an int, or -1 when the row has an empty value.
     */
    private int getZipstatus(){
    	String[] getStatus = CustomBookShelfUtils.getDownloadedBooksStatus((PapyrusBaseLibraryActivity)mContext, titleObject.getTitleID());
        if (getStatus.length > 0 && !getStatus[2].equals(""))
            {
            int zip = Integer.parseInt(getStatus[2]);

            return zip;
        }
        return -1;
    }

    private void showMblurbPage(String type)
    {
        if (titleObject != null)
        {
            // Sets the globals for the current title, then routes an in-app URL with type "likes"
            // or "comments" through CustomWebClient.
            PapyrusConst.CURRENT_BOOK_ID = titleObject.getTitleID();
            PapyrusConst.APP_NAME = titleObject.getTitleName();
            String url = "dradato://mblurb/open?contextkey=&type=" + type;
            CustomWebClient.getInstance().processUrl(mContext, url, "", "");

        }
    }
}

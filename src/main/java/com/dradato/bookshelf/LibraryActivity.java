/*
 * Shows the user's books in a paged grid in two modes, chosen from the launching intent: a library
 * mode with Downloaded, All and Sample tabs, and an all-titles mode that lists the store's titles
 * and filters them by tag. onCreate finds the views, restores the saved tab and clicks it, which
 * calls setLibraryTab; that resets the paging state and runs GetBookListAsync. In the All tab
 * online, the task fetches one server page, saves each title to the database with InsertOrUpdate,
 * and then either shows it directly or reads it back through GetBooksFromDBAsync, getBooksFromDB
 * and getTitleObjects. showBooks hands the result to a LibraryAdapter, whose load-more callback
 * advances pageNo and booksoffset and runs the task again. The tasks and the UI share
 * arrAllTitles, pageNo, booksoffset, arrLibraryTitlesCount and several static flags in
 * PapyrusConst and BookShelfTheme.
 */
package com.dradato.bookshelf;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.target.Target;
import com.dradato.baselibrary.BookShelfTheme;
import com.dradato.baselibrary.PapyrusBaseLibraryActivity;
import com.dradato.baselibrary.PapyrusConst;
import com.dradato.baselibrary.librarydb.Books;
import com.dradato.bookshelfparser.StoreXMLParser;
import com.dradato.bookshelfparser.TitleObject;
import com.dradato.customviews.PTextView;
import com.dradato.glide.GlideLib;
import com.dradato.glide.GlideListener;
import com.dradato.mmrbookshelf.R;
import com.dradato.purchase.PurchaseStates;
import com.dradato.sociallayer.MBConst;
import com.dradato.sociallayer.MBlurbUtils;
import com.dradato.sociallayer.SocialLayer;
import com.dradato.utils.ColorUtils;
import com.dradato.utils.CustomWebClient;
import com.dradato.utils.DisplayUtils;
import com.dradato.utils.Encoder;
import com.dradato.utils.GetAnimation;
import com.dradato.utils.SharedPref;
import com.dradato.utils.Utils;

import java.io.File;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Several fields are static, so they are shared by every instance of this screen and keep their
 * values after it is destroyed; activityType is also public and is rewritten by init on each
 * launch.
 */
public class LibraryActivity extends PapyrusBaseLibraryActivity {
    /**
     * Caption of the unfiltered tag entry. getFilteredBooks and searchBooks compare it without
     * regard to case, and on a match they return arrAllTitles itself rather than a copy.
     */
    private static final String ALL_TAGS_NAME = "All Items";
    /**
     * Both activity types travel as int intent extras and are compared only for equality, so the
     * two values only need to differ.
     */
    public static final int ACTIVITY_TYPE_ALL_TITLES = 0xff0000;
    public static final int ACTIVITY_TYPE_LIBRARY = 0xff0001;
    public static final String GROUP_INDEX_KEY = "groupIndexKey";
    public static final String ACTIVITY_TYPE = "activityType";
    public static final String TAG_KEY = "tagKey";
    /**
     * View tags set in initListener and read back by the switch in onClick. Each one must be
     * distinct, and every view given the shared listener must carry one of them as an Integer.
     */
    private static final int BTN_TYPE_LIGHT_BOX = 0x00;
    private static final int BTN_TYPE_SUB_HEADER = 0x01;
    private static final int BTN_TYPE_BROWSE_TITLES = 0x03;
    private static final int BTN_ALL_LIBRARY_TITLES = 0x04;
    private static final int BTN_DOWNLOADED_TITLES = 0x05;
    private static final int BTN_SAMPLE_DOWNLOADED_TITLES = 0x06;
    /**
     * Horizontal gap computed in setColumnNum and passed to each new LibraryAdapter. It is static,
     * so the last value computed by any instance is the one used.
     */
    private static int padding;
    
    public static int activityType;
    private PTextView btnemptyview;
    private FrameLayout fltopbar;

    private String searchString = "";
    private BookStoreSlideMenu slideMenu;
    private boolean fromRedeem = false;

    private AnimationSet closeAnimset;
    private AnimationSet openAnimset;
    private AlphaAnimation fadeIn, fadeOut;

    private boolean isTitleBarShowing = false;

    /**
     * Set only from the external-link bundle in init.
     */
    private static String navigationType;

    /**
     * Tag requested by the launcher. addTagItems looks up its position in arrTagItems, and
     * setFilterTags uses it as the initial caption.
     */
    private String startFilterTag = null;
    private boolean gettingBooksFromResponse = false;
    private LinearLayout llFooter;
    private ProgressBar _loader;
    private ImageView ivHeaderBG;
    private HashMap<String, String> mapComponentProperties = null;
    private boolean fromExternalLink = false;
    /**
     * One-based page number. It is sent to the server by getBookList, and getBooksFromDB uses it
     * to decide between replacing arrAllTitles (page 1) and appending to it.
     */
    private int pageNo = 1;
    /**
     * Incremented once for every title saved by InsertOrUpdate and never reset by a tab switch, so
     * BookOrder keeps rising across pages and reloads.
     */
    private int insertOrderNo = 0;
    private boolean gotSampleBooks = false;
    private boolean categoriesBook = false;
    private boolean ifInternet = true;
    /**
     * Page size for database reads, and the threshold for loading more: another page is requested
     * only when the last fetch produced at least this many titles.
     */
    private static int booksLimit = 20;
    /**
     * Row offset for the database queries. It grows by booksLimit on each load-more, so page 3
     * reads from offset 40.
     */
    private int booksoffset = 0;
    int numColumns = 0;

    /**
     * The list currently backing the grid. A tab switch clears it, the server path appends to it,
     * and page 1 of a database read replaces it.
     */
    public ArrayList<TitleObject> arrAllTitles = new ArrayList<>();

    // For Creating All Titles From DB
    public ArrayList<TitleObject> arrAllTitlesDB = new ArrayList<>();
    public ArrayList<TitleObject> arrAllSampleTitles = new ArrayList<>();
    /**
     * Title id to sample-exists string, filled while parsing server pages. getTitleObjects uses it
     * to restore that flag for rows read back from the database.
     */
    private HashMap<String, String> arrTitlesisSampleKey = new HashMap<>();
    private HashMap<String, String> arrTitlesKey = new HashMap<>();
    public ArrayList<String> arrTagItems = new ArrayList<>();
    private Map<String, String> updatedChecksum = new HashMap<>();
    private HashMap<String, Boolean> arrHashResponseBooks = new HashMap<>();

    private LibraryTagsAdapter tagsAdapter = null;
    private SlideMenuButton btnOpenSlideMenu;
    private ImageView ivBackground;
    private CustomSlidingPanel mSlidingLayout;
    /**
     * Number of titles from the latest fetch. setLibraryTab resets it to 0, the server loop adds
     * one per title, and getBooksFromDB sets it to the page size; onLoadMore compares it with
     * booksLimit.
     */
    private int arrLibraryTitlesCount = 0;
    /**
     * The task started by the most recent tab switch, kept so that the next switch can cancel it
     * before starting its own.
     */
    GetBookListAsync getBookListAsync;
    private RelativeLayout.LayoutParams rlMainContentParam;
    private ProgressBar pddialog;
    private LinearLayout llDownloadTab, llAllTab, llSampleTab, llSperator;
    private View vAllTab, vSampleTab, vDownloadTab;
    private LinearLayout llBooksTabs;
    /**
     * -1 means no tab is selected yet, so the first click from navigateToTab always passes the
     * onClick check that ignores a tab that is already selected.
     */
    private int selectedTabPosition = -1;
    private ImageView imgArrows;
    private PTextView tvTagCaption;

    private String UNZIP_LOCATION;
    private Context mContext;

    private FrameLayout flgvlayout;
    private FrameLayout flLightBox;
    private RelativeLayout llChangeTag;
    private LinearLayout rlsubheaderlayout;

    private ListView gvTags;
    private RelativeLayout rlContainer;
    private LinearLayout rlemptyviewlayout;
    private PTextView tvemptyview;
    private ImageButton btsearch;
    private PTextView tvHeader;
    /**
     * When true, the next showBooks call builds a new adapter; tab clicks set it back to true
     * after clearing the grid.
     */
    boolean first = true;
    /**
     * Tab to open at start. initLibraryTabs reads it from preferences, and navigateToTab clicks
     * the matching tab view.
     */
    private int firstTimeClick;
    RecyclerView rvLibraryView;
    private LibraryAdapter myLibraryAdapter;
    /**
     * Whether the All tab shows the parsed server page directly (true) or reads it back from the
     * database first (false).
     */
    private boolean doOnlineList;

    /**
     * Cleared when a server page comes back empty, which stops onLoadMore from requesting more
     * pages.
     */
    boolean loadMoreData = true;
    private List<Books> listBooks = null;

    /**
     * Title ids from the "title_list" intent extra in the all-titles external route. When it is
     * non-empty, every fetch is narrowed to these ids by getReedemedBooks.
     */
    ArrayList<String> titlesList = new ArrayList<String>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        loadMoreData = true;
        first = true;
        BookShelfTheme.CURRENT_CATEGORY = LibraryActivity.class.getSimpleName();
        if (PapyrusConst.IS_STATUSBAR_VISIBLE) {
            setStatusbarVisible();
        }
        PapyrusConst.IS_LOAD_MORE = true;
        // A restored instance finishes at once instead of rebuilding its state, so the screen is
        // always built fresh from its intent.
        if (savedInstanceState != null) {
            finish();
        } else {

            // Before API 21 a custom entry transition is applied here.
            if (Build.VERSION.SDK_INT < 21)
                overridePendingTransition(R.animator.next_activity_in_1, R.animator.current_activity_out_1);

            mContext = this;
            Utils.setHardWareFlags(getWindow());
            DisplayUtils.setScreenConfiguration(LibraryActivity.this);
            if (PapyrusConst.IS_STATUSBAR_VISIBLE) {
                getWindow().clearFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
                getWindow().setStatusBarColor(
                    BookShelfTheme.BOOKSHELF_THEME_COLOUR);
                getWindow()
                    .setFlags(
                        WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                        WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            }

            // The order of these steps matters. init finds the views and sets activityType, which
            // the later steps read. setColumnNum sets padding before any adapter is built.
            // initListener attaches the tags and listeners before navigateToTab performs the tab
            // click that starts loading.
            setContentView(R.layout.library_activity);
            init();
            initLibraryTabs();
            addTagItems();
            setColumnNum();
            initListener();
            navigateToTab();
            configUI();

            // This spinner stays visible until a task's onPostExecute hides it.
            pddialog.setVisibility(View.VISIBLE);

            // Library mode shows the tab strip. All-titles mode hides it and starts a list task
            // directly, using the current doOnlineList and ifInternet values.
            if (activityType == ACTIVITY_TYPE_LIBRARY) {
                llBooksTabs.setVisibility(View.VISIBLE);
            } else if (activityType == ACTIVITY_TYPE_ALL_TITLES) {
                llBooksTabs.setVisibility(View.GONE);
                Utils.checkNetworkAndShowToast(mContext, false);
                if (Utils.doExecuteOnExecutor())
                    new GetBookListAsync(doOnlineList, ifInternet).executeOnExecutor(
                        AsyncTask.THREAD_POOL_EXECUTOR);
                else
                    new GetBookListAsync(doOnlineList, ifInternet).execute();
            }
        }

    }

    /**
     * Applies the translucent status bar and theme colour only on Lollipop and later.
     */
    private void setStatusbarVisible() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().clearFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().setStatusBarColor(BookShelfTheme.BOOKSHELF_THEME_COLOUR);

        }
    }

    /**
     * This method will called on activity DESTROY.
     */
    protected void onDestroy() {
        // Clears the redeemed-id list and resets the global load-more flag so that the next screen
        // starts with loading enabled, then lets the adapter release its resources.
        super.onDestroy();
        if (titlesList != null) {
            titlesList.clear();
        }
        PapyrusConst.IS_LOAD_MORE = true;
        if (myLibraryAdapter != null)
            myLibraryAdapter.onDestroy();
    }

    /* Init Method Used for Init all controls&values. */
    private void init() {
        // Base directory for unzipped content, with a trailing separator so that names can be
        // appended directly.
        UNZIP_LOCATION = PapyrusConst.PAPYRUS_BASE_DIRECTORY + File.separator;

        activityType = getIntent().getIntExtra(ACTIVITY_TYPE,
            ACTIVITY_TYPE_LIBRARY);

        // A nested "BundleExtra" bundle marks a launch from an external link, which carries the
        // activity type as a string instead of an int.
        Bundle bundle = getIntent().getExtras().getBundle("BundleExtra");

        if (bundle != null) {
            fromExternalLink = true;

            // The bundle's type is matched exactly against "alltitles" or "library". Any other
            // non-empty value leaves activityType as the int extra already read above.
            if (bundle.getString(ACTIVITY_TYPE) != null && !bundle.getString(ACTIVITY_TYPE).equalsIgnoreCase("")) {

                navigationType = bundle.getString(PapyrusConst.NAVIGATION_TYPE);

                if (bundle.getString(ACTIVITY_TYPE).equals("alltitles")) {

                    activityType = ACTIVITY_TYPE_ALL_TITLES;

                    startFilterTag = bundle.getString(TAG_KEY);

                    if (titlesList != null) {
                        titlesList.clear();
                    }
                    // In the alltitles route the redeemed ids come from the intent itself, and
                    // fromExternalLink is cleared, so showBooks takes the search path instead of
                    // the external-tag path.
                    titlesList = getIntent().getStringArrayListExtra("title_list");
                    fromExternalLink = false;

                } else if (bundle.getString(ACTIVITY_TYPE).equals("library")) {
                    activityType = ACTIVITY_TYPE_LIBRARY;
                }

            } else {
                // A bundle without a type falls back to the plain int and tag extras, the same as
                // a launch without a bundle.
                activityType = getIntent().getIntExtra(ACTIVITY_TYPE,ACTIVITY_TYPE_LIBRARY);
                startFilterTag = getIntent().getStringExtra(TAG_KEY);
            }

        } else {
            activityType = getIntent().getIntExtra(ACTIVITY_TYPE,ACTIVITY_TYPE_LIBRARY);
            startFilterTag = getIntent().getStringExtra(TAG_KEY);
        }

        btsearch = (ImageButton) findViewById(R.id.btsearch);

        if (BookShelfTheme.ENABLE_SEARCH) {
            btsearch.setVisibility(View.VISIBLE);
        } else {
            btsearch.setVisibility(View.GONE);
        }


        // The search button closes the slide pane before opening search, and passes FROM_LIBRARY
        // only when the theme is online.
        btsearch.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mSlidingLayout.closePane();
                Intent intent = new Intent(mContext, SearchTitleActivity.class);
                if (BookShelfTheme.IS_ONLINE)
                    intent.putExtra("FROM_LIBRARY", true);
                startActivity(intent);
            }
        });

        llFooter = (LinearLayout) findViewById(R.id.llFooter);
        _loader = (ProgressBar) findViewById(R.id.loader_view);
        btsearch = (ImageButton) findViewById(R.id.btsearch);
        gvTags = (ListView) findViewById(R.id.gvTags);
        rvLibraryView = (RecyclerView) findViewById(R.id.rvLibraryView);

        llBooksTabs = (LinearLayout) findViewById(R.id.llBooksTabs);
        llDownloadTab = (LinearLayout) findViewById(R.id.llDownloadTab);
        llAllTab = (LinearLayout) findViewById(R.id.llAllTab);
        llSampleTab = (LinearLayout) findViewById(R.id.llSampleTab);
        vSampleTab = findViewById(R.id.vSampleTab);
        vAllTab = findViewById(R.id.vAllTab);
        vDownloadTab = findViewById(R.id.vDownloadTab);
        imgArrows = (ImageView) findViewById(R.id.img_arrows);
        imgArrows.setColorFilter(BookShelfTheme.BOOKSHELF_THEME_COLOUR);

        rlsubheaderlayout = (LinearLayout) findViewById(R.id.rlsubheaderlayout);

        tvemptyview = (PTextView) findViewById(R.id.tvemptyview);
        tvemptyview.setTypeFace(5);
        btnemptyview = (PTextView) findViewById(R.id.btnemptyview);
        btnemptyview.setTypeFace(6);

        flgvlayout = (FrameLayout) findViewById(R.id.flgvlayout);

        rlContainer = (RelativeLayout) findViewById(R.id.rlcontainerview);
        rlemptyviewlayout = (LinearLayout) findViewById(R.id.rlemptyviewlayout);
        flLightBox = (FrameLayout) findViewById(R.id.flLightBox);
        fltopbar = (FrameLayout)findViewById(R.id.flTopBar);
        ivHeaderBG = (ImageView) findViewById(R.id.img_header_bg);
        ivBackground = (ImageView) findViewById(R.id.ivBackground);
        btnOpenSlideMenu = (SlideMenuButton) findViewById(R.id.btnopenslidemenu);
        slideMenu = (BookStoreSlideMenu) findViewById(R.id.slideMenu);

        mSlidingLayout = (CustomSlidingPanel) findViewById(R.id.sliding_pane_layout);
        // A fade colour of 0 is fully transparent, so the content is not tinted while the pane
        // slides.
        mSlidingLayout.setSliderFadeColor(0);

        pddialog = (ProgressBar) findViewById(R.id.pddialog);
        llSperator = (LinearLayout) findViewById(R.id.seperator);
        tvHeader = (PTextView) findViewById(R.id.tvLibrary);

        if (PapyrusConst.IS_STATUSBAR_VISIBLE)
            this.findViewById(R.id.flMainParent).setBackgroundColor(
                BookShelfTheme.BOOKSHELF_THEME_COLOUR);

        // The header text brightness chooses between two drawable sets: above 130 the "selected"
        // icons are used, otherwise the normal ones. The choice is written into shared
        // BookShelfTheme fields before it is applied to both buttons.
        int brightness = ColorUtils
            .getBrightness(BookShelfTheme.HEADER_TEXT_COLOR);
        if (brightness > 130) {
            BookShelfTheme.NAV_MENU_BTN = R.drawable.navbutton_menu_selected;
            BookShelfTheme.SEARCH_BTN = R.drawable.search_btn_selected;
        } else {
            BookShelfTheme.SEARCH_BTN = R.drawable.search_btn_normal;
            BookShelfTheme.NAV_MENU_BTN = R.drawable.navbutton_menu;
        }
        btsearch.setImageDrawable(getResources().getDrawable(BookShelfTheme.SEARCH_BTN));
        btnOpenSlideMenu.setImageDrawable(getResources().getDrawable(BookShelfTheme.NAV_MENU_BTN));

        slideMenu.initBookStoreSlideMenu(mContext, null, LibraryActivity.this);
        // The slide-menu listener returns a random book image both when the pane closes and when
        // an image is requested; opening the pane does nothing.
        btnOpenSlideMenu.initMenu(mSlidingLayout, slideMenu, rlContainer,
            MBlurbUtils.mbIsUserLoggedIn(mContext), new BookStoreSlideMenu.SlideViewListener() {
                @Override
                public void onPanelOpened() {
                }

                @Override
                public String[] onPanelClosed() {
                    return CustomBookShelfUtils.getRandomBookImage();
                }

                @Override
                public String[] getImage() {
                    return CustomBookShelfUtils.getRandomBookImage();
                }
            });

        tvTagCaption = (PTextView) findViewById(R.id.tvTagCaption);

        llChangeTag = (RelativeLayout) findViewById(R.id.rlsubheader);

        // Library mode hides the separator and the tag subheader, because tag filtering is offered
        // only in all-titles mode.
        if (activityType == ACTIVITY_TYPE_LIBRARY) {
            llSperator.setVisibility(View.GONE);
            rlsubheaderlayout.setVisibility(View.GONE);
            tvHeader.setText(getResources().getText(
                R.string.bs_library_header_text));
            tvHeader.setTextColor(BookShelfTheme.HEADER_TEXT_COLOR);

            btnOpenSlideMenu.setVisibility(View.VISIBLE);
            btnOpenSlideMenu.setClickable(true);
        }

        if (activityType == ACTIVITY_TYPE_ALL_TITLES) {
            llSperator.setVisibility(View.VISIBLE);
            // The tag subheader appears only when the store has supplied at least one filter tag.
            if (BookStoreActivity.arrFilterTags != null
                    && BookStoreActivity.arrFilterTags.size() > 0) {
                rlsubheaderlayout.setVisibility(View.VISIBLE);
            } else {
                rlsubheaderlayout.setVisibility(View.GONE);
            }

            // Show The Left Menu button.
            btnOpenSlideMenu.setVisibility(View.VISIBLE);
            btnOpenSlideMenu.setClickable(true);
        }
    }

    /**
     * Returns true when the database count of books with the given status is above zero. Any
     * exception from the query counts as false.
     */
    private boolean checkIfDownloadedBookExists(int status) {
        try {
            if (booksViewModel.getCountDownloadedBookExists(status) > 0)
                return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private void initLibraryTabs() {

        // With no book of status 1 the Sample tab is hidden; navigateToTab then redirects a saved
        // Sample choice to All.
        if (!checkIfDownloadedBookExists(1))
            llSampleTab.setVisibility(View.GONE);

        vAllTab.setBackgroundColor(BookShelfTheme.BOOKSHELF_THEME_COLOUR);
        vSampleTab.setBackgroundColor(BookShelfTheme.BOOKSHELF_THEME_COLOUR);
        vDownloadTab.setBackgroundColor(BookShelfTheme.BOOKSHELF_THEME_COLOUR);

        // The last tab chosen is stored as a string preference, defaulting to "0", and
        // setLibraryTab writes it back on every switch.
        firstTimeClick = Integer.parseInt(SharedPref.getValueBookShelf(mContext,
            SharedPref.BookShelfSharedPrefKeys.LIBRARY_TAB_STATE, "0"));
        // The saved tab is overridden by All when fromRedeem is set, or when no book of status 0
        // exists.
        if (fromRedeem) {
            firstTimeClick = PapyrusConst.ALL_BOOKS_TAB;
        } else {
            if (!checkIfDownloadedBookExists(0))
                firstTimeClick = PapyrusConst.ALL_BOOKS_TAB;
        }

    }

    private void navigateToTab() {
        // A saved Sample tab cannot be clicked while it is hidden, so All is used instead.
        if (llSampleTab.getVisibility() != View.VISIBLE && firstTimeClick == PapyrusConst.SAMPLE_BOOKS_TAB) {
            firstTimeClick = PapyrusConst.ALL_BOOKS_TAB;
        }

        // performClick runs onClick synchronously, so this switch is what starts the first load. A
        // value matching none of the three tabs opens no tab and starts no loading.
        switch (firstTimeClick) {
            case PapyrusConst.DOWNLOADED_BOOKS_TAB:
                llDownloadTab.performClick();
                break;

            case PapyrusConst.ALL_BOOKS_TAB:
                llAllTab.performClick();
                break;

            case PapyrusConst.SAMPLE_BOOKS_TAB:
                llSampleTab.performClick();
                break;
        }
    }

    /**
     * Saves the tab, resets the paging state to page 1 and offset 0, and clears the current list.
     * It then either sends the user to login or starts a fresh GetBookListAsync.
     */
    private void setLibraryTab(int tabpos) {
        SharedPref.setValueBookShelf(mContext,
            SharedPref.BookShelfSharedPrefKeys.LIBRARY_TAB_STATE, String.valueOf(tabpos));

        selectedTabPosition = tabpos;
        booksoffset = 0;
        pageNo = 1;
        arrLibraryTitlesCount = 0;
        if (arrAllTitles != null)
            arrAllTitles.clear();
        // When a forced login is required, this screen closes and passes its own class name so
        // that the login screen can reopen it on success.
        if (CustomBookShelfUtils.doShowFoceLogin(mContext, EnumForceLogin.OPENTITLE)) {
            finish();
            Bundle bundle = new Bundle();
            bundle.putString("startActivityOnSuccess",
                LibraryActivity.class.getCanonicalName());
            CustomBookShelfUtils.showLoginScreen(mContext, bundle);
        } else {
            // Offline always reads from the database. Online, the theme's IS_ONLINE flag chooses
            // between showing the server page directly and reading it back from the database.
            if (Utils.checkNetworkAndShowToast(mContext, false)) {
                if (BookShelfTheme.IS_ONLINE)
                    doOnlineList = true;
                else
                    doOnlineList = false;

                ifInternet = true;
            } else {
                ifInternet = false;
                doOnlineList = false;

            }
            // The earlier task is cancelled so that its loop stops adding titles to the list this
            // switch has just cleared.
            if (getBookListAsync != null)
                getBookListAsync.cancel(true);
            getBookListAsync = new GetBookListAsync(doOnlineList, ifInternet);
            if (Utils.doExecuteOnExecutor()) {
                getBookListAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                getBookListAsync.execute();
            }
        }
    }

    /**
     * True only when a last-read book id is stored and is not empty.
     */
    public boolean lastreadExist() {

        String bookId = Utils.getlastFFReadDetails(mContext, "bookId", null);

        return (bookId != null) && (!bookId.equalsIgnoreCase("")) && (!bookId.equalsIgnoreCase(null));
    }


    /**
     * Opens the last-read book by passing a navigate-to-book URL built from its id to the shared
     * web client. Nothing happens when no id is stored.
     */
    public void navigateToBook() {
        String bookId = Utils.getlastFFReadDetails(mContext, "bookId", null);
        Utils.Logv("GloballastRead", "GloballastRead" + bookId);
        if ((bookId != null) && (!bookId.equals(""))) {
            String bookStoreurl = "dradato://navigatetobook/" + bookId;
            CustomWebClient.getInstance().processUrl(mContext, bookStoreurl, null, null);
        }
    }

    /**
     * All clickable views share one listener, which tells them apart by the Integer tag set here.
     * The light box starts unclickable and becomes clickable only while the tag grid is open.
     */
    private void initListener() {
        flLightBox.setTag(BTN_TYPE_LIGHT_BOX);
        rlsubheaderlayout.setTag(BTN_TYPE_SUB_HEADER);

        flLightBox.setClickable(false);
        flLightBox.setOnClickListener(onClick);
        rlsubheaderlayout.setOnClickListener(onClick);
        gvTags.setOnItemClickListener(onTagsItemClick);

        btnemptyview.setOnClickListener(onClick);
        btnemptyview.setTag(BTN_TYPE_BROWSE_TITLES);

        llDownloadTab.setOnClickListener(onClick);
        llDownloadTab.setTag(BTN_DOWNLOADED_TITLES);

        llAllTab.setOnClickListener(onClick);
        llAllTab.setTag(BTN_ALL_LIBRARY_TITLES);

        llSampleTab.setOnClickListener(onClick);
        llSampleTab.setTag(BTN_SAMPLE_DOWNLOADED_TITLES);
    }

    private void configUI() {
        ImageView ivHeaderInnerView = (ImageView) findViewById(R.id.ivHeaderInnerView);

        // The header images and the top bar all take the layout's top-bar height.
        FrameLayout.LayoutParams fadeInImageParam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, PapyrusConst.layoutHeights.getTopBarHeight());

        ivHeaderBG.setLayoutParams(fadeInImageParam);
        ivHeaderInnerView.setLayoutParams(fadeInImageParam);

        fltopbar.getLayoutParams().height = PapyrusConst.layoutHeights
            .getTopBarHeight();

        // A shelf background value starting with "#" is parsed as a colour. Any other value is
        // treated as a file name under the bookshelf base directory and loaded at screen width.
        if (BookShelfTheme.SHELF_BACKGROUND != null) {

            if (BookShelfTheme.SHELF_BACKGROUND.startsWith("#")) {
                ivBackground.setBackgroundColor(Color.parseColor(BookShelfTheme.SHELF_BACKGROUND));
            } else {
                String path = PapyrusConst.PAPYRUS_BOOKSHELF_BASE_DIRECTORY + File.separator + BookShelfTheme.SHELF_BACKGROUND;
                File file = new File(
                        path);

                new GlideLib(mContext, file,
                    PapyrusConst.SCREEN_WIDTH, null).loadImageInto(ivBackground, new GlideListener() {
                    @Override
                    public void onLoadingStarted() {

                    }

                    @Override
                    public void onLoadingFailed(GlideException e, Object model, Target target, boolean isFirstResource, ImageView iv) {

                    }

                    @Override
                    public void onLoadingComplete(Bitmap resource, int width, int height) {

                    }
                });
            }
        }
        rlMainContentParam = new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);


        // All-titles mode gives the theme header both image views; library mode uses only the
        // outer one and hides the inner one.
        if (activityType == ACTIVITY_TYPE_ALL_TITLES) {
             BookShelfTheme.SetHeader(ivHeaderBG, ivHeaderInnerView);
        }

        if (activityType == ACTIVITY_TYPE_LIBRARY){
            BookShelfTheme.SetHeader(ivHeaderBG, null);
            ivHeaderInnerView.setVisibility(View.GONE);
        }

    }

    /**
     * Returns arrAllTitles itself for the all-items caption, so changes to the result also change
     * the source list. Any other name keeps only the books whose tag map contains that exact,
     * case-sensitive key, in their original order.
     */
    private ArrayList<TitleObject> getFilteredBooks(String name) {
        ArrayList<TitleObject> filterBooks = new ArrayList<>();
        if (name.equalsIgnoreCase(ALL_TAGS_NAME)) {
            filterBooks = arrAllTitles;
        } else {
            int size = arrAllTitles.size();
            for (int i = 0; i < size; i++) {
                TitleObject tempbook = arrAllTitles.get(i);
                if (tempbook != null) {
                    HashMap<String, Boolean> tags = tempbook.getMapTags();
                    if (tags != null) {
                        if (tags.containsKey(name)) {
                            filterBooks.add(tempbook);
                        }
                    }
                }
            }
        }

        return filterBooks;

    }

    /**
     * Keeps the books whose id appears in titles, in arrAllTitles order, by comparing every book
     * with every id. An id listed twice adds its book twice.
     */
    private ArrayList<TitleObject> getReedemedBooks(ArrayList<String> titles) {
        ArrayList<TitleObject> filterBooks = new ArrayList<>();

        int size = arrAllTitles.size();
        for (int i = 0; i < size; i++) {
            TitleObject tempbook = arrAllTitles.get(i);
            String tempId = tempbook.getTitleID() + "";
            for (int j = 0; j < titles.size(); j++) {
                if (tempId.equals(titles.get(j))) {
                    filterBooks.add(tempbook);

                }

            }
        }

        return filterBooks;

    }

    /**
     * Besides filtering, this refreshes each book's download and zip status from the database row
     * with the same id. An empty query returns every book in order. Otherwise the match ignores
     * case: a title that starts with the query is inserted at the front, and a title or author
     * that only contains it is appended.
     */
    private ArrayList<TitleObject> searchBooks(String name) {
        ArrayList<TitleObject> filterBooks = new ArrayList<>();
        if (name.equalsIgnoreCase(ALL_TAGS_NAME)) {
            filterBooks = arrAllTitles;
        } else {
            filterBooks.clear();
            int size = arrAllTitles.size();

            for (int i = 0; i < size; i++) {
                TitleObject tempbook = arrAllTitles.get(i);
                if (tempbook != null) {
                    tempbook.getMapTags();
                    String bookName = tempbook.getTitleName();
                    String bookAuthor = tempbook.getTitleAuthorName();
                    String bookId = tempbook.getTitleID();

                    if (bookName == null)
                        bookName = "";
                    if (bookAuthor == null)
                        bookAuthor = "";

                    Books book = booksViewModel.getBookById(bookId);
                    if (book != null) {

                        if (book.getDownloadStatus() != tempbook.getDownloadStatus())
                            tempbook.setDownloadStatus(book.getDownloadStatus());

                        if (book.getZipStatus() != tempbook.getZipStatus())
                            tempbook.setZipStatus(book.getZipStatus());

                    }

                    // Example with query "ha" over the titles Hamlet, Othello and Harry: Hamlet is
                    // moved to the front, then Harry is moved in front of it. The result is Harry,
                    // Hamlet, and Othello is dropped unless its author contains "ha".
                    if (name.length() > 0) {
                        if (bookName.toUpperCase().startsWith(name.toUpperCase())) {
                            filterBooks.add(0, tempbook);
                        } else if (bookName.toUpperCase().contains(name.toUpperCase()) || bookAuthor.toUpperCase().contains(name.toUpperCase())) {
                            filterBooks.add(tempbook);
                        }
                        if (bookName.toUpperCase().contains(name.toUpperCase())) {

                        } else if (bookAuthor.toUpperCase().contains(name.toUpperCase())) {

                        }
                    } else {
                        filterBooks.add(tempbook);
                    }
                }
            }
        }

        return filterBooks;

    }

    /**
     * Does nothing when there are no tags. The open animation set and the fade-in are built on the
     * first call and reused afterwards.
     */
    private void openTagsGrid() {

        if (arrTagItems.size() > 0) {
            isTitleBarShowing = true;
            flgvlayout.setVisibility(View.VISIBLE);
            flLightBox.setVisibility(View.VISIBLE);
            if (openAnimset == null) {

                TranslateAnimation translateAnim = GetAnimation.getTranslateAnim(0, 0, -1, 0, 500, Animation.RELATIVE_TO_SELF);
                AlphaAnimation alphaAnimation = GetAnimation.getAlphaAnimation(0.6f, 1, 700);
                openAnimset = new AnimationSet(true);
                openAnimset.addAnimation(translateAnim);
                openAnimset.addAnimation(alphaAnimation);
                translateAnim.setFillAfter(false);
                alphaAnimation.setFillAfter(false);

            }

            if (fadeIn == null) {
                fadeIn = GetAnimation.getAlphaAnimation(0, 1, 400);
                fadeIn.setInterpolator(new DecelerateInterpolator());
            }

            Animation animation = AnimationUtils.loadAnimation(mContext,
                R.animator.rotate);
            imgArrows.startAnimation(animation);
            flLightBox.setAnimation(fadeIn);
            flLightBox.startAnimation(fadeIn);
            // The light box becomes clickable only while the grid is open, so a tap outside the
            // grid closes it through onClick.
            flLightBox.setClickable(true);
            flgvlayout.setAnimation(openAnimset);
            flgvlayout.startAnimation(openAnimset);
        }

    }

    /**
     * Hides the grid and the light box right away and then plays the closing animations on them.
     * The animations are built on the first call and reused.
     */
    private void closeTagsGrid() {

        isTitleBarShowing = false;
        flgvlayout.setVisibility(View.GONE);

        rlMainContentParam.topMargin = 0;

        if (closeAnimset == null) {

            AlphaAnimation alphaAnimation = GetAnimation.getAlphaAnimation(1, 0.8f, 400);
            Animation translateAnim = GetAnimation.getTranslateAnim(0, 0, 0, -1, 700, Animation.RELATIVE_TO_SELF);
            closeAnimset = new AnimationSet(true);
            translateAnim.setFillAfter(false);
            alphaAnimation.setFillAfter(false);
            closeAnimset.addAnimation(translateAnim);
            closeAnimset.addAnimation(alphaAnimation);

        }


        if (fadeOut == null) {
            fadeOut = GetAnimation.getAlphaAnimation(1, 0, 400);
            fadeOut.setInterpolator(new DecelerateInterpolator());
        }

        Animation animation = AnimationUtils.loadAnimation(mContext,
            R.animator.rotate_inverse);
        imgArrows.startAnimation(animation);
        flLightBox.setAnimation(fadeOut);
        flLightBox.startAnimation(fadeOut);
        flLightBox.setVisibility(View.GONE);
        flLightBox.setClickable(false);

        flgvlayout.setAnimation(closeAnimset);
        flgvlayout.startAnimation(closeAnimset);
    }

    // **********************************************************************************************************************************
    // EVENT LISTENER HANDLES
    // **********************************************************************************************************************************

    private View.OnClickListener onClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // Every view given this listener must have an Integer tag; a view without one would
            // fail on this cast.
            int tagId = (Integer) v.getTag();

            switch (tagId) {
                // The empty-view button closes the screen.
                case BTN_TYPE_BROWSE_TITLES:
                    finish();
                    overridePendingTransition(R.animator.next_activity_in_2,
                        R.animator.current_activity_out_2);
                    break;
                case BTN_TYPE_LIGHT_BOX:
                    closeTagsGrid();
                    break;

                case BTN_TYPE_SUB_HEADER:
                    if (!isTitleBarShowing)
                        openTagsGrid();
                    else
                        closeTagsGrid();
                    break;

                // Each tab case runs only when that tab is not already selected, so tapping the
                // current tab again does nothing. It clears the grid, sets first so that the next
                // showBooks builds a new adapter, moves the underline, and calls setLibraryTab.
                case BTN_DOWNLOADED_TITLES:

                    if (selectedTabPosition != PapyrusConst.DOWNLOADED_BOOKS_TAB) {
                        tvemptyview.setText("");
                        rvLibraryView.setAdapter(null);
                        first = true;
                        pageNo = 1;
                        pddialog.setVisibility(View.VISIBLE);
                        PapyrusConst.IS_LOAD_MORE = true;
                        if (myLibraryAdapter != null) {

                            loadMoreData = true;
                            rvLibraryView.removeAllViews();
                        }

                        vDownloadTab.setVisibility(View.VISIBLE);
                        vSampleTab.setVisibility(View.INVISIBLE);
                        vAllTab.setVisibility(View.INVISIBLE);

                        setLibraryTab(PapyrusConst.DOWNLOADED_BOOKS_TAB);

                    }
                    break;
                case BTN_ALL_LIBRARY_TITLES:
                    if (selectedTabPosition != PapyrusConst.ALL_BOOKS_TAB) {
                        tvemptyview.setText("");
                        rvLibraryView.setAdapter(null);
                        first = true;
                        pageNo = 1;
                        pddialog.setVisibility(View.VISIBLE);
                        PapyrusConst.IS_LOAD_MORE = true;
                        if (myLibraryAdapter != null) {

                            loadMoreData = true;
                            rvLibraryView.removeAllViews();
                        }

                        vAllTab.setVisibility(View.VISIBLE);
                        vSampleTab.setVisibility(View.INVISIBLE);
                        vDownloadTab.setVisibility(View.INVISIBLE);
                        setLibraryTab(PapyrusConst.ALL_BOOKS_TAB);
                    }
                    break;
                case BTN_SAMPLE_DOWNLOADED_TITLES:
                    if (selectedTabPosition != PapyrusConst.SAMPLE_BOOKS_TAB) {
                        tvemptyview.setText("");
                        rvLibraryView.setAdapter(null);
                        first = true;
                        pageNo = 1;
                        pddialog.setVisibility(View.VISIBLE);
                        PapyrusConst.IS_LOAD_MORE = true;
                        if (myLibraryAdapter != null) {

                            loadMoreData = true;
                            rvLibraryView.removeAllViews();
                        }
                        vDownloadTab.setVisibility(View.INVISIBLE);
                        vAllTab.setVisibility(View.INVISIBLE);
                        vSampleTab.setVisibility(View.VISIBLE);
                        setLibraryTab(PapyrusConst.SAMPLE_BOOKS_TAB);

                    }
                    break;
            }
        }
    };

    private Animation fadeInAnimation = null;
    private int prevtag_selectedpos = -1;
    /**
     * Every tap closes the grid, but tapping the tag that is already applied stops there. Because
     * prevtag_selectedpos starts at -1, the first pick always filters.
     */
    private AdapterView.OnItemClickListener onTagsItemClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            if (fadeInAnimation == null)
                fadeInAnimation = AnimationUtils.loadAnimation(mContext,
                    R.anim.fade_in);
            closeTagsGrid();
            if (prevtag_selectedpos == position)
                return;
            prevtag_selectedpos = position;
            String caption = arrTagItems.get(position);
            Utils.Logv("CAPTION", "caption --> " + caption);
            tvTagCaption.setText(caption);
            tvTagCaption.startAnimation(fadeInAnimation);
            // The new tag filters the whole of arrAllTitles, not the list currently shown.
            ArrayList<TitleObject> booksArr = getFilteredBooks(caption);
            if (myLibraryAdapter != null) {
                myLibraryAdapter.setArrTitles(booksArr);
                myLibraryAdapter.notifyItemInserted(booksArr.size());
                myLibraryAdapter.setLoaded();

                notifyDataSetChanged();
            }

        }
    };

    // **********************************************************************************************************************************
    // Event Listeners END
    // **********************************************************************************************************************************

    private int startFilterPos = -1;

    @Override
    protected void onResume() {
        super.onResume();
        BookShelfTheme.CURRENT_CATEGORY = LibraryActivity.class
            .getSimpleName();
        if (slideMenu != null) {
            slideMenu.invalidate();
        }
        // The adapter is refreshed for the current tab, and the download-empty message is shown
        // when it has no items left.
        slideMenu.onResume();
        if (myLibraryAdapter != null) {
            myLibraryAdapter.onResume(selectedTabPosition);
            if (myLibraryAdapter.getItemCount() == 0) {
                tvemptyview.setText(mContext.getString(R.string.bs_library_download_empty_text));
                rlemptyviewlayout.setVisibility(View.VISIBLE);
            }
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        if (myLibraryAdapter != null)
            myLibraryAdapter.onPause();
    }

    /**
     * Builds the tag list only in all-titles mode, with the all-items entry first. startFilterPos
     * becomes the index of the first entry equal to startFilterTag, ignoring case. It stays -1
     * when there is no match or the tag is null, and it is 0 when the requested tag is the
     * all-items caption.
     */
    private void addTagItems() {
        if (activityType == ACTIVITY_TYPE_ALL_TITLES) {
            arrTagItems.add(ALL_TAGS_NAME);
            if (BookStoreActivity.arrFilterTags != null) {
                arrTagItems.addAll(BookStoreActivity.arrFilterTags);

                for (int i = 0; i < arrTagItems.size(); i++) {
                    if (arrTagItems.get(i).equalsIgnoreCase(startFilterTag)) {
                        startFilterPos = i;
                        break;
                    }
                }

            }
        }
    }

    public void startLoading() {
        if (_loader != null)
            _loader.setVisibility(View.VISIBLE);
    }

    public void stopLoading() {
        if (_loader != null)
            _loader.setVisibility(View.GONE);
    }

    /**
     * The column count is the number of whole icons that fit across the screen, with 2 used if
     * none fit. The space left over is split into numColumns + 1 gaps, and one gap becomes the
     * left padding. Example: width 1080 and icon width 300 give 3 columns and a padding of (1080 −
     * 900) / 4 = 45.
     */
    private void setColumnNum() {

        DisplayUtils.setCurrentScreenDimension(getApplicationContext());
        numColumns = (int) Math.floor(DisplayUtils.CURRENT_DISPLAY_WIDTH /(float) BookView.getIconWidth());
        if (numColumns <= 0) {
            numColumns = 2;
        }

        GridLayoutManager layoutManager = new GridLayoutManager(this, numColumns);
        rvLibraryView.setLayoutManager(layoutManager);
        padding = (DisplayUtils.CURRENT_DISPLAY_WIDTH - numColumns * BookView.getIconWidth()) / (numColumns + 1);
        rvLibraryView.setPadding(padding, 0, 0, 0);

        if (myLibraryAdapter != null)
            myLibraryAdapter.updateView(rvLibraryView);

        notifyDataSetChanged();
    }

    /**
     * Library mode clears the caption. All-titles mode fills the tag list and shows the requested
     * tag, or the all-items caption when no tag was requested.
     */
    private void setFilterTags() {
        if (activityType == ACTIVITY_TYPE_LIBRARY) {
            tvTagCaption.setText("");
        } else {
            tagsAdapter = new LibraryTagsAdapter(
                mContext,
                R.layout.library_tags_griditems, arrTagItems);
            gvTags.setAdapter(tagsAdapter);
            // Set the caption
            if (startFilterTag != null) {
                tvTagCaption.setText(startFilterTag);
            } else {
                tvTagCaption.setText(ALL_TAGS_NAME);
            }
        }
    }

    /**
     * Replaces arrAllTitles with a new list of the store's cached titles, in the map's iteration
     * order. When the map is null the current list is kept.
     */
    private void createAllTitleBooks() {
        if (BookStoreActivity.mapTitles != null) {
            Utils.Logv("DEVLOG", " arrAllTitles ----> " + arrAllTitles);
            arrAllTitles = new ArrayList<>(BookStoreActivity.mapTitles.values());
        }
    }

    private void notifyDataSetChanged() {
        if (myLibraryAdapter != null)
            myLibraryAdapter.notifyDataSetChanged();
    }

    /**
     * Picks the list to show, in priority order: the requested tag in all-titles mode when it was
     * found in the tag list or the launch was an external link, otherwise searchBooks with the
     * current query, which is then cleared. It then updates the empty view and either builds a new
     * adapter or refreshes the existing one.
     */
    private void showBooks() {

        ArrayList<TitleObject> tempArrAllTitles = null;
        if ((startFilterPos != -1) && activityType == ACTIVITY_TYPE_ALL_TITLES) {
            tempArrAllTitles = getFilteredBooks(startFilterTag);
        } else if (fromExternalLink && activityType == ACTIVITY_TYPE_ALL_TITLES) {
            tempArrAllTitles = getFilteredBooks(startFilterTag);
        } else if (activityType == ACTIVITY_TYPE_LIBRARY) {

            tempArrAllTitles = searchBooks(searchString);
            searchString = "";

        } else if (activityType == ACTIVITY_TYPE_ALL_TITLES) {

            tempArrAllTitles = searchBooks(searchString);
            searchString = "";

        }


        if (activityType == ACTIVITY_TYPE_LIBRARY) {
            tvemptyview.setText(mContext.getString(R.string.bs_library_empty_text));
            // An empty Downloaded or Sample tab shows the download-empty text without the browse
            // button. An empty All tab keeps the general empty text and shows the button.
            if (selectedTabPosition == PapyrusConst.DOWNLOADED_BOOKS_TAB || selectedTabPosition == PapyrusConst.SAMPLE_BOOKS_TAB) {
                if (tempArrAllTitles == null || tempArrAllTitles.isEmpty()) {
                    rlemptyviewlayout.setVisibility(View.VISIBLE);
                    btnemptyview.setVisibility(View.GONE);
                    tvemptyview.setText(mContext.getString(R.string.bs_library_download_empty_text));
                } else if (tempArrAllTitles.size() > 0){
                    rlemptyviewlayout.setVisibility(View.GONE);
                }
            } else {
                if (tempArrAllTitles == null || tempArrAllTitles.isEmpty()) {
                    rlemptyviewlayout.setVisibility(View.VISIBLE);
                    btnemptyview.setVisibility(View.VISIBLE);
                } else if (tempArrAllTitles.size() > 0){
                    rlemptyviewlayout.setVisibility(View.GONE);
                }
            }
        }

        if (tempArrAllTitles != null) {

            Utils.Logv("SEARCH", "BEFORE SETADAPTER" + tempArrAllTitles.size());
            // A new adapter keeps the grid invisible until its fade-in ends, and clears first so
            // that later pages update this adapter instead of replacing it.
            if (first) {
                rvLibraryView.setVisibility(View.INVISIBLE);
                PapyrusConst.IS_ALL_TITLES_LOADING = false;

                myLibraryAdapter = new LibraryAdapter(this, tempArrAllTitles, activityType == ACTIVITY_TYPE_LIBRARY, categoriesBook, rvLibraryView, padding);


                rvLibraryView.setAdapter(myLibraryAdapter);
                myLibraryAdapter.setLoaded();
                Animation listFadeIn = AnimationUtils
                        .loadAnimation(getApplicationContext(),
                                R.anim.fade_in);
                rvLibraryView.startAnimation(listFadeIn);
                listFadeIn.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        rvLibraryView.setVisibility(View.VISIBLE);

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                first = false;
            } else {
                myLibraryAdapter.setArrTitles(tempArrAllTitles);
                myLibraryAdapter.notifyItemInserted(tempArrAllTitles.size());
                myLibraryAdapter.setLoaded();
            }
            // The listener is replaced on every call. It asks for another page only when the last
            // fetch filled a whole page: 20 titles move to page 2 at offset 20, while 7 titles
            // stop paging.
            myLibraryAdapter.setOnLoadMoreListener(new LibraryAdapter.OnLoadMoreListener() {
                @Override
                public void onLoadMore() {
                    if (loadMoreData) {
                        if (arrLibraryTitlesCount >= booksLimit) {
                            pageNo++;
                            // After the increment pageNo is at least 2, so the offset always
                            // advances by one page here.
                            if (pageNo > 1)
                                booksoffset += booksLimit;
                            llFooter.setVisibility(View.VISIBLE);
                            if (Utils.doExecuteOnExecutor())
                                new GetBookListAsync(doOnlineList, ifInternet).executeOnExecutor(
                                        AsyncTask.THREAD_POOL_EXECUTOR);
                            else
                                new GetBookListAsync(doOnlineList, ifInternet).execute();
                            notifyDataSetChanged();

                        }
                    }
                }
            });
            if (fadeInAnimation == null)
                fadeInAnimation = AnimationUtils.loadAnimation(mContext,
                        R.anim.fade_in);

        }
    }

    @Override
    public void onBackPressed() {

        // Back leaves the screen only when neither the slide pane nor the tag grid is open.
        // Otherwise the pane is closed first, even if the grid is also open, and the grid is
        // closed on a later press.
        if (!mSlidingLayout.isOpen() && !isTitleBarShowing) {
            // The go-home flag is used once: it is cleared and the store screen is brought back,
            // clearing the screens above it.
            if (PapyrusConst.GO_TO_HOME_ACTIVITY) {
                PapyrusConst.GO_TO_HOME_ACTIVITY = false;
                Intent intent = new Intent(LibraryActivity.this,
                    BookStoreActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                LogoutActivity.RESTART_ACTIVITY = false;
                startActivity(intent);
                finish();
            } else {
                finish();
            }
            overridePendingTransition(R.animator.next_activity_in_2,
                R.animator.current_activity_out_2);

        } else if (mSlidingLayout.isOpen() && isTitleBarShowing) {

            mSlidingLayout.closePane();
        } else if (mSlidingLayout.isOpen()) {

            mSlidingLayout.closePane();
        } else if (isTitleBarShowing) {

            closeTagsGrid();
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);

        // The grid is re-laid out for the new width only when screen rotation is allowed.
        if (PapyrusConst.ALLOW_SCREEN_ROTATION) {
            setColumnNum();
        }

    }

    /**
     * Loads one page for the current mode and tab, then shows it or starts a database read. Its
     * doOnline and ifInternet fields are snapshots taken at construction, and they shadow the
     * activity's ifInternet field.
     */
    private class GetBookListAsync extends AsyncTask<Void, String, Void> {

        boolean doOnline, ifInternet;

        public GetBookListAsync(Boolean doOnline, Boolean ifInternet) {
            // Constructing a task resets the global all-titles loading flag.
            PapyrusConst.IS_ALL_TITLES_LOADING = false;
            this.doOnline = doOnline;
            this.ifInternet = ifInternet;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // With redeemed ids present, the current list is shown at once. Offline library mode
            // starts the database read here, and this task's background step then has nothing to
            // do for it.
            if (titlesList != null && titlesList.size() > 0) {
                showBooks();
            } else {
                if (activityType == ACTIVITY_TYPE_LIBRARY) {
                    if (!ifInternet) {
                        if (Utils.doExecuteOnExecutor()) {
                            new GetBooksFromDBAsync().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } else {
                            new GetBooksFromDBAsync().execute();
                        }
                    }
                }

            }
        }

        @Override
        protected Void doInBackground(Void... params) {

            if (activityType == ACTIVITY_TYPE_ALL_TITLES) {
                Utils.Logv("DEVLOG", " storeXMLPATH ----> "
                    + activityType);
                createAllTitleBooks();

            } else if (activityType == ACTIVITY_TYPE_LIBRARY && ifInternet) {
                // The Downloaded and Sample tabs always come from the database, even when online.
                if (selectedTabPosition == PapyrusConst.DOWNLOADED_BOOKS_TAB || selectedTabPosition == PapyrusConst.SAMPLE_BOOKS_TAB) {

                    if (Utils.doExecuteOnExecutor()) {
                        new GetBooksFromDBAsync().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        new GetBooksFromDBAsync().execute();
                    }

                } else {
                    InputStream stream = null;
                    // The network is checked again here; without it, no stream is fetched and
                    // nothing is added.
                    if (Utils.checkNetworkStatus(LibraryActivity.this.mContext))
                        stream = getBookList();

                    if (stream != null) {
                        gettingBooksFromResponse = true;
                        StoreXMLParser booklistParser = new StoreXMLParser(
                            stream);

                        HashMap<String, String> downloadedBooksStatus = CustomBookShelfUtils
                            .getDownloadedBooksStatus(LibraryActivity.this);
                        LinkedHashMap<String, TitleObject> stringTitleObjectHashMap = booklistParser
                            .getTitles(downloadedBooksStatus);
                        // The parser's tags replace arrTagItems, and an empty page turns off both
                        // the local and the global load-more flags.
                        arrTagItems = booklistParser.getFilterTags();
                        if (stringTitleObjectHashMap == null
                            || stringTitleObjectHashMap.size() == 0) {
                            loadMoreData = false;
                            PapyrusConst.IS_LOAD_MORE = false;
                        }

                        if (stringTitleObjectHashMap != null) {

                            Collection<TitleObject> valuesTitles = stringTitleObjectHashMap
                                .values();
                            for (TitleObject objTask : valuesTitles) {
                                // A task cancelled by a tab switch adds nothing to the new tab's list.
                                if (isCancelled())
                                    break;
                                arrTitlesisSampleKey.put(objTask.getTitleID(),
                                    objTask.getIsSampleTitleExist());

                                // Each title is saved with the next order number before it is
                                // added to the list, so the database order follows the server
                                // order across pages.
                                InsertOrUpdate(objTask, insertOrderNo++);
                                arrAllTitles.add(objTask);
                                arrLibraryTitlesCount++;
                            }

                        }
                    }
                }

            }
            // Redeemed ids narrow whatever list the branches above produced, for every mode.
            if (titlesList != null && titlesList.size() > 0)
                arrAllTitles = getReedemedBooks(titlesList);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // Every mode and tab ends here by hiding the loader, footer and spinner, even when a
            // database read started by this task is still running.
            stopLoading();

            // All-titles mode shows the list and then builds the tag list from arrTagItems.
            if (activityType == ACTIVITY_TYPE_ALL_TITLES) {

                showBooks();
                setFilterTags();
            } else if (activityType == ACTIVITY_TYPE_LIBRARY) {
                if (titlesList != null && titlesList.size() > 0) {
                    showBooks();
                } else {
                    // Online without the online listing, the All tab's server result was only
                    // persisted, and the visible list is read back from the database (the other
                    // tabs' read was started by doInBackground).
                    if (activityType == ACTIVITY_TYPE_LIBRARY && ifInternet && !doOnline && selectedTabPosition == PapyrusConst.ALL_BOOKS_TAB) {
                        if (Utils.doExecuteOnExecutor()) {
                            new GetBooksFromDBAsync().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } else {
                            new GetBooksFromDBAsync().execute();
                        }

                    } else if (ifInternet && doOnline) {
                        showBooks();
                    }
                }

            }

            llFooter.setVisibility(View.GONE);
            pddialog.setVisibility(View.GONE);

        }

        /**
         * Saves one parsed title as a Books row. Exceptions are caught per title, so one bad title
         * does not stop the loop in doInBackground.
         */
        private void InsertOrUpdate(TitleObject objTask, int orderno) {
            try {
                String checksum = "";

                String[] downloadedBooksStatus = CustomBookShelfUtils
                    .getDownloadedBooksStatus(
                        (PapyrusBaseLibraryActivity) mContext, objTask.getTitleID());
                // The sample checksum is used when the third entry of the stored status array is
                // "1"; otherwise the full book checksum is used.
                if (downloadedBooksStatus[2].equalsIgnoreCase("1")) {
                    checksum = objTask.getSampleTitleChecksum();
                } else {
                    checksum = objTask.getBookChecksum();
                }

                PurchaseStates titlePurchaseState = objTask.getTitlePurchaseState();

                String imgUrl = objTask.getTitleImage();

                String cdnUrl = "";
                if (objTask.getCdnTitleImage() != null) {
                    if (!objTask.getCdnTitleImage().equalsIgnoreCase("")) {
                        cdnUrl = objTask.getCdnTitleImage();
                    }
                }

                Books book = new Books();
                book.setBookID(objTask.getTitleID());
                // The name is stored encoded; getTitleObjects URL-decodes it when reading the row
                // back.
                book.setBookName(Encoder.utf8Encode(objTask.getTitleName()));
                book.setImgUrl(imgUrl);
                book.setCdnUrl(cdnUrl);
                book.setZipUrl("");
                book.setTitlePurchaseStatus(titlePurchaseState.getValue());
                book.setBookImageCheckSum(objTask.getImageChecksum());
                book.setBookOrder(orderno);
                book.setTitleType(objTask.getTitleType());

                int downloadStatus = objTask.getDownloadStatus();

                boolean isZipModified = IsZipModified(objTask.getTitleID(),
                    objTask.getBookVersion(), checksum);

                // A title whose download status is 2 and whose zip is reported as modified for
                // this version and checksum is saved with status 4 instead.
                if (isZipModified && downloadStatus == 2)
                    downloadStatus = 4;

                book.setDownloadStatus(downloadStatus);

                // An empty or null version is stored as the "NoUpdate" marker.
                if (!TextUtils.isEmpty(objTask.getBookVersion()))
                    book.setBookVersion(objTask.getBookVersion());
                else
                    book.setBookVersion("NoUpdate");

                // These fields are written with the fixed markers "NoUpdate" and -2, not with
                // server values.
                book.setDownloadedChecksum("NoUpdate");
                book.setDownloadedDateTime("NoUpdate");
                book.setTitlePrice("NoUpdate");
                book.setSplashImage("NoUpdate");
                book.setZipStatus(-2);
                book.setIsStatsAccessToken(-2);
                booksViewModel.insertBook(book, true);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        /**
         * Requests the current pageNo for this shelf with the stored access token. Any exception
         * gives null, which doInBackground treats as an empty fetch.
         */
        private InputStream getBookList() {
            InputStream stream = null;
            try {
                stream = SocialLayer.getLibraryData(
                    PapyrusConst.BOOK_SHELF_ID,
                    MBConst.ACCESS_TOKEN, pageNo);
                return stream;

            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        /**
         * Runs getBooksFromDB off the UI thread with the sample map gathered from server pages,
         * then shows the result and hides the loaders on the UI thread.
         */
        private class GetBooksFromDBAsync extends AsyncTask<Void, String, Void> {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    getBooksFromDB(arrTitlesisSampleKey);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                showBooks();
                llFooter.setVisibility(View.GONE);
                pddialog.setVisibility(View.GONE);
                stopLoading();
            }
        }


    }
    /**
     * Loads one page for the selected tab, sorted by BookOrder, using booksLimit and booksoffset.
     * Page 1 replaces arrAllTitles and later pages append to it. arrLibraryTitlesCount becomes
     * this page's size, which drives the load-more check. A tab other than 0..2 reuses the
     * previous listBooks.
     */
    private void getBooksFromDB(HashMap<String, String> map) throws UnsupportedEncodingException {
        switch (selectedTabPosition) {
            case PapyrusConst.DOWNLOADED_BOOKS_TAB:
                try {
                    // If this query throws, the exception is logged and listBooks keeps its
                    // previous value, which is then shown again.
                    listBooks = booksViewModel.getDownloadedBooks(0, "BookOrder", booksLimit, booksoffset);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case PapyrusConst.ALL_BOOKS_TAB:
                listBooks = booksViewModel.getBooksByOrder("BookOrder", booksLimit, booksoffset);
                break;

            case PapyrusConst.SAMPLE_BOOKS_TAB:
                listBooks = booksViewModel.getBooksSampleZipStatus(1, "BookOrder", booksLimit, booksoffset);
                break;
        }
        if (listBooks != null) {
            arrAllTitlesDB = new ArrayList<>();
            arrAllTitlesDB = getTitleObjects(listBooks, map);
            arrLibraryTitlesCount = arrAllTitlesDB.size();
            // Page 1 takes a copy so that arrAllTitles does not share its list with
            // arrAllTitlesDB.
            if (pageNo == 1)
                arrAllTitles = new ArrayList<>(arrAllTitlesDB);
            else
                arrAllTitles.addAll(arrAllTitlesDB);

        }
    }

    /**
     * Converts database rows into TitleObjects in query order, taking most fields directly from
     * the row.
     */
    private ArrayList<TitleObject> getTitleObjects(List<Books> list, HashMap<String, String> map) {
        ArrayList<TitleObject> listTitles = new ArrayList<>();

        for (Books book : list) {
            int zipStatus;

            int id = book.getPk();
            String titleId = book.getBookID();

            String titleName = book.getBookName();
            try {

                // The stored name is URL-decoded, so "A%20B" becomes "A B" and a "+" becomes a
                // space. If decoding fails, the raw stored name is kept.
                titleName = URLDecoder.decode(titleName, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            String titleImage = book.getImgUrl();

            String cdnTitleImage = book.getCdnUrl();

            String assetZip = book.getZipUrl();

            String bookChecksum = book.getDownloadedChecksum();
            String imageChecksum = book.getBookImageCheckSum();
            int downloadStatus = book.getDownloadStatus();
            String price = book.getTitlePrice();
            int purchaseStatus = book.getTitlePurchaseStatus();

            int type = book.getTitleType();

            zipStatus = book.getZipStatus();
            // The server-derived sample flag is used when present. Otherwise it is "true" only
            // when the row's zip status is 1 and its download status is 2, and null in all other
            // cases.
            String isSampleExist = map.get(book.getBookID());
            if (isSampleExist == null) {
                if (zipStatus == 1 && downloadStatus == 2) {
                    isSampleExist = "true";
                }
            }

            // Add details to TitleObject
            TitleObject tempTitleObj = new TitleObject(id, titleId, titleName,
                titleImage, null, bookChecksum, imageChecksum, null,
                assetZip, downloadStatus, price, purchaseStatus,
                isSampleExist, cdnTitleImage, book.getBookVersion());

            tempTitleObj.setTitleType(type);

            tempTitleObj.setZipStatus(zipStatus);
            tempTitleObj.setOrder(book.getBookOrder());
            // This global is overwritten for each row, so after the loop it holds the checksum of
            // the last row converted.
            PapyrusConst.CURRENT_BOOK_CHECKSUM = bookChecksum;
            listTitles.add(tempTitleObj);


        }
        return listTitles;
    }


}

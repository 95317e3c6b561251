package com.dradato.bookshelf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.dradato.async.GetStoreShelfSettingsAsync;
import com.dradato.baselibrary.BookShelfTheme;
import com.dradato.baselibrary.PapyrusBaseLibraryActivity;
import com.dradato.baselibrary.PapyrusConst;
import com.dradato.bookshelfparser.StoreXMLParser;
import com.dradato.bookshelfparser.TitleObject;
import com.dradato.customviews.PTextView;
import com.dradato.glide.GlideLib;
import com.dradato.interfaces.GetShelfSettingsListener;
import com.dradato.interfaces.UserActivityListener;
import com.dradato.mmrbookshelf.R;
import com.dradato.sociallayer.MBConst;
import com.dradato.sociallayer.MBlurbUtils;
import com.dradato.sociallayer.SocialLayer;
import com.dradato.util.DownloadService;
import com.dradato.utils.ColorUtils;
import com.dradato.utils.CustomWebClient;
import com.dradato.utils.DisplayUtils;
import com.dradato.utils.FileUtils;
import com.dradato.utils.MyShelfUtils;
import com.dradato.utils.Utils;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The store's home screen. It loads the shelf (the BookShelf assets, copied once into the shelf
 * folder, and their settings), themes its header from them, and shows the store the server sends
 * for the shelf: its banners, one pager per banner type, and its groups of titles, one row of
 * BookViews (a StoreListView) per group. The slide menu and the search button sit in the header;
 * pulling the page down, or Home in the menu, loads the store again.
 * <p>
 * Every way it is started gives a fresh store. Two extras are passed on once the store has loaded:
 * the launch Uri (under PapyrusConst.NAVIGATION_URL, handed to CustomWebClient) and "targetClass"
 * (a screen started by its class name).
 */
public class BookStoreActivity extends PapyrusBaseLibraryActivity implements GetShelfSettingsListener {

    private static final String TAG = "BookStoreActivity";
    private static final String SHORTCUT_EXTRA_NAME = "targetClass";
    private static final String ASSET_BOOKSHELF_FOLDER = "BookShelf";
    private static final String ASSET_BOOKSHELF_FILE = "BookShelf.xml";
    private static final String ABOUT_CONTENT_KEY = "AboutContentUrl";

    /**
     * The store's titles by title id, from the last store that loaded; null until one has. The
     * rows, the all-titles screen and the slide menu read it.
     */
    public static LinkedHashMap<String, TitleObject> mapTitles = null;
    /**
     * The store's filter tags, from the last store that loaded; null until one has.
     */
    public static ArrayList<String> arrFilterTags = null;

    private Context mContext;
    private CustomSlidingPanel mSlidingLayout;
    private BookStoreSlideMenu slideMenu;
    private SlideMenuButton btnOpenSlideMenu;
    private RelativeLayout rlContainer;
    private FrameLayout fltopbar;
    private ImageView ivHeaderBG;
    private ImageView ivHeaderInnerView;
    private ImageView ivBackground;
    private ImageButton btsearch;
    private PTextView tvHeader;
    private PTextView tvemptyview;
    private PullToRefreshScrollView svBookScroller;
    private LinearLayout llBanners;
    private LinearLayout llStoreGroups;
    private ProgressBar pddialog;

    /**
     * Rows of the store now on screen. The list stays empty until a store has loaded, and a failed
     * load checks it to decide whether to show the empty text.
     */
    private ArrayList<StoreListView> arrStoreLists = new ArrayList<>();
    /**
     * The latest store load. Starting a new one cancels it.
     */
    private GetStoreAsync getStoreAsync;
    private Uri navigationUri;
    private String targetClass;
    /**
     * Cleared after the first load finishes, whether or not it succeeded, so the launch extras are
     * handled only once.
     */
    private boolean isFirstLoad = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        // Other screens change the category, so onResume sets it again.
        BookShelfTheme.CURRENT_CATEGORY = BookStoreActivity.class.getSimpleName();
        Utils.setHardWareFlags(getWindow());
        DisplayUtils.setScreenConfiguration(BookStoreActivity.this);
        DisplayUtils.setCurrentScreenDimension(getApplicationContext());
        if (PapyrusConst.IS_STATUSBAR_VISIBLE) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Status bar colours exist only from Lollipop.
                getWindow().setStatusBarColor(BookShelfTheme.BOOKSHELF_THEME_COLOUR);
            }
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        setContentView(R.layout.activity_book_store);

        // The social layer works for the store's screens through this activity (token updates,
        // the previous user's data).
        MBlurbUtils.setBaseLibraryActivity(this);
        // Both steps run before init and configUI, which theme the screen from the shelf settings
        // that loadShelf applies.
        restoreSession();
        loadShelf();

        // The extras are kept until the first store has loaded. processLaunchExtras then handles
        // them.
        navigationUri = getIntent().getParcelableExtra(PapyrusConst.NAVIGATION_URL);
        targetClass = getIntent().getStringExtra(SHORTCUT_EXTRA_NAME);

        init();
        configUI();
        // A fresh store: a restart asked for by a logout is covered by this load.
        LogoutActivity.RESTART_ACTIVITY = false;
        // A first load fetches the shelf settings afterwards, starts at the top and shows the
        // loader.
        refreshPage(true, false, true);
    }

    /**
     * Takes the session kept from the last run (the access token and whether it is the anonymous
     * one) when this process has none yet, so a signed-in user stays signed in.
     */
    private void restoreSession() {
        // The value "-1" counts as no token, the same as null.
        if (MBConst.ACCESS_TOKEN == null || MBConst.ACCESS_TOKEN.equals("-1")) {
            MBConst.ACCESS_TOKEN = MBlurbUtils.getAccessTokenFromPref(mContext);
            MBConst.IS_STATS_ACCESS_TOKEN = MBlurbUtils.getIsStatsAccessTokenFromPref(mContext);
            // An anonymous token has no user, so the saved user id is read only for a signed-in
            // session.
            if (!MBConst.IS_STATS_ACCESS_TOKEN) {
                MBConst.USER_ID = MBlurbUtils.getUserIdFromPref(mContext);
            }
        }
    }

    /**
     * Loads the shelf's settings once per process: the asset BookShelf/BookShelf.xml names the shelf
     * (which also names the shelf folder); its files are copied into that folder the first time
     * (BookShelf.xml as app.xml), and the folder's app.xml, which keeps the settings merged from
     * the server, is then applied.
     */
    private void loadShelf() {
        // A shelf id means the shelf has already been loaded in this process, so a later instance
        // of this screen keeps the settings as they are.
        if (PapyrusConst.BOOK_SHELF_ID != null) {
            return;
        }
        // The asset is parsed first because it names the shelf and with it the folder that the
        // next lines check and fill.
        Utils.parseBookShelfAppXML(true, ASSET_BOOKSHELF_FOLDER, mContext, true);

        MyShelfUtils myShelfUtils = new MyShelfUtils();
        // The copy is made only when the folder's files are missing, so a later start keeps the
        // server settings already merged into app.xml.
        if (!myShelfUtils.checkIfFileExists()) {
            myShelfUtils.createBookShelfFolder(PapyrusConst.PAPYRUS_BOOKSHELF_BASE_DIRECTORY);
            copyBookShelfAssets(ASSET_BOOKSHELF_FOLDER, PapyrusConst.PAPYRUS_BOOKSHELF_BASE_DIRECTORY);
        }
        HashMap<String, String> settings = Utils.parseBookShelfAppXML(false,
                PapyrusConst.PAPYRUS_BOOKSHELF_BASE_DIRECTORY, mContext, true);
        // Null when the settings have no such key.
        BookShelfTheme.ABOUT_CONTENT_URL = settings.get(ABOUT_CONTENT_KEY);
    }

    private void copyBookShelfAssets(String assetFolder, String targetFolder) {
        try {
            // AssetManager.list returns a folder's entries and an empty array for a file. An entry
            // with children is copied recursively into a subfolder of the same name.
            String[] names = getAssets().list(assetFolder);
            for (String name : names) {
                String assetPath = assetFolder + "/" + name;
                String[] children = getAssets().list(assetPath);
                if (children != null && children.length > 0) {
                    copyBookShelfAssets(assetPath, targetFolder + File.separator + name);
                } else {
                    // BookShelf.xml is saved as app.xml, the file loadShelf reads back. The rename
                    // applies at any depth.
                    String targetName = name.equals(ASSET_BOOKSHELF_FILE) ? "app.xml" : name;
                    FileUtils.writeToSDCard(getAssets().open(assetPath), targetFolder + File.separator + targetName);
                }
            }
        } catch (IOException e) {
            // An error ends the copy of this folder only. Files already written stay, and the
            // caller goes on with its next entry.
            Utils.Loge(TAG, "copyBookShelfAssets " + assetFolder + ": " + e.getMessage());
        }
    }

    private void init() {
        rlContainer = (RelativeLayout) findViewById(R.id.rlcontainerview);
        fltopbar = (FrameLayout) findViewById(R.id.flTopBar);
        ivHeaderBG = (ImageView) findViewById(R.id.img_header_bg);
        ivHeaderInnerView = (ImageView) findViewById(R.id.ivHeaderInnerView);
        ivBackground = (ImageView) findViewById(R.id.ivBackground);
        tvHeader = (PTextView) findViewById(R.id.tvStoreHeader);
        tvHeader.setTypeFace(6);
        tvemptyview = (PTextView) findViewById(R.id.tvemptyview);
        tvemptyview.setTypeFace(5);
        svBookScroller = (PullToRefreshScrollView) findViewById(R.id.svBookScroller);
        llBanners = (LinearLayout) findViewById(R.id.llBanners);
        llStoreGroups = (LinearLayout) findViewById(R.id.llStoreGroups);
        pddialog = (ProgressBar) findViewById(R.id.pddialog);
        btsearch = (ImageButton) findViewById(R.id.btsearch);
        btnOpenSlideMenu = (SlideMenuButton) findViewById(R.id.btnopenslidemenu);
        slideMenu = (BookStoreSlideMenu) findViewById(R.id.slideMenu);

        mSlidingLayout = (CustomSlidingPanel) findViewById(R.id.sliding_pane_layout);
        // A colour value of 0 is fully transparent.
        mSlidingLayout.setSliderFadeColor(0);

        if (PapyrusConst.IS_STATUSBAR_VISIBLE)
            this.findViewById(R.id.flMainParent).setBackgroundColor(BookShelfTheme.BOOKSHELF_THEME_COLOUR);

        btsearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The menu is closed first, so returning from search shows the store.
                mSlidingLayout.closePane();
                Intent intent = new Intent(mContext, SearchTitleActivity.class);
                startActivity(intent);
            }
        });

        svBookScroller.setOnRefreshListener(new PullToRefreshScrollView.OnRefreshListener() {
            @Override
            public void onRefresh(PullToRefreshScrollView refreshView) {
                if (Utils.checkNetworkAndShowToast(mContext, true)) {
                    // Pull to refresh keeps the page where it is and relies on the pull indicator
                    // instead of the loader. The shelf settings are not fetched again.
                    refreshPage(false, true, false);
                }
            }
        });

        slideMenu.initBookStoreSlideMenu(mContext, BookStoreActivity.this, null);
        btnOpenSlideMenu.initMenu(mSlidingLayout, slideMenu, rlContainer,
                MBlurbUtils.mbIsUserLoggedIn(mContext), new BookStoreSlideMenu.SlideViewListener() {
                    @Override
                    public void onPanelOpened() {
                    }

                    @Override
                    public String[] onPanelClosed() {
                        // Closing the panel and getImage both give a random book image.
                        return CustomBookShelfUtils.getRandomBookImage();
                    }

                    @Override
                    public String[] getImage() {
                        return CustomBookShelfUtils.getRandomBookImage();
                    }
                });
    }

    /**
     * Themes the screen from the shelf settings: header images and text colour, shelf background,
     * and the search and menu icons that contrast with the header text.
     */
    private void configUI() {
        int brightness = ColorUtils.getBrightness(BookShelfTheme.HEADER_TEXT_COLOR);
        // Header text brighter than 130 gets the _selected icon pair, and darker text gets the
        // _normal pair.
        if (brightness > 130) {
            BookShelfTheme.NAV_MENU_BTN = R.drawable.navbutton_menu_selected;
            BookShelfTheme.SEARCH_BTN = R.drawable.search_btn_selected;
        } else {
            BookShelfTheme.SEARCH_BTN = R.drawable.search_btn_normal;
            BookShelfTheme.NAV_MENU_BTN = R.drawable.navbutton_menu;
        }
        btsearch.setImageDrawable(getResources().getDrawable(BookShelfTheme.SEARCH_BTN));
        btnOpenSlideMenu.setImageDrawable(getResources().getDrawable(BookShelfTheme.NAV_MENU_BTN));
        btsearch.setVisibility(BookShelfTheme.ENABLE_SEARCH ? View.VISIBLE : View.GONE);

        tvHeader.setText(PapyrusConst.BOOK_SHELF_NAME);
        tvHeader.setTextColor(BookShelfTheme.HEADER_TEXT_COLOR);

        // One params object serves both header images, so both take the top bar's height.
        FrameLayout.LayoutParams headerParam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                PapyrusConst.layoutHeights.getTopBarHeight());
        ivHeaderBG.setLayoutParams(headerParam);
        ivHeaderInnerView.setLayoutParams(headerParam);
        fltopbar.getLayoutParams().height = PapyrusConst.layoutHeights.getTopBarHeight();
        BookShelfTheme.SetHeader(ivHeaderBG, ivHeaderInnerView);

        if (BookShelfTheme.SHELF_BACKGROUND != null) {
            // A value starting with "#" is a colour for Color.parseColor, which throws on a
            // malformed one. Any other value is a file name in the shelf folder.
            if (BookShelfTheme.SHELF_BACKGROUND.startsWith("#")) {
                ivBackground.setBackgroundColor(Color.parseColor(BookShelfTheme.SHELF_BACKGROUND));
            } else {
                File file = new File(PapyrusConst.PAPYRUS_BOOKSHELF_BASE_DIRECTORY + File.separator
                        + BookShelfTheme.SHELF_BACKGROUND);
                new GlideLib(mContext, file, PapyrusConst.SCREEN_WIDTH, null).loadImageInto(ivBackground, null);
            }
        }
    }

    /**
     * Loads the store from the server again and shows it.
     *
     * @param refreshShelfSettings also fetch the shelf settings afterwards and re-theme with them
     * @param keepScrollPosition   leave the page where it is (pull to refresh); otherwise it goes
     *                             back to the top
     * @param showLoader           show the progress indicator while loading
     */
    public void refreshPage(boolean refreshShelfSettings, boolean keepScrollPosition, boolean showLoader) {
        // Cancelling with AsyncTask skips onPostExecute, so an older, slower load cannot replace a
        // newer store.
        if (getStoreAsync != null) {
            getStoreAsync.cancel(true);
        }
        if (showLoader) {
            pddialog.setVisibility(View.VISIBLE);
        }
        if (!keepScrollPosition) {
            svBookScroller.scrollTo(0, 0);
        }
        getStoreAsync = new GetStoreAsync(refreshShelfSettings);
        // On the thread pool the load runs beside other AsyncTasks instead of waiting in the
        // default serial queue.
        if (Utils.doExecuteOnExecutor()) {
            getStoreAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            getStoreAsync.execute();
        }
    }

    /**
     * True while a title downloads or waits to: reloading the store then would rebuild the views
     * that show its progress.
     */
    public boolean anyBooksDownloading() {
        // Both the files downloading now and the queued ones count.
        return !DownloadService.getDownloadingFiles().isEmpty() || DownloadService.isAnyPendingDownloads();
    }

    public boolean lastreadExist() {
        String bookId = Utils.getlastFFReadDetails(mContext, "bookId", null);
        // An empty id counts as no book read.
        return (bookId != null) && (!bookId.equals(""));
    }

    /**
     * Opens the book read last, through the app's own link to it.
     *
     * @param closeSlideMenu close the slide menu first
     */
    public void navigateToBook(boolean closeSlideMenu) {
        if (closeSlideMenu) {
            mSlidingLayout.closePane();
        }
        String bookId = Utils.getlastFFReadDetails(mContext, "bookId", null);
        Utils.Logv("GloballastRead", "GloballastRead" + bookId);
        if ((bookId != null) && (!bookId.equals(""))) {
            String bookStoreurl = "dradato://navigatetobook/" + bookId;
            CustomWebClient.getInstance().processUrl(mContext, bookStoreurl, null, null);
        }
    }

    /**
     * Shows the store: the banners grouped by type (one pager each, in the order the types first
     * appear) and one row per group of titles.
     */
    private void showStore(ArrayList<HashMap<String, String>> banners,
                           LinkedHashMap<String, ArrayList<HashMap<String, String>>> groups) {
        // The old rows are destroyed before the new store is built, and all views are removed, so
        // nothing from the previous load remains.
        StoreListView.clearPreviousBooks(mContext);
        for (StoreListView storeList : arrStoreLists) {
            storeList.onDestroy();
        }
        arrStoreLists.clear();
        llBanners.removeAllViews();
        llStoreGroups.removeAllViews();

        LinkedHashMap<String, ArrayList<HashMap<String, String>>> bannersByType = new LinkedHashMap<>();
        for (HashMap<String, String> banner : banners) {
            // Banners without a BannerType are grouped under "" and get the adapter built without
            // a type.
            String bannerType = banner.get("BannerType") == null ? "" : banner.get("BannerType");
            ArrayList<HashMap<String, String>> typeBanners = bannersByType.get(bannerType);
            if (typeBanners == null) {
                typeBanners = new ArrayList<>();
                bannersByType.put(bannerType, typeBanners);
            }
            typeBanners.add(banner);
        }
        for (Map.Entry<String, ArrayList<HashMap<String, String>>> entry : bannersByType.entrySet()) {
            ViewPager vpBanner = new ViewPager(mContext);
            // Each pager gets its own generated id, because several may sit in the same layout.
            vpBanner.setId(View.generateViewId());
            BannerPagerAdapter bannerAdapter;
            if (entry.getKey().equals("")) {
                bannerAdapter = new BannerPagerAdapter(mContext, entry.getValue(), mapTitles);
            } else {
                bannerAdapter = new BannerPagerAdapter(mContext, entry.getValue(), mapTitles, entry.getKey());
            }
            vpBanner.setAdapter(bannerAdapter);
            llBanners.addView(vpBanner, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    getBannerHeight(entry.getKey(), entry.getValue().get(0))));
        }

        LayoutInflater inflater = LayoutInflater.from(mContext);
        for (Map.Entry<String, ArrayList<HashMap<String, String>>> group : groups.entrySet()) {
            // The row is inflated against the list for its layout params but not attached. addView
            // attaches it below.
            View groupRow = inflater.inflate(R.layout.store_group_row, llStoreGroups, false);
            PTextView tvGroupName = (PTextView) groupRow.findViewById(R.id.tvGroupName);
            tvGroupName.setTypeFace(6);
            tvGroupName.setText(group.getKey());
            RecyclerView rvGroupBooks = (RecyclerView) groupRow.findViewById(R.id.rvGroupBooks);
            rvGroupBooks.setLayoutManager(new LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false));
            StoreListView storeList = new StoreListView(mContext, group.getValue(), group.getKey());
            rvGroupBooks.setAdapter(storeList);
            arrStoreLists.add(storeList);
            llStoreGroups.addView(groupRow);
        }
    }

    /**
     * Height of a banner pager, sized as BannerPagerAdapter sizes the banner's images: a divider
     * is the top bar's height, a full length banner the display below the top bar, and any other
     * banner takes its "processparams" (height X width) scaled to the screen width, or half the
     * screen width without them.
     */
    private int getBannerHeight(String bannerType, HashMap<String, String> banner) {
        int topBarHeight = PapyrusConst.layoutHeights.getTopBarHeight();
        if (bannerType.equalsIgnoreCase("divider")) {
            return topBarHeight;
        }
        if (bannerType.equalsIgnoreCase("fulllengthbanner")) {
            return DisplayUtils.CURRENT_DISPLAY_HEIGHT - topBarHeight;
        }
        String image = banner.get("BackgroundImage");
        if (image == null || image.equals("")) {
            image = banner.get("ForegroundImage");
        }
        if (image != null && !image.equals("")) {
            HashMap<String, Object> query = Utils.getQueryStringMap(Utils.getQueryStringFromImageUri(image));
            if (query.containsKey("processparams")) {
                String dimension = query.get("processparams").toString();
                // There must be at least one character before the X. For "300X600" on a 1080 wide
                // screen the height is 1080 * 300 / 600 = 540.
                int index = dimension.indexOf("X");
                if (index > 0) {
                    try {
                        int height = Integer.parseInt(dimension.substring(0, index));
                        // Non-digits after the X are dropped before parsing.
                        int width = Integer.parseInt(dimension.substring(index + 1).replaceAll("[^0-9]", ""));
                        if (width > 0) {
                            // Multiplying before dividing keeps integer precision, since 300 / 600
                            // alone would be 0.
                            return PapyrusConst.SCREEN_WIDTH * height / width;
                        }
                    } catch (NumberFormatException e) {
                        Utils.Loge(TAG, "processparams " + dimension + ": " + e.getMessage());
                    }
                }
            }
        }
        // Without usable processparams the height is half the screen width, for example 540 on a
        // 1080 wide screen.
        return PapyrusConst.SCREEN_WIDTH / 2;
    }

    /**
     * Once, after the first store has loaded: the launch link and the screen named by
     * "targetClass".
     */
    private void processLaunchExtras() {
        if (navigationUri != null) {
            // Each field is cleared before use, so a later call does nothing.
            Uri uri = navigationUri;
            navigationUri = null;
            CustomWebClient.getInstance().processUrl(mContext, uri.toString(), null, null);
        }
        if (targetClass != null && !targetClass.equals("")) {
            String className = targetClass;
            targetClass = null;
            PapyrusBaseLibraryActivity.startActivityWithClassName(mContext, className, null);
        }
    }

    @Override
    public void onShelfSettingsRetrieved(boolean isResponseValid) {
        // The settings may arrive after the screen has started to close.
        if (isResponseValid && !isFinishing()) {
            configUI();
            slideMenu.invalidate();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        BookShelfTheme.CURRENT_CATEGORY = BookStoreActivity.class.getSimpleName();
        StoreListView.onResume();
        if (slideMenu != null) {
            slideMenu.invalidate();
            slideMenu.onResume();
        }
        // Set by a logout: the store reloads for the signed-out session.
        if (LogoutActivity.RESTART_ACTIVITY) {
            // Cleared first, so the reload happens once per logout.
            LogoutActivity.RESTART_ACTIVITY = false;
            refreshPage(false, false, true);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        StoreListView.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The load is cancelled so that it never reaches the views of a destroyed screen.
        if (getStoreAsync != null) {
            getStoreAsync.cancel(true);
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes the slide menu first and leaves the screen only when the menu is closed.
        if (mSlidingLayout.isOpen()) {
            mSlidingLayout.closePane();
        } else {
            finish();
        }
    }

    /**
     * Gets the store of the shelf from the server (with a token first, when this session has none)
     * and shows it.
     */
    private class GetStoreAsync extends AsyncTask<Void, Void, Boolean> {

        private boolean refreshShelfSettings;
        private LinkedHashMap<String, TitleObject> titles;
        private ArrayList<String> filterTags;
        private ArrayList<HashMap<String, String>> banners;
        private LinkedHashMap<String, ArrayList<HashMap<String, String>>> groups;

        GetStoreAsync(boolean refreshShelfSettings) {
            this.refreshShelfSettings = refreshShelfSettings;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Without a network the load fails. The empty text then shows only if no store is on
            // screen.
            if (!Utils.checkNetworkStatus(mContext)) {
                return false;
            }
            MBlurbUtils.getAccessTokenIfEmpty(MBConst.ACCESS_TOKEN);
            InputStream stream = SocialLayer.getStoreData(PapyrusConst.BOOK_SHELF_ID, MBConst.ACCESS_TOKEN);
            if (stream == null) {
                return false;
            }
            StoreXMLParser storeParser = new StoreXMLParser(stream);
            // Titles are marked with their status among the downloaded books.
            titles = storeParser.getTitles(CustomBookShelfUtils.getDownloadedBooksStatus(BookStoreActivity.this));
            filterTags = storeParser.getFilterTags();
            banners = storeParser.getBanners();
            groups = storeParser.getGroups();
            // A store without titles counts as a failed load, so the one already shown stays.
            return !titles.isEmpty();
        }

        @Override
        protected void onPostExecute(Boolean loaded) {
            super.onPostExecute(loaded);
            // Hidden whatever the outcome, including after a load started without the loader.
            pddialog.setVisibility(View.GONE);
            if (loaded) {
                // The shared titles and tags are replaced only by a store that loaded.
                mapTitles = titles;
                arrFilterTags = filterTags;
                tvemptyview.setVisibility(View.GONE);
                showStore(banners, groups);
            } else if (arrStoreLists.isEmpty()) {
                // Nothing shown yet: say so. A failed reload keeps the store already shown.
                tvemptyview.setText(getString(R.string.bs_store_empty_text));
                tvemptyview.setVisibility(View.VISIBLE);
            }

            // Settings are fetched even when the store failed to load.
            if (refreshShelfSettings) {
                GetStoreShelfSettingsAsync getShelfSettings = new GetStoreShelfSettingsAsync(mContext,
                        BookStoreActivity.this);
                if (Utils.doExecuteOnExecutor()) {
                    getShelfSettings.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    getShelfSettings.execute();
                }
            }

            // A signed-in user's shelf decides whether the menu offers My Shelf.
            if (MBlurbUtils.mbIsUserLoggedIn(mContext)) {
                MyShelvesActivity.fetchShelf(BookStoreActivity.this, new UserActivityListener() {
                    @Override
                    public void onUserActivitiesFetched(LinkedHashMap<String, TitleObject> mapTitles,
                                                        HashMap<String, String> titleList, Boolean isSampleExist) {
                        // The shelf may arrive after the screen has started to close.
                        if (BookShelfTheme.MY_SHELF_EXISTS && !isFinishing()) {
                            slideMenu.addMyShelf(true);
                        }
                    }
                });
            }

            if (isFirstLoad) {
                isFirstLoad = false;
                processLaunchExtras();
            }
        }
    }
}

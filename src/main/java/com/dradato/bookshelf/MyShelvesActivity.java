/*
 * Builds the My Shelf screen from the process-wide title cache, grouping titles into one
 * horizontal row per shelf. onCreate draws whatever the cache already holds, shows the spinner,
 * and calls fetchShelf; when the reply comes, the rows are rebuilt from the merged cache.
 * fetchShelf and clearShelf are the only code that changes the two static fields, and
 * LogoutActivity calls clearShelf. When started with the shelf-switch extras, the activity builds
 * no views and only hands off to the store.
 */
package com.dradato.bookshelf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.dradato.async.GetUserRecentActivities;
import com.dradato.baselibrary.BookShelfTheme;
import com.dradato.baselibrary.PapyrusBaseLibraryActivity;
import com.dradato.baselibrary.PapyrusConst;
import com.dradato.bookshelfparser.TitleObject;
import com.dradato.customviews.PTextView;
import com.dradato.glide.GlideLib;
import com.dradato.interfaces.SetWidthListener;
import com.dradato.interfaces.UserActivityListener;
import com.dradato.mmrbookshelf.R;
import com.dradato.sociallayer.MBlurbUtils;
import com.dradato.utils.SharedPref;
import com.dradato.utils.Utils;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * My Shelf: the titles the user has saved, one row per shelf they belong to. They come from the
 * server's recent activity (GetUserRecentActivities), which sends only the titles saved since the
 * last fetch, so the titles are kept for the process in mapShelfTitles; the first fetch of a
 * process, and the first after a logout, asks for all of them.
 * <p>
 * Started with the shelf-switch extras (IS_SHELF_SWITCH with SHELF_ID, SHELF_NAME and
 * REDIRECTURL, from a link to another shelf), it makes that shelf the current one and opens the
 * store on it, which then follows the link.
 */
public class MyShelvesActivity extends PapyrusBaseLibraryActivity {

    private static final String TAG = "MyShelvesActivity";
    /** The preference GetUserRecentActivities keeps the server time stamp of its last fetch in. */
    private static final String LAST_TIMESTAMP_KEY = "LastTimestamp";

    /**
     * Keyed by title id, newest first. It is static, so it outlives each activity instance. A
     * merge replaces it with a new map rather than changing it in place.
     */
    private static LinkedHashMap<String, TitleObject> mapShelfTitles = new LinkedHashMap<>();
    /**
     * Becomes true only when the server has answered. While it is false, the stored time stamp is
     * dropped before each fetch, and showShelves holds back the empty-shelf text.
     */
    private static boolean isShelfFetched = false;

    private Context mContext;
    private CustomSlidingPanel mSlidingLayout;
    private BookStoreSlideMenu slideMenu;
    private LinearLayout llShelves;
    private PTextView tvemptyview;
    private ProgressBar pddialog;

    /**
     * Fetches the titles saved since the last fetch and adds them, newest first, to the titles
     * kept; the listener is told afterwards on the UI thread.
     */
    static void fetchShelf(PapyrusBaseLibraryActivity activity, final UserActivityListener listener) {
        // Removing the time stamp is what makes the fetch ask for the whole shelf. A failed first
        // fetch leaves the flag false, so the next attempt asks for the whole shelf again.
        if (!isShelfFetched) {
            SharedPref.getBookShelfSharedPref(activity).edit().remove(LAST_TIMESTAMP_KEY).commit();
        }
        GetUserRecentActivities recentActivities = new GetUserRecentActivities(activity, activity,
                new UserActivityListener() {
                    @Override
                    public void onUserActivitiesFetched(LinkedHashMap<String, TitleObject> mapTitles,
                                                        HashMap<String, String> titleList, Boolean isSampleExist) {
                        // titleList comes back null only when the server answered.
                        if (titleList == null) {
                            // The fetched titles come first, in their own order, followed by kept
                            // titles that were not fetched again, in their old order. For example,
                            // kept {A, B} plus fetched {C, A} gives {C, A, B}, and A takes the
                            // fetched object.
                            LinkedHashMap<String, TitleObject> titles = new LinkedHashMap<>(mapTitles);
                            for (Map.Entry<String, TitleObject> entry : mapShelfTitles.entrySet()) {
                                if (!titles.containsKey(entry.getKey())) {
                                    titles.put(entry.getKey(), entry.getValue());
                                }
                            }
                            mapShelfTitles = titles;
                            isShelfFetched = true;
                        }
                        // The caller is told even when the server did not answer, so the screen
                        // can hide its spinner in either case.
                        listener.onUserActivitiesFetched(mapTitles, titleList, isSampleExist);
                    }
                });
        if (Utils.doExecuteOnExecutor()) {
            recentActivities.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            recentActivities.execute();
        }
    }

    /**
     * Forgets the user's titles (at logout), so the next fetch asks for the whole shelf.
     */
    static void clearShelf() {
        // A new empty map plus the false flag means the next fetch removes the time stamp and
        // merges into nothing.
        mapShelfTitles = new LinkedHashMap<>();
        isShelfFetched = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        // An instance restored from saved state closes at once instead of rebuilding its views.
        if (savedInstanceState != null) {
            finish();
            return;
        }

        Bundle bundle = getIntent().getBundleExtra("BundleExtra");
        // This path returns before setContentView, so init never runs and slideMenu stays null.
        // That is why onResume, onPause and onDestroy check slideMenu before touching the row
        // views.
        if (bundle != null && bundle.getBoolean(PapyrusConst.IS_SHELF_SWITCH)) {
            switchShelf(bundle.getString(PapyrusConst.SHELF_ID), bundle.getString(PapyrusConst.SHELF_NAME),
                    bundle.getString(PapyrusConst.REDIRECTURL));
            return;
        }

        overridePendingTransition(R.animator.next_activity_in_1, R.animator.current_activity_out_1);
        setContentView(R.layout.activity_my_shelves);
        init();
        configUI();

        // The cached titles appear at once. The second showShelves call, after the fetch, rebuilds
        // every row from the merged cache.
        showShelves();
        pddialog.setVisibility(View.VISIBLE);
        fetchShelf(this, new UserActivityListener() {
            @Override
            public void onUserActivitiesFetched(LinkedHashMap<String, TitleObject> mapTitles,
                                                HashMap<String, String> titleList, Boolean isSampleExist) {
                // The reply can arrive after the screen has begun closing, and then its views are
                // left untouched.
                if (isFinishing()) {
                    return;
                }
                pddialog.setVisibility(View.GONE);
                showShelves();
            }
        });
    }

    /**
     * Makes the shelf the current one (its folder is named after its id) and starts the store on
     * it, with the link to follow once the store has loaded.
     */
    private void switchShelf(String shelfId, String shelfName, String redirectUrl) {
        Utils.Logd(TAG, "switching to shelf " + shelfId);
        // The shelf globals must be set before createBaseDirectory, because the folder is named
        // after the shelf id.
        PapyrusConst.BOOK_SHELF_ID = shelfId;
        PapyrusConst.BOOK_SHELF_NAME = shelfName;
        createBaseDirectory(mContext);

        Intent intent = new Intent(mContext, BookStoreActivity.class);
        // Clearing the task means Back from the new store does not lead to screens of the previous
        // shelf.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Only a non-empty link is passed on; otherwise the store starts without a navigation URL.
        if (redirectUrl != null && !redirectUrl.equals("")) {
            intent.putExtra(PapyrusConst.NAVIGATION_URL, Uri.parse(redirectUrl));
        }
        startActivity(intent);
        finish();
    }

    private void init() {
        RelativeLayout rlContainer = findViewById(R.id.rlcontainerview);
        llShelves = findViewById(R.id.llShelves);
        tvemptyview = findViewById(R.id.tvemptyview);
        tvemptyview.setTypeFace(5);
        pddialog = findViewById(R.id.pddialog);
        slideMenu = findViewById(R.id.slideMenu);
        SlideMenuButton btnOpenSlideMenu = findViewById(R.id.btnopenslidemenu);
        btnOpenSlideMenu.setImageDrawable(getResources().getDrawable(BookShelfTheme.NAV_MENU_BTN));
        mSlidingLayout = findViewById(R.id.sliding_pane_layout);
        // A zero fade colour is fully transparent, so the content is not dimmed while the menu
        // slides over it.
        mSlidingLayout.setSliderFadeColor(0);

        if (PapyrusConst.IS_STATUSBAR_VISIBLE)
            this.findViewById(R.id.flMainParent).setBackgroundColor(BookShelfTheme.BOOKSHELF_THEME_COLOUR);

        slideMenu.initBookStoreSlideMenu(mContext, null, null);
        // The logged-in state is read once, here at creation. Both onPanelClosed and getImage
        // return a fresh random book image.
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
    }

    private void configUI() {
        PTextView tvHeader = findViewById(R.id.tvHeader);
        tvHeader.setTypeFace(6);
        tvHeader.setText(getResources().getText(R.string.bs_slide_menu_item_My_Shelf));
        tvHeader.setTextColor(BookShelfTheme.HEADER_TEXT_COLOR);

        FrameLayout fltopbar = findViewById(R.id.flTopBar);
        // The top bar uses the same height as the other shelf screens, taken from the shared
        // layout heights.
        fltopbar.getLayoutParams().height = PapyrusConst.layoutHeights.getTopBarHeight();
        BookShelfTheme.SetHeader((ImageView) findViewById(R.id.img_header_bg), null);

        ImageView ivBackground = findViewById(R.id.ivBackground);
        if (BookShelfTheme.SHELF_BACKGROUND != null) {
            // A value starting with "#" is parsed as a colour. Any other value is a file name
            // under the bookshelf base directory, loaded at screen width.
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
     * One row per shelf, named after it, in the order of the newest title of each.
     */
    private void showShelves() {
        llShelves.removeAllViews();
        // Book views from the previous drawing are dropped before the rows are built again.
        HorizontalBookSlideView.clearPreviousBooks(mContext);

        LinkedHashMap<String, LinkedHashMap<String, TitleObject>> shelves = new LinkedHashMap<>();
        HashMap<String, String> shelfNames = new HashMap<>();
        for (TitleObject titleObject : mapShelfTitles.values()) {
            // Titles with no shelf id are grouped with those whose shelf id is empty.
            String shelfId = titleObject.getShelfId() == null ? "" : titleObject.getShelfId();
            LinkedHashMap<String, TitleObject> shelf = shelves.get(shelfId);
            if (shelf == null) {
                shelf = new LinkedHashMap<>();
                shelves.put(shelfId, shelf);
                // Because the cache is newest first, each shelf takes its name, and its place
                // among the rows, from its newest title.
                shelfNames.put(shelfId, titleObject.getShelfName());
            }
            shelf.put(titleObject.getTitleID(), titleObject);
        }

        LayoutInflater inflater = LayoutInflater.from(mContext);
        for (Map.Entry<String, LinkedHashMap<String, TitleObject>> shelf : shelves.entrySet()) {
            View shelfRow = inflater.inflate(R.layout.my_shelf_row, llShelves, false);
            PTextView tvShelfName = shelfRow.findViewById(R.id.tvShelfName);
            tvShelfName.setTypeFace(6);
            String shelfName = shelfNames.get(shelf.getKey());
            // A shelf without a name is labelled with the current shelf's name.
            tvShelfName.setText(shelfName == null || shelfName.equals("") ? PapyrusConst.BOOK_SHELF_NAME : shelfName);
            final HorizontalScrollView hsvShelfBooks = shelfRow.findViewById(R.id.hsvShelfBooks);
            HorizontalBookSlideView booksRow = new HorizontalBookSlideView(mContext, shelf.getValue(),
                    new SetWidthListener() {
                        @Override
                        public void setDimensions(int width, int height) {
                            // The scroll view takes the height the row reports once its book sizes
                            // are known.
                            hsvShelfBooks.getLayoutParams().height = height;
                        }
                    });
            hsvShelfBooks.addView(booksRow);
            llShelves.addView(shelfRow);
        }

        // The empty text appears only after a server answer. While the first fetch runs, or after
        // it fails, an empty cache shows a blank screen rather than "empty".
        if (shelves.isEmpty() && isShelfFetched) {
            tvemptyview.setText(getString(R.string.bs_my_shelf_empty_text));
            tvemptyview.setVisibility(View.VISIBLE);
        } else {
            tvemptyview.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (slideMenu != null) {
            slideMenu.invalidate();
            slideMenu.onResume();
            HorizontalBookSlideView.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (slideMenu != null) {
            HorizontalBookSlideView.onPause();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (slideMenu != null) {
            HorizontalBookSlideView.onDestroy();
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open slide menu; only when the menu is closed does it leave the
        // screen, with the reverse animation.
        if (mSlidingLayout != null && mSlidingLayout.isOpen()) {
            mSlidingLayout.closePane();
        } else {
            finish();
            overridePendingTransition(R.animator.next_activity_in_2, R.animator.current_activity_out_2);
        }
    }
}

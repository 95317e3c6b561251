/*
 * Shows a local PDF, opened through an ACTION_VIEW intent, as swipeable pages in a ViewPager. A
 * RecyclerView page list can be toggled, a top bar slides in and out when a page toggles it, and
 * per-page bookmarks are kept in DBBookmark with a copy in a map keyed by page. onCreate calls
 * init, which reads the bundle options and the file, loads the bookmarks, and then calls
 * loadFinish. loadFinish builds a PDFManager, first decrypting to a cache copy when encryption is
 * on, and then sets up the list before the pager. Each page change updates the page label, list
 * highlight and bookmark icon, and stores the last-read page in per-title SharedPreferences, which
 * is restored on open. onDestroy recycles the manager and deletes the decrypted copy.
 */
package com.dradato.pdfutils.pdfiumpdfviewer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;
import android.widget.ViewSwitcher;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.dradato.baselibrary.EncryptDecryptUtils;
import com.dradato.baselibrary.PapyrusBaseLibraryActivity;
import com.dradato.components.freeflowcontent.R;
import com.dradato.pdfutils.BookmarkData;
import com.dradato.pdfutils.DBBookmark;
import com.dradato.pdfutils.pdfiumpdfviewer.pdf.CircleProgressBar;
import com.dradato.pdfutils.pdfiumpdfviewer.pdf.PDFManager;
import com.dradato.pdfutils.pdfiumpdfviewer.pdf.adapter.PdfGuideAdapter;
import com.dradato.pdfutils.pdfiumpdfviewer.pdf.adapter.PdfImageAdapter;
import com.dradato.pdfutils.pdfiumpdfviewer.pdf.utils.FileUtils;
import com.dradato.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class PDFActivity extends PapyrusBaseLibraryActivity {

    /**
     * Flipped at the start of each show or hide transition rather than at its end, so a tap during
     * an animation starts the opposite transition.
     */
    private boolean mButtonsVisible;

    private RelativeLayout mtopBar;
    private RelativeLayout mlowerBar;
    private FrameLayout mfltoplayout;
    private RecyclerView mListView;

    private SeekBar mPageSlider;
    private ImageView mOutlineAction;

    private AlertDialog mAlertDialog;
    private AlertDialog.Builder mAlertBuilder;
    private final int PRINT_REQUEST = 1;
    private final int FILEPICK_REQUEST = 2;
    private final int PAGE_CHOICE_REQUEST = 3;
    private final int PROOF_REQUEST = 4;
    /**
     * Tags that setListener puts on the buttons; the shared onClickListener switches on them to
     * tell the buttons apart.
     */
    private static final int BTN_SEARCH_TEXT_ID = 0;
    private static final int BTN_OPEN_WITH_ID = 1;
    private static final int BTN_SAVE_ID = 2;
    private static final int BTN_SHARE_ID = 3;
    private static final int BTN_CANCEL_ID = 4;
    private static final int BTN_SEARCH_NEXT_ID = 5;
    private static final int BTN_SEARCH_PREVIOUS_ID = 6;
    private static final int BTN_OUTLINE_ID = 7;
    private static final int BTN_BOOKMARK_ID = 8;
    private static final int BTN_THUMNAIL_ID = 9;
    private static final int BTN_PAGEMOOD_ID = 10;
    private boolean mAlertsActive = false;
    private File downLoadPdfFile;
    private ImageButton mBookMarkButton;
    private ViewPager mViewpager;//PDF显示
    private PDFManager mPDFManager;
    /**
     * Bookmarks for the open file, keyed by zero-based page index. ReadBookmark fills it,
     * bookmarkAction edits it, and it is handed to the guide adapter, whose rows are refreshed
     * with notifyDataSetChanged after each edit.
     */
    private HashMap<Integer, BookmarkData> mapBookmark;

    private boolean enableShareMode;
    private boolean enablePrintMode;
    private boolean enableDualMode;
    private boolean encryptionEnabled;
    private Uri uri;
    /**
     * Zero-based index of the page shown, updated only in onPageSelected; it starts at 0, so a
     * bookmark toggled before any swipe applies to the first page.
     */
    private int currentIndex;

    private TextView mInfoView;
    private TextView mPageNumberView;

    private EditText mSearchText;
    private ImageButton mSearchButton;
    private ImageButton mSearchBack;
    private ImageButton mSearchFwd;

    private View vGuide;
    private CircleProgressBar cpbLoad;

    private String mProofFile;
    private ViewAnimator mTopBarSwitcher;
    private RelativeLayout msearchControlsBar;
    private ImageButton mSearchTextButton;
    private ImageButton mOpenWithButton;
    private ImageButton mShareButton;
    private ImageButton mSaveButton;
    private ImageButton mPrintButton;
    private ImageButton mPageMode;
    private ImageButton mThumbNailButton;
    private ImageButton mCancelButton;
    private Animation animActionSlideIn = null;
    private Animation animActionSlideOut = null;
    private SharedPreferences sharedPref;
    private String titleId;
    private boolean[][] mSepEnabled;
    /**
     * Decrypted copy in the cache dir, set only when encryption is enabled; onDestroy deletes it.
     */
    private File tempFile = null;
    long startTime = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // FLAG_SECURE makes Android block screenshots and blank the window in the recent-apps
        // view; it is set before the layout is inflated.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.activity_pdf);

        // init must run before setListener, because setListener attaches handlers to the views
        // that init looks up, vGuide among them.
        init();
        setListener();
        startTime = System.currentTimeMillis();
    }

    protected void init() {
        cpbLoad = (CircleProgressBar) findViewById(R.id.cpbLoad);
        vGuide = findViewById(R.id.vGuide);
        vGuide.setVisibility(View.GONE);
        initButtonsView();
        initcpbConfig();
        String action = getIntent().getAction();

        // With no "BundleExtra" bundle, titleId stays null and every enable flag keeps its default
        // of false.
        Bundle bundle = getIntent().getBundleExtra("BundleExtra");
        if (bundle != null) {
            titleId = bundle.getString("bookToDisplay", null);
            enableDualMode = bundle.getBoolean("EnableDualMode", false);
            encryptionEnabled = bundle.getBoolean("EncryptionEnabled", false);
            enableShareMode = bundle.getBoolean("EnableShare", false);
            enablePrintMode = bundle.getBoolean("EnablePrint", false);
        }
        // Only ACTION_VIEW loads anything; for any other or missing action, mPDFManager stays null
        // and showButtons returns early.
        if (!TextUtils.isEmpty(action)) {
            switch (action) {
                case Intent.ACTION_VIEW:
                    Uri fileUri = getIntent().getData();
                    // The data URI's path part is taken as a local file path.
                    downLoadPdfFile = new File(fileUri.getPath());
                    // The preferences file name joins "PDFActivity", titleId and the file name
                    // without its last extension, so each title and file keeps its own
                    // last-read page; e.g. titleId "42" and ".../book.pdf" give
                    // "PDFActivity42book". A file name without a "." is used whole, and titleId
                    // is "null" in the name when the bundle carries no id.
                    sharedPref = getSharedPreferences("PDFActivity" + titleId + downLoadPdfFile.getName().replaceFirst("\\.[^.]*$", ""), Context.MODE_PRIVATE);
                    // An absent or empty file skips loading, so the pager, list and manager are
                    // never set up.
                    if (downLoadPdfFile.exists() && FileUtils.getFileSize(downLoadPdfFile) > 0) {
                        // Bookmarks are read first because initListView, reached through
                        // loadFinish, passes mapBookmark to the guide adapter.
                        ReadBookmark();
                        loadFinish();
                    }
                    break;
            }
        }
    }

    void initButtonsView() {
        mBookMarkButton = (ImageButton) findViewById(R.id.bookMarkButton);
        mPageSlider = (SeekBar) findViewById(R.id.pageSlider);
        mPageNumberView = (TextView) findViewById(R.id.tvPosition);
        mOutlineAction = (ImageView) findViewById(R.id.showOutlineAction);
        msearchControlsBar = (RelativeLayout) findViewById(R.id.searchControlsBar);
        mtopBar = (RelativeLayout) findViewById(R.id.topBar);
        mlowerBar = (RelativeLayout) findViewById(R.id.lowerButtons);
        mfltoplayout = (FrameLayout) findViewById(R.id.fltoplayout);

        mSearchTextButton = (ImageButton) findViewById(R.id.searchTextButton);
        mOpenWithButton = (ImageButton) findViewById(R.id.openWithButton);
        mThumbNailButton = (ImageButton) findViewById(R.id.thumbNailButton);
        mPageMode = (ImageButton) findViewById(R.id.pageMode);
        mShareButton = (ImageButton) findViewById(R.id.shareButton);
        mPrintButton = (ImageButton) findViewById(R.id.printButton);
        mSaveButton = (ImageButton) findViewById(R.id.saveButton);
        mCancelButton = (ImageButton) findViewById(R.id.cancel);
        mTopBarSwitcher = (ViewSwitcher) findViewById(R.id.switcher);
        mSearchBack = (ImageButton) findViewById(R.id.searchBack);
        mSearchFwd = (ImageButton) findViewById(R.id.searchForward);
        mSearchText = (EditText) findViewById(R.id.searchText);

        if (true) {//隐藏缩略图模式
            // mfltoplayout and the page number start hidden, and showButtons brings them back; the
            // slider, outline action and thumbnail button stay hidden because only hideButtons
            // changes them afterwards.
            mThumbNailButton.setVisibility(View.GONE);
            mPageNumberView.setVisibility(View.INVISIBLE);
            mOutlineAction.setVisibility(View.INVISIBLE);
            mPageSlider.setVisibility(View.INVISIBLE);
            mfltoplayout.setVisibility(View.INVISIBLE);
            msearchControlsBar.setVisibility(View.GONE);
        }

        mOpenWithButton.setVisibility(View.GONE);
        mSaveButton.setVisibility(View.GONE);

        if (!enableDualMode)
            mPageMode.setVisibility(View.GONE);
        else
            mPageMode.setVisibility(View.VISIBLE);

        if (!enablePrintMode)
            mPrintButton.setVisibility(View.GONE);
        else
            mPrintButton.setVisibility(View.GONE);//隐藏打印按钮

        if (!enableShareMode)
            mShareButton.setVisibility(View.GONE);
        else
            mShareButton.setVisibility(View.VISIBLE);
    }

    /**
     * Resets the progress ring to zero and styles it: an 8 dp stroke converted by the bar's dp2px,
     * the theme colour for progress, and white for the background and pre-progress.
     */
    private void initcpbConfig() {
        //初始化圆轮进度条属性
        cpbLoad.setValue(0);
        cpbLoad.setTextColor(getResources().getColor(R.color.transparent_black));
        cpbLoad.setProdressWidth(cpbLoad.dp2px(8));
        cpbLoad.setProgress(getResources().getColor(R.color.apptheme_color));
        cpbLoad.setCircleBackgroud(0xFFFFFFFF);
        cpbLoad.setPreProgress(0xFFFFFFFF);
    }

    private void loadFinish() {
        // When encryption is enabled, the file is decrypted into cacheDir/temp.pdf and that copy
        // is opened instead of the original.
        if (encryptionEnabled) {
            EncryptDecryptUtils encryptDecryptUtils = new EncryptDecryptUtils(this);
            tempFile = new File(this.getCacheDir(), "temp.pdf");
            // Removing any earlier copy means the exists check after concealDecryptFile reflects
            // this run's output, not a file left over from a previous session.
            if (tempFile.exists())
                tempFile.delete();
            encryptDecryptUtils.concealDecryptFile(downLoadPdfFile, tempFile);
            // If decryption left no file behind, the original file is opened directly.
            if (tempFile != null && tempFile.exists())
                mPDFManager = getPDFManager(tempFile);
            else
                mPDFManager = getPDFManager(downLoadPdfFile);
        } else {
            mPDFManager = getPDFManager(downLoadPdfFile);
        }

        // Without a manager, only a toast is shown, and the guide, list and pager stay unset.
        if (mPDFManager == null) {
            Utils.showToast(mContext, "Some error occurred, Please re-download the title.");
        } else {
            vGuide.setVisibility(View.VISIBLE);
            // The list has to exist before the pager, because the pager's onPageSelected casts
            // mListView's adapter to PdfGuideAdapter.
            initListView();
            initViewPager();
        }
    }

    /**
     * Builds a manager for the given file. The error callback resets the progress ring to zero,
     * and the success callback hides the ring and shows the guide toggle.
     */
    private PDFManager getPDFManager(final File pdfFile) {
        return new PDFManager.Builder(this)
                .pdfFromFile(pdfFile)
                .setOnOpenErrorListener(new PDFManager.OnOpenErrorListener() {
                    @Override
                    public void onError(Throwable t) {
                        cpbLoad.setValue(0);
                    }
                })
                .setOnOpenSuccessListener(new PDFManager.OnOpenSuccessListener() {
                    @Override
                    public void onSuccess() {
                        cpbLoad.setVisibility(View.GONE);
                        vGuide.setVisibility(View.VISIBLE);
                    }
                })
                .build();
    }

    private void initViewPager() {
        mViewpager = (ViewPager) findViewById(R.id.viewpager);//PDF显示
        // The adapter calls onToggle, which picks hideButtons or showButtons according to
        // mButtonsVisible.
        mViewpager.setAdapter(new PdfImageAdapter(this, mPDFManager, new ToggleListener() {
            public void onToggle() {
                if (mButtonsVisible) {
                    hideButtons();
                } else {
                    showButtons();
                }
            }
        }));
        mPageNumberView.setVisibility(View.VISIBLE);
        // The label starts at "1/N" because the pager opens on index 0 before any last-read page
        // is restored.
        mPageNumberView.setText("1/" + mPDFManager.pageCount());
        mViewpager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // For position 4 of a 10-page file, the label becomes "5/10", row 4 of the list is
                // highlighted and scrolled to, the bookmark icon is refreshed, and 4 is stored as
                // the last-read page.
                currentIndex = position;
                mPageNumberView.setText((position + 1) + "/" + mPDFManager.pageCount());
                ((PdfGuideAdapter) mListView.getAdapter()).setStatePosition(position);
                mListView.smoothScrollToPosition(position);
                setCurrentPageBookMarkStatus();
                // The stored value is the zero-based index; apply writes it without blocking the
                // UI thread.
                sharedPref.edit().putInt("LastReadPage", currentIndex).apply();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // Restoring runs after the listener is attached, so moving to the saved page goes through
        // onPageSelected and updates the label, list and icon.
        openLastReadPage();
    }

    /**
     * The jump is posted to the pager's message queue, so it runs after the current setup
     * finishes. The default of -1 means no page was saved; a saved 0 asks for the page already
     * shown.
     */
    private void openLastReadPage() {
        mViewpager.post(new Runnable() {
            @Override
            public void run() {
                int lastReadPage = sharedPref.getInt("LastReadPage", -1);//Get Last Read Page
                if (lastReadPage != -1) {
                    mViewpager.setCurrentItem(lastReadPage, true);//Load Last Read Page
                }
            }
        });
    }

    private void initListView() {
        // The list starts hidden, and the vGuide click handler in setListener shows or hides it.
        mListView = (RecyclerView) findViewById(R.id.lvGuide);
        mListView.setVisibility(View.GONE);
         final PdfGuideAdapter adapter=new PdfGuideAdapter(this, mPDFManager, mapBookmark);
        // Each item view's tag is cast to int as the target page index, so the adapter must tag
        // each row with an Integer.
        adapter.setOnItemClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mViewpager.setCurrentItem((int) (v.getTag()));
            }
        });
        mListView.setLayoutManager(new LinearLayoutManager(mContext, RecyclerView.VERTICAL, false));
        mListView.setAdapter(adapter);

    }

    /**
     * All buttons share one listener, and the tag set below is how it tells them apart.
     */
    protected void setListener() {
        mSearchTextButton.setOnClickListener(onClickListener);
        mShareButton.setOnClickListener(onClickListener);
        mSaveButton.setOnClickListener(onClickListener);
        mOpenWithButton.setOnClickListener(onClickListener);
        mCancelButton.setOnClickListener(onClickListener);
        mSearchBack.setOnClickListener(onClickListener);
        mSearchFwd.setOnClickListener(onClickListener);
        mOutlineAction.setOnClickListener(onClickListener);
        mThumbNailButton.setOnClickListener(onClickListener);
        mBookMarkButton.setOnClickListener(onClickListener);
        mPageMode.setOnClickListener(onClickListener);

        mSearchTextButton.setTag(BTN_SEARCH_TEXT_ID);
        mShareButton.setTag(BTN_SHARE_ID);
        mSaveButton.setTag(BTN_SAVE_ID);
        mOpenWithButton.setTag(BTN_OPEN_WITH_ID);
        mCancelButton.setTag(BTN_CANCEL_ID);
        mSearchBack.setTag(BTN_SEARCH_PREVIOUS_ID);
        mSearchFwd.setTag(BTN_SEARCH_NEXT_ID);
        mOutlineAction.setTag(BTN_OUTLINE_ID);
        mThumbNailButton.setTag(BTN_THUMNAIL_ID);
        mBookMarkButton.setTag(BTN_BOOKMARK_ID);
        mPageMode.setTag(BTN_PAGEMOOD_ID);
        // vGuide's selected state is the open/closed flag for the page list; the first tap opens
        // it and the next one closes it.
        vGuide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!vGuide.isSelected()) {
                    mListView.setVisibility(View.VISIBLE);
                    vGuide.setSelected(true);
                } else {
                    mListView.setVisibility(View.GONE);
                    vGuide.setSelected(false);
                }
            }
        });
    }

    /**
     * Callback handed to PdfImageAdapter so a page view can ask the activity to show or hide the
     * top bar.
     */
    public interface ToggleListener {
        public void onToggle();
    }

    private void showButtons() {

        // With no document loaded, there is nothing to control, so the bar is never shown.
        if (mPDFManager == null)
            return;

        if (!mButtonsVisible) {
            mButtonsVisible = true;

            // Init the animation
            int duration = 200;
            Animation anim;
            // Slides the bar down from one full bar height above its place to its resting position
            // over 200 ms. The views are made visible in onAnimationStart so the bar is seen
            // moving in.
            anim = new TranslateAnimation(0, 0, -mfltoplayout.getHeight(), 0);
            anim.setDuration(duration);
            anim.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationStart(Animation animation) {
                    mTopBarSwitcher.setVisibility(View.VISIBLE);
                    mfltoplayout.setVisibility(View.VISIBLE);
                }

                public void onAnimationEnd(Animation animation) {
                    // Page number view is only made visible after the animation completes
                    mPageNumberView.setVisibility(View.VISIBLE);
                }

                public void onAnimationRepeat(Animation animation) {
                }
            });

            // Start top control bar animation
            mfltoplayout.setAnimation(anim);
            mfltoplayout.startAnimation(anim);
        }
    }

    // Hide buttons and page number views
    private void hideButtons() {
        if (mButtonsVisible) {
            Animation anim;
            mButtonsVisible = false;

            // Init the animation
            int duration = 200;
            // Slides up by the switcher's height. The views are only hidden in onAnimationEnd, so
            // the bar stays visible while it moves out.
            anim = new TranslateAnimation(0, 0, 0, -mTopBarSwitcher.getHeight());
            anim.setDuration(duration);
            anim.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationStart(Animation animation) {
                }

                public void onAnimationRepeat(Animation animation) {
                }

                public void onAnimationEnd(Animation animation) {
                    // INVISIBLE rather than GONE keeps these views laid out, so their heights stay
                    // non-zero for the offset the next showButtons computes.
                    mPageNumberView.setVisibility(View.INVISIBLE);
                    mTopBarSwitcher.setVisibility(View.INVISIBLE);
                    mPageSlider.setVisibility(View.INVISIBLE);
                    mfltoplayout.setVisibility(View.INVISIBLE);
                    mOutlineAction.setVisibility(View.INVISIBLE);
                }
            });

            // Start top control bar animation
            mfltoplayout.setAnimation(anim);
            mfltoplayout.startAnimation(anim);
        }
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Every view given this listener must carry an Integer tag, as setListener sets;
            // otherwise the cast fails.
            int btnTag = (int) v.getTag();
            v.setFocusable(true);
            switch (btnTag) {
                case BTN_BOOKMARK_ID:
                    bookmarkAction();
                    break;
            }
        }
    };

    /**
     * Toggles the bookmark on currentIndex. Database rows are matched by the file's absolute path
     * and page, and the map is kept in step with each database change.
     */
    private void bookmarkAction() {
        DBBookmark dbBookmark = new DBBookmark(this).open();
        if (!dbBookmark.isMarkFormPath(downLoadPdfFile.getAbsolutePath(), currentIndex)) {
            // The add time is stored as the string form of Utils.getCurrentTiem(), and "-" is used
            // as the mark name.
            String curTime = Utils.getCurrentTiem() + "";
            dbBookmark.addBookmark(downLoadPdfFile.getAbsolutePath(), downLoadPdfFile.getName(), currentIndex, "-", curTime);
            dbBookmark.close();
            BookmarkData data = new BookmarkData();
            data.filePath = downLoadPdfFile.getAbsolutePath();
            data.bookName = downLoadPdfFile.getName();
            data.page = currentIndex;
            data.markName = "-";
            data.addTime = curTime;
            mapBookmark.put(currentIndex, data);
            // The toast shows the page 1-based, so index 2 reads "Page 3 bookmark added".
            Toast.makeText(PDFActivity.this, "Page " + (currentIndex + 1) + " bookmark added", Toast.LENGTH_LONG).show();
        } else {
            dbBookmark.deleteBookmarkFromPath(downLoadPdfFile.getAbsolutePath(), currentIndex);
            dbBookmark.close();
            mapBookmark.remove(currentIndex);
        }
        // Refreshes the icon for the new state, and refreshes the list rows so their bookmark
        // marks change too.
        setCurrentPageBookMarkStatus();
        mListView.getAdapter().notifyDataSetChanged();
    }

    private void setCurrentPageBookMarkStatus() {
        // The filled icon is shown only when the map holds an entry for the current page; a null
        // or empty map shows the outline icon.
        if (mapBookmark != null && mapBookmark.size() > 0 && mapBookmark.containsKey(currentIndex)) {
            mBookMarkButton.setImageResource(R.drawable.ic_action_bookmark_after);
        } else {
            mBookMarkButton.setImageResource(R.drawable.ic_action_bookmark_before);
        }
    }

    /**
     * 读书签
     */
    public void ReadBookmark() {
        // Loads every bookmark row for the file's absolute path into mapBookmark, keyed by page.
        // Clearing first makes a reload replace the old entries, and when two rows share a page,
        // the later one in the list wins.
        DBBookmark dbBookmark = new DBBookmark(this).open();

        ArrayList<BookmarkData> marks = dbBookmark.getAllFormPath(downLoadPdfFile.getAbsolutePath());
        dbBookmark.close();
        if (mapBookmark == null) {
            mapBookmark = new HashMap<>();
        }
        mapBookmark.clear();
        for (BookmarkData data : marks) {
            mapBookmark.put(data.page, data);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The manager is null when loading was skipped or failed, hence the check before
        // recycling.
        if (mPDFManager != null) {
            mPDFManager.recycle();
        }
        // Deletes the decrypted cache copy when this session made one.
        if (tempFile != null)
            tempFile.delete();
        if (mapBookmark != null) {
            mapBookmark.clear();
            mapBookmark = null;
        }
    }
}

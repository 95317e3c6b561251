package com.dradato.bookshelf;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.target.Target;
import com.dradato.baselibrary.BookShelfTheme;
import com.dradato.baselibrary.PapyrusBaseLibraryActivity;
import com.dradato.baselibrary.PapyrusConst;
import com.dradato.bookshelfparser.TitleObject;
import com.dradato.customviews.PTextView;
import com.dradato.glide.GlideLib;
import com.dradato.glide.GlideListener;
import com.dradato.mmrbookshelf.R;
import com.dradato.sociallayer.MBlurbUtils;
import com.dradato.util.GetBooksFromDB;
import com.dradato.utils.DisplayUtils;

import java.io.File;
import java.util.ArrayList;

/*
 Library Activity - This class is used as grid view, which is
 displaying options for picking recently read books, favorites,
 downloaded an all books
 */

public class SelectedLibraryActivity extends PapyrusBaseLibraryActivity implements GlideListener {

    private RecyclerView gvBooks;
    private ImageView ivHeaderBG;
    private RelativeLayout rlContainer;
    private FrameLayout fltopbar;
    private ImageView ivBackground;
    private SlideMenuButton btnOpenSlideMenu;
    private BookStoreSlideMenu slideMenu;
    private RelativeLayout.LayoutParams rlMainContentParam;
    private PTextView tvHeader;
    private int zipType = 1;
    private String headerText = "";
    private CustomSlidingPanel mSlidingLayout;
    private LibraryAdapter myLibraryAdapter;
    private Context mContext;

    private GlideLib glideLib;
    private ImageButton btsearch;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_selected_library);

        mContext = this;

        overridePendingTransition(
                R.animator.next_activity_in_1,
                R.animator.current_activity_out_1);

        init();
        parseExtra();
        configUI();
        setColumnNum();
        getBooksFromDb();
    }

    @Override
    public void onBackPressed() {

        if (mSlidingLayout.isOpen()) {
            mSlidingLayout.closePane();
        } else {
            super.onBackPressed();
            finish();
            overridePendingTransition(
                    R.animator.next_activity_in_2,
                    R.animator.current_activity_out_2);
        }
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();

        if (myLibraryAdapter != null) {
            myLibraryAdapter.onDestroy();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);

        if (PapyrusConst.ALLOW_SCREEN_ROTATION) {
            setColumnNum();
        }
    }

    private void init() {

        //main views references
        fltopbar = (FrameLayout) findViewById(R.id.flTopBar);
        ivHeaderBG = (ImageView) findViewById(R.id.img_header_bg);
        ivBackground = (ImageView) findViewById(R.id.ivBackground);
        btnOpenSlideMenu = (SlideMenuButton) findViewById(R.id.btnopenslidemenu);
        slideMenu = (BookStoreSlideMenu) findViewById(R.id.slideMenu);
        tvHeader = (PTextView) findViewById(R.id.tvLibrary);
        mSlidingLayout = (CustomSlidingPanel) findViewById(R.id.sliding_pane_layout);
        rlContainer = (RelativeLayout) findViewById(R.id.rlcontainerview);
        gvBooks = (RecyclerView) findViewById(R.id.gvmyapp);
        headerText = getResources().getText(R.string.bs_library_header_text).toString();
        btsearch = (ImageButton) findViewById(R.id.btsearch);
    }

    private void parseExtra() {

        Intent dataIntent = getIntent();

        if (dataIntent.hasExtra("BOOKS_TYPE")) {

            String sFileType = dataIntent.getStringExtra("BOOKS_TYPE");
            if (sFileType != null && !sFileType.equalsIgnoreCase("")) {
                zipType = Integer.parseInt(sFileType);
            }
        }

        if (dataIntent.hasExtra("HEADER_NAME")) {
            headerText = dataIntent.getStringExtra("HEADER_NAME");
        }
    }

    private void configUI() {

        ImageView ivHeaderInnerView = (ImageView) findViewById(R.id.ivHeaderInnerView);
        ivHeaderInnerView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int) (PapyrusConst.layoutHeights.getTopBarHeight() - (3 * PapyrusConst.DISPLAY_DENSITY))));

        fltopbar.getLayoutParams().height = PapyrusConst.layoutHeights.getTopBarHeight();

        if (BookShelfTheme.SHELF_BACKGROUND != null) {
            if (BookShelfTheme.SHELF_BACKGROUND.startsWith("#")) {
                ivBackground.setBackgroundColor(Color.parseColor(BookShelfTheme.SHELF_BACKGROUND));
            } else {
                File fBackground = new File(PapyrusConst.PAPYRUS_BOOKSHELF_BASE_DIRECTORY
                        + File.separator
                        + BookShelfTheme.SHELF_BACKGROUND);

                new GlideLib(mContext,
                        fBackground,
                        PapyrusConst.SCREEN_WIDTH,
                        null).loadImageInto(ivBackground, this);
            }
        }

        rlMainContentParam = new RelativeLayout.LayoutParams(-1, -1);
        mSlidingLayout.setSliderFadeColor(Color.TRANSPARENT);
        BookShelfTheme.SetHeader(ivHeaderBG, null);
        ivHeaderInnerView.setVisibility(View.GONE);
        btnOpenSlideMenu.setImageDrawable(getResources().getDrawable(BookShelfTheme.NAV_MENU_BTN));
        slideMenu.initBookStoreSlideMenu(mContext, null, null);
        gvBooks.setBackgroundColor(Color.TRANSPARENT);
        tvHeader.setText(headerText);
        tvHeader.setTextColor(BookShelfTheme.HEADER_TEXT_COLOR);
        btnOpenSlideMenu.setVisibility(View.VISIBLE);
        btnOpenSlideMenu.setClickable(true);
        if (BookShelfTheme.ENABLE_SEARCH) {
            btsearch.setVisibility(View.VISIBLE);
        } else {
            btsearch.setVisibility(View.GONE);
        }

        btsearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSlidingLayout.closePane();
                Intent i = new Intent(mContext, SearchTitleActivity.class);
                startActivity(i);
            }
        });

        this.btnOpenSlideMenu.initMenu(this.mSlidingLayout, this.slideMenu, this.rlContainer, MBlurbUtils.mbIsUserLoggedIn(mContext), new BookStoreSlideMenu.SlideViewListener() {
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

    private void setColumnNum() {

        DisplayUtils.setCurrentScreenDimension(getApplicationContext());
        float numberOfColumnsRawValue = ((float) DisplayUtils.CURRENT_DISPLAY_WIDTH / (float) (BookView.getIconWidth()));
        int numberOfColumns = (int) Math.floor(numberOfColumnsRawValue);
        float fraction = numberOfColumnsRawValue - numberOfColumns;
        if (fraction >= 0.50) {
            numberOfColumns += 1;
        }

        gvBooks.setLayoutManager(new GridLayoutManager(this, numberOfColumns));
        notifyDataSetChanged();
    }

    private void notifyDataSetChanged() {

        if (myLibraryAdapter != null) {
            myLibraryAdapter.notifyDataSetChanged();
        }
    }

    private void getBooksFromDb() {

        GetBooksFromDB booksDb = new GetBooksFromDB(mContext, zipType, 0);

        GetBooksFromDB.BooksDbResponse mBooksDbResponse = new GetBooksFromDB.BooksDbResponse() {
            @Override
            public void processFinish(ArrayList<TitleObject> arrayList) {

                setGridAdapter(arrayList);
            }
        };

        booksDb.new GetBooksFromDBAsync(mBooksDbResponse).execute();
    }

    private void setGridAdapter(ArrayList<TitleObject> arrList) {
        myLibraryAdapter = new LibraryAdapter(this, arrList, true, false, gvBooks, gvBooks.getPaddingLeft());
        gvBooks.setAdapter(myLibraryAdapter);
    }

    @Override
    public void onLoadingStarted() {

    }

    @Override
    public void onLoadingFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource, ImageView ivMain) {
    }

    @Override
    public void onLoadingComplete(Bitmap resource, int imageWidth, int imageHeight) {
    }
}

/*
 * An Android home-screen activity that shows menu items as a horizontal Gallery of images with
 * captions, and app bar items in an animated bottom bar. onCreate measures the screen, wires the
 * views and sizes the header and footer. The HSBaseActivity hook overrides then apply theming
 * (createComponentUI), fill the gallery (createMainItemsUI) and build the footer
 * (createAppBarItemsUI). createAppBarItemsUI and ImageAdapter read homeComponentProperties, so
 * createComponentUI must have run first. With two or more menu items, copies of up to the first
 * three images slide in over a hidden gallery, then fade out while the gallery fades in;
 * resetLayoutParams recomputes the shared image size used by both paths.
 */
package com.dradato.components.homescreen;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.target.Target;
import com.dradato.baselibrary.BookShelfTheme;
import com.dradato.baselibrary.ComponentData;
import com.dradato.baselibrary.HolderItemViews;
import com.dradato.baselibrary.HomeComponentProperties;
import com.dradato.baselibrary.LayoutHeightRatio;
import com.dradato.baselibrary.PapyrusConst;
import com.dradato.components.homescreen.utils.CustomMblurbButton;
import com.dradato.customviews.PTextView;
import com.dradato.glide.GlideLib;
import com.dradato.glide.GlideListener;
import com.dradato.glide.GlideUtils;
import com.dradato.utils.ColorUtils;
import com.dradato.utils.FileUtils;
import com.dradato.utils.GetAnimation;
import com.dradato.utils.TextUtils;
import com.dradato.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Home screen that displays the chapters of the book in a gallery.
 * 
 * When there is more than one menu item, up to the first three items
 * slide into place horizontally before the gallery itself is shown.
 */

public class HS02 extends HSBaseActivity implements MenuItemListener, GlideListener {
	//UI objects
	private Gallery  					gvMenuItems;
	private ImageButton					btnBack;
	
	/**
	 * Progress dialog created in onCreate and dismissed in createAppBarItemsUI.
	 */
	private ProgressDialog 				pdLoader;
	
	private ImageView 					imgHeaderBg, ivBackground, ivAppbarBg, ivheaderShadow;
	private LinearLayout 				llAppBarItemContainer;
	private HorizontalScrollView 		svAppBarItem;
	private PTextView 					txtBookName;
	private CustomMblurbButton 			btnMblurb;

	/**
	 * Size and 5px margins of one gallery image, rebuilt by resetLayoutParams; it also drives the
	 * intro slide offsets and the overlay padding in animateMainView.
	 */
	private FrameLayout.LayoutParams 	mFParamImage;
	private LinearLayout.LayoutParams 	mParamImage;
	
	//App calculation layout heights and widgth
	private int 						displayWidth, displayHeight;
	/**
	 * Header, content and footer ratios are passed to LayoutHeightRatio together with
	 * displayHeight and the 480 reference in init and resetLayoutParams.
	 */
	private final int 					HEADER_HEIGHT_RATIO=44;
	private final int 					CONTENT_HEIGHT_RATIO=310;
	private final int 					FOOTER_HEIGHT_RATIO=84;
	private final int 					RATIO_CALCULATED_FOR=480;
	private LayoutHeightRatio 			layoutHeightRatio;
	private FrameLayout 				llBottomBar,flAnimationContent;

	//Text and Actionparams
	private String  instanceId;
	private boolean sampling = false;
	/**
	 * Measured width of all app bar items; setAppbarGravity compares it with displayWidth.
	 */
	private int appBarItemsWidth;

	//stop rendering of view when main view of screen is animated
	private boolean isAnimating = false;
	/**
	 * Holds the bottom bar items built in createAppBarItemsUI; this activity is passed to it as
	 * the listener that receives onItemClicked.
	 */
	private AppBarMenuItem appBarMenuItem;

	/**
	 * ArrayList Defined as Objects
	 */
	private ArrayList<Bitmap> imageList = new ArrayList<Bitmap>();
	private ArrayList<Bitmap> overLayList = new ArrayList<Bitmap>();

	/**
	 * Home Component Properties
	 */
	private HomeComponentProperties homeComponentProperties = null;

	/*
	 *  getting  raw componentdata  and instance id
	 */
	private ComponentData componentData;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A recreated instance finishes at once instead of rebuilding from saved state, so this
		// screen is never restored.
		if (savedInstanceState != null) {
			Utils.Logd("nook", "nook hs02 oncreate finish");
			finish();
			return;
		}
		setContentView(R.layout.hs02);

		// Order matters below: setCurrentScreenDimensions must run before init because init builds
		// layoutHeightRatio from displayHeight, and init must run before initMblurbBtn and
		// initLayoutParams because it assigns btnMblurb, instanceId and layoutHeightRatio.
		pdLoader = ProgressDialog.show(HS02.this, "", this.getResources().getString(R.string.loader_message_loading), true);
		pdLoader.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND); //To prevent loading alert grey background.
		
		//get the current  dimension
		setCurrentScreenDimensions();
		//initalize all UI components for the screen
		init();
		//create mblurb
		btnMblurb.initMblurbBtn(instanceId);
		 	
	 	if(!BookShelfTheme.ENABLE_MBLURB) {
	 		btnMblurb.setVisibility(View.GONE);
	 	}else {
	 		btnMblurb.setVisibility(View.VISIBLE);
	 	}
		// The bottom bar stays hidden until the footer animation in createAppBarItemsUI makes it
		// visible; with no app bar items it stays invisible.
		llBottomBar.setVisibility(View.INVISIBLE);
		//initalize listeners and layout parameters
		initListener();
		initLayoutParams();
	}

	/**
	 * All UI concern intializaion  and assignent of object is 
	 * done in this method
	 */
	private void init() {
		
		//get componentData and instance id
		componentData = PapyrusConst.CURRENT_COMPONENT_DATA;
		// The extra key is read exactly as written, so the sender must use the same spelling.
		instanceId = getIntent().getStringExtra("instnaceId");

		// The ratio is built from displayHeight, then its top and bottom bar heights are replaced
		// with the global values.
		layoutHeightRatio = new LayoutHeightRatio(HEADER_HEIGHT_RATIO, CONTENT_HEIGHT_RATIO, FOOTER_HEIGHT_RATIO, displayHeight, RATIO_CALCULATED_FOR);
		layoutHeightRatio.setTopBarHeight(PapyrusConst.layoutHeights.getTopBarHeight());
		layoutHeightRatio.setBottomBarHeight(PapyrusConst.layoutHeights.getBottomBarHeight());

		//intialize and assingn the all the UI object of the screen
		btnBack = (ImageButton)findViewById(R.id.btnBack);
		gvMenuItems = (Gallery)findViewById(R.id.gvContentHS02);
		imgHeaderBg = (ImageView)findViewById(R.id.img_header_bg);

		llBottomBar = (FrameLayout)findViewById(R.id.llBottomBar);

		llAppBarItemContainer = (LinearLayout)findViewById(R.id.llBarItemContainer);
		svAppBarItem = (HorizontalScrollView)findViewById(R.id.svBarItemSCroller);
		svAppBarItem.setHorizontalScrollBarEnabled(false);
		txtBookName = (PTextView)findViewById(R.id.txtBookName);
		ivAppbarBg = (ImageView)findViewById(R.id.appbar_bg);

		btnMblurb = (CustomMblurbButton) findViewById(R.id.btnMblurb);

		flAnimationContent = (FrameLayout) findViewById(R.id.flAnimationContent);
		ivBackground = (ImageView) findViewById(R.id.ivBackGround);
		ivheaderShadow= (ImageView) findViewById(R.id.ivheaderShadow);
		new GlideUtils().setheadershadowImg(mContext,  ivheaderShadow);
		
		txtBookName.setTextSize(PapyrusConst.layoutHeights.getBookNameFontSize());
	}

	//UI listeners
	private void initListener() {
		// Tapping a gallery item opens the component for that position via onClickChapter.
		gvMenuItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				onClickChapter(position);
			}
		});
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}

	/**
	 * Intializes the layout parameter for the header and bottom bar and assigns them.
	 */
	private void initLayoutParams() {

		// The cast requires llBottomBar to sit in a RelativeLayout; otherwise it throws
		// ClassCastException.
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) llBottomBar.getLayoutParams();
		params.height = layoutHeightRatio.getBottomBarHeight();
		// The header background gets fresh FrameLayout params: full width, top bar height.
		FrameLayout.LayoutParams newParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, layoutHeightRatio.getTopBarHeight());

		newParams.height = layoutHeightRatio.getTopBarHeight();
		imgHeaderBg.setLayoutParams(newParams);

		llBottomBar.setLayoutParams(params);
	}

	/**
	 * @see createComponent UI in Hsbaseactivity.superclass
	 */
	@Override
	protected void createComponentUI() {
		//get the Home component properties and set text and background images
		
		homeComponentProperties = HomeComponentProperties.getInstance();
		// Visibility is set before setHeaderText, which returns early unless the text view is
		// visible.
		txtBookName.setVisibility(homeComponentProperties.getHeadertextVisibility());

		setHeaderText();
		txtBookName.setTextColor(homeComponentProperties.getHeaderTextColor());

		setHeaderBackgroundImage(imgHeaderBg);
		setBackGroundImage(ivBackground);
		setFooterBackgroundImage(ivAppbarBg);


		// Chooses the mblurb button background from the header text colour's brightness.
		setMblurbBtnBG();
	}

	/**
	 * @see Createmainitem method in Hs base activity superclass.
	 * 
	 */
	@Override
	protected void createMainItemsUI() {		

		// Top padding centres the content block vertically; see getGVPaddingTop.
		gvMenuItems.setPadding(0, getGVPaddingTop(), 0, 0);

		//Animate the main items only when there is more than one
		Utils.Logv("menuList.size() " + menuList.size(), "log1");
		// With zero or one item animateMainView is skipped, and nothing else hides the gallery, so
		// it is shown directly.
		if(menuList.size() > 1) {
			animateMainView();
		}
		// The adapter constructor calls resetLayoutParams, so mFParamImage is current before the
		// first getView.
		gvMenuItems.setAdapter(new ImageAdapter(thisContext, R.layout.hs02_menu_item, menuList));

	}
	/**
	 * @see CreateAppbaritems method in HSbase activity Superclass.
	 * 
	 */
	@Override
	protected void createAppBarItemsUI() {	

		pdLoader.dismiss();
		// Items are sized 4px shorter than the bottom bar, and captions are shown only when the
		// app bar caption visibility is VISIBLE.
		appBarMenuItem = new AppBarMenuItem(this, llAppBarItemContainer, appBarList, this,layoutHeightRatio.getBottomBarHeight()-4,
				homeComponentProperties.getAppBarCaptionVisiblity() == View.VISIBLE ? true : false);
		appBarItemsWidth = appBarMenuItem.getItemViewWidth();

		setAppbarGravity();

		// With an empty app bar list, no footer animation runs and Utils.startStandaloneComponent
		// is not called.
		if(appBarList.size() > 0) {
			/*
			 * Adding footer Animation
			 */
			final AnimationSet set = new AnimationSet(true);
			set.addAnimation(GetAnimation.getAlphaAnimation(0, 1, 400));
			// The listener receives the scroll view that holds the bar items.
			set.setAnimationListener(new FooterSlideUpListener(svAppBarItem));
			set.addAnimation(GetAnimation.getTranslateAnim(0,0 ,1.5f,0,900,1));
			// Posting defers the reveal and animation until the current UI-thread work has run.
			llBottomBar.post(new Runnable() {
				public void run() {
					llBottomBar.setVisibility(View.VISIBLE);
					llBottomBar.setAnimation(set);
					llBottomBar.startAnimation(set);
					Utils.startStandaloneComponent(HS02.this.mContext);
				}
			});
		}
	}

	/**
	 * Places up to three temporary ImageViews in flAnimationContent, hides the gallery, and slides
	 * each image to its gallery slot; the last item's animation triggers mainItemAnimListener.
	 */
	private void animateMainView() {


		//Only three items visible has to be animated at a time
		final int totalImageToAnimate = Math.min(0 + menuList.size(), 3);
		isAnimating = true;

		final Bundle extra = new Bundle();
		extra.putInt("maxWidth", PapyrusConst.IS_TABLET ? 1000: 700);
		// Recomputes the image size for the current orientation, then copies its width, height and
		// side margins into a local params object shared by every temporary image.
		resetLayoutParams(getCurrentOrientation());
		final FrameLayout.LayoutParams mFParamImage = new FrameLayout.LayoutParams(this.mFParamImage.width, this.mFParamImage.height);
		mFParamImage.leftMargin = this.mFParamImage.leftMargin;
		mFParamImage.rightMargin = this.mFParamImage.rightMargin;

		// The gallery is hidden until mainItemAnimListener or onHomeMainAnimEnd shows it again.
		gvMenuItems.setVisibility(View.INVISIBLE);

		for(int count=0; count<totalImageToAnimate; count++) {

			final ImageView iv = new ImageView(thisContext);
			String bgpath = FileUtils.getSDCardPathOf(menuList.get(count).bgImage);
			final File bgImg = new File(bgpath);
			GlideLib mGlideLib = new GlideLib(mContext, bgImg, PapyrusConst.SCREEN_WIDTH, null);
			// Each temporary image loads its item's background image with this activity as
			// listener, whose callbacks are empty.
			mGlideLib.loadImageInto(iv, this);

			iv.setScaleType(ImageView.ScaleType.FIT_CENTER);


			iv.setLayoutParams(mFParamImage);
			flAnimationContent.addView(iv);
			final int itemIndex = count;

			if(count>-1) {
				// Delay uses integer division: with three items, item 0 starts at 0ms, item 1 at
				// (2/1)*250 = 500ms and item 2 at (2/2)*250 = 250ms.
				iv.postDelayed(new Runnable() {
					public void run() {
						// The offset for an item is its index times the image width plus both
						// margins (one gallery item's width), and the first item uses 0. For
						// example, with width 408 and margins 5+5, item 2 gets 2*418 = 836.
						TranslateAnimation anim = GetAnimation.getTranslateAnim(0, itemIndex == 0 ? 0 : itemIndex * (HS02.this.mFParamImage.width + HS02.this.mFParamImage.leftMargin + HS02.this.mFParamImage.rightMargin), 0,0,1000, 0);

						// Fill-after keeps each image at its end position until the overlay is
						// cleared.
						anim.setFillAfter(true);
						iv.setAnimation(anim);
						iv.startAnimation(anim);

						// Only the last item's animation carries the listener, so the fade starts
						// once, when that item finishes.
						if(itemIndex == totalImageToAnimate-1)
							anim.setAnimationListener(mainItemAnimListener);

					}
				}, count==0 ? 0 : ((totalImageToAnimate -1)/count * 250));

			}

		}
		/*Settin padding for main view*/
		int paddingLeft = (PapyrusConst.SCREEN_WIDTH > 650) ? -((HS02.this.mFParamImage.leftMargin + HS02.this.mFParamImage.rightMargin)/2) : 0;
		// Centres the images horizontally; on screens with SCREEN_WIDTH above 650 they also shift
		// left by half the combined margins. For example, displayWidth 800 in portrait gives width
		// 680, so -5 + (800-680)/2 = 55.
		paddingLeft = paddingLeft + (( displayWidth - HS02.this.mFParamImage.width)/2);

		// Aligns the overlay with the gallery's top padding, set earlier in createMainItemsUI,
		// plus the image top margin.
		int paddingTop = HS02.this.gvMenuItems.getPaddingTop() + HS02.this.mFParamImage.topMargin ;
		flAnimationContent.setPadding(paddingLeft, paddingTop, 0, 0);		

	}
	/**
	 * Runs when the last intro slide ends: fades the overlay out and the gallery in over 500ms
	 * each, then cleans up when the fade-out ends.
	 */
	private Animation.AnimationListener mainItemAnimListener = new Animation.AnimationListener() {
		public void onAnimationStart(Animation animation){}
		public void onAnimationRepeat(Animation animation){}
		public void onAnimationEnd(Animation animation) {
			/*
			 * Fade out the Animation view and fade in the gallery view
			 */

			final AlphaAnimation fadeOut = GetAnimation.getAlphaAnimation(1, 0, 500);
			animation.setFillAfter(true);
			flAnimationContent.setAnimation(fadeOut);
			flAnimationContent.startAnimation(fadeOut);

			final AlphaAnimation fadeIn = GetAnimation.getAlphaAnimation(0, 1, 500);
			animation.setFillAfter(true);
			gvMenuItems.setAnimation(fadeIn);
			// The gallery is made visible before its fade-in starts so the animation is drawn.
			gvMenuItems.setVisibility(View.VISIBLE);
			gvMenuItems.startAnimation(fadeIn);
			fadeOut.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationStart(Animation animation){}
				public void onAnimationRepeat(Animation animation){}
				public void onAnimationEnd(Animation animation) {
					// Once the overlay has faded, its temporary images are removed.
					onHomeMainAnimEnd();
				}
			});
		}
	};
	/**
	 * 
	 * @return  top padding for the Image for gallery
	 */
	private int getGVPaddingTop() {
		// Centres the content in the space between the bars. For example, height 800, bars 60+80
		// and content 500 give (800-140-500)/2 = 80.
		return ((displayHeight - (layoutHeightRatio.getBottomBarHeight() + layoutHeightRatio.getTopBarHeight())) - layoutHeightRatio.getContentHeight())/2;
	}

	private void setAppbarGravity() {
		FrameLayout.LayoutParams pm = (FrameLayout.LayoutParams) llAppBarItemContainer.getLayoutParams();
		// A row wider than the display is left-aligned so it starts at the scroll origin; a
		// narrower row is centred.
		if(appBarItemsWidth > displayWidth)
			pm.gravity = Gravity.LEFT;
		else
			pm.gravity = Gravity.CENTER_HORIZONTAL;
		llAppBarItemContainer.setLayoutParams(pm);
	}

	/**
	 * Menu Item listener to view pack or podcast detail screens.
	 * 
	 * @param pos
	 */
	private void onClickChapter(int pos) {
		// The position comes from the gallery click, so it indexes menuList directly.
		openComponent(mContext, menuList.get(pos).caption,menuList.get(pos).action,menuList.get(pos).actionParams,menuList.get(pos).internalLink,menuList.get(pos).xmlFile);
	}

	/**
	 * life cycle of activity methods div
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Applies the custom exit transition after the base back handling.
		overridePendingTransition(R.animator.next_activity_in_2, R.animator.current_activity_out_2);
	}

	@Override
	protected void onPause() {
		super.onPause();
		Utils.GarbageCollect();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// When rotation is allowed, sizes are re-measured and the gallery, header text and app bar
		// are relaid for the new orientation.
		if(PapyrusConst.ALLOW_SCREEN_ROTATION) {
			Utils.Logd("config changed : " + newConfig.orientation, "loghs02");
			setCurrentScreenDimensions();
			resetLayoutParams(newConfig.orientation);
			resetOnConfigChanged();
			setAppbarGravity();
		}

		// A configuration change during the intro ends it at once, dropping the overlay images and
		// showing the gallery.
		if(isAnimating) {
			onHomeMainAnimEnd();
		}
	}

	/**
	 * Can run both from a config change and from the fade-out end; a repeat call only clears an
	 * already empty container.
	 */
	private void onHomeMainAnimEnd() {
		flAnimationContent.removeAllViews();
		isAnimating = false;
		gvMenuItems.setVisibility(View.VISIBLE);
		System.gc();
	}

	private void setCurrentScreenDimensions() {
		// Live display metrics are used only when rotation is allowed; otherwise the fixed global
		// screen size is used.
		if(PapyrusConst.ALLOW_SCREEN_ROTATION) {
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			displayWidth = dm.widthPixels;
			displayHeight = dm.heightPixels;
		}else {
			displayWidth = PapyrusConst.SCREEN_WIDTH;
			displayHeight = PapyrusConst.SCREEN_HEIGHT;
		}
	}

	private int getCurrentOrientation() {
		return getResources().getConfiguration().orientation;
	}

	private void resetLayoutParams(int orientation) {

		// Returns without building mFParamImage if init has not yet created layoutHeightRatio.
		if(layoutHeightRatio == null)
			return;
		layoutHeightRatio.resetRatio(HEADER_HEIGHT_RATIO, CONTENT_HEIGHT_RATIO, FOOTER_HEIGHT_RATIO, displayHeight, RATIO_CALCULATED_FOR);
		layoutHeightRatio.setBottomBarHeight(PapyrusConst.layoutHeights.getBottomBarHeight());
		layoutHeightRatio.setTopBarHeight(PapyrusConst.layoutHeights.getTopBarHeight());

		int width = 0, height = 0;
		float imageRatio = 0.85f;
		// Landscape uses 40% of the width and 85% of the content height; portrait uses 85% of the
		// width and the full content height.
		if(orientation == Configuration.ORIENTATION_LANDSCAPE) {
			width = (int) (displayWidth * 0.4f);

		}else {
			width = (int) (displayWidth * 0.85f);
			imageRatio = 1.0f;

		}

		// The expression reduces to contentHeight * imageRatio, for example 500 in landscape gives
		// 500 - (500 - 425) = 425.
		height = (int) (layoutHeightRatio.getContentHeight() - (layoutHeightRatio.getContentHeight() - layoutHeightRatio.getContentHeight() * imageRatio));
		mParamImage = new LinearLayout.LayoutParams(width, height);
		mFParamImage = new FrameLayout.LayoutParams(width, height);
		mFParamImage.leftMargin = 5;
		mFParamImage.rightMargin = 5;
		mFParamImage.topMargin = 5;
	}

	private void setHeaderText() {
		// Only sets text when the view and the header-text setting are both visible and properties
		// have been loaded.
		if(txtBookName.getVisibility() != View.VISIBLE || homeComponentProperties == null ||
				homeComponentProperties.getHeadertextVisibility() != View.VISIBLE)
			return;

		// The title is fitted to the display width minus 200px.
		TextUtils.setTVValue(txtBookName, homeComponentProperties.getHeaderTitle(), displayWidth - 200);
	}

	private void setMblurbBtnBG() {
		// Header text brighter than 130 selects the normal logo; otherwise the hover logo is used.
		if(ColorUtils.getBrightness(homeComponentProperties.getHeaderTextColor()) > 130) {
			btnMblurb.setBackgroundDrawable(getResources().getDrawable(R.drawable.app_logo_normal));
		}else {
			btnMblurb.setBackgroundDrawable(getResources().getDrawable(R.drawable.app_logo_hover));
		}
	}

	private void resetOnConfigChanged() {
		// Refreshing the adapter makes getView reapply the new mFParamImage; padding is recomputed
		// for the new height.
		if(gvMenuItems.getAdapter() != null) {
			((BaseAdapter) gvMenuItems.getAdapter()).notifyDataSetChanged();
			gvMenuItems.setPadding(0, getGVPaddingTop(), 0, 0);
		}

		setHeaderText();
	}

	/**
	 * ImageAdapter for the Gallery view
	 */
	public class ImageAdapter extends ArrayAdapter<MenuList>implements GlideListener{
		private LayoutInflater inflater;
		private int resourceid;
		/**
		 * Defaults that the constructor replaces with values from homeComponentProperties.
		 */
		private String captionFG="#ffffff";
		private String captionBG="#00ffffff";
		private Bundle imageExtra = new Bundle();

		/**
		 * Constructor
		 * 
		 * @param context
		 * @param resource
		 * @param objects
		 */
		public ImageAdapter(Context context, int resource, List<MenuList> objects) {
			super(context, resource, objects);
			// This max width goes with every image load the adapter starts.
			imageExtra.putInt("maxWidth", (PapyrusConst.IS_TABLET) ? 900: 600);
			inflater = ((LayoutInflater)thisContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
			resourceid = resource;
			// Ensures mFParamImage exists before the first getView.
			resetLayoutParams(getCurrentOrientation());
			//set the caption foreground and background color
			captionFG = homeComponentProperties.getButtonTextColor();
			captionBG = homeComponentProperties.getMainSectionCaptionbackground();
			Utils.Logd("Screen width " + PapyrusConst.SCREEN_WIDTH, "logw");
		}
		/* (non-Javadoc)
		 *  initializes the view for the particular item.
		 * @see android.widget.ArrayAdapter#getView(int, android.view.View, android.view.ViewGroup)
		 */
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			final MenuList menu = menuList.get(position);
			View view;
			HolderItemViews holder;
			// Caption styling and holder creation happen only for new views, so a recycled view
			// keeps the caption styling and overlay choice of the item it was built for.
			if (convertView == null) {
				view = inflater.inflate(resourceid, null);
				ImageView iv = (ImageView) view.findViewById(R.id.ivCotnentItem);
				
				ImageView ivOverLay = (ImageView) view.findViewById(R.id.ivOverLayItem);
				
				PTextView tv = (PTextView) view.findViewById(R.id.tvCaption);
				tv.setTextSize(22);
				
				// The caption is shown only when main captions are enabled and the caption is not
				// blank after trimming.
				if(homeComponentProperties.getMainCaptionVisiblity() == View.VISIBLE && !menu.caption.trim().equals("")) {
					tv.setTextColor(TextUtils.parseStringToColor(captionFG, "#ff000000"));
					if(captionBG != null) {
						// mutate() gives this view its own drawable, so recolouring does not
						// affect other views sharing it; the caption background must be a
						// GradientDrawable.
						GradientDrawable sd = (GradientDrawable) tv.getBackground().mutate();
						// An empty colour is replaced by the transparent default, and the field
						// keeps that value for later items.
						if(captionBG.isEmpty()) {
							captionBG="#00ffffff";
						}
						sd.setColor(Color.parseColor(captionBG));
						sd.invalidateSelf();
					}else {
						tv.setBackgroundColor(TextUtils.parseStringToColor(captionBG,"#00ffffff"));
					}					
					tv.setVisibility(View.VISIBLE);
				}else {
					tv.setVisibility(View.GONE);
				}
				
				// The overlay ImageView goes into the holder only when the item has a non-empty
				// overlay path.
				if(menu.overLay == null || menu.overLay.equals("")) {
					holder = new HolderItemViews(iv, tv);
				}else {
					holder = new HolderItemViews(iv,ivOverLay, tv);
				}

				view.setTag(holder);
			} else {
				holder = (HolderItemViews) convertView.getTag();
				view = convertView;
			}
			// Load errors are caught and printed so getView still returns the view.
			try {
				if(menu.bgImage!=null) {
					String bgpath=FileUtils.getSDCardPathOf(menu.bgImage);
					File bgImg = new File(bgpath);
					// No load is started when the background file is missing.
					if(bgImg.exists()){
						GlideLib mGlideLib = new GlideLib(mContext, bgImg, PapyrusConst.SCREEN_WIDTH, imageExtra);
						mGlideLib.loadImageInto(holder.getIvOne(), new GlideListener() {	
							@Override
							public void onLoadingStarted() {	
							}
							
							@Override
							public void onLoadingFailed(GlideException e, Object model, Target target,
									boolean isFirstResource, ImageView imageView) {
								e.printStackTrace();
							}
							
							@Override
							public void onLoadingComplete(Bitmap bitmap, int width, int height) {
								
								
							}
						});
					}
				}
				
				if(menu.overLay != null) {
					String overLayPath = FileUtils.getSDCardPathOf(menu.overLay);
					File overLayImgFile = new File(overLayPath);
					if(overLayImgFile.exists()) {
						GlideLib mGlideLib2 = new GlideLib(mContext, overLayImgFile, PapyrusConst.SCREEN_WIDTH, imageExtra);
						mGlideLib2.loadImageInto(holder.getIvTwo(), new GlideListener() {
							
							@Override
							public void onLoadingStarted() {
								
							}
							
							@Override
							public void onLoadingFailed(GlideException e, Object model, Target target,
									boolean isFirstResource, ImageView imageView) {

							}
							
							@Override
							public void onLoadingComplete(Bitmap bitmap, int width, int height) {
								
							}
						});
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Size is reapplied on every call so it follows the latest resetLayoutParams.
			holder.getIvOne().setLayoutParams(mFParamImage);
			
			// The caption is fitted to the image width.
			TextUtils.setTVValue(holder.gettvCaption(), menu.caption, mFParamImage.width);

			return view;
		}
		
		@Override
		public void onLoadingStarted() {
			
		}
		
		@Override
		public void onLoadingFailed(GlideException e, Object model, Target target, boolean isFirstResource,
				ImageView imageView) {
			e.printStackTrace();
			
		}
		
		@Override
		public void onLoadingComplete(Bitmap bitmap, int width, int height) {		
		}
	}

	@Override
	protected boolean doParseMainItems() {
		return true;
	}
	@Override
	protected boolean doParseAppBarItems() {
		return true;
	}

	interface MenuListener{
		void onItemClicked(final String action,final String comp);
	}


	@Override
	public void onItemClicked(String action, String caption, String actionParams,String internalLink, String xmlFile) {
		openComponent(mContext, caption, action, actionParams, internalLink,xmlFile);
	}

	/**
	 * Empty GlideListener callbacks used by the intro images in animateMainView.
	 */
	@Override
	public void onLoadingStarted() {
		
	}

	@Override
	public void onLoadingFailed(GlideException e, Object model, Target target, boolean isFirstResource,
			ImageView imageView) {
		
	}

	@Override
	public void onLoadingComplete(Bitmap bitmap, int width, int height) {
		
	}
}

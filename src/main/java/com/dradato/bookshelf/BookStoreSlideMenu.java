/*
 * Builds a slide-out navigation menu inside a FrameLayout and routes taps on its items to other
 * screens. initBookStoreSlideMenu must run first: it inflates the views, wires the list listener,
 * sizes the menu and fills two item lists, one for signed-in users and one for signed-out users.
 * setContainerLayout then supplies the sliding panel, the content container and the dimming
 * lightBox that the panel listener and the open/close methods depend on. setAdapter picks one of
 * the two lists from the current login state whenever the menu is refreshed. onSlideMenuItemClick
 * turns the tapped item's id into an activity launch, a page refresh or a pane close.
 */
package com.dradato.bookshelf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.slidingpanelayout.widget.SlidingPaneLayout;

import com.dradato.baselibrary.BookShelfTheme;
import com.dradato.baselibrary.PapyrusBaseLibraryActivity;
import com.dradato.baselibrary.PapyrusConst;
import com.dradato.customviews.PTextView;
import com.dradato.mmrbookshelf.R;
import com.dradato.sociallayer.AboutActivity;
import com.dradato.sociallayer.BookShelfSocialNetworkSettings;
import com.dradato.sociallayer.MBlurbUtils;
import com.dradato.utils.DisplayUtils;
import com.dradato.utils.GetAnimation;
import com.dradato.utils.TextUtils;
import com.dradato.utils.Utils;

import java.util.ArrayList;

public class BookStoreSlideMenu extends FrameLayout{

	//Menu Items
	private static final int MENU_HOME_ID 			= 0;
	/**
	 * These ids are matched against SlideMenuItem.getId() in the switch of onSlideMenuItemClick;
	 * only the values themselves matter, not their order.
	 */
	private static final int MENU_SETTINGS_ID 		= 3;
	private static final int MENU_ABOUT_ID 			= 4;
	private static final int MENU_LOGOUT_ID 		= 5;
	private static final int MENU_ALL_TITLES_ID 		= 6;
	private static final int MENU_LIBRARY_ID  		= 7;
	private static final int MENU_MY_SHELF     = 8;
	private static final int MENU_LAST_READ    = 9;
	private static final int MENU_HELP_ID      = 12;

	
	/**
	 * Set in initBookStoreSlideMenu, so getSlideMenuInstance returns the most recently initialized
	 * menu, or null before any initialization.
	 */
	static BookStoreSlideMenu _this;
	private Context mContext;
	private BookStoreActivity storeActivity;
	private LibraryActivity libraryActivity;
	private FrameLayout rlSlideMenu;
	private ImageView ivBackground;
	private RelativeLayout containerView;
	private FrameLayout lightBox;  // a view for reducing the contrast of the background when the slide-menu appears.
	private ListView lvSlideMenu;
	/**
	 * Four fifths of PapyrusConst.SCREEN_WIDTH, e.g. 1080 px gives 864 px; it is how far
	 * openSlideMenu and closeSlideMenu shift the content container, independent of the menu's own
	 * layout width.
	 */
	private int rlSlideMenuWidth;
	private int currentDisplayWidth;
	private ViewGroup.MarginLayoutParams rlContainerParam;
	/**
	 * The menu's layout width, taken from the measured width of one menu-item view and doubled on
	 * tablets.
	 */
	private int slideMenuWidth; 

	private AlphaAnimation fadeOut;
	private AlphaAnimation fadeIn;  
	private TranslateAnimation openSlideMenuAnim;
	private TranslateAnimation slideBookshelfRightAnim;
	private TranslateAnimation closeSlideMenuAnim;
	private TranslateAnimation slideBookshelfLeftAnim;

	/**
	 * Guards openSlideMenu and closeSlideMenu so a repeated call does not replay the animations.
	 */
	boolean isSlideMenuShowing = false;	
	private boolean isSignedIn;   //Flag to decide whether user has signed in or not.
	/**
	 * Login-state snapshot taken when the pane opens; onResume compares it with the current state
	 * to detect a change.
	 */
	public boolean isUserloggedIn=false;	
	/**
	 * Both lists share the same SlideMenuItem objects; only the signed-in list later gets Last
	 * Read and My Shelf inserted at index 3.
	 */
	private ArrayList<SlideMenuItem>arrLoggedInMenus=new ArrayList<SlideMenuItem>();
	private ArrayList<SlideMenuItem>arrLoggedOutMenus=new ArrayList<SlideMenuItem>();

	private CustomSlidingPanel mSlidingLayout;
	private SlideViewListener slideViewListener = null; //An interface variable for name of image of the background.

	//Sliding Pane listener
	private SlidingPaneLayout.PanelSlideListener panelSlideListener = new SlidingPaneLayout.PanelSlideListener(){
		@Override
		public void onPanelSlide(View panel, float slideOffset) {
			// As soon as a drag starts the overlay becomes visible and clickable, so tapping it
			// closes the pane through onClick.
			lightBox.setVisibility(VISIBLE);
			lightBox.setClickable(true);
		}
		@Override
		public void onPanelOpened(View panel) {
			if(slideViewListener != null){
				slideViewListener.onPanelOpened();
				// A new background is requested on open only when no prepared bitmap exists yet.
				if(bmpNextBG == null){
					prepareNextBg(slideViewListener.getImage());
				}
			}

			// The custom panel is allowed to scroll only while open; onPanelClosed turns this back
			// off.
			mSlidingLayout.setCanScroll(true);
			lightBox.setVisibility(VISIBLE);
			lightBox.setClickable(true);
			// Refreshes the snapshot read by onResume.
			isUserloggedIn = MBlurbUtils.mbIsUserLoggedIn(mContext);
		}
		@Override
		public void onPanelClosed(View panel) {
			if(slideViewListener != null){
				// On close, the image names returned by the listener's onPanelClosed are used for
				// the next background.
				prepareNextBg(slideViewListener.onPanelClosed());
			}

			mSlidingLayout.setCanScroll(false);
			lightBox.setVisibility(INVISIBLE);
			lightBox.setClickable(false);
		}

		
	};
	private Bitmap bmpNextBG=null;
	private boolean isImageProcessing=false;
	private boolean isBGSet=false;

	private BookStoreSlideMenuAdapter slideMenuAdapter=null;

	//Listeners
	private OnClickListener onClick = new OnClickListener(){

		// Tapping the dimming overlay closes the pane; the panel listener then hides the overlay
		// and makes it unclickable.
		public void onClick(View v) {
			if(mSlidingLayout != null){
				mSlidingLayout.closePane();
			}
		}
		
	};

	//Menuitems on Slide menu
	private SlideMenuItem menuMyShelf=null;	
	private SlideMenuItem menulastread=null;

	private int prevId = -1;

	private AdapterView.OnItemClickListener onSlideMenuItemClick = new AdapterView.OnItemClickListener()
	{

		public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
		{
			Adapter adapter = adapterView.getAdapter();
			SlideMenuItem item = (SlideMenuItem) adapter.getItem(position);
			int menuId = item.getId();
			int prevId = BookStoreSlideMenu.this.prevId;
			BookStoreSlideMenu.this.prevId = menuId; 
			// Items act only while the pane is open; taps arriving after it has closed are
			// ignored.
			if(mSlidingLayout.isOpen()){
				switch (menuId)
				{

					//--------------------------Mystore-------------------------------//
				case MENU_HOME_ID: 
					// Compares the host activity's canonical class name to find out whether the
					// store is already showing; if so the page is refreshed instead of relaunched.
					if(mContext.getClass().getCanonicalName().equalsIgnoreCase(BookStoreActivity.class.getCanonicalName())){
						if(mSlidingLayout != null){
							mSlidingLayout.closePane();
						}
						//A network check.
						if (storeActivity != null &&
								Utils.checkNetworkAndShowToast(mContext, false) &&
								!storeActivity.anyBooksDownloading())
						{
							// The refresh happens only with network available and no book
							// downloads in progress.
							storeActivity.refreshPage(false, false, true);
						}

					}else if(PapyrusConst.BOOKSHELF_HOMESCREEN == 20){
						if(mContext.getClass().getCanonicalName().equalsIgnoreCase(LibraryActivity.class.getCanonicalName())){
							// LibraryActivity is finished and restarted only when its activityType
							// is ACTIVITY_TYPE_ALL_TITLES. When it is already ACTIVITY_TYPE_LIBRARY,
							// the pane is just closed.
							if(LibraryActivity.activityType == LibraryActivity.ACTIVITY_TYPE_ALL_TITLES){
								((Activity) mContext).finish();
								openLibrary();
							}
							if(LibraryActivity.activityType == LibraryActivity.ACTIVITY_TYPE_LIBRARY){
								if(mSlidingLayout != null){
									mSlidingLayout.closePane();
								}
							}
						}else{
							openLibrary();
						}

					}else{
						((Activity) mContext).finish();
						// Otherwise the current activity is finished and BookStoreActivity is
						// started with the splash-screen flag set.
						Intent newIntent=new Intent(mContext, BookStoreActivity.class);
						//Making sure MyStore is always opened after removing all other activities on top of it.
						newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						newIntent.putExtra(PapyrusConst.SHOW_SPLASH_SCREEN, true);
						mContext.startActivity(newIntent);
						((Activity) mContext).overridePendingTransition(R.animator.next_activity_in_2,
								R.animator.current_activity_out_2);
					}
					break;
					//--------------------------AllTitles-------------------------------//
				case MENU_ALL_TITLES_ID:
					// When offline, All Titles is routed through the LibraryActivity check. When
					// online, it is routed through the same check. Either way,
					// openAllTitlesWithInfiniteScroll starts LibraryActivity in its all-titles mode.
					if(!BookShelfTheme.IS_ONLINE)
					{
						// Already in LibraryActivity in library mode, the activity is finished and
						// restarted in all-titles mode; already in all-titles mode, only the pane
						// closes.
						if(mContext.getClass().getCanonicalName().equalsIgnoreCase(LibraryActivity.class.getCanonicalName())){
							if(LibraryActivity.activityType == LibraryActivity.ACTIVITY_TYPE_LIBRARY){
								((Activity) mContext).finish();
								openAllTitlesWithInfiniteScroll();	
							}
							if(LibraryActivity.activityType == LibraryActivity.ACTIVITY_TYPE_ALL_TITLES){
								if(mSlidingLayout != null){
									mSlidingLayout.closePane();
								}
							}
						}else{
							openAllTitlesWithInfiniteScroll();
						}
						
						

					}
					else{
						if(mContext.getClass().getCanonicalName().equalsIgnoreCase(LibraryActivity.class.getCanonicalName())){
							if(LibraryActivity.activityType == LibraryActivity.ACTIVITY_TYPE_LIBRARY){
								((Activity) mContext).finish();
								openAllTitlesWithInfiniteScroll();	
							}
							if(LibraryActivity.activityType == LibraryActivity.ACTIVITY_TYPE_ALL_TITLES){
								if(mSlidingLayout != null){
									mSlidingLayout.closePane();
								}
							}
						}else{
							openAllTitlesWithInfiniteScroll();
						}

					}
					break;

					//--------------------------LIBRARY-------------------------------//
					case MENU_LIBRARY_ID:
						navigateTOLibrary();
					break;
					
					
				case MENU_SETTINGS_ID:

					// Settings needs network; when offline, the pane only closes.
					boolean isInternetConnected= Utils.checkNetworkAndShowToast(mContext,false);
					if (isInternetConnected)
					{
						//If not signed in then the sign in screen is shown.
						boolean isLoggedIn=MBlurbUtils.mbIsUserLoggedIn(mContext);
						if(isLoggedIn)
						{
							//check if user has signed in with email id, if yes show settings
							//page, if no show sign in screen.
							boolean isUserloggedIn=MBlurbUtils.isLoggedInWithEmail(mContext);
							if(isUserloggedIn)
							{
								Intent intent = new Intent(mContext, BookShelfSocialNetworkSettings.class);
								mContext.startActivity(intent);
							}
							else
							{
								// The bundle tells the login screen to start BookStoreActivity on
								// success and marks the request as coming from the settings item.
								Bundle bundle = new Bundle();
								bundle.putString("startActivityOnSuccess", BookStoreActivity.class.getCanonicalName());
								bundle.putBoolean("FROM_MENU_SETTINGS",true);
								CustomBookShelfUtils.showLoginScreen(mContext, bundle);	
								
							}
						}
						else
						{
							Bundle bundle = new Bundle();
							bundle.putString("startActivityOnSuccess", BookStoreActivity.class.getCanonicalName());
							bundle.putBoolean("FROM_MENU_SETTINGS",true);
							CustomBookShelfUtils.showLoginScreen(mContext, bundle);

						}
					}else
					{
						if(mSlidingLayout != null){
							mSlidingLayout.closePane();
						}
					}

					break;
					//--------------------------ABOUT-----------------------------//
				case MENU_ABOUT_ID: 
					Intent intent = new Intent(mContext, AboutActivity.class);
					mContext.startActivity(intent);
					break;
				case MENU_LOGOUT_ID: 
					intent = new Intent(mContext, LogoutActivity.class);
					mContext.startActivity(intent);
					break;
					
					case MENU_HELP_ID: 
						// Already in SupportActivity, the pane just closes instead of stacking
						// another copy of the screen.
						if(mContext.getClass().getCanonicalName().equalsIgnoreCase(SupportActivity.class.getCanonicalName())){
							if(mSlidingLayout != null){
								mSlidingLayout.closePane();
							}
						}else{
							intent = new Intent(mContext, SupportActivity.class);
							mContext.startActivity(intent);
		
							((Activity) mContext).overridePendingTransition(R.animator.next_activity_in_2,
									R.animator.current_activity_out_2);
						}
					
					break;

					case MENU_MY_SHELF:
						// Same rule as Help: an existing MyShelvesActivity only closes the pane.
						if(mContext.getClass().getCanonicalName().equalsIgnoreCase(MyShelvesActivity.class.getCanonicalName())){
							if(mSlidingLayout != null){
								mSlidingLayout.closePane();
							}
						}else{
							intent = new Intent(mContext, MyShelvesActivity.class);
							mContext.startActivity(intent);
							((Activity) mContext).overridePendingTransition(R.animator.next_activity_in_2,
									R.animator.current_activity_out_2);
						}
					break;
					
					
				case MENU_LAST_READ:

					// The store activity takes precedence over the library activity; if neither
					// was passed to initBookStoreSlideMenu, the tap does nothing.
					if(storeActivity !=null)
					{
						storeActivity.navigateToBook(true);
					}
					else if(libraryActivity!=null)
					{
						libraryActivity.navigateToBook();
					}


					break;	

				}
			}
		}

	};
	
	

	/**
	 * Called after the background task has finished; paints the slide-menu background black.
	 * @param bmpNextCurr - Processed image of the body (currently not used).
	 */
	private void setBackground(Bitmap bmpNextCurr)
	{
		// Ignores its argument and paints the background view black.
		ivBackground.setBackgroundColor(Color.BLACK);
	}

	/**
	 * Called while displaying slide-menu and closing slide-menu
	 * @param imageName - Image names of the body; the first two entries are passed to the background task.
	 */
	private void prepareNextBg(String[]imageName)
	{
		// A null array returns early; otherwise indexes 0 and 1 are read, so the array needs at
		// least two entries or execute throws ArrayIndexOutOfBoundsException.
		if(imageName==null){
			return;
		}
		//Show the already prepared image, if any, in the slide menu
		isBGSet=bmpNextBG!=null;
		if(bmpNextBG!=null && !bmpNextBG.isRecycled())
			ivBackground.setImageBitmap(bmpNextBG) ;
		// A new task starts only while isImageProcessing is false; onPostExecute resets it to
		// false.
		if(!isImageProcessing)
		{
			ProcessNextBGAsynch loadBackground = new ProcessNextBGAsynch();
			loadBackground.execute(imageName[0], imageName[1]);
		}
	}

	/*Prepares the background in an asynchronous task*/
	private class ProcessNextBGAsynch extends AsyncTask<String,Void,Void>
	{

		protected void onPostExecute(Void result)
		{
			// Set the background after the background work has finished.
			super.onPostExecute(result);
			// onPostExecute runs on the UI thread, which is why the image view can be touched
			// here.
			setBackground(bmpNextBG);
			isImageProcessing=false;

		}

		protected Void doInBackground(String... params)
		{
			// Returns null, so the visible result comes only from onPostExecute.
			return null;
		}
	}

	// A constructor
	public BookStoreSlideMenu(Context context, AttributeSet attrs) { 
		// Only calls super; the views and lists are not ready until initBookStoreSlideMenu is
		// called.
		super(context, attrs);


	}

	/**
	 * Order matters: init inflates the views and binds the adapter; initListener needs
	 * lvSlideMenu; setSlideMenuParam needs rlSlideMenu; initMenus fills the lists last and
	 * notifies the adapter created during init.
	 */
	public void initBookStoreSlideMenu(Context context,BookStoreActivity storeActivity,LibraryActivity libraryActivity){
		this.mContext = context;
		this.storeActivity=storeActivity;
		this.libraryActivity=libraryActivity;
		_this = this;
		init();              //Initializing all the views and variables 
		initListener();      //Initializing listeners
		setSlideMenuParam(); //Set Slide Menu parameters
		initMenus();         //Initializing menus
	}

	public static BookStoreSlideMenu getSlideMenuInstance() {
		return _this;
	}


	/*Close Activity*/
	public void closeActivity(){
		Utils.Logv("TEST", "Close Activity ******");
		((Activity) mContext).finish();
	}

	/**
	 * Supplied through setContainerLayout; getImage and onPanelClosed return image names that
	 * prepareNextBg reads at indexes 0 and 1.
	 */
	public static interface SlideViewListener{
		/**
		 * Called when the menu panel has been opened.
		 */
		public void onPanelOpened();

		/**
		 * Called when the menu panel has been closed.
		 * */
		public String[] onPanelClosed();

		/**
		 * Get the string representation of the image that the background has to be.
		 * */

		public String[] getImage();

	}

	/**
	 * Must be called before the pane is used, since the panel listener, openSlideMenu and
	 * closeSlideMenu dereference these views; containerView's layout params must be
	 * MarginLayoutParams or the cast throws ClassCastException.
	 */
	public void setContainerLayout(CustomSlidingPanel mSlidingLayout,RelativeLayout containerView,FrameLayout lightBox,boolean isSignedIn,SlideViewListener slideViewerListener)
	{
		this.containerView = containerView;
		rlContainerParam = (ViewGroup.MarginLayoutParams) containerView.getLayoutParams();
		this.lightBox = lightBox;
		this.isSignedIn = isSignedIn;
		this.mSlidingLayout = mSlidingLayout;
		this.slideViewListener = slideViewerListener;
		mSlidingLayout.setPanelSlideListener(panelSlideListener);
		lightBox.setOnClickListener(onClick);
		if(slideViewerListener != null){
			// Starts preparing a background right away from the listener's current image names.
			prepareNextBg(slideViewerListener.getImage());
		}
	}



	/**
	 * Initializes all the views
	 */
	private void init()
	{
		LayoutInflater mInflater = (LayoutInflater) (mContext).getSystemService( Context.LAYOUT_INFLATER_SERVICE);
		// Inflating with this as the root attaches the layout to this view, which is why
		// findViewById on this finds ivBackground below.
		View slideMenuView = mInflater.inflate(R.layout.book_store_slide_menu, this);

		rlSlideMenu = (FrameLayout) slideMenuView.findViewById(R.id.rlSlideMenu);
		ivBackground = (ImageView)findViewById(R.id.ivSlideMenuBackground);
		lvSlideMenu = (ListView) slideMenuView.findViewById(R.id.lvSlideMenu);
		setAdapter();
	}

	/**
	 * setAdapter and set up the list
	 */
	public void setAdapter()
	{
		ArrayList<SlideMenuItem> arrMenus;
		// When signed in, getlastreadvalue may insert the Last Read item before the list is handed
		// to the adapter.
		boolean isLoggedIn=MBlurbUtils.mbIsUserLoggedIn(mContext);
		if(isLoggedIn)
		{
			getlastreadvalue();
			arrMenus = arrLoggedInMenus;
		} else
			arrMenus = arrLoggedOutMenus;

		// The first call creates the adapter for the chosen list, and is skipped while mContext is
		// null; later calls pass the list to the adapter and then trigger the standard refresh.
		if(slideMenuAdapter==null)
		{
			if(mContext != null){
				slideMenuAdapter = new BookStoreSlideMenuAdapter(mContext, R.layout.book_store_slide_menu_item, arrMenus);
				lvSlideMenu.setAdapter(slideMenuAdapter);
			}
		}else
		{
			slideMenuAdapter.notifyDataSetChanged(arrMenus);
			slideMenuAdapter.notifyDataSetChanged();
		}

	}


	private void getlastreadvalue() {
		// Inserts Last Read only when the host has a last-read book, the item is not already
		// present and the list is not empty; add(3, …) needs at least three items, e.g. after
		// Home, All Titles and Library.
		if(storeActivity !=null && storeActivity.lastreadExist() && !arrLoggedInMenus.contains(menulastread) && !arrLoggedInMenus.isEmpty())
		{
			//Adding menu item Last read.
			menulastread = new SlideMenuItem(MENU_LAST_READ, TextUtils.getStringFromRes(mContext, R.string.bs_slide_menu_item_Last_read),R.drawable.store_menuicon_lastread);
			arrLoggedInMenus.add(3, menulastread);
		}else if(libraryActivity !=null){

			if(libraryActivity.lastreadExist() && !arrLoggedInMenus.contains(menulastread) && !arrLoggedInMenus.isEmpty())
			{
				//Adding menu item Last read.
				menulastread = new SlideMenuItem(MENU_LAST_READ, TextUtils.getStringFromRes(mContext, R.string.bs_slide_menu_item_Last_read),R.drawable.store_menuicon_lastread);
				arrLoggedInMenus.add(3, menulastread);
			}
		}
	}

	/*Initialize Listeners*/
	private void initListener()
	{
		lvSlideMenu.setOnItemClickListener(onSlideMenuItemClick);
	}

	/*Set the parameters of Slide Menu*/
	private void setSlideMenuParam()
	{
		currentDisplayWidth = PapyrusConst.SCREEN_WIDTH;
		// Integer arithmetic truncates, e.g. 1366 * 4 / 5 = 1092.
		rlSlideMenuWidth = (currentDisplayWidth * 4 )/5;
		FrameLayout.LayoutParams layoutParam = (FrameLayout.LayoutParams) rlSlideMenu.getLayoutParams();
		LayoutInflater mInflater = (LayoutInflater) (mContext).getSystemService( Context.LAYOUT_INFLATER_SERVICE);
		View menuItemView = mInflater.inflate(R.layout.book_store_slide_menu_item, null);
		PTextView textView = (PTextView) menuItemView;
		// Raw pixel sizes below 2^30 carry the UNSPECIFIED mode bits of a MeasureSpec, so the item
		// is measured at its natural width.
		textView.measure(PapyrusConst.SCREEN_WIDTH,PapyrusConst.SCREEN_HEIGHT);
		slideMenuWidth = textView.getMeasuredWidth();

		if(DisplayUtils.isTabletDevice(mContext)){
			// A measured width of 300 px becomes 600 px on a tablet.
			slideMenuWidth *= 2;
		}

		layoutParam.width = slideMenuWidth;
		rlSlideMenu.setLayoutParams(layoutParam);
		rlSlideMenu.setVisibility(View.VISIBLE);
	}

	/*Initialize the Menu*/

	private void initMenus()
	{
		SlideMenuItem home = new SlideMenuItem(MENU_HOME_ID, TextUtils.getStringFromRes(mContext, R.string.bs_slide_menu_item_home),R.drawable.store_menuicon_home);
		SlideMenuItem alltitles = new SlideMenuItem(MENU_ALL_TITLES_ID, TextUtils.getStringFromRes(mContext, R.string.bs_slide_menu_item_all_titles),R.drawable.store_menuicon_alltitles);
		SlideMenuItem mylibrary = new SlideMenuItem(MENU_LIBRARY_ID, TextUtils.getStringFromRes(mContext, R.string.bs_slide_menu_item_library),R.drawable.store_menu_myapps);
		SlideMenuItem help= new SlideMenuItem(MENU_HELP_ID, TextUtils.getStringFromRes(mContext, R.string.bs_slide_menu_item_help),R.drawable.store_menu_help);
		
		//Adding menu item Last read.
		if(storeActivity !=null)
		{
			// menulastread is created here only when the store activity reports a last-read book;
			// otherwise it keeps its previous value.
			if(storeActivity.lastreadExist())

				menulastread = new SlideMenuItem(MENU_LAST_READ, TextUtils.getStringFromRes(mContext, R.string.bs_slide_menu_item_Last_read),R.drawable.store_menuicon_lastread);
		}

		SlideMenuItem accountSettings;
		// The same settings id gets either the settings label or the sign-up/sign-in label,
		// depending on email login.
		if(MBlurbUtils.isLoggedInWithEmail(mContext))
		{
			accountSettings = new SlideMenuItem(MENU_SETTINGS_ID, TextUtils.getStringFromRes(mContext, R.string.bs_slide_menu_item_settings),R.drawable.store_menu_settings);
		}
		else
		{
			accountSettings = new SlideMenuItem(MENU_SETTINGS_ID, TextUtils.getStringFromRes(mContext, R.string.bs_slide_menu_item_signupsigin),R.drawable.menuicon_signin);
		}

		//Adding menu item My Shelf.
		menuMyShelf = new SlideMenuItem(MENU_MY_SHELF, TextUtils.getStringFromRes(mContext, R.string.bs_slide_menu_item_My_Shelf),R.drawable.menuicon_myshelf);

		SlideMenuItem about = new SlideMenuItem(MENU_ABOUT_ID, TextUtils.getStringFromRes(mContext, R.string.bs_slide_menu_item_About),R.drawable.store_menu_about);
		SlideMenuItem logout = new SlideMenuItem(MENU_LOGOUT_ID, TextUtils.getStringFromRes(mContext, R.string.bs_slide_menu_item_logout),R.drawable.store_menu_logout);
		// Signed-in order: Home, optional All Titles, optional Library, optional Last Read, Help,
		// Settings, About, Logout.
		arrLoggedInMenus.add(home);
		//Adding AllTitles
		if(BookShelfTheme.SHOW_ALL_TITLES){
			arrLoggedInMenus.add(alltitles);
		}
		//Adding LIBRARY
		if(BookShelfTheme.SHOW_LIBRARY)
		{
			arrLoggedInMenus.add(mylibrary);
		}

		//Adding menu item Last read.
		if(storeActivity != null){
			if(storeActivity.lastreadExist())
				arrLoggedInMenus.add(menulastread);
		}
		
		arrLoggedInMenus.add(help);
		arrLoggedInMenus.add(accountSettings);
		arrLoggedInMenus.add(about);
		arrLoggedInMenus.add(logout);


		// Signed-out order is the same minus Last Read and Logout.
		arrLoggedOutMenus.add(home);
		if(BookShelfTheme.SHOW_ALL_TITLES){
			arrLoggedOutMenus.add(alltitles);
		}
		if(BookShelfTheme.SHOW_LIBRARY){
			arrLoggedOutMenus.add(mylibrary);
		}
		arrLoggedOutMenus.add(help);
		arrLoggedOutMenus.add(accountSettings);
		arrLoggedOutMenus.add(about);

		//Adding menu item My Shelf.
		if(BookShelfTheme.MY_SHELF_EXISTS){
			// addMyShelf changes only the signed-in list and calls setAdapter itself.
			addMyShelf(true);
		}

		if(slideMenuAdapter != null){
			slideMenuAdapter.notifyDataSetChanged();
		}

	}
	
	

	public void addMyShelf(boolean bookShelfExists) {
		// Nothing changes if the shelf item is already present or absent as asked, so repeated
		// calls do not duplicate it.
		if(arrLoggedInMenus.contains(menuMyShelf) != bookShelfExists){
			if(bookShelfExists){
				// My Shelf becomes the fourth item; with three or fewer items it is not added, yet
				// setAdapter still runs below.
				if(arrLoggedInMenus.size()>3){
					arrLoggedInMenus.add(3, menuMyShelf);
				}
			}else{
				arrLoggedInMenus.remove(menuMyShelf);
			}
			setAdapter();
		}
	}

	@Override
	public void invalidate() {
		// Rebuilds the menus, but only once an adapter exists; clearing first keeps initMenus from
		// appending duplicates.
		if(mContext != null && slideMenuAdapter != null){			
			onDestroy();
			slideMenuAdapter.notifyDataSetChanged();
			initMenus();
		}
	}

	/**
	 * Refreshes the menu list if the login state has changed while the panel is open.
	 */
	public void onResume(){
		// True when the snapshot taken on opening differs from the current login state, and only
		// while the pane is open.
		if(isUserloggedIn == !MBlurbUtils.mbIsUserLoggedIn(getContext()) &&
				mSlidingLayout != null &&
				mSlidingLayout.isOpen()){
			setAdapter();
		}
	}

	/**
	 * Clears the menu lists.
	 */
	public void onDestroy(){
		if(arrLoggedInMenus != null){
			arrLoggedInMenus.clear();
		}
		if(arrLoggedOutMenus != null){
			arrLoggedOutMenus.clear();
		}

	}

	public void openSlideMenu()
	{
		// The list is refreshed on every call, even when the menu is already showing.
		setAdapter();

		if(!isSlideMenuShowing)
		{


			isSlideMenuShowing = true;


			rlSlideMenu.setVisibility(View.VISIBLE);
			// The menu moves from one full width of itself to the left into place, over 400 ms.
			openSlideMenuAnim = GetAnimation.getTranslateAnim(-1, 0, 0, 0, 400, Animation.RELATIVE_TO_SELF);
			openSlideMenuAnim.setFillAfter(false);

			// The container moves in absolute pixels from x 0 to rlSlideMenuWidth, with a fixed y.
			slideBookshelfRightAnim = new TranslateAnimation(Animation.ABSOLUTE, 0,Animation.ABSOLUTE, this.rlSlideMenuWidth,Animation.ABSOLUTE, 1.0f,Animation.ABSOLUTE, 1.0f);
			slideBookshelfRightAnim.setDuration(400);
			slideBookshelfRightAnim.setFillAfter(false);

			lightBox.setVisibility(View.VISIBLE);
			fadeIn = GetAnimation.getAlphaAnimation(0.0f, 1.0f, 400);
			fadeIn.setInterpolator(new DecelerateInterpolator());
			lightBox.setAnimation(fadeIn);
			lightBox.startAnimation(fadeIn);
			lightBox.setClickable(true);
			slideBookshelfRightAnim.setAnimationListener(new Animation.AnimationListener() {

				public void onAnimationStart(Animation animation) {

				}

				public void onAnimationRepeat(Animation animation) {

				}

				// After the slide ends, the animation is replaced by a real left margin, so the
				// content stays shifted. Without this it would snap back, since fill-after is off.
				// rlContainerParam is set in setContainerLayout.
				public void onAnimationEnd(Animation animation) {
					rlContainerParam.leftMargin = rlSlideMenuWidth;
					containerView.clearAnimation();
					containerView.setLayoutParams(rlContainerParam);
					containerView.requestLayout();
				}
			});

			containerView.setAnimation(slideBookshelfRightAnim);
			containerView.startAnimation(slideBookshelfRightAnim);
			rlSlideMenu.setAnimation(openSlideMenuAnim);
			rlSlideMenu.startAnimation(openSlideMenuAnim);
		}
	}



	public void closeSlideMenu(boolean isAnimnReq)
	{
		if(isSlideMenuShowing)
		{
			isSlideMenuShowing = false;
			if(isAnimnReq)
			{
				// The margin is reset to 0 before the slide, and the slide starts at
				// rlSlideMenuWidth, so the container is drawn from its open position back to the
				// left.
				rlSlideMenu.setVisibility(View.INVISIBLE);
				fadeOut = GetAnimation.getAlphaAnimation(1.0f,0.0f, 400);
				fadeOut.setInterpolator(new DecelerateInterpolator());

				lightBox.setAnimation(fadeOut);
				lightBox.startAnimation(fadeOut);
				lightBox.setVisibility(View.INVISIBLE);
				lightBox.setClickable(false);

				closeSlideMenuAnim = GetAnimation.getTranslateAnim(0, -1, 0, 0, 400, Animation.RELATIVE_TO_SELF);
				closeSlideMenuAnim.setFillAfter(false);

				rlContainerParam.leftMargin = 0;
				containerView.setLayoutParams(rlContainerParam);
				containerView.requestLayout();

				slideBookshelfLeftAnim = new TranslateAnimation(Animation.ABSOLUTE, this.rlSlideMenuWidth,Animation.ABSOLUTE, 0,Animation.ABSOLUTE, 2.0f,Animation.ABSOLUTE, 2.0f);
				slideBookshelfLeftAnim.setDuration(400);
				slideBookshelfLeftAnim.setFillAfter(false);

				slideBookshelfLeftAnim.setAnimationListener(new Animation.AnimationListener() {
					public void onAnimationStart(Animation animation) {

					}

					public void onAnimationRepeat(Animation animation) {

					}

					public void onAnimationEnd(Animation animation) {
						containerView.clearAnimation();
					}
				});

				containerView.setAnimation(slideBookshelfLeftAnim);
				containerView.startAnimation(slideBookshelfLeftAnim);
				rlSlideMenu.setAnimation(closeSlideMenuAnim);
				rlSlideMenu.startAnimation(closeSlideMenuAnim);

			}else
			{
				// Without animation the menu, overlay and margin are reset at once.
				rlSlideMenu.setVisibility(View.INVISIBLE);
				rlContainerParam.leftMargin = 0;
				containerView.setLayoutParams(rlContainerParam);
				containerView.requestLayout();
				lightBox.setVisibility(View.INVISIBLE);
			}
		}
	}



	private void startExternalBrowser(String url)
	{
		Bundle bundle = new Bundle();
		bundle.putString("browserUrl", "file://" + CustomBookShelfUtils.getBookShelfFileUrl(url));
		PapyrusBaseLibraryActivity.startActivityWithClassName(mContext, "com.dradato.components.commoncomponents.webbrowser.ExternalBrowser", bundle);
	}


	public void navigateTOLibrary(){
		// When a forced login applies for opening the library, the login screen is shown and
		// starts LibraryActivity on success.
		if(CustomBookShelfUtils.doShowFoceLogin(mContext, EnumForceLogin.OPENLIBRARY)){
			final Bundle bundle = new Bundle();
			bundle.putString("startActivityOnSuccess", LibraryActivity.class.getCanonicalName());
			CustomBookShelfUtils.showLoginScreen(mContext, bundle);
		}else{
			// Same restart-or-close rule as Home: all-titles mode is finished and replaced,
			// library mode only closes the pane.
			if(mContext.getClass().getCanonicalName().equalsIgnoreCase(LibraryActivity.class.getCanonicalName())){
				if(LibraryActivity.activityType == LibraryActivity.ACTIVITY_TYPE_ALL_TITLES){
					((Activity) mContext).finish();
					openLibrary();
				}
				if(LibraryActivity.activityType == LibraryActivity.ACTIVITY_TYPE_LIBRARY){
					if(mSlidingLayout != null){
						mSlidingLayout.closePane();
					}
				}
			}else{
				openLibrary();
			}
		}
	}

	private void openLibrary(){
		Intent intent;
		intent = new Intent(mContext, LibraryActivity.class);
		// Library screens are always opened with ACTIVITY_TYPE_LIBRARY and All Titles screens with
		// ACTIVITY_TYPE_ALL_TITLES. The click handlers compare against these same values to decide
		// whether to restart or just close the pane.
		intent.putExtra(LibraryActivity.ACTIVITY_TYPE, LibraryActivity.ACTIVITY_TYPE_LIBRARY);
		mContext.startActivity(intent);
	}

	private void openAllTitlesWithInfiniteScroll(){
		Intent intent = new Intent(mContext, LibraryActivity.class);
		intent.putExtra(LibraryActivity.ACTIVITY_TYPE, LibraryActivity.ACTIVITY_TYPE_ALL_TITLES);
		mContext.startActivity(intent);
	}

	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		// Only delegates to FrameLayout; sizes computed in setSlideMenuParam are not recomputed
		// here.
		super.onConfigurationChanged(newConfig);
	}

}

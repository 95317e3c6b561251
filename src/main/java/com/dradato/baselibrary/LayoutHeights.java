/*
 * Computes pixel sizes for the shared bars, menu rows, list rows and icons once, in the
 * constructor. Each size scales a fixed base value by 1.3 on tablets and by the display density.
 * Font sizes are chosen directly by tablet and resolution flags, and only getters are public
 * afterwards.
 */
package com.dradato.baselibrary;

/**
 * This class is used to assign height to all the common views.
 * Don't make any mistake here, if you make, sure of this, Next layouts
 * will also be affected.
 * 
 */
public class LayoutHeights {

	/**
	 * Base sizes below are scaled by the tablet ratio and the display density before use.
	 */
	private final static int TOPBAR_HEIGHT_SMALL = 44;

	private final static int BOTTOMBAR_HEIGHT_SMALL = 84;

	private final static int MENUCOMPONENT_MENU_HEIGHT_SMALL = 60;

	private final static int HS05_MENU_ICON_HEIGHT_SMALL = 60;

	private final static int HOME_APP_MENU_ICON_HEIGHT_SMALL = 46;

	private final static int NORMAL_LIST_ITEM_HEIGHT_SMALL = 48;

	private int topBarHeight;

	private int contentHeight;

	private int bottomBarHeight;

	private int menuComponentItemHeight;
	
	private int menuFontSize;
	
	private int bookNameFontSize;

	private int normalListItemHeight;
	
	private int appBarMenuIconSize,HS05iconsize;

	public LayoutHeights() {
		setMenuFontSize();
		setBookNameFontSize();
		// Phones keep the base size; tablets enlarge every scaled size by 30 percent.
		float increaseRatio = 1.0f;
		if (PapyrusConst.IS_TABLET) {
			increaseRatio = 1.3f;
		}
		// The product is truncated: phone at density 2.0 gives 44*1.0*2.0 = 88; tablet at density
		// 1.5 gives 44*1.3*1.5 = 85.8, stored as 85.
		setTopBarHeight((int) (TOPBAR_HEIGHT_SMALL * increaseRatio * PapyrusConst.DISPLAY_DENSITY));
		setBottomBarHeight((int) (BOTTOMBAR_HEIGHT_SMALL * increaseRatio * PapyrusConst.DISPLAY_DENSITY));
		setMenuComponentItemHeight((int) (MENUCOMPONENT_MENU_HEIGHT_SMALL
				* increaseRatio * PapyrusConst.DISPLAY_DENSITY));
		setNormalListItemHeight((int) (NORMAL_LIST_ITEM_HEIGHT_SMALL
				* increaseRatio * PapyrusConst.DISPLAY_DENSITY));
		setAppBarIconSize((int) (HOME_APP_MENU_ICON_HEIGHT_SMALL * increaseRatio* PapyrusConst.DISPLAY_DENSITY));
		setHS05IconSize((int) (HS05_MENU_ICON_HEIGHT_SMALL * increaseRatio* PapyrusConst.DISPLAY_DENSITY));
	}

	private void setTopBarHeight(int topBarHeight) {
		this.topBarHeight = topBarHeight;
	}

	private void setContentHeight(int contentHeight) {
		this.contentHeight = contentHeight;
	}

	private void setBottomBarHeight(int bottomBarHeight) {
		this.bottomBarHeight = bottomBarHeight;
	}

	private void setMenuComponentItemHeight(int menuComponentItemHeight) {
		this.menuComponentItemHeight = menuComponentItemHeight;
	}

	private void setNormalListItemHeight(int normalListItemHeight) {
		this.normalListItemHeight = normalListItemHeight;
	}


	private void setMenuFontSize() {
		// Tablets get 18 on extra-high-resolution screens and 25 otherwise; phones always get 15.
		this.menuFontSize = PapyrusConst.IS_TABLET ? (PapyrusConst.IS_EXTRA_HIGH_RESOLUTION ? 18 : 25)
				: 15;
	}

	public int getMenuFontSize() {
		return this.menuFontSize;
	}

	private void setBookNameFontSize() {
		// Unlike the menu font, the book name size ignores the resolution flag.
		if (PapyrusConst.IS_TABLET) {
			this.bookNameFontSize = 25;
		} else {
			this.bookNameFontSize = 17;
		}
	}

	private void setAppBarIconSize(int iconSize) {
		this.appBarMenuIconSize = iconSize;
	}
	
	private void setHS05IconSize(int iconSize) {
		this.HS05iconsize = iconSize;
	}

	public int getTopBarHeight() {
		return topBarHeight;
	}

	public int getContentHeight() {
		return contentHeight;
	}

	public int getBottomBarHeight() {
		return bottomBarHeight;
	}

	public int getMenuComponenentItemHeight() {
		return menuComponentItemHeight;
	}

	public int getBookNameFontSize() {
		return bookNameFontSize;
	}

	public int getNormalListItemHeight() {
		return normalListItemHeight;
	}

	public int getAppBarIconSize() {
		return appBarMenuIconSize;
	}
	
	public int getHS05IconSize() {
		return HS05iconsize;
	}
}

/*
 * Holds the home-screen settings of the current book in one shared instance.
 * setHomeComponentProperties reads them from a settings map, turning text flags into View
 * visibility constants and the header colour into a colour int. It then picks a logo drawable by
 * that colour's brightness. The getters return the values from the last call, and two setters let
 * callers replace the background and header image paths afterwards.
 */
package com.dradato.baselibrary;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;

import com.dradato.utils.ColorUtils;
import com.dradato.utils.Utils;

import java.util.HashMap;

public class HomeComponentProperties {

	private static HomeComponentProperties instance = new HomeComponentProperties();
	private HomeComponentProperties() {
	}

	// App Setting
	private String infoImagePath;
	private String AppbarPath;
	private String headerBG = "";
	private String bgImagePath = "";
	private String buttonTextColor = "";
	private String headerTitle = "";
	private String mainSectionCaptionBGColor = "";
	private String appbarCaptionBGColor;
	/**
	 * Holds View.VISIBLE or View.GONE, never a boolean.
	 */
	private int headertextVisibility;
	private boolean showTitleNameText = false;
	private int headerTextColor;
	private Bitmap bmpHomeScreenBG;
	private Bitmap bmpHeaderBG;
	private int captionVisiblity;
	private int appBarCaptionVisiblity;
	private String firstTimePopup = null;
	private String startUpComponentUrl = null;
	/**
	 * Drawable resource id, chosen from the header text colour's brightness.
	 */
	private int mBlurbBtnBackground;

	public static HomeComponentProperties getInstance() {
		return instance;
	}

	public void setHomeComponentProperties(
			HashMap<String, String> appSettingData) {

		infoImagePath = appSettingData.get("InfoImage");
		headerBG = appSettingData.get("HeaderBackground");
		String headerText = appSettingData.get("ShowHeaderText");
		// A missing key counts as "false", so the header text is GONE unless the value is
		// "visible" or "true" in any case.
		headerText = headerText == null ? "false" : headerText;
		headertextVisibility = headerText.equalsIgnoreCase("visible")
				|| headerText.equalsIgnoreCase("true") ? View.VISIBLE
				: View.GONE;
		headerTitle = appSettingData.get("HeaderText");
		// Boolean.parseBoolean returns false for null, so a missing key hides the title name text.
		showTitleNameText = Boolean.parseBoolean(appSettingData.get("ShowTitleNameText"));
		String headerTextColorString = appSettingData.get("HeaderTextColor");
		// A value that does not start with "#" falls back to white; a value such as "#zz" still
		// reaches Color.parseColor, which throws IllegalArgumentException for text it cannot
		// parse.
		if (headerTextColorString == null
				|| !headerTextColorString.startsWith("#")) {
			headerTextColor = Color.parseColor("#ffffff");
		} else {
			headerTextColor = Color.parseColor(headerTextColorString);
		}

		String captionvisibility = Utils.getKeyValue(appSettingData,
				"CaptionVisibility", "visible");
		// Same rule as the header text, but the fallback here is "visible", so the caption shows
		// unless the map says otherwise.
		captionVisiblity = captionvisibility.equalsIgnoreCase("visible")
				|| captionvisibility.equalsIgnoreCase("true") ? View.VISIBLE
				: View.GONE;
		bgImagePath = appSettingData.get("BgImage");
		AppbarPath = appSettingData.get("AppbarBackground");
		String appBarCaptionvisibility = Utils.getKeyValue(appSettingData,
				"AppBarCaptionVisibility", "visible");
		appBarCaptionVisiblity = appBarCaptionvisibility
				.equalsIgnoreCase("visible")
				|| appBarCaptionvisibility.equalsIgnoreCase("true") ? View.VISIBLE
				: View.GONE;
		mainSectionCaptionBGColor = appSettingData
				.get("MainsectionCaptionBackground");
		appbarCaptionBGColor = appSettingData.get("AppbarCaptionBackground");

		// Setting buttonTextColor
		if (appSettingData.get("ButtonTextColor") == null) {
			buttonTextColor = appSettingData.get("MainSectionButtonTextColor");
		} else {
			buttonTextColor = appSettingData.get("ButtonTextColor");
		}

		// Setting back for blurb button background
		if (ColorUtils.getBrightness(headerTextColor) > 130) {
			mBlurbBtnBackground = R.drawable.app_logo_normal;
		} else {
			mBlurbBtnBackground = R.drawable.app_logo_hover;
		}
		
		// Only overwritten when the key exists, so a map without it keeps the popup value from the
		// previous call.
		if(appSettingData.containsKey("FirstTimePopup")){
			firstTimePopup = appSettingData.get("FirstTimePopup").toString();
		}
		
		
		// Presence is tested on "StartUpComponent" but the value read is "StartUpInternalLink"; if
		// that key is absent, the link is null and no start-up component is opened. A book without
		// the setting keeps no link from the book opened before it.
		if(appSettingData.containsKey("StartUpComponent")){
			startUpComponentUrl = appSettingData.get("StartUpInternalLink");
		} else {
			startUpComponentUrl = null;
		}

	}
	
	
	
	public int getMBbtnbackground() {
		return mBlurbBtnBackground;
	}

	public String getMainSectionCaptionbackground() {
		return mainSectionCaptionBGColor;
	}

	public String getAppBarCaptionBG() {
		return appbarCaptionBGColor;
	}

	public int getHeadertextVisibility() {
		return headertextVisibility;
	}

	public String getAppbarPath() {
		return AppbarPath;
	}

	public String getHeaderImagePath() {
		return headerBG;
	}

	public String getBgImagePath() {
		return bgImagePath;
	}

	public String getButtonTextColor() {
		return buttonTextColor;
	}

	public String getHeaderTitle() {
		return headerTitle;
	}

	public int getHeaderTextColor() {
		return headerTextColor;
	}

	public Bitmap getBmpHomeScreenBG() {
		return bmpHomeScreenBG;
	}

	public int getMainCaptionVisiblity() {
		return captionVisiblity;
	}

	public int getAppBarCaptionVisiblity() {

		return appBarCaptionVisiblity;
	}

	public void setBgImagePath(String bgPath) {
		this.bgImagePath = bgPath;
	}

	public void setHeaderImagePath(String headerPath) {
		this.headerBG = headerPath;
	}

	public boolean getTitleNameTextVisibility() {
		return showTitleNameText;
	}

	public String getFirstTimePopup() {
		return firstTimePopup;
	}	
	
	public String getStartUpComponentUrl() {
		return startUpComponentUrl;
	}	

}

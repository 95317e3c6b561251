/*
 * Holds the app-wide display settings in one eagerly created instance that every caller reaches
 * through getInstane. setGlobalProperties fills the header-shadow flag, the shadow image value and
 * the custom font path from a key/value map, and resetGlobalProperties clears all four fields.
 */
package com.dradato.baselibrary;

import android.graphics.Bitmap;

import com.dradato.utils.FileUtils;
import com.dradato.utils.Utils;

import java.io.File;
import java.util.HashMap;

public class GlobalProperties {

	private String shadowImage;
	private String appFont = null;
	private static GlobalProperties instance = new GlobalProperties();
	private boolean doShowHeaderShadow;
	private Bitmap bmpheaderShadow;

	private GlobalProperties() {

	}

	public static GlobalProperties getInstane() {
		return instance;
	}

	public void resetGlobalProperties() {
		shadowImage = null;
		appFont = null;
		doShowHeaderShadow = false;
		if (bmpheaderShadow != null) {
			bmpheaderShadow = null;
		}
	}

	public void setGlobalProperties(HashMap<String, String> globalProperties) {
		// Boolean.parseBoolean is true only for "true" in any case, so the fallback "False" and
		// any other text leave the shadow off.
		doShowHeaderShadow = Boolean.parseBoolean(Utils.getKeyValue(globalProperties, "HeaderShadow",
				"False"));
		shadowImage = Utils.getKeyValue(globalProperties, "ShadowImage", "#30000000");
		setAppFontPath(Utils.getKeyValue(globalProperties, "CustomFontPath", ""));
	}
	public void setAppFontPath(String appFontPath) {
		// The font path is kept only when it is non-null, non-empty and the resolved file exists;
		// otherwise it is null. An empty string therefore gives null without touching the file
		// system.
		appFont = (appFontPath != null && !appFontPath.equals("") && new File(
				FileUtils.getSDCardPathOf(appFontPath)).exists()) ? FileUtils
				.getSDCardPathOf(appFontPath) : null;
	}

	public String getShadowImagePath() {
		return shadowImage;
	}

	public boolean doShowHeaderShadow() {
		return doShowHeaderShadow;
	}

	public String getCustomFontPath() {
		return appFont;
	}

	public Bitmap getBmpheaderShadow() {
		return bmpheaderShadow;
	}

	public void setBmpheaderShadow(Bitmap bmpheaderShadow) {
		this.bmpheaderShadow = bmpheaderShadow;
	}

	public void setShowHeaderShadow(boolean showHeaderShadow) {
		this.doShowHeaderShadow = showHeaderShadow;
	}

}

/*
 * Holds app-wide mutable static settings for the bookshelf (colours, feature flags, image file
 * names and click actions) that other code reads and writes, and applies the header settings to
 * two image views. SetHeader reads HEADER_BACKGROUND_IMAGE and HEADER_FOREGROUND_IMAGE. A value
 * starting with "#" is parsed as a colour and set as the view's background. Any other value is
 * treated as a file name under PapyrusConst.PAPYRUS_BOOKSHELF_BASE_DIRECTORY and loaded through
 * GlideLib with its cache disabled. The header fields must be assigned before SetHeader runs,
 * since it reads them at call time.
 */
package com.dradato.baselibrary;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.ImageView;

import com.dradato.glide.GlideLib;
import com.dradato.utils.Utils;

import java.io.File;

public class BookShelfTheme {
    /**
     * Maps a stored integer code to a click behaviour; the constructor keeps the code and getValue
     * does the reverse lookup.
     */
    public enum EnumClickAction {
        OPEN_TITLE(1), OPEN_DETAILS(2);

        public int clickAction;

        EnumClickAction(int clickAction){
            this.clickAction = clickAction;
        }

        /**
         * Scans values() in declaration order and returns the first constant with a matching code,
         * so 2 gives OPEN_DETAILS while an unknown code such as 3 gives null, which callers must
         * handle.
         */
        public static EnumClickAction getValue(int _clickAction){
            for(EnumClickAction val:values()){
                if(val.clickAction==_clickAction)
                    return val;
            }

            return null;
        }
    }

    /**
     * Parsed once when the class loads; other code can reassign it at run time.
     */
    public static int BOOKSHELF_THEME_COLOUR = Color.parseColor("#E35656");
    public static String LANGUAGE_CODE = null;
    public static boolean ENABLE_MBLURB = true;
    public static boolean SKIP_TITLE_HOME_SCREEN = false;
    public static boolean ENABLE_NEWSLETTER_SIGNUP = true;
    public static String NEWSLETTER_SIGNUP_TEXT = null;
    public static String USER_COUNTRY = null;
    public static boolean ENABLE_INAPPPURCHASE = false;
    public static int BOOK_IMAGE_GRID_TYPE=0;

    public static String DEFAULT_BOOKSHELF_ID;

    public static String LOGIN_SCREEN_BACKGROUND_iMAGE;
    public static String HEADER_BACKGROUND_IMAGE;
    public static String HEADER_FOREGROUND_IMAGE;
    public static int HEADER_TEXT_COLOR;
    public static boolean AUTO_SHELF_SWITCH;

    public static boolean MY_SHELVES_PARSED = true;
    public static boolean MY_SHELF_EXISTS = false;
    public static boolean ENABLE_SEARCH;
    public static boolean ENABLE_LAST_READ;
    public static boolean IS_CATEGORY_ENABLED;
    public static boolean IS_ONLINE = false;

    public static boolean ENABLE_INTERACTIVE_TITLE;
    public static boolean ENABLE_AUDIO_TITLE;

    public static boolean ENABLE_ENCRYPTION;

    public static int SEARCH_BTN;
    public static int NAV_MENU_BTN;
    public static int BTN_BACK;

    public static String START_UP_TITLE = null;

    public static boolean SHOW_LIBRARY;
    public static boolean SHOW_SIGNUP;

    /**
     * Both click actions start as null until something assigns them, for example from
     * EnumClickAction.getValue.
     */
    public static EnumClickAction TITLE_CLICK_ACTION;
    public static EnumClickAction BANNER_CLICK_ACTION;
    public static boolean SHELVES_LOADED = false;
    public static boolean ENABLE_EBOOK = false;
    public static String EBOOK_SHARE_TEXT = "";
    public static boolean ALL_TITLES_LOADED = false;
    public static boolean SHELF_AUTO_SWITCH = false;

    public static String LIBRARY_ACTIVITY_TYPE;
    public static boolean PRICE_SECTION_VISIBILITY;

    public static String ABOUT_CONTENT_URL;

    public static boolean SHOW_ALL_TITLES = false;
    public static Bitmap BLURR_BITMAP;

    public static String CURRENT_CATEGORY;

    public static String SHOW_BG_IMAGE;
    public static String SHELF_BACKGROUND;
    public static String SAMPLE_MORE_OPTION_TOGGLE = "detail";

    public static int BOOKSHELF_LOGIN_BG_COLOUR;

    /**
     * Either view may be null, and each branch checks for this before touching it. Every exception
     * is swallowed, so a malformed colour string (Color.parseColor throws) or a failed load leaves
     * the view as it was, with no error reported.
     */
    public static void SetHeader(ImageView _imgHdrBgView, final ImageView _imgHdrFgView) {
        try {
            if (HEADER_BACKGROUND_IMAGE != null) {
                if (HEADER_BACKGROUND_IMAGE.startsWith("#") && _imgHdrBgView != null) {
                    _imgHdrBgView.setBackgroundColor(Color.parseColor(HEADER_BACKGROUND_IMAGE));
                }
                else {
                    GlideLib imgLoaderObj;
                    // Writes "#cccccc" under "Color" into the shared bundle from
                    // Utils.getBundleImageExtra() before loading; this write happens even when the
                    // view turns out to be null.
                    Utils.getBundleImageExtra().putString("Color","#cccccc");
                    if (_imgHdrBgView != null) {
                        // The stored value is a name relative to the bookshelf base directory, not
                        // a full path.
                        File headerImg = new File(PapyrusConst.PAPYRUS_BOOKSHELF_BASE_DIRECTORY + File.separator + HEADER_BACKGROUND_IMAGE);
                        imgLoaderObj = new GlideLib(_imgHdrBgView.getContext(), headerImg, 0, null);
                        imgLoaderObj.disableCache(true);
                        imgLoaderObj.loadImageInto(_imgHdrBgView,null);
                    }
                }
            }

            if (HEADER_FOREGROUND_IMAGE != null && _imgHdrFgView != null) {
                if (HEADER_FOREGROUND_IMAGE.startsWith("#"))
                    _imgHdrFgView.setBackgroundColor(Color.parseColor(HEADER_FOREGROUND_IMAGE));
                else {
                    GlideLib imgLoaderObj;
                    Utils.getBundleImageExtra().putString("Color","#cccccc");

                    // prefer a high-resolution variant of the image on dense screens
                    if(PapyrusConst.SCREEN_DENSITY > 300  && HEADER_FOREGROUND_IMAGE.contains(".")){
                        String[] strArr = HEADER_FOREGROUND_IMAGE.split("\\.");
                        if(strArr.length >1) {
                            // The static field itself is overwritten with the variant that exists,
                            // so later reads of HEADER_FOREGROUND_IMAGE see the substituted name.
                            // If neither variant exists, the name is kept as it was.
                            if(new File(PapyrusConst.PAPYRUS_BOOKSHELF_BASE_DIRECTORY + File.separator +strArr[0]+"@2x."+ strArr[1]).exists())
                                HEADER_FOREGROUND_IMAGE = strArr[0] + "@2x." + strArr[1];
                            else if(new File(PapyrusConst.PAPYRUS_BOOKSHELF_BASE_DIRECTORY + File.separator +strArr[0]+"@xhdpi."+ strArr[1]).exists())
                                HEADER_FOREGROUND_IMAGE = strArr[0] + "@xhdpi." + strArr[1];
                        }
                    }

                    File headerImg = new File(PapyrusConst.PAPYRUS_BOOKSHELF_BASE_DIRECTORY + File.separator + HEADER_FOREGROUND_IMAGE);
                    imgLoaderObj = new GlideLib(_imgHdrFgView.getContext(), headerImg, 0, null);
                    imgLoaderObj.disableCache(true);
                    imgLoaderObj.loadImageInto(_imgHdrFgView, null);
                }
            }
        } catch (Exception _e) {

        }
    }
}

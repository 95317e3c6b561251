/*
 * Shared constants and process-wide mutable state for the base library, all reached through static
 * fields with no instances or methods beyond one table builder. Final fields hold fixed keys,
 * action names, request codes and ranges. Non-final fields act as global variables for device
 * flags, screen metrics, the current book and shared objects such as the XML parser, tracker and
 * media player. Many of these start as null, 0, false or "" and keep that value until other code
 * assigns them, so they should be read only after startup has filled them in.
 */
package com.dradato.baselibrary;

import android.content.res.AssetManager;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.text.Html;
import android.text.Spanned;
import android.util.SparseArray;
import android.view.WindowManager;

import com.google.android.gms.analytics.Tracker;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * stores all constants used in the application
 */
public class PapyrusConst {


    /* -------------------------------Directories Const Data------------------------------------- */
    public static String PAPYRUS_BASE_DIRECTORY;
    /**
     * Fixed folder names. The base paths around them are not final and start null, so they must be
     * assigned at runtime before any path is built from them.
     */
    public static final String CONTENT_FOLDER_NAME = "content";
    public static final String TITLE_FOLDER_NAME = "titledetail";
    public static String APP_BASE_PATH;
    public static String CACHE_IMAGE_DIR;
    public static final String STRUCTURE_HTML_FILE_DIR = "generated";
    /**
     * Mutable and true by default; it stays true unless code sets it false.
     */
    public static boolean IS_DEBUG_MODE = true;

    public static String PAPYRUS_BOOKSHELF_BASE_DIRECTORY;

    /**
     * Independent flags that all start false. Nothing here keeps more than one from being true at
     * a time, and the same holds for IS_SMALL_SCREEN, IS_HIGH_RESOLUTION and IS_MEDIUM_RESOLUTION
     * further down.
     */
    public static boolean IS_LOW_RESOLUTION = false;
    public static boolean IS_DEFAULT_RESOLUTION = false;
    public static boolean IS_EXTRA_HIGH_RESOLUTION = false;
    //Static Boolean which tells whether app is running on a tablet or not
    public static boolean IS_TABLET = false;

    public static boolean IS_KINDLE = false;
    public static boolean IS_NOOK = false;


    /**
     * Empty until assigned at runtime.
     */
    public static String SUPPORT_EMAILS = "";


    /* ---------------------------------------Analytics Const Data---------------------------------------- */
    public static final String FLURRY_LOAD_ACTION = "Load";
    public static final String FLURRY_INFO_ACTION = "info";
    public static final String FLURRY_GLOSSARY_ACTION = "glossary";

    /*This Cost is used for maximum number of skuid present in inappbilling
      Code : Kindle
    */
    public static int KINDLE_INAPP_MAX_SKU_COUNT = 100;


    /*-----------------common navigation url ------------*/
    public static String NAVIGATION_URL = "";

    /*---allow rotation----*/
    public static boolean ALLOW_SCREEN_ROTATION = false;//no screen rotation

    private static SparseArray<String> getMapSuffixes() {
        SparseArray<String> suffixes = new SparseArray<>();
        suffixes.put(IMAGE_DEVICE_RANGE_MDPI, "");
        suffixes.put(IMAGE_DEVICE_RANGE_LDPI, "@ldpi");
        suffixes.put(IMAGE_DEVICE_RANGE_HDPI, "@hdpi");
        suffixes.put(IMAGE_DEVICE_RANGE_XHDPI, "@xhdpi");
        suffixes.put(IMAGE_DEVICE_RANGE_XXHDPI, "@xxhdpi");

        return suffixes;
    }

    /**
     * The reference is final but the SparseArray can still be changed by anyone. SparseArray.get
     * returns null for a key outside 0–4.
     */
    public static final SparseArray<String> ARR_IMAGE_SUFFIXES = getMapSuffixes();

    /**
     * Starts as "", the same value as the MDPI entry in the table above, until it is assigned.
     */
    public static String CURR_IMAGE_SUFFIX = "";

    /**
     * These codes 0–4 are the keys of ARR_IMAGE_SUFFIXES. They are not in density order: 0 is MDPI
     * and 1 is LDPI.
     */
    public static final int IMAGE_DEVICE_RANGE_MDPI = 0;
    public static final int IMAGE_DEVICE_RANGE_LDPI = 1;
    public static final int IMAGE_DEVICE_RANGE_HDPI = 2;
    public static final int IMAGE_DEVICE_RANGE_XHDPI = 3;
    public static final int IMAGE_DEVICE_RANGE_XXHDPI = 4;


    /**
     * The window flag that turns on hardware acceleration, 1 << 24 (0x01000000).
     */
    public static final int HARDWARE_ACCELERATED_FLAGS = WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED;


    /**
     * Each constant carries its own number, separate from ordinal(). For example, AUDIO.getValue()
     * is 2 while AUDIO.ordinal() is 1.
     */
    public enum TitleType {
        EBOOK(1), AUDIO(2), APP(3);

        private final int value;

        TitleType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }


    /*----- Status of the Full Version and Sample Version of the  zip files ----*/
    public static final int FULL_VERSION_ZIP_STATUS = 0;
    /**
     * Status codes for the two kinds of zip: 0 is full and 1 is sample.
     */
    public static final int SAMPLE_VERSION_ZIP_STATUS = 1;


    // ###############   START - ANDROID CODES #########################
    public static String ANDROID_BOOK_ID_INDICATOR = "040";
    public static String ANDROID_SAMPLE_BOOK_ID_INDICATOR = "042";
    public static String ANDROID_DEVELOPMENT_BOOK_ID_INDICATOR = "049";

    // #### PUSH NOTIFICATION CODES ####
    public static String PUSH_NOTIF_CHANNEL_ID = "PushNotification";
    public static String MEDIA_GALLERY_CHANNEL_ID = "MediaGallery";
    public static String MISCELLANEOUS_CHANNEL_ID = "Miscellaneous";


    //############### ANDROID CODES END #  ############################


    public static final String SHOW_SPLASH_SCREEN = "showSplashScreen";

    /**
     * Shared mutable flag that any code can set to signal cancellation.
     */
    public static boolean CANCEL_TRACK_DOWNLOAD = false;

    public static final String IS_SHELF_SWITCH = "IS_SHELF_SWITCH";
    /*BookMark Key Name*/
    public static final String IS_BOOKMARKED_KEY = "IsBookmarked";
    public static final String IS_BOOKMARKED_METHOD_NAME = "isBookmarked";
    public static final String HIGHLIGHT_KEY = "Highlight";
    /**
     * Format string with two %s slots, text then share URL, and an empty imageurl. String.format
     * inserts the arguments unencoded; for example, ("hi", "u") yields
     * "...type=share&text=hi&shareurl=u&imageurl=".
     */
    public static final String SHARE_INTERNAL_LINK = "dradato://mblurb/create?" +
            "type=share&text=%s&shareurl=%s&imageurl=";
    /**
     * Direction selector with two values.
     */
    public static enum FetchType {NEXT, PREVIOUS}


    public static final String COMMENT_ID = "commentId";
    public static final String TAG_KEY = "tagKey";
    public static final String INCLUDE_IN_FULL = "IncludeInFull";
    public static final String INCLUDE_IN_SAMPLE = "IncludeInSample";
    public static final String START_DOWNLOAD = "START_DOWNLOAD";
    public static boolean IS_SMALL_SCREEN = false;
    public static boolean IS_HIGH_RESOLUTION = false;
    public static boolean IS_MEDIUM_RESOLUTION = false;
    public static final String ACTIONPARAMETERS = "ActionParameters";
    public static final String INTERNALLINK = "InternalLink";
    public static final String INSTANCE_ID = "instnaceId";
    public static final String INSTANCE_PARENT_ID = "instanceParentId";
    public static final String REDIRECTURL = "REDIRECTURL";
    public static final String IMAGE_ZOOM = "zoom";
    public static final String IMAGE_ZOOM_CLASS = "com.dradato.components.commoncomponents.webbrowser.ImageZoom";
    public static final String FC_ITEM = "FCItem";
    public static final String SC_ITEM = "SCItem";
    public static final String INSTANCE_ID_SPLIT_CHAR_PIPE = "|";



    /*
    shared preference keys
     */
    public static final String SHARED_PREF_KEY = "SharedPreference";
    public static final String SHARED_READER_LOGO_CHANGED_STATUS_KEY = "isLogoChangedStatus";
    public static final String SHARED_ENCRYPTED_STATUS_KEY = "encryptionStatus";
    public static final String XML_FILE_KEY = "XmlFile";

    // External Browser Constants
    public static final String EXTERNAL_BROWSER_CLASS = "com.dradato.components.commoncomponents.webbrowser.ExternalBrowser";
    public static final String EXTERNAL_BROWSER_URL_KEY = "browserUrl";
    public static final String SCHEME_DRADATO = "dradato";


    //general constants
    public static String NAVIGATION_TYPE = "skiptoshelf";

    /**
     * NAVIGATION_TYPE above starts with the same text as SKIP_TO_SHELF. These lowercase strings
     * name the navigation actions.
     */
    public static final String SKIP_TO_SHELF = "skiptoshelf";
    public static final String NAVIGATE_TO_SHELF = "navigatetoshelf";
    public static final String NAVIGATE_TO_TITLES = "navigatetotitles";
    public static final String NAVIGATE_TO_TITLE = "navigatetotitle";
    public static final String NAVIGATE_TO_COMPONENT = "navigatetocomponent";
    public static final String SWITCH_TO_COMPONENT = "switchtocomponent";
    public static final String NAVIGATE_TO_BOOK = "navigatetobook";
    public static final String OPEN_FULL = "openfull";
    public static final String VISIBLE = "visible";
    public static final String TRACK_EVENT = "trackevent";
    public static final String SAMPLE_MORE_OPTIONS = "samplemoreoptions";
    public static final String SAMPLE_MORE_OPTION_SHARE = "share";
    public static final String SAMPLE_MORE_OPTION_DETAIL = "detail";
    public static final String X_PATH = "xpath";
    public static final String ON_CLICK_LINK = "onClick";
    public static final String EXECUTE_IN_COMPONENT = "executeInComponent";
    public static final String EXECUTE_IN_COMPONENT_METHOD_NAME = "executeInComponent";
    public static final String BUNDLE_EXTRAS = "BundleExtra";
    public static final String APP_NAVIGATION_EXTRA_DATA_KEY = "appNavigationExtraDataKey";
    public static final String PROCESS_GLOBAL_FILES = "globalfiles";
    public static final String READ_WRITE = "readwrite";
    public static final String COMPONENT_DATA_KEY = "com.dradato.baselibrary.ComponentData";
    public static final String FILE_SAVE_KEY = "filesavekey";
    public static final String ISBN_COUNTRYCODE = "81";
    public static final String HTML_AUDIO_ID = "currentAudioId";
    /**
     * A single MediaPlayer slot shared by the whole process; it is null until created elsewhere.
     */
    public static MediaPlayer HTML_AUDIO_PLAYER;
    public static final String FF_QUERY_STRING_KEY = "queryString";
    public static final String FF_SELECTOR_ID = "selector";
    public static final String ZIP_PASSWORD = "LLe6$6eP@P";
    /**
     * Package names of share targets. Arrays.asList gives a fixed-size list, so add and remove
     * throw UnsupportedOperationException.
     */
    public static final List<String> SHARE_CONTENT_TO = Arrays.asList("com.facebook.katana",
            "com.facebook.lite",
            "com.facebook.orca",
            "com.twitter.android",
            "com.instagram.android",
            "com.whatsapp");

    public static final String ALL_TITLES = "alltitles";
    public static final String SEARCH = "search";
    public static final String LIBRARY = "library";
    public static final String HOME = "home";
    public static final String SUPPORT = "support";
    public static final String ABOUT = "about";
    //fragment constants
    public static final int DOWNLOADED_BOOKS_TAB = 0;
    public static final int ALL_BOOKS_TAB = 1;
    public static final int SAMPLE_BOOKS_TAB = 2;

    public static String FLURRY_KEY;
    /**
     * The parser, component data and page instance id below are null or 0 until assigned at
     * runtime.
     */
    public static XMLParser APP_XML_PARSER;
    public static int BOOKSHELF_HOMESCREEN = 0;
    public static int FORCE_LOGIN_TYPE;
    public static String BOOKSHELF_RCS_VERSION;
    public static String currentPageInstanceId = null;
    public static ComponentData CURRENT_COMPONENT_DATA;
    /**
     * The reference is final but the array elements can still be replaced.
     */
    public static final String[] HOME_COMPONENT_NAMES = {"HS01", "HS02", "HS03", "HS05"};
    public static String DEVICE_UNITQUE_ID = "";

    public static int DEVICE_API_LEVEL = 0;


    public static String DEVICE_DISPLAY_TYPE;
    public static boolean IS_SEARCH_ACTIVITY = false;
    /**
     * Stays 0 until a time is stored.
     */
    public static long CHECK_INTERNET_TOAST_LAST_SEEN_TIME = 0;
    public static String CURRENT_BOOK_ID = "";
    public static String CURRENT_BOOK_NAME = "";
    public static String CURRENT_BOOK_CHECKSUM = "";
    public static String CURRENT_OPEN_BOOK_CHECKSUM = "";
    public static String CURR_BOOK_XML_LOC = "";
    public static String USERNAMEPASSWORD = "";
    public static String APP_NAME = "";
    //AssetManager instance to read file in asset of reader
    public static AssetManager assetManager;
    /**
     * Null until assigned.
     */
    public static LayoutHeights layoutHeights;
    public static boolean IS_INTERNAL_LINK = false;
    public static boolean IS_ALL_TITLES_LOADING = false;


    public static boolean IS_STATUSBAR_VISIBLE;
    public static boolean IS_FOR_ALL_TITLES = false;

    /**
     * A plain HashMap shared across the process with no synchronisation.
     */
    public static HashMap<String, String> HASH_MAP_EXTRA_EXECUTE = new HashMap<>();
    public static boolean GO_TO_HOME_ACTIVITY = false;
    public static boolean IS_BLACKBERRY;

    /*===================================================AMAZON_DEVICE==================*/
    public static final String AMAZON_DEVICE = "Amazon";

    /**
     * The HTML entity &#187; becomes the single character », wrapped as a Spanned for display.
     */
    public static final Spanned INSTANCE_ID_SPLIT_CHAR = Html.fromHtml("&#187;");
    //HashMap<String, String>
    public static final String BUNDLE_HASHMAP_EXTRA = "hashMapExtra";

    /**
     * The screen and density metrics below stay 0 until measured and stored at runtime.
     */
    public static int CURRENT_TITLE_TYPE;
    public static float DISPLAY_DENSITY;
    public static int SCREEN_HEIGHT;
    public static int SCREEN_WIDTH;
    public static int SCREEN_DENSITY;
    public static int SCREEN_DENSITY_RATIO;
    public static int USER_SHELF_COUNT = 0;
    public static int BOOK_IMG_WIDTH;
    public static int BOOK_IMG_HEIGHT;
    public static String BOOK_SHELF_NAME;
    public static String BOOK_SHELF_ID;
    public static boolean IS_LOAD_MORE = true;


    public static final String BOOK_VERSION = "1.0";
    public static final String BUILD_VERSION = "2.1";
    /**
     * Both drawables stay null until assigned.
     */
    public static Drawable DEFAULT_BOOKICON = null;
    public static Drawable DEFAULT_IMAGE = null;
    public static boolean IS_EPUB_BOOK = false;
    public static final String STRUCTURE_CONTENT_EXTRA_SER = "structureContentExtra";

    public static boolean ENABLE_GOOGLE_ANALYTICS = true;
    public static final String GOOGLE_ANALYTICS_ENABLE_USER_TRACKING = "google_enable_user_tracking";
    public static boolean GOOGLE_SET_USER_TRACKING = false;
    public static String ALL_CATEGORY_TITLE = "Select Category";


    public static String appNavExtradata;
    public static boolean HTML_SONG_SERVICE_RUNNING = false;
    public static boolean HTML_SONG_PAUSED = false;

    /**
     * A boxed Boolean, like USER_ACTIVITY_SHOWN and SET_NEWSLETTER. Unboxing throws
     * NullPointerException if it is ever set to null.
     */
    public static Boolean AUTO_START_DOWNLOAD = false;

    public static final String TITLE_DESCRIPTION = "titledescription";

    public static Uri URL_TO_REDIRECT = null;
    public static Boolean USER_ACTIVITY_SHOWN = false;
    /**
     * Upper bound of 14 characters for a title id.
     */
    public static final int TITLE_ID_MAX_LENGTH = 14;

    public static Boolean SET_NEWSLETTER = false;
    public static final int ACTIVITY_RESULT_USERACTIVITY_SKIP = 0x352;

    /**
     * Fourteen hex colour strings. The array is neither final nor copied, so callers can replace
     * it or its entries.
     */
    public static String[] MBLURB_DEFAULT_COLORS = new String[]{"#ec3838", "#de327f",
            "#ab32de", "#5f32de", "#3267de", "#32abde", "#1bc2b8", "#1bc24e", "#81c21b",
            "#c4b219", "#a45f4a", "#db762b", "#5c769a", "#e67777"};

    /**
     * File action codes 0–5, each distinct.
     */
    public static final int ACTION_FILE_DOWNLOAD = 0;
    public static final int ACTION_FILE_CANCELDOWNLOAD = 1;
    public static final int ACTION_FILE_READ = 2;
    public static final int ACTION_FILE_UNZIPPING = 3;
    public static final int ACTION_FILE_UPDATE = 4;
    public static final int ACTION_FILE_CANCELUPDATE = 5;
    /**
     * Ends at the id parameter, so a package name is appended to form a store page address.
     */
    public static final String APP_STORE_URL = "https://play.google.com/store/apps/details?id=";

    /**
     * Mutable default/max/min triples: width 0–1000 with default 100, weight 0–1000 with default
     * 400, and italic 0–1 with default 0.
     */
    public static int WIDTH_DEFAULT = 100;
    public static int WIDTH_MAX = 1000;
    public static int WIDTH_MIN = 0;
    public static int WEIGHT_DEFAULT = 400;
    public static int WEIGHT_MAX = 1000;
    public static int WEIGHT_MIN = 0;
    public static float ITALIC_DEFAULT = 0;
    public static float ITALIC_MAX = 1;
    public static float ITALIC_MIN = 0f;

    /**
     * Null until the tracker is created and stored.
     */
    public static Tracker GOOGLE_TRACKER;
    public static final String ACTIVITY_TYPE = "activityType";
    public static final String SHELF_NAME = "SHELF_NAME";
    public static final String SHELF_ID = "SHELF_ID";
    public static final String BOOK_TO_DISPLAY = "bookToDisplay";
    public static final String BASE_SOCIAL_PACKAGE_NAME = "com.dradato.sociallayer";
    public static final String COMPONENT_PACKAGE_NAME = "com.dradato.components";
    public static final String BOOKSHELF_PACKAGE_NAME = "com.dradato.bookshelf";


    /**
     * Prefix string for structure-context keys.
     */
    public static final String STRUCTURE_CONTEXT_KEY_PREFIX = "_sc_";
    /**
     * PERMISSION_REQUEST_CODE_STORAGE (101) and REQUEST_PERMISSION_STORAGE (200) are different
     * values, so a permission result must be matched against the code that was actually used.
     */
    public static final int PERMISSION_REQUEST_CODE_STORAGE = 101;
    public static final int REQUEST_PERMISSION_CAMERA = 100;
    public static final int REQUEST_PERMISSION_STORAGE = 200;

}

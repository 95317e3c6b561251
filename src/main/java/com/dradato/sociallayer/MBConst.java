package com.dradato.sociallayer;

/**
 * Session state of the social layer, shared by every screen as mutable static fields: the access
 * token and whose it is, the signed-in user's details, and the comment, like and love counts of the
 * current book.
 */
public class MBConst {

    /**
     * Base address of every {@link SocialLayer} request. DradaToApp sets it at the end of
     * Application.onCreate, so nothing may call the server before that.
     */
    public static String MBLURB_WEBSERVICE_URL;

    /** Token sent with every request; "-1" means that no token has been fetched yet. */
    public static String ACCESS_TOKEN = "-1";

    /** True while ACCESS_TOKEN is the anonymous (stats) token rather than a signed-in user's. */
    public static boolean IS_STATS_ACCESS_TOKEN = true;

    /**
     * Kept in step with USER_ID and MB_USERNAME_PASSWORD by whatever signs the user in or out.
     */
    public static boolean IS_LOGGED_IN = false;

    /** Server id of the signed-in user; "" when nobody is signed in. */
    public static String USER_ID = "";

    /** Credentials of the signed-in user in the form "email:"; "" when nobody is signed in. */
    public static String MB_USERNAME_PASSWORD = "";

    /**
     * Filled from a profile reply by MBComponent.getDocNodeValue; "" until then.
     */
    public static String MB_DISPLAY_NAME = "";

    public static String MB_EMAIL_ID = "";

    /** Login type stored with the login (pref "loginType"); -1 when there is none. */
    public static int CURRENT_LOGIN_TYPE = -1;

    // Counts of the current book and whether the user has taken each action on it
    public static int tot_comments_count = 0;
    /**
     * MBComponentDialog.postUserAction overwrites these on success, and MBHomeScreen shows them on
     * its tabs.
     */
    public static int tot_like_count = 0;
    public static int tot_love_count = 0;

    /**
     * These choose the like/unlike and love/unlove labels of MBHomeScreen's action button.
     */
    public static boolean IS_COMMENT_USER_ACTIVE = false;
    public static boolean IS_LIKE_USER_ACTIVE = false;
    public static boolean IS_LOVE_USER_ACTIVE = false;
}

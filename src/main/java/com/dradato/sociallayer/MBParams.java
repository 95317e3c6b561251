package com.dradato.sociallayer;

import android.webkit.WebView;

import java.util.HashMap;

/**
 * Parameters of an mBlurb (social) link: the link's query, the WebView it came from and its action,
 * handed to {@link MBComponent}. Also holds, in one place, the paths and request parameter names of
 * the server calls that {@link SocialLayer} makes.
 */
public class MBParams {

    // Paths, relative to MBConst.MBLURB_WEBSERVICE_URL
    static final String PATH_DEFAULT_TOKEN = "token/default";
    /**
     * SocialLayer joins these paths to MBConst.MBLURB_WEBSERVICE_URL by plain concatenation, so
     * any separator between the two has to come from the base URL.
     */
    static final String PATH_SIGN_IN = "account/signin";
    static final String PATH_LOGIN = "account/login";
    static final String PATH_ACCESS_TOKEN = "account/accesstoken";
    static final String PATH_FORGOT_PASSWORD = "account/forgotpassword";
    static final String PATH_USER_PROFILE = "account/profile";
    static final String PATH_PROFILE_BY_EMAIL = "account/profilebyemail";
    static final String PATH_DISPLAY_NAME = "account/displayname";
    static final String PATH_DELETE_ACCOUNT = "account/delete";
    static final String PATH_NEWSLETTER = "account/newsletter";
    static final String PATH_PUSH_REGISTER = "push/register";
    static final String PATH_LIBRARY_TITLES = "library/titles";
    static final String PATH_SAVE_TITLE = "library/save";
    static final String PATH_RECENT_ACTIVITY = "library/recent";
    static final String PATH_TITLE_DETAILS = "titles/details";
    static final String PATH_DOWNLOAD_URL = "titles/download";
    static final String PATH_SEARCH_TITLES = "titles/search";
    static final String PATH_SHELF_SETTINGS = "shelf/settings";
    static final String PATH_STORE = "store";
    static final String PATH_ALL_COUNTS = "social/counts";
    static final String PATH_COUNT = "social/count";
    static final String PATH_POST_COMMENT = "social/comment";
    static final String PATH_USER_ACTION = "social/useraction";
    static final String PATH_ACTIVITY_LIST = "social/list";
    static final String PATH_SUPPORT = "support/post";
    static final String PATH_SIGNED_AUDIO_URL = "media/signedurl";

    // Request parameter names
    static final String ACCESS_TOKEN = "AccessToken";
    /**
     * These names go out exactly as written, as query or form field names. encode() escapes them
     * but keeps their case, so a changed spelling is a different parameter to the server.
     */
    static final String REQUEST_TOKEN = "RequestToken";
    static final String APP_KEY = "AppKey";
    static final String APP_ID = "AppId";
    static final String DEVICE_ID = "DeviceId";
    static final String PLATFORM = "Platform";
    static final String SHELF_ID = "ShelfId";
    static final String USER_NAME = "UserName";
    static final String PASSWORD = "Password";
    static final String EMAIL = "Email";
    static final String DISPLAY_NAME = "DisplayName";
    static final String PUSH_TOKEN = "PushToken";
    static final String TITLE_ID = "TitleId";
    static final String TITLE_NAME = "TitleName";
    static final String IS_SAMPLE = "IsSample";
    static final String PRE_DOWNLOAD_STATUS = "PreDownloadStatus";
    static final String PAGE_NO = "PageNo";
    static final String QUERY = "Query";
    static final String LAST_TIMESTAMP = "LastTimestamp";
    static final String BOOK_ID = "BookId";
    static final String IS_CSRF = "IsCSRF";
    /**
     * COUNT_TYPE carries one of the TYPE_ values below. It is also the actionType of
     * postUserAction and getUserActionList.
     */
    static final String COUNT_TYPE = "Type";
    static final String INSTANCE_ID = "InstanceId";
    static final String INSTANCE_PARENT_ID = "InstanceParentId";
    static final String CONTEXT_NAME = "ContextName";
    static final String COMMENT_ID = "CommentId";
    static final String COMMENT_TEXT = "Text";
    static final String URL = "Url";
    /** Key of the support form's attachment in postSupportForm's map: a file path, sent as a file. */
    static final String SUPPORT_FILE = "file";

    // Values of COUNT_TYPE
    static final String TYPE_COMMENT = "comment";
    static final String TYPE_LIKE = "like";
    static final String TYPE_LOVE = "love";

    /**
     * Both are in milliseconds, as setConnectTimeout and setReadTimeout take them. That is 15 s to
     * connect and 30 s for each read of the reply.
     */
    static final int CONNECT_TIMEOUT = 15000;
    static final int READ_TIMEOUT = 30000;

    /**
     * The map is kept by reference, so later changes the caller makes to it show here.
     */
    final HashMap<String, Object> query;
    final WebView webView;
    final String action;

    /**
     * Private, so getInstance is the only way to build one.
     */
    private MBParams(HashMap<String, Object> query, WebView webView, String action) {
        this.query = query;
        this.webView = webView;
        this.action = action;
    }

    /**
     * @param query  the link's query parameters
     * @param webView the WebView that followed the link, may be null
     * @param action the link's action (its path)
     */
    public static MBParams getInstance(HashMap<String, Object> query, WebView webView, String action) {
        // A new object on every call; nothing is cached or shared.
        return new MBParams(query, webView, action);
    }
}

package com.dradato.sociallayer;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Client of the app's server. Every call is an HTTPS request to {@link MBConst#MBLURB_WEBSERVICE_URL}
 * plus a path from {@link MBParams}: reads are GETs with a query string, writes are form POSTs (the
 * support form is a multipart POST with its file). The reply is read whole and handed back as a
 * stream; an error reply (HTTP 4xx/5xx) is handed back too, since its XML carries StatusCode, Status
 * and Message. null means that no reply came.
 * The calls block, so they must run off the main thread.
 */
public class SocialLayer {

    /**
     * Receives the outcome of {@link #postComment}.
     */
    public interface SocialLayerListener {
        void onCommentPosted(boolean status);
    }

    /**
     * Stays null with the no-argument constructor; postComment then drops its result.
     */
    private SocialLayerListener listener;

    public SocialLayer() {
    }

    public SocialLayer(SocialLayerListener listener) {
        this.listener = listener;
    }

    /**
     * Gets the anonymous (stats) token used before anyone signs in. Reply node: Token.
     */
    public static InputStream getDefaultAccessToken() {
        // With no parameters the query is empty, so the request URL ends in a bare "?".
        return get(MBParams.PATH_DEFAULT_TOKEN, params());
    }

    /**
     * Signs in with email and password. Reply nodes: Token (a request token, "" on failure),
     * StatusCode, Status, Message.
     */
    public static InputStream bookshelfSignIn(String deviceId, String platform, String bookshelfId, String userName,
                                              String password) {
        // A POST, so the password travels in the request body rather than in the URL.
        return post(MBParams.PATH_SIGN_IN, params(MBParams.DEVICE_ID, deviceId, MBParams.PLATFORM, platform,
                MBParams.SHELF_ID, bookshelfId, MBParams.USER_NAME, userName, MBParams.PASSWORD, password));
    }

    /**
     * Signs in again with stored credentials. Reply nodes as {@link #bookshelfSignIn}.
     */
    public InputStream loginUser(String userName, String password, String deviceId) {
        return post(MBParams.PATH_LOGIN, params(MBParams.USER_NAME, userName, MBParams.PASSWORD, password,
                MBParams.DEVICE_ID, deviceId));
    }

    /**
     * Exchanges a request token for an access token. Reply nodes: Token, UserId.
     */
    public InputStream getAccessToken(String requestToken, String appKey, String userName, String bookshelfId,
                                      Context context) {
        // context supplies only the package name, sent as AppId; it must not be null.
        return post(MBParams.PATH_ACCESS_TOKEN, params(MBParams.REQUEST_TOKEN, requestToken, MBParams.APP_KEY, appKey,
                MBParams.USER_NAME, userName, MBParams.SHELF_ID, bookshelfId, MBParams.APP_ID,
                context.getPackageName()));
    }

    /**
     * Signs the email up for the newsletter; an empty email means the signed-in user's.
     */
    public void setNewsLetterSignUp(String email, String accessToken) {
        // The reply is not needed, so it is closed at once; close() also accepts a null reply.
        close(post(MBParams.PATH_NEWSLETTER, params(MBParams.EMAIL, email, MBParams.ACCESS_TOKEN, accessToken)));
    }

    /**
     * Reply nodes: StatusCode, Status, Value, Message.
     */
    public static InputStream getForgotPassword(String email) {
        return post(MBParams.PATH_FORGOT_PASSWORD, params(MBParams.EMAIL, email));
    }

    /**
     * Profile of the token's user. Reply nodes: DisplayName, UserName (the email).
     */
    public static InputStream getUserProfileDetails(String accessToken) {
        return get(MBParams.PATH_USER_PROFILE, params(MBParams.ACCESS_TOKEN, accessToken));
    }

    /**
     * Profile of the user with this email. Reply nodes as {@link #getUserProfileDetails}.
     */
    public static InputStream getProfileDetails(String email) {
        return get(MBParams.PATH_PROFILE_BY_EMAIL, params(MBParams.EMAIL, email));
    }

    /**
     * Reply nodes: StatusCode, Status, Message.
     */
    public static InputStream updateDisplayName(String displayName, String accessToken) {
        return post(MBParams.PATH_DISPLAY_NAME, params(MBParams.DISPLAY_NAME, displayName,
                MBParams.ACCESS_TOKEN, accessToken));
    }

    /**
     * Deletes the account of the token's user, whose email and password must match.
     * Reply nodes: StatusCode ("1" on success), Status ("success"), Message.
     */
    public static InputStream deleteFromApp(String accessToken, String userName, String password) {
        return post(MBParams.PATH_DELETE_ACCOUNT, params(MBParams.ACCESS_TOKEN, accessToken,
                MBParams.USER_NAME, userName, MBParams.PASSWORD, password));
    }

    /**
     * Registers the push token for this device. Returns the reply XML (nodes StatusCode, Status,
     * Value, Message), or null when no reply came.
     */
    public static String registerPushNotification(String pushToken, String accessToken) {
        // The platform is always "Android" here, whatever the caller runs on.
        InputStream reply = post(MBParams.PATH_PUSH_REGISTER, params(MBParams.PUSH_TOKEN, pushToken,
                MBParams.PLATFORM, "Android", MBParams.ACCESS_TOKEN, accessToken));
        if (reply == null)
            return null;
        try {
            // readFully closes the reply. The bytes are decoded as UTF-8.
            return new String(readFully(reply), "UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * One page (from 1) of the titles in the user's library, as titles XML.
     */
    public static InputStream getLibraryData(String shelfId, String accessToken, int pageNo) {
        return get(MBParams.PATH_LIBRARY_TITLES, params(MBParams.SHELF_ID, shelfId, MBParams.ACCESS_TOKEN, accessToken,
                MBParams.PAGE_NO, String.valueOf(pageNo)));
    }

    /**
     * One page (from 1) of the store's titles that match the query, as titles XML with TotalCount.
     */
    public static InputStream searchTitles(String query, String accessToken, int pageNo) {
        return get(MBParams.PATH_SEARCH_TITLES, params(MBParams.QUERY, query, MBParams.ACCESS_TOKEN, accessToken,
                MBParams.PAGE_NO, String.valueOf(pageNo)));
    }

    /**
     * Saves an installed title (or its sample) to the user's library.
     */
    public static InputStream saveTitle(String titleId, String accessToken, int preDownloadStatus, String titleName,
                                        boolean isSample) {
        // The booleans go out as "true" or "false", and the int as decimal text, e.g. 2 as "2".
        return post(MBParams.PATH_SAVE_TITLE, params(MBParams.TITLE_ID, titleId, MBParams.ACCESS_TOKEN, accessToken,
                MBParams.PRE_DOWNLOAD_STATUS, String.valueOf(preDownloadStatus), MBParams.TITLE_NAME, titleName,
                MBParams.IS_SAMPLE, String.valueOf(isSample)));
    }

    /**
     * The user's library changes since lastTimeStamp ("" for all): titles, server time stamp and
     * store count.
     */
    public static InputStream getUserRecentActivity(String accessToken, String lastTimeStamp) {
        return get(MBParams.PATH_RECENT_ACTIVITY, params(MBParams.ACCESS_TOKEN, accessToken,
                MBParams.LAST_TIMESTAMP, lastTimeStamp));
    }

    /**
     * Details, counts and rating of one title, as XML.
     */
    public static InputStream getTitleDetails(String titleId, String accessToken) {
        return get(MBParams.PATH_TITLE_DETAILS, params(MBParams.TITLE_ID, titleId, MBParams.ACCESS_TOKEN, accessToken));
    }

    /**
     * Reply nodes: StatusCode, Status, Message, TitleZipfile (the zip's URL, "" when refused).
     */
    public static InputStream getDownloadUrl(String titleId, String accessToken, boolean isSample) {
        return get(MBParams.PATH_DOWNLOAD_URL, params(MBParams.TITLE_ID, titleId, MBParams.ACCESS_TOKEN, accessToken,
                MBParams.IS_SAMPLE, String.valueOf(isSample)));
    }

    /**
     * The shelf's store: its Banners, its Groups of Titles and its FilterTags, as store XML.
     */
    public static InputStream getStoreData(String shelfId, String accessToken) {
        return get(MBParams.PATH_STORE, params(MBParams.SHELF_ID, shelfId, MBParams.ACCESS_TOKEN, accessToken));
    }

    /**
     * The shelf's settings as &lt;property name value/&gt; elements.
     */
    public static InputStream getShelfSettings(String shelfId, String accessToken) {
        return get(MBParams.PATH_SHELF_SETTINGS, params(MBParams.SHELF_ID, shelfId, MBParams.ACCESS_TOKEN, accessToken));
    }

    /**
     * Comment, like and love counts of a book with the user's action on each: repeated Name, Count
     * and UserAction nodes.
     */
    public InputStream getAllCommentCount(String userEmail, String accessToken, boolean isCSRF, String bookId) {
        return get(MBParams.PATH_ALL_COUNTS, params(MBParams.USER_NAME, userEmail, MBParams.ACCESS_TOKEN, accessToken,
                MBParams.IS_CSRF, String.valueOf(isCSRF), MBParams.BOOK_ID, bookId));
    }

    /**
     * Reply nodes: Count, UserAction.
     */
    public InputStream getTotalComments(String userName, String accessToken, String bookId) {
        return getCount(MBParams.TYPE_COMMENT, userName, accessToken, bookId);
    }

    /**
     * Reply nodes: Count, UserAction.
     */
    public InputStream getTotalLikeCount(String userName, String accessToken, String bookId) {
        return getCount(MBParams.TYPE_LIKE, userName, accessToken, bookId);
    }

    /**
     * Reply nodes: Count, UserAction.
     */
    public InputStream getTotalLoveCount(String userName, String accessToken, String bookId) {
        return getCount(MBParams.TYPE_LOVE, userName, accessToken, bookId);
    }

    /**
     * Shared by the three count calls; only the type value differs between them.
     */
    private static InputStream getCount(String type, String userName, String accessToken, String bookId) {
        return get(MBParams.PATH_COUNT, params(MBParams.COUNT_TYPE, type, MBParams.USER_NAME, userName,
                MBParams.ACCESS_TOKEN, accessToken, MBParams.BOOK_ID, bookId));
    }

    /**
     * Posts a comment (a reply when instanceParentId is given, an edit when commentId is given) and
     * tells the listener whether the server accepted it.
     */
    public void postComment(String instanceId, String text, String accessToken, String contextName, String bookId,
                            String instanceParentId, String commentId) {
        // A null instanceParentId or commentId becomes "" in params(), so both fields are always
        // sent, empty when unused.
        InputStream reply = post(MBParams.PATH_POST_COMMENT, params(MBParams.INSTANCE_ID, instanceId,
                MBParams.COMMENT_TEXT, text, MBParams.ACCESS_TOKEN, accessToken, MBParams.CONTEXT_NAME, contextName,
                MBParams.BOOK_ID, bookId, MBParams.INSTANCE_PARENT_ID, instanceParentId,
                MBParams.COMMENT_ID, commentId));
        // getNodeValue gives "" for no reply or an unparsable one, so both count as not posted.
        // The match ignores case. The listener is called on the calling thread.
        boolean posted = "success".equalsIgnoreCase(getNodeValue(reply, "Status"));
        if (listener != null)
            listener.onCommentPosted(posted);
    }

    /**
     * Turns the user's like or love (actionType like or love) of a book on or off. Reply nodes:
     * StatusCode, Status, Message and one Name, Count, UserAction.
     */
    public InputStream postUserAction(String actionType, String accessToken, String bookId) {
        return post(MBParams.PATH_USER_ACTION, params(MBParams.COUNT_TYPE, actionType, MBParams.ACCESS_TOKEN,
                accessToken, MBParams.BOOK_ID, bookId));
    }

    /**
     * Who liked or loved a book (actionType like or love: User nodes with UserId and DisplayName),
     * or its comments (actionType comment: Comment nodes with CommentId, CommentText, DisplayName,
     * CreatedDate, ContextKey, ContextName, InstanceParentId, IsAuthor and their Replies).
     */
    public InputStream getUserActionList(String actionType, String accessToken, String bookId) {
        return get(MBParams.PATH_ACTIVITY_LIST, params(MBParams.COUNT_TYPE, actionType, MBParams.ACCESS_TOKEN,
                accessToken, MBParams.BOOK_ID, bookId));
    }

    /**
     * Sends the support form: each entry of params as a form field, except "file", whose value is
     * the path of a file sent as an attachment. Reply nodes: StatusCode, Status, Message.
     */
    public static InputStream postSupportForm(HashMap<String, String> params, String accessToken) {
        // The boundary must not occur in any field value or in the file's content, or the server
        // would split the body there.
        String boundary = "SocialLayer" + System.currentTimeMillis();
        // The whole body, file included, is built in memory before sending, so the file's size
        // bounds memory use.
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try {
            // The access token always goes first, ahead of the map's entries, whose order follows
            // the HashMap.
            writeFormPart(body, boundary, MBParams.ACCESS_TOKEN, accessToken);
            for (Map.Entry<String, String> entry : params.entrySet()) {
                // Only the exact key "file" is treated as an attachment; its value is read as a
                // path on the device.
                if (entry.getKey().equals(MBParams.SUPPORT_FILE)) {
                    File file = new File(entry.getValue());
                    body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + entry.getKey()
                            + "\"; filename=\"" + file.getName() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n")
                            .getBytes("UTF-8"));
                    // readFully closes the file stream, also when reading fails.
                    body.write(readFully(new FileInputStream(file)));
                    body.write("\r\n".getBytes("UTF-8"));
                } else {
                    writeFormPart(body, boundary, entry.getKey(), entry.getValue());
                }
            }
            // The closing delimiter is the boundary with two trailing dashes; it must come after
            // the last part.
            body.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
        } catch (IOException e) {
            e.printStackTrace();
            // A missing or unreadable file fails the whole call: nothing is sent and null is
            // returned.
            return null;
        }
        // The content type must name the same boundary the parts were written with.
        return request(MBParams.PATH_SUPPORT, "multipart/form-data; boundary=" + boundary, body.toByteArray());
    }

    /**
     * Signs an audio download URL. Reply (JSON): {"success": true|false, "signed_url": "..."}.
     */
    public static InputStream getNewAudioUrl(String oldUrl) {
        return get(MBParams.PATH_SIGNED_AUDIO_URL, params(MBParams.URL, oldUrl));
    }

    /**
     * Pairs of name and value, in order; a null value is sent as "".
     */
    private static LinkedHashMap<String, String> params(String... namesAndValues) {
        // LinkedHashMap keeps insertion order, so fields are sent in the order listed. A repeated
        // name keeps its first position but takes the last value.
        LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();
        // Stops at the last full pair: a trailing name without a value is dropped.
        for (int i = 0; i + 1 < namesAndValues.length; i += 2)
            map.put(namesAndValues[i], namesAndValues[i + 1] == null ? "" : namesAndValues[i + 1]);
        return map;
    }

    private static InputStream get(String path, Map<String, String> params) {
        try {
            // The parameters go in the URL, e.g. "titles/details?TitleId=7&AccessToken=x".
            return request(path + "?" + encode(params), null, null);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
    }

    private static InputStream post(String path, Map<String, String> params) {
        try {
            // The declared charset matches the UTF-8 bytes written for the body.
            return request(path, "application/x-www-form-urlencoded; charset=UTF-8", encode(params).getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
    }

    private static String encode(Map<String, String> params) throws UnsupportedEncodingException {
        StringBuilder encoded = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            // "&" goes only between pairs, never before the first or after the last.
            if (encoded.length() > 0)
                encoded.append('&');
            // Form encoding: "a b&c" becomes "a+b%26c". This suits both a query string and a form
            // body.
            encoded.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }
        return encoded.toString();
    }

    private static void writeFormPart(ByteArrayOutputStream body, String boundary, String name, String value)
            throws IOException {
        // A null value is written as an empty part, so the field is still sent.
        body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + name
                + "\"\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\n" + (value == null ? "" : value) + "\r\n")
                .getBytes("UTF-8"));
    }

    /**
     * Sends one request: a GET when body is null, else a POST of body with the given content type.
     */
    private static InputStream request(String pathAndQuery, String contentType, byte[] body) {
        HttpsURLConnection connection = null;
        try {
            // The cast holds only for an https base URL. Another scheme throws ClassCastException,
            // which the IOException handler does not catch.
            URL url = new URL(MBConst.MBLURB_WEBSERVICE_URL + pathAndQuery);
            connection = (HttpsURLConnection) url.openConnection();
            connection.setConnectTimeout(MBParams.CONNECT_TIMEOUT);
            connection.setReadTimeout(MBParams.READ_TIMEOUT);
            // No cached replies: every call reaches the server.
            connection.setUseCaches(false);
            if (body != null) {
                connection.setRequestMethod("POST");
                // setDoOutput must come before getOutputStream, or no body can be written.
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", contentType);
                OutputStream out = connection.getOutputStream();
                out.write(body);
                // The body is fully written and closed before getResponseCode sends the request
                // and waits for the reply.
                out.close();
            }
            // Error replies carry their StatusCode/Status/Message in the body, which callers read.
            InputStream in = connection.getResponseCode() >= 400 ? connection.getErrorStream()
                    : connection.getInputStream();
            // getErrorStream can give null when an error reply has no body; the caller then sees
            // null, as for no reply.
            if (in == null)
                return null;
            // The reply is read whole before the finally block disconnects, so the returned stream
            // stays readable afterwards.
            return new ByteArrayInputStream(readFully(in));
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            // Runs on every path, including failures, so no connection is left open.
            if (connection != null)
                connection.disconnect();
        }
    }

    private static byte[] readFully(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1)
                out.write(buffer, 0, count);
            return out.toByteArray();
        } finally {
            // The input is always closed, also when a read fails; callers must not use it
            // afterwards.
            in.close();
        }
    }

    private static void close(InputStream in) {
        if (in != null) {
            try {
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Text of the first element with this name in the reply, or "" when there is none.
     */
    private static String getNodeValue(InputStream reply, String name) {
        if (reply == null)
            return "";
        try {
            // getElementsByTagName searches the whole tree, so the first matching element in
            // document order wins.
            Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(reply);
            NodeList nodes = document.getElementsByTagName(name);
            // getTextContent joins all text below the element, including that of nested elements.
            return nodes.getLength() > 0 ? nodes.item(0).getTextContent() : "";
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        } finally {
            // The reply is closed on every path, parsed or not.
            close(reply);
        }
    }
}

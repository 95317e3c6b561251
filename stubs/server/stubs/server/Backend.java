/*
 * Part of the server stand-in (see StubServer): it stands in for the app's own backend at
 * api.reader-app.example. Keeps the state (accounts, tokens, libraries, comments, likes, push
 * tokens, support posts) and computes every reply from it and the request.
 */
package stubs.server;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import stubs.server.StubServer.Reply;
import stubs.server.StubServer.Request;

/** The server's state and its calls. Every call runs under the lock of this object. */
final class Backend {

    static final int COVER_WIDTH = 200;
    static final int COVER_HEIGHT = 300;
    static final int PAGE_SIZE = Integer.getInteger("stubs.pageSize", 20);
    private static final long REQUEST_TOKEN_LIFETIME = 5 * 60 * 1000L;
    private static final long SIGNED_URL_LIFETIME = 60 * 60 * 1000L;
    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    private static final Pattern COVER = Pattern.compile("covers/(?:cdn/)?([^_./]+)(?:_(\\d+)X(\\d+)FW)?(?:\\.?png)?");
    private static final Pattern DIMENSION = Pattern.compile("(\\d+)X(\\d+)");
    private static final String INVALID_TOKEN = "The access token is not valid. Please sign in again.";

    private final Catalog catalog;
    private final SecureRandom random = new SecureRandom();
    private final byte[] signingKey = new byte[32];

    private final Map<String, User> usersByEmail = new HashMap<>();
    private final Map<String, User> usersById = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, RequestToken> requestTokens = new HashMap<>();
    /** Each account's saved titles, by account key (see {@link Session#account()}). */
    private final Map<String, List<LibraryEntry>> libraries = new HashMap<>();
    private final Map<String, List<Comment>> comments = new HashMap<>();
    private final Map<String, Set<String>> likes = new HashMap<>();
    private final Map<String, Set<String>> loves = new HashMap<>();
    private final Map<String, Map<String, Integer>> ratings = new HashMap<>();
    /** Registered push tokens, each with the account it was registered for ("" for none). */
    private final Map<String, String> pushTokens = new LinkedHashMap<>();
    private final List<SupportPost> supportPosts = new ArrayList<>();
    private final List<PasswordReset> passwordResets = new ArrayList<>();
    private final Set<String> newsletter = new LinkedHashSet<>();
    private int lastCommentNumber;

    static final class User {
        String id, email, password, displayName;
        Set<String> owns;
        final Set<String> devices = new LinkedHashSet<>();
    }

    static final class Session {
        String token;
        User user;

        /** The key of the library this session reads and writes: the user's, or the stats token's own. */
        String account() {
            return user != null ? "user:" + user.id : "stats:" + token;
        }
    }

    static final class RequestToken {
        User user;
        long expires;
    }

    static final class LibraryEntry {
        String titleId, titleName;
        boolean sample;
        int preDownloadStatus;
        long savedAt;
    }

    static final class Comment {
        String id, titleId, userId, instanceId, instanceParentId, context, text;
        long time;
    }

    static final class SupportPost {
        int number;
        String account, userTextJson, fileName, fileChecksum;
        int fileSize;
    }

    static final class PasswordReset {
        String email, code;
        long time;
    }

    Backend(Catalog catalog) {
        this.catalog = catalog;
        random.nextBytes(signingKey);
        for (Catalog.UserSeed seed : catalog.users) {
            User user = new User();
            user.id = seed.id;
            user.email = seed.email;
            user.password = seed.password;
            user.displayName = seed.displayName;
            user.owns = new LinkedHashSet<>(seed.owns);
            usersByEmail.put(user.email.toLowerCase(Locale.ROOT), user);
            usersById.put(user.id, user);
            for (String titleId : seed.saved) {
                LibraryEntry entry = new LibraryEntry();
                entry.titleId = titleId;
                entry.titleName = catalog.titles.get(titleId).name;
                entry.savedAt = System.currentTimeMillis();
                libraries.computeIfAbsent("user:" + user.id, key -> new ArrayList<>()).add(entry);
            }
        }
        for (Catalog.Title title : catalog.titles.values()) {
            likes.put(title.id, new LinkedHashSet<>(title.likedBy));
            loves.put(title.id, new LinkedHashSet<>(title.lovedBy));
            ratings.put(title.id, new LinkedHashMap<>(title.ratings));
            List<Comment> list = new ArrayList<>();
            for (Catalog.CommentSeed seed : title.comments) {
                Comment comment = new Comment();
                comment.id = seed.id;
                comment.titleId = title.id;
                comment.userId = seed.userId;
                comment.instanceId = seed.instanceId;
                comment.instanceParentId = "";
                comment.context = seed.context;
                comment.text = seed.text;
                comment.time = seed.time;
                list.add(comment);
                lastCommentNumber = Math.max(lastCommentNumber, Integer.parseInt(seed.id.replaceAll("\\D", "")));
            }
            comments.put(title.id, list);
        }
    }

    synchronized Reply handle(Request request) {
        String path = request.path;
        if (path.startsWith("files/")) {
            return zipFile(request);
        }
        if (path.startsWith("media/") && !path.equals("media/signedurl")) {
            return mediaFile(request);
        }
        if (path.startsWith("covers/")) {
            return cover(request);
        }
        if (path.startsWith("images/")) {
            return image(request);
        }
        switch (path) {
            case "token/default":
                return defaultToken();
            case "account/signin":
                return request.isPost() ? signIn(request, request.param("UserName"), request.param("Password")) : notPost();
            case "account/login":
                return request.isPost() ? login(request) : notPost();
            case "account/accesstoken":
                return request.isPost() ? accessToken(request) : notPost();
            case "account/forgotpassword":
                return request.isPost() ? forgotPassword(request) : notPost();
            case "account/profile":
                return profile(request);
            case "account/profilebyemail":
                return profileByEmail(request);
            case "account/displayname":
                return request.isPost() ? displayName(request) : notPost();
            case "account/delete":
                return request.isPost() ? deleteAccount(request) : notPost();
            case "account/newsletter":
                return request.isPost() ? newsletter(request) : notPost();
            case "push/register":
                return request.isPost() ? registerPush(request) : notPost();
            case "library/titles":
                return libraryTitles(request);
            case "library/save":
                return request.isPost() ? saveTitle(request) : notPost();
            case "library/recent":
                return recentActivity(request);
            case "titles/details":
                return titleDetails(request);
            case "titles/download":
                return downloadUrl(request);
            case "titles/search":
                return search(request);
            case "store":
                return store(request);
            case "shelf/settings":
                return shelfSettings(request);
            case "social/counts":
                return allCounts(request);
            case "social/count":
                return count(request);
            case "social/comment":
                return request.isPost() ? postComment(request) : notPost();
            case "social/useraction":
                return request.isPost() ? userAction(request) : notPost();
            case "social/list":
                return activityList(request);
            case "support/post":
                return request.isPost() ? supportPost(request) : notPost();
            case "media/signedurl":
                return signedAudioUrl(request);
            case "tests/purchase":
                return request.isPost() ? recordPurchase(request) : notPost();
            default:
                return Reply.error(404, "Unknown request: " + path);
        }
    }

    // ----- tokens and accounts

    private Reply defaultToken() {
        Session session = newSession(null);
        return Reply.xml(200, new Xml().open("Response").status(true, "Default access token issued")
                .leaf("Token", session.token).leaf("UserId", "").close("Response"));
    }

    /**
     * The silent re-login: email and password come Base64-encoded, as the app's
     * TextUtils.getEncryptedData sends them; otherwise as sign-in.
     */
    private Reply login(Request request) {
        try {
            Base64.Decoder decoder = Base64.getDecoder();
            return signIn(request, new String(decoder.decode(request.param("UserName")), StandardCharsets.UTF_8),
                    new String(decoder.decode(request.param("Password")), StandardCharsets.UTF_8));
        } catch (IllegalArgumentException e) {
            return signInFailure(400, "Email is invalid.");
        }
    }

    /** Sign-in with email and password: gives a request token. */
    private Reply signIn(Request request, String userName, String password) {
        String email = userName.trim();
        if (!EMAIL.matcher(email).matches()) {
            return signInFailure(400, "Email is invalid.");
        }
        User user = usersByEmail.get(email.toLowerCase(Locale.ROOT));
        if (user == null) {
            return signInFailure(401, "Email is invalid: no account is registered with " + email + ".");
        }
        if (!user.password.equals(password)) {
            return signInFailure(401, "The password is incorrect.");
        }
        if (!isOwnShelf(request.param("ShelfId"))) {
            return signInFailure(404, "Unknown bookshelf " + request.param("ShelfId") + ".");
        }
        user.devices.add(request.param("DeviceId") + " (" + request.param("Platform") + ")");
        RequestToken requestToken = new RequestToken();
        requestToken.user = user;
        requestToken.expires = System.currentTimeMillis() + REQUEST_TOKEN_LIFETIME;
        String token = newToken();
        requestTokens.put(token, requestToken);
        return Reply.xml(200, new Xml().open("Response").leaf("Token", token)
                .status(true, "Signed in as " + user.email + ".").close("Response"));
    }

    private Reply signInFailure(int status, String message) {
        return Reply.xml(status, new Xml().open("Response").leaf("Token", "").status(false, message)
                .close("Response"));
    }

    /** Exchanges a request token (once, within its lifetime) for the user's access token. */
    private Reply accessToken(Request request) {
        if (!catalog.appKey.equals(request.param("AppKey"))) {
            return accessTokenFailure(401, "Unknown application key.");
        }
        RequestToken requestToken = requestTokens.remove(request.param("RequestToken"));
        if (requestToken == null || requestToken.expires < System.currentTimeMillis()
                || !usersById.containsKey(requestToken.user.id)) {
            return accessTokenFailure(401, "The request token is not valid or has expired.");
        }
        if (!requestToken.user.email.equalsIgnoreCase(request.param("UserName").trim())) {
            return accessTokenFailure(401, "The request token was issued to another user.");
        }
        Session session = newSession(requestToken.user);
        return Reply.xml(200, new Xml().open("Response").status(true, "Access token issued")
                .leaf("Token", session.token).leaf("UserId", session.user.id).close("Response"));
    }

    private Reply accessTokenFailure(int status, String message) {
        return Reply.xml(status, new Xml().open("Response").status(false, message).leaf("Token", "")
                .leaf("UserId", "").close("Response"));
    }

    private Reply forgotPassword(Request request) {
        String email = request.param("Email").trim();
        Xml xml = new Xml().open("Response");
        if (!EMAIL.matcher(email).matches()) {
            return Reply.xml(400, xml.status(false, "Email is invalid.").leaf("Value", email).close("Response"));
        }
        if (!usersByEmail.containsKey(email.toLowerCase(Locale.ROOT))) {
            return Reply.xml(404, xml.status(false, "No account is registered with " + email + ".")
                    .leaf("Value", email).close("Response"));
        }
        PasswordReset reset = new PasswordReset();
        reset.email = email;
        reset.code = newToken().substring(0, 8);
        reset.time = System.currentTimeMillis();
        passwordResets.add(reset);
        return Reply.xml(200, xml.status(true, "Instructions to reset your password have been sent to " + email + ".")
                .leaf("Value", email).close("Response"));
    }

    private Reply profile(Request request) {
        Session session = session(request);
        if (session == null) {
            return unauthorised();
        }
        if (session.user == null) {
            return Reply.error(401, "Please sign in to see your profile.");
        }
        return profileReply(session.user);
    }

    private Reply profileByEmail(Request request) {
        User user = usersByEmail.get(request.param("Email").trim().toLowerCase(Locale.ROOT));
        if (user == null) {
            return Reply.error(404, "No account is registered with " + request.param("Email") + ".");
        }
        return profileReply(user);
    }

    private Reply profileReply(User user) {
        return Reply.xml(200, new Xml().open("Response").status(true, "").leaf("UserId", user.id)
                .leaf("UserName", user.email).leaf("DisplayName", user.displayName).close("Response"));
    }

    private Reply displayName(Request request) {
        Session session = session(request);
        if (session == null || session.user == null) {
            return session == null ? unauthorised() : Reply.error(401, "Please sign in to change your display name.");
        }
        String name = request.param("DisplayName").trim();
        if (name.isEmpty()) {
            return Reply.error(400, "The display name can't be empty.");
        }
        session.user.displayName = name;
        return Reply.xml(200, new Xml().open("Response").status(true, "Your display name is now " + name + ".")
                .close("Response"));
    }

    /** Deletes the token's account, after checking its email and password; its data goes with it. */
    private Reply deleteAccount(Request request) {
        Session session = session(request);
        if (session == null || session.user == null) {
            return deletionRefused(401, session == null ? INVALID_TOKEN : "Please sign in to delete your account.");
        }
        User user = session.user;
        if (!user.email.equalsIgnoreCase(request.param("UserName").trim())) {
            return deletionRefused(403, "The email does not match the signed-in account.");
        }
        if (!user.password.equals(request.param("Password"))) {
            return deletionRefused(401, "The password is incorrect.");
        }
        usersByEmail.remove(user.email.toLowerCase(Locale.ROOT));
        usersById.remove(user.id);
        String account = session.account();
        sessions.values().removeIf(other -> other.user == user);
        requestTokens.values().removeIf(other -> other.user == user);
        libraries.remove(account);
        for (Set<String> users : likes.values()) {
            users.remove(user.id);
        }
        for (Set<String> users : loves.values()) {
            users.remove(user.id);
        }
        for (Map<String, Integer> stars : ratings.values()) {
            stars.remove(user.id);
        }
        for (List<Comment> list : comments.values()) {
            list.removeIf(comment -> comment.userId.equals(user.id));
        }
        pushTokens.values().removeIf(account::equals);
        newsletter.remove(user.email.toLowerCase(Locale.ROOT));
        return Reply.xml(200, new Xml().open("Response").status(true, "Your account has been deleted.")
                .close("Response"));
    }

    /** A refused deletion: StatusCode "0", the code the app's delete dialog reads as refused. */
    private static Reply deletionRefused(int status, String message) {
        return Reply.xml(status, new Xml().open("Response").leaf("StatusCode", "0").leaf("Status", "Fail")
                .leaf("Message", message).close("Response"));
    }

    private Reply newsletter(Request request) {
        Session session = session(request);
        if (session == null) {
            return unauthorised();
        }
        String email = request.param("Email").trim();
        if (email.isEmpty() && session.user != null) {
            email = session.user.email;
        }
        if (!EMAIL.matcher(email).matches()) {
            return Reply.error(400, "Email is invalid.");
        }
        boolean added = newsletter.add(email.toLowerCase(Locale.ROOT));
        return Reply.xml(200, new Xml().open("Response")
                .status(true, email + (added ? " is signed up for the newsletter." : " was already signed up."))
                .close("Response"));
    }

    /** Registers a device's push token, for the token's account when the access token is valid. */
    private Reply registerPush(Request request) {
        String pushToken = request.param("PushToken").trim();
        Xml xml = new Xml().open("Response");
        if (pushToken.isEmpty()) {
            return Reply.xml(400, xml.status(false, "The push token is missing.").leaf("Value", "").close("Response"));
        }
        Session session = session(request);
        String account = session == null ? "" : session.account();
        boolean known = pushTokens.containsKey(pushToken);
        pushTokens.put(pushToken, account);
        String whose = session == null ? "this device" : session.user != null ? session.user.email : "this device's session";
        return Reply.xml(200, xml.status(true, "Push notifications " + (known ? "re-registered" : "registered")
                + " for " + whose + ".").leaf("Value", pushToken).close("Response"));
    }

    // ----- library

    private Reply libraryTitles(Request request) {
        Session session = session(request);
        if (session == null) {
            return unauthorised();
        }
        if (!isOwnShelf(request.param("ShelfId"))) {
            return Reply.error(404, "Unknown bookshelf " + request.param("ShelfId") + ".");
        }
        List<LibraryEntry> entries = sortedLibrary(session.account());
        List<Catalog.Title> titles = new ArrayList<>();
        for (LibraryEntry entry : entries) {
            if (catalog.titles.get(entry.titleId).shelfId.equals(catalog.shelfId)) {
                titles.add(catalog.titles.get(entry.titleId));
            }
        }
        return titlesPage(request, session, titles, "Your library has " + titles.size() + " titles.");
    }

    /** Saves an installed title (or its sample) to the session's library. */
    private Reply saveTitle(Request request) {
        Session session = session(request);
        if (session == null) {
            return unauthorised();
        }
        Catalog.Title title = catalog.titles.get(request.param("TitleId"));
        if (title == null) {
            return Reply.error(404, "Unknown title " + request.param("TitleId") + ".");
        }
        boolean sample = Boolean.parseBoolean(request.param("IsSample"));
        Reply refused = checkDownloadable(title, session, sample);
        if (refused != null) {
            return refused;
        }
        int preDownloadStatus;
        try {
            preDownloadStatus = Integer.parseInt(request.param("PreDownloadStatus"));
        } catch (NumberFormatException e) {
            return Reply.error(400, "PreDownloadStatus must be a number.");
        }
        List<LibraryEntry> library = libraries.computeIfAbsent(session.account(), key -> new ArrayList<>());
        LibraryEntry entry = null;
        for (LibraryEntry existing : library) {
            if (existing.titleId.equals(title.id)) {
                entry = existing;
            }
        }
        if (entry == null) {
            entry = new LibraryEntry();
            entry.titleId = title.id;
            entry.sample = sample;
            library.add(entry);
        } else if (!sample) {
            entry.sample = false;
        }
        entry.titleName = request.param("TitleName");
        entry.preDownloadStatus = preDownloadStatus;
        entry.savedAt = System.currentTimeMillis();
        return Reply.xml(200, new Xml().open("Response").status(true, title.name + (sample ? " (sample)" : "")
                + " is saved to your library.").close("Response"));
    }

    /** The library's titles saved after LastTimestamp (milliseconds; "" for all), newest first. */
    private Reply recentActivity(Request request) {
        Session session = session(request);
        if (session == null) {
            return unauthorised();
        }
        long since = 0;
        if (!request.param("LastTimestamp").isEmpty()) {
            try {
                since = Long.parseLong(request.param("LastTimestamp"));
            } catch (NumberFormatException e) {
                return Reply.error(400, "LastTimestamp must be a server time stamp.");
            }
        }
        List<LibraryEntry> entries = sortedLibrary(session.account());
        // StoreCount: how many shelves the library's titles are on.
        Set<String> shelves = new HashSet<>();
        for (LibraryEntry entry : entries) {
            shelves.add(catalog.titles.get(entry.titleId).shelfId);
        }
        Xml xml = new Xml().open("RecentActivity").status(true, "")
                .leaf("ServerTimeStamp", System.currentTimeMillis()).leaf("StoreCount", shelves.size())
                .open("Titles");
        for (LibraryEntry entry : entries) {
            if (entry.savedAt > since) {
                title(xml, catalog.titles.get(entry.titleId), session, request, false);
            }
        }
        return Reply.xml(200, xml.close("Titles").close("RecentActivity"));
    }

    private List<LibraryEntry> sortedLibrary(String account) {
        List<LibraryEntry> entries = new ArrayList<>(libraries.getOrDefault(account, new ArrayList<LibraryEntry>()));
        entries.sort(Comparator.comparingLong((LibraryEntry entry) -> entry.savedAt).reversed());
        return entries;
    }

    // ----- titles and store

    private Reply titleDetails(Request request) {
        Session session = session(request);
        if (session == null) {
            return unauthorised();
        }
        Catalog.Title title = catalog.titles.get(request.param("TitleId"));
        if (title == null) {
            return Reply.error(404, "Unknown title " + request.param("TitleId") + ".");
        }
        Xml xml = new Xml().open("TitleDetails").status(true, "");
        title(xml, title, session, request, true);
        String userId = session.user == null ? "" : session.user.id;
        xml.open("TitleActivities");
        activity(xml, "Like", likes.get(title.id).size(), likes.get(title.id).contains(userId));
        activity(xml, "Love", loves.get(title.id).size(), loves.get(title.id).contains(userId));
        activity(xml, "Comment", comments.get(title.id).size(), hasCommented(title.id, userId));
        Map<String, Integer> stars = ratings.get(title.id);
        int total = 0;
        for (int value : stars.values()) {
            total += value;
        }
        Integer own = stars.get(userId);
        xml.open("Activity").leaf("Name", "Rating").leaf("UserRating", own == null ? 0 : own)
                .leaf("Average", stars.isEmpty() ? "0" : String.format(Locale.ROOT, "%.1f", (double) total / stars.size()))
                .leaf("RatingId", own == null ? 0 : ratingId(title.id, userId))
                .leaf("Count", stars.size()).close("Activity");
        return Reply.xml(200, xml.close("TitleActivities").close("TitleDetails"));
    }

    /** Gives a signed URL of the title's zip (or sample zip), once the session may download it. */
    private Reply downloadUrl(Request request) {
        Session session = session(request);
        if (session == null) {
            return downloadFailure(401, INVALID_TOKEN);
        }
        Catalog.Title title = catalog.titles.get(request.param("TitleId"));
        if (title == null) {
            return downloadFailure(404, "Unknown title " + request.param("TitleId") + ".");
        }
        boolean sample = Boolean.parseBoolean(request.param("IsSample"));
        Reply refused = checkDownloadable(title, session, sample);
        if (refused != null) {
            return refused;
        }
        String checksum = sample ? title.book.sampleChecksum : title.book.fullChecksum;
        byte[] zip = sample ? title.book.sampleZip : title.book.fullZip;
        String path = "files/" + title.id + "/" + (sample ? "sample" : "full") + "/" + checksum + ".zip";
        return Reply.xml(200, new Xml().open("Response").status(true, "")
                .leaf("TitleZipfile", sign(request.baseUrl(), path)).leaf("Checksum", checksum)
                .leaf("ZipfileSize", zip.length).close("Response"));
    }

    /** null when the session may have the title's zip (or sample zip), else the refusal. */
    private Reply checkDownloadable(Catalog.Title title, Session session, boolean sample) {
        if (title.book == null) {
            return downloadFailure(409, title.name + " is not available yet.");
        }
        if (sample && title.book.sampleZip == null) {
            return downloadFailure(404, title.name + " has no sample.");
        }
        if (!sample && purchaseStatus(title, session) != catalog.purchased) {
            return downloadFailure(403, "Please buy " + title.name + " to download it.");
        }
        return null;
    }

    private Reply downloadFailure(int status, String message) {
        return Reply.xml(status, new Xml().open("Response").status(false, message).leaf("TitleZipfile", "")
                .close("Response"));
    }

    /** Titles whose name, author or tags hold every word of Query. */
    private Reply search(Request request) {
        Session session = session(request);
        if (session == null) {
            return unauthorised();
        }
        String query = request.param("Query").trim().toLowerCase(Locale.ROOT);
        if (query.isEmpty()) {
            return Reply.error(400, "Type something to search for.");
        }
        List<Catalog.Title> found = new ArrayList<>();
        for (Catalog.Title title : catalog.titles.values()) {
            if (!title.shelfId.equals(catalog.shelfId)) {
                continue;
            }
            String text = (title.name + " " + title.author + " " + String.join(" ", title.tags)).toLowerCase(Locale.ROOT);
            boolean matches = true;
            for (String word : query.split("\\s+")) {
                matches &= text.contains(word);
            }
            if (matches) {
                found.add(title);
            }
        }
        return titlesPage(request, session, found, found.size() + " titles match \"" + request.param("Query").trim() + "\".");
    }

    /** The store: its banners and its groups of titles. */
    private Reply store(Request request) {
        Session session = session(request);
        if (session == null) {
            return unauthorised();
        }
        if (!isOwnShelf(request.param("ShelfId"))) {
            return Reply.error(404, "Unknown bookshelf " + request.param("ShelfId") + ".");
        }
        Xml xml = new Xml().open("Store").status(true, "").leaf("ShelfId", catalog.shelfId)
                .leaf("ShelfName", catalog.shelfName).open("Banners");
        for (Catalog.Banner banner : catalog.banners) {
            xml.open("Banner").leaf("BannerId", banner.id).leaf("BannerType", banner.type)
                    .leaf("BackgroundImage", absolute(request, banner.backgroundImage))
                    .leaf("ForegroundImage", absolute(request, banner.foregroundImage))
                    .leaf("Background", banner.background).leaf("PromotionUrl", banner.promotionUrl)
                    .close("Banner");
        }
        xml.close("Banners").open("Groups");
        for (Catalog.Group group : catalog.groups) {
            xml.open("Group").leaf("GroupId", group.id).leaf("GroupName", group.name).open("Titles");
            for (String id : group.titleIds) {
                title(xml, catalog.titles.get(id), session, request, false);
            }
            xml.close("Titles").close("Group");
        }
        xml.close("Groups");
        filterTags(xml, new ArrayList<>(catalog.titles.values()));
        return Reply.xml(200, xml.close("Store"));
    }

    /** The shelf's settings, in the shape of a settings file: &lt;property name value/&gt;. */
    private Reply shelfSettings(Request request) {
        Session session = session(request);
        if (session == null) {
            return unauthorised();
        }
        if (!isOwnShelf(request.param("ShelfId"))) {
            return Reply.error(404, "Unknown bookshelf " + request.param("ShelfId") + ".");
        }
        Xml xml = new Xml().open("properties");
        for (Map.Entry<String, String> setting : catalog.settings.entrySet()) {
            xml.property("property", setting.getKey(), absolute(request, setting.getValue()));
        }
        return Reply.xml(200, xml.close("properties"));
    }

    /** A page (PageNo from 1, PAGE_SIZE titles) of titles XML. */
    private Reply titlesPage(Request request, Session session, List<Catalog.Title> titles, String message) {
        int page;
        try {
            page = request.param("PageNo").isEmpty() ? 1 : Math.max(1, Integer.parseInt(request.param("PageNo")));
        } catch (NumberFormatException e) {
            return Reply.error(400, "PageNo must be a number.");
        }
        Xml xml = new Xml().open("Titles").status(true, message).leaf("ShelfId", catalog.shelfId)
                .leaf("PageNo", page).leaf("PageSize", PAGE_SIZE).leaf("TotalCount", titles.size());
        filterTags(xml, titles);
        for (int i = (page - 1) * PAGE_SIZE; i < Math.min(titles.size(), page * PAGE_SIZE); i++) {
            title(xml, titles.get(i), session, request, false);
        }
        return Reply.xml(200, xml.close("Titles"));
    }

    private void filterTags(Xml xml, List<Catalog.Title> titles) {
        Set<String> tags = new TreeSet<>();
        for (Catalog.Title title : titles) {
            tags.addAll(title.tags);
        }
        xml.open("FilterTags");
        for (String tag : tags) {
            xml.leaf("Tag", tag);
        }
        xml.close("FilterTags");
    }

    /** One &lt;Title&gt; as the session sees it; with details, also the detail page's fields. */
    private void title(Xml xml, Catalog.Title title, Session session, Request request, boolean details) {
        String base = request.baseUrl();
        Catalog.Book book = title.book;
        xml.open("Title").leaf("TitleId", title.id).leaf("TitleName", title.name).leaf("TitleSubHeading", title.author)
                .leaf("TitleImage", base + "covers/" + title.id + ".png")
                .leaf("TitleImageCDN", base + "covers/cdn/" + title.id + "_cover.png")
                .leaf("TitleImageChecksum", title.coverChecksum).leaf("ProductIdentifier", title.productId)
                .leaf("Checksum", book == null ? "" : book.fullChecksum)
                .leaf("SampleTitleExists", book != null && book.sampleZip != null);
        // A title with no sample sends no SampleTitleChecksum (the details page tests it for null).
        if (book != null && book.sampleZip != null) {
            xml.leaf("SampleTitleChecksum", book.sampleChecksum);
        }
        xml.leaf("TitleVersion", title.version).leaf("TitlePrice", title.price).leaf("ListPrice", title.listPrice)
                .leaf("PriceExpiry", title.priceExpiry).leaf("TitleSubscribedPrice", title.subscribedPrice)
                .leaf("TitlePurchaseStatus", purchaseStatus(title, session)).leaf("PurchasedUnderSubscription", 0)
                .leaf("TitleType", title.titleType).leaf("ShelfId", title.shelfId).leaf("ShelfName", title.shelfName)
                .leaf("ModifiedDate", modifiedDate(title.modified))
                .leaf("ZipfileSize", book == null ? 0 : book.fullZip.length);
        xml.open("Tags");
        for (String tag : title.tags) {
            xml.leaf("Name", tag);
        }
        xml.close("Tags");
        if (details) {
            int savers = 0;
            for (List<LibraryEntry> library : libraries.values()) {
                for (LibraryEntry entry : library) {
                    if (entry.titleId.equals(title.id)) {
                        savers++;
                    }
                }
            }
            xml.leaf("ShareText", title.shareText).leaf("ShareUrl", title.shareUrl)
                    .leaf("TitleDownloadCount", title.downloads + savers).leaf("TitleDescription", title.description);
        }
        xml.close("Title");
    }

    /**
     * Records that the account (UserName) bought the title (TitleId), as a store purchase would. The
     * app never makes this call: only tests do, for a user who needs a bought title.
     */
    private Reply recordPurchase(Request request) {
        User user = usersByEmail.get(request.param("UserName").trim().toLowerCase(Locale.ROOT));
        Catalog.Title title = catalog.titles.get(request.param("TitleId"));
        if (user == null || title == null) {
            return Reply.error(404, "No such account or title.");
        }
        user.owns.add(title.id);
        return Reply.xml(200, new Xml().open("Response").status(true, user.email + " bought " + title.name + ".")
                .close("Response"));
    }

    private int purchaseStatus(Catalog.Title title, Session session) {
        if ("comingsoon".equals(title.availability)) {
            return catalog.comingSoon;
        }
        if ("free".equals(title.availability) || session.user != null && session.user.owns.contains(title.id)) {
            return catalog.purchased;
        }
        return catalog.notPurchased;
    }

    private static String modifiedDate(long time) {
        SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(time));
    }

    // ----- comments, likes and loves

    private Reply allCounts(Request request) {
        Session session = session(request);
        if (session == null) {
            return unauthorised();
        }
        Catalog.Title title = catalog.titles.get(request.param("BookId"));
        if (title == null) {
            return Reply.error(404, "Unknown book " + request.param("BookId") + ".");
        }
        String userId = session.user == null ? "" : session.user.id;
        Xml xml = new Xml().open("Response").status(true, "").leaf("BookId", title.id).open("Activities");
        activity(xml, "Comment", comments.get(title.id).size(), hasCommented(title.id, userId));
        activity(xml, "Like", likes.get(title.id).size(), likes.get(title.id).contains(userId));
        activity(xml, "Love", loves.get(title.id).size(), loves.get(title.id).contains(userId));
        return Reply.xml(200, xml.close("Activities").close("Response"));
    }

    /** One count: Type comment, like or love. */
    private Reply count(Request request) {
        Session session = session(request);
        if (session == null) {
            return unauthorised();
        }
        Catalog.Title title = catalog.titles.get(request.param("BookId"));
        if (title == null) {
            return Reply.error(404, "Unknown book " + request.param("BookId") + ".");
        }
        String userId = session.user == null ? "" : session.user.id;
        Xml xml = new Xml().open("Response").status(true, "").leaf("BookId", title.id);
        switch (request.param("Type")) {
            case "comment":
                activity(xml, "Comment", comments.get(title.id).size(), hasCommented(title.id, userId));
                break;
            case "like":
                activity(xml, "Like", likes.get(title.id).size(), likes.get(title.id).contains(userId));
                break;
            case "love":
                activity(xml, "Love", loves.get(title.id).size(), loves.get(title.id).contains(userId));
                break;
            default:
                return Reply.error(400, "Type must be comment, like or love.");
        }
        return Reply.xml(200, xml.close("Response"));
    }

    /** Posts a comment on a book; with CommentId, edits the user's own comment. */
    private Reply postComment(Request request) {
        Session session = session(request);
        if (session == null || session.user == null) {
            return session == null ? unauthorised() : Reply.error(401, "Please sign in to comment.");
        }
        Catalog.Title title = catalog.titles.get(request.param("BookId"));
        if (title == null) {
            return Reply.error(404, "Unknown book " + request.param("BookId") + ".");
        }
        String text = request.param("Text").trim();
        if (text.isEmpty()) {
            return Reply.error(400, "The comment is empty.");
        }
        List<Comment> list = comments.get(title.id);
        Comment comment = null;
        if (!request.param("CommentId").isEmpty()) {
            for (Comment existing : list) {
                if (existing.id.equals(request.param("CommentId"))) {
                    comment = existing;
                }
            }
            if (comment == null) {
                return Reply.error(404, "Unknown comment " + request.param("CommentId") + ".");
            }
            if (!comment.userId.equals(session.user.id)) {
                return Reply.error(403, "Only its writer can change a comment.");
            }
        } else {
            comment = new Comment();
            comment.id = "c-" + (++lastCommentNumber);
            comment.titleId = title.id;
            comment.userId = session.user.id;
            comment.instanceId = request.param("InstanceId");
            comment.instanceParentId = request.param("InstanceParentId");
            comment.context = request.param("ContextName");
            list.add(comment);
        }
        boolean edited = comment.text != null;
        comment.text = text;
        comment.time = System.currentTimeMillis();
        return Reply.xml(200, new Xml().open("Response").status(true, edited ? "Comment updated." : "Comment posted.")
                .leaf("CommentId", comment.id).leaf("Count", list.size()).close("Response"));
    }

    /** Turns the user's like or love of a book on or off (Type like or love). */
    private Reply userAction(Request request) {
        Session session = session(request);
        if (session == null || session.user == null) {
            return session == null ? unauthorised() : Reply.error(401, "Please sign in first.");
        }
        Catalog.Title title = catalog.titles.get(request.param("BookId"));
        if (title == null) {
            return Reply.error(404, "Unknown book " + request.param("BookId") + ".");
        }
        Map<String, Set<String>> actions;
        String name;
        if (request.param("Type").equals("like")) {
            actions = likes;
            name = "Like";
        } else if (request.param("Type").equals("love")) {
            actions = loves;
            name = "Love";
        } else {
            return Reply.error(400, "Type must be like or love.");
        }
        Set<String> users = actions.get(title.id);
        if (!users.remove(session.user.id)) {
            users.add(session.user.id);
        }
        Xml xml = new Xml().open("Response").status(true, "").leaf("BookId", title.id);
        activity(xml, name, users.size(), users.contains(session.user.id));
        return Reply.xml(200, xml.close("Response"));
    }

    /** Who liked or loved a book (Type like or love), or its comments with their replies (Type comment). */
    private Reply activityList(Request request) {
        Session session = session(request);
        if (session == null) {
            return unauthorised();
        }
        Catalog.Title title = catalog.titles.get(request.param("BookId"));
        if (title == null) {
            return Reply.error(404, "Unknown book " + request.param("BookId") + ".");
        }
        String userId = session.user == null ? "" : session.user.id;
        Xml xml = new Xml().open("Response").status(true, "").leaf("BookId", title.id);
        switch (request.param("Type")) {
            case "comment":
                xml.open("Comments");
                for (Comment comment : comments.get(title.id)) {
                    if (!isReply(comment)) {
                        comment(xml, comment, userId);
                    }
                }
                xml.close("Comments");
                break;
            case "like":
                users(xml, likes.get(title.id));
                break;
            case "love":
                users(xml, loves.get(title.id));
                break;
            default:
                return Reply.error(400, "Type must be comment, like or love.");
        }
        return Reply.xml(200, xml.close("Response"));
    }

    /** A comment and, under Replies, the comments whose InstanceParentId is its id, oldest first. */
    private void comment(Xml xml, Comment comment, String userId) {
        User writer = usersById.get(comment.userId);
        xml.open("Comment").leaf("CommentId", comment.id).leaf("CommentText", comment.text)
                .leaf("DisplayName", writer == null ? "" : writer.displayName)
                .leaf("CreatedDate", modifiedDate(comment.time)).leaf("ContextKey", comment.instanceId)
                .leaf("ContextName", comment.context).leaf("InstanceParentId", comment.instanceParentId)
                .leaf("IsAuthor", comment.userId.equals(userId)).open("Replies");
        for (Comment reply : comments.get(comment.titleId)) {
            if (reply.instanceParentId.equals(comment.id)) {
                comment(xml, reply, userId);
            }
        }
        xml.close("Replies").close("Comment");
    }

    private boolean isReply(Comment comment) {
        for (Comment other : comments.get(comment.titleId)) {
            if (other.id.equals(comment.instanceParentId)) {
                return true;
            }
        }
        return false;
    }

    private void users(Xml xml, Set<String> userIds) {
        xml.open("Users");
        for (String id : userIds) {
            User user = usersById.get(id);
            xml.open("User").leaf("UserId", id).leaf("DisplayName", user == null ? "" : user.displayName)
                    .close("User");
        }
        xml.close("Users");
    }

    private void activity(Xml xml, String name, int count, boolean userAction) {
        xml.open("Activity").leaf("Name", name).leaf("Count", count).leaf("UserAction", userAction).close("Activity");
    }

    private boolean hasCommented(String titleId, String userId) {
        for (Comment comment : comments.get(titleId)) {
            if (comment.userId.equals(userId)) {
                return true;
            }
        }
        return false;
    }

    private int ratingId(String titleId, String userId) {
        int position = 1;
        for (String id : ratings.get(titleId).keySet()) {
            if (id.equals(userId)) {
                return position;
            }
            position++;
        }
        return 0;
    }

    // ----- support and media

    /** Stores a support form (UserTextJson and an optional attached file); anyone may send one. */
    private Reply supportPost(Request request) {
        String text = request.param("UserTextJson").trim();
        if (!text.startsWith("{") || !text.endsWith("}")) {
            return Reply.error(400, "The form is empty or not readable.");
        }
        Session session = session(request);
        SupportPost post = new SupportPost();
        post.number = supportPosts.size() + 1;
        post.account = session == null ? "" : session.account();
        post.userTextJson = text;
        byte[] file = request.files.get("file");
        if (file != null) {
            post.fileName = request.fileNames.get("file");
            post.fileSize = file.length;
            post.fileChecksum = Catalog.md5(file);
        }
        supportPosts.add(post);
        return Reply.xml(200, new Xml().open("Response").status(true, "Thank you. Your request #" + post.number
                + " has been received" + (file == null ? "" : " with " + post.fileName + " (" + file.length + " bytes)")
                + ".").close("Response"));
    }

    /** Signs a media URL (https://host/media/...) of a file that exists: JSON success and signed_url. */
    private Reply signedAudioUrl(Request request) {
        Matcher url = Pattern.compile("(https://[^/]+/)(media/[^?#]+)").matcher(request.param("Url").trim());
        if (!url.matches() || mediaFileOf(url.group(2)) == null) {
            return json(404, "{\"success\": false, \"message\": \"Unknown media " + jsonEscape(request.param("Url")) + "\"}");
        }
        return json(200, "{\"success\": true, \"signed_url\": \"" + jsonEscape(sign(url.group(1), url.group(2))) + "\"}");
    }

    private Reply zipFile(Request request) {
        if (!isSigned(request)) {
            return Reply.error(403, "The download link is not valid or has expired.");
        }
        String[] parts = request.path.split("/");
        Catalog.Title title = parts.length == 4 ? catalog.titles.get(parts[1]) : null;
        if (title == null || title.book == null) {
            return Reply.error(404, "Unknown file " + request.path + ".");
        }
        boolean sample = parts[2].equals("sample");
        byte[] zip = sample ? title.book.sampleZip : title.book.fullZip;
        String checksum = sample ? title.book.sampleChecksum : title.book.fullChecksum;
        if (zip == null || !parts[3].equals(checksum + ".zip")) {
            return Reply.error(404, "This version of " + title.name + " is no longer available.");
        }
        return Reply.file(zip, "application/zip", request.range);
    }

    private Reply mediaFile(Request request) {
        if (!isSigned(request)) {
            return Reply.error(403, "The media link is not valid or has expired.");
        }
        File file = mediaFileOf(request.path);
        if (file == null) {
            return Reply.error(404, "Unknown file " + request.path + ".");
        }
        try {
            String name = file.getName().toLowerCase(Locale.ROOT);
            String type = name.endsWith(".wav") ? "audio/wav" : name.endsWith(".mp3") ? "audio/mpeg" : "application/octet-stream";
            return Reply.file(Files.readAllBytes(file.toPath()), type, request.range);
        } catch (IOException e) {
            return Reply.error(500, "The file can't be read.");
        }
    }

    /** The file under stubs/media for a path "media/...", or null. */
    private File mediaFileOf(String path) {
        try {
            File root = catalog.mediaDir.getCanonicalFile();
            File file = new File(root, path.substring("media/".length())).getCanonicalFile();
            return file.isFile() && file.getPath().startsWith(root.getPath() + File.separator) ? file : null;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * A cover: covers/[cdn/]id[_HXWFW].png, sized by the name or ?newdimension=HXW (default 300X200).
     * The CDN name sent (id_cover.png) is one the app rewrites to its screen's size (id_HXWFWpng).
     */
    private Reply cover(Request request) {
        Matcher matcher = COVER.matcher(request.path);
        Catalog.Title title = matcher.matches() ? catalog.titles.get(matcher.group(1)) : null;
        if (title == null) {
            return Reply.error(404, "Unknown cover " + request.path + ".");
        }
        int height = COVER_HEIGHT;
        int width = COVER_WIDTH;
        if (matcher.group(2) != null) {
            height = Integer.parseInt(matcher.group(2));
            width = Integer.parseInt(matcher.group(3));
        }
        Matcher dimension = DIMENSION.matcher(request.param("newdimension"));
        if (dimension.matches()) {
            height = Integer.parseInt(dimension.group(1));
            width = Integer.parseInt(dimension.group(2));
        }
        return new Reply(200, "image/png", Png.draw(width, height, title.coverTop, title.coverBottom));
    }

    /** A picture of the catalog: images/name.png, sized as listed or by ?newdimension=HXW. */
    private Reply image(Request request) {
        String name = request.path.substring("images/".length()).replaceFirst("\\.png$", "");
        Catalog.Image image = catalog.images.get(name);
        if (image == null) {
            return Reply.error(404, "Unknown image " + request.path + ".");
        }
        int height = image.height;
        int width = image.width;
        Matcher dimension = DIMENSION.matcher(request.param("newdimension"));
        if (dimension.matches()) {
            height = Integer.parseInt(dimension.group(1));
            width = Integer.parseInt(dimension.group(2));
        }
        return new Reply(200, "image/png", Png.draw(width, height, image.top, image.bottom));
    }

    // ----- helpers

    private Session newSession(User user) {
        Session session = new Session();
        session.token = newToken();
        session.user = user;
        sessions.put(session.token, session);
        return session;
    }

    private Session session(Request request) {
        return sessions.get(request.param("AccessToken"));
    }

    private Reply unauthorised() {
        return Reply.error(401, INVALID_TOKEN);
    }

    private Reply notPost() {
        return Reply.error(405, "This request must be a POST.");
    }

    private boolean isOwnShelf(String shelfId) {
        return shelfId.isEmpty() || shelfId.equals("null") || shelfId.equals(catalog.shelfId);
    }

    private String newToken() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /** A catalog value "images/..." as an https URL on the server's host; other values as they are. */
    private static String absolute(Request request, String value) {
        return value.startsWith("images/") ? request.baseUrl() + value : value;
    }

    /** base + path with an expiry time and its signature. */
    private String sign(String base, String path) {
        long expires = System.currentTimeMillis() + SIGNED_URL_LIFETIME;
        return base + path + "?Expires=" + expires + "&Signature=" + signature(path, expires);
    }

    private boolean isSigned(Request request) {
        try {
            long expires = Long.parseLong(request.param("Expires"));
            return expires >= System.currentTimeMillis()
                    && signature(request.path, expires).equals(request.param("Signature"));
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private String signature(String path, long expires) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(signingKey, "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal((path + "|" + expires).getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Reply json(int status, String json) {
        return new Reply(status, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }

    private static String jsonEscape(String value) {
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}

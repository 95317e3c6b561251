package com.dradato.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.provider.MediaStore;
import android.util.Log;
import android.util.Patterns;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.dradato.baselibrary.BookShelfTheme;
import com.dradato.baselibrary.HomeComponentProperties;
import com.dradato.baselibrary.PapyrusBaseLibraryActivity;
import com.dradato.baselibrary.PapyrusConst;
import com.dradato.baselibrary.R;
import com.dradato.baselibrary.librarydb.Books;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * App-wide static helpers: logging, network checks, the small stores kept in preferences
 * (details, last read, current book), the bookshelf settings (app.xml) and title ids.
 */
public class Utils {

    private static final String TAG = "Utils";

    /* Preference files kept by this class. */
    private static final String PREF_DETAILS = "Details";
    /**
     * These are preference file names on the device. Renaming one leaves the values stored under
     * the old name behind.
     */
    private static final String PREF_LAST_FF_READ = "lastFFReadDetails";
    private static final String PREF_LAST_FF_READ_TYPE = "lastFFReadType";
    private static final String PREF_LAST_MB_RATING = "lastMbratingbar";
    private static final String PREF_CURR_BOOK = "currBookDetails";
    private static final String PREF_OPENED_BOOKS = "openedBooks";

    /**
     * The "no network" toast is shown at most once in this many milliseconds, unless the caller
     * asks for it to be shown every time.
     */
    private static final long NETWORK_TOAST_INTERVAL = 5000;

    /* Component packages under com.dradato.components, by the first two letters of a templateId. */
    private static final HashMap<String, String> COMPONENT_PACKAGES = new HashMap<>();

    static {
        // Keys are upper case. getPackageName upper-cases its argument before the lookup.
        COMPONENT_PACKAGES.put("FF", "freeflowcontent");
        COMPONENT_PACKAGES.put("HS", "homescreen");
        COMPONENT_PACKAGES.put("MG", "mediagallery");
    }

    /**
     * Extras shared by every image load (for example the placeholder "Color"); one bundle for the
     * whole process.
     */
    private static final Bundle bundleImageExtra = new Bundle();

    /** Book for which the start-up component was last started, so it starts once per book. */
    private static String startUpComponentBookId = null;

    /* ------------------------------------------------------------------ logging */

    public static void Logd(String tag, String message) {
        // All of these log only in debug mode. A null message is logged as the text "null".
        if (PapyrusConst.IS_DEBUG_MODE)
            Log.d(tag, String.valueOf(message));
    }

    public static void Logd(String tag, String message, Throwable throwable) {
        if (PapyrusConst.IS_DEBUG_MODE)
            Log.d(tag, String.valueOf(message), throwable);
    }

    public static void Loge(String tag, String message) {
        if (PapyrusConst.IS_DEBUG_MODE)
            Log.e(tag, String.valueOf(message));
    }

    public static void Logi(String tag, String message) {
        if (PapyrusConst.IS_DEBUG_MODE)
            Log.i(tag, String.valueOf(message));
    }

    public static void Logv(String tag, String message) {
        if (PapyrusConst.IS_DEBUG_MODE)
            Log.v(tag, String.valueOf(message));
    }

    /* ------------------------------------------------------------------ system */

    /**
     * AsyncTask.executeOnExecutor exists from Honeycomb on; callers use plain execute() below it.
     */
    public static boolean doExecuteOnExecutor() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    public static void GarbageCollect() {
        // Only a hint to the runtime. It may collect later or not at all.
        System.gc();
    }

    public static void setHardWareFlags(Window window) {
        // The same value is used as flags and mask, so only those bits are set and the window's
        // other flags stay as they are.
        window.setFlags(PapyrusConst.HARDWARE_ACCELERATED_FLAGS, PapyrusConst.HARDWARE_ACCELERATED_FLAGS);
    }

    /**
     * Logs the heap of this process: used, free and the largest it may grow to.
     */
    public static void setMemoryDetails() {
        Runtime runtime = Runtime.getRuntime();
        // totalMemory is the heap's current size. Used memory is that minus freeMemory, and
        // maxMemory is the limit the heap may grow to.
        Logd("logmemory", "total: " + formatSize(runtime.totalMemory()) + " free: "
                + formatSize(runtime.freeMemory()) + " max: " + formatSize(runtime.maxMemory()));
    }

    public static long getCurrentTiem() {
        return System.currentTimeMillis();
    }

    public static String getTotalRam(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        return formatSize(memoryInfo.totalMem);
    }

    public static String getTotalInternalMemorySize() {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        // The Long variants keep volumes above 2 GB from overflowing int.
        return formatSize(stat.getBlockCountLong() * stat.getBlockSizeLong());
    }

    public static String getAvailableInternalMemorySize() {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        return formatSize(stat.getAvailableBlocksLong() * stat.getBlockSizeLong());
    }

    public static String getTotalExternalMemorySize() {
        // Unmounted external storage reports "0 B".
        if (!isExternalStorageMounted())
            return formatSize(0);
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        return formatSize(stat.getBlockCountLong() * stat.getBlockSizeLong());
    }

    public static String getAvailableExternalMemorySize() {
        if (!isExternalStorageMounted())
            return formatSize(0);
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        return formatSize(stat.getAvailableBlocksLong() * stat.getBlockSizeLong());
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private static String formatSize(long bytes) {
        // Sizes are given in units of 1024 with two decimals, capped at TB. For example, 1023
        // gives "1023 B", 1536 gives "1.50 KB" and 3221225472 gives "3.00 GB".
        if (bytes < 1024)
            return bytes + " B";
        String[] units = {"KB", "MB", "GB", "TB"};
        double size = bytes / 1024.0;
        int unit = 0;
        while (size >= 1024 && unit < units.length - 1) {
            size /= 1024;
            unit++;
        }
        // Locale.US keeps "." as the decimal mark whatever the device language.
        return String.format(Locale.US, "%.2f %s", size, units[unit]);
    }

    /* ------------------------------------------------------------------ network and UI */

    public static boolean checkNetworkStatus(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without a connectivity service the device counts as offline.
        if (connectivityManager == null)
            return false;
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo is null when no network is up, for example in airplane mode.
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Returns the network state and, when offline, shows the "no network" toast. With
     * showEveryTime false the toast is left out if one was shown in the last few seconds
     * (PapyrusConst.CHECK_INTERNET_TOAST_LAST_SEEN_TIME), so background refreshes do not repeat it.
     */
    public static boolean checkNetworkAndShowToast(Context context, boolean showEveryTime) {
        boolean isConnected = checkNetworkStatus(context);
        if (!isConnected) {
            long now = System.currentTimeMillis();
            // The last-shown time is shared through PapyrusConst by all callers. Example: a toast
            // at 0 ms, then calls at 3000 ms (skipped) and 6000 ms (shown). A toast forced by
            // showEveryTime also restarts the 5-second window.
            if (showEveryTime || now - PapyrusConst.CHECK_INTERNET_TOAST_LAST_SEEN_TIME > NETWORK_TOAST_INTERVAL) {
                PapyrusConst.CHECK_INTERNET_TOAST_LAST_SEEN_TIME = now;
                showToastOnMainThread(context, context.getResources().getString(R.string.str_no_network_msg),
                        Toast.LENGTH_LONG);
            }
        }
        return isConnected;
    }

    public static void showToast(Context context, String message) {
        showToastOnMainThread(context, message, Toast.LENGTH_LONG);
    }

    public static void showSuccessToast(Context context, String message) {
        showToastOnMainThread(context, message, Toast.LENGTH_SHORT);
    }

    /**
     * Some callers run on other threads (a WebView's JavaScript bridge); a toast needs the main
     * thread, so it is posted there from any other thread.
     */
    private static void showToastOnMainThread(final Context context, final String message, final int duration) {
        // Checked on every call, because callers reach this from both the main thread and
        // background threads.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(context, message, duration).show();
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, message, duration).show();
                }
            });
        }
    }

    public static ProgressDialog getNewProgressDialog(Context context, String message, boolean cancelable,
                                                      boolean indeterminate) {
        // The dialog is only built and returned, not shown. The caller shows and dismisses it.
        ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(cancelable);
        progressDialog.setIndeterminate(indeterminate);
        return progressDialog;
    }

    public static void callJavascript(WebView webView, String script) {
        // The script goes to loadUrl unchanged, so it runs only as a "javascript:" url. A null
        // view is ignored.
        if (webView != null)
            webView.loadUrl(script);
    }

    /**
     * "" when the email is usable, otherwise the message to show.
     */
    public static String loginValidation(String email) {
        if (email == null || email.trim().equals(""))
            return "Email cannot be empty";
        // The address is trimmed before matching, so surrounding spaces do not make it invalid.
        if (!Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches())
            return "Email is invalid";
        return "";
    }

    /**
     * A colour Color.parseColor accepts: the value itself when it is #RRGGBB or #AARRGGBB,
     * otherwise transparent.
     */
    public static String validateColor(String color) {
        // Only the two hex forms pass. "#fff" and colour names such as "red" give transparent,
        // though Color.parseColor accepts names.
        if (color != null && color.trim().matches("^#([A-Fa-f0-9]{6}|[A-Fa-f0-9]{8})$"))
            return color.trim();
        return "#00000000";
    }

    public static Bundle getBundleImageExtra() {
        // The same Bundle on every call. Whatever one caller puts in is seen by every later image
        // load.
        return bundleImageExtra;
    }

    /* ------------------------------------------------------------------ camera and gallery */

    /**
     * The picture comes back to onActivityResult as the "data" thumbnail, request REQUEST_CAMERA.
     */
    public static void startCamera(Context context) {
        // The context must be an Activity, and onActivityResult receives the result.
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        ((Activity) context).startActivityForResult(intent, PapyrusBaseLibraryActivity.REQUEST_CAMERA);
    }

    /**
     * The chosen image comes back to onActivityResult as a MediaStore uri, request SELECT_FILE.
     */
    public static void startGallery(Context context) {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        ((Activity) context).startActivityForResult(intent, PapyrusBaseLibraryActivity.SELECT_FILE);
    }

    /* ------------------------------------------------------------------ streams, files and xml */

    /**
     * Reads the whole stream as UTF-8 and closes it; "" when it cannot be read.
     */
    public static String convertStreamToString(InputStream inputStream) {
        if (inputStream == null)
            return "";
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[4096];
            int read;
            while ((read = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, read);
            }
            // The bytes are decoded only after the whole stream is read. A multi-byte character
            // split across two 4096-byte reads therefore stays intact.
            return outputStream.toString("UTF-8");
        } catch (IOException e) {
            Loge(TAG, "convertStreamToString: " + e.getMessage());
            return "";
        } finally {
            try {
                // The stream is closed on every path, including success, so the caller cannot read
                // it again.
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static boolean isValidXML(String xml) {
        if (xml == null || xml.trim().equals(""))
            return false;
        try {
            // A document that parses as well-formed XML counts as valid. No schema or DTD is
            // checked.
            DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The folders directly inside the path; an empty array when there are none or the path is not
     * a folder.
     */
    public static File[] getDirectoryList(String path) {
        File[] directories = new File(path).listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                return file.isDirectory();
            }
        });
        // listFiles gives null for a missing path, a plain file or an I/O error. All of these
        // become an empty array.
        return directories != null ? directories : new File[0];
    }

    /**
     * A content uri another app may read, through the app's FileProvider
     * ("&lt;package&gt;.provider", as the manifest declares it).
     */
    public static Uri getFileUri(Context context, String path) {
        // The authority must match the provider declared in the manifest, and the file must lie
        // under one of its paths. Otherwise getUriForFile throws IllegalArgumentException.
        return FileProvider.getUriForFile(context, context.getPackageName() + ".provider", new File(path));
    }

    /**
     * MD5 of the file's bytes; an empty array when the file cannot be read.
     */
    public static byte[] getMD5Hash(String path) {
        InputStream inputStream = null;
        try {
            // An MD5 digest is always 16 bytes, even for an empty file. An empty array therefore
            // means only that reading failed.
            MessageDigest digest = MessageDigest.getInstance("MD5");
            inputStream = new FileInputStream(path);
            byte[] buffer = new byte[8192];
            int read;
            while ((read = inputStream.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
            return digest.digest();
        } catch (Exception e) {
            Loge(TAG, "getMD5Hash: " + e.getMessage());
            return new byte[0];
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /* ------------------------------------------------------------------ maps and query strings */

    /**
     * The value of key, or defaultValue when the map is null or has no value for it.
     */
    public static String getKeyValue(Map<String, String> map, String key, String defaultValue) {
        // A key mapped to null counts as missing.
        if (map != null && map.get(key) != null)
            return map.get(key);
        return defaultValue;
    }

    /**
     * The part of an image url after "?", or "" when it has none.
     */
    public static String getQueryStringFromImageUri(String url) {
        if (url == null)
            return "";
        int index = url.indexOf('?');
        // Example: "cover.png?w=10&h=5" gives "w=10&h=5". The first "?" splits.
        return index == -1 ? "" : url.substring(index + 1);
    }

    /**
     * "a=1&amp;b=2" as a map; a pair without "=" is kept with an empty value. Never null.
     */
    public static HashMap<String, Object> getQueryStringMap(String query) {
        HashMap<String, Object> map = new HashMap<>();
        if (query == null || query.equals(""))
            return map;
        // Unlike MapUtils.convertToMap, values are not URL-decoded and the text is not trimmed.
        // "a=1&b" gives a = "1" and b = "". A repeated key keeps its last value.
        for (String pair : query.split("&")) {
            if (pair.equals(""))
                continue;
            int equals = pair.indexOf('=');
            if (equals == -1)
                map.put(pair, "");
            else
                map.put(pair.substring(0, equals), pair.substring(equals + 1));
        }
        return map;
    }

    /* ------------------------------------------------------------------ components */

    /**
     * The package under com.dradato.components that holds the components whose templateId starts
     * with the given two letters (FF, HS, MG); null for any other prefix.
     */
    public static String getPackageName(String templateIdPrefix) {
        if (templateIdPrefix == null)
            return null;
        // Lookup ignores case: "ff" also finds freeflowcontent. Locale.US keeps upper-casing
        // independent of the device language.
        return COMPONENT_PACKAGES.get(templateIdPrefix.toUpperCase(Locale.US));
    }

    /**
     * Starts the open book's start-up component (its "StartUpInternalLink" setting) once per book.
     */
    public static void startStandaloneComponent(Context context) {
        String link = HomeComponentProperties.getInstance().getStartUpComponentUrl();
        if (link == null || link.trim().equals(""))
            return;
        // The same book does not start it again. Opening another book does. The id is only kept in
        // memory, so a new process starts it again.
        if (startUpComponentBookId != null && startUpComponentBookId.equals(PapyrusConst.CURRENT_BOOK_ID))
            return;
        // Recorded before the link runs, so a link that fails is not retried for this book.
        startUpComponentBookId = PapyrusConst.CURRENT_BOOK_ID;
        // The setting holds the link URL-encoded, and it is decoded once here.
        CustomWebClient.getInstance().processUrl(context, Encoder.utf8Decode(link), null, null);
    }

    /* ------------------------------------------------------------------ stored details */

    public static void saveDetails(Context context, String key, String value) {
        context.getSharedPreferences(PREF_DETAILS, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }

    public static String getDetails(Context context, String key, String defaultValue) {
        return context.getSharedPreferences(PREF_DETAILS, Context.MODE_PRIVATE).getString(key, defaultValue);
    }

    /**
     * Remembers what was read last: the book, the component instance ("contextkey"), whether it
     * was structured content and its id, and the title type.
     */
    public static void storelastFFReadDetails(Context context, String bookId, String bookName, String contextKey,
                                              boolean isStructured, String structuredDataId, String titleType) {
        context.getSharedPreferences(PREF_LAST_FF_READ, Context.MODE_PRIVATE).edit()
                .putString("bookId", bookId)
                .putString("bookName", bookName)
                .putString("contextkey", contextKey)
                .putBoolean("isStructured", isStructured)
                .putString("structuredDataId", structuredDataId)
                .apply();
        // titleType lives in a file of its own. Removing keys from lastFFReadDetails never touches
        // it; clearlastFFReadeType does.
        context.getSharedPreferences(PREF_LAST_FF_READ_TYPE, Context.MODE_PRIVATE).edit()
                .putString("titleType", titleType).apply();
    }

    public static String getlastFFReadDetails(Context context, String key, String defaultValue) {
        return context.getSharedPreferences(PREF_LAST_FF_READ, Context.MODE_PRIVATE).getString(key, defaultValue);
    }

    public static void clearlastFFReadDetails(Context context, String key) {
        context.getSharedPreferences(PREF_LAST_FF_READ, Context.MODE_PRIVATE).edit().remove(key).apply();
    }

    public static void clearlastFFReadeType(Context context, String key) {
        context.getSharedPreferences(PREF_LAST_FF_READ_TYPE, Context.MODE_PRIVATE).edit().remove(key).apply();
    }

    public static boolean getlastMbratingbarvalue(Context context, String key, boolean defaultValue) {
        return context.getSharedPreferences(PREF_LAST_MB_RATING, Context.MODE_PRIVATE).getBoolean(key, defaultValue);
    }

    public static void clearlastMbratingbarvalue(Context context, String key) {
        context.getSharedPreferences(PREF_LAST_MB_RATING, Context.MODE_PRIVATE).edit().remove(key).apply();
    }

    /**
     * Keeps the open book (id, name, xml location) so that setCurrBookDetails can bring it back
     * after the process was killed.
     */
    public static void storeCurrBookDetails(Context context, String bookId, String appName, String xmlLocation,
                                            boolean isStandalone) {
        context.getSharedPreferences(PREF_CURR_BOOK, Context.MODE_PRIVATE).edit()
                .putString("bookId", bookId)
                .putString("appName", appName)
                .putString("xmlLoc", xmlLocation)
                .putBoolean("isStandalone", isStandalone)
                .apply();
    }

    public static void storeBookStartID(Context context, String startId) {
        context.getSharedPreferences(PREF_CURR_BOOK, Context.MODE_PRIVATE).edit().putString("startId", startId).apply();
    }

    /**
     * Puts the stored open book back into PapyrusConst (CURRENT_BOOK_ID, APP_NAME,
     * CURRENT_BOOK_NAME, CURR_BOOK_XML_LOC) and returns its start component's instanceId ("" when
     * none was stored).
     */
    public static String setCurrBookDetails(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_CURR_BOOK, Context.MODE_PRIVATE);
        // Without a stored book PapyrusConst stays as it is. startId is still read either way.
        if (prefs.contains("bookId")) {
            PapyrusConst.CURRENT_BOOK_ID = prefs.getString("bookId", "");
            PapyrusConst.APP_NAME = prefs.getString("appName", "");
            // No separate book name is stored, so the stored app name serves as the book name too.
            PapyrusConst.CURRENT_BOOK_NAME = PapyrusConst.APP_NAME;
            PapyrusConst.CURR_BOOK_XML_LOC = prefs.getString("xmlLoc", "");
        }
        return prefs.getString("startId", "");
    }

    /**
     * Removes what the previous user left on this device: the stored books with their folders,
     * the last-read and open-book details, and the history of opened books.
     */
    public static void clearPrevUserData(PapyrusBaseLibraryActivity activity) {
        List<Books> books = activity.booksViewModel.getBooksListByOrder("BookOrder", Integer.MAX_VALUE, 0);
        if (books != null) {
            for (Books book : books) {
                // Each book's row is deleted before its title folder. A null list leaves the
                // database and folders untouched.
                activity.booksViewModel.deleteByID(book.getBookID());
                PapyrusBaseLibraryActivity.deleteTitleDirectory(book.getBookID(), "");
            }
        }
        // Only these four files are emptied. Details, lastMbratingbar and the shared settings file
        // keep their values.
        activity.getSharedPreferences(PREF_LAST_FF_READ, Context.MODE_PRIVATE).edit().clear().apply();
        activity.getSharedPreferences(PREF_LAST_FF_READ_TYPE, Context.MODE_PRIVATE).edit().clear().apply();
        activity.getSharedPreferences(PREF_CURR_BOOK, Context.MODE_PRIVATE).edit().clear().apply();
        activity.getSharedPreferences(PREF_OPENED_BOOKS, Context.MODE_PRIVATE).edit().clear().apply();
    }

    public static String storeFlurryKey(Context context, String flurryKey) {
        context.getSharedPreferences(PapyrusConst.SHARED_PREF_KEY, Context.MODE_PRIVATE).edit()
                .putString("flurryKey", flurryKey).apply();
        // The key comes back unchanged so the caller can use it right after storing.
        return flurryKey;
    }

    public static boolean getGoogleTrackingStatus(Context context) {
        // False until a value has been saved.
        return context.getSharedPreferences(PapyrusConst.SHARED_PREF_KEY, Context.MODE_PRIVATE)
                .getBoolean(PapyrusConst.GOOGLE_ANALYTICS_ENABLE_USER_TRACKING, false);
    }

    /**
     * Saves PapyrusConst.GOOGLE_SET_USER_TRACKING for the next start.
     */
    public static void setGoogleTrackingStatusPreferences(Context context) {
        // Saves whatever the in-memory flag holds now. It is read back through
        // getGoogleTrackingStatus.
        context.getSharedPreferences(PapyrusConst.SHARED_PREF_KEY, Context.MODE_PRIVATE).edit()
                .putBoolean(PapyrusConst.GOOGLE_ANALYTICS_ENABLE_USER_TRACKING, PapyrusConst.GOOGLE_SET_USER_TRACKING)
                .apply();
    }

    /* ------------------------------------------------------------------ title ids */

    /**
     * A title id is at most PapyrusConst.TITLE_ID_MAX_LENGTH characters: the ISBN country code
     * ("81") followed by the Android indicator ("040" full, "042" sample, "049" development) and
     * the number. An id given without the country code, two characters short of the maximum,
     * gets it added; any other id is only trimmed.
     */
    public static String getBookIDWithISBN(String bookId) {
        if (bookId == null)
            return null;
        String id = bookId.trim();
        // The id is trimmed before its length is checked. Only an id exactly
        // ISBN_COUNTRYCODE.length() short of the maximum and not already starting with the code
        // gets the prefix. Longer or shorter ids only lose their spaces.
        if (id.length() == PapyrusConst.TITLE_ID_MAX_LENGTH - PapyrusConst.ISBN_COUNTRYCODE.length()
                && !id.startsWith(PapyrusConst.ISBN_COUNTRYCODE))
            return PapyrusConst.ISBN_COUNTRYCODE + id;
        return id;
    }

    /**
     * The title id part of a longer value (for example an id followed by other text), cut to
     * PapyrusConst.TITLE_ID_MAX_LENGTH characters.
     */
    public static String getISBNBookId(String bookId) {
        // Nothing is trimmed. Only the characters past TITLE_ID_MAX_LENGTH are dropped.
        if (bookId == null || bookId.length() <= PapyrusConst.TITLE_ID_MAX_LENGTH)
            return bookId;
        return bookId.substring(0, PapyrusConst.TITLE_ID_MAX_LENGTH);
    }

    /**
     * The id without its leading ISBN country code; ids that do not carry it come back unchanged.
     */
    public static String removeISBN_COUNTRYCODE(String bookId) {
        // Only a full-length id loses the code. A shorter id that happens to start with "81" stays
        // as it is.
        if (bookId != null && bookId.length() == PapyrusConst.TITLE_ID_MAX_LENGTH
                && bookId.startsWith(PapyrusConst.ISBN_COUNTRYCODE))
            return bookId.substring(PapyrusConst.ISBN_COUNTRYCODE.length());
        return bookId;
    }

    /**
     * True for ids whose Android indicator is the development one ("049").
     */
    public static boolean isDevelopmentTitle(String bookId) {
        if (bookId == null)
            return false;
        // Stripping first lets both the "81049…" and the "049…" form count as development titles.
        return removeISBN_COUNTRYCODE(bookId).startsWith(PapyrusConst.ANDROID_DEVELOPMENT_BOOK_ID_INDICATOR);
    }

    /* ------------------------------------------------------------------ bookshelf settings */

    /**
     * Reads the bookshelf settings, every &lt;property name="" value=""/&gt; element of the file,
     * into a map (in file order).
     * <p>
     * isAsset true: path is in the app's assets, a file or a folder holding "BookShelf.xml".
     * isAsset false: path is on storage, a file or a folder holding "app.xml".
     * <p>
     * With applySettings the values are also put into PapyrusConst and BookShelfTheme (only the
     * keys present change anything). Errors are logged and give the properties read so far.
     */
    public static HashMap<String, String> parseBookShelfAppXML(boolean isAsset, String path, Context context,
                                                               boolean applySettings) {
        // A LinkedHashMap keeps file order. A repeated name takes the later value but keeps its
        // first position.
        HashMap<String, String> properties = new LinkedHashMap<>();
        InputStream inputStream = null;
        try {
            if (isAsset) {
                // A path ending in ".xml" is the file itself. Any other path is a folder holding
                // "BookShelf.xml".
                String assetPath = path.endsWith(".xml") ? path : path + "/BookShelf.xml";
                inputStream = context.getAssets().open(assetPath);
            } else {
                File file = new File(path);
                // On storage a folder means its "app.xml".
                if (file.isDirectory())
                    file = new File(file, "app.xml");
                inputStream = new FileInputStream(file);
            }
            Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(inputStream);
            // This finds every property element at any depth, in document order.
            NodeList propertyNodes = document.getElementsByTagName("property");
            for (int i = 0; i < propertyNodes.getLength(); i++) {
                Element property = (Element) propertyNodes.item(i);
                // DOM gives "" for a missing attribute, so a property without a name is stored
                // under "".
                properties.put(property.getAttribute("name"), property.getAttribute("value"));
            }
        } catch (Exception e) {
            Loge(TAG, "parseBookShelfAppXML " + path + ": " + e.getMessage());
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // This also runs after an error, on whatever properties were read before it.
        if (applySettings)
            applyBookShelfSettings(properties);
        return properties;
    }

    private static void applyBookShelfSettings(HashMap<String, String> settings) {
        if (settings.containsKey("BookShelfId")) {
            // Set before checkBookShelfPath below, which must see the new id. That step is skipped
            // while the base directory is still unset.
            PapyrusConst.BOOK_SHELF_ID = settings.get("BookShelfId");
            // the shelf folder is named after the shelf id
            if (PapyrusConst.PAPYRUS_BOOKSHELF_BASE_DIRECTORY != null)
                new MyShelfUtils().checkBookShelfPath();
        }
        if (settings.containsKey("BookShelfName"))
            PapyrusConst.BOOK_SHELF_NAME = settings.get("BookShelfName");
        if (settings.containsKey("ForceLoginType"))
            PapyrusConst.FORCE_LOGIN_TYPE = TextUtils.parseStringToInt(settings.get("ForceLoginType"),
                    PapyrusConst.FORCE_LOGIN_TYPE);
        if (settings.containsKey("BookShelfHomeScreen"))
            PapyrusConst.BOOKSHELF_HOMESCREEN = TextUtils.parseStringToInt(settings.get("BookShelfHomeScreen"),
                    PapyrusConst.BOOKSHELF_HOMESCREEN);
        if (settings.containsKey("DefaultBookShelfId"))
            BookShelfTheme.DEFAULT_BOOKSHELF_ID = settings.get("DefaultBookShelfId");

        if (settings.containsKey("ThemeColour"))
            BookShelfTheme.BOOKSHELF_THEME_COLOUR = parseColor(settings.get("ThemeColour"),
                    BookShelfTheme.BOOKSHELF_THEME_COLOUR);
        if (settings.containsKey("HeaderTextColor"))
            BookShelfTheme.HEADER_TEXT_COLOR = parseColor(settings.get("HeaderTextColor"),
                    BookShelfTheme.HEADER_TEXT_COLOR);
        if (settings.containsKey("HeaderBackgroundImage"))
            BookShelfTheme.HEADER_BACKGROUND_IMAGE = settings.get("HeaderBackgroundImage");
        if (settings.containsKey("HeaderForegroundImage"))
            BookShelfTheme.HEADER_FOREGROUND_IMAGE = settings.get("HeaderForegroundImage");
        if (settings.containsKey("ShelfBackground"))
            BookShelfTheme.SHELF_BACKGROUND = settings.get("ShelfBackground");
        if (settings.containsKey("LoginScreenBackgroundImage"))
            BookShelfTheme.LOGIN_SCREEN_BACKGROUND_iMAGE = settings.get("LoginScreenBackgroundImage");

        // Boolean settings do not keep their current value: any text other than "true" turns them
        // off.
        if (settings.containsKey("EnableSearch"))
            BookShelfTheme.ENABLE_SEARCH = TextUtils.parseStringToBoolean(settings.get("EnableSearch"));
        if (settings.containsKey("ShowLibrary"))
            BookShelfTheme.SHOW_LIBRARY = TextUtils.parseStringToBoolean(settings.get("ShowLibrary"));
        if (settings.containsKey("ShowAllTitles"))
            BookShelfTheme.SHOW_ALL_TITLES = TextUtils.parseStringToBoolean(settings.get("ShowAllTitles"));
        if (settings.containsKey("IsOnline"))
            BookShelfTheme.IS_ONLINE = TextUtils.parseStringToBoolean(settings.get("IsOnline"));
        if (settings.containsKey("EnableEncryption"))
            BookShelfTheme.ENABLE_ENCRYPTION = TextUtils.parseStringToBoolean(settings.get("EnableEncryption"));
        if (settings.containsKey("EnableMblurb"))
            BookShelfTheme.ENABLE_MBLURB = TextUtils.parseStringToBoolean(settings.get("EnableMblurb"));
        if (settings.containsKey("PriceSectionVisibility"))
            BookShelfTheme.PRICE_SECTION_VISIBILITY = TextUtils.parseStringToBoolean(settings.get("PriceSectionVisibility"));

        if (settings.containsKey("TitleClickAction"))
            BookShelfTheme.TITLE_CLICK_ACTION = BookShelfTheme.EnumClickAction.getValue(
                    TextUtils.parseStringToInt(settings.get("TitleClickAction"), 0));
        if (settings.containsKey("BannerClickAction"))
            BookShelfTheme.BANNER_CLICK_ACTION = BookShelfTheme.EnumClickAction.getValue(
                    TextUtils.parseStringToInt(settings.get("BannerClickAction"), 0));
        if (settings.containsKey("EbookShareText"))
            BookShelfTheme.EBOOK_SHARE_TEXT = settings.get("EbookShareText");
        if (settings.containsKey("SampleMoreOptionToggle"))
            BookShelfTheme.SAMPLE_MORE_OPTION_TOGGLE = settings.get("SampleMoreOptionToggle");
    }

    /**
     * The colour, or currentColor when the value is not one Color.parseColor accepts.
     */
    private static int parseColor(String value, int currentColor) {
        try {
            // A null value throws inside the try and also keeps currentColor.
            return Color.parseColor(value.trim());
        } catch (Exception e) {
            Loge(TAG, "not a colour: " + value);
            return currentColor;
        }
    }
}

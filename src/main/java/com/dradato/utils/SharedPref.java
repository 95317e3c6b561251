package com.dradato.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The bookshelf's own preferences file. Its known keys are the constants of
 * {@link BookShelfSharedPrefKeys}; other classes may also keep their own keys in the file through
 * {@link #getBookShelfSharedPref(Context)}.
 */
public class SharedPref {

    /**
     * The file name on the device. Changing it leaves every stored value behind in the old file.
     */
    private static final String BOOKSHELF_PREF_NAME = "BookShelfSharedPref";

    /**
     * Kept after the first call that has a context, so that {@link #isNotchPresent} can read the
     * file without one.
     */
    private static SharedPreferences bookShelfSharedPref;

    /**
     * Keys of the bookshelf preferences; each is stored under its name.
     */
    public enum BookShelfSharedPrefKeys {
        /** Tab the library opens on, as a number string ("0" full titles, "2" samples). */
        LIBRARY_TAB_STATE,
        /** Whether a book has been extracted; cleared on logout. */
        BOOK_EXTRACTED_STATE,
        /** Whether the screen has a notch or visible status bar, measured once. */
        IS_NOTCH_PRESENT
    }

    public static SharedPreferences getBookShelfSharedPref(Context context) {
        // Opened once per process through the application context, so the cached object never
        // holds on to an Activity.
        if (bookShelfSharedPref == null) {
            bookShelfSharedPref = context.getApplicationContext().getSharedPreferences(BOOKSHELF_PREF_NAME,
                    Context.MODE_PRIVATE);
        }
        return bookShelfSharedPref;
    }

    public static void setValueBookShelf(Context context, BookShelfSharedPrefKeys key, String value) {
        // apply() updates memory at once and writes to disk in the background. A read right after
        // sees the new value.
        getBookShelfSharedPref(context).edit().putString(key.name(), value).apply();
    }

    public static void setValueBookShelf(Context context, BookShelfSharedPrefKeys key, boolean value) {
        getBookShelfSharedPref(context).edit().putBoolean(key.name(), value).apply();
    }

    public static String getValueBookShelf(Context context, BookShelfSharedPrefKeys key, String defaultValue) {
        // Each key must keep one type. getString throws ClassCastException when the key holds a
        // boolean.
        return getBookShelfSharedPref(context).getString(key.name(), defaultValue);
    }

    /**
     * The stored boolean for the key. Before any call with a context has opened the file in this
     * process, nothing can be read and false is returned.
     */
    public static boolean isNotchPresent(BookShelfSharedPrefKeys key) {
        // Without a context this cannot open the file itself. The answer depends on some earlier
        // call having cached it.
        if (bookShelfSharedPref == null) {
            return false;
        }
        return bookShelfSharedPref.getBoolean(key.name(), false);
    }
}

package com.dradato.utils;

import android.content.Context;
import android.graphics.Color;
import android.util.Base64;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * String helpers of the app (not android.text.TextUtils): reading text files, parsing setting
 * values, fitting text into views and the stored "user:password" value.
 */
public class TextUtils {

    private static final String TAG = "TextUtils";

    /**
     * The whole file as UTF-8 text, or "" when it cannot be read.
     */
    public static String getStringData(String path) {
        try {
            // convertStreamToString closes the stream and turns read errors into "" as well.
            return Utils.convertStreamToString(new FileInputStream(path));
        } catch (FileNotFoundException e) {
            Utils.Loge(TAG, "getStringData: " + e.getMessage());
            return "";
        }
    }

    /**
     * An open stream on the file (the caller closes it), or null when there is no such file.
     */
    public static InputStream readToInputStream(String path) {
        try {
            // The stream stays open. The caller has to close it.
            return new FileInputStream(new File(path));
        } catch (FileNotFoundException e) {
            Utils.Loge(TAG, "readToInputStream: " + e.getMessage());
            return null;
        }
    }

    public static String getStringFromRes(Context context, int resId) {
        return context.getResources().getString(resId);
    }

    /**
     * The text cut to maxLength characters with "..." added when it is longer.
     */
    public static String addDotOnLengthExceeds(String text, int maxLength) {
        // Null text comes back as null. A negative maxLength makes substring throw. Example:
        // "abcdef" with 3 gives "abc...", three characters longer than maxLength.
        if (text == null || text.length() <= maxLength)
            return text;
        return text.substring(0, maxLength) + "...";
    }

    /**
     * Shows the text in the view, ending in an ellipsis when it is wider than maxWidth pixels.
     */
    public static void setTVValue(TextView textView, String text, int maxWidth) {
        if (text == null)
            text = "";
        // A maxWidth of zero or less means no limit. ellipsize ends the text with a single "…"
        // character.
        if (maxWidth > 0)
            textView.setText(android.text.TextUtils.ellipsize(text, textView.getPaint(), maxWidth,
                    android.text.TextUtils.TruncateAt.END));
        else
            textView.setText(text);
    }

    /**
     * The literal text find replaced by replacement everywhere in source.
     */
    public static String replaceWith(String source, String find, String replacement) {
        // The text is matched literally, not as a regex. An empty find puts the replacement around
        // every character: "ab" with "" and "x" gives "xaxbx".
        return source.replace(find, replacement);
    }

    public static boolean parseStringToBoolean(String value) {
        // Only "true", in any case and with surrounding spaces, gives true. "1" or "yes" give
        // false.
        return value != null && value.trim().equalsIgnoreCase("true");
    }

    public static int parseStringToInt(String value, int defaultValue) {
        // " 42 " gives 42. Null, "", "4.2" or an out-of-range number give defaultValue.
        try {
            return Integer.parseInt(value.trim());
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * The colour value, or the default colour when value is not a colour Color.parseColor
     * accepts.
     */
    public static int parseStringToColor(String value, String defaultColor) {
        try {
            // Color.parseColor takes "#RRGGBB", "#AARRGGBB" and some colour names. A null value
            // also falls back.
            return Color.parseColor(value.trim());
        } catch (Exception e) {
            // A bad defaultColor is not caught and throws IllegalArgumentException out of this
            // method.
            return Color.parseColor(defaultColor);
        }
    }

    /**
     * From a stored "user:password" value: index 0 gives the user, index 1 the password (all
     * after the first ":"); "" when that part is missing.
     */
    public static String getUserNameOrPassWord(String userNamePassword, int index) {
        if (userNamePassword == null)
            return "";
        // Only the first ":" splits: "ann:pa:ss" gives "ann" for index 0 and "pa:ss" for index 1.
        // Without a colon the whole text is the user. Any index other than 0 asks for the
        // password.
        int colon = userNamePassword.indexOf(':');
        if (index == 0)
            return colon == -1 ? userNamePassword : userNamePassword.substring(0, colon);
        return colon == -1 ? "" : userNamePassword.substring(colon + 1);
    }

    /**
     * The credential as sent to the server's login: its UTF-8 bytes in Base64 (no line breaks).
     */
    public static String getEncryptedData(String data) {
        if (data == null)
            return "";
        try {
            // NO_WRAP leaves out the line breaks Base64 adds every 76 characters, which would
            // break a single header or field.
            return Base64.encodeToString(data.getBytes("UTF-8"), Base64.NO_WRAP);
        } catch (java.io.UnsupportedEncodingException e) {
            return "";
        }
    }
}

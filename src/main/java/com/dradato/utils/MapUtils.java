package com.dradato.utils;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.URI;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Turns key/value text into maps: a query string ("a=1&amp;b=2") or a JSON object ("{...}").
 */
public class MapUtils {

    /**
     * Only used to tag the log line when JSON text cannot be parsed.
     */
    private static final String TAG = "MapUtils";

    /**
     * A JSON object's members (values as text), or a query string's pairs with their values
     * URL-decoded; a pair without "=" gets "". Never null: empty for null or empty text. The map
     * is a HashMap.
     */
    public static Map<String, String> convertToMap(String text) {
        HashMap<String, String> map = new HashMap<>();
        // Blank or all-space text gives an empty map before any parsing. The map is new on every
        // call, so callers may change it.
        if (text == null || text.trim().equals(""))
            return map;
        String trimmed = text.trim();
        // Only text starting with "{" is read as JSON. Anything else, including a JSON array, is
        // split as a query string.
        if (trimmed.startsWith("{")) {
            try {
                JSONObject jsonObject = new JSONObject(trimmed);
                Iterator<String> keys = jsonObject.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // optString turns numbers, booleans and nested objects or arrays into their
                    // text form, so every value ends up a String.
                    map.put(key, jsonObject.optString(key));
                }
            } catch (JSONException e) {
                // Only the JSONObject constructor can throw here, before anything is put, so bad
                // JSON gives an empty map.
                Utils.Loge(TAG, "convertToMap: " + e.getMessage());
            }
            return map;
        }
        for (String pair : trimmed.split("&")) {
            // Skips the empty pieces left by "&&" or a leading "&".
            if (pair.equals(""))
                continue;
            // Splits at the first "=" only, so "b=x=y" gives b = "x=y". Only values are
            // URL-decoded, never keys, and a repeated key keeps its last value.
            int equals = pair.indexOf('=');
            if (equals == -1)
                map.put(pair, "");
            else
                map.put(pair.substring(0, equals), Encoder.utf8Decode(pair.substring(equals + 1)));
        }
        return map;
    }

    /**
     * The pairs of the uri's query; empty when it has none.
     */
    public static Map<String, String> convertToMapUriInString(URI uri) {
        // The raw query keeps its percent escapes, so convertToMap decodes each value exactly
        // once. A uri without a query gives null here, which comes back as an empty map.
        return convertToMap(uri.getRawQuery());
    }
}

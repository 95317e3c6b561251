package com.dradato.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * URL encoding with UTF-8, used for names and links stored or passed as text (SQL values, query
 * strings, internal links).
 */
public class Encoder {

    /**
     * The text URL-encoded as UTF-8 ("a b'c" gives "a+b%27c"); null stays null.
     */
    public static String utf8Encode(String text) {
        if (text == null)
            return null;
        try {
            // URLEncoder uses form encoding, so a space becomes "+", not "%20".
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return text;
        }
    }

    /**
     * The reverse of utf8Encode; null stays null, and text that is not valid URL encoding comes
     * back unchanged.
     */
    public static String utf8Decode(String text) {
        if (text == null)
            return null;
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return text;
        } catch (IllegalArgumentException e) {
            return text;
        }
    }
}

package com.dradato.xmltojson;

/**
 * Thrown when text is not a well formed object or a value is missing or of the wrong kind.
 */
public class JSONException extends RuntimeException {

    public JSONException(String message) {
        super(message);
    }
}

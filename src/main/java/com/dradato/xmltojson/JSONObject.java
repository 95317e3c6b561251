package com.dradato.xmltojson;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A name/value object read from text. Besides JSON it reads the looser form a Map prints,
 * "{key=value, other=text}": a name may be followed by ':' or '=', and a value that is not
 * quoted runs up to the next ',' or closing bracket. Values are kept as strings, nested
 * objects and lists.
 */
public class JSONObject {

    private final Map<String, Object> map = new LinkedHashMap<String, Object>();

    private String text;
    private int index;

    public JSONObject(String source) throws JSONException {
        text = source;
        index = 0;
        readObjectInto(this);
        if (nextClean() != 0) {
            throw error("Text after the object");
        }
    }

    private JSONObject() {
    }

    public String getString(String key) throws JSONException {
        Object value = get(key);
        if (value instanceof JSONObject || value instanceof List) {
            throw new JSONException("JSONObject[" + key + "] is not a string.");
        }
        return value.toString();
    }

    public boolean getBoolean(String key) throws JSONException {
        Object value = get(key);
        if (value instanceof String) {
            if (((String) value).equalsIgnoreCase("true")) {
                return true;
            } else if (((String) value).equalsIgnoreCase("false")) {
                return false;
            }
        }
        throw new JSONException("JSONObject[" + key + "] is not a Boolean.");
    }

    private Object get(String key) {
        Object value = map.get(key);
        if (value == null) {
            throw new JSONException("JSONObject[" + key + "] not found.");
        }
        return value;
    }

    // ---- reading ----

    private void readObjectInto(JSONObject object) {
        if (nextClean() != '{') {
            throw error("An object must begin with '{'");
        }
        char c = nextClean();
        if (c == '}') {
            return;
        }
        index--;
        while (true) {
            String key = readKey();
            c = nextClean();
            if (c != ':' && c != '=') {
                throw error("Expected ':' or '=' after a key");
            }
            object.map.put(key, readValue("}"));
            c = nextClean();
            if (c == '}') {
                return;
            } else if (c != ',') {
                throw error("Expected ',' or '}'");
            }
        }
    }

    private List<Object> readList() {
        List<Object> list = new ArrayList<Object>();
        index++; // the '['
        char c = nextClean();
        if (c == ']') {
            return list;
        }
        index--;
        while (true) {
            list.add(readValue("]"));
            c = nextClean();
            if (c == ']') {
                return list;
            } else if (c != ',') {
                throw error("Expected ',' or ']'");
            }
        }
    }

    private String readKey() {
        char c = nextClean();
        if (c == '"' || c == '\'') {
            return readQuoted(c);
        }
        int start = index - 1;
        while (index < text.length() && text.charAt(index) != ':' && text.charAt(index) != '=') {
            index++;
        }
        if (index >= text.length()) {
            throw error("Unterminated key");
        }
        String key = text.substring(start, index).trim();
        if (key.length() == 0) {
            throw error("Empty key");
        }
        return key;
    }

    private Object readValue(String closing) {
        char c = nextClean();
        if (c == '"' || c == '\'') {
            return readQuoted(c);
        } else if (c == '{') {
            index--;
            JSONObject object = new JSONObject();
            readObjectInto(object);
            return object;
        } else if (c == '[') {
            index--;
            return readList();
        } else if (c == 0) {
            throw error("Missing value");
        } else if (c == ',' || closing.indexOf(c) >= 0) {
            // "key=" with nothing after it, as a Map prints an empty string
            index--;
            return "";
        }
        int start = index - 1;
        while (index < text.length() && text.charAt(index) != ','
                && closing.indexOf(text.charAt(index)) < 0) {
            index++;
        }
        return text.substring(start, index).trim();
    }

    private String readQuoted(char quote) {
        StringBuilder sb = new StringBuilder();
        while (true) {
            if (index >= text.length()) {
                throw error("Unterminated string");
            }
            char c = text.charAt(index++);
            if (c == quote) {
                return sb.toString();
            }
            if (c != '\\') {
                sb.append(c);
                continue;
            }
            if (index >= text.length()) {
                throw error("Unterminated string");
            }
            c = text.charAt(index++);
            switch (c) {
                case 'b':
                    sb.append('\b');
                    break;
                case 't':
                    sb.append('\t');
                    break;
                case 'n':
                    sb.append('\n');
                    break;
                case 'f':
                    sb.append('\f');
                    break;
                case 'r':
                    sb.append('\r');
                    break;
                case 'u':
                    if (index + 4 > text.length()) {
                        throw error("Bad \\u escape");
                    }
                    try {
                        sb.append((char) Integer.parseInt(text.substring(index, index + 4), 16));
                    } catch (NumberFormatException e) {
                        throw error("Bad \\u escape");
                    }
                    index += 4;
                    break;
                default:
                    sb.append(c);
                    break;
            }
        }
    }

    /**
     * The next character that is not white space, or 0 at the end of the text.
     */
    private char nextClean() {
        while (index < text.length()) {
            char c = text.charAt(index++);
            if (!Character.isWhitespace(c)) {
                return c;
            }
        }
        return 0;
    }

    private JSONException error(String message) {
        return new JSONException(message + " at " + index);
    }
}

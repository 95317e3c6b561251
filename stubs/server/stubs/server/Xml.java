/*
 * Part of the server stand-in (see StubServer): it stands in for the app's own backend at
 * api.reader-app.example. Builds the XML of its replies.
 */
package stubs.server;

import java.nio.charset.StandardCharsets;

/** A small XML writer: elements opened and closed in order, leaves with escaped text. */
final class Xml {

    private final StringBuilder text = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
    private int depth;

    Xml open(String name) {
        indent();
        text.append('<').append(name).append(">\n");
        depth++;
        return this;
    }

    Xml close(String name) {
        depth--;
        indent();
        text.append("</").append(name).append(">\n");
        return this;
    }

    /** An element holding text; null is written as an empty element. */
    Xml leaf(String name, Object value) {
        indent();
        if (value == null || value.toString().isEmpty()) {
            text.append('<').append(name).append("/>\n");
        } else {
            text.append('<').append(name).append('>').append(escape(value.toString())).append("</").append(name)
                    .append(">\n");
        }
        return this;
    }

    /** An empty element with name and value attributes, the shape of a settings property. */
    Xml property(String element, String name, String value) {
        indent();
        text.append('<').append(element).append(" name=\"").append(escape(name)).append("\" value=\"")
                .append(escape(value)).append("\"/>\n");
        return this;
    }

    /** StatusCode ("1", or "failed" for a failed request), Status and Message: the nodes every caller of a status reply reads. */
    Xml status(boolean success, String message) {
        return leaf("StatusCode", success ? "1" : "failed").leaf("Status", success ? "success" : "Fail")
                .leaf("Message", message);
    }

    byte[] bytes() {
        return text.toString().getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public String toString() {
        return text.toString();
    }

    private void indent() {
        for (int i = 0; i < depth; i++) {
            text.append("    ");
        }
    }

    static String escape(String value) {
        StringBuilder escaped = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '<':
                    escaped.append("&lt;");
                    break;
                case '>':
                    escaped.append("&gt;");
                    break;
                case '&':
                    escaped.append("&amp;");
                    break;
                case '"':
                    escaped.append("&quot;");
                    break;
                default:
                    escaped.append(c);
            }
        }
        return escaped.toString();
    }
}

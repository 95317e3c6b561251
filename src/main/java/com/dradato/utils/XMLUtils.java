package com.dradato.utils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Reads single values out of the server's XML replies, such as
 * &lt;Response&gt;&lt;StatusCode&gt;1&lt;/StatusCode&gt;&lt;Status&gt;success&lt;/Status&gt;...&lt;/Response&gt;.
 */
public class XMLUtils {

    private static final String TAG = "XMLUtils";

    /**
     * One value per name, in the order of the names: the text of the first element of that name
     * or, with isAttribute, the first attribute of that name on any element. A name not found,
     * a null stream or XML that cannot be read gives "". The stream is left open.
     */
    public static String[] getDocNodeValue(InputStream inputStream, String[] nodeNames, boolean isAttribute) {
        // Every slot is filled first, so a missing name or a parse failure yields "" and never
        // null. Names read before an exception keep their values.
        String[] values = new String[nodeNames.length];
        for (int i = 0; i < values.length; i++) {
            values[i] = "";
        }
        if (inputStream == null)
            return values;
        try {
            Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(inputStream);
            for (int i = 0; i < nodeNames.length; i++) {
                values[i] = getValue(document, nodeNames[i], isAttribute);
            }
        } catch (Exception e) {
            Utils.Loge(TAG, "getDocNodeValue: " + e.getMessage());
        }
        return values;
    }

    /**
     * As {@link #getDocNodeValue(InputStream, String[], boolean)} for a reply given as text.
     */
    public static String[] getDocNodeValue(String xml, String[] nodeNames, boolean isAttribute) {
        InputStream inputStream = null;
        if (xml != null) {
            try {
                // If encoding fails the stream stays null, and every value is then "".
                inputStream = new ByteArrayInputStream(xml.getBytes("UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return getDocNodeValue(inputStream, nodeNames, isAttribute);
    }

    /**
     * The value of one name; with closeStream the stream is closed afterwards.
     */
    public static String getDocNodeValue(InputStream inputStream, String nodeName, boolean isAttribute,
                                         boolean closeStream) {
        // With closeStream the stream is closed even when reading it failed.
        String value = getDocNodeValue(inputStream, new String[]{nodeName}, isAttribute)[0];
        if (closeStream && inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return value;
    }

    private static String getValue(Document document, String name, boolean isAttribute) {
        if (isAttribute) {
            // "*" lists elements in document order, root included, so the attribute comes from the
            // earliest element that carries it.
            NodeList elements = document.getElementsByTagName("*");
            for (int i = 0; i < elements.getLength(); i++) {
                Element element = (Element) elements.item(i);
                if (element.hasAttribute(name))
                    return element.getAttribute(name);
            }
            return "";
        }
        NodeList nodes = document.getElementsByTagName(name);
        if (nodes.getLength() == 0)
            return "";
        // getTextContent joins the text of all descendants, and trimming turns "<Status> success
        // </Status>" into "success".
        return nodes.item(0).getTextContent().trim();
    }
}

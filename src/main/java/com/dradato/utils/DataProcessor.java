package com.dradato.utils;

import com.dradato.baselibrary.ComponentData;
import com.dradato.baselibrary.ObjectParser;
import com.dradato.baselibrary.PropertyHandler;
import com.dradato.baselibrary.XMLParser;

import org.dom4j.Node;

import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.xpath.XPathConstants;

/**
 * Reads the property sections of a book's XML into maps, one map per item:
 * a ".../properties" section gives one map of its &lt;Property name value/&gt; children, an
 * ".../objects" section one map per &lt;object&gt; (its attributes and Property children).
 */
public class DataProcessor {

    /**
     * The node at the (absolute) xpath in the parser's document, or null.
     */
    public static Node parseXMLNode(String xpath, XMLParser xmlParser) {
        if (xpath == null || xmlParser == null)
            return null;
        // Any result that is not a single dom4j Node gives null.
        Object node = xmlParser.parse(xpath, XPathConstants.NODE);
        return node instanceof Node ? (Node) node : null;
    }

    /**
     * The section at xpath below the component node (xpath written from the component, e.g.
     * "/sections/section[@name='ComponentProperties']/properties"). With no xpath the section
     * named sectionName is read.
     */
    public static ArrayList<HashMap<String, String>> parseProperties(Node componentNode, String sectionName,
                                                                     String xpath) {
        // An empty xpath counts as no xpath. For example, sectionName "ComponentProperties" gives
        // "/sections/section[@name='ComponentProperties']/properties".
        if (xpath == null || xpath.equals(""))
            xpath = "/sections/section[@name='" + sectionName + "']/properties";
        return parseSection(componentNode, xpath);
    }

    /**
     * The section at xpath below the component held by componentData.
     */
    public static ArrayList<HashMap<String, String>> parseProperties(String xpath, ComponentData componentData) {
        if (componentData == null)
            return null;
        // Unlike the overload above, there is no default section here.
        return parseSection(componentData.getComponentNode(), xpath);
    }

    /**
     * The &lt;properties&gt; items inside the node.
     */
    public static ArrayList<HashMap<String, String>> parsePropertiesFromNode(Node node) {
        return parsePropertiesFromNode(node, PropertyHandler.PROPERTIES);
    }

    /**
     * One map per element named itemTag inside the node; null for no node.
     */
    public static ArrayList<HashMap<String, String>> parsePropertiesFromNode(Node node, String itemTag) {
        // A missing section arrives here as null and gives null as well.
        if (node == null)
            return null;
        return new ObjectParser().parseObjectNode(node, itemTag);
    }

    private static ArrayList<HashMap<String, String>> parseSection(Node componentNode, String xpath) {
        // No component node gives null, the same as a missing section.
        if (componentNode == null)
            return null;
        // The leading "." makes the xpath relative to the component node: "./sections/...".
        Node sectionNode = componentNode.selectSingleNode("." + xpath);
        // An objects section gives one map per object element. Any other section gives one map per
        // properties element.
        String itemTag = xpath.endsWith("/objects") ? PropertyHandler.OBJECT : PropertyHandler.PROPERTIES;
        return parsePropertiesFromNode(sectionNode, itemTag);
    }
}

package com.dradato.baselibrary;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.xpath.XPathConstants;

import org.dom4j.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Builds a component's content list (its media items or pages) from the &lt;groups&gt; node of the
 * book XML, with ContentHandler.
 */
public class ContentParser {

    /**
     * The items of every group below the node at xpath, as one list sorted by their order
     * attribute (items with the same order keep the XML's order). Group names are not entries of
     * the list. A missing node or unreadable XML gives an empty list.
     */
    public ArrayList<ContentData> parseContent(String xpath, XMLParser xmlParser) {
        ArrayList<ContentData> contentList = new ArrayList<ContentData>();
        if (xmlParser == null)
            return contentList;
        Object node = xmlParser.parse(xpath, XPathConstants.NODE);
        // When no node matches the xpath the result is null, which is not a Node, so the list
        // stays empty.
        if (!(node instanceof Node))
            return contentList;
        try {
            SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
            // ContentHandler matches elements by their local name, which needs a namespace-aware
            // reader.
            saxParserFactory.setNamespaceAware(true);
            XMLReader xmlReader = saxParserFactory.newSAXParser().getXMLReader();
            // Entities declared outside the node's text are not fetched while parsing.
            xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            ContentHandler contentHandler = new ContentHandler();
            // One flat list for all groups: with folders included each group would start a new
            // list and only the last group's items would be returned.
            contentHandler.setIncludeFolder(false);
            xmlReader.setContentHandler(contentHandler);
            // ContentHandler is a SAX handler, so the dom4j node is written back out as XML text
            // and read again.
            xmlReader.parse(new InputSource(new StringReader(XMLParser.nodeToString((Node) node))));
            contentList = contentHandler.getContentData();
            Collections.sort(contentList);
        } catch (ParserConfigurationException e) {
            // contentList is replaced only after a complete parse, so any failure returns the
            // empty list.
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return contentList;
    }
}

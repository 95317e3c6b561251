package com.dradato.baselibrary;

import java.io.File;

import javax.xml.namespace.QName;
import javax.xml.xpath.XPathConstants;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;

/**
 * Holds one book XML file (app.xml, sampleapp.xml or a component's own XmlFile) as a dom4j
 * document and answers XPath queries on it. The result type is named with the JAXP constants:
 * NODE gives the first matching org.dom4j.Node (an Element for element paths), STRING the
 * string value of the path, NODESET the list of matching nodes.
 */
public class XMLParser {

    private Document document;

    /**
     * Reads the whole file at once. A missing or malformed file is logged and leaves the parser
     * empty, so every query then answers null.
     */
    public XMLParser(String xmlFilePath) {
        try {
            // createDefault is dom4j's reader with external entity and DTD loading turned off.
            document = SAXReader.createDefault().read(new File(xmlFilePath));
        } catch (DocumentException e) {
            e.printStackTrace();
        }
    }

    public Object parse(String xPath, QName returnType) {
        if (document == null)
            return null;
        if (XPathConstants.STRING.equals(returnType)) {
            return document.valueOf(xPath);
        } else if (XPathConstants.NODESET.equals(returnType)) {
            // A list of the matches, empty when nothing matches.
            return document.selectNodes(xPath);
        }
        // NODE, and any other type such as BOOLEAN or NUMBER, gives the first match, or null when
        // nothing matches.
        return document.selectSingleNode(xPath);
    }

    /**
     * The node and everything below it as XML text, or null for no node.
     */
    public static String nodeToString(Node node) {
        if (node == null)
            return null;
        return node.asXML();
    }
}

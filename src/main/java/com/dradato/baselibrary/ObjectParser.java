/*
 * Parses the XML held in a dom4j node by serialising it to text and running it through one SAX
 * reader whose handler collects properties. The reader and handler are built once in the
 * constructor and reused on every parse call. Each call sets the handler's item tag first, then
 * parses, and returns the handler's list.
 */
package com.dradato.baselibrary;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.dom4j.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * It parse the xml, embedded in Object Property
 * 
 * 
 */
public class ObjectParser
{
  private SAXParserFactory saxParserFactory;
  private SAXParser saxParser;
  private XMLReader xmlReader;
  private PropertyHandler propertyHandler;

  public ObjectParser()
  {
    // On a configuration or SAX error only a stack trace is printed, and the fields set so far
    // stay as they are.
    try
    {
      saxParserFactory = SAXParserFactory.newInstance();
      saxParserFactory.setNamespaceAware(true);
      saxParser = saxParserFactory.newSAXParser();
      xmlReader = saxParser.getXMLReader();
      propertyHandler = new PropertyHandler();
      xmlReader.setContentHandler(propertyHandler);
      // Do not resolve external entities in the embedded XML
      xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
      xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    }
    catch (ParserConfigurationException e)
    {
      e.printStackTrace();
    }
    catch (SAXException e)
    {
      e.printStackTrace();
    }
  }

  public ArrayList<HashMap<String, String>> parseObjectNode(Node objectNode)
  {
    // Defaults the item tag to "properties".
    return parseObjectNode(objectNode, "properties");
  }

  public ArrayList<HashMap<String, String>> parseObjectNode(Node objectNode, String objectTag)
  {
    ByteArrayInputStream bai = null;
    try
    {
      String xmlEmbed = XMLParser.nodeToString(objectNode);
      // A node that cannot be turned into text yields null without parsing.
      if (xmlEmbed == null)
        return null;
      // getBytes uses the platform default charset, so the text is encoded with that charset
      // before parsing.
      bai = new ByteArrayInputStream(xmlEmbed.getBytes());
      // The tag must be set before parse, since the handler uses it while reading the stream.
      propertyHandler.setNewItemName(objectTag);
      xmlReader.parse(new InputSource(bai));
      return propertyHandler.getPropertyList();

    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
    catch (SAXException e)
    {
      e.printStackTrace();
    }
    finally
    {
      // Runs on success, failure and the early return alike.
      closeInputStream(bai);
    }
    // Reached only after an IOException or SAXException, so a failed parse returns null just like
    // a null node.
    return null;
  }

  private void closeInputStream(InputStream ins)
  {
    try
    {
      if (ins != null)
      {
        ins.close();
      }
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
  }
}

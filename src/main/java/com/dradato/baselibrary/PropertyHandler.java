package com.dradato.baselibrary;

import java.util.ArrayList;
import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * PropertyHandler is used to get the property values
 * from NEW_ITEM_NAME section of the
 * given XML file.
 *
 * @see org.xml.sax.helpers.DefaultHandler
 */

public class PropertyHandler extends DefaultHandler {


    // Constants to define startElement
    /*<page>
        <properties>
        ....
        ....
        <properties>
    </page>
    For most of the cases, the NEW_ITEM_NAME value is <properties>
    but for some we will have it to other values like
    <alltitles>
        <objects>
        ...
        </objects>
    </alltitles>
    NEW_ITEM_NAME will be <objects>
     */
    public static final String OBJECT = "object";
    /**
     * PROPERTIES is the default item tag. Switch to OBJECT or another tag with setNewItemName
     * before parsing.
     */
    public static final String PROPERTIES = "properties";
    public static final String PAGE = "page";
    // New item name representer.
    private String NEW_ITEM_NAME = PROPERTIES;
    //the isCdata is used to track whether we need to expect
    //the values as CDATA or there is a value corresponding to the item.
    private boolean isCdata = false;

    //holds property name that is being parsed
    private String propertyName;
    //holds property value that is being parsed
    private String propertyValue;
    // Holds single section of the item.
    HashMap<String, String> attributemap;
    // Holds list of all the items
    ArrayList<HashMap<String, String>> propertylist;

    /**
     * Set the parsed NewItem name
     *
     * @param newItemName
     */
    public void setNewItemName(String newItemName) {
        // Set this before parsing. Matching on the tag name ignores case.
        this.NEW_ITEM_NAME = newItemName;
    }

    /**
     * @return List of HashMaps as properties
     */
    public ArrayList<HashMap<String, String>> getPropertyList() {
        // This is null until a document has been parsed. Items that had no attributes or
        // properties are left out.
        return propertylist;
    }

    // Event Handlers
    @Override
    public void startDocument() throws SAXException {

        // create a new ArrayList
        propertylist = new ArrayList<HashMap<String, String>>();
    }

    // This will be called when it v reads any open tag like <item> along with
    // values.
    // Here we can get the attribute name and value.
    @Override
    public void startElement(String uri, String name, String qName, Attributes atts) throws SAXException {
        // If it reaches inside the item tag, create a new HashMap.

        if (name.equalsIgnoreCase(NEW_ITEM_NAME)) {
            // Get all its attribute names.
            attributemap = new HashMap<String, String>();

            // Each item starts a fresh map, holding its own attributes first.
            if (atts != null) {
                for (int i = 0; i < atts.getLength(); i++) {
                    String attributename = atts.getLocalName(i);
                    String value = atts.getValue(i);
                    attributemap.put(attributename, value);
                }
            }

        } else if (name.equalsIgnoreCase("Property")) {
            // Enter into this tag only for tags with name and value
            // attributes.
            propertyName = atts.getValue("name");
            // A property that has no value attribute takes its text content as the value instead.
            propertyValue = atts.getValue("value");

            // check if it is CDATA.
            if (propertyValue == null)
                isCdata = true;
        } else if (atts != null && attributemap != null) {
            // Attributes of any other element nested in the current item are merged into that
            // item's map. A later duplicate name overwrites an earlier one.
            for (int i = 0; i < atts.getLength(); i++) {
                String attributename = atts.getLocalName(i);
                String value = atts.getValue(i);
                attributemap.put(attributename, value);

            }
        }

    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {

        // Text is captured only between a value-less Property's start and end tags; the parser may
        // deliver it in several chunks, which are joined.
        if (isCdata) {
            String tempString = new String(ch, start, length);

            this.propertyValue = this.propertyValue == null ? tempString : this.propertyValue + tempString;
        }
    }

    @Override
    //This will be called when it v reads any end tag like </item>. Here we
    //add the object we have parsed to the list.
    public void endElement(String uri, String name, String qName) throws SAXException {
        // Matching uses the local name, so the parser must report local names, for example by
        // being namespace aware.
        if (name.equalsIgnoreCase(NEW_ITEM_NAME)) {
            // adding HashMap into ArrayList
            if (attributemap.size() > 0)
                propertylist.add(attributemap);
            attributemap = null;
        } else if (name.equalsIgnoreCase("Property")) {
            // Reset here so that text after this Property is not taken as its value.
            isCdata = false;

            // A Property must sit inside an item element, otherwise attributemap is null here.
            attributemap.put(propertyName, propertyValue);

        }
    }

    @Override
    public void endDocument() throws SAXException {
    }
}

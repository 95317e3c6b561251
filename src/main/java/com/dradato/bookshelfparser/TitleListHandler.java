package com.dradato.bookshelfparser;

import com.dradato.utils.Utils;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * Reads a reply that lists titles: every event goes to TitleXmlHandler, which builds the titles,
 * and the reply's own elements around them are kept here: the filter tags (Tag elements inside
 * FilterTags), ServerTimeStamp and StoreCount, and in the store's reply its banners (each Banner's
 * child elements by name) and its groups (each Group's GroupName with one row per Title, holding
 * the title's TitleId).
 */
class TitleListHandler extends DefaultHandler {

    private final TitleXmlHandler titleXmlHandler;
    private StringBuilder curCharValue = new StringBuilder();
    private boolean isFilterTagsNode = false;

    final ArrayList<String> filterTags = new ArrayList<>();
    String serverTimeStamp = "";
    int storeCount = 0;
    final ArrayList<HashMap<String, String>> banners = new ArrayList<>();
    final LinkedHashMap<String, ArrayList<HashMap<String, String>>> groups = new LinkedHashMap<>();
    private HashMap<String, String> banner = null;
    private ArrayList<HashMap<String, String>> groupTitles = null;
    private String groupTitleId = null;

    /**
     * Parses a reply, with the download state of each title taken from mapBooksFromDB, and closes
     * the stream. A reply that cannot be read or parsed gives an empty handler.
     */
    static TitleListHandler parse(InputStream inputStream, HashMap<String, String> mapBooksFromDB) {
        TitleListHandler handler = new TitleListHandler(mapBooksFromDB);
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            // TitleXmlHandler matches on localName, which only a namespace-aware parser fills.
            factory.setNamespaceAware(true);
            SAXParser parser = factory.newSAXParser();
            parser.parse(inputStream, handler);
            return handler;
        } catch (Exception e) {
            e.printStackTrace();
            // A fresh handler, so nothing half-read from a broken reply reaches the caller.
            return new TitleListHandler(mapBooksFromDB);
        } finally {
            // Runs after success and failure alike, so the stream is always closed here.
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    TitleListHandler(HashMap<String, String> mapBooksFromDB) {
        titleXmlHandler = new TitleXmlHandler(mapBooksFromDB);
    }

    LinkedHashMap<String, TitleObject> getTitles() {
        return titleXmlHandler.getTitles();
    }

    @Override
    public void startDocument() throws SAXException {
        titleXmlHandler.startDocument();
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes)
            throws SAXException {
        // Names here match in any letter case.
        if (localName.equalsIgnoreCase("FilterTags")) {
            isFilterTagsNode = true;
        } else if (localName.equalsIgnoreCase("Banner")) {
            banner = new HashMap<>();
        } else if (localName.equalsIgnoreCase("Group")) {
            groupTitles = new ArrayList<>();
        }
        // Holds only the text since the latest start tag.
        curCharValue = new StringBuilder();
        // Every event goes on to TitleXmlHandler after this handler's own bookkeeping, Banner and
        // Group elements included.
        titleXmlHandler.startElement(uri, localName, qName, attributes);
    }

    @Override
    public void characters(char[] chars, int start, int length) throws SAXException {
        curCharValue.append(chars, start, length);
        titleXmlHandler.characters(chars, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        if (localName.equalsIgnoreCase("FilterTags")) {
            isFilterTagsNode = false;
        } else if (isFilterTagsNode && localName.equalsIgnoreCase("Tag")) {
            filterTags.add(curCharValue.toString().trim());
        } else if (localName.equalsIgnoreCase("ServerTimeStamp")) {
            serverTimeStamp = curCharValue.toString().trim();
        } else if (localName.equalsIgnoreCase("StoreCount")) {
            // A StoreCount that is not an integer throws, which ends the parse, so the whole reply
            // is lost (see parse).
            storeCount = Integer.parseInt(curCharValue.toString().trim());
        }
        // While a Banner is open, every element that ends inside it is stored by name, nested ones
        // too; a repeated name keeps the last text.
        if (banner != null) {
            if (localName.equalsIgnoreCase("Banner")) {
                banners.add(banner);
                banner = null;
            } else {
                banner.put(localName, curCharValue.toString().trim());
            }
        } else if (groupTitles != null) {
            if (localName.equalsIgnoreCase("GroupName")) {
                // The group's list is stored now and filled later, so rows that end before or
                // after GroupName all land in it. A Group without a GroupName is dropped. A
                // repeated GroupName replaces the list but keeps the first one's place in the
                // order.
                groups.put(curCharValue.toString().trim(), groupTitles);
            } else if (localName.equalsIgnoreCase("TitleId")) {
                // the same id as TitleXmlHandler keys the title with
                groupTitleId = Utils.getBookIDWithISBN(curCharValue.toString().trim());
            } else if (localName.equalsIgnoreCase("Title")) {
                HashMap<String, String> row = new HashMap<>();
                // This is the last TitleId seen inside a Group. A Title without its own TitleId
                // gets the one before it, or null if none has come yet.
                row.put("TitleId", groupTitleId);
                groupTitles.add(row);
            } else if (localName.equalsIgnoreCase("Group")) {
                groupTitles = null;
            }
        }
        titleXmlHandler.endElement(uri, localName, qName);
    }

    @Override
    public void endDocument() throws SAXException {
        titleXmlHandler.endDocument();
    }
}

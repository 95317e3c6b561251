/*
 * Parses a title-list XML document with SAX into an ordered map of TitleObject instances keyed by
 * title ID. It also merges in download status from a map loaded from the database. characters()
 * accumulates text, and endElement copies the trimmed text into a per-title field chosen by the
 * lower-cased element name. On the closing title element it builds the object, reconciles its
 * download status against the stored version or checksum, stores it and resets the per-title
 * fields. The scalar fields carry state between callbacks, so each title's child elements must
 * close before its title element does.
 */
package com.dradato.bookshelfparser;

import android.text.TextUtils;

import com.dradato.utils.Utils;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class TitleXmlHandler extends DefaultHandler {

    /**
     * Insertion order follows document order. A repeated title ID replaces the earlier object but
     * keeps that earlier position, as LinkedHashMap does on re-insertion.
     */
    private LinkedHashMap<String, TitleObject> mapTitles = null;
    /**
     * Keyed by title ID (value: stored download status) plus ID + "_version", "_checksum" and
     * "_zipstatus". The status and zip status values must parse as ints.
     */
    private HashMap<String, String> mapBooksFromDB;

    /**
     * Holds all text since the last end tag. It is replaced with a fresh buffer after every
     * endElement, never at a start tag.
     */
    private StringBuffer curCharValue = new StringBuffer();

    /**
     * Starts as "" rather than null, so a title without a titleid element is stored under the key
     * "".
     */
    private String titleID = "";
    private String titleName = null;
    private String titleImage = null;
    private String cdnTitleImage = null;
    private String titleAuthorName = null;
    private String productIdentifier = null;
    private String bookChecksum = null;
    private String bookVersion = null;
    private String imageChecksum = null;
    private String isSampleTitleExist = null;
    private String price = null;
    private String listPrice = null;
    private String titleSubscribedPrice = null;
    private int titlePurchaseStatus;

    private HashMap<String, Boolean> mapTags = null;
    /**
     * True only between the start and end of a Tags element, which limits which name elements
     * count as tags.
     */
    private boolean isTagNode = false;
    private int purchasedUnderSubscription;
    private String shelfId = "";
    private int titleType = 1;
    private String shelfName = "";
    private String priceExpiryText = "";

    /**
     * The map must be non-null, because endElement calls containsKey on it for every title.
     */
    public TitleXmlHandler(HashMap<String, String> mapBooksFromDB) {
        this.mapBooksFromDB = mapBooksFromDB;
    }

    /**
     * Returns null until startDocument has run.
     */
    public LinkedHashMap<String, TitleObject> getTitles() {
        return mapTitles;
    }

    @Override
    public void startDocument() throws SAXException {
        // Fresh maps at each document start mean reusing the handler for another parse does not
        // keep earlier titles.
        mapTitles = new LinkedHashMap<>();
        mapTags = new HashMap<>();
    }

    @Override
    public void startElement(String uri, String localName, String qName,
                             Attributes attributes) throws SAXException {

        // Matching uses localName, which SAX fills only when the parser is namespace-aware. Each
        // Tags element starts a new map, so tags seen before it for the same title are discarded.
        if (localName.equalsIgnoreCase("Tags")) {
            //create a new  hashmap node
            mapTags = new LinkedHashMap<>();
            isTagNode = true;
        }
    }

    @Override
    public void characters(char[] chars, int start, int length)
            throws SAXException {
        // SAX may split one text node across several calls, so the chunks are appended rather than
        // replacing the buffer.
        curCharValue.append(new String(chars, start, length));
    }

    @Override
    public void endElement(String uri, String localName, String qName)
            throws SAXException {

        // Element names are matched after lower-casing, so case in the XML does not matter.
        // Unlisted elements only cause the buffer reset that follows the switch.
        switch (localName.toLowerCase()) {

            case "titleid":
                // The normalized ID is the one used both for the database lookup and as the map
                // key.
                titleID = Utils.getBookIDWithISBN(curCharValue.toString().trim());
                break;
            case "titlename":
                titleName = curCharValue.toString().trim();
                break;

            case "titleimage":
                titleImage = curCharValue.toString().trim();
                break;

            case "titleimagecdn":
                cdnTitleImage = curCharValue.toString().trim();
                break;

            case "titlesubheading":
                titleAuthorName = curCharValue.toString().trim();
                break;

            case "productidentifier":
                productIdentifier = curCharValue.toString().trim();
                break;

            case "checksum":
                bookChecksum = curCharValue.toString().trim();
                break;

            case "titleimagechecksum":
                imageChecksum = curCharValue.toString().trim();
                break;

            case "name":
                // A tag name maps to true, and repeated names collapse into one entry. Name
                // elements outside Tags are ignored.
                if (isTagNode)
                    mapTags.put(curCharValue.toString().trim(), true);
                break;

            case "tags":
                isTagNode = false;
                break;

            case "titleprice":
                price = curCharValue.toString().trim();
                break;

            case "titlepurchasestatus":
                // Empty or non-numeric text throws NumberFormatException out of endElement, and
                // the same applies to purchasedundersubscription and titletype.
                titlePurchaseStatus = Integer.parseInt(curCharValue.toString()
                        .trim());
                break;
            case "sampletitleexists":
                isSampleTitleExist = curCharValue.toString().trim();
                break;

            case "titlesubscribedprice":
                titleSubscribedPrice = curCharValue.toString().trim();
                break;

            case "purchasedundersubscription":
                purchasedUnderSubscription = Integer.parseInt(curCharValue.toString().trim());
                break;

            case "shelfid":
                shelfId = curCharValue.toString().trim();
                break;

            case "titletype":
                titleType = Integer.parseInt(curCharValue.toString().trim());
                break;
            case "shelfname":
                shelfName = curCharValue.toString().trim();
                break;
            case "listprice":
                listPrice = curCharValue.toString().trim();
                break;

            case "priceexpiry":
                priceExpiryText = curCharValue.toString().trim();
                break;
            case "titleversion":
                bookVersion = curCharValue.toString().trim();
                break;
            case "title":
                // The default of 4 reaches the object only inside the database branch below.
                // Titles absent from mapBooksFromDB keep the 0 the constructor leaves.
                int downloadStatus = 4, downlodStatusFromDb;
                // Null is passed for the downloaded date, size and sample checksum, since the XML
                // does not supply them here.
                TitleObject titleObject = new TitleObject(titleID, titleName,
                        titleImage, titleAuthorName, productIdentifier,
                        bookChecksum, imageChecksum, mapTags, price,
                        titlePurchaseStatus, bookVersion, null, null,
                        isSampleTitleExist, null, titleSubscribedPrice,
                        purchasedUnderSubscription, cdnTitleImage, shelfId, titleType, shelfName);
                titleObject.setPrice(price);
                titleObject.setListPrice(listPrice);
                titleObject.setExpiryMessage(priceExpiryText);
                isSampleTitleExist = null;
                // The stored status is kept unless the title changed while it was stored as 2 with
                // a zip status other than 1. In that case the status becomes 4. Development titles
                // compare checksums and others compare versions, both case-insensitively. For
                // example, stored status "2", zip status "0", stored version "1.0" and XML version
                // "1.1" give 4; with zip status "1" the status stays 2.
                if (mapBooksFromDB.containsKey(titleID)) {
                    String versionKey = titleID + "_version";
                    String checkSumKey = titleID + "_checksum";
                    String zipStatusKey = titleID + "_zipstatus";
                    downlodStatusFromDb = Integer.parseInt(mapBooksFromDB.get(titleID));
                    // When the title ID is present but its _zipstatus key is missing,
                    // Integer.parseInt(null) throws NumberFormatException.
                    int zipstatusfromDb = Integer.parseInt(mapBooksFromDB.get(zipStatusKey));
                    if (Utils.isDevelopmentTitle(titleID)) {
                        if (mapBooksFromDB.containsKey(checkSumKey) &&
                                !TextUtils.isEmpty(mapBooksFromDB.get(checkSumKey)) &&
                                !TextUtils.isEmpty(bookChecksum)) {
                            if (!(mapBooksFromDB.get(checkSumKey).equalsIgnoreCase(bookChecksum)) &&
                                    downlodStatusFromDb == 2 && zipstatusfromDb != 1) {
                                Utils.Logv("mira_sample", "mira_sample_bookCheckSumKey" + checkSumKey);
                            } else {
                                downloadStatus = downlodStatusFromDb;
                            }
                        } else {
                            downloadStatus = downlodStatusFromDb;
                        }
                    } else {
                        // When either version is missing or empty, the stored status is used
                        // without any comparison.
                        if (mapBooksFromDB.containsKey(versionKey) &&
                                !TextUtils.isEmpty(mapBooksFromDB.get(versionKey)) &&
                                !TextUtils.isEmpty(bookVersion)) {
                            if (!(mapBooksFromDB.get(versionKey).equalsIgnoreCase(bookVersion)) &&
                                    downlodStatusFromDb == 2 && zipstatusfromDb != 1) {
                                Utils.Logv("mira_sample", "mira_sample_bookCheckSumKey" + checkSumKey);
                            } else {
                                downloadStatus = downlodStatusFromDb;
                            }
                        } else {
                            downloadStatus = downlodStatusFromDb;
                        }
                    }
                    titleObject.setDownloadStatus(downloadStatus);

                }

                // A later title with the same ID overwrites this entry.
                mapTitles.put(titleID, titleObject);
                // Resetting here keeps the next title from inheriting values its XML omits, such
                // as price or shelf data.
                clearValues();
                break;
        }
        // reset for next node
        curCharValue = new StringBuffer();
    }

    @Override
    public void endDocument() throws SAXException {
        Utils.Logd("xml parse end doc custombook xml",
                "xml parse end doc custombook xml");
    }

    /**
     * Resets per-title state to the field defaults, except that bookVersion becomes "" rather than
     * null. A new tag map means a title with no Tags element gets an empty map instead of the
     * previous title's tags.
     */
    private void clearValues() {
        titleAuthorName = "";
        titleID = "";
        titleName = null;
        titleImage = null;
        cdnTitleImage = null;
        titleAuthorName = null;
        productIdentifier = null;
        bookChecksum = null;
        imageChecksum = null;
        isSampleTitleExist = null;
        price = null;
        titleSubscribedPrice = null;
        titlePurchaseStatus = 0;
        purchasedUnderSubscription = 0;
        shelfId = "";
        titleType = 1;
        shelfName = "";
        listPrice = null;
        bookVersion = "";
        priceExpiryText = "";
        mapTags = new LinkedHashMap<>();
    }

}

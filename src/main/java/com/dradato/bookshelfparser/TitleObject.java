/*
 * Holds one title's catalogue data as a serializable object: its identity, display fields,
 * checksums, prices, purchase and subscription state, download and unzip progress, and shelf
 * placement. Each of the three constructors fills a different subset of fields, and the rest keep
 * their declared defaults. TitleXmlHandler uses the widest constructor while parsing, then sets
 * list price, expiry text and download status through setters. The price getters are not pure:
 * they write a normalized value back into the field, so later reads and serialized copies see that
 * value.
 */
package com.dradato.bookshelfparser;

import com.dradato.purchase.PurchaseStates;
import com.dradato.utils.Utils;

import java.io.Serializable;
import java.util.HashMap;

public class TitleObject implements Serializable {

    /**
     * The UID is fixed at 1, so serialized instances are still treated as compatible after fields
     * change; fields missing from the stream get Java defaults.
     */
    private static final long serialVersionUID = 1L;
    private String titleName;
    private String titleID;
    private String titleAuthorName;
    private String titleImage;
    private String bookChecksum;
    private String imageChecksum;
    private String productIdentifier;
    private String bookDownloadUrl;
    private String unzipLocation;
    private String zipFilePath;
    private String cdnTitleImage = null;
    //for sample
    private String SampleTitleChecksum = null;
    /**
     * Kept as the raw text from the source (TitleXmlHandler passes the trimmed element text) and
     * never parsed into a boolean here.
     */
    private String isSampleTitleExist = null;
    /**
     * The empty default reads back as "0.0" through gettitleSubscribedPrice, which also stores
     * that value.
     */
    private String titleSubscribedPrice = "";

    /**
     * Only the first constructor and setId set this; the other constructors leave it 0.
     */
    private int id;
    /**
     * The second and third constructors leave this 0, and TitleXmlHandler overwrites it only for
     * titles that appear in its database map.
     */
    private int downloadStatus;
    /**
     * Each constructor converts an int code to this enum through PurchaseStates.getValue.
     */
    private PurchaseStates titlePurchaseState;

    /**
     * Tag names mapped to true. The constructors store the caller's map reference, so a caller
     * that later changes that map changes this object's tags too.
     */
    private HashMap<String, Boolean> mapTags;
    private String price;
    private int progress;
    /**
     * Starts at -1 until setZipStatus records a status.
     */
    private int ZipStatus = -1;
    private String bookVersion;
    private String bookDownloadedDate;
    private String bookSize;

    //shelf changes
    private String shelfId = "";
    private String shelfName = "";
    /**
     * A default of 1 matches the value TitleXmlHandler resets to between titles.
     */
    private int titleType = 1;
    private String listPrice;
    private String expiryMessage = "";
    private int purchasedUnderSubscription;
    private String shareText = "";
    private String shareUrl = "";
    /**
     * Stays 0 unless setOrder is called; no constructor sets it.
     */
    private int order = 0;

    /**
     * Takes a row id, a download URL and a download status. It leaves the author, downloaded date,
     * size, sample checksum, subscribed price and shelf fields at their defaults.
     */
    public TitleObject(int id, String titleID, String titleName,
                       String titleImage, String productIdentifier,
                       String titleCheckSum, String imageCheckSum, HashMap<String, Boolean> mapTags, String bookDownloadUrl, int downlodStatus,
                       String price, int titlePurchaseState, String sampleTitleExist, String cdnTitleImage, String version) {
        super();
        this.id = id;
        this.titleID = titleID;
        this.titleName = titleName;
        this.titleImage = titleImage;
        this.titleAuthorName = titleAuthorName;
        this.productIdentifier = productIdentifier;
        this.bookChecksum = titleCheckSum;
        this.imageChecksum = imageCheckSum;
        this.mapTags = mapTags;
        this.downloadStatus = downlodStatus;
        setBookDownloadUrl(bookDownloadUrl);
        this.titlePurchaseState = PurchaseStates.getValue(titlePurchaseState);
        this.price = price;
        this.isSampleTitleExist = sampleTitleExist;
        this.cdnTitleImage = cdnTitleImage;
        this.bookVersion = version;
    }

    /**
     * Sets the full metadata and subscription fields but not id, download status, URL or shelf
     * data, so those stay 0, null, and the shelf defaults "", 1 and "".
     */
    public TitleObject(String titleID, String titleName, String titleImage,
                       String authorName, String productIdentifier, String titleCheckSum,
                       String imageCheckSum, HashMap<String, Boolean> mapTags, String price, int purchaseState, String bookVersion,
                       String bookdownloadedDate, String booksize, String sampleTitleExist, String sampleTitleChecksum
            , String subscribedPrice, int purchasedUnderSubscription, String titleImageCDN) {
        this.titleID = titleID;
        this.titleName = titleName;
        this.titleImage = titleImage;
        this.titleAuthorName = authorName;
        this.productIdentifier = productIdentifier;
        this.bookChecksum = titleCheckSum;
        this.imageChecksum = imageCheckSum;
        this.mapTags = mapTags;
        this.price = price;
        this.titlePurchaseState = PurchaseStates.getValue(purchaseState);
        this.bookVersion = bookVersion;
        this.bookDownloadedDate = bookdownloadedDate;
        this.bookSize = booksize;
        this.isSampleTitleExist = sampleTitleExist;
        this.SampleTitleChecksum = sampleTitleChecksum;
        this.titleSubscribedPrice = subscribedPrice;
        this.purchasedUnderSubscription = purchasedUnderSubscription;
        this.cdnTitleImage = titleImageCDN;
    }

    /**
     * Shelf Changes
     */
    public TitleObject(String titleID, String titleName, String titleImage, String authorName,
                       String productIdentifier, String titleCheckSum, String imageCheckSum,
                       HashMap<String, Boolean> mapTags, String price, int purchaseState, String bookVersion,
                       String bookdownloadedDate, String booksize, String sampleTitleExist, String sampleTitleChecksum,
                       String subscribedPrice, int purchasedUnderSubscription, String titleImageCDN, String shelfId,
                       int titleType, String shelfName) {
        // The third constructor matches the second one and also sets shelfId, titleType and
        // shelfName from its last three arguments.
        this.titleID = titleID;
        this.titleName = titleName;
        this.titleImage = titleImage;
        this.titleAuthorName = authorName;
        this.productIdentifier = productIdentifier;
        this.bookChecksum = titleCheckSum;
        this.imageChecksum = imageCheckSum;
        this.mapTags = mapTags;
        this.price = price;
        this.titlePurchaseState = PurchaseStates.getValue(purchaseState);
        this.bookVersion = bookVersion;
        this.bookDownloadedDate = bookdownloadedDate;
        this.bookSize = booksize;
        this.isSampleTitleExist = sampleTitleExist;
        this.SampleTitleChecksum = sampleTitleChecksum;
        this.titleSubscribedPrice = subscribedPrice;
        this.purchasedUnderSubscription = purchasedUnderSubscription;
        this.cdnTitleImage = titleImageCDN;

        //shelf
        this.shelfId = shelfId;
        this.titleType = titleType;
        this.shelfName = shelfName;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public String getTitleAuthorName() {
        return titleAuthorName;
    }

    public String getTitleID() {
        return titleID;
    }

    public String getTitleName() {
        return titleName;
    }

    public String getTitleImage() {
        return titleImage;

    }

    public String getCdnTitleImage() {
        return cdnTitleImage;
    }

    public String getProductIdentifier() {
        return productIdentifier;
    }

    public String getBookChecksum() {
        return bookChecksum;
    }

    public String getImageChecksum() {
        return imageChecksum;
    }

    public String getBookVersion() {
        return bookVersion;
    }

    public String getBookDownloadedDate() {
        return bookDownloadedDate;
    }

    public String getBookSize() {
        return bookSize;
    }

    public String getSampleTitleChecksum() {
        return SampleTitleChecksum;

    }

    public void setSampleTitleChecksum(String SampleTitleChecksum) {
        this.SampleTitleChecksum = SampleTitleChecksum;
    }

    public String getIsSampleTitleExist() {
        return isSampleTitleExist;
    }

    public void SetIsSampleTitleExist(String isSampleTitleExist) {
        this.isSampleTitleExist = isSampleTitleExist;
    }

    public String setBookVersion() {
        return bookVersion;
    }

    public String setBookDownloadedDate() {
        return bookDownloadedDate;
    }

    public String setBookSize() {
        return bookSize;

    }

    public void setBookChecksum(String productCheckSum) {
        bookChecksum = productCheckSum;
    }


    public HashMap<String, Boolean> getMapTags() {
        return mapTags;
    }

    public String getPrice() {
        // A null or empty price is replaced by "0.0" and stored, so this getter changes the field
        // on the first read.
        if (price == null || price.equals("")) {
            price = "0.0";
        }
        return price;
    }

    /**
     * Normalizes and stores the value. Null or empty becomes "0.0", and exactly "0.00" (compared
     * case-insensitively) becomes "FREE". For example, "0.00" reads as "FREE" from then on, while
     * "0" and "0.0" are returned unchanged.
     */
    public String gettitleSubscribedPrice() {

        if (titleSubscribedPrice == null || titleSubscribedPrice.equals("")) {
            titleSubscribedPrice = "0.0";
        } else if (titleSubscribedPrice.equalsIgnoreCase("0.00")) {
            titleSubscribedPrice = "FREE";
        }
        // Writes a verbose log line on every call.
        Utils.Logv("Checking_mira", "Checking_mira " + titleSubscribedPrice);
        return titleSubscribedPrice;
    }

    /**
     * True when the parsed price is 0. Because getPriceFloat falls back to 0, a null, empty or
     * unparseable price such as "abc" also counts as free.
     */
    public boolean isFreeTitle() {
        return getPriceFloat() == 0;
    }

    /**
     * Parses the normalized price with Float.parseFloat. Any parse failure, such as "1,99", prints
     * the stack trace and yields 0 instead of throwing.
     */
    public float getPriceFloat() {
        try {
            return Float.parseFloat(getPrice());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public void settitleSubscribedPrice(String price) {
        this.titleSubscribedPrice = price;
    }

    public int getDownloadStatus() {
        return downloadStatus;
    }

    public void setDownloadStatus(int downloadStatus) {
        this.downloadStatus = downloadStatus;
    }

    public String getBookDownloadUrl() {
        return bookDownloadUrl;
    }

    public void setBookDownloadUrl(String bookDownloadUrl) {
        this.bookDownloadUrl = bookDownloadUrl;
    }

    public String getUnzipLocation() {
        return unzipLocation;
    }

    public void setUnzipLocation(String unzipLocation) {
        this.unzipLocation = unzipLocation;
    }

    public int getProgress() {
        return progress;
    }

    /**
     * Returns -1 until setZipStatus has been called.
     */
    public int getZipStatus() {
        return ZipStatus;
    }

    public void setZipStatus(int ZipStatus) {
        this.ZipStatus = ZipStatus;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public String getZipFilePath() {
        return zipFilePath;
    }

    public void setZipFilePath(String zipFilePath) {
        this.zipFilePath = zipFilePath;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getShelfId() {
        return shelfId;
    }

    public int getTitleType() {
        return titleType;
    }

    public void setTitleType(int titleType) {
        this.titleType = titleType;
    }

    public String getShelfName() {
        return shelfName;
    }

    /**
     * Null unless setListPrice is called, which TitleXmlHandler does right after construction.
     */
    public String getListPrice() {
        return listPrice;
    }

    public String getShareUrl() {
        return shareUrl;
    }

    public String getShareText() {
        return shareText;
    }

    public void setListPrice(String listPrice) {
        this.listPrice = listPrice;
    }

    /**
     * Empty by default; TitleXmlHandler fills it from the priceexpiry element.
     */
    public String getExpiryMessage() {
        return expiryMessage;
    }

    public void setExpiryMessage(String expiryMessage) {
        this.expiryMessage = expiryMessage;
    }

    public PurchaseStates getTitlePurchaseState() {
        return titlePurchaseState;
    }

    public int getpurchasedUnderSubscription() {
        return purchasedUnderSubscription;
    }


    public void setTitleName(String titleName) {
        this.titleName = titleName;
    }

    public void setTitleImage(String titleImage) {
        this.titleImage = titleImage;
    }

    public void setTitleID(String titleID) {
        this.titleID = titleID;
    }

    public void setImageChecksum(String imageChecksum) {
        this.imageChecksum = imageChecksum;
    }

    public void setTitlePurchaseState(PurchaseStates titlePurchaseState) {
        this.titlePurchaseState = titlePurchaseState;
    }

    public void setpurchasedUnderSubscription(int purchasedUnderSub) {
        this.purchasedUnderSubscription = purchasedUnderSub;
    }

    public void setShareUrl(String shareUrl) {
        this.shareUrl = shareUrl;
    }

    public void setShareText(String shareText) {
        this.shareText = shareText;
    }
}

/*
 * Room maps each annotated private field to the column named in its ColumnInfo, reading and
 * writing it through the getter and setter pairs below. Every int column except Pk starts at
 * NO_UPDATE_INT, so a Books built only with a BookID changes nothing when passed to
 * BooksDao.updateBook. BooksDao.insertBook turns any marker still left into null or 0 before the
 * row is written.
 */
package com.dradato.baselibrary.librarydb;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Index;
import androidx.room.PrimaryKey;

/**
 * One row of the "Books" table: a title of the shelf, its download state and the checksum of the
 * copy on the device. BookID is unique, so DownloadService's plain insert of an existing book
 * fails with a constraint error and falls back to its update.
 *
 * A Books object built by the callers is also a partial row for BooksDao.updateBook: a String
 * field left null or set to "NoUpdate" and an int field left at, or set to, -2 keep the stored
 * value.
 */
@Entity(tableName = "Books", indices = {@Index(value = {"BookID"}, unique = true)})
public class Books {

    // BooksDao.keep compares with equals, so a real value equal to this text can't be written
    // through updateBook or insertBook; the stored value, or null on insert, is kept instead.
    public static final String NO_UPDATE = "NoUpdate";
    // For the same reason, -2 is never stored by updateBook or insertBook: on insert it becomes 0,
    // and on update the old value stays.
    public static final int NO_UPDATE_INT = -2;

    // Room gives a new key on insert while pk is 0. BooksDao.updateBook writes onto the row it
    // read back, so that row's pk is kept, and Update finds the row by it.
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "Pk")
    private int pk;

    // BooksDao looks books up, updates and deletes them by this value rather than by pk.
    @ColumnInfo(name = "BookID")
    private String bookID;

    @ColumnInfo(name = "BookName")
    private String bookName;

    @ColumnInfo(name = "ImgUrl")
    private String imgUrl;

    @ColumnInfo(name = "CdnUrl")
    private String cdnUrl;

    @ColumnInfo(name = "ZipUrl")
    private String zipUrl;

    @ColumnInfo(name = "BookImageCheckSum")
    private String bookImageCheckSum;

    @ColumnInfo(name = "DownloadedChecksum")
    private String downloadedChecksum;

    // Values used by BooksDao: 0 not downloaded, 1 downloading, 2 downloaded, 3 installing, 4
    // update available, 5 update in progress. cancelInterruptedDownloads moves 1 and 3 to 0, and 5
    // to 4.
    @ColumnInfo(name = "DownloadStatus")
    private int downloadStatus = NO_UPDATE_INT;

    // 1 marks a sample and 0 the full book; the shelf queries filter on it.
    @ColumnInfo(name = "ZipStatus")
    private int zipStatus = NO_UPDATE_INT;

    @ColumnInfo(name = "BookVersion")
    private String bookVersion;

    @ColumnInfo(name = "TitlePrice")
    private String titlePrice;

    @ColumnInfo(name = "TitlePurchaseStatus")
    private int titlePurchaseStatus = NO_UPDATE_INT;

    @ColumnInfo(name = "TitleType")
    private int titleType = NO_UPDATE_INT;

    // Callers pass "BookOrder" as the order-by text of BooksDao's raw queries.
    @ColumnInfo(name = "BookOrder")
    private int bookOrder = NO_UPDATE_INT;

    // Kept as text, so "DownloadedDateTime ASC" sorts these values as strings, not as times.
    @ColumnInfo(name = "DownloadedDateTime")
    private String downloadedDateTime;

    @ColumnInfo(name = "Size")
    private String size;

    @ColumnInfo(name = "SplashImage")
    private String splashImage;

    @ColumnInfo(name = "AccessToken")
    private String accessToken;

    // The SQL default of 0 only applies to rows written without this column. Books inserted
    // through insertBook get 0 from the -2 marker. updateAccessToken stores its boolean here as 1
    // or 0.
    @ColumnInfo(name = "IsStatsAccessToken", defaultValue = "0")
    private int isStatsAccessToken = NO_UPDATE_INT;

    @ColumnInfo(name = "Purchased")
    private int purchased = NO_UPDATE_INT;

    public int getPk() {
        return pk;
    }

    public void setPk(int pk) {
        this.pk = pk;
    }

    public String getBookID() {
        return bookID;
    }

    public void setBookID(String bookID) {
        this.bookID = bookID;
    }

    public String getBookName() {
        return bookName;
    }

    public void setBookName(String bookName) {
        this.bookName = bookName;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    public String getCdnUrl() {
        return cdnUrl;
    }

    public void setCdnUrl(String cdnUrl) {
        this.cdnUrl = cdnUrl;
    }

    public String getZipUrl() {
        return zipUrl;
    }

    public void setZipUrl(String zipUrl) {
        this.zipUrl = zipUrl;
    }

    public String getBookImageCheckSum() {
        return bookImageCheckSum;
    }

    public void setBookImageCheckSum(String bookImageCheckSum) {
        this.bookImageCheckSum = bookImageCheckSum;
    }

    public String getDownloadedChecksum() {
        return downloadedChecksum;
    }

    public void setDownloadedChecksum(String downloadedChecksum) {
        this.downloadedChecksum = downloadedChecksum;
    }

    public int getDownloadStatus() {
        return downloadStatus;
    }

    // Example: a Books with BookID "b1" and setDownloadStatus(2), passed to updateBook, changes
    // only DownloadStatus of row "b1". Its other Strings are null and its other ints are -2, so
    // those columns keep their stored values.
    public void setDownloadStatus(int downloadStatus) {
        this.downloadStatus = downloadStatus;
    }

    public int getZipStatus() {
        return zipStatus;
    }

    public void setZipStatus(int zipStatus) {
        this.zipStatus = zipStatus;
    }

    public String getBookVersion() {
        return bookVersion;
    }

    public void setBookVersion(String bookVersion) {
        this.bookVersion = bookVersion;
    }

    public String getTitlePrice() {
        return titlePrice;
    }

    public void setTitlePrice(String titlePrice) {
        this.titlePrice = titlePrice;
    }

    public int getTitlePurchaseStatus() {
        return titlePurchaseStatus;
    }

    public void setTitlePurchaseStatus(int titlePurchaseStatus) {
        this.titlePurchaseStatus = titlePurchaseStatus;
    }

    public int getTitleType() {
        return titleType;
    }

    public void setTitleType(int titleType) {
        this.titleType = titleType;
    }

    public int getBookOrder() {
        return bookOrder;
    }

    public void setBookOrder(int bookOrder) {
        this.bookOrder = bookOrder;
    }

    public String getDownloadedDateTime() {
        return downloadedDateTime;
    }

    public void setDownloadedDateTime(String downloadedDateTime) {
        this.downloadedDateTime = downloadedDateTime;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public String getSplashImage() {
        return splashImage;
    }

    public void setSplashImage(String splashImage) {
        this.splashImage = splashImage;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public int getIsStatsAccessToken() {
        return isStatsAccessToken;
    }

    public void setIsStatsAccessToken(int isStatsAccessToken) {
        this.isStatsAccessToken = isStatsAccessToken;
    }

    public int getPurchased() {
        return purchased;
    }

    public void setPurchased(int purchased) {
        this.purchased = purchased;
    }
}

package com.dradato.baselibrary.librarydb;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.RawQuery;
import androidx.room.Transaction;
import androidx.room.Update;
import androidx.sqlite.db.SimpleSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteQuery;

import java.util.List;

/**
 * Queries on the "Books" table. Download status 2 is downloaded, 4 update available and 5 update
 * in progress: those three have a copy of the book on the device. Zip status 1 is a sample, 0 the
 * full book.
 *
 * The order-by text the callers pass ("BookOrder", "DownloadedDateTime ASC") is a column list, not
 * a value, so those queries are raw; every value in them is still a bound argument.
 */
@Dao
public abstract class BooksDao {

    /**
     * ABORT throws on a duplicate BookID (because of the unique index) and undoes the statement.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    abstract long insert(Books book);

    /**
     * Matches the row by Pk, not by BookID.
     */
    @Update
    abstract int update(Books book);

    @RawQuery
    abstract List<Books> getBooks(SupportSQLiteQuery query);

    @Query("SELECT * FROM Books WHERE BookID = :bookId LIMIT 1")
    public abstract Books getBookById(String bookId);

    @Query("SELECT * FROM Books WHERE DownloadStatus = :status")
    public abstract List<Books> getBooksByStatus(int status);

    @Query("SELECT BookID FROM Books WHERE DownloadStatus = :status")
    public abstract List<String> getBookIdByStatus(int status);

    /**
     * Counts the books with a copy on the device. For example, zipStatus 1 counts the downloaded
     * samples.
     */
    @Query("SELECT COUNT(*) FROM Books WHERE ZipStatus = :zipStatus AND DownloadStatus IN (2, 4, 5)")
    public abstract int getCountDownloadedBookExists(int zipStatus);

    @Query("UPDATE Books SET DownloadStatus = :status WHERE BookID = :bookId")
    public abstract int updateDownloadStatus(int status, String bookId);

    /**
     * Room binds the boolean as 1 or 0.
     */
    @Query("UPDATE Books SET AccessToken = :accessToken, IsStatsAccessToken = :isStatsAccessToken WHERE BookID = :bookId")
    public abstract int updateAccessToken(String accessToken, boolean isStatsAccessToken, String bookId);

    @Query("DELETE FROM Books WHERE BookID = :bookId")
    public abstract int deleteByID(String bookId);

    /**
     * A download (1) or install (3) that was cut off leaves the book not downloaded (0); a cut-off
     * update (5) leaves the old copy with its update still available (4).
     */
    @Query("UPDATE Books SET DownloadStatus = CASE WHEN DownloadStatus = 5 THEN 4 ELSE 0 END"
            + " WHERE DownloadStatus IN (1, 3, 5)")
    public abstract int cancelInterruptedDownloads();

    public List<Books> getBooksSampleZipStatus(int zipStatus, String orderBy, int limit, int offset) {
        // limit and offset page through the shelf: limit 20 with offset 40 gives the 41st to 60th
        // book in that order.
        return getBooks(new SimpleSQLiteQuery("SELECT * FROM Books WHERE ZipStatus = ? ORDER BY " + orderBy
                + " LIMIT ? OFFSET ?", new Object[]{zipStatus, limit, offset}));
    }

    public List<Books> getWhereZipNotEquals(int zipStatus, String orderBy) {
        // There is no LIMIT, so this returns every book whose ZipStatus differs. For example,
        // zipStatus 1 gives all full books.
        return getBooks(new SimpleSQLiteQuery("SELECT * FROM Books WHERE ZipStatus != ? ORDER BY " + orderBy,
                new Object[]{zipStatus}));
    }

    public List<Books> getDownloadedBooks(int zipStatus, String orderBy, int limit, int offset) {
        return getBooks(new SimpleSQLiteQuery("SELECT * FROM Books WHERE ZipStatus = ? AND DownloadStatus IN (2, 4, 5)"
                + " ORDER BY " + orderBy + " LIMIT ? OFFSET ?", new Object[]{zipStatus, limit, offset}));
    }

    public List<Books> getBooksByOrder(String orderBy, int limit, int offset) {
        return getBooks(new SimpleSQLiteQuery("SELECT * FROM Books ORDER BY " + orderBy + " LIMIT ? OFFSET ?",
                new Object[]{limit, offset}));
    }

    /**
     * Writes the fields of book that carry a value over the stored row with the same BookID.
     * Returns the number of rows changed: 0 when the book is not stored.
     */
    @Transaction
    public int updateBook(Books book) {
        // Looked up by BookID. The transaction keeps another write from landing between this read
        // and the update.
        Books stored = getBookById(book.getBookID());
        if (stored == null) {
            return 0;
        }
        // Each field keeps the stored value unless book carries one. The rest of stored, Pk
        // included, is written back unchanged.
        stored.setBookName(keep(book.getBookName(), stored.getBookName()));
        stored.setImgUrl(keep(book.getImgUrl(), stored.getImgUrl()));
        stored.setCdnUrl(keep(book.getCdnUrl(), stored.getCdnUrl()));
        stored.setZipUrl(keep(book.getZipUrl(), stored.getZipUrl()));
        stored.setBookImageCheckSum(keep(book.getBookImageCheckSum(), stored.getBookImageCheckSum()));
        stored.setDownloadedChecksum(keep(book.getDownloadedChecksum(), stored.getDownloadedChecksum()));
        stored.setDownloadStatus(keep(book.getDownloadStatus(), stored.getDownloadStatus()));
        stored.setZipStatus(keep(book.getZipStatus(), stored.getZipStatus()));
        stored.setBookVersion(keep(book.getBookVersion(), stored.getBookVersion()));
        stored.setTitlePrice(keep(book.getTitlePrice(), stored.getTitlePrice()));
        stored.setTitlePurchaseStatus(keep(book.getTitlePurchaseStatus(), stored.getTitlePurchaseStatus()));
        stored.setTitleType(keep(book.getTitleType(), stored.getTitleType()));
        stored.setBookOrder(keep(book.getBookOrder(), stored.getBookOrder()));
        stored.setDownloadedDateTime(keep(book.getDownloadedDateTime(), stored.getDownloadedDateTime()));
        stored.setSize(keep(book.getSize(), stored.getSize()));
        stored.setSplashImage(keep(book.getSplashImage(), stored.getSplashImage()));
        stored.setAccessToken(keep(book.getAccessToken(), stored.getAccessToken()));
        stored.setIsStatsAccessToken(keep(book.getIsStatsAccessToken(), stored.getIsStatsAccessToken()));
        stored.setPurchased(keep(book.getPurchased(), stored.getPurchased()));
        // 1 when the row was written.
        return update(stored);
    }

    /**
     * Adds a book that is not stored yet; its fields without a value are stored empty (null, or
     * 0 for numbers). A book already stored is updated with updateBook when updateIfExists is
     * true, and left as it is otherwise.
     */
    @Transaction
    public void insertBook(Books book, boolean updateIfExists) {
        // The check and the insert run in one transaction, so no row with this BookID can be added
        // in between.
        if (getBookById(book.getBookID()) != null) {
            if (updateIfExists) {
                updateBook(book);
            }
            return;
        }
        // book itself is changed: after the call, its unset fields hold null or 0.
        book.setBookName(keep(book.getBookName(), null));
        book.setImgUrl(keep(book.getImgUrl(), null));
        book.setCdnUrl(keep(book.getCdnUrl(), null));
        book.setZipUrl(keep(book.getZipUrl(), null));
        book.setBookImageCheckSum(keep(book.getBookImageCheckSum(), null));
        book.setDownloadedChecksum(keep(book.getDownloadedChecksum(), null));
        book.setDownloadStatus(keep(book.getDownloadStatus(), 0));
        book.setZipStatus(keep(book.getZipStatus(), 0));
        book.setBookVersion(keep(book.getBookVersion(), null));
        book.setTitlePrice(keep(book.getTitlePrice(), null));
        book.setTitlePurchaseStatus(keep(book.getTitlePurchaseStatus(), 0));
        book.setTitleType(keep(book.getTitleType(), 0));
        book.setBookOrder(keep(book.getBookOrder(), 0));
        book.setDownloadedDateTime(keep(book.getDownloadedDateTime(), null));
        book.setSize(keep(book.getSize(), null));
        book.setSplashImage(keep(book.getSplashImage(), null));
        book.setAccessToken(keep(book.getAccessToken(), null));
        book.setIsStatsAccessToken(keep(book.getIsStatsAccessToken(), 0));
        book.setPurchased(keep(book.getPurchased(), 0));
        insert(book);
    }

    private static String keep(String value, String stored) {
        if (value == null || Books.NO_UPDATE.equals(value)) {
            return stored;
        }
        return value;
    }

    private static int keep(int value, int stored) {
        // Only -2 is the marker. 0 and -1 are written as given.
        if (value == Books.NO_UPDATE_INT) {
            return stored;
        }
        return value;
    }
}

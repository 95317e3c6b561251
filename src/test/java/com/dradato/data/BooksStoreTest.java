package com.dradato.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteConstraintException;

import androidx.sqlite.db.SupportSQLiteDatabase;

import com.dradato.baselibrary.librarydb.Books;
import com.dradato.baselibrary.librarydb.BooksViewModel;
import com.dradato.baselibrary.librarydb.LibraryDB;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * The Books table through the calls the app makes: LibraryActivity/AppClickListener's insertBook,
 * DownloadService's insert-or-update by BookId, MBlurbUtils/BookDetailActivity's partial updateBook
 * and the status queries of the library tabs.
 */
@RunWith(RobolectricTestRunner.class)
public class BooksStoreTest {

    @Rule
    public LibraryDBRule libraryDBRule = new LibraryDBRule();

    private Context context;
    private BooksViewModel booksViewModel;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        booksViewModel = new BooksViewModel(RuntimeEnvironment.getApplication());
    }

    /** The row LibraryActivity.InsertOrUpdate writes for each server title. */
    private static Books serverTitle(String id, int order, String version) {
        Books book = new Books();
        book.setBookID(id);
        book.setBookName("Title+" + id);
        book.setImgUrl("img/" + id + ".png");
        book.setCdnUrl("");
        book.setZipUrl("");
        book.setTitlePurchaseStatus(0);
        book.setBookImageCheckSum("img-" + id);
        book.setBookOrder(order);
        book.setTitleType(1);
        book.setDownloadStatus(0);
        book.setBookVersion(version);
        book.setDownloadedChecksum("NoUpdate");
        book.setDownloadedDateTime("NoUpdate");
        book.setTitlePrice("NoUpdate");
        book.setSplashImage("NoUpdate");
        book.setZipStatus(-2);
        book.setIsStatsAccessToken(-2);
        return book;
    }

    /** What DownloadService.insertOrUpdate does once a book is downloaded. */
    private void saveDownload(String id, String checksum, int zipStatus, String version) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("BookID", id);
        contentValues.put("BookName", "Title+" + id);
        contentValues.put("ImgUrl", "img/" + id + ".png");
        contentValues.put("CdnUrl", (String) null);
        contentValues.put("ZipUrl", "");
        contentValues.put("BookVersion", version);
        contentValues.put("ZipStatus", zipStatus);
        contentValues.put("DownloadedChecksum", checksum);
        contentValues.put("BookImageCheckSum", "img-" + id);
        contentValues.put("DownloadStatus", 2);
        contentValues.put("DownloadedDateTime", "01/02/2024 10:00:00");
        contentValues.put("Size", "2048");
        contentValues.put("TitlePurchaseStatus", 0);
        contentValues.put("Purchased", 0);
        contentValues.put("BookOrder", 0);
        contentValues.put("TitleType", 1);
        SupportSQLiteDatabase db = LibraryDB.getLibraryDB(context).getOpenHelper().getWritableDatabase();
        try {
            db.insert("Books", 0, contentValues);
        } catch (SQLiteConstraintException e) {
            db.update("Books", 0, contentValues, "BookId = ?", new String[]{id});
        }
    }

    @Test
    public void insertBookAddsATitleOnceAndUpdatesItByBookId() {
        booksViewModel.insertBook(serverTitle("0400000101", 1, "1.0"), true);
        booksViewModel.insertBook(serverTitle("0400000101", 5, "1.1"), true);

        List<Books> books = booksViewModel.getBooksByOrder("BookOrder", Integer.MAX_VALUE, 0);
        assertEquals(1, books.size());
        assertEquals(5, books.get(0).getBookOrder());
        assertEquals("1.1", books.get(0).getBookVersion());
        // "NoUpdate" and -2 are no values: a new row stores them empty.
        assertNull(books.get(0).getDownloadedChecksum());
        assertEquals(0, books.get(0).getZipStatus());
    }

    @Test
    public void downloadedBookIsSavedOverItsRowAndFoundByTheStatusQueries() {
        booksViewModel.insertBook(serverTitle("0400000101", 1, "1.0"), true);
        booksViewModel.insertBook(serverTitle("0400000102", 2, "1.0"), true);
        saveDownload("0400000101", "abc123", 0, "1.0");
        saveDownload("0400000103", "def456", 1, "2.0");

        assertEquals(3, booksViewModel.getBooksByOrder("BookOrder", 20, 0).size());
        assertEquals("abc123", booksViewModel.getBookById("0400000101").getDownloadedChecksum());
        assertEquals(2, booksViewModel.getBooksByStatus(2).size());
        assertEquals(1, booksViewModel.getCountDownloadedBookExists(0));
        assertEquals(1, booksViewModel.getCountDownloadedBookExists(1));
        assertEquals("0400000101", booksViewModel.getDownloadedBooks(0, "BookOrder", 20, 0).get(0).getBookID());
        assertEquals("0400000103", booksViewModel.getBooksSampleZipStatus(1, "BookOrder", 20, 0).get(0).getBookID());
        assertEquals(2, LibraryDB.getLibraryDB(context).getBooksDao().getWhereZipNotEquals(1, "BookOrder").size());

        booksViewModel.deleteByID("0400000103");
        assertEquals(Collections.singletonList("0400000101"), booksViewModel.getBookIdByStatus(2));
    }

    @Test
    public void partialUpdateChangesOnlyTheFieldsItCarries() {
        saveDownload("0400000101", "abc123", 0, "1.0");

        // MBlurbUtils.updateAccessToken's row.
        Books update = new Books();
        update.setBookID("0400000101");
        update.setAccessToken("token-1");
        update.setIsStatsAccessToken(1);
        update.setBookImageCheckSum("NoUpdate");
        update.setDownloadedChecksum("NoUpdate");
        update.setBookVersion("NoUpdate");
        update.setDownloadedDateTime("NoUpdate");
        update.setTitlePrice("NoUpdate");
        update.setImgUrl("NoUpdate");
        update.setCdnUrl("NoUpdate");
        update.setBookName("NoUpdate");
        update.setZipUrl("NoUpdate");
        update.setSplashImage("NoUpdate");
        update.setDownloadStatus(-2);
        update.setZipStatus(-2);
        update.setTitlePurchaseStatus(-2);
        assertEquals(1, booksViewModel.updateBook(update));

        Books stored = booksViewModel.getBookById("0400000101");
        assertEquals("token-1", stored.getAccessToken());
        assertEquals(1, stored.getIsStatsAccessToken());
        assertEquals("abc123", stored.getDownloadedChecksum());
        assertEquals(2, stored.getDownloadStatus());
        assertEquals(1, stored.getTitleType());
        assertEquals("2048", stored.getSize());
    }

    @Test
    public void interruptedDownloadsFallBackToTheirStateBefore() {
        booksViewModel.insertBook(serverTitle("0400000101", 1, "1.0"), true);
        booksViewModel.insertBook(serverTitle("0400000102", 2, "1.0"), true);
        saveDownload("0400000103", "def456", 0, "2.0");
        saveDownload("0400000104", "ghi789", 0, "2.0");
        booksViewModel.updateDownloadStatus(1, "0400000101");
        booksViewModel.updateDownloadStatus(3, "0400000102");
        booksViewModel.updateDownloadStatus(5, "0400000103");

        booksViewModel.cancelInterruptedDownloads();

        assertEquals(0, booksViewModel.getBookById("0400000101").getDownloadStatus());
        assertEquals(0, booksViewModel.getBookById("0400000102").getDownloadStatus());
        assertEquals(4, booksViewModel.getBookById("0400000103").getDownloadStatus());
        assertEquals(2, booksViewModel.getBookById("0400000104").getDownloadStatus());
    }
}

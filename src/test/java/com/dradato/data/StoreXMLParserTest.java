package com.dradato.data;

import com.dradato.baselibrary.PapyrusBaseLibraryActivity;
import com.dradato.baselibrary.librarydb.Books;
import com.dradato.baselibrary.librarydb.BooksViewModel;
import com.dradato.bookshelf.CustomBookShelfUtils;
import com.dradato.bookshelfparser.StoreXMLParser;
import com.dradato.bookshelfparser.TitleObject;
import com.dradato.purchase.PurchaseStates;
import com.dradato.utils.Utils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * A titles page parsed by StoreXMLParser/TitleXmlHandler against the stored books: a downloaded
 * book keeps its state, one with a new version on the server becomes "update available" (4), and a
 * title not stored is not downloaded (0).
 */
@RunWith(RobolectricTestRunner.class)
public class StoreXMLParserTest {

    @Rule
    public LibraryDBRule libraryDBRule = new LibraryDBRule();

    private static String title(String id, String version, int purchaseStatus, String... tags) {
        StringBuilder xml = new StringBuilder("<Title><TitleId>" + id + "</TitleId><TitleName>Book " + id
                + "</TitleName><TitleImage>img/" + id + ".png</TitleImage><Checksum>sum-" + id
                + "</Checksum><TitlePrice>0.00</TitlePrice><TitlePurchaseStatus>" + purchaseStatus
                + "</TitlePurchaseStatus><TitleType>1</TitleType><TitleVersion>" + version + "</TitleVersion><Tags>");
        for (String tag : tags) {
            xml.append("<Name>").append(tag).append("</Name>");
        }
        return xml.append("</Tags></Title>").toString();
    }

    private static void storeDownloaded(BooksViewModel booksViewModel, String id, String version) {
        Books book = new Books();
        book.setBookID(id);
        book.setBookName("Book");
        book.setBookVersion(version);
        book.setDownloadedChecksum("sum-" + id);
        book.setDownloadStatus(2);
        book.setZipStatus(0);
        booksViewModel.insertBook(book, true);
    }

    @Test
    public void titlesTakeTheirDownloadStateFromTheStoredBooks() {
        // The map's keys are the ids as Utils.getBookIDWithISBN gives them, not the raw ids in the
        // XML.
        String updated = Utils.getBookIDWithISBN("0400000000301");
        String current = Utils.getBookIDWithISBN("0400000000302");
        String notStored = Utils.getBookIDWithISBN("0400000000303");
        // A created activity supplies the booksViewModel the books are stored through and read
        // back from.
        PapyrusBaseLibraryActivity activity = Robolectric.buildActivity(PapyrusBaseLibraryActivity.class).create().get();
        storeDownloaded(activity.booksViewModel, updated, "1.0");
        // Both are stored at version 1.0. The server lists 301 at 1.1 and 302 at 1.0.
        storeDownloaded(activity.booksViewModel, current, "1.0");

        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Titles><StatusCode>1</StatusCode>"
                + "<ShelfId>bs-0001</ShelfId><FilterTags><Tag>Fiction</Tag><Tag>History</Tag><Tag>Poetry</Tag></FilterTags>"
                + title("0400000000301", "1.1", 1, "Fiction", "Poetry")
                + title("0400000000302", "1.0", 0, "Fiction")
                + title("0400000000303", "1.0", 2, "History")
                + "</Titles>";
        StoreXMLParser parser = new StoreXMLParser(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        LinkedHashMap<String, TitleObject> titles = parser.getTitles(CustomBookShelfUtils.getDownloadedBooksStatus(activity));

        // The keys keep the order the titles have in the XML.
        assertEquals(Arrays.asList(updated, current, notStored), Arrays.asList(titles.keySet().toArray()));
        // Stored 1.0 against the server's 1.1 gives 4. The same version keeps the stored 2. A
        // title not stored gives 0.
        assertEquals(4, titles.get(updated).getDownloadStatus());
        assertEquals(2, titles.get(current).getDownloadStatus());
        assertEquals(0, titles.get(notStored).getDownloadStatus());
        // Purchase status 1 comes out as PURCHASED and 2 as COMING_SOON.
        assertEquals(PurchaseStates.PURCHASED, titles.get(updated).getTitlePurchaseState());
        assertEquals(PurchaseStates.COMING_SOON, titles.get(notStored).getTitlePurchaseState());
        assertTrue(titles.get(updated).getMapTags().containsKey("Poetry"));
        // Filter tags come from FilterTags in their listed order, not from the titles' own tags.
        assertEquals(Arrays.asList("Fiction", "History", "Poetry"), parser.getFilterTags());
    }
}

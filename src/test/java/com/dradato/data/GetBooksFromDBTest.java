package com.dradato.data;

import android.content.ContentValues;
import android.content.Context;
import android.os.Looper;

import com.dradato.baselibrary.librarydb.LibraryDB;
import com.dradato.bookshelfparser.TitleObject;
import com.dradato.util.GetBooksFromDB;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.concurrent.Executor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * GetBooksFromDB turns the stored books into TitleObjects: samples (zip status 1) oldest download
 * first, library books (any other zip status) by BookOrder.
 */
@RunWith(RobolectricTestRunner.class)
public class GetBooksFromDBTest {

    @Rule
    public LibraryDBRule libraryDBRule = new LibraryDBRule();

    private final Context context = RuntimeEnvironment.getApplication();

    private void saveDownload(String id, int zipStatus, int order, String downloadedDate) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("BookID", id);
        // The "+" comes back as a space in the loaded title name, as checked below.
        contentValues.put("BookName", "Title+" + id);
        contentValues.put("BookVersion", "2.0");
        contentValues.put("ZipStatus", zipStatus);
        contentValues.put("DownloadedChecksum", "sum-" + id);
        contentValues.put("DownloadStatus", 2);
        contentValues.put("DownloadedDateTime", downloadedDate);
        contentValues.put("TitlePurchaseStatus", 0);
        contentValues.put("Purchased", 0);
        contentValues.put("BookOrder", order);
        contentValues.put("TitleType", 1);
        // Written straight into the Books table, so every column is set exactly as listed here.
        LibraryDB.getLibraryDB(context).getOpenHelper().getWritableDatabase().insert("Books", 0, contentValues);
    }

    private ArrayList<TitleObject> load(int bookType) {
        final ArrayList<ArrayList<TitleObject>> result = new ArrayList<>();
        GetBooksFromDB getBooksFromDB = new GetBooksFromDB(context, bookType, 0);
        // The executor runs the task at once on the test thread. processFinish is only delivered
        // through the main looper.
        getBooksFromDB.new GetBooksFromDBAsync(new GetBooksFromDB.BooksDbResponse() {
            @Override
            public void processFinish(ArrayList<TitleObject> arrtitletemp) {
                result.add(arrtitletemp);
            }
        }).executeOnExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                command.run();
            }
        });
        // Idling the main looper delivers the result. Without it the list stays empty and get(0)
        // throws.
        shadowOf(Looper.getMainLooper()).idle();
        return result.get(0);
    }

    @Test
    public void samplesComeOldestDownloadFirstAndLibraryBooksByOrder() {
        // Zip status 1 marks the two samples. By download date 0202 is the oldest and comes first,
        // although its BookOrder (4) is above 0201's (3). Among library books 0204 comes first by
        // BookOrder 1, though it was downloaded last.
        saveDownload("0420000201", 1, 3, "03/01/2024 10:00:00");
        saveDownload("0420000202", 1, 4, "01/01/2024 10:00:00");
        saveDownload("0400000203", 0, 2, "02/01/2024 10:00:00");
        saveDownload("0400000204", 0, 1, "04/01/2024 10:00:00");

        ArrayList<TitleObject> samples = load(1);
        assertEquals(2, samples.size());
        assertEquals("0420000202", samples.get(0).getTitleID());
        assertEquals("0420000201", samples.get(1).getTitleID());
        assertEquals("true", samples.get(0).getIsSampleTitleExist());
        assertEquals("2.0", samples.get(0).getBookVersion());
        assertEquals("Title 0420000202", samples.get(0).getTitleName());

        ArrayList<TitleObject> library = load(0);
        assertEquals(2, library.size());
        assertEquals("0400000204", library.get(0).getTitleID());
        assertEquals("sum-0400000203", library.get(1).getBookChecksum());
    }
}

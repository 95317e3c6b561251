package com.dradato.bookshelf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.dradato.AppRun;
import com.dradato.baselibrary.PapyrusBaseLibraryActivity;
import com.dradato.baselibrary.PapyrusConst;
import com.dradato.baselibrary.librarydb.Books;
import com.dradato.bookshelfparser.TitleObject;
import com.dradato.mmrbookshelf.R;
import com.dradato.sociallayer.MBlurbUtils;
import com.dradato.util.DownloadService;

import com.dradato.data.LibraryDBRule;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;

import stubs.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 6: a title's details page, reached from its cover on the store. */
@RunWith(RobolectricTestRunner.class)
public class BookDetailTest {

    private static final String TITLE = "0400000000101";

    @Rule
    public LibraryDBRule libraryDB = new LibraryDBRule();

    @BeforeClass
    public static void server() {
        StubServer.start();
    }

    @Test
    public void tappingATitleShowsItsDetailsFromTheServer() throws Exception {
        AppRun run = new AppRun();
        Activity store = store(run);
        Activity detail = details(run, store);

        WebView description = detail.findViewById(R.id.wvbookdetailsmobile);
        assertTrue(shadowOf(description).getLastLoadDataWithBaseURL().data
                .contains("A very small book with one chapter to read and one to hear."));
        assertTrue(new File(PapyrusConst.PAPYRUS_BOOKSHELF_BASE_DIRECTORY, "titledetail/" + TITLE + ".xml").isFile());
    }

    @Test
    public void updateStartsTheUpdateDownloadOfATitleWhoseVersionChanged() throws Exception {
        AppRun run = new AppRun();
        PapyrusBaseLibraryActivity store = (PapyrusBaseLibraryActivity) store(run);
        assertTrue((Boolean) MBlurbUtils.bookshelfloginMerge(store, "critic@example.com", "critic123")[0]);
        // Installed earlier, at a version the server has since replaced.
        Books book = new Books();
        book.setBookID(TITLE);
        book.setBookName("The Little Reader");
        book.setDownloadedChecksum("0123456789abcdef0123456789abcdef");
        book.setBookVersion("0.5");
        book.setDownloadStatus(2);
        book.setZipStatus(0);
        store.booksViewModel.insertBook(book, true);

        Activity detail = details(run, store);
        View update = detail.findViewById(4);
        assertTrue(AppRun.waitFor(() -> update.getVisibility() == View.VISIBLE, 10000));
        update.performClick();

        assertTrue(AppRun.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null, 10000));
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService();
        assertEquals(DownloadService.class.getName(), started.getComponent().getClassName());
        assertEquals(5, ((TitleObject) started.getSerializableExtra("titleObject")).getDownloadStatus());
    }

    private static Activity store(AppRun run) throws Exception {
        run.launch(null);
        Activity store = run.follow(BookStoreActivity.class.getName(), 30000);
        assertTrue(AppRun.waitFor(() -> bookView(store) != null, 30000));
        return store;
    }

    private static Activity details(AppRun run, Activity store) throws Exception {
        bookView(store).ivbookicon.performClick();
        Activity detail = run.follow(BookDetailActivity.class.getName(), 10000);
        AppRun.enterTransition(detail);
        assertTrue(AppRun.waitFor(() -> AppRun.texts(detail).containsAll(Arrays.asList(
                "The Little Reader", "Ada Quill", "Readers")), 20000));
        return detail;
    }

    private static BookView bookView(Activity store) {
        if (StoreListView.mapBookViews.get(TITLE) == null) {
            return null;
        }
        for (BookView view : StoreListView.mapBookViews.get(TITLE)) {
            if (view.getContext() == store) {
                return view;
            }
        }
        return null;
    }
}

/*
 * Tests of the PDF viewer reached from a downloaded book: page position, a kept bookmark and the
 * last page resumed, separate positions for two titles sharing one PDF file name, reading an
 * encrypted PDF through a decrypted cache copy, and opening a file with no extension. Most tests
 * reuse OpenBookTest's helpers in their order, downloading the book, opening HS02 and tapping the
 * first chapter, and then wait for PDFActivity. tvPosition shows the page as "current/total", and
 * the tests poll it to tell when the document has rendered.
 */
package com.dradato.components;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.dradato.AppRun;
import com.dradato.R;
import com.dradato.baselibrary.BookShelfTheme;
import com.dradato.baselibrary.librarydb.Books;
import com.dradato.baselibrary.librarydb.LibraryDB;
import com.dradato.bookshelf.BookDetailActivity;
import com.dradato.bookshelf.BookStoreActivity;
import com.dradato.components.homescreen.HS02;
import com.dradato.pdfutils.pdfiumpdfviewer.PDFActivity;
import com.dradato.utils.CustomWebClient;
import com.dradato.data.LibraryDBRule;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;

import stubs.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A book's FF06 chapter opens PDFActivity on its PDF; a bookmark is kept and the last page resumed. */
@RunWith(RobolectricTestRunner.class)
public class ReadPdfTest {

    /**
     * JUnit applies this rule around each test method.
     */
    @Rule
    public LibraryDBRule libraryDB = new LibraryDBRule();

    /** Per test: the shared server stand-in may have ended with the run that started it. */
    @Before
    public void server() {
        // Runs before every test, so each test has StubServer started.
        StubServer.start();
    }

    @Test
    public void pdfChapterOpensAtPageOneThenKeepsItsBookmarkAndResumesTheLastPage() throws Exception {
        AppRun run = new AppRun();
        Activity store = OpenBookTest.openStoreWithBookDownloaded(run);
        HS02 home = OpenBookTest.openBook(run, store);

        // stubs/books/little-reader/intro.pdf has two pages.
        OpenBookTest.tapChapter(home, 0);
        final PDFActivity pdf = (PDFActivity) run.follow(PDFActivity.class.getName(), 60000);
        final TextView position = (TextView) pdf.findViewById(R.id.tvPosition);
        // "1/2" is page one of the two-page intro.pdf; the first render may take up to 120 s.
        assertTrue(AppRun.waitFor(() -> "1/2".contentEquals(position.getText()), 120000));

        ((ViewPager) pdf.findViewById(R.id.viewpager)).setCurrentItem(1, false);
        AppRun.idle();
        assertEquals("2/2", position.getText().toString());
        // Bookmarks the page that is showing, page 2.
        pdf.findViewById(R.id.bookMarkButton).performClick();
        pdf.finish();

        // Opening the same chapter again from the home screen must resume on the last page viewed,
        // 2/2, and not on page one.
        OpenBookTest.tapChapter(home, 0);
        final PDFActivity again = (PDFActivity) run.follow(PDFActivity.class.getName(), 60000);
        final TextView resumed = (TextView) again.findViewById(R.id.tvPosition);
        assertTrue(AppRun.waitFor(() -> "2/2".contentEquals(resumed.getText()), 60000));

        // The guide lists one row per page, so two rows for this PDF.
        again.findViewById(R.id.vGuide).performClick();
        final RecyclerView guide = (RecyclerView) again.findViewById(R.id.lvGuide);
        assertTrue(AppRun.waitFor(() -> guide.getChildCount() == 2, 10000));
        // Only the second row, the page that was bookmarked, shows the bookmark mark.
        assertEquals(View.INVISIBLE, guide.getChildAt(0).findViewById(R.id.ivGuideMark).getVisibility());
        assertEquals(View.VISIBLE, guide.getChildAt(1).findViewById(R.id.ivGuideMark).getVisibility());
    }

    @Test
    public void anotherTitleOfTheSamePdfOpensOnItsOwnPageNotTheLastReadTitles() throws Exception {
        AppRun run = new AppRun();
        Activity store = OpenBookTest.openStoreWithBookDownloaded(run);
        OpenBookTest.tapChapter(OpenBookTest.openBook(run, store), 0);
        PDFActivity read = (PDFActivity) run.follow(PDFActivity.class.getName(), 60000);
        final TextView readPosition = (TextView) read.findViewById(R.id.tvPosition);
        assertTrue(AppRun.waitFor(() -> "1/2".contentEquals(readPosition.getText()), 120000));
        ((ViewPager) read.findViewById(R.id.viewpager)).setCurrentItem(1, false);
        read.finish();

        // Lighthouse Log is the same book under another title: its PDF has the same file name.
        CustomWebClient.getInstance().processUrl(store, "dradato://navigatetobook/0400000000404?startdownload=true", null, null);
        run.follow(BookDetailActivity.class.getName(), 30000);
        // Started services are only recorded, so the test waits for DownloadService and then runs
        // it itself.
        assertTrue(AppRun.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null, 30000));
        AppRun.startServices();
        assertTrue(AppRun.waitFor(() -> {
            Books book = LibraryDB.getLibraryDB(store).getBooksDao().getBookById("0400000000404");
            return book != null && book.getDownloadStatus() == 2;
        }, 60000));
        CustomWebClient.getInstance().processUrl(store, "dradato://navigatetobook/0400000000404", null, null);
        final HS02 other = (HS02) run.follow(HS02.class.getName(), 30000);
        assertTrue(AppRun.waitFor(() -> AppRun.texts(other).contains("Chapter 1: Reading"), 20000));
        OpenBookTest.tapChapter(other, 0);
        PDFActivity unread = (PDFActivity) run.follow(PDFActivity.class.getName(), 60000);
        final TextView position = (TextView) unread.findViewById(R.id.tvPosition);
        // First waits for any position text, so the document has rendered.
        assertTrue(AppRun.waitFor(() -> position.getText().length() > 0, 120000));
        // waitFor is false only if the text stays "1/2" for the full 2 s, so the test passes only
        // when the other title does not jump to the first title's page 2.
        assertFalse("it opens and stays on its first page, at " + position.getText(),
                AppRun.waitFor(() -> !"1/2".contentEquals(position.getText()), 2000));
    }

    @Test
    public void encryptedPdfIsReadFromADecryptedCopyDeletedOnExit() throws Exception {
        // A static flag, so it is reset in finally; without that, the following tests would also
        // run with encryption on.
        BookShelfTheme.ENABLE_ENCRYPTION = true; // the shelf's EnableEncryption setting
        try {
            AppRun run = new AppRun();
            HS02 home = OpenBookTest.openBook(run, OpenBookTest.openStoreWithBookDownloaded(run));

            OpenBookTest.tapChapter(home, 0);
            // A controller is kept, unlike follow, so the test can drive PDFActivity through
            // pause, stop and destroy itself.
            ActivityController<PDFActivity> pdf = startPdfActivity(run);
            final TextView position = (TextView) pdf.get().findViewById(R.id.tvPosition);
            assertTrue(AppRun.waitFor(() -> "1/2".contentEquals(position.getText()), 120000));
            // The intent's data path is the book's stored PDF file.
            File book = new File(pdf.get().getIntent().getData().getPath());
            byte[] head = new byte[4];
            try (FileInputStream in = new FileInputStream(book)) {
                assertEquals(4, in.read(head));
            }
            // ISO-8859-1 maps each byte to one character, so the first four bytes compare directly
            // against "%PDF"; a match would mean the file is stored in plain form.
            assertFalse("the book's PDF is stored encrypted", "%PDF".equals(new String(head, "ISO-8859-1")));
            // While the viewer is open, it reads from a decrypted copy named temp.pdf in its cache
            // dir.
            File decrypted = new File(pdf.get().getCacheDir(), "temp.pdf");
            assertTrue(decrypted.exists());
            pdf.pause().stop().destroy();
            // Destroying the activity deletes the decrypted copy.
            assertFalse(decrypted.exists());
        } finally {
            BookShelfTheme.ENABLE_ENCRYPTION = false;
        }
    }

    @Test
    public void pdfNamedWithoutAnExtensionInAFolderWithADotOpens() throws Exception {
        // The file name "intro" has no extension, and its folder name, Books.v2, contains a dot.
        File pdf = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Books.v2/intro");
        pdf.getParentFile().mkdirs();
        Files.copy(new File("stubs/books/little-reader/intro.pdf").toPath(), pdf.toPath());
        // The app started, as FF06 starts the viewer on the file its chapter names.
        AppRun run = new AppRun();
        run.launch(null);
        run.follow(BookStoreActivity.class.getName(), 30000);
        // The intent carries ACTION_VIEW, the file URI and a bundle under "BundleExtra" holding
        // the title in bookToDisplay.
        Bundle bundle = new Bundle();
        bundle.putString("bookToDisplay", OpenBookTest.TITLE);
        Intent view = new Intent(RuntimeEnvironment.getApplication(), PDFActivity.class).setAction(Intent.ACTION_VIEW)
                .setData(Uri.fromFile(pdf)).putExtra("BundleExtra", bundle);
        final TextView position = (TextView) run.start(view).findViewById(R.id.tvPosition);
        assertTrue(AppRun.waitFor(() -> "1/2".contentEquals(position.getText()), 120000));
    }

    /** Starts each activity the app starts (FF06) until FF06 starts PDFActivity; keeps its controller. */
    private static ActivityController<PDFActivity> startPdfActivity(AppRun run) throws Exception {
        // Gives up after 60 s of wall-clock time.
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end) {
            AppRun.idle();
            // Takes the next recorded activity intent off the queue, so each started intent is
            // handled only once.
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next == null) {
                Thread.sleep(50);
            } else if (next.getComponent().getClassName().equals(PDFActivity.class.getName())) {
                // setup takes PDFActivity through create, start and resume before its controller
                // is returned.
                ActivityController<PDFActivity> controller = Robolectric.buildActivity(PDFActivity.class, next).setup();
                AppRun.idle();
                return controller;
            } else {
                // Any other activity, FF06 here, is started so that it can go on to start
                // PDFActivity.
                run.start(next);
            }
        }
        throw new AssertionError("PDFActivity did not show");
    }
}

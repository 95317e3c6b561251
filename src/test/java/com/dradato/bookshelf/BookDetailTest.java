/*
 * Drives the app under Robolectric from launch to a title's details page, backed by StubServer,
 * and checks what that page shows and does. This covers the server's description, the Info and
 * Details tabs, Update, Share, Remove, and the cached description when there is no network. Every
 * test reaches the store through store(), then opens the page with details(), which taps the
 * title's cover and waits for its texts. Tests that need an installed title first create its
 * folder and write a Books row through installed(). Downloads run only when a test calls
 * AppRun.startServices after a started service is seen.
 */
package com.dradato.bookshelf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;

import com.dradato.AppRun;
import com.dradato.baselibrary.PapyrusBaseLibraryActivity;
import com.dradato.baselibrary.PapyrusConst;
import com.dradato.baselibrary.librarydb.Books;
import com.dradato.baselibrary.librarydb.LibraryDB;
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
import org.robolectric.shadows.ShadowAlertDialog;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.Arrays;

import stubs.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A title's details page, reached from its cover on the store. */
@RunWith(RobolectricTestRunner.class)
public class BookDetailTest {

    /**
     * The title's folders, its cached titledetail XML and its Books row all use this id.
     */
    private static final String TITLE = "0400000000101";

    @Rule
    public LibraryDBRule libraryDB = new LibraryDBRule();

    /**
     * Started once for the whole class; every test's app talks to it.
     */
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
        // Robolectric renders nothing, so the description is read from the WebView's last
        // loadDataWithBaseURL call. The server's reply must also be saved as titledetail/<id>.xml.
        assertTrue(shadowOf(description).getLastLoadDataWithBaseURL().data
                .contains("A very small book with one chapter to read and one to hear."));
        assertTrue(new File(PapyrusConst.PAPYRUS_BOOKSHELF_BASE_DIRECTORY, "titledetail/" + TITLE + ".xml").isFile());
    }

    @Test
    public void infoShowsTheTitlesVersionDateAndSizeAndDetailsItsDescriptionAndRemove() throws Exception {
        AppRun run = new AppRun();
        Activity detail = details(run, store(run));
        View description = detail.findViewById(R.id.wvbookdetailsmobile);
        // Tabs and buttons are found by small integer ids: 2 opens Info, and 1 returns to Details.
        detail.findViewById(2).performClick();
        // The Info text fills in later, so the regex is polled. It expects a two-digit day, a
        // month word and 2024, version 1.0, and a decimal size in MB.
        assertTrue(AppRun.texts(detail).toString(), AppRun.waitFor(() -> AppRun.texts(detail).toString()
                .matches(".*Updated +: \\d\\d \\w+ 2024, Version +: 1\\.0, Size +: [\\d.]+ MB.*"), 10000));
        // Info hides the description WebView; Details shows it again and drops the Version line.
        assertEquals(View.GONE, description.getVisibility());
        detail.findViewById(1).performClick();
        assertEquals(View.VISIBLE, description.getVisibility());
        assertTrue(AppRun.texts(detail).toString(), !AppRun.texts(detail).toString().contains("Version"));
        // A download after Info then Details shows Remove with OPEN.
        detail.findViewById(3).performClick();
        assertTrue(AppRun.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null, 10000));
        AppRun.startServices();
        assertTrue(AppRun.texts(detail).toString(), AppRun.waitFor(() -> AppRun.texts(detail)
                .containsAll(Arrays.asList("OPEN", "Remove title")), 30000));
    }

    @Test
    public void updateStartsTheUpdateDownloadOfATitleWhoseVersionChanged() throws Exception {
        AppRun run = new AppRun();
        PapyrusBaseLibraryActivity store = (PapyrusBaseLibraryActivity) store(run);
        // Signs in first; the first element of the returned array is the success flag.
        assertTrue((Boolean) MBlurbUtils.bookshelfloginMerge(store, "critic@example.com", "critic123")[0]);
        // Installed earlier, at a version the server has since replaced.
        File old = new File(PapyrusConst.PAPYRUS_BASE_DIRECTORY, TITLE + "/0123456789abcdef0123456789abcdef");
        assertTrue(old.mkdirs() && new File(old, "app.xml").createNewFile());
        installed(store, "0123456789abcdef0123456789abcdef", "0.5");
        // The store's current checksum, which the update download is expected to install under.
        String checksum = bookView(store).getTitleObject().getBookChecksum();

        Activity detail = details(run, store);
        // Id 4 is Update. It is waited for because it only shows once the page has its version
        // data.
        View update = detail.findViewById(4);
        assertTrue(AppRun.waitFor(() -> update.getVisibility() == View.VISIBLE, 10000));
        update.performClick();

        assertTrue(AppRun.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null, 10000));
        // The intent is only peeked, not consumed, so startServices below still finds and runs it.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService();
        assertEquals(DownloadService.class.getName(), started.getComponent().getClassName());
        assertEquals(5, ((TitleObject) started.getSerializableExtra("titleObject")).getDownloadStatus());

        // The new zip replaces the old folder.
        AppRun.startServices();
        // Status 2 is the value installed() writes for a finished download. The row must also
        // carry the new checksum.
        assertTrue(AppRun.waitFor(() -> store.booksViewModel.getBookById(TITLE).getDownloadStatus() == 2
                && checksum.equals(store.booksViewModel.getBookById(TITLE).getDownloadedChecksum()), 30000));
        assertTrue(new File(PapyrusConst.PAPYRUS_BASE_DIRECTORY, TITLE + "/" + checksum + "/app.xml").isFile());
        // The service deletes it after the new row is written.
        assertTrue(AppRun.waitFor(() -> !old.exists(), 10000));
    }

    @Test
    public void shareOffersTheSendTargetsAndSendsTheCoverWithTheTitlesLink() throws Exception {
        // A single ACTION_SEND handler for images is registered with the package manager, so the
        // share sheet has exactly one row to tap.
        ResolveInfo mail = new ResolveInfo();
        mail.activityInfo = new ActivityInfo();
        mail.activityInfo.packageName = "org.example.mail";
        mail.activityInfo.name = "org.example.mail.Compose";
        mail.nonLocalizedLabel = "Mail";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("image/*"), mail);
        AppRun run = new AppRun();
        Activity detail = details(run, store(run));
        // The host's part: the description's page finishes loading (Robolectric's WebView loads nothing).
        WebView description = detail.findViewById(R.id.wvbookdetailsmobile);
        shadowOf(description).getWebViewClient().onPageFinished(description, null);
        BookView cover = detail.findViewById(R.id.ivbookiconview);
        // The cover is what gets sent, so the test waits until its image is a BitmapDrawable
        // before sharing.
        assertTrue(AppRun.waitFor(() -> cover.ivbookicon.getDrawable() instanceof BitmapDrawable, 10000));

        // Id 11 opens the share bottom sheet, whose RecyclerView fills in later with the resolved
        // targets.
        detail.findViewById(11).performClick();
        RecyclerView targets = detail.findViewById(R.id.rvBottomSheet);
        assertTrue(AppRun.waitFor(() -> targets.getChildCount() == 1, 10000));
        targets.getChildAt(0).performClick();

        // Consumes the activity intent that tapping the share target started.
        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("org.example.mail.Compose", sent.getComponent().getClassName());
        // The share URL, though the share text names a link too.
        assertEquals("https://www.reader-app.example/titles/" + TITLE, sent.getStringExtra(Intent.EXTRA_TEXT));
        Uri coverFile = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        // The cover travels as a content URI under the com.dradato.provider authority and must
        // open through the content resolver.
        assertEquals("com.dradato.provider", coverFile.getAuthority());
        assertNotNull(RuntimeEnvironment.getApplication().getContentResolver().openInputStream(coverFile));
    }

    @Test
    public void removeDeletesTheInstalledTitlesFilesAndRow() throws Exception {
        AppRun run = new AppRun();
        PapyrusBaseLibraryActivity store = (PapyrusBaseLibraryActivity) store(run);
        TitleObject title = bookView(store).getTitleObject();
        // The folder is created under the title's current checksum and the row is written to
        // match, so the page can offer Remove, which is id 8.
        File folder = new File(PapyrusConst.PAPYRUS_BASE_DIRECTORY, TITLE + "/" + title.getBookChecksum());
        assertTrue(folder.mkdirs() && new File(folder, "app.xml").createNewFile());
        installed(store, title.getBookChecksum(), title.getBookVersion());

        Activity detail = details(run, store);
        View remove = detail.findViewById(8);
        assertTrue(AppRun.waitFor(() -> remove.getVisibility() == View.VISIBLE, 10000));
        remove.performClick();
        // Remove asks for confirmation; pressing the latest AlertDialog's positive button confirms
        // it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // The folder and the Books row may go at different times, so each one is polled
        // separately.
        assertTrue(AppRun.waitFor(() -> !folder.exists(), 10000));
        assertTrue(AppRun.waitFor(() -> LibraryDB.getLibraryDB(store).getBooksDao().getBookById(TITLE) == null, 10000));
    }

    @Test
    public void withNoNetworkTheCachedDetailsShow() throws Exception {
        AppRun run = new AppRun();
        Activity store = store(run);
        // The first visit fetches the details while online. That page is then finished so the
        // second visit starts fresh.
        details(run, store).finish();
        ConnectivityManager connectivity = (ConnectivityManager) store.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the connectivity service report no connection.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        WebView description = details(run, store).findViewById(R.id.wvbookdetailsmobile);
        // The description must still load on the second visit, now without the server.
        assertTrue(AppRun.waitFor(() -> shadowOf(description).getLastLoadDataWithBaseURL() != null && shadowOf(description)
                .getLastLoadDataWithBaseURL().data.contains("A very small book with one chapter to read and one to hear."), 10000));
    }

    /** The title's row of a full download at this checksum and version. */
    private static void installed(PapyrusBaseLibraryActivity store, String checksum, String version) {
        // Status 2 with zip status 0 marks a full download. The row is written through the store's
        // view model, which the other tests also read it from.
        Books book = new Books();
        book.setBookID(TITLE);
        book.setBookName("The Little Reader");
        book.setDownloadedChecksum(checksum);
        book.setBookVersion(version);
        book.setDownloadStatus(2);
        book.setZipStatus(0);
        store.booksViewModel.insertBook(book, true);
    }

    private static Activity store(AppRun run) throws Exception {
        // Starts from the launcher and follows the opened screens to the store. It then waits
        // until the store has built a BookView for the title.
        run.launch(null);
        Activity store = run.follow(BookStoreActivity.class.getName(), 30000);
        assertTrue(AppRun.waitFor(() -> bookView(store) != null, 30000));
        return store;
    }

    private static Activity details(AppRun run, Activity store) throws Exception {
        bookView(store).ivbookicon.performClick();
        // Follows to the details activity and runs its enter transition by hand. It then waits for
        // the title, author and Readers texts.
        Activity detail = run.follow(BookDetailActivity.class.getName(), 10000);
        AppRun.enterTransition(detail);
        assertTrue(AppRun.waitFor(() -> AppRun.texts(detail).containsAll(Arrays.asList(
                "The Little Reader", "Ada Quill", "Readers")), 20000));
        return detail;
    }

    private static BookView bookView(Activity store) {
        // mapBookViews is static and can hold views from earlier store activities. Only the view
        // whose context is this store is returned, and null is returned while none exists yet.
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

package com.dradato.bookshelf;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dradato.AppRun;
import com.dradato.baselibrary.PapyrusBaseLibraryActivity;
import com.dradato.baselibrary.PapyrusConst;
import com.dradato.baselibrary.librarydb.Books;
import com.dradato.bookshelfparser.TitleObject;
import com.dradato.purchase.PurchaseStates;
import com.dradato.sociallayer.MBConst;
import com.dradato.sociallayer.MBlurbUtils;
import com.dradato.sociallayer.SocialLayer;
import com.dradato.util.DownloadService;
import com.dradato.utils.LoaderView;
import com.dradato.utils.Utils;

import com.dradato.data.LibraryDBRule;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A title downloads from its details page, is checked, unzipped, recorded and saved to the library. */
@RunWith(RobolectricTestRunner.class)
// A title downloaded in one test still shows as downloaded in the next (state kept for the process),
// so the refused download runs first, and a test that downloads the free title after another waits
// for its download's last step (ended).
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DownloadTitleTest {

    /**
     * A free title, downloadable without buying.
     */
    private static final String TITLE = "0400000000101";
    /**
     * A paid title; only its sample downloads until a purchase is recorded.
     */
    private static final String PAID_TITLE = "0400000000202";

    @Rule
    public LibraryDBRule libraryDB = new LibraryDBRule();

    @BeforeClass
    public static void server() {
        StubServer.start();
    }

    @Test
    public void titleDownloadsInstallsAndIsRecordedInTheDbAndTheServerLibrary() throws Exception {
        AppRun run = new AppRun();
        PapyrusBaseLibraryActivity store = signedInStore(run);
        // The server stamp from a first query with an empty "since". A later query from that stamp
        // lists only activity after it, so the title showing up proves this download was recorded.
        String since = recentSince("").replaceAll("(?s).*<ServerTimeStamp>(\\d+)</ServerTimeStamp>.*", "$1");

        download(run, store);
        assertTrue(AppRun.waitFor(() -> status(store) == 2, 30000));
        Books book = store.booksViewModel.getBookById(TITLE);
        // Zip status 0 marks a full title; a sample gets 1.
        assertEquals(0, book.getZipStatus());
        assertTrue(new File(PapyrusConst.PAPYRUS_BASE_DIRECTORY + "/" + TITLE + "/" + book.getDownloadedChecksum(), "app.xml").isFile());
        assertTrue(AppRun.waitFor(() -> recentSince(since).contains(TITLE), 10000));
    }

    @Test
    public void md5MismatchOfTheZipIsRefused() throws Exception {
        AppRun run = new AppRun();
        PapyrusBaseLibraryActivity store = signedInStore(run);
        // The 100 zero bytes differ from the zip, so the whole file's MD5 cannot match the
        // checksum.
        File folder = leftOnDisk(store, false);

        download(run, store);
        // The download map is empty and the row went back to 0, so the refusal is complete before
        // its files are checked.
        assertTrue(AppRun.waitFor(() -> DownloadService.getDownloadingFiles().isEmpty() && status(store) == 0, 30000));
        assertFalse(new File(folder, "app.xml").exists());
        assertEquals("Download failed. Please try again.", ShadowToast.getTextOfLatestToast());
        // The refused file is dropped, so a retry downloads from the start instead of asking past its end.
        assertFalse(new File(folder, "bookzip").exists());
    }

    @Test
    public void resumedTitleAlreadyWholeOnDiskInstalls() throws Exception {
        AppRun run = new AppRun();
        PapyrusBaseLibraryActivity store = signedInStore(run);
        // The whole zip is on disk with its length saved as the total, so the download has nothing
        // left to fetch and goes on to check and install.
        File app = new File(leftOnDisk(store, true), "app.xml");
        download(run, store);
        // Waiting for ended keeps this download's last writes out of the next test's files.
        assertTrue(AppRun.waitFor(() -> status(store) == 2 && app.isFile() && ended(store, TITLE), 30000));
    }

    @Test
    public void unboughtPaidTitleShowsTheNoticeAndDownloadsFromItsDetailsOnceBought() throws Exception {
        AppRun run = new AppRun();
        PapyrusBaseLibraryActivity store = signedInStore(run, "reader@example.com", "reader123");
        // Not bought: Download shows the notice and downloads nothing.
        details(run, store, PAID_TITLE).findViewById(3).performClick();
        // Lets the dialog show before it is read.
        AppRun.idle();
        // The notice's text is the first child of the dialog content's first view.
        ViewGroup notice = (ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(((TextView) notice.getChildAt(0)).getText().toString().startsWith("Purchases are not available in this app."));
        // No started service means nothing was downloaded.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());

        // The test's own purchase call; the details page read again then downloads the full title.
        StubServer.recordPurchase("reader@example.com", PAID_TITLE);
        Activity detail = details(run, store, PAID_TITLE);
        // Download reads the purchase from the details the page fetches, which may come after its button shows.
        assertTrue(AppRun.waitFor(() -> ((TitleObject) ReflectionHelpers.getField(detail, "titleObject"))
                .getTitlePurchaseState() == PurchaseStates.PURCHASED, 10000));
        detail.findViewById(3).performClick();
        assertTrue(AppRun.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null, 10000));
        // The ring is taken before the service runs, so its progress type can be read after the
        // download ends.
        LoaderView ring = AppRun.find(detail.getWindow().getDecorView(), LoaderView.class, view -> true);
        AppRun.startServices();
        // The open details page hears the download: its ring turns to installing, then OPEN and Remove show.
        assertTrue(AppRun.waitFor(() -> AppRun.texts(detail).containsAll(Arrays.asList("OPEN", "Remove title")), 30000));
        // currProgressType is private, so it is read by reflection. It ends on install, not
        // download.
        assertEquals(LoaderView.PROGRESS_TYPE_INSTALL, (int) ReflectionHelpers.getField(ring, "currProgressType"));
        assertTrue(AppRun.waitFor(() -> store.booksViewModel.getBookById(PAID_TITLE) != null
                && store.booksViewModel.getBookById(PAID_TITLE).getDownloadStatus() == 2, 30000));
        assertEquals(0, store.booksViewModel.getBookById(PAID_TITLE).getZipStatus());
    }

    @Test
    public void sampleDownloadsAndIsRecordedAsASample() throws Exception {
        AppRun run = new AppRun();
        PapyrusBaseLibraryActivity store = signedInStore(run);
        // Harbour Songs is paid and not bought by this user: only its sample may be downloaded.
        Activity detail = details(run, store, PAID_TITLE);
        View sample = detail.findViewById(9);
        assertTrue(AppRun.waitFor(() -> sample.getVisibility() == View.VISIBLE, 20000));
        sample.performClick();
        assertTrue(AppRun.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null, 10000));
        AppRun.startServices();

        assertTrue(AppRun.waitFor(() -> store.booksViewModel.getBookById(PAID_TITLE) != null
                && store.booksViewModel.getBookById(PAID_TITLE).getDownloadStatus() == 2, 30000));
        Books book = store.booksViewModel.getBookById(PAID_TITLE);
        // Zip status 1 marks a sample, which installs sampleapp.xml rather than app.xml.
        assertEquals(1, book.getZipStatus());
        assertTrue(new File(PapyrusConst.PAPYRUS_BASE_DIRECTORY + "/" + PAID_TITLE + "/" + book.getDownloadedChecksum(),
                "sampleapp.xml").isFile());

        // The app starts again: the store shows the sample still downloaded.
        store.finish();
        // A fresh AppRun starts the app again; the status shown must come from what was saved, not
        // from this run.
        PapyrusBaseLibraryActivity again = signedInStore(new AppRun());
        assertTrue(AppRun.waitFor(() -> bookView(again, PAID_TITLE) != null
                && bookView(again, PAID_TITLE).getTitleObject().getDownloadStatus() == 2, 30000));
    }

    @Test
    public void whenTheCurrentDownloadCompletesTheQueuedOneRunsWithTheServiceUp() throws Exception {
        AppRun run = new AppRun();
        PapyrusBaseLibraryActivity store = signedInStore(run);
        List<Runnable> held = new CopyOnWriteArrayList<>();
        Service service = downloadWithSampleQueued(run, store, held);
        // The title's download ends and starts the sample's (held); the title's library save then ends.
        assertTrue(AppRun.waitFor(() -> status(store) == 2 && !held.isEmpty(), 30000));
        // While the sample's download is held, the service must not stop. This waits up to 5 s for
        // a wrong early stop.
        boolean stoppedEarly = AppRun.waitFor(() -> shadowOf(service).isStoppedBySelf(), 5000);

        // Releases the held sample download.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(held.get(0));
        assertTrue(AppRun.waitFor(() -> status(store, PAID_TITLE) == 2 && shadowOf(service).isStoppedBySelf()
                && ended(store, TITLE) && ended(store, PAID_TITLE), 30000));
        assertFalse(stoppedEarly);
    }

    @Test
    public void whenTheCurrentDownloadFailsTheQueuedOneRunsWithTheServiceUp() throws Exception {
        AppRun run = new AppRun();
        PapyrusBaseLibraryActivity store = signedInStore(run);
        leftOnDisk(store, false);
        List<Runnable> held = new CopyOnWriteArrayList<>();
        Service service = downloadWithSampleQueued(run, store, held);
        // The title fails its MD5 check and starts the sample's download (held).
        assertTrue(AppRun.waitFor(() -> !held.isEmpty(), 30000));
        // Read at once: by the time the sample is held, the failed title must not have stopped the
        // service.
        boolean stoppedEarly = shadowOf(service).isStoppedBySelf();

        AsyncTask.THREAD_POOL_EXECUTOR.execute(held.get(0));
        assertTrue(AppRun.waitFor(() -> status(store, PAID_TITLE) == 2 && shadowOf(service).isStoppedBySelf()
                && ended(store, PAID_TITLE), 30000));
        assertFalse(stoppedEarly);
        // The failed title's row is back to 0 while the sample's is 2.
        assertEquals(0, status(store));
    }

    /**
     * What an earlier run left of the title's zip on disk, with the zip's length saved as its total:
     * the whole zip (closed before installing it), or a partial download whose bytes are not the zip's
     * (the download resumes after them, and the whole file's MD5 then differs from the title's
     * checksum). Returns the title's folder.
     */
    private static File leftOnDisk(PapyrusBaseLibraryActivity store, boolean wholeZip) throws Exception {
        String reply = Utils.convertStreamToString(SocialLayer.getDownloadUrl(TITLE, MBConst.ACCESS_TOKEN, false));
        // Zero bytes stand for the partial download unless the whole zip is fetched.
        byte[] bytes = new byte[100];
        if (wholeZip) {
            // The URL sits in XML text, so &amp; is turned back into & before it is used.
            String url = reply.replaceAll("(?s).*<TitleZipfile>([^<]*)</TitleZipfile>.*", "$1").replace("&amp;", "&");
            try (InputStream in = new URL(url).openStream()) {
                bytes = in.readAllBytes();
            }
        }
        // The folder is named by the title's current checksum, which is where the download writes
        // its bookzip.
        File folder = new File(PapyrusConst.PAPYRUS_BASE_DIRECTORY, TITLE + "/" + bookView(store).getTitleObject().getBookChecksum());
        folder.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(folder, "bookzip"))) {
            out.write(bytes);
        }
        // Integer.parseInt throws if the size is missing from the reply or beyond int range.
        String size = reply.replaceAll("(?s).*<ZipfileSize>(\\d+)</ZipfileSize>.*", "$1");
        store.getSharedPreferences("DownloadPref", Context.MODE_PRIVATE).edit()
                .putInt(TITLE + "totalLength", Integer.parseInt(size)).commit();
        return folder;
    }

    /**
     * The free title's DOWNLOAD and the paid title's SAMPLE tapped on their details pages, then the service: the
     * sample is queued. The title's download starts once both requests are in (a quick one could end before);
     * the sample's download, once due, is held in the given list until the test runs it. Returns the service
     * that runs the title.
     */
    private static Service downloadWithSampleQueued(AppRun run, PapyrusBaseLibraryActivity store, List<Runnable> held) throws Exception {
        Activity title = details(run, store, TITLE);
        View sample = details(run, store, PAID_TITLE).findViewById(9);
        assertTrue(AppRun.waitFor(() -> sample.getVisibility() == View.VISIBLE, 20000));
        title.findViewById(3).performClick();
        // The title's request must be in before the sample is tapped, so the title is first and
        // the sample queues behind it.
        assertTrue(AppRun.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices().size() == 1, 10000));
        sample.performClick();
        assertTrue(AppRun.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices().size() == 2, 10000));
        List<Runnable> started = new CopyOnWriteArrayList<>();
        // Tasks started while the services start are only collected here. None runs before the
        // hold rule below is in place.
        ShadowPausedAsyncTask.overrideExecutor(started::add);
        // Index 0 is the first request, the title's.
        Service service = AppRun.startServices().get(0);
        // The first task after the sample enters the download map is its download.
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            // Only the first task seen once the sample is in the download map is held; every other
            // task runs on the real pool.
            if (held.isEmpty() && DownloadService.getDownloadingFiles().containsKey(PAID_TITLE)) {
                held.add(task);
            } else {
                AsyncTask.THREAD_POOL_EXECUTOR.execute(task);
            }
        });
        // The collected tasks now run, under the hold rule.
        started.forEach(AsyncTask.THREAD_POOL_EXECUTOR::execute);
        return service;
    }

    private static PapyrusBaseLibraryActivity signedInStore(AppRun run) throws Exception {
        return signedInStore(run, "critic@example.com", "critic123");
    }

    private static PapyrusBaseLibraryActivity signedInStore(AppRun run, String email, String password) throws Exception {
        run.launch(null);
        PapyrusBaseLibraryActivity store = (PapyrusBaseLibraryActivity) run.follow(BookStoreActivity.class.getName(), 30000);
        assertTrue((Boolean) MBlurbUtils.bookshelfloginMerge(store, email, password)[0]);
        assertTrue(AppRun.waitFor(() -> bookView(store) != null, 30000));
        return store;
    }

    /** The title's details page, opened from its cover on the store, once the server's details show. */
    private static Activity details(AppRun run, Activity store, String title) throws Exception {
        bookView(store, title).ivbookicon.performClick();
        Activity detail = run.follow(BookDetailActivity.class.getName(), 10000);
        AppRun.enterTransition(detail);
        // Id 3 is Download; it shows once the server's details are in.
        assertTrue(AppRun.waitFor(() -> detail.findViewById(3).getVisibility() == View.VISIBLE, 20000));
        return detail;
    }

    /** The free title's DOWNLOAD tapped on its details page, then the service. */
    private static void download(AppRun run, PapyrusBaseLibraryActivity store) throws Exception {
        details(run, store, TITLE).findViewById(3).performClick();
        assertTrue(AppRun.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null, 10000));
        AppRun.startServices();
    }

    private static BookView bookView(Activity store) {
        return bookView(store, TITLE);
    }

    private static BookView bookView(Activity store, String title) {
        if (StoreListView.mapBookViews.get(title) == null) {
            return null;
        }
        for (BookView view : StoreListView.mapBookViews.get(title)) {
            if (view.getContext() == store) {
                return view;
            }
        }
        return null;
    }

    /**
     * The title's download thread has cleared its saved keys, its last step: it writes nothing more
     * (a later write would land in the next test's files).
     */
    private static boolean ended(Activity store, String title) {
        // The download thread removes the finalPath key last, so its absence means the thread is
        // done.
        return !store.getSharedPreferences("DownloadPref", Context.MODE_PRIVATE).contains(title + "finalPath");
    }

    private static int status(PapyrusBaseLibraryActivity store) {
        return status(store, TITLE);
    }

    private static int status(PapyrusBaseLibraryActivity store, String title) {
        Books book = store.booksViewModel.getBookById(title);
        // -1 means the title has no row at all, unlike status 0.
        return book == null ? -1 : book.getDownloadStatus();
    }

    private static String recentSince(String since) {
        InputStream in = SocialLayer.getUserRecentActivity(MBConst.ACCESS_TOKEN, since);
        // A null reply becomes "", so contains checks simply fail and waitFor tries again.
        return in == null ? "" : Utils.convertStreamToString(in);
    }
}

/*
 * Handles taps on one bookshelf title and routes each to one of four outcomes: opening the title's
 * detail screen, starting a first download after network and forced-login checks, starting an
 * update, or opening a title already on disk. Download state is kept in several places that are
 * updated together: the TitleObject's status, per-title keys in the activity's papyrusPrefs, and a
 * book row written through booksViewModel, with bookView repainted on the UI thread after each
 * change. When no zip URL is known, GetDownloadUrlAsynch fetches one from SocialLayer, and
 * startDownload then hands the title to DownloadService along with a result receiver kept in the
 * static receiverMap. Opening a title fills the global PapyrusConst current-book fields, then
 * RunApplicationAsynch parses the title's XML off the main thread and starts its home component.
 * initViews must run before any click, because bookView is used without a null check on several
 * paths.
 */
package com.dradato.bookshelf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.dradato.baselibrary.AsyncTaskExecutor;
import com.dradato.baselibrary.BookShelfTheme;
import com.dradato.baselibrary.PapyrusBaseLibraryActivity;
import com.dradato.baselibrary.PapyrusConst;
import com.dradato.baselibrary.ShowAlert;
import com.dradato.baselibrary.librarydb.Books;
import com.dradato.bookshelfparser.TitleObject;
import com.dradato.sociallayer.MBConst;
import com.dradato.sociallayer.SocialLayer;
import com.dradato.util.DownloadResultReceiver;
import com.dradato.util.DownloadService;
import com.dradato.utils.Encoder;
import com.dradato.utils.SharedPref;
import com.dradato.utils.Utils;
import com.dradato.utils.XMLUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.xpath.XPathExpressionException;

public class AppClickListener implements View.OnClickListener {
    /**
     * Distinct codes passed in as btnType. They only change behaviour for status 4, where a
     * container tap opens the copy on disk and a button tap starts an update.
     */
    public static final int BTN_TYPE_CONTAINER = 0xff0000;
    public static final int BTN_TYPE_BUTTON = 0xff0001;

    private final static String TAG = AppClickListener.class.getName();
    /**
     * Static map shared by every listener, keyed by title ID. Each startDownload call replaces the
     * receiver stored for that title, so the most recent listener to start a download owns the
     * entry.
     */
    public static HashMap<String, DownloadResultReceiver> receiverMap = new HashMap<String, DownloadResultReceiver>();
    private TitleObject titleObject;
    private Context mContext;
    private PapyrusBaseLibraryActivity papyrusBaseLibrary;
    private boolean isFromLibrary;
    private BookView bookView;
    private ProgressDialog pdLoader;
    /**
     * Only updateBook sets this, and nothing resets it. From then on, storePreDownloadData keeps 4
     * as the status to restore and marks the title 5 instead of 1.
     */
    private boolean isUpdate = false;
    /**
     * Status written to prefs before a download starts, so rollBackDownloadFailure can restore it.
     * It is 0 for a first download and 4 for an update.
     */
    private int fileStatusBeforeAction = -1;
    private Boolean isSample = false;
    private int btnType;
    private FrameLayout flCover;
    private BookView.BookViewListener bookViewListener;
    /**
     * Static and overwritten by every renameTitleIdDirectory call, so it holds the path computed
     * by the most recent call from any listener.
     */
    public static String dirpath ="";
    /**
     * Recomputed on each tap from the zip status stored for this title.
     */
    boolean isSampleclickExist = false;

    /**
     * mContext is cast to PapyrusBaseLibraryActivity, so passing any other Context throws
     * ClassCastException. titleObject must be non-null because its sample checksum is logged right
     * away.
     */
    public AppClickListener(Context mContext, TitleObject titleObject, int btnType, boolean isFromLibrary, FrameLayout flCover, BookView.BookViewListener bookViewListener) {
        this.titleObject = titleObject;
        Utils.Logv("APPCLICKCHECKSUM", "checksum"+titleObject.getSampleTitleChecksum());
        this.isFromLibrary = isFromLibrary;
        this.mContext = mContext;
        this.papyrusBaseLibrary = (PapyrusBaseLibraryActivity) mContext;
        this.btnType = btnType;
        this.flCover = flCover;
        this.bookViewListener = bookViewListener;
    }

    /**
     * viewBookItem must be a BookView. The initial paint passes initFirstTime true so bookView can
     * tell first setup apart from later status changes.
     */
    public void initViews(View viewBookItem, View baseView) {
        bookView = (BookView) viewBookItem;
        DownloadService.isPending(titleObject.getTitleID());

        setButtonStatusUI(titleObject.getDownloadStatus(), true);
    }

    /**
     * Entry point from the view system; a null view is ignored. The title's status is invalidated
     * and relaid out first, then the tap is passed to the three-argument onClick with the current
     * sample flag.
     */
    @Override
    public void onClick(final View v) {
        if (bookView != null) {
            bookView.invalidate();
            bookView.requestLayout();
        }

        if (v != null) {
            // 1 is the zip status that insertOrUpdate stores for sample downloads. Any other
            // value, including -1 when nothing is stored, means a full-book tap.
            int zipstatus = getZipstatus();
            if (zipstatus == 1) {
                isSampleclickExist = true;
            } else {
                isSampleclickExist = false;
            }
            Utils.Logv("Check", "isSampleclickExist called -- "+v.getId());

            // When the cross-title flag is set and this title is already downloaded (status 2),
            // opening it may need confirmation. The method returns afterwards so the tap is never
            // dispatched twice.
            if (PapyrusConst.IS_FOR_ALL_TITLES
                    && 2 == titleObject.getDownloadStatus()) {
                // Confirmation is asked only when some book is already current and it is a
                // different title. If no book is current, or the same book is tapped again, it
                // opens directly.
                if (!PapyrusConst.CURRENT_BOOK_ID.equalsIgnoreCase("") && !PapyrusConst.CURRENT_BOOK_ID.equalsIgnoreCase(titleObject.getTitleID())) {
                    new ShowAlert(mContext, "You will be leaving the " + PapyrusConst.APP_NAME + " App. Do you wish to continue?", "OK", "Cancel", "Open Book", new ShowAlert.ShowAlertListener() {
                        @Override
                        public void onPositiveBtnClicked() {
                            // Confirming sets the go-home flag and clears the cross-title flag
                            // before dispatching the tap again. Cancelling does nothing, so the
                            // tap is simply dropped.
                            PapyrusConst.GO_TO_HOME_ACTIVITY = true;
                            PapyrusConst.IS_FOR_ALL_TITLES = false;
                            onClick(v, btnType, isSampleclickExist);
                        }

                        @Override
                        public void onNegativeBtnClicked() {

                        }
                    });
                } else {
                    onClick(v, btnType, isSampleclickExist);
                }
                return;
            }
            onClick(v, btnType, isSampleclickExist);
        }
    }

    /**
     * Looks up the stored status row for this title, where index 2 holds the zip status. Example:
     * a row with "1" at index 2 returns 1, which marks a sample. An empty entry returns -1.
     */
    private int getZipstatus() {
        String[] data = CustomBookShelfUtils.getDownloadedBooksStatus(papyrusBaseLibrary, titleObject.getTitleID());
        if(data.length>0 && !data[2].equals(""))
        {
            return Integer.parseInt(data[2]);
        }
        else{
            return -1;
        }
    }

    /**
     * Does the real routing. It first records which library tab to restore and sets
     * CURRENT_BOOK_CHECKSUM, because readBook and RunApplicationAsynch later build the title's XML
     * path from that checksum.
     */
    public void onClick(final View v, final int btnType, boolean isSampleclicked) {
        Utils.Logv("Check", "sample called -- "+isSampleclicked);

        String[] data = CustomBookShelfUtils.getDownloadedBooksStatus(papyrusBaseLibrary, titleObject.getTitleID());

        if (bookView != null) {
            bookView.invalidate();
            bookView.requestLayout();
        }

        // A stored downloaded checksum (data[1]) takes precedence over the title's own checksum
        if(isSampleclicked) {
            // The tab state is saved as a string: the samples tab for sample taps and the
            // downloaded-books tab otherwise.
            SharedPref.setValueBookShelf(mContext, SharedPref.BookShelfSharedPrefKeys.LIBRARY_TAB_STATE, String.valueOf(PapyrusConst.SAMPLE_BOOKS_TAB));
            if (data[1] != null && !data[1].equals("")) {
                PapyrusConst.CURRENT_BOOK_CHECKSUM = data[1];
            }
            else {
                PapyrusConst.CURRENT_BOOK_CHECKSUM = titleObject.getSampleTitleChecksum();
            }
        }
        else {
            SharedPref.setValueBookShelf(mContext, SharedPref.BookShelfSharedPrefKeys.LIBRARY_TAB_STATE, String.valueOf(PapyrusConst.DOWNLOADED_BOOKS_TAB));
            if (data[1] != null && !data[1].equals("")) {
                PapyrusConst.CURRENT_BOOK_CHECKSUM = data[1];
            }else{
                PapyrusConst.CURRENT_BOOK_CHECKSUM = titleObject.getBookChecksum();
            }
        }
        Utils.Logd(TAG, TAG + " clicked book status is:" + titleObject.getDownloadStatus() + " & name :" + titleObject.getTitleName());
        // When the theme's click action is OPEN_DETAILS, a tap opens the detail screen instead of
        // acting on the book. The check is skipped when the current context already is
        // BookDetailActivity, so taps on that screen go on to download or open.
        if (BookShelfTheme.TITLE_CLICK_ACTION == BookShelfTheme.EnumClickAction.OPEN_DETAILS && !mContext.getClass().getName().equals(BookDetailActivity.class.getName())) {
            // Chooses between running the task on the parallel thread pool and the default
            // execute() path.
            if(Utils.doExecuteOnExecutor())
                new OpenBookDetailAsync().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            else
                new OpenBookDetailAsync().execute();
        } else {

            isSample = isSampleclicked;
            // While a download of this title is pending, any further tap is swallowed.
            if (DownloadService.isPending(titleObject.getTitleID())) {
                return;
            }
            // Only statuses 0, 4 and 2 are handled. Others, such as 1 and 5 which
            // storePreDownloadData sets during downloads, fall out of the switch and do nothing.
            switch (titleObject.getDownloadStatus()) {
                case 0: // not downloaded yet
                    if (!Utils.checkNetworkAndShowToast(mContext, true)) {
                        return;
                    } else if (CustomBookShelfUtils.doShowFoceLogin(mContext, EnumForceLogin.DOWNLOAD)) {
                        Bundle bundle = new Bundle();
                        Uri url = Uri.parse("dradato://navigatetotitle/" + titleObject.getTitleID());
                        bundle.putParcelable(PapyrusConst.NAVIGATION_URL, url);
                        CustomBookShelfUtils.showLoginScreen(mContext, bundle);
                        return;
                    } else {
                        // buyBook failures are only logged; the title's status is left as it was.
                        try {
                            buyBook(isSampleclicked);
                        } catch (Exception e) {
                            Utils.Loge("DOWNLOAD FAILED", "DOWNLOAD FAILED BECAUSE " + e.getMessage());
                            Utils.Loge("DOWNLOAD FAILED", "DOWNLOAD FAILED BECAUSE " + e);
                        }
                        return;
                    }

                case 4: // update available
                    // Any btnType other than the two constants does nothing for status 4.
                    if (btnType == AppClickListener.BTN_TYPE_CONTAINER) {
                        readBook(isSampleclicked);
                    } else if (btnType == AppClickListener.BTN_TYPE_BUTTON) {
                        updateBook(isSampleclicked);
                    }
                    return;
                case 2: // downloaded, ready to open
                    // Opening a downloaded title can also require login. Unlike the download case,
                    // the login screen gets no navigation bundle.
                    if (CustomBookShelfUtils.doShowFoceLogin(mContext, EnumForceLogin.OPENTITLE)) {
                        CustomBookShelfUtils.showLoginScreen(mContext, null);
                        return;
                    }
                    readBook(isSampleclicked);
                    return;
            }
        }
    }

    /**
     * Uses the same network and forced-login gates as a first download. It then marks the listener
     * as updating so the rollback status is 4 and the in-progress status is 5.
     */
    private void updateBook(boolean isSampleclicked) {

        if (!Utils.checkNetworkAndShowToast(mContext, true)) {
            return;
        } else if (CustomBookShelfUtils.doShowFoceLogin(mContext, EnumForceLogin.DOWNLOAD)) {
            CustomBookShelfUtils.showLoginScreen(mContext, null);
            return;
        }

        isUpdate = true;
        fileStatusBeforeAction = 4;
        // WebView cache is shared across the application, so clearing it through a short-lived
        // instance drops cached content that earlier opens of titles may have left behind.
        WebView wv = new WebView(mContext);
        wv.clearCache(true);
        // A null URL makes downloadBook look up a fresh zip URL through GetDownloadUrlAsynch.
        downloadBook(null,isSampleclicked);
        // This runs as soon as the download has been queued, not when it has finished.
        renameTitleIdDirectory(isSampleclicked);

    }

    /**
     * Points dirpath at the first entry listed under <base>/<titleID>, or at an empty string when
     * the listing is null or empty, and acts on that path only if it exists.
     */
    public void renameTitleIdDirectory(boolean isSampleclicked) {
        dirpath = PapyrusConst.PAPYRUS_BASE_DIRECTORY + File.separator + titleObject.getTitleID();
        File[] folderlist ;
        folderlist = Utils.getDirectoryList(dirpath);
        String bookappdir ="" ;
        if(folderlist!=null && folderlist.length>0){
            Utils.Logv("CACHE", "file name --> "+folderlist[0] );
            bookappdir = folderlist[0].toString();

        }else{
            Utils.Logv("CACHE", "file name --> "+"length is zero " );
        }
        Utils.Logv("CACHE", "bookappdir --> "+bookappdir );
        dirpath=bookappdir;
        File from = new File(dirpath);
        if(from.exists()) {
            Utils.Logv("CACHE","path --> "+dirpath);
            File to = new File(dirpath);
            from.renameTo(to);
        }


    }


    /**
     * start Download
     */
    public void downloadBook(final String downloadURL, boolean isSample) {
        Utils.Logv("MEMORY", "downloadUrl --> " +downloadURL);
        // A pending download of the same title makes the call return before any state changes, so
        // duplicate taps cannot queue a second download.
        if (DownloadService.isPending(titleObject.getTitleID())) {
            return;
        }
        // A supplied URL is stored on titleObject because startDownload reads it from there, not
        // from the argument.
        if (downloadURL != null) {
            titleObject.setBookDownloadUrl(downloadURL);
        }

        // State is written before any network work. The UI then shows progress at once, and the
        // saved status is in place in case GetDownloadUrlAsynch fails and rolls back.
        storePreDownloadData(isSample);
        if (downloadURL == null) {
            try {
                // The task fetches the URL, then either starts a plain download (100) or rolls
                // back. Exceptions thrown while launching it are only printed.
                AsyncTaskExecutor.executeConcurrently(new GetDownloadUrlAsynch(isSample), titleObject);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                startDownload(titleObject, 100, isSample);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The order matters: first save the status to restore, then clear the cancel flag, then set
     * the in-progress status, then repaint, then persist. Example: a first download saves 0 and
     * sets 1, while an update saves 4 and sets 5. A failed URL lookup restores 0 or 4
     * respectively.
     */
    public void storePreDownloadData(boolean isSample) {

        if (!isUpdate) {
            fileStatusBeforeAction = 0;
        }

        setStatusBeforeDownload(fileStatusBeforeAction);
        setCancelDownload(false, titleObject.getTitleID());
        setCurrProgressType(0);
        if (isUpdate) {
            titleObject.setDownloadStatus(5);
            setButtonStatusUI(titleObject.getDownloadStatus(), false);

        } else {
            titleObject.setDownloadStatus(1);
            setButtonStatusUI(titleObject.getDownloadStatus(), false);
        }

        // The book row is written with the new in-progress status. updateFileData then mirrors
        // that same status into prefs and the status column.
        insertOrUpdate(titleObject, isSample);
        updateFileData(titleObject.getTitleID(), titleObject.getDownloadStatus());
    }

    /**
     * Clears this title's cancel and status preference keys, publishes the current title in
     * PapyrusConst, shows the loader, and starts RunApplicationAsynch. That task later dismisses
     * the loader.
     */
    private void readBook(boolean isSampleclicked) {
        deletePreference(PapyrusBaseLibraryActivity.PAPYRUS_PREFERENCES_FILE_CANCELDOWNLOAD + "." + titleObject.getTitleID());
        deletePreference(PapyrusBaseLibraryActivity.PAPYRUS_PREFERENCES_FILE_DOWNLOAD_STATUS + "." + titleObject.getTitleID());
        PapyrusConst.CURRENT_BOOK_ID = titleObject.getTitleID();
        PapyrusConst.CURRENT_TITLE_TYPE = titleObject.getTitleType();
        PapyrusConst.APP_NAME = titleObject.getTitleName();
        PapyrusConst.CURRENT_BOOK_NAME = PapyrusConst.APP_NAME;
        // System.gc() is only a hint to the runtime.
        System.gc();
        showLoader("", "Opening app...");
        CustomBookShelfUtils.trackBookShelfEvent(titleObject, "OpenTitle", mContext);
        // Copies the checksum that the three-argument onClick chose just before, so the open
        // book's checksum matches the XML path used below.
        PapyrusConst.CURRENT_OPEN_BOOK_CHECKSUM = PapyrusConst.CURRENT_BOOK_CHECKSUM;
        if(Utils.doExecuteOnExecutor())
            new RunApplicationAsynch(isSampleclicked).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else
            new RunApplicationAsynch(isSampleclicked).execute();
    }

    /**
     * Prepares and launches a downloaded title. The background step loads the title's XML and
     * reads its home component attributes; the UI step starts that component and always dismisses
     * the loader, even when the attributes are null.
     */
    public class RunApplicationAsynch extends AsyncTask<Void, Void, ArrayList<HashMap<String, String>>> {
        boolean isSampleclicked =false;
        public RunApplicationAsynch(boolean isSampleclicked){
            this.isSampleclicked =isSampleclicked;
        }
        @Override
        protected ArrayList<HashMap<String, String>> doInBackground(Void... params) {
            // The "openedBooks" preferences are wiped synchronously (commit) each time a title is
            // opened.
            SharedPreferences openedBooks = mContext.getSharedPreferences("openedBooks", 0);
            SharedPreferences.Editor editor = openedBooks.edit();
            editor.clear();
            editor.commit();
            // Example path: titleID T1 with checksum abc gives <base>/T1/abc/app.xml, or
            // <base>/T1/abc/sampleapp.xml for a sample.
            if(isSampleclicked){
                PapyrusBaseLibraryActivity.CreateXMLDoc(UNZIP_LOCATION + titleObject.getTitleID() + "/" + PapyrusConst.CURRENT_BOOK_CHECKSUM + "/sampleapp.xml");
            }else{
                PapyrusBaseLibraryActivity.CreateXMLDoc(UNZIP_LOCATION + titleObject.getTitleID() + "/" + PapyrusConst.CURRENT_BOOK_CHECKSUM + "/app.xml");
            }

            try {
                String componentTypeCode = PapyrusBaseLibraryActivity.getStartingComponent(mContext);
                // Only a starting component code equal to FF05, ignoring case, sets IS_EPUB_BOOK.
                // Null, empty or other codes, or an XPath failure, clear it, so the flag never
                // carries over from a previously opened title.
                if (componentTypeCode != null && !componentTypeCode.equals("") && componentTypeCode.equalsIgnoreCase("FF05")) {
                    PapyrusConst.IS_EPUB_BOOK = true;
                } else {
                    PapyrusConst.IS_EPUB_BOOK = false;
                }
            } catch (XPathExpressionException e) {
                e.printStackTrace();
                PapyrusConst.IS_EPUB_BOOK = false;
            }
            Utils.storeCurrBookDetails(mContext, PapyrusConst.CURRENT_BOOK_ID, PapyrusConst.APP_NAME, PapyrusConst.CURR_BOOK_XML_LOC, false);

            //Loading Home Component
            try {
                // Returning null on an XPath failure means onPostExecute starts no component but
                // still dismisses the loader.
                return PapyrusBaseLibraryActivity.getHomeComponentProperties(mContext);
            } catch (XPathExpressionException e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(ArrayList<HashMap<String, String>> attributes) {
            super.onPostExecute(attributes);
            if (attributes != null) {
                PapyrusBaseLibraryActivity.startHomeComponent(mContext, attributes);
            }
            dismissLoader();
        }
    }

    /**
     * Evaluated once per listener when it is constructed, from the base directory at that moment,
     * and always ends with a separator.
     */
    private String UNZIP_LOCATION = PapyrusConst.PAPYRUS_BASE_DIRECTORY + File.separator;

    /**
     * Reuses the existing dialog if there is one. The null check covers the case where Utils
     * returns no dialog.
     */
    public void showLoader(String title, String msg) {
        if (pdLoader == null) {
            pdLoader = Utils.getNewProgressDialog(mContext, "", false, true);
        }

        if (pdLoader != null) {
            pdLoader.setTitle(title);
            pdLoader.setMessage(msg);
            pdLoader.show();
        }
    }

    /**
     * Dismisses the dialog but keeps it for reuse, whereas dismissLoader also drops the reference
     * so the next showLoader builds a new one.
     */
    private void hideLoader() {
        if (pdLoader != null) {
            pdLoader.dismiss();
        }
    }

    private void dismissLoader() {
        if (pdLoader != null) {
            pdLoader.dismiss();
            pdLoader = null;
        }
    }

    private void setButtonStatusUI(int status, boolean initFirstTime) {
        setCustomShelfDownloadBtnStatusUI(status, initFirstTime);
    }

    /**
     * Delegates to BookView, so initViews must already have set bookView.
     */
    private void buyBook(boolean isSampleclicked) {
        bookView.downloadOrBuyBook(isSampleclicked);
    }


    /**
     * Fetches the zip URL on a background thread. errorMessage is set in doInBackground and read
     * in onPostExecute on the UI thread, which decides between starting the download and rolling
     * back.
     */
    private class GetDownloadUrlAsynch extends AsyncTask<TitleObject, String, TitleObject> {

        private String errorMessage = null;
        private boolean isSample = false;
        private GetDownloadUrlAsynch(boolean isSample) {
            this.isSample = isSample;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            Utils.showToast(mContext, values[0]);
        }

        @Override
        protected TitleObject doInBackground(TitleObject... params) {
            // The returned array follows the order of the requested tags: StatusCode, Status,
            // Message, TitleZipfile. Index 3 is therefore the URL and index 2 the server message.
            String[] downloadDetails = getDownloadUrl(params[0].getTitleID(), isSample);
            if (downloadDetails == null) {
                errorMessage = "Some Error occured!";
            } else {
                String downloadURL = downloadDetails[3];
                // An empty URL is treated as a failure. The server message is shown when present;
                // otherwise a generic text is used.
                if (downloadURL.equals("")) {
                    if (downloadDetails[2].equals(""))
                        errorMessage = "Some Error occured!";
                    else
                        errorMessage = downloadDetails[2];
                }
                // The URL is stored even when it is empty. Whether to proceed is decided by
                // errorMessage, not by the URL.
                params[0].setBookDownloadUrl(downloadURL);
            }


            return params[0];
        }

        @Override
        protected void onPostExecute(TitleObject title) {
            super.onPostExecute(title);
            // On failure, the title goes back to the status saved before the download and its
            // button is repainted. On success, a plain download (100) starts.
            if (errorMessage != null) {
                Utils.showToast(mContext, errorMessage);
                rollBackDownloadFailure(title);
            } else {
                try {
                    startDownload(title, 100, isSample);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Logs the tracking event on a background thread, then opens the detail screen on the UI
     * thread, passing flCover along with the title.
     */
    private class OpenBookDetailAsync extends AsyncTask<Void,String,Void>
    {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            CustomBookShelfUtils.trackBookShelfEvent(titleObject, "TitleDetail-Open", mContext);
            return null;
        }

        @Override
        protected void onPostExecute(Void bookDetail) {
            super.onPostExecute(bookDetail);
            CustomBookShelfUtils.startDetailViewActivity(mContext,titleObject.getTitleID(),titleObject, flCover);
        }

    }

    /**
     * Posting to the UI thread lets callers on any thread repaint bookView. The status and flag
     * are final because the Runnable captures them.
     */
    private void setCustomShelfDownloadBtnStatusUI(final int status, final boolean initFirstTime) {
        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {

                Utils.Logd(TAG, " setting button status " + status + " for book :" + titleObject.getTitleName());
                bookView.updateUI(status, isFromLibrary, initFirstTime);

            }
        });

    }

    public void startDownload(TitleObject titleObject, int actionType, boolean isSample) throws Exception {

        Utils.Logd("download url", "download url:" + titleObject.getBookDownloadUrl());
        // A plain download (100) needs a download URL
        if ((titleObject.getBookDownloadUrl() == null || titleObject.getBookDownloadUrl().equals("")) && actionType == 100) {
            return;
        }

        // If any file is already downloading, the waiting screen is shown. A new download is still
        // handed to the service afterwards.
        if (!DownloadService.getDownloadingFiles().isEmpty()) {
            bookView.showWaitingScreen();
        }


        // Action type 101 stops after the waiting-screen check, and no service is started.
        if (actionType == 101) {
            return;
        }
        Intent intent = new Intent(mContext, DownloadService.class);
        intent.putExtra("titleObject", titleObject);
        intent.putExtra("actionType", actionType);
        // The receiver is built with a null handler, the application context and the title ID. It
        // gets bookViewListener when one was given to this listener.
        DownloadResultReceiver resultReceiver = new DownloadResultReceiver(null, this.mContext.getApplicationContext(), titleObject.getTitleID());
        if (bookViewListener != null) {
            resultReceiver.setBookViewListener(bookViewListener);
        }
        // The receiver is registered in the shared map before the service starts, so it is already
        // in place when the service begins reporting.
        receiverMap.put(titleObject.getTitleID(), resultReceiver);
        intent.putExtra("resultReceiver", resultReceiver);
        intent.putExtra("sampleExist", isSample);
        mContext.startService(intent);
    }


    /**
     * Returns null when SocialLayer returns no stream. Otherwise it returns the values of the four
     * response tags in request order and closes the stream.
     */
    private String[] getDownloadUrl(String titleId, boolean isSample) {
        String[] resultArray = null;
        InputStream inputStream = SocialLayer.getDownloadUrl(titleId, MBConst.ACCESS_TOKEN, isSample);
        if (inputStream != null) {
            String[] attributes = new String[]{"StatusCode", "Status", "Message", "TitleZipfile"};
            resultArray = XMLUtils.getDocNodeValue(inputStream, attributes, false);

            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return resultArray;
    }

    /**
     * Builds the Books row for this title and inserts it through booksViewModel. Fields that are
     * missing are written as "NoUpdate". The row counts as a sample (zip status 1, sample
     * checksum) only when isSample is true and a sample checksum exists; otherwise it stores zip
     * status 0 and the full-book checksum.
     */
    private void insertOrUpdate(TitleObject titleObject, boolean isSample) {
        int isSampleVal = 0;
        String checksum;
        if(isSample && titleObject.getSampleTitleChecksum() != null)
        {
            isSampleVal = 1;
            checksum = titleObject.getSampleTitleChecksum();
            Utils.Logv("APPCLICKLIS","ZIP_STATUS" +isSampleVal);
            Utils.Logv("APPCLICKLIS","isSample"+isSample);
            Utils.Logv("APPCLICKLIS","Checksum"+titleObject.getSampleTitleChecksum());
        }
        else
        {
            isSampleVal = 0;
            checksum = titleObject.getBookChecksum();
            Utils.Logv("APPCLICKLIS","ZIP_STATUS" +isSampleVal);
            Utils.Logv("APPCLICKLIS","isSample"+isSample);
            Utils.Logv("APPCLICKLIS","Checksum"+titleObject.getSampleTitleChecksum());
        }
        Books booksDownload = new Books();
        if(titleObject.getTitleID() != null) {
            booksDownload.setBookID(titleObject.getTitleID());
        }

        if(titleObject.getTitleName() != null)
            booksDownload.setBookName(Encoder.utf8Encode(titleObject.getTitleName()));
        else
            booksDownload.setBookName("NoUpdate");
        if(titleObject.getTitleImage() != null) {
            booksDownload.setImgUrl(titleObject.getTitleImage());
        }
        else
        {
            booksDownload.setImgUrl("NoUpdate");
        }

        // The CDN image is also replaced by "NoUpdate" when it is an empty string, unlike the
        // other optional fields, which only check for null.
        if(titleObject.getCdnTitleImage() != null && !titleObject.getCdnTitleImage().equals("")) {
            booksDownload.setCdnUrl(titleObject.getCdnTitleImage());
        }
        else
        {
            booksDownload.setCdnUrl("NoUpdate");
        }

        if(titleObject.getBookDownloadUrl() != null) {
            booksDownload.setZipUrl(titleObject.getBookDownloadUrl());
        }
        else
        {
            booksDownload.setZipUrl("NoUpdate");
        }
        booksDownload.setZipStatus(isSampleVal);
        booksDownload.setDownloadStatus(titleObject.getDownloadStatus());
        if(checksum != null)
            booksDownload.setDownloadedChecksum(checksum);
        else
            booksDownload.setDownloadedChecksum("NoUpdate");
        booksDownload.setBookImageCheckSum(titleObject.getImageChecksum());
        // TextUtils.isEmpty covers both null and empty, so either case stores "NoUpdate".
        if (!TextUtils.isEmpty(titleObject.getBookVersion())) {
            booksDownload.setBookVersion(titleObject.getBookVersion());
        } else {
            booksDownload.setBookVersion("NoUpdate");
        }
        booksDownload.setTitleType(titleObject.getTitleType());
        booksDownload.setDownloadedDateTime("NoUpdate");
        booksDownload.setTitlePrice("NoUpdate");
        booksDownload.setSplashImage("NoUpdate");
        booksDownload.setTitlePurchaseStatus(-2);
        papyrusBaseLibrary.booksViewModel.insertBook(booksDownload, true);
    }

    /**
     * Restores the status saved by setStatusBeforeDownload onto this listener's title, defaulting
     * to 0 when none was saved. It then persists that status and repaints the button on the UI
     * thread.
     */
    private void rollBackDownloadFailure(final TitleObject titleObject) {
        this.titleObject.setDownloadStatus(getStatusBeforeDownload());
        updateFileData(titleObject.getTitleID(), titleObject.getDownloadStatus());
        papyrusBaseLibrary.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setButtonStatusUI(titleObject.getDownloadStatus(), false);
            }
        });
    }

    /**
     * Keeps the status preference and the database status column in step. Both are written with
     * the same value.
     */
    public void updateFileData(String id, int status) {
        Utils.Logd(TAG, " updaging book : id:" + id + " with status:" + status);
        setFileDownloadStatus(id, status);
        papyrusBaseLibrary.booksViewModel.updateDownloadStatus(status, id);
    }


    /**
     * Requires initViews to have set bookView.
     */
    public void setProgress(int progress) {
        bookView.setProgress(progress);
    }


    /**
     * apply() writes to disk asynchronously. The in-memory preferences still return the new value
     * right away.
     */
    public void setFileDownloadStatus(String id, int downloadStatus) {
        SharedPreferences.Editor edit = papyrusBaseLibrary.papyrusPrefs.edit();
        edit.putInt(PapyrusBaseLibraryActivity.PAPYRUS_PREFERENCES_FILE_DOWNLOAD_STATUS + "." + id, downloadStatus);
        edit.apply();
    }

    public void setCancelDownload(boolean isCanceled, String id) {
        SharedPreferences.Editor edit = papyrusBaseLibrary.papyrusPrefs.edit();
        edit.putBoolean(PapyrusBaseLibraryActivity.PAPYRUS_PREFERENCES_FILE_CANCELDOWNLOAD + "." + id, isCanceled);
        edit.apply();
    }

    /**
     * commit() writes synchronously, and any failure is silently ignored.
     */
    public void deletePreference(String key) {
        try {
            SharedPreferences.Editor edit = papyrusBaseLibrary.papyrusPrefs.edit();
            edit.remove(key);
            edit.commit();
        } catch (Exception e) {

        }
    }

    private void setCurrProgressType(int type) {
    }

    /**
     * The key is "papyrus.preferences.file.predownloadstatus_" followed by the title ID. commit()
     * saves it synchronously before any download work is queued.
     */
    public void setStatusBeforeDownload(int status) {
        SharedPreferences.Editor edit = papyrusBaseLibrary.papyrusPrefs.edit();
        edit.putInt("papyrus.preferences.file.predownloadstatus_" + titleObject.getTitleID(), status);
        edit.commit();
    }

    /**
     * Returns 0 when nothing was saved for this title, so a rollback without a saved status shows
     * the title as not downloaded.
     */
    public int getStatusBeforeDownload() {
        return papyrusBaseLibrary.papyrusPrefs.getInt("papyrus.preferences.file.predownloadstatus_" + titleObject.getTitleID(), 0);
    }

}

/*
 * Runs book zip downloads and installs in the background, one download at a time, and reports
 * progress and results to each caller's ResultReceiver. onStartCommand turns each intent into a
 * PendingRequests record and either starts it at once or adds it to a static FIFO queue. Each
 * started request gets a DownloadFileListener that saves the pre-download status and the Books
 * row, takes the download callback, unzips into base directory/titleID/checksum, and then marks
 * the title complete or rolls it back. When a download finishes or fails its entry leaves
 * mapDownloadingBooks and the oldest queued request starts. The service stops itself once both the
 * map and the queue are empty. The static state and helpers let other classes cancel, query or
 * clear downloads without binding.
 */
package com.dradato.util;

import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteConstraintException;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.ResultReceiver;

import com.dradato.baselibrary.BookShelfTheme;
import com.dradato.baselibrary.EncryptDecryptUtils;
import com.dradato.baselibrary.PapyrusBaseLibraryActivity;
import com.dradato.baselibrary.PapyrusConst;
import com.dradato.baselibrary.librarydb.LibraryDB;
import com.dradato.bookshelf.AppClickListener;
import com.dradato.bookshelf.BookView;
import com.dradato.bookshelf.CustomBookShelfUtils;
import com.dradato.bookshelf.LibraryAdapter;
import com.dradato.bookshelf.SearchAdapter;
import com.dradato.bookshelf.StoreListView;
import com.dradato.bookshelfparser.TitleObject;
import com.dradato.sociallayer.MBConst;
import com.dradato.sociallayer.SocialLayer;
import com.dradato.utils.CustomLog;
import com.dradato.utils.Encoder;
import com.dradato.utils.FileUtils;
import com.dradato.utils.TextUtils;
import com.dradato.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import javax.xml.xpath.XPathExpressionException;

/**
 * DownloadService.java
 * The Service class which manages the bookzip download and installation for books.
 */

public class DownloadService extends Service {

	/**
	 * Keys read from the start intent in onStartCommand; the title object is read as a
	 * Serializable extra and the receiver as a Parcelable extra.
	 */
	public final static String EXTRA_TITLE_OBJECT = "titleObject";
	public final static String EXTRA_ACTION_TYPE = "actionType";
	public final static String EXTRA_TITLE_PRE_DOWNLOAD_STATUS = "titlePreDownloadStatus";
	public final static String EXTRA_RESULT_RECEIVER = "resultReceiver";
	/**
	 * Keys inside the result Bundles sent to the caller's ResultReceiver.
	 */
	public final static String EXTRA_DOWNLOAD_STATUS = "downloadStatus";
	public final static String EXTRA_DOWNLOAD_PROGRESS = "downloadProgress";
	public final static String EXTRA_IS_DOWNLOAD_SUCCESS = "downloadSuccess";

	/**
	 * Result codes for ResultReceiver.send: 190 carries the final status and a success flag, 194
	 * carries a progress percent, and 198 carries a new download status.
	 */
	public final static int RESULT_DOWNLOAD_COMPLETE = 190;
	public final static int RESULT_UPDATE_PROGRESS = 194;
	public final static int RESULT_UPDATE_UI = 198;

	/**
	 * Action types; a missing extra defaults to DOWNLOAD. INSTALL makes onFileDownload unzip
	 * whatever the download outcome flag says.
	 */
	public final static int ACTION_TYPE_DOWNLOAD = 100;
	public final static int ACTION_TYPE_INSTALL = 101;

	/**
	 * Application context captured in onCreate; static so the static helpers and the Books
	 * database calls can reach it without a service instance.
	 */
	private static Context mContext;
	/**
	 * Title ID to running download task, shared across the service and static helpers.
	 * startDownload adds entries; a failed download or a completed unzip removes them. Its size
	 * against MAX_DOWNLOADS decides queuing, and a request whose title is already here is ignored.
	 */
	private static HashMap<String, DownloadFileAsync> mapDownloadingBooks = new HashMap<>();
	/**
	 * Book IDs kept by setRemovedBooks and removeFromRemovedBooks; both check contains first, so
	 * no ID is stored twice.
	 */
	private static ArrayList<String> removeBooks = new ArrayList<String>();

	/**
	 * Holds the per-book status and pre-download status keys; set in onCreate, so listeners can
	 * only be built after the service is created.
	 */
	private SharedPreferences papyrusPrefs;
	private static final String TAG = "download service";

	/**
	 * With a limit of 1, any request that arrives while one task is in the map goes to the queue.
	 */
	private static final int MAX_DOWNLOADS = 1;
	/**
	 * FIFO of waiting requests; remove() takes the oldest, so queued titles start in arrival
	 * order.
	 */
	private static Queue<PendingRequests> pendingDownloads = new LinkedList<>();

	/**
	 * Created in onCreate without a Looper argument, so it posts to the thread that created the
	 * service, which is where the BookView updates run.
	 */
	private Handler handler;

	/**
	 * Posting defers the runnable; the caller carries on before the views are updated.
	 */
	private void runOnUiThread(Runnable runnable) {
		handler.post(runnable);
	}

	/**
	 * Per-request state and callbacks for one title. The constructor has side effects: it stores
	 * the pre-download status and upserts the Books row, so building one changes stored state even
	 * if no task uses it.
	 */
	private class DownloadFileListener implements OnFileDownloadListener {

		/**
		 * Set through setCancelDownload or cancelAllDownloads and read by the download task
		 * through getIsDownloadCancelled.
		 */
		private boolean isCancelled = false;
		/**
		 * Toggled for every running listener by the static setIsActivityActive.
		 */
		private boolean isActivityActive = true;
		private ResultReceiver resultReceiver = null;
		private TitleObject titleObject;
		private PendingRequests pendingReq;

		private boolean isSample = false;
		/**
		 * Set by unzipfile with a trailing separator, so the file patches can append relative
		 * paths to it directly; null until then.
		 */
		String unZipLocation;

		/**
		 * Needs papyrusPrefs and mContext to be set, so it must run after onCreate.
		 */
		public DownloadFileListener(PendingRequests pendingReq, boolean isSample) {
			this.titleObject = pendingReq.titleObject;
			this.resultReceiver = pendingReq.resultReceiver;
			this.pendingReq = pendingReq;

			// Saved under a key per title ID so the failure path can restore it.
			setStatusBeforeDownload(pendingReq.titlePreDownloadStatus);
			this.isSample = isSample;

			// The row is written with the title's current status before the download starts;
			// updateFileData then mirrors that status into preferences and the books DAO.
			insertOrUpdate(titleObject, isSample);
			updateFileData();
		}

		public void setIsDownloadCancelled(boolean isDownloadCancelled) {
			this.isCancelled = isDownloadCancelled;
		}

		@Override
		public boolean getIsDownloadCancelled() {
			return isCancelled;
		}

		public int getDownloadStatus() {
			return titleObject.getDownloadStatus();
		}

		/**
		 * Called when the download task finishes. Install requests unzip unconditionally;
		 * otherwise isUnZipping true means the zip arrived and is unzipped, and false takes the
		 * failure path that restores the old status and moves the queue on.
		 */
		@Override
		public void onFileDownload(final String fileLocation, boolean isUnZipping, boolean isActivityActive,
				boolean isSample) {

			if (pendingReq.actionType == ACTION_TYPE_INSTALL) {
				Utils.Logd("Check", " action type ACTION_TYPE_INSTALL -- >");
				// Stores status 3 under the FILE_DOWNLOAD_STATUS key before unzipping begins.
				setFileDownloadStatus(titleObject.getTitleID(), 3);
				unzipfile(titleObject, unzipListener);
				Utils.Logd("Test", "Test_ACTION_TYPE_INSTALL");
			}

			else if (isUnZipping) {
				Utils.Logd("Check", " action type ACTION_FILE_UNZIPPING -- >");
				setFileDownloadStatus(titleObject.getTitleID(), 3);
				unzipfile(titleObject, unzipListener);
				// Sent once unzipfile returns, with whatever status the title holds at that
				// moment, and flagged as a success.
				sendActionCompletedResult(titleObject.getDownloadStatus(), true);
				CustomBookShelfUtils.trackBookShelfEvent(titleObject, "TitleDownload", mContext);
				Utils.Logd("Test", "Test_ACTION_FILE_UNZIPPING");
			} else {
				Utils.Logd("Check", " action type show failure message -- >");
				getIsActivityActive();
				// Freeing the slot first lets new requests start instead of queueing, and lets the
				// stop check below see the true count.
				mapDownloadingBooks.remove(titleObject.getTitleID());

				// Rewrites the stored pre-download value; if none was stored this saves the
				// default (4 when the status is 5, else 0), so the key exists afterwards.
				setStatusBeforeDownload(getStatusBeforeDownload());
				// Restores the old status, persists it, notifies the receiver and resets the
				// checksum from what is on disk.
				rollBackDownloadFailure();

				sendActionCompletedResult(titleObject.getDownloadStatus(), false);

				// Starting the oldest queued request builds a fresh listener, so its preferences
				// and Books row are written again.
				if (pendingDownloads.size() > 0) {
					startDownload(pendingDownloads.remove());
				} else {
					pendingDownloads.clear();
				}
				// Posted because it updates BookView UI objects.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						updateBooksInOtherViews(titleObject.getDownloadStatus());
					}
				});

				// The service stops only when nothing is queued or downloading, so a download
				// started just above keeps it running.
				if (pendingDownloads.size() <= 0 && mapDownloadingBooks.isEmpty())
					stopSelf();

			}
		}

		// unzip listener
		private UnZipListener unzipListener = new UnZipListener() {

			// Unzip progress reuses RESULT_UPDATE_PROGRESS, so the caller sees one progress stream
			// for download and unzip.
			@Override
			public void progressUpdate(int percentTobePublished) {
				updateProgress(percentTobePublished);
			}

			// Works on the listener's own isSample and titleObject fields; the two parameters are
			// not read.
			@Override
			public void initiateEncrypt(final TitleObject unzippedTitle, final boolean unzippedSample) {
				// The sample build writes sampleapp.xml under the sample checksum directory, the
				// full build writes app.xml under the book checksum directory.
				if (isSample) {
					PapyrusBaseLibraryActivity.CreateXMLDoc(PapyrusConst.PAPYRUS_BASE_DIRECTORY + "/"
							+ titleObject.getTitleID() + "/" + titleObject.getSampleTitleChecksum() + "/"
							+ "sampleapp.xml");
				} else {
					PapyrusBaseLibraryActivity.CreateXMLDoc(PapyrusConst.PAPYRUS_BASE_DIRECTORY + "/"
							+ titleObject.getTitleID() + "/" + titleObject.getBookChecksum() + "/" + "app.xml");
				}
				try {
					String startingComponent = PapyrusBaseLibraryActivity.getStartingComponent(mContext);

					EncryptDecryptUtils encryptDecryptUtils = new EncryptDecryptUtils(mContext);

					// For the FF05 starting component, matched ignoring case, it patches the
					// reader's JavaScript and CSS in the unzipped content and, with encryption on,
					// syncs the files to the old folder.
					if (startingComponent != null && !startingComponent.equals("")
							&& startingComponent.equalsIgnoreCase("FF05")) {
						fixForTextCropIssue();
						changePageFlipLogo();
						if (BookShelfTheme.ENABLE_ENCRYPTION)
							encryptDecryptUtils.syncFilesToOldFolder(new File(titleObject.getUnzipLocation()),
									titleObject.getTitleID(), false);
					}

					// PDF encryption applies to every starting component whenever
					// ENABLE_ENCRYPTION is set.
					if (BookShelfTheme.ENABLE_ENCRYPTION)
						encryptDecryptUtils.encryptPdfFiles(new File(titleObject.getUnzipLocation()), false);

					// For MG03 the Media folder path is built from the book checksum, even when
					// the unzipped title is a sample.
					if (startingComponent != null && !startingComponent.equals("")
							&& startingComponent.equalsIgnoreCase("MG03")) {
						encryptDecryptUtils.getImageFiles(mContext,
								new File(PapyrusConst.PAPYRUS_BASE_DIRECTORY + "/" + titleObject.getTitleID() + "/"
										+ titleObject.getBookChecksum() + "/Media/"),
								titleObject.getTitleID());
					}
				} catch (XPathExpressionException e) {
					e.printStackTrace();
				}
			}

			// The titleObject parameter shadows the listener field, so the field is named
			// explicitly below, while isSample here is the parameter, not the field.
			@Override
			public void onUnZipComplete(final TitleObject titleObject, final boolean isSample) {

				// Frees the slot before the next queued request starts.
				mapDownloadingBooks.remove(DownloadFileListener.this.titleObject.getTitleID());

				if (pendingDownloads.size() > 0) {
					startDownload(pendingDownloads.remove());
				} else {
					pendingDownloads.clear();
				}

				// The title is saved to the social layer in the background. Its onPostExecute
				// stops the service if nothing is then queued or downloading.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					// On API 11 and later executeOnExecutor runs the task in parallel instead of
					// on the serial default executor, so it does not wait behind other AsyncTasks.
					new SaveTitleAsynch(isSample).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
							DownloadFileListener.this.titleObject);
				} else {
					new SaveTitleAsynch(isSample).execute(DownloadFileListener.this.titleObject);
				}

				if (isSample) {
					PapyrusBaseLibraryActivity.CreateXMLDoc(PapyrusConst.PAPYRUS_BASE_DIRECTORY + "/"
							+ DownloadFileListener.this.titleObject.getTitleID() + "/"
							+ DownloadFileListener.this.titleObject.getSampleTitleChecksum() + "/" + "sampleapp.xml");
				} else {
					PapyrusBaseLibraryActivity.CreateXMLDoc(PapyrusConst.PAPYRUS_BASE_DIRECTORY + "/"
							+ DownloadFileListener.this.titleObject.getTitleID() + "/"
							+ DownloadFileListener.this.titleObject.getBookChecksum() + "/" + "app.xml");
				}

				// Status 2 marks completion: first in preferences, then on the object, which
				// updateFileData and insertOrUpdate write to preferences and the Books row.
				setFileDownloadStatus(DownloadFileListener.this.titleObject.getTitleID(), 2);
				CustomLog.writeCustomLog(
						"onUnZipComplete, getUnzipLocation --> " + DownloadFileListener.this.titleObject.getUnzipLocation());
				DownloadFileListener.this.titleObject.setUnzipLocation(DownloadFileListener.this.titleObject.getUnzipLocation());
				DownloadFileListener.this.titleObject.setDownloadStatus(2);
				updateFileData();
				insertOrUpdate(DownloadFileListener.this.titleObject, isSample);

				// Stores the MBConst access token values on this book's row.
				updateAccessToken(DownloadFileListener.this.titleObject.getTitleID());

				// Both the receiver result and the view updates run on the handler thread, after
				// this method returns.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						sendUpdateUIResult(2);
						updateBooksInOtherViews(2);
					}
				});

				// Drops this title's entry from AppClickListener.receiverMap once it is installed.
				AppClickListener.receiverMap.remove(DownloadFileListener.this.titleObject.getTitleID());

				CustomLog.writeCustomLog("onUnZipComplete, *** UnZip completed ***");

				CustomLog.writeCustomLog("*****Listing files after unzip ******");

				CustomLog.startListingFiles(mContext);
			}

			@Override
			public void onZipFileNotFound() {

			}

		};

		/**
		 * Sets progress to 0 and status 3, notifies the receiver at once and the views through the
		 * handler, builds the target directory, runs UnZip, then deletes AppClickListener.dirpath.
		 * The directory choice uses the listener's isSample field, not the title passed in.
		 */
		public void unzipfile(final TitleObject titleObject, UnZipListener unZipListener) {

			titleObject.setProgress(0);
			titleObject.setDownloadStatus(3);
			sendUpdateUIResult(3);

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					updateBooksInOtherViews(3);
				}
			});

			String zipFile = titleObject.getZipFilePath();
			CustomLog.writeCustomLog("unzipfile, zipFile --> " + zipFile);

			// Example: base "/b", title "T1", checksum "c9" and separator "/" give "/b/T1/c9/".
			if (!isSample) {
				unZipLocation = PapyrusConst.PAPYRUS_BASE_DIRECTORY + File.separator + titleObject.getTitleID()
						+ File.separator + titleObject.getBookChecksum() + File.separator;
			} else {
				unZipLocation = PapyrusConst.PAPYRUS_BASE_DIRECTORY + File.separator + titleObject.getTitleID()
						+ File.separator + titleObject.getSampleTitleChecksum() + File.separator;
			}

			CustomLog.writeCustomLog("unzipfile, unZipLocation --> " + unZipLocation);
			titleObject.setDownloadStatus(3);
			Utils.Logd("zipFile :" + zipFile + ":", "log");
			Utils.Logd("File.separator :" + File.separator + ":", "log");
			Utils.Logd("unzipLocation :" + unZipLocation + ":", "log");
			// Unzip callbacks go to the listener passed in, which here is unzipListener.
			UnZip unZip = new UnZip(titleObject, unZipLocation, getApplicationContext(), true);
			unZip.setUnzipListener(unZipListener);
			unZip.unZip(isSample);
			Utils.Logd("CACHE", "Unziped Successfully--> ");
			// Runs after unZip returns; whether extraction has finished by then depends on UnZip.
			deleteTitleIdDirectory();

		}

		/**
		 * Removes the directory named by the static AppClickListener.dirpath, and only if it
		 * exists.
		 */
		public void deleteTitleIdDirectory() {
			String bookAppDir = AppClickListener.dirpath;
			Utils.Logd("CACHE", "deleteTitleIdDirectory, bookappdir --> " + bookAppDir);
			File bookAppDirF = new File(bookAppDir);
			if (bookAppDirF.exists()) {
				deleteDirectory(bookAppDirF);
			}

		}

		/**
		 * Depth-first: contents go first because File.delete fails on a non-empty directory. The
		 * return value is that of deleting the directory itself, so it is false when the directory
		 * is missing or something inside could not be removed.
		 */
		public boolean deleteDirectory(File directory) {
			if (directory.exists()) {
				File[] files = directory.listFiles();
				for (int i = 0; i < files.length; i++) {
					if (files[i].isDirectory()) {
						deleteDirectory(files[i]);
					} else {
						files[i].delete();
					}
				}
			}
			return (directory.delete());
		}

		@Override
		public TitleObject getCurrentFileObject() {
			return titleObject;
		}

		/**
		 * Uses commit, which writes synchronously, unlike setStatusBeforeDownload, which uses
		 * apply. Key example: FILE_DOWNLOAD_STATUS + ".T1".
		 */
		public void setFileDownloadStatus(String bookId, int bookStatus) {

			SharedPreferences.Editor editor = papyrusPrefs.edit();
			editor.putInt(PapyrusBaseLibraryActivity.PAPYRUS_PREFERENCES_FILE_DOWNLOAD_STATUS + "." + bookId, bookStatus);
			editor.commit();
		}

		/**
		 * Method to set for Activity state
		 */
		@Override
		public void setIsActivityActive(boolean isActivityActive) {
			this.isActivityActive = isActivityActive;
		}

		/**
		 * Method to get for Activity state
		 */
		@Override
		public boolean getIsActivityActive() {
			return this.isActivityActive;
		}

		@Override
		public void onFileDownload(String fileLocation, boolean isUnZipping, boolean isCancelled) {

		}

		/**
		 * Mirrors the title's current status into preferences and the books DAO; it only updates
		 * and inserts no row.
		 */
		@Override
		public void updateFileData() {
			Utils.Logd("Downloadcheck",
					"Downloadcheck+getCurrentFileObject().getTitleID()" + getCurrentFileObject().getTitleID() + ":"
							+ getCurrentFileObject().getDownloadStatus());
			setFileDownloadStatus(getCurrentFileObject().getTitleID(), getCurrentFileObject().getDownloadStatus());
			LibraryDB.getLibraryDB(mContext).getBooksDao().updateDownloadStatus(getCurrentFileObject().getDownloadStatus(),
					getCurrentFileObject().getTitleID());
		}

		@Override
		public void updateProgress(int percentTobePublished) {
			sendUpdateProgressResult(percentTobePublished);
		}

		/**
		 * Sent directly from the calling thread; ResultReceiver handles any delivery thread of its
		 * own.
		 */
		private void sendUpdateProgressResult(int downloadPerc) {
			Bundle resultData = new Bundle();
			resultData.putInt(EXTRA_DOWNLOAD_PROGRESS, downloadPerc);
			resultReceiver.send(RESULT_UPDATE_PROGRESS, resultData);
		}

		private void sendUpdateUIResult(int downloadStatus) {
			Bundle resultData = new Bundle();
			resultData.putInt(EXTRA_DOWNLOAD_STATUS, downloadStatus);
			resultReceiver.send(RESULT_UPDATE_UI, resultData);
		}

		/**
		 * The final result for a request: the status plus a success flag that the failure path
		 * sends as false.
		 */
		private void sendActionCompletedResult(int downloadStatus, boolean isDownloadSuccess) {
			Bundle resultData = new Bundle();
			resultData.putInt(EXTRA_DOWNLOAD_STATUS, downloadStatus);
			resultData.putBoolean(EXTRA_IS_DOWNLOAD_SUCCESS, isDownloadSuccess);
			resultReceiver.send(RESULT_DOWNLOAD_COMPLETE, resultData);
		}

		/**
		 * The status is restored first so that updateFileData and the UI result both carry the old
		 * value.
		 */
		private void rollBackDownloadFailure() {

			titleObject.setDownloadStatus(getStatusBeforeDownload());
			updateFileData();
			sendUpdateUIResult(titleObject.getDownloadStatus());

			Utils.Logd("TRELL", "Roll Back Directory--> ");
			rollBackTitleIdDirectory();

		}

		/**
		 * If the failed checksum directory exists, takes the first entry Utils.getDirectoryList
		 * returns under the title directory as the checksum to fall back to, then upserts the row.
		 * With an empty listing the checksum is left as it was but the row is still saved.
		 */
		public void rollBackTitleIdDirectory() {
			String bookAppDir = "";

			if (isSample)
				bookAppDir = titleObject.getSampleTitleChecksum();
			else
				bookAppDir = titleObject.getBookChecksum();

			String dirToBeDeleted = PapyrusConst.PAPYRUS_BASE_DIRECTORY + File.separator + titleObject.getTitleID()
					+ File.separator + bookAppDir;

			File dirToBeDeletedFile = new File(dirToBeDeleted);
			if (dirToBeDeletedFile.exists()) {
				File[] fileNames = Utils.getDirectoryList(PapyrusConst.PAPYRUS_BASE_DIRECTORY + File.separator
						+ titleObject.getTitleID());
				if (fileNames.length > 0) {
					Utils.Logd("CACHE", "file name --> " + fileNames[0]);
					File fileName = fileNames[0];
					bookAppDir = fileName.getName();
				} else {
					Utils.Logd("CACHE", "file name --> length is zero ");
				}
				Utils.Logd("CACHE", "rollback from dir --> " + bookAppDir);

				// Change the checksum
				if (isSample)
					titleObject.setSampleTitleChecksum(bookAppDir);
				else
					titleObject.setBookChecksum(bookAppDir);

				// Save the Title Object in Database
				insertOrUpdate(titleObject, isSample);
			}

		}

		/**
		 * Key is "papyrus.preferences.file.predownloadstatus_" plus the title ID; apply writes in
		 * the background.
		 */
		public void setStatusBeforeDownload(int preDownloadStatus) {
			SharedPreferences.Editor editor = papyrusPrefs.edit();
			editor.putInt("papyrus.preferences.file.predownloadstatus_" + titleObject.getTitleID(), preDownloadStatus);
			editor.apply();
		}

		/**
		 * Defaults match onStartCommand: 4 when the current status is 5, otherwise 0, used only if
		 * nothing was stored.
		 */
		public int getStatusBeforeDownload() {
			if (titleObject.getDownloadStatus() == 5) {
				return papyrusPrefs.getInt("papyrus.preferences.file.predownloadstatus_" + titleObject.getTitleID(),
						4);
			}
			return papyrusPrefs.getInt("papyrus.preferences.file.predownloadstatus_" + titleObject.getTitleID(),
					0);
		}

		/**
		 * Pushes the status into every BookView for this title in the store, library and search
		 * registries. Store views always get the new status on their title object, but they are
		 * redrawn only while StoreListView.isActive; library and search views are redrawn whenever
		 * found. Runs through the handler because it touches views.
		 */
		public void updateBooksInOtherViews(int downloadStatus) {
			// update containerView for same title id
			if (StoreListView.mapBookViews != null) {
				List<BookView> views = null;
				views = StoreListView.mapBookViews.get(titleObject.getTitleID());
				if (views != null) {
					for (int i = 0; i < views.size(); i++) {
						views.get(i).getTitleObject().setDownloadStatus(downloadStatus);
						if (StoreListView.isActive) {
							views.get(i).updateUI(downloadStatus, false, true);
						}
					}
				}
			}
			if (LibraryAdapter.mapBookViews != null) {
				BookView libView = LibraryAdapter.mapBookViews.get(titleObject.getTitleID());
				if (libView != null) {
					libView.getTitleObject().setDownloadStatus(downloadStatus);
					libView.updateUI(downloadStatus, false, true);
				}
			}
			if (SearchAdapter.mapBookViews != null) {
				BookView searchView = SearchAdapter.mapBookViews.get(titleObject.getTitleID());
				if (searchView != null) {
					searchView.getTitleObject().setDownloadStatus(downloadStatus);
					searchView.updateUI(downloadStatus, false, true);
				}

			}
		}

		private void updateAccessToken(String bookId) {
			LibraryDB.getLibraryDB(mContext).getBooksDao().updateAccessToken(MBConst.ACCESS_TOKEN,
					MBConst.IS_STATS_ACCESS_TOKEN, bookId);
		}

		/**
		 * Reports the finished title to SocialLayer with its stored pre-download status, off the
		 * main thread, and closes any stream it gets back.
		 */
		private class SaveTitleAsynch extends AsyncTask<TitleObject, Void, Void> {
			private boolean isSample;

			public SaveTitleAsynch(boolean isSample) {

				this.isSample = isSample;
			}

			@Override
			protected Void doInBackground(TitleObject... params) {

				InputStream social_layer_connection = null;
				TitleObject titleObject = params[0];
				social_layer_connection = SocialLayer.saveTitle(titleObject.getTitleID(), MBConst.ACCESS_TOKEN,
						getStatusBeforeDownload(), titleObject.getTitleName(), isSample);

				if (social_layer_connection != null) {
					try {
						social_layer_connection.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void aVoid) {
				super.onPostExecute(aVoid);

				// onPostExecute runs on the main thread; if onUnZipComplete already started a
				// queued download, that title is in the map and the service keeps running.
				if (pendingDownloads.size() <= 0 && mapDownloadingBooks.isEmpty())
					stopSelf();
			}
		}

		/**
		 * Builds the Books row and inserts it, turning a constraint failure into an update keyed
		 * on BookId. It uses sample zip status and the sample checksum only when isSample is set
		 * and a sample checksum exists; otherwise it uses full status and the book checksum.
		 */
		private void insertOrUpdate(final TitleObject titleObject, final boolean isSample) {
			String checkSum;
			int ZIPSTATUS = PapyrusConst.FULL_VERSION_ZIP_STATUS;

			// A sample request with a null sample checksum falls through to the full-version
			// branch.
			if (isSample && titleObject.getSampleTitleChecksum() != null) {

				ZIPSTATUS = PapyrusConst.SAMPLE_VERSION_ZIP_STATUS;
				checkSum = titleObject.getSampleTitleChecksum();

				titleObject.setSampleTitleChecksum(checkSum);

				Utils.Logv("DOWNLOADSERVICE", "ZIP_STATUS" + ZIPSTATUS);
				Utils.Logv("DOWNLOADSERVICE", "isSample" + isSample);
				Utils.Logv("DOWNLOADSERVICE", "Checksum" + titleObject.getSampleTitleChecksum());

			} else {

				ZIPSTATUS = PapyrusConst.FULL_VERSION_ZIP_STATUS;
				checkSum = titleObject.getBookChecksum();

				titleObject.setBookChecksum(checkSum);

				Utils.Logv("DOWNLOADSERVICECheck", "ZIP_STATUS" + ZIPSTATUS);
				Utils.Logv("DOWNLOADSERVICE", "isSample" + isSample);
				Utils.Logv("DOWNLOADSERVICE", "Checksum" + titleObject.getSampleTitleChecksum());

			}

			titleObject.setZipStatus(ZIPSTATUS);

			ContentValues contentValues = new ContentValues();
			contentValues.put("BookID", titleObject.getTitleID());
			contentValues.put("BookName", Encoder.utf8Encode(titleObject.getTitleName()));
			contentValues.put("ImgUrl", titleObject.getTitleImage());
			contentValues.put("CdnUrl", titleObject.getCdnTitleImage());
			contentValues.put("ZipUrl", "");

			Utils.Logd("MEMORY", "Zip Download URL --> " + titleObject.getBookDownloadUrl());
			contentValues.put("BookVersion", titleObject.getBookVersion());

			contentValues.put("ZipStatus", ZIPSTATUS);

			// With a null checksum the column is left out, so an update keeps the stored value.
			if (checkSum != null) {
				contentValues.put("DownloadedChecksum", checkSum);
			}

			contentValues.put("BookImageCheckSum", titleObject.getImageChecksum());
			contentValues.put("DownloadStatus", titleObject.getDownloadStatus());
			contentValues.put("BookVersion", titleObject.getBookVersion());
			contentValues.put("DownloadedDateTime", titleObject.getBookDownloadedDate());
			contentValues.put("Size", titleObject.getBookSize());
			contentValues.put("TitlePurchaseStatus", titleObject.getTitlePurchaseState().getValue());
			// Purchased is written as 0 on every insert and update.
			contentValues.put("Purchased", 0);
			contentValues.put("BookOrder", titleObject.getOrder());

			contentValues.put("TitleType", titleObject.getTitleType());

			// Insert the row, or update it when the book already exists
			try{

				// Conflict algorithm 0 is SQLite's CONFLICT_NONE, so an existing BookId makes the
				// insert throw SQLiteConstraintException instead of replacing the row.
				LibraryDB.getLibraryDB(DownloadService.mContext).getOpenHelper().getWritableDatabase()
						.insert("Books", 0, contentValues);

			} catch (SQLiteConstraintException e){

				// Matches on BookId with the title ID; any other exception is only printed,
				// leaving the row unchanged.
				LibraryDB.getLibraryDB(DownloadService.mContext).getOpenHelper()
						.getWritableDatabase().update("Books", 0,
								contentValues, "BookId = ?", new String[] { titleObject.getTitleID() });
				Utils.Logd("DSErvice", "updated -1 rows for titleName: " + titleObject.getTitleName() + " and zipStatus: "
						+ ZIPSTATUS);

			} catch (Exception ex){
				ex.printStackTrace();
			}

		}

		/**
		 * Rewrites locusToOffset in monocore.js so the page width comes from the iframe body's
		 * measured width plus k.GAP. The lazy pattern ends at the first closing brace after the
		 * function header. In the replacement "\\$" yields a literal "$", because an unescaped "$"
		 * would be read as a group reference.
		 */
		private void fixForTextCropIssue() {
			if (unZipLocation == null)
				return;
			File file = new File(unZipLocation + "content/thirdparty/monocore.js");
			if (file.exists()) {
				String text = TextUtils.getStringData(file.getAbsolutePath());
				text = text.replaceAll("function\\slocusToOffset[\\s\\S]+?\\}", "function locusToOffset(locus) {"
						+ "\n        return pageDimensionsFix().width * (locus.page - 1);" + "\n    }" + "\n   "
						+ " function pageDimensionsFix(){" + "\n        body = \\$(\"iframe\")[0].contentDocument.body;"
						+ "\n        w = body.clientWidth;" + "\n        if(body.getBoundingClientRect){"
						+ "\n            w = body.getBoundingClientRect().width;" + "\n        }"
						+ "\n        return { col: w, width: w + k.GAP, height: body.clientHeight }" + "\n    }");
				try {
					FileUtils.writeTextToFile(text, file);
				} catch (IOException e) {
					e.printStackTrace();

				}

			}
		}

		/**
		 * Replaces every parenthesised data:image base64 URL in monoctrl.css with the embedded PNG
		 * data URI; each match runs from "(data:image/" to a ")" with no double quote in between.
		 */
		private void changePageFlipLogo() {
			File file = new File(unZipLocation + "content/thirdparty/monoctrl.css");
			if (file.exists()) {
				String text = TextUtils.getStringData(file.getAbsolutePath());
				text = text.replaceAll("\\(data:image\\/[^;]+;base64[^\"]+\\)",
						"(data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAAAGXRFWHRTb2Z0d2FyZQBBZG9iZSBJbWFnZVJlYWR5ccllPAAAA3VpVFh0WE1MOmNvbS5hZG9iZS54bXAAAAAAADw/eHBhY2tldCBiZWdpbj0i77u/IiBpZD0iVzVNME1wQ2VoaUh6cmVTek5UY3prYzlkIj8+IDx4OnhtcG1ldGEgeG1sbnM6eD0iYWRvYmU6bnM6bWV0YS8iIHg6eG1wdGs9IkFkb2JlIFhNUCBDb3JlIDYuMC1jMDAyIDc5LjE2NDQ2MCwgMjAyMC8wNS8xMi0xNjowNDoxNyAgICAgICAgIj4gPHJkZjpSREYgeG1sbnM6cmRmPSJodHRwOi8vd3d3LnczLm9yZy8xOTk5LzAyLzIyLXJkZi1zeW50YXgtbnMjIj4gPHJkZjpEZXNjcmlwdGlvbiByZGY6YWJvdXQ9IiIgeG1sbnM6eG1wTU09Imh0dHA6Ly9ucy5hZG9iZS5jb20veGFwLzEuMC9tbS8iIHhtbG5zOnN0UmVmPSJodHRwOi8vbnMuYWRvYmUuY29tL3hhcC8xLjAvc1R5cGUvUmVzb3VyY2VSZWYjIiB4bWxuczp4bXA9Imh0dHA6Ly9ucy5hZG9iZS5jb20veGFwLzEuMC8iIHhtcE1NOk9yaWdpbmFsRG9jdW1lbnRJRD0ieG1wLmRpZDoyMTU4YzI3Ny00MjJiLTQ1OTMtOWU5Yy1mZDM1ZDJlZDFkYmEiIHhtcE1NOkRvY3VtZW50SUQ9InhtcC5kaWQ6RDg0QzdEQUVCRDI0MTFFQTlFMDdGRUJCNThGRTlCQjMiIHhtcE1NOkluc3RhbmNlSUQ9InhtcC5paWQ6RDg0QzdEQURCRDI0MTFFQTlFMDdGRUJCNThGRTlCQjMiIHhtcDpDcmVhdG9yVG9vbD0iQWRvYmUgUGhvdG9zaG9wIDIxLjIgKE1hY2ludG9zaCkiPiA8eG1wTU06RGVyaXZlZEZyb20gc3RSZWY6aW5zdGFuY2VJRD0ieG1wLmlpZDoyMTU4YzI3Ny00MjJiLTQ1OTMtOWU5Yy1mZDM1ZDJlZDFkYmEiIHN0UmVmOmRvY3VtZW50SUQ9InhtcC5kaWQ6MjE1OGMyNzctNDIyYi00NTkzLTllOWMtZmQzNWQyZWQxZGJhIi8+IDwvcmRmOkRlc2NyaXB0aW9uPiA8L3JkZjpSREY+IDwveDp4bXBtZXRhPiA8P3hwYWNrZXQgZW5kPSJyIj8+wFrwKAAABZVJREFUeNrsW2mMFEUUruGUY2ERlWsZYFEJirpRiASWSORegzEBj8ToD8MaTcRojLr+cgP8gB8mQAA3siqCBgLKlRAkXAHRqAkehEUCrCKn6OK5y8qxO7yX+dp9Nt093UzXTO92fcmXqp6uPuabeq/eq6pJpFIpZeCOdkYCI5ARyAhkBDICGYGMQEYgAyd0CNI4kUj0EKIOIb5C7EvcTFzZir73X0RfKUQiSKpBAh2nYlAb6Bi9iH8aE8u1iQmwSU0idiE2EdsTLxIr/P4yecC9xNmBr2IT80vCcdjuuyiZzxKvoP5OhDvDI+KdC3WPYkNRNhDfJy7H8TPEEWaYV6oY5W7iZWIlsR6mtsAIpFQRyu0ozwlhyogT4i5QAuUO8dlbwkE/HfdRjHGKeEgcs3kVoD6AuJhYSzxGPAoHfylOAu2wHZdCJMYoBzNrJp4gfk3cRdyK4zYlkGy/3XZuPMrz6F33OJjzYPAxfMa96ytiDcT6lXia+Avx90goFDAOqhOxxC22W32Jzz/GcRKB2V5xTRCeQbw1Kp9xUFCBGvCAs7bbdBfB4gsOj7mVuBChgBSBfdhB+CYvsT4S/i3SAjXhAbW220wVD/cKFLnXVYu2nFXfj3M3E+9ACsPR+Qri36Itx1wdoy7QP+Ih5eI28/HZbyIE8MJM4gUhUolH1r1SPPPNqAv0s3hII/EuF//jBw8L0+IQ4EaPWG23eGYyygJZyar1xQ5jwszL/3jhcfHSVR7tbhPPrGoNAm20OVo//cf4bwvRizzaVYl2yagLVAknKkcav/7HjiQSXr7H3AztLqLdilwJlE0kzeY0mjgMx3uUz3leGzhAXI/gsRziN7m0W0Z8CbneEeIWOPkGiNyMka8rsZNteqbUNnnGbW8g9oZgRQhieaT847/UKYsepOCkG6/T/0hMEL9umUe73pg5SOWI32YrEGNWFv5HjlQncZ/VGdqyw/5cszCc8kzM1sQsVEOcmizu0Yxo+XXidJWe6250acszA2NhNrcTO9tmEjpgVLXQBXEWB6Q3Ebtl8EHz/mfmIfSgsHCf+AVnhHTPPvArJZhB8Oo12+DIk2GNYjpQi/uvydJcC8ETLmJwj/2X+B4EHOIaOkRMICtlqYdpXA8G+/Ax/XRPuerCOpTsJx4KeO04TMbtczj3AfE1cdyYizhIB/ZjEo2nR54MkNtNQkxkz/YXIB36Dj0rp1OuuvAhTLgMo06dzyjZEucnCHISEfdhYXraZxR1+yBGMZxoymYWXpgm/EtxmKlGFDcv/Igh10pnOvm45oio9w/zZaK6u2MRyoEqvZydCVd0uY2oCvSpSq92KJhzrwzte4p6fRwEUsL/9BE9yg0DRP10XATaizyP8RTxeY+2w0R8cy4uAjFeJv6A+hKMRE64Uzjr5jgJVA9R6vCuaxFE2mEtLn4f9gu0hj2K3Cu+Qf0sAkGJAtWyuvJFHAXiOZ/JqC9V107HThbfY18cBSoXDrja4fyjKDmHq4mbQO2RtCokrvYdH51F1r9GxwtEXaAHxdzNKofzY1R64wRjUxwFekI4510O50eivCAceWwESgjz+QTmxlMafUUba8g/FHb8oyWxCxklSDMUvjwvGPK62H7EQwxrHlnbVr4o96Cpov4i8QHiq8jw+Yd9Q0xtnNH1ElHuQdNsx9aKKy8Rz0eEbZnbqbgJVIgRygkz1bW7QLRt+DT/F2sDkXReEdTE5hB75OC9KpHB817s51R6X9BnChsKHLAUqYZf+F4XC7qqkQvcTdyg0nt3OBFNId2YgvpO1bL6eh718dreJoICDVUtf2lgh2z9WXg48YBKr5VZu9Eq4iiQRKnItbqKyJl32/bEubo4C+SG6aJeoVOgoMN8FAcaXlgsgD/Kr0BxhImDjEBGICNQPnFVgAEAhYU8KlgB8/QAAAAASUVORK5CYII=)");
				try {
					FileUtils.writeTextToFile(text, file);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

	}

	/**
	 * Requests for a title already in mapDownloadingBooks are dropped. The queue is not searched,
	 * so a title that is only waiting can be queued a second time.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			TitleObject titleObject = (TitleObject) intent.getSerializableExtra(EXTRA_TITLE_OBJECT);
			int actionType = intent.getIntExtra(EXTRA_ACTION_TYPE, ACTION_TYPE_DOWNLOAD);
			// "sampleExist" picks the sample checksum for the download and the unzip directory.
			boolean isSampleClicked = intent.getBooleanExtra("sampleExist", false);

			Utils.Logd("Check", " action type ONSTARTCOMMAND 1 -- >");

			if (!mapDownloadingBooks.containsKey(titleObject.getTitleID())) {
				int currentDownloadStatus = 0;

				// Example: a title at status 5 with no pre-status extra gets 4; any other status
				// with no extra gets 0.
				if (titleObject.getDownloadStatus() == 5) {
					currentDownloadStatus = intent.getIntExtra(EXTRA_TITLE_PRE_DOWNLOAD_STATUS, 4);
				} else {
					currentDownloadStatus = intent.getIntExtra(EXTRA_TITLE_PRE_DOWNLOAD_STATUS, 0);
				}

				ResultReceiver resultReceiver = intent.getParcelableExtra(EXTRA_RESULT_RECEIVER);
				Utils.Logd("ABCD", " action type ONSTARTCOMMAND 2 -- >" + isSampleClicked);
				final PendingRequests pendingReq = new PendingRequests(titleObject, currentDownloadStatus, resultReceiver,
						actionType, isSampleClicked);
				Utils.Logd("ABCD", " action type ONSTARTCOMMAND 2 -- >" + pendingReq.isSampleClicked);

				// Queue the request when the download limit is reached
				if (mapDownloadingBooks.size() >= MAX_DOWNLOADS) {
					Utils.Logd(TAG, "download service putting into queue: total size:" + pendingDownloads.size());
					pendingDownloads.add(pendingReq);

					// Built only to update the views: it is attached to no task, yet its
					// constructor still writes preferences and the Books row. startDownload builds
					// a new listener when this request is dequeued.
					final DownloadFileListener downloadListener = new DownloadFileListener(pendingReq, isSampleClicked);

					if (titleObject.getDownloadStatus() == 5) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Utils.Logd("Check", " action type PapyrusConst.ACTION_FILE_CANCELDOWNLOAD -- >");
								downloadListener.updateBooksInOtherViews(5);

							}
						});
					} else {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Utils.Logd("Check", " action type PapyrusConst.ACTION_FILE_CANCELDOWNLOAD -- >");
								downloadListener.updateBooksInOtherViews(1);

							}
						});
					}
				} else {
					startDownload(pendingReq);
				}
			}
		}
		// Service's default result asks the system to restart the service after it is killed,
		// which can deliver the null intent checked above.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Binding is not supported; callers talk to the service only through start intents and their
	 * ResultReceiver.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Sets up the handler, preferences and static context before any onStartCommand, which the
	 * listeners depend on.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		handler = new Handler();
		papyrusPrefs = getSharedPreferences(PapyrusBaseLibraryActivity.PAPYRUS_PREFERENCES, 0);
		Utils.Logd(TAG, "download service on service create");
		mContext = getApplicationContext();
	}

	/**
	 * Does not check MAX_DOWNLOADS itself; onStartCommand and the completion paths decide when to
	 * call it. The task gets "bookzip" and the sample or book checksum.
	 */
	public void startDownload(final PendingRequests pendingReq) {
		Utils.Logd(TAG, "download service starting download: total size:" + pendingDownloads.size());
		final DownloadFileListener downloadListener = new DownloadFileListener(pendingReq, pendingReq.isSampleClicked);
		DownloadFileAsync fileAsync;
		Utils.Logd("Check", "Check -- 1 ");
		if (pendingReq.isSampleClicked) {
			Utils.Logd("Check", "check_checksum ->" + pendingReq.isSampleClicked);
			Utils.Logd("Check", "check_checksum ->" + pendingReq.titleObject.getSampleTitleChecksum());
			Utils.Logd("Check", "Check -- 2 ");
			fileAsync = new DownloadFileAsync(getApplicationContext(), "bookzip",
					pendingReq.titleObject.getSampleTitleChecksum(), downloadListener, pendingReq.isSampleClicked);
		} else {
			Utils.Logd("Check", "Check -- 3 ");
			fileAsync = new DownloadFileAsync(getApplicationContext(), "bookzip",
					pendingReq.titleObject.getBookChecksum(), downloadListener, pendingReq.isSampleClicked);
			Utils.Logd("Check", "check_checksum_normal ->" + pendingReq.isSampleClicked);
			Utils.Logd("Check", "check_checksum_normal ->" + pendingReq.titleObject.getBookChecksum());
		}

		// Registered before execute so cancel and status lookups can find the task as soon as it
		// starts.
		mapDownloadingBooks.put(pendingReq.titleObject.getTitleID(), fileAsync);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// Both sample and full requests pass the book download URL; only the checksum given to
			// the task differs.
			fileAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, pendingReq.titleObject.getBookDownloadUrl());
		} else {
			fileAsync.execute(pendingReq.titleObject.getBookDownloadUrl());
		}

		// Views show 5 when the title is already at status 5, otherwise 1.
		if (pendingReq.titleObject.getDownloadStatus() == 5) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					downloadListener.updateBooksInOtherViews(5);
				}
			});
		} else {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					downloadListener.updateBooksInOtherViews(1);

				}
			});
		}
	}

	/**
	 * Snapshot of one start intent, kept until the request is started from the queue or at once.
	 */
	private class PendingRequests {
		public TitleObject titleObject;
		public int titlePreDownloadStatus;
		public ResultReceiver resultReceiver;
		public int actionType;
		public boolean isSampleClicked;

		public PendingRequests(TitleObject _titleObject, int _titlePreDownloadStatus, ResultReceiver _resultReceiver, int _actionType, boolean isSampleClicked) {
			this.titleObject = _titleObject;
			this.titlePreDownloadStatus = _titlePreDownloadStatus;
			this.resultReceiver = _resultReceiver;
			this.actionType = _actionType;
			this.isSampleClicked = isSampleClicked;
		}
	}

	/**
	 * Delegates entirely to the activity's booksViewModel.
	 */
	public static void cancelInterruptedDownloads(PapyrusBaseLibraryActivity activity) {

		Utils.Logd("DownloadService", "cancelInterruptedDownloads");

		activity.booksViewModel.cancelInterruptedDownloads();

	}

	/**
	 * Only sets the listener's flag; stopping is up to the task checking getIsDownloadCancelled.
	 * Queued or unknown IDs are not affected.
	 */
	public static void setCancelDownload(String bookId) {
		Utils.Logd("Check", "Check -- 4 ");
		DownloadFileAsync fileAsync = mapDownloadingBooks.get(bookId);
		if (fileAsync != null) {
			((DownloadFileListener) fileAsync.getFileDownloadListener()).setIsDownloadCancelled(true);
		}
	}

	/**
	 * The cast holds because startDownload is the only place that registers tasks, and it always
	 * uses a DownloadFileListener.
	 */
	public static void setIsActivityActive(boolean isActive) {
		for (Map.Entry<String, DownloadFileAsync> entrySet : mapDownloadingBooks.entrySet()) {
			((DownloadFileListener) entrySet.getValue().getFileDownloadListener()).setIsActivityActive(isActive);
		}
	}

	/**
	 * Flags every running task; queued requests stay in the queue.
	 */
	public static void cancelAllDownloads() {
		Utils.Logd("DownloadService", "cancelAllDownloads");

		for (Map.Entry<String, DownloadFileAsync> entrySet : mapDownloadingBooks.entrySet()) {
			((DownloadFileListener) entrySet.getValue().getFileDownloadListener()).setIsDownloadCancelled(true);
		}
	}

	/**
	 * Drops every queued request without notifying its receiver or views; running downloads
	 * continue.
	 */
	public static void clearDownloadQueue(Context context) {
		pendingDownloads.clear();
	}

	/**
	 * Linear scan of the queue by title ID; running titles are not counted as pending.
	 */
	public static boolean isPending(String bookId) {
		boolean value = false;
		Iterator<PendingRequests> itr = pendingDownloads.iterator();
		PendingRequests pendingRequests;
		while (itr.hasNext()) {
			pendingRequests = itr.next();
			if (pendingRequests.titleObject.getTitleID().equals(bookId)) {
				value = true;
				break;
			}
		}
		return value;
	}

	public static boolean isAnyPendingDownloads() {
		boolean isPending = false;
		if (pendingDownloads.size() > 0) {
			isPending = true;
		} else {
			isPending = false;
		}
		return isPending;
	}

	/**
	 * Returns the live map, so callers see and can alter the service's state.
	 */
	public static HashMap<String, DownloadFileAsync> getDownloadingFiles() {
		return mapDownloadingBooks;
	}

	/**
	 * Returns the live list rather than a copy.
	 */
	public static ArrayList<String> getRemovedBooks() {
		return removeBooks;
	}

	public static void setRemovedBooks(String bookID) {
		if (!removeBooks.contains(bookID))
			removeBooks.add(bookID);
	}

	public static void removeFromRemovedBooks(String bookID) {
		if (removeBooks.contains(bookID))
			removeBooks.remove(bookID);
	}

	/**
	 * Returns 0 for any title without a running task, queued titles included.
	 */
	public static int getDownloadStatus(String bookID) {
		DownloadFileAsync fileAsync = mapDownloadingBooks.get(bookID);
		if (fileAsync != null) {
			return ((DownloadFileListener) fileAsync.getFileDownloadListener()).getDownloadStatus();
		}
		return 0;
	}

}

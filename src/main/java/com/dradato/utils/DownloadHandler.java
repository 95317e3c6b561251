package com.dradato.utils;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.dradato.baselibrary.BookShelfTheme;
import com.dradato.baselibrary.EncryptDecryptUtils;
import com.dradato.baselibrary.PapyrusConst;
import com.dradato.baselibrary.R;
import com.dradato.sociallayer.SocialLayer;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.HashMap;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * To handle the downloads with progress in notification handler.
 */
public class DownloadHandler extends AsyncTask<Void, Integer, Void> {

	/**
	 * Tags in the first progress value that tell onProgressUpdate which kind of event the second
	 * value belongs to.
	 */
	private final static int PROGRESS_DOWNLOADING = 11184810;
	private final static int PROGRESS_COMPLETED_URL = 11184811;
	private final static int PROGRESS_FAILED_URL = 11184812;

	/**
	 * Download progress map with keys.
	 */
	private static HashMap<String, Integer> mapProgress = new HashMap<String, Integer>();
	/**
	 * Prefix for the preferences keys that hold the expected total length; set it before execute,
	 * because a null value turns the key into "nulltotalLength".
	 */
	String songId;
	SharedPreferences pref;
	SharedPreferences.Editor editor;
	/**
	 * Instance of notification management.
	 */
	private NotificationCompat.Builder mBuilder;
	private NotificationManager notificationManager;

	/**
	 * Progress downloading and notification updating.
	 */
	private int progress = 0;
	private boolean showNotification = false;
	private int NOTIFICATION_ID;
	private boolean shouldOpenActivity;
	private PendingIntent mContentIntent;
	private boolean isAudio = false;

	/**
	 * Audio status.
	 */
	public static final int STATUS_COMPLETED = 2;
	public static final int STATUS_CANCELLED = 3;
	public static final int STATUS_START_DOWNLOAD = 4;
	public static final int STATUS_DOWNLOADING = 1;
	public static final int STATUS_WAITING_DOWNLOAD = 5;
	public static final String KEY_DOWNLOAD_STAUS="downloadStatus";

	EncryptDecryptUtils edUtils;

	/**
	 * Generic fields.
	 */

	private DownloadFileListener fileDownloadListener;
	private String[] arrDestinationPath;
	private String[] arrDownloadUrls;
	private String key;
	private String caption;
	Context mContext;

	/**
	 * Initialize the downloading service parameters.
	 * 
	 * @param mContext
	 *            Current context.
	 * @param arrDownloadUrls
	 *            Urls to be downloaded.
	 * @param arrDestinationPath
	 *            Destination path of the file to download.
	 * @param fileDownloadListener
	 *            The file download listener instance.
	 * @param key
	 *            The key of the url which is to be downloaded.
	 * @param isAudio
	 *            Is audio. If true a signed url is fetched and the audio may be
	 *            encrypted.
	 */
	public DownloadHandler(Context mContext, String[] arrDownloadUrls, String[] arrDestinationPath,
			DownloadFileListener fileDownloadListener, String key, boolean isAudio) {
		this.mContext = mContext;
		this.arrDownloadUrls = arrDownloadUrls;
		this.arrDestinationPath = arrDestinationPath;
		this.fileDownloadListener = fileDownloadListener;
		this.key = key;
		this.isAudio = isAudio;

		edUtils = new EncryptDecryptUtils();

	}

	/**
	 * Update file download Listener.
	 * 
	 * @param fileDownloadListener
	 *            - Instance of file download listener.
	 */
	public void updateListener(DownloadFileListener fileDownloadListener) {
		this.fileDownloadListener = fileDownloadListener;
	}

	/**
	 * inv:require(songId)
	 * 
	 * @param id
	 *            current playing song id.
	 */
	public void setSongID(String id) {
		songId = id;

	}

	/**
	 * Set the status on notification manager to show the status of the
	 * downloading task.
	 * 
	 * @param caption
	 *            Caption to show while downloading the media.
	 * @param shouldOpenActivity
	 *            From the notification should open the activity?
	 */
	public void showNotification(String caption, boolean shouldOpenActivity) {
		showNotification = true;
		this.shouldOpenActivity = shouldOpenActivity;
		this.caption = caption;
		// Random id in the range 0 to 999, so two concurrent downloads can collide and share one
		// notification.
		NOTIFICATION_ID = (int) (float) (1000 * Math.random());
	}

	/**
	 * Notifies the listener and removes the notification.
	 */
	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		// Runs even when some URLs failed; individual failures go through onErrorDownloadingUrl.
		fileDownloadListener.onTaskComplete();
		if (showNotification) {
			mBuilder.setProgress(0, 0, false);
			notificationManager.cancel(NOTIFICATION_ID);
		}
	}

	/**
	 * Pre-handler to initialize download.
	 */
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if (showNotification) {
			initNotifaction();
		}
	}

	/**
	 * Initialize notification component.
	 */
	private void initNotifaction() {
		notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

		mBuilder = new NotificationCompat.Builder(mContext);
		mBuilder.setContentTitle(caption)
				.setContentText(mContext.getResources().getString(R.string.str_loader_downloading_msg)
				+ " " + progress + "%").setSmallIcon(android.R.drawable.stat_sys_download);
		if (shouldOpenActivity) {
			Intent intent = new Intent(mContext, mContext.getClass());

			mContentIntent = PendingIntent.getActivity(mContext, 0, intent, 0);
		} else {
			// From Ice Cream Sandwich on a null content intent is accepted; older versions get an
			// empty intent instead.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				mContentIntent = null;
			} else {
				mContentIntent = PendingIntent.getActivity(mContext, 0, new Intent(), 0);
			}
		}
		mBuilder.setContentIntent(mContentIntent);
		notificationManager.notify(NOTIFICATION_ID, mBuilder.build());
	}

	/**
	 * Downloads a single or multiple at a time.
	 */

	@Override
	protected Void doInBackground(Void... params) {

		// The total length is kept in preferences so a resumed download can still compute progress
		// against the full size.
		pref = mContext.getSharedPreferences("AudioPref", 0);
		editor = pref.edit();
		for (int count = 0; count < arrDownloadUrls.length; count++) {

			try {
				String downloadUrl = arrDownloadUrls[count];
				if (isAudio) {
					// Audio URLs are swapped for a signed URL; a null result is reported as a
					// failure, and no download is attempted.
					downloadUrl = getNewDownloadUrl(arrDownloadUrls[count]);
				}
				if (downloadUrl != null) {
					downloadFile(downloadUrl, arrDestinationPath[count]);
					publishProgress(PROGRESS_COMPLETED_URL, count);
				} else {
					publishProgress(PROGRESS_FAILED_URL, count);
				}
			} catch (Exception e) {
				e.printStackTrace();
				publishProgress(PROGRESS_FAILED_URL, count);
			}
		}
		return null;
	}

	/**
	 * Download a single file to the specified directory.
	 * 
	 * @param downloadUrl
	 *            Url to be downloaded.
	 * @param destinationPath
	 *            Local save path which is going to save our data in persistent
	 * @throws Exception
	 */
	private void downloadFile(String downloadUrl, String destinationPath) throws Exception {
		int bytesToDownloadPerIteration = 50 * 1024;

		InputStream inputStream = null;
		OutputStream outputStream = null;
		HttpsURLConnection conn = null;
		try {

			File destDirectory = new File(FileUtils.getDirectoryName(destinationPath));
			if (!destDirectory.exists()) {
				destDirectory.mkdirs();

			}
			File destinationFile = new File(destDirectory, FileUtils.getFileName(destinationPath));
			// Bytes already on disk from an earlier attempt; when this is greater than zero a
			// Range request resumes from that offset.
			int existingFileSize = (int) destinationFile.length();
			URL url = new URL(downloadUrl);

			conn = (HttpsURLConnection) url.openConnection();

			/** To handle https connection properly for below android L */
			if (downloadUrl.startsWith("https") && Build.VERSION.SDK_INT < 21) {
				conn.setSSLSocketFactory(new TLSSocketFactory());
			}

			if (existingFileSize > 0) {
				Utils.Logv("DownloadHandler", "file size:" + existingFileSize);
				conn.setRequestProperty("Range", "bytes=" + (int) destinationFile.length() + "-");
			}

			conn.setConnectTimeout(15000);
			conn.setDoInput(true);
			conn.connect();
			int conLength = conn.getContentLength();
			Utils.Logv("DownloadHandler", "conn length:" + conLength);
			// Stores the first response's length. With a Range request this is only the remaining
			// bytes, so the check below replaces only values of zero or less.
			if (!pref.contains(songId + "totalLength")) {
				editor.putInt(songId + "totalLength", conLength);
				editor.commit();
			}
			if (pref.getInt(songId + "totalLength", 0) <= 0 && conLength > 0) {
				editor.putInt(songId + "totalLength", conLength);
				editor.commit();
			}
			// 416 with the whole length equal to the bytes on disk: the file is already complete,
			// so nothing is left to read.
			inputStream = conn.getResponseCode() == 416 && ("bytes */" + existingFileSize).equals(conn.getHeaderField("Content-Range"))
					? new ByteArrayInputStream(new byte[0]) : conn.getInputStream();
			BufferedInputStream bis = new BufferedInputStream(inputStream);

			// Appends when partial data exists and the server sent only the rest (a full 200 body
			// starts the file again), so the resumed bytes follow the existing ones.
			if (destinationFile.length() == 0 || conn.getResponseCode() == HttpsURLConnection.HTTP_OK) {
				outputStream = new FileOutputStream(destinationFile);
			} else {
				outputStream = new FileOutputStream(destinationFile, true);
			}
			byte[] buffer = new byte[bytesToDownloadPerIteration];
			int bytesRead;
			long totalBytes = 0;

			// Progress counts the resumed bytes too; for example 400 of 1000 already on disk plus
			// 100 read gives 50%.
			totalBytes += destinationFile.length(); // existing bytes in download
													// file before proceeding

			while ((bytesRead = bis.read(buffer)) != -1) {
				// Losing the network aborts with an exception; the partial file is kept for a
				// later Range resume.
				if (!Utils.checkNetworkStatus(mContext)) {
					throw new Exception();
				} else {
					if (!fileDownloadListener.getIsDownloadCancelled()) {
						totalBytes += bytesRead;
						// Divides by the stored total; when that total is 0 the double division
						// gives Infinity, which casts to Integer.MAX_VALUE.
						progress = (int) ((double) (totalBytes * 100) / pref.getInt(songId + "totalLength", 0));
						publishProgress(PROGRESS_DOWNLOADING, progress);

						outputStream.write(buffer, 0, bytesRead);
						Utils.Logd("downloading file", "downloading file :progress :" + progress);
					} else {
						Utils.Logd("download cancelled", "download cancelled");
						conn.disconnect();
					}
				}
			}
			// The stored length is removed only once the file size matches it, so an interrupted
			// download keeps its total for resuming.
			if (pref.getInt(songId + "totalLength", 0) == destinationFile.length()) {
				editor.remove(songId + "totalLength");
				editor.commit();
			}
			outputStream.flush();
			outputStream.close();
			bis.close();
			inputStream.close();

			if (isAudio) {
				if (BookShelfTheme.ENABLE_ENCRYPTION) {
					// Encrypts the file after the streams are closed, so the whole downloaded file
					// is available to the encryption step.
					edUtils.encryptMp3Files(destinationFile, PapyrusConst.CURRENT_BOOK_ID);
				}
			}

		} catch (Exception ex) {
			ex.printStackTrace();
			Utils.Logv("DownloadHandler", " fail to start");
			if (outputStream != null)
				outputStream.close();
			if (inputStream != null)
				inputStream.close();
			if (conn != null)
				conn.disconnect();
			// Any failure is rethrown without a message, once the streams and the connection are
			// released; doInBackground reports it as PROGRESS_FAILED_URL.
			throw new Exception();
		}
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();

	}

	@Override
	protected void onCancelled(Void result) {
		super.onCancelled(result);
	}

	/**
	 * Forwards progress, completion and failure of each url to the listener
	 * and updates the notification.
	 */
	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
		switch (values[0]) {
		case PROGRESS_DOWNLOADING: 
			// Stores the progress under the key so the static getProgress and isFileDownloading
			// can read it from other screens.
			mapProgress.put(key, values[1]);
			fileDownloadListener.onProgressDownloading(values[1]);
			if (showNotification) {
				mBuilder.setContentText(mContext.getResources().getString(R.string.str_loader_downloading_msg)
						+ " " + progress + "%");
				mBuilder.setProgress(100, progress, false);
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
					notificationManager.notify(NOTIFICATION_ID, mBuilder.build());
				} else {
					// From Lollipop on the notification is reposted only at multiples of 5%, which
					// limits how often it is rebuilt.
					if (progress % 5 == 0) {
						notificationManager.notify(NOTIFICATION_ID, mBuilder.build());
					}
				}
			}
			break;
		case PROGRESS_COMPLETED_URL:
			// Clears the shared progress entry after each URL, behind that URL's progress updates,
			// so isFileDownloading can turn false between the URLs of one task.
			mapProgress.remove(key);
			fileDownloadListener.onCompletedUrl(arrDownloadUrls[values[1]]);
			break;
		case PROGRESS_FAILED_URL:
			mapProgress.remove(key);
			fileDownloadListener.onErrorDownloadingUrl(arrDownloadUrls[values[1]]);
			break;
		default:
			break;
		}
	}

	/**
	 * @return Download listener instance.
	 */
	public DownloadFileListener getDownloadListener() {
		return fileDownloadListener;
	}

	/**
	 * invariant)require(key)
	 * 
	 * @param key
	 *            Key of the particular media file.
	 * @return Download progress of the file, or 0 if it is not downloading.
	 */
	public static int getProgress(String key) {
		// Unknown keys return 0, so a download that has not started looks the same as 0%.
		if (!mapProgress.containsKey(key)) {
			return 0;
		} else {
			return mapProgress.get(key);
		}
	}
	/**
	 * @param fileDownloadListener
	 *            Instance of the download listener.
	 *            
	 */

	public void setFileDownloadListener(DownloadFileListener fileDownloadListener) {
		this.fileDownloadListener = fileDownloadListener;
	}

	/**
	 * Check whether the requested file is already downloading? Key will be
	 * compared with unique download file path.
	 * 
	 * @param key
	 *            Key matching for file downloading.
	 * @return Is downloading
	 */
	public static boolean isFileDownloading(String key) {

		return mapProgress.containsKey(key);
	}
	
	private String getNewDownloadUrl(String oldUrl) {
		String newUrl = null;
		InputStream inputStream = SocialLayer.getNewAudioUrl(oldUrl);
		
		if (inputStream != null) {
			try {
				JSONObject jsonObject = new JSONObject(Utils.convertStreamToString(inputStream));
				// Only a response with success set to true yields a URL; a missing field throws a
				// JSONException, which is caught, so null is returned.
				if (jsonObject.getBoolean("success")) {
					newUrl = jsonObject.getString("signed_url");
				}
			} catch (JSONException jsexception) {
				jsexception.printStackTrace();
			}
		}

		return newUrl;
	}
}

/*
 * Downloads one book or sample file over HTTPS on a background thread, resuming from any bytes
 * already on disk, and reports progress and outcome to an OnFileDownloadListener and a
 * NotificationHelper. doInBackground keeps the target path and the full file size in the
 * "DownloadPref" preferences, under keys prefixed by the title ID. It streams the body into the
 * file, then compares the file's MD5 hex digest with the expected hash. Outcomes travel back as
 * progress codes: 0 to 100 are percentages, -1 reports failure, -2 a response with no length, and
 * above 100 a failed resume. onProgressUpdate turns those codes into listener calls, notification
 * updates or toasts on the UI thread.
 */
package com.dradato.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.widget.Toast;

import com.dradato.baselibrary.PapyrusConst;
import com.dradato.utils.CustomLog;
import com.dradato.utils.TLSSocketFactory;
import com.dradato.utils.Utils;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.codec.binary.Hex;

public class DownloadFileAsync extends AsyncTask<String, Integer, String> {

    private Context context;
    private String fileName;
    private String fileHash;
    private OnFileDownloadListener fileDownloadListener;
    private NotificationHelper mNotificationHelper;
    private boolean isSample;
    SharedPreferences.Editor editor;
    SharedPreferences pref;
    int length = 0;
    /**
     * Bytes in the file so far: starts at the length already on disk and grows by each chunk read,
     * so it is the numerator of the percentage.
     */
    int downloaded = 0;
    /**
     * Hex MD5 of the finished file; stays empty when the server reports no content length.
     */
    String md5String="";

    public DownloadFileAsync() {
    }

    /**
     * The listener must be non-null and already hold the current file object, since every
     * lifecycle method reads it; the notification helper is built here from the same context.
     */
    public DownloadFileAsync(Context context, String fileName, String fileHash, OnFileDownloadListener fileDownloadListener, boolean isSample) {
        this.context = context;
        this.fileName = fileName;
        this.fileHash = fileHash;
        this.fileDownloadListener = fileDownloadListener;
        mNotificationHelper = new NotificationHelper(context);
        this.isSample = isSample;
    }

    public OnFileDownloadListener getFileDownloadListener() {
        return fileDownloadListener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Runs on the UI thread before doInBackground, so the notification exists before the first
        // progress update reaches it.
        mNotificationHelper.createNotification(fileDownloadListener.getCurrentFileObject());
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();

    }

    @Override
    protected void onCancelled(String s) {
        super.onCancelled(s);
    }

    @Override
    protected String doInBackground(String... sUrl) {
        String titleId = "";
        File file = null;
        int total = 0;
        try {
            pref = context.getSharedPreferences("DownloadPref", Context.MODE_PRIVATE);
            editor = pref.edit();
            titleId = fileDownloadListener.getCurrentFileObject().getTitleID();
            URL url = new URL(sUrl[0]);
            CustomLog.writeCustomLog("OnFileDownloadListener, url --> " + url);
            HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
            // The directory is base/titleID/checksum, using the sample checksum for samples and
            // the book checksum otherwise, so samples and full books are kept apart by checksum.
            File mediaStorageDir = new File(PapyrusConst.PAPYRUS_BASE_DIRECTORY, fileDownloadListener.getCurrentFileObject().getTitleID() + File.separator + (isSample ? fileDownloadListener.getCurrentFileObject().getSampleTitleChecksum() : fileDownloadListener.getCurrentFileObject().getBookChecksum()));
            if (!mediaStorageDir.exists()) {
                mediaStorageDir.mkdirs();
            }
            String bookappdir = mediaStorageDir.getAbsolutePath();
            file = new File(mediaStorageDir, fileName);

            String finalDirectory = file.getAbsolutePath();
            // The path is saved before connecting; the success callback later reads it back from
            // preferences rather than from this local variable.
            editor.putString(titleId + "finalPath", finalDirectory);
            editor.apply();
            // A custom TLSSocketFactory is installed only for https URLs on API levels below 21;
            // it has to be set before connect().
            if (sUrl[0].startsWith("https") && Build.VERSION.SDK_INT < 21) {
                urlConnection.setSSLSocketFactory(new TLSSocketFactory());
            }
            urlConnection.setUseCaches(false);
            // Resume from the bytes already on disk
            urlConnection.setRequestProperty("Range", "bytes=" + (int) file.length() + "-");
            urlConnection.setConnectTimeout(15000);
            urlConnection.setReadTimeout(10000);
            urlConnection.setDoInput(true);
            urlConnection.connect();
            int fileSize = urlConnection.getContentLength();
            // -1 means the server sent no Content-Length. The partial file and both keys are
            // dropped and -2 is published; since the file is then gone, the check further down
            // also publishes -1.
            if (fileSize == -1) {
                file.delete();
                editor.remove(titleId + "totalLength");
                editor.remove(titleId + "finalPath");
                editor.commit();
                publishProgress(-2);
            } else {
                // The full size is saved only on the first run. A resumed request answers with
                // just the remaining length, so keeping the first value keeps the percentage
                // right: a first run stores 1000, and a rerun with 400 bytes on disk gets 600 but
                // still divides by 1000.
                if (!pref.contains(titleId + "totalLength")) {
                    editor.putInt(titleId + "totalLength", fileSize);
                    editor.commit();
                }
                total = fileSize;
                length = total;
                // 416 with the whole length equal to the bytes on disk: the file is already
                // complete, as when an earlier run ended before installing it, so nothing is left to read.
                InputStream in = urlConnection.getResponseCode() == 416 && ("bytes */" + file.length()).equals(urlConnection.getHeaderField("Content-Range"))
                        ? new ByteArrayInputStream(new byte[0]) : urlConnection.getInputStream();
                BufferedInputStream bufferedInputStream = new BufferedInputStream(in);
                CustomLog.writeCustomLog("OnFileDownloadListener, bookappdir --> " + bookappdir);
                OutputStream outputStream;
                // An empty or absent file is opened fresh; otherwise new bytes are appended after
                // those already written.
                if (file.length() == 0) {
                    outputStream = new FileOutputStream(file);
                } else {
                    outputStream = new FileOutputStream(file, true);
                }
                byte[] data = new byte[1024 * 50];
                int count;
                // Marks the object as downloading (status 1) and records the zip path before any
                // bytes are read, then asks the listener to persist it.
                fileDownloadListener.getCurrentFileObject().setDownloadStatus(1);
                fileDownloadListener.getCurrentFileObject().setZipFilePath(pref.getString(titleId + "finalPath", ""));
                fileDownloadListener.updateFileData();
                int progress = 0;
                downloaded =(int) file.length();
                while ((count = bufferedInputStream.read(data)) != -1) {
                    if (!fileDownloadListener.getIsDownloadCancelled()) {
                        if (Utils.checkNetworkStatus(context)) {
                            downloaded += count;
                            // Percentage against the stored full size: 400 bytes on disk plus a
                            // 51200-byte chunk, out of 102400, gives 50. If the server ignored the
                            // Range header and resent the whole file, the appended bytes push this
                            // past 100.
                            progress = (int) (downloaded * 100.0 / pref.getInt(titleId + "totalLength", 0));
                            publishProgress(progress);
                            outputStream.write(data, 0, count);
                            // Past 100 means the resume failed: the loop stops, and the file is
                            // deleted after the streams close, so the next attempt starts from
                            // zero.
                            if (progress > 100) {
                                break;
                            }
                        } else {
                            // Losing the network mid-transfer becomes an exception, so the catch
                            // block reports failure while the partial file stays for a later
                            // resume.
                            throw new Exception("Network state changed");
                        }
                    } else {
                        urlConnection.disconnect();
                    }
                }
                // The digest covers the whole file on disk, including bytes from earlier runs.
                md5String = new String(Hex.encodeHex(Utils.getMD5Hash(file.getAbsolutePath())));
                Utils.Logv("DownloadFileAsync","MD5 "+md5String);
                Utils.Logv("DownloadFileAsync","fileHash "+fileHash);
                outputStream.flush();
                outputStream.close();
                bufferedInputStream.close();
                in.close();
                if (progress > 100)
                    file.delete();
            }
            if (!file.exists()) {
                publishProgress(-1);
            } else {
                // A file whose length differs from the stored full size is reported as failed, but
                // the file and both keys are kept so a later run can resume.
                if (!((int) file.length() == pref.getInt(titleId + "totalLength", 0))) {
                    fileDownloadListener.onFileDownload(null, false, fileDownloadListener.getIsActivityActive(), isSample);
                } else {
                    // The checksum compare ignores case because hex encoding may use either case.
                    // When it does not match, the file is deleted, -1 is published and the keys are
                    // still cleared, so a retry starts from zero.
                    if(md5String.equalsIgnoreCase(fileHash)){
                        // Status 3 marks the download complete and is saved before the listener
                        // receives the final path.
                        fileDownloadListener.getCurrentFileObject().setDownloadStatus(3);
                        fileDownloadListener.updateFileData();
                        Utils.Logv("DownloadFile", "" +isSample);
                        Utils.Logv("DownloadFile", titleId);

                        fileDownloadListener.onFileDownload(pref.getString(titleId + "finalPath", ""), true, fileDownloadListener.getIsActivityActive(), isSample);
                    }else{
                        file.delete();
                        publishProgress(-1);
                    }
                    editor.remove(titleId + "totalLength");
                    editor.remove(titleId + "finalPath");
                    editor.commit();

                }
            }

        } catch (Exception e) {
            // Any exception, including the network check above, lands here and publishes -1;
            // neither the file nor the stored keys are removed.
            Utils.Logv("Check", "Check -- 11 " + e.getMessage());
            e.printStackTrace();
            publishProgress(-1);
        }
        return null;
    }

    private void showToast() {
        Toast.makeText(context, "Please Check network connectivity", Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        Utils.Logd("ANDRO_ASYNC", "ANDRO_ASYNC progress:" + progress[0]);
        // -1 reports failure to the listener with a null path.
        if (progress[0] == -1) {
            fileDownloadListener.onFileDownload(null, false, fileDownloadListener.getIsActivityActive(), isSample);
        } else if (progress[0] == -2)
            Toast.makeText(context, "Network connection failed, please try again.", Toast.LENGTH_SHORT).show();
        else if (progress[0] > 100)
            Toast.makeText(context, "Could not resume, please try again.", Toast.LENGTH_SHORT).show();
        else {
            // Remaining values are percentages from 0 to 100, sent to both the notification and
            // the listener.
            if (progress[0] >= 0)
                mNotificationHelper.progressUpdate(progress[0]);

            fileDownloadListener.updateProgress(progress[0]);
        }
    }

    @Override
    protected void onPostExecute(String result) {
        cancel(true);
        mNotificationHelper.completed();
    }
}

package com.dradato.util;

import com.dradato.bookshelfparser.TitleObject;

/**
 * What a download task reports to, and asks of, the owner of one title's download.
 */
public interface OnFileDownloadListener {

    TitleObject getCurrentFileObject();

    /**
     * Asked by the download task to learn whether the owner cancelled this download.
     */
    boolean getIsDownloadCancelled();

    /**
     * The download has ended: with the downloaded file's location and isUnZipping true when the
     * file is complete and checked, with a null location and false when it failed.
     */
    void onFileDownload(String fileLocation, boolean isUnZipping, boolean isActivityActive, boolean isSample);

    /**
     * The variant that also reports whether the download ended through cancellation.
     */
    void onFileDownload(String fileLocation, boolean isUnZipping, boolean isCancelled);

    boolean getIsActivityActive();

    void setIsActivityActive(boolean isActivityActive);

    /**
     * Stores the title's current download status.
     */
    void updateFileData();

    void updateProgress(int percentTobePublished);
}

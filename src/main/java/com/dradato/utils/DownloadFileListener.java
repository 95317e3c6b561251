/*
 * Callbacks through which a download task reports per-URL progress, completion and failure, and is
 * asked whether to stop.
 */
package com.dradato.utils;

public interface DownloadFileListener {
	void onProgressDownloading(int progress);

	void onCompletedUrl(String url);

	void onErrorDownloadingUrl(String url);

	void onTaskComplete();
	
	/**
	 * Checked on every chunk read; while true, chunks are read but no longer written.
	 */
	boolean getIsDownloadCancelled();
	
	boolean getIsActivityActive();
	
	void setIsActivityActive(boolean active);
	
}

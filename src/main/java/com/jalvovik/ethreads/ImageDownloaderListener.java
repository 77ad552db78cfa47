/*
 * Adds image download progress, a percentage plus size, to start and end callbacks.
 */
package com.jalvovik.ethreads;

public interface ImageDownloaderListener extends DownloaderListener {

	public void imageDownloadProgress(int percentageProgress, int downloadSize);
	

}

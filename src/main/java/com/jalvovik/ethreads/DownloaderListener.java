/*
 * Callbacks marking the start and end of an asynchronous operation.
 */
package com.jalvovik.ethreads;

public interface DownloaderListener {
	
	public void asynOperationStarted();
	
	public void asynOperationEnded();


}

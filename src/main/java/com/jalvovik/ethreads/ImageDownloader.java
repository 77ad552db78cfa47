/*
 * Fetches a list of image URLs on a UserTask and stores each decoded picture in the shared static
 * table and, when given, in an ImageCache, while reporting progress to a listener on the main
 * thread. getImages starts the task and records it in mTask. The callbacks run in AsyncTask order,
 * and the ending callbacks clear mTask only when no newer batch has replaced it. setListener must
 * come before getImages, because every callback calls the listener without a null check.
 */
package com.jalvovik.ethreads;

import android.app.Activity;
import android.graphics.Bitmap;

import com.jalvovik.util.ImageCache;
import com.jalvovik.util.LogSnap;
import com.jalvovik.util.ProxyUrlUtil;
import com.jalvovik.util.ReportError;

import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Downloads a batch of pictures in the background and keeps each by its URL.
 */
public class ImageDownloader {

	/**
	 * Downloaded pictures by URL, shared by every downloader. The list screen replaces it when it
	 * stores a new friend list; the adapter also puts its scaled thumbnails here by friend id.
	 */
	public static Hashtable<String, Bitmap> bitmapImage = new Hashtable<String, Bitmap>();

	private ImageCache mImageCache;
	private Activity mActivity;
	private ImageDownloaderListener mListener;
	private DownloadTask mTask = null;

	/**
	 * The cache may be null; pictures are then kept only in bitmapImage.
	 */
	public ImageDownloader(ImageCache imageCache, Activity activity) {
		mImageCache = imageCache;
		mActivity = activity;
	}

	public void setListener(ImageDownloaderListener listener) {
		mListener = listener;
	}

	/**
	 * The task of the last batch while it runs, null when none runs.
	 */
	public UserTask<String, Integer, Void> getUserTask() {
		return mTask;
	}

	/**
	 * Starts a background batch for these URLs. The listener hears asynOperationStarted, then
	 * imageDownloadProgress(done, total) after each picture, then asynOperationEnded, all on the
	 * main thread.
	 */
	public void getImages(ArrayList<String> urls) {
		mTask = new DownloadTask();
		// Each call starts a new task without stopping an earlier one, and mTask then tracks only
		// the newest.
		mTask.execute(urls.toArray(new String[urls.size()]));
	}

	private class DownloadTask extends UserTask<String, Integer, Void> {

		@Override
		public void onPreExecute() {
			mListener.asynOperationStarted();
		}

		@Override
		public Void doInBackground(String... urls) {
			ProxyUrlUtil pU = new ProxyUrlUtil();
			// Cancellation is checked before each URL, so the picture already in flight still
			// finishes.
			for (int i = 0; i < urls.length && !isCancelled(); i++) {
				try {
					Bitmap bitmap = pU.getImage(new URL(urls[i]), mActivity);
					if (bitmap != null) {
						// bitmapImage is a Hashtable, whose synchronized methods let this
						// background thread write while the UI thread reads.
						bitmapImage.put(urls[i], bitmap);
						if (mImageCache != null)
							mImageCache.put(urls[i], bitmap);
					}
				} catch (Exception e) {
					// A failed URL is logged and skipped but still counted below, so done reaches
					// total. Example: three URLs with the second failing give progress 1/3, 2/3,
					// 3/3.
					LogSnap.e("ImageDownloader", urls[i] + " : " + e.getMessage());
					ReportError.OnErr("ImageDownloader", e.getMessage(), e.getClass().toString());
				}
				publishProgress(i + 1, urls.length);
			}
			return null;
		}

		@Override
		public void onProgressUpdate(Integer... progress) {
			mListener.imageDownloadProgress(progress[0], progress[1]);
		}

		@Override
		public void onPostExecute(Void result) {
			// A later batch may have replaced this one as the running task.
			if (mTask == this)
				mTask = null;
			mListener.asynOperationEnded();
		}

		@Override
		public void onCancelled() {
			// A cancelled batch clears mTask but sends no asynOperationEnded.
			if (mTask == this)
				mTask = null;
		}
	}
}

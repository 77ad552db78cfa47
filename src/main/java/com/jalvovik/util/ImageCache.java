/*
 * Stores pictures by URL in a Hashtable and frames each one with ImageUtil on the way in, unless
 * setDeco(false) was called.
 */
package com.jalvovik.util;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.Hashtable;

/**
 * Keeps downloaded pictures by URL for as long as the cache lives, independent of
 * ImageDownloader.bitmapImage, which the list screen replaces on each fetch.
 */
public class ImageCache {

	private Context mContext;
	private boolean mDeco = true;
	private Hashtable<String, Bitmap> mImages = new Hashtable<String, Bitmap>();

	public ImageCache(Context context) {
		mContext = context;
	}

	/**
	 * Whether pictures are framed with ImageUtil when stored (at their own size).
	 */
	public void setDeco(boolean deco) {
		mDeco = deco;
	}

	/**
	 * The picture kept for that URL, or null.
	 */
	public Bitmap get(String url) {
		return mImages.get(url);
	}

	public void put(String url, Bitmap bitmap) {
		// The picture is framed at its own size, so the frame eats into it: a 100x100 picture at
		// density 2 gets a 4 px frame and is drawn at 92x92.
		if (mDeco)
			bitmap = ImageUtil.scaleAndFrame(bitmap, bitmap.getWidth(), bitmap.getHeight(), mContext);
		mImages.put(url, bitmap);
	}
}

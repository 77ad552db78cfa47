/*
 * Draws a picture into a new white bitmap of a given size, shrinking or growing it to fit inside a
 * margin and centring it. The context overload only converts the margin from dp to pixels.
 */
package com.jalvovik.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * Scales pictures into a plain white frame.
 */
public class ImageUtil {

	// Frame width: pixels, or dp when a context is given.
	private static final int FRAME = 2;

	/**
	 * Gives a new width x height bitmap with the picture scaled, proportions kept, centred inside a
	 * frame of FRAME pixels.
	 */
	public static Bitmap scaleAndFrame(Bitmap bitmap, int width, int height) {
		return frame(bitmap, width, height, FRAME);
	}

	/**
	 * Same, with the frame width taken in dp for the context's screen.
	 */
	public static Bitmap scaleAndFrame(Bitmap bitmap, int width, int height, Context context) {
		// Example: FRAME 2 at density 1.5 gives a 3 px frame.
		float density = context.getResources().getDisplayMetrics().density;
		return frame(bitmap, width, height, Math.round(FRAME * density));
	}

	private static Bitmap frame(Bitmap bitmap, int width, int height, int frame) {
		Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);
		canvas.drawColor(Color.WHITE);

		// Taking the smaller of the two ratios keeps the proportions. Example: 200x100 into
		// 100x100 with frame 2 gives scale min(96/200, 96/100) = 0.48, so the picture is 96x48 at
		// left 2, top 26.
		float scale = Math.min((float) (width - 2 * frame) / bitmap.getWidth(),
				(float) (height - 2 * frame) / bitmap.getHeight());
		int w = Math.round(bitmap.getWidth() * scale);
		int h = Math.round(bitmap.getHeight() * scale);
		int left = (width - w) / 2;
		int top = (height - h) / 2;
		canvas.drawBitmap(bitmap, null, new Rect(left, top, left + w, top + h),
				new Paint(Paint.FILTER_BITMAP_FLAG));
		return result;
	}
}

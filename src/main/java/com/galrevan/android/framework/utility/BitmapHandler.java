package com.galrevan.android.framework.utility;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;

public class BitmapHandler {
	/**
	 * Decodes image bytes, halving the size while it is still twice the screen in both
	 * directions; returns null when the bytes are not an image.
	 */
	public static Bitmap decodeByteArray(Activity activity, byte[] data) {
		if (data == null || data.length == 0) return null;

		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass reads only the image size and decodes no pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, options);
		if (options.outWidth <= 0 || options.outHeight <= 0) return null;

		DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
		int sampleSize = 1;
		// Example: a 4320x7680 image on a 1080x1920 screen goes to sampleSize 2, then 4
		// (1080x1920), and stops because halving again would give 540 wide.
		while (options.outWidth / (sampleSize * 2) >= metrics.widthPixels
				&& options.outHeight / (sampleSize * 2) >= metrics.heightPixels) {
			sampleSize *= 2;
		}

		// New options, so inJustDecodeBounds is false and this pass returns pixels.
		options = new BitmapFactory.Options();
		options.inSampleSize = sampleSize;
		return BitmapFactory.decodeByteArray(data, 0, data.length, options);
	}
}

package com.galrevan.android.framework.utility;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Files in the app's cache folder, named by the MD5 of a cache name such as an image URL.
 */
public class FMFileHandler {
	/**
	 * The file name is the 32 hex digits of the name's MD5. Any name, even a URL with slashes,
	 * becomes one flat file, and the same name always gives the same file.
	 */
	private static File cacheFile(Context context, String name) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			StringBuilder fileName = new StringBuilder();
			for (byte b : digest.digest(name.getBytes(StandardCharsets.UTF_8))) {
				// %02x keeps leading zeros and shows negative bytes unsigned, so 0x0a gives "0a"
				// and -1 gives "ff".
				fileName.append(String.format("%02x", b));
			}
			return new File(context.getCacheDir(), fileName.toString());
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide MD5.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Replaces any file already cached under the name. Returns false on an I/O error, which may
	 * leave a partly written file.
	 */
	public static boolean writeToCacheFile(Context context, ByteArrayOutputStream data, String name) {
		try (FileOutputStream out = new FileOutputStream(cacheFile(context, name))) {
			data.writeTo(out);
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Null when nothing is cached under the name or the file is no image.
	 */
	public static Bitmap bitmapByCacheName(Context context, String name) {
		File file = cacheFile(context, name);
		if (!file.exists()) return null;
		return BitmapFactory.decodeFile(file.getAbsolutePath());
	}
}

package com.galrevan.android.framework.utility;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Functions {
	/**
	 * True when the class can be loaded by name.
	 */
	public static boolean classExists(String className) {
		// The one-argument forName also initializes the class, running its static initializers.
		try {
			Class.forName(className);
			return true;
		} catch (ClassNotFoundException e) {
			return false;
		}
	}

	/**
	 * Reads the stream to its end; the stream is left open.
	 */
	public static byte[] inputStream2ByteArray(InputStream is) throws IOException {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		// Reads in 1 KB chunks. count is the number of bytes actually read and may be below 1024.
		byte[] data = new byte[1024];
		int count;
		while ((count = is.read(data)) != -1) {
			buffer.write(data, 0, count);
		}
		return buffer.toByteArray();
	}
}

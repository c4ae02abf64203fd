package com.galrevan.android.framework.utility;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Small string settings kept in the app's shared preferences.
 */
public class Settings {
	private static final String PREFERENCES_NAME = "FMSettings";

	public static String get(Context context, String key) {
		// Null when the key was never set or has been removed.
		return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).getString(key, null);
	}

	/**
	 * A null value removes the key.
	 */
	public static void set(Context context, String key, String value) {
		SharedPreferences.Editor editor = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit();
		if (value == null) {
			editor.remove(key);
		} else {
			editor.putString(key, value);
		}
		// commit writes the change before returning.
		editor.commit();
	}
}

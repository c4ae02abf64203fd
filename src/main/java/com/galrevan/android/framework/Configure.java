/*
 * Loads key/value settings once, at class initialisation, from the classpath resource
 * /assets/FMConfig.ini. It exposes them as plain strings, numbered lists or numbered groups. A
 * missing resource leaves the property set empty, so every lookup returns null.
 */
package com.galrevan.android.framework;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

public class Configure {
	private final static String CONFIGURE_FILE_NAME = "/assets/FMConfig.ini";
	private static Configure instance = new Configure();

	private Properties properties;

	private Configure() {
		properties = null;

		try (InputStream stream = Configure.class
				.getResourceAsStream(CONFIGURE_FILE_NAME)) {
			properties = new Properties();
			if (stream != null) {
				properties.load(stream);
			}
		} catch (IOException e) {
			System.out.println("Configuration error: " + e.getMessage());
		}
	}

	public static Configure instance() {
		return instance;
	}

	public ArrayList<HashMap<String, String>> getList(String groupKey) {
		ArrayList<HashMap<String, String>> result = new ArrayList<HashMap<String, String>>();

		{
			ArrayList<String> keys = new ArrayList<String>();
			for (Object key : new ArrayList<Object>(properties.keySet())) {
				// Only keys in the numbered form "database.N.*" are picked up, since the loop below
				// removes no other key.
				if (key.toString().matches(
						String.format("^%s\\.[1-9]\\d*\\..+", groupKey))) {
					keys.add(key.toString());
				}
			}

			// Groups are taken in order 1, 2, 3… until every collected key is used, and a gap
			// still adds an empty map. For database.1.name=a, database.1.package=p and
			// database.3.name=b, the result is [{name=a, package=p}, {}, {name=b}].
			int order = 1;
			while (keys.size() != 0) {
				String matcher = String.format("^%s\\.%d\\..+", groupKey, order);
				String replaceKey = String.format("%s.%d.", groupKey, order);
				HashMap<String, String> keyValue = new HashMap<String, String>();
				ArrayList<String> needRemoveKeys = new ArrayList<String>();
				for (String key : keys) {
					if (key.matches(matcher)) {
						// The "group.N." prefix is removed, and the rest of the key becomes the
						// map key.
						keyValue.put(key.replace(replaceKey, new String()),
								properties.getProperty(key));
						needRemoveKeys.add(key);
					}
				}

				for (String needRemoveKey : needRemoveKeys) {
					keys.remove(needRemoveKey);
				}

				Log.e("keyValue", keyValue.toString());

				result.add(keyValue);
				order += 1;
			}
		}

		// Returns null, not an empty list, when no key matched.
		return result.size() > 0 ? result : null;
	}

	public String getString(String key) {
		return properties.getProperty(key);
	}

	public Object get(String key) {
		String result = properties.getProperty(key);
		if (null != result) {
			return result;
		}

		// When there is no exact key, gather key.1, key.2, … and stop at the first missing index,
		// so host.1=a, host.2=b, host.4=c yields [a, b].
		ArrayList<String> values = new ArrayList<String>();

		String order = "1";
		while (true) {
			String keyName = String.format("%s.%s", key, order);
			String value = properties.getProperty(keyName);
			if (null != value) {
				values.add(value);
			} else {
				break;
			}

			order = String.valueOf(Integer.valueOf(order) + 1);
		}

		return values.size() == 0 ? null : values;
	}
}

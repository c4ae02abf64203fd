/*
 * Builds handlers from one configuration entry's parameters, which may be null.
 */
package com.galrevan.android.framework;

import java.util.ArrayList;
import java.util.HashMap;

public interface IHandlerGenerator {
	public ArrayList<IFMHandler> generator(HashMap<String, String> parameters);
}

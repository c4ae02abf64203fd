/*
 * Keeps one process-wide registry of handlers keyed by their identify. It is filled at class load,
 * first from each configured "database" entry and then from "request". Each entry names a
 * generator class that is loaded by reflection and asked for handlers. Lookups then return either
 * the shared handler or a fresh instance, depending on renewable().
 */
package com.galrevan.android.framework;

import com.galrevan.android.framework.utility.Functions;

import java.util.ArrayList;
import java.util.HashMap;

public class Commander {
	private static Commander instance = new Commander();
	private HashMap<String, IFMHandler> handlers;

	private Commander() {
		handlers = new HashMap<String, IFMHandler>();

		ArrayList<HashMap<String, String>> settings = Configure.instance()
				.getList("database");
		if (null != settings && settings.size() > 0) {
			for (HashMap<String, String> setting : settings) {
				this.addHandler("database", setting);
			}
		}

		// Added last, so a generated handler with an identify already used by a database entry
		// replaces it.
		this.addHandler("request", null);
	}

	public static Commander instance() {
		return instance;
	}

	public void reload() {
		for (String keyName : this.handlers.keySet()) {
			this.handlers.get(keyName).reload();
		}
	}

	public void addHandler(String classIdentify, HashMap<String, String> params) {
		String packageName = null;
		if (null != params && null != params.get("package")) {
			packageName = params.get("package");
		} else {
			packageName = getClass().getPackage().getName() + "."
					+ classIdentify;
		}

		// With params null and classIdentify "request", this first tries
		// com.galrevan.android.framework.request.request, then
		// com.galrevan.android.framework.request.RequestHandlerGenerator.
		String className = packageName + "." + classIdentify;
		if (!Functions.classExists(className)) {
			// fall back to "<Identify>HandlerGenerator" in the same package
			String generatorName = classIdentify.substring(0, 1).toUpperCase()
					+ classIdentify.substring(1) + "HandlerGenerator";
			className = packageName + "." + generatorName;

			if (!Functions.classExists(className)) {
				System.out.println("handler " + className + " not exists");
				return;
			}
		}

		try {
			// Whichever class is found must implement IHandlerGenerator and have an accessible
			// no-argument constructor. Reflection failures are only printed and leave the registry
			// unchanged.
			IHandlerGenerator generator = (IHandlerGenerator) Class.forName(
					className).newInstance();
			ArrayList<IFMHandler> handlers = generator.generator(params);
			for (IFMHandler handler : handlers) {
				this.handlers.put(handler.getIdentify(), handler);
			}
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
	}

	public IFMHandler handlerWithName(String name) {
		IFMHandler handler = this.handlers.get(name);
		if (null != handler) {
			// Renewable handlers give a new object on each call, built by the no-argument
			// constructor rather than copied from the registered one.
			return (IFMHandler) (handler.renewable() ? handler.newInstance()
					: this.handlers.get(name));
		}

		System.out.println("handler not found, name = " + name);
		return null;
	}

	public ArrayList<String> allHandlerName() {
		return new ArrayList<String>(this.handlers.keySet());
	}
}

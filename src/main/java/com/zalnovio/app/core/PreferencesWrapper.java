/*
 * Holds the application context given to init and reads strings from the default SharedPreferences
 * through it, so init must run before getStringValue, as MainApplication.onCreate arranges.
 */
package com.zalnovio.app.core;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * 
 * Static access to the app's default SharedPreferences
 * 
 */
public final class PreferencesWrapper {

	private static Context	context;

	public static void init(Context _context) {
		context = _context.getApplicationContext();
	}

	public static String getStringValue(String key, String defaultValue) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString(key, defaultValue);
	}
}

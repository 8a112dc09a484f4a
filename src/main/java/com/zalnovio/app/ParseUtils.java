package com.zalnovio.app;

import org.json.JSONObject;

/**
 * 
 * Reading values out of JSON
 * 
 */
public final class ParseUtils {

	/**
	 * The string under key, or "" when the key is missing or JSON null.
	 */
	public static String getStringValueNotNull(JSONObject json, String key) {
		return getStringValueNotNull(json, key, "");
	}

	/**
	 * The string under key, or defaultValue when the key is missing or JSON null.
	 */
	public static String getStringValueNotNull(JSONObject json, String key, String defaultValue) {
		return json.isNull(key) ? defaultValue : json.optString(key);
	}
}

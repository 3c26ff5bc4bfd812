/*
 * Wraps a JSONObject and reads its fields by key; the String constructor parses the text and
 * throws JSONException on bad input.
 */
package com.quararex.inote.lenovo.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads fields of a server answer without checked exceptions: a missing or null field gives null
 * (false for booleans), numbers come back as strings.
 */
public class Json {

	private JSONObject json;

	public Json(JSONObject json) {
		this.json = json;
	}

	public Json(String text) throws JSONException {
		this(new JSONObject(text));
	}

	public String getString(String key) {
		// isNull is true both for a missing key and for JSON null, so neither becomes the text
		// "null" that optString gives for a JSON null.
		if (json.isNull(key)) {
			return null;
		}
		return json.optString(key);
	}

	public boolean getBoolean(String key) {
		// optBoolean also accepts the strings "true" and "false"; a missing key or any other value
		// gives false.
		return json.optBoolean(key);
	}

	public JSONObject getJson() {
		return json;
	}
}

/*
 * A static map from file suffix to MIME type, filled once when the class loads. The keys are
 * lowercase with no dot, and lookups are exact HashMap matches.
 */
package com.quararex.inote.lenovo.api;

import java.util.HashMap;
import java.util.Map;

/**
 * MIME types of the attachment suffixes that the platform's MIME map does not know.
 */
public class Consts {

	public static final Map<String, String> nameAndMine = new HashMap<String, String>();

	static {
		nameAndMine.put("3gpp", "audio/3gpp");
		nameAndMine.put("aac", "audio/aac");
		nameAndMine.put("mpo", "image/mpo");
	}
}

/*
 * Holds shared constants and state for the SDK: file locations on external storage, fixed lists of
 * offline model file names and grammar keys, two shared mutable maps, and a log helper. The path
 * constants are built once, when the class is loaded, from
 * Environment.getExternalStorageDirectory(), so they do not follow later storage changes. log
 * forwards to Log.i only while SdkState.isEnabled() returns true and otherwise does nothing.
 */
package com.quararex.asr.recoginition.function;

import android.media.AudioRecord;
import android.os.Environment;
import android.util.Log;

import com.quararex.asr.recoginition.SdkState;

import java.io.File;
import java.util.HashMap;

/**
 * Shared paths, file names and debug logging
 * 
 */
public final class Logger {
	private static final String wordListPath = (new StringBuilder(String
			.valueOf(Environment.getExternalStorageDirectory().getPath())))
			.append("/wordlist.txt").toString();
	public static final String defaultNetFile = (new StringBuilder(String
			.valueOf(Environment.getExternalStorageDirectory().getPath())))
			.append("/test_1103_untone.net").toString();

	public static final String logPath = (new StringBuilder(
			String.valueOf(Environment.getExternalStorageDirectory()
					.getAbsolutePath()))).append(File.separator)
			.append("speechTransLog").toString();
	public static final String offlineResFiles[] = { "recog_new.ini", "8mix.hmm",
			"HLDA.txt", "1122.syms", "1122.map", "1122.DICT" };// model file
																// names
	public static final String offlineDataFiles[] = {
			"K188_118_and_HTMB_notone8mix_10_7_nopitch_addunseen_1.jet",
			"K188_118_and_HTMB_notone8mix_10_7_nopitch_addunseen_2.jet",
			"K188_118_and_HTMB_notone8mix_10_7_nopitch_addunseen_3.jet",
			"K188_118_and_HTMB_notone8mix_10_7_nopitch_addunseen_4.jet",
			"K188_118_and_HTMB_notone8mix_10_7_nopitch_addunseen_5.jet" };// model
																			// file
																			// names
	public static final String appRootPath = Environment
			.getExternalStorageDirectory().getAbsolutePath();
	public static final String grammarKeys[] = { "lookup", "digit",
			"contacts", "app", "set", "tune", "function", "order" };
	/**
	 * Both maps are static, final only as references, and unsynchronized, so any code in the
	 * process can add or remove entries.
	 */
	public static final HashMap<String, Boolean> statusMap = new HashMap<String, Boolean>();
	public static final HashMap<String, AudioRecord> recorders = new HashMap<String, AudioRecord>();

	public static void log(String TAG, String msg) {
		if (SdkState.isEnabled() == true)
			Log.i(TAG, msg);
	}

}

/*
 * Process-wide static registry for recognition objects. It holds one online nativeAsrClient under
 * the key "online", plus a nativeRecognizer and a long timestamp for each job, both keyed by the
 * autoboxed Integer jobID. createClient seeds a job with a null recognizer and timestamp 0, and
 * setRecognizer and setNet later fill those slots. None of the maps are synchronized, so callers
 * on several threads must coordinate access themselves.
 */
package com.quararex.asr.recoginition.function;

import com.quararex.vii.nativeAsrClient;
import com.quararex.vii.nativeRecognizer;

import java.util.HashMap;

/**
 * asr client holder
 * 
 */
public final class AsrClientHolder {
	private static HashMap<Object, nativeAsrClient> asrClients = new HashMap<Object, nativeAsrClient>();

	private static HashMap<Object, nativeRecognizer> recognizers = new HashMap<Object, nativeRecognizer>();

	private static HashMap<Object, Long> timestamps = new HashMap<Object, Long>();

	/**
	 * Get the asr client that is used for online recognition.
	 * 
	 * @return the asr client
	 */
	public static nativeAsrClient getClient() {
		if (asrClients == null || asrClients.size() == 0)
			return null;
		return asrClients.get("online");
	}

	/**
	 * Release the resource of the job in jobID
	 * 
	 * @param jobID
	 */
	public static void createClient(int jobID) {
		// Seeds both per-job maps so that later getEngine and getNetId lookups find the key; any
		// existing recognizer or timestamp for the same jobID is overwritten.
		recognizers.put(jobID, null);
		timestamps.put(jobID, Long.valueOf(0));
	}

	/**
	 * set timestamp
	 * 
	 * @param TimeStamp
	 * @param jobID
	 */
	public static void setNet(long TimeStamp, int jobID) {
		timestamps.put(jobID,Long.valueOf(TimeStamp));
		
	}

	/**
	 * Set the asr client that is used for online recognition.
	 * 
	 * @param onlineClient
	 */
	public static void setClient(nativeAsrClient onlineClient) {
		asrClients.put("online", onlineClient);
	}

	/**
	 * set the recognizer
	 * 
	 * @param recognizer
	 * @param jobID
	 */
	public static void setRecognizer(nativeRecognizer recognizer, int jobID) {
		recognizers.put(jobID, recognizer);
	}

	/**
	 * get the recognizer
	 * 
	 * @param jobID
	 */
	public static nativeRecognizer getEngine(int jobID) {
		if ((recognizers == null) || (recognizers.size() == 0))
			return null;
		return recognizers.get(jobID);
	}

	/**
	 * get the timestamp
	 * 
	 * @param jobID
	 */
	public static long getNetId(int jobID) {
		// An empty map yields 0. Once any job is present, an unregistered jobID makes get return
		// null, and the unboxing below throws NullPointerException, so createClient or setNet must
		// run for that job first.
		if ((timestamps == null) || (timestamps.size() == 0))
			return 0;
		return (timestamps.get(jobID)).longValue();
	}
}

/*
 * Value holder for one recognition result: the text, start and end timestamps, a confidence score
 * and a language model score, exposed through getters.
 */
package com.quararex.asr.recoginition.function;

/**
 * Result of Asr engine; A SndaResult consists of recognized text result and it's language model score and confidence score.
 * 
 */

public class SndaResult {
	private final String Tag = SndaResult.class.getName();
	/**
	 * text is public and mutable, so getText returns whatever a caller last assigned.
	 */
	public String text;
	private int start_timestamp;
	private int end_timestamp;
	/**
	 * These are the defaults left by the one-argument constructor: language model score 0.5,
	 * confidence 0.0, and timestamps 0.
	 */
	private float vl_score = (float) 0.5;
	private float cm_score = (float) 0.0;

	/**
	 * 
	 * @param recog_text
	 *            : recognition text
	 */
	public SndaResult(String recog_text) {
		text = recog_text;
	}

	/**
	 * 
	 * @param recog_text
	 *            recognition text
	 * @param start_time
	 *            start timestamp of current recognition result
	 * @param end_time
	 *            end timestamp of current recognition result
	 * @param cm_score
	 *            confidence score of current recognition result
	 * @param vl_score
	 *            language model score of current recognition result
	 */
	public SndaResult(String recog_text, int start_time, int end_time,
			float cm_score, float vl_score) {
		// The score parameters arrive confidence first and language model second, the reverse of
		// the field order above; both are float, so swapped arguments at a call site compile
		// without complaint.
		text = recog_text;
		start_timestamp = start_time;
		end_timestamp = end_time;
		this.vl_score = vl_score;
		this.cm_score = cm_score;
	}

	// not use
	private int getEndTimeStamp() {
		return end_timestamp;
	}

	// not use
	private int getStartTimeStamp() {
		return start_timestamp;
	}

	/**
	 * return confidence score of current recognition result
	 */
	 public float getCMScore() {
		return cm_score;
	}

	/**
	 * return recognized text of current result
	 */
	public String getText() {
		return text;
	}

	/**
	 * return language model score of current recognition result
	 */
	 public float getVLScore() {
		return vl_score;
	}
}

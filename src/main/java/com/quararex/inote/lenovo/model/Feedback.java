/*
 * Holds the two fields of a feedback message and builds a JSON object from them with the keys desc
 * and email.
 */
package com.quararex.inote.lenovo.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One feedback message: the description and the contact the user typed.
 */
public class Feedback {

	private String desc;
	private String email;

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public JSONObject feedbackToJson() throws JSONException {
		JSONObject json = new JSONObject();
		// A null field is left out of the object, because JSONObject.put with a null value removes
		// the key.
		json.put("desc", desc);
		json.put("email", email);
		return json;
	}
}

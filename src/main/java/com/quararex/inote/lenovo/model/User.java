/*
 * A mutable pair of user id and token.
 */
package com.quararex.inote.lenovo.model;

/**
 * The signed-in user of the note server: its user id and token; the id "-1" is the offline user.
 */
public class User {

	private String sndaID;
	private String token;

	public User() {
	}

	public User(String sndaID, String token) {
		this.sndaID = sndaID;
		this.token = token;
	}

	public String getSndaID() {
		return sndaID;
	}

	public void setSndaID(String sndaID) {
		this.sndaID = sndaID;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public boolean isOffLineUser() {
		// The literal comes first, so a null id gives false instead of throwing.
		return "-1".equals(sndaID);
	}
}

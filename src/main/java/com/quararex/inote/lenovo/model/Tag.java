/*
 * A plain holder for a tag's id, name and color; toContentValue builds the column values used to
 * store it.
 */
package com.quararex.inote.lenovo.model;

import android.content.ContentValues;

import com.quararex.inote.lenovo.Inote;

/**
 * Model for one tag of the tag pool, written to a row of the tags table by toContentValue.
 */
public class Tag {

	private long id;
	private String name;
	private String color;

	public Tag() {
	}

	public Tag(String name) {
		this.name = name;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getColor() {
		return color;
	}

	public void setColor(String color) {
		this.color = color;
	}

	public ContentValues toContentValue() {
		ContentValues values = new ContentValues();
		// The id is not written, only name, color and the current user's id under uid, so the row
		// belongs to whoever is signed in when this is called.
		values.put("name", name);
		values.put("color", color);
		values.put("uid", Inote.getUserSndaID());
		return values;
	}
}

/*
 * Holds one note category as read from and written to the local database, with its local _id,
 * remote rid, parent _pid and sync flags. Equality rests on _id alone, and toString returns only
 * the name, so any place that prints a category shows just its name. toContentValue is the write
 * path and fills a missing user id from Inote.getUserSndaID().
 */
package com.quararex.inote.lenovo.model;

import android.content.ContentValues;

import com.quararex.inote.lenovo.Inote;

import java.io.Serializable;

public class Category implements Serializable{

	private static final long serialVersionUID = 1L;
	private long _id;
	private String rid;
	private String name;
	private String userID;
	/**
	 * Starts at 0, while isDefault has no initial value, so a category built with the no-argument
	 * constructor writes a null ndefault unless setDefault is called.
	 */
	private Integer accessLevel=0;
	private Integer isDefault;
	private int noteCount;
	private String version;
	private int isUpdate=0;
	private int isDelete=0;
	private int isFinish=0;
	/**
	 * Parent category id, written as p_id; it stays 0 unless set_pid is called.
	 */
	private long _pid=0;
	private boolean isSelected;
	private boolean isGroupName=false;

	public Category(){}

	/**
	 * Leaves _id, userID, version and _pid at their defaults; the int arguments are boxed into the
	 * Integer fields.
	 */
	public Category(String rid,String Name,int AccessLevel,int isDefault,int NoteCount){
		this.rid=rid;
		this.name=Name;
		this.accessLevel=AccessLevel;
		this.isDefault=isDefault;
		this.noteCount=NoteCount;
	}

	public Integer getDefault() {
		return isDefault;
	}

	public void setDefault(Integer aDefault) {
		isDefault = aDefault;
	}

	public long get_pid() {
		return _pid;
	}

	public void set_pid(long _pid) {
		this._pid = _pid;
	}

	public int getUpdate() {
		return isUpdate;
	}

	public void setUpdate(int isUpdate) {
		this.isUpdate = isUpdate;
	}

	public int getDelete() {
		return isDelete;
	}

	public void setDelete(int isDelete) {
		this.isDelete = isDelete;
	}

	public int getFinish() {
		return isFinish;
	}

	public void setFinish(int isFinish) {
		this.isFinish = isFinish;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public long get_ID() {
		return _id;
	}

	public void set_ID(long id) {
		this._id = id;
	}

	public String getRid(){
		return this.rid;
	}

	public void setRid(String NoteCategoryID){
		this.rid=NoteCategoryID;
	}

	public String getName() {
		return this.name;
	}

	public void setName(String Name) {
		this.name = Name;
	}

	public boolean getIsGroupName() {
		return this.isGroupName;
	}

	public void setIsGroupName(boolean isGroupName){
		this.isGroupName=isGroupName;
	}

	public String getUserID() {
		return this.userID;
	}

	public void setUserID(String UserId){
		this.userID=UserId;
	}

	public Integer getAccessLevel() {
		return this.accessLevel;
	}

	public void setAccessLevel(Integer AccessLevel){
		this.accessLevel=AccessLevel;
	}

	public int getNoteCount() {
		return this.noteCount;
	}

	public void setNoteCount(int NoteCount){
		this.noteCount=NoteCount;
	}

	public boolean isSelected() {
		return isSelected;
	}

	public void setSelected(boolean selected) {
		isSelected = selected;
	}

	@Override
	public String toString(){
		return name;
	}

	/**
	 * isFinish is always written as 0 whatever the field holds, and noteCount, isUpdate, isDelete,
	 * isSelected and isGroupName are not stored.
	 */
	public ContentValues toContentValue() {
		ContentValues values = new ContentValues();
		values.put("uid", userID == null ? Inote.getUserSndaID() : userID);
		values.put("name", name);
		values.put("accessLevel", accessLevel);
		values.put("isFinish", 0);
		values.put("ndefault", isDefault);
		values.put("rid", rid);
		values.put("version", version);
		values.put("p_id", _pid);
		return values;
	}

	/**
	 * Two categories are equal when their _id values match, even if their names or rids differ.
	 * For example, two categories that were never given an id both have _id 0 and compare equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Category other = (Category) obj;
		if (get_ID() != other.get_ID())
			return false;
		return true;
	}

	/**
	 * Full dump of the stored fields for logs, because toString returns only the name; isSelected
	 * is left out.
	 */
	public String tofullString() {
		return "Category{" +
				"_id=" + _id +
				", rid='" + rid + '\'' +
				", name='" + name + '\'' +
				", userID='" + userID + '\'' +
				", accessLevel=" + accessLevel +
				", isDefault=" + isDefault +
				", noteCount=" + noteCount +
				", version='" + version + '\'' +
				", isUpdate=" + isUpdate +
				", isDelete=" + isDelete +
				", isFinish=" + isFinish +
				", _pid=" + _pid +
				", isGroupName=" + isGroupName +
				'}';
	}
}

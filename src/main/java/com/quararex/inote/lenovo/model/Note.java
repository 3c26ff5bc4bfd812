/*
 * Holds one note with its text, timestamps, category link, encryption fields and attachments, and
 * turns it into a database row. createNewNote gives a blank note stamped with the current time,
 * and toContentValue writes it out, storing the default mkimportance of "0" back into the object
 * itself. Several getters return an empty string instead of null. equalsWithNote compares two
 * notes through their toString text.
 */
package com.quararex.inote.lenovo.model;

import android.content.ContentValues;

import com.quararex.inote.lenovo.Inote;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class Note implements Serializable {
	private static final long serialVersionUID = 1L;
	private long _id;
	private String rid;//remote id
	private String title;
	private String userID;
	private String content;
	private Date updateTime;
	private Date createTime;
	private String tags;
	private String abstractContent;
	private String version;
	private long cate_id;
	private int isFinish;
	private int isUpdate;
	private int isDelete;
	/**
	 * The password itself is not written by toContentValue; only passwordHint and the encrypted
	 * flag are.
	 */
	private String password;
	private String passwordHint;
	private int isEncrypted;
	private Date lastviewtime;
	private String checkSum;
	private String sourceUrl;
	private String mkimportance;
	private List<AttachFile> attachFiles;
	
	/**
	 * The two timestamps come from separate new Date() calls, so they can differ by a millisecond.
	 * isDelete starts at 1, and title and tags start as empty strings.
	 */
	public static Note createNewNote(){
		Note note = new Note();
		note.setDelete(1);
		note.setTitle("");
		note.setTags("");
		note.setCreateTime(new Date());
		note.setUpdateTime(new Date());
		return note;
	}

	public List<AttachFile> getAttachFiles() {
		return attachFiles;
	}

	public void setAttachFiles(List<AttachFile> attachFiles) {
		this.attachFiles = attachFiles;
	}

	public Date getLastviewtime() {
		return lastviewtime;
	}

	public void setLastviewtime(Date lastviewtime) {
		this.lastviewtime = lastviewtime;
	}

	public int getEncrypted() {
		return isEncrypted;
	}

	public void setEncrypted(int isEncrypted) {
		this.isEncrypted = isEncrypted;
	}

	/**
	 * Never returns null: a missing password reads as an empty string, and the same holds below
	 * for passwordHint, content and tags.
	 */
	public String getPassword() {
		return password == null ? "" : password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getPasswordHint() {
		return passwordHint == null ? "" : passwordHint;
	}

	public void setPasswordHint(String passwordHint) {
		this.passwordHint = passwordHint;
	}

	public void setFinish(int isFinish) {
		this.isFinish = isFinish;
	}
	
	public int getFinish(){
		return isFinish;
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

	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public long getCate_id() {
		return cate_id;
	}

	public void setCate_id(long cate_id) {
		this.cate_id = cate_id;
	}

	public long get_ID() {
		return _id;
	}

	public void set_ID(long id) {
		this._id = id;
	}

	public void setRid(String rid) {
		this.rid = rid;
	}

	public String getRid() {
		return rid;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTitle() {

		return title;

	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getContent() {
		return content == null ? "" : content;
	}

	public void setUserID(String id) {
		this.userID = id;
	}

	public String getUserID() {
		return userID;
	}

	public void setTags(String tags) {
		this.tags = tags;
	}

	public String getTags() {
		return tags == null ? "" : tags;
	}

	public String getCheckSum() {
		return checkSum;
	}

	public void setCheckSum(String checkSum) {
		this.checkSum = checkSum;
	}

	public void setUpdateTime(Date updateTime) {
		this.updateTime = updateTime;
	}

	public Date getUpdateTime() {

		return updateTime;

	}

	public void setAbstractContent(String _abstract) {
		this.abstractContent = _abstract;
	}

	public String getAbstractContent() {

		return abstractContent;

	}

	/**
	 * Leaves out lastviewtime, checkSum, sourceUrl, mkimportance, isEncrypted and attachFiles,
	 * which matters because equalsWithNote relies on this text.
	 */
	@Override
	public String toString() {
		return "Note{" +
				"_id=" + _id +
				", rid='" + rid + '\'' +
				", title='" + title + '\'' +
				", userID='" + userID + '\'' +
				", content='" + content + '\'' +
				", updateTime=" + updateTime +
				", createTime=" + createTime +
				", tags='" + tags + '\'' +
				", abstractContent='" + abstractContent + '\'' +
				", version='" + version + '\'' +
				", cate_id=" + cate_id +
				", isFinish=" + isFinish +
				", isUpdate=" + isUpdate +
				", isDelete=" + isDelete +
				", password='" + password + '\'' +
				", passwordHint='" + passwordHint + '\'' +
				'}';
	}

	/**
	 * Both updateTime and createTime must be non-null, because format is called on each; a note
	 * from createNewNote meets this.
	 */
	public ContentValues toContentValue() {
		ContentValues values = new ContentValues();
		values.put("uid", userID == null ? Inote.getUserSndaID() : userID);
		values.put("rid", rid);
		// This second put replaces the uid written two lines above, so the row carries
		// Inote.getUserSndaID() and the note's own userID does not reach it.
		values.put("uid", Inote.getUserSndaID());
		values.put("title", title);
		// isFinish is always stored as 0, whatever the field holds.
		values.put("isFinish", 0);
		values.put("content", content);
		values.put("tags", tags);
		values.put("cate_id", cate_id);
		values.put("version", version);
		values.put("isDelete", isDelete);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
		values.put("updateTime", sdf.format(updateTime));
		values.put("createTime", sdf.format(createTime));
		values.put("passwordHint", passwordHint);
		values.put("encrypted", isEncrypted);
		values.put("checksum", checkSum);
		values.put("sourceUrl", sourceUrl);
		// The default is written back into the field, so after this call getMkimportance returns
		// "0" rather than null.
		if (mkimportance == null)
			mkimportance = "0";
		values.put("mkimportance", mkimportance);
		return values;

	}

	/**
	 * True when both notes produce the same toString text, so fields that toString omits, such as
	 * sourceUrl or attachFiles, do not affect the result. A null note_bak throws
	 * NullPointerException.
	 */
	public boolean equalsWithNote(Note note_bak) {
		return note_bak.toString().equals(this.toString());
	}

	public String getSourceUrl() {
		return sourceUrl;
	}

	public void setSourceUrl(String sourceUrl) {
		this.sourceUrl = sourceUrl;
	}

	/**
	 * Returns null until setMkimportance is called or until toContentValue fills in "0".
	 */
	public String getMkimportance() {
		return mkimportance;
	}

	public void setMkimportance(String mkimportance) {
		this.mkimportance = mkimportance;
	}
	
}

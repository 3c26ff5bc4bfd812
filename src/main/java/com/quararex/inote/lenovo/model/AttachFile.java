/*
 * Holds one note attachment's metadata, links it to its owning note through note_id, and finds its
 * bytes on external storage. getFile probes a fixed list of cache folders and keeps the first
 * non-empty match in the file field, so later calls return it at once while that file still
 * exists. toContentValue turns the fields into a database row and fills a missing user id from
 * Inote.getUserSndaID(). The flag fields are plain ints whose meaning is set by the callers.
 */
package com.quararex.inote.lenovo.model;

import android.content.ContentValues;

import com.quararex.inote.lenovo.Inote;
import com.quararex.inote.lenovo.api.MaiKuStorageV2;
import com.quararex.inote.lenovo.util.IOUtil;

import java.io.File;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AttachFile implements Serializable {
	private static final long serialVersionUID = 1L;
	
	private long id;
	private String rid; //remote id
	private String fileName;
	private String fileDownPath;
	private double fileSize;
	private int fileType;
	private Date uploadTime;
	private String checksum;
	/**
	 * Resolved location of the attachment, set by setFile or filled in lazily by getFile.
	 */
	private File file;
	private long note_id;
	private String version;
	private int isFinish;
	private int isDelete;
	private int isUpdate;
	private String userID;
	private int operate;
	
	public String getUserID() {
		return userID;
	}
	public void setUserID(String userID) {
		this.userID = userID;
	}
	public void setFinish(int isFinish) {
		this.isFinish = isFinish;
	}
	public int getFinish(){
		return isFinish;
	}
	public int getDelete() {
		return isDelete;
	}
	public void setDelete(int isDelete) {
		this.isDelete = isDelete;
	}
	public int getUpdate() {
		return isUpdate;
	}
	public void setUpdate(int isUpdate) {
		this.isUpdate = isUpdate;
	}
	public String getVersion() {
		return version;
	}
	public void setVersion(String version) {
		this.version = version;
	}
	public String getChecksum() {
		return checksum;
	}
	public void setChecksum(String checksum) {
		this.checksum = checksum;
	}
	public String getRid() {
		return rid;
	}
	public void setRid(String rid) {
		this.rid = rid;
	}
	public long getNote_id() {
		return note_id;
	}
	public void setNote_id(long note_id) {
		this.note_id = note_id;
	}
	/**
	 * Probes in this order: the temp folder, then the .localfile and .file caches under the local
	 * note_id, then the same caches under the note's rid. Only files that exist and have a length
	 * above zero are accepted, and the accepted one is stored in file. For fileName a.jpg and
	 * note_id 7, the first probe is maiku/temp/a.jpg and the second is
	 * maiku/cache/.localfile/7/a.jpg.
	 */
	public File getFile() {
		if (file != null && file.exists()) {
			return file;
		}
		File candidate = IOUtil.getExternalFile("maiku/temp/" + fileName);
		if (candidate.exists() && candidate.length() > 0) {
			file = candidate;
			return file;
		} 
		
		candidate = IOUtil.getExternalFile("maiku/cache/.localfile/" + note_id + "/" + fileName);
    	if(candidate.exists() && candidate.length() > 0){
    		file = candidate;
    		return file;
    	}
		candidate = IOUtil.getExternalFile("maiku/cache/.file/" + note_id + "/" + fileName);
    	if(candidate.exists() && candidate.length() > 0){
    		file = candidate;
    		return file;
    	}
    	// This is reached only when the probes keyed by the local id miss, and it loads the note
    	// to learn its rid.
    	Note note = MaiKuStorageV2.getNoteBy_ID(note_id);
    	// the local copy keyed by the note's remote id is the fallback result
    	file = IOUtil.getExternalFile("maiku/cache/.localfile/" + note.getRid() + "/" + fileName);
    	if(candidate.exists() && candidate.length() > 0){
    		file = candidate;
    		return file;
    	}
		
    	candidate = IOUtil.getExternalFile("maiku/cache/.file/" + note.getRid() + "/" + fileName);
    	if(candidate.exists() && candidate.length() > 0){
    		file = candidate;
    		return file;
    	}

		// When no probe matches, this is the .localfile path under the rid, returned even though
		// it may not exist, so callers should check exists() before reading.
		return file;
	}
	public void setFile(File file) {
		this.file = file;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public Date getUploadTime() {
		return uploadTime;
	}

	public void setUploadTime(Date uploadTime) {
		this.uploadTime = uploadTime;
	}

	public double getFileSize() {
		return fileSize;
	}

	public void setFileSize(double fileSize) {
		this.fileSize = fileSize;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getFileDownPath() {
		return fileDownPath;
	}

	public void setFileDownPath(String fileDownPath) {
		this.fileDownPath = fileDownPath;
	}

	public int getFileType() {
		return fileType;
	}

	public void setFileType(int fileType) {
		this.fileType = fileType;
	}
	
	/**
	 * Builds the attachment row; id, checksum and the finish, delete and update flags are not
	 * written. uploadTime must be non-null because format is called on it, and it is stored as
	 * text in the pattern yyyy-MM-dd HH:mm:ss.
	 */
	public ContentValues toContentValue() {
		ContentValues values = new ContentValues();
		values.put("note_id", note_id);
		values.put("rid", rid);
		values.put("filename", fileName);
		values.put("filepath", fileDownPath);
		values.put("filesize", fileSize);
		values.put("filetype", fileType);
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		values.put("uploadTime", format.format(uploadTime));
		values.put("version",version);
		// A null userID falls back to Inote.getUserSndaID(), so the row always gets a uid value
		// from one of the two.
		values.put("uid", userID == null ? Inote.getUserSndaID() : userID);
		values.put("operate", operate);
		return values;
	}

	/**
	 * Prints every field except operate, so two attachments that differ only in operate produce
	 * the same text.
	 */
	@Override
	public String toString() {
		return "AttachFile{" +
				"id=" + id +
				", rid='" + rid + '\'' +
				", fileName='" + fileName + '\'' +
				", fileDownPath='" + fileDownPath + '\'' +
				", fileSize=" + fileSize +
				", fileType=" + fileType +
				", uploadTime=" + uploadTime +
				", checksum='" + checksum + '\'' +
				", file=" + file +
				", note_id=" + note_id +
				", version='" + version + '\'' +
				", isFinish=" + isFinish +
				", isDelete=" + isDelete +
				", isUpdate=" + isUpdate +
				", userID='" + userID + '\'' +
				'}';
	}
	public int getOperate() {
		return operate;
	}
	public void setOperate(int operate) {
		this.operate = operate;
	}

}

/*
 * Bridges the local note store (MaiKuStorageV2) and a remote note service over HTTP. It fetches
 * categories, note metadata and full notes, compares server versions with the stored ones, and
 * writes new or changed records into storage. In the other direction it posts categories, notes
 * and attachment files, then records the server's reply. Every request goes through HttpUtil, and
 * the private resultTo* methods turn the JSON replies into Category, Note and AttachFile objects
 * while also adding, updating or deleting the matching local rows. Server ids (rid) and version
 * strings link both sides: a null rid means create, and a differing version means the local copy
 * must be refreshed.
 */
package com.quararex.inote.lenovo.api;

import android.content.Context;
import android.content.Intent;

import com.quararex.asr.recoginition.crypto.AesUtil;
import com.quararex.asr.recoginition.crypto.Base64Codec;
import com.quararex.inote.lenovo.exception.ApiRequestErrorException;
import com.quararex.inote.lenovo.model.AttachFile;
import com.quararex.inote.lenovo.model.Category;
import com.quararex.inote.lenovo.model.Note;
import com.quararex.inote.lenovo.model.Tag;
import com.quararex.inote.lenovo.util.HttpUtil;
import com.quararex.inote.lenovo.util.IOUtil;
import com.quararex.inote.lenovo.util.Json;
import com.quararex.inote.lenovo.util.LogAnalysisHelper;
import com.quararex.inote.lenovo.util.StringUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All members are static and the class keeps no fields, so any shared state lives in
 * MaiKuStorageV2.
 */
public class MaiKuHttpApiV2 {
	
	/**
	 * Get category list
	 * @return category array
	 * @throws Exception 
	 */
	public static List<Category> getCategoryList() throws Exception{
		// Converts the server's category array into local Category objects, storing each new or
		// changed one through resultToCategory.
		String result = HttpUtil.get("https://api.jotter.example/v1/note-categories");
		JSONArray ja = new JSONArray(result);
		
		List<Category> list = new ArrayList<Category>();
		
		// Roots (empty parentId) are converted in this first pass. When the second pass converts a
		// child, resultToCategory can then already find its parent by rid in storage and set its
		// local parent id; a child whose parent is not yet stored gets parent id 0.
		for(int i=0; i<ja.length(); i++){
			JSONObject jo = ja.getJSONObject(i);
			Json json = new Json(jo);
			String _pid = jo.getString("parentId");
			if(!StringUtil.hasText(_pid)){
				Category category = resultToCategory(json,null);
				list.add(category);
			}
		}
		
		for(int i=0; i<ja.length(); i++){
			JSONObject jo = ja.getJSONObject(i);
			Json json = new Json(jo);
			String _pid = jo.getString("parentId");
			if(StringUtil.hasText(_pid)){
				Category category = resultToCategory(json,null);
				list.add(category);
			}
		}
		
		return list;
	}
	/**
	 * Same two-pass conversion as the no-argument overload, for an array the caller already holds;
	 * getString throws if an element has no parentId.
	 */
	public static List<Category> getCategoryList(JSONArray ja) throws Exception{
		
		List<Category> list = new ArrayList<Category>();
		
		for(int i=0; i<ja.length(); i++){
			JSONObject jo = ja.getJSONObject(i);
			Json json = new Json(jo);
			String _pid = jo.getString("parentId");
			if(!StringUtil.hasText(_pid)){
				Category category = resultToCategory(json,null);
				list.add(category);
			}
		}
		
		for(int i=0; i<ja.length(); i++){
			JSONObject jo = ja.getJSONObject(i);
			Json json = new Json(jo);
			String _pid = jo.getString("parentId");
			if(StringUtil.hasText(_pid)){
				Category category = resultToCategory(json,null);
				list.add(category);
			}
		}
		
		return list;
	}
	
	/**
	 * Get sync Metadata and all categories
	 * @return String
	 * @throws Exception
	 */
	public static String getSyncMetaDate() throws Exception{
		// The reply is returned unparsed.
		String result = HttpUtil.get("https://api.jotter.example/v1/metadata-and-note-categories");
		return result;
	}
	
	/**
	 * Returns true when the API base address gives no usable response
	 */
	public static boolean validate302NetWork()throws Exception{
		String result = null;
		try{
			result = HttpUtil.get("https://api.jotter.example/v1/");
		}catch(ApiRequestErrorException apie){
			//Ignore exception
		}catch(Exception e){
			//Ignore exception 
		}
		// Any exception from the request is swallowed, so both a failed request and a null reply
		// give true; a non-null reply of any content gives false.
		if(result == null){
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * Checking the category exist on server or not
	 */
	public static boolean getCategoryExist(String rid)throws Exception{
		String result = HttpUtil.get("https://api.jotter.example/v1/note-categories");
		// This is a plain substring test on the whole reply text, so rid found anywhere in it
		// counts, not only as an id; a null rid makes contains throw.
		if(result.contains(rid)){
			return true;
		}else{
			return false;
		}
	}
	/**
	 * Create/Update category
	 * @param category
	 * @return category
	 * @throws Exception
	 */
	public static Category postCategoryRemote(Category category) throws Exception{
		JSONObject param = new JSONObject();
		param.put("name", category.getName());
		// accessLevel 0 is sent as private and any other value as public; resultToCategory maps
		// the reply back the same way.
		param.put("accessLevel", (category.getAccessLevel()==0 ? "private" : "public"));
		// The parent is kept by local id, but the server needs its rid; with no local parent an
		// empty parentId is sent.
		Category pCategory = MaiKuStorageV2.getCategoryBy_ID(category.get_pid());
		String pid = "";
		if(pCategory != null){
			pid = pCategory.getRid();
		}
		param.put("parentId", pid);
		
		String url;
		String result;

		// A null rid means the category is not on the server yet, so it is created; otherwise its
		// rid selects the one to update. Both paths pass the local version.
		if(category.getRid() == null){
			url = "https://api.jotter.example/v1/note-category";	
			
			result = HttpUtil.post(url,category.getVersion(), param);
		}else{
			url = "https://api.jotter.example/v1/note-category/"+category.getRid();		
			
			result = HttpUtil.post(url,category.getVersion(), param);
		}
		
		Json json = new Json(result);
		// Passing the category makes resultToCategory update this same object and store it, unless
		// the reply's version equals the one it already has.
		Category pt = resultToCategory(json,category);
		return pt;
	}
	/**
	 * Delete category remote 
	 * @param category
	 * @throws Exception
	 */
	public static void deleteCategoryRemote(Category category)throws Exception{
		String url = "https://api.jotter.example/v1/note-category/" +category.getRid();
		// Local removal runs only after the server call returns; if delete throws, the local row
		// is kept.
		HttpUtil.delete(url, category.getVersion());
		//Clean category from local database
		MaiKuStorageV2.deleteCategoryByStatus(category,true);
	}
	
	public static void syncRemoteNoteByCategoryID(String categoryID,Context con )throws Exception{
		//1.Get Note meta data from remote
		String url;
		// A null categoryID asks for the metadata of all notes.
		if(categoryID == null){
			url = "https://api.jotter.example/v1/metadata";
		}else{
			url = "https://api.jotter.example/v1/metadata?categoryId="+categoryID;
		}
		
		String result = HttpUtil.get(url);
		JSONArray json = new JSONArray(result);
		List<String> ridList = new ArrayList<String>();
		
		int syncNotifactionCount = 0; //Use for sending Brocast
		
		//2.For each Note get update every 
		Map<String, String> notesRidandVersionByUserID = MaiKuStorageV2.getNotesRidandVersionByUserID();
		// Each server entry carries an id and a version. A note is fetched when the local map has
		// no entry for the id or holds a different version string. Example: local {n1:3} and
		// server [n1:3, n2:1] fetch only n2.
		for(int i=0; i<json.length(); i++){
			JSONObject jsonObject = json.getJSONObject(i);
			String rid = jsonObject.getString("id");
			ridList.add(rid);
			
			String version = jsonObject.getString("version");
			if(!notesRidandVersionByUserID.containsKey(rid)||!(notesRidandVersionByUserID.get(rid)).equals(version)){
				try{
				//3.If note have any change ,get remote note content and sync it
				getNoteRemote(rid);
				}catch(Exception e){
					// A failed fetch is only printed; the loop goes on, and the failure still
					// counts toward the broadcast below.
					e.printStackTrace();
				}
				syncNotifactionCount++;
				//4.Send broadcast to notification
				if(syncNotifactionCount%10 == 0){
					  // Fires after every tenth changed note (10, 20, …); a trailing 7 changes
					  // send nothing.
					  Intent intent = new Intent("com.sdo.note.sync");
					  intent.putExtra("key","servie_note_10_count" );
					  con.sendBroadcast(intent);
				} 
			}
		}
		
		//3.Delete item not in server
		List<Note> arrs = MaiKuStorageV2.getDeleteForeverNoteList(ridList);
		// ridList holds every id the server listed, unchanged ones included; each note storage
		// returns for it is removed locally with status flag true.
		if(arrs != null && arrs.size()>0){
			for (Note note : arrs) {
				MaiKuStorageV2.deleteNoteByStatus(note, true);
			}
		}
	}
	/**
	 * Same steps as syncRemoteNoteByCategoryID, but the metadata array comes from the caller
	 * instead of a request.
	 */
	public static void syncRemoteNoteByMetaDate(Context con,JSONArray json )throws Exception{
		//1. List<String> ridList
		
		List<String> ridList = new ArrayList<String>();
		
		int syncNotifactionCount = 0; //Use for sending Brocast
		
		//2.For each Note get update every 
		Map<String, String> notesRidandVersionByUserID = MaiKuStorageV2.getNotesRidandVersionByUserID();
		for(int i=0; i<json.length(); i++){
			JSONObject jsonObject = json.getJSONObject(i);
			String rid = jsonObject.getString("id");
			ridList.add(rid);
			
			String version = jsonObject.getString("version");
			if(!notesRidandVersionByUserID.containsKey(rid)||!(notesRidandVersionByUserID.get(rid)).equals(version)){
				// Only Error is caught here. An Exception from getNoteRemote leaves the method, so
				// later notes, the broadcast and the deletion step are skipped.
				try{
				//3.If note have any change ,get remote note content and sync it
				getNoteRemote(rid);
				}catch(Error e){
					//Errors such as running out of memory are only logged
					e.printStackTrace();
				}
				syncNotifactionCount++;
				//4.Send broadcast to notification
				if(syncNotifactionCount%10 == 0){
					  Intent intent = new Intent("com.sdo.note.sync");
					  intent.putExtra("key","servie_note_10_count" );
					  con.sendBroadcast(intent);
				} 
			}
		}
		
		//3.Delete item not in server
		List<Note> arrs = MaiKuStorageV2.getDeleteForeverNoteList(ridList);
		if(arrs != null && arrs.size()>0){
			for (Note note : arrs) {
				MaiKuStorageV2.deleteNoteByStatus(note, true);
			}
		}
	}
	
	/**
	 * Get note remote
	 * @param noteID
	 * @return Note
	 * @throws Exception
	 */
	private static Note getNoteRemote(String noteID)throws Exception{
		String url = "https://api.jotter.example/v1/note/"+ noteID;
		String result = HttpUtil.get(url);
		// With no existing note, resultToNote finds or creates the local row and saves it, so
		// fetching a note also stores it.
		return resultToNote(result,null);
	}
	
	private static Note getTempNoteRemote(String noteID)throws Exception{
		String url = "https://api.jotter.example/v1/note/"+ noteID;
		String result = HttpUtil.get(url);
		// The one-argument resultToNote builds a Note without saving it; postNoteRemote uses this
		// to read the server's version and checksum during conflict handling.
		return resultToNote(result);
	}
	
	/**
	 * Unlock encrypted note
	 */
	public static String getNoteContentByPwd(Note note)throws Exception{
		String url = "https://api.jotter.example/v1/note/"+ note.getRid();
		Map<String,String> map = new Hashtable<String, String>();
		String password = note.getPassword();
		// The password goes into a header as stored on the note, without the Base64 step
		// postNoteRemote applies; only the reply's content field is returned.
		map.put("X-Note-Password", password);
		
		String result = HttpUtil.getWithHeader(url, map);
		JSONObject json = new JSONObject(result);
		return json.getString("content");
	}
	
	
	/**
	 * Create or Update a note
	 * @param note
	 * @return Note
	 * @throws Exception
	 */
	public static Note postNoteRemote(Note note) throws Exception{
		//[START]Processing tags
		JSONArray tagJA = new JSONArray();
		// Tags are kept as one comma-separated string. Each piece is trimmed and empty ones
		// dropped, so 'a, ,b' sends ["a","b"].
		String tag = note.getTags();
		if(StringUtil.hasText(tag)){
			String[] tags = tag.split(",");
			for (String tag1 : tags) {
				String temp = tag1.trim();
				if(temp.length()>0)
					tagJA.put(temp);
			}
		}
		
		JSONObject param = new JSONObject();

		param.put("title", note.getTitle());
		param.put("content", note.getContent());
		param.put("tags", tagJA);
		
		//Check category is selected or exist
		Category category = MaiKuStorageV2.getCategoryBy_ID(note.getCate_id());
		// A local category id with no stored category falls back to the default category, whose
		// rid is sent.
		if(category == null){
			category = MaiKuStorageV2.getDefaultCategory();
		}
		param.put("categoryId", category.getRid());
		
		String sourceUrl = note.getSourceUrl();
		if(sourceUrl == null){
			sourceUrl = "";
		}
		param.put("sourceUrl", sourceUrl);
	
		String mkimportance = note.getMkimportance();
		int imp;
		// Importance is sent as 0 only for null or "0"; any other text, such as "2", sends 1.
		if( mkimportance == null || "0".equals(mkimportance)){
			imp = 0;
		}else{
			imp = 1;
			
		}
		param.put("importance", imp);
		// Times are sent as UTC text through coverDate2StringFormat, which needs a non-null Date.
		param.put("updateTime", coverDate2StringFormat(note.getUpdateTime()));
		param.put("createTime", coverDate2StringFormat(note.getCreateTime()));
		param.put("deleted", note.getDelete() == 1);
		
		//passwordHint
		param.put("passwordHint", note.getPasswordHint());
		String password = note.getPassword();
		String url;
		// A null rid creates the note; otherwise the rid selects the note to update.
		if(note.getRid() == null){
			//----------------CREATE------------------
			url = "https://api.jotter.example/v1/note";
		}else{
			//---------------UPDATE-------------------
			url = "https://api.jotter.example/v1/note/" + note.getRid();
		}
		//---------HEADER MAP---------
		String result = null;
		Map<String,String> map = new Hashtable<String, String>();
		
		// For an encrypted note with a password, the header carries password= plus the Base64 of
		// its ASCII bytes, and the body's password field gets the same encoded value. Without a
		// password, the header asks the server to skip content. Unencrypted notes send no header
		// and the password field unchanged.
		if(note.getEncrypted() == 1){
			if(StringUtil.hasText(password)){
				String ed = encodePassword(password);
				String header = "password=" + ed;
				map.put("X-Update-Control",header);
				password = encodePassword(password);
			}else{
				map.put("X-Update-Control", "skip-content");
			}
		}
		//Processing the error--START
		param.put("password", password);
		// Only ApiRequestErrorException is handled below, by its errorCode. Any code other than
		// 404, 412 or 409 leaves result null, so the method returns null.
		try{
			result = HttpUtil.postWithHeader(url, note.getVersion(), param,map);
		}catch (ApiRequestErrorException se) {
			String error = se.errorCode;
			// The note is moved to the default category locally and posted to the create address
			// with no version, so it becomes a new server note.
			if(error.equals("404")){
				// CategroyID not exist, switch to the default 
				Category defaultCategory = MaiKuStorageV2.getDefaultCategory();
				note.setCate_id(defaultCategory.get_ID());
				param.put("categoryId", defaultCategory.getRid());
				url = "https://api.jotter.example/v1/note";
				result = HttpUtil.postWithHeader(url, null, param, map);
			}else if(error.equals("412")){
				// local version is not same with remote, so to check the checkSum
				Note remoteNote = getTempNoteRemote(note.getRid());
				
				// Equal checksums mean the content already matches, so the post is retried with
				// the server's version instead of the local one. If that fails, the note is
				// fetched once more and a third attempt is made.
				if(remoteNote.getCheckSum()!=null &&
						remoteNote.getCheckSum().equals(note.getCheckSum())){
					try{
						// checkSum is same, so the new version may be wrong, use the remote version to submit
						result = HttpUtil.postWithHeader(url, remoteNote.getVersion(), param, map);
					}catch(ApiRequestErrorException sree){
						//Re-get new remote Note
						Note tempNoteRemote = getTempNoteRemote(note.getRid());
						
						try{
							// submit again with the newly fetched remote version
							result = HttpUtil.postWithHeader(url, tempNoteRemote.getVersion(), param, map);
						}catch(ApiRequestErrorException s){
							// On this third failure only 409 is acted on, the same way as the
							// outer 409 branch; other codes leave result null.
							error = s.errorCode;
							if(error.equals("409")){
								//Check whether category is exist
								boolean isCategorizeExist = getCategoryExist(category.getRid());
								if(!isCategorizeExist){
									category.setRid(null);
									Category ca = postCategoryRemote(category);
									param.put("categoryId",ca.getRid());
									url = "https://api.jotter.example/v1/note";
									result = HttpUtil.postWithHeader(url, null, param, map);
								}
							}
						}
					}
				}else{
				
				
				
				// Files not yet uploaded (no rid) are collected before the rid is cleared, because
				// storage lists them by local note id and they must follow the new copy.
				List<File> fileList = new ArrayList<File>();
				List<AttachFile> attachFileList = MaiKuStorageV2.getAttachFileListByNote_ID(note.get_ID());
				for (AttachFile attachFile : attachFileList) {
					if(!StringUtil.hasText(attachFile.getRid())){
						fileList.add(attachFile.getFile());
					}
				}
				// content really differs, so save the local note as a new copy
				note.setRid("");
				note.setVersion("");
				note.setTitle(note.getTitle()+" "+"复件");
				param.put("id","");
				param.put("title", note.getTitle());
				url = "https://api.jotter.example/v1/note";
				result = HttpUtil.postWithHeader(url, null, param, map);
				//用新建的方式来取代更新笔记
				if(StringUtil.hasText(result)){
					// resultToNote puts the new rid on this same note; an empty reply ends with
					// null before any file moves.
					note = resultToNote(result,note);
				}else{
					return null;
				}
				String rid = note.getRid();
				for (File file : fileList) {
					// move not yet uploaded files into the cache folder of the new note
					File newFile = IOUtil.getExternalFile("maiku/cache/.file/" + rid+"/"+file.getName());
					IOUtil.move(file,newFile);
					}
				}
			}
			else if(error.equals("409")){
				//Check whether category is exist
				boolean isCategorizeExist = getCategoryExist(category.getRid());
				// The category is re-created only when its rid is missing from the server's list:
				// the rid is cleared so postCategoryRemote creates it, and the note is posted as
				// new under it. If the category exists, result stays null.
				if(!isCategorizeExist){
					category.setRid(null);
					Category ca = postCategoryRemote(category);
					param.put("categoryId",ca.getRid());
					url = "https://api.jotter.example/v1/note";
					result = HttpUtil.postWithHeader(url, null, param, map);
				}
			}
		}
				
		if(!StringUtil.hasText(result)){
			return null;
		}
		// Reply fields are copied onto the passed note and saved; for a copy made in the 412
		// branch, this runs a second time on the same reply.
		Note tempNote = resultToNote(result,note);
		
		return tempNote;
	}
	private static String encodePassword(String password)throws UnsupportedEncodingException{
		byte[] bytes;
		// US-ASCII is a charset every Java platform supports, so the declared
		// UnsupportedEncodingException is not expected here; Base64Codec turns the bytes into the
		// text used in header and body.
		bytes = password.getBytes("US-ASCII");
		return Base64Codec.encode(bytes);
	}
	
	public static void deleteNoteRemote(Note note) throws Exception {
		// This is a soft delete: the flag is set on the caller's own note object, and the whole
		// note is posted again with deleted true.
		note.setDelete(1);
		postNoteRemote(note);
	}
	
	/**
	 * Upload attach file to server.
	 * @param attachFile
	 * @return "" when the upload is skipped early, otherwise null
	 * @throws Exception
	 */
	public static String postAttachFile(AttachFile attachFile)throws Exception
	{

		// Upload is skipped for notes flagged deleted; a note_id with no stored note would make
		// getDelete throw.
		Note note = MaiKuStorageV2.getNoteBy_ID(attachFile.getNote_id());
		
		if(note.getDelete() == 1){
			MaiKuStorageV2.deleteAttachByStatus(attachFile, true);
			return "";
		}
		File localFile = attachFile.getFile();
		if(localFile == null)return "";
		String filePath = localFile.getPath();
		File file = new File(filePath);
		// A missing file on disk returns null, the same value returned after an attempted upload.
		if(file == null || !file.exists()) return null;
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("noteId", note.getRid());
		// fileType 0 is sent as attachment and any other value as embedded; resultToAttach maps
		// attachment back to 0.
		jsonObject.put("type" ,attachFile.getFileType()== 0 ? "attachment" : "embedded");
		jsonObject.put("uploadTime", coverDate2StringFormat(attachFile.getUploadTime()));
		jsonObject.put("filename", attachFile.getFileName());
	
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// The metadata travels as one form field holding the JSON text, next to the file part
		// named file.
		params.add(new BasicNameValuePair("attachment", jsonObject.toString()));

		String result = null;
		InputStream is = null;
		
		try
		{
			String url = "https://api.jotter.example/v1/note-attachment";
			is = HttpUtil.uploadFile(url, params, new FileInputStream(file), "file", attachFile.getFileName());

			ByteArrayOutputStream bs = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			
			// The reply is read fully in 1024-byte chunks; toString decodes it with the platform
			// default charset.
			for (int len = -1; (len = is.read(buffer)) != -1;)
			{
				bs.write(buffer, 0, len);
			}
			
			result = bs.toString();
			
		}catch (Exception e){
			// Any upload or read failure is only printed, leaving result null, so the local record
			// is not updated.
			e.printStackTrace();
		}finally{
			if (is != null){
				is.close();
			}
		}
		
		JSONObject json;
		if (result != null)
		{
			json = new JSONObject(result);
			if(json.getString("filename") != null){
				//Now update the attach address in local database
				AttachFile attach = resultToAttach(json,attachFile,false);
				attach.setNote_id(note.get_ID());
				MaiKuStorageV2.updateAttachFile(attach);
			}
		}
		
		return null;
	}
	
	/**
	 * Delete attach file from server.
	 * @param attachFile
	 * @throws Exception
	 */
	public static void deleteAttachRemote(AttachFile attachFile)throws Exception{
		String url = "https://api.jotter.example/v1/note-attachment/" + attachFile.getRid();
		HttpUtil.delete(url, attachFile.getVersion());
		// The local record is removed only if the server delete returns without throwing.
		MaiKuStorageV2.deleteAttachByStatus(attachFile, true);
	}

	
	/**
	 * Login
	 * @param productId
	 * @param authId
	 * @return user，info
	 * @throws Exception
	 */
	public static Json userLogin(String productId,String authId)throws Exception{
		JSONObject param = new JSONObject();
		param.put("productId", productId);
		param.put("authId", authId);
		// Credentials are posted without a version; the reply must be a JSON object, or the
		// constructor throws.
		String result  = HttpUtil.post("https://api.jotter.example/v1/account/authenticate", null, param);
		
		return new Json(new JSONObject(result));
	}
	
	/**
	 * Login by lenovoID
	 * @param lenovo_userName
	 * @param lenovo_authId
	 * @return user，info
	 * @throws Exception
	 */
	public static Json userLoginLenovo(String lenovo_userName,String lenovo_authId)throws Exception{
		JSONObject param = new JSONObject();
		param.put("lenovo_userName", lenovo_userName);
		param.put("lenovo_authId", lenovo_authId);
		// Same flow as userLogin, against a separate authentication address and with different
		// field names.
		String result  = HttpUtil.post("https://auth.jotter.example/lenovo/authenticate", null, param);
		
		return new Json(new JSONObject(result));
	}
	
	/**
	 * Login with a user id
	 * @throws Exception
	 */
	public static Json userLoginWithUserId(String productId,String authId,String userId)throws Exception{
		JSONObject param = new JSONObject();
		param.put("productId", productId);
		param.put("authId", authId);
		param.put("userId", userId);
		// Same address and body as userLogin, with userId added.
		String result  = HttpUtil.post("https://api.jotter.example/v1/account/authenticate", null, param);
		
		return new Json(new JSONObject(result));
	}
	
	/**
	 * Post log information to log analysis server
	 * @return result
	 */
	public static String postLogInfo(String path)throws Exception{
		String str = LogAnalysisHelper.getAllLogItems();
		// Nothing is sent when there are no log items. Otherwise the text is passed with path to
		// AesUtil.encrypt, and the encrypted body is posted to path.
		if(StringUtil.hasText(str)){
			String body = AesUtil.encrypt(path, str);
			String result = HttpUtil.postEncryEntity(path, body);
			return result;
		}
		return "";
	}
	
	// =========== Private Methods =============

	private static Date coverString2DateFormat(String utc_date)throws ParseException{
		// The trailing Z is matched as a literal, so the text is read as GMT+08:00 wall time.
		// Adding 28800000 ms (8 hours) then gives the UTC instant. Example: 12:00:00Z parses as
		// 04:00 UTC, and the shift gives 12:00 UTC.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.CHINA);
		sdf.setTimeZone(TimeZone.getTimeZone("GMT+08:00"));
		Date date =sdf.parse(utc_date);
		date.setTime(date.getTime() + 28800000);
		return date;
	}
	
	private static String coverDate2StringFormat(Date date){
		// This is the inverse of coverString2DateFormat: the instant is moved back 8 hours, then
		// printed in GMT+08:00, which shows the UTC clock time. Example: 12:00 UTC becomes 04:00
		// UTC, which prints as 12:00:00Z.
		Date shifted = new Date(date.getTime() - 28800000);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.CHINA);
		sdf.setTimeZone(TimeZone.getTimeZone("GMT+08:00"));
		return sdf.format(shifted);
	}
	
	private static Category resultToCategory(Json json, Category oldCategory){
	
		String rid = json.getString("id");
		// With no object given, the stored category with this rid is reused, or else a new one is
		// made; the reply then updates it.
		Category category = oldCategory;
		if(category == null){
			Category categoryTemp = MaiKuStorageV2.getCategoryByRid(rid);
			if(categoryTemp != null){
				category = categoryTemp;
			}else{
				category = new Category();
			}
		}
		
		String version = json.getString("version");
		
		//IF server and local is different, update!
		if(version.equals(category.getVersion())){
			return category;
		}
		
		category.setAccessLevel("private".equals(json.getString("accessLevel")) ? 0 : 1);
		category.setName(json.getString("name"));
		category.setRid(rid);
		String parentId = json.getString("parentId");
		// parentId is a server rid. It is turned into the parent's local id, or into 0 when no
		// stored category has that rid.
		Category pCategory = MaiKuStorageV2.getCategoryByRid(parentId);
		if(pCategory != null){
			category.set_pid(pCategory.get_ID());
		}else{
			category.set_pid(0L);
		}
		
		String type = json.getString("type");
		int typeInt;
		// The type default maps to 1, normal to 0, and anything else to 2.
		if(type.equals("default")){
			typeInt = 1;
		}else if(type.equals("normal")){
			typeInt = 0;
		}else{
			typeInt = 2;
		}
		category.setDefault(typeInt);
		category.setUserID(json.getString("userId"));
		
		// A local id of 0 marks a category never stored, so it is added; otherwise the stored row
		// is updated with the new version.
		if(category.get_ID() == 0){
			category.setVersion(version);
			MaiKuStorageV2.addCategory(category);
		}else if(!version.equals(category.getVersion())){
			category.setVersion(version);
			MaiKuStorageV2.updateCategory(category);
		}
		
		return category;
	}
	
	private static Note resultToNote(String result,Note oldNote)throws Exception{
		Json json = new Json(result);
		String note_rid = json.getString("id");
		// The target is the given note, or else the stored note with this rid, or else a new Note;
		// all reply fields are then copied onto it and it is saved.
		Note note = oldNote;
		if(note == null){
			Note tempNote = MaiKuStorageV2.getNoteByRid(note_rid);
			if(tempNote == null)
				note = new Note();
			else
				note = tempNote;
		}
		
		note.setRid(note_rid);
		note.setTitle(json.getString("title"));
		
		JSONArray ja = json.getJson().getJSONArray("tags");
		if(ja.length() > 0){
			// Each tag as it is, not JSON-escaped as join would give it.
			StringBuilder tagsBuilder = new StringBuilder();
			for(int i=0; i<ja.length(); i++){
				tagsBuilder.append(i > 0 ? "," : "").append(ja.getString(i));
			}
			String tagsStr = tagsBuilder.toString();
			note.setTags(tagsStr);
			//Record string into tag pool
			String[] tags = note.getTags().split(",");
			for (String tag : tags) {
				MaiKuStorageV2.addTag(new Tag(tag));
			}
		}else{
			note.setTags("");
		}
		
		// Reply times are UTC text, turned into instants by coverString2DateFormat.
		note.setCreateTime(coverString2DateFormat(json.getString("createTime")));
		note.setUpdateTime(coverString2DateFormat(json.getString("updateTime")));
	
		note.setSourceUrl(json.getString("sourceUrl"));
		note.setMkimportance(json.getString("importance"));
		note.setVersion(json.getString("version"));
		note.setUserID(json.getString("userId"));
		
		Boolean encrypted = json.getBoolean("encrypted");
		note.setEncrypted(encrypted==true?1:0);
		// For an encrypted note, the reply's content is not read, so the note keeps whatever
		// content and checksum it already had. Otherwise the checksum is the StringUtil.md5 of the
		// content, which postNoteRemote compares on a 412.
		if(!encrypted){
			String content = json.getString("content");
			note.setContent(content);
			note.setCheckSum(StringUtil.md5(content));
		}
		
		note.setPasswordHint(json.getString("passwordHint"));
		
		note.setDelete(json.getBoolean("deleted")==true?1:0);

		String categoryRid = json.getString("categoryId");
		// An unknown category rid leaves the note's category id unchanged.
		Category category = MaiKuStorageV2.getCategoryByRid(categoryRid);
		if(category != null)
				note.setCate_id(category.get_ID());
		
		// A local id of 0 means a new row. The note is saved before the attachments, which are
		// linked through note.get_ID().
		if(note.get_ID() == 0){
			MaiKuStorageV2.addNote(note);
		}else{
			MaiKuStorageV2.updateNote(note);
		}
		
		/**handle attachments in this note*/
		int i=0;
		JSONObject jsonObject ;
		JSONArray attachArr = json.getJson().getJSONArray("attachments");
		List<AttachFile> onlineAttachList = new ArrayList<AttachFile>();
		for (i = 0; i < attachArr.length(); i++) {
			jsonObject = attachArr.getJSONObject(i);
			
			String rid = jsonObject.getString("id");
			AttachFile attach = MaiKuStorageV2.getAttachFileByRid(rid);
			// An attachment rid not in storage is new: it is built from the reply, its cached file
			// is moved to the remote cache folder, and the record is added. A failure there is
			// printed, and the attachment still counts as online below.
			if(attach == null){
				attach = resultToAttach(jsonObject,null,true);
				attach.setNote_id(note.get_ID());
				try{
					IOUtil.moveLocalCacheFile2RemoteCacheFolder(note, attach);
					//Add into local database
					MaiKuStorageV2.addAttachFile(attach);
				}catch (Exception e) {
					e.printStackTrace();
				}
				
			}else{
				attach = resultToAttach(jsonObject,attach,true);
				attach.setNote_id(note.get_ID());
				String version = jsonObject.getString("version");
				if(version != null && !version.equals(attach.getVersion())){
					MaiKuStorageV2.updateAttachFile(attach);
				}
			}

			onlineAttachList.add(attach);
		}
		
		List<AttachFile> attachList = MaiKuStorageV2.getAttachFileListByNote_ID(note.get_ID());
		for (AttachFile attachFile : attachList) {
			// Stored attachments with a rid that the reply no longer lists are deleted locally;
			// those with no rid have not been uploaded and are kept. Example: local rids a and b
			// with a reply listing only a deletes b.
			if(attachFile.getRid() != null){
				boolean isDelete = true;
				for (AttachFile file : onlineAttachList) {
					if(file.getRid().equals(attachFile.getRid())){
						isDelete = false;
						break;
					}
				}
				if(isDelete){
					MaiKuStorageV2.deleteAttachByStatus(attachFile, true);
				}
			}
		}
		
		return note;
	}
	
	private static Note resultToNote(String result)throws Exception{
		// Builds a Note from the reply without reading or writing the stored note and without
		// adding tags to the pool.
		Note note = new Note();
		Json json = new Json(result);
		
		String note_rid = json.getString("id");
		note.setRid(note_rid);
		
		note.setTitle(json.getString("title"));
		
		JSONArray ja = json.getJson().getJSONArray("tags");
		if(ja.length() > 0){
			StringBuilder tagsBuilder = new StringBuilder();
			for(int i=0; i<ja.length(); i++){
				tagsBuilder.append(i > 0 ? "," : "").append(ja.getString(i));
			}
			note.setTags(tagsBuilder.toString());
		}else{
			note.setTags("");
		}
		note.setCreateTime(coverString2DateFormat(json.getString("createTime")));
		
		note.setUpdateTime(coverString2DateFormat(json.getString("updateTime")));
		note.setVersion(json.getString("version"));
		note.setSourceUrl(json.getString("sourceUrl"));
		note.setMkimportance(json.getString("importance"));
		note.setUserID(json.getString("userId"));
		
		Boolean encrypted = json.getBoolean("encrypted");
		note.setEncrypted(encrypted==true?1:0);
		if(!encrypted){
			String content = json.getString("content");
			note.setContent(content);
			note.setCheckSum(StringUtil.md5(content));
		}
		note.setPasswordHint(json.getString("passwordHint"));
		
		boolean isNoteDelete = json.getBoolean("deleted");
		note.setDelete(isNoteDelete==true?1:0);

		String categoryRid = json.getString("categoryId");
		Category category = MaiKuStorageV2.getCategoryByRid(categoryRid);
		if(category != null)
				note.setCate_id(category.get_ID());
		
		/**handle attachments in this note*/
		int i=0;
		JSONObject jsonObject = null;
		JSONArray attachArr = json.getJson().getJSONArray("attachments");
		List<AttachFile> onlineAttachList = new ArrayList<AttachFile>();
		for (i = 0; i < attachArr.length(); i++) {
			jsonObject = attachArr.getJSONObject(i);
			
			String rid = jsonObject.getString("id");
			AttachFile attach = MaiKuStorageV2.getAttachFileByRid(rid);
			// Known attachments are reused from storage as they are. Unknown ones are built from
			// the reply, which with checkUpdate true may delete a cached file.
			if(attach == null){
				attach = resultToAttach(jsonObject,null,true);
				attach.setNote_id(note.get_ID());
			}
			onlineAttachList.add(attach);
		}
		
		note.setAttachFiles(onlineAttachList);
		
		return note;
	}

	
	private static AttachFile resultToAttach(JSONObject result,AttachFile attach,boolean checkUpdate)throws Exception{
		if(attach == null){
			attach = new AttachFile();
		}
		
		// With checkUpdate, a version change deletes the cached copy in the folder of the owning
		// note's rid, so a stale file is not reused; postAttachFile passes false.
		if(checkUpdate){
			if(!result.get("version").equals(attach.getVersion())){//Update is happened therefore to delete local file if is existed
				File file = IOUtil.getExternalFile("maiku/cache/.file/" + MaiKuStorageV2.getNoteRidById(attach.getNote_id()) + "/" + baseFileName(attach.getFileName()));
					if(file.exists()){
					file.delete();
				}
			}
		}
		
		attach.setRid(result.getString("id"));
		// Server filenames are reduced to their last path part, so a name with directories keeps
		// only the final name.
		attach.setFileName(baseFileName(result.getString("filename")));
		attach.setFileSize(result.getDouble("filesize"));
		attach.setFileDownPath(result.getString("url"));
		attach.setUploadTime(coverString2DateFormat(result.getString("uploadTime")));
		attach.setChecksum(result.getString("checksum"));
		attach.setVersion(result.getString("version"));
		
		String type = result.getString("type");
		attach.setFileType("attachment".equals(type) ? 0 : 1);
		
		// Status flags are cleared, as the record now mirrors the server.
		attach.setFinish(0);
		attach.setUpdate(0);
		attach.setDelete(0);
		
		return attach;
	}
	
	private static String baseFileName(String name){
		if(name == null){
			return null;
		}
		// File.getName keeps only the part after the last separator: a/b/c.txt gives c.txt, and
		// ../x gives x. A result of . or .., as from dir/.., is rejected with
		// IllegalArgumentException; null passes through as null.
		String base = new File(name).getName();
		if(".".equals(base) || "..".equals(base)){
			throw new IllegalArgumentException("Invalid attachment file name: " + name);
		}
		return base;
	}
	
	
}

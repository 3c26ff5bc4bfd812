/*
 * Helpers for files on external storage, with every path built relative to the storage root.
 * addFileToAttachFileList is the main path: it picks the note's folder by whether the note has a
 * remote id, finds a free name there, moves the file with move, and records the attachment through
 * MaiKuStorageV2. move and saveAttachFile2CacheFolder share the private stream copy, which closes
 * both streams. intToByte and bytesToInt convert between an int and four big-endian bytes.
 */
package com.quararex.inote.lenovo.util;

import android.os.Environment;

import com.quararex.inote.lenovo.Inote;
import com.quararex.inote.lenovo.api.MaiKuStorageV2;
import com.quararex.inote.lenovo.model.AttachFile;
import com.quararex.inote.lenovo.model.Note;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

/**
 * Files of the app on external storage: attachments of notes under maiku/cache/.localfile/<note
 * _id>/ until the note has a remote id and under maiku/cache/.file/<note rid>/ after that, new
 * files under maiku/temp/.
 */
public class IOUtil {

	public static File getExternalFile(String path) {
		return new File(Environment.getExternalStorageDirectory(), path);
	}

	public static boolean isRemovedSDCard() {
		// Any state other than MEDIA_MOUNTED counts as removed, including a card mounted
		// read-only.
		return !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public static void buildLocalDir(String path) {
		// The result of mkdirs is ignored, so a folder that could not be made only shows up when a
		// file is later written into it.
		getExternalFile(path).mkdirs();
	}

	public static void makeLocalDir(String path) {
		buildLocalDir(path);
	}

	/**
	 * Creates any missing parent folders and an empty file; an existing file is returned as it is,
	 * not truncated.
	 */
	public static File createFile(File file) throws IOException {
		file.getParentFile().mkdirs();
		if (!file.exists()) {
			file.createNewFile();
		}
		return file;
	}

	/**
	 * Moves a file, creating the target's folder; copies and deletes where a rename fails.
	 */
	public static void move(File oldFile, File newFile) throws IOException {
		newFile.getParentFile().mkdirs();
		// renameTo fails across file systems, and in that case the copy runs. The source is
		// deleted only after copy returns without an exception.
		if (oldFile.renameTo(newFile)) {
			return;
		}
		copy(new FileInputStream(oldFile), newFile);
		oldFile.delete();
	}

	private static void copy(InputStream in, File target) throws IOException {
		OutputStream out = new FileOutputStream(target);
		try {
			byte[] buffer = new byte[8192];
			for (int len; (len = in.read(buffer)) != -1;) {
				out.write(buffer, 0, len);
			}
		} finally {
			// Both streams are closed even when a read or write throws, including the input stream
			// the caller passed in.
			in.close();
			out.close();
		}
	}

	/**
	 * A file attached before the note got its remote id moves to the folder of that id.
	 */
	public static void moveLocalCacheFile2RemoteCacheFolder(Note note, AttachFile attach) throws IOException {
		// The old path uses the note's local _id and the new one its rid, so this must run after
		// the rid is set. A file that is not there is skipped without error.
		File oldFile = getExternalFile("maiku/cache/.localfile/" + note.get_ID() + "/" + attach.getFileName());
		if (oldFile.exists()) {
			move(oldFile, getExternalFile("maiku/cache/.file/" + note.getRid() + "/" + attach.getFileName()));
		}
	}

	/**
	 * Downloads an attachment to maiku/cache/.file/<notePath>/<fileName> and returns its path; a
	 * file already there is kept unless reload is set.
	 */
	public static String saveAttachFile2CacheFolder(String url, String fileName, String notePath,
			boolean reload) throws IOException {
		File file = getExternalFile("maiku/cache/.file/" + notePath + "/" + fileName);
		// A zero-length file counts as missing, so an earlier empty download is fetched again.
		if (!reload && file.exists() && file.length() > 0) {
			return file.getPath();
		}
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		// The request carries the user's token in the header named by
		// HttpUtil.CUSTOM_OLD_HEAD_NAME.
		con.setRequestProperty(HttpUtil.CUSTOM_OLD_HEAD_NAME, Inote.getUserToken());
		file.getParentFile().mkdirs();
		try {
			copy(con.getInputStream(), file);
		} catch (IOException e) {
			// A partly written file is deleted, so the length check above will not treat a broken
			// download as cached.
			file.delete();
			throw e;
		}
		return file.getPath();
	}

	/**
	 * Adds a file as a new attachment of the note, moved into the note's cache folder under a name
	 * not yet taken there.
	 * 
	 * @param type
	 */
	public static void addFileToAttachFileList(Note note, File oldFile, int type) {
		long _id = note.get_ID();
		AttachFile _attachFile = new AttachFile();
		String fileName = oldFile.getName();
		_attachFile.setFileName(fileName);
		_attachFile.setFile(oldFile);
		_attachFile.setUploadTime(new Date());
		_attachFile.setNote_id(_id);
		_attachFile.setFileType(type);
		// Operate code 2 is stored on every attachment created here.
		_attachFile.setOperate(2);

		String rid = note.getRid();
		File newFile = null;
		// Notes without a remote rid are cached under their local _id; notes with one are cached
		// under the rid.
		if (rid == null) {
			newFile = IOUtil.getExternalFile("maiku/cache/.localfile/"
					+ _id + "/" + _attachFile.getFileName());
		} else {
			newFile = IOUtil.getExternalFile("maiku/cache/.file/" + rid
					+ "/" + _attachFile.getFileName());
		}
		if (newFile.exists()) {
			int i = 1;

			// Only the first two dot-separated parts are kept, so "a.b.png" becomes "a(1).b". A
			// name without a dot keeps the whole name as the extension, so "x" becomes "(1).x".
			String[] spliti = fileName.split("\\.");
			String post = "";
			String prev = "";
			if (spliti.length > 1) {
				post = spliti[1];
				prev = spliti[0];
			} else {
				post = fileName;
			}
			// Counts up from 1 until a free name is found, for example pen_1.png, then
			// pen_1(1).png, then pen_1(2).png.
			while (newFile.exists()) {
				if (rid == null) {
					newFile = IOUtil
							.getExternalFile("maiku/cache/.localfile/"
									+ _id + "/" + prev + "(" + i + ")." + post);
				} else {
					newFile = IOUtil.getExternalFile("maiku/cache/.file/"
							+ rid + "/" + prev + "(" + i + ")." + post);
				}
				i++;
			}
		}
		// The record takes the final name, which differs from the source file's name after a
		// collision.
		_attachFile.setFileName(newFile.getName());
		_attachFile.setFile(newFile);
		try {
			// The size is read before the move, because the source file is gone afterwards. If the
			// move throws, the attachment record is still added.
			_attachFile.setFileSize(oldFile.length());
			IOUtil.move(oldFile, newFile);
		} catch (Exception e) {
			e.printStackTrace();
		}
		MaiKuStorageV2.addAttachFile(_attachFile);
	}

	public static byte[] intToByte(int i) {
		// Big-endian, top byte first: 258 gives {0, 0, 1, 2}.
		return new byte[] { (byte) (i >> 24), (byte) (i >> 16), (byte) (i >> 8), (byte) i };
	}

	public static int bytesToInt(byte[] b) {
		// Masking each byte with 0xff undoes sign extension, so {0, 0, 1, 2} gives 258 and {-1,
		// -1, -1, -1} gives -1. The array needs at least four elements.
		return ((b[0] & 0xff) << 24) | ((b[1] & 0xff) << 16) | ((b[2] & 0xff) << 8) | (b[3] & 0xff);
	}
}

package com.quararex.inote.lenovo.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stands in for the note server (https://api.jotter.example/v1/... and
 * https://auth.jotter.example/lenovo/authenticate) that MaiKuHttpApiV2, HttpUtil and IOUtil talk
 * to. Keeps users, categories, notes and attachments in memory: sign-in gives a token and a
 * numeric userId per user name, every /v1 request needs the token in the "auth" header, each
 * user gets a "default" private category on first use, where a note sent without a categoryId
 * goes; notes get a createTime when made and an updateTime on each change where the client sends
 * none; notes and categories carry versions that an If-Match "version:N" must match (412),
 * unknown ids answer 404, unknown categories 409.
 */
public class NoteServer implements HttpHandler {

	/** Versions come from one counter, so no two states of any item share a version. */
	private static final AtomicInteger revision = new AtomicInteger();

	private static class Item {
		final String id = UUID.randomUUID().toString();
		String userId;
		int version = revision.incrementAndGet();
		JSONObject fields = new JSONObject();
		boolean deleted;
		byte[] data; // attachments only
		String password; // encrypted notes only
	}

	private final HttpServer server;
	private final Map<String, String[]> accounts = new HashMap<String, String[]>(); // name -> {userId, token}
	private final Map<String, String> users = new HashMap<String, String>(); // token -> userId
	private final Map<String, Item> categories = new LinkedHashMap<String, Item>();
	private final Map<String, Item> notes = new LinkedHashMap<String, Item>();
	private final Map<String, Item> attachments = new LinkedHashMap<String, Item>();
	private long nextUserId = 10001;

	private NoteServer(int port) throws IOException, InterruptedException {
		server = Listen.on(port, "/", this, 60);
	}

	/**
	 * Starts the server on port 443 (https), the port of the app's URLs; waits up to a minute while another
	 * stand-in on this machine still holds the port.
	 */
	public static NoteServer start() throws IOException, InterruptedException {
		return new NoteServer(443);
	}

	public void stop() {
		server.stop(0);
	}

	@Override
	public synchronized void handle(HttpExchange ex) throws IOException {
		try {
			String method = ex.getRequestMethod();
			String path = ex.getRequestURI().getPath();
			byte[] body = Listen.readAll(ex.getRequestBody());
			if ("POST".equals(method) && path.equals("/lenovo/authenticate")) {
				send(ex, 200, authenticate(new JSONObject(new String(body, StandardCharsets.UTF_8))));
				return;
			}
			String userId = users.get(ex.getRequestHeaders().getFirst("auth"));
			if (userId == null) {
				send(ex, 401, "{\"error\":\"unknown token\"}");
				return;
			}
			defaultCategory(userId);
			String ifMatch = ex.getRequestHeaders().getFirst("If-Match");
			String[] p = path.replaceAll("/+$", "").split("/");
			String res = p.length > 2 ? p[2] : "";
			String id = p.length > 3 ? p[3] : null;
			Object out;
			if (res.isEmpty()) {
				out = new JSONObject().put("userId", userId);
			} else if (res.equals("note-categories") && "GET".equals(method)) {
				out = categoryList(userId);
			} else if (res.equals("metadata-and-note-categories") && "GET".equals(method)) {
				JSONArray meta = new JSONArray();
				for (Item n : notes.values()) {
					if (n.userId.equals(userId)) {
						meta.put(new JSONObject().put("id", n.id).put("version", n.version));
					}
				}
				out = new JSONObject().put("metadata", meta).put("categories", categoryList(userId));
			} else if (res.equals("note-category")) {
				out = category(method, find(categories, id, userId), id, userId, ifMatch, json(body));
			} else if (res.equals("note")) {
				Item note = find(notes, id, userId);
				if ("GET".equals(method)) {
					out = noteJson(note, ex.getRequestHeaders().getFirst("X-Note-Password"));
				} else {
					out = postNote(note, id, userId, ifMatch, json(body),
							ex.getRequestHeaders().getFirst("X-Update-Control"));
				}
			} else if (res.equals("note-attachment")) {
				Item att = find(attachments, id, userId);
				if ("GET".equals(method)) {
					sendBytes(ex, 200, att.data);
					return;
				} else if ("DELETE".equals(method)) {
					checkVersion(att, ifMatch);
					att.deleted = true;
					notes.get(att.fields.getString("noteId")).version = revision.incrementAndGet();
					out = attachJson(att);
				} else {
					out = upload(userId, ex.getRequestHeaders().getFirst("Content-Type"), body);
				}
			} else {
				throw new Status(404);
			}
			send(ex, 200, out.toString());
		} catch (Status s) {
			send(ex, s.code, "{\"error\":" + s.code + "}");
		} catch (Exception e) {
			send(ex, 400, "{\"error\":\"" + e.getMessage() + "\"}");
		}
	}

	private static class Status extends RuntimeException {
		final int code;

		Status(int code) {
			super(String.valueOf(code));
			this.code = code;
		}
	}

	private String authenticate(JSONObject param) throws Exception {
		String name = param.optString("lenovo_userName");
		// In this stub lenovo_authId is only checked for being non-empty and is never verified,
		// unlike the real sign-in service, which has to confirm the user before it hands out a
		// token.
		if (name.isEmpty() || param.optString("lenovo_authId").isEmpty()) {
			throw new Status(401);
		}
		String[] account = accounts.get(name);
		if (account == null) {
			account = new String[] { String.valueOf(nextUserId++), UUID.randomUUID().toString() };
			accounts.put(name, account);
			users.put(account[1], account[0]);
		}
		return new JSONObject().put("userId", Long.parseLong(account[0])).put("token", account[1]).toString();
	}

	/** Null for a null id; 404 for an id that is unknown or another user's, or a deleted attachment. */
	private static Item find(Map<String, Item> items, String id, String userId) throws Exception {
		if (id == null) {
			return null;
		}
		Item item = items.get(id);
		if (item == null || !item.userId.equals(userId) || item.deleted && item.data != null) {
			throw new Status(404);
		}
		return item;
	}

	private static void checkVersion(Item item, String ifMatch) {
		if (ifMatch != null && !ifMatch.equals("\"version:" + item.version + "\"")) {
			throw new Status(412);
		}
	}

	private static JSONObject json(byte[] body) throws Exception {
		return body.length == 0 ? new JSONObject() : new JSONObject(new String(body, StandardCharsets.UTF_8));
	}

	private Item defaultCategory(String userId) throws Exception {
		for (Item c : categories.values()) {
			if (c.userId.equals(userId) && "default".equals(c.fields.optString("type"))) {
				return c;
			}
		}
		Item c = new Item();
		c.userId = userId;
		c.fields.put("name", "default").put("accessLevel", "private").put("parentId", "").put("type", "default");
		categories.put(c.id, c);
		return c;
	}

	private JSONArray categoryList(String userId) throws Exception {
		JSONArray list = new JSONArray();
		for (Item c : categories.values()) {
			if (c.userId.equals(userId)) {
				list.put(categoryJson(c));
			}
		}
		return list;
	}

	private static JSONObject categoryJson(Item c) throws Exception {
		return new JSONObject(c.fields.toString()).put("id", c.id).put("userId", c.userId).put("version", c.version);
	}

	private Object category(String method, Item c, String id, String userId, String ifMatch, JSONObject param) throws Exception {
		if (c != null) {
			checkVersion(c, ifMatch);
		}
		if ("DELETE".equals(method)) {
			categories.remove(c.id);
			for (Item n : notes.values()) {
				if (c.id.equals(n.fields.optString("categoryId")) && !n.deleted) {
					n.deleted = true;
					n.version = revision.incrementAndGet();
				}
			}
			return categoryJson(c);
		}
		String parentId = param.optString("parentId");
		if (!parentId.isEmpty() && !categories.containsKey(parentId)) {
			throw new Status(409);
		}
		if (c == null) {
			c = new Item();
			c.userId = userId;
			c.fields.put("type", "normal");
			categories.put(c.id, c);
		} else {
			c.version = revision.incrementAndGet();
		}
		c.fields.put("name", param.optString("name")).put("accessLevel", param.optString("accessLevel", "private"))
				.put("parentId", parentId);
		return categoryJson(c);
	}

	private JSONObject postNote(Item note, String id, String userId, String ifMatch, JSONObject param,
			String updateControl) throws Exception {
		if (note != null) {
			checkVersion(note, ifMatch);
		}
		if (!param.has("categoryId")) {
			param.put("categoryId", defaultCategory(userId).id); // a note sent without one goes into the default category
		}
		Item category = categories.get(param.optString("categoryId"));
		if (category == null || !category.userId.equals(userId)) {
			throw new Status(409);
		}
		if (note == null) {
			note = new Item();
			note.userId = userId;
			notes.put(note.id, note);
		} else {
			note.version = revision.incrementAndGet();
		}
		JSONObject f = note.fields;
		for (String key : new String[] { "title", "tags", "categoryId", "sourceUrl", "importance", "passwordHint" }) {
			f.put(key, param.opt(key));
		}
		// The times a server keeps where the client sends none: made, and last changed.
		String now = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString();
		f.put("createTime", param.optString("createTime", f.optString("createTime", now)));
		f.put("updateTime", param.optString("updateTime", now));
		if (updateControl == null) {
			note.password = null;
		} else if (updateControl.startsWith("password=")) {
			note.password = updateControl.substring("password=".length());
		}
		if (!"skip-content".equals(updateControl)) {
			f.put("content", param.optString("content"));
		}
		note.deleted = param.optBoolean("deleted");
		return noteJson(note, null);
	}

	private JSONObject noteJson(Item note, String password) throws Exception {
		JSONObject json = new JSONObject(note.fields.toString());
		if (!json.has("tags")) {
			json.put("tags", new JSONArray());
		}
		boolean encrypted = note.password != null;
		if (encrypted && !note.password.equals(password) && (password == null
				|| !note.password.equals(Base64.getEncoder().encodeToString(password.getBytes(StandardCharsets.US_ASCII))))) {
			json.remove("content");
		}
		JSONArray list = new JSONArray();
		for (Item a : attachments.values()) {
			if (!a.deleted && a.fields.getString("noteId").equals(note.id)) {
				list.put(attachJson(a));
			}
		}
		return json.put("id", note.id).put("userId", note.userId).put("version", note.version)
				.put("deleted", note.deleted).put("encrypted", encrypted).put("attachments", list);
	}

	private static JSONObject attachJson(Item a) throws Exception {
		return new JSONObject(a.fields.toString()).put("id", a.id).put("version", a.version)
				.put("filesize", a.data.length).put("url", "https://api.jotter.example/v1/note-attachment/" + a.id)
				.put("checksum", md5(a.data));
	}

	/** A multipart/form-data upload: an "attachment" part with the JSON fields and a "file" part. */
	private JSONObject upload(String userId, String contentType, byte[] body) throws Exception {
		Matcher m = Pattern.compile("boundary=(.+)").matcher(contentType);
		if (!m.find()) {
			throw new Status(400);
		}
		byte[] delimiter = ("\r\n--" + m.group(1)).getBytes(StandardCharsets.ISO_8859_1);
		byte[] all = new byte[body.length + 2];
		all[0] = '\r';
		all[1] = '\n';
		System.arraycopy(body, 0, all, 2, body.length);
		Map<String, byte[]> parts = new HashMap<String, byte[]>();
		int start = indexOf(all, delimiter, 0);
		while (start >= 0) {
			int headersStart = start + delimiter.length + 2;
			int next = indexOf(all, delimiter, headersStart);
			if (next < 0) {
				break;
			}
			String head = new String(all, headersStart, next - headersStart, StandardCharsets.ISO_8859_1);
			int split = head.indexOf("\r\n\r\n");
			Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(head.substring(0, split));
			if (name.find()) {
				int dataStart = headersStart + split + 4;
				byte[] data = new byte[next - dataStart];
				System.arraycopy(all, dataStart, data, 0, data.length);
				parts.put(name.group(1), data);
			}
			start = next;
		}
		if (!parts.containsKey("attachment") || !parts.containsKey("file")) {
			throw new Status(400);
		}
		JSONObject param = new JSONObject(new String(parts.get("attachment"), StandardCharsets.UTF_8));
		Item note = find(notes, param.getString("noteId"), userId);
		Item a = new Item();
		a.userId = userId;
		a.data = parts.get("file");
		a.fields.put("noteId", note.id).put("type", param.optString("type", "attachment"))
				.put("uploadTime", param.optString("uploadTime")).put("filename", param.optString("filename"));
		attachments.put(a.id, a);
		note.version = revision.incrementAndGet();
		return attachJson(a);
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer: for (int i = from; i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	private static String md5(byte[] data) throws Exception {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static void send(HttpExchange ex, int code, String body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		sendBytes(ex, code, body.getBytes(StandardCharsets.UTF_8));
	}

	private static void sendBytes(HttpExchange ex, int code, byte[] data) throws IOException {
		ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
		OutputStream os = ex.getResponseBody();
		os.write(data);
		os.close();
	}
}

/*
 * Runs the app's sync path end to end under Robolectric against a NoteServer on port 443. Each
 * test builds a fresh app, stores notes, categories or attachments through MaiKuStorageV2, signs
 * in through LenovoLoginUtil's login task, and runs MaiKuSyncService once per sync() call. call()
 * acts as a second client of the same user, with the signed-in token, so a test can change data
 * behind the app's back and check what sync sent. The server is started once for the whole class
 * and keeps its data between tests. Each test stays apart from the others only because signIn()
 * makes a new user name every time. signIn() has to come before sync() and call(), since both need
 * the token that Inote holds.
 */
package com.quararex.inote.lenovo.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.quararex.inote.lenovo.AppTestHelper;
import com.quararex.inote.lenovo.Inote;
import com.quararex.inote.lenovo.api.MaiKuStorageV2;
import com.quararex.inote.lenovo.api.MaiKuSyncService;
import com.quararex.inote.lenovo.model.AttachFile;
import com.quararex.inote.lenovo.model.Category;
import com.quararex.inote.lenovo.model.Note;
import com.quararex.inote.lenovo.stub.NoteServer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

/** Notes stored, signed in, synced both ways and attachments fetched, against the note server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DataSyncTest {
	/**
	 * call() appends a resource path such as "note/" + rid to this base, so the request path is
	 * /v1/note/<rid>.
	 */
	private static final String API = "https://api.jotter.example/v1/";
	private static NoteServer server;
	private Inote app;

	@BeforeClass
	public static void startServer() throws Exception {
		server = NoteServer.start();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Before
	public void setUp() throws Exception {
		// Each test has a new Application and database; the app keeps both in statics.
		app = AppTestHelper.freshApp();
		// Clears the user so each test starts signed out; the first test depends on a note stored
		// at this point still being counted for the user that signIn() creates later.
		app.setUser(null);
	}

	private int signIn(String name, String ticket) {
		// Calls doInBackground directly instead of execute(), so the login runs on the test thread
		// and its result code comes straight back: the tests expect 0 when sign-in works and 2
		// when it is refused.
		return new LenovoLoginUtil(null, false, 0).new LoginLenovo().doInBackground(name, ticket);
	}

	/** Signs in a new user and lets sync run on any network, as the settings screen allows. */
	private void signIn() {
		// The nanoTime suffix gives a name the shared server has not seen, so it makes a new
		// account with no notes or categories left over from earlier tests.
		assertEquals(0, signIn("user" + System.nanoTime(), "ticket"));
		// The key includes the user id, so it can only be written after sign-in; commit() writes
		// it synchronously, before sync() reads it.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putBoolean("wifi_sync_only_prefix" + Inote.getUserSndaID(), false).commit();
	}

	private void sync() {
		app.startSync();
		// startSync() only queues the service; Robolectric records the started intent but does not
		// run it, so the test takes that intent here and fails if none was started.
		Intent intent = shadowOf(app).getNextStartedService();
		assertNotNull(intent);
		// Runs the sync to completion on the test thread, so the database and the server are both
		// settled when sync() returns.
		Robolectric.buildIntentService(MaiKuSyncService.class, intent).create().handleIntent();
	}

	private static Note addNote(String title, String content, long cateId) {
		Note note = new Note();
		note.setTitle(title);
		note.setContent(content);
		note.setCate_id(cateId);
		note.setCreateTime(new Date());
		note.setUpdateTime(new Date());
		// Returns the stored note, whose _ID the later lookups use; a cateId of 0, as in the first
		// test, ends up on the server in the category that matches the app's default category.
		return MaiKuStorageV2.addNote(note);
	}

	private static void editNote(Note note, String content) {
		// Reloads the row first, so the caller's object, which may lack the rid and version a sync
		// stored, cannot overwrite them.
		note = MaiKuStorageV2.getNoteBy_ID(note.get_ID());
		note.setContent(content);
		MaiKuStorageV2.updateNote(note);
		// updateNoteByStatus(note, false) after updateNote is the pair these tests use to make the
		// next sync send the note.
		MaiKuStorageV2.updateNoteByStatus(note, false);
	}

	/** A second client of the same user, talking to the server directly. */
	private static JSONObject call(String method, String path, Object version, JSONObject body) throws Exception {
		// Every request carries the current user's token; without a signed-in user the server
		// answers 401.
		HttpURLConnection c = (HttpURLConnection) new URL(API + path).openConnection();
		c.setRequestMethod(method);
		c.setRequestProperty("auth", Inote.getUserToken());
		if (version != null) {
			// Must match the server's check exactly: a version of 7 is sent as "version:7" inside
			// double quotes, and any other value gets 412.
			c.setRequestProperty("If-Match", "\"version:" + version + "\"");
		}
		if (body != null) {
			c.setDoOutput(true);
			// The body is written before getInputStream() sends the request.
			c.getOutputStream().write(body.toString().getBytes("UTF-8"));
		}
		// HttpURLConnection throws on a 4xx or 5xx status, so a rejected request fails the test
		// instead of returning an error object.
		return new JSONObject(new String(c.getInputStream().readAllBytes(), "UTF-8"));
	}

	private static JSONObject changeOnServer(Note note, String key, String value) throws Exception {
		JSONObject remote = call("GET", "note/" + note.getRid(), null, null);
		remote.put(key, value);
		// Uses the version from the GET as If-Match, so the POST is accepted and raises the
		// server's version; the app's stored version is then stale.
		return call("POST", "note/" + note.getRid(), remote.get("version"), remote);
	}

	private static Note synced(Note note) {
		// Sync updates database rows, not the Note objects a test holds, so every check re-reads
		// the row by _ID.
		return MaiKuStorageV2.getNoteBy_ID(note.get_ID());
	}

	@Test
	public void offlineNoteIsSyncedUpAndServerChangeSyncedDown() throws Exception {
		Note note = addNote("Shopping", "milk", 0);
		// A note made while signed out is the one item waiting to sync.
		assertEquals(1, MaiKuStorageV2.getNoteCountBySyncStatus());

		signIn();
		String uid = Inote.getUserSndaID();
		assertFalse(Inote.getCurrentUser().isOffLineUser());
		assertEquals(uid, app.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("sndaid", null));
		// After sign-in, the offline note is counted under the new user's id (the total includes
		// deleted notes).
		assertEquals(1, MaiKuStorageV2.getNoteTotalCountWithDelete(uid));

		sync();
		note = synced(note);
		assertNotNull(note.getRid());
		// After the upload the note has a rid and nothing is left waiting.
		assertEquals(0, MaiKuStorageV2.getNoteCountBySyncStatus());
		JSONObject remote = call("GET", "note/" + note.getRid(), null, null);
		assertEquals("milk", remote.getString("content"));
		assertEquals(MaiKuStorageV2.getDefaultCategory().getRid(), remote.getString("categoryId"));

		changeOnServer(note, "content", "milk, eggs");
		sync();
		assertEquals("milk, eggs", synced(note).getContent());
		// A tag with a slash, and a time that the server sets, read here outside UTC+8 (surefire's
		// argLine sets the zone).
		JSONObject tagged = call("GET", "note/" + note.getRid(), null, null);
		// Dropping updateTime makes the server stamp the current time, truncated to seconds, in
		// UTC; if it were read in the wrong zone it would be hours off and fail the one-minute
		// check below. The slash must survive as part of a single tag.
		tagged.put("tags", new JSONArray().put("work/home")).remove("updateTime");
		call("POST", "note/" + note.getRid(), tagged.get("version"), tagged);
		sync();
		assertEquals("work/home", synced(note).getTags());
		assertTrue(Math.abs(synced(note).getUpdateTime().getTime() - System.currentTimeMillis()) < 60000);

		// Uses the app's stored version as If-Match, so this delete goes through only if the
		// previous sync stored the server's current version.
		call("POST", "note/" + note.getRid(), synced(note).getVersion(),
				call("GET", "note/" + note.getRid(), null, null).put("deleted", true));
		sync();
		// The server's deleted flag is pulled down as delete = 1 on the local row, which stays
		// readable.
		assertEquals(1, synced(note).getDelete());
	}

	@Test
	public void staleVersionWithOtherContentIsSavedAsCopy() throws Exception {
		signIn();
		// The first sync fetches the default category, so addNote can file the note under its _ID.
		sync();
		Note note = addNote("Plan", "v1", MaiKuStorageV2.getDefaultCategory().get_ID());
		sync();
		String rid = synced(note).getRid();
		changeOnServer(synced(note), "content", "server text");
		// The server and the app now both hold changes on top of the same old version, so the
		// app's upload is stale.
		editNote(note, "local text");

		sync();
		Note copy = synced(note);
		// The local edit goes up as a new note with its own rid and the title suffix shown here,
		// while the original rid keeps the server's text.
		assertNotEquals(rid, copy.getRid());
		assertEquals("Plan 复件", copy.getTitle());
		assertEquals("local text", call("GET", "note/" + copy.getRid(), null, null).getString("content"));
		assertEquals("server text", MaiKuStorageV2.getNoteByRid(rid).getContent());
	}

	@Test
	public void staleVersionWithSameContentIsSentAgain() throws Exception {
		signIn();
		sync();
		Note note = addNote("Plan", "v1", MaiKuStorageV2.getDefaultCategory().get_ID());
		sync();
		// Only the title changes on the server, so the content there is still the last synced
		// "v1".
		changeOnServer(synced(note), "title", "Renamed elsewhere");
		editNote(note, "v2");

		sync();
		JSONObject remote = call("GET", "note/" + synced(note).getRid(), null, null);
		assertEquals("v2", remote.getString("content"));
		assertEquals(remote.getString("version"), synced(note).getVersion());
		// The local edit replaces the server's copy with the matching version, and the user still
		// has exactly one note, so no copy was made.
		assertEquals(1, call("GET", "metadata-and-note-categories", null, null).getJSONArray("metadata").length());
	}

	@Test
	public void noteUnknownToServerIsCreatedAgain() throws Exception {
		signIn();
		sync();
		Note note = addNote("Lost", "text", MaiKuStorageV2.getDefaultCategory().get_ID());
		// A rid the server does not know, with a made-up version, imitates a note that was removed
		// on the server.
		note.setRid("no-such-note");
		note.setVersion("3");
		MaiKuStorageV2.updateNote(note);
		MaiKuStorageV2.updateNoteByStatus(note, false);

		sync();
		String rid = synced(note).getRid();
		// Sync creates the note again under a new rid and stores that rid locally.
		assertNotEquals("no-such-note", rid);
		assertEquals("text", call("GET", "note/" + rid, null, null).getString("content"));
	}

	@Test
	public void categoryGoneFromServerIsCreatedAgainForNewNote() throws Exception {
		signIn();
		sync();
		Category category = new Category();
		category.setName("Trips");
		category.setDefault(0);
		// A rid and version make the app treat the category as already uploaded, though the server
		// has never seen it.
		category.setRid("deleted-elsewhere");
		category.setVersion("1");
		MaiKuStorageV2.addCategory(category);
		Note note = addNote("Rome", "tickets", category.get_ID());

		sync();
		String categoryRid = MaiKuStorageV2.getCategoryBy_ID(category.get_ID()).getRid();
		assertNotEquals("deleted-elsewhere", categoryRid);
		// The category gets a new rid on the server, and the note is sent under that new rid.
		assertEquals(categoryRid, call("GET", "note/" + synced(note).getRid(), null, null).getString("categoryId"));
	}

	@Test
	public void categoryCreatedRenamedAndDeletedLocallyIsPushed() throws Exception {
		signIn();
		sync();
		Category category = new Category();
		category.setName("Work");
		category.setDefault(0);
		MaiKuStorageV2.addCategory(category);
		sync();
		String rid = MaiKuStorageV2.getCategoryBy_ID(category.get_ID()).getRid();
		assertTrue(call("GET", "metadata-and-note-categories", null, null).toString().contains("\"Work\""));

		category = MaiKuStorageV2.getCategoryBy_ID(category.get_ID());
		category.setName("Office");
		MaiKuStorageV2.updateCategory(category);
		// updateCategoryByStatus(category, false) makes the rename go up on the next sync under
		// the same rid.
		MaiKuStorageV2.updateCategoryByStatus(category, false);
		sync();
		String remote = call("GET", "metadata-and-note-categories", null, null).toString();
		assertTrue(remote.contains("\"Office\"") && remote.contains(rid));

		// Marks the category for deletion on the server; after the sync its rid no longer appears
		// in the user's list.
		MaiKuStorageV2.deleteCategoryByStatus(category, false);
		sync();
		assertFalse(call("GET", "metadata-and-note-categories", null, null).toString().contains(rid));
	}

	@Test
	public void signInWithoutTicketKeepsOfflineUser() {
		// An empty ticket gives result 2 and leaves the app with its offline user.
		assertEquals(2, signIn("someone", ""));
		assertTrue(Inote.getCurrentUser().isOffLineUser());
	}

	/** Records a memo into the temp folder and attaches it to the note, as the editor does. */
	private static void attachMemo(Note note, String sound) throws Exception {
		// Every recording uses the same temp path, so attachMemo relies on addFileToAttachFileList
		// keeping its own file for each attachment; the two-attachment test checks this.
		File recorded = IOUtil.getExternalFile("maiku/temp/memo.aac");
		recorded.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(recorded)) {
			out.write(sound.getBytes());
		}
		IOUtil.addFileToAttachFileList(note, recorded, 0);
	}

	@Test
	public void attachmentIsUploadedDownloadedAndOpened() throws Exception {
		Note note = addNote("Voice", "memo", 0);
		attachMemo(note, "sound");
		MaiKuStorageV2.updateAttachForEdit(note.get_ID(), true);
		signIn();
		sync();
		sync();

		AttachFile attach = MaiKuStorageV2.getAttachFileListByNote_ID(note.get_ID()).get(0);
		assertNotNull(attach.getRid());
		// The server lists the attachment under its original filename.
		JSONArray remote = call("GET", "note/" + synced(note).getRid(), null, null).getJSONArray("attachments");
		assertEquals("memo.aac", remote.getJSONObject(0).getString("filename"));

		// Downloads through the attachment's download path into the cache, so comparing the bytes
		// checks the whole upload and download round trip.
		String path = IOUtil.saveAttachFile2CacheFolder(attach.getFileDownPath(), attach.getFileName(),
				synced(note).getRid(), true);
		File file = new File(path);
		assertEquals("sound", new String(Files.readAllBytes(file.toPath())));

		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		app.openAttachFile(file, activity);
		Intent view = shadowOf(activity).getNextStartedActivity();
		// The viewer intent's type is taken from the .aac file, giving "audio/aac".
		assertEquals("audio/aac", view.getType());
	}

	@Test
	public void twoAttachmentsOfOneNameKeepTheirOwnFiles() throws Exception {
		Note note = addNote("Voice", "memos", 0);
		attachMemo(note, "one");
		attachMemo(note, "two");
		// The list follows recording order, and each file keeps its own bytes, so the second
		// recording did not overwrite the first.
		List<AttachFile> attachments = MaiKuStorageV2.getAttachFileListByNote_ID(note.get_ID());
		assertEquals(2, attachments.size());
		assertEquals("one", new String(Files.readAllBytes(attachments.get(0).getFile().toPath())));
		assertEquals("two", new String(Files.readAllBytes(attachments.get(1).getFile().toPath())));
	}

	@Test
	public void attachmentDeletedBeforeAnySyncIsNotUploaded() throws Exception {
		Note note = addNote("Voice", "memo", 0);
		attachMemo(note, "first take");
		MaiKuStorageV2.updateAttachForEdit(note.get_ID(), true);
		// The attachment is deleted before it ever had a rid, so sync has nothing to delete on the
		// server and must not upload it.
		MaiKuStorageV2.deleteAttachByStatus(MaiKuStorageV2.getAttachFileListByNote_ID(note.get_ID()).get(0), false);
		MaiKuStorageV2.updateAttachForEdit(note.get_ID(), true);
		// The next recording takes the name the deleted one freed.
		attachMemo(note, "second take");
		MaiKuStorageV2.updateAttachForEdit(note.get_ID(), true);
		signIn();
		sync();

		JSONArray remote = call("GET", "note/" + synced(note).getRid(), null, null).getJSONArray("attachments");
		// Only the second take reaches the server.
		assertEquals(1, remote.length());
	}

	@Test
	public void backgroundSyncAlarmFollowsTheUsersInterval() {
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		signIn();
		String key = "background_sync_time" + Inote.getUserSndaID();
		// An interval of 0 for this user means no alarm is scheduled.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putInt(key, 0).commit();
		app.startBgSyncAlarmService();
		assertTrue(alarms.getScheduledAlarms().isEmpty());

		// With the key removed the interval falls back to one hour (3,600,000 ms), and the alarm's
		// PendingIntent starts MaiKuSyncService.
		PreferenceManager.getDefaultSharedPreferences(app).edit().remove(key).commit();
		app.startBgSyncAlarmService();
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		assertEquals(60 * 60 * 1000, alarm.getIntervalMs());
		assertEquals(MaiKuSyncService.class.getName(),
				shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
	}
}

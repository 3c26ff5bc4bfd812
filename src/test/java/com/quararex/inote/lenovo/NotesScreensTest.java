/*
 * Drives the app's note screens through Robolectric as a user reaches them from the tabbed main
 * screen. Notes are written by clicking the editor and answering its category, tag and camera
 * requests with made-up results. The tests then check the database through MaiKuStorageV2 and what
 * the list, viewer, attachment and info screens show. Robolectric only records the screens a click
 * starts, so the helpers take the last recorded intent and build the next activity from it. setUp
 * gives every test a new Application, a new database and two categories. The two server tests also
 * start a local NoteServer and sign in to it first.
 */
package com.quararex.inote.lenovo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.quararex.inote.lenovo.AppTestHelper.await;
import static com.quararex.inote.lenovo.AppTestHelper.freshApp;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.ContextMenu;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.TextView;

import com.quararex.inote.lenovo.activity.AttachListActivity;
import com.quararex.inote.lenovo.activity.NoteEditActivity;
import com.quararex.inote.lenovo.activity.NoteListActivity;
import com.quararex.inote.lenovo.activity.NoteViewActivity;
import com.quararex.inote.lenovo.activity.TabMainActivity;
import com.quararex.inote.lenovo.activity.view.CategoryChooseActivity;
import com.quararex.inote.lenovo.activity.view.NoteInfoActivity;
import com.quararex.inote.lenovo.activity.view.TagChooseActivity;
import com.quararex.inote.lenovo.api.DataHelper;
import com.quararex.inote.lenovo.api.MaiKuHttpApiV2;
import com.quararex.inote.lenovo.api.MaiKuStorageV2;
import com.quararex.inote.lenovo.model.AttachFile;
import com.quararex.inote.lenovo.model.Category;
import com.quararex.inote.lenovo.model.Note;
import com.quararex.inote.lenovo.model.Tag;
import com.quararex.inote.lenovo.model.User;
import com.quararex.inote.lenovo.provider.WidgetComponent;
import com.quararex.inote.lenovo.stub.NoteServer;
import com.quararex.inote.lenovo.util.HttpManager;
import com.quararex.inote.lenovo.util.IOUtil;
import com.quararex.inote.lenovo.util.Json;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.util.List;

/**
 * The note screens as a user reaches them from the main screen: writing notes in the editor, the
 * notes tab's list, the viewer and its strip, long-press edit, delete and share, attachments and
 * note info.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = NotesScreensTest.ShadowManagedDialogs.class)
public class NotesScreensTest {

	/**
	 * The main screen built by startMain; noteList and listView reach the notes tab through it, so
	 * they need startMain to have run first.
	 */
	private TabMainActivity main;
	/**
	 * _id of the second seeded category, the non-default category that notes are filed under.
	 */
	private long work;

	@Before
	public void setUp() throws Exception {
		// The app keeps its Application and database in static fields: point them at this test's.
		freshApp();
		// Signed out, so the screens work on local data until signIn sets a user.
		Inote.instance.setUser(null);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Seeds the categories that the choosers and lists work on; the default one is looked up
		// later through getDefaultCategory rather than kept here.
		MaiKuStorageV2.addCategory(new Category(null, "默认分类", 0, 1, 0));
		work = MaiKuStorageV2.addCategory(new Category(null, "Work", 0, 0, 0)).get_ID();
	}

	/**
	 * Managed dialogs as the platform runs them: created (their views set up) before onPrepareDialog;
	 * and a result as the platform hands it over, at the first finish.
	 */
	@Implements(Activity.class)
	public static class ShadowManagedDialogs extends ShadowActivity {
		@RealObject
		private Activity activity;

		@Implementation
		@Override
		protected void setResult(int resultCode, Intent data) {
			// Once finishing has begun, later setResult calls are dropped, so the code and intent
			// read after finish are the ones set before it; a screen that sets RESULT_OK and then
			// finishes keeps RESULT_OK even if it sets another result while finishing.
			if (!activity.isFinishing()) {
				super.setResult(resultCode, data);
			}
		}

		@Implementation
		protected boolean showDialog(int id, Bundle args) {
			// Runs Activity's own showDialog rather than the shadow's, so onCreateDialog and
			// onPrepareDialog are called in the platform's order and a dialog shown again with the
			// same id is the same object.
			return reflector(Platform.class, activity).showDialog(id, args);
		}

		@Implementation
		protected void removeDialog(int id) {
			// removeDialog and dismissDialog also go to the platform, so they act on the dialogs
			// kept by the platform's showDialog.
			reflector(Platform.class, activity).removeDialog(id);
		}

		@Implementation
		protected void dismissDialog(int id) {
			reflector(Platform.class, activity).dismissDialog(id);
		}
	}

	@ForType(Activity.class)
	interface Platform {
		@Direct
		boolean showDialog(int id, Bundle args);

		@Direct
		void removeDialog(int id);

		@Direct
		void dismissDialog(int id);
	}

	private void startMain() {
		// setup creates, starts and resumes the main screen, which builds its tab activities.
		main = Robolectric.buildActivity(TabMainActivity.class).setup().get();
		ActivityGroup group = (ActivityGroup) main.getLocalActivityManager().getActivity("notes");
		// Robolectric's getParent answers only what setParent was given.
		shadowOf(group).setParent(main);
		// Chains the list to the group and the group to main; the EDIT test reads the editor's
		// start from main's shadow.
		shadowOf(noteList()).setParent(group);
	}

	private NoteListActivity noteList() {
		ActivityGroup group = (ActivityGroup) main.getLocalActivityManager().getActivity("notes");
		// The list sits two levels down: under "notes" in the main screen, then under "notelist"
		// in that group.
		return (NoteListActivity) group.getLocalActivityManager().getActivity("notelist");
	}

	private ListView listView() {
		return (ListView) noteList().findViewById(R.id.note_list);
	}

	/** Opens the editor from the main screen's add button. */
	private NoteEditActivity openNewEditor() {
		main.findViewById(R.id.add_note_bg).performClick();
		// The add button starts the editor for a result from the main screen; Robolectric only
		// records that intent, so the editor is built from it here.
		Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(NoteEditActivity.class, intent).setup().get();
	}

	/** Answers the screen (class or action) the editor opened for a result with RESULT_OK and data. */
	private static void answer(Activity editor, String expected, Intent data) {
		ShadowActivity.IntentForResult started = shadowOf(editor).getNextStartedActivityForResult();
		// Explicit intents are matched by class name, and implicit ones such as the camera's by
		// action.
		assertEquals(expected, started.intent.getComponent() != null ? started.intent.getComponent().getClassName()
				: started.intent.getAction());
		// Delivers RESULT_OK with data to the editor's onActivityResult, as if the opened screen
		// had returned.
		shadowOf(editor).receiveResult(started.intent, Activity.RESULT_OK, data);
	}

	/** Writes a note with title, body, category and tags through the editor and saves it. */
	private long writeNote(NoteEditActivity editor, String title, String body, long cateId, String tags) {
		((EditText) editor.findViewById(R.id.iptNoteTitle)).setText(title);
		((EditText) editor.findViewById(R.id.iptNoteBody)).setText(body);
		// The category chooser answers with "cate_id" and the tag chooser with "tags", the extras
		// a real pick hands back.
		editor.findViewById(R.id.edit_category_btn).performClick();
		answer(editor, CategoryChooseActivity.class.getName(), new Intent().putExtra("cate_id", cateId));
		editor.findViewById(R.id.edit_tag_btn).performClick();
		answer(editor, TagChooseActivity.class.getName(), new Intent().putExtra("tags", tags));
		editor.findViewById(R.id.saveButton).performClick();
		// Runs the work the save posted to the main looper before the result is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(editor.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
		// The saved note's _id comes back as "id"; 0 means the editor returned none.
		return shadowOf(editor).getResultIntent().getLongExtra("id", 0);
	}

	/** Long-presses a row of the notes list and picks an item of its menu. */
	private void longPress(int position, NoteListActivity.NoteMenu item) {
		NoteListActivity list = noteList();
		// No row view is given; the position and the row's item id are all the list's menu code
		// gets.
		final AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(null, position,
				listView().getItemIdAtPosition(position));
		// A ContextMenu whose every method returns null, so onCreateContextMenu can run without a
		// real menu.
		ContextMenu menu = (ContextMenu) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { ContextMenu.class }, (proxy, method, args) -> null);
		list.onCreateContextMenu(menu, listView(), info);
		// The item id is the NoteMenu ordinal, and getMenuInfo is overridden so that the selected
		// item carries the long-pressed row.
		list.onContextItemSelected(new RoboMenuItem(item.ordinal()) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return info;
			}
		});
	}

	/** The row of the note with this _id. */
	private static int position(AdapterView<?> list, long id) {
		// The list sets its own row order, so tests find a note's row by scanning item ids; an id
		// with no row fails the test.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItemId(i) == id) {
				return i;
			}
		}
		throw new AssertionError("no row for note " + id);
	}

	private static void clickDialog(int which) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Clicks a button of the most recent alert dialog, then idles the main looper so the work
		// the click posted has run.
		dialog.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Bitmap photo() {
		// A 4 by 4 bitmap, handed back as the camera result's "data" extra.
		return Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
	}

	private static Intent nextStarted() {
		// Read from the application, which records starts made by any activity; each call consumes
		// one recorded start and returns null when none is left.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void notesWrittenInTheEditorAreListedInTheNotesTab() {
		startMain();
		long first = writeNote(openNewEditor(), "Plan", "Line one\nLine two", work, "todo");
		writeNote(openNewEditor(), "Diary", "A day", MaiKuStorageV2.getDefaultCategory().get_ID(), "home");

		Note note = MaiKuStorageV2.getNoteBy_ID(first);
		assertEquals("Plan", note.getTitle());
		assertEquals("Line one\nLine two", note.getContent());
		assertEquals(work, note.getCate_id());
		assertEquals("todo", note.getTags());
		assertEquals(0, note.getDelete());
		// The notes tab lists both notes, whatever their category.
		assertEquals(2, listView().getAdapter().getCount());

		// The lists the category and tag tabs push.
		assertEquals("Diary", listed(new Intent().putExtra("tag", "home"), "home"));
		assertEquals("Plan", listed(new Intent().putExtra("id", work), "Work"));
		assertEquals("Diary", listed(new Intent().putExtra("id", MaiKuStorageV2.getDefaultCategory().get_ID()), "Default"));
	}

	@Test
	public void aNoteWrittenWhileAnotherTabShowsIsDrawnWhenTheNotesTabComesBack() {
		startMain();
		View tabs = main.findViewById(R.id.tab_items);
		// The category tab is in front while both notes are written, so the notes list is hidden
		// when the data changes.
		tabs.findViewWithTag("category").performClick();
		writeNote(openNewEditor(), "Plan", "Body", work, "");
		writeNote(openNewEditor(), "Diary", "A day", work, "");
		tabs.findViewWithTag("notes").performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// getChildCount counts row views actually laid out, so this checks that the list was
		// redrawn, not just that its adapter knows two notes.
		assertEquals(2, listView().getChildCount());
	}

	/** Opens a notes list with these extras; returns the title of its only note. */
	private String listed(Intent extras, String title) {
		// setClass turns the bare extras into an intent for the list screen; "tag" or "id" picks
		// which notes it holds.
		NoteListActivity list = Robolectric.buildActivity(NoteListActivity.class,
				extras.setClass(main, NoteListActivity.class)).setup().get();
		// The title bar names the tag or category the list was opened for.
		assertEquals(title, ((TextView) list.findViewById(R.id.nav_title_label)).getText().toString());
		ListView rows = (ListView) list.findViewById(R.id.note_list);
		assertEquals(1, rows.getAdapter().getCount());
		// Column 1 of the row's cursor holds the note's title.
		return ((Cursor) rows.getAdapter().getItem(0)).getString(1);
	}

	@Test
	public void aTappedNoteOpensInTheViewerWhoseStripStepsToTheOtherNote() {
		startMain();
		long plan = writeNote(openNewEditor(), "Plan", "Milk < 2 & eggs", work, "");
		long diary = writeNote(openNewEditor(), "Diary", "A day", MaiKuStorageV2.getDefaultCategory().get_ID(), "");

		// Tapping a row starts the viewer through the application, so nextStarted picks it up.
		listView().performItemClick(null, position(listView(), plan), plan);
		NoteViewActivity viewer = Robolectric.buildActivity(NoteViewActivity.class, nextStarted()).setup().get();
		assertEquals("Plan", ((TextView) viewer.findViewById(R.id.txtNoteTitle)).getText().toString());
		// The plain body reaches the WebView HTML-escaped: < becomes &lt; and & becomes &amp;.
		assertEquals("Milk &lt; 2 &amp; eggs", shadowOf((WebView) viewer.findViewById(R.id.txtNoteContent))
				.getLastLoadDataWithBaseURL().data);

		// The strip holds the notes of the list it came from: all notes, of both categories.
		Gallery strip = (Gallery) viewer.findViewById(R.id.horizonlistview);
		assertEquals(2, strip.getAdapter().getCount());
		// Tapping Diary's entry shows that note's title in the same viewer.
		strip.performItemClick(null, position(strip, diary), diary);
		assertEquals("Diary", ((TextView) viewer.findViewById(R.id.txtNoteTitle)).getText().toString());
	}

	@Test
	public void longPressEditChangesTheNoteAndTheViewerOpensTheEditorToo() {
		startMain();
		long id = writeNote(openNewEditor(), "Plan", "Old body", work, "todo");

		// With a single note, row 0 is Plan.
		longPress(0, NoteListActivity.NoteMenu.EDIT);
		// The editor is started for a result from the main screen and carries the note's _id as
		// "id".
		ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(id, started.intent.getLongExtra("id", 0));
		NoteEditActivity editor = Robolectric.buildActivity(NoteEditActivity.class, started.intent).setup().get();
		assertEquals("Old body", ((EditText) editor.findViewById(R.id.iptNoteBody)).getText().toString());
		((EditText) editor.findViewById(R.id.iptNoteBody)).setText("New body");
		editor.findViewById(R.id.saveButton).performClick();
		// Saving changes the body in the database, while the tags chosen when the note was written
		// stay.
		assertEquals("New body", MaiKuStorageV2.getNoteBy_ID(id).getContent());
		assertEquals("todo", MaiKuStorageV2.getNoteBy_ID(id).getTags());

		NoteViewActivity viewer = Robolectric.buildActivity(NoteViewActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), NoteViewActivity.class).putExtra("id", id)).setup().get();
		// The viewer's edit button starts the editor for the same note.
		viewer.findViewById(R.id.note_edit_btn).performClick();
		assertEquals(id, shadowOf(viewer).getNextStartedActivityForResult().intent.getLongExtra("id", 0));
	}

	@Test
	public void longPressDeleteDropsTheNoteAndShareSendsItsText() {
		startMain();
		// The body is HTML, so the shared text below must show each paragraph on its own line.
		long plan = writeNote(openNewEditor(), "Plan", "<p>Buy milk</p><p>not eggs</p>", work, "");
		long diary = writeNote(openNewEditor(), "Diary", "A day", work, "");

		longPress(position(listView(), plan), NoteListActivity.NoteMenu.MAIL);
		// Sharing asks for confirmation first; the positive button sends.
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		Intent chooser = nextStarted();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("Plan", send.getStringExtra(Intent.EXTRA_SUBJECT));
		// Only the end of the text is checked: each <p> paragraph becomes a line ending in a
		// newline, giving "Buy milk\nnot eggs\n".
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("Buy milk\nnot eggs\n"));

		longPress(position(listView(), diary), NoteListActivity.NoteMenu.DELETE);
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		// Deleting marks the note with delete 1 instead of removing its record; the note leaves
		// the list and joins getDeleteNoteList.
		assertEquals(1, MaiKuStorageV2.getNoteBy_ID(diary).getDelete());
		assertEquals(1, listView().getAdapter().getCount());
		assertEquals(1, MaiKuStorageV2.getDeleteNoteList().size());
	}

	@Test
	public void theEditorStoresANewNoteBeforeItsAttachmentsOpenAndTheListDeletesThem() throws Exception {
		startMain();
		NoteEditActivity editor = openNewEditor();
		editor.findViewById(R.id.edit_photo_btn).performClick();
		// The camera answer carries the bitmap in "data", and the editor keeps it as the new
		// note's attachment.
		answer(editor, MediaStore.ACTION_IMAGE_CAPTURE, new Intent().putExtra("data", photo()));
		editor.findViewById(R.id.edit_attach_btn_content).performClick();
		// The attachment screen is started plainly, not for a result, with the note's _id as
		// "noteID"; the editor had to store the note to have that _id.
		Intent intent = shadowOf(editor).getNextStartedActivity();
		long id = intent.getLongExtra("noteID", 0);
		// Stored as a draft: there for the attachment screen, not yet in the list.
		assertNotNull(MaiKuStorageV2.getNoteBy_ID(id));
		assertEquals(0, listView().getAdapter().getCount());

		AttachListActivity attachments = Robolectric.buildActivity(AttachListActivity.class, intent).setup().get();
		ListView list = attachments.getListView();
		// The single attachment is the photo, written to a non-empty file.
		assertEquals(1, list.getAdapter().getCount());
		AttachFile photo = (AttachFile) list.getAdapter().getItem(0);
		assertTrue(photo.getFile().length() > 0);
		// Tapping an attachment opens it with an ACTION_VIEW intent.
		list.performItemClick(null, 0, 0);
		assertEquals(Intent.ACTION_VIEW, shadowOf(attachments).getNextStartedActivity().getAction());

		// Only onCreateContextMenu is given row 0; the item selected below is a plain RoboMenuItem
		// with id 1, which together with the confirmation removes the attachment from the list.
		final AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(null, 0, 0);
		attachments.onCreateContextMenu((ContextMenu) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { ContextMenu.class }, (proxy, method, args) -> null), list, info);
		attachments.onContextItemSelected(new RoboMenuItem(1));
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, list.getAdapter().getCount());
	}

	@Test
	public void discardingANewCameraNoteFromTheWidgetDropsItsPhoto() {
		startMain();
		NoteEditActivity editor = Robolectric.buildActivity(NoteEditActivity.class,
				new Intent(main, NoteEditActivity.class).setAction(WidgetComponent.WIDGET_ACTION_CAMEAR)).setup().get();
		answer(editor, MediaStore.ACTION_IMAGE_CAPTURE, new Intent().putExtra("data", photo()));
		editor.findViewById(R.id.cancelButton).performClick();
		// The negative button of the dialog raised by cancel discards the new note.
		clickDialog(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(editor.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(editor).getResultCode());
		assertEquals(0, listView().getAdapter().getCount());
		// Counts attachment rows straight from the database: the photo's row is gone along with
		// the note.
		Cursor c = MaiKuStorageV2.getInstance().getReadOnlyDb().rawQuery("select count(*) from " + DataHelper.ATTACH_TABLE, null);
		c.moveToFirst();
		assertEquals(0, c.getInt(0));
		c.close();
	}

	@Test
	public void anEmptyNoteIsNotSavedAndARichNoteKeepsItsMarkupWhenTextIsAppended() {
		startMain();
		NoteEditActivity empty = openNewEditor();
		empty.findViewById(R.id.saveButton).performClick();
		// Saving with no title and no body leaves the editor open.
		assertTrue(!empty.isFinishing());

		// The rich note is stored directly rather than through the editor, so its HTML is exactly
		// what the editor loads.
		Note rich = Note.createNewNote();
		rich.setDelete(0);
		rich.setTitle("Web");
		rich.setContent("<p><b>Bold</b></p>");
		long id = MaiKuStorageV2.addNote(rich).get_ID();
		NoteEditActivity editor = Robolectric.buildActivity(NoteEditActivity.class,
				new Intent(main, NoteEditActivity.class).putExtra("id", id)).setup().get();
		// HTML content makes the editor offer a mode choice; edit_rich_append keeps the markup and
		// adds the typed text after it.
		assertEquals(View.VISIBLE, editor.findViewById(R.id.edit_mode_choose_view).getVisibility());
		editor.findViewById(R.id.edit_rich_append).performClick();
		((EditText) editor.findViewById(R.id.iptNoteBody)).setText("a < b");
		editor.findViewById(R.id.saveButton).performClick();
		// The appended text becomes a new escaped paragraph: "a < b" is stored as <p>a &lt; b</p>
		// after the original markup.
		assertEquals("<p><b>Bold</b></p><p>a &lt; b</p>", MaiKuStorageV2.getNoteBy_ID(id).getContent());
	}

	@Test
	public void tagsTickedBeforeAddingATagReachTheEditorByTheBackKey() {
		startMain();
		MaiKuStorageV2.addTag(new Tag("todo"));
		NoteEditActivity editor = openNewEditor();
		editor.findViewById(R.id.edit_tag_btn).performClick();
		Intent intent = shadowOf(editor).getNextStartedActivityForResult().intent;
		ActivityController<TagChooseActivity> choosing = Robolectric.buildActivity(TagChooseActivity.class, intent).setup();
		TagChooseActivity chooser = choosing.get();
		((ListView) chooser.findViewById(R.id.tagchooselistview)).performItemClick(null, 0, 0);
		chooser.findViewById(R.id.addtag_btn).performClick();
		// Pausing and resuming the chooser, as leaving for the add-tag screen and coming back
		// would, must not lose the tick.
		choosing.pause().resume();
		chooser.onBackPressed();
		// The result the chooser holds after the back key is passed to the editor as the answer to
		// its tag request.
		shadowOf(editor).receiveResult(intent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
		assertEquals("todo", ((TextView) editor.findViewById(R.id.edit_tag_btn)).getText().toString());
	}

	@Test
	public void theViewerShowsNoteInfo() {
		startMain();
		// Tags a,b; the info list has at least six rows, and row 1 shows the category name.
		long id = writeNote(openNewEditor(), "Plan", "Body", work, "a,b");
		NoteViewActivity viewer = Robolectric.buildActivity(NoteViewActivity.class,
				new Intent(main, NoteViewActivity.class).putExtra("id", id)).setup().get();
		viewer.findViewById(R.id.note_info_btn).performClick();
		NoteInfoActivity info = Robolectric.buildActivity(NoteInfoActivity.class,
				shadowOf(viewer).getNextStartedActivity()).setup().get();
		ListView rows = (ListView) info.findViewById(R.id.info_list);
		assertTrue(rows.getAdapter().getCount() >= 6);
		// getView builds row 1 directly, without laying the list out.
		View category = rows.getAdapter().getView(1, null, rows);
		assertEquals("Work", ((TextView) category.findViewById(R.id.detailtext)).getText().toString());
	}

	/** Signs in to the note server stand-in and gives the user its categories. */
	private Category signIn() throws Exception {
		// A new server: connections that earlier tests left in the app's pool lead nowhere.
		HttpManager.recreateHttpManager();
		// Logs in to the local NoteServer; the returned userId and token become the signed-in user
		// for later calls.
		Json login = MaiKuHttpApiV2.userLoginLenovo("ann", "ticket");
		Inote.instance.setUser(new User(login.getString("userId"), login.getString("token")));
		List<Category> categories = MaiKuHttpApiV2.getCategoryList();
		// The first category the server lists; notes posted remotely are filed under it.
		return categories.get(0);
	}

	@Test
	public void anEncryptedNoteOpensOnceItsPasswordIsGiven() throws Exception {
		// The server is stopped in finally, so it stops even when an assertion fails.
		NoteServer server = NoteServer.start();
		try {
			Category category = signIn();
			Note note = Note.createNewNote();
			note.setDelete(0);
			note.setTitle("Secret");
			note.setContent("Hidden text");
			note.setCate_id(category.get_ID());
			note.setEncrypted(1);
			note.setPassword("pw");
			// Posts the encrypted note to the server and takes back the note object that is used
			// from here on.
			note = MaiKuHttpApiV2.postNoteRemote(note);
			// The local copy's content is blanked, so the "Hidden text" shown later is not the
			// stored local body.
			note.setContent("");
			MaiKuStorageV2.updateNote(note);
			startMain();

			// Tapping an encrypted note asks for its password in a dialog instead of opening the
			// viewer.
			listView().performItemClick(null, 0, note.get_ID());
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			((EditText) dialog.findViewById(R.id.passwordEditText)).setText("wrong");
			clickDialog(DialogInterface.BUTTON_POSITIVE);
			// await polls until the error toast shows, since the answer does not come within the
			// click; no viewer has been started.
			await(() -> toastText().equals(main.getString(R.string.note_pwd_error)));
			assertNull(nextStarted());

			// The same dialog comes back, emptied.
			listView().performItemClick(null, 0, note.get_ID());
			// The dialog object is the one shown before, and its field has been emptied.
			EditText password = (EditText) dialog.findViewById(R.id.passwordEditText);
			assertEquals("", password.getText().toString());
			password.setText("pw");
			// With the right password the viewer is started; started[0] keeps the intent that
			// await's condition consumed.
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			Intent[] started = new Intent[1];
			await(() -> (started[0] = nextStarted()) != null);
			NoteViewActivity viewer = Robolectric.buildActivity(NoteViewActivity.class, started[0]).setup().get();
			assertEquals("Hidden text", shadowOf((WebView) viewer.findViewById(R.id.txtNoteContent))
					.getLastLoadDataWithBaseURL().data);
			// An encrypted note opened this way cannot be edited: the edit button is hidden.
			assertEquals(View.GONE, viewer.findViewById(R.id.note_edit_btn).getVisibility());

			// Opened with the id alone, as the widget does, the viewer asks for the password itself.
			viewer = Robolectric.buildActivity(NoteViewActivity.class, new Intent(main, NoteViewActivity.class)
					.putExtra("id", note.get_ID()).putExtra("from", "widget")).setup().get();
			WebView content = (WebView) viewer.findViewById(R.id.txtNoteContent);
			// Until the password is given, the WebView has loaded nothing.
			assertNull(shadowOf(content).getLastLoadDataWithBaseURL());
			dialog = ShadowAlertDialog.getLatestAlertDialog();
			((EditText) dialog.findViewById(R.id.passwordEditText)).setText("pw");
			clickDialog(DialogInterface.BUTTON_POSITIVE);
			await(() -> shadowOf(content).getLastLoadDataWithBaseURL() != null);
			assertEquals("Hidden text", shadowOf(content).getLastLoadDataWithBaseURL().data);
		} finally {
			server.stop();
		}
	}

	/**
	 * String.valueOf turns a missing toast into "null", so callers can call equals on the result.
	 */
	private static String toastText() {
		return String.valueOf(org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theViewersAttachmentListDownloadsAMissingOrPartialAttachment() throws Exception {
		NoteServer server = NoteServer.start();
		try {
			Category category = signIn();
			Note note = Note.createNewNote();
			note.setDelete(0);
			note.setTitle("With file");
			note.setContent("See file");
			note.setCate_id(category.get_ID());
			note = MaiKuHttpApiV2.postNoteRemote(note);
			// The 14-byte text "attached words" becomes the note's attachment and is then
			// uploaded.
			File file = IOUtil.getExternalFile("maiku/temp/notes.txt");
			FileOutputStream out = new FileOutputStream(IOUtil.createFile(file));
			out.write("attached words".getBytes("UTF-8"));
			out.close();
			IOUtil.addFileToAttachFileList(note, file, 0);
			AttachFile attach = MaiKuStorageV2.getAttachFileListByNote_ID(note.get_ID()).get(0);
			MaiKuHttpApiV2.postAttachFile(attach);
			// Re-read after the upload: the stored row now has the server's rid.
			attach = MaiKuStorageV2.getAttachFileListByNote_ID(note.get_ID()).get(0);
			assertNotNull(attach.getRid());
			// The local file is removed, so the viewer's attachment list finds it missing and must
			// download it.
			assertTrue(attach.getFile().delete());

			NoteViewActivity viewer = Robolectric.buildActivity(NoteViewActivity.class,
					new Intent(RuntimeEnvironment.getApplication(), NoteViewActivity.class).putExtra("id", note.get_ID()))
					.setup().get();
			// The viewer's attachment button starts the attachment list for this note.
			viewer.findViewById(R.id.attach_btn).performClick();
			AttachListActivity attachments = Robolectric.buildActivity(AttachListActivity.class,
					shadowOf(viewer).getNextStartedActivity()).setup().get();
			attachments.getListView().performItemClick(null, 0, 0);
			// Confirms the download; when it ends, the file opens with ACTION_VIEW and is back to
			// 14 bytes.
			clickDialog(DialogInterface.BUTTON_POSITIVE);
			await(() -> shadowOf(attachments).peekNextStartedActivity() != null);
			assertEquals(Intent.ACTION_VIEW, shadowOf(attachments).getNextStartedActivity().getAction());
			assertEquals(14, attach.getFile().length());

			// A copy cut short is offered for download again, not opened.
			out = new FileOutputStream(attach.getFile());
			// Overwrites the file with 8 bytes, shorter than the 14 the attachment should have.
			out.write("attached".getBytes("UTF-8"));
			out.close();
			attachments.getListView().performItemClick(null, 0, 0);
			// Nothing opens; the screen asks to download the file again instead.
			assertNull(shadowOf(attachments).getNextStartedActivity());
			clickDialog(DialogInterface.BUTTON_POSITIVE);
			// peek rather than get leaves the start recorded; the file is whole again at 14 bytes.
			await(() -> shadowOf(attachments).peekNextStartedActivity() != null);
			assertEquals(14, attach.getFile().length());
		} finally {
			server.stop();
		}
	}
}

/*
 * Drives the category, tag and search screens under Robolectric, starting each test from a freshly
 * built main tab screen. The helpers open a tab and return its child activity, build the activity
 * a recorded intent would start, read and click list rows, pick context-menu entries and confirm
 * the latest dialog. Each action is followed by idle(), so work the screens post has run before
 * the assertions. Parent links between the main screen, the tab groups and their children are set
 * by hand. The chooser helpers share the request field: choose records the intent, and answer must
 * come after it to hand the chooser's result back to the editor.
 */
package com.quararex.inote.lenovo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.quararex.inote.lenovo.AppTestHelper.freshApp;
import static com.quararex.inote.lenovo.AppTestHelper.idle;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.quararex.inote.lenovo.activity.CategoryListActivity;
import com.quararex.inote.lenovo.activity.NoteEditActivity;
import com.quararex.inote.lenovo.activity.NoteListActivity;
import com.quararex.inote.lenovo.activity.NoteViewActivity;
import com.quararex.inote.lenovo.activity.TabMainActivity;
import com.quararex.inote.lenovo.activity.view.CategoryChooseActivity;
import com.quararex.inote.lenovo.activity.view.CategoryEditActivity;
import com.quararex.inote.lenovo.activity.view.TagChooseActivity;
import com.quararex.inote.lenovo.activity.view.TagEditActivity;
import com.quararex.inote.lenovo.api.MaiKuStorageV2;
import com.quararex.inote.lenovo.api.MaiKuSyncService;
import com.quararex.inote.lenovo.model.Category;
import com.quararex.inote.lenovo.model.Note;
import com.quararex.inote.lenovo.model.User;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Categories, tags and search, driven from the main tab screen. */
@RunWith(RobolectricTestRunner.class)
public class CatsScreensTest {
    /**
     * Rebuilt in setUp, so every test and every tab lookup starts from a main screen with no
     * history.
     */
    private TabMainActivity main;

    @Before
    public void setUp() throws Exception {
        // The app keeps its Application and database in statics: start each test on this one.
        freshApp();
        // Tests start signed out; only the sync step sets a user, just before it presses the sync
        // button.
        Inote.instance.setUser(null);
        // With this executor, AsyncTask background work runs on the calling thread. Only the main
        // looper then needs idling for the screens' loaded data to arrive.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // setup() runs the activity through create, start and resume, so its tab views exist
        // before any click.
        main = Robolectric.buildActivity(TabMainActivity.class).setup().get();
    }

    /**
     * Clicks the tab button whose view tag is the given tag, then idles so the group activity is
     * started. The same string is then used as the group's id in the local activity manager. For
     * example, tab("category", "categorylist") returns the category list inside the category
     * group.
     */
    private Activity tab(String tag, String child) {
        main.findViewById(R.id.tab_items).findViewWithTag(tag).performClick();
        idle();
        ActivityGroup group = (ActivityGroup) main.getLocalActivityManager().getActivity(tag);
        // The tab children reach the main screen through the group, so the group's parent is set
        // before the child is looked up.
        shadowOf(group).setParent(main);
        return pushed(group, child);
    }

    /** A child of a tab group; Robolectric's getParent() answers only what it is told. */
    private static Activity pushed(ActivityGroup group, String child) {
        // Returns null for a child the group never started; the section-header test relies on this
        // for "notelist".
        Activity activity = group.getLocalActivityManager().getActivity(child);
        shadowOf(activity).setParent(group);
        return activity;
    }

    /**
     * Removes and returns the oldest activity intent started anywhere in the app, or null if there
     * is none. Calls must therefore follow the order in which the screens started activities.
     */
    private static Intent next() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        // Checks the target class first, so a screen that started something else fails here with
        // both class names.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Cursor items give column 1, the name or title these lists show. Other items, such as the
     * Category objects of the category list, go through String.valueOf, so their toString must
     * give the shown name for lookups by name to match.
     */
    private static List<String> rows(ListView list) {
        List<String> names = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            // The cursor is read at once and not kept, because getItem hands back the adapter's
            // cursor moved to row i.
            names.add(item instanceof Cursor ? ((Cursor) item).getString(1) : String.valueOf(item));
        }
        return names;
    }

    /**
     * Taps the first row whose text equals the name, passing the adapter's row id as a real tap
     * would. The view argument is null, so the row listeners must not need it.
     */
    private static void click(ListView list, String name) {
        int position = rows(list).indexOf(name);
        // The name is the failure message, so a missing row reports which one was expected.
        assertTrue(name, position >= 0);
        list.performItemClick(null, position, list.getAdapter().getItemId(position));
        idle();
    }

    /** Builds a row's context menu, as a long press does, and picks the entry with this id. */
    private static void menu(Activity activity, ListView list, String name, int itemId) {
        // A real menu builder is used so that findItem returns the very entry the activity added
        // for this row.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // The menu info carries only the row position, with id 0 and no target view. The activity
        // has to find the row by position.
        activity.onCreateContextMenu(menu, list,
                new AdapterView.AdapterContextMenuInfo(null, rows(list).indexOf(name), 0));
        activity.onContextItemSelected(menu.findItem(itemId));
        idle();
    }

    private static void confirm() {
        // Only the most recently shown AlertDialog is pressed; its positive button carries the
        // confirm action.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static void press(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /**
     * Takes the next started activity, which must be the category editor, types the name and
     * presses save. The editor is returned so the caller can tell the outcome: finishing means the
     * name was accepted, and staying open means it was refused.
     */
    private static CategoryEditActivity saveCategory(String name) {
        CategoryEditActivity edit = open(CategoryEditActivity.class, next());
        type(edit, R.id.category_edit_text, name);
        press(edit, R.id.category_edit_save_btn);
        return edit;
    }

    /** Opens the editor from the main screen's add button and types a note. */
    private NoteEditActivity newNote(String title, String body) {
        // The add button starts the editor; next() then takes that intent from the queue.
        main.findViewById(R.id.add_note_bg).performClick();
        NoteEditActivity editor = open(NoteEditActivity.class, next());
        type(editor, R.id.iptNoteTitle, title);
        type(editor, R.id.iptNoteBody, body);
        return editor;
    }

    /**
     * Set by choose and read by answer, so receiveResult gets the same intent the editor started;
     * each answer needs a choose before it.
     */
    private Intent request;

    /** Runs the chooser the editor started; answer hands its result back, as the system does. */
    private <T extends Activity> ActivityController<T> choose(Class<T> type) {
        request = next();
        // The intent has already been consumed from the queue here, so a wrong class fails before
        // the chooser is built.
        assertEquals(type.getName(), request.getComponent().getClassName());
        return Robolectric.buildActivity(type, request).setup();
    }

    private void answer(NoteEditActivity editor, Activity chooser) {
        // The chooser must have called finish. Its recorded result code and intent are then
        // replayed into the editor, as the system does when a started-for-result screen ends.
        assertTrue(chooser.isFinishing());
        shadowOf(editor).receiveResult(request, shadowOf(chooser).getResultCode(),
                shadowOf(chooser).getResultIntent());
        idle();
    }

    @Test
    public void categoriesAreAddedRenamedDeletedAndListTheirNotes() {
        CategoryListActivity list = (CategoryListActivity) tab("category", "categorylist");
        ListView rows = list.findViewById(R.id.categorylist);
        String privateSection = list.getString(R.string.private_category_section_title);

        String star = list.getString(R.string.star_notes);
        // Adding is offered from a row's context menu. The star-notes row is used because it
        // exists before any category is added.
        menu(list, rows, star, CategoryListActivity.CategoryMenu.ADD_CATEGORY.ordinal());
        // A one-letter name is refused: the editor stays open and shows the length error as a
        // toast. Cancel closes it before the next add.
        CategoryEditActivity refused = saveCategory("W");
        assertFalse(refused.isFinishing());
        assertEquals(list.getString(R.string.category_length_error), ShadowToast.getTextOfLatestToast());
        press(refused, R.id.category_edit_cancel_btn);

        for (String name : new String[] {"Work", "Home"}) {
            menu(list, rows, star, CategoryListActivity.CategoryMenu.ADD_CATEGORY.ordinal());
            assertTrue(saveCategory(name).isFinishing());
        }
        // containsAll is used because the list also holds rows that are not user categories.
        assertTrue(rows(rows).containsAll(List.of("Work", "Home")));

        menu(list, rows, "Work", CategoryListActivity.CategoryMenu.EDIT_CATEGORY.ordinal());
        saveCategory("Office");
        // The first three rows come before the private section header. After the rename, the user
        // categories under it read Home, then Office.
        assertEquals(List.of(privateSection, "Home", "Office"), rows(rows).subList(3, 6));
        // Only the renamed category is sent to the server as changed.
        List<String> changed = new ArrayList<>();
        // Home was created in this test but is not in the list, so creating a category alone does
        // not mark it changed.
        for (Category c : MaiKuStorageV2.getUpdateCategoryList()) changed.add(c.getName());
        assertEquals(List.of("Office"), changed);

        menu(list, rows, "Home", CategoryListActivity.CategoryMenu.DELETE_CATEGORY.ordinal());
        // The row stays until the confirm dialog's positive button is pressed.
        confirm();
        assertFalse(rows(rows).contains("Home"));

        NoteEditActivity editor = newNote("Plan", "next steps");
        press(editor, R.id.edit_category_btn);
        CategoryChooseActivity chooser = choose(CategoryChooseActivity.class).get();
        // The chooser lists categories by name; tapping Office makes the chooser finish with its
        // result.
        click(chooser.findViewById(R.id.listview), "Office");
        answer(editor, chooser);
        // Saving after answer files the note under the category just chosen.
        press(editor, R.id.saveButton);

        int office = rows(rows).indexOf("Office");
        // Items of this list are Category objects. Their note count is already 1 without reopening
        // the tab.
        assertEquals(1, ((Category) rows.getAdapter().getItem(office)).getNoteCount());
        click(rows, "Office");
        // Tapping a category starts "notelist" inside the same tab group. pushed links it to that
        // group.
        NoteListActivity notes = (NoteListActivity) pushed((ActivityGroup) list.getParent(), "notelist");
        assertEquals(1, ((ListView) notes.findViewById(R.id.note_list)).getAdapter().getCount());

        // The sync button of a signed-in user starts the sync service.
        User user = new User();
        user.setSndaID("10001");
        user.setToken("token");
        Inote.instance.setUser(user);
        press(list, R.id.nav_sync_btn);
        // Removes and returns the next service intent the app started; here it comes from the sync
        // button.
        Intent sync = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(MaiKuSyncService.class.getName(), sync.getComponent().getClassName());
    }

    @Test
    public void sectionHeadersAreNotRows() {
        CategoryListActivity list = (CategoryListActivity) tab("category", "categorylist");
        ListView rows = list.findViewById(R.id.categorylist);
        // getChildAt takes an index among the visible children. It equals the adapter position
        // because the list has not scrolled.
        View header = rows.getChildAt(rows(rows).indexOf(list.getString(R.string.private_category_section_title)));
        float x = header.getWidth() / 2f, y = header.getTop() + header.getHeight() / 2f;
        // A press held for twice the long-press timeout and then released covers both a tap and a
        // long press on the header.
        rows.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout() * 2L, TimeUnit.MILLISECONDS);
        rows.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        idle();
        // Neither gesture may open a note list, so the group never started "notelist".
        assertNull(((ActivityGroup) list.getParent()).getLocalActivityManager().getActivity("notelist"));
    }

    @Test
    public void tagsAreAddedPutOnANoteListedAndDeleted() {
        NoteEditActivity editor = newNote("Shopping", "milk");
        press(editor, R.id.edit_tag_btn);
        ActivityController<TagChooseActivity> choosing = choose(TagChooseActivity.class);
        TagChooseActivity chooser = choosing.get();
        press(chooser, R.id.addtag_btn);
        TagEditActivity add = open(TagEditActivity.class, next());
        // One comma-separated entry yields two tags, red and blue, as the assertion below shows.
        type(add, R.id.tag_edit_text, "red,blue");
        press(add, R.id.tag_edit_save_btn);
        assertTrue(add.isFinishing());
        // The chooser lists the new tags only after a pause and resume, which is what returning
        // from the tag editor causes.
        choosing.pause().resume();
        ListView choices = chooser.findViewById(R.id.tagchooselistview);
        assertTrue(rows(choices).containsAll(List.of("red", "blue")));
        click(choices, "red");
        // The back button ends the chooser with the ticked tags as its result, which answer then
        // hands to the editor.
        press(chooser, R.id.nav_back_btn);
        answer(editor, chooser);
        press(editor, R.id.saveButton);

        Activity tags = tab("tag", "taglist");
        ListView rows = tags.findViewById(R.id.taglistView);
        click(rows, "red");
        NoteListActivity notes = (NoteListActivity) pushed((ActivityGroup) tags.getParent(), "notelist");
        assertEquals(1, ((ListView) notes.findViewById(R.id.note_list)).getAdapter().getCount());
        // Returns the tag group from the note list to the tag list, so the tag list's menu can be
        // used next.
        tags.getParent().finishFromChild(notes);
        idle();

        // Menu item id 0 of the tag list deletes the tag after a confirm.
        menu(tags, rows, "red", 0);
        confirm();
        assertEquals(List.of("blue"), rows(rows));
        // Deleting the tag also drops it from the note: no note is found under red any more.
        Cursor c = MaiKuStorageV2.getNoteListCursorByTags("red");
        assertEquals(0, c.getCount());
        c.close();
    }

    @Test
    public void searchFindsNotesByKeyAndOpensOne() {
        for (String title : new String[] {"apple pie", "green apple", "pear"}) {
            Note note = Note.createNewNote();
            note.setTitle(title);
            note.setContent(title);
            // A delete flag of 0 is what notes saved through the editor carry in the notes tests,
            // so these count as live notes.
            note.setDelete(0);
            MaiKuStorageV2.addNote(note);
        }
        Activity search = tab("search", "search");
        type(search, R.id.searhEditText, "apple");
        press(search, R.id.searchBtn);
        ListView hits = search.findViewById(R.id.note_list);
        // Only the two titles that contain "apple" are found; "pear" is not.
        assertEquals(2, hits.getAdapter().getCount());
        hits.performItemClick(null, 1, 0);
        Intent view = next();
        assertEquals("apple", view.getStringExtra("searchKey"));
        // The viewer intent carries the search key and the note id, taken from column 3 of the
        // tapped hit's cursor.
        assertEquals(((Cursor) hits.getAdapter().getItem(1)).getLong(3), view.getLongExtra("id", 0));
        open(NoteViewActivity.class, view);

        // Recent queries are kept by the provider the manifest declares for R.xml.searchable.
        Uri base = Uri.parse("content://com.quararex.inote.SuggestionProvider");
        // The columns are those of the platform's recent-suggestions table: display1, query and
        // date.
        ContentValues query = new ContentValues();
        query.put("display1", "apple");
        query.put("query", "apple");
        query.put("date", 1L);
        search.getContentResolver().insert(Uri.withAppendedPath(base, "suggestions"), query);
        // The selection argument "app" is a prefix of the stored "apple", so exactly one
        // suggestion comes back.
        Cursor suggestions = search.getContentResolver().query(Uri.withAppendedPath(base, "search_suggest_query"),
                null, " ?", new String[] {"app"}, null);
        assertEquals(1, suggestions.getCount());
        suggestions.close();
    }
}

/*
 * Shows the user's note categories as a list hosted inside a tab group, then opens the note list
 * for whichever row is tapped. The storage layer supplies the categories. reloadCategoryList
 * passes them to showData, which builds categoryList in this order: three summary rows (starred,
 * recently viewed, unsynced), a private section and a public section, each followed by its sorted
 * categories. refresh only recounts the three summary rows. The broadcast receiver and onResume
 * drive both paths. Long-press offers add, edit and delete, and a confirmed delete rebuilds the
 * list and starts a sync.
 */
package com.quararex.inote.lenovo.activity;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;

import com.quararex.inote.lenovo.Inote;
import com.quararex.inote.lenovo.R;
import com.quararex.inote.lenovo.activity.tabgroup.TabGroupActivity;
import com.quararex.inote.lenovo.activity.view.CategoryEditActivity;
import com.quararex.inote.lenovo.adapter.CategoryAdapter;
import com.quararex.inote.lenovo.api.MaiKuStorageV2;
import com.quararex.inote.lenovo.api.MaiKuSyncService;
import com.quararex.inote.lenovo.model.Category;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CategoryListActivity extends BaseActivity {

    private ListView listView;
    private CategoryAdapter adapter;
    private List<Category> categoryList;
    private SyncServiceReceiver syncReceiver;
    /**
     * Holds this activity so anonymous listeners and the adapter can use it as a Context without
     * qualifying Outer.this.
     */
    private final Activity context = this;

    /**
     * Set on each long-press in onCreateContextMenu and read later by the edit item and the delete
     * dialog's confirm button, so those act on the most recently long-pressed category.
     */
    private Category selectedCategory;
    /**
     * The three summary rows are created once, on the first showData call with a non-null list,
     * and reused on every later rebuild so refresh can update their counts in place; until then
     * all three are null together.
     */
    private Category starCategory;
    private Category recentCategory;
    private Category unSyncCategory;

    /**
     * Id passed to showDialog and matched in onCreateDialog; the activity caches the dialog built
     * for it.
     */
    private static final int DIALOG_DELETE = 3;

    /**
     * Each constant's ordinal serves as both the menu item id and its display order.
     */
    public enum CategoryMenu {
        ADD_CATEGORY, EDIT_CATEGORY, DELETE_CATEGORY
    }

    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> arg0, View arg1, int position,
                long arg3) {

            Category category = adapter.getItem(position);
            Intent intent = new Intent(getApplicationContext(),
                    NoteListActivity.class);
            // Rows at position 3 or later leave type null, so the note list is told apart only by
            // the id extra; rows 0 to 2 are identified by type instead.
            long categoryID = category.get_ID();

            // the first three rows are the star, recent and unsynced pseudo categories
            String type = null;
            // Positions 0, 1 and 2 match the order in which showData appends the star, recent and
            // unsynced rows, so reordering there must be mirrored here.
            if (position == 0) {
                type = "star";
            } else if (position == 1) {
                type = "lastview";
            } else if (position == 2) {
                type = "unsync";
            }

            intent.putExtra("type", type);
            intent.putExtra("id", categoryID);

            ((TabGroupActivity) getParent()).startChildActivity("notelist",
                    intent);
            // Records the opened category globally; refresh resets it to 0 when this list is shown
            // again.
            Inote.selectCategoryID = categoryID;
        }

    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.categorylist);
        initView();

        // Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
        // the activity.
        syncReceiver = new SyncServiceReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.sdo.note.sync");
        intentFilter.addAction("REFRESH_CATEGORY_LIST");
        intentFilter.addAction("com.sdo.note.login");
        registerReceiver(syncReceiver, intentFilter);

        // Must run after initView because showData attaches the adapter to listView.
        reloadCategoryList();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(syncReceiver);
    }

    @Override
    protected void onResume() {
        // Recounts the summary rows each time the tab returns to this list.
        refresh();
        super.onResume();
    }

    @Override
    public boolean onSearchRequested() {
        // Inside an ActivityGroup the search request is handled by the parent; otherwise default
        // handling applies.
        if ((getParent()) instanceof ActivityGroup)
            return getParent().onSearchRequested();
        return super.onSearchRequested();
    }

    @Override
    public void onCreateContextMenu(ContextMenu conMenu, View view,
            ContextMenu.ContextMenuInfo menuInfo) {

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

        Integer selectedPosition = info.position;
        // Rows 0 to 2 are the summary rows, which cannot be edited, so only the add item is
        // offered for them.
        if (selectedPosition < 3) {
            conMenu.add(1, CategoryMenu.ADD_CATEGORY.ordinal(), CategoryMenu.ADD_CATEGORY.ordinal(), getString(R.string.title_note_category_add));
            return;
        }
        selectedCategory = adapter.getItem(selectedPosition);

        conMenu.add(1, CategoryMenu.ADD_CATEGORY.ordinal(), CategoryMenu.ADD_CATEGORY.ordinal(), getString(R.string.title_note_category_add));

        // Only categories whose default flag is 0 get edit and delete; default categories can just
        // be added alongside.
        if (selectedCategory.getDefault() == 0) {
            conMenu.add(1, CategoryMenu.EDIT_CATEGORY.ordinal(), CategoryMenu.EDIT_CATEGORY.ordinal(), getString(R.string.title_category_edit));
            conMenu.add(1, CategoryMenu.DELETE_CATEGORY.ordinal(), CategoryMenu.DELETE_CATEGORY.ordinal(), getString(R.string.title_category_delete));
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        if (item.getItemId() == CategoryMenu.ADD_CATEGORY.ordinal()) {
            // Adding passes id 0 and false; editing passes the selected category's id and true.
            CategoryEditActivity.show(context, 0L, false);
        } else if (item.getItemId() == CategoryMenu.EDIT_CATEGORY.ordinal()) {
            CategoryEditActivity.show(context, selectedCategory.get_ID(), true);
        } else if (item.getItemId() == CategoryMenu.DELETE_CATEGORY.ordinal()) {
            showDialog(DIALOG_DELETE);
        }
        return false;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        AlertDialog dialog = null;
        switch (id) {
        case DIALOG_DELETE:
            // The dialog is built on the parent activity's context rather than this embedded one.
            dialog = new AlertDialog.Builder(getParent())
                    .setMessage(R.string.title_category_deleteTip).setPositiveButton(R.string.submit,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    // Deletes the category remembered from the long-press, then
                                    // reloadAndSync rebuilds the list from storage and starts a
                                    // sync.
                                    MaiKuStorageV2.deleteCategoryByStatus(
                                            selectedCategory, false);
                                    reloadAndSync();
                                }
                            }).setNegativeButton(R.string.cancel, null).create();
            break;

        default:
            break;
        }
        return dialog;
    }

    /**
     * For each top-level entry (pid 0), in input order, appends it followed by every entry whose
     * pid equals its id, also in input order; only top-level entries and their direct children are
     * emitted. Example: A(id 1, pid 0), B(id 2, pid 1), C(id 3, pid 0) yields A, B, C. Cost is
     * quadratic in the list size.
     */
    private List<Category> sortCategoryBy_Pid(List<Category> list) {
        List<Category> sortedlist = new ArrayList<Category>();
        Iterator<Category> iterator = list.iterator();

        while (iterator.hasNext()) {
            Category category = iterator.next();
            if (category.get_pid() == 0) {
                sortedlist.add(category);
                Iterator<Category> para = list.iterator();
                while (para.hasNext()) {
                    Category c = para.next();
                    if (c.get_pid() == category.get_ID()) {
                        sortedlist.add(c);
                    }
                }
            }
        }
        return sortedlist;
    }

    private void initView() {

        listView = (ListView) findViewById(R.id.categorylist);
        listView.setDivider(null);

        ImageButton syncBtn = (ImageButton) findViewById(R.id.nav_sync_btn);
        syncBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts a sync through the application object, passing the grandparent activity
                // and the action code 3.
                Inote.instance.startSyncByAction(getParent().getParent(),
                        3);
            }
        });

        // The load view is shown while the list has no rows, i.e. before the first adapter is
        // attached.
        listView.setEmptyView(findViewById(R.id.load));
        listView.setOnItemClickListener(onItemClickListener);
        
        // Makes onCreateContextMenu above build the long-press menu for list rows.
        listView.setOnCreateContextMenuListener(this);
    }

    /**
     * Opens this list as a standalone activity from any context.
     */
    public static void show(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, CategoryListActivity.class);
        context.startActivity(intent);
    }

    /**
     * Only the three summary counts are refreshed; the category rows themselves change only
     * through reloadCategoryList. Before the first showData the null check makes this a no-op
     * apart from resetting the selected id.
     */
    public void refresh() {
        Inote.selectCategoryID = 0;
        if (starCategory != null) {
            starCategory.setNoteCount(MaiKuStorageV2.getNoteStarCount());
            recentCategory.setNoteCount(MaiKuStorageV2
                    .getNoteLastViewTimeCount());
            unSyncCategory.setNoteCount(MaiKuStorageV2
                    .getNoteCountBySyncStatus());
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * A null list leaves the current display untouched. Categories with an access level other than
     * 0 or 1 are left out of both sections.
     */
    private void showData(List<Category> list) {
        if (list != null) {
            categoryList = new ArrayList<Category>();

            List<Category> privateList = new ArrayList<Category>();
            List<Category> publicList = new ArrayList<Category>();

            // Two passes put default categories ahead of non-default ones within each access
            // level; the pid sort keeps this relative order, so defaults lead among top-level
            // entries.
            for (Category c : list) {
                if (c.getAccessLevel() == 0 && c.getDefault() == 1) {
                    privateList.add(c);
                } else if (c.getAccessLevel() == 1 && c.getDefault() == 1) {
                    publicList.add(c);
                }
            }
            for (Category c : list) {
                if (c.getAccessLevel() == 0 && c.getDefault() != 1) {
                    privateList.add(c);
                } else if (c.getAccessLevel() == 1 && c.getDefault() != 1) {
                    publicList.add(c);
                }
            }
            privateList = sortCategoryBy_Pid(privateList);
            publicList = sortCategoryBy_Pid(publicList);

            // Built only once so the same objects stay at positions 0 to 2 across rebuilds and
            // refresh can update them.
            if (starCategory == null) {
                starCategory = new Category();
                starCategory.setName(getString(R.string.star_notes));
                starCategory.setIsGroupName(false);
                starCategory.setNoteCount(MaiKuStorageV2.getNoteStarCount());

                recentCategory = new Category();
                recentCategory.setName(getString(R.string.recent_notes));
                recentCategory.setIsGroupName(false);
                recentCategory.setNoteCount(MaiKuStorageV2
                        .getNoteLastViewTimeCount());

                unSyncCategory = new Category();
                unSyncCategory.setName(getString(R.string.un_sync_notes));
                unSyncCategory.setIsGroupName(false);
                unSyncCategory.setNoteCount(MaiKuStorageV2
                        .getNoteCountBySyncStatus());
            }

            categoryList.add(starCategory);
            categoryList.add(recentCategory);
            categoryList.add(unSyncCategory);

            // Section headers are rebuilt each time and flagged as group names; the private header
            // always lands at position 3, just after the summary rows.
            Category privateSectionCategory = new Category();
            privateSectionCategory
                    .setName(getString(R.string.private_category_section_title));
            privateSectionCategory.setIsGroupName(true);
            privateSectionCategory.setAccessLevel(0);

            categoryList.add(privateSectionCategory);
            categoryList.addAll(privateList);

            Category publicSectionCategory = new Category();
            publicSectionCategory
                    .setName(getString(R.string.public_category_section_title));
            publicSectionCategory.setIsGroupName(true);
            publicSectionCategory.setAccessLevel(1);

            categoryList.add(publicSectionCategory);
            categoryList.addAll(publicList);

            // The adapter is created once; later rebuilds hand the new list to the existing
            // adapter instead of replacing it.
            if (adapter == null) {
                adapter = new CategoryAdapter(context, categoryList);
                listView.setAdapter(adapter);
            } else {
                adapter.updateCategoryList(categoryList);
            }
        }
    }

    private class SyncServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context contex, Intent intent) {
            // Any of the registered broadcasts rebuilds the category rows from storage and then
            // recounts the summary rows.
            reloadCategoryList();
            refresh();
        }
    }

    /**
     * Reads the current categories from storage; a null result keeps the previous list on screen.
     */
    private void reloadCategoryList() {
        List<Category> list = MaiKuStorageV2.getCategoryList();
        if (list != null) {
            if (categoryList != null && categoryList.size() == list.size()) {
                showData(list);
            } else {
                showData(list);
            }
        }
    }

    private void reloadAndSync() {
        reloadCategoryList();
        // Sync runs after the local rebuild, so the deletion is already visible before syncing
        // starts.
        Inote.instance.startSync();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean ret = false;
        // Back is handled on key-up by the parent activity and consumed; all other keys and
        // actions fall through to default dispatch.
        if (event.getAction() == KeyEvent.ACTION_UP) {
            switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_BACK:
                getParent().onBackPressed();
                ret = true;
                break;

            default:
                break;
            }
        }

        if (!ret) {
            ret = super.dispatchKeyEvent(event);
        }
        return ret;
    }

    @Override
    public void startActivity(Intent intent) {
        // Clears the sync service's static lock flag before every launch that goes through this
        // activity's startActivity.
        MaiKuSyncService.needLock = false;
        super.startActivity(intent);
    }

}

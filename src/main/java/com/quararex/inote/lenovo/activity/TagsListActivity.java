/*
 * Lists the stored tags inside a tab group, opens a note list filtered by a tapped tag, and
 * deletes a tag from a long-press menu. The list is backed by one cursor that the first refresh
 * creates and later refreshes requery. Refresh runs on resume, on sync broadcasts other than
 * category syncs, and after a delete. A delete goes from the context menu to a confirmation dialog
 * to DeleteTagTask, with selectedPosition carrying the pressed row between those steps. A logout
 * broadcast finishes the activity.
 */
package com.quararex.inote.lenovo.activity;

import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.quararex.inote.lenovo.Inote;
import com.quararex.inote.lenovo.R;
import com.quararex.inote.lenovo.activity.tabgroup.TabGroupActivity;
import com.quararex.inote.lenovo.adapter.TagsAdapter;
import com.quararex.inote.lenovo.api.MaiKuStorageV2;
import com.quararex.inote.lenovo.api.MaiKuSyncService;
import com.quararex.inote.lenovo.model.Tag;
import com.quararex.inote.lenovo.util.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;

public class TagsListActivity extends BaseActivity {
	private Cursor mCursor;
	private ListView listView;
	private BroadcastReceiver syncReceiver;
	/**
	 * Row index recorded when the context menu opens; the confirm button later rebuilds the Tag
	 * from this index.
	 */
	private int selectedPosition;

	public enum TagListMenu {
		DELETE
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tagslist);
		listView = (ListView) findViewById(R.id.taglistView);
		listView.setEmptyView(findViewById(R.id.empty));
		listView.setOnItemClickListener(ontagItemClickListener);
		listView.setOnCreateContextMenuListener(this);
		listView.setDivider(null);
		TextView navTitleView = (TextView) findViewById(R.id.nav_title_label);
		navTitleView.setText(getString(R.string.tag));
		ImageButton syncBtn = (ImageButton) findViewById(R.id.nav_sync_btn);
		syncBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The sync call goes to the parent's parent, two levels above this activity,
				// rather than to the immediate parent.
				Inote.instance.startSyncByAction(getParent().getParent(), 3);
			}
		});
		initReceiver();
	}

	@Override
	protected void onResume() {
		super.onResume();
		refresh();
	}

	@Override
	public boolean onSearchRequested() {
		// When hosted in an ActivityGroup, search is handed to the group so that its search
		// handling applies.
		if (getParent() instanceof ActivityGroup) {
			return getParent().onSearchRequested();
		} else {
			return super.onSearchRequested();
		}
	}

	@Override
	protected void onDestroy() {
		// Both receivers were registered in initReceiver from onCreate, so they are unregistered
		// here. The empty catch lets teardown continue if stopManagingCursor fails, for example
		// when mCursor is still null.
		unregisterReceiver(syncReceiver);
		unregisterReceiver(finsihReceiver);
		try {
			stopManagingCursor(mCursor);
		} catch (Exception e) {
		}
		super.onDestroy();
	}

	public void refresh() {

		// The first call builds the cursor and adapter and lets the activity manage the cursor's
		// lifecycle; later calls only requery and notify, reusing both.
		if (mCursor == null) {
			mCursor = MaiKuStorageV2.getTagListCursor();
			startManagingCursor(mCursor);
			// The adapter binds the cursor's "name" column to the tag_item_name view of each row.
			adapter = new TagsAdapter(this, R.layout.tagitem, mCursor,
					new String[] { "name" },
					new int[] { R.id.tag_item_name }, true);
			listView.setAdapter(adapter);
		} else {
			mCursor.requery();
			adapter.notifyDataSetChanged();
		}
	}

	private void initReceiver() {
		syncReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				String key = intent.getStringExtra("key");
				// category-only syncs do not affect the tag list
				if (!"s_category".equals(key)) {
					refresh();
				}
			}

		};
		registerReceiver(syncReceiver, new IntentFilter("com.sdo.note.sync"));
		// The logout broadcast closes this list.
		finsihReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				TagsListActivity.this.finish();
			}
		};
		registerReceiver(finsihReceiver, new IntentFilter("com.sdo.note.loginout"));
	}

	private AdapterView.OnItemClickListener ontagItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Tapping a row opens NoteListActivity as a child of the tab group under the
			// "notelist" key, passing the tag's name as the "tag" extra.
			Tag tag = getTagFromCursor(parent, position);
			Intent intent = new Intent(getParent(), NoteListActivity.class);
			intent.putExtra("tag", tag.getName());
			((TabGroupActivity) getParent()).startChildActivity("notelist",
					intent);
		}
	};
	private BroadcastReceiver finsihReceiver;

	TagsAdapter adapter;

	/**
	 * Returns null for a negative position. Otherwise it reads columns 0, 1 and 2 as id, name and
	 * color, so the cursor's column order must match.
	 */
	private Tag getTagFromCursor(AdapterView<?> parent, int position) {
		Tag tag = null;
		if (position >= 0) {
			Cursor cursor = (Cursor) parent.getItemAtPosition(position);
			tag = new Tag();
			tag.setId(cursor.getLong(0));
			tag.setName(cursor.getString(1));
			tag.setColor(cursor.getString(2));
		}
		return tag;
	}

	@Override
	public void onCreateContextMenu(ContextMenu conMenu, View view,
			ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// The context menu only stores the row here; onContextItemSelected reads the item ID and
		// not the menu info.
		selectedPosition = info.position;
		conMenu.add(1, TagListMenu.DELETE.ordinal(),
				TagListMenu.DELETE.ordinal(), getString(R.string.delete));
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Item IDs are enum ordinals, so DELETE is ID 0.
		if (item.getItemId() == TagListMenu.DELETE.ordinal()) {
			showDialog(DIALOG_DELETE_SURE);
		}
		return super.onContextItemSelected(item);
	}
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Back on key-up goes to the parent's onBackPressed and the event is reported as consumed;
		// other keys, and back on key-down, go to the default dispatch.
		if(event.getAction() == KeyEvent.ACTION_UP
				&& event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			getParent().onBackPressed();
		} else {
			return super.dispatchKeyEvent(event);
		}
		return true;
	}
	private static final int DIALOG_WAIT_DELETE = 0;
	private static final int DIALOG_DELETE_SURE = 1;

	@Override
	public void startActivity(Intent intent) {
		// Clears the sync service's needLock flag before every activity started from here.
		MaiKuSyncService.needLock = false;
		super.startActivity(intent);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_WAIT_DELETE:
			// Both dialogs use the parent as context because this activity is embedded in the
			// group.
			ProgressDialog progressDialog = new ProgressDialog(getParent());
			progressDialog.setMessage(getString(R.string.delete_tag_loading));
			dialog = progressDialog;
			break;
		case DIALOG_DELETE_SURE:
			dialog = new AlertDialog.Builder(getParent())
					.setMessage(R.string.tag_delete_Tip)
					.setPositiveButton(R.string.submit,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// The Tag is rebuilt at confirm time from the row saved when
									// the context menu opened.
									Tag tag = getTagFromCursor(listView,
											selectedPosition);
									new DeleteTagTask().execute(tag);
								}
							}).setNegativeButton(R.string.cancel, null)
					.create();
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	/**
	 * Shows a progress dialog, deletes the tag and rewrites affected notes in the background, then
	 * refreshes the list. It calls removeDialog so the progress dialog is built fresh on the next
	 * delete.
	 */
	private class DeleteTagTask extends AsyncTask<Tag, Integer, Boolean> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showDialog(DIALOG_WAIT_DELETE);
		}

		@Override
		protected Boolean doInBackground(Tag... params) {
			Tag tag = params[0];
			MaiKuStorageV2.deleteTag(tag);
			// strip the deleted tag from every note that carried it
			Cursor cursor = MaiKuStorageV2.getNotesByTag(tag.getName());
			if (cursor != null) {
				while (cursor.moveToNext()) {
					long note_id = cursor.getLong(0);
					String tags = cursor.getString(1);
					ArrayList<String> tagList = new ArrayList<String>(Arrays
							.asList(tags.split(",")));
					tagList.remove(tag.getName());
					tags = StringUtil.join(tagList, ",");
					MaiKuStorageV2.getInstance().updateNoteTag(note_id, tags);
				}
				cursor.close();
			}
			// onPostExecute ignores the result and passes it only to super, so null is returned.
			return null;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			refresh();
			removeDialog(DIALOG_WAIT_DELETE);
		}

	}

}

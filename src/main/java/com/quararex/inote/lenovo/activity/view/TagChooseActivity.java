/*
 * Shows every stored tag in a list, lets the user tick or untick them, and returns the ticked set
 * as a comma-joined "tags" extra in the result. refresh() runs on each resume. The first call
 * opens the tag cursor, builds the adapter and seeds its selection from the incoming "tags" extra.
 * Later calls keep the adapter's current selection and requery the cursor so tags added in
 * TagEditActivity appear. Row clicks toggle a name in the adapter's set, and both the system back
 * key and the on-screen back button finish through saveNoteTags().
 */
package com.quararex.inote.lenovo.activity.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.quararex.inote.lenovo.R;
import com.quararex.inote.lenovo.activity.BaseActivity;
import com.quararex.inote.lenovo.adapter.TagsAdapter;
import com.quararex.inote.lenovo.api.MaiKuStorageV2;
import com.quararex.inote.lenovo.util.StringUtil;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class TagChooseActivity extends BaseActivity {
	private ListView listView;
	private Cursor mCursor;
	private TagsAdapter adapter;
	private View viewEmpty;
	private View footView;
	
	private String tags = "";
	private AdapterView.OnItemClickListener onCursorItemClickListener = new AdapterView.OnItemClickListener() {

		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Cursor obj = (Cursor) parent.getItemAtPosition(position);
			// column 1 holds the tag name
			String name = obj.getString(1);
            
			// Clicking a ticked tag removes it and clicking an unticked one adds it;
			// notifyDataSetChanged() then redraws the rows so each tick follows the set returned
			// by adapter.getTags().
			Set<String> tags = adapter.getTags();
			if (tags.contains(name))
				tags.remove(name);
			else tags.add(name);
			adapter.notifyDataSetChanged();
		}

	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tags_choose_list);
		initView();
	}

	private void initView() {
		viewEmpty = findViewById(R.id.empty);
		listView = (ListView) findViewById(R.id.tagchooselistview);
		footView = getLayoutInflater().inflate(R.layout.bottom_mask_view, null);
		// The footer is added as not selectable, so taps on it never reach
		// onCursorItemClickListener, which casts each clicked item to a Cursor.
		listView.addFooterView(footView, null, false);
		listView.setOnItemClickListener(onCursorItemClickListener);
		listView.setOnCreateContextMenuListener(this);
		listView.setDivider(null);
		
		findViewById(R.id.nav_back_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				saveNoteTags();
			}
		});
		
		findViewById(R.id.addtag_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				TagEditActivity.show(TagChooseActivity.this);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every return to this screen, including after TagEditActivity closes, so the list
		// can pick up new tags.
		refresh();
	}

	private void saveNoteTags() {
		// The joined order follows the set's iteration order, not the order in which tags were
		// ticked.
		String tags = StringUtil.join(adapter.getTags(), ",");
		Intent intent = new Intent();
		intent.putExtra("tags", tags);
		setResult(Activity.RESULT_OK, intent);
		finish();
	}
	
	@Override
	public void onBackPressed() {
		saveNoteTags();
		super.onBackPressed();
	}
	
	public static void show(Context context, long _noteID) {
		Intent i = new Intent();
		i.setClass(context, TagChooseActivity.class);
		i.putExtra("noteID", _noteID);
		context.startActivity(i);
	}

	private void refresh() {
		boolean empty = true;
		// Re-read on every refresh, but only the first refresh applies it to the adapter, so tags
		// ticked before leaving for TagEditActivity are kept when the user comes back.
		tags = getIntent().getStringExtra("tags");
		if (tags == null) tags = "";
		if (mCursor == null) {
			mCursor = MaiKuStorageV2.getTagListCursor();
			startManagingCursor(mCursor);
			adapter = new TagsAdapter(this, R.layout.tagitem, mCursor, new String[] { "name" },
					new int[] { R.id.tag_item_name}, false);
			
			// "work,home" becomes {"work","home"}; an empty extra splits into a single "", which
			// the next line removes so no empty tag counts as ticked.
			Set<String> hashTags = new HashSet<String>(Arrays.asList(tags.split(",")));
			hashTags.remove("");
			adapter.setTags(hashTags);
			
			listView.setAdapter(adapter);
		} else {
			Set<String> hashTags = new HashSet<String>(adapter.getTags());
			hashTags.remove("");
			try {
				adapter.setTags(hashTags);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Requery picks up tags saved while this screen was paused, for example by
			// TagEditActivity.
			mCursor.requery();
		}

		int c = mCursor.getCount();
		if (c != 0) empty = false;
		// The empty view is attached only when the cursor has no rows, and the footer is hidden in
		// the same case.
		if (empty) listView.setEmptyView(viewEmpty);
		footView.setVisibility(empty ? View.GONE : View.VISIBLE);
	}
}

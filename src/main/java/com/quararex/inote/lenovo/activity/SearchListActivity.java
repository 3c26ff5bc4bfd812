/*
 * Searches notes by a typed keyword and lists the matches. The button, the IME search action and
 * Enter all run searchHandler. It checks the key, closes the previous cursor, fetches a new one
 * from MaiKuStorageV2, and hands it to showData, which binds it through NoteListAdapter and
 * switches between the loading and empty views. Tapping a row opens NoteViewActivity with the
 * search key. A receiver registered in onCreate and unregistered in onDestroy finishes the screen
 * when the "com.sdo.note.loginout" broadcast arrives.
 */
package com.quararex.inote.lenovo.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.quararex.inote.lenovo.R;
import com.quararex.inote.lenovo.adapter.NoteListAdapter;
import com.quararex.inote.lenovo.api.MaiKuStorageV2;
import com.quararex.inote.lenovo.util.UIUtil;

public class SearchListActivity extends BaseActivity {
	private View viewLoading;// 界面加载过程需要等待的view
	private View viewEmpty;// 没有搜索结果时显示的view

	private ListView note_list;
	private EditText searchEditText ;

    /**
     * The current result cursor; it is replaced on each search, and the old one is closed first.
     */
    private Cursor noteListCursorByKey;
    
    private String searchKey;
    
    /**
     * Kept so that a new message cancels the one still showing instead of queuing behind it.
     */
    private Toast mToast;

	private final Activity context = this;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.searchview);
		
		note_list = (ListView) findViewById(R.id.note_list);
		
		viewEmpty = findViewById(R.id.empty);
		viewLoading = findViewById(R.id.load);
		
		
		note_list.setEmptyView(viewEmpty);
		note_list.setOnItemClickListener(onCursorItemClickListener);
		note_list.setDivider(null);
		
		searchEditText = (EditText) findViewById(R.id.searhEditText);
		View btn = findViewById(R.id.searchBtn);
		btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				searchKey = searchEditText.getText().toString();
				searchHandler();
			}
		});
		searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				Log.i("maiku", "The edit action is " + actionId);
				// The event is null for plain IME actions, so it is checked before reading the key
				// code. Returning true consumes every editor action, including ones that do not
				// start a search.
				if(actionId == EditorInfo.IME_ACTION_SEARCH || (event != null && KeyEvent.KEYCODE_ENTER == event.getKeyCode())) {
					searchKey = v.getText().toString();
					searchHandler();
				}
				return true;
			}
		});
		
		registerReceiver(finsihReceiver, new IntentFilter("com.sdo.note.loginout"));
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Exceptions from releasing the cursor are swallowed so that the receiver below is still
		// unregistered.
		try { stopManagingCursor(noteListCursorByKey); } catch(Exception e) {};
		unregisterReceiver(finsihReceiver);
	}
	
	private void searchHandler() {
		// Blank or whitespace-only keys do nothing.
		if(searchKey == null || searchKey.trim().length() == 0) return;
		
		// "%*" matches a key made only of percent signs. For example, "%%" becomes "'%'" and shows
		// no toast, while "meeting" shows the search toast and is passed on unchanged.
		if(searchKey.trim().matches("%*")) {
			searchKey = "'%'";
		} else {
			showToast(getString(R.string.menu_search) + " " + searchKey+" ");
		}
		
		UIUtil.hideKeyboardWithEditText(searchEditText, context);
		
		viewLoading.setVisibility(View.VISIBLE);
		// The loading view acts as the list's empty view while the query runs; showData switches
		// it back when there are no rows.
		note_list.setEmptyView(viewLoading);
	  
		// The previous cursor is unmanaged and closed before the field is overwritten, so it is
		// not left open.
		if (noteListCursorByKey != null && !noteListCursorByKey.isClosed()) {
			stopManagingCursor(noteListCursorByKey);
			noteListCursorByKey.close();
		}
		
		noteListCursorByKey = MaiKuStorageV2.getNoteListCursorByKey(searchKey);
		showData(noteListCursorByKey);
		
	}
	private void showData(Cursor cursor) {
		// The cursor's lifecycle is tied to the activity.
		startManagingCursor(cursor);
		// The "title" and "updateTime" columns fill the note_title and note_detail views of each
		// row.
		ListAdapter adapter = new NoteListAdapter(this, 
				R.layout.noteitem, 
				cursor, 
				new String[]{ "title", "updateTime"},
				new int[]{R.id.note_title, R.id.note_detail});
		note_list.setAdapter(adapter);
		
		// With zero rows, the loading view is hidden, the no-result view is shown with a toast.
		// With rows, the list itself hides whichever empty view is attached.
		if(noteListCursorByKey.getCount() == 0) {
			viewLoading.setVisibility(View.GONE);
			note_list.setEmptyView(viewEmpty);
			viewEmpty.setVisibility(View.VISIBLE);
			showToast(getString(R.string.note_not_find_tip));
			return;
		} else viewEmpty.setVisibility(View.GONE);
	}

	// Cursor游标单条目点击监听器
	private AdapterView.OnItemClickListener onCursorItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view,
				int position, long id) {

			if (position >= 0) {
				Cursor cursor = (Cursor) adapterView.getItemAtPosition(position);
				// Column 3 of the row cursor is taken as the note id; the search key is passed
				// along with it.
				long notId = cursor.getLong(3);
				cursor.getInt(7);
				NoteViewActivity.show(context, notId, null, null, null, 0L, searchKey);
			}
		}
	};
	
	private BroadcastReceiver finsihReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};

	private void showToast(String str) {
		// Cancelling the previous toast keeps quick repeated searches from stacking messages.
		if (mToast != null) {
			mToast.cancel();
		}
		mToast = Toast.makeText(context, str, Toast.LENGTH_SHORT);
		mToast.show();
	}
	
}

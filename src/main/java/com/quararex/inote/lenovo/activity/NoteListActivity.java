/*
 * Shows one filtered list of notes (all notes, one category, one tag, starred, recently viewed or
 * unsynced), chosen from the starting intent's "id", "type" and "tag" extras. onCreate fixes the
 * filter and title, and refresh builds or requeries the cursor-backed adapter on each resume and
 * on each sync broadcast. Taps and context-menu actions resolve a row through getNoteFromCursor,
 * with selectedPosition carrying the row into later dialog callbacks and the background decrypt
 * task. Encrypted notes go through a password dialog, a loading dialog and NoteLoadContent before
 * NoteViewActivity opens. Dialogs, share intents and the sync button are mostly hosted on the
 * parent or grandparent activity.
 */
package com.quararex.inote.lenovo.activity;

import android.app.Activity;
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
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lenovo.lps.reaper.sdk.AnalyticsTracker;
import com.quararex.inote.lenovo.Inote;
import com.quararex.inote.lenovo.R;
import com.quararex.inote.lenovo.adapter.NoteListAdapter;
import com.quararex.inote.lenovo.api.MaiKuHttpApiV2;
import com.quararex.inote.lenovo.api.MaiKuStorageV2;
import com.quararex.inote.lenovo.api.MaiKuSyncService;
import com.quararex.inote.lenovo.model.Category;
import com.quararex.inote.lenovo.model.Note;
import com.quararex.inote.lenovo.util.IntentUtils;
import com.quararex.inote.lenovo.util.StringUtil;
import com.quararex.inote.lenovo.util.UserTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class NoteListActivity extends BaseActivity
{
	static final private int DIALOG_DELETE = 1;
	private static final int DIALOG_PWD = 2;
	private static final int DIALOG_LOADING = 3;
	private static final int DOWNLOAD_YOUNI_AT_ANDROIDMARKET =4;
	private static final int NOTE_EDIT_REQUEST = 1;

	/**
	 * Kept as a field so anonymous listeners and the inner task can pass this activity where a
	 * Context is needed.
	 */
	private final Activity context = this;
	private Category category;
	private String tag;
	private String type;
	/**
	 * True when the "id" extra is 0; then queries use category id 0, and login or logout
	 * broadcasts do not close this screen.
	 */
	private boolean isAllNoteShow;
	private View viewLoading;
	private View viewEmpty;
	private ListView listView;
	private NoteListAdapter adapter;
	private BroadcastReceiver syncReceiver;
	private BroadcastReceiver finsihReceiver;
	/**
	 * Built lazily by refresh and then reused through requery; it is set back to null only when
	 * the signed-in user changes.
	 */
	private Cursor noteCursor;

	/**
	 * Built-in category names as stored; the index of each entry matches
	 * its display name in R.array.pre_category.
	 */
	private final static  ArrayList<String> PREATEGORYS = 
		new ArrayList<String>(Arrays.asList(new String[]{
			"默认分类","个人记事/文档","工作相关","网络文章","我的文件","我的相册",
			"学习相关","词库","我的记事"}));
	/**
	 * Display names loaded once from resources on first use and shared by every instance, since
	 * the field is static.
	 */
	private static String[] mPreCategorys = null;
	
	/**
	 * Row index of the note last tapped or long-pressed; the delete, mail and password callbacks
	 * run later and read the row through this value.
	 */
	private Integer selectedPosition;
	/**
	 * Id of the user whose notes the cursor holds; refresh compares it with the current user to
	 * decide whether to rebuild the cursor.
	 */
	private String currenUserID;
	
	private View.OnClickListener onClickListener = new View.OnClickListener()
	{
		public void onClick(View view)
		{
			int viewId = view.getId();
			switch (viewId)
			{
				case R.id.nav_back_btn:
					finish();
					break;
				case R.id.nav_sync_btn:
					// The sync request is sent through the grandparent activity, which hosts this
					// screen two levels deep.
					Inote.instance.startSyncByAction(getParent().getParent(), 3);
					break;
			}
		}
	};

	@Override
	public void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);
		AnalyticsTracker.getInstance().trackEvent("Start", "Start", null, 0);
		setContentView(R.layout.notelist);
		initReceiver();

		currenUserID = Inote.getCurrentUser().getSndaID();
		listView = (ListView) findViewById(R.id.note_list);
		listView.setDivider(null);
		Button backBtn = (Button)findViewById(R.id.nav_back_btn);
		backBtn.setVisibility(View.VISIBLE);
		backBtn.setOnClickListener(onClickListener);
		findViewById(R.id.nav_sync_btn).setOnClickListener(onClickListener);

		viewLoading = findViewById(R.id.load);
		viewEmpty = findViewById(R.id.empty);
		listView.setEmptyView(viewLoading);
		listView.setOnItemClickListener(onCursorItemClickListener);
		listView.setOnCreateContextMenuListener(this);
		TextView navTitleView = (TextView)findViewById(R.id.nav_title_label); 

		Intent intent = getIntent();
		// An id of 0, or no "id" extra at all, selects the all-notes view with the default
		// category; any other id loads that category.
		long cid = intent.getLongExtra("id", 0l);
		type = intent.getStringExtra("type");
		tag = intent.getStringExtra("tag");
		if (cid == 0l)
		{
			isAllNoteShow = true;
			category = MaiKuStorageV2.getDefaultCategory();
			backBtn.setVisibility(View.INVISIBLE);
		}
		else
		{
			category = MaiKuStorageV2.getCategoryBy_ID(cid);
			backBtn.setVisibility(View.VISIBLE);
		}

		// Title precedence matches the query precedence in refresh: type first, then tag, then the
		// category name, with "All notes" when cid is 0.
		if ("star".equals(type))
		{
			navTitleView.setText(getString(R.string.star_notes));
		}
		else if ("lastview".equals(type))
		{
			navTitleView.setText(getString(R.string.recent_notes));
		}
		else if ("unsync".equals(type))
		{
			navTitleView.setText(getString(R.string.un_sync_notes));
		}
		else
		{
			if (tag != null)
			{
				navTitleView.setText(tag);
			}
			else
			{
				if(cid == 0)
				{
					navTitleView.setText(getString(R.string.all_notes));
				}					
				else
				{
					// Must run before the title is set, because it rewrites the category's name in
					// place.
					transCategoryName(category);
					navTitleView.setText(category.getName());
				}	
			}
		}
	}
	
	/**
	 * Replaces a built-in category name with its display name.
	 * @param cat	The category
	 */
	private void transCategoryName(Category cat)
	{
		if(mPreCategorys == null)
			mPreCategorys = context.getResources().getStringArray(R.array.pre_category);
		// A name found in the list is swapped for the entry at the same index, e.g. "工作相关" at
		// index 2 becomes mPreCategorys[2]; any other name is left as it is.
		int index = PREATEGORYS.indexOf(cat.getName());
		if(index!=-1)
			cat.setName(mPreCategorys[index]);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Requeries on every return to this screen, so edits made in other screens appear in the
		// list.
		refresh();
	}

	@Override
	public boolean onSearchRequested()
	{
		if (getParent() instanceof ActivityGroup)
		{
			return getParent().onSearchRequested();
		}
		return super.onSearchRequested();
	}

	@Override
	protected void onDestroy()
	{
		unregisterReceiver(syncReceiver);
		unregisterReceiver(finsihReceiver);
		// Closing is wrapped so a cursor that was never created, or is already closed, does not
		// stop onDestroy.
		try
		{
			stopManagingCursor(noteCursor);
			noteCursor.close();
		}
		catch (Exception e)
		{
		}
		super.onDestroy();
	}

	private void initReceiver()
	{
		syncReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				String key = intent.getStringExtra("key");
				// Every sync broadcast refreshes the list except one whose "key" extra is
				// "s_category".
				if (!"s_category".equals(key))
				{
					refresh();
				}
			}
		};
		registerReceiver(syncReceiver, new IntentFilter("com.sdo.note.sync"));

		finsihReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				// Single-list screens close on login or logout; the all-notes screen stays and
				// rebuilds its cursor for the new user on the next refresh.
				if (!isAllNoteShow)
				{
					finish();
				}
			}
		};
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.sdo.note.login");
		intentFilter.addAction("com.sdo.note.loginout");
		registerReceiver(finsihReceiver, intentFilter);
	}

	private void refresh()
	{
		// With no user id captured in onCreate, nothing is ever queried.
		if(null == currenUserID) return;
		// When another user has signed in, the old cursor is dropped so that the branch below
		// builds a new query for the new user.
		if (!currenUserID.equals(Inote.getUserSndaID()) && noteCursor != null)
		{
			try
			{
				stopManagingCursor(noteCursor);
				noteCursor.close();
				currenUserID = Inote.getUserSndaID();
			}
			catch (Exception e)
			{
			}
			noteCursor = null;
		}
		if (noteCursor == null)
		{
			// Branch order matches the title chosen in onCreate; the all-notes view passes
			// category id 0.
			if ("star".equals(type))
			{
				noteCursor = MaiKuStorageV2.getNoteListCursorByStar();
			}
			else if ("lastview".equals(type))
			{
				noteCursor = MaiKuStorageV2.getNoteListCursorBylastViewTime();
			}
			else if ("unsync".equals(type))
			{
				noteCursor = MaiKuStorageV2.getNoteListCursorBySyncStatus();
			}
			else
			{
				if (tag != null)
				{
					noteCursor = MaiKuStorageV2.getNoteListCursorByTags(this.tag);
				}
				else
				{
					noteCursor = MaiKuStorageV2.getNoteListCursorByCate_id(isAllNoteShow ? 0 : category.get_ID());
				}
			}
			// The activity manages the cursor's lifecycle; onDestroy and the user-change path stop
			// managing it before closing it.
			startManagingCursor(noteCursor);
			adapter = new NoteListAdapter(this, R.layout.noteitem, noteCursor, new String[] { "title", "content" },
				new int[] { R.id.note_title, R.id.note_detail });
			listView.setAdapter(adapter);
		}
		else
		{
			noteCursor.requery();
			adapter.notifyDataSetChanged();
		}
		// The list starts with the loading view as its empty view; once a query returns no rows,
		// the empty view takes its place.
		if (noteCursor.getCount() == 0)
		{
			viewLoading.setVisibility(View.GONE);
			listView.setEmptyView(viewEmpty);
		}
	}

	/**
	 * Builds a partial Note from fixed column indexes: 0 rid, 3 _ID, 6 version, 7 encrypted flag,
	 * 8 content. Every query used in refresh must keep these column positions. Returns null for a
	 * negative position or when the adapter gives no cursor.
	 */
	private Note getNoteFromCursor(AdapterView<?> adapterView, int position)
	{
		Note note = null;
		if (position >= 0)
		{
			Cursor cursor = (Cursor) adapterView.getItemAtPosition(position);
			if (cursor != null)
			{
				note = new Note();
				note.setRid(cursor.getString(0));
				note.set_ID(cursor.getInt(3));
				note.setVersion(cursor.getString(6));
				note.setEncrypted(cursor.getInt(7));
				note.setContent(cursor.getString(8));
			}
		}
		return note;
	}

	private AdapterView.OnItemClickListener onCursorItemClickListener = new AdapterView.OnItemClickListener()
	{
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			Note note = getNoteFromCursor(parent, position);
			if (note != null)
			{
				selectedPosition = position;
				// An encrypted flag of 1 needs a network connection and a password before the note
				// can be shown; otherwise the note opens directly.
				if (note.getEncrypted() == 1)
				{
					if (!Inote.isConnected())
					{
						Toast.makeText(context, getString(R.string.connection_error), Toast.LENGTH_LONG).show();
					}
					else
					{
						showDialog(DIALOG_PWD);
					}
				}
				else
				{
					NoteViewActivity.show(getParent(), note.get_ID(), null, type, tag, isAllNoteShow ? 0l : category
						.get_ID(), null);
				}

			}
		}
	};

	@Override
	public void onCreateContextMenu(ContextMenu conMenu, View view, ContextMenu.ContextMenuInfo menuInfo)
	{
		// The long-pressed row is stored before the menu appears, because the delete and mail
		// dialogs read it after the menu has closed.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		selectedPosition = info.position;
		// Each item's id and order are the NoteMenu ordinals, and onContextItemSelected matches on
		// those same ordinals.
		conMenu.add(1, NoteMenu.DETAIL.ordinal(), NoteMenu.DETAIL.ordinal(), getString(R.string.view_note));
		conMenu.add(1, NoteMenu.EDIT.ordinal(), NoteMenu.EDIT.ordinal(), getString(R.string.edit_note));
		conMenu.add(1, NoteMenu.DELETE.ordinal(), NoteMenu.DELETE.ordinal(), getString(R.string.delete));
		conMenu.add(1, NoteMenu.MAIL.ordinal(), NoteMenu.MAIL.ordinal(), getString(R.string.share));
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		// The row comes from the menu info, so DETAIL and EDIT act on the item that was pressed
		// without relying on selectedPosition.
		Note note = getNoteFromCursor(listView, menuInfo.position);
		if (item.getItemId() == NoteMenu.DETAIL.ordinal())
		{
			if (note.getEncrypted() == 1)
			{
				if (!Inote.isConnected())
				{
					Toast.makeText(context, getString(R.string.connection_error), Toast.LENGTH_LONG).show();
				}
				else
				{
					showDialog(DIALOG_PWD);
				}
				return true;
			}
			NoteViewActivity.show(getParent(), note.get_ID(), null, type, tag, isAllNoteShow ? 0l : category.get_ID(), null);
		}
		else if (item.getItemId() == NoteMenu.EDIT.ordinal())
		{
			if (note.getEncrypted() == 1)
			{
				if (!Inote.isConnected())
				{
					Toast.makeText(context, getString(R.string.connection_error), Toast.LENGTH_LONG).show();
				}
				else
				{
					showDialog(DIALOG_PWD);
				}
				return true;
			}
			// The edit screen starts from the grandparent with NOTE_EDIT_REQUEST as its request
			// code.
			NoteEditActivity.show(context.getParent().getParent(), note.get_ID(), NOTE_EDIT_REQUEST);
		}
		else if (item.getItemId() == NoteMenu.SHARE_YOUNI.ordinal())
		{
			// The note is reloaded in full by id, because the cursor row only fills a few fields.
			note = MaiKuStorageV2.getNoteBy_ID(note.get_ID());
			boolean result = IntentUtils.isIntentAvailable(this, "com.quararex.youni.newchat.send");
			if(result)
			{
				Intent mailIntent = new Intent("com.quararex.youni.newchat.send");
				mailIntent.setType("text/plain");
				// The shared text is the note's content with HTML tags removed and passed through
				// StringUtil.left with 70 and "".
				mailIntent.putExtra(android.content.Intent.EXTRA_TEXT, StringUtil.left(
					StringUtil.removeHtmlTag(note.getContent(), true), 70, ""));
				try
				{
					startActivity(mailIntent);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			else
			{
				showDialog(DOWNLOAD_YOUNI_AT_ANDROIDMARKET);		
			}
		}
		else if (item.getItemId() == NoteMenu.MAIL.ordinal())
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(getParent());
			builder.setMessage(getString(R.string.send_share_tip))
			.setCancelable(false)
			.setPositiveButton(getString(R.string.alert_ok), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					// Runs after the user confirms, so the note is taken again from
					// selectedPosition, then reloaded by id to get its title and full content.
					Note tmpNote = getNoteFromCursor(listView, selectedPosition);
					tmpNote = MaiKuStorageV2.getNoteBy_ID(tmpNote.get_ID());
					Intent it = new Intent(Intent.ACTION_SEND);
					it.setType("text/plain");
					it.putExtra(Intent.EXTRA_SUBJECT, tmpNote.getTitle());
					String plainText = StringUtil.removeHtmlTag(tmpNote.getContent(), true);
					it.putExtra(Intent.EXTRA_TEXT, new StringBuilder(getString(R.string.share_head)).append(plainText)
						.toString());
					// An extra "identity" with value "mk" is added to the send intent besides the
					// subject and text.
					it.putExtra("identity", "mk"); 
					getParent().getParent().startActivity(Intent.createChooser(it, getString(R.string.share_dialog_title)));
				}
			}).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					dialog.cancel();
				}
			});
			builder.create();
			builder.show();
		}
		else
		{
			// Any other id, which among the items added to this menu is only DELETE, opens the
			// confirm dialog.
			showDialog(DIALOG_DELETE);
		}
		return super.onContextItemSelected(item);
	}
	
	/**
	 * Creates dialogs for showDialog. The framework keeps each one and reuses it, except the
	 * loading dialog, which removeDialog discards so each decrypt gets a new one.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog result = null;
		switch (id)
		{
			case DIALOG_DELETE:
				result = new AlertDialog.Builder(getParent()).setMessage(R.string.title_note_deleteTip)
						.setPositiveButton(R.string.alert_delete, new DialogInterface.OnClickListener()
						{

							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								// After deleting, a sync is started, the category list is told to
								// refresh by broadcast, and this list is requeried.
								MaiKuStorageV2.deleteNoteByStatus(getNoteFromCursor(listView, selectedPosition), false);
								Inote.instance.startSync();
								sendBroadcast(new Intent("REFRESH_CATEGORY_LIST"));
								refresh();
							}
						}).setNegativeButton(R.string.cancel, null).create();
				break;
			case DIALOG_PWD:
				result = getPasswordEditDialog();
				break;
			case DIALOG_LOADING:
				ProgressDialog progressDialog = new ProgressDialog(getParent());
				result = progressDialog;
				progressDialog.setMessage(getString(R.string.sync_Decryption));
				progressDialog.setIndeterminate(true);
				progressDialog.setCancelable(true);
				break;
			case DOWNLOAD_YOUNI_AT_ANDROIDMARKET:
				result = new AlertDialog.Builder(getParent()).setMessage(getString(R.string.update_youni_tip))
						.setPositiveButton(getString(R.string.down), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						Intent intent =new Intent(); 
						intent.setAction("android.intent.action.VIEW");
						Uri content_uri_browsers =Uri.parse("http://apps.example/res/apk/776/Youni.apk"); 
						intent.setData(content_uri_browsers); 
						intent.setClassName("com.android.browser","com.android.browser.BrowserActivity"); 
						startActivity(intent); 
					
					}
				}).setNegativeButton(R.string.cancel, null).create();
				break;
		}
		return result;
	};
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		// The password dialog is reused between shows, so its field is cleared each time before
		// the keyboard is raised.
		if (id == DIALOG_PWD)
		{
			EditText passwordEditText = (EditText) dialog.findViewById(R.id.passwordEditText);
			passwordEditText.setText("");
			popKeyboardWithEditText(passwordEditText);
			passwordEditText.requestFocus();
		}
	}

	/**
	 * On submit, a non-empty password opens the loading dialog and starts NoteLoadContent; an
	 * empty one shows the password-error toast. Each button then hides the keyboard.
	 */
	private Dialog getPasswordEditDialog()
	{
		LayoutInflater factory = LayoutInflater.from(this);
		final View textView = factory.inflate(R.layout.passworddialog, null);
		DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int whichButton)
			{
				EditText passwordEditText = (EditText) textView.findViewById(R.id.passwordEditText);
				String pwd = passwordEditText.getText().toString();
				if (StringUtil.hasText(pwd))
				{
					showDialog(DIALOG_LOADING);
					new NoteLoadContent().execute(pwd);
					try
					{
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(passwordEditText.getWindowToken(), 0);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
				else
				{
					Toast.makeText(context, getString(R.string.note_pwd_error), Toast.LENGTH_LONG).show();
				}
				try
				{
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(textView.getWindowToken(), 0);
				}
				catch (Exception ex)
				{
				}
			}
		};
		return new AlertDialog.Builder(getParent()).setView(textView).setPositiveButton(R.string.submit, onClickListener)
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
				{

					@Override
					public void onClick(DialogInterface dialogInterface, int i)
					{
						try
						{
							InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(textView.getWindowToken(), 0);
						}
						catch (Exception e)
						{
						}
					}
				}).create();
	}

	/**
	 * Shows the keyboard 200 ms after the call on a Timer thread, letting the dialog appear first;
	 * any failure is ignored.
	 */
	private void popKeyboardWithEditText(final EditText categoryNameEditText)
	{
		TimerTask task = new TimerTask()
		{
			@Override
			public void run()
			{
				try
				{
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(categoryNameEditText, InputMethodManager.SHOW_IMPLICIT);
				}
				catch (Exception e)
				{

				}
			}
		};

		Timer timer = new Timer();
		timer.schedule(task, 200);
	}

	/**
	 * Fetches an encrypted note's content with the entered password off the UI thread, then opens
	 * the note viewer with the result.
	 */
	private class NoteLoadContent extends UserTask<String, Void, Map<String, String>>
	{

		@Override
		public Map<String, String> doInBackground(String... pwd)
		{
			// Stays null when the request throws or returns no content, and onPostExecute treats
			// null as a wrong password.
			Map<String, String> resultMap = null;
			try
			{
				String password = pwd[0];
				Note note = getNoteFromCursor(listView, selectedPosition);
				note.setPassword(password);
				String content = MaiKuHttpApiV2.getNoteContentByPwd(note);
				if (content != null)
				{
					resultMap = new HashMap<String, String>();
					resultMap.put("pwd", password);
					resultMap.put("content", content);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			return resultMap;
		}

		@Override
		public void onPostExecute(Map<String, String> resultMap)
		{
			// The loading dialog is removed on both outcomes before the result is shown.
			removeDialog(DIALOG_LOADING);
			if (resultMap == null)
			{
				Toast.makeText(context, getString(R.string.note_pwd_error), Toast.LENGTH_LONG).show();
			}
			else
			{
				Note note = getNoteFromCursor(listView, selectedPosition);
				// The map holding "pwd" and "content" goes to the viewer, so the note can be shown
				// without asking for the password again.
				NoteViewActivity.show(getParent(), note.get_ID(), resultMap, type, tag, isAllNoteShow ? 0l : category
					.get_ID(), null);
			}
		}

	}

	/**
	 * Ordinals serve as menu item ids and their display order. The Chinese note below asks that
	 * every option be kept and the matching indexes be updated when the order changes.
	 */
	public static enum NoteMenu
	{
		/**
		 * 调整顺序时请务必保留所有选项并修改对应的索引.
		 */
		DETAIL/* 0 */, EDIT/* 1 */, DELETE/* 2 */, MAIL/* 3 */, SHARE_YOUNI/* 4 */
	}

	/**
	 * Every activity started through this method clears MaiKuSyncService.needLock first. Starts
	 * made through the parent or grandparent activity do not pass through here.
	 */
	@Override
	public void startActivity(Intent intent)
	{
		MaiKuSyncService.needLock = false;
		super.startActivity(intent);
	}

}

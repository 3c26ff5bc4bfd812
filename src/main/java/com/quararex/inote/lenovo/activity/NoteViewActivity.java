/*
 * onCreate picks the list cursor from the extras, in the order star, lastview, unsync, then
 * searchKey, then tag, and finally cate_id, and feeds it to the gallery; every display goes
 * through showNote. A plain note is shown at once. An encrypted one without content is kept in
 * pendingNote while the password dialog asks for its password, and the dialog's NoteLoadContent
 * task fetches the content from the server and calls showNote again. note changes only when a note
 * is actually shown, and closeIfNothingShown finishes the screen when a failure leaves nothing
 * displayed.
 */
package com.quararex.inote.lenovo.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.TextView;
import android.widget.Toast;

import com.quararex.inote.lenovo.Inote;
import com.quararex.inote.lenovo.R;
import com.quararex.inote.lenovo.activity.view.MkWebView;
import com.quararex.inote.lenovo.activity.view.NoteInfoActivity;
import com.quararex.inote.lenovo.adapter.HorizontalNoteAdapter;
import com.quararex.inote.lenovo.api.MaiKuHttpApiV2;
import com.quararex.inote.lenovo.api.MaiKuStorageV2;
import com.quararex.inote.lenovo.model.Note;
import com.quararex.inote.lenovo.util.StringUtil;
import com.quararex.inote.lenovo.util.UserTask;

import java.util.HashMap;
import java.util.Map;

/**
 * Shows one note under a strip of the notes of the list it came from (a category, a tag, starred,
 * last viewed, unsynced or a search), which steps to another note on a tap. An encrypted note
 * shows the content the caller decrypted ("content" of the map), or asks for its password.
 */
public class NoteViewActivity extends BaseActivity {
	private static final int DIALOG_PWD = 1;
	private static final int DIALOG_LOADING = 2;
	private static final int NOTE_EDIT_REQUEST = 1;

	/**
	 * The note on screen; it stays the previous one when a later note fails to show, and is null
	 * until the first success.
	 */
	private Note note;
	/** The encrypted note whose password is being asked for. */
	private Note pendingNote;
	private TextView titleView;
	private TextView attachLabel;
	private MkWebView contentView;
	private View editBtn;
	private Gallery gallery;
	private HorizontalNoteAdapter adapter;

	public static void show(Context context, long _id, Map<String, String> decryptedMap, String type, String tag,
			long cateId, String searchKey) {
		Intent intent = new Intent(context, NoteViewActivity.class);
		intent.putExtra("id", _id);
		if (decryptedMap != null) {
			// The map is copied into a HashMap so it can travel as a Serializable extra; onCreate
			// reads it back by casting.
			intent.putExtra("decrypted", new HashMap<String, String>(decryptedMap));
		}
		intent.putExtra("type", type);
		intent.putExtra("tag", tag);
		intent.putExtra("cate_id", cateId);
		intent.putExtra("searchKey", searchKey);
		context.startActivity(intent);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.noteview);
		titleView = (TextView) findViewById(R.id.txtNoteTitle);
		attachLabel = (TextView) findViewById(R.id.attach_btn_label);
		contentView = (MkWebView) findViewById(R.id.txtNoteContent);
		editBtn = findViewById(R.id.note_edit_btn);
		gallery = (Gallery) findViewById(R.id.horizonlistview);
		for (int id : new int[] { R.id.note_back_btn, R.id.note_edit_btn, R.id.note_info_btn, R.id.attach_btn }) {
			findViewById(id).setOnClickListener(onClickListener);
		}

		Intent intent = getIntent();
		// When launched from a widget and the app lock is required, the unlock screen is started
		// on top while this screen still loads underneath.
		if ("widget".equals(intent.getStringExtra("from")) && TabMainActivity.checkNeedShowLockActivity()) {
			PwdSettingActivity.showForDecrypt(this);
		}
		String type = intent.getStringExtra("type");
		String tag = intent.getStringExtra("tag");
		String searchKey = intent.getStringExtra("searchKey");
		Cursor cursor;
		// type takes priority over searchKey, searchKey over tag, and cate_id (default 0) is the
		// fallback.
		if ("star".equals(type)) {
			cursor = MaiKuStorageV2.getNoteListCursorByStar();
		} else if ("lastview".equals(type)) {
			cursor = MaiKuStorageV2.getNoteListCursorBylastViewTime();
		} else if ("unsync".equals(type)) {
			cursor = MaiKuStorageV2.getNoteListCursorBySyncStatus();
		} else if (searchKey != null) {
			cursor = MaiKuStorageV2.getNoteListCursorByKey(searchKey);
		} else if (tag != null) {
			cursor = MaiKuStorageV2.getNoteListCursorByTags(tag);
		} else {
			cursor = MaiKuStorageV2.getNoteListCursorByCate_id(intent.getLongExtra("cate_id", 0));
		}
		// The activity manages the cursor's life, so it is deactivated and requeried with the
		// activity's stops and restarts.
		startManagingCursor(cursor);
		adapter = new HorizontalNoteAdapter(this, R.layout.horizonnoteviewitem, cursor, new String[] { "title" },
			new int[] { R.id.note_title });
		gallery.setAdapter(adapter);
		gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			// Gallery item ids are note _ids from the cursor, and a tap passes no content, so an
			// encrypted note chosen from the strip always asks for its password.
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				showNote(id, null);
			}
		});

		Map<String, String> decryptedMap = (Map<String, String>) intent.getSerializableExtra("decrypted");
		// Only the "content" key of the map is used.
		showNote(intent.getLongExtra("id", 0), decryptedMap == null ? null : decryptedMap.get("content"));
	}

	/**
	 * Shows the note with this _id; an encrypted one needs its decrypted content, else its
	 * password is asked for first.
	 */
	private void showNote(long id, String decryptedContent) {
		Note shown = MaiKuStorageV2.getNoteBy_ID(id);
		if (shown == null) {
			Toast.makeText(this, R.string.note_not_find_tip, Toast.LENGTH_LONG).show();
			closeIfNothingShown();
			return;
		}
		// An encrypted note with supplied content skips the password step; supplied content is
		// ignored for plain notes.
		if (shown.getEncrypted() == 1 && decryptedContent == null) {
			pendingNote = shown;
			// The password is checked by the server, so when offline the request ends here with a
			// toast.
			if (!Inote.isConnected()) {
				Toast.makeText(this, R.string.connection_error, Toast.LENGTH_LONG).show();
				closeIfNothingShown();
			} else {
				showDialog(DIALOG_PWD);
			}
			return;
		}
		note = shown;
		// The view time is recorded only for notes that are actually shown.
		MaiKuStorageV2.updateNoteLastViewTime(note);
		String content = note.getEncrypted() == 1 ? decryptedContent : note.getContent();
		if (content == null) {
			content = "";
		}
		// Plain text is HTML-escaped and its line breaks become <br/>, so "a<b\nc" shows as a<b on
		// one line and c on the next.
		if (!StringUtil.isRichText(content)) {
			content = TextUtils.htmlEncode(content).replace("\n", "<br/>");
		}
		titleView.setText(note.getTitle());
		contentView.loadDataWithBaseURL(null, content, "text/html", "utf-8", null);
		// The edit button is hidden for encrypted notes.
		editBtn.setVisibility(note.getEncrypted() == 1 ? View.GONE : View.VISIBLE);
		attachLabel.setText(getString(R.string.attach_label_format, MaiKuStorageV2.getAttachCountByNote_id(id)));
		// The strip marks the note and moves its selection to the note's position; a note not in
		// the list is marked but leaves the selection where it was.
		adapter.setSelectID(id);
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItemId(i) == id) {
				gallery.setSelection(i);
				break;
			}
		}
	}

	private void closeIfNothingShown() {
		// After a failure, a note that is already on screen keeps the screen open.
		if (note == null) {
			finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == NOTE_EDIT_REQUEST && resultCode == RESULT_OK) {
			// After a saved edit the strip is requeried so a changed title shows, and the same
			// note is redrawn from storage.
			adapter.getCursor().requery();
			showNote(note.get_ID(), null);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == DIALOG_LOADING) {
			// The progress dialog stays up while the password request runs.
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.sync_Decryption));
			progressDialog.setIndeterminate(true);
			return progressDialog;
		}
		if (id != DIALOG_PWD) {
			return super.onCreateDialog(id);
		}
		// The dialog is built once and kept; onPrepareDialog clears its field before each showing.
		final View view = LayoutInflater.from(this).inflate(R.layout.passworddialog, null);
		return new AlertDialog.Builder(this).setView(view)
				.setPositiveButton(R.string.submit, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String pwd = ((EditText) view.findViewById(R.id.passwordEditText)).getText().toString();
						// An empty password is refused without a server request.
						if (StringUtil.hasText(pwd)) {
							showDialog(DIALOG_LOADING);
							new NoteLoadContent().execute(pwd);
						} else {
							Toast.makeText(NoteViewActivity.this, R.string.note_pwd_error, Toast.LENGTH_LONG).show();
							closeIfNothingShown();
						}
					}
				}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						closeIfNothingShown();
					}
				}).setCancelable(false).create();
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Clears the previous password text each time the dialog reappears.
		if (id == DIALOG_PWD) {
			((EditText) dialog.findViewById(R.id.passwordEditText)).setText("");
		}
	}

	private class NoteLoadContent extends UserTask<String, Void, String> {
		@Override
		public String doInBackground(String... pwd) {
			try {
				// The password is carried on pendingNote for the request.
				pendingNote.setPassword(pwd[0]);
				return MaiKuHttpApiV2.getNoteContentByPwd(pendingNote);
			} catch (Exception e) {
				e.printStackTrace();
				// Any exception becomes null, which onPostExecute treats as a password error.
				return null;
			}
		}

		@Override
		public void onPostExecute(String content) {
			// removeDialog rather than dismiss, so the progress dialog is built anew the next time
			// it is needed.
			removeDialog(DIALOG_LOADING);
			if (content == null) {
				Toast.makeText(NoteViewActivity.this, R.string.note_pwd_error, Toast.LENGTH_LONG).show();
				closeIfNothingShown();
			} else {
				// showNote reloads the note by _id and shows the fetched content as its decrypted
				// text.
				showNote(pendingNote.get_ID(), content);
			}
		}
	}

	private View.OnClickListener onClickListener = new View.OnClickListener() {
		public void onClick(View view) {
			switch (view.getId()) {
				case R.id.note_back_btn:
					finish();
					break;
				case R.id.note_edit_btn:
					// The edit result comes back to onActivityResult under NOTE_EDIT_REQUEST.
					NoteEditActivity.show(NoteViewActivity.this, note.get_ID(), NOTE_EDIT_REQUEST);
					break;
				case R.id.note_info_btn:
					NoteInfoActivity.show(NoteViewActivity.this, note.get_ID());
					break;
				case R.id.attach_btn:
					AttachListActivity.showForView(NoteViewActivity.this, note.get_ID());
					break;
			}
		}
	};
}

/*
 * All state flows through one Note object. onCreate loads it by the "id" extra or the saved state,
 * or builds a new one, and records the old title, content, category and tags for isChanged. The
 * camera, the recorder and the attachment and drawing screens call storeNote first, which inserts
 * the note once and sets attachTouched. save makes the note live and commits the edit's
 * attachments with updateAttachForEdit(true), while discard rolls them back with false. Category
 * and tags round-trip through onActivityResult and survive restarts through onSaveInstanceState.
 */
package com.quararex.inote.lenovo.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.quararex.inote.lenovo.Inote;
import com.quararex.inote.lenovo.R;
import com.quararex.inote.lenovo.activity.drawpen.DrawPenActivity;
import com.quararex.inote.lenovo.activity.drawpen.DrawPenConstants;
import com.quararex.inote.lenovo.activity.view.CategoryChooseActivity;
import com.quararex.inote.lenovo.activity.view.TagChooseActivity;
import com.quararex.inote.lenovo.api.MaiKuStorageV2;
import com.quararex.inote.lenovo.model.Category;
import com.quararex.inote.lenovo.model.Note;
import com.quararex.inote.lenovo.provider.WidgetComponent;
import com.quararex.inote.lenovo.util.IOUtil;
import com.quararex.inote.lenovo.util.StringUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;

/**
 * Writes a new note or edits a stored one: title, body, category, tags, photos and attachments.
 * A new note is stored as a deleted draft before any screen that reads it by _id opens; the save
 * button makes it a live note, keeps the attachments added meanwhile and starts a sync, while
 * discarding drops those attachments again.
 */
public class NoteEditActivity extends BaseActivity {
	/**
	 * Request codes for this activity's own startActivityForResult calls, matched in
	 * onActivityResult.
	 */
	private static final int REQUEST_CATEGORY = 1;
	private static final int REQUEST_TAGS = 2;
	private static final int REQUEST_PHOTO = 3;
	private static final int REQUEST_DRAWPEN = 4;
	private static final int DIALOG_NOT_SAVE = 1;

	private Note note;
	/**
	 * These start as empty strings rather than null, so isChanged can call equals on them for a
	 * new note.
	 */
	private String oldTitle = "";
	private String oldContent = "";
	private long oldCateId;
	private String oldTags;
	/** Markup of a rich-text note, kept with the body's text appended; null for plain text. */
	private String richContent;
	/** Set once a screen that can change the stored attachments has been opened. */
	private boolean attachTouched;
	private EditText titleEdit;
	private EditText bodyEdit;
	private Button categoryBtn;
	private Button tagBtn;
	private Button attachBtn;
	private NoteSpeech speech;

	/**
	 * Opens the editor for the note with this _id, or for a new note when the id is 0; the result
	 * is RESULT_OK with the note's "id" once it is saved.
	 */
	public static void show(Activity activity, long _id, int requestCode) {
		Intent intent = new Intent(activity, NoteEditActivity.class);
		intent.putExtra("id", _id);
		activity.startActivityForResult(intent, requestCode);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.noteedit);
		titleEdit = (EditText) findViewById(R.id.iptNoteTitle);
		bodyEdit = (EditText) findViewById(R.id.iptNoteBody);
		categoryBtn = (Button) findViewById(R.id.edit_category_btn);
		tagBtn = (Button) findViewById(R.id.edit_tag_btn);
		attachBtn = (Button) findViewById(R.id.edit_attach_btn_content);
		// NoteSpeech appends recognized text straight into bodyEdit and calls back into storeNote
		// when a recording is finished.
		speech = new NoteSpeech(this, bodyEdit);
		for (int id : new int[] { R.id.cancelButton, R.id.saveButton, R.id.edit_category_btn, R.id.edit_tag_btn,
				R.id.edit_photo_btn, R.id.edit_attach_btn_content, R.id.edit_rich_append, R.id.edit_rich_toPlaneText,
				R.id.edit_scrawl_textview, R.id.edit_pen_textview, R.id.edit_stt_btn, R.id.edit_audio_btn,
				R.id.btnRecordFinish }) {
			findViewById(id).setOnClickListener(onClickListener);
		}

		// After a restart the saved _id wins over the intent extra, so a draft inserted by
		// storeNote is looked up again instead of a second new note being built.
		long id = savedInstanceState != null ? savedInstanceState.getLong("id")
				: getIntent().getLongExtra("id", 0);
		// An id of 0 never reaches storage, and a note that is not found is handled like a new
		// one.
		note = id == 0 ? null : MaiKuStorageV2.getNoteBy_ID(id);
		if (note == null) {
			// New notes go to the category chosen on the main screen, else to the default one.
			note = Note.createNewNote();
			note.setCate_id(Inote.selectCategoryID != 0 ? Inote.selectCategoryID
					: MaiKuStorageV2.getDefaultCategory().get_ID());
		} else {
			oldTitle = note.getTitle() == null ? "" : note.getTitle();
			oldContent = note.getContent() == null ? "" : note.getContent();
			titleEdit.setText(oldTitle);
			// Rich text is checked only for non-empty content. When it is found, the body field is
			// hidden and the mode chooser is shown instead.
			if (StringUtil.hasText(oldContent) && StringUtil.isRichText(oldContent)) {
				// Until the user picks a mode the markup stays as it is.
				richContent = oldContent;
				bodyEdit.setVisibility(View.GONE);
				findViewById(R.id.edit_mode_choose_view).setVisibility(View.VISIBLE);
			} else {
				bodyEdit.setText(oldContent);
			}
		}
		// These are taken before the saved state is restored below, so a category or tags chosen
		// before a rotation still count as changes.
		oldCateId = note.getCate_id();
		oldTags = note.getTags();
		// Restores the category, tags and attachTouched on top of the note that was just loaded,
		// so edits made before the restart are not lost.
		if (savedInstanceState != null) {
			note.setCate_id(savedInstanceState.getLong("cate_id"));
			note.setTags(savedInstanceState.getString("tags"));
			attachTouched = savedInstanceState.getBoolean("attachTouched");
		}
		showCategoryAndTags();
		// A widget launch starts the camera or the recorder only on first creation, not again
		// after a restart.
		if (savedInstanceState == null && WidgetComponent.WIDGET_ACTION_CAMEAR.equals(getIntent().getAction())) {
			takePhoto();
		}
		if (savedInstanceState == null && WidgetComponent.WIDGET_ACTION_RECORD.equals(getIntent().getAction())) {
			speech.recordAudio();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The count changes when an attachment screen adds or deletes some.
		int count = note.get_ID() == 0 ? 0 : MaiKuStorageV2.getAttachCountByNote_id(note.get_ID());
		attachBtn.setText(getString(R.string.attach_label_format, count));
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Once storeNote has run this id is nonzero, which lets onCreate reload the same draft.
		outState.putLong("id", note.get_ID());
		outState.putLong("cate_id", note.getCate_id());
		outState.putString("tags", note.getTags());
		outState.putBoolean("attachTouched", attachTouched);
	}

	private void showCategoryAndTags() {
		Category category = MaiKuStorageV2.getCategoryBy_ID(note.getCate_id());
		categoryBtn.setText(category == null || category.getName() == null ? getString(R.string.default_category)
				: category.getName());
		tagBtn.setText(StringUtil.hasText(note.getTags()) ? note.getTags() : getString(R.string.tags));
	}

	/**
	 * In plain mode this returns the field text. In rich mode it keeps the markup and appends the
	 * typed text as one HTML-escaped paragraph, so markup M plus typed "a<b\nc" gives
	 * M<p>a&lt;b<br/>c</p>. Empty typed text leaves the markup unchanged.
	 */
	private String currentContent() {
		String text = bodyEdit.getText().toString();
		if (richContent == null) {
			return text;
		}
		return StringUtil.hasText(text) ? richContent + "<p>" + TextUtils.htmlEncode(text).replace("\n", "<br/>")
				+ "</p>" : richContent;
	}

	/**
	 * Stores a new note as a draft (still flagged deleted) so that screens reading it by _id find
	 * it; returns the note's _id.
	 */
	public long storeNote() {
		// Only a note without an _id is inserted, with the title and body as they are at that
		// moment. A stored note is left untouched here, so later typing reaches storage only
		// through save.
		if (note.get_ID() == 0) {
			note.setTitle(titleEdit.getText().toString());
			note.setContent(currentContent());
			MaiKuStorageV2.addNote(note);
		}
		// This is set even for a note that is already stored, because the screen opened next may
		// change its attachments; as a result, back always asks before leaving.
		attachTouched = true;
		return note.get_ID();
	}

	private boolean isChanged() {
		// True when attachments may have changed or any field differs from what onCreate recorded.
		// The body is compared in its currentContent form, so choosing append mode and typing
		// nothing compares equal, while converting to plain text counts as a change.
		return attachTouched || !oldTitle.equals(titleEdit.getText().toString())
				|| !oldContent.equals(currentContent()) || oldCateId != note.getCate_id()
				|| !TextUtils.equals(oldTags, note.getTags());
	}

	private void save() {
		// Only the title is trimmed; the content keeps its whitespace.
		String title = titleEdit.getText().toString().trim();
		String content = currentContent();
		// Saving is refused only when the title and body both lack text per StringUtil.hasText and
		// the note has no attachments. A note holding only a photo or a recording can still be
		// saved.
		if (!StringUtil.hasText(title) && !StringUtil.hasText(content)
				&& (note.get_ID() == 0 || MaiKuStorageV2.getAttachCountByNote_id(note.get_ID()) == 0)) {
			Toast.makeText(this, R.string.empty_note_title_and_content_warring, Toast.LENGTH_LONG).show();
			return;
		}
		note.setTitle(title);
		note.setContent(content);
		note.setUpdateTime(new Date());
		// Clearing the delete flag is what turns a draft left by storeNote into a live note.
		note.setDelete(0);
		// A note that was never stored is inserted here, while a draft already inserted by
		// storeNote is updated instead.
		if (note.get_ID() == 0) {
			MaiKuStorageV2.addNote(note);
		} else {
			MaiKuStorageV2.updateNote(note);
			// Notes the server already holds are sent again as updates.
			if (note.getRid() != null) {
				MaiKuStorageV2.updateNoteByStatus(note, false);
			}
		}
		// Commits this edit's attachments with true; discard passes false for the same note.
		MaiKuStorageV2.updateAttachForEdit(note.get_ID(), true);
		// The sync is started and the category lists are told to refresh before the result is set
		// and the screen closes.
		Inote.instance.startSync();
		sendBroadcast(new Intent("REFRESH_CATEGORY_LIST"));
		setResult(RESULT_OK, new Intent().putExtra("id", note.get_ID()));
		finish();
	}

	private void discard() {
		// Only a stored note can have attachments from this edit to roll back. The draft row
		// itself stays in storage as storeNote left it.
		if (note.get_ID() != 0) {
			MaiKuStorageV2.updateAttachForEdit(note.get_ID(), false);
		}
		setResult(RESULT_CANCELED);
		finish();
	}

	@Override
	public void onBackPressed() {
		// Unchanged edits leave without asking, and changed ones get the save-or-discard dialog.
		if (isChanged()) {
			showDialog(DIALOG_NOT_SAVE);
		} else {
			discard();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id != DIALOG_NOT_SAVE) {
			return super.onCreateDialog(id);
		}
		// The dialog is built once and reused by showDialog. Its yes button calls save, which may
		// still refuse an empty note and keep the screen open, and its no button discards.
		return new AlertDialog.Builder(this).setMessage(R.string.not_save_note_alert)
				.setPositiveButton(R.string.not_save_note_btn_yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						save();
					}
				}).setNegativeButton(R.string.not_save_note_btn_no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						discard();
					}
				}).create();
	}

	private void takePhoto() {
		// The note is stored before the camera opens, so the photo added in onActivityResult has
		// an _id to attach to. It also means a restart while the camera is up reloads the same
		// draft.
		storeNote();
		try {
			// With no output extra, the camera returns only a small bitmap in the "data" extra,
			// which is what onActivityResult reads.
			startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_PHOTO);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, R.string.intent_no_camera, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Writes the camera's picture to a file and adds it to the note as an attachment of this edit.
	 */
	private void addPhoto(Bitmap bitmap) {
		// The millisecond timestamp keeps each photo file name distinct.
		File file = IOUtil.getExternalFile("maiku/temp/photo_" + System.currentTimeMillis() + ".jpg");
		try {
			FileOutputStream out = new FileOutputStream(IOUtil.createFile(file));
			// Written as JPEG at quality 90. On any write failure the user is told and no
			// attachment is added.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this, R.string.open_attach_fail, Toast.LENGTH_LONG).show();
			return;
		}
		IOUtil.addFileToAttachFileList(note, file, 0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled screens and results without data change nothing.
		if (resultCode != RESULT_OK || data == null) {
			return;
		}
		switch (requestCode) {
			case REQUEST_CATEGORY:
				// The current category is kept if the chooser returns no cate_id.
				note.setCate_id(data.getLongExtra("cate_id", note.getCate_id()));
				showCategoryAndTags();
				break;
			case REQUEST_TAGS:
				// Tags are replaced outright, and become null if the chooser sends none.
				note.setTags(data.getStringExtra("tags"));
				showCategoryAndTags();
				break;
			case REQUEST_PHOTO:
				Bitmap bitmap = (Bitmap) data.getParcelableExtra("data");
				if (bitmap != null) {
					addPhoto(bitmap);
				}
				break;
		}
	}

	private View.OnClickListener onClickListener = new View.OnClickListener() {
		public void onClick(View view) {
			switch (view.getId()) {
				case R.id.cancelButton:
					onBackPressed();
					break;
				case R.id.saveButton:
					save();
					break;
				case R.id.edit_category_btn:
					startActivityForResult(new Intent(NoteEditActivity.this, CategoryChooseActivity.class)
						.putExtra("cate_id", note.getCate_id()), REQUEST_CATEGORY);
					break;
				case R.id.edit_tag_btn:
					startActivityForResult(new Intent(NoteEditActivity.this, TagChooseActivity.class)
						.putExtra("tags", note.getTags()), REQUEST_TAGS);
					break;
				case R.id.edit_scrawl_textview:
					// storeNote runs before the drawing screen opens, because that screen is given
					// the note's _id.
					DrawPenActivity.show4Add(NoteEditActivity.this, storeNote(), REQUEST_DRAWPEN, DrawPenConstants.DRAW);
					break;
				case R.id.edit_pen_textview:
					DrawPenActivity.show4Add(NoteEditActivity.this, storeNote(), REQUEST_DRAWPEN, DrawPenConstants.PEN);
					break;
				case R.id.edit_photo_btn:
					takePhoto();
					break;
				case R.id.edit_attach_btn_content:
					AttachListActivity.showForEdit(NoteEditActivity.this, storeNote());
					break;
				case R.id.edit_stt_btn:
					speech.voiceInput();
					break;
				case R.id.edit_audio_btn:
					// The first press only shows the recording guide and sets guide_record;
					// recording starts from the next press.
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(NoteEditActivity.this);
					if (prefs.getBoolean("guide_record", false)) {
						speech.recordAudio();
					} else {
						prefs.edit().putBoolean("guide_record", true).commit();
						GuideActivity.show(NoteEditActivity.this);
					}
					break;
				case R.id.btnRecordFinish:
					speech.finishAudio();
					break;
				case R.id.edit_rich_append:
					// Append mode keeps the markup in richContent and starts with an empty field,
					// whose text currentContent later adds as a new paragraph.
					chooseEditMode("");
					break;
				case R.id.edit_rich_toPlaneText:
					// Dropping richContent makes currentContent return only the field text, which
					// is filled here with the old content stripped of its tags.
					richContent = null;
					chooseEditMode(StringUtil.removeHtmlTag(oldContent, true));
					break;
			}
		}
	};

	/**
	 * Hides the mode chooser and shows the body field with the given text, focused.
	 */
	private void chooseEditMode(String text) {
		findViewById(R.id.edit_mode_choose_view).setVisibility(View.GONE);
		bodyEdit.setVisibility(View.VISIBLE);
		bodyEdit.setText(text);
		bodyEdit.requestFocus();
	}
}

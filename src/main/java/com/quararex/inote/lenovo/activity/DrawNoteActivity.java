/*
 * An Android activity for writing a handwritten note one character at a time. Each finished set of
 * strokes arrives from DrawNoteView through updateBitmap and is added to DrawNotePageView as a
 * "font", which is a list of stroke point lists. When the activity is started with an att_id, it
 * first parses the existing .pen file on a background task. On save, another background task
 * renders the page to a PNG and writes the text form to a .pen file, both under maiku/temp. Both
 * files are added as attachments of the note, and the .pen name is returned to the caller. The
 * chosen pen colour is kept in the default SharedPreferences under "colorIndex".
 */
package com.quararex.inote.lenovo.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.quararex.inote.lenovo.R;
import com.quararex.inote.lenovo.activity.view.DrawNotePageView;
import com.quararex.inote.lenovo.activity.view.DrawNoteView;
import com.quararex.inote.lenovo.api.MaiKuStorageV2;
import com.quararex.inote.lenovo.model.AttachFile;
import com.quararex.inote.lenovo.model.Note;
import com.quararex.inote.lenovo.util.IOUtil;
import com.quararex.inote.lenovo.util.UserTask;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * Receives finished strokes and picker-hide requests from DrawNoteView, and handles clicks on the
 * toolbar buttons.
 */
public class DrawNoteActivity extends BaseActivity implements
		DrawNoteView.DrawNoteListener, View.OnClickListener {
	private DrawNoteView drawNoteView = null;
	private DrawNotePageView drawNotePageView = null;
	/**
	 * Ids passed to showDialog and matched in onCreateDialog, so each must be distinct.
	 */
	private int DIALOG_DELETE = 0;
	private int DIALOG_SAVE_NOTE = 2;
	private int DIALOG_LOAD_NOTE = 3;
	private int DIALOG_CANCEL_ALERT = 4;
	/**
	 * The note that owns the attachments, looked up from the "_id" intent extra.
	 */
	private Note note;
	/**
	 * The existing .pen attachment. It is set only in edit mode and is deleted when the note is
	 * saved.
	 */
	private AttachFile attachFile;
	private final String SP_COLOR_INDEX = "colorIndex";
	private boolean isEdit = false;
	/**
	 * Set only by updateBitmap. When true, cancel and back ask before discarding.
	 */
	private boolean hasChange = false;
	/**
	 * The .pen file being edited, taken from the "path" extra and used only when isEdit is true.
	 */
	private File file;
	private ImageButton deleteBtn;

	/** 手写笔相关 - start */
	private String[] colors = { "#8fc154", "#519ed0", "#000000", "#ff0000",
			"#8c37da" };
	/**
	 * colors, colorPens and colorBtns are parallel arrays that share one colour index from 0 to 4,
	 * and that index is what gets persisted.
	 */
	private int[] colorPens = { R.drawable.hw_pen_green,
			R.drawable.hw_pen_blue, R.drawable.hw_pen_dark,
			R.drawable.hw_pen_red, R.drawable.hw_pen_yellow };
	private int[] colorBtns = { R.id.hw_color_green, R.id.hw_color_blue,
			R.id.hw_color_dark, R.id.hw_color_red, R.id.hw_color_yellow };
	private View colorSelectView, sizeSelectView;
	private ImageButton selectedPenView, penColorBtn;

	/**
	 * Finds the index of the tapped colour button, saves it, applies it to both views and closes
	 * the colour picker. The index must fall in 0–4 because refreshPenColor reads the arrays with
	 * it directly.
	 */
	final View.OnClickListener penColorListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			final int index = Arrays.binarySearch(colorBtns, v.getId());
			SharedPreferences settings = PreferenceManager
					.getDefaultSharedPreferences(DrawNoteActivity.this);
			// commit writes synchronously, so the next initView reads the new colour.
			settings.edit().putInt(SP_COLOR_INDEX, index).commit();
			refreshPenColor(index);
			colorSelectView.setVisibility(View.INVISIBLE);
		}
	};

	/**
	 * The plus and minus buttons call updateFontSize with true and false.
	 */
	final View.OnClickListener sizeListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.hw_size_plus:
				drawNotePageView.updateFontSize(true);
				break;
			case R.id.hw_size_minus:
				drawNotePageView.updateFontSize(false);
				break;
			}
		}
	};
	/** 手写笔相关 - end */

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.drawnote_activity);
		drawNoteView = (DrawNoteView) findViewById(R.id.draw_note_view);
		drawNoteView.setListener(this);
		drawNotePageView = (DrawNotePageView) findViewById(R.id.draw_content);

		TextView vsTextView = new TextView(this);
		vsTextView.setHeight(10000);
		drawNotePageView.addView(vsTextView);
		// 指定焦点
		drawNoteView.requestFocus();
		// A missing extra gives 0.
		long _id = getIntent().getLongExtra("_id", 0);
		note = MaiKuStorageV2.getNoteBy_ID(_id);
		long att_id = getIntent().getLongExtra("att_id", 0);

		// show4Add never passes att_id, so a zero att_id means a new note and nonzero means
		// editing an existing one.
		isEdit = att_id != 0;
		if (isEdit) {
			attachFile = MaiKuStorageV2.getAttachFileBy_id(att_id);
			String path = getIntent().getStringExtra("path");
			file = new File(path);
			// The loading dialog is shown before the task starts and is removed in
			// PenNoteLoadTask.onPostExecute.
			showDialog(DIALOG_LOAD_NOTE);
			new PenNoteLoadTask().execute();
		}
		// Runs while the load task may still be parsing, which works because decodePenFile only
		// assigns fontList at the end.
		initView();
		deleteBtnStateUpdate();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * 初始化视图
	 */
	private void initView() {
		findViewById(R.id.draw_edit_br).setOnClickListener(this);
		deleteBtn = (ImageButton) findViewById(R.id.draw_edit_delete);
		deleteBtn.setOnClickListener(this);
		findViewById(R.id.draw_edit_cancel).setOnClickListener(this);
		findViewById(R.id.draw_edit_save).setOnClickListener(this);
		findViewById(R.id.draw_edit_size).setOnClickListener(this);

		colorSelectView = findViewById(R.id.hw_color_select_picker);
		sizeSelectView = findViewById(R.id.hw_size_select_picker);
		selectedPenView = (ImageButton) findViewById(R.id.hw_select_pen);
		penColorBtn = (ImageButton) findViewById(R.id.draw_edit_pen);
		penColorBtn.setOnClickListener(this);

		// A long press offers to clear every font through DIALOG_DELETE, while a short tap removes
		// one.
		findViewById(R.id.draw_edit_delete).setOnLongClickListener(
				new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						showDialog(DIALOG_DELETE);
						return false;
					}
				});

		// With no saved preference, index 2 selects "#000000" and the dark pen icon.
		int index = PreferenceManager.getDefaultSharedPreferences(this).getInt(
				SP_COLOR_INDEX, 2);
		refreshPenColor(index);
		findViewById(R.id.hw_color_green).setOnClickListener(penColorListener);
		findViewById(R.id.hw_color_blue).setOnClickListener(penColorListener);
		findViewById(R.id.hw_color_dark).setOnClickListener(penColorListener);
		findViewById(R.id.hw_color_red).setOnClickListener(penColorListener);
		findViewById(R.id.hw_color_yellow).setOnClickListener(penColorListener);

		findViewById(R.id.hw_size_minus).setOnClickListener(sizeListener);
		findViewById(R.id.hw_size_plus).setOnClickListener(sizeListener);
	}

	/**
	 * Sets the toolbar icon, the preview icon and both views' paint colour from the same index, so
	 * new strokes and the rendered page agree.
	 */
	private void refreshPenColor(int index) {
		penColorBtn.setImageDrawable(getResources()
				.getDrawable(colorPens[index]));
		selectedPenView.setImageDrawable(getResources().getDrawable(
				colorPens[index]));
		drawNotePageView.updatePaintColor(colors[index]);
		drawNoteView.updatePaintColor(colors[index]);
	}

	/**
	 * 解析笔记文件
	 * 
	 * @param _file
	 *            笔记文件
	 */
	private void decodePenFile(File _file) {
		// The file holds one line. "]" separates fonts, "," separates strokes, a space separates
		// points, and "|" (or else "-") separates a point's fields. For example, "1|2 3|4,5|6]"
		// yields one font with the strokes [(1,2),(3,4)] and [(5,6)].
		try {
			BufferedReader fileReader = new BufferedReader(
					new FileReader(_file));
			String all = fileReader.readLine();
			// An empty file makes readLine return null, and the split then throws into the catch
			// below, leaving fontList unchanged. String.split drops trailing empty pieces, so a
			// final "]" adds no extra font.
			String[] fontsStrings = all.split("]");
			List<List<List<DrawNoteView.Point>>> fontsList = new LinkedList<List<List<DrawNoteView.Point>>>();
			for (String string : fontsStrings) {
				List<List<DrawNoteView.Point>> fontList = new LinkedList<List<DrawNoteView.Point>>();
				// An empty segment between two "]" still adds an empty font.
				if (string.length() > 0) {
					String[] pathArray = string.split(",");
					for (String pathString : pathArray) {
						if (pathString.length() > 0) {
							String[] pointsStrings = pathString.split(" ");
							List<DrawNoteView.Point> linePoints = new LinkedList<DrawNoteView.Point>();
							for (String pointString : pointsStrings) {
								if (pointString.length() > 0) {
									String[] coord = pointString.split("\\|");
									int coordSize = coord.length;
									if (coordSize < 2) {
										// This fallback is used only when "|" gives fewer than two
										// fields.
										coord = pointString.split("-");
									}
									coordSize = coord.length;
									// Two fields give an x,y point, and three fields give a point
									// plus an integer colour. Points with any other field count
									// are dropped.
									if (coordSize == 2) {
										DrawNoteView.Point e = new DrawNoteView.Point(Float
												.valueOf(coord[0]), Float
												.valueOf(coord[1]));
										if (coordSize == 3) {
											e.color = Integer.parseInt(coord[2]);
										}
										linePoints.add(e);
									} else if (coordSize == 3) {
										DrawNoteView.Point e = new DrawNoteView.Point(Float
												.valueOf(coord[0]), Float
												.valueOf(coord[1]));
										if (coordSize == 3) {
											e.color = Integer.parseInt(coord[2]);
										}
										linePoints.add(e);
									}
								}
							}
							fontList.add(linePoints);
						}
					}
				}
				fontsList.add(fontList);
			}
			// The new list replaces the view's list only after the whole file parses.
			drawNotePageView.fontList = fontsList;
			fileReader.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Called by DrawNoteView with the strokes of one finished character. It appends them, redraws
	 * the page and refreshes the delete icon.
	 */
	@Override
	public void updateBitmap(List<List<DrawNoteView.Point>> pen) {
		hasChange = true;
		drawNotePageView.addFont(pen);
		drawNotePageView.updateDrawArea();
		refreashCursor();
		deleteBtnStateUpdate();
	}

	private void refreashCursor() {
	}

	/**
	 * Activity caches each created dialog until removeDialog is called. The progress dialogs
	 * cannot be cancelled, so the user waits for the task to finish.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		if (id == DIALOG_DELETE) {
			dialog = new AlertDialog.Builder(this)
					.setMessage(getString(R.string.clear_title))
					.setPositiveButton(getString(R.string.clear),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// Clears every font, then refreshes the delete icon.
									drawNotePageView.deleteAllFont();
									refreashCursor();
									deleteBtnStateUpdate();
								}
							}).setNegativeButton(R.string.cancel, null)
					.create();
		} else if (id == DIALOG_CANCEL_ALERT) {
			dialog = new AlertDialog.Builder(this)
					.setMessage(
							getString(R.string.discard_pen_note_edit_tip))
					.setPositiveButton(getString(R.string.discard),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									finish();
								}
							})
					.setNegativeButton(R.string.not_save_note_btn_no,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// Removing the dialog makes the next showDialog build it
									// fresh.
									removeDialog(DIALOG_CANCEL_ALERT);
								}
							}).create();
		} else if (id == DIALOG_SAVE_NOTE) {
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.note_save));
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(false);
		} else if (id == DIALOG_LOAD_NOTE) {
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.loading));
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(false);
		} else {
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	public void onClick(View view) {
		int id = view.getId();
		switch (id) {
		case R.id.draw_edit_cancel:
			// Cancel asks for confirmation only after a stroke has been added in this session.
			if (hasChange) {
				showDialog(DIALOG_CANCEL_ALERT);
			} else {
				finish();
			}
			break;
		case R.id.draw_edit_save:
			// The save dialog is removed in PenNoteSaveTask.onPostExecute, whether the save
			// succeeds or fails.
			showDialog(DIALOG_SAVE_NOTE);
			new PenNoteSaveTask().execute();
			break;
		case R.id.draw_edit_pen:
			// The colour and size pickers are mutually exclusive: opening one hides the other.
			if (colorSelectView.getVisibility() == View.VISIBLE) {
				colorSelectView.setVisibility(View.INVISIBLE);
			} else {
				colorSelectView.setVisibility(View.VISIBLE);
				sizeSelectView.setVisibility(View.INVISIBLE);
			}
			break;
		case R.id.draw_edit_size:
			if (sizeSelectView.getVisibility() == View.VISIBLE) {
				sizeSelectView.setVisibility(View.INVISIBLE);
			} else {
				sizeSelectView.setVisibility(View.VISIBLE);
				colorSelectView.setVisibility(View.INVISIBLE);
			}
			break;
		case R.id.draw_edit_br:
			hideAllPicker();
			// Appends a line-break font to the page.
			drawNotePageView.addBrFont();
			refreashCursor();
			deleteBtnStateUpdate();
			break;
		case R.id.draw_edit_delete:
			hideAllPicker();
			// Removes a single font.
			drawNotePageView.deleteFont();
			refreashCursor();
			deleteBtnStateUpdate();
			break;
		}
	}

	/**
	 * 从便签内部新建手写笔记
	 * 
	 * @param context
	 *            context
	 * @param note_id
	 *            对应的便签Id
	 */
	public static void show4Add(Activity context, long note_id, int requestCode) {
		Intent intent = new Intent();
		intent.setClass(context, DrawNoteActivity.class);
		intent.putExtra("_id", note_id);
		context.startActivityForResult(intent, requestCode);
	}

	/**
	 * 从文件内部编辑手写笔记
	 * 
	 * @param context
	 *            context
	 * @param note_id
	 *            对应的便签Id
	 * @param att_id
	 *            对应的文件Id
	 * @param path
	 *            文件路径
	 */
	public static void show4Edit(Context context, long note_id, long att_id,
			String path) {
		// The path should name a .pen file, because saving derives the old PNG name by replacing
		// its last four characters. Unlike show4Add, this starts the activity without a request
		// code.
		Intent intent = new Intent();
		intent.setClass(context, DrawNoteActivity.class);
		intent.putExtra("_id", note_id);
		intent.putExtra("att_id", att_id);
		intent.putExtra("path", path);
		context.startActivity(intent);
	}

	/**
	 * 更新删除按钮的状态
	 */
	private void deleteBtnStateUpdate() {
		// The delete icon is greyed while there are no fonts.
		if (drawNotePageView.fontList == null
				|| drawNotePageView.fontList.size() == 0) {
			deleteBtn.setImageDrawable(getResources().getDrawable(
					R.drawable.hw_backicon_unable));
		} else {
			deleteBtn.setImageDrawable(getResources().getDrawable(
					R.drawable.hw_backicon));
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed on key down and handled on key up, so each press runs onBackPressed
		// once.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			onBackPressed();
			return true;
		} else {
			return super.onKeyUp(keyCode, event);
		}
	}

	@Override
	public void onBackPressed() {
		// The first back press only closes an open picker. The next one leaves, or asks first if
		// there are changes.
		boolean isShow = hideAllPicker();
		if (!isShow) {
			if (hasChange) {
				showDialog(DIALOG_CANCEL_ALERT);
			} else {
				try {
					// If the default back handling throws, the activity falls back to finish.
					super.onBackPressed();
				} catch (Exception e) {
					finish();
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public boolean hideAllPicker() {
		boolean isShow = false;
		if (colorSelectView.getVisibility() == View.VISIBLE
				|| sizeSelectView.getVisibility() == View.VISIBLE) {
			colorSelectView.setVisibility(View.INVISIBLE);
			sizeSelectView.setVisibility(View.INVISIBLE);
			isShow = true;
		}
		return isShow;
	}

	/**
	 * 保存笔记任务
	 */
	private class PenNoteSaveTask extends UserTask<String, Void, String> {

		/**
		 * One currentTimeMillis value names both the PNG and the .pen file, so the pair match. In
		 * edit mode, the old attachments are deleted before the new files are attached.
		 */
		@Override
		public String doInBackground(String... params) {
			String pen_name = null;
			try {
				Bitmap bitmap = drawNotePageView.saveImage2Attach();
				// 随便定义的名称部分，防止文件覆盖
				long pen_part_name = System.currentTimeMillis();
				String pngFilePath = "maiku/temp/" + "pen_"
						+ pen_part_name + ".png";
				String sPath = null;
				// The .pen extension is swapped for .png: "/x/pen_1.pen" becomes "/x/pen_1.png".
				if (isEdit) {
					// 编辑时取得原图片的路径，用于删除原图片附件
					sPath = file.getPath().substring(0,
							file.getPath().length() - 4)
							+ ".png";
				}
				File f = null;
				if (isEdit) {
					f = new File(sPath);
				} else {
					f = IOUtil.getExternalFile(pngFilePath);
				}
				try {
					if (isEdit) {
						// The old PNG attachment is found by file name and note id.
						AttachFile oldPNGFile = MaiKuStorageV2
								.getAttachByNote_idAndName(f.getName(), note
										.get_ID());
						MaiKuStorageV2.deleteAttachByStatus(oldPNGFile, false);
					}
					// The new temp path replaces the old one in both modes, so the old path serves
					// only the lookup above.
					f = IOUtil.getExternalFile(pngFilePath);
					IOUtil.buildLocalDir("maiku/temp/");
					f.createNewFile();
					// PNG is lossless, so Bitmap.compress ignores the quality value of 90.
					bitmap.compress(Bitmap.CompressFormat.PNG, 90, new FileOutputStream(
							f));
				} catch (Exception e) {
					e.printStackTrace();
				}
				// The PNG is attached even if writing it failed in the inner catch.
				IOUtil.addFileToAttachFileList(note, f, 0);
				
				// The same pen_part_name is reused with a .pen extension for the text form.
				String penJson = drawNotePageView.saveStr2Attach();
				pngFilePath = "maiku/temp/" + "pen_" + pen_part_name
						+ ".pen";
				pen_name = "pen_" + pen_part_name + ".pen";
				File jsonfile = IOUtil.getExternalFile(pngFilePath);
				if (isEdit) {
					// Deletes the .pen attachment that was being edited before the new one is
					// written.
					MaiKuStorageV2.deleteAttachByStatus(attachFile, false);
				}
				jsonfile.createNewFile();
				PrintWriter out = new PrintWriter(jsonfile);
				out.println(penJson);
				out.flush();
				out.close();
				// The text file is attached with 1, and the PNG above with 0.
				IOUtil.addFileToAttachFileList(note, jsonfile, 1);
			} catch (Exception e) {
				e.printStackTrace();
				pen_name = null;
			}
			// Returns null if anything above throws; the activity then stays open so the drawing
			// is kept.
			return pen_name;
		}

		@Override
		public void onPostExecute(String result) {
			// The progress dialog is dismissed in both outcomes.
			removeDialog(DIALOG_SAVE_NOTE);
			if (result == null) {
				Toast.makeText(DrawNoteActivity.this, R.string.draw_save_failed,
						Toast.LENGTH_SHORT).show();
				return;
			}
			Intent intent = new Intent();
			intent.putExtra("pen_name", result);
			// Passes the .pen file name back to the caller with RESULT_OK.
			setResult(RESULT_OK, intent);
			finish();
		}
	}
	
	/**
	 * 加载笔记任务
	 */
	private class PenNoteLoadTask extends UserTask<String, Void, String> {
		@Override
		public String doInBackground(String... params) {
			// Parsing runs off the UI thread. The redraw happens afterwards in onPostExecute on
			// the UI thread.
			decodePenFile(file);
			return null;
		}

		@Override
		public void onPostExecute(String result) {
			removeDialog(DIALOG_LOAD_NOTE);
			deleteBtnStateUpdate();
			// Redraws the page with the loaded fonts.
			drawNotePageView.invalidate();
		}
	}
}

/*
 * Hosts either a handwriting child activity or a drawing child activity inside this activity's own
 * layout, and runs save and cancel across whichever children are running. The extras it receives
 * decide which child starts. Each child is started through the local activity manager under the
 * key "Pen" or "DRAW", and its decor view is placed in the base linear layout. The same keys are
 * used later to look the children up, ask whether they changed, and call their save methods.
 * Callers open it through show4Add for a new entry or show4Edit for an existing file.
 */
package com.quararex.inote.lenovo.activity.drawpen;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.quararex.inote.lenovo.R;
import com.quararex.inote.lenovo.util.StringUtil;
import com.quararex.inote.lenovo.util.UserTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DrawPenActivity extends ActivityGroup  implements OnClickListener{

	private LinearLayout mActivityLayout;
	private View currentView;
	private LayoutParams mActivityLayoutParams;
	private Button saveButton;
	private Button cancelButton;
	private TextView titleTextView;
	/**
	 * Note id from the "_id" extra, or 0 when the extra is absent, passed on to each child that is
	 * started.
	 */
	private long note_id;
	
	/**
	 * Keys for the local activity manager: starting with the same key reuses the same child slot,
	 * and saveChange, cancel and savePen find children only by these keys.
	 */
	private static final String PEN = "Pen";
	private static final String DRAW = "DRAW";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		setContentView(R.layout.drawpenlayout);
		saveButton = (Button) findViewById(R.id.saveButton);
		cancelButton = (Button) findViewById(R.id.cancelButton);
		cancelButton.setOnClickListener(this);
		saveButton.setOnClickListener(this);
		mActivityLayout = (LinearLayout) findViewById(R.id.baseLinearlayout);
		// Drops any views the layout file put in the container, so only the hosted child's decor
		// view is shown.
		mActivityLayout.removeAllViews();
		titleTextView = (TextView) findViewById(R.id.titleText);
		
		Intent intentNew=new Intent(this, PenActivity.class);
		note_id=getIntent().getLongExtra("_id", 0);
		String path = getIntent().getStringExtra("path");
        // 有路径时按文件名编辑已有的涂鸦或手写文件,否则按type新建手写或手绘
        if (!StringUtil.isEmpty(path)) {
        	File file = new File(path);
        	String name = file.getName();
        	// For example "scrawl_3.scrawl" opens the drawing child and "hw_3.hw" opens the
        	// handwriting child, each with the file path and attachment id, where "att_id"
        	// defaults to 0.
        	if (name.startsWith("scrawl_") && name.endsWith(".scrawl")) {
        		Intent intent = new Intent(this, DrawActivity.class);
        		intent.putExtra("_id", note_id);
        		intent.putExtra("path", path);
        		intent.putExtra("att_id", getIntent().getLongExtra("att_id", 0));
        		currentView = getLocalActivityManager().startActivity(DRAW, intent).getDecorView();
				setSelectDraw();
        	} else if (name.startsWith("hw_") && name.endsWith(".hw")) {
        		Intent intent = new Intent(this, PenActivity.class);
        		intent.putExtra("_id", note_id);
        		intent.putExtra("path", path);
        		intent.putExtra("att_id", getIntent().getLongExtra("att_id", 0));
        		setSelectPen();
        		currentView = getLocalActivityManager().startActivity(PEN, intent).getDecorView();
        	}
        } else {
        	// With no "type" extra this defaults to handwriting, and any value other than PEN (1),
        	// such as 2, opens the drawing child.
        	int type=getIntent().getIntExtra("type", DrawPenConstants.PEN);
        	if(type==DrawPenConstants.PEN){
        		intentNew=new Intent(this, PenActivity.class);
    			intentNew.putExtra("_id", note_id);
    			setSelectPen();
        		currentView = getLocalActivityManager().startActivity(PEN, intentNew).getDecorView();
        	}
        	else{
        		// The drawing screen is locked to portrait, and the toast tells the user why the
        		// screen rotated.
        		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            	Toast.makeText(this, getString(R.string.not_support_landscape_tip), Toast.LENGTH_SHORT).show();
    			
        		intentNew=new Intent(this, DrawActivity.class);
    			intentNew.putExtra("_id", note_id);
    			setSelectDraw();
        		currentView = getLocalActivityManager().startActivity(DRAW, intentNew).getDecorView();	
        	}	
        }

		mActivityLayoutParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		mActivityLayout.addView(currentView, mActivityLayoutParams);
		// The fly-up enter animation pairs with the fly-down exit used wherever this activity
		// finishes.
		overridePendingTransition(R.anim.flyupcommon, R.anim.still);
	}
	
	
	private void setSelectPen() {
		titleTextView.setText(R.string.handwrite);
	}


	private void setSelectDraw() {
		titleTextView.setText(R.string.drawing);
	}
	
	@Override
    protected void onNewIntent(Intent intent) {
    	super.onNewIntent(intent);
    	setIntent(intent);
    	
    	Intent intentNew=new Intent(this, PenActivity.class);
		// The new intent is set as the activity's own first, so getIntent() reads its extras.
		// FLAG_ACTIVITY_CLEAR_TOP has the child restarted even where only the extras differ.
		note_id=getIntent().getLongExtra("_id", 0);
		String path = getIntent().getStringExtra("path");
        if (!StringUtil.isEmpty(path)) {
        	File file = new File(path);
        	String name = file.getName();
        	if (name.startsWith("scrawl_") && name.endsWith(".scrawl")) {
        		Intent intent1 = new Intent(this, DrawActivity.class);
        		intent1.putExtra("_id", note_id);
        		intent1.putExtra("path", path);
        		intent1.putExtra("att_id", getIntent().getLongExtra("att_id", 0));
        		intent1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        		currentView = getLocalActivityManager().startActivity(DRAW, intent1).getDecorView();
				setSelectDraw();
        	} else if (name.startsWith("hw_") && name.endsWith(".hw")) {
        		Intent intent1 = new Intent(this, PenActivity.class);
        		intent1.putExtra("_id", note_id);
        		intent1.putExtra("path", path);
        		intent1.putExtra("att_id", getIntent().getLongExtra("att_id", 0));
        		intent1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        		setSelectPen();
        		currentView = getLocalActivityManager().startActivity(PEN, intent1).getDecorView();
        	}
        } else {
	        intentNew.putExtra("_id", note_id);
	        intentNew.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			currentView = getLocalActivityManager().startActivity(PEN, intentNew).getDecorView();
        }

		mActivityLayoutParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		// The layout is cleared first, so the new decor view replaces the one shown before.
		mActivityLayout.removeAllViews();
		mActivityLayout.addView(currentView, mActivityLayoutParams);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog=null;
		if(id==DrawPenConstants.DIALOG_CANCEL_ALERT){
			dialog=new AlertDialog.Builder(this).setMessage(getString(R.string.discard_pen_note_edit_tip)).
					setPositiveButton(getString(R.string.discard), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Only the pen size and color settings are stored through saveChange;
							// the handwriting or drawing itself is not saved before the activity
							// finishes.
							saveChange();
							finish();
							overridePendingTransition(R.anim.still, R.anim.flydowncommon);
						}
					}).setNegativeButton(R.string.not_save_note_btn_no, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// removeDialog rather than dismiss, so the next showDialog call builds
							// a fresh dialog.
							removeDialog(DrawPenConstants.DIALOG_CANCEL_ALERT);
						}
					}).create();
		}else if(id==DrawPenConstants.DIALOG_SAVE_NOTE){
			ProgressDialog progress=new ProgressDialog(this);
			dialog=progress;
			progress.setMessage(getString(R.string.note_save));
	        progress.setIndeterminate(true);
	        // The dialog cannot be cancelled, so back cannot hide it mid-save; onPostExecute
	        // removes it.
	        progress.setCancelable(false);
		}else{
			dialog=super.onCreateDialog(id);
		}
		return dialog;
	}
	
	/**
	 * Each child is reached only if it was started under its key, so when both were started, both
	 * store their settings.
	 */
	private void saveChange(){
		if(getLocalActivityManager().getActivity(PEN)!=null)
			((PenActivity) getLocalActivityManager().getActivity(PEN)).savePenSizeColor();
		if(getLocalActivityManager().getActivity(DRAW)!=null)
			((DrawActivity) getLocalActivityManager().getActivity(DRAW)).savePenSizeColor();
	}
	
	/**
	 * Replaces the shown child with the one for id, sliding in from the left for PEN and from the
	 * right otherwise. It reuses mActivityLayoutParams, which onCreate sets.
	 */
	public void startGroupActivity(String id, Intent intent) {
		mActivityLayout.removeAllViews();
		currentView = getLocalActivityManager().startActivity(id, intent).getDecorView();
		if(PEN.equals(id))
			currentView.startAnimation(AnimationUtils.loadAnimation(getBaseContext(), R.anim.flyleftcommon));
		else
			currentView.startAnimation(AnimationUtils.loadAnimation(getBaseContext(), R.anim.flyrightcommon));
		mActivityLayout.addView(currentView, mActivityLayoutParams);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.cancelButton:
			cancel();
			break;
		case R.id.saveButton:
			save();
			break;
		}
	}
	
	private void save(){
		showDialog(DrawPenConstants.DIALOG_SAVE_NOTE);
		new NoteSaveAllTask().execute();
	}

	/**
	 * Asks before leaving only when some running child reports changes: for example, an unchanged
	 * pen child with a changed drawing child still shows the alert.
	 */
	private void cancel(){
		boolean penChange = false;
		boolean drawChange = false;
		if (getLocalActivityManager().getActivity(PEN) != null) {
			penChange = ((PenActivity) getLocalActivityManager().getActivity(PEN)).isChange();
		}
		if (getLocalActivityManager().getActivity(DRAW) != null) {
			drawChange = ((DrawActivity) getLocalActivityManager().getActivity(DRAW)).isChange();
		}
		boolean isChange = penChange || drawChange;
		if (isChange) {
			showDialog(DrawPenConstants.DIALOG_CANCEL_ALERT);
		} else {
			finish();
			overridePendingTransition(R.anim.still, R.anim.flydowncommon);
		}
	}
	
	private class NoteSaveAllTask extends UserTask<String, Void, String> {
		
		@Override
		public String doInBackground(String... params) {
			// Hands back the prefix from savePen, or null when nothing was changed; onPostExecute
			// acts on that value.
			String path = savePen();
			return path;
		}
		
		@Override
		public void onPreExecute() {
			super.onPreExecute();
			// Only the handwriting child is told that a save is starting; the drawing child gets
			// no such call.
			if(getLocalActivityManager().getActivity(PEN) != null)
				((PenActivity) getLocalActivityManager().getActivity(PEN)).onPreExecute(); 
		}
		
		@Override
		public void onPostExecute(String params) {
			removeDialog(DrawPenConstants.DIALOG_SAVE_NOTE);
			// A null or empty result, meaning no child had changes, leaves the activity open and
			// shows a toast instead.
			if (!StringUtil.isEmpty(params)) {
				Intent intent = new Intent();
				intent.putExtra("pen_name", params);
				setResult(RESULT_OK, intent);
				finish();
				overridePendingTransition(R.anim.still, R.anim.flydowncommon);
			} else {
				Toast.makeText(getBaseContext(), R.string.draw_or_pen_no_content, Toast.LENGTH_LONG).show();
			}
		}
	}
	
	/**
	 * Opened for a result, so the caller receives "pen_name" with RESULT_OK after a save with
	 * content.
	 */
	public static void show4Add(Activity context, long note_id, int requestCode, int type) {
		Intent intent = new Intent();
		intent.setClass(context, DrawPenActivity.class);
		intent.putExtra("_id", note_id);
		intent.putExtra("type", type);
		context.startActivityForResult(intent, requestCode);
	}
	
	/**
	 * Opened with plain startActivity, so no result reaches the caller.
	 */
	public static void show4Edit(Context context, long note_id, long att_id, String path) {
		Intent intent = new Intent();
		intent.setClass(context, DrawPenActivity.class);
		intent.putExtra("_id", note_id);
		intent.putExtra("att_id", att_id);
		intent.putExtra("path", path);
		context.startActivity(intent);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result=true;
		if(keyCode==KeyEvent.KEYCODE_BACK){
			if(!getLocalActivityManager().getCurrentActivity().onKeyDown(keyCode, event))
				cancel();
		}else
			result=super.onKeyDown(keyCode, event);
		return result;
	}
	
	/**
	 * Shows the handwriting child with the slide animation and passes "animation" to it. draw does
	 * the same for the drawing child.
	 */
	private void pen() {
		setSelectPen();
		Intent intent=new Intent(this, PenActivity.class);
		intent.putExtra("animation", true);
		intent.putExtra("_id", note_id);
		startGroupActivity(PEN, intent);
	}

	private void draw() {
		setSelectDraw();
		Intent intent=new Intent(this, DrawActivity.class);
		intent.putExtra("animation", true);
		intent.putExtra("_id", note_id);
		startGroupActivity(DRAW, intent);
	}
	
	/**
	 * Saves each running child that reports changes and returns a prefix naming the last one
	 * saved. For example, if both changed, the pen child is saved, then the drawing child, and
	 * "draw_" is returned. If neither changed, null is returned.
	 */
	private String savePen() {
		String penName = null;
		List<String> list = new ArrayList<String>();
		if (getLocalActivityManager().getActivity(PEN) != null) {
			boolean result = ((PenActivity) getLocalActivityManager().getActivity(PEN)).isChange();
			if (result) {
				((PenActivity) getLocalActivityManager().getActivity(PEN)).savePen();
				penName = "pen_";
			}
		}
		if (getLocalActivityManager().getActivity(DRAW) != null) {
			boolean result = ((DrawActivity) getLocalActivityManager().getActivity(DRAW)).isChange();
			if (result) {
				((DrawActivity) getLocalActivityManager().getActivity(DRAW)).saveDraw();
				penName = "draw_";
			}
		}
		return penName;
	}
	
}

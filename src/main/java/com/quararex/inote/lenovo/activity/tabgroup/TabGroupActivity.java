/*
 * Hosts a stack of at most two child activities in one tab and shows their decor views in a
 * ViewFlipper that slides between them. startChildActivity records each child's id and view in
 * parallel lists. Finishing the top child, directly or through Back, reaches finishFromChild,
 * which slides back, destroys that child and refreshes the list beneath it. Finishing the root
 * instead asks whether to quit. Subclasses push their root child from onCreate after super has
 * created the lists.
 */
package com.quararex.inote.lenovo.activity.tabgroup;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.LocalActivityManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.ViewFlipper;

import com.lenovo.lps.reaper.sdk.AnalyticsTracker;
import com.quararex.inote.lenovo.R;
import com.quararex.inote.lenovo.activity.CategoryListActivity;
import com.quararex.inote.lenovo.activity.TagsListActivity;
import com.quararex.inote.lenovo.api.MaiKuSyncService;

import java.util.ArrayList;

public class TabGroupActivity extends ActivityGroup {
    /**
     * Created on the first successful child start and set as the content view; it holds one view
     * per child, with index 0 as the root.
     */
    private ViewFlipper flpperContentView;

    /**
     * Child ids in start order, parallel to mViewList; the last entry is the visible child.
     */
    private ArrayList<String> mIdList;

    private ArrayList<View> mViewList;

    private static int DIALOG_EXIT_ALERT = 0;
    
    /**
     * Set while a child is being started, so a nested startChildActivity call is ignored.
     */
    private boolean isStaring = false;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (mIdList == null) {
            mIdList = new ArrayList<String>();
        }
        if (mViewList == null) {
            mViewList = new ArrayList<View>();
        }
    }

    @Override
    public void finishFromChild(Activity child) {
        // Index of the top child; a value below 1 means only the root is left, so the user is
        // asked to exit instead of popping.
        int len = mIdList.size() - 1;
        if (len < 1) {
            showDialog(DIALOG_EXIT_ALERT);
        } else {
            // The back transition uses the left slides, then the right slides are restored for the
            // next push; with two views, index 1 is the top one being removed.
            if (flpperContentView != null) {
                flpperContentView.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_left_in));
                flpperContentView.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_left_out));
                flpperContentView.showPrevious();
                flpperContentView.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_right_in));
                flpperContentView.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_right_out));
                if (mViewList.size() > 1) {
                    flpperContentView.removeViewAt(1);
                }
            }
            LocalActivityManager manager = getLocalActivityManager();
            // Example: ids ["taglist", "x"] give len 1, so "x" is destroyed and dropped from both
            // lists, len becomes 0 and "taglist" is refreshed.
            manager.destroyActivity(mIdList.get(len), false);
            mIdList.remove(len);
            mViewList.remove(len);
            len--;
            String id = mIdList.get(len);
            // Only the tag and category lists are refreshed; a failed cast or a missing activity
            // is printed and ignored.
            try{
                if(id.equals("taglist")){
                    TagsListActivity activity = (TagsListActivity) manager.getActivity(id);
                    activity.refresh();
                } else if(id.equals("categorylist")){
                    CategoryListActivity activity = (CategoryListActivity) manager.getActivity(id);
                    activity.refresh();
                }
            } catch (Exception ex){
                ex.printStackTrace();
            }
        }
    }

    public void startChildActivity(String id, Intent intent) {
    	if(isStaring){
    		//do nothing
    	} else { 
	        // Pushes are ignored once two children exist, which keeps the stack at the root plus
	        // one.
	        if (mViewList.size() < 2) {
	            this.isStaring = true;
	            LocalActivityManager manager = getLocalActivityManager();
	            Window window = manager.startActivity(id, intent
	                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
	            // No window means the child did not start, so nothing is recorded and the flag is
	            // cleared.
	            if (window == null) {
	                this.isStaring = false;
	                return;
	            }
	            mIdList.add(id);
	            View view = window.getDecorView();
	            mViewList.add(view);
	            if (flpperContentView == null) {
	                flpperContentView = new ViewFlipper(this);
	                flpperContentView.setFlipInterval(300);
	                flpperContentView.setBackgroundResource(R.drawable.all_bg);
	                flpperContentView.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_right_in));
	                flpperContentView.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_right_out));
	                flpperContentView.setPersistentDrawingCache(3);
	                setContentView(flpperContentView);
	            }
	            flpperContentView.addView(view);
	            if (mViewList.size() == 2) {
	                flpperContentView.showNext();
	            }
	            this.isStaring = false;
	        }
    	}
    }
    
    
    @Override
    public void onBackPressed() {
        int len = this.mIdList.size();
        try{
            // Finishing a child makes the framework call finishFromChild on this group; an empty
            // list throws on index -1, and that is only printed.
            Activity activity = getLocalActivityManager().getActivity(mIdList.get(len - 1));
            activity.finish();
        } catch (Exception ex){
            ex.printStackTrace();
        }
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        // Confirming sets the sync service's needLock, logs an Exit event, broadcasts
        // "com.note.finishself" and finishes this group; cancel only dismisses.
        if (id == DIALOG_EXIT_ALERT) {
            dialog = new AlertDialog.Builder(this).setMessage(
                    getString(R.string.dialog_exit_app_title)).setPositiveButton(R.string.menu_quit,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            MaiKuSyncService.needLock = true;
                            AnalyticsTracker.getInstance().trackEvent("Exit", "Exit", null, 0);
                            Intent intent = new Intent("com.note.finishself");
                            TabGroupActivity.this.sendBroadcast(intent);
                            TabGroupActivity.this.finish();
                        }

                    }).setNegativeButton(R.string.cancel, null).create();
        } else {
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
    
    @Override
    public void startActivity(Intent intent) {
        // Every activity started through this group first clears needLock, the opposite of what
        // the exit path sets.
        MaiKuSyncService.needLock = false;
        super.startActivity(intent);
    }

}

/*
 * Screen that either changes an existing account password or sets a first one, chosen by the
 * "isPasswordSet" intent extra, which defaults to true. onCreate loads layouts and views by name
 * through PsLoginActivity.getIdentifier and listens for keyboard changes, so that MyHandler can
 * scroll the first password field into view. A button click runs one of two validators, which
 * store OldPassword and NewPassword. startChangeProgress then sends them with
 * PsUserServerToolkitL.setPasswdInfo on a worker thread, logs analytics events and returns to the
 * UI thread to show success, an inline error or a retry dialog. The static con and isPasswordSet
 * are read by the handler, the dialogs and the threads, and mDeadFlag stops result handling once
 * the activity is destroyed.
 */
package com.lenovo.lsf.account;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lenovo.lps.reaper.sdk.AnalyticsTracker;
import com.lenovo.lsf.account.view.AlertDialogBuilder;
import com.lenovo.lsf.account.view.KeyboardLayout;

public class ChangePasswordActivity extends Activity implements View.OnClickListener
{
	private final String TAG = "ChangePasswordActivity";
	
	/**
	 * Created in onCreate on the main thread, so its messages are handled on the main looper and
	 * may touch views.
	 */
	private MyHandler mHandler;
	/**
	 * Set in onDestroy; the worker thread checks it after the server call so a closed screen gets
	 * no dialog or error update.
	 */
	private boolean mDeadFlag = false;
	
	/**
	 * The one message the keyboard listener posts and MyHandler handles.
	 */
	private final int MSG_WAIT_FOR_SOFT_KEYBOARD = 1;
	private ScrollView chageScrollView;
	private TextView mError;
	private RelativeLayout OldPasswordLayout;
	private TextView Title;
	private KeyboardLayout changeLayout;
	private LinearLayout ErrorLinearLayout;
	private EditText OldPasswordEdit;
	private EditText NewPasswordEdit;
	private EditText NewPasswordAgainEdit;
	private Button ChangeButton;
	private LinearLayout PasswordLinearLayout;
	private static final int DIALOG_SUCCESS = 0;
	private static final int DIALOG_FAILURE = 1;
	private static Context con;
	/**
	 * Static so the worker thread and dialogs can branch on change mode versus set mode without
	 * passing it along.
	 */
	private static boolean isPasswordSet;
	private String OldPassword;
	private String NewPassword;
	/**
	 * Filled only in set mode from the stored "onkey" value; isSetPasswordValid sends it as the
	 * old password.
	 */
	private static String OnekeyPassword;
	/**
	 * Starts at -1, and onCreate records the starting orientation; the listener compares against
	 * it to skip keyboard events caused by a rotation.
	 */
	private int oldOrientation = -1;
	/**
	 * Zero means not measured yet; MyHandler fills it lazily once the layout exists.
	 */
	private int topHeight = 0;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Kept statically so anonymous listeners and threads can resolve resource ids through it.
		con = this;
		// The window feature must be requested before setContentView and the custom title set
		// after it, or Android rejects or ignores the request.
		this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(PsLoginActivity.getIdentifier(con, "layout", "change"));
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, PsLoginActivity.getIdentifier(con, "layout", "title"));
		mHandler = new MyHandler();
		isPasswordSet = this.getIntent().getBooleanExtra("isPasswordSet", true);
		Log.d(TAG,"is PasswordSet "+ isPasswordSet);
		// Must run before the listener is attached below, because it assigns changeLayout.
		initViews(isPasswordSet);
		
        changeLayout.setOnkbdStateListener(
                new KeyboardLayout.onKybdsChangeListener()
                {
                    public void onKeyBoardStateChange(int state)
                    {
                    	int newOrientation = getResources().getConfiguration().orientation;
                    	// Ignore keyboard changes caused by a rotation
                    	if(oldOrientation == newOrientation){
                    		switch (state)
                            {
                                case -3:
                                    // Keyboard shown: scroll once the layout has settled
                                    mHandler.sendEmptyMessageDelayed(MSG_WAIT_FOR_SOFT_KEYBOARD,100);
                                    
                                    break;
                                    
                                default:
    
                                    break;
                            }
                    	}
                    	// Updated on every callback, so the first event after a rotation only
                    	// records the new orientation.
                    	oldOrientation = newOrientation;
                    }
                });
        oldOrientation = getResources().getConfiguration().orientation;
	}
	@Override
	protected void onResume()
	{
		super.onResume();
		AnalyticsTracker.getInstance().setParam(5,"SPECIAL_TOKEN","YOUR_SPECIAL_TOKEN");
		AnalyticsTracker.getInstance().trackResume(this);
	}
	@Override
	protected void onPause()
	{
		super.onPause();
		AnalyticsTracker.getInstance().setParam(5,"SPECIAL_TOKEN","YOUR_SPECIAL_TOKEN");
		AnalyticsTracker.getInstance().trackPause(this);
	}
	/**
	 * Reads the top offset of the content frame within the window and also caches it in topHeight.
	 */
	private int getTopHeight(){
        topHeight = getWindow().findViewById(Window.ID_ANDROID_CONTENT).getTop();
        return topHeight;
	}
	
	private class MyHandler extends Handler{
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            
            switch(msg.what){
                case MSG_WAIT_FOR_SOFT_KEYBOARD:
                	
                	if(topHeight <= 0){
                		topHeight = getTopHeight();
                	}
                	
                	// Scroll the first password field up to just below the error area
                	int[] loc = {-1, -1};
                	if(isPasswordSet) {
						OldPasswordEdit.getLocationOnScreen(loc);
                	}else {
						NewPasswordEdit.getLocationOnScreen(loc);
                	}
					// Scrolls by the field's screen y minus the space above the content and the
					// error area; e.g. loc[1]=400, topHeight=50 and an error area 30 high give
					// scrollBy(0, 310).
					chageScrollView.scrollBy(0,loc[1] - topHeight - ErrorLinearLayout.getHeight() - 10);
					
                    break;
            }
        }
    };
	/**
	 * Removing first keeps mError in ErrorLinearLayout at most once, since addView throws when the
	 * child already has a parent.
	 */
	private void showErrorMessage(int id)
	{
		ErrorLinearLayout.removeView(mError);
		mError.setText(id);
		ErrorLinearLayout.addView(mError);
	}

	/**
	 * Detaching the view collapses the error area instead of leaving empty space.
	 */
	private void hideErrorMessage()
	{
		ErrorLinearLayout.removeView(mError);
	}

	private void initViews(boolean isPasswordSet) {
		changeLayout = (KeyboardLayout) findViewById(PsLoginActivity.getIdentifier(con, "id", "change_keyboardLayout"));//获取得到布局文件中的RelativeLayout。
		
		chageScrollView = (ScrollView) findViewById(PsLoginActivity.getIdentifier(con, "id", "change_scrollview"));//获取得到布局文件中的ScrollView
		
		ErrorLinearLayout = (LinearLayout) findViewById(PsLoginActivity.getIdentifier(con, "id", "change_layout_error"));//获取得到布局文件中的LinearLayout
		mError = (TextView) findViewById(PsLoginActivity.getIdentifier(con, "id", "change_text_error"));//获取得到布局文件中的TextView，在TextView中显示错误信息
		// The error view starts detached so no gap shows before the first error.
		hideErrorMessage();
		
		PasswordLinearLayout = (LinearLayout) findViewById(PsLoginActivity.getIdentifier(con, "id", "change_layout_password"));//获取得到布局文件中的LinearLayout
		OldPasswordLayout = (RelativeLayout) findViewById(PsLoginActivity.getIdentifier(con, "id", "change_layout_oldpassword"));//获取得到布局文件中的RelativeLayout
		Title = (TextView) findViewById(PsLoginActivity.getIdentifier(con, "id", "change_text_changepassword"));//获取得到布局文件中的TextView
		
		OldPasswordEdit = (EditText) findViewById(PsLoginActivity.getIdentifier(con, "id", "change_edit_oldpassword"));//获取得到布局文件中的EditText，用来输入原密码
		NewPasswordEdit = (EditText) findViewById(PsLoginActivity.getIdentifier(con, "id", "change_edit_newpassword"));//获取得到布局文件中的EditText，用来输入新密码
		NewPasswordAgainEdit = (EditText) findViewById(PsLoginActivity.getIdentifier(con, "id", "change_edit_confirmpassword"));//获取得到布局文件中的EditText，用来再次输入新密码

		ChangeButton = (Button) findViewById(PsLoginActivity.getIdentifier(con, "id", "change_button_confirm"));//获取得到布局文件中的Button，点击进行确认
		ChangeButton.setOnClickListener(this);
		// Set mode drops the old-password row and relabels the button and title.
		if (!isPasswordSet)
		{
			PasswordLinearLayout.removeView(OldPasswordLayout);
			ChangeButton.setText(PsLoginActivity.getIdentifier(con, "string", "change_string_confirmset"));
			Title.setText(PsLoginActivity.getIdentifier(con, "string", "change_string_setpassword"));
			OnekeyPassword = PsPushUserData.getValue(this, "LenovoUser", "onkey");
		}
	}

	/**
	 * Checks run in order and stop at the first failure, showing one message and focusing the
	 * offending field; on success OldPassword and NewPassword hold the raw, untrimmed texts that
	 * startChangeProgress sends.
	 */
	private boolean isChangePasswordValid()
	{
		hideErrorMessage();
		boolean result = false;

		OldPassword = OldPasswordEdit.getText().toString();
		NewPassword = NewPasswordEdit.getText().toString();
		String secondPasswd = NewPasswordAgainEdit.getText().toString();

		// Empty and whitespace-only are told apart: "" gets the please-input message, "   " gets
		// the blank message.
		if (OldPassword.length() == 0)
		{
			showErrorMessage(PsLoginActivity.getIdentifier(con, "string", "change_string_please_input_oldpassword"));
			OldPasswordEdit.requestFocus();
			return result;
		}
		if(OldPassword.trim().length() == 0)
		{
			showErrorMessage(PsLoginActivity.getIdentifier(con, "string","password_cannot_be_blank"));
			OldPasswordEdit.requestFocus();
			
			return result;
		}

		if (NewPassword.length() == 0)
		{
			showErrorMessage(PsLoginActivity.getIdentifier(con, "string", "change_string_please_input_newpassword"));
			NewPasswordEdit.requestFocus();
			return result;
		}
		if(NewPassword.trim().length() == 0)
		{
			showErrorMessage(PsLoginActivity.getIdentifier(con, "string","password_cannot_be_blank"));
			NewPasswordEdit.requestFocus();
			
			return result;
		}

		// The confirmation is only checked for blankness here; a mismatch is caught by the equals
		// check further down.
		if(secondPasswd.trim().length() == 0)
		{
			showErrorMessage(PsLoginActivity.getIdentifier(con, "string", "change_string_please_input_newpassword_senced"));
			NewPasswordAgainEdit.requestFocus();
			return result;
		}

		// Length counts the raw text, spaces included: 3 or 21 characters clear the field and
		// fail, while 4 to 20 pass.
		if (OldPassword.length() < 4 || OldPassword.length() > 20)
		{
			OldPasswordEdit.setText("");
			showErrorMessage(PsLoginActivity.getIdentifier(con, "string", "lenovouser_change_error3"));
			OldPasswordEdit.requestFocus();
			return result;
		}
		if (NewPassword.length() < 4 || NewPassword.length() > 20)
		{
			NewPasswordEdit.setText("");
			showErrorMessage(PsLoginActivity.getIdentifier(con, "string", "lenovouser_change_error3"));
			NewPasswordEdit.requestFocus();
			return result;
		}

		// The comparison is exact, so "abcd" against "abcd " fails.
		if (!NewPassword.equals(secondPasswd))
		{
			showErrorMessage(PsLoginActivity.getIdentifier(con, "string", "lenovouser_change_error2"));
			NewPasswordAgainEdit.requestFocus();
			return result;
		}
		else
		{
			result = true;
		}
		return result;
	}

	/**
	 * Same ordered checks as change mode without the old field; OldPassword is taken from the
	 * stored onkey value instead of user input.
	 */
	private boolean isSetPasswordValid()
	{
		hideErrorMessage();
		boolean result = false;
		NewPassword = NewPasswordEdit.getText().toString();
		OldPassword =OnekeyPassword;
		String secondPasswd = NewPasswordAgainEdit.getText().toString();

		if (NewPassword.trim().length() == 0)
		{
			showErrorMessage(PsLoginActivity.getIdentifier(con, "string", "change_string_please_input_newpassword"));
			NewPasswordEdit.requestFocus();
			return result;
		}

		if(secondPasswd.trim().length() == 0)
		{
			showErrorMessage(PsLoginActivity.getIdentifier(con, "string", "change_string_please_input_newpassword_senced"));
			NewPasswordAgainEdit.requestFocus();
			return result;
		}

		if (NewPassword.length() < 4 || NewPassword.length() > 20)
		{
			NewPasswordEdit.setText("");
			showErrorMessage(PsLoginActivity.getIdentifier(con, "string", "lenovouser_change_error3"));
			NewPasswordEdit.requestFocus();
			return result;
		}

		if (!NewPassword.equals(secondPasswd))
		{
			showErrorMessage(PsLoginActivity.getIdentifier(con, "string", "lenovouser_change_error2"));
			NewPasswordAgainEdit.requestFocus();
			return result;
		}
		else
		{
			result = true;
		}
		return result;
	}

	/**
	 * The username is read on every click, for the analytics event labels.
	 */
	public void onClick(View v)
	{
		String username =PsPushUserData.getValue(con,"LenovoUser", "UserName");
		if (v.getId() == PsLoginActivity.getIdentifier(con, "id", "change_button_confirm"))
		{
				if (isPasswordSet)
				{
					if (isChangePasswordValid())
					{
						AnalyticsTracker.getInstance().setParam(5,"SPECIAL_TOKEN","YOUR_SPECIAL_TOKEN");
						AnalyticsTracker.getInstance().trackEvent("lenovoid_changePwd", "clk_change_pwd",username, 0);
						startChangeProgress(OldPassword, NewPassword);
					}
				}
				else
				{
					if (isSetPasswordValid())
					{
						AnalyticsTracker.getInstance().setParam(5,"SPECIAL_TOKEN","YOUR_SPECIAL_TOKEN");
						AnalyticsTracker.getInstance().trackEvent("lenovoid_setPwd", "clk_set_pwd",username, 0);
						startChangeProgress(OldPassword, NewPassword);
					}
				}
		}
	}

	/**
	 * Android's managed dialog callback: showDialog(id) calls it the first time an id is shown and
	 * reuses that dialog afterwards.
	 */
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		switch (id)
		{
			case DIALOG_SUCCESS:
				dialog = new AlertDialogBuilder(this).setMessage(
						PsLoginActivity.getIdentifier(con, "string", "lenovouser_change_success"))
						.setPositiveButton(
								PsLoginActivity.getIdentifier(con, "string", "lenovouser_btn_ok"),
								new View.OnClickListener() {
									public void onClick(View view) {
										// Success closes the whole screen.
										finish();
									}
								}).create();
				break;
			case DIALOG_FAILURE:
				String msg = getString(PsLoginActivity.getIdentifier(con, "string", "lenovouser_change_failure"));
				dialog = new AlertDialogBuilder(this)
						.setTitle(msg)
						.setMessage(msg)
						.setPositiveButton(PsLoginActivity.getIdentifier(con, "string", "lenovouser_btn_retry"),
								new View.OnClickListener() {
									public void onClick(View view) {
										// Retry resends the passwords stored by the last
										// successful validation.
										startChangeProgress(OldPassword,
												NewPassword);
									}
								})
						.setNegativeButton(
								PsLoginActivity.getIdentifier(con, "string", "lenovouser_btn_cancel"),
								null).create();
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * Shows a progress dialog, runs the server call on a new thread, records analytics, then moves
	 * the outcome to the UI thread.
	 */
	private void startChangeProgress(final String foldPasswd, final String fnewPasswd)
	{
		final ProgressDialog dialog = new ProgressDialog(this);
		String msg = getResources().getString(
				PsLoginActivity.getIdentifier(con, "string", "lenovouser_forget_progess"));
		
		PsLoginActivity.showDialog(this, dialog, msg);

		new Thread(){
			public void run()
			{
				// Blocking server call kept off the UI thread; 0 means success, and any other
				// value is handled below as a failure code.
				final int ret = PsUserServerToolkitL.setPasswdInfo(ChangePasswordActivity.this, foldPasswd, fnewPasswd);
				// Returning here leaves the progress dialog and views untouched after the activity
				// is gone.
				if (mDeadFlag) return;

				dialog.dismiss();
				String username =PsPushUserData.getValue(con,"LenovoUser", "UserName");
				if(isPasswordSet)
				{
					if(ret == 0){
						AnalyticsTracker.getInstance().setParam(5,"SPECIAL_TOKEN","YOUR_SPECIAL_TOKEN");
						AnalyticsTracker.getInstance().trackEvent("lenovoid_changePwd", "clk_change_pwd_r_s", username,0);
					}else{
						AnalyticsTracker.getInstance().setParam(5,"SPECIAL_TOKEN","YOUR_SPECIAL_TOKEN");
						AnalyticsTracker.getInstance().trackEvent("lenovoid_changePwd", "clk_change_pwd_r_f", username,0);
						AnalyticsTracker.getInstance().setParam(5,"SPECIAL_TOKEN","YOUR_SPECIAL_TOKEN");
						// The code is appended after "error_USS-0", so ret 101 logs
						// "error_USS-0101".
						AnalyticsTracker.getInstance().trackEvent("lenovoid_clk_change_pwd_r_f", "error_USS-0"+ret, username,0);
					}
				}else{
					if(ret == 0){
						AnalyticsTracker.getInstance().setParam(5,"SPECIAL_TOKEN","YOUR_SPECIAL_TOKEN");
						AnalyticsTracker.getInstance().trackEvent("lenovoid_setPwd", "clk_set_pwd_r_s", username,0);
					}else{
						AnalyticsTracker.getInstance().setParam(5,"SPECIAL_TOKEN","YOUR_SPECIAL_TOKEN");
						AnalyticsTracker.getInstance().trackEvent("lenovoid_setPwd", "clk_set_pwd_r_f", username,0);
						AnalyticsTracker.getInstance().setParam(5,"SPECIAL_TOKEN","YOUR_SPECIAL_TOKEN");
						AnalyticsTracker.getInstance().trackEvent("lenovoid_clk_set_pwd_r_f", "error_USS-0"+ret, username,0);
					}
				}
				// View changes and dialogs must run on the main thread.
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						if (ret == 0)
						{
							// On success the stored TgtData entries, all st values and the onkey
							// value are deleted before a new ticket is requested.
							PsPushUserData.delValue(con,"LenovoUser", "TgtData");
							PsPushUserData.delValue(con,"LenovoUser", "TgtDatattl");
							PsPushUserData.delValue(con,"LenovoUser", "TgtDatatime");
							PsPushUserData.delAllStValue(con);
							PsPushUserData.delValue(con,"LenovoUser", "onkey");
							// RefreshTgt runs on its own thread so the UI thread is not blocked,
							// using the stored UserName and Password.
							new Thread()
							{
								public void run(){
									String name=PsPushUserData.getValue(con, "LenovoUser", "UserName");
									String passwd=PsPushUserData.getValue(con, "LenovoUser", "Password");
									PsUserServerToolkitL.RefreshTgt(con,  name, passwd,false);
								}
							}.start();
							showDialog(DIALOG_SUCCESS);
						}
						else if (ret == 101)
						{
							showErrorMessage(PsLoginActivity.getIdentifier(con, "string", "lenovouser_change_error1"));
							OldPasswordEdit.requestFocus();
						}
						else if (ret == 170)
						{
							showErrorMessage(PsLoginActivity.getIdentifier(con, "string", "lenovouser_change_error3"));
							OldPasswordEdit.requestFocus();
						}
						else
						{
							showDialog(DIALOG_FAILURE);
						}
					}
				});
			};
		}.start();
	}

	protected void onDestroy()
	{
		// Set before super.onDestroy so a worker that finishes afterwards returns early.
		mDeadFlag = true;
		super.onDestroy();
	}
}

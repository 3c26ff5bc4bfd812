/*
 * Shows the signed-in account's name, login time, password state and verification state, and lets
 * the user change the password, open verification in a browser, or log out. onCreate reads the
 * intent extras and binds the views. Each onResume re-reads the stored user data through
 * PsPushUserData, finishes when no user name is stored, and otherwise redraws through
 * refreshStatus. When the cached verification flag is not "1", refreshStatus starts a
 * Getverificationstatus task that asks the server and caches a verified answer. Logout runs on a
 * worker thread while a MyHandler message enforces a two-minute timeout, and the logout link is
 * shown or hidden by the title menu, the menu key, back, touches and pause.
 */
package com.lenovo.lsf.account;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.lenovo.lps.reaper.sdk.AnalyticsTracker;
import com.lenovo.lsf.account.view.AlertDialogBuilder;

import java.util.Calendar;

/**
 * 个人信息页面
 */

public class MyAccountActivity extends Activity implements View.OnClickListener,View.OnTouchListener {

	private final String TAG = "MyAccountActivity";
	
	private  TextView AccountText;
	private  TextView StatusText;
	private  TextView LoginTimeText;
	
	private  Button PasswordButton;
	private  TextView PasswordText;
	private  Button VerifyButton;

	private TextView mLogoutMenu;
	/**
	 * Dialog id passed to showDialog and matched in onCreateDialog; Activity builds a managed
	 * dialog once and reuses it on later showDialog calls.
	 */
	private static final int DIALOG_LOGOUT = 1;

	/**
	 * The what value of the delayed message posted when logout starts; MyHandler handles it as
	 * case 1, so the two must stay equal.
	 */
	private static final int MSG_LOGOUT_TIMEOUT = 1;	

	private static String rid = null;
	/**
	 * When true, onResume posts a message that closes this screen 1.5 seconds later.
	 */
	private boolean isFinish;
	/**
	 * Static, so it outlives this instance; the timeout message sets it and the logout thread
	 * reads it to decide whether the pending timeout message still needs removing.
	 */
	private static boolean isLogoutTimeout = false;
	
	private volatile boolean mDeadFlag = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The custom title feature must be requested before setContentView, or Android throws; the
		// title layout can only be set after content exists.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		// Layout, view and string ids throughout come from PsLoginActivity.getIdentifier, called
		// with a resource type and name.
		setContentView(PsLoginActivity.getIdentifier(this, "layout","myaccount"));
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,PsLoginActivity.getIdentifier(this, "layout","title"));
		
		Intent intent =getIntent();
		rid=intent.getStringExtra("rid");
		isFinish =intent.getBooleanExtra("isFinish", false); 
		initViews();
	}
	/**
	 * 填充View
	 */
	void initViews(){
		AccountText = (TextView)findViewById(PsLoginActivity.getIdentifier(this, "id","myaccount_text_accountinfo"));
		StatusText = (TextView)findViewById(PsLoginActivity.getIdentifier(this, "id","myaccount_text_statusinfo"));
		PasswordText = (TextView)findViewById(PsLoginActivity.getIdentifier(this, "id","myaccount_text_passwordinfo"));
		LoginTimeText = (TextView)findViewById(PsLoginActivity.getIdentifier(this, "id","myaccount_text_timeinfo"));
		PasswordButton = (Button)this.findViewById(PsLoginActivity.getIdentifier(this, "id","myaccount_button_setpassword"));
		VerifyButton = (Button)this.findViewById(PsLoginActivity.getIdentifier(this, "id","myaccount_button_verify"));
		ImageButton menuButton = (ImageButton) findViewById(PsLoginActivity.getIdentifier(this, "id","title_menu"));
		mLogoutMenu = (TextView) findViewById(PsLoginActivity.getIdentifier(this, "id","logout"));
		// Shows the title's divider lines and the menu button that toggles the logout link.
		findViewById(PsLoginActivity.getIdentifier(this, "id","left_line")).setVisibility(View.VISIBLE);
		findViewById(PsLoginActivity.getIdentifier(this, "id","right_line")).setVisibility(View.VISIBLE);
		menuButton.setVisibility(View.VISIBLE);
		menuButton.setOnClickListener(this);
		
		// The verify button stays hidden until Getverificationstatus reports an unverified account
		// (result 0).
		VerifyButton.setVisibility(View.GONE);
		PasswordButton.setOnClickListener(this);
		VerifyButton.setOnClickListener(this);
		mLogoutMenu.setOnClickListener(this);
		
		// The scroll view takes focus and a touch listener so that touching the content hides an
		// open logout link (see onTouch).
		ScrollView sv = (ScrollView) findViewById(PsLoginActivity.getIdentifier(this, "id", "view_content"));
		sv.setFocusable(true);
		sv.requestFocus();
		sv.setOnTouchListener(this);
	}

	private boolean isLogon(){
		String isLogin = PsPushUserData.getValue(this, "LenovoUser", "IsLogon");
		// A stored "1" counts as logged in and "0" as logged out, and no stored value counts as
		// logged out; Integer.valueOf throws NumberFormatException on non-numeric text.
		return isLogin == null ? false : Integer.valueOf(isLogin) != 0;
	}
	
	private boolean isPasswordSet(){
		// Defaults to true, so a logged-out user, or one with no or an empty "onkey" value, counts
		// as having a password; only a logged-in user with a non-empty "onkey" value gives false.
		boolean flag = true;
		if (isLogon()){
			String OneKeyPassword = PsPushUserData.getValue(this, "LenovoUser", "onkey");		
			if((OneKeyPassword != null) && (!OneKeyPassword.equalsIgnoreCase("")) ){
				flag = false;
			}			
		}		 
		return flag;
	}
	
	/**
	 * 获取账户
	 * @return 账户名
	 */
	private String getAccountName(){
		return PsPushUserData.getValue(this, "LenovoUser", "UserName");
	}
	private String getLoginTime(){
		String time = PsPushUserData.getValue(this, "LenovoUser", "LoginTime");
		
		Calendar calendar = Calendar.getInstance();
		// The stored time is parsed as a decimal count of milliseconds; with no stored value the
		// current time is shown instead.
		long millis = time != null ? Long.valueOf(time) : System.currentTimeMillis();
		calendar.setTimeInMillis(millis);
		// Date and time use the device's locale and 12/24-hour setting and are joined date first
		// with one space.
		String stime = DateFormat.getTimeFormat(this).format(calendar.getTime());
		String sdate = DateFormat.getDateFormat(this).format(calendar.getTime());		
		return sdate + " " + stime;			
	}
	private void refreshStatus(){			
		if (isLogon()){
			AccountText.setText(getAccountName());
			LoginTimeText.setText(getLoginTime());			
			PasswordButton.setEnabled(true);	
			// The verified state is cached per account name in the "verificationstatus" group;
			// only "1" skips the server query, so an account that is not yet verified is queried
			// on every resume.
			String isVerifcation = PsPushUserData.getValue(this, "verificationstatus", getAccountName());
			if(isVerifcation != null && isVerifcation.equals("1")){
				StatusText.setText(PsLoginActivity.getIdentifier(this, "string","myaccount_string_statusinfo_verified"));
				VerifyButton.setVisibility(View.GONE);
			}else{
				// A new task each time, since an AsyncTask instance can be executed only once.
				new Getverificationstatus().execute();
			}	
		}else{
			AccountText.setText("");
			LoginTimeText.setText("");			
			PasswordButton.setEnabled(false);	

		}
		// Runs whether or not a user is logged in; when logged out, isPasswordSet returns true, so
		// the row reads as set while the button is disabled.
		if(isPasswordSet())
		{
			PasswordText.setText(PsLoginActivity.getIdentifier(this, "string","myaccount_string_passwordyes"));  
			PasswordButton.setText(PsLoginActivity.getIdentifier(this, "string","myaccount_string_changepassword")); 
		}		
		else
		{
			PasswordText.setText(PsLoginActivity.getIdentifier(this, "string","myaccount_string_passwordno"));
			PasswordButton.setText(PsLoginActivity.getIdentifier(this, "string","myaccount_string_setpassword"));
		}
	}

	/**
	 * The menu key toggles the logout link and is consumed; every other key gets the default
	 * handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isConsume;
		switch (keyCode) {
		case KeyEvent.KEYCODE_MENU:
			processLogoutMenu();
			isConsume = true;
			break;
		default:
			isConsume = super.onKeyDown(keyCode, event);
			break;
		}
		return isConsume;
	}
	/**
	 * 弹出注销按钮
	 */
	private void processLogoutMenu() {
		// A visible link is hidden; a link that is gone or invisible is shown.
		if (isLogoutButtonShow()) {
			showLogout(View.GONE);
		} else {
			showLogout(View.VISIBLE);
		}
	}
	
	private void showLogout(int visible) {
		if (mLogoutMenu != null) {
			mLogoutMenu.setVisibility(visible);
		}
	}

	private boolean isLogoutButtonShow() {
		boolean isShow;
		if (mLogoutMenu != null) {
			isShow = mLogoutMenu.getVisibility() == View.VISIBLE ? true : false;
		} else {
			isShow = false;
		}
		return isShow;
	}


	@Override
	public void onClick(View v) {
		int id = v.getId();
		// Ids are compared with runtime lookups, not constants, so an if-else chain takes the
		// place of a switch.
		if(id == PsLoginActivity.getIdentifier(this, "id","myaccount_button_logout")){
			showDialog(DIALOG_LOGOUT);
		}else if(id == PsLoginActivity.getIdentifier(this, "id","myaccount_button_setpassword")){
			Intent intent = new Intent(this,ChangePasswordActivity.class);
			intent.putExtra("isPasswordSet", isPasswordSet());
			startActivity(intent);
			
		}else if(id == PsLoginActivity.getIdentifier(this, "id","myaccount_button_verify")){
			// Base URL of the "uss" server; without one the click is only logged.
			String url = PsServerInfo.queryServerUrl(this, "uss");
			if(url == null){
				Log.e(TAG, " queryServerUrl is null");
				return;
			}
			
			// One specific base URL maps to a separate verification host; any other base just gets
			// the page path appended, so it must end with a slash.
			if(url.equals("https://uss.example/")){
				url = "https://passport.example/wauthen/verifyaccount.jsp";
			}else{
				url = url + "wauthen/verifyaccount.jsp";
			}
			// startActivity throws ActivityNotFoundException when no app can view the URI, and a
			// toast reports that.
			try{
				Uri uri = Uri.parse(url);
	            Intent intent = new Intent( Intent.ACTION_VIEW ,uri);
	            startActivity(intent);
			}catch(Exception w){
				Toast.makeText(MyAccountActivity.this,PsLoginActivity.getIdentifier(this, "string", "open_browser_error"),Toast.LENGTH_LONG).show();
			}	
			
					
		}else if(id == PsLoginActivity.getIdentifier(this, "id","title_menu")) {
			processLogoutMenu();
		}else if(id == PsLoginActivity.getIdentifier(this, "id","logout")){
			showDialog(DIALOG_LOGOUT);	
		}

	}
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DIALOG_LOGOUT:
			return  new AlertDialogBuilder(this)
				.setTitle(PsLoginActivity.getIdentifier(this, "string", "lenovouser_userinfo_text16"))
				.setMessage(PsLoginActivity.getIdentifier(this, "string", "lenovouser_userinfo_text17"))
				.setPositiveButton(PsLoginActivity.getIdentifier(this, "string", "lenovouser_btn_ok"), 
						new View.OnClickListener(){
							@Override
							public void onClick(View v) {
								
								// Records the logout click before any logout work starts.
								AnalyticsTracker.getInstance().setParam(5, "SPECIAL_TOKEN", "YOUR_REALM_ID");
								AnalyticsTracker.getInstance().trackEvent("lenovoid_logout","clk_logout",null,0);
								
								String msg = getResources().getString(PsLoginActivity.getIdentifier(MyAccountActivity.this, "string", "lenovouser_userinfo_logouting"));
								// The progress dialog and toast are made here, on the UI thread,
								// and are captured by the worker thread, which uses them when
								// logout ends.
								final ProgressDialog progress = new ProgressDialog(MyAccountActivity.this);
								PsLoginActivity.showDialog(MyAccountActivity.this,progress,msg);
								final Toast toast = Toast.makeText(MyAccountActivity.this, "", Toast.LENGTH_LONG);
								final Handler handler = new MyHandler();
								// Arms the timeout: after 120,000 ms (2 × 60 × 1000) MyHandler
								// clears PsUserServerToolkitL.isLogoutting, which releases the
								// wait loop below.
								handler.sendEmptyMessageDelayed(MSG_LOGOUT_TIMEOUT, 2* 60* 1000);
								Thread logthread = new Thread(){
									public void run() {
										// Logout runs off the UI thread so the confirmation click
										// returns at once.
										PsUserServerToolkitL.logout(MyAccountActivity.this);
										if(!mDeadFlag){
								    		// Spins until isLogoutting turns false, either because
								    		// logout finished or because the timeout message
								    		// cleared it.
								    		do{}while(PsUserServerToolkitL.isLogoutting);
								    		// After a normal finish the pending timeout message is
								    		// removed so it cannot fire later.
								    		if(!isLogoutTimeout){
								    			handler.removeMessages(MSG_LOGOUT_TIMEOUT);
								    		}
								    		progress.dismiss();
								    		AnalyticsTracker.getInstance().setParam(5, "SPECIAL_TOKEN", "YOUR_REALM_ID");
											AnalyticsTracker.getInstance().trackEvent("lenovoid_logout","clk_logout_r_s",null,1);
								    		toast.setText(getResources().getString(PsLoginActivity.getIdentifier(MyAccountActivity.this, "string", "lenovouser_userinfo_logouts")));
								    		toast.show();
								    		// Closes the screen once logout has ended, whether
								    		// normally or by timeout.
								    		finish();
										}
									};
								};
								logthread.start();
							}
						})
				.setNegativeButton(PsLoginActivity.getIdentifier(this, "string", "lenovouser_btn_cancel"), null)
				.create();
			default:
				// Any other dialog id gets the default handling.
				return super.onCreateDialog(id);
		}
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// The user may have been logged out while this screen was paused; with no stored user name
		// the screen closes instead of redrawing.
		String username = PsPushUserData.getValue(this, "LenovoUser", "UserName");
		if (username == null) {
			finish();
		} else {
			AnalyticsTracker.getInstance().setParam(5, "SPECIAL_TOKEN", "YOUR_REALM_ID");
	        AnalyticsTracker.getInstance().trackResume(this);
			// Message 2 makes MyHandler finish this activity 1,500 ms later.
			if (isFinish) {
				Handler myHandler = new MyHandler();
				myHandler.sendEmptyMessageDelayed(2, 1500);
			}
			refreshStatus();
		}
	}
	
	/**
	 * Built on the UI thread, so it binds to the main looper and its messages run there; what 1 is
	 * the logout timeout, 2 closes the screen, and any other value is ignored.
	 */
	private class MyHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				Log.w(TAG, "  logout time out ");
				// Ends the logout thread's wait loop and records the timeout, so that thread skips
				// removing this message, which has already been delivered.
				PsUserServerToolkitL.isLogoutting = false;
				isLogoutTimeout = true;
				AnalyticsTracker.getInstance().trackEvent("lenovoid_logout","clk_logout_r_timeout",null,1);
				break;
			case 2:
				finish();
				break;
			default:
				break;
			}
		}
		
	}

	
	@Override
	public void onBackPressed() {
		// Back first closes an open logout link; only a second press leaves the screen.
		if (isLogoutButtonShow()) {
			showLogout(View.GONE);
		} else {
			super.onBackPressed();
		}
	}
	@Override
	protected void onPause() {
		super.onPause();
		AnalyticsTracker.getInstance().setParam(5, "SPECIAL_TOKEN", "YOUR_REALM_ID");
		AnalyticsTracker.getInstance().trackPause(this);	
		// Hides the logout link so it is closed when the screen comes back.
		if (isLogoutButtonShow()) {
			showLogout(View.GONE);
		}

		
	}
	
	/**
	 * Fetches the verification state off the UI thread; onPreExecute and onPostExecute run on the
	 * UI thread and update the status text and verify button.
	 */
	private class Getverificationstatus extends AsyncTask<Void, Void, String> {

		@Override
		protected void onPreExecute() {		
			StatusText.setText(PsLoginActivity.getIdentifier(MyAccountActivity.this, "string", "myaccount_string_statusinfo_getting"));
			VerifyButton.setVisibility(View.GONE);
		}
		
		@Override
		protected String doInBackground(Void... params) {
			// Returns null, text starting with "USS", or a number; the UI reads 0 as unverified, 1
			// as verified and any other number as an error.
			return PsUserServerToolkitL.getverificationstatus(MyAccountActivity.this);	
		}
		
		@Override
		protected void onPostExecute(String result) {
			Log.d("MyAccountActivity","Getverificationstatus result == "+result);
			// A null result reads as not verified but leaves the verify button hidden.
			if(result == null){
				StatusText.setText(PsLoginActivity.getIdentifier(MyAccountActivity.this, "string", "myaccount_string_statusinfo_not_verify"));
			}else if(result.startsWith("USS")){
				VerifyButton.setVisibility(View.GONE);
				StatusText.setText(PsLoginActivity.getIdentifier(MyAccountActivity.this, "string", "myaccount_string_statusinfo_getting_error"));
			}else{
				// Integer.valueOf throws NumberFormatException for any other non-numeric text.
				int ret = Integer.valueOf(result);
				if(ret == 0){
					StatusText.setText(PsLoginActivity.getIdentifier(MyAccountActivity.this, "string", "myaccount_string_statusinfo_not_verify"));
					VerifyButton.setEnabled(true);
					VerifyButton.setVisibility(View.VISIBLE);
				}else if(ret == 1){
					StatusText.setText(PsLoginActivity.getIdentifier(MyAccountActivity.this, "string", "myaccount_string_statusinfo_verified"));
					// Only a verified result is cached, keyed by account name, so later resumes
					// skip the query.
					PsPushUserData.setValue(MyAccountActivity.this, "verificationstatus", getAccountName(),"1");	
					VerifyButton.setVisibility(View.GONE);
				}else{
					StatusText.setText(PsLoginActivity.getIdentifier(MyAccountActivity.this, "string", "myaccount_string_statusinfo_getting_error"));
				}
			}
			
		}
		
	}
	public boolean onTouch(View v, MotionEvent event) {
		// A touch on any view but the logout link closes it; returning false lets the scroll view
		// still handle the touch.
		if (!v.equals(mLogoutMenu)) {
			if (isLogoutButtonShow()) {
				showLogout(View.GONE);
			} 
		}
		return false;
	}
	

	@Override
	protected void onDestroy() {
		// Read by the logout thread to skip UI work after destruction; it is volatile, so that
		// thread sees the change.
		mDeadFlag = true;
		super.onDestroy();		
	}
	
}

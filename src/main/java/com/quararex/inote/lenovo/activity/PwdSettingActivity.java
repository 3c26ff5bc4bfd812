/*
 * Runs a four-digit passcode screen in one of four modes, chosen by the "operate_type" extra: set
 * a new code, change the code, unlock, or clear the code. A TextWatcher on a hidden edit field
 * acts each time the text reaches four characters. Depending on operateType and step, it keeps the
 * entry, compares it with the code stored in default SharedPreferences under a per-user key,
 * saves, or finishes. The static flag MaiKuSyncService.needLock is shared with the rest of the
 * app: it is raised on create and on a new intent, cleared on success, and adjusted on Back. The
 * activity finishes whenever it stops, so every launch starts again at step 0.
 */
package com.quararex.inote.lenovo.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.quararex.inote.lenovo.Inote;
import com.quararex.inote.lenovo.R;
import com.quararex.inote.lenovo.api.MaiKuSyncService;
import com.quararex.inote.lenovo.util.UIUtil;

public class PwdSettingActivity extends Activity implements TextView.OnEditorActionListener {
	 private EditText editTexthide;
	 private TextView titleView;
	 private Activity context = this;
	 boolean isSetting =  false ;
	 boolean isUpdatePwd = false;
	 boolean isClose = false;
	 /**
	  * Holds the first entry of a new code until the confirming entry is compared with it; it is
	  * only read in steps that come after it was set.
	  */
	 private String newInputOnePwd;
	 
	 //确认一次密码
	 private int step = 0;
	 
	 /**
	  * 0 = new, 1 = update, 2 = decrypt, 3 = close, as set by the static show methods below; it
	  * defaults to 0 when the extra is missing.
	  */
	 private int operateType = 0;


	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.pwdsetting);
	        findViewById(R.id.nav_sync_btn).setVisibility(View.INVISIBLE);
	        editTexthide = (EditText) findViewById(R.id.p_editviewide);
	        editTexthide.setOnEditorActionListener(PwdSettingActivity.this);
	        editTexthide.addTextChangedListener(watcher);
	        // Stops the keyboard from opening its full-screen extract editor in landscape, so the
	        // prompt stays visible.
	        editTexthide.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI   );
	        operateType = getIntent().getIntExtra("operate_type", 0) ;
	        // The lock stays requested while this screen is up; only successful paths, or Back in
	        // modes 1 and 3, clear it.
	        MaiKuSyncService.needLock = true;
	        initView();
	    }
	    
	    @Override
	    protected void onNewIntent(Intent intent) {
	    	setIntent(intent);
	    	MaiKuSyncService.needLock = true;
	    	
	    }
	    
	    private void initView(){
	    	titleView = (TextView) findViewById(R.id.pwd_tip_title);
	    	 // Modes 2 and 3 share the same "input password" prompt; only modes 0 and 1 get their
	    	 // own first prompt.
	    	 if(operateType == 0)
	    		 titleView.setText(getString(R.string.setting_new_pwd));
	    	 else if(operateType == 1)
	    		 titleView.setText(getString(R.string.setting_old_pwd));
	    	 else
	    		 titleView.setText(getString(R.string.setting_input_pwd));
	    	 
	    	TextView titleLabel = (TextView) findViewById(R.id.nav_title_label);
			titleLabel.setText(getString(R.string.local_pwd_setting));
	    
	    }
	    
	   public void onResume(){
		   super.onResume();
		
		   // The hidden field is the only input, so the keyboard is forced open on every resume.
		   UIUtil.popKeyboardWithEditText(editTexthide, context);
	   }

	    @Override
		protected void onPause() {
			super.onPause();
			UIUtil.hideKeyboardWithEditText(editTexthide, context);
		}

	/**
	 * The four launchers differ only in the operate_type value they put in the intent.
	 */
	public static void showForNew(Context context) {
		Intent intent = new Intent();
		intent.setClass(context, PwdSettingActivity.class);
		intent.putExtra("operate_type", 0);
		context.startActivity(intent);
	}
	
	public static void showForUpdate(Context context) {
		Intent intent = new Intent();
		intent.setClass(context, PwdSettingActivity.class);
		intent.putExtra("operate_type", 1);
		context.startActivity(intent);
	}
	
	public static void showForDecrypt(Context context) {
		Intent intent = new Intent();
		intent.setClass(context, PwdSettingActivity.class);
		intent.putExtra("operate_type", 2);
		context.startActivity(intent);
	}

	public static void showForClose(Context context) {
		Intent intent = new Intent();
		intent.putExtra("operate_type", 3);
		intent.setClass(context, PwdSettingActivity.class);
		context.startActivity(intent);
	}

	
	

	 private TextWatcher watcher = new TextWatcher() {
	        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
	        public void onTextChanged(CharSequence s, int start, int before, int count) {}
		public void afterTextChanged(Editable s)
		{
			// Acts only at exactly four characters. Each branch calls setText(""), which fires
			// this watcher again with length 0, and that call is ignored, so it does not loop.
			if(s.length() == 4) {
				
				String content = editTexthide.getText().toString();
				switch(operateType)
				{
				case 0:
					// Example: typing 1234 stores it and prompts again. Typing 1234 a second time
					// saves it and closes. Typing 1235 instead shows a toast and clears the field
					// but stays at step 1, so 1234 is still the value to match.
					if(step == 0)
					{
						
						newInputOnePwd = content;
						
						editTexthide.setText("");
						step++;
						titleView.setText( getString(R.string.setting_input_pwd_agin));
					}
					else if(step == 1)
					{
						if(newInputOnePwd.equals(content))
						{
							savePwd(content);
							finish();
						}
						else{
							Toast.makeText(context, getString(R.string.setting_input_diff_pwd), Toast.LENGTH_LONG).show();
							editTexthide.setText("");
						}
						
					} break;
				case 1:
					// Mode 1 runs three stages: step 0 checks the old code, step 1 captures the
					// new one, step 2 confirms it.
					if(step == 0)
					{
						// If no code is stored, this is null; content.equals(null) is false, so
						// the wrong-password toast appears.
						String oldPwd = getCurrentPwd();
						if(content.equals(oldPwd))
						{
							step ++;
							editTexthide.setText("");
							titleView.setText(getString(R.string.setting_new_pwd));
						}
						else {
							Toast.makeText(context, getString(R.string.setting_input_wrong_pwd),  Toast.LENGTH_LONG).show();
							editTexthide.setText("");
						}
					}
					else if(step == 1)
					{
						
						titleView.setText( getString(R.string.setting_input_pwd_agin));
						editTexthide.setText("");
						newInputOnePwd = content;
						step ++;
					}
					else if(step == 2)
					{
						if(newInputOnePwd.equals(content))
						{
							savePwd(content);
							finish();
						}
						else{
							Toast.makeText(context, getString(R.string.setting_input_diff_pwd), Toast.LENGTH_LONG).show();
							editTexthide.setText("");
						}
					}
					
					break;
				
				case 2:
				{
					String pwd = getCurrentPwd();
					if(content.equals(pwd))
					{
						// Unlocking only clears the flag; the stored code is left as it is.
						MaiKuSyncService.needLock = false;
						finish();
					}
					else {
						Toast.makeText(context, getString(R.string.setting_input_wrong_pwd),  Toast.LENGTH_LONG).show();
						editTexthide.setText("");
					}
					break;
				}
				case 3:
				{
					String pwd = getCurrentPwd();
					if(content.equals(pwd))
					{
						MaiKuSyncService.needLock = false;
						// Clearing writes an empty string under the same key rather than removing
						// it, so getCurrentPwd afterwards returns "" rather than null.
						savePwd("");
						finish();
					}
					else {
						Toast.makeText(context, getString(R.string.setting_input_wrong_pwd),  Toast.LENGTH_LONG).show();
						editTexthide.setText("");
					}
					break;
				}
				
				}
			}
		}
	    };

	/**
	 * Returning false leaves every IME action to the default handling.
	 */
	public boolean onEditorAction(TextView v, int arg1, KeyEvent hearEnterEvent) {
		return false;
	}
	
	/**
	 * The key is "key_" plus the user id, so each user has a separate entry. commit() writes
	 * synchronously before the flag is cleared and the reload broadcast is sent.
	 */
	public void savePwd(String pwd) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = null;
		String key = "key_" + Inote.getUserSndaID();
		editor = sharedPreferences.edit();
		editor.putString(key, pwd).commit();
		MaiKuSyncService.needLock = false;
		Intent intent = new Intent("com.sdo.note.widget_reload");
		sendBroadcast(intent);
	}
	
	public String getCurrentPwd() {
		String key = "key_" + Inote.getUserSndaID();
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		// Returns null when nothing has been saved for this user.
		return sharedPreferences.getString(key, null);
	}


	
	private void sendFinishSelfBroadCast() {
		Intent broadcastIntent = new Intent("com.note.finishself");
		sendBroadcast(broadcastIntent);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			// On Back in mode 2, a finish-self broadcast is sent and the lock stays requested;
			// modes 1 and 3 drop the lock; mode 0 leaves the flag unchanged.
			if(operateType == 2)
			{
				sendFinishSelfBroadCast();
				MaiKuSyncService.needLock = true;
			}
			else if(operateType == 1 || operateType == 3)
			{
				MaiKuSyncService.needLock = false;
				
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Finishing on stop throws away any entry still in progress, so the mode's sequence
		// restarts at step 0 on the next launch.
		if(!isFinishing())
			finish();
	}
}

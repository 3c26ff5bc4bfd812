/*
 * Shows the outcome of a reset request, with the layout chosen by the boolean "find" extra. On
 * success it names the channel the reset went to (mail when the account contains "@", otherwise
 * phone) and offers to open a mail site or the messaging app. The fail layout gets no wiring. The
 * login button either returns the username to the caller as RESULT_OK in the binding flow, or
 * opens PsLoginActivity with the username.
 */
package com.lenovo.lsf.account;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.lenovo.lps.reaper.sdk.AnalyticsTracker;

public class ForgetResultActivity extends Activity implements
		OnClickListener {
	/**
	 * Filled from the "username" extra. Whether it contains "@" selects the mail or SMS wording
	 * and actions.
	 */
	private String account = "";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        // Replaced in initViews by the success or fail layout; views are looked up only after that
        // second setContentView.
        setContentView(PsLoginActivity.getIdentifier(this, "layout", "change"));
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, PsLoginActivity.getIdentifier(this, "layout", "title"));
        
        initViews();
	}

	@Override
	protected void onResume() {
		super.onResume();
		AnalyticsTracker.getInstance().setParam(5, "SPECIAL_TOKEN", "YOUR_SPECIAL_TOKEN");
		AnalyticsTracker.getInstance().trackResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		AnalyticsTracker.getInstance().setParam(5, "SPECIAL_TOKEN", "YOUR_SPECIAL_TOKEN");
		AnalyticsTracker.getInstance().trackPause(this);
	}

	private boolean isBinding = false;
	private void initViews() {
		Intent intent = this.getIntent();
		// ForgetPasswordActivity sets this to true only when the request returned 0.
		boolean find = intent.getBooleanExtra("find", false);
		if (!find) {
			account = intent.getStringExtra("username");
			setContentView(PsLoginActivity.getIdentifier(this, "layout", "forgetfail"));
			createFailView();
		} else {
			account = intent.getStringExtra("username");
			setContentView(PsLoginActivity.getIdentifier(this, "layout", "forgetsuccess"));
			createSuccessView();
		}
		isBinding = intent.getBooleanExtra("isBinding", false);
	}

	private void createFailView() {

	}

	private void createSuccessView() {
		TextView accounttype = (TextView) findViewById(PsLoginActivity.getIdentifier(this, "id", "forgetsuccess_string_detail"));
		TextView accountinfo = (TextView) findViewById(PsLoginActivity.getIdentifier(this, "id", "forgetsuccess_text_account"));
		Button Check = (Button) findViewById(PsLoginActivity.getIdentifier(this, "id", "forgetsuccess_button_check"));
		Button Login = (Button) findViewById(PsLoginActivity.getIdentifier(this, "id", "forgetsuccess_button_login"));
		// The detail string is a format that takes one argument, filled with the word for mailbox
		// or phone.
		if (account.contains("@")) {
			accounttype.setText(getResources().getString(
					PsLoginActivity.getIdentifier(this, "string", "forgetsuccess_string_detail"),
					getString(PsLoginActivity.getIdentifier(this, "string", "forgetsuccess_string_mailbox"))));
		} else {
			accounttype.setText(getResources().getString(
					PsLoginActivity.getIdentifier(this, "string", "forgetsuccess_string_detail"),
					getString(PsLoginActivity.getIdentifier(this, "string", "forgetsuccess_string_phone"))));
		}
		accountinfo.setText(account);
		if (account.contains("@")) {
			Check.setText(PsLoginActivity.getIdentifier(this, "string", "forgetsuccess_string_checkmail"));
		} else {
			Check.setText(PsLoginActivity.getIdentifier(this, "string", "forgetsuccess_string_checksms"));
		}
        Check.setOnClickListener(this);
		Login.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == PsLoginActivity.getIdentifier(this, "id", "forgetsuccess_button_check")) {
			if (account.contains("@")) {
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					String[] url = account.split("@"); 
					Uri uri = Uri.parse("http://mail." + url[1]);
					intent.setData(uri);
					startActivity(intent);
				} catch (Exception e) {
					Toast.makeText(ForgetResultActivity.this, PsLoginActivity.getIdentifier(this, "string", "open_browser_error"),
					        Toast.LENGTH_LONG).show();
				}

			} else {
				try {
					// Opens the messaging content URI with ACTION_MAIN; if no activity can handle
					// it, the exception is caught and a toast is shown.
					Intent intent = new Intent(Intent.ACTION_MAIN);
					intent.setData(Uri.parse("content://mms-sms/"));
					startActivity(intent);
				} catch (Exception e) {
					Toast.makeText(ForgetResultActivity.this, PsLoginActivity.getIdentifier(this, "string", "open_sms_error"),
					        Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == PsLoginActivity.getIdentifier(this, "id", "forgetsuccess_button_login")) {
			// In the binding flow, the result goes back to
			// ForgetPasswordActivity.onActivityResult, which forwards RESULT_OK data and finishes.
			if(isBinding) {
			    Intent data = new Intent();
			     data.putExtra("username", "" + account);
			     setResult(RESULT_OK, data);
			     finish();
			}else {
			    // Outside binding, the login screen is started with the username and a flag
			    // marking where it came from, and this activity is left open.
			    Intent data = new Intent(this, PsLoginActivity.class);
                data.putExtra("username", "" + account);
                data.putExtra("fromFindPassword", true);
                startActivity(data);
			}
            
		}

	}

}

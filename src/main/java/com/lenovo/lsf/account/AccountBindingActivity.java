/*
 * Binds a third-party account, whose tokens and profile arrive as intent extras, to an account
 * here, either by typed credentials or by a one-key SMS flow. onCreate reads the extras,
 * initDisplayMode picks one of four display modes, and initViews shows the matching layouts.
 * onClick validates the input and calls startBinding; in one-key mode,
 * startOneKeyAccountBindingProgress instead sends an SMS, polls for the result and, through
 * MyHandler, calls startBinding(true). startBinding runs the server call on a worker thread and
 * posts errors back to the UI thread, or caches the username and finishes. The fields username,
 * password, displayMode, progressDialog, isTimeout, isPasswordSet and oneKeyInfo are shared
 * between the UI thread and these worker threads.
 */
package com.lenovo.lsf.account;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lenovo.lps.reaper.sdk.AnalyticsTracker;
import com.lenovo.lsf.account.view.AlertDialogBuilder;

import java.io.InputStream;
import java.net.URL;

/**
 * Handles clicks for the OK button, the forget-password link and the bind-another link itself;
 * every view and resource is looked up by name through PsLoginActivity.getIdentifier.
 */
public class AccountBindingActivity extends Activity implements
		View.OnClickListener {

	/**
	 * Copied from the launching intent in onCreate and passed unchanged to the binding call,
	 * except username and password, which onClick or MyHandler overwrite before each binding.
	 */
	private String appkey;
	private String accesstoken;
	private String refreshtoken;
	private String oauthversion;
	private String screenname;
	/**
	 * When non-null, shown in the welcome text in place of screenname.
	 */
	private String revealScreenname;
	private String username;
	private String password;
	private String thirdName;
	private String thirdDes;
	/**
	 * Only the exact value "0" matters: with a username present it selects
	 * DISPLAY__NOT_LENOOVOID_MODE; null or any other value selects DISPLAY__IS_LENOOVOID_MODE.
	 */
	private String existed;
	/**
	 * When non-null, downloaded by GetPhotoTask into mPhoto.
	 */
	private String profileimageurl;

	private LinearLayout mAccountLinearLayout;
	private LinearLayout mAccountInputLinearLayout;
	private TextView accountBindingWelcome;
	private TextView mBinging_account_name;
	private TextView mBinging_account_description;
	private TextView mBinging_account_input_description;
	private TextView mBindingAnother;
	private TextView mBindingForgetpwd;
	private LinearLayout mBindingAnotherLayout;
	private LinearLayout mErrorLinearLayout;
	/**
	 * Hidden by detaching it from mErrorLinearLayout and shown by attaching it again, rather than
	 * by changing its visibility.
	 */
	private TextView mError;

	private EditText mAccountEdit;
	private EditText mPasswordEdit;
	private ImageView mPhoto;

	/**
	 * Checked before the binding result touches the UI; while it is true, error display and dialog
	 * dismissal are skipped.
	 */
	private boolean mDeadFlag = false;

	private static final String TAG = "AccountBindingActivity";

	/**
	 * Chosen by initDisplayMode and read by initViews, onClick and the retry dialog; bind-another
	 * switches to DISPLAY__NO_USERNAME_MODE and back temporarily.
	 */
	private static final int DISPLAY_ONEKEY_MODE = 1;
	private static final int DISPLAY__IS_LENOOVOID_MODE = 2;
	private static final int DISPLAY__NOT_LENOOVOID_MODE = 3;
	private static final int DISPLAY__NO_USERNAME_MODE = 4;

	/**
	 * Ids passed to showDialog and built in onCreateDialog.
	 */
	private static final int DIALOG_LOGIN_FAILURE = 1;

	private static final int DIALOG_LOGIN_ONEKEYRESENDS = 11;
	/**
	 * Set to true on the main thread by MyHandler when MSG_TIMEOUT fires; the polling loop in
	 * startOneKeyAccountBindingProgress reads it and stops at its next check.
	 */
	private boolean isTimeout = false;
	/**
	 * Stays true unless the one-key poll reports "0" in its fourth field; when false, a successful
	 * binding stores the password through PsPushUserData.
	 */
	private boolean isPasswordSet = true;
	/**
	 * Filled by the one-key worker thread and used by SmsReceiver to resend; it is cleared when
	 * that thread ends by timeout or exception.
	 */
	private ToolUtil.OneKeyInfo oneKeyInfo;
	private MyHandler myHandler;

	/**
	 * Changes which condition takes priority in initDisplayMode: with it set, a known username
	 * outranks SIM readiness.
	 */
	private boolean ssoLogin = false;

	private final int MSG_TIMEOUT = 1;
	private final int MSG_STARTBINDING = 2;
	/**
	 * When non-null, a successful binding also calls getStData before the activity finishes.
	 */
	private String rid = null;

	/**
	 * Together with PreDisplayMode, records the bind-another switch so that onBackPressed can
	 * restore the earlier layout and mode.
	 */
	private boolean isBindAnother = false;

	private ProgressDialog progressDialog = null;

	private int PreDisplayMode = -1;
	private int displayMode = -1;

	private SmsReceiver receiver;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// A custom title feature must be requested before setContentView; requesting it after the
		// content is set makes Android throw.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

		setContentView(PsLoginActivity.getIdentifier(this, "layout",
				"account_binding"));
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				PsLoginActivity.getIdentifier(this, "layout", "title"));

		Log.d(TAG, "onCreate");

		Intent intent = getIntent();
		appkey = intent.getStringExtra("appkey");
		accesstoken = intent.getStringExtra("accesstoken");
		refreshtoken = intent.getStringExtra("refreshtoken");
		oauthversion = intent.getStringExtra("oauthversion");
		screenname = intent.getStringExtra("screenname");
		// The username comes from the "email" extra and may be null, which initDisplayMode uses to
		// pick a mode.
		username = intent.getStringExtra("email");
		thirdName = intent.getStringExtra("name");
		thirdDes = intent.getStringExtra("thirddesc");
		existed = intent.getStringExtra("existed");
		profileimageurl = intent.getStringExtra("profileimageurl");
		revealScreenname=intent.getStringExtra("reveal_ScreenName");
		ssoLogin = intent.getBooleanExtra("sso", false);
		rid = intent.getStringExtra("rid");

		// The no-argument Handler constructor binds to the current thread's Looper, so MyHandler
		// always handles messages on the main thread, even when worker threads send them.
		myHandler = new MyHandler();

		// Must run before initViews, which branches on displayMode.
		initDisplayMode();

		initViews();
		// The photo loads asynchronously; until it arrives, or if it fails, mPhoto keeps its
		// layout image.
		if (profileimageurl != null)
			new GetPhotoTask().execute(profileimageurl);

		hideErrorMessage();
	}

	private void initDisplayMode() {
		if (ssoLogin) {
			if (username == null) {
				if (PsLoginActivity.isSimReady(this))
					displayMode = DISPLAY_ONEKEY_MODE;
				else
					displayMode = DISPLAY__NO_USERNAME_MODE;
			} else {
				if (existed != null && existed.equals("0"))
					displayMode = DISPLAY__NOT_LENOOVOID_MODE;
				else
					displayMode = DISPLAY__IS_LENOOVOID_MODE;
			}
		} else {
			if (PsLoginActivity.isSimReady(this))
				displayMode = DISPLAY_ONEKEY_MODE;
			else if (username == null)
				displayMode = DISPLAY__NO_USERNAME_MODE;
			else if (existed != null && existed.equals("0"))
				displayMode = DISPLAY__NOT_LENOOVOID_MODE;
			else
				displayMode = DISPLAY__IS_LENOOVOID_MODE;
		}

	}

	/**
	 * Opens the URL twice: once to read the status line for logging, then again to decode the
	 * body. Any exception, such as a malformed URL or an IO error, is swallowed and null is
	 * returned, so the caller only ever sees a bitmap or null.
	 */
	private static Bitmap getImage(String imageUrl) {
		Bitmap bitmap = null;
		try {
			URL url = new URL(imageUrl);

			String responseCode = url.openConnection().getHeaderField(0);
			// A status other than 200 is only logged; for example, "HTTP/1.1 404 Not Found" is
			// logged and decoding is still attempted, and decodeStream yields null if the body is
			// not an image.
			if ((responseCode != null) && (responseCode.indexOf("200") < 0)) {
				Log.d(TAG, "getPhoto error：" + responseCode);
			}
			InputStream is = url.openStream();

			bitmap = BitmapFactory.decodeStream(is);

		} catch (Exception e) {
		}

		return bitmap;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with trackPause in onPause so the analytics tracker can measure time on this
		// screen.
		AnalyticsTracker.getInstance().trackResume(this);
	};

	@Override
	protected void onPause() {
		AnalyticsTracker.getInstance().trackPause(this);
		super.onPause();
	};

	/**
	 * Resolves every view by name, fills the welcome and description texts, and sets layout
	 * visibility by displayMode. Summary layout with bind-another for one-key and not-existing
	 * modes; input layout only for the no-username mode; both summary layouts hidden for the
	 * existing-account mode.
	 */
	private void initViews() {
		mAccountLinearLayout = (LinearLayout) findViewById(PsLoginActivity
				.getIdentifier(this, "id", "account_binding_layout"));
		mAccountInputLinearLayout = (LinearLayout) findViewById(PsLoginActivity
				.getIdentifier(this, "id", "account_binging_input_layout"));
		mBindingAnotherLayout = (LinearLayout) findViewById(PsLoginActivity
				.getIdentifier(this, "id", "binding_another_layout"));
		mBindingAnotherLayout.setOnClickListener(this);
		accountBindingWelcome = (TextView) findViewById(PsLoginActivity
				.getIdentifier(this, "id", "binding_welcome"));
		mBinging_account_name = (TextView) findViewById(PsLoginActivity
				.getIdentifier(this, "id", "binging_account_name"));
		mBinging_account_description = (TextView) findViewById(PsLoginActivity
				.getIdentifier(this, "id", "account_binding_description"));
		mBinging_account_input_description = (TextView) findViewById(PsLoginActivity
				.getIdentifier(this, "id", "account_binding_input_textview"));

		mBindingAnother = (TextView) findViewById(PsLoginActivity
				.getIdentifier(this, "id", "binding_another"));
		mBindingAnother.setOnClickListener(this);
		mBindingForgetpwd = (TextView) findViewById(PsLoginActivity
				.getIdentifier(this, "id", "binding_text_forgetpwd"));
		mBindingForgetpwd.setOnClickListener(this);

		mAccountEdit = (EditText) findViewById(PsLoginActivity.getIdentifier(
				this, "id", "account_binging_edit_account"));
		mPasswordEdit = (EditText) findViewById(PsLoginActivity.getIdentifier(
				this, "id", "account_binging_edit_password"));

		accountBindingWelcome.setText(revealScreenname == null ? screenname
				: revealScreenname);
		accountBindingWelcome.requestFocus();
		mPhoto = (ImageView) findViewById(PsLoginActivity.getIdentifier(this,
				"id", "photo"));

		if (displayMode == DISPLAY_ONEKEY_MODE) {
			mBindingAnotherLayout.setVisibility(View.VISIBLE);
			mAccountLinearLayout.setVisibility(View.VISIBLE);
			mAccountInputLinearLayout.setVisibility(View.GONE);
			// In one-key mode, the account line shows a fixed string resource instead of a
			// username.
			mBinging_account_name.setText(PsLoginActivity.getIdentifier(this,
					"string", "binding_account_phone_num"));
			String tn;
			// Any thirdName other than "qqsns", including null, uses the other resource name.
			if (thirdName != null && thirdName.equals("qqsns"))
				tn = getString(PsLoginActivity.getIdentifier(this, "string",
						"binding_account_name_qq"));
			else
				tn = getString(PsLoginActivity.getIdentifier(this, "string",
						"binding_account_name_sina"));
			// The description format string receives the third-party name tn as its argument.
			mBinging_account_description
					.setText(getResources()
							.getString(
									PsLoginActivity
											.getIdentifier(
													this,
													"string",
													"account_binding_description"),
									tn));
		} else {
			String tn;
			if (thirdName != null && thirdName.equals("qqsns"))
				tn = getString(PsLoginActivity.getIdentifier(this, "string",
						"binding_account_name_qq"));
			else
				tn = getString(PsLoginActivity.getIdentifier(this, "string",
						"binding_account_name_sina"));
			mBinging_account_description
					.setText(getResources()
							.getString(
									PsLoginActivity
											.getIdentifier(
													this,
													"string",
													"account_binding_description"),
									tn));
			if (displayMode == DISPLAY__NOT_LENOOVOID_MODE) {
				mAccountLinearLayout.setVisibility(View.VISIBLE);
				mBindingAnotherLayout.setVisibility(View.VISIBLE);
				mAccountInputLinearLayout.setVisibility(View.GONE);
				// The username is shown read-only here; onClick later reads it back from this
				// TextView.
				mBinging_account_name.setText(username);
			} else if (displayMode == DISPLAY__IS_LENOOVOID_MODE) {
				// Only the summary layouts are hidden; the input layout keeps whatever visibility
				// the layout file gives it, prefilled with the known username.
				mAccountLinearLayout.setVisibility(View.GONE);
				mBindingAnotherLayout.setVisibility(View.GONE);
				mAccountEdit.setText(username);
				mBinging_account_input_description
						.setText(getResources()
								.getString(
										PsLoginActivity
												.getIdentifier(
														this,
														"string",
														"account_binding_exists_account_description"),
										tn));
			} else if (displayMode == DISPLAY__NO_USERNAME_MODE) {
				mAccountInputLinearLayout.setVisibility(View.VISIBLE);
				mAccountLinearLayout.setVisibility(View.GONE);
				mBindingAnotherLayout.setVisibility(View.GONE);
			}
		}

		mErrorLinearLayout = (LinearLayout) findViewById(PsLoginActivity
				.getIdentifier(this, "id", "layout_error"));
		mError = (TextView) findViewById(PsLoginActivity.getIdentifier(this,
				"id", "text_error"));
		// The error view starts detached, so no error is shown until showErrorMessage attaches it.
		mErrorLinearLayout.removeView(mError);
		Button ok = (Button) findViewById(PsLoginActivity.getIdentifier(this,
				"id", "account_binding_ok"));
		ok.setOnClickListener(this);

	}

	private void showErrorMessage(String msg) {
		// Removing before adding keeps the view from being attached twice; adding a child that
		// already has a parent makes Android throw IllegalStateException.
		mErrorLinearLayout.removeView(mError);
		mError.setText(msg);
		mErrorLinearLayout.addView(mError);
	}

	private void showErrorMessage(int errorId) {
		mErrorLinearLayout.removeView(mError);
		// errorId is a string resource id, not literal text.
		mError.setText(errorId);
		mErrorLinearLayout.addView(mError);
	}

	private void hideErrorMessage() {
		mErrorLinearLayout.removeView(mError);
	}

	@Override
	public void onClick(View v) {
		// The forget-password and bind-another checks are separate ifs, but the ids differ, so at
		// most one branch runs per click.
		int id = v.getId();
		if (id == PsLoginActivity.getIdentifier(this, "id",
				"account_binding_ok")) {
			if (displayMode == DISPLAY_ONEKEY_MODE) {

				// One-key binding sends an SMS, so in airplane mode it shows a toast and does
				// nothing else.
				if (PsLoginActivity.isAirplaneModeOn(this)) {
					Toast.makeText(
							this,
							PsLoginActivity.getIdentifier(this, "string",
									"onekey_airplanemode"),
							Toast.LENGTH_LONG).show();
				} else {
					if (thirdName != null && thirdName.equals("qqsns"))
						AnalyticsTracker.getInstance().trackEvent(
								"lenovoid_login",
								"clk_login_qq_bind_phone_onekey", null, 0);
					else if (thirdName != null && thirdName.equals("sina"))
						AnalyticsTracker.getInstance().trackEvent(
								"lenovoid_login",
								"clk_login_sina_bind_phone_onekey", null, 0);
					startOneKeyAccountBindingProgress();

				}

			} else {

				// The username comes from the read-only TextView, paired with a fixed
				// six-character password, which passes the length check below.
				if (displayMode == DISPLAY__NOT_LENOOVOID_MODE) {
					username = mBinging_account_name.getText().toString();
					password = "111111";
				} else {
					username = mAccountEdit.getText().toString();
					password = mPasswordEdit.getText().toString();
				}
				// The checks run in order: empty username, empty password, account format, then
				// password length. The first failure shows its message, focuses the field and
				// returns without binding.
				if (username.length() == 0) {
					showErrorMessage(PsLoginActivity.getIdentifier(this,
							"string", "lenovouser_login_error5"));
					mAccountEdit.requestFocus();
					return;
				}
				if (password.length() == 0) {
					showErrorMessage(PsLoginActivity.getIdentifier(this,
							"string", "lenovouser_login_error4"));
					mPasswordEdit.requestFocus();
					return;
				}
				// Accepts an account that contains "@" or is exactly 11 characters long; for
				// example, "12345678901" passes and "abc" fails.
				if (!(username.contains("@")) && !(username.length() == 11)) {
					showErrorMessage(PsLoginActivity.getIdentifier(this,
							"string", "lenovouser_login_error7"));
					mAccountEdit.requestFocus();
					return;
				}
				// The accepted range is 4 to 20 characters inclusive; "abc" fails and "abcd"
				// passes.
				if (password.length() < 4 || password.length() > 20) {
					showErrorMessage(PsLoginActivity.getIdentifier(this,
							"string", "lenovouser_register_error3"));
					mPasswordEdit.requestFocus();
					return;
				}
				startBinding(false);
			}
		} else if (id == PsLoginActivity.getIdentifier(this, "id",
				"binding_text_forgetpwd")) {
			Intent intent = new Intent(this, ForgetPasswordActivity.class);
			intent.putExtra("username", mAccountEdit.getText().toString());
			intent.putExtra("isBinding", true);
			// Request code 0; the chosen username comes back through onActivityResult.
			startActivityForResult(intent, 0);
		}
		// Switches to manual entry while keeping the previous mode in PreDisplayMode;
		// onBackPressed reverses this.
		if (id == PsLoginActivity.getIdentifier(this, "id", "binding_another")) {

			hideErrorMessage();
			mAccountInputLinearLayout.setVisibility(View.VISIBLE);
			mAccountLinearLayout.setVisibility(View.GONE);
			mBindingAnotherLayout.setVisibility(View.GONE);
			mAccountEdit.setText("");
			mPasswordEdit.setText("");
			PreDisplayMode = displayMode;
			displayMode = DISPLAY__NO_USERNAME_MODE;
			isBindAnother = true;
		}

	}

	private void registSMSReceiver() {
		receiver = new SmsReceiver();
		// SmsReceiver only acts on broadcasts with this same action string.
		IntentFilter filter = new IntentFilter("SMS_SEND_ACTIOIN");
		registerReceiver(receiver, filter);
	}

	private void unRegistSMSReceiver() {
		// Unregisters only if a receiver was created; SmsReceiver also calls this itself after its
		// first matching broadcast.
		if (receiver != null)
			unregisterReceiver(receiver);
	}

	/**
	 * Ignores the request code; any RESULT_OK carrying a username fills the account field, clears
	 * the password and puts the cursor at the end of the name.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			String name = data.getStringExtra("username");
			if (name != null) {
				mPasswordEdit.setText("");
				mAccountEdit.setText(name);
				mAccountEdit.setSelection(name.length());
				hideErrorMessage();
			}
		}
	}

	@Override
	public void onBackPressed() {

		// While in bind-another, back restores the summary layout and the saved mode instead of
		// leaving the activity.
		if (isBindAnother == true) {
			hideErrorMessage();
			mAccountInputLinearLayout.setVisibility(View.GONE);
			mAccountLinearLayout.setVisibility(View.VISIBLE);
			mBindingAnotherLayout.setVisibility(View.VISIBLE);
			displayMode = PreDisplayMode;
			isBindAnother = false;
		} else
			super.onBackPressed();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == DIALOG_LOGIN_FAILURE) {
			String msg = getString(PsLoginActivity.getIdentifier(this,
					"string", "lenovouser_login_networkfailure"));
			return new AlertDialogBuilder(this)
					.setTitle(
							PsLoginActivity.getIdentifier(this, "string",
									"lenovouser_login_failure"))
					.setMessage(msg)
					.setPositiveButton(
							PsLoginActivity.getIdentifier(this, "string",
									"lenovouser_btn_retry"),
							new View.OnClickListener() {
								@Override
								public void onClick(View view) {
									// Retries a typed or one-key binding according to the mode at
									// click time, reusing the username and password fields as they
									// stand.
									startBinding(displayMode == DISPLAY_ONEKEY_MODE);
								}

							})
					.setNegativeButton(
							PsLoginActivity.getIdentifier(this, "string",
									"lenovouser_btn_cancel"), null).create();
		} else if (id == DIALOG_LOGIN_ONEKEYRESENDS) {
			String msg = getString(PsLoginActivity.getIdentifier(this,
					"string", "lenovouser_register_sendfailure1"));
			return new AlertDialogBuilder(this)
					.setTitle(
							PsLoginActivity.getIdentifier(this, "string",
									"lenovouser_onekey_error_titlt"))
					.setMessage(msg)
					.setPositiveButton(
							PsLoginActivity.getIdentifier(this, "string",
									"lenovouser_btn_retry"),
							new View.OnClickListener() {

								@Override
								public void onClick(View view) {

									// Restarts the whole one-key flow: fetching the info, sending
									// the SMS and polling.
									startOneKeyAccountBindingProgress();
								}
							})
					.setNegativeButton(
							PsLoginActivity.getIdentifier(this, "string",
									"lenovouser_btn_cancel"), null).create();
		} else
			return super.onCreateDialog(id);
	}

	/**
	 * Shows a progress dialog, then on a worker thread calls bindingThirdPartyAccount with the
	 * current username and password. A result starting with "USS" (any case) counts as failure and
	 * is mapped to a message on the UI thread; anything else counts as success and records
	 * analytics. It then either fetches st data for rid or caches the username, and finishes.
	 */
	private void startBinding(final boolean onekey) {

		// Click analytics are recorded only for typed bindings; the event name depends on whether
		// isEmaiName accepts the username.
		if (onekey == false)
			if (thirdName != null && thirdName.equals("qqsns"))
				AnalyticsTracker.getInstance().trackEvent(
						"lenovoid_login",
						PsLoginActivity.isEmaiName(username) ? "clk_login_qq_bind_email"
								: "clk_login_qq_bind_phone", username, 0);
			else if (thirdName != null && thirdName.equals("sina"))
				AnalyticsTracker.getInstance().trackEvent(
						"lenovoid_login",
						PsLoginActivity.isEmaiName(username) ? "clk_login_sina_bind_email"
								: "clk_login_sina_bind_phone", username, 0);

		Log.d(TAG, "thirdName ============== " + thirdName);

		String msg = getResources()
				.getString(
						PsLoginActivity
								.getIdentifier(this, "string",
										"account_binding_progress_description"));

		// A fresh dialog replaces the field; all later dismissals, including those in onDestroy,
		// act on whatever the field holds at that time.
		progressDialog = new ProgressDialog(this);

		PsLoginActivity.showDialog(this, progressDialog, msg);

		// Created here on the UI thread because Toast.makeText needs a Looper thread; the worker
		// thread only calls setText and show on it later.
		final Toast toast = Toast.makeText(this, "", Toast.LENGTH_LONG);

		Thread thread = new Thread() {
			@Override
			public void run() {
				// The flag passed to the server is 1 only in DISPLAY__NOT_LENOOVOID_MODE and 0
				// otherwise.
				int resgit = 0;
				if (displayMode == DISPLAY__NOT_LENOOVOID_MODE)
					resgit = 1;

				// A blocking call on the worker thread; it reads username and password as they are
				// when the thread runs.
				final String data = PsUserServerToolkitL.bindingThirdPartyAccount(
						AccountBindingActivity.this, username, password, appkey,
						accesstoken, refreshtoken, oauthversion, thirdName,
						thirdDes, onekey,resgit);

				Log.d(TAG,
						"HHHHHHHHHHHHH startBinding  result = "
								+ data);
				if ((data.substring(0, 3)).equalsIgnoreCase("USS")) {

					// Failure analytics send two events: a click event, then one whose label is
					// "error_" plus the full result code.
					if (onekey) {
						if (thirdName != null && thirdName.equals("qqsns")) {
							AnalyticsTracker.getInstance().trackEvent(
									"lenovoid_login",
									"clk_login_qq_bind_phone_onekey_r_f", null, 0);
							AnalyticsTracker.getInstance().trackEvent(
									"lenovoid_clk_login_qq_bind_phone_onekey_r_f",
									"error_" + data, username, 0);
						} else if (thirdName != null
								&& thirdName.equals("sina")) {
							AnalyticsTracker.getInstance().trackEvent(
									"lenovoid_login",
									"clk_login_sina_bind_phone_onekey_r_f", null, 0);
							AnalyticsTracker.getInstance().trackEvent(
									"lenovoid_clk_login_sina_bind_phone_onekey_r_f",
									"error_" + data, username, 0);
						}
					} else {

						if (thirdName != null && thirdName.equals("qqsns")){
							AnalyticsTracker.getInstance().trackEvent(
									"lenovoid_login",
									PsLoginActivity.isEmaiName(username) ? "clk_login_qq_bind_email_r_f"
											: "clk_login_qq_bind_phone_r_f",
									username, 0);
							AnalyticsTracker.getInstance().trackEvent(
									"lenovoid_"
											+ (PsLoginActivity.isEmaiName(username) ? "clk_login_qq_bind_email_r_f"
													: "clk_login_qq_bind_phone_r_f"),
									"error_" + data, username, 0);
						}else if (thirdName != null
								&& thirdName.equals("sina")){
							AnalyticsTracker.getInstance().trackEvent(
									"lenovoid_login",
									PsLoginActivity.isEmaiName(username) ? "clk_login_sina_bind_email_r_f"
											: "clk_login_sina_bind_phone_r_f",
									username, 0);
							AnalyticsTracker.getInstance().trackEvent(
									"lenovoid_"
											+ (PsLoginActivity.isEmaiName(username) ? "clk_login_sina_bind_email_r_f"
													: "clk_login_sina_bind_phone_r_f"),
									"error_" + data, username, 0);
						}
					}

					// Codes are matched without regard to case, except "USS-0191", which is
					// matched anywhere in the result. An unknown code shows the generic error20
					// text with the code appended; for example, "USS-0777" shows that text
					// followed by "USS-0777".
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (!mDeadFlag) {
								if (data.equalsIgnoreCase("USS-0100"))// 账户合法性检查
								{
									showErrorMessage(PsLoginActivity
											.getIdentifier(
													AccountBindingActivity.this,
													"string",
													"lenovouser_login_error7"));
									mAccountEdit.requestFocus();
								} else if (data.equalsIgnoreCase("USS-0101")) {
									showErrorMessage(PsLoginActivity
											.getIdentifier(
													AccountBindingActivity.this,
													"string",
													"lenovouser_login_error2"));
									mPasswordEdit.requestFocus();
								} else if (data.equalsIgnoreCase("USS-0103")) {
									showErrorMessage(PsLoginActivity
											.getIdentifier(
													AccountBindingActivity.this,
													"string",
													"lenovouser_login_error1"));
									mAccountEdit.requestFocus();
								} else if (data.equalsIgnoreCase("USS-0151")) {
									showErrorMessage(PsLoginActivity
											.getIdentifier(
													AccountBindingActivity.this,
													"string",
													"lenovouser_login_error6"));
								} else if (data.equalsIgnoreCase("USS-0111")) {
									showErrorMessage(PsLoginActivity
											.getIdentifier(
													AccountBindingActivity.this,
													"string",
													"lenovouser_login_error8"));
								} else if (data.equalsIgnoreCase("USS-0105")) {
									showErrorMessage(PsLoginActivity
											.getIdentifier(
													AccountBindingActivity.this,
													"string", "lenovouser_login_error3"));
								} else if (data.equalsIgnoreCase("USS-0135")) {
									showErrorMessage(PsLoginActivity
											.getIdentifier(AccountBindingActivity.this,
													"string", "lenovouser_login_error10"));
								} else if (data.equalsIgnoreCase("USS-0110")) {
									// A toast shows this code instead of the inline error view.
									Toast.makeText(
											AccountBindingActivity.this,
											getResources()
													.getString(
															PsLoginActivity
																	.getIdentifier(
																			AccountBindingActivity.this,
																			"string",
																			"lenovouser_onekey_imeiinvalid")),
											Toast.LENGTH_SHORT).show();
								} else if (data.equalsIgnoreCase("USS-0999")) {
									Toast.makeText(
											AccountBindingActivity.this,
											getResources()
													.getString(
															PsLoginActivity
																	.getIdentifier(
																			AccountBindingActivity.this,
																			"string",
																			"psauthen_text20")),
											Toast.LENGTH_SHORT).show();
								}else if(data.contains("USS-0191")){
									showErrorMessage(PsLoginActivity
											.getIdentifier(AccountBindingActivity.this,
													"string", "account_link_third_accout_timeout"));
								}
								// bind-0193 - bind0195
								else if (data.equalsIgnoreCase("USS-0193")) {
									showErrorMessage(PsLoginActivity
											.getIdentifier(AccountBindingActivity.this,
													"string", "account_binding_error"));
								} else if (data.equalsIgnoreCase("USS-0194")) {
									showErrorMessage(PsLoginActivity
											.getIdentifier(AccountBindingActivity.this,
													"string", "account_has_binding_antheor"));
								} else if (data.equalsIgnoreCase("USS-0195")) {
									showErrorMessage(PsLoginActivity
											.getIdentifier(AccountBindingActivity.this,
													"string", "thirdaccount_has_binding_antheor_lenovoid"));
								}
								else if (data.equalsIgnoreCase("USS-0170"))
								{
									showErrorMessage(PsLoginActivity
											.getIdentifier(
													AccountBindingActivity.this,
													"string",
													"lenovouser_register_error3"));
									mPasswordEdit.requestFocus();
								} else if (data.equalsIgnoreCase("USS-0170")) {
									showDialog(DIALOG_LOGIN_FAILURE);

								} else if (data.equalsIgnoreCase("USS-0210")) {
									showErrorMessage(PsLoginActivity
											.getIdentifier(
													AccountBindingActivity.this,
													"string",
													"lenovouser_login_error11"));
								} else if (data.equalsIgnoreCase("USS-0220")) {
									showErrorMessage(PsLoginActivity
											.getIdentifier(
													AccountBindingActivity.this,
													"string",
													"lenovouser_login_error12"));
								} else {
									showErrorMessage(getResources()
											.getString(
													PsLoginActivity
															.getIdentifier(
																	AccountBindingActivity.this,
																	"string",
																	"lenovouser_login_error20"))
											+ data);
								}
								// Dismisses only a dialog that is still showing.
								if (progressDialog != null
										&& progressDialog.isShowing()) {
									progressDialog.dismiss();
								}
							}
						}

					});
					if (!mDeadFlag)
						progressDialog.dismiss();

				} else {
					// Success path: the result did not start with "USS".
					if (onekey) {
						if (thirdName != null && thirdName.equals("qqsns")) {
							AnalyticsTracker.getInstance().trackEvent(
									"lenovoid_login",
									"clk_login_qq_bind_phone_onekey_r_s",username, 0);
						} else if (thirdName != null
								&& thirdName.equals("sina")) {
							AnalyticsTracker.getInstance().trackEvent(
									"lenovoid_login",
									"clk_login_sina_bind_phone_onekey_r_s",username, 0);
						}
					} else {

						if (thirdName != null && thirdName.equals("qqsns"))
							AnalyticsTracker.getInstance().trackEvent(
									"lenovoid_login",
									PsLoginActivity.isEmaiName(username) ? "clk_login_qq_bind_email_r_s"
											: "clk_login_qq_bind_phone_r_s",
									username, 0);
						else if (thirdName != null && thirdName.equals("sina"))
							AnalyticsTracker.getInstance().trackEvent(
									"lenovoid_login",
									PsLoginActivity.isEmaiName(username) ? "clk_login_sina_bind_email_r_s"
											: "clk_login_sina_bind_phone_r_s",
									username, 0);
					}
					// isPasswordSet is only false after a one-key poll whose fourth field was "0";
					// typed bindings leave it at its default of true.
					if(!isPasswordSet){
					PsPushUserData.setValue(AccountBindingActivity.this,
							"LenovoUser", "onkey", password);}
					if (rid != null) {
						// A second blocking call. A "USS" result is turned into text by
						// PsErrorInfo from the code after its first five characters; for example,
						// "USS-0105" gives "0105". The activity then stays open.
						String st = PsUserServerToolkitL.getStData(AccountBindingActivity.this, rid);
						if (!mDeadFlag)
							progressDialog.dismiss();
						if (st.substring(0, 3).equalsIgnoreCase("USS")) {
							String mErrorString = PsErrorInfo
									.getErrorString(AccountBindingActivity.this,
											st.substring(5));
							toast.setText(mErrorString);
							toast.show();
						} else {

							// Caches the bound username under the "DataCache" store before
							// closing.
							PsPushUserData.setValue(AccountBindingActivity.this, "DataCache", "UserName", username );
							AccountBindingActivity.this.finish();
						}
					} else {
						if (!mDeadFlag)
							progressDialog.dismiss();

						// Without rid, the success toast is shown and the activity finishes at
						// once.
						toast.setText(PsLoginActivity
								.getIdentifier(AccountBindingActivity.this,
										"string", "lenovouser_login_text7"));
						toast.show();
						PsPushUserData.setValue(AccountBindingActivity.this, "DataCache", "UserName", username );
						AccountBindingActivity.this.finish();
					}
				}

			}
		};
		thread.start();
	}

	@Override
	protected void onDestroy() {
		Log.d("RK_PUSHSDK", "AccountBindingActivity onDestroy");
		// Dismissing here stops a still-showing dialog from outliving the activity's window.
		if (progressDialog != null && progressDialog.isShowing())
			progressDialog.dismiss();
		super.onDestroy();
	}

	/**
	 * Checks airplane mode, then on a worker thread fetches the one-key info, sends the SMS,
	 * schedules a 90-second timeout and polls the server once per second. Status 0, 1 or 2 hands
	 * the username and password to MyHandler as MSG_STARTBINDING; failures show the resend dialog.
	 * Any exception ends the thread silently.
	 */
	private void startOneKeyAccountBindingProgress() {
		if (PsLoginActivity.isAirplaneModeOn(this)) {

			Toast.makeText(
					this,
					PsLoginActivity.getIdentifier(this, "string",
							"onekey_airplanemode"), Toast.LENGTH_LONG).show();
		} else {
			progressDialog = new ProgressDialog(this);
			PsLoginActivity.showDialog(
					this,
					progressDialog,
					getString(PsLoginActivity.getIdentifier(this, "string",
							"login_string_sendrequest")));
			Thread thread = new Thread() {
				@Override
				public void run() {
					try {
						oneKeyInfo = ToolUtil
								.getOneKeyRegisterDataNew(getApplicationContext());
						// An empty send body or an empty number list aborts with the resend
						// dialog; "USS-0190" and every other error message get the same dialog.
						if (oneKeyInfo.getSendBody().equals("")
								|| oneKeyInfo.getNumberSendList().size() <= 0) {
							String errorMsg = oneKeyInfo.getErrorMessage();
							Log.d(TAG,"One Key Login: get key value from server error!--"+ errorMsg);
							if ("USS-0190".equals(errorMsg)) {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										progressDialog.dismiss();
										showDialog(DIALOG_LOGIN_ONEKEYRESENDS);
									}
								});
								return;
							}

							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									progressDialog.dismiss();
									showDialog(DIALOG_LOGIN_ONEKEYRESENDS);
								}
							});
							return;
						}
						// Registered before sending so the send-result broadcast is not missed.
						registSMSReceiver();
						ToolUtil.sendMessage(AccountBindingActivity.this,
								oneKeyInfo.getSendBody(),
								oneKeyInfo.getNumberSendList());
						// 90 * 1000L is 90000 ms; when this message fires on the main thread it
						// sets isTimeout and ends the loop.
						myHandler.sendEmptyMessageDelayed(MSG_TIMEOUT,
								90 * 1000L);
						isTimeout = false;
						while (!isTimeout) {
							Thread.sleep(1000);
							// The query message comes from the static ToolUtil.oneKeyInfo, not
							// from this activity's oneKeyInfo field.
							String data = ToolUtil.getOneKeyRegisterResultNew(getApplicationContext(), ToolUtil.oneKeyInfo.getQueryMessage());
							if (data.startsWith("USS-0")) {
								Log.i(TAG, "Uss Exception");
								// "USS-0-1" means keep polling; any other "USS-0" result dismisses
								// the dialog, shows the resend dialog and ends polling.
								if ("USS-0-1".equals(data))
									continue;
								if (progressDialog != null
										&& progressDialog.isShowing())
									progressDialog.dismiss();
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										showDialog(DIALOG_LOGIN_ONEKEYRESENDS);
									}
								});
							} else {
								// The result is split on ":" and the third field is the status;
								// for example, "u:x:1:0" gives status 1, username "u", and a
								// fourth field "0" that marks the password as not set.
								int status = Integer.valueOf(data.split(":")[2]);
								switch (status) {
								// Unknown statuses are treated like -2: dismiss, then show the
								// resend dialog.
								default:
								case -2:
									progressDialog.dismiss();
									Log.d(TAG, "register progress at server failed");
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											showDialog(DIALOG_LOGIN_ONEKEYRESENDS);
										}
									});
									break;
								// -1 means the server is still working; polling retries after the
								// next one-second sleep.
								case -1: {
									Log.d(TAG, "retry 1s later");
									continue;
								}
								case 0:
								case 1:
								case 2: {
									progressDialog.dismiss();

									Message msg = myHandler.obtainMessage();
									Bundle b = new Bundle();
									// The username is the first field of the result, and the
									// password is the one from oneKeyInfo.
									b.putCharSequence("username", data.split(":")[0]);
									b.putCharSequence("password", oneKeyInfo.getPassword());
									if (data.split(":")[3] != null && data.split(":")[3].equalsIgnoreCase("0")) {
										b.putCharSequence("isPasswordSet", "false");
										isPasswordSet = false;
									}else{
										b.putCharSequence("isPasswordSet", "true");
										isPasswordSet = true;
									}
									msg.setData(b);
									msg.what = MSG_STARTBINDING;
									myHandler.sendMessage(msg);
									break;
								}
								}
							}
							// Reached after any final outcome; cancelling the timeout stops
							// MSG_TIMEOUT from firing later and showing a timeout error.
							myHandler.removeMessages(MSG_TIMEOUT);
							Log.d(TAG, "getOneKeyRegisterResult=" + data);
							return;
						}
						progressDialog.dismiss();

					} catch (Exception e) {
					}
					// Reached only on timeout or an exception, because every other outcome returns
					// earlier.
					progressDialog = null;
					oneKeyInfo = null;
				}
			};
			thread.start();

		}
	}

	/**
	 * Runs on the main thread, so it can touch views and read or write the fields shared with the
	 * worker threads.
	 */
	private class MyHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_TIMEOUT:
				AnalyticsTracker.getInstance().trackEvent("lenovoid_login",
						"clk_login_onekey_query_sms_timeout", null, 0);
				// Stops the polling loop at its next check.
				isTimeout = true;
				showErrorMessage(getResources().getString(
						PsLoginActivity.getIdentifier(
								AccountBindingActivity.this, "string",
								"register_time_out")));
				break;
			case MSG_STARTBINDING:
				Bundle b = msg.getData();
				// Overwrites the shared credentials that startBinding reads on its worker thread.
				username = b.getString("username");
				password = b.getString("password");
				// Only logged; the isPasswordSet field was already set by the polling thread
				// before sending.
				String isPsdSet = b.getString("isPasswordSet");
				Log.d(TAG,"username " + username + " isPasswordSet "+isPsdSet);

				// Records the phone number in a system setting before binding, so it is written
				// even if the binding then fails.
				Settings.System.putString(getContentResolver(),
                        "lenovo_phone_number_tag", username);
				startBinding(true);
				break;

			}
			super.handleMessage(msg);
		}
	}

	/**
	 * Receives the result of the one-key SMS send; on any code other than RESULT_OK it resends
	 * through sendMSimSms with oneKeyInfo.
	 */
	public class SmsReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ((context != null) && (intent != null)) {
				// getResultCode is the code the sender attached to this broadcast.
				int retCode = getResultCode();
				Log.d(TAG,
						"send msg to SmsService retCode = "
								+ retCode);
				String action = intent.getAction();
				if ("SMS_SEND_ACTIOIN".equals(action)) {
					if (retCode != Activity.RESULT_OK) {
						Log.d(TAG,
								"send msg to SmsService failed(error is !"
										+ retCode + ")");
						ToolUtil.sendMSimSms(AccountBindingActivity.this,
								oneKeyInfo);
					} else {
						Log.d(TAG,
								"send msg to SmsService success!");
					}
					// Unregisters after the first matching broadcast, so only one send result is
					// ever handled per registration.
					unRegistSMSReceiver();
				}
			}

		}

	}

	/**
	 * doInBackground runs off the UI thread for the network download; onPostExecute runs on the UI
	 * thread, so it may set the image.
	 */
	private class GetPhotoTask extends AsyncTask<String, Void, Bitmap> {

		@Override
		protected Bitmap doInBackground(String... params) {
			Log.d(TAG, "doInBackground");
			String url = params[0];
			Bitmap result = getImage(url);
			return result;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			Log.d(TAG, "onPostExecute : result === " + result);
			// A null bitmap from a failed download leaves the current image in place.
			if (result != null)
				mPhoto.setImageBitmap(result);
		}

	}

}

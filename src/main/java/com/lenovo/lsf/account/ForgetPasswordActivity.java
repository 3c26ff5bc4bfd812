/*
 * Lets the user request a password reset by entering an account name and a five-character answer
 * to a captcha image. The image is fetched on a background thread each time the screen resumes or
 * the change button is tapped, and the reset request runs on a second background thread. VerifyId
 * is the shared link between the two threads: refreshVerifyImage writes a fresh id and loads the
 * image for it, and the reset thread sends that same id with the typed answer. Depending on the
 * server's return code, the user moves on to ForgetResultActivity, sees a message in the error
 * area, or gets a failure dialog. Keyboard-layout callbacks post a delayed handler message that
 * scrolls the account field into view, and mDeadFlag keeps worker threads from touching the UI
 * after onDestroy.
 */
package com.lenovo.lsf.account;

import static com.lenovo.lsf.account.PsLoginActivity.getIdentifier;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lenovo.lps.reaper.sdk.AnalyticsTracker;
import com.lenovo.lsf.account.view.AlertDialogBuilder;
import com.lenovo.lsf.account.view.KeyboardLayout;

import java.util.UUID;

public class ForgetPasswordActivity extends Activity implements OnClickListener {
	private final String TAG = "ForgetPasswordActivity";
	/**
	 * Message id handled only by MyHandler; it is posted when the keyboard layout reports state
	 * -3.
	 */
	private final int MSG_WAIT_FOR_SOFT_KEYBOARD = 0x01;

	private EditText AccountEdit, VerifyCodeEdit;
	private ImageButton ChangeButton;
	private Button ResetButton;
	private TextView mError;
	/**
	 * Set in onDestroy; the reset thread checks it before dismissing the dialog, tracking events
	 * or posting UI work.
	 */
	private boolean mDeadFlag = false;
	private ImageView VerifyImage;
	/**
	 * VerifyId is rewritten by every image refresh, so a reset request always sends the id of the
	 * most recently requested image.
	 */
	private String VerifyId, VerifyCode;
	private LinearLayout ErrorLinearLayout;
	private KeyboardLayout forgetLayout;
	private ScrollView forgetScrollView;
	
	private MyHandler mHandler;

    /**
     * Created in onCreate on the main thread, so it binds to the main looper and may touch views
     * directly.
     */
    private class MyHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
            case MSG_WAIT_FOR_SOFT_KEYBOARD:
                // 0 means not yet measured; the first message computes the value and later
                // messages reuse it.
                if (topHeight <= 0) {
                    topHeight = getTopHeight();
                }
                
                // After the call, location[1] holds the field's screen Y. Example: Y=600,
                // topHeight=50, error area 40 high gives scrollBy(0, 600-50-40-10) = 500.
                int location[] = { -1, -1 };
                AccountEdit.getLocationOnScreen(location);
                // scroll the account field up to just below the error area
                forgetScrollView.scrollBy(0, location[1]
                        - topHeight
                        - ErrorLinearLayout.getHeight() - 10);
                break;
            default:
                break;
            }
        }
    }
	
	/**
	 * Stays -1 until the end of onCreate, so any keyboard callback that fires before then fails
	 * the equality check and is ignored.
	 */
	private int oldOrientation = -1;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(PsLoginActivity.getIdentifier(this, "layout", "forget"));
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, PsLoginActivity.getIdentifier(this, "layout", "title"));
        
        mHandler = new MyHandler();
        
        Intent intentfor = getIntent();
        initViews();

        forgetLayout.setOnkbdStateListener(new KeyboardLayout.onKybdsChangeListener() {

            public void onKeyBoardStateChange(int state) {
                int orientation = getResources().getConfiguration().orientation;
                // when the orientation is changed, the keyboard state will
                // be confused, so it is only handled for an unchanged orientation
                if (oldOrientation == orientation) {
                    switch (state) {
                    // Only state -3 triggers the scroll. The 100 ms delay means positions are read
                    // after the callback has returned, not during it.
                    case -3:
                        mHandler.sendEmptyMessageDelayed(MSG_WAIT_FOR_SOFT_KEYBOARD, 100);
                        break;
                    default:
                        break;
                    }
                }
                // Updated on every callback, so each call is compared against the orientation seen
                // by the previous one.
                oldOrientation = orientation;
            }
        });
        
        // A username passed by the caller prefills the field, with the cursor placed after its
        // last character.
        String username = intentfor.getStringExtra("username");
        if (username != null) {
            AccountEdit.setText(username);
            AccountEdit.setSelection(username.length());
        }
        
        // Decides later whether the result screen replaces this one or is started for a result.
        isBinding = intentfor.getBooleanExtra("isBinding", false);
        
        oldOrientation = getResources().getConfiguration().orientation;
    }

	private void initViews() {
        forgetLayout = (KeyboardLayout) findViewById(getIdentifier(this, "id", "forget_keyboardLayout"));
        forgetScrollView = (ScrollView) findViewById(getIdentifier(this, "id", "forget_scrollview"));
        ErrorLinearLayout = (LinearLayout) findViewById(getIdentifier(
                this, "id", "forget_layout_error"));
        mError = (TextView) findViewById(getIdentifier(this, "id",
                "forget_text_error"));
        // The error TextView starts detached from its container; showErrorMessage attaches it
        // again.
        hideErrorMessage();
        AccountEdit = (EditText) findViewById(getIdentifier(this, "id",
                "forget_edit_account"));
        VerifyCodeEdit = (EditText) findViewById(getIdentifier(this, "id",
                "forget_edit_verifycode"));
        ChangeButton = (ImageButton) findViewById(getIdentifier(this, "id",
                "forget_button_changeanother"));
        ResetButton = (Button) findViewById(getIdentifier(this, "id",
                "forget_button_reset"));
        VerifyImage = (ImageView) findViewById(getIdentifier(this, "id",
                "forget_image_verify"));
        ChangeButton.setOnClickListener(this);
        ResetButton.setOnClickListener(this);
    }

    private int topHeight = 0;
    /**
     * Both caches and returns the content view's top offset within the window, which sits below
     * the custom title area.
     */
    private int getTopHeight() {
        return topHeight = getWindow().findViewById(Window.ID_ANDROID_CONTENT).getTop();  
    }
    
    /**
     * Removing before adding ensures the view is never added twice. Adding a view that already has
     * a parent throws IllegalStateException, while removing a view that is not a child does
     * nothing.
     */
    private void showErrorMessage(int messageid) {
        ErrorLinearLayout.removeView(mError);
        mError.setText(messageid);
        ErrorLinearLayout.addView(mError);
    }
    private void hideErrorMessage() {
        ErrorLinearLayout.removeView(mError);
    }

    private void refreshVerifyImage() {
        Thread getPicThread = new Thread() {

            @Override
            public void run() {
                // Produces a new 20-character hex id from a random UUID with its dashes removed;
                // the image request and the later reset request both use it.
                VerifyId = UUID.randomUUID().toString().replaceAll("-", "")
                        .substring(0, 20);
                // Network fetch off the main thread; a null result is treated as a failed load.
                final Drawable pic = PsCaptServerToolkit.captGetImage(ForgetPasswordActivity.this,
                        VerifyId);
                runOnUiThread(new Runnable() {

                    public void run() {

                        if (pic != null) {
                            VerifyImage.setImageDrawable(pic);
                            VerifyImage.invalidate();
                            // Clears the error only when it is the image-load failure message, so
                            // validation or server errors stay visible.
                            String errorinfo = mError.getText().toString();
                            if (errorinfo.equals(getResources().getString(
                                    getIdentifier(ForgetPasswordActivity.this, "string",
                                            "lenovouser_register_error6")))) {
                                hideErrorMessage();
                            }

                        } else
                            showErrorMessage(getIdentifier(ForgetPasswordActivity.this, "string",
                                    "lenovouser_register_error6"));
                        // The spinner started by the caller is turned off on both the success and
                        // failure paths.
                        setProgressBarIndeterminateVisibility(false);
                    }
                });
            }
        };
        getPicThread.start();
    }

	public void onClick(View v) {
		int id = v.getId();
		// Resource ids are looked up by name at runtime, which is why an if/else chain is used
		// instead of a switch.
		if (id == getIdentifier(this, "id", "forget_button_changeanother")) {
			setProgressBarIndeterminateVisibility(true);
			refreshVerifyImage();
		} else if (id == getIdentifier(this, "id", "forget_button_reset")) {
            String accountname = AccountEdit.getText().toString().trim();
			if (accountname.length() == 0) {
				showErrorMessage(getIdentifier(this, "string",
						"username_not_null"));
				AccountEdit.requestFocus();
			} else if (VerifyCodeEdit.getText().toString().trim().length() != 5) {
			    if (VerifyCodeEdit.getText().toString().trim().length() == 0) {
			        showErrorMessage(getIdentifier(this, "string", "forgetfail_string_empty_verify_code"));
			    } else
			        showErrorMessage(getIdentifier(this, "string",
	                    "lenovouser_forget_error1"));
				VerifyCodeEdit.setText("");
				VerifyCodeEdit.requestFocus();
				setProgressBarIndeterminateVisibility(true);
				refreshVerifyImage();
			} else {
				AnalyticsTracker.getInstance().setParam(5, "SPECIAL_TOKEN", "YOUR_SPECIAL_TOKEN");
				AnalyticsTracker.getInstance().trackEvent("lenovoid_findPwd", "clk_find_pwd",
	                    accountname, 0);
				// Reached only when the account is non-empty and the answer has exactly 5
				// characters.
				startForgetPasswd();
			}
		} 
	}

	private void startForgetPasswd() {
		// Shown on the main thread before the worker starts; the worker dismisses it when the
		// request returns.
		final ProgressDialog dialog = new ProgressDialog(this);
		String msg = getResources().getString(
				getIdentifier(this, "string", "lenovouser_forget_progess"));
		PsLoginActivity.showDialog(this, dialog, msg);

		Thread forgetPasswordThread = new Thread() {

			@Override
			public void run() {
				String username = AccountEdit.getText().toString();
				String verifycode = VerifyCodeEdit.getText().toString();
				// Blocking call on the worker thread; 0 means success, and any other value is a
				// code handled in the branches below.
				final int ret = PsUserServerToolkitL.forgetPassword(ForgetPasswordActivity.this, username,
						VerifyId, verifycode);
				if (!mDeadFlag) {
					dialog.dismiss();
				}

				if (ret == 0) {
					if (!mDeadFlag) {
						AnalyticsTracker.getInstance().setParam(5, "SPECIAL_TOKEN", "YOUR_SPECIAL_TOKEN");
						AnalyticsTracker.getInstance()
		                        .trackEvent("lenovoid_findPwd", "clk_find_pwd_r_s",
		                        		username, 0);

						Intent intent = new Intent(ForgetPasswordActivity.this, ForgetResultActivity.class);
						intent.putExtra("find", true);
						intent.putExtra("username", username);
						intent.putExtra("isBinding", isBinding);
						// Without binding, this screen finishes and the result screen takes its
						// place. With binding, the result screen is started for a result so that
						// onActivityResult can pass its outcome on.
						if(!isBinding) {
						    finish();
						    startActivity(intent);
						}else {
						    startActivityForResult(intent, 0);
						}
					}
				} else {
					if (!mDeadFlag) {
						AnalyticsTracker.getInstance().setParam(5, "SPECIAL_TOKEN", "YOUR_SPECIAL_TOKEN");
						AnalyticsTracker.getInstance().trackEvent("lenovoid_findPwd", "clk_find_pwd_r_f", username, 0);
						AnalyticsTracker.getInstance().setParam(5, "SPECIAL_TOKEN", "YOUR_SPECIAL_TOKEN");
						// The code is appended to the label text; for example, ret 140 gives
						// "error_USS-0140".
						AnalyticsTracker.getInstance().trackEvent("lenovoid_clk_find_pwd_r_f", "error_USS-0"+ret, username, 0);
						
						runOnUiThread(new Runnable() {
							public void run() {
								// Clears any earlier error before one of the code-specific
								// messages is attached.
								hideErrorMessage();
								if (ret == 140) {
									showErrorMessage(getIdentifier(
											ForgetPasswordActivity.this, "string",
											"lenovouser_forget_error1"));
									VerifyCodeEdit.requestFocus();
								} else if(ret == 100) {
									showErrorMessage(getIdentifier(ForgetPasswordActivity.this, "string", "lenovouser_login_error7"));
									AccountEdit.requestFocus();
								}else if (ret == 103
										|| ret == 135) {
									showErrorMessage(getIdentifier(
											ForgetPasswordActivity.this, "string",
											"lenovouser_forget_error3"));
									AccountEdit.requestFocus();
								} else if(ret == 151){
                                    showErrorMessage(getIdentifier(
                                            ForgetPasswordActivity.this, "string",
                                            "forget_password_error"));
                                } else if(ret == 111) {
								    showErrorMessage(getIdentifier(ForgetPasswordActivity.this, "string", "lenovouser_login_error8"));
								} else {
								    showDialog(DIALOG_FAILURE);
								}
								// For every code except -1, onResume runs again, which fetches a
								// new captcha image and VerifyId.
								if (ret != -1) {
									onResume();
								}
							}
						});
					}

				}

			}
		};
		forgetPasswordThread.start();
	}
	
    private boolean isBinding = false;
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // -1 equals Activity.RESULT_OK; only then is the child's data forwarded. This activity
        // finishes whatever the result.
        if(-1 == resultCode) {
            setResult(resultCode, data);
        }
        finish();
    }
        
    /**
     * Passed to showDialog; the framework calls onCreateDialog once for it and then reuses the
     * dialog.
     */
    private static final int DIALOG_FAILURE = 0x01;

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
        case DIALOG_FAILURE:
            String msg = getString(getIdentifier(this, "string",
                    "lenovouser_forget_failure"));

            // The positive button has a null listener, so tapping it only dismisses the dialog.
            dialog = new AlertDialogBuilder(this)
                    .setTitle(
                            getIdentifier(this, "string",
                                    "lenovouser_forget_failuret"))
                    .setMessage(msg)
                    .setPositiveButton(
                            getIdentifier(this, "string", "lenovouser_btn_ok"),
                            null)
                    .create();
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

	@Override
	protected void onResume() {
		// Runs on every resume, including the first one after onCreate, so the screen always
		// starts with a fresh image.
		setProgressBarIndeterminateVisibility(true);
		refreshVerifyImage();
		AnalyticsTracker.getInstance().setParam(5, "SPECIAL_TOKEN", "YOUR_SPECIAL_TOKEN");
		AnalyticsTracker.getInstance().trackResume(this);
		super.onResume();
	}
	
	@Override
    protected void onPause() {
        super.onPause();
        AnalyticsTracker.getInstance().setParam(5, "SPECIAL_TOKEN", "YOUR_SPECIAL_TOKEN");
        AnalyticsTracker.getInstance().trackPause(this);
    }

	@Override
	protected void onDestroy() {
		// Read by the reset thread, which may still be running after this point.
		mDeadFlag = true;
		super.onDestroy();
	}
}

/*
 * Drives a two-page sign-in screen, with login on page 0 and registration on page 1 of a
 * ViewPager, and offers four ways in: password login, one-key registration by SMS, Weibo SSO, and
 * a browser OAuth flow. Clicks are checked on the UI thread, server calls run on worker threads or
 * AsyncTasks, and results come back through runOnUiThread, onPostExecute or the MyHandler message
 * queue. The fields username, password, processDialog and mDeadFlag are shared by all of these
 * paths. Threads check mDeadFlag before touching views once the activity is destroyed. A
 * successful login either ends in finishLogin, which reports to the static callback and finishes
 * with RESULT_OK when a caller's rid is present, or opens MyAccountActivity when rid is null.
 */
package com.lenovo.lsf.account;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.provider.Settings;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.telephony.TelephonyManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebSettings.ZoomDensity;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.lenovo.lps.reaper.sdk.AnalyticsTracker;
import com.lenovo.lsf.account.model.SsoThirdLoginResultInfo;
import com.lenovo.lsf.account.model.ThirdPartyInfo;
import com.lenovo.lsf.account.model.WeiboInfo;
import com.lenovo.lsf.account.view.AlertDialogBuilder;
import com.lenovo.lsf.account.view.KeyboardLayout;
import com.lenovo.lsf.util.DES;
import com.lenovo.lsf.util.PsDeviceInfo;
import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.Weibo;
import com.weibo.sdk.android.WeiboAuthListener;
import com.weibo.sdk.android.WeiboDialogError;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.api.UsersAPI;
import com.weibo.sdk.android.net.RequestListener;
import com.weibo.sdk.android.sso.SsoHandler;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

/**
 * Implements OnClickListener itself, so every clickable widget wired in initViews goes to the
 * single onClick. There the view id is compared against resource ids looked up by name.
 */
public class PsLoginActivity extends Activity  implements OnClickListener
{
	private static final String TAG = "PsLoginActivity";
	
	/**
	 * Key under which MSG_REGISTERED writes the phone number produced by one-key registration into
	 * Settings.System.
	 */
	public static final String LENOVO_PHONE_NUMBER_TAG = "lenovo_phone_number_tag";
	public static final String LENOVOID_HAS_LOGIN = "lenovoid_has_login";
	public static final String SERVICE_SETTING_TAG = "lenovo_service_setting_tag";
	
	/**
	 * Ids for the legacy managed-dialog API: showDialog(id) passes one of these to onCreateDialog,
	 * which builds the matching AlertDialog.
	 */
	private static final int DIALOG_LOGIN_FAILURE = 1;
	private static final int DIALOG_LOGIN_RESEND = 2;
	private static final int DIALOG_LOGIN_RESENDS = 3;
	private static final int DIALOG_LOGIN_RESENDF = 4;
	private static final int DIALOG_REGISTER_FAILURE = 5;
	private static final int DIALOG_REGISTER_RESENDS = 6;
	private static final int DIALOG_REGISTER_RESENDF = 7;
	private static final int DIALOG_REGISTER_REGISTERLEGAL = 10;
	private static final int DIALOG_LOGIN_ONEKEYRESENDS = 11;
	
	/**
	 * Column names used in the selection clause built by getValue when it queries EX_USERDATA_URI.
	 */
	private static final String FIELDNAME1 = "sid";
	private static final String FIELDNAME2 = "confname";
	
	/**
	 * SIM slot indices passed to ToolUtil.getIMSI by isSimReady when the default SIM state is not
	 * READY.
	 */
	private static final int GEMINI_SIM_1 = 0;
    private static final int GEMINI_SIM_2 = 1;
	
	/**
	 * Caller request id taken from the starting intent, and replaced in onNewIntent only when that
	 * intent carries a "rid" extra. When it is non-null, a successful login fetches st data for it
	 * and finishes back to the caller. When it is null, success opens MyAccountActivity. It is
	 * static, so the value outlives any single instance.
	 */
	private static String rid = null;
	/**
	 * The two package names probed by isInstalled and isInstalledOld. If either is present,
	 * onCreate queues MSG_GET_OLD_LOGIN_DATA, which reads stored credentials through
	 * EX_USERDATA_URI.
	 */
	private static String EX_PACKAGE_NAME_OLD = "com.lenovo.leos.pushsetting";
	private static String EX_PACKAGE_NAME = "com.lenovo.leos.pushengine";
	private static Uri   EX_USERDATA_URI = Uri.parse("content://com.android.provider.pushsetting/userdata");
	/**
	 * Set in onCreate and used mainly as the Context for resource-id lookups inside listeners and
	 * worker threads.
	 */
	private static Context mContext;
	/**
	 * True from onDestroy until the next onResume; worker threads and dialog code test it before
	 * dismissing dialogs or showing errors.
	 */
	private boolean mDeadFlag = false;
	/**
	 * Listener registered through setCallback; finishLogin and onBackPressed call it and then set
	 * it to null, so it is notified at most once per registration.
	 */
	private static OldPsAuthenServiceL.OnAuthenListener callback = null; 
	/**
	 * Lazily built by getSchame and cached; it is the redirect scheme the OAuth page returns to,
	 * matched again in onNewIntent.
	 */
	private static String SCHEME = null;

	/**
	 * Message codes handled by MyHandler.handleMessage; MSG_TIMEOUT is sent 90 s after the one-key
	 * SMS and removed when a poll result arrives.
	 */
	private final int MSG_LOGIN = 0;
	private final int MSG_TIMEOUT = 1;
	private final int MSG_REGISTERED = 2;
	private final int MSG_WAIT_FOR_SOFT_KEYBOARD = 5;
	private final int MSG_GET_OLD_LOGIN_DATA = 6;
	private final int MSG_INIT_WEBVIEW = 7;

	private EditText LoginAccountEdit;
	private EditText LoginPasswordEdit;
	private EditText RegisterAccountEdit;
	private EditText RegisterPasswordEdit;
	private EditText RegisterPasswordAgainEdit;
	private EditText RegisterVerifyCodeEdit;
	private TextView mRegisterPage;
	private TextView mLoginPage;
	private TextView mForgetPassword;
	private TextView mLenovoProtocol;
	private Button LoginButton;
	private ImageView sinaLoginButton;
	private ImageView qqLoginButton;
	private Button RegisterButton;
	private ImageButton ChangeoneButton;
	private ImageView VerifyImage;
	private boolean agreeProtocol;
	private ImageView mCheckbox;
	private String username;
	private String password;
	private String VerifyId;
	private String VerifyCode;
	/**
	 * Receiver for the SMS send result, registered in registSMSReceiver and removed by itself
	 * after its first matching broadcast.
	 */
	private SmsReceiver receiver;
	/**
	 * Set to true only by the MSG_TIMEOUT handler on the main thread; the one-key polling thread
	 * loops while it is false.
	 */
	private boolean isTimeout;
	private MyHandler mHandler;

	ViewPager viewPager;
	ArrayList<View> list;
	private View LoginPage;
	private View RegisterPage;
	/**
	 * Positions of the two pages in list, 0 for login and 1 for registration, used with
	 * viewPager.setCurrentItem.
	 */
	private int LoginPageIndex;
	private int RegisterPageIndex;
	/**
	 * Updated by MyListener.onPageSelected: false for page 0, true for any other page; it decides
	 * captcha refreshes, error placement and keyboard scrolling.
	 */
	private boolean isRegistPage = false;

	protected boolean mRequestNewAccount = true;

	private AlertDialog mProtocolDialog;
	private ScrollView loginScrollView;
	private ScrollView registScrollView;
	private LinearLayout ErrorLinearLayout;
	private TextView mError;
	private ProgressDialog processDialog;
	/**
	 * Set by onPause when it hides a showing progress dialog, so onResume can show that same
	 * dialog again and clear the flag.
	 */
	private boolean isProcessDialogPause = false;
	private WebView webView;
	private TextView mProtocolMore;
	private String mProtocolUrl;
	/**
	 * Filled from the fourth field of a one-key poll result. When false, a successful login saves
	 * the password under the "onkey" key.
	 */
	private boolean isPasswordSet = true;
	/**
	 * Sent with registration: null when the device language is zh-CN, otherwise the locale's
	 * country from getCountryCode.
	 */
	private String CountryCode;

	/**
	 * Result of the one-key prefetch started in onCreate. OnkeyPreStart stays true while that
	 * fetch runs, and startOneKeyRegisterProgress waits on it before fetching again.
	 */
	private ToolUtil.OneKeyInfo oneKeyInfo = null;
	private boolean OnkeyPreStart = false;
	private TextView mLoginHaveNoid;
	private TextView mRegisterHaveid;
	ViewGroup group;
	TextView textView;
	ViewGroup main;

	/**
	 * Orientation seen at the last keyboard event; a keyboard change reported together with an
	 * orientation change is recorded but not acted on.
	 */
	private int oldOrientation = -1;
	/**
	 * Offset of the content view from the window top, cached on first use by the keyboard-scroll
	 * handler.
	 */
	private int topHeight = 0;
	
	private LinearLayout PhoneloginLinearLayout;
	private ImageView mPhoneLoginInfo;
	private LinearLayout thridLoginLayout;

	private SsoHandler mSsoHandler;
	/**
	 * Either "sina" or "qqsns"; it only selects which analytics labels the browser flow and its
	 * callback record.
	 */
	private String thirdLoginType = "";
	/**
	 * Random UUID created per browser login attempt; onNewIntent accepts a success callback only
	 * when its ctx parameter equals this value.
	 */
	private String thirdCtx;
	/**
	 * True while startThirdLoginProcess is fetching st data, so that onResume does not call
	 * finishLogin in the meantime.
	 */
	private boolean isThirdLogining = false;
	private String CONSUMER_WEIBO_KEY; 
	private String CONSUMER_WEIBO_REDIRECT_URL;

	/**
	 * Sets up analytics and the one-key prefetch, reads caller extras (possibly starting login
	 * straight away), queues the old-data check, then inflates the two pages into the pager. A
	 * blank username extra, or a username with an empty password, does not start login and only
	 * pre-fills the field.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		Log.d(TAG, "HHH onCreate ========== ");
		
		// The tracker is a shared singleton, so it is initialised only the first time and later
		// instances reuse it.
		if (! AnalyticsTracker.getInstance().isTrackerInitialized()) {
			AnalyticsTracker.getInstance().initialize(this);
		}
		AnalyticsTracker.getInstance().setUserId(PsAuthenServiceL.getUserId(this));
		// Started before the UI is built so the one-key data may already be there when the user
		// taps phone login.
		getOnkeyPre();
		mContext = this;

		Intent intent = getIntent();
		rid = intent.getStringExtra("rid");
		String source = intent.getStringExtra("source");
		ToolUtil.setSource(source);
		String ua = intent.getStringExtra("username");
		String pd = intent.getStringExtra("password");
		if( ua!= null && ua.trim().length() > 0){
			username = ua;
			if( pd != null && pd.length() > 0){
				password = pd;
				startLoginProcess(false); //不用用户手工输入直接进入登录流程
			}
		}
		agreeProtocol = true;
		mHandler = new MyHandler();
		// The message is queued, not handled here, so the stored-credential login runs after
		// onCreate returns and the views exist.
		if (isInstalled(mContext) || isInstalledOld(mContext)) {
			mHandler.sendEmptyMessage(MSG_GET_OLD_LOGIN_DATA);
		}
		
		LayoutInflater inflater = getLayoutInflater();
		// Resource names go through getIdentifier, so "login" resolves to the layout named
		// com_lenovo_lsf_login.
		LoginPage = inflater.inflate(PsLoginActivity.getIdentifier(this,"layout", "login"), null);
		RegisterPage =inflater.inflate(PsLoginActivity.getIdentifier(this,"layout", "register"), null);
		list = new ArrayList<View>();
			list.add(LoginPage);
			list.add(RegisterPage);
		// With the adds above these are 0 and 1; MyListener relies on the login page being index
		// 0.
		LoginPageIndex = list.indexOf(LoginPage);
		RegisterPageIndex = list.indexOf(RegisterPage);
		
		KeyboardLayout main = (KeyboardLayout) inflater.inflate(PsLoginActivity.getIdentifier(this, "layout", "uilayout"), null);
		// Reacts to the custom layout's keyboard state; a shown keyboard schedules
		// MSG_WAIT_FOR_SOFT_KEYBOARD 100 ms later, and that handler scrolls the focused field into
		// view.
		main.setOnkbdStateListener( new KeyboardLayout.onKybdsChangeListener() {
			public void onKeyBoardStateChange(int state) {
				int newOrientation = PsLoginActivity.this.getResources().getConfiguration().orientation;
				if( oldOrientation == newOrientation ){//避免多次调用模式一样但是状态变化的二次响应(bug)
					switch (state)
					{
					case -3:    // soft keyboard shown
						mHandler.sendEmptyMessageDelayed(MSG_WAIT_FOR_SOFT_KEYBOARD, 100);
						break;
					default:
						break;
					}
				}
				oldOrientation = newOrientation;
			}
		});
		viewPager = (ViewPager)main.findViewById(PsLoginActivity.getIdentifier(this,"id", "viewPager"));
		// A window feature has to be requested before setContentView, and the custom title layout
		// can only be set after it.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(main);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,  PsLoginActivity.getIdentifier(this,"layout", "title"));
		viewPager.setAdapter(new MyAdapter());
		viewPager.setOnPageChangeListener(new MyListener());
		// initViews needs the pages inflated above and mHandler created earlier, because its
		// listeners and the phone-login check use both.
		initViews();
		// Seeds the orientation so the first keyboard event, when nothing has rotated, passes the
		// equality check.
		oldOrientation = getResources().getConfiguration().orientation;     
	}
	
	/**
	 * Resolves every widget from the two inflated pages, applies colour spans to the agreement
	 * texts, and points all clickable views at onClick. It finally shows or hides the one-key
	 * phone login. mError starts detached, so no error text is visible until showErrorMessage adds
	 * it back.
	 */
	private void initViews(){
		ErrorLinearLayout = (LinearLayout)LoginPage.findViewById(PsLoginActivity.getIdentifier(this, "id", "login_layout_error"));	
		mError = (TextView) LoginPage.findViewById(PsLoginActivity.getIdentifier(this, "id", "login_text_error"));
		ErrorLinearLayout.removeView(mError);
		PhoneloginLinearLayout = (LinearLayout)LoginPage.findViewById(PsLoginActivity.getIdentifier(this, "id", "login_layout_phonelogin"));
		thridLoginLayout = (LinearLayout)LoginPage.findViewById(PsLoginActivity.getIdentifier(this, "id", "third_login_layout"));
		loginScrollView = (ScrollView) LoginPage.findViewById(PsLoginActivity.getIdentifier(this, "id", "login_scrollview"));
		mPhoneLoginInfo = (ImageView) LoginPage.findViewById(PsLoginActivity.getIdentifier(this, "id", "login_phoneloginin_image"));
		registScrollView = (ScrollView) RegisterPage.findViewById(PsLoginActivity.getIdentifier(this, "id", "regist_scrollview"));
		mRegisterPage = (TextView) LoginPage.findViewById(PsLoginActivity.getIdentifier(this, "id", "login_text_registration"));
		mLoginPage = (TextView) RegisterPage.findViewById(PsLoginActivity.getIdentifier(this, "id", "register_text_login"));
		mForgetPassword = (TextView) LoginPage.findViewById(PsLoginActivity.getIdentifier(this, "id", "login_text_forgetpwd"));
		mLenovoProtocol = (TextView) RegisterPage.findViewById(PsLoginActivity.getIdentifier(this, "id", "register_text_protocol"));
		/* 设置文本着色部分 */
		String aggressString = this.getResources().getString(PsLoginActivity.getIdentifier(this,"string", "register_string_agree"));
		// Colours the part of the protocol text that matches register_string_agree. For a
		// 16-character text whose 10-character match starts at 0, the span covers characters 0 to
		// 10. The span is applied only when the whole text is longer than the matched part.
		String protocolString = mLenovoProtocol.getText().toString();
		int length = aggressString.length();
		if(protocolString.length() > length){
			int startLength = protocolString.indexOf(aggressString);
			SpannableStringBuilder style = new SpannableStringBuilder(mLenovoProtocol.getText());
			style.setSpan(new ForegroundColorSpan(0xff2e2e2e), startLength, (startLength + length), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
			mLenovoProtocol.setText(style);
		}
		mCheckbox = (ImageView) RegisterPage.findViewById(PsLoginActivity.getIdentifier(this, "id", "register_image_frame"));
		mCheckbox.setBackgroundResource(PsLoginActivity.getIdentifier(this, "drawable", "check"));
		LoginButton = (Button) LoginPage.findViewById(PsLoginActivity.getIdentifier(this, "id", "login_button_login"));
		sinaLoginButton = (ImageView)LoginPage.findViewById(PsLoginActivity.getIdentifier(this, "id", "login_sina"));
		qqLoginButton = (ImageView)LoginPage.findViewById(PsLoginActivity.getIdentifier(this, "id", "login_qq"));
		ChangeoneButton = (ImageButton) RegisterPage.findViewById(PsLoginActivity.getIdentifier(this, "id", "register_button_changeanother"));
		RegisterButton = (Button) RegisterPage.findViewById(PsLoginActivity.getIdentifier(this, "id", "register_button_register"));
		LoginAccountEdit = (EditText) LoginPage.findViewById(PsLoginActivity.getIdentifier(this, "id", "login_edit_account"));
		LoginPasswordEdit = (EditText) LoginPage.findViewById(PsLoginActivity.getIdentifier(this, "id", "login_edit_password"));
		RegisterAccountEdit = (EditText) RegisterPage.findViewById(PsLoginActivity.getIdentifier(this, "id", "register_edit_account"));
		RegisterPasswordEdit = (EditText) RegisterPage.findViewById(PsLoginActivity.getIdentifier(this, "id", "register_edit_setpwd"));
		RegisterPasswordAgainEdit = (EditText) RegisterPage.findViewById(PsLoginActivity.getIdentifier(this, "id", "register_edit_confirmpwd"));
		RegisterVerifyCodeEdit = (EditText) RegisterPage.findViewById(PsLoginActivity.getIdentifier(this, "id", "register_edit_verifycode"));
		VerifyImage = (ImageView) RegisterPage.findViewById(PsLoginActivity.getIdentifier(this, "id", "register_image_verify"));
		mProtocolMore =(TextView) LoginPage.findViewById(PsLoginActivity.getIdentifier(this, "id","login_protocol"));
		/* 设置协议部分文本着色 */
		aggressString = this.getResources().getString(PsLoginActivity.getIdentifier(this,"string", "login_string_agree"));
		// Same colouring as above for the login page's protocol line, using login_string_agree and
		// a lighter grey.
		protocolString = mProtocolMore.getText().toString();
		length = aggressString.length();
		if(protocolString.length() > length){
			int startLength = protocolString.indexOf(aggressString);
			SpannableStringBuilder style = new SpannableStringBuilder(mProtocolMore.getText());
			style.setSpan(new ForegroundColorSpan(0xff878787), startLength, (startLength + length), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
			mProtocolMore.setText(style);
		}
		mLoginHaveNoid = (TextView) LoginPage.findViewById(PsLoginActivity.getIdentifier(this, "id", "login_text_havenoid"));
		mRegisterHaveid = (TextView) RegisterPage.findViewById(PsLoginActivity.getIdentifier(this, "id", "register_text_haveid"));
		mRegisterPage.setOnClickListener(this);
		mLoginPage.setOnClickListener(this);
		mForgetPassword.setOnClickListener(this);
		mLenovoProtocol.setOnClickListener(this);
		mCheckbox.setOnClickListener(this);
		mPhoneLoginInfo.setOnClickListener(this);
		LoginButton.setOnClickListener(this);
		sinaLoginButton.setOnClickListener(this);
		qqLoginButton.setOnClickListener(this);
		ChangeoneButton.setOnClickListener(this);
		RegisterButton.setOnClickListener(this);
		mProtocolMore.setOnClickListener(this);
		mLoginHaveNoid.setOnClickListener(this);
		mRegisterHaveid.setOnClickListener(this);
		RegisterButton.setEnabled(true);
		
		// Phone login is offered only when a SIM is usable and the device language is exactly
		// zh-CN, ignoring case.
		String lang = PsDeviceInfo.getLanguage(this);
		if(isSimReady(this) && lang.equalsIgnoreCase("zh-CN")){
			showPhoneLogin();
		}else {
			removePhoneLogin();
		}
	}
	
	/**
	 * Treats the SIM as ready when the default state is SIM_STATE_READY. Otherwise it falls back
	 * to ToolUtil.getIMSI for slots 0 and 1, and returns false only when both are null or empty,
	 * so one usable slot is enough.
	 */
	public static boolean isSimReady(Context context) {
		boolean isSIMReady = true;
		TelephonyManager mgr = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		// 判断SIM卡的状态
		if (mgr.getSimState() != TelephonyManager.SIM_STATE_READY) {
			// 获取IMSI号
			String imei1 = ToolUtil.getIMSI(context, GEMINI_SIM_1);
			// Both slots are read before testing, and the result is false only if neither yields a
			// non-empty string.
			String imei2 = ToolUtil.getIMSI(context, GEMINI_SIM_2);
			if ((imei1 == null || imei1.equals(""))
					&& (imei2 == null || imei2.equals(""))) {
				isSIMReady = false;
			}
		}
		return isSIMReady;
	}

	/**
	 * Looks up a resource id by name in this app's package. Every type other than "id" gets the
	 * com_lenovo_lsf_ prefix: ("string", "get_appkey_error") looks up
	 * com_lenovo_lsf_get_appkey_error, while ("id", "viewPager") looks up viewPager.
	 * Resources.getIdentifier returns 0 for a name that does not exist; -1 is returned only for a
	 * null context.
	 */
	public static int getIdentifier(Context context,
			String type, String id) {
		if (context == null) {
			Log.e(TAG, " getIdentifier : context is null");
			return -1;
		}
		if (type != null && !type.equals("id")) {
			id = "com_lenovo_lsf_" + id;
		}
		return context.getResources().getIdentifier(id, type,
				context.getPackageName());
	}
	
	/**
	 * Reads the system airplane-mode setting, treating a missing value as 0, so the result is
	 * false by default.
	 */
	static boolean isAirplaneModeOn(Context context) {
		return Settings.System.getInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) != 0;
	}

	/**
	 * mError is removed before it is added, so calling this again only replaces the text and never
	 * attaches the same view twice to the container.
	 */
	private void showErrorMessage(String str){
		ErrorLinearLayout.removeView(mError);
		mError.setText(str);
		ErrorLinearLayout.addView(mError);
	}

	private void showErrorMessage(int id){
		ErrorLinearLayout.removeView(mError);
		mError.setText(id);
		ErrorLinearLayout.addView(mError);
	}

	/**
	 * Removal hides the message completely; removeView does nothing if mError is not currently
	 * attached.
	 */
	private void hideErrorMessage(){
		ErrorLinearLayout.removeView(mError);
	}
	
	/**
	 * Calls removePhoneLogin first so the image is never added twice. It then forces the
	 * third-party row and the protocol line visible, which removePhoneLogin may have hidden.
	 */
	private void showPhoneLogin() {
		removePhoneLogin();
		PhoneloginLinearLayout.addView(mPhoneLoginInfo);
		thridLoginLayout.setVisibility(View.VISIBLE);
		mProtocolMore.setVisibility(View.VISIBLE);
	}

	/**
	 * Always detaches the phone-login image. The third-party row and protocol line are hidden only
	 * when the language is not zh-CN, so a zh-CN device without a SIM keeps them.
	 */
	private void removePhoneLogin() {
		PhoneloginLinearLayout.removeView(mPhoneLoginInfo);
		String lang = PsDeviceInfo.getLanguage(this);
		if(!lang.equalsIgnoreCase("zh-CN")) {
			thridLoginLayout.setVisibility(View.GONE);
			mProtocolMore.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Fills in the standard progress-dialog properties and shows it as non-cancelable. It then
	 * replaces the content with the progress_dialog_holo layout, whose "message" TextView carries
	 * the same text, so the custom view is what appears.
	 */
	public static void showDialog(Context context, ProgressDialog dialog, String str)
	{
		dialog.setMessage(str);
		dialog.setTitle("");
		dialog.setIndeterminate(true);
		dialog.setCancelable(false);
		dialog.show();

		LayoutInflater inflater = (LayoutInflater) context
		.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(getIdentifier(context,"layout",
		"progress_dialog_holo"), null);
		TextView messageView = (TextView) view.findViewById(getIdentifier(context,
		"id", "message"));
		messageView.setText(str);
		dialog.setContentView(view);		
	}
	
	/**
	 * Resolves a string resource id into text and delegates to the static variant with this
	 * activity as context.
	 */
	private void showDialog(ProgressDialog dialog, int resid)
	{
		String str = getResources().getString(resid);
		showDialog(this, dialog, str);
	}

	/**
	 * Queues a bare message with the given what code on mHandler, which is created on the main
	 * thread, so it runs there after delayMillis.
	 */
	private void sendMessageDelayed(int what, long delayMillis){
		Message msg = mHandler.obtainMessage();
		msg.what = what;
		mHandler.sendMessageDelayed(msg, delayMillis);
	}

	/**
	 * Dispatches on the clicked view's id by resolving each candidate resource id at click time
	 * and comparing. Invalid input shows an inline error, focuses the field concerned and returns
	 * without any server call.
	 */
	public void onClick(View v) {
		int id = v.getId();

		if ( id == PsLoginActivity.getIdentifier(this, "id", "login_text_registration") || id == PsLoginActivity.getIdentifier(this, "id", "login_text_havenoid")) {
			viewPager.setCurrentItem(RegisterPageIndex, true);
		} else if ( id == PsLoginActivity.getIdentifier(mContext, "id", "register_text_login") || id == PsLoginActivity.getIdentifier(mContext, "id", "register_text_haveid")) {
			viewPager.setCurrentItem(LoginPageIndex, true);
		} else if ( id == PsLoginActivity.getIdentifier(mContext, "id", "register_image_frame")) {
			// The checkbox flips agreement: unchecked disables the register button and greys its
			// text, checked restores both.
			agreeProtocol = ! agreeProtocol;
			if (agreeProtocol) {
				mCheckbox.setBackgroundResource(PsLoginActivity.getIdentifier(mContext, "drawable", "check"));
				RegisterButton.setEnabled(true);
				RegisterButton.setTextColor(0xff2e2e2e);
			} else {
				mCheckbox.setBackgroundResource(PsLoginActivity.getIdentifier(mContext, "drawable", "frame"));
				RegisterButton.setEnabled(false);
				RegisterButton.setTextColor(0xff888888);
			}
		} else if ( id == PsLoginActivity.getIdentifier(mContext, "id", "login_text_forgetpwd")) {
			Intent intent = new Intent(this, ForgetPasswordActivity.class);
			intent.putExtra("username", LoginAccountEdit.getText().toString());
			startActivity(intent);
		} else if ( id == PsLoginActivity.getIdentifier(mContext, "id", "register_text_protocol")) {
			showProtocolDialog();
		}else if ( id == PsLoginActivity.getIdentifier(mContext, "id", "login_button_login")) {
			hideErrorMessage();
			// The username is trimmed but the password is taken exactly as typed, so spaces count
			// toward its length.
			username = LoginAccountEdit.getText().toString().trim();
			password = LoginPasswordEdit.getText().toString();
			if (username.length()==0) {
				showErrorMessage(PsLoginActivity.getIdentifier(mContext,"string", "lenovouser_login_error5"));
				LoginAccountEdit.requestFocus();
				return;
			} else if (password.length()==0) {
				showErrorMessage(PsLoginActivity.getIdentifier(mContext,"string", "lenovouser_login_error4"));
				LoginPasswordEdit.requestFocus();
				return;
			} else if (password.length()<4 || password.length()>20) { 
				showErrorMessage(PsLoginActivity.getIdentifier(mContext,"string", "lenovouser_register_error3"));
				LoginPasswordEdit.requestFocus();
				return;
			} else if (username.contains("@") || username.length()==11){
				startLoginProcess(false);
			} else {
				showErrorMessage(PsLoginActivity.getIdentifier(mContext,"string", "lenovouser_login_error7"));
				LoginAccountEdit.requestFocus();
				return;
			}
		} else if ( id == PsLoginActivity.getIdentifier(mContext, "id", "register_button_register") ) {
			hideErrorMessage();
			// Here the username is stored untrimmed; only the emptiness check trims it.
			username = RegisterAccountEdit.getText().toString();
			password = RegisterPasswordEdit.getText().toString();
			if (username.trim().length()==0) {
				showErrorMessage(PsLoginActivity.getIdentifier(mContext,"string", "username_not_null"));
				RegisterAccountEdit.requestFocus();
				return;
			} else if (password.length()==0) {
				showErrorMessage(PsLoginActivity.getIdentifier(mContext,"string", "password_not_null"));
				RegisterPasswordEdit.requestFocus();
				return;
			} else {
				String secondPasswd = RegisterPasswordAgainEdit.getText().toString();
				if(secondPasswd.length()==0){
					showErrorMessage(PsLoginActivity.getIdentifier(mContext,"string", "senced_password_not_null"));
					RegisterPasswordAgainEdit.requestFocus();
					return;
				} else if (password.length()<4 || password.length()>20) { 
					RegisterPasswordEdit.setText("");
					showErrorMessage(PsLoginActivity.getIdentifier(mContext,"string", "lenovouser_register_error3"));
					RegisterPasswordEdit.requestFocus();
					return;
				} else if (!password.equals(secondPasswd)){
					showErrorMessage(PsLoginActivity.getIdentifier(mContext,"string", "lenovouser_register_error4"));
					RegisterPasswordAgainEdit.requestFocus();
					return;
				} else {
					// The code must be longer than 4 characters: "1234" is rejected with
					// register_error5, "12345" passes. Both failures clear the field and call
					// onResume, which on the register page fetches a new captcha.
					VerifyCode = RegisterVerifyCodeEdit.getText().toString();
					if (VerifyCode.length()==0) {
						showErrorMessage(PsLoginActivity.getIdentifier(mContext,"string","forgetfail_string_empty_verify_code"));
						RegisterVerifyCodeEdit.setText("");
						RegisterVerifyCodeEdit.requestFocus();
						onResume();
						return;
					} else if (VerifyCode.length()<=4){
						showErrorMessage(PsLoginActivity.getIdentifier(mContext,"string", "lenovouser_register_error5"));
						RegisterVerifyCodeEdit.setText("");
						RegisterVerifyCodeEdit.requestFocus();
						onResume();
						return;
					} else { 
						// Only non-zh-CN devices send a country code with registration.
						String lang = PsDeviceInfo.getLanguage(this);
						if(!lang.equalsIgnoreCase("zh-CN")){
							CountryCode = getCountryCode();
							Log.d(TAG, "CountryCode == "+CountryCode);
						}else {
							CountryCode = null;
						}
						startRegisterProgress();
					}		
				}
			}
		} else if ( id == PsLoginActivity.getIdentifier(mContext, "id", "register_button_changeanother") ) {
			// Shows the title-bar spinner; refreshVerifyImage turns it off on the UI thread once
			// the new image request finishes.
			setProgressBarIndeterminateVisibility(true);
			AnalyticsTracker.getInstance().setParam(5, "SPECIAL_TOKEN", "YOUR_ANALYTICS_TOKEN");
			AnalyticsTracker.getInstance().trackEvent("lenovoid_signup", "clk_captcha", null, 0);
			refreshVerifyImage();
		} else if ( id == PsLoginActivity.getIdentifier(mContext, "id", "login_phoneloginin_image")) {
			// One-key login sends an SMS, so it is refused with a toast while airplane mode is on.
			if(isAirplaneModeOn(this)) {
				Toast.makeText(this, PsLoginActivity.getIdentifier(mContext,"string", "onekey_airplanemode"), Toast.LENGTH_LONG).show();
			}else {
				Log.i("do", "=++++++===================---------------------=====================----------------------------====================-----------------===================-");
				startOneKeyRegisterProgress();
			}			
		} else if ( id == PsLoginActivity.getIdentifier(mContext, "id", "login_sina")) {
			// Uses the Weibo SSO flow when PsDeviceInfo.canWeiSsoLogin allows it, and otherwise
			// the browser OAuth flow for "sina".
			boolean canSso = PsDeviceInfo.canWeiSsoLogin(this);
			if(canSso){
				startWeiboSsoLogin();
			}else {
				startThirdLogin("sina");
			}
		} else if ( id == PsLoginActivity.getIdentifier(mContext, "id", "login_qq")) {
			startThirdLogin("qqsns");
		} else if ( id == PsLoginActivity.getIdentifier(mContext, "id", "login_protocol")) {
			showProtocolDialog();
		}	
	}
	
	/**
	 * Needs the Weibo app key and redirect URL before it can authorize. Both are cached under
	 * "DataCache". When the key is missing, they are fetched with getAppKey on an AsyncTask and
	 * saved, and authorize starts from onPostExecute. When the key is cached, the redirect URL is
	 * read from the cache and authorize starts at once.
	 */
	private void startWeiboSsoLogin() {
		AnalyticsTracker.getInstance().trackEvent("lenovoid_login", "clk_login_sina", null, 0);
		CONSUMER_WEIBO_KEY = PsPushUserData.getValue(this, "DataCache", "weibo_key");
		if(CONSUMER_WEIBO_KEY==null){
			processDialog = new ProgressDialog(this);
			showDialog(processDialog, PsLoginActivity.getIdentifier(this,"string", "get_appkey_progress"));
			AsyncTask<Void, Void, ThirdPartyInfo> task = new AsyncTask<Void, Void, ThirdPartyInfo>(){
				@Override
				protected ThirdPartyInfo doInBackground(Void... params) {
					return PsUserServerToolkitL.getAppKey(PsLoginActivity.this, "sina");
				}
				@Override
				protected void onPostExecute(ThirdPartyInfo appkey) {
					// A null result means the key could not be fetched; the user sees
					// get_appkey_error and two failure events are tracked.
					if(appkey != null) {
						CONSUMER_WEIBO_KEY = appkey.getAppkey();
						CONSUMER_WEIBO_REDIRECT_URL = appkey.getCallbackurl();
						PsPushUserData.setValue(PsLoginActivity.this,"DataCache", "weibo_key", CONSUMER_WEIBO_KEY);
						PsPushUserData.setValue(PsLoginActivity.this,"DataCache", "weibo_callback_url", CONSUMER_WEIBO_REDIRECT_URL);
						Weibo mWeibo = Weibo.getInstance(CONSUMER_WEIBO_KEY, CONSUMER_WEIBO_REDIRECT_URL);
						mSsoHandler = new SsoHandler(PsLoginActivity.this, mWeibo);
						mSsoHandler.authorize(new AuthDialogListener());
					}else {
						Toast.makeText(PsLoginActivity.this, PsLoginActivity.getIdentifier(PsLoginActivity.this,"string", "get_appkey_error"), Toast.LENGTH_LONG).show();
						AnalyticsTracker.getInstance().trackEvent("lenovoid_login", "clk_login_sina_r_f", username, 0);
						AnalyticsTracker.getInstance().trackEvent("lenovoid_clk_login_sina_r_f", "error_get appkey error", null, 0);
					}
					if( processDialog != null ) {
						processDialog.dismiss();
					}
				}
			};
			task.execute();
		}else {
			// The redirect URL is read only in this branch; on the fetch path it comes from the
			// ThirdPartyInfo result.
			CONSUMER_WEIBO_REDIRECT_URL = PsPushUserData.getValue(this,"DataCache", "weibo_callback_url");
			Weibo mWeibo = Weibo.getInstance(CONSUMER_WEIBO_KEY, CONSUMER_WEIBO_REDIRECT_URL);
			mSsoHandler = new SsoHandler(PsLoginActivity.this, mWeibo);
			mSsoHandler.authorize(new AuthDialogListener());
		}
	}
	
	/**
	 * Receives the Weibo authorize outcome. A valid session token is stored with keepAccessToken
	 * and handed to weiboSsoLogin. Every failure path shows a toast and records the generic sina
	 * failure event plus one carrying the error text.
	 */
	class AuthDialogListener implements WeiboAuthListener {
		public void onComplete(Bundle values) {
			String token = values.getString("access_token");
			String expires_in = values.getString("expires_in");
			String userid = values.getString("uid");
			String username = values.getString("username");
			Log.d(TAG, "HHHHHHHHH AuthDialogListener onComplete :  access_token received = "+(token != null));
			Log.d(TAG, "HHHHHHHHH AuthDialogListener onComplete :  userid = "+userid);
			Log.d(TAG, "HHHHHHHHH AuthDialogListener onComplete :  username = "+username);
			// The token and its expires_in string together decide isSessionValid, so an expired
			// token takes the else branch even on a completed authorize.
			Oauth2AccessToken accessToken = new Oauth2AccessToken(token, expires_in);
			if (accessToken.isSessionValid()) {
				PsPushUserData.keepAccessToken(PsLoginActivity.this, accessToken);
				weiboSsoLogin(accessToken, userid, username);
			} else {
				String error = PsLoginActivity.this.getResources().getString(PsLoginActivity.getIdentifier(PsLoginActivity.this,"string", "third_token_time_out"));
				Toast.makeText(getApplicationContext(), PsLoginActivity.this.getResources().getString(PsLoginActivity.getIdentifier(PsLoginActivity.this,"string", "sso_sina_auth_error")) + error, Toast.LENGTH_LONG).show();
				AnalyticsTracker.getInstance().trackEvent("lenovoid_login", "clk_login_sina_r_f", null, 0);
				AnalyticsTracker.getInstance().trackEvent("lenovoid_clk_login_sina_r_f", "error_"+error, null, 0);
			}									
		}
		public void onError(WeiboDialogError e) {
			Toast.makeText(getApplicationContext(), PsLoginActivity.this.getResources().getString(PsLoginActivity.getIdentifier(PsLoginActivity.this,"string", "sso_sina_auth_error")) + e.getMessage(), Toast.LENGTH_LONG).show();
			AnalyticsTracker.getInstance().trackEvent("lenovoid_login", "clk_login_sina_r_f", null, 0);
			AnalyticsTracker.getInstance().trackEvent("lenovoid_clk_login_sina_r_f", "error_"+e.getMessage(), null, 0);
		}
		public void onCancel() {
			String error = PsLoginActivity.this.getResources().getString(PsLoginActivity.getIdentifier(PsLoginActivity.this,"string", "sso_sina_auth_cancel"));
			Toast.makeText(getApplicationContext(), error, Toast.LENGTH_LONG).show();
			AnalyticsTracker.getInstance().trackEvent("lenovoid_login", "clk_login_sina_r_f", null, 0);
			AnalyticsTracker.getInstance().trackEvent("lenovoid_clk_login_sina_r_f", "error_"+error, null, 0);
		}
		public void onWeiboException(WeiboException e) {
			Toast.makeText(getApplicationContext(), PsLoginActivity.this.getResources().getString(PsLoginActivity.getIdentifier(PsLoginActivity.this,"string", "sso_sina_auth_error")) + e.getMessage(), Toast.LENGTH_LONG).show();
			AnalyticsTracker.getInstance().trackEvent("lenovoid_login", "clk_login_sina_r_f", null, 0);
			AnalyticsTracker.getInstance().trackEvent("lenovoid_clk_login_sina_r_f", "error_"+e.getMessage(), null, 0);
		}
	}
	
	/**
	 * Fetches the Weibo profile for userid before the account-server SSO call. Both error
	 * callbacks still start WeiboSsoLoginTask with an empty WeiboInfo, so a failed profile fetch
	 * only loses screen name and image, not the login.
	 */
	private void weiboSsoLogin(final Oauth2AccessToken accessToken, final String userid, final String username){
		if(accessToken==null ){
			Toast.makeText(this, PsLoginActivity.getIdentifier(this,"string", "lenovouser_login_error12"), Toast.LENGTH_LONG).show();
		}else {
			processDialog = new ProgressDialog(this);
			showDialog(processDialog, PsLoginActivity.getIdentifier(this,"string", "sso_sina_login_progress"));
			final UsersAPI userapi = new UsersAPI(accessToken);
			userapi.show(Long.valueOf(userid), new RequestListener() {
				@Override public void onIOException(IOException arg0) {
					Log.d(TAG, " onIOException "+arg0);
					WeiboInfo winfo = new WeiboInfo();
					WeiboSsoLoginTask ssotask = new WeiboSsoLoginTask(userid, username, accessToken, winfo);
					ssotask.execute();	
				}
				@Override public void onError(WeiboException arg0) {
					Log.d(TAG, " onError : "+arg0);
					WeiboInfo winfo = new WeiboInfo();
					WeiboSsoLoginTask ssotask = new WeiboSsoLoginTask(userid, username, accessToken, winfo);
					ssotask.execute();	
				}
				// The profile response is parsed into screen name and image URL, which are later
				// passed on as extras if the account must be bound.
				@Override public void onComplete(final String user) {
					WeiboInfo winfo = PsXmlDataToolkit.parseWeiboInfo(user);
					Log.d(TAG, " userapi.show : userInfo == "+user);
					Log.d(TAG, " userapi.show : winfo == "+winfo);
					WeiboSsoLoginTask ssotask = new WeiboSsoLoginTask(userid, username, accessToken, winfo);
					ssotask.execute();									
				}
			});
		}
	}

	/**
	 * Exchanges the Weibo token for an account login on a background thread. A result starting
	 * with "USS" is an error code. USS-0211, USS-0212 and USS-0213 lead to AccountBindingActivity;
	 * other codes show an inline message. Any other result counts as success.
	 */
	private class WeiboSsoLoginTask extends AsyncTask<Void, Void, SsoThirdLoginResultInfo>{
		private String userid = null;
		private String username = null;
		private Oauth2AccessToken accessToken = null;
		private WeiboInfo winfo = null;

		public WeiboSsoLoginTask(String userid, String username, Oauth2AccessToken accessToken, WeiboInfo winfo){
			this.userid = userid;
			this.username = username;
			this.accessToken = accessToken;
			this.winfo = winfo;
		}

		@Override
		protected SsoThirdLoginResultInfo doInBackground(Void... params) {
			// The username passed here is the one from the Weibo authorize bundle, not the login
			// field.
			return PsUserServerToolkitL.thirdSsoLogin(PsLoginActivity.this, username, accessToken.getToken(), CONSUMER_WEIBO_KEY, "sina");
		}
		@Override
		protected void onPostExecute(final SsoThirdLoginResultInfo result) {
			String data = result.getResultData();
			Log.d(TAG, " result === "+data);
			// Only the first three characters are tested, so "USS-0105" takes this branch and the
			// exact code chooses the message; an unlisted code such as "USS-0999" is shown as
			// login_error20 text followed by the code.
			if(data!=null && data.substring(0, 3).equalsIgnoreCase("USS")){
				if( !data.equalsIgnoreCase("USS-0211") && !data.equalsIgnoreCase("USS-0213")
				&& !data.equalsIgnoreCase("USS-0212")){
					AnalyticsTracker.getInstance().trackEvent("lenovoid_login", "clk_login_sina_r_f", null, 0);
					AnalyticsTracker.getInstance().trackEvent("lenovoid_clk_login_sina_r_f", "error_"+data, null, 0);
				}
				if( data.equalsIgnoreCase( "USS-0111" )){
					showErrorMessage(PsLoginActivity.getIdentifier(PsLoginActivity.this, "string", "lenovouser_login_error8"));
				} else if( data.equalsIgnoreCase( "USS-0105" )){
					showErrorMessage(PsLoginActivity.getIdentifier(PsLoginActivity.this, "string", "lenovouser_login_error3"));
				} else if( data.equalsIgnoreCase( "USS-0135" )){
					showErrorMessage(PsLoginActivity.getIdentifier(PsLoginActivity.this, "string", "lenovouser_login_error10"));
				} else if(data.equalsIgnoreCase( "USS-0210")){
					showErrorMessage(PsLoginActivity.getIdentifier(PsLoginActivity.this, "string", "lenovouser_login_error11"));
				} else if(data.equalsIgnoreCase( "USS-0220")){
					showErrorMessage(PsLoginActivity.getIdentifier(PsLoginActivity.this, "string", "lenovouser_login_error12"));
				} else if(!data.equalsIgnoreCase( "USS-0211") && !data.equalsIgnoreCase( "USS-0213")
				&& !data.equalsIgnoreCase( "USS-0212")){	
					showErrorMessage(PsLoginActivity.this.getResources().getString(PsLoginActivity.getIdentifier(PsLoginActivity.this, "string", "lenovouser_login_error20")) + data);
				} else {
					// Binding needs the token, the Weibo uid as tid and the profile fields.
					// existed is "1" only for USS-0212, so USS-0211 and USS-0213 both send "0".
					Intent intent = new Intent(PsLoginActivity.this, AccountBindingActivity.class);
					intent.putExtra("accesstoken", accessToken.getToken());
					intent.putExtra("un", username);
					intent.putExtra("email", username);
					intent.putExtra("existed", data.equalsIgnoreCase("USS-0212") ? "1" : "0");
					intent.putExtra("name", "sina");
					intent.putExtra("tid", userid);
					intent.putExtra("screenname", winfo.getScrrenName());
					intent.putExtra("profileimageurl", winfo.getProfileImageUrl());
					intent.putExtra("appkey", CONSUMER_WEIBO_KEY);
					intent.putExtra("sso", true);
					intent.putExtra("rid", rid);
					startActivity(intent);
				}
				// The progress dialog is closed only while the activity is alive.
				if( !mDeadFlag ) {
					processDialog.dismiss();
				}
			}else {
				Toast toast = Toast.makeText(PsLoginActivity.this, "", Toast.LENGTH_LONG);
				if(rid != null){		//返回原调用页			
					// getStData is a server call, so it runs on its own thread. A USS reply still
					// finishes with success and passes the error code on to the callback.
					new Thread(){
						public void run(){
							String st = PsUserServerToolkitL.getStData(PsLoginActivity.this, rid);
							if(st.substring(0, 3).equalsIgnoreCase("USS")){								
								finishLogin(true, st);
							}else{
								PsPushUserData.setValue(PsLoginActivity.this, "DataCache",
										"UserName", result.getUsername());
								mRequestNewAccount = true;
								finishLogin(true, st);
							}
							if( !mDeadFlag ){
								processDialog.dismiss();
							}
						}
					}.start();
					
				}else{	//额外的登录入口，进入用户中心
					// Without a caller the user lands in MyAccountActivity. REORDER_TO_FRONT
					// reuses an existing instance, and this activity finishes.
					PsPushUserData.setValue(PsLoginActivity.this, "DataCache", "UserName", result.getUsername());
          			Intent intent = new Intent(PsLoginActivity.this, MyAccountActivity.class);
          			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					startActivity(intent);    			        				
  					finish();
					toast.setText(PsLoginActivity.getIdentifier(PsLoginActivity.this,"string", "lenovouser_login_text7"));
					toast.show();
					if( !mDeadFlag ){
						processDialog.dismiss();
					}
				}
			}
			AnalyticsTracker.getInstance().trackEvent("lenovoid_login", "clk_login_sina_r_s", result.getUsername(), 0);
		}
	}
	
	/**
	 * Forwards activity results to the SsoHandler so the Weibo client's answer reaches
	 * AuthDialogListener; without a handler only the superclass sees them.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (mSsoHandler != null) {
			mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
	}
	
	/**
	 * Starts browser-based third-party login. It builds an OAuth URL on the "uss" server carrying
	 * device details, the provider name in n, this app's scheme as redirect.uri and a fresh ctx.
	 * The browser then returns to onNewIntent with that scheme.
	 */
	private void startThirdLogin(String type){
		this.thirdLoginType = type;
		this.thirdCtx = UUID.randomUUID().toString();
		AnalyticsTracker.getInstance().setParam(5, "SPECIAL_TOKEN", "YOUR_ANALYTICS_TOKEN");
		AnalyticsTracker.getInstance().trackEvent("lenovoid_login", ("qqsns".equals(thirdLoginType) ? "clk_login_qq" : "clk_login_sina"), null, 0);
		String url = PsServerInfo.queryServerUrl(this, "uss")+"wauthen/oauth?";
		String imei = PsDeviceInfo.getDeviceId(this);
		// edi carries the DES-encrypted device id; if encryption throws, imei keeps the plain id
		// and the URL still gets built.
		try {
			imei = DES.encryptDES(imei);
		} catch (Exception e) {
		}
		url = url + "source="+ToolUtil.getSource(this) 
				  + "&dit="+PsDeviceInfo.getDeviceidType(this)
				  + "&edi="+imei
				  + "&dc="+PsDeviceInfo.getDeviceCategory(this)
				  + "&dv="+PsDeviceInfo.getDeviceVendor(this)
				  + "&dm="+PsDeviceInfo.getDeviceModel(this)
				  + "&os=android"
				  + "&ov="+PsDeviceInfo.getOsVersion(this)
				  + "&cn="+this.getPackageName()
				  + "&cv="+PsDeviceInfo.getAppVersion(this)
				  + "&d=small"
				  + "&n="+type
				  + "&redirect.uri="+getSchame(this)
				  + "&ctx="+thirdCtx
				  + "&lang="+PsDeviceInfo.getLanguage(this);
		Log.d(TAG, "HHHHHHHHHH url == "+url);
		Uri uri = Uri.parse(url);
		Intent i = new Intent(Intent.ACTION_VIEW, uri);
		// When Package.getPackage finds that name, the intent is pinned to the stock browser
		// activity. Any exception from startActivity, including one from that pinned class being
		// absent, falls back to the in-app ThirdLoginWebView with the same URL.
		Package pk = Package.getPackage("com.android.browser");
		try{
			if(pk != null){
				Log.d(TAG, "HHHHHHHHHH pk!=null ");
				i.setClassName("com.android.browser","com.android.browser.BrowserActivity");
			}
			Log.d(TAG, "HHHHHHHHHH pk==null ");
			startActivity(i);
		}catch(Exception ex){
			Intent intent = new Intent(this, ThirdLoginWebView.class);
			intent.putExtra("url", url);
			startActivity(intent); 
		}
	}


	/**
	 * Completes browser login when the callback says the account is already bound (isbd "1"). It
	 * saves ticket, ttl and user id from the parsed map and tracks success under the current
	 * provider. With a caller rid it fetches st data on an AsyncTask and then finishes.
	 */
	private void startThirdLoginProcess(HashMap<String, String> map){
		processDialog = new ProgressDialog(this);
		showDialog(processDialog,PsLoginActivity.getIdentifier(mContext, "string", "lenovouser_login_progess"));
		this.username = map.get(ThirdPartyLoginConstants.UN);
		// Only when SSO login is possible is the ticket also registered as a device account,
		// alongside the saveLoginInfo call below.
		if(PsCheckEnvUtil.canSsoLogin(this)){
			PsUserServerToolkitL.addLenovoAccountWithTgt(mContext, rid, map.get(ThirdPartyLoginConstants.USERID), username, null,
					map.get(ThirdPartyLoginConstants.LPSUTGT), map.get(ThirdPartyLoginConstants.TTL));
		}
		PsUserServerToolkitL.saveLoginInfo(this, map.get(ThirdPartyLoginConstants.UN), null, map.get(ThirdPartyLoginConstants.LPSUTGT), 
				map.get(ThirdPartyLoginConstants.TTL), map.get(ThirdPartyLoginConstants.USERID), true );
		AnalyticsTracker.getInstance().setParam(5, "SPECIAL_TOKEN", "YOUR_ANALYTICS_TOKEN");
		AnalyticsTracker.getInstance().trackEvent("lenovoid_login", ("qqsns".equals(thirdLoginType) ? "clk_login_qq_r_s" : "clk_login_sina_r_s"), username, 0);
		PsPushUserData.setValue(this,"DataCache","UserName", username);

		// The callback's flag "0" stores a value under "onkey": the current password, or the
		// literal "1234" when password is null.
		String isPdSet = map.get("flag");
		if(isPdSet != null && isPdSet.equals("0")) {
			Log.d(TAG, "HHHHHHHHHHHHHHHHHHHHHH flag ===================== 0");
			PsPushUserData.setValue(this,"LenovoUser", "onkey", (password == null) ? "1234":password);
		}
		if(rid != null){		//返回原调用页
			// Set before the AsyncTask starts, so that an onResume occurring meanwhile does not
			// finish with stale st data; onPostExecute clears it after finishLogin.
			isThirdLogining = true;
			AsyncTask<String, Void, String> task = new AsyncTask<String , Void, String>(){
				@Override
				protected String doInBackground(String... params) {
					String rid = params[0];
					return PsUserServerToolkitL.getStData(PsLoginActivity.this, rid);
				}
				@Override
				protected void onPostExecute(String result) {
					if (processDialog != null && processDialog.isShowing()) {
						processDialog.dismiss();
					}
					finishLogin(true, result);
					isThirdLogining = false;
				}
			};
			task.execute(rid);
		}
	}

	/**
	 * Builds the redirect scheme once from the package name: for package "com.example.app" it is
	 * "com.example.app.openapp.lenovoid". The static cache means every later call returns the
	 * first value.
	 */
	private static String getSchame(Context context){
		if(SCHEME == null){
			SCHEME = context.getPackageName() + ".openapp.lenovoid";
		}
		return SCHEME;
	}

	/**
	 * Classifies a login name as e-mail purely by the presence of '@'; null gives false.
	 */
	public static boolean isEmaiName(String name){
		if(name != null){
			if(name.contains("@")){
				return true;
			}
		}
		return false;
	}


	/**
	 * Takes the country part of the current configuration locale, such as "US" for en_US, or an
	 * empty string if the locale has no country.
	 */
	private String getCountryCode() {
		String countryCode = this.getResources().getConfiguration().locale.getCountry();
		Log.d(TAG, " getCountryCode ===  " + countryCode);
		return countryCode;
	}

	/**
	 * Prefetches one-key registration data on a plain thread. OnkeyPreStart is true while the
	 * fetch runs and reset in finally even if it throws. A failure leaves oneKeyInfo null, and
	 * startOneKeyRegisterProgress then fetches again.
	 */
	private void getOnkeyPre() {
		new Thread() {
			public void run() {
				try {
					OnkeyPreStart = true;
					oneKeyInfo = ToolUtil.getOneKeyRegisterDataNew(getApplicationContext());
				} catch (Exception e) {
				} finally {
					OnkeyPreStart = false;
				}
			}
		}.start();
	}

	/**
	 * Runs one-key registration on a worker thread. It waits for the prefetch, sends the SMS body
	 * to the listed numbers and arms a 90 s timeout, then polls the server once a second until a
	 * final status, an error or the timeout. A final success is passed to MyHandler as
	 * MSG_REGISTERED, which logs in with the returned number.
	 */
	private void startOneKeyRegisterProgress() {
		Log.i("do", "begin====");
		AnalyticsTracker.getInstance().setParam(5, "SPECIAL_TOKEN", "YOUR_ANALYTICS_TOKEN");
		AnalyticsTracker.getInstance().trackEvent("lenovoid_login", "clk_login_onekey", null, 0);
		processDialog = new ProgressDialog(this);
		showDialog(processDialog, getIdentifier(mContext,"string", "login_string_sendrequest"));
		new Thread() {
			public void run() {
				try {
					Log.i("do", "thread============---------------------=====================----------------------------====================-----------------======");
					Log.d(TAG, " startOneKeyRegisterProgress: oneKeyInfo == " + oneKeyInfo);
					// Waits while the prefetch thread is still running; it sleeps 1 s per turn
					// only while no data has arrived yet.
					while( OnkeyPreStart ) {
						if( oneKeyInfo == null )
							sleep( 1000 );
					}
					if (oneKeyInfo == null){
						oneKeyInfo = ToolUtil.getOneKeyRegisterDataNew(getApplicationContext());
					}
					// The SMS is sent only when the server supplied a non-empty body and at least
					// one target number; otherwise the else branch reports the error message.
					if (!oneKeyInfo.getSendBody().equals("") && oneKeyInfo.getNumberSendList().size() > 0)
					{
						// The receiver is registered before sending so it catches the send-result
						// broadcast and can retry through the other SIM.
						registSMSReceiver();
						ToolUtil.sendMessage(PsLoginActivity.this, oneKeyInfo.getSendBody(), oneKeyInfo.getNumberSendList());
						// 90 * 1000 ms = 90 s. When it fires, the handler sets isTimeout and the
						// loop below exits on its next check.
						sendMessageDelayed(MSG_TIMEOUT, 90 * 1000);
						isTimeout = false;

						while (!isTimeout)
						{
							sleep(1 * 1000);
							// The query message comes from ToolUtil's own oneKeyInfo, not from
							// this activity's field.
							String data = ToolUtil.getOneKeyRegisterResultNew(getApplicationContext(), ToolUtil.oneKeyInfo.getQueryMessage());
							// A non-error result is colon-separated: for "u1:x:1:0", field 0 "u1"
							// is the username, field 2 "1" is the status, and field 3 "0" means no
							// password has been set yet.
							if (!(data.startsWith("USS-0"))) {
								int status = Integer.valueOf(data.split(":")[2]);
								switch (status) {
								// Statuses 0, 1 and 2 count as registered; the username, the
								// generated password and the password-set flag travel in the
								// message bundle.
								case 0:
								case 1:
								case 2:
									if (processDialog != null && processDialog.isShowing())
									{
										processDialog.dismiss();
									}
									Message msg = mHandler.obtainMessage();
									Bundle b = new Bundle();
									b.putCharSequence("username", data.split(":")[0]);
									b.putCharSequence("password", oneKeyInfo.getPassword());
									if (data.split(":")[3] != null && data.split(":")[3].equalsIgnoreCase("0")) {
										b.putCharSequence("isPasswordSet", "false");
										isPasswordSet = false;
									} else {
										b.putCharSequence("isPasswordSet", "true");
										isPasswordSet = true;
									}
									msg.setData(b);
									msg.what = MSG_REGISTERED;
									mHandler.sendMessage(msg);
									// Clears the cached data so the next one-key attempt fetches
									// fresh data.
									oneKeyInfo=null;
									break;
								// Any status other than 0, 1, 2 or -1 shows the one-key retry
								// dialog on the UI thread.
								default:
								case -2:
									Log.d(TAG, "register progress at server failed");
									runOnUiThread(new Runnable() {
										public void run() {
										    Log.i("do", "4==========---------------------=====================----------------------------====================-----------------========");
											if (processDialog != null) {
												processDialog.cancel();
												processDialog = null;
											}
											showDialog(DIALOG_LOGIN_ONEKEYRESENDS);
										}
									});
									break;
								case -1:
									Log.d(TAG, "retry 1s later");
									// This continue resumes the polling loop, skipping the timeout
									// removal and return below, so status -1 means "poll again in
									// 1 s".
									continue;
								}
								// Removing the pending timeout keeps MSG_TIMEOUT from showing its
								// error after a final result has been handled.
								mHandler.removeMessages(MSG_TIMEOUT);
								Log.d("PsLoginActivity", "getOneKeyRegisterResult=" + data);
								return;
							} else {
								Log.i("PsLoginActivity", "Uss Exception");
								// "USS-0-1" is treated as not ready yet and polling goes on; any
								// other USS-0 code shows the retry dialog, records failure events
								// and ends the thread.
								if (!"USS-0-1".equals(data)) {
									runOnUiThread(new Runnable() {
										@Override
										public void run() {

										    Log.i("do", "3===========---------------------=====================----------------------------====================-----------------=======");
											if (processDialog != null && processDialog.isShowing()) {
												processDialog.cancel();
												processDialog = null;
											}
											Log.i("do", "3.1===========---------------------=====================----------------------------====================-----------------=======");
											showDialog(DIALOG_LOGIN_ONEKEYRESENDS);
										}
									});
									AnalyticsTracker.getInstance().setParam(5, "SPECIAL_TOKEN", "YOUR_ANALYTICS_TOKEN");
									AnalyticsTracker.getInstance().trackEvent("lenovoid_login", "clk_login_onekey_r_f", null, -1);
									AnalyticsTracker.getInstance().setParam(5, "SPECIAL_TOKEN", "YOUR_ANALYTICS_TOKEN");
									AnalyticsTracker.getInstance().trackEvent("lenovoid_clk_login_onekey_r_f", "error_" + data, null, -1);
									return;
								}
							}
						}
						// Reached only after the timeout ends the loop; the handler has already
						// shown register_time_out, so only the dialog is closed here.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
							    Log.i("do", "6===========---------------------=====================----------------------------====================-----------------=======");
								if (processDialog != null) {
									processDialog.cancel();
									processDialog = null;
								}
							}
						});

					} else {
						// The prefetched data is dropped so a retry starts over. USS-0190 and
						// every other error code lead to the same retry dialog.
						String errorMsg = oneKeyInfo.getErrorMessage();
						oneKeyInfo = null;
						AnalyticsTracker.getInstance().setParam(5, "SPECIAL_TOKEN", "YOUR_ANALYTICS_TOKEN");
						AnalyticsTracker.getInstance().trackEvent("lenovoid_login", "clk_login_onekey_r_f", null, -1);
						AnalyticsTracker.getInstance().setParam(5, "SPECIAL_TOKEN", "YOUR_ANALYTICS_TOKEN");
						AnalyticsTracker.getInstance().trackEvent("lenovoid_clk_login_onekey_r_f", "error_" + errorMsg, null, -1);
						Log.d(TAG,	"One Key Login: get key value from server error!--" + errorMsg);
						if("USS-0190".equals(errorMsg)){
							runOnUiThread(new Runnable() {
								public void run() {
								    Log.i("do", "1==========---------------------=====================----------------------------====================-----------------=======");
									if (processDialog != null) {
										processDialog.cancel();
										processDialog = null;
									}
									showDialog(DIALOG_LOGIN_ONEKEYRESENDS);;
								}
							});
						}else{
							runOnUiThread(new Runnable() {
								public void run() {
								    Log.i("do", "2==========---------------------=====================----------------------------====================-----------------========");
									if (processDialog != null) {
										processDialog.cancel();
										processDialog = null;
									}
									showDialog(DIALOG_LOGIN_ONEKEYRESENDS);;
								}
							});

						}

						
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
				    Log.i("do", "8===========---------------------=====================----------------------------====================-----------------=======");
					// Runs on every exit, including returns and exceptions, so the progress dialog
					// is always cancelled on the UI thread.
					runOnUiThread(new Runnable() {
						public void run() {
							if (processDialog != null) {
								processDialog.cancel();
								processDialog = null;
							}
						}
					});
				}
			}
		}.start();
	}

	/**
	 * Listens for the broadcast action "SMS_SEND_ACTIOIN" as spelled here; the receiver only
	 * reacts to an intent with exactly that action.
	 */
	private void registSMSReceiver(){
		receiver = new SmsReceiver();
	    IntentFilter filter = new IntentFilter("SMS_SEND_ACTIOIN");
		registerReceiver(receiver, filter);
	}

	private void unRegistSMSReceiver(){
		// Guards against unregistering before any receiver was created.
		if(receiver != null){
			unregisterReceiver(receiver);
		}
	}

	/**
	 * Logs in with the current username and password on a worker thread. It does nothing once the
	 * activity is destroyed. onekey chooses the progress text and analytics labels and is passed
	 * on to loginUser. Error codes are mapped to messages on the UI thread; success goes back to
	 * the caller or to MyAccountActivity.
	 */
	private void startLoginProcess(final boolean onekey) {
		if(!mDeadFlag){	 
			if(!onekey){
				AnalyticsTracker.getInstance().setParam(5, "SPECIAL_TOKEN", "YOUR_ANALYTICS_TOKEN");
				AnalyticsTracker.getInstance().trackEvent("lenovoid_login", (isEmaiName(username) ? "clk_login_n_email" : "clk_login_n_phone"), username, 0);
			}
			processDialog = new ProgressDialog(this);
			if(onekey){
				showDialog(processDialog, getIdentifier(mContext,"string", "login_string_verifing"));
			}else{
				showDialog(processDialog, getIdentifier(mContext,"string", "lenovouser_login_progess"));
			}
			// The Toast is created here on the UI thread, and the worker only sets its text and
			// shows it.
			final Toast toast = Toast.makeText(this, "", Toast.LENGTH_LONG);
			final boolean type = onekey;
			new Thread(){					
				public void run(){
					final String data = PsUserServerToolkitL.loginUser(PsLoginActivity.this, username, password, true, type, rid);
					// A reply whose first three characters are "USS" is an error code; anything
					// else is success data.
					if(data.substring(0, 3).equalsIgnoreCase("USS")){
						if(onekey){
							AnalyticsTracker.getInstance().setParam(5, "SPECIAL_TOKEN", "YOUR_ANALYTICS_TOKEN");
							AnalyticsTracker.getInstance().trackEvent("lenovoid_login", "clk_login_onekey_r_f", username, -1);
							AnalyticsTracker.getInstance().setParam(5, "SPECIAL_TOKEN", "YOUR_ANALYTICS_TOKEN");
							AnalyticsTracker.getInstance().trackEvent("lenovoid_clk_login_onekey_r_f", "error_"+data, username, -1);
						}else{
							AnalyticsTracker.getInstance().setParam(5, "SPECIAL_TOKEN", "YOUR_ANALYTICS_TOKEN");
							AnalyticsTracker.getInstance().trackEvent("lenovoid_login", (isEmaiName(username) ? "clk_login_n_email_r_f" : "clk_login_n_phone_r_f"), username, -1);
							AnalyticsTracker.getInstance().setParam(5, "SPECIAL_TOKEN", "YOUR_ANALYTICS_TOKEN");
							AnalyticsTracker.getInstance().trackEvent("lenovoid_"+(isEmaiName(username) ? "clk_login_n_email_r_f" : "clk_login_n_phone_r_f"), "error_"+data, username, -1);
						}
						runOnUiThread( new Runnable() {		  								
							public void run() {
								// The error is shown only if the activity has not been destroyed
								// while the request was running.
								if(!mDeadFlag){
									if( data.equalsIgnoreCase( "USS-0100" )){
										showErrorMessage( PsLoginActivity.getIdentifier(mContext, "string", "lenovouser_login_error7"));
										LoginAccountEdit.requestFocus();
									} else if( data.equalsIgnoreCase( "USS-0101" )){
										// Password errors on a zh-CN device with a SIM show
										// login_password_error; other devices show
										// lenovouser_login_error2.
										String lang = PsDeviceInfo
												.getLanguage(PsLoginActivity.this);
										if (isSimReady(PsLoginActivity.this)
												&& lang.equalsIgnoreCase("zh-CN")) {
											showErrorMessage(PsLoginActivity
													.getIdentifier(mContext, "string",
															"login_password_error"));
										} else {
											showErrorMessage(PsLoginActivity
													.getIdentifier(mContext, "string",
															"lenovouser_login_error2"));
										}
										LoginPasswordEdit.requestFocus();
									} else if( data.equalsIgnoreCase( "USS-0103" )){
										showErrorMessage( PsLoginActivity.getIdentifier(mContext, "string", "lenovouser_login_error1"));
										LoginAccountEdit.requestFocus();
									} else if( data.equalsIgnoreCase( "USS-0151" )){
										showErrorMessage( PsLoginActivity.getIdentifier(mContext, "string", "lenovouser_login_error6"));
									} else if( data.equalsIgnoreCase( "USS-0111" )){
										showErrorMessage( PsLoginActivity.getIdentifier(mContext, "string", "lenovouser_login_error8"));
									} else if( data.equalsIgnoreCase( "USS-0105" )){
										showErrorMessage( PsLoginActivity.getIdentifier(mContext, "string", "lenovouser_login_error3"));
										// USS-0105 both shows an inline message and offers a
										// resend dialog, whose button calls
										// startLoginResendProcess.
										showDialog(DIALOG_LOGIN_RESEND);
									} else if(data.equalsIgnoreCase( "USS-0110")){
										Toast.makeText(PsLoginActivity.this, PsLoginActivity.this.getResources().getString(PsLoginActivity.getIdentifier(mContext, "string", "lenovouser_onekey_imeiinvalid")), Toast.LENGTH_SHORT).show();
									}else if(data.equalsIgnoreCase( "USS-0999")){
										// USS-0999 still finishes as a success and passes the code
										// to the callback, after a psauthen_text20 toast.
										mRequestNewAccount = false;
										Toast.makeText(PsLoginActivity.this, PsLoginActivity.this.getResources().getString(PsLoginActivity.getIdentifier(mContext, "string", "psauthen_text20")), Toast.LENGTH_SHORT).show();
										finishLogin(true, data);
									} else {
										showDialog(DIALOG_LOGIN_FAILURE);
									}
								}
							}
						});
					}else{
						AnalyticsTracker.getInstance().setParam(5, "SPECIAL_TOKEN", "YOUR_ANALYTICS_TOKEN");
						if(onekey){
							AnalyticsTracker.getInstance().trackEvent("lenovoid_login", "clk_login_onekey_r_s", username, 1);
						}else{
							AnalyticsTracker.getInstance().trackEvent("lenovoid_login", (isEmaiName(username) ? "clk_login_n_email_r_s" : "clk_login_n_phone_r_s"), username, 1);
						}
						// Accounts created by one-key without a password keep the generated
						// password under "onkey".
						if(!isPasswordSet) {
							PsPushUserData.setValue(PsLoginActivity.this,"LenovoUser", "onkey", password);
						}	
						Log.d(TAG, "rid =========== "+rid);
						if(rid != null){		//返回原调用页							
							String st = PsUserServerToolkitL.getStData(PsLoginActivity.this, rid);
							// The text after "USS-0" is the lookup key: "USS-0100" gives "100".
							// The activity still finishes with success and hands the code to the
							// callback.
							if(st.substring(0, 3).equalsIgnoreCase("USS")){	
								String mErrorString = PsErrorInfo.getErrorString(
										PsLoginActivity.this, st.substring(5));
								toast.setText(mErrorString);
								toast.show();
								finishLogin(true, st);
							}else{
								PsPushUserData.setValue(PsLoginActivity.this, "DataCache",
										"UserName", username);
								mRequestNewAccount = true;
								finishLogin(true, st);
							}
						}else{	//额外的登录入口，进入用户中心
							// Without a caller, the username is cached for the next screen and
							// MyAccountActivity is brought to front before this activity finishes.
							toast.setText(PsLoginActivity.getIdentifier(mContext,"string", "lenovouser_login_text7"));
							toast.show();
							PsPushUserData.setValue(PsLoginActivity.this, "DataCache",
									"UserName", username);
              				Intent intent = new Intent(PsLoginActivity.this, MyAccountActivity.class);
              				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
							startActivity(intent);    			        				
        					finish();
						}
					}
					if( !mDeadFlag && processDialog != null ){
						processDialog.dismiss();
					}
				}
			}.start();
		}
	}

	/**
	 * Registers the entered account on a worker thread using the captcha id and code, plus
	 * CountryCode. A 0 result caches the username and, 1 s later through MSG_LOGIN, logs in with
	 * the same credentials. Non-zero results map to field errors or the retry dialog, and a new
	 * captcha is fetched because the old one has been spent.
	 */
	private void startRegisterProgress() {
		AnalyticsTracker.getInstance().setParam(5, "SPECIAL_TOKEN", "YOUR_ANALYTICS_TOKEN");
		AnalyticsTracker.getInstance().trackEvent("lenovoid_signup", "clk_signup", username, 0);
		processDialog = new ProgressDialog(this);
		showDialog(processDialog, getIdentifier(mContext,"string", "lenovouser_register_progess"));

		new Thread() {
			public void run() {
				final int ret = PsUserServerToolkitL.registerAccountNew(
						PsLoginActivity.this, username, password, VerifyId,
						VerifyCode, CountryCode);
				// Nothing is shown once the activity is destroyed, and a finished registration
				// then does not lead to auto-login.
				if (!mDeadFlag) {
					if (processDialog != null && processDialog.isShowing()) {
						processDialog.dismiss();
					}
					if (ret == 0) {
						AnalyticsTracker.getInstance().setParam(5, "SPECIAL_TOKEN", "YOUR_ANALYTICS_TOKEN");
						AnalyticsTracker.getInstance().trackEvent("lenovoid_signup", "clk_signup_r_s", username, 1);
						runOnUiThread(new Runnable() {
							public void run() {
								Toast.makeText(
										PsLoginActivity.this,
										getIdentifier(mContext, "string", "registersuccess_string_success"),
										Toast.LENGTH_SHORT).show();
							}
						});	
						PsPushUserData.setValue( PsLoginActivity.this, "DataCache",
								"UserName", username);
						// The 1 s delay lets the success toast appear before MSG_LOGIN calls
						// startLoginProcess(false) with the fields set in onClick.
						mHandler.sendEmptyMessageDelayed(MSG_LOGIN, 1000);
					} else {
						AnalyticsTracker.getInstance().setParam(5, "SPECIAL_TOKEN", "YOUR_ANALYTICS_TOKEN");
						AnalyticsTracker.getInstance().trackEvent("lenovoid_signup", "clk_signup_r_f", username, -1);
						AnalyticsTracker.getInstance().setParam(5, "SPECIAL_TOKEN", "YOUR_ANALYTICS_TOKEN");
						// The code is tracked with a "USS-0" prefix: ret 104 is recorded as
						// "error_USS-0104".
						AnalyticsTracker.getInstance().trackEvent("lenovoid_clk_signup_r_f", "error_USS-0" + ret, username, -1);
						runOnUiThread(new Runnable() {

							public void run() {
								// Codes 100 and 104 point at the account field, 170 clears both
								// password fields, and 140 points at the verification code; any
								// other value opens the register failure dialog.
								if (ret == 100) {
									showErrorMessage(getIdentifier(mContext, "string", "lenovouser_register_error1"));
									RegisterAccountEdit.requestFocus();
								} else if (ret == 104) {
									showErrorMessage(getIdentifier(mContext,"string", "lenovouser_register_error2"));
									RegisterAccountEdit.requestFocus();
								} else if (ret == 170) {
									showErrorMessage(getIdentifier(mContext, "string", "lenovouser_register_error3"));
									RegisterPasswordEdit.requestFocus();
									RegisterPasswordEdit.setText("");
									RegisterPasswordAgainEdit.setText("");
								} else if (ret == 140) {
									showErrorMessage(getIdentifier(mContext, "string", "lenovouser_register_error5"));
									RegisterVerifyCodeEdit.requestFocus();
								} else {
									showDialog(DIALOG_REGISTER_FAILURE);
								}
								refreshVerifyImage();
								// For every code except -1 the typed verification code is cleared
								// and onResume runs again; a -1 result keeps the typed code.
								if (ret != -1) {
									RegisterVerifyCodeEdit.setText("");
									onResume();
								}
							}
						});
					}								
				}
			}
		}.start();
	}

	/**
	 * Asks the server to resend verification for the current credentials on a worker thread. A
	 * result of 0 shows the resend-success dialog and anything else the resend-failure dialog,
	 * whose retry calls this again.
	 */
	private void startLoginResendProcess(final String str){
		processDialog = new ProgressDialog(this);
		showDialog(this, processDialog, str);

		new Thread() {					
			public void run(){
				final int data = PsUserServerToolkitL.getVerifyInfo(PsLoginActivity.this, username, password);
				if( !mDeadFlag && processDialog != null && processDialog.isShowing()){
					processDialog.dismiss();
				}
				if(data != 0){
					runOnUiThread( new Runnable() {		  								
						public void run() {
							if( !mDeadFlag ){
								showDialog(DIALOG_LOGIN_RESENDF);
							}
						}
					});
				}else{
					runOnUiThread( new Runnable() {		  								
						public void run() {
							if( !mDeadFlag ){
								showDialog(DIALOG_LOGIN_RESENDS);
							}
						}
					});					
				}
			}
		}.start();
	}

	/**
	 * Registration counterpart of startLoginResendProcess: the progress text depends on whether
	 * the username contains '@', and 0 means the resend succeeded.
	 */
	private void startRegisterResendProgress(){
		processDialog = new ProgressDialog(this);
		if (username.contains("@")){
			showDialog(processDialog, getIdentifier(mContext,"string", "lenovouser_register_sendprogess"));
		}else{
			showDialog(processDialog, getIdentifier(mContext,"string", "lenovouser_register_sendprogess1"));
		}

		new Thread() {					
			public void run(){
				final int ret = PsUserServerToolkitL.getVerifyInfo(PsLoginActivity.this,  username, password);
				if( !mDeadFlag ){
					if(processDialog != null && processDialog.isShowing()){
						processDialog.dismiss();
					}
					if(ret == 0){
						runOnUiThread( new Runnable() {		  								
							public void run() {
								showDialog(DIALOG_REGISTER_RESENDS);
							}
						});					
					}else{
						runOnUiThread( new Runnable() {		  								
							public void run() {
								showDialog(DIALOG_REGISTER_RESENDF);									
							}
						});
					}
				}	
			}
		}.start();
	}

	/**
	 * Creates a new captcha id and fetches its image on a worker thread. The image is applied on
	 * the UI thread. Because the shared VerifyId is replaced before the fetch, the next
	 * registration sends the id of the most recent image.
	 */
	private void refreshVerifyImage(){
		new Thread() {					
			public void run(){
				// A UUID without hyphens has 32 hex characters, and the first 20 become the id.
				VerifyId = UUID.randomUUID().toString().replaceAll("-", "").substring(0, 20);
				final Drawable pic = PsCaptServerToolkit.captGetImage( PsLoginActivity.this, VerifyId);
				runOnUiThread( new Runnable() {
					public void run() {
						// A successful image clears the error only when it is the captcha-load
						// error, leaving other errors visible.
						if( pic != null ){
							VerifyImage.setImageDrawable( pic );
							VerifyImage.invalidate();
							String text = mError.getText().toString();
							if( text.equals(PsLoginActivity.this.getResources().getString( getIdentifier(mContext, "string", "lenovouser_register_error6") )) ){
								hideErrorMessage();
							}
						} else if( isRegistPage ){
							showErrorMessage( getIdentifier(mContext, "string", "lenovouser_register_error6"));
						}
						// Always turned off, whether the image loaded or not, ending the spinner
						// started by the change-captcha click.
						setProgressBarIndeterminateVisibility( false );
					}
				});
			}
		}.start();	
	}

	/**
	 * Serves the fixed list of two pages. The page View itself is the key returned by
	 * instantiateItem, which is why isViewFromObject compares with equals. Both the ViewGroup and
	 * the older View overloads are overridden.
	 */
	class MyAdapter extends PagerAdapter{

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {		
			return arg0.equals(arg1);
		}

		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {
		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		/**
		 * Detaches the page when the pager drops it; instantiateItem attaches the same stored View
		 * again later, so page state survives.
		 */
		@Override
		public void destroyItem(ViewGroup arg0, int arg1, Object arg2) {
			((ViewPager)arg0).removeView(list.get(arg1));
		}

		@Override
		public void destroyItem(View container, int position, Object object) {

		}

		@Override
		public Object instantiateItem(ViewGroup arg0, int arg1) {
			((ViewPager)arg0).addView(list.get(arg1));
			return list.get(arg1);
		}

		@Override
		public void finishUpdate(View container) {

		}

		@Override
		public void setPrimaryItem(View container, int position, Object object) {

		}

		@Override
		public void startUpdate(View container) {

		}

		@Override
		public Object instantiateItem(View view, int position) {
			((ViewPager)view).addView(list.get(position));
			return list.get(position);
		}

	};

	/**
	 * Created on the main thread in onCreate with the no-argument constructor, so its messages run
	 * on the UI thread. Worker threads use it to reach the UI.
	 */
	class MyHandler extends Handler {
		public MyHandler() {
		}

		public MyHandler(Looper looper) {
			super(looper);
		}

		public void handleMessage(Message msg) {
			switch (msg.what){
			case MSG_LOGIN:
				startLoginProcess(false);
				break;
			// Marks timeout for the polling thread, records the timeout event and shows
			// register_time_out inline.
			case MSG_TIMEOUT:
				isTimeout = true;
				AnalyticsTracker.getInstance().setParam(5, "SPECIAL_TOKEN", "YOUR_ANALYTICS_TOKEN");
				AnalyticsTracker.getInstance().trackEvent("lenovoid_login", "clk_login_onekey_query_sms_timeout",null,0);
				showErrorMessage(PsLoginActivity.this.getResources().getString(getIdentifier(mContext, "string", "register_time_out")));
				break;
			// Copies the registered number and generated password into the shared fields, saves
			// the number in system settings under LENOVO_PHONE_NUMBER_TAG, then logs in with
			// onekey set to true.
			case MSG_REGISTERED:
				Bundle b = msg.getData();
				username = b.getString("username");
				password = b.getString("password");
				String isPasswordSet = b.getString("isPasswordSet");
				Log.d(TAG, "username "+username + " isPasswordSet "+isPasswordSet);
				android.provider.Settings.System.putString( getContentResolver(), LENOVO_PHONE_NUMBER_TAG, username);
				startLoginProcess( true );
				break;
			// Scrolls so the relevant field sits just under the title and error area. The amount
			// is screen y minus topHeight minus the error height minus a margin: a field at y 600
			// with topHeight 75 and no error scrolls by 600 - 75 - 0 - 10 = 515.
			case MSG_WAIT_FOR_SOFT_KEYBOARD:
				if( topHeight <= 0 ){
					topHeight = getTopHeight();
				}
				// Stays {-1, -1} only if getLocationOnScreen is not reached; each scrolling branch
				// fills it first.
				int loc[] = {-1, -1};
				if( isRegistPage ){
					if( RegisterVerifyCodeEdit.isFocused() ){

						RegisterVerifyCodeEdit.getLocationOnScreen(loc);
						registScrollView.scrollBy(0, loc[1]-topHeight-ErrorLinearLayout.getHeight()-10);	

					}else if( RegisterPasswordAgainEdit.isFocused() ){

					}else {
						// Any focus other than the verification code or the confirm field scrolls
						// to the account field with a 45 px margin; when the confirm field has
						// focus there is no scroll.
						RegisterAccountEdit.getLocationOnScreen(loc);
						registScrollView.scrollBy(0, loc[1]-topHeight-ErrorLinearLayout.getHeight()-45);

					}
				}else {
					LoginAccountEdit.getLocationOnScreen(loc);
					loginScrollView.scrollBy(0, loc[1]-topHeight-ErrorLinearLayout.getHeight()-10);	

				}
				break;		
			// Old stored data is used only when IsLogon reads "1"; then its username and password
			// start a normal login.
			case MSG_GET_OLD_LOGIN_DATA:
				String isLogon = getValue("LenovoUser", "IsLogon");
				if (isLogon != null	&& Integer.valueOf(isLogon).intValue() == 1) {
					username = getValue("LenovoUser", "UserName");
					password = getValue("LenovoUser", "Password");
					startLoginProcess(false);
				}
				break;
			case MSG_INIT_WEBVIEW:
				initWebView();
				webView.loadUrl(getProtocolUrl());
				break;
			}	
		}	
	}

	/**
	 * Parses a&b style callback text into a map. Keys are trimmed and only the part after the
	 * first '=' is kept: "a=1&b=x=y&c" gives {a=1, b=x}. Entries without '=' are dropped, and a
	 * repeated key keeps its last value.
	 */
	private HashMap<String, String> parseCallBackData(String data){
		HashMap<String, String> hasMap = new HashMap<String, String>();
		String[] arr = data.split("&");
		if(arr != null && arr.length > 0){
			int length = arr.length;
			for(int i=0; i<length; i++){
				String[] subArray = arr[i].split("=");
				if(subArray != null && subArray.length > 1){
					Log.d(TAG, "map: "+subArray[0]);
					hasMap.put(subArray[0].trim(), subArray[1]);
				}
			}
		}
		return hasMap;
	}

	/**
	 * Copies the callback fields named in ThirdPartyLoginConstants into extras, plus rid, so
	 * AccountBindingActivity can bind the third-party identity. Absent keys become null extras.
	 */
	private void startBindingActivity(HashMap map){
		Log.d(TAG, "HHH ========== startBindingActivity");
		Intent intent = new Intent(this, AccountBindingActivity.class);
		intent.putExtra("appkey", (String)map.get(ThirdPartyLoginConstants.APPKEY));
		intent.putExtra("accesstoken", (String)map.get(ThirdPartyLoginConstants.ACCESSTOKEN));
		intent.putExtra("refreshtoken", (String)map.get(ThirdPartyLoginConstants.REFRESHTOKEN));
		intent.putExtra("oauthversion", (String)map.get(ThirdPartyLoginConstants.OAUTHVERSION));
		intent.putExtra("screenname", (String)map.get(ThirdPartyLoginConstants.SCREENNAME));
		intent.putExtra("tid", (String)map.get(ThirdPartyLoginConstants.TID));		
		intent.putExtra("email", (String)map.get(ThirdPartyLoginConstants.EMAIL));
		intent.putExtra("name", (String)map.get(ThirdPartyLoginConstants.NAME));
		intent.putExtra("existed", (String)map.get(ThirdPartyLoginConstants.EXISTED));
		intent.putExtra("thirddesc", (String)map.get(ThirdPartyLoginConstants.THIRDDESC));
		intent.putExtra("profileimageurl", (String)map.get(ThirdPartyLoginConstants.PROFILEIMAGEURL));
		intent.putExtra("otherInfo", (String)map.get(ThirdPartyLoginConstants.OTHERINFO));
		intent.putExtra("reveal_ScreenName", (String)map.get(ThirdPartyLoginConstants.REVEAL_SCREENNAME));
		intent.putExtra("rid", rid);
		startActivity(intent);
	}

	/**
	 * Handles the browser's return through the custom scheme and any new launch of this single
	 * activity. Scheme data is decoded and checked for errors or a matching ctx. Other intents
	 * update rid, source and credentials the way onCreate does. A fromFindPassword extra then
	 * clears the password field and any error.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		Log.d(TAG, "HHH onNewIntent ========== ");
		if (! AnalyticsTracker.getInstance().isTrackerInitialized()) {
			AnalyticsTracker.getInstance().initialize(this);
		}
		AnalyticsTracker.getInstance().setUserId(PsAuthenServiceL.getUserId(this));
		String data = intent.getDataString();
		Log.d(TAG, "HHH data ========== "+(data != null));
		String str = getSchame(this);
		// Only data starting with this app's scheme is treated as an OAuth callback; everything
		// else is handled as a normal launch below.
		if(data != null && data.startsWith(str)){
			int index = data.indexOf(str);
			data = URLDecoder.decode(data.substring(index+str.length()+3));
			HashMap<String, String> map = parseCallBackData(data);
			String errors = map.get(ThirdPartyLoginConstants.ERRORS);
			Log.d(TAG, "HHH errors ==========+++++++++++ "+errors);
			// An errors parameter is always a failure: two events are tracked, and only texts
			// containing "191" or "193" get a toast.
			if(errors != null){
				AnalyticsTracker.getInstance().setParam(5, "SPECIAL_TOKEN", "YOUR_ANALYTICS_TOKEN");
				AnalyticsTracker.getInstance().trackEvent("lenovoid_login", ("qqsns".equals(thirdLoginType) ? "clk_login_qq_r_f" : "clk_login_sina_r_f"), username, 0);
				AnalyticsTracker.getInstance().setParam(5, "SPECIAL_TOKEN", "YOUR_ANALYTICS_TOKEN");
				AnalyticsTracker.getInstance().trackEvent("lenovoid_"+("qqsns".equals(thirdLoginType) ? "clk_login_qq_r_f" : "clk_login_sina_r_f"), "error_"+errors, username, 0);
				if(errors.contains("191")){
					Toast.makeText(this, getIdentifier(mContext,"string", "account_link_third_accout_timeout"), Toast.LENGTH_LONG).show();
				}else if(errors.contains("193")){
					Toast.makeText(this, getIdentifier(mContext,"string", "account_binding_error"), Toast.LENGTH_LONG).show();
				}
			}else if(thirdCtx != null && thirdCtx.equals(map.get(ThirdPartyLoginConstants.CTX))){
				String isbinding = map.get(ThirdPartyLoginConstants.ISBD);
				if("0".equals(isbinding)){
					startBindingActivity(map);
				}else if("1".equals(isbinding)){
					startThirdLoginProcess(map);
				}else{
					Log.w(TAG, "get bing status is wrong : "+isbinding);
				}
			}	
		}else{
			// The sign-in page that the reset password's result screen opens again keeps its caller.
			if(intent.hasExtra("rid")){
				rid = intent.getStringExtra("rid");
			}
			String source = intent.getStringExtra("source");
			if(source != null){
				ToolUtil.setSource(source);
			}
			// Same rule as onCreate: login starts only if both a non-blank username and a
			// non-empty password are supplied.
			String ua = intent.getStringExtra("username");
			String pd = intent.getStringExtra("password");
			if( ua!= null && ua.trim().length() > 0){
				username = ua;
				if( pd != null && pd.length() > 0){
					password = pd;
					startLoginProcess(false); //不用用户手工输入直接进入登录流程
				}
			}
		}
		boolean hidenError = intent.getBooleanExtra("fromFindPassword", false);
		if(hidenError){
			LoginPasswordEdit.setText("");
			hideErrorMessage();
		}
		super.onNewIntent(intent);
	}

	/**
	 * Resumes UI state and finishes at once if an account already exists on the device. It then
	 * fills the account field and applies the timeout toast and page-selection extras of the
	 * original intent.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		mDeadFlag = false;
		Log.d(TAG, "HHH onResume ========== ");
		// Shows again the progress dialog that onPause hid, so a request still running keeps its
		// indicator.
		if( isProcessDialogPause && processDialog != null){		
			processDialog.show();
			isProcessDialogPause = false;
		}
		if( isRegistPage ){
			refreshVerifyImage();
		}

		AnalyticsTracker.getInstance().setParam(5, "SPECIAL_TOKEN", "YOUR_ANALYTICS_TOKEN");
		AnalyticsTracker.getInstance().trackResume(this);
		// A non-null account name means the user is already signed in. The stored st for this rid
		// is passed to finishLogin unless a third-party login is still fetching its own.
		String accountName = PsAuthenServiceL.getUserName(mContext);
		if(accountName != null){
			Log.d(TAG, "HHHHHHHHHHHHHHHHHHHH   rid == "+rid);
			username = accountName;
			mRequestNewAccount = true;
			// The key is rid followed by "st", so rid "abc" reads "abcst"; a null rid becomes the
			// key "nullst" through string concatenation.
			String st = PsPushUserData.getValue(PsLoginActivity.this, "LenovoUser", rid+"st");
			if( ! isThirdLogining ){
				finishLogin(true, st);
			}
			// Without a caller, MyAccountActivity is opened with isFinish set, besides this
			// activity finishing.
			if(rid==null){
				Intent i = new Intent(this, MyAccountActivity.class);
				i.putExtra("isFinish", true);
				startActivity(i);
			}
		}
		if(username != null && username.trim().length() > 0){
			LoginAccountEdit.setText(username);
			LoginAccountEdit.setSelection(username.length());
		}else{
			// Falls back to the last cached username, and the cursor is placed after whatever text
			// was set.
			username = PsPushUserData.getValue(this, "DataCache", "UserName");
			LoginAccountEdit.setText(username);
			LoginAccountEdit.setSelection(LoginAccountEdit.getText().length());
		}
		Intent intent = getIntent();
		boolean isAutoLoginTimeout = intent.getBooleanExtra("autonLoginTimeout", false);
		if(isAutoLoginTimeout){
			Toast.makeText(this, PsLoginActivity.getIdentifier(mContext,"string", "register_time_out"), Toast.LENGTH_SHORT).show();
		}
		// The extra defaults to true; false opens the register page without animation on each
		// resume.
		boolean isLoginPage = intent.getBooleanExtra("isLoginPage", true);
		if(!isLoginPage){
			viewPager.setCurrentItem(RegisterPageIndex, false);
		}
		
	}

	/**
	 * Saves the typed account into username so onResume restores it, and hides a visible progress
	 * dialog while marking it for re-showing.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		Log.d(TAG, "HHH onPause ========== ");
		AnalyticsTracker.getInstance().setParam(5, "SPECIAL_TOKEN", "YOUR_ANALYTICS_TOKEN");
		AnalyticsTracker.getInstance().trackPause(this);
		username = LoginAccountEdit.getText().toString();
		if( processDialog != null && processDialog.isShowing() ){
			isProcessDialogPause = true;
			processDialog.dismiss();
		}
	}

	/**
	 * Builds the service-terms URL from the "uss" server address, or returns "" when none is
	 * configured. One known base address is swapped for a different host. The file is zh.html for
	 * languages starting with "zh" and en.html otherwise, and lang and version are added as query
	 * parameters. A language shorter than two characters gets no file part.
	 */
	private String getProtocolUrl(){	
		mProtocolUrl = PsServerInfo.queryServerUrl(this , "uss" );
		if( mProtocolUrl == null ){ 
			Log.e(TAG, " queryServerUrl is null" );
			return "";
		}
		if( mProtocolUrl.equals( "https://uss.vendor.example/" ))
			mProtocolUrl = "https://passport.vendor.example/wauthen/serviceterms/";
		else
			mProtocolUrl += "wauthen/serviceterms/";
		
		String lang = PsDeviceInfo.getLanguage(getApplicationContext());
		if( lang != null && lang.length() > 1 ) {
			String pre_lang = lang.substring(0,2);
			if( ! pre_lang.equals("zh") ) {
				pre_lang = "en";
			}
			// For language "fr-FR" the suffix is "en.html?lang=fr-FR&version=" followed by
			// getVersionName().
			mProtocolUrl += ( pre_lang + ".html" + "?lang=" + lang + "&version=" + getVersionName()) ;

		}
		Log.d(TAG, "url ======================= "+mProtocolUrl );
		return mProtocolUrl;
	}

	/**
	 * Raises mDeadFlag first so worker threads still running stop touching the UI, then frees the
	 * WebView. When SSO login is possible and an account exists, all stored LenovoUser values and
	 * st values are removed.
	 */
	@Override
	protected void onDestroy() {
		Log.d(TAG, "HHH onDestroy ========== ");
		mDeadFlag = true;
		if( webView != null ) {
			webView.destroy();
			webView = null;
		}
		if(PsCheckEnvUtil.canSsoLogin(this) && UserAuthen.getAccount(this) != null)
		{
		   PsPushUserData.delAllValue(this, "LenovoUser");
		   PsPushUserData.delAllStValue(this);
 		}
		super.onDestroy();
	}

	/**
	 * Leaving with Back reports (false, "cancel") to the callback once and clears it.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		if( callback != null ){
			callback.onFinished(false, "cancel");
			callback = null;
		}
	}

	/**
	 * Builds the managed dialogs. Activity keeps each created dialog per id and shows it again on
	 * later calls, so text chosen from username here stays as first built. A destroyed activity
	 * falls back to the superclass result.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		if(mDeadFlag){
			dialog = super.onCreateDialog(id);
		}else if (id == DIALOG_LOGIN_FAILURE) {
			String msg = getString(getIdentifier(mContext,"string", "lenovouser_login_networkfailure"));
			dialog = new AlertDialogBuilder(this)
					.setTitle(getIdentifier(mContext, "string", "lenovouser_login_failure"))
					.setMessage(msg)
					.setPositiveButton(getIdentifier(mContext,"string", "lenovouser_btn_retry"), new OnClickListener() {
						public void onClick(View v) {
							// Retry repeats login with the current username and password fields.
							startLoginProcess(false);
						}
					})
					.setNegativeButton(getIdentifier(mContext,"string", "lenovouser_btn_cancel"), null)
					.create();
		}else if (id == DIALOG_REGISTER_FAILURE) {
			String msg = getString(getIdentifier(mContext,"string", "lenovouser_register_failure"));
			dialog = new AlertDialogBuilder(this)
					.setTitle(getIdentifier(mContext, "string", "lenovouser_register_failuret"))
					.setMessage(msg)
					.setPositiveButton(getIdentifier(mContext,"string", "lenovouser_btn_retry"), new OnClickListener() {
						public void onClick(View v) {
							startRegisterProgress();
						}
					})
					.setNegativeButton(getIdentifier(mContext,"string", "lenovouser_btn_cancel"), null)
					.create();
		}else if (id == DIALOG_LOGIN_RESEND) {
			// E-mail accounts and phone accounts get different resend wording and progress text.
			if (username.contains("@")){
				dialog = new AlertDialogBuilder(this)
						.setTitle(getIdentifier(mContext, "string", "lenovouser_login_failure"))
						.setMessage(getIdentifier(mContext, "string", "lenovouser_login_resendfailure"))
						.setPositiveButton(getIdentifier(mContext,"string", "lenovouser_btn_ok"), new OnClickListener() {									
							
							@Override
							public void onClick(View arg0) {
								final String str = PsLoginActivity.this.getResources().getString(getIdentifier(mContext,"string", "lenovouser_login_rprogess"));
								startLoginResendProcess(str);		
							}
						})
						.setNegativeButton(getIdentifier(mContext,"string", "lenovouser_btn_cancel"), null).create();
			}else{
				dialog = new AlertDialogBuilder(this)
						.setTitle(getIdentifier(mContext, "string", "lenovouser_login_failure"))
						.setMessage(getIdentifier(mContext, "string", "lenovouser_login_resendfailure1"))
						.setPositiveButton(getIdentifier(mContext,"string", "lenovouser_btn_ok"), new OnClickListener() {									
							
							@Override
							public void onClick(View arg0) {
								final String str = PsLoginActivity.this.getResources().getString(getIdentifier(mContext,"string", "lenovouser_login_rprogess1"));
								startLoginResendProcess(str);		
							}
						})
						.setNegativeButton(getIdentifier(mContext,"string", "lenovouser_btn_cancel"), null).create();
			}	
		}else if (id == DIALOG_LOGIN_RESENDS) {
			if (username.contains("@")){
				dialog = new AlertDialogBuilder(this)
						.setTitle(getIdentifier(mContext, "string", "lenovouser_login_resendst"))
						.setMessage(getIdentifier(mContext, "string", "lenovouser_login_resends"))
						.setPositiveButton(getIdentifier(mContext,"string", "lenovouser_btn_ok"), null).create();
			}else{
				dialog = new AlertDialogBuilder(this)
						.setTitle(getIdentifier(mContext, "string", "lenovouser_login_resendst1"))
						.setMessage(getIdentifier(mContext, "string", "lenovouser_login_resends1"))
						.setPositiveButton(getIdentifier(mContext,"string", "lenovouser_btn_ok"), null)
						.create();
			}

		}else if (id == DIALOG_LOGIN_RESENDF) {
			if (username.contains("@")){
				dialog = new AlertDialogBuilder(this)
						.setTitle(getIdentifier(mContext, "string", "lenovouser_login_resendft"))
						.setMessage(getIdentifier(mContext, "string", "lenovouser_login_resendf"))
						.setPositiveButton(getIdentifier(mContext,"string", "lenovouser_btn_retry"), new OnClickListener() {									
							@Override
							public void onClick(View arg0) {
								final String str = PsLoginActivity.this.getResources().getString(getIdentifier(mContext,"string", "lenovouser_login_rprogess"));
								startLoginResendProcess(str);
							}
						})
						.setNegativeButton(getIdentifier(mContext,"string", "lenovouser_btn_cancel"), null).create();
			}else{
				dialog = new AlertDialogBuilder(this)
						.setTitle(getIdentifier(mContext, "string", "lenovouser_login_resendft1"))
						.setMessage(getIdentifier(mContext, "string", "lenovouser_login_resendf1"))
						.setPositiveButton(getIdentifier(mContext,"string", "lenovouser_btn_retry"), new OnClickListener() {									
							@Override
							public void onClick(View arg0) {
								final String str = PsLoginActivity.this.getResources().getString(getIdentifier(mContext,"string", "lenovouser_login_rprogess1"));
								startLoginResendProcess(str);
							}
						})
						.setNegativeButton(getIdentifier(mContext,"string", "lenovouser_btn_cancel"), null).create();
			}

		}else if (id == DIALOG_REGISTER_RESENDS) {
			if (username.contains("@")){
				dialog = new AlertDialogBuilder(this)
						.setTitle(getIdentifier(mContext, "string", "lenovouser_register_sendsuccesst"))
						.setMessage(getIdentifier(mContext, "string", "lenovouser_register_sendsuccess"))
						.setPositiveButton(getIdentifier(mContext,"string", "lenovouser_btn_ok"), null).create();
			}else{
				dialog = new AlertDialogBuilder(this)
						.setTitle(getIdentifier(mContext, "string", "lenovouser_register_sendsuccesst1"))
						.setMessage(getIdentifier(mContext, "string", "lenovouser_register_sendsuccess1"))
						.setPositiveButton(getIdentifier(mContext,"string", "lenovouser_btn_ok"), null).create();
			}
		}else if (id == DIALOG_REGISTER_RESENDF) {
			if (username.contains("@")){
				String msg = getString(getIdentifier(mContext,"string", "lenovouser_register_sendfailure"));
				dialog = new AlertDialogBuilder(this)
						.setTitle(getIdentifier(mContext, "string", "lenovouser_register_sendfailuret"))
						.setMessage(msg)
						.setPositiveButton(getIdentifier(mContext,"string", "lenovouser_btn_retry"), new OnClickListener() {									
							@Override
							public void onClick(View arg0) {
								startRegisterResendProgress();
							}
						})
						.setNegativeButton(getIdentifier(mContext,"string", "lenovouser_btn_cancel"), null).create();
			}else{
				String msg = getString(getIdentifier(mContext,"string", "lenovouser_register_sendfailure1"));
				dialog = new AlertDialogBuilder(this)
						.setTitle(getIdentifier(mContext, "string", "lenovouser_register_sendfailuret1"))
						.setMessage(msg)
						.setPositiveButton(getIdentifier(mContext,"string", "lenovouser_btn_retry"), new OnClickListener() {									
							@Override
							public void onClick(View arg0) {
								startRegisterResendProgress();
							}
						})
						.setNegativeButton(getIdentifier(mContext,"string", "lenovouser_btn_cancel"), null).create();
			}					
		}else if (id == DIALOG_REGISTER_REGISTERLEGAL) {
            // The terms WebView is built and loaded only if none exists; the same view is shared
            // with showProtocolDialog.
            if( webView == null ) {
            	initWebView();
            	webView.loadUrl(getProtocolUrl());
            }
			dialog = new AlertDialogBuilder(this)
			.setTitle(getIdentifier(mContext, "string", "lenovouser_userinfo_registerlegalt"))
			.setView(webView)
			.setPositiveButton(getIdentifier(mContext,"string", "lenovouser_btn_ok"), new OnClickListener() {							
				@Override
				public void onClick(View v) {
					// OK returns the terms page to the top, so the next show starts from the
					// beginning.
					webView.scrollTo(0, 0);
				}
			})
			.create();
		}else if (id==DIALOG_LOGIN_ONEKEYRESENDS){
			String msg = getString(getIdentifier(mContext,"string", "lenovouser_register_sendfailure1"));
			dialog = new AlertDialogBuilder(this)
			.setTitle(getIdentifier(mContext, "string", "lenovouser_onekey_error_titlt"))
			.setMessage(msg)
			.setPositiveButton(getIdentifier(mContext,"string", "lenovouser_btn_retry"), new OnClickListener() {							
				@Override
				public void onClick(View v) {
					Log.i("do", "===================---------------------=====================----------------------------====================-----------------===================-");
					// Retry runs the whole one-key flow again from the wait-for-prefetch step.
					startOneKeyRegisterProgress();
				}
			}).setNegativeButton(getIdentifier(mContext,"string", "lenovouser_btn_cancel"), null).create();

		} else {
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	/**
	 * Reads one stored setting from the other package's provider: the selection matches sid and
	 * confname, for example (sid="LenovoUser") AND (confname="IsLogon"). The value is column 3 of
	 * the first row. It returns null when the query throws, the cursor is null or no row matches.
	 */
	private String getValue(String sid, String name){
		String str = null;
		String where = "(" + FIELDNAME1 + "=\"" + sid + "\") AND "
				+ "(" + FIELDNAME2 + "=\"" + name + "\")";
		ContentResolver resolver = this.getContentResolver();
		Cursor cursor;
		try {
			cursor = resolver.query(EX_USERDATA_URI, null, where, null, null);
			if(cursor == null)
				return str;
		} catch (Exception e) {
			e.printStackTrace();
			return str;
		}

		if (cursor.getCount() == 0) {
			cursor.close();
			return str;
		} else {
			cursor.moveToFirst();
			str = cursor.getString(3);
			cursor.close();
			return str;
		}
	}

	/**
	 * Returns true when the package manager knows EX_PACKAGE_NAME; NameNotFoundException means it
	 * is not installed.
	 */
	static boolean isInstalled(Context context) {
		try {
			PackageInfo pkginfo = context.getPackageManager().getPackageInfo(EX_PACKAGE_NAME, PackageManager.GET_ACTIVITIES);
			return (pkginfo != null && pkginfo.packageName != null) ? true : false;
		} catch (PackageManager.NameNotFoundException e) {

		}
		return false;
	}
	/**
	 * Same check for the older package name EX_PACKAGE_NAME_OLD.
	 */
	static boolean isInstalledOld(Context context) {
		try {
			PackageInfo pkginfo = context.getPackageManager().getPackageInfo(EX_PACKAGE_NAME_OLD, PackageManager.GET_ACTIVITIES);
			return (pkginfo != null && pkginfo.packageName != null) ? true : false;
		} catch (PackageManager.NameNotFoundException e) {

		}
		return false;
	}

	/**
	 * Measures the content view's top edge in the window, which is the height above the pages, and
	 * caches it in topHeight.
	 */
	private int getTopHeight(){
		topHeight = getWindow().findViewById(Window.ID_ANDROID_CONTENT).getTop(); 
		return topHeight;
	}

	/**
	 * Ends the activity with a login outcome. It closes any progress dialog, passes (ret, data) to
	 * the callback and clears it, sets RESULT_OK for true or RESULT_CANCELED for false, and
	 * finishes.
	 */
	private void finishLogin(boolean ret, String data){
		Intent intent = new Intent();
		if(ret){

			if( processDialog != null ){
				processDialog.dismiss();
			}
			if( callback != null ){
				callback.onFinished(ret, data);
			}
			callback = null;
			setResult(RESULT_OK, intent);
			finish();
		}else{
			if( processDialog != null ){
				processDialog.dismiss();
			}
			if( callback != null ){
				callback.onFinished(ret, data);
			}
			callback = null;
			setResult(RESULT_CANCELED, intent);
			finish();
		}
	}

	/**
	 * Returns this package's versionName, or "0" if the lookup throws; the local is named
	 * versionCode but holds the name.
	 */
	private String getVersionName(){
		String versionCode = "0";
		try {
			PackageManager packageManager = getPackageManager();
			PackageInfo packInfo =packageManager.getPackageInfo(getPackageName(), 0);
			versionCode = packInfo.versionName;
		} catch (Exception e) {
		}
		return versionCode;
	}

	/**
	 * Only page selection matters here; scroll callbacks are left empty.
	 */
	class MyListener implements OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageSelected(int arg0) {
			// Index 0 is the login page; every other index counts as the register page.
			isRegistPage = (arg0 == 0) ? false : true;
			if (isRegistPage) {
				refreshVerifyImage();
				// The terms WebView is built 500 ms after reaching the register page, if not built
				// already.
				if (webView == null) {
					mHandler.sendEmptyMessageDelayed(MSG_INIT_WEBVIEW, 500);
				}
			}
			if (viewPager == null) {
				Log.e(TAG, "HHHHHHHHHHHH onPageSelected : viewPager === "+viewPager);
				return;
			}
			// The single error TextView moves with the page: it is detached from the old
			// container, which is then replaced by the "login_layout_error" container of the new
			// page. Both layouts use that id.
			ErrorLinearLayout.removeView(mError);
			View view = viewPager.getChildAt(arg0);
			// The container is found in the pager child at the selected index; if that child is
			// missing on the register page, RegisterPage is searched directly.
			if (view != null) {
				ErrorLinearLayout = (LinearLayout) view
						.findViewById(PsLoginActivity.getIdentifier(
								PsLoginActivity.this, "id",
								"login_layout_error"));
			} else if (isRegistPage) {
				ErrorLinearLayout = (LinearLayout) RegisterPage
						.findViewById(PsLoginActivity.getIdentifier(
								PsLoginActivity.this, "id",
								"login_layout_error"));
			}
		}
	}
	
	/**
	 * Shows the terms in a dialog that embeds the shared WebView, creating and loading the WebView
	 * on first use. mProtocolDialog is built once and later calls call show on that cached
	 * instance.
	 */
	private void showProtocolDialog(){
		if (webView == null) {
			initWebView();
			webView.loadUrl(getProtocolUrl());
		}
		if(mProtocolDialog == null){	
			mProtocolDialog = new AlertDialogBuilder(this)
			.setTitle(getIdentifier(mContext, "string", "lenovouser_userinfo_registerlegalt"))	
			.setView(webView)
			.setPositiveButton(getIdentifier(mContext,"string", "lenovouser_btn_ok"), new OnClickListener() {							
				@Override
				public void onClick(View v) {
					webView.scrollTo(0, 0);
				}
			})
			.create();			
		}else{
			mProtocolDialog.show();
		}		
	}
	
	/**
	 * Creates the WebView used for the terms page and stores it in webView. Links under
	 * wauthen/serviceterms/ stay inside it, and any other link goes to an external ACTION_VIEW.
	 * Returning true from shouldOverrideUrlLoading means the WebView loads nothing by itself.
	 */
	private WebView initWebView() {	
		webView = new WebView(this);
		WebSettings webViewSettings = webView.getSettings();
		webViewSettings.setDefaultZoom(ZoomDensity.FAR);
		webViewSettings.setDefaultFontSize(22);
		WebView.enablePlatformNotifications();		
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
			   Log.d(TAG, "HHHHHHHHHHH shouldOverrideUrlLoading : url = "+url);
			   if(url != null && url.contains("wauthen/serviceterms/")){
			       view.loadUrl(url);
			   }else {
			      // Hands the link to whatever app handles ACTION_VIEW; if starting it throws,
			      // open_browser_error is shown.
			      try{
			         Uri uri = Uri.parse(url);
			         Intent i = new Intent(Intent.ACTION_VIEW, uri);
			         startActivity(i);
			      }catch(Exception ex){
			    	  Toast.makeText(PsLoginActivity.this, PsLoginActivity.getIdentifier(PsLoginActivity.this, "string", "open_browser_error"), Toast.LENGTH_LONG).show();
			       }
			    }
			return true;
			}	
		});
		// Returning true consumes long presses, so the WebView shows no long-press menu.
		webView.setOnLongClickListener( new OnLongClickListener() {
		
		@Override
		public boolean onLongClick(View arg0) {		
			return true;
			}
		});	
					
		return webView;
	}

	/**
	 * Registers the listener that finishLogin or onBackPressed notifies; as a static it applies to
	 * whichever instance finishes next.
	 */
	public static void setCallback(OldPsAuthenServiceL.OnAuthenListener callback) {
		PsLoginActivity.callback = callback;
	}
	
	/**
	 * Parameter names read from the OAuth callback map built by parseCallBackData. Lookups are
	 * exact HashMap matches, so case matters, as in "Userid" and "reveal_ScreenName".
	 */
	public static interface ThirdPartyLoginConstants {
		public final static String LPSUTGT = "lpsutgt";
		public final static String TTL = "ttl";
		public final static String USERID = "Userid";
		public final static String UN = "un";
		public final static String CTX = "ctx";
		public final static String APPKEY = "appkey";
		public final static String ACCESSTOKEN = "accesstoken";
		public final static String REFRESHTOKEN = "refreshtoken";
		public final static String OAUTHVERSION = "oauthversion";
		public final static String SCREENNAME = "screenname";
		public final static String TID = "tid";
		public final static String SSO = "sso";
		public final static String EMAIL = "email";
		public final static String NAME = "name";
		public final static String EXISTED = "existed";
		public final static String THIRDDESC = "thirddesc";
		public final static String PROFILEIMAGEURL = "profileimageurl";
		public final static String OTHERINFO = "otherInfo";
		public final static String REVEAL_SCREENNAME = "reveal_ScreenName";
		public final static String ERRORS = "errors";
		public final static String ISBD = "isbd";
		
	}
	/**
	 * Handles the SMS send-result broadcast for one-key registration. Any result other than
	 * RESULT_OK retries through ToolUtil.sendMSimSms with the same data. The receiver unregisters
	 * after the first matching broadcast.
	 */
	private class SmsReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			if(context == null || intent == null){
				return ;
			}
			// getResultCode carries the send outcome set by the sender of the broadcast; only
			// Activity.RESULT_OK counts as sent.
			int retCode = getResultCode();
			Log.d(TAG, "send msg to SmsService retCode == "+retCode);
			if("SMS_SEND_ACTIOIN".equals(intent.getAction())){
				if(retCode != Activity.RESULT_OK){
					Log.d(TAG, "send msg to SmsService failed(error is !"+retCode+")");
					ToolUtil.sendMSimSms(PsLoginActivity.this, oneKeyInfo);
				}else{
					Log.d(TAG, "send msg to SmsService success!");
				}
				// Unregistering here means a retried send's own result broadcast is not received
				// by this receiver.
				unRegistSMSReceiver();
			}
		}

	}
	
}

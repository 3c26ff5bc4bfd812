/*
 * Runs the app's entry screen, which either shows a swipeable intro with "experience" and sign-up
 * buttons or passes straight on to TabMainActivity. onCreate sets up shared state first: it stores
 * a device UUID, then builds the user agent from it. It then picks the layout from whether the
 * main screen is already running and whether a signed-in account exists. onResume re-checks the
 * same condition and redirects, or tries one automatic login. Static flags on Inote and
 * MaiKuSyncService are shared with other screens: needLock is set on entry and cleared by the
 * startActivity override, and the version-check task fills Inote's update fields before
 * broadcasting an update prompt.
 */
package com.quararex.inote.lenovo.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Xml;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.lenovo.lps.reaper.sdk.AnalyticsTracker;
import com.lenovo.lsf.account.PsAuthenServiceL;
import com.quararex.inote.lenovo.Inote;
import com.quararex.inote.lenovo.R;
import com.quararex.inote.lenovo.activity.view.PageControl;
import com.quararex.inote.lenovo.api.MaiKuStorageV2;
import com.quararex.inote.lenovo.api.MaiKuSyncService;
import com.quararex.inote.lenovo.model.Note;
import com.quararex.inote.lenovo.model.User;
import com.quararex.inote.lenovo.util.AppUtil;
import com.quararex.inote.lenovo.util.IOUtil;
import com.quararex.inote.lenovo.util.LenovoLoginUtil;
import com.quararex.inote.lenovo.util.LogAnalysisHelper;
import com.quararex.inote.lenovo.util.UserTask;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;
import java.util.UUID;

import org.xmlpull.v1.XmlPullParser;

public class WelcomeActivity extends BaseActivity {
    /**
     * Minimum horizontal travel in pixels for onFling to count a gesture as a page swipe.
     */
    private static final int SWIPE_MIN_DISTANCE = 120;
    /**
     * Minimum horizontal fling speed, in pixels per second, for a swipe to turn the page.
     */
    private static final int SWIPE_THRESHOLD_VELOCITY = 200;
    
	/**
	 * Id of the progress dialog that showDialog, onCreateDialog and removeDialog share.
	 */
	private static final int DIALOG_LOGIN = 0;
	private Context context= this;
	private Toast mToast;
	/**
	 * Ensures onResume starts the automatic login attempt only once for each instance of this
	 * screen.
	 */
	private boolean hasTrySiginWithExistAccount = false;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		MaiKuSyncService.needLock = true;
		super.onCreate(savedInstanceState);
		AnalyticsTracker.getInstance().initialize(this);

		//保证生成有效的UUID
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		// The UUID is generated only once and kept without hyphens, so a 36-character random UUID
		// becomes 32 characters. It has to exist before initUserAgent runs, which falls back to it
		// when no device id is available.
		String uuid = settings.getString("UUID", null);
		if(uuid==null) {
			settings.edit().putString("UUID", UUID.randomUUID().toString().replaceAll("-", "")).commit();
		}

		LogAnalysisHelper.addActionLogItem("Run_App");
		
		initUserAgent();
		User user = Inote.getCurrentUser(); 		
		String userName = PsAuthenServiceL.getUserName(this);	

		// 第一次使用，或者登出
		if (!TabMainActivity.isRuning && (user.isOffLineUser() || userName == null)) {
			setContentView(R.layout.welcome);
			// Clears the current user and stops syncing before telling other components, by
			// broadcast, that the user has logged out.
			Inote.instance.setUser(null);
			Inote.instance.stopSync();

			sendBroadcast(new Intent("com.sdo.note.loginout"));
			//初始化系统
			initSystem();
			//设置特效界面
			loadIntroView();
			findViewById(R.id.btnsingnup).setOnClickListener(onClickListener);
			// The experience button gets its listener and is enabled only in this task's
			// onPostExecute, after the local note count is known.
			new QueryNoteCountTask().execute();
		} else {
			// When TabMainActivity is already running but no one is signed in, initSystem is
			// skipped and only the blank layout is set.
			if(!user.isOffLineUser() && userName != null)
			{
				initSystem();
			}
			setContentView(R.layout.blank_layout);
		}
		
		getIntent().getStringExtra("customAction");
	}

	private ViewFlipper viewFlipper;
	private GestureDetector gestureDetector;
	private PageControl pageControl;
	
	private void loadIntroView(){
		viewFlipper=(ViewFlipper)findViewById(R.id.introview);  
		// Three images are added. This count must stay in step with setPageCount(3) and with the
		// upper bound of 2 checked in onFling.
		int[] resids = new int[]{R.drawable.intro01,R.drawable.intro02,R.drawable.intro03};		
		for(int resid:resids) {
			ImageView iv = new ImageView(this);
			iv.setImageResource(resid);
			iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			viewFlipper.addView(iv);
		}
        gestureDetector = new GestureDetector(new MyGestureDetector());
		pageControl = (PageControl)findViewById(R.id.page_control);		
		pageControl.setPageCount(3);
		pageControl.setInactiveDrawable(getResources().getDrawable(R.drawable.round02));
		pageControl.setActiveDrawable(getResources().getDrawable(R.drawable.round01));
		
		// Page-dot clicks move the flipper and the active dot together, one step at a time.
		pageControl.setOnPageControlClickListener(new PageControl.OnPageControlClickListener() {
			
			@Override
			public void goForwards() {
				viewFlipper.showNext();  
				pageControl.setCurrentPage(pageControl.getCurrentPage()+1);	
			}
			
			@Override
			public void goBackwards() {
				viewFlipper.showPrevious();  
				pageControl.setCurrentPage(pageControl.getCurrentPage()-1);	
			}
		});
	}
	
    /**
     * At present the only setup step is the one-time shortcut creation.
     */
    private void initSystem() {
    	createShortCutIfNotExist();
    }
    
	@Override
	protected void onDestroy() {
		super.onDestroy();
		System.gc();
	}

	/**
	 * Only DIALOG_LOGIN builds a dialog, a non-cancelable spinner; any other id returns null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_LOGIN:
			ProgressDialog progress = new ProgressDialog(context);
			progress.setMessage(getString(R.string.sync_logining));
			progress.setIndeterminate(true);
			progress.setCancelable(false);
			dialog = progress;
			break;
		}
		return dialog;
	}
	/**
	 * 没有本地笔记时创建默认笔记
	 */
	private void createDefaultNoteAndCategory(){
		//判断isLocalNoExist
		int isLocalNoExist=MaiKuStorageV2.getNoteTotalCountWithDelete("-1");
		// The welcome note is added only when the "-1" filtered count is zero, so existing notes
		// are never joined by a duplicate welcome note.
		if(isLocalNoExist == 0){
			Note note = new Note();
			note.setTitle(getString(R.string.local_note_title));
			note.setUpdateTime(new Date());
			note.setCreateTime(new Date());
			// The note body is stored as a fixed HTML string with inline styles.
			String noteContent = "<p><span style=\"background-color:#31859b;color:#ffffff\"><span style=\"background-color:#0070c0;color:#ffffff;font-size:36px\"> 欢迎使用云记事 </span></span><br /><span style=\"font-family:&#39;微软雅黑&#39;,&#39;microsoft yahei&#39;\">记录随心，快乐随行。</span></p><p><img src=\"http://files.notes.example/welcome-image\" style=\"float:none;\" title=\"cloudnote.jpg\" border=\"0\" hspace=\"0\" vspace=\"0\" /><br />云记事是一款全能的手机云笔记应用，星辰家族应用中的一员，智能手机的必备工具。<br /><p><span style=\"background-color:#a5a5a5;font-family:微软雅黑,microsoft yahei;color:#ffffff;font-size:18px\"><span style=\"background-color:#7f7f7f;font-family:微软雅黑,microsoft yahei;color:#ffffff;font-size:16px\"> 轻松记录各类信息  </span></span></p><p><span style=\"font-family:微软雅黑,microsoft yahei\">-试着用云记事记录您的工作任务、学习笔记、灵感创意等信息。</span></p><p><span style=\"font-family:微软雅黑,microsoft yahei\">-云记事可以保存文本、录音、照片等任何类型文件。</span></p><p><span style=\"background-color:#7f7f7f;font-family:微软雅黑,microsoft yahei;color:#ffffff;font-size:16px\"> 增量同步 数据永不丢失  </span></p><p><span style=\"font-family:微软雅黑,microsoft yahei\">-如果您还在使用体验账号，请尽快进行注册，尝试同步功能。     </span></p><p><span style=\"font-family:微软雅黑,microsoft yahei\"> -同步后的数据信息保存在云端，永不丢失</span><span style=\"font-family:微软雅黑,microsoft yahei\">。</span></p><p>-用电脑登陆<a href=\"http://notes.example\">http://notes.example</a>，试着在电脑上查看、整理编辑记录的信息。<br /><span style=\"font-family:微软雅黑,microsoft yahei\">-同样您可以用电脑记录信息，通过同步，到手机上进行查看和访问。</span></p><p><span style=\"background-color:#7f7f7f;font-family:微软雅黑,microsoft yahei;color:#ffffff;font-size:16px\"> 丰富的实用功能  </span></p><p><span style=\"font-family:微软雅黑,microsoft yahei\"> -将笔记方便的分享给您的朋友。</span></p><p><span style=\"font-family:微软雅黑,microsoft yahei\">-设置本地密码，个人信息更私密。</span></p><p><span style=\"background-color:#7f7f7f;font-family:微软雅黑,microsoft yahei;color:#ffffff;font-size:16px\"> 及时了解产品动态  </span></p><p><span style=\"font-family:微软雅黑,microsoft yahei\"> -关注</span><span style=\"font-family:微软雅黑,microsoft yahei\">新浪微博：<a href=\"http://microblog.example/cloudnote\" target=\"_blank\">@云记事</a></span></p><p><br /></p><p><br /></p>"; 		
			note.setContent(noteContent);
			MaiKuStorageV2.addNote(note);
		}
	}
	

	/**
	 * Assembles Inote.userAgent as
	 * "inote_mobile_android/<version>/<deviceId>/channel=<channel>&deviceName=<model>&osVersion=<release>".
	 * For example, version "2.1" yields a value starting "inote_mobile_android/2.1/". Any
	 * exception is printed and leaves Inote.userAgent as it was.
	 */
	private void initUserAgent() {
		try {
			String UA = "";
			TelephonyManager telephonyMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

			String deviceId = null;
			// When the telephony device id is null, the UUID stored in onCreate stands in as the
			// device id.
			if (telephonyMgr.getDeviceId() != null) {
				deviceId = telephonyMgr.getDeviceId();
			} else {
				SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
				deviceId = settings.getString("UUID", null);
			}

			String versionName = AppUtil.getAppVersionName(this);
			String channelName = AppUtil.getAppDownloadSource(this);//获取渠道号
			UA = "inote_mobile_android/" + versionName + "/"+deviceId+"/channel="+channelName+"&deviceName="+Build.MODEL +"&osVersion="+Build.VERSION.RELEASE;
			Inote.userAgent = UA;
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Starts a network check only when no update is already known. Once both flags are set, the
	 * update prompt is re-broadcast without contacting the server.
	 */
	public void startVersionCheck() {
		// 检测是否有新版本
		if (!Inote.needUpdateApp && !Inote.needreshowUpdateAppAlert) {
			new getNewAppTask().execute();
		} else {
			
			//发送广播显示更新提示框
			sendBroadcast(new Intent("com.sdo.note.app.update"));
		}
	}
	
	/**
	 * btnexp shows the spinner, creates the welcome note on first use, opens the main screen and
	 * finishes this one. btnsingnup starts the account login flow.
	 */
	View.OnClickListener onClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			int id = v.getId();
			switch (id) {
				case R.id.btnexp :
					showDialog(DIALOG_LOGIN);
					//进入体验主界面
					AnalyticsTracker.getInstance().trackEvent("Experience","Experience", null, 0);
					LogAnalysisHelper.addActionLogItem("ExpButtonClick");
				    //试着创建默认笔记
					//判断保存是否是第一次进入点击体验帐号
					SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
					// A value of 0 means the experience button has never been tapped. Setting it
					// to 1 afterwards stops the welcome note from being recreated later, even if
					// the user deletes all notes.
					int btnexped = settings.getInt("btnexped", 0);
					if (btnexped==0) {
						createDefaultNoteAndCategory();
						//将btnexped设置成1
						SharedPreferences.Editor editor = settings.edit();
						editor.putInt("btnexped", 1);
						editor.commit();
						
					}
					removeDialog(DIALOG_LOGIN);
					TabMainActivity.show(context);
					finish();
					break;
				case R.id.btnsingnup:
					new LenovoLoginUtil(WelcomeActivity.this,true,0).loginLenovoAction();
					break;
			}
		}
	};
	
	/**
	 * Counts local notes off the main thread, then wires and enables the experience button. A
	 * non-zero count relabels the button to continue the existing session.
	 */
	class QueryNoteCountTask extends  AsyncTask<Void, Integer, Integer> {

		@Override
		protected Integer doInBackground(Void... params) {
//			过滤掉是否删除的条件 is_delete=='-1'
			return MaiKuStorageV2.getNoteTotalCountWithDelete("-1");
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			Button btnexp = (Button) findViewById(R.id.btnexp);
			btnexp.setOnClickListener(onClickListener);			
			btnexp.setEnabled(true);
			if(result!=0)
			{
				btnexp.setText(getString(R.string.continue_experience));
			}
		}
	}
	/**
	 * Returns false when offline or when another check is in progress. It returns true whenever a
	 * request was attempted, even if the request failed.
	 */
	public class getNewAppTask extends UserTask<Void, Void, Boolean> {
	
		@Override
		public Boolean doInBackground(Void... p) {
			//没有网络时不检查
			if (!Inote.isConnected()) {
				return false;
			}
			//正在检查新版本时不重复检查
			if (Inote.isLoadNewVersion) {
				return false;
			}
			
			// Marks a check as running so that concurrent calls return early. The finally block
			// resets it.
			Inote.isLoadNewVersion = true;
			
			InputStream inStream = null;
			String urlStr = null;
			try {
				// Appends ".0" to the app version before sending it, so "2.1" is sent as "2.1.0".
				String currentVersion = AppUtil.getAppVersionName(WelcomeActivity.this) + ".0";
				urlStr = "https://api.notes.example/clientupdate.ashx?ClientType=android&CurrentVersion="+currentVersion;
				URL url = new URL(urlStr);
				URLConnection urlConnection = url.openConnection();
				HttpURLConnection conn = (HttpURLConnection) urlConnection;
				
				int status = conn.getResponseCode();
				// A non-200 status jumps to the catch block, which drops this attempt without
				// changing the update flags.
				if (status != 200)
					throw new RuntimeException();
				inStream = conn.getInputStream();
				
				boolean needupdate = false;	
				XmlPullParser  parser = Xml.newPullParser();
				parser.setInput(inStream, "UTF-8");
				int eventType = parser.getEventType();
				// Reads attributes from three tags: NeedUpdate on UpdateResult, value on FileUrl
				// and value on CurrentVersion. Tags that are absent leave the matching Inote
				// fields unchanged.
				while (eventType != XmlPullParser.END_DOCUMENT) {
					switch (eventType) {
						case XmlPullParser.START_DOCUMENT:
							break;
						case XmlPullParser.START_TAG:
							if ("UpdateResult".equals(parser.getName())) {
								for (int i = 0; i < parser.getAttributeCount(); ++i) {
									String name = parser.getAttributeName(i);
									if ("NeedUpdate".equals(name)) {
										String tempString = parser.getAttributeValue(i);
										needupdate = "true".equals(tempString);
									}
								}
							} else if ("FileUrl".equals(parser.getName())) {
								for (int i = 0; i < parser.getAttributeCount(); ++i) {
									String name = parser.getAttributeName(i);
									if ("value".equals(name)) {
										String tempString = parser.getAttributeValue(i);
										Inote.needUpdateAppURL = tempString;
									}
								}
							} else if ("CurrentVersion".equals(parser.getName())) {
								for (int i = 0; i < parser.getAttributeCount(); ++i) {
									String name = parser.getAttributeName(i);
									if ("value".equals(name)) {
										String tempString = parser.getAttributeValue(i);
										Inote.newVersion = tempString;
									}
								}
							}
							break;
							
						default:
							break;
					}
					eventType = parser.next();
				}
				
				//如果有新版本，发送广播提醒更新
				if (needupdate) {
					// The local package name is built from the reported version, so newVersion
					// "2.2" gives "maiku2.2.apk" under the update cache folder.
					String filename = "maiku"+ Inote.newVersion +".apk";
					
					File file = IOUtil.getExternalFile("maiku/cache/.file/update/"+filename);
					Inote.appPath = file.getPath();
					
					sendBroadcast(new Intent("com.sdo.note.app.update"));
					// With both flags set, later calls to startVersionCheck only re-broadcast the
					// prompt.
					Inote.needUpdateApp = true;
					Inote.needreshowUpdateAppAlert = true;
				}
			} catch (Exception e) {
				//获取新版本失败时忽略此次请求
			} finally {
				if (inStream != null) {
					try {
						inStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				// Reset in finally so that a failed or thrown check does not block later checks.
				Inote.isLoadNewVersion = false;
			}
			
			return true;
		}
	
		@Override
		public void onPostExecute(Boolean result) {
			
		}
	
	}
	
	public void showToast(String text) {
		// Cancels the previous toast so that quick calls replace each other instead of queuing.
		if (mToast != null) {
			mToast.cancel();
		}
		mToast = Toast.makeText(getBaseContext(), text, Toast.LENGTH_LONG);
		mToast.show();
	}

	public static void show(Context _context) {
		Intent intent = new Intent();
		intent.setClass(_context, WelcomeActivity.class);
		// NEW_TASK allows launching from a non-activity context, and CLEAR_TOP removes any
		// activities above an existing instance.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		_context.startActivity(intent);
	}
	
	public static void showWithAutoRegister(Context _context) {
		Intent intent = new Intent();
		intent.setClass(_context, WelcomeActivity.class);
		// Same as show, but adds the customAction extra with the value "showdialog".
		intent.putExtra("customAction", "showdialog");
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		_context.startActivity(intent);
	}
	/**
	 * 创建快捷方式
	 */
	public void createShortCutIfNotExist(){
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(this);
		String shortCut = "shortCut";
		boolean isAdd = settings.getBoolean(shortCut, false);
		if (!isAdd) {
			settings.edit().putBoolean(shortCut, true).commit();
			createShortCut();
		}
	}

	private void createShortCut() {
		//防止重复创建，
		delShortcut();
		Intent shortcutIntent = new Intent(Intent.ACTION_MAIN);
		shortcutIntent.setClass(this, this.getClass());
		Intent intent = new Intent();
		intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
		intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.app_name));
		intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, 
				Intent.ShortcutIconResource.fromContext(this, 
				R.drawable.icon));
		// The shortcut description, with name, icon and launch intent, is returned as this
		// activity's result instead of being broadcast.
		setResult(RESULT_OK, intent);
	}

	private void delShortcut() {
		Intent shortcut = new Intent(
				"com.android.launcher.action.UNINSTALL_SHORTCUT");
		ComponentName comp = new ComponentName(this.getPackageName(), 
				this.getPackageName()+".activity.WelcomeActivity");
		shortcut.setComponent(comp);
		shortcut
				.putExtra(
						Intent.EXTRA_SHORTCUT_INTENT,
						new Intent(Intent.ACTION_MAIN).setComponent(comp));
		sendBroadcast(shortcut);

	}

    /**
     * gestureDetector is created only in loadIntroView. On the blank-layout path, touches go to
     * the default handler.
     */
    public boolean onTouchEvent(MotionEvent event)  
    	{   
	        //注册手势事件  
	    	if(gestureDetector!=null)
	        return gestureDetector.onTouchEvent(event);
	    	else
	    		return super.onTouchEvent(event);
    	} 
    
    class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {  
        @Override  
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,  
                float velocityY) {  
            // Example: going from x=400 to x=250 is 150 pixels leftward, which is more than 120.
            // With a velocity of -300 (absolute 300, above 200), this moves forward unless the
            // page is already 2, the last of three.
            if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE  
                    && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {  
            	if(pageControl.getCurrentPage()<2)
                viewFlipper.showNext();  
            } else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE  
                    && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {  
            	if(pageControl.getCurrentPage()>0)
            	viewFlipper.showPrevious();  
            }
            
            // The dot is re-synced from the flipper's actual child index, so it also stays correct
            // when a bounds check blocked the move.
            pageControl.setCurrentPage(viewFlipper.indexOfChild
            		(viewFlipper.getCurrentView()));
            	
            return true;  
        }  
  
    }  
    /**
     * If a lock is needed, the password screen is shown. Otherwise a signed-in user or a running
     * main screen sends the user on to TabMainActivity, and this screen finishes.
     */
    protected void onResume(){
    	super.onResume();
    	//需要锁屏
		if (TabMainActivity.checkNeedShowLockActivity()) {
			PwdSettingActivity.showForDecrypt(this);
			MaiKuSyncService.needLock = true;
		} else {//不需要解铆
			MaiKuSyncService.needLock = true;
			String userName = PsAuthenServiceL.getUserName(this);
			if (TabMainActivity.isRuning || (!Inote.getCurrentUser().isOffLineUser() && userName != null)) {
				TabMainActivity.show(this);
				finish();
				return;
			}
			// 账号已登录过（状态为2）时，自动尝试登录一次
			if(PsAuthenServiceL.getStatus(this) == 2 && (!hasTrySiginWithExistAccount)){
				hasTrySiginWithExistAccount = true;
					new LenovoLoginUtil(this,true,0).loginLenovoAction();
			}
		}
    }
    
    //不要自动锁
	@Override
	public void startActivity(Intent intent) {
		
			// Clears needLock before any activity launched from here starts, so moving to another
			// screen does not trigger the lock screen.
			MaiKuSyncService.needLock = false;		
			
		super.startActivity(intent);
	}
}

/*
 * Runs a speech-recognition dialog that records audio and feeds it to an online thread, an offline
 * thread, or both, chosen by the engine mode from EngineSettings (0 online, 1 offline, 2 both).
 * Results and errors go to the static SndaAsrListener. The constructor prepares skins, the three
 * beep players in PlayerHolder and the native libraries, and it cancels a leftover offline
 * service. onCreate binds the widgets and parses parameters. startRecordTask then plays the start
 * tone, and onCompletion launches the RecordThread, which fills the AudioQueues read by the
 * recognition threads. Stop, cancel, back and SuspendRecognize set mFinishCode and mNeedStop
 * before stopping recording; dismiss reports session ids once and drops the thread references.
 */
package com.quararex.asr.recoginition;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.quararex.asr.recoginition.function.AsrClientHolder;
import com.quararex.asr.recoginition.function.AsrPrefs;
import com.quararex.asr.recoginition.function.ImageParser;
import com.quararex.asr.recoginition.function.LibraryLoader;
import com.quararex.asr.recoginition.function.Logger;
import com.quararex.asr.recoginition.function.OfflineDataLoader;
import com.quararex.asr.recoginition.function.ParamParser;
import com.quararex.asr.recoginition.function.PlayerHolder;
import com.quararex.asr.recoginition.function.SndaError;
import com.quararex.asr.recoginition.function.SndaResult;
import com.quararex.asr.recoginition.listener.AsrStateListener;
import com.quararex.asr.recoginition.listener.SndaAsrListener;
import com.quararex.asr.recoginition.listener.TimeoutListener;
import com.quararex.asr.recoginition.offline.AudioQueue;
import com.quararex.asr.recoginition.offline.CallbackHandler;
import com.quararex.asr.recoginition.offline.OfflineRecognizeThread;
import com.quararex.asr.recoginition.offline.OnlineRecognizeThread;
import com.quararex.asr.recoginition.offline.RecordThread;
import com.quararex.asr.recoginition.settings.EngineSettings;
import com.quararex.asr.recoginition.settings.RecognizeParams;
import com.quararex.asr.recoginition.utils.VolumeView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * Dlg界面显示
 * 控制事件处理
 * 网络模式：在线、离线、混合
 */
public class SndaRecognizeDlg extends Dialog implements MediaPlayer.OnCompletionListener, View.OnClickListener{
	
	/**
	 * Log tag for every Logger call in this class.
	 */
	final String Tag = SndaRecognizeDlg.class.getName();	
	/**
	 * The widgets are static so static helpers such as setHeaderText and setResult can reach them.
	 * They stay null until onCreate binds them, and each later dialog's onCreate overwrites them.
	 */
	static Button mStart = null;
	static Button mCancel = null;
	static Button mTryAgain = null;
	static TextView mTitle = null;
	
	// 轮训标志
	static FrameLayout mProgress = null;
	// 提示图标
	static ImageView mAlert = null;
	//结果/错误文字区域
	static TextView mResult = null;
	static VolumeView mVolume = null;
	
	public String mAuthorities = "";
	public String mEngine = "";
	public RecognizeParams mSessionInfo = null;
	public String mOnlineSessionParams = "";
	public String mOfflineSessionParams = "";
	/**
	 * Process-wide recording flag. Start clicks, retry and startRecording set it; a stop click
	 * clears it, and dismiss flips it back to false.
	 */
	static public boolean bIsRecording = false;
	private static Context mContext = null;
	/**
	 * Receives results, errors (onEnd) and session ids for every dialog. sendResult and sendError
	 * call it without a null test, so setListener must run before recognition produces output.
	 */
	public static SndaAsrListener mListener = null;
	/**
	 * Codes accepted by updateLayout to switch button visibility and text.
	 */
	public static int MODE_START_RECORD = 0;
	public static int MODE_END_RECORD = 1;
	public static int MODE_TRY_AGAIN = 2;
	public static int MODE_AUTO_DISMISS = 3;
	public static int MODE_INIT_CLIENT = 4;
	
	// 取消状态下边大按钮 背景色
	static StateListDrawable mCancelButtonSpecialBg = null;
	
	//按钮等普通文字颜色，按皮肤类型区分
	private static int[] normal_text_color = new int[]{Color.rgb(200, 200, 200),Color.rgb(80, 80, 80),Color.rgb(80, 80, 80)};
	//标题文字颜色
	private static int normal_text_color_merge = Color.rgb(255, 255, 255);
	//disable状态文字颜色
	private static int[] btn_disable_text_color = new int[]{Color.rgb(128, 128, 128),Color.rgb(128, 128, 128),Color.rgb(128, 128, 128)};
	//链接文字颜色
	private int[] link_text_color = new int[]{Color.rgb(2, 169, 247),Color.rgb(28, 78, 206),Color.rgb(28, 78, 206)};
	//不同皮肤类型
	private int mStyle = 2;
	
	/**
	 * Static guard: show only calls super.show while this is false, and sendResult and sendError
	 * forward only while it is true (or buttons are hidden). dismiss resets it.
	 */
	private static boolean mIsShowing = false;
	static SndaError mSndaError = null;
	/**
	 * Index i becomes PlayerHolder key i: 0 is played by startRecordTask, 1 by sendResult, and 2
	 * by sendError and SuspendRecognize.
	 */
	private static String[] media_name = new String[]{"sound_start.wav","sound_result.wav","sound_err_new.wav"};
	//多份结果合并，最后一份置true
	boolean mLast = false;
	//UI上的handle
	CallbackHandler mUiThreadHandler = null;
	//播放器使能
	private static boolean mPlayerEnable = true;
	//离线模式 sessionId
	private static String mOfflineSessionId = null;
	//离线网络模式
	private static int mNetMode = 0;
	//在线模式 sessionId
	static String mOnlineSessionId = null;
	/*在线识别线程使用的录音数据队列*/	
	AudioQueue mOnlineRecordQueue = null;
	/*离线识别线程使用的录音数据队列*/	
	AudioQueue mOfflineRecordQueue = null;
	/*在线线程*/	
	OnlineRecognizeThread mOnlineRecognizeThread = null;
	/*离线线程*/
	OfflineRecognizeThread mOfflineRecognizeThread = null;
	/*接收事件，异常事件等*/
	private AsrStateListener mRecognizeListener = new DlgRecognizeCallback(this);
	/*录音线程*/
	public static RecordThread mRecordThread;
	/*结果集*/
	HashMap<String,ArrayList<SndaResult>> mRecognizerResult = null;
	//识别结束码
	int mFinishCode = 0;	
	//界面层按钮是否显示
	private boolean mButtonVisible = true;
	//识别请求参数，包括Engnie类型等
	private String mSessionParams;
	//保存录音文件的路径
	private String mFilePath = null; 
	/**
	 * Timestamp string that names the saved text file (mFilePrix + ".txt") and doubles as the
	 * offline session id.
	 */
	private String mFilePrix = null; 

	/**
	 * Pressed/unpressed backgrounds built once in LoadDrawableFormAssets and assigned to the
	 * buttons in onCreate and updateLayout.
	 */
	StateListDrawable mStartButtonBg = null;
	StateListDrawable mCancelButtonNormalBg = null;
	StateListDrawable mRetryButtonBg = null;	
	Drawable mDialogBg = null;
			
	//轮训背景和前景
	private ImageView mProgressBG = null; 
	/**
	 * Foreground image rotated by setProgressBarVisible while the dialog waits for results.
	 */
	ImageView mProgressFG = null;
	
	//识别引擎模式：0 在线，1 离线，2 混合
	int mEngineMode = 2;	
	//初始化服务器失败
	boolean mErr = false;
	//离线网络资源文件路径
	private String mNetFilePath = null;
	//session_id 只发送一次
	private boolean mSessionIdHasSend = false;	
	
	// 是否需要终止识别服务
	protected boolean mNeedStop = false;
	// client init过程中，参数解析的状态回调
	public TimeoutListener mClientListener = new DlgClientStatusListener(this);
	//获取不同皮肤的图片及样式
	private ImageParser imageParser = null;	
	// 如果录音未开始，开启进度对话框
	private Dialog mProgressDlg = null;
	
	//SndaRecognizeDlg 构造函数
	public SndaRecognizeDlg(Context context,SndaAsrEngine asrEngine,SndaAsrOfflineNet AsrOfflineNet) {
		// Order matters: mContext must be set before the file and sound setup, which use it, and
		// imageParser must exist before LoadDrawableFormAssets.
		super(context);
		mContext = context;
		mNeedStop = false;
		// The engine mode read here decides the queues, threads, libraries and needPlay rules for
		// the rest of the session.
		mEngineMode = EngineSettings.getInstance().getEngineType();
		mSessionParams = EngineSettings.getInstance().getSessionParams();
		Logger.log(Tag, getClass().getName() + ":mSessionParams =" + mSessionParams);
		InitRecordsFileInfo();
		InitSoundPlayerMap();
		// The device id from TelephonyManager seeds the RecognizeParams shared by the record and
		// recognition threads.
		mSessionInfo = RecognizeParams.create(getUserPhoneImei(mContext));
		mAuthorities = EngineSettings.getInstance().getAuthorities();
		imageParser = ImageParser.getInstance(mContext);
		LoadDrawableFormAssets();
		// Modes 1 and 2 use the offline engine, so a still-running offline service is cancelled
		// first; mode 0 leaves mNetMode at its static value.
		switch(mEngineMode){
			case 2:
			case 1:
				clearOfflinEngineStatus(AsrOfflineNet);
				break;
		}
		// Runs after mEngineMode is known, so only the libraries that mode needs are loaded.
		loadLibrary(mEngineMode);
		initListener();
	}
	
	// 初始化录音文件的信息，存放录音文件的路径为:mFilePath结尾带 "/"
	private void InitRecordsFileInfo(){
		// 默认录音文件保存路径为SD卡
		mFilePath = Environment.getExternalStorageDirectory().getAbsolutePath();		
		// A trailing slash is forced before each append, so "/storage/emulated/0" becomes
		// "/storage/emulated/0/<package>/".
		if (!mFilePath.endsWith("/")) {
			mFilePath += "/";
		}
		mFilePath += mContext.getPackageName();
		if (!mFilePath.endsWith("/")) {
			mFilePath += "/";
		}
		
		// The current millisecond count, as a decimal string, serves as both the file prefix and
		// the offline session id unless setRecordFileInfo replaces it.
		mFilePrix = String.valueOf(System.currentTimeMillis());
		mOfflineSessionId = mFilePrix;
		Logger.log(Tag,"InitRecordsFileInfo in  mFilePrix= "+mFilePrix+"; mOfflineSessionId = "+mOfflineSessionId);
	}

	// 播放器初始化，播放音频资源前需准备音频资源
	private void InitSoundPlayerMap()
	{
		String uri_pre = "";
		MediaPlayer tmp_player = null;
		String file_name = "";
		
		// The players live in a static map shared by all dialogs, so they are built once per
		// process. A map left partly filled by an earlier IOException is not refilled.
		if (PlayerHolder.players.size() != 0)
			return;

		for (int i = 0; i < media_name.length; ++i)		
		{							
			// Builds the files-dir path, e.g. ".../files/" + "sound_start.wav".
			uri_pre = mContext.getFilesDir().getAbsolutePath();			
			if (!uri_pre.endsWith("/")){
				uri_pre += "/";								
			}
			uri_pre += media_name[i];
			
			// 建立音频资源并预加载			
			OfflineDataLoader.isSoundFileReady(media_name[i], mContext);
			// Strips the extension: "sound_start.wav" gives "sound_start".
			file_name = media_name[i].substring(0, media_name[i].indexOf("."));
			OfflineDataLoader.prepareSoundFile(mContext, file_name);
			tmp_player = new MediaPlayer();						
			// Each player shares one MediaPlayerErrorHandler bound to this dialog.
			tmp_player.setOnErrorListener(new MediaPlayerErrorHandler(this));
			try			{
				FileInputStream is = new FileInputStream(new File(uri_pre));
				   
				 // The player reads from the stream's descriptor, with the length taken from
				 // available().
				 tmp_player.setDataSource(is.getFD(), 0,is.available());//设置音乐文件
				// Preparation is asynchronous; the player is stored under key i so the index
				// matches media_name.
				tmp_player.prepareAsync();			// 准备播放
				PlayerHolder.players.put(i, tmp_player);
			}
			catch (IOException e1)		
			{
				e1.printStackTrace();
			}
		}
	}
	
	//加载drawable、颜色值
	private void LoadDrawableFormAssets() {
		mStartButtonBg = new StateListDrawable();
		mRetryButtonBg = new StateListDrawable();
		mCancelButtonNormalBg = new StateListDrawable();
		mCancelButtonSpecialBg = new StateListDrawable();
		
		Drawable bg_button_left_on_n = null;
		// Each image comes from ImageParser.drawableCache when present; otherwise loadDrawable
		// fetches it through ImageParser.
		if (!ImageParser.drawableCache.containsKey("recorder_button_left_on"))
			bg_button_left_on_n = this.imageParser.loadDrawable(mContext, "recorder_button_left_on");
		else
			bg_button_left_on_n = ImageParser.drawableCache.get("recorder_button_left_on"); 
		
		Drawable bg_button_left_on_p = null;
		if (!ImageParser.drawableCache.containsKey("recorder_button_left_press"))			
			bg_button_left_on_p = this.imageParser.loadDrawable(mContext, "recorder_button_left_press");
		else
			bg_button_left_on_p = ImageParser.drawableCache.get("recorder_button_left_press"); 
		
		Drawable bg_button_right_on_n = null;
		if (!ImageParser.drawableCache.containsKey("recorder_button_right_on"))			
			bg_button_right_on_n = this.imageParser.loadDrawable(mContext, "recorder_button_right_on");
		else
			bg_button_right_on_n = ImageParser.drawableCache.get("recorder_button_right_on");
		
		Drawable bg_button_right_on_p = null;
		if (!ImageParser.drawableCache.containsKey("recorder_button_right_press"))			
			bg_button_right_on_p = this.imageParser.loadDrawable(mContext, "recorder_button_right_press");
		else
			bg_button_right_on_p = ImageParser.drawableCache.get("recorder_button_right_press");
		
		Drawable bg_button_big_on_n = null;
		if (!ImageParser.drawableCache.containsKey("recorder_button_on"))
			bg_button_big_on_n = this.imageParser.loadDrawable(mContext, "recorder_button_on");
		else
			bg_button_big_on_n = ImageParser.drawableCache.get("recorder_button_on");

		Drawable bg_button_big_on_p = null;
		if (!ImageParser.drawableCache.containsKey("recorder_button_press"))			
			bg_button_big_on_p = this.imageParser.loadDrawable(mContext, "recorder_button_press");
		else
			bg_button_big_on_p = ImageParser.drawableCache.get("recorder_button_press"); 				

		if (!ImageParser.drawableCache.containsKey("recorder_bg"))						
			mDialogBg = this.imageParser.loadDrawable(mContext, "recorder_bg");
		else
			mDialogBg = ImageParser.drawableCache.get("recorder_bg");
		// The dialog takes the minimum size of recorder_bg; onCreate applies the same size to the
		// root view.
		imageParser.setDialogSize(mDialogBg.getMinimumWidth(), mDialogBg.getMinimumHeight());
		
		// The retry button reuses the start button's left-hand images; cancel uses the right-hand
		// pair normally and the big pair in the single-button layouts.
		mStartButtonBg.addState(new int[]{-android.R.attr.state_pressed},bg_button_left_on_n);
		mStartButtonBg.addState(new int[]{ android.R.attr.state_pressed},bg_button_left_on_p);
		
		mRetryButtonBg.addState(new int[]{-android.R.attr.state_pressed},bg_button_left_on_n);
		mRetryButtonBg.addState(new int[]{ android.R.attr.state_pressed},bg_button_left_on_p);
		
		mCancelButtonNormalBg.addState(new int[]{-android.R.attr.state_pressed},bg_button_right_on_n);
		mCancelButtonNormalBg.addState(new int[]{ android.R.attr.state_pressed},bg_button_right_on_p);
		
		mCancelButtonSpecialBg.addState(new int[]{-android.R.attr.state_pressed},bg_button_big_on_n);
		mCancelButtonSpecialBg.addState(new int[]{ android.R.attr.state_pressed},bg_button_big_on_p);
	}
	//结束上一次未完成的离线识别服务
	private void clearOfflinEngineStatus(SndaAsrOfflineNet AsrOfflineNet) {
		//记录离线网络模式，若上次调用未结束则强制停止
		mNetMode = AsrOfflineNet.getNetBuildMode();	
		if(Logger.statusMap.containsKey("service")){
			Logger.log(Tag,getClass().getName() + ":onRecognizeStart... & stop latest service!");
			Logger.log(Tag,getClass().getName() + ":value is " + Logger.statusMap.get("service"));
			// The body sets the flag to false, so the loop cancels the engine once per true value
			// it sees and then exits.
			while(Logger.statusMap.get("service")){ 
				Logger.log(Tag,getClass().getName() + ":onRecognizeStart... & latest service not done!");
				if(null!=AsrClientHolder.getEngine(mNetMode))AsrClientHolder.getEngine(mNetMode).cancel();
				Logger.statusMap.put("service", false);
			}
		}
	}
	//创建离线资源
	private void createNet(String filePath, int mode) {
		// A null or empty path is normalised to "" so the equals test below cannot fail on null.
		mNetFilePath = filePath;
		mNetMode = mode;
		if(TextUtils.isEmpty(mNetFilePath)){
			mNetFilePath = "";
		}
		//创建离线资源
		if(!mNetFilePath.equals(AsrPrefs.getFilePath(mContext,mNetMode))) { //路径未变时不用反复创建离线资源
			Logger.log(Tag,getClass().getName() + ":mNetFilePath == " + mNetFilePath);				
			Logger.log(Tag,getClass().getName() + ":mNetMode == " + mNetMode);
			Logger.log(Tag,getClass().getName() + ":StatusPref mNetFilePath == " + mNetFilePath);				
			Logger.log(Tag,getClass().getName() + ":StatusPref mNetMode == " + mNetMode);
			AsrPrefs.setFilePath(mContext, mNetFilePath, mNetMode);
			AsrPrefs.setNetMode(mContext, mNetMode);
			AsrClientHolder.createClient(mNetMode);
		}	
	}
	
	//取不同的皮肤类型
	private int getStyle(){
		// Reads the "style" int from the "snda.speech" preferences, defaulting to -1. A stored 1
		// gives 1; a stored 5 or a missing key returns the previous mStyle (initially 2).
		int type = 0;
		SharedPreferences prefs = mContext.getSharedPreferences(
				"snda.speech", Context.MODE_PRIVATE);
		type = prefs.getInt("style", -1);
		if(type>=0 && type<=2){
			mStyle = type;
		}
		return mStyle;
	}
	
	//获取设备唯一标识符IMEI
	private String getUserPhoneImei(Context mContext) {
		// "phone" is the telephony service name; getDeviceId returns the device identifier.
		return ((TelephonyManager)mContext.getSystemService("phone")).getDeviceId();
	}
	
	private void initListener() {
		// This map is handed to both recognition threads, which fill it under the keys "online"
		// and "offline" read by needPlay and parseResult.
		mRecognizerResult = new HashMap<String, ArrayList<SndaResult>>();
		mUiThreadHandler = new CallbackHandler(mClientListener);
	}
	
	/**
	 * 离线识别是否已结束
	 */
	final boolean isOfflineEngineFinished(){
    	// A thread that was never created counts as finished, so an unused engine never holds up
    	// needPlay.
    	if(mOfflineRecognizeThread != null){
    		return mOfflineRecognizeThread.isEngineFinished();
    	} else {
    		return true;
    	}
	}
	
	/**
	 * 在线识别是否已结束
	 */
	final boolean isOnlineEngineFinished(){
    	// As above, a missing online thread counts as finished.
    	if(mOnlineRecognizeThread != null){
    		return mOnlineRecognizeThread.isEngineFinished();	
    	} else {
    		return true;
    	}
	}	

	//动态加载so文件
	private void loadLibrary(int mMode){
		// The VAD library is always loaded. Mode 0 adds the online libraries, mode 1 the offline
		// one, and mode 2 or any other value both.
		loadVadLib();
		switch(mMode){
			case 1: // 离线
				loadOfflineLib();
				break;
			case 0: // 在线
				loadOnlineLib();
				break;
			case 2: // 混合
				loadOnlineLib();
				loadOfflineLib();
				break;
			default:
				loadOnlineLib();
				loadOfflineLib();
		}
	}
	
	private void loadOfflineLib() {
		Logger.log(Tag,"loadOfflineLib...");
		// A library is reloaded only when LibraryLoader reports the named .so file out of date.
		if(!LibraryLoader.isLibraryUpToDate("librecog.so", mContext)){
			LibraryLoader.loadAsrLibrary(mContext);
		}
	}

	private void loadOnlineLib() {
		Logger.log(Tag,"loadOnlineLib...");
		// Online recognition needs the client library and the AMR encoder library.
		if(!LibraryLoader.isLibraryUpToDate("libasrclient.so", mContext)){
			LibraryLoader.loadAsrLibrary(mContext);
		}

		if(!LibraryLoader.isLibraryUpToDate("libamrencode.so", mContext)){
			LibraryLoader.loadAmrEncodeLibrary(mContext);
		}
	}

	private void loadVadLib() {
		Logger.log(Tag,"loadVadLib...");
		if(!LibraryLoader.isLibraryUpToDate("libvad.so", mContext)){
			LibraryLoader.loadVadLibrary(mContext);
		}
	}
	
	/*
	 * 判断是否需要播放提示音
	 * type 为 0：识别已结束或已有结果
	 * 其它：识别已结束或需要终止
	 */
	private boolean needPlay(int type) {
	    
		// For type 0, each engine the mode uses must be finished or already have results; mode 2
		// needs both. Example: in mode 2 with online finished and offline still running without
		// results, this returns false.
		if (type == 0)
		{
			if (mEngineMode == 1) {
				if(isOfflineEngineFinished() || mRecognizerResult.get("offline") != null) {
					return true;
				}
			} else if(mEngineMode == 0) {
				if(isOnlineEngineFinished() || mRecognizerResult.get("online") != null) {
					return true;
				}
			} else if(mEngineMode == 2) {
				if((isOfflineEngineFinished() || mRecognizerResult.get("offline") != null) &&
				   (isOnlineEngineFinished() || mRecognizerResult.get("online") != null)){
					return true;
				}
			}
		}
		else
		{
			// For other types, stop requests override: mNeedStop alone returns true. Otherwise
			// every engine in use must be finished. Modes outside 0..2 always give false.
			if (mEngineMode == 1) {
				Logger.log(Tag, "needplay + end = " + isOfflineEngineFinished());
				if(isOfflineEngineFinished() || mNeedStop) {
					return true;
				}
			} else if(mEngineMode == 0) {
				if(isOnlineEngineFinished() || mNeedStop ) {
					return true;
				}
			} else if(mEngineMode == 2) {
				if((isOfflineEngineFinished() && isOnlineEngineFinished()) || mNeedStop ){
					return true;
				}
			}
		}
		return false;
	}

	private boolean netStatusCheck() {
		boolean netstatus = false;
		// True only when an active network exists and reports isAvailable; Wi-Fi and other types
		// are treated alike, and no active network gives false.
		ConnectivityManager connectivityManager = (ConnectivityManager)mContext.getSystemService((Context.CONNECTIVITY_SERVICE));
		NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
		if (activeNetInfo == null) {
			netstatus = false;
		}
		else{
			if (activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI) {
				if (activeNetInfo.isAvailable() == true) {
					netstatus =true;
				}
				else{
					netstatus = false;
				}
			}
			else{
				if (activeNetInfo.isAvailable() == true) {
					netstatus =true;
				}
				else{
					netstatus = false;
				}
			}
		}
		return netstatus;
	}
	
    /*
     * 终止后处理：重置参数，关闭线程
     */
	final void onRecognizeCancel(){
		Logger.log(Tag,"onRecognizeCancel...");
		// setNeedBack(false) on each thread before stopping, so a cancel does not expect their
		// results.
		if(mOnlineRecognizeThread != null) {
			mOnlineRecognizeThread.setNeedBack(false);
		}
		if(mOfflineRecognizeThread != null) {
			mOfflineRecognizeThread.setNeedBack(false);
		}
		// Finish code 1 marks an aborted session; stopRecognizeTask copies it to the recognition
		// threads.
		mFinishCode = 1;
		// 主动取消，不需要识别后处理
		mNeedStop = true;
		stopRecognizeTask(mFinishCode);
		dismiss(); 
	}
	
   /*
	* 点击开始按钮后，上次服务已终止则启动录音
	*/
	private void onRecognizeStart(){
		Logger.log(Tag,getClass().getName() + ":onRecognizeStart...");
		// Recording starts only when Logger.statusMap records "stop" as true, meaning the earlier
		// service has ended.
		if(Logger.statusMap.containsKey("stop") && Logger.statusMap.get("stop")){
			if(!bIsRecording){
				startRecordTask();
			}
		} else { //上次服务未终止
			Logger.log(Tag,getClass().getName() + ":onRecognizeStart... & latest service not done!");
		}
	}
	
    private void onRecognizeStop() {
		Logger.log(Tag, "onRecognizeStop...");
		// Code 0 means a normal end. Only the record thread is stopped, and the progress spinner
		// is shown while results are awaited.
		mFinishCode = 0;
		mNeedStop = true;
		stopRecordTask(0);
		Logger.log(Tag, "onRecognizeStop... normallly out ");
	}
	
	/**
	 * 点击重试按钮后，网络可用时重新开始录音
	 */
	private void onRecognizeTryAgain() {
		// A retry needs a network even in offline mode. If a network exists but recording is
		// already on, nothing happens.
		if(!bIsRecording && netStatusCheck()) {
			bIsRecording = true;
			updateLayout(MODE_START_RECORD);			
			startRecordTask();
		} else if(!netStatusCheck()){
			mRecognizeListener.onError(new SndaError(1, SndaError.RECOGNIZE_PROGRESS_NORMAL_ERR));			
		}
	}	
	
	// 解析在线参数，设置服务参数
	private boolean parseAsrParams() {
		
		boolean ret=true;
		
		//解析鉴权参数
		try {
			Logger.log(Tag, "mAuthorities = " + mAuthorities);
			// Authorization parameters are applied before session parameters. A SndaError goes to
			// onError and returns false, so onCreate does not start recording.
			ParamParser.applyAppParams(mSessionInfo, mAuthorities);
			ParamParser.applySessionParams(mSessionInfo, mSessionParams);
		} catch (SndaError e) {
			Logger.log(Tag, "online params check : parseMSCParams err!");				
			Logger.log(Tag, "online params check : " + e.getErrMsg());
			mRecognizeListener.onError(e);
			ret = false;
		}
		
		return ret;
	}

	/**
	 * 解析成字符
	 */
	final String parseResult(){
		// The "\n" and label appends are wiped by delete(0, length) before any text is added, so
		// only result texts reach the JSON.
		StringBuilder onlineResult = new StringBuilder();
		JSONObject onlineJson = new JSONObject();
		JSONObject alwaysJson = new JSONObject();
		JSONArray jsonArray = new JSONArray();
		onlineResult.append("\n");
		//online
		onlineResult.append("online result :"); 
		onlineResult.delete(0, onlineResult.toString().length());
		if(mRecognizerResult.get("online")!=null){
			// Online fragments are joined in list order, e.g. ["你", "好"] gives "你好".
			for(SndaResult item:mRecognizerResult.get("online")){
				onlineResult.append(item.text);
			}
		    try {
		    	onlineJson.put("online_result", onlineResult.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}	
		} 
		onlineResult.append("\n");
		//offline
		onlineResult.append("offline result :");  
		onlineResult.delete(0, onlineResult.toString().length());
		// The scores come from the last offline item; with no offline results the offline object
		// is omitted.
		float cmscore = 0,vlscore = 0;
		if(mRecognizerResult.get("offline")!=null) { 
			for(SndaResult item:mRecognizerResult.get("offline")){ 
				onlineResult.append(item.text);
				cmscore = item.getCMScore(); 
				vlscore = item.getVLScore();
			}
		    try {
		    	alwaysJson.put("offline_result", onlineResult.toString());
				alwaysJson.put("cm_score", cmscore);
				alwaysJson.put("vl_score", vlscore);
				jsonArray.put(alwaysJson);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} 
		// The online object is always appended, as {} when there are no online results. Example:
		// offline ["ab"] and online ["c"] give
		// [{"offline_result":"ab","cm_score":..,"vl_score":..},{"online_result":"c"}].
		jsonArray.put(onlineJson);
		
		return jsonArray.toString();
	}

	final void saveCompareText(String onlineResult) throws IOException{
		Logger.log(Tag,"saveCompareText in make dirs ");
		Logger.log(Tag,"saveCompareText in text =" +onlineResult);
		// Creates mFilePath if needed and overwrites <mFilePrix>.txt with the text in the platform
		// default charset.
		File saveDir = new File(mFilePath);
		if(!saveDir.exists()){   
			saveDir.mkdirs();
		}
		File saveFile = new File(saveDir,mFilePrix+".txt");
		Logger.log(Tag,"saveCompareText in + saveFile = " +saveFile);
		FileOutputStream outpuStream;
		outpuStream = new FileOutputStream(saveFile);
		outpuStream.write(onlineResult.getBytes());
		outpuStream.close();
	}
	
	final void sendError(SndaError e) {
		Logger.log(Tag, "sendError in...");
		Logger.log(Tag, "online result = " + String.valueOf(mRecognizerResult.get("online")));
		Logger.log(Tag, "offline result = " + String.valueOf(mRecognizerResult.get("offline")));
		Logger.log(Tag, "needPlay = " + needPlay(1));
		// Errors are handled only while the dialog is showing or its buttons are hidden.
		if(mIsShowing || !mButtonVisible) {
			// When results already exist and all engines are done (or a stop was requested), the
			// results are sent instead and the error is dropped.
			if((mRecognizerResult.get("online") != null || mRecognizerResult.get("offline") != null) && needPlay(1)) {
				sendResult(mRecognizerResult,mLast);
				Logger.log(Tag, "has result so just return & not send err to app");
				return;
			}
			if(needPlay(1)){
				Logger.log(Tag, "play audio in...");
				// Player 2 is the error tone, skipped when beeps are off or its slot is empty.
				if(PlayerHolder.players.get(2) != null && mPlayerEnable) {
					PlayerHolder.players.get(2).start();
				}
			}
			//dismiss loading view
			if(mProgressDlg != null && mProgressDlg.isShowing()) {
				mProgressDlg.dismiss();
			}
			// The error reaches the app through onEnd only once needPlay(1) holds.
			if(e != null && needPlay(1)) {
				Logger.log(Tag, "sendError in... send err msg");
				//send error to client
				mListener.onEnd(e);
			}
			if(mSndaError != null) {
				 mSndaError = null;
			}
		}
	}

	/*
	 * 发送识别结果至客户端
	 */
	final void sendResult(HashMap<String,ArrayList<SndaResult>> results, boolean last){
		Logger.log(Tag, "sendResult in ...");
		// Same gate as sendError. Partial results pass through with last=false, and mListener
		// decides what to do with them.
		if(mIsShowing || !mButtonVisible){
			// The result tone and SaveRecordsTask run only when every engine in use is finished or
			// a stop was requested.
			if(needPlay(1)){
				if(PlayerHolder.players.get(1) != null && mPlayerEnable){
					PlayerHolder.players.get(1).start();	
				}
				new SaveRecordsTask(this).execute("");
			}
			//dismiss loading view
			if(mProgressDlg != null && mProgressDlg.isShowing()){
				mProgressDlg.dismiss();
			}
			//send result to client
			Logger.log(Tag, "mListener =" + mListener);
			mListener.onResults(results,last);
			Logger.log(Tag, "sendResult out...");
		}
	}
	
	private static void setAlertIconVisible(boolean visible) {
		// Hidden uses GONE, so the icon takes no layout space.
		if(visible == true) {
			mAlert.setVisibility(View.VISIBLE);
		} else {
			mAlert.setVisibility(View.GONE);
		}
	}

	private void setAppInfos(String engine, String authorities) {
		this.mEngine = engine; 
		this.mAuthorities = authorities;
	}

	private void setAsrParams(String params) {
		this.mOnlineSessionParams = params;
	}

	private void setAuthorities(String authorities) {
		this.mAuthorities = authorities;
	}

	private void setDisablePartialResult(boolean disable) {
		// Disabling partial results sets session mode 1, enabling sets 0; the call does nothing
		// before mSessionInfo exists.
		if(mSessionInfo != null) {
			if(disable == true) {
				mSessionInfo.setMode(1);
			} else {
				mSessionInfo.setMode(0);
			}
		}				
	}

	private void setEnableNlp(boolean enable) {
		// The flag is stored through setSpeed as 1 or 0.
		mSessionInfo.setSpeed(enable?1:0);
	}
		
	private void setOfflineResultMode(boolean bAll) {
	}

	private void setEnableSaveRecords(boolean enable) {
		// The flag is stored through setPunctuation as "yes" or "no"; startRecording logs this
		// value.
		mSessionInfo.setPunctuation(enable?"yes":"no");			
	}

	private void setEngine(String engine) {
		mEngine = engine;
	}

	private void setGrammarContens(HashMap<String, String[]> grammarContents) {		
	}
		
	static void setHeaderText(String text) {
		// Does nothing before onCreate has bound mTitle.
		if(mTitle != null) {
			mTitle.setText(text);
		}
	}

	final void setProgressBarVisible() {
		// Runs only while the progress frame is hidden, so repeated calls do not restart the spin.
		if(mProgress.getVisibility() != View.VISIBLE) {
	        if(mProgress != null) {
	            mProgress.setVisibility(View.VISIBLE);
	        }           
            // One linear 1.5 s turn from 0 to 359 degrees around the image centre; repeat count 0
            // means a single run, and ProgressRotateListener receives the animation.
            RotateAnimation mRotateAnimation = new RotateAnimation(0f, 359f,  
                    Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
            mRotateAnimation.setDuration(1500);
            mRotateAnimation.setFillAfter(false);
            mRotateAnimation.setFillBefore(false);
            mRotateAnimation.setRepeatCount(0);
            mRotateAnimation.setInterpolator(new LinearInterpolator());
            mRotateAnimation.setAnimationListener(new ProgressRotateListener(this, mRotateAnimation));
            if(mProgressFG != null){
                mProgressFG.startAnimation(mRotateAnimation);
            }
        }
	}

    /*
     * 设置保存录音文件的路径
     */

	private void setRecordFileInfo(String mFilePath, String prifix) {
		// An empty path keeps the default. The parameter shadows the field, so the slash test
		// reads the parameter: "/sdcard/rec" becomes "/sdcard/rec/".
		if(!TextUtils.isEmpty(mFilePath)) {
			this.mFilePath = mFilePath;
			if (!mFilePath.endsWith("/")) {
				this.mFilePath += "/";
			 }
		}
		// A non-empty prefix renames the saved file and replaces the offline session id.
		if(!TextUtils.isEmpty(prifix)) {
			mFilePrix = prifix;
			mOfflineSessionId = prifix;
		}
		Logger.log(Tag,"mFilePrix = "+mFilePrix+"; mSessionId = "+mOfflineSessionId);
		Logger.log(Tag, "mFilePath = " + this.mFilePath);
	}
	
	private static void setResult(String text, boolean bVisible) {
		// Showing text hides the progress frame so the two never overlap.
		if(bVisible == true) {
			mProgress.setVisibility(View.GONE);
			mResult.setText(text);
			mResult.setVisibility(View.VISIBLE);
		} else {
			mResult.setVisibility(View.GONE);
		}
	}

	final void setStart(boolean enabled){
		// Has no effect when buttons are hidden; the text colour follows the skin from getStyle.
		if(mButtonVisible){
			mStart.setEnabled(enabled);
			if(enabled){
				mStart.setTextColor(normal_text_color[getStyle()]);
			} else {
				mStart.setTextColor(btn_disable_text_color[getStyle()]);
			}
		}
	}
	
	final void startRecognizeTask(AudioQueue onlineRecordQueue, AudioQueue offlineRecordQueue, int volumeThreshold,int engine_type) {
		// Mode 0 starts only the online thread, mode 1 only the offline one, and mode 2 both. Each
		// writes into the shared mRecognizerResult.
		if(mEngineMode == 0||mEngineMode == 2){
			mOnlineRecognizeThread = new OnlineRecognizeThread(mContext, mRecognizeListener, onlineRecordQueue, mSessionInfo, mRecognizerResult,engine_type); 
            mOnlineRecognizeThread.start();
		}		
		if(mEngineMode == 1||mEngineMode == 2){
			mOfflineRecognizeThread = new OfflineRecognizeThread(mContext,mRecognizeListener, offlineRecordQueue, mSessionInfo, mRecognizerResult,engine_type);	
			// The offline thread is given the engine and net id that AsrClientHolder keeps for
			// mNetMode.
			mOfflineRecognizeThread.setEngine(AsrClientHolder.getEngine(mNetMode),AsrClientHolder.getNetId(mNetMode));
			mOfflineRecognizeThread.start();			
		}
	}
	
	// 开始播放请说话提示音，播放完成后启动录音
	private void startRecordTask() {
		Logger.log(Tag, "start play tone in...");
		
		// Queues match the mode: the online queue exists unless the mode is 1, the offline queue
		// unless it is 0, and mode 2 gets both.
		if(mEngineMode != 1){
			mOnlineRecordQueue = new AudioQueue();
		}
		if(mEngineMode != 0){
			mOfflineRecordQueue = new AudioQueue();
		}

		// Only pure online mode requires a network. Setting mNeedStop first lets needPlay(1) pass,
		// so sendError can report the error.
		if(mEngineMode == 0 && netStatusCheck() == false)
		{
			mNeedStop = true;
			mRecognizeListener.onError(new SndaError(1, SndaError.RECOGNIZE_PROGRESS_NORMAL_ERR));				
		}
		else{
			mFinishCode = 0;			
			// With the start tone available, recording begins in onCompletion after the tone ends.
			if (PlayerHolder.players.get(0) != null && mPlayerEnable)
			{
				PlayerHolder.players.get(0).start();
				PlayerHolder.players.get(0).setOnCompletionListener(this);
			}
			setHeaderText("启动录音...");
			if(mVolume != null){
				mVolume.setVisibility(View.VISIBLE);
			}
			// With beeps disabled or the start tone (player 0) missing, recording starts right
			// away. Otherwise it starts from onCompletion once the start tone finishes.
			if(!mPlayerEnable || PlayerHolder.players.get(0) == null)startRecording();			
		}
	}
	
	// 启动录音线程，绑定相关录音缓存队列
	private void startRecording() {
		Logger.log(Tag, "startRecording + savaasr = " + mSessionInfo.getPunctuation());
		// Clears the previous error flag and result text before recording starts.
		mErr = false;

		setResult(null, false);
		bIsRecording = true;
		updateLayout(MODE_START_RECORD);
		Logger.log(Tag, "startRecording + mOnlineRecordQueue = " + mOnlineRecordQueue);
		Logger.log(Tag, "startRecording + mOfflineRecordQueue = " + mOfflineRecordQueue);
		try {
					// One queue is null in single-engine modes; RecordThread also gets the path
					// and prefix for saving audio and the volume view to animate.
					mRecordThread = new RecordThread(mRecognizeListener, mContext,
							mOnlineRecordQueue, mOfflineRecordQueue,
							mSessionInfo,
							mEngineMode,
							mFilePath,mFilePrix,mVolume);	
			mRecordThread.start();
		} catch (FileNotFoundException e) {
			// A FileNotFoundException is only printed, so no error reaches the listener; a
			// SndaError is reported through onError.
			e.printStackTrace();
		} catch (SndaError e) {
			e.printStackTrace();
			mRecognizeListener.onError(e);
		}
	}
			
    /*
     * 停止识别任务：结束录音线程，并将结束码传给识别线程
     */
	private void stopRecognizeTask(int finishcode) {
		Logger.log(Tag,"stopRecognizeTask...");
		// The record thread is stopped and the reference dropped, so a later stop call does
		// nothing.
		if(mRecordThread != null) 
		{
			Logger.log(Tag, "mRecordThread == " + mRecordThread);
			Logger.log(Tag,"set finish == true...");
			mRecordThread.setStop(true);
			mRecordThread = null;
		}
		// The finish code (0 normal, 1 aborted) is written straight into each recognition thread.
		if(mOnlineRecognizeThread != null) {
			mOnlineRecognizeThread.finishCode = finishcode;
		}
		if(mOfflineRecognizeThread != null) {
			mOfflineRecognizeThread.finishCode = finishcode;
		}
	}
	
	// 停止录音：隐藏音量条，显示进度动画，结束录音线程
	private void stopRecordTask(int finishcode) {
		Logger.log(Tag, "stopRecordTask in + finishcode = " + finishcode);	
		// Hides the volume bar, shows the spinner and stops recording; the recognition threads are
		// left to finish the queued audio.
		if(mVolume != null){
			mVolume.setVisibility(View.GONE);
		}
		setHeaderText( "停止录音...");
		setProgressBarVisible();
		if(mRecordThread != null) {
			mRecordThread.setStop(true);
			mRecordThread = null;
		}
	}
	
   /* 
    * 根据模式更新界面按钮及提示
	*/
	final void updateLayout(int code){
		// Recording shows "停止" and hides retry; the end mode restores "开始"; the retry mode swaps
		// start for retry. Both remaining modes leave only cancel, with the wide background, and
		// client init also shows the spinner.
		if(code == MODE_START_RECORD) {
			if(mButtonVisible){
				mStart.setText("停止");     
            	setStart(true);
				mStart.setVisibility(View.VISIBLE);
				mTryAgain.setVisibility(View.GONE);
			}
			setAlertIconVisible(false);			
		} else if(code == MODE_END_RECORD) {
			if(mButtonVisible){
				mStart.setText("开始");
				mStart.setVisibility(View.VISIBLE);				
			}
		} else if(code == MODE_TRY_AGAIN) {
			if(mButtonVisible){
				mStart.setVisibility(View.GONE);
				mTryAgain.setVisibility(View.VISIBLE);
			}			
		} else if(code == MODE_AUTO_DISMISS) {
			setStart(false);
			if(mButtonVisible){
				mStart.setVisibility(View.GONE);
				mTryAgain.setVisibility(View.GONE);
				mCancel.setVisibility(View.VISIBLE);
	            mCancel.setBackgroundDrawable(mCancelButtonSpecialBg);				
			}
		} else if(code == MODE_INIT_CLIENT) {
			setProgressBarVisible();
			if(mButtonVisible){
				mStart.setVisibility(View.GONE);
				mTryAgain.setVisibility(View.GONE);
				mCancel.setVisibility(View.VISIBLE);
	            mCancel.setBackgroundDrawable(mCancelButtonSpecialBg);				
			} 
			// The header shows the init status text stored in AsrPrefs.
			setHeaderText(AsrPrefs.getInitStatus(mContext));
		}
	}
	/**
	 * 强制终止识别
	 * @param bcallback  终止时直接返回结果
	 */
	public void SuspendRecognize(boolean bcallback){
		Logger.log(Tag,"onRecognizeAbort in ...");
		// bcallback true keeps the threads' callbacks and uses finish code 0; false plays the
		// error tone and uses code 1.
		if(mOnlineRecognizeThread != null) {
			mOnlineRecognizeThread.setNeedBack(bcallback);
		}
		if(mOfflineRecognizeThread != null) {
			mOfflineRecognizeThread.setNeedBack(bcallback);
		}
		if(!bcallback){
			if(PlayerHolder.players.get(2) != null && mPlayerEnable){
				PlayerHolder.players.get(2).start();
			}
			mFinishCode = 1;
		}
		else{
			mFinishCode = 0;
		}
		Logger.log(Tag,"onRecognizeAbort in ...mFinishCode = "+mFinishCode);
		// 主动取消，不需要识别后处理
		mNeedStop = true;
		stopRecognizeTask(mFinishCode);
		dismiss();
		Logger.log(Tag,"onRecognizeAbort out ...");
	}

	/*
	 * 关闭对话框：发送session id，释放识别线程及录音线程
	 */
	@Override
	public void dismiss() {
		Logger.log(Tag, "dismiss in ... + mIsShowing = " + mIsShowing);
		// Cleared first, so callbacks arriving later are forwarded only when buttons are hidden.
		mIsShowing = false;
		//发送session ID
		if(mListener != null && !mSessionIdHasSend){
			Logger.log(Tag, "dismiss in ... + send session id");
			mSessionIdHasSend = true;
			mListener.onSessionIdCallBack(mOnlineSessionId, mOfflineSessionId);
		}
		// Later button and back-key handlers test this reference, so their onError calls are
		// skipped after dismissal.
		if(mRecognizeListener != null) {
			mRecognizeListener = null;
		}
		if(mOnlineRecognizeThread != null) {
			mOnlineRecognizeThread = null;
		}
		if(mOfflineRecognizeThread != null) {
			mOfflineRecognizeThread = null;
		}
		// When buttons are hidden and recording was on, a translucent loading dialog stays up
		// until sendResult or sendError closes it.
		if(bIsRecording){
			if(!mButtonVisible) {
				mProgressDlg = new Dialog(mContext, android.R.style.Theme_Translucent);
				try {
					mProgressDlg.setContentView(ImageParser.inflateLayout(mContext, "layout_dialog", null));
					mProgressDlg.show();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			bIsRecording = !bIsRecording;
		}
		// Ensures recording stops even when dismiss is called directly.
		if(mRecordThread != null) {
			mRecordThread.setStop(true);
			mRecordThread = null;
		}		
		if(mVolume != null) {
			mVolume = null;
		}
		Logger.log(Tag, "test in = " + mIsShowing);
		super.dismiss();
		Logger.log(Tag, "test out = " + mIsShowing);
	}

	/**
	 * 手动关闭当前的识别对话框
	 */
	public void dismissAsrDialog() {
		Logger.log(Tag, "dismissAsrDialog in ...");
		this.dismiss();
	}
	
	/*
	 * 获取识别引擎是否结束
	 * 纯离线模式：返回离线结束状态
	 * 纯在线模式：返回在线结束状态
	 * 混合模式：两者均结束才返回true
	 */																		

	public boolean getEngineStatus() {
		// Unlike isOfflineEngineFinished, a missing thread yields false here; mode 2 needs both
		// threads to exist and be finished.
		boolean status = false;
		if(mEngineMode == 1){
			if(mOfflineRecognizeThread != null){
				return mOfflineRecognizeThread.isEngineFinished();
			}
		}else if(mEngineMode == 0){
			if(mOnlineRecognizeThread != null){
				return mOnlineRecognizeThread.isEngineFinished();
			}
		}else if(mEngineMode == 2){
			if(mOfflineRecognizeThread != null &&  mOnlineRecognizeThread != null){
				status = mOfflineRecognizeThread.isEngineFinished() && mOnlineRecognizeThread.isEngineFinished();
			}
		}
		return status;
	}

	/*
	 * 是否正在录音
	 */
	public boolean getRecordingStatus() {
		return bIsRecording;
	}
	
	//获取sdk版本
	public String getSdkVersion(){
		return SdkState.getVersion();
	}

	//sdk所有Log使能
	public void isDebug(boolean d){
		SdkState.setEnabled(d);
	}

	/*
	 * 回调
	 * 点击 开启、停止、重试、取消
	 * 有网络状态检查
	 */
	@Override
	public void onClick(View v) {
		Logger.log(Tag, "user click ...");

		// The action comes from the view's tag string set in the layout.
		String tag = v.getTag().toString();
		if(tag.equals("start_button")) {
			// The start button toggles: the first press begins recording, the next ends it
			// normally.
			if(!bIsRecording) {
				bIsRecording = true;
				updateLayout(MODE_START_RECORD);
				onRecognizeStart();				
			} else {
				bIsRecording = false;
				updateLayout(MODE_END_RECORD);
            	setStart(false);
				if(mRecognizeListener != null) {
					// Code 0 with the user-operation reason is reported before the stop runs.
					mRecognizeListener.onError(new SndaError(0, SndaError.RECOGNIZE_PROGRESS_USER_OPERATION));
				}
				onRecognizeStop();	
			}
		} 
		else if(tag.equals("cancel_button")) {
			// Cancel stops the recorder, reports code 1, then tears down the session and closes
			// the dialog.
			if(mRecordThread != null){
				mRecordThread.setStop(true);
			}
			if(mRecognizeListener != null) {
				mRecognizeListener.onError(new SndaError(1, SndaError.RECOGNIZE_PROGRESS_USER_OPERATION));
			}
			onRecognizeCancel();
		} else if(tag.equals("try_again_button")) {
			onRecognizeTryAgain();
		} 
		else if(tag.equals("client")) {
			// Opens the provider page in a browser; FLAG_ACTIVITY_NEW_TASK lets the dialog's
			// context start the activity.
			Intent mIntent = new Intent("android.intent.action.VIEW");
    		mIntent.setData(Uri.parse("http://speech.example"));
    		mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    		getContext().startActivity(mIntent);
		}
	}
	
	@Override
	public void onCompletion(MediaPlayer mp) {
	    
		Logger.log(Tag, "onCompletion in ...");		
		// Only player 0 gets this listener, so recording starts when the start tone ends.
		startRecording();
	}
	
	/*
	 * 初始化对话框内部控件
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.log(Tag, "onCreate in...");

		// Must run before setContentView, or the window refuses the feature.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		View view = null;
		try {
			view = ImageParser.inflateLayout(mContext, "ui", null);
			setContentView(view);
			// The root view is sized to the skin background measured in LoadDrawableFormAssets.
			ViewGroup.LayoutParams params = view.getLayoutParams();
			params.height = mDialogBg.getMinimumHeight();
			params.width = mDialogBg.getMinimumWidth();
			view.setLayoutParams(params);
			if(!ImageParser.drawableCache.containsKey("recorder_bg"))
				view.setBackgroundDrawable(this.imageParser.loadDrawable(mContext, "recorder_bg"));
			else
				view.setBackgroundDrawable(ImageParser.drawableCache.get("recorder_bg"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		// A transparent window leaves only the skin background visible.
		getWindow().setBackgroundDrawable(new ColorDrawable(0));
		//各种控件颜色set显示
		Spanned htmlString = Html.fromHtml("语音核心技术由<a href=\"http://speech.example\">远航科技</a>提供");
		SpannableString spannableString = new SpannableString(htmlString);
		// Spans are set by character index over the 13-character text: 0..7 is the lead-in, 7..11
		// the four-character link, 11..13 "提供".
		spannableString.setSpan(new ForegroundColorSpan(link_text_color[getStyle()]), 7, 11, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		spannableString.setSpan(new ForegroundColorSpan(normal_text_color[getStyle()]), 0, 7, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		spannableString.setSpan(new ForegroundColorSpan(normal_text_color[getStyle()]), 11, 13, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		// Widgets are found by tag because the layout is inflated through ImageParser.
		TextView client = (TextView) view.findViewWithTag("client");
		client.setOnClickListener(this);
		client.setText(spannableString); 
		mTitle = (TextView) view.findViewWithTag("text");
		mTitle.setTextColor(normal_text_color_merge);
		imageParser.applyTitleStyle(mTitle);
		mStart = (Button) view.findViewWithTag("start_button");
		// The start button reads "停止" at first because recording starts as soon as onCreate ends.
		mStart.setText("停止");
		mStart.setOnClickListener(this);
		mStart.setBackgroundDrawable(mStartButtonBg);
		mStart.setTextColor(normal_text_color[getStyle()]);
		mCancel = (Button) view.findViewWithTag("cancel_button");
		mCancel.setText("取消");
		mCancel.setOnClickListener(this);
		mCancel.setBackgroundDrawable(mCancelButtonNormalBg);
		mCancel.setTextColor(normal_text_color[getStyle()]);
		mTryAgain = (Button)view.findViewWithTag("try_again_button");
		mTryAgain.setText("重试一次");
		mTryAgain.setOnClickListener(this);
		mTryAgain.setBackgroundDrawable(mRetryButtonBg);
		mTryAgain.setTextColor(normal_text_color[getStyle()]);

		mStart.setVisibility(mButtonVisible?View.VISIBLE:View.GONE);
		mCancel.setVisibility(mButtonVisible?View.VISIBLE:View.GONE); 
		mResult = (TextView)view.findViewWithTag("error");
		mResult.setTextColor(normal_text_color[getStyle()]);		
		mVolume = (VolumeView) view.findViewWithTag("volumeview");
		if(mVolume != null){
			mVolume.setButtonVisible(mButtonVisible);
		}
		mAlert = (ImageView) view.findViewWithTag("alert");
    	Drawable bg_notice;
		if (!ImageParser.drawableCache.containsKey("recorder_notice"))			
			bg_notice = this.imageParser.loadDrawable(mContext, "recorder_notice");
		else
			bg_notice = ImageParser.drawableCache.get("recorder_notice"); 
		mAlert.setBackgroundDrawable(bg_notice);
		
        mProgress = (FrameLayout) view.findViewWithTag("progress");
        mProgressBG = (ImageView) view.findViewWithTag("progress_bg");
        if (!ImageParser.drawableCache.containsKey("recorder_animation_00"))			
        	mProgressBG.setBackgroundDrawable(this.imageParser.loadDrawable(mContext, "recorder_animation_00"));
        else
        	mProgressBG.setBackgroundDrawable(ImageParser.drawableCache.get("recorder_animation_00")); 	
        mProgressFG = (ImageView) view.findViewWithTag("progress_fg");
		if (!ImageParser.drawableCache.containsKey("waiting_animation"))			
			mProgressFG.setImageDrawable(this.imageParser.loadDrawable(mContext, "waiting_animation"));
		else
			mProgressFG.setImageDrawable(ImageParser.drawableCache.get("waiting_animation"));
		// Recording starts only when authorization and session parameters parse; otherwise the
		// error has already gone to onError.
		if (parseAsrParams() == true){
			startRecordTask();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back reports code 2, marks the session aborted, stops recording and dismisses; returning
		// true consumes the key.
		if(keyCode == KeyEvent.KEYCODE_BACK) {			
			if(mRecognizeListener != null) {
				mRecognizeListener.onError(new SndaError(2, SndaError.RECOGNIZE_PROGRESS_USER_OPERATION));
			}
			mFinishCode = 1;
			if (mRecordThread != null) {
				mRecordThread.setStop(true);
				mRecordThread = null;
			}
			dismiss();
		} else {
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}
	
	/*
	 * 设置参数
	 */

	public void setAsrClientInfo(String ip_address, short port_number) {
		// The address is stored through setGrammar and the port through setVolumeThreshold of
		// mSessionInfo.
		mSessionInfo.setGrammar(ip_address);
		mSessionInfo.setVolumeThreshold(port_number);
	}

	public void setBeepPlayerEnable(boolean enable) {
	    // Static, so it affects every dialog. Turning beeps off also makes recording start at once
	    // instead of after the start tone.
	    mPlayerEnable = enable;
	}
	
	public void setEnableLog(boolean enable){
		SdkState.setEnabled(enable);
	}
	
	public void setListener(SndaAsrListener listener){
		// Static, so the last listener set serves every dialog in the process.
		mListener = listener;
	}

	/*
	 * 显示对话框
	 */
	@Override
	public void show() {
		Logger.log(Tag, "mIsShowing = " + mIsShowing);
		// Repeated calls while showing are ignored; a new show resets mNeedStop so the session's
		// end depends on engine state again.
		if (!mIsShowing){
			mNeedStop = false;
			mIsShowing = true;
			super.show();
		}
	}
	
}

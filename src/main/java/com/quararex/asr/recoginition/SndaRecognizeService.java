/*
 * Drives one speech-recognition session that can use an online engine, an offline engine or both,
 * chosen by the engine type from EngineSettings. Construction reads settings, prepares three
 * shared tone players, builds session info from the device id, cancels a still-running earlier
 * service and loads native libraries. StartRecognize applies parameters, then startRecordTask
 * plays the start beep, and its completion (onCompletion) builds a RecordThread with the
 * per-engine AudioQueues. The recognition threads from startRecognizeTask get the shared
 * mRecognizerResult map, which needPlay, sendError and parseResult read under the keys online and
 * offline. Listener, record thread, instance and beep flag are static, so every instance shares
 * them.
 */
package com.quararex.asr.recoginition;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.quararex.asr.recoginition.settings.EngineSettings;
import com.quararex.asr.recoginition.settings.RecognizeParams;
import com.quararex.asr.recoginition.offline.AudioQueue;
import com.quararex.asr.recoginition.offline.CallbackHandler;
import com.quararex.asr.recoginition.offline.OfflineRecognizeThread;
import com.quararex.asr.recoginition.offline.OnlineRecognizeThread;
import com.quararex.asr.recoginition.offline.RecordThread;
import com.quararex.asr.recoginition.function.AsrClientHolder;
import com.quararex.asr.recoginition.function.AsrPrefs;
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

/**
 * Implements the completion callback so that recording can begin once the start beep has finished
 * playing.
 */
public class SndaRecognizeService implements MediaPlayer.OnCompletionListener {
    /**
     * Static flag set when recording starts and reported by getRecordingStatus; every instance
     * shares it.
     */
    public static boolean bIsRecording = false;

    public static int MODE_START_RECORD = 0;
    public static int MODE_END_RECORD = 1;
    public static int MODE_TRY_AGAIN = 2;
    public static int MODE_AUTO_DISMISS = 3;

    public static SndaAsrListener mAsrListener = null;
    /**
     * Set to the newest instance in the constructor, so a later construction replaces it.
     */
    private static SndaRecognizeService mInstance = null;
    /**
     * Static and shared; the stop methods call setStop and then null it, so null means this class
     * holds no record thread.
     */
    public static RecordThread mRecordThread = null;

    /**
     * Cleared by sendError on its error branch.
     */
    static SndaError mSndaError = null;

    /**
     * Net build mode read from the offline net in the constructor, or set by createNet. It selects
     * the AsrClientHolder engine that is cancelled and the engine and net id the offline thread
     * gets.
     */
    private static int mNetMode = 0;

    /**
     * The index into this array is the key in PlayerHolder.players: 0 is the start beep before
     * recording, 1 the result tone, 2 the error tone.
     */
    private static String[] media_name = {"sound_start.wav", "sound_result.wav", "sound_err_new.wav"};

    /**
     * Static, so setBeepPlayerEnable affects every instance; each tone checks it just before
     * starting.
     */
    private static boolean mPlayerEnable = true;

    final String Tag = SndaRecognizeService.class.getName();

    public String mAuthorities = "";
    public String mEngine = "";

    public RecognizeParams mSessionInfo = null;
    public String mSessionParams = "";

    /**
     * Created in initListener; under each key, a non-null list means that engine has produced
     * results.
     */
    HashMap<String, ArrayList<SndaResult>> mRecognizerResult = null;

    /**
     * Passed to sendResult from sendError; this class never changes it from false.
     */
    boolean mIsLast = false;

    CallbackHandler mUiThreadHandler = null;

    AudioQueue mOnlineRecordQueue = null;
    AudioQueue mOfflineRecordQueue = null;

    OnlineRecognizeThread mOnlineRecognizeThread = null;
    OfflineRecognizeThread mOfflineRecognizeThread = null;

    /**
     * 0 for a normal stop, 1 for cancel or for suspend without callback; stopRecognizeTask passes
     * it to the recognition threads.
     */
    int mFinishCode = 0;

    // 0 = online, 1 = offline, 2 = online and offline
    int mEngineMode = 2;

    // runtime status
    private boolean mOnlineEngineReady = true; // online engine in ready mode
    private boolean mOfflineEngineReady = true; // offline engine in ready mode

    private static SndaRecognizeService getInstance() {
        return mInstance;
    }

    private Context mContext;

    private String mFilePath = null;
    private String mFilePrix = null;
    private String mNetFilePath = null;

    /**
     * Set by stop, cancel, suspend and the no-network path; it lets needPlay(1) return true before
     * the engines finish.
     */
    protected boolean mNeedStop = false;

    /**
     * Field initializers run before the constructor body, so this adapter receives the instance
     * before settings, players and the result map exist.
     */
    public TimeoutListener mClientListener = new ServiceClientStatusListener(this);

    float mVolume = 0.0f;

    /**
     * Built the same way, before the constructor body runs; the recognition and record threads
     * report back through it.
     */
    public AsrStateListener mRecognizeListener = new RecognizeListenerAdapter(this);


    /**
     * Steps run in order: settings, record file names, tone players, session info, authorities,
     * cancelling an earlier service, libraries, then the result map and handler. needPlay and
     * sendError read the result map, so initListener must run before any recognition starts.
     */
    public SndaRecognizeService(Context context, SndaAsrEngine engine, SndaAsrOfflineNet SndaAsrOfflineNet) {

        mInstance = this;
        mContext = context;

        mEngineMode = EngineSettings.getInstance().getEngineType();
        mSessionParams = EngineSettings.getInstance().getSessionParams();
        Logger.log(Tag, getClass().getName() + ":mSessionParams =" + mSessionParams);

        InitRecordsFileInfo();

        InitSoundPlayerMap();

        // Session info is created from the TelephonyManager device id, which requires the
        // phone-state permission.
        mSessionInfo = RecognizeParams.create(getUserPhoneImei(mContext));

        mAuthorities = EngineSettings.getInstance().getAuthorities();

        // Only modes that use the offline engine cancel an earlier running service; mode 0 and
        // unknown modes skip this step.
        switch (mEngineMode) {

            case 1:
            case 2:

                clearOfflinEngineStatus(SndaAsrOfflineNet);

                break;
            case 0:
                break;

            default:
                break;
        }

        loadLibrary(mEngineMode);

        initListener();

    }

    /**
     * Builds the external storage path, then the package name, with one slash after each part,
     * e.g. /storage/emulated/0 becomes /storage/emulated/0/<package>/. The prefix is the creation
     * time in milliseconds unless setRecordFileInfo overrides it.
     */
    private void InitRecordsFileInfo() {
        mFilePath = Environment.getExternalStorageDirectory().getAbsolutePath();
        if (!mFilePath.endsWith("/")) {
            mFilePath += "/";
        }
        mFilePath += mContext.getPackageName();
        if (!mFilePath.endsWith("/")) {
            mFilePath += "/";
        }

        mFilePrix = String.valueOf(System.currentTimeMillis());
    }

    private void InitSoundPlayerMap() {
        // Players are built only while the shared map is empty, so the first instance creates them
        // and later instances reuse them.
        if (PlayerHolder.players.size() == 0) {
            for (int i = 0; i < media_name.length; i++) {

                // This local variable shadows the field mFilePath and points into the app's
                // internal files directory, not the record directory.
                String mFilePath = mContext.getFilesDir().getAbsolutePath();
                if (!mFilePath.endsWith("/")) {
                    mFilePath += "/";
                }
                mFilePath += media_name[i];

                OfflineDataLoader.isSoundFileReady(media_name[i], mContext);

                // Strips the extension before asking OfflineDataLoader to prepare the file, e.g.
                // sound_start.wav becomes sound_start.
                String temp_name = media_name[i].substring(0, media_name[i].indexOf("."));
                OfflineDataLoader.prepareSoundFile(mContext, temp_name);

                MediaPlayer maPlayer = new MediaPlayer();
                maPlayer.setOnErrorListener(new PlayerErrorListener(this));
                try {
                    FileInputStream fis = new FileInputStream(new File(mFilePath));
                    maPlayer.setDataSource(fis.getFD(), 0, fis.available());
                    // Preparation runs asynchronously and the player is stored right away; on
                    // IOException the slot stays empty, and every tone call checks for null.
                    maPlayer.prepareAsync();
                    PlayerHolder.players.put(i, maPlayer);
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
        }

    }

    /**
     * The net build mode is read first because the cancel below and later engine lookups in
     * startRecognizeTask depend on it.
     */
    private void clearOfflinEngineStatus(SndaAsrOfflineNet mSndaAsrOfflineNet) {

        mNetMode = mSndaAsrOfflineNet.getNetBuildMode();

        if (Logger.statusMap.containsKey("service")) {
            Logger.log(Tag, getClass().getName() + ":onRecognizeStart... & stop latest service!");
            Logger.log(Tag, getClass().getName() + ":value is " + Logger.statusMap.get("service"));
            // While the last service is marked running, its engine for this net mode is cancelled
            // and the mark is cleared; the body clears the flag it tests, so it runs once.
            while (Logger.statusMap.get("service")) {
                Logger.log(Tag, getClass().getName() + ":onRecognizeStart... & latest service not done!");
                if (AsrClientHolder.getEngine(mNetMode) != null) {
                    AsrClientHolder.getEngine(mNetMode).cancel();
                }
                Logger.statusMap.put("service", false);
            }
        }

    }

    /**
     * Null or empty paths become an empty string. Mode and path fields update either way, but the
     * path and mode are stored and a client created only when the path differs from the stored
     * one, so repeating the same path keeps the existing client.
     */
    private void createNet(String filePath, int net_mode) {
        mNetFilePath = filePath;
        mNetMode = net_mode;
        if (TextUtils.isEmpty(mNetFilePath)) {
            mNetFilePath = "";
        }

        if (!mNetFilePath.equals(AsrPrefs.getFilePath(mContext, mNetMode))) {

            Logger.log(Tag, getClass().getName() + ":mNetFilePath == " + mNetFilePath);
            Logger.log(Tag, getClass().getName() + ":mNetMode == " + mNetMode);
            Logger.log(Tag, getClass().getName() + ":StatusPref mNetFilePath == " + mNetFilePath);
            Logger.log(Tag, getClass().getName() + ":StatusPref mNetMode == " + mNetMode);
            AsrPrefs.setFilePath(mContext, mNetFilePath, mNetMode);
            AsrPrefs.setNetMode(mContext, mNetMode);
            AsrClientHolder.createClient(mNetMode);
        }
    }

    /**
     * 获取手机IMEI，用来作为创建Session的唯一参数。
     *
     * @return IMEI
     */
    private String getUserPhoneImei(Context ctx) {
        return ((TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
    }

    private void initListener() {
        mRecognizerResult = new HashMap<String, ArrayList<SndaResult>>();
        mUiThreadHandler = new CallbackHandler(mClientListener);
    }

    /**
     * With no thread the engine counts as finished, so an engine the mode never started does not
     * hold back needPlay.
     */
    final boolean isOfflineEngineFinished() {
        return mOfflineRecognizeThread != null ? mOfflineRecognizeThread.isEngineFinished() : true;
    }

    final boolean isOnlineEngineFinished() {
        return mOnlineRecognizeThread != null ? mOnlineRecognizeThread.isEngineFinished() : true;
    }

    /**
     * The VAD library loads in every mode; unknown modes load both engines, as mode 2 does.
     */
    private void loadLibrary(int mode) {

        loadVadLib();

        switch (mode) {

            case 0:
                loadOnlineLib();
                break;
            case 1:
                loadOfflineLib();
                break;
            case 2:
                loadOnlineLib();
                loadOfflineLib();
                break;
            default:
                loadOnlineLib();
                loadOfflineLib();
                break;
        }

    }

    private void loadOfflineLib() {

        Logger.log(Tag, "loadOfflineLib...");

        // Each library is loaded again only when LibraryLoader reports it out of date.
        if (!LibraryLoader.isLibraryUpToDate("librecog.so", mContext)) {
            LibraryLoader.loadAsrLibrary(mContext);
        }
    }

    private void loadOnlineLib() {

        Logger.log(Tag, "loadOnlineLib...");

        if (!LibraryLoader.isLibraryUpToDate("libasrclient.so", mContext)) {
            LibraryLoader.loadAsrLibrary(mContext);
        }

        if (!LibraryLoader.isLibraryUpToDate("libamrencode.so", mContext)) {
            LibraryLoader.loadAmrEncodeLibrary(mContext);
        }

    }

    private void loadVadLib() {

        Logger.log(Tag, "loadVadLib...");

        if (!LibraryLoader.isLibraryUpToDate("libvad.so", mContext)) {
            LibraryLoader.loadVadLibrary(mContext);
        }
    }

    /**
     * needcall 0 asks whether each engine the mode uses has finished or already stored a result;
     * any other value asks whether they have all finished or a stop was requested. Example: mode 2
     * with offline finished and online running gives false for needcall 1 unless mNeedStop is
     * true. Unknown modes give false.
     */
    private boolean needPlay(int needcall) {

        boolean status = false;

        if (needcall == 0) { // needplay

            if (mEngineMode == 1) {
                if (isOfflineEngineFinished() || mRecognizerResult.get("offline") != null) {
                    status = true;
                }
            } else if (mEngineMode == 0) {
                if (isOnlineEngineFinished() || mRecognizerResult.get("online") != null) {
                    status = true;
                }
            } else if (mEngineMode == 2) {
                if ((isOfflineEngineFinished() || mRecognizerResult.get("offline") != null)
                        && (isOnlineEngineFinished() || mRecognizerResult.get("online") != null)) {
                    status = true;
                }
            }

        } else { //needcall 

            if (mEngineMode == 1) {
                Logger.log(Tag, "needplay + end = " + mOfflineRecognizeThread.isEngineFinished());

                if (isOfflineEngineFinished() || mNeedStop) {
                    status = true;
                }
            } else if (mEngineMode == 0) {
                if (isOnlineEngineFinished() || mNeedStop) {
                    status = true;
                }
            } else if (mEngineMode == 2) {
                if ((isOfflineEngineFinished() && isOnlineEngineFinished()) || mNeedStop) {
                    status = true;
                }
            }

        }

        return status;

    }

    /**
     * Returns false when there is no active network, otherwise that network's availability; Wi-Fi
     * and other types are handled alike.
     */
    private boolean netStatusCheck() {

        boolean status = true;

        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo NetInfo = cm.getActiveNetworkInfo();
        if (NetInfo == null) {
            status = false;
        } else {

            int netType = NetInfo.getType();

            if (netType == ConnectivityManager.TYPE_WIFI) {
                // WIFI
                boolean isConnected = NetInfo.isAvailable();
                if (!isConnected) {
                    status = false;
                }
            } else {
                // MOBILE || NONE

                boolean isConnected = NetInfo.isAvailable();
                if (!isConnected) {
                    status = false;
                }
            }
        }

        return status;
    }

    /**
     * Authorities are applied first and session params on top of them. On SndaError the online
     * engine is marked not ready, the error goes to mRecognizeListener, and the false result keeps
     * StartRecognize from recording.
     */
    private boolean parseAsrParams() {

        boolean status = true;

        try {
            Logger.log(Tag, "mAuthorities = " + mAuthorities);
            ParamParser.applyAppParams(mSessionInfo, mAuthorities);
            ParamParser.applySessionParams(mSessionInfo, mSessionParams);
        } catch (SndaError e) {
            mOnlineEngineReady = false;
            Logger.log(Tag, "online params check : parseMSCParams err!");
            Logger.log(Tag, "online params check : " + e.getErrMsg());
            mRecognizeListener.onError(e);
            status = false;
        }

        return status;
    }

    /**
     * Returns a JSON array. When offline results exist, an object with the concatenated offline
     * text and scores comes first, then always an object with online_result, which is empty if
     * online produced nothing. Example: online texts a and b with no offline results give
     * [{"online_result":"ab"}].
     */
    final String parseResult() {

        float cm_score = 0;
        float vl_score = 0;

        JSONObject jsonObj_all = new JSONObject();
        JSONArray jsonArray = new JSONArray();

        StringBuilder result_online = new StringBuilder();
        result_online.append("\n");
        result_online.append("online result :");
        // The builder is emptied here, so only the result texts form the value.
        result_online.delete(0, result_online.toString().length());

        if (mRecognizerResult.get("online") != null) {
            for (SndaResult elem : mRecognizerResult.get("online")) {
                result_online.append(elem.text);
            }
            try {
                jsonObj_all.put("online_result", result_online.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        StringBuilder result_offline = new StringBuilder();
        result_offline.append("\n");
        result_offline.append("offline result :");
        result_offline.delete(0, result_offline.toString().length());

        if (mRecognizerResult.get("offline") != null) {
            for (SndaResult elem : mRecognizerResult.get("offline")) {
                result_offline.append(elem.text);
                // These are overwritten on each element, so the scores reported are those of the
                // last offline element.
                cm_score = elem.getCMScore();
                vl_score = elem.getVLScore();
            }
            try {
                JSONObject jsonObj_each = new JSONObject();
                jsonObj_each.put("offline_result", result_offline.toString());
                jsonObj_each.put("cm_score", cm_score);
                jsonObj_each.put("vl_score", vl_score);
                jsonArray.put(jsonObj_each);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        jsonArray.put(jsonObj_all);

        return jsonArray.toString();
    }

    /**
     * Writes to mFilePath plus mFilePrix plus .txt, creating directories first and replacing any
     * file of that name; getBytes uses the platform default charset.
     */
    final void saveCompareText(String localText) throws IOException {
        Logger.log(Tag, "saveCompareText in make dirs ");

        Logger.log(Tag, "saveCompareText in text =" + localText);

        File savedir = new File(mFilePath);
        if (!savedir.exists()) {
            savedir.mkdirs();
        }
        File saveFile = new File(savedir, mFilePrix + ".txt");
        Logger.log(Tag, "saveCompareText in + saveFile = " + saveFile);

        FileOutputStream outStream = new FileOutputStream(saveFile);
        outStream.write(localText.getBytes());
        outStream.close();
    }

    /**
     * When any engine has results and needPlay(1) allows the session to end, the results are
     * delivered instead of the error. Otherwise the error tone and onEnd each need needPlay(1),
     * and a null error only plays the tone.
     */
    final void sendError(SndaError error) {

        Logger.log(Tag, "sendError in...");
        Logger.log(Tag, "online result = " + mRecognizerResult.get("online"));
        Logger.log(Tag, "offline result = " + mRecognizerResult.get("offline"));

        Logger.log(Tag, "needPlay = " + needPlay(1));

        if ((mRecognizerResult.get("online") != null || mRecognizerResult.get("offline") != null) && needPlay(1)) {

            SndaRecognizeService.this.sendResult(mRecognizerResult, mIsLast);
            Logger.log(Tag, "has result so just return & not send err to app");

        } else {

            if (needPlay(1)) {
                Logger.log(Tag, "play audio in...");
                if (PlayerHolder.players.get(2) != null && mPlayerEnable) {
                    PlayerHolder.players.get(2).start();
                }
            }

            if (error != null && needPlay(1)) {
                Logger.log(Tag, "sendError in... send err msg");
                mAsrListener.onEnd(error);
            }

            // On this branch it is cleared whether or not an error was sent.
            if (mSndaError != null) {
                mSndaError = null;
            }
        }

    }

    /**
     * The result tone and the save-records task run only when needPlay(1) is true, but onResults
     * fires on every call, so intermediate results reach the app too. mAsrListener must have been
     * set first, or this throws NullPointerException.
     */
    final void sendResult(HashMap<String, ArrayList<SndaResult>> result, boolean isLast) {

        Logger.log(Tag, "sendResult in ...");

        if (needPlay(1)) {

            if (PlayerHolder.players.get(1) != null && mPlayerEnable) {
                PlayerHolder.players.get(1).start();
            }

            new ServiceSaveRecordsTask(this).execute("");

        }

        Logger.log(Tag, "mListener =" + mAsrListener);
        mAsrListener.onResults(result, isLast);

        Logger.log(Tag, "sendResult out...");
    }

    private void setAppInfos(String engine, String authorities) {
        mEngine = engine;
        mAuthorities = authorities;
    }

    private void setAsrParams(String sessionParams) {
        mSessionParams = sessionParams;
    }

    private void setAuthorities(String authorities) {
        mAuthorities = authorities;
    }

    /**
     * Mode 1 disables partial results and 0 enables them; with no session info nothing changes.
     */
    private void setDisablePartialResult(boolean disablePartialResult) {
        if (mSessionInfo != null) {
            if (disablePartialResult) {
                mSessionInfo.setMode(1);
            } else {
                mSessionInfo.setMode(0);
            }
        }
    }

    private void setEnableNlp(boolean enable_nlp) {
        mSessionInfo.setSpeed(enable_nlp ? 1 : 0);
    }

    private void setEnableSaveRecords(boolean enable_save) {
        mSessionInfo.setPunctuation(enable_save ? "yes" : "no");
    }

    private void setEngine(String engine) {
        mEngine = engine;
    }

    private void setGrammarContens(HashMap<String, String[]> hGrammarContens) {
    }

    /**
     * Level 1 for n-best results, 0 otherwise.
     */
    private void setOfflineResultMode(boolean nBest) {
        if (nBest) {
            mSessionInfo.setLevel(1);
        } else {
            mSessionInfo.setLevel(0);
        }
    }

    /**
     * Empty arguments keep the current values; a new path gets a trailing slash so file names can
     * be appended directly.
     */
    private void setRecordFileInfo(String FilePath, String FilePrix) {

        if (!TextUtils.isEmpty(FilePath)) {
            mFilePath = FilePath;
            if (!mFilePath.endsWith("/")) {
                mFilePath += "/";
            }
        }

        if (!TextUtils.isEmpty(FilePrix)) {
            mFilePrix = FilePrix;
        }

        Logger.log(Tag, "mFilePrix = " + mFilePrix);
        Logger.log(Tag, "mFilePath = " + mFilePath);
    }

    /**
     * Mode 0 or 2 starts the online thread and mode 1 or 2 the offline thread; both share the
     * session info and result map. The offline thread also gets the engine and net id for
     * mNetMode, which the constructor or createNet must already have set.
     */
    final void startRecognizeTask(AudioQueue onlineRecordQueue, AudioQueue offlineRecordQueue, int sampleRate, int engine_type) {

        if (mEngineMode == 0 || mEngineMode == 2) {

            mOnlineRecognizeThread = new OnlineRecognizeThread(mContext, mRecognizeListener, onlineRecordQueue, mSessionInfo, mRecognizerResult, engine_type);
            mOnlineRecognizeThread.start();

        }

        if (mEngineMode == 1 || mEngineMode == 2) {

            mOfflineRecognizeThread = new OfflineRecognizeThread(mContext, mRecognizeListener, offlineRecordQueue, mSessionInfo, mRecognizerResult, engine_type);
            mOfflineRecognizeThread.setEngine(AsrClientHolder.getEngine(mNetMode), AsrClientHolder.getNetId(mNetMode));
            mOfflineRecognizeThread.start();

        }

    }

    private void startRecordTask() {

        Logger.log(Tag, "start play tone in...");

        // Mode 2 gets both queues; each start creates new queues.
        if (mEngineMode != 1) {
            mOnlineRecordQueue = new AudioQueue();
        }

        if (mEngineMode != 0) {
            mOfflineRecordQueue = new AudioQueue();
        }

        // Only online-only mode checks the network. Setting mNeedStop first makes needPlay(1)
        // true, so with mode 0 and no active network sendError plays the error tone and calls
        // onEnd, and no recording starts.
        if (mEngineMode == 0 && !netStatusCheck()) {

            mNeedStop = true;
            sendError(new SndaError(2, SndaError.RECOGNIZE_PROGRESS_NORMAL_ERR));

        } else {

            mFinishCode = 0;

            if (PlayerHolder.players.get(0) != null && mPlayerEnable) {
                PlayerHolder.players.get(0).start();
                // The completion listener is registered after start; when the beep ends,
                // onCompletion starts recording.
                PlayerHolder.players.get(0).setOnCompletionListener(this);
            } else {
                // With the beep off or the start player missing there is no completion callback,
                // so recording must be started directly.
                startRecording();
            }

        }

    }

    /**
     * A FileNotFoundException is only printed, and an SndaError goes to mRecognizeListener; in
     * both cases the method returns before any thread is started.
     */
    private void startRecording() {

        bIsRecording = true;

        Logger.log(Tag, "startRecording + mOnlineRecordQueue = " + mOnlineRecordQueue);
        Logger.log(Tag, "startRecording + mOfflineRecordQueue = " + mOfflineRecordQueue);

        try {
            mRecordThread = new RecordThread(mRecognizeListener, mContext, mOnlineRecordQueue, mOfflineRecordQueue, mSessionInfo, mEngineMode, mFilePath, mFilePrix, null);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return;
        } catch (SndaError e) {
            e.printStackTrace();
            mRecognizeListener.onError(e);
            return;
        }

        // The thread is started only when the constructor succeeded.
        mRecordThread.start();

    }

    /**
     * Stops and releases the record thread, then writes finishCode into the public field of each
     * recognition thread that exists.
     */
    private void stopRecognizeTask(int finishCode) {

        Logger.log(Tag, "stopRecognizeTask...");

        if (mRecordThread != null) {
            Logger.log(Tag, "mRecordThread == " + mRecordThread);
            Logger.log(Tag, "set finish == true...");

            mRecordThread.setStop(true);
            mRecordThread = null;

        }

        if (mOnlineRecognizeThread != null) {
            mOnlineRecognizeThread.finishCode = finishCode;
        }

        if (mOfflineRecognizeThread != null) {
            mOfflineRecognizeThread.finishCode = finishCode;
        }

    }

    /**
     * Stops only recording and leaves the recognition threads and their finish codes untouched;
     * finishCode is only logged.
     */
    private void stopRecordTask(int finishCode) {

        Logger.log(Tag, "stopRecordTask in + finishcode = " + finishCode);

        if (mRecordThread != null) {
            mRecordThread.setStop(true);
            mRecordThread = null;
        }

    }

    /**
     * The recognition threads are told not to call back, stopped with finish code 1, and the app
     * gets onRecognizeCancel directly from here.
     */
    public void CancelRecognize() {

        Logger.log(Tag, "onRecognizeCancel...");

        if (mOnlineRecognizeThread != null) {
            mOnlineRecognizeThread.setNeedBack(false);
        }

        if (mOfflineRecognizeThread != null) {
            mOfflineRecognizeThread.setNeedBack(false);
        }

        mFinishCode = 1;

        mNeedStop = true;

        stopRecognizeTask(mFinishCode);

        mAsrListener.onRecognizeCancel();
    }

    /**
     * Recording starts only when the parameters apply cleanly; parseAsrParams has already reported
     * any error.
     */
    public void StartRecognize() {

        if (parseAsrParams()) {
            startRecordTask();
        }
    }

    /**
     * A normal stop: finish code 0 and mNeedStop are set, and only the record thread is stopped.
     */
    public void StopRecognize() {

        Logger.log(Tag, "onRecognizeStop...");


        mFinishCode = 0;
        mNeedStop = true;

        stopRecordTask(0);

        Logger.log(Tag, "onRecognizeStop... normallly out ");
    }

    /**
     * callback is handed to both recognition threads; when it is false the error tone plays and
     * the finish code is 1, otherwise 0.
     */
    public void SuspendRecognize(boolean callback) {

        Logger.log(Tag, "onRecognizeAbort in ...");
        if (mOnlineRecognizeThread != null) {
            mOnlineRecognizeThread.setNeedBack(callback);
        }

        if (mOfflineRecognizeThread != null) {
            mOfflineRecognizeThread.setNeedBack(callback);
        }

        if (!callback) {
            if (PlayerHolder.players.get(2) != null && mPlayerEnable) {
                PlayerHolder.players.get(2).start();
            }
            mFinishCode = 1;
        } else {
            mFinishCode = 0;
        }

        Logger.log(Tag, "onRecognizeAbort in ...mFinishCode = " + mFinishCode);

        mNeedStop = true;

        stopRecognizeTask(mFinishCode);

        Logger.log(Tag, "onRecognizeAbort out ...");

    }

    /**
     * Unlike isOfflineEngineFinished, a missing thread counts as not finished here. Mode 2 needs
     * both threads present and finished, and unknown modes return false.
     */
    public boolean getEngineStatus() {
        boolean release = false;

        if (mEngineMode == 1) {
            if (mOfflineRecognizeThread != null) {
                release = mOfflineRecognizeThread.isEngineFinished();
            }
        } else if (mEngineMode == 0) {
            if (mOnlineRecognizeThread != null) {
                release = mOnlineRecognizeThread.isEngineFinished();
            }
        } else if (mEngineMode == 2) {
            if (mOfflineRecognizeThread != null && mOnlineRecognizeThread != null) {
                if (mOfflineRecognizeThread.isEngineFinished() && mOnlineRecognizeThread.isEngineFinished()) {
                    release = true;
                } else {
                    release = false;
                }
            }
        }

        return release;
    }

    public boolean getRecordingStatus() {
        return bIsRecording;
    }

    public String getSdkVersion() {
        return SdkState.getVersion();
    }

    public void isDebug(boolean isDebug) {
        SdkState.enabled = isDebug;
    }

    /**
     * Called when the start beep registered in startRecordTask finishes; this is the beep path
     * into startRecording.
     */
    @Override
    public void onCompletion(MediaPlayer arg0) {
        Logger.log(Tag, "startRecording in ...");
        startRecording();
    }

    public void setAsrClientInfo(String ip_address, short port_number) {
        mSessionInfo.setGrammar(ip_address);
        mSessionInfo.setVolumeThreshold(port_number);
    }

    /**
     * Static, so it switches tones for every instance.
     */
    public void setBeepPlayerEnable(boolean playerEnable) {
        mPlayerEnable = playerEnable;
    }

    public void setEnableLog(boolean enableLog) {
        SdkState.setEnabled(enableLog);
    }

    /**
     * Static, so the listener set last receives the callbacks of every instance.
     */
    public void setListener(SndaAsrListener listener) {
        mAsrListener = listener;
    }

}

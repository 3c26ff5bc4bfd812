/*
 * Runs one online speech recognition session on its own thread. It checks connectivity, then
 * either reuses the shared native client from AsrClientHolder or builds a new one from a cached or
 * freshly resolved server address, and starts a session. While the engine is ready, it pulls audio
 * buffers from the AudioQueue and feeds them to the client. Each return code becomes a listener
 * callback, a partial result or an end state. After the loop, finishCode selects stopOnline for
 * the final result, cancelOnline, or nothing, and the queue is cleared. Results go into the
 * caller's map under the "online" key, while engineReady and engineFinished carry state between
 * the steps.
 */
package com.quararex.asr.recoginition.offline;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Message;
import android.text.TextUtils;

import com.quararex.asr.recoginition.SdkState;
import com.quararex.asr.recoginition.function.AsrClientHolder;
import com.quararex.asr.recoginition.function.AsrPrefs;
import com.quararex.asr.recoginition.function.Logger;
import com.quararex.asr.recoginition.function.SndaError;
import com.quararex.asr.recoginition.function.SndaResult;
import com.quararex.asr.recoginition.function.ServerAddressResolver;
import com.quararex.asr.recoginition.listener.AsrStateListener;
import com.quararex.asr.recoginition.settings.RecognizeParams;
import com.quararex.vii.nativeAsrClient;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Callers start it once per session and steer it from outside through setEnd, setNeedBack and the
 * public finishCode field, while isEngineFinished reports whether the session has ended.
 */
public class OnlineRecognizeThread extends Thread {

    private final String TAG = OnlineRecognizeThread.class.getName();

    /**
     * Loop exit flag, set by setEnd from outside or by run itself when the audio is exhausted, the
     * engine has finished or finishCode equals cancelCode.
     */
    private boolean finished;

    private RecognizeParams params;

    private AudioQueue audioSource;

    /**
     * Replaced in run before any use, either by the holder's shared client or by a new instance,
     * whenever the network check passes.
     */
    private nativeAsrClient asrClient = new nativeAsrClient();

    /**
     * Caller-owned map; every put stores the same accumulating sentenceResults list under
     * "online", so the caller sees all sentences gathered so far.
     */
    private HashMap<String, ArrayList<SndaResult>> results = null;

    /** 句子的结果 */
    private ArrayList<SndaResult> sentenceResults = null;

    private int reserved = 0;

    /** 取消 */
    private int cancelCode = 1;

    /** 结束方式：0 完成，取消，录音超时 */
    public int finishCode;

    /** 录音超时 */
    private int timeoutCode = 2;

    private boolean unusedFlag = false;

    private AsrStateListener listener = null;

    /** 是否return */
    private boolean needBack = true;

    private Context context = null;

    /** 引擎是否就绪 */
    private boolean engineReady = false;

    /** 错误码 */
    private int errorCode = -1;

    /** 结束标志 */
    private boolean engineFinished = false;

    /**
     * Never reassigned in this class, so a client already stored in AsrClientHolder is always
     * reused.
     */
    private boolean useExistingClient = true;

    /**
     * Only stores references and creates an empty sentenceResults list for this thread; no native
     * work happens until run.
     */
    public OnlineRecognizeThread(Context context, AsrStateListener listener, AudioQueue source, RecognizeParams params, HashMap<String, ArrayList<SndaResult>> results,
                int alternatives) {
        this.context = context;
        this.listener = listener;
        this.results = results;
        this.params = params;
        this.audioSource = source;
        this.sentenceResults = new ArrayList<SndaResult>();
    }

    /**
     * Maps native negative codes, and 1, to SndaError callbacks; any code not listed produces no
     * callback. For -1 and -2 the cached server IP is also cleared, so the next run resolves the
     * address again. For example, -2 yields SndaError(8, normal) plus an empty IP cache, and -8 is
     * the only code reported at the fatal level.
     */
    private void reportError(int err) {
        Logger.log(TAG, "checkErrMsg in + err =" + err);
        if (listener != null) {
            switch (err) {
                case -1:
                    listener.onError(new SndaError(9, SndaError.RECOGNIZE_PROGRESS_NORMAL_ERR));
                    // 强制下次重新取ip
                    AsrPrefs.setIpInfo(context, "");
                    break;
                case -2:
                    listener.onError(new SndaError(8, SndaError.RECOGNIZE_PROGRESS_NORMAL_ERR));
                    AsrPrefs.setIpInfo(context, "");
                    break;
                case -3:
                    listener.onError(new SndaError(11, SndaError.RECOGNIZE_PROGRESS_NORMAL_ERR));
                    break;
                case -4:
                    listener.onError(new SndaError(12, SndaError.RECOGNIZE_PROGRESS_NORMAL_ERR));
                    break;
                case -8:
                    listener.onError(new SndaError(9, SndaError.RECOGNIZE_PROGRESS_FATAL_ERR));
                    break;
                case -9:
                    listener.onError(new SndaError(10, SndaError.RECOGNIZE_PROGRESS_NORMAL_ERR));
                    break;
                case 1:
                    listener.onError(new SndaError(5, SndaError.RECOGNIZE_PROGRESS_NORMAL_ERR));
                    break;
            }
        }
    }

    /** 解析结果 */
    private boolean parseResult(String resultStr) throws JSONException {

        // Expects a JSON object with a "sentence_number" string and a "sentences" array; each
        // sentence's words are joined into one SndaResult. A missing key, a shorter array or
        // non-numeric time stamps throw, and both callers catch that as Exception. Returns false
        // for an empty string or zero sentences, and true once at least one sentence was added.
        Logger.log(TAG, getClass().getName() + ":json result is " + resultStr);

        boolean hasError = false;
        if (!TextUtils.isEmpty(resultStr)) {
            JSONObject jobj = new JSONObject(resultStr);
            JSONArray jsons = jobj.optJSONArray("sentences");

            // The count arrives as a string and is parsed with Integer.valueOf, so a non-numeric
            // value throws NumberFormatException.
            int sentenceTotalCount = Integer.valueOf(jobj.getString("sentence_number"));

            Logger.log(TAG, getClass().getName() + ":sentence_number is " + sentenceTotalCount);

            // The condition tests only the counter, which drops by one per sentence, while i
            // indexes the array; sentence_number 3 reads indexes 0, 1 and 2 unless a wordless
            // sentence breaks out first.
            for (int i = 0; sentenceTotalCount > 0; i++) {
                JSONObject json = jsons.getJSONObject(i);
                String endTimeStamp = json.getString("end_time_stamp");
                String startTimeStamp = json.getString("time_stamp");
                JSONArray wordsArray = json.getJSONArray("words");

                // Keeps the text before the first comma and drops its first character, e.g.
                // "[120,560]" becomes "[120" and then "120"; end_time_stamp is parsed as an
                // integer without trimming.
                String[] tempStr = startTimeStamp.split(",");
                startTimeStamp = tempStr[0].substring(1);
                int wordsNum = json.getInt("words_in_sentence");

                Logger.log(TAG, getClass().getName() + ":words_number is " + wordsNum);

                // A sentence with no words ends parsing at once, and no later sentences are read
                // even if the count says more remain.
                if (wordsNum == 0) {
                    break;
                }

                StringBuilder resultText = new StringBuilder();
                for (int m = 0; m < wordsNum; m++) {

                    String res = wordsArray.getString(m);

                    Logger.log(TAG, getClass().getName() + ":word is " + res);
                    resultText.append(res);
                }

                Logger.log(TAG, getClass().getName() + ":text is " + resultText);

                Logger.log(TAG, getClass().getName() + ":endtime_stamp in setences is " + endTimeStamp);
                Logger.log(TAG, getClass().getName() + ":starttime_stamp in setences is " + startTimeStamp);

                /** 分数默认分别设为0.5 */
                sentenceResults.add(new SndaResult(resultText.toString(), Integer.valueOf(startTimeStamp).intValue(), Integer.valueOf(endTimeStamp).intValue(),
                            0.5f,
                        0.5f));
                // Each sentence appends to the same list used by earlier calls, so partial results
                // and the final result accumulate together.
                results.put("online", sentenceResults);
                sentenceTotalCount--;
                hasError = true;
            }
        }
        return hasError;
    }

    /** 取消 */
    private void cancelOnline() {

        // Cancels the native session first. engineReady and engineFinished change only inside the
        // listener check, together with the onCancel callback.
        Logger.log(TAG, getClass().getName() + ":OnlineRecoginizeCancel in>>> ");
        asrClient.cancel();
        if (listener != null) {
            Logger.log(TAG, getClass().getName() + ":Const.CLIENT_STATUS_CANCEL");
            engineReady = false;
            engineFinished = true;
            listener.onCancel();
        }

        Logger.log(TAG, getClass().getName() + ":OnlineRecoginizeCancel out <<< ");
    }

    private void stopOnline() {

        // Calls stop only when the engine is ready or the session hit the recording timeout. A
        // stop return of 1 reports error 5, 0 reads and delivers the final result, and a negative
        // value goes through reportError. Any other positive value leaves the flags as they are.
        Logger.log(TAG, getClass().getName() + ":OnlineRecoginizeStop in>>> ");

        boolean status = engineReady;
        Logger.log(TAG, getClass().getName() + ":online engin status ==  " + status);
        if (status || finishCode == timeoutCode) {
            Logger.log(TAG, getClass().getName() + ":start nac.stop");
            int ret = asrClient.stop();
            Logger.log(TAG, getClass().getName() + ":end nac.stop + call back = " + ret);

            if (ret == 1) {
                if (needBack) {
                    Logger.log(TAG, getClass().getName() + ":RESULT NEED BACK");
                    engineReady = false;
                    engineFinished = true;
                    if (listener != null)
                        listener.onError(new SndaError(5, SndaError.RECOGNIZE_PROGRESS_NORMAL_ERR));
                }
            } else if (ret == 0) {
                Logger.log(TAG, getClass().getName() + ":start nac.getresult");
                String result = asrClient.getResult();
                Logger.log(TAG, getClass().getName() + ":end nac.getresult");

                Logger.log(TAG, getClass().getName() + ":mNeedBack = " + needBack);
                if (needBack) {
                    Logger.log(TAG, getClass().getName() + ":RESULT NEED BACK");
                    // 将final结果返回给上层UI
                    Logger.log(TAG, getClass().getName() + ":last result = " + result);
                    // Result type 1 means JSON sentences parsed by parseResult; any other type
                    // stores the raw string as one SndaResult with -1 time stamps.
                    if (params.getResultType() == 1) {
                        try {
                            boolean hasResult = parseResult(result);
                            // When no sentence was parsed, error 11 is reported, yet control still
                            // reaches the final message below, so the listener receives both
                            // onError and onMessageResult.
                            if (!hasResult) {
                                engineReady = false;
                                engineFinished = true;
                                if (listener != null)
                                    listener.onError(new SndaError(11, SndaError.RECOGNIZE_PROGRESS_NORMAL_ERR));
                            }
                        } catch (Exception e) {
                            // A parse failure marks errorCode with cancelCode and reports error 4;
                            // the final message is still sent afterwards.
                            errorCode = cancelCode;
                            engineReady = false;
                            engineFinished = true;
                            if (listener != null)
                                listener.onError(new SndaError(4, SndaError.RECOGNIZE_PROGRESS_NORMAL_ERR));
                        } finally {
                            // The queue is emptied only on the JSON path here; run clears it again
                            // after the loop in every case.
                            if (audioSource != null) {
                                if (audioSource.size() != 0) {
                                    audioSource.clear();
                                }
                            }
                        }
                    } else {
                        sentenceResults.add(new SndaResult(result, -1, -1, 0.5f, 0.5f));
                        results.put("online", sentenceResults);
                    }
                    // Final delivery uses what 4 and arg1 1, with the second onMessageResult
                    // argument true; the partial results in run use false instead.
                    Message message = new Message();
                    message.what = 4;
                    message.arg1 = 1;
                    engineReady = false;
                    engineFinished = true;
                    if (listener != null) {
                        Logger.log(TAG, getClass().getName() + ":onResults in>>> ");
                        listener.onMessageResult(message, true);
                    }
                } else {
                    // With needBack false, the result already read is dropped and only the end
                    // state is recorded.
                    engineFinished = true;
                    engineReady = false;
                }
            } else if (ret < 0) {
                Logger.log(TAG, getClass().getName() + ":check err type ");
                engineReady = false;
                engineFinished = true;
                // A negative stop code ends the session and is mapped to a listener error by
                // reportError.
                reportError(ret);
            }
        }
        Logger.log(TAG, getClass().getName() + ":OnlineRecoginizeStop out>>> ");
    }

    /**
     * Meant to be called from another thread while a session runs; it only affects the final
     * delivery in stopOnline.
     */
    public final void setNeedBack(boolean needBack) {
        this.needBack = needBack;
    }

    /**
     * True once the session has ended on any path, including a failed network check or a failed
     * start.
     */
    public final boolean isEngineFinished() {
        return engineFinished;
    }

    /** 停止标志 */
    public final void setEnd(boolean wait) {
        // Only raises the finished flag, so the loop exits after its current pass with finishCode
        // still -1, and run then takes its normal stop path if the engine is ready.
        finished = true;
    }

    @Override
    public void run() {

        // Resets per-session state so that a thread object's fields start from known values before
        // any check runs.
        engineFinished = false;
        needBack = true;
        errorCode = -1;
        finishCode = -1;
        engineReady = false;

        Logger.log(TAG, getClass().getName() + ":OnlineRecoginizeStart in ... ");

        // 当前网络是否可用
        boolean available = true;
        Logger.log(TAG, getClass().getName() + ":nac init in.... ");

        // A null active network, or one reporting unavailable, ends the session at once through
        // reportError(-2), which reports error 8 and clears the IP cache.
        ConnectivityManager connect = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connect.getActiveNetworkInfo();
        if (activeNetworkInfo == null) {
            available = false;
        } else if (activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            if (!activeNetworkInfo.isAvailable()) {
                available = false;
            }
        } else { // 其他网络
            if (!activeNetworkInfo.isAvailable()) {
                available = false;
            }
        }

        if (available == false) {
            errorCode = cancelCode;
            engineReady = false;
            engineFinished = true;
            reportError(-2);
        } else {
            // 初始化引擎
            boolean isInitAsr = true;
            // 判断是否重复利用上一次的nac
            if (AsrClientHolder.getClient() != null && useExistingClient) {
                Logger.log(TAG, getClass().getName() + ":use existed nac... ");
                asrClient = AsrClientHolder.getClient();
            } else {
                Logger.log(TAG, getClass().getName() + ":initAsrClient in...");

                // 重新new引擎类
                asrClient = new nativeAsrClient();

                String serverPort = null;
                String nlpPort = null;
                String clientIp = null;

                    // 每小时更新一次ip地址，每次网络状态变化都更新
                        // 判断网络是否已经变化
                        boolean netCacheChanged = false;
                        Logger.log(TAG, "isNeedRefreshNetCache in >>>");
                        // 获得上一次的时间
                        long time = System.currentTimeMillis();
                        long lastTime = AsrPrefs.getUpdateTime(context);
                        long intervalTime = time - lastTime;
                        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                        NetworkInfo ni = connectivityManager.getActiveNetworkInfo();
                        // With no active network the type stays 0, and that value is stored and
                        // compared like any other.
                        int type = 0;
                        if (ni != null) {
                            type = ni.getType();
                        }
                        Logger.log(TAG, "isNeedRefreshNetCache netType =" + type);
                        if ((type != AsrPrefs.getNetType(context)) || (intervalTime > (1000 * 60 * 60))) {
                            Logger.log(TAG, "isNeedRefreshNetCache step0  >>>");
                            AsrPrefs.setUpdateTime(context, time);
                            AsrPrefs.setNetType(context, type);
                            netCacheChanged = true;
                        }
                        Logger.log(TAG, "isNeedRefreshNetCache out >>> + ret =" + netCacheChanged);
                       
                        if (netCacheChanged) {
                            Logger.log(TAG, getClass().getName() + ":clear ip cache");
                            // Clearing the IP here makes the code below resolve the server again,
                            // unless params already carry an address in grammar.
                            AsrPrefs.setIpInfo(context, "");
                        }

                        // 先拿preference里的ip来用
                        nlpPort = AsrPrefs.getNlpPort(context);
                        serverPort = AsrPrefs.getAsrPort(context);
                        // The grammar field of params serves as the server address slot; filling
                        // it from the cache changes params, so later runs sharing this object keep
                        // that address.
                        if (TextUtils.isEmpty(params.getGrammar())) {
                            if (TextUtils.isEmpty(AsrPrefs.getIpInfo(context))) {
                                Logger.log(TAG, getClass().getName() + ":ip cache = null");
                            } else {
                                params.setGrammar(AsrPrefs.getIpInfo(context));
                                Logger.log(TAG, getClass().getName() + ":init ip = " + params.getGrammar());
                            }
                        } else {
                            Logger.log(TAG, getClass().getName() + ":ip not set to null");
                        }
                        // Resolves entry 0 from ServerAddressResolver; the ports are saved even
                        // when no IP comes back, but an empty IP stops initialisation.
                        if (TextUtils.isEmpty(params.getGrammar())) {
                            // 重新获取服务器地址
                            ServerAddressResolver resolver = ServerAddressResolver.getInstance(context);
                            String serverName = null;
                            Logger.log(TAG, getClass().getName() + ":get name in..");
                            serverName = resolver.getName(0);
                            Logger.log(TAG, getClass().getName() + ":get name out & name = " + serverName);
                            clientIp = resolver.getIpAddress(0);
                            Logger.log(TAG, getClass().getName() + ":get name out & ipAddress = " + clientIp);
                            serverPort = resolver.getAsrPort(0);
                            Logger.log(TAG, getClass().getName() + ":get name out & asrPort = " + serverPort);
                            nlpPort = resolver.getNlpPort(0);
                            Logger.log(TAG, getClass().getName() + ":get name out & nlpPort = " + nlpPort);

                            // 将得到的新的serverPort和nlpport存起来
                            AsrPrefs.setAsrPort(context, serverPort);
                            AsrPrefs.setNlpPort(context, nlpPort);

                            if (TextUtils.isEmpty(clientIp)) {
                                isInitAsr = false;
                            } else {
                                Logger.log(TAG, getClass().getName() + ":save ip info");
                                // 将得到的新的ip存起来
                                AsrPrefs.setIpInfo(context, clientIp);
                                Logger.log(TAG, getClass().getName() + ": ip saved to " + AsrPrefs.getIpInfo(context));
                            }
                        } else {
                            // An address already in grammar is used as is, and the cached ports
                            // from preferences go with it.
                            clientIp = params.getGrammar();
                        }

                    // 没有取到ip时不初始化引擎
                    if (isInitAsr) {
                        Logger.log(TAG, getClass().getName() + ":nlpport = " + nlpPort);

                        Logger.log(TAG, getClass().getName() + ":save ip info");
                        // Speed 0 selects the ASR port, any other value the NLP port. The parsed
                        // int is cast to short, so a port above 32767 wraps, e.g. 40000 becomes
                        // -25536.
                        if (params.getSpeed() == 0) {
                            // 初始化引擎通过port的不同去启用是否用nlp
                            asrClient.init(clientIp, (short) Integer.parseInt(serverPort), 16000);
                        } else {
                            asrClient.init(clientIp, (short) Integer.parseInt(nlpPort), 16000);
                        }

                    // 初始化参数
                    asrClient.setValueString(101, params.getLanguage());
                    asrClient.setValueString(102, params.getAppId());
                    asrClient.setValueString(100, params.getUrl());
                    asrClient.setValueString(103, Build.MODEL);
                    asrClient.setValueInt(2, params.getFrameMs());
                    asrClient.setValueInt(5, params.getResultType());
                    asrClient.setValueInt(4, params.getRetryCount());
                    asrClient.setValueInt(8, params.getRetries());

                    asrClient.setValueInt(9, params.getBufferCount());
                    asrClient.setValueInt(7, params.getMode());
                    asrClient.setValueInt(10, params.getSpeed());

                    // 设置实例
                    AsrClientHolder.setClient(asrClient);

                    if(SdkState.isEnabled()) {
                        Logger.log(TAG, "appid  is " + params.getLanguage());
                        Logger.log(TAG, "client ip is " + clientIp);
                        Logger.log(TAG, "client port is " + (int) params.getVolumeThreshold());
                        Logger.log(TAG, "ASR_WAITING_RESULT_TIMEOUT_ID has setted to " + params.getRetryCount() + " s");
                        Logger.log(TAG, "ASR_CONNECT_TIMEOUT_ID has setted to " + params.getRetries() + " s");
                        Logger.log(TAG, "ASR_DATATRANS_TIMEOUT_ID has setted to " + params.getBufferCount() + " s");
                        Logger.log(TAG, "ASR_ENABLE_NLP_ID has setted to " + params.getSpeed());
                        Logger.log(TAG, "ASR_DISABLE_PARTIAL_RESULT_ID has setted to " + params.getMode());
                    }
                    }

                }

                // No address means no init and no start; no listener callback is made on this
                // path, and since engineReady stays false the loop and the post-loop branches are
                // skipped.
                if (isInitAsr == false) {
                    errorCode = cancelCode;
                    engineReady = false;
                    engineFinished = true;
                } else {

                    Logger.log(TAG, getClass().getName() + ":nac.start()... ");
                    Logger.log(TAG, getClass().getName() + ":nac start in.... ");

                    // 开启在线识别
                    int ret = asrClient.start();

                    Logger.log(TAG, getClass().getName() + ":asrclient start return back value is " + ret);
                    if (ret == 0) {

                        engineReady = true;
                        engineFinished = false;
                        String sessionId = asrClient.getSessionID();
                        if (!TextUtils.isEmpty(sessionId) && listener != null) {
                            listener.onResultText(sessionId);
                        }
                    } else {

                        engineReady = false;
                        engineFinished = true;
                        reportError(ret);
                    }

                    Logger.log(TAG, getClass().getName() + ":OnlineRecoginizeStart out && status = " + engineReady);
                }

        }

        // Runs only after a successful start; each pass feeds at most one buffer, then checks the
        // cancel and end conditions.
        while (engineReady && finished == false) {

            Logger.log(TAG, getClass().getName() + ":while in..");

            byte[] input = audioSource.takeData();
            // A null buffer skips recognition for this pass, but the cancel and end checks below
            // still run.
            if (input != null) {

                int ret = asrClient.recognize(input, input.length);
                Logger.log(TAG, getClass().getName() + ":recognize return back = " + ret);
                // For -2 the listener gets error 2, then onCancel, then error 8 from reportError,
                // which also clears the IP cache.
                if (ret == -2) {

                    if (listener != null) {
                    	listener.onError(new SndaError(2, SndaError.RECOGNIZE_PROGRESS_NORMAL_ERR));
                    }
                    errorCode = cancelCode;
                    cancelOnline();
                    reportError(ret);
                    if (engineFinished) {
                        break;
                    }
                } else if (ret == -1) {

                    // For -1 the listener gets error 8, then onCancel, then error 9 from
                    // reportError, which again clears the IP cache.
                    if (listener != null) {
                        listener.onError(new SndaError(8, SndaError.RECOGNIZE_PROGRESS_NORMAL_ERR));
                    }
                    errorCode = cancelCode;
                    cancelOnline();
                    reportError(ret);
                    if (engineFinished) {
                        break;
                    }
                } else if (ret == 2) {
                    // Return code 2 means a partial result is ready; it is read, stored like the
                    // final result and announced with what 3 and arg1 0.
                    String sResult = asrClient.getResult();
                    Logger.log(TAG, getClass().getName() + ":partial result = " + sResult);
                    if (params.getResultType() == 1) {
                        try {
                            parseResult(sResult);
                        } catch (Exception e) {
                            if (listener != null) {
                                listener.onError(new SndaError(4, SndaError.RECOGNIZE_PROGRESS_NORMAL_ERR));
                            }
                            // A partial result that fails to parse reports error 4 and cancels the
                            // session.
                            errorCode = cancelCode;
                            cancelOnline();
                            if (engineFinished) {
                                break;
                            }
                        }
                    } else {
                        /** 非nbest */
                        sentenceResults.add(new SndaResult(sResult, -1, -1, 0.5f, 0.5f));
                        results.put("online", sentenceResults);
                    }
                    Logger.log(TAG, getClass().getName() + ":mInitialed = false");
                    Message message = new Message();
                    message.what = 3;
                    message.arg1 = 0;
                    // 发送中间结果message到外部UI
                    if (listener != null) {

                        listener.onMessageResult(message, false);
                    }
                } else if (ret == -7) {
                	// -7 不处理
                } else if (ret == -6) {
                    // A recording timeout (-6) sends what 2 with the timeout text, then leaves the
                    // loop; run then calls stopOnline to collect the final result if the engine is
                    // ready.
                    Message message = new Message();
                    message.what = 2;
                    message.arg1 = 1;
                    message.obj = "录音时长超时";
                    if (listener != null) {
                        Logger.log(TAG, getClass().getName() + ":录音时长超时 ");
                        listener.onMessage(message);
                    }
                    finishCode = timeoutCode;
                    break;

                } else if (ret == 0) {
                    // 继续循环
                } else {

                    // Any other code cancels the session and goes through reportError, so 1
                    // reports error 5 while unlisted codes give only onCancel.
                    errorCode = cancelCode;
                    cancelOnline();
                    reportError(ret);
                    if (engineFinished) {
                        break;
                    }
                }
            }

            // Lets outside code end the session by writing cancelCode to the public finishCode;
            // run then cancels the client after the loop.
            if (finishCode == cancelCode) {
                Logger.log(TAG, getClass().getName() + ":mFinishCode == CODE_CANCEL in..");
                finished = true;
                break;
            }

            if (!finished) {
                Logger.log(TAG, getClass().getName() + ":finish in...");
                Logger.log(TAG, getClass().getName() + ":finish in isEngineFinished() == " + engineFinished);
                // A normal end needs the queue marked finished and empty, or the engine already
                // finished; finishCode 0 then makes run stop the client and fetch the final
                // result.
                if ((audioSource.isAddFinished() && audioSource.size() == 0) || engineFinished) {
                    Logger.log(TAG, getClass().getName() + ":finish will set to true");
                    audioSource.clear();
                    finishCode = 0;
                    finished = true;
                }
            }
        }

        Logger.log(TAG, getClass().getName() + ":online finish code == " + errorCode);
        Logger.log(TAG, getClass().getName() + ":online ready == " + engineReady);
        Logger.log(TAG, getClass().getName() + ":isEngineReady() == " + engineReady);
        Logger.log(TAG, getClass().getName() + ":mFinishCode == " + finishCode);
        
        // finishCode 0 means a normal end: the client is stopped and the final result is read. The
        // cancel code leads to cancelOnline. A finishCode of -1, left when setEnd ended the loop,
        // is handled as a normal end; when the loop never ran, engineReady is false and nothing runs.
        if (finishCode == 0 || finishCode == -1) {
            if (engineReady) {
                errorCode = 0;
                stopOnline();
            }
            finished = true;
            Logger.log(TAG, getClass().getName() + ":mFinishCode == CODE_FINISH out <<< ");
        } else if (finishCode == cancelCode) {
            Logger.log(TAG, getClass().getName() + ":mFinishCode == CODE_CANCEL in>>> ");
            if (engineReady) {
                errorCode = cancelCode;
                cancelOnline();
            }
            Logger.log(TAG, getClass().getName() + ":mFinishCode == CODE_CANCEL out <<< ");
        } else if (finishCode == timeoutCode) {
            Logger.log(TAG, getClass().getName() + ":mFinishCode == CODE_TIMEOUT in >>> ");
            if (engineReady) {
                stopOnline();
            }
        }
        // Leaves the engine not ready and the queue empty whichever branch ran.
        engineReady = false;
        if (audioSource != null) {
            if (audioSource.size() != 0) {
                audioSource.clear();
            }
        }
    }

}

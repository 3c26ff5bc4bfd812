package com.quararex.asr.recoginition.listener;

import com.quararex.asr.recoginition.function.SndaError;
import com.quararex.asr.recoginition.function.SndaResult;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * SndaAsr 提供各种语音识别过程中的回调接口
 * 
 */
public interface SndaAsrListener {

	/**
	 * 当开始录音时回调此函数
	 * 
	 */
	void onRecognizeStart();

	/**
	 * 当录音停止时回调此函数
	 * 
	 */
	void onRecognizeStop();

	/**
	 * 当识别过程结束时回调此函数
	 * 
	 * @param error
	 *            : SndaError
	 * 
	 */
	void onEnd(SndaError error);

	/**
	 * 当识别超时时回调此函数
	 * 
	 * @param timeouytType
	 *            : 超时类型
	 * @param message
	 *            : 描叙内容
	 * 
	 */
	void onAsrTimeOut(int timeouytType, String message);

	/**
	 * 当识别音量改变时回调此函数
	 * 
	 * @param level
	 *            : 音量值
	 * 
	 */
	void onMicLevelChange(float level);

	/**
	 * 当识别出结果时回调此函数
	 * 
	 * @param offsetResultHashMap
	 *            : 识别结果
	 * @param isFinal
	 *            : 是否是最终结果
	 * 
	 */
	void onResults(HashMap<String, ArrayList<SndaResult>> offsetResultHashMap,
			boolean isFinal);

	/**
	 * 当识别取消时回调此函数
	 * 
	 */
	void onRecognizeCancel();

	/**
	 * 当识别回调回来sessionId时回调此函数
	 * 
	 */
	void onSessionIdCallBack(String channelId, String sessionId);

}

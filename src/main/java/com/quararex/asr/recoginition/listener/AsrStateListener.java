package com.quararex.asr.recoginition.listener;

import android.os.Message;

import com.quararex.asr.recoginition.function.SndaError;

/**
 * AsrStateListener UI刷新回调接口
 * 
 */
public interface AsrStateListener {

	/**
	 * 在开始识别时回调
	 */
	void onStart();

	/**
	 * 音量变化时回调
	 */
	void onVolume(float volume);

	/**
	 * 处理普通消息的回调
	 */
	void onMessage(Message msg); 

	/**
	 * 获取到结果消息时回调
	 */
	void onMessageResult(Message msg, boolean is_finished);

	/**
	 * 识别失败时回调
	 * @param error:错误码
	 */
	void onError(SndaError error);

	/**
	 * 识别出结果文本时回调
	 */
	void onResultText(String result);

	/**
	 * 对应识别结束后，回调UI刷新
	 */
	void onStop();

	/**
	 * 对应识别取消后，回调UI刷新
	 */
	void onCancel();

}

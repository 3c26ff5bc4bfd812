package com.quararex.asr.recoginition.listener;

/**
 * TimeoutListener语音录制时的回调
 * 
 */
public interface TimeoutListener {

	/**
	 * 超时时回调
	 * 
	 * @param timeoutType
	 *            用于判断当前timeout属于什么类型
	 * 
	 */
	void onTimeout(int timeoutType);
}

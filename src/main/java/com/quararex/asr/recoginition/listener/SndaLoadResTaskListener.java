package com.quararex.asr.recoginition.listener;

/**
 * SndaLoadResTask 在资源加载完成后回调的接口
 * 
 */
public interface SndaLoadResTaskListener {
	/**
	 * 当资源加载完成时回调
	 * 
	 * @param result
	 *            :资源加载完成状态:返回值true标识加载成功,返回false表示加载失败
	 * 
	 */
	void onTaskEnd(boolean result);

}

/*
 * Resets a MediaPlayer after a media-server death and otherwise leaves errors alone.
 */
package com.quararex.asr.recoginition;

import android.media.MediaPlayer;

/**
 * 播放音频出错的监听类
 * 
 */
final class PlayerErrorListener implements MediaPlayer.OnErrorListener {
	
	/**
	 * 构造函数
	 * 
	 * @param aThis
	 */
	PlayerErrorListener(SndaRecognizeService aThis) {
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
			mp.reset();
		}
		// Returning false reports the error as unhandled.
		return false;
	}
}

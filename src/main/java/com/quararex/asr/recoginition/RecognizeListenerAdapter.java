/*
 * Relays callbacks from the recognition engine to the service, mostly by posting Messages to the
 * service's UI-thread handler so the service handles them on that thread. Start, stop and volume
 * events use fixed message codes, while results and other messages keep the engine's own what,
 * arg1, arg2 and obj. Some values are also stored on the service (volume, the last-result flag and
 * the static error) for the handler side to read.
 */
package com.quararex.asr.recoginition;

import android.os.Message;

import com.quararex.asr.recoginition.function.Logger;
import com.quararex.asr.recoginition.function.SndaError;
import com.quararex.asr.recoginition.listener.AsrStateListener;

/**
 * SndaRecognizeService监听类
 * 
 */
final class RecognizeListenerAdapter implements AsrStateListener {
	/** SndaRecognizeService */
	private SndaRecognizeService service;
	
	/**
	 * 构造函数
	 * 
	 * @param service
	 */
	RecognizeListenerAdapter(SndaRecognizeService service) {
		this.service = service;
	}

	@Override
	public void onStart() {
		Logger.log(service.Tag,
				"mRecognizeListener + onRecordStart in + mUiThreadHandler = "
						+ String.valueOf(service.mUiThreadHandler));
		// Code 7 marks recording start and code 8 marks recording end; neither carries arguments.
		Message.obtain(service.mUiThreadHandler, 7)
				.sendToTarget();
	}

	@Override
	public void onStop() {
		Logger.log(service.Tag,
				"mRecognizeListener + onRecordEnd in + mUiThreadHandler = "
						+ String.valueOf(service.mUiThreadHandler));
		Message.obtain(service.mUiThreadHandler, 8).sendToTarget();
	}

	@Override
	public void onCancel() {
		// Unlike the other callbacks, cancel calls the listener directly on the calling thread
		// instead of going through the handler.
		service.mAsrListener.onRecognizeCancel();
	}

	@Override
	public void onResultText(String resultText) {
	}

	@Override
	public void onMessage(Message msg) {
		Logger.log(service.Tag,
				"mRecognizeListener + onTimeOut in + mUiThreadHandler = "
						+ String.valueOf(service.mUiThreadHandler));
		// A fresh Message copies the fields so the caller's own Message object is not placed on a
		// second queue.
		Message.obtain(service.mUiThreadHandler, msg.what, msg.arg1, msg.arg2,
				msg.obj).sendToTarget();
	}

	@Override
	public void onVolume(float fVolume) {
		Logger.log(service.Tag,
				"mRecognizeListener + onMicLevelChange in + mUiThreadHandler = "
						+ String.valueOf(service.mUiThreadHandler));
		// The volume is kept on the service and also boxed as a Float in the message object.
		service.mVolume = fVolume;
		Message.obtain(service.mUiThreadHandler, 5, fVolume)
				.sendToTarget();
	}

	@Override
	public void onMessageResult(Message msg, boolean bIsLast) {
		Logger.log(service.Tag,
				"mRecognizeListener + onResults in + mUiThreadHandler = "
						+ String.valueOf(service.mUiThreadHandler));
		// The runnable is queued on the same handler before the result message, so mIsLast is
		// already updated when that message is handled.
		service.mUiThreadHandler.post(new Runnable() {
			@Override
			public void run() {
				service.mIsLast = bIsLast;
			}
		});

		Message.obtain(service.mUiThreadHandler, msg.what, msg.arg1, msg.arg2,
				msg.obj).sendToTarget();
	}

	@Override
	public void onError(SndaError error) {
		Logger.log(
				service.Tag,
				"mRecognizeListener + onRecognizeEnd in + mUiThreadHandler = "
						+ String.valueOf(service.mUiThreadHandler));
		// The error is stored before the message is sent, so the handler can read it; the error
		// type itself becomes the message code.
		SndaRecognizeService.mSndaError = error;
		Message.obtain(service.mUiThreadHandler, error.getErrType())
				.sendToTarget();
	}

}

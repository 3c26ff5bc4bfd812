/*
 * Runs the service's result saving off the main thread: doInBackground calls parseResult and hands
 * its output to saveCompareText. Any exception is printed instead of failing the task.
 */
package com.quararex.asr.recoginition;

import android.os.AsyncTask;

import com.quararex.asr.recoginition.function.Logger;

/**
 * 保存语音识别结果
 * 
 */
final class ServiceSaveRecordsTask extends AsyncTask {
	/** SndaRecognizeService */
	private SndaRecognizeService service;

	/**
	 * 构造函数
	 * 
	 * @param service
	 */
	ServiceSaveRecordsTask(SndaRecognizeService service) {
		this.service = service;
	}

	protected final Object doInBackground(Object[] params) {
		saveRecords();
		// The task's result is always null, so onPostExecute receives nothing.
		return null;
	}

	private Void saveRecords() {
		Logger.log(service.Tag, "SaveAsrRecordsTask in...");
		try {
			service.saveCompareText(service.parseResult());
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}
}

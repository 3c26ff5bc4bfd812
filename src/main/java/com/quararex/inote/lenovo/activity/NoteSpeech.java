/*
 * Both features share one recognition engine and go through load, which initialises the engine
 * with the package name and the given params and runs the next step only after the resource task
 * reports success. voiceInput opens the speech dialog, whose results arrive through the
 * SndaAsrListener methods. recordAudio starts a RecordThread, whose events arrive through
 * AsrStateListener and are moved to the UI thread. When the recorder stops, onStop waits for the
 * thread, stores the note through NoteEditActivity.storeNote and adds the file as an attachment.
 */
package com.quararex.inote.lenovo.activity;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.quararex.asr.recoginition.SndaAsrEngine;
import com.quararex.asr.recoginition.SndaAsrOfflineNet;
import com.quararex.asr.recoginition.SndaRecognizeDlg;
import com.quararex.asr.recoginition.function.ParamParser;
import com.quararex.asr.recoginition.function.SndaError;
import com.quararex.asr.recoginition.function.SndaResult;
import com.quararex.asr.recoginition.listener.AsrStateListener;
import com.quararex.asr.recoginition.listener.SndaAsrListener;
import com.quararex.asr.recoginition.listener.SndaLoadResTaskListener;
import com.quararex.asr.recoginition.offline.RecordThread;
import com.quararex.asr.recoginition.settings.RecognizeParams;
import com.quararex.asr.recoginition.task.SndaLoadResTask;
import com.quararex.inote.lenovo.R;
import com.quararex.inote.lenovo.api.MaiKuStorageV2;
import com.quararex.inote.lenovo.util.IOUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The note editor's voice input and audio notes, on the speech-recognition module: the online
 * engine's speech dialog appends what it recognizes to the note body; the module's RecordThread
 * records an AMR-WB file (no voice detection, until Finish) that becomes an attachment of the note.
 */
final class NoteSpeech implements SndaAsrListener, AsrStateListener {
	private final NoteEditActivity editor;
	private final EditText body;
	/**
	 * One engine instance from getAsrEngineInstance serves both voice input and recording.
	 */
	private final SndaAsrEngine engine = SndaAsrEngine.getAsrEngineInstance();
	private RecordThread recorder;
	/**
	 * The file the current recording writes to; it is set before the thread starts and checked in
	 * onStop.
	 */
	private File audio;
	private long startTime;

	NoteSpeech(NoteEditActivity editor, EditText body) {
		this.editor = editor;
		this.body = body;
	}

	/** Sets the engine up and unpacks its libraries, sounds and images, then runs next. */
	private void load(String params, final Runnable next) {
		SndaLoadResTask task = SndaLoadResTask.initTask(editor, engine);
		if (task.getStatus() != AsyncTask.Status.PENDING) {
			return; // still loading for the last press: a task runs once
		}
		// init and setParams run before the task starts, so the engine has its params before next
		// runs; for recording the params string is empty.
		engine.init((short) 0, "appid=" + editor.getPackageName());
		engine.setParams(params);
		task.setListener(new SndaLoadResTaskListener() {
			public void onTaskEnd(boolean result) {
				// A failed load ends silently, and next never runs.
				if (result) {
					next.run();
				}
			}
		});
		task.execute();
	}

	void voiceInput() {
		// Dictation turns speech detection on and speech saving off, the reverse of the session
		// params recordAudio uses.
		load("Speech_saving=no,Speech_detection=1,ASR_Result_Format=1", new Runnable() {
			public void run() {
				SndaRecognizeDlg dlg = new SndaRecognizeDlg(editor, engine,
						SndaAsrOfflineNet.getAsrOfflineNetInstance(editor));
				dlg.setListener(NoteSpeech.this);
				dlg.show();
			}
		});
	}

	void recordAudio() {
		// A second press while the thread is alive is ignored rather than starting a second
		// recorder.
		if (recorder != null && recorder.isAlive()) {
			return; // recording already
		}
		load("", new Runnable() {
			public void run() {
				String imei = ((TelephonyManager) editor.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
				File dir = IOUtil.getExternalFile("maiku/temp");
				// audio must point at the same dir and name that are given to RecordThread below,
				// since onStop checks that path for the recording.
				String name = editor.getString(R.string.audio_recrod_file_prefix) + System.currentTimeMillis();
				audio = new File(dir, name + ".amr");
				try {
					RecognizeParams params = RecognizeParams.create(imei);
					ParamParser.applySessionParams(params, "Speech_saving=yes,Speech_format=amr,Speech_detection=0");
					recorder = new RecordThread(NoteSpeech.this, editor, null, null, params, 0, dir.getPath(), name, null);
					recorder.start();
				} catch (Exception e) {
					e.printStackTrace();
					// Failures while creating or starting the thread are shown as a toast.
					Toast.makeText(editor, R.string.recorder_start_failed, Toast.LENGTH_LONG).show();
				}
			}
		});
	}

	void finishAudio() {
		if (recorder != null) {
			// Finish only asks the thread to stop; the file is handled when onStop arrives.
			recorder.setStop(true);
		}
	}

	/** Shows the time recorded so far, once a second while recording. */
	private final Handler clock = new Handler() {
		public void handleMessage(Message msg) {
			// Elapsed time comes from elapsedRealtime, so wall-clock changes do not affect it; 125
			// seconds shows as 02:05.
			long seconds = (SystemClock.elapsedRealtime() - startTime) / 1000;
			((TextView) editor.findViewById(R.id.record_time)).setText(String.format("%02d:%02d", seconds / 60, seconds % 60));
			// Reposts itself every second until onStop removes message 0.
			sendEmptyMessageDelayed(0, 1000);
		}
	};

	// AsrStateListener: the recorder's events, on its thread

	public void onStart() {
		editor.runOnUiThread(new Runnable() {
			public void run() {
				// startTime is set on the UI thread before the first tick, so the clock starts at
				// 00:00.
				startTime = SystemClock.elapsedRealtime();
				editor.findViewById(R.id.record_layout).setVisibility(View.VISIBLE);
				clock.sendEmptyMessage(0);
			}
		});
	}

	public void onStop() {
		// recorder is captured now, on the recorder's thread, because once the thread ends a new
		// press could replace the field before the posted runnable runs.
		final RecordThread done = recorder;
		editor.runOnUiThread(new Runnable() {
			public void run() {
				clock.removeMessages(0);
				editor.findViewById(R.id.record_layout).setVisibility(View.GONE);
				try {
					// join blocks the UI thread until the recorder thread ends. An interrupt drops
					// the recording without attaching it.
					done.join(); // the file is closed
				} catch (InterruptedException e) {
					return;
				}
				if (!audio.exists()) {
					return; // the recorder did not start
				}
				// storeNote gives a new note its _id so the audio can attach to it, and it marks
				// attachments as touched so leaving the editor asks first.
				long id = editor.storeNote();
				// The note is reread by _id for the attach call. The attach label is then updated
				// here directly, because the editor's onResume does not run for this change.
				IOUtil.addFileToAttachFileList(MaiKuStorageV2.getNoteBy_ID(id), audio, 0);
				((Button) editor.findViewById(R.id.edit_attach_btn_content)).setText(
						editor.getString(R.string.attach_label_format, MaiKuStorageV2.getAttachCountByNote_id(id)));
				Toast.makeText(editor, R.string.record_saved, Toast.LENGTH_SHORT).show();
			}
		});
	}

	public void onError(final SndaError error) {
		editor.runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(editor, error.getErrMsg(), Toast.LENGTH_LONG).show();
			}
		});
	}

	public void onVolume(float volume) {}

	public void onMessage(Message msg) {}

	public void onMessageResult(Message msg, boolean last) {}

	public void onResultText(String result) {}

	public void onCancel() {}

	// SndaAsrListener: the speech dialog's results, on the main thread (onAsrTimeOut excepted)

	public void onResults(HashMap<String, ArrayList<SndaResult>> results, boolean last) {
		// Only results under the "online" key are used. Each one's text is appended to the end of
		// the body with no separator, not at the cursor.
		if (results.get("online") != null) {
			for (SndaResult result : results.get("online")) {
				body.append(result.getText());
			}
		}
	}

	public void onEnd(SndaError error) {
		// An end caused by the user's own action is quiet; every other end reason is shown as a
		// toast.
		if (error.getErrType() != SndaError.RECOGNIZE_PROGRESS_USER_OPERATION) {
			Toast.makeText(editor, error.getErrMsg(), Toast.LENGTH_LONG).show();
		}
	}

	public void onRecognizeStart() {}

	public void onRecognizeStop() {}

	public void onAsrTimeOut(int type, String message) {}

	public void onMicLevelChange(float level) {}

	public void onRecognizeCancel() {}

	public void onSessionIdCallBack(String onlineId, String offlineId) {}
}

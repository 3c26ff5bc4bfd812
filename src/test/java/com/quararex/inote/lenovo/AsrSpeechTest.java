/*
 * Exercises voice input end to end: speak feeds a shadowed microphone a silent gap, a 440 Hz tone
 * and more silence, and the speech engine turns that sound into text, a recording or both. Tests
 * either press the note editor's speech and record buttons and read the note body, attachments and
 * toasts, or drive SndaAsrEngine, SndaRecognizeDlg and SndaRecognizeService directly with a Heard
 * listener. Every engine must first be loaded through load before a dialog or service uses it. A
 * NameServer runs for the whole class and setUp gives each test a fresh app with one category and
 * mounted external storage.
 */
package com.quararex.inote.lenovo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.quararex.inote.lenovo.AppTestHelper.freshApp;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.content.Intent;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.EditText;

import com.quararex.asr.recoginition.SndaAsrEngine;
import com.quararex.asr.recoginition.SndaAsrOfflineNet;
import com.quararex.asr.recoginition.SndaRecognizeDlg;
import com.quararex.asr.recoginition.SndaRecognizeService;
import com.quararex.asr.recoginition.function.SndaError;
import com.quararex.asr.recoginition.function.SndaResult;
import com.quararex.asr.recoginition.listener.SndaAsrListener;
import com.quararex.asr.recoginition.task.SndaLoadResTask;
import com.quararex.inote.lenovo.activity.GuideActivity;
import com.quararex.inote.lenovo.activity.NoteEditActivity;
import com.quararex.inote.lenovo.api.MaiKuStorageV2;
import com.quararex.inote.lenovo.model.AttachFile;
import com.quararex.inote.lenovo.model.Category;
import com.quararex.inote.lenovo.provider.WidgetComponent;
import com.quararex.inote.lenovo.stub.NameServer;
import com.quararex.inote.lenovo.util.IOUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.Callable;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Voice input: the speech dialog records a burst of sound, the engine stand-ins recognize it. */
@RunWith(RobolectricTestRunner.class)
public class AsrSpeechTest {
	/**
	 * Started once for the class and shared by all its tests.
	 */
	private static NameServer names;

	/** The texts the listener was handed. */
	static class Heard implements SndaAsrListener {
		/**
		 * The joined online result; it stays null until some online result has arrived.
		 */
		String text;
		String offlineText;
		public void onRecognizeStart() {}
		public void onRecognizeStop() {}
		public void onEnd(SndaError error) {}
		public void onAsrTimeOut(int type, String message) {}
		public void onMicLevelChange(float level) {}
		/**
		 * Each call replaces the texts, so after the last callback the final result is what
		 * remains.
		 */
		public void onResults(HashMap<String, ArrayList<SndaResult>> results, boolean last) {
			// Only the first offline candidate is kept.
			if (results.get("offline") != null) offlineText = results.get("offline").get(0).getText();
			if (results.get("online") == null) return;
			StringBuilder sb = new StringBuilder();
			// Online results can come in several pieces; they are joined in order.
			for (SndaResult r : results.get("online")) sb.append(r.getText());
			text = sb.toString();
		}
		public void onRecognizeCancel() {}
		public void onSessionIdCallBack(String online, String offline) {}
	}

	@BeforeClass
	public static void startNames() throws Exception {
		names = NameServer.start();
	}

	@AfterClass
	public static void stopNames() {
		names.stop();
	}

	/** The microphone hears 0.5 s of silence, a 440 Hz tone of the given length, then silence. */
	static void speak(double seconds) {
		// The source replaces any one set by an earlier call, so each test chooses its own sound.
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			// Counts samples across reads, so the tone starts and stops at the same time however
			// the recorder splits its reads.
			long sample;
			@Override
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
				try {
					Thread.sleep(size / 32); // as fast as a microphone: 32 bytes a millisecond
				} catch (InterruptedException e) {
					return 0;
				}
				// 16-bit samples at 16 kHz; stepping by two with i + 1 < size leaves an odd last
				// byte unwritten. A read of 3200 bytes sleeps 100 ms and writes 1600 samples.
				for (int i = 0; i + 1 < size; i += 2, sample++) {
					// Example: sample 8000 gives t = 0.5, the first instant of the tone.
					double t = sample / 16000.0;
					// The sine's RMS is 8000 / √2 ≈ 5657, about -15.3 dB below 32768, in line with
					// the -15 dB the tests expect.
					short v = t >= 0.5 && t < 0.5 + seconds ? (short) (8000 * Math.sin(2 * Math.PI * 440 * t)) : 0;
					// Little-endian: low byte first, then the high byte.
					data[offset + i] = (byte) v;
					data[offset + i + 1] = (byte) (v >> 8);
				}
				return size;
			}
		});
	}

	static void waitFor(Callable<Boolean> done) throws Exception {
		AppTestHelper.await(done, 200);
	}

	@Before
	public void setUp() throws Exception {
		// The app keeps its Application and database in static fields: point them at this test's.
		freshApp();
		// Each test starts from an empty database that holds just this one category.
		MaiKuStorageV2.addCategory(new Category(null, "默认分类", 0, 1, 0));
		// The beeps last 150 ms. The dialog's spinner restarts itself for as long as the dialog is
		// open: frames only run as far as the looper's clock is moved on.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(150, 0));
		ShadowChoreographer.setPaused(true);
		// Recordings and saved speech go to external storage, which must read as mounted for them
		// to be written.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** Runs SndaLoadResTask: libraries, sounds, pictures (and the offline model files) in place. */
	static void load(Context context, SndaAsrEngine engine) throws Exception {
		// An array so the listener lambda can set the flag.
		boolean[] loaded = new boolean[1];
		SndaLoadResTask task = SndaLoadResTask.initTask(context, engine);
		task.setListener(ok -> loaded[0] = ok);
		// Loading runs as an AsyncTask, so the test waits for the listener's result.
		task.execute();
		waitFor(() -> loaded[0]);
	}

	/** Sets the engine up as the editor does and opens the dialog; params are the session's. */
	static SndaRecognizeDlg openDialog(Activity activity, String params, Heard heard) throws Exception {
		// The engine is shared through getAsrEngineInstance, so init and setParams set it up again
		// for each dialog.
		SndaAsrEngine engine = SndaAsrEngine.getAsrEngineInstance();
		engine.init((short) 0, "appid=notes");
		engine.setParams(params);
		load(activity, engine);
		// The dialog takes the engine and the offline-net instance for the same context.
		SndaRecognizeDlg dlg = new SndaRecognizeDlg(activity, engine, SndaAsrOfflineNet.getAsrOfflineNetInstance(activity));
		dlg.setListener(heard);
		dlg.show();
		return dlg;
	}

	static NoteEditActivity openEditor(String action) {
		// Id 0 opens the editor on a new note; the action chooses what it does on start, as with
		// the widget's record action.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), NoteEditActivity.class).putExtra("id", 0L);
		return Robolectric.buildActivity(NoteEditActivity.class, intent.setAction(action)).setup().get();
	}

	/** Presses the editor's speech button: the engine is set up and the speech dialog opens. */
	static SndaRecognizeDlg pressSpeech(NoteEditActivity editor) throws Exception {
		editor.findViewById(R.id.edit_stt_btn).performClick();
		// The engine loads before the dialog appears, so its arrival is polled.
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof SndaRecognizeDlg);
		return (SndaRecognizeDlg) ShadowDialog.getLatestDialog();
	}

	static String body(NoteEditActivity editor) {
		return ((EditText) editor.findViewById(R.id.iptNoteBody)).getText().toString();
	}

	@Test
	public void voiceInputAppendsTheRecognizedTextToTheNoteBody() throws Exception {
		// One second of tone, which the engine reports as 1.00 s.
		speak(1.0);
		NoteEditActivity editor = openEditor(null);
		((EditText) editor.findViewById(R.id.iptNoteBody)).setText("Heard: ");
		SndaRecognizeDlg dlg = pressSpeech(editor);
		waitFor(() -> !dlg.isShowing());
		assertEquals("Heard: 1.00 s at 440 Hz, -15 dB", body(editor));
	}

	@Test
	public void cancelLeavesTheBodyAlone() throws Exception {
		// Five seconds keeps the recording going while cancel is pressed.
		speak(5.0);
		NoteEditActivity editor = openEditor(null);
		SndaRecognizeDlg dlg = pressSpeech(editor);
		waitFor(() -> SndaRecognizeDlg.mRecordThread != null && SndaRecognizeDlg.mRecordThread.isAlive());
		// The cancel button is found by its tag in the dialog's window.
		dlg.getWindow().getDecorView().findViewWithTag("cancel_button").performClick();
		assertFalse(dlg.isShowing());
		// The wait and idle give any late callback time to post, so the empty body and lack of a
		// toast show that cancel dropped the result.
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("", body(editor));
		assertNull(ShadowToast.getLatestToast());
	}

	@Test
	public void silenceEndsWithNoMatch() throws Exception {
		speak(0);
		NoteEditActivity editor = openEditor(null);
		SndaRecognizeDlg dlg = pressSpeech(editor);
		waitFor(() -> !dlg.isShowing());
		assertEquals("没有匹配的结果", ShadowToast.getTextOfLatestToast());
		assertEquals("", body(editor));
	}

	@Test
	public void widgetRecordActionAttachesAnAmrRecording() throws Exception {
		speak(1.0);
		NoteEditActivity editor = openEditor(WidgetComponent.WIDGET_ACTION_RECORD);
		// The widget action starts recording by itself, showing this layout.
		View recording = editor.findViewById(R.id.record_layout);
		waitFor(() -> recording.getVisibility() == View.VISIBLE);
		// Records for 1.5 s, so more than a second of tone reaches the file.
		Thread.sleep(1500);
		editor.findViewById(R.id.btnRecordFinish).performClick();
		waitFor(() -> recording.getVisibility() == View.GONE);
		// Storing the note is what attaches the recording.
		long id = editor.storeNote();
		List<AttachFile> attached = MaiKuStorageV2.getAttachFileListByNote_ID(id);
		assertEquals(1, attached.size());
		byte[] amr = Files.readAllBytes(attached.get(0).getFile().toPath());
		assertEquals("#!AMR-WB\n", new String(amr, 0, 9, "US-ASCII"));
		assertTrue(amr.length > 9 + 61 * 50); // more than a second of 20 ms frames
	}

	@Test
	public void aSecondPressOnVoiceBeforeTheEngineLoadsIsIgnored() throws Exception {
		speak(1.0);
		NoteEditActivity editor = openEditor(null);
		List<Runnable> loads = new ArrayList<>();
		// The load task is queued instead of run, so both presses land before the engine is
		// loaded.
		ShadowPausedAsyncTask.overrideExecutor(loads::add); // the loading task has not begun its work
		editor.findViewById(R.id.edit_stt_btn).performClick();
		editor.findViewById(R.id.edit_stt_btn).performClick();
		// Only the first queued load is run.
		loads.get(0).run();
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof SndaRecognizeDlg && !ShadowDialog.getLatestDialog().isShowing());
		// The text appears once: the second press added no second session.
		assertEquals("1.00 s at 440 Hz, -15 dB", body(editor));
	}

	@Test
	public void theFirstRecordPressShowsTheGuideAndASecondPressWhileRecordingIsIgnored() throws Exception {
		speak(1.0);
		NoteEditActivity editor = openEditor(null);
		View record = editor.findViewById(R.id.edit_audio_btn);
		// The first press only starts the guide screen.
		record.performClick();
		assertEquals(GuideActivity.class.getName(), shadowOf(editor).getNextStartedActivity().getComponent().getClassName());
		// With tasks run at once, the next press loads and starts recording straight away.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // the engine loads at once
		record.performClick();
		View recording = editor.findViewById(R.id.record_layout);
		waitFor(() -> recording.getVisibility() == View.VISIBLE);
		// This press comes while recording is on and must change nothing.
		record.performClick();
		// Lets anything that press posted run before finishing.
		AppTestHelper.idle();
		editor.findViewById(R.id.btnRecordFinish).performClick();
		waitFor(() -> recording.getVisibility() == View.GONE);
		// Every recording was attached: none is left in the temp folder.
		assertEquals(0, IOUtil.getExternalFile("maiku/temp").list().length);
	}

	@Test
	public void recordingIsSavedAsAmrWithTheText() throws Exception {
		speak(1.0);
		Heard heard = new Heard();
		Activity activity = Robolectric.setupActivity(Activity.class);
		openDialog(activity, "Speech_saving=yes,Speech_format=amr,ASR_Result_Format=1", heard);
		// Saved speech goes to a folder named after the package on external storage.
		File dir = new File(Environment.getExternalStorageDirectory(), activity.getPackageName());
		// Waits for the result and for the .txt next to the first file listed, since the text file
		// is written after the recording.
		waitFor(() -> heard.text != null && new File(dir, dir.list()[0].replace(".amr", ".txt")).exists());
		assertEquals("1.00 s at 440 Hz, -15 dB", heard.text);
		// The shared name of the .amr and .txt, without its extension.
		String prefix = dir.list()[0].replaceAll("\\..*", "");
		File txt = new File(dir, prefix + ".txt");
		assertEquals("[{\"online_result\":\"1.00 s at 440 Hz, -15 dB\"}]", new String(Files.readAllBytes(txt.toPath()), "UTF-8"));
		byte[] amr = Files.readAllBytes(new File(dir, prefix + ".amr").toPath());
		assertEquals("#!AMR-WB\n", new String(amr, 0, 9, "US-ASCII"));
		assertEquals(0x44, amr[9]); // a 23.85 kbit/s frame (mode 8) follows
		// 3.5 s heard after the first 0.1 s, in 20 ms frames of 61 bytes
		assertEquals(9 + 61 * 170, amr.length, 61 * 10);
	}

	/** The README's examples for SndaRecognizeService and SndaAsrOfflineNet, as written there. */
	@Test
	public void readmeExamplesRun() throws Exception {
		Context context = Robolectric.setupActivity(Activity.class);
		speak(1.0);
		Heard listener = new Heard();
		// README: SndaRecognizeService
		SndaAsrEngine engine = SndaAsrEngine.getAsrEngineInstance();
		engine.init((short) 0, "appid=notes");
		engine.setParams("Speech_saving=no,ASR_Result_Format=1");
		load(context, engine);
		SndaRecognizeService service = new SndaRecognizeService(context, engine,
				SndaAsrOfflineNet.getAsrOfflineNetInstance(context));
		service.setListener(listener);
		// The service records and recognizes without a dialog.
		service.StartRecognize();
		waitFor(() -> listener.text != null);
		assertEquals("1.00 s at 440 Hz, -15 dB", listener.text);

		// README: SndaAsrOfflineNet
		engine.init((short) 1, "appid=notes");
		load(context, engine);
		SndaAsrOfflineNet net = SndaAsrOfflineNet.getAsrOfflineNetInstance(context);
		HashMap<String, String[]> grammar = new HashMap<String, String[]>();
		grammar.put("contacts", new String[] { "Alice", "Bob", "Carol" });
		net.setGrammarContents(grammar);
		// A non-zero result means the grammar net was built.
		assertNotEquals(0, net.createNet("contacts", 1));
		speak(1.0);
		Heard offline = new Heard();
		service = new SndaRecognizeService(context, engine, net);
		service.setListener(offline);
		service.StartRecognize();
		waitFor(() -> offline.offlineText != null);
		assertEquals("Bob", offline.offlineText); // 440 Hz picks entry 4 of 3
	}

	/** A partial result and the final one both reach the service before the main thread handles either. */
	@Test
	public void resultsQueuedTogetherKeepTheirOwnLastFlags() throws Exception {
		Context context = Robolectric.setupActivity(Activity.class);
		SndaAsrEngine engine = SndaAsrEngine.getAsrEngineInstance();
		engine.init((short) 0, "appid=notes");
		load(context, engine);
		SndaRecognizeService service = new SndaRecognizeService(context, engine,
				SndaAsrOfflineNet.getAsrOfflineNetInstance(context));
		List<Boolean> lasts = new ArrayList<>();
		service.setListener(new Heard() {
			public void onResults(HashMap<String, ArrayList<SndaResult>> results, boolean last) {
				lasts.add(last);
			}
		});
		service.StopRecognize(); // partial results are passed on once a stop is asked for
		// Both results are posted before the main looper runs, so each message must carry its own
		// last flag.
		service.mRecognizeListener.onMessageResult(Message.obtain(null, 3), false);
		service.mRecognizeListener.onMessageResult(Message.obtain(null, 4), true);
		shadowOf(Looper.getMainLooper()).idle();
		// The partial result arrives first with false, the final one with true.
		assertEquals(Arrays.asList(false, true), lasts);
	}

	/** A sound whose copy was cut short is copied again when the resources load. */
	@Test
	public void aPartlyCopiedSoundIsCopiedAgain() throws Exception {
		Context context = Robolectric.setupActivity(Activity.class);
		// The full asset, used both to cut the partial copy and to check the final file.
		byte[] sound = context.getAssets().open("sound_data/sound_result.jet").readAllBytes();
		File wav = new File(context.getFilesDir(), "sound_result.wav");
		// Only the first 16 bytes are written, as a copy that was cut short would leave them.
		Files.write(wav.toPath(), Arrays.copyOf(sound, 16));
		SndaAsrEngine engine = SndaAsrEngine.getAsrEngineInstance();
		engine.init((short) 0, "appid=notes");
		load(context, engine);
		// After loading, the file holds the whole asset again.
		assertArrayEquals(sound, Files.readAllBytes(wav.toPath()));
	}
}

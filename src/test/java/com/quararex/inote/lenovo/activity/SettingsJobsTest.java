/*
 * Exercises the settings tab hosted in the main screen and the jobs it reaches: sync options and
 * the background alarm, the local password lock, feedback and update checks against local stub
 * servers, the recording guide, and the home-screen widgets. setUp signs in a user with id 10001.
 * That id is the suffix of the preference keys the screens write, such as key_10001 for the
 * password and background_sync_time10001 for the interval. Rows are clicked by their section and
 * row in SectionListAdapter. Screens the app starts are built from the intents Robolectric
 * recorded, so each helper must run after the click that started its screen.
 */
package com.quararex.inote.lenovo.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.quararex.inote.lenovo.AppTestHelper.await;
import static com.quararex.inote.lenovo.AppTestHelper.idle;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.quararex.inote.lenovo.AppTestHelper;
import com.quararex.inote.lenovo.Inote;
import com.quararex.inote.lenovo.NotesScreensTest;
import com.quararex.inote.lenovo.R;
import com.quararex.inote.lenovo.adapter.SectionListAdapter;
import com.quararex.inote.lenovo.api.MaiKuStorageV2;
import com.quararex.inote.lenovo.api.MaiKuSyncService;
import com.quararex.inote.lenovo.model.Note;
import com.quararex.inote.lenovo.model.User;
import com.quararex.inote.lenovo.provider.WidgetComponent;
import com.quararex.inote.lenovo.provider.WidgetSmallComponent;
import com.quararex.inote.lenovo.stub.FeedbackServer;
import com.quararex.inote.lenovo.stub.UpdateServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The settings tab, password lock, feedback, update check, guide and widgets, as the app joins them. */
@RunWith(RobolectricTestRunner.class)
// Managed dialogs built in onCreateDialog(int, Bundle) need the platform's showDialog: the note screens' shadow.
@Config(shadows = {NotesScreensTest.ShadowManagedDialogs.class, SettingsShadowAppWidgetManager.class})
public class SettingsJobsTest {
	// This test's fresh Application; its shadow records every activity the app starts.
	private Inote app;
	// Controller of the main screen built by settings(), kept so that tests can pause and resume
	// it.
	private ActivityController<TabMainActivity> main;

	@Before
	public void setUp() throws Exception {
		// Each test has a new Application and database; the app keeps both in statics.
		app = AppTestHelper.freshApp();
		// User id 10001 is the suffix of the per-user preference keys checked below.
		User user = new User();
		user.setSndaID("10001");
		user.setToken("token");
		app.setUser(user);
		// Starts unlocked; the widget test sets this to true to show the locked view.
		MaiKuSyncService.needLock = false;
		// The account module's signed-in user, which the settings screen checks on resume.
		app.getSharedPreferences("userdata", Context.MODE_PRIVATE).edit().putString("LenovoUser#UserName", "tester").commit();
		Inote.lenovoUserName = "tester";
	}

	/** The settings screen as the settings tab of the main screen hosts it. */
	private SettingListActivity settings() {
		main = Robolectric.buildActivity(TabMainActivity.class).setup();
		// Switching to the settings tab creates its screen, and idle runs the work that switch
		// posts.
		main.get().setCurrentTab("setting");
		idle();
		ActivityGroup tab = (ActivityGroup) main.get().getLocalActivityManager().getActivity("setting");
		// Two levels down: the tab's group under "setting", then its list, also under "setting".
		SettingListActivity list = (SettingListActivity) tab.getLocalActivityManager().getActivity("setting");
		// Robolectric's ShadowActivity answers getParent() from its own field, which the local
		// activity manager never sets: give the tab's screens their parents as the platform does.
		shadowOf(tab).setParent(main.get());
		shadowOf(list).setParent(tab);
		ListView lv = list.getListView();
		// An exact 480 by 4000 size lays the list out, so its rows exist as views when they are
		// clicked.
		lv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		lv.layout(0, 0, 480, 4000);
		return list;
	}

	private static void click(SettingListActivity list, int section, int row) {
		ListView lv = list.getListView();
		for (int p = 0; p < lv.getCount(); p++) {
			// Each adapter item is an IndexPath, so the flat position of a section/row pair is
			// found by scanning; click(list, 3, 0), for example, opens the password row.
			SectionListAdapter.IndexPath at = (SectionListAdapter.IndexPath) lv.getAdapter().getItem(p);
			if (at.section == section && at.row == row) {
				lv.performItemClick(null, p, p);
				idle();
				return;
			}
		}
		throw new AssertionError("no row " + section + "/" + row);
	}

	private String pref(String key) {
		// Returns null when the key was never written, as opposed to the empty string a removed
		// password leaves.
		return PreferenceManager.getDefaultSharedPreferences(app).getString(key, null);
	}

	/** Starts the password screen the last startActivity asked for and types the codes into it. */
	private PwdSettingActivity typeCodes(int operateType, String... codes) {
		// Read from the application, so this also finds screens started by widgets or by other
		// activities.
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(PwdSettingActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(operateType, intent.getIntExtra("operate_type", -1));
		PwdSettingActivity pwd = Robolectric.buildActivity(PwdSettingActivity.class, intent).setup().get();
		// Each setText enters one code, and the screen acts on every change; "1234" then "1235" is
		// a code followed by a mismatched confirmation.
		for (String code : codes) {
			((EditText) pwd.findViewById(R.id.p_editviewide)).setText(code);
		}
		return pwd;
	}

	@Test
	public void syncIntervalAndSwitchesAreKeptAndTheAlarmFollows() throws Exception {
		SettingListActivity list = settings();
		// Row 2/1 turns auto_save off; its default is true, so false proves the value was written.
		click(list, 2, 1);
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("auto_save", true));
		click(list, 2, 2);
		// Item 1 of the interval list is 15 minutes, saved under the user's key; the alarm repeats
		// every 15 * 60 * 1000 = 900000 ms.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		idle();
		assertEquals(15, PreferenceManager.getDefaultSharedPreferences(app).getInt("background_sync_time10001", -1));
		AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		assertEquals(15 * 60 * 1000L, shadowOf(am).peekNextScheduledAlarm().interval);
		click(list, 2, 2);
		// Item 0 switches background sync off and cancels the alarm.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		idle();
		assertNull(shadowOf(am).peekNextScheduledAlarm());
	}

	@Test
	public void passwordIsSetAskedForAfterScreenOffChangedAndRemoved() throws Exception {
		SettingListActivity list = settings();
		click(list, 3, 0);
		// Type 0 sets a password: 1234 and 1235 do not match, so a toast asks again and the screen
		// stays.
		PwdSettingActivity set = typeCodes(0, "1234", "1235");
		assertEquals(app.getString(R.string.setting_input_diff_pwd), ShadowToast.getTextOfLatestToast());
		((EditText) set.findViewById(R.id.p_editviewide)).setText("1234");
		// A matching confirmation stores the password under key_10001 and closes the screen.
		assertTrue(set.isFinishing());
		assertEquals("1234", pref("key_10001"));

		// A screen-off broadcast arms the lock; resuming the main screen then starts the password
		// screen with type 2.
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		idle();
		main.pause().resume();
		PwdSettingActivity lock = typeCodes(2, "0000");
		// A wrong code shows the error toast and keeps the lock up.
		assertFalse(lock.isFinishing());
		assertEquals(app.getString(R.string.setting_input_wrong_pwd), ShadowToast.getTextOfLatestToast());
		((EditText) lock.findViewById(R.id.p_editviewide)).setText("1234");
		assertTrue(lock.isFinishing());
		// Once unlocked, the main screen no longer needs the lock.
		assertFalse(TabMainActivity.checkNeedShowLockActivity());

		click(list, 3, 1);
		// Type 1 changes the password: old code, new code, then the confirmation.
		assertTrue(typeCodes(1, "1234", "5678", "5678").isFinishing());
		assertEquals("5678", pref("key_10001"));
		click(list, 3, 0);
		// Type 3 removes the password after the current code is given, leaving an empty string,
		// not null.
		assertTrue(typeCodes(3, "5678").isFinishing());
		assertEquals("", pref("key_10001"));
	}

	@Test
	public void feedbackIsRefusedEmptyAndPostedToTheServer() throws Exception {
		FeedbackServer server = FeedbackServer.start();
		try {
			// Sending with nothing typed is refused with a toast.
			final FeedbackActivity fb = Robolectric.setupActivity(FeedbackActivity.class);
			fb.findViewById(R.id.action_left_btn2).performClick();
			assertEquals(app.getString(R.string.feedback_null), ShadowToast.getTextOfLatestToast());
			assertFalse(fb.isFinishing());

			((EditText) fb.findViewById(R.id.editText1)).setText("Sync is slow");
			((EditText) fb.findViewById(R.id.editText2)).setText("me<at>mail");
			// A contact containing < is rejected before anything is sent.
			fb.findViewById(R.id.action_left_btn2).performClick();
			assertEquals(app.getString(R.string.feedback_contact_contains_illegal_characters_tip),
					ShadowToast.getTextOfLatestToast());
			((EditText) fb.findViewById(R.id.editText2)).setText("me@mail.example");
			// Sent while no server answers, it fails and the screen stays with its text to retry.
			server.stop();
			fb.findViewById(R.id.action_left_btn2).performClick();
			// The send completes after the click returns, so await polls for the failure toast.
			await(() -> app.getString(R.string.feedback_failed_tip).equals(ShadowToast.getTextOfLatestToast()));
			assertFalse(fb.isFinishing());
			server = FeedbackServer.start();
			// With a new server up, the same screen sends again and finishes.
			fb.findViewById(R.id.action_left_btn2).performClick();
			await(() -> fb.isFinishing());
			assertEquals(app.getString(R.string.thank_for_feedback), ShadowToast.getTextOfLatestToast());
			assertEquals(1, server.received().size());
			JSONObject got = server.received().get(0);
			// "(local)" is appended to the description the user typed.
			assertEquals("Sync is slow(local)", got.getString("desc"));
			assertEquals("me@mail.example", got.getString("email"));
		} finally {
			server.stop();
		}
	}

	@Test
	public void newerVersionIsOfferedAndDownloaded() throws Exception {
		Path apk = Files.createTempFile("update", ".bin");
		// 10000 bytes from a Random seeded with 7, so the file has fixed contents to compare after
		// the download.
		byte[] bytes = new byte[10000];
		new java.util.Random(7).nextBytes(bytes);
		Files.write(apk, bytes);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The stub server offers version 2.1 with that file as the package.
		UpdateServer server = UpdateServer.start("2.1", apk);
		try {
			SettingListActivity list = settings();
			// Row 4/2 checks for updates; the offer dialog shows once the server's answer arrives.
			click(list, 4, 2);
			await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
					&& ShadowAlertDialog.getLatestAlertDialog().isShowing());
			AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(app.getString(R.string.update_app_tip, "2.1"), shadowOf(offer).getMessage().toString());
			// Accepting downloads the package to lenote_2.1.apk under maiku/cache/.file/update on
			// the external storage mounted above; await also waits for the downloading flag to
			// clear, so the file is complete when compared.
			offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			final File saved = new File(Environment.getExternalStorageDirectory(),
					"maiku/cache/.file/update/lenote_2.1.apk");
			await(() -> saved.exists() && !Inote.newApplicationIsDownloading);
			assertArrayEquals(bytes, Files.readAllBytes(saved.toPath()));
		} finally {
			server.stop();
		}
	}

	@Test
	public void sameVersionIsNotOffered() throws Exception {
		UpdateServer server = UpdateServer.start("1.0", Files.createTempFile("update", ".bin"));
		try {
			SettingListActivity list = settings();
			click(list, 4, 2);
			String none = app.getString(R.string.new_version_not_found_tip);
			// A server offering 1.0 gets the not-found toast and no offer.
			await(() -> none.equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			server.stop();
		}
	}

	@Test
	public void guideShowsTheRecordGuideAndClosesOnATap() {
		Activity from = Robolectric.setupActivity(Activity.class);
		// GuideActivity.show starts the guide from any activity, and the test builds the guide
		// from that start.
		GuideActivity.show(from);
		GuideActivity guide = Robolectric.buildActivity(GuideActivity.class,
				shadowOf(from).getNextStartedActivity()).setup().get();
		// The first child of the content frame is the text view holding the record tip; tapping it
		// closes the guide.
		View content = ((ViewGroup) guide.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(app.getString(R.string.start_record_audio_tip), ((TextView) content).getText().toString());
		content.performClick();
		assertTrue(guide.isFinishing());
	}

	@Test
	public void widgetsShowRecentNotesHideThemWhenLockedAndOpenScreens() throws Exception {
		// Four notes with update and create times from 1000 to 4000 ms; the widget lists the
		// newest first, so row 1 shows title 4 and row 3 shows title 2.
		for (int i = 1; i <= 4; i++) {
			Note note = new Note();
			note.setTitle("title " + i);
			note.setContent("body " + i);
			note.setDelete(0);
			note.setUpdateTime(new Date(1000L * i));
			note.setCreateTime(new Date(1000L * i));
			MaiKuStorageV2.addNote(note);
		}
		AppWidgetManager manager = AppWidgetManager.getInstance(app);
		int big = shadowOf(manager).createWidget(WidgetComponent.class, R.layout.widget);
		int small = shadowOf(manager).createWidget(WidgetSmallComponent.class, R.layout.widget_small);
		// The reload broadcast makes both widgets redraw from the database.
		app.sendBroadcast(new Intent("com.sdo.note.widget_reload"));
		idle();
		View view = shadowOf(manager).getViewFor(big);
		assertEquals("title 4", ((TextView) view.findViewById(R.id.nodeitem1_title)).getText().toString());
		assertEquals("title 2", ((TextView) view.findViewById(R.id.nodeitem3_title)).getText().toString());
		// The abstract is the body followed by a space.
		assertEquals("body 4 ", ((TextView) view.findViewById(R.id.nodeitem1_abstract)).getText().toString());
		// Tapping a row starts the viewer with the note's _id.
		view.findViewById(R.id.nodeitem1).performClick();
		Intent open = shadowOf(app).getNextStartedActivity();
		assertEquals(NoteViewActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("title 4", MaiKuStorageV2.getNoteBy_ID(open.getLongExtra("id", 0)).getTitle());

		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("key_10001", "1234").commit();
		// A stored password together with needLock puts the widgets in locked mode, where the
		// abstract shows the password-set text.
		MaiKuSyncService.needLock = true;
		app.sendBroadcast(new Intent("com.sdo.note.widget_reload"));
		idle();
		view = shadowOf(manager).getViewFor(big);
		assertEquals(app.getString(R.string.local_pwd_seted),
				((TextView) view.findViewById(R.id.nodeitem1_abstract)).getText().toString());
		// A note tapped while locked opens the viewer behind the password screen.
		view.findViewById(R.id.nodeitem1).performClick();
		// The viewer built from the tap starts the password screen with type 2 before the note
		// shows.
		Robolectric.buildActivity(NoteViewActivity.class, shadowOf(app).getNextStartedActivity()).setup();
		assertTrue(typeCodes(2, "1234").isFinishing());

		// The small widget's photo button starts the editor with the camera action.
		shadowOf(manager).getViewFor(small).findViewById(R.id.add_photo_note).performClick();
		Intent edit = shadowOf(app).getNextStartedActivity();
		assertEquals(NoteEditActivity.class.getName(), edit.getComponent().getClassName());
		assertEquals(WidgetSmallComponent.WIDGET_ACTION_CAMEAR, edit.getAction());
	}
}

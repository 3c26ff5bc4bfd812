/*
 * Drives the account module's flows (sign-up, sign-in, password change and reset, sign-out, SMS
 * sign-in and third-party linking) through Robolectric activities, a local SignInServer and, where
 * the note side is reached, a NoteServer. A fresh SignInServer runs for each test, so no account,
 * captcha or ticket outlives it. Most tests open the sign-in page through signInPage, whose
 * getStData listener fills result, so result[0] turning non-null is the sign that the caller was
 * answered. The view and string helpers look resources up by name through
 * PsLoginActivity.getIdentifier, and waitFor polls for work that the module finishes on other
 * threads.
 */
package com.lenovo.lsf.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo.DetailedState;
import android.net.NetworkInfo.State;
import android.net.Uri;
import android.telephony.SmsManager;
import android.widget.EditText;
import android.widget.TextView;

import com.quararex.inote.lenovo.AppTestHelper;
import com.quararex.inote.lenovo.Inote;
import com.quararex.inote.lenovo.R;
import com.quararex.inote.lenovo.activity.TabMainActivity;
import com.quararex.inote.lenovo.activity.WelcomeActivity;
import com.quararex.inote.lenovo.api.MaiKuHttpApiV2;
import com.quararex.inote.lenovo.api.MaiKuStorageV2;
import com.quararex.inote.lenovo.api.MaiKuSyncService;
import com.quararex.inote.lenovo.model.Note;
import com.quararex.inote.lenovo.stub.NoteServer;
import com.quararex.inote.lenovo.stub.SignInServer;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSmsManager;

/** The account module's jobs, from the app's sign-in through its screens, against the sign-in server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LsfSignInTest {
	/**
	 * The id handed to every getStData, loginUser, showAccountPage and thirdSsoLogin call; the
	 * ticket the caller receives is stored under RID + "st".
	 */
	private static final String RID = "jotter.example";
	private SignInServer server;
	private Application app;
	/**
	 * Filled by the getStData listener: [0] is the ret flag as a string and [1] the data. Both
	 * stay null until the callback runs, which is what the tests poll for.
	 */
	private String[] result;

	@Before
	public void setUp() throws Exception {
		// A new server for each test; aTicketTheServerNoLongerKnowsSignsTheAccountOut relies on a
		// restarted server forgetting the tickets it issued.
		server = SignInServer.start();
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Polls the condition through AppTestHelper.await until it holds; used wherever the module
	 * answers from another thread.
	 */
	private static void waitFor(Callable<Boolean> done) throws Exception {
		AppTestHelper.await(done, 100);
	}

	/**
	 * The module's views are reached by resource name at run time, not through R constants, so
	 * every helper resolves the id the same way.
	 */
	private static void type(Activity a, String id, String text) {
		((EditText) a.findViewById(PsLoginActivity.getIdentifier(a, "id", id))).setText(text);
	}

	private static void click(Activity a, String id) {
		a.findViewById(PsLoginActivity.getIdentifier(a, "id", id)).performClick();
	}

	/** A view's text, "" while the view is out of the window (error lines are detached when hidden). */
	private static String text(Activity a, String id) {
		TextView view = a.findViewById(PsLoginActivity.getIdentifier(a, "id", id));
		return view == null ? "" : view.getText().toString();
	}

	/**
	 * Expected error texts are read from the same string resources the screens use, so the
	 * comparisons hold under any qualifier the test runs with.
	 */
	private static String string(String name) {
		return RuntimeEnvironment.getApplication().getString(PsLoginActivity.getIdentifier(RuntimeEnvironment.getApplication(), "string", name));
	}

	/**
	 * Gives "" when there is no dialog yet or it lacks the view, so a waitFor on it keeps polling
	 * instead of throwing.
	 */
	private static String dialogText(String id) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		TextView view = dialog == null ? null : dialog.findViewById(PsLoginActivity.getIdentifier(dialog.getContext(), "id", id));
		return view == null ? "" : view.getText().toString();
	}

	/**
	 * Takes the activity that from last started, checks its class and brings it up with that
	 * intent through setup; the caller must know a start has happened, because a missing one fails
	 * on the null intent.
	 */
	private static <T extends Activity> T next(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** The sign-in page as an app opens it: getStData with a listener, the account app absent. */
	private PsLoginActivity openSignIn() {
		return signInPage().get();
	}

	/**
	 * result is replaced before each page opens, so a callback can only mark this page's array.
	 */
	private ActivityController<PsLoginActivity> signInPage() {
		result = new String[2];
		// With no ticket stored, getStData answers by starting the sign-in page, and the listener
		// is called when that page ends.
		PsAuthenServiceL.getStData(app, RID, new PsAuthenServiceL.OnAuthenListener() {
			public void onFinished(boolean ret, String data) {
				result[1] = data;
				result[0] = String.valueOf(ret);
			}
		}, false);
		// The page is started from the application, so it is that shadow's queue that holds the
		// intent.
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(PsLoginActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(PsLoginActivity.class, intent).setup();
	}

	private void signIn(String name, String password) {
		// Signs in without the screens; a result that begins with "USS" is an error, so any other
		// answer counts as success.
		assertFalse(PsUserServerToolkitL.loginUser(app, name, password, true, false, RID).startsWith("USS"));
	}

	@Test
	public void signUpFromTheWelcomeScreenRegistersSignsInAndSignsInToTheNoteServer() throws Exception {
		TabMainActivity.isRuning = false; // left set by tests that opened the main screen in this JVM
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		// The welcome screen's sign-up button opens the module's sign-in page, which next then
		// checks.
		welcome.findViewById(R.id.btnsingnup).performClick();
		PsLoginActivity login = next(welcome, PsLoginActivity.class);

		click(login, "login_text_registration");
		// Waits for both the captcha and the cached russ001url address: the address service is
		// stopped below, so the lookup must already be done.
		waitFor(() -> server.lastCaptcha() != null && PsServerInfo.getValue(app, "russ001url") != null);
		type(login, "register_edit_account", "ann@mail.example");
		type(login, "register_edit_setpwd", "secret1");
		type(login, "register_edit_confirmpwd", "secret1");
		// The address service's answer is cached: its port goes to the note server.
		server.stopAddressService();
		NoteServer notes = NoteServer.start();
		try {
			// The captcha is typed only once the note server is up, since registering goes
			// straight on to signing in to it.
			type(login, "register_edit_verifycode", server.lastCaptcha());
			click(login, "register_button_register");
			// The sign-in page finishes itself once registration and sign-in succeed.
			waitFor(() -> login.isFinishing());
			assertEquals("ann@mail.example", PsAuthenServiceL.getUserName(app));
			assertEquals(PsAuthenServiceL.LENOVOUSER_ONLINE, PsAuthenServiceL.getStatus(app));

			// The ticket signs in to the note server, then the main screen opens.
			waitFor(() -> shadowOf(welcome).peekNextStartedActivity() != null);
			// The welcome screen's sign-in to the note server has set an online user before it
			// starts the main screen.
			assertFalse(Inote.getCurrentUser().isOffLineUser());
			assertEquals(TabMainActivity.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
		} finally {
			notes.stop();
		}
	}

	@Test
	public void aPasswordHoldingFormCharactersSignsUpThenSignsIn() throws Exception {
		PsLoginActivity login = openSignIn();
		click(login, "login_text_registration");
		waitFor(() -> server.lastCaptcha() != null);
		type(login, "register_edit_account", "hal@mail.example");
		// & and + have meaning in form-encoded text, so this password checks that sign-up and the
		// following sign-in still agree on it.
		type(login, "register_edit_setpwd", "pa&ss+1");
		type(login, "register_edit_confirmpwd", "pa&ss+1");
		type(login, "register_edit_verifycode", server.lastCaptcha());
		click(login, "register_button_register");
		// The listener only fires once the whole sign-up and sign-in chain has ended.
		waitFor(() -> result[0] != null);
		assertEquals("true", result[0]);
		assertEquals("hal@mail.example", PsAuthenServiceL.getUserName(app));
	}

	@Test
	public void theSignInsOwnSyncPutsEveryOfflineNoteOnTheServer() throws Exception {
		// With no current user the three notes are stored as offline notes, waiting to be synced.
		AppTestHelper.freshApp().setUser(null);
		for (String title : new String[] { "one", "two", "three" }) {
			Note note = new Note();
			note.setTitle(title);
			note.setCreateTime(new Date());
			note.setUpdateTime(new Date());
			MaiKuStorageV2.addNote(note);
		}
		// On Wi-Fi, where sync runs by default.
		shadowOf(app.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
				ShadowNetworkInfo.newInstance(DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, State.CONNECTED));
		// Creates the account on the server so loginUser can succeed.
		server.account("gil@mail.example", "gil123");
		signIn("gil@mail.example", "gil123");
		// Done after signIn has cached the address, as in the sign-up test, so the cached port
		// reaches the NoteServer.
		server.stopAddressService();
		NoteServer notes = NoteServer.start();
		try {
			// The welcome screen signs the account in to the note server, then the main screen syncs.
			TabMainActivity.isRuning = false;
			WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
			waitFor(() -> shadowOf(welcome).peekNextStartedActivity() != null);
			next(welcome, TabMainActivity.class);
			// The main screen only queues the sync service; running its intent here makes the sync
			// finish before the assertions.
			Robolectric.buildIntentService(MaiKuSyncService.class, shadowOf(app).getNextStartedService()).create().handleIntent();
			// The server's metadata lists exactly the three offline notes.
			assertEquals(3, new JSONObject(MaiKuHttpApiV2.getSyncMetaDate()).getJSONArray("metadata").length());
			// No note is left waiting for sync on the device.
			assertEquals(0, MaiKuStorageV2.getNoteCountBySyncStatus());
		} finally {
			notes.stop();
		}
	}

	@Test
	public void signInRefusesEmptyFieldsAndAWrongPasswordThenHandsTheTicketBack() throws Exception {
		server.account("bob@mail.example", "right1");
		PsLoginActivity login = openSignIn();
		// An empty account fails at once with error5, before anything is sent, so no waitFor is
		// needed.
		type(login, "login_edit_account", "");
		click(login, "login_button_login");
		assertEquals(string("lenovouser_login_error5"), text(login, "login_text_error"));
		type(login, "login_edit_account", "bob@mail.example");
		click(login, "login_button_login");
		// With an account but no password, error4 is shown, also without the server.
		assertEquals(string("lenovouser_login_error4"), text(login, "login_text_error"));

		type(login, "login_edit_password", "wrong1");
		click(login, "login_button_login");
		// A wrong password needs the server's answer, so its error2 text is polled for.
		waitFor(() -> text(login, "login_text_error").equals(string("lenovouser_login_error2")));
		// The failed attempt leaves the module offline and the caller unanswered.
		assertEquals(PsAuthenServiceL.LENOVOUSER_OFFLINE, PsAuthenServiceL.getStatus(app));
		assertNull(result[0]);

		type(login, "login_edit_password", "right1");
		click(login, "login_button_login");
		waitFor(() -> result[0] != null);
		assertEquals("true", result[0]);
		// The data handed back is the very ticket the module stored under RID + "st".
		assertEquals(PsPushUserData.getValue(app, "LenovoUser", RID + "st"), result[1]);
		assertEquals("bob@mail.example", PsAuthenServiceL.getUserName(app));
	}

	@Test
	public void accountPageShowsTheAccountChangesItsPasswordAndSignsOut() throws Exception {
		server.account("cat@mail.example", "first1");
		signIn("cat@mail.example", "first1");
		// A bare activity stands as the calling app, so that the two hops of showAccountPage can
		// be followed with next.
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		PsAuthenServiceL.showAccountPage(host, RID);
		PsUserSettingActivity route = next(host, PsUserSettingActivity.class);
		MyAccountActivity account = next(route, MyAccountActivity.class);
		assertEquals("cat@mail.example", text(account, "myaccount_text_accountinfo"));
		// The verification status arrives from the server after the page opens, hence the wait.
		waitFor(() -> text(account, "myaccount_text_statusinfo").equals(string("myaccount_string_statusinfo_not_verify")));

		click(account, "myaccount_button_setpassword");
		ChangePasswordActivity change = next(account, ChangePasswordActivity.class);
		type(change, "change_edit_oldpassword", "first1");
		type(change, "change_edit_newpassword", "second2");
		// The confirmation differs from the new password by one character, which is refused on the
		// page with error2.
		type(change, "change_edit_confirmpassword", "second3");
		click(change, "change_button_confirm");
		assertEquals(string("lenovouser_change_error2"), text(change, "change_text_error"));
		type(change, "change_edit_confirmpassword", "second2");
		click(change, "change_button_confirm");
		String success = string("lenovouser_change_success");
		waitFor(() -> success.equals(dialogText("message")));
		// The ticket is dropped and fetched again with the new password.
		waitFor(() -> PsPushUserData.getValue(app, "LenovoUser", "TgtData") != null);
		// The stored password follows the change.
		assertEquals("second2", PsPushUserData.getValue(app, "LenovoUser", "Password"));
		// The old password is now refused by the server with USS-0101.
		assertEquals("USS-0101", PsUserServerRequestL.getTgtData(app, "cat@mail.example", "first1"));

		// Signing out goes through the title menu, then a confirm dialog whose OK button does the
		// work.
		click(account, "title_menu");
		click(account, "logout");
		Dialog confirm = ShadowDialog.getLatestDialog();
		confirm.findViewById(PsLoginActivity.getIdentifier(account, "id", "dialog_button_ok")).performClick();
		waitFor(() -> account.isFinishing());
		assertEquals(PsAuthenServiceL.LENOVOUSER_OFFLINE, PsAuthenServiceL.getStatus(app));
		// Signing out removes the stored ticket as well as the user name.
		assertNull(PsPushUserData.getValue(app, "LenovoUser", "TgtData"));
		assertNull(PsAuthenServiceL.getUserName(app));
	}

	@Test
	@Config(qualifiers = "zh-rCN")
	public void oneKeySignInSendsTheServersMessageThenSignsInAsThePhoneNumber() throws Exception {
		PsLoginActivity login = openSignIn();
		// Tapping the one-key image sends a text message from the phone instead of asking for a
		// password.
		click(login, "login_phoneloginin_image");
		ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
		// The message is sent off the main thread, so the shadow is polled until it records it.
		waitFor(() -> sms.getLastSentTextMessageParams() != null);
		assertEquals("10690000", sms.getLastSentTextMessageParams().getDestinationAddress());
		// Hands the server the sent text as if it came from this number, which completes the
		// sign-in.
		server.receiveSms("13800000001", sms.getLastSentTextMessageParams().getText());
		waitFor(() -> result[0] != null);
		assertEquals("true", result[0]);
		assertEquals("13800000001", PsAuthenServiceL.getUserName(app));
		// Signed up by message: no password of its own yet.
		assertTrue(PsPushUserData.getValue(app, "LenovoUser", "onkey") != null);
	}

	@Test
	public void weiboSignInLinksAnAccountThenHandsTheTicketBack() throws Exception {
		// An installed package under the third-party app's name is enough for its sign-in button
		// to be offered.
		PackageInfo weibo = new PackageInfo();
		weibo.packageName = "com.sina.weibo";
		weibo.versionName = "3.4.1";
		weibo.applicationInfo = new ApplicationInfo();
		weibo.applicationInfo.packageName = weibo.packageName;
		shadowOf(app.getPackageManager()).installPackage(weibo);
		ActivityController<PsLoginActivity> page = signInPage();
		PsLoginActivity login = page.get();
		click(login, "login_sina");
		// The binding page only opens after the server answers, so the sign-in page's start queue
		// is polled.
		waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
		AccountBindingActivity bind = next(login, AccountBindingActivity.class);
		String weiboName = text(bind, "binging_account_name");
		assertTrue(weiboName.endsWith("@weibo.example"));

		// The sign-in page is paused while the binding page covers it and resumed after, as the
		// platform would do; the caller's answer is awaited only after the resume.
		page.pause();
		click(bind, "account_binding_ok");
		waitFor(() -> bind.isFinishing());
		page.resume();
		waitFor(() -> result[0] != null);
		assertEquals("true", result[0]);
		assertEquals(weiboName, PsAuthenServiceL.getUserName(app));
		// Linked now: the Weibo user signs in straight away.
		assertFalse(PsUserServerToolkitL.thirdSsoLogin(app, weiboName, PsPushUserData.readAccessToken(app).getToken(),
				"sina-key", "sina").getResultData().startsWith("USS"));
	}

	/** The binding page, as the browser's third-party (QQ) sign-in comes back into the sign-in page. */
	private AccountBindingActivity bindingPage(ActivityController<PsLoginActivity> page) throws Exception {
		// Clicking the third-party button starts a browser intent rather than a local page.
		PsLoginActivity login = page.get();
		click(login, "login_qq");
		Intent browser = shadowOf(login).getNextStartedActivity();
		// The address may come as the intent's data or as a "url" extra, so both are tried.
		String url = browser.getData() != null ? browser.getDataString() : browser.getStringExtra("url");
		// Spaces are escaped so the address can be requested as it stands.
		HttpURLConnection get = (HttpURLConnection) new URL(url.replace(" ", "%20")).openConnection();
		// Redirects are not followed so the 302 and its Location, the address the browser would go
		// back to, can be read.
		get.setInstanceFollowRedirects(false);
		assertEquals(302, get.getResponseCode());
		// The callback is rebuilt the way a browser would send it: a VIEW intent in the BROWSABLE
		// category.
		Intent back = new Intent(Intent.ACTION_VIEW, Uri.parse(get.getHeaderField("Location")));
		back.addCategory(Intent.CATEGORY_BROWSABLE);
		// The manifest must route that callback to the sign-in page.
		assertEquals(PsLoginActivity.class.getName(), app.getPackageManager().resolveActivity(back, 0).activityInfo.name);
		// A callback that another app makes up, without the page's ctx, is ignored.
		page.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(back.getDataString().replaceFirst("ctx=[^&]*", "ctx=0"))));
		// The forged callback starts nothing.
		assertNull(shadowOf(login).getNextStartedActivity());
		// Only the real callback, with the page's own ctx, opens the binding page.
		page.newIntent(back);
		return next(login, AccountBindingActivity.class);
	}

	@Test
	public void browserSignInComesBackIntoThePageAndLinksAnExistingAccount() throws Exception {
		server.account("eve@mail.example", "eve123");
		ActivityController<PsLoginActivity> page = signInPage();
		AccountBindingActivity bind = bindingPage(page);

		page.pause();
		// Choosing to link an existing account reveals the password field the next steps type
		// into.
		click(bind, "binding_another");
		assertTrue(bind.findViewById(PsLoginActivity.getIdentifier(bind, "id", "account_binging_edit_password")).isShown());
		type(bind, "account_binging_edit_account", "eve@mail.example");
		type(bind, "account_binging_edit_password", "eve124");
		click(bind, "account_binding_ok");
		// A wrong password on the binding page shows the same error2 as the sign-in page.
		waitFor(() -> text(bind, "text_error").equals(string("lenovouser_login_error2")));
		type(bind, "account_binging_edit_password", "eve123");
		click(bind, "account_binding_ok");
		// The binding page closes once the link is made, handing control back to the paused
		// sign-in page.
		waitFor(() -> bind.isFinishing());
		page.resume();
		waitFor(() -> result[0] != null);
		assertEquals("true", result[0]);
		assertEquals("eve@mail.example", PsAuthenServiceL.getUserName(app));
	}

	@Test
	public void oneKeyLinkingOnTheBindingPageSignsInAsThePhoneNumber() throws Exception {
		ActivityController<PsLoginActivity> page = signInPage();
		AccountBindingActivity bind = bindingPage(page);

		page.pause();
		ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
		sms.clearLastSentTextMessageParams(); // the platform's SmsManager outlives a test
		// With no other account chosen, confirming links by text message, like one-key sign-in.
		click(bind, "account_binding_ok");
		waitFor(() -> sms.getLastSentTextMessageParams() != null);
		// The server treats the sent text as received from this number, which finishes the link.
		server.receiveSms("13800000002", sms.getLastSentTextMessageParams().getText());
		waitFor(() -> bind.isFinishing());
		page.resume();
		waitFor(() -> result[0] != null);
		assertEquals("true", result[0]);
		assertEquals("13800000002", PsAuthenServiceL.getUserName(app));
	}

	@Test
	public void aTicketTheServerNoLongerKnowsSignsTheAccountOut() throws Exception {
		server.account("fay@mail.example", "fay123");
		signIn("fay@mail.example", "fay123");
		// Replacing the server drops every ticket it issued while the stored one stays on the
		// device.
		server.stop();
		server = SignInServer.start(); // a fresh service: it knows the account's ticket no more
		// The true flag asks for the ticket without the sign-in page, so a refused ticket comes
		// back as null.
		assertNull(PsAuthenServiceL.getStData(app, RID, true));
		// The failure is kept as code 120 with the tgt_error text for the caller to read.
		assertEquals("120", PsAuthenServiceL.getLastError(app));
		assertEquals(string("tgt_error"), PsAuthenServiceL.getLastErrorString(app));
		assertEquals(PsAuthenServiceL.LENOVOUSER_OFFLINE, PsAuthenServiceL.getStatus(app));
		// The refused ticket is removed, leaving the module offline.
		assertNull(PsPushUserData.getValue(app, "LenovoUser", "TgtData"));
	}

	@Test
	public void forgottenPasswordSendsANewOneAndShowsTheResult() throws Exception {
		server.account("dan@mail.example", "old111");
		ActivityController<PsLoginActivity> page = signInPage();
		PsLoginActivity login = page.get();
		type(login, "login_edit_account", "dan@mail.example");
		// The account typed on the sign-in page goes with the user to the reset screen.
		click(login, "login_text_forgetpwd");
		ForgetPasswordActivity forget = next(login, ForgetPasswordActivity.class);
		// Opening the reset screen fetches one captcha; the count tells when it has arrived.
		waitFor(() -> server.captchasServed() == 1);
		// An unknown account is refused with error3.
		type(forget, "forget_edit_account", "nobody@mail.example");
		type(forget, "forget_edit_verifycode", server.lastCaptcha());
		click(forget, "forget_button_reset");
		waitFor(() -> text(forget, "forget_text_error").equals(string("lenovouser_forget_error3")));

		// A failed reset fetches a fresh captcha, the second served, which must be used for the
		// next try.
		waitFor(() -> server.captchasServed() == 2);
		type(forget, "forget_edit_account", "dan@mail.example");
		type(forget, "forget_edit_verifycode", server.lastCaptcha());
		click(forget, "forget_button_reset");
		waitFor(() -> forget.isFinishing());
		ForgetResultActivity done = next(forget, ForgetResultActivity.class);
		assertEquals("dan@mail.example", text(done, "forgetsuccess_text_account"));
		// The password the server sent for the reset now gets a ticket.
		assertFalse(PsUserServerRequestL.getTgtData(app, "dan@mail.example", server.sentPassword("dan@mail.example")).startsWith("USS"));
		// Signing in from the result screen with the new password signs the app in.
		click(done, "forgetsuccess_button_login");
		// The result screen's sign-in button sends its intent back to the existing sign-in page,
		// delivered here through newIntent.
		page.newIntent(shadowOf(done).getNextStartedActivity());
		type(login, "login_edit_password", server.sentPassword("dan@mail.example"));
		click(login, "login_button_login");
		waitFor(() -> result[0] != null);
		assertEquals("true", result[0]);
	}
}

package com.lenovo.lsf.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.quararex.inote.lenovo.stub.SignInServer;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LsfSignInTest {
	private SignInServer server;
	private Application app;
	private final String[] result = new String[2];

	@Before
	public void setUp() throws Exception {
		org.robolectric.shadows.ShadowLog.stream = System.out;
		server = SignInServer.start();
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private static void waitFor(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 200 && !done.call(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
			Thread.sleep(50);
		}
		assertTrue("timed out", done.call());
	}

	private static void type(Activity a, String id, String text) {
		((EditText) a.findViewById(PsLoginActivity.getIdentifier(a, "id", id))).setText(text);
	}

	private static void click(Activity a, String id) {
		a.findViewById(PsLoginActivity.getIdentifier(a, "id", id)).performClick();
	}

	@Test
	public void registerThenSignIn() throws Exception {
		PsAuthenServiceL.getStData(app, "jotter.example", new PsAuthenServiceL.OnAuthenListener() {
			public void onFinished(boolean ret, String data) {
				result[0] = String.valueOf(ret);
				result[1] = data;
			}
		}, false);
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(PsLoginActivity.class.getName(), intent.getComponent().getClassName());
		final PsLoginActivity login = Robolectric.buildActivity(PsLoginActivity.class, intent).setup().get();
		click(login, "login_text_registration");
		waitFor(() -> server.lastCaptcha() != null);
		type(login, "register_edit_account", "ann@mail.example");
		type(login, "register_edit_setpwd", "secret1");
		type(login, "register_edit_confirmpwd", "secret1");
		type(login, "register_edit_verifycode", server.lastCaptcha());
		click(login, "register_button_register");
		waitFor(() -> result[1] != null);
		assertEquals("true", result[0]);
		assertEquals("ann@mail.example", PsAuthenServiceL.getUserName(app));
	}
}

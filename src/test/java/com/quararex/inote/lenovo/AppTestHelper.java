/*
 * Shared helpers for the app's Robolectric tests. freshApp resets the statics that hold the
 * Application and database. idle and await drive the paused main looper so posted work runs while
 * background threads finish.
 */
package com.quararex.inote.lenovo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.quararex.inote.lenovo.api.MaiKuStorageV2;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

/** Setup and waiting the app's tests share. */
public class AppTestHelper {

	/**
	 * Points the app's statics at this test's Application and lets the database open anew: each
	 * test has a new Application, and the app keeps it and its database in static fields.
	 */
	public static Inote freshApp() throws Exception {
		Inote.instance = (Inote) RuntimeEnvironment.getApplication();
		Field storage = MaiKuStorageV2.class.getDeclaredField("instance");
		storage.setAccessible(true);
		// With the storage singleton cleared, the next MaiKuStorageV2 call opens the database for
		// the new Application.
		storage.set(null, null);
		return Inote.instance;
	}

	/** Runs what the main thread has due. */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main thread until the condition holds, for work on background threads; asks it no more once it holds. */
	public static void await(Callable<Boolean> done) throws Exception {
		await(done, 0);
	}

	/** The same, moving the main thread's clock on by stepMillis each round. */
	public static void await(Callable<Boolean> done, long stepMillis) throws Exception {
		for (int i = 0; !done.call(); i++) {
			// 750 rounds, each with at least a 20 ms sleep, allow about 15 s of real time; with a
			// 100 ms step the looper clock moves on 75 s.
			assertTrue("timed out", i < 750);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMillis));
			// Sleeping gives background threads time to run between looper turns.
			Thread.sleep(20);
		}
	}
}

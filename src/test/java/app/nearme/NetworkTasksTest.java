/*
 * Checks that AccountFetchTask turns the session cookie stored in preferences into the static
 * AppSettings login state. A cookie from a real sign-in gives a true callback plus the user's name
 * and public id, while an unknown cookie gives false and leaves the user signed out.
 */
package app.nearme;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app's own network code against the stubs/server web service. */
@RunWith(RobolectricTestRunner.class)
public class NetworkTasksTest {

	private Context context;
	/**
	 * Holds the callback's answer; null means the callback has not run yet, which fetchAccount
	 * resets before each run.
	 */
	private Boolean checked;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		AppSettings.loggedIn = false;
		AppSettings.username = null;
	}

	private void fetchAccount() throws Exception {
		checked = null;
		AccountFetchTask task = new AccountFetchTask(context, valid -> checked = valid);
		task.execute();
		// get() waits for the background work to finish; idling the main looper afterwards lets
		// the result callback posted to it set checked.
		task.get();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void accountFetchRestoresStoredSession() throws Exception {
		ServerCalls.signIn(context, "alice", "alice123");
		fetchAccount();
		assertEquals(Boolean.TRUE, checked);
		assertTrue(AppSettings.loggedIn);
		assertEquals("alice", AppSettings.username);
		assertEquals("usr101", AppSettings.publicId);
	}

	@Test
	public void accountFetchLeavesUnknownSessionSignedOut() throws Exception {
		// A cookie the server never issued, written where signIn would store a real one, so the
		// task sends it and the server rejects it.
		context.getSharedPreferences(AppSettings.PREFS_NAME, 0).edit()
				.putStringSet("dmdcookies", new HashSet<>(Arrays.asList("dmdsess=forged"))).commit();
		fetchAccount();
		assertEquals(Boolean.FALSE, checked);
		assertFalse(AppSettings.loggedIn);
	}
}

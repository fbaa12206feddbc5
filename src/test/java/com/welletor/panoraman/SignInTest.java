/*
 * Drives sign-in, sign-up and both sign-outs through the real activities, checking each outcome in
 * the app's stored state and in the server's own answer to the stored cookies. setUp clears the
 * static state so no test sees another's session. startMain and startAccount build screens and
 * wait for their startup work, signInWith and signUpWith fill forms and press buttons, and
 * authenticate asks the server whose cookies they are. Results between activities are handed back
 * by hand with receiveResult, as the test starts each screen on its own.
 */
package com.welletor.panoraman;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.welletor.panorama.R;

import java.net.URL;
import java.util.HashSet;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.nearme.AppSettings;
import app.nearme.FeedTabsFragment;
import app.nearme.ProfileFragment;
import app.nearme.ServerCalls;
import app.nearme.SettingsFragment;

/** Sign in, sign up, forgot password, the restored session and both sign-outs, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

	private final Context app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		// These fields are static and survive between tests in one run, so each is reset;
		// DrawerFragment's static pendingFeed is cleared for the same reason.
		AppSettings.loggedIn = false;
		AppSettings.accountFetched = false;
		AppSettings.username = null;
		AppSettings.notificationId = null;
		DrawerFragment.pendingFeed = false;
	}

	private MainActivity startMain() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Five idle steps give the start-up session check and the first page time to settle.
		Ui.idle(5);
		return main;
	}

	private RecyclerView openDrawer(MainActivity main) {
		((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
		Ui.idle(2);
		// The drawer fragment's view is the list itself.
		return (RecyclerView) main.getSupportFragmentManager().findFragmentById(R.id.drawer_fragment).getView();
	}

	private Fragment page(MainActivity main) {
		return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	/** The sign-in screen as the program starts it; waits for its own account check to end. */
	private AccountActivity startAccount(Intent intent) {
		AccountActivity account = Robolectric.buildActivity(AccountActivity.class, intent).setup().get();
		// The screen shows a dialog during its account check; waiting for it to close means that
		// check has ended.
		Ui.idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
		return account;
	}

	private void signInWith(AccountActivity account, String user, String pass) {
		((EditText) account.findViewById(R.id.editTextUsername)).setText(user);
		((EditText) account.findViewById(R.id.editTextPassword)).setText(pass);
		account.findViewById(R.id.buttonLogin).performClick();
	}

	private void signUpWith(SignupActivity signup, String user) {
		((EditText) signup.findViewById(R.id.editTextUsername)).setText(user);
		((EditText) signup.findViewById(R.id.editTextEmail)).setText(user + "@mail.example");
		((EditText) signup.findViewById(R.id.editTextPassword)).setText("secret1");
		signup.findViewById(R.id.buttonSignup).performClick();
		TextView status = signup.findViewById(R.id.textViewSignupStatus);
		// Sign-up ends either by finishing the screen or by writing a status message, and either
		// ends the wait.
		Ui.idleUntil(() -> signup.isFinishing() || status.getText().length() > 0);
	}

	private Set<String> cookies() {
		// The session cookies are kept as a string set under this key; an empty set means no
		// stored session.
		return app.getSharedPreferences(AppSettings.PREFS_NAME, 0).getStringSet("dmdcookies", new HashSet<String>());
	}

	/** What the server answers to the given session cookies. */
	private static String authenticate(Set<String> cookies) throws Exception {
		HttpsURLConnection conn = (HttpsURLConnection) new URL("https://www.panoramas.example/php/auth.php?action=authenticate&params=").openConnection();
		// All stored cookies go in one Cookie header, so the server judges exactly the stored
		// session; callers look in the JSON reply for the username or a null account.
		conn.setRequestProperty("Cookie", TextUtils.join(";", cookies));
		return new String(conn.getInputStream().readAllBytes(), "ISO-8859-1");
	}

	@Test
	public void signInFromDrawerHeaderKeepsSessionAndFillsHeader() throws Exception {
		MainActivity main = startMain();
		RecyclerView drawer = openDrawer(main);
		// Row 0 is the drawer's header, which while signed out starts the sign-in screen for a
		// result.
		Ui.tapRow(drawer, 0);
		ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(AccountActivity.class.getName(), started.intent.getComponent().getClassName());

		AccountActivity account = startAccount(started.intent);
		signInWith(account, "alice", "alice123");
		assertTrue(Ui.idleUntil(account::isFinishing));
		assertEquals(Activity.RESULT_OK, shadowOf(account).getResultCode());
		// The stored cookies must be a live server session for the account, not just a local flag.
		assertTrue(authenticate(cookies()).contains("\"username\":\"alice\""));

		// The result is delivered by hand; on OK the main screen shows the profile page and the
		// header the account name.
		shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, null);
		Ui.idle(2);
		assertTrue(page(main) instanceof ProfileFragment);
		assertTrue(Ui.texts(drawer).contains("alice"));
	}

	@Test
	public void wrongPasswordIsRefusedAndEmptyFieldCaught() {
		AccountActivity account = startAccount(new Intent(app, AccountActivity.class).putExtra("started_for_result", true));
		// An empty password must be caught before any request: the latest dialog staying the same
		// object shows no progress dialog was opened.
		Dialog before = ShadowDialog.getLatestDialog();
		signInWith(account, "alice", "");
		Ui.idle(3);
		assertSame("no sign-in is started", before, ShadowDialog.getLatestDialog());

		signInWith(account, "alice", "wrong");
		// The refusal arrives asynchronously as a toast, while the screen stays open and the flag
		// stays false.
		assertTrue(Ui.idleUntil(() -> ShadowToast.getLatestToast() != null));
		assertEquals("Wrong username or password", ShadowToast.getTextOfLatestToast());
		assertFalse(account.isFinishing());
		assertFalse(AppSettings.loggedIn);
	}

	@Test
	public void aPasswordWithFormCharactersSignsUpAndSignsInAsTyped() {
		String name = "plus" + System.nanoTime() % 100000;
		SignupActivity signup = Robolectric.buildActivity(SignupActivity.class, new Intent(app, SignupActivity.class)).setup().get();
		((EditText) signup.findViewById(R.id.editTextUsername)).setText(name);
		((EditText) signup.findViewById(R.id.editTextEmail)).setText(name + "@mail.example");
		((EditText) signup.findViewById(R.id.editTextPassword)).setText("a+b&c%41d");
		signup.findViewById(R.id.buttonSignup).performClick();
		assertTrue(Ui.idleUntil(signup::isFinishing));
		// Cleared again before the sign-in screen starts, as setUp clears it at the start of each
		// test.
		AppSettings.accountFetched = false;

		AccountActivity account = startAccount(new Intent(app, AccountActivity.class));
		signInWith(account, name, "a+b&c%41d");
		assertTrue(Ui.idleUntil(account::isFinishing));
		assertEquals(name, AppSettings.username);
	}

	@Test
	public void anEndedSessionIsNotTakenForASignIn() {
		// The local fields claim a session, but this test stored no cookies, so the account check
		// must clear both fields and keep the screen open.
		AppSettings.loggedIn = true;
		AppSettings.username = "carol";
		AccountActivity account = startAccount(new Intent(app, AccountActivity.class).putExtra("started_for_result", true));
		assertFalse(account.isFinishing());
		assertFalse(AppSettings.loggedIn);
		assertNull(AppSettings.username);
	}

	@Test
	public void forgotPasswordOpensBrowserPage() {
		AccountActivity account = startAccount(new Intent(app, AccountActivity.class));
		account.findViewById(R.id.buttonForgotPassword).performClick();
		Intent browser = shadowOf(account).getNextStartedActivity();
		// The button opens an outside web page through a VIEW intent, not a screen of the app.
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://www.photo-service.example/resetpassword/", browser.getDataString());
	}

	@Test
	public void signUpSignsInAndClosesSignInWithOk() throws Exception {
		AccountActivity account = startAccount(new Intent(app, AccountActivity.class).putExtra("started_for_result", true));
		account.findViewById(R.id.buttonSignup).performClick();
		ShadowActivity.IntentForResult started = shadowOf(account).getNextStartedActivityForResult();
		// Request code 1 is the sign-up request; the edit test below sees code 2 for sign-in.
		assertEquals(1, started.requestCode);
		SignupActivity signup = Robolectric.buildActivity(SignupActivity.class, started.intent).setup().get();
		TextView status = signup.findViewById(R.id.textViewSignupStatus);

		signup.findViewById(R.id.buttonSignup).performClick();
		// An empty form is refused with this message.
		assertEquals("Please fill in username, email and password", status.getText().toString());

		signUpWith(signup, "bob");
		// A taken name is refused with a suggestion, here the same name with 1 appended.
		assertTrue(status.getText().toString().startsWith("This username is taken"));
		assertTrue(status.getText().toString().contains("bob1"));
		String name = "newbie" + System.nanoTime() % 100000;
		signUpWith(signup, name);
		assertTrue(signup.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(signup).getResultCode());
		assertEquals(name, AppSettings.username);
		assertTrue(authenticate(cookies()).contains("\"username\":\"" + name + "\""));

		// An OK from sign-up makes the sign-in screen finish with OK too, so its own caller sees a
		// signed-in result.
		shadowOf(account).receiveResult(started.intent, Activity.RESULT_OK, null);
		assertTrue(account.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(account).getResultCode());
	}

	@Test
	public void savedSessionShowsUserAndProfileSignOutEndsIt() throws Exception {
		ServerCalls.signIn(app, "carol", "carol123");
		// The cookies are kept before sign-out clears them, so the server can be asked about them
		// afterwards.
		Set<String> session = cookies();
		MainActivity main = startMain();
		assertTrue(Ui.idleUntil(() -> AppSettings.loggedIn));
		RecyclerView drawer = openDrawer(main);
		assertTrue(Ui.texts(drawer).contains("carol"));

		// Row 3 is the profile page, as in MainActivityTest.
		Ui.tapRow(drawer, 3);
		assertTrue(page(main) instanceof ProfileFragment);
		((DrawerLayout) main.findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START, false);
		shadowOf(main).clickMenuItem(R.id.sign_out);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(Ui.idleUntil(() -> !AppSettings.loggedIn));
		assertTrue(cookies().isEmpty());
		// The server no longer accepts the old cookies, so sign-out ended the session there and
		// not only in the app.
		assertTrue(authenticate(session).contains("\"account\":null"));

		openDrawer(main);
		// After sign-out the main screen falls back to the feed, and the drawer header offers
		// sign-in.
		assertTrue(page(main) instanceof FeedTabsFragment);
		assertTrue(Ui.texts(drawer).contains("Sign in"));
	}

	@Test
	public void settingsAccountSwitchSignsOutLikeProfile() throws Exception {
		ServerCalls.signIn(app, "dave", "dave123");
		Set<String> session = cookies();
		MainActivity main = startMain();
		assertTrue(Ui.idleUntil(() -> AppSettings.loggedIn));
		// Row 5 is the settings page.
		Ui.tapRow(openDrawer(main), 5);
		assertTrue(page(main) instanceof SettingsFragment);
		Switch account = main.findViewById(R.id.switchAccount);
		assertTrue(account.isChecked());

		account.performClick();
		// Waits for both the flag to clear and the switch to be usable again, the end of the
		// sign-out round trip.
		assertTrue(Ui.idleUntil(() -> !AppSettings.loggedIn && account.isEnabled()));
		assertFalse(account.isChecked());
		assertTrue(cookies().isEmpty());
		assertTrue(authenticate(session).contains("\"account\":null"));

		account.performClick();
		// Switching on while signed out opens the sign-in screen instead of signing in directly.
		assertEquals(AccountActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void editInfoSavesOnceTheSignInItAskedForSucceeds() throws Exception {
		org.json.JSONArray panos = new org.json.JSONObject(ServerCalls.get("https://www.panoramas.example/api/browse/user/carol/0/10/")).getJSONArray("panos");
		org.json.JSONObject dunes = panos.getJSONObject(0);
		// The body loads index i and the next check sees it, so index 0 is checked twice; an id
		// missing from the page makes getJSONObject throw.
		for (int i = 0; !dunes.getString("publicid").equals("pn2007"); i++)
			dunes = panos.getJSONObject(i);
		EditInfoActivity edit = Robolectric.buildActivity(EditInfoActivity.class, new Intent(app, EditInfoActivity.class)
				.putExtra("is_local", false).putExtra("panorama_item", new app.nearme.Panorama(dunes))).setup().get();
		// Spaced tags count as a change and are saved as the same tags.
		((EditText) edit.findViewById(R.id.editTextEditInfoTags)).setText("desert, sand, sunset");
		// Saving while signed out starts the sign-in screen for a result with request code 2
		// instead of saving.
		shadowOf(edit).clickMenuItem(R.id.edit_info_menu_save);
		ShadowActivity.IntentForResult login = shadowOf(edit).getNextStartedActivityForResult();
		assertEquals(2, login.requestCode);

		AccountActivity account = startAccount(login.intent);
		signInWith(account, "carol", "carol123");
		assertTrue(Ui.idleUntil(account::isFinishing));
		// The sign-in result is passed on as it came; after a successful sign-in the edit screen
		// saves and finishes.
		shadowOf(edit).receiveResult(login.intent, shadowOf(account).getResultCode(), null);
		assertTrue(Ui.idleUntil(edit::isFinishing));
		assertEquals("Panorama was successfully updated", ShadowToast.getTextOfLatestToast());
	}
}

/*
 * Opens the Settings page through drawer row 5 of MainActivity. The first test checks that
 * switches reach the DMDPref preferences, that clearing the cache deletes only the cache folder,
 * and that buttons start the expected URLs and activities. The second checks that the
 * private-uploads switch sends a signed-out user to AccountActivity before it turns on. The
 * activity controller is kept in a field so tests can pause and resume the activity, reading
 * preferences after a pause and checking restored switches after a resume.
 */
package app.nearme;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.welletor.panorama.R;
import com.welletor.panoraman.AccountActivity;
import com.welletor.panoraman.GyroscopeCalibrationActivity;
import com.welletor.panoraman.MainActivity;
import com.welletor.panoraman.Ui;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Drawer row 5, the Settings page: its switches, cache, calibration, links and version. */
@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

	/**
	 * Set by openSettings; tests call pause and resume on it to make the page save and reload its
	 * settings.
	 */
	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	@Before
	public void setUp() {
		AppSettings.loggedIn = false;
		// Reset before each test, because static settings carry over from whatever ran earlier.
		AppSettings.isTablet = false;
	}

	private View openSettings() {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		Ui.idle(2);
		RecyclerView drawer = (RecyclerView) activity.getSupportFragmentManager().findFragmentById(R.id.drawer_fragment).getView();
		((DrawerLayout) activity.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
		Ui.idle(2);
		Ui.tapRow(drawer, 5);
		return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView();
	}

	private SharedPreferences prefs() {
		// The settings are read from the DMDPref file in private mode; the keys checked below must
		// match the ones the page writes.
		return activity.getSharedPreferences("DMDPref", Context.MODE_PRIVATE);
	}

	private String opened(View page, int button) {
		page.findViewById(button).performClick();
		// Returns the data Uri of the intent the button started, which is how the link buttons are
		// told apart.
		return shadowOf(activity).getNextStartedActivity().getDataString();
	}

	@Test
	public void settingsAreKeptAndButtonsDoTheirJobs() throws Exception {
		View page = openSettings();
		String version = ((TextView) page.findViewById(R.id.textViewVersion)).getText().toString();
		// Expects the free app name, a version name without spaces, and a numeric version code in
		// brackets.
		assertTrue(version, version.matches(activity.getString(R.string.full_app_name_free) + " \\S+ \\(\\d+\\)"));

		page.findViewById(R.id.switchCopyToCamera).performClick();
		// Tapping the cardboard label flips its switch, which is checked as switchCardboard after
		// resume.
		page.findViewById(R.id.textViewCardboard).performClick();
		// Preferences are read only after pause, so the test covers saving on pause as well as on
		// click.
		controller.pause();
		assertTrue(prefs().getBoolean("CopyToGallery", false));
		assertTrue(prefs().getBoolean("CardBoard", false));
		// The default true means a false result must come from a value actually written for
		// ContinuousShooting.
		assertFalse(prefs().getBoolean("ContinuousShooting", true));
		controller.resume();
		assertTrue(((Switch) page.findViewById(R.id.switchCardboard)).isChecked());

		// Clearing the cache removes the cache folder, not what lies beside it (on a device: files/).
		File cached = new File(activity.getExternalCacheDir(), "viewer_cache/tile.jpg");
		File kept = new File(activity.getExternalCacheDir().getParentFile(), "files/kept.txt");
		// Each step must succeed, and && stops at the first failure, so a failed setup fails the
		// assertion at once.
		assertTrue(cached.getParentFile().mkdirs() && kept.getParentFile().mkdirs() && cached.createNewFile() && kept.createNewFile());
		Button clear = page.findViewById(R.id.buttonClearApplicationCache);
		clear.performClick();
		assertTrue(Ui.idleUntil(() -> !cached.exists()));
		assertTrue(kept.exists());
		// After clearing, the button shows the done text and stays disabled, so the cache cannot
		// be cleared twice.
		assertEquals(activity.getString(R.string.done), clear.getText().toString());
		assertFalse(clear.isEnabled());

		assertEquals("http://www.panoapp.example/faq/", opened(page, R.id.buttonFAQ));
		assertEquals("http://www.panoapp.example/contact/", opened(page, R.id.buttonContactus));
		// Rate opens the store page for this app's own package name.
		assertEquals("market://details?id=" + activity.getPackageName(), opened(page, R.id.buttonRate));
		page.findViewById(R.id.buttonCalibrateGyro).performClick();
		assertEquals(GyroscopeCalibrationActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void privateUploadsAskToSignInThenTurnOn() throws Exception {
		View page = openSettings();
		Switch privateSwitch = page.findViewById(R.id.switchUploadedPrivate);
		privateSwitch.performClick();
		Ui.idle(1);
		// A signed-out user cannot turn the switch on; the click leaves it off and shows the
		// sign-in dialog.
		assertFalse(privateSwitch.isChecked());
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(activity.getString(R.string.you_need_to_sign_in_with_your_welletor_account_to_be_able_to_have_private_panoramas),
				shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Ui.idle(1);
		Intent signIn = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(AccountActivity.class.getName(), signIn.getComponent().getClassName());

		// Pauses MainActivity while AccountActivity runs, as it would be when another activity
		// covers it.
		controller.pause();
		AccountActivity account = Robolectric.buildActivity(AccountActivity.class, signIn).setup().get();
		((EditText) account.findViewById(R.id.editTextUsername)).setText("carol");
		((EditText) account.findViewById(R.id.editTextPassword)).setText("carol123");
		account.findViewById(R.id.buttonLogin).performClick();
		assertTrue(Ui.idleUntil(account::isFinishing));
		assertEquals(Activity.RESULT_OK, shadowOf(account).getResultCode());
		// Robolectric does not pass the account screen's result back by itself, so the test
		// delivers RESULT_OK against the sign-in intent.
		shadowOf(activity).receiveResult(signIn, Activity.RESULT_OK, null);
		controller.resume();
		// After sign-in and resume the page turns the switch on; the pause after it makes the page
		// save UploadedPanosPrivate.
		assertTrue(privateSwitch.isChecked());
		controller.pause();
		assertTrue(prefs().getBoolean("UploadedPanosPrivate", false));
	}
}

/*
 * Covers older screens and components against the emulated external storage and the test server.
 * These are the single import and import-all of wide JPEGs into .DMD_Pano folders, the boot
 * receiver's alarm and the feed check it schedules, the application's crash-reporter setup, and
 * the pano browser's list. picture() writes the source images before a screen starts, and each
 * test waits on the screen's own fields before asserting. Sign-in is reset before every test.
 */
package com.welletor.panorama.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.welletor.panorama.CrashReport;
import com.welletor.panorama.R;
import com.welletor.panoraman.MainActivity;
import com.welletor.panoraman.Ui;

import java.io.File;
import java.io.FileOutputStream;

import org.acra.ACRA;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import app.nearme.AppSettings;
import app.nearme.ServerCalls;

/** The older version's import, import-all, pano browser, receivers and crash reporter. */
@RunWith(RobolectricTestRunner.class)
public class OlderScreensTest {
	/**
	 * Root under which imports write .DMD_Pano/<name>/data.txt and where the source pictures are
	 * put.
	 */
	private final File storage = Environment.getExternalStorageDirectory();

	@Before
	public void setUp() {
		AppSettings.loggedIn = false;
	}

	/**
	 * Writes a blank JPEG of the given size at quality 90, creating parent folders first; the size
	 * lets a test make a 2:1 picture or a square one.
	 */
	private static File picture(File file, int width, int height) throws Exception {
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		return file;
	}

	@Test
	public void importSavesThePictureAsAPanoramaFolder() throws Exception {
		// An 800 by 400 picture, passed to the import screen by path in "equi_path".
		File wide = picture(new File(storage, "wide.jpg"), 800, 400);
		ImportActivity activity = Robolectric.buildActivity(ImportActivity.class,
				new Intent().putExtra("equi_path", wide.getPath())).setup().get();
		// Save is chosen only after the progress bar is gone, that is, once loading has finished.
		assertTrue(Ui.idleUntil(() -> activity.progressBar.getVisibility() == View.GONE));
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_import_save));
		// The activity sets saved and panoName itself; panoName names the folder checked next.
		assertTrue(Ui.idleUntil(() -> activity.saved));
		assertTrue(new File(storage, ".DMD_Pano/" + activity.panoName + "/data.txt").exists());
	}

	@Test
	public void importAllFromSettingsImportsTheWidePicturesNotYetImported() throws Exception {
		// A 2:1 picture and a 1:1 one; totalCount of 1 below shows that only the first counts as
		// importable.
		picture(new File(storage, "Panoramas/240101_101010.jpg"), 800, 400);
		picture(new File(storage, "Panoramas/240101_111111.jpg"), 400, 400);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		RecyclerView drawer = (RecyclerView) main.getSupportFragmentManager().findFragmentById(R.id.drawer_fragment).getView();
		((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
		Ui.idle(2);
		// Drawer row 5 leads to the settings page that holds the import-all button.
		Ui.tapRow(drawer, 5);
		main.findViewById(R.id.buttonImportAllSettings).performClick();
		Intent started = shadowOf(main).getNextStartedActivity();

		ImportAllActivity activity = Robolectric.buildActivity(ImportAllActivity.class, started).setup().get();
		assertTrue(Ui.idleUntil(() -> activity.totalCount == 1));
		// Yes imports every offered picture and the activity finishes afterwards.
		activity.yesButton.performClick();
		assertTrue(Ui.idleUntil(activity::isFinishing));
		assertEquals(1, activity.importedCount);
		assertTrue(new File(storage, ".DMD_Pano/240101_101010/data.txt").exists());
		// The square picture gets no folder.
		assertFalse(new File(storage, ".DMD_Pano/240101_111111").exists());
		// Imported pictures are not offered again.
		ImportAllActivity again = Robolectric.buildActivity(ImportAllActivity.class, started).setup().get();
		assertTrue(Ui.idleUntil(again::isFinishing));
		assertEquals(0, again.totalCount);
	}

	@Test
	public void bootSchedulesTheFeedCheckWhichUpdatesTheCounts() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// The boot receiver schedules an alarm; its PendingIntent's saved intent must target
		// CheckForUpdatesReceiver.
		new BootCompletedReceiver().onReceive(context, new Intent(Intent.ACTION_BOOT_COMPLETED));
		AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent check = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
		assertEquals(CheckForUpdatesReceiver.class.getName(), check.getComponent().getClassName());

		// Signing in lets the check read both feeds; the -1 values let the wait see both counts
		// rise above 0.
		ServerCalls.signIn(context, "bob", "bob123");
		AppSettings.publicFeedUpdates = -1;
		AppSettings.privateFeedUpdates = -1;
		new CheckForUpdatesReceiver().onReceive(context, check);
		assertTrue(Ui.idleUntil(() -> AppSettings.publicFeedUpdates > 0 && AppSettings.privateFeedUpdates > 0));
		// The new-item count follows the private feed's count, and LastCheckedPublicFeedID is
		// stored as 0.
		assertEquals(AppSettings.privateFeedUpdates, AppSettings.newFeedItemCount);
		assertEquals(0, context.getSharedPreferences("DMDPref", 0).getInt("LastCheckedPublicFeedID", -1));
	}

	@Test
	public void crashReporterIsSetUpAtApplicationStart() {
		// The application class is CrashReport, and ACRA is initialised with its sender factory.
		assertTrue(RuntimeEnvironment.getApplication() instanceof CrashReport);
		assertTrue(ACRA.isInitialised());
		assertTrue(ACRA.getConfig().reportSenderFactoryClasses().contains(CrashReport.CrashSenderFactory.class));
	}

	@Test
	public void panoBrowserListsThePanoramasOfItsLink() {
		PanoBrowserActivity activity = Robolectric.buildActivity(PanoBrowserActivity.class, new Intent()
				.putExtra("extra_link", "https://www.panoramas.example/api/browse/user/carol/0/10/")
				.putExtra("extra_title", "carol")).setup().get();
		// The browser shows its rows in the android.R.id.list list; the wait lasts until its
		// adapter has at least one row.
		ListView list = activity.findViewById(android.R.id.list);
		assertTrue(Ui.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0));
		assertTrue(Ui.texts(list).contains("Desert dunes \u2013 carol"));
	}
}

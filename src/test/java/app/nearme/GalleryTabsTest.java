/*
 * Drives MainActivity through its drawer to the Gallery page and checks the Local tab and the
 * Camera roll tab. Each test first writes panorama folders or JPEGs under the app's storage,
 * optionally registering the JPEGs in the media store. It then taps rows, buttons and menus and
 * checks which activities were started. Started-for-result activities are built from their
 * intents, and their results are fed back with receiveResult. The helpers share the activity
 * field, so openTab must run before any helper that reads it. The static flags and SDK_INT that
 * tests change are reset around each test.
 */
package app.nearme;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.os.Build;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.ixrarel.PanoramaFiles;
import com.welletor.panorama.R;
import com.welletor.panoraman.EditInfoActivity;
import com.welletor.panoraman.ExportActivity;
import com.welletor.panoraman.ExportPhotoVideoActivity;
import com.welletor.panoraman.GenerateLinkedActivity;
import com.welletor.panoraman.ImageDetailActivity;
import com.welletor.panoraman.MainActivity;
import com.welletor.panoraman.Ui;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The Gallery page's Local tab (the app's panorama folders) and Camera roll tab (media store JPEGs). */
@RunWith(RobolectricTestRunner.class)
// Native graphics: BitmapFactory gives the MIME type the Camera roll checks.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryTabsTest {

	/**
	 * Read when the test instance is built, before any test overrides SDK_INT, so tearDown can put
	 * the real value back.
	 */
	private final int sdk = Build.VERSION.SDK_INT;
	/**
	 * Set by openTab and read by deleteFirstTwo, clipboard and sharedText.
	 */
	private MainActivity activity;

	@Before
	public void setUp() {
		// These statics outlive a single test. The empty-gallery test sets reloadOnResume, so
		// resetting them here gives each test the same starting point.
		AppSettings.loggedIn = false;
		LocalGalleryFragment.reloadOnResume = false;
		LocalGalleryFragment.refreshOnResume = false;
	}

	@After
	public void tearDown() {
		// Undoes the camera roll test's switch to Q, so later tests see the real SDK level.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
	}

	private static String storage() {
		// Every folder and JPEG the tests write lives under this directory.
		return AppSettings.getStorageDir(RuntimeEnvironment.getApplication());
	}

	/** A panorama folder as the capture engine stand-in writes it. */
	private static File pano(String name, long time) throws Exception {
		// The folder name is what the Local tab shows as the row's title, as the "new" and "mid"
		// assertions rely on.
		File dir = new File(storage() + "/.DMD_Pano/" + name);
		// The last argument is the creation time that the Local tab sorts on, newest first.
		PanoramaFiles.writeFolder(Bitmap.createBitmap(1024, 512, Bitmap.Config.ARGB_8888), dir, 's', 360, time);
		return dir;
	}

	/** A JPEG of the size with its EXIF date; inMediaStore: in the media store's DCIM/Camera. */
	private static File jpeg(String name, int width, int height, String date, boolean inMediaStore) throws Exception {
		// Used as is when inMediaStore is false; otherwise it is replaced by the path the media
		// store assigns.
		File file = new File(storage() + "/" + name);
		if (inMediaStore) {
			ContentValues row = new ContentValues();
			row.put(MediaStore.Images.Media.DISPLAY_NAME, name);
			row.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
			row.put(MediaStore.Images.Media.RELATIVE_PATH, "DCIM/Camera/");
			ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
			// Inserts the row, then queries its DATA column to learn the file path the store chose
			// for it.
			try (Cursor cursor = resolver.query(resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row),
					new String[] { MediaStore.Images.Media.DATA }, null, null, null)) {
				cursor.moveToFirst();
				// The JPEG is written at this path, so the file on disk matches the store's row.
				file = new File(cursor.getString(0));
			}
		}
		// The store's directory may not exist yet.
		file.getParentFile().mkdirs();
		PanoramaFiles.writeJpeg(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888), file);
		ExifInterface exif = new ExifInterface(file.getPath());
		// The camera roll test relies on this date to order its rows, newer before older.
		exif.setAttribute(ExifInterface.TAG_DATETIME, date);
		exif.saveAttributes();
		return file;
	}

	/** MainActivity, drawer row 2 (Gallery), the tab's list once it holds count rows. */
	private RecyclerView openTab(int tab, int listId, int count) {
		// A fresh activity for each call; setup() takes it through create, start and resume.
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		RecyclerView drawer = (RecyclerView) activity.getSupportFragmentManager().findFragmentById(R.id.drawer_fragment).getView();
		((DrawerLayout) activity.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
		Ui.idle(2);
		// Row 2 is the Gallery entry.
		Ui.tapRow(drawer, 2);
		((ViewGroup) ((ViewGroup) activity.findViewById(R.id.tabs)).getChildAt(0)).getChildAt(tab).performClick();
		RecyclerView list = activity.findViewById(listId);
		// For a non-empty list, at least one row must also be laid out, otherwise
		// findViewByPosition would return null. For count 0, an empty adapter is enough.
		assertTrue(Ui.idleUntil(() -> list.getAdapter().getItemCount() == count && (count == 0 || list.getChildCount() > 0)));
		return list;
	}

	private RecyclerView openLocalTab(int count) {
		return openTab(0, R.id.recyclerViewLocalGallery, count);
	}

	private static void tap(View view) {
		// Sends a real DOWN then UP pair 50 ms apart at (1,1) inside the view, then lets posted
		// work run.
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
		Ui.idle(2);
	}

	private static View view(RecyclerView list, int position, int id) {
		// Returns null for rows that are not laid out, so callers only ask for positions 0 and 1
		// after openTab has waited.
		return list.getLayoutManager().findViewByPosition(position).findViewById(id);
	}

	private static String text(RecyclerView list, int position, int id) {
		return ((TextView) view(list, position, id)).getText().toString();
	}

	/** A long press on the first row starts the action mode, a tap adds the second, delete and yes. */
	private void deleteFirstTwo(RecyclerView list, int thumbnailId) {
		// Cleared so the assertNull below only sees what the two clicks start.
		shadowOf(activity).clearNextStartedActivities();
		view(list, 0, thumbnailId).performLongClick();
		// Once the action mode is on, a click adds the row to the selection instead of opening it.
		view(list, 1, thumbnailId).performClick();
		assertNull(shadowOf(activity).getNextStartedActivity());
		activity.findViewById(R.id.content_delete).performClick();
		confirm();
	}

	private static void confirm() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Ui.idle(2);
	}

	@Test
	public void localListsNewestFirstOpensEditsAndDeletes() throws Exception {
		// Made out of order: the creation time in data.txt decides.
		File newest = pano("new", 3000000L), old = pano("old", 1000000L), mid = pano("mid", 2000000L);
		// The three rows sort by data.txt creation time, so the order is new, mid, old.
		RecyclerView list = openLocalTab(3);
		assertEquals("new", text(list, 0, R.id.textViewNameLocalGalleryItem));
		assertEquals("mid", text(list, 1, R.id.textViewNameLocalGalleryItem));

		// Row 1 is "mid", so the detail intent must carry mid's folder.
		view(list, 1, R.id.partialImageViewPanoLocalGalleryItem).performClick();
		Intent detail = shadowOf(activity).getNextStartedActivity();
		assertEquals(ImageDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(mid.getPath(), ((PanoInfo) detail.getSerializableExtra("panorama_item")).getPath());

		tap(view(list, 0, R.id.imageButtonEditLocalGalleryItem));
		// The edit button starts EditInfoActivity for a result. It is built from that intent,
		// renamed, saved, and its result is handed back to the gallery.
		Intent edit = shadowOf(activity).getNextStartedActivityForResult().intent;
		EditInfoActivity editor = Robolectric.buildActivity(EditInfoActivity.class, edit).setup().get();
		((EditText) editor.findViewById(R.id.editTextEditInfoName)).setText("renamed");
		shadowOf(editor).clickMenuItem(R.id.edit_info_menu_save);
		shadowOf(activity).receiveResult(edit, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
		assertTrue(Ui.idleUntil(() -> Ui.texts(list).contains("renamed")));

		// Deleting row 0 removes the folder on disk and leaves two rows.
		tap(view(list, 0, R.id.imageButtonDeleteLocalGalleryItem));
		confirm();
		assertTrue(Ui.idleUntil(() -> !newest.exists() && list.getChildCount() == 2));
		// The two remaining rows, mid and old, are both selected and deleted.
		deleteFirstTwo(list, R.id.partialImageViewPanoLocalGalleryItem);
		assertTrue(Ui.idleUntil(() -> !old.exists() && !mid.exists()));
		assertEquals(0, list.getAdapter().getItemCount());
	}

	/** The first row's share menu: its share button, then the entry titled title (0: none); the titles. */
	private static List<String> shareMenu(RecyclerView list, int title) {
		// This menu is a framework AlertDialog, unlike the AppCompat one confirm uses.
		tap(view(list, 0, R.id.imageButtonShareLocalGalleryItem));
		android.app.AlertDialog menu = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
		ListView entries = menu.getListView();
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < entries.getAdapter().getCount(); i++)
			titles.add(((MenuItem) entries.getAdapter().getItem(i)).getTitle().toString());
		// indexOf gives -1 when the menu lacks the entry, and then nothing is clicked. This is how
		// the first call checks that copy_url is absent before any upload.
		int chosen = title == 0 ? -1 : titles.indexOf(RuntimeEnvironment.getApplication().getString(title));
		if (chosen >= 0)
			entries.performItemClick(null, chosen, chosen);
		// Dismissed even after a click, so the next shareMenu call finds its own dialog as the
		// latest.
		menu.dismiss();
		Ui.idle(2);
		return titles;
	}

	private ClipboardManager clipboard() {
		return (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
	}

	private String sharedText() {
		// The started activity is a chooser whose wrapped share intent sits in EXTRA_INTENT.
		return shadowOf(activity).getNextStartedActivity().<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void localShareMenuUploadsSharesCopiesAndExports() throws Exception {
		ServerCalls.signIn(RuntimeEnvironment.getApplication(), "alice", "alice123");
		// The timestamp makes the name unique, so the server listing check finds this upload and
		// not an earlier one.
		String name = "w7local" + System.currentTimeMillis();
		File dir = pano(name, 1000000L);
		RecyclerView list = openLocalTab(1);
		// The sign-in completes asynchronously; the share menu depends on the logged-in state.
		assertTrue(Ui.idleUntil(() -> AppSettings.loggedIn));

		// Upload copies the new link; share link and copy link then use it.
		assertFalse("no link yet", shareMenu(list, R.string.context_menu_upload).contains(activity.getString(R.string.copy_url)));
		// The upload finishes in the background, then puts the new link on the clipboard.
		assertTrue(Ui.idleUntil(() -> clipboard().hasPrimaryClip()));
		String link = clipboard().getPrimaryClip().getItemAt(0).getText().toString();
		String own = ServerCalls.get("https://www.panoramas.example/api/browse/user/alice/0/100/");
		// The link's last path segment must appear quoted in the user's listing, together with the
		// folder name.
		assertTrue(own.contains("\"" + link.substring(link.lastIndexOf('/') + 1) + "\"") && own.contains(name));
		shareMenu(list, R.string.context_menu_share_link);
		assertEquals(link, sharedText());
		// Emptied so the copy_url entry must write the link again for the next assertion to pass.
		clipboard().setPrimaryClip(ClipData.newPlainText("label", ""));
		shareMenu(list, R.string.copy_url);
		assertEquals(link, clipboard().getPrimaryClip().getItemAt(0).getText().toString());

		shareMenu(list, R.string.context_menu_share_flat);
		// The flat export runs ExportActivity for a result. The test waits for it to finish, then
		// returns its result to the gallery, which starts a JPEG share chooser with a stream.
		Intent flat = shadowOf(activity).getNextStartedActivityForResult().intent;
		ExportActivity export = Robolectric.buildActivity(ExportActivity.class, flat).setup().get();
		assertTrue(Ui.idleUntil(export::isFinishing));
		// Clears the export intent, so the next started activity is the share chooser.
		shadowOf(activity).clearNextStartedActivities();
		shadowOf(activity).receiveResult(flat, shadowOf(export).getResultCode(), shadowOf(export).getResultIntent());
		Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("image/jpeg", share.getType());
		assertNotNull(share.getParcelableExtra(Intent.EXTRA_STREAM));

		shareMenu(list, R.string.context_menu_export);
		Intent video = shadowOf(activity).getNextStartedActivity();
		assertEquals(ExportPhotoVideoActivity.class.getName(), video.getComponent().getClassName());
		// The video export gets the panorama folder's path, not a file inside it.
		assertEquals(dir.getPath(), video.getStringExtra("pano_path"));
	}

	@Test
	public void localEmptyGalleryOpensNothingAndAFailedFlatExportSharesNothing() throws Exception {
		// The folder exists but holds no panoramas, so the tab lists zero rows.
		new File(storage() + "/.DMD_Pano").mkdirs();
		// Left true only for this test, since setUp clears it.
		LocalGalleryFragment.reloadOnResume = true;
		openLocalTab(0);
		// An empty gallery starts no activity.
		assertNull(shadowOf(activity).getNextStartedActivity());

		// A folder without image parts: the export fails.
		PanoramaFiles.writeData(new File(storage() + "/.DMD_Pano/broken"), 0, 's', 360, 1000000L);
		// Finished so the next openTab builds a new activity that reads the broken folder.
		activity.finish();
		RecyclerView list = openLocalTab(1);
		shareMenu(list, R.string.context_menu_share_flat);
		Intent flat = shadowOf(activity).getNextStartedActivityForResult().intent;
		ExportActivity export = Robolectric.buildActivity(ExportActivity.class, flat).setup().get();
		assertTrue(Ui.idleUntil(export::isFinishing));
		// The export fails on a folder without image parts and reports a cancel.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(export).getResultCode());
		shadowOf(activity).clearNextStartedActivities();
		// Reset so the toast check below only sees what the cancel produces.
		ShadowToast.reset();
		shadowOf(activity).receiveResult(flat, Activity.RESULT_CANCELED, null);
		Ui.idle(2);
		// A cancelled export neither shows a toast nor starts a share.
		assertNull(ShadowToast.getLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void cameraRollListsWidePicturesOpensSharesALinkAndDeletes() throws Exception {
		// The square JPEG has the latest date but is not 2:1, and the tab is expected to list only
		// two rows. That count shows it is left out.
		File older = jpeg("older.jpg", 2000, 1000, "2020:01:01 10:00:00", true);
		jpeg("square.jpg", 1000, 1000, "2020:01:03 10:00:00", true);
		File newer = jpeg("newer.jpg", 2000, 1000, "2020:01:02 10:00:00", true);
		ServerCalls.signIn(RuntimeEnvironment.getApplication(), "alice", "alice123");
		// The Camera roll tab shows on devices before Android 11.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.Q);
		// Tab 1 is the Camera roll; expected rows are the two wide JPEGs, newer first by EXIF
		// date.
		RecyclerView list = openTab(1, R.id.recyclerViewDeviceGallery, 2);
		// Sharing needs the signed-in state.
		assertTrue(Ui.idleUntil(() -> AppSettings.loggedIn));
		// The row: the media store's bucket, then the file name.
		assertEquals("DCIM / " + newer.getName(), text(list, 0, R.id.textViewNameDeviceGalleryItem));
		assertEquals("DCIM / " + older.getName(), text(list, 1, R.id.textViewNameDeviceGalleryItem));

		view(list, 1, R.id.partialImageViewPanoDeviceGalleryItem).performClick();
		Intent detail = shadowOf(activity).getNextStartedActivity();
		assertEquals(ImageDetailActivity.class.getName(), detail.getComponent().getClassName());
		// The camera roll's detail item is a LinkedPanoramaItem holding the JPEG's path.
		assertEquals(older.getPath(), ((LinkedPanoramaItem) detail.getSerializableExtra("panorama_item")).getFilePath());

		// Share: GenerateLinkedActivity prepares the data, then the upload, then the link is shared.
		tap(view(list, 0, R.id.imageButtonShareDeviceGalleryItem));
		Intent prepare = shadowOf(activity).getNextStartedActivityForResult().intent;
		// The share button passes row 0's file, the newer JPEG, to GenerateLinkedActivity.
		assertEquals(newer.getPath(), prepare.getStringExtra("extra_image_path"));
		GenerateLinkedActivity generator = Robolectric.buildActivity(GenerateLinkedActivity.class, prepare).setup().get();
		assertTrue(Ui.idleUntil(generator::isFinishing));
		// RESULT_FIRST_USER, not RESULT_OK, is the code for a 2:1 sphere that needs no data
		// folder.
		assertEquals("a sphere goes up as it is", Activity.RESULT_FIRST_USER, shadowOf(generator).getResultCode());
		shadowOf(activity).clearNextStartedActivities();
		shadowOf(activity).receiveResult(prepare, shadowOf(generator).getResultCode(), shadowOf(generator).getResultIntent());
		// The upload is asynchronous; once it finishes, the share chooser is started.
		assertTrue(Ui.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null));
		String link = sharedText();
		// The shared link's last segment must be among the user's uploaded ids.
		assertTrue(ServerCalls.get("https://www.panoramas.example/api/browse/user/alice/0/100/").contains("\"" + link.substring(link.lastIndexOf('/') + 1) + "\""));

		// Both rows are deleted through the action mode, which removes both files on disk.
		deleteFirstTwo(list, R.id.partialImageViewPanoDeviceGalleryItem);
		assertTrue(Ui.idleUntil(() -> !older.exists() && !newer.exists()));
		assertEquals(0, list.getAdapter().getItemCount());
	}

	/** GenerateLinkedActivity with the extras the Camera roll gives; its result once it has finished. */
	private static int prepare(File image, File data) {
		// The cache path is derived from the image's file name under the hidden linked folder.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), GenerateLinkedActivity.class)
				.putExtra("extra_image_path", image.getPath()).putExtra("extra_data_path", data.getPath())
				.putExtra("extra_cache_path", storage() + "/.DMD_Pano/.linked/" + image.getName());
		GenerateLinkedActivity generator = Robolectric.buildActivity(GenerateLinkedActivity.class, intent).setup().get();
		assertTrue(Ui.idleUntil(generator::isFinishing));
		// Only read after the activity has finished, so the result code is final.
		return shadowOf(generator).getResultCode();
	}

	@Test
	public void preparingALinkExportsACylinderAndCancelsWithoutAPicture() throws Exception {
		File data = new File(storage() + "/Panoramas/.temp/");
		// A 3:1 JPEG is not a full sphere, so it is prepared as a cylinder. This gives RESULT_OK
		// and writes data.txt and the first image part into the data folder.
		assertEquals(Activity.RESULT_OK, prepare(jpeg("cylinder.jpg", 3000, 1000, "2020:01:01 10:00:00", false), data));
		assertTrue(new File(data, "data.txt").exists() && new File(data, "0000+0.jpeg").exists());
		File broken = new File(storage(), "broken.jpg");
		// A zero-byte file holds no decodable picture, so preparation cancels.
		new FileOutputStream(broken).close();
		assertEquals(Activity.RESULT_CANCELED, prepare(broken, data));
	}
}

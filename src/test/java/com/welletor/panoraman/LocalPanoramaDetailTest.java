/*
 * Exercises ImageDetailActivity for panoramas held on the device: capture folders under .DMD_Pano
 * made by PanoramaFiles.writeFolder, and a JPEG in DCIM opened as a linked item. Each test starts
 * from the detail's context menu or edit icon, builds the screens it opens, hands results back
 * itself, and checks files on disk, EXIF and XMP data, the clipboard, shared content URIs and the
 * server listing. Two shadow classes turn GL buffer swaps into MediaCodec input so the video
 * export produces samples. FileProvider's root cache, AppSettings.loggedIn and
 * ImageDetailActivity.exportPending are static, so setUp resets them before every test.
 */
package com.welletor.panoraman;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.*;
import android.graphics.*;
import android.location.*;
import android.media.*;
import android.net.Uri;
import android.opengl.*;
import android.view.*;
import android.widget.*;

import com.ixrarel.PanoramaFiles;
import com.welletor.panorama.R;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.*;

import java.io.*;
import java.nio.ByteBuffer;

import app.nearme.*;

/** ImageDetailActivity for a panorama of the Local tab: a folder under <storage>/.DMD_Pano/. */
@RunWith(RobolectricTestRunner.class)
public class LocalPanoramaDetailTest {

	@Before
	public void setUp() throws Exception {
		// FileProvider keeps each authority's roots in a static cache: each test has new folders.
		java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
		// sCache is private, so reflection must open it before its map can be read and cleared.
		roots.setAccessible(true);
		((java.util.Map<?, ?>) roots.get(null)).clear();
		AppSettings.loggedIn = false;
		// One test sets this flag to trigger an export on open; clearing it keeps that export out
		// of the other tests.
		ImageDetailActivity.exportPending = false;
	}

	/** A panorama folder as the capture leaves it, with a name given in data.txt. */
	private PanoInfo folder(String name) throws Exception {
		File dir = new File(AppSettings.getStorageDir(RuntimeEnvironment.getApplication()) + "/.DMD_Pano/" + name);
		// A solid blue 1200×300 bitmap is enough for the folder's picture files.
		Bitmap picture = Bitmap.createBitmap(1200, 300, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.BLUE);
		PanoramaFiles.writeFolder(picture, dir, 'c', 270, 1700000000000L);
		// Opened in append mode, so the name and description lines follow whatever writeFolder
		// already put in data.txt.
		FileWriter data = new FileWriter(new File(dir, "data.txt"), true);
		// Folder p1 gets the name "Quay p1", which tests look for on screen and in the exported
		// video's file name.
		data.write("name\tQuay " + name + "\ndescription\tAt dawn\n");
		data.close();
		return new PanoInfo(dir.getName(), dir.getPath());
	}

	/** What the last started chooser shares. */
	private static <T> T shared(Activity activity, String key) {
		// The cast is unchecked: key must name an extra of the caller's type T. Each call consumes
		// the next started intent, so a second call reads the next chooser.
		return (T) shadowOf(activity).getNextStartedActivity().<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getExtras().get(key);
	}

	/** Opens the detail as LocalGalleryFragment does. */
	private ImageDetailActivity open(PanoInfo pano) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageDetailActivity.class);
		intent.putExtra("is_local", true);
		// is_linked false marks a .DMD_Pano folder; the camera-roll test opens a plain file with
		// is_linked true.
		intent.putExtra("is_linked", false);
		intent.putExtra("panorama_item", pano);
		intent.putExtra("show_user_picture", false);
		ImageDetailActivity activity = Robolectric.buildActivity(ImageDetailActivity.class, intent).setup().get();
		// Lets the folder's files load before tests read the screen.
		Ui.idle(10);
		return activity;
	}

	@Test
	public void shareFlatExportsOnceThenSharesThroughTheFileProvider() throws Exception {
		PanoInfo pano = folder("p1");
		ImageDetailActivity activity = open(pano);
		assertTrue(Ui.texts(activity.getWindow().getDecorView()).contains("Quay p1"));

		activity.onContextItemSelected(new RoboMenuItem(R.id.context_menu_detail_local_share_flat));
		Intent export = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(ExportActivity.class.getName(), export.getComponent().getClassName());
		ActivityController<ExportActivity> exporter = Robolectric.buildActivity(ExportActivity.class, export).setup();
		assertTrue(Ui.idleUntil(() -> exporter.get().isFinishing()));
		assertEquals(Activity.RESULT_OK, shadowOf(exporter.get()).getResultCode());
		shadowOf(activity).receiveResult(export, Activity.RESULT_OK, null);

		Uri shared = shared(activity, Intent.EXTRA_STREAM);
		// Must equal the authority of the app's share provider, or the URI could not be resolved.
		assertEquals("com.welletor.panorama.dmd.image.share.provider", shared.getAuthority());
		assertTrue(shared.getPath().endsWith("p1.jpg"));

		// The second time the JPEG exists: it is shared at once.
		activity.onContextItemSelected(new RoboMenuItem(R.id.context_menu_detail_local_share_flat));
		// Now the JPEG exists, a chooser starts at once instead of another export.
		assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
	}
	@Test
	public void newestPanoramaIsCopiedToTheGalleryWithXmpAndExifAndRecordedAsExported() throws Exception {
		// With CopyToGallery on and exportPending set, opening the detail exports straight to
		// Panoramas/p2.jpg.
		RuntimeEnvironment.getApplication().getSharedPreferences("DMDPref", Context.MODE_PRIVATE).edit().putBoolean("CopyToGallery", true).commit();
		PanoInfo pano = folder("p2");
		// LocalGalleryFragment sets the flag when it opens the newest panorama after a capture.
		ImageDetailActivity.exportPending = true;
		ImageDetailActivity activity = open(pano);
		File copy = new File(AppSettings.getStorageDir(activity) + "/Panoramas/p2.jpg");
		// The toast marks the end of the export, which runs in the background.
		assertTrue(Ui.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null));
		assertEquals(activity.getString(R.string.equi_exported_msg), ShadowToast.getTextOfLatestToast());
		assertTrue(new File(pano.getPreviewPath()).exists());
		// ISO-8859-1 maps every byte to one char, so the XMP tag name can be searched in the raw
		// JPEG without decoding errors.
		String bytes = new String(java.nio.file.Files.readAllBytes(copy.toPath()), "ISO-8859-1");
		assertTrue(bytes.contains("GPano:ProjectionType"));
		// The copy's EXIF user comment must carry a data_base64 field.
		String comment = new android.media.ExifInterface(copy.getPath()).getAttribute(android.media.ExifInterface.TAG_USER_COMMENT);
		assertTrue(comment.contains("data_base64"));

		// The copy is the panorama's flat export: share flat sends it without exporting again.
		activity.onContextItemSelected(new RoboMenuItem(R.id.context_menu_detail_local_share_flat));
		Uri shared = shared(activity, Intent.EXTRA_STREAM);
		assertTrue(shared.getPath().endsWith("p2.jpg"));
	}
	/** The device's AVC encoder fed through its input surface: each swapped frame is one sample. */
	@Implements(MediaCodec.class)
	public static class SurfaceInputCodec extends ShadowMediaCodec {
		/**
		 * The real MediaCodec this shadow stands behind.
		 */
		@RealObject MediaCodec codec;
		/**
		 * Static because SurfaceEgl's static swap hook has no codec of its own; the codec that
		 * made the latest input surface receives every frame.
		 */
		static MediaCodec current;
		/**
		 * Set by the encoder's onConfigured so the test can read the width that was asked for.
		 */
		static MediaFormat format;

		@Implementation
		protected Surface createInputSurface() {
			current = codec;
			// A surface on a fresh SurfaceTexture gives the encoder a valid input surface to
			// render into.
			return new Surface(new SurfaceTexture(0));
		}

		@Implementation
		protected void signalEndOfInputStream() {
			frame(MediaCodec.BUFFER_FLAG_END_OF_STREAM);
		}

		static void frame(int flags) {
			// Dequeues with timeout 0; with flags 0 the four bytes are queued as data, and any
			// flag such as END_OF_STREAM queues size 0.
			int index = current.dequeueInputBuffer(0);
			current.getInputBuffer(index).put(new byte[] { 1, 2, 3, 4 });
			current.queueInputBuffer(index, 0, flags == 0 ? 4 : 0, 0, flags);
		}
	}

	@Implements(EGL14.class)
	public static class SurfaceEgl extends ShadowEGL14 {
		/**
		 * Each buffer swap queues one frame and reports success, whatever display and surface are
		 * passed.
		 */
		@Implementation
		protected static boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
			SurfaceInputCodec.frame(0);
			return true;
		}
	}

	@Test
	@Config(shadows = { SurfaceInputCodec.class, SurfaceEgl.class })
	public void exportMakesTheVideoAtTheChosenResolutionAndThePhotoOnce() throws Exception {
		// As on a device, the public Movies folder lies under the external storage root that the
		// share provider serves.
		ShadowEnvironment.setExternalStorageDirectory(android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_MOVIES).getParentFile().toPath());
		// Camera 0 gets a 720p profile of 1280×720, so that resolution is on offer to the export
		// screen.
		ShadowCamera.addCameraInfo(0, new android.hardware.Camera.CameraInfo());
		ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_720P, ShadowCamcorderProfile.createProfile(0, CamcorderProfile.QUALITY_720P, 2, 2, 9000000, 30, 1280, 720, 3, 96000, 48000, 2));
		// An AVC encoder that copies input to output unchanged, and records its configured format
		// when set up.
		ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(16, 16, new ShadowMediaCodec.CodecConfig.Codec() {
			public void process(ByteBuffer in, ByteBuffer out) {
				out.put(in);
			}

			public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
				SurfaceInputCodec.format = format;
			}
		}));
		ImageDetailActivity activity = open(folder("p3"));
		activity.onContextItemSelected(new RoboMenuItem(R.id.context_menu_detail_local_export));
		Intent intent = shadowOf(activity).getNextStartedActivity();
		ExportPhotoVideoActivity export = Robolectric.buildActivity(ExportPhotoVideoActivity.class, intent).setup().get();
		((Spinner) export.findViewById(R.id.spinnerExportVideoResolution)).setSelection(1);
		((Spinner) export.findViewById(R.id.spinnerExportVideoSpeed)).setSelection(2);
		export.findViewById(R.id.buttonExport).performClick();
		assertTrue(Ui.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null));
		// The toast text is how the export reports success.
		assertEquals("Video creation succeeded", ShadowToast.getTextOfLatestToast());
		assertEquals(1280, SurfaceInputCodec.format.getInteger(MediaFormat.KEY_WIDTH));
		// The video is named after the panorama's name from data.txt, not its folder.
		File video = new File(android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_MOVIES), "Quay p3.mp4");
		assertTrue(video.length() > 100);
		// After success the screen starts a player given a content URI of type video/mp4.
		Intent play = shadowOf(export).getNextStartedActivity();
		assertEquals("video/mp4", play.getType());
		assertEquals("content", play.getData().getScheme());

		// In photo mode the first export starts ExportActivity; once the file exists, a second
		// export only shows export_exists_msg and starts nothing.
		export.findViewById(R.id.buttonExportPhotoMode).performClick();
		export.findViewById(R.id.buttonExport).performClick();
		Intent photo = shadowOf(export).getNextStartedActivity();
		ActivityController<ExportActivity> exporter = Robolectric.buildActivity(ExportActivity.class, photo).setup();
		assertTrue(Ui.idleUntil(() -> exporter.get().isFinishing()));
		export.findViewById(R.id.buttonExport).performClick();
		assertEquals(export.getString(R.string.export_exists_msg), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(export).getNextStartedActivity());
	}
	/**
	 * Returns null when nothing is on the clipboard, which lets idleUntil wait for a copy to land.
	 */
	private String clipboard() {
		ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
		return clipboard.hasPrimaryClip() ? String.valueOf(clipboard.getPrimaryClip().getItemAt(0).getText()) : null;
	}

	@Test
	public void uploadKeepsTheLinkThatShareAndCopyUseAndAnonymousUploadFollowsTheDialog() throws Exception {
		ServerCalls.signIn(RuntimeEnvironment.getApplication(), "alice", "alice123");
		AppSettings.loggedIn = true;
		ImageDetailActivity activity = open(folder("p4"));
		activity.onContextItemSelected(new RoboMenuItem(R.id.context_menu_detail_local_upload));
		assertTrue(Ui.idleUntil(() -> clipboard() != null));
		String link = clipboard();
		// The id is whatever follows the last '/': a link ending "/pn2007" gives "pn2007".
		String id = link.substring(link.lastIndexOf('/') + 1);
		assertTrue(ServerCalls.get("https://www.panoramas.example/api/browse/user/alice/0/100/").contains("\"" + id + "\""));
		activity.onContextItemSelected(new RoboMenuItem(R.id.context_menu_detail_local_share));
		assertEquals(link, shared(activity, Intent.EXTRA_TEXT));

		AppSettings.loggedIn = false;
		ImageDetailActivity anonymous = open(folder("p5"));
		anonymous.onContextItemSelected(new RoboMenuItem(R.id.context_menu_detail_local_copy_url));
		ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
		// The anonymous upload copies a new link, different from alice's.
		assertTrue(Ui.idleUntil(() -> !link.equals(clipboard())));
		String kept = clipboard();
		assertTrue(kept.startsWith("http://short.example/"));
		// Cleared so that a null latest dialog proves the second copy asked nothing.
		ShadowAlertDialog.reset();
		((ClipboardManager) anonymous.getSystemService(Context.CLIPBOARD_SERVICE)).clearPrimaryClip();
		anonymous.onContextItemSelected(new RoboMenuItem(R.id.context_menu_detail_local_copy_url));
		assertNull("the kept link is copied without asking", ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(kept, clipboard());
	}
	private static void tap(View view) {
		// Down and up share time 0 at (5,5), a short tap on the view.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
	}

	/**
	 * Renames the panorama and picks the device's location on the map; the save must reach the
	 * folder's data.txt, not just the screen.
	 */
	@Test
	public void editWithThePickedLocationIsSavedIntoTheFolder() throws Exception {
		PanoInfo pano = folder("p6");
		ImageDetailActivity activity = open(pano);
		tap(activity.findViewById(R.id.imageViewDetailFragmentEdit));
		Intent editIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
		EditInfoActivity edit = Robolectric.buildActivity(EditInfoActivity.class, editIntent).setup().get();
		((EditText) edit.findViewById(R.id.editTextEditInfoName)).setText("Old quay");

		edit.findViewById(R.id.buttonEditInfoEditLocation).performClick();
		Intent mapIntent = shadowOf(edit).getNextStartedActivityForResult().intent;
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(48.2);
		fix.setLongitude(16.37);
		LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// The last known GPS position must be set before the map opens, since the get-location
		// button reads it.
		shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		LocationEditActivity map = Robolectric.buildActivity(LocationEditActivity.class, mapIntent).setup().get();
		View remove = map.findViewById(R.id.imageButtonRemovePin);
		remove.performClick(); // drops a pin in the middle of the map
		assertNotNull(map.marker);
		View mapView = map.getFragmentManager().findFragmentById(R.id.map).getView();
		tap(mapView); // moves it
		remove.performClick(); // removes it
		assertNull(map.marker);
		map.findViewById(R.id.imageButtonGetLocation).performClick(); // the device's location
		assertEquals(48.2, map.marker.getPosition().latitude, 1e-9);
		// Back returns the chosen position as the map's result.
		map.onBackPressed();
		shadowOf(edit).receiveResult(mapIntent, shadowOf(map).getResultCode(), shadowOf(map).getResultIntent());

		// Saving finishes the edit screen; its result is what refreshes the detail's name.
		edit.onOptionsItemSelected(new RoboMenuItem(R.id.edit_info_menu_save));
		assertTrue(edit.isFinishing());
		shadowOf(activity).receiveResult(editIntent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
		assertTrue(Ui.texts(activity.getWindow().getDecorView()).contains("Old quay"));
		// A fresh PanoInfo loaded from the same folder reads data.txt back, proving the edit was
		// written to disk.
		PanoInfo saved = new PanoInfo(pano.getFolderName(), pano.getPath());
		saved.load();
		assertEquals("Old quay", saved.getName());
		assertEquals(16.37, saved.getLongitude(), 1e-9);
	}
	@Test
	public void aDraggedPinIsSavedAndDropsTheAltitudeFarFromTheDevice() throws Exception {
		PanoInfo pano = folder("p9");
		// Appended position lines, then load(), so the PanoInfo opened carries the stored
		// position.
		FileWriter data = new FileWriter(new File(pano.getPath(), "data.txt"), true);
		data.write("latitude\t-33.9\nlongitude\t18.4\naltitude\t40\n");
		data.close();
		pano.load();
		ImageDetailActivity activity = open(pano);
		tap(activity.findViewById(R.id.imageViewDetailFragmentEdit));
		EditInfoActivity edit = Robolectric.buildActivity(EditInfoActivity.class, shadowOf(activity).getNextStartedActivityForResult().intent).setup().get();
		edit.findViewById(R.id.buttonEditInfoEditLocation).performClick();
		Intent mapIntent = shadowOf(edit).getNextStartedActivityForResult().intent;
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(-33.9);
		fix.setLongitude(18.4);
		fix.setAltitude(40);
		LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		LocationEditActivity map = Robolectric.buildActivity(LocationEditActivity.class, mapIntent).setup().get();
		View mapView = map.getFragmentManager().findFragmentById(R.id.map).getView();
		// A long press on the pin in the middle of the map, lifted 100 px away.
		float x = mapView.getWidth() / 2f, y = mapView.getHeight() / 2f;
		mapView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		mapView.dispatchTouchEvent(MotionEvent.obtain(0, 1000, MotionEvent.ACTION_UP, x + 100, y, 0));
		map.onBackPressed();

		assertEquals(Activity.RESULT_OK, shadowOf(map).getResultCode());
		Intent moved = shadowOf(map).getResultIntent();
		assertTrue(moved.getDoubleExtra("extra_longitude", 0) > 18.4);
		// Default -1 so a missing extra fails instead of passing as 0.
		assertEquals(0, moved.getDoubleExtra("extra_altitude", -1), 0);
	}

	@Test
	public void cameraRollPanoramaSharesItsFileAndUploadsThroughTheViewersExport() throws Exception {
		File dcim = new File(AppSettings.getStorageDir(RuntimeEnvironment.getApplication()) + "/DCIM");
		dcim.mkdirs();
		File picture = new File(dcim, "wide.jpg");
		Bitmap bitmap = Bitmap.createBitmap(1600, 300, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.GREEN);
		PanoramaFiles.writeJpeg(bitmap, picture);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageDetailActivity.class);
		intent.putExtra("is_local", false);
		intent.putExtra("is_linked", true);
		LinkedPanoramaItem item = new LinkedPanoramaItem("wide", picture.getPath());
		item.readMetadata(); // as DeviceGalleryFragment lists it
		intent.putExtra("panorama_item", item);
		intent.putExtra("show_user_picture", false);
		ImageDetailActivity activity = Robolectric.buildActivity(ImageDetailActivity.class, intent).setup().get();
		Ui.idle(10);

		activity.onContextItemSelected(new RoboMenuItem(R.id.context_menu_detail_linked_share_flat));
		Uri shared = shared(activity, Intent.EXTRA_STREAM);
		// The shared URI points at the DCIM file itself, so no export runs first.
		assertTrue(shared.getPath().endsWith("DCIM/wide.jpg"));

		ServerCalls.signIn(RuntimeEnvironment.getApplication(), "bob", "bob123");
		AppSettings.loggedIn = true;
		activity.onContextItemSelected(new RoboMenuItem(R.id.context_menu_detail_linked_copy_url));
		assertTrue(Ui.idleUntil(() -> clipboard() != null));
		String link = clipboard();
		String id = link.substring(link.lastIndexOf('/') + 1);
		// The upload must appear in bob's listing under the copied id.
		assertTrue(ServerCalls.get("https://www.panoramas.example/api/browse/user/bob/0/100/").contains("\"" + id + "\""));
		activity.onContextItemSelected(new RoboMenuItem(R.id.context_menu_detail_linked_share));
		assertEquals(link, shared(activity, Intent.EXTRA_TEXT));
	}
}

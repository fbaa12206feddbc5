package com.welletor.panoraman;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import com.ixrarel.PanoramaFiles;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;

import app.nearme.AppSettings;
import app.nearme.PanoInfo;
import com.welletor.panorama.R;

/** ImageDetailActivity for a panorama of the Local tab: a folder under <storage>/.DMD_Pano/. */
@RunWith(RobolectricTestRunner.class)
public class LocalPanoramaDetailTest {

	@Before
	public void setUp() throws Exception {
		// FileProvider keeps each authority's roots in a static cache: each test has new folders.
		java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
		roots.setAccessible(true);
		((java.util.Map<?, ?>) roots.get(null)).clear();
		AppSettings.loggedIn = false;
		ImageDetailActivity.exportPending = false;
	}

	/** A panorama folder as the capture leaves it, with a name given in data.txt. */
	private PanoInfo folder(String name) throws Exception {
		File dir = new File(AppSettings.getStorageDir(RuntimeEnvironment.getApplication()) + "/.DMD_Pano/" + name);
		Bitmap picture = Bitmap.createBitmap(1200, 300, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.BLUE);
		PanoramaFiles.writeFolder(picture, dir, 'c', 270, 1700000000000L);
		FileWriter data = new FileWriter(new File(dir, "data.txt"), true);
		data.write("name\tHarbour " + name + "\ndescription\tAt dawn\n");
		data.close();
		return new PanoInfo(dir.getName(), dir.getPath());
	}

	/** Opens the detail as LocalGalleryFragment does. */
	private ImageDetailActivity open(PanoInfo pano) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageDetailActivity.class);
		intent.putExtra("is_local", true);
		intent.putExtra("is_linked", false);
		intent.putExtra("panorama_item", pano);
		intent.putExtra("show_user_picture", false);
		ImageDetailActivity activity = Robolectric.buildActivity(ImageDetailActivity.class, intent).setup().get();
		Ui.idle(10);
		return activity;
	}

	@Test
	public void shareFlatExportsOnceThenSharesThroughTheFileProvider() throws Exception {
		PanoInfo pano = folder("p1");
		ImageDetailActivity activity = open(pano);
		assertTrue(Ui.texts(activity.getWindow().getDecorView()).contains("Harbour p1"));

		activity.onContextItemSelected(new RoboMenuItem(R.id.context_menu_detail_local_share_flat));
		Intent export = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(ExportActivity.class.getName(), export.getComponent().getClassName());
		ActivityController<ExportActivity> exporter = Robolectric.buildActivity(ExportActivity.class, export).setup();
		assertTrue(Ui.idleUntil(() -> exporter.get().isFinishing()));
		assertEquals(Activity.RESULT_OK, shadowOf(exporter.get()).getResultCode());
		shadowOf(activity).receiveResult(export, Activity.RESULT_OK, null);

		Intent chooser = shadowOf(activity).getNextStartedActivity();
		Uri shared = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("com.welletor.panorama.dmd.image.share.provider", shared.getAuthority());
		assertTrue(shared.getPath().endsWith("p1.jpg"));

		// The second time the JPEG exists: it is shared at once.
		activity.onContextItemSelected(new RoboMenuItem(R.id.context_menu_detail_local_share_flat));
		assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
	}
	@Test
	public void newestPanoramaIsCopiedToTheGalleryWithXmpAndExifAndRecordedAsExported() throws Exception {
		RuntimeEnvironment.getApplication().getSharedPreferences("DMDPref", Context.MODE_PRIVATE).edit().putBoolean("CopyToGallery", true).commit();
		PanoInfo pano = folder("p2");
		// LocalGalleryFragment sets the flag when it opens the newest panorama after a capture.
		ImageDetailActivity.exportPending = true;
		ImageDetailActivity activity = open(pano);
		File copy = new File(AppSettings.getStorageDir(activity) + "/Panoramas/p2.jpg");
		assertTrue(Ui.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null));
		assertEquals(activity.getString(R.string.equi_exported_msg), ShadowToast.getTextOfLatestToast());
		assertTrue(new File(pano.getPreviewPath()).exists());
		String bytes = new String(java.nio.file.Files.readAllBytes(copy.toPath()), "ISO-8859-1");
		assertTrue(bytes.contains("GPano:ProjectionType"));
		String comment = new android.media.ExifInterface(copy.getPath()).getAttribute(android.media.ExifInterface.TAG_USER_COMMENT);
		assertTrue(comment.contains("data_base64"));

		// The copy is the panorama's flat export: share flat sends it without exporting again.
		activity.onContextItemSelected(new RoboMenuItem(R.id.context_menu_detail_local_share_flat));
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		Uri shared = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
		assertTrue(shared.getPath().endsWith("p2.jpg"));
	}
}

/*
 * Exercises the saved-panorama gallery and its viewer under Robolectric, using real JPEG files
 * written to the emulated external "Panoramas" folder. The first test reaches the gallery through
 * the capture screen's menu. It opens the newest row in the viewer, steps to the next picture and
 * shares it, then deletes a row through its context menu and a confirming dialog. The second test
 * opens the viewer directly with path and degree extras. It checks that the ad-free offer, refused
 * at setup or answered with an unvouched payload, leaves ads on and stores no preference. Each
 * step waits on the activities' own fields through Ui.idleUntil before asserting.
 */
package com.welletor.gallery2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.app.Activity;
import android.content.Context;
import android.os.Environment;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.welletor.panorama.AdFlags;
import com.welletor.panorama.R;
import com.welletor.panorama.ShooterActivity;
import com.welletor.panoraman.Ui;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The saved panoramas' gallery (from the capture's menu) and its equirectangular viewer. */
@RunWith(RobolectricTestRunner.class)
public class GalleryTest {
	/**
	 * The emulated external-storage folder that both tests write their pictures into and that the
	 * gallery lists, as the two-row assertion shows.
	 */
	private final File dir = new File(Environment.getExternalStorageDirectory(), "Panoramas");

	/**
	 * Creates the folder if needed and deletes every file whose name does not start with "24". It
	 * then writes a blank 800 by 400 JPEG at quality 90 under the given name. Pictures made
	 * earlier in the same test have "24" names, so they survive the next call.
	 */
	private File picture(String name) throws Exception {
		dir.mkdirs();
		// Other tests' exports may be there already.
		for (File other : dir.listFiles())
			if (!other.getName().matches("24.*"))
				other.delete();
		File file = new File(dir, name);
		FileOutputStream out = new FileOutputStream(file);
		// 800 by 400 is the 2:1 shape of an equirectangular image.
		Bitmap.createBitmap(800, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		return file;
	}

	@Test
	public void galleryOpensSharesAndDeletesSavedPanoramas() throws Exception {
		// older is written first with the earlier name, newer second with the later name; the
		// assertions below expect newer at row 0 and older at row 1.
		File older = picture("240101_101010.jpg"), newer = picture("240202_101010.jpg");
		ShooterActivity shooter = Robolectric.buildActivity(ShooterActivity.class).setup().get();
		// Selecting the gallery item only records the intent on the shooter's shadow; the next
		// line builds the gallery from that recorded intent.
		shooter.onMenuItemSelected(0, new RoboMenuItem(R.id.menu_capture_gallery));
		GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class,
				shadowOf(shooter).getNextStartedActivity()).setup().get();
		// Two rows means both files in the folder were found.
		assertTrue(Ui.idleUntil(() -> gallery.photoViews.size() == 2));

		// Newest first: tapping the first row opens the newer one, with the older one next.
		((GalleryActivity.PhotoItemLayout) gallery.photoViews.get(0)).thumbView.performClick();
		// Opening a row starts the viewer by intent; the test waits until the shadow has recorded
		// it, then builds the viewer from it.
		assertTrue(Ui.idleUntil(() -> shadowOf(gallery).peekNextStartedActivity() != null));
		Intent open = shadowOf(gallery).getNextStartedActivity();
		EquiViewerActivity viewer = Robolectric.buildActivity(EquiViewerActivity.class, open).setup().get();
		// Index 0 is the row tapped (newer); loadingShown must also clear, so the picture has
		// finished loading before the buttons are checked.
		assertTrue(Ui.idleUntil(() -> viewer.lastIndex == 0 && !viewer.loadingShown));
		// With the list [newer, older], index 0 has no previous picture; after one step, index 1
		// is the last, so next is disabled and previous enabled.
		assertFalse(viewer.previousButton.isEnabled());
		viewer.nextButton.performClick();
		assertTrue(Ui.idleUntil(() -> viewer.lastIndex == 1 && !viewer.loadingShown));
		assertTrue(viewer.previousButton.isEnabled());
		assertFalse(viewer.nextButton.isEnabled());
		// The share button is found by its label in the content view tree, not by an id.
		button((android.view.ViewGroup) viewer.findViewById(android.R.id.content), viewer.getString(R.string.menu_viewer_share_text)).performClick();
		Intent chooser = shadowOf(viewer).getNextStartedActivity();
		// The chooser wraps the send intent; its stream must be the file URI of older, the picture
		// at index 1.
		assertEquals(Uri.fromFile(older), ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM));

		// Delete from the row's context menu, after confirming.
		ContextMenuBuilder menu = new ContextMenuBuilder(gallery);
		// Anchoring the menu on row 0's date view makes the delete act on that row, which is
		// newer.
		gallery.onCreateContextMenu(menu, ((GalleryActivity.PhotoItemLayout) gallery.photoViews.get(0)).dateView, null);
		gallery.onContextItemSelected(menu.findItem(gallery.menuDeleteId));
		// Robolectric keeps the latest dialog shown; clicking its positive button confirms the
		// delete.
		AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Two idle passes let the deletion and the list update run before the file and row counts
		// are checked.
		Ui.idle(2);
		assertFalse(newer.exists());
		assertTrue(older.exists());
		// Both the gallery's row list and the layout's children must drop from two to one.
		assertEquals(1, gallery.photoViews.size());
		assertEquals(1, gallery.listLayout.getChildCount());
	}

	@Test
	public void adFreeOfferUnderUnpaidBillingKeepsAdsAndStoresNothing() throws Exception {
		File file = picture("240303_101010.jpg");
		// A one-picture list with 360 in the degrees list, the two extras the viewer reads when it
		// is opened directly.
		Intent open = new Intent().putExtra("IMAGES_LIST", new String[] { file.getPath() })
				.putExtra("DEGREES_LIST", new int[] { 360 });
		EquiViewerActivity viewer = Robolectric.buildActivity(EquiViewerActivity.class, open).setup().get();
		// The interstitial shows and closes; then the ad-free offer comes.
		assertTrue(Ui.idleUntil(() -> viewer.adFreeDialog != null && viewer.adFreeDialog.isShowing()));
		((AlertDialog) viewer.adFreeDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Ui.idle(2);
		// Under the test billing the purchase cannot start, so the setup-error toast shows and no
		// purchase activity is launched.
		assertEquals(viewer.getString(R.string.adfree_error_setup), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(viewer).getNextStartedActivity());

		// A purchase result whose payload the library doesn't vouch for buys nothing.
		ShadowToast.reset();
		// Feeds a purchase result straight to the viewer, with response code 0 and purchase data
		// holding a product id and a payload.
		viewer.onActivityResult(1001, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0)
				.putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"iap_ad_free2\",\"developerPayload\":\"1234\"}"));
		assertEquals(viewer.getString(R.string.adfree_error_setup), ShadowToast.getTextOfLatestToast());
		// Ads stay on and no "AdFree" key is written to the "DMDPref" preferences.
		assertTrue(AdFlags.showAds);
		assertFalse(viewer.getSharedPreferences("DMDPref", Context.MODE_PRIVATE).contains("AdFree"));
	}

	/**
	 * Depth-first search for the first Button whose text equals the given label, returning null if
	 * none matches. When a nested group holds a match, that group is searched a second time to
	 * return it.
	 */
	private static android.view.View button(android.view.ViewGroup parent, String text) {
		for (int i = 0; i < parent.getChildCount(); i++) {
			android.view.View child = parent.getChildAt(i);
			if (child instanceof android.widget.Button && text.equals(((android.widget.Button) child).getText().toString()))
				return child;
			if (child instanceof android.view.ViewGroup && button((android.view.ViewGroup) child, text) != null)
				return button((android.view.ViewGroup) child, text);
		}
		return null;
	}
}

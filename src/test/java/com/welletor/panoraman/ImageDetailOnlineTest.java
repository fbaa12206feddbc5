/*
 * Drives ImageDetailActivity for server-hosted panoramas under Robolectric and checks each outcome
 * twice: once on screen and once in the owner's browse list fetched through ServerCalls. Helpers
 * build the detail from an intent, send raw touch sequences, turn the next started intent into a
 * built activity of the expected class, and flatten a window's text for contains() checks. Results
 * never flow between separately built activities, so each test hands them back itself with
 * receiveResult, always reusing the intent that started the screen. The ServerCalls session and
 * AppSettings fields are static and outlive a test, so setUp clears loggedIn and each test signs
 * in as the user it needs.
 */
package com.welletor.panoraman;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.welletor.panorama.R;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import app.nearme.AppSettings;
import app.nearme.MultipartUploader;
import app.nearme.Panorama;
import app.nearme.ServerCalls;

/** ImageDetailActivity for an online panorama, with the screens it opens, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ImageDetailOnlineTest {

	/**
	 * Base of the read API; listed and the favourites check append their paths to it.
	 */
	private static final String API = "https://www.panoramas.example/api/";
	/**
	 * Robolectric's application, used for intents, sign-in, cache files and the clipboard.
	 */
	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * loggedIn is static and survives from one test to the next; tests that need a signed-in UI
	 * set it again right after ServerCalls.signIn.
	 */
	@Before
	public void setUp() {
		AppSettings.loggedIn = false;
	}

	/** The panorama as a list of the owner's panoramas gives it (null when not listed). */
	private static JSONObject listed(String owner, String id) throws Exception {
		// Scans the owner's browse listing for a matching publicid; the tests rely on a panorama
		// that is private or deleted being absent, so a null result is how privacy and deletion
		// are checked.
		JSONArray panos = new JSONObject(ServerCalls.get(API + "browse/user/" + owner + "/0/100/")).getJSONArray("panos");
		for (int i = 0; i < panos.length(); i++)
			if (panos.getJSONObject(i).getString("publicid").equals(id))
				return panos.getJSONObject(i);
		// Returns null rather than throwing so callers can assertNull, or assertNotNull to show a
		// refused delete left it in place.
		return null;
	}

	/**
	 * setup() takes the activity through create, start and resume, and Ui.idle(5) lets its
	 * background loads settle before callers assert on the screen.
	 */
	private ImageDetailActivity open(JSONObject pano, boolean allowEdit) {
		Intent intent = new Intent(context, ImageDetailActivity.class);
		intent.putExtra("is_local", false);
		intent.putExtra("allow_edit", allowEdit);
		intent.putExtra("panorama_item", new Panorama(pano));
		// The user picture is shown only when editing is off, so a visitor sees whose panorama it
		// is and the owner does not.
		intent.putExtra("show_user_picture", !allowEdit);
		ImageDetailActivity detail = Robolectric.buildActivity(ImageDetailActivity.class, intent).setup().get();
		Ui.idle(5);
		return detail;
	}

	/**
	 * Sends a real down and then an up 50 ms later at (1,1), so the view gets touch events and not
	 * only a click; performClick would skip onTouchEvent entirely.
	 */
	private static void tap(View v) {
		long now = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
	}

	/**
	 * Peeks first, so a wrong or missing screen fails the assertion and leaves the intent in
	 * place; only then is it consumed and built, handing the caller a live activity of class cls.
	 */
	private static <T extends Activity> T started(Activity from, Class<T> cls) {
		Intent next = shadowOf(from).peekNextStartedActivity();
		assertNotNull(next);
		assertEquals(cls.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(cls, shadowOf(from).getNextStartedActivity()).setup().get();
	}

	/**
	 * Joins all visible text under the decor view into one string, used both as a contains()
	 * haystack and as the assertion message.
	 */
	private static String texts(Activity a) {
		return Ui.texts(a.getWindow().getDecorView()).toString();
	}

	/** Taps the newest panorama of the own profile's list; returns the intent that opens its detail. */
	private static Intent openNewest(ProfileBrowserActivity profile, RecyclerView list) {
		// The profile fills its list in the background, so this waits until the row at position 1,
		// the one this test treats as the newest panorama, has been laid out.
		assertTrue(Ui.idleUntil(() -> list.getLayoutManager().findViewByPosition(1) != null));
		list.getLayoutManager().findViewByPosition(1).findViewById(R.id.partialImageViewPanoProfileFragmentRow).performClick();
		Intent open = shadowOf(profile).getNextStartedActivity();
		// Own panoramas must open with editing allowed, or the edit steps that follow would find
		// no edit icon.
		assertTrue(open.getBooleanExtra("allow_edit", false));
		return open;
	}

	/**
	 * Uploads a panorama as dave, then follows it from the profile through privacy, editing and
	 * deletion, checking the server listing after each change and passing every screen's result
	 * back up the chain of callers.
	 */
	@Test
	public void ownerEditsThenDeletesPanoramaOnServer() throws Exception {
		ServerCalls.signIn(context, "dave", "dave123");
		AppSettings.loggedIn = true;
		// A plain 200×80 JPEG and a data.txt holding one tab-separated key/value line are the two
		// files the upload sends.
		File jpeg = new File(context.getCacheDir(), "p.jpg"), data = new File(context.getCacheDir(), "data.txt");
		ImageIO.write(new BufferedImage(200, 80, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
		new FileWriter(data).append("fovx\t360").close();
		// Uploads straight to the server with pub set to 1, so the panorama starts out public; the
		// epid in the JSON reply is the id every later check looks for.
		MultipartUploader up = new MultipartUploader(context, "https://www.panoramas.example/php/upload.php?android=1", "UTF-8");
		for (String[] f : new String[][] { { "pano", "Old name" }, { "pub", "1" }, { "lat", "10.5" }, { "lon", "20.5" }, { "description", "Old text" } })
			up.addFormField(f[0], f[1]);
		up.addFilePart("data", data);
		up.addFilePart("uploaded_file[]", jpeg);
		String id = new JSONObject(up.execute()).getString("epid");

		// The profile is built with no intent extras, so these statics are set first.
		AppSettings.username = "dave";
		AppSettings.publicId = "usr104";
		ProfileBrowserActivity profile = Robolectric.buildActivity(ProfileBrowserActivity.class).setup().get();
		RecyclerView list = profile.findViewById(R.id.recyclerViewProfileFragment);
		Intent open = openNewest(profile, list);
		ImageDetailActivity detail = Robolectric.buildActivity(ImageDetailActivity.class, open).setup().get();
		// Proves the newest row is the panorama just uploaded.
		assertEquals(id, detail.onlinePano.getPublicId());
		assertTrue(texts(detail), texts(detail).contains("Old name") && texts(detail).contains("Old text"));
		// Tapping the public icon makes the panorama private; once onlinePano reports that, the
		// owner's listing no longer includes it.
		tap(detail.findViewById(R.id.imageViewDetailFragmentPublic));
		assertTrue("made private", Ui.idleUntil(() -> !detail.onlinePano.isPublic()));
		assertNull(listed("dave", id));

		tap(detail.findViewById(R.id.imageViewDetailFragmentEdit));
		// Captured before started() consumes it, so the edit screen can be built again from the
		// same intent and its result later returned to the detail with it.
		Intent editIntent = shadowOf(detail).peekNextStartedActivityForResult().intent;
		EditInfoActivity edit = started(detail, EditInfoActivity.class);
		// Leaving without changes starts no confirmation screen.
		edit.onBackPressed();
		assertNull("nothing changed (no tags): no confirmation", shadowOf(edit).getNextStartedActivity());
		// A fresh edit screen, since the first one was backed out of.
		edit = Robolectric.buildActivity(EditInfoActivity.class, editIntent).setup().get();
		edit.findViewById(R.id.buttonEditInfoEditLocation).performClick();
		Intent map = shadowOf(edit).getNextStartedActivity();
		assertTrue(map.getBooleanExtra("allow_edit", false));
		// Acts as the map returning OK with the new position 11.25, 21.5, which the save must send
		// on.
		shadowOf(edit).receiveResult(map, Activity.RESULT_OK, new Intent().putExtra("extra_latitude", 11.25).putExtra("extra_longitude", 21.5));
		((EditText) edit.findViewById(R.id.editTextEditInfoName)).setText("New name");
		((EditText) edit.findViewById(R.id.editTextEditInfoTags)).setText(" sea , ,sky");
		((Switch) edit.findViewById(R.id.switchEditInfoPublic)).setChecked(true);
		// With changes made, back opens EditConfirmation instead of leaving.
		edit.onBackPressed();
		Intent confirm = shadowOf(edit).getNextStartedActivity();
		assertEquals(EditConfirmation.class.getName(), confirm.getComponent().getClassName());
		EditConfirmation confirmation = Robolectric.buildActivity(EditConfirmation.class, confirm).setup().get();
		confirmation.findViewById(R.id.buttonEditConfirmationSave).performClick();
		// The confirmation's result code goes back to the edit screen, which then saves and
		// finishes.
		shadowOf(edit).receiveResult(confirm, shadowOf(confirmation).getResultCode(), null);
		assertTrue("saved", Ui.idleUntil(edit::isFinishing));
		JSONObject saved = listed("dave", id);
		assertEquals("New name", saved.getString("name"));
		assertEquals("[\"sea\",\"sky\"]", saved.getJSONArray("tags").toString());
		assertEquals(11.25, saved.getDouble("latitude"), 0);
		assertEquals(21.5, saved.getDouble("longitude"), 0);

		// Returning the edit's result refreshes the detail, whose tags read "sea, sky" once joined
		// with ", ".
		shadowOf(detail).receiveResult(editIntent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
		assertTrue(texts(detail).contains("New name") && texts(detail).contains("sea, sky"));
		// Up navigation sets RESULT_OK, which is what makes the profile reload its list.
		shadowOf(detail).clickMenuItem(android.R.id.home);
		assertEquals("the caller learns of the edit", Activity.RESULT_OK, shadowOf(detail).getResultCode());
		shadowOf(profile).receiveResult(open, Activity.RESULT_OK, null);
		assertTrue(Ui.idleUntil(() -> Ui.texts(list).contains("New name")));

		// Only the owner may change or delete it.
		ServerCalls.signIn(context, "bob", "bob123");
		// As bob, the same edit intent for dave's panorama; the server refuses the delete, so a
		// toast appears, the screen stays open and the panorama stays listed.
		edit = Robolectric.buildActivity(EditInfoActivity.class, editIntent).setup().get();
		ShadowToast.reset();
		edit.findViewById(R.id.buttonEditInfoDeletePanorama).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The toast marks the end of the refused call; the idleUntil result is not asserted
		// because isFinishing and the listing are checked next.
		Ui.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		assertFalse(edit.isFinishing());
		assertNotNull(listed("dave", id));

		ServerCalls.signIn(context, "dave", "dave123");
		// The reused profile list opens the panorama again for the owner.
		open = openNewest(profile, list);
		ImageDetailActivity again = Robolectric.buildActivity(ImageDetailActivity.class, open).setup().get();
		tap(again.findViewById(R.id.imageViewDetailFragmentEdit));
		editIntent = shadowOf(again).getNextStartedActivity();
		EditInfoActivity delete = Robolectric.buildActivity(EditInfoActivity.class, editIntent).setup().get();
		delete.findViewById(R.id.buttonEditInfoDeletePanorama).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// A successful delete finishes the edit screen; its result then finishes the detail, whose
		// result makes the profile drop the row.
		assertTrue("deleted", Ui.idleUntil(delete::isFinishing));
		assertNull(listed("dave", id));
		shadowOf(again).receiveResult(editIntent, shadowOf(delete).getResultCode(), null);
		assertTrue(again.isFinishing());
		shadowOf(profile).receiveResult(open, shadowOf(again).getResultCode(), null);
		assertTrue("the profile drops the deleted panorama", Ui.idleUntil(() -> !Ui.texts(list).contains("New name")));
	}

	/**
	 * Bob views carol's panorama pn2007: details, toggled votes and favourites, link copy and
	 * share, embed code, a report sent across a rotation, and the read-only map.
	 */
	@Test
	public void visitorSeesDetailsVotesFavouritesReportsAndShares() throws Exception {
		ServerCalls.signIn(context, "bob", "bob123");
		AppSettings.loggedIn = true;
		ImageDetailActivity detail = open(listed("carol", "pn2007"), false);
		// The favourites line only becomes visible once its data has loaded, so this waits before
		// anything is read.
		assertTrue(Ui.idleUntil(() -> detail.findViewById(R.id.textViewFavorites).getVisibility() == View.VISIBLE));
		String shown = texts(detail);
		// Name, owner, tags joined by ", ", description and coordinates to three decimals all
		// appear in the window text.
		for (String s : new String[] { "Desert dunes", "carol", "desert, sand, sunset", "Dunes at sunset", "31.147, -3.979" })
			assertTrue(shown, shown.contains(s));
		assertTrue(((TextView) detail.findViewById(R.id.textViewUpvotes)).getText().toString().contains("alice"));
		assertTrue(((TextView) detail.findViewById(R.id.textViewFavorites)).getText().toString().contains("alice"));
		// Edit stays hidden when allow_edit is false.
		assertEquals(View.GONE, detail.findViewById(R.id.imageViewDetailFragmentEdit).getVisibility());

		// A second tap on upvote takes the vote back, so the server's sum_votes rises by one and
		// then returns to its first value.
		int votes = listed("carol", "pn2007").getInt("sum_votes");
		tap(detail.findViewById(R.id.imageViewDetailFragmentUpvote));
		assertTrue(Ui.idleUntil(() -> detail.onlinePano.getCurrentVote() == 1));
		assertEquals(votes + 1, listed("carol", "pn2007").getInt("sum_votes"));
		tap(detail.findViewById(R.id.imageViewDetailFragmentUpvote));
		assertTrue(Ui.idleUntil(() -> detail.onlinePano.getCurrentVote() == 0));
		assertEquals(votes, listed("carol", "pn2007").getInt("sum_votes"));

		tap(detail.findViewById(R.id.imageViewDetailFragmentFavorite));
		assertTrue(Ui.idleUntil(detail.onlinePano::isUserFavorite));
		// The server's list of favouriting users must contain bob's quoted name.
		assertTrue(ServerCalls.get(API + "details/users_who_favorited/pn2007").contains("\"bob\""));
		tap(detail.findViewById(R.id.imageViewDetailFragmentFavorite));
		assertTrue(Ui.idleUntil(() -> !detail.onlinePano.isUserFavorite()));

		detail.onContextItemSelected(new RoboMenuItem(R.id.context_menu_detail_online_copy_url));
		assertEquals("http://short.example/pn2007", ((ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText());

		detail.onContextItemSelected(new RoboMenuItem(R.id.context_menu_detail_online_share));
		Intent chooser = shadowOf(detail).getNextStartedActivity();
		// Share starts a chooser wrapping an intent whose EXTRA_TEXT is the same short link.
		assertEquals("http://short.example/pn2007", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

		detail.onContextItemSelected(new RoboMenuItem(R.id.context_menu_detail_online_embed_code));
		GetEmbedCodeActivity embed = started(detail, GetEmbedCodeActivity.class);
		// Size 640 at the normal setting must give height 492; the later width 500 is expected at
		// height 385, and 500 × 492 / 640 = 384.375, so both asserted sizes share the 640:492
		// ratio.
		embed.findViewById(R.id.buttonEmbedCode640).performClick();
		embed.findViewById(R.id.buttonEmbedCodeNormal).performClick();
		embed.findViewById(R.id.buttonEmbedCodeGetCode).performClick();
		TextView code = embed.findViewById(R.id.textViewEmbedCodeResult);
		assertTrue(Ui.idleUntil(() -> code.getText().length() > 0));
		assertTrue(code.getText().toString(), code.getText().toString().contains("width=\"640\" height=\"492\""));
		embed.findViewById(R.id.editTextEmbedCodeWidth).performClick();
		((EditText) embed.findViewById(R.id.editTextEmbedCodeWidth)).setText("500");
		embed.findViewById(R.id.buttonEmbedCodeGetCode).performClick();
		assertTrue(Ui.idleUntil(() -> code.getText().toString().contains("width=\"500\" height=\"385\"")));

		detail.findViewById(R.id.imageViewDetailFragmentReport).performClick();
		assertEquals(ReportActivity.class.getName(), shadowOf(detail).peekNextStartedActivity().getComponent().getClassName());
		ActivityController<ReportActivity> reportScreen = Robolectric.buildActivity(ReportActivity.class, shadowOf(detail).getNextStartedActivity()).setup();
		ReportActivity report = reportScreen.get();
		shadowOf(report).clickMenuItem(R.id.menuReportSubmit);
		// Submitting with an empty message shows a dialog whose text mentions the message.
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("message"));
		report.findViewById(R.id.buttonReportActivityCopyright).performClick();
		((EditText) report.findViewById(R.id.editTextReportActivityMessage)).setText("My photo");
		shadowOf(report).clickMenuItem(R.id.menuReportSubmit);
		// The device turns while the report is sent; the screen still shows it sent.
		Configuration turned = new Configuration(report.getResources().getConfiguration());
		turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
		// The change recreates the activity, so reportScreen.get() returns the new instance; its
		// message field must still be disabled once the report has been sent.
		reportScreen.configurationChange(turned);
		assertTrue(Ui.idleUntil(() -> !reportScreen.get().findViewById(R.id.editTextReportActivityMessage).isEnabled()));

		TextView location = detail.findViewById(R.id.textViewLocation);
		((android.text.Spanned) location.getText()).getSpans(0, 1, android.text.style.ClickableSpan.class)[0].onClick(location);
		LocationEditActivity map = started(detail, LocationEditActivity.class);
		assertEquals(View.INVISIBLE, map.findViewById(R.id.imageButtonRemovePin).getVisibility());
		assertNotNull(map.marker);
	}

	/**
	 * Signed out, a favourite tap asks to sign in; confirming opens AccountActivity and the
	 * server's is_user_favorite stays false.
	 */
	@Test
	public void signedOutFavouriteAsksToSignIn() throws Exception {
		ImageDetailActivity detail = open(listed("alice", "pn2001"), false);
		tap(detail.findViewById(R.id.imageViewDetailFragmentFavorite));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Lets the dialog's click run before the started activity is read.
		Ui.idle(1);
		assertEquals(AccountActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
		assertFalse(listed("alice", "pn2001").getBoolean("is_user_favorite"));
	}
}

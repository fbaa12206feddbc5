/*
 * Checks the user and favorite list screens opened for another user's profile: each must show rows
 * fetched from the server, and each row's button must change server state and then undo it. setUp
 * stores the acting account's session and marks it signed in. open builds a screen and waits for
 * its rows, button and touch find and press a row's button, and toggle compares the server's reply
 * before, after and after undo. Further tests page a user list from its bottom with freshly
 * signed-up accounts and check the crop screen after a failed upload.
 */
package com.welletor.panoraman;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;
import com.welletor.panorama.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.function.Supplier;

import javax.net.ssl.HttpsURLConnection;

import app.nearme.AppSettings;
import app.nearme.ServerCalls;

/** The profile's counters' lists (as ProfileFragment opens them), each from the server with a row action; the avatar crop. */
@RunWith(RobolectricTestRunner.class)
public class ProfileListsTest {

	@Before
	public void setUp() throws Exception {
		// Stores a real server session; the two fields below set what the screens read for the
		// signed-in state, without running the sign-in flow.
		ServerCalls.signIn(RuntimeEnvironment.getApplication(), "dave", "dave123");
		AppSettings.loggedIn = true;
		AppSettings.publicId = "usr104";
	}

	private static RecyclerView open(Class<? extends Activity> cls, String... rows) {
		// Every list screen is opened for the same profile user, given both by username and by
		// public id.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), cls).putExtra("username", "alice").putExtra("user_public_id", "usr101");
		Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
		RecyclerView list = activity.findViewById(R.id.recyclerViewAbstractActivity);
		// Rows load asynchronously, so each expected text is awaited; the text doubles as the
		// assertion message and names the row that never appeared.
		for (String row : rows)
			assertTrue(row, Ui.idleUntil(() -> shows(list, row)));
		return list;
	}

	/** Whether the view shows the text, or a text it starts (user rows read "bob (2)"). */
	private static boolean shows(View view, String text) {
		// A prefix match, so it also accepts a longer text that merely starts with the given one.
		return Ui.texts(view).stream().anyMatch(t -> t.startsWith(text));
	}

	/** The button in the row showing the text. */
	private static View button(RecyclerView list, String rowText, int buttonId) {
		// Only the list's current children are searched, so the row must be laid out; the first
		// matching row wins.
		for (int i = 0; i < list.getChildCount(); i++)
			if (shows(list.getChildAt(i), rowText))
				return list.getChildAt(i).findViewById(buttonId);
		// Fails the test at once when no shown row matches.
		throw new AssertionError("no row " + rowText);
	}

	/** Touches the button, as the rows' touch listeners expect. */
	private static void touch(View button) {
		long now = SystemClock.uptimeMillis();
		// Down and up at the same point 50 ms apart, just inside the button's corner, so the touch
		// listener sees a complete tap.
		button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		button.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
	}

	/** Touches the button, waits until the server shows the change, then touches it again to undo. */
	private static void toggle(RecyclerView list, String rowText, int buttonId, Supplier<String> server, String dave) {
		// Membership is a substring test on the raw reply; the quoted name is passed so that a
		// name merely contained in another one does not match.
		boolean before = server.get().contains(dave);
		touch(button(list, rowText, buttonId));
		// Also waits for the button to be enabled again, so the undo touch is not sent while the
		// row is still busy.
		assertTrue(Ui.idleUntil(() -> server.get().contains(dave) != before && button(list, rowText, buttonId).isEnabled()));
		touch(button(list, rowText, buttonId));
		// Ends with the server as before, so shared accounts stay unchanged for the later lists
		// and tests.
		assertTrue(Ui.idleUntil(() -> server.get().contains(dave) == before));
	}

	private static Supplier<String> server(String url) {
		return () -> {
			try {
				return ServerCalls.get("https://www.panoramas.example/" + url);
			} catch (Exception e) {
				// Wraps checked exceptions so the lambda fits Supplier, and a network failure
				// fails the test.
				throw new AssertionError(e);
			}
		};
	}

	@Test
	public void eachListShowsServerRowsAndRowActionsReachIt() {
		RecyclerView following = open(FollowingUsersActivity.class, "bob", "carol");
		// On the following list the follow button changes the row user's fans, checked in that
		// user's fans list.
		toggle(following, "carol", R.id.imageButtonUserGalleryItemFollow, server("api/browse/user/carol/fans/"), "\"dave\"");

		RecyclerView followers = open(FollowerUsersActivity.class, "bob", "carol");
		// On the followers list the second button votes on the row's user, checked by that user's
		// public id.
		toggle(followers, "carol", R.id.imageButtonUserGalleryItemUpvote, server("api/vote?publicid=usr103&on=u"), "\"dave\"");

		RecyclerView upvoters = open(UpvoteUsersActivity.class, "bob");
		// The upvoters list also carries a follow button, checked the same way as on the following
		// list.
		toggle(upvoters, "bob", R.id.imageButtonUserGalleryItemFollow, server("api/browse/user/bob/fans/"), "\"dave\"");

		RecyclerView favorites = open(FavoriteGalleryActivity.class, "Mountain pass", "Desert dunes");
		// The favorites list holds panoramas; its button adds or removes the acting account in
		// that panorama's favoriters.
		toggle(favorites, "Desert dunes", R.id.imageButtonFavoriteNearmeGalleryItem, server("api/details/users_who_favorited/pn2007"), "\"dave\"");
	}

	/** Signs a new user up on the server: its session cookie and public id. */
	private static String[] signUp(String name) throws Exception {
		HttpsURLConnection conn = (HttpsURLConnection) new URL("https://www.panoramas.example/php/auth.php").openConnection();
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		// The params value is itself an encoded query: %3D is '=', %26 is '&' and %40 is '@', so
		// the server reads username, password and email pairs.
		conn.getOutputStream().write(("action=signup&params=username%3D" + name + "%26password%3Dsecret1%26email%3D" + name + "%40mail.example").getBytes());
		String reply = new String(conn.getInputStream().readAllBytes(), "ISO-8859-1");
		// The first part of Set-Cookie, before its attributes, is the session; the public id is
		// taken from the reply's account object.
		return new String[] { conn.getHeaderField("Set-Cookie").split(";")[0], new JSONObject(reply).getJSONObject("account").getString("publicid") };
	}

	private static void follow(String[] user, String[] followed) throws Exception {
		HttpsURLConnection conn = (HttpsURLConnection) new URL("https://www.panoramas.example/api/edit/addfavuser/").openConnection();
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		conn.setRequestProperty("Cookie", user[0]);
		// Acts as the user by sending its session cookie and names the followed account by public
		// id; the reply is read so the request completes.
		conn.getOutputStream().write(("publicid=" + followed[1]).getBytes());
		conn.getInputStream().readAllBytes();
	}

	@Test
	public void longUserListsPageOnFromTheBottomWithoutRepeats() throws Exception {
		// A per-run name keeps repeated runs against the same server from hitting accounts already
		// created.
		String name = "star" + System.nanoTime() % 100000;
		String[] star = signUp(name);
		// Sixteen fans, each followed back, so both the followers and the following lists hold 16
		// users.
		for (int i = 0; i < 16; i++) {
			String[] fan = signUp(name + "f" + i);
			follow(fan, star);
			follow(star, fan);
		}
		for (Class<? extends Activity> cls : java.util.Arrays.asList(FollowerUsersActivity.class, FollowingUsersActivity.class)) {
			Activity activity = Robolectric.buildActivity(cls, new Intent(RuntimeEnvironment.getApplication(), cls).putExtra("username", name)).setup().get();
			RecyclerView list = activity.findViewById(R.id.recyclerViewAbstractActivity);
			// The first page holds 15 of the 16, leaving one for the pull from the bottom.
			assertTrue(Ui.idleUntil(() -> list.getAdapter().getItemCount() == 15));
			// A bottom pull on the refresh layout asks for the next page.
			FeedPageTest.pull(activity.findViewById(R.id.swipeRefreshLayoutAbstractActivity), SwipyRefreshLayoutDirection.BOTTOM);
			assertTrue(Ui.idleUntil(() -> list.getAdapter().getItemCount() == 16));
			// Idles further and checks again: a second load or a repeated append would push the
			// count past 16.
			Ui.idle(2);
			assertEquals(16, list.getAdapter().getItemCount());
		}
	}

	@Test
	public void aFailedAvatarUploadTakesTheOverlayAwayAndStays() throws Exception {
		// Removing the stored cookies leaves the upload without a session.
		RuntimeEnvironment.getApplication().getSharedPreferences(AppSettings.PREFS_NAME, 0).edit().remove("dmdcookies").commit();
		File image = new File(RuntimeEnvironment.getApplication().getCacheDir(), "me.jpg");
		try (FileOutputStream out = new FileOutputStream(image)) {
			// A 300 by 200 JPEG in the cache gives the crop screen a real image file to load.
			Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CropActivity.class).putExtra("image_path", image.getPath());
		CropActivity crop = Robolectric.buildActivity(CropActivity.class, intent).setup().get();
		RelativeLayout root = crop.findViewById(R.id.cropRelativeLayoutRoot);
		// The count before Done; the upload overlay is added as one more child of this root.
		int children = root.getChildCount();
		crop.findViewById(R.id.cropButtonDone).performClick();
		assertEquals("the overlay is up while uploading", children + 1, root.getChildCount());
		// Once the upload fails the overlay is removed, and the screen is still not finishing.
		assertTrue(Ui.idleUntil(() -> root.getChildCount() == children));
		assertFalse(crop.isFinishing());
	}
}

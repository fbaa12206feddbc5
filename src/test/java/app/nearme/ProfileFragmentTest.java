/*
 * Exercises the profile screens against the stub web service: carol's own profile, reached through
 * drawer row 3, and alice's profile in ProfileBrowserActivity while dave is signed in. The helpers
 * list, header and touch wait for the profile RecyclerView to bind its header and first panorama
 * row, find views in the header row at position 0, and send a raw tap. Each step clicks a view,
 * then checks the next started intent, the header text or AppSettings, or reads the server back
 * through ServerCalls.get.
 */
package app.nearme;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.welletor.panorama.R;
import com.welletor.panoraman.CropActivity;
import com.welletor.panoraman.EditInfoActivity;
import com.welletor.panoraman.FavoriteGalleryActivity;
import com.welletor.panoraman.FollowerUsersActivity;
import com.welletor.panoraman.FollowingUsersActivity;
import com.welletor.panoraman.ImageDetailActivity;
import com.welletor.panoraman.MainActivity;
import com.welletor.panoraman.ProfileBrowserActivity;
import com.welletor.panoraman.Ui;
import com.welletor.panoraman.UpvoteUsersActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/** Profile page (drawer row 3) and other users' profiles (ProfileBrowserActivity). */
@RunWith(RobolectricTestRunner.class)
public class ProfileFragmentTest {

	@Before
	public void setUp() {
		AppSettings.loggedIn = false;
	}

	private static RecyclerView list(Activity activity) {
		RecyclerView list = activity.findViewById(R.id.recyclerViewProfileFragment);
		// More than one item means the header plus at least one panorama row; waiting for position
		// 1 to have a view makes sure that row is laid out before tests click into it.
		assertTrue(Ui.idleUntil(() -> list.getAdapter().getItemCount() > 1 && list.getLayoutManager().findViewByPosition(1) != null));
		return list;
	}

	/**
	 * Position 0 is always the header row, so every header control is looked up inside it.
	 */
	private static <T extends View> T header(RecyclerView list, int id) {
		return list.getLayoutManager().findViewByPosition(0).findViewById(id);
	}

	private static void touch(View view) {
		long now = SystemClock.uptimeMillis();
		// Sends a down and an up event 50 ms apart at point (1, 1), so a listener that reacts to
		// touch events fires; performClick would skip such a listener.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
	}

	@Test
	public void ownProfileEditsBioChangesAvatarAndOpensListsDetailAndEdit() throws Exception {
		// Stores carol's session cookie before MainActivity starts, so the activity's account
		// check finds a valid session and sets loggedIn.
		ServerCalls.signIn(RuntimeEnvironment.getApplication(), "carol", "carol123");
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertTrue(Ui.idleUntil(() -> AppSettings.loggedIn));
		DrawerLayout drawerLayout = activity.findViewById(R.id.drawer_layout);
		drawerLayout.openDrawer(GravityCompat.START, false);
		Ui.idle(2);
		// Drawer row 3 puts the profile fragment into content_frame; list() then waits for its
		// data.
		Ui.tapRow((RecyclerView) activity.getSupportFragmentManager().findFragmentById(R.id.drawer_fragment).getView(), 3);
		RecyclerView list = list(activity);
		assertTrue(Ui.texts(list).containsAll(java.util.Arrays.asList("Deserts and lakes.", "Lake shore")));

		// Edit bio: the dialog's OK posts it and the header shows the saved text.
		header(list, R.id.textViewProfileBio).performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((TextView) ((android.view.ViewGroup) dialog.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0)).setText("Dunes, lakes and more.");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(Ui.idleUntil(() -> "Dunes, lakes and more.".equals(((TextView) header(list, R.id.textViewProfileBio)).getText().toString())));

		// Change the avatar: the picker's image goes to the crop screen, which uploads it.
		header(list, R.id.circularImageViewProfileImage).performClick();
		// The avatar click starts a picker for a result; its intent is kept so the result can be
		// delivered back against it.
		Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
		File image = new File(activity.getCacheDir(), "me.jpg");
		try (FileOutputStream out = new FileOutputStream(image)) {
			// Writes a 300x200 JPEG to the cache directory so the picker's result points at a real
			// file the crop screen can decode.
			Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		String ppeBefore = AppSettings.ppeId;
		// Delivering RESULT_OK with the file's Uri makes the profile start CropActivity, which the
		// next line picks up.
		shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
		Intent crop = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(CropActivity.class.getName(), crop.getComponent().getClassName());
		CropActivity cropper = Robolectric.buildActivity(CropActivity.class, crop).setup().get();
		Ui.idle(2);
		cropper.findViewById(R.id.cropButtonDone).performClick();
		assertTrue(Ui.idleUntil(cropper::isFinishing));
		// A successful upload changes AppSettings.ppeId, so a value equal to the one saved before
		// means nothing was stored.
		assertNotEquals(ppeBefore, AppSettings.ppeId);
		// The new avatar must be served for carol's public id and the new ppeId at height 64; a
		// failed fetch throws and fails the test.
		assertNotNull(ServerCalls.get("https://static.panohost.example/php/getimage.php?euid=usr103&ppeid=" + AppSettings.ppeId + "&h=64"));

		// The counters open their lists; a row opens the detail; the edit button opens EditInfo.
		Object[][] counters = { { R.id.textViewProfileFollowing, FollowingUsersActivity.class }, { R.id.textViewProfileFollowers, FollowerUsersActivity.class },
				{ R.id.textViewProfileUpvoters, UpvoteUsersActivity.class }, { R.id.textViewProfileFavoritedPanos, FavoriteGalleryActivity.class } };
		// Each pair holds a header counter id and the activity it must start, always with carol's
		// username as an extra.
		for (Object[] counter : counters) {
			header(list, (Integer) counter[0]).performClick();
			Intent started = shadowOf(activity).getNextStartedActivity();
			assertEquals(((Class<?>) counter[1]).getName(), started.getComponent().getClassName());
			assertEquals("carol", started.getStringExtra("username"));
		}
		View row = list.getLayoutManager().findViewByPosition(1);
		row.findViewById(R.id.partialImageViewPanoProfileFragmentRow).performClick();
		Intent detail = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(ImageDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertNotNull(detail.getSerializableExtra("panorama_item"));
		// The edit button is driven with touch events rather than a click, and must start
		// EditInfoActivity for a result.
		touch(row.findViewById(R.id.imageButtonEditProfileFragmentRow));
		assertEquals(EditInfoActivity.class.getName(), shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	@Test
	public void anotherUsersProfileFollowsUnfollowsAndUpvotes() throws Exception {
		ServerCalls.signIn(RuntimeEnvironment.getApplication(), "dave", "dave123");
		// Sets the login state and dave's public id directly, since no activity runs the account
		// check that would fill them in.
		AppSettings.loggedIn = true;
		AppSettings.publicId = "usr104";
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProfileBrowserActivity.class).putExtra("username", "alice").putExtra("user_id", "usr101");
		AppCompatActivity activity = Robolectric.buildActivity(ProfileBrowserActivity.class, intent).setup().get();
		RecyclerView list = list(activity);
		// The action bar title comes from the username extra, not from the signed-in user.
		assertEquals("alice", activity.getSupportActionBar().getTitle());

		TextView follow = header(list, R.id.textViewFollowUn);
		assertEquals("Follow", follow.getText().toString());
		follow.performClick();
		assertTrue(Ui.idleUntil(() -> "Unfollow".equals(follow.getText().toString())));
		// After following, dave must appear in alice's fans list on the server, matched as a
		// quoted name in the response.
		assertTrue(ServerCalls.get("https://www.panohost.example/api/browse/user/alice/fans/").contains("\"dave\""));
		follow.performClick();
		// Waiting until the button is enabled again makes sure the unfollow request has finished
		// before the server is checked.
		assertTrue(Ui.idleUntil(() -> "Follow".equals(follow.getText().toString()) && follow.isEnabled()));
		assertFalse(ServerCalls.get("https://www.panohost.example/api/browse/user/alice/fans/").contains("\"dave\""));

		header(list, R.id.imageButtProfUpvoteUser).performClick();
		// The upvote counts only once dave is in alice's user votes and the button is enabled
		// again, so the second click sends a new request.
		assertTrue(Ui.idleUntil(() -> votes("usr101").contains("\"dave\"") && header(list, R.id.imageButtProfUpvoteUser).isEnabled()));
		header(list, R.id.imageButtProfUpvoteUser).performClick();
		assertTrue(Ui.idleUntil(() -> !votes("usr101").contains("\"dave\"")));
	}

	private static String votes(String publicId) {
		try {
			return ServerCalls.get("https://www.panohost.example/api/vote?publicid=" + publicId + "&on=u");
		} catch (Exception e) {
			// Network errors are turned into assertion failures, so votes can be called inside
			// idleUntil's condition lambda.
			throw new AssertionError(e);
		}
	}
}

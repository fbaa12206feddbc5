/*
 * Tests MainActivity's Feed page against the shared test server. Row taps open the detail,
 * profile, share and report screens, and vote and favourite presses change server state. It also
 * covers signed-out use of favourites and My Feed, and paging in trending. Helpers find tabs among
 * the page's child fragments and rows among the list's laid-out views. They press buttons with a
 * touch pair, fire SwipyRefreshLayout's listener by reflection, and read server state through
 * ServerCalls.get to compare it before and after an action. Because the server is shared, the
 * public-feed test presses each toggle twice, so it ends as it began.
 */
package com.welletor.panoraman;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;
import com.welletor.panorama.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

import app.nearme.AppSettings;
import app.nearme.FeedTabsFragment;
import app.nearme.NearmeGalleryFragment3;
import app.nearme.Panorama;
import app.nearme.ServerCalls;

/** The Feed page: public feed, my feed and trending, with their row actions. */
@RunWith(RobolectricTestRunner.class)
public class FeedPageTest {
	/**
	 * Base for every server call in this class, the browse, vote and upload paths included.
	 */
	private static final String API = "https://www.panoramas.example/";

	@Before
	public void setUp() {
		// Static flags are reset so the page opens on its first tab and sign-in comes only from
		// the test itself.
		AppSettings.loggedIn = false;
		AppSettings.openTrendingTab = false;
	}

	/** MainActivity's first page, the Feed page. */
	private FeedTabsFragment launch() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Two idle passes let the content frame hold the FeedTabsFragment before it is read.
		Ui.idle(2);
		return (FeedTabsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	/**
	 * Returns the first child fragment of the page that is an instance of cls, or null when the
	 * pager has not created that tab.
	 */
	public static <T extends Fragment> T tab(Fragment page, Class<T> cls) {
		for (Fragment f : page.getChildFragmentManager().getFragments())
			if (cls.isInstance(f))
				return cls.cast(f);
		return null;
	}

	private static RecyclerView list(Fragment tab) {
		return tab.getView().findViewById(R.id.recyclerViewNearmeGallery);
	}

	/**
	 * Walks adapter positions, but only rows currently laid out yield a view; returns the first
	 * row holding the given view id, or null.
	 */
	private static View firstRowWith(RecyclerView list, int id) {
		for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
			View row = list.getLayoutManager().findViewByPosition(i);
			if (row != null && row.findViewById(id) != null)
				return row;
		}
		return null;
	}

	/**
	 * Searches only the list's attached children and returns the first one that has a favourite
	 * button and whose text includes the name.
	 */
	private static View rowShowing(RecyclerView list, String name) {
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			if (row.findViewById(R.id.imageButtonFavoriteFeedItemPanorama) != null && Ui.texts(row).contains(name))
				return row;
		}
		return null;
	}

	/**
	 * A down at time 0 and an up at 10 ms at (1, 1) go through the view's touch handling, unlike
	 * performClick; one idle pass then runs what the tap posted.
	 */
	public static void press(View button) {
		button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		button.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 1, 1, 0));
		Ui.idle(1);
	}

	/** A pull on the list's refresh layout, as SwipyRefreshLayout reports it when the swipe ends. */
	public static void pull(SwipyRefreshLayout layout, SwipyRefreshLayoutDirection direction) throws Exception {
		// Fails first if the layout is disabled or does not allow this direction, so a pull that
		// the user could not make fails the test.
		assertTrue(layout.isEnabled());
		assertTrue(layout.getDirection() == SwipyRefreshLayoutDirection.BOTH || layout.getDirection() == direction);
		// Reads the private mListener and calls onRefresh directly, skipping the swipe gesture.
		java.lang.reflect.Field f = SwipyRefreshLayout.class.getDeclaredField("mListener");
		f.setAccessible(true);
		((SwipyRefreshLayout.OnRefreshListener) f.get(layout)).onRefresh(direction);
	}

	/** The user's vote on a panorama (on = p) or a user (on = u), as the server keeps it. */
	public static int vote(String user, String id, String on) throws Exception {
		// The vote endpoint returns an array of votes, each with a voter and a value; returns the
		// given user's value, or 0 when that user has none.
		JSONArray votes = new JSONArray(ServerCalls.get(API + "api/vote?publicid=" + id + "&on=" + on));
		for (int i = 0; i < votes.length(); i++)
			if (votes.getJSONObject(i).getJSONObject("voter").getString("username").equals(user))
				return votes.getJSONObject(i).getInt("value");
		return 0;
	}

	/** Runs the action and waits until the server's state changes. */
	public static boolean changes(Callable<?> state, Runnable action) throws Exception {
		// State is read once before the action, then polled until it differs. An exception while
		// polling counts as no change; a vote going from 0 to 1 ends the wait.
		Object before = state.call();
		action.run();
		return Ui.idleUntil(() -> { try { return !before.equals(state.call()); } catch (Exception e) { return false; } });
	}

	private static boolean favourite(String user, String pano) throws Exception {
		// True when the user's first 1000 favourites contain the panorama's id in quotes.
		return ServerCalls.get(API + "api/browse/user/" + user + "/favorite_panoramas/0/1000/").contains("\"" + pano + "\"");
	}

	@Test
	public void publicFeedRowActionsReachTheServerAndTheirScreens() throws Exception {
		// Signing in before launch lets MainActivity start signed in.
		ServerCalls.signIn(RuntimeEnvironment.getApplication(), "bob", "bob123");
		FeedTabsFragment feed = launch();
		MainActivity activity = (MainActivity) feed.getActivity();
		assertTrue(Ui.idleUntil(() -> AppSettings.loggedIn));
		RecyclerView list = list(tab(feed, PublicFeedFragment.class));
		// The first row with an upvote button is the one used for every action below.
		assertTrue(Ui.idleUntil(() -> firstRowWith(list, R.id.imageButtonUpvoteFeedItemPanorama) != null));
		View row = firstRowWith(list, R.id.imageButtonUpvoteFeedItemPanorama);

		// Tapping the picture opens the detail screen; the Panorama in its intent supplies the id
		// and name used by every later step.
		row.findViewById(R.id.partialImageViewPanoFeedGalleryPanoItem).performClick();
		Intent detail = shadowOf(activity).getNextStartedActivity();
		assertEquals(ImageDetailActivity.class.getName(), detail.getComponent().getClassName());
		Panorama pano = (Panorama) detail.getSerializableExtra("panorama_item");
		String id = pano.getPublicId();
		assertTrue(Ui.texts(row).contains(pano.getName()));

		row.findViewById(R.id.circularImageViewFeedGalleryPanoItem).performClick();
		Intent profile = shadowOf(activity).getNextStartedActivity();
		assertEquals(ProfileBrowserActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals(pano.getOwnerUsername(), profile.getStringExtra("username"));

		// Each press must change the server's value: the upvote, then the favourite.
		assertTrue(changes(() -> vote("bob", id, "p"), () -> press(row.findViewById(R.id.imageButtonUpvoteFeedItemPanorama))));
		assertTrue(changes(() -> favourite("bob", id), () -> press(row.findViewById(R.id.imageButtonFavoriteFeedItemPanorama))));
		// Pressed again, so the shared server is left as the other tests expect it. The favourite
		// may have refreshed the feed: press on a row that shows this panorama now.
		Ui.idle(4);
		View again = rowShowing(list, pano.getName());
		assertTrue(changes(() -> vote("bob", id, "p"), () -> press(again.findViewById(R.id.imageButtonUpvoteFeedItemPanorama))));
		assertTrue(changes(() -> favourite("bob", id), () -> press(again.findViewById(R.id.imageButtonFavoriteFeedItemPanorama))));

		// The share text ends with "/" followed by the panorama id.
		press(row.findViewById(R.id.imageButtonShareFeedItemPanorama));
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("/" + id));

		// Reporting opens ReportActivity with the panorama id as "pano_id".
		press(row.findViewById(R.id.imageButtonReportFeedItemPanorama));
		Intent report = shadowOf(activity).getNextStartedActivity();
		assertEquals(ReportActivity.class.getName(), report.getComponent().getClassName());
		assertEquals(id, report.getStringExtra("pano_id"));
	}

	@Test
	public void signedOutFavouriteAsksToSignInAndMyFeedOpensTheDrawer() throws Exception {
		FeedTabsFragment feed = launch();
		RecyclerView list = list(tab(feed, PublicFeedFragment.class));
		assertTrue(Ui.idleUntil(() -> firstRowWith(list, R.id.imageButtonFavoriteFeedItemPanorama) != null));
		// Signed out, the favourite press shows a dialog, which is dismissed before the next step.
		press(firstRowWith(list, R.id.imageButtonFavoriteFeedItemPanorama).findViewById(R.id.imageButtonFavoriteFeedItemPanorama));
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();

		ViewPager pager = feed.getView().findViewById(R.id.pager);
		// Moving to My Feed while signed out bounces back to tab 0 with a toast.
		pager.setCurrentItem(1);
		Ui.idle(2);
		assertEquals(0, pager.getCurrentItem());
		assertEquals("Please login to access your feed", ShadowToast.getTextOfLatestToast());
		// DrawerLayout keeps openState private; a non-zero value on the drawer fragment's params
		// means it is opening or open.
		java.lang.reflect.Field state = DrawerLayout.LayoutParams.class.getDeclaredField("openState");
		state.setAccessible(true);
		assertNotEquals("the drawer opens", 0, state.getInt(feed.getActivity().findViewById(R.id.drawer_fragment).getLayoutParams()));
	}

	@Test
	public void myFeedShowsWhatFollowedUsersDid() throws Exception {
		ServerCalls.signIn(RuntimeEnvironment.getApplication(), "bob", "bob123");
		FeedTabsFragment feed = launch();
		assertTrue(Ui.idleUntil(() -> AppSettings.loggedIn));
		((ViewPager) feed.getView().findViewById(R.id.pager)).setCurrentItem(1);
		// Tab index 1 holds NearmeGalleryFragment, the user's feed.
		RecyclerView list = list(tab(feed, NearmeGalleryFragment.class));
		// bob follows alice, who favourited carol's "Desert dunes" (other tests' uploads may come first).
		assertTrue(Ui.idleUntil(() -> list.getAdapter().getItemCount() > 0));
		boolean found = false;
		// Scrolls one position at a time because only laid-out rows have text; the loop stops at
		// the first match.
		for (int i = 0; i < list.getAdapter().getItemCount() && !found; i++) {
			list.scrollToPosition(i);
			Ui.idle(1);
			found = Ui.texts(list).contains("Desert dunes");
		}
		assertTrue(found);
	}

	@Test
	public void trendingPagesAtTheBottomAndReloadsFromTheTop() throws Exception {
		// Makes sure there are more trending panoramas than one page holds.
		uploadPagingPanoramas();
		FeedTabsFragment feed = launch();
		((ViewPager) feed.getView().findViewById(R.id.pager)).setCurrentItem(2);
		// Tab index 2 is trending, a NearmeGalleryFragment3.
		Fragment trending = tab(feed, NearmeGalleryFragment3.class);
		RecyclerView list = list(trending);
		SwipyRefreshLayout refresh = trending.getView().findViewById(R.id.swipeRefreshLayoutNearmeGallery);
		// The first page loads 10 items, and refresh is enabled again once loading ends.
		assertTrue(Ui.idleUntil(() -> list.getAdapter().getItemCount() == 10 && refresh.isEnabled()));

		// The bottom pull comes after scrolling to the last item of the first page.
		list.scrollToPosition(9);
		Ui.idle(2);
		pull(refresh, SwipyRefreshLayoutDirection.BOTTOM);
		assertTrue(Ui.idleUntil(() -> list.getAdapter().getItemCount() > 10 && refresh.isEnabled()));
		int last = list.getAdapter().getItemCount() - 1;
		// Asks the server for trending range last to last + 1, the single panorama at position
		// last; with last = 10 the path ends in 10/11.
		JSONObject lastPano = new JSONObject(ServerCalls.get(API + "api/browse/trending/" + last + "/" + (last + 1))).getJSONArray("panos").getJSONObject(0);
		list.scrollToPosition(last);
		Ui.idle(2);
		View row = list.getLayoutManager().findViewByPosition(last);
		assertEquals(lastPano.getString("name"), ((android.widget.TextView) row.findViewById(R.id.textViewNameNearmeGallery)).getText().toString());

		// A top pull reloads only the first page, back to 10 items, and a later bottom pull pages
		// again.
		pull(refresh, SwipyRefreshLayoutDirection.TOP);
		assertTrue(Ui.idleUntil(() -> list.getAdapter().getItemCount() == 10 && refresh.isEnabled()));
		pull(refresh, SwipyRefreshLayoutDirection.BOTTOM);
		assertTrue(Ui.idleUntil(() -> list.getAdapter().getItemCount() > 10));
	}

	/** Eleven public panoramas tagged w2paging (anonymous uploads, far from everything), once per server. */
	public static void uploadPagingPanoramas() throws Exception {
		// If explore already has any panorama with the tag, the uploads are skipped, so they run
		// once per server.
		if (new JSONObject(ServerCalls.get(API + "api/browse/explore/date/0/1/w2paging")).getInt("max_results") > 0)
			return;
		// A blank 64 by 32 JPEG made with the JVM's ImageIO, not Android's Bitmap.
		java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(64, 32, java.awt.image.BufferedImage.TYPE_INT_RGB);
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		javax.imageio.ImageIO.write(image, "jpg", jpeg);
		for (int i = 0; i < 11; i++) {
			String b = "w2b0undary";
			HttpURLConnection conn = (HttpURLConnection) new URL(API + "php/upload.php?android=1").openConnection();
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + b);
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			// Name and value pairs, 15 entries, named "Paging a" to "Paging k" by i. The last two
			// names close the quoted name to add a filename. The last entry has no value, so the
			// JPEG bytes follow its header directly.
			String[] fields = { "api_key", "test", "pano", "Paging " + (char) ('a' + i), "tags", "w2paging", "pub", "1", "lat", "0", "lon", "0", "data\"; filename=\"d", "x", "uploaded_file[]\"; filename=\"0.jpg" };
			// For f = 14, f + 1 is 15, which is not below the length, so only the header is
			// written.
			for (int f = 0; f < fields.length; f += 2)
				body.write(("--" + b + "\r\nContent-Disposition: form-data; name=\"" + fields[f] + "\"\r\n\r\n" + (f + 1 < fields.length ? fields[f + 1] + "\r\n" : "")).getBytes("UTF-8"));
			body.write(jpeg.toByteArray());
			body.write(("\r\n--" + b + "--\r\n").getBytes("UTF-8"));
			try (OutputStream out = conn.getOutputStream()) {
				body.writeTo(out);
			}
			// The response, read as ISO-8859-1, must contain "ok" in quotes.
			assertTrue(new String(conn.getInputStream().readAllBytes(), "ISO-8859-1").contains("\"ok\""));
		}
	}
}

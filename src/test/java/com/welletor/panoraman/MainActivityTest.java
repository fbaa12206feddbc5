/*
 * Checks that the launcher activity restores a stored session, starts on the feed page, and swaps
 * the matching fragment into the content frame for each drawer row. A session is stored through
 * ServerCalls before the activity is built. The test then waits for AppSettings.loggedIn, opens
 * the drawer without animation and taps rows through Ui.tapRow.
 */
package com.welletor.panoraman;

import static org.junit.Assert.*;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.welletor.panorama.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.nearme.AppSettings;
import app.nearme.ExploreFragment;
import app.nearme.FeedTabsFragment;
import app.nearme.GalleryTabsFragment;
import app.nearme.ProfileFragment;
import app.nearme.ServerCalls;
import app.nearme.SettingsFragment;

/** The start: the launcher, its drawer and the pages it puts into content_frame. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Before
	public void setUp() {
		// AppSettings fields are static and outlive a test within one run, so the flag is reset
		// first; waiting for it to turn true then proves the activity restored the session itself.
		AppSettings.loggedIn = false;
	}

	private Fragment page(MainActivity activity) {
		return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	@Test
	public void drawerPutsEachPageIntoContentFrame() throws Exception {
		// Signs in before the activity is built, so the session is already stored when
		// MainActivity starts.
		ServerCalls.signIn(RuntimeEnvironment.getApplication(), "alice", "alice123");
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertTrue("the stored session is restored", Ui.idleUntil(() -> AppSettings.loggedIn));
		assertTrue(page(activity) instanceof FeedTabsFragment);
		assertEquals("Feed", activity.getSupportActionBar().getTitle());

		RecyclerView drawer = (RecyclerView) activity.getSupportFragmentManager().findFragmentById(R.id.drawer_fragment).getView();
		DrawerLayout drawerLayout = activity.findViewById(R.id.drawer_layout);
		// Robolectric draws no frames, so the drawer's slide animation never runs: open it at once.
		drawerLayout.openDrawer(GravityCompat.START, false);
		Ui.idle(2);
		// Six items against five page titles: the extra row at position 0 is the one SignInTest
		// taps to reach the sign-in screen.
		assertEquals(6, drawer.getAdapter().getItemCount());
		assertTrue(Ui.texts(drawer).containsAll(java.util.Arrays.asList("Feed", "Gallery", "Profile", "Search", "Settings")));

		// Indexed by adapter position, so pages[position] is the expected fragment class; slot 0
		// is null because row 0 opens no page.
		Class<?>[] pages = { null, FeedTabsFragment.class, GalleryTabsFragment.class, ProfileFragment.class, ExploreFragment.class, SettingsFragment.class };
		// Visits 2 to 5 and ends on 1, so the feed row is also proven to replace another page, not
		// only to be the first one shown.
		for (int position : new int[] { 2, 3, 4, 5, 1 }) {
			// Reopened on every pass so each tap lands on a shown row, whatever the previous tap
			// did to the drawer.
			drawerLayout.openDrawer(GravityCompat.START, false);
			Ui.idle(2);
			Ui.tapRow(drawer, position);
			assertEquals(pages[position], page(activity).getClass());
		}
	}
}

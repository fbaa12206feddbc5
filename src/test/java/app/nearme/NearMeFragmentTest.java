/*
 * Drives the Near me tab of the gallery page under Robolectric. Each test builds MainActivity and
 * opens the tab with openNearMe, then either feeds it a simulated location, lets the wait for a
 * fix run out, or calls the permission callback directly. setUp grants both location permissions,
 * and only the denial test takes them away. pull calls the swipe layout's private listener, so a
 * refresh runs without a real drag. Results are read back from the adapter, the latest toast and
 * the shadow LocationManager's list of GPS requests.
 */
package app.nearme;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;
import com.welletor.panorama.R;
import com.welletor.panoraman.MainActivity;
import com.welletor.panoraman.Ui;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;


/** Gallery page, Near me tab: a location fix loads the nearby panoramas; no fix shows its message. */
@RunWith(RobolectricTestRunner.class)
public class NearMeFragmentTest {

	@Before
	public void setUp() {
		// AppSettings.loggedIn is a static field, so it is reset here to make each test start
		// signed out whatever an earlier test left behind.
		AppSettings.loggedIn = false;
		// Grants the permissions on the Robolectric application shadow before any activity is
		// built, so the fragment's permission checks pass from the start.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
	}

	/** Opens drawer row 2 (Gallery) and turns to the Near me tab, the last one. */
	private RecyclerView openNearMe(MainActivity activity) {
		DrawerLayout drawerLayout = activity.findViewById(R.id.drawer_layout);
		// Opens the drawer without animation, so its rows can be tapped right after a short idle.
		drawerLayout.openDrawer(GravityCompat.START, false);
		Ui.idle(2);
		// Row 2 of the drawer's RecyclerView swaps the gallery fragment into content_frame, which
		// the next line reads back.
		Ui.tapRow((RecyclerView) activity.getSupportFragmentManager().findFragmentById(R.id.drawer_fragment).getView(), 2);
		Fragment gallery = activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
		ViewPager pager = gallery.getView().findViewById(R.id.pager);
		// getCount() - 1 selects the last page, which is the Near me tab; false skips the smooth
		// scroll so the page is set at once.
		pager.setCurrentItem(pager.getAdapter().getCount() - 1, false);
		Ui.idle(10);
		// Searches the gallery's child fragments by type rather than by page index, so the helper
		// does not depend on where the pager keeps its pages.
		for (Fragment f : gallery.getChildFragmentManager().getFragments())
			if (f instanceof NearMeFragment)
				return f.getView().findViewById(R.id.recyclerViewNearmeGallery);
		// Reaching here means no child fragment was a NearMeFragment, so the test fails with a
		// clear message.
		throw new AssertionError("no Near me tab");
	}

	@Test
	public void aLocationFixLoadsTheNearbyPanoramasWithTheirDates() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		RecyclerView list = openNearMe(activity);

		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(47.3769);
		fix.setLongitude(8.5417);
		fix.setTime(System.currentTimeMillis());
		// simulateLocation hands the fix to the shadow LocationManager, which passes it on to any
		// listener the fragment registered for updates.
		shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		// Waits until the adapter holds at least one panorama, so the first row can be read after
		// two more idle rounds.
		assertTrue(Ui.idleUntil(() -> list.getAdapter().getItemCount() > 0));
		Ui.idle(2);

		// The nearest public panorama comes first, dated from creation_time in seconds (1700300000).
		java.util.List<String> texts = Ui.texts(list.getLayoutManager().findViewByPosition(0));
		assertTrue(texts.toString(), texts.contains("City square at night"));
		assertTrue(texts.toString(), texts.stream().anyMatch(t -> t.endsWith("-Nov-2023")));
	}

	@Test
	public void noFixShowsItsMessageAndAPullTriesAgain() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		RecyclerView list = openNearMe(activity);
		LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);

		// Moves the main looper's clock 11 seconds ahead with no location simulated, so the
		// fragment's timeout for a fix runs out and shows its toast.
		ShadowLooper.idleMainLooper(11, java.util.concurrent.TimeUnit.SECONDS);
		assertEquals("Could not get your location", ShadowToast.getTextOfLatestToast());

		// The timeout clears the loading guard, so a pull asks for a fix again.
		assertTrue(shadowOf(manager).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
		// The swipe layout is the RecyclerView's direct parent in the layout, so the cast reaches
		// the view that owns the refresh listener.
		pull((SwipyRefreshLayout) list.getParent(), SwipyRefreshLayoutDirection.TOP);
		assertFalse(shadowOf(manager).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
	}

	@Test
	public void aDeniedRequestLetsThePullWorkAndCoarseLocationAloneIsEnough() {
		// Overrides setUp's grant for this test only, so the fragment starts without location
		// permission.
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		RecyclerView list = openNearMe(activity);
		SwipyRefreshLayout layout = (SwipyRefreshLayout) list.getParent();
		NearMeFragment nearMe = (NearMeFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame)
				.getChildFragmentManager().getFragments().stream().filter(f -> f instanceof NearMeFragment).findFirst().get();
		String[] asked = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };

		// Request code 1 with both permissions denied; the test expects the layout to stay enabled
		// and not refreshing, so a later pull can still start a load.
		nearMe.onRequestPermissionsResult(1, asked, new int[] { PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED });
		assertTrue(layout.isEnabled());
		assertFalse(layout.isRefreshing());

		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
		// Fine location is denied and coarse granted; a GPS request showing up proves that coarse
		// permission alone is enough to ask for a fix.
		nearMe.onRequestPermissionsResult(1, asked, new int[] { PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED });
		assertFalse(shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
	}

	/** The pull gesture's end: what the layout calls when a drag passes the trigger distance. */
	static void pull(SwipyRefreshLayout layout, SwipyRefreshLayoutDirection direction) {
		try {
			// mListener is private in SwipyRefreshLayout, so reflection is the only way to call
			// the listener the fragment installed.
			java.lang.reflect.Field f = SwipyRefreshLayout.class.getDeclaredField("mListener");
			f.setAccessible(true);
			((SwipyRefreshLayout.OnRefreshListener) f.get(layout)).onRefresh(direction);
		} catch (ReflectiveOperationException e) {
			// A renamed or missing field fails the test as an assertion instead of passing the
			// checked exception on.
			throw new AssertionError(e);
		}
		// Lets the refresh handler's posted work run before the caller makes its checks.
		Ui.idle(2);
	}
}

/*
 * Tests the Search page reached by drawer row 4 of MainActivity: a panorama tab that loads more
 * results with a bottom pull, a users tab whose row buttons change follow and vote state on the
 * server, and the SearchActivity started by a tag span in ImageDetailActivity. Queries go in
 * through the toolbar's SearchView. The tests wait on the list contents and on the refresh layout
 * being enabled, and check server state with ServerCalls.get against API. tab, pull, press,
 * changes, vote and uploadPagingPanoramas come from FeedPageTest by static import.
 */
package app.nearme;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static com.welletor.panoraman.FeedPageTest.*;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;
import com.welletor.panorama.R;
import com.welletor.panoraman.ImageDetailActivity;
import com.welletor.panoraman.MainActivity;
import com.welletor.panoraman.ProfileBrowserActivity;
import com.welletor.panoraman.SearchActivity;
import com.welletor.panoraman.Ui;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The Search page (panoramas and users) and the search a tag opens. */
@RunWith(RobolectricTestRunner.class)
public class SearchPageTest {
	private static final String API = "https://www.panoramas.example/";

	@Before
	public void setUp() {
		AppSettings.loggedIn = false;
	}

	private ExploreFragment openSearchPage(MainActivity activity) {
		RecyclerView drawer = (RecyclerView) activity.getSupportFragmentManager().findFragmentById(R.id.drawer_fragment).getView();
		((DrawerLayout) activity.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
		Ui.idle(2);
		// Drawer row 4 swaps the search page into content_frame, which is then returned as an
		// ExploreFragment.
		Ui.tapRow(drawer, 4);
		return (ExploreFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	/** Types the query into the toolbar's search field and submits it. */
	private static void search(MainActivity activity, String query) {
		Ui.idle(2);
		Toolbar toolbar = activity.findViewById(R.id.app_bar);
		((SearchView) toolbar.getMenu().findItem(R.id.search).getActionView()).setQuery(query, true);
		Ui.idle(1);
	}

	@Test
	public void panoramaSearchPagesAndEachNewSearchStartsAtTheFirstResult() throws Exception {
		// Puts panoramas on the server for the w2paging query so that its results span more than
		// one page.
		uploadPagingPanoramas();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		Fragment panoramas = tab(openSearchPage(activity), NearmeGalleryFragment.class);
		RecyclerView list = panoramas.getView().findViewById(R.id.recyclerViewNearmeGallery);
		SwipyRefreshLayout refresh = panoramas.getView().findViewById(R.id.swipeRefreshLayoutNearmeGallery);

		search(activity, "harbour");
		assertTrue(Ui.idleUntil(() -> refresh.isEnabled() && Ui.texts(list).contains("Harbour at dawn")));
		search(activity, "w2paging");
		// The first page of w2paging results holds exactly 10 panoramas.
		assertTrue(Ui.idleUntil(() -> list.getAdapter().getItemCount() == 10 && refresh.isEnabled()));
		pull(refresh, SwipyRefreshLayoutDirection.BOTTOM);
		// A bottom pull appends the next page; a total of 11 shows that one more result was
		// fetched and added.
		assertTrue(Ui.idleUntil(() -> list.getAdapter().getItemCount() == 11 && refresh.isEnabled()));

		search(activity, "harbour");
		assertTrue(Ui.idleUntil(() -> refresh.isEnabled() && Ui.texts(list).contains("Harbour at dawn")));
		// Coming right after the 11-item list, a count of 1 proves that a new search replaces the
		// list instead of adding to it.
		assertEquals(1, list.getAdapter().getItemCount());
		// A top pull reloads the same query from its first page, so the single harbour result
		// stays in the list.
		pull(refresh, SwipyRefreshLayoutDirection.TOP);
		assertTrue(Ui.idleUntil(() -> refresh.isEnabled()));
		assertTrue(Ui.texts(list).contains("Harbour at dawn"));
	}

	private static boolean follows(String user, String followed) throws Exception {
		// A plain substring test on the JSON text, looking for the followed user's exact username
		// field.
		return ServerCalls.get(API + "api/browse/user/" + user + "/favorite_users/").contains("\"username\":\"" + followed + "\"");
	}

	/** The first row's button, once the row is bound again after the last action. */
	private static View button(RecyclerView list, int id) {
		// Waiting for the button to be enabled stops a press from landing on a row that is still
		// busy with the last request.
		assertTrue(Ui.idleUntil(() -> list.getLayoutManager().findViewByPosition(0).findViewById(id).isEnabled()));
		return list.getLayoutManager().findViewByPosition(0).findViewById(id);
	}

	@Test
	public void userSearchFollowsUnfollowsUpvotesAndOpensTheProfile() throws Exception {
		ServerCalls.signIn(RuntimeEnvironment.getApplication(), "dave", "dave123");
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertTrue(Ui.idleUntil(() -> AppSettings.loggedIn));
		ExploreFragment page = openSearchPage(activity);
		((ViewPager) page.getView().findViewById(R.id.pager)).setCurrentItem(1);
		Fragment users = tab(page, NearmeGalleryFragment2.class);
		RecyclerView list = users.getView().findViewById(R.id.recyclerViewNearmeGallery);

		search(activity, "carol");
		// Waits until exactly one user matches and exactly one row is attached, so position 0 is
		// carol's row.
		assertTrue(Ui.idleUntil(() -> list.getAdapter().getItemCount() == 1 && list.getChildCount() == 1));
		// Follow and unfollow (or the other way round), then upvote.
		for (int id : new int[] { R.id.imageButtonUserGalleryItemFollow, R.id.imageButtonUserGalleryItemFollow, R.id.imageButtonUserGalleryItemUpvote })
			assertTrue(changes(() -> follows("dave", "carol") + " " + vote("dave", "usr103", "u"), () -> press(button(list, id))));

		// Tapping the username opens that user's profile with both the name and the public id as
		// extras.
		list.getLayoutManager().findViewByPosition(0).findViewById(R.id.textViewUserGalleryItemUsername).performClick();
		Intent profile = shadowOf(activity).getNextStartedActivity();
		assertEquals(ProfileBrowserActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals("carol", profile.getStringExtra("username"));
		assertEquals("usr103", profile.getStringExtra("user_id"));
	}

	@Test
	public void aTagOpensTheSearchForIt() throws Exception {
		// Fetches the first explore result sorted by date for the query First light, to build the
		// panorama the detail screen shows.
		JSONObject json = new JSONObject(ServerCalls.get(API + "api/browse/explore/date/0/1/First%20light")).getJSONArray("panos").getJSONObject(0);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageDetailActivity.class)
				.putExtra("is_local", false).putExtra("panorama_item", new Panorama(json)).putExtra("show_user_picture", true);
		ImageDetailActivity detail = Robolectric.buildActivity(ImageDetailActivity.class, intent).setup().get();
		Ui.idle(2);
		TextView tags = detail.findViewById(R.id.textViewTags);
		ClickableSpan[] spans = ((Spanned) tags.getText()).getSpans(0, tags.getText().length(), ClickableSpan.class);
		// spans[1] is the second clickable tag; clicking it must start SearchActivity, whose
		// results must include Harbour at dawn.
		spans[1].onClick(tags);
		Intent started = shadowOf(detail).getNextStartedActivity();
		assertEquals(SearchActivity.class.getName(), started.getComponent().getClassName());

		// Builds SearchActivity from the started intent, so it runs the search carried in that
		// intent's extras.
		SearchActivity search = Robolectric.buildActivity(SearchActivity.class, started).setup().get();
		RecyclerView list = search.findViewById(R.id.recyclerViewNearmeGallery);
		assertTrue(Ui.idleUntil(() -> Ui.texts(list).contains("Harbour at dawn")));
	}
}

/*
 * Shows a searchable, paged list of user profiles fetched from a web search endpoint, with follow
 * and upvote buttons on each row. A submitted query goes through requestSearch, which posts
 * searchRunnable to start a UserSearchTask for the first 15 rows. Swipe gestures on the refresh
 * layout start further tasks that either reload from offset 0 or append the next page. The loading
 * flag and the layout's enabled state block new pulls while a search runs. The adapter's user list
 * is the shared state that every task reads and changes on the main thread in onPostExecute. Row
 * buttons send touch-up events through touchListener to actionListener, which starts a VoteTask or
 * FollowTask that posts a form with the saved session cookies and then rebinds that row.
 */
package app.nearme;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import com.welletor.panorama.R;
import com.welletor.panoraman.CircularImageView;
import com.welletor.panoraman.PartialImageView;
import com.welletor.panoraman.ProfileBrowserActivity;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NearmeGalleryFragment2 extends Fragment {

	/**
	 * Callback for taps on a row's name, bio or avatar; its only implementation opens that user's
	 * profile.
	 */
	private interface OnItemClickListener {
		void onItemClick(View v, int position);
	}

	/**
	 * Callback for a touch-up on a row's upvote or follow button; the position comes from the
	 * button's Integer tag.
	 */
	private interface OnItemActionListener {
		void onItemAction(View v, int actionId, int position);
	}

	/**
	 * Holds the five child views of one user_gallery_item row, looked up once when the holder is
	 * created.
	 */
	private class UserViewHolder extends RecyclerView.ViewHolder {

		CircularImageView avatarView;
		TextView usernameView;
		TextView bioView;
		ImageButton upvoteButton;
		ImageButton followButton;

		public UserViewHolder(View itemView) {
			super(itemView);
			avatarView = (CircularImageView) itemView.findViewById(R.id.circularImageViewUserGalleryItem);
			usernameView = (TextView) itemView.findViewById(R.id.textViewUserGalleryItemUsername);
			bioView = (TextView) itemView.findViewById(R.id.textViewUserGalleryItemBio);
			upvoteButton = (ImageButton) itemView.findViewById(R.id.imageButtonUserGalleryItemUpvote);
			followButton = (ImageButton) itemView.findViewById(R.id.imageButtonUserGalleryItemFollow);

		}
	}

	/**
	 * Backs the list with an in-memory ArrayList of UserProfile that the fragment's tasks fill and
	 * edit directly; maxResults holds the total from the last search response and decides whether
	 * bottom pulls stay available.
	 */
	private class UserAdapter extends RecyclerView.Adapter<UserViewHolder> {

		private LayoutInflater inflater;
		private ArrayList<UserProfile> users;
		private int maxResults;

		public UserAdapter(Context context) {
			inflater = LayoutInflater.from(context);
			users = new ArrayList<UserProfile>();
		}

		public int getMaxResults() {
			return maxResults;
		}

		@Override
		public UserViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View v = inflater.inflate(R.layout.user_gallery_item, parent, false);
			UserViewHolder vh = new UserViewHolder(v);
			return vh;
		}

		@Override
		public void onBindViewHolder(UserViewHolder holder, final int position) {
			// The panorama count is appended only when it is positive, so a user with 3 shows as
			// "name (3)" and a user with 0 shows as just "name".
			UserProfile user = users.get(position);
			String titleText = user.getUsername();
			if (user.getPubPanoCount() > 0) {
				titleText += " (" + user.getPubPanoCount() + ")";
			}
			holder.usernameView.setText(titleText);
			holder.bioView.setText(user.getBio());

			// Signed-out viewers still get both buttons enabled, and the follow action later shows
			// a sign-in toast instead of calling the server. Signed-in viewers see the buttons on
			// every row except their own, matched by public id, where both are hidden.
			if (!AppSettings.loggedIn) {
				holder.followButton.setEnabled(true);
				holder.followButton.setAlpha(1.0F);
				holder.followButton.setImageResource(user.isFavorite() ? R.drawable.favok : R.drawable.fav);
				// The tag carries the adapter position so touchListener can tell actionListener
				// which row was hit; it is rewritten on each bind because RecyclerView reuses
				// holders for other rows.
				holder.followButton.setTag(new Integer(position));
				holder.followButton.setOnTouchListener(touchListener);

				holder.upvoteButton.setEnabled(true);
				holder.upvoteButton.setAlpha(1.0F);
				holder.upvoteButton.setImageResource(user.getCurrentVote() == 1 ? R.drawable.upok : R.drawable.up);
				holder.upvoteButton.setTag(new Integer(position));
				holder.upvoteButton.setOnTouchListener(touchListener);

			} else if (!AppSettings.publicId.equals(user.getPublicId())) {
				holder.followButton.setEnabled(true);
				holder.followButton.setAlpha(1.0F);
				holder.followButton.setImageResource(user.isFavorite() ? R.drawable.favok : R.drawable.fav);
				holder.followButton.setTag(new Integer(position));
				holder.followButton.setOnTouchListener(touchListener);

				holder.upvoteButton.setEnabled(true);
				holder.upvoteButton.setAlpha(1.0F);
				holder.upvoteButton.setImageResource(user.getCurrentVote() == 1 ? R.drawable.upok : R.drawable.up);
				holder.upvoteButton.setTag(new Integer(position));
				holder.upvoteButton.setOnTouchListener(touchListener);

				holder.followButton.setVisibility(View.VISIBLE);
				holder.upvoteButton.setVisibility(View.VISIBLE);

			} else {
				holder.followButton.setVisibility(View.GONE);
				holder.upvoteButton.setVisibility(View.GONE);
			}

			// The avatar is fetched only when the profile has a photo id, and the format is filled
			// with the user's public id, that photo id and a height of 128; without one, the
			// default profile drawable is set directly.
			if (user.getPpeId() != null && !user.getPpeId().isEmpty())
				Picasso.with(getActivity()).load(String.format(photoUrlFormat	, user.getPublicId(), user.getPpeId(), 128)).placeholder(R.drawable.profile).into(holder.avatarView);
			else
				holder.avatarView.setImageResource(R.drawable.profile);

			// All three views open the same profile, using the position captured when the row was
			// bound.
			holder.usernameView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onItemClickListener.onItemClick(v, position);
				}
			});
			holder.bioView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onItemClickListener.onItemClick(v, position);
				}
			});
			holder.avatarView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onItemClickListener.onItemClick(v, position);
				}
			});
		}

		@Override
		public int getItemCount() {
			return users.size();
		}

		public void setMaxResults(int maxResults) {
			this.maxResults = maxResults;
		}
	}

	/**
	 * Filled with the URL-encoded query, then the start and end row offsets.
	 */
	private static String searchUrlFormat = "https://www.panoramas.example/api/browse/user_search/%s/%d/%d";

	private RecyclerView recyclerView;
	private UserAdapter adapter;
	private SwipyRefreshLayout refreshLayout;
	private ActionBar actionBarController;
	/**
	 * Set while a search task is running or about to run; onRefresh ignores pulls while it is
	 * true, and both paths through UserSearchTask.onPostExecute clear it.
	 */
	private boolean loading;
	/**
	 * The current search text, reused for paging, put back into the search box and shown as the
	 * action bar subtitle.
	 */
	private String query;

	/**
	 * Created in onCreate on the main thread; requestSearch posts searchRunnable to it, so the
	 * fetch starts on a later pass of the main loop.
	 */
	private Handler handler;
	private SearchView searchView;
	/**
	 * Filled with the public id, the photo id and the pixel height.
	 */
	private String photoUrlFormat = "https://static.panoramas.example/php/getimage.php?euid=%s&ppeid=%s&h=%d";

	/**
	 * The vote, add-favorite and remove-favorite endpoints all take form-encoded POST bodies keyed
	 * by publicid.
	 */
	private String voteUrl = "https://www.panoramas.example/api/vote/";
	private String addFavoriteUrl = "https://www.panoramas.example/api/edit/addfavuser/";
	private String removeFavoriteUrl = "https://www.panoramas.example/api/edit/remfavuser/";

	/**
	 * Passes the row's username and public id as the extras username and user_id.
	 */
	private OnItemClickListener onItemClickListener = new OnItemClickListener() {
		@Override
		public void onItemClick(View v, int position) {
			Intent i = new Intent(getActivity(), ProfileBrowserActivity.class);

			i.putExtra("username", adapter.users.get(position).getUsername());
			i.putExtra("user_id", adapter.users.get(position).getPublicId());
			startActivity(i);
		}
	};

	private OnItemActionListener actionListener = new OnItemActionListener() {
		@Override
		public void onItemAction(View v, int actionId, int position) {
			// Dispatches on the view id, not on actionId.
			switch (v.getId()) {
			case R.id.imageButtonUserGalleryItemUpvote:
				// The button stays disabled and dimmed until the task's onPostExecute calls
				// notifyItemChanged, whose rebind sets enabled and full alpha again.
				v.setEnabled(false);
				v.setAlpha(0.5F);
				VoteTask voteTask = new VoteTask();
				// Sends value 1 when the current vote is 0 and 0 otherwise, so tapping an already
				// upvoted row withdraws the vote.
				voteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, position, adapter.users.get(position).getPublicId(), true,
						adapter.users.get(position).getCurrentVote() == 0 ? 1 : 0);
				break;
			case R.id.imageButtonUserGalleryItemFollow:
				// Following needs a session; signed-out taps only show a toast and leave the
				// button enabled.
				if (AppSettings.loggedIn) {
					v.setEnabled(false);
					v.setAlpha(0.5F);
					FollowTask followTask = new FollowTask();
					followTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, position, adapter.users.get(position));
				} else {
					Toast.makeText(getActivity(), R.string.you_must_sign_in_to_add_a_panorama_to_your_favorites,
							Toast.LENGTH_SHORT).show();
				}
				break;
			}
		}
	};

	/**
	 * Used instead of a click listener so the button dims while pressed. Returning true on
	 * ACTION_DOWN is needed to receive the later UP and CANCEL events. The action fires only on
	 * ACTION_UP, and ACTION_CANCEL, sent for example when the list takes over the gesture to
	 * scroll, only restores full alpha.
	 */
	private View.OnTouchListener touchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				v.setAlpha(0.5F);
				return true;
			case MotionEvent.ACTION_UP:
				v.setAlpha(1.0F);
				actionListener.onItemAction(v, v.getId(), (Integer) v.getTag());
				return true;
			case MotionEvent.ACTION_CANCEL:
				v.setAlpha(1.0F);
				return true;
			default:
				return false;
			}
		}
	};

	@Override
	public void setUserVisibleHint(boolean visible) {
		super.setUserVisibleHint(visible);
		if (visible) {
			if (actionBarController != null) {
				actionBarController.setSubtitle(query);
			}
		}
	}

	/**
	 * Clears and notifies at once so the old results vanish before the new fetch. The query is
	 * stored before posting because searchRunnable reads it when it runs. Callers must wait until
	 * onCreate and onCreateView have set handler and adapter.
	 */
	public void requestSearch(String q) {

		Log.e("", "requestSearch " + q);

		adapter.users.clear();
		adapter.notifyDataSetChanged();
		query = q;

		handler.post(searchRunnable);
		if (searchView != null) {
			searchView.clearFocus();
		}
		if (actionBarController != null) {
			actionBarController.setSubtitle(q);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// setHasOptionsMenu makes the framework call onCreateOptionsMenu, which adds the search
		// action.
		setHasOptionsMenu(true);
		handler = new Handler();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Clearing first leaves only the search menu, whatever items were already present.
		menu.clear();
		inflater.inflate(R.menu.menu_search, menu);
		super.onCreateOptionsMenu(menu, inflater);

		final MenuItem m = menu.findItem(R.id.search);
		searchView = (SearchView) MenuItemCompat.getActionView(m);
		searchView.setQueryHint(getString(R.string.username_email_or_keyword));

		ImageView closeButton = null;
		try {
			// Reads SearchView's private close button field by reflection to replace its click
			// handling; if the field is missing, the lookup throws, is logged, and the default
			// close behaviour stays.
			Field field = SearchView.class.getDeclaredField("mCloseButton");
			field.setAccessible(true);
			closeButton = (ImageView) field.get(searchView);
		} catch (Exception e) {
			Log.e("", "Error finding close button", e);
		}

		if (closeButton != null) {
			closeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Empties the box without submitting, so the current results and stored query
					// stay as they are.
					searchView.setQuery("", false);
					searchView.clearFocus();
				}
			});
		}

		searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					return;
				}
				String s = searchView.getQuery().toString();
				searchView.setQuery(s, false);
			}
		});

		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextChange(String newText) {
				// Returning false leaves typing to the default handling; searches start only on
				// submit.
				return false;
			}

			@Override
			public boolean onQueryTextSubmit(String query) {
				requestSearch(query);
				return true;
			}
		});

		searchView.setOnSearchClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// When the search icon expands the box, the box takes focus and is prefilled with
				// the last query without submitting it.
				if (!searchView.hasFocus()) {
					searchView.requestFocusFromTouch();
				}
				searchView.setQuery(query, false);
			}
		});

		searchView.setOnCloseListener(new SearchView.OnCloseListener() {
			@Override
			public boolean onClose() {
				// Asks for the menu to be rebuilt, and returning true tells SearchView the close
				// was handled here, so its own default close handling is skipped.
				getActivity().invalidateOptionsMenu();
				if (searchView == null)
					return true;
				if (getActivity() != null) {
					InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
				}
				return true;
			}
		});

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.nearme_gallery_fragment, container, false);
		refreshLayout = (SwipyRefreshLayout) v.findViewById(R.id.swipeRefreshLayoutNearmeGallery);
		recyclerView = (RecyclerView) v.findViewById(R.id.recyclerViewNearmeGallery);

		// The host must be an AppCompatActivity, or this cast throws.
		actionBarController = ((AppCompatActivity) getActivity()).getSupportActionBar();

		adapter = new UserAdapter(getActivity());
		recyclerView.setAdapter(adapter);
		recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

		refreshLayout.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh(SwipyRefreshLayoutDirection direction) {

				// Setting loading and disabling the layout here blocks another pull until
				// onPostExecute enables it again.
				if (loading) {
					return;
				}

				loading = true;
				refreshLayout.setEnabled(false);
				UserSearchTask searchTask = new UserSearchTask();
				if (direction == SwipyRefreshLayoutDirection.TOP) {
					// A top pull reloads, but the task drops the current rows only when its
					// response arrives, so the old list stays visible in the meantime.
					searchTask.setClearExisting(true);
				}
				// Requests the next page as a start and end offset from the current row count (a
				// pull from the top starts at 0). With 30 rows loaded it asks for 30 to 45. Uri.encode keeps spaces and slashes in
				// the query from breaking the path segment. Locale.US keeps the offsets in ASCII
				// digits.
				int start = direction == SwipyRefreshLayoutDirection.TOP ? 0 : adapter.getItemCount();
				searchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, String.format(Locale.US, searchUrlFormat,
						Uri.encode(query), start, start + 15));
			}
		});

		return v;
	}

	/**
	 * Starts the first page of a new search: it hides the keyboard, shows the spinner and blocks
	 * pulls until the task finishes. The list is empty when the request is built, so the offsets
	 * come out as 0 and 15. It needs the fragment attached and its view created, since it calls
	 * getActivity() and getView().
	 */
	private Runnable searchRunnable = new Runnable() {

		@Override
		public void run() {

			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getView().getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
			loading = true;

			refreshLayout.setRefreshing(true);
			refreshLayout.setEnabled(false);
			adapter.users.clear();

			UserSearchTask searchTask = new UserSearchTask();
			searchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, String.format(Locale.US, searchUrlFormat,
					Uri.encode(query), adapter.getItemCount(), adapter.getItemCount() + 15));
		}
	};

	public NearmeGalleryFragment2() {
		// the tilt listener is created but never registered
		new SensorEventListener() {
			@Override
			public void onAccuracyChanged(Sensor sensor, int accuracy) {
			}

			@Override
			public void onSensorChanged(SensorEvent event) {

				if (lastSensorTime == 0) {
					lastSensorTime = System.currentTimeMillis();
					return;
				}

				float x = event.values[0];
				float y = event.values[1];

				final float maxPitchY = 175;
				final float maxPitchX = 150;

				PartialImageView.tiltX += (-y / maxPitchY);
				PartialImageView.tiltY += (-x / maxPitchX);
			}
		};
	}

	private long lastSensorTime = 0;

	/**
	 * Fetches one page of search results as text on a worker thread, then parses it into adapter
	 * rows on the main thread. The session cookies saved under dmdcookies in the app preferences
	 * are joined with ";" and sent as the Cookie header.
	 */
	private class UserSearchTask extends AsyncTask<String, Void, String> {

		/**
		 * Set before execute for top pulls; makes onPostExecute drop the existing rows before
		 * adding the response.
		 */
		boolean clearExisting;

		@Override
		protected void onPreExecute() {
			loading = true;
		}

		@Override
		protected String doInBackground(String... urls) {
			String url = urls[0];
			InputStream inputStream = null;
			HttpsURLConnection urlConnection = null;

			try {
				new CookieManager(null, CookiePolicy.ACCEPT_ALL);
				// getActivity() is called on the worker thread here, so the fragment must still be
				// attached when the task runs.
				SharedPreferences prefs = getActivity().getSharedPreferences(AppSettings.PREFS_NAME, Context.MODE_PRIVATE);
				HashSet<String> cookieSet = (HashSet<String>) prefs.getStringSet("dmdcookies", null);
				String cookiesString = cookieSet != null ? TextUtils.join(";", cookieSet) : TextUtils
						.join(";", new HashSet<String>());

				URL url2 = new URL(url);
				urlConnection = (HttpsURLConnection) url2.openConnection();

				try {
					urlConnection.setRequestProperty("Cookie", cookiesString);
				} catch (Exception e) {
					Log.e("AMS", "Error !!!: " + e.getMessage());
				}

				inputStream = urlConnection.getInputStream();

			} catch (UnsupportedEncodingException e) {
				Log.e("UnsupportedEncoding", e.getMessage() != null ? e.getMessage() : "null");
				e.printStackTrace();
			} catch (IllegalStateException e) {
				Log.e("IllegalStateException", e.getMessage() != null ? e.getMessage() : "null");
				e.printStackTrace();
			} catch (IOException e) {
				Log.e("IOException", e.getMessage() != null ? e.getMessage() : "null");
				e.printStackTrace();
			} catch (Exception e) {
				Log.e("Exception", e.getMessage() != null ? e.getMessage() : "null");
				e.printStackTrace();

			}

			BufferedReader reader;
			try {
				// If the connection failed above, inputStream is still null, so this line throws
				// into the catch below and the task returns null. Otherwise the body is decoded as
				// ISO-8859-1, and each line gets "\n" appended as it is read.
				reader = new BufferedReader(new InputStreamReader(inputStream, "iso-8859-1"), 8);
				StringBuilder sb = new StringBuilder();
				String line;
				while ((line = reader.readLine()) != null) {
					sb.append(line + "\n");
				}
				inputStream.close();
				return sb.toString();

			} catch (Exception e) {
				Log.e("StringBuilding", "Error converting result ");
			} finally {
				// Runs on both the return path and the error path, closing the stream and
				// disconnecting.
				try {
					if (inputStream != null) {
						inputStream.close();
					}
				} catch (IOException e) {
				}
				if (urlConnection != null) {
					urlConnection.disconnect();
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			// A null result means the request or the read failed; only the spinner and pull state
			// are reset, and the existing rows stay.
			if (result == null) {
				if (getActivity() != null && !getActivity().isFinishing()) {
				}
				loading = false;
				refreshLayout.setRefreshing(false);
				refreshLayout.setEnabled(true);
				return;
			}

			if (clearExisting) {
				adapter.users.clear();
			}

			// Checked after any clearing: a non-empty list means this page is appended and only
			// the new range is announced; otherwise the whole list is redrawn. For example, with
			// 15 rows already shown and 12 accepted, 27 minus 12 gives notifyItemRangeInserted(15,
			// 12).
			final boolean adding = adapter.users.size() > 0;
			int count = 0;

			try {
				JSONObject jsonObject = new JSONObject(result);
				// A response without max_results or users throws here, is logged, and leaves the
				// list as it was after any clearing.
				int max = jsonObject.getInt("max_results");
				JSONArray users = jsonObject.getJSONArray("users");
				adapter.setMaxResults(max);
				if (users != null && (users.length() > 0 || max > 0)) {

					for (int i = 0; i < users.length(); i++) {
						JSONObject user = users.getJSONObject(i);
						UserProfile newUser = new UserProfile(user);

						// Users whose names AppSettings excludes are skipped and not counted, so
						// count matches only the rows actually added.
						if (!AppSettings.isExcludedUser(newUser.getUsername())) {
							adapter.users.add(newUser);
							count++;
						}
					}
				}
			} catch (Exception e) {
				Log.e("", e.getMessage() == null ? "null" : e.getMessage());
				e.printStackTrace();
			}

			loading = false;

			if (adding) {
				adapter.notifyItemRangeInserted(adapter.users.size() - count, count);
			} else {
				adapter.notifyDataSetChanged();
			}

			refreshLayout.setRefreshing(false);
			refreshLayout.setEnabled(true);

			// Once the list holds max_results rows or more, pulling is limited to the top, so no
			// further pages are requested. For example, with max_results 40 and 40 rows shown,
			// only a top pull remains; a shorter list (a new search) offers the bottom again.
			if (adapter.users.size() >= adapter.getMaxResults()) {
				refreshLayout.setDirection(SwipyRefreshLayoutDirection.TOP);
			} else {
				refreshLayout.setDirection(SwipyRefreshLayoutDirection.BOTH);
			}
		}

		public void setClearExisting(boolean clearExisting) {
			this.clearExisting = clearExisting;
		}
	}

	/**
	 * Posts publicid, on and value to the vote endpoint with the saved cookies, then stores the
	 * new vote on the row if the server reports success. Its params are, in order, the row
	 * position (Integer), the target public id (String), the upvote flag (Boolean) and the vote
	 * value (Integer); the only caller passes true for the flag, so on is "u".
	 */
	private class VoteTask extends AsyncTask<Object, Void, String> {

		Integer position;
		String userId;
		Boolean upvote;
		Integer value;

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected String doInBackground(Object... params) {
			position = (Integer) params[0];
			userId = (String) params[1];
			upvote = (Boolean) params[2];
			value = (Integer) params[3];

			String url = voteUrl;
			InputStream inputStream = null;
			HttpsURLConnection urlConnection = null;

			try {
				new CookieManager(null, CookiePolicy.ACCEPT_ALL);
				// For example, public id abc with value 1 gives publicid=abc&on=u&value=1.
				String urlParameters = "publicid=" + userId + "&on=" + (upvote ? "u":"p") + "&value=" + value.toString();
				SharedPreferences prefs = getActivity().getSharedPreferences(AppSettings.PREFS_NAME, Context.MODE_PRIVATE);
				HashSet<String> cookieSet = (HashSet<String>) prefs.getStringSet("dmdcookies", null);
				String cookiesString = cookieSet != null ? TextUtils.join(";", cookieSet) : TextUtils
						.join(";", new HashSet<String>());

				URL url2 = new URL(url);
				urlConnection = (HttpsURLConnection) url2.openConnection();

				urlConnection.setRequestMethod("POST");
				// The header uses the character count, which equals the byte count because
				// writeBytes writes one byte per char.
				urlConnection.setRequestProperty("Content-length", String.valueOf(urlParameters.length()));
				urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				urlConnection.setRequestProperty("Cookie", cookiesString);
				urlConnection.setDoOutput(true);
				urlConnection.setDoInput(true);

				DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());
				wr.writeBytes(urlParameters);
				wr.close();

				inputStream = urlConnection.getInputStream();

			} catch (UnsupportedEncodingException e) {
				Log.e("UnsupportedEncoding", e.getMessage() != null ? e.getMessage() : "null");
				e.printStackTrace();
				return null;
			} catch (IllegalStateException e) {
				Log.e("IllegalStateException", e.getMessage() != null ? e.getMessage() : "null");
				e.printStackTrace();
				return null;
			} catch (IOException e) {
				Log.e("IOException", e.getMessage() != null ? e.getMessage() : "null");
				e.printStackTrace();
				return null;
			} catch (Exception e) {
				Log.e("Exception", e.getMessage() != null ? e.getMessage() : "null");
				e.printStackTrace();
				return null;
			}

			BufferedReader reader;
			try {
				reader = new BufferedReader(new InputStreamReader(inputStream, "iso-8859-1"), 8);
				StringBuilder sb = new StringBuilder();
				String line;
				while ((line = reader.readLine()) != null) {
					sb.append(line + "\n");
				}
				inputStream.close();
				return sb.toString();

			} catch (Exception e) {
				Log.e("StringBuilding", "Error converting result " + (e.getMessage() != null ? e.getMessage() : "null"));
			} finally {
				try {
					inputStream.close();
				} catch (IOException e) {
				}
				urlConnection.disconnect();
			}

			return null;
		}

		@Override
		protected void onPostExecute(String result) {

			// A null result, success false, or a missing success key each show a toast and keep
			// the old vote; only success true records the value that was sent.
			if (result != null) {
				try {
					JSONObject jsonObject = new JSONObject(result);

					// parse success
					if (jsonObject.has("success")) {
						if (jsonObject.getBoolean("success")) {
							UserProfile u = adapter.users.get(position);
							if (u != null) {
								u.setCurrentVote(value);
								adapter.users.set(position, u);
							}
						} else {
							if (getActivity() != null)
								Toast.makeText(getActivity(), "Vote failed, please try again", Toast.LENGTH_SHORT).show();
						}
					} else {
						if (getActivity() != null)
							Toast.makeText(getActivity(), "Vote failed, please try again", Toast.LENGTH_SHORT).show();
					}

				} catch (JSONException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				if (getActivity() != null)
					Toast.makeText(getActivity(), "Could not contact server, please try again", Toast.LENGTH_SHORT).show();
			}

			// Rebinding the row runs in every case, which enables the button actionListener dimmed
			// and sets its image from the stored vote.
			adapter.notifyItemChanged(position);
		}
	}

	/**
	 * Toggles whether the signed-in user follows a row's user. It posts publicid to the remove
	 * endpoint if the profile is already a favorite, and to the add endpoint otherwise. Its params
	 * are the row position (Integer) and the UserProfile itself.
	 */
	private class FollowTask extends AsyncTask<Object, Void, String> {

		int position;

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected String doInBackground(Object... params) {
			position = (Integer) params[0];

			UserProfile u = (UserProfile) params[1];
			String userId = u.getPublicId();

			// The endpoint is chosen from the profile's state at send time; onPostExecute flips
			// that flag only on success, so a failure keeps the same button image and shows no
			// message.
			String url = u.isFavorite() ? removeFavoriteUrl : addFavoriteUrl;
			InputStream inputStream = null;
			HttpsURLConnection urlConnection = null;

			try {
				new CookieManager(null, CookiePolicy.ACCEPT_ALL);
				String urlParameters = "publicid=" + userId;

				SharedPreferences prefs = getActivity().getSharedPreferences(AppSettings.PREFS_NAME, Context.MODE_PRIVATE);
				HashSet<String> cookieSet = (HashSet<String>) prefs.getStringSet("dmdcookies", null);
				String cookiesString = cookieSet != null ? TextUtils.join(";", cookieSet) : TextUtils
						.join(";", new HashSet<String>());

				URL url2 = new URL(url);
				urlConnection = (HttpsURLConnection) url2.openConnection();

				urlConnection.setRequestMethod("POST");
				urlConnection.setRequestProperty("Content-length", String.valueOf(urlParameters.length()));
				urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				urlConnection.setRequestProperty("Cookie", cookiesString);

				urlConnection.setDoOutput(true);
				urlConnection.setDoInput(true);

				DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());
				wr.writeBytes(urlParameters);
				wr.close();

				inputStream = urlConnection.getInputStream();

			} catch (UnsupportedEncodingException e) {
				Log.e("UnsupportedEncoding", e.getMessage() != null ? e.getMessage() : "null");
				e.printStackTrace();
				return null;
			} catch (IllegalStateException e) {
				Log.e("IllegalStateException", e.getMessage() != null ? e.getMessage() : "null");
				e.printStackTrace();
				return null;
			} catch (IOException e) {
				Log.e("IOException", e.getMessage() != null ? e.getMessage() : "null");
				e.printStackTrace();
				return null;
			} catch (Exception e) {
				Log.e("Exception", e.getMessage() != null ? e.getMessage() : "null");
				e.printStackTrace();
				return null;
			}

			BufferedReader reader;
			try {
				reader = new BufferedReader(new InputStreamReader(inputStream, "iso-8859-1"), 8);
				StringBuilder sb = new StringBuilder();
				String line;
				while ((line = reader.readLine()) != null) {
					sb.append(line + "\n");
				}
				inputStream.close();
				return sb.toString();

			} catch (Exception e) {
				Log.e("StringBuilding", "Error converting result " + (e.getMessage() != null ? e.getMessage() : "null"));
			} finally {
				try {
					inputStream.close();
				} catch (IOException e) {
				}
				urlConnection.disconnect();
			}

			return null;
		}

		@Override
		protected void onPostExecute(String result) {

			if (result != null) {
				try {
					JSONObject jsonObject = new JSONObject(result);

					// parse success
					if (jsonObject.has("success")) {
						if (jsonObject.getBoolean("success")) {
							// Success flips the favorite flag in place; set() stores the same
							// object back at that position.
							UserProfile u = adapter.users.get(position);
							if (u != null) {
								u.setFavorite(!u.isFavorite());
								adapter.users.set(position, u);
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// Rebinding the row enables the dimmed follow button again and picks its image from
			// the flag, whether or not the request succeeded.
			adapter.notifyItemChanged(position);
		}
	}
}

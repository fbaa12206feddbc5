/*
 * Shows a paged list of the users that one user follows. Each row has a follow button and an
 * upvote button. The username from the launching intent goes into the page URL. LoadUsersTask
 * fetches a page over HTTPS with the saved session cookies, and its onPostExecute appends
 * UserProfile objects to the adapter and decides whether a bottom pull can load more. The loading
 * flag is shared by the swipe listener, the delayed first load and LoadUsersTask, and it keeps a
 * second load from starting while one runs. Button presses go through touchListener to
 * actionListener, which starts FollowTask or VoteTask with the row position; each task updates
 * that row's model on success and rebinds the row.
 */
package com.welletor.panoraman;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.nearme.AppSettings;
import com.squareup.picasso.Picasso;

import com.welletor.panorama.R;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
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

import app.nearme.UserProfile;

public class FollowingUsersActivity extends AppCompatActivity
{

	/**
	 * Pulling from the top reloads from scratch. While more results remain, pulling from the
	 * bottom fetches the next page. It is disabled while a load runs.
	 */
	private SwipyRefreshLayout refreshLayout;
	private RecyclerView recyclerView;

	/**
	 * Its items list is changed only on the UI thread, by the listeners and by each task's
	 * onPostExecute. LoadUsersTask.doInBackground reads only its size.
	 */
	private UserAdapter adapter;
	/**
	 * Set when a load starts and cleared in LoadUsersTask.onPostExecute; both load triggers return
	 * early while it is true.
	 */
	private boolean loading;

	/**
	 * Read from the "username" intent extra only when the intent has extras. Otherwise it stays
	 * null, and both the title and the page URL then contain the text "null".
	 */
	private String username;

	/**
	 * Format arguments are the username, then the start and end offsets of the page. For example,
	 * with 15 users shown, the next request asks for 15 to 30.
	 */
	private String favoriteUsersUrl = "https://www.panorama-service.example/api/browse/user/%s/favorite_users/%d/%d/";

	private String voteUrl = "https://www.panorama-service.example/api/vote/";
	/**
	 * Built from a profile's public id, its ppe id and a height in pixels; onBindViewHolder passes
	 * 128.
	 */
	private String imageUrlFormat = "https://static.panorama-service.example/php/getimage.php?euid=%s&ppeid=%s&h=%d";

	/**
	 * FollowTask posts here when the row is not yet a favorite, and to removeFavoriteUrl when it
	 * is.
	 */
	private String addFavoriteUrl = "https://www.panorama-service.example/api/edit/addfavuser/";
	private String removeFavoriteUrl = "https://www.panorama-service.example/api/edit/remfavuser/";


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.abstract_list_activity);

		if(getIntent() != null && getIntent().getExtras() != null) {
			this.username = getIntent().getStringExtra("username");
		}

		refreshLayout = (SwipyRefreshLayout) findViewById(R.id.swipeRefreshLayoutAbstractActivity);

		recyclerView = (RecyclerView) findViewById(R.id.recyclerViewAbstractActivity);

		Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar1);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(this.username + "'s Followed Users");

		adapter = new UserAdapter(FollowingUsersActivity.this);

		recyclerView.setAdapter(adapter);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));

		// A TOP pull empties the list before the task reads its size, so the new request starts at
		// offset 0. A BOTTOM pull keeps the items, so the offsets continue after them.
		refreshLayout.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh(SwipyRefreshLayoutDirection direction) {
				if(loading) return;

				loading = true;
				// Disabling the layout blocks further swipes until onPostExecute enables it again.
				refreshLayout.setEnabled(false);

				if(direction == SwipyRefreshLayoutDirection.TOP) {
					adapter.items.clear();
					adapter.notifyDataSetChanged();
				}

				new LoadUsersTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		});

		// The first load starts 300 ms after onCreate. It turns on the spinner itself because no
		// swipe triggered it, and it does nothing if a swipe load has already begun.
		refreshLayout.postDelayed(new Runnable() {
			@Override
			public void run() {
				if(loading) return;

				loading = true;
				refreshLayout.setRefreshing(true);
				refreshLayout.setEnabled(false);

				new LoadUsersTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		}, 300);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// The toolbar's up arrow just finishes this activity.
		if (id == android.R.id.home) {
			finish();

			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Dispatches on the view id, which the touch listener also passes as the action. The button
	 * stays dimmed and disabled until the task's notifyItemChanged rebinds the row, and
	 * onBindViewHolder then restores it.
	 */
	private ItemActionListener actionListener = new ItemActionListener() {
		@Override
		public void onItemAction(View view, int action, int position) {
			int id = view.getId();

			switch (id) {
				case R.id.imageButtonUserGalleryItemFollow:

					view.setEnabled(false);
					view.setAlpha(0.5f);

					// The current favorite state goes along so FollowTask can choose between the
					// add and remove endpoints.
					new FollowTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, position, adapter.items.get(position).getPublicId(), adapter.items.get(position).isFavorite());

					break;
				case R.id.imageButtonUserGalleryItemUpvote:

					view.setEnabled(false);
					view.setAlpha(0.5f);

					// Toggles the vote: it sends 1 when the recorded vote is 0 and sends 0
					// otherwise, so a row with vote 1 sends 0. The true flag sets the form field
					// "on" to "u".
					new VoteTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, position, adapter.items.get(position).getPublicId(), true, adapter.items.get(position).getCurrentVote() == 0 ? 1 : 0);

					break;
			}
		}
	};

	/**
	 * Opens ProfileBrowserActivity for the tapped row, passing its username and public id.
	 */
	private ItemClickListener itemClickListener = new ItemClickListener() {
		@Override
		public void onItemClick(View view, int position) {
			Intent intent = new Intent(FollowingUsersActivity.this, ProfileBrowserActivity.class);

			intent.putExtra("username", adapter.items.get(position).getUsername());
			intent.putExtra("user_id", adapter.items.get(position).getPublicId());

			startActivity(intent);
		}
	};

	/**
	 * Used on both row buttons in place of click listeners. The button dims on press and goes back
	 * to full opacity on release or cancel. Only a release fires the action, and returning true
	 * consumes each handled event.
	 */
	private View.OnTouchListener touchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View view, MotionEvent event) {

			switch(event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					view.setAlpha(0.5f);
					return true;
				case MotionEvent.ACTION_UP:
					view.setAlpha(1.0f);
					// The row position comes from the Integer tag that onBindViewHolder sets on
					// the button.
					actionListener.onItemAction(view, view.getId(), (Integer)view.getTag());
					return true;
				case MotionEvent.ACTION_CANCEL:
					view.setAlpha(1.0f);
					return true;
			}

			return false;
		}
	};

	/**
	 * Fetches one page as raw text on a worker thread, then parses it and updates the list on the
	 * UI thread.
	 */
	private class LoadUsersTask extends AsyncTask<Void, Integer, String> {

		@Override
		protected void onPreExecute() {
			loading = true;
		}

		@Override
		protected String doInBackground(Void... params) {

			String resultString = null;

			// Locale.US keeps the formatting fixed. The username goes into the path as given, and
			// the offsets ask for the users after those already shown.
			final String url = String.format(Locale.US, favoriteUsersUrl, username, adapter.items.size(), adapter.items.size() + 15);

			int BUFF_SIZE = 8;
			InputStream is = null;
			try {    // reading data
				CookieManager manager = new CookieManager(null, CookiePolicy.ACCEPT_ALL);

				// The saved "dmdcookies" set is joined with ";" into one Cookie header. When no
				// set is saved, the header value is empty.
				SharedPreferences sharedPref = getSharedPreferences(AppSettings.PREFS_NAME, Context.MODE_PRIVATE);
				HashSet<String> cookies = (HashSet<String>) sharedPref.getStringSet("dmdcookies", null);

				if(cookies == null) {
					cookies = new HashSet<String>();
				}

				final String cookiesString = TextUtils.join(";", cookies);

				URL http = new URL(url);
				HttpsURLConnection conn = null;
				try {
					conn = (HttpsURLConnection)http.openConnection();
					conn.setRequestProperty("Cookie", cookiesString);
				} catch (Exception ee) {
					Log.e("AMS", "Error !!!: " + ee.getMessage());
				}

				is = conn.getInputStream();

				// reading bytes and converting to string
				{
					try {
						// Decodes the bytes as ISO-8859-1, one char per byte, and ends each line
						// with "\n". The JSON parser ignores those newlines.
						BufferedReader reader = new BufferedReader(new InputStreamReader(is, "iso-8859-1"), BUFF_SIZE);
						StringBuilder sb = new StringBuilder();
						String line = null;
						while ((line = reader.readLine()) != null) {
							sb.append(line + "\n");
						}
						is.close();

						resultString = sb.toString();

					} catch (Exception e) {
						Log.e("StringBuilding", "Error converting result " + (e.getMessage() != null ? e.getMessage() : "null"));
					} finally {
						try {
							is.close();
						} catch (IOException ignored) {
						}
						conn.disconnect();
					}
				}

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

			return resultString;
		}

		@Override
		protected void onPostExecute(String resultString) {

			// On failure the list is left as it was. The flag and the layout are reset so the user
			// can swipe again.
			if(resultString == null) {
				if(FollowingUsersActivity.this != null && !FollowingUsersActivity.this.isFinishing())
					Toast.makeText(FollowingUsersActivity.this, "Could not refresh, check your internet connection", Toast.LENGTH_SHORT).show();
				loading = false;
				refreshLayout.setRefreshing(false);
				refreshLayout.setEnabled(true);
				return;
			}

			// Decided before any users are added: a non-empty list means this page goes at the
			// end. For example, 15 shown plus 15 new calls notifyItemRangeInserted(15, 15).
			boolean append = adapter.items.size() > 0;
			int appendedCount = 0;

			try {

				JSONObject resultJson = new JSONObject(resultString);

				int maxResults = resultJson.getInt("max_results");

				JSONArray elements = resultJson.getJSONArray("users");

				// The page is applied when "users" has entries or the server reports a positive
				// total. Only then is maxResults stored.
				if (elements != null && (elements.length() > 0 || maxResults > 0)) {

					adapter.setMaxResults(maxResults);

					// Counted per added user only when appending, because the first load redraws
					// everything.

					for (int i = 0; i < elements.length(); i++) {

						JSONObject jObject = elements.getJSONObject(i);
						// getString throws when "publicid" is missing, which ends the loop; users
						// added before that element stay in the list.
						String publicId = jObject.getString("publicid");

						adapter.items.add(new UserProfile(jObject));
						if(append) appendedCount++;
					}
				}
			} catch(Exception e) {
				// Parse errors are only logged. Users added before the error stay, and the code
				// below still runs, so the layout is always enabled again.
				Log.e("","LoadPanosAsyncTask:"+ e.getMessage());
				e.printStackTrace();
			}

			loading = false;

			if(append) {
				adapter.notifyItemRangeInserted(adapter.items.size() - appendedCount, appendedCount);
			} else {
				adapter.notifyDataSetChanged();
			}

			refreshLayout.setRefreshing(false);
			refreshLayout.setEnabled(true);

			// Once the shown count reaches the reported total, only top pulls are allowed. For
			// example, a total of 40 with 30 shown allows BOTH. A total that was never set stays
			// 0, which gives TOP.
			if(adapter.items.size() >= adapter.getMaxResults()) {
				refreshLayout.setDirection(SwipyRefreshLayoutDirection.TOP);
			} else {
				refreshLayout.setDirection(SwipyRefreshLayoutDirection.BOTH);
			}
		}
	}

	/**
	 * Inflates user_gallery_item rows and binds each one from the UserProfile at its position.
	 */
	private class UserAdapter extends RecyclerView.Adapter<UserViewHolder> {

		private LayoutInflater inflater;
		private ArrayList<UserProfile> items;

		/**
		 * The total count reported by the server; it is 0 until a page with users or a positive
		 * total sets it.
		 */
		private int maxResults;

		public UserAdapter(Context context) {
			inflater = LayoutInflater.from(context);
			items = new ArrayList<UserProfile>();
		}

		public int getMaxResults() {
			return maxResults;
		}

		public void setMaxResults(int maxResults) {
			this.maxResults = maxResults;
		}

		@Override
		public int getItemCount() {
			return items.size();
		}

		@Override
		public UserViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
			View v = inflater.inflate(R.layout.user_gallery_item, viewGroup, false);

			UserViewHolder vh = new UserViewHolder(v);

			return vh;
		}

		@Override
		public void onBindViewHolder(final UserViewHolder userViewHolder, final int position) {
			UserProfile model = items.get(position);

			String name = model.getUsername();

			// For example, a user with 3 published panoramas shows as "name (3)". A count of 0
			// shows the name alone.
			if(model.getPubPanoCount() > 0) {
				name += " (" + model.getPubPanoCount() + ")";
			}

			userViewHolder.usernameView.setText(name);

			userViewHolder.bioView.setText(model.getBio());

			// Resetting the enabled state and alpha here restores a button that was dimmed when
			// pressed, once its task calls notifyItemChanged.
			userViewHolder.followButton.setEnabled(true);
			userViewHolder.followButton.setAlpha(1f);
			userViewHolder.followButton.setImageResource(model.isFavorite() ? R.drawable.favok : R.drawable.fav);
			// touchListener reads this tag as the row position for the action.
			userViewHolder.followButton.setTag(new Integer(position));
			userViewHolder.followButton.setOnTouchListener(touchListener);

			userViewHolder.upvoteButton.setEnabled(true);
			userViewHolder.upvoteButton.setAlpha(1f);
			userViewHolder.upvoteButton.setImageResource(model.getCurrentVote() == 1 ? R.drawable.upok : R.drawable.up);
			userViewHolder.upvoteButton.setTag(new Integer(position));
			userViewHolder.upvoteButton.setOnTouchListener(touchListener);

			// The avatar is fetched only when the ppe id is non-empty, with the profile drawable
			// shown while it loads. Otherwise that drawable is set directly.
			if(model.getPpeId() != null && !model.getPpeId().isEmpty()) {
				Picasso.with(FollowingUsersActivity.this)
				.load(String.format(imageUrlFormat, model.getPublicId(), model.getPpeId(), 128))
				.placeholder(R.drawable.profile)
				.into(userViewHolder.avatarView);
			} else {
				userViewHolder.avatarView.setImageResource(R.drawable.profile);
			}

			// Name, bio and avatar all open the profile through itemClickListener, using the
			// position captured at bind time.
			userViewHolder.usernameView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					itemClickListener.onItemClick(v, position);
				}
			});

			userViewHolder.bioView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					itemClickListener.onItemClick(v, position);
				}
			});

			userViewHolder.avatarView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					itemClickListener.onItemClick(v, position);
				}
			});
		}

	}

	/**
	 * Caches the row's views, looked up once when the row is inflated.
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
	 * Its params are the row position, the public id, the upvote flag and the new vote value. It
	 * posts the vote as a form and, on success, stores the value on that row's model.
	 */
	private class VoteTask extends AsyncTask<Object, Void, String> {

		Integer position;

		String publicId;
		Boolean isUpvote;
		Integer value;

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected String doInBackground(Object... params) {
			String resultString = null;

			position = (Integer) params[0];
			publicId = (String) params[1];
			isUpvote = (Boolean) params[2];
			value = (Integer) params[3];

			int BUFF_SIZE = 8;
			InputStream is = null;
			try {    // reading data
				CookieManager manager = new CookieManager(null, CookiePolicy.ACCEPT_ALL);

				final String url = voteUrl;

				SharedPreferences sharedPref = getSharedPreferences(AppSettings.PREFS_NAME, Context.MODE_PRIVATE);
				HashSet<String> cookies = (HashSet<String>) sharedPref.getStringSet("dmdcookies", null);

				if(cookies == null) {
					cookies = new HashSet<String>();
				}
				final String cookiesString = TextUtils.join(";", cookies);

				// Builds a form body such as publicid=abc&on=u&value=1.
				String urlParameters =
						"publicid=" + publicId +
								"&on=" + (isUpvote ? "u" : "p") +
								"&value=" + value.toString();

				URL http;
				HttpsURLConnection conn;

				http = new URL(url);
				conn = (HttpsURLConnection)http.openConnection();
				conn.setRequestMethod("POST");
				// The length header is taken from the string length. writeBytes writes one byte
				// per char, so the two match.
				conn.setRequestProperty("Content-length", String.valueOf(urlParameters.length()));
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				conn.setRequestProperty("Cookie", cookiesString);

				conn.setDoOutput(true);
				conn.setDoInput(true);

				// Writing the body and then calling getInputStream sends the request and waits for
				// the reply.
				DataOutputStream output = new DataOutputStream(conn.getOutputStream());
				output.writeBytes(urlParameters);
				output.close();

				is = conn.getInputStream();

				// reading bytes and converting to string
				{
					try {
						BufferedReader reader = new BufferedReader(new InputStreamReader(is, "iso-8859-1"), BUFF_SIZE);
						StringBuilder sb = new StringBuilder();
						String line = null;
						while ((line = reader.readLine()) != null) {
							sb.append(line + "\n");
						}
						is.close();

						resultString = sb.toString();

					} catch (Exception e) {
						Log.e("StringBuilding", "Error converting result " + (e.getMessage() != null ? e.getMessage() : "null"));
					} finally {
						try {
							is.close();
						} catch (IOException ignored) {
						}
						conn.disconnect();
					}
				}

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

			return resultString;
		}

		protected void onPostExecute(String resultString) {

			// A "success" value of true records the vote. A false or missing "success" shows a
			// toast, and a null result shows the contact toast. In every case notifyItemChanged
			// rebinds the row, which enables the button again and shows up or upok.
			if(resultString != null) {
				try {
					JSONObject resultJson = new JSONObject(resultString);

					if(resultJson.has("success")) {
						if(resultJson.getBoolean("success")) {
							UserProfile user = adapter.items.get(position);

							if(user != null) {
								user.setCurrentVote(value);

								adapter.items.set(position, user);
							}
						} else {
							Toast.makeText(FollowingUsersActivity.this, "Vote failed, please try again", Toast.LENGTH_SHORT).show();
						}
					} else {
						Toast.makeText(FollowingUsersActivity.this, "Vote failed, please try again", Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				Toast.makeText(FollowingUsersActivity.this, "Could not contact server, please try again", Toast.LENGTH_SHORT).show();
			}

			adapter.notifyItemChanged(position);
		}
	}

	/**
	 * Params are the adapter position, the profile's public id and its favorite state, read from
	 * the adapter on the UI thread when the task is started.
	 */
	private class FollowTask extends AsyncTask<Object, Void, String> {

		/**
		 * Kept from the params so onPostExecute can find the row again.
		 */
		int position;

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected String doInBackground(final Object... params) {

			position = (Integer) params[0];

			String resultString = null;

			final String publicId = (String) params[1];
			// A true favorite state picks the remove endpoint, and false picks the add endpoint.
			final String url = (((Boolean) params[2]) ? removeFavoriteUrl : addFavoriteUrl);

			int BUFF_SIZE = 8;
			InputStream is = null;
			try {    // reading data
				CookieManager manager = new CookieManager(null, CookiePolicy.ACCEPT_ALL);

				String urlParameters = "publicid="+publicId;

				URL http = new URL(url);
				HttpsURLConnection conn = (HttpsURLConnection)http.openConnection();

				conn.setRequestMethod("POST");
				conn.setRequestProperty("Content-length", String.valueOf(urlParameters.length()));
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

				// The cookie header must be set before getOutputStream connects, because request
				// properties can no longer be set after that.
				SharedPreferences sharedPref = getSharedPreferences(AppSettings.PREFS_NAME, Context.MODE_PRIVATE);
				HashSet<String> cookies = (HashSet<String>) sharedPref.getStringSet("dmdcookies", null);

				if(cookies == null) {
					cookies = new HashSet<String>();
				}
				final String cookiesString = TextUtils.join(";", cookies);

				conn.setRequestProperty("Cookie", cookiesString);

				conn.setDoOutput(true);
				conn.setDoInput(true);

				DataOutputStream output = new DataOutputStream(conn.getOutputStream());
				output.writeBytes(urlParameters);
				output.close();

				is = conn.getInputStream();


				// reading bytes and converting to string
				{
					try {
						BufferedReader reader = new BufferedReader(new InputStreamReader(is, "iso-8859-1"), BUFF_SIZE);
						StringBuilder sb = new StringBuilder();
						String line = null;
						while ((line = reader.readLine()) != null) {
							sb.append(line + "\n");
						}
						is.close();

						resultString = sb.toString();

					} catch (Exception e) {
						Log.e("StringBuilding", "Error converting result " + (e.getMessage() != null ? e.getMessage() : "null"));
					} finally {
						try {
							is.close();
						} catch (IOException ignored) {
						}
						conn.disconnect();
					}
				}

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

			return resultString;
		}

		/**
		 * Only a "success" value of true flips the favorite flag. Every other outcome leaves the
		 * model as it was and shows no message. The row is rebound in all cases so its button is
		 * enabled again.
		 */
		@Override
		protected void onPostExecute(String resultString) {
			if(resultString != null) {
				try {
					JSONObject resultJson = new JSONObject(resultString);

					if(resultJson.has("success") && resultJson.getBoolean("success")) {
						UserProfile user = adapter.items.get(position);

						if(user != null) {
							user.setFavorite(!user.isFavorite());

							adapter.items.set(position, user);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			adapter.notifyItemChanged(position);
		}

	}

	/**
	 * touchListener passes the view id as action, and the implementation also switches on the
	 * view's id.
	 */
	private interface ItemActionListener {
		void onItemAction(View view, int action, int position);
	}

	/**
	 * Called with the tapped view and the row position captured when the row was bound.
	 */
	private interface ItemClickListener {
		void onItemClick(View view, int position);
	}
}

/*
 * Shows the users who upvoted one user and lets the viewer follow or upvote each of them from
 * their row. onCreate reads the target user's name and public id from the intent, attaches a
 * UserAdapter to the RecyclerView and starts LoadUsersTask 300 ms later; pull-to-refresh starts
 * the same task. The shared loading flag, together with disabling the refresh layout, stops a new
 * load from starting while one is in flight, and LoadUsersTask clears both when it finishes. Taps
 * on a row's name, bio or avatar open ProfileBrowserActivity, while releases on its buttons go
 * through touchListener to itemActionListener. That listener starts FollowUserTask or UpvoteTask
 * with the row position, public id and current state; those tasks POST form data with cookies from
 * shared preferences, and on a successful JSON reply they update the row's UserProfile and redraw
 * that row.
 */
package com.welletor.panoraman;

import android.content.Context;
import android.content.Intent;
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
import java.net.CookiePolicy;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.nearme.AppSettings;
import app.nearme.UserProfile;

/**
 * Holds the list state in adapter.users, which every task reads and changes by row position from
 * its onPostExecute on the main thread.
 */
public class UpvoteUsersActivity extends AppCompatActivity {

	/* Constants */
	private String usersUrl = "https://www.panoapp.example/api/vote?%s";
	/**
	 * UpvoteTask posts to this URL with a body of publicid, on and value fields.
	 */
	private String voteUrl = "https://www.panoapp.example/api/vote/";
	/**
	 * onBindViewHolder fills the three placeholders with the row's public id, its getPpeId value
	 * and the height 128.
	 */
	private String imageUrl = "https://static.panoapp.example/php/getimage.php?euid=%s&ppeid=%s&h=%d";

	/**
	 * FollowUserTask posts here when the row is not a favorite yet, and to unfollowUrl when it
	 * already is.
	 */
	private String followUrl = "https://www.panoapp.example/api/edit/addfavuser/";
	private String unfollowUrl = "https://www.panoapp.example/api/edit/remfavuser/";


	/* Variables */
	private String username;
	/**
	 * Read from the "user_public_id" extra and put into the users query as publicid=...&on=u; it
	 * stays null when the intent carries no extras.
	 */
	private String userPublicId;

	/* Main Views */
	private SwipyRefreshLayout swipeRefreshLayout;
	private RecyclerView recyclerView;

	/* Adapters */
	private UserAdapter adapter;

	/* Utils */
	private boolean loading;

	/* Interfaces */
	private interface ItemClickListener { void onItemClick(View view, int position); }
	/**
	 * touchListener passes the button's view id as type, but the implementation switches on
	 * view.getId() and ignores type.
	 */
	private interface ItemActionListener { void onItemAction(View view, int type, int position); }

	/* 
	 * Initialization
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		/* Main view */
		setContentView(R.layout.abstract_list_activity);

		/* Parameters */
		if(getIntent() != null && getIntent().getExtras() != null) {
			// Only used for the toolbar title; onBindViewHolder declares its own local of the same
			// name.
			username = getIntent().getStringExtra("username");
			userPublicId = getIntent().getStringExtra("user_public_id");
		}

		/* Pull-To-Refresh */
		swipeRefreshLayout = (SwipyRefreshLayout) findViewById(R.id.swipeRefreshLayoutAbstractActivity);

		/* Gallery */
		recyclerView = (RecyclerView) findViewById(R.id.recyclerViewAbstractActivity);

		/* Toolbar */
		Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar1);
		setSupportActionBar(toolbar);
		// Valid only after setSupportActionBar above; before that call getSupportActionBar has no
		// toolbar to return.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(username + "'s Upvoters");

		/* Setup components */
		adapter = new UserAdapter(this);
		recyclerView.setAdapter(adapter);

		/* Setup layout manager */
		LinearLayoutManager manager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(manager);

		/* Pull-To-Refresh */
		swipeRefreshLayout.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {

			// A TOP pull empties the list and reloads it; a pull from the bottom keeps the current
			// rows and appends what the task returns.
			@Override
			public void onRefresh(SwipyRefreshLayoutDirection direction) {

				/* Check loading flag */
				if(loading) return;

				/* Setup */
				loading = true;
				// Disabling the layout blocks further pulls until LoadUsersTask.onPostExecute
				// enables it again.
				swipeRefreshLayout.setEnabled(false);

				/* Clear users if refreshing from the top */
				if(direction == SwipyRefreshLayoutDirection.TOP) {
					// Because the list is empty before the task runs, onPostExecute sees no
					// current data and takes the notifyDataSetChanged path.
					adapter.users.clear();
					adapter.notifyDataSetChanged();
				}

				/* Refresh */
				(new LoadUsersTask()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}

		});

        // Starts the first load 300 ms after onCreate through the view's message queue; the
        // loading check skips it if a pull has already started a load.
        swipeRefreshLayout.postDelayed(new Runnable() {
            @Override
            public void run() {

                /* Check loading flag */
                if(loading) return;

                /* Setup */
                loading = true;
                // The spinner is shown by hand here because this load is not started by a pull
                // gesture.
                swipeRefreshLayout.setRefreshing(true);
                swipeRefreshLayout.setEnabled(false);

                /* Refresh */
                new LoadUsersTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }, 300);

	}

	/*
	 * Activity Events
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// The toolbar's up arrow closes the activity and reports the item as handled; any other
		// item goes to the superclass.
		if(item.getItemId() == android.R.id.home) {
			finish();
		} else return super.onOptionsItemSelected(item);

		return true;
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	/*
	 * User Adapter Class
	 */
	private class UserAdapter extends RecyclerView.Adapter<UserViewHolder> {

		/* Variables */
		private int totalCount;
		private LayoutInflater inflater;
		/**
		 * Row order matches the order in which LoadUsersTask appended voters, and the positions
		 * stored in button tags and passed to the tasks index into this list.
		 */
		private ArrayList<UserProfile> users;

		/* Constructor */
		public UserAdapter(Context context) {
			inflater = LayoutInflater.from(context);
			users = new ArrayList<UserProfile>();
		}

		/* Getter */
		public int getTotalCount() {
			// LoadUsersTask compares this with users.size() to decide whether bottom pulls stay
			// allowed.
			return totalCount;
		}

		/* Adapter Implementation */
		@Override
		public void onBindViewHolder(final UserViewHolder holder, final int position) {

			/* Get user profile */
			final UserProfile user = users.get(position);

			/* Username */
			String username = user.getUsername();
			// For example, a user named "alice" with 3 public panoramas shows "alice (3)"; a count
			// of 0 or less shows the name alone.
			if(user.getPubPanoCount() > 0) {
				username += " (" + user.getPubPanoCount() + ")";
			}
			holder.usernameText.setText(username);

			/* Bio */
			holder.bioText.setText(user.getBio());

			/* Follow Button */
			holder.followButton.setEnabled(true);
			// Bind resets enabled state and alpha, so the notifyItemChanged at the end of a follow
			// or upvote task re-enables a button that itemActionListener disabled.
			holder.followButton.setAlpha(1f);
			holder.followButton.setImageResource(user.isFavorite() ? R.drawable.favok : R.drawable.fav);
			// The position stored in the tag is read back and unboxed by touchListener on
			// ACTION_UP to find the row.
			holder.followButton.setTag(new Integer(position));
			holder.followButton.setOnTouchListener(touchListener);

			/* Upvote Button */
			holder.upvoteButton.setEnabled(true);
			holder.upvoteButton.setAlpha(1f);
			// Shows the filled icon only when the stored vote equals 1; any other value, including
			// 0, shows the plain one.
			holder.upvoteButton.setImageResource(user.getCurrentVote() == 1 ? R.drawable.upok : R.drawable.up);
			holder.upvoteButton.setTag(new Integer(position));
			holder.upvoteButton.setOnTouchListener(touchListener);

			/* Avatar */
			if(user.getPpeId() != null && !user.getPpeId().isEmpty()) {
				// Loads the avatar through Picasso with the profile drawable as placeholder; the
				// else branch sets the same drawable so a recycled holder never keeps another
				// user's picture.
				Picasso.with(UpvoteUsersActivity.this)
						.load(String.format(imageUrl, user.getPublicId(), user.getPpeId(), 128))
						.placeholder(R.drawable.profile)
						.into(holder.avatarImage);
			} else {
				holder.avatarImage.setImageResource(R.drawable.profile);
			}

			/* Listeners */
			holder.usernameText.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Uses the position captured at bind time, so the click opens the profile of
					// the row as it was bound.
					itemClickListener.onItemClick(v, position);
				}

			});

			holder.bioText.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					itemClickListener.onItemClick(v, position);
				}

			});

			holder.avatarImage.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					itemClickListener.onItemClick(v, position);
				}

			});

		}

		/**
		 * Inflates with attachToRoot false, so the RecyclerView adds the view itself while the
		 * parent still supplies layout params.
		 */
		@Override
		public UserViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

			/* Inflate the layout */
			View view = inflater.inflate(R.layout.user_gallery_item, parent, false);

			/* Return the view */
			return new UserViewHolder(view);
		}

		@Override
		public int getItemCount() {
			return users.size();
		}

	}

	/* View Holders */
	private class UserViewHolder extends RecyclerView.ViewHolder {

		/* Views */
		CircularImageView avatarImage;
		TextView usernameText;
		TextView bioText;
		ImageButton upvoteButton;
		ImageButton followButton;

		/* Constructor */
		public UserViewHolder(View view) {
			super(view);

			/* Views */
			avatarImage = (CircularImageView) view.findViewById(R.id.circularImageViewUserGalleryItem);
			usernameText = (TextView) view.findViewById(R.id.textViewUserGalleryItemUsername);
			bioText = (TextView) view.findViewById(R.id.textViewUserGalleryItemBio);
			upvoteButton = (ImageButton) view.findViewById(R.id.imageButtonUserGalleryItemUpvote);
			followButton = (ImageButton) view.findViewById(R.id.imageButtonUserGalleryItemFollow);
		}

	}

	/* Listeners */
	private ItemClickListener itemClickListener = new ItemClickListener() {

		@Override
		public void onItemClick(View view, int position) {
			// Passes the row's username and public id, the latter under the key "user_id".
			Intent intent = new Intent(UpvoteUsersActivity.this, ProfileBrowserActivity.class);
			intent.putExtra("username", adapter.users.get(position).getUsername());
			intent.putExtra("user_id", adapter.users.get(position).getPublicId());
			startActivity(intent);
		}

	};

	/**
	 * Dims a button on press and restores it on release or cancel; only ACTION_UP fires the
	 * action. Returning true for ACTION_DOWN keeps the later events of the gesture coming to this
	 * view, while other actions such as moves return false.
	 */
	private View.OnTouchListener touchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {

			switch(event.getAction()) {

				case MotionEvent.ACTION_DOWN: {
					v.setAlpha(0.5f);
					break;
				}

				case MotionEvent.ACTION_CANCEL: {
					v.setAlpha(1f);
					break;
				}

				case MotionEvent.ACTION_UP: {
					v.setAlpha(1f);
					// The tag must be the Integer set in onBindViewHolder; the cast unboxes it
					// into the row position.
					itemActionListener.onItemAction(v, v.getId(), (Integer) v.getTag());
					break;
				}

				default:
					return false;

			}

			/* Return */
			return true;
		}

	};

	private ItemActionListener itemActionListener = new ItemActionListener() {

		@Override
		public void onItemAction(View view, int type, int position) {

			// Tells the two buttons apart by view id; any other id does nothing.
			switch(view.getId()) {

				// Disables and dims the button until the task's notifyItemChanged rebinds the row,
				// and passes the current favorite flag so the task can pick follow or unfollow.
				case R.id.imageButtonUserGalleryItemFollow: {
					view.setEnabled(false);
					view.setAlpha(0.5f);
					(new FollowUserTask()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, position, adapter.users.get(position).getPublicId(), adapter.users.get(position).isFavorite());
					break;
				}

				// The value sent toggles the vote: a current vote of 1, or any other nonzero
				// value, sends 0, and a vote of 0 sends 1. The true argument makes the task send
				// "on=u".
				case R.id.imageButtonUserGalleryItemUpvote: {
					view.setEnabled(false);
					view.setAlpha(0.5f);
					(new UpvoteTask()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, position, adapter.users.get(position).getPublicId(), true, adapter.users.get(position).getCurrentVote() != 0 ? 0 : 1);
					break;
				}

			}

		}

	};
	
	/*
	 * Follow ASync Task
	 */
	private class FollowUserTask extends AsyncTask<Object, Void, String> {

		/* Variables */
		int position;

		/* Pre - execute */
		@Override
		protected void onPreExecute() {}

		/* Background execute */
		@Override
		protected String doInBackground(Object... params) {

			/* Initialize */
			String cancellationMessage = "null";
			// The row's public id and favorite state are passed in along with this position.
			position = (Integer)params[0];

			/* Get user's public id */
			String publicId = (String)params[1];

			/* Select Url */
			String url = (Boolean)params[2] ? unfollowUrl : followUrl;

			// Declared outside the try so the finally block can close the stream and disconnect
			// whichever way the request ends.
			HttpsURLConnection conn = null;
			InputStream in = null;

			/* Connect */
			try {

				/* Cookie Manager */
				java.net.CookieManager cookieManager = new java.net.CookieManager(null, CookiePolicy.ACCEPT_ALL);

				/* Message */
				String message = "publicid=" + publicId;

				/* Connect to url */
				conn = (HttpsURLConnection)new URL(url).openConnection();

				/* Setup request */
				conn.setRequestMethod("POST");
				// DataOutputStream.writeBytes writes one byte per char, so the string length
				// equals the number of body bytes sent.
				conn.setRequestProperty("Content-length", String.valueOf(message.length()));
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

				// Cookies are kept as a string set under "dmdcookies" in the app preferences; when
				// none are stored an empty set is used, and the Cookie header then carries no
				// cookies.
				HashSet<String> stringSet = (HashSet<String>) getSharedPreferences(AppSettings.PREFS_NAME, MODE_PRIVATE).getStringSet("dmdcookies", null);
				if(stringSet == null) {
					stringSet = new HashSet<>();
				}

				// For example, the set {"a=1", "b=2"} becomes "a=1;b=2", in the set's iteration
				// order.
				String HTTP_COOKIE = TextUtils.join(";", stringSet);
				conn.setRequestProperty("Cookie", HTTP_COOKIE);

				// setDoOutput must be on before getOutputStream can be used to send the POST body.
				conn.setDoOutput(true);
				conn.setDoInput(true);

				/* Send request */
				DataOutputStream os = new DataOutputStream(conn.getOutputStream());
				// The body is written and closed before getInputStream, which sends the request
				// and waits for the response.
				os.writeBytes(message);
				os.close();

				/* Input stream */
				in = conn.getInputStream();

				/* And get result */
				try {
					// Reads the reply as ISO-8859-1 line by line and appends "\n" to each line;
					// the trailing newline does not stop JSON parsing in onPostExecute.
					BufferedReader reader = new BufferedReader(new InputStreamReader(in, "iso-8859-1"), 8);
					StringBuilder sb = new StringBuilder();
					String line = null;
					while((line = reader.readLine()) != null)
					{
						sb.append(line + "\n");
					}
					in.close();

					/* And Return */
					return sb.toString();
				} catch (Exception e) {
					// A read failure logs and returns null, which onPostExecute treats as no
					// result.
					Log.e("StringBuilding", "Error converting result " + (e.getMessage() != null ? e.getMessage() : cancellationMessage));
					return null;
				}

			}

			/* Exception */
			catch (UnsupportedEncodingException e) {
				// Each handler logs its message, or the text "null" when there is none, and
				// returns null so onPostExecute skips the update.
				Log.e("UnsupportedEncoding", e.getMessage() == null ? cancellationMessage : e.getMessage());
				e.printStackTrace();
				return null;
			} catch (IllegalStateException e) {
				Log.e("IllegalStateException", e.getMessage() == null ? cancellationMessage : e.getMessage());
				e.printStackTrace();
				return null;
			} catch (IOException e) {
				Log.e("IOException", e.getMessage() == null ? cancellationMessage : e.getMessage());
				e.printStackTrace();
				return null;
			} catch(Exception e) {
				Log.e("Exception", e.getMessage() == null ? cancellationMessage : e.getMessage());
				e.printStackTrace();
				return null;
			} finally {
				// Runs after the return in the try as well, so the stream is closed and the
				// connection dropped on every path.
				if(in != null) try { in.close(); } catch (IOException e) { }
				if(conn != null) conn.disconnect();
			}

		}

		/* Post - execute */
		@Override
		protected void onPostExecute(String result) {

			/* If valid */
			if(result != null) {

				// Parse errors are printed and swallowed; the row is still redrawn at the end,
				// which re-enables the follow button.
				try {

					/* Convert to json object */
					JSONObject json = new JSONObject(result);
					if(json.has("success")) {

						// Only a true "success" flips the local favorite flag, without reading the
						// state back from the server: false becomes true and the rebind shows
						// favok. A missing key or false leaves the row unchanged, with no message.
						if(json.getBoolean("success")) {

							/* Get the user */
							UserProfile user = adapter.users.get(position);

							/* Valid ? */
							if(user != null) {

								/* Toggle favorite status */
								user.setFavorite(!user.isFavorite());

								/* Store the user */
								adapter.users.set(position, user);

							}

						}

					}

				} catch (JSONException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}

			}

			/* Update Visuals */
			adapter.notifyItemChanged(position);

		}

	}

	/*
	 * Upvote ASync Task
	 */
	private class UpvoteTask extends AsyncTask<Object, Void, String> {

		/* Variables */
		Integer position;
		/**
		 * Kept in fields because onPostExecute needs the position and the vote value that was
		 * sent.
		 */
		String publicId;
		Boolean voteOn;
		Integer voteValue;

		/* Pre - execute */
		@Override
		protected void onPreExecute() {}

		/* Background execute */
		@Override
		protected String doInBackground(Object... params) {

			/* Initialize */
			String cancellationMessage = "null";
			position = (Integer)params[0];
			publicId = (String)params[1];
			// voteOn selects "u" or "p" for the on field; itemActionListener always passes true.
			voteOn = (Boolean)params[2];
			// For example, publicId "abc", voteOn true and value 1 produce the body
			// "publicid=abc&on=u&value=1".
			voteValue = (Integer)params[3];

			HttpsURLConnection conn = null;
			InputStream in = null;

			/* Connect */
			try {

				/* Cookie Manager */
				java.net.CookieManager cookieManager = new java.net.CookieManager(null, CookiePolicy.ACCEPT_ALL);

				/* Url */
				String url = voteUrl;

				/* Message */
				String message = "publicid=" + publicId + "&on=" + (voteOn ? "u" : "p") + "&value=" + voteValue.toString();

				/* Connect to url */
				conn = (HttpsURLConnection)new URL(url).openConnection();

				/* Setup request */
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Content-length", String.valueOf(message.length()));
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

				// Same cookie lookup as in FollowUserTask: stored "dmdcookies" joined with ";", or
				// nothing when the set is absent.
				HashSet<String> stringSet = (HashSet<String>) getSharedPreferences(AppSettings.PREFS_NAME, MODE_PRIVATE).getStringSet("dmdcookies", null);
				if(stringSet == null) {
					stringSet = new HashSet<>();
				}

				String HTTP_COOKIE = TextUtils.join(";", stringSet);
				conn.setRequestProperty("Cookie", HTTP_COOKIE);

				conn.setDoOutput(true);
				conn.setDoInput(true);

				/* Send request */
				DataOutputStream os = new DataOutputStream(conn.getOutputStream());
				os.writeBytes(message);
				os.close();

				/* Input stream */
				in = conn.getInputStream();

				/* And get result */
				try {
					BufferedReader reader = new BufferedReader(new InputStreamReader(in, "iso-8859-1"), 8);
					StringBuilder sb = new StringBuilder();
					String line = null;
					while((line = reader.readLine()) != null)
					{
						sb.append(line + "\n");
					}
					in.close();

					/* And Return */
					return sb.toString();
				} catch (Exception e) {
					Log.e("StringBuilding", "Error converting result " + (e.getMessage() != null ? e.getMessage() : cancellationMessage));
					return null;
				}

			}

			/* Exception */
			catch (UnsupportedEncodingException e) {
				Log.e("UnsupportedEncoding", e.getMessage() == null ? cancellationMessage : e.getMessage());
				e.printStackTrace();
				return null;
			} catch (IllegalStateException e) {
				Log.e("IllegalStateException", e.getMessage() == null ? cancellationMessage : e.getMessage());
				e.printStackTrace();
				return null;
			} catch (IOException e) {
				Log.e("IOException", e.getMessage() == null ? cancellationMessage : e.getMessage());
				e.printStackTrace();
				return null;
			} catch(Exception e) {
				Log.e("Exception", e.getMessage() == null ? cancellationMessage : e.getMessage());
				e.printStackTrace();
				return null;
			} finally {
				if(in != null) try { in.close(); } catch (IOException e) { }
				if(conn != null) conn.disconnect();
			}

		}

		/* Post - execute */
		@Override
		protected void onPostExecute(String result) {

			/* If valid */
			if(result != null) {

				try {

					/* Convert to json object */
					JSONObject json = new JSONObject(result);
					// A reply without "success", or with success false, shows a failure toast and
					// leaves the vote unchanged.
					if(!json.has("success")) {
						Toast.makeText(UpvoteUsersActivity.this, "Vote failed, please try again", Toast.LENGTH_SHORT).show();
					}
					else {

						// On success the value that was sent is stored, so the rebind shows the
						// filled icon only when that value is 1.
						if(json.getBoolean("success")) {

							/* Get the user */
							UserProfile user = adapter.users.get(position);

							/* Valid ? */
							if(user != null) {

								/* Store vote value */
								user.setCurrentVote(voteValue);

								/* Store the user */
								adapter.users.set(position, user);

							}

						}
						else {
							Toast.makeText(UpvoteUsersActivity.this, "Vote failed, please try again", Toast.LENGTH_SHORT).show();
						}

					}

				} catch (JSONException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
			else {
				// A null result comes from a network or read failure in doInBackground; the row is
				// still redrawn so its button is enabled again.
				Toast.makeText(UpvoteUsersActivity.this, "Could not contact server, please try again", Toast.LENGTH_SHORT).show();
			}

			/* Update Visuals */
			adapter.notifyItemChanged(position);

		}

	}

	/*
	 * Load Upvoters ASync Task
	 */
	private class LoadUsersTask extends AsyncTask<Void, Integer, String> {

		/* Pre - execute */
		@Override
		protected void onPreExecute() {

			/* Set loading flag */
			loading = true;
		}

		/* Background execute */
		@Override
		protected String doInBackground(Void... nothing) {

			/* Initialize */
			String cancellationMessage = "null";

			/* Build url */
			String url = String.format(Locale.US, usersUrl, "publicid=" + userPublicId + "&on=u");

			/* Get */
			try {

				/* Cookie manager */
				java.net.CookieManager cookieManager = new java.net.CookieManager(null, CookiePolicy.ACCEPT_ALL);

				// Same cookie lookup as the POST tasks; the joined string goes into the Cookie
				// header of this GET.
				HashSet<String> stringSet = (HashSet<String>) getSharedPreferences(AppSettings.PREFS_NAME, MODE_PRIVATE).getStringSet("dmdcookies", null);
				if(stringSet == null) {
					stringSet = new HashSet<>();
				}

				String HTTP_COOKIE = TextUtils.join(";", stringSet);

				/* Create URL */
				URL galleryUrl = new URL(url);

				/* Create HttpsURLConnection */
				HttpsURLConnection urlConnection = null;

				// Opening the connection has its own try, so a failure there is only logged before
				// the stream is requested.
				try
				{
					/* Initialize */
					urlConnection = (HttpsURLConnection)galleryUrl.openConnection();

					// No request method is set, so HttpURLConnection sends its default GET.
					urlConnection.setRequestProperty("Cookie", HTTP_COOKIE);
				}
				catch(Exception e)
				{
					Log.e("AMS", "Error !!!: " + e.getMessage());
				}

				/* Input stream */
				InputStream in = urlConnection.getInputStream();

				/* And get result */
				try {
					// Reads the reply the same way as the POST tasks: ISO-8859-1, one line at a
					// time, each followed by "\n".
					BufferedReader reader = new BufferedReader(new InputStreamReader(in, "iso-8859-1"), 8);
					StringBuilder sb = new StringBuilder();
					String line = null;
					while((line = reader.readLine()) != null)
					{
						sb.append(line + "\n");
					}
					in.close();

					/* And Return */
					return sb.toString();
				} catch (Exception e) {
					Log.e("StringBuilding", "Error converting result " + (e.getMessage() != null ? e.getMessage() : cancellationMessage));
					return null;
				} finally {
					// Closes the stream and disconnects after the read, whether it returned text
					// or null.
					try {
						in.close();
					} catch (IOException e) {
					}
					urlConnection.disconnect();
				}

			}

			/* Exception */
			catch (UnsupportedEncodingException e) {
				// Every handler logs and returns null, which onPostExecute turns into the "Could
				// not refresh" toast.
				Log.e("UnsupportedEncoding", e.getMessage() == null ? cancellationMessage : e.getMessage());
				e.printStackTrace();
				return null;
			} catch (IllegalStateException e) {
				Log.e("IllegalStateException", e.getMessage() == null ? cancellationMessage : e.getMessage());
				e.printStackTrace();
				return null;
			} catch (IOException e) {
				Log.e("IOException", e.getMessage() == null ? cancellationMessage : e.getMessage());
				e.printStackTrace();
				return null;
			} catch(Exception e) {
				Log.e("Exception", e.getMessage() == null ? cancellationMessage : e.getMessage());
				e.printStackTrace();
				return null;
			}

		}

		/* Post - execute */
		@Override
		protected void onPostExecute(String result) {

			/* If successful */
			if(result != null) {

				/* Prepare to parse */
				int count = 0;
				// Captured before parsing: a list that already had rows gets a range insert, an
				// empty one (for example right after a TOP pull) gets a full refresh.
				boolean validCurrentData = adapter.users.size() > 0;

				/* Parse into new objects */
				try {

					/* Convert to array */
					JSONArray array = new JSONArray(result);
					// An empty array adds nothing and leaves count at 0, so the range insert below
					// covers zero rows.
					if(array.length() > 0) {

			        	/* Count */
			        	count = 0;

			        	/* From array turn to objects */
			        	for(int i = 0; i < array.length(); i++) {
			        		// getJSONObject throws when an element is not an object; the catch
			        		// below keeps the rows already added, and count still includes them.
			        		JSONObject element = array.getJSONObject(i);
			        		// The voter profile comes from the Vote object built from each
			        		// element.
			        		Vote vote = new Vote(element);
			        		// Only votes with value 1 whose target type is Voter become rows.
			        		// Other elements are skipped and are not included in count.
			        		if(vote.getValue() == 1 && vote.getTargetType() == Vote.VoteTarget.Voter) {
                                UserProfile voter = vote.getVoter();
								// New voters are appended after the existing rows in the order of
								// the server's array.
								adapter.users.add(voter);
								count++;
                            }
			        	}

			        }
				}
				catch(Exception e) {
					// After a parse error the method still refreshes the list and resets the
					// loading UI below.
					Log.e("", "LoadPanosAsyncTask:" + e.getMessage());
					e.printStackTrace();
				}

				/* Reset loading flag */
				loading = false;

				/* Update visuals */
				if(validCurrentData) {
					// With 10 rows before and 4 elements that are all added, the size becomes 14
					// and the arguments are 10 and 4.
					adapter.notifyItemRangeInserted(adapter.users.size() - count, count);
				}
				else {
					// Used when the list was empty before this load, so the whole list is redrawn.
					adapter.notifyDataSetChanged();
				}

				/* Remove loading UI */
				swipeRefreshLayout.setRefreshing(false);
				// Pulling is allowed again here, and also on the failure path below.
				swipeRefreshLayout.setEnabled(true);
				// The direction becomes TOP once the list holds at least getTotalCount rows;
				// otherwise BOTH allows bottom pulls, which append another load.
				if(adapter.users.size() >= adapter.getTotalCount()) {
					swipeRefreshLayout.setDirection(SwipyRefreshLayoutDirection.TOP);
				} else {
					swipeRefreshLayout.setDirection(SwipyRefreshLayoutDirection.BOTH);
				}

			}

			/* If not successful */
			else {

				/* Check if still valid lifecycle */
				if(UpvoteUsersActivity.this != null && !UpvoteUsersActivity.this.isFinishing()) {

					/* Toast the message */
					Toast.makeText(UpvoteUsersActivity.this, "Could not refresh, check your internet connection", Toast.LENGTH_SHORT).show();

				}

				/* Reset loading state */
				loading = false;
				// The failure path also stops the spinner and re-enables pulling, so the user can
				// retry.
				swipeRefreshLayout.setRefreshing(false);
				swipeRefreshLayout.setEnabled(true);

			}

		}

	}

}

/*
 * Shows a server-fed list of notifications: panoramas that were uploaded or favorited, and users
 * who followed other users, with swipe-to-refresh at the top and loading more from the bottom.
 * LoadFeedTask reads the feed JSON on a thread pool and turns it into Notification rows in
 * FeedAdapter.items. The adapter binds those rows into two layouts, and row buttons reach
 * buttonClickListener through touchListener. That listener starts VoteTask or FavoriteTask, which
 * POST with the stored cookies and then update the same items entry and rebind the row, or it
 * opens the share and report screens. The shared refreshing flag keeps the swipe handler and the
 * delayed start paths from starting a feed load while one is running. The gyroscope listener is
 * registered only between onResume and onPause and feeds tilt values to PartialImageView.
 */
package com.welletor.panoraman;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.nearme.AppSettings;
import app.nearme.Panorama;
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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NearmeGalleryFragment extends Fragment {

	/**
	 * Feed endpoint that LoadFeedTask reads with a plain GET, sending the cookies stored in
	 * preferences.
	 */
	private String feedUrl = "https://www.panoapp.example/api/browse/private_feed2/";
	/**
	 * Format arguments are the user's public id, the ppe id and an integer height; pano rows pass
	 * 256 and user rows pass 128.
	 */
	private String avatarUrlFormat = "https://static.panoapp.example/php/getimage.php?euid=%s&ppeid=%s&h=%d";
	/**
	 * Used by the favorite button when the panorama is not yet a favorite; favoriteRemoveUrl is
	 * used when it already is one.
	 */
	private String favoriteAddUrl = "https://www.panoapp.example/api/edit/addfav/";
	private String favoriteRemoveUrl = "https://www.panoapp.example/api/edit/remfav/";

	/**
	 * Assigned in onCreateView, so the delayed load runnables and LoadFeedTask.onPostExecute rely
	 * on the view having been created first.
	 */
	private SwipyRefreshLayout swipeRefresh;
	private RecyclerView recyclerView;
	private FeedAdapter feedAdapter;
	private SensorManager sensorManager;
	private Sensor gyroSensor;
	private SimpleDateFormat dateFormat;
	/**
	 * Set before any feed load starts and cleared only in LoadFeedTask.onPostExecute; while it is
	 * true, pulls and delayed loads do nothing.
	 */
	private boolean refreshing;
	/**
	 * Zero means no sensor event has arrived yet; the first event only stores the clock, and no
	 * shown code resets it, so every later event is applied.
	 */
	private long lastSensorTime = 0;
	private float displayDensity;

	/**
	 * Cleared by whichever path starts the initial load, either the visibility hint or the pending
	 * load in onCreateView.
	 */
	private boolean firstLoad;
	private boolean loadPending;


	/**
	 * Adds up gyroscope rates into the static tilt fields of PartialImageView; no event timestamp
	 * is used, so the total depends on how many events arrive as well as on how fast the device
	 * turns.
	 */
	private SensorEventListener mSensorListener = new SensorEventListener() {
		public void onSensorChanged(SensorEvent event) {

			if (lastSensorTime == 0) {
				lastSensorTime = System.currentTimeMillis();
				return;
			}

			// Example: a y-axis rate of 3.5 lowers tiltX by 3.5 / 175 = 0.02 for this event, and
			// an x-axis rate of 3.0 lowers tiltY by 0.02.
			PartialImageView.tiltX -= event.values[1] / 175f;
			PartialImageView.tiltY -= event.values[0] / 150f;


		}

		public void onAccuracyChanged(Sensor sensor, int accuracy) {

		}
	};


	@Override
	public void onResume() {
		super.onResume();
		// Registers at the fastest rate; it is paired with the unregister in onPause, so no tilt
		// updates arrive while the fragment is paused.
		sensorManager.registerListener(mSensorListener, gyroSensor, SensorManager.SENSOR_DELAY_FASTEST);
	}

	@Override
	public void onPause() {
		super.onPause();
		sensorManager.unregisterListener(mSensorListener);
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);

		// When the view already exists, the first visible call starts the initial load after 300
		// ms. If getView() is null, loadPending is set instead, and onCreateView starts the load once
		// the view exists.
		if (isVisibleToUser) {
		if (getView() != null) {

			if (firstLoad) {
			  firstLoad = false;
			  // Posted on swipeRefresh, so it runs on the UI thread; the refreshing check inside
			  // stops a second load if a pull started during the 300 ms wait.
			  swipeRefresh.postDelayed(new Runnable() {
				  @Override
				  public void run() {
					  if (!refreshing) {
						  refreshing = true;
						  // The spinner is shown by hand because no pull gesture started this
						  // load; pulling stays disabled until onPostExecute enables it again.
						  swipeRefresh.setRefreshing(true);
						  swipeRefresh.setEnabled(false);
						  new LoadFeedTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					  }
				  }
			  }, 300);
			}
		} else {
			// This runs whether or not firstLoad is still true, so each visible hint that arrives
			// while the view is absent queues one load for onCreateView.
			loadPending = true;
		}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Needs an attached activity. getDefaultSensor returns null when the device has no
		// gyroscope.
		sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
		gyroSensor = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
		// 24-hour time followed by day, short month name and year, formatted in the default
		// locale.
		dateFormat = new SimpleDateFormat("HH:mm dd-MMM-yyyy");
		DisplayMetrics metrics = getActivity().getResources().getDisplayMetrics();
		displayDensity = metrics.density;
		// firstLoad makes only the first visible setUserVisibleHint call start a load.
		firstLoad = true;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.nearme_gallery_fragment, container, false);

		swipeRefresh = (SwipyRefreshLayout) v.findViewById(R.id.swipeRefreshLayoutNearmeGallery);
		recyclerView = (RecyclerView) v.findViewById(R.id.recyclerViewNearmeGallery);
		// Thumbnails span the full screen width in pixels. Their height is that width divided by
		// 2.5, for example 1080 px wide gives 432 px high.
		feedAdapter = new FeedAdapter(getActivity());
		feedAdapter.setThumbnailWidth(getActivity().getResources().getDisplayMetrics().widthPixels);
		recyclerView.setAdapter(feedAdapter);
		recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

		// A pull from the top sets refresh, so the list is cleared before the response is added. A
		// pull from the bottom leaves refresh false, so the response is appended after the current
		// rows.
		swipeRefresh.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh(SwipyRefreshLayoutDirection direction) {
				if (refreshing) return;
				refreshing = true;
				swipeRefresh.setEnabled(false);
				LoadFeedTask task = new LoadFeedTask();
				if (direction == SwipyRefreshLayoutDirection.TOP) task.setRefresh(true);
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

			}
		});

		// This picks up a load requested by setUserVisibleHint before the view was created. It uses the same 300
		// ms delay and refreshing guard.
		if (loadPending) {
			loadPending = false;
			// Clearing firstLoad here stops a later visible hint from starting a second initial
			// load.
			firstLoad = false;
			swipeRefresh.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (!refreshing) {
						refreshing = true;
						swipeRefresh.setRefreshing(true);
						swipeRefresh.setEnabled(false);
						new LoadFeedTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}
				}
			}, 300);
		}

		return v;
	}


	/**
	 * Dims the button on press and restores it on release or cancel; it returns true for these
	 * actions, so the button's own click handling does not see them.
	 */
	private View.OnTouchListener touchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {

			int action = event.getAction();

			switch (action) {

				case MotionEvent.ACTION_DOWN:
					v.setAlpha(0.5f);
					return true;

				case MotionEvent.ACTION_UP:
					v.setAlpha(1.0f);
					// The click fires on any ACTION_UP because the release point is not checked.
					// The tag must be the Integer position that onBindViewHolder stored; the cast
					// unboxes it.
					buttonClickListener.onFeedButtonClick(v, v.getId(), (int) v.getTag());
					return true;

				case MotionEvent.ACTION_CANCEL:
					v.setAlpha(1.0f);
					return true;

			}

			return false;
		}
	};


	/**
	 * Parameters, in order: adapter position (Integer), panorama public id (String), the upvote
	 * flag (Boolean) and the vote value to send (Integer).
	 */
	private class VoteTask extends AsyncTask<Object, Void, String> {

		Integer position;
		String panoId;
		Boolean upvote;
		Integer value;

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected String doInBackground(Object... params) {

			String result = "null";
			position = (Integer) params[0];
			panoId = (String) params[1];
			upvote = (Boolean) params[2];
			value = (Integer) params[3];


			InputStream is = null;
			HttpsURLConnection httpConnection = null;
			try {
				CookieManager manager = new CookieManager(null, CookiePolicy.ACCEPT_ALL);
				String url = "https://www.panoapp.example/api/vote/";
				// on is sent as "u" when upvote is true and "p" otherwise; buttonClickListener
				// passes false, so its votes go out with "p".
				String message = "publicid=" + panoId + "&on=" + (upvote ? "u" : "p") + "&value=" + value.toString();

				URL sendPageURL = new URL(url);
				httpConnection = (HttpsURLConnection) sendPageURL.openConnection();
				httpConnection.setRequestMethod("POST");
				// writeBytes sends one byte per char, so the char count of message equals the
				// number of body bytes.
				httpConnection.setRequestProperty("Content-length", String.valueOf(message.length()));
				httpConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

				// Runs on the background thread. If the fragment is detached, getActivity() is
				// null and the exception lands in the catch-all below, which returns null.
				SharedPreferences sharedPreferences = getActivity().getSharedPreferences(AppSettings.PREFS_NAME, Context.MODE_PRIVATE);
				HashSet<String> dmdCookies = (HashSet<String>) sharedPreferences.getStringSet("dmdcookies", null);
				if (dmdCookies == null) dmdCookies = new HashSet<String>();
				// The stored cookie strings are joined with ";"; an empty set sends an empty
				// Cookie header.
				String joinedCK = TextUtils.join(";", dmdCookies);
				httpConnection.setRequestProperty("Cookie", joinedCK);

				httpConnection.setDoOutput(true);
				httpConnection.setDoInput(true);

				DataOutputStream dos = new DataOutputStream(httpConnection.getOutputStream());
				dos.writeBytes(message);
				dos.close();

				is = httpConnection.getInputStream();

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


			try {

				// Reads the body as ISO-8859-1, one char per byte, through an 8-char buffer,
				// adding a newline after each line; the JSON parser ignores the added newlines.
				BufferedReader reader = new BufferedReader(new InputStreamReader(is, "iso-8859-1"), 8);
				StringBuilder sb = new StringBuilder();
				String line = null;
				while ((line = reader.readLine()) != null) {
					sb.append(line + "\n");
				}
				is.close();
				result = sb.toString();

			} catch (Exception e) {
				Log.e("StringBuilding", "Error converting result " + (e.getMessage() != null ? e.getMessage() : "null"));
				return null;
			} finally {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				// Runs on both outcomes of the read and releases the connection.
				httpConnection.disconnect();
			}

			return result;

		}

		@Override
		protected void onPostExecute(String result) {

			// A null result means a network or read failure. A body without a "success" key gives
			// the "Vote failed" toast, and a "success" of false changes nothing but the redraw.
			if (result != null) {

				try {
					JSONObject succObj = new JSONObject(result);

					if (succObj.has("success")) {

						if (succObj.getBoolean("success") && !upvote) {

							// Assumes items still holds the same row at position as when the
							// button was tapped. Example: sum 7 with current vote 0 sends value 1,
							// giving vote 1 and sum 8; tapping again sends 0, and the sum goes
							// back to 7.
							Panorama panorama = feedAdapter.items.get(position).getPanorama();
							if (panorama != null) {
								panorama.setCurrentVote(value);
								if (value == 1) panorama.setSumVotes(panorama.getSumVotes() + 1);
								else panorama.setSumVotes(panorama.getSumVotes() - 1);
							}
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

			// Rebinding the row also enables the vote button again and resets its alpha, because
			// onBindViewHolder resets both.
			if (upvote) {
				if (getActivity() != null) {
					getActivity().invalidateOptionsMenu();
				}
			} else {
				feedAdapter.notifyItemChanged(position);
			}

		}
	}

	/**
	 * Built on the first favorite tap made while signed out, then reused for later taps.
	 */
	AlertDialog.Builder loginDialogBuilder;
	AlertDialog loginDialog;


	/**
	 * Parameters, in order: adapter position (Integer, unboxed to int), the add or remove URL, and
	 * the panorama public id.
	 */
	private class FavoriteTask extends AsyncTask<Object, Void, String> {

		int position;
		String panoId;

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected String doInBackground(Object... params) {

			String result = "null";
			InputStream is = null;
			HttpsURLConnection httpConnection = null;
			position = (int) params[0];
			String urlPath = (String) params[1];
			panoId = (String) params[2];


			try {
				CookieManager manager = new CookieManager(null, CookiePolicy.ACCEPT_ALL);
				String message = "publicid=" + panoId;
				URL sendPageURL = new URL(urlPath);
				httpConnection = (HttpsURLConnection) sendPageURL.openConnection();
				httpConnection.setRequestMethod("POST");
				httpConnection.setRequestProperty("Content-length", String.valueOf(message.length()));
				httpConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

				SharedPreferences sharedPreferences = getActivity().getSharedPreferences(AppSettings.PREFS_NAME, Context.MODE_PRIVATE);
				HashSet<String> dmdCookies = (HashSet<String>) sharedPreferences.getStringSet("dmdcookies", null);
				if (dmdCookies == null) dmdCookies = new HashSet<String>();

				String joinedCK = TextUtils.join(";", dmdCookies);
				httpConnection.setRequestProperty("Cookie", joinedCK);

				httpConnection.setDoOutput(true);
				httpConnection.setDoInput(true);
				DataOutputStream dos = new DataOutputStream(httpConnection.getOutputStream());
				dos.writeBytes(message);
				dos.close();
				is = httpConnection.getInputStream();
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


			try {

				BufferedReader reader = new BufferedReader(new InputStreamReader(is, "iso-8859-1"), 8);
				StringBuilder sb = new StringBuilder();
				String line = null;
				while ((line = reader.readLine()) != null) {
					sb.append(line + "\n");
				}
				is.close();
				result = sb.toString();

			} catch (Exception e) {
				Log.e("StringBuilding", "Error converting result " + (e.getMessage() != null ? e.getMessage() : "null"));
				return null;
			} finally {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				httpConnection.disconnect();
			}

			return result;

		}


		@Override
		protected void onPostExecute(String result) {
			// Runs on the UI thread. Success toggles the local favorite flag. A body without
			// "success", or a null result, shows an error toast chosen by the current flag: if the
			// panorama is still a favorite, it was a removal that failed.
			if (result != null) {

				try {
					JSONObject succObj = new JSONObject(result);

					if (succObj.has("success")) {

						if (succObj.getBoolean("success")) {
							if (feedAdapter != null) {
								Panorama panorama = feedAdapter.items.get(position).getPanorama();
								if (panorama != null) {
									String addRemMsg;
									// A true return from the toggle takes the "added" branch; the
									// stored favorite count changes only while signed in.
									if (panorama.toggleUserFavorite()) {

										addRemMsg = panorama.getName() + " " + getResources().getString(R.string.has_been_added_to_your_favorites);
										if (AppSettings.loggedIn)
											AppSettings.numFavPanos += 1;

									} else {

										addRemMsg = panorama.getName() + " " + getResources().getString(R.string.has_been_removed_from_your_favorites);
										if (AppSettings.loggedIn)
											AppSettings.numFavPanos -= 1;

									}

									if (getActivity() != null && !getActivity().isFinishing()) {
										Toast.makeText(getActivity(), addRemMsg, Toast.LENGTH_SHORT).show();
									}

									// Set on every successful toggle, whether the panorama was
									// added or removed.
									AppSettings.favoritesChanged = true;
								}

								feedAdapter.notifyItemChanged(position);
							}
						}
					} else {

						if (feedAdapter.items.get(position) != null) {
							if (feedAdapter.items.get(position).getPanorama().isUserFavorite()) {
								Toast.makeText(getActivity(), getString(R.string.error_removing_from_your_favorites, feedAdapter.items.get(position).getPanorama().getName()), Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(getActivity(), getString(R.string.error_adding_to_your_favorites, feedAdapter.items.get(position).getPanorama().getName()), Toast.LENGTH_SHORT).show();
							}
						}

					}

				} catch (JSONException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}

			} else {

				if (feedAdapter.items.get(position) != null) {
					if (feedAdapter.items.get(position).getPanorama().isUserFavorite()) {
						Toast.makeText(getActivity(), getString(R.string.error_removing_from_your_favorites, feedAdapter.items.get(position).getPanorama().getName()), Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(getActivity(), getString(R.string.error_adding_to_your_favorites, feedAdapter.items.get(position).getPanorama().getName()), Toast.LENGTH_SHORT).show();
					}
				}

			}
			// The row is rebound on every outcome, and twice on success, so the favorite button is
			// always enabled again.
			feedAdapter.notifyItemChanged(position);
		}
	}


	private FeedButtonClickListener buttonClickListener = new FeedButtonClickListener() {
		@Override
		public void onFeedButtonClick(View v, int viewId, int position) {

			// Switches on v.getId(), which equals the viewId argument that touchListener passes.
			switch (v.getId()){

				case R.id.imageButtonUpvoteFeedItemPanorama:

					// The button stays disabled and dimmed until VoteTask rebinds the row.
					v.setEnabled(false);
					v.setAlpha(0.5f);
					// The value flips the current vote: 0 sends 1, and any other value sends 0.
					new VoteTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, position,
							feedAdapter.items.get(position).getPanorama().getPublicId(), false,
							feedAdapter.items.get(position).getPanorama().getCurrentVote() == 0 ? 1 : 0);

					break;

				case R.id.imageButtonFavoriteFeedItemPanorama:

					// While signed out, no request is sent. The dialog is built once and reused,
					// and its sign-in button opens AccountActivity for a result.
					if (!AppSettings.loggedIn) {
						if (loginDialogBuilder == null || loginDialog == null) {
						loginDialogBuilder = new AlertDialog.Builder(getActivity()).
								setMessage(R.string.you_must_sign_in_to_add_a_panorama_to_your_favorites).
								setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										loginDialog.dismiss();
									}
								}).
								setPositiveButton(R.string.sign_in, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										Intent intent = new Intent(getActivity(), AccountActivity.class);
										intent.putExtra("started_for_result", true);
										startActivityForResult(intent, 23);
										loginDialog.dismiss();
									}
								});
						loginDialog = loginDialogBuilder.create();
						}

						loginDialog.show();
						v.setAlpha(1.0f);
						return;
					}


					// Same disable-until-rebind pattern as the vote button; FavoriteTask's final
					// notifyItemChanged enables it again.
					v.setEnabled(false);
					v.setAlpha(0.5f);


					// The URL is picked from the current favorite flag, and FavoriteTask then
					// toggles that flag on success.
					new FavoriteTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, position, feedAdapter.items.get(position).getPanorama().isUserFavorite() ? favoriteRemoveUrl : favoriteAddUrl, feedAdapter.items.get(position).getPanorama().getPublicId());

					break;




				case R.id.imageButtonShareFeedItemPanorama:

					sharePanorama(feedAdapter.items.get(position).getPanorama().getPublicId());

					break;

				case R.id.imageButtonReportFeedItemPanorama:


					Intent intent = new Intent(getActivity(), ReportActivity.class);
					intent.putExtra("pano_id", feedAdapter.items.get(position).getPanorama().getPublicId());
					startActivity(intent);

					break;
			}



		}
	};

	/**
	 * Sends a plain-text share intent through a chooser whose text is a link built from the public
	 * id.
	 */
	private void sharePanorama(String publicId) {
		Map<String, String> panOption = new HashMap<String, String>();
		panOption.put("target", "android");
		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");
		sendIntent.putExtra(Intent.EXTRA_TEXT, "http://pano.example/" + publicId);
		Intent sendIntent2 = Intent.createChooser(sendIntent, getString(R.string.share_url_msg));
		startActivity(sendIntent2);
	}


	// which: 1 = panorama owner, 2 = target user, 3 = followed user
	private UserClickListener userClickListener = new UserClickListener() {
		@Override
		public void onUserClick(View v, int position, int which) {

			// Each branch reads the username and id from a different part of the notification. A
			// which value outside 1 to 3 opens the profile screen with no extras.
			Intent intent = new Intent(getActivity(), ProfileBrowserActivity.class);

			if (which == 1) {
				intent.putExtra("username", feedAdapter.items.get(position).getPanorama().getOwnerUsername());
				intent.putExtra("user_id", feedAdapter.items.get(position).getPanorama().getOwnerPublicId());
			} else if (which == 2) {
				intent.putExtra("username", feedAdapter.items.get(position).getTargetUser().getUsername());
				intent.putExtra("user_id", feedAdapter.items.get(position).getTargetUser().getPublicId());
			} else if (which == 3) {
				intent.putExtra("username", feedAdapter.items.get(position).getActionOfType(Action.ActionType.fav_usr).getUser().getUsername());
				intent.putExtra("user_id", feedAdapter.items.get(position).getActionOfType(Action.ActionType.fav_usr).getUser().getPublicId());
			}

			startActivity(intent);

		}
	};


	private PanoClickListener panoClickListener = new PanoClickListener() {
		@Override
		public void onPanoClick(View v, int position) {

			// Opens the detail screen for a remote panorama and passes the panorama object from
			// the tapped row.
			Intent intent = new Intent(getActivity(), ImageDetailActivity.class);
			intent.putExtra("is_local", false);
			intent.putExtra("panorama_item", feedAdapter.items.get(position).getPanorama());
			intent.putExtra("show_user_picture", true);

			startActivity(intent);

		}
	};


	/**
	 * items is read and changed directly by the tasks and listeners above. maxResults comes from
	 * the last feed response, and thumbnailWidth must be set before the first view holder is
	 * created.
	 */
	private class FeedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

		private LayoutInflater inflater;
		private ArrayList<Notification> items;
		private int maxResults;
		private int thumbnailWidth;

		public FeedAdapter(Context context) {
			this.inflater = LayoutInflater.from(context);
			items = new ArrayList<>();
		}

		public int getMaxResults() {
			return maxResults;
		}

		public void setThumbnailWidth(int thumbnailWidth) {
			this.thumbnailWidth = thumbnailWidth;
		}

		public void setMaxResults(int maxResults) {
			this.maxResults = maxResults;
		}

		@Override
		public int getItemCount() {
			return items.size();
		}

		/**
		 * The three panorama notification types use the pano layout (type 0); every other type
		 * uses the user-follow layout (type 1).
		 */
		@Override
		public int getItemViewType(int position) {

			Notification notification = items.get(position);


			if (notification.getNotificationType() ==
					    Notification.NotificationType.favorited_panorama ||
					    notification.getNotificationType() ==
							    Notification.NotificationType.uploaded_panorama ||
					    notification.getNotificationType() ==
							    Notification.NotificationType.uploaded_favorited_panorama) {
				return 0;
			} else {
				return 1;
			}
		}

		/**
		 * The click closures capture position at bind time, so taps act on the index this row had
		 * when it was last bound.
		 */
		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

			Notification notification = items.get(position);
			String usernamesText;

			final int viewType = getItemViewType(position);

			if (viewType == 0) {

				PanoViewHolder panoViewHolder = (PanoViewHolder) holder;

				String panoTitle = notification.getPanorama().getName();

				// A null or empty name is shown as "Untitled".
				if (panoTitle == null || panoTitle.equals("")) panoTitle = "Untitled";

				// Creation time is in seconds; multiplying by 1000L does the math in long, so
				// values above 2,147,483 seconds do not overflow int when turned into
				// milliseconds.
				panoViewHolder.dateView.setText(dateFormat.format(notification.getPanorama().getCreationTime() * 1000L));
				panoViewHolder.nameView.setText(panoTitle);
				panoViewHolder.panoView.setVisibility(View.VISIBLE);

				// Holders are recycled, so each branch sets both layout rules. addRule with 0
				// removes a rule, which undoes what the other branch set.
				if (AppSettings.isBlank(notification.getPanorama().getOwnerUsername())) {
					panoViewHolder.avatarView.setVisibility(View.INVISIBLE);

					RelativeLayout.LayoutParams paramsName = (RelativeLayout.LayoutParams) panoViewHolder.nameView.getLayoutParams();
					paramsName.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
					paramsName.addRule(RelativeLayout.RIGHT_OF, 0);
					// Example: 14 dp at density 2.0 gives 28 px through dpToPx.
					paramsName.leftMargin = dpToPx(10 + 4, displayDensity);

					panoViewHolder.avatarView.setOnClickListener(null);
				} else {
					panoViewHolder.avatarView.setVisibility(View.VISIBLE);
					panoViewHolder.avatarView.setImageResource(R.drawable.profile);
					RelativeLayout.LayoutParams paramsName = (RelativeLayout.LayoutParams) panoViewHolder.nameView.getLayoutParams();
					paramsName.addRule(RelativeLayout.RIGHT_OF, panoViewHolder.avatarView.getId());
					paramsName.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
					paramsName.leftMargin = dpToPx(4, displayDensity);
					panoViewHolder.nameView.setLayoutParams(paramsName);

					final String path = String.format(avatarUrlFormat, notification.getPanorama().getOwnerPublicId(), notification.getPanorama().getOwnerPpeId(), 256);

					// Picasso shows the profile placeholder until the avatar loads into the
					// circular view.
					Picasso.with(getActivity()).load(path).placeholder(R.drawable.profile).into(panoViewHolder.avatarView);

					panoViewHolder.avatarView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							userClickListener.onUserClick(v, position, 1);
						}
					});
				}


				// Uploaded rows name the uploader (empty text if the name is blank), favorited
				// rows name who favorited, and the combined type names both. Each path expects an
				// action of the matching type.
				if (notification.getNotificationType() == Notification.NotificationType.uploaded_panorama ||
						    notification.getNotificationType() ==
								    Notification.NotificationType.favorited_panorama) {
					if (notification.getNotificationType() == Notification.NotificationType.uploaded_panorama) {

						String uploadBy = notification.getActionOfType(Action.ActionType.upl_pan).getUser().getUsername();

						if (AppSettings.isBlank(uploadBy)) {
							usernamesText = "";
						} else {
							usernamesText = getString(R.string.uploaded_by, uploadBy);
						}

					} else {

						String favoritedBy = notification.getActionOfType(Action.ActionType.fav_pan).getUser().getUsername();
						usernamesText = getString(R.string.favorited_by, favoritedBy);

					}

				} else {

					Action uploadAction = notification.getActionOfType(Action.ActionType.upl_pan);
					Action favoriteAction = notification.getActionOfType(Action.ActionType.fav_pan);

					String uploadedBy = uploadAction.getUser().getUsername();
					String favoritedBy = favoriteAction.getUser().getUsername();

					usernamesText = getString(R.string.by_favorited_by, uploadedBy, favoritedBy);

				}

				panoViewHolder.usernameView.setText(usernamesText);

				// The requested image size matches the frame set by resizeFrame: the full width
				// and the width divided by 2.5, rounded.
				Picasso.with(getActivity()).load(notification.getPanorama().getScaledImageUrl(thumbnailWidth, Math.round(thumbnailWidth / 2.5f))).into(panoViewHolder.panoView);

				panoViewHolder.panoView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						panoClickListener.onPanoClick(v, position);
					}
				});


				// Enabled state and alpha are reset on every bind; this is what re-enables buttons
				// after VoteTask or FavoriteTask calls notifyItemChanged.
				panoViewHolder.upvoteButton.setEnabled(true);
				panoViewHolder.upvoteButton.setAlpha(1.0f);

				panoViewHolder.upvoteButton.setImageResource(notification.getPanorama().getCurrentVote() == 1 ? R.drawable.upok : R.drawable.up);

				panoViewHolder.favoriteButton.setEnabled(true);
				panoViewHolder.favoriteButton.setAlpha(1.0f);
				panoViewHolder.favoriteButton.setImageResource(notification.getPanorama().isUserFavorite() ? R.drawable.favok : R.drawable.fav);

				panoViewHolder.upvoteButton.setOnTouchListener(touchListener);
				// The tag carries the bind-time position that touchListener passes on to
				// buttonClickListener.
				panoViewHolder.upvoteButton.setTag(new Integer(position));

				panoViewHolder.favoriteButton.setOnTouchListener(touchListener);
				panoViewHolder.favoriteButton.setTag(new Integer(position));

				panoViewHolder.shareButton.setOnTouchListener(touchListener);
				panoViewHolder.shareButton.setTag(new Integer(position));

				panoViewHolder.reportButton.setOnTouchListener(touchListener);
				panoViewHolder.reportButton.setTag(new Integer(position));

			} else if (viewType == 1) {

				UserViewHolder userViewHolder = (UserViewHolder) holder;

				// The left side is the user from the fav_usr action and the right side is the
				// target user; their clicks pass which values 3 and 2.
				Action followed = notification.getActionOfType(Action.ActionType.fav_usr);
				String followedName = followed.getUser().getUsername();
				String followedPpeId = followed.getUser().getPpeId();
				String followedPublicId = followed.getUser().getPublicId();
				String userName = notification.getTargetUser().getUsername();
				String userPpeId = notification.getTargetUser().getPpeId();
				String userPublicId = notification.getTargetUser().getPublicId();

				if (followedPpeId == null || followedPpeId.isEmpty()) {
					userViewHolder.avatarLeft.setImageResource(R.drawable.profile);
				} else {

					// The placeholder is set before Picasso starts, so a recycled view does not
					// keep the previous row's avatar while the new one loads.
					userViewHolder.avatarLeft.setImageResource(R.drawable.profile);

					Picasso.with(getActivity())
							.load(String.format(avatarUrlFormat, followedPublicId, followedPpeId, 128))
							.placeholder(R.drawable.profile).into(userViewHolder.avatarLeft);

				}

				if (userPpeId == null || userPpeId.isEmpty()) {

					userViewHolder.avatarRight.setImageResource(R.drawable.profile);

				} else {

					userViewHolder.avatarRight.setImageResource(R.drawable.profile);

					Picasso.with(getActivity())
							.load(String.format(avatarUrlFormat, userPublicId, userPpeId, 128))
							.placeholder(R.drawable.profile).into(userViewHolder.avatarRight);

				}

				userViewHolder.avatarLeft.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						userClickListener.onUserClick(v, position, 3);
					}
				});

				userViewHolder.avatarRight.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						userClickListener.onUserClick(v, position, 2);
					}
				});

				// A literal " followed" is appended to the left name, not a string resource.
				userViewHolder.usernameLeft.setText(followedName + " followed");
				userViewHolder.usernameRight.setText(userName);

			}
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

			RecyclerView.ViewHolder viewHolder = null;
			View view;
			switch (viewType) {

				case 0:

					view = inflater.inflate(R.layout.feed_gallery_pano_item, parent, false);
					viewHolder = new PanoViewHolder(view);
					((PanoViewHolder) viewHolder).resizeFrame(thumbnailWidth);

					break;

				case 1:

					view = inflater.inflate(R.layout.feed_gallery_user_item, parent, false);
					viewHolder = new UserViewHolder(view);

					break;

			}

			return viewHolder;
		}
	}

	/**
	 * Rounds half up by adding 0.5 before truncating. Example: 4 dp at density 2.625 gives 10.5 +
	 * 0.5 = 11 px.
	 */
	private int dpToPx(int dp, float displayDensity) {

		return (int) ((dp * displayDensity) + 0.5);
	}


	/**
	 * Looks up the row's views once so that every bind reuses them.
	 */
	private class PanoViewHolder extends RecyclerView.ViewHolder {
		FrameLayout frameLayout;
		PartialImageView panoView;
		CircularImageView avatarView;
		TextView usernameView;
		TextView dateView;
		TextView nameView;
		ImageButton upvoteButton;
		ImageButton favoriteButton;
		ImageButton shareButton;
		ImageButton reportButton;

		public PanoViewHolder(View itemView) {
			super(itemView);

			RelativeLayout rootLayout = (RelativeLayout) itemView.findViewById(R.id.relativeLayoutRootFeedGalleryPanoItem);

			frameLayout = (FrameLayout) itemView.findViewById(R.id.frameLayoutPanoFeedGalleryPanoItem);

			panoView = (PartialImageView) frameLayout.findViewById(R.id.partialImageViewPanoFeedGalleryPanoItem);

			avatarView = (CircularImageView) itemView.findViewById(R.id.circularImageViewFeedGalleryPanoItem);

			LinearLayout buttonHolder = (LinearLayout) itemView.findViewById(R.id.linearLayoutButtonsFeedGalleryPanoItem);

			usernameView = (TextView) itemView.findViewById(R.id.textViewUsernameFeedGalleryPanoItem);

			dateView = (TextView) itemView.findViewById(R.id.textViewDateFeedGalleryPanoItem);

			nameView = (TextView) itemView.findViewById(R.id.textViewNameFeedGalleryPano);

			upvoteButton = (ImageButton) itemView.findViewById(R.id.imageButtonUpvoteFeedItemPanorama);

			favoriteButton = (ImageButton) itemView.findViewById(R.id.imageButtonFavoriteFeedItemPanorama);

			shareButton = (ImageButton) itemView.findViewById(R.id.imageButtonShareFeedItemPanorama);

			reportButton = (ImageButton) itemView.findViewById(R.id.imageButtonReportFeedItemPanorama);

		}

		/**
		 * Example: 1080 px wide gives 1080 / 2.5 = 432 px high.
		 */
		public void resizeFrame(int thumbnailWidth) {
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) frameLayout.getLayoutParams();
			params.width = thumbnailWidth;
			params.height = Math.round(thumbnailWidth / 2.5f);
			frameLayout.setLayoutParams(params);

		}
	}

	private class UserViewHolder extends RecyclerView.ViewHolder {

		CircularImageView avatarLeft;
		CircularImageView avatarRight;

		TextView usernameLeft;
		TextView usernameRight;

		public UserViewHolder(View itemView) {
			super(itemView);

			RelativeLayout rootLayout = (RelativeLayout) itemView.findViewById(R.id.relativeLayoutRootFeedGalleryPanoItem);

			avatarLeft = (CircularImageView) itemView.findViewById(R.id.circularImageView1FeedGalleryUserItem);
			avatarRight = (CircularImageView) itemView.findViewById(R.id.circularImageView2FeedGalleryUserItem);

			usernameLeft = (TextView) itemView.findViewById(R.id.textViewUsername1FeedGalleryUserItem);
			usernameRight = (TextView) itemView.findViewById(R.id.textViewUsername2FeedGalleryUserItem);
		}
	}


	/**
	 * Fetches the whole feed; when refresh is true, onPostExecute clears the current items before
	 * adding the response.
	 */
	private class LoadFeedTask extends AsyncTask<Void, Integer, String> {

		boolean refresh;

		@Override
		protected String doInBackground(Void... params) {

			String url = feedUrl;
			String result = "null";
			InputStream is = null;
			HttpsURLConnection mUrlConnection = null;

			try {
				CookieManager manager = new CookieManager(null, CookiePolicy.ACCEPT_ALL);

				SharedPreferences sharedPreferences = getActivity().getSharedPreferences(AppSettings.PREFS_NAME, Context.MODE_PRIVATE);
				HashSet<String> dmdCookies = (HashSet<String>) sharedPreferences.getStringSet("dmdcookies", null);

				if (dmdCookies == null) dmdCookies = new HashSet<String>();
				String joinedCK = TextUtils.join(";", dmdCookies);

				URL mURL = new URL(url);
				// If opening the connection fails, the error is only logged and mUrlConnection
				// stays null, so the next line throws and the catch-all returns null.
				try {
					mUrlConnection = (HttpsURLConnection) mURL.openConnection();

					mUrlConnection.setRequestProperty("Cookie", joinedCK);

				} catch (Exception e) {
					Log.e("AMS", "Error !!!: " + e.getMessage());
				}

				is = mUrlConnection.getInputStream();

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

			try {

				// Decoded as ISO-8859-1 through an 8-char buffer, the same way as in the vote and
				// favorite tasks.
				BufferedReader reader = new BufferedReader(new InputStreamReader(is, "iso-8859-1"), 8);
				StringBuilder sb = new StringBuilder();
				String line = null;
				while ((line = reader.readLine()) != null) {
					sb.append(line + "\n");
				}
				is.close();
				result = sb.toString();

			} catch (Exception e) {
				Log.e("StringBuilding", "Error converting result " + (e.getMessage() != null ? e.getMessage() : "null"));
				return null;
			} finally {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				mUrlConnection.disconnect();
			}

			return result;
		}

		@Override
		protected void onPostExecute(String result) {

			// If getActivity() is null, no view or adapter is touched. refreshing also stays true in this
			// case.
			if (getActivity() == null) {
				cancel(true);
				return;
			}

			// On failure a toast is shown and the list is left as it was; the flag and spinner
			// reset below still run.
			if (result == null) {

				if (getActivity() != null && !getActivity().isFinishing()) {
					Toast.makeText(getActivity(), "Could not refresh, check your internet connection", Toast.LENGTH_SHORT).show();
				}

			} else {

				if (refresh) {
					feedAdapter.items.clear();
				}

				// restart means items were already present before this response, which happens on
				// a bottom pull. A TOP refresh cleared the list just above, so restart is false
				// for it. newItems counts the rows added for the ranged insert.
				boolean restart = feedAdapter.items.size() > 0;

				int newItems = 0;

				try {

					JSONObject jsonObject = new JSONObject(result);
					// If max_results or feed is missing, getInt or getJSONArray throws into the
					// catch below, so no rows are added and maxResults keeps its old value.
					int maxResults = jsonObject.getInt("max_results");
					JSONArray notiArray = jsonObject.getJSONArray("feed");

					// Rows are added when the array has entries or the server reports a positive
					// maximum. An empty array with zero max_results leaves maxResults unchanged.
					if (notiArray != null && (notiArray.length() > 0 || maxResults > 0)) {

						feedAdapter.setMaxResults(maxResults);

						for (int i = 0; i < notiArray.length(); i++) {

							JSONObject notiJson = notiArray.getJSONObject(i);
							// If parsing fails partway, the rows already added stay in the list
							// and newItems counts exactly those, so the range insert below still
							// matches.
							Notification notification = new Notification(notiJson);
							feedAdapter.items.add(notification);
							newItems++;

						}
					}

				} catch (Exception e) {
					Log.e("", "LoadPanosAsyncTask:" + e.getMessage());
					e.printStackTrace();
				}

				if (restart) {
					// Example: 20 items before and 10 received gives size 30, so the arguments are
					// 20 and 10.
					feedAdapter.notifyItemRangeInserted(feedAdapter.items.size() - newItems, newItems);
				} else {
					// Reached after a top refresh or a load into an empty list, when there are no
					// earlier rows to keep.
					feedAdapter.notifyDataSetChanged();
				}

				// The stored feed offset is reset to zero after every non-null response.
				AppSettings.feedOffset = 0;
				AppSettings.saveFeedOffset(getActivity(), 0);

			}

			// Runs after both success and failure, so pulling works again either way.
			refreshing = false;
			swipeRefresh.setRefreshing(false);
			swipeRefresh.setEnabled(true);

			// Once the row count reaches max_results, only top pulls are allowed. Example: max 50
			// with 50 rows allows TOP only. A list that has never loaded has 0 rows against the
			// default 0 maximum, so it also allows TOP only.
			if (feedAdapter.items.size() >= feedAdapter.getMaxResults()) {
				swipeRefresh.setDirection(SwipyRefreshLayoutDirection.TOP);
			} else {
				swipeRefresh.setDirection(SwipyRefreshLayoutDirection.BOTH);
			}

		}

		/**
		 * Must be called before execute so that onPostExecute sees the value.
		 */
		public void setRefresh(boolean refresh) {
			this.refresh = refresh;

		}

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before doInBackground, so the flag is set whichever path
			// started the task.
			refreshing = true;

		}
	}


	/**
	 * The implementation switches on v.getId(). position is the Integer tag stored on the button
	 * when it was bound.
	 */
	private interface FeedButtonClickListener {
		void onFeedButtonClick(View v, int viewId, int position);
	}

	private interface UserClickListener {
		void onUserClick(View v, int position, int which);
	}

	private interface PanoClickListener {
		void onPanoClick(View v, int position);
	}
}
